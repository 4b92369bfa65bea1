/*
 * Plays out hands under the rules the class comment lists. The whole table lives in static fields
 * that every instance shares: the wall, the discards, the four hands and the turn phase. Each
 * instance holds its own house rules, fan table and seat count. A match begins with start and each
 * hand with newHand. After that, each computeNextAction call with code -1 reads the phase and
 * writes one step into an ActionResult, while discard, kan, pon and chi change the hands and set
 * the phase the next call reads. Wins are found by a recursive search over 49-slot tile counts,
 * and scoreWinners scores each winner by trying every split of its tiles into sets.
 */
package app.game;

import java.util.Random;

/**
 * The rules of Taiwanese 16-tile mahjong: the wall, the hands, claims, waits, wins, scoring and the
 * choices of the computer seats. Tiles: 1-9, 11-19, 21-29 suits, 31-34 winds, 35-37 dragons, 41-48 flowers.
 * House rules (rules[]): 0 chi, 1 several winners on one discard, 2 robbing a kan, 3 nine terminal or honour
 * kinds abort the hand, 8 the dealer stays after a win or a drawn hand, 9 ting declaration with early ting,
 * 10 plain ting declaration, 11 the last 16 tiles stay in the wall.
 */
public class MahjongEngine {
    /**
     * seatDealer writes into all four entries, so they must be non-null before start; newHand
     * replaces all four at each hand.
     */
    public static DiscardState[] players = new DiscardState[4];
    /**
     * All four entries must be filled before start or newHand, since seatDealer sets the windIndex
     * of every one of them, whatever seatCount is.
     */
    public static CharacterStats[] playerProfiles = new CharacterStats[4];
    /**
     * diceTotal is only read by newHand, which starts the wall at twice its value.
     */
    public static int activeSeat, dealerSeat, dealCount, diceTotal, roundCounter, firstDealer;
    /**
     * swapWallTile treats wall[wallIndex .. wallIndex + wallRemaining) as the tiles still to draw,
     * with wall[wallIndex] the next one; discardTop counts discardPile, and pon, chi and kan on a
     * discard pop the claimed tile off it.
     */
    public static int wallRemaining, wallIndex, wallHead, wallTail, discardTop;
    public static byte[] wall = new byte[144], wallMarks = new byte[144], discardPile = new byte[144];
    /**
     * Copies of each kind not yet taken out of a hand by take, i.e. still in the wall or in
     * concealed hands; chooseDiscard subtracts its own copies to count live ones.
     */
    public static int[] tileCounts = new int[49];
    /**
     * Scratch buffers that offer hands to groupTiles and findWins; being static, they are shared
     * by every instance.
     */
    public static byte[] kindBuffer = new byte[20];
    public static int[] countBuffer = new int[20], indexBuffer = new int[20];
    /**
     * gameEnded and resultPending are always set to 1 together when a hand ends; basePoints and
     * pointMultiplier turn fans into a payment.
     */
    public static int gameEnded, resultPending, ruleMode, basePoints, pointMultiplier, skipFlag;
    public static int streak;   // hands the dealer has kept the deal (連莊)
    private static final Random random = new Random();
    // phase: 0 the active seat acts, 1 a discard is on offer, 2 an added kan is on offer, 3 a tail draw is due
    private static int phase, offered, fromSeat, answer = -1, answerTile;
    /**
     * asked is true from ask until the reply arrives, and a reply that comes while it is false is
     * not stored; tailDraw is written by findWaits and read by score for fan 6.
     */
    private static boolean asked, tailDraw;

    public Rule[] rules = new Rule[12];
    /**
     * One entry per fan slot of the 42-slot fans arrays; slots 0 and 16 are priced in
     * scoreWinners, not in score.
     */
    public FanRule[] fanRules = new FanRule[42];
    /**
     * Seats in play: seat loops stop here, though newHand and seatDealer still set up all four
     * hands.
     */
    public int seatCount;
    /**
     * The split being scored: lowest tile and type (2 pon, 3 run) of each concealed set; a 17-tile
     * hand has at most five sets, so n stays below 6.
     */
    private final int[] setTile = new int[6], setType = new int[6];
    /**
     * Best total seen while splitting the current winner; reset to -1 per winner, so the first
     * valid split is always kept.
     */
    private int bestScore;
    private boolean singleWait;

    /** New hand: moves the deal on after a finished hand, clears the hands, shuffles the wall. */
    public void newHand() {
        // gameEnded is 0 until some hand finishes, so the first hand keeps start's dealer and
        // later hands first settle the deal.
        if (gameEnded != 0) {
            if (dealerStays()) {
                streak++;
            } else {
                streak = 0;
                // The deal passes on, and reaching firstDealer again closes a round: with 4 seats
                // and firstDealer 2, the move from seat 1 to seat 2 bumps roundCounter.
                dealerSeat = (dealerSeat + 1) % seatCount;
                if (dealerSeat == firstDealer) {
                    roundCounter++;
                }
            }
        }
        gameEnded = resultPending = 0;
        int n = 0;
        for (int t = 1; t <= 48; t++) {
            // Four of each suit and honour kind, one of each flower 41-48, none of 10, 20, 30 or
            // 38-40: 108 + 28 + 8 = 144 tiles, which exactly fill wall.
            tileCounts[t] = t > 40 ? 1 : t % 10 == 0 || t > 37 ? 0 : 4;
            for (int k = 0; k < tileCounts[t]; k++) {
                wall[n++] = (byte) t;
            }
        }
        // Fisher-Yates shuffle: each slot i swaps with a uniform j in [0, i], so every order of
        // the 144 tiles is equally likely.
        for (int i = 143; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte b = wall[i];
            wall[i] = wall[j];
            wall[j] = b;
        }
        for (int i = 0; i < 144; i++) {
            wallMarks[i] = 1;
        }
        // Fresh hands clear the melds, flowers, fans, fanTotal and payment of the last hand;
        // scoreWinners' fanTotal sum relies on that zero start.
        for (int s = 0; s < 4; s++) {
            players[s] = new DiscardState();
        }
        wallIndex = dealCount = discardTop = 0;
        // Under rule 11 the last 16 tiles are never drawn: 144 - 16 = 128.
        wallRemaining = rules[11].enabled ? 128 : 144;
        // For example, a dice total of 11 gives wallHead 22 and wallTail (22 + 142) % 144 = 20,
        // two slots before the head.
        wallHead = diceTotal * 2 % 144;
        wallTail = (wallHead + 142) % 144;
        // Must come after the hands are created, as it writes their flags.
        seatDealer();
        enterPhase(0);
    }

