/*
 * Draws through ScreenInfo with a counting GL10 from GLStandIn and one 40x20 PNG sprite. It checks
 * how many draws and texture uploads happen and which texture corners the last quad used, then
 * checks line wrapping with a default Paint.
 */
package engine;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Paint;

import gl.GLStandIn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenInfoTest {

    @Test
    public void spritesUploadOnceAndEachRegionDraws() {
        ScreenInfo screen = new ScreenInfo();
        screen.gl = GLStandIn.create();
        screen.activeVertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        screen.activeTexCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Sprite s = new Sprite(png.toByteArray(), 0, png.size());
        int draws = GLStandIn.drawCalls;
        int textures = GLStandIn.lastTexture;

        screen.drawRegion(s, 20, 0, 20, 20, 5, 5);
        screen.drawFrame(s, 1, 20, 20, 5, 5);
        screen.drawImage(null, 0, 0);
        // The null drawImage adds no draw, and the sprite's texture is created only once for both
        // regions.
        assertEquals(draws + 2, GLStandIn.drawCalls);
        assertEquals(2, screen.drawCount);
        assertEquals(textures + 1, GLStandIn.lastTexture);
        // cell 1 of a 2-cell strip is its right half, mirrored by flag 1
        assertArrayEquals(new float[] { 0.5f, 0, 1, 0, 1, 1, 0.5f, 1 }, screen.texCoords, 0);
        screen.drawRegionEx(s, 20, 0, 20, 20, 5, 5, 1);
        // With flag 1 the same right half comes out with u running from 1 back to 0.5, swapping
        // the quad's left and right edges.
        assertArrayEquals(new float[] { 1, 0, 0.5f, 0, 0.5f, 1, 1, 1 }, screen.texCoords, 0);
    }

    @Test
    public void longTextsWrapAtTheWidthAndAtNewlines() {
        ScreenInfo.textPaint = new Paint();
        int w = ScreenInfo.textWidth("aaa");
        // With w the width of three a's, seven a's wrap into 3, 3 and 1, and the newline puts aa
        // on a fourth line.
        assertEquals(4, ScreenInfo.lineCount(w, "aaaaaaa\naa"));
    }
}
