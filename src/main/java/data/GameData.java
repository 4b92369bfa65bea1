package data;

/**
 * The contents of misc.dat, which the renderer parses into these fields, and the fixed table
 * layout per seat (0 bottom/human, 1 right, 2 top, 3 left) on the 480x320 screen.
 */
public class GameData {
    public static byte[]   miscData;
    public static int      levelCount;
    public static int[][]  levels;
    public static int      recordOffset, actorTableOffset, profileTableOffset, statOffset;
    public static int[]    values;
    public static String[] textParts;

    // Figure of the seat's actor; the speech effect flies in from entryX/Y.
    public static int[] seatX = {64, 396, 110, 46}, seatY = {214, 112, 44, 112};
    public static int[] entryX = {64, 480, 110, -60}, entryY = {320, 112, -60, 112};
    // Melds then hand start at baseX/Y (seat 1: the tiles' right edge), stepping stepX/Y with
    // meldStepX/Y (drawn doubled) between melds; handX/Y is the ting marker, meldX/Y the flower row.
    public static int[] baseX = {32, 472, 110, 8}, baseY = {278, 40, 4, 40};
    public static int[] handX = {8, 452, 84, 12}, handY = {286, 14, 12, 14};
    public static int[] meldX = {300, 446, 290, 36}, meldY = {241, 268, 42, 172};
    public static int[] stepX = {24, 0, 17, 0}, stepY = {0, 12, 0, 12};
    public static int[] meldStepX = {2, 0, 2, 0}, meldStepY = {0, 2, 0, 2};
    public static int[] seatBaseX = new int[4], seatBaseY = new int[4], seatAnchorX = new int[4],
            seatAnchorY = new int[4], seatAnchorDir = new int[4], seatFacing = new int[4];
}
