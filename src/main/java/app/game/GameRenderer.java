/*
 * Drives a four-seat mahjong game from the GLSurfaceView renderer callbacks. Each onDrawFrame
 * advances the shared FrameTimer, turns touches into key presses on registered ButtonRegions, runs
 * update() for menu pages and in-game touches, runs postUpdate() for each screen's state machine,
 * then calls render(). menuActive chooses between the menu pages in menuPage and the in-game
 * screens in screenId: 25 opponents, 30 bets and pre-hand, 50 play, 100 result, 200 ending, 300
 * save data. State is shared through static fields here and in MahjongEngine, which holds the wall
 * and the hands. The constructor must run first, because it parses the misc.dat tables that later
 * readers use.
 */
package app.game;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import app.display.DisplaySettings;
import assets.AssetPath;
import data.GameData;
import engine.ButtonRegion;
import engine.Drawer;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.Sprite;
import engine.TouchPoint;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import util.Geometry;

/**
 * 遊戲主程式
 * Renders the game screen and drives the deal and discard animations.
 * Renderer that also holds the table state for a mahjong hand. The sound player and frame timer
 * are static, so every instance shares them.
 * Renderer callbacks arrive on the GL thread. Work that touches Android views, such as the dialogs
 * in the handler, must be posted to the handler rather than done in a callback.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Static link to the activity, set by every constructor call. The exit dialog, input.attach,
     * sound loading and the TextView all use it as their context.
     */
    public static GirlishMj16        game;
    /**
     * Twenty-five entries run from 29 to 54 with 43 left out. The array reference is final, but
     * its contents can still be changed.
     * Key codes are handed to regions by index, so index 14 maps to 44.
     */
    public static final int[]        buttonIds      = { 29, 30, 31, 32, 33, 34,
            35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54                                               };
    /**
     * Byte 0 is read as the sound flag, where 1 means on, and byte 4 as musicVolume.
     * The volume dialog writes these config bytes.
     */
    public static byte[]             saveData       = { 1, -1, 3, 0, 0, 0, 0, 0 };
    /**
     * Set to true by the first constructor call. Because it is static, it stays set for later
     * renderer instances.
     */
    public static boolean            initialized    = false;
    /** When set, frames are not drawn. */
    public static boolean            loadingAssets  = false;
    /**
     * While set, the in-game branch of update() and all of postUpdate() return at once. openMenu
     * sets it when it opens the pause menu; menu page 10000 and loadStage clear it.
     */
    public static boolean            busy           = false;
    /**
     * Shared by every instance. Its enabled field follows soundOn, and every playSound, play and
     * stopMusic call goes through it.
     */
    public static SoundPlayer        soundPlayer    = new SoundPlayer();
    /** Touch + key input state. */
    public static InputState         input          = new InputState();
    /**
     * Drawing surface for every draw call. The logical screen is 480 by 320, held in ScreenInfo's
     * static width and height by the surface callbacks, and gl is refreshed each frame.
     */
    public static ScreenInfo         canvas         = new ScreenInfo();
    /** Frame-rate timer. */
    public static FrameTimer         timer          = new FrameTimer();
    /**
     * Used here only as a fade timer: a step calls start(12) or start(13), and later steps wait
     * until isDone() returns true. The constructor sets fadeFrames to 10.
     */
    public static AudioPlayer        fader          = new AudioPlayer();
    /**
     * The constructor loads /ACT.bin into AssetPath.actData. AssetPath.update(node) is called
     * before each DialogBox is drawn, after the node's frame has been set.
     */
    public static AssetPath          animator       = new AssetPath();
    /**
     * Sprite cache looked up by id through getSprite. Some callers test the result for null before
     * drawing and others do not, so the ids those callers use must always load.
     */
    public static SpriteLoader       imageBank      = new SpriteLoader();
    public static GameData           gameData       = new GameData();
    /**
     * Draws framed panels through drawPanel and also holds the single speech box. showUnitSpeech
     * fills its text and layout, tick() runs once per update, and render draws the box while text
     * is non-null.
     */
    public static MatchState         panelDrawer    = new MatchState();
    /**
     * Static initializers run in textual order, so canvas must stay declared above this line. If
     * it were moved below, the Drawer would be built with a null canvas.
     */
    public static Drawer             drawer         = new Drawer(GameRenderer.canvas);
    /**
     * One byte per level, set to 1 by finishGame when the player ends a level with the most
     * points. initGame loads it from the event_49-0 record and finishGame writes it back there.
     */
    public static byte[]             levelWonFlags  = new byte[32];
    /**
     * The first five entries are single bits; the last has all sixteen low bits set.
     * Action flags tested against the available-action mask, in menu order.
     * Order matches the button rows in sheet 41 and touch ids 7 to 12.
     */
    public static final int[]        bitMasks       = { 32, 16, 8, 4, 1, 65535 };
    /**
     * Ranking table, highest score first. finishGame inserts a new score at the first slot holding
     * a lower score and shifts the rest down. saveChartData and initGame keep it in the chart_49
     * record.
     */
    public static int[]              rankingScores  = { 0, 0, 0, 0, 0 };
    /**
     * Actor id for each ranking slot. A value of 0 marks an empty slot, which drawRankingChart
     * draws without an icon or a score.
     */
    public static int[]              rankingActorIds = { 0, 0, 0, 0, 0 };
    /**
     * X of the seven opponent portraits, four on the top row and three below. addMenuButtons
     * places each touch box 10 px up and left of its slot, and drawOpponentSelect draws the
     * portraits at these points.
     */
    public static final int[]        slotX          = { 48, 136, 224, 312, 48,
            136, 224                                      };
    /**
     * Y of the same seven slots: 54 for the top row and 134 for the bottom row.
     */
    public static final int[]        slotY          = { 54, 54, 54, 54, 134, 134,
            134                                           };
    /**
     * Image id of the table background that drawTable draws first. setupWall resets it to 138 at
     * every wall setup.
     */
    public static int                hudBackgroundId = 138;
    /** Time of the last overlay show/hide toggle. */
    public static long               startTime      = 0L;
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
    public int[]                     logoPieceVY;
    public int[]                     handTiles;
    public int[]                     discardTiles;
    public int[]                     wallTiles;
    /**
     * Created by handler message 8 and dismissed by message 11, so message 11 must only follow
     * message 8.
     */
    public ProgressDialog            loadingDialog;
    public int                       logoFlyFrames;
    /**
     * The Character whose tile animation updateAction runs. startAction and takeClaimedTile set
     * it, and updateAction reads it when the animation ends to reset the actor's frame and the
     * hand cursor.
     */
    public Character                 activePlayer;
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
    /**
     * Set by startHandResult. updateResult reads the fans of its hand and drawResult reads its fan
     * total.
     */
    public Character                 handWinner;
    public int                       windRound;
    public Character                 targetPlayer;
    public int                       honba;
    /**
     * Stays 1 until onSurfaceCreated first switches it to 2, and onDrawFrame only updates and
     * draws while it is 2. onAppStateChanged remembers the previous value so that a change from 0
     * to 2 can resume the music.
     */
    public int                       appState       = 1;
    /**
     * Built with the no-argument Handler constructor, which binds it to the looper of the thread
     * that creates the renderer. Messages 6 and 7 show and hide the banner through host.
     */
    public Handler                   handler        = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            // Every message, handled or not, also reaches super.handleMessage at the end.
            switch (msg.what) {
            // ask whether to leave the game
            case 1:
                new AlertDialog.Builder(GameRenderer.game).setTitle("\u96e2\u958b\u904a\u6232")
                        .setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
                        .setPositiveButton("\u662f", new ExitYesListener(GameRenderer.this))
                        .setNegativeButton("\u5426", new ExitNoListener(GameRenderer.this))
                        .setOnCancelListener(new ExitCancelListener(GameRenderer.this)).show();
                msg.what = 10;
                break;

            // hide the loading dialog
            case 11:
                GameRenderer.this.loadingDialog.dismiss();
                break;

            case 6:
                GameRenderer.this.host.showBanner();
                break;

            case 7:
                GameRenderer.this.host.hideBanner();
                break;

            // show the loading dialog and start loading
            case 8:
                GameRenderer.this.loadingDialog = new ProgressDialog(GameRenderer.this.activity);
                GameRenderer.this.loadingDialog = ProgressDialog.show(GameRenderer.this.activity, "", "Loading...", true);
                new LoadingThread().start();
                break;
            }

            super.handleMessage(msg);
        }
    };
    public int                       phase          = 0;
    /**
     * Guards the FrameTask schedule in onSurfaceCreated, so a recreated surface does not add a
     * second timer.
     */
    public boolean                   timerStarted   = false;
    /**
     * Music stream volume level, stored in saveData[4]. The slider sets it to sliderValue /
     * volumeStepPx, and the volume dialog's back button restores currentVolume into it.
     */
    public byte                      musicVolume;
    public byte[]                    buf;
    /**
     * One byte read from the online-state record. The constructor copies it into buf[0].
     */
    public byte[]                    wifi;
    /**
     * The constructor sets it to true. openMenu offers five title items when it is set and four
     * otherwise, and drawMenuOptions uses it to choose which sprite row table to read.
     */
    public boolean                   fullTitleMenu;
    /**
     * Source for nextRandom and for the scatter speeds of the logo pieces.
     */
    public Random                    random;
    /**
     * The in-game screen shown while menuActive is false. 0 is none (the title opens when
     * introStep is STATE_INTRO), 25 opponent choice, 30 bets and pre-hand, 50 play, 100 hand
     * result, 200 ending, 300 save data and 3000 key wait.
     */
    public int                       screenId;
    /**
     * Set by initGame once the ranking and level-won records have been read. Menu page 85 waits
     * for it before leaving the menu.
     */
    public boolean                   recordsLoaded;
    /**
     * True when sound is on. It mirrors saveData[0] == 1 and soundPlayer.enabled, and the volume
     * dialog's back button restores it from savedSoundOn.
     */
    public boolean                   soundOn;
    public boolean                   animationsOn;
    /**
     * Chooses the menu branch in update() and render(), and postUpdate does nothing while it is
     * set. openMenu sets it and menu page 10000 clears it.
     */
    public boolean                   menuActive;
    public boolean                   effectsVisible;
    /**
     * 0 for the story game, where the level's seats are used and the bets are fixed. 1 for the
     * free game, where the player picks opponents and adjusts bets. Title items 0 and 1 set it.
     */
    public int                       gameMode;
    /**
     * 0-based index into GameData.levels and levelGains. The screen shows it as levelIndex + 1.
     */
    public int                       levelIndex;
    /**
     * 1-based index into actors of the player's actor. A value of 0 leaves no actor marked as the
     * player.
     */
    public int                       playerActorId;
    public int                       chapter;
    public int                       actorCount;
    /**
     * Up to 32 actors, built by loadStage from the actor table in misc.dat in table order.
     * actorCount holds how many were built.
     */
    public Actor[]                   actors;
    /**
     * Number of seats driven; the constructor sets 4, and loadSave can replace it with the value
     * from a save.
     */
    public int                       playerCount;
    /**
     * Index into units of the seat whose state updateTurn advances and whose touches update()
     * reads.
     */
    public int                       currentSeat;
    /**
     * The four seats. After resetGame or loadStage, their hand and profile fields refer to the
     * same objects as MahjongEngine.players and playerProfiles, so engine changes show in them
     * directly.
     */
    public Character[]               units;
    public MahjongEngine             engine;
    /**
     * Filled by engine.computeNextAction. updateTurn state 30 acts on its type, option and param,
     * and option is also tested against bitMasks to decide which action buttons appear.
     */
    public ActionResult              menu;
    /**
     * The renderer's own discard pool, which drawTable draws 16 tiles per row. updateAction
     * appends to it after a discard animation and takeClaimedTile removes its last tile. It is
     * kept apart from MahjongEngine.discardPile.
     */
    public int[]                     discardPile;
    public int                       discardCount;
    /**
     * Three dice values from 1 to 6, rolled in updateBets. drawScene uses each value as a frame of
     * diceNode.
     */
    public int[]                     dice;
    public int                       effectCount;
    /**
     * Active effects, kept contiguous from index 0 up to effectCount - 1. All other code walks
     * only that range.
     */
    public Effect[]                  effects;
    /**
     * Scratch DialogBoxes. Entries 0 and 1 are the button graphics on the bet, confirm and ending
     * screens, and drawTable also uses entry 0 as the pointer over a held tile.
     */
    public DialogBox[]               sprites;
    /**
     * Frames counted, per menu item, since that item was confirmed. update() acts on the item on
     * the sixth frame and drawMenuOptions fades its highlight by the count. menuSelection must
     * stay below 10.
     */
    public int[]                     confirmFrames;
    /**
     * Set to 0 by the constructor. initGame only loads, and postUpdate's screen 0 only opens the
     * title, while it equals STATE_INTRO.
     */
    public int                       introStep;
    public Overlay                   overlay;
    /**
     * State of updateWall: 10 opens the wall column by column, 20 deals four tiles, 25 pauses one
     * frame and 100 is done. drawWall draws nothing while it is 0 or less.
     */
    public int                       dealState;
    /**
     * X of each wall column on the lower row. setupWall fills 16 entries, 17 px apart.
     */
    public int[]                     lowerWallX;
    public int[]                     upperWallX;
    /**
     * The logo sprite (BMP_LOGO), which menu page 10 cuts into 8-pixel squares for the fly-in
     * animation.
     */
    public Sprite                    logoImage;
    public int                       logoAnimState;
    public int                       fadeLevel;
    public int                       selectedIndex;
    public int                       fadeStep;
    /**
     * Scratch node for the figures drawn on the ranking chart.
     */
    public DialogBox                 figureAnim;
    public int                       messageTimer;
    public int                       messageLine;
    /**
     * Level values for the match: [0] is the starting points of every seat, [1] the base points
     * and [2] the point multiplier. setupBetScreen loads them from the level, the free game can
     * change them, and updateBets hands them to the engine.
     */
    public int[]                     bets;
    public int                       winningTile;
    public int                       menuOffset;
    public int                       fanTotal;
    /**
     * Credits text that updateEnding rolls and drawEnding draws; null hides it.
     */
    public String                    endingText;
    public int                       endingFirstLine;
    public int                       endingLineCount;
    public int                       endingVisibleLines;
    /**
     * Number of level rows already revealed in the ending list.
     */
    public int                       revealedRow;
    public int                       levelRowCount;
    /**
     * Point change per level: the player's final points minus bets[0]. finishGame writes it, the
     * ending lists it, and a new game sets it to zero.
     */
    public int[]                     levelGains;
    /**
     * Running total of levelGains, shown under the ending list.
     */
    public int                       pendingEvent;
    public DialogBox                 cursorSprite;
    /**
     * True when the menu is the title and false for the in-game pause menu. The same menuSelection
     * index means a different action in each.
     */
    public boolean                   titleMenu;
    /**
     * Current menu page. 10 to 20 are the title's logo animation and item list or the pause list,
     * 50 the info text, 60 the volume dialog, 70 help, 80 to 85 game start, and 9999 and 10000
     * leave the menu.
     */
    public int                       menuPage;
    /**
     * Width of the pause panel in 12-px cells. Page 20 grows it by 4 per frame up to 17.
     */
    public int                       pausePanelCols;
    public int                       pausePanelRows;
    public int                       basePoints;
    public int                       menuItemCount;
    /**
     * Highlighted menu item. A click on another item moves the highlight there, and a click on the
     * highlighted item confirms it.
     */
    public int                       menuSelection;
    /**
     * Text of the info page, taken from MatchState.getText(6) and drawn by drawScreen on page 50.
     */
    public String                    message;
    /**
     * Set to 80 while a confirmed menu item waits out its confirmFrames count, and 0 otherwise.
     */
    public int                       confirmStep;
    /**
     * Step of the opponent choice on screen 25: 0 reset, 10 fade, 20 picking, 30 confirm box, 31
     * and 32 waiting on the timer, 90 backing out, 100 done.
     */
    public int                       opponentSelectStep;
    /**
     * Column 0 to 6 of the highlighted portrait, which shows actors[opponentCursor + 1].
     */
    public int                       opponentCursor;
    public int                       lineupSize;
    /**
     * Seat actors as 1-based actor numbers. Entry 0 is the player (1), and entries 1 to lineupSize
     * - 1 are the opponents. There are seven slots, but picking stops once four are filled.
     */
    public int[]                     lineup;
    public int                       optionCursor;
    public int                       recordIndex;
    public int                       recordCount;
    /**
     * Rows of five bytes copied by findRecords. Byte 0 of each row holds a 1-based stage number.
     */
    public byte[][]                  records;
    /**
     * Scratch node that render uses to draw each linked button graphic.
     */
    public DialogBox                 listBox;
    /**
     * Tile face sprites by table row (seat * 2 plus the layout bit) and by tile code / 10.
     * loadFrames fills it.
     */
    public Sprite[][]                tileFaceSheets;
    public Sprite[]                  images;
    /**
     * Source x of each tile column per table row, indexed by tile code % 10 - 1.
     */
    public int[][]                   tileSrcX;
    public int[]                     tileWidths;
    public int[]                     tileHeights;
    /**
     * Draw offset per table row, added by drawCard. Rows 2 and 3 are shifted left by a full tile
     * width.
     */
    public int[]                     shiftX;
    public int[]                     shiftY;
    /**
     * Step of updateAction. 10 and 20 animate a discard into the pool, 50 and 55 animate a claimed
     * tile back to the hand, and 100 ends the animation.
     */
    public int                       tileMoveStep;
    /**
     * Tile code moved by the current tile animation.
     */
    public int                       actionTile;
    /**
     * Step of the pre-hand sequence that updateBets runs and drawScene draws. It is 0 while the
     * bet screen is shown.
     */
    public int                       preHandStep;
    /**
     * True for the first hand of a match, which adds the wind lots and the confirm panel before
     * dealing.
     */
    public boolean                   firstHand;
    /**
     * Set by startHand(1, ...) so that drawScene draws nothing for steps below 40.
     */
    public boolean                   hideScene;
    /**
     * Node drawn three times per frame, once for each die.
     */
    public DialogBox                 diceNode;
    public int                       talkStep;
    /**
     * Lines of the result panel, one per fan rule with a nonzero count, so its 42 slots match the
     * 42 rules.
     */
    public String[]                  messages;
    /**
     * These fields hold the chi picker: chiPickStep is its phase and chiRows holds three tiles
     * per option.
     */
    public int                       chiPickStep;
    public int                       chiOptionCount;
    /**
     * Left edge of the chi option row, centred for cards 104 px apart. Two options at width 480
     * give (480 - 208) / 2 = 136.
     */
    public int                       chiRowX;
    public int                       chiRowY;
    /**
     * The unit whose chi picker is open. Its index field records the chosen option.
     */
    public Character                 chiUnit;
    public int[][]                   chiRows;
    /**
     * These fields hold the kan picker: kanPickStep is its phase and kanRows holds four tiles per
     * option.
     */
    public int                       kanPickStep;
    public int                       kanOptionCount;
    public int                       kanRowX;
    public int                       kanRowY;
    public Character                 kanUnit;
    public int[][]                   kanRows;
    /**
     * Step of the data screen: 0 loads and registers buttons, 20 waits for OK or back, 50 saves,
     * and 51 waits 500 ms before the bet screen.
     */
    public int                       dataScreenStep;
    /**
     * Screen to return to when the data screen's back button is pressed.
     */
    public int                       returnScreenId;
    /**
     * False while the title's data item is loading. drawDataStatus shows the loading panel until
     * it becomes true.
     */
    public boolean                   dataReady;
    public int                       dealerStreak;
    public int                       optionIndex;
    public DialogBox[]               buttons;
    /**
     * Used as a flag on the bet screen. setupBetScreen sets it to 0, updateBets starts the fade
     * and sets it to 1, and drawSelectionScreen draws only while it is above 0.
     */
    public int                       buttonCount;
    public int                       buttonFocus;
    /**
     * Sound setting saved when the volume dialog opens, together with savedBrightness below. The
     * back button restores both.
     */
    public boolean                   savedSoundOn;
    public int                       savedBrightness;
    /**
     * Stream volume when the dialog opened, restored by the back button.
     */
    public int                       currentVolume;
    /**
     * Slider offset in px from the start of the track, 0 to 230.
     */
    public int                       sliderValue;
    /**
     * Pixels per volume level: 231 divided by the maximum volume.
     */
    public int                       volumeStepPx;
    /**
     * X of the volume panel's top-left corner, centred on the screen.
     */
    public int                       volumeDialogX;
    public int                       volumeDialogY;
    public int                       pressY;
    /**
     * Set to 1 while the ad banner may be shown. onDrawFrame runs its banner checks only while it
     * is 1.
     */
    public int                       adEnabled;
    /**
     * Bottom inset handed to canvas while the banner shows, taken from host.bannerHeight.
     */
    public int                       overlayOffset;
    public boolean                   overlayHidden;
    /** Set once the frame rate has stayed low for a while; keeps the overlay hidden. */
    public boolean                   slowDevice;
    /**
     * Frames counted with fps below 8 while the banner shows. More than 30 such frames mark the
     * device as slow.
     */
    public int                       slowFrameCount;
    public GirlishMj16               activity;
    /**
     * Banner host taken from the activity. Its flags decide whether the banner shows and how much
     * of the screen it covers.
     */
    public OverlayController         host;
    /**
     * TextView that the constructor creates hidden, and that is hidden again whenever the app
     * resumes.
     */
    public TextView                  textView;
    public Paint                     paint;

    /**
     * Column range of the lower wall row drawn by drawWall, start inclusive and lowerEnd
     * exclusive; upperStart and upperEnd hold the same for the upper row.
     */
    public int                       lowerStart;
    public int                       lowerEnd;
    public int                       upperStart;
    public int                       upperEnd;
    /**
     * Slide-in offset of the action buttons in px. buildMenu sets it to 90 and drawTable lowers it
     * by 20 per frame.
     */
    public int                       actionSlideX;
    /**
     * Rows in the ending list, set to levelRowCount once every row has been revealed.
     */
    public int                       listRowCount;
    /**
     * Y offset of the credits text, which counts down one pixel per frame.
     */
    public int                       rollTextY;
    public int                       countdownLength;
    public int                       lineCountdown;
    /**
     * Rows shown at once in the ending list, up to 6. firstVisibleRow is the top row shown.
     */
    public int                       visibleRowCount;
    public int                       firstVisibleRow;
    /**
     * Lines of the info text shown at once by drawScrollText.
     */
    public int                       infoLineCount;
    /**
     * Number of 8-px logo pieces: columnCount times logoPieceRows.
     */
    public int                       logoPieceCount;
    public int                       columnCount;
    public int                       logoPieceRows;
    /**
     * Current x offset of each logo piece from the logo's drawn position (190, 215); logoPieceY
     * holds the matching y offsets.
     */
    public int[]                     logoPieceX;
    public int[]                     logoPieceY;
    public int[]                     logoPieceVX;
    /**
     * 0 for a won hand and 1 for a drawn hand, set by startHandResult.
     */
    public int                       resultKind;
    /**
     * Step of updateResult: 0 builds the lines, 10 waits for OK, and 20 runs the end of the match.
     */
    public int                       resultStep;
    /**
     * Seat of the winner that startHandResult found.
     */
    public int                       currentPlayerIndex;
    public int                       turnTimer;
    public int                       infoStep;
    public int                       helpStep;
    public int                       settingsStep;
    public int                       saveSize;
    public int                       dialogCount;
    public int                       keyWaitStep;
    public int                       animTick;
    public int                       saveLoadState;
    /**
     * Ranking row of the new entry, which drawRankingChart highlights. A value of -1 highlights no
     * row.
     */
    public int                       chartHighlightRow;
    /**
     * Step of updateEnding; drawEnding chooses what to draw from it.
     */
    public int                       endingStep;
    /**
     * Step of updateEndSequence.
     */
    public int                       endPhase;
    /**
     * Ranking slot of the match's score, or -1 when the score did not rank or the story game went
     * on.
     */
    public int                       resultIndex;
    /**
     * Counts down by 2 from 10 during end step 15.
     */
    public int                       fadeTimer;
    public int                       messageCount;
    /** 1 = first frame pending, 2 = drawn at least once. */
    public int                       drawPhase;

    /**
     * Builds the renderer and the shared game tables in a fixed order. It sets field defaults,
     * loads sounds and keys, reads the cfg record and clears the static caches. It then wires the
     * static collaborators together, loads /ACT.bin and creates the engine's players, rules and
     * fan rules. Last come the misc.dat tables, the split text parts and the online-state record.
     * Any method that reads GameData tables must run after it.
     */
    public GameRenderer(GirlishMj16 gameActivity) {
        int valueOffset = 3;
        this.musicVolume = 3;
        buf = new byte[1];
        this.wifi = new byte[1];
        fullTitleMenu = true;
        random = new Random();
        screenId = 0;
        recordsLoaded = false;
        soundOn = true;
        animationsOn = true;
        menuActive = false;
        this.effectsVisible = true;
        gameMode = 0;
        levelIndex = 0;
        playerActorId = 1;
        chapter = 0;
        actorCount = 0;
        actors = new Actor[32];
        playerCount = 4;
        currentSeat = 0;
        units = new Character[4];
        engine = new MahjongEngine();
        menu = new ActionResult();
        discardPile = new int[110];
        discardCount = 0;
        dice = new int[3];
        effectCount = 0;
        effects = new Effect[MAX_EFFECTS];
        sprites = new DialogBox[32];
        confirmFrames = new int[10];
        introStep = 0;
        overlay = null;
        dealState = 0;
        lowerWallX = new int[18];
        upperWallX = new int[18];
        logoImage = null;
        logoAnimState = 0;
        fadeLevel = 0;
        selectedIndex = -1;
        fadeStep = 8;
        figureAnim = new DialogBox();
        messageTimer = 0;
        messageLine = 0;
        bets = new int[]{0, 0, 0};
        winningTile = 0;
        menuOffset = 0;
        fanTotal = 0;
        endingText = null;
        endingFirstLine = 0;
        endingLineCount = 0;
        endingVisibleLines = 8;
        revealedRow = 0;
        levelRowCount = 0;
        levelGains = new int[32];
        pendingEvent = 0;
        cursorSprite = new DialogBox();
        titleMenu = true;
        menuPage = 0;
        pausePanelCols = 0;
        pausePanelRows = 0;
        basePoints = 0;
        menuItemCount = 5;
        menuSelection = 0;
        message = null;
        confirmStep = 0;
        opponentSelectStep = 10;
        opponentCursor = 0;
        lineupSize = 0;
        lineup = new int[7];
        optionCursor = 0;
        recordIndex = 0;
        recordCount = 0;
        records = new byte[32][5];
        listBox = new DialogBox();
        tileFaceSheets = new Sprite[10][5];
        images = new Sprite[10];
        this.tileSrcX = new int[10][10];
        this.tileWidths = new int[10];
        this.tileHeights = new int[10];
        this.shiftX = new int[10];
        shiftY = new int[10];
        tileMoveStep = 0;
        actionTile = 0;
        preHandStep = 0;
        firstHand = true;
        hideScene = false;
        diceNode = new DialogBox();
        talkStep = 0;
        this.messages = new String[42];
        chiPickStep = 0;
        chiOptionCount = 0;
        chiRowX = 0;
        chiRowY = 0;
        chiUnit = null;
        chiRows = new int[4][4];
        kanPickStep = 0;
        kanOptionCount = 0;
        kanRowX = 0;
        kanRowY = 0;
        kanUnit = null;
        kanRows = new int[4][4];
        dataScreenStep = 0;
        returnScreenId = 0;
        dataReady = true;
        windRound = 0;
        dealerStreak = 0;
        optionIndex = 0;
        buttons = new DialogBox[32];
        buttonCount = 0;
        buttonFocus = 0;
        savedSoundOn = false;
        savedBrightness = 0;
        currentVolume = 0;
        sliderValue = 0;
        volumeStepPx = 0;
        volumeDialogX = 0;
        this.volumeDialogY = 0;
        this.pressY = 0;
        adEnabled = 0;
        overlayOffset = 50;
        overlayHidden = false;
        slowDevice = false;
        slowFrameCount = 0;
        this.activity = gameActivity;
        GameRenderer.game = gameActivity;
        busy = false;
        loadingAssets = false;
        input.reset();
        if (!initialized) {
            initialized = true;
        }
        activity = GirlishMj16.instance;
        try {
            this.introStep = 0;
            this.recordsLoaded = false;
            // State 1 has no case in onAppStateChanged, so this call only records appState as 1,
            // and onSurfaceCreated later moves it to 2. textView is still null here, and no case
            // that uses it runs.
            this.onAppStateChanged(1);

            // キー割当
            input.attach(game);
            // Identity key map: key slot i reads key code i, for the 55 slots that onDrawFrame
            // polls.
            for (int index = 0; index < 55; ++index) {
                InputState.keyMap[index] = index;
            }
            // Index i of this table holds either i or -1.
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

        // Errors in the block above are dropped. attach and the key map are repeated here, so they
        // are in place even if that block stopped early.
        input.attach(game);
        for (int index = 0; index < 55; ++index) {
            InputState.keyMap[index] = index;
        }

        // セーブデータ読み込み
        // "cfg" スロットがまだ存在しない場合は false を返す
        boolean firstLaunch = !InputState.openRecord("cfg");
        InputState.readRecord(8, saveData);
        // On first launch, byte 0 is forced to 1 (sound on) and byte 4 to 3, matching the soundOn
        // and musicVolume values set earlier.
        if (firstLaunch) {
            saveData[0] = 1;
            saveData[4] = 3;
            Log.d("first", "initial!");
        }
        // Any value other than 1 in byte 0 turns sound off.
        soundOn = saveData[0] == 1;
        musicVolume = saveData[4];

        soundPlayer.reset();
        soundPlayer.enabled = soundOn;

        // Resets the shared timer. interval ends at 32, and onDrawFrame advances tick only when
        // more than 32 ms have passed since the last tick, so there are at most about 30 ticks a
        // second.
        FrameTimer.running = false;
        FrameTimer.startTime = 0L;
        FrameTimer.lastTick = 0L;
        FrameTimer.interval = 1L;
        FrameTimer.elapsed = 0L;
        FrameTimer.pauseStart = 0L;
        FrameTimer.pauseTotal = 0L;
        FrameTimer.frameCount = 0;
        FrameTimer.interval = 32L;

        imageBank.input = input;
        imageBank.screen = canvas;

        // SpriteLoader's caches are static and outlive a renderer, so each construction starts
        // with empty image, raw-data and cached-data slots.
        for (int index = 0; index < 2048; ++index) {
            SpriteLoader.images[index] = null;
        }
        SpriteLoader.release();

        for (int index = 0; index < 9; ++index) {
            SpriteLoader.rawData[index] = null;
        }

        for (int index = 0; index < 9; ++index) {
            SpriteLoader.cachedData[index] = null;
        }

        try {
            System.gc();
            Thread.yield();
        } catch (Exception ex) {
        }
        // The fader and panelDrawer get the canvas and the sprite cache through static fields, so
        // these assignments must come before either of them draws.
        AudioPlayer.screen = canvas;
        AudioPlayer.spriteBank = imageBank;
        fader.fadeFrames = 10;

        MatchState.screen = canvas;
        MatchState.spriteBank = imageBank;
        MatchState.timer = timer;
        MatchState.input = input;
        panelDrawer.rows = 3;
        panelDrawer.columns = 3;
        panelDrawer.colorValue = 16777216;
        panelDrawer.current = null;
        panelDrawer.pending = null;
        // Name shown for seat 0 in the result panel.
        panelDrawer.playerName = "\u73a9\u5bb6";

        animator.input = input;
        AssetPath.actData = null;
        AssetPath.actData = InputState.loadResource("/ACT.bin");
        animator.state = 1;

        // One hand and one stats object per seat. resetGame and loadStage point each unit's hand
        // and profile at these objects, so they must exist before either method runs.
        for (int index = 0; index < 4; ++index) {
            MahjongEngine.players[index] = null;
            MahjongEngine.players[index] = new DiscardState();
        }
        for (int index = 0; index < 4; ++index) {
            MahjongEngine.playerProfiles[index] = null;
            MahjongEngine.playerProfiles[index] = new CharacterStats();
        }

        for (int index = 0; index < engine.rules.length; ++index) {
            engine.rules[index] = null;
            engine.rules[index] = new Rule();
        }

        // The 42 fan rules match the 42 messages slots.
        for (int index = 0; index < 42; ++index) {
            engine.fanRules[index] = null;
            engine.fanRules[index] = new FanRule();
        }

        // Rules 0 to 11 start on, then rules 3 to 7 and 10 are turned off, leaving 0, 1, 2, 8, 9
        // and 11 on. Rule 3 enables the opening terminals check in updateTurn, and rules 9 and 10
        // enable the ting flag on a discard.
        for (int index = 0; index < 12; ++index) {
            engine.rules[index].enabled = true;
        }
        engine.rules[3].enabled = false;
        engine.rules[4].enabled = false;
        engine.rules[5].enabled = false;
        engine.rules[6].enabled = false;
        engine.rules[7].enabled = false;
        engine.rules[10].enabled = false;

        // Fan rules are grouped by base points. Rules 0 to 15 give 1 (13 to 15 are off by
        // default), 16 to 22 give 2, 23 gives 3, 24 to 27 give 4, 28 gives 5, 29 to 37 give 8, and
        // 38 to 41 give 16.
        for (int index = 0; index <= 15; ++index) {
            engine.fanRules[index].basePoints = 1;
            engine.fanRules[index].baseEnabled = true;
        }
        engine.fanRules[0].name = "\u838a\u5bb6";
        engine.fanRules[1].name = "\u9580\u6e05";
        engine.fanRules[2].name = "\u81ea\u6478";
        engine.fanRules[3].name = "\u9580\u98a8\u53f0";
        engine.fanRules[4].name = "\u98a8\u5708\u53f0";
        engine.fanRules[5].name = "\u82b1\u724c";
        engine.fanRules[6].name = "\u69d3\u4e0a\u958b\u82b1";
        engine.fanRules[7].name = "\u6436\u69d3";
        engine.fanRules[8].name = "\u4e09\u5143\u724c";
        engine.fanRules[9].name = "\u6d77\u5e95\u6488\u6708";
        engine.fanRules[10].name = "\u504f\u5f35\u807d\u724c";
        engine.fanRules[11].name = "\u5361\u5f35\u807d\u724c";
        engine.fanRules[12].name = "\u55ae\u540a\u807d\u724c";
        engine.fanRules[13].name = "\u773c\u724c";
        engine.fanRules[13].baseEnabled = false;
        engine.fanRules[14].name = "\u898b\u82b1\u6709\u53f0";
        engine.fanRules[14].baseEnabled = false;
        engine.fanRules[15].name = "\u898b\u5b57\u6709\u53f0";
        engine.fanRules[15].baseEnabled = false;
        for (int index = 16; index <= 22; ++index) {
            engine.fanRules[index].basePoints = 2;
            engine.fanRules[index].baseEnabled = true;
        }
        engine.fanRules[16].name = "\u9023\u838a";
        engine.fanRules[17].name = "\u5e73\u80e1";
        engine.fanRules[18].name = "\u5168\u6c42";
        engine.fanRules[19].name = "\u4e09\u6697\u523b";
        engine.fanRules[20].name = "\u6625\u590f\u79cb\u51ac";
        engine.fanRules[21].name = "\u6885\u862d\u83ca\u7af9";
        engine.fanRules[22].name = "\u7121\u82b1\u7121\u5b57";
        engine.fanRules[23].basePoints = 3;
        engine.fanRules[23].baseEnabled = true;
        engine.fanRules[23].name = "\u9580\u6e05\u81ea\u6478";
        for (int index = 24; index <= 27; ++index) {
            engine.fanRules[index].basePoints = 4;
            engine.fanRules[index].baseEnabled = true;
        }
        engine.fanRules[24].name = "\u5730\u807d";
        engine.fanRules[25].name = "\u78b0\u78b0\u80e1";
        engine.fanRules[26].name = "\u6df7\u4e00\u8272";
        engine.fanRules[27].name = "\u5c0f\u4e09\u5143";
        engine.fanRules[28].basePoints = 5;
        engine.fanRules[28].baseEnabled = true;
        engine.fanRules[28].name = "\u56db\u6697\u523b";
        for (int index = 29; index <= 37; ++index) {
            engine.fanRules[index].basePoints = 8;
            engine.fanRules[index].baseEnabled = true;
        }
        engine.fanRules[29].name = "\u5929\u807d";
        engine.fanRules[30].name = "\u6e05\u4e00\u8272";
        engine.fanRules[31].name = "\u4e94\u6697\u523b";
        engine.fanRules[32].name = "\u5c0f\u56db\u559c";
        engine.fanRules[33].name = "\u5927\u4e09\u5143";
        engine.fanRules[34].name = "\u5730\u80e1";
        engine.fanRules[35].name = "\u56db\u69d3\u80e1\u724c";
        engine.fanRules[36].name = "\u4e03\u6436\u4e00";
        engine.fanRules[37].name = "\u516b\u4ed9\u904e\u6d77";
        for (int index = 38; index <= 41; ++index) {
            engine.fanRules[index].basePoints = 16;
            engine.fanRules[index].baseEnabled = true;
        }
        engine.fanRules[38].name = "\u5b57\u4e00\u8272";
        engine.fanRules[39].name = "\u5927\u56db\u559c";
        engine.fanRules[40].name = "\u4eba\u80e1";
        engine.fanRules[41].name = "\u5929\u80e1";
        // points and enabled start as copies of basePoints and baseEnabled, so the base values
        // stay available.
        for (int index = 0; index < 42; ++index) {
            engine.fanRules[index].points = engine.fanRules[index].basePoints;
            engine.fanRules[index].enabled = engine.fanRules[index].baseEnabled;
        }
        engine.seatCount = 4;

        // misc.dat のヘッダから各テーブルを読み込む
        GameData.miscData = null;
        // misc.dat starts with a header of shorts. The short at 0 is the offset of one byte, the
        // one at 2 points to the level table, and those at 4 to 12 point to the record, actor,
        // profile, stat and value tables. Each table has its count byte two bytes past its offset
        // and its entries from three bytes past it.
        byte[] miscData = InputState.loadResource("/misc.dat");
        GameData.miscData = miscData;
        byte headerByte = miscData[InputState.readShort(0, miscData) + 2];
        short entryTable = InputState.readShort(2, miscData);
        // `+` binds tighter than `&`, so this is (b + 256) & 255, the byte read as unsigned. A
        // stored -1 gives 255.
        int levelCount = miscData[entryTable + 2] + 256 & 255;
        GameData.levelCount = levelCount;
        GameData.levels = new int[levelCount][];
        int entryCursor = entryTable + 3;

        // Each entry is a 2-byte tag followed by six 2-byte fields, 14 bytes in all. A tag other
        // than 1 ends the loop and leaves the remaining rows of levels null.
        for (int index = 0; index < levelCount; ++index) {
            short entryTag = InputState.readShort(entryCursor, miscData);
            int fieldPos = entryCursor + 2;
            if (entryTag != 1) {
                break;
            }
            GameData.levels[index] = new int[6];
            // Only the first three fields pass through toUnsigned; fields 3 to 5 are stored as
            // read.
            GameData.levels[index][0] = InputState.toUnsigned(InputState.readShort(fieldPos, miscData));
            GameData.levels[index][1] = InputState.toUnsigned(InputState.readShort(fieldPos + 2, miscData));
            GameData.levels[index][2] = InputState.toUnsigned(InputState.readShort(fieldPos + 4, miscData));
            GameData.levels[index][3] = InputState.readShort(fieldPos + 6, miscData);
            GameData.levels[index][4] = InputState.readShort(fieldPos + 8, miscData);
            GameData.levels[index][5] = InputState.readShort(fieldPos + 10, miscData);
            entryCursor = fieldPos + 12;
        }
        // findRecords, loadStage and loadCharacterStats read these offsets later and assume this
        // constructor has run.
        GameData.recordOffset = InputState.readShort(4, miscData);
        GameData.actorTableOffset = InputState.readShort(6, miscData);
        GameData.profileTableOffset = InputState.readShort(8, miscData);
        GameData.statOffset = InputState.readShort(10, miscData);
        short valueTable = InputState.readShort(12, miscData);
        int valueCount = miscData[valueTable + 2] + 256 & 255;
        GameData.values = new int[valueCount];
        // 各値は 2 バイトのタグの後に 4 バイトで続く
        for (int index = 0; index < valueCount; ++index) {
            // Each value is a 2-byte tag plus a 4-byte int, 6 bytes per value, after the 2 header
            // bytes and the count byte. Starting valueOffset at 3 puts value i at valueTable + 5 +
            // 6*i, so value 2 is read at valueTable + 17.
            int valuePos = valueOffset + 2;
            GameData.values[index] = InputState.readInt(valueTable + valuePos, miscData);
            valueOffset = valuePos + 4;
        }

        // %Q / %N で区切られた部分の数を数える
        String text = MatchState.getText(4);
        // Text 4 is split into GameData.textParts at each %Q or %N marker, and text after the last
        // marker is not kept. For example, 'ab%Qcd%Ne' gives two parts, 'ab' and 'cd'.
        int partCount = 0;
        if (text != null) {
            char chars[] = text.toCharArray();

            for (int index = 0; index < chars.length; ++index) {
                if (chars[index] == '%' && index + 1 < chars.length
                        && (chars[index + 1] == 'Q' || chars[index + 1] == 'N')) {
                    ++partCount;
                    ++index;
                }
            }
        }

        // With no markers, textParts keeps its previous value.
        if (partCount > 0) {
            GameData.textParts = new String[partCount];

            // Each part rescans the text from the start, counting markers until it reaches marker
            // number part.
            for (int part = 0; part < partCount; ++part) {
                String piece = null;
                if (text != null) {
                    char pieceChars[] = text.toCharArray();
                    int found = 0;
                    int start = 0;

                    for (int index = 0; index < pieceChars.length; ++index) {
                        if (pieceChars[index] == '%' && index + 1 < pieceChars.length
                                && (pieceChars[index + 1] == 'Q' || pieceChars[index + 1] == 'N')) {
                            if (part == found) {
                                piece = text.substring(start, index);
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

        // Every sprites slot gets its own DialogBox, because drawScene, render and setupBetScreen
        // write into entries 0 and 1 without null checks.
        for (int index = 0; index < sprites.length; ++index) {
            sprites[index] = new DialogBox();
        }

        // The online-state record is one byte long. It is read into wifi and then copied to
        // buf[0].
        boolean noOnlineState = !InputState.openRecord("GMJ16_Online_State");
        InputState.readRecord(this.wifi.length, this.wifi);

        if (noOnlineState) {
            buf[0] = 0;
        }

        buf[0] = this.wifi[0];
        screenId = 0;
        // host must be set before any path that reads host.active or shows the banner, such as
        // openMenu and updateAdBanner.
        host = GirlishMj16.instance.adHost;
        textView = new TextView(game);
        textView.setTextColor(-7829249);
        textView.setTextSize(24.0F);
        // INVISIBLE: the view keeps its layout space but is not drawn.
        textView.setVisibility(View.INVISIBLE);
        paint = new Paint();
        paint.setTextSize(14.0F);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    // 5 バイトのレコードのうち 2 バイト目が type のものを out に集め、その数を返す
    public static int findRecords(int type, byte[][] out) {
        // This reads the record table at recordOffset, so the constructor must have parsed
        // misc.dat first. out needs a row of at least 5 bytes for every match, and the 32 rows
        // of records throw past 32 matches.
        byte[] data = GameData.miscData;
        // Records start three bytes past recordOffset. Each record is a 2-byte tag plus a 5-byte
        // body whose byte 1 is the type, so the cursor moves 7 bytes per record. The body of
        // record 2 starts at recordOffset + 19.
        int offset = GameData.recordOffset;
        int total = data[offset + 2] + 256 & 0xff;
        int cursor = offset + 3;
        int found = 0;
        for (int index = 0; index < total; index++) {
            short tag = InputState.readShort(cursor, data);
            cursor += 2;
            // Tag 32767 ends the table before the count is reached.
            if (tag == 32767) {
                break;
            }
            if (data[cursor + 1] == type) {
                System.arraycopy(data, cursor, out[found], 0, 5);
                found++;
            }
            cursor += 5;
        }
        return found;
    }

    /**
     * Size of the chart_49 record buffer. The ten ints fill its first 40 bytes.
     */
    static final int CHART_FIXED_LEN = 2048;

    /**
     * Bytes read from the event_49-0 record. The first 32 go into levelWonFlags.
     */
    static final int EVENT_RECLEN = 64;

    /**
     * Image ids passed to getSprite.
     */
    static final int BMP_TITLE = 3;
    static final int BMP_LOGO = 4;
    static final int BMP_FOOTER = 5;
    static final int BMP_VOLUME_PANEL = 120;
    static final int BMP_GLOW = 121;
    static final int BMP_WIND_ICONS = 130;
    static final int BMP_DEALER_MARK = 136;
    static final int BMP_SCROLL_TILE = 20;
    static final int BMP_BULLET = 22;
    static final int BMP_POINT = 26;
    /**
     * Cell size of the menu cursor, whose two frames sit side by side.
     */
    static final int BMP_POINT_FRM_W = 20;
    static final int BMP_POINT_FRM_H = 14;
    static final int BMP_FONT = 11;
    static final int BMP_ACTOR_ICONS = 51;

    /**
     * menuPage value of the info text page opened from the pause menu.
     */
    private static final int PAGE_INFO = 50;

    /**
     * Vertical pitch of the pause-menu items. drawScreen and initButtons both use it, so the touch
     * boxes line up with the drawn items.
     */
    final int MENU_POINT_Y_STEP = 42;

    /**
     * introStep value at which initGame loads the records and the title may open.
     */
    final int STATE_INTRO = 3;

    /**
     * Writes five scores and then five actor ids as 4-byte ints, 40 bytes in all, to chart_49.
     * initGame reads them back in the same order.
     */
    public static void saveChartData() {
        byte[] chart = new byte[CHART_FIXED_LEN];
        InputState.openRecord("chart_49");
        int ofs = 0;
        for (int i = 0; i < rankingScores.length; i++) {
            InputState.writeInt(rankingScores[i], chart, ofs);
            ofs += 4;
        }
        for (int i = 0; i < rankingActorIds.length; i++) {
            InputState.writeInt(rankingActorIds[i], chart, ofs);
            ofs += 4;
        }
        if (ofs < CHART_FIXED_LEN) InputState.writeRecord(ofs, chart);
    }

    /**
     * Replaces all regions with a single OK button, id 29, near the bottom-right corner. linkMode
     * 1 and size 30 make render draw frame 30 of resource 1 centred on (width - 110, height - 45).
     */
    public static void addOkButton() {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 29;
        region.x = Geometry.anchor(ScreenInfo.originX, ScreenInfo.width, -110, -20);
        region.y = Geometry.anchor(ScreenInfo.originY, ScreenInfo.height, -45, -20);
        region.width = 130;
        region.height = 70;
        region.linkMode = 1;
        region.size = 30;
        region.centerX = ScreenInfo.originX + ScreenInfo.width - 110;
        region.centerY = ScreenInfo.originY + ScreenInfo.height - 45;
        input.addRegion(region);
    }

    /**
     * Adds region id 54, 80 by 60, in the top-right corner without clearing the others, and render
     * draws it as frame 50 of resource 1. Clicking it opens the pause menu on screen 50 and backs
     * out of the opponent choice.
     */
    public static void addSideWidget() {
        ButtonRegion region = new ButtonRegion();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 54;
        region.x = ScreenInfo.originX + ScreenInfo.width - 80;
        region.y = ScreenInfo.originY;
        region.width = 80;
        region.height = 60;
        region.linkMode = 1;
        region.size = 50;
        region.centerX = ScreenInfo.originX + ScreenInfo.width - 70;
        region.centerY = ScreenInfo.originY + 5;
        input.addRegion(region);
    }

    /**
     * Replaces all regions with count boxes of 84 by 60, 104 px apart from xBase, with ids
     * buttonIds[0..count-1], matching the picker cards that drawTable draws at the same pitch. One
     * ButtonRegion is reset and reused, so each addRegion call must take its values before the
     * next reset.
     */
    public static void addIconRow(int count, int xBase, int yBase) {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        for (int i = 0; i < count; i++) {
            region.reset();
            region.flags = Integer.MIN_VALUE;
            region.id = buttonIds[i];
            region.x = i * 104 + (ScreenInfo.originX + xBase);
            region.y = ScreenInfo.originY + yBase;
            region.width = 84;
            region.height = 60;
            input.addRegion(region);
        }
    }

    /**
     * Replaces all regions with the seven portrait boxes, ids 29 to 35, each 62 by 72 and starting
     * 10 px up and left of its slot. It also adds a back box, id 54, whose graphic is frame 36
     * centred at (348, height - 45).
     */
    public static void addMenuButtons() {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        for (int i = 0; i < 7; i++) {
            region.reset();
            region.flags = Integer.MIN_VALUE;
            region.id = buttonIds[i];
            region.x = slotX[i] - 10;
            region.y = slotY[i] - 10;
            region.width = 62;
            region.height = 72;
            input.addRegion(region);
        }
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 54;
        int left = ScreenInfo.originX + 348;
        region.x = left - 20;
        int top = ScreenInfo.originY + ScreenInfo.height - 45;
        region.y = top - 20;
        region.width = 150;
        region.height = 70;
        region.linkMode = 1;
        region.size = 36;
        region.centerX = left;
        region.centerY = top;
        input.addRegion(region);
    }

    /**
     * Draws a DialogBox after its chain of parents. Each parent is drawn first at its own anchor
     * plus xBase, while this node is drawn at xBase plus posX and posY. Ids above 1000 draw from a
     * chip sheet; other ids draw a region of a cached sprite.
     */
    public static void drawNode(DialogBox node, int xBase, int yBase) {
        if (node == null) return;
        DialogBox parent = node.parent;
        if (parent != null) drawNode(parent, parent.anchorX + xBase, parent.anchorY + yBase);

        int imageId = node.imageId;
        // ids above 1000 refer to a character sheet loaded from /pak/<id>.chr
        if (imageId > 1000) {
            SpriteLoader loader = GameRenderer.imageBank;
            imageId -= 1000;
            byte frame = node.sheetFrame;
            int x = xBase + node.posX;
            int y = yBase + node.posY;
            int flags = node.flags;
            CharacterSheet sheet;
            // An id of exactly 1000 becomes 0 and draws nothing.
            if (imageId > 0) {
                CharacterSheet[] sheets = SpriteLoader.sheets;
                sheet = sheets[imageId];
                // Parsed sheets are kept in SpriteLoader.sheets, so each file is read once. When
                // the file is missing, the slot stays null and loading is tried again on the next
                // draw.
                if (sheet == null) {
                    String path = SpriteLoader.pathBuilder.delete(0, 16).append("/pak/").append(imageId).append(".chr").toString();
                    byte[] data = InputState.loadResource(path);
                    if (data != null) {
                        sheet = new CharacterSheet();
                        sheets[imageId] = sheet;
                        // chip table: 4 shorts per chip starting at offset 11
                        sheet.chips = new short[(sheet.chipCount = data[10]) * 4];
                        // The chip count is byte 10. Each chip is 8 bytes holding four shorts
                        // (source x, source y, width, height), so chip 2 starts at byte 27.
                        for (int n = 0; n < sheet.chipCount; n++) {
                            int dst = n * 4;
                            int src = n * 8 + 11;
                            sheet.chips[dst] = InputState.readShort(src, data);
                            sheet.chips[dst + 1] = InputState.readShort(src + 2, data);
                            sheet.chips[dst + 2] = InputState.readShort(src + 4, data);
                            sheet.chips[dst + 3] = InputState.readShort(src + 6, data);
                        }
                        int ofs = sheet.chipCount * 8 + 11;
                        byte b = data[ofs];
                        if (b <= 0) {
                            data[ofs] = b;
                        }
                        // The frame count sits just after the chip table and is read as unsigned.
                        int frameCount = data[ofs] + 256 & 0xff;
                        sheet.frameCount = frameCount;
                        int pos = ofs + 1;
                        sheet.frameChips = new short[frameCount][];
                        sheet.frameX = new short[frameCount][];
                        sheet.frameY = new short[frameCount][];
                        // each frame: count byte, then (chip, x, y) shorts per entry
                        for (int f = 0; f < sheet.frameCount; f++) {
                            // Each frame entry is 6 bytes: a chip id, an x and a y, each a short.
                            byte cnt = data[pos++];
                            short[] chipIds = sheet.frameChips[f] = new short[cnt];
                            short[] xs = sheet.frameX[f] = new short[cnt];
                            short[] ys = sheet.frameY[f] = new short[cnt];
                            for (int c = 0; c < cnt; c++) {
                                chipIds[c] = InputState.readShort(pos, data);
                                xs[c] = InputState.readShort(pos + 2, data);
                                ys[c] = InputState.readShort(pos + 4, data);
                                pos += 6;
                            }
                        }
                        // embedded image data follows the frame table
                        short len = InputState.readShort(pos, data);
                        pos += 2;
                        byte[] img = new byte[len];
                        System.arraycopy(data, pos, img, 0, len);
                        (sheet.image = new Sprite(img, 0, len)).getWidth();
                        sheet.image.getHeight();
                    } else {
                        sheet = null;
                    }
                }
            } else {
                sheet = null;
            }
            if (sheet != null) {
                short[] chips = sheet.chips;
                short[] chipIds = sheet.frameChips[frame];
                short[] xs = sheet.frameX[frame];
                short[] ys = sheet.frameY[frame];
                for (int n = 0; n < chipIds.length; n++) {
                    int chipId = InputState.toUnsigned(chipIds[n]);
                    if (chipId >= 128) {
                        // ids from 128 up are separate images
                        short dx = xs[n];
                        short dy = ys[n];
                        // Chip 130, for example, draws sprite 514 from the cache.
                        chipId += 384;
                        Sprite spr = loader.getSprite(chipId);
                        // Flag 1 mirrors horizontally, so the offset is flipped around x. A 20-px
                        // sprite at dx 5 is drawn from x - 25.
                        if (flags == 1) {
                            int ox = -(spr.getWidth() + dx);
                            loader.screen.drawRegionEx(spr, 0, 0, spr.getWidth(), spr.getHeight(), x + ox, y + dy, flags);
                        } else if (flags != 0) {
                            loader.screen.drawRegionEx(spr, 0, 0, spr.getWidth(), spr.getHeight(), x + dx, y + dy, flags);
                        } else {
                            loader.screen.drawImage(spr, dx + x, dy + y);
                        }
                    } else {
                        // The chip id times four indexes the chips table, so chip 3 reads entries
                        // 12 to 15. Chip 0 is skipped.
                        int idx = InputState.toUnsigned(chipIds[n]) << 2;
                        if (idx > 0) {
                            short sx = chips[idx];
                            short sy = chips[idx + 1];
                            int sw = InputState.toUnsigned(chips[idx + 2]);
                            idx += 3;
                            int sh = InputState.toUnsigned(chips[idx]);
                            int ox = xs[n];
                            short dy = ys[n];
                            if (flags == 1) {
                                ox = -(ox + sw);
                            }
                            loader.screen.drawRegionEx(sheet.image, sx, sy, sw, sh, x + ox, y + dy, flags);
                        }
                    }
                }
            }
            return;
        }
        // Flag 0x1000 applies the node's own scale before this draw.
        if ((node.flags & 0x1000) != 0) {
            canvas.setScale(node.scaleX, node.scaleY);
        }
        SpriteLoader loader = GameRenderer.imageBank;
        short id = node.imageId;
        // The draw below reads SpriteLoader.images[id] directly, so that slot must be filled by
        // this getSprite call before it is read.
        loader.getSprite(id);
        loader.screen.drawRegionEx(SpriteLoader.images[id], node.srcX, node.srcY, node.srcW, node.srcH, xBase + node.posX, yBase + node.posY, node.flags);
    }

    /**
     * Draws a 28 by 26 frame of BMP_BULLET that bobs one pixel every four ticks: arrowId 3 moves
     * right, 2 left, 1 down and any other value up. tick & 7 gives 0 to 7, and >> 2 turns that
     * into 0 or 1.
     */
    public static void drawArrow(int x, int y, int arrowId) {
        Sprite arrowSpr = imageBank.getSprite(BMP_BULLET);
        if (arrowSpr == null) return;
        int off = FrameTimer.tick & 0x07;
        if (arrowId == 3) {
            canvas.drawFrame(arrowSpr, arrowId, 28, 26, x + (off >> 2), y);
        } else if (arrowId == 2) {
            canvas.drawFrame(arrowSpr, arrowId, 28, 26, x - (off >> 2), y);
        } else if (arrowId == 1) {
            canvas.drawFrame(arrowSpr, arrowId, 28, 26, x, y + (off >> 2));
        } else {
            canvas.drawFrame(arrowSpr, arrowId, 28, 26, x, y - (off >> 2));
        }
    }

    /**
     * Repeats BMP_SCROLL_TILE along the top edge, each copy stepping 2 px less than the image
     * width so the edges overlap. A 50-px image gives a step of 48 and 480 / 48 + 1 = 11, so 12
     * copies are drawn from x 0 to x 528.
     */
    public static void drawTiledBackground() {
        Sprite backgroundSpr = imageBank.getSprite(BMP_SCROLL_TILE);
        if (backgroundSpr == null) return;
        int step = (backgroundSpr.getWidth() - 2);
        int repeatCountX = (ScreenInfo.width / step) + 1;
        for (int y = repeatCountX, x = 0; y >= 0; y--, x += step) {
            canvas.drawImage(backgroundSpr, x, 0);
        }
    }

    /** 数値を描画する。flags: 1=符号表示, 2=右寄せ, 4=別色の数字。 */
    public static void drawNumber(int x, int y, int number, int font, int flags) {
        // Digits are stored least significant first, ten at most. A zero still produces one digit.
        int[] digits = new int[10];
        // Cell width and height for fonts 0 to 4. font is also added to BMP_FONT to get the sprite
        // id.
        int[] sizeX = {
            12,
            12,
            11,
            8,
            12
        };
        int[] sizeY = {
            14,
            14,
            13,
            9,
            14
        };
        int drawn = 0;
        int sign;
        if (number < 0) {
            number = -number;
            sign = -1;
        } else {
            sign = 0;
        }

        int count = 0;
        for (int i = 0; i < 10; i++) {
            int d = number % 10;
            digits[count] = d;
            // Flag 4 adds 10 to every frame, which selects the second run of digit cells.
            if ((flags & 4) != 0) {
                d += 10;
                digits[count] = d;
            }
            number /= 10;
            count++;
            if (number == 0) {
                break;
            }
        }

        Sprite fontImg = imageBank.getSprite(font + BMP_FONT);
        int digitWidth = sizeX[font];
        int digitHeight = sizeY[font];

        // Right aligned: digits are drawn leftwards, starting one cell left of x. 123 at x 100 in
        // a 12-px font puts 3 at 88, 2 at 76 and 1 at 64, with any sign at 52.
        if ((flags & 2) != 0) {
            int ox = x - digitWidth;
            while (drawn < count) {
                canvas.drawFrame(fontImg, digits[drawn], digitWidth, digitHeight, ox, y);
                drawn++;
                ox -= digitWidth;
            }

            // Frame 12 is the minus sign, and frame 11 is the plus sign drawn for flag 1.
            if (sign < 0) {
                canvas.drawFrame(fontImg, 12, digitWidth, digitHeight, ox, y);
            } else if ((flags & 1) != 0) {
                canvas.drawFrame(fontImg, 11, digitWidth, digitHeight, ox, y);
            }
        } else {
            if (sign < 0) {
                canvas.drawFrame(fontImg, 12, digitWidth, digitHeight, x, y);
                x += digitWidth;
            } else if ((flags & 1) != 0) {
                canvas.drawFrame(fontImg, 11, digitWidth, digitHeight, x, y);
                x += digitWidth;
            }

            // Left aligned: the sign, if any, takes the first cell, and the digits follow most
            // significant first.
            for (int i = count - 1; i >= 0; i--) {
                canvas.drawFrame(fontImg, digits[i], digitWidth, digitHeight, drawn * digitWidth + x, y);
                drawn++;
            }
        }
    }

    /**
     * drawScene and drawDataStatus pass viewBits 3, which includes the value 2, to get the info
     * view. drawTable and drawEffects pass 0, 1 or 5, none of which includes 2.
     */
    public static void drawActor(Actor act, int x, int y, int iconIndex, int facing, int viewBits) {
        if (act == null) return;

        // Bit 1 of viewBits selects the info view, drawn with the body's own flags. Otherwise facing
        // (0..3) picks a facing flag and offset, and the body's flags are restored after drawing.
        int showInfo = viewBits & 0x02;
        if (showInfo != 0) {
            AssetPath.update(act.overlayAnim);
            drawNode(act.overlayAnim, x, y);
        } else {
            AssetPath.update(act.overlayAnim);
            int oldFlg = act.overlayAnim.flags;

            // 向きごとの描画フラグ
            int[] facingFlags = {
                0x00000000,
                0x00800000,
                0x00400000,
                0x00200000,
            };
            act.overlayAnim.flags = facingFlags[facing];
            drawNode(act.overlayAnim, x, y);
            act.overlayAnim.flags = oldFlg;

            Sprite shapeSpr = imageBank.getSprite(BMP_ACTOR_ICONS);
            // Icon offsets for facing 0 to 3. drawTable passes the seat as facing, so seat 2 draws
            // the icon at (x, y) and seat 0 at (x + 28, y + 38).
            int fx = x + (new int[]{28, 32, 0, -4})[facing];
            int fy = y + (new int[]{38, 6, 0, 32})[facing];
            int sFlg = facingFlags[facing];

            if (shapeSpr != null) {
                // The shape is a 14-px cell chosen by iconIndex.
                canvas.drawRegionEx(shapeSpr, iconIndex * 14, 0, 14, 14, fx, fy, sFlg);
            }
        }

        if (showInfo != 0) {
            // An iconIndex below 0, which drawScene passes before the first hand's winds are
            // known, skips the wind icon.
            if (iconIndex >= 0) {
                Sprite windIcons = imageBank.getSprite(BMP_WIND_ICONS);
                canvas.drawFrame(windIcons, iconIndex, 12, 12, x + 65, y + 26);
            }

            if ((viewBits & 0x0004) != 0) {
                Sprite dealerMark = imageBank.getSprite(BMP_DEALER_MARK);
                canvas.drawImage(dealerMark, x + 5, y + 26);
            }

            // Icon 4 shows altValue instead of value.
            if (iconIndex == 4) {
                drawNumber(x + 70, y + 56, act.altValue, 3, 2);
            } else {
                drawNumber(x + 70, y + 56, act.value, 3, 2);
            }
        }
    }

    /** メニューのカーソルを描画する。 */
    public static void drawCursor(int x, int y) {
        Sprite cursor = imageBank.getSprite(BMP_POINT);
        if (cursor == null) return;
        // tick & 7 shifted right by 2 alternates between frames 0 and 1 every four ticks. The
        // cursor sits 18 px left of x.
        canvas.drawFrame(cursor, ((FrameTimer.tick & 0x07) >> 2), BMP_POINT_FRM_W, BMP_POINT_FRM_H, x - 18, y);
    }

    public final void initGame() {
        if (recordsLoaded) {
            SpriteLoader.releaseImages();
            SpriteLoader.releaseSheets();
            clearEffects();
            panelDrawer.reset();
            return;
        }

        if (introStep == STATE_INTRO) {
            SpriteLoader.releaseImages();
            clearEffects();
            panelDrawer.reset();
            for (int j = 0; j < units.length; j++) units[j] = new Character();

            // Clears indices 31 down to 0, so actors needs at least 32 slots.
            for (int j = 31; j >= 0; j--) actors[j] = null;

            actorCount = 0;

            byte[] data = new byte[CHART_FIXED_LEN];
            if (InputState.openRecord("chart_49")) {
                InputState.readRecord(CHART_FIXED_LEN, data);
                // A first int of zero or less leaves both id arrays unchanged, so a stored
                // rankingScores[0] of 0 also discards rankingActorIds.
                if (InputState.readInt(0, data) > 0) {
                    int ofs = 0;
                    for (int j = 0; j < rankingScores.length; j++) {
                        rankingScores[j] = InputState.readInt(ofs, data);
                        ofs += 4;
                    }
                    for (int j = 0; j < rankingActorIds.length; j++) {
                        rankingActorIds[j] = InputState.readInt(ofs, data);
                        ofs += 4;
                    }
                }
            }
            try {
                byte[] rec = new byte[EVENT_RECLEN];
                if (InputState.openRecord("event_49-0")) {
                    InputState.readRecord(EVENT_RECLEN, rec);
                    for (int j = 0, ofs = 0; j < levelWonFlags.length && ofs < EVENT_RECLEN; j++, ofs++) levelWonFlags[j] = rec[ofs];
                }
            } catch (Exception e) {
            }
            overlay = null;
            // Setting recordsLoaded makes the next call release images, sheets and sprites and return
            // without reloading.
            recordsLoaded = true;
            return;
        }
    }

    public final void drawScreen() {
        int page = menuPage;
        if (page == 10000) return;

        if (page == PAGE_INFO) {
            if (message != null) {
                drawTiledBackground();
                canvas.drawScrollText(message, 21, 420, 0, infoLineCount, 32, 12);
            }
        } else if (page == 60) {
            if (titleMenu) {
                Sprite title = imageBank.getSprite(BMP_TITLE);
                canvas.drawImage(title, 0, 0);
                Sprite logo = imageBank.getSprite(BMP_LOGO);
                canvas.drawImage(logo, 190, 215);
                drawMenuOptions();
            } else {
                drawGameScreen();
            }
            Sprite volumePanel = imageBank.getSprite(BMP_VOLUME_PANEL);
            canvas.drawImage(volumePanel, volumeDialogX, volumeDialogY);
            Sprite glow = imageBank.getSprite(BMP_GLOW);
            if (soundOn) {
                canvas.drawImage(glow, volumeDialogX + 146, volumeDialogY + 98);
            } else {
                canvas.drawImage(glow, volumeDialogX + 266, volumeDialogY + 98);
            }
        } else if (page == 70) {
            Sprite backdrop = imageBank.getSprite(110);
            canvas.drawImage(backdrop, 0, 0);
        } else if ((page < 80 || page >= 90) && page >= 10 && page <= 20) {
            if (titleMenu) {
                Sprite title = imageBank.getSprite(BMP_TITLE);
                if (title != null) {
                    int sx = ScreenInfo.width - title.getWidth() >> 1;
                    int sy = ScreenInfo.height - title.getHeight() >> 1;
                    canvas.drawImage(title, sx, sy);
                }
                if (menuPage >= 11 && menuPage <= 15) {
                    imageBank.getSprite(BMP_LOGO);
                    if (logoImage != null && logoAnimState > 0) {
                        if (logoFlyFrames <= 0) {
                            canvas.drawImage(logoImage, 190, 215);
                        } else {
                            // 8x8 のタイルごとにずらして描画
                            for (int i = 0; i < logoPieceCount; i++) {
                                canvas.drawRegion(logoImage,
                                    i % columnCount * 8,
                                    i / columnCount * 8,
                                    8,
                                    8,
                                    190 + logoPieceX[i],
                                    215 + logoPieceY[i]);
                            }
                        }
                    }
                } else if (menuPage >= 20) {
                    Sprite logo = imageBank.getSprite(BMP_LOGO);
                    canvas.drawImage(logo, 190, 215);
                    drawMenuOptions();
                }

                Sprite footer = imageBank.getSprite(BMP_FOOTER);
                if (footer != null) {
                    canvas.drawImage(footer, 20, 290);
                }
                drawEffects();
            } else {
                canvas.setAlpha(200);
                canvas.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height, 0);
                canvas.setAlpha(255);
                Sprite menuItems = imageBank.getSprite(105);
                int top = ScreenInfo.height - pausePanelRows * 12 >> 1;
                int frameW = menuItems.getWidth();
                int startX = (pausePanelCols * 12 - frameW >> 1) + 10;
                int startY = top + 24;
                panelDrawer.drawPanel(10, top, pausePanelCols, pausePanelRows, 1, 16);
                if (pausePanelCols >= 17 && pausePanelRows >= 18) {
                    for (int i = 0; i < menuItemCount; i++, startY += MENU_POINT_Y_STEP) {
                        if (i == menuSelection) {
                            // 選択中の項目は拡大して描画
                            canvas.drawFlags = 4096;
                            canvas.setScale(1.1f, 1.1f);
                            canvas.drawRegion(menuItems, 0, i * 27, 113, 27, startX, startY);
                            canvas.drawFlags = 0;
                            drawCursor(startX - 2, startY);
                        } else {
                            canvas.drawRegion(menuItems, 0, i * 27, 113, 27, startX, startY);
                        }
                    }
                }
            }
        }
    }

    private static final int STORY_GAME = 0;

    public final void drawScene() {
        if (this.preHandStep <= 0) {
            return;
        }

        if (this.preHandStep >= 40) {
            drawTable();
            drawWall();
            if (this.preHandStep >= 45 && (this.preHandStep >= 80 || isAllClear())) {
                int[] diceX = {212, 242, 272};
                int[] diceY = {164, 195, 169};
                this.diceNode.resourceId = 3;
                for (int i = 0; i < 3; i++) {
                    this.diceNode.frame = this.dice[i];
                    AssetPath.update(this.diceNode);
                    drawNode(this.diceNode, diceX[i], diceY[i]);
                }
                return;
            }
            return;
        } else if (this.hideScene) {
            return;
        }

        drawTiledBackground();

        if (this.gameMode == STORY_GAME) {
            Sprite sprite = imageBank.getSprite(63);
            canvas.drawImage(sprite, 0, 6);
            sprite = imageBank.getSprite(75);
            canvas.drawImage(sprite, 400, 10);
            if (this.levelIndex < 9) {
                drawNumber(430, 12, this.levelIndex + 1, 4, 0);
            } else {
                drawNumber(422, 12, this.levelIndex + 1, 4, 0);
            }
        } else {
            Sprite sprite = imageBank.getSprite(64);
            canvas.drawImage(sprite, 0, 6);
        }

        Sprite sprite = imageBank.getSprite(135);
        canvas.drawImage(sprite, 408, 35);
        sprite = imageBank.getSprite(133);
        canvas.drawFrame(sprite, MahjongEngine.roundCounter & 3, 15, 15, 414, 37);
        // Players are drawn in seat order 2, 3, 1, 0.
        int[] seatOrder =  {2, 3, 1, 0};
        for (int i = 0; i < this.playerCount; i++) {
            Character character = this.units[seatOrder[i]];
            int x = GameData.seatX[seatOrder[i]];
            int y = GameData.seatY[seatOrder[i]];
            if (this.firstHand) {
                // A wind index of -1 is passed while firstHand is set.
                drawActor(character.actor, x, y, -1, 0, 3);
            } else {
                drawActor(character.actor, x, y, character.profile.windIndex, 0, 3);
            }
        }

        if (this.preHandStep >= 11 && this.preHandStep < 25 && this.firstHand) {
            sprite = imageBank.getSprite(BMP_WIND_ICONS);
            for (int i = 0; i < 4; i++) {
                canvas.drawFrame(sprite, i, 12, 12, i * 16 + 210, 105);
            }
        }

        if (this.preHandStep >= 15 && this.firstHand) {
            int[] diceX = {212, 242, 272};
            int[] diceY = {164, 195, 169};
            this.diceNode.resourceId = 3;
            for (int i = 0; i < 3; i++) {
                this.diceNode.frame = this.dice[i];
                AssetPath.update(this.diceNode);
                drawNode(this.diceNode, diceX[i], diceY[i]);
            }
        }

        if ((this.preHandStep >= 25 || !this.firstHand) && isAllClear()) {
            sprite = imageBank.getSprite(BMP_WIND_ICONS);
            for (int i = 0; i < 4; i++) {
                canvas.drawFrame(sprite, this.units[i].profile.windIndex, 12, 12, GameData.seatX[i] + 65, GameData.seatY[i] + 26);
            }
            if (this.preHandStep >= 25) {
                sprite = imageBank.getSprite(BMP_DEALER_MARK);
                canvas.drawImage(sprite, GameData.seatX[MahjongEngine.dealerSeat] + 5, GameData.seatY[MahjongEngine.dealerSeat] + 26);
            }
        }
        // Centered panel with its two buttons.
        if (this.preHandStep < 35 || this.preHandStep > 36) {
            return;
        }
        int panelX = (ScreenInfo.width - 288) >> 1;
        int panelY = (ScreenInfo.height - 144) >> 1;
        panelDrawer.drawPanel(panelX, panelY, 24, 12, 1, 16);
        sprite = imageBank.getSprite(96);
        canvas.drawImage(sprite, ((288 - sprite.getWidth()) >> 1) + panelX, panelY + 16);
        AssetPath.update(sprites[0]);
        drawNode(sprites[0], panelX + 24, panelY + 72);
        AssetPath.update(sprites[1]);
        drawNode(sprites[1], panelX + 24 + 137, panelY + 72);
    }

    public final void loadFrames() {
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[0][i] = imageBank.getSprite(149 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[1][i] = imageBank.getSprite(154 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[2][i] = imageBank.getSprite(159 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[3][i] = imageBank.getSprite(164);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[4][i] = imageBank.getSprite(169 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[5][i] = imageBank.getSprite(174);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[6][i] = imageBank.getSprite(179 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[7][i] = imageBank.getSprite(184);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[8][i] = imageBank.getSprite(189 + i);
        }
        for (int i = 0; i < 5; i++) {
            tileFaceSheets[9][i] = imageBank.getSprite(174);
        }

        images[0] = imageBank.getSprite(209);
        images[1] = imageBank.getSprite(174);
        images[2] = imageBank.getSprite(210);
        images[3] = imageBank.getSprite(164);
        images[4] = imageBank.getSprite(211);
        images[5] = imageBank.getSprite(174);
        images[6] = imageBank.getSprite(212);
        images[7] = imageBank.getSprite(184);
        images[8] = imageBank.getSprite(211);
        images[9] = imageBank.getSprite(174);

        // Rows 0 to 9 of tileSrcX need at least 10 entries each, and tileFaceSheets needs 10 rows of
        // 5.
        for (int i = 0; i < 10; i++) {
            tileSrcX[0][i] = 24*i;
            tileSrcX[1][i] = 24*i;
            tileSrcX[2][i] = 24*i;
            tileSrcX[3][i] = 0;
        }
        tileWidths[0] = 24;
        tileHeights[0] = 40;
        tileWidths[1] = 24;
        tileHeights[1] = 40;
        tileWidths[2] = 24;
        tileHeights[2] = 24;
        tileWidths[3] = 12;
        tileHeights[3] = 33;

        for (int i = 0; i < 10; i++) {
            tileSrcX[4][i] = 17*i;
            tileSrcX[5][i] = 17*i;
            tileSrcX[6][i] = 24*i;
            tileSrcX[7][i] = 0;
            tileSrcX[8][i] = 17*i;
            tileSrcX[9][i] = 17*i;
        }
        tileWidths[4] = 17;
        tileHeights[4] = 35;
        tileWidths[5] = 17;
        tileHeights[5] = 35;
        tileWidths[6] = 24;
        tileHeights[6] = 24;
        tileWidths[7] = 12;
        tileHeights[7] = 33;
        tileWidths[8] = 17;
        tileHeights[8] = 35;
        tileWidths[9] = 17;
        tileHeights[9] = 35;

        shiftX[2] = -tileWidths[2];
        shiftY[2] = 0;
        shiftX[3] = -tileWidths[3];
        shiftY[3] = 0;
    }

    public final boolean updateWall() {
        switch (this.dealState) {
            case 10:
                this.upperEnd++;
                this.lowerStart--;
                soundPlayer.playSound(25);
                if (this.lowerStart <= 0) {
                    this.lowerStart = 0;
                    this.upperEnd = 14;
                    this.dealState = 100;
                }
                break;
            case 20:
                Character character = this.units[this.currentSeat];
                DiscardState hand = character.hand;
                int tileX;
                if (MahjongEngine.dealerSeat == 1) {
                    if (this.upperStart >= 14) {
                        tileX = this.lowerWallX[this.lowerStart];
                        this.upperStart = 14;
                        this.lowerStart += 2;
                    } else {
                        tileX = this.upperWallX[this.upperStart];
                        this.upperStart += 2;
                    }
                } else if (this.lowerEnd <= 0) {
                    this.upperEnd -= 2;
                    tileX = this.upperWallX[this.upperEnd];
                } else {
                    this.lowerEnd -= 2;
                    tileX = this.lowerWallX[this.lowerEnd];
                }
                int index = 0;
                while (index < 4) {
                    Effect motion = new Effect();
                    motion.flags = 2;
                    motion.seat = (byte) this.currentSeat;
                    motion.layer = 2;
                    motion.face = 1;
                    motion.x = tileX + ((index & 1) * 17);
                    // The source row matches the wall rows drawn by drawWall: upper at
                    // 103/110 and lower at 167/174. The dice total and the dealer seat choose
                    // which row is drawn from.
                    if (MahjongEngine.dealerSeat == 1) {
                        if (MahjongEngine.diceTotal >= 6) {
                            motion.y = 167 + ((index >> 1) * 7);
                        } else {
                            motion.y = 103 + ((index >> 1) * 7);
                        }
                    } else if (MahjongEngine.diceTotal >= 6) {
                        motion.y = 103 + ((index >> 1) * 7);
                    } else {
                        motion.y = 167 + ((index >> 1) * 7);
                    }
                    motion.frames = 5;
                    motion.targetX = character.baseX + ((hand.tileCount + index) * character.stepX);
                    motion.targetY = character.baseY + ((hand.tileCount + index) * character.stepY);
                    motion.velocityX = (((motion.targetX - motion.x) << 10) / 5);
                    motion.velocityY = (((motion.targetY - motion.y) << 10) / 5);
                    addEffect(motion);
                    index++;
                }
                soundPlayer.playSound(26);
                this.dealState = 25;
                break;
            case 25:
                this.dealState = 20;
                return true;
            case 100:
                return true;
            default:
                break;
        }
        return false;
    }

    public final void drawWall() {
        if (this.dealState <= 0) {
            return;
        }

        int i = this.upperStart;
        while (i < this.upperEnd) {
            if (i >= 0 && i < this.upperWallX.length) {
                int tileX = this.upperWallX[i];
                drawCard(1, tileX, 110, 2, 2);
                drawCard(1, tileX, 103, 2, 2);
            }
            i++;
        }
        i = this.lowerStart;
        while (i < this.lowerEnd) {
            if (i >= 0 && i < this.lowerWallX.length) {
                int tileX = this.lowerWallX[i];
                drawCard(1, tileX, 174, 2, 2);
                drawCard(1, tileX, 167, 2, 2);
            }
            i++;
        }
    }

    public final void takeClaimedTile(Character player, int piece, int action) {
        this.tileMoveStep = action;
        this.actionTile = piece;
        this.activePlayer = player;
        int count = this.discardCount;
        if (count >= 0 && count <= this.discardPile.length && --count >= 0) {
            if (piece != this.discardPile[count]) {
                this.tileMoveStep = 100;
                return;
            }
            this.discardCount = count;
        }
    }

    public final boolean updateAction() {
        Character player = this.activePlayer;
        switch (this.tileMoveStep) {
            case 0:
                break;
            case 10:
                if (this.actionTile <= 37) {
                    Effect motion = new Effect();
                    DiscardState hand = player.hand;
                    motion.flags = 6;
                    motion.seat = (byte) this.currentSeat;
                    motion.layer = 0;
                    motion.face = (byte) this.actionTile;
                    motion.frames = 4;
                    motion.x = player.baseX + (((hand.meldCount * player.stepX) * 3) + (hand.cursor * player.stepX));
                    motion.y = player.baseY + (((hand.meldCount * player.stepY) * 3) + (hand.cursor * player.stepY));
                    if (this.currentSeat == 1) {
                        motion.y = player.baseY;
                    }
                    motion.targetX = ((ScreenInfo.width - 272) / 2) + ((this.discardCount % 16) * 17);
                    motion.targetY = 98 + ((this.discardCount / 16) * 35);
                    motion.velocityX = (((motion.targetX - motion.x) << 10) / 4);
                    motion.velocityY = (((motion.targetY - motion.y) << 10) / 4);
                    addEffect(motion);
                    soundPlayer.playSound(26);
                    this.tileMoveStep = 20;
                    return false;
                }
                this.tileMoveStep = 100;
                return false;
            case 20:
                if (isAllClear()) {
                    this.discardPile[this.discardCount] = this.actionTile;
                    this.discardCount++;
                    this.tileMoveStep = 100;
                }
                return false;
            case 50:
                Effect motion = new Effect();
                DiscardState hand = player.hand;
                motion.flags = 2;
                motion.seat = (byte) this.currentSeat;
                motion.layer = 0;
                motion.face = (byte) this.actionTile;
                motion.frames = 3;
                motion.x = ((ScreenInfo.width - 272) / 2) + ((this.discardCount % 16) * 17);
                motion.y = 98 + ((this.discardCount / 16) * 35);
                motion.targetX = player.baseX + (((hand.meldCount * player.stepX) * 3) + (hand.tileCount * player.stepX));
                motion.targetY = player.baseY + (((hand.meldCount * player.stepY) * 3) + (hand.tileCount * player.stepY));
                motion.velocityX = (((motion.targetX - motion.x) << 10) / 3);
                motion.velocityY = (((motion.targetY - motion.y) << 10) / 3);
                addEffect(motion);
                this.tileMoveStep = 55;
                return false;
            case 55:
                if (isAllClear()) {
                    this.tileMoveStep = 100;
                }
                return false;
            case 100:
                break;
            default:
                return false;
        }
        if (player == null) {
            return true;
        }
        Actor actor = player.actor;
        actor.frame = actor.defaultFrame;
        player.hand.cursor = player.hand.tileCount - 1;
        return true;
    }

    public final void startAction(Character player, int piece, boolean validate) {
        this.tileMoveStep = 10;
        this.actionTile = piece;
        this.activePlayer = player;
        if (validate && !this.engine.discard(piece)) {
            this.tileMoveStep = 100;
        }
    }

    public final void resetGame() {
        this.tileMoveStep = 0;
        this.actionTile = 0;
        this.dice[0] = 0;
        this.dice[1] = 0;
        this.dice[2] = 0;
        // Must run before the loop, which reads MahjongEngine.players and playerProfiles.
        this.engine.newHand();
        for (int i = 0; i < this.playerCount; i++) {
            this.units[i].hand = MahjongEngine.players[i];
            this.units[i].profile = MahjongEngine.playerProfiles[i];
            this.units[i].state = 0;
            this.units[i].waitTimer = 0;
            this.units[i].animFrame = 0;
            this.units[0].direction = 1;
            this.units[1].direction = 1;
            this.units[2].direction = 3;
            this.units[3].direction = 1;
            this.units[i].actor.overlayAnim.frame = 0;
            this.units[i].baseX = GameData.baseX[i];
            this.units[i].baseY = GameData.baseY[i];
            this.units[i].handX = GameData.handX[i];
            this.units[i].handY = GameData.handY[i];
            this.units[i].meldX = GameData.meldX[i];
            this.units[i].meldY = GameData.meldY[i];
            this.units[i].stepX = GameData.stepX[i];
            this.units[i].stepY = GameData.stepY[i];
            this.units[i].gapX = GameData.meldStepX[i];
            this.units[i].gapY = GameData.meldStepY[i];
        }
        this.discardCount = 0;
        for (int i = 0; i < this.discardPile.length; i++) {
            this.discardPile[i] = 0;
        }
    }

    /**
     * Advances the turn state machine of the seat that currently has the turn:
     * dealing, flower replacement, the first draw, claims, discards and the end of a hand.
     */
    public final void updateTurn() {
        ActionResult action = menu;
        Character player = units[currentSeat];
        Actor actor = player.actor;
        DiscardState hand = player.hand;
        for (int i = 0; i < playerCount; i++) {
            Actor other = units[i].actor;
            int flags = other.flags;
            if ((0x20000 & flags) != 0) {
                if ((FrameTimer.flags & 0x1000000) != 0) {
                    other.overlayAnim.frame = 0;
                    other.flags = ~0x20000 & flags;
                    break;
                }
            } else if ((player.actor.flags & 1) != 0 && (0x1000000 & FrameTimer.flags) != 0 && --other.timer <= 0) {
                other.timer = other.interval;
                showUnitSpeech(i, nextRandom(2) + 6);
            }
        }
        switch (player.state) {
            case 0: {
                player.state = 10;
            }
            break;
            case 10: {
                if (updateWall()) {
                    player.state = 20;
                }
            }
            break;
            case 20: {
                int dealt = MahjongEngine.dealCount;
                int seats = engine.seatCount;
                int dealing = 1;
                if (dealt < seats * 4) {
                    int seat;
                    if (seats == 2) {
                        seat = (MahjongEngine.dealerSeat + dealt) & 1;
                        MahjongEngine.activeSeat = seat;
                    } else {
                        seat = (MahjongEngine.dealerSeat + dealt) & 3;
                        MahjongEngine.activeSeat = seat;
                    }
                    MahjongEngine.players[seat].flags |= 0x4000000;
                    MahjongEngine.dealCount = dealt + 1;
                    for (int n = 0; n < 4; n++) {
                        DiscardState dealtHand = MahjongEngine.players[seat];
                        dealtHand.tiles[dealtHand.tileCount++] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        int head = MahjongEngine.wallHead;
                        int next = head + 1;
                        MahjongEngine.wallHead = next;
                        MahjongEngine.wallMarks[head] &= ~1;
                        if (next >= 144) {
                            next -= 144;
                            MahjongEngine.wallHead = next;
                        }
                    }
                } else {
                    for (int n = 0; n < engine.seatCount; n++) {
                        MahjongEngine.players[n].flags &= ~0x4000000;
                    }
                    dealing = 0;
                }
                if (dealing == 0 && (hand.flags & 0x4000000) == 0) {
                    currentSeat = MahjongEngine.activeSeat;
                    for (int n = 0; n < playerCount; n++) {
                        units[n].state = 21;
                    }
                    break;
                }
                if (hand.tileCount < 12) {
                    player.state = 10;
                }
                currentSeat = MahjongEngine.activeSeat;
            }
            break;
            case 21: {
                MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % engine.seatCount;
                currentSeat = MahjongEngine.activeSeat;
                player.state = 22;
            }
            break;
            case 22: {
                for (int n = 0; n < playerCount; n++) {
                    if (units[n].state < 22) {
                        return;
                    }
                }
                if ((hand.flags & 0x800000) == 0) {
                    MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % engine.seatCount;
                    currentSeat = MahjongEngine.activeSeat;
                    return;
                }
                int seat = currentSeat = MahjongEngine.activeSeat;
                int dealer = MahjongEngine.dealerSeat;
                if (seat == dealer) {
                    MahjongEngine.players[dealer].flags |= 0xc8000;
                    for (int n = 0; n < engine.seatCount; n++) {
                        MahjongEngine.players[n].flags &= ~0x4000000;
                    }
                    for (int n = 0; n < 1; n++) {
                        DiscardState dealerHand = MahjongEngine.players[MahjongEngine.dealerSeat];
                        dealerHand.tiles[dealerHand.tileCount++] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        int head = MahjongEngine.wallHead;
                        int next = head + 1;
                        MahjongEngine.wallHead = next;
                        MahjongEngine.wallMarks[head] &= ~1;
                        if (next >= 144) {
                            next -= 144;
                            MahjongEngine.wallHead = next;
                        }
                    }
                }
                for (int n = 0; n < playerCount; n++) {
                    units[n].state = 23;
                }
            }
            break;
            case 23: {
                soundPlayer.playSound(6);
                DiscardState active = MahjongEngine.players[MahjongEngine.activeSeat];
                // Flowers (41-48) are set aside and replaced from the tail of the wall.
                for (int n = 0; n < active.tileCount; n++) {
                    byte tile = active.tiles[n];
                    if (tile >= 41 && tile <= 48) {
                        MahjongEngine.tileCounts[tile]--;
                        active.flowers[active.flowerCount++] = tile;
                        active.tiles[n] = MahjongEngine.wall[MahjongEngine.wallIndex++];
                        MahjongEngine.wallRemaining--;
                        int tail = MahjongEngine.wallTail;
                        if ((tail & 1) != 0) {
                            MahjongEngine.wallMarks[tail] &= ~1;
                            tail -= 3;
                            MahjongEngine.wallTail = tail;
                            if (tail < 0) {
                                tail += 144;
                                MahjongEngine.wallTail = tail;
                            }
                        } else {
                            MahjongEngine.wallTail = tail + 1;
                            MahjongEngine.wallMarks[tail] &= ~1;
                        }
                    }
                    MahjongEngine.sortTiles(active.flowerCount, active.flowers);
                }
                boolean hasFlower = false;
                for (int n = 0; n < active.tileCount; n++) {
                    byte tile = active.tiles[n];
                    if (tile >= 41 && tile <= 48) {
                        hasFlower = true;
                    }
                }
                if (hasFlower) {
                    break;
                }
                MahjongEngine.activeSeat = (MahjongEngine.activeSeat + 1) % engine.seatCount;
                currentSeat = MahjongEngine.activeSeat;
                player.state = 24;
            }
            break;
            case 24: {
                for (int n = 0; n < playerCount; n++) {
                    if (units[n].state < 24) {
                        return;
                    }
                }
                engine.findAllWaits(-2);
                if ((hand.flags & 0x800000) != 0) {
                    soundPlayer.play(1, true, false);
                    player.state = 25;
                    break;
                }
                engine.computeNextAction(action, -1, 0);
                actor.timer = actor.interval;
                player.state = 30;
            }
            break;
            case 25: {
                if ((hand.flags & 0xc8000) != 0) {
                    byte[] kinds = new byte[20];
                    int[] counts = new int[20];
                    int[] indices = new int[20];
                    int result;
                    check: {
                        if (engine.rules[3].enabled) {
                            for (int seat = 0; seat < engine.seatCount; seat++) {
                                DiscardState seatHand = MahjongEngine.players[seat];
                                int kindCount = MahjongEngine.countTileKinds(seatHand.tiles, seatHand.tileCount, kinds, counts);
                                int terminals = 0;
                                for (int n = 0; n < kindCount; n++) {
                                    byte kind = kinds[n];
                                    if (kind == 1 || kind == 9 || kind == 11 || kind == 19
                                            || kind == 21 || kind == 29 || kind >= 31 && kind <= 37) {
                                        terminals++;
                                    }
                                }
                                if (terminals >= 9) {
                                    MahjongEngine.gameEnded = 1;
                                    MahjongEngine.resultPending = 1;
                                    // A result of 0 leads to startHandResult(1) and state 200 below. A
                                    // result of 1 goes on to the action menu.
                                    result = 0;
                                    break check;
                                }
                            }
                        }
                        int seat = 0;
                        search: while (true) {
                            if (seat >= engine.seatCount) {
                                for (int holder = 0; holder < engine.seatCount; holder++) {
                                    if (MahjongEngine.players[holder].flowerCount == 7) {
                                        for (int other = 0; other < engine.seatCount; other++) {
                                            if (MahjongEngine.players[other].flowerCount == 1) {
                                                DiscardState winner = MahjongEngine.players[holder];
                                                winner.winType = 4;
                                                winner.targetSeat = other;
                                                winner.flags |= 0x2041;
                                                break search;
                                            }
                                        }
                                    }
                                }
                                engine.sortHands();
                                for (int n = 0; n < engine.seatCount; n++) {
                                    DiscardState seatHand = MahjongEngine.players[n];
                                    int groups = MahjongEngine.groupTiles(seatHand.tiles, seatHand.tileCount, kinds, counts, indices);
                                    MahjongEngine.clearWin(n);
                                    if ((MahjongEngine.players[n].flags & 0x800000) != 0) {
                                        MahjongEngine.findWaits(n, 0, 0);
                                        MahjongEngine.findWins(n, 0, kinds, counts, groups);
                                    }
                                }
                                for (int n = 0; n < engine.seatCount; n++) {
                                    engine.evaluateSeat(n);
                                }
                                break;
                            }
                            DiscardState seatHand = MahjongEngine.players[seat];
                            if (seatHand.flowerCount == 8) {
                                seatHand.winType = 5;
                                seatHand.targetSeat = 4;
                                seatHand.flags |= 0x2041;
                                break;
                            }
                            seat++;
                        }
                        result = 1;
                    }
                    if (result == 1) {
                        engine.computeNextAction(action, -1, 0);
                        actor.timer = actor.interval;
                        player.state = 30;
                        break;
                    }
                    startHandResult(1);
                    player.state = 200;
                }
            }
            break;
            case 30: {
                int type = action.type;
                if (type == 13) {
                    hand.cursor = hand.tileCount - 1;
                    if (action.option == 64) {
                        if (MahjongEngine.wallRemaining <= 0) {
                            startHandResult(1);
                            player.state = 200;
                            return;
                        }
                        setupHandTouchRegion();
                        player.state = 40;
                    } else {
                        buildMenu(player);
                        player.state = 45;
                    }
                } else if (action.option == 64) {
                    setupHandTouchRegion();
                    player.state = 40;
                } else {
                    if (type == 1) {
                        engine.swapWallTile();
                        DiscardState drawingHand = MahjongEngine.players[MahjongEngine.activeSeat];
                        int remaining = MahjongEngine.wallRemaining;
                        boolean drawn;
                        if (remaining <= 0) {
                            MahjongEngine.gameEnded = 1;
                            MahjongEngine.resultPending = 1;
                            drawn = false;
                        } else {
                            byte tile = MahjongEngine.wall[MahjongEngine.wallIndex++];
                            MahjongEngine.wallRemaining = remaining - 1;
                            int head = MahjongEngine.wallHead;
                            int next = head + 1;
                            MahjongEngine.wallHead = next;
                            MahjongEngine.wallMarks[head] &= ~1;
                            if (next >= 144) {
                                MahjongEngine.wallHead = next - 144;
                            }
                            drawingHand.tiles[drawingHand.tileCount++] = tile;
                            MahjongEngine.recordDraw();
                            int flags = drawingHand.flags | 0xc8000;
                            drawingHand.flags = flags;
                            if ((flags & 0x200000) != 0) {
                                drawingHand.flags = flags | 0x4000;
                                drawingHand.lastDrawn = tile;
                            }
                            engine.sortHands();
                            if (tile >= 41 && tile <= 48) {
                                drawingHand.flags = (drawingHand.flags | 0x4000) & ~0x100000;
                                drawingHand.lastDrawn = tile;
                            } else {
                                MahjongEngine.findWaits(MahjongEngine.activeSeat, 0, 0);
                                byte[] kinds = MahjongEngine.kindBuffer;
                                int[] counts = MahjongEngine.countBuffer;
                                int[] indices = MahjongEngine.indexBuffer;
                                DiscardState current = MahjongEngine.players[MahjongEngine.activeSeat];
                                int groups = MahjongEngine.groupTiles(current.tiles, current.tileCount, kinds, counts, indices);
                                MahjongEngine.clearWin(MahjongEngine.activeSeat);
                                MahjongEngine.findWins(MahjongEngine.activeSeat, 0, kinds, counts, groups);
                            }
                            engine.evaluateSeat(MahjongEngine.activeSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            startHandResult(1);
                            player.state = 200;
                            return;
                        }
                    } else if (type == 2) {
                        engine.swapWallTile();
                        DiscardState drawingHand = MahjongEngine.players[MahjongEngine.activeSeat];
                        int remaining = MahjongEngine.wallRemaining;
                        boolean drawn;
                        if (remaining <= 0) {
                            MahjongEngine.gameEnded = 1;
                            MahjongEngine.resultPending = 1;
                            drawn = false;
                        } else {
                            byte tile = MahjongEngine.wall[MahjongEngine.wallIndex++];
                            MahjongEngine.wallRemaining = remaining - 1;
                            int tail = MahjongEngine.wallTail;
                            if ((tail & 1) != 0) {
                                MahjongEngine.wallMarks[tail] &= ~1;
                                int next = tail - 3;
                                MahjongEngine.wallTail = next;
                                if (next < 0) {
                                    MahjongEngine.wallTail = next + 144;
                                }
                            } else {
                                MahjongEngine.wallTail = tail + 1;
                                MahjongEngine.wallMarks[tail] &= ~1;
                            }
                            drawingHand.tiles[drawingHand.tileCount++] = tile;
                            MahjongEngine.recordDraw();
                            int flags = drawingHand.flags | 0xc8000;
                            drawingHand.flags = flags;
                            if ((flags & 0x200000) != 0) {
                                drawingHand.flags = flags | 0x4000;
                                drawingHand.lastDrawn = tile;
                            }
                            engine.sortHands();
                            if (tile >= 41 && tile <= 48) {
                                drawingHand.flags = (drawingHand.flags | 0x4000) & ~0x100000;
                                drawingHand.lastDrawn = tile;
                            } else {
                                if (MahjongEngine.ruleMode != 3) {
                                    MahjongEngine.findWaits(MahjongEngine.activeSeat, 0, 1);
                                }
                                byte[] kinds = MahjongEngine.kindBuffer;
                                int[] counts = MahjongEngine.countBuffer;
                                int[] indices = MahjongEngine.indexBuffer;
                                DiscardState current = MahjongEngine.players[MahjongEngine.activeSeat];
                                int groups = MahjongEngine.groupTiles(current.tiles, current.tileCount, kinds, counts, indices);
                                MahjongEngine.clearWin(MahjongEngine.activeSeat);
                                MahjongEngine.findWins(MahjongEngine.activeSeat, 0, kinds, counts, groups);
                            }
                            engine.evaluateSeat(MahjongEngine.activeSeat);
                            drawn = true;
                        }
                        if (!drawn) {
                            startHandResult(1);
                            player.state = 200;
                            return;
                        }
                    } else if (type == 3) {
                        int claimMask = action.param;
                        boolean claimed = false;
                        boolean stackTaken = false;
                        int sourceSeat = 0;
                        for (int seat = 0; seat < engine.seatCount; seat++) {
                            DiscardState winner = MahjongEngine.players[seat];
                            int flags = winner.flags;
                            if ((flags & 1) != 0 && (1 << seat & claimMask) != 0) {
                                winner.flags = flags | 0x1000000;
                                int target = winner.targetSeat;
                                if (target == 4) {
                                    for (int other = 0; other < engine.seatCount; other++) {
                                        if (other != seat) {
                                            MahjongEngine.players[other].flags |= 0x2000000;
                                        }
                                    }
                                } else {
                                    MahjongEngine.players[target].flags |= 0x2000000;
                                    sourceSeat = target;
                                }
                                switch (winner.winType) {
                                    case 0: {
                                        winner.flags |= 0x40000;
                                        if (winner.targetSeat != 4) {
                                            byte tile;
                                            if (stackTaken) {
                                                tile = MahjongEngine.discardPile[MahjongEngine.discardTop];
                                            } else {
                                                tile = MahjongEngine.discardPile[--MahjongEngine.discardTop];
                                                stackTaken = true;
                                            }
                                            winner.tiles[winner.tileCount++] = tile;
                                        }
                                    }
                                    break;
                                    case 1: {
                                        winner.flags |= 0x40000;
                                        DiscardState source = MahjongEngine.players[sourceSeat];
                                        winner.tiles[winner.tileCount++] = source.addedKans[source.addedKanCount - 1];
                                    }
                                    break;
                                    case 2: {
                                        winner.flags |= 0x40000;
                                    }
                                    break;
                                    case 3: {
                                        winner.flags &= ~0x40000;
                                        winner.tileCount = 0;
                                        for (int n = 0; n < winner.meldCount; n++) {
                                            if (winner.meldTypes[n] >= 2) {
                                                for (int m = n + 1; m < winner.meldCount; m++) {
                                                    winner.meldTiles[m - 1] = winner.meldTiles[m];
                                                    winner.meldTypes[m - 1] = winner.meldTypes[m];
                                                }
                                                winner.meldCount--;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                    case 4: {
                                        winner.flags |= 0x40000;
                                        for (int n = 0; n < 7; n++) {
                                            winner.tiles[n] = winner.flowers[n];
                                        }
                                        winner.tiles[7] = MahjongEngine.players[sourceSeat].flowers[0];
                                        winner.tileCount = 8;
                                        winner.meldCount = 0;
                                    }
                                    break;
                                    case 5: {
                                        winner.flags &= ~0x40000;
                                        for (int n = 0; n < 8; n++) {
                                            winner.tiles[n] = winner.flowers[n];
                                        }
                                        winner.tileCount = 8;
                                        winner.meldCount = 0;
                                    }
                                    break;
                                    default:
                                        break;
                                }
                                claimed = true;
                            }
                        }
                        if (claimed) {
                            engine.scoreWinners();
                            for (int n = 0; n < playerCount; n++) {
                                if ((units[n].hand.flags & 0x1000000) != 0) {
                                    currentSeat = n;
                                    break;
                                }
                            }
                            int seat = currentSeat;
                            Character winnerPlayer = units[seat];
                            DiscardState winnerHand = winnerPlayer.hand;
                            if (seat == 0) {
                                int target = winnerHand.targetSeat;
                                if (target == 4) {
                                    showUnitSpeech(nextRandom(3) + 1, 11);
                                } else {
                                    showUnitSpeech(target, 8);
                                    takeClaimedTile(winnerPlayer, winnerHand.winTile, 50);
                                }
                            } else if (winnerHand.targetSeat == 4) {
                                showUnitSpeech(seat, 5);
                            } else {
                                showUnitSpeech(seat, 4);
                                takeClaimedTile(winnerPlayer, winnerHand.winTile, 50);
                            }
                            startHandResult(0);
                            addUnitIcons(currentSeat, 5);
                            winnerPlayer.state = 200;
                            return;
                        }
                    } else {
                        if (type == 5) {
                            int tile = action.param;
                            for (int n = 0; n < engine.seatCount && (MahjongEngine.players[n].flags & 0x200000) == 0; n++) {
                            }
                            DiscardState discarder = MahjongEngine.players[MahjongEngine.activeSeat];
                            boolean discarded = engine.discard(tile);
                            if (discarded) {
                                int flags = discarder.flags;
                                if ((0x100000 & flags) != 0 && (flags & 0x200000) == 0) {
                                    boolean earlyRule = engine.rules[9].enabled;
                                    if (earlyRule || engine.rules[10].enabled) {
                                        discarder.flags = 0x200000 | flags;
                                        if (earlyRule && MahjongEngine.discardTop <= 9) {
                                            int melds = 0;
                                            int seats;
                                            for (int n = 0; n < (seats = engine.seatCount); n++) {
                                                DiscardState seatHand = MahjongEngine.players[n];
                                                melds += seatHand.addedKanCount + seatHand.exposedCount + seatHand.concealedCount;
                                            }
                                            if (melds == 0) {
                                                discarder.earlyWinType = 1;
                                                if (MahjongEngine.discardTop <= seats + 1) {
                                                    discarder.earlyWinType = 2;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!discarded) {
                                startHandResult(1);
                                player.state = 200;
                                return;
                            }
                            if ((hand.flags & 0x200000) != 0) {
                                addUnitIcons(action.seat, 4);
                            }
                            startAction(player, action.param, false);
                            player.state = 50;
                            return;
                        }
                        if (type == 6) {
                            if (!engine.kan(action.param)) {
                                startHandResult(1);
                                player.state = 200;
                                return;
                            }
                            int from = action.seat;
                            if (from != 0) {
                                showUnitSpeech(from, 3);
                            }
                            DiscardState claimer = player.hand;
                            if (claimer.meldTypes[claimer.meldCount - 1] > 0) {
                                takeClaimedTile(player, action.param, 100);
                            }
                            addUnitIcons(action.seat, 3);
                            player.state = 60;
                            return;
                        }
                        if (type == 7) {
                            engine.pon();
                            int from = action.seat;
                            if (from != 0) {
                                showUnitSpeech(from, 2);
                            } else {
                                showUnitSpeech(action.fromSeat, 10);
                            }
                            takeClaimedTile(player, action.param, 100);
                            addUnitIcons(action.seat, 2);
                            player.state = 60;
                            return;
                        }
                        if (type == 8) {
                            if (!engine.chi(action.param)) {
                                player.state = 100;
                                return;
                            }
                            int from = action.seat;
                            if (from != 0) {
                                showUnitSpeech(from, 1);
                            } else {
                                showUnitSpeech(action.fromSeat, 9);
                            }
                            takeClaimedTile(player, hand.winTile, 100);
                            addUnitIcons(action.seat, 1);
                            player.state = 60;
                            return;
                        }
                        if (type == 0) {
                            startAction(player, action.param, true);
                            player.state = 50;
                            return;
                        }
                    }
                    player.state = 100;
                }
            }
            break;
            case 50: {
                if (updateAction()) {
                    CharacterStats stats = player.profile;
                    // For a human seat, flag 4 without 0x200000 opens the menu with option 4. For
                    // a computer seat, the same condition lets the engine declare ting
                    // (declareTing) based on a random roll.
                    if (!stats.isComputer) {
                        int flags = hand.flags;
                        if ((flags & 0x200000) == 0 && (flags & 4) != 0) {
                            action.option = 4;
                            buildMenu(player);
                            player.state = 45;
                            return;
                        }
                    } else {
                        int flags = hand.flags;
                        if ((flags & 0x200000) == 0 && (flags & 4) != 0 && stats.chance > 0 && nextRandom(100) <= player.profile.chance) {
                            engine.declareTing(hand);
                            if ((hand.flags & 0x200000) != 0) {
                                addUnitIcons(currentSeat, 4);
                            }
                        }
                    }
                    player.state = 100;
                }
            }
            break;
            case 60: {
                if (updateAction()) {
                    player.state = 100;
                }
            }
            break;
            case 100: {
                engine.computeNextAction(action, -1, 0);
                player.state = 30;
                int seat = currentSeat = action.seat;
                units[seat].state = 30;
            }
            break;
            case 200: {
                if (updateAction()) {
                    // screenId is set only after the ending action has finished.
                    screenId = 100;
                }
            }
            break;
            default:
                break;
        }
    }

    public final int nextRandom(int n) {
        return (random.nextInt() & Integer.MAX_VALUE)%n;
    }

    /**
     * Record layout is a header int, seven ints, then per-actor and per-unit blocks; any reader
     * must follow this exact field order. With no actors and no units the record is 36 bytes.
     * Errors are only printed, so a failed save leaves no record.
     */
    public final void saveGame(int slot)
    {
        try
        {
            byte[] data = new byte[8192];
            int offset = 0;

            InputState.openRecord("save_73-" + slot);
            // the first int is overwritten with the record length at the end
            InputState.writeInt(0, data, offset);
            offset += 4;
            InputState.writeInt(levelIndex, data, offset);
            offset += 4;
            InputState.writeInt(playerActorId, data, offset);
            offset += 4;
            InputState.writeInt(chapter, data, offset);
            offset += 4;
            InputState.writeInt(MahjongEngine.basePoints, data, offset);
            offset += 4;
            InputState.writeInt(MahjongEngine.pointMultiplier, data, offset);
            offset += 4;
            InputState.writeInt(MahjongEngine.roundCounter, data, offset);
            offset += 4;
            InputState.writeInt(actorCount, data, offset);
            offset += 4;

            // actorCount sets how many enemy blocks follow; each block ends with a length-prefixed
            // values list.
            for (int i = 0; i < actorCount; i++)
            {
                Actor enemy = actors[i];

                InputState.writeInt(enemy.flags, data, offset);
                offset += 4;
                InputState.writeInt(enemy.rank, data, offset);
                offset += 4;
                InputState.writeInt(enemy.progress, data, offset);
                offset += 4;

                InputState.writeInt(enemy.values.length, data, offset);
                offset += 4;

                for (int j = 0; j < enemy.values.length; j++) {
                    InputState.writeInt(enemy.values[j], data, offset);
                    offset += 4;
                }
            }

            InputState.writeInt(playerCount, data, offset);
            offset += 4;

            for (int i = 0; i < playerCount; i++)
            {
                Character unit = units[i];
                InputState.writeInt(unit.actor.id, data, offset);
                offset += 4;
                InputState.writeInt(unit.actor.rank, data, offset);
                offset += 4;
                InputState.writeInt(unit.actor.progress, data, offset);
                offset += 4;
                InputState.writeInt(unit.actor.counter, data, offset);
                offset += 4;
                InputState.writeInt(unit.actor.subCounter, data, offset);
                offset += 4;
                InputState.writeInt(unit.profile.windIndex, data, offset);
                offset += 4;
                InputState.writeInt(unit.profile.points, data, offset);
                offset += 4;
            }

            if( offset<8192 )
            {
                InputState.writeInt(offset, data, 0);
                InputState.writeRecord(offset, data);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Shows the saving panel for dataScreenStep 50..59 and the board preview for the rest of 20..79 except
     * 60 when saveSize is nonzero. Other cases in that range show the no-save panel. Outside
     * it, the loading panel shows until dataReady.
     */
    public final void drawDataStatus() {
        drawTiledBackground();

        if ( dataScreenStep >= 20 && dataScreenStep < 80 )
        {
            if ( dataScreenStep >= 50 && dataScreenStep < 60 )
            {
                int x = ScreenInfo.width - 180 >> 1;
                int y = ScreenInfo.height - 60 >> 1;

                String text = "資料儲存中...";

                panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
                canvas.drawString(text, ScreenInfo.width-ScreenInfo.textWidth(text)>>1, y + 20, 0xFFFFFF, 0);
                return;
            }

            if ( dataScreenStep != 60 && saveSize != 0 )
            {
                if ( dataScreenStep >= 20 )
                {
                    drawTiledBackground();

                    Sprite sprite = imageBank.getSprite(75);
                    canvas.drawImage(sprite, 10, 15);

                    if (levelIndex < 9)
                    {
                        drawNumber(40, 17, levelIndex + 1, 4, 0);
                    }
                    else
                    {
                        drawNumber(32, 17, levelIndex + 1, 4, 0);
                    }

                    sprite = imageBank.getSprite(135);
                    canvas.drawImage(sprite, 18, 40);

                    sprite = imageBank.getSprite(133);
                    canvas.drawFrame(sprite, MahjongEngine.roundCounter & 3, 15, 15, 24, 42);

                    // draw order of the four seats
                    int[] map = {2, 3, 1, 0};
                    // map has four entries, so playerCount must not exceed 4 here.
                    for ( int i = 0 ; i < playerCount ; i++ )
                    {
                        Character unit = units[map[i]];
                        int x = GameData.seatX[map[i]];
                        int y = GameData.seatY[map[i]];
                        Actor actor = unit.actor;
                        actor.overlayAnim.frame = 6;
                        drawActor(
                                actor,
                                x,
                                y,
                                unit.profile.windIndex,
                                0, 3
                                );
                    }
                }
                return;
            }

            int x = ScreenInfo.width - 180 >> 1;
            int y = ScreenInfo.height - 60 >> 1;
            String text = "沒有存檔資料...";
            panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
            canvas.drawString(text, ScreenInfo.width-ScreenInfo.textWidth(text)>>1, y + 20, 0xFFFFFF, 0);
            return;
        }

        if ( !dataReady )
        {
            int x = ScreenInfo.width - 180 >> 1;
            int y = ScreenInfo.height - 60 >> 1;
            String text = "資料讀取中...";
            panelDrawer.drawPanel(x, y, 15, 5, 1, 0x10);
            canvas.drawString(text, ScreenInfo.width-ScreenInfo.textWidth(text)>>1, y + 20, 0xFFFFFF, 0);
        }
    }

    public final void handleOpponentSelectInput() {
        int clickedIndex=0;
        switch (opponentSelectStep) {
            case 20:

                if (input.isClicked(54)) {
                    soundPlayer.playSound(22);
                    FrameTimer.start(100);
                    opponentSelectStep = 90;
                    break;
                }

                boolean pressedAgain=false;
                for (int i=0;i<7;i++)
                {
                    if ( input.isClicked(buttonIds[i])) {
                        clickedIndex=i;
                        if (opponentCursor != clickedIndex)
                        {
                            soundPlayer.playSound(21);
                            opponentCursor = clickedIndex;
                        }
                        else
                        {
                            pressedAgain=true;
                        }
                        break;
                    }
                }

                if ( pressedAgain )
                {
                    // pressing a selected entry again removes it from the list
                    for (int i=1;i<lineupSize;i++)
                    {
                        if ( lineup[i]==opponentCursor+2 )
                        {
                            lineup[i] = 0;

                            for ( int j = i ; j < lineupSize-1 ; j++ )
                            {
                                lineup[j]  = lineup[j+1];
                            }

                            lineupSize--;
                            if (lineupSize<0)
                                lineupSize=1;
                            lineup[lineupSize]  = 0;
                            return;
                        }
                    }

                    soundPlayer.playSound(22);
                    lineup[lineupSize]=clickedIndex+2;
                    lineupSize++;
                    if ( lineupSize>=4 )
                    {
                        int x = (ScreenInfo.width - 288 >> 1);
                        int y = (ScreenInfo.height - 144 >> 1);
                        ButtonRegion region = new ButtonRegion();
                        input.clearRegions();
                        x += 24;
                        y += 72;
                        region.reset();
                        region.flags = Integer.MIN_VALUE;
                        region.id = buttonIds[0];
                        region.x = x-10;
                        region.y = y-20;
                        region.width = 115;
                        region.height = 100;
                        region.linkMode = 1;
                        region.size = buttonIds[1];
                        region.centerX = x;
                        region.centerY = y;
                        input.addRegion(region);
                        x += 137;
                        region.reset();
                        region.flags = Integer.MIN_VALUE;
                        region.id = buttonIds[1];
                        region.x = x-10;
                        region.y = y-20;
                        region.width = 115;
                        region.height = 100;
                        region.linkMode = 1;
                        region.size = buttonIds[3];
                        region.centerX = x;
                        region.centerY = y;
                        input.addRegion(region);
                        opponentSelectStep = 30;
                    }
                }

            break;

            case 30:

                if ( input.isClicked(buttonIds[0]) )
                {
                    soundPlayer.playSound( 22 );
                    if (gameMode==0)
                       opponentSelectStep = 100;
                    else {
                        levelIndex=0;
                        // lineup[0] is 1 after a reset, so playerActorId is at least 1 and playerActorId-1
                        // indexes actors.
                        playerActorId=lineup[0];
                        for (int i=0;i<actorCount;i++)
                        {
                             actors[i].flags=(actors[i].flags&~0x01)|0x00000002;
                        }
                        actors[playerActorId-1].flags |= 0x00000001;
                        loadStage(lineup,0, false);
                        units[0].actor.flags |= 0x00000001;

                        FrameTimer.start(100);

                        opponentSelectStep = 31;
                    }
                }
                else if ( input.isClicked(buttonIds[1]) )
                {
                    soundPlayer.playSound( 21 );
                    for( int i = 0 ; i < lineup.length ; i++ )
                    {
                        lineup[i] =  0;
                    }
                    lineup[0] = 1;
                    lineupSize=1;
                    FrameTimer.start(100);
                    opponentSelectStep = 32;
                }

                break;
        }
    }

    /**
     * Returns true only when state 100 completes, which also rewinds opponentSelectStep to 0 for the next
     * run.
     */
    public final boolean updateOpponentSelect() {
        switch (opponentSelectStep) {
            case 0:
                SpriteLoader.clear();
                opponentCursor=0;
                for( int i = 0 ; i < lineup.length ; i++ )
                {
                    lineup[i] =  0;
                }
                lineup[0] = 1;
                lineupSize=1;

                soundPlayer.play(2, true, false);

                fader.start(12);

                opponentSelectStep = 10;
                return false;

            case 10:
                if ( fader.isDone() )
                    opponentSelectStep = 20;
                break;

            case 31:
                if (FrameTimer.isRunning())
                    break;
                input.clearRegions();

                opponentSelectStep = 100;
                break;

            case 32:
                if (FrameTimer.isRunning())
                    break;

                addMenuButtons();

                opponentSelectStep = 20;
                break;

            case 80:
                if (FrameTimer.isRunning())
                    break;
                input.clearRegions();

                opponentSelectStep = 100;
                break;

            // State 90 leaves opponentSelectStep unchanged here, so openMenu must move the flow on.
            case 90:
                if (FrameTimer.isRunning())
                    break;
                openMenu(8, false);
                screenId = 0;
                break;

            case 100:
                setupBetScreen();
                screenId=30;
                opponentSelectStep = 0;
                SpriteLoader.clear();
                SpriteLoader.prepare();
                return true;
        }
        return false;
    }

    public final void onAppStateChanged(int newState) {
        int state = this.appState;
        this.appState = newState;

        switch (newState) {
            case 3:
                break;

            case 2:
                if (state != 2) {
                    if (state == 0) {
                        if (soundPlayer.enabled) {
                            soundPlayer.muted = false;
                            try {
                                soundPlayer.play(soundPlayer.currentTrack, soundPlayer.looping, true);
                            } catch (Exception ex) {
                                // resuming the music is optional
                            }
                        }
                    }

                    textView.setVisibility( View.INVISIBLE );

                    input.resume();
                }
                break;

            case 0:
                if (soundPlayer.enabled) {
                    soundPlayer.muted = true;
                    soundPlayer.pause();
                }
                break;
        }
    }

    public final void loadCharacterStats(Character unit, int param) {

        int row[]=new int[16];
        int bounds[]=new int[4];
        // each entry holds a weight and a row index into the stat table
        byte[][] choices = unit.actor.profilePairs;
        // Cumulative weights start at 1: weights 3 and 5 give bounds 4 and 9, keys 0..8, and keys
        // 0..3 pick the first entry. bounds has four slots, so at most four choices.
        int total=1;
        for ( int i = 0 ; i < choices.length ; i++ )
        {
            bounds[i] = choices[i][0];
            total = total + bounds[i];

            bounds[i]	= total;
        }

        int key = nextRandom(total);
        int rowIndex = 0;

        // An empty choice list leaves rowIndex at 0, selecting row 0.
        for ( int i = 0 ; i < choices.length ; i++ )
        {
            if( key < bounds[i] )
            {
                rowIndex =  choices[i][1];
                break;
            }
        }


        int rowCount = GameData.miscData[GameData.statOffset+2]+256 & 0xFF;
        int offset = GameData.statOffset + 3;
        if ( rowCount > 0 && rowIndex<=rowCount )
        {

            int rowOffset = rowIndex<<4;

            row[0]=GameData.miscData[offset+2+rowOffset]+256 & 0xFF;
            row[1]=GameData.miscData[offset+2+rowOffset+1]+256 & 0xFF;
            row[2]=GameData.miscData[offset+2+rowOffset+2]+256 & 0xFF;
            row[3]=GameData.miscData[offset+2+rowOffset+3]+256 & 0xFF;
            row[4]=GameData.miscData[offset+2+rowOffset+4]+256 & 0xFF;
            row[5]=GameData.miscData[offset+2+rowOffset+5]+256 & 0xFF;
            row[6]=GameData.miscData[offset+2+rowOffset+6];
            row[7]=GameData.miscData[offset+2+rowOffset+7];
            row[8]=GameData.miscData[offset+2+rowOffset+8];
            row[9]=GameData.miscData[offset+2+rowOffset+9];
            row[10]=GameData.miscData[offset+2+rowOffset+10];
            row[11]=GameData.miscData[offset+2+rowOffset+11];
            row[12]=GameData.miscData[offset+2+rowOffset+12]+256 & 0xFF;
            row[13]=GameData.miscData[offset+2+rowOffset+13]+256 & 0xFF;
        }
        else {
            return;
        }



        CharacterStats stats = unit.profile;

        stats.attack = row[1];
        stats.defense = row[2];
        stats.recovery = row[3];
        stats.ap = row[4];
        stats.hp = row[5];
        stats.critical = row[6]+param;
        stats.criticalGuard = row[7]+param;
        stats.accuracy = row[8]+param;
        stats.evasion = row[9]+param;
        stats.power = row[10]+param;
        stats.wallDamage = row[11]-param;
        if ( stats.wallDamage<=0 ) stats.wallDamage=0;

    }


    public final void setupHandTouchRegion() {
        Character unit = units[0];
        if (unit == null)
            return;

        DiscardState hand = unit.hand;
        if (hand == null)
            return;

        int stepX = unit.stepX;
        int stepY = unit.stepY;
        int gapX = unit.gapX;
        int gapY = unit.gapY;

        int x = unit.baseX;
        int y = unit.baseY;
        gapX  = gapX << 1;
        gapY  = gapY << 1;
        for( int i = 0 ; i < hand.meldCount ; i++ )
        {
            int meldType=hand.meldTypes[i];
            if( meldType==0 )
            {
                for(int j=0;j<3;j++,x+=stepX,y+=stepY)
                {
                    drawCard( hand.meldTiles[i], x, y, 0, 2 );
                    if ( j==1 )
                        drawCard( hand.meldTiles[i], x, y-10, 0, 0 );
                }
                x += gapX;
                y += gapY;
            }
            else if( meldType==1 )
            {
                for(int j=0;j<3;j++,x+=stepX,y+=stepY)
                {
                    drawCard( hand.meldTiles[i], x, y, 0, 0 );
                    if ( j==1 )
                        drawCard( hand.meldTiles[i], x, y-10, 0, 0 );
                }
                x += gapX;
                y += gapY;
            }
            else if( meldType==2 )
            {
                for(int j=0;j<3;j++,x+=stepX,y+=stepY)
                {
                    drawCard( hand.meldTiles[i], x, y, 0, 0 );
                }
                x += gapX;
                y += gapY;
            }
            else if( meldType==3 )
            {
                for(int j=0;j<3;j++,x+=stepX,y+=stepY)
                {
                    drawCard( hand.meldTiles[i]+j, x, y, 0, 0 );
                }
                x += gapX;
                y += gapY;
            }
        }

        if ( hand.meldCount > 0 )
        {
            x += gapX;
            y += gapY;
        }

        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        addSideWidget();

        // touch area covering the screen from the last drawn tile onward
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 36;
        region.x = ScreenInfo.originX+x;
        region.y = ScreenInfo.originY+y-20;
        region.width = ScreenInfo.width-x;
        region.height = ScreenInfo.height-y+20;

        input.addRegion(region);
    }

    /**
     * One call per frame. It runs the title menu while menuActive is set, and the in-game screen
     * selected by screenId otherwise.
     */
    public final void update(){
        // reclickedIndex stays -1 unless the selected button is clicked again. change is set only on
        // frames where a dialog closes, the board grows or a picker finishes.
        int reclickedIndex=-1;int change=0;
        panelDrawer.tick();

        if(menuActive){
            if(menuPage!=PAGE_INFO&&menuPage!=60&&menuPage!=70){
                int confirmed=0;
                // a confirmed choice is held for a few frames before it is acted on
                if(confirmStep>=80&&++confirmFrames[menuSelection]>5){
                    confirmFrames[menuSelection]=0;
                    confirmStep=0;
                    confirmed=1;
                }else{
                    for(int j = 0; j < menuItemCount; j++) {
                        if(input.isClicked(buttonIds[j])) {
                            if(menuSelection == j) {
                                reclickedIndex = j;
                                break;
                            } else {
                                soundPlayer.playSound(23);
                                menuSelection = j;
                                break;
                            }
                        }
                    }
                    if(reclickedIndex == menuSelection) {
                        soundPlayer.playSound(24);
                        confirmStep=80;
                    }
                }
                if(confirmed==1){
                    // The title menu has five entries, the pause menu four, so the same index
                    // means a different action.
                    if(titleMenu){
                        switch(menuSelection){
                            case 0:
                                updateAdBanner(1);
                                gameMode=0;
                                levelIndex=0;
                                loadStage(null,0,true);
                                animTick=0;
                                menuPage=80;
                                break;
                            case 1:
                                updateAdBanner(1);
                                gameMode=1;
                                levelIndex=0;
                                loadStage(null,0,true);
                                animTick=0;
                                menuPage=80;
                                break;
                            case 2:
                                // screenId is stored in returnScreenId before it is replaced by 300.
                                returnScreenId=screenId;
                                dataReady=false;
                                saveSize = 0;dialogCount = 0;
                                input.clearRegions();
                                dataScreenStep = 0;
                                openMenu(8,false);
                                screenId=300;
                                break;
                            case 3:
                                openVolumeDialog();
                                menuPage = 60;
                                break;
                            case 4:
                                ButtonRegion region = new ButtonRegion();
                                input.clearRegions();
                                region.reset();
                                region.flags =Integer.MIN_VALUE;
                                region.id = 30;
                                region.x = 348 + ScreenInfo.originX - 20;
                                region.y = (ScreenInfo.originY + ScreenInfo.height - 45)
                                        - 20;
                                region.width = 150;
                                region.height = 70;
                                region.linkMode = 1;
                                region.size = 36;
                                region.centerX = 348 + ScreenInfo.originX;
                                region.centerY = ScreenInfo.originY + ScreenInfo.height - 45;

                                input.addRegion(region);
                                helpStep = 0;
                                menuPage=70;
                                break;
                        }
                    }else{
                        switch(menuSelection){
                            case 0:
                                if(host.active){
                                    new ActivityTaskA(host).start();
                                }
                                input.reset();
                                openMenu(8,false);
                                break;
                            case 1:
                                if(host.active){
                                    new ActivityTaskA(host).start();
                                }
                                message = MatchState.getText(6);
                                infoLineCount=20;
                                ScreenInfo.lineCount(420, message);
                                pausePanelCols = 0;
                                pausePanelRows = 0;
                                basePoints =  ScreenInfo.height/12;
                                ButtonRegion region = new ButtonRegion();
                                input.clearRegions();
                                region.reset();
                                region.flags =Integer.MIN_VALUE;
                                region.id = 29;
                                region.x = 348 + ScreenInfo.originX - 20;
                                region.y = (ScreenInfo.originY + ScreenInfo.height - 45)
                                        - 20;
                                region.width = 150;
                                region.height = 70;
                                region.linkMode = 1;
                                region.size = 36;
                                region.centerX = 348 + ScreenInfo.originX;
                                region.centerY = ScreenInfo.originY + ScreenInfo.height - 45;

                                input.addRegion(region);
                                infoStep=0;
                                menuPage=PAGE_INFO;
                                break;
                            case 2:
                                if(host.active){
                                    new ActivityTaskA(host).start();
                                }
                                openVolumeDialog();
                                menuPage = 60;
                                break;
                            case 3:
                                if(host.active){
                                    new ActivityTaskB(host).start();
                                }
                                updateAdBanner(0);
                                openMenu(8,false);
                                screenId=0;
                                break;

                        }
                    }
                }
            }

            switch(menuPage){
                case 10:
                    logoImage=imageBank.getSprite(BMP_LOGO);
                    columnCount=logoImage.getWidth()/8;
                    if(logoImage.getWidth()%8!=0)columnCount++;
                    logoPieceRows=logoImage.getHeight()/8;
                    if(logoImage.getHeight()%8!=0)logoPieceRows++;
                    logoPieceCount=columnCount*logoPieceRows;
                    logoAnimState=0;
                    menuPage=11;
                    break;
                case 9999:
                    menuPage=10000;
                    break;
                // Clearing menuActive makes the next frame take the in-game branch.
                case 10000:
                    busy=false;
                    menuActive=false;
                    break;
                case 11:
                    updateEffects();

                    // Tile-in animation: 0 scatters the tiles, 10 moves them back for eight
                    // frames, and 100 releases the arrays and goes to page 15. Phase 0 waits until
                    // image 4 is loaded, and random must be set by then.
                    switch(logoAnimState){
                        case 0:
                            if(logoImage!=null) {
                                logoPieceX = new int[logoPieceCount];
                                logoPieceY = new int[logoPieceCount];
                                logoPieceVX = new int[logoPieceCount];
                                logoPieceVY = new int[logoPieceCount];
                                int i = 0;
                                logoFlyFrames=8;
                                for (int y = 0; y < logoPieceRows; y++) {
                                    for (int x = 0; x < columnCount; x++, i++) {
                                        logoPieceVX[i] = random.nextInt() % 16;
                                        logoPieceVY[i] = random.nextInt() % 16;
                                        // Each tile starts at its grid cell minus eight steps of
                                        // its per-frame velocity, so after the eight frames of
                                        // logoAnimState 10 it lands on the cell. Example: x=3,
                                        // velocity -5 gives 24+40=64, and 64 minus 8×5 is back at
                                        // 24.
                                        logoPieceX[i] = x * 8 - logoPieceVX[i] * logoFlyFrames;
                                        logoPieceY[i] = y * 8 - logoPieceVY[i] * logoFlyFrames;
                                    }
                                }

                                logoAnimState=10;
                            }
                            break;
                        case 10:
                            // The counter drops before the move, so the tiles move on exactly
                            // eight frames and logoAnimState 10 ends when it reaches 0.
                            logoFlyFrames--;
                            for(int i=0;i<logoPieceCount;i++){
                                logoPieceX[i]+=logoPieceVX[i];
                                logoPieceY[i]+=logoPieceVY[i];
                            }
                            if(logoFlyFrames<=0){
                                for (int i=0; i<logoPieceCount;i++){
                                    logoPieceX[i]=i%columnCount*8;
                                    logoPieceY[i]=i/columnCount*8;
                                }
                                logoAnimState=100;
                            }
                            break;
                        case 100:
                            logoPieceX=null;
                            logoPieceY=null;
                            logoPieceVX=null;
                            logoPieceVY=null;
                            logoFlyFrames=0;
                            menuPage = 15;
                            break;

                    }
                    break;
                case 15:
                    updateEffects();
                    if(isAllClear()){
                        menuPage = 20;
                    }
                    break;
                case 20:
                    // In the pause menu, the panel grows by 4 per frame up to 17 wide and 18 high.
                    // initButtons runs only on frames where a dimension is still below its cap
                    // after growing. From 0 that is at 4, 8, 12 and 16; the fifth frame clamps to
                    // 17 and 18 without calling it.
                    if(!titleMenu){
                        pausePanelCols+=4;
                        if(pausePanelCols>=17){
                            pausePanelCols=17;
                        }else{
                            change=1;
                        }
                        pausePanelRows+=4;
                        if(pausePanelRows>=18){
                            pausePanelRows=18;
                        }else{
                            change=1;
                        }
                        if(change==1){
                            initButtons();
                        }
                    }
                    break;
                case PAGE_INFO:
                    switch(infoStep){
                        case 0:
                            infoStep=20;
                            break;
                        case 20:
                            if(input.isClicked(29)){
                                soundPlayer.playSound(22);
                                infoStep = 80;
                            }
                            break;
                        case 80:
                            infoStep=100;
                            break;
                        case 100:
                            input.reset();
                            openMenu(8,false);
                            break;
                    }
                    break;
                case 60:
                    // volume dialog
                    switch(settingsStep){
                        case 0:
                            settingsStep=20;
                            break;
                        case 20:
                            if(input.isClicked(29)){
                                soundPlayer.playSound(22);
                                InputState.openRecord("cfg");
                                saveData[0]=(byte)(soundOn?1:0);
                                saveData[4]=musicVolume;
                                Log.d("save v:","vol:"+saveData[4]);
                                InputState.writeRecord(8, saveData);
                                settingsStep = 90;
                            }else if(input.isClicked(30)){
                                soundPlayer.playSound(21);
                                settingsStep = 80;
                            }else{
                                if(input.isClicked(31)){
                                    soundPlayer.playSound(21);
                                    soundOn=true;
                                    soundPlayer.enabled=true;
                                    if(titleMenu){
                                        soundPlayer.play(0, true, false);
                                    }else{
                                        soundPlayer.play(1, true, false);
                                    }

                                }else if(input.isClicked(32)){
                                    //silent
                                    soundPlayer.playSound(21);
                                    soundOn=false;
                                    soundPlayer.stopMusic();
                                    soundPlayer.enabled=false;

                                }
                                if(input.isHeld(33)){//slider
                                    // The slider's hit box is 230×60 with its top-left corner at
                                    // (volumeDialogX+80, volumeDialogY+148). sliderValue is the touch offset
                                    // inside it, 0..229.
                                    int left=volumeDialogX+80;int top=178+volumeDialogY-30;int sliderWidth=230;int sliderHeight=60;
                                    boolean onSlider=(input.touchX>=left)&&(input.touchY>=top)&&(input.touchX<(left+sliderWidth))&&(input.touchY<(top+sliderHeight));
                                    if(onSlider){
                                        sliderValue=input.touchX-left;
                                        ButtonRegion knob = null;
                                        if(4<input.regionCount){
                                            knob = input.regions[4];
                                        }
                                        knob.x=(sliderValue+78+volumeDialogX)-30;
                                        knob.centerX=sliderValue+78+volumeDialogX;
                                        // The stream volume is the slider offset divided by
                                        // volumeStepPx, so volumeStepPx must be nonzero. Example: offset
                                        // 229 with volumeStepPx 15 gives volume 15.
                                        musicVolume=(byte)(sliderValue/volumeStepPx);
                                        GirlishMj16.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);

                                    }
                                }
                            }
                            break;
                        case 80://back
                            soundOn=savedSoundOn;
                            if(!soundOn){
                                soundPlayer.stopMusic();
                                soundPlayer.enabled=false;
                            }else{
                                soundPlayer.enabled=true;
                                if(titleMenu){
                                    soundPlayer.play(0, true, false);
                                }else{
                                    soundPlayer.play(1, true, false);
                                }
                            }
                            DisplaySettings.brightness=savedBrightness;
                            musicVolume = (byte)currentVolume;
                            GirlishMj16.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
                            settingsStep = 95;
                            break;
                        case 90://save
                            settingsStep = 100;
                            break;
                        case 95:
                            settingsStep = 100;
                            break;
                        case 100:
                            change=1;
                            break;
                    }
                    if(change==1){
                        initButtons();
                        if(!titleMenu){
                            if(host.active){
                                new ActivityTaskC(host).start();
                            }
                        }
                        menuPage=20;
                    }
                    break;
                case 70:
                    switch(helpStep){
                        case 0:
                            helpStep=20;
                            break;
                        case 20:
                            if(input.isClicked(30)){
                                soundPlayer.playSound(21);
                                helpStep=80;
                            }
                            break;
                        case 80:
                            helpStep=100;
                            break;
                        case 100:
                            change=1;
                            break;
                    }
                    if(change==1){
                        initButtons();
                        menuPage=20;
                    }
                    break;
                // The game is set up only after fade 13 has finished and the sprites are
                // cleared.
                case 80:
                    fader.start(13);
                    menuPage=81;
                    break;
                case 81:
                    if(fader.isDone()){
                        clearEffects();

                        menuPage = 85;
                    }
                    break;
                case 85:
                    initGame();
                    loadStage(null,0,true);
                    // The stage starts only when recordsLoaded is set. Otherwise page 85 runs again on the
                    // next frame.
                    if(recordsLoaded){
                        openMenu(8,false);
                        opponentSelectStep=0;
                        screenId=25;
                    }
                    break;
            }

        }
        else{
            // The in-game branch does nothing while busy is set or screenId is 0. screenId picks the
            // screen: 50 is play, 3000 is a wait, 25 is the menu.
            if(busy)return;
            if(screenId==0)return;
            switch(screenId){
                case 50://mj
                    if(input.isClicked(54)){
                        soundPlayer.playSound(28);

                        input.clearTouches();

                        openMenu(1,false);
                        return;
                    }

                    // Only the unit at currentSeat is driven, together with its stats and the
                    // shared turn state.
                    Character unit = units[currentSeat];
                    DiscardState hand=unit.hand;
                    switch(unit.state){
                        case 10:
                            if(input.isClicked(54)){
                                soundPlayer.playSound(28);

                                input.clearTouches();
                                openMenu(1,false);
                                return;
                            }
                            break;
                        case 40:
                            if(input.isHeld(36)){
                                int previousCursor=hand.cursor;
                                ButtonRegion handRegion;
                                if(1<input.regionCount){
                                    handRegion=input.regions[1];
                                }
                                else handRegion=null;
                                // While held, the cursor follows the touch across hand button
                                // entry 1, one tile per tileWidth, clamped to 0..tileCount-1.
                                // Example: tileWidth 60 and an offset of 130 pick tile 2.
                                hand.cursor=(int)((handRegion.touchX-handRegion.x)/unit.tileWidth);
                                if(hand.cursor<0)hand.cursor=0;
                                if(hand.cursor>=hand.tileCount)hand.cursor=hand.tileCount-1;
                                if(hand.cursor!=previousCursor){
                                    soundPlayer.playSound(25);
                                }
                            }
                            if(input.isClicked(36)){

                                startAction(unit,hand.tiles[hand.cursor],true);
                                unit.state=50;
                                return;
                            }
                            break;
                        case 44:
                            switch(unit.choice){
                                case 0://chi
                                    if(hand.chiCount==1){
                                        unit.index=0;
                                        engine.computeNextAction(menu,6,hand.chiOptions[0][2]);
                                        unit.state=30;
                                    }else{
                                        unit.index=0;
                                        for(int bi=0;bi<16;bi++){
                                            if((menu.claim&(1<<bi))!=0){
                                                if(++unit.index>=2)break;
                                            }
                                        }
                                        chiUnit=unit;
                                        unit.index=0;
                                        chiOptionCount=hand.chiCount;
                                        chiRowX=(ScreenInfo.width-chiOptionCount*104)/2;
                                        chiRowY=200;

                                        for(int bi=0;bi<chiOptionCount;bi++){
                                            chiRows[bi][0]=hand.chiOptions[bi][2];
                                            chiRows[bi][1]=hand.chiOptions[bi][2]+1;
                                            chiRows[bi][2]=hand.chiOptions[bi][2]+2;
                                        }
                                        addIconRow(chiOptionCount,chiRowX,chiRowY);
                                        chiPickStep=0;
                                        unit.state=46;
                                    }

                                    break;
                                case 1:
                                    engine.computeNextAction(menu,5,menu.claim);
                                    unit.state=30;
                                    break;
                                case 2://pon kan
                                    if(hand.kanCount==1){
                                        unit.index=0;
                                        engine.computeNextAction(menu,4,hand.kanTiles[0]);
                                        unit.state=30;
                                    }else{
                                        unit.index=0;
                                        MahjongEngine.lastIndexOfTile(hand.kanTiles[0],hand.tiles,hand.tileCount);
                                        MahjongEngine.lastIndexOfTile(hand.kanTiles[unit.index],hand.tiles,hand.tileCount);
                                        MahjongEngine.lastIndexOfTile(hand.kanTiles[unit.index],hand.tiles,hand.tileCount);
                                        MahjongEngine.lastIndexOfTile(hand.kanTiles[unit.index],hand.tiles,hand.tileCount);
                                        kanUnit=unit;
                                        unit.index=0;
                                        kanOptionCount=hand.kanCount;
                                        kanRowX=(ScreenInfo.width-kanOptionCount*104)/2;
                                        kanRowY=200;

                                        for(int bi=0;bi<kanOptionCount;bi++){
                                            // Each kan row repeats the same tile four times, so
                                            // every kanRows row needs at least four slots.
                                            kanRows[bi][0]=hand.kanTiles[bi];
                                            kanRows[bi][1]=hand.kanTiles[bi];
                                            kanRows[bi][2]=hand.kanTiles[bi];
                                            kanRows[bi][3]=hand.kanTiles[bi];
                                        }
                                        addIconRow(kanOptionCount,kanRowX,kanRowY);
                                        kanPickStep=0;
                                        unit.state=47;
                                    }
                                    break;
                                case 3:
                                    // Flag bits 3 to 5 are cleared before declareTing
                                    // recomputes the flags. Bit 21 afterwards decides whether icon
                                    // 4 is shown for this unit.
                                    hand.flags&=~(1<<5);
                                    hand.flags&=~(1<<4);
                                    hand.flags&=~(1<<3);
                                    engine.declareTing(hand);
                                    if((hand.flags&(1<<21))!=0){
                                        addUnitIcons(currentSeat, 4);
                                    }
                                    unit.state=100;
                                    break;
                                case 4:
                                    engine.computeNextAction(menu,1,menu.claim);
                                    unit.state=30;
                                    break;
                                default:
                                    engine.computeNextAction(menu,0,-1);
                                    hand.flags&=~(1<<3);
                                    hand.flags&=~(1<<4);
                                    hand.flags&=~(1<<5);
                                    if((hand.flags&(1<<19))!=0){
                                        menu.option&=~(1<<2);
                                        setupHandTouchRegion();
                                        unit.state=40;
                                    }else{
                                        unit.state=30;
                                    }
                                    break;
                            }
                            break;
                        case 45:
                            unit.choice=5;
                            for(int choice=0;choice<6;choice++){
                                if(input.isClicked(7+choice)){
                                    soundPlayer.playSound(21);

                                    unit.choice=choice;
                                    unit.state=44;
                                    break;
                                }
                            }
                            break;
                        case 46:
                            // Picker phases: 0 and 80 each pause one frame. 20 waits for a click
                            // on one of the first chiOptionCount buttons, and 100 acts on the pick.
                            switch(chiPickStep){
                                case 0:
                                    chiPickStep=20;
                                    break;
                                case 20:
                                    for(int option=0;option<chiOptionCount;option++){
                                        if(input.isClicked(buttonIds[option])){
                                            soundPlayer.playSound(21);

                                            chiUnit.index=option;
                                            chiPickStep=80;
                                            break;
                                        }
                                    }
                                    break;
                                case 80:
                                    chiPickStep=100;
                                    break;
                                case 100:
                                    change=1;
                                    break;
                            }

                            if(change==1){
                                // chiUnit was set to this unit, so the picked row is read
                                // back through unit.index.
                                engine.computeNextAction(menu,6,hand.chiOptions[unit.index][2]);
                                unit.state=30;
                            }
                            break;
                        case 47:
                            switch(kanPickStep){
                                case 0:
                                    kanPickStep=20;
                                    break;
                                case 20:
                                    for(int option=0;option<kanOptionCount;option++){
                                        if(input.isClicked(buttonIds[option])){
                                            soundPlayer.playSound(21);

                                            kanUnit.index=option;
                                            kanPickStep=80;
                                            break;
                                        }
                                    }
                                    break;
                                case 80:
                                    kanPickStep=100;
                                    break;
                                case 100:
                                    change=1;
                                    break;
                            }

                            if(change==1){
                                // The kan picker works like the chi picker but steps through
                                // kanPickStep. The picked row selects the tile passed with action code
                                // 4.
                                engine.computeNextAction(menu,4,hand.kanTiles[unit.index]);
                                unit.state=30;
                            }
                            break;
                    }
                    break;
                case 3000:
                    if(keyWaitStep==20){
                        // wait until any entry, scanned from the last one down, reaches state 5
                        for(int id=127;id>=0;id--){
                            if(input.isKeyHeld(id,5)){
                                change=1;
                                break;
                            }
                        }
                        if(change==1){
                            // keyWaitStep 80 stops the scan on later frames.
                            keyWaitStep=80;
                        }
                    }
                    break;
                case 25:
                    handleOpponentSelectInput();
                    break;
            }
        }
    }

    /**
     * Capacity of effects. addEffect ignores new effects once effectCount reaches it.
     */
    private static final int MAX_EFFECTS = 256;

    public final void addEffect(Effect effect) {
        if(this.effectCount >= MAX_EFFECTS)
            return;
        // Effects flagged 0x1000 are pushed to the front of the list
        if((effect.flags & 4096) != 0) {
            // Shifting from the top down drops slot 255. While fewer than 256 entries exist, that
            // slot is past effectCount and already empty.
            for(int index = MAX_EFFECTS - 1; index >= 1; index--)
                this.effects[index] = this.effects[index - 1];

            this.effects[0] = effect;
            this.effectCount++;
            return;
        }
        // An actor gets at most one queued effect
        for(int index = MAX_EFFECTS - 1; index >= 0; index--) {
            Effect queued = this.effects[index];
            if(queued != null && queued.actor == effect.actor && queued.actor != null)
                return;
        }

        // Appends at effectCount, which keeps the filled slots contiguous from index 0.
        this.effects[this.effectCount] = effect;
        this.effectCount++;
    }

    /**
     * Draws nothing until effectsVisible is set.
     */
    public final void drawEffects() {
        if(!this.effectsVisible)
            return;

        for(int index = this.effectCount - 1; index >= 0; index--) {
            Effect effect = this.effects[index];
            if(effect == null)
                continue;

            int renderX = effect.x;
            int renderY = effect.y;
            if(effect.actor != null) {
                if((effect.flags & 8) != 0) {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 0);
                } else if(effect.seat == MahjongEngine.skipFlag) {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 5);
                } else {
                    drawActor(effect.actor, renderX, renderY, effect.variant, 0, 1);
                }
                continue;
            }

            if(effect.face > 0) {
                drawCard(effect.face, renderX, renderY, effect.seat, effect.layer);
            } else {
                AssetPath.update(effect.anim);
                drawNode(effect.anim, renderX, renderY);
            }
        }
    }

    public final void addUnitIcons(int unitIndex, int callKind) {
        Effect backEffect = new Effect();
        Effect callEffect = new Effect();
        DialogBox backAnim = new DialogBox();
        DialogBox callAnim = new DialogBox();
        int[] startX = {0, ScreenInfo.width, -100, -100};
        int[] columnX = {ScreenInfo.width / 2, ScreenInfo.width - (ScreenInfo.width / 4), ScreenInfo.width / 2, ScreenInfo.width / 4};
        int iconX, iconY;

        if((units[unitIndex].actor.flags & 1) == 0) {
            soundPlayer.playSound(callKind + 35);
            iconX = columnX[unitIndex] - 80;
            iconY = ScreenInfo.height - 90;
        } else {
            soundPlayer.playSound(callKind + 30);
            iconX = GameData.seatX[unitIndex];
            iconY = GameData.seatY[unitIndex];
        }

        if((1 & units[unitIndex].actor.flags) == 0) {
            Effect lineEffect = new Effect();
            lineEffect.flags = 6;
            DialogBox lineAnim = new DialogBox();
            lineEffect.anim = lineAnim;
            lineEffect.anim.resourceId = units[unitIndex].actor.mainAnim.resourceId;
            lineEffect.anim.frame = 21;
            lineEffect.frames = 2;
            lineEffect.interval = 12;
            lineEffect.x = startX[unitIndex];
            lineEffect.y = ScreenInfo.height;
            lineEffect.targetX = columnX[unitIndex];
            lineEffect.targetY = ScreenInfo.height;
            lineEffect.velocityX = (lineEffect.targetX - lineEffect.x << 10) / 2;
            lineEffect.velocityY = (lineEffect.targetY - lineEffect.y << 10) / 2;
            addEffect(lineEffect);
        }

        backAnim.resourceId = 2;
        backAnim.frame = 0;
        backEffect.frames = 6;
        backEffect.x = iconX;
        backEffect.y = iconY;
        backEffect.velocityY = -8;
        backEffect.anim = backAnim;
        // Flag 4096 sends the icon to the front of the list. The call icon is added second, lands
        // at index 0, and is drawn above the back icon.
        backEffect.flags = 4096;
        addEffect(backEffect);

        callAnim.resourceId = 2;
        callAnim.frame = callKind;
        callEffect.frames = 6;
        callEffect.x = iconX;
        callEffect.y = iconY;
        callEffect.velocityY = -8;
        callEffect.anim = callAnim;
        callEffect.flags = 4096;
        addEffect(callEffect);

        // drawTable uses hudBackgroundId as the HUD background image id, so callKind 5 switches that background
        // to image 139.
        if(callKind == 5)
            hudBackgroundId = 139;
    }

    public final void showUnitSpeech(int unitIndex, int msgOffset) {
        if(unitIndex < 0)
            return;
        if(units[unitIndex] == null)
            return;

        int strId = (units[unitIndex].actor.id - 1) * 20 + 512 + msgOffset;
        String text = MatchState.getText(strId);
        if(text == null)
            return;

        int startX = GameData.seatX[unitIndex];
        int startY = new int[]{0, 0, 0, 0}[unitIndex];
        int textWidth = ScreenInfo.textWidth(text) + 36;

        if(unitIndex == 1)
            startX -= 12;

        if(unitIndex == 2) {
            if(textWidth >= ScreenInfo.width) {
                textWidth = ScreenInfo.width / 12 * 12;
            }
        } else if(textWidth + GameData.seatX[3] >= ScreenInfo.width) {
            textWidth -= GameData.seatX[3];
        }

        int lineCount = textWidth / 12;
        if(textWidth % 12 != 0)
            lineCount++;

        if(unitIndex == 1)
            startX -= (lineCount - 1) * 12;

        int visibleChars = lineCount * 12;

        int[] flags = {64, 32, 64, 16};
        panelDrawer.cache = null;
        panelDrawer.text = text;
        panelDrawer.flags = flags[unitIndex];
        if((panelDrawer.flags & 256) != 0)
            panelDrawer.style = 3;
        else if((panelDrawer.flags & 512) != 0)
            panelDrawer.style = 6;
        else
            panelDrawer.style = 1;
        panelDrawer.font = 21;
        panelDrawer.columns = visibleChars / 12;
        if(visibleChars % 12 != 0)
            panelDrawer.columns++;
        panelDrawer.rows = 4;
        panelDrawer.width = (short) (panelDrawer.columns * 12);
        panelDrawer.height = 48;
        panelDrawer.lineLength = panelDrawer.columns;
        if((panelDrawer.flags & 112) != 0)
            panelDrawer.columns = 0;
        panelDrawer.duration = 1500;
        panelDrawer.startTime = FrameTimer.now;
        panelDrawer.lastTime = FrameTimer.now;
        panelDrawer.x = startX;
        panelDrawer.y = startY;
        if(panelDrawer.originX == 0 && panelDrawer.originY == 0) {
            panelDrawer.originX = MatchState.defaultOriginX[0];
            panelDrawer.originY = MatchState.defaultOriginY[0];
        }
        if(panelDrawer.charWidth == 0 && panelDrawer.charHeight == 0) {
            panelDrawer.charWidth = 10;
            panelDrawer.charHeight = 12;
        }
        panelDrawer.scrollX = 0;
        panelDrawer.scrollY = 0;
        panelDrawer.cursorX = panelDrawer.originX;

        // Reset all unit animations
        for(int unitIdx = 0; unitIdx < playerCount; unitIdx++) {
            Actor actor = units[unitIdx].actor;
            actor.overlayAnim.frame = 0;
            actor.flags &= ~131072;
            for(int effIdx = effectCount - 1; effIdx >= 0; effIdx--) {
                Effect eff = effects[effIdx];
                if(eff.actor == actor) {
                    eff.flags = 0;
                    eff.frames = 0;
                }
            }
        }

        Actor actor = units[unitIndex].actor;
        actor.overlayAnim.frame = 2;
        actor.flags |= 131072;

        Effect entryEffect = new Effect();
        entryEffect.flags = 263;
        entryEffect.anim = new DialogBox();
        entryEffect.seat = (byte) unitIndex;
        entryEffect.variant = (byte) units[unitIndex].profile.windIndex;
        entryEffect.actor = actor;
        actor.overlayAnim.frame = 2;
        entryEffect.frames = 4;
        entryEffect.x = GameData.entryX[unitIndex];
        entryEffect.y = GameData.entryY[unitIndex];
        entryEffect.targetX = GameData.seatX[unitIndex];
        entryEffect.targetY = GameData.seatY[unitIndex] - 5;
        entryEffect.velocityX = (entryEffect.targetX - entryEffect.x << 10) / 4;
        entryEffect.velocityY = (entryEffect.targetY - entryEffect.y << 10) / 4;
        addEffect(entryEffect);
    }

    public final void clearEffects() {
        for(int i = MAX_EFFECTS - 1; i >= 0; i--) {
            if(this.effects[i] != null) {
                this.effects[i].anim = null;
                this.effects[i].actor = null;
            }
            this.effects[i] = null;
        }
        // Must be reset along with the slots, since addEffect appends at effectCount.
        this.effectCount = 0;
    }

    public final void drawTable() {
        Sprite hudBg = imageBank.getSprite(hudBackgroundId);
        canvas.drawImage(hudBg, 0, 0);
        int panelX = ScreenInfo.width - 94 >> 1;
        Sprite hudPersonFrame = imageBank.getSprite(134);
        canvas.drawImage(hudPersonFrame, panelX, 76);
        Sprite counterFrames = imageBank.getSprite(133);
        canvas.drawFrame(counterFrames, MahjongEngine.roundCounter & 3, 15, 15, panelX + 4, 78);
        if(units[currentSeat].state >= 25) {
            panelX += 73;
            drawNumber(panelX, 80, MahjongEngine.wallRemaining, 3, 0);
        }
        for(int seat = 0; seat < playerCount; seat++) {
            Character character = units[seat];
            int actorX = GameData.seatX[seat];
            int actorY = GameData.seatY[seat];
            drawActor(character.actor, actorX, actorY, character.profile.windIndex, seat, 0);
        }

        // Discard pool, 16 tiles per row
        int cellWidth = this.tileWidths[8] - 1;
        int cellHeight = tileHeights[8] - 10;
        int poolX = (ScreenInfo.width - cellWidth * 16) / 2;
        for(int index = 0; index < discardCount; index++) {
            drawCard(discardPile[index], index % 16 * cellWidth + poolX, index / 16 * cellHeight + 98, 4, 0);
        }

        // Each player's flowers, melds and hand, starting after the human seat
        for(int order = 1; order < playerCount + 1; order++) {
            int seat = order + 4 & 3;
            Character character = units[seat];
            DiscardState seatHand = character.hand;
            int tilesX = character.baseX;
            int tilesY = character.baseY;
            int markerX = character.handX;
            int markerY = character.handY;
            int flowerX = character.meldX;
            int flowerY = character.meldY;
            int stepX = character.stepX;
            int stepY = character.stepY;
            int gapX = character.gapX << 1;
            int gapY = character.gapY << 1;
            if(character.state > 0) {
                if((seatHand.flags & 0x200000) != 0) {
                    Sprite marker = imageBank.getSprite((seat & 1) + 131);
                    canvas.drawImage(marker, markerX, markerY);
                }
                if(seat == 0) {
                    for(int index = 0; index < seatHand.flowerCount; index++) {
                        drawCard(seatHand.flowers[index], flowerX, flowerY, 2, 0);
                        flowerX += 17;
                    }
                } else if(seat == 1) {
                    int remaining = seatHand.flowerCount;
                    if(remaining > 0) {
                        int rowY = flowerY - remaining * stepY;
                        remaining--;
                        while(remaining >= 0) {
                            drawCard(seatHand.flowers[remaining], flowerX, rowY, seat, 0);
                            remaining--;
                            flowerX += stepX;
                            rowY += stepY;
                        }
                    }
                } else {
                    for(int index = 0; index < seatHand.flowerCount; index++) {
                        drawCard(seatHand.flowers[index], flowerX, flowerY, seat, 0);
                        flowerX += stepX;
                        flowerY += stepY;
                    }
                }

                int meldY;
                if(seat == 1 && seatHand.meldCount > 0) {
                    meldY = (seatHand.tileCount + 1) * stepY + 6 + tilesY;
                } else {
                    meldY = tilesY;
                }
                for(int meld = 0; meld < seatHand.meldCount; meld++) {
                    int slot;
                    if(seat == 1) {
                        slot = seatHand.meldCount - meld - 1;
                    } else {
                        slot = meld;
                    }
                    int meldType = seatHand.meldTypes[slot];
                    if(meldType == 0) {
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 2);
                            if(part == 1) {
                                int lift;
                                if(seat == 0) {
                                    lift = 10;
                                } else {
                                    lift = 7;
                                }
                                if(seat == 0) {
                                    drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 0);
                                } else {
                                    drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 2);
                                }
                            }
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 1) {
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 0);
                            if(part == 1) {
                                int lift = seat == 0 ? 11 : 7;
                                drawCard(seatHand.meldTiles[slot], tilesX, meldY - lift, seat, 0);
                            }
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 2) {
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot], tilesX, meldY, seat, 0);
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    } else if(meldType == 3) {
                        // Runs: consecutive tiles
                        for(int part = 0; part < 3; part++) {
                            drawCard(seatHand.meldTiles[slot] + part, tilesX, meldY, seat, 0);
                            tilesX += stepX;
                            meldY += stepY;
                        }
                        tilesX += gapX;
                        meldY += gapY;
                    }
                }
                if(seatHand.meldCount > 0) {
                    tilesX += gapX;
                    meldY += gapY;
                }
                if(seat != 1) {
                    tilesY = meldY;
                }

                if((seatHand.flags & 0x28) != 0) {
                    int remaining = seatHand.tileCount;
                    while(remaining > 0) {
                        int index;
                        if(seat == 1) {
                            index = remaining - 1;
                        } else {
                            index = seatHand.tileCount - remaining;
                        }
                        if(character.state >= 44 && (seatHand.claimCount > 0 || seatHand.choiceCount > 1) && (menu.highlightMask & 1 << index) != 0) {
                            drawCard(seatHand.tiles[index], tilesX, tilesY - 8, seat, character.tileStyle);
                        } else {
                            drawCard(seatHand.tiles[index], tilesX, tilesY, seat, character.tileStyle);
                        }
                        remaining--;
                        tilesX += stepX;
                        tilesY += stepY;
                    }
                } else {
                    int remaining = seatHand.tileCount;
                    while(remaining > 0) {
                        int index = seat == 1 ? remaining - 1 : seatHand.tileCount - remaining;
                        // The drawn tile stands apart from the rest of the hand
                        if(index >= seatHand.tileCount - 1 && (seatHand.flags & 0x40000) != 0) {
                            tilesX += gapX << 1;
                            tilesY += gapY << 1;
                        }
                        if(character.state == 40 && seatHand.cursor == index) {
                            byte tile = seatHand.tiles[index];
                            int liftedY = tilesY - 8;
                            drawCard(tile, tilesX, liftedY, seat, character.tileStyle);
                            if(input.isHeld(36)) {
                                sprites[0].resourceId = 1;
                                sprites[0].frame = 40;
                                AssetPath.update(sprites[0]);
                                drawNode(sprites[0], tilesX + 20, liftedY);
                                canvas.drawFlags = 4096;
                                canvas.setScale(1.2F, 1.1F);
                                drawCard(seatHand.tiles[index], tilesX - 21 + 20, liftedY - 49, seat, character.tileStyle);
                                canvas.drawFlags = 0;
                            }
                        } else {
                            drawCard(seatHand.tiles[index], tilesX, tilesY, seat, character.tileStyle);
                        }
                        remaining--;
                        tilesX += stepX;
                        tilesY += stepY;
                    }
                }
            }
        }

        switch(units[currentSeat].state) {
            case 0:
            case 10:
            case 20:
                drawWall();
                break;
            case 44:
            case 45:
            {
                // Action buttons slide in from the right edge
                int buttonBaseX = ScreenInfo.width - 90;
                // actionSlideX is the slide offset. It shrinks by 20 px each frame until the buttons rest
                // at width - 90.
                if((actionSlideX -= 20) <= 0) {
                    actionSlideX = 0;
                }
                int buttonX = buttonBaseX + actionSlideX;
                int shown = 0;
                for(int index = 0; index < 6; index++) {
                    if((menu.option & bitMasks[index]) != 0) {
                        shown++;
                    }
                }
                Sprite buttonSheet = imageBank.getSprite(41);
                int buttonY = 250 - shown * 40;
                for(int index = 0; index < 6; index++) {
                    if((menu.option & bitMasks[index]) != 0) {
                        if(input.isHeld(index + 7)) {
                            canvas.drawFlags = 4096;
                            canvas.setScale(1.2F, 1.2F);
                            canvas.drawRegion(buttonSheet, 0, index * 40, 97, 40, buttonX, buttonY);
                            canvas.drawFlags = 0;
                        } else {
                            canvas.drawRegion(buttonSheet, 0, index * 40, 97, 40, buttonX, buttonY);
                        }
                        buttonY += 40;
                    }
                }
                break;
            }
            case 46:
            {
                Sprite card = imageBank.getSprite(29);
                int x = chiRowX;
                int y = chiRowY;
                for(int choice = 0; choice < chiOptionCount; choice++) {
                    if(chiPickStep >= 80 && chiUnit.index == choice) {
                        canvas.drawFlags = 4096;
                        canvas.setScale(1.2F, 1.2F);
                        canvas.drawImage(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            drawCard(chiRows[choice][part], (int) ((part * 24 + 6) * 1.2F + x), (int) (y + 10.8F), 0, 0);
                        }
                        canvas.drawFlags = 0;
                    } else {
                        canvas.drawImage(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            drawCard(chiRows[choice][part], part * 24 + (x + 6), y + 9, 0, 0);
                        }
                    }
                    x += 104;
                }
                break;
            }
            case 47:
            {
                Sprite card = imageBank.getSprite(29);
                int x = kanRowX;
                int y = kanRowY;
                for(int choice = 0; choice < kanOptionCount; choice++) {
                    // The highlight threshold here is kanPickStep, not chiPickStep as in state 46.
                    if(kanPickStep >= 80 && kanUnit.index == choice) {
                        canvas.drawFlags = 4096;
                        canvas.setScale(1.2F, 1.2F);
                        canvas.drawImage(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            int tile = kanRows[choice][part];
                            int tileX = (int) ((part * 24 + 6) * 1.2F + x);
                            drawCard(tile, tileX, (int) (y + 10.8F), 0, 2);
                            if(part == 1) {
                                drawCard(kanRows[choice][part], tileX, (int) (y - 1.2F), 0, 0);
                            }
                        }
                        canvas.drawFlags = 0;
                    } else {
                        canvas.drawImage(card, x, y);
                        for(int part = 0; part < 3; part++) {
                            int tile = kanRows[choice][part];
                            int tileX = part * 24 + (x + 6);
                            int tileY = y + 9;
                            drawCard(tile, tileX, tileY, 0, 2);
                            if(part == 1) {
                                drawCard(kanRows[choice][part], tileX, tileY - 10, 0, 0);
                            }
                        }
                    }
                    x += 104;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances every effect by one frame, then removes the finished effects that lack flag 1.
     */
    public final void updateEffects() {
        if (this.effectCount <= 0) {
            return;
        }

        for (int i = this.effectCount - 1; i >= 0; i--) {
            Effect eff = this.effects[i];
            int life = eff.frames - 1;
            eff.frames = life;

            if (life >= 0) {
                if ((eff.flags & 2) != 0) {
                    eff.x += eff.velocityX >> 10;
                    eff.y += eff.velocityY >> 10;

                    if (life == 0 && (eff.flags & 4) != 0) {
                        eff.x = eff.targetX;
                        eff.y = eff.targetY;
                    }
                } else {
                    eff.x += eff.velocityX >> 3;
                    eff.y += eff.velocityY >> 3;
                }
            } else {
                int delay = eff.delay;
                if (delay >= 0) {
                    delay--;
                    eff.delay = delay;
                }
            }

            if ((eff.flags & 0x100) != 0) {
                Actor owner = eff.actor;
                if (owner != null && (owner.flags & 0x20000) == 0) {
                    eff.delay = -1;
                    eff.frames = -1;
                    eff.flags &= ~1;
                }
            }
        }

        // Remove finished, non-persistent effects and close the gaps, restarting after each removal
        if (this.effectCount > 0) {
            boolean removedAny = true;
            while (removedAny) {
                removedAny = false;

                for (int i = this.effectCount - 1; i >= 0; i--) {
                    Effect e = this.effects[i];
                    if (e.frames < 0 && e.delay <= 0) {
                        if ((e.flags & 1) == 0) {
                            e.anim = null;
                            e.actor = null;
                            this.effects[i] = null;

                            int last;
                            while (true) {
                                last = this.effectCount - 1;
                                if (i >= last) {
                                    break;
                                }
                                int next = i + 1;
                                this.effects[i] = this.effects[next];
                                this.effects[next] = null;
                                i = next;
                            }

                            this.effectCount = last;
                            i = 0;
                            removedAny = true;
                        }
                    }
                }
            }
        }
    }

    public final void drawCard(int cardIndex, int drawX, int drawY, int seatIdx, int layoutMode) {
        if (cardIndex > 0 && cardIndex <= 48) {
            int tableRow = (seatIdx << 1) + (layoutMode & 1);

            int[] srcColumns = this.tileSrcX[tableRow];
            int tileWidth = this.tileWidths[tableRow];
            int tileHeight = this.tileHeights[tableRow];
            int x = drawX + this.shiftX[tableRow];
            int y = drawY + this.shiftY[tableRow];

            if (layoutMode == 3) {
                Sprite sp = this.images[tableRow];
                canvas.drawImage(sp, x, y);
                return;
            }

            if (layoutMode == 2) {
                Sprite sp = this.images[tableRow];
                canvas.drawImage(sp, x, y);
                return;
            }

            Sprite sp = this.tileFaceSheets[tableRow][cardIndex / 10];
            canvas.drawRegion(sp, srcColumns[cardIndex % 10 - 1], 0, tileWidth, tileHeight, x, y);
        }
    }

    public final void drawSelectionScreen() {
        // setupBetScreen sets buttonCount to 0, so nothing is drawn here until updateBets raises it.
        if (buttonCount <= 0) {
            return;
        }

        drawTiledBackground();

        Sprite header = (this.gameMode == 0) ? imageBank.getSprite(63) : imageBank.getSprite(64);
        canvas.drawImage(header, 0, 6);

        int lineupX = 300;
        for (int slot = 1; slot < lineupSize; slot++) {
            // lineup holds 1-based actor numbers. Entries 1 to lineupSize-1 are shown, 55 px apart
            // on top and 65 px apart at the bottom.
            DialogBox d = actors[this.lineup[slot] - 1].mainAnim;
            d.frame = 13;
            AssetPath.update(d);
            drawNode(d, lineupX, 0);
            lineupX += 55;
        }

        int bottomY = ScreenInfo.height - 10;
        lineupX = 60;
        for (int slot = 1; slot < lineupSize; slot++) {
            DialogBox d = actors[this.lineup[slot] - 1].mainAnim;
            d.frame = 14;
            AssetPath.update(d);
            drawNode(d, lineupX, bottomY);
            lineupX += 65;
        }

        int[] spotX = { 0, 0, 0, 0 };
        int[] spotY = { 0, 0, 0, 0 };

        Sprite betStrips = imageBank.getSprite(31);
        Sprite betButtons = imageBank.getSprite(32);
        int rowY = 60;

        for (int row = 0; row < 3; row++) {
            spotX[row] = 11;
            spotY[row] = rowY + 2;
            canvas.drawRegion(betStrips, 0, row * 33, 245, 33, 15, rowY);
            drawNumber(215, rowY + 10, bets[row], 2, 2);

            int frame = row * 2;
            if (input.isHeld(frame + 30)) {
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawFrame(betButtons, frame, 23, 23, 78, rowY + 5);
                canvas.drawFlags = 0;
            } else if (input.isHeld(frame + 31)) {
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawFrame(betButtons, frame + 1, 23, 23, 230, rowY + 5);
                canvas.drawFlags = 0;
            }

            rowY += 60;
        }

        int buttonX = ScreenInfo.width - 110;
        int buttonY = ScreenInfo.height - 45;
        spotX[3] = buttonX;
        spotY[3] = buttonY;
        AssetPath.update(sprites[0]);
        drawNode(sprites[0], buttonX, buttonY);
    }

    /**
     * Shows the ad banner when a network connection is available, otherwise hides it.
     */
    public final void updateAdBanner(int enable) {
        overlayOffset = host.bannerHeight;
        // enable == 0 always hides the banner, whatever the network state.
        if (enable != 0) {
            ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService("connectivity");
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network != null && network.isConnected() && network.isAvailable()) {
                overlayHidden = false;
                slowDevice = false;
                slowFrameCount = 0;
                adEnabled = 1;
                startTime = System.currentTimeMillis();
                canvas.setBottomInset(overlayOffset);
                host.show();
                return;
            }
        }
        canvas.setBottomInset(0);
        host.hide();
        adEnabled = 0;
    }

    /**
     * Loads the bets for the current level and registers the menu's touch buttons.
     */
    public final void setupBetScreen() {
        // levelIndex must index GameData.levels, and each entry needs at least three bets.
        int[] cfg = GameData.levels[levelIndex];
        bets[0] = cfg[0];
        bets[1] = cfg[1];
        bets[2] = cfg[2];
        // A story game's opponents are its seated ones, 1-based like the free game's picks.
        if (this.gameMode == 0) {
            for (lineupSize = 1; lineupSize < playerCount; lineupSize++) lineup[lineupSize] = units[lineupSize].actor.id;
        }

        ButtonRegion touchBtn = new ButtonRegion();
        input.clearRegions();
        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 29;
        touchBtn.x = Geometry.anchor(ScreenInfo.originX, ScreenInfo.width, -110, -20);
        touchBtn.y = Geometry.anchor(ScreenInfo.originY, ScreenInfo.height, -45, -20);
        touchBtn.width = 130;
        touchBtn.height = 70;
        input.addRegion(touchBtn);

        if (this.gameMode == 1) {
            for (int idx = 0; idx < 3; ++idx) {
                touchBtn.reset();
                touchBtn.flags = Integer.MIN_VALUE;
                int idIndex = idx * 2 + 1;
                touchBtn.id = buttonIds[idIndex];
                touchBtn.x = 15;
                int rowY = touchBtn.y = idx * 60 + 60 - 12;
                touchBtn.width = 135;
                touchBtn.height = 60;
                input.addRegion(touchBtn);

                touchBtn.reset();
                touchBtn.flags = Integer.MIN_VALUE;
                touchBtn.id = buttonIds[idIndex + 1];
                touchBtn.x = 150;
                touchBtn.y = rowY;
                touchBtn.width = 135;
                touchBtn.height = 60;
                input.addRegion(touchBtn);
            }
        }

        sprites[0].resourceId = 1;
        sprites[0].frame = 30;
        this.buttonCount = 0;
    }

    /**
     * Initialises a new stage; stage type 8 only clears the sprites.
     */
    public final void openMenu(int stageType, boolean toTitle) {
        for (int i = 0; i < 10; ++i) {
            confirmFrames[i] = 0;
        }
        menuSelection = 0;
        AssetPath.reset(sprites[0]);
        confirmStep = 0;
        panelDrawer.reset();
        // Stage type 8 keeps only the resets above and sets menuPage 9999 without touching menu or
        // ad state.
        if (stageType == 8) {
            clearEffects();
            menuPage = 9999;
            return;
        }
        titleMenu = toTitle;
        menuActive = true;
        if (toTitle) {
            soundPlayer.play(0, true, false);
            menuPage = 10;
            if (fullTitleMenu) {
                // One more menu item is offered when fullTitleMenu is set.
                menuItemCount = 5;
            } else {
                menuItemCount = 4;
            }
            initButtons();
        } else {
            if (host.active) {
                new ActivityTaskC(host).start();
            }
            busy = true;
            menuPage = 20;
            menuItemCount = 4;
        }
        menuSelection = 0;
        pausePanelCols = 0;
        pausePanelRows = 0;
        basePoints = 18;
    }

    public final void drawOpponentSelect() {
        drawTiledBackground();

        if (this.gameMode == 0) {
            return;
        }

        Sprite header = imageBank.getSprite(62);
        canvas.drawImage(header, 0, 6);

        Sprite opponentPanel = imageBank.getSprite(73);
        if (opponentPanel != null) {
            int headerX = ScreenInfo.width - opponentPanel.getWidth();
            canvas.drawImage(opponentPanel, headerX, 22);
            DialogBox d = actors[opponentCursor + 1].mainAnim;
            d.frame = 12;
            AssetPath.update(d);
            drawNode(d, headerX + 50, 28);
        }

        Sprite slotFrames = imageBank.getSprite(77);

        for (int col = 0; col < 7; ++col) {
            DialogBox d = actors[col + 1].mainAnim;
            d.frame = 0;
            AssetPath.update(d);
            int x = slotX[col];
            int y = slotY[col];
            drawNode(d, x, y);

            for (int lineupIdx = 1; lineupIdx < 7; ++lineupIdx) {
                // A value v in lineup names actors[v-1], so actor col+1 is picked when the
                // value is col+2.
                if (lineup[lineupIdx] == col + 2) {
                    canvas.drawRegion(slotFrames, 46, 0, 46, 56, x - 2, y - 2);
                }
            }

            if (col == opponentCursor) {
                canvas.drawRegion(slotFrames, 0, 0, 46, 56, x - 2, y - 2);
                DialogBox selected = actors[opponentCursor + 1].mainAnim;
                selected.frame = 15;
                AssetPath.update(selected);
                drawNode(selected, 365, ScreenInfo.height);
            }

            for (int lineupIdx = 1; lineupIdx < 7; ++lineupIdx) {
                if (lineup[lineupIdx] == col + 2) {
                    int numberX = x + 4;
                    int numberY = y - 5;
                    // Drawn as two glyphs 12 px apart: 0, then the lineup index lineupIdx.
                    drawNumber(numberX, numberY, 0, 0, 0);
                    drawNumber(numberX + 12, numberY, lineupIdx, 0, 0);
                }
            }
        }

        Sprite lineupRows = imageBank.getSprite(71);
        int rowY = 205;
        int[] panelX = { -55, 55, -55 };
        int[] panelY = { 13, 13, 13 };

        for (int rowIdx = 0; rowIdx < 3; ++rowIdx) {
            canvas.drawRegion(lineupRows, 0, rowIdx * 26, 200, 26, 0, rowY);
            int lineupValue = this.lineup[rowIdx + 1];

            if (lineupValue >= 2) {
                DialogBox d = actors[lineupValue - 1].mainAnim;
                d.frame = 12;
                AssetPath.update(d);
                int figureY = rowY + 21;
                drawNode(d, 118, figureY);

                d = actors[this.lineup[rowIdx + 1] - 1].mainAnim;
                d.frame = 14;
                AssetPath.update(d);
                drawNode(d, panelX[rowIdx] + 118, figureY + panelY[rowIdx]);
            }

            rowY += 36;
        }

        // The centred 288×144 box appears only while opponentSelectStep is 30–34.
        if (opponentSelectStep >= 30 && opponentSelectStep < 35) {
            int boxX = ScreenInfo.width - 288 >> 1;
            int boxY = ScreenInfo.height - 144 >> 1;
            panelDrawer.drawPanel(boxX, boxY, 24, 12, 1, 16);
            Sprite boxLabel = imageBank.getSprite(98);
            canvas.drawImage(boxLabel, boxX + (288 - boxLabel.getWidth() >> 1), boxY + 16);
        }
    }

    /**
     * Resets the game and switches to the given battle step.
     */
    public final void startHand(int startStep, boolean isFirstHand) {
        resetGame();
        this.firstHand = isFirstHand;
        soundPlayer.stopMusic();

        for (int seat = 0; seat < 4; ++seat) {
            Actor actor = units[seat].actor;
            if (actor != null) {
                actor.overlayAnim.frame = 6;
            }
        }

        this.hideScene = false;
        if (startStep == 1) {
            this.hideScene = true;
        }

        input.clearRegions();
        // preHandStep is set last, after the touch buttons are cleared.
        preHandStep = startStep;
    }

    public final void drawMenuOptions() {
        int[] fullRows = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        // Without fullTitleMenu, items are taken from sprite rows in this order. With fullTitleMenu, they are
        // taken in plain order. Both tables cap menuItemCount at 10.
        int[] shortRows = { 0, 5, 3, 4, 0, 2, 6, 7, 8, 9 };
        Sprite sp;

        if (this.fullTitleMenu) {
            for (int item = 0; item < menuItemCount; ++item) {
                if (menuSelection == item) {
                    Sprite highlight = imageBank.getSprite(10);
                    // The highlight fades and grows with confirmFrames[menuSelection]. A value of 1 gives
                    // alpha 155 at scale 1.1; 2 gives alpha 55 at scale 1.2.
                    canvas.setAlpha(255 - confirmFrames[menuSelection] * 100);
                    float scale = confirmFrames[menuSelection] * 0.1F + 1.0F;
                    canvas.drawScaled(highlight, fullRows[menuSelection] * 31, item * 50 + 42, scale, scale);
                    canvas.setAlpha(255);
                } else {
                    sp = imageBank.getSprite(9);
                    canvas.drawRegion(sp, 0, fullRows[item] * 31, 162, 31, 20, item * 50 + 42);
                }
            }
            return;
        }

        for (int item = 0; item < this.menuItemCount; ++item) {
            if (menuSelection == item) {
                Sprite highlight = imageBank.getSprite(10);
                canvas.setAlpha(255 - this.confirmFrames[menuSelection] * 100);
                float scale = this.confirmFrames[menuSelection] * 0.1F + 1.0F;
                canvas.drawScaled(highlight, shortRows[this.menuSelection] * 31, item * 50 + 42, scale, scale);
                canvas.setAlpha(255);
                continue;
            }
            sp = imageBank.getSprite(9);
            canvas.drawRegion(sp, 0, shortRows[item] * 31, 162, 31, 20, item * 50 + 42);
        }
    }

    public final void setupWall(int mode) {
        hudBackgroundId = 138;
        dealState = mode;
        // Mode 10 puts the 14 offset on lowerStart; any other mode puts it on upperEnd.
        if (mode == 10) {
            upperStart = 0;
            upperEnd = 0;
            lowerStart = 14;
            lowerEnd = 14;
        } else {
            upperStart = 0;
            upperEnd = 14;
            lowerStart = 0;
            lowerEnd = 14;
        }
        for (int i = 0; i < 4; ++i) {
            units[i].actor.overlayAnim.frame = 0;
        }

        for (int i = 0; i < 16; ++i) {
            int left = ScreenInfo.width - 238 >> 1;
            int offset = i * 17;
            upperWallX[i] = left - 8 + offset;
            lowerWallX[i] = left + 8 + offset;
        }
        input.clearRegions();
        currentSeat = MahjongEngine.activeSeat;
    }

    /**
     * Registers the touch buttons of the settings/volume dialog.
     */
    public final void openVolumeDialog() {
        settingsStep = 0;
        savedSoundOn = soundOn;
        savedBrightness = DisplaySettings.brightness;

        currentVolume = GirlishMj16.audioManager.getStreamVolume(3);
        int maxVol = GirlishMj16.audioManager.getStreamMaxVolume(3);
        int step = volumeStepPx = 231 / maxVol;
        if (currentVolume >= maxVol) {
            sliderValue = 230;
        } else {
            sliderValue = currentVolume * step;
        }

        Sprite sp = imageBank.getSprite(BMP_VOLUME_PANEL);
        this.volumeDialogX = (ScreenInfo.width - sp.getWidth()) / 2;
        this.volumeDialogY = (ScreenInfo.height - sp.getHeight()) / 2;

        ButtonRegion touchBtn = new ButtonRegion();
        input.clearRegions();

        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 29;
        int okX = volumeDialogX + 35;
        touchBtn.x = okX - 20;
        int buttonY = volumeDialogY + 228;
        int buttonTop = touchBtn.y = buttonY - 15;
        touchBtn.width = 150;
        touchBtn.height = 70;
        touchBtn.linkMode = 1;
        touchBtn.size = 30;
        touchBtn.centerX = okX;
        touchBtn.centerY = buttonY;
        input.addRegion(touchBtn);

        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 30;
        int backX = Geometry.anchor(volumeDialogX, 402, -103, -35);
        touchBtn.x = backX - 20;
        touchBtn.y = buttonTop;
        touchBtn.width = 150;
        touchBtn.height = 70;
        touchBtn.linkMode = 1;
        touchBtn.size = 32;
        touchBtn.centerX = backX;
        touchBtn.centerY = buttonY;
        input.addRegion(touchBtn);

        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 31;
        touchBtn.x = volumeDialogX + 115;
        int toggleY = touchBtn.y = volumeDialogY + 85;
        touchBtn.width = 115;
        touchBtn.height = 50;
        input.addRegion(touchBtn);

        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 32;
        touchBtn.x = volumeDialogX + 230;
        touchBtn.y = toggleY;
        touchBtn.width = 115;
        touchBtn.height = 50;
        input.addRegion(touchBtn);

        // Slider knob follows the current volume
        touchBtn.reset();
        touchBtn.flags = Integer.MIN_VALUE;
        touchBtn.id = 33;
        int knobX = volumeDialogX + 78 + sliderValue;
        touchBtn.x = knobX - 30;
        int knobY = volumeDialogY + 178;
        touchBtn.y = knobY - 30;
        touchBtn.width = 60;
        touchBtn.height = 60;
        touchBtn.linkMode = 1;
        touchBtn.size = 60;
        touchBtn.centerX = knobX;
        touchBtn.centerY = knobY;
        input.addRegion(touchBtn);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        if (loadingAssets) {
            return;
        }
        long now = System.currentTimeMillis();
        FrameTimer.now = now;
        if (now - FrameTimer.lastTick > FrameTimer.interval) {
            FrameTimer.tick++;
            FrameTimer.lastTick = now;
        }
        FrameTimer.flags = FrameTimer.lastTick == now ? 0x1000000 : 0;
        int frames = ++FrameTimer.frameCount;
        if (now - FrameTimer.lastSecond >= 1000L) {
            FrameTimer.fps = frames;
            FrameTimer.frameCount = 0;
            FrameTimer.lastSecond = now;
        }
        if (ScreenInfo.drawing || this.appState != 2) {
            return;
        }

        // Match the current touches against the registered button regions.
        for (int t = 0; t < input.touchCount; t++) {
            TouchPoint touch = input.touches[t];
            float touchX = touch.x;
            float touchY = touch.y;
            int touchFlags = touch.flags;
            for (int r = 0; r < input.regionCount; r++) {
                ButtonRegion region = input.regions[r];
                int regionFlags = region.flags;
                if ((regionFlags & 0x80000000) != 0 && (touchFlags & 5) != 0) {
                    int x = region.x;
                    int y = region.y;
                    int width = region.width;
                    int height = region.height;
                    boolean inside = touchX >= x && touchY >= y && touchX < x + width && touchY < y + height;
                    if ((regionFlags & 0x1000000) != 0) {
                        // Direction pad: translate the touch angle into D-pad keys 19..22.
                        if (inside) {
                            region.touchX = touchX;
                            input.keyStates[19] = 0;
                            input.keyStates[20] = 0;
                            input.keyStates[21] = 0;
                            input.keyStates[22] = 0;
                            region.flags = regionFlags & ~7 | 1;
                            float dx = touchX - (width / 2 + x);
                            float dy = touchY - (height / 2 + y);
                            float invLength = 1.0F / (float) Math.sqrt(dy * dy + dx * dx);
                            float nx = dx * invLength;
                            float ny = dy * invLength;
                            // Angle from straight up, clockwise, in degrees.
                            float angle = (float) ((float) Math.acos((double) (-1.0F * ny + nx * 0.0F)
                                    / (float) Math.sqrt(1.0F) * (float) Math.sqrt(ny * ny + nx * nx))
                                    * 57.2958);
                            if (nx < 0.0F) {
                                angle = 360.0F - angle;
                            }
                            region.direction = 0;
                            if (angle >= 22.5F && angle < 67.5F) {
                                region.direction = 2;
                                input.press((byte) 1, 22);
                                input.press((byte) 1, 19);
                            } else if (angle >= 67.5F && angle < 112.5) {
                                region.direction = 3;
                                input.press((byte) 1, 22);
                            } else if (angle >= 112.5F && angle < 157.5) {
                                region.direction = 4;
                                input.press((byte) 1, 22);
                                input.press((byte) 1, 20);
                            } else if (angle >= 157.5F && angle < 202.5) {
                                region.direction = 5;
                                input.press((byte) 1, 20);
                            } else if (angle >= 202.5F && angle < 247.5) {
                                region.direction = 6;
                                input.press((byte) 1, 21);
                                input.press((byte) 1, 20);
                            } else if (angle >= 247.5F && angle < 292.5) {
                                region.direction = 7;
                                input.press((byte) 1, 21);
                            } else if (angle >= 292.5F && angle < 337.5) {
                                region.direction = 8;
                                input.press((byte) 1, 21);
                                input.press((byte) 1, 19);
                            } else {
                                region.direction = 1;
                                input.press((byte) 1, 19);
                            }
                        }
                    } else if (inside) {
                        region.touchX = touchX;
                        region.flags = regionFlags & ~7 | 1;
                        input.press((byte) 1, region.id);
                    }
                }
            }
        }
        // Keys with bit 1 set in keyStates are reset to 0 and get 0x4000 added to their event
        // word. This walks indices 0..127, so keyStates and keyFlags need at least 128 entries.
        for (int key = 127; key >= 0; key--) {
            if ((input.keyStates[key] & 2) != 0) {
                input.keyStates[key] = 0;
                input.keyFlags[key] = 0x4000 | input.keyFlags[key];
            }
        }
        long frameTime = FrameTimer.now;
        // Polls the first 55 entries of InputState.keyMap, so that table must hold at least 55
        // codes.
        for (int key = 0; key < 55; key++) {
            input.updateKey(frameTime, key, input.readKey(InputState.keyMap[key]));
        }
        update();
        postUpdate();
        // update or postUpdate may set loadingAssets; the check is repeated so that no GL work is done
        // for a paused frame.
        if (loadingAssets) {
            return;
        }

        canvas.gl = gl;
        ScreenInfo.drawing = true;
        canvas.drawCount = 0;
        gl.glLoadIdentity();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        render();
        if (this.drawPhase == 1) {
            this.drawPhase = 2;
        }
        if (canvas.gl != null) {
            canvas.gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            canvas.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            canvas.gl.glDisable(GL10.GL_BLEND);
            ScreenInfo.drawing = false;
        }

        if (this.adEnabled != 0) {
            this.overlayOffset = this.host.bannerHeight;
            if ((System.currentTimeMillis() - startTime) / 1000L % 60L > 10L) {
                if (!(this.host.initialized && this.host.loading)) {
                    if (this.host.showCount < 3 && !this.overlayHidden) {
                        this.host.show();
                        canvas.setBottomInset(this.overlayOffset);
                    } else {
                        this.host.hide();
                        canvas.setBottomInset(0);
                    }
                    startTime = System.currentTimeMillis();
                }
            }
            if (this.host.initialized && this.host.loaded && this.host.showCount != 0 && this.host.visible) {
                if (FrameTimer.fps < 8) {
                    this.slowFrameCount++;
                }
                if (this.slowFrameCount > 30) {
                    this.slowDevice = true;
                    this.slowFrameCount = 0;
                }
                this.overlayHidden = false;
                if (this.slowDevice) {
                    this.overlayHidden = true;
                }
                if (this.host.showCount < 3 && !this.overlayHidden) {
                    canvas.setBottomInset(this.overlayOffset);
                } else {
                    this.host.hide();
                    canvas.setBottomInset(0);
                }
            } else {
                canvas.setBottomInset(0);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        this.activity.surfaceWidth = width;
        this.activity.surfaceHeight = height;
        ScreenInfo.screenWidth = width;
        ScreenInfo.screenHeight = height;
        ScreenInfo.viewHeight = height;
        ScreenInfo.setViewport(gl, this.activity.surfaceWidth, this.activity.surfaceHeight, 480, 320);
        ScreenInfo.originX = 0;
        ScreenInfo.originY = 0;
        ScreenInfo.width = 480;
        ScreenInfo.height = 320;
        ScreenInfo.scaleX = 480.0F / ScreenInfo.screenWidth;
        ScreenInfo.scaleY = 320.0F / ScreenInfo.screenHeight;
        try {
            if (this.host != null) {
                canvas.setBottomInset(0);
                if (this.host.initialized && this.host.loaded && this.host.showCount != 0 && this.host.visible) {
                    if (this.host.showCount >= 3) {
                        this.host.hide();
                        canvas.setBottomInset(0);
                    } else {
                        canvas.setBottomInset(this.overlayOffset);
                    }
                } else {
                    canvas.setBottomInset(0);
                }
            }
        } catch (Exception e) {
            // Overlay layout errors are ignored.
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Surface size comes from the activity's surfaceWidth and surfaceHeight fields, which
        // onSurfaceChanged writes. On the first creation they hold whatever the activity set before.
        int width = this.activity.surfaceWidth;
        int height = this.activity.surfaceHeight;
        canvas.gl = gl;
        canvas.drawer = drawer;
        ScreenInfo.textPaint = new Paint();
        ScreenInfo.textPaint.setTextSize(20);
        ScreenInfo.textPaint.setAntiAlias(true);
        ScreenInfo.textPaint.setTextAlign(Paint.Align.LEFT);
        ScreenInfo.textPaint.setStyle(Paint.Style.FILL);
        canvas.textBounds = new Rect();
        new Rect();
        new RectF();
        ScreenInfo.bitmapPaint = new Paint();
        ScreenInfo.bitmapPaint.setARGB(255, 255, 255, 255);
        ScreenInfo.bitmapPaint.setAntiAlias(true);
        ScreenInfo.bitmapPaint.setFilterBitmap(true);
        ScreenInfo.backgroundColor = 0xFF000000;
        ScreenInfo.textPaint.getTextBounds("A", 0, 1, canvas.textBounds);
        ScreenInfo.textPaint.getTextBounds("\u6e2c", 0, 1, canvas.textBounds);
        ScreenInfo.originX = 0;
        ScreenInfo.originY = 0;
        ScreenInfo.scrollOffset = 0;
        ScreenInfo.drawing = false;
        ScreenInfo.screenWidth = width;
        ScreenInfo.screenHeight = height;
        ScreenInfo.viewHeight = height;
        Log.d("", "480,320real wh:" + ScreenInfo.screenWidth + "," + ScreenInfo.screenHeight);
        ScreenInfo.designWidth = 480;
        ScreenInfo.designHeight = 320;
        ScreenInfo.width = 480;
        ScreenInfo.height = 320;
        ScreenInfo.smoothing = true;
        ScreenInfo.autoScale = true;
        canvas.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        canvas.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        canvas.gl.glShadeModel(GL10.GL_SMOOTH);
        canvas.gl.glDisable(GL10.GL_DEPTH_TEST);
        canvas.gl.glDisable(GL10.GL_DITHER);
        canvas.gl.glDisable(GL10.GL_LIGHTING);
        canvas.gl.glEnable(GL10.GL_TEXTURE_2D);
        canvas.gl.glDisable(GL10.GL_BLEND);
        canvas.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        canvas.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        canvas.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        canvas.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        canvas.gl.glGetString(GL10.GL_VERSION);
        if (canvas.gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }
        canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.vertices.length * 4);
        canvas.byteBuffer.order(ByteOrder.nativeOrder());
        canvas.vertexBuffer = canvas.byteBuffer.asFloatBuffer();
        canvas.byteBuffer = ByteBuffer.allocateDirect(canvas.texCoords.length * 4);
        canvas.byteBuffer.order(ByteOrder.nativeOrder());
        canvas.texCoordBuffer = canvas.byteBuffer.asFloatBuffer();
        canvas.activeVertexBuffer = canvas.vertexBuffer;
        canvas.activeTexCoordBuffer = canvas.texCoordBuffer;
        ScreenInfo.screenWidth = 480;
        ScreenInfo.screenHeight = 320;
        ScreenInfo.viewHeight = 320;
        ScreenInfo.setViewport(canvas.gl, 480, 320, 480, 320);
        ScreenInfo.originX = 0;
        ScreenInfo.originY = 0;
        ScreenInfo.width = 480;
        ScreenInfo.height = 320;
        ScreenInfo.scaleX = 480.0F / ScreenInfo.screenWidth;
        ScreenInfo.scaleY = 320.0F / ScreenInfo.screenHeight;
        if (this.appState == 1) {
            onAppStateChanged(2);
            if (!this.timerStarted) {
                this.timerStarted = true;
                new Timer().schedule(new FrameTask(this), 0L, 34L);
            }
        }
    }

    /**
     * Sets up the hand's result: kind 0 is a win, 1 a drawn hand. The first seat flagged 0x1000000
     * becomes handWinner, else seat 0.
     */
    public final void startHandResult(int kind) {
        this.resultKind = kind;
        this.targetPlayer = null;
        this.handWinner = this.units[0];
        for (int i = 0; i < this.playerCount; i++) {
            Character player = this.units[i];
            if ((player.hand.flags & 0x1000000) != 0) {
                this.handWinner = player;
                this.currentPlayerIndex = i;
                break;
            }
        }
        this.resultStep = 0;
        this.turnTimer = 0;
        for (int i = this.messages.length - 1; i >= 0; i--) {
            this.messages[i] = null;
        }
        this.messageCount = 0;
    }

    public final void resetLineup() {
        for (int i = 0; i < this.lineup.length; i++) {
            this.lineup[i] = 0;
        }
        // Slot 0 of lineup is always the player, actor number 1. addMenuButtons runs before
        // opponentCursor is reset to 0.
        this.lineup[0] = 1;
        this.lineupSize = 1;
        addMenuButtons();
        this.opponentCursor = 0;
    }

    public final void openRecordList() {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 29;
        // Evaluates to ScreenInfo.originX + 15, a 130x70 button near the bottom-left corner.
        region.x = ScreenInfo.originX + 35 - 20;
        region.y = Geometry.anchor(ScreenInfo.originY, ScreenInfo.height, -45, -20);
        region.width = 130;
        region.height = 70;
        input.addRegion(region);
        this.sprites[0].resourceId = 1;
        this.sprites[0].frame = 34;
        this.playerActorId = 1;
        this.recordCount = findRecords(1, this.records);
        this.recordIndex = 0;
        for (int i = 0; i < this.recordCount; i++) {
            // Byte 0 of each record holds a 1-based stage number, compared against the 0-based
            // levelIndex. If no record matches, the list opens at index 0.
            if (this.records[i][0] == (byte) (this.levelIndex + 1)) {
                this.recordIndex = i;
                break;
            }
        }
        soundPlayer.play(2, true, false);
        this.optionCursor = 0;
    }

    /** Builds one button per available action, stacked at the right edge. */
    public final void buildMenu(Character player) {
        int first;
        for (first = 0; first < 6 && (this.menu.option & bitMasks[first]) == 0; first++) {}
        player.choice = first;
        this.actionSlideX = 90;
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if ((this.menu.option & bitMasks[i]) != 0) {
                count++;
            }
        }
        int left = ScreenInfo.width - 90;
        int top = 250 - count * 40;
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        for (int i = 0; i < 6; i++) {
            if ((this.menu.option & bitMasks[i]) != 0) {
                region.reset();
                region.flags = Integer.MIN_VALUE;
                region.id = i + 7;
                // Spans from ScreenInfo.width - 100 to 20 past the right edge, for example 380..500
                // at width 480.
                region.x = ScreenInfo.originX + left - 10;
                region.y = ScreenInfo.originY + top;
                region.width = 120;
                region.height = 40;
                input.addRegion(region);
                top += 40;
            }
        }
        addSideWidget();
    }

    /** Advances the end-of-game sequence; returns true once it has finished. */
    public final boolean updateEndSequence() {
        int current = this.endPhase;
        if (current == 0) {
            this.endPhase = 10;
        } else if (current == 10) {
            this.endPhase = 15;
        } else if (current == 15) {
            if ((this.fadeTimer -= 2) <= 0) {
                this.endPhase = 20;
            }
        } else if (current == 80) {
            this.endPhase = 100;
        } else if (current == 100) {
            finishGame();
            if (this.resultIndex >= 0) {
                showRankingChart();
            }
            if (this.titleMenu) {
                soundPlayer.play(0, true, false);
            }
            return true;
        }
        return false;
    }

    // Save slot list while a save/load is in progress, otherwise the progress bar
    public final void drawRankingChart() {
    	if (saveLoadState > 10 && saveLoadState < 100) {
            drawTiledBackground();
            Sprite image = imageBank.getSprite(67);
            canvas.drawImage(image, 0, 6);
            figureAnim.resourceId = 11;
            figureAnim.frame = 15;
            AssetPath.update(figureAnim);
    	    drawNode(figureAnim, 70, ScreenInfo.height);
    	    int figureX = 150;
    	    for (int i=0; i<4; i++) {
    	    	figureAnim.resourceId = 12+i;
    	    	figureAnim.frame = 14;
    			AssetPath.update(figureAnim);
    	    	drawNode(figureAnim, figureX, 72);
    	    	figureX += 42;
    	    }
    	    int x=ScreenInfo.width-172, y=76;
    	    for (int i=0; i<5; i++) {
    	    	image = imageBank.getSprite(70);
    	    	canvas.drawImage(image, x, y);
     			drawNumber(x+12, y+3, i+1, 4, 0);
    	    	// A slot with rankingActorIds 0 is drawn empty; otherwise its sprite is rankingActorIds+228.
    	    	if (rankingActorIds[i] > 0) {
    	    		image = imageBank.getSprite(rankingActorIds[i]+228);
     				canvas.drawImage(image, x+35, y+3);
     				drawNumber(x+80, y+3, rankingScores[i], 2, 0);
    	    	}
    	    	// chartHighlightRow is the highlighted slot row, 0 to 4.
    	    	if (chartHighlightRow == i) drawCursor(x, y);
    	    	y += 30;
    	    }
        } else {
            canvas.fillArea(0, ScreenInfo.height-20, ScreenInfo.width-1, ScreenInfo.height-20+20, ScreenInfo.rgb(255, 0, 0));
            canvas.drawRect(0, ScreenInfo.height-20, ScreenInfo.width-1, ScreenInfo.height-20-1+20, ScreenInfo.rgb(255, 255, 0));
            String str = saveLoadState <= 10 ? "資料讀取中..." : "資料儲存中...";
            int textWidth = ScreenInfo.textWidth(str);
            int color = ScreenInfo.rgb(255, 255, 0), shadow = ScreenInfo.rgb(253, 120, 1);
            Drawer painter = canvas.drawer;
            float fx = ScreenInfo.width-textWidth>>1, fy = ScreenInfo.height-20+5;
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
     * State machine on endingStep, advanced once per call. Returns true only on the call that leaves
     * state 80 or 100, after the fade and the timer have both finished.
     */
    public final boolean updateEnding() {
        int key;
        switch(endingStep) {
            case 0:
                fader.start(12);
                revealedRow = 0;
                pendingEvent = levelGains[0];
                FrameTimer.start(1500);
                endingStep = 10;
                break;
            case 10:
                if (fader.isDone()) {
                    if (!FrameTimer.isRunning()) {
                        revealedRow++;
                        // After the first 1500 ms, one row appears every 200 ms. visibleRowCount is
                        // the visible row count, capped at 6, and firstVisibleRow is the first visible
                        // row.
                        firstVisibleRow++;
                        if (++visibleRowCount >= 6) visibleRowCount = 6;
                        // Keeps the window inside levelRowCount rows. With levelRowCount 10, six rows
                        // and firstVisibleRow 5, the sum 11 pulls firstVisibleRow back to 4, showing rows 4 to
                        // 9.
                        if (firstVisibleRow+visibleRowCount >= levelRowCount) firstVisibleRow = levelRowCount-6;
                        if (revealedRow >= levelRowCount) {
                            visibleRowCount = 6;
                            listRowCount = levelRowCount;
                            endingStep = 20;
                            break;
                        }
                        // pendingEvent is the running sum of levelGains over the revealed rows, so
                        // levelGains needs at least levelRowCount entries.
                        pendingEvent += levelGains[revealedRow];
                        FrameTimer.start(200);
                        soundPlayer.playSound(7);
                    }
                }
                break;
            case 20:
                if (fader.isDone() && !FrameTimer.isRunning()) {
                    // Keys 30 and 31 move by a full window and are clamped to 0 and listRowCount; the
                    // sound plays only when the result was not clamped.
                    if (input.isKeyHeld(30, 3)) {
                        firstVisibleRow -= visibleRowCount;
                        if (firstVisibleRow <= 0) firstVisibleRow = 0; else soundPlayer.playSound(27);
                    }
                    if (input.isKeyHeld(31, 3)) {
                        if ((firstVisibleRow += visibleRowCount)+visibleRowCount >= listRowCount) firstVisibleRow = listRowCount-visibleRowCount;
                        else soundPlayer.playSound(27);
                    }
                    if (input.isClicked(29)) {
                        soundPlayer.playSound(21);
                        clearEffects();
                        fader.start(13);
                        endingStep = 30;
                    }
                }
                break;
            case 25:
                if (fader.isDone()) {
                    if (saveLoadState == 20) {
                        for (key=127; key>=0; key--) if (input.isKeyHeld(key, 5)) break;
                        if (key>=0) saveLoadState = 80;
                    }
                    if (updateChartSave()) {
                        clearEffects();
                        fader.start(13);
                        endingStep = 30;
                    }
                }
                break;
            case 30:
                if (fader.isDone()) {
                    input.reset();
                    endingText = MatchState.getText(2);
                    endingLineCount = ScreenInfo.lineCount(ScreenInfo.height, endingText);
                    endingVisibleLines = ScreenInfo.height / 20+1;
                    endingFirstLine = 0;
                    countdownLength = lineCountdown = 11;
                    rollTextY = ScreenInfo.height-24;
                    soundPlayer.play(18, true, false);
                    fader.start(12);
                    endingStep = 35;
                }
                break;
            case 35:
                if (fader.isDone()) {
                    // rollTextY counts the text's offset down one pixel per frame. Once it is at
                    // or below 0, every countdownLength frames (11) it gets 20 back and endingFirstLine
                    // moves on one line.
                    if (--rollTextY <= 0) {
                        if (--lineCountdown <= 0) {
                            rollTextY += 20;
                            lineCountdown = countdownLength;
                            ++endingFirstLine;
                        }
                    }
                    if (endingFirstLine >= endingLineCount) {
                        rollTextY = 0;
                        endingFirstLine += endingVisibleLines;
                        if (endingFirstLine >= endingLineCount) {
                            endingText = null;
                            fader.start(13);
                            endingStep = 60;
                        }
                    }
                }
                break;
            case 60:
                if (fader.isDone()) {
                    FrameTimer.start(2000);
                    fader.start(12);
                    endingStep = 80;
                }
                break;
            case 80:
            case 100:
                if (!fader.isDone()) break;
                if (FrameTimer.isRunning()) break;
                endingText = null;
                clearEffects();
                return true;
        }
        return false;
    }
    
    public final void drawEnding() {
        Sprite image;

        if (endingStep <= 20) {
            drawTiledBackground();
            image = imageBank.getSprite(65);
            canvas.drawImage(image, 0, 6);
            cursorSprite.resourceId = 11;
            cursorSprite.frame = 15;
            AssetPath.update(cursorSprite);
            drawNode(cursorSprite, 120, ScreenInfo.height);
            int x = ScreenInfo.width-65-153, y = 68;
            // Draws at most visibleRowCount rows starting at firstVisibleRow, stopping at listRowCount, 32 px
            // apart.
            for (int row=firstVisibleRow; row<firstVisibleRow+visibleRowCount && row<listRowCount; row++) {
                image = imageBank.getSprite(70);
                canvas.drawImage(image, x, y);
                image = imageBank.getSprite(75);
                canvas.drawImage(image, x+10, y+3);
                if (row<9) drawNumber(x+40, y+5, row+1, 4, 0); else drawNumber(x+32, y+5, row+1, 4, 0);
                drawNumber(x+150, y+8, levelGains[row], 2, 0);
                y += 32;
            }
            int arrowX = ScreenInfo.width-65-153-32;
            // Scroll arrows above and below the visible rows
            if (firstVisibleRow > 0) drawArrow(arrowX, 68, 0);
            if (listRowCount > 0 && firstVisibleRow+visibleRowCount < listRowCount) drawArrow(arrowX, visibleRowCount*32+68-32, 1);
            image = imageBank.getSprite(72);
            canvas.drawImage(image, 30, 275);
            drawNumber(198, 283, pendingEvent, 2, 2);
            // The OK button of openRecordList's region 29.
            AssetPath.update(sprites[0]);
            drawNode(sprites[0], 35, ScreenInfo.height-45);
        }
        if (endingStep == 25) {
            drawRankingChart();
            return;
        }
        if (endingStep >= 30) {
            canvas.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height, 0);
            image = imageBank.getSprite(111);
            canvas.drawImage(image, 0, 0);
            // Draw message
            if (endingText != null) {
                canvas.drawScrollText(endingText, 22, ScreenInfo.width-54, endingFirstLine, endingVisibleLines, 40, 16+rollTextY);
            }
        }
        if (endingStep >= 80) {
            canvas.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height, 0);
            String str = "終了...";
            canvas.drawText(str, ScreenInfo.width-ScreenInfo.textWidth(str)>>1, ScreenInfo.height-20>>1, 0, 0xffffff);
        }
    }
    
    public final void loadStage(int[] seatActorIds, int level, boolean newGame) {
        imageBank.reset();
        busy = false;
        if (newGame) {
            levelIndex = 0;
            playerActorId = 1;
            chapter = 0;
            currentSeat = 0;
            for (int i = 0; i < units.length; i++) {
                Character unit = units[i];
                unit.state = 0;
                unit.actor = null;
                unit.profile = null;
                unit.hand = null;
                unit.waitTimer = 0;
                unit.animFrame = 0;
                unit.direction = 0;
            }
        }
        levelIndex = level;
        imageBank.reset();
        if (newGame) {
            for (int i = 31; i >= 0; i--) {
                if (actors[i] == null) continue;
                actors[i].mainAnim = null;
            }
            actorCount = 0;
            // A new game: no level of it has a result yet.
            Arrays.fill(levelGains, 0);
            byte[] misc, record = new byte[20];
            misc = GameData.miscData;
            int entryCount, profileCount, profileBase = 0, pos = GameData.actorTableOffset+2;
            short id;
            entryCount = (misc[pos]+256) & 0xff;
            pos++;
            for (int i=0; i<entryCount; i++) {
                id = InputState.readShort(pos, misc);
                pos += 2;
                if (id == 0x7fff) break;
                System.arraycopy(misc, pos, record, 0, 7);
                // Only 32 actors fit; later records are skipped, but pos still advances past them.
                if (actorCount < 32) {
                    if (actors[actorCount] != null)
                        actors[actorCount].mainAnim = null;
                    actors[actorCount] = new Actor();
                    Actor actor = actors[actorCount];
                    actor.mainAnim = new DialogBox();
                    actor.overlayAnim = new DialogBox();
                    actor.id = record[0];
                    actor.profileId = record[1];
                    actor.mainAnim.resourceId = record[4];
                    actor.mainAnim.frame = 15;
                    AssetPath.update(actor.mainAnim);
                    actor.overlayAnim.resourceId = actor.mainAnim.resourceId;
                    actor.overlayAnim.frame = 0;
                    AssetPath.update(actor.overlayAnim);
                    actor.interval = 240;
                    actor.timer = 240;
                    actor.flags = InputState.toUnsigned(InputState.readShort(5, record))|0x00010000;
                    if (actor.profileId != 0) {
                        misc = GameData.miscData;
                        profileCount = (misc[GameData.profileTableOffset+2]+256&0xff);
                        profileBase = GameData.profileTableOffset+3;
                        if (actor.profileId <= profileCount) {
                            // Profile records are 10 bytes each
                            int profilePos = actor.profileId*10+2+profileBase;
                            actor.rank = misc[profilePos];
                            actor.progress = misc[profilePos+1];
                            for (int j = 0; j < 4; j++) {
                                actor.profilePairs[j][0] = misc[j*2+(profilePos+2)];
                                actor.profilePairs[j][1] = misc[j*2+(profilePos+2)+1];
                            }
                        }
                    }
                    actorCount++;
                }
                pos += 7;
            }
        }
        engine.newHand();
        MahjongEngine.basePoints = GameData.levels[level][1];
        MahjongEngine.pointMultiplier = GameData.levels[level][2];
        // playerActorId is 1-based; 0 means no actor is singled out.
        if (playerActorId > 0) {
            actors[playerActorId-1].flags &= ~2;
            actors[playerActorId-1].flags |= 1;
        }
        for (int i=0; i<playerCount; i++) {
            Character unit = units[i];
            unit.state = 0;
            unit.hand = MahjongEngine.players[i];
            unit.profile = MahjongEngine.playerProfiles[i];
            if (seatActorIds != null) {
                unit.actor = actors[seatActorIds[i]-1];
                if (i == 0) {
                    unit.actor.flags &= ~2;
                    unit.actor.flags |= 1;
                }
            } else if (unit.actor == null) unit.actor = actors[i];
            
            unit.actor.flags |= 0x04000000;
            // Written on every pass whatever i is, so units needs at least four entries even when
            // playerCount is smaller.
            units[0].direction = 1;
            units[1].direction = 1;
            units[2].direction = 3;
            units[3].direction = 1;
            
            unit.actor.overlayAnim.frame = 0;

            unit.baseX = GameData.baseX[i];
            unit.baseY = GameData.baseY[i];
            unit.handX = GameData.handX[i];
            unit.handY = GameData.handY[i];
            unit.meldX = GameData.meldX[i];
            unit.meldY = GameData.meldY[i];
            unit.stepX = GameData.stepX[i];
            unit.stepY = GameData.stepY[i];
            unit.gapX = GameData.meldStepX[i];
            unit.gapY = GameData.meldStepY[i];
            unit.profile.isComputer = (unit.actor.flags & 2) != 0;
            unit.actor.counter = 0;
            unit.actor.subCounter = 0;
            unit.actor.overlayAnim.frame = 0;
            unit.actor.mainAnim.frame = 15;
            loadCharacterStats(unit, GameData.levels[levelIndex][4]);
        }
        
        for (int i=0; i<actors.length; i++) {
            if (actors[i] == null) continue;
            actors[i].counter = 0;
            actors[i].subCounter = 0;
            actors[i].mainAnim.frame = 15;
            actors[i].overlayAnim.frame = 0;
        }
        
        engine.start(0);
        loadFrames();
        clearEffects();
    }
    
    /**
     * True when none of the first effectCount effects is alive without flag 0x01. Effects with
     * that flag never block, and an empty list gives true.
     */
    public final boolean isAllClear() {
        for (int i=effectCount-1; i>=0; i--)
            if (effects[i].frames > 0 && (effects[i].flags&0x01) == 0) return false;
        return true;
    }
    
    /**
     * Reads one 8192-byte save file of 4-byte ints. Offsets 0 to 28 hold the return value, levelIndex,
     * playerActorId, chapter, basePoints, pointMultiplier, roundCounter and actorCount. Each actor then
     * has its flags, rank, progress, a record count and that many records. Last come playerCount
     * and seven ints per seat. Returns 0 when the file won't open or seat 0 has no actor. Any
     * exception is swallowed, and the first int is still returned if it was read.
     */
    public final int loadSave(int slot) {
    	byte[] bytes;
    	int result = 0, offset, i;
    	
    	try {
    		bytes = new byte[8192];
    		if(!InputState.openRecord("save_73-"+slot)) return 0;
    		InputState.readRecord(8192, bytes);
            loadStage(null, 0, true);
            Character unit = units[0];
            if (unit == null) return 0;
            if (unit.actor == null) return 0;
            
            offset=0;
            result = InputState.readInt(offset, bytes);
            levelIndex = InputState.readInt((offset+=4), bytes);
            playerActorId = InputState.readInt((offset+=4), bytes);
            if (playerActorId > 0) units[0].actor = actors[playerActorId-1];
            // Reloads with the saved level so seat 0 gets the actor picked by playerActorId.
            loadStage(null, levelIndex, false);
            chapter = InputState.readInt((offset+=4), bytes);
            MahjongEngine.basePoints = InputState.readInt((offset+=4), bytes);
            MahjongEngine.pointMultiplier = InputState.readInt((offset+=4), bytes);
            // Set aside and written back after the final loadStage, which runs engine.newHand()
            // and engine.start(0) in between.
            int roundCounter = MahjongEngine.roundCounter = InputState.readInt((offset+=4), bytes);
            actorCount = InputState.readInt((offset+=4), bytes);
            for (i=0, offset+=4; i<actorCount; i++) {
                Actor actor = actors[i];
  				actor.flags = InputState.readInt(offset, bytes);
  				actor.rank = InputState.readInt((offset+=4), bytes);
  				actor.progress = InputState.readInt((offset+=4), bytes);
  				int valueCount = InputState.readInt((offset+=4), bytes);
                offset+=4;
                for (int j=0; j<valueCount; j++, offset+=4) {
                    actor.values[j] = InputState.readInt(offset, bytes);
                }
  			}
            playerCount = InputState.readInt(offset, bytes);
            for (i=0, offset+=4; i<playerCount; i++) {
                unit = units[i];
                int actorNumber = InputState.readInt(offset, bytes);
                unit.actor = actors[actorNumber-1];
                unit.actor.rank = InputState.readInt((offset+=4), bytes);
                unit.actor.progress = InputState.readInt((offset+=4), bytes);
                unit.actor.counter = InputState.readInt((offset+=4), bytes);
                unit.actor.subCounter = InputState.readInt((offset+=4), bytes);
                unit.profile.windIndex = InputState.readInt((offset+=4), bytes);
                unit.profile.points = InputState.readInt((offset+=4), bytes);
                // Steps past points, so each seat takes 28 bytes.
                offset+=4;
            }
            gameMode = 0;
            unit = units[0];
            // `|` binds looser than `&`, so this is 0x1 | (flags & ~0x2). loadStage derives
            // profile.isComputer from bit 0x2, so the next call sees it cleared.
            unit.actor.flags = 0x00000001 | unit.actor.flags & ~0x00000002;
            loadStage(null, levelIndex, false);
  			MahjongEngine.roundCounter = roundCounter;
    	} catch(Exception e) {
    	}
    	return result;
    }

    /** The in-game screenId of the ending roll (updateEnding and drawEnding). */
    static final int ENDING = 200;

    /**
     * Registers one region per title or pause-menu item, over the item as drawScreen draws it. The
     * pause board is still growing when this runs, so its items are placed at the full 17 x 18.
     */
    public final void initButtons() {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        for (int i = 0; i < menuItemCount; i++) {
            region.reset();
            region.flags = Integer.MIN_VALUE;
            region.id = buttonIds[i];
            if (titleMenu) {
                region.x = 20;
                region.y = 42 + 50 * i;
                region.width = 162;
                region.height = 31;
            } else {
                region.x = (17 * 12 - imageBank.getSprite(105).getWidth() >> 1) + 10;
                region.y = (ScreenInfo.height - 18 * 12 >> 1) + 24 + MENU_POINT_Y_STEP * i;
                region.width = 113;
                region.height = 27;
            }
            input.addRegion(region);
        }
    }

    /** The in-game screens' step after update(); screenId selects the screen. */
    public final void postUpdate() {
        if (menuActive || busy) return;
        switch (screenId) {
            case 0:
                // The menus were left with nothing chosen (start-up, quit, back from the
                // opponents): the title opens once loading is done.
                if (introStep == STATE_INTRO) {
                    opponentSelectStep = 0;
                    openMenu(0, true);
                }
                break;
            case 25:
                // Entering the opponent select: the story game takes its level's opponents.
                if (opponentSelectStep == 0) {
                    if (gameMode == 0) opponentSelectStep = 100;
                    else resetLineup();
                }
                updateOpponentSelect();
                break;
            case 30:
                updateBets();
                updateEffects();
                break;
            case 50:
                if (menuPage == 10000) {
                    // Back from the pause menu: the play's buttons again.
                    menuPage = 0;
                    Character seat = units[currentSeat];
                    if (seat.state == 40) setupHandTouchRegion();
                    else if (seat.state == 45) buildMenu(seat);
                    else {
                        input.clearRegions();
                        addSideWidget();
                    }
                }
                updateTurn();
                updateEffects();
                break;
            case 100:
                updateResult();
                break;
            case ENDING:
                if (updateEnding()) screenId = 0;
                break;
            case 300:
                updateData();
                break;
        }
    }

    /** Draws the screen that menuActive and screenId select, the registered buttons and the speech box. */
    public final void render() {
        if (menuActive) {
            if (!titleMenu && menuPage != 60) drawGameScreen();
            drawScreen();
        } else {
            switch (screenId) {
                case 25: drawOpponentSelect(); break;
                case 30: if (preHandStep > 0) drawScene(); else drawSelectionScreen(); break;
                case 50: case 3000: drawGameScreen(); break;
                case 100: drawResult(); break;
                case ENDING: drawEnding(); break;
                case 300: drawDataStatus(); break;
            }
        }
        for (int i = 0; i < input.regionCount; i++) {
            ButtonRegion region = input.regions[i];
            if (region.linkMode == 0) continue;
            listBox.resourceId = region.linkMode;
            listBox.frame = region.size;
            AssetPath.update(listBox);
            drawNode(listBox, region.centerX, region.centerY);
        }
        MatchState box = panelDrawer;
        if (box.text != null) {
            box.drawPanel(box.x, box.y, box.columns, box.rows, box.style, box.flags);
            if (box.columns >= box.lineLength) canvas.drawString(box.text, box.x + 18, box.y + 16, 0xffffff, 0);
        }
    }

    /** The table in play: seats, hands, discards and the moving tiles. */
    public final void drawGameScreen() {
        drawTable();
        drawEffects();
    }

    /**
     * Screen 30: the bets of the level (adjustable in the free game), then the pre-hand steps of
     * drawScene: lots for the winds (11), dice (15), dealer (25), the confirm panel (35), the wall
     * opened and its dice (40, 45), and the deal (screen 50).
     */
    final void updateBets() {
        if (preHandStep == 0) {
            if (buttonCount == 0) {
                fader.start(12);
                buttonCount = 1;
            }
            if (!fader.isDone()) return;
            for (int i = 0; i < 3; i++) {
                int step = Math.max(1, GameData.levels[levelIndex][i] / 10);
                if (input.isClicked(30 + 2 * i) && bets[i] > step) {
                    soundPlayer.playSound(21);
                    bets[i] -= step;
                } else if (input.isClicked(31 + 2 * i)) {
                    soundPlayer.playSound(21);
                    bets[i] += step;
                }
            }
            if (input.isClicked(29)) {
                soundPlayer.playSound(22);
                startHand(10, true);
                MahjongEngine.basePoints = bets[1];
                MahjongEngine.pointMultiplier = bets[2];
                for (int i = 0; i < playerCount; i++) units[i].profile.points = bets[0];
                FrameTimer.start(600);
            }
            return;
        }
        // The wall opens one column a frame while the dice show.
        if (preHandStep == 45 && !updateWall()) return;
        if (FrameTimer.isRunning()) return;
        switch (preHandStep) {
            case 10:
                preHandStep = firstHand ? 11 : 25;
                FrameTimer.start(600);
                break;
            case 11:
            case 40:
                MahjongEngine.diceTotal = 0;
                for (int i = 0; i < 3; i++) MahjongEngine.diceTotal += dice[i] = nextRandom(6) + 1;
                soundPlayer.playSound(26);
                if (preHandStep == 40) {
                    setupWall(10);
                    preHandStep = 45;
                    FrameTimer.start(1000);
                    break;
                }
                preHandStep = 15;
                FrameTimer.start(800);
                break;
            case 15:
                engine.start((MahjongEngine.diceTotal - 1) % playerCount);
                preHandStep = 25;
                FrameTimer.start(800);
                break;
            case 25:
                if (!firstHand) {
                    preHandStep = 40;
                    break;
                }
                ButtonRegion region = new ButtonRegion();
                input.clearRegions();
                for (int i = 0; i < 2; i++) {
                    region.reset();
                    region.flags = Integer.MIN_VALUE;
                    region.id = 29 + i;
                    region.x = (ScreenInfo.width - 288 >> 1) + 14 + 137 * i;
                    region.y = (ScreenInfo.height - 144 >> 1) + 52;
                    region.width = 115;
                    region.height = 100;
                    input.addRegion(region);
                    sprites[i].resourceId = 1;
                    sprites[i].frame = 30 + 2 * i;
                }
                preHandStep = 35;
                break;
            case 35:
                if (input.isClicked(29)) {
                    soundPlayer.playSound(22);
                    input.clearRegions();
                    preHandStep = 40;
                } else if (input.isClicked(30)) {
                    soundPlayer.playSound(21);
                    preHandStep = 0;
                    setupBetScreen();
                }
                break;
            case 45:
                preHandStep = 0;
                setupWall(20);
                // The computer seats' hands are dealt face down.
                for (int i = 0; i < playerCount; i++) units[i].tileStyle = units[i].profile.isComputer ? 2 : 0;
                input.clearRegions();
                addSideWidget();
                soundPlayer.play(1, true, false);
                screenId = 50;
                break;
        }
    }

    /**
     * Screen 100: the hand's result (startHandResult has set resultKind and handWinner), paid on OK;
     * then the next hand, or the end of the match through updateEndSequence.
     */
    final void updateResult() {
        DiscardState hand = handWinner.hand;
        switch (resultStep) {
            case 0:
                // The result shows every hand.
                for (int i = 0; i < playerCount; i++) units[i].tileStyle = 0;
                for (int i = 0; i < 42 && resultKind == 0; i++) {
                    if (hand.fans[i] != 0) messages[messageCount++] = engine.fanRules[i].name + " " + hand.fans[i];
                }
                addOkButton();
                resultStep = 10;
                break;
            case 10:
                if (!input.isClicked(29)) break;
                soundPlayer.playSound(22);
                boolean over = engine.roundEnds();
                for (int i = 0; i < playerCount; i++) over |= units[i].profile.points <= 0;
                if (!over) {
                    startHand(10, false);
                    FrameTimer.start(600);
                    screenId = 30;
                    break;
                }
                endPhase = 0;
                fadeTimer = 10;
                resultStep = 20;
                break;
            case 20:
                if (endPhase == 20 && input.isClicked(29)) {
                    soundPlayer.playSound(22);
                    endPhase = 80;
                }
                updateEndSequence();
                break;
        }
    }

    /** Screen 100: the table under the result panel: fans, payments and points. */
    final void drawResult() {
        drawGameScreen();
        int x = ScreenInfo.width - 336 >> 1;
        int y = 16;
        panelDrawer.drawPanel(x, y, 28, 20, 1, 16);
        String title = resultStep >= 20 ? "\u7d42\u5c40" : resultKind == 0 ? "\u548c\u724c " + handWinner.hand.fanTotal + "\u53f0" : "\u6d41\u5c40";
        canvas.drawString(title, ScreenInfo.width - ScreenInfo.textWidth(title) >> 1, y + 8, 0xffff00, 0);
        for (int i = 0; i < messageCount && resultStep < 20; i++) {
            canvas.drawString(messages[i], x + 16 + 160 * (i % 2), y + 32 + 18 * (i / 2), 0xffffff, 0);
        }
        for (int i = 0; i < playerCount; i++) {
            DiscardState seat = units[i].hand;
            String s = (i == 0 ? panelDrawer.playerName : "P" + units[i].actor.id) + "  " + (seat.payment > 0 ? "+" : "") + seat.payment + "  = " + units[i].profile.points;
            canvas.drawString(s, x + 16, y + 150 + 20 * i, (seat.flags & 0x1000000) != 0 ? 0xffff00 : 0xffffff, 0);
        }
    }

    /**
     * Ends the match: the level's result and the ranking chart are kept, then a story game won
     * goes on to its next level (saved on the data screen), anything else to the ending roll.
     */
    public final void finishGame() {
        int points = units[0].profile.points;
        boolean first = true;
        for (int i = 1; i < playerCount; i++) first &= points >= units[i].profile.points;
        levelGains[levelIndex] = points - bets[0];
        levelRowCount = GameData.levelCount;
        resultIndex = -1;
        for (int i = 0; i < rankingScores.length && resultIndex < 0; i++) {
            if (points > rankingScores[i]) resultIndex = i;
        }
        for (int i = rankingScores.length - 1; i > resultIndex && resultIndex >= 0; i--) {
            rankingScores[i] = rankingScores[i - 1];
            rankingActorIds[i] = rankingActorIds[i - 1];
        }
        if (resultIndex >= 0) {
            rankingScores[resultIndex] = points;
            rankingActorIds[resultIndex] = units[0].actor.id;
        }
        if (first) {
            levelWonFlags[levelIndex] = 1;
            InputState.openRecord("event_49-0");
            InputState.writeRecord(levelWonFlags.length, levelWonFlags);
        }
        clearEffects();
        input.clearRegions();
        if (gameMode == 0 && first && levelIndex + 1 < GameData.levelCount) {
            loadStage(null, levelIndex + 1, false);
            if (resultIndex >= 0) saveChartData();
            resultIndex = -1;
            dataScreenStep = 50;
            screenId = 300;
            return;
        }
        // The ending's list of the levels played: OK (29) and the scroll arrows (30 up, 31 down).
        openRecordList();
        ButtonRegion region = new ButtonRegion();
        for (int i = 0; i < 2; i++) {
            region.reset();
            region.flags = Integer.MIN_VALUE;
            region.id = 30 + i;
            region.x = ScreenInfo.width - 65 - 153 - 32;
            region.y = 68 + 160 * i;
            region.width = 28;
            region.height = 26;
            input.addRegion(region);
        }
        firstVisibleRow = visibleRowCount = 0;
        endingStep = 0;
        screenId = ENDING;
    }

    /** The ranking chart in the ending, with the match's points entered at row resultIndex. */
    public final void showRankingChart() {
        chartHighlightRow = resultIndex;
        saveLoadState = 0;
        endingStep = 25;
        addOkButton();
    }

    /**
     * The ranking chart's steps: 0..10 loading, 11..99 the chart with the new entry at chartHighlightRow (20
     * waits for a key, which moves it to 80), 100 saving; true once saved.
     */
    public final boolean updateChartSave() {
        if (saveLoadState < 20) saveLoadState = saveLoadState > 10 ? 20 : saveLoadState + 1;
        else if (saveLoadState >= 80 && saveLoadState < 100) saveLoadState = 100;
        else if (saveLoadState >= 100) {
            saveChartData();
            return true;
        }
        return false;
    }

    /**
     * Screen 300, the data screen: dataScreenStep 0 loads slot 0 for its preview (20), which OK continues
     * at its level's bets and Back leaves; 50 saves the game, then its next level's bets open.
     */
    final void updateData() {
        if (dataScreenStep == 0) {
            saveSize = loadSave(0);
            dataReady = true;
            addOkButton();
            ButtonRegion region = new ButtonRegion();
            region.reset();
            region.flags = Integer.MIN_VALUE;
            region.id = 30;
            region.x = 15;
            region.y = ScreenInfo.height - 65;
            region.width = 130;
            region.height = 70;
            region.linkMode = 1;
            region.size = 34;
            region.centerX = 35;
            region.centerY = ScreenInfo.height - 45;
            input.addRegion(region);
            dataScreenStep = 20;
        } else if (dataScreenStep == 20) {
            if (input.isClicked(29) && saveSize != 0) {
                soundPlayer.playSound(22);
                setupBetScreen();
                screenId = 30;
            } else if (input.isClicked(30)) {
                soundPlayer.playSound(21);
                input.clearRegions();
                screenId = returnScreenId;
            }
        } else if (dataScreenStep == 50) {
            saveGame(0);
            dataScreenStep = 51;
            FrameTimer.start(500);
        } else if (dataScreenStep == 51 && !FrameTimer.isRunning()) {
            setupBetScreen();
            screenId = 30;
        }
    }
}