    /**
     * Reads the win flag 0x1000000 of the hand just ended. The dealer keeps the deal only under
     * rule 8, and then on a drawn hand or a dealer win. Example: seat 0 deals and seat 2 wins, so
     * won is true, the dealer's bit is clear, and the result is false.
     */
    private boolean dealerStays() {
        boolean won = false;
        for (int s = 0; s < seatCount; s++) {
            won |= (players[s].flags & 0x1000000) != 0;
        }
        return rules[8].enabled && (!won || (players[dealerSeat].flags & 0x1000000) != 0);
    }

    /** Whether the hand just ended passes the deal back to the first dealer: the round is over. */
    public boolean roundEnds() {
        // True exactly when newHand would hand the deal to firstDealer and bump roundCounter; it
        // must be asked before newHand replaces the hands it reads.
        return !dealerStays() && (dealerSeat + 1) % seatCount == firstDealer;
    }

    /** New match with `dealer` dealing first. */
    public void start(int dealer) {
        // Sets only the dealer, round and streak; no wall or hand is built here.
        dealerSeat = firstDealer = dealer;
        roundCounter = streak = 0;
        seatDealer();
    }

    private static void seatDealer() {
        activeSeat = dealerSeat;
        for (int s = 0; s < 4; s++) {
            // The dealer's flags become exactly 0x800000 and every other seat's 0, wiping all
            // other bits.
            players[s].flags = s == dealerSeat ? 0x800000 : 0;
            // Wind counts seats after the dealer, & 3 keeping it in 0-3: with dealer 2, seat 3
            // gets 1, seat 0 gets 2 and seat 1 gets 3.
            playerProfiles[s].windIndex = (s - dealerSeat) & 3;
        }
    }

    private static void enterPhase(int p) {
        // Each phase change drops any stored answer and pending question, so a reply never carries
        // over to another turn or offer.
        phase = p;
        answer = -1;
        asked = false;
    }

    public static int countTileKinds(byte[] tiles, int n, byte[] kinds, int[] counts) {
        // Same as groupTiles, with a throwaway first-index array.
        return groupTiles(tiles, n, kinds, counts, new int[20]);
    }

    /** Sorted distinct kinds of tiles[0..n), their counts and the index of each kind's first tile. */
    public static int groupTiles(byte[] tiles, int n, byte[] kinds, int[] counts, int[] idx) {
        int k = 0;
        for (int i = 0; i < n; i++) {
            int j = 0;
            // Finds where tiles[i] falls among the kinds gathered so far, which stay ascending.
            while (j < k && kinds[j] < tiles[i]) {
                j++;
            }
            // A new kind shifts the later entries up one slot, and idx keeps the first position it
            // appeared at. For example, tiles 5, 3, 5 give kinds 3, 5, counts 1, 2 and idx 1, 0.
            if (j == k || kinds[j] != tiles[i]) {
                for (int m = k++; m > j; m--) {
                    kinds[m] = kinds[m - 1];
                    counts[m] = counts[m - 1];
                    idx[m] = idx[m - 1];
                }
                kinds[j] = tiles[i];
                counts[j] = 0;
                idx[j] = i;
            }
            counts[j]++;
        }
        return k;
    }

    public static void clearWin(int seat) {
        // Clears bit 1, the win mark that findWins sets but never clears itself.
        players[seat].flags &= ~1;
    }

    /** Sets 0x100000 when some discard leaves the seat's hand in ting; fromTail marks a draw from the tail. */
    public static void findWaits(int seat, int first, int fromTail) {
        // Each tile from index first on is removed in turn, and the rest is checked for waits; the
        // hand holds 3k+2 tiles, so each trial is a 3k+1 hand, and any hit sets 0x100000.
        DiscardState h = players[seat];
        int[] c = counts(h.tiles, h.tileCount);
        // tailDraw plays no part in the search; it is kept for score's fan 6.
        tailDraw = fromTail != 0;
        h.flags &= ~0x100000;
        for (int i = first; i < h.tileCount; i++) {
            c[h.tiles[i]]--;
            if (waitsOf(c) != 0) {
                h.flags |= 0x100000;
            }
            c[h.tiles[i]]++;
        }
    }

    /** Sets flag 1 when the grouped tiles plus `tile` (0 = none) make sets and one pair. */
    public static void findWins(int seat, int tile, byte[] kinds, int[] counts, int n) {
        // Rebuilds full counts from the grouped kinds; tile 0 only bumps c[0], which complete
        // never reads.
        int[] c = new int[49];
        for (int i = 0; i < n; i++) {
            c[kinds[i]] = counts[i];
        }
        c[tile]++;
        if (complete(c, false)) {
            players[seat].flags |= 1;
        }
    }

    public static void recordDraw() {
        DiscardState h = players[activeSeat];
        // The drawn tile sits last in the hand, so the cursor points at it.
        h.cursor = h.tileCount - 1;
    }

    public static void sortTiles(int n, byte[] tiles) {
        // Stable ascending insertion sort of tiles[0..n); entries from n on are untouched.
        for (int i = 1; i < n; i++) {
            byte t = tiles[i];
            int j = i;
            for (; j > 0 && tiles[j - 1] > t; j--) {
                tiles[j] = tiles[j - 1];
            }
            tiles[j] = t;
        }
    }

