package app.game;

/** An animation node: AssetPath.update turns (resourceId, frame) into the drawing fields drawNode reads. */
public class DialogBox {
    public int       resourceId;
    public int       frame;
    public byte      sheetFrame;
    public DialogBox parent;
    public int       anchorX, anchorY;
    public short     imageId;
    public int       posX, posY;
    public int       flags;
    public float     scaleX, scaleY;
    public int       srcX, srcY, srcW, srcH;
    // Updates since the last reset; AssetPath picks the animation frame from it.
    public int       ticks;
}
