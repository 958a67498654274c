import com.nokia.mid.ui.DeviceControl;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Townsmen2
        extends MIDlet implements CommandListener {

    private static int currentStage;
    private static Vector queue;
    private static Vector cache;
    private static int screenFlags;
    public static byte[] languageData;
    public static boolean actionRequested;
    private static RenderCanvas canvas;
    private static String alertTitle;
    private static String alertText;
    private static boolean startupPending;
    private static int lastStage;
    public static int gameMode;
    private static int previousMode;
    public static boolean[] options;
    private static Displayable currentDisplayable;
    private static List loadingList;
    private static Vector listActions;
    private static Form form;
    // Data tables, read in this order from the resource "a"
    static byte[][] table01;
    static byte[] levelRates;
    static byte[][][] table04;
    static byte[] table05;
    static byte[] table06;
    static short[][] table07;
    static byte[][][] table08;
    static byte[][] table09;
    static byte[][] table10;
    static short[][][] table11;
    static byte[][][] upgradeCosts;
    static byte[][] table13;
    static byte[][][] table14;
    static byte[] table15;
    static byte[][][] table16;
    static byte[] table17;
    static byte[] table18;
    static byte[] table19;
    static byte[] table20;
    static short[] table21;
    static short[] table22;
    static short[] scenarioTitleIds;
    static short[] scenarioTextIds;
    static byte[] table25;
    static byte[] table26;
    static byte[] table27;
    static byte[] table28;
    static byte[] table29;
    static byte[] table30;
    static short[] table31;
    static byte[] table32;
    static byte[] table33;
    InputStream dataStream = null;
    public static Image[] images = new Image[45];
    static Class resourceClass;
    static Townsmen2 instance;
    static boolean pendingSave = false;
    static boolean initialized = false;
    public static Font font;
    public int keyCode;
    public static long gameTime;
    public static boolean lateWarning;
    public static int cursorX3;
    public static int cashDisplay;
    public static Cell city;
    static byte[] gameSettings = new byte[6];
    static boolean advanced = false;
    static boolean levelEnded = false;
    static boolean dialogOpen = false;
    static byte scenario = 0;
    static boolean gameWon = false;
    public static byte menuCounter = 0;
    public static boolean loadingStarted = false;
    static String homepage;
    String scoreLabel;
    public static int mapWidth;
    public static int mapHeight;
    public static Cell[][] cells;
    public static int cursorX;
    public static int cursorY;
    static int[] currentAction = null;
    static int initState = 0;
    static int previousActionId = 0;
    static int citySelectIndex = 0;
    static int actionStep = 0;
    static boolean atFirstItem = false;
    static byte[] actionHistory = null;
    static byte scrollOffset = 0;
    public static int selectedCommand;
    static int bonusCount;
    static byte pendingEvent = -1;

    public Townsmen2() {
        try {
            // Tables are read one after another from the resource "a", so these calls must follow
            // the layout of that data. Adding, removing or reordering a read shifts every table
            // after it.
            dataStream = getClass().getResourceAsStream("a");
            table01 = readByteArray2D();
            levelRates = readByteArray();
            // this table is read but not kept
            readByteArray();
            table04 = readByteArray3D();
            table05 = readByteArray();
            table06 = readByteArray();
            table07 = readShortArray2D();
            table08 = readByteArray3D();
            table09 = readByteArray2D();
            table10 = readByteArray2D();
            table11 = readShortArray3D();
            upgradeCosts = readByteArray3D();
            table13 = readByteArray2D();
            table14 = readByteArray3D();
            table15 = readByteArray();
            table16 = readByteArray3D();
            table17 = readByteArray();
            table18 = readByteArray();
            table19 = readByteArray();
            table20 = readByteArray();
            table21 = readShortArray();
            table22 = readShortArray();
            scenarioTitleIds = readShortArray();
            scenarioTextIds = readShortArray();
            table25 = readByteArray();
            table26 = readByteArray();
            table27 = readByteArray();
            table28 = readByteArray();
            table29 = readByteArray();
            table30 = readByteArray();
            table31 = readShortArray();
            table32 = readByteArray();
            table33 = readByteArray();
        } catch (Exception ex) {
        } finally {
            // Any failure while reading ends loading quietly and leaves the remaining tables null.
            // The close has its own try because dataStream is null when the resource is missing.
            try {
                dataStream.close();
            } catch (Exception __ex) {
            }
        }
        resourceClass = getClass();
        instance = this;
        System.out.println("Compiled on 11/09/04 15:05:39");
        ensureLanguage();
        currentStage = -1;
        gameMode = 200;
        cache = new Vector();
        queue = new Vector();
        // Seven on/off options come from store 1. closeScreen writes them back to the same store
        // when the options list, stage 6, closes.
        options = loadBooleans(1, 7);
        // The light call is wrapped so a device that rejects it still finishes startup.
        try {
            DeviceControl.setLights(0, 0);
        } catch (Exception ex) {
        }
        preloadSounds();
        // Uses the system face, plain style and small size.
        font = Font.getFont(0, 0, 8);
        // Defaults for the settings chosen on stages 34 and 19 to 22. openScreen rebuilds the
        // array with the same two values if it is null.
        gameSettings[0] = 2;
        gameSettings[4] = 2;
        initEffects();
        homepage = "site.example";
        scoreLabel = getString(37);
    }

    public static void ensureLanguage() {
        if (languageData == null) {
            loadLanguage("en");
        }
    }

    /**
     * Builds the displayable for currentStage, runs per-stage setup and shows it, under an alert
     * when both alert strings are set. A pending startup replaces the stage with 13, and the
     * startup thread is started only after that screen is current.
     */
    private static void openScreen() {
        Object obj = null;
        Thread startupthread = null;

        if (startupPending) {
            startupthread = new StartupThread();
            currentStage = 13;
            loadingStarted = true;
            obj = createDisplayable(currentStage);
            ((RenderCanvas) (obj)).start2(false, true);
        } else if (currentStage != 11) {
            obj = createDisplayable(currentStage);
        }
        switch (currentStage) {
        case 1:
            try {
                images[38] = Image.createImage("/icon38.png");
            } catch (Exception exception1) {
            }
            ((RenderCanvas) (obj)).start2(true, true);
            break;

        case 2:
            try {
                images[39] = Image.createImage("/icon39.png");
            } catch (Exception exception2) {
            }
            playSound(0);
            ((RenderCanvas) (obj)).start2(true, true);
            break;

        case 4: // '\004'
            menuCounter = 0;
            homepage = null;
            if (cache != null)
                cache.removeAllElements();
            loadFlags();
            break;

        case 5: // '\005'
            int ai[] = loadHighScore();
            String s1 = (new StringBuffer()).append(" ").append(getString(163)).append(": \n  ").append(ai[0]).append("\n\n ").append(getString(37)).append(": \n  ").append(ai[1]).toString();
            form.append(s1);
            break;

        case 6: // '\006'
            loadingList.setSelectedFlags(options);
            break;

        case 8: // '\b'
            // Characters 6 and 7 of the build stamp are the two digits after the second slash,
            // which give the year after "20".
            char ac[] = "11/09/04 15:05:39".toCharArray();
            StringItem stringitem = new StringItem(null, "(c) 20" +
                                                          ac[6] +
                                                          ac[7] +
                                                          " " +
                                                          getString(203) +
                                                          "\n" +
                                                          instance.getAppProperty("MIDlet-Version"));
            form.set(0, stringitem);
            break;

        case 11: // '\013'
            enterGameScreen();
            obj = canvas;
            playSound(1);
            break;

        // Each settings stage shows gameSettings at its own index: 34 uses 0, 19 uses 1, 20 uses
        // 2, 21 uses 3 and 22 uses 4. handleCommand uses the same mapping when a choice is made.
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 34: // '"'
            int index = 0;
            switch (currentStage) {
            case 19: // '\023'
                index = 1;
                break;

            case 20: // '\024'
                index = 2;
                break;

            case 21: // '\025'
                index = 3;
                break;

            case 22: // '\026'
                index = 4;
                break;

            case 34: // '"'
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

        case 29: // '\035'
            form.delete(0);
            form.append((new StringBuffer()).append(getString(60)).append("\n\n").append(getString(112)).append(": ").append(getString(177)).append("\n").append(getString(114)).append(": ").append(getString(178)).append("\n").append(getString(107)).append(", ").append(getString(110)).append(": ").append(getString(179)).append("\n").append(getString(104)).append(", ").append(getString(116)).append(": ").append(getString(174)).append("\n").append(getString(109)).append(": ").append(getString(180)).append("\n").append(getString(111)).append(": ").append(getString(181)).append("\n").append(getString(115)).append(": ").append(getString(176)).append("\n").append(getString(117)).append(": ").append(getString(175)).append("\n").append(getString(121)).append(", ").append(getString(113)).append(": ").append(getString(173)).append("\n").append(getString(108)).append(": ").append(getString(157)).append(" / ").append(getString(188)).append("\n").append(getString(119)).append(": ").append(getString(80)).append("\n").append(getString(118)).append(": ").append(getString(24)).append(" / ").append(getString(14)).append("\n").append(getString(122)).append(": ").append(getString(159)).toString());
            break;

        case 30: // '\036'
            form.append((new StringBuffer()).append(getString(14)).append(":\n").append(getString(15)).append("\n\n").append(getString(24)).append(":\n").append(getString(25)).append("\n\n").append(getString(16)).append(":\n").append(getString(17)).append("\n\n").append(getString(10)).append(":\n").append(getString(11)).append("\n\n").append(getString(20)).append(":\n").append(getString(21)).append("\n\n").append(getString(22)).append(":\n").append(getString(23)).append("\n\n").append(getString(32)).append(":\n").append(getString(33)).append("\n\n").append(getString(30)).append(":\n").append(getString(31)).append("\n\n").append(getString(12)).append(":\n").append(getString(13)).append("\n\n").append(getString(8)).append(":\n").append(getString(9)).append("\n\n").append(getString(28)).append(":\n").append(getString(29)).append("\n\n").append(getString(18)).append(":\n").append(getString(19)).append("\n\n").append(getString(26)).append(":\n").append(getString(27)).toString());
            break;

        case 33: // '!'
            loadFlags();
            // Adds one entry per scenario, gameSettings[5] + 1 in all. Each maps to action 23,
            // which takes the list index as the scenario number.
            int count = gameSettings[5] + 1;
            for (int k = 0; k < count; k++) {
                loadingList.append((new StringBuffer()).append(getString(128)).append(" ").append(k + 1).toString(), null);
                listActions.addElement(new Integer(23));
            }
            break;

        default:
            break;
        }
        if (obj != null) {
            // When the high nibble of screenFlags is 1, the list restores the index saved for this
            // stage, clamped to the last entry. A saved 5 on a 3-entry list selects 2.
            if (obj instanceof List && (screenFlags >> 4 & 0xf) == 1 && ((List) obj).size() > 0) {
                int l = getValue(currentStage);
                if (l >= ((List) obj).size())
                    l = ((List) obj).size() - 1;
                try {
                    ((List) obj).setSelectedIndex(l, true);
                } catch (Exception exception) {
                }
            }
            if (alertTitle != null && alertText != null) {
                Alert alert = new Alert(alertTitle);
                alert.setString(alertText);
                // -2 is Alert.FOREVER, so the alert stays until dismissed and the screen appears
                // after it.
                alert.setTimeout(-2);
                Display.getDisplay(instance).setCurrent(alert, (Displayable) obj);
            } else {
                Display.getDisplay(instance).setCurrent((Displayable) obj);
            }
            currentDisplayable = (Displayable) obj;
        }
        if (startupthread != null)
            startupthread.start();
    }

    /**
     * Undoes openScreen for the stage being left. The stage part runs first because stage 6 still
     * needs loadingList to read the options before the list is dropped below.
     */
    private static void closeScreen() {
        switch (currentStage) {
        case 1: // '\001'
            images[38] = null;
            break;

        case 2: // '\002'
            images[39] = null;
            break;

        case 6: // '\006'
            loadingList.getSelectedFlags(options);
            try {
                DeviceControl.setLights(0, 0);
            } catch (Exception exception1) {
            }
            // With option 0 off, sounds already playing are stopped at once.
            if (!options[0]) {
                stopAllSounds();
            }
            saveBooleans(options, 1);
            break;

        case 11: // '\013'
            onReset();
            ensureLanguage();
            playBackground(1);
            stopSound(1);
            break;

        default:
            break;
        }
        // The low nibble of screenFlags is 1 when the stage used form and 2 when it used
        // loadingList. A list with high nibble 1 has its selection stored for the next visit.
        switch (screenFlags & 0xf) {
        case 1: // '\001'
            form = null;
            break;

        case 2: // '\002'
            if ((screenFlags >> 4 & 0xf) == 1)
                storeValue(currentStage, loadingList.getSelectedIndex());
            loadingList = null;
            listActions = null;
            break;

        default:
            break;
        }
    }

    /**
     * Command word layout: the low 10 bits are the id. Bit 0x400 pushes the current stage before
     * switching, and bit 0x800 shows a screen instead. For example, 0x400 | 19 remembers the stage
     * and goes to 19.
     */
    public void handleCommand(int i, boolean flag) {
        // 0x400: remember the current stage and go to another one
        if ((i & 0x400) != 0) {
            pushState(currentStage);
            changeStage(i & 0x3ff);
            return;
        }
        // 0x800: show a screen by id
        if ((i & 0x800) != 0) {
            showScreen(i & 0x3ff);
            return;
        }
        // 6: back to the remembered stage
        if ((i & 0x3ff) == 6) {
            // Clearing the high nibble stops closeScreen from storing the selection again over the
            // 0 just written.
            storeValue(currentStage, 0);
            screenFlags &= ~0xf0;
            changeStage(popState());
            return;
        }
        switch (i & 0x3ff) {
        case 1: // '\001'
            destroyApp(true);
            return;

        case 2: // '\002'
            changeStageWithFlag(11, true);
            return;

        case 7: // '\007'
            int ai1[] = new int[2];
            ai1[0] = 0;
            ai1[1] = 0;
            saveHighScore(ai1);
            changeStage(5);
            return;

        case 8: // '\b'
            break;

        // Slot 3 holds the normal game and slot 4 the advanced one. An existing save leads to its
        // menu; otherwise the player goes straight to new-game setup.
        case 13: // '\r'
            if (storeExists(3))
                changeStage(18);
            else
                changeStage(34);
            return;

        case 14: // '\016'
            if (storeExists(4)) {
                changeStage(32);
                return;
            }
            changeStage(33);
            return;

        case 15: // '\017'
            advanced = false;
            dialogOpen = true;
            cells = loadMap(gameSettings);
            cursorX3 = 0;
            canvas = null;
            changeStageWithFlag(11, true);
            return;

        case 16: // '\020'
            advanced = false;
            dialogOpen = true;
            pendingSave = true;
            canvas = null;
            changeStageWithFlag(11, true);
            return;

        case 19: // '\023'
            advanced = true;
            dialogOpen = true;
            initialized = true;
            canvas = null;
            changeStageWithFlag(11, true);
            return;

        case 23: // '\027'
            advanced = true;
            dialogOpen = true;
            scenario = (byte) loadingList.getSelectedIndex();
            cursorX3 = 0;
            try {
                loadLevel(scenario);
            } catch (Exception exception2) {
            }
            canvas = null;
            changeStageWithFlag(11, true);
            return;

        // Saves to the slot matching the mode, then falls through to the shared exit below.
        case 24: // '\030'
            if (advanced)
                saveGame(4);
            else
                saveGame(3);
            break;

        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
            // The chosen value is the id minus 26, so 0 to 2. Stages chain 34, 19, 20, 21, 22;
            // after 22, command 15 starts the game with the gathered settings.
            int j = 0;
            int k = 0;

            switch (currentStage) {
            case 19: // '\023'
                k = 20;
                j = 1;
                break;

            case 20: // '\024'
                k = 21;
                j = 2;
                break;

            case 21: // '\025'
                k = 22;
                j = 3;
                break;

            case 22: // '\026'
                k = 15;
                j = 4;
                break;

            case 34: // '"'
                k = 19;
                j = 0;
                break;

            default:
                break;
            }
            gameSettings[j] = (byte) ((i & 0x3ff) - 26);
            if (gameSettings != null)
                showSelectionMenu();
            if (k != 15) {
                changeStage(k);
                return;
            }
            handleCommand(k, false);
            return;

        case 29: // '\035'
            if (gameMode != 203)
                playSound(1);
            changeStage(11);
            return;

        case 37: // '%'
            deleteStore(3);
            changeStage(34);
            return;

        case 38: // '&'
            deleteStore(4);
            changeStage(33);
            return;

        default:
            return;
        }
        // Reached only from commands 8 and 24. Stops the game canvas, drops images and returns to
        // stage 4.
        unloadImages();
        canvas.repaintOn = false;
        canvas.running = false;
        canvas = null;
        changeStage(4);
    }

    /**
     * Entry work for the gameMode just set.
     */
    private static void resetScreenState() {
        switch (gameMode) {
        case 201: // '\311'
            resetGame();
            // The normal save is loaded only once. initialized also loads the advanced save and
            // adds the bonus and cash lines to the intro, then is cleared so they appear only this
            // time.
            if (pendingSave) {
                loadGame(3);
                pendingSave = false;
            }
            if (initialized)
                loadGame(4);
            gameTime = System.currentTimeMillis();
            // With an advanced intro the mode stays at 201 here; otherwise play starts at once in
            // 202.
            if (dialogOpen && advanced) {
                if (initialized) {
                    showMessage((new StringBuffer()).append(getString(scenarioTitleIds[scenario])).append("\n\n").append(getString(scenarioTextIds[scenario])).append("\n\n").append(getString(206)).append(": ").append(bonusCount).append("\n").append(getString(187)).append(": ").append(cashDisplay).toString(), false);
                } else {
                    showMessage((new StringBuffer()).append(getString(scenarioTitleIds[scenario])).append("\n\n").append(getString(scenarioTextIds[scenario])).toString(), false);
                }
                initialized = false;
                break;
            }
            setMode(202);
            break;

        case 202: // 'Ê'
            // Coming back from 204 keeps the world, units, particles and images as they were.
            if (previousMode != 204) {
                initWorld();
                resetUnits();
                initParticles();
                loadImages();
            }
            if (dialogOpen) {
                if (advanced && levelEnded) {
                    saveGame(4);
                    levelEnded = false;
                }
                dialogOpen = false;
                // Language data is dropped during play. exitState and closeScreen reload it
                // through ensureLanguage, which falls back to English.
                languageData = null;
            }
            clearPendingSound();
            break;

        case 203: // '\313'
            // Holds up to five states for stepping back with the -7 key in onKeyPressed.
            actionHistory = new byte[5];
            scrollOffset = 0;
            initState = 0;
            actionStep = 0;
            initStartingUnits();
            break;

        case 206: // '\316'
            // Scenarios 0 to 6 use one victory sound and later scenarios another.
            if (scenario < 7)
                playSound(4);
            else
                playSound(6);
            gameWon = true;
            runAction(140);
            break;

        case 207: // 'Ï'
            playSound(5);
            gameWon = false;
            runAction(140);
            break;

        default:
            break;
        }
    }

    private static void exitState() {
        switch (gameMode) {
        case 202: // 'Ê'
            onReset();
            ensureLanguage();
            break;

        case 203: // '\313'
            onEnter();
            break;

        case 204: // '\314'
            clearPendingSound();
            break;

        default:
            break;
        }
    }

    /**
     * Per-tick update. Only stage 11 does any work here, and what it does depends on gameMode.
     */
    public void runCityTick() {
        switch (currentStage) {
        case 11: // '\013'
            switch (gameMode) {

            case 202: // 'Ê'
                // Resource 9 is capped at 99999 on every tick, in mode 202 and in mode 203.
                if (city.resources[9] > 99999)
                    city.resources[9] = 99999;
                if (actionRequested) {
                    actionRequested = false;
                    runAction(141);
                    return;
                }

                updateEffectGroups();
                advanceTurn();

                Cell cell = findFirstCellOfType(15);
                // Resource 9 must cover the scaled cost before the cell's progress is banked and
                // restarted. A cost of 40 at a level rate of 10 needs 40 * 10 / 20 = 20.
                if (cell != null && upgradeCosts[cell.type - 7][cell.level][9] *
                            levelRates[cell.level] / 20 <=
                        city.resources[9]) {
                    // Adds the unfinished share at the old rate before the rate changes, truncated
                    // by integer division. Rate 5, elapsed 200 and reserved 300 give 5 * 500 * 100
                    // / 1000 = 250. Setting elapsed to 1000 - reserved then makes that share 0
                    // until elapsed moves again.
                    cell.total +=
                            cell.rate *
                            (1000 - cell.elapsed - cell.reserved) * 100 /
                            1000;
                    cell.rate = levelRates[cell.level];
                    cell.elapsed = (short) (1000 - cell.reserved);
                }

                tickEvents();

                if (options[6])
                    tickAutoSave();
                processCommand();
                if (options[3]) {
                    // The flag is set only when 0 to 3000 ms have passed since gameTime, both ends
                    // excluded; a clock that went back gives false. With option 3 off, the flag
                    // keeps its last value.
                    long l = System.currentTimeMillis() - gameTime;
                    if (l > 0L && l < 3000L)
                        lateWarning = true;
                    else
                        lateWarning = false;
                }
                // -1 means no event. Event 0 switches to mode 205, while 1 and 2 are only cleared.
                switch (pendingEvent) {
                case 0: // '\0'
                    setMode(205);
                    pendingEvent = -1;
                    break;

                case 1: // '\001'
                    pendingEvent = -1;
                    break;

                case 2: // '\002'
                    pendingEvent = -1;
                    break;

                default:
                    break;
                }
                // Checked after the event, so mode 206 or 207 is set last. A state of 2 wins, 1
                // loses, and anything else keeps playing.
                int i = getVictoryState();
                if (i == 2) {
                    setMode(206);
                    break;
                }
                if (i == 1)
                    setMode(207);
                break;

            case 203: // '\313'
                if (city.resources[9] > 99999)
                    city.resources[9] = 99999;
                if (actionRequested)
                    actionRequested = false;

                // Key input is read in this mode only for action 17 with selection 111.
                if (previousActionId == 17 && citySelectIndex == 111)
                    updateKeyInput();
                handleMenuNavigation();
                break;

            case 204: // '\314'
                // In mode 204 only key 48 returns to the earlier mode, and every key is consumed.
                if (keyCode == 48)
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

    public void onKeyPressed(int i) {
        switch (currentStage) {
        case 11: // '\013'
            // -7 is handled at once. In mode 203 it finishes at action 100 or steps back one
            // level; in other modes it leaves for stage 12. Other keys wait in keyCode for the
            // next tick.
            if (i == -7) {
                if (gameMode == 203) {
                    if (currentAction[1] == 100) {
                        finishAction();
                    } else {
                        atFirstItem = true;
                        previousActionId = citySelectIndex;
                        // scrollOffset never goes below 0, so at the top the first history entry
                        // is reused.
                        if (scrollOffset > 0)
                            scrollOffset--;
                        initState = actionHistory[scrollOffset];
                        runAction(currentAction[1]);
                    }
                } else {
                    canvas.repaintOn = false;
                    changeStage(12);
                }
                return;
            }
            switch (gameMode) {
            default:
                keyCode = i;
                return;
            }

        default:
            break;
        }
    }

    public void onKeyReleased(int i) {
    }

    /**
     * Odd rows sit half a cell right of even rows. From an odd row the cells above are x and x +
     * 1, and from an even row they are x - 1 and x. Keys 2 and 8 move two rows at a time to keep
     * the same column.
     */
    public void moveCursor() {
        switch (keyCode) {
        case -2:
        case 56: // '8'
            // The mapHeight - 2 bound keeps y inside the map. With mapHeight 10, y 7 moves to 9
            // but y 8 stays.
            if (cursorY < mapHeight - 2)
                cursorY += 2;
            break;

        case -1:
        case 50: // '2'
            if (cursorY > 1)
                cursorY -= 2;
            break;

        case 49: // '1'
            if ((cursorY & 1) > 0) {
                if (cursorY > 0)
                    cursorY--;
            } else if (cursorX > 0 && cursorY > 0) {
                cursorX--;
                cursorY--;
            }
            break;

        case 51: // '3'
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        // Keys 4 and 6 step up on odd rows and down on even rows, so two presses move one cell
        // sideways. Pressing 4 from (x, odd y) goes to (x, y - 1), then to (x - 1, y).
        case 52: // '4'
            if ((cursorY & 1) > 0) {
                if (cursorY > 0)
                    cursorY--;
            } else if (cursorX > 0 && cursorY < mapHeight - 1) {
                cursorX--;
                cursorY++;
            }
            break;

        case 54: // '6'
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        case 55: // '7'
            if ((cursorY & 1) > 0) {
                if (cursorY < mapHeight - 1)
                    cursorY++;
            } else if (cursorX > 0 && cursorY < mapHeight - 1) {
                cursorX--;
                cursorY++;
            }
            break;

        case 57: // '9'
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
     * Same row layout as moveCursor, but keys 4 and 6 move straight along the row.
     */
    public void moveCursorAlt() {
        switch (keyCode) {
        case -2:
        case 56: // '8'
            if (cursorY < mapHeight - 2)
                cursorY += 2;
            break;

        case -1:
        case 50: // '2'
            if (cursorY > 1)
                cursorY -= 2;
            break;

        case 49: // '1'
            if ((cursorY & 1) == 0) {
                if (cursorX > 0 && cursorY > 0) {
                    cursorX--;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        case 51: // '3'
            if ((cursorY & 1) > 0) {
                if (cursorX < mapWidth - 1 && cursorY > 0) {
                    cursorX++;
                    cursorY--;
                }
            } else if (cursorY > 0) {
                cursorY--;
            }
            break;

        case 52: // '4'
            if (cursorX > 0)
                cursorX--;
            break;

        case 54: // '6'
            if (cursorX < mapWidth - 1)
                cursorX++;
            break;

        case 55: // '7'
            if ((cursorY & 1) == 0) {
                if (cursorX > 0 && cursorY < mapHeight - 1) {
                    cursorX--;
                    cursorY++;
                }
            } else if (cursorY < mapHeight - 1) {
                cursorY++;
            }
            break;

        case 57: // '9'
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

}
