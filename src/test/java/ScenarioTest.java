import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class ScenarioTest {
    static void waitForIntro() {
        Phone.waitFor(() -> Townsmen2.gameMode == 203 && Phone.current() instanceof RenderCanvas
                && ((RenderCanvas) Phone.current()).running && !Townsmen2.keysLocked);
        Phone.holdFrames();
    }

    /** Closes the popup that ends a scenario and waits for what comes after it. */
    static void closeEnd() {
        Phone.key(53);
        Townsmen2.instance.runCityTick();
    }

    @Test
    public void playWinLoseAndContinue() {
        Phone.startToMenu();
        Phone.choose("New game");
        Phone.choose("Scenarios");
        assertEquals(1, ((List) Phone.current()).size());
        Phone.choose("Scenario 1");
        waitForIntro();
        assertEquals("Wood\n\nStore 30 wood.\n", Townsmen2.popupText);
        Phone.key(53);
        Phone.frame();
        assertEquals(202, Townsmen2.gameMode);

        // Saved on the way out; Continue reads the goals again from the level.
        Phone.exitGame(true);
        assertNotNull(Phone.record("ByteStorage4"));
        Phone.choose("New game");
        Phone.choose("Scenarios");
        Phone.choose("Continue");
        waitForIntro();
        assertTrue(Townsmen2.popupText, Townsmen2.popupText.startsWith("Wood\n\nStore 30 wood.\n\nExpeditions: 0"));
        assertEquals(1, Townsmen2.conditions.size());
        Phone.key(53);
        Phone.frame();

        // The town hall shows the goal again.
        Phone.open(Townsmen2.townHall);
        Phone.pick(142);
        assertTrue(Townsmen2.popupText, Townsmen2.popupText.startsWith("Store 30 wood."));
        Phone.key(53);
        Phone.frame();
        assertEquals(17, Townsmen2.currentAction);
        Phone.pick(100);
        assertEquals(202, Townsmen2.gameMode);

        // Goal met: won, and the next scenario is unlocked and loaded.
        Townsmen2.townHall.resources[0] = 30;
        Phone.frame();
        assertTrue(Townsmen2.popupText, Townsmen2.popupText.contains("won"));
        closeEnd();
        waitForIntro();
        assertEquals(1, Townsmen2.scenario);
        assertEquals(1, Townsmen2.gameSettings[5]);
        assertTrue(Townsmen2.popupText.startsWith("Woodcutters"));
        Phone.key(53);
        Phone.frame();

        // The town starves: lost, back to the main menu.
        for (int r = 0; r < 10; r++) {
            Townsmen2.townHall.resources[r] = 0;
        }
        Townsmen2.townHall.workers = 0;
        for (int y = 0; y < Townsmen2.mapHeight; y++) {
            for (int x = 0; x < Townsmen2.mapWidth; x++) {
                if (Townsmen2.cells[y][x].type >= 7 && Townsmen2.cells[y][x].type != 17) {
                    Townsmen2.resetCell(Townsmen2.cells[y][x]);
                }
            }
        }
        Phone.frame();
        assertTrue(Townsmen2.popupText, Townsmen2.popupText.contains("lost"));
        closeEnd();
        Phone.waitFor(() -> Phone.title().equals("Town builder"));

        // New drops the scenario save; the list now has the unlocked two.
        Phone.choose("New game");
        Phone.choose("Scenarios");
        Phone.choose("New");
        Phone.command(38, false);
        assertEquals("Scenarios", Phone.title());
        assertEquals(2, ((List) Phone.current()).size());
    }
}
