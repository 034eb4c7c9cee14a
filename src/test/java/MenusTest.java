/*
 * Drives the game's menus and extras in MicroEmulator by key presses, then checks the results by
 * reading GameScreen's static fields and the record stores. Each test reaches its start with
 * GameTest.toMainMenu or FreePlayTest.toPlay, moves through entries with GameTest.choose, and
 * waits for screens by number with GameTest.ready or waitFor. The @After method ends the MIDlet,
 * so every test starts the game afresh.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menus and extras, played in MicroEmulator: GameTest's helpers reach the main menu. */
public class MenusTest {
    /**
     * Key codes the host passes to the display's keyPressed and keyReleased; the soft and
     * direction keys are negative.
     */
    static final int FIRE = -5, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object get(String field) throws Exception {
        return EmulatorHost.get("GameScreen", field);
    }

    /**
     * Element 9 of GameScreen's dialog array: the help test reads -1 here once its box has closed.
     */
    static int dialogState() throws Exception {
        return ((int[]) get("dialog"))[9];
    }

    /**
     * Each code is pressed, released and given 250 ms; char arguments such as '7' widen to their
     * character codes, 55 for '7'.
     */
    static void keys(int... codes) {
        for (int k : codes) {
            EmulatorHost.key(k, 250);
        }
    }

    @Test
    public void helpIsShownPagedAndClosed() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(5);
        EmulatorHost.sleep(1000);
        assertTrue(((String) get("titleText")).startsWith("How to play"));
        EmulatorHost.key(DOWN, 800);
        assertTrue("down pages the text", (Integer) get("scrollPos") > 0);
        assertEquals("the menu below keeps its entry", 5, get("selectedItem"));
        EmulatorHost.key(FIRE, 800);
        assertEquals(-1, dialogState());
        assertEquals(2000, GameTest.screen());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        // The class is fetched before the exit, because loader() goes through the current MIDlet,
        // which EmulatorHost.stop treats as possibly null once the MIDlet has ended.
        Class<?> game = EmulatorHost.loader().loadClass("GameScreen");
        GameTest.choose(7);
        java.lang.reflect.Field thread = game.getDeclaredField("gameThread");
        thread.setAccessible(true);
        assertNull(thread.get(null));
    }

    @Test
    public void resetProgressAsksThenSaves() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(4);
        GameTest.choose(17);
        assertEquals("the Yes/No list", 3, get("headerIndex"));
        GameTest.choose(18);
        assertTrue(EmulatorHost.record("col") != null);
        assertEquals(0, get("headerIndex"));
    }

    @Test
    public void resetSettingsRestoresTheOptionBytes() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(4);
        GameTest.choose(16);
        // Entry 12 sets option byte 4 to 1, so the reset below has a change to undo.
        GameTest.choose(12);
        assertEquals(1, EmulatorHost.record("ropt")[4]);
        GameTest.choose(15);
        byte[] ropt = EmulatorHost.record("ropt");
        assertEquals(1, ropt[2]);
        assertEquals(0, ropt[3]);
        assertEquals(0, ropt[4]);
    }

    @Test
    public void awardsPageAndBackHandsTheKeysBackToTheMainMenu() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(2);
        GameTest.ready(2144);
        EmulatorHost.key(RIGHT, 1500);
        assertEquals("the next award's text is laid out", 1, get("lastLabel"));
        EmulatorHost.key(RIGHT_SOFT, 600);
        GameTest.ready(2000);
        EmulatorHost.key(DOWN, 300);
        assertEquals("down moves the main menu", 1, get("selectedItem"));
    }

    @Test
    public void aCodeTypedOnTheKeypadUnlocksAnExtra() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(3);
        GameTest.ready(2160);
        EmulatorHost.key(FIRE, 600);
        assertEquals(true, get("textInputMode"));
        // RAINBOW by multi-tap: 777 2 444 66 22 666 9
        keys('7', '7', '7', '2', '4', '4', '4', '6', '6', '2', '2', '6', '6', '6', '9', LEFT_SOFT);
        // Screen 2161 follows the code's closing LEFT_SOFT; byte 7 of ropt then holds the unlock.
        GameTest.ready(2161);
        assertEquals(1, EmulatorHost.record("ropt")[7]);
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2160);
    }

    @Test
    public void theRightSoftKeyInPlayShowsThePauseMenuThatMovesAndQuits() throws Exception {
        FreePlayTest.toPlay(0);
        EmulatorHost.key(RIGHT_SOFT, 800);
        GameTest.waitFor(2);
        // Screen 2 never clears screenChanged, so a fixed pause replaces GameTest.ready before the
        // first key.
        EmulatorHost.sleep(300);
        EmulatorHost.key(DOWN, 300);
        assertEquals("the pause list moves", 1, get("selectedItem"));
        GameTest.choose(9);
        GameTest.waitFor(1000);
    }

    @Test
    public void aWrongCodeLeavesTheOptionsAndThePanelsText() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(3);
        GameTest.ready(2160);
        EmulatorHost.sleep(600);
        // The options and the panel's text are taken before the wrong code, so they can be
        // compared after the panel is back.
        byte[] ropt = EmulatorHost.record("ropt");
        Object text = get("savedDialogText");
        EmulatorHost.key(FIRE, 600);
        // A short code, ended by LEFT_SOFT as in the unlocking test; the checks below expect it to
        // change neither the options nor the text.
        keys('2', '2', LEFT_SOFT);
        GameTest.ready(2161);
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2160);
        EmulatorHost.sleep(600);
        assertArrayEquals(ropt, EmulatorHost.record("ropt"));
        assertEquals("Type the right code to open this extra.", text);
        assertEquals(text, get("savedDialogText"));
    }
}
