/*
 * Plays the game in MicroEmulator through GameTest's menu helpers and reads GameScreen's fields by
 * name to check its sound. One test hides and shows the host mid-level: the pause menu must keep
 * the same player, and resuming must make a new one. The other checks the music id and the cached
 * sound bytes on free play's menu and on an adventure level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import org.junit.After;
import org.junit.Test;

/** Sound and the host's pause, played in MicroEmulator: GameTest's helpers reach the menus. */
public class SoundTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @After
    public void stop() {
        EmulatorHost.stop();
    }

    static Object get(String field) throws Exception {
        return EmulatorHost.get("GameScreen", field);
    }

    // The bytes the build wrote for the sound into resource "s": its offset and length are in "i".
    static byte[] soundData(int id) throws Exception {
        int[] ints = (int[]) get("dataInts");
        // Entry 100 + id is the length and entry 4 + id the offset, so sound 7 reads its length
        // from entry 107 and skips entry 11's count of bytes.
        byte[] data = new byte[ints[100 + id]];
        DataInputStream in = new DataInputStream(EmulatorHost.loader().loadClass("GameScreen").getResourceAsStream("/s"));
        in.skipBytes(ints[4 + id]);
        in.readFully(data);
        return data;
    }

    // The music the code names is the one playing, and its cache slot holds that sound's own data.
    static void assertMusic(int id) throws Exception {
        assertEquals(id, get("musicId"));
        // The slot for a sound id sits at 2400 + id in gameData, so music 9's slot is
        // gameData[2409].
        short slot = ((short[]) get("gameData"))[2400 + id];
        assertArrayEquals(soundData(id), (byte[]) ((Object[]) get("soundCache"))[slot]);
        assertNotNull("its player was made", get("player"));
    }

    @Test
    public void theHostsPauseShowsThePauseMenuAndResumePlaysOnWithTheMusic() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(1);
        GameTest.ready(2096);
        EmulatorHost.key(FIRE, 500);
        FreePlayTest.toGoal();
        EmulatorHost.key(FIRE, 1500);
        // The screen before hiding is kept so the test can wait for play to return to it after
        // resuming.
        int playing = GameTest.screen();
        Object music = get("player");
        EmulatorHost.hideAndShow();
        GameTest.waitFor(2);
        EmulatorHost.sleep(500);
        // The same player object shows it was neither replaced nor dropped while paused.
        assertSame("the music waits under the pause menu", music, get("player"));
        GameTest.choose(8);
        GameTest.waitFor(playing);
        assertEquals(true, get("inScene"));
        assertNotSame("the music starts again", music, get("player"));
    }

    @Test
    public void freePlaysMenuAndAnAdventureLevelPlayTheMusicTheCodeNames() throws Exception {
        GameTest.toMainMenu(LEFT_SOFT);
        GameTest.choose(1);
        GameTest.ready(2096);
        assertMusic(7);
        EmulatorHost.key(RIGHT_SOFT, 600);
        GameTest.ready(2000);
        GameTest.choose(0);
        GameTest.waitFor(2149);
        AdventureTest.storyToMap();
        EmulatorHost.key(FIRE, 800);
        GameTest.waitFor(2001);
        assertMusic(9);
    }
}
