import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Townsmen2 extends MIDlet implements CommandListener {
    private static int[] itemTable = new int[]{
            49152032, 1025, 49152064, 1026, 786, 4, -16512107, 1028, -16694171, 1028, -16676427, 1028, -16661611, 1028, -16646139, 1028, -16758283, 4, 14354, 16, -16561755, 16,
            -16545771, 16, 16842851, 1040, 39442, 17, -16219579, 1041, 17039459, 1041, 32018, 34, -16348299, 34, -16332827, 34, -16316491, 34, 17039459, 1058, 14098, 19, -16348299, 19, -16332827, 19, -16316491, 19,
            17334371, 1043, 38162, 20, -16348299, 20, -16332827, 20, -16316491, 20, 17088611, 1044, 52498, 21, -16348299, 21, -16332827, 21, -16316491, 21, 17104995, 1045, 40978, 22, -16348299, 22, -16332827, 22,
            -16316491, 22, 17121379, 1046, 39442, 18, -16514507, 18, -16135819, 1042, 17039459, 1042, 2465, 39, -16774715, 39, -972469005, 39, 17074563, 1063, 33042, 32, -16465355, 32, -16152203, 1056, 17039459,
            1056, 2049, 38, -16774715, 38, -972452621, 38, 17303939, 1062, 33042, 33, 17039459, 1057, 1121, 5, 50397283, 1029, 164387, 1029, 545, 10, -16777147, 10, 118003, 10, 50416003, 1034, 39730, 6, -16774267,
            6, -16777099, 6, -16773947, 6, -16776347, 6, -16775179, 6, -16777179, 6, -16777131, 6, 16842851, 1030, 14610, 7, -16105419, 1031, -16333867, 1031, -16301131, 1031, -16284763, 1031, -16317451, 1031,
            -16268219, 1031, -16120811, 1031, 16842851, 1031, 49, 41, -16776139, 41, 16892003, 1065, 1041, 40, -16776155, 40, 16892003, 1064, 977, 27, -16776219, 27, 16892003, 1051, 1009, 28, -16776187, 28, 16892003,
            1052, 945, 29, -16776251, 29, 16892003, 1053, 929, 30, 16892003, 1054, 1089, 31, -16776107, 31, 16892003, 1055, 1, 8, -16773963, 8, 16842851, 1032, 0, 4107, 2545, 12, -16777147, 12, -972469005, 1036,
            16959875, 1036, 2737, 37, -16774459, 37, -972681997, 37, 16910723, 37, 0, 4109};
    private static int alertId;
    private static Vector eventQueue;
    private static Vector cachedItems;
    private static int cursor;
    public static byte[] saveData;
    public static boolean paused;
    private static RenderCanvas activeScreen;
    private static String statusText;
    private static String alertText;
    private static boolean busy;
    private static int currentLevel;
    public static int currentScreen;
    private static int lastKey;
    public static boolean[] flags2;
    private static Displayable currentDisplayable;
    private static List menuList;
    private static Vector menuItemIds;
    private static Form form;
    static byte[][] cityTiles;
    static byte[] costTable2;
    static byte[][][] buildingData;
    static byte[] costs;
    static byte[] baseValues;
    static short[][] cropTable;
    static byte[][][] caps;
    static byte[][] bonusTable;
    static byte[][] altTable;
    static short[][][] bonusGrid;
    static byte[][][] consumeRates;
    static byte[][] cooldowns;
    static byte[][][] bonuses;
    static byte[] buildingTypes;
    static byte[][][] cityGrid;
    static byte[] cityFlags;
    static byte[] cityLevels;
    static byte[] cellIndex;
    static byte[] cityStates;
    static short[] costTable;
    static short[] descIds;
    static short[] nameIds;
    static short[] descIds2;
    static byte[] cycleOrder;
    static byte[] limits;
    static byte[] stockFood;
    static byte[] slotIndex;
    static byte[] scoreData;
    static byte[] buildKinds;
    static short[] rentTable;
    static byte[] eventChances;
    static byte[] eventDelays;
    InputStream input = null;
    static boolean soundOn = false;
    static boolean musicOn = false;
    static boolean toggleC = false;
    static byte[] dataTable=
            new byte[]{
                       0, 34, 18, 1, 0,
                       1, 31, 25, 2, -10, 2,
                        26, 14, 5, 2, 3, 20,
                         9, 8, 5, 4, 22, 14,
                         8, 1, 5, 23, 20, 7,
                         -6,6, 19, 19, 8, -4,
                         7, 21, 18,9, -6, 8,
                         22, 16, 8, -4,9, 20,
                         13, 9, -1, 10, 23, 23,
                         7, -9, 11, 23, 22, 8,
                         -7, 12, 15, 14, 11, 0,
                         13, 23, 16, 7, -4, 14,
                         24, 17, 7, -3, 15, 21,
                         24, 8, -9, 16, 26, 28,
                         6, -13, 17, 22, 26, 7,
                         -13, 18, 16, 22, 10, -9,
                         19, 34, 18, 1,0, 34,
                         16,16, 0, 0, 33, 20,
                         20, 0, 0, 32, 20, 20,
                         0, 0, 23, 7, 10, 0,
                         -1, 27, 16, 16, 0, 0,
                         28, 32, 16, 0, 0, 26,
                         4, 4, 0, 0, 30, 8,
                         8, 0, 0, 20, 27, 18,
                         3, -4, 31, 20, 37, -5,
                         -2, 21, 6, 7, -3, -8,
                         22, 16, 10, -8, -12, 24,
                         12, 11, 0, 0, 25, 6,
                         8,-3, -12, 29, 5,9,
                         2, 4};

    private static byte[][] spriteTable = new byte[][]{{0, 0, 0, 1, 0, 0, 0, 0, 0}, {1, 1, 0, 1, 0, -1, 0, 0, 0}, {2, 2, 0, 1, 0, 0, 0, 0, 0}, {3, 3, 0, 1, 0, 0, 0, 0, 0}, {4, 4, 0, 1, 0, 0, 0, 0, 0},
            {5, 5, 0, 1, 0, 0, 0, 0, 0}, {6, 6, 0, 1, 0, 0, 0, 0, 0}};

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
    static boolean gameLoaded = false;
    static boolean resourcesLoaded = false;
    public static Font font;
    public static Random random = new Random();
    public int tickCount;
    public static long lastTickTime;
    public static boolean repaintNeeded;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static GameObject selectedObject;
    static byte[] settings = new byte[6];
    static boolean menuOpen = false;
    static boolean tutorialShown = false;
    static boolean dialogOpen = false;
    static byte dialogType = 0;
    static boolean hintsOn = false;
    static boolean musicPending = false;
    public static byte difficulty = 0;
    public static boolean interruptPending = false;
    static String versionText;
    String titleText;
    boolean[] keyStates = new boolean[4];
    boolean[] optionFlags = new boolean[6];
    private static short[][] pathCosts;
    private static short[][] pathSteps;
    static Vector objects;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int zoom;
    public static GameObject[][] objectGrid;
    static int[] trackTable = {0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0,
            14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28};
    public static int money;
    public static int population;
    public static int day;
    public static int year;
    static int tickPhase = 0;
    public static int[] resourceOrder = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6};
    static int textCount = 0;
    static int[] textIds = null;
    static int optionCount = 0;
    static int[] optionIds = null;
    static String messageText = null;
    static int textX = 0;
    static int textY = 0;
    static int textWidth = 0;
    static int textHeight = 0;
    static int scrollOffset = 0;
    static int scrollMax = 0;
    static int pageIndex = 0;
    static int pageCount = 0;
    static boolean textDirty = false;
    static String captionText = null;
    static boolean captionVisible = false;
    static int selectedOption = 0;
    static boolean softKeysVisible = true;
    static byte[] loadBuffer = null;
    static byte loadState = 0;
    static int loadStep = 0;
    static int loadTotal = 0;
    static int progress = 0;
    static int progressMax = 0;
    static byte saveSlot = 0;
    public static short eventTimer;
    public static byte eventType;
    public static int[][] statHistory = new int[3][8];
    public static GameObject[] partyObjects = new GameObject[8];
    public static int partyCount;
    static int[] eventIds;
    static int eventCount;
    static int eventIndex;
    static byte pendingSound = -1;
    static Vector soundQueue = new Vector<>(1);
    static int soundVolume;

    private static boolean storeExists(int storeIndex) {
        RecordStore store = null;
        try {
            // Opening with create set to false throws when the store is absent. That exception is
            // the only thing that makes this return false.
            store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
        } catch (Exception var4) {
            return false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception var3) {
            }
        }

        return true;
    }

    private static void deleteStore(int storeIndex) {
        if (storeExists(storeIndex)) {
            try {
                RecordStore store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
                // The record is removed only when the store holds exactly one. The store is then
                // deleted either way, and all errors are ignored.
                if (store.getNumRecords() == 1) {
                    store.deleteRecord(1);
                }

                store.closeRecordStore();
                RecordStore.deleteRecordStore("ByteStorage" + storeIndex);
            } catch (Exception var2) {
            }

        }
    }

    private static byte[] loadBytes(int storeIndex) {
        return loadBytesRaw(storeIndex, false);
    }

    private static byte[] loadBytesRaw(int storeIndex, boolean unused) {
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
            data = store.getRecord(1);
        } catch (Exception var6) {
            // Any failure yields a single zero byte rather than null. Callers cannot tell this
            // from a stored one-byte record holding 0.
            data = new byte[1];
            data[0] = 0;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception var5) {
            }
        }

        return data;
    }

    private static int saveBytes(byte[] data, int param) {
        return saveBytesStatus(data, param, -1, false);
    }

    /**
     * Returns 0 on success, 2 when space is short, and 1 for other failures. The last two
     * parameters are not read.
     */
    private static int saveBytesStatus(byte[] data, int param, int unused, boolean unused2) {
        int status = 0;
        RecordStore store = null;
        boolean isNewStore = false;

        try {
            store = RecordStore.openRecordStore("ByteStorage" + param, true);
            if (store.getNumRecords() < 1) {
                // setRecord needs record id 1 to exist, so an empty store first gets a one-byte
                // placeholder.
                store.addRecord(data, 0, 1);
                isNewStore = true;
            }

            // At least twice the data length must be free before writing. Otherwise status 2 is
            // returned and the placeholder is left in place.
            if ((long)store.getSizeAvailable() < (long)(data.length * 2)) {
                status = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                isNewStore = false;
            }
        } catch (Exception var9) {
            if (var9.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                status = 2;
            } else {
                status = 1;
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                // isNewStore is still true only when the placeholder was added and the real data
                // never written. Deleting the store then means a failed first save leaves no store
                // behind.
                if (isNewStore) {
                    deleteStore(param);
                }
            } catch (Exception var8) {
            }
        }

        return status;
    }

    private static boolean[] loadBooleans(int storeIndex, int count) {
        boolean[] flags = new boolean[count];
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeIndex, false);
            byte[] data = store.getRecord(1);

            int i;
            for (i = 0; i < count; ++i) {
                // Stored flags are inverted: byte 0 means true, matching what saveBooleans writes.
                // A record shorter than count throws, and the catch then replaces every flag with
                // the defaults.
                if (data[i] == 0) {
                    flags[i] = true;
                }
            }
        } catch (Exception var7) {
            int i;
            // A missing or unreadable store defaults every flag to true except index 5. This needs
            // count to be at least 6.
            for (i = 0; i < count; ++i) {
                flags[i] = true;
            }
            i = 0;
            ++i;
            ++i;
            ++i;
            ++i;
            ++i;
            flags[5] = false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception var6) {
            }
        }

        return flags;
    }

    private static void saveBooleans(boolean[] flags, int storeIndex) {
        byte[] data = new byte[flags.length];

        for (int i = 0; i < flags.length; ++i) {
            data[i] = (byte)(flags[i] ? 0 : 1);
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeIndex, true);

            // The loop adds placeholder records until one exists, then overwrites record 1 with
            // the full data. Any exception is swallowed, so callers get no sign of a failed save.
            while (true) {
                if (store.getNumRecords() >= 1) {
                    store.setRecord(1, data, 0, data.length);
                    break;
                }

                store.addRecord(data, 0, 1);
            }
        } catch (Exception var5) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception var4) {
            }
        }

    }

    private static void loadLanguage(String filename) {
        InputStream input;

        try {
            input = resourceClass.getResourceAsStream("/" + filename + ".lng");
            byte[] header = new byte[2];
            input.read(header, 0, 2);
            // The two header bytes are a little-endian total file size that includes themselves.
            // Adding 256 and taking % 256 turns each signed byte into 0..255. Example: bytes 0x10,
            // 0x02 give 0x0210 = 528, so 526 bytes follow.
            int size = (header[1] + 256) % 256 << 8 | (header[0 ] + 256) % 256;
            byte[] data = new byte[size - 2];
            // The text is only replaced when a single read fills the whole buffer. On a short read
            // or a missing resource, saveData keeps whatever it held before.
            if (input.read(data) == data.length) {
                Townsmen2.saveData = data;
            }
        } catch (Exception var6) {
        }

    }

    // Byte 0 of the language data is the encoding; each string's start and end offsets follow as little-endian pairs.
    public static String getString(int index) {
        if (saveData == null) {
            // The literal text "null" is returned before any language data is loaded. An index
            // past the table returns an empty string instead.
            return "null";
        } else {
            ++index;
            index *= 2;
            if (index >= 0 && index < saveData.length) {
                // For string n the index has become 2n+2, so its start is read from bytes 2n+3 and
                // 2n+4 and its end from bytes 2n+5 and 2n+6. One string's end offset is therefore
                // the next string's start. Example: string 0 spans offsets stored at bytes 3–4 and
                // 5–6.
                int end = (saveData[index + 4] + 256) % 256 << 8 | (saveData[index + 3] + 256) % 256;
                int start = (saveData[index + 2] + 256) % 256 << 8 | (saveData[index + 1] + 256) % 256;
                byte[] buffer = new byte[end - start];
                System.arraycopy(saveData, start, buffer, 0, buffer.length);
                switch(saveData[0]) {
                    case 0:
                        // Encoding 0 uses the platform default charset. Every encoding turns '\r'
                        // into '\n'.
                        return (new String(buffer, 0, buffer.length)).replace('\r', '\n');
                    case 1:
                        // Encoding 1 is UTF-16 little-endian, two bytes per char. An odd trailing
                        // byte is dropped.
                        StringBuffer sb = new StringBuffer(buffer.length / 2);

                        for (int i = 0; i < buffer.length - 1; i += 2) {
                            sb.append((char)((buffer[i + 1] + 256) % 256 << 8 | (buffer[i] + 256) % 256));
                        }

                        return sb.toString().replace('\r', '\n');
                    case 2:
                        // Encoding 2 is modified UTF-8. A big-endian length is prepended so
                        // readUTF can decode it. If decoding throws, control falls through to the
                        // default branch and returns null.
                        byte[] data = new byte[buffer.length + 2];
                        data[0] = (byte)(buffer.length >>> 8);
                        data[1] = (byte)buffer.length;
                        System.arraycopy(buffer, 0, data, 2, buffer.length);

                        try {
                            return (new DataInputStream(new ByteArrayInputStream(data))).readUTF().replace('\r', '\n');
                        } catch (Exception var6) {
                        }
                    default:
                        return null;
                }
            } else {
                return "";
            }
        }
    }

    byte[] readByteArray() {
        byte[] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            // Sizes are unsigned big-endian 16-bit values, 0..65535. Example: bytes 0x01, 0x2C
            // give 300.
            int size = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new byte[size];

            for(int i = 0; i < size; ++i) {
                this.input.read(sizeData, 0, 1);
                result[i] = sizeData[0];
            }

            // On an exception the array is returned as far as it was filled, or null if the size
            // could not be read. The same holds for every reader below.
            return result;
        } catch (Exception var5) {
            return result;
        }
    }

    byte[][] readByteMatrix() {
        byte[][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            int rows = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int cols = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            // The rows are read first, then the columns. Data follows row by row, one byte per
            // cell.
            result = new byte[rows][cols];

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    this.input.read(sizeData, 0, 1);
                    result[i][j] = sizeData[0];
                }
            }

            return result;
        } catch (Exception var8) {
            return result;
        }
    }

    byte[][][] readByteCube() {
        byte[][][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            int dim1 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int dim2 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int dim3 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            // Three sizes come before the data, and the last index varies fastest.
            result = new byte[dim1][dim2][dim3];

            for(int i = 0; i < dim1; ++i) {
                for(int j = 0; j < dim2; ++j) {
                    for(int k = 0; k < dim3; ++k) {
                        this.input.read(sizeData, 0, 1);
                        result[i][j][k] = sizeData[0];
                    }
                }
            }

            return result;
        } catch (Exception var11) {
            return result;
        }
    }

    short[] readShortArray() {
        short[] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            int size = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[size];

            for(int i = 0; i < size; ++i) {
                this.input.read(sizeData, 0, 2);
                // The cast to short gives each value its sign back from the 16-bit big-endian
                // pair. Example: 0xFF, 0xFE becomes -2.
                result[i] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
            }

            return result;
        } catch (Exception var5) {
            return result;
        }
    }

    short[][] readShortMatrix() {
        short[][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            int rows = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int cols = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[rows][cols];

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    this.input.read(sizeData, 0, 2);
                    result[i][j] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
                }
            }

            return result;
        } catch (Exception var8) {
            return result;
        }
    }

    short[][][] readShortCube() {
        short[][][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.input.read(sizeData, 0, 2);
            int dim1 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int dim2 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.input.read(sizeData, 0, 2);
            int dim3 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[dim1][dim2][dim3];

            for(int i = 0; i < dim1; ++i) {
                for(int j = 0; j < dim2; ++j) {
                    for(int k = 0; k < dim3; ++k) {
                        this.input.read(sizeData, 0, 2);
                        result[i][j][k] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
                    }
                }
            }

            return result;
        } catch (Exception var11) {
            return result;
        }
    }

    protected void startApp() {
        // startApp also runs again on resume after pauseApp. Stage 1 is entered only while alertId
        // is -1.
        if (alertId == -1) {
            changeStage(1);
        }

    }

    protected void pauseApp() {
        // Each pause first uses up one count of difficulty. Audio is stopped and the paused flags
        // set only when it is already zero.
        if (difficulty > 0) {
            --difficulty;
        } else {
            paused = true;
            musicPending = true;
            pauseAudio(1);
            stopSound(1);
        }

    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
        // Commands from any displayable other than the current one are ignored.
        if (d == currentDisplayable) {
            if (c == List.SELECT_COMMAND) {
                // getSelectedIndex is -1 when nothing is selected. menuItemIds must hold one
                // Integer for each list entry, in the same order.
                if (menuList.getSelectedIndex() > -1) {
                    // Only the low 14 bits (16383) of a menu id are passed on as the command id.
                    handleCommand(((Integer)menuItemIds.elementAt(menuList.getSelectedIndex())).intValue() & 16383, false);
                }
            } else {
                // Plain commands carry their id in the priority, masked to 14 bits the same way.
                // Command type 2 is Command.BACK, which is passed as the second argument.
                handleCommand(c.getPriority() & 16383, c.getCommandType() == 2);
            }

        }
    }

}
