import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Plays the game in MicroEmulator as a player would: GameMidlet started by the host, keys pressed. */
public class GameTest {
    static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    // The screen on top of the game's screen stack, -1 while the game is still starting.
    static int screen() throws Exception {
        int[] stack = (int[]) EmulatorHost.get("GameScreen", "sceneObjectList");
        int size = (Integer) EmulatorHost.get("GameScreen", "screenStackSize");
        return stack == null || size < 1 ? -1 : stack[size - 1];
    }

    // Waits up to 15 s for the screen, so the test does not depend on the machine's speed.
    static void waitFor(int wanted) throws Exception {
        for (int i = 0; i < 300 && screen() != wanted; i++) {
            EmulatorHost.sleep(50);
        }
        assertEquals(wanted, screen());
    }

    // Answers the first-launch question, then leaves the splash and the title for the main menu.
    static void toMainMenu(int answer) throws Exception {
        EmulatorHost.start("GameMidlet");
        waitFor(7);
        EmulatorHost.key(answer, 300);
        waitFor(0);
        EmulatorHost.key(FIRE, 300);
        waitFor(1000);
        EmulatorHost.key(FIRE, 300);
        waitFor(2000);
    }

    // Moves down the shown menu list to the entry and chooses it.
    static void choose(int entry) throws Exception {
        int[] items = (int[]) EmulatorHost.get("GameScreen", "menuItems");
        for (int i = 0; items[(Integer) EmulatorHost.get("GameScreen", "selectedItem")] != entry && i < 9; i++) {
            EmulatorHost.key(DOWN, 200);
        }
        EmulatorHost.key(FIRE, 400);
    }

    @Test
    public void startReachesTheMainMenuAndSavesTheOptions() throws Exception {
        toMainMenu(LEFT_SOFT);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, EmulatorHost.record("ropt"));
        int[] items = (int[]) EmulatorHost.get("GameScreen", "menuItems");
        assertEquals(0, items[0]);
        assertEquals(1, items[1]);
        int[] pixels = EmulatorHost.screen();
        int colours = 0;
        for (int i = 1; i < pixels.length; i++) {
            colours += pixels[i] != pixels[i - 1] ? 1 : 0;
        }
        assertTrue("the menu is drawn", colours > 100);
    }

    @Test
    public void noOnTheQuestionLeavesTheSoundOff() throws Exception {
        toMainMenu(RIGHT_SOFT);
        assertEquals(0, EmulatorHost.record("ropt")[0]);
    }

    @Test
    public void anOptionEntrySwitchesAndSavesItsByte() throws Exception {
        toMainMenu(LEFT_SOFT);
        choose(4);
        assertEquals(1, EmulatorHost.get("GameScreen", "headerIndex"));
        choose(11);
        assertEquals(1, EmulatorHost.record("ropt")[2]);
        choose(11);
        assertEquals(0, EmulatorHost.record("ropt")[2]);
    }

    @Test
    public void freePlayStartsALevelOnTheBoard() throws Exception {
        toMainMenu(LEFT_SOFT);
        choose(1);
        waitFor(2096);
        EmulatorHost.key(FIRE, 500);
        waitFor(2001);
        EmulatorHost.key(FIRE, 500);
        waitFor(2006);
        EmulatorHost.key(FIRE, 1000);
        // Play runs under the one-time tips that open over it; its starting rows are in.
        assertEquals(2002, ((int[]) EmulatorHost.get("GameScreen", "sceneObjectList"))[1]);
        int filled = 0;
        for (int cell : (int[]) EmulatorHost.get("GameScreen", "blinkCells")) {
            filled += cell >= 0 ? 1 : 0;
        }
        assertTrue(filled >= 24);
    }

    @Test
    public void adventureOpensTheWorldMap() throws Exception {
        toMainMenu(LEFT_SOFT);
        choose(0);
        for (int i = 0; i < 300 && screen() != 2101 && screen() != 2149; i++) {
            EmulatorHost.sleep(50);
        }
        assertEquals(2101, ((int[]) EmulatorHost.get("GameScreen", "sceneObjectList"))[0]);
    }
}
