import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Plays free play in MicroEmulator: the mode and level list, then a level's board. */
public class FreePlayTest {
    /**
     * These are the key codes the emulator delivers: negative ones for directions and soft keys,
     * and 42 for the '*' character.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, LEFT_SOFT = -6;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static int get(String field) throws Exception {
        return ((Integer) EmulatorHost.get("GameScreen", field)).intValue();
    }

    static int[] board() throws Exception {
        return (int[]) EmulatorHost.get("GameScreen", "boardCells");
    }

    // Main menu, Free play, the mode's tab, its first level; past the intro, goal and tips.
    static void toPlay(int mode) throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(1);
        GameTest.ready(2096);
        for (int i = 0; i < mode; i++) {
            // Each RIGHT moves one tab, so mode tabs from the first. The 400 ms lets the list take
            // each key before the next.
            EmulatorHost.key(RIGHT, 400);
        }
        // Checks that every tab key landed before the level is opened.
        assertEquals(mode, get("gameMode"));
        EmulatorHost.key(FIRE, 500);
        intoPlay();
    }

    // From the stage intro past the goal box into play.
    static void intoPlay() throws Exception {
        toGoal();
        AdventureTest.fireUntil(2002, 20);
    }

    // From the stage intro (which gives way to the goal box after 3 s) to the goal box, set up.
    static void toGoal() throws Exception {
        GameTest.ready(2001);
        EmulatorHost.key(FIRE, 500);
        GameTest.ready(2006);
    }

    // Size of the one-colour group of plain pieces at the cell.
    static int group(int[] b, int cell, boolean[] seen) {
        // The colour is in the low 16 bits. Cells of -1 are empty, and values of 16 or more join
        // no group.
        int v = b[cell] & 0xffff;
        if (b[cell] == -1 || v >= 16 || seen[cell]) {
            return 0;
        }
        // Marking the cell before recursing means each cell counts once, even where paths meet.
        seen[cell] = true;
        int n = 1;
        // The board is 8 cells wide. Left and right are dropped at columns 0 and 7, so a row end
        // never joins the next row: cell 8 has no left neighbour 7. Up and down are bounded at
        // 224.
        int[] next = {cell % 8 > 0 ? cell - 1 : -1, cell % 8 < 7 ? cell + 1 : -1, cell - 8, cell + 8};
        for (int k = 0; k < 4; k++) {
            int d = next[k];
            if (d >= 0 && d < b.length && b[d] != -1 && (b[d] & 0xffff) == v) {
                n += group(b, d, seen);
            }
        }
        return n;
    }

    // Moves the cursor onto a cell whose group is big (3 or more) or too small to clear: the
    // board is random, and may hold no single piece.
    static void cursorOnGroup(boolean big) throws Exception {
        int[] b = board();
        int cell = -1;
        for (int c = 0; c < b.length && cell < 0; c++) {
            // A fresh seen array for each cell gives that cell's whole group. The loop stops at
            // the first cell that matches.
            int n = group(b, c, new boolean[b.length]);
            cell = (big ? n >= 3 : n > 0 && n < 3) ? c : -1;
        }
        assertTrue("a group to fire at", cell >= 0);
        // The row is cell / 8 and the column cell % 8. The cursor is re-read after each step, with
        // at most 12 and 9 steps.
        for (int i = 0; i < 12 && get("cursorY") != cell / 8; i++) {
            EmulatorHost.key(get("cursorY") < cell / 8 ? DOWN : UP, 150);
        }
        for (int i = 0; i < 9 && get("cursorCol") != cell % 8; i++) {
            EmulatorHost.key(get("cursorCol") < cell % 8 ? RIGHT : LEFT, 150);
        }
        assertEquals(cell, get("cursorY") * 8 + get("cursorCol"));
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
        assertTrue(get("roundScore") >= 90);
    }

    @Test
    public void aGroupOfFewerThanThreeDoesNotClear() throws Exception {
        toPlay(0);
        cursorOnGroup(false);
        EmulatorHost.key(FIRE, 1200);
        assertEquals(24, pieces());
        assertEquals(0, get("roundScore"));
    }

    @Test
    public void starBringsTheNextRow() throws Exception {
        toPlay(0);
        EmulatorHost.key(STAR, 600);
        // One '*' adds a row of 8, so 24 pieces become 32, and pendingMoves drops by one, from 30
        // to 29.
        assertEquals(32, pieces());
        assertEquals(29, get("pendingMoves"));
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

    // Leaves only a group of three at the bottom left and the given pieces, none beside one of its
    // colour, then clears the group: no group is left.
    static void cleanUpLeaving(int left) throws Exception {
        int[] b = board();
        int n = b.length;
        for (int c = 0; c < n; c++) {
            // Only the bottom row's first three cells get colour 0. With 64 cells those are 56, 57
            // and 58.
            b[c] = c >= n - 8 && c < n - 5 ? 0 : -1;
        }
        for (int i = 0; i < left; i++) {
            // Fills from the bottom right, 5 to a row, then one row up: i 0 is cell 63, i 4 is 59
            // and i 5 is 55.
            int cell = n - 1 - i / 5 * 8 - i % 5;
            // Colours 1 and 2 alternate like a chessboard, so no two extras touch, and none is
            // colour 0, the group's colour.
            b[cell] = 1 + (cell / 8 + cell % 8) % 2;
        }
        ResultsTest.set("boardSize", 3 + left);
        // The extras make groups of 1, so the scan stops at cell 56, the group of three.
        cursorOnGroup(true);
        EmulatorHost.key(FIRE, 1200);
    }

    @Test
    public void cleanUpIsWonWithNoMorePiecesLeftThanItsGoalAndLostAbove() throws Exception {
        toPlay(2);
        // The first level may leave 10.
        cleanUpLeaving(11);
        GameTest.waitFor(2004);
        assertEquals("the next level opens either way", 1, ((int[]) EmulatorHost.get("GameScreen", "gateTable"))[2]);
        AdventureTest.fireUntil(2005, 6);
        AdventureTest.fireUntil(2001, 6);
        intoPlay();
        // Ten left is within the goal, so this run is won.
        cleanUpLeaving(10);
        GameTest.waitFor(2003);
        assertEquals(10, get("boardSize"));
    }

    // Wins Classic's first level: its last row is made the next one, so '*' brings it in.
    static void winFirstLevel() throws Exception {
        toPlay(0);
        // With one move left, a single '*' brings the last row in.
        ResultsTest.set("pendingMoves", 1);
        for (int i = 0; i < 60 && GameTest.screen() != 2003; i++) {
            // In play (2002), '*' is pressed. On any other screen, FIRE moves on.
            GameTest.keyOn(GameTest.screen(), GameTest.screen() == 2002 ? STAR : FIRE, 400);
        }
        assertEquals(2003, GameTest.screen());
    }

    static int colInt(byte[] col, int at) {
        // Reads a big-endian int. Each & 255 stops sign extension: bytes 0, 0, 0, 1 give 1, and
        // 255, 0, 0, 0 give 0xff000000.
        return (col[at] & 255) << 24 | (col[at + 1] & 255) << 16 | (col[at + 2] & 255) << 8 | col[at + 3] & 255;
    }

    @Test
    public void bringingInEveryRowWinsAndOpensTheNextLevelOnly() throws Exception {
        winFirstLevel();
        assertEquals(1, ((int[]) EmulatorHost.get("GameScreen", "gateTable"))[0]);
        byte[] col = EmulatorHost.record("col");
        assertEquals(1, col[157]);
        assertEquals(get("roundScore"), ((int[]) EmulatorHost.get("GameScreen", "bestScores"))[0]);
        // The adventure's first room stays as new: no node cleared, only its first path open.
        assertEquals(0, colInt(col, 24));
        assertEquals(1, colInt(col, 80));
    }

    @Test
    public void theNextLevelsGoalBoxHasItsOwnTitleClosesAsPlayStartsAndUpDownMoveTheCursor() throws Exception {
        winFirstLevel();
        ResultsTest.tally();
        AdventureTest.fireUntil(2001, 20);
        toGoal();
        EmulatorHost.sleep(1500);
        // The goal box is open with no tally run in it, so it is drawn with its "Goal" title.
        assertEquals(0, ((int[]) EmulatorHost.get("GameScreen", "dialog"))[9]);
        assertEquals(Boolean.FALSE, EmulatorHost.get("GameScreen", "resultsStarted"));
        assertTrue(get("resultsMode") != 3);
        AdventureTest.fireUntil(2002, 20);
        EmulatorHost.sleep(500);
        assertEquals(-1, ((int[]) EmulatorHost.get("GameScreen", "dialog"))[9]);
        EmulatorHost.key(DOWN, 300);
        assertEquals(1, get("cursorY"));
        EmulatorHost.key(UP, 300);
        assertEquals(0, get("cursorY"));
    }

    @Test
    public void tryAgainGivesAPlayableBoardWithAllItsRows() throws Exception {
        toPlay(0);
        // Presses '*' until play leaves screen 2002, at most 12 times.
        for (int i = 0; i < 12 && GameTest.screen() == 2002; i++) {
            EmulatorHost.key(STAR, 400);
        }
        GameTest.waitFor(2004);
        AdventureTest.fireUntil(2005, 6);
        AdventureTest.fireUntil(2001, 6);
        intoPlay();
        assertEquals(30, get("pendingMoves"));
        cursorOnGroup(true);
        int before = pieces();
        EmulatorHost.key(FIRE, 1200);
        assertTrue(pieces() <= before - 3);
    }

    @Test
    public void undoInCleanUpBringsBackTheBoardAndTheScore() throws Exception {
        toPlay(2);
        cursorOnGroup(true);
        EmulatorHost.key(FIRE, 1200);
        assertTrue(get("roundScore") > 0);
        EmulatorHost.key(LEFT_SOFT, 600);
        assertEquals(64, pieces());
        assertEquals(0, get("roundScore"));
    }

    @Test
    public void theCursorMarkerIsDrawnOnTheCursorsCell() throws Exception {
        toPlay(0);
        EmulatorHost.key(DOWN, 200);
        EmulatorHost.key(DOWN, 200);
        EmulatorHost.key(RIGHT, 200);
        EmulatorHost.key(RIGHT, 200);
        EmulatorHost.key(RIGHT, 600);
        int[] screen = ResultsTest.wholeFrame();
        // The marker (image 644, a white 27x26 frame) lies around cell column 3, row 2.
        int left = 20 + 3 * 25 - 6, top = get("boardTop") + 2 * 24 - 6, white = 0;
        // Cells are 25 wide and 24 high from x 20. Column 3 starts at x 95, so the 37 x 36 box
        // starts 6 pixels before it, at 89.
        for (int y = top; y < top + 36; y++) {
            for (int x = left; x < left + 37; x++) {
                white += (screen[y * 240 + x] & 0xffffff) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue("the marker's frame around the cell", white > 150);
    }

    @Test
    public void theCursorRisesWithThePiecesOnlyWhenItFollowsThem() throws Exception {
        toPlay(0);
        cursorOnGroup(true);
        int row = get("cursorY");
        EmulatorHost.key(STAR, 600);
        assertEquals(row, get("cursorY"));
        ((byte[]) EmulatorHost.get("GameScreen", "flags"))[2] = 1;
        // With flags[2] at 1, the same '*' lifts the cursor one row.
        EmulatorHost.key(STAR, 600);
        assertEquals(row - 1, get("cursorY"));
    }
}
