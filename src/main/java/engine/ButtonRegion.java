/*
 * A touch region: InputState.addRegion stores a clone of it, and a finger lifted inside x, y,
 * width and height of a region whose flags are negative sets bit 2 in keyStates[id].
 */
package engine;

public final class ButtonRegion implements Cloneable {

    // bit 31 = hit-tested, 0x1000000 = D-pad, low 3 bits = touch state
    public int   flags;
    public int   id;
    public int   x;
    public int   y;
    public int   width;
    public int   height;
    public int   linkMode;
    public int   size;
    public int   centerX;
    public int   centerY;
    public float touchX;
    public int   direction;

    public void reset() {
        flags = id = x = y = width = height = linkMode = size = centerX = centerY = direction = 0;
        touchX = 0;
    }

    @Override
    protected ButtonRegion clone() {
        // The class implements Cloneable, so super.clone cannot throw here, and every field is
        // primitive, so the copy shares nothing.
        try {
            return (ButtonRegion) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
