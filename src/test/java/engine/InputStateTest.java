/*
 * Tests InputState on a plain Robolectric activity. It covers stored records and the resource
 * loader, big-endian byte packing, and how touches on the content view become held and clicked
 * button regions once the renderer's surface is resized.
 */
package engine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Before;
import app.game.GameDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputStateTest {

    Activity activity;
    InputState input = new InputState();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        input.attach(activity);
        for (int i = 0; i < 55; i++) {
            InputState.keyMap[i] = i;
        }
    }

    @Test
    public void recordsPersistAndMissingOnesLeaveTheBufferAlone() {
        byte[] buf = { 7, 7, 7, 7 };
        assertFalse(InputState.openRecord("cfg"));
        InputState.readRecord(4, buf);
        assertArrayEquals(new byte[] { 7, 7, 7, 7 }, buf);
        // Only the first 2 of the 3 given bytes are stored, as the later read shows.
        InputState.writeRecord(2, new byte[] { 1, 2, 9 });

        // A new instance attached to the same activity still opens cfg, so the record outlives the
        // InputState that wrote it.
        new InputState().attach(activity);
        assertTrue(InputState.openRecord("cfg"));
        InputState.readRecord(4, buf);
        // Reading 4 bytes copies the 2 stored ones and leaves the rest of the buffer as it was.
        assertArrayEquals(new byte[] { 1, 2, 7, 7 }, buf);
        assertFalse(InputState.openRecord("save_73-0"));
        assertNull(InputState.loadResource("/missing.dat"));
    }

    @Test
    public void bytesAreBigEndianAndSymmetric() {
        byte[] b = new byte[8];
        InputState.writeInt(-2, b, 0);
        InputState.writeInt(0x01020304, b, 4);
        // Ints are written high byte first: -2 becomes FF FF FF FE.
        assertArrayEquals(new byte[] { -1, -1, -1, -2, 1, 2, 3, 4 }, b);
        assertEquals(-2, InputState.readInt(0, b));
        assertEquals(0x01020304, InputState.readInt(4, b));
        // The short at offset 2 is FF FE, read as signed -2; the one at offset 5 is 02 03.
        assertEquals(-2, InputState.readShort(2, b));
        assertEquals(0x0203, InputState.readShort(5, b));
        assertEquals(0xFFFE, InputState.toUnsigned(InputState.readShort(2, b)));
    }

    @Test
    public void touchesMapThroughTheSurfaceScaleToRegionsThatHoldThenClickOnce() {
        GameDriver d = new GameDriver().frames(40);
        // a 960x640 surface draws the 480x320 layout at 2 px a unit; title item 30 spans x 20..181
        d.game.onSurfaceChanged(d.gl, 960, 640);
        // 38 px is 19 units, short of item 30's start at 20, so the down and up there click
        // nothing.
        touch(d, MotionEvent.ACTION_DOWN, 38, 200);
        touch(d, MotionEvent.ACTION_UP, 38, 200);
        assertFalse(d.input.isClicked(30));
        // 42 px is 21 units, inside the item; the region keeps the touch in units and is held
        // until the finger lifts.
        touch(d, MotionEvent.ACTION_DOWN, 42, 200);
        assertTrue(d.input.isHeld(30));
        assertEquals(21, d.input.regions[1].touchX, 0);
        touch(d, MotionEvent.ACTION_UP, 42, 200);
        assertFalse(d.input.isHeld(30));
        assertTrue(d.input.isClicked(30));
        d.frames(1);
        // The click exists only between the up and the next frame, which consumes it and selects
        // item 1.
        assertFalse(d.input.isClicked(30));
        assertEquals(1, d.game.menuSelection);
    }

    // A touch on the activity's content view, then one frame of the renderer.
    void touch(GameDriver d, int action, float x, float y) {
        d.activity.findViewById(android.R.id.content).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        d.frames(1);
    }
}
