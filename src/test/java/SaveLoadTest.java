/*
 * Builds a small town, sends out a worker and an expedition, and checks that a game saved while
 * units walk loads back the same. town() writes every cell and unit into one string, so the state
 * before and after loadGame is compared as text. Every save and load here uses store 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class SaveLoadTest {
    /**
     * Lists every field a save must carry for a cell, with both of its unit slots written out in
     * turn.
     */
    static String describe(Cell c) {
        String s = c.col + "," + c.row + " t" + c.type + " l" + c.level + " w" + c.workers + " p" + c.pendingLevel + " c"
                + c.constructionLeft + " a" + c.amount + "/" + c.maxAmount + " y" + c.cycleElapsed + "/" + c.cycleStart + "/"
                + c.savedWork + " r" + java.util.Arrays.toString(c.resources);
        if (c.type == 8 || c.type == 16) {
            s += " k" + c.cooldown;
        }
        return s + " u[" + describe(c.firstUnit) + "][" + describe(c.secondUnit) + "]";
    }

    static String describe(Unit u) {
        if (u == null) {
            return "";
        }
        if (u.kind == 0 && u.state == 1 || u.kind == 1 && u.state == 3) {
            // Idle at home: saved as a marker, so the rest before the next run starts afresh.
            return u.kind + " idle at" + u.posX + "," + u.posY + " in" + Townsmen2.cells[u.posY][u.posX].units.contains(u);
        }
        return u.kind + " s" + u.state + " at" + u.posX + "," + u.posY + " m" + u.moveX + "," + u.moveY + " d" + u.destX + ","
                + u.destY + " h" + u.home.col + "," + u.home.row + " g" + (u.target == null ? "-" : u.target.col + "," + u.target.row)
                + " t" + u.timer + " c" + u.cargoType + "x" + u.cargoAmount + " b" + u.busy + " n" + u.workCount
                + " in" + Townsmen2.cells[u.posY][u.posX].units.contains(u);
    }

    /**
     * Prints tickCount under the label year; the unit groups follow the cells in their vector
     * order.
     */
    static String town() {
        StringBuilder b = new StringBuilder("year " + Townsmen2.tickCount + "\n");
        for (int y = 0; y < Townsmen2.mapHeight; y++) {
            for (int x = 0; x < Townsmen2.mapWidth; x++) {
                b.append(describe(Townsmen2.cells[y][x])).append('\n');
            }
        }
        for (int i = 0; i < Townsmen2.unitGroups.size(); i++) {
            Unit[] group = (Unit[]) Townsmen2.unitGroups.elementAt(i);
            for (Unit u : group) {
                b.append("group ").append(describe(u)).append('\n');
            }
        }
        return b.toString();
    }

    @Test
    public void aGameSavedWhileUnitsWalkLoadsBackTheSame() {
        Phone.startGame();
        // 30 of each good and 500 gold pay for the four buildings and for the orders given after
        // them.
        Phone.stock(30, 500);
        Cell woodcutter = Phone.build(6);
        Phone.build(7);
        Cell house = Phone.build(17);
        Phone.build(15);
        Phone.frames(110);
        Phone.open(house);
        Phone.pick(101);
        Phone.pick(113);
        Phone.open(woodcutter);
        Phone.pick(109);
        Phone.pick(113);
        // Runs frames until the woodcutter's first unit reaches state 2, and fails after 300.
        for (int i = 0; woodcutter.firstUnit.state != 2; i++) {
            assertTrue(i < 300);
            Phone.frame();
        }
        // The worker saved on its way is drawn from its first step after the load.
        Townsmen2.saveGame(3);
        // When loading comes straight after saving, the walking unit must have sprite 30 on the
        // very first frame.
        Townsmen2.loadGame(3);
        Phone.frame();
        assertEquals(30, Townsmen2.cells[woodcutter.row][woodcutter.col].firstUnit.sprite);
        Phone.frames(7);

        Townsmen2.saveGame(3);
        String saved = town();
        // 40 frames move the town on, so a match after loading shows that the load replaced the
        // state and not that the state stood still.
        Phone.frames(40);
        Townsmen2.loadGame(3);
        assertEquals(saved, town());
        Vector group = Townsmen2.unitGroups;
        assertEquals(1, group.size());

        // The loaded game plays on: the expedition comes home.
        for (int i = 0; Townsmen2.unitGroups.size() > 0; i++) {
            assertTrue(i < 3000);
            Phone.frame();
            // Mode 203 holds the game behind a popup; pick(100) closes it so the frames can go on.
            if (Townsmen2.gameMode == 203) {
                Phone.pick(100);
            }
        }
    }
}
