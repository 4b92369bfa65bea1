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
        int pos = 0;
        while (pos < actData.length && (InputState.readShort(pos, actData) != d.resourceId || InputState.readShort(pos + 2, actData) != d.frame)) {
            pos += 6 + InputState.readShort(pos + 4, actData) * 16;
        }
        if (pos >= actData.length) return;
        int n = InputState.readShort(pos + 4, actData), total = 0;
        pos += 6;
        for (int i = 0; i < n; i++) total += InputState.readShort(pos + i * 16 + 14, actData);
        int tick = d.ticks++ % total;
        while (tick >= InputState.readShort(pos + 14, actData)) {
            tick -= InputState.readShort(pos + 14, actData);
            pos += 16;
        }
        d.imageId = InputState.readShort(pos, actData);
        d.srcX = InputState.readShort(pos + 2, actData);
        d.srcY = InputState.readShort(pos + 4, actData);
        d.srcW = InputState.readShort(pos + 6, actData);
        d.srcH = InputState.readShort(pos + 8, actData);
        d.posX = InputState.readShort(pos + 10, actData);
        d.posY = InputState.readShort(pos + 12, actData);
        d.sheetFrame = (byte) d.srcX;
    }

    public static void reset(DialogBox d) {
        d.ticks = 0;
    }
}
