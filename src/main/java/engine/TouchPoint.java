package engine;

public final class TouchPoint {

    public float x;
    public float y;
    // 1 = finger down; only touches with flags & 5 are hit-tested
    public int   flags;
}
