package app.game;

/** One seat at the table: its figure, hand, profile, turn state and hand layout. */
public class Character {
    public Actor          actor;
    public DiscardState   hand;
    public CharacterStats profile;
    public int            state;
    public int            waitTimer;
    public int            animFrame;
    public int            direction;
    public int            baseX, baseY;
    public int            handX, handY;
    public int            meldX, meldY;
    public int            stepX, stepY;
    public int            gapX, gapY;
    public int            choice;
    public int            index;
    // touch divisor over the hand: the pitch of seat 0's hand (24-px tiles, GameData.stepX[0])
    public int            tileWidth = 24;
    public int            tileStyle;
}
