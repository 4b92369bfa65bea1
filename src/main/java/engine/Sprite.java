/*
 * Decodes image bytes once into a Bitmap and gives GL a texture for it on demand. texture(gl)
 * uploads through ScreenInfo.upload only when gl differs from the last one, and otherwise returns
 * the cached handle.
 */
package engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.microedition.khronos.opengles.GL10;

public final class Sprite {

    final Bitmap   bitmap;
    private int    texture;
    // the GL the texture was uploaded to; a new surface uploads it again
    private GL10   owner;

    public Sprite(byte[] data, int off, int len) {
        bitmap = BitmapFactory.decodeByteArray(data, off, len);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    int texture(GL10 gl) {
        if (owner != gl) {
            texture = ScreenInfo.upload(gl, bitmap);
            owner = gl;
        }
        return texture;
    }
}
