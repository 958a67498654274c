/*
 * Runs a town-building game as a MIDlet on a 96 x 65 screen. The constructor reads the balance
 * tables from resource "a", a language file and the saved options, and startApp then enters stage
 * 1. Stages are LCDUI screens that createDisplayable assembles from the packed itemTable. Each
 * stage change runs closeScreen on the old stage before openScreen builds the next, and commands
 * come back through commandAction into handleCommand. Stage 11 is the game canvas, where gameMode
 * selects map play (202), popups (203) and the end screens (206, 207); runCityTick advances the
 * simulation and paintScreen draws. State lives in static fields shared by all methods, and games
 * are written with DataOutputStream into numbered record stores that loadGame reads back in the
 * same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.StringItem;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class Townsmen2 extends MIDlet implements CommandListener {
    /**
     * Pairs of ints scanned by createDisplayable. The low 10 bits of the second int name the
     * screen an entry belongs to, and the low 4 bits of the first int give the entry kind: 0
     * canvas, 1 form, 2 list, 3 command, 5 item, 6 alert. The other bit fields carry string ids,
     * list type, image slot, command targets and alert timeout. Entries are applied in table
     * order, so the entry that creates a screen must come before the command and item entries that
     * share its id.
     */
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
    /**
     * Stage whose screen openScreen built last. It is -1 from the constructor until startApp
     * enters stage 1, and closeScreen reads it to know what to undo.
     */
    private static int currentStage;
    /**
     * Remembered per-stage values, each an Integer packed by storeValue. openScreen reads a
     * stage's entry to reselect a list row, and handleCommand's back command resets it to 0.
     */
    private static Vector storedSelections;
    /**
     * Stack of stage ids for the back command. A 0x400 command pushes the current stage, command 6
     * pops one, and entering stage 4 empties it.
     */
    private static Vector stageHistory;
    /**
     * Head word of the last form, list or canvas entry that createDisplayable built. Its low
     * nibble tells closeScreen whether to drop form or menuList, and bits 4 to 7 hold the list
     * type code.
     */
    private static int screenFlags;
    /**
     * Language text without its 2-byte size header. It is cleared while mode 202 runs, so
     * getString returns "null" there; exitState and closeScreen reload it through ensureLanguage.
     */
    public static byte[] languageData;
    /**
     * Set by key 0 and by pauseApp. In mode 202 the next tick clears it and opens the totals popup
     * of action 141 instead of running the simulation.
     */
    public static boolean actionRequested;
    /**
     * The stage 11 canvas. null makes enterGameScreen build a new one and enter mode 201;
     * handleCommand nulls it before each new or loaded game.
     */
    private static RenderCanvas activeScreen;
    /**
     * Alert title and text that openScreen shows in front of the new screen. changeStageWithNames
     * sets them only for the length of its openScreen call.
     */
    private static String alertTitle;
    private static String alertText;
    /**
     * When set, openScreen swaps in the stage 13 screen, locks keys and starts a StartupThread
     * once that screen is current.
     */
    private static boolean startupPending;
    /**
     * Target stage of the last changeStageWithFlag, read back through getLastStage.
     */
    private static int lastStage;
    /**
     * Sub-mode of stage 11: 201 resets and loads the game, 202 runs the map, 203 shows a popup,
     * 204 waits for key 0, 205 draws only the map, and 206 and 207 end the level. The constructor
     * sets 200, which none of the mode switches handle.
     */
    public static int gameMode;
    /**
     * Mode that was active before the last setMode call. Entering 202 skips the image reload when
     * coming from 204, and 204 returns to it on key 0.
     */
    private static int previousMode;
    /**
     * Seven option flags kept in BooleanStorage1 and edited in stage 6. In this code [0] gates
     * sounds other than index 1, [1] gates sound index 1, [2] gates vibration, [3] turns on the
     * timed cell status, [5] selects moveCursorAlt and [6] turns on autosave.
     */
    public static boolean[] options;
    /**
     * The screen commandAction accepts commands from; commands from any other displayable are
     * ignored.
     */
    private static Displayable currentDisplayable;
    /**
     * menuItemIds runs parallel to the rows of menuList and holds each row's command id, which
     * commandAction hands to handleCommand on select.
     */
    private static List menuList;
    private static Vector menuItemIds;
    /**
     * Form of the current stage, or null. createDisplayable appends item entries to it in
     * preference to menuList.
     */
    private static Form form;
    /**
     * Tables read in fixed order by the constructor. Building tables are indexed by type - 7 and
     * then level, so the town hall, type 17, uses row 10. resourceGroups holds rows of three
     * resource indexes that canAfford and payCost treat as one pooled stock.
     */
    static byte[][] resourceGroups;
    /**
     * Worker limit per level. Workers change in steps of 20, and spawnGroup makes one expedition
     * member per 20 workers.
     */
    static byte[] maxWorkers;
    static byte[][][] unusedTable;
    static byte[] landPrices;
    static byte[] landBuildTimes;
    /**
     * Per land type: [0] is the base of amount band 0, and [1] is the ceiling that bands 1 and 2
     * divide into thirds.
     */
    static short[][] landAmounts;
    /**
     * caps[type - 7][resource][level] is the storage limit. finishAction and runRandomEvent read
     * caps[10], the town hall's row, directly.
     */
    static byte[][][] caps;
    /**
     * buildTimes[type - 7][level] and downgradeTimes[type - 7][level] are in units of 100 ticks;
     * constructionLeft is set to the value times 100.
     */
    static byte[][] buildTimes;
    static byte[][] downgradeTimes;
    /**
     * buildPrices[type - 7][level][resource]. Level 0 is the cost to build and level n the cost to
     * reach level n; a demolish refunds half of the current level's entry.
     */
    static short[][][] buildPrices;
    /**
     * upkeepRates[type - 7][level] has 12 columns: 0 to 9 are per-resource rates, 10 is a
     * resourceGroups row or a negative value for none, and 11 is the group rate.
     */
    static byte[][][] upkeepRates;
    /**
     * Ticks between production runs, in units of 100.
     */
    static byte[][] cooldowns;
    /**
     * productionRates[type - 7][level]: columns 0 to 9 are input rates, column 10 is the output
     * resource or -1, and column 11 is the output rate.
     */
    static byte[][][] productionRates;
    /**
     * Worker count that each of the nine tradable goods needs before the market offers it.
     */
    static byte[] tradeThresholds;
    /**
     * tradePrices[0][level][resource] is what a unit costs to buy and tradePrices[1] what a unit
     * sells for, both counted in slot 9.
     */
    static byte[][][] tradePrices;
    /**
     * resourceIcons maps a resource index to its icon frame, and iconResources maps an icon frame
     * back to a resource index.
     */
    static byte[] resourceIcons;
    static byte[] iconResources;
    /**
     * Maps a picker index held in popupSelection to the cell type it builds or plants.
     */
    static byte[] buildableTypes;
    /**
     * typeTextIndex maps a cell type to a text index; titleIds and descriptionIds give the string
     * ids for that index.
     */
    static byte[] typeTextIndex;
    static short[] descriptionIds;
    static short[] titleIds;
    static short[] scenarioTitleIds;
    static short[] scenarioTextIds;
    /**
     * Order in which the build picker steps through selections, wrapping at both ends.
     */
    static byte[] buildMenuOrder;
    /**
     * Maximum count of cells per cell type, with -1 for no limit.
     */
    static byte[] buildingLimits;
    /**
     * Resource a cell type holds or yields, indexed by type.
     */
    static byte[] typeResource;
    /**
     * Per cell type, an index into resourceOrder, or -1 when the type has no status icon.
     */
    static byte[] slotIndex;
    /**
     * Bad random events turn a grownLandTypes type into a bareLandTypes type, and good events do
     * the reverse.
     */
    static byte[] grownLandTypes;
    static byte[] bareLandTypes;
    /**
     * eventTierYears are the year thresholds for the tiers; eventChances[tier] is the percent
     * chance of an event when the timer runs out, and eventDelays[tier] the wait in units of 100
     * ticks.
     */
    static short[] eventTierYears;
    static byte[] eventChances;
    static byte[] eventDelays;
    /**
     * Open only while the constructor reads the tables; the instance read methods take their input
     * from it.
     */
    InputStream dataStream = null;
    /**
     * Alternation state for createLandCell; loadMap clears all three after each map.
     */
    static boolean placedType5 = false;
    static boolean placedType6 = false;
    static boolean placedType3 = false;
    /**
     * Five bytes per sprite for sprites 0 to 34, in the layout drawSprite describes. Some code
     * reads single bytes by position: index 107 is sprite 21's frame height, 101 sprite 20's frame
     * width, 137 sprite 27's height and 2 sprite 0's height.
     */
    static byte[] spriteTable=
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

    /**
     * Nine bytes per sound: [0] the id findSoundIndex matches, [1] the number of its .ott
     * resource, [2] preload at startup when 1, [3] keep the loaded Sound after playing when 1, [4]
     * player kind, of which only 0 is handled, [5] the loop setting and [8] a priority. Starting a
     * sound stops every sound whose priority is not higher.
     */
    private static byte[][] soundTable = new byte[][]{{0, 0, 0, 1, 0, 0, 0, 0, 0}, {1, 1, 0, 1, 0, -1, 0, 0, 0}, {2, 2, 0, 1, 0, 0, 0, 0, 0}, {3, 3, 0, 1, 0, 0, 0, 0, 0}, {4, 4, 0, 1, 0, 0, 0, 0, 0},
            {5, 5, 0, 1, 0, 0, 0, 0, 0}, {6, 6, 0, 1, 0, 0, 0, 0, 0}};

    /**
     * Sound objects indexed like soundTable; null means not loaded.
     */
    static Object[] loadedSounds;
    private static int currentSound;
    /**
     * Index of the last sound started; playLoadedSound waits until it is no longer playing before
     * starting another.
     */
    private static int playingSound;
    /**
     * Image slots. Slots 38 and 39 hold the images of stages 1 and 2; the others are filled by
     * loadImages from resource "i".
     */
    public static Image[] images = new Image[45];
    /**
     * Which image slots the next loadImages should hold. markSpriteShown sets entries and
     * clearImageFlags clears them all.
     */
    public static boolean[] imageLoaded = new boolean[45];
    private static boolean[] spriteShown = new boolean[35];
    /**
     * Frame and screen position of each sprite, set by callers right before drawSprite.
     */
    static byte[] spriteFrames = new byte[35];
    static short[] spriteX = new short[35];
    static short[] spriteY = new short[35];
    /**
     * Class used to open resources, set in the constructor.
     */
    static Class resourceClass;
    static Townsmen2 instance;
    /**
     * Set when the saved free game should be loaded; mode 201 loads store 3 and clears it.
     */
    static boolean pendingSave = false;
    /**
     * Set when the scenario save should be loaded; mode 201 loads store 4 and adds the two
     * counters to the intro text.
     */
    static boolean pendingScenarioSave = false;
    public static Font font;
    public static Random random = new Random();
    public int keyCode;
    /**
     * Time of the last cursor move; with option 3 on, runCityTick shows the cell status during the
     * 3 seconds after it.
     */
    public static long cursorMovedAt;
    public static boolean cellStatusShown;
    /**
     * Ticks since the game began. advanceTurn adds one per tick and sets year to tickCount / 100,
     * so 250 ticks is year 2.
     */
    public static int tickCount;
    public static int year;
    public static int harvestCount;
    /**
     * The type 17 cell whose resources are the town's shared stock; slot 9 is the amount shown in
     * the header and paid in trades.
     */
    public static Cell townHall;
    /**
     * Six setup bytes kept in ByteStorage2. [0] to [4] are choices 0 to 2 made in stages 34, 19,
     * 20, 21 and 22. loadMap reads [0] as the map size, [1] to [3] as the count variant of each
     * land kind and [4] as the amount band, and [5] is the highest scenario unlocked.
     */
    static byte[] gameSettings = new byte[6];
    /**
     * True for a scenario game, which saves to store 4; false for a free game, which saves to
     * store 3.
     */
    static boolean advanced = false;
    /**
     * Set when finishAction moves on to the next scenario; entering mode 202 then saves store 4
     * and clears it.
     */
    static boolean levelEnded = false;
    /**
     * True while a game is being started or loaded; entering mode 202 clears it.
     */
    static boolean gameStarting = false;
    static byte scenario = 0;
    /**
     * Set on entering mode 206 and cleared on 207; finishAction reads it to choose between the
     * next scenario and stage 4.
     */
    static boolean gameWon = false;
    /**
     * Set when pauseApp stopped the music; resumeMusic restarts it once and clears it.
     */
    static boolean musicPending = false;
    /**
     * Number of pauseApp calls to ignore; stage 4 sets it to 0.
     */
    public static byte ignoredPauses = 0;
    /**
     * Set while the startup screen is shown and cleared after each game-screen draw.
     */
    public static boolean keysLocked = false;
    /**
     * Text drawn under the images of stages 1 and 2 while it is not null; stage 4 clears it.
     */
    static String homepage;
    String yearLabel;
    /**
     * Progress through the two key sequences that trackSecretKeys follows.
     */
    boolean[] unlockSequence = new boolean[4];
    boolean[] goldSequence = new boolean[6];
    /**
     * Eight particle groups of 20 shorts: [0] frames left or -1 when free, [1] particle count, [2]
     * and [3] the cell column and row, [4] to [11] the spawn parameters and [12] to [19] particle
     * indexes or -1.
     */
    private static short[][] effectGroups;
    /**
     * 64 particles of 6 shorts each, laid out as updateParticle describes.
     */
    private static short[][] particles;
    /**
     * Win and loss conditions from readConditions; a free map leaves it empty.
     */
    static Vector conditions;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * leftCol and topRow are the first column and row drawn, and offsetX and offsetY add a pixel
     * shift to the whole map.
     */
    public static int leftCol;
    public static int topRow;
    public static int offsetX;
    public static int offsetY;
    /**
     * Part of the last centerView shift that went into offsetY instead of topRow.
     */
    public static int scrollRemainder;
    /**
     * Size of the drawn window in cells.
     */
    public static int viewCols;
    public static int viewRows;
    /**
     * The map, indexed [row][col].
     */
    public static Cell[][] cells;
    /**
     * Two sprite ids per cell type: [2n] drawn under the cursor highlight and [2n + 1] over it, -1
     * for none. Index 40 is the pair drawCell uses for a building on its first construction.
     */
    static int[] typeSprites = {0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0,
            14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28};
    /**
     * cursorX and cursorY are the selected cell; lastCursorX and lastCursorY are the cell
     * onCursorMoved last reacted to.
     */
    public static int cursorX;
    public static int cursorY;
    public static int lastCursorX;
    public static int lastCursorY;
    /**
     * Ticks since the last autosave.
     */
    static int autoSaveTimer = 0;
    /**
     * Maps a slotIndex entry to the icon frame getTileSlot returns.
     */
    public static int[] resourceOrder = {0, 10, 2, 3, 7, 1, 4, 11, 5, 6};
    /**
     * Layout number drawScreen uses in mode 203, as passed to showPopup.
     */
    static int popupType = 0;
    /**
     * Pairs of icon frame and action id for the toolbar, read at even and odd indexes.
     */
    static int[] popupOptions = null;
    /**
     * Sprite or picker item selected in the popup, -1 for none.
     */
    static int popupSelection = 0;
    /**
     * Numbers the popup layout draws; each layout reads its own arrangement.
     */
    static int[] popupValues = null;
    static String popupText = null;
    /**
     * Even index into popupOptions of the highlighted pair.
     */
    static int menuCursor = 0;
    /**
     * Action the popup came from. The close pairs return to it, and several layouts and the info
     * page vary on it.
     */
    static int previousActionId = 0;
    /**
     * Action of the open popup; runAction leaves it unchanged for 106, 107 and 99.
     */
    static int currentAction = 0;
    static int scrollOffset = 0;
    static int marqueeX = 0;
    static int marqueeTrailX = 0;
    /**
     * When set, runAction does not apply the result of the popup being left. Selecting the first
     * toolbar pair and the back key set it.
     */
    static boolean skipApply = false;
    /**
     * Header text of the open popup; action 111 wraps and extends it.
     */
    static String infoText = null;
    /**
     * Result of the last affordability check in runAction; several actions leave out their confirm
     * pair when it is false.
     */
    static boolean affordable = false;
    /**
     * Shift applied to later writes while an options array is filled: each optional pair left out
     * subtracts 2, so the pairs after it pack down with no gap.
     */
    static int optionOffset = 0;
    /**
     * When set, the next popup draw clears the screen and draws the text again; paintText clears
     * it.
     */
    static boolean needsRedraw = true;
    /**
     * Cursor positions saved when a popup opens a deeper one, restored on the way back.
     */
    static byte[] menuHistory = null;
    static byte historyDepth = 0;
    /**
     * Vertical pixel scroll of layout 8, either 0 or a negative multiple of 23.
     */
    static int listScroll = 0;
    /**
     * Row count from the last layout 8 draw, used to limit scrolling.
     */
    static byte listRows = 0;
    /**
     * Ticks until the next random event roll.
     */
    public static short eventTimer;
    /**
     * Index into the event tables, chosen by year.
     */
    public static byte eventTier;
    /**
     * Three notice slots: row 0 random events, row 1 workers leaving, row 2 storage overflow.
     * Columns: [0] kind, [1] ticks left to show it, [2] year, [3] resource, [4] amount, [5] old
     * type, [6] new type, [7] string id.
     */
    public static int[][] slots = new int[3][8];
    /**
     * Cell each notice slot points at, or null.
     */
    public static Cell[] noticeCells = new Cell[8];
    /**
     * Notice slot being shown, or -1.
     */
    public static int selectedIndex;
    /**
     * Goods an expedition brought back, indexed like resources; finishAction pays them into the
     * town hall.
     */
    static int[] expeditionLoot;
    /**
     * Count of expedition payouts that held anything.
     */
    static int expeditionCount;
    /**
     * Event queued for the next tick: 0 switches to mode 205, and 1 and 2 are only cleared.
     */
    static byte pendingEvent = -1;
    /**
     * Vector of Unit[] groups. Each group belongs to the home cell of its first member, and
     * spawnGroup keeps at most one group per cell.
     */
    static Vector unitGroups = new Vector(1);
  /**
   * Text lines that fit above the toolbar, set by enterGameScreen.
   */
  static int visibleLines = 0;
   /**
    * Horizontal toolbar scroll, zero or negative.
    */
   static int toolbarScroll = 0;
   /**
    * Line count of popupText from the last paintText.
    */
   static int textLines = 0;
   /**
    * Column counter shared by the list layouts while drawing.
    */
   static int columnCounter = 0;
	/**
	 * Work figure used by the report and totals actions.
	 */
	static int workAmount = 0;

    /**
     * Rounds of the last rollLoot that produced loot.
     */
    static int lootRounds;

    /**
     * Treasury bonus that rollLoot adds to its chances.
     */
    static int lootBonus;

    /**
     * Each store keeps its data in record 1 of "ByteStorage" plus the index. Opening without
     * create throws when the store is absent, which gives false; a store that opens is closed
     * straight away.
     */
    private static boolean storeExists(int storeIndex) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
        } catch (Exception e) {
            return false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Deletes record 1 when it is the only record, then the whole store. Failures are ignored, so
     * a store that cannot be removed stays as it was.
     */
    private static void deleteStore(int storeIndex) {
        if (storeExists(storeIndex)) {
            try {
                RecordStore store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
                if (store.getNumRecords() == 1) {
                    store.deleteRecord(1);
                }

                store.closeRecordStore();
                RecordStore.deleteRecordStore("ByteStorage" + storeIndex);
            } catch (Exception e) {
            }

        }
    }

    private static byte[] loadBytes(int storeIndex) {
        return loadBytesRaw(storeIndex, false);
    }

    /**
     * Returns record 1, or a single 0 byte when the store or record cannot be read. loadSettings,
     * loadHighScore and loadGame treat a length of 1 as nothing stored.
     */
    private static byte[] loadBytesRaw(int storeIndex, boolean unused) {
        byte[] data = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeIndex, false);
            data = store.getRecord(1);
        } catch (Exception e) {
            data = new byte[1];
            data[0] = 0;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return data;
    }

    private static int saveBytes(byte[] data, int storeIndex) {
        return saveBytesStatus(data, storeIndex, -1, false);
    }

    /**
     * Returns 0 on success, 2 when the store is full or has less free space than twice the data
     * length, and 1 on any other failure.
     */
    private static int saveBytesStatus(byte[] data, int storeIndex, int unused, boolean unused2) {
        int status = 0;
        RecordStore store = null;
        boolean isNewStore = false;

        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeIndex, true);
            // A new store gets a 1-byte record so that setRecord(1) has a record to replace.
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                isNewStore = true;
            }

            // When the space check fails nothing is written, isNewStore stays true, and a store
            // created by this call is deleted again after closing.
            if (store.getSizeAvailable() < data.length * 2) {
                status = 2;
            } else {
                store.setRecord(1, data, 0, data.length);
                isNewStore = false;
            }
        } catch (Exception e) {
            if (e instanceof RecordStoreFullException) {
                status = 2;
            } else {
                status = 1;
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
                if (isNewStore) {
                    deleteStore(storeIndex);
                }
            } catch (Exception e) {
            }
        }

        return status;
    }

    /**
     * Bytes are stored inverted, 0 for true. When the store cannot be read, or holds fewer than
     * count bytes, every flag is true except [5], so the default is moveCursor.
     */
    private static boolean[] loadBooleans(int storeIndex, int count) {
        boolean[] flags = new boolean[count];
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeIndex, false);
            byte[] data = store.getRecord(1);

            int i;
            for (i = 0; i < count; ++i) {
                if (data[i] == 0) {
                    flags[i] = true;
                }
            }
        } catch (Exception e) {
            int i;
            for (i = 0; i < count; ++i) {
                flags[i] = true;
            }
            flags[5] = false;
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return flags;
    }

    /**
     * Writes 0 for true, the inverse that loadBooleans expects. On a new store the loop first adds
     * a 1-byte record and replaces it on the next pass.
     */
    private static void saveBooleans(boolean[] flags, int storeIndex) {
        byte[] data = new byte[flags.length];

        for (int i = 0; i < flags.length; ++i) {
            data[i] = (byte)(flags[i] ? 0 : 1);
        }

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeIndex, true);

            while (true) {
                if (store.getNumRecords() >= 1) {
                    store.setRecord(1, data, 0, data.length);
                    break;
                }

                store.addRecord(data, 0, 1);
            }
        } catch (Exception e) {
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }

    /**
     * The file starts with its own total length as a little-endian 16-bit value, header included,
     * and the remaining size - 2 bytes become languageData. Header bytes 0x10, 0x01 give a size of
     * 272, so 270 bytes are read.
     */
    private static void loadLanguage(String filename) {
        DataInputStream input = null;

        try {
            input = new DataInputStream(resourceClass.getResourceAsStream("/" + filename + ".lng"));
            byte[] header = new byte[2];
            input.readFully(header, 0, 2);
            // (b + 256) % 256 turns each signed byte into 0..255.
            int size = (header[1] + 256) % 256 << 8 | (header[0 ] + 256) % 256;
            byte[] data = new byte[size - 2];
            // The text is only replaced when the whole buffer is filled. On a short file or a
            // missing resource, languageData keeps whatever it held before.
            input.readFully(data);
            Townsmen2.languageData = data;
        } catch (Exception e) {
        }

        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    // Byte 0 of the language data is the encoding; each string's start and end offsets follow as little-endian pairs.
    public static String getString(int index) {
        if (languageData == null) {
            return "null";
        } else {
            // String n's offset pairs sit at byte positions (n + 1) * 2 + 1 to (n + 1) * 2 + 4.
            // For n = 0 the start comes from bytes 3 and 4 and the end from bytes 5 and 6, and
            // string 1 starts at that same end, so each string ends where the next begins.
            ++index;
            index *= 2;
            // An id whose table position falls outside the data returns an empty string.
            if (index >= 0 && index < languageData.length) {
                int end = (languageData[index + 4] + 256) % 256 << 8 | (languageData[index + 3] + 256) % 256;
                int start = (languageData[index + 2] + 256) % 256 << 8 | (languageData[index + 1] + 256) % 256;
                byte[] buffer = new byte[end - start];
                System.arraycopy(languageData, start, buffer, 0, buffer.length);
                // Byte 0 picks the decoding: 0 uses the platform default charset, 1 reads UTF-16
                // code units low byte first, and 2 prefixes the length and decodes with readUTF.
                // Each result has '\r' replaced by '\n'.
                switch(languageData[0]) {
                    case 0:
                        return (new String(buffer, 0, buffer.length)).replace('\r', '\n');
                    case 1:
                        StringBuffer sb = new StringBuffer(buffer.length / 2);

                        for (int i = 0; i < buffer.length - 1; i += 2) {
                            sb.append((char)((buffer[i + 1] + 256) % 256 << 8 | (buffer[i] + 256) % 256));
                        }

                        return sb.toString().replace('\r', '\n');
                    case 2:
                        byte[] data = new byte[buffer.length + 2];
                        data[0] = (byte)(buffer.length >>> 8);
                        data[1] = (byte)buffer.length;
                        System.arraycopy(buffer, 0, data, 2, buffer.length);

                        try {
                            return (new DataInputStream(new ByteArrayInputStream(data))).readUTF().replace('\r', '\n');
                        } catch (Exception e) {
                        }
                    // Other encoding values, and a readUTF failure that falls through from case 2,
                    // return null.
                    default:
                        return null;
                }
            } else {
                return "";
            }
        }
    }

    /**
     * Reads a big-endian 16-bit count and then that many bytes, one read per byte. If the stream
     * throws, the array allocated so far is returned, or null when the count could not be read.
     */
    byte[] readByteArray() {
        byte[] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            // The high byte is masked to bits 8 to 15, so a negative byte does not extend its sign
            // into the count.
            int size = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new byte[size];

            for(int i = 0; i < size; ++i) {
                this.dataStream.read(sizeData, 0, 1);
                result[i] = sizeData[0];
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Reads row and column counts as big-endian 16-bit values, then the bytes row by row.
     */
    byte[][] readByteMatrix() {
        byte[][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            int rows = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int cols = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new byte[rows][cols];

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    this.dataStream.read(sizeData, 0, 1);
                    result[i][j] = sizeData[0];
                }
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Three big-endian 16-bit dimensions, then the bytes in [i][j][k] order with k fastest.
     */
    byte[][][] readByteCube() {
        byte[][][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            int dim1 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int dim2 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int dim3 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new byte[dim1][dim2][dim3];

            for(int i = 0; i < dim1; ++i) {
                for(int j = 0; j < dim2; ++j) {
                    for(int k = 0; k < dim3; ++k) {
                        this.dataStream.read(sizeData, 0, 1);
                        result[i][j][k] = sizeData[0];
                    }
                }
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Same layout as readByteArray, but each element is a big-endian 16-bit signed value.
     */
    short[] readShortArray() {
        short[] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            int size = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[size];

            for(int i = 0; i < size; ++i) {
                this.dataStream.read(sizeData, 0, 2);
                result[i] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Row and column counts, then big-endian shorts row by row.
     */
    short[][] readShortMatrix() {
        short[][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            int rows = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int cols = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[rows][cols];

            for(int i = 0; i < rows; ++i) {
                for(int j = 0; j < cols; ++j) {
                    this.dataStream.read(sizeData, 0, 2);
                    result[i][j] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
                }
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Three dimensions, then big-endian shorts with the last index fastest.
     */
    short[][][] readShortCube() {
        short[][][] result = null;

        try {
            byte[] sizeData = new byte[2];
            this.dataStream.read(sizeData, 0, 2);
            int dim1 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int dim2 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            this.dataStream.read(sizeData, 0, 2);
            int dim3 = sizeData[0] << 8 & '\uff00' | sizeData[1] & 255;
            result = new short[dim1][dim2][dim3];

            for(int i = 0; i < dim1; ++i) {
                for(int j = 0; j < dim2; ++j) {
                    for(int k = 0; k < dim3; ++k) {
                        this.dataStream.read(sizeData, 0, 2);
                        result[i][j][k] = (short)(sizeData[0] << 8 & '\uff00' | sizeData[1] & 255);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    protected void startApp() {
        // startApp also runs again on resume after pauseApp. Stage 1 is entered only while currentStage
        // is -1.
        if (currentStage == -1) {
            changeStage(1);
        }

    }

    protected void pauseApp() {
        // Each pause first uses up one count of ignoredPauses. Audio is stopped and the paused flags
        // set only when it is already zero.
        if (ignoredPauses > 0) {
            --ignoredPauses;
        } else {
            actionRequested = true;
            musicPending = true;
            releaseSound(1);
            stopSound(1);
        }

    }

    protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    /**
     * Commands count only when they come from currentDisplayable. A list selection looks up its
     * row's command id in menuItemIds; with no row selected (index -1) nothing happens.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == currentDisplayable) {
            if (c == List.SELECT_COMMAND) {
                if (menuList.getSelectedIndex() > -1) {
                    handleCommand(((Integer)menuItemIds.elementAt(menuList.getSelectedIndex())).intValue() & 16383, false);
                }
            } else {
                // Plain commands carry their id in the priority, masked to 14 bits the same way.
                handleCommand(c.getPriority() & 16383, c.getCommandType() == Command.BACK);
            }

        }
    }

    /**
     * Builds the screen for one id by applying every itemTable entry tagged with it, in table
     * order; the result is null when no entry creates a screen. Form, list and canvas entries
     * store their head word in screenFlags, which closeScreen reads later.
     */
    private static Displayable createDisplayable(int id) {
        Displayable screen = null;
        for (int index = 0; index < itemTable.length; index += 2) {
            int head = itemTable[index];
            int tag = itemTable[index + 1];
            if (id == (tag & 0x3ff)) {
                // Kind 0 builds the RenderCanvas, passing the head's bits 14 and up and a value
                // combining tag bits 10 to 13 with head bits 4 to 13.
                switch (head & 0xf) {
                    case 0:
                        screen = new RenderCanvas(instance, head >>> 14, tag & 0x3c00 | head >> 4 & 0x3ff);
                        screenFlags = head;
                        break;
                    case 1:
                        form = new Form(getString(head >> 4 & 0x3ff));
                        screen = form;
                        screen.setCommandListener(instance);
                        screenFlags = head;
                        break;
                    case 2:
                        int listType;
                        // Maps the packed code to a List type: 1 gives IMPLICIT, 2 EXCLUSIVE and 3
                        // MULTIPLE.
                        switch (head >> 4 & 0xf) {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                            default:
                                listType = 0;
                        }
                        menuList = new List(getString(head >> 8 & 0x3ff), listType);
                        menuItemIds = new Vector();
                        screen = menuList;
                        screen.setCommandListener(instance);
                        screenFlags = head;
                        break;
                    // A command's priority carries its target: the head's bits 25 and up moved to
                    // bit 13, tag bits 10 to 13, and head bits 14 to 23 as the low id. Bits 10 and
                    // 11 thus become the 0x400 and 0x800 flags that handleCommand tests.
                    case 3:
                        screen.addCommand(new Command(getString(head >> 4 & 0x3ff), (head >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN,
                                head >>> 25 << 13 | tag & 0x3c00 | head >> 14 & 0x3ff));
                        break;
                    case 5:
                        // An item's top byte selects an image slot, with 255 for text only. On a
                        // form an image replaces the text; on a list both are used and the row's
                        // command id goes into menuItemIds.
                        Image image = null;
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
                            menuItemIds.addElement(new Integer(head >> 14 & 0x3ff | tag & 0x3c00));
                        }
                        break;
                    case 6:
                        // Alerts get no command listener and do not change screenFlags.
                        Alert alert = new Alert(getString(head >> 4 & 0x3ff));
                        if (id == 8) {
                            char[] cs = "11/09/04 15:05:39".toCharArray();
                            alert.setString(new StringBuffer().append("(c) 20").append(cs[6]).append(cs[7])
                                    .append(" ").append(getString(head >> 14 & 0x3ff)).append("\n")
                                    .append(instance.getAppProperty("MIDlet-Version")).toString());
                        } else {
                            alert.setString(getString(head >> 14 & 0x3ff));
                        }
                        // The top byte is in units of 50 ms, so 40 gives 2000 ms. A byte of 0
                        // shows the alert until it is dismissed.
                        int timeout = (head >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                        screen = alert;
                        break;
                    default:
                }
            }
        }
        return screen;
    }

    /**
     * Shows the screen for an id without changing currentStage or currentDisplayable, so
     * closeScreen does not undo it.
     */
    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(createDisplayable(id));
    }

    // Entries are packed as (key << 8) | value, with an 8-bit value.
    private static int findValueIndex(int key) {
        for (int index = 0; index < storedSelections.size(); index++) {
            if (((Integer) storedSelections.elementAt(index)).intValue() >>> 8 == key) return index;
        }
        return -1;
    }

    /**
     * Replaces the entry for key when one exists, so each key appears at most once.
     */
    private static void storeValue(int key, int value) {
        int packed = value | key << 8;
        int index = findValueIndex(key);
        if (index == -1) {
            storedSelections.addElement(new Integer(packed));
        } else {
            storedSelections.setElementAt(new Integer(packed), index);
        }
    }

    /**
     * A key never stored reads as 0.
     */
    private static int getValue(int key) {
        int index = findValueIndex(key);
        if (index == -1) return 0;
        return ((Integer) storedSelections.elementAt(index)).intValue() & 0xff;
    }

    public void pushState(int state) {
        stageHistory.addElement(new Integer(state));
    }

    /**
     * Takes the most recent entry. The stack must not be empty, since lastElement throws on an
     * empty Vector.
     */
    private int popState() {
        int state = ((Integer) stageHistory.lastElement()).intValue();
        stageHistory.removeElementAt(stageHistory.size() - 1);
        return state;
    }

    /**
     * closeScreen runs while currentStage still names the old stage, so it undoes that stage
     * before openScreen builds the new one.
     */
    public static void changeStage(int stage) {
        closeScreen();
        currentStage = stage;
        openScreen();
    }

    /**
     * The alert fields are cleared after openScreen so later stage changes show no alert.
     */
    public static void changeStageWithNames(int stage, String status, String alert) {
        closeScreen();
        alertTitle = status;
        alertText = alert;
        currentStage = stage;
        openScreen();
        alertTitle = null;
        alertText = null;
    }

    /**
     * With flag true, openScreen shows the stage 13 screen instead and moves currentStage to 13,
     * while lastStage keeps the requested level.
     */
    public static void changeStageWithFlag(int level, boolean flag) {
        closeScreen();
        startupPending = flag;
        lastStage = level;
        currentStage = level;
        openScreen();
    }

    public static void setMode(int mode) {
        // Repainting stays off while the screen switches, so no frame is drawn in the middle of a
        // change. previousMode keeps the screen being left.
        activeScreen.repaintOn = false;
        previousMode = gameMode;
        // exitState still sees the old gameMode and resetScreenState sees the new one.
        // resetScreenState may call setMode again, as mode 201 does to reach 202.
        exitState();
        gameMode = mode;
        resetScreenState();
        activeScreen.repaintOn = true;
    }

    public static Cell[][] loadMap(byte[] data) {
        // Each row holds the min and max count of one land kind for the three map sizes: columns 0
        // and 1 for size 0, 2 and 3 for size 1, 4 and 5 for size 2. All three rows hold the same
        // values.
        byte[][] rowRanges = {{2, 5, 3, 9, 4, 10}, {2, 5, 3, 9, 4, 10}, {2, 5, 3, 9, 4, 10}};
        byte type = data[0];
        byte[] variants = {data[1], data[2], data[3]};
        // data[0] selects width and height here: size 0 is 2 x 10, size 1 is 3 x 12 and size 2 is
        // 3 x 14.
        byte[] sizes = {2, 10, 3, 12, 3, 14};
        mapWidth = sizes[type * 2];
        mapHeight = sizes[type * 2 + 1];
        int[] typeCounts = new int[4];
        // One cell is held back for the town hall. Whatever the three counted types leave over
        // becomes type 3 filler.
        typeCounts[3] = mapWidth * mapHeight - 1;
        for (int slot = 0; slot < typeCounts.length - 1; slot++) {
            switch (type) {
                case 0:
                    // data[1] to data[3] pick the lower, middle or top third of each kind's range.
                    // For range 2..5 the third is 1, so variant 0 gives 2..3, variant 1 gives 4
                    // and variant 2 gives 5.
                    switch (variants[slot]) {
                        case 0:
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
            // Type 1 always gets at least 2 cells. This lets the alternation in createLandCell produce
            // both of its kinds.
            if (slot == 1 && typeCounts[slot] < 2) {
                typeCounts[slot] = 2;
            }
            if (slot != 3) {
                typeCounts[3] -= typeCounts[slot];
            }
        }
        // remaining counts cells still to fill. Each empty cell picks below it, so a kind comes up
        // in proportion to the count it has left.
        int remaining = mapWidth * mapHeight;
        leftCol = 0;
        topRow = 0;
        viewCols = 4;
        viewRows = 10;
        Cell[][] grid = new Cell[mapHeight][mapWidth];
        int hallCol;
        int hallRow;
        // The town hall is kept away from the map edges when the width allows it. A width of 2 places
        // the town hall anywhere.
        if (mapWidth == 3 || mapWidth == 4) {
            // With the widths above, size 0 (width 2) places the town hall anywhere, while sizes 1
            // and 2 (width 3) fix it in column 1 and keep it two rows from the top and bottom.
            hallCol = randomInRange(1, mapWidth - 1 - 1);
            hallRow = randomInRange(2, mapHeight - 1 - 2);
        } else if (mapWidth > 4) {
            hallCol = randomInRange(2, mapWidth - 1 - 2);
            hallRow = randomInRange(5, mapHeight - 1 - 5);
        } else {
            hallCol = randomInRange(0, mapWidth - 1);
            hallRow = randomInRange(0, mapHeight - 1);
        }
        Cell cell = new Cell();
        cell.col = (byte) hallCol;
        cell.row = (byte) hallRow;
        cell.type = 17;
        cell.variant = 0;
        // The town hall starts with stock in slots 0, 2, 3 and 4, 100 in slot 9, the level 0
        // worker limit and a fresh 1000-tick cycle.
        cell.resources[0] = 10;
        cell.resources[1] = 0;
        cell.resources[2] = 5;
        cell.resources[3] = 5;
        cell.resources[4] = 5;
        cell.resources[5] = 0;
        cell.resources[6] = 0;
        cell.resources[7] = 0;
        cell.resources[8] = 0;
        cell.resources[9] = 100;
        cell.savedWork = 0;
        cell.workers = maxWorkers[cell.variant];
        cell.cycleElapsed = 1000;
        cell.cycleStart = 0;
        grid[cell.row][cell.col] = cell;
        townHall = cell;
        setCursor(townHall.col, townHall.row);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (grid[row][col] == null) {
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
                    // When the picked kind is used up, the first kind with cells left is taken
                    // instead, so cells keep being filled while any count remains.
                    if (typeCounts[typeIndex] <= 0) {
                        for (int t = 0; t < typeCounts.length; t++) {
                            int typeId = t;
                            if (typeCounts[typeId] > 0) {
                                typeCounts[typeId]--;
                                grid[row][col] = createLandCell(typeId, row, col, data);
                                remaining--;
                                break;
                            }
                        }
                    } else {
                        typeCounts[typeIndex]--;
                        grid[row][col] = createLandCell(typeIndex, row, col, data);
                        remaining--;
                    }
                }
            }
        }
        // A free map has no conditions, so only isFinished can end its game.
        conditions = new Vector();
        updateEventTier();
        centerView();
        // createLandCell uses these three fields as alternation flags. Clearing them means the next
        // map again starts with kind 5 and with kind 3.
        placedType5 = false;
        placedType6 = false;
        placedType3 = false;
        clearEffects();
        return grid;
    }

    /**
     * Turns a count slot into a cell type: slot 0 gives type 1, slot 1 alternates types 5 and 6,
     * slot 2 gives type 3 first and then type 3 or 2 at random, and slot 3 gives type 0.
     */
    public static Cell createLandCell(int type, int row, int col, byte[] data) {
        Cell cell = new Cell();
        cell.col = (byte) col;
        cell.row = (byte) row;
        cell.frame = 0;
        switch (type) {
            case 0:
                cell.type = 1;
                break;
            case 1:
                if (placedType5 == false) {
                    cell.type = 5;
                    placedType5 = true;
                    placedType6 = false;
                } else if (placedType6 == false) {
                    cell.type = 6;
                    placedType6 = true;
                    placedType5 = false;
                }
                break;
            case 2:
                int pick;
                if (placedType3 == false) {
                    pick = 0;
                    placedType3 = true;
                } else {
                    pick = randomInRange(0, 1);
                }
                if (pick == 0) {
                    cell.type = 3;
                } else {
                    cell.type = 2;
                }
                break;
            case 3:
                cell.type = 0;
        }
        // data[4] chooses a health band from the kind's row in landAmounts. Band 0 runs from c0 to
        // 3*c0. Band 1 is the middle third of c1, and band 2 is the top third of c1 with a 10%
        // chance of -1. With c1 = 30, band 1 gives 10..20 and band 2 gives 21..30. Any other value
        // leaves health at 0.
        switch (data[4]) {
            case 0:
                cell.amount = (short) randomInRange(landAmounts[cell.type][0], landAmounts[cell.type][0] * 3);
                break;
            case 1:
                cell.amount = (short) randomInRange(landAmounts[cell.type][1] / 3, landAmounts[cell.type][1] - landAmounts[cell.type][1] / 3);
                break;
            case 2:
                if (randomInRange(0, 99) < 10) {
                    cell.amount = -1;
                } else {
                    cell.amount = (short) randomInRange(landAmounts[cell.type][1] - landAmounts[cell.type][1] / 3 + 1, landAmounts[cell.type][1]);
                }
        }
        cell.maxAmount = cell.amount;
        return cell;
    }

    /**
     * Draws an icon frame on sprite 20, shifted 2 pixels right and down, then sprite 21 at x, y
     * over it.
     */
    static void drawMarker(Graphics graphics, int frame, int x, int y) {
        spriteFrames[20] = (byte) frame;
        spriteX[20] = (short) (x + 2);
        spriteY[20] = (short) (y + 2);
        drawSprite(graphics, 20);
        spriteX[21] = (short) x;
        spriteY[21] = (short) y;
        drawSprite(graphics, 21);
    }

    /**
     * Draws sprite 0 and then spriteIndex at the same spot, using the frame of the cell under the
     * cursor for the second.
     */
    static void drawSelection(Graphics graphics, int spriteIndex, int x, int y) {
        spriteFrames[0] = 0;
        spriteX[0] = (short) x;
        spriteY[0] = (short) y;
        drawSprite(graphics, 0);
        spriteFrames[spriteIndex] = cells[cursorY][cursorX].frame;
        spriteX[spriteIndex] = (short) x;
        spriteY[spriteIndex] = (short) y;
        drawSprite(graphics, spriteIndex);
    }

    /**
     * Allocates one slot per soundTable row and loads those whose byte 2 is 1; the rest are loaded
     * on first play.
     */
    public static void preloadSounds() {
        loadedSounds = new Object[soundTable.length];
        for (int index = 0; index < soundTable.length; index++) {
            if (soundTable[index][2] == 1) {
                loadSound(index);
            }
        }
    }

    /**
     * options[1] gates sound index 1, and options[0] gates every other sound.
     */
    public static void playSound(int id) {
        currentSound = findSoundIndex(id);
        if (currentSound < 0) {
            return;
        }
        if (currentSound == 1) {
            if (!options[1]) {
                return;
            }
        } else if (!options[0]) {
            return;
        }
        // Stops every sound whose priority byte is at most the new sound's, including the new
        // sound itself.
        for (int index = 0; index < loadedSounds.length; index++) {
            if (soundTable[index][8] <= soundTable[currentSound][8]) {
                stopSoundIndex(index);
            }
        }
        if (soundTable[currentSound][2] == 1) {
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
        int index = soundTable.length;
        while (--index >= 0) {
            stopSoundIndex(index);
        }
    }

    private static void stopSoundIndex(int index) {
        switch (soundTable[index][4]) {
            case 0:
                if (loadedSounds[index] != null) {
                    ((Sound) loadedSounds[index]).stop();
                }
        }
    }

    /**
     * Reads from /n.ott, where n is byte 1 of the row, and keeps the Sound only when reading and
     * init succeed. A sound already loaded is left as it is.
     */
    private static void loadSound(int index) {
        if (loadedSounds[index] != null) {
            return;
        }
        switch (soundTable[index][4]) {
            case 0:
                InputStream resourceAsStream = instance.getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(soundTable[index][1]).append(".ott")
                        .toString());
                if (resourceAsStream != null) {
                    try {
                        // At most the first 1000 bytes of the resource are read.
                        byte[] data = new byte[1000];
                        resourceAsStream.read(data);
                        resourceAsStream.close();
                        Sound sound = new Sound(data, 1);
                        sound.init(data, 1);
                        loadedSounds[index] = sound;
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
        switch (soundTable[index][4]) {
            case 0:
                if (loadedSounds[index] != null) {
                    // A sound starts only when it is idle and the last sound started is
                    // either gone or no longer playing, so a new sound never cuts off one that is
                    // still playing.
                    if (((Sound) loadedSounds[index]).getState() == Sound.SOUND_STOPPED && (loadedSounds[playingSound] == null || ((Sound) loadedSounds[playingSound]).getState() != Sound.SOUND_PLAYING)) {
                        // A negative byte 5 passes 0 to play; otherwise byte 5 + 1 is passed.
                        if (soundTable[index][5] < 0) {
                            ((Sound) loadedSounds[index]).play(0);
                        } else {
                            ((Sound) loadedSounds[index]).play(soundTable[index][5] + 1);
                        }
                        playingSound = index;
                    }
                    // With byte 3 equal to 0 the reference is dropped right after starting, so the
                    // next play loads it again.
                    if (soundTable[index][3] == 0) {
                        loadedSounds[index] = null;
                    }
                }
        }
    }

    private static int findSoundIndex(int id) {
        for (int index = 0; index < soundTable.length; index++) {
            if (soundTable[index][0] == id) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Sets byte 3 to 1 before releasing, so once the sound is loaded again it stays loaded between
     * plays.
     */
    public static void releaseSound(int id) {
        int index = findSoundIndex(id);
        if (index >= 0 && loadedSounds[index] != null) {
            soundTable[index][3] = 1;
            ((Sound) loadedSounds[index]).release();
            loadedSounds[index] = null;
        }
    }

    /**
     * Reads a big-endian count and then that many big-endian shorts; used for the image size table
     * and the level length table.
     */
    public static short[] readShortArray(InputStream stream) throws Exception {
        byte[] bytes = new byte[2];
        stream.read(bytes, 0, 2);
        short count = (short) (bytes[0] << 8 & 0xff00 | bytes[1] & 0xff);
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            stream.read(bytes, 0, 2);
            values[index] = (short) (bytes[0] << 8 & 0xff00 | bytes[1] & 0xff);
        }
        return values;
    }

    public static void clearImageFlags() {
        for (int index = 0; index < 45; index++) {
            imageLoaded[index] = false;
        }
    }

    /**
     * Works in two passes. The first drops every image whose flag is clear and finds the highest
     * flagged slot that is still empty. The second opens resource "i", reads its size table and
     * walks the packed images in slot order up to that slot, decoding those flagged and empty and
     * skipping the rest.
     */
    public static void loadImages() {
        InputStream stream = null;
        int last = -1;
        int index = 0;
        while (true) {
            if (index >= 45) {
                System.gc();
                try {
                    // When no flagged slot is empty, the resource is not opened at all.
                    if (last >= 0) {
                        stream = resourceClass.getResourceAsStream("i");
                        if (stream != null) {
                            short[] sizes = readShortArray(stream);
                            int imageIndex = 0;
                            // Images are stored back to back in slot order, so each entry not
                            // decoded has to be skipped by its size to stay aligned.
                            while (imageIndex <= last && imageIndex < sizes.length) {
                                if (imageLoaded[imageIndex] && images[imageIndex] == null) {
                                    short size = sizes[imageIndex];
                                    if (size > 0) {
                                        byte[] data = new byte[size];
                                        new DataInputStream(stream).readFully(data, 0, size);
                                        images[imageIndex] = Image.createImage(data, 0, size);
                                    }
                                } else {
                                    stream.skip(sizes[imageIndex]);
                                }
                                imageIndex++;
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
        while (--length >= 0) {
            images[length] = null;
        }
    }

    /**
     * spriteTable holds 5 bytes per sprite: image id, frame width, frame height, x offset and y
     * offset. Frames sit row-major in the sheet. Example: a 48-wide sheet with 16-wide frames has
     * 3 columns, so frame 4 is column 1, row 1.
     */
    static void drawSprite(Graphics graphics, int sprite) {
        int offset = sprite * 5;
        Image image = images[spriteTable[offset]];
        if (image != null) {
            byte width = spriteTable[offset + 1];
            byte height = spriteTable[offset + 2];
            // A sheet narrower or shorter than one frame counts as a single column or row.
            int cols = image.getWidth() / width;
            if (cols < 1) {
                cols = 1;
            }
            int rows = image.getHeight() / height;
            if (rows < 1) {
                rows = 1;
            }
            int x = spriteX[sprite] + spriteTable[offset + 3];
            int y = spriteY[sprite] + spriteTable[offset + 4];
            int col = spriteFrames[sprite] % cols;
            int row = spriteFrames[sprite] / cols % rows;
            // The clip exposes just one frame, and the whole sheet is drawn shifted so that frame
            // lands at x, y. Afterwards the clip goes back to the full 96x65 screen.
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - col * width, y - row * height, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 96, 65);
        }
    }

    public static void init() {

    }


    /**
     * Marks the image slot of the sprite for the next loadImages; ids outside 0..34 are ignored.
     */
    public static void markSpriteShown(int sprite) {
        if (sprite >= 0 && sprite < 35) {
            byte imageId = spriteTable[sprite * 5];
            imageLoaded[imageId] = true;
            spriteShown[sprite] = true;
        }
    }

    /**
     * Marks from through to inclusive, and only when from is less than to.
     */
    public static void markSpriteRange(int from, int to) {
        if (from < to) {
            for (; from <= to; from++) {
                markSpriteShown(from);
            }
        }
    }

    /**
     * The reads must follow the resource's layout exactly, since every reader takes its own
     * dimension headers from the shared stream.
     */
    public Townsmen2() {
        try {
            dataStream = getClass().getResourceAsStream("a");
            resourceGroups = readByteMatrix();
            maxWorkers = readByteArray();
            // this table is read but not kept
            readByteArray();
            unusedTable = readByteCube();
            landPrices = readByteArray();
            landBuildTimes = readByteArray();
            landAmounts = readShortMatrix();
            caps = readByteCube();
            buildTimes = readByteMatrix();
            downgradeTimes = readByteMatrix();
            buildPrices = readShortCube();
            upkeepRates = readByteCube();
            cooldowns = readByteMatrix();
            productionRates = readByteCube();
            tradeThresholds = readByteArray();
            tradePrices = readByteCube();
            resourceIcons = readByteArray();
            iconResources = readByteArray();
            buildableTypes = readByteArray();
            typeTextIndex = readByteArray();
            descriptionIds = readShortArray();
            titleIds = readShortArray();
            scenarioTitleIds = readShortArray();
            scenarioTextIds = readShortArray();
            buildMenuOrder = readByteArray();
            buildingLimits = readByteArray();
            typeResource = readByteArray();
            slotIndex = readByteArray();
            grownLandTypes = readByteArray();
            bareLandTypes = readByteArray();
            eventTierYears = readShortArray();
            eventChances = readByteArray();
            eventDelays = readByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
        }
        // resourceClass and instance must be set before ensureLanguage, which opens the file
        // through resourceClass.
        resourceClass = getClass();
        instance = this;
        System.out.println("Compiled on 11/09/04 15:05:39");
        ensureLanguage();
        currentStage = -1;
        gameMode = 200;
        stageHistory = new Vector();
        storedSelections = new Vector();
        // A missing store yields the defaults of loadBooleans.
        options = loadBooleans(1, 7);
        try {
            DeviceControl.setLights(0, 0);
        } catch (Exception ex) {
        }
        preloadSounds();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Default setup: map size 2 and amount band 2.
        gameSettings[0] = 2;
        gameSettings[4] = 2;
        initEffects();
        homepage = "site.example";
        // Read while the text is loaded, since mode 202 clears languageData and drawHeader still
        // needs the label.
        yearLabel = getString(37);
    }

    /**
     * Loads en.lng only when no text is held.
     */
    public static void ensureLanguage() {
        if (languageData == null) {
            loadLanguage("en");
        }
    }

    /**
     * Builds the screen for currentStage, runs that stage's setup and shows it, behind an alert
     * when alertTitle and alertText are set. Stage 11 is not built here; enterGameScreen supplies
     * its canvas.
     */
    private static void openScreen() {
        Displayable screen = null;
        Thread startupThread = null;

        if (startupPending) {
            startupThread = new StartupThread();
            currentStage = 13;
            keysLocked = true;
            screen = createDisplayable(currentStage);
            ((RenderCanvas) (screen)).start(false, true);
        } else if (currentStage != 11) {
            screen = createDisplayable(currentStage);
        }
        switch (currentStage) {
        // Stages 1 and 2 load their image before the canvas starts; closeScreen drops it again.
        case 1:
            try {
                images[38] = Image.createImage("/icon38.png");
            } catch (Exception e) {
            }
            ((RenderCanvas) (screen)).start(true, true);
            break;

        case 2:
            try {
                images[39] = Image.createImage("/icon39.png");
            } catch (Exception e) {
            }
            playSound(0);
            ((RenderCanvas) (screen)).start(true, true);
            break;

        // Stage 4 resets the ignored pauses and the history and reloads the saved setup.
        case 4:
            ignoredPauses = 0;
            homepage = null;
            if (stageHistory != null)
                stageHistory.removeAllElements();
            loadSettings();
            break;

        case 5:
            // Stage 5 appends the best slot 9 stock and the year value stored with it.
            int[] highScore = loadHighScore();
            String scoreText = (new StringBuffer()).append(" ").append(getString(163)).append(": \n  ").append(highScore[0]).append("\n\n ").append(getString(37)).append(": \n  ").append(highScore[1]).toString();
            form.append(scoreText);
            break;

        case 6:
            menuList.setSelectedFlags(options);
            break;

        case 8:
            char[] stamp = "11/09/04 15:05:39".toCharArray();
            StringItem about = new StringItem(null, "(c) 20" +
                                                          stamp[6] +
                                                          stamp[7] +
                                                          " " +
                                                          getString(203) +
                                                          "\n" +
                                                          instance.getAppProperty("MIDlet-Version"));
            form.set(0, about);
            break;

        case 11:
            enterGameScreen();
            screen = activeScreen;
            playSound(1);
            break;

        // Setup lists open on the saved choice: stage 34 shows gameSettings[0] and stages 19 to 22
        // show [1] to [4]. storeValue puts the choice where the reselect step below reads it.
        case 19:
        case 20:
        case 21:
        case 22:
        case 34:
            int index = 0;
            switch (currentStage) {
            case 19:
                index = 1;
                break;

            case 20:
                index = 2;
                break;

            case 21:
                index = 3;
                break;

            case 22:
                index = 4;
                break;

            case 34:
                index = 0;
                break;

            default:
                break;
            }
            if (gameSettings == null) {
                gameSettings = new byte[6];
                gameSettings[0] = 2;
                gameSettings[4] = 2;
            }
            storeValue(currentStage, gameSettings[index]);
            break;

        case 29:
            form.delete(0);
            form.append((new StringBuffer()).append(getString(60)).append("\n\n").append(getString(112)).append(": ").append(getString(177)).append("\n").append(getString(114)).append(": ").append(getString(178)).append("\n").append(getString(107)).append(", ").append(getString(110)).append(": ").append(getString(179)).append("\n").append(getString(104)).append(", ").append(getString(116)).append(": ").append(getString(174)).append("\n").append(getString(109)).append(": ").append(getString(180)).append("\n").append(getString(111)).append(": ").append(getString(181)).append("\n").append(getString(115)).append(": ").append(getString(176)).append("\n").append(getString(117)).append(": ").append(getString(175)).append("\n").append(getString(121)).append(", ").append(getString(113)).append(": ").append(getString(173)).append("\n").append(getString(108)).append(": ").append(getString(157)).append(" / ").append(getString(188)).append("\n").append(getString(119)).append(": ").append(getString(80)).append("\n").append(getString(118)).append(": ").append(getString(24)).append(" / ").append(getString(14)).append("\n").append(getString(122)).append(": ").append(getString(159)).toString());
            break;

        case 30:
            form.append((new StringBuffer()).append(getString(14)).append(":\n").append(getString(15)).append("\n\n").append(getString(24)).append(":\n").append(getString(25)).append("\n\n").append(getString(16)).append(":\n").append(getString(17)).append("\n\n").append(getString(10)).append(":\n").append(getString(11)).append("\n\n").append(getString(20)).append(":\n").append(getString(21)).append("\n\n").append(getString(22)).append(":\n").append(getString(23)).append("\n\n").append(getString(32)).append(":\n").append(getString(33)).append("\n\n").append(getString(30)).append(":\n").append(getString(31)).append("\n\n").append(getString(12)).append(":\n").append(getString(13)).append("\n\n").append(getString(8)).append(":\n").append(getString(9)).append("\n\n").append(getString(28)).append(":\n").append(getString(29)).append("\n\n").append(getString(18)).append(":\n").append(getString(19)).append("\n\n").append(getString(26)).append(":\n").append(getString(27)).toString());
            break;

        // Stage 33 lists scenarios 1 to gameSettings[5] + 1; every row runs command 23, which
        // starts the scenario of the selected row.
        case 33:
            loadSettings();
            int count = gameSettings[5] + 1;
            for (int k = 0; k < count; k++) {
                menuList.append((new StringBuffer()).append(getString(128)).append(" ").append(k + 1).toString(), null);
                menuItemIds.addElement(new Integer(23));
            }
            break;

        default:
            break;
        }
        if (screen != null) {
            // Only implicit lists (type code 1) get their row back, with the stored index clamped
            // to the last row.
            if (screen instanceof List && (screenFlags >> 4 & 0xf) == 1 && ((List) screen).size() > 0) {
                int l = getValue(currentStage);
                if (l >= ((List) screen).size())
                    l = ((List) screen).size() - 1;
                try {
                    ((List) screen).setSelectedIndex(l, true);
                } catch (Exception exception) {
                }
            }
            if (alertTitle != null && alertText != null) {
                Alert alert = new Alert(alertTitle);
                alert.setString(alertText);
                // The alert stays until dismissed and the screen appears after it.
                alert.setTimeout(Alert.FOREVER);
                Display.getDisplay(instance).setCurrent(alert, screen);
            } else {
                Display.getDisplay(instance).setCurrent(screen);
            }
            currentDisplayable = screen;
        }
        // The startup thread starts after the screen is current.
        if (startupThread != null)
            startupThread.start();
    }

    /**
     * Undoes openScreen for the stage being left. The stage part runs first because stage 6 still
     * needs menuList to read the options before the list is dropped below.
     */
    private static void closeScreen() {
        switch (currentStage) {
        case 1:
            images[38] = null;
            break;

        case 2:
            images[39] = null;
            break;

        // Leaving stage 6 copies the list's checks into options, applies the sound switch and
        // saves the flags to BooleanStorage1.
        case 6:
            menuList.getSelectedFlags(options);
            try {
                DeviceControl.setLights(0, 0);
            } catch (Exception e) {
            }
            if (!options[0]) {
                stopAllSounds();
            }
            saveBooleans(options, 1);
            break;

        // Leaving the game stage reloads the text and stops the music.
        case 11:
            onReset();
            ensureLanguage();
            releaseSound(1);
            stopSound(1);
            break;

        default:
            break;
        }
        // The low nibble of screenFlags is 1 when the stage used form and 2 when it used
        // menuList. A list with high nibble 1 has its selection stored for the next visit.
        switch (screenFlags & 0xf) {
        case 1:
            form = null;
            break;

        case 2:
            if ((screenFlags >> 4 & 0xf) == 1)
                storeValue(currentStage, menuList.getSelectedIndex());
            menuList = null;
            menuItemIds = null;
            break;

        default:
            break;
        }
    }

    public void handleCommand(int command, boolean back) {
        // 0x400: remember the current stage and go to another one
        if ((command & 0x400) != 0) {
            pushState(currentStage);
            changeStage(command & 0x3ff);
            return;
        }
        // 0x800: show a screen by id
        if ((command & 0x800) != 0) {
            showScreen(command & 0x3ff);
            return;
        }
        // 6: back to the remembered stage
        if ((command & 0x3ff) == 6) {
            storeValue(currentStage, 0);
            screenFlags &= ~0xf0;
            changeStage(popState());
            return;
        }
        // Plain ids: 1 exits, 2 resumes through the startup screen, 7 clears the high score, 13
        // and 14 offer a saved free or scenario game when one exists, 15 starts a new free map, 16
        // and 19 load a save, 23 starts the selected scenario, 26 to 28 record a setup choice, 29
        // returns to the game, and 37 and 38 delete a save. Ids 8 and 24 fall through to the
        // teardown at the end.
        switch (command & 0x3ff) {
        case 1:
            destroyApp(true);
            return;

        case 2:
            changeStageWithFlag(11, true);
            return;

        case 7:
            int[] clearedScore = new int[2];
            clearedScore[0] = 0;
            clearedScore[1] = 0;
            saveHighScore(clearedScore);
            changeStage(5);
            return;

        case 8:
            break;

        case 13:
            if (storeExists(3))
                changeStage(18);
            else
                changeStage(34);
            return;

        case 14:
            if (storeExists(4)) {
                changeStage(32);
                return;
            }
            changeStage(33);
            return;

        case 15:
            advanced = false;
            gameStarting = true;
            // The map is built from gameSettings here, before the canvas exists.
            cells = loadMap(gameSettings);
            tickCount = 0;
            activeScreen = null;
            changeStageWithFlag(11, true);
            return;

        case 16:
            advanced = false;
            gameStarting = true;
            pendingSave = true;
            activeScreen = null;
            changeStageWithFlag(11, true);
            return;

        case 19:
            advanced = true;
            gameStarting = true;
            pendingScenarioSave = true;
            activeScreen = null;
            changeStageWithFlag(11, true);
            return;

        case 23:
            advanced = true;
            gameStarting = true;
            scenario = (byte) menuList.getSelectedIndex();
            tickCount = 0;
            try {
                loadLevel(scenario);
            } catch (Exception e) {
            }
            activeScreen = null;
            changeStageWithFlag(11, true);
            return;

        case 24:
            if (advanced)
                saveGame(4);
            else
                saveGame(3);
            break;

        case 26:
        case 27:
        case 28:
            int setting = 0;
            int next = 0;

            // Each setup stage records its choice and moves on: 34 to 19, 19 to 20, 20 to 21, 21
            // to 22, and 22 runs command 15 to build the map. The choice is the command id minus
            // 26, so 0 to 2.
            switch (currentStage) {
            case 19:
                next = 20;
                setting = 1;
                break;

            case 20:
                next = 21;
                setting = 2;
                break;

            case 21:
                next = 22;
                setting = 3;
                break;

            case 22:
                next = 15;
                setting = 4;
                break;

            case 34:
                next = 19;
                setting = 0;
                break;

            default:
                break;
            }
            gameSettings[setting] = (byte) ((command & 0x3ff) - 26);
            if (gameSettings != null)
                saveSettings();
            if (next != 15) {
                changeStage(next);
                return;
            }
            // Stage 22 has no list after it, so its choice goes straight into command 15.
            handleCommand(next, false);
            return;

        case 29:
            if (gameMode != 203)
                playSound(1);
            changeStage(11);
            return;

        case 37:
            deleteStore(3);
            changeStage(34);
            return;

        case 38:
            deleteStore(4);
            changeStage(33);
            return;

        default:
            return;
        }
        // Ids 8 and 24 end the game: the canvas stops and stage 4 opens.
        unloadImages();
        activeScreen.repaintOn = false;
        activeScreen.running = false;
        activeScreen = null;
        changeStage(4);
    }

    private static void resetScreenState() {
        switch (gameMode) {
        case 201:
            resetGame();
            // The normal save is loaded only once. pendingScenarioSave also loads the advanced save and
            // adds the bonus and cash lines to the intro, then is cleared so they appear only this
            // time.
            if (pendingSave) {
                loadGame(3);
                pendingSave = false;
            }
            if (pendingScenarioSave)
                loadGame(4);
            cursorMovedAt = System.currentTimeMillis();
            if (gameStarting && advanced) {
                if (pendingScenarioSave) {
                    showMessage((new StringBuffer()).append(getString(scenarioTitleIds[scenario])).append("\n\n").append(getString(scenarioTextIds[scenario])).append("\n\n").append(getString(206)).append(": ").append(expeditionCount).append("\n").append(getString(187)).append(": ").append(harvestCount).toString(), false);
                } else {
                    showMessage((new StringBuffer()).append(getString(scenarioTitleIds[scenario])).append("\n\n").append(getString(scenarioTextIds[scenario])).toString(), false);
                }
                pendingScenarioSave = false;
                break;
            }
            setMode(202);
            break;

        case 202:
            // Coming from mode 204 keeps the loaded images; any other entry rebuilds the image set
            // for the map.
            if (previousMode != 204) {
                clearImageFlags();
                init();
                markMapSprites();
                loadImages();
            }
            if (gameStarting) {
                if (advanced && levelEnded) {
                    saveGame(4);
                    levelEnded = false;
                }
                gameStarting = false;
                // Text is dropped once the game runs; exitState reloads it when mode 202 is left.
                languageData = null;
            }
            resumeMusic();
            break;

        case 203:
            menuHistory = new byte[5];
            historyDepth = 0;
            menuCursor = 0;
            scrollOffset = 0;
            markPopupSprites();
            break;

        // Scenario 7 plays sound 6 and the others sound 4.
        case 206:
            if (scenario < 7)
                playSound(4);
            else
                playSound(6);
            gameWon = true;
            runAction(140);
            break;

        case 207:
            playSound(5);
            gameWon = false;
            runAction(140);
            break;

        default:
            break;
        }
    }

    /**
     * Undoes the mode being left: 202 reloads the text and 204 restarts music stopped by a pause.
     */
    private static void exitState() {
        switch (gameMode) {
        case 202:
            onReset();
            ensureLanguage();
            break;

        case 203:
            onEnter();
            break;

        case 204:
            resumeMusic();
            break;

        default:
            break;
        }
    }

    /**
     * One call is one tick of stage 11. Mode 202 runs effects, the turn, events, autosave and keys
     * and then checks the end of the level; mode 203 clamps the stock and handles popup keys.
     */
    public void runCityTick() {
        switch (currentStage) {
        case 11:
            switch (gameMode) {

            case 202:
                if (townHall.resources[9] > 99999)
                    townHall.resources[9] = 99999;
                if (actionRequested) {
                    actionRequested = false;
                    runAction(141);
                    return;
                }

                updateEffectGroups();
                advanceTurn();

                // The first finished type 15 cell is restaffed to its level's limit on every tick
                // where the town hall's slot 9 covers the slot 9 upkeep of that staffing. The work
                // done at the old staffing is settled into savedWork first, and cycleStart marks
                // where the new staffing begins.
                Cell cell = findFirstCellOfType(15);
                if (cell != null && upkeepRates[cell.type - 7][cell.level][9] *
                            maxWorkers[cell.level] / 20 <=
                        townHall.resources[9]) {
                    cell.savedWork +=
                            cell.workers *
                            (1000 - cell.cycleStart - cell.cycleElapsed) * 100 /
                            1000;
                    cell.workers = maxWorkers[cell.level];
                    cell.cycleStart = (short) (1000 - cell.cycleElapsed);
                }

                tickEvents();

                if (options[6])
                    tickAutoSave();
                processCommand();
                if (options[3]) {
                    // The flag is set only when 0 to 3000 ms have passed since cursorMovedAt, both ends
                    // excluded; a clock that went back gives false. With option 3 off, the flag
                    // keeps its last value.
                    long elapsed = System.currentTimeMillis() - cursorMovedAt;
                    if (elapsed > 0L && elapsed < 3000L)
                        cellStatusShown = true;
                    else
                        cellStatusShown = false;
                }
                switch (pendingEvent) {
                case 0:
                    setMode(205);
                    pendingEvent = -1;
                    break;

                case 1:
                    pendingEvent = -1;
                    break;

                case 2:
                    pendingEvent = -1;
                    break;

                default:
                    break;
                }
                // 2 means every condition is met and 1 that the game is lost.
                int state = getVictoryState();
                if (state == 2) {
                    setMode(206);
                    break;
                }
                if (state == 1)
                    setMode(207);
                break;

            case 203:
                if (townHall.resources[9] > 99999)
                    townHall.resources[9] = 99999;
                if (actionRequested)
                    actionRequested = false;

                if (previousActionId == 17 && currentAction == 111)
                    trackSecretKeys();
                handleMenuNavigation();
                break;

            case 204:
                // In mode 204 only key 0 returns to the earlier mode, and every key is consumed.
                if (keyCode == Canvas.KEY_NUM0)
                    setMode(previousMode);
                keyCode = 0;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Key -7 acts at once: in a popup it closes or goes back, and on the map it leaves for stage
     * 12. Other keys are kept in keyCode for the next tick.
     */
    public void onKeyPressed(int key) {
        switch (currentStage) {
        case 11:
            if (key == -7) {
                if (gameMode == 203) {
                    if (popupOptions[1] == 100) {
                        finishAction();
                    } else {
                        skipApply = true;
                        previousActionId = currentAction;
                        // historyDepth never goes below 0, so at the top the first history entry
                        // is reused.
                        if (historyDepth > 0)
                            historyDepth--;
                        menuCursor = menuHistory[historyDepth];
                        runAction(popupOptions[1]);
                    }
                } else {
                    activeScreen.repaintOn = false;
                    changeStage(12);
                }
                return;
            }
            switch (gameMode) {
            default:
                keyCode = key;
                return;
            }

        default:
            break;
        }
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Moves on the staggered grid, where odd rows sit half a cell to the right. Keys 2 and 8 move
     * two rows and keep the column. Keys 1, 3, 7 and 9 step to a diagonal neighbour whose column
     * depends on row parity: from an even row up-left is (x - 1, y - 1), from an odd row it is (x,
     * y - 1).
     */
    public void moveCursor() {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (cursorY < mapHeight - 2)
                cursorY += 2;
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (cursorY > 1)
                cursorY -= 2;
            break;

        case Canvas.KEY_NUM1:
            if ((cursorY & 1) > 0) {
                if (cursorY > 0)
                    cursorY--;
            } else if (cursorX > 0 && cursorY > 0) {
                cursorX--;
                cursorY--;
            }
            break;

        case Canvas.KEY_NUM3:
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        // Keys 4 and 6 also step diagonally, up from odd rows and down from even rows, so repeated
        // presses zigzag sideways. Two presses of 6 from even row (x, y) reach (x, y + 1) and then
        // (x + 1, y).
        case Canvas.KEY_NUM4:
            if ((cursorY & 1) > 0) {
                if (cursorY > 0)
                    cursorY--;
            } else if (cursorX > 0 && cursorY < mapHeight - 1) {
                cursorX--;
                cursorY++;
            }
            break;

        case Canvas.KEY_NUM6:
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        case Canvas.KEY_NUM7:
            if ((cursorY & 1) > 0) {
                if (cursorY < mapHeight - 1)
                    cursorY++;
            } else if (cursorX > 0 && cursorY < mapHeight - 1) {
                cursorX--;
                cursorY++;
            }
            break;

        case Canvas.KEY_NUM9:
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY < mapHeight - 1) {
                    cursorX++;
                    cursorY++;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Same grid steps as moveCursor, except that keys 4 and 6 move one column within the row.
     */
    public void moveCursorAlt() {
        switch (keyCode) {
        case -2:
        case Canvas.KEY_NUM8:
            if (cursorY < mapHeight - 2)
                cursorY += 2;
            break;

        case -1:
        case Canvas.KEY_NUM2:
            if (cursorY > 1)
                cursorY -= 2;
            break;

        case Canvas.KEY_NUM1:
            if ((cursorY & 1) == 0) {
                if (cursorX > 0 && cursorY > 0) {
                    cursorX--;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        case Canvas.KEY_NUM3:
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        case Canvas.KEY_NUM4:
            if (cursorX > 0)
                cursorX--;
            break;

        case Canvas.KEY_NUM6:
            if (cursorX < mapWidth - 1)
                cursorX++;
            break;

        case Canvas.KEY_NUM7:
            if ((cursorY & 1) == 0) {
                if (cursorX > 0 && cursorY < mapHeight - 1) {
                    cursorX--;
                    cursorY++;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        case Canvas.KEY_NUM9:
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY < mapHeight - 1) {
                    cursorX++;
                    cursorY++;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        default:
            break;
        }
    }

  /**
   * Cursor keys are applied first, then the action keys, then onCursorMoved recentres when the
   * cell changed. keyCode is cleared at the end so each press acts once.
   */
  public void processCommand() {
    if (options[5]) {
      moveCursorAlt();
    } else {
      moveCursor();
    }
    switch (keyCode) {
      case -6:
        selectedIndex = -1;
        // Pending notices are shown one per press, lowest slot row first. Clearing [1] lets the
        // next press reach the next notice, and only when none is pending does the key act like 5
        // on the cell.
        for (int i = 0; i < 3; i++) {

          if (slots[i][1] > 0) {
            selectedIndex = i;
            break;
          }
        }
        if (selectedIndex != -1) {
          slots[selectedIndex][1] = 0;
          if (slots[selectedIndex][0] >= 1 && slots[selectedIndex][0] <= 3) {
            playSound(2);
          } else {
            playSound(3);
          }
          if (gameMode != 203) {
            setMode(203);

          }
          // [2] is shown one-based, so 0 appears as "1", and [7] is a string id. selectedIndex
          // stays set for finishAction, which moves the cursor to noticeCells[selectedIndex] when
          // popupType is 11.
          showMessage(getString(37) + " " + (slots[selectedIndex][2] + 1) + "\n\n" + getString(slots[selectedIndex][7]), true);
          break;
        }
        previousActionId = 0;
        runAction(cells[cursorY][cursorX].type);
        break;

      // Key * opens action 139, the town hall stock list.
      case Canvas.KEY_STAR:
        runAction(139);
        break;

      case Canvas.KEY_NUM0:
        actionRequested = true;
        break;

      case Canvas.KEY_NUM5:
        previousActionId = 0;
        runAction(cells[cursorY][cursorX].type);
        break;

      case Canvas.KEY_POUND:
        // This toggles. From anywhere else the cursor jumps to the first type-15 cell; on a
        // type-15 cell, or when none exists, it jumps to the town hall.
        Cell c = findFirstCellOfType(15);
        if (c != null && cells[cursorY][cursorX].type != 15) {
          setCursor(c.col, c.row);
          break;
        }
        setCursor(townHall.col, townHall.row);
        break;
    }


    onCursorMoved();
    keyCode = 0;
  }

  // Follows two secret digit sequences: one unlocks every level, the other fills stock slot 9.
  public void trackSecretKeys() {
    // Two chains run side by side. unlockSequence[0..3] advance on keys 0, 8, 1 and 5, and fire
    // on 6. goldSequence[0..5] advance on 0, 8, 6, 9, 6 and 4, and fire on 3. Most keys clear
    // whichever chain they do not advance, but 6 leaves unlockSequence alone unless it completes it.
    switch (keyCode) {
      case Canvas.KEY_NUM0:
        for (int i = 0; i < this.unlockSequence.length; i++) {
          this.unlockSequence[i] = false;
        }
        for (int j = 0; j < this.goldSequence.length; j++) {
          this.goldSequence[j] = false;
        }
        this.unlockSequence[0] = true;
        this.goldSequence[0] = true;

        this.keyCode = 0;
        return;

      case Canvas.KEY_NUM1:
        if (!this.unlockSequence[1]) {
          for (int i = 0; i < this.unlockSequence.length; i++) {
            this.unlockSequence[i] = false;
          }
        } else {

          this.unlockSequence[2] = true;
          this.keyCode = 0;
        }

        for (int j = 0; j < this.goldSequence.length; j++) {
          this.goldSequence[j] = false;
        }
        return;

      case Canvas.KEY_NUM3:
        if (this.goldSequence[5]) {
          // With the sequence complete, slot 9 of the town hall is set to 99999 and, with option 2
          // on, the device vibrates.
          townHall.resources[9] = 99999;

          if (options[2]) {
            try {
              DeviceControl.startVibra(50, 150L);
            } catch (Exception exception) {}
          }
        }

        for (int j = 0; j < this.goldSequence.length; j++) {
          this.goldSequence[j] = false;
        }
        for (int i = 0; i < this.unlockSequence.length; i++) {
          this.unlockSequence[i] = false;
        }
        return;

      case Canvas.KEY_NUM4:
        if (!this.goldSequence[4]) {
          for (int j = 0; j < this.goldSequence.length; j++) {
            this.goldSequence[j] = false;
          }
        } else {

          this.goldSequence[5] = true;
          this.keyCode = 0;
        }

        for (int i = 0; i < this.unlockSequence.length; i++) {
          this.unlockSequence[i] = false;
        }
        return;

      case Canvas.KEY_NUM5:
        if (!this.unlockSequence[2]) {
          for (int i = 0; i < this.unlockSequence.length; i++) {
            this.unlockSequence[i] = false;
          }
        } else {

          this.unlockSequence[3] = true;
          this.keyCode = 0;
        }

        for (int j = 0; j < this.goldSequence.length; j++) {
          this.goldSequence[j] = false;
        }
        return;

      case Canvas.KEY_NUM6:
        if (this.unlockSequence[3]) {

          // 7 is the highest value finishAction ever stores in gameSettings[5], since it advances
          // scenario only while it is below 7. This unlocks the whole range at once.
          gameSettings[5] = 7;
          saveSettings();

          if (options[2]) {
            try {
              DeviceControl.startVibra(50, 150L);
            } catch (Exception exception) {}
          }

          for (int i = 0; i < this.unlockSequence.length; i++) {
            this.unlockSequence[i] = false;
          }
        }

        // goldSequence[3] is tested before goldSequence[1] because 6 is both the third and the fifth
        // step, and earlier flags stay set. Testing [1] first would set [2] again and never reach
        // [4].
        if (this.goldSequence[3]) {
          this.goldSequence[4] = true;
          this.keyCode = 0;
        } else if (this.goldSequence[1]) {
          this.goldSequence[2] = true;
          this.keyCode = 0;
        } else {
          for (int i = 0; i < this.goldSequence.length; i++) {
            this.goldSequence[i] = false;
          }
        }
        return;


      case Canvas.KEY_NUM8:
        if (!this.unlockSequence[0]) {
          for (int i = 0; i < this.unlockSequence.length; i++) {
            this.unlockSequence[i] = false;
          }
        } else {

          this.unlockSequence[1] = true;
          this.keyCode = 0;
        }

        if (this.goldSequence[0]) {
          this.goldSequence[1] = true;
          this.keyCode = 0;
        } else {
          for (int i = 0; i < this.goldSequence.length; i++) {
            this.goldSequence[i] = false;
          }
        }
        return;

      case Canvas.KEY_NUM9:
        if (!this.goldSequence[2]) {
          for (int j = 0; j < this.goldSequence.length; j++) {
            this.goldSequence[j] = false;
          }
        } else {

          this.goldSequence[3] = true;
          this.keyCode = 0;
        }

        for (int i = 0; i < this.unlockSequence.length; i++) {
          this.unlockSequence[i] = false;
        }
        return;
    }


    // Keys that advance a chain set keyCode to 0, so handleMenuNavigation, which runs right after,
    // does not act on them. A key not listed above clears both chains, and with no key pressed
    // both stay.
    if (this.keyCode != 0) {
      for (int i = 0; i < this.unlockSequence.length; i++) {
        this.unlockSequence[i] = false;
      }
      for (int j = 0; j < this.goldSequence.length; j++) {
        this.goldSequence[j] = false;
      }
    }
  }


  /**
   * popupOptions holds pairs with the action id at the odd index. menuCursor always points at the
   * even index of a pair, so it moves in steps of 2 and wraps at both ends, and at least one pair
   * must be present.
   */
  public void handleMenuNavigation() {
    switch (this.keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
        for (int i = 0; i < popupOptions.length; i += 2) {

          if (popupOptions[i + 1] == 107) {
            runAction(popupOptions[i + 1]);
            break;
          }
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        for (int j = 0; j < popupOptions.length; j += 2) {
          if (popupOptions[j + 1] == 106) {
            runAction(popupOptions[j + 1]);
            break;
          }
        }
        break;
      // Select acts on the highlighted pair: 100 closes, 106 and 107 scroll, an action other than
      // the cell's own type goes one level deeper and saves the cursor, and the cell's own type
      // goes back one level and restores it. The first pair sets skipApply, so going back through
      // it does not apply the popup's values.
      case -6:
      case Canvas.KEY_NUM5:
        this.keyCode = 0;
        if (menuCursor == 0) {
          skipApply = true;
        } else {
          skipApply = false;
        }
        if (popupOptions[menuCursor + 1] == 100) {
          finishAction();
          break;
        }
        if (popupOptions[menuCursor + 1] == 107 || popupOptions[menuCursor + 1] == 106) {
          runAction(popupOptions[menuCursor + 1]);
          break;
        }
        if (!skipApply && popupOptions[menuCursor + 1] != cells[cursorY][cursorX].type) {
          previousActionId = currentAction;
          runAction(popupOptions[menuCursor + 1]);
          // menuHistory holds five saved cursor positions.
          menuHistory[historyDepth] = (byte)menuCursor;
          historyDepth = (byte)(historyDepth + 1);
          menuCursor = 0;
          break;
        }
        previousActionId = currentAction;
        runAction(popupOptions[menuCursor + 1]);
        if (historyDepth > 0) {
          historyDepth = (byte)(historyDepth - 1);
        }
        menuCursor = menuHistory[historyDepth];
        break;

      case Canvas.KEY_NUM4:
        if (menuCursor <= 0) {
          menuCursor = popupOptions.length - 2;
          break;
        }
        menuCursor -= 2;
        break;
      case Canvas.KEY_NUM6:
        if (menuCursor >= popupOptions.length - 2) {
          menuCursor = 0;
          break;
        }
        menuCursor += 2;
        break;
      // These keys close the menu only when currentAction is 141 or 139; processCommand opens action
      // 139 with key *.
      case Canvas.KEY_NUM0:
        if (currentAction == 141) setMode(202);
        break;
      case Canvas.KEY_STAR:
        if (currentAction == 139) setMode(202);
    }

    this.keyCode = 0;
  }

  private static void resumeMusic() {
    if (musicPending) {
      playSound(1);
    }
    musicPending = false;
  }

  public static void enterGameScreen() {
    // 65 is the screen height used in paintScreen. With spriteTable[107] = 15 and font height 10
    // this gives (65 - 15 - 20) / 10 = 3, by integer division.
    visibleLines = (65 - spriteTable[107] - 20) / font.getHeight();
    // Cleared before the frame loop starts, so a pause from before the game cannot reach its
    // first tick.
    actionRequested = false;
    if (activeScreen == null) {
      musicPending = false;
      // Only the first call builds the canvas and enters mode 201. Later calls resume it, and from
      // mode 202 they drop languageData and reload state and images.
      activeScreen = (RenderCanvas)createDisplayable(currentStage);
      activeScreen.start(true, true);
      setMode(201);
    } else {
      activeScreen.repaintOn = true;
      if (gameMode == 202) {
        languageData = null;
        init();
        markMapSprites();
        loadImages();
      }
    }
  }



  /**
   * currentAction picks the outcome: 140 ends the level, 137 pays out expeditionLoot, and anything else
   * returns to mode 202. previousActionId and currentAction are cleared on every path.
   */
  public static void finishAction() {
    if (currentAction == 140) {
      // Ending the level stops and discards the canvas before either the next scenario or stage 4
      // opens.
      unloadImages();

      activeScreen.repaintOn = false;
      activeScreen.running = false;
      activeScreen = null;

      // Levels stop at 7 because scenario advances only from below 7. loadLevel failures are
      // swallowed so the stage change still happens, and gameSettings[5] only ever rises here.
      if (gameWon && scenario < 7) {
        advanced = true;
        gameStarting = true;
        scenario++;
        tickCount = 0;
        try {
          loadLevel(scenario);
        } catch (Exception e) {}
        if (gameSettings[5] < scenario) {
          gameSettings[5] = scenario;
          saveSettings();
        }
        activeScreen = null;
        levelEnded = true;
        changeStageWithFlag(11, true);
      } else {
        changeStage(4);
      }
    } else if (currentAction == 137) {
      // expeditionCount rises by at most one per payout, however many items are positive.
      for (int i = 0; i < expeditionLoot.length; i++) {
        if (expeditionLoot[i] > 0) {
          expeditionCount++;
          break;
        }
      }
      // expeditionLoot must be at least as long as townHall.resources. Slot 9 is added without a cap, and
      // the other slots are clipped to caps[10][i][region]. With cap 50, stock 40 and bonus 25,
      // capacity is 10, expeditionLoot[i] becomes 10 and stock ends at 50. When capacity is 0 or less
      // the bonus is kept but nothing is added.
      for (int i = 0; i < townHall.resources.length; i++) {
        if (i == 9) {
          townHall.resources[9] += expeditionLoot[i];
        } else {
          int capacity = caps[10][i][townHall.level] - townHall.resources[i];
          if (capacity > 0) {
            if (capacity <= expeditionLoot[i]) {
              expeditionLoot[i] = capacity;
            }
            townHall.resources[i] += expeditionLoot[i];
          }
        }
      }
      setMode(202);
    } else {
      // Closing a notice moves the cursor to the notice's cell.
      if (popupType == 11) {
        Cell c = null;
        if (selectedIndex != -1) {
          c = noticeCells[selectedIndex];
        }
        if (c != null) {
          setCursor(c.col, c.row);
        }
        playSound(1);
      }
      setMode(202);
    }
    previousActionId = 0;
    currentAction = 0;
  }

  /**
   * Marks the images the map needs: sprites 0 to 19 for cells, 23 to 26 for overlays, header and
   * status, 28 for the construction pair, 30, 31 and 33 for units and 32 for particles.
   */
  public static void markMapSprites() {
    markSpriteRange(0, 19);
    markSpriteShown(23);
    markSpriteShown(24);
    markSpriteShown(25);
    markSpriteShown(26);
    markSpriteShown(28);
    markSpriteShown(30);
    markSpriteShown(31);
    markSpriteShown(32);
    markSpriteShown(33);
  }

  public static void onReset() {}

  /**
   * Marks the popup images: markers 20 and 21, the toolbar cursor 22, counters 27, the worker
   * gauge 29, sprite 26 and the selection backdrop 0.
   */
  public static void markPopupSprites() {
    markSpriteShown(20);
    markSpriteShown(26);
    markSpriteShown(21);
    markSpriteShown(22);
    markSpriteShown(27);
    markSpriteShown(29);
    markSpriteShown(0);
  }

  public static void onEnter() {}

  /**
   * Types 8, 11, 12 and 13 get only a secondUnit; 7, 9, 10, 14 and 19 also get a firstUnit; other
   * types get none.
   */
  public static void createUnits(Cell cell) {
    switch (cell.type) {
      case 8:
      case 11:
      case 12:
      case 13:
        cell.secondUnit = new Unit(instance, 1, cell, townHall);
        break;
      case 7:
      case 9:
      case 10:
      case 14:
      case 19:
        cell.firstUnit = new Unit(instance, 0, cell, null);
        cell.secondUnit = new Unit(instance, 1, cell, townHall);
        break;
    }
  }

  /**
   * Gives each building on the map its default units; land cells are skipped.
   */
  public static void createAllUnits() {
    for (int y = mapHeight; --y >= 0;) {
      for (int x = mapWidth; --x >= 0;) {
        Cell cell = cells[y][x];
        if (cell.type >= 7) {
          createUnits(cell);
        }
      }
    }
  }

  /**
   * Returns a cell to an empty type 0 state and removes both of its units.
   */
  public static void resetCell(Cell c) {
    c.type = 0;
    c.variant = 0;
    c.level = 0;
    c.cycleStart = 0;
    c.pendingLevel = 0;
    c.constructionLeft = 0;
    for (int i = 10; --i >= 0;) {
      c.resources[i] = 0;
    }
    c.cooldown = 0;
    c.workers = 0;
    c.maxAmount = 0;
    c.amount = 0;
    c.savedWork = 0;
    if (c.firstUnit != null) {
      c.firstUnit.remove(true);
      c.firstUnit = null;
    }
    if (c.secondUnit != null) {
      c.secondUnit.remove(true);
      c.secondUnit = null;
    }
  }

  /**
   * Clears counters, unit groups and notices before a game starts or loads; the map is left to the
   * caller.
   */
  static void resetGame() {
    expeditionCount = 0;
    autoSaveTimer = 0;
    unitGroups.removeAllElements();
    tickCount = 0;
    year = 0;
    resetSlots();
    selectedIndex = -1;
  }

  /**
   * Allocates the group and particle tables and marks every entry free.
   */
  private void initEffects() {
    effectGroups = new short[8][20];
    particles = new short[64][6];
    clearEffects();
  }

  /**
   * -1 in column 0 marks a group or particle free.
   */
  private static void clearEffects() {
    for (int i = 8; --i >= 0;) {
      effectGroups[i][0] = -1;
    }
    for (int i = 64; --i >= 0;) {
      particles[i][0] = -1;
    }
  }

  /**
   * Each particles row is one particle: [0] is the wait before showing (-1 means free), [1] and [2]
   * the offset, [3] the frame counting 2 down to 0, [4] the per-frame delay and [5] its countdown.
   * Each frame holds for delay+1 updates, then the particle frees itself. For example, delay 3
   * shows frames 2, 1 and 0 for 4 updates each.
   */
  private void updateParticle(int particle) {
    if (particles[particle][0] == -1) {
      return;
    }
    if (particles[particle][0] > 0) {
      particles[particle][0] = (short)(particles[particle][0] - 1);
    } else if (particles[particle][5] > 0) {
      particles[particle][5] = (short)(particles[particle][5] - 1);
    } else if (particles[particle][3] == 0) {
      particles[particle][0] = -1;
    } else {
      particles[particle][3] = (short)(particles[particle][3] - 1);
      particles[particle][5] = particles[particle][4];
    }
  }

  /**
   * Randomises the wait, the offset within the range and the frame delay; the frame starts at 2.
   */
  private static void initParticle(int particle, int baseX, int baseY, int rangeX, int rangeY, int lifeMin, int lifeMax, int delayMin, int delayMax) {
    particles[particle][0] = (short)randomInRange(lifeMin, lifeMax);
    particles[particle][1] = (short)(baseX + randomInRange(0, rangeX));
    particles[particle][2] = (short)(baseY + randomInRange(0, rangeY));
    particles[particle][3] = 2;
    particles[particle][4] = (short)randomInRange(delayMin, delayMax);
    particles[particle][5] = particles[particle][4];
  }

  /**
   * While a group still has frames, each finished particle respawns with the group's parameters;
   * once frames reach 0, finished particles are dropped instead. disabledCount only counts entries
   * already dropped when the pass starts, so a group frees itself and leaves its cell on the pass
   * after its last particle drops.
   */
  private void updateEffectGroups() {
    for (int i = 8; --i >= 0;) {
      if (effectGroups[i][0] != -1) {
        int disabledCount = 0;
        for (int j = 0; j < effectGroups[i][1]; j++) {
          short particle = effectGroups[i][12 + j];
          if (particle == -1) {
            disabledCount++; continue;
          }
          if (particles[particle][0] == -1) {
            if (effectGroups[i][0] > 0) {
              initParticle(particle, effectGroups[i][4], effectGroups[i][5],
                  effectGroups[i][6],
                  effectGroups[i][7], effectGroups[i][8], effectGroups[i][9],
                  effectGroups[i][10], effectGroups[i][11]);
              continue;
            }
            effectGroups[i][12 + j] = -1;
            continue;
          }
          updateParticle(particle);
        }
        if (effectGroups[i][0] > 0) {
          effectGroups[i][0] = (short)(effectGroups[i][0] - 1);
          continue;
        }
        if (disabledCount == effectGroups[i][1]) {
          effectGroups[i][0] = -1;

          unregisterGroupFromCell(i);
        }
      }
    }
  }

  /**
   * Draws only particles whose wait has run out, at the cell's pixel position plus the particle's
   * offset, using the particle's frame on sprite 32.
   */
  private void drawEffectGroup(Graphics g, int group) {
    if (effectGroups[group][0] == -1) {
      return;
    }

    for (int i = 0; i < effectGroups[group][1]; i++) {
      short particle = effectGroups[group][12 + i];
      if (particle == -1 || particles[particle][0] == -1) {
        continue;
      }
      if (particles[particle][0] != 0) {
        continue;
      }
      int wx = colToPixelX(effectGroups[group][2], effectGroups[group][3]) + particles[particle][1];
      int wy = rowToPixelY(effectGroups[group][3]) + particles[particle][2];
      spriteFrames[32] = (byte)particles[particle][3];
      spriteX[32] = (short)wx;
      spriteY[32] = (short)wy;
      drawSprite(g, 32);
    }
  }

  /**
   * Takes the highest free group and up to min(maxParticles, 8) free particles. With no free
   * particle the group stays free, and with no free group nothing happens. For example
   * maxParticles 4 with 3 free particles gives a group of 3, and entries [15] to [19] are set to
   * -1.
   */
  public static void spawnEffectGroup(int frames, int maxParticles, int col, int row, int baseX, int baseY, int rangeX, int rangeY, int lifeMin, int lifeMax, int delayMin, int delayMax) {
    int batchLimit = (maxParticles < 8) ? maxParticles : 8;
    for (int i = 8; --i >= 0;) {
      if (effectGroups[i][0] == -1) {
        effectGroups[i][1] = 0;
        effectGroups[i][2] = (short)col;
        effectGroups[i][3] = (short)row;
        effectGroups[i][4] = (short)baseX;
        effectGroups[i][5] = (short)baseY;
        effectGroups[i][6] = (short)rangeX;
        effectGroups[i][7] = (short)rangeY;
        effectGroups[i][8] = (short)lifeMin;
        effectGroups[i][9] = (short)lifeMax;
        effectGroups[i][10] = (short)delayMin;
        effectGroups[i][11] = (short)delayMax;
        short count = 0;
        for (short p = 0; p < 64 && count < batchLimit; p = (short)(p + 1)) {
          if (particles[p][0] == -1) {
            initParticle(p, baseX, baseY, rangeX, rangeY, lifeMin, lifeMax, delayMin, delayMax);
            effectGroups[i][12 + count] = p;
            count = (short)(count + 1);
          }
        }
        if (count != 0) {
          effectGroups[i][0] = (short)frames;
          effectGroups[i][1] = count;
          registerGroupInCell(i);
        }
        while (count < 8) {
          effectGroups[i][12 + count] = -1;
          count = (short)(count + 1);
        }
        break;
      }
    }
  }

  /**
   * Puts the group in the highest free of the cell's 8 effect slots; with all 8 taken it is not
   * registered and drawCell does not draw it.
   */
  private static void registerGroupInCell(int groupIndex) {
    Cell c = cells[effectGroups[groupIndex][3]][effectGroups[groupIndex][2]];
    int j = 8;
    while (--j >= 0) {
      if (c.effectSlots[j] == -1) {
        c.effectSlots[j] = (byte)groupIndex;
        c.effectCount++;
        break;
      }
    }
  }

  /**
   * A group whose column or row lies outside the current map is ignored.
   */
  private void unregisterGroupFromCell(int groupIndex) {
    if (effectGroups[groupIndex][3] < 0 || effectGroups[groupIndex][3] >= cells.length || effectGroups[groupIndex][2] < 0 ||
        effectGroups[groupIndex][2] >= cells[0].length) {
      return;
    }
    Cell c = cells[effectGroups[groupIndex][3]][effectGroups[groupIndex][2]];
    int j = 8;
    while (--j >= 0) {
      if (c.effectSlots[j] == groupIndex) {
        c.effectSlots[j] = -1;
        c.effectCount--;
        return;
      }
    }
  }

  /**
   * Draws on a 96 x 65 area; 16777215 is white.
   */
  public void paintScreen(Graphics g) {
    switch (currentStage) {
      case 1:
        g.setColor(16777215);
        g.fillRect(0, 0, 96, 65);
        if (images[38] != null) {
          g.drawImage(images[38], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (homepage != null) {
          g.setColor(0);
          g.drawString(homepage, 48, 55, Graphics.TOP | Graphics.HCENTER);
        }
        break;

      case 2:
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        if (images[39] != null) {
          g.drawImage(images[39], 48, 32, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (homepage != null) {
          g.setColor(16777215);
          g.drawString(homepage, 48, 55, Graphics.TOP | Graphics.HCENTER);
        }
        break;

      case 11:
        this.drawScreen(g);
        // keysLocked is cleared after every game-screen draw.
        keysLocked = false;
        break;

      case 13:
        // Stage 13 centres string 158 with the default font's metrics.
        String s = getString(158);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        g.setColor(16777215);
        g.drawString(s, 48 - Font.getDefaultFont().stringWidth(s) / 2, 32 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        break;
    }
  }

   /**
    * Draws the current screen.
    */
   private void drawScreen(Graphics g) {
      // Nothing is drawn unless currentStage is 11.
      switch (Townsmen2.currentStage) {
         case 11:
            g.setFont(font);
            switch (gameMode) {
               // Map mode: map, header, the timed status card, then a '!' for the first pending
               // notice, white for a good random event in slot 0 (kinds 1 to 3) and red otherwise.
               case 202:
                  g.setColor(0, 0, 0);
                  g.fillRect(0, 0, 96, 65);
                  drawMap(g);
                  drawHeader(g);
                  if (cellStatusShown)
                     drawCellStatus(g);
                  for (int i = 0; i < 3; i++) // Go through the 3 slots
                     if (slots[i][1] > 0) {
                        g.setColor(0, 0, 0);
                        // The black character one pixel right and down is a shadow for the
                        // coloured one.
                        g.drawChar('!', 5, 65 - (2 + font.getHeight()) + 1, Graphics.TOP | Graphics.LEFT);
                        if (i == 0 && slots[i][0] >= 1 && slots[i][0] <= 3) {
                           g.setColor(255, 255, 255);
                        }
                        else g.setColor(255, 0, 0);
                        g.drawChar('!', 4, 65 - (2 + font.getHeight()), Graphics.TOP | Graphics.LEFT);
                        break;
                     }
                  break;
               case 203:
                  // When needsRedraw is false, the previous frame is kept under this one.
                  if (needsRedraw) {
                     g.setColor(0, 0, 0);
                     g.fillRect(0, 0, 96, 65);
                  }
                  switch (popupType) {
                     // Layout 1, the cell card: the cell's sprite at 3, 20, one pip per level when
                     // [0] is not negative, and then either a bar for each (value, max) pair after
                     // the first when the array has more than 4 entries, or one icon and amount. A
                     // bar for 60 of 100 is 43 * 60 / 100 = 25 pixels wide; the first bar is red
                     // and later ones yellow, 18 pixels apart.
                     case 1:
                        if (popupSelection >= 0) {
                                                      drawSelection(g, popupSelection, 3, 20);
                        }
                        if (popupValues != null) {
                           if (popupValues[0] >= 0)
                              for (int jk = 0; jk <= popupValues[1]; jk++) { // Sprites for counters.
                                 spriteX[27] = (short)(43 + jk * 11);
                                 spriteY[27] = (short)(65 - 15 - 14);
                                 drawSprite(g, 27);
                              }
                           int bar = 1;
                           for (int j = 2; j < popupValues.length; j += 2)
                              if (popupValues.length > 4) {
                                 if (popupValues[j] >= 0) {
                                    g.setColor(133, 133, 133);
                                    g.drawRect(43, 1+18*((j-2)/2), 46, 5);
                                    if (bar!=0) {
                                       g.setColor(255,0,0);
                                       bar=(bar==0 ? 1 : 0);
                                    } else
                                       g.setColor(255,255,0);
                                    g.fillRect(45,1+18*((j-2)/2)+2,43*popupValues[j]/popupValues[j+1],2);
                                    g.drawString(""+popupValues[j]+" / "+popupValues[j+1],43,1+18*((j-2)/2)+7, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0, 0, 0);
                                 }
                              } else {
                                 if (popupValues[j] >= 0) { // Icon location
                                    drawMarker(g, popupValues[j], 55, 9);
                                    // With currentAction 108, an amount above townHall.resources[9] is
                                    // shown in red.
                                    if (currentAction == 108 && popupValues[j+1] > townHall.resources[9]) {
                                       g.setColor(255, 0, 0);
                                    } else g.setColor(255, 255, 255);
                                    g.drawString(""+popupValues[j+1], 55, 34, Graphics.TOP | Graphics.LEFT);
                                    g.setColor(0, 0, 0);
                                 }
                              }
                        }
                        break;
                     case 2:
                        if (popupSelection >= 0)
                           drawSelection(g, popupSelection, 16*2, 15);
                        paintMarquee(g, true);
                        break;
                     // Layout 3, a cost list: pairs 0 and 1 on the top row at x 5 and 51, pairs 2
                     // and 3 on the row below. An amount is red when the town hall holds less of
                     // its resource, except in action 136.
                     case 3:
                        if (popupValues != null)
                           for (int jk = 0; jk < popupValues.length; jk += 2) {
                              // For these two build costs, the pair whose id equals resourceIcons[9]
                              // is not shown.
                              if (currentAction == 116 || currentAction == 139) {
                                 if (popupValues[jk] == resourceIcons[9]) {
                                    continue;
                                 }
                              }
                              if (popupValues[jk] >= 0) {
                                 boolean testing = true;
                                 for (int l = 0; l < resourceIcons.length; l++)
                                    if (popupValues[jk] == resourceIcons[l])
                                       if (popupValues[jk+1] > townHall.resources[l]) // Player lacks enough goods.
                                          testing = false;
                                 if (jk <= 3) {
                                    drawMarker(g, popupValues[jk], 5 + jk/2*46, 1);
                                    // With currentAction 136, unaffordable amounts are never shown in
                                    // red.
                                    if (testing == false && currentAction != 136) {
                                       g.setColor(255, 0, 0);
                                    } else {
                                       g.setColor(255, 255, 255);
                                    } g.drawString(""+popupValues[jk +1], 27 + jk/2*46, 7, Graphics.TOP | Graphics.LEFT);
                                 } else {
                                    drawMarker(g, popupValues[jk], 5 + (jk-4)/2*46, 23);
                                    if (testing == false && currentAction != 136) {
                                       g.setColor(255, 0, 0);
                                    } else {
                                       g.setColor(255, 255, 255);
                                    } g.drawString(""+popupValues[jk+1], 5 + (jk-4)/2*46 + 22, 29, Graphics.TOP | Graphics.LEFT);
                                 } g.setColor(0, 0, 0);
                              }
                           }
                        break;
                     // Layout 4, the worker gauge: only the pair at [2] and [3] is read, and the
                     // red column grows up from y 36 by 30 * value / max. For 60 of 100 it is 18
                     // pixels tall, starting at y 18.
                     case 4:
                        if (popupValues != null)
                           for (int jk = 2; jk < popupValues.length; jk += popupValues.length) {
                              if (popupValues[jk] >= 0) {
                                 spriteX[29] = 37;
                                 spriteY[29] = 6;
                                 drawSprite(g, 29);
                                 g.setColor(255, 0, 0);
                                 if (popupValues[jk] != 0) {
                                    g.fillRect(37, 65-15-14 - 30 * popupValues[jk]/popupValues[jk+1],
                                          4, 30 * popupValues[jk]/popupValues[jk+1]);
                                 }
                                 g.drawString(""+popupValues[jk]+" %",57,20, Graphics.TOP | Graphics.LEFT);
                                 g.setColor(0,0,0);
                              }
                           }
                        break;
                     case 5:
                        paintText(g);
                        paintBackground(g);
                        break;
                     case 6:
                        // reset the selection and go back to screen 202
                        popupOptions = null;
                        popupValues = null;
                        popupText = null;
                        previousActionId = 0;
                        setMode(202);
                        break;
                     // Layout 7: one icon and amount per pair, 23 pixels apart, with amounts shown
                     // no higher than 99999.
                     case 7:
                        if (popupValues != null) {
                           for (int jk = 0; jk < popupValues.length; jk += 2) {
                              if (popupValues[jk] >= 0) {
                                 drawMarker(g, popupValues[jk], 28, 1 + 23 * (jk/2));
                                 g.setColor(255, 255, 255);
                                 g.drawString("" + (popupValues[jk+1] < 99999 ? popupValues[jk+1] : 99999), 50, 7 + 23*(jk/2), Graphics.TOP | Graphics.LEFT);
                                 g.setColor(0, 0, 0);
                              }
                           }
                        } break;
                     // Layout 8, a scrolled list: the first pair is a pooled cost drawn with three
                     // markers, later pairs go two per row 23 pixels apart, and listScroll shifts
                     // everything up. Rows outside the area above the toolbar are skipped, and in
                     // action 141 zero amounts are skipped too.
                     case 8: {
                        byte secondLevelAdvance = 0;
                        columnCounter = 0;
                        if (popupValues != null) {
                           for (int jk = 0; jk < popupValues.length; jk += 2) {
                              if (popupValues[jk] >= 0) {
                                 boolean testing = true;
                                 // The first pair is priced against the sum of resources 2, 3 and
                                 // 4. Every later pair is checked against the resource whose
                                 // resourceIcons index holds its id.
                                 if (jk > 1) {
                                    for (int l = 0; l < resourceIcons.length; l++)
                                       if (popupValues[jk] == resourceIcons[l])
                                          if (popupValues[jk+1] > townHall.resources[l])
                                             testing = false;
                                 } else if (popupValues[jk+1] > townHall.resources[2] + townHall.resources[3] + townHall.resources[4]) {
                                    testing = false;
                                 }
                                 if (jk < 1) {
                                    if (popupValues[jk] >= 0) {
                                       if (listScroll == 0) {
                                          if (1+listScroll >= 1) {
                                             drawMarker(g, 19, 5 + jk/2*23, 1+listScroll);
                                             drawMarker(g, 20, 5 + (jk+2)/2*23, 1+listScroll);
                                             drawMarker(g, 18, 5 + (jk+4)/2*23, 1+listScroll);
                                          } if (testing)
                                             g.setColor(255, 255, 255);
                                          else
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+popupValues[jk+1], 5 + (jk+4)/2*23 + 22, 6+listScroll, Graphics.TOP | Graphics.LEFT);
                                       } secondLevelAdvance = 1;
                                    }
                                 } else if (currentAction != 141 || currentAction == 141 && popupValues[jk+1] > 0) {
                                    if (46-spriteTable[107] > 1 + 23*secondLevelAdvance + listScroll && 1 + 23*secondLevelAdvance + listScroll >= 1) {
                                       drawMarker(g, popupValues[jk],
                                                            5 + columnCounter*23*2,
                                                            1 + 23*secondLevelAdvance + listScroll);
                                       if (!testing && currentAction != 137)
                                          g.setColor(255, 0, 0);
                                       else
                                          g.setColor(255, 255, 255);
                                       g.drawString(""+popupValues[jk+1], 5 + columnCounter*23*2 + 22, 6 + 23*secondLevelAdvance + listScroll, Graphics.TOP | Graphics.LEFT);
                                    } if (columnCounter>0) {
                                       columnCounter=0;
                                       secondLevelAdvance++;
                                    } else columnCounter++;
                                 } g.setColor(0, 0, 0);
                              }
                           } if (columnCounter==1)
                              secondLevelAdvance++;
                           // listRows is only updated when popupValues is present.
                           listRows = secondLevelAdvance;
                        }
                        break;
                     }
                     // Layout 9, the three-level production or upkeep table of action 111.
                     case 9:
                        paintText(g);
                        columnCounter = 0;
                        if (popupValues != null) {
                           g.setColor(255, 255, 255);
                           // Each of the three blocks covers 22 ints of popupValues: a result pair
                           // at bjk*22, then ten ingredient pairs. So popupValues needs at least 66
                           // entries here. Blocks are 75 px apart, and all y values derive from (3
                           // - scrollOffset + textLines) * font height.
                           for (int bjk = 0; bjk <= 2; bjk++)
                              {
                              // Marker and selection cursor.
                              if (10+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[2] && 10+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 45) {
                                 drawSelection(g, popupSelection, 0, 10+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                              } if (30+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[137] && 30+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 45-10) {
                                 for (int l = 0; l < bjk+1; l++) {
                                    spriteX[27] = (short)(3+11*(l));
                                    spriteY[27] = (short)(30+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                    drawSprite(g, 27);
                                 }
                              } if (previousActionId == 114 || previousActionId == 110 || previousActionId == 109) {
                                 if (popupValues[bjk*22+1] > 0) {
                                    if (-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35) {
                                       drawMarker(g, 19, 34, -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       drawMarker(g, 20, 34+16, -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       drawMarker(g, 18, 34+16*2+1, -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       g.drawString(""+popupValues[bjk*22+1], 89, -2+(3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                    } columnCounter = 2;
                                 } else {
                                    columnCounter = 0;
                                 }
                              } else {
                                 columnCounter = 0;
                              } for (int jk = (2+bjk*2+bjk*20); jk < (2+bjk*2+bjk*20)+20; jk += 2) {
                                 if (popupValues[jk+1] > 0) {
                                    if (columnCounter < 2) {
                                       // In column 1 or 2.
                                       if (-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35)
                                          {
                                          drawMarker(g, popupValues[jk],  34 + 33*(columnCounter), -8 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                          // Red means the amount exceeds the current cell's stock
                                          // at index iconResources[id]. This check is skipped for
                                          // codes 114, 110 and 109.
                                          if (previousActionId != 114 && previousActionId != 110 && previousActionId != 109 && popupValues[jk+1] > cells[cursorY][cursorX].resources[iconResources[popupValues[jk]]])
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+(popupValues[jk+1]), 34+33*(columnCounter) + 16 + 6, -8 + 6 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                          g.setColor(255, 255, 255);
                                       }
                                    } else {
                                       if (22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35)
                                          {
                                          drawMarker(g, popupValues[jk], 34 + 33*(columnCounter-2), 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                          if (previousActionId != 114 && previousActionId != 110 && previousActionId != 109 && popupValues[jk+1] > cells[cursorY][cursorX].resources[iconResources[popupValues[jk]]])
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+(popupValues[jk+1]), 34 + 33*(columnCounter-2) + 16 + 6, 22-8 + 6 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                          g.setColor(255, 255, 255);
                                       }
                                    } columnCounter++;
                                 }
                              } if (previousActionId != 114 && previousActionId != 110 && previousActionId != 109) {
                                 if (columnCounter==0) {
                                    if (-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && -8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35) {
                                       drawMarker(g, popupValues[bjk*22],  60, -8 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       g.drawString("=", 58-11, 6 - 8 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                       g.drawString(""+(popupValues[bjk*22+1]), 82, 6 - 8 + (3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                    }
                                 } else if (columnCounter <= 2) {
                                    if (22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35) {
                                       drawMarker(g, popupValues[bjk*22],  60, 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       g.drawString("=", 58-11, 6 + 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                       g.drawString(""+(popupValues[bjk*22+1]), 82, 6 + 22-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                    }
                                 } else {
                                    if (44-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 >= 10-spriteTable[107] && 44-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75 <= 35) {
                                       drawMarker(g, popupValues[bjk*22],  60, 44-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75);
                                       g.drawString("=", 58-11, 6 + 44-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                       g.drawString(""+(popupValues[bjk*22+1]), 82, 6 + 44-8+(3-scrollOffset+textLines)*font.getHeight()+bjk*75, Graphics.TOP | Graphics.LEFT);
                                    }
                                 }
                              }
                           }
                        } paintBackground(g);
                        break;
                     // Layout 10, the level end summary: text, then the slot 9 pair on its own row
                     // and the other pairs two per row, 25 pixels apart.
                     case 10:
                        paintText(g);
                        columnCounter=0;
                        if (popupValues!=null) {
                           g.setColor(255, 255, 255);
                           if ((1-scrollOffset+textLines)*font.getHeight()  >= 10-spriteTable[107] && (1-scrollOffset+textLines)*font.getHeight() <= 35)
                              for (int jk = 2; jk < popupValues.length - 1; jk += 2) {
                                 // Pairs whose id equals resourceIcons[9] are drawn in the first row,
                                 // and the second loop skips them.
                                 if (popupValues[jk] == resourceIcons[9]) {
                                    drawMarker(g, popupValues[jk],
                                          5 + columnCounter * 46, (1 - scrollOffset + textLines) * font.getHeight());
                                    g.drawString("" + popupValues[jk + 1], 5 + columnCounter * 46 + 22, 6 + (1 - scrollOffset + textLines) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                                 }
                              } columnCounter=2;
                           // Each pass handles two pairs, left at x 5 and right at x 51. Since
                           // jk+3 is read, popupValues.length must be a multiple of 4.
                           for (int jk = 0; jk < popupValues.length - 1; jk += 4) {
                              if (popupValues[jk] != resourceIcons[9]) {
                                 if ((1-scrollOffset+textLines)*font.getHeight() + (columnCounter/2)*25  >= 10-spriteTable[107] && (1-scrollOffset+textLines)*font.getHeight()+(columnCounter/2)*25 <= 35) {
                                    drawMarker(g, popupValues[jk],
                                          5, (1 - scrollOffset + textLines) * font.getHeight() + (columnCounter/2)*25);
                                    g.drawString("" + popupValues[jk + 1], 27, 6 + (1 - scrollOffset + textLines) * font.getHeight() + (columnCounter/2)*25, Graphics.TOP | Graphics.LEFT);
                                 } columnCounter++;
                              }
                              if (popupValues[jk + 2] != resourceIcons[9]) {
                                 if ((1-scrollOffset+textLines)*font.getHeight()+(columnCounter/2)*25  >= 10-spriteTable[107] && (1-scrollOffset+textLines)*font.getHeight()+(columnCounter/2)*25 <= 35) {
                                    drawMarker(g, popupValues[jk + 2],
                                                         51, (1 - scrollOffset + textLines) * font.getHeight() + (columnCounter/2)*25);
                                    g.drawString("" + popupValues[jk + 3], 73, 6 + (1 - scrollOffset + textLines) * font.getHeight() + (columnCounter/2)*25, Graphics.TOP | Graphics.LEFT);
                                 } columnCounter++;
                              }
                           } g.setColor(0, 0, 0);
                        }
                        paintBackground(g);
                        break;
                     // Layout 11, a notice: kinds 1, 4 and 9 show a resource icon and amount;
                     // kinds 3, 5 and 6 show the old cell type on top and the new one 40 pixels
                     // lower; kinds 2, 7 and 8 show one cell type.
                     case 11:
                        paintText(g);
                        drawSlot: {
                           switch (slots[selectedIndex][0]) {
                              case 1:
                              case 4:
                              case 9:
                                 drawMarker(g, popupValues[0], 5, 1 + (2 - scrollOffset + textLines) * font.getHeight());
                                 g.setColor(255, 255, 255);
                                 g.drawString("" + popupValues[1], 27, 6 + (2 - scrollOffset + textLines) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
                                 g.setColor(0, 0, 0);
                                 break drawSlot;
                              case 2:
                              case 7:
                              case 8:
                                 break;
                              case 3:
                              case 5:
                              case 6:
                                 if (popupValues[0] != 99) {
                                    // typeSprites holds pairs. An id n reads index 2n+1, and when
                                    // that is -1 it falls back to index 2n. Example: id 3 reads
                                    // index 7 and gets 3. Id 0 reads -1 and falls back to 0. Ids
                                    // must be in 0..20, the table's 21 pairs.
                                    if (typeSprites[popupValues[1]*2+1] == -1) {
                                       drawSelection(g, typeSprites[popupValues[1]*2], 5, 1+(2-scrollOffset+textLines)*font.getHeight()+40);
                                    } else {
                                       drawSelection(g, typeSprites[popupValues[1]*2+1], 5, 1+(2-scrollOffset+textLines)*font.getHeight()+40);
                                    }
                                 }
                                 break;
                              default:
                                 break drawSlot;
                           }
                           // An id of 99 in popupValues[0] means the entry in popupValues[1] is drawn
                           // instead.
                           if (popupValues[0] != 99) {
                              if (typeSprites[popupValues[0]*2+1] == -1) {
                                 drawSelection(g, typeSprites[popupValues[0]*2], 5, 1+(2-scrollOffset+textLines)*font.getHeight());
                              } else {
                                 drawSelection(g, typeSprites[popupValues[0]*2+1], 5, 1+(2-scrollOffset+textLines)*font.getHeight());
                              }
                           } else {
                              if (typeSprites[popupValues[1]*2+1] == -1) {
                                 drawSelection(g, typeSprites[popupValues[1]*2], 5, 1+(2-scrollOffset+textLines)*font.getHeight()+40);
                              } else {
                                 drawSelection(g, typeSprites[popupValues[1]*2+1], 5, 1+(2-scrollOffset+textLines)*font.getHeight());
                              }
                           }
                        }
                        paintBackground(g);
                        break;
                     default:
                        break;
                  }
                  // toolbar at the bottom, scrolled so that the cursor stays visible
                  g.setColor(0, 0, 0);
                  g.fillRect(0, 45, 96, 20);
                  if (popupOptions != null) {
                     // toolbarScroll is the toolbar's horizontal scroll and is zero or negative. The
                     // cursor x is menuCursor / 2 times the width of image 32, as popupOptions is
                     // read in pairs. Example: width 16 and menuCursor 12 put the cursor at 96 to
                     // 112, so toolbarScroll becomes -16.
                     if (menuCursor / 2 * images[32].getWidth() + images[32].getWidth() > 96 - toolbarScroll) {
                        toolbarScroll = 96 - (menuCursor / 2 * images[32].getWidth() + images[32].getWidth());
                     } else if (menuCursor / 2 * images[32].getWidth() < 0 - toolbarScroll) {
                        toolbarScroll = 0 - menuCursor / 2 * images[32].getWidth();
                     }
                     for (int i = 0; i < popupOptions.length; i += 2) {
                        if (popupOptions[i] >= 0) {
                           // Icons sit sprite 20's width plus 4 pixels apart, since pair index i
                           // adds i / 2 widths and i * 2 pixels.
                           drawMarker(g, popupOptions[i], toolbarScroll + i / 2 * spriteTable[101] + i * 2, 45);
                        }
                     }
                  }
                  if (popupOptions != null) {
                     // The cursor frame is placed with image 32's width per pair, the same measure
                     // the scroll check above uses.
                     spriteX[22] = (short) (toolbarScroll + menuCursor / 2 * images[32].getWidth());
                     spriteY[22] = 45;
                     drawSprite(g, 22);
                  }
                  break;
               // Mode 204: string 157 centred with a one-pixel black shadow.
               case 204: {
                  String line;
                  line = getString(157);
                  g.setColor(0, 0, 0);
                  g.drawString(line, 48 - font.stringWidth(line) / 2 + 1, 32 - font.getHeight() / 2 + 1, Graphics.TOP | Graphics.LEFT);
                  g.setColor(255, 255, 255);
                  g.drawString(line, 48 - font.stringWidth(line) / 2, 32 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                  break;
               }
               case 205:
                  g.setColor(0, 0, 0);
                  g.fillRect(0, 0, 96, 65);
                  drawMap(g);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

    /**
     * The year is shown counting from 1 and wraps after 9999; the stock is clamped to 99999 so it
     * ends left of the icon at x 79.
     */
    private void drawHeader(Graphics g) {
        int shownYear = (year + 1) % 10000;
        int stock = townHall.resources[9];
        if (stock > 99999) {
            stock = 99999;
        }
        // drop shadow
        g.setColor(0);
        // The stock is right-aligned at x = 79.
        g.drawString(yearLabel + " " + shownYear, 2, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + stock, 79, 6, Graphics.TOP | Graphics.RIGHT);
        g.setColor(16777215);
        g.drawString(yearLabel + " " + shownYear, 1, 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(16768637);
        g.drawString("" + stock, 78, 5, Graphics.TOP | Graphics.RIGHT);
        spriteX[24] = 79;
        spriteY[24] = 1;
        drawSprite(g, 24);
    }

    /**
     * A card above the cursor cell: the cell's icon and a gauge. Under construction the gauge
     * shows elapsed build time; finished buildings add a worker bar and one pip per level; land
     * shows the amount left against its starting amount.
     */
    private void drawCellStatus(Graphics g) {
        int maxValue;
        Cell cell = Townsmen2.cells[cursorY][cursorX];
        int cellStatusFrame = slotIndex[cell.type];
        boolean isBuilding = cell.type >= 7;
        if (!isBuilding && cellStatusFrame == -1 && cell.constructionLeft == 0) return;
        int Y = Townsmen2.rowToPixelY(cursorY);
        int X = Townsmen2.colToPixelX(cursorX, cursorY);
        int nodeHeight = Y + this.getCellTop(cell);
        spriteX[25] = (short)(X + 1);
        spriteY[25] = (short)(nodeHeight - 16);
        drawSprite(g, 25);
        int icon = Townsmen2.getTileSlot(cell);
        if (icon >= 0) {
            spriteFrames[23] = (byte)icon;
            spriteX[23] = (short)(X + 4);
            spriteY[23] = (short)(nodeHeight - 12);
            drawSprite(g, 23);
        }
        int current;
        int color = 16776960;
        // The maximum mirrors how constructionLeft was set: startBuilding uses buildTimes row 0
        // with pendingLevel 1, startUpgrade row level + 1 with pendingLevel level + 2, and
        // downgrade downgradeTimes row level + 1 after lowering the level. With build time 5 and
        // 200 ticks left, 300 of 500 give 300 * 100 / 500 * 17 / 100 = 10 pixels.
        if (cell.constructionLeft > 0) {
            color = 255;
            if (cell.type >= 7) {
                if (cell.pendingLevel > 0) {
                    maxValue = 100 * buildTimes[cell.type - 7][cell.pendingLevel - 1];
                } else {
                    maxValue = 100 * downgradeTimes[cell.type - 7][cell.level + 1];
                }
            } else {
                maxValue = 100 * landBuildTimes[cell.type];
            }
            current = maxValue - cell.constructionLeft;
        } else if (cell.type >= 7) {
            int y = nodeHeight - 13;
            // workers * 100 / 100 * 17 / 100 equals workers * 17 / 100, so 100 workers fill all 17
            // pixels and 60 fill 10.
            int filled = cell.workers * 100 / 100 * 17 / 100;
            g.setColor(16711680);
            g.fillRect(X + 13, y, filled, 2);
            g.setColor(0);
            g.fillRect(X + 13 + filled, y, 17 - filled, 2);
            int x = X + 13;
            int pipY = nodeHeight - 7;
            for (int i = 0; i <= cell.level; ++i) {
                spriteX[26] = (short)x;
                spriteY[26] = (short)pipY;
                drawSprite(g, 26);
                x += 4;
            }
            switch (cell.type) {
                case 16: {
                    current = cell.resources[9];
                    maxValue = caps[cell.type - 7][9][cell.level];
                    break;
                }
                case 18: {
                    // While this cell is in unitGroups both values are 0, which draws an empty
                    // bar.
                    if (Townsmen2.indexOfGroup(unitGroups, cell) == -1) {
                        current = cell.workers / 20;
                        maxValue = maxWorkers[cell.level] / 20;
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
                    current = cell.resources[productionRates[cell.type - 7][cell.level][10]];
                    maxValue = caps[cell.type - 7][productionRates[cell.type - 7][cell.level][10]][cell.level];
                }
            }
        } else {
            current = cell.amount;
            maxValue = cell.maxAmount;
        }
        int nodeTop = nodeHeight - 10;
        int nodeWidth = 17;
        // A negative current with a positive maximum keeps all 17 pixels, and so does a negative
        // maximum; both cover amount -1.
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
     * Returns 0 for pending, 1 for failed and 2 for met. Type 0 checks a town hall stock against a
     * floor cond[2] and a goal cond[3], each 0 for none: with floor 10 and goal 500, stock 5
     * fails, 200 is pending and 600 is met.
     */
    private int evaluateCondition(short[] cond) {
        int result = 2;
        switch (cond[0]) {
            case 2: {
                result = 0;
                switch (cond[1]) {
                    case 0: {
                        // A year limit counts as met while year is below cond[2] - 1 and as failed
                        // from then on; a limit of 0 counts as met.
                        result = cond[2] != 0 ? (year < cond[2] - 1 ? 2 : 1) : 2;
                        break;
                    }
                    case 1: {
                        // Counters are met once harvestCount or expeditionCount reaches cond[2]
                        // and pending before.
                        if (harvestCount < cond[2]) break;
                        result = 2;
                        break;
                    }
                    case 2: {
                        if (expeditionCount < cond[2]) break;
                        result = 2;
                    }
                }
                break;
            }
            case 0: {
                int stock = Townsmen2.townHall.resources[cond[1]];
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
                // Type 17 is checked against the town hall's own level instead of counting cells.
                if (cond[1] == 17) {
                    if (Townsmen2.townHall.level < cond[4]) break;
                    result = 2;
                    break;
                }
                // Counts finished cells of type cond[1] at level cond[4] or higher: fewer than
                // cond[2] fails and at least cond[3] is met. With cond[3] equal to 0 the result
                // stays pending.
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
     * True only when the town hall holds none of the stock listed in resourceGroups[0] and every building
     * is type 17 at level 0 with no progress.
     */
    public boolean isFinished() {
        int placed;
        for (placed = 0; placed < resourceGroups[0].length; ++placed) {
            if (townHall.resources[resourceGroups[0][placed]] <= 0) continue;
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
                if (c.type < 7 || c.type != 17 || c.level <= 0 && c.workers == 0) continue;
                return false;
            }
        }
        return true;
    }

    /**
     * isFinished means a loss. Otherwise conditions are checked from the last one: any failure
     * returns 1 at once, any pending one makes the result 0, and 2 comes back only when all are
     * met. With no conditions the result is 0.
     */
    public int getVictoryState() {
        int result;
        if (this.isFinished()) {
            return 1;
        }
        result = 2;
        int size = conditions.size();
        if (size > 0) {
            short[] cond = (short[])conditions.elementAt(0);
            // A lone year limit is a survival goal: pending until year reaches cond[2] - 1, then
            // met.
            if (size == 1 && cond[0] == 2 && cond[1] == 0) {
                return year < cond[2] - 1 ? 0 : 2;
            }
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
     * Three blocks, each a signed count byte and then its records: stock conditions (resource
     * byte, floor short, goal short), building conditions (type byte, two shorts, level byte) and
     * counter conditions (kind byte, target short).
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

    /**
     * Reads level levelNumber from resource "/m", whose length table lets the earlier levels be
     * skipped. After the map, each building starts with a full 1000-tick cycle and its cooldown,
     * and then units and the event tier are set up.
     */
    private static void loadLevel(int levelNumber) throws Exception {
        Townsmen2.clearEffects();
        cursorX = 0;
        cursorY = 0;
        lastCursorX = 2;
        lastCursorY = 2;
        harvestCount = 0;
        InputStream r = resourceClass.getResourceAsStream("/m");
        DataInputStream f = new DataInputStream(r);
        short[] locations = Townsmen2.readShortArray(f);
        // skip the data of the preceding levels
        for (int i = 0; i < levelNumber; ++i) {
            f.skip(locations[i]);
        }
        // One byte is passed over; the next says whether a gameSettings[4] byte follows the
        // conditions.
        f.readByte();
        int flagCount = f.readByte();
        Townsmen2.readConditions(f);
        if (flagCount > 0) {
            byte flagValue = f.readByte();
            if (gameSettings != null && gameSettings.length > 4) {
                gameSettings[4] = flagValue;
            }
        }
        mapWidth = f.readByte();
        mapHeight = f.readByte();
        leftCol = 0;
        topRow = 0;
        offsetX = 0;
        offsetY = 0;
        viewCols = 4;
        viewRows = 10;
        cells = new Cell[mapHeight][mapWidth];
        // readMap gets no unit flag arrays, since a level record holds no unit state and
        // createAllUnits builds the defaults.
        Townsmen2.readMap(f, null, null);
        Townsmen2.centerView();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = Townsmen2.cells[y][x];
                if (c.type < 7) continue;
                c.cycleElapsed = 1000;
                c.cooldown = (short)(Townsmen2.cooldowns[c.type - 7][c.level] * 100);
            }
        }
        f.close();
        Townsmen2.createAllUnits();
        Townsmen2.updateEventTier();
    }

    private void drawMap(Graphics g) {
        int y = topRow;
        int to = y + viewRows < mapHeight ? y + viewRows : mapHeight;
        int xs = cursorX;
        int ys = cursorY;
        // An empty row window puts the view back on the town hall and skips drawing for this frame.
        if (to <= 0) {
            viewRows = 10;
            mapHeight = cells.length;
            topRow = 0;
            setCursor(townHall.col, townHall.row);
            Townsmen2.centerView();
            return;
        }
        int Y = offsetY;
        // Rows are drawn 9 pixels apart and cells 34 pixels apart, odd rows shifted 17, so the
        // cells of two rows interlock.
        while (y < to) {
            int x = leftCol;
            int to2 = x + viewCols < mapWidth ? x + viewCols : mapWidth;
            if (to2 <= 0) {
                viewCols = 4;
                mapWidth = cells[0].length;
                leftCol = 0;
                setCursor(townHall.col, townHall.row);
                Townsmen2.centerView();
                return;
            }
            int X = offsetX;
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
        xs = offsetX + (xs - leftCol) * 34 + ((ys & 1) > 0 ? 17 : 0);
        ys = offsetY + (ys - topRow) * 9;
        if (gameMode == 205) {
            drawCell(g, cursorX, cursorY, xs, ys, 2);
        } else {
            drawCell(g, cursorX, cursorY, xs, ys, 1);
        }
    }

    /**
     * X and Y index the map, while the cursorX and cursorY parameters here are pixel positions.
     * Layers: lower sprite, highlight sprite 19 when highlight is 1, upper sprite, overlay frame
     * on sprite 23, units, then the cell's effect groups.
     */
    private void drawCell(Graphics g, int X, int Y, int cursorX, int cursorY, int highlight) {
        Cell cell = cells[Y][X];
        int code = cell.type * 2;
        // A building still on its first construction draws the pair at index 40 instead of its
        // own.
        if (cell.constructionLeft > 0 && cell.type >= 7 && cell.pendingLevel == 1) {
            code = 40;
        }
        int sprite = typeSprites[code];
        if (sprite != -1) {
            spriteFrames[sprite] = cell.frame;
            spriteX[sprite] = (short)cursorX;
            spriteY[sprite] = (short)cursorY;
            drawSprite(g, sprite);
        }
        if (highlight == 1) {
            spriteX[19] = (short)cursorX;
            spriteY[19] = (short)cursorY;
            drawSprite(g, 19);
        }
        if ((sprite = typeSprites[code + 1]) != -1) {
            spriteFrames[sprite] = cell.frame;
            spriteX[sprite] = (short)cursorX;
            spriteY[sprite] = (short)cursorY;
            drawSprite(g, sprite);
        }
        if (cell.overlayFrame != -1) {
            spriteFrames[23] = cell.overlayFrame;
            spriteX[23] = (short)(cursorX + 13);
            spriteY[23] = (short)(cursorY + 8);
            drawSprite(g, 23);
        }
        // Units are drawn from the last to the first.
        int y = cell.units.size();
        while (--y >= 0) {
            ((Unit)cell.units.elementAt(y)).draw(g);
        }
        // Only effectCount occupied slots are visited, scanning from slot 7 down.
        y = cell.effectCount;
        int i = 8;
        while (y > 0 && --i >= 0) {
            if (cell.effectSlots[i] == -1) continue;
            drawEffectGroup(g, cell.effectSlots[i]);
            --y;
        }
    }

    /**
     * Scrolls until the cursor's pixel position lies within 0..62 across and 0..47 down, which
     * keeps the 34 x 18 cell inside 96 x 65.
     */
    public static void ensureCursorVisible() {
        int X = colToPixelX(cursorX, cursorY);
        int Y = rowToPixelY(cursorY);
        while (X < 0 || X > 62 || Y < 0 || Y > 47) {
            Townsmen2.scrollViewToCursor();
            X = colToPixelX(cursorX, cursorY);
            Y = rowToPixelY(cursorY);
        }
    }

    private static void scrollViewToCursor() {
        int Y;
        int a = 96;
        // X is how far the cell's right edge, its x + 34, passes 96; a value of zero or more
        // scrolls left by that much.
        int X = colToPixelX(cursorX, cursorY) + 34 - a;
        if (X >= 0) {
            offsetX -= X;
            // Moving whole 34-pixel columns from offsetX into leftCol leaves every column's pixel
            // position unchanged.
            while (offsetX <= -34 && leftCol < mapWidth - 1) {
                offsetX += 34;
                ++leftCol;
            }
        } else {
            a = colToPixelX(cursorX, cursorY);
            if (a < 0) {
                offsetX -= a;
                while (offsetX > -34 && leftCol > 0) {
                    offsetX -= 34;
                    --leftCol;
                }
            }
        }
        a = 65;
        Y = rowToPixelY(cursorY) + 18 - a;
        if (Y >= 0) {
            offsetY -= Y;
            // Each row step of topRow is paired with 18 pixels of offsetY while rows are 9
            // pixels apart, so the cursor's pixel row moves by 9 per step.
            while (offsetY < -18 && topRow < mapHeight - 1) {
                offsetY += 18;
                ++topRow;
            }
        } else {
            a = rowToPixelY(cursorY);
            if (a < 0) {
                offsetY -= a;
                while (offsetY > -18 && topRow > 0) {
                    offsetY -= 18;
                    --topRow;
                }
            }
        }
    }

    public static void setCursor(int x, int y) {
        // The window is recentred only when the new cell lies outside it, then clamped to the map.
        // For example, viewCols 4 and x = 10 give leftCol = 8.
        if (x < leftCol || x >= leftCol + viewCols || y < topRow || y >= topRow + viewRows) {
            leftCol = x - viewCols / 2;
            if (leftCol + viewCols >= mapWidth) {
                leftCol = mapWidth - viewCols;
            }
            if (leftCol < 0) {
                leftCol = 0;
            }
            topRow = y - viewRows / 2;
            if (topRow + viewRows >= mapHeight) {
                topRow = mapHeight - viewRows;
            }
            if (topRow < 0) {
                topRow = 0;
            }
        }
        cursorX = x;
        cursorY = y;
        Townsmen2.ensureCursorVisible();
    }

    /**
     * For example, offsetX 0, leftCol 2 and x 3 on an odd row give 34 + 17 = 51.
     */
    public static int colToPixelX(int x, int y) {
        return offsetX + (x - leftCol) * 34 + ((y & 1) > 0 ? 34 / 2 : 0);
    }

    /**
     * Rows are 9 pixels apart: offsetY 0, topRow 2 and row 5 give 27.
     */
    public static int rowToPixelY(int y) {
        return offsetY + (y - topRow) * 9;
    }

    /**
     * Returns the smaller of byte 4 of the two layers' 5-byte spriteTable records. With no lower
     * layer it starts from 0, so only a negative upper value counts.
     */
    public int getCellTop(Cell cell) {
        int sprite;
        int checked = cell.type * 2;
        int code = typeSprites[checked];
        byte cost = 0;
        if (code != -1) {
            cost = spriteTable[code * 5 + 4];
        }
        if ((sprite = typeSprites[checked + 1]) != -1 && spriteTable[sprite * 5 + 4] < cost) {
            cost = spriteTable[sprite * 5 + 4];
        }
        return cost;
    }

    /**
     * Counts cells under construction as well, unlike findCellsOfType.
     */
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
     * Skips cells under construction and, with hasStock, cells whose amount is 0; amount -1 counts
     * as stocked.
     */
    public static Vector findCellsOfType(int type, boolean hasStock) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell cell = cells[y][x];
                if (cell.type != type || cell.constructionLeft != 0 || hasStock && cell.amount == 0) continue;
                targets.addElement(cell);
            }
        }
        return targets;
    }

    /**
     * Scans from the bottom-right, so it returns the last matching finished cell in row-major
     * order, or null.
     */
    public static Cell findFirstCellOfType(int type) {
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = cells[y][x];
                if (c.type != type || c.constructionLeft != 0) continue;
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the matching cell closest to x, y by lineSteps. Ties go to amount -1 first and then
     * to the larger amount, so at equal distance amounts 30 and 50 are swapped to put 50 first.
     */
    public static Cell pickBestCell(int x, int y, int type, boolean hasStock) {
        Vector targets = Townsmen2.findCellsOfType(type, hasStock);
        int c = targets.size();
        if (c == 0) {
            return null;
        }
        if (c == 1) {
            return (Cell)targets.elementAt(0);
        }
        int[] distances = new int[c];
        int i = c;
        while (--i >= 0) {
            Cell cell = (Cell)targets.elementAt(i);
            distances[i] = Townsmen2.lineSteps(x, y, cell.col, cell.row);
        }
        // bubble sort by distance, ties broken by the larger current value
        i = 0;
        // Passes repeat until enough comparisons in a row needed no swap; any swap resets the
        // count.
        while (i < c) {
            for (int j = 0; j < c - 1; ++j) {
                if (distances[j] < distances[j + 1]) {
                    ++i;
                    continue;
                }
                Cell first = (Cell)targets.elementAt(j);
                Cell second = (Cell)targets.elementAt(j + 1);
                if (distances[j] == distances[j + 1] && (first.amount == -1 || second.amount != -1 && first.amount >= second.amount)) {
                    ++i;
                    continue;
                }
                i = 0;
                int a = distances[j];
                distances[j] = distances[j + 1];
                distances[j + 1] = a;
                targets.setElementAt(second, j);
                targets.setElementAt(first, j + 1);
            }
        }
        return (Cell)targets.elementAt(0);
    }

    /**
     * Chooses at random among finished buildings at or below level with at least progress workers,
     * leaving out a level 0 town hall.
     */
    public Cell pickRandomBuilding(int level, int progress) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell c = cells[y][x];
                if (c.type < 7 || c.level > level || c.workers < progress || c.constructionLeft != 0 || c.type == 17 && c.level == 0) continue;
                targets.addElement(c);
            }
        }
        if (targets.size() > 0) {
            return (Cell)targets.elementAt(Townsmen2.randomInRange(0, targets.size() - 1));
        }
        return null;
    }

    /**
     * A cell that matches several entries of types is added once per match and is so more likely
     * to be chosen.
     */
    public Cell pickRandomCellOfTypes(byte[] types) {
        Vector targets = new Vector();
        int y = mapHeight;
        while (--y >= 0) {
            int x = mapWidth;
            while (--x >= 0) {
                Cell cell = cells[y][x];
                if (cell.constructionLeft != 0) continue;
                int i = types.length;
                while (--i >= 0) {
                    if (cell.type != types[i]) continue;
                    targets.addElement(cell);
                }
            }
        }
        if (targets.size() > 0) {
            return (Cell)targets.elementAt(Townsmen2.randomInRange(0, targets.size() - 1));
        }
        return null;
    }

    /**
     * A map narrower than 96 pixels, counting the odd-row shift of 17, is centred across, and one
     * shorter than 65 pixels is centred down. Width 2 gives 85 pixels and offsetX 5.
     */
    public static void centerView() {
        int Y;
        int n;
        int w = mapWidth * 34 + 34 / 2;
        if (w < 96) {
            offsetX = (96 - w) / 2;
        }
        if ((Y = mapHeight * 18 / 2) < 65) {
            offsetY = (65 - Y) / 2;
        }
        scrollRemainder = 0;
        int y = rowToPixelY(cursorY);
        // If the cursor row sits above pixel 29, the view moves down by the difference. Whole
        // 9-pixel rows go through topRow as far as it allows, and the rest through offsetY, so
        // the cursor lands at pixel 29.
        n = (Y = y - 29) < 0 ? -Y : 0;
        if (n > 0) {
            scrollRemainder = n;
            n = topRow < scrollRemainder / 9 ? topRow : scrollRemainder / 9;
            topRow -= n;
            scrollRemainder -= n * 9;
            offsetY += scrollRemainder;
        }
        Townsmen2.ensureCursorVisible();
    }

    public static void onCursorMoved() {
        // Acts only when the cursor has left the cell recorded in lastCursorX/lastCursorY. loadLevel sets
        // those to 2,2 and the cursor to 0,0, so the first call after a load always recentres and
        // resets cursorMovedAt.
        if (lastCursorX != cursorX || lastCursorY != cursorY) {
            cursorMovedAt = System.currentTimeMillis();
            cellStatusShown = false;
            Townsmen2.centerView();
            lastCursorX = cursorX;
            lastCursorY = cursorY;
        }
    }

    /**
     * Writes gameSettings to ByteStorage2. On failure the current stage is built again behind an
     * alert: string 40 when the store is full, 42 otherwise.
     */
    public static void saveSettings() {
        int sel = Townsmen2.saveBytes(gameSettings, 2);
        if (sel == 2) {
            Townsmen2.changeStageWithNames(currentStage, Townsmen2.getString(39), Townsmen2.getString(40));
        } else if (sel == 1) {
            Townsmen2.changeStageWithNames(currentStage, Townsmen2.getString(39), Townsmen2.getString(42));
        }
    }

    /**
     * A one-byte result means nothing is stored and the current values stay; otherwise up to six
     * bytes are copied.
     */
    public static void loadSettings(){
        byte[] data = loadBytes(2);
        if(data.length > 1){
            System.arraycopy(data, 0, gameSettings, 0, (gameSettings.length < data.length ? gameSettings.length : data.length));
        }
    }

    /**
     * Store 6 holds two big-endian ints: the best slot 9 stock and the year value saveGame
     * computes for it.
     */
    public static void saveHighScore(int[] highScore){
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(highScore[0]);
            dataOutputStream.writeInt(highScore[1]);
            int saveCode = saveBytes(byteArrayOutputStream.toByteArray(), 6);
            if(saveCode == 2){
                changeStageWithNames(currentStage, getString(39), getString(40));
            } else if(saveCode == 1){
                changeStageWithNames(currentStage, getString(39), getString(42));
            }
            
        } catch(Exception exception){} finally{
            try{
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch(Exception exception){}
        }
    }

    public static int[] loadHighScore(){
        int[] highScores = new int[2];
        byte[] data = loadBytes(6);
        // A one-byte result from loadBytes is treated as no stored record, and both values default
        // to 0.
        if(data.length == 1){
            highScores[0] = 0;
            highScores[1] = 0;
            
        } else{
            ByteArrayInputStream input = null;
            DataInputStream dataInputStream = null;
            try{
                input = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(input);
                highScores[0] = dataInputStream.readInt();
                highScores[1] = dataInputStream.readInt();
            } catch(Exception exception){} finally{
                try{
                    input.close();
                    dataInputStream.close();
                } catch(Exception exception){}
            }
        }
        return highScores;
    }

    /**
     * Every 1000 ticks with option 6 on, the game is saved to store 4 or 3 depending on advanced.
     */
    public void tickAutoSave(){
        autoSaveTimer++;
        if(autoSaveTimer >= 1000){
            autoSaveTimer = 0;
            if(advanced){
                saveGame(4);
            } else{
                saveGame(3);
            }
        }
    }

    public static void saveGame(int saveFileId){
        // Only save file 3 updates the high score. A higher stats[9] wins, and an equal score wins
        // only when the year is earlier. The stored second value is tickCount / 100 + 1.
        if(saveFileId == 3){
            int[] highScore = loadHighScore();
            if(townHall.resources[9] > highScore[0]){
                highScore[0] = townHall.resources[9];
                highScore[1] = tickCount / 100 + 1;
                saveHighScore(highScore);
            } else if(townHall.resources[9] == highScore[0] && year < highScore[1]){
                highScore[0] = townHall.resources[9];
                highScore[1] = tickCount / 100 + 1;
                saveHighScore(highScore);
            }
        }
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record order: header, scenario byte for scenario games, map, cell units, events and
            // unit groups; loadGame reads the same order.
            writeHeader(dataOutputStream);
            if(advanced){
                // The scenario byte goes right after the header, which is where loadGame expects
                // it.
                dataOutputStream.writeByte(scenario);
            }
            writeMap(dataOutputStream);
            writeTileUnits(dataOutputStream);
            writeEvents(dataOutputStream);
            writeUnitGroups(dataOutputStream);
            int saveCode = saveBytes(byteArrayOutputStream.toByteArray(), saveFileId);
            if(saveCode == 2){
                changeStageWithNames(currentStage, getString(39), getString(40));
            } else if(saveCode == 1){
                changeStageWithNames(currentStage, getString(39), getString(42));
            }
            
        } catch(Exception exception){} finally{
            try{
                byteArrayOutputStream.close();
                dataOutputStream.close();
            } catch(Exception exception){}
        }
    }

    public static void loadGame(int saveFileId){
        clearEffects();
        conditions = new Vector();
        byte[] data = loadBytesRaw(saveFileId, true);
        // A one-byte result means no save, and the current stage is built again behind alert
        // string 41.
        if(data.length == 1){
            changeStageWithNames(currentStage, getString(39), getString(41));
        } else{
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            InputStream resourceStream = null;
            try{
                byteArrayInputStream = new ByteArrayInputStream(data);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // readHeader allocates cells from the saved size, and the unit flag arrays need
                // that size, so they are made afterwards.
                readHeader(dataInputStream);
                boolean[][] hasFirstUnit = new boolean[mapHeight][mapWidth];
                boolean[][] hasSecondUnit = new boolean[mapHeight][mapWidth];
                if(advanced){
                    scenario = dataInputStream.readByte();
                    resourceStream = resourceClass.getResourceAsStream("/m");
                    DataInputStream resourceDataStream = new DataInputStream(resourceStream);
                    // The resource begins with a table of record lengths. The loop skips the first
                    // scenario records, and the two single bytes after it are passed over before
                    // the conditions are read.
                    short[] levelLengths = readShortArray(resourceDataStream);
                    for(int count = 0; count < scenario; count++){
                        resourceDataStream.skip(levelLengths[count]);
                    }
                    resourceDataStream.readByte();
                    resourceDataStream.readByte();
                    readConditions(resourceDataStream);
                }
                // readMap fills the flag arrays that readTileUnits uses to know which cells have
                // saved units.
                readMap(dataInputStream, hasFirstUnit, hasSecondUnit);
                readTileUnits(dataInputStream, hasFirstUnit, hasSecondUnit);
                readEvents(dataInputStream);
                readUnitGroups(dataInputStream);
                // The view state is reset before the cursor is placed on the town hall cell that
                // readMap found, which is the cell of type 17.
                cursorX = 0;
                cursorY = 0;
                lastCursorX = 2;
                lastCursorY = 2;
                viewCols = 4;
                viewRows = 10;
                leftCol = 0;
                topRow = 0;
                offsetX = 0;
                offsetY = 0;
                setCursor(townHall.col, townHall.row);
                centerView();
            } catch(Exception exception){} finally{
                try{
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    if(resourceStream != null){
                        resourceStream.close();
                    }
                } catch(Exception exception){}
            }
        }
    }

    /**
     * Order: tickCount int, gameSettings[4] byte, width byte, height byte, harvestCount int,
     * expeditionCount int.
     */
    public static void writeHeader(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeInt(tickCount);
        dataOutputStream.writeByte(gameSettings[4]);
        dataOutputStream.writeByte((byte)mapWidth);
        dataOutputStream.writeByte((byte)mapHeight);
        dataOutputStream.writeInt(harvestCount);
        dataOutputStream.writeInt(expeditionCount);
    }

    /**
     * year is recomputed from tickCount, and cells is allocated empty for readMap to fill.
     */
    public static void readHeader(DataInputStream dataInputStream) throws Exception{
        tickCount = dataInputStream.readInt();
        year = tickCount / 100;
        gameSettings[4] = dataInputStream.readByte();
        mapWidth = dataInputStream.readByte();
        mapHeight = dataInputStream.readByte();
        cells = new Cell[mapHeight][mapWidth];
        harvestCount = dataInputStream.readInt();
        expeditionCount = dataInputStream.readInt();
    }

    /**
     * An int group count, then for each group a size byte and its members.
     */
    public static void writeUnitGroups(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeInt(unitGroups.size());
        if(unitGroups.size() > 0){
            for(int row = 0; row < unitGroups.size(); row++){
                dataOutputStream.writeByte((byte)((Unit[])unitGroups.elementAt(row)).length);
                for(int col = 0; col < ((Unit[])unitGroups.elementAt(row)).length; col++){
                    writeUnit(((Unit[])unitGroups.elementAt(row))[col], dataOutputStream);
                }
            }
        }
    }

    /**
     * Each member is read with position 0, 0 and hitIndex -1; readUnit builds a new Unit for kinds
     * other than 0 and 1.
     */
    public static void readUnitGroups(DataInputStream dataInputStream) throws Exception{
        unitGroups = new Vector();
        int groupCount = dataInputStream.readInt();
        if(groupCount > 0){
            for(int i = 0; i < groupCount; i++){
                byte groupSize = dataInputStream.readByte();
                Unit[] group = new Unit[groupSize];
                for(int j = 0; j < groupSize; j++){
                    group[j] = readUnit(dataInputStream, 0, 0, -1);
                }
                unitGroups.addElement(group);
            }
        }
    }

    /**
     * Per cell in row-major order: a flag byte, a type byte with type in bits 0 to 4 and variant
     * in bits 5 to 7, constructionLeft when bit 0 is set, then type-dependent data that readMap's
     * switch must match case by case.
     */
    public static void writeMap(DataOutputStream dataOutputStream) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                Cell cell = cells[row][col];
                // bit 0: effect timer follows, bits 1-2: units present, bits 3+: status
                byte flags = 0;
                if(cell.constructionLeft > 0){
                    flags = (byte)(flags | 0x01);
                }
                if(cell.firstUnit != null){
                    flags = (byte)(flags | 0x02);
                }
                if(cell.secondUnit != null){
                    flags = (byte)(flags | 0x04);
                }
                if(cell.pendingLevel > 0){
                    flags = (byte)(flags | (cell.pendingLevel << 3));
                }
                dataOutputStream.writeByte(flags);
                dataOutputStream.writeByte((byte)(cell.type | (cell.variant << 5)));
                if(cell.constructionLeft > 0){
                    dataOutputStream.writeShort(cell.constructionLeft);
                }
                if(cell.type >= 7){
                    // Workers are stored as workers / 20 in 4 bits, so only multiples of 20 come
                    // back unchanged: 60 is saved as 3 and loaded as 60.
                    dataOutputStream.writeByte((byte)(cell.level | ((cell.workers / 20) << 4)));
                    dataOutputStream.writeShort(cell.cycleElapsed);
                    dataOutputStream.writeShort(cell.cycleStart);
                    dataOutputStream.writeShort(cell.savedWork);
                    switch (cell.type){
                        case 16:
                            dataOutputStream.writeShort(cell.cooldown);
                            dataOutputStream.writeInt(cell.resources[9]);
                            break;
                        case 17:
                            writeStatArray(cell, null, dataOutputStream);
                            dataOutputStream.writeInt(cell.resources[9]);
                            break;
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            dataOutputStream.writeShort(cell.cooldown);
                    /* falls through */
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                        case 19:
                            writeStatArray(cell, null, dataOutputStream);
                            break;
                    }
                } else{
                    switch (cell.type){
                        case 4:
                        case 5:
                        case 6:
                        case 1:
                        case 3:
                            dataOutputStream.writeShort(cell.amount);
                            dataOutputStream.writeShort(cell.maxAmount);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Rebuilds each cell and, for a cell under construction, a dust group with the parameters its
     * starting method used: pendingLevel 1 matches startBuilding, 0 matches downgrade, higher
     * values match startUpgrade, and land matches plantLand.
     */
    public static void readMap(DataInputStream dataInputStream, boolean[][] hasFirstUnit, boolean[][] hasSecondUnit) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                Cell cell = new Cell();
                cell.col = (byte)col;
                cell.row = (byte)row;
                cells[row][col] = cell;
                byte flags = dataInputStream.readByte();
                boolean hasTimer = (flags & 0x01) == 1;
                if(hasFirstUnit != null){
                    hasFirstUnit[row][col] = ((flags >> 1) & 0x01) == 1;
                }
                if(hasSecondUnit != null){
                    hasSecondUnit[row][col] = ((flags >> 2) & 0x01) == 1;
                }
                // Five bits of pendingLevel come back from bits 3 to 7.
                cell.pendingLevel = (byte)((flags >> 3) & 0x1F);
                byte typeByte = dataInputStream.readByte();
                cell.type = (byte)(typeByte & 0x1F);
                cell.variant = (byte)((typeByte >> 5) & 0x07);
                if(hasTimer){
                    cell.constructionLeft = dataInputStream.readShort();
                    if(cell.type >= 7){
                        if(cell.pendingLevel == 0){
                            Townsmen2.spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
                        } else if(cell.pendingLevel == 1){
                            Townsmen2.spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 8, 0, 2);
                        } else{
                            Townsmen2.spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
                        }
                    } else{
                        Townsmen2.spawnEffectGroup(cell.constructionLeft, 4, cell.col, cell.row, 0, -11, 22, 18, 0, 10, 0, 2);
                    }
                }
                if(cell.type >= 7){
                    byte levelByte = dataInputStream.readByte();
                    cell.level = (byte)(levelByte & 0x0F);
                    cell.workers = (byte)(((levelByte >> 4) & 0x0F) * 20);
                    cell.cycleElapsed = dataInputStream.readShort();
                    cell.cycleStart = dataInputStream.readShort();
                    cell.savedWork = dataInputStream.readShort();
                    switch (cell.type){
                        case 16:
                            cell.cooldown = dataInputStream.readShort();
                            cell.resources[9] = dataInputStream.readInt();
                            break;
                        case 17:
                            readStatArray(cell, null, dataInputStream);
                            cell.resources[9] = dataInputStream.readInt();
                            break;
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                            cell.cooldown = dataInputStream.readShort();
                    /* falls through */
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                        case 19:
                            readStatArray(cell, null, dataInputStream);
                            break;
                    }
                } else{
                    switch (cell.type){
                        case 4:
                        case 5:
                        case 6:
                        case 1:
                        case 3:
                            cell.amount = dataInputStream.readShort();
                            cell.maxAmount = dataInputStream.readShort();
                            break;
                    }
                }
                // The last cell of type 17 in row-major order becomes the town hall.
                if(cells[row][col].type == 17){
                    townHall = cells[row][col];
                    setCursor(townHall.col, townHall.row);
                }
            }
        }

    }

    /**
     * Row-major, first unit then second; readTileUnits uses the flags in the map records to read
     * them back in the same order.
     */
    public static void writeTileUnits(DataOutputStream dataOutputStream) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                if(cells[row][col].firstUnit != null){
                    writeUnit(cells[row][col].firstUnit, dataOutputStream);
                }
                if(cells[row][col].secondUnit != null){
                    writeUnit(cells[row][col].secondUnit, dataOutputStream);
                }
            }
        }
    }

    /**
     * createUnits first builds each cell's default units, which readUnit then fills in place.
     */
    public static void readTileUnits(DataInputStream dataInputStream, boolean[][] hasFirstUnit, boolean[][] hasSecondUnit) throws Exception{
        for(int row = 0; row < mapHeight; row++){
            for(int col = 0; col < mapWidth; col++){
                createUnits(cells[row][col]);
                if(hasFirstUnit[row][col]){
                    cells[row][col].firstUnit = readUnit(dataInputStream, col, row, 0);
                }
                if(hasSecondUnit[row][col]){
                    cells[row][col].secondUnit = readUnit(dataInputStream, col, row, 1);
                }
            }
        }
    }

    /**
     * Writes stats 0 to 8 only: a bitmask of which of 0 to 7 are positive, a flag byte for 8, then
     * one signed byte per positive stat. Slot 9 is left to the caller, which writes it as an int
     * for types 16 and 17.
     */
    public static void writeStatArray(Cell cell, Unit unit, DataOutputStream dataOutputStream) throws Exception{
        int[] stats;
        if(unit != null){
            stats = unit.stats;
        } else{
            stats = cell.resources;
        }
        byte flagByte = 0;
        for(int bit = 0; bit < 8; bit++){
            if(stats[bit] > 0){
                flagByte = (byte)(flagByte | (1 << bit));
            }
        }
        dataOutputStream.writeByte(flagByte);
        int flag = 0;
        if(stats[8] > 0){
            flag = 1;
        }
        dataOutputStream.writeByte(flag);
        for(int row = 0; row < 9; row++){
            if(stats[row] > 0){
                dataOutputStream.writeByte((byte)stats[row]);
            }
        }
    }

    /**
     * Replaces the target array with a fresh 10-entry one, so slot 9 is 0 until the caller reads
     * it.
     */
    public static void readStatArray(Cell cell, Unit unit, DataInputStream dataInputStream) throws Exception{
        int[] stats = new int[10];
        boolean[] hasStat = new boolean[10];
        byte flagByte = dataInputStream.readByte();
        for(int bit = 0; bit < 8; bit++){
            if((flagByte >> bit & 0x01) == 1){
                hasStat[bit] = true;
            } else{
                hasStat[bit] = false;
            }
        }
        if((dataInputStream.readByte() & 0x01) == 1){
            hasStat[8] = true;
        } else{
            hasStat[8] = false;
        }
        for(int row = 0; row < 9; row++){
            if(hasStat[row]){
                stats[row] = dataInputStream.readByte();
            }
        }
        if(unit != null){
            unit.stats = stats;
        } else{
            cell.resources = stats;
        }
    }

    /**
     * A unit in its resting state, kind 0 in state 1 or kind 1 in state 3, is written as the
     * single byte 1, and readUnit then keeps the default unit createUnits made. Otherwise byte 0
     * and the full record follow.
     */
    public static void writeUnit(Unit unit, DataOutputStream dataOutputStream) throws Exception{
        if((unit.kind == 0 && unit.state == 1) || (unit.kind == 1 && unit.state == 3)){
            dataOutputStream.writeByte(1);
            return;
        }
        dataOutputStream.writeByte(0);
        dataOutputStream.writeByte(unit.target == null ? 0 : 1);

        dataOutputStream.writeByte(unit.kind);
        dataOutputStream.writeByte(unit.state);

        dataOutputStream.writeByte(unit.home.col);
        dataOutputStream.writeByte(unit.home.row);
        if(unit.target != null){
            dataOutputStream.writeByte(unit.target.col);
            dataOutputStream.writeByte(unit.target.row);
        }
        dataOutputStream.writeByte(unit.posX);
        dataOutputStream.writeByte(unit.posY);

        dataOutputStream.writeByte(unit.moveX);
        dataOutputStream.writeByte(unit.moveY);
        dataOutputStream.writeByte(unit.destX);
        dataOutputStream.writeByte(unit.destY);

        // taskIndex is stored plus one, so -1 fits the 4-bit field as 0.
        dataOutputStream.writeByte((byte)(unit.direction | ((unit.taskIndex + 1) << 4)));

        dataOutputStream.writeByte(unit.frame);

        dataOutputStream.writeShort(unit.timer);

        dataOutputStream.writeByte(unit.workCount);
        dataOutputStream.writeByte((byte)(unit.cargoType | ((unit.busy ? 1 : 0) << 4)));
        dataOutputStream.writeByte((byte)unit.cargoAmount);
        writeStatArray(null, unit, dataOutputStream);
    }

    /**
     * Kinds 0 and 1 are read into the cell's existing first or second unit, and other kinds get a
     * new Unit. Afterwards kind 0 in state 3 gets sprite 33 when its home is type 14 and 31
     * otherwise, and kinds other than 0 and 1 get sprite 30.
     */
    public static Unit readUnit(DataInputStream dataInputStream, int col, int row, int hitIndex) throws Exception{
        Unit unit = null;
        if(dataInputStream.readByte() == 0){
            boolean hasTarget = dataInputStream.readByte() == 1;
            byte kind = dataInputStream.readByte();
            if(kind == 0){
                unit = cells[row][col].firstUnit;
            } else if(kind == 1){
                unit = cells[row][col].secondUnit;
            } else{
                unit = new Unit(instance, kind);
            }
            unit.state = dataInputStream.readByte();
            byte tileCol = dataInputStream.readByte();
            byte tileRow = dataInputStream.readByte();
            unit.home = cells[tileRow][tileCol];
            if(hasTarget){
                byte targetCol = dataInputStream.readByte();
                byte targetRow = dataInputStream.readByte();
                unit.target = cells[targetRow][targetCol];
            }
            unit.setPosition(dataInputStream.readByte(), dataInputStream.readByte());

            unit.moveX = dataInputStream.readByte();
            unit.moveY = dataInputStream.readByte();
            unit.destX = dataInputStream.readByte();
            unit.destY = dataInputStream.readByte();

            byte directionByte = dataInputStream.readByte();
            unit.direction = (byte)(directionByte & 0x0F);
            unit.taskIndex = (byte)(((directionByte >> 4) & 0x0F) - 1);

            unit.frame = dataInputStream.readByte();

            unit.timer = dataInputStream.readShort();

            unit.workCount = dataInputStream.readByte();
            byte cargoByte = dataInputStream.readByte();
            unit.cargoType = (byte)(cargoByte & 0x0F);
            unit.busy = ((cargoByte >> 4) & 0x0F) == 1;
            unit.cargoAmount = (short)dataInputStream.readByte();

            readStatArray(null, unit, dataInputStream);
        } else{
            if(hitIndex == 0){
                unit = cells[row][col].firstUnit;
            } else if(hitIndex == 1){
                unit = cells[row][col].secondUnit;
            }
        }

        if(unit.kind == 0 || unit.kind == 1){
            if(unit.kind == 0 && unit.state == 3){
                if(unit.home.type == 14){
                    unit.sprite = 33;
                } else{
                    unit.sprite = 31;
                }
            }
        } else{
            unit.sprite = 30;
        }
        return unit;
    }

    /**
     * Timer, tier, slot count 3, then each slot's countdown and, for an active slot, its record;
     * column and row 127 stand for no cell.
     */
    public static void writeEvents(DataOutputStream dataOutputStream) throws Exception{
        dataOutputStream.writeShort(eventTimer);
        dataOutputStream.writeByte(eventTier);
        dataOutputStream.writeByte(3);
        for(int row = 0; row < 3; row++){
            dataOutputStream.writeShort((short)slots[row][1]);
            if(slots[row][1] > 0){
                dataOutputStream.writeByte((byte)slots[row][0]);
                dataOutputStream.writeShort((short)slots[row][2]);
                dataOutputStream.writeByte((byte)slots[row][3]);
                dataOutputStream.writeInt(slots[row][4]);
                dataOutputStream.writeByte((byte)slots[row][5]);
                dataOutputStream.writeByte((byte)slots[row][6]);
                dataOutputStream.writeShort((short)slots[row][7]);
                if(noticeCells[row] != null){
                    dataOutputStream.writeByte(noticeCells[row].col);
                    dataOutputStream.writeByte(noticeCells[row].row);
                } else{
                    dataOutputStream.writeByte(127);
                    dataOutputStream.writeByte(127);
                }
            }
        }
    }

    /**
     * Mirrors writeEvents; an inactive slot carries only its countdown.
     */
    public static void readEvents(DataInputStream dataInputStream) throws Exception{
        eventTimer = dataInputStream.readShort();
        eventTier = dataInputStream.readByte();
        byte slotCount = dataInputStream.readByte();
        for(int slotIndex = 0; slotIndex < slotCount; slotIndex++){
            slots[slotIndex][1] = dataInputStream.readShort();
            if(slots[slotIndex][1] > 0){
                slots[slotIndex][0] = dataInputStream.readByte();
                slots[slotIndex][2] = dataInputStream.readShort();
                slots[slotIndex][3] = dataInputStream.readByte();
                slots[slotIndex][4] = dataInputStream.readInt();
                slots[slotIndex][5] = dataInputStream.readByte();
                slots[slotIndex][6] = dataInputStream.readByte();
                slots[slotIndex][7] = dataInputStream.readShort();
                byte cellCol = dataInputStream.readByte();
                byte cellRow = dataInputStream.readByte();
                if(cellCol == 127 && cellRow == 127){
                    noticeCells[slotIndex] = null;
                } else{
                    noticeCells[slotIndex] = cells[cellRow][cellCol];
                }
            }
        }
    }

    /**
     * Inclusive at both ends, with the bounds swapped when given backwards: 2 and 5 give range 4
     * and results 2 to 5.
     */
    public static int randomInRange(int min, int max){
        if(max < min){
            int temp = min;
            min = max;
            max = temp;
        }
        int range = Math.abs((max - min) + 1);
        if(range == 0){
            return 0;
        }
        return min + (Math.abs(random.nextInt()) % range);
    }

    /**
     * From (0, 0) to (0, 2): the first step goes down to (0, 1), and the second, from an odd row
     * with no column change, reaches (0, 2), so the result is 2.
     */
    public static int lineSteps(int startX, int startY, int endX, int endY){
        int deltaY = endY - startY;
        int deltaX = endX - startX;
        int steps = 0;
        // walks the staggered grid one tile at a time until the end tile is reached
        while((deltaX != 0) || (deltaY != 0)){
            int direction;
            if(deltaX >= 0){
                direction = 1;
            } else{
                direction = 0;
            }
            if(deltaX == 0 && (startY & 1) > 0){
                direction = 0;
            }
            int movement;
            if(deltaY < 0){
                movement = 2;
            } else if(deltaY == 0){
                // Within the same row the walk goes up, or down from row 0, and then works back
                // along the diagonals.
                if(startY == 0){
                    movement = 3;
                } else{
                    movement = 2;
                }
            } else{
                movement = 3;
            }
            if(movement == 2){
                if(direction == 0){
                    if((startY & 1) == 0){
                        startX--;
                    }
                    startY--;
                } else{
                    if((startY & 1) > 0){
                        startX++;
                    }
                    startY--;
                }
            } else if(movement == 3){
                if(direction == 0){
                    if((startY & 1) == 0){
                        startX--;
                    }
                    startY++;
                } else{
                    if((startY & 1) > 0){
                        startX++;
                    }
                    startY++;
                }
            }
            steps++;
            deltaY = endY - startY;
            deltaX = endX - startX;
        }
        return steps;
    }

    /**
     * Types 15 to 18 have fixed slots. Other types are looked up through slotIndex and then
     * resourceOrder, and -1 means the type has no slot. slotIndex must have an entry for every type
     * passed in.
     */
    public static int getTileSlot(Cell cell){
        switch (cell.type){
            case 15:
                return 6;
            case 16:
                return 8;
            case 17:
                return 9;
            case 18:
                return 5;
            default:
                int tileIndex = slotIndex[cell.type];
                if(tileIndex != -1){
                    return resourceOrder[tileIndex];
                }
        }
        return -1;
    }

	/**
	 * Opens or updates the popup for an action on the cell under the cursor.
	 * @param action Action code of selected cell.
	 */
	public static void runAction(int action) {
		if (gameMode != 203) {
			setMode(203);
		}
		Cell cell;
		// Action 137 works on a blank cell, so the loot popup does not depend on the cursor.
		if (action == 137) {
			cell = new Cell();
		} else {
			cell = cells[cursorY][cursorX];
		}
		// 106, 107 and 99 step or scroll inside the open popup and keep its action; 111 keeps
		// infoText because the info page builds on it.
		if (action != 107 && action != 106 && action != 99) {
			currentAction = action;
			scrollOffset = 0;
			if (action != 111) {
				infoText = null;
			}
		}
		if (action != 111) {
			needsRedraw = true;
		}
		// apply the result of the popup that is being closed
		if (action != 107 && action != 106 && action != 99 && action != 111 && !skipApply) {
			switch (popupType) {
				// Worker slider: the work done at the old staffing is settled before the new count
				// is set.
				case 4:
					cell.savedWork += cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed) * 100 / 1000;
					cell.workers = (byte) popupValues[2];
					cell.cycleStart = (short) (1000 - cell.cycleElapsed);
					break;
				case 5:
					switch (previousActionId) {
						case 102:
							if (advanced) {
								loadGame(4);
							} else {
								loadGame(3);
							}
							cell = cells[cursorY][cursorX];
							break;
						case 103:
							if (advanced) {
								saveGame(4);
								break;
							}
							saveGame(3);
							break;
						default:
							break;
					}
					break;
				// Trade results write the new holding and the slot 9 amount straight into the town
				// hall.
				case 7:
					switch (previousActionId) {
						case 126:
						case 127:
						case 128:
						case 129:
						case 130:
						case 131:
						case 132:
						case 133:
						case 134:
							townHall.resources[previousActionId - 126] = popupValues[1];
							townHall.resources[9] = popupValues[3];
							break;
						case 135:
							// Moves the chosen amount of slot 9 from the town hall to this cell.
							townHall.resources[9] -= popupValues[1];
							cell.resources[9] += popupValues[1];
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
		optionOffset = 0;
		affordable = true;
		byte type = cell.type;
		short remaining = cell.constructionLeft;
		byte level = cell.level;
		byte workers = cell.workers;
		byte workerLimit = maxWorkers[level];
		short completionPrice = 0;
		String bodyText = null;
		int[] options = null;
		switch (type) {
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				// For land, completionPrice is the amount left, or 9999 when the amount is -1.
				if (remaining == 0) {
					if (cell.amount != -1) {
						completionPrice = cell.amount;
						break;
					}
					completionPrice = 9999;
				}
				break;
			default:
				break;
		}
		// option lists shared by several actions
		switch (action) {
			case 1:
			case 2:
			case 3:
			case 4:
				// Options arrays hold icon and action pairs. For actions 1 to 4 while
				// constructionLeft is above 0 the array has 4 entries: the 7/108 pair is left out,
				// optionOffset becomes -2, and the 10/111 pair written at optionOffset + 4 lands
				// at index 2.
				if (remaining == 0) {
					options = new int[6];
				} else {
					options = new int[4];
				}
				options[optionOffset] = 13;
				options[optionOffset + 1] = 100;
				if (remaining == 0) {
					options[optionOffset + 2] = 7;
					options[optionOffset + 3] = 108;
				} else {
					optionOffset -= 2;
				}
				options[optionOffset + 4] = 10;
				options[optionOffset + 5] = 111;
				break;
			case 5:
			case 6:
				options = new int[4];
				options[0] = 13;
				options[1] = 100;
				options[2] = 10;
				options[3] = 111;
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
				if (remaining == 0) {
					if (cell.level < 2) {
						options = new int[12];
					} else {
						options = new int[10];
					}
				} else {
					options = new int[4];
				}
				options[optionOffset] = 13;
				options[optionOffset + 1] = 100;
				if (remaining == 0) {
					options[optionOffset + 2] = 11;
					options[optionOffset + 3] = 112;
					options[optionOffset + 4] = 4;
					options[optionOffset + 5] = 105;
					if (cell.level < 2) {
						options[optionOffset + 6] = 8;
						options[optionOffset + 7] = 109;
					} else {
						optionOffset -= 2;
					}
					options[optionOffset + 8] = 9;
					options[optionOffset + 9] = 110;
				} else {
					optionOffset -= 8;
				}
				options[optionOffset + 10] = 10;
				options[optionOffset + 11] = 111;
				break;
			case 102:
				infoText = getString(94);
				bodyText = wrapText(getString(75) + "\n", font, 88);
				// fall through: load and save share the popup layout
			case 103:
				// The load and save prompts get scroll pairs only when their text has more lines
				// than visibleLines.
				if (action == 103) {
					infoText = getString(97);
					bodyText = wrapText(getString(86) + "\n", font, 88);
				}
				if (countLines(bodyText) > visibleLines) {
					options = new int[10];
					options[optionOffset + 2] = 5;
					options[optionOffset + 3] = 106;
					options[optionOffset + 4] = 6;
					options[optionOffset + 5] = 107;
				} else {
					options = new int[6];
					optionOffset -= 4;
				}
				options[0] = 12;
				options[1] = type;
				options[optionOffset + 6] = 13;
				options[optionOffset + 7] = type;
				options[optionOffset + 8] = 10;
				options[optionOffset + 9] = 111;
				showPopup(5, options, -1, null, bodyText);
				break;
			default:
				break;
		}
		switch (action) {
			case 0:
				{
					int[] grassOptions;
					if (remaining == 0) {
						grassOptions = new int[8];
					} else {
						grassOptions = new int[4];
					}
					grassOptions[optionOffset] = 13;
					grassOptions[optionOffset + 1] = 100;
					if (remaining == 0) {
						grassOptions[optionOffset + 2] = 3;
						grassOptions[optionOffset + 3] = 104;
						grassOptions[optionOffset + 4] = 7;
						grassOptions[optionOffset + 5] = 108;
					} else {
						optionOffset -= 4;
					}
					grassOptions[optionOffset + 6] = 10;
					grassOptions[optionOffset + 7] = 111;
					infoText = getString(titleIds[0]);
					showPopup(1, grassOptions, 0, null, getString(194));
					break;
				}
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				{
					// Land card: [0] of -1 hides the pips, and [2] and [3] are the icon of the
					// land's resource and its amount left.
					int[] landValues = new int[4];
					landValues[0] = -1;
					landValues[1] = 0;
					landValues[2] = resourceIcons[typeResource[action]];
					landValues[3] = completionPrice;
					infoText = getString(titleIds[typeTextIndex[action]]);
					showPopup(1, options, typeSprites[action * 2 + 1], landValues,
							getString(descriptionIds[typeTextIndex[action]]));
					break;
				}
			case 2:
				infoText = getString(titleIds[2]);
				showPopup(1, options, 2, null, getString(200));
				break;
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
				{
					// Building card: level pips, a worker bar out of 100 and a stock bar against
					// the cap of the building's output resource.
					int[] buildingValues = new int[6];
					buildingValues[0] = 0;
					buildingValues[1] = level;
					buildingValues[2] = workers;
					buildingValues[3] = 100;
					buildingValues[4] = cell.resources[typeResource[type]];
					buildingValues[5] = caps[type - 7][productionRates[type - 7][level][10]][level];
					infoText = getString(titleIds[typeTextIndex[action]]) + "\n\n" + getString(78);
					showPopup(1, options, typeTextIndex[action], buildingValues,
							getString(descriptionIds[typeTextIndex[action]]));
					break;
				}
			case 15:
				{
					int[] marketOptions;
					if (remaining == 0) {
						// Trade pairs appear only for goods whose threshold the workers reach, and
						// tradeCount also counts the upgrade pair. With no workers the array has 8
						// entries and optionOffset drops by 20, so the 9/110 and 10/111 pairs land
						// at indexes 4 and 6.
						int tradeCount = 0;
						if (workers > 0) {
							for (int good = 0; good < 9; good++) {
								if (tradeThresholds[good] <= workers) {
									tradeCount++;
								}
							}
							if (cell.level < 2) {
								tradeCount++;
							}
						}
						marketOptions = new int[4 + tradeCount * 2 + 4];
					} else {
						marketOptions = new int[4];
					}
					marketOptions[optionOffset] = 13;
					marketOptions[optionOffset + 1] = 100;
					if (remaining == 0) {
						marketOptions[optionOffset + 2] = 11;
						marketOptions[optionOffset + 3] = 112;
						if (workers > 0) {
							if (tradeThresholds[0] <= workers) {
								marketOptions[optionOffset + 4] = 21;
								marketOptions[optionOffset + 5] = 126;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[1] <= workers) {
								marketOptions[optionOffset + 6] = 22;
								marketOptions[optionOffset + 7] = 127;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[2] <= workers) {
								marketOptions[optionOffset + 8] = 18;
								marketOptions[optionOffset + 9] = 128;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[3] <= workers) {
								marketOptions[optionOffset + 10] = 19;
								marketOptions[optionOffset + 11] = 129;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[4] <= workers) {
								marketOptions[optionOffset + 12] = 20;
								marketOptions[optionOffset + 13] = 130;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[5] <= workers) {
								marketOptions[optionOffset + 14] = 14;
								marketOptions[optionOffset + 15] = 131;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[6] <= workers) {
								marketOptions[optionOffset + 16] = 16;
								marketOptions[optionOffset + 17] = 132;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[7] <= workers) {
								marketOptions[optionOffset + 18] = 23;
								marketOptions[optionOffset + 19] = 133;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[8] <= workers) {
								marketOptions[optionOffset + 20] = 17;
								marketOptions[optionOffset + 21] = 134;
							} else {
								optionOffset -= 2;
							}
							if (cell.level < 2) {
								marketOptions[optionOffset + 22] = 8;
								marketOptions[optionOffset + 23] = 109;
							} else {
								optionOffset -= 2;
							}
						} else {
							optionOffset -= 20;
						}
						marketOptions[optionOffset + 24] = 9;
						marketOptions[optionOffset + 25] = 110;
					} else {
						optionOffset -= 24;
					}
					marketOptions[optionOffset + 26] = 10;
					marketOptions[optionOffset + 27] = 111;
					int[] marketValues = new int[6];
					marketValues[0] = 0;
					marketValues[1] = level;
					marketValues[2] = workers;
					marketValues[3] = 100;
					marketValues[4] = sumStock();
					marketValues[5] = sumLimits();
					infoText = getString(titleIds[14]);
					showPopup(1, marketOptions, 14, marketValues, getString(24));
					break;
				}
			case 16:
				{
					int[] treasuryOptions;
					if (remaining == 0) {
						if (cell.level < 2) {
							treasuryOptions = new int[14];
						} else {
							treasuryOptions = new int[12];
						}
					} else {
						treasuryOptions = new int[4];
					}
					treasuryOptions[optionOffset] = 13;
					treasuryOptions[optionOffset + 1] = 100;
					if (remaining == 0) {
						treasuryOptions[optionOffset + 2] = 11;
						treasuryOptions[optionOffset + 3] = 112;
						treasuryOptions[optionOffset + 4] = 4;
						treasuryOptions[optionOffset + 5] = 105;
						treasuryOptions[optionOffset + 6] = 15;
						treasuryOptions[optionOffset + 7] = 135;
						if (cell.level < 2) {
							treasuryOptions[optionOffset + 8] = 8;
							treasuryOptions[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						treasuryOptions[optionOffset + 10] = 9;
						treasuryOptions[optionOffset + 11] = 110;
					} else {
						optionOffset -= 10;
					}
					treasuryOptions[optionOffset + 12] = 10;
					treasuryOptions[optionOffset + 13] = 111;
					int[] treasuryValues = new int[6];
					treasuryValues[0] = 0;
					treasuryValues[1] = level;
					treasuryValues[2] = workers;
					treasuryValues[3] = 100;
					treasuryValues[4] = cell.resources[9];
					treasuryValues[5] = caps[type - 7][9][level];
					infoText = getString(titleIds[15]);
					showPopup(1, treasuryOptions, 15, treasuryValues, getString(16));
					break;
				}
			case 17:
				{
					int[] townHallOptions;
					if (remaining == 0) {
						// Town hall: stock, load and save are offered in every state, upgrade
						// below level 2, demolish above level 0, and the scenario text only in
						// scenario games.
						if (cell.level < 2 && cell.level > 0) {
							if (advanced) {
								townHallOptions = new int[20];
							} else {
								townHallOptions = new int[18];
							}
						} else if (advanced) {
							townHallOptions = new int[18];
						} else {
							townHallOptions = new int[16];
						}
					} else if (advanced) {
						townHallOptions = new int[12];
					} else {
						townHallOptions = new int[10];
					}
					townHallOptions[optionOffset] = 13;
					townHallOptions[optionOffset + 1] = 100;
					if (remaining == 0) {
						townHallOptions[optionOffset + 2] = 11;
						townHallOptions[optionOffset + 3] = 112;
						townHallOptions[optionOffset + 4] = 4;
						townHallOptions[optionOffset + 5] = 105;
						townHallOptions[optionOffset + 6] = 24;
						townHallOptions[optionOffset + 7] = 116;
						if (cell.level < 2) {
							townHallOptions[optionOffset + 8] = 8;
							townHallOptions[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						if (cell.level > 0) {
							townHallOptions[optionOffset + 10] = 9;
							townHallOptions[optionOffset + 11] = 110;
						} else {
							optionOffset -= 2;
						}
					} else {
						townHallOptions[optionOffset + 2] = 24;
						townHallOptions[optionOffset + 3] = 116;
						optionOffset -= 8;
					}
					townHallOptions[optionOffset + 12] = 1;
					townHallOptions[optionOffset + 13] = 102;
					townHallOptions[optionOffset + 14] = 2;
					townHallOptions[optionOffset + 15] = 103;
					if (advanced) {
						townHallOptions[optionOffset + 16] = 0;
						townHallOptions[optionOffset + 17] = 142;
					} else {
						optionOffset -= 2;
					}
					townHallOptions[optionOffset + 18] = 10;
					townHallOptions[optionOffset + 19] = 111;
					int[] townHallValues = new int[6];
					townHallValues[0] = 0;
					townHallValues[1] = level;
					townHallValues[2] = workers;
					townHallValues[3] = 100;
					townHallValues[4] = sumStock();
					townHallValues[5] = sumLimits();
					infoText = getString(titleIds[16]);
					showPopup(1, townHallOptions, 16, townHallValues, getString(14));
					break;
				}
			case 18:
				{
					int[] expeditionOptions;
					if (remaining == 0) {
						// Checks whether the upkeep of the current staffing is covered for each
						// resource and for the pooled group.
						for (int resource = 0; resource < 10; resource++) {
							if (upkeepRates[type - 7][level][resource] * workers / 20 > townHall.resources[resource]) {
								affordable = false;
							}
						}
						int groupStock = 0;
						for (int member = 0; member < 3; member++) {
							groupStock += townHall.resources[resourceGroups[upkeepRates[type - 7][level][10]][member]];
						}
						if (groupStock < upkeepRates[type - 7][level][11] * workers / 20) {
							affordable = false;
						}
						if (cell.level < 2) {
							// The 0/101 pair appears only when indexOfGroup gives -1 for this cell,
							// the inputs are covered and there is at least one worker. The array
							// size must follow the same test used again further down.
							if (indexOfGroup(unitGroups, cell) == -1 && affordable && workers > 0) {
								expeditionOptions = new int[14];
							} else {
								expeditionOptions = new int[12];
							}
						} else if (indexOfGroup(unitGroups, cell) == -1 && affordable && workers > 0) {
							expeditionOptions = new int[12];
						} else {
							expeditionOptions = new int[10];
						}
					} else {
						expeditionOptions = new int[4];
					}
					expeditionOptions[optionOffset] = 13;
					expeditionOptions[optionOffset + 1] = 100;
					if (remaining == 0) {
						expeditionOptions[optionOffset + 2] = 11;
						expeditionOptions[optionOffset + 3] = 112;
						expeditionOptions[optionOffset + 4] = 4;
						expeditionOptions[optionOffset + 5] = 105;
						if (indexOfGroup(unitGroups, cell) == -1 && affordable && workers > 0) {
							expeditionOptions[optionOffset + 6] = 0;
							expeditionOptions[optionOffset + 7] = 101;
						} else {
							optionOffset -= 2;
						}
						if (cell.level < 2) {
							expeditionOptions[optionOffset + 8] = 8;
							expeditionOptions[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						expeditionOptions[optionOffset + 10] = 9;
						expeditionOptions[optionOffset + 11] = 110;
					} else {
						optionOffset -= 10;
					}
					expeditionOptions[optionOffset + 12] = 10;
					expeditionOptions[optionOffset + 13] = 111;
					// affordable is set back to true after the check, so later steps start from
					// true.
					affordable = true;
					int[] expeditionValues = new int[6];
					expeditionValues[0] = 0;
					expeditionValues[1] = level;
					expeditionValues[2] = workers;
					expeditionValues[3] = 100;
					// While indexOfGroup finds this cell, the displayed amount is 0.
					if (indexOfGroup(unitGroups, cell) == -1) {
						expeditionValues[4] = workers / 20;
					} else {
						expeditionValues[4] = 0;
					}
					expeditionValues[5] = maxWorkers[level] / 20;
					infoText = getString(titleIds[17]);
					showPopup(1, expeditionOptions, 17, expeditionValues, getString(10));
					break;
				}
			// Prompt for sending an expedition; its 13/113 pair confirms, and 113 then calls
			// spawnGroup.
			case 101:
				{
					int[] sendOptions = new int[6];
					sendOptions[0] = 12;
					sendOptions[1] = type;
					sendOptions[2] = 13;
					sendOptions[3] = 113;
					sendOptions[4] = 10;
					sendOptions[5] = 111;
					infoText = getString(90);
					showPopup(5, sendOptions, -1, null, wrapText(getString(72) + "\n", font, 88));
					break;
				}
			case 104:
				{
					int[] buildMenuOptions = new int[10];
					buildMenuOptions[0] = 12;
					buildMenuOptions[1] = type;
					buildMenuOptions[2] = 5;
					buildMenuOptions[3] = 106;
					buildMenuOptions[4] = 6;
					buildMenuOptions[5] = 107;
					buildMenuOptions[6] = 13;
					buildMenuOptions[7] = 114;
					buildMenuOptions[8] = 10;
					buildMenuOptions[9] = 111;
					// Action 114 reads buildPrices[popupSelection - 6], so values below 6 are
					// raised to 6.
					if (popupSelection < 6) {
						popupSelection = 6;
					}
					infoText = getString(88);
					showPopup(2, buildMenuOptions, popupSelection, null,
							getString(descriptionIds[popupSelection]) + ": " + getString(titleIds[popupSelection]));
					break;
				}
			case 105:
				{
					int[] workerOptions = new int[10];
					workerOptions[0] = 12;
					workerOptions[1] = type;
					workerOptions[2] = 5;
					workerOptions[3] = 106;
					workerOptions[4] = 6;
					workerOptions[5] = 107;
					workerOptions[6] = 13;
					workerOptions[7] = type;
					workerOptions[8] = 10;
					workerOptions[9] = 111;
					infoText = getString(96);
					// The slider reuses popupValues from the building card, where [2] is the
					// worker count.
					showPopup(4, workerOptions, -1, popupValues, getString(83));
					break;
				}
			case 106:
				// increase option
				switch (popupType) {
					case 1:
						// Land picker: steps to the next type with a nonzero price that is not the
						// cell's own, wrapping from 5 to 0, or to 1 on type 0 cells. Nothing moves
						// once the selection is 5.
						if (popupSelection < 5) {
							popupSelection++;
							while (landPrices[popupSelection] == 0 || popupSelection == type) {
								if (popupSelection == 5) {
									if (type == 0) {
										popupSelection = 1;
										continue;
									}
									popupSelection = 0;
									continue;
								}
								popupSelection++;
							}
						}
						showItemPair();
						break;
					case 2:
						{
							int orderIndex;
							// popupSelection must occur in buildMenuOrder, or the search runs past the
							// end.
							for (orderIndex = 0; buildMenuOrder[orderIndex] != popupSelection; orderIndex++) {}
							// step to the next unit that is still below its limit
							do {
								if (popupSelection == buildMenuOrder[buildMenuOrder.length - 1]) {
									orderIndex = 0;
									popupSelection = buildMenuOrder[0];
								} else {
									orderIndex++;
									popupSelection = buildMenuOrder[orderIndex];
								}
							} while (countCellsOfType(popupSelection + 1) >= buildingLimits[popupSelection + 1]
									&& buildingLimits[popupSelection + 1] != -1);
							showItemLabel();
							break;
						}
					case 4:
						// On the worker slider this key lowers the count by 20, down to 0.
						if (popupValues[2] > 0) {
							popupValues[2] -= 20;
						}
						break;
					case 5:
						// Scrolls one line while lines remain below the visible window.
						if (countLines(popupText) >= visibleLines) {
							if (countLines(popupText) + 1 - visibleLines > scrollOffset) {
								scrollOffset++;
							}
							break;
						}
						scrollOffset = 0;
						break;
					case 7:
						switch (type) {
							case 15:
								{
									// Stepping down: while the holding stays at or above the stock
									// it undoes a purchase and gets tradePrices[0] back; below the
									// stock it sells at tradePrices[1]. With stock 10 and holding
									// 10, one step gives 9 and counts as a sale.
									int resource = 0;
									for (int iconIndex = 0; iconIndex < resourceIcons.length; iconIndex++) {
										if (resourceIcons[iconIndex] == popupValues[0]) {
											resource = iconIndex;
										}
									}
									if (popupValues[1] > 0) {
										popupValues[1]--;
										if (popupValues[1] >= townHall.resources[resource]) {
											popupValues[3] += tradePrices[0][level][resource];
											popupText = getString(71);
										} else {
											popupValues[3] += tradePrices[1][level][resource];
											popupText = getString(87);
										}
										if (popupValues[1] == townHall.resources[resource]) {
											popupText = "";
										}
									}
									break;
								}
							case 16:
								if (popupValues[1] > 0) {
									popupValues[1]--;
								}
								break;
							default:
								break;
						}
						break;
					case 8:
						// Scrolls down 23 pixels while a row remains below the top one; with 3
						// rows it stops at -69.
						if (listRows - 1 + listScroll / 23 + 1 > 0) {
							listScroll -= 23;
						}
						break;
					case 9:
						// The limits add the lines the pictures take: 225 pixels for layout 9, 154
						// for layout 10 and 80 for layout 11, divided by the font height.
						if (countLines(popupText) + 1 + 225 / font.getHeight() + 3 - visibleLines > scrollOffset) {
							scrollOffset++;
						}
						break;
					case 10:
						if (countLines(popupText) + 1 + 154 / font.getHeight() + 1 - visibleLines > scrollOffset) {
							scrollOffset++;
						}
						break;
					case 11:
						if (countLines(popupText) + 1 + 80 / font.getHeight() + 1 - visibleLines > scrollOffset) {
							scrollOffset++;
						}
						break;
					default:
						break;
				}
				// In the land purchase popup the option row is rebuilt, so the confirm pair
				// follows the price of the new selection.
				switch (currentAction) {
					case 108:
						buildMessageData(popupSelection, type);
						break;
					default:
						break;
				}
				showPopup(popupType, popupOptions, popupSelection, popupValues, popupText);
				break;
			case 107:
				// decrease option
				switch (popupType) {
					// Steps back, wrapping from 0 to 4, or to 3 on type 4 cells, and skips types
					// with price 0 and the cell's own type.
					case 1:
						if (popupSelection > -1) {
							do {
								if (popupSelection == 0) {
									if (type == 4) {
										popupSelection = 3;
									} else {
										popupSelection = 4;
									}
								} else {
									popupSelection--;
								}
							} while (landPrices[popupSelection] == 0 || popupSelection == type);
						}
						showItemPair();
						break;
					case 2:
						{
							int orderIndex;
							for (orderIndex = 0; buildMenuOrder[orderIndex] != popupSelection; orderIndex++) {}
							// step to the previous unit that is still below its limit
							do {
								if (popupSelection == buildMenuOrder[0]) {
									orderIndex = buildMenuOrder.length - 1;
									popupSelection = buildMenuOrder[buildMenuOrder.length - 1];
								} else {
									orderIndex--;
									popupSelection = buildMenuOrder[orderIndex];
								}
							} while (countCellsOfType(popupSelection + 1) >= buildingLimits[popupSelection + 1]
									&& buildingLimits[popupSelection + 1] != -1);
							showItemLabel();
							break;
						}
					// Raises workers by 20 only when the next step's upkeep is covered for every
					// resource and the pooled group and the level's limit is not reached. With
					// rate 4 and 40 workers the step to 60 needs 4 * 60 / 20 = 12.
					case 4:
						for (int resource = 0; resource < 10; resource++) {
							if (upkeepRates[type - 7][level][resource] * (popupValues[2] + 20) / 20 > townHall.resources[resource]) {
								affordable = false;
							}
						}
						if (upkeepRates[type - 7][level][10] >= 0
								&& upkeepRates[type - 7][level][11] * (popupValues[2] + 20) / 20
										> townHall.resources[resourceGroups[upkeepRates[type - 7][level][10]][0]]
										+ townHall.resources[resourceGroups[upkeepRates[type - 7][level][10]][1]]
										+ townHall.resources[resourceGroups[upkeepRates[type - 7][level][10]][2]]) {
							affordable = false;
						}
						if (popupValues[2] < workerLimit && affordable) {
							popupValues[2] += 20;
						}
						break;
					case 5:
						if (countLines(popupText) >= visibleLines) {
							if (scrollOffset > 0) {
								scrollOffset--;
							}
							break;
						}
						scrollOffset = 0;
						break;
					case 7:
						switch (type) {
							case 15:
								{
									int resource = 0;
									for (int iconIndex = 0; iconIndex < resourceIcons.length; iconIndex++) {
										if (resourceIcons[iconIndex] == popupValues[0]) {
											resource = iconIndex;
										}
									}
									// Mirrors the downward step: below the current stock, moving
									// up undoes a sale at tradePrices[1]; above it, moving up buys
									// at tradePrices[0]. The holding never exceeds the storage cap
									// of the town hall.
									if (popupValues[3] >= tradePrices[0][level][resource]
											&& popupValues[1] < caps[townHall.type - 7][resource][townHall.level]) {
										popupValues[1]++;
										if (popupValues[1] <= townHall.resources[resource]) {
											popupValues[3] -= tradePrices[1][level][resource];
											popupText = getString(87);
										} else {
											popupValues[3] -= tradePrices[0][level][resource];
											popupText = getString(71);
										}
										if (popupValues[1] == townHall.resources[resource]) {
											popupText = "";
										}
									}
									break;
								}
							case 16:
								// The amount is bounded both by what the town hall holds and by the
								// free room left in this cell.
								if (popupValues[1] < townHall.resources[9]
										&& popupValues[1] < caps[type - 7][9][level] - cell.resources[9]) {
									popupValues[1]++;
								}
								break;
							default:
								break;
						}
						break;
					case 8:
						if (listScroll < 0) {
							listScroll += 23;
						}
						break;
					case 9:
					case 10:
					case 11:
						if (scrollOffset > 0) {
							scrollOffset--;
						}
						break;
					default:
						break;
				}
				switch (currentAction) {
					case 108:
						buildMessageData(popupSelection, type);
						break;
					default:
						break;
				}
				showPopup(popupType, popupOptions, popupSelection, popupValues, popupText);
				break;
			case 108:
				{
					int selected;
					// Opened from the cell card, the selection starts at 1 on type 0 cells and at
					// 0 elsewhere.
					if (previousActionId == type) {
						if (type == 0) {
							selected = 1;
							if (landPrices[1] > townHall.resources[9]) {
								affordable = false;
							}
						} else {
							selected = 0;
							if (landPrices[0] > townHall.resources[9]) {
								affordable = false;
							}
						}
					} else {
						selected = popupSelection;
						if (landPrices[buildableTypes[selected]] > townHall.resources[9]) {
							affordable = false;
						}
					}
					int[] landItemOptions;
					if (affordable) {
						landItemOptions = new int[10];
					} else {
						landItemOptions = new int[8];
					}
					landItemOptions[optionOffset] = 12;
					landItemOptions[optionOffset + 1] = type;
					landItemOptions[optionOffset + 2] = 5;
					landItemOptions[optionOffset + 3] = 106;
					landItemOptions[optionOffset + 4] = 6;
					landItemOptions[optionOffset + 5] = 107;
					if (affordable) {
						landItemOptions[optionOffset + 6] = 13;
						landItemOptions[optionOffset + 7] = 113;
					} else {
						optionOffset -= 2;
					}
					landItemOptions[optionOffset + 8] = 10;
					landItemOptions[optionOffset + 9] = 111;
					int[] landItemValues = new int[4];
					landItemValues[0] = -1;
					landItemValues[1] = 0;
					landItemValues[2] = 15;
					switch (selected) {
						case 0:
							landItemValues[3] = landPrices[0];
							break;
						case 1:
							landItemValues[3] = landPrices[1];
							break;
						default:
							break;
					}
					if (previousActionId == type) {
						switch (selected) {
							case 0:
								landItemValues[3] = landPrices[0];
								break;
							case 1:
								landItemValues[3] = landPrices[1];
								break;
							default:
								break;
						}
					} else {
						landItemValues[3] = landPrices[buildableTypes[selected]];
					}
					infoText = getString(98);
					showPopup(1, landItemOptions, selected, landItemValues,
							getString(descriptionIds[selected]) + " - " + getString(titleIds[selected]));
					break;
				}
			case 109:
				{
					// The upgrade cost is the next level's buildPrices row; only positive entries
					// are listed, as icon and amount pairs.
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[type - 7][level + 1][resource] > townHall.resources[resource]) {
							affordable = false;
						}
					}
					int[] upgradeOptions;
					if (affordable) {
						upgradeOptions = new int[6];
					} else {
						upgradeOptions = new int[4];
					}
					upgradeOptions[optionOffset] = 12;
					upgradeOptions[optionOffset + 1] = type;
					if (affordable) {
						upgradeOptions[optionOffset + 2] = 13;
						upgradeOptions[optionOffset + 3] = 113;
					} else {
						optionOffset -= 2;
					}
					upgradeOptions[optionOffset + 4] = 10;
					upgradeOptions[optionOffset + 5] = 111;
					int costCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[type - 7][level + 1][resource] > 0) {
							costCount++;
						}
					}
					int[] upgradeCosts = new int[costCount * 2];
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[type - 7][level + 1][resource] > 0) {
							upgradeCosts[entry] = resourceIcons[resource];
							upgradeCosts[entry + 1] = buildPrices[type - 7][level + 1][resource];
							entry += 2;
						}
					}
					infoText = getString(99);
					showPopup(3, upgradeOptions, -1, upgradeCosts, getString(84));
					break;
				}
			case 110:
				{
					int[] demolishData;
					if (countLines(wrapText(getString(74) + "\n", font, 88) + "1") > visibleLines) {
						demolishData = new int[10];
					} else {
						demolishData = new int[6];
					}
					demolishData[optionOffset] = 12;
					demolishData[optionOffset + 1] = type;
					if (countLines(wrapText(getString(74) + "\n", font, 88) + "1") > visibleLines) {
						demolishData[optionOffset + 2] = 5;
						demolishData[optionOffset + 3] = 106;
						demolishData[optionOffset + 4] = 6;
						demolishData[optionOffset + 5] = 107;
					} else {
						optionOffset -= 4;
					}
					demolishData[optionOffset + 6] = 13;
					demolishData[optionOffset + 7] = 136;
					demolishData[optionOffset + 8] = 10;
					demolishData[optionOffset + 9] = 111;
					infoText = getString(93);
					showPopup(5, demolishData, -1, null, wrapText(getString(74) + "\n", font, 88));
					break;
				}
			case 111:
				{
					infoText = wrapText(infoText + "\n", font, 88);
					needsRedraw = true;
					int[] dataInt = null;
					// Two cases are handled apart: a cell-type previousActionId shows the
					// productionRates rows, while 109 and 110 are routed to the upkeepRates
					// table.
					if (previousActionId == type && previousActionId != 110 && previousActionId != 109) {
						switch (type) {
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 19:
								{
									int dataIdx = 0;
									dataInt = new int[66];
									for (int row = 0; row <= 2; row++) {
										dataInt[dataIdx] = resourceIcons[productionRates[type - 7][row][10]];
										dataIdx++;
										dataInt[dataIdx] = productionRates[type - 7][row][11];
										dataIdx++;
										for (int resource = 0; resource < 10; resource++) {
											dataInt[dataIdx] = resourceIcons[resource];
											dataIdx++;
											dataInt[dataIdx] = productionRates[type - 7][row][resource];
											dataIdx++;
										}
									}
									break;
								}
							default:
								break;
						}
					} else if (previousActionId == 114) {
						infoText = wrapText(infoText + "\n" + getString(85) + "\n", font, 88);
						int dataIdx = 0;
						dataInt = new int[66];
						for (int row = 0; row <= 2; row++) {
							dataInt[dataIdx] = 0;
							dataIdx++;
							dataInt[dataIdx] = upkeepRates[buildableTypes[popupSelection] - 7][row][11];
							dataIdx++;
							for (int resource = 0; resource < 10; resource++) {
								dataInt[dataIdx] = resourceIcons[resource];
								dataIdx++;
								dataInt[dataIdx] = upkeepRates[buildableTypes[popupSelection] - 7][row][resource];
								dataIdx++;
							}
						}
					} else if (previousActionId == 110 || previousActionId == 109) {
						infoText = wrapText(infoText + "\n" + getString(85) + "\n", font, 88);
						int dataIdx = 0;
						dataInt = new int[66];
						for (int row = 0; row <= 2; row++) {
							dataInt[dataIdx] = 0;
							dataIdx++;
							dataInt[dataIdx] = upkeepRates[type - 7][row][11];
							dataIdx++;
							for (int resource = 0; resource < 10; resource++) {
								dataInt[dataIdx] = resourceIcons[resource];
								dataIdx++;
								dataInt[dataIdx] = upkeepRates[type - 7][row][resource];
								dataIdx++;
							}
						}
						// popupSelection becomes the cell's text index, the same sprite the
						// building card shows.
						popupSelection = typeTextIndex[type];
					}
					int[] infoOptions;
					// Without a table and with text that fits, only the single 13/previousActionId
					// pair is offered. Otherwise scroll pairs are added.
					if (countLines(infoText) + 1 <= visibleLines && dataInt == null) {
						infoOptions = new int[2];
					} else {
						infoOptions = new int[6];
						infoOptions[2] = 5;
						infoOptions[3] = 106;
						infoOptions[4] = 6;
						infoOptions[5] = 107;
					}
					infoOptions[0] = 13;
					infoOptions[1] = previousActionId;
					if (dataInt != null) {
						showPopup(9, infoOptions, popupSelection, dataInt, infoText);
						break;
					}
					showPopup(5, infoOptions, popupSelection, popupValues, infoText);
					break;
				}
			case 112:
				{
					int[] reportOptions = new int[4];
					reportOptions[0] = 13;
					reportOptions[1] = type;
					reportOptions[2] = 10;
					reportOptions[3] = 111;
					int entryCount = 1;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (upkeepRates[type - 7][level][resource] > 0) {
							entryCount++;
						}
					}
					int[] reportValues = new int[entryCount * 2];
					reportValues[0] = upkeepRates[type - 7][level][10];
					// Work estimate: savedWork plus workers * (1000 - cycleStart) * 100 / 1000, or
					// workers * 100 for type 18. With 60 workers, cycleStart 500 and no savedWork
					// this is 3000, and rate 4 costs (4 * 3000 + 1000) / 2000 = 6.
					workAmount = 0;
					if (type == 18) {
						workAmount = cell.workers * 100;
					} else {
						workAmount = cell.savedWork + cell.workers * (1000 - cell.cycleStart) * 100 / 1000;
					}
					reportValues[1] = (upkeepRates[type - 7][level][11] * workAmount + 1000) / 2000;
					for (int resource = 0; resource < 10; resource++) {
						if (upkeepRates[type - 7][level][resource] > 0) {
							reportValues[entry + 2] = resourceIcons[resource];
							reportValues[entry + 3] = (upkeepRates[type - 7][level][resource] * workAmount + 1000) / 2000;
							entry += 2;
						}
					}
					infoText = getString(100);
					listScroll = 0;
					showPopup(8, reportOptions, -1, reportValues, getString(68));
					break;
				}
			// Confirm acts on the popup type: 1 buys land, 3 upgrades, builds or demolishes by
			// previousActionId, and 5 sends an expedition. Layout 6 then closes the popup on its
			// next draw.
			case 113:
				// confirm
				switch (popupType) {
					case 1:
						townHall.resources[9] -= landPrices[buildableTypes[popupSelection]];
						plantLand(cell, buildableTypes[popupSelection],
								(short) (landBuildTimes[buildableTypes[popupSelection]] * 100));
						break;
					case 3:
						switch (previousActionId) {
							case 109:
								payUpgrade(cell);
								startUpgrade(cell);
								break;
							case 114:
								startBuilding(cell, buildableTypes[popupSelection]);
								break;
							case 136:
								refundLevel(cell);
								downgrade(cell);
								break;
							default:
								break;
						}
						break;
					case 5:
						switch (previousActionId) {
							case 101:
								spawnGroup(false, cell);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				showPopup(6, null, -1, null, null);
				break;
			case 114:
				{
					for (int resource = 0; resource < 10; resource++) {
						// popupSelection - 6 is the table row of the
						// unit type popupSelection + 1. The cost level comes from the current
						// cell.
						if (buildPrices[popupSelection - 6][level][resource] > townHall.resources[resource]) {
							affordable = false;
						}
					}
					int[] buildOptions;
					if (affordable) {
						buildOptions = new int[6];
					} else {
						buildOptions = new int[4];
					}
					buildOptions[optionOffset] = 12;
					buildOptions[optionOffset + 1] = 104;
					if (affordable) {
						buildOptions[optionOffset + 2] = 13;
						buildOptions[optionOffset + 3] = 113;
					} else {
						optionOffset -= 2;
					}
					buildOptions[optionOffset + 4] = 10;
					buildOptions[optionOffset + 5] = 111;
					int costCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[popupSelection - 6][level][resource] > 0) {
							costCount++;
						}
					}
					int[] buildCosts = new int[costCount * 2];
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[popupSelection - 6][level][resource] > 0) {
							buildCosts[entry] = resourceIcons[resource];
							buildCosts[entry + 1] = buildPrices[popupSelection - 6][level][resource];
							entry += 2;
						}
					}
					infoText = getString(89);
					showPopup(3, buildOptions, popupSelection, buildCosts, getString(79));
					break;
				}
			case 115:
				{
					int[] sendConfirmOptions = new int[6];
					sendConfirmOptions[0] = 12;
					sendConfirmOptions[1] = 113;
					sendConfirmOptions[2] = 13;
					sendConfirmOptions[3] = 113;
					sendConfirmOptions[4] = 10;
					sendConfirmOptions[5] = 111;
					infoText = getString(90);
					showPopup(5, sendConfirmOptions, -1, null, wrapText(getString(73) + "\n", font, 88));
					break;
				}
			case 116:
			case 139:
				{
					int[] stockValues = new int[20];
					stockValues[0] = -1;
					stockValues[1] = 0;
					for (int resource = 0; resource < 9; resource++) {
						stockValues[resource * 2 + 2] = resourceIcons[resource];
						stockValues[resource * 2 + 2 + 1] = townHall.resources[resource];
					}
					int[] stockOptions;
					// stockValues always has 20 entries, 1 header pair plus 9 resource pairs, so
					// 20 / 4 = 5 and the scroll pairs are always added.
					if (stockValues.length / 4 > 1) {
						stockOptions = new int[8];
						stockOptions[optionOffset + 2] = 5;
						stockOptions[optionOffset + 3] = 106;
						stockOptions[optionOffset + 4] = 6;
						stockOptions[optionOffset + 5] = 107;
					} else {
						stockOptions = new int[4];
						optionOffset -= 4;
					}
					stockOptions[0] = 13;
					if (currentAction == 116) {
						stockOptions[1] = type;
					} else {
						stockOptions[1] = 100;
					}
					stockOptions[optionOffset + 6] = 10;
					stockOptions[optionOffset + 7] = 111;
					listScroll = 0;
					infoText = getString(91);
					showPopup(8, stockOptions, -1, stockValues, getString(80));
					break;
				}
			case 126:
				showTrade(0, options, null, null, type);
				break;
			case 127:
				showTrade(1, options, null, null, type);
				break;
			case 128:
				showTrade(2, options, null, null, type);
				break;
			case 129:
				showTrade(3, options, null, null, type);
				break;
			case 130:
				showTrade(4, options, null, null, type);
				break;
			case 131:
				showTrade(5, options, null, null, type);
				break;
			case 132:
				showTrade(6, options, null, null, type);
				break;
			case 133:
				showTrade(7, options, null, null, type);
				break;
			case 134:
				showTrade(8, options, null, null, type);
				break;
			case 135:
				{
					int[] depositOptions = new int[10];
					depositOptions[optionOffset] = 12;
					depositOptions[optionOffset + 1] = type;
					depositOptions[optionOffset + 2] = 5;
					depositOptions[optionOffset + 3] = 106;
					depositOptions[optionOffset + 4] = 6;
					depositOptions[optionOffset + 5] = 107;
					depositOptions[optionOffset + 6] = 13;
					depositOptions[optionOffset + 7] = type;
					depositOptions[optionOffset + 8] = 10;
					depositOptions[optionOffset + 9] = 111;
					int[] depositValues = new int[2];
					depositValues[0] = 15;
					depositValues[1] = 0;
					infoText = getString(92);
					showPopup(7, depositOptions, -1, depositValues, getString(81));
					break;
				}
			case 136:
				{
					int[] demolishConfirmOptions = new int[6];
					demolishConfirmOptions[0] = 12;
					demolishConfirmOptions[1] = 110;
					demolishConfirmOptions[2] = 13;
					demolishConfirmOptions[3] = 113;
					demolishConfirmOptions[4] = 10;
					demolishConfirmOptions[5] = 111;
					int refundCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[type - 7][level][resource] > 0) {
							refundCount++;
						}
					}
					int[] refundValues = new int[refundCount * 2];
					// half of the building cost is returned
					for (int resource = 0; resource < 10; resource++) {
						if (buildPrices[type - 7][level][resource] > 0) {
							refundValues[entry] = resourceIcons[resource];
							refundValues[entry + 1] = buildPrices[type - 7][level][resource] / 2;
							entry += 2;
						}
					}
					infoText = getString(93);
					showPopup(3, demolishConfirmOptions, -1, refundValues, getString(82));
					break;
				}
			case 137:
				{
					int[] lootValues = new int[22];
					lootValues[0] = -1;
					lootValues[1] = 0;
					for (int resource = 0; resource < 10; resource++) {
						lootValues[resource * 2 + 2] = resourceIcons[resource];
						lootValues[resource * 2 + 2 + 1] = expeditionLoot[resource];
					}
					int[] lootOptions;
					if (lootValues.length / 4 > 1) {
						lootOptions = new int[6];
						lootOptions[2] = 5;
						lootOptions[3] = 106;
						lootOptions[4] = 6;
						lootOptions[5] = 107;
					} else {
						lootOptions = new int[2];
					}
					lootOptions[0] = 13;
					lootOptions[1] = 100;
					listScroll = 0;
					infoText = getString(77);
					showPopup(8, lootOptions, -1, lootValues, getString(76));
					break;
				}
			case 140:
				{
					// end of year
					int[] levelEndOptions = new int[6];
					levelEndOptions[0] = 13;
					levelEndOptions[1] = 100;
					levelEndOptions[2] = 5;
					levelEndOptions[3] = 106;
					levelEndOptions[4] = 6;
					levelEndOptions[5] = 107;
					// Twenty entries of icon and stock pairs, then the year in [20].
					int[] levelEndValues = new int[21];
					for (int resource = 0; resource < 10; resource++) {
						levelEndValues[resource * 2] = resourceIcons[resource];
						levelEndValues[resource * 2 + 1] = townHall.resources[resource];
					}
					levelEndValues[20] = year;
					String levelEndText;
					if (gameWon) {
						String summary;
						if (scenario == 7) {
							summary = getString(37) + " " + (year + 1) + "\n\n" + getString(148);
						} else {
							summary = getString(37) + " " + (year + 1) + "\n\n" + getString(147);
						}
						levelEndText = wrapText(summary + "\n", font, 88);
					} else {
						levelEndText = wrapText(getString(37) + " " + (year + 1) + "\n\n" + getString(146) + "\n", font, 88);
					}
					showPopup(10, levelEndOptions, -1, levelEndValues, levelEndText);
					break;
				}
			case 141:
				{
					// total production of all finished buildings
					int[] totalValues = new int[22];
					for (int row = 0; row < mapHeight; row++) {
						for (int col = 0; col < mapWidth; col++) {
							// Type 18 is left out; every other building adds its cycle's upkeep,
							// rounded as in canAfford.
							if (cells[row][col].type >= 7 && cells[row][col].type != 18) {
								workAmount = cells[row][col].savedWork
										+ cells[row][col].workers * (1000 - cells[row][col].cycleStart) * 100 / 1000;
								totalValues[1] += (upkeepRates[cells[row][col].type - 7][cells[row][col].level][11]
										* workAmount + 1000) / 2000;
								int entry = 2;
								for (int resource = 0; resource < 10; resource++) {
									totalValues[entry] = resourceIcons[resource];
									totalValues[entry + 1] += (upkeepRates[cells[row][col].type - 7][cells[row][col].level][resource]
											* workAmount + 1000) / 2000;
									entry += 2;
								}
							}
						}
					}
					int nonZeroCount = 0;
					for (int entry = 0; entry < totalValues.length; entry += 2) {
						if (totalValues[entry + 1] > 0) {
							nonZeroCount++;
						}
					}
					int[] totalOptions;
					if (nonZeroCount / 2 + 1 > 1) {
						totalOptions = new int[8];
						totalOptions[optionOffset + 2] = 5;
						totalOptions[optionOffset + 3] = 106;
						totalOptions[optionOffset + 4] = 6;
						totalOptions[optionOffset + 5] = 107;
					} else {
						totalOptions = new int[4];
						optionOffset -= 4;
					}
					totalOptions[0] = 13;
					totalOptions[1] = 100;
					totalOptions[optionOffset + 6] = 10;
					totalOptions[optionOffset + 7] = 111;
					listScroll = 0;
					infoText = getString(189);
					showPopup(8, totalOptions, -1, totalValues, getString(188));
					break;
				}
			// Scenario text with the expedition and harvest counters, without the title shown at
			// the start.
			case 142:
				showMessage(getString(scenarioTextIds[scenario]) + "\n\n" + getString(206) + ": " + expeditionCount
						+ "\n" + getString(187) + ": " + harvestCount, false);
				break;
			default:
				break;
		}
	}

  /**
   * gameSettings[4] selects the amount range. Mode 0 gives landAmounts[type][0] to three times that. With
   * landAmounts[type][1] = 90, mode 1 gives 30..60 and any other mode gives 61..90.
   */
  static void plantLand(Cell cell, int type, short health)
  {
    byte mode = gameSettings[4];
    cell.type = (byte) type;
    if (mode == 0)
    {
      cell.amount = (short) randomInRange(landAmounts[type][0], (landAmounts[type][0] * 3));
    } else if (mode == 1)
    {
      cell.amount = (short) randomInRange(landAmounts[type][1] / 3,
          landAmounts[type][1] - (landAmounts[type][1] / 3));
    } else
    {
      cell.amount = (short) randomInRange(landAmounts[type][1]
          - (landAmounts[type][1] / 3) + 1, landAmounts[type][1]);
    }
    cell.maxAmount = cell.amount;
    // The cell stays under construction for health ticks and shows a dust group of 4 particles.
    cell.constructionLeft = health;
    spawnEffectGroup(cell.constructionLeft, 4, cell.col, cell.row, 0, -11, 22, 18, 0, 10, 0, 2);
    int size = cell.units.size();
    // Counting down keeps the indexes of unvisited units valid if returnHome() shrinks the vector.
    while (--size >= 0)
    {
      Unit unit = (Unit) cell.units.elementAt(size);
      // Units on this cell in state 3 are sent home.
      if (unit.state == 3)
      {
        unit.returnHome();
      }
    }
  }

  static int sumLimits()
  {
    int total = 0;
    for (int resIndex = 0; resIndex < 9; resIndex++)
    {
      // Sums the caps of the first 9 resources only; index 9 is left out. townHall.type must be at
      // least 7.
      total += caps[townHall.type - 7][resIndex][townHall.level];
    }
    return total;
  }

  /**
   * Stock in slots 0 to 8, matching the slots sumLimits adds up.
   */
  static int sumStock()
  {
    int total = 0;
    for (int resIndex = 0; resIndex < 9; resIndex++)
    {
      total += townHall.resources[resIndex];
    }
    return total;
  }

  /**
   * Charges the level 0 prices, resets the cell as a level 0 building awaiting completion
   * (pendingLevel 1) and creates its units. Type 19 also plants type 4 on the type 0 cell nearest
   * to it, with the same timer.
   */
  static void startBuilding(Cell cell, int type)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      townHall.resources[resIndex] -= buildPrices[type - 7][0][resIndex];
    }
    cell.type = (byte) type;
    cell.level = 0;
    cell.pendingLevel = 1;
    cell.amount = 0;
    cell.workers = 0;
    cell.constructionLeft = (short) (buildTimes[cell.type - 7][cell.level] * 100);
    for (int res = 0; res < 10; res++)
    {
      cell.resources[res] = 0;
    }
    createUnits(cell);
    if (type == 19)
    {
      Cell militiaCell = pickBestCell(cell.col, cell.row, 0, false);
      if (militiaCell != null)
      {
        plantLand(militiaCell, 4, cell.constructionLeft);
      }
    }
    spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 8, 0, 2);
  }

  /**
   * Charges the next level's prices without checking; runAction offers the confirm pair only when
   * they are covered.
   */
  static void payUpgrade(Cell cell)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      townHall.resources[resIndex] -= buildPrices[cell.type - 7][cell.level + 1][resIndex];
    }
  }

  /**
   * The level changes only when construction ends, where advanceTurn sets it to pendingLevel - 1.
   */
  static void startUpgrade(Cell cell)
  {
    cell.constructionLeft = (short) (buildTimes[cell.type - 7][cell.level + 1] * 100);
    cell.pendingLevel = (byte) (cell.level + 2);
    spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
  }

  /**
   * Refunds half the current level's cost, for example 30 refunded as 15. Index 9 is never capped;
   * the others are clamped to the town hall's cap.
   */
  static void refundLevel(Cell cell)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      if (resIndex == 9)
      {
        townHall.resources[resIndex] += buildPrices[cell.type - 7][cell.level][resIndex] / 2;
      } else
      if (caps[townHall.type - 7][resIndex][townHall.level] > (townHall.resources[resIndex] + buildPrices[cell.type - 7][cell.level][resIndex] / 2))
      {
        townHall.resources[resIndex] += buildPrices[cell.type - 7][cell.level][resIndex] / 2;
      } else
      {
        townHall.resources[resIndex] = caps[townHall.type - 7][resIndex][townHall.level];
      }
    }
  }

  /**
   * At level 0 the cell turns into type 0 land under construction for landBuildTimes[0] and loses
   * its units. Otherwise the level drops at once, stock is cut to the lower caps and construction
   * runs for the downgrade time.
   */
  static void downgrade(Cell cell)
  {
    if (cell.level == 0)
    {
      cell.constructionLeft = (short) (landBuildTimes[0] * 100);
      cell.type = 0;
      cell.level = 0;
      cell.amount = 0;
      cell.maxAmount = 0;
      for (int resIndex = 0; resIndex < 10; resIndex++)
      {
        cell.resources[resIndex] = 0;
      }
      cell.workers = 0;
      cell.savedWork = 0;
      cell.cycleStart = 0;
      if (cell.firstUnit != null)
      {
        cell.firstUnit.remove(true);
        cell.firstUnit = null;
      }
      if (cell.secondUnit != null)
      {
        cell.secondUnit.remove(true);
        cell.secondUnit = null;
      }
    } else
    {
      cell.constructionLeft = (short) (downgradeTimes[cell.type - 7][cell.level] * 100);
      cell.level--;
      if (cell.type != 16)
      {
        for (int res = 0; res < 10; res++)
        {
          if ((res != 9) && (cell.resources[res] > caps[cell.type - 7][res][cell.level]))
          {
            cell.resources[res] = caps[cell.type - 7][res][cell.level];
          }
        }
      } else if (cell.resources[9] > caps[cell.type - 7][9][cell.level])
      {
        cell.resources[9] = caps[cell.type - 7][9][cell.level];
      }
      // Settles the accrual up to this point at the old rate, before the lower rate is set. For
      // example, rate 5, accrualMark 200 and phase 300 give 5 * 500 * 100 / 1000 = 250. The new
      // mark, 1000 - phase, makes the next settlement count only from here.
      cell.savedWork += (((cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed)) * 100) / 1000);
      cell.workers = maxWorkers[cell.level];
      cell.cycleStart = (short) (1000 - cell.cycleElapsed);
    }
    spawnEffectGroup(cell.constructionLeft, 8, cell.col, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
  }

  /**
   * Popup for trading one resource: item starts with the town hall's holding and slot 9 amount,
   * steps 106 and 107 move both, and runAction writes them back when it applies the popup.
   */
  static void showTrade(int resource, int[] choices, int[] extra, String text,
      int value)
  {
    int[] popup = new int[10];
    popup[0] = 12;
    popup[1] = value;
    popup[2] = 5;
    popup[3] = 106;
    popup[4] = 6;
    popup[5] = 107;
    popup[6] = 13;
    popup[7] = value;
    popup[8] = 10;
    popup[9] = 111;
    int[] item = new int[4];
    item[0] = resourceIcons[resource];
    item[1] = townHall.resources[resource];
    item[2] = 15;
    item[3] = townHall.resources[9];
    infoText = getString(95);
    showPopup(7, popup, -1, item, null);
  }

  /**
   * Rebuilds popupOptions for the land purchase popup after a step, keeping the confirm pair only
   * when the item's price is covered. optionOffset was reset to 0 earlier in the same runAction
   * call.
   */
  static void buildMessageData(int item, int value)
  {
    if (landPrices[item] > townHall.resources[9])
    {
      affordable = false;
    }
    if (affordable)
    {
      popupOptions = new int[10];
    } else
    {
      popupOptions = new int[8];
    }
    popupOptions[optionOffset] = 12;
    popupOptions[optionOffset + 1] = value;
    popupOptions[optionOffset + 2] = 5;
    popupOptions[optionOffset + 3] = 106;
    popupOptions[optionOffset + 4] = 6;
    popupOptions[optionOffset + 5] = 107;
    if (affordable)
    {
      popupOptions[optionOffset + 6] = 13;
      popupOptions[optionOffset + 7] = 113;
    } else
    {
      optionOffset -= 2;
    }
    popupOptions[optionOffset + 8] = 10;
    popupOptions[optionOffset + 9] = 111;
  }

  static void showItemPair()
  {
    popupText = new StringBuffer().append(getString(descriptionIds[popupSelection])).append(
        " - ").append(getString(titleIds[popupSelection])).toString();
    // popupValues must have at least 4 entries.
    popupValues[3] = landPrices[popupSelection];
    resetMarquee();
  }

  static void showItemLabel()
  {
    popupText = new StringBuffer().append(getString(descriptionIds[popupSelection])).append(
        ": ").append(getString(titleIds[popupSelection])).toString();
    resetMarquee();
  }

  /**
   * Starts the main copy at mid-screen and the trailing copy one text width past the right edge.
   */
  static void resetMarquee()
  {
    int textWidth = font.stringWidth(popupText);
    // setup marquee text
    marqueeX = 48;
    marqueeTrailX = textWidth + 96;
  }

  static void paintMarquee(Graphics graphics, boolean scroll)
  {
    if (popupText != null)
    {
      int textWidth = font.stringWidth(popupText);
      graphics.setColor(16777215);
      // draw marquee text
      if ((textWidth > 96) || scroll)
      {
        if (marqueeX <= (-textWidth * 2))
        {
          marqueeX = 96;
        } else
        {
          marqueeX -= 3;
        }
        if (marqueeTrailX <= (-textWidth - 48))
        {
          marqueeTrailX = textWidth + 48;
        } else
        {
          marqueeTrailX -= 3;
        }
        int x = 0;
        for (int charIndex = 0; charIndex < popupText.length(); charIndex++)
        {
          // Only characters within 15 pixels of the 96-pixel area are drawn.
          if ((marqueeX + x > -15)
              && (marqueeX + x < 111))
          {
            graphics.drawString(
                String.valueOf(popupText.charAt(charIndex)),
                (marqueeX + x), 36, Graphics.TOP | Graphics.LEFT);
          }
          if ((marqueeTrailX + x > -15)
              && (marqueeTrailX + x < 111))
          {
            graphics.drawString(
                String.valueOf(popupText.charAt(charIndex)),
                (marqueeTrailX + x), 36, Graphics.TOP | Graphics.LEFT);
          }
          x += font.charWidth(popupText.charAt(charIndex));
        }
      } else
      {
        graphics.drawString(popupText,
            (96 - textWidth) / 2, 36, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setColor(0);
    }
  }

  private void runRandomEvent()
  {
    int positiveChance = 50;
    Cell treasury = findFirstCellOfType(16);
    if ((treasury != null) && hasInputs(treasury))
    {
      // The treasury raises the good-event chance. For example, accrued 50 adds 20, giving 70.
      positiveChance += (treasury.savedWork * 40 / 100);
    }
    boolean negative = randomInRange(0, 100) > positiveChance;
    byte eventResource = (byte) -1;
    int amountChange = 0;
    byte oldType = 0;
    byte newType = 0;
    int eventKind = 0;
    Cell eventCell = null;
    int eventType;
    if (negative)
    {
      eventType = randomInRange(4, 7);
    } else
    {
      eventType = randomInRange(1, 3);
    }
    switch (eventType)
    {
    case 1: // modify inventory
    case 4:
    {
      eventResource = (byte) randomInRange(0, 9);
      int maxAmount;
      if (negative)
      {
        maxAmount = (50 < townHall.resources[eventResource] ? 50 : townHall.resources[eventResource]);
        eventKind = 51;
      } else
      {
        maxAmount = (50 < (caps[10][eventResource][townHall.level] - townHall.resources[eventResource]) ? 50
            : caps[10][eventResource][townHall.level] - townHall.resources[eventResource]);
        eventKind = 49;
      }
      if (maxAmount > 0)
      {
        amountChange = (randomInRange(1, maxAmount) * (negative ? -1 : 1));
        townHall.resources[eventResource] += amountChange;
      } else
      {
        eventType = 0;// don't generate event
      }
    }
      break;
    case 2: // advance units
      eventCell = pickRandomBuilding(1, 0);
      if (eventCell != null)
      {
        oldType = eventCell.type;
        eventKind = 52;
        startUpgrade(eventCell);
      } else
      {
        eventType = 0;// don't generate event
      }
      break;
    case 3: // convert units
    case 6:
      eventKind = 47;
      // A bad event turns a grownLandTypes type into a bareLandTypes type, and a good event does the
      // reverse.
      if (negative)
      {
        eventCell = pickRandomCellOfTypes(grownLandTypes);
      } else
      {
        eventCell = pickRandomCellOfTypes(bareLandTypes);
      }
      if (eventCell != null)
      {
        oldType = eventCell.type;
        if (negative)
        {
          newType = bareLandTypes[randomInRange(0, bareLandTypes.length - 1)];
        } else
        {
          newType = grownLandTypes[randomInRange(0, grownLandTypes.length - 1)];
        }
        plantLand(eventCell, newType, (short) (landBuildTimes[newType] * 100));
      } else
      {
        eventType = 0;// don't generate event
      }
      break;
    case 5: // degrade units
      eventCell = pickRandomBuilding(2, 0);
      if (eventCell != null)
      {
        if (eventCell.level == 0)
        {
          oldType = eventCell.type;
          newType = 0;
          eventKind = 46;
        } else
        {
          oldType = (byte) 99;
          newType = eventCell.type;
          eventKind = 45;
        }
        downgrade(eventCell);
      } else
      {
        eventType = 0;// don't generate event
      }
      break;
    case 7: // settle accrued amount
      eventKind = 50;
      eventCell = pickRandomBuilding(2, 20);
      if (eventCell != null)
      {
        eventCell.savedWork += (((eventCell.workers * (1000 - eventCell.cycleStart - eventCell.cycleElapsed)) * 100) / 1000);
        eventCell.workers = 0;
        eventCell.cycleStart = (short) (1000 - eventCell.cycleElapsed);
      } else
      {
        eventType = 0;// don't generate event
      }
      break;
    }
    if (eventType != 0)
    {
      slots[0][0] = eventType;// event type
      slots[0][1] = 500;// counter
      slots[0][2] = year;
      slots[0][3] = eventResource;
      slots[0][4] = amountChange;
      slots[0][5] = oldType;
      slots[0][6] = newType;
      slots[0][7] = eventKind;
      noticeCells[0] = eventCell;// location of event
    }
  }

  private void noticeWorkersLeft(Cell cell)
  {
    slots[1][0] = 8;
    slots[1][1] = 500;
    slots[1][2] = year;
    slots[1][7] = 48;
    noticeCells[1] = cell;
  }

  public static void noticeOverflow(int resource, int value)
  {
    slots[2][0] = 9;
    slots[2][1] = 500;
    slots[2][2] = year;
    slots[2][3] = (byte) resource;
    slots[2][4] = value;
    slots[2][7] = 44;
    // Falls back to the town hall cell when no type-15 cell exists, so noticeCells[2] is never null
    // here.
    Cell found = findFirstCellOfType(15);
    if (found != null)
    {
      noticeCells[2] = found;
    } else
    {
      noticeCells[2] = townHall;
    }
  }

  private static void updateEventTier()
  {
    eventTier = 0;
    // Ends at the number of thresholds the year has reached, capped at the last index. For
    // eventTierYears {5, 10, 20}, year 12 gives 2 and year 3 gives 0.
    while (eventTier < (eventTierYears.length - 1)
        && year >= eventTierYears[eventTier])
    {
      eventTier++;
    }
    eventTimer = (short) (eventDelays[eventTier] * 100);
  }

  private void tickEvents()
  {
    for (int x = 3; --x >= 0;)
    {
      if (slots[x][1] > 0)
      {
        slots[x][1]--;// counter
      }
    }
    if (eventTimer > 0)
    {
      eventTimer--;
    } else
    {
      if (randomInRange(0, 100) < eventChances[eventTier])
      {
        runRandomEvent();
      }
      updateEventTier();
    }
  }

  public static void resetSlots()
  {
    eventTimer = 0;
    eventTier = 0;
    for (int x = 3; --x >= 0;)
    {
      slots[x][0] = 0;// event type
      slots[x][1] = 0;// counter
      noticeCells[x] = null;// location of pending event
    }
  }

  public void advanceTurn()
  {
    tickCount++;
    year = tickCount / 100;
    for (int cellY = mapHeight; --cellY >= 0;)
    {
      for (int cellX = mapWidth; --cellX >= 0;)
      {
        Cell cell = cells[cellY][cellX];
        if (cell.constructionLeft == 0)
        {
          if ((cell.type >= 7) && (cell.type != 18))
          {
            settleTurn(cell);
            operateBuilding(cell);
          }
        } else
        {
          cell.constructionLeft--; // reduce build time
          if (cell.constructionLeft == 0)
          {
            // pendingLevel holds the target level plus one, and 0 means nothing pending.
            // startBuilding sets 1 (level 0) and startUpgrade sets level + 2 (the next level).
            if (cell.pendingLevel > 0) // next level set for advancement
            {
              cell.level = (byte) (cell.pendingLevel - 1);
              if (canAfford(cell))
              {
                cell.savedWork += (((cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed)) * 100) / 1000);
                cell.workers = maxWorkers[cell.level];
                cell.cycleStart = (short) (1000 - cell.cycleElapsed);
              }
              cell.pendingLevel = 0;
            } else
            {
              if ((cell.type == 1) || (cell.type == 3))
              {
                harvestCount++;
              }
            }
          }
        }
        for (int size = cell.units.size(); --size >= 0;)
        {
          Unit unit = (Unit) cell.units.elementAt(size);
          unit.update(); // update unit cycle
        }
      }
    }
  }

  static void showMessage(String message, boolean withChoices)
  {
    if (gameMode != 203)
    {
      setMode(203);
    }
    needsRedraw = true;
    int extraLines = 0;
    if (withChoices)
    {
      switch (slots[selectedIndex][0])
      {
      case 7:
      case 8:
      case 1:
      case 2:
      case 9:
      case 4:
        extraLines = 40 / font.getHeight() + 1;
        break;
      case 3:
      case 6:
        extraLines = 80 / font.getHeight() + 1;
        break;
      case 5:
        if (slots[selectedIndex][5] != 99)
        {
          extraLines = 80 / font.getHeight() + 1;
        } else
        {
          extraLines = 40 / font.getHeight() + 1;
        }
        break;
      }
    }
    String wrappedText = wrapText(
        new StringBuffer().append(message).append("\n").toString(), font,
        88);
    int[] commands;
    if (((countLines(wrappedText) + 1) > visibleLines && !withChoices)
        || (((countLines(wrappedText) + 1) + extraLines) > visibleLines && withChoices))
    {
      commands = new int[6];
      commands[2] = 5;
      commands[3] = 106;
      commands[4] = 6;
      commands[5] = 107;
    } else
    {
      commands = new int[2];
    }
    commands[0] = 13;
    if (previousActionId != 0)
    {
      commands[1] = previousActionId;
    } else
    {
      commands[1] = 100;
    }
    if (withChoices)
    {
      int[] noticeValues = null;
      switch (slots[selectedIndex][0])
      {
      case 1:
      case 4:
      case 9:
        noticeValues = new int[2];
        noticeValues[0] = resourceIcons[slots[selectedIndex][3]];
        noticeValues[1] = slots[selectedIndex][4];
        break;
      case 2:
      case 3:
      case 6:
        noticeValues = new int[2];
        noticeValues[0] = slots[selectedIndex][5];
        noticeValues[1] = slots[selectedIndex][6];
        break;
      case 5:
        noticeValues = new int[2];
        noticeValues[0] = slots[selectedIndex][5];
        noticeValues[1] = slots[selectedIndex][6];
        break;
      case 7:
      case 8:
        noticeValues = new int[1];
        // Kinds 7 and 8 need a non-null noticeCells entry for the selected slot.
        noticeValues[0] = noticeCells[selectedIndex].type;
        break;
      }
      showPopup(11, commands, -1, noticeValues, wrappedText);
    } else
    {
      showPopup(5, commands, -1, null, wrappedText);
    }
  }

  // manage text screens
  private static void showPopup(int actionType, int[] eventArgs,
      int currentValue, int[] choiceIds, String detailText)
  {
    if ((actionType != 5) && (actionType != 9))
    {
      needsRedraw = true; // repaint
    }
    popupType = actionType;
    popupOptions = eventArgs;
    popupSelection = currentValue;
    popupValues = choiceIds;
    popupText = detailText;
    if (popupText != null)
    {
      resetMarquee();
    }
    clearImageFlags();
    init();
    markPopupSprites();
    if (gameMode != 203)
    {
      setMode(203);
    }
    if (popupSelection != -1)
    {
      markSpriteShown(popupSelection);
    }
    int slotType = 0;
    if (selectedIndex != -1)
    {
      slotType = slots[selectedIndex][0];
    }
    if ((popupValues != null)
        && (popupType == 11)
        && ((slotType != 0)
            && (slotType != 1)
            && (slotType != 4)
            && (slotType != 9)))
    {
      for (int index = 0; index < popupValues.length; index++)
      {
        if (popupValues[index] != 99)
        {
          // Choice id n reads typeSprites[2n + 1], so id 3 reads 3 and id 20 reads 28. Ids above 20
          // run past the table.
          markSpriteShown(typeSprites[(popupValues[index] * 2) + 1]);
        }
      }
    }
    loadImages();
  }

  // full details
  public static void paintText(Graphics graphics)
  {
    if (popupText == null)
    {
      return;
    }
    textLines = countLines(popupText);
    // Text is drawn once per needsRedraw request, and the flag is cleared after drawing.
    if (needsRedraw)
    {
      if (popupText != null)
      {
        graphics.setColor(16777215);
        // Draws visibleLines + 1 lines from scrollOffset. Line n sits at y = 10 + n * font height.
        for (int temp = scrollOffset; temp <= (visibleLines + scrollOffset); temp++)
        {
          String text = getLine(popupText, temp);
          if (text != null)
          {
            graphics.drawString(text, 4, 10 + ((temp - scrollOffset) * font.getHeight()), Graphics.TOP | Graphics.LEFT);
          }
        }
        graphics.setColor(0);
      }
      needsRedraw = false;
    }
  }

  public void paintBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 96, 10);
    // Blanks the header band and the band below the text down to y 45. With font height 12 and
    // visibleLines 1, the band runs from y 34 and is 11 pixels tall.
    if ((10 + (font.getHeight() * (visibleLines + 1))) < 40)
    {
      graphics.fillRect(0, 10 + (font.getHeight() * (visibleLines + 1)),
          96,
          45 - (10 + (font.getHeight() * (visibleLines + 1))));
    } else
    {
      graphics.fillRect(0, 10 + (font.getHeight() * (visibleLines)),
          96,
          45 - (10 + (font.getHeight() * (visibleLines))));
    }
  }

  public static String wrapText(String text, Font textFont, int maxWidth)
  {
    String result = "";
    int lineWidth = 0; // current line width
    int lastSpace = -1; // char index of last space
    int lineStart = 0; // char index of line start
    for (int idx = 0; idx < text.length(); idx++)
    {
      char ch = text.charAt(idx);
      // check for existing line break
      if (ch == '\n')
      {
        result += text.substring(lineStart, idx);
        lineStart = idx;
        lineWidth = 0;
        if (idx == text.length() - 1)
        {
          result += "\n";
        }
      } else
      {
        lineWidth += textFont.charWidth(ch);
        // check for length
        if (lineWidth >= maxWidth)
        {
          if (lastSpace != -1) // is word wrap possible?
          {
            if (lineStart == lastSpace) // first word on line
            {
              result += text.substring(lineStart, idx);
              lastSpace = idx;
              lineStart = idx;
            } else
            {
              if (lastSpace < lineStart)
              {
                result += text.substring(lastSpace, lineStart);
              } else
              {
                result += text.substring(lineStart, lastSpace);
              }
              lastSpace++;
              lineStart = lastSpace;
              idx = lastSpace;
            }
            lineWidth = textFont.charWidth(text.charAt(idx));
          } else
          {
            result += text.substring(lineStart, idx);
            lineStart = idx;
            lineWidth = 0;
          }
          result += "\n";
        }
      }
      if (ch == ' ')
      {
        lastSpace = idx;
      }
    }
    return result;
  }

  static int countLines(String text)
  {
    int lines = 0;
    for (int idx = 0; idx < text.length(); idx++)
    {
      char singleChar = text.charAt(idx);
      if (singleChar == '\n')
      {
        lines++;
      }
    }
    return lines;
  }

  static String getLine(String text, int lineNo)
  {
    // collect the characters of the requested line
    String line = "";
    int count = 0;
    for (int idx = 0; idx < text.length(); idx++)
    {
      if (count == lineNo)
      {
        line += text.charAt(idx);
      }
      if (text.charAt(idx) == '\n')
      {
        count++; // increment to next line
      }
    }
    if (line.equals(""))
    {
      return null;
    }
    return line.trim();
  }


    public static boolean canAfford(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            // Rounds to nearest: rate 5 with progress 300 gives (1500 + 1000) / 2000 = 1. Columns
            // 0 to 9 are per-resource rates, column 10 a group row in resourceGroups and column 11 the
            // group rate; type must be at least 7.
            int cost = (upkeepRates[cell.type - 7][cell.level][resourceId] * cell.savedWork + 1000) / 2000;
            if (townHall.resources[resourceId] < cost) {
                return false;
            }
        }

        // Index of a group of three interchangeable resources, or negative if none is needed
        int group = upkeepRates[cell.type - 7][cell.level][10];
        if (group >= 0) {
            int cost = (upkeepRates[cell.type - 7][cell.level][11] * cell.savedWork + 1000) / 2000;
            return townHall.resources[resourceGroups[group][0]] + townHall.resources[resourceGroups[group][1]] + townHall.resources[resourceGroups[group][2]] >= cost;
        }
        return true;
    }

    public static void payCost(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            int cost = (upkeepRates[cell.type - 7][cell.level][resourceId] * cell.savedWork + 1000) / 2000;
            townHall.resources[resourceId] -= cost;
        }

        int group = upkeepRates[cell.type - 7][cell.level][10];
        if (group >= 0) {
            int cost = (upkeepRates[cell.type - 7][cell.level][11] * cell.savedWork + 1000) / 2000;
            // Take the group cost one unit at a time from randomly chosen members of the group
            while (cost > 0) {
                int member = randomInRange(0, 2);
                if (townHall.resources[resourceGroups[group][member]] > 0) {
                    --townHall.resources[resourceGroups[group][member]];
                    --cost;
                }
            }
        }
    }

    public void settleTurn(Cell cell) {
        if (cell.cycleElapsed > 0) {
            --cell.cycleElapsed;
        } else {
            cell.savedWork += cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed) * 100 / 1000;

            if (canAfford(cell)) {
                payCost(cell);
            } else {
                noticeWorkersLeft(cell);
                cell.workers = 0;
            }
            cell.cycleElapsed = 1000;
            cell.savedWork = 0;
            cell.cycleStart = 0;
        }
    }

    public void operateBuilding(Cell cell) {
        if (cell.workers != 0) {
            switch (cell.type) {
                case 7:
                case 9:
                case 10:
                case 14:
                case 19:
                    if (cell.firstUnit != null && cell.firstUnit.state == 1) {
                        if (hasInputs(cell) && cell.firstUnit.isReady()) {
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
            int cost = productionRates[cell.type - 7][cell.level][resourceId] * 5 * cell.workers / 100;
            if (cell.resources[resourceId] < cost) {
                return false;
            }
        }
        return true;
    }

    public void consumeInputs(Cell cell) {
        for (int resourceId = 10; --resourceId >= 0;) {
            int cost = productionRates[cell.type - 7][cell.level][resourceId] * 5 * cell.workers / 100;
            cell.resources[resourceId] -= cost;
            if (cell.resources[resourceId] < 0) {
                cell.resources[resourceId] = 0;
            }
        }
    }

    public void produceOutput(Cell cell) {
        int outputId = productionRates[cell.type - 7][cell.level][10];
        if (outputId != -1) {
            int cost = productionRates[cell.type - 7][cell.level][11] * 5 * cell.workers / 100;
            cell.resources[outputId] += cost;
            short cap = (short) caps[cell.type - 7][outputId][cell.level];
            if (cell.resources[outputId] > cap) {
                cell.resources[outputId] = cap;
            }
        }
    }

    /**
     * Picks a random tile on the map border, other than the cell's current slot.
     */
    private static int[] pickBorderCell(Cell cell) {
        int x, y;
        do {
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
        } while (cell != null && cell.col == x && cell.row == y);

        return new int[]{x, y};
    }

    public static Unit[] findGroup(Vector units, Cell cell) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Unit[] group = (Unit[]) units.elementAt(i);
                if (group[0].home == cell) {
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
                // Members past lootRounds switch to mode 5 after refresh, so refresh still sees
                // the requested animation.
                if (i >= Townsmen2.lootRounds && animation == 2 && positionX < 0) {
                    group[i].mode = 5;
                }
            }
        }
    }

    private static void spawnGroup(boolean isMilitia, Cell cell) {
        // At most one group per cell, and the start cost is charged before the group is built,
        // only when the cell has the 20 workers that one member needs.
        if (indexOfGroup(unitGroups, cell) < 0 && cell.workers >= 20 && beginTask(cell)) {
            int workerCount = cell.workers / 20;
            if (workerCount > 0) {
                int[] cellCoords = pickBorderCell(cell);
                int targetRow = cellCoords[0];
                int targetCol = cellCoords[1];
                Unit[] group = new Unit[workerCount];
                for (int j = 0; j < workerCount; j++) {
                    if (j == workerCount - 1) {
                        if (isMilitia) {
                            // pickBorderCell returns {x, y}, so the cells grid is indexed by y first.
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
                unitGroups.addElement(group);
            }
        }
    }

    public static int indexOfGroup(Vector units, Cell cell) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                if (((Unit[]) units.elementAt(i))[0].home == cell) {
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
                if (group[0].home == cell) {
                    for (int j = 0; j < group.length; j++) {
                        group[j].fadeTimer = 5;
                    }
                    units.removeElementAt(i);
                    return;
                }
            }
        }
    }

    public static int[] rollLoot(int tier) {
        int lootChance;
        Cell treasury;
        // Tier 11 gives one round; lootRounds ends as the number of rounds that produced loot.
        int rounds = tier - 11 + 1;
        lootRounds = rounds;
        int[] loot = new int[10];
        lootBonus = 0;
        treasury = findFirstCellOfType(16);
        if (treasury != null && Townsmen2.hasInputs(treasury)) {
            lootBonus = (treasury.workers - (treasury.savedWork / 100)) / 2;
        }
        for (int i = 0; i < rounds; i++) {
            lootChance = Townsmen2.randomInRange(0, 100);
            if (lootChance <= 40 + lootBonus) {
                int rolls = Townsmen2.randomInRange(0, 7 + lootBonus / 10);
                for (int j = 0; j < rolls; j++) {
                    int resource = Townsmen2.randomInRange(0, loot.length - 1);
                    if (resource == 9) {
                        loot[resource] += Townsmen2.randomInRange(1, 3) * 10;
                    } else {
                        loot[resource] += Townsmen2.randomInRange(1, 3);
                    }
                }
            } else {
                --lootRounds;
            }
        }
        return lootRounds > 0 ? loot : new int[10];
    }

    /**
     * Charges the cell's start cost; returns false when it cannot be afforded.
     */
    private static boolean beginTask(Cell cell) {
        cell.savedWork = (short) (100 * cell.workers);
        if (Townsmen2.canAfford(cell)) {
            Townsmen2.payCost(cell);
            return true;
        } else {
            return false;
        }
    }

    static int getLastStage() {
        return lastStage;
    }

    static boolean setStartupPending(boolean warWithAI) {
        startupPending = warWithAI;
        return warWithAI;
    }

    static int setLastStage(int storedValue) {
        lastStage = storedValue;
        return storedValue;
    }
}
