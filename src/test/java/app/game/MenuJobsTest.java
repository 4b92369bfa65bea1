/*
 * Drives the game through GameDriver under Robolectric as a user would: taps on numbered button
 * regions, frame steps, drags, back presses and activity pause and resume. It then checks menu
 * state, shown dialogs, the music volume, the saved cfg record and the ad banner. Each test builds
 * a fresh driver, and all but the back-key test first wait in title() for the title menu. Waits
 * are conditions handed to the driver's until with a bound, so each tap is sent only once the
 * state it targets is up. A confirmed choice acts only some frames later, which is why checks
 * follow a few frames after the tap.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The menu jobs run from the start as a user runs them: start, title, settings, help/info, pause, exit, app pause, ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Every title-based test starts from the state this waits for: menuActive, titleMenu and page
     * 20, within a bound of 100.
     */
    private static GameDriver title() {
        GameDriver d = new GameDriver();
        return d.until(() -> d.game.menuActive && d.game.titleMenu && d.game.menuPage == 20, 100);
    }

    // select, confirm, and the frames the confirmed choice waits
    private static void choose(GameDriver d, int id) {
        // Callers read menuPage right after this, so the confirmed choice has to have landed
        // within these seven frames.
        d.tap(id).tap(id).frames(7);
    }

    /**
     * The first regionCount region ids are compared in order, so the same ids in another order
     * fail; d.state() is the failure message.
     */
    private static void assertRegions(GameDriver d, int... ids) {
        int[] got = new int[d.input.regionCount];
        for (int i = 0; i < got.length; i++) got[i] = d.input.regions[i].id;
        assertArrayEquals(d.state(), ids, got);
    }

    // a chosen story game from the bets to the human's first discard
    private static void toPlay(GameDriver d) {
        // Each tap waits for its screen's state, here screen 30 with one button and the fader
        // done, so that it is not spent before its target is live.
        d.until(() -> d.game.screenId == 30 && d.game.buttonCount == 1 && GameRenderer.fader.isDone(), 100).tap(29);
        d.until(() -> d.game.preHandStep == 35, 200).tap(29);
        // a claim offered on the way is passed
        d.until(() -> {
            // Region 12 is tapped only while seat 0 sits in state 45 with that region present; the
            // wait ends on screen 50 with seat 0 in state 40.
            if (d.game.currentSeat == 0 && d.game.units[0].state == 45 && d.region(12) != null) d.tap(12);
            return d.game.screenId == 50 && d.game.currentSeat == 0 && d.game.units[0].state == 40;
        }, 400);
    }

    private static void pauseMenu(GameDriver d) {
        // Region 32 is awaited as well as the menu flags, so the caller's next choose finds its
        // target.
        d.tap(54).until(() -> d.game.menuActive && !d.game.titleMenu && d.game.menuPage == 20 && d.region(32) != null, 30);
    }

    private static void network(GameDriver d, boolean on) {
        NetworkInfo.State s = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Sets the shadow connectivity manager's active network to Wi-Fi, either connected or
        // disconnected; the banner tests set this before choosing item 29.
        shadowOf((ConnectivityManager) d.activity.getSystemService("connectivity")).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, s));
    }

    private static boolean bannerShown(GameDriver d) {
        View b = d.activity.adHost.banner;
        // False until the ad host has built its view; isShown is also false while the view or any
        // parent is hidden.
        return b != null && b.isShown();
    }

    // finger down at x0, moved by steps to x1 (a frame each), then lifted
    private static void drag(GameDriver d, int x0, int x1, int y) {
        // One timestamp serves as both down time and event time for every event.
        long t = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (int x = x0; ; x += 20, action = MotionEvent.ACTION_MOVE) {
            // Because of the min clamp, the last move lands exactly on x1. For example, x0 100 and
            // x1 160 send a down at 100, moves at 120, 140 and 160, then an up at 160.
            d.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Math.min(x, x1), y, 0));
            d.frames(1);
            if (x >= x1) break;
        }
        d.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
        d.frames(1);
    }

    @Test
    public void startShowsLoadingDialogThenTheTitle() {
        GameDriver d = title();
        // title() has already waited through loading, so the first shown dialog must be the
        // loading one and closed by now.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof ProgressDialog);
        assertEquals("Loading...", shadowOf((ProgressDialog) loading).getMessage().toString());
        assertFalse("closed once loaded", loading.isShowing());
        assertRegions(d, 29, 30, 31, 32, 33);
    }

    @Test
    public void titleTapSelectsSecondTapConfirmsHelpPageGoesBack() {
        GameDriver d = title();
        // In these checks the selection index is the region id minus 29: 32 gives 3, and 33 gives
        // 4.
        d.tap(32).frames(7);
        assertEquals(3, d.game.menuSelection);
        d.tap(33).frames(7);
        assertEquals("another item only moves the selection", 4, d.game.menuSelection);
        assertEquals(20, d.game.menuPage);
        // A second tap on the already selected 33 confirms it and opens page 70, whose only region
        // is 30.
        d.tap(33).frames(7);
        assertEquals(70, d.game.menuPage);
        assertRegions(d, 30);
        d.tap(30).until(() -> d.game.menuPage == 20, 10);
        assertRegions(d, 29, 30, 31, 32, 33);
    }

    @Test
    public void settingsVolumeKnobBackRestoresOkSavesCfg() {
        GameDriver d = title();
        AudioManager am = (AudioManager) d.activity.getSystemService("audio");
        // The starting music volume is kept so that the Back path can be checked to restore it.
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        choose(d, 32);
        assertEquals(60, d.game.menuPage);
        // On page 60 a single tap on 32 turns sound off at once, with no confirming tap.
        d.tap(32);
        assertFalse(d.game.soundOn);
        engine.ButtonRegion knob = d.region(33);
        // left is where the track starts, 80 past the dialog's x. The volume is the knob's
        // distance from left over volumeStepPx, in integer division: with left 200, x 230 and a
        // step of 10, the drag to 290 gives 9.
        int x = knob.x + knob.width / 2, left = d.game.volumeDialogX + 80;
        drag(d, x, x + 60, knob.y + knob.height / 2);
        assertEquals((x + 60 - left) / d.game.volumeStepPx, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        d.tap(30).until(() -> d.game.menuPage == 20, 10);
        assertTrue("Back restores the sound", d.game.soundOn && GameRenderer.soundPlayer.enabled);
        assertEquals(volume, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(InputState.openRecord("cfg"));

        choose(d, 32);
        // This pass confirms with 29 instead of Back, so sound stays off and the cfg record is
        // written.
        d.tap(32).tap(29).until(() -> d.game.menuPage == 20, 10);
        assertFalse(GameRenderer.soundPlayer.enabled);
        byte[] cfg = new byte[8];
        assertTrue(InputState.openRecord("cfg"));
        InputState.readRecord(8, cfg);
        // Byte 0 of the saved record is 0 after saving with sound off.
        assertEquals(0, cfg[0]);
    }

    @Test
    public void pauseMenuResumesShowsInfoAndQuitsWithTheBanner() {
        GameDriver d = title();
        // The network is on before item 29 is chosen, so the banner appears once the game starts.
        network(d, true);
        choose(d, 29);
        assertTrue(bannerShown(d));
        // The 320-unit height is stretched over what the banner leaves. With bannerHeight 50,
        // scaleY is 320 / 270, about 1.185.
        assertEquals(320f / (320 - d.activity.adHost.bannerHeight), ScreenInfo.scaleY, 1e-4);
        toPlay(d);

        pauseMenu(d);
        assertRegions(d, 29, 30, 31, 32);
        d.frames(10);
        assertTrue("the menu cursor leaves the frame tick counting", FrameTimer.tick > 7);
        choose(d, 29);
        // Item 29 resumes play: the menu closes and region 36 is back, still on screen 50.
        d.until(() -> !d.game.menuActive && d.region(36) != null, 20);
        assertEquals(50, d.game.screenId);

        pauseMenu(d);
        // Item 30 opens page 50, which holds only region 29; tapping 29 there goes back to play.
        choose(d, 30);
        assertEquals(50, d.game.menuPage);
        assertRegions(d, 29);
        d.tap(29).until(() -> !d.game.menuActive && d.region(36) != null, 20);

        pauseMenu(d);
        // Item 32 quits to the title: the five title regions return, the banner hides and scaleY
        // is 1 again.
        choose(d, 32);
        d.until(() -> d.game.menuActive && d.game.titleMenu && d.game.menuPage == 20, 100);
        assertRegions(d, 29, 30, 31, 32, 33);
        assertFalse("quit hides the banner", bannerShown(d));
        assertEquals(1f, ScreenInfo.scaleY, 1e-4);
    }

    @Test
    public void bannerStaysHiddenWithoutNetwork() {
        GameDriver d = title();
        // With no network, even reaching screen 30 shows no banner, and the scale stays 1.
        network(d, false);
        choose(d, 29);
        d.until(() -> d.game.screenId == 30, 100);
        assertFalse(bannerShown(d));
        assertEquals(1f, ScreenInfo.scaleY, 1e-4);
    }

    @Test
    public void backKeyExitDialogYesLeavesNoAndCancelStay() {
        GameDriver d = new GameDriver();
        // Back is pressed straight after start, without waiting for the title.
        d.back();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\u96e2\u958b\u904a\u6232", shadowOf(exit).getTitle().toString());
        // The argument follows DialogInterface's button constants: -2 is the negative button and
        // -1 the positive one, while 0 is what PlayScript sends as cancel.
        d.dialog(-2);
        assertFalse(exit.isShowing());
        d.back().dialog(0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(d.activity.isFinishing());
        // Only the positive button finishes the activity.
        d.back().dialog(-1);
        assertTrue(d.activity.isFinishing());
    }

    @Test
    public void appPauseMutesAndStopsFramesResumeBringsInputBack() {
        GameDriver d = title();
        // Pausing sets appState to 0 and mutes; the tap sent while paused leaves the selection at
        // 0.
        d.controller.pause();
        assertEquals(0, d.game.appState);
        assertTrue(GameRenderer.soundPlayer.muted);
        d.tap(33);
        assertEquals("no frames run while paused", 0, d.game.menuSelection);
        d.controller.resume();
        assertEquals(2, d.game.appState);
        assertFalse(GameRenderer.soundPlayer.muted);
        // Had the paused tap counted, this would be a second tap on 33 and would open page 70;
        // instead it only selects.
        d.tap(33).frames(7);
        assertEquals("the paused tap is dropped: this one only selects", 4, d.game.menuSelection);
        assertEquals(20, d.game.menuPage);
    }
}
