package app.game;

import engine.FrameTimer;
import engine.InputState;
import engine.ScreenInfo;
import java.nio.charset.StandardCharsets;

/** Panel and message-window drawer; the texts come from /text.txt, one `id=text` a line. */
public class MatchState {
    public static ScreenInfo   screen;
    public static SpriteLoader spriteBank;
    public static FrameTimer   timer;
    public static InputState   input;
    public static int[]        defaultOriginX = {6}, defaultOriginY = {6};
    private static String[]    texts;

    // The text box (showUnitSpeech fills it; tick opens it column by column and closes it after duration ms).
    public int     rows, columns, colorValue;
    public Object  current, pending, cache;
    public String  playerName, text;
    public int     flags, style, font;
    public short   width;
    public int     height, lineLength, duration;
    public long    startTime, lastTime;
    public int     x, y, originX, originY, charWidth, charHeight, scrollX, scrollY, cursorX;

    public static String getText(int id) {
        if (texts == null) {
            texts = new String[1024];
            for (String line : new String(InputState.loadResource("/text.txt"), StandardCharsets.UTF_8).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) texts[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
            }
        }
        return texts[id];
    }

    // A framed panel of cols x rowCount 12-px cells.
    public void drawPanel(int x, int y, int cols, int rowCount, int panelStyle, int panelFlags) {
        screen.fillRect(x, y, cols * 12, rowCount * 12, 0x203050);
        screen.drawRect(x, y, x + cols * 12 - 1, y + rowCount * 12 - 1, 0xffffff);
    }

    public void tick() {
        if (text == null) return;
        if (columns < lineLength) {
            columns++;
            lastTime = FrameTimer.now;
        } else if (FrameTimer.now - lastTime >= duration) {
            text = null;
        }
    }

    public void reset() {
        text = null;
        cache = null;
        columns = 0;
    }
}
