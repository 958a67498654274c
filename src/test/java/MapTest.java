import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {
    @Test
    public void keysOnTheMap() {
        Phone.startGame();
        Townsmen2.eventTimer = Short.MAX_VALUE;
        Cell hall = Townsmen2.townHall;
        // 8 moves two rows down (same column), 2 back up; 6 steps down-right on the staggered grid.
        Townsmen2.setCursor(0, 2);
        Phone.key(56);
        Phone.frame();
        assertEquals(4, Townsmen2.cursorY);
        Phone.key(50);
        Phone.frame();
        assertEquals(2, Townsmen2.cursorY);
        Phone.key(54);
        Phone.frame();
        assertEquals(0, Townsmen2.cursorX);
        assertEquals(3, Townsmen2.cursorY);
        // With the alternative keys, 6 moves straight along the row.
        Townsmen2.options[5] = true;
        Phone.key(54);
        Phone.frame();
        assertEquals(1, Townsmen2.cursorX);
        assertEquals(3, Townsmen2.cursorY);

        // # jumps to the town hall while there is no market.
        Phone.key(35);
        Phone.frame();
        assertEquals(hall.col, Townsmen2.cursorX);
        assertEquals(hall.row, Townsmen2.cursorY);

        // 5 opens the menu of the cell under the cursor.
        Phone.key(53);
        Phone.frame();
        assertEquals(203, Townsmen2.gameMode);
        assertEquals(17, Townsmen2.currentAction);
        Phone.pick(100);
        assertEquals(202, Townsmen2.gameMode);

        // * opens the stock list and closes it again.
        Phone.key(42);
        Phone.frame();
        assertEquals(139, Townsmen2.currentAction);
        Phone.key(42);
        Phone.frame();
        assertEquals(202, Townsmen2.gameMode);

        // 0 opens the upkeep totals on the next tick.
        Phone.key(48);
        Phone.frames(2);
        assertEquals(141, Townsmen2.currentAction);
        Phone.key(48);
        Phone.frame();
        assertEquals(202, Townsmen2.gameMode);

        // The left soft key shows a pending notice first, then the cell's menu.
        Townsmen2.slots[0][1] = 0;
        Townsmen2.noticeOverflow(0, 5);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frame();
        assertEquals(203, Townsmen2.gameMode);
        assertTrue(Townsmen2.popupText, Townsmen2.popupText.startsWith("Year 1\n\nThe town hall is\nfull"));
        Phone.pick(100);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frame();
        assertEquals(17, Townsmen2.currentAction);
    }
}
