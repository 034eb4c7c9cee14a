import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Plays free play in MicroEmulator: the level list, a level's board, its end. */
public class FreePlayTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object get(String field) throws Exception {
        return EmulatorHost.get("GameScreen", field);
    }

    static int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    // From the main menu to the board of the first level of the mode, past the tips.
    static void toPlay(int mode) throws Exception {
        GameTest.toMainMenu(-6);
        GameTest.choose(1);
        GameTest.waitFor(2096);
        for (int i = 0; i < mode; i++) {
            EmulatorHost.key(RIGHT, 400);
        }
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2001);
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2006);
        EmulatorHost.key(FIRE, 500);
        for (int i = 0; i < 20 && GameTest.screen() != 2002; i++) {
            EmulatorHost.key(FIRE, 400);
        }
        assertEquals(2002, GameTest.screen());
    }

    // Size of the one-colour group at the cell (0 when the cell holds no plain piece).
    static int group(int[] b, int cell, boolean[] seen) {
        int v = b[cell] & 0xffff;
        if (b[cell] == -1 || v >= 16) {
            return 0;
        }
        int n = 0;
        int[] todo = new int[80];
        int top = 0;
        todo[top++] = cell;
        seen[cell] = true;
        while (top > 0) {
            int c = todo[--top];
            n++;
            int[] next = {c % 8 > 0 ? c - 1 : -1, c % 8 < 7 ? c + 1 : -1, c - 8, c + 8};
            for (int k = 0; k < 4; k++) {
                int d = next[k];
                if (d >= 0 && d < b.length && !seen[d] && b[d] != -1 && (b[d] & 0xffff) == v) {
                    seen[d] = true;
                    todo[top++] = d;
                }
            }
        }
        return n;
    }

    // The first cell whose group is big (3 or more) or small (1), or -1.
    static int findGroup(boolean big) throws Exception {
        int[] b = (int[]) get("blinkCells");
        for (int c = 0; c < b.length; c++) {
            int n = group(b, c, new boolean[b.length]);
            if (big ? n >= 3 : n == 1) {
                return c;
            }
        }
        return -1;
    }

    static void moveTo(int cell) throws Exception {
        for (int i = 0; i < 12 && getInt("cursorY") != cell / 8; i++) {
            EmulatorHost.key(getInt("cursorY") < cell / 8 ? DOWN : UP, 150);
        }
        for (int i = 0; i < 9 && getInt("cursorX2") != cell % 8; i++) {
            EmulatorHost.key(getInt("cursorX2") < cell % 8 ? RIGHT : LEFT, 150);
        }
    }

    static int pieces() throws Exception {
        int[] b = (int[]) get("blinkCells");
        int n = 0;
        for (int c = 0; c < b.length; c++) {
            n += b[c] != -1 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void explore() throws Exception {
        int mode = Integer.getInteger("mode", 0).intValue();
        toPlay(mode);
        System.out.println("mode " + get("gameMode") + " playType " + get("playType") + " level " + get("levelIndex2"));
        dump();
        for (int k = 0; k < 4; k++) {
            int c = findGroup(true);
            int before = pieces();
            if (c < 0) { System.out.println("no group"); break; }
            moveTo(c);
            EmulatorHost.key(FIRE, 1200);
            System.out.println("fired at " + c + " pieces " + before + " -> " + pieces() + " score " + get("baseTimer"));
        }
        EmulatorHost.savePng("/tmp/fp-dbg/m" + mode + "a.png");
        dump();
        EmulatorHost.sleep(5000);
        dump();
        EmulatorHost.key(-7, 800);
        EmulatorHost.savePng("/tmp/fp-dbg/m" + mode + "b.png");
        dump();
    }

    static void dump() throws Exception {
        String[] f = {"pendingMoves", "ending", "gameOver", "levelResult", "countA", "dropThreshold", "handCount", "weatherActive", "cameraShift", "dropLimit", "blocked", "canMove", "flagD", "cursorX2", "cursorY", "boardSize", "animStep2", "blinkTimer"};
        StringBuffer b = new StringBuffer("scr " + GameTest.screen());
        for (int i = 0; i < f.length; i++) b.append(" " + f[i] + "=" + get(f[i]));
        System.out.println(b);
    }
}
