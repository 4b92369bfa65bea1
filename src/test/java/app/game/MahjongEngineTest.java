/*
 * Tests MahjongEngine directly, with no activity. setUp builds a four-seat table with fixed rules,
 * fan points and scoring constants, then deals a hand. Each test overwrites seats' tiles with
 * give() and calls discard, computeNextAction and the claim methods in turn order, checking
 * ActionResult and DiscardState fields. The engine's players, profiles and counters are static, so
 * setUp must replace them before every test.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MahjongEngineTest {
    // 16 tiles that no seat can claim or win with: no pairs, no character tiles
    static final int[] JUNK = {11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 32, 33, 34, 35, 36};
    MahjongEngine e = new MahjongEngine();
    ActionResult m = new ActionResult();

    @Before
    public void setUp() {
        int[] points = {1, 2, 3, 4, 5, 8, 16};
        int[] from = {0, 16, 23, 24, 28, 29, 38};
        for (int i = 0; i < 12; i++) {
            e.rules[i] = new Rule();
            // Only rules 0, 1, 2, 8, 9 and 11 are on.
            e.rules[i].enabled = i < 3 || i == 8 || i == 9 || i == 11;
        }
        // k steps to the next band when i reaches from[k + 1], so fans 0-15 score 1, 16-22 score
        // 2, 23 scores 3, 24-27 score 4, 28 scores 5, 29-37 score 8 and 38-41 score 16; the k < 6
        // test stops a read past the end of from.
        for (int i = 0, k = 0; i < 42; i++) {
            k += k < 6 && i == from[k + 1] ? 1 : 0;
            e.fanRules[i] = new FanRule();
            e.fanRules[i].points = points[k];
            e.fanRules[i].enabled = i < 13 || i > 15;
        }
        for (int s = 0; s < 4; s++) {
            MahjongEngine.playerProfiles[s] = new CharacterStats();
            MahjongEngine.playerProfiles[s].isComputer = s != 0;
            MahjongEngine.players[s] = new DiscardState();
        }
        e.seatCount = 4;
        // With these values, every payment asserted below works out as 100 plus 20 per fan for
        // each payer.
        MahjongEngine.basePoints = 100;
        MahjongEngine.pointMultiplier = 20;
        MahjongEngine.gameEnded = 0;
        e.newHand();
        e.start(0);
    }

    /**
     * Overwrites a seat's hand from the front, base tiles then extra ones, leaving melds, flags
     * and other fields as they were.
     */
    static DiscardState give(int seat, int[] base, int... tiles) {
        DiscardState h = MahjongEngine.players[seat];
        h.tileCount = 0;
        for (int t : base) {
            h.tiles[h.tileCount++] = (byte) t;
        }
        for (int t : tiles) {
            h.tiles[h.tileCount++] = (byte) t;
        }
        return h;
    }

    /**
     * clearWin runs first so that the win bit (flags & 1) reflects only this check; groupTiles
     * turns the tiles into n kinds and counts, which findWins searches.
     */
    static boolean wins(int seat) {
        DiscardState h = MahjongEngine.players[seat];
        MahjongEngine.clearWin(seat);
        int n = MahjongEngine.groupTiles(h.tiles, h.tileCount, MahjongEngine.kindBuffer, MahjongEngine.countBuffer, MahjongEngine.indexBuffer);
        MahjongEngine.findWins(seat, 0, MahjongEngine.kindBuffer, MahjongEngine.countBuffer, n);
        return (h.flags & 1) != 0;
    }

    @Test
    public void winningHands() {
        // Tiles go in unsorted: five sets and a pair of 31 make 17 tiles.
        give(1, new int[0], 9, 8, 7, 1, 2, 3, 6, 5, 4, 11, 11, 11, 21, 22, 23, 31, 31);
        assertTrue(wins(1));
        DiscardState h = give(2, new int[0], 2, 3, 4, 11, 12, 13, 26, 27, 28, 33, 33, 33, 37, 37);
        h.meldTiles[0] = 35;
        h.meldTypes[0] = 2;
        h.meldCount = 1;
        assertTrue(wins(2));
        // Dropping one 31 leaves no pair, and 24 in place of 23 breaks a run, so neither hand
        // wins.
        give(1, new int[0], 9, 8, 7, 1, 2, 3, 6, 5, 4, 11, 11, 11, 21, 22, 23, 31);
        assertFalse(wins(1));
        give(1, new int[0], 9, 8, 7, 1, 2, 3, 6, 5, 4, 11, 11, 11, 21, 22, 24, 31, 31);
        assertFalse(wins(1));
    }

    @Test
    public void discardLeavesTingHandWithItsWaits() {
        DiscardState h = give(0, new int[0], 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 21, 21, 24, 25, 35);
        // Discarding 35 leaves 21 21 24 25 beside complete sets, so only 23 or 26 finishes it, and
        // waits holds one bit per winning tile.
        assertTrue(e.discard(35));
        assertEquals(16, h.cursor);
        assertEquals(1L << 23 | 1L << 26, h.waits);
        assertEquals(0x100004, h.flags & 0x100004);
        e.declareTing(h);
        assertEquals(0x200000, h.flags & 0x200000);
        assertEquals(2, h.earlyWinType);
        // a hand in ting must let its drawn tile go
        h.tiles[h.tileCount++] = 37;
        // Together with the line above, these lines make 37 seat 0's fresh draw, so only 37 may be
        // discarded.
        h.flags |= 0x4000;
        h.lastDrawn = 37;
        MahjongEngine.activeSeat = 0;
        assertFalse(e.discard(1));
        assertTrue(e.discard(37));
    }

    @Test
    public void chiOnlyFromTheSeatBefore() {
        // Seat 0 holds 4 and 6, which only a 5 joins into a run.
        DiscardState h = give(0, new int[] {4, 6, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 32, 33, 34});
        give(1, JUNK);
        give(2, JUNK, 5);
        give(3, JUNK);
        // A 5 from seat 2 brings seat 0 no offer, and the action moves to seat 3.
        MahjongEngine.activeSeat = 2;
        assertTrue(e.discard(5));
        e.computeNextAction(m, -1, 0);
        assertEquals(1, m.type);
        assertEquals(3, m.seat);
        // The same tile from seat 3, the seat before seat 0, does bring seat 0 an offer.
        give(3, JUNK, 5);
        assertTrue(e.discard(5));
        e.computeNextAction(m, -1, 0);
        assertEquals(13, m.type);
        assertEquals(32, m.option);
        assertEquals(0, m.seat);
        assertEquals(3, m.highlightMask);
        // Answering with 6 and 4 yields type 8 with param 4, and that value is passed to chi.
        e.computeNextAction(m, 6, 4);
        e.computeNextAction(m, -1, 0);
        assertEquals(8, m.type);
        assertEquals(4, m.param);
        // Of the two 5s discarded, the claimed one leaves the pile, so discardTop is 1.
        assertTrue(e.chi(4));
        assertEquals(3, h.meldTypes[0]);
        assertEquals(5, h.winTile);
        assertEquals(1, MahjongEngine.discardTop);
        e.computeNextAction(m, -1, 0);
        assertEquals(13, m.type);
        assertEquals(64, m.option);
    }

    @Test
    public void ponAndKanTaken() {
        give(0, JUNK, 36);
        // Seat 1 holds two 35s to pon and one 37; seat 2 holds three 37s to kan it.
        DiscardState pon = give(1, new int[] {35, 35, 37, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 1, 4, 7});
        DiscardState kan = give(2, new int[] {37, 37, 37, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 2, 5, 8});
        give(3, new int[] {11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 32, 33, 34, 3, 9});
        assertTrue(e.discard(35));
        e.computeNextAction(m, -1, 0);
        assertEquals(7, m.type);
        assertEquals(1, m.seat);
        // Pon takes two 35s from the 16 tiles in hand, leaving 14, and pulls the discard, so seat
        // 1 must discard next.
        e.pon();
        assertEquals(35, pon.meldTiles[0]);
        assertEquals(2, pon.meldTypes[0]);
        assertEquals(14, pon.tileCount);
        assertEquals(0, MahjongEngine.discardTop);
        e.computeNextAction(m, -1, 0);
        assertEquals(0, m.type);
        assertEquals(1, m.seat);
        assertTrue(e.discard(37));
        e.computeNextAction(m, -1, 0);
        assertEquals(6, m.type);
        assertEquals(2, m.seat);
        assertTrue(e.kan(37));
        assertEquals(1, kan.meldTypes[0]);
        assertEquals(13, kan.tileCount);
        e.computeNextAction(m, -1, 0);
        assertEquals(2, m.type);
        assertEquals(2, m.seat);
    }

    /**
     * Marks the seat as a winner and scores it; target 4 sets winType 2, as in the dealer's
     * self-drawn hand below, and any seat number sets 0.
     */
    void win(int seat, int target, int tile) {
        DiscardState h = MahjongEngine.players[seat];
        h.flags |= 0x1000000;
        h.winType = target == 4 ? 2 : 0;
        h.targetSeat = target;
        h.winTile = tile;
        MahjongEngine.discardTop = 10;
        e.scoreWinners();
    }

    @Test
    public void fansAndPayments() {
        // the dealer draws a pair wait: 五暗刻 8, 碰碰胡 4, 門清自摸 3, 三元牌 1, 單吊 1, 莊家 1, 連莊 2 x 1
        MahjongEngine.streak = 1;
        give(0, new int[] {1, 1, 1, 5, 5, 5, 9, 9, 9, 22, 22, 22, 35, 35, 35, 36, 36});
        win(0, 4, 36);
        DiscardState h = MahjongEngine.players[0];
        // The listed fans sum to 20, so each of the three others pays 100 + 20 × 20 = 500 and the
        // dealer takes 1500.
        assertEquals(20, h.fanTotal);
        assertEquals(8, h.fans[31]);
        assertEquals(2, h.fans[16]);
        assertEquals(1500, h.payment);
        assertEquals(-500, MahjongEngine.players[3].payment);
        e.newHand();
        assertEquals(2, MahjongEngine.streak);
        // seat 1 wins on seat 2's 8, a closed wait: 門清 1, 卡張 1; the dealer is not involved
        give(1, new int[] {1, 2, 3, 11, 12, 13, 21, 22, 23, 24, 25, 26, 31, 31, 7, 9, 8});
        win(1, 2, 8);
        h = MahjongEngine.players[1];
        int[] fans = new int[42];
        fans[1] = fans[11] = 1;
        assertArrayEquals(fans, h.fans);
        // Two fans give 100 + 2 × 20 = 140, paid by seat 2 alone.
        assertEquals(140, h.payment);
        assertEquals(-140, MahjongEngine.players[2].payment);
        assertEquals(0, MahjongEngine.players[0].payment);
        // A non-dealer win passes the deal to seat 1 and clears the streak.
        e.newHand();
        assertEquals(1, MahjongEngine.dealerSeat);
        assertEquals(0, MahjongEngine.streak);
        // seat 2 holds all eight flowers: 八仙過海 8, and 莊家 1 against the dealer only
        h = MahjongEngine.players[2];
        h.flowerCount = 8;
        h.flags |= 0x1000000;
        h.winType = 5;
        h.targetSeat = 4;
        e.scoreWinners();
        // Eight fans give 100 + 8 × 20 = 260 per payer; seat 1, as dealer, pays 280, and 260 + 260
        // + 280 = 800.
        assertEquals(800, h.payment);
        assertEquals(-280, MahjongEngine.players[1].payment);
        assertEquals(-260, MahjongEngine.players[3].payment);
    }

    @Test
    public void emptyWallEndsTheHand() {
        give(0, JUNK, 37);
        give(1, JUNK);
        give(2, JUNK);
        give(3, JUNK);
        // With the wall empty, a discard nobody claims ends the hand, so gameEnded becomes 1.
        MahjongEngine.wallRemaining = 0;
        assertTrue(e.discard(37));
        e.computeNextAction(m, -1, 0);
        assertEquals(1, m.type);
        assertEquals(1, MahjongEngine.gameEnded);
        // After a drawn hand the dealer stays at seat 0, the streak reads 1 and the wall holds 128
        // again.
        e.newHand();
        assertEquals(0, MahjongEngine.dealerSeat);
        assertEquals(1, MahjongEngine.streak);
        assertEquals(128, MahjongEngine.wallRemaining);
    }
}
