import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Plays free play in MicroEmulator: the mode and level list, then a level's board. */
public class FreePlayTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static int get(String field) throws Exception {
        return ((Integer) EmulatorHost.get("GameScreen", field)).intValue();
    }

    static int[] board() throws Exception {
        return (int[]) EmulatorHost.get("GameScreen", "blinkCells");
    }

    // Main menu, Free play, the mode's tab, its first level; past the intro, goal and tips.
    static void toPlay(int mode) throws Exception {
        GameTest.toMainMenu(-6);
        GameTest.choose(1);
        GameTest.waitFor(2096);
        for (int i = 0; i < mode; i++) {
            EmulatorHost.key(RIGHT, 400);
        }
        assertEquals(mode, get("gameMode"));
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2001);
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2006);
        for (int i = 0; i < 20 && GameTest.screen() != 2002; i++) {
            EmulatorHost.key(FIRE, 400);
        }
        GameTest.waitFor(2002);
    }

    // Size of the one-colour group of plain pieces at the cell.
    static int group(int[] b, int cell, boolean[] seen) {
        int v = b[cell] & 0xffff;
        if (b[cell] == -1 || v >= 16 || seen[cell]) {
            return 0;
        }
        seen[cell] = true;
        int n = 1;
        int[] next = {cell % 8 > 0 ? cell - 1 : -1, cell % 8 < 7 ? cell + 1 : -1, cell - 8, cell + 8};
        for (int k = 0; k < 4; k++) {
            int d = next[k];
            if (d >= 0 && d < b.length && b[d] != -1 && (b[d] & 0xffff) == v) {
                n += group(b, d, seen);
            }
        }
        return n;
    }

    // Moves the cursor onto a cell whose group is big (3 or more) or a single piece.
    static void cursorOnGroup(boolean big) throws Exception {
        int[] b = board();
        int cell = -1;
        for (int c = 0; c < b.length && cell < 0; c++) {
            int n = group(b, c, new boolean[b.length]);
            cell = (big ? n >= 3 : n == 1) ? c : -1;
        }
        assertTrue("a group to fire at", cell >= 0);
        for (int i = 0; i < 12 && get("cursorY") != cell / 8; i++) {
            EmulatorHost.key(get("cursorY") < cell / 8 ? DOWN : UP, 150);
        }
        for (int i = 0; i < 9 && get("cursorX2") != cell % 8; i++) {
            EmulatorHost.key(get("cursorX2") < cell % 8 ? RIGHT : LEFT, 150);
        }
        assertEquals(cell, get("cursorY") * 8 + get("cursorX2"));
    }

    static int pieces() throws Exception {
        int n = 0;
        int[] b = board();
        for (int c = 0; c < b.length; c++) {
            n += b[c] != -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aModeTabOnTheListStartsThatMode() throws Exception {
        toPlay(3);
        assertEquals(1, get("playType"));
        assertEquals(24, pieces());
    }

    @Test
    public void clearingAGroupOfThreeScores() throws Exception {
        toPlay(0);
        cursorOnGroup(true);
        int before = pieces();
        EmulatorHost.key(FIRE, 1200);
        assertTrue(pieces() <= before - 3);
        assertTrue(get("baseTimer") >= 90);
    }

    @Test
    public void aSinglePieceDoesNotClear() throws Exception {
        toPlay(0);
        cursorOnGroup(false);
        EmulatorHost.key(FIRE, 1200);
        assertEquals(24, pieces());
        assertEquals(0, get("baseTimer"));
    }

    @Test
    public void starBringsTheNextRow() throws Exception {
        toPlay(0);
        EmulatorHost.key(STAR, 600);
        assertEquals(32, pieces());
        assertEquals(29, get("pendingMoves"));
    }

    @Test
    public void rowsReachingTheTopLoseTheLevel() throws Exception {
        toPlay(0);
        for (int i = 0; i < 12 && GameTest.screen() == 2002; i++) {
            EmulatorHost.key(STAR, 400);
        }
        GameTest.waitFor(2004);
    }

    @Test
    public void cleanUpCountsThePiecesLeft() throws Exception {
        toPlay(2);
        assertEquals(64, get("boardSize"));
        cursorOnGroup(true);
        EmulatorHost.key(FIRE, 1200);
        assertEquals(pieces(), get("boardSize"));
        assertTrue(pieces() < 64);
    }

    @Test
    public void bringingInEveryRowWinsAndOpensTheNextLevel() throws Exception {
        toPlay(0);
        // The level's last row is made the next one, so '*' brings it in and wins.
        java.lang.reflect.Field rows = EmulatorHost.loader().loadClass("GameScreen").getDeclaredField("pendingMoves");
        rows.setAccessible(true);
        rows.setInt(null, 1);
        for (int i = 0; i < 60 && GameTest.screen() != 2003; i++) {
            EmulatorHost.key(GameTest.screen() == 2002 ? STAR : FIRE, 400);
        }
        assertEquals(2003, GameTest.screen());
        assertEquals(1, ((int[]) EmulatorHost.get("GameScreen", "gateTable"))[0]);
        assertEquals(1, EmulatorHost.record("col")[157]);
        assertEquals(get("baseTimer"), ((int[]) EmulatorHost.get("GameScreen", "bestScores"))[0]);
    }
}
