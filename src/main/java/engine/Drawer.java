package engine;

// Text drawn several times (shadow, then colour) from one prepared texture.
public final class Drawer {

    private final ScreenInfo screen;
    private String           text;
    private int[]            texture;
    // set by callers; 0 = plain
    public int               mode;

    public Drawer(ScreenInfo screen) {
        this.screen = screen;
    }

    public void prepare(String s) {
        if (texture != null) {
            screen.deleteTexture(texture);
        }
        texture = screen.textTexture(s);
        text = s;
    }

    public void drawString(int color, String s, float x, float y) {
        if (ScreenInfo.textShown != null) ScreenInfo.textShown.accept(s);
        if (!s.equals(text)) {
            prepare(s);
        }
        screen.drawTexture(texture, x, y, color);
    }
}
