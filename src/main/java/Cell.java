import java.util.Vector;

/**
 * One cell of the map: land (types 0..6) or a building (types 7..19, 17 is the town hall).
 */
public class Cell {
    byte col;
    byte row;
    byte type;
    byte level;
    /** Level + 1 that the running construction will give, 0 when nothing is pending. */
    byte pendingLevel;
    byte variant;
    byte frame;
    byte overlayFrame = -1;
    /** Build, upgrade, downgrade or regrowth countdown in ticks; 0 when finished. */
    short constructionLeft;
    /** Ticks left in the current 1000-tick work cycle. */
    short cycleElapsed;
    /** Work banked in this cycle. */
    short savedWork;
    /** Cycle point at which the current worker count started. */
    short cycleStart;
    short cooldown;
    /** What is left on a land cell, -1 for endless. */
    short amount;
    short maxAmount;
    byte workers;
    /** Goods 0..8 and gold (9). */
    int[] resources = new int[10];
    /** Every unit that stands on this cell. */
    Vector units = new Vector();
    byte[] effectSlots = {-1, -1, -1, -1, -1, -1, -1, -1};
    byte effectCount;
    /** The building's worker (kind 0) and carrier (kind 1). */
    Unit firstUnit;
    Unit secondUnit;
}
