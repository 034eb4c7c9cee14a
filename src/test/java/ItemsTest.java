import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The bag's items in an adventure level, the shop's upgrades and the stage intro, in MicroEmulator. */
public class ItemsTest {
    /**
     * These are the key codes the emulator delivers: negative ones for directions and soft keys.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object get(String name) throws Exception {
        return EmulatorHost.get("GameScreen", name);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, int value) throws Exception {
        EmulatorHost.set("GameScreen", name, Integer.valueOf(value));
    }

    @Test
    public void theLeftSoftKeyOpensTheItemMenuAChosenItemIsUsedAndBackToMapSeatsTheAvatar() throws Exception {
        AdventureTest.toMap();
        EmulatorHost.key(FIRE, 800);
        AdventureTest.fireUntil(2002, 12);
        // Past the one-time tips that open over the board.
        for (int i = 0; i < 8; i++) {
            // FIRE is pressed only while a tip is over the board. In play it just waits, so a FIRE
            // does not fire at the board.
            if (GameTest.screen() != 2002) GameTest.keyOn(GameTest.screen(), FIRE, 600); else EmulatorHost.sleep(400);
        }
        assertEquals("no Items label with an empty bag", -1, getInt("leftSoftKeyLabel"));
        // One shuffle (item 10) in the bag.
        ((int[]) get("itemStock"))[10] = 1;
        set("heldItemCount", 1);
        // The pause lets the game loop see the new stock and set the label.
        EmulatorHost.sleep(300);
        assertEquals("the left soft key says Items", 70, getInt("leftSoftKeyLabel"));
        EmulatorHost.key(LEFT_SOFT, 800);
        assertTrue("the item menu is open", ((Boolean) get("editing")).booleanValue());
        // The first item lies above the menu's centre.
        EmulatorHost.key(UP, 300);
        EmulatorHost.key(FIRE, 800);
        // Using the item spends it from both the stock and the held count.
        assertEquals(0, ((int[]) get("itemStock"))[10]);
        assertEquals(0, getInt("heldItemCount"));
        assertEquals("the label goes with the last item", -1, getInt("leftSoftKeyLabel"));
        assertFalse("the item menu is closed", ((Boolean) get("editing")).booleanValue());
        assertEquals(2002, GameTest.screen());
        // The pause menu's Back to map: the avatar stands on its node, 0 of area 0 at 100, 90,
        // where the item menu's cursor no longer moves it.
        GameTest.ready(2002);
        EmulatorHost.key(RIGHT_SOFT, 800);
        GameTest.waitFor(2);
        EmulatorHost.sleep(300);
        GameTest.choose(9);
        GameTest.ready(2101);
        // Only the map is left on the stack, so nothing from the level stays under it.
        assertEquals(1, getInt("screenStackSize"));
        assertEquals(100, getInt("avatarX"));
        assertEquals(90, getInt("avatarY"));
    }

    @Test
    public void fireOnTheShopsUpgradesBuysOne() throws Exception {
        AdventureTest.toMap();
        // The shop of the second area: its third node.
        set("avatarRoom", 1);
        set("avatarNode", 2);
        // The longer wait lets the map carry the avatar into the shop before ready checks it.
        EmulatorHost.key(FIRE, 1500);
        GameTest.ready(2064);
        // The chooser's third entry is the upgrades.
        EmulatorHost.key(DOWN, 300);
        EmulatorHost.key(DOWN, 300);
        EmulatorHost.key(FIRE, 1000);
        assertEquals(3, getInt("columnMode"));
        set("drawCount", 200);
        // 200 draws pays for the first upgrade. The buy leaves 0, as asserted below.
        EmulatorHost.key(FIRE, 800);
        assertEquals(1, ((int[]) get("upgradesOwned"))[0]);
        assertEquals(0, getInt("drawCount"));
        // Minimised and restored, then Resume: the list stands again, moves and buys.
        EmulatorHost.hideAndShow();
        // After the restore the game shows screen 2, the menu from which entry 8 resumes.
        GameTest.waitFor(2);
        EmulatorHost.sleep(300);
        GameTest.choose(8);
        GameTest.ready(2064);
        assertEquals(3, getInt("columnMode"));
        set("drawCount", 200);
        // Draws are set again so the next upgrade, one RIGHT along, can be bought.
        EmulatorHost.key(RIGHT, 800);
        EmulatorHost.key(FIRE, 800);
        assertEquals(1, ((int[]) get("upgradesOwned"))[1]);
    }

    @Test
    public void theStageIntroShowsTheModeBannerUntilTheGoal() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(1);
        GameTest.ready(2096);
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2001);
        assertTrue(((Boolean) get("showModeBanner")).booleanValue());
        GameTest.waitFor(2006);
        assertFalse(((Boolean) get("showModeBanner")).booleanValue());
    }

    @Test
    public void aLevelClearedInFreePlayBringsItsTipOverTheBoard() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(1);
        GameTest.ready(2096);
        EmulatorHost.key(FIRE, 500);
        AdventureTest.fireUntil(2002, 12);
        // Past the first tips (play, the mode).
        for (int i = 0; i < 8; i++) {
            if (GameTest.screen() != 2002) GameTest.keyOn(GameTest.screen(), FIRE, 600); else EmulatorHost.sleep(400);
        }
        assertEquals(2002, GameTest.screen());
        ((int[]) get("gateTable"))[0] = 1;
        // gateTable[0] set by hand, as a win sets it, brings tip 9 on screen 2080.
        GameTest.waitFor(2080);
        assertEquals(9, getInt("tipIndex"));
    }

    @Test
    public void fireOnTheAvatarScreenPicksTheLook() throws Exception {
        AdventureTest.toMap();
        // The map's menu, its Avatar entry.
        EmulatorHost.key(RIGHT_SOFT, 800);
        GameTest.waitFor(2);
        EmulatorHost.sleep(300);
        GameTest.choose(23);
        GameTest.ready(2069);
        // RIGHT moves to the next look and FIRE picks it, so avatarPartA becomes 1.
        EmulatorHost.key(RIGHT, 500);
        EmulatorHost.key(FIRE, 800);
        assertEquals(1, getInt("avatarPartA"));
        GameTest.waitFor(2101);
    }
}
