package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import anim.AssetPath;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.GameData;
import app.game.FadeController;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import engine.TextPainter;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static GirlishMj16 game;
	public static boolean busy = false;
	public static SoundPlayer soundPlayer = new SoundPlayer();
	public static InputState input = new InputState();
	public static ScreenInfo canvas = new ScreenInfo();
	public static FrameTimer timer = new FrameTimer();
	public static SpriteLoader imageBank = new SpriteLoader();
	public static AssetPath animator = new AssetPath();
	public static MatchState panelDrawer = new MatchState();
	public static FadeController audio = new FadeController();
	public static final int[] bitMasks = {32, 16, 8, 4, 1, 65535};
	public static int[] chartIdsA = {0, 0, 0, 0, 0}, chartIdsB = {0, 0, 0, 0, 0};
	public int animFrame, combo;
	public int[] scoreTable;
	public ProgressDialog progressDialog;
	public int frameCounter2;
	public PlayerSlot activePlayer;
	public int lastStatus, count;
	public int frameTimer, countdownLength, countdown2, doraIndicator, fallSpeed;
	public int level = 1, phase = 0;
	public boolean paused = false;
	public byte mode;
	public byte[] buffer, scratchBuffer;
	public boolean dirty;
	public Random random;
	public int handSize;
	public boolean finished2, soundOn;
	public int phase2, level2, scrollX, chapter, enemyCount;
	public Actor[] enemies;
	public int playerCount, activeCount;
	public PlayerSlot[] units;
	public MahjongEngine hand;
	public ActionResult menu;
	public int activeCount2;
	public Tile[] effects;
	public int saveLoadState, baseY, timer2;
	public DialogBox background2;
	public int ammo, combo2;
	public String message2;
	public int animStep, animFrames, difficulty, ballCount, menuCursor;
	public int[] delayTable;
	public int pendingEvent;
	public DialogBox cursorSprite;
	public Sprite[] images;
	public int[][] frameOffsets;
	public String[] labels;
	public int bpm, bestScore;
	public GirlishMj16 activity;
	public SceneManager host;
	public TextView statusText;
	public Paint paint;
	
	// Save slot list while a save/load is in progress, otherwise the progress bar
	public final void drawLoadingScreen() {
    	// saveLoadState 11 to 99 shows the slot list. At 10 or below the bar shows the loading
    	// text, at 100 or above the saving text.
    	if (saveLoadState > 10 && saveLoadState < 100) {
			drawBackground();
			Sprite i1 = imageBank.getSprite(67);
			canvas.drawSprite(i1, 0, 6);
			background2.resourceId = 11;
			background2.frame = 15;
			animator.load(background2);
    	    drawAnim(background2, 70, ScreenInfo.height);
    	    int x1 = 150;
    	    for (int i0=0; i0<4; i0++) {
    	    	background2.resourceId = 12+i0;
    	    	background2.frame = 14;
    			animator.load(background2);
    	    	drawAnim(background2, x1, 72);
    	    	x1 += 42;
    	    }
    	    int x0=ScreenInfo.width-172, y0=76;
    	    for (int i0=0; i0<5; i0++) {
    	    	i1 = imageBank.getSprite(70);
    	    	canvas.drawSprite(i1, x0, y0);
     			drawNumber(x0+12, y0+3, i0+1, 4, 0);
    	    	// A slot with chartIdsB 0 is drawn empty; otherwise its sprite is chartIdsB+228.
    	    	if (chartIdsB[i0] > 0) {
    	    		i1 = imageBank.getSprite(chartIdsB[i0]+228);
     				canvas.drawSprite(i1, x0+35, y0+3);
     				drawNumber(x0+80, y0+3, chartIdsA[i0], 2, 0);
    	    	}
    	    	// baseY is the highlighted slot row, 0 to 4.
    	    	if (baseY == i0) drawCursor(x0, y0);
    	    	y0 += 30;
    	    }
		} else {
			canvas.fillArea(0, ScreenInfo.height-20, 0+ScreenInfo.width-1, ScreenInfo.height-20+20, ScreenInfo.rgb(255, 0, 0));
			canvas.drawFrame(0, ScreenInfo.height-20, 0+ScreenInfo.width-1, ScreenInfo.height-20-1+20, ScreenInfo.rgb(255, 255, 0));
			String str = saveLoadState <= 10 ? "資料讀取中..." : "資料儲存中...";
			int x1 = ScreenInfo.textWidth(str);
			int color = ScreenInfo.rgb(255, 255, 0), shadow = ScreenInfo.rgb(253, 120, 1);
			TextPainter painter = canvas.textPainter;
			// Shift binds looser than minus, so this centres the text: width 480 and text 120 put
			// it at 180.
			float fx = 0+(ScreenInfo.width-x1>>1), fy = ScreenInfo.height-20+5;
			if (!ScreenInfo.shadowText) {
				painter.prepare(str);
				painter.drawString(color, str, fx, fy);
			} else {
				// Shadow first, then the text on top
				painter.prepare(str);
				painter.drawString(shadow, str, fx, fy+1.0F);
				painter.drawString(shadow, str, 1.0F+fx, fy+1.0F);
				painter.drawString(color, str, fx, fy);
				painter.mode = 0;
			}
		}
    }
	
	/**
	 * State machine on combo2, advanced once per call. Returns true only on the call that leaves
	 * state 80 or 100, after the fade and the timer have both finished.
	 */
	public final boolean updateRoundState() {
		int i1;
		switch(combo2) {
			case 0:
				audio.start(12);
				ballCount = 0;
				pendingEvent = delayTable[0];
				timer.start(1500);
				combo2 = 10;
				break;
			case 10:
				if (audio.isDone()) {
					if (!timer.isRunning()) {
						ballCount++;
						// After the first 1500 ms, one row appears every 200 ms. doraIndicator is
						// the visible row count, capped at 6, and fallSpeed is the first visible
						// row.
						fallSpeed++;
						if (++doraIndicator >= 6) doraIndicator = 6;
						// Keeps the window inside menuCursor rows. With menuCursor 10, six rows
						// and fallSpeed 5, the sum 11 pulls fallSpeed back to 4, showing rows 4 to
						// 9.
						if (fallSpeed+doraIndicator >= menuCursor) fallSpeed = menuCursor-6;
						if (ballCount >= menuCursor) {
							doraIndicator = 6;
							animFrame = menuCursor;
							combo2 = 20;
							break;
						}
						// pendingEvent is the running sum of delayTable over the revealed rows, so
						// delayTable needs at least menuCursor entries.
						pendingEvent += delayTable[ballCount];
						timer.start(200);
						soundPlayer.playSound(7);
					}
				}
				break;
			case 20:
				if (audio.isDone() && !timer.isRunning()) {
					// Keys 30 and 31 move by a full window and are clamped to 0 and animFrame; the
					// sound plays only when the result was not clamped.
					if (input.isKeyHeld(30, 3)) {
						fallSpeed -= doraIndicator;
						if (fallSpeed <= 0) fallSpeed = 0; else soundPlayer.playSound(27);
					}
					if (input.isKeyHeld(31, 3)) {
						if ((fallSpeed += doraIndicator)+doraIndicator >= animFrame) fallSpeed = animFrame-doraIndicator;
						else soundPlayer.playSound(27);
					}
					if (input.isKeyPressed(29)) {
						soundPlayer.playSound(21);
						clearSprites();
						audio.start(13);
						combo2 = 30;
					}
				}
				break;
			case 25:
				if (audio.isDone()) {
					if (saveLoadState == 20) {
						// Scans keys 127 down to 0; any key held moves saveLoadState from 20 to
						// 80.
						for (i1=127; i1>=0; i1--) if (input.isKeyHeld(i1, 5)) break;
						if (i1>=0) saveLoadState = 80;
					}
					if (isOperationDone()) {
						clearSprites();
						audio.start(13);
						combo2 = 30;
					}
				}
				break;
			case 30:
				if (audio.isDone()) {
					input.reset();
					message2 = panelDrawer.getMessage(2);
					animFrames = ScreenInfo.measureText(ScreenInfo.height, message2);
					// Number of 20-px rows that fit the screen, plus one; a 320-px height gives
					// 17.
					difficulty = ScreenInfo.height / 20+1;
					animStep = 0;
					countdownLength = countdown2 = 11;
					frameTimer = ScreenInfo.height-24;
					soundPlayer.playMusic(18, true, false);
					audio.start(12);
					combo2 = 35;
				}
				break;
			case 35:
				if (audio.isDone()) {
					// frameTimer counts the text's offset down one pixel per frame. Once it is at
					// or below 0, every countdownLength frames (11) it gets 20 back and animStep
					// moves on one line.
					if (--frameTimer <= 0) {
						if (--countdown2 <= 0) {
							frameTimer += 20;
							countdown2 = countdownLength;
							++animStep;
						}
					}
					if (animStep >= animFrames) {
						frameTimer = 0;
						animStep += difficulty;
						if (animStep >= animFrames) {
							message2 = null;
							audio.start(13);
							combo2 = 60;
						}
					}
				}
				break;
			case 60:
				if (audio.isDone()) {
					timer.start(2000);
					audio.start(12);
					combo2 = 80;
				}
				break;
			case 80:
			case 100:
				if (!audio.isDone()) break;
				if (timer.isRunning()) break;
				message2 = null;
				clearSprites();
				return true;
		}
		return false;
	}
	
	public final void drawRoundScreen() {
		Sprite i1;

		if (combo2 <= 20) {
			PlayerSlot cc = units[0];
			drawBackground();
			i1 = imageBank.getSprite(65);
			canvas.drawSprite(i1, 0, 6);
			cursorSprite.resourceId = 11;
			cursorSprite.frame = 15;
			animator.load(cursorSprite);
			drawAnim(cursorSprite, 120, ScreenInfo.height);
			int x1 = ScreenInfo.width-65-153, y1 = 68;
			// Draws at most doraIndicator rows starting at fallSpeed, stopping at animFrame, 32 px
			// apart.
			for (int i0=fallSpeed; i0<fallSpeed+doraIndicator && i0<animFrame; i0++) {
				i1 = imageBank.getSprite(70);
				canvas.drawSprite(i1, x1, y1);
				i1 = imageBank.getSprite(75);
				canvas.drawSprite(i1, x1+10, y1+3);
				// One-digit numbers (rows 1 to 9) move 8 px right to line up with two-digit ones.
				if (i0<9) drawNumber(x1+40, y1+5, i0+1, 4, 0); else drawNumber(x1+32, y1+5, i0+1, 4, 0);
				drawNumber(x1+150, y1+8, delayTable[i0], 2, 0);
				y1 += 32;
			}
			x1 = ScreenInfo.width-65-153-32;
			// Scroll arrows above and below the visible rows
			if (fallSpeed > 0) drawArrow(x1, 68, 0);
			// The down arrow sits on the last visible row; six rows give y 228.
			if (animFrame > 0 && fallSpeed+doraIndicator < animFrame) drawArrow(x1, doraIndicator*32+68-32, 1);
			i1 = imageBank.getSprite(72);
			canvas.drawSprite(i1, 30, 275);
			drawNumber(198, 283, pendingEvent, 2, 2);
		}
		// State 25 shows only the save screen, drawn over the list above.
		if (combo2 == 25) {
			drawLoadingScreen();
			return;
		}
		if (combo2 >= 30) {
			canvas.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height, 0);
			i1 = imageBank.getSprite(111);
			canvas.drawSprite(i1, 0, 0);
			// Draw message
			if (message2 != null) {
				int y1 = 0+16+frameTimer;
				canvas.drawScrollText(message2, 22, ScreenInfo.width-54, animStep, difficulty, 40, y1);
			}
		}
		// From state 80 on, the screen is cleared again, hiding the message.
		if (combo2 >= 80) {
			canvas.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height, 0);
			String str = "終了...";
			canvas.drawText(str, ScreenInfo.width-ScreenInfo.textWidth(str)>>1, ScreenInfo.height-20>>1, 0, 0xffffff);
		}
	}
	
	public final void loadStage(int[] enemyRebirthIndices, int level, boolean bool) {
		imageBank.reset();
		busy = false;
		if (bool) {
			level2 = 0;
			scrollX = 1;
			chapter = 0;
			activeCount = 0;
			for (int i0 = 0; i0 < units.length; i0++) {
				PlayerSlot cc = units[i0];
				cc.status = 0;
				cc.enemy = null;
				cc.profile = null;
				cc.seatState = null;
				cc.roundScore = 0;
				cc.roundBonus = 0;
				cc.direction = 0;
			}
		}
		level2 = level;
		imageBank.reset();
		if (bool) {
			for (int i0 = 31; i0 >= 0; i0--) {
				if (enemies[i0] == null) continue;
				enemies[i0].mainAnim = null;
			}
			enemyCount = 0;
			byte[] data2, data1 = new byte[20];
			data2 = GameData.data;
			int length, profileCount, base = 0, kp = GameData.actorTableOffset+2;
			short id;
			// Adding 256 and masking reads the count byte as unsigned, 0 to 255.
			length = (data2[kp]+256) & 0xff;
			kp++;
			// Each actor record is a 2-byte id followed by 7 bytes; an id of 0x7fff ends the table
			// early.
			for (int i0=0; i0<length; i0++) {
				id = InputState.readShort(kp, data2);
				kp += 2;
				if (id == 0x7fff) break;
				System.arraycopy(data2, kp, data1, 0, 7);
				// Only 32 actors fit; later records are skipped, but kp still advances past them.
				if (enemyCount < 32) {
					if (enemies[enemyCount] != null)
						enemies[enemyCount].mainAnim = null;
					enemies[enemyCount] = new Actor();
					Actor ed = enemies[enemyCount];
					ed.mainAnim = new DialogBox();
					ed.overlayAnim = new DialogBox();
					ed.id = data1[0];
					ed.profileId = data1[1];
					ed.mainAnim.resourceId = data1[4];
					ed.mainAnim.frame = 15;
					animator.load(ed.mainAnim);
					ed.overlayAnim.resourceId = ed.mainAnim.resourceId;
					ed.overlayAnim.frame = 0;
					animator.load(ed.overlayAnim);
					ed.capacity = 240;
					ed.remaining = 240;
					// Bytes 5 and 6 of the record hold the flag word; 0x00010000 is added to every
					// loaded actor.
					ed.actionPermissions0 = InputState.toFlags(InputState.readShort(5, data1))|0x00010000;
					if (ed.profileId != 0) {
						data2 = GameData.data;
						profileCount = (data2[GameData.profileTableOffset+2]+256&0xff);
						base = GameData.profileTableOffset+3;
						// profileId 0 means none. An id above profileCount leaves the actor's
						// profile fields as the new Actor had them.
						if (ed.profileId <= profileCount) {
							// Profile records are 10 bytes each
							int kp2 = ed.profileId*10+2+base;
							ed.rank = 0;
							ed.progress = 0;
							byte first = data2[kp2+0];
							byte second = data2[kp2+1];
							for (int i1 = 0; i1 < 4; i1++) {
								ed.profilePairs[i1][0] = data2[i1*2+(kp2+2)];
								ed.profilePairs[i1][1] = data2[i1*2+(kp2+2)+1];
							}
						}
					}
					enemyCount++;
				}
				kp += 7;
			}
		}
		hand.resetState();
		MahjongEngine.basePoints = GameData.stageTable[level][1];
		MahjongEngine.pointMultiplier = GameData.stageTable[level][2];
		// scrollX is 1-based; 0 means no actor is singled out.
		if (scrollX > 0) {
			enemies[scrollX-1].actionPermissions0 &= ~2;
			enemies[scrollX-1].actionPermissions0 |= 1;
		}
		for (int i0=0; i0<playerCount; i0++) {
			PlayerSlot cc = units[i0];
			cc.status = 0;
			cc.seatState = MahjongEngine.players[i0];
			cc.profile = MahjongEngine.playerProfiles[i0];
			if (enemyRebirthIndices != null) {
				cc.enemy = enemies[enemyRebirthIndices[i0]-1];
				if (i0 == 0) {
					cc.enemy.actionPermissions0 &= ~2;
					cc.enemy.actionPermissions0 |= 1;
				}
			} else if (cc.enemy == null) cc.enemy = enemies[i0];
			
			cc.enemy.actionPermissions0 |= 0x04000000;
			// Written on every pass whatever i0 is, so units needs at least four entries even when
			// playerCount is smaller.
			units[0].direction = 1;
			units[1].direction = 1;
			units[2].direction = 3;
			units[3].direction = 1;
			
			int l0 = GameData.seatBaseX[i0];
			int l1 = GameData.seatBaseY[i0];
			cc.enemy.overlayAnim.frame = 0;

			cc.layoutX = GameData.seatLayoutX[i0];
			cc.layoutY = GameData.seatLayoutY[i0];
			cc.layoutX2 = GameData.seatLayoutX2[i0];
			cc.layoutY2 = GameData.seatLayoutY2[i0];
			cc.positionIndex = GameData.seatPositionIndex[i0];
			cc.availableEnemyIndex = GameData.seatAvailableEnemyIndex[i0];
			int anchorX = GameData.seatAnchorX[i0];
			int anchorY = GameData.seatAnchorY[i0];
			int anchorDir = GameData.seatAnchorDir[i0];
			int facing = GameData.seatFacing[i0];
			cc.skill = GameData.seatSkill[i0];
			cc.agility = GameData.seatAgility[i0];
			cc.strength = GameData.seatStrength[i0];
			cc.defense = GameData.seatDefense[i0];
			// Bit 0x2 of the actor's flags decides whether the seat's profile is the player.
			if ((cc.enemy.actionPermissions0 & 2) != 0) {
				cc.profile.isPlayer = true;
			} else cc.profile.isPlayer = false;
			cc.enemy.counter = 0;
			cc.enemy.subCounter = 0;
			cc.enemy.overlayAnim.frame = 0;
			cc.enemy.mainAnim.frame = 15;
			setupSeat(cc, GameData.stageTable[level2][4]);
		}
		
		for (int i0=0; i0<enemies.length; i0++) {
			if (enemies[i0] == null) continue;
			enemies[i0].counter = 0;
			enemies[i0].subCounter = 0;
			enemies[i0].mainAnim.frame = 15;
			enemies[i0].overlayAnim.frame = 0;
		}
		
		hand.start(0);
		updateLayout();
		clearSprites();
	}
	
	/**
	 * True when none of the first activeCount2 effects is alive without flag 0x01. Effects with
	 * that flag never block, and an empty list gives true.
	 */
	public final boolean isAllClear() {
		int i1;
		for (i1=activeCount2-1; i1>=0; i1--)
			if (effects[i1].life > 0 && (effects[i1].flags&0x01) == 0) return false;
		return true;
	}
	
    /**
     * Reads one 8192-byte save file of 4-byte ints. Offsets 0 to 28 hold the return value, level2,
     * scrollX, chapter, basePoints, pointMultiplier, roundCounter and enemyCount. Each actor then
     * has its flags, rank, progress, a record count and that many records. Last come playerCount
     * and seven ints per seat. Returns 0 when the file won't open or seat 0 has no actor. Any
     * exception is swallowed, and the first int is still returned if it was read.
     */
    public final int loadSave(int slot) {
    	byte[] b1;
    	int return_value = 0, i0, i2, i3;
    	
    	try {
    		b1 = new byte[8192];
    		if(!InputState.openFile("save_73-"+slot)) return 0;
    		InputState.readFile(8192, b1);
			// Rebuilds the whole actor table from GameData first, so the actors and seats the save
			// refers to exist before any saved field is written into them.
			loadStage(null, 0, true);
			PlayerSlot cc = units[0];
			if (cc == null) return 0;
			if (cc.enemy == null) return 0;
			
			i0=0;
			return_value = InputState.readInt(i0, b1);
			level2 = InputState.readInt((i0+=4), b1);
			scrollX = InputState.readInt((i0+=4), b1);
			if (scrollX > 0) units[0].enemy = enemies[scrollX-1];
			// Reloads with the saved level so seat 0 gets the actor picked by scrollX.
			loadStage(null, level2, false);
			chapter = InputState.readInt((i0+=4), b1);
			MahjongEngine.basePoints = InputState.readInt((i0+=4), b1);
			MahjongEngine.pointMultiplier = InputState.readInt((i0+=4), b1);
			// Set aside and written back after the final loadStage, which runs hand.resetState()
			// and hand.start(0) in between.
			int roundCounter = MahjongEngine.roundCounter = InputState.readInt((i0+=4), b1);
			enemyCount = InputState.readInt((i0+=4), b1);
			for (i2=0, i0+=4; i2<enemyCount; i2++) {
				Actor ed = enemies[i2];
  				ed.actionPermissions0 = InputState.readInt(i0, b1);
  				ed.rank = InputState.readInt((i0+=4), b1);
  				ed.progress = InputState.readInt((i0+=4), b1);
  				i3 = InputState.readInt((i0+=4), b1);
				i0+=4;
				for (int i1=0; i1<i3; i1++, i0+=4) {
					ed.records[i1] = InputState.readInt(i0, b1);
				}
  			}
			playerCount = InputState.readInt(i0, b1);
			for (i2=0, i0+=4; i2<playerCount; i2++) {
				cc = units[i2];
				i3 = InputState.readInt(i0, b1);
				// Seat actor indices are stored 1-based; a stored 0 would index -1.
				cc.enemy = enemies[i3-1];
				cc.enemy.rank = InputState.readInt((i0+=4), b1);
				cc.enemy.progress = InputState.readInt((i0+=4), b1);
				cc.enemy.counter = InputState.readInt((i0+=4), b1);
				cc.enemy.subCounter = InputState.readInt((i0+=4), b1);
				cc.profile.sex = InputState.readInt((i0+=4), b1);
				cc.profile.sin = InputState.readInt((i0+=4), b1);
				// Steps past sin, so each seat takes 28 bytes.
				i0+=4;
			}
			phase2 = 0;
			cc = units[0];
			// `|` binds looser than `&`, so this is 0x1 | (flags & ~0x2). loadStage derives
			// profile.isPlayer from bit 0x2, so the next call sees it cleared.
			cc.enemy.actionPermissions0 = 0x00000001 | cc.enemy.actionPermissions0 & ~0x00000002;
			loadStage(null, level2, false);
  			MahjongEngine.roundCounter = roundCounter;
    	} catch(Exception e2) {
    	}
    	return return_value;
    }
}
