package app.game;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.TextView;

import com.wagame.GirlishMj16_Lite.GirlishMj16;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;
import java.util.Timer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import engine.ButtonRegion;
import engine.Drawer;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import engine.SoundPlayer;
import engine.TouchPoint;
import util.Geometry;

public final class GameRenderer implements GLSurfaceView.Renderer {

    public static GirlishMj16 game;

    /** When set, frames are not drawn. */
    public static boolean paused2         = false;

    public static SoundPlayer soundPlayer  = new SoundPlayer();

    /** Touch + key input state. */
    public static InputState input         = new InputState();

    public static ScreenInfo canvas        = new ScreenInfo();

    /** Frame-rate timer. */
    public static FrameTimer timer         = new FrameTimer();

    public static Drawer drawer            = new Drawer(canvas);

    /** Action flags tested against the available-action mask, in menu order. */
    public static final int[] bitMasks     = { 32, 16, 8, 4, 1, 65535 };

    /** Time of the last overlay show/hide toggle. */
    public static long startTime = 0L;

    public int playerScore;
    public int menuWidth;
    public int animationFrame;
    public ProgressDialog progressDialog;
    public Player previousPlayer;
    public int turnType;
    public int turnStep;
    public int currentPlayerIndex;
    public int turnTimer;
    public Player currentPlayer;
    public Player targetPlayer;
    public int appState                    = 1;
    public int subState                    = 0;
    public boolean timerStarted            = false;
    public byte inputCode;
    public byte[] dataBuffer;
    public byte[] workBuffer;
    public boolean dataLoaded;
    public Random random;
    public int roundCount;
    public boolean soundEnabled;
    public boolean musicEnabled;
    public boolean hintsEnabled;
    public boolean autoPlay;
    public int stageCount;
    public int currentStage;
    public int listMode;
    public int cursorX;
    public int cursorY;
    public TileGroup[] tileGroups;
    public int playerCount;
    public int dealerIndex;
    public Player[] players;
    public GameRules rules;
    public ActionSet availableActions;
    public int[] tileCounts;
    public int tileTotal;
    public int[] discards;
    public int discardCount;
    public Piece[] pieces;
    public Selector[] selectors;
    public int resultCode;
    public int[] bonusValues;
    public int bonusTotal;
    public int endPhase;
    public int resultIndex;
    public int fadeTimer;
    public boolean playEndSound;
    public int pageIndex;
    public int pageCount;
    public int[] pageFlags;
    public int recordScroll;
    public int recordIndex;
    public int recordCount;
    public byte[][] records;
    public int[][] scoreTable;
    public int[] roundScores;
    public int[] bonusScores;
    public int[] penaltyScores;
    public int messageCount;
    public String[] messages;
    /** 1 = first frame pending, 2 = drawn at least once. */
    public int drawPhase;
    public int layoutMode;
    public int overlayEnabled;
    public int overlayOffset;
    public boolean overlayHidden;
    /** Set once the frame rate has stayed low for a while; keeps the overlay hidden. */
    public boolean slowDevice;
    public int slowFrameCount;
    public GirlishMj16 activity;
    public OverlayController overlay;
    public TextView statusText;
    public Paint paint;

