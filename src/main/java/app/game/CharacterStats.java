package app.game;

/** A seat's profile: seat wind, points, who plays it, and the stats of its character. */
public class CharacterStats {
    public int     windIndex;
    public int     points;               // the seat's points, changed by each hand's payments
    public boolean isComputer;          // true for a computer seat
    public int     chance = 50;         // percent chance that a computer seat declares ting
    public int     attack, defense, recovery, ap, hp;
    public int     critical;            // percent chance that a seat in ting draws one of its waits
    public int     criticalGuard, accuracy, evasion, power, wallDamage;
}