    public static int lastIndexOfTile(int tile, byte[] tiles, int n) {
        // Scans backwards and returns the last index, or -1 when the tile is absent or n is 0:
        // tile 7 in {3, 7, 7} gives 2.
        while (--n >= 0 && tiles[n] != tile) {
        }
        return n;
    }

    private static int[] counts(byte[] tiles, int n) {
        // Tile values index the slots directly, so each tile must lie in 0-48.
        int[] c = new int[49];
        for (int i = 0; i < n; i++) {
            c[tiles[i]]++;
        }
        return c;
    }

    /**
     * Backtracks on the lowest tile present: any tile below it is gone, so it must be the pair
     * (only while none is taken), a pon, or the start of a run. Each branch restores c before
     * returning, so callers get their counts back. Success needs every tile from 1 to 37 used plus
     * one pair, i.e. 3k+2 tiles; flowers from 41 up are never read.
     */
    private static boolean complete(int[] c, boolean pair) {
        int i = 1;
        while (i < 38 && c[i] == 0) {
            i++;
        }
        if (i == 38) {
            return pair;
        }
        boolean ok = false;
        if (!pair && c[i] >= 2) {
            c[i] -= 2;
            ok = complete(c, true);
            c[i] += 2;
        }
        if (!ok && c[i] >= 3) {
            c[i] -= 3;
            ok = complete(c, pair);
            c[i] += 3;
        }
        // Honours cannot start a run, and i % 10 < 8 keeps the run inside one suit: 17 may start
        // 17-18-19, but 18 may not.
        if (!ok && i < 30 && i % 10 < 8 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--; c[i + 1]--; c[i + 2]--;
            ok = complete(c, pair);
            c[i]++; c[i + 1]++; c[i + 2]++;
        }
        return ok;
    }

    /** Tiles that complete the counted hand (3k+1 tiles). */
    static long waitsOf(int[] c) {
        // Tries each kind as the extra tile, skipping 10, 20, 30 and kinds already held four
        // times, and sets bit t when complete succeeds. For example, counts of 2, 3, 5, 5 give
        // bits 1 and 4 (1-2-3 or 2-3-4 plus the pair), i.e. 18; c comes back unchanged.
        long w = 0;
        for (int t = 1; t < 38; t++) {
            if (t % 10 != 0 && c[t] < 4) {
                c[t]++;
                if (complete(c, false)) {
                    w |= 1L << t;
                }
                c[t]--;
            }
        }
        return w;
    }

    /** Sorts every hand; a drawn tile held apart (0x40000) stays last. */
    public void sortHands() {
        for (int s = 0; s < seatCount; s++) {
            DiscardState h = players[s];
            // With 0x40000 set, one tile fewer is sorted, so the last tile keeps its place at the
            // end.
            sortTiles(h.tileCount - ((h.flags & 0x40000) != 0 ? 1 : 0), h.tiles);
        }
    }

    /** The waits of every seat but `skip`. */
    public void findAllWaits(int skip) {
        for (int s = 0; s < seatCount; s++) {
            if (s != skip) {
                players[s].waits = waitsOf(counts(players[s].tiles, players[s].tileCount));
            }
        }
    }

    /** A seat that holds the turn: self-draw win and kan options. */
    public void evaluateSeat(int seat) {
        DiscardState h = players[seat];
        h.kanCount = 0;
        // Only a hand of 3k+2 tiles holds the turn; any other hand returns with no kan options.
        if (h.tileCount % 3 != 2) {
            return;
        }
        // Flag 1 means the hand is already complete: the last tile is taken as the winning tile,
        // and targetSeat 4 makes every other seat pay in scoreWinners.
        if ((h.flags & 1) != 0) {
            h.winType = 2;
            h.targetSeat = 4;
            h.winTile = h.tiles[h.tileCount - 1];
        }
        // After a ting declaration (0x200000) no kan is offered.
        if ((h.flags & 0x200000) != 0) {
            return;
        }
        int[] c = counts(h.tiles, h.tileCount);
        // Kan options: kinds held four times, then pon melds whose fourth tile is in the hand,
        // such as a pon of 35 plus a drawn 35.
        for (int t = 1; t < 38; t++) {
            if (c[t] == 4) {
                h.kanTiles[h.kanCount++] = t;
            }
        }
        for (int m = 0; m < h.meldCount; m++) {
            if (h.meldTypes[m] == 2 && c[h.meldTiles[m]] > 0) {
                h.kanTiles[h.kanCount++] = h.meldTiles[m];
            }
        }
    }

    /** A seat in ting draws one of its waits from further down the wall, with its profile's critical chance. */
    public void swapWallTile() {
        DiscardState h = players[activeSeat];
        // Rolls 0-99 against critical: critical 30 passes on rolls 0 to 29 only.
        if (random.nextInt(100) >= playerProfiles[activeSeat].critical) {
            return;
        }
        // Waits of the hand as it stands; with none, nothing moves, otherwise the first wait still
        // in the draw range is swapped to wall[wallIndex] to be drawn next.
        long w = waitsOf(counts(h.tiles, h.tileCount));
        for (int i = wallIndex; i < wallIndex + wallRemaining; i++) {
            if ((w >> wall[i] & 1) != 0) {
                byte b = wall[i];
                wall[i] = wall[wallIndex];
                wall[wallIndex] = b;
                return;
            }
        }
    }

    private static void take(DiscardState h, int tile, int k) {
        // Each pass removes the last copy of tile and closes the gap; the tile must be held k
        // times, since a -1 index would be used as is. tileCounts loses one copy per removal.
        for (; k > 0; k--) {
            int i = lastIndexOfTile(tile, h.tiles, h.tileCount);
            System.arraycopy(h.tiles, i + 1, h.tiles, i, --h.tileCount - i);
            tileCounts[tile]--;
        }
        // Clears bits 1, 4, 8, 16, 32 and 0x40000 and the kan and chi options, which described the
        // hand before the change, then re-sorts.
        h.flags &= ~0x4003d;
        h.kanCount = h.chiCount = 0;
        sortTiles(h.tileCount, h.tiles);
    }

