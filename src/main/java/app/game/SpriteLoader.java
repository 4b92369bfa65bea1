package app.game;

import engine.InputState;
import engine.ScreenInfo;
import engine.Sprite;
import java.util.Arrays;

/** The image bank: image id n is /img/n.png on the class path, decoded on first use and cached. */
public class SpriteLoader {
    public static Sprite[]         images      = new Sprite[2048];
    public static byte[][]         rawData     = new byte[9][];
    public static byte[][]         cachedData  = new byte[9][];
    public static CharacterSheet[] sheets      = new CharacterSheet[256];
    public static StringBuilder    pathBuilder = new StringBuilder();
    public InputState              input;
    public ScreenInfo              screen;

    // Null when the image is missing.
    public Sprite getSprite(int id) {
        if (images[id] == null) {
            byte[] data = InputState.loadResource("/img/" + id + ".png");
            if (data != null) images[id] = new Sprite(data, 0, data.length);
        }
        return images[id];
    }

    public static void release() {
        releaseImages();
        releaseSheets();
    }

    public static void releaseImages() {
        Arrays.fill(images, null);
    }

    public static void releaseSheets() {
        Arrays.fill(sheets, null);
    }

    // Drops the resource blobs of the phase that ends.
    public static void clear() {
        Arrays.fill(rawData, null);
        Arrays.fill(cachedData, null);
    }

    // Returns the memory freed by clear() before the next phase loads.
    public static void prepare() {
        System.gc();
    }

    // A new stage: its figures and images load afresh.
    public void reset() {
        release();
    }
}
