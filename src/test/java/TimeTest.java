import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTest {
    @Test
    public void theTownWorksOverTheYears() {
        Phone.startGame();
        Phone.stock(20, 500);
        Townsmen2.options[6] = true;
        Cell hall = Townsmen2.townHall;
        Cell woodcutter = Phone.build(6);
        Phone.build(7);
        hall.resources[0] = 0;
        Phone.frames(100);
        assertEquals(1, Townsmen2.year);
        assertEquals(0, woodcutter.constructionLeft);
        assertEquals(40, woodcutter.workers);

        // The worker walks to the forest, works there, and walks back with wood.
        Unit worker = woodcutter.firstUnit;
        for (int i = 0; worker.state != 3; i++) {
            assertTrue(i < 300);
            Phone.frame();
        }
        assertEquals(1, worker.target.type);
        assertTrue(worker.target.units.contains(worker));
        for (int i = 0; worker.state != 1; i++) {
            assertTrue(i < 300);
            Phone.frame();
        }
        assertTrue(woodcutter.units.contains(worker));
        assertEquals(1, worker.workCount);

        // Carriers bring the wood to the town hall and grain to the bakery, which bakes bread
        // that reaches the town hall too.
        Phone.frames(900);
        assertTrue(hall.resources[0] > 0);
        assertTrue(hall.resources[2] < 20);
        assertTrue(hall.resources[3] > 20);

        // Autosave: 1000 ticks after the start the game is in store 3.
        assertNotNull(Phone.record("ByteStorage3"));

        // Nothing to pay the workers with at the end of the cycle: they leave, with notice 48.
        for (int r = 0; r < 10; r++) {
            hall.resources[r] = 0;
        }
        for (int i = 0; woodcutter.workers > 0; i++) {
            assertTrue(i < 1100);
            Phone.frame();
        }
        assertEquals(48, Townsmen2.slots[1][7]);
        assertTrue(Townsmen2.slots[1][1] > 0);

        // A random event raises a notice when its time comes.
        Townsmen2.eventChances[0] = 100;
        Townsmen2.eventChances[1] = 100;
        Townsmen2.eventChances[2] = 100;
        Townsmen2.slots[0][1] = 0;
        for (int i = 0; Townsmen2.slots[0][1] == 0; i++) {
            assertTrue(i < 50);
            Townsmen2.eventTimer = 0;
            Phone.frame();
        }
        assertTrue(Townsmen2.slots[0][7] >= 45 && Townsmen2.slots[0][7] <= 52);
    }
}
