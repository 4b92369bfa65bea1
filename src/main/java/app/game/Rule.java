package app.game;

/** One house rule of the engine (MahjongEngine.rules). */
public class Rule {
    public boolean enabled;
}