    private static void addMeld(DiscardState h, int tile, int type) {
        // For a run the stored tile is its lowest; melds are limited to 8 slots.
        h.meldTiles[h.meldCount] = (byte) tile;
        h.meldTypes[h.meldCount++] = type;
    }

    /** The active seat discards `tile`; false if it is not in the hand or a hand in ting keeps its drawn tile. */
    public boolean discard(int tile) {
        DiscardState h = players[activeSeat];
        int i = lastIndexOfTile(tile, h.tiles, h.tileCount);
        // Both 0x200000 (ting declared) and 0x4000 (a tile just drawn) set means only lastDrawn
        // may be thrown.
        if (i < 0 || (h.flags & 0x204000) == 0x204000 && tile != h.lastDrawn) {
            return false;
        }
        take(h, tile, 1);
        // cursor keeps the hand index the tile came from.
        h.cursor = i;
        // Clears 0x800000, 0x100000, 0x80000, 0x8000 and 0x4000, so the dealer bit from seatDealer
        // goes with the first discard; the ting bit is re-set below if it still holds.
        h.flags &= ~0x98c000;
        h.lastDrawn = 0;
        discardPile[discardTop++] = (byte) tile;
        h.waits = waitsOf(counts(h.tiles, h.tileCount));
        if (h.waits != 0) {
            // The 3k+1 hand left behind is checked for waits; under rule 9 or 10, a hand that has
            // not yet declared also gets bit 4, which take clears later.
            h.flags |= (h.flags & 0x200000) == 0 && (rules[9].enabled || rules[10].enabled) ? 0x100004 : 0x100000;
        }
        offered = tile;
        fromSeat = activeSeat;
        // Phase 1 puts the tile on offer to the other seats.
        enterPhase(1);
        return true;
    }

    /** Declares ting on a hand left in ting by its discard; under rule 9 an early ting too. */
    public void declareTing(DiscardState h) {
        // Needs 0x100000 from discard or findWaits, plus rule 9 or 10.
        if ((h.flags & 0x100000) == 0 || !rules[9].enabled && !rules[10].enabled) {
            return;
        }
        h.flags |= 0x200000;
        // calm rules out any claim, so discardTop here is the exact number of discards: with 4
        // seats, up to 5 discards gives earlyWinType 2 and 6 to 9 gives 1; score turns these into
        // fans 29 and 24.
        if (rules[9].enabled && discardTop <= 9 && calm()) {
            h.earlyWinType = discardTop <= seatCount + 1 ? 2 : 1;
        }
    }

    private boolean calm() {
        int n = 0;
        for (int s = 0; s < seatCount; s++) {
            // Added kans, exposed melds and concealed kans of every seat; calm means there are
            // none at the table.
            n += players[s].addedKanCount + players[s].exposedCount + players[s].concealedCount;
        }
        return n == 0;
    }

    /** Kan of the active seat: on the discard on offer, on its own pon (added) or of four in its hand. */
    public boolean kan(int tile) {
        DiscardState h = players[activeSeat];
        // An empty wall ends the hand instead, and no kan is made.
        if (wallRemaining <= 0) {
            gameEnded = resultPending = 1;
            return false;
        }
        int m = 0;
        // m ends at meldCount when no pon of this tile exists.
        while (m < h.meldCount && (h.meldTypes[m] != 2 || h.meldTiles[m] != tile)) {
            m++;
        }
        // A kan on the discard takes three from the hand and pops the pile's top tile.
        if (phase == 1) {
            take(h, tile, 3);
            discardTop--;
            h.exposedCount++;
            addMeld(h, tile, 1);
        } else if (m < h.meldCount) {
            take(h, tile, 1);
            h.meldTypes[m] = 1;
            h.addedKans[h.addedKanCount++] = (byte) tile;
            offered = tile;
            fromSeat = activeSeat;
            // The pon becomes an exposed kan; under rule 2, phase 2 offers the tile for robbing,
            // else phase 3 goes straight to the replacement draw.
            enterPhase(rules[2].enabled ? 2 : 3);
            return true;
        } else {
            take(h, tile, 4);
            h.concealedCount++;
            addMeld(h, tile, 0);
        }
        // Every kan but an added kan open to robbing ends in phase 3, the replacement draw.
        enterPhase(3);
        return true;
    }

    /** Pon of the discard on offer by the active seat. */
    public void pon() {
        // activeSeat must already be the claimer, as claim sets it.
        DiscardState h = players[activeSeat];
        take(h, offered, 2);
        discardTop--;
        h.exposedCount++;
        addMeld(h, offered, 2);
        // Re-tests ting on the new 3k+2 hand; phase 0 lets this seat discard without drawing.
        findWaits(activeSeat, 0, 0);
        enterPhase(0);
    }

    /** Chi of the discard on offer by the active seat into the run from `low`. */
    public boolean chi(int low) {
        DiscardState h = players[activeSeat];
        // Checks first, so a failed chi leaves the hand untouched: offered 14 with low 13 needs 13
        // and 15 in the hand.
        for (int t = low; t < low + 3; t++) {
            if (t != offered && lastIndexOfTile(t, h.tiles, h.tileCount) < 0) {
                return false;
            }
        }
        for (int t = low; t < low + 3; t++) {
            if (t != offered) {
                take(h, t, 1);
            }
        }
        h.winTile = offered;
        discardTop--;
        h.exposedCount++;
        // The run is recorded by its lowest tile, type 3.
        addMeld(h, low, 3);
        findWaits(activeSeat, 0, 0);
        enterPhase(0);
        return true;
    }

