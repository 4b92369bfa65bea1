/*
 * Starts a story game through the driver, then checks the level table, the text parts and the four
 * seated actors against it. A second test loads ACT.bin directly and steps one DialogBox's
 * animation forward and back through AssetPath.
 */
package data;

import static org.junit.Assert.*;

import app.game.Actor;
import app.game.DialogBox;
import app.game.GameDriver;
import app.game.MatchState;
import assets.AssetPath;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** misc.dat's tables as the renderer's constructor and loadStage read them, with ACT.bin and the texts. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

    @Test
    public void constructorAndStageReadTheLevelsActorsAndTexts() {
        GameDriver d = new GameDriver().frames(40).tap(29).tap(29).frames(60);
        assertEquals(10, GameData.levelCount);
        for (int[] level : GameData.levels) {
            assertTrue(level[0] > 0 && level[1] > 0 && level[2] > 0);
        }
        assertEquals(4, GameData.textParts.length);
        // Only level 0's first three values are compared, against the game's starting bets; the
        // other three are copied from the level itself.
        assertArrayEquals(GameData.levels[0], new int[] { d.game.bets[0], d.game.bets[1], d.game.bets[2],
                GameData.levels[0][3], GameData.levels[0][4], GameData.levels[0][5] });
        // the story game's first level seats the player (flag 1) and three computer actors (flag 2)
        assertEquals(8, d.game.actorCount);
        for (int i = 0; i < 4; i++) {
            Actor a = d.game.units[i].actor;
            assertEquals(i + 1, a.id);
            assertEquals(i == 0 ? 1 : 2, a.flags & 3);
            assertEquals(i != 0, d.game.units[i].profile.isComputer);
            assertTrue(a.mainAnim.imageId > 0 && a.overlayAnim.imageId > 0);
            // Each actor's texts lie 20 entries apart from 512, and this reads entry 6: actor 1
            // gives 518 and actor 4 gives 578.
            assertNotNull(MatchState.getText((a.id - 1) * 20 + 512 + 6));
        }
    }

    @Test
    public void animationsAdvanceAndRewind() {
        AssetPath.actData = engine.InputState.loadResource("/ACT.bin");
        DialogBox d = new DialogBox();
        d.resourceId = 12;
        d.frame = 2;
        AssetPath.update(d);
        int talking = d.srcX;
        for (int i = 0; i < 6; i++) AssetPath.update(d);
        // After six more updates the source x must have moved away from frame 2's value.
        assertNotEquals(talking, d.srcX);
        AssetPath.reset(d);
        AssetPath.update(d);
        // After reset, a single update gives frame 2's x again.
        assertEquals(talking, d.srcX);
    }
}
