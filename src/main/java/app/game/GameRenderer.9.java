/*
 * Runs the game's per-frame flow as a two-level state machine. update first services a short
 * pending-load sequence. Then, unless suspended, it advances motions and dispatches on state,
 * where each major state walks its own step counter one frame per call. Steps mostly poll the
 * shared fader, Timer, motion list or tapped touch regions before moving on, so progress depends
 * on repeated update calls rather than callbacks. The static sound, touch, timer, overlay,
 * messageWindow and fader objects and the high-score tables are shared by every instance.
 */
package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import data.GameData;
import engine.Painter;
import engine.Screen;
import engine.SoundPlayer;
import engine.Timer;
import engine.TouchManager;
import engine.TouchRegion;
import layout.Layout;

import java.util.Random;

/**
 * Main renderer of the game; drives the screens through a per-frame state machine.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    public static GirlishMj16 game;
    /**
     * While suspended is true, update still runs the pending-load steps but skips motion updates
     * and the state switch, so every state and step counter stays frozen.
     */
    public static boolean started = false;
    public static boolean suspended = false;

    /**
     * These are static, so every renderer instance plays sound, reads touches and fades through
     * the same objects.
     */
    public static SoundPlayer sound = new SoundPlayer();
    public static TouchManager touch = new TouchManager();
    public static Timer timer = new Timer();
    public static Overlay overlay = new Overlay();
    public static MessageWindow messageWindow = new MessageWindow();
    public static Fader fader = new Fader();

    /**
     * The five entries stay in non-increasing order because state 1000 inserts at the first entry
     * the new score beats. highScoreIds holds the player id at the same index, so both arrays must
     * be shifted together.
     */
    public static int[] highScores = {0, 0, 0, 0, 0};
    public static int[] highScoreIds = {0, 0, 0, 0, 0};

    public int cursorIndex;
    public int selectedIndex;
    public int viewOffset;
    public ProgressDialog progressDialog;
    public Player currentPlayer;
    public int turnIndex;
    public int resultWait;
    public int speed = 1;
    public int pendingState = 0;
    public boolean loaded = false;
    public byte difficulty;
    public byte[] saveData;
    public byte[] loadData;
    public boolean dirty;
    public Random random;
    /**
     * Major state code dispatched in update. A code with no case does nothing, and 7777 falls back
     * to 0 on the next frame.
     */
    public int state;
    public boolean startRequested;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean busy;
    public boolean autoPlay;
    public int mode;
    public int stage;
    public int touchX;
    public int touchY;
    public int touchState;
    public PlayerStatus[] statuses;
    public int playerCount;
    public int currentTurn;
    public Player[] players;
    public Board board;
    public Scene scene;
    public int[] dice;
    public Motion[] motions;
    public Graphic[] buttons;
    public int motionCount;
    public Scorer scorer;
    public int[] seatOrder;
    public int[] seatScores;
    public Painter painter;
    public int frameCount;
    public int rankingFrame;
    /**
     * Set to the index where the latest score was inserted, just before entering state 3000.
     */
    public int newRank;
    public int rankingSpeed;
    public int tutorialStep;
    public int setupStep;
    /**
     * Three values adjusted in setup step 20 in steps of 10 and clamped to 10..10000000. Index 0
     * becomes every player's starting points, 1 is copied to Board.betBase and 2 to
     * Board.betLimit.
     */
    public int[] ruleValues;
    public int introStep;
    public int resultStep;
    public boolean restartStage;
    public int tileCount;
    public int[] tiles;
    public int lessonStep;
    public int lessonIndex;
    /**
     * Rows read in state 20: element 0 minus one gives the stage, elements 1 to 4 are the tiles,
     * and element 2 minus one also selects the lesson message.
     */
    public byte[][] lessons;
    public int[] handTiles;
    public int roundStep;
    /**
     * When true, state 40 plays the seat-marker and opening dice animations, and sets players up
     * in step 20 instead of step 45.
     */
    public boolean firstRound;
    public boolean resumed;
    public String[] messages;
    public int menuStep;
    /**
     * State the menu in state 300 goes back to when the game continues or no new game is started.
     */
    public int returnState;
    public boolean continueGame;
    public int menuChoice;
    /**
     * Result of countPending(0) from menu step 11. When it is zero and continueGame is false, the
     * menu skips its buttons and waits on a 1500 timer. It is cleared when the menu finishes.
     */
    public int pendingCount;
    public GirlishMj16 activity;
    public Haptics haptics;
    public TextView textView;
    public Paint paint;

    /** Advances the game by one frame. */
    public final void update() {
        // This runs before the suspended check, so a requested load still completes while
        // suspended. Value 10 starts the haptic thread one frame before value 20 loads resources
        // and signals handler with message 1.
        switch (pendingState) {
            case 10:
                if (haptics.enabled) {
                    new HapticThread(haptics).start();
                }
                pendingState = 20;
                break;
            case 20:
                loadResources(0);
                handler.sendEmptyMessage(1);
                pendingState = 0;
                break;
            default:
                break;
        }
        if (suspended) {
            return;
        }
        updateMotions();

        switch (state) {
            case 0:
                updateTitle();
                // The title keeps updating each frame until startRequested is set. Then
                // openMenu(1, true) runs and the machine waits in state 10.
                if (startRequested) {
                    openMenu(1, true);
                    state = 10;
                }
                break;

            case 10:
                // State 10 waits for busy to clear. Mode 0 then goes to the tap-to-continue screen
                // in state 15; any other mode starts the explanation and waits in state 25.
                if (!busy) {
                    if (mode == 0) {
                        sound.playBgm(0, true, false);
                        TouchRegion region = new TouchRegion();
                        // Touch regions are cleared first, so region 29, the confirm area polled
                        // by the following steps, is the only live one. buttons[0] is pointed at
                        // the image drawn for it.
                        touch.clear();
                        region.reset();
                        region.flags = Integer.MIN_VALUE;
                        region.id = 29;
                        region.x = Layout.place(Screen.offsetX, Screen.width, -110, -20);
                        region.y = Layout.place(Screen.offsetY, Screen.height, -45, -20);
                        region.width = 130;
                        region.height = 70;
                        touch.add(region);
                        buttons[0].bank = 1;
                        buttons[0].index = 34;
                        // Resetting the step makes state 15 start at its setup step.
                        tutorialStep = 0;
                        state = 15;
                    } else {
                        beginExplanation();
                        state = 25;
                    }
                }
                break;

            case 15: {
                boolean done = false;
                switch (tutorialStep) {
                    case 0: {
                        // Step 0 finishes in one frame: it opens the message window, queues a
                        // sliding image and starts fader 12, then moves to step 20.
                        messageWindow.show(1, 140, Screen.width - 140, Screen.height - 60);
                        Motion motion = new Motion();
                        Graphic graphic = new Graphic();
                        motion.image = graphic;
                        graphic.bank = 11;
                        graphic.index = 17;
                        motion.duration = 4;
                        motion.delay = 6;
                        motion.startX = 0;
                        motion.startY = Screen.height;
                        motion.endX = 80;
                        motion.endY = Screen.height;
                        // Precomputed as ((80 - 0) << 10) / 4 = 81920 / 4 = 20480, the same 10-bit
                        // fixed-point step formula the next line uses.
                        motion.stepX = 20480;
                        // Shift binds looser than subtraction, so this is (endY - startY) << 10.
                        // Both ends equal Screen.height here, giving 0.
                        motion.stepY = (motion.endY - motion.startY << 10) / 4;
                        motion.flags = 4111;
                        addMotion(motion);
                        fader.start(12);
                        tutorialStep = 20;
                        break;
                    }
                    case 20:
                        // A tap on region 29 is only acted on once the fade-in has finished.
                        if (fader.isDone() && touch.isTapped(29)) {
                            sound.playSe(22);
                            // After the image index is advanced, step 80 waits for bit 0 of
                            // buttons[0].state before fading out with fader 13.
                            buttons[0].index++;
                            tutorialStep = 80;
                        }
                        break;
                    case 80:
                        if ((buttons[0].state & 1) != 0) {
                            fader.start(13);
                            tutorialStep = 100;
                        }
                        break;
                    case 100:
                        if (fader.isDone()) {
                            // The window is closed and the step reset to 0, so a later visit to
                            // state 15 starts from its first step.
                            clearEffects();
                            messageWindow.close();
                            tutorialStep = 0;
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    state = 18;
                }
                break;
            }

            case 18: {
                boolean done = false;
                switch (introStep) {
                    case 0:
                        // After fader 12 finishes, mode 1 runs the explanation until
                        // isExplanationDone, while other modes skip it. Step 80 shares the final
                        // fade wait with step 100.
                        fader.start(12);
                        introStep = 10;
                        break;
                    case 10:
                        if (fader.isDone()) {
                            if (mode == 1) {
                                beginExplanation();
                                introStep = 30;
                            } else {
                                skipExplanation();
                                introStep = 100;
                            }
                        }
                        break;
                    case 30:
                        updateExplanation();
                        if (isExplanationDone()) {
                            introStep = 100;
                        }
                        break;
                    case 80:
                    case 100:
                        if (fader.isDone()) {
                            introStep = 0;
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    // Background track 2 starts as state 20 begins. State 30 step 0 starts the
                    // same track again.
                    sound.playBgm(2, true, false);
                    state = 20;
                }
                break;
            }

            case 20: {
                boolean done = false;
                switch (lessonStep) {
                    case 0:
                        fader.start(12);
                        lessonStep = 10;
                        break;
                    case 10:
                        if (fader.isDone()) {
                            // The message id comes from element 2 of the row lessonIndex points to
                            // before step 20 reassigns it. A stored 3 gives 2 * 20 + 524 = 564; a
                            // stored 0 gives -1, and no window opens.
                            int message = lessons[lessonIndex][2] - 1;
                            if (message >= 0) {
                                messageWindow.show(message * 20 + 524, 10, Screen.width - 180, Screen.height - 60);
                            }
                            lessonStep = 20;
                        }
                        break;
                    case 20:
                        if (touch.isTapped(29)) {
                            sound.playSe(22);
                            // stage selects the lesson row, then stage is overwritten with that
                            // row's element 0 minus one. For example, a row starting with 3 loads
                            // stage 2. The order matters because lessonIndex must be taken from
                            // the old stage.
                            lessonIndex = stage;
                            tileCount = 4;
                            // The lesson's tiles follow its stage number
                            for (int n = 0; n < tileCount; n++) {
                                tiles[n] = lessons[lessonIndex][n + 1];
                            }
                            stage = lessons[lessonIndex][0] - 1;
                            // loadStage receives the four copied tiles here. The setup path passes
                            // null instead.
                            loadStage(tiles, stage, false);
                            buttons[0].index++;
                            lessonStep = 80;
                        }
                        break;
                    case 80:
                        if ((buttons[0].state & 1) != 0) {
                            lessonStep = 100;
                        }
                        break;
                    case 100:
                        // Step 100 completes in the same frame without waiting for a fade, and
                        // hides the overlay before setup begins.
                        messageWindow.close();
                        lessonStep = 0;
                        Overlay.hide();
                        done = true;
                        break;
                    default:
                        break;
                }
                if (done) {
                    startSetup();
                    state = 30;
                }
                break;
            }

            case 25:
                // This state only waits on isExplanationDone. Unlike intro step 30, it does not
                // call updateExplanation each frame.
                if (isExplanationDone()) {
                    startSetup();
                    state = 30;
                }
                break;

            case 30: {
                boolean done = false;
                switch (setupStep) {
                    case 0:
                        sound.playBgm(2, true, false);
                        fader.start(12);
                        setupStep = 10;
                        break;
                    case 10:
                        if (fader.isDone()) {
                            setupStep = 20;
                        }
                        break;
                    case 20:
                        // Rule values can only be adjusted in mode 1, but the confirm tap below
                        // works in every mode.
                        if (mode == 1) {
                            // Held plus/minus buttons adjust the rule values
                            for (int n = 0; n < 3; n++) {
                                // Region ids pair up per value: n = 0 uses 30 to add and 31 to
                                // subtract, n = 1 uses 32 and 33, and n = 2 uses 34 and 35. If
                                // both of a pair are held, the add wins.
                                int id = n * 2 + 30;
                                if (touch.isHeld(id, 2)) {
                                    // The clamp is applied after stepping. From 9999995 one step
                                    // gives 10000005, which snaps to 10000000. From 15 a decrement
                                    // gives 5, which is clamped to 10.
                                    if ((ruleValues[n] += 10) >= 10000000) {
                                        ruleValues[n] = 10000000;
                                    }
                                } else if (touch.isHeld(id + 1, 2)) {
                                    if ((ruleValues[n] -= 10) <= 10) {
                                        ruleValues[n] = 10;
                                    }
                                }
                            }
                        }
                        if (touch.isTapped(29)) {
                            if (haptics.enabled) {
                                new HapticThread(haptics).start();
                            }
                            sound.playSe(22);
                            // The stage is reloaded without a tile list. Then every player's
                            // points are set from ruleValues[0] with combo count cleared, and the
                            // bet values are copied to Board statics before board.reset(0).
                            loadStage(null, stage, false);
                            for (int n = 0; n < playerCount; n++) {
                                players[n].status.points = ruleValues[0];
                                players[n].status.combo.count = 0;
                            }
                            Board.betBase = ruleValues[1];
                            Board.betLimit = ruleValues[2];
                            board.reset(0);
                            clearEffects();
                            buttons[0].index++;
                            setupStep = 80;
                        }
                        break;
                    case 80:
                        if ((buttons[0].state & 1) != 0) {
                            fader.start(13);
                            setupStep = 100;
                        }
                        break;
                    case 100:
                        if (fader.isDone()) {
                            touch.clear();
                            clearEffects();
                            setupStep = 0;
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    // State 100 and the menu enter state 40 through startGame with other
                    // arguments.
                    startGame(0, true);
                    state = 40;
                }
                break;
            }

            case 40: {
                boolean done = false;
                // The first round animates seat markers and dice, rolls, and sets players up
                // before showing the round start. Later rounds reset the board with -1 and go
                // straight to the prompt. Both paths meet at step 40, which waits for
                // isDiceThrown, animates and redraws the dice, then steps 45 and 100 hand over to
                // play.
                switch (roundStep) {
                    case 0:
                        fader.start(12);
                        roundStep = 1;
                        break;
                    case 1:
                        if (fader.isDone()) {
                            if (firstRound) {
                                // Seat markers drop in from the top of the screen
                                for (int n = 0; n < 4; n++) {
                                    Motion motion = new Motion();
                                    Graphic graphic = new Graphic();
                                    motion.image = graphic;
                                    graphic.bank = 0;
                                    graphic.index = 0;
                                    graphic.srcX = 130;
                                    graphic.srcY = 0;
                                    graphic.srcWidth = 12;
                                    graphic.srcHeight = 12;
                                    motion.duration = 4;
                                    // Centers the marker horizontally. For a width of 480, (480 -
                                    // 16) >> 1 = 232.
                                    motion.startX = Screen.width - 16 >> 1;
                                    motion.startY = -16;
                                    // Markers line up 16 apart from x 210. Step 20 later starts
                                    // each marker from seat index * 16 + 210.
                                    motion.endX = n * 16 + 210;
                                    motion.endY = 105;
                                    // The 10-bit fixed-point step for a 4-step move. For y this is
                                    // (105 - (-16)) << 10 / 4 = 123904 / 4 = 30976.
                                    motion.stepX = (motion.endX - motion.startX << 10) / 4;
                                    motion.stepY = (motion.endY - motion.startY << 10) / 4;
                                    motion.flags = 6;
                                    addMotion(motion);
                                }
                            }
                            roundStep = 10;
                        }
                        break;
                    case 10:
                        if (isMotionDone()) {
                            if (firstRound) {
                                // Three dice fly from fixed start points to fixed landing points
                                // over 16 steps. Step 40 uses the same tables.
                                int[] fromX = {206, 354, 354};
                                int[] fromY = {338, 216, 307};
                                int[] toX = {212, 242, 272};
                                int[] toY = {164, 195, 169};
                                sound.playSe(13);
                                for (int n = 0; n < 3; n++) {
                                    Motion motion = new Motion();
                                    Graphic graphic = new Graphic();
                                    motion.image = graphic;
                                    graphic.bank = 3;
                                    graphic.index = 0;
                                    motion.duration = 16;
                                    motion.startX = fromX[n];
                                    motion.startY = fromY[n];
                                    motion.endX = toX[n];
                                    motion.endY = toY[n];
                                    motion.stepX = (motion.endX - motion.startX << 10) / 16;
                                    motion.stepY = (motion.endY - motion.startY << 10) / 16;
                                    motion.flags = 6;
                                    addMotion(motion);
                                }
                                roundStep = 11;
                            } else {
                                // For later rounds, mode 0 with resumed set goes straight to phase
                                // 10 and the dice wait in step 40. Otherwise the round-start
                                // prompt is shown, and step 30 (mode 0) or step 26 (other modes)
                                // waits for a tap.
                                board.reset(-1);
                                if (mode == 0) {
                                    if (resumed) {
                                        setRoundPhase(10);
                                        roundStep = 40;
                                    } else {
                                        showRoundStart();
                                        roundStep = 30;
                                    }
                                } else {
                                    showRoundStart();
                                    roundStep = 26;
                                }
                            }
                        }
                        break;
                    case 11:
                        if (isMotionDone()) {
                            clearEffects();
                            board.reset(0);
                            // These three values go to board.roll in step 20. The 2000 timer must
                            // expire before step 15 moves on.
                            dice[0] = rand(6) + 1;
                            dice[1] = rand(6) + 1;
                            dice[2] = rand(6) + 1;
                            Timer.start(2000);
                            roundStep = 15;
                        }
                        break;
                    case 15:
                        if (!Timer.isRunning()) {
                            roundStep = 20;
                        }
                        break;
                    case 20:
                        if (!Timer.isRunning()) {
                            for (int n = 0; n < playerCount; n++) {
                                setupPlayer(players[n], GameData.stages[stage][4]);
                            }
                            board.roll(dice[0], dice[1], dice[2]);
                            // currentTurn is read right after board.roll from Board.startSeat.
                            currentTurn = Board.startSeat;
                            // Seat markers move to their players
                            for (int n = 0; n < 4; n++) {
                                Motion motion = new Motion();
                                Graphic graphic = new Graphic();
                                motion.image = graphic;
                                graphic.bank = 0;
                                graphic.index = 0;
                                graphic.srcX = 130;
                                graphic.srcY = 0;
                                graphic.srcWidth = 12;
                                graphic.srcHeight = 12;
                                motion.duration = 4;
                                // Each marker starts where step 1 placed the marker for that
                                // player's seat index. It ends at the seat's GameData position
                                // plus (65, 26).
                                motion.startX = players[n].seat.index * 16 + 210;
                                motion.startY = 105;
                                motion.endX = GameData.seatX[n] + 65;
                                motion.endY = GameData.seatY[n] + 26;
                                motion.stepX = (motion.endX - motion.startX << 10) / 4;
                                motion.stepY = (motion.endY - motion.startY << 10) / 4;
                                motion.flags = 6;
                                addMotion(motion);
                            }
                            if (mode != 0) {
                                // This 2500 timer, started only outside mode 0, is what step 32
                                // waits on after the tap in step 26.
                                Timer.start(2500);
                            }
                            roundStep = 25;
                        }
                        break;
                    case 25:
                        if (isMotionDone()) {
                            showRoundStart();
                            if (mode == 0) {
                                roundStep = 30;
                            } else {
                                roundStep = 26;
                            }
                        }
                        break;
                    case 26:
                        if (touch.isTapped(29)) {
                            sound.playSe(22);
                            roundStep = 32;
                        }
                        break;
                    case 30:
                        if (touch.isTapped(29)) {
                            sound.playSe(22);
                            // A short 50 timer separates the tap from building the two-button
                            // prompt in step 31.
                            Timer.start(50);
                            roundStep = 31;
                        }
                        break;
                    case 31:
                        if (!Timer.isRunning()) {
                            // Centers a 288x144 box. For a 480x320 screen, left = 96 and top = 88.
                            // Region 29 then sits at x 110, y 140, and region 30 is 137 pixels to
                            // its right at x 247.
                            int left = Screen.width - 288 >> 1;
                            int top = Screen.height - 144 >> 1;
                            TouchRegion region = new TouchRegion();
                            touch.clear();
                            int buttonX = left + 24;
                            region.reset();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 29;
                            region.x = buttonX - 10;
                            int buttonY = region.y = top + 72 - 20;
                            region.width = 115;
                            region.height = 100;
                            touch.add(region);
                            buttons[0].bank = 1;
                            buttons[0].index = 30;
                            region.reset();
                            region.flags = Integer.MIN_VALUE;
                            region.id = 30;
                            region.x = buttonX + 137 - 10;
                            region.y = buttonY;
                            region.width = 115;
                            region.height = 100;
                            touch.add(region);
                            buttons[1].bank = 1;
                            buttons[1].index = 32;
                            roundStep = 35;
                        }
                        break;
                    case 32:
                        if (!Timer.isRunning()) {
                            setRoundPhase(10);
                            roundStep = 40;
                        }
                        break;
                    case 35:
                        if (touch.isTapped(29)) {
                            sound.playSe(22);
                            // Only region 29 saves progress. Both choices advance their button
                            // image and wait in step 36 for bit 0 of either button's state.
                            saveProgress(0);
                            buttons[0].index++;
                            roundStep = 36;
                        } else if (touch.isTapped(30)) {
                            sound.playSe(22);
                            buttons[1].index++;
                            roundStep = 36;
                        }
                        break;
                    case 36:
                        if ((buttons[0].state & 1) != 0 || (buttons[1].state & 1) != 0) {
                            setRoundPhase(10);
                            roundStep = 40;
                        }
                        break;
                    case 40:
                        // When isDiceThrown reports true, the dice animation plays and three new
                        // values are drawn.
                        if (isDiceThrown()) {
                            int[] fromX = {206, 354, 354};
                            int[] fromY = {338, 216, 307};
                            int[] toX = {212, 242, 272};
                            int[] toY = {164, 195, 169};
                            sound.playSe(13);
                            for (int n = 0; n < 3; n++) {
                                Motion motion = new Motion();
                                Graphic graphic = new Graphic();
                                motion.image = graphic;
                                graphic.bank = 3;
                                graphic.index = 0;
                                motion.duration = 16;
                                motion.startX = fromX[n];
                                motion.startY = fromY[n];
                                motion.endX = toX[n];
                                motion.endY = toY[n];
                                motion.stepX = (motion.endX - motion.startX << 10) / 16;
                                motion.stepY = (motion.endY - motion.startY << 10) / 16;
                                motion.flags = 6;
                                addMotion(motion);
                            }
                            dice[0] = rand(6) + 1;
                            dice[1] = rand(6) + 1;
                            dice[2] = rand(6) + 1;
                            roundStep = 45;
                        }
                        break;
                    case 45:
                        if (isMotionDone()) {
                            // In the first round, players were already set up and the board rolled
                            // in step 20. The values drawn at step 40 are therefore not passed to
                            // board.roll here.
                            if (!firstRound) {
                                for (int n = 0; n < playerCount; n++) {
                                    setupPlayer(players[n], GameData.stages[stage][4]);
                                }
                                board.roll(dice[0], dice[1], dice[2]);
                                currentTurn = Board.startSeat;
                            }
                            Timer.start(1000);
                            roundStep = 100;
                        }
                        break;
                    case 100:
                        if (!Timer.isRunning()) {
                            // Phase 20 is set before the touch regions are cleared and finishRound
                            // runs; play then continues in state 50.
                            setRoundPhase(20);
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if (done) {
                    touch.clear();
                    finishRound();
                    state = 50;
                }
                break;
            }

            case 50:
                updatePlay();
                break;

            case 100:
                // updateContinue is polled every frame. When it returns true, startGame(0, false)
                // runs and state 40 replays the round-start sequence without the setup states.
                if (updateContinue()) {
                    if (haptics.enabled) {
                        new HapticThread(haptics).start();
                    }
                    startGame(0, false);
                    state = 40;
                }
                break;

            case 300:
                // The menu stays in place, without advancing menuStep, while players is null.
                if (players == null) {
                    break;
                }
                switch (menuStep) {
                    case 0:
                        fader.start(12);
                        menuStep = 10;
                        break;
                    case 10:
                        if (fader.isDone()) {
                            menuStep = 11;
                        }
                        break;
                    case 11: {
                        // With nothing pending and no game to continue, no buttons are built, and
                        // the menu waits on a 1500 timer before closing.
                        if ((pendingCount = countPending(0)) == 0 && !continueGame) {
                            Timer.start(1500);
                            menuStep = 60;
                            break;
                        }
                        TouchRegion region = new TouchRegion();
                        touch.clear();
                        region.reset();
                        region.flags = Integer.MIN_VALUE;
                        region.id = 29;
                        // The left button sits at the left screen offset and the right one at
                        // offsetX + 348, both 45 above the bottom. Each hit box starts 20 above
                        // its image; the left box starts 18 left of its image and the right one 20
                        // left.
                        region.x = Screen.offsetX;
                        int leftY = Screen.offsetY + Screen.height - 45;
                        region.y = leftY - 20;
                        region.width = 150;
                        region.height = 70;
                        region.imageBank = 1;
                        region.imageIndex = 30;
                        region.imageX = Screen.offsetX + 18;
                        region.imageY = leftY;
                        touch.add(region);
                        region.reset();
                        region.flags = Integer.MIN_VALUE;
                        region.id = 30;
                        int rightX = Screen.offsetX + 348;
                        region.x = rightX - 20;
                        int rightY = Screen.offsetY + Screen.height - 45;
                        region.y = rightY - 20;
                        region.width = 150;
                        region.height = 70;
                        region.imageBank = 1;
                        region.imageIndex = 32;
                        region.imageX = rightX;
                        region.imageY = rightY;
                        touch.add(region);
                        menuStep = 20;
                        break;
                    }
                    case 20:
                        // Region 30 is checked first, so if both regions are tapped in one frame,
                        // menuChoice becomes 1.
                        if (touch.isTapped(30)) {
                            sound.playSe(21);
                            menuChoice = 1;
                            menuStep = 80;
                        } else if (touch.isTapped(29)) {
                            sound.playSe(22);
                            menuChoice = 0;
                            if (continueGame) {
                                menuStep = 30;
                            } else {
                                menuStep = 50;
                            }
                        }
                        break;
                    case 30:
                    // Steps 30 and 50 share one handler. Nothing pending without a continue gives
                    // the timed wait, continueGame saves through step 51, and anything else
                    // closes.
                    case 50:
                        if (pendingCount == 0 && !continueGame) {
                            Timer.start(1500);
                            menuStep = 60;
                        } else if (continueGame) {
                            menuStep = 51;
                        } else {
                            menuStep = 80;
                        }
                        break;
                    case 51:
                        saveProgress(0);
                        menuStep = 80;
                        break;
                    case 60:
                        if (!Timer.isRunning()) {
                            menuStep = 80;
                        }
                        break;
                    case 80:
                        touch.clear();
                        menuStep = 100;
                        break;
                    case 100:
                        // The exit is chosen in priority order. Continuing returns to returnState.
                        // Choosing region 29 with items pending recounts them and calls
                        // startGame(1, false). restartStage reopens the menu in state 10.
                        // Otherwise music track 1 starts and returnState resumes.
                        if (continueGame) {
                            state = returnState;
                        } else if (menuChoice == 0 && pendingCount != 0) {
                            countPending(0);
                            startGame(1, false);
                            state = 40;
                        } else if (restartStage) {
                            openMenu(1, true);
                            state = 10;
                        } else {
                            sound.playBgm(1, true, false);
                            state = returnState;
                        }
                        // Cleared on every exit, so the next visit recounts it in step 11.
                        pendingCount = 0;
                        break;
                    default:
                        break;
                }
                break;

            case 1000: {
                boolean done = false;
                switch (resultStep) {
                    case 0:
                        Timer.start(5000);
                        fader.start(12);
                        resultStep = 20;
                        break;
                    case 20:
                        // Step 20 needs the 5000 timer, fader 12 and at least 6 frames counted by
                        // resultWait. resultWait is capped at 6, so it stops growing once it
                        // reaches 6.
                        if (++resultWait >= 6) {
                            resultWait = 6;
                        }
                        if (fader.isDone() && !Timer.isRunning() && resultWait >= 6) {
                            resultStep = 80;
                        }
                        break;
                    case 80:
                        if (fader.isDone()) {
                            resultStep = 100;
                        }
                        break;
                    case 100:
                        clearEffects();
                        done = true;
                        break;
                    default:
                        break;
                }
                if (done) {
                    // Mode 1 returns to the title without touching the high scores.
                    if (mode == 1) {
                        state = 0;
                        break;
                    }
                    boolean newHighScore = false;
                    for (int n = 0; n < 5; n++) {
                        // A score must be strictly greater than an entry to qualify, so a tie with
                        // the lowest entry does not enter the table.
                        if (players[0].status.score > highScores[n]) {
                            newHighScore = true;
                            break;
                        }
                    }
                    if (newHighScore && mode == 0) {
                        newRank = -1;
                        int rank = -1;
                        for (int n = 0; n < 5; n++) {
                            if (players[0].status.score > highScores[n]) {
                                rank = n;
                                break;
                            }
                        }
                        if (rank >= 0) {
                            // Shift lower entries down to make room for the new score
                            for (int n = 3; n >= rank; n--) {
                                highScores[n + 1] = highScores[n];
                                highScoreIds[n + 1] = highScoreIds[n];
                            }
                            highScores[rank] = players[0].status.score;
                            highScoreIds[rank] = players[0].status.id;
                        }
                        newRank = rank;
                        sound.playBgm(3, false, false);
                        // The ranking animation counters are set here; state 3000 then polls
                        // updateRanking until it returns true.
                        rankingSpeed = 8;
                        rankingFrame = 0;
                        state = 3000;
                        break;
                    }
                    // Without a new high score, the game returns to the title state.
                    state = 0;
                }
                break;
            }

            case 3000:
                if (updateRanking()) {
                    state = 0;
                }
                break;

            case 7777:
                // State 7777 is a one-frame pass back to state 0.
                state = 0;
                break;

            case 9999:
                // The gallery is polled each frame until updateGallery reports it is finished.
                if (updateGallery()) {
                    state = 0;
                }
                break;

            default:
                break;
        }
    }
}