    /**
     * Writes the next action into m. code -1 asks for the next step; otherwise it is the human seat's answer
     * (0 pass, 1 win, 4 kan, 5 pon, 6 chi, param the tile), which the following step carries out.
     */
    public void computeNextAction(ActionResult m, int code, int param) {
        m.option = m.highlightMask = 0;
        m.fromSeat = fromSeat;
        // A reply is stored only while a question is pending; either way the claim bits 0x38 that
        // ask mirrored into m.seat's flags are cleared, and type -1 means nothing is to be done
        // yet.
        if (code >= 0) {
            if (asked) {
                answer = code;
                answerTile = param;
                asked = false;
            }
            players[m.seat].flags &= ~0x38;
            m.type = -1;
            return;
        }
        // Seats flagged 0x2000, as a flower win in turn sets it, go before any phase.
        int mask = 0;
        for (int s = 0; s < seatCount; s++) {
            if ((players[s].flags & 0x2000) != 0) {
                mask |= 1 << s;
            }
        }
        if (mask != 0) {
            win(m, mask);
        } else if (phase == 0) {
            turn(m);
        } else if (phase < 3) {
            offer(m);
        } else {
            // Phase 3: the replacement draw, type 2.
            draw(m, 2);
        }
    }

    private static void win(ActionResult m, int mask) {
        m.type = 3;
        m.param = mask;
        // The lowest winning seat: mask 0b1010 gives seat 1.
        m.seat = Integer.numberOfTrailingZeros(mask);
    }

    /**
     * Writes only the action: moving wall tiles is left to whoever carries it out. An empty wall
     * still marks the hand over, and phase 0 lets the drawer act next.
     */
    private static void draw(ActionResult m, int type) {
        m.type = type;
        m.seat = activeSeat;
        if (wallRemaining <= 0) {
            gameEnded = resultPending = 1;
        }
        enterPhase(0);
    }

    private void ask(ActionResult m, int s, int opts, int tile) {
        DiscardState h = players[s];
        // Type 13 is a question to a human seat; the claim bits 0x38 are mirrored into its flags
        // until the reply arrives.
        m.type = 13;
        m.option = opts;
        m.seat = s;
        m.claim = tile;
        asked = true;
        h.flags |= opts & 0x38;
        // Lifts the hand indices of kan tiles, of tiles equal to the offer when pon (16) is open,
        // and of both tiles of each chi option.
        for (int i = 0; i < h.tileCount; i++) {
            for (int k = 0; k < h.kanCount; k++) {
                if (h.tiles[i] == h.kanTiles[k]) {
                    m.highlightMask |= 1 << i;
                }
            }
            if ((opts & 16) != 0 && h.tiles[i] == tile) {
                m.highlightMask |= 1 << i;
            }
        }
        for (int k = 0; k < h.chiCount; k++) {
            m.highlightMask |= 1 << h.chiOptions[k][0] | 1 << h.chiOptions[k][1];
        }
        // claimCount is the number of lifted tiles, and choiceCount the number of runs and kans to
        // pick from.
        h.claimCount = Integer.bitCount(m.highlightMask);
        h.choiceCount = h.chiCount + h.kanCount;
    }

    // The active seat holds the turn: a drawn flower goes aside, then win, kan or a discard.
    private void turn(ActionResult m) {
        int s = activeSeat;
        DiscardState h = players[s];
        // A flower just drawn goes aside, and all seats are checked: all eight flowers is winType
        // 5 paid by all, and seven while another seat holds the eighth is winType 4 paid by that
        // seat.
        if ((h.flags & 0x4000) != 0 && h.lastDrawn > 40) {
            take(h, h.lastDrawn, 1);
            h.flowers[h.flowerCount++] = (byte) h.lastDrawn;
            sortTiles(h.flowerCount, h.flowers);
            h.lastDrawn = 0;
            h.flags &= ~0x4000;
            int mask = 0;
            for (int w = 0; w < seatCount; w++) {
                DiscardState seatHand = players[w];
                for (int other = 0; other < seatCount; other++) {
                    if (seatHand.flowerCount == 8 || seatHand.flowerCount == 7 && players[other].flowerCount == 1) {
                        seatHand.winType = seatHand.flowerCount == 8 ? 5 : 4;
                        seatHand.targetSeat = seatHand.flowerCount == 8 ? 4 : other;
                        // Sets the win bit 1 with 0x40 and 0x2000, which computeNextAction checks
                        // before any phase.
                        seatHand.flags |= 0x2041;
                        mask = 1 << w;
                    }
                }
            }
            if (mask != 0) {
                win(m, mask);
            } else {
                // Without a flower win, a type 2 draw replaces the flower.
                draw(m, 2);
            }
            return;
        }
        boolean human = !playerProfiles[s].isComputer;
        // Bit 1 offers the win and 8 a kan, as in ActionResult.option.
        int opts = (h.flags & 1) | (h.kanCount > 0 ? 8 : 0);
        m.seat = s;
        // A human is asked only when it has an option, flag 0x80000 is set and no reply has come;
        // the reply comes back here through answer.
        if (human && answer < 0 && opts != 0 && (h.flags & 0x80000) != 0) {
            ask(m, s, opts, h.tiles[h.tileCount - 1]);
            return;
        }
        // A computer takes a win before a kan; a human follows its reply, 4 meaning kan of
        // answerTile, and any other reply falls through.
        int want = human ? answer : (opts & 1) != 0 ? 1 : opts;
        if (want == 1) {
            win(m, 1 << s);
        } else if (want == 4 || want == 8) {
            m.type = 6;
            m.param = human ? answerTile : h.kanTiles[0];
        } else if ((h.flags & 0x200000) != 0) {
            m.type = 5;
            m.param = h.lastDrawn;
        } else if (human) {
            m.type = 13;
            // Option 64 offers a human only the discard.
            m.option = 64;
            if (wallRemaining <= 0) {
                gameEnded = resultPending = 1;   // the renderer ends the hand here
            }
        } else {
            // Type 0 is a computer discard.
            m.type = 0;
            m.param = chooseDiscard(h);
        }
    }

