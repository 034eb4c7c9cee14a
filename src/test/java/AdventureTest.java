import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Plays the adventure in MicroEmulator as a player would: the story, the map, a node's level. */
public class AdventureTest {
    /**
     * Key codes as the emulator delivers them: negative for the fire, soft and arrow keys.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, RIGHT = -4;

    @After
    public void stop() {
        // JUnit runs this after every test, whether it passed or failed.
        EmulatorHost.stop();
    }

    static Object field(String name) throws Exception {
        return EmulatorHost.get("GameScreen", name);
    }

    static int num(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        EmulatorHost.set("GameScreen", name, value);
    }

    // A pixel of the screen as shown.
    static int pixel(int x, int y) {
        return ((java.awt.image.BufferedImage) EmulatorHost.image().getImage()).getRGB(x, y);
    }

    // Puts the avatar on a node of an area with all its links open, as a long walk would.
    static void standOn(int area, int node) throws Exception {
        ((int[]) field("openLinks"))[area] = 0xffff;
        set("avatarRoom", Integer.valueOf(area));
        set("avatarNode", Integer.valueOf(node));
        set("cursorSnapPending", Boolean.TRUE);
        // Gives the game loop time to snap the cursor to the new node.
        EmulatorHost.sleep(800);
    }

    // Opens the adventure and waits for the first-visit story (2149) over the map.
    static void toStory() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(0);
        GameTest.ready(2149);
    }

    // Past the story, the avatar intro and its avatar screen (left soft key keeps the look) and
    // the first area's tutorial, onto the map.
    static void toMap() throws Exception {
        toStory();
        storyToMap();
    }

    // The story's pages and the avatar intro (2149) take Fire; the map that shows between them
    // does not, as Fire there would enter its node.
    static void storyToMap() throws Exception {
        // Bounded loops let a stuck screen fail at the following ready() instead of hanging.
        for (int i = 0; i < 100 && GameTest.screen() != 2069; i++) {
            GameTest.keyOn(2149, FIRE, 1200);
        }
        GameTest.ready(2069);
        for (int i = 0; i < 4 && GameTest.screen() == 2069; i++) {
            EmulatorHost.key(LEFT_SOFT, 1200);
        }
        // The first area's tutorial (action 2, bit 2 of achievementMask) opens over the map.
        for (int i = 0; i < 300 && (num("achievementMask") & 4) == 0; i++) {
            EmulatorHost.sleep(50);
        }
        GameTest.waitFor(2149);
        for (int i = 0; i < 100 && GameTest.screen() != 2101; i++) {
            GameTest.keyOn(2149, FIRE, 1200);
        }
        GameTest.ready(2101);
    }

    // Fire on each screen as it is set up until the screen is shown and set up, at most n presses:
    // over play, the tips opened at its first frame have come by then.
    static void fireUntil(int screen, int n) throws Exception {
        // Only presses that keyOn reports as delivered count towards n; waiting on the target
        // screen costs no press.
        for (int i = 0, pressed = 0; i < 300 && pressed < n && !GameTest.isReady(screen); i++) {
            int shown = GameTest.screen();
            if (shown == screen) EmulatorHost.sleep(50); else if (GameTest.keyOn(shown, FIRE, 1200)) pressed++;
        }
        GameTest.ready(screen);
    }

    @Test
    public void theStoryShowsItsPagesInTheBoxThenLeavesTheMapForTheAvatarIntro() throws Exception {
        toStory();
        EmulatorHost.sleep(800);
        // dialog[9] is 0 while the story box is open, and -1 means no box, as the later tests
        // check.
        assertEquals(0, ((int[]) field("dialog"))[9]);
        assertEquals("The colours of the valley have been jumbled into heaps of pieces.", field("titleText"));
        for (int i = 0; i < 100 && num("actionSlot") != 17; i++) {
            GameTest.keyOn(2149, FIRE, 1200);
        }
        // The map settles and the avatar intro opens over it.
        assertEquals(17, num("actionSlot"));
        assertEquals(2, num("screenStackSize"));
        assertEquals("This is you! Pick a look for your avatar.", field("titleText"));
    }

    @Test
    public void fireOnTheFirstNodeStartsAnAdventureLevelThatKeepsRunning() throws Exception {
        toMap();
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2001);
        // Past the goal, and the one-time tips that open over the board; the level keeps running.
        fireUntil(2002, 12);
        for (int i = 0; i < 8; i++) {
            if (GameTest.screen() != 2002) GameTest.keyOn(GameTest.screen(), FIRE, 800); else EmulatorHost.sleep(800);
        }
        assertEquals(2, num("playType"));
        assertEquals(2002, GameTest.screen());
        assertEquals(-1, ((int[]) field("dialog"))[9]);
    }

    // Plays the first node to its end: the level's last row is made the next one, so it is won soon.
    static void winFirstNode() throws Exception {
        toMap();
        playFirstNode();
    }

    static void playFirstNode() throws Exception {
        EmulatorHost.key(FIRE, 800);
        fireUntil(2002, 12);
        set("pendingMoves", Integer.valueOf(1));
        for (int i = 0; i < 60 && GameTest.screen() != 2003; i++) {
            // A screen 2080 shown along the way is closed with Fire.
            if (GameTest.screen() == 2080) GameTest.keyOn(2080, FIRE, 300); else EmulatorHost.sleep(500);
        }
        GameTest.waitFor(2003);
    }

    @Test
    public void winningANodePaysCoinsOpensTheNextNodeAndSaves() throws Exception {
        winFirstNode();
        int coins = num("drawCount");
        assertTrue(coins >= 5);
        // 3 sets bits 0 and 1, so links 0 and 1 are open: clearing node 0 opens link 1.
        assertEquals(3, ((int[]) field("openLinks"))[0]);
        // Bytes 20..23 of "col" hold the coins.
        assertEquals(coins, EmulatorHost.record("col")[23]);
        fireUntil(2101, 4);
        assertEquals(1, num("screenStackSize"));
    }

    @Test
    public void startingAgainKeepsTheOpenedNodesAndCoins() throws Exception {
        winFirstNode();
        byte[] col = EmulatorHost.record("col");
        EmulatorHost.stop();
        EmulatorHost.sleep(1500);
        // The phone keeps its record store over a restart; the host's stores live in memory.
        EmulatorHost.start("GameMidlet");
        GameTest.waitFor(7);
        // The record is put back after the restart and before the adventure is chosen.
        RecordStore rs = RecordStore.openRecordStore("col", true);
        rs.addRecord(col, 0, col.length);
        rs.closeRecordStore();
        GameTest.answer(LEFT_SOFT);
        GameTest.choose(0);
        GameTest.waitFor(2101);
        assertEquals(col[23], num("drawCount"));
        assertEquals(3, ((int[]) field("openLinks"))[0]);
    }

    @Test
    public void afterAWinTheMapShowsItsTerrainAndTheAvatarOnItsNode() throws Exception {
        toMap();
        EmulatorHost.sleep(800);
        // Inside the fog around node 2 (237, 63 on the screen), still closed after the win, out
        // of the reach of the reveal's sparkles.
        int fog = pixel(236, 90);
        playFirstNode();
        for (int i = 0; i < 40 && GameTest.screen() != 2101; i++) {
            GameTest.keyOn(GameTest.screen(), FIRE, 300);
        }
        // While the fog around node 1 lifts, the terrain stays where it was.
        int seen = 0;
        // Polls only while the spread lasts, at most about 3 seconds; seen > 0 proves it was
        // caught running.
        for (int i = 0; i < 60 && ((Boolean) field("spreadActive")).booleanValue(); i++, seen++) {
            assertEquals(fog, pixel(236, 90));
            EmulatorHost.sleep(50);
        }
        assertTrue(seen > 0);
        EmulatorHost.sleep(500);
        // Node 0 of area 0 stands at 100, 90 on the map.
        assertEquals(100, num("avatarX"));
        assertEquals(90, num("avatarY"));
    }

    @Test
    public void theGuardianIsShownThenReachedAndItsLevelBringsRows() throws Exception {
        toMap();
        standOn(0, 6);
        EmulatorHost.key(RIGHT, 300);
        GameTest.waitFor(2149);
        assertEquals(3, num("actionSlot"));
        // The tour's camera pans onto the guardian, node 7 at map x 919 (653 pixels).
        for (int i = 0; i < 100 && num("cameraX") >> 12 != 205 - 653; i++) {
            EmulatorHost.sleep(100);
        }
        assertEquals(205 - 653, num("cameraX") >> 12);
        fireUntil(2101, 4);
        EmulatorHost.sleep(800);
        assertEquals(7, num("avatarNode"));
        assertEquals(919, num("avatarX"));
        EmulatorHost.key(FIRE, 800);
        fireUntil(2002, 12);
        EmulatorHost.sleep(1500);
        // The row delay counts up from 0 to let the rows rise.
        assertTrue(num("rowFreezeTime") > 0 && num("rowFreezeTime") <= 10000);
    }

    @Test
    public void aLeverOpensItsGateAndATeleportMovesTheAvatar() throws Exception {
        toMap();
        // Area 1: the lever stands above path node 3.
        standOn(1, 3);
        // Up from the path node leads to the side stop above it.
        EmulatorHost.key(UP, 800);
        assertEquals(1, num("leverOneState"));
        assertEquals("Something moved somewhere in this area.", field("titleText"));
        // Fire closes the notice on the map.
        EmulatorHost.key(FIRE, 800);
        assertEquals(-1, ((int[]) field("dialog"))[9]);
        assertEquals(2101, GameTest.screen());
        // Area 3: the second lever stands above path node 5, with its own notice.
        standOn(3, 5);
        EmulatorHost.key(UP, 800);
        assertEquals(1, num("leverTwoState"));
        assertEquals("You hear a gate opening.", field("titleText"));
        EmulatorHost.key(FIRE, 800);
        assertEquals(-1, ((int[]) field("dialog"))[9]);
        // Area 2: the teleport above path node 1 (node 2) leads to its end below node 6 (node 7,
        // at 568, 420).
        standOn(2, 2);
        EmulatorHost.key(FIRE, 1000);
        assertEquals(7, num("avatarNode"));
        // The teleport's end shares x with path node 6, which it stands below. Its y is area 2's
        // row, 90 + 140 * 2 = 370, plus 50.
        assertEquals(568, num("avatarX"));
        assertEquals(420, num("avatarY"));
    }
}
