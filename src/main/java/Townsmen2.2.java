import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {
    private static int alertId;
    private static Vector eventQueue;
    private static Vector cachedItems;
    private static int cursor;
    private static RenderCanvas activeScreen;
    private static String statusText;
    private static String alertText;
    private static boolean busy;
    private static int currentLevel;
    public static int currentScreen;
    private static int lastKey;
    public static boolean[] flags2;
    private static List menuList;
    private static Vector menuItemIds;
    private static Form form;
    static byte[] costTable2;
    static short[][] cropTable;
    static boolean soundOn = false;
    static boolean musicOn = false;
    static boolean toggleC = false;
    static Object[] objectPool;
    private static int currentSound;
    private static int playingSound;
    public static Image[] images = new Image[45];
    public static boolean[] imageLoaded = new boolean[45];
    private static boolean[] slotUsed = new boolean[35];
    static byte[] frameTypes = new byte[35];
    static short[] spriteX = new short[35];
    static short[] spriteY = new short[35];
    static Class resourceClass;
    static Townsmen2 instance;
    public static Cell player;
    static Vector conditions;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursorX2;
    public static int cursorY2;
    public static int baseRow;
    public static int baseSize;
    public static Cell[][] cells;
    public static int cursorX;
    public static int cursorY;

    private static Displayable createDisplayable(int id) {
        Object screen = null;
        // Entries come in pairs, a head and a tag, and every pair whose tag has this id in its low
        // 10 bits adds to the screen. The low 4 bits of the head pick the element type. Commands
        // and items attach to the screen, form or list built by an earlier matching pair, so the
        // pair that builds the screen must come first in the table.
        for (int index = 0; index < itemTable.length; index += 2) {
            int head = itemTable[index];
            int tag = itemTable[index + 1];
            if (id == (tag & 0x3ff)) {
                switch (head & 0xf) {
                    case 0:
                        screen = new RenderCanvas(instance, head >>> 14, tag & 0x3c00 | head >> 4 & 0x3ff);
                        cursor = head;
                        break;
                    case 1:
                        form = new Form(getString(head >> 4 & 0x3ff));
                        screen = form;
                        ((Displayable) screen).setCommandListener(instance);
                        new Vector();
                        cursor = head;
                        break;
                    case 2:
                        int listType;
                        // Maps the packed code to a List type: 1 gives IMPLICIT (3), 2 gives
                        // EXCLUSIVE (1) and 3 gives MULTIPLE (2).
                        switch (head >> 4 & 0xf) {
                            case 1:
                                listType = 3;
                                break;
                            case 2:
                                listType = 1;
                                break;
                            case 3:
                                listType = 2;
                                break;
                            default:
                                listType = 0;
                        }
                        menuList = new List(getString(head >> 8 & 0x3ff), listType);
                        menuItemIds = new Vector();
                        screen = menuList;
                        ((Displayable) screen).setCommandListener(instance);
                        cursor = head;
                        break;
                    case 3:
                        ((Displayable) screen)
                                .addCommand(new Command(getString(head >> 4 & 0x3ff), (head >> 24 & 1) == 1 ? 2 : 1,
                                head >>> 25 << 13 | tag & 0x3c00 | head >> 14 & 0x3ff));
                        break;
                    case 5:
                        Image image = null;
                        // A top byte of 255 means the item has no image.
                        if (head >>> 24 != 255) {
                            image = images[head >>> 24];
                        }
                        if (form != null) {
                            if (image != null) {
                                form.append(image);
                            } else {
                                form.append(getString(head >> 4 & 0x3ff));
                            }
                        } else if (menuList != null) {
                            menuList.append(getString(head >> 4 & 0x3ff), image);
                            // menuItemIds runs parallel to the list entries, so a selected index
                            // maps back to its packed id.
                            menuItemIds.addElement(new Integer(head >> 14 & 0x3ff | tag & 0x3c00));
                        }
                        break;
                    case 6:
                        Alert alert = new Alert(getString(head >> 4 & 0x3ff));
                        if (id == 8) {
                            // Two characters of this fixed string supply the year digits. The
                            // MIDlet-Version attribute is added on its own line.
                            char[] cs = new String("11/09/04 15:05:39").toCharArray();
                            alert.setString(new StringBuffer().append("(c) 20").append(cs[6]).append(cs[7])
                                    .append(" ").append(getString(head >> 14 & 0x3ff)).append("\n")
                                    .append(((MIDlet) instance).getAppProperty("MIDlet-Version")).toString());
                        } else {
                            alert.setString(getString(head >> 14 & 0x3ff));
                        }
                        // The top byte is in units of 50 ms, so 40 gives 2000 ms. A byte of 0
                        // becomes -2, which is Alert.FOREVER.
                        int timeout = (head >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? -2 : timeout);
                        screen = alert;
                        break;
                    default:
                }
            }
        }
        return (Displayable) screen;
    }

    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(createDisplayable(id));
    }

    // Entries are packed as (key << 8) | value, with an 8-bit value.
    private static int findValueIndex(int key) {
        for (int index = 0; index < eventQueue.size(); index++) {
            if (((Integer) eventQueue.elementAt(index)).intValue() >>> 8 == key) return index;
        }
        return -1;
    }

    private static void storeValue(int key, int value) {
        // The value must fit in 0..255. A larger or negative value spills into the key bits.
        // Example: key 3 with value 7 packs to 0x307.
        int packed = value | key << 8;
        int index = findValueIndex(key);
        if (index == -1) {
            eventQueue.addElement(new Integer(packed));
        } else {
            eventQueue.setElementAt(new Integer(packed), index);
        }
    }

    private static int getValue(int key) {
        int index = findValueIndex(key);
        // A missing key reads as 0, the same as a stored 0.
        if (index == -1) return 0;
        return ((Integer) eventQueue.elementAt(index)).intValue() & 0xff;
    }

    public void pushState(int state) {
        cachedItems.addElement(new Integer(state));
    }

    private int popState() {
        // Throws if no state was pushed.
        int state = ((Integer) cachedItems.lastElement()).intValue();
        cachedItems.removeElement(cachedItems.lastElement());
        return state;
    }

    public static void changeStage(int stage) {
        closeScreen();
        alertId = stage;
        openScreen();
    }

    public static void changeStageWithNames(int stage, String status, String alert) {
        closeScreen();
        statusText = status;
        alertText = alert;
        alertId = stage;
        openScreen();
        // The names are visible only while openScreen runs.
        statusText = null;
        alertText = null;
    }

    public static void changeStageWithFlag(int level, boolean flag) {
        closeScreen();
        busy = flag;
        currentLevel = level;
        alertId = level;
        openScreen();
    }

    public static void setMode(int mode) {
        // Repainting stays off while the screen switches, so no frame is drawn in the middle of a
        // change. lastKey keeps the screen being left.
        activeScreen.repaintOn = false;
        lastKey = currentScreen;
        leaveScreen();
        currentScreen = mode;
        updateState();
        activeScreen.repaintOn = true;
    }

    public static Cell[][] loadMap(byte[] data) {
        // data[0] must be 0..2. It picks the width and height pair (2x10, 3x12 or 3x14) and the
        // column pair used in rowRanges.
        byte[][] rowRanges = {{2, 5, 3, 9, 4, 10}, {2, 5, 3, 9, 4, 10}, {2, 5, 3, 9, 4, 10}};
        byte type = data[0];
        byte[] variants = {data[1], data[2], data[3]};
        byte[] sizes = {2, 10, 3, 12, 3, 14};
        mapWidth = sizes[type * 2];
        mapHeight = sizes[type * 2 + 1];
        int[] typeCounts = new int[4];
        // One cell is held back for the player. Whatever the three counted types leave over
        // becomes type 3 filler.
        typeCounts[3] = mapWidth * mapHeight - 1;
        for (int slot = 0; slot < typeCounts.length - 1; slot++) {
            switch (type) {
                case 0:
                    switch (variants[slot]) {
                        case 0:
                            // Each variant takes one third of the [low, high] range that belongs
                            // to this map type. For type 0, low is 2, high is 5 and the third is
                            // (5-2)/3 = 1, so variant 0 gives bounds 2..3, variant 1 gives 4..4
                            // and variant 2 gives 5..5.
                            typeCounts[slot] = randomInRange(rowRanges[slot][0], (rowRanges[slot][1] - rowRanges[slot][0]) / 3 + rowRanges[slot][0]);
                            break;
                        case 1:
                            typeCounts[slot] = randomInRange((rowRanges[slot][1] - rowRanges[slot][0]) / 3 + rowRanges[slot][0] + 1, rowRanges[slot][1] - (rowRanges[slot][1] - rowRanges[slot][0]) / 3);
                            break;
                        case 2:
                            typeCounts[slot] = randomInRange(rowRanges[slot][1] - (rowRanges[slot][1] - rowRanges[slot][0]) / 3 + 1, rowRanges[slot][1]);
                    }
                    break;
                case 1:
                    switch (variants[slot]) {
                        case 0:
                            typeCounts[slot] = randomInRange(rowRanges[slot][2], (rowRanges[slot][3] - rowRanges[slot][2]) / 3 + rowRanges[slot][2]);
                            break;
                        case 1:
                            typeCounts[slot] = randomInRange((rowRanges[slot][3] - rowRanges[slot][2]) / 3 + rowRanges[slot][2] + 1, rowRanges[slot][3] - (rowRanges[slot][3] - rowRanges[slot][2]) / 3);
                            break;
                        case 2:
                            typeCounts[slot] = randomInRange(rowRanges[slot][3] - (rowRanges[slot][3] - rowRanges[slot][2]) / 3 + 1, rowRanges[slot][3]);
                    }
                    break;
                case 2:
                    switch (variants[slot]) {
                        case 0:
                            typeCounts[slot] = randomInRange(rowRanges[slot][4], (rowRanges[slot][5] - rowRanges[slot][4]) / 3 + rowRanges[slot][4]);
                            break;
                        case 1:
                            typeCounts[slot] = randomInRange((rowRanges[slot][5] - rowRanges[slot][4]) / 3 + rowRanges[slot][4] + 1, rowRanges[slot][5] - (rowRanges[slot][5] - rowRanges[slot][4]) / 3);
                            break;
                        case 2:
                            typeCounts[slot] = randomInRange(rowRanges[slot][5] - (rowRanges[slot][5] - rowRanges[slot][4]) / 3 + 1, rowRanges[slot][5]);
                    }
            }
            // Type 1 always gets at least 2 cells. This lets the alternation in createUnit produce
            // both of its kinds.
            if (slot == 1 && typeCounts[slot] < 2) {
                typeCounts[slot] = 2;
            }
            if (slot != 3) {
                typeCounts[3] -= typeCounts[slot];
            }
        }
        int remaining = mapWidth * mapHeight;
        cursorX2 = 0;
        cursorY2 = 0;
        baseRow = 4;
        baseSize = 10;
        Cell[][] grid = new Cell[mapHeight][mapWidth];
        int playerCol;
        int playerRow;
        // The player is kept away from the map edges when the width allows it. A width of 2 places
        // the player anywhere.
        if (mapWidth == 3 || mapWidth == 4) {
            playerCol = randomInRange(1, mapWidth - 1 - 1);
            playerRow = randomInRange(2, mapHeight - 1 - 2);
        } else if (mapWidth > 4) {
            playerCol = randomInRange(2, mapWidth - 1 - 2);
            playerRow = randomInRange(5, mapHeight - 1 - 5);
        } else {
            playerCol = randomInRange(0, mapWidth - 1);
            playerRow = randomInRange(0, mapHeight - 1);
        }
        Cell cell = new Cell();
        cell.col = (byte) playerCol;
        cell.row = (byte) playerRow;
        cell.kind = 17;
        cell.variant = 0;
        cell.stats[0] = 10;
        cell.stats[1] = 0;
        cell.stats[2] = 5;
        cell.stats[3] = 5;
        cell.stats[4] = 5;
        cell.stats[5] = 0;
        cell.stats[6] = 0;
        cell.stats[7] = 0;
        cell.stats[8] = 0;
        cell.stats[9] = 100;
        cell.stored = 0;
        cell.cost = costTable2[cell.variant];
        cell.gold = 1000;
        cell.spent = 0;
        grid[cell.row][cell.col] = cell;
        player = cell;
        setCursor(player.col, player.row);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (grid[row][col] == null) {
                    // This is a weighted draw: each type wins in proportion to its remaining
                    // count. If the drawn type has run out, the first type in order 0..3 that
                    // still has a count is used instead.
                    int pick = randomInRange(0, remaining - 1);
                    int typeIndex;
                    if (pick < typeCounts[0]) {
                        typeIndex = 0;
                    } else if (pick >= typeCounts[0] && pick < typeCounts[0] + typeCounts[1]) {
                        typeIndex = 1;
                    } else if (pick >= typeCounts[0] + typeCounts[1] && pick < typeCounts[0] + typeCounts[1] + typeCounts[2]) {
                        typeIndex = 2;
                    } else {
                        typeIndex = 3;
                    }
                    if (typeCounts[typeIndex] <= 0) {
                        for (int t = 0; t < typeCounts.length; t++) {
                            int typeId = t;
                            if (typeCounts[typeId] > 0) {
                                typeCounts[typeId]--;
                                grid[row][col] = createUnit(typeId, row, col, data);
                                remaining--;
                                break;
                            }
                        }
                    } else {
                        typeCounts[typeIndex]--;
                        grid[row][col] = createUnit(typeIndex, row, col, data);
                        remaining--;
                    }
                }
            }
        }
        conditions = new Vector();
        updateEventTier();
        centerView();
        // createUnit uses these three fields as alternation flags. Clearing them means the next
        // map again starts with kind 5 and with kind 3.
        soundOn = false;
        musicOn = false;
        toggleC = false;
        clearEffects();
        return grid;
    }

    public static Cell createUnit(int type, int row, int col, byte[] data) {
        Cell cell = new Cell();
        cell.col = (byte) col;
        cell.row = (byte) row;
        cell.frame = 0;
        switch (type) {
            case 0:
                cell.kind = 1;
                break;
            case 1:
                // Type 1 cells strictly alternate between kind 5 and kind 6, starting with 5.
                if (soundOn == false) {
                    cell.kind = 5;
                    soundOn = true;
                    musicOn = false;
                } else if (musicOn == false) {
                    cell.kind = 6;
                    musicOn = true;
                    soundOn = false;
                }
                break;
            case 2:
                int pick;
                // The first type 2 cell is always kind 3. After that, each one is kind 3 or kind 2
                // at random.
                if (toggleC == false) {
                    pick = 0;
                    toggleC = true;
                } else {
                    pick = randomInRange(0, 1);
                }
                if (pick == 0) {
                    cell.kind = 3;
                } else {
                    cell.kind = 2;
                }
                break;
            case 3:
                cell.kind = 0;
        }
        // data[4] chooses a health band from the kind's row in cropTable. Band 0 runs from c0 to
        // 3*c0. Band 1 is the middle third of c1, and band 2 is the top third of c1 with a 10%
        // chance of -1. With c1 = 30, band 1 gives 10..20 and band 2 gives 21..30. Any other value
        // leaves health at 0.
        switch (data[4]) {
            case 0:
                cell.health = (short) randomInRange(cropTable[cell.kind][0], cropTable[cell.kind][0] * 3);
                break;
            case 1:
                cell.health = (short) randomInRange(cropTable[cell.kind][1] / 3, cropTable[cell.kind][1] - cropTable[cell.kind][1] / 3);
                break;
            case 2:
                if (randomInRange(0, 99) < 10) {
                    cell.health = -1;
                } else {
                    cell.health = (short) randomInRange(cropTable[cell.kind][1] - cropTable[cell.kind][1] / 3 + 1, cropTable[cell.kind][1]);
                }
        }
        cell.maxHealth = cell.health;
        return cell;
    }

    /**
     * Sprite 20 is drawn 2 px down and right first, and sprite 21 is drawn over it at x, y.
     */
    static void drawMarker(Graphics graphics, int frame, int x, int y) {
        frameTypes[20] = (byte) frame;
        spriteX[20] = (short) (x + 2);
        spriteY[20] = (short) (y + 2);
        drawSprite(graphics, 20);
        spriteX[21] = (short) x;
        spriteY[21] = (short) y;
        drawSprite(graphics, 21);
    }

    static void drawSelection(Graphics graphics, int spriteIndex, int x, int y) {
        frameTypes[0] = 0;
        spriteX[0] = (short) x;
        spriteY[0] = (short) y;
        drawSprite(graphics, 0);
        frameTypes[spriteIndex] = cells[cursorY][cursorX].frame;
        frameTypes[spriteIndex] = 0;
        spriteX[spriteIndex] = (short) x;
        spriteY[spriteIndex] = (short) y;
        drawSprite(graphics, spriteIndex);
    }

    public static void preloadSounds() {
        objectPool = new Object[spriteTable.length];
        for (int index = 0; index < spriteTable.length; index++) {
            if (spriteTable[index][2] == 1) {
                loadSound(index);
            }
        }
    }

    /**
     * flags2[1] gates sound index 1, and flags2[0] gates every other sound.
     */
    public static void playSound(int id) {
        currentSound = findSoundIndex(id);
        if (currentSound < 0) {
            return;
        }
        if (currentSound == 1) {
            if (!flags2[1]) {
                return;
            }
        } else if (!flags2[0]) {
            return;
        }
        for (int index = 0; index < objectPool.length; index++) {
            if (spriteTable[index][8] <= spriteTable[currentSound][8]) {
                stopSound(index);
            }
        }
        if (spriteTable[currentSound][2] == 1) {
            playLoadedSound(currentSound);
        } else {
            loadSound(currentSound);
            playLoadedSound(currentSound);
        }
    }

    public static void stopSound(int id) {
        int index = findSoundIndex(id);
        if (index < 0) {
            return;
        }
        stopSoundIndex(index);
    }

    public static void stopAllSounds() {
        int index = spriteTable.length;
        while (--index >= 0) {
            stopSoundIndex(index);
        }
    }

    private static void stopSoundIndex(int index) {
        // Only backend 0, the Nokia Sound, is handled here.
        switch (spriteTable[index][4]) {
            case 0:
                if (objectPool[index] != null) {
                    ((Sound) objectPool[index]).stop();
                }
        }
    }

    private static void loadSound(int index) {
        if (objectPool[index] != null) {
            return;
        }
        switch (spriteTable[index][4]) {
            case 0:
                InputStream resourceAsStream = ((Object) instance).getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(spriteTable[index][1]).append(".ott")
                        .toString());
                if (resourceAsStream != null) {
                    try {
                        // At most 1000 bytes of the .ott resource are read and passed in Nokia's
                        // tone format (1). Any failure leaves the slot null, so the sound simply
                        // does not play.
                        byte[] data = new byte[1000];
                        resourceAsStream.read(data);
                        resourceAsStream.close();
                        Sound sound = new Sound(data, 1);
                        sound.init(data, 1);
                        if (sound != null) {
                            objectPool[index] = sound;
                        }
                    } catch (Exception e) {
                    }
                }
                try {
                    resourceAsStream.close();
                } catch (Exception e) {
                }
        }
    }

    private static void playLoadedSound(int index) {
        switch (spriteTable[index][4]) {
            case 0:
                if ((Sound) objectPool[index] != null) {
                    // On the Nokia Sound API, state 1 means stopped and state 0 means playing. A
                    // sound therefore starts only when it is idle and the last sound started is
                    // either gone or no longer playing, so a new sound never cuts off one that is
                    // still playing.
                    if (((Sound) objectPool[index]).getState() == 1 && (objectPool[playingSound] == null || ((Sound) objectPool[playingSound]).getState() != 0)) {
                        if (spriteTable[index][5] < 0) {
                            ((Sound) objectPool[index]).play(0);
                        } else {
                            ((Sound) objectPool[index]).play(spriteTable[index][5] + 1);
                        }
                        playingSound = index;
                    }
                    if (spriteTable[index][3] == 0) {
                        // When column 3 is 0 the sound is dropped right after it starts. The next
                        // playSound then reloads it from its resource.
                        objectPool[index] = null;
                    }
                }
        }
    }

    private static int findSoundIndex(int id) {
        for (int index = 0; index < spriteTable.length; index++) {
            if (spriteTable[index][0] == id) {
                return index;
            }
        }
        return -1;
    }

    public static void releaseSound(int id) {
        int index = findSoundIndex(id);
        if (index >= 0 && objectPool[index] != null) {
            spriteTable[index][3] = 1;
            ((Sound) objectPool[index]).release();
            objectPool[index] = null;
        }
    }

    public static short[] readShortArray(InputStream stream) throws Exception {
        byte[] bytes = new byte[2];
        stream.read(bytes, 0, 2);
        // The count and the values are big-endian 16-bit numbers, so bytes 0x01 0x02 read as 258.
        // A count above 0x7fff turns negative and makes the array allocation fail.
        short count = (short) (bytes[0] << 8 & 0xff00 | bytes[1] & 0xff);
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            stream.read(bytes, 0, 2);
            values[index] = (short) (bytes[0] << 8 & 0xff00 | bytes[1] & 0xff);
        }
        return values;
    }

    /**
     * Every flag is cleared so that the next loadImages drops any image that is not marked again.
     */
    public static void clearImageFlags() {
        for (int index = 0; index < 45; index++) {
            imageLoaded[index] = false;
        }
    }

    /**
     * The first pass drops every image whose flag is cleared. It also records the highest flagged
     * index that is not yet loaded, so the resource read can stop there.
     */
    public static void loadImages() {
        InputStream stream = null;
        int last = -1;
        int index = 0;
        while (true) {
            if (index >= 45) {
                System.gc();
                try {
                    if (last >= 0) {
                        // Resource "i" holds a table of sizes followed by the image blobs, stored
                        // back to back in index order. Blobs that are not wanted are skipped so
                        // the stream stays aligned with the next one. Sizes are shorts, so each
                        // blob is below 32768 bytes.
                        stream = resourceClass.getResourceAsStream("i");
                        if (stream != null) {
                            short[] sizes = readShortArray(stream);
                            int imageIndex = 0;
                            while (imageIndex <= last && imageIndex < sizes.length) {
                                if (imageLoaded[imageIndex] && images[imageIndex] == null) {
                                    short size = sizes[imageIndex];
                                    if (size > 0) {
                                        byte[] data = new byte[size];
                                        stream.read(data, 0, size);
                                        images[imageIndex] = Image.createImage(data, 0, size);
                                    }
                                } else {
                                    stream.skip(sizes[imageIndex]);
                                }
                                imageIndex++;
                                // Collecting after every image keeps peak heap low. Any exception
                                // ends the loading silently, and the images already made are kept.
                                System.gc();
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                }
                return;
            } else {
                if (!imageLoaded[index]) {
                    images[index] = null;
                    System.gc();
                } else if (images[index] == null) {
                    last = index;
                }
                index++;
            }
        }
    }

    public static void unloadImages() {
        int length = images.length;
        while (--length > 0) {
            images[length] = null;
        }
    }

    /**
     * dataTable holds 5 bytes per sprite: image id, frame width, frame height, x offset and y
     * offset. Frames sit row-major in the sheet. Example: a 48-wide sheet with 16-wide frames has
     * 3 columns, so frame 4 is column 1, row 1.
     */
    static void drawSprite(Graphics graphics, int sprite) {
        int offset = sprite * 5;
        Image image = images[dataTable[offset + 0]];
        if (image != null) {
            byte width = dataTable[offset + 1];
            byte height = dataTable[offset + 2];
            int cols = image.getWidth() / width;
            if (cols < 1) {
                cols = 1;
            }
            int rows = image.getHeight() / height;
            if (rows < 1) {
                rows = 1;
            }
            int x = spriteX[sprite] + dataTable[offset + 3];
            int y = spriteY[sprite] + dataTable[offset + 4];
            int col = frameTypes[sprite] % cols;
            int row = frameTypes[sprite] / cols % rows;
            // The clip exposes just one frame, and the whole sheet is drawn shifted so that frame
            // lands at x, y. Anchor 20 is TOP|LEFT. Afterwards the clip goes back to the full
            // 96x65 screen.
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - col * width, y - row * height, 20);
            graphics.setClip(0, 0, 96, 65);
        }
    }

    public static void init() {

    }


    /**
     * Flags the sprite's image for the next loadImages. Sprites outside 0..34 are ignored.
     */
    public static void markSpriteShown(int sprite) {
        if (sprite >= 0 && sprite < 35) {
            byte imageId = dataTable[sprite * 5 + 0];
            imageLoaded[imageId] = true;
            slotUsed[sprite] = true;
        }
    }

    public static void markSpriteRange(int from, int to) {
        // Both ends are inclusive, but the range is marked only when from is below to, so from
        // equal to to marks nothing.
        if (from < to) {
            for (; from <= to; from++) {
                markSpriteShown(from);
            }
        }
    }
}