    // A discard (or an added kan when robbing) is on offer: wins first, then pon or kan, then chi, else the next draw.
    private void offer(ActionResult m) {
        boolean rob = phase == 2;
        int t = offered, offerer = fromSeat, next = (offerer + 1) % seatCount, humanSeat = -1;
        int[] opts = new int[4];
        // Every other seat is tested for a win with the offered tile added; pon, kan and chi are
        // open only for a discard, and only to seats that have not declared ting.
        for (int s = 0; s < seatCount; s++) {
            DiscardState h = players[s];
            if (s == offerer) {
                continue;
            }
            clearWin(s);
            findWins(s, t, kindBuffer, countBuffer, groupTiles(h.tiles, h.tileCount, kindBuffer, countBuffer, indexBuffer));
            int o = h.flags & 1;
            h.kanCount = h.chiCount = 0;
            if (!rob && (h.flags & 0x200000) == 0) {
                int[] c = counts(h.tiles, h.tileCount);
                // Two copies held allow pon (16), and three allow kan (8).
                o |= c[t] >= 2 ? 16 : 0;
                if (c[t] == 3) {
                    o |= 8;
                    h.kanTiles[h.kanCount++] = t;
                }
                // Only the next seat may chi, only on suit tiles and only under rule 0. For t =
                // 15, low 13 needs 13 and 14, low 14 needs 14 and 16, and low 15 needs 16 and 17.
                for (int low = t - 2; s == next && rules[0].enabled && t < 30 && low <= t; low++) {
                    int a = lastIndexOfTile(low == t ? t + 1 : low, h.tiles, h.tileCount);
                    int b = lastIndexOfTile(low + 2 == t ? t - 1 : low + 2, h.tiles, h.tileCount);
                    // A run must start in t's suit at 1 to 7: for t = 12, low 10 fails on 10 % 10
                    // == 0.
                    if (low / 10 == t / 10 && low % 10 > 0 && low % 10 < 8 && a >= 0 && b >= 0) {
                        int[] opt = h.chiOptions[h.chiCount++];
                        opt[0] = a;
                        opt[1] = b;
                        opt[2] = low;
                        o |= 32;
                    }
                }
            }
            opts[s] = o;
            if (o != 0 && !playerProfiles[s].isComputer) {
                // If several human seats have options, the highest-numbered one is the one asked.
                humanSeat = s;
            }
        }
        // A human with options is asked first; all seats are settled on the call after its reply.
        if (humanSeat >= 0 && answer < 0) {
            ask(m, humanSeat, opts[humanSeat], t);
            return;
        }
        int mask = 0;
        for (int k = 1; k < seatCount; k++) {
            int s = (offerer + k) % seatCount;
            DiscardState h = players[s];
            // Wins go in seat order from the offerer; a human wins only by answering 1, and
            // without rule 1 only the first winner counts.
            if ((opts[s] & 1) != 0 && (s != humanSeat || answer == 1) && (mask == 0 || rules[1].enabled)) {
                mask |= 1 << s;
                h.winType = rob ? 1 : 0;
                h.targetSeat = offerer;
                h.winTile = t;
            }
        }
        if (mask != 0) {
            DiscardState src = players[offerer];
            // A robbed added kan goes back to a pon, its fourth tile now the winner's.
            for (int k = 0; rob && k < src.meldCount; k++) {
                if (src.meldTiles[k] == t) {
                    src.meldTypes[k] = 2;
                }
            }
            win(m, mask);
            return;
        }
        for (int k = 1; k < seatCount && !rob; k++) {
            int s = (offerer + k) % seatCount, o = opts[s];
            DiscardState h = players[s];
            int[] c = counts(h.tiles, h.tileCount);
            // Kan beats pon, in seat order. A computer always kans with three held, but pons only
            // when not waiting and, for a suit tile, holding neither neighbour: offered 15 with no
            // 14 or 16.
            int want = s == humanSeat ? answer : (o & 8) != 0 ? 4
                    : (o & 16) != 0 && h.waits == 0 && (t > 30 || c[t - 1] + c[t + 1] == 0) ? 5 : 0;
            if (want == 4 || want == 5) {
                claim(m, s, want == 4 ? 6 : 7, t);
                return;
            }
        }
        DiscardState h = players[next];
        int[] c = counts(h.tiles, h.tileCount);
        // Chi comes last: a human must answer 6 with the run's low tile, and a computer takes a
        // run only when not waiting and both used tiles are single copies.
        for (int k = 0; k < h.chiCount && (opts[next] & 32) != 0; k++) {
            int[] opt = h.chiOptions[k];
            if (next == humanSeat ? answer == 6 && answerTile == opt[2]
                    : h.waits == 0 && c[h.tiles[opt[0]]] == 1 && c[h.tiles[opt[1]]] == 1) {
                claim(m, next, 8, opt[2]);
                return;
            }
        }
        // With no claim, a robbable kan's owner makes its replacement draw (type 2), else the next
        // seat draws (type 1).
        activeSeat = rob ? offerer : next;
        draw(m, rob ? 2 : 1);
    }

    private static void claim(ActionResult m, int s, int type, int param) {
        m.type = type;
        m.param = param;
        // Moves the turn to the claimer, so pon, chi and kan act on that seat.
        m.seat = activeSeat = s;
    }

