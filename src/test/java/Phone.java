import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Starts the suite the way MicroEmulator does (headless, record stores in memory) and presses
 * the phone's keys and commands. Each test class runs in a JVM of its own.
 */
class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits on the first splash screen. */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/townsmen2.jad", "Townsmen2"});
        waitFor(() -> current() instanceof RenderCanvas);
    }

    /** Starts the MIDlet and skips both splash screens with a key. */
    static void startToMenu() {
        start();
        release();
        waitFor(() -> title().equals("Town builder"));
    }

    static Displayable current() {
        return Townsmen2.instance == null ? null : Display.getDisplay(Townsmen2.instance).getCurrent();
    }

    static String title() {
        Displayable d = current();
        return d instanceof Screen && ((Screen) d).getTitle() != null ? ((Screen) d).getTitle() : "";
    }

    /** A key released on a waiting canvas (the splash screens). */
    static void release() {
        ((RenderCanvas) current()).keyReleased(53);
    }

    /** Picks the entry with this text in the current list. */
    static void choose(String entry) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                Townsmen2.instance.commandAction(List.SELECT_COMMAND, list);
                waitFor(() -> current() != list);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + title());
    }

    /** A command of the current screen, given by the id the item table packs into it. */
    static void command(int id, boolean back) {
        Displayable screen = current();
        Townsmen2.instance.commandAction(new Command("", back ? Command.BACK : Command.SCREEN, id), screen);
        waitFor(() -> current() != screen);
    }

    /** Picks New game, normal, the five settings, and waits for the map. */
    static void newNormalGame() {
        choose("New game");
        choose("Normal game");
        for (int i = 0; i < 5; i++) {
            choose("Medium");
        }
        waitForMap();
    }

    /** A normal game on the default settings, its frames run by the test; started once. */
    static void startGame() {
        if (Townsmen2.instance == null) {
            startToMenu();
            newNormalGame();
            holdFrames();
        }
    }

    /** Fills the town hall: every good to the amount, and the gold; no random events. */
    static void stock(int goods, int gold) {
        for (int r = 0; r < 9; r++) {
            Townsmen2.townHall.resources[r] = goods;
        }
        Townsmen2.townHall.resources[9] = gold;
        Townsmen2.eventTimer = Short.MAX_VALUE;
    }

    /** A grass cell. */
    static Cell grass() {
        return Townsmen2.findFirstCellOfType(0);
    }

    /** Builds the building of the build menu's item (6..18) on a grass cell, paid as a player pays. */
    static Cell build(int item) {
        Cell cell = grass();
        open(cell);
        pick(104);
        for (int i = 0; Townsmen2.popupSelection != item; i++) {
            assertTrue("no item " + item, i < 20);
            key(56);
            frame();
        }
        pick(114);
        pick(113);
        return cell;
    }

    /** Opens the cell's menu, as the cursor keys and 5 would. */
    static void open(Cell cell) {
        cursorTo(cell);
        key(53);
        frame();
    }

    /** Leaves the map through the in-game menu, saving first or not. */
    static void exitGame(boolean save) {
        key(RIGHT_SOFT);
        waitFor(() -> title().equals("Exit"));
        command(0x2425, false);
        command(save ? 24 : 8, !save);
        waitFor(() -> title().equals("Town builder"));
    }

    static void waitForMap() {
        // The loading screen is a canvas too, but without a running frame loop.
        waitFor(() -> Townsmen2.gameMode == 202 && current() instanceof RenderCanvas && ((RenderCanvas) current()).running
                && !Townsmen2.keysLocked);
    }

    /**
     * Stops the frame loop so that the test runs the ticks itself, the same calls the loop makes.
     */
    static RenderCanvas holdFrames() {
        RenderCanvas canvas = (RenderCanvas) current();
        canvas.running = false;
        sleep(300);
        return canvas;
    }

    static void key(int code) {
        RenderCanvas canvas = (RenderCanvas) current();
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** One frame: the update, then a paint into an off-screen 96x65 image. */
    static void frame() {
        Townsmen2.instance.runCityTick();
        if (screen == null) {
            screen = Image.createImage(96, 65).getGraphics();
        }
        Townsmen2.instance.paintScreen(screen);
    }

    private static Graphics screen;

    /**
     * In a cell menu: presses 6 until the toolbar cursor stands on the action, then 5. The first
     * entry steps back, so a later entry with the same action is preferred.
     */
    static void pick(int action) {
        int[] options = Townsmen2.popupOptions;
        int at = -1;
        for (int i = options.length - 1; i >= 0; i -= 2) {
            if (options[i] == action && (at < 0 || i > 1)) {
                at = i - 1;
            }
        }
        assertTrue("no action " + action + " in the menu", at >= 0);
        while (Townsmen2.menuCursor != at) {
            key(54);
            frame();
        }
        key(53);
        frame();
    }

    /** Moves the map cursor onto the cell, as the cursor keys would. */
    static void cursorTo(Cell cell) {
        Townsmen2.setCursor(cell.col, cell.row);
        frame();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** The first record of a record store, or null when the store does not exist. */
    static byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            assertTrue("timed out: mode " + Townsmen2.gameMode + " action " + Townsmen2.currentAction + " on " + current() + " locked " + Townsmen2.keysLocked,
                    System.currentTimeMillis() < end);
            sleep(20);
        }
    }
}
