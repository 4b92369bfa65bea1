package engine;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

// Touch regions, keys, named records, resources and byte helpers.
public final class InputState implements View.OnTouchListener, View.OnKeyListener {

    // game key index -> device key code
    public static int[]   keyMap     = new int[55];
    private static Context context;
    private static File    record;

    public ButtonRegion[] regions    = new ButtonRegion[64];
    public int            regionCount;
    public TouchPoint[]   touches    = new TouchPoint[10];
    public int            touchCount;
    public int            touchX;
    public int            touchY;
    // per id: 1 held, 2 release pending, 4 held by a device key, 8 click shown this frame
    public int[]          keyStates  = new int[128];
    // per id: 0x4000 = clicked
    public int[]          keyFlags   = new int[128];
    private boolean[]     keyDown    = new boolean[128];

    public InputState() {
        for (int i = 0; i < touches.length; i++) {
            touches[i] = new TouchPoint();
        }
    }

    // Binds touches and keys of the activity's content view; keeps the activity for records.
    public void attach(Context c) {
        context = c;
        View v = ((Activity) c).findViewById(android.R.id.content);
        v.setOnTouchListener(this);
        v.setOnKeyListener(this);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    // Fingers down become touches in logical coordinates. A lifted finger ends every hold and
    // clicks the regions under it (seen by the next frame).
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int action = e.getActionMasked();
        int up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
        touchCount = 0;
        for (int i = 0; i < e.getPointerCount() && i < touches.length; i++) {
            float x = e.getX(i) * ScreenInfo.scaleX + ScreenInfo.originX;
            float y = e.getY(i) * ScreenInfo.scaleY + ScreenInfo.originY;
            if (i == up) {
                release(x, y);
            } else {
                TouchPoint t = touches[touchCount++];
                t.x = x;
                t.y = y;
                t.flags = 1;
                touchX = (int) x;
                touchY = (int) y;
            }
        }
        return true;
    }

    private void release(float x, float y) {
        for (int k = 0; k < keyStates.length; k++) {
            keyStates[k] &= ~1;
        }
        for (int r = 0; r < regionCount; r++) {
            ButtonRegion b = regions[r];
            if (b.flags < 0 && x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height) {
                b.touchX = x;
                keyStates[b.id] |= 2;
            }
        }
    }

    @Override
    public boolean onKey(View v, int code, KeyEvent e) {
        if (code < keyDown.length) {
            keyDown[code] = e.getAction() == KeyEvent.ACTION_DOWN;
        }
        return false;
    }

    public void press(byte state, int id) {
        keyStates[id] |= state;
    }

    public boolean readKey(int code) {
        return keyDown[code];
    }

    // Once per key and frame, after the touch pass: ends last frame's click, merges the device key.
    public void updateKey(long time, int key, boolean down) {
        int s = keyStates[key];
        if ((s & 8) != 0) {
            s &= ~8;
            keyFlags[key] &= ~0x4000;
        } else if ((keyFlags[key] & 0x4000) != 0) {
            s |= 8;
        }
        if (down) {
            s |= 5;
        } else if ((s & 4) != 0) {
            s = s & ~5 | 2;
        }
        keyStates[key] = s;
    }

    public boolean isClicked(int id) {
        return (keyFlags[id] & 0x4000) != 0;
    }

    public boolean isHeld(int id) {
        return (keyStates[id] & 1) != 0;
    }

    public boolean isKeyHeld(int id, int mask) {
        return (keyStates[id] & mask) != 0;
    }

    public void clearRegions() {
        regionCount = 0;
    }

    public void addRegion(ButtonRegion r) {
        regions[regionCount++] = r.clone();
    }

    public void clearTouches() {
        touchCount = 0;
    }

    // Drops touches and held keys (app resume).
    public void resume() {
        clearTouches();
        Arrays.fill(keyStates, 0);
        Arrays.fill(keyDown, false);
    }

    // Drops touches, held keys and clicks.
    public void reset() {
        resume();
        Arrays.fill(keyFlags, 0);
    }

    // Selects a record in the app's private storage; true if it exists.
    public static boolean openRecord(String name) {
        record = new File(context.getFilesDir(), name);
        return record.exists();
    }

    // Reads up to len bytes of the selected record; a missing record leaves buf alone.
    public static void readRecord(int len, byte[] buf) {
        if (record.exists()) {
            try (FileInputStream in = new FileInputStream(record)) {
                in.read(buf, 0, len);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static void writeRecord(int len, byte[] buf) {
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write(buf, 0, len);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // A class-path resource ("/misc.dat"), or null.
    public static byte[] loadResource(String name) {
        try (InputStream in = InputState.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Big-endian, like J2ME's DataInputStream.
    public static short readShort(int ofs, byte[] b) {
        return (short) (b[ofs] << 8 | b[ofs + 1] & 255);
    }

    public static int readInt(int ofs, byte[] b) {
        return b[ofs] << 24 | (b[ofs + 1] & 255) << 16 | (b[ofs + 2] & 255) << 8 | b[ofs + 3] & 255;
    }

    public static void writeInt(int v, byte[] b, int ofs) {
        b[ofs] = (byte) (v >> 24);
        b[ofs + 1] = (byte) (v >> 16);
        b[ofs + 2] = (byte) (v >> 8);
        b[ofs + 3] = (byte) v;
    }

    public static int toUnsigned(short s) {
        return s & 0xFFFF;
    }
}