    // A computer seat's discard: the one that leaves the most live waits, else the tile least tied to the rest.
    private static int chooseDiscard(DiscardState h) {
        int[] c = counts(h.tiles, h.tileCount);
        int discardTile = 0, lowest = Integer.MAX_VALUE;
        for (int i = 0; i < h.tileCount; i++) {
            // Base score 0 for an honour, 1 for a 1 or 9, 2 for other suit tiles; the lowest total
            // goes, and ties keep the first in hand order.
            int t = h.tiles[i], score = t > 30 ? 0 : t % 10 == 1 || t % 10 == 9 ? 1 : 2;
            c[t]--;
            // Only a hand flagged 0x100000 counts waits. Each wait subtracts 1000 plus 10 per live
            // copy (4 live gives -1040), and the tie bonus of a hand under 20 tiles stays below
            // 1000, so a ting-keeping discard always ranks first.
            long w = (h.flags & 0x100000) != 0 ? waitsOf(c) : 0;
            c[t]++;
            for (int k = 1; k < 38; k++) {
                if ((w >> k & 1) != 0) {
                    score -= 1000 + 10 * (tileCounts[k] - c[k]);
                }
            }
            for (int j = 0; j < h.tileCount; j++) {
                int other = h.tiles[j], dist = Math.abs(other - t);
                // Ties raise the score: 12 per identical tile, 8 per neighbour, 4 per tile two
                // away in its suit. So 15 beside 15, 16 and 17 scores 2 + 12 + 8 + 4 = 26.
                if (j != i && (dist == 0 || t < 30 && other / 10 == t / 10 && dist <= 2)) {
                    score += dist == 0 ? 12 : dist == 1 ? 8 : 4;
                }
            }
            if (score < lowest) {
                lowest = score;
                discardTile = t;
            }
        }
        return discardTile;
    }

    /** Scores every winner (0x1000000) and books the payments of its payers (0x2000000) into their points. */
    public void scoreWinners() {
        for (int w = 0; w < seatCount; w++) {
            DiscardState h = players[w];
            if ((h.flags & 0x1000000) == 0) {
                continue;
            }
            // Flower wins take only fan 36 (winType 4) or 37 (winType 5).
            if (h.winType >= 4) {
                int fan = h.winType == 4 ? 36 : 37;
                h.fans[fan] = fanRules[fan].enabled ? fanRules[fan].points : 0;
            } else {
                int[] c = counts(h.tiles, h.tileCount);
                c[h.winTile]--;
                // A single wait means the hand without its winning tile waited on exactly one
                // kind; split then stores the best fans in h.fans.
                singleWait = Long.bitCount(waitsOf(c)) == 1;
                c[h.winTile]++;
                bestScore = -1;
                split(h, w, c, 0, 0);
            }
            // 莊家 and 連莊 count only between the dealer and the other side
            int dealerFan = fanRules[0].enabled ? fanRules[0].points : 0;
            int streakFan = fanRules[16].enabled ? fanRules[16].points * streak : 0, extra = dealerFan + streakFan;
            // The dealer fans apply when the winner deals, everyone pays, or the dealer is the one
            // who gave the tile.
            boolean dealer = w == dealerSeat || h.targetSeat == 4 || h.targetSeat == dealerSeat;
            if (dealer) {
                h.fans[0] = dealerFan;
                h.fans[16] = streakFan;
            }
            for (int i = 0; i < 42; i++) {
                h.fanTotal += h.fans[i];
            }
            for (int p = 0; p < seatCount; p++) {
                // A self-draw charges every other seat, otherwise only targetSeat. Between two
                // non-dealers the dealer and streak fans are left out. With basePoints 100,
                // multiplier 20 and 5 fans, a seat pays 200.
                if (p != w && (h.targetSeat == 4 || h.targetSeat == p)) {
                    int fans = h.fanTotal - (dealer && w != dealerSeat && p != dealerSeat ? extra : 0);
                    int pay = basePoints + pointMultiplier * fans;
                    players[p].payment -= pay;
                    h.payment += pay;
                }
            }
        }
        for (int s = 0; s < seatCount; s++) {
            // Payments add into points on every call, so one call per hand.
            playerProfiles[s].points += players[s].payment;
        }
        gameEnded = resultPending = 1;
    }

    // Every split of the concealed tiles into sets and one pair is scored; the best one is kept.
    private void split(DiscardState h, int w, int[] c, int n, int pair) {
        int i = 1;
        while (i < 38 && c[i] == 0) {
            i++;
        }
        // Pair 0 means no pair was taken, and such a split is not scored.
        if (i == 38) {
            if (pair > 0) {
                score(h, w, n, pair);
            }
            return;
        }
        // Unlike complete, every branch is explored, so each valid split reaches score.
        if (pair == 0 && c[i] >= 2) {
            c[i] -= 2;
            split(h, w, c, n, i);
            c[i] += 2;
        }
        setTile[n] = i;
        if (c[i] >= 3) {
            c[i] -= 3;
            setType[n] = 2;
            split(h, w, c, n + 1, pair);
            c[i] += 3;
        }
        if (i < 30 && i % 10 < 8 && c[i + 1] > 0 && c[i + 2] > 0) {
            c[i]--; c[i + 1]--; c[i + 2]--;
            setTile[n] = i;
            setType[n] = 3;
            split(h, w, c, n + 1, pair);
            c[i]++; c[i + 1]++; c[i + 2]++;
        }
    }

