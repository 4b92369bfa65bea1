package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.ButtonRegion;
import engine.InputState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9-11: the hand result, the end of the match, save and load, the ending and its chart. */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {

    /** From the title through the bets and the pre-hand to the human's first turn of the hand. */
    private static GameDriver firstTurn(GameDriver d) {
        d.until(() -> d.game.screenId == 30 && d.region(29) != null, 300).frames(20).tap(29);
        d.until(() -> d.game.preHandStep == 35, 300).tap(29);
        return humansTurn(d);
    }

    /** Plays on, passing the claims offered, to the human's turn. */
    private static GameDriver humansTurn(GameDriver d) {
        GameRenderer g = d.game;
        for (int i = 0; i < 3000 && !(g.screenId == 50 && g.currentSeat == 0 && g.units[0].state == 40 && d.region(36) != null); i++) {
            if (g.currentSeat == 0 && g.units[0].state == 45 && d.region(12) != null) d.tap(12);
            else d.frames(1);
        }
        return d;
    }

    private static GameDriver storyGame() {
        return firstTurn(new GameDriver().frames(40).tap(29).tap(29));
    }

    /** Seat 1 wins on the human's discard of its first tile; returns at the result screen. */
    private static void seatOneWins(GameDriver d) {
        DiscardState w = d.game.units[1].hand;
        int x = d.game.units[0].hand.tiles[0];
        // seat 1 waits on that tile alone (triplets and x): a win takes many hands of play
        w.tiles[0] = (byte) x;
        for (int i = 1, t = 31; i < w.tileCount; t++) {
            for (int k = 0; k < 3 && t != x; k++) w.tiles[i++] = (byte) t;
        }
        ButtonRegion r = d.region(36);
        d.touch(r.x + 4, r.y + r.height / 2f);
        d.until(() -> d.game.screenId == 100 && d.game.resultStep == 10, 600);
    }

    /** OK on the result of a hand that ends the match: the standings, then their OK. */
    private static void endMatch(GameDriver d) {
        GameRenderer g = d.game;
        // the player finishing first with a seat at 0 takes many hands of play
        g.units[0].profile.points = 9000;
        g.units[3].profile.points = 0;
        d.tap(29);
        assertEquals(100, g.screenId);
        assertEquals(20, g.resultStep);
        d.until(() -> g.endPhase == 20, 100).tap(29);
    }

    @Test
    public void handResultListsFansAndPaysThenDealsTheNextHand() {
        GameDriver d = storyGame();
        GameRenderer g = d.game;
        assertArrayEquals(new int[] {2, 3, 4}, java.util.Arrays.copyOfRange(g.lineup, 1, g.lineupSize));   // the bets' opponents
        seatOneWins(d);
        DiscardState w = g.units[1].hand;
        int n = 0;
        for (int i = 0; i < 42; i++) {
            if (w.fans[i] != 0) assertEquals(g.engine.fanRules[i].name + " " + w.fans[i], g.messages[n++]);
        }
        assertTrue(n > 0);
        assertEquals(n, g.messageCount);
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            sum += g.units[i].hand.payment;
            assertEquals(g.bets[0] + g.units[i].hand.payment, g.units[i].profile.points);
        }
        assertEquals(0, sum);
        assertTrue(w.payment > 0);
        d.tap(29);
        assertEquals(30, g.screenId);
        humansTurn(d);
        assertEquals(0, g.units[1].hand.payment);
        // a hand that passes the deal back to the first dealer ends the match
        seatOneWins(d);
        MahjongEngine.firstDealer = 3;
        MahjongEngine.dealerSeat = 2;   // the round's last dealer: many hands of play
        d.tap(29);
        assertEquals(20, g.resultStep);
    }

    @Test
    public void wonStoryMatchIsSavedAndLoadedBackFromTheTitle() {
        GameDriver d = storyGame();
        GameRenderer g = d.game;
        int level = g.levelIndex;
        seatOneWins(d);
        endMatch(d);
        d.until(() -> g.screenId == 300, 100);
        d.until(() -> g.screenId == 30, 100);
        assertEquals(level + 1, g.levelIndex);
        assertTrue(InputState.openRecord("save_73-0"));
        assertTrue("the won level's place on the chart is kept", InputState.openRecord("chart_49"));

        // a restart of the activity keeps the save; the title's Data item shows and loads it
        GameDriver d2 = new GameDriver().frames(40).tap(31).tap(31);
        GameRenderer g2 = d2.game;
        d2.until(() -> g2.screenId == 300 && g2.dataScreenStep == 20, 100);
        assertNotEquals(0, g2.saveSize);
        d2.tap(29);
        assertEquals(30, g2.screenId);
        assertEquals(level + 1, g2.levelIndex);
    }

    @Test
    public void dataScreenWithoutSaveShowsNoneAndGoesBack() {
        GameDriver d = new GameDriver().frames(40).tap(31).tap(31);
        GameRenderer g = d.game;
        d.until(() -> g.screenId == 300 && g.dataScreenStep == 20, 100);
        assertEquals(0, g.saveSize);
        d.tap(29);
        assertEquals(300, g.screenId);
        d.tap(30).frames(10);
        assertTrue(g.menuActive && g.titleMenu);
    }

    @Test
    public void freeMatchEndsWithTheChartAndTheEndingRoll() {
        GameDriver d = new GameDriver().frames(40).tap(30).tap(30);
        GameRenderer g = d.game;
        // three picks (the first is selected already), then OK
        d.until(() -> g.opponentSelectStep == 20, 200).tap(29).tap(30).tap(30).tap(31).tap(31);
        assertEquals(30, g.opponentSelectStep);
        d.tap(29);
        firstTurn(d);
        seatOneWins(d);
        endMatch(d);
        d.until(() -> g.screenId == 200, 10);
        assertTrue(InputState.openRecord("event_49-0"));
        assertEquals(25, g.endingStep);
        int row = g.chartHighlightRow;
        assertEquals(9000, GameRenderer.rankingScores[row]);
        assertFalse(InputState.openRecord("chart_49"));
        // holding OK on the chart saves it, then the ending text rolls up to the title
        d.until(() -> g.saveLoadState == 20, 100).tap(29);
        d.until(() -> g.endingStep == 35, 100);
        assertNotNull(g.endingText);
        byte[] rec = new byte[40];
        assertTrue(InputState.openRecord("chart_49"));
        InputState.readRecord(40, rec);
        assertEquals(9000, InputState.readInt(4 * row, rec));
        d.until(() -> g.menuActive && g.titleMenu, 5000);
        assertNull(g.endingText);
    }

    @Test
    public void lostMatchEndsWithTheLevelListWithoutAChart() {
        GameDriver d = storyGame();
        GameRenderer g = d.game;
        seatOneWins(d);
        // the player out of points ends the match unranked
        g.units[0].profile.points = -100;
        d.tap(29).until(() -> g.endPhase == 20, 100).tap(29);
        d.until(() -> g.screenId == 200 && g.endingStep == 20, 300);
        int ticks = g.sprites[0].ticks;
        assertTrue(d.frames(1).game.sprites[0].ticks > ticks && g.sprites[0].frame == 34);   // its OK button drawn
        assertEquals(-100 - g.bets[0], g.levelGains[0]);
        d.tap(29).until(() -> g.menuActive && g.titleMenu, 5000);
        assertFalse(InputState.openRecord("chart_49"));
        firstTurn(d.frames(40).tap(29).tap(29));
        assertEquals("a new game starts with no level's result", 0, g.levelGains[0]);
    }
}
