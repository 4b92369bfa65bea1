package assets;

import app.game.DialogBox;
import engine.InputState;

/**
 * The animator. ACT.bin is a list of big-endian 16-bit words: per animation its resourceId, frame
 * and frame count n, then n frames of (imageId, srcX, srcY, srcW, srcH, posX, posY, ticks). For a
 * .chr sheet (imageId > 1000) srcX is the sheet frame.
 */
public class AssetPath {
    public static byte[] actData;
    public InputState    input;
    public int           state;

    // Resolves the node's animation into its drawing fields and advances it one tick. A node whose
    // animation is not in ACT.bin keeps its fields.
    public static void update(DialogBox d) {
        byte[] a = actData;
        int p = 0;
        while (p < a.length && (InputState.readShort(p, a) != d.resourceId || InputState.readShort(p + 2, a) != d.frame)) {
            p += 6 + InputState.readShort(p + 4, a) * 16;
        }
        if (p >= a.length) return;
        int n = InputState.readShort(p + 4, a), total = 0;
        p += 6;
        for (int i = 0; i < n; i++) total += InputState.readShort(p + i * 16 + 14, a);
        int t = d.ticks++ % total;
        while (t >= InputState.readShort(p + 14, a)) {
            t -= InputState.readShort(p + 14, a);
            p += 16;
        }
        d.imageId = InputState.readShort(p, a);
        d.srcX = InputState.readShort(p + 2, a);
        d.srcY = InputState.readShort(p + 4, a);
        d.srcW = InputState.readShort(p + 6, a);
        d.srcH = InputState.readShort(p + 8, a);
        d.posX = InputState.readShort(p + 10, a);
        d.posY = InputState.readShort(p + 12, a);
        d.sheetFrame = (byte) d.srcX;
    }

    public static void reset(DialogBox d) {
        d.ticks = 0;
    }
}
