package app.game;

/** The engine's next action: what the seat `seat` does, with the options offered to a human seat. */
public class ActionResult {
    public int type;
    public int option;          // bits in bitMasks order: 32 chi, 16 pon, 8 kan, 4 ting, 1 win; 64 = only a discard
    public int param;
    public int seat;
    public int fromSeat;
    public int highlightMask;   // one bit per hand index to lift
    public int claim;           // the tile on offer
}
