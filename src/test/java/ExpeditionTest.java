/*
 * Drives one expedition end to end through the frame loop: the group leaves a freshly built house,
 * the leader is followed to the map's edge and back until the loot popup opens, and the payout is
 * checked against the stock caps. The bounded loops make a stalled unit fail the test rather than
 * hang it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpeditionTest {
    @Test
    public void anExpeditionGoesOutComesBackAndPays() {
        Phone.startGame();
        Phone.stock(20, 500);
        Cell hall = Townsmen2.townHall;
        Cell house = Phone.build(17);
        Phone.frames(100);
        Phone.open(house);
        Phone.pick(101);
        Phone.pick(113);
        Unit[] group = (Unit[]) Townsmen2.unitGroups.elementAt(0);
        // The leader is the group's last member, and its kind grows with the group size, so two
        // members give kind 12.
        Unit leader = group[group.length - 1];
        assertEquals(11 + group.length - 1, leader.kind);

        // Out to the map's edge: the group sets out one after another.
        for (int i = 0; leader.state != 2 || leader.posX != leader.target.col || leader.posY != leader.target.row; i++) {
            assertTrue(i < 1000);
            Phone.frame();
        }
        boolean edge = leader.posX == 0 || leader.posY == 0 || leader.posX == Townsmen2.mapWidth - 1
                || leader.posY == Townsmen2.mapHeight - 1;
        assertTrue(edge);

        // Back home the loot is shown, and OK pays it into the town hall.
        int expeditions = Townsmen2.expeditionCount;
        for (int i = 0; Townsmen2.gameMode != 203; i++) {
            assertTrue(i < 2000);
            Phone.frame();
        }
        assertEquals(137, Townsmen2.currentAction);
        int[] before = (int[]) hall.resources.clone();
        int[] loot = (int[]) Townsmen2.expeditionLoot.clone();
        boolean any = false;
        for (int r = 0; r < 10; r++) {
            any |= loot[r] > 0;
        }
        Phone.pick(100);
        // Goods are capped at the level-0 town hall cap, but stock already above that cap is not
        // cut: 28 stocked plus 10 loot with a cap of 30 gives 30.
        for (int r = 0; r < 9; r++) {
            assertEquals(Math.min(before[r] + loot[r], Math.max(before[r], Townsmen2.caps[10][r][0])), hall.resources[r]);
        }
        assertEquals(before[9] + loot[9], hall.resources[9]);
        // The count rises only when the loot held something.
        assertEquals(expeditions + (any ? 1 : 0), Townsmen2.expeditionCount);

        // The group is over: its members fade and leave the map.
        assertEquals(0, Townsmen2.unitGroups.size());
        Phone.frames(10);
        for (int i = 0; i < group.length; i++) {
            assertTrue(!house.units.contains(group[i]));
        }
    }
}