    private void score(DiscardState h, int w, int n, int pair) {
        int[] fans = new int[42];
        // wind uses seatDealer's formula, and self means everyone pays.
        int t = h.winTile, wind = (w - dealerSeat) & 3;
        boolean self = h.targetSeat == 4, closed = h.exposedCount == 0, tInRun = false;
        int pongs = 0, hidden = 0, kans = 0, dragons = 0, winds = 0, honours = pair > 30 ? 1 : 0;
        int suits = pair < 30 ? 1 << pair / 10 : 0;
        for (int k = 0; k < n; k++) {
            // The winning tile in a concealed run gives fan 11 in the middle and fan 10 on an
            // edge: 3 finishing 1-2-3, or 7 finishing 7-8-9. A later run overwrites an earlier
            // one.
            if (setType[k] == 3 && t >= setTile[k] && t <= setTile[k] + 2) {
                tInRun = true;
                fans[11] = t == setTile[k] + 1 ? 1 : 0;
                fans[10] = t == setTile[k] + 2 && t % 10 == 3 || t == setTile[k] && t % 10 == 7 ? 1 : 0;
            }
        }
        // Walks the concealed sets, then the melds, marking honours and suits; runs stop there,
        // and pons and kans go on.
        for (int k = 0; k < n + h.meldCount; k++) {
            int tile = k < n ? setTile[k] : h.meldTiles[k - n], type = k < n ? setType[k] : h.meldTypes[k - n];
            if (tile > 30) {
                honours++;
            } else {
                suits |= 1 << tile / 10;
            }
            if (type == 3) {
                continue;
            }
            pongs++;
            kans += k >= n && type < 2 ? 1 : 0;
            // A concealed pon stays hidden on a self-draw, or when t differs, sits in a run or is
            // the pair; a meld counts only as a concealed kan.
            hidden += (k < n ? self || tile != t || tInRun || pair == t : type == 0) ? 1 : 0;
            // A pon of the seat's wind gives fan 3, and one of 31 + (roundCounter & 3) gives fan
            // 4.
            fans[3] += tile == 31 + wind ? 1 : 0;
            fans[4] += tile == 31 + (roundCounter & 3) ? 1 : 0;
            if (tile > 34) {
                dragons++;
            } else if (tile > 30) {
                winds++;
            }
        }
        // Runs are all sets minus pons and kans; flowerMask has bit f - 41 for each flower f.
        int runs = n + h.meldCount - pongs, flowerMask = 0, flowerCount = h.flowerCount;
        for (int k = 0; k < flowerCount; k++) {
            flowerMask |= 1 << h.flowers[k] - 41;
        }
        boolean calm = calm();
        fans[20] = (flowerMask & 15) == 15 ? 1 : 0;
        fans[21] = (flowerMask & 240) == 240 ? 1 : 0;
        // Each half of the flowers gives fan 5 for the seat's own flower unless that half is
        // complete (fans 20, 21). Wind 1 holding 42 and 46 gives 1 + 1 = 2.
        fans[5] = (1 - fans[20] & flowerMask >> wind) + (1 - fans[21] & flowerMask >> 4 + wind);
        fans[1] = closed && !self ? 1 : 0;
        fans[2] = !closed && self ? 1 : 0;
        fans[23] = closed && self ? 1 : 0;
        fans[6] = self && tailDraw ? 1 : 0;
        fans[7] = h.winType == 1 ? 1 : 0;
        // One fan 8 per dragon pon, unless the dragons make fan 33 (three pons) or fan 27 (two
        // plus a dragon pair).
        fans[8] = dragons == 3 || dragons == 2 && pair > 34 ? 0 : dragons;
        fans[9] = wallRemaining <= 0 ? 1 : 0;
        // The edge and middle fans need a single wait.
        if (!singleWait) {
            fans[10] = fans[11] = 0;
        }
        fans[12] = singleWait && pair == t && !tInRun ? 1 : 0;
        // A pair of 2, 5 or 8 in a suit.
        fans[13] = pair < 30 && pair % 10 % 3 == 2 ? 1 : 0;
        fans[14] = flowerCount;
        fans[15] = dragons + winds;
        // Fan 17: five runs, no honours, no flowers, won on a discard without a single wait.
        fans[17] = runs == 5 && honours == 0 && flowerCount == 0 && !self && !singleWait ? 1 : 0;
        fans[18] = h.tileCount == 2 && !self && h.concealedCount == 0 ? 1 : 0;
        // Three hidden pons give fan 19, four give 28, and five or more give 31; fewer than three
        // leave fan 19 at 0.
        fans[hidden >= 5 ? 31 : hidden == 4 ? 28 : 19] = hidden >= 3 ? 1 : 0;
        fans[22] = flowerCount == 0 && honours == 0 ? 1 : 0;
        fans[24] = h.earlyWinType == 1 ? 1 : 0;
        fans[29] = h.earlyWinType == 2 ? 1 : 0;
        fans[25] = runs == 0 ? 1 : 0;
        // One suit with honours is fan 26, one suit alone fan 30, and honours only (no suit at
        // all) fan 38.
        fans[26] = Integer.bitCount(suits) == 1 && honours > 0 ? 1 : 0;
        fans[30] = Integer.bitCount(suits) == 1 && honours == 0 ? 1 : 0;
        fans[38] = suits == 0 ? 1 : 0;
        fans[27] = dragons == 2 && pair > 34 ? 1 : 0;
        fans[33] = dragons == 3 ? 1 : 0;
        fans[32] = winds == 3 && pair > 30 && pair < 35 ? 1 : 0;
        fans[39] = winds == 4 ? 1 : 0;
        // Three wind pons with a wind pair, or four wind pons, drop the seat and round wind fans.
        if (fans[32] + fans[39] > 0) {
            fans[3] = fans[4] = 0;
        }
        fans[35] = kans >= 4 ? 1 : 0;
        // With no melds at the table: a dealer self-draw before any discard is 41, a non-dealer
        // self-draw within the first go-around 34, and a non-dealer win on such a discard 40.
        fans[41] = calm && self && w == dealerSeat && discardTop == 0 ? 1 : 0;
        fans[34] = calm && self && w != dealerSeat && discardTop < seatCount ? 1 : 0;
        fans[40] = calm && !self && w != dealerSeat && discardTop < seatCount ? 1 : 0;
        int total = 0;
        for (int i = 0; i < 42; i++) {
            // Count times points, 0 when disabled; fans 0 and 16 are left for scoreWinners.
            fans[i] = fanRules[i].enabled && i != 0 && i != 16 ? fans[i] * fanRules[i].points : 0;
            total += fans[i];
        }
        // Strictly greater, so on a tie the first split found is kept.
        if (total > bestScore) {
            bestScore = total;
            System.arraycopy(fans, 0, h.fans, 0, 42);
        }
    }
}
