/*
 * Checks that the right soft key's Exit screen can go back to the running map, and that leaving
 * writes the save record only when saving is chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void backToTheGameOrExitWithAndWithoutSaving() {
        Phone.startGame();
        RenderCanvas map = (RenderCanvas) Phone.current();
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.title().equals("Exit"));
        // Command 0x40b returns to the same canvas, in map mode 202.
        Phone.command(0x40b, true);
        assertEquals(map, Phone.current());
        assertEquals(202, Townsmen2.gameMode);

        Phone.exitGame(false);
        assertNull(Phone.record("ByteStorage3"));
        Phone.newNormalGame();
        Phone.holdFrames();
        Phone.exitGame(true);
        assertNotNull(Phone.record("ByteStorage3"));
    }
}