    @Override
    public final void onDrawFrame(GL10 gl) {
        if (paused2) {
            return;
        }
        FrameTimer frameTimer = timer;
        long now = System.currentTimeMillis();
        FrameTimer.now = now;
        if (now - FrameTimer.lastTick > FrameTimer.tickInterval) {
            FrameTimer.tickCount++;
            FrameTimer.lastTick = now;
        }
        int frames = ++frameTimer.frameCount;
        if (now - frameTimer.lastSecond >= 1000L) {
            frameTimer.fps = frames;
            frameTimer.frameCount = 0;
            frameTimer.lastSecond = now;
        }
        if (ScreenInfo.drawing || this.appState != 2) {
            return;
        }

        // Match the current touches against the registered button regions.
        InputState state = input;
        for (int t = 0; t < state.touchCount; t++) {
            TouchPoint touch = state.touches[t];
            float touchX = touch.x;
            float touchY = touch.y;
            int touchFlags = touch.flags;
            for (int r = 0; r < state.regionCount; r++) {
                ButtonRegion region = state.regions[r];
                int regionFlags = region.flags;
                // Only regions with the top bit set (Integer.MIN_VALUE, as the menu builders
                // assign) are hit-tested, and only touches with flag bit 0 or 2 set count.
                if ((regionFlags & 0x80000000) != 0 && (touchFlags & 5) != 0) {
                    int x = region.x;
                    int y = region.y;
                    int width = region.width;
                    int height = region.height;
                    float left = x;
                    float top = y;
                    float right = x + width;
                    float bottom = y + height;
                    boolean inside = touchX >= left && touchY >= top && touchX < right && touchY < bottom;
                    if ((regionFlags & 0x1000000) != 0) {
                        // Direction pad: translate the touch angle into D-pad keys 19..22.
                        if (inside) {
                            region.touchX = touchX;
                            int[] keyStates = state.keyStates;
                            // The four D-pad keys are cleared before the new direction is pressed,
                            // so changing direction never leaves a stale key held.
                            keyStates[19] = 0;
                            keyStates[20] = 0;
                            keyStates[21] = 0;
                            keyStates[22] = 0;
                            // Clears the low three state bits and marks the region as pressed (bit
                            // 0).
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
                            // acos only yields 0..180, so touches left of the centre are mirrored
                            // to 180..360. For example, a touch straight left gives acos(0) = 90,
                            // which becomes 270.
                            if (nx - 0.0F < 0.0F) {
                                angle = 360.0F - angle;
                            }
                            region.direction = 0;
                            // Each of the eight 45-degree sectors is centred on a direction.
                            // Angles from 337.5 through 22.5 fall to the final else and count as
                            // up. A touch exactly at the pad centre gives NaN, every comparison is
                            // false, and it also lands in the else branch.
                            if (angle >= 22.5F && angle < 67.5F) {
                                region.direction = 2;
                                // Android D-pad key codes are 19 up, 20 down, 21 left and 22
                                // right. Diagonals press two of them.
                                state.press((byte) 1, 22);
                                state.press((byte) 1, 19);
                            } else if (angle >= 67.5F && angle < 112.5) {
                                region.direction = 3;
                                state.press((byte) 1, 22);
                            } else if (angle >= 112.5F && angle < 157.5) {
                                region.direction = 4;
                                state.press((byte) 1, 22);
                                state.press((byte) 1, 20);
                            } else if (angle >= 157.5F && angle < 202.5) {
                                region.direction = 5;
                                state.press((byte) 1, 20);
                            } else if (angle >= 202.5F && angle < 247.5) {
                                region.direction = 6;
                                state.press((byte) 1, 21);
                                state.press((byte) 1, 20);
                            } else if (angle >= 247.5F && angle < 292.5) {
                                region.direction = 7;
                                state.press((byte) 1, 21);
                            } else if (angle >= 292.5F && angle < 337.5) {
                                region.direction = 8;
                                state.press((byte) 1, 21);
                                state.press((byte) 1, 19);
                            } else {
                                region.direction = 1;
                                state.press((byte) 1, 19);
                            }
                        }
                    } else if (inside) {
                        region.touchX = touchX;
                        region.flags = regionFlags & ~7 | 1;
                        state.press((byte) 1, region.id);
                    }
                }
            }
        }
        // Keys with bit 1 set in keyStates are reset to 0 and get 0x4000 added to their event
        // word. This walks indices 0..127, so keyStates and keyEvents need at least 128 entries.
        for (int key = 127; key >= 0; key--) {
            int[] keyStates = state.keyStates;
            if ((keyStates[key] & 2) != 0) {
                keyStates[key] = 0;
                int[] keyEvents = state.keyEvents;
                keyEvents[key] = 0x4000 | keyEvents[key];
            }
        }
        InputState keys = input;
        long frameTime = FrameTimer.now;
        // Polls the first 55 entries of InputState.keyCodes, so that table must hold at least 55
        // codes.
        for (int key = 0; key < 55; key++) {
            keys.updateKey(frameTime, key, keys.readKey(InputState.keyCodes[key]));
        }
        update();
        postUpdate();
        // update or postUpdate may set paused2; the check is repeated so that no GL work is done
        // for a paused frame.
        if (paused2) {
            return;
        }

        ScreenInfo screen = canvas;
        screen.gl = gl;
        // While this is true, the check at the top of the frame skips input and update. It is
        // cleared below only when canvas.gl is non-null.
        ScreenInfo.drawing = true;
        screen.drawCount = 0;
        gl.glLoadIdentity();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_BLEND);
        render();
        if (this.drawPhase == 1) {
            this.drawPhase = 2;
        }
        ScreenInfo target = canvas;
        GL10 current = target.gl;
        if (current != null) {
            current.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            target.gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            target.gl.glDisable(GL10.GL_BLEND);
            ScreenInfo.drawing = false;
        }

