package app.game;

/** An animated character figure (table `actors`); `id` is 1-based. */
public class Actor {
    public int         flags;
    public int         timer;
    public int         interval;
    public DialogBox   overlayAnim;
    public DialogBox   mainAnim;
    public int         id;
    public int         profileId;
    public int         rank;
    public int         progress;
    public int         counter;
    public int         subCounter;
    // saved with the game; nothing else fills it
    public int[]       values       = new int[0];
    // Four (weight, stat row) pairs from the profile table.
    public byte[][]    profilePairs = new byte[4][2];
    public int         value, altValue;
    public int         frame, defaultFrame;
}
