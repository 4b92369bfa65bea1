package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;

import java.lang.reflect.Array;
import java.util.Random;

import anim.AssetPath;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import tables.GameData;

/**
 * GameRenderer.java
 * 遊戲主程式
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
	public static GirlishMj16 game;
	/**
	 * Byte 0 is read as the sound flag, where 1 means on, and byte 4 as mode.
	 */
	public static byte[] saveData = {1, -1, 3, 0, 0, 0, 0, 0};
	public static boolean initialized = false;
	public static boolean paused2 = false;
	public static boolean busy = false;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState input = new InputState();
	public static ScreenInfo canvas = new ScreenInfo();
	public static FrameTimer timer = new FrameTimer();
	public static SpriteBank imageBank = new SpriteBank();
	public static AssetPath animator = new AssetPath();
	public static MatchState panelDrawer = new MatchState();
	public static GameData misc = new GameData();
	public static AudioPlayer audio = new AudioPlayer();
	public int frameTick;
	public ProgressDialog progressDialog;
	public Player currentPlayer;
	public int scene = 1;
	public int subScene = 0;
	public boolean loaded = false;
	public byte mode;
	public byte[] buf;
	public byte[] wifi;
	public boolean firstFrame;
	public Random random;
	public int stateCounter;
	public boolean busy2;
	public boolean soundOn;
	public boolean animationsOn;
	public boolean skipping;
	public boolean autoSort;
	public int cursorX;
	public int cursorY;
	public int speedLevel;
	public int touchX;
	public int touchY;
	public Effect[] effects;
	public int playerCount;
	public int turn;
	public Player[] players;
	public MahjongEngine hand;
	public RoundInfo roundInfo;
	public int[] tileTable;
	public int tileCount;
	public int[] dice;
	public int diceTotal;
	public Event[] events;
	public DialogBox[] sprites;
	public int[] scores;
	public int count;
	public Overlay overlay;
	public int overlayState;
	public int[] handTiles;
	public int[] handFlags;
	public Sprite background;
	public int backgroundId;
	public int fadeLevel;
	public int selectedIndex;
	public int fadeStep;
	public DialogBox messageBox;
	public int messageTimer;
	public int messageLine;
	public int[] menuCursors;
	public int menuIndex;
	public int menuOffset;
	public int menuCount;
	public String messageText;
	public int scrollX;
	public int scrollY;
	public int scrollSpeed;
	public int winner;
	public int loser;
	public int[] fanFlags;
	public int fanTotal;
	public DialogBox resultBox;
	public boolean showResult;
	public int resultStep;
	public int resultTimer;
	public int bonusPoints;
	public int basePoints;
	public int stakeUnit;
	public int payout;
	public String resultText;
	public int chatTimer;
	public int chatInterval;
	public int chatSpeaker;
	public int chatLine;
	public int[] optionValues;
	public int optionCursor;
	public int optionPage;
	public int optionTimer;
	public byte[][] recordBuffer;
	public DialogBox listBox;
	public Sprite[][] portraitFrames;
	public Sprite[] portraits;
	public int[][] layoutTable;
	public int[] portraitX;
	public int[] portraitY;
	public int[] portraitState;
	public int[] portraitTimer;
	public int portraitCount;
	public int speakerIndex;
	public int expression;
	public boolean portraitsVisible;
	public boolean talking;
	public DialogBox talkBox;
	public int talkStep;
	public String[] fanLabels;
	public int scoreStep;
	public int scoreTimer;
	public int scoreIndex;
	public int scoreTotal;
	public Player winnerPlayer;
	public int[][] scoreTable;
	public int payStep;
	public int payTimer;
	public int payFrom;
	public int payTo;
	public Player loserPlayer;
	public int[][] payTable;
	public int roundNumber;
	public int dealerIndex;
	public boolean newRound;
	public int windRound;
	public int dealerStreak;
	public int drawCount;
	public DialogBox[] buttons;
	public int buttonCount;
	public int buttonFocus;
	public boolean buttonsVisible;
	public int touchStartX;
	public int touchStartY;
	public int dragX;
	public int dragY;
	public int touchState;
	public int pressX;
	public int pressY;
	public int holdTime;
	public int holdThreshold;
	public boolean longPress;
	public boolean released;
	public int idleTime;
	public GirlishMj16 activity;
	public GameSurface surface;
	public TextView textView;
	public Paint paint;


	/**
	 * Builds the game state and rebinds the shared static helpers. misc.dat, ACT.bin and both
	 * records are loaded here on the calling thread.
	 */
	public GameRenderer(GirlishMj16 girlishMj16) {
		int tableCursor = 3;
		this.mode = 3;
		buf = new byte[1];
		this.wifi = new byte[1];
		firstFrame = true;
		random = new Random();
		stateCounter = 0;
		busy2 = false;
		soundOn = true;
		animationsOn = true;
		skipping = false;
		this.autoSort = true;
		cursorX = 0;
		cursorY = 0;
		speedLevel = 1;
		touchX = 0;
		touchY = 0;
		effects = new Effect[32];
		playerCount = 4;
		turn = 0;
		// Four seats, matching playerCount and the 4-by-4 score and pay tables.
		players = new Player[4];
		hand = new MahjongEngine();
		roundInfo = new RoundInfo();
		tileTable = new int[110];
		tileCount = 0;
		dice = new int[3];
		diceTotal = 0;
		events = new Event[256];
		sprites = new DialogBox[32];
		scores = new int[10];
		count = 0;
		overlay = null;
		overlayState = 0;
		handTiles = new int[18];
		handFlags = new int[18];
		background = null;
		backgroundId = 0;
		fadeLevel = 0;
		selectedIndex = -1;
		fadeStep = 8;
		messageBox = new DialogBox();
		messageTimer = 0;
		messageLine = 0;
		menuCursors = new int[]{0, 0, 0};
		menuIndex = 0;
		menuOffset = 0;
		menuCount = 0;
		messageText = null;
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 8;
		winner = 0;
		loser = 0;
		fanFlags = new int[32];
		fanTotal = 0;
		resultBox = new DialogBox();
		showResult = true;
		resultStep = 0;
		resultTimer = 0;
		bonusPoints = 0;
		basePoints = 0;
		stakeUnit = 5;
		payout = 0;
		resultText = null;
		chatTimer = 0;
		chatInterval = 10;
		chatSpeaker = 0;
		chatLine = 0;
		optionValues = new int[7];
		optionCursor = 0;
		optionPage = 0;
		optionTimer = 0;
		// Rows of 5 bytes match findRecords, which copies 5 bytes for each matching record.
		recordBuffer = (byte[][]) Array.newInstance(byte.class, 32, 5);
		listBox = new DialogBox();
		portraitFrames = (Sprite[][]) Array.newInstance(Sprite.class, 10, 5);
		portraits = new Sprite[10];
		Class intType = int.class;
		this.layoutTable = (int[][]) Array.newInstance(intType, 10, 10);
		this.portraitX = new int[10];
		this.portraitY = new int[10];
		this.portraitState = new int[10];
		portraitTimer = new int[10];
		portraitCount = 0;
		speakerIndex = 0;
		expression = 0;
		portraitsVisible = true;
		talking = false;
		talkBox = new DialogBox();
		talkStep = 0;
		this.fanLabels = new String[42];
		scoreStep = 0;
		scoreTimer = 0;
		scoreIndex = 0;
		scoreTotal = 0;
		winnerPlayer = null;
		scoreTable = (int[][]) Array.newInstance(intType, 4, 4);
		payStep = 0;
		payTimer = 0;
		payFrom = 0;
		payTo = 0;
		loserPlayer = null;
		payTable = (int[][]) Array.newInstance(intType, 4, 4);
		roundNumber = 0;
		dealerIndex = 0;
		newRound = true;
		windRound = 0;
		dealerStreak = 0;
		drawCount = 0;
		buttons = new DialogBox[32];
		buttonCount = 0;
		buttonFocus = 0;
		buttonsVisible = false;
		touchStartX = 0;
		touchStartY = 0;
		dragX = 0;
		dragY = 0;
		touchState = 0;
		this.pressX = 0;
		this.pressY = 0;
		holdTime = 0;
		holdThreshold = 50;
		longPress = false;
		released = false;
		idleTime = 0;
		this.activity = girlishMj16;
		GameRenderer.game = girlishMj16;
		busy = false;
		paused2 = false;
		input.reset();
		// This flag is static, so only the first renderer ever sets it.
		if (!initialized) {
			initialized = true;
		}
		// The constructor argument is replaced here by the static instance, while game keeps the
		// argument.
		activity = GirlishMj16.instance;
		// Exceptions from attach and sound loading are swallowed. The attach and key mapping are
		// repeated after this block, so input is bound even if the block throws early.
		try {
			this.count = 0;
			this.busy2 = false;
			this.onAppStateChanged(1);

			// キー割当
			input.attach(game);
			// Key i maps to itself for all 55 slots.
			for (int index = 0; index < 55; ++index) {
				InputState.keyMap[index] = index;
			}
			// Position i holds i, or -1 for the positions that are left out.
			soundPlayer.load(game,
					new int[]{
							0, 1, 2, 3, 4, -1, -1, 7, -1, 9,
							10, 11, 12, 13, 14, 15, -1, -1, 18, 19,
							20, 21, 22, 23, 24, 25, 26, 27, 28, -1,
							-1, 31, 32, 33, 34, 35, 36, 37, 38, 39,
							40
					});
		} catch (Exception ex) {
		}

		input.attach(game);
		for (int index = 0; index < 55; ++index) {
			InputState.keyMap[index] = index;
		}

		// セーブデータ読み込み
		byte[] b = saveData;
		// "cfg" スロットがまだ存在しない場合は false を返す
		boolean firstLaunch = !InputState.openRecord("cfg");
		// This reads 8 bytes into the shared static saveData array, so its defaults are
		// overwritten in place.
		InputState.readRecord(8, b);
		// On first launch, byte 0 is forced to 1 (sound on) and byte 4 to 3, matching the soundOn
		// and mode values set earlier.
		if (firstLaunch) {
			b[0] = 1;
			b[4] = 3;
			Log.d("first", "initial!");
		}
		if (b[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}
		mode = b[4];

		if (b[0] == 1) {
			soundOn = true;
		} else {
			soundOn = false;
		}

		SoundPlayer localSoundPlayer = soundPlayer;
		localSoundPlayer.reset();
		localSoundPlayer.enabled = soundOn;

		// This resets every timer field. interval is written twice, and 32 is the value that takes
		// effect.
		FrameTimer.running = false;
		FrameTimer.startTime = 0L;
		FrameTimer.lastTime = 0L;
		FrameTimer.interval = 1L;
		FrameTimer.elapsed = 0L;
		FrameTimer.pauseStart = 0L;
		FrameTimer.pauseTotal = 0L;
		FrameTimer.frameCount = 0;
		FrameTimer.interval = 32L;

		SpriteBank localSpriteBank = imageBank;
		InputState localInputManager = input;
		ScreenInfo localScreenInfo = canvas;
		localSpriteBank.input = localInputManager;
		localSpriteBank.screen = localScreenInfo;

		// All 2048 sprite slots are cleared before release, and the 9 raw and cached slots after
		// it, so no earlier reference survives a restart.
		for (int index = 0; index < 2048; ++index) {
			SpriteBank.sprites[index] = null;
		}
		SpriteBank.release();

		for (int index = 0; index < 9; ++index) {
			SpriteBank.rawData[index] = null;
		}

		for (int index = 0; index < 9; ++index) {
			SpriteBank.cachedData[index] = null;
		}

		try {
			System.gc();
			Thread.yield();
		} catch (Exception ex) {
		}
		AudioPlayer localAudioPlayer = audio;
		ScreenInfo localScreenInfo2 = canvas;
		SpriteBank localSpriteBank2 = imageBank;
		AudioPlayer.screen = localScreenInfo2;
		AudioPlayer.spriteBank = localSpriteBank2;
		localAudioPlayer.level = 10;

		MatchState localDrawTools = panelDrawer;
		ScreenInfo localScreenInfo3 = canvas;
		SpriteBank localSpriteBank3 = imageBank;
		FrameTimer localFrameTimer = timer;
		InputState localInputManager2 = input;
		MatchState.screen = localScreenInfo3;
		MatchState.spriteBank = localSpriteBank3;
		MatchState.timer = localFrameTimer;
		MatchState.input = localInputManager2;
		localDrawTools.rows = 3;
		localDrawTools.columns = 3;
		localDrawTools.colorValue = 16777216;
		localDrawTools.current = null;
		localDrawTools.pending = null;
		localDrawTools.playerName = "\u73a9\u5bb6";

		AssetPath localActLoader = animator;
		InputState localInputManager3 = input;
		localActLoader.input = localInputManager3;
		// Clearing first means that if loadResource throws, actData is null rather than the
		// earlier buffer.
		AssetPath.actData = null;
		byte[] actData = InputState.loadResource("/ACT.bin");
		AssetPath.actData = actData;
		localActLoader.state = 1;

		MahjongEngine gameData = hand;
		for (int index = 0; index < 4; ++index) {
			MahjongEngine.players[index] = null;
			MahjongEngine.players[index] = new Discard();
		}
		for (int index = 0; index < 4; ++index) {
			MahjongEngine.playerProfiles[index] = null;
			MahjongEngine.playerProfiles[index] = new CharacterStats();
		}

		for (int index = 0; index < gameData.rules.length; ++index) {
			gameData.rules[index] = null;
			gameData.rules[index] = new Rule();
		}

		// The 42 fan rules match the 42 fanLabels slots.
		for (int index = 0; index < 42; ++index) {
			gameData.fanRules[index] = null;
			gameData.fanRules[index] = new FanRule();
		}

		// Of rules 0 to 11, only 0, 1, 2, 8, 9 and 11 end up enabled.
		for (int index = 0; index < 12; ++index) {
			gameData.rules[index].enabled = true;
		}
		gameData.rules[3].enabled = false;
		gameData.rules[4].enabled = false;
		gameData.rules[5].enabled = false;
		gameData.rules[6].enabled = false;
		gameData.rules[7].enabled = false;
		gameData.rules[10].enabled = false;

		// Fan points by index: 0-15 score 1, 16-22 score 2, 23 scores 3, 24-27 score 4, 28 scores
		// 5, 29-37 score 8 and 38-41 score 16. Indices 13 to 15 start disabled.
		for (int index = 0; index <= 15; ++index) {
			gameData.fanRules[index].basePoints = 1;
			gameData.fanRules[index].baseEnabled = true;
		}
		gameData.fanRules[0].name = "\u838a\u5bb6";
		gameData.fanRules[1].name = "\u9580\u6e05";
		gameData.fanRules[2].name = "\u81ea\u6478";
		gameData.fanRules[3].name = "\u9580\u98a8\u53f0";
		gameData.fanRules[4].name = "\u98a8\u5708\u53f0";
		gameData.fanRules[5].name = "\u82b1\u724c";
		gameData.fanRules[6].name = "\u69d3\u4e0a\u958b\u82b1";
		gameData.fanRules[7].name = "\u6436\u69d3";
		gameData.fanRules[8].name = "\u4e09\u5143\u724c";
		gameData.fanRules[9].name = "\u6d77\u5e95\u6488\u6708";
		gameData.fanRules[10].name = "\u504f\u5f35\u807d\u724c";
		gameData.fanRules[11].name = "\u5361\u5f35\u807d\u724c";
		gameData.fanRules[12].name = "\u55ae\u540a\u807d\u724c";
		gameData.fanRules[13].name = "\u773c\u724c";
		gameData.fanRules[13].baseEnabled = false;
		gameData.fanRules[14].name = "\u898b\u82b1\u6709\u53f0";
		gameData.fanRules[14].baseEnabled = false;
		gameData.fanRules[15].name = "\u898b\u5b57\u6709\u53f0";
		gameData.fanRules[15].baseEnabled = false;
		for (int index = 16; index <= 22; ++index) {
			gameData.fanRules[index].basePoints = 2;
			gameData.fanRules[index].baseEnabled = true;
		}
		gameData.fanRules[16].name = "\u9023\u838a";
		gameData.fanRules[17].name = "\u5e73\u80e1";
		gameData.fanRules[18].name = "\u5168\u6c42";
		gameData.fanRules[19].name = "\u4e09\u6697\u523b";
		gameData.fanRules[20].name = "\u6625\u590f\u79cb\u51ac";
		gameData.fanRules[21].name = "\u6885\u862d\u83ca\u7af9";
		gameData.fanRules[22].name = "\u7121\u82b1\u7121\u5b57";
		gameData.fanRules[23].basePoints = 3;
		gameData.fanRules[23].baseEnabled = true;
		gameData.fanRules[23].name = "\u9580\u6e05\u81ea\u6478";
		for (int index = 24; index <= 27; ++index) {
			gameData.fanRules[index].basePoints = 4;
			gameData.fanRules[index].baseEnabled = true;
		}
		gameData.fanRules[24].name = "\u5730\u807d";
		gameData.fanRules[25].name = "\u78b0\u78b0\u80e1";
		gameData.fanRules[26].name = "\u6df7\u4e00\u8272";
		gameData.fanRules[27].name = "\u5c0f\u4e09\u5143";
		gameData.fanRules[28].basePoints = 5;
		gameData.fanRules[28].baseEnabled = true;
		gameData.fanRules[28].name = "\u56db\u6697\u523b";
		for (int index = 29; index <= 37; ++index) {
			gameData.fanRules[index].basePoints = 8;
			gameData.fanRules[index].baseEnabled = true;
		}
		gameData.fanRules[29].name = "\u5929\u807d";
		gameData.fanRules[30].name = "\u6e05\u4e00\u8272";
		gameData.fanRules[31].name = "\u4e94\u6697\u523b";
		gameData.fanRules[32].name = "\u5c0f\u56db\u559c";
		gameData.fanRules[33].name = "\u5927\u4e09\u5143";
		gameData.fanRules[34].name = "\u5730\u80e1";
		gameData.fanRules[35].name = "\u56db\u69d3\u80e1\u724c";
		gameData.fanRules[36].name = "\u4e03\u6436\u4e00";
		gameData.fanRules[37].name = "\u516b\u4ed9\u904e\u6d77";
		for (int index = 38; index <= 41; ++index) {
			gameData.fanRules[index].basePoints = 16;
			gameData.fanRules[index].baseEnabled = true;
		}
		gameData.fanRules[38].name = "\u5b57\u4e00\u8272";
		gameData.fanRules[39].name = "\u5927\u56db\u559c";
		gameData.fanRules[40].name = "\u4eba\u80e1";
		gameData.fanRules[41].name = "\u5929\u80e1";
		// This copies the base values into the live points and enabled fields, so every rule
		// starts at its default and the base fields remain to restore from.
		for (int index = 0; index < 42; ++index) {
			FanRule localRule = gameData.fanRules[index];
			localRule.points = localRule.basePoints;
			FanRule localRule2 = gameData.fanRules[index];
			localRule2.enabled = localRule2.baseEnabled;
		}
		gameData.seatCount = 4;

		MatchState localDrawTools2 = panelDrawer;
		ScreenInfo localScreenInfo4 = canvas;
		SpriteBank localSpriteBank4 = imageBank;
		FrameTimer localFrameTimer2 = timer;
		InputState localInputManager4 = input;
		MatchState.screen = localScreenInfo4;
		MatchState.spriteBank = localSpriteBank4;
		MatchState.timer = localFrameTimer2;
		MatchState.input = localInputManager4;
		localDrawTools2.rows = 3;
		localDrawTools2.columns = 3;
		localDrawTools2.colorValue = 16777216;
		localDrawTools2.current = null;
		localDrawTools2.pending = null;
		localDrawTools2.playerName = "\u73a9\u5bb6";

		// misc.dat のヘッダから各テーブルを読み込む
		GameData.data = null;
		byte[] arrMisc = InputState.loadResource("/misc.dat");
		GameData.data = arrMisc;
		// misc.dat starts with 2-byte offsets at bytes 0, 2, 4, 6, 8, 10 and 12, each pointing at
		// a table. Each table keeps its count byte at its offset + 2, and its rows start at offset
		// + 3.
		byte headerByte = arrMisc[InputState.readShort(0, arrMisc) + 2];
		short entryTable = InputState.readShort(2, arrMisc);
		// Adding 256 and then masking with 255 reads the count byte as unsigned, so a stored -3
		// becomes 253 rather than a negative array size.
		int entryCount = arrMisc[entryTable + 2] + 256 & 255;
		GameData.entryCount = entryCount;
		GameData.entries = new int[entryCount][];
		int entryCursor = entryTable + 3;

		// Each entry is a 2-byte tag followed by six 2-byte fields, 14 bytes in all. A tag other
		// than 1 ends the loop and leaves the remaining rows of entries null.
		for (int index = 0; index < entryCount; ++index) {
			short entryTag = InputState.readShort(entryCursor, arrMisc);
			int fieldPos = entryCursor + 2;
			if (entryTag != 1) {
				break;
			}
			GameData.entries[index] = new int[6];
			// Only the first three fields pass through fromShort; fields 3 to 5 are stored as
			// read.
			GameData.entries[index][0] = InputState.fromShort(InputState.readShort(fieldPos, arrMisc));
			GameData.entries[index][1] = InputState.fromShort(InputState.readShort(fieldPos + 2, arrMisc));
			GameData.entries[index][2] = InputState.fromShort(InputState.readShort(fieldPos + 4, arrMisc));
			GameData.entries[index][3] = InputState.readShort(fieldPos + 6, arrMisc);
			GameData.entries[index][4] = InputState.readShort(fieldPos + 8, arrMisc);
			GameData.entries[index][5] = InputState.readShort(fieldPos + 10, arrMisc);
			entryCursor = fieldPos + 12;
		}
		GameData.recordOffset = InputState.readShort(4, arrMisc);
		GameData.secondOffset = InputState.readShort(6, arrMisc);
		GameData.thirdOffset = InputState.readShort(8, arrMisc);
		GameData.fourthOffset = InputState.readShort(10, arrMisc);
		short valueTable = InputState.readShort(12, arrMisc);
		int valueCount = arrMisc[valueTable + 2] + 256 & 255;
		GameData.values = new int[valueCount];
		// 各値は 2 バイトのタグの後に 4 バイトで続く
		for (int index = 0; index < valueCount; ++index) {
			// Each value is a 2-byte tag plus a 4-byte int, 6 bytes per value, after the 2 header
			// bytes and the count byte. Starting tableCursor at 3 puts value i at valueTable + 5 +
			// 6*i, so value 2 is read at valueTable + 17.
			int valuePos = tableCursor + 2;
			GameData.values[index] = InputState.readInt(valueTable + valuePos, arrMisc);
			tableCursor = valuePos + 4;
		}

		// %Q / %N で区切られた部分の数を数える
		String string = MatchState.getText(4);
		int partCount = 0;
		if (string != null) {
			char chars[] = string.toCharArray();

			// A '%' in the last position is not counted. The extra ++index steps over the marker
			// letter.
			for (int index = 0; index < chars.length; ++index) {
				if (chars[index] == '%' && index + 1 < chars.length
						&& (chars[index + 1] == 'Q' || chars[index + 1] == 'N')) {
					++partCount;
					++index;
				}
			}
		}

		// If there are no markers, or getText returns null, textParts is not assigned here and
		// keeps whatever it already held.
		if (partCount > 0) {
			GameData.textParts = new String[partCount];

			// Part i is the text between marker i-1 and marker i, so "ab%Qcd%Nef" gives "ab" and
			// "cd". Text after the last marker is never stored, and two adjacent markers give an
			// empty part.
			for (int part = 0; part < partCount; ++part) {
				String piece = null;
				if (string != null) {
					char pieceChars[] = string.toCharArray();
					int found = 0;
					int start = 0;

					for (int index = 0; index < pieceChars.length; ++index) {
						if (pieceChars[index] == '%' && index + 1 < pieceChars.length
								&& (pieceChars[index + 1] == 'Q' || pieceChars[index + 1] == 'N')) {
							if (part == found) {
								piece = string.substring(start, index);
								break;
							}

							++found;
							start = index + 2;
							++index;
						}
					}
				}
				GameData.textParts[part] = piece;
			}
		}

		for (int index = 0; index < sprites.length; ++index) {
			sprites[index] = new DialogBox();
		}

		int onlineLength = this.wifi.length;
		boolean noOnlineState = !InputState.openRecord("GMJ16_Online_State");
		byte[] onlineState = this.wifi;
		// This reads wifi.length bytes (1 here) from the online state record into wifi, and buf[0]
		// then mirrors it.
		InputState.readRecord(onlineState.length, onlineState);

		if (noOnlineState) {
			buf[0] = 0;
		}

		buf[0] = this.wifi[0];
		stateCounter = 0;
		surface = GirlishMj16.instance.surface;
		textView = new TextView(game);
		textView.setTextColor(-7829249);
		textView.setTextSize(24.0F);
		// 4 is View.INVISIBLE: the view keeps its layout space but is not drawn.
		textView.setVisibility(4);
		paint = new Paint();
		paint.setTextSize(14.0F);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	// 5 バイトのレコードのうち 2 バイト目が type のものを out に集め、その数を返す
	public static int findRecords(int type, byte[][] out) {
		// This reads the record table at recordOffset, so the constructor must have parsed
		// misc.dat first. out needs a row of at least 5 bytes for every match, and recordBuffer's
		// 32 rows throw past 32 matches.
		byte[] data = GameData.data;
		int offset = GameData.recordOffset;
		int total = data[offset + 2] + 256 & 0xff;
		int cursor = offset + 3;
		int found = 0;
		for (int index = 0; index < total; index++) {
			short tag = InputState.readShort(cursor, data);
			cursor += 2;
			// A tag of 32767 ends the table early, even if fewer than total records have been
			// read.
			if (tag == 32767) {
				break;
			}
			// The record byte is signed, so a type from 128 to 255 matches only when it is passed
			// as its negative byte value.
			if (data[cursor + 1] == type) {
				System.arraycopy(data, cursor, out[found], 0, 5);
				found++;
			}
			cursor += 5;
		}
		return found;
	}
}
