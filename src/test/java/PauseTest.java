/*
 * Checks that pausing the MIDlet clears sound slot 1 and that, after resuming, closing the upkeep
 * popup with action 100 returns the map to mode 202 with that music playing again. It runs on the
 * one game that Phone.startGame opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nokia.mid.sound.Sound;
import org.junit.Test;

public class PauseTest {
    @Test
    public void musicStopsOnPauseAndComesBack() {
        Phone.startGame();
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Townsmen2.loadedSounds[1]).getState());
        Townsmen2.instance.pauseApp();
        assertNull(Townsmen2.loadedSounds[1]);
        Townsmen2.instance.startApp();
        Phone.frame();
        // The game waits behind the upkeep totals until the player closes them.
        assertEquals(141, Townsmen2.currentAction);
        Phone.pick(100);
        assertEquals(202, Townsmen2.gameMode);
        assertEquals(Sound.SOUND_PLAYING, ((Sound) Townsmen2.loadedSounds[1]).getState());
    }
}
