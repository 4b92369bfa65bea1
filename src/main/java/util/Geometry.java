package util;

public final class Geometry {

    // A position from an origin, an extent and two offsets, e.g. a button near the bottom-right corner.
    public static int anchor(int origin, int extent, int offset, int margin) {
        return origin + extent + offset + margin;
    }
}
