/*
 * Checks the game rules one at a time on the shared running game: map generation, upkeep per
 * cycle, payment, market limits, the build list, goals, random events, strings and the grid. Every
 * test works on that one game, so each one puts back what it changed. The building helper turns a
 * grass cell into a building by setting its fields, which skips construction and payment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on one running game. */
public class RulesTest {
    Cell hall;

    /**
     * Runs before each test; startGame only starts the game the first time, and the largest event
     * timer keeps random events out of the frames that a test runs.
     */
    @Before
    public void game() {
        Phone.startGame();
        Townsmen2.eventTimer = Short.MAX_VALUE;
        hall = Townsmen2.townHall;
    }

    /**
     * grass() returns the first grass cell, so a test must call resetCell on this cell afterwards,
     * or the next call lands on a different cell.
     */
    static Cell building(int type, int workers) {
        Cell cell = Phone.grass();
        cell.type = (byte) type;
        cell.workers = (byte) workers;
        cell.cycleElapsed = 1000;
        return cell;
    }

    @Test
    public void randomMapsHaveTheirSizeAndOneTownHall() {
        // Width and height for each size byte: 0 gives 2 by 10, 1 gives 3 by 12, 2 gives 3 by 14.
        byte[][] sizes = {{2, 10}, {3, 12}, {3, 14}};
        for (byte size = 0; size < 3; size++) {
            Townsmen2.cells = Townsmen2.loadMap(new byte[] {size, 0, 1, 2, 1, 0});
            assertEquals(sizes[size][0], Townsmen2.mapWidth);
            assertEquals(sizes[size][1], Townsmen2.mapHeight);
            assertEquals(1, Townsmen2.countCellsOfType(17));
            assertEquals(Townsmen2.townHall, Townsmen2.cells[Townsmen2.townHall.row][Townsmen2.townHall.col]);
            assertArrayEquals(new int[] {10, 0, 5, 5, 5, 0, 0, 0, 0, 100}, Townsmen2.townHall.resources);
            assertEquals(40, Townsmen2.townHall.workers);
            int land = 0;
            for (int t = 0; t < 7; t++) {
                land += Townsmen2.countCellsOfType(t);
            }
            // Land types 0 to 6 fill every cell except the town hall's cell.
            assertEquals(Townsmen2.mapWidth * Townsmen2.mapHeight - 1, land);
            assertTrue(Townsmen2.countCellsOfType(1) >= 1);
            assertTrue(Townsmen2.countCellsOfType(5) + Townsmen2.countCellsOfType(6) >= 2);
            // The view never starts left of the map, even on maps narrower than the window.
            Townsmen2.setCursor(Townsmen2.mapWidth - 1, Townsmen2.mapHeight - 1);
            assertTrue(Townsmen2.leftCol >= 0 && Townsmen2.topRow >= 0);
            Phone.frame();
        }
    }

