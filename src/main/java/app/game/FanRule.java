package app.game;

/** One scoring pattern (fan): its name, its points and whether it counts, with the defaults to restore. */
public class FanRule {
    public String  name;
    public int     basePoints, points;
    public boolean baseEnabled, enabled;
}