        if (this.overlayEnabled != 0) {
            this.overlayOffset = this.overlay.height;
            // Whole seconds since the last toggle, modulo 60, must exceed 10. Since startTime is
            // reset on every toggle, this fires about 11 s after the previous one. An elapsed time
            // of 65 s gives 5 and does not fire.
            if ((System.currentTimeMillis() - startTime) / 1000L % 60L > 10L) {
                OverlayController controller = this.overlay;
                // No toggle happens while the controller is initialized and still loading;
                // startTime is then left as it was.
                if (!(controller.initialized && controller.loading)) {
                    // The overlay is shown at most while showCount is below 3 and it is not forced
                    // hidden. Otherwise it is hidden and the bottom inset drops to 0.
                    if (controller.showCount < 3 && !this.overlayHidden) {
                        controller.show();
                        canvas.setBottomInset(this.overlayOffset);
                    } else {
                        controller.hide();
                        canvas.setBottomInset(0);
                    }
                    startTime = System.currentTimeMillis();
                }
            }
            OverlayController controller = this.overlay;
            if (controller.initialized && controller.loaded && controller.showCount != 0 && controller.visible) {
                // Every frame with fps below 8 counts, consecutive or not. After more than 30 such
                // frames slowDevice is set, and nothing here clears it.
                if (timer.fps < 8) {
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
                if (controller.showCount < 3 && !this.overlayHidden) {
                    canvas.setBottomInset(this.overlayOffset);
                } else {
                    controller.hide();
                    canvas.setBottomInset(0);
                }
            } else {
                canvas.setBottomInset(0);
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        GirlishMj16 activity = this.activity;
        activity.x = width;
        activity.y = height;
        ScreenInfo.screenWidth = width;
        ScreenInfo.screenHeight = height;
        ScreenInfo.viewHeight = height;
        ScreenInfo.setViewport(gl, this.activity.x, this.activity.y, 480, 320);
        ScreenInfo.offsetX = 0;
        ScreenInfo.offsetY = 0;
        ScreenInfo.logicalWidth = 480;
        ScreenInfo.logicalHeight = 320;
        // The game draws in a fixed 480x320 logical space. For example, a 960x640 surface gives
        // scale 0.5 on both axes, and a zero width or height would give Infinity.
        ScreenInfo.scaleX = (float) 480 / ScreenInfo.screenWidth;
        ScreenInfo.scaleY = (float) 320 / ScreenInfo.screenHeight;
        try {
            if (this.overlay != null) {
                canvas.setBottomInset(0);
                OverlayController controller = this.overlay;
                if (controller.initialized && controller.loaded && controller.showCount != 0 && controller.visible) {
                    if (controller.showCount >= 3) {
                        controller.hide();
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
        ScreenInfo screen = canvas;
        Drawer sharedDrawer = drawer;
        // Surface size comes from the activity's x and y fields, which onSurfaceChanged writes. On
        // the first creation they hold whatever the activity set before.
        int width = this.activity.x;
        int height = this.activity.y;
        screen.gl = gl;
        screen.drawer = sharedDrawer;
        ScreenInfo.textPaint = new Paint();
        ScreenInfo.textPaint.setTextSize(20);
        ScreenInfo.textPaint.setAntiAlias(true);
        ScreenInfo.textPaint.setTextAlign(Paint.Align.LEFT);
        ScreenInfo.textPaint.setStyle(Paint.Style.FILL);
        screen.textBounds = new Rect();
        new Rect();
        new RectF();
        ScreenInfo.bitmapPaint = new Paint();
        ScreenInfo.bitmapPaint.setARGB(255, 255, 255, 255);
        ScreenInfo.bitmapPaint.setAntiAlias(true);
        ScreenInfo.bitmapPaint.setFilterBitmap(true);
        ScreenInfo.backgroundColor = 0xFF000000;
        ScreenInfo.textPaint.getTextBounds("A", 0, 1, screen.textBounds);
        ScreenInfo.textPaint.getTextBounds("\u6e2c", 0, 1, screen.textBounds);
        ScreenInfo.offsetX = 0;
        ScreenInfo.offsetY = 0;
        ScreenInfo.scrollOffset = 0;
        ScreenInfo.drawing = false;
        ScreenInfo.screenWidth = width;
        ScreenInfo.screenHeight = height;
        ScreenInfo.viewHeight = height;
        Log.d("", "480,320real wh:" + ScreenInfo.screenWidth + "," + ScreenInfo.screenHeight);
        ScreenInfo.designWidth = 480;
        ScreenInfo.designHeight = 320;
        ScreenInfo.logicalWidth = 480;
        ScreenInfo.logicalHeight = 320;
        ScreenInfo.smoothing = true;
        ScreenInfo.autoScale = true;
        screen.gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        screen.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        screen.gl.glShadeModel(GL10.GL_SMOOTH);
        screen.gl.glDisable(GL10.GL_DEPTH_TEST);
        screen.gl.glDisable(GL10.GL_DITHER);
        screen.gl.glDisable(GL10.GL_LIGHTING);
        screen.gl.glEnable(GL10.GL_TEXTURE_2D);
        screen.gl.glDisable(GL10.GL_BLEND);
        screen.gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        screen.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        screen.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        screen.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        screen.gl.glGetString(GL10.GL_VERSION);
        if (screen.gl.glGetString(GL10.GL_EXTENSIONS).contains("GL_OES_vertex_buffer_object")) {
            Log.d("", "SupportVBO");
        }
        // Four bytes per float. Native byte order is required for buffers handed to GL.
        screen.byteBuffer = ByteBuffer.allocateDirect(screen.vertices.length * 4);
        screen.byteBuffer.order(ByteOrder.nativeOrder());
        screen.vertexBuffer = screen.byteBuffer.asFloatBuffer();
        screen.byteBuffer = ByteBuffer.allocateDirect(screen.texCoords.length * 4);
        screen.byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer texCoordBuffer = screen.texCoordBuffer = screen.byteBuffer.asFloatBuffer();
        screen.activeVertexBuffer = screen.vertexBuffer;
        screen.activeTexCoordBuffer = texCoordBuffer;
        // Until onSurfaceChanged supplies the real size, the screen is treated as exactly 480x320,
        // so both scales are 1.0.
        ScreenInfo.screenWidth = 480;
        ScreenInfo.screenHeight = 320;
        ScreenInfo.viewHeight = 320;
        ScreenInfo.setViewport(screen.gl, 480, 320, 480, 320);
        ScreenInfo.offsetX = 0;
        ScreenInfo.offsetY = 0;
        ScreenInfo.logicalWidth = 480;
        ScreenInfo.logicalHeight = 320;
        ScreenInfo.scaleX = (float) 480 / ScreenInfo.screenWidth;
        ScreenInfo.scaleY = (float) 320 / ScreenInfo.screenHeight;
        // Only the first creation leaves state 1. The 34 ms timer task (about 29 runs per second)
        // is started at most once per renderer, even if the surface is recreated.
        if (this.appState == 1) {
            changeState(2);
            if (!this.timerStarted) {
                this.timerStarted = true;
                new Timer().schedule(new FrameTask(this), 0L, 34L);
            }
        }
    }

    /** Starts a turn; the first player flagged 0x1000000 becomes current, else the first player. */
    public final void beginTurn(int turnType) {
        this.turnType = turnType;
        this.targetPlayer = null;
        // Falls back to the first player if none carries flag 0x1000000. In that case
        // currentPlayerIndex keeps its previous value.
        this.currentPlayer = this.players[0];
        for (int i = 0; i < this.playerCount; i++) {
            Player player = this.players[i];
            if ((player.info.flags & 0x1000000) != 0) {
                this.currentPlayer = player;
                this.currentPlayerIndex = i;
                break;
            }
        }
        this.turnStep = 0;
        this.turnTimer = 0;
        for (int i = this.messages.length - 1; i >= 0; i--) {
            this.messages[i] = null;
        }
        this.messageCount = 0;
    }

    public final void resetPages() {
        for (int i = 0; i < this.pageFlags.length; i++) {
            this.pageFlags[i] = 0;
        }
        // Page 0 is always enabled, so pageFlags must have at least one entry. refreshPages runs
        // before pageIndex is reset to 0.
        this.pageFlags[0] = 1;
        this.pageCount = 1;
        refreshPages();
        this.pageIndex = 0;
    }

    public final void openRecordList() {
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 29;
        // Evaluates to offsetX + 15, a 130x70 button near the bottom-left corner.
        region.x = ScreenInfo.offsetX + 35 - 20;
        region.y = Geometry.align(ScreenInfo.offsetY, ScreenInfo.logicalHeight, -45, -20);
        region.width = 130;
        region.height = 70;
        input.addRegion(region);
        Selector selector = this.selectors[0];
        selector.mode = 1;
        selector.value = 34;
        this.listMode = 1;
        this.recordCount = loadRecords(1, this.records);
        this.recordIndex = 0;
        for (int i = 0; i < this.recordCount; i++) {
            // Byte 0 of each record holds a 1-based stage number, compared against the 0-based
            // currentStage. If no record matches, the list opens at index 0.
            if (this.records[i][0] == (byte) (this.currentStage + 1)) {
                this.recordIndex = i;
                break;
            }
        }
        soundPlayer.play(2, true, false);
        this.recordScroll = 0;
    }

    /** Builds one button per available action, stacked at the right edge. */
    public final void showActionMenu(Player player) {
        int first;
        // first ends as the index of the first available action in bitMasks, or 6 when the mask
        // shares no bit with any entry.
        for (first = 0; first < 6 && (this.availableActions.mask & bitMasks[first]) == 0; first++) {}
        player.action = first;
        this.menuWidth = 90;
        ActionSet actions = this.availableActions;
        int count = 0;
        for (int i = 0; i < 6; i++) {
            // The last flag 65535 overlaps all earlier ones, so its button appears whenever any
            // other action is available. For example, mask 32|4 counts 3 buttons.
            if ((actions.mask & bitMasks[i]) != 0) {
                count++;
            }
        }
        int left = ScreenInfo.logicalWidth + 0 - 90;
        // Buttons are 40 high and stacked so that the last one ends at y 250. With 3 buttons they
        // start at 130, 170 and 210.
        int top = 250 - count * 40;
        ButtonRegion region = new ButtonRegion();
        input.clearRegions();
        for (int i = 0; i < 6; i++) {
            if ((actions.mask & bitMasks[i]) != 0) {
                region.reset();
                region.flags = Integer.MIN_VALUE;
                // Button ids run 7..12 in bitMasks order, so id - 7 indexes bitMasks.
                region.id = i + 7;
                // Spans from logicalWidth - 100 to 20 past the right edge, for example 380..500 at
                // width 480.
                region.x = ScreenInfo.offsetX + left - 10;
                region.y = ScreenInfo.offsetY + top;
                region.width = 120;
                region.height = 40;
                input.addRegion(region);
                top += 40;
            }
        }
        refreshButtons();
    }

    /** Advances the end-of-game sequence; returns true once it has finished. */
    public final boolean updateEndSequence() {
        int phase = this.endPhase;
        if (phase == 0) {
            this.endPhase = 10;
        } else if (phase == 10) {
            this.endPhase = 15;
        } else if (phase == 15) {
            // Drops by 2 per call; a fadeTimer of 10 takes 5 calls to reach phase 20.
            if ((this.fadeTimer -= 2) <= 0) {
                this.endPhase = 20;
            }
        } else if (phase == 80) {
            this.endPhase = 100;
        } else if (phase == 100) {
            finishGame();
            if (this.resultIndex >= 0) {
                showResult();
            }
            if (this.playEndSound) {
                soundPlayer.play(0, true, false);
            }
            // endPhase stays at 100, so a further call runs finishGame again.
            return true;
        }
        return false;
    }
}
