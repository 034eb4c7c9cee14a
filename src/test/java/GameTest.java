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
        int[] stack = (int[]) EmulatorHost.get("GameScreen", "screenStack");
        int size = (Integer) EmulatorHost.get("GameScreen", "screenStackSize");
        // A null stack or a size below 1 reads as -1. Otherwise the top is the last used slot.
        return stack == null || size < 1 ? -1 : stack[size - 1];
    }

    // Waits up to 15 s for the screen, so the test does not depend on the machine's speed.
    static void waitFor(int wanted) throws Exception {
        // 300 polls of 50 ms give the 15 s.
        for (int i = 0; i < 300 && screen() != wanted; i++) {
            EmulatorHost.sleep(50);
        }
        assertEquals(wanted, screen());
    }

    // A screen is set up once tick has cleared screenChanged after its first frame: a key pressed
    // while it sets itself up is lost, as is one while a box opens or closes (handleAction). Screens 7
    // and 2 never clear screenChanged, so waitFor does not wait on it.
    static boolean isReady(int wanted) throws Exception {
        int[] box = (int[]) EmulatorHost.get("GameScreen", "dialog");
        // (short) keeps the low 16 bits and >> 16 the high ones. Either one nonzero in its box
        // state means the box is still moving.
        boolean moving = box[9] == 1 && (short) box[10] != 0 || box[9] == 0 && box[10] >> 16 != 0;
        return screen() == wanted && !moving && !((Boolean) EmulatorHost.get("GameScreen", "screenChanged")).booleanValue();
    }

    // Waits up to 15 s for the screen to be shown and set up, seen so twice 50 ms apart.
    static void ready(int wanted) throws Exception {
        // seen falls back to 0 on any miss, so two ready polls in a row are needed. i stops it
        // after 300 polls, which is 15 s.
        for (int i = 0, seen = 0; seen < 2; i++) {
            assertTrue("screen " + wanted + " set up, shown " + screen(), i < 300);
            seen = isReady(wanted) ? seen + 1 : 0;
            EmulatorHost.sleep(50);
        }
    }

    // Presses the key if the screen is shown and set up, else waits a little; true if pressed.
    static boolean keyOn(int wanted, int key, int waitMs) throws Exception {
        boolean set = isReady(wanted);
        EmulatorHost.sleep(50);
        // It is checked twice 50 ms apart, as in ready, so a key is not pressed while a screen is
        // changing.
        if (set && isReady(wanted)) {
            EmulatorHost.key(key, waitMs);
            return true;
        }
        EmulatorHost.sleep(50);
        return false;
    }

    // Answers the first-launch question, then leaves the splash and the title for the main menu.
    static void toMainMenu(int answer) throws Exception {
        EmulatorHost.start("GameMidlet");
        waitFor(7);
        answer(answer);
    }

    static void answer(int answer) throws Exception {
        EmulatorHost.key(answer, 300);
        ready(0);
        EmulatorHost.key(FIRE, 300);
        ready(1000);
        EmulatorHost.key(FIRE, 300);
        ready(2000);
    }

    // Moves down the shown menu list to the entry and chooses it.
    static void choose(int entry) throws Exception {
        if (screen() != 2) {
            ready(screen());
        }
        int[] items = (int[]) EmulatorHost.get("GameScreen", "menuItems");
        // menuItems maps list positions to entry ids. At most 9 DOWNs are pressed, and FIRE
        // follows even if the entry was not reached.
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
        // A whole frame once the menu has come in, not one the host is still painting.
        EmulatorHost.sleep(500);
        int[] pixels = ResultsTest.wholeFrame();
        int selected = -1, plain = -1;
        // The scan runs backwards, so the last match kept is the lowest index, the topmost row (i
        // / 240).
        for (int i = pixels.length - 1; i >= 0; i--) {
            selected = (pixels[i] & 0xffffff) == 0xf7a221 ? i / 240 : selected;
            plain = (pixels[i] & 0xffffff) == 0x2971bd ? i / 240 : plain;
        }
        // Both colours must be found. The selected bar must lie above the plain ones.
        assertTrue("the first entry's bar is the selected one", selected >= 0 && selected < plain);
    }
}
