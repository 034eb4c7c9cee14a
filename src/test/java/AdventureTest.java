import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Plays the adventure in MicroEmulator as a player would: the story, the map, a node's level. */
public class AdventureTest {
    static final int FIRE = -5, LEFT_SOFT = -6;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object field(String name) throws Exception {
        return EmulatorHost.get("GameScreen", name);
    }

    // Opens the adventure and waits for the first-visit story (2149) over the map.
    static void toStory() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(0);
        GameTest.waitFor(2149);
    }

    // Fire until the screen shows, at most n presses.
    static void fireUntil(int screen, int n) throws Exception {
        for (int i = 0; i < n && GameTest.screen() != screen; i++) {
            EmulatorHost.key(FIRE, 1200);
        }
        GameTest.waitFor(screen);
    }

    @Test
    public void theStoryShowsItsPagesInTheBoxThenLeavesTheMap() throws Exception {
        toStory();
        EmulatorHost.sleep(800);
        assertEquals(0, ((int[]) field("dialog"))[9]);
        assertEquals("The colours of the valley have been jumbled into heaps of pieces.", field("titleText"));
        fireUntil(2101, 4);
        assertEquals(1, ((Integer) field("screenStackSize")).intValue());
    }

    @Test
    public void fireOnTheFirstNodeStartsAnAdventureLevelThatKeepsRunning() throws Exception {
        toStory();
        fireUntil(2101, 4);
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2001);
        // Past the goal, and the one-time tips that open over the board; the level keeps running.
        for (int i = 0; i < 12; i++) {
            if (GameTest.screen() != 2002) EmulatorHost.key(FIRE, 800); else EmulatorHost.sleep(800);
        }
        assertEquals(2, ((Integer) field("playType")).intValue());
        assertEquals(2002, GameTest.screen());
        assertEquals(-1, ((int[]) field("dialog"))[9]);
    }

    // Plays the first node to its end: the level's last row is made the next one, so it is won soon.
    static void winFirstNode() throws Exception {
        toStory();
        fireUntil(2101, 4);
        EmulatorHost.key(FIRE, 800);
        fireUntil(2002, 12);
        Field f = EmulatorHost.loader().loadClass("GameScreen").getDeclaredField("pendingMoves");
        f.setAccessible(true);
        f.setInt(null, 1);
        for (int i = 0; i < 60 && GameTest.screen() != 2003; i++) {
            if (GameTest.screen() == 2080) EmulatorHost.key(FIRE, 300); else EmulatorHost.sleep(500);
        }
        GameTest.waitFor(2003);
    }

    @Test
    public void winningANodePaysCoinsOpensTheNextNodeAndSaves() throws Exception {
        winFirstNode();
        int coins = ((Integer) field("drawCount")).intValue();
        assertTrue(coins >= 5);
        assertEquals(3, ((int[]) field("lineD"))[0]);
        // Bytes 20..23 of "col" hold the coins.
        assertEquals(coins, EmulatorHost.record("col")[23]);
        fireUntil(2101, 4);
        assertEquals(1, ((Integer) field("screenStackSize")).intValue());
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
        RecordStore rs = RecordStore.openRecordStore("col", true);
        rs.addRecord(col, 0, col.length);
        rs.closeRecordStore();
        EmulatorHost.key(LEFT_SOFT, 300);
        EmulatorHost.key(FIRE, 500);
        EmulatorHost.key(FIRE, 500);
        GameTest.waitFor(2000);
        GameTest.choose(0);
        GameTest.waitFor(2101);
        assertEquals(col[23], ((Integer) field("drawCount")).intValue());
        assertEquals(3, ((int[]) field("lineD"))[0]);
    }
}
