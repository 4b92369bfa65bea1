package data;

import static org.junit.Assert.*;

import app.game.DialogBox;
import app.game.MatchState;
import assets.AssetPath;
import engine.InputState;
import org.junit.Test;

/** misc.dat, ACT.bin and text.txt read the way the renderer reads them, and what the seats need of each. */
public class GameDataTest {
    static final byte[] D = InputState.loadResource("/misc.dat");

    static int table(int slot) {
        return InputState.readShort(slot, D);
    }

    static int count(int t) {
        return D[t + 2] & 0xff;
    }

    @Test
    public void actorsReachProfilesStatsAndLevels() {
        int e = table(2);
        for (int i = 0; i < count(e); i++) {
            assertEquals(1, InputState.readShort(e + 3 + 14 * i, D));
            assertTrue(InputState.toUnsigned(InputState.readShort(e + 5 + 14 * i, D)) > 0);
        }
        int a = table(6), p = table(8), s = table(10);
        assertEquals(8, count(a));
        for (int i = 0; i < 8; i++) {
            int row = a + 3 + 9 * i + 2;
            assertEquals(i + 1, D[row]);
            assertEquals(i == 0 ? 1 : 2, InputState.readShort(row + 5, D));
            int pr = p + 3 + 10 * D[row + 1] + 2, weights = 0;
            assertTrue(D[row + 1] <= count(p));
            for (int k = 0; k < 4; k++) {
                weights += D[pr + 2 + 2 * k];
                assertTrue(D[pr + 3 + 2 * k] <= count(s));
            }
            assertTrue(weights > 0);
        }
    }

    @Test
    public void everyActorAnimatesAndSpeaks() {
        AssetPath.actData = InputState.loadResource("/ACT.bin");
        DialogBox d = new DialogBox();
        for (int id = 1; id <= 8; id++) {
            d.resourceId = D[table(6) + 3 + 9 * (id - 1) + 6];
            for (int f : new int[] {0, 2, 6, 12, 13, 14, 15, 21}) {
                d.frame = f;
                d.imageId = 0;
                AssetPath.update(d);
                assertTrue(d.imageId > 0);
            }
            for (int n : id == 1 ? new int[] {6, 7} : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}) {
                assertNotNull(MatchState.getText((id - 1) * 20 + 512 + n));
            }
        }
        d.frame = 2;
        AssetPath.reset(d);
        AssetPath.update(d);
        int talking = d.srcX;
        for (int i = 0; i < 6; i++) AssetPath.update(d);
        assertNotEquals(talking, d.srcX);
        AssetPath.reset(d);
        AssetPath.update(d);
        assertEquals(talking, d.srcX);
        assertTrue(MatchState.getText(4).contains("%N"));
        assertNotNull(MatchState.getText(2));
        assertNotNull(MatchState.getText(6));
    }
}
