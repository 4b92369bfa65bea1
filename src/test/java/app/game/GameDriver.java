package app.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.wagame.GirlishMj16_Lite.GirlishMj16;
import engine.ButtonRegion;
import engine.InputState;
import engine.ScreenInfo;
import gl.GLStandIn;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the activity under Robolectric as a user would: frames through the renderer on the GL
 * stand-in, taps on the regions the screen registers through the activity's touch path, the back
 * key, and the dialogs' buttons. Used by the start command (PlayScript) and the job tests.
 */
public class GameDriver {
    public final ActivityController<GirlishMj16> controller;
    public final GirlishMj16 activity;
    public final GameRenderer game;
    public final InputState input = GameRenderer.input;
    public final GL10 gl = GLStandIn.create();
    /** The texts the last frame drew. */
    public final java.util.Set<String> texts = new java.util.LinkedHashSet<>();

    public GameDriver() {
        controller = Robolectric.buildActivity(GirlishMj16.class).setup();
        activity = controller.get();
        game = activity.renderer;
        ScreenInfo.textShown = texts::add;
        game.onSurfaceCreated(gl, null);
        game.onSurfaceChanged(gl, 480, 320);
        // the LoadingThread of handler code 8 runs on its own thread, in real time
        for (int i = 0; i < 1000 && GameRenderer.loadingAssets; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs n frames, with the UI thread's messages in between. */
    public GameDriver frames(int n) {
        for (int i = 0; i < n; i++) {
            SystemClock.sleep(34);
            texts.clear();
            game.onDrawFrame(gl);
            idle();
        }
        return this;
    }

    /** Runs frames until the condition holds, at most max; fails if it never does. */
    public GameDriver until(java.util.function.BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) frames(1);
        if (!done.getAsBoolean()) throw new AssertionError("not reached in " + max + " frames:\n" + state());
        return this;
    }

    /**
     * Plays the human seat while the hand runs, for at most max frames: discards the tile under
     * the cursor, passes on a claim offer, takes the first row of a picker.
     */
    public GameDriver play(int max) {
        for (int i = 0; i < max && game.screenId == 50; i++) {
            int state = game.units[0].state;
            if (game.currentSeat == 0 && state == 40 && region(36) != null) tap(36);
            else if (game.currentSeat == 0 && state == 45 && region(12) != null) tap(12);
            else if (game.currentSeat == 0 && (state == 46 || state == 47) && region(29) != null) tap(29);
            else frames(1);
        }
        return this;
    }

    public ButtonRegion region(int id) {
        for (int i = 0; i < input.regionCount; i++) {
            if (input.regions[i].id == id && input.regions[i].flags < 0) return input.regions[i];
        }
        return null;
    }

    /** Touches the middle of region id: down, a frame, up, a frame. */
    public GameDriver tap(int id) {
        ButtonRegion r = region(id);
        if (r == null) throw new AssertionError("no region " + id + "\n" + state());
        return touch(r.x + r.width / 2f, r.y + r.height / 2f);
    }

    /** Touches a logical point (480 x 320 layout): down, a frame, up, a frame. */
    public GameDriver touch(float x, float y) {
        int[] at = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(at);
        float px = (x - ScreenInfo.originX) / ScreenInfo.scaleX + at[0], py = (y - ScreenInfo.originY) / ScreenInfo.scaleY + at[1];
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        frames(1);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
        return frames(1);
    }

    public GameDriver back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return this;
    }

    /** Presses a button (-1 yes, -2 no) of the open dialog, or cancels it (0). */
    public GameDriver dialog(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (which == 0) d.cancel();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        idle();
        return this;
    }

    public List<String> dialogs() {
        List<String> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) open.add(String.valueOf(shadowOf(d).getTitle()) + (d instanceof android.app.ProgressDialog ? "(loading)" : ""));
        }
        return open;
    }

    /** What the screen shows: its selecting state, the touch regions, the dialogs and the texts. */
    public String state() {
        GameRenderer g = game;
        StringBuilder s = new StringBuilder();
        s.append(g.menuActive ? "menu page " + g.menuPage + (g.titleMenu ? " (title)" : " (pause)") : "screen " + g.screenId);
        s.append(" | appState ").append(g.appState).append(" preHandStep ").append(g.preHandStep).append(" opponentSelectStep ").append(g.opponentSelectStep);
        s.append(" resultStep ").append(g.resultStep).append(" endingStep ").append(g.endingStep).append(" dataScreenStep ").append(g.dataScreenStep);
        if (g.units[0] != null && g.units[0].hand != null) {
            s.append("\nseats:");
            for (int i = 0; i < g.playerCount; i++) {
                Character c = g.units[i];
                s.append(" [").append(i).append(" state ").append(c.state).append(" tiles ").append(c.hand.tileCount)
                        .append(" melds ").append(c.hand.meldCount).append(" points ").append(c.profile.points).append("]");
            }
            s.append(" current ").append(g.currentSeat).append(" wall ").append(MahjongEngine.wallRemaining);
        }
        s.append("\nregions:");
        for (int i = 0; i < input.regionCount; i++) {
            ButtonRegion r = input.regions[i];
            s.append(" ").append(r.id).append("[").append(r.x).append(",").append(r.y).append(" ").append(r.width).append("x").append(r.height).append("]");
        }
        s.append("\ndialogs: ").append(dialogs());
        s.append("\ntexts: ").append(String.join(" | ", texts));
        return s.toString();
    }
}
