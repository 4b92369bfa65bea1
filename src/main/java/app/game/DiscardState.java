package app.game;

/** A seat's hand: concealed tiles, melds, flowers, state flags, claim options and the hand's result. */
public class DiscardState {
    public byte[]  tiles = new byte[20];
    public int     tileCount;
    public byte[]  meldTiles = new byte[8];
    public int[]   meldTypes = new int[8];    // 0 concealed kan, 1 exposed kan, 2 pon, 3 chi
    public int     meldCount;
    public int     cursor;
    public int     flags;
    public byte[]  flowers = new byte[8];
    public int     flowerCount;
    public byte[]  addedKans = new byte[8];    // tiles added to a pon to make a kan, open to robbing
    public int     addedKanCount;
    public int     exposedCount, concealedCount;
    public int     winType, targetSeat, earlyWinType, lastDrawn, winTile;
    public int     chiCount;
    public int[][] chiOptions = new int[3][3]; // hand indices of the two tiles used, lowest tile of the run
    public int     kanCount;
    public int[]   kanTiles = new int[8];
    public int     claimCount, choiceCount;
    public long    waits;                     // bit t: tile t completes the hand
    public int[]   fans = new int[42];        // points of each fan of the winning hand
    public int     fanTotal;
    public int     payment;                   // points won (+) or paid (-) in the hand
}
