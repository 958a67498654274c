import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game for all three; the expedition sent by the last must not come back in the others. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CellMenuTest {
    @Before
    public void game() {
        Phone.startGame();
        for (int i = 0; i < 10 && Townsmen2.gameMode == 203; i++) {
            Phone.key(Phone.RIGHT_SOFT);
            Phone.frame();
        }
        // No random events in the way of exact prices.
        Phone.stock(30, 500);
    }

    static boolean offers(int action) {
        for (int i = 1; i < Townsmen2.popupOptions.length; i += 2) {
            if (Townsmen2.popupOptions[i] == action) {
                return true;
            }
        }
        return false;
    }

    /** Lets the frames run until the cell's construction is done. */
    static void finish(Cell cell) {
        for (int i = 0; cell.constructionLeft > 0; i++) {
            assertTrue("mode " + Townsmen2.gameMode + " action " + Townsmen2.currentAction + " left " + cell.constructionLeft, i < 1000);
            Phone.frame();
        }
    }

    @Test
    public void landItemsAndInfo() {
        // On column 0, whose dust must leave the cell like any other column's.
        Cell cell = Townsmen2.cells[0][0];
        for (int row = 1; cell.type > 6; row++) {
            cell = Townsmen2.cells[row][0];
        }
        cell.type = 0;
        Phone.open(cell);
        Phone.pick(111);
        assertEquals("Empty land to\nbuild on.\n", Townsmen2.popupText);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        Phone.pick(108);
        assertEquals("Forest - Trees for the woodcutter.", Townsmen2.popupText);
        Phone.pick(113);
        assertEquals(1, cell.type);
        assertEquals(495, Townsmen2.townHall.resources[9]);
        assertEquals(200, cell.constructionLeft);
        assertEquals(202, Townsmen2.gameMode);
        finish(cell);
        Phone.frames(30);
        assertEquals(0, cell.effectCount);
    }

    @Test
    public void buildWorkersReportUpgradeDemolish() {
        // Too little gold: the price is shown but cannot be confirmed.
        Townsmen2.townHall.resources[9] = 10;
        Phone.open(Phone.grass());
        Phone.pick(104);
        Phone.pick(114);
        assertFalse(offers(113));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.pick(100);
        Townsmen2.townHall.resources[9] = 500;

        Cell cell = Phone.build(6);
        assertEquals(7, cell.type);
        assertEquals(485, Townsmen2.townHall.resources[9]);
        assertEquals(28, Townsmen2.townHall.resources[0]);
        finish(cell);
        assertEquals(40, cell.workers);

        // Workers: 8 takes 20 away, the pick applies it.
        Phone.open(cell);
        Phone.pick(105);
        Phone.key(56);
        Phone.frame();
        Phone.pick(7);
        assertEquals(20, cell.workers);
        Phone.pick(112);
        assertEquals(8, Townsmen2.popupType);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();

        // Upgrade needs stone: none, no confirm; with it, the level rises once built.
        Townsmen2.townHall.resources[1] = 0;
        Phone.pick(109);
        assertFalse(offers(113));
        Townsmen2.townHall.resources[1] = 30;
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        Phone.pick(109);
        Phone.pick(113);
        assertEquals(445, Townsmen2.townHall.resources[9]);
        assertEquals(2, cell.pendingLevel);
        finish(cell);
        assertEquals(1, cell.level);

        // Demolish steps a level down, then clears the cell; each refunds half the price.
        for (int level = 1; level >= 0; level--) {
            int gold = Townsmen2.townHall.resources[9];
            Phone.open(cell);
            Phone.pick(110);
            Phone.pick(136);
            // The work since the mark is banked at the rate of the level being left.
            cell.cycleStart = 0;
            int banked = cell.savedWork + cell.workers * (1000 - cell.cycleElapsed) * 100 / 1000;
            Phone.pick(113);
            assertEquals(gold + (level == 1 ? 20 : 7), Townsmen2.townHall.resources[9]);
            if (level == 1) {
                assertEquals(banked, cell.savedWork);
                assertEquals(40, cell.workers);
            }
            finish(cell);
        }
        assertEquals(0, cell.type);
        assertEquals(null, cell.firstUnit);
    }

    @Test
    public void marketTreasuryExpeditionAndTownHall() {
        Cell market = Phone.build(14);
        Cell treasury = Phone.build(15);
        Cell house = Phone.build(17);
        finish(house);
        Phone.frame();

        // Market: buying one wood costs its price, selling one earns the sell price.
        int gold = Townsmen2.townHall.resources[9];
        int wood = Townsmen2.townHall.resources[0];
        Phone.open(market);
        Phone.pick(126);
        Phone.key(50);
        Phone.frame();
        Phone.pick(15);
        assertEquals(wood + 1, Townsmen2.townHall.resources[0]);
        assertEquals(gold - 3, Townsmen2.townHall.resources[9]);
        Phone.pick(127);
        Phone.key(56);
        Phone.frame();
        Phone.pick(15);
        assertEquals(29, Townsmen2.townHall.resources[1]);
        assertEquals(gold - 2, Townsmen2.townHall.resources[9]);
        Phone.pick(100);

        // Treasury: a gold deposit moves gold from the town hall into the treasury.
        Phone.open(treasury);
        Phone.pick(135);
        Phone.key(50);
        Phone.frame();
        Phone.key(50);
        Phone.frame();
        Phone.pick(16);
        assertEquals(2, treasury.resources[9]);
        assertEquals(gold - 4, Townsmen2.townHall.resources[9]);
        Phone.pick(100);

        // Expedition house: the workers set out as one group.
        Phone.open(house);
        Phone.pick(101);
        Phone.pick(113);
        assertEquals(1, Townsmen2.unitGroups.size());
        assertEquals(2, ((Unit[]) Townsmen2.unitGroups.elementAt(0)).length);

        // Town hall: stock, save, load.
        Phone.open(Townsmen2.townHall);
        Phone.pick(116);
        assertEquals(8, Townsmen2.popupType);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        Phone.pick(103);
        Phone.pick(17);
        assertNotNull(Phone.record("ByteStorage3"));
        Townsmen2.townHall.resources[6] = 1;
        Phone.pick(102);
        Phone.pick(17);
        assertEquals(30, Townsmen2.townHall.resources[6]);
        assertEquals(18, Townsmen2.cells[house.row][house.col].type);
    }
}
