package engine;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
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

    @After
    public void tearDown() {
        ScreenInfo.scaleX = ScreenInfo.scaleY = 1;
    }

    @Test
    public void recordsPersistAndMissingOnesLeaveTheBufferAlone() {
        byte[] buf = { 7, 7, 7, 7 };
        assertFalse(InputState.openRecord("cfg"));
        InputState.readRecord(4, buf);
        assertArrayEquals(new byte[] { 7, 7, 7, 7 }, buf);
        InputState.writeRecord(2, new byte[] { 1, 2, 9 });

        new InputState().attach(activity);
        assertTrue(InputState.openRecord("cfg"));
        InputState.readRecord(4, buf);
        assertArrayEquals(new byte[] { 1, 2, 7, 7 }, buf);
        assertFalse(InputState.openRecord("save_73-0"));
        assertNull(InputState.loadResource("/missing.dat"));
    }

    @Test
    public void bytesAreBigEndianAndSymmetric() {
        byte[] b = new byte[8];
        InputState.writeInt(-2, b, 0);
        InputState.writeInt(0x01020304, b, 4);
        assertArrayEquals(new byte[] { -1, -1, -1, -2, 1, 2, 3, 4 }, b);
        assertEquals(-2, InputState.readInt(0, b));
        assertEquals(0x01020304, InputState.readInt(4, b));
        assertEquals(-2, InputState.readShort(2, b));
        assertEquals(0x0203, InputState.readShort(5, b));
        assertEquals(0xFFFE, InputState.toUnsigned(InputState.readShort(2, b)));
    }

    @Test
    public void aTapInsideARegionHoldsThenClicksOnce() {
        ScreenInfo.scaleX = ScreenInfo.scaleY = 0.5f;
        ButtonRegion r = new ButtonRegion();
        r.flags = Integer.MIN_VALUE;
        r.id = 29;
        r.x = 100;
        r.y = 100;
        r.width = 50;
        r.height = 40;
        input.addRegion(r);
        r.reset();

        touch(MotionEvent.ACTION_DOWN, 260, 220);
        frame();
        assertTrue(input.isHeld(29));
        assertFalse(input.isClicked(29));
        assertEquals(130, input.entries[0].touchX, 0);
        touch(MotionEvent.ACTION_UP, 260, 220);
        frame();
        assertFalse(input.isHeld(29));
        assertTrue(input.isClicked(29));
        frame();
        assertFalse(input.isClicked(29));

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        frame();
        touch(MotionEvent.ACTION_UP, 100, 100);
        frame();
        assertFalse(input.isHeld(29) || input.isClicked(29));
    }

    void touch(int action, float x, float y) {
        View content = activity.findViewById(android.R.id.content);
        assertTrue(content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
    }

    // The touch and key pass of the renderer's onDrawFrame, without the D-pad.
    void frame() {
        for (int t = 0; t < input.touchCount; t++) {
            TouchPoint p = input.touches[t];
            for (int i = 0; i < input.entryCount; i++) {
                ButtonRegion b = input.entries[i];
                if ((b.flags & 0x80000000) != 0 && (p.flags & 5) != 0 && p.x >= b.x && p.y >= b.y
                        && p.x < b.x + b.width && p.y < b.y + b.height) {
                    b.touchX = p.x;
                    b.flags = b.flags & ~7 | 1;
                    input.press((byte) 1, b.id);
                }
            }
        }
        for (int k = 127; k >= 0; k--) {
            if ((input.keyStates[k] & 2) != 0) {
                input.keyStates[k] = 0;
                input.keyFlags[k] |= 0x4000;
            }
        }
        for (int k = 0; k < 55; k++) {
            input.updateKey(0, k, input.readKey(InputState.keyMap[k]));
        }
    }
}
