/*
 * Typing digit sequences, one frame after each key, in the view that action 111 opens on the town
 * hall: one sequence sets gameSettings[5] to 7, another sets gold to 99999.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecretTest {
    static void keys(int... codes) {
        for (int code : codes) {
            Phone.key(code);
            Phone.frame();
        }
    }

    @Test
    public void sequencesInTheTownHallInfo() {
        Phone.startGame();
        Phone.open(Townsmen2.townHall);
        Phone.pick(111);
        keys('0', '8', '1', '5', '6');
        assertEquals(7, Townsmen2.gameSettings[5]);
        keys('0', '8', '6', '9', '6', '4', '3');
        assertEquals(99999, Townsmen2.townHall.resources[9]);
    }
}
