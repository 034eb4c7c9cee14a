import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Adventure stages in MicroEmulator: a stage's challenge, the guardian's event, the duel. */
public class StagesTest {
    static final int FIRE = -5, RIGHT = -4;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object field(String name) throws Exception {
        return EmulatorHost.get("GameScreen", name);
    }

    static int intField(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static void set(String name, int value) throws Exception {
        EmulatorHost.set("GameScreen", name, Integer.valueOf(value));
    }

    // Past the stage's goal box and its tips into play, then its last row is made the next one.
    static void playToTheLastRow() throws Exception {
        AdventureTest.fireUntil(2002, 12);
        set("pendingMoves", 1);
    }

    // Waits for the results, closing the tips that open over the board.
    static void toResults(int seconds) throws Exception {
        // Up to seconds × 2 rounds of 500 ms. Closing a tip takes 300 ms instead, so the bound is
        // approximate.
        for (int i = 0; i < seconds * 2 && GameTest.screen() != 2003; i++) {
            if (GameTest.screen() == 2080) GameTest.keyOn(2080, FIRE, 300); else EmulatorHost.sleep(500);
        }
        GameTest.waitFor(2003);
    }

    // Plays on for a step of the given time, closing a tip that opened over the board.
    static void playStep(int ms) throws Exception {
        // One step either closes an open tip or lets play run; never both.
        if (GameTest.screen() == 2080) GameTest.keyOn(2080, FIRE, 300); else EmulatorHost.sleep(ms);
    }

    // Plays on until the field reaches the value.
    static void playUntil(String name, int value) throws Exception {
        // Up to 60 steps of 500 ms, about 30 s. A value past the target also passes.
        for (int i = 0; i < 60 && intField(name) < value; i++) {
            playStep(500);
        }
        assertTrue(name + " " + intField(name), intField(name) >= value);
    }

    @Test
    public void theFirstStageNamesItsChallengeAndMeetingItDoublesTheCoins() throws Exception {
        AdventureTest.toMap();
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2006);
        EmulatorHost.sleep(500);
        // The title's last line must name the challenge. The message shows the full title when it
        // does not.
        assertTrue((String) field("titleText"), ((String) field("titleText")).endsWith("\nChallenge: keep the marked row free."));
        playToTheLastRow();
        toResults(30);
        // The marked row stayed free: 5 coins for the first room, doubled.
        assertEquals(10, intField("drawCount"));
    }

    // From the map with the coins, the cursor is put on the node of the room and the stage entered.
    static void enterNode(int room, int node, int coins) throws Exception {
        AdventureTest.toMap();
        // As a 10-row stage played before leaves it: the cursor on its bottom row.
        set("cursorY", 9);
        set("drawCount", coins);
        set("avatarRoom", room);
        set("avatarNode", node);
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2001);
    }

    @Test
    public void theInkBeetlesStageEndsWithTheCoinsKept() throws Exception {
        // Room 0, node 7 is the first area's guardian, entered with 40 coins.
        enterNode(0, 7, 40);
        assertEquals(1, intField("guardianKind"));
        AdventureTest.fireUntil(2002, 12);
        // The beetle comes at once and drops its 3 to 5 inks; play goes on under it.
        playUntil("dropsDone", 3);
        assertTrue(intField("dropCount") >= 3);
        set("pendingMoves", 1);
        toResults(30);
        // The 40 coins held before, plus at least the first room's 5.
        assertTrue("coins " + intField("drawCount"), intField("drawCount") >= 45);
    }

    // Plays on until the flag is as wanted, for up to the time given.
    static void playUntilFlag(String name, boolean wanted, int ms) throws Exception {
        // ms / 100 steps of 100 ms, though a closed tip takes 300 ms per step.
        for (int i = 0; i < ms / 100 && ((Boolean) field(name)).booleanValue() != wanted; i++) {
            playStep(100);
        }
        assertEquals(name, Boolean.valueOf(wanted), field(name));
    }

    @Test
    public void aGuardiansWarningComesJustBeforeItComesBack() throws Exception {
        // The sixth area's guardian, board event 4, comes at once and then every 10 s.
        AdventureTest.toMap();
        // Node 15 of area 5, the sixth area counting from 0.
        AdventureTest.standOn(5, 15);
        EmulatorHost.key(FIRE, 800);
        AdventureTest.fireUntil(2002, 12);
        assertEquals(4, intField("guardianKind"));
        // The creature's first visit, which comes at once, must end before its warning can come.
        playUntilFlag("eventActive", false, 8000);
        // The warning (its effect asked once) comes while the creature is away, and stops as it
        // comes in.
        playUntilFlag("warningPlayed", true, 8000);
        assertEquals(Boolean.FALSE, field("eventActive"));
        playUntilFlag("eventActive", true, 4000);
        // Gives the game a moment to clear the warning after the creature arrives.
        EmulatorHost.sleep(200);
        assertEquals(Boolean.FALSE, field("warningPlayed"));
    }

    @Test
    public void theDuelAlternatesWithTheRivalMovesTheBarAndEnds() throws Exception {
        enterNode(6, 18, 0);
        assertEquals(5, intField("guardianKind"));
        AdventureTest.fireUntil(2002, 12);
        // The cursor is held on the duel's 8 rows, and moves there.
        assertTrue("cursorY " + intField("cursorY"), intField("cursorY") < 8);
        int x = intField("cursorCol");
        EmulatorHost.key(RIGHT, 300);
        // Columns wrap within the duel's 8: right from column 7 goes to 0.
        assertEquals((x + 1) % 8, intField("cursorCol"));
        // The rival's last move of its three: it plays it, pushes the bar its way, and hands over.
        set("turnCounter", 5);
        playUntil("turnCounter", 6);
        // The rival's push leaves the bar below 0.
        assertTrue(intField("balance") < 0);
        assertEquals(Boolean.FALSE, field("mirrored"));
        EmulatorHost.sleep(500);
        // A board of one colour: the player's push clears it all and wins the duel.
        java.util.Arrays.fill((int[]) field("boardCells"), 0, 64, 0);
        EmulatorHost.key(FIRE, 300);
        playUntil("balance", 5000);
        // The marker's end animation runs out, and the won duel shows its results.
        toResults(20);
    }
}
