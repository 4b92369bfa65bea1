package app.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import assets.AssetPath;
import data.GameData;
import engine.Drawer;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import java.util.Random;

/**
 * Renderer callbacks arrive on the GL thread. Work that touches Android views, such as the dialogs
 * in the handler, must be posted to the handler rather than done in a callback.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * game is static, so it is shared by every renderer in the process. It must be set before code
     * 1 is sent, because that case builds its dialog on it.
     */
    public static GirlishMj16        game;
    /**
     * Twenty-five entries run from 29 to 54 with 43 left out. The array reference is final, but
     * its contents can still be changed.
     */
    public static final int[]        sceneIds       = { 29, 30, 31, 32, 33, 34,
            35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54                                               };
    public static byte[]             statusFlags    = { 1, -1, 3, 0, 0, 0, 0, 0 };
    public static boolean            loaded         = false;
    public static boolean            resumed        = false;
    public static boolean            exitRequested  = false;
    public static SoundPlayer        soundPlayer    = new SoundPlayer();
    public static InputState         input          = new InputState();
    public static ScreenInfo         screen         = new ScreenInfo();
    public static FrameTimer         timer          = new FrameTimer();
    public static AudioPlayer        audio          = new AudioPlayer();
    public static AssetPath          assetPath      = new AssetPath();
    public static SpriteLoader       imageBank      = new SpriteLoader();
    public static GameData           gameData       = new GameData();
    public static MatchState         matchState     = new MatchState();
    /**
     * Static initializers run in textual order, so screen must stay declared above this line. If
     * it were moved below, the Drawer would be built with a null screen.
     */
    public static Drawer             drawer         = new Drawer(GameRenderer.screen);
    public static byte[]             scratchBuffer  = new byte[32];
    /**
     * The first five entries are single bits; the last has all sixteen low bits set.
     */
    public static final int[]        bitMasks       = { 32, 16, 8, 4, 1, 65535 };
    public static int[]              chartIdsA      = { 0, 0, 0, 0, 0 };
    public static int[]              chartIdsB      = { 0, 0, 0, 0, 0 };
    /**
     * slotX pairs with slotY by index, and both must keep the same seven entries. The slots form a
     * row of four at y 54 and a row of three at y 134, 88 apart in x, so slot 5 sits at (136,
     * 134).
     */
    public static final int[]        slotX          = { 48, 136, 224, 312, 48,
            136, 224                                      };
    public static final int[]        slotY          = { 54, 54, 54, 54, 134, 134,
            134                                           };
    public static int                hudBaseY       = 138;
    public static long               lastTime       = 0L;
    public int                       turnCount;
    public int                       roundNumber;
    public int                       screenWidth;
    public int                       screenHeight;
    public int                       offsetX;
    public int                       offsetY;
    public int                       selectedTile;
    public int                       cursorRow;
    public int                       cursorCol;
    public int                       drawCount;
    public int[]                     tileStates;
    public int[]                     handTiles;
    public int[]                     discardTiles;
    public int[]                     wallTiles;
    public ProgressDialog            loadingDialog;
    public int                       discardCount;
    public Character                 currentCharacter;
    public int                       menuIndex;
    public int                       menuCount;
    public int                       dialogLine;
    public int                       dialogLength;
    public int                       textSpeed;
    public int                       textTimer;
    public int                       portraitIndex;
    public int                       portraitX;
    public int                       playerScore;
    public int                       portraitY;
    public int                       opponentScore;
    public int                       fadeAlpha;
    public int                       dealerSeat;
    public Character                 choiceSprite;
    public int                       windRound;
    public Character                 activePlayer;
    public int                       honba;
    public int                       level          = 1;
    /**
     * Built with no Looper, this handler binds to the Looper of the thread that constructs the
     * renderer. That thread must have a Looper, and every case below runs on it, so the dialogs
     * are created there.
     */
    public Handler                   handler        = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // ask whether to leave the game
            case 1:
                // The cancel listener is set apart from the two buttons, so cancelling the dialog,
                // for example with the back key, also reaches a listener. This dialog uses the
                // static game as its context, not the activity field.
                new AlertDialog.Builder(GameRenderer.game).setTitle("\u96e2\u958b\u904a\u6232")
                        .setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
                        .setPositiveButton("\u662f", new ExitYesListener(GameRenderer.this))
                        .setNegativeButton("\u5426", new ExitNoListener(GameRenderer.this))
                        .setOnCancelListener(new ExitCancelListener(GameRenderer.this)).show();
                // Only this case rewrites the code, so super.handleMessage sees 10 instead of 1.
                msg.what = 10;
                break;

            // hide the loading dialog
            case 11:
                // This assumes code 8 has already run. Before that, loadingDialog is null and this
                // call throws.
                GameRenderer.this.loadingDialog.dismiss();
                break;

            case 6:
                // host must be assigned before code 6 or 7 is sent.
                GameRenderer.this.host.f();
                break;

            case 7:
                GameRenderer.this.host.e();
                break;

            // show the loading dialog and start loading
            case 8:
                GameRenderer.this.loadingDialog = new ProgressDialog(GameRenderer.this.activity);
                // The dialog is indeterminate and stays up until it is dismissed, as code 11 does.
                // It is tied to the activity field, which must be set before code 8 is sent.
                GameRenderer.this.loadingDialog = ProgressDialog.show(GameRenderer.this.activity, "", "Loading...", true);
                // Loading runs on its own thread so the handler's thread stays free to show the
                // dialog and later handle code 11.
                new LoadingThread().start();
                break;
            }

            // The base Handler.handleMessage does nothing, so codes not matched above simply end
            // here.
            super.handleMessage(msg);
        }
    };
    public int                       phase          = 0;
    public boolean                   paused         = false;
    public byte                      mode;
    public byte[]                    buffer;
    public byte[]                    handBuffer;
    public boolean                   dirty;
    public Random                    random;
    public int                       frameCounter;
    public boolean                   busy;
    public boolean                   autoPlay;
    public boolean                   canPong;
    public boolean                   canKong;
    public boolean                   canWin;
    public int                       touchX;
    public int                       touchY;
    public int                       touchState;
    public int                       dragX;
    public int                       dragY;
    public Tile[]                    tiles;
    public int                       tileCount;
    public int                       wallIndex;
    public Character[]               characters;
    public MahjongEngine             engine;
    public BoardState                board;
    public int[]                     meldTiles;
    public int                       handSize;
    public int[]                     doraTiles;
    public int                       meldCount;
    public Actor[]                   actors;
    public DialogBox[]               dialogBoxes;
    public int[]                     seatScores;
    public int                       discardIndex;
    public ActionResult              result;
    public int                       activeSeat;
    public int[]                     fanCounts;
    public int[]                     fanValues;
    public Sprite                    background;
    public int                       spriteCount;
    public int                       riichiCount;
    public int                       kongCount;
    public int                       doraIndicator;
    public DialogBox                 messageBox;
    public int                       bet;
    public int                       betLimit;
    public int[]                     cardTypes;
    public int                       winningTile;
    public int                       winnerSeat;
    public int                       fanTotal;
    public String                    message;
    public int                       pointTotal;
    public int                       messageTimer;
    public int                       messageY;
    public int                       countdown;
    public int                       countdownLength;
    public int[]                     choiceRows;
    public int                       choiceCount;
    public DialogBox                 choiceBox;
    public boolean                   isMusicOn;
    public int                       choiceIndex;
    public int                       choiceX;
    public int                       choiceY;
    public int                       scrollX;
    public int                       scrollY;
    public int                       maxScroll;
    public String                    statusMessage;
    public int                       stageIndex;
    public int                       stageCount;
    public int                       unlockedStage;
    public int                       highScore;
    public int[]                     stageScores;
    public int                       saveScore;
    public int                       animFrame;
    public int                       animTick;
    public byte[][]                  indexTable;
    public DialogBox                 helpBox;
    public Sprite[][]                frames;
    public Sprite[]                  images;
    public int[][]                   frameOffsets;
    public int[]                     colors;
    public int[]                     alphas;
    public int[]                     fontOffsets;
    public int[]                     colWidths;
    public int                       galleryIndex;
    public int                       galleryCount;
    public int                       galleryPage;
    public boolean                   soundOn;
    public boolean                   finished;
    public DialogBox                 exitBox;
    public int                       hintCount;
    public String[]                  labels;
    public int                       labelCount;
    public int                       labelIndex;
    public int                       baseX;
    public int                       baseY;
    public Character                 cursorCharacter;
    public int[][]                   labelPositions;
    public int                       listIndex;
    public int                       listCount;
    public int                       listTop;
    public int                       listRows;
    public Character                 opponentCharacter;
    public int[][]                   buttonRects;
    public int                       columnCount;
    public int                       rowCount;
    public boolean                   dataReady;
    public int                       helpPage;
    public int                       helpPageCount;
    public int                       optionIndex;
    public DialogBox[]               buttonBoxes;
    public int                       buttonCount;
    public int                       pressedButton;
    public boolean                   listScrolling;
    public int                       soundVolume;
    public int                       musicVolume;
    public int                       pendingEvent;
    public int                       eventType;
    public int                       idleTimeout;
    public int                       dialogTimer;
    public int                       effectTimer;
    public int                       effectFrame;
    public int                       lastStatus;
    public boolean                   buttonPressed;
    public boolean                   exitPending;
    public int                       exitCode;
    public GirlishMj16               activity;
    public SceneManager              host;
    public TextView                  statusText;
    public Paint                     paint;

}
