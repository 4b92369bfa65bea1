/*
 * Draws sprites, flat and outlined rectangles and text through GL10 in a logical space whose y
 * axis points down. Every draw fills the shared vertices and texCoords arrays, which submit copies
 * into the active float buffers before glDrawArrays, so two draws cannot overlap. Text is drawn
 * with textPaint onto a bitmap, uploaded as a texture, tinted by glColor4f and then deleted, while
 * Drawer keeps one such texture for a repeated string. Alpha and scale stay set across draws until
 * changed.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

// The GL canvas: draws in the 480x320 logical layout, which setViewport maps onto the surface.
public final class ScreenInfo {

    public static int     width        = 480;
    public static int     height       = 320;
    public static int     screenWidth  = 480;
    public static int     screenHeight = 320;
    public static int     viewHeight;
    public static int     designWidth;
    public static int     designHeight;
    public static int     originX;
    public static int     originY;
    /**
     * onTouch multiplies raw pointer coordinates by these and adds originX and originY to get
     * logical coordinates.
     */
    public static float   scaleX       = 1;
    public static float   scaleY       = 1;
    public static boolean drawing;
    public static boolean smoothing;
    public static boolean autoScale;
    public static boolean shadowText   = true;
    public static int     backgroundColor;
    public static int     scrollOffset;
    public static Paint   textPaint;
    public static Paint   bitmapPaint;

    public GL10           gl;
    public Drawer         drawer;
    public int            drawCount;
    // 0x1000 = scale the following draws by setScale
    public int            drawFlags;
    public Rect           textBounds;
    public ByteBuffer     byteBuffer;
    public FloatBuffer    vertexBuffer;
    public FloatBuffer    texCoordBuffer;
    /**
     * submit writes 8 floats into each of these, so both must be set with room for 8 floats before
     * the first draw.
     */
    public FloatBuffer    activeVertexBuffer;
    public FloatBuffer    activeTexCoordBuffer;
    public float[]        vertices     = new float[8];
    public float[]        texCoords    = new float[8];
    /**
     * Set by setAlpha and used by setColor and drawRegionEx; it stays until the next setAlpha.
     */
    private float         alpha        = 1;
    private float         scaleW       = 1;
    private float         scaleH       = 1;

    public static void setViewport(GL10 gl, int w, int h, int logicalW, int logicalH) {
        gl.glViewport(0, 0, w, h);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Top 0 and bottom logicalH turn GL's upward y around; a 960x640 surface with a 480x320
        // layout gives each logical pixel 2x2 device pixels.
        gl.glOrthof(0, logicalW, logicalH, 0, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    // Keeps px at the bottom of the surface free (the ad banner); touches follow.
    public void setBottomInset(int px) {
        // GL's viewport origin is the bottom-left, so starting it px up keeps that strip out of
        // every draw. For example, height 320, screenHeight 640 and px 100 give scaleY 320/540,
        // about 0.59.
        gl.glViewport(0, px, screenWidth, screenHeight - px);
        scaleY = (float) height / (screenHeight - px);
    }

    public static int textWidth(String s) {
        // Rounded up so the text bitmap is never narrower than the glyphs.
        return (int) Math.ceil(textPaint.measureText(s));
    }

    public static int rgb(int r, int g, int b) {
        // Nothing is masked, so each component must be 0 to 255 or it spills into its neighbour.
        return r << 16 | g << 8 | b;
    }

    // Lays out a long text at the wrap width; returns its line count.
    public static int lineCount(int wrap, String s) {
        return wrap(s, wrap).size();
    }

    static ArrayList<String> wrap(String s, int w) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        // A line ends at a newline or at the end of the string, and the newline is dropped. It
        // also ends before the first character that would make the line wider than w. The i >
        // start test keeps at least one character per line, so a glyph wider than w still moves
        // on. For example, "" gives one empty line and "ab\n" gives "ab" and "".
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                lines.add(s.substring(start, i));
                start = i + 1;
            } else if (i > start && textPaint.measureText(s, start, i + 1) > w) {
                lines.add(s.substring(start, i));
                start = i;
            }
        }
        return lines;
    }

    public void setAlpha(int a) {
        // Maps 0 to 255 onto 0 to 1.
        alpha = a / 255f;
    }

    public void setScale(float sx, float sy) {
        scaleW = sx;
        scaleH = sy;
    }

    public void drawImage(Sprite s, int x, int y) {
        if (s != null) {
            drawRegion(s, 0, 0, s.getWidth(), s.getHeight(), x, y);
        }
    }

    // Cell frame (w x h) of a sheet, cells numbered row by row.
    public void drawFrame(Sprite s, int frame, int w, int h, int x, int y) {
        if (s != null) {
            // For example, a 96-px-wide sheet with w 32 has 3 columns, so frame 4 is at (32, h). A
            // w wider than the sheet makes cols 0 and throws ArithmeticException.
            int cols = s.getWidth() / w;
            drawRegion(s, frame % cols * w, frame / cols * h, w, h, x, y);
        }
    }

    public void drawRegion(Sprite s, int sx, int sy, int sw, int sh, int x, int y) {
        drawRegionEx(s, sx, sy, sw, sh, x, y, 0);
    }

    // A 31-px row of a menu strip at srcY, drawn at (20, y) scaled about its centre.
    public void drawScaled(Sprite s, int srcY, int y, float sx, float sy) {
        // The scale stays set afterwards, but it only affects later draws that carry 0x1000.
        setScale(sx, sy);
        drawRegionEx(s, 0, srcY, s.getWidth(), 31, 20, y, 0x1000);
    }

    // flags: 1 mirror, 0x1000 scale, 0x200000/0x400000/0x800000 turn 90/180/270 degrees clockwise
    public void drawRegionEx(Sprite s, int sx, int sy, int sw, int sh, int x, int y, int flags) {
        if (s == null) {
            return;
        }
        flags |= drawFlags;
        // When several turn bits are set, the 90-degree one wins, then 180.
        int turn = (flags & 0x200000) != 0 ? 1 : (flags & 0x400000) != 0 ? 2 : (flags & 0x800000) != 0 ? 3 : 0;
        // Odd turns swap the box sides: a 40x20 region turned 90 degrees fills 20x40.
        float w = (turn & 1) == 0 ? sw : sh;
        float h = (turn & 1) == 0 ? sh : sw;
        float fx = x;
        float fy = y;
        if ((flags & 0x1000) != 0) {
            // Keeps the centre fixed: w 100 with scaleW 1.5 moves fx 25 left and widens the box to
            // 150.
            fx -= w * (scaleW - 1) / 2;
            fy -= h * (scaleH - 1) / 2;
            w *= scaleW;
            h *= scaleH;
        }
        float u0 = (float) sx / s.getWidth();
        float u1 = (float) (sx + sw) / s.getWidth();
        // Swapping u0 and u1 flips the image left to right.
        if ((flags & 1) != 0) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, s.texture(gl));
        // White, so the texture keeps its colours and is only faded by alpha.
        gl.glColor4f(1, 1, 1, alpha);
        quad(fx, fy, w, h, u0, (float) sy / s.getHeight(), u1, (float) (sy + sh) / s.getHeight(), turn);
    }

    public void fillRect(int x, int y, int w, int h, int color) {
        // Texturing is turned off for a flat colour and turned back on afterwards, because the
        // sprite and text draws rely on it being on.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        setColor(color);
        quad(x, y, w, h, 0, 0, 0, 0, 0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    // Corners inclusive.
    public void fillArea(int x1, int y1, int x2, int y2, int color) {
        // Corners (10, 10) to (19, 19) give a 10x10 fill.
        fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1, color);
    }

    // 1-px outline, corners inclusive.
    public void drawRect(int x1, int y1, int x2, int y2, int color) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        setColor(color);
        float[] v = vertices;
        // Half-pixel offsets put the loop on pixel centres, so a 1-px line covers one pixel row
        // instead of blending across two.
        v[0] = v[6] = x1 + 0.5f;
        v[2] = v[4] = x2 + 0.5f;
        v[1] = v[3] = y1 + 0.5f;
        v[5] = v[7] = y2 + 0.5f;
        submit(GL10.GL_LINE_LOOP);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    // When set, hears every text drawn (the start command prints a frame's texts).
    public static java.util.function.Consumer<String> textShown;

    // Text with its top-left at (x, y); shadow 0 = none, else its colour, 1 px down-right.
    public void drawString(String s, int x, int y, int color, int shadow) {
        // A texture is built and deleted on each call, and a shadow colour of 0 means no shadow,
        // so pure black cannot be used as a shadow.
        if (textShown != null) textShown.accept(s);
        int[] t = textTexture(s);
        if (shadow != 0) {
            drawTexture(t, x + 1, y + 1, shadow);
        }
        drawTexture(t, x, y, color);
        deleteTexture(t);
    }

    public void drawText(String s, int x, int y, int shadow, int color) {
        // Takes shadow before color, the reverse of drawString.
        drawString(s, x, y, color, shadow);
    }

    // Wrapped lines firstLine.. (at most lines of them) in white, one text size apart from top + y.
    public void drawScrollText(String s, int x, int wrapW, int firstLine, int lines, int top, int y) {
        ArrayList<String> wrapped = wrap(s, wrapW);
        int step = (int) textPaint.getTextSize();
        for (int i = firstLine; i < firstLine + lines && i < wrapped.size(); i++) {
            drawString(wrapped.get(i), x, top + y + (i - firstLine) * step, 0xFFFFFF, 0);
        }
    }

    // s in white on a texture: {texture, width, height}.
    int[] textTexture(String s) {
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        // The height spans ascent to descent. Since ascent is negative, drawing at -ascent puts
        // the baseline there and the tallest glyph at row 0.
        Bitmap b = Bitmap.createBitmap(textWidth(s) + 1, fm.descent - fm.ascent + 1, Bitmap.Config.ARGB_8888);
        // White glyphs let glColor4f in drawTexture give the final colour.
        textPaint.setColor(0xFFFFFFFF);
        new Canvas(b).drawText(s, 0, -fm.ascent, textPaint);
        int[] t = { upload(gl, b), b.getWidth(), b.getHeight() };
        b.recycle();
        return t;
    }

    // A texture from textTexture, tinted with color.
    void drawTexture(int[] t, float x, float y, int color) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, t[0]);
        setColor(color);
        quad(x, y, t[1], t[2], 0, 0, 1, 1, 0);
    }

    void deleteTexture(int[] t) {
        gl.glDeleteTextures(1, t, 0);
    }

    static int upload(GL10 gl, Bitmap b) {
        int[] id = new int[1];
        gl.glGenTextures(1, id, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
        // The filter is fixed at upload, so changing smoothing only affects textures uploaded
        // after the change.
        int filter = smoothing ? GL10.GL_LINEAR : GL10.GL_NEAREST;
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping keeps edge texels from sampling the opposite side when filtering is linear.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        ByteBuffer pixels = ByteBuffer.allocateDirect(b.getByteCount());
        b.copyPixelsToBuffer(pixels);
        pixels.position(0);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, b.getWidth(), b.getHeight(), 0, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, pixels);
        return id[0];
    }

    private void setColor(int c) {
        // For example, 0x203050 gives about 0.13, 0.19 and 0.31 with the current alpha; bits above
        // the low 24 are ignored.
        gl.glColor4f((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, alpha);
    }

    // Box (x, y, w, h) showing (u0, v0)-(u1, v1) turned by turn quarter turns clockwise.
    private void quad(float x, float y, float w, float h, float u0, float v0, float u1, float v1, int turn) {
        float[] v = vertices;
        v[0] = v[6] = x;
        v[2] = v[4] = x + w;
        v[1] = v[3] = y;
        v[5] = v[7] = y + h;
        // corners run TL, TR, BR, BL; corner i shows source corner i - turn
        for (int i = 0; i < 4; i++) {
            // Subtraction binds before &, so this is (i - turn) & 3. With turn 1, the top-left
            // corner shows the source's bottom-left, which is a clockwise quarter turn.
            int c = i - turn & 3;
            texCoords[i * 2] = c == 1 || c == 2 ? u1 : u0;
            texCoords[i * 2 + 1] = c >= 2 ? v1 : v0;
        }
        submit(GL10.GL_TRIANGLE_FAN);
    }

    private void submit(int mode) {
        // put moves each buffer's position, so it is reset to 0 for GL to read from the start.
        activeVertexBuffer.put(vertices).position(0);
        activeTexCoordBuffer.put(texCoords).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, activeVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, activeTexCoordBuffer);
        gl.glDrawArrays(mode, 0, 4);
        // Counts every submitted primitive; nothing in this class resets it.
        drawCount++;
    }
}
