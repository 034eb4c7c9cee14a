import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Plays the game in MicroEmulator as a player would: GameMidlet started by the host, keys pressed. */
public class GameTest {
    static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6;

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
        // The entries are drawn as bars, the top one in the selected bar's colours (images 38
        // and 36, f0a020 and 2a70b8, as the phone's 16-bit colours show them).
        int[] pixels = EmulatorHost.screen();
        int selected = -1, plain = -1;
        for (int i = pixels.length - 1; i >= 0; i--) {
            selected = (pixels[i] & 0xffffff) == 0xf7a221 ? i / 240 : selected;
            plain = (pixels[i] & 0xffffff) == 0x2971bd ? i / 240 : plain;
        }
        assertTrue("the first entry's bar is the selected one", selected >= 0 && selected < plain);
    }
}
