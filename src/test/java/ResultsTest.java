import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The results after a won level in MicroEmulator: the awards tally, the values, the boxes after. */
public class ResultsTest {
    /**
     * Key code EmulatorHost.key sends for fire; the other tests use the same value.
     */
    static final int FIRE = -5;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object field(String name) throws Exception {
        return EmulatorHost.get("GameScreen", name);
    }

    static void set(String name, int value) throws Exception {
        EmulatorHost.set("GameScreen", name, Integer.valueOf(value));
    }

    // Watches the results until the tally has run; returns the awards it slid in, as bits.
    static int tally() throws Exception {
        GameTest.waitFor(2003);
        int shown = 0;
        // At most 300 polls of 50 ms (about 15 s). A tally that never finishes fails the assert
        // below instead of hanging.
        for (int i = 0; i < 300 && !((Boolean) field("tallyFinished")).booleanValue(); i++) {
            if (((Boolean) field("resultsStarted")).booleanValue()) {
                // Bit n stands for award n. OR-ing means an award seen on many polls still counts
                // once.
                shown |= 1 << ((Integer) field("tallyAward")).intValue();
            }
            EmulatorHost.sleep(50);
        }
        assertTrue(((Boolean) field("tallyFinished")).booleanValue());
        return shown;
    }

    // Pixels in the right half of the value widget of the type on the results box that differ
    // from the box's ground on their row (at x 200, right of all text): its value's ink.
    static int valueInk(int type) throws Exception {
        return valueInkIn(type, wholeFrame());
    }

    // The screen's last frame, whole: the game's loop is held meanwhile, as when the phone hides it.
    static int[] wholeFrame() throws Exception {
        // With the loop held, no redraw lands between the wait and the copy. The flag must be
        // cleared again, or the game stays paused for the rest of the test.
        EmulatorHost.set("GameScreen", "hidden", Boolean.TRUE);
        EmulatorHost.sleep(500);
        // Cloned so later frames drawn into the screen buffer cannot change what is measured.
        int[] screen = EmulatorHost.screen().clone();
        EmulatorHost.set("GameScreen", "hidden", Boolean.FALSE);
        return screen;
    }

    static int valueInkIn(int type, int[] screen) throws Exception {
        short[] widgets = (short[]) field("textImages");
        int n = ((Integer) field("imageCount")).intValue();
        int x = ((Integer) field("textX")).intValue(), y = ((Integer) field("textY")).intValue();
        // The widgets are stored four shorts each: type, x offset, y offset, height. Only the
        // first imageCount entries are live.
        for (int w = 0; w < n; w += 4) {
            if (widgets[w] == type) {
                // Starts 20 pixels into the widget. Only the 20-pixel strip after that is counted,
                // so the label at its left adds no ink.
                int left = x + widgets[w + 1] + 20, top = y + widgets[w + 2];
                int ink = 0;
                for (int py = top; py < top + widgets[w + 3]; py++) {
                    for (int px = left; px < left + 20; px++) {
                        // 240 is the frame's width in pixels, row by row. Column 200 on the same
                        // row gives the box's ground to compare with.
                        ink += screen[py * 240 + px] != screen[py * 240 + 200] ? 1 : 0;
                    }
                }
                return ink;
            }
        }
        // No widget of that type gives -1, so the "> 0" checks fail for a missing widget as well
        // as for an empty one.
        return -1;
    }

    @Test
    public void aWinsResultsSlideInItsAwardAndShowScoreAndCoinsBesideTheirValues() throws Exception {
        AdventureTest.winFirstNode();
        // No piece was cleared by hand, so every move counted: "No wasted moves" (award 6).
        assertEquals(1 << 6, tally());
        // The values count up for 2.5 s, then stand at the right of their boxes.
        EmulatorHost.sleep(3000);
        assertTrue("the score beside Score:", valueInk(1) > 0);
        assertTrue("the coins beside Coins:", valueInk(3) > 0);
    }

    @Test
    public void winningAGuardiansStageEarnsGuardianBeaten() throws Exception {
        AdventureTest.toMap();
        // The first area's eighth node is its guardian, the Ink Beetle (map kind 15).
        set("avatarNode", 7);
        EmulatorHost.key(FIRE, 800);
        AdventureTest.fireUntil(2002, 12);
        assertEquals(1, ((Integer) field("guardianKind")).intValue());
        set("pendingMoves", 1);
        // Up to 60 rounds, about 30 s. A tip (screen 2080) is closed with fire so play can reach
        // the results.
        for (int i = 0; i < 60 && GameTest.screen() != 2003; i++) {
            if (GameTest.screen() == 2080) GameTest.keyOn(2080, FIRE, 300); else EmulatorHost.sleep(500);
        }
        // Award 7 must slide in during the tally.
        assertTrue((tally() & 1 << 7) != 0);
        // Award 7 must still be marked visible once the tally has run.
        assertTrue((((Integer) field("visibleMask")).intValue() & 1 << 7) != 0);
    }
}
