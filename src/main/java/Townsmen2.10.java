import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {
    public static int mapWidth;
    public static int mapHeight;
    public static Cell[][] cells;

    public static Cell player;

    static int eventCount;
    static byte[][][] bonuses;
    static byte[][][] consumeRates;
    static byte[][] cooldowns;
    static byte[][] cityTiles;

    static byte[][][] caps;

    static int extraYield;
    private static boolean warWithAI;
    static Townsmen2 instance;
    static Vector activeTasks = new Vector(1);

    private static Form form;
    private static int stateCode;
    private static String statusText;
    private static int storedValue;


    public static boolean canAfford(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            // Rounds to nearest: rate 5 with progress 300 gives (1500 + 1000) / 2000 = 1. Columns
            // 0 to 9 are per-resource rates, column 10 a group row in cityTiles and column 11 the
            // group rate; type must be at least 7.
            int cost = (consumeRates[cell.type - 7][cell.level][resourceId] * cell.progress + 1000) / 2000;
            if (player.stock[resourceId] < cost) {
                return false;
            }
        }

        // Index of a group of three interchangeable resources, or negative if none is needed
        int random = consumeRates[cell.type - 7][cell.level][10];
        if (random >= 0) {
            int cost = (consumeRates[cell.type - 7][cell.level][11] * cell.progress + 1000) / 2000;
            return player.stock[cityTiles[random][0]] + player.stock[cityTiles[random][1]] + player.stock[cityTiles[random][2]] >= cost;
        }
        return true;
    }

    public static void payCost(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            // Must use the same rounding as canAfford so the checked amount and the charged amount
            // match.
            int cost = (consumeRates[cell.type - 7][cell.level][resourceId] * cell.progress + 1000) / 2000;
            player.stock[resourceId] -= cost;
        }

        int random = consumeRates[cell.type - 7][cell.level][10];
        if (random >= 0) {
            int cost = (consumeRates[cell.type - 7][cell.level][11] * cell.progress + 1000) / 2000;
            // Take the group cost one unit at a time from randomly chosen members of the group
            while (cost > 0) {
                int point = randomInRange(0, 2);
                if (player.stock[cityTiles[random][point]] > 0) {
                    --player.stock[cityTiles[random][point]];
                    --cost;
                }
            }
        }
    }

    public void settleTurn(Cell cell) {
        if (cell.timer > 0) {
            --cell.timer;
        } else {
            // Timer is zero here, so 20 workers with no penalty add 20 * 1000 * 100 / 1000 = 2000.
            cell.progress += cell.workers * (1000 - cell.penalty - cell.timer) * 100 / 1000;

            if (canAfford(cell)) {
                payCost(cell);
            } else {
                assignFirstSlot(cell);
                cell.workers = 0;
            }
            cell.timer = 1000;
            // Progress only feeds this turn's cost, so it restarts after every settlement.
            cell.progress = 0;
            cell.penalty = 0;
        }
    }

    public void runAction(Cell cell) {
        if (cell.workers != 0) {
            switch (cell.type) {
                case 7:
                case 9:
                case 10:
                case 14:
                case 19:
                    if (cell.unit != null && cell.unit.state == 1) {
                        if (hasInputs(cell) && cell.unit.isReady()) {
                            consumeInputs(cell);
                        }
                    }
                    break;
                case 8:
                case 11:
                case 12:
                case 13:
                case 16:
                    if (cell.cooldown > 0) {
                        --cell.cooldown;
                    } else if (cell.type == 16) {
                        consumeInputs(cell);
                        // Cooldown is counted in calls: a table value of 5 gives 500.
                        cell.cooldown = (short) (cooldowns[cell.type - 7][cell.level] * 100);
                    } else if (hasInputs(cell)) {
                        consumeInputs(cell);
                        produceOutput(cell);
                        cell.cooldown = (short) (cooldowns[cell.type - 7][cell.level] * 100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean hasInputs(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            // Truncates: bonus 4 with 20 workers costs 4, while very few workers may cost nothing.
            int cost = bonuses[cell.type - 7][cell.level][resourceId] * 5 * cell.workers / 100;
            if (cell.stock[resourceId] < cost) {
                return false;
            }
        }
        return true;
    }

    public void consumeInputs(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            int cost = bonuses[cell.type - 7][cell.level][resourceId] * 5 * cell.workers / 100;
            cell.stock[resourceId] -= cost;
            if (cell.stock[resourceId] < 0) {
                cell.stock[resourceId] = 0;
            }
        }
    }

    public void produceOutput(Cell cell) {
        int outputId = bonuses[cell.type - 7][cell.level][10];
        if (outputId != -1) {
            int cost = bonuses[cell.type - 7][cell.level][11] * 5 * cell.workers / 100;
            cell.stock[outputId] += cost;
            // Caps are indexed by output before level, unlike the other tables.
            short cap = (short) caps[cell.type - 7][outputId][cell.level];
            if (cell.stock[outputId] > cap) {
                cell.stock[outputId] = cap;
            }
        }
    }

    /**
     * Picks a random tile on the map border, other than the cell's current slot.
     */
    private static int[] pickSlot(Cell cell) {
        int x, y;
        do {
            // Index runs around the border, 0 to 2*width + 2*height - 1; the first and third
            // ranges both land on the top or bottom row.
            int perimRand = Townsmen2.randomInRange(0, (mapWidth << 1) + (mapHeight << 1) - 1);

            if (perimRand < mapWidth) {
                x = perimRand;
                if (Townsmen2.randomInRange(0, 1) > 0) {
                    y = mapHeight - 1;
                } else {
                    y = 0;
                }
            } else if (perimRand < mapWidth + mapHeight) {
                x = mapWidth - 1;
                perimRand -= mapWidth;
                // Side edges shift y by one so its parity follows x, and the modulo wraps an
                // overflow back to row 0.
                if (x % 2 == 0) {
                    if (perimRand % 2 == 0) {
                        ++perimRand;
                        perimRand %= mapHeight;
                    }
                } else if (perimRand % 2 != 0) {
                    ++perimRand;
                    perimRand %= mapHeight;
                }
                y = perimRand;
            } else if (perimRand < (mapWidth << 1) + mapHeight) {
                x = perimRand - (mapWidth + mapHeight);
                if (Townsmen2.randomInRange(0, 1) > 0) {
                    y = mapHeight - 1;
                } else {
                    y = 0;
                }
            } else {
                x = 0;
                perimRand -= (mapWidth << 1) + mapHeight;
                if (perimRand % 2 != 0) {
                    ++perimRand;
                    perimRand %= mapHeight;
                }
                y = perimRand;
            }
        } while (cell != null && cell.slotRow == x && cell.slotCol == y);

        return new int[]{x, y};
    }

    public static Unit[] findGroup(Vector units, Cell cell) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Unit[] group = (Unit[]) units.elementAt(i);
                // Groups are matched by their first member, so every stored group must be
                // non-empty.
                if (group[0].cell == cell) {
                    return group;
                }
            }
        }
        return null;
    }

    public static void setGroupLayout(Vector units, Cell cell, int positionX, int animation) {
        Unit[] group = findGroup(units, cell);
        if (group != null) {
            // A negative position means a random starting offset with members spaced apart
            int base = Townsmen2.randomInRange(3, 6) * 100;
            for (int i = 0; i < group.length; i++) {
                if (positionX < 0) {
                    group[i].offset = i * 5 + base;
                } else {
                    group[i].offset = positionX;
                }
                group[i].mode = (short) animation;
                group[i].refresh();
                group[i].size = (byte) group.length;
                // Members past eventCount switch to mode 5 after refresh, so refresh still sees
                // the requested animation.
                if (i >= Townsmen2.eventCount && animation == 2 && positionX < 0) {
                    group[i].mode = 5;
                }
            }
        }
    }

    private static void spawnGroup(boolean isMilitia, Cell cell) {
        // At most one group per cell, and the start cost is charged before the group is built.
        if (indexOfGroup(activeTasks, cell) < 0 && beginTask(cell)) {
            // Twenty workers per unit: 45 workers give a group of 2.
            int workerCount = cell.workers / 20;
            if (workerCount > 0) {
                int[] cellCoords = pickSlot(cell);
                int targetRow = cellCoords[0];
                int targetCol = cellCoords[1];
                Unit[] group = new Unit[workerCount];
                for (int j = 0; j < workerCount; j++) {
                    // Only the last member's kind depends on the group size: militia 3 + n - 1,
                    // others 11 + n - 1.
                    if (j == workerCount - 1) {
                        if (isMilitia) {
                            // pickSlot returns {x, y}, so the cells grid is indexed by y first.
                            group[j] = new Unit(instance, 3 + workerCount - 1, cell, cells[targetCol][targetRow]);
                        } else {
                            group[j] = new Unit(instance, 11 + workerCount - 1, cell, cells[targetCol][targetRow]);
                        }
                        group[j].variant = (byte) getTileSlot(cell);
                        group[j].mode = 0;
                        group[j].offset = j * 5;
                    } else {
                        if (isMilitia) {
                            group[j] = new Unit(instance, 2, cell, cells[targetCol][targetRow]);
                        } else {
                            group[j] = new Unit(instance, 16, cell, cells[targetCol][targetRow]);
                        }
                        group[j].variant = (byte) getTileSlot(cell);
                        group[j].offset = j * 5;
                        group[j].mode = 0;
                    }
                }
                activeTasks.addElement(group);
            }
        }
    }

    public static int indexOfGroup(Vector units, Cell cell) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                if (((Unit[]) units.elementAt(i))[0].cell == cell) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static void removeGroup(Vector units, Cell cell) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Unit[] group = (Unit[]) units.elementAt(i);
                if (group[0].cell == cell) {
                    for (int j = 0; j < group.length; j++) {
                        group[j].fadeTimer = 5;
                    }
                    // Stops after the first match, so the shifted indices are never revisited.
                    units.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public static int[] rollLoot(int tier) {
        int lootChance;
        Cell goldShop;
        // Tier 11 gives one round; eventCount ends as the number of rounds that produced loot.
        int rounds = tier - 11 + 1;
        eventCount = rounds;
        int[] loot = new int[10];
        extraYield = 0;
        goldShop = findFirstCellOfType(16);
        if (goldShop != null && Townsmen2.hasInputs(goldShop)) {
            // Example: 40 workers and progress 1000 give (40 - 10) / 2 = 15, raising the chance
            // bound to 55 and the roll bound to 8.
            extraYield = (goldShop.workers - (goldShop.progress / 100)) / 2;
        }
        for (int i = 0; i < rounds; i++) {
            lootChance = Townsmen2.randomInRange(0, 100);
            if (lootChance <= 40 + extraYield) {
                int rolls = Townsmen2.randomInRange(0, 7 + extraYield / 10);
                for (int j = 0; j < rolls; j++) {
                    int resource = Townsmen2.randomInRange(0, loot.length - 1);
                    if (resource == 9) {
                        // Resource 9 comes in tens, the others in ones.
                        loot[resource] += Townsmen2.randomInRange(1, 3) * 10;
                    } else {
                        loot[resource] += Townsmen2.randomInRange(1, 3);
                    }
                }
            } else {
                --eventCount;
            }
        }
        // Loot from all rounds is kept, but a run with no successful round, including zero or
        // negative rounds, returns an all-zero array.
        return eventCount > 0 ? loot : new int[10];
    }

    /**
     * Charges the cell's start cost; returns false when it cannot be afforded.
     */
    private static boolean beginTask(Cell cell) {
        // Progress set to 100 per worker: rate 10 with 20 workers costs (20000 + 1000) / 2000 =
        // 10.
        cell.progress = (short) (100 * cell.workers);
        if (Townsmen2.canAfford(cell)) {
            Townsmen2.payCost(cell);
            return true;
        } else {
            return false;
        }
    }

    static int getStoredValue() {
        return storedValue;
    }

    static boolean setWarWithAI(boolean warWithAI) {
        Townsmen2.warWithAI = warWithAI;
        return warWithAI;
    }

    static int setStoredValue(int storedValue) {
        Townsmen2.storedValue = storedValue;
        return storedValue;
    }

}
