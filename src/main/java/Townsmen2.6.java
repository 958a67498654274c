import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Townsmen2
extends MIDlet
implements CommandListener {
    private static int alertId;
    private static Vector eventQueue;
    private static int cursor;
    public static boolean paused;
    private static RenderCanvas activeScreen;
    private static String statusText;
    private static String alertText;
    private static boolean busy;
    public static int currentScreen;
    private static Form form;
    static byte[][] cityTiles;
    static byte[] costTable2;
    static byte[] baseValues;
    static byte[][][] caps;
    static byte[][] bonusTable;
    static byte[][] altTable;
    static byte[][] cooldowns;
    static byte[][][] bonuses;
    static byte[] slotIndex;
    static byte[] frameTypes = new byte[35];
    static short[] spriteX = new short[35];
    static short[] spriteY = new short[35];
    static Class resourceClass;
    public static long gameTime;
    public static boolean lateWarning;
    public static int year;
    public static int cashDisplay;
    public static Cell player;
    static byte[] flags = new byte[6];
    String footerText;
    static Vector conditions;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursorX2;
    public static int cursorY2;
    public static int offsetX;
    public static int happiness;
    public static int scrollRemainder;
    public static int baseRow;
    public static int baseSize;
    public static Cell[][] cells;
    /**
     * Two sprite slots per cell type, indexed by type * 2: one drawn below the cursor highlight
     * and one above it. -1 means no sprite. Index 40 serves a building with a running timer and
     * variant 1.
     */
    static int[] codeTable = {0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0,
            14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28};
    public static int cursorX;
    public static int cursorY;
    public static int brushX;
    public static int brushY;
    public static int selectedIndex;
    static int bonusCount;
    static Vector activeTasks = new Vector(1);

    private void drawHeader(Graphics g) {
        // The year is shown one higher than stored and wrapped to four digits. The stock is capped
        // at 99999 to fit.
        int displayYear2 = (year + 1) % 10000;
        int stock = player.stock[9];
        if (stock > 99999) {
            stock = 99999;
        }
        // drop shadow
        g.setColor(0);
        // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the stock is right-aligned at x = 79.
        g.drawString(String.valueOf(footerText) + " " + displayYear2, 2, 6, 20);
        g.drawString("" + stock, 79, 6, 24);
        g.setColor(16777215);
        g.drawString(String.valueOf(footerText) + " " + displayYear2, 1, 5, 20);
        g.setColor(16768637);
        g.drawString("" + stock, 78, 5, 24);
        spriteX[24] = 79;
        spriteY[24] = 1;
        this.drawSprite(g, 24);
    }

    private void drawCellStatus(Graphics g) {
        int maxValue;
        Cell c2 = Townsmen2.cells[cursorY][cursorX];
        int cellStatusFrame = slotIndex[c2.type];
        boolean isBuilding = c2.type >= 7;
        // Nothing is drawn for a non-building cell that has no status frame and no running timer.
        if (!isBuilding && cellStatusFrame == -1 && c2.timer == 0) return;
        int Y = Townsmen2.rowToPixelY(cursorY);
        int X = Townsmen2.colToPixelX(cursorX, cursorY);
        int nodeHeight = Y + this.getCellCost(c2);
        spriteX[25] = (short)(X + 1);
        spriteY[25] = (short)(nodeHeight - 16);
        this.drawSprite(g, 25);
        int icon = Townsmen2.getCellIcon(c2);
        if (icon >= 0) {
            frameTypes[23] = (byte)icon;
            spriteX[23] = (short)(X + 4);
            spriteY[23] = (short)(nodeHeight - 12);
            this.drawSprite(g, 23);
        }
        int current;
        int color = 16776960;
        // While the timer runs, the bar is blue and shows elapsed time. For example, a table value
        // of 5 and a timer of 200 give 300 of 500, a width of 10.
        if (c2.timer > 0) {
            color = 255;
            if (c2.type >= 7) {
                if (c2.variant > 0) {
                    maxValue = 100 * bonusTable[c2.type - 7][c2.variant - 1];
                } else {
                    maxValue = 100 * altTable[c2.type - 7][c2.level + 1];
                }
            } else {
                maxValue = 100 * baseValues[c2.type];
            }
            current = maxValue - c2.timer;
        } else if (c2.type >= 7) {
            int x0;
            int i;
            int y = nodeHeight - 13;
            // progress is taken as a percentage of the 17-pixel bar; for example, 50 gives 8.
            int filled = c2.progress * 100 / 100 * 17 / 100;
            g.setColor(16711680);
            g.fillRect(x0 = X + 13, y, filled, 2);
            g.setColor(0);
            g.fillRect(x0 + filled, y, 17 - filled, 2);
            int x = X + 13;
            int y1 = nodeHeight - 7;
            // Draws level + 1 pips, 4 pixels apart.
            for (i = 0; i <= c2.level; ++i) {
                spriteX[26] = (short)x;
                spriteY[26] = (short)y1;
                this.drawSprite(g, 26);
                x += 4;
            }
            int slot = c2.type;
            switch (slot) {
                case 16: {
                    current = c2.stock[9];
                    maxValue = caps[c2.type - 7][9][c2.level];
                    break;
                }
                case 18: {
                    // While this cell is in activeTasks both values are 0, which draws an empty
                    // bar.
                    if (Townsmen2.indexOfGroup(activeTasks, c2) == -1) {
                        current = c2.progress / 20;
                        maxValue = costTable2[c2.level] / 20;
                        break;
                    }
                    current = 0;
                    maxValue = 0;
                    break;
                }
                case 15: 
                case 17: {
                    current = Townsmen2.sumStock();
                    maxValue = Townsmen2.sumLimits();
                    break;
                }
                default: {
                    current = c2.stock[bonuses[c2.type - 7][c2.level][10]];
                    maxValue = caps[c2.type - 7][bonuses[c2.type - 7][c2.level][10]][c2.level];
                }
            }
        } else {
            current = c2.current;
            maxValue = c2.max;
        }
        int nodeTop = nodeHeight - 10;
        int nodeWidth = 17;
        // A zero max draws an empty bar, while a negative max or a negative current leaves the bar
        // full.
        if (maxValue > 0) {
            if (current >= 0) {
                nodeWidth = current * 100 / maxValue * 17 / 100;
            }
        } else if (maxValue == 0) {
            nodeWidth = 0;
        }
        g.setColor(color);
        g.fillRect(X + 13, nodeTop, nodeWidth, 2);
        g.setColor(0);
        g.fillRect(X + 13 + nodeWidth, nodeTop, 17 - nodeWidth, 2);
    }

    /**
     * Returns 0, 1 or 2. The shape of cond follows readConditions: [0, stock index, min, target],
     * [1, cell type, min, target, level] or [2, kind, value]. An unknown group gives 2 and an
     * unknown kind in group 2 gives 0.
     */
    private int evaluateCondition(short[] cond) {
        int result = 2;
        switch (cond[0]) {
            case 2: {
                result = 0;
                switch (cond[1]) {
                    case 0: {
                        // Yields 1 once year reaches cond[2] - 1, that is once the shown year
                        // (year + 1) reaches cond[2]. For example, cond[2] = 10 gives 2 up to year
                        // 8 and 1 from year 9. A zero limit never triggers.
                        result = cond[2] != 0 ? (year < cond[2] - 1 ? 2 : 1) : 2;
                        break;
                    }
                    case 1: {
                        if (cashDisplay < cond[2]) break;
                        result = 2;
                        break;
                    }
                    case 2: {
                        if (bonusCount < cond[2]) break;
                        result = 2;
                    }
                }
                break;
            }
            case 0: {
                int stock = Townsmen2.player.stock[cond[1]];
                // A stock below a nonzero minimum gives 1. Otherwise a stock below a nonzero
                // target gives 0, and anything else gives 2.
                if (cond[2] != 0 && stock < cond[2]) {
                    result = 1;
                    break;
                }
                if (cond[3] == 0 || stock >= cond[3]) break;
                result = 0;
                break;
            }
            case 1: {
                result = 0;
                // Type 17 is checked against the player's own level instead of counting cells.
                if (cond[1] == 17) {
                    if (Townsmen2.player.level < cond[4]) break;
                    result = 2;
                    break;
                }
                // Only cells whose timer is 0 are counted, and each must have a level of 0..2 to
                // index levels.
                Vector found = Townsmen2.findCellsOfType(cond[1], false);
                int[] levels = new int[3];
                int q = found.size();
                while (--q >= 0) {
                    ++levels[((Cell)found.elementAt(q)).level];
                }
                if (cond[2] != 0) {
                    int sum = 0;
                    for (int level = cond[4]; level < 3; ++level) {
                        sum += levels[level];
                    }
                    if (sum < cond[2]) {
                        result = 1;
                    }
                }
                // With a zero target the result stays 0 here, even when the minimum is met.
                if (result == 1 || cond[3] == 0) break;
                int sum = 0;
                for (int level = cond[4]; level < 3; ++level) {
                    sum += levels[level];
                }
                if (sum < cond[3]) break;
                result = 2;
            }
        }
        return result;
    }

    /**
     * True only when the player holds none of the stock listed in cityTiles[0] and every building
     * is type 17 at level 0 with no progress.
     */
    public boolean isFinished() {
        int placed;
        for (placed = 0; placed < cityTiles[0].length; ++placed) {
            if (player.stock[cityTiles[0][placed]] <= 0) continue;
            return false;
        }
        placed = Townsmen2.mapHeight;
        while (--placed >= 0) {
            int x = Townsmen2.mapWidth;
            while (--x >= 0) {
                Cell c = Townsmen2.cells[placed][x];
                if (c.type >= 7 && c.type != 17) {
                    return false;
                }
                if (c.type < 7 || c.type != 17 || c.level <= 0 && c.progress == 0) continue;
                return false;
            }
        }
        return true;
    }

    public int getVictoryState() {
        int result;
        if (this.isFinished()) {
            return 1;
        }
        result = 2;
        int size = conditions.size();
        if (size > 0) {
            short[] cond = (short[])conditions.elementAt(0);
            // A lone year condition is judged here instead: 0 before the limit and 2 once it is
            // reached, where evaluateCondition would give 2 and then 1.
            if (size == 1 && cond[0] == 2 && cond[1] == 0) {
                return year < cond[2] - 1 ? 0 : 2;
            }
            // Scans from the last condition to the first. Any 1 returns at once, any 0 makes the
            // result 0, and only all-2 keeps 2. With no conditions the result is 0.
            while (--size >= 0) {
                cond = (short[])conditions.elementAt(size);
                int e = this.evaluateCondition(cond);
                if (e == 1) {
                    return 1;
                }
                if (e != 0) continue;
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Reads three groups in a fixed order: stock conditions (4 shorts), building conditions (5)
     * and other conditions (3). A count of zero or below reads none. evaluateCondition relies on
     * these lengths.
     */
    private static void readConditions(DataInputStream f) throws Exception {
        int n;
        conditions = new Vector();
        n = f.readByte();
        while (n > 0) {
            short[] cond = new short[4];
            cond[0] = 0;
            cond[1] = (short)f.read();
            cond[2] = f.readShort();
            cond[3] = f.readShort();
            conditions.addElement(cond);
            --n;
        }
        n = f.readByte();
        while (n > 0) {
            short[] cond = new short[5];
            cond[0] = 1;
            cond[1] = (short)f.read();
            cond[2] = f.readShort();
            cond[3] = f.readShort();
            cond[4] = (short)f.read();
            conditions.addElement(cond);
            --n;
        }
        n = f.readByte();
        while (n > 0) {
            short[] cond = new short[3];
            cond[0] = 2;
            cond[1] = (short)f.read();
            cond[2] = f.readShort();
            conditions.addElement(cond);
            --n;
        }
    }

    private static void loadLevel(int levelNumber) throws Exception {
        Townsmen2.clearEffects();
        cursorX = 0;
        cursorY = 0;
        brushX = 2;
        brushY = 2;
        cashDisplay = 0;
        InputStream r = resourceClass.getResourceAsStream("/m");
        DataInputStream f = new DataInputStream(r);
        // "/m" starts with the byte length of every level. The loop below skips the levels before
        // levelNumber.
        short[] locations = Townsmen2.readShortArray(f);
        // skip the data of the preceding levels
        for (int i = 0; i < levelNumber; ++i) {
            f.skip(locations[i]);
        }
        f.readByte();
        int flagCount = f.readByte();
        // Conditions come before the map in the file, so this order is fixed.
        Townsmen2.readConditions(f);
        if (flagCount > 0) {
            byte flagValue = f.readByte();
            if (flags != null && flags.length > 4) {
                flags[4] = flagValue;
            }
        }
        mapWidth = f.readByte();
        mapHeight = f.readByte();
        cursorX2 = 0;
        cursorY2 = 0;
        offsetX = 0;
        happiness = 0;
        baseRow = 4;
        baseSize = 10;
        cells = new Cell[mapHeight][mapWidth];
        Townsmen2.readMap(f, null, null);
        Townsmen2.centerView();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = Townsmen2.cells[y][x];
                if (c.type < 7) continue;
                // Every building starts with delay 1000 and a cooldown of 100 × its table value
                // for its type and level.
                c.delay = 1000;
                c.cooldown = (short)(Townsmen2.cooldowns[c.type - 7][c.level] * 100);
            }
        }
        f.close();
        Townsmen2.refreshCells();
        Townsmen2.updateEventTier();
    }

    private void drawMap(Graphics g) {
        int y = cursorY2;
        int to = y + baseSize < mapHeight ? y + baseSize : mapHeight;
        int xs = cursorX;
        int ys = cursorY;
        // An empty row window puts the view back on the player and skips drawing for this frame.
        if (to <= 0) {
            baseSize = 10;
            mapHeight = cells[0].length;
            cursorY2 = 0;
            setCursor(player.x, player.y);
            Townsmen2.centerView();
            return;
        }
        int Y = happiness;
        while (y < to) {
            int x = cursorX2;
            int to2 = x + baseRow < mapWidth ? x + baseRow : mapWidth;
            if (to2 <= 0) {
                baseRow = 4;
                mapWidth = cells.length;
                cursorX2 = 0;
                setCursor(player.x, player.y);
                Townsmen2.centerView();
                return;
            }
            int X = offsetX;
            // Odd rows sit half a cell (17 pixels) to the right. Rows are only 9 pixels apart, so
            // they overlap.
            if ((y & 1) > 0) {
                X += 34 / 2;
            }
            while (x < to2) {
                if (x != xs || y != ys) {
                    drawCell(g, x, y, X, Y, 0);
                }
                X += 34;
                ++x;
            }
            Y += 9;
            ++y;
        }
        // the cell under the cursor is drawn last, on top of the others
        xs = offsetX + (xs - cursorX2) * 34 + ((ys & 1) > 0 ? 17 : 0);
        ys = happiness + (ys - cursorY2) * 9;
        // Highlight 2 draws no highlight sprite in drawCell.
        if (currentScreen == 205) {
            drawCell(g, cursorX, cursorY, xs, ys, 2);
        } else {
            drawCell(g, cursorX, cursorY, xs, ys, 1);
        }
    }

    /**
     * X and Y are map coordinates. cursorX and cursorY here are pixel positions and hide the
     * static fields of the same name.
     */
    private void drawCell(Graphics g, int X, int Y, int cursorX, int cursorY, int highlight) {
        Cell c2 = cells[Y][X];
        int code = c2.type * 2;
        if (c2.timer > 0 && c2.type >= 7 && c2.variant == 1) {
            code = 40;
        }
        int code2 = codeTable[code];
        if (code2 != -1) {
            byte type = c2.frame;
            frameTypes[code2] = type;
            spriteX[code2] = (short)cursorX;
            spriteY[code2] = (short)cursorY;
            drawSprite(g, code2);
        }
        // The highlight goes between the two layers, so the upper layer covers it.
        if (highlight == 1) {
            spriteX[19] = (short)cursorX;
            spriteY[19] = (short)cursorY;
            drawSprite(g, 19);
        }
        if ((code2 = codeTable[code + 1]) != -1) {
            byte type = c2.frame;
            frameTypes[code2] = type;
            spriteX[code2] = (short)cursorX;
            spriteY[code2] = (short)cursorY;
            drawSprite(g, code2);
        }
        if (c2.overlayFrame != -1) {
            frameTypes[23] = (byte)c2.overlayFrame;
            spriteX[23] = (short)(cursorX + 13);
            spriteY[23] = (short)(cursorY + 8);
            this.drawSprite(g, 23);
        }
        int y = c2.units.size();
        while (--y >= 0) {
            ((Unit)c2.units.elementAt(y)).draw(g);
        }
        // effectCount is how many of the 8 effectSlots are in use. Slots are scanned from 7 down,
        // and the scan stops once that many have been drawn.
        y = c2.effectCount;
        int i = 8;
        while (y > 0 && --i >= 0) {
            if (c2.effectSlots[i] == -1) continue;
            drawEffectGroup(g, c2.effectSlots[i]);
            --y;
        }
    }

    public static void ensureCursorVisible() {
        int X = colToPixelX(cursorX, cursorY);
        int Y = rowToPixelY(cursorY);
        // The cursor cell counts as visible when its top-left pixel lies in 0..62 by 0..47, so a
        // 34×18 cell fits inside the 96×65 view.
        while (X < 0 || X > 62 || Y < 0 || Y > 47) {
            Townsmen2.scrollViewToCursor();
            X = colToPixelX(cursorX, cursorY);
            Y = rowToPixelY(cursorY);
        }
    }

    private static void scrollViewToCursor() {
        int Y;
        int a = 96;
        // X is how far the cell's right edge passes the 96-pixel view width.
        int X = colToPixelX(cursorX, cursorY) + 34 - a;
        if (X >= 0) {
            offsetX -= X;
            // Moving whole 34-pixel columns from offsetX into cursorX2 leaves every column's pixel
            // position unchanged.
            while (offsetX <= -34 && cursorX2 < mapWidth - 1) {
                offsetX += 34;
                ++cursorX2;
            }
        } else {
            a = colToPixelX(cursorX, cursorY);
            if (a < 0) {
                offsetX -= a;
                while (offsetX > -34 && cursorX2 > 0) {
                    offsetX -= 34;
                    --cursorX2;
                }
            }
        }
        a = 65;
        Y = rowToPixelY(cursorY) + 18 - a;
        if (Y >= 0) {
            happiness -= Y;
            // Each row step of cursorY2 is paired with 18 pixels of happiness while rows are 9
            // pixels apart, so the cursor's pixel row moves by 9 per step.
            while (happiness < -18 && cursorY2 < mapHeight - 1) {
                happiness += 18;
                ++cursorY2;
            }
        } else {
            a = rowToPixelY(cursorY);
            if (a < 0) {
                happiness -= a;
                while (happiness > -18 && cursorY2 > 0) {
                    happiness -= 18;
                    --cursorY2;
                }
            }
        }
    }

    public static void setCursor(int x, int y) {
        // The window is recentred only when the new cell lies outside it, then clamped to the map.
        // For example, baseRow 4 and x = 10 give cursorX2 = 8.
        if (x < cursorX2 || x >= cursorX2 + baseRow || y < cursorY2 || y >= cursorY2 + baseSize) {
            cursorX2 = x - baseRow / 2;
            if (cursorX2 < 0) {
                cursorX2 = 0;
            } else if (cursorX2 + baseRow >= mapWidth) {
                cursorX2 = mapWidth - baseRow;
            }
            cursorY2 = y - baseSize / 2;
            if (cursorY2 < 0) {
                cursorY2 = 0;
            } else if (cursorY2 + baseSize >= mapHeight) {
                cursorY2 = mapHeight - baseSize;
            }
        }
        cursorX = x;
        cursorY = y;
        Townsmen2.ensureCursorVisible();
    }

    /**
     * For example, offsetX 0, cursorX2 2 and x 3 on an odd row give 34 + 17 = 51.
     */
    public static int colToPixelX(int x, int y) {
        return offsetX + (x - cursorX2) * 34 + ((y & 1) > 0 ? 34 / 2 : 0);
    }

    public static int rowToPixelY(int y) {
        return happiness + (y - cursorY2) * 9;
    }

    /**
     * Returns the smaller of byte 4 of the two layers' 5-byte dataTable records. With no lower
     * layer it starts from 0, so only a negative upper value counts.
     */
    public int getCellCost(Cell c2) {
        int code2;
        int checked = c2.type * 2;
        int code = codeTable[checked];
        byte cost = 0;
        if (code != -1) {
            cost = dataTable[code * 5 + 4];
        }
        if ((code2 = codeTable[checked + 1]) != -1 && dataTable[code2 * 5 + 4] < cost) {
            cost = dataTable[code2 * 5 + 4];
        }
        return cost;
    }

    public static int countCellsOfType(int type) {
        int c = 0;
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                if (cells[y][x].type != type) continue;
                ++c;
            }
        }
        return c;
    }

    /**
     * Cells with a running timer are left out, and with hasStock so are cells whose current is 0.
     * Results come in reverse row-major order.
     */
    public static Vector findCellsOfType(int type, boolean hasStock) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c2 = cells[y][x];
                if (c2.type != type || c2.timer != 0 || hasStock && c2.current == 0) continue;
                targets.addElement(c2);
            }
        }
        return targets;
    }

    /**
     * Scans backwards, so it returns the last cell in row-major order that matches and has a timer
     * of 0, or null.
     */
    public static Cell findFirstCellOfType(int type) {
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = cells[y][x];
                if (c.type != type || c.timer != 0) continue;
                return c;
            }
        }
        return null;
    }

    public static Cell pickBestCell(int x, int y, int type, boolean hasStock) {
        Vector targets = Townsmen2.findCellsOfType(type, hasStock);
        int c = targets.size();
        if (c == 0) {
            return null;
        }
        // A single candidate is returned without computing distances.
        if (c == 1) {
            return (Cell)targets.elementAt(0);
        }
        int[] distances = new int[c];
        int i = c;
        while (--i >= 0) {
            Cell c2 = (Cell)targets.elementAt(i);
            distances[i] = Townsmen2.lineSteps(x, y, c2.x, c2.y);
        }
        // bubble sort by distance, ties broken by the larger current value
        i = 0;
        // i counts comparisons in a row that need no swap, and every swap resets it. Sorting stops
        // once c such comparisons follow each other.
        while (i < c) {
            for (int j = 0; j < c - 1; ++j) {
                if (distances[j] < distances[j + 1]) {
                    ++i;
                    continue;
                }
                Cell obj0 = (Cell)targets.elementAt(j);
                Cell obj1 = (Cell)targets.elementAt(j + 1);
                // On equal distance, a current of -1 sorts ahead of any other value, and otherwise
                // the larger current comes first. Equal pairs are never swapped, so the loop ends.
                if (distances[j] == distances[j + 1] && (obj0.current == -1 || obj1.current != -1 && obj0.current >= obj1.current)) {
                    ++i;
                    continue;
                }
                i = 0;
                int a = distances[j];
                distances[j] = distances[j + 1];
                distances[j + 1] = a;
                targets.setElementAt(obj1, j);
                targets.setElementAt(obj0, j + 1);
            }
        }
        return (Cell)targets.elementAt(0);
    }

    public Cell pickRandomBuilding(int level, int progress) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = cells[y][x];
                if (c.type < 7 || c.level > level || c.progress < progress || c.timer != 0 || c.type == 17 && c.level == 0) continue;
                targets.addElement(c);
            }
        }
        if (targets.size() > 0) {
            return (Cell)targets.elementAt(Townsmen2.randomInRange(0, targets.size() - 1));
        }
        return null;
    }

    public Cell pickRandomCellOfTypes(byte[] types) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c2 = cells[y][x];
                if (c2.timer != 0) continue;
                // A cell is added once per matching entry, so a type listed twice is twice as
                // likely to be picked.
                int i = types.length;
                while (--i >= 0) {
                    if (c2.type != types[i]) continue;
                    targets.addElement(c2);
                }
            }
        }
        if (targets.size() > 0) {
            return (Cell)targets.elementAt(Townsmen2.randomInRange(0, targets.size() - 1));
        }
        return null;
    }

    public static void centerView() {
        int Y;
        int n;
        // The width includes the half-cell shift of odd rows. A map narrower than the 96-pixel
        // view is centred; for example, mapWidth 2 gives w = 85 and offsetX = 5.
        int w = mapWidth * 34 + 34 / 2;
        if (w < 96) {
            offsetX = (96 - w) / 2;
        }
        if ((Y = mapHeight * 18 / 2) < 65) {
            happiness = (65 - Y) / 2;
        }
        scrollRemainder = 0;
        int y = rowToPixelY(cursorY);
        // If the cursor row sits above pixel 29, the view moves down by the difference. Whole
        // 9-pixel rows go through cursorY2 as far as it allows, and the rest through happiness, so
        // the cursor lands at pixel 29.
        n = (Y = y - 29) < 0 ? -Y : 0;
        if (n > 0) {
            scrollRemainder = n;
            n = cursorY2 < scrollRemainder / 9 ? cursorY2 : scrollRemainder / 9;
            cursorY2 -= n;
            scrollRemainder -= n * 9;
            happiness += scrollRemainder;
        }
        Townsmen2.ensureCursorVisible();
    }

    public static void onCursorMoved() {
        // Acts only when the cursor has left the cell recorded in brushX/brushY. loadLevel sets
        // those to 2,2 and the cursor to 0,0, so the first call after a load always recentres and
        // resets gameTime.
        if (brushX != cursorX || brushY != cursorY) {
            gameTime = System.currentTimeMillis();
            lateWarning = false;
            Townsmen2.centerView();
            brushX = cursorX;
            brushY = cursorY;
        }
    }

    public static void showSelectionMenu() {
        int sel = Townsmen2.saveBytes(flags, 2);
        // Return values other than 1 and 2 show nothing.
        if (sel == 2) {
            Townsmen2.changeStageWithNames(alertId, Townsmen2.getString(39), Townsmen2.getString(40));
        } else if (sel == 1) {
            Townsmen2.changeStageWithNames(alertId, Townsmen2.getString(39), Townsmen2.getString(42));
        }
    }

}
