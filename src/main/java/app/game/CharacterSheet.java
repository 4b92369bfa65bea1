package app.game;

import engine.Sprite;

/** A /pak/<id>.chr sheet as drawNode parses it: chip rectangles, per-frame chip placements and the sheet image. */
public class CharacterSheet {
    public short[]   chips;
    public int       chipCount;
    public int       frameCount;
    public short[][] frameChips, frameX, frameY;
    public Sprite    image;
}
