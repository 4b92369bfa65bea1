package app.game;

/** A moving sprite in the renderer's list `effects`: a tile, an actor or an animation node. */
public class Effect {
    public short     flags;
    public byte      seat;
    public byte      layer;
    public byte      face;
    public int       frames;
    public int       x, y, targetX, targetY, velocityX, velocityY;
    public int       delay;
    public Actor     actor;
    public DialogBox anim;
    public byte      variant;
    public int       interval;
}
