import com.nokia.mid.ui.DeviceControl;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {
  private static int alertId;
  private static Vector eventQueue;
  private static Vector cachedItems;
  private static int cursor;
  public static byte[] saveData;
  public static boolean paused;
  private static RenderCanvas activeScreen;
  private static String statusText;
  public static int currentScreen;
  public static boolean[] flags2;
  private static Form form;
  static byte[][] cityTiles;
  static byte[][][] caps;
  public static Image[] images = new Image[45];
  static byte[] frameTypes = new byte[35];
  static short[] spriteX = new short[35];
  static short[] spriteY = new short[35];
  static Townsmen2 instance;
  public static Font font;
  public int keyCode;
  public static int cursorX3;
  public static int year;
  public static Cell player;
  static byte[] flags = new byte[6];

  static boolean advanced = false;
  static boolean levelEnded = false;
  static boolean dialogOpen = false;
  static byte dialogType = 0;
  static boolean canAdvance = false;
  static boolean musicPending = false;

  public static byte difficulty = 0;
  public static boolean gameStarted = false;
  static String message;
  boolean[] optionFlags = new boolean[4];
  boolean[] pressedB = new boolean[6];
  private static short[][] effectGroups;
  private static short[][] mapCosts;
  public static int mapWidth;
  public static int mapHeight;
  public static Cell[][] cells;
  public static int cursorX;
  public static int cursorY;
  static int autoSaveTimer = 0;
  static int actionType = 0;
  static int[] eventArgs = null;
  static int menuCursor = 0;
  static int actionCode = 0;
  static int buildCost = 0;
  static int fightCount = 0;
  static boolean atFirstItem = false;
  static byte[] menuHistory = null;
  static byte historyDepth = 0;
  public static int[][] slots = new int[3][8];
  public static Cell[] cityEntries = new Cell[8];
  public static int selectedIndex;
  static int[] bonusItems;
  static int bonusCount;
  static Vector activeTasks = new Vector(1);

  /**
   * Cursor movement is applied before the key is handled, so the actions below use the cell under
   * the moved cursor.
   */
  public void processCommand() {
    if (flags2[5]) {
      moveCursorAlt();
    } else {
      moveCursor();
    }
    switch (keyCode) {
      case -6:
        selectedIndex = -1;
        // Pending notices are shown one per press, lowest slot row first. Clearing [1] lets the
        // next press reach the next notice, and only when none is pending does the key act like 53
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
          if (currentScreen != 203) {
            setMode(203);

          }
          // [2] is shown one-based, so 0 appears as "1", and [7] is a string id. selectedIndex
          // stays set for finishAction, which moves the cursor to cityEntries[selectedIndex] when
          // actionType is 11.
          showMessage(getString(37) + " " + (slots[selectedIndex][2] + 1) + "\n\n" + getString(slots[selectedIndex][7]), true);
          break;
        }
        actionCode = 0;
        runAction(cells[cursorY][cursorX].cellType);
        break;

      case 42:
        runAction(139);
        break;

      case 48:
        paused = true;
        break;

      case 53:
        actionCode = 0;
        runAction(cells[cursorY][cursorX].cellType);
        break;

      case 35:
        // This toggles. From anywhere else the cursor jumps to the first type-15 cell; on a
        // type-15 cell, or when none exists, it jumps to the player.
        Cell c = findFirstCellOfType(15);
        if (c != null && cells[cursorY][cursorX].cellType != 15) {
          setCursor(c.x, c.y);
          break;
        }
        setCursor(player.x, player.y);
        break;
    }


    onCursorMoved();
    keyCode = 0;
  }

  // Follows two secret digit sequences: one unlocks every level, the other fills stock slot 9.
  public void updateKeyInput() {
    // Two chains run side by side. optionFlags[0..3] advance on keys 48, 56, 49 and 53, and fire
    // on 54. pressedB[0..5] advance on 48, 56, 54, 57, 54 and 52, and fire on 51. Most keys clear
    // whichever chain they do not advance, but 54 leaves optionFlags alone unless it completes it.
    switch (keyCode) {
      case 48:
        for (int i = 0; i < this.optionFlags.length; i++) {
          this.optionFlags[i] = false;
        }
        for (int j = 0; j < this.pressedB.length; j++) {
          this.pressedB[j] = false;
        }
        this.optionFlags[0] = true;
        this.pressedB[0] = true;

        this.keyCode = 0;
        return;

      case 49:
        if (!this.optionFlags[1]) {
          for (int i = 0; i < this.optionFlags.length; i++) {
            this.optionFlags[i] = false;
          }
        } else {

          this.optionFlags[2] = true;
          this.keyCode = 0;
        }

        for (int j = 0; j < this.pressedB.length; j++) {
          this.pressedB[j] = false;
        }
        return;

      case 51:
        if (this.pressedB[5]) {
          player.stock[9] = 99999;

          if (flags2[2]) {
            try {
              // Exceptions are ignored so a failing vibration call does not abort the sequence.
              DeviceControl.startVibra(50, 150L);
            } catch (Exception exception) {}
          }

          for (int j = 0; j < this.pressedB.length; j++) {
            this.pressedB[j] = false;
          }
        }


        for (int i = 0; i < this.optionFlags.length; i++) {
          this.optionFlags[i] = false;
        }
        return;

      case 52:
        if (!this.pressedB[4]) {
          for (int j = 0; j < this.pressedB.length; j++) {
            this.pressedB[j] = false;
          }
        } else {

          this.pressedB[5] = true;
          this.keyCode = 0;
        }

        for (int i = 0; i < this.optionFlags.length; i++) {
          this.optionFlags[i] = false;
        }
        return;

      case 53:
        if (!this.optionFlags[2]) {
          for (int i = 0; i < this.optionFlags.length; i++) {
            this.optionFlags[i] = false;
          }
        } else {

          this.optionFlags[3] = true;
          this.keyCode = 0;
        }

        for (int j = 0; j < this.pressedB.length; j++) {
          this.pressedB[j] = false;
        }
        return;

      case 54:
        if (this.optionFlags[3]) {

          // 7 is the highest value finishAction ever stores in flags[5], since it advances
          // dialogType only while it is below 7. This unlocks the whole range at once.
          flags[5] = 7;
          showSelectionMenu();

          if (flags2[2]) {
            try {
              DeviceControl.startVibra(50, 150L);
            } catch (Exception exception) {}
          }

          for (int i = 0; i < this.optionFlags.length; i++) {
            this.optionFlags[i] = false;
          }
        }

        // pressedB[3] is tested before pressedB[1] because 54 is both the third and the fifth
        // step, and earlier flags stay set. Testing [1] first would set [2] again and never reach
        // [4].
        if (this.pressedB[3]) {
          this.pressedB[4] = true;
          this.keyCode = 0;
        } else if (this.pressedB[1]) {
          this.pressedB[2] = true;
          this.keyCode = 0;
        } else {
          for (int i = 0; i < this.pressedB.length; i++) {
            this.pressedB[i] = false;
          }
        }
        return;


      case 56:
        if (!this.optionFlags[0]) {
          for (int i = 0; i < this.optionFlags.length; i++) {
            this.optionFlags[i] = false;
          }
        } else {

          this.optionFlags[1] = true;
          this.keyCode = 0;
        }

        if (this.pressedB[0]) {
          this.pressedB[1] = true;
          this.keyCode = 0;
        } else {
          for (int i = 0; i < this.pressedB.length; i++) {
            this.pressedB[i] = false;
          }
        }
        return;

      case 57:
        if (!this.pressedB[2]) {
          for (int j = 0; j < this.pressedB.length; j++) {
            this.pressedB[j] = false;
          }
        } else {

          this.pressedB[3] = true;
          this.keyCode = 0;
        }

        for (int i = 0; i < this.optionFlags.length; i++) {
          this.optionFlags[i] = false;
        }
        return;
    }


    // Every case returns, so only keys no case handles get here, and they clear both chains. A
    // zero keyCode keeps the progress.
    if (this.keyCode != 0) {
      for (int i = 0; i < this.optionFlags.length; i++) {
        this.optionFlags[i] = false;
      }
      for (int j = 0; j < this.pressedB.length; j++) {
        this.pressedB[j] = false;
      }
    }
  }


  /**
   * eventArgs holds pairs with the action id at the odd index. menuCursor always points at the
   * even index of a pair, so it moves in steps of 2 and wraps at both ends, and at least one pair
   * must be present.
   */
  public void handleMenuNavigation() {
    switch (this.keyCode) {
      case -1:
      case 50:
        // Up runs the entry whose id is 107 and down the one with 106, if present; otherwise
        // nothing runs.
        for (int i = 0; i < eventArgs.length; i += 2) {

          if (eventArgs[i + 1] == 107) {
            runAction(eventArgs[i + 1]);
            break;
          }
        }
        break;
      case -2:
      case 56:
        for (int j = 0; j < eventArgs.length; j += 2) {
          if (eventArgs[j + 1] == 106) {
            runAction(eventArgs[j + 1]);
            break;
          }
        }
        break;
      case -6:
      case 53:
        this.keyCode = 0;
        if (menuCursor == 0) {
          atFirstItem = true;
        } else {
          atFirstItem = false;
        }
        if (eventArgs[menuCursor + 1] == 100) {
          finishAction();
          break;
        }
        if (eventArgs[menuCursor + 1] == 107 || eventArgs[menuCursor + 1] == 106) {
          runAction(eventArgs[menuCursor + 1]);
          break;
        }
        // Picking a non-first entry that differs from the cell's own type descends: the position
        // is pushed on menuHistory and the cursor restarts at 0. Any other pick goes back up and
        // restores the cursor from the stack; at depth 0 it reads menuHistory[0].
        if (!atFirstItem && eventArgs[menuCursor + 1] != cells[cursorY][cursorX].cellType) {
          actionCode = buildCost;
          runAction(eventArgs[menuCursor + 1]);
          this.menuHistory[historyDepth] = (byte)menuCursor;
          historyDepth = (byte)(historyDepth + 1);
          menuCursor = 0;
          break;
        }
        actionCode = buildCost;
        runAction(eventArgs[menuCursor + 1]);
        if (historyDepth > 0) {
          historyDepth = (byte)(historyDepth - 1);
        }
        menuCursor = this.menuHistory[historyDepth];
        break;

      case 52:
        if (menuCursor <= 0) {
          menuCursor = eventArgs.length - 2;
          break;
        }
        menuCursor -= 2;
        break;
      case 54:
        if (menuCursor >= eventArgs.length - 2) {
          menuCursor = 0;
          break;
        }
        menuCursor += 2;
        break;
      // These keys close the menu only when buildCost is 141 or 139; processCommand opens action
      // 139 with key 42.
      case 48:
        if (buildCost == 141) setMode(202);
        break;
      case 42:
        if (buildCost == 139) setMode(202);
    }

    this.keyCode = 0;
  }

  private static void clearPendingSound() {
    if (musicPending) {
      playSound(1);
    }
    musicPending = false;
  }

  public static void enterGameScreen() {
    // 65 is the screen height used in paintScreen. With dataTable[107] = 15 and font height 10
    // this gives (65 - 15 - 20) / 10 = 3, by integer division.
    fightCount = (65 - dataTable[107] - 20) / font.getHeight();
    if (activeScreen == null) {
      musicPending = false;
      difficulty = 0;
      // Only the first call builds the canvas and enters mode 201. Later calls resume it, and from
      // mode 202 they drop saveData and reload state and images.
      activeScreen = (RenderCanvas)createDisplayable(alertId);
      activeScreen.start2(true, true);
      setMode(201);
    } else {
      activeScreen.repaintOn = true;
      if (currentScreen == 202) {
        saveData = null;
        init();
        initDefaultStates();
        loadImages();
      }
    }
    paused = false;
  }



  /**
   * buildCost picks the outcome: 140 ends the level, 137 pays out bonusItems, and anything else
   * returns to mode 202. actionCode and buildCost are cleared on every path.
   */
  public static void finishAction() {
    if (buildCost == 140) {
      unloadImages();

      activeScreen.repaintOn = false;
      activeScreen.running = false;
      activeScreen = null;

      // Levels stop at 7 because dialogType advances only from below 7. loadLevel failures are
      // swallowed so the stage change still happens, and flags[5] only ever rises here.
      if (canAdvance && dialogType < 7) {
        advanced = true;
        dialogOpen = true;
        dialogType++;
        cursorX3 = 0;
        try {
          loadLevel(dialogType);
        } catch (Exception e) {}
        if (flags[5] < dialogType) {
          flags[5] = dialogType;
          showSelectionMenu();
        }
        activeScreen = null;
        levelEnded = true;
        changeStageWithFlag(11, true);
      } else {
        changeStage(4);
      }
    } else if (buildCost == 137) {
      // bonusCount rises by at most one per payout, however many items are positive.
      for (int i = 0; i < bonusItems.length; i++) {
        if (bonusItems[i] > 0) {
          bonusCount++;
          break;
        }
      }
      // bonusItems must be at least as long as player.stock. Slot 9 is added without a cap, and
      // the other slots are clipped to caps[10][i][region]. With cap 50, stock 40 and bonus 25,
      // capacity is 10, bonusItems[i] becomes 10 and stock ends at 50. When capacity is 0 or less
      // the bonus is kept but nothing is added.
      for (int i = 0; i < player.stock.length; i++) {
        if (i == 9) {
          player.stock[9] += bonusItems[i];
        } else {
          int capacity = caps[10][i][player.region] - player.stock[i];
          if (capacity > 0) {
            if (capacity <= bonusItems[i]) {
              bonusItems[i] = capacity;
            }
            player.stock[i] += bonusItems[i];
          }
        }
      }
      setMode(202);
    } else {
      if (actionType == 11) {
        Cell c = null;
        if (selectedIndex != -1) {
          c = cityEntries[selectedIndex];
        }
        if (c != null) {
          setCursor(c.x, c.y);
        }
        playSound(1);
      }
      setMode(202);
    }
    actionCode = 0;
    buildCost = 0;
  }

  public static void initDefaultStates() {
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

  public static void initStartingUnits() {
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
   * Types 8, 11, 12 and 13 get only an auxUnit; 7, 9, 10, 14 and 19 also get an ownedUnit; other
   * types get none.
   */
  public static void initCellEffects(Cell cell) {
    switch (cell.cellType) {
      case 8:
      case 11:
      case 12:
      case 13:
        cell.auxUnit = new Unit(instance, 1, cell, player);
        break;
      case 7:
      case 9:
      case 10:
      case 14:
      case 19:
        cell.ownedUnit = new Unit(instance, 0, cell, null);
        cell.auxUnit = new Unit(instance, 1, cell, player);
        break;
    }
  }

  public static void refreshCells() {
    for (int y = mapHeight; --y >= 0;) {
      for (int x = mapWidth; --x >= 0;) {
        Cell cell = cells[y][x];
        if (cell.cellType >= 7) {
          initCellEffects(cell);
        }
      }
    }
  }

  public static void resetCell(Cell c) {
    c.cellType = 0;
    c.variant = 0;
    c.region = 0;
    c.age = 0;
    c.state = 0;
    c.timer = 0;
    for (int i = 10; --i >= 0;) {
      c.stock[i] = 0;
    }
    c.cost = 0;
    c.workers = 0;
    c.capacity = 0;
    c.output = 0;
    c.progress = 0;
    // Units are removed before their references are dropped.
    if (c.ownedUnit != null) {
      c.ownedUnit.remove(true);
      c.ownedUnit = null;
    }
    if (c.auxUnit != null) {
      c.auxUnit.remove(true);
      c.auxUnit = null;
    }
  }

  private static void resetGame() {
    bonusCount = 0;
    autoSaveTimer = 0;
    activeTasks.removeAllElements();
    cursorX3 = 0;
    year = 0;
    resetSlots();
    selectedIndex = -1;
  }

  private void initEffects() {
    this.effectGroups = new short[8][20];
    this.mapCosts = new short[64][6];
    clearEffects();
  }

  private static void clearEffects() {
    for (int i = 8; --i >= 0;) {
      effectGroups[i][0] = -1;
    }
    for (int i = 64; --i >= 0;) {
      mapCosts[i][0] = -1;
    }
  }

  /**
   * Each mapCosts row is one particle: [0] is the wait before showing (-1 means free), [1] and [2]
   * the offset, [3] the frame counting 2 down to 0, [4] the per-frame delay and [5] its countdown.
   * Each frame holds for delay+1 updates, then the particle frees itself. For example, delay 3
   * shows frames 2, 1 and 0 for 4 updates each.
   */
  private void updateParticle(int particle) {
    if (mapCosts[particle][0] == -1) {
      return;
    }
    if (mapCosts[particle][0] > 0) {
      mapCosts[particle][0] = (short)(mapCosts[particle][0] - 1);
    } else if (mapCosts[particle][5] > 0) {
      mapCosts[particle][5] = (short)(mapCosts[particle][5] - 1);
    } else if (mapCosts[particle][3] == 0) {
      mapCosts[particle][0] = -1;
    } else {
      mapCosts[particle][3] = (short)(mapCosts[particle][3] - 1);
      mapCosts[particle][5] = mapCosts[particle][4];
    }
  }

  private static void initParticle(int particle, int baseX, int baseY, int rangeX, int rangeY, int lifeMin, int lifeMax, int delayMin, int delayMax) {
    mapCosts[particle][0] = (short)randomInRange(lifeMin, lifeMax);
    mapCosts[particle][1] = (short)(baseX + randomInRange(0, rangeX));
    mapCosts[particle][2] = (short)(baseY + randomInRange(0, rangeY));
    mapCosts[particle][3] = 2;
    mapCosts[particle][4] = (short)randomInRange(delayMin, delayMax);
    mapCosts[particle][5] = mapCosts[particle][4];
  }

  /**
   * Each effectGroups row holds [0] frames left (-1 means free), [1] the particle count, [2] and
   * [3] the column and row, [4..11] the spawn parameters and [12..19] the particle indexes (-1
   * means dropped). While frames remain, finished particles respawn; after that they are dropped,
   * and the group is freed one pass after its last particle goes.
   */
  private void updateEffectGroups() {
    for (int i = 8; --i >= 0;) {
      if (this.effectGroups[i][0] != -1) {
        int disabledCount = 0;
        for (int j = 0; j < this.effectGroups[i][1]; j++) {
          short particle = this.effectGroups[i][12 + j];
          if (particle == -1) {
            disabledCount++; continue;
          }
          if (mapCosts[particle][0] == -1) {
            if (this.effectGroups[i][0] > 0) {
              initParticle(particle, this.effectGroups[i][4], this.effectGroups[i][5],
                  this.effectGroups[i][6],
                  this.effectGroups[i][7], this.effectGroups[i][8], this.effectGroups[i][9],
                  this.effectGroups[i][10], this.effectGroups[i][11]);
              continue;
            }
            this.effectGroups[i][12 + j] = -1;
            continue;
          }
          updateParticle(particle);
        }
        if (this.effectGroups[i][0] > 0) {
          this.effectGroups[i][0] = (short)(this.effectGroups[i][0] - 1);
          continue;
        }
        if (disabledCount == this.effectGroups[i][1]) {
          this.effectGroups[i][0] = -1;

          unregisterGroupFromCell(i);
        }
      }
    }
  }

  private void drawEffectGroup(Graphics g, int group) {
    if (effectGroups[group][0] == -1) {
      return;
    }

    for (int i = 0; i < effectGroups[group][1]; i++) {
      short particle = effectGroups[group][12 + i];
      if (particle == -1 || mapCosts[particle][0] == -1) {
        continue;
      }
      // A particle is drawn only once its wait has run down, and sprite 32 is reused as scratch
      // for each one.
      if (mapCosts[particle][0] != 0) {
        continue;
      }
      int wx = colToPixelX(effectGroups[group][2], effectGroups[group][3]) + mapCosts[particle][1];
      int wy = rowToPixelY(effectGroups[group][3]) + mapCosts[particle][2];
      frameTypes[32] = (byte)mapCosts[particle][3];
      spriteX[32] = (short)wx;
      spriteY[32] = (short)wy;
      drawSprite(g, 32);
    }
  }

  public static void spawnEffectGroup(int frames, int maxParticles, int col, int row, int baseX, int baseY, int rangeX, int rangeY, int lifeMin, int lifeMax, int delayMin, int delayMax) {
    // A group holds at most 8 particles, the width of columns 12..19.
    int batchLimit = (maxParticles < 8) ? maxParticles : 8;
    // The highest free group is taken; with no free group nothing spawns.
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
          if (mapCosts[p][0] == -1) {
            initParticle(p, baseX, baseY, rangeX, rangeY, lifeMin, lifeMax, delayMin, delayMax);
            effectGroups[i][12 + count] = p;
            count = (short)(count + 1);
          }
        }
        // If no particle was free, the group stays free and nothing is registered.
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
   * A cell has 8 slots; when all are taken the group is not recorded there and unitCount is
   * unchanged.
   */
  private static void registerGroupInCell(int groupIndex) {
    Cell c = cells[effectGroups[groupIndex][3]][effectGroups[groupIndex][2]];
    int j = 8;
    while (--j >= 0) {
      if (c.unitSlots[j] == -1) {
        c.unitSlots[j] = (byte)groupIndex;
        c.unitCount++;
        break;
      }
    }
  }

  private void unregisterGroupFromCell(int groupIndex) {
    if (effectGroups[groupIndex][3] < 0 || effectGroups[groupIndex][3] >= cells.length || effectGroups[groupIndex][2] <= 0 ||
        effectGroups[groupIndex][2] >= cells[0].length) {
      return;
    }
    Cell c = cells[effectGroups[groupIndex][3]][effectGroups[groupIndex][2]];
    int j = 8;
    while (--j >= 0) {
      if (c.unitSlots[j] == groupIndex) {
        c.unitSlots[j] = -1;
        c.unitCount--;
        return;
      }
    }
  }

  /**
   * Draws on a 96 x 65 area. Anchors 3, 17 and 20 are HCENTER|VCENTER, HCENTER|TOP and LEFT|TOP,
   * and 16777215 is white.
   */
  public void paintScreen(Graphics g) {
    switch (alertId) {
      case 1:
        g.setColor(16777215);
        g.fillRect(0, 0, 96, 65);
        if (images[38] != null) {
          g.drawImage(images[38], 48, 32, 3);
        }
        if (message != null) {
          g.setColor(0);
          g.drawString(message, 48, 55, 17);
        }
        break;

      case 2:
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        if (images[39] != null) {
          g.drawImage(images[39], 48, 32, 3);
        }
        if (message != null) {
          g.setColor(16777215);
          g.drawString(message, 48, 55, 17);
        }
        break;

      case 11:
        this.drawScreen(g);
        // gameStarted is cleared after every game-screen draw.
        gameStarted = false;
        break;

      case 13:
        String s = getString(158);
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        g.setColor(16777215);
        // The text is centered by hand because the anchor is LEFT|TOP.
        g.drawString(s, 48 - Font.getDefaultFont().stringWidth(s) / 2, 32 - Font.getDefaultFont().getHeight() / 2, 20);
        break;
    }
  }
}
