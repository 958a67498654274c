/*
 * Loads each of the eight scenarios from the menu and checks its intro title, its single town hall
 * and that it has goals. It then starts play and leaves without saving. Setting gameSettings[5] to
 * 7 first makes the list offer all eight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class ScenarioLevelsTest {
    @Test
    public void everyScenarioLoadsWithItsGoal() {
        Phone.startToMenu();
        Townsmen2.gameSettings[5] = 7;
        String[] titles = {"Wood", "Woodcutters", "Harvest", "Expedition", "Grain", "Town hall", "Bread", "Hold on"};
        for (int k = 0; k < 8; k++) {
            Phone.choose("New game");
            Phone.choose("Scenarios");
            // When a scenario save exists, the list opens with Continue; choosing New and command
            // 38 drops the save before the scenario is picked.
            if (Phone.title().equals("Scenarios") && ((List) Phone.current()).getString(0).equals("Continue")) {
                Phone.choose("New");
                Phone.command(38, false);
            }
            Phone.choose("Scenario " + (k + 1));
            ScenarioTest.waitForIntro();
            assertTrue(Townsmen2.popupText, Townsmen2.popupText.startsWith(titles[k] + "\n\n"));
            assertEquals(1, Townsmen2.countCellsOfType(17));
            assertTrue(Townsmen2.conditions.size() > 0);
            Phone.key(53);
            Phone.frame();
            assertEquals(202, Townsmen2.gameMode);
            Phone.exitGame(false);
        }
    }
}