    @Test
    public void aCycleChargesUpkeepOrSendsTheWorkersAway() {
        // Empties the hall, then leaves 10 gold and one unit each of resources 2 and 3, so a
        // single full cycle uses up all the food.
        Cell cell = building(7, 40);
        for (int r = 0; r < 10; r++) {
            hall.resources[r] = 0;
        }
        hall.resources[9] = 10;
        hall.resources[2] = 1;
        hall.resources[3] = 1;
        // 40 workers over a whole cycle: 2 gold and 2 food from the food group.
        cell.cycleElapsed = 0;
        Townsmen2.instance.settleTurn(cell);
        assertEquals(8, hall.resources[9]);
        assertEquals(0, hall.resources[2] + hall.resources[3]);
        assertEquals(1000, cell.cycleElapsed);
        assertEquals(0, cell.savedWork);
        assertEquals(40, cell.workers);
        // Half a cycle at 40 and half at 20 banks 3000 work: 2 gold, 2 food, but no food is left.
        cell.cycleElapsed = 500;
        // With cycleStart at 0 this banks 40 × 500 × 100 / 1000 = 2000 for the first half; the
        // second half at 20 workers adds 20 × 500 × 100 / 1000 = 1000.
        cell.savedWork += cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed) * 100 / 1000;
        cell.workers = 20;
        cell.cycleStart = 500;
        cell.cycleElapsed = 0;
        Townsmen2.instance.settleTurn(cell);
        // No food is left, so the whole staff leaves and gold stays at 8: nothing is charged for
        // the cycle that could not be paid.
        assertEquals(0, cell.workers);
        // The failure writes 48 into element 7 of notice slot 1 and puts this cell in noticeCells.
        assertEquals(48, Townsmen2.slots[1][7]);
        assertEquals(cell, Townsmen2.noticeCells[1]);
        assertEquals(8, hall.resources[9]);
        Townsmen2.resetCell(cell);
    }

    @Test
    public void paymentTakesExactlyWhatWasChecked() {
        // 6000 banked work costs 3 gold and 3 food. Food counts from both resource 3 and resource
        // 4, so with 2 and 0 it falls one short, and one unit of resource 4 makes up the gap.
        Cell cell = building(8, 60);
        cell.savedWork = 6000;
        hall.resources[9] = 3;
        hall.resources[2] = 0;
        hall.resources[3] = 2;
        hall.resources[4] = 0;
        assertFalse(Townsmen2.canAfford(cell));
        hall.resources[4] = 1;
        assertTrue(Townsmen2.canAfford(cell));
        Townsmen2.payCost(cell);
        assertEquals(0, hall.resources[9]);
        assertEquals(0, hall.resources[3] + hall.resources[4]);
        // A building's inputs come from its own stock, per 20 workers; its output is capped.
        assertFalse(Townsmen2.hasInputs(cell));
        cell.resources[2] = 3;
        assertTrue(Townsmen2.hasInputs(cell));
        cell.resources[3] = 9;
        // Consuming uses up all 3 inputs; producing onto a stock of 9 ends at 10, the cap for this
        // output.
        Townsmen2.instance.consumeInputs(cell);
        Townsmen2.instance.produceOutput(cell);
        assertEquals(0, cell.resources[2]);
        assertEquals(10, cell.resources[3]);
        Townsmen2.resetCell(cell);
    }

    @Test
    public void marketStepsStopAtTheCapTheGoldAndZero() {
        Cell market = building(15, 40);
        // The stock is one below the cap, so of the two steps up only the first can go through.
        hall.resources[0] = Townsmen2.caps[10][0][0] - 1;
        hall.resources[9] = 100;
        Phone.open(market);
        Phone.pick(126);
        Phone.key(50);
        Phone.frame();
        Phone.key(50);
        Phone.frame();
        // popupValues[1] holds the amount and popupValues[3] the gold left; the one step accepted
        // leaves 97 of the 100 gold.
        assertEquals(Townsmen2.caps[10][0][0], Townsmen2.popupValues[1]);
        assertEquals(97, Townsmen2.popupValues[3]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        // With none of resource 1 and 2 gold, neither a step down from 0 nor a step up changes the
        // amount, and the gold stays at 2.
        hall.resources[1] = 0;
        hall.resources[9] = 2;
        Phone.pick(127);
        Phone.key(56);
        Phone.frame();
        assertEquals(0, Townsmen2.popupValues[1]);
        Phone.key(50);
        Phone.frame();
        assertEquals(0, Townsmen2.popupValues[1]);
        assertEquals(2, Townsmen2.popupValues[3]);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        Townsmen2.resetCell(market);
    }

    @Test
    public void theBuildListPassesOverBuildingsAtTheirLimitAtBothEnds() {
        // Here the list's first and last buildings have reached their limit.
        Townsmen2.buildingLimits[7] = 0;
        Townsmen2.buildingLimits[19] = 0;
        Phone.open(Phone.grass());
        Phone.pick(104);
        // 13 presses in each direction pass every item from 6 to 18, so the cursor crosses both
        // ends of the list; limits 7 and 19 belong to items 6 and 18.
        for (int key : new int[] {56, 50}) {
            for (int i = 0; i < 13; i++) {
                Phone.key(key);
                Phone.frame();
                assertTrue("item " + Townsmen2.popupSelection, Townsmen2.popupSelection != 6 && Townsmen2.popupSelection != 18);
            }
        }
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.frame();
        // Sets both limits back to -1, because the tests that follow run on the same game.
        Townsmen2.buildingLimits[7] = -1;
        Townsmen2.buildingLimits[19] = -1;
    }

    /**
     * Replaces the goal list and evaluates it; in these checks 2 means won, 1 lost and 0 not
     * decided yet.
     */
    static int state(short[]... goals) {
        Townsmen2.conditions = new Vector();
        for (short[] goal : goals) {
            Townsmen2.conditions.addElement(goal);
        }
        return Townsmen2.instance.getVictoryState();
    }

    @Test
    public void goalsWinLoseOrWait() {
        hall.resources[2] = 5;
        hall.resources[0] = 10;
        // With 10 of resource 0, a kind 0 goal with 10 in its fourth field is met and one with 11
        // is not yet met; 11 in its third field loses instead.
        assertEquals(2, state(new short[] {0, 0, 0, 10}));
        assertEquals(0, state(new short[] {0, 0, 0, 11}));
        assertEquals(1, state(new short[] {0, 0, 11, 0}));
        assertEquals(0, state(new short[] {1, 7, 0, 1, 0}));
        assertEquals(1, state(new short[] {1, 7, 1, 1, 0}));
        assertEquals(2, state(new short[] {1, 17, 0, 1, 0}));
        assertEquals(0, state(new short[] {1, 17, 0, 1, 1}));
        Townsmen2.year = 3;
        // At year 3, a kind 2 goal with 5 still waits and one with 4 wins. Paired with the
        // resource goal that wins on its own, the result is 1, not 2.
        assertEquals(0, state(new short[] {2, 0, 5}));
        assertEquals(2, state(new short[] {2, 0, 4}));
        assertEquals(1, state(new short[] {2, 0, 4}, new short[] {0, 0, 0, 10}));
        Townsmen2.harvestCount = 2;
        assertEquals(0, state(new short[] {2, 1, 3}));
        Townsmen2.expeditionCount = 3;
        assertEquals(2, state(new short[] {2, 2, 3}, new short[] {0, 0, 0, 10}));
        // An empty goal list is never won and gives 0.
        assertEquals(0, state());
        // A town with no food, no building and an idle town hall is lost whatever the goals.
        hall.resources[2] = 0;
        hall.resources[3] = 0;
        hall.resources[4] = 0;
        int workers = hall.workers;
        hall.workers = 0;
        assertEquals(1, state(new short[] {0, 0, 0, 10}));
        // Restores the hall's staff, the year and the goals for the tests that follow.
        hall.workers = (byte) workers;
        Townsmen2.year = 0;
        Townsmen2.conditions = new Vector();
    }

    @Test
    public void randomEventsDoWhatTheirNoticeSays() {
        // The fixed seed makes the 40 rounds the same on every run; eventChances[0] is raised to
        // 100 for them and set back to 30 at the end.
        Townsmen2.random.setSeed(7);
        Townsmen2.eventChances[0] = 100;
        building(7, 40);
        for (int n = 0; n < 40; n++) {
            for (int r = 0; r < 10; r++) {
                hall.resources[r] = 20;
            }
            int[] before = (int[]) hall.resources.clone();
            // Clearing element 1 of slot 0 and the event timer makes the next frame try an event;
            // if element 1 is still 0 afterwards, none took place.
            Townsmen2.slots[0][1] = 0;
            Townsmen2.eventTimer = 0;
            Phone.frame();
            int[] slot = Townsmen2.slots[0];
            if (slot[1] == 0) {
                continue;
            }
            Cell where = Townsmen2.noticeCells[0];
            switch (slot[0]) {
                case 1:
                case 4:
                    // Kinds 1 and 4 change the hall resource named in element 3 by the signed
                    // amount in element 4, upward for kind 1 and downward for kind 4.
                    assertEquals(slot[0] == 1 ? 49 : 51, slot[7]);
                    assertEquals(before[slot[3]] + slot[4], hall.resources[slot[3]]);
                    assertTrue(slot[0] == 1 ? slot[4] > 0 : slot[4] < 0);
                    break;
                case 3:
                case 6:
                    assertEquals(47, slot[7]);
                    // Kinds 3 and 6 put the type from element 6 on the noticed cell as a
                    // construction that is not yet finished.
                    assertEquals(slot[6], where.type);
                    assertTrue(where.constructionLeft > 0);
                    break;
                case 2:
                    assertEquals(52, slot[7]);
                    assertEquals(where.level + 2, where.pendingLevel);
                    break;
                case 5:
                    assertTrue(slot[7] == 46 && where.type == 0 || slot[7] == 45);
                    break;
                case 7:
                    assertEquals(50, slot[7]);
                    assertEquals(0, where.workers);
                    break;
                default:
                    throw new AssertionError("event " + slot[0]);
            }
            // A construction an event leaves behind is cut to 1, so one frame finishes it before
            // the next round.
            if (where != null && where.type >= 7 && where.constructionLeft > 0) {
                where.constructionLeft = 1;
                Phone.frame();
            }
            // Puts a type 7 building back if an event removed the only one.
            if (Townsmen2.countCellsOfType(7) == 0) {
                building(7, 40);
            }
        }
        Townsmen2.eventChances[0] = 30;
    }

    @Test
    public void stringsAndWrapping() {
        // On the map the strings are dropped; every screen that shows text loads them again.
        Townsmen2.languageData = null;
        // With no strings loaded, getString gives the text null. After ensureLanguage, id 207 is
        // Yes, and ids 1 and 5000 give empty strings.
        assertEquals("null", Townsmen2.getString(207));
        Townsmen2.ensureLanguage();
        assertEquals("Yes", Townsmen2.getString(207));
        assertEquals("", Townsmen2.getString(1));
        assertEquals("", Townsmen2.getString(5000));
        // Wraps at 88 pixels in the game font. The result has more than one line, each fits once
        // trimmed, and joining the lines gives the sentence back with its spaces collapsed.
        String text = Townsmen2.wrapText("Demolish this building? Half of its price comes back.\n", Townsmen2.font, 88);
        String[] lines = text.split("\n");
        assertTrue(lines.length > 1);
        for (String line : lines) {
            assertTrue(line, Townsmen2.font.stringWidth(line.trim()) <= 88);
        }
        assertEquals("Demolish this building? Half of its price comes back.", text.replace('\n', ' ').trim().replaceAll(" +", " "));
        // split drops the empty piece after the trailing newline, and countLines agrees with the
        // count that remains.
        assertEquals(lines.length, Townsmen2.countLines(text));
    }

    @Test
    public void theStaggeredGrid() {
        // Equal points give 0, and swapping the two points of the last pair gives the same 1.
        assertEquals(0, Townsmen2.lineSteps(1, 3, 1, 3));
        assertEquals(2, Townsmen2.lineSteps(0, 0, 1, 0));
        assertEquals(2, Townsmen2.lineSteps(0, 4, 0, 6));
        assertEquals(1, Townsmen2.lineSteps(0, 1, 1, 2));
        assertEquals(1, Townsmen2.lineSteps(1, 2, 0, 1));
        // Cursor keys stop at the map's edges.
        Townsmen2.setCursor(0, 0);
        for (int key : new int[] {'2', '1', '4', '3'}) {
            Townsmen2.instance.keyCode = key;
            Townsmen2.instance.moveCursor();
        }
        assertEquals(0, Townsmen2.cursorX);
        assertEquals(0, Townsmen2.cursorY);
        Townsmen2.setCursor(Townsmen2.mapWidth - 1, Townsmen2.mapHeight - 1);
        for (int key : new int[] {'8', '9', '6', '7'}) {
            Townsmen2.instance.keyCode = key;
            Townsmen2.instance.moveCursor();
        }
        assertEquals(Townsmen2.mapWidth - 1, Townsmen2.cursorX);
        assertEquals(Townsmen2.mapHeight - 1, Townsmen2.cursorY);
        // Clears the key code so the next frame of the shared game sees no leftover key.
        Townsmen2.instance.keyCode = 0;
    }
}
