package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import engine.ButtonRegion;
import engine.ScreenInfo;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5-8: the free game's opponents, the bets and the pre-hand screen, a hand played, the claims. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    GameDriver d;

    @Test
    public void newGameSeatsTheChosenOpponentsInOrder() {
        freeGame();
        pick(31);
        d.tap(31);
        assertEquals(0, d.game.lineup[1]);   // picked again: taken off
        pick(30, 32, 35);
        assertEquals(30, d.game.opponentSelectStep);
        d.tap(30).until(() -> d.game.opponentSelectStep == 20, 50);   // redo
        assertArrayEquals(new int[] {1, 0, 0, 0}, java.util.Arrays.copyOf(d.game.lineup, 4));
        pick(32, 30, 35);
        d.tap(29).until(() -> d.game.screenId == 30, 200);
        int[] ids = new int[3];
        for (int i = 0; i < 3; i++) ids[i] = d.game.units[i + 1].actor.id;
        assertArrayEquals(new int[] {5, 3, 8}, ids);
        // quit from play; a story game's bets then show its own seated opponents
        d.frames(12).tap(29).until(() -> d.game.preHandStep == 35, 300).tap(29).until(() -> d.region(54) != null, 300);
        d.tap(54).until(() -> d.region(32) != null, 30).tap(32).tap(32).until(() -> d.game.titleMenu && d.game.menuPage == 20, 100);
        d.tap(29).tap(29).until(() -> d.game.screenId == 30, 100);
        assertArrayEquals(new int[] {2, 3, 4}, java.util.Arrays.copyOfRange(d.game.lineup, 1, d.game.lineupSize));
    }

    @Test
    public void betsApplyAndThePreHandShowsDiceWindsDealer() {
        toBets();
        d.tap(31).tap(32);   // points +, base -
        for (int i = 0; i < 10; i++) d.tap(34);   // multiplier -: stops at its step
        assertArrayEquals(new int[] {2200, 90, 2}, d.game.bets);
        d.tap(29).until(() -> d.game.preHandStep == 35, 300);
        assertEquals(90, MahjongEngine.basePoints);
        assertEquals(2, MahjongEngine.pointMultiplier);
        int[] dice = d.game.dice;
        for (int v : dice) assertTrue(v >= 1 && v <= 6);
        assertEquals(dice[0] + dice[1] + dice[2], MahjongEngine.diceTotal);
        int dealer = MahjongEngine.dealerSeat;
        assertEquals((MahjongEngine.diceTotal - 1) % 4, dealer);
        for (int s = 0; s < 4; s++) {
            assertEquals(2200, d.game.units[s].profile.points);
            assertEquals((s - dealer) & 3, d.game.units[s].profile.windIndex);
        }
        d.tap(30);
        assertEquals(0, d.game.preHandStep);
        assertArrayEquals(new int[] {2000, 100, 20}, d.game.bets);
        assertNotNull(d.region(35));
    }

    @Test
    public void handDealsDiscardsAndEndsWhenTheWallRunsOut() {
        toBets();
        d.tap(29).until(() -> d.game.preHandStep == 35, 300).tap(29).until(() -> d.game.dealState == 100, 30);   // the wall opens
        d.until(() -> d.game.screenId == 50, 100).until(() -> d.game.dealState == 25 && d.game.effectCount > 0, 5);   // tiles fly
        int wall = MahjongEngine.wallRemaining, dealer = MahjongEngine.dealerSeat, flowers = 0;
        d.until(() -> d.game.units[dealer].state == 30, 300);
        assertTrue(d.game.upperEnd - d.game.upperStart + d.game.lowerEnd - d.game.lowerStart < 28);   // the wall went
        for (int s = 0; s < 4; s++) {
            DiscardState h = MahjongEngine.players[s];
            assertEquals(s == dealer ? 17 : 16, h.tileCount);
            for (int i = 0; i < h.tileCount; i++) assertTrue(h.tiles[i] < 41);
            flowers += h.flowerCount;
        }
        assertEquals(65 + flowers, wall - MahjongEngine.wallRemaining);   // each flower replaced from the wall
        playUntil(this::myDiscard);
        DiscardState me = MahjongEngine.players[0];
        ButtonRegion hand = d.region(36);
        float y = hand.y + hand.height / 2f, w = d.game.units[0].tileWidth;
        send(MotionEvent.ACTION_DOWN, hand.x + w / 2, y);
        assertEquals(0, me.cursor);
        send(MotionEvent.ACTION_MOVE, hand.x + 5.5f * w, y);
        assertEquals(5, me.cursor);
        int tile = me.tiles[5];
        send(MotionEvent.ACTION_UP, hand.x + 5.5f * w, y);
        assertEquals(16, me.tileCount);
        assertEquals(tile, MahjongEngine.discardPile[MahjongEngine.discardTop - 1]);
        MahjongEngine.wallRemaining = 8;   // a short wall, so that it runs out in a few turns
        int seen = 0;
        for (int i = 0; i < 3000 && d.game.screenId == 50; i++) {
            if (d.game.currentSeat > 0 && d.game.units[d.game.currentSeat].state == 50) seen |= 1 << d.game.currentSeat;
            d.play(1);
        }
        assertEquals(14, seen);   // every computer seat discarded
        assertEquals(100, d.game.screenId);
        assertEquals(1, d.game.resultKind);
    }

    @Test
    public void claimsPassChiThroughThePickerPonAndTing() {
        toPlay();
        int[] both = {3, 4, 5, 5, 5, 6, 6, 6, 11, 12, 13, 21, 22, 23, 31, 31};   // 5: chi 345 or 456, pon, kan, win
        offerFive(both);
        for (int id : new int[] {7, 8, 9, 11, 12}) assertNotNull(d.region(id));
        assertNull(d.region(10));
        d.tap(12);
        playUntil(() -> MahjongEngine.players[0].tileCount == 17);   // passed: drew instead
        assertEquals(0, MahjongEngine.players[0].meldCount);
        offerFive(both);
        d.tap(7).until(() -> d.region(30) != null && d.game.units[0].state == 46, 10).tap(30);
        d.until(() -> GameRenderer.panelDrawer.text != null, 30);
        assertTrue(GameRenderer.panelDrawer.text, GameRenderer.panelDrawer.text.contains("\u5403"));   // the discarder speaks of the chi
        playUntil(this::myDiscard);
        DiscardState me = MahjongEngine.players[0];
        assertEquals(1, me.meldCount);
        assertEquals(3, me.meldTypes[0]);   // chi from the second row: 4 5 6
        assertEquals(4, me.meldTiles[0]);
        offerFive(5, 5, 11, 12, 13, 21, 22, 23, 31, 31, 31, 35, 35, 36, 36, 37);
        d.tap(8);
        playUntil(this::myDiscard);
        assertEquals(2, me.meldTypes[0]);   // pon
        assertEquals(5, me.meldTiles[0]);
        ButtonRegion hand = d.region(36);
        d.touch(hand.x + 13.5f * d.game.units[0].tileWidth, hand.y + hand.height / 2f);   // 37: ting on 35 and 36
        d.until(() -> d.region(10) != null, 60).tap(10).frames(1);
        assertTrue((me.flags & 0x200000) != 0);
    }

    @Test
    public void kanPickerAndWinByTheHuman() {
        toPlay();
        playUntil(() -> d.game.currentSeat == 0 && d.game.units[0].state == 30 && d.game.menu.type == 1);
        // play does not reach three quads in reasonable frames: the hand and the drawn tile are set
        hand(0, new int[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 11, 13, 15, 17});
        MahjongEngine.wall[MahjongEngine.wallIndex] = 31;
        MahjongEngine.wall[MahjongEngine.wallIndex + 1] = 32;   // the kan's replacement keeps two quads to choose from
        playUntil(() -> d.game.units[0].state == 45);
        d.tap(9).until(() -> d.game.units[0].state == 47, 10);
        assertEquals(d.state(), 3, d.input.regionCount);   // one row a quad
        assertNotNull(d.region(29));
        d.tap(30);
        DiscardState me = MahjongEngine.players[0];
        playUntil(() -> me.meldCount == 1);
        assertEquals(0, me.meldTypes[0]);   // concealed kan of the second row's tile
        assertEquals(2, me.meldTiles[0]);
        // the replacement draw offers the two quads left: the picker waits for a choice again
        playUntil(() -> d.game.units[0].state == 45);
        d.tap(9).until(() -> d.game.units[0].state == 47, 10).frames(5);
        assertEquals(d.state(), 2, d.input.regionCount);
        assertEquals(47, d.game.units[0].state);
        offerFive(3, 4, 11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26, 7, 7);   // waits on 2 and 5
        d.tap(11).until(() -> d.game.screenId == 100, 300);
        assertTrue((me.flags & 0x1000000) != 0);
        assertTrue(me.payment > 0);
    }

    void freeGame() {
        d = new GameDriver();
        d.frames(40).tap(30).tap(30).until(() -> d.game.opponentSelectStep == 20, 300);
    }

    void pick(int... ids) {
        for (int id : ids) d.tap(id).tap(id);
    }

    void toBets() {
        freeGame();
        pick(30, 32, 35);
        d.tap(29).until(() -> d.game.screenId == 30, 200).frames(12);
    }

    void toPlay() {
        toBets();
        d.tap(29).until(() -> d.game.preHandStep == 35, 300).tap(29).until(() -> d.game.screenId == 50, 300);
    }

    boolean myDiscard() {
        return d.game.currentSeat == 0 && d.game.units[0].state == 40 && d.region(36) != null;
    }

    void playUntil(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) d.play(1);
        assertTrue(d.state(), done.getAsBoolean());
    }

    /** Plays on to seat 3's draw, then sets the hands so that seat 3 draws and discards a 5 to the human. */
    void offerFive(int... mine) {
        playUntil(() -> d.game.currentSeat == 3 && d.game.units[3].state == 30 && d.game.menu.type == 1);
        // play does not reach a given claim in reasonable frames: the hands and the drawn tile are set
        int[] junk = {11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 32, 33, 34, 35, 36};
        hand(0, mine);
        hand(1, junk);
        hand(2, junk);
        hand(3, new int[] {11, 11, 31, 31, 32, 32, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37});
        MahjongEngine.wall[MahjongEngine.wallIndex] = 5;
        playUntil(() -> d.game.currentSeat == 0 && d.game.units[0].state == 45);
    }

    static void hand(int seat, int[] tiles) {
        DiscardState h = MahjongEngine.players[seat];
        h.tileCount = tiles.length;
        for (int i = 0; i < tiles.length; i++) h.tiles[i] = (byte) tiles[i];
        h.meldCount = h.flags = 0;
    }

    /** A touch event at a logical point, then a frame. */
    void send(int action, float x, float y) {
        int[] at = new int[2];
        d.activity.findViewById(android.R.id.content).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        d.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                (x - ScreenInfo.originX) / ScreenInfo.scaleX + at[0], (y - ScreenInfo.originY) / ScreenInfo.scaleY + at[1], 0));
        d.frames(1);
    }
}
