import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Townsmen2
    extends MIDlet
    implements CommandListener
{
  // fields
  private static Vector eventQueue,
      cachedItems;
  private static RenderCanvas activeScreen;
  private static String statusText;
  private static String alertText;
  private static int currentLevel;
  public static int currentScreen;
  private static int lastKey;

  // static forms
  private static Form form;

  // static data
  static byte[] costTable2;
  static byte[] costs;
  static byte[] baseValues;
  static short[][] cropTable;
  static byte[][][] caps;
  static byte[][] bonusTable;
  static byte[][] altTable;
  static short[][][] bonusGrid;

  static byte[] cityFlags;
  static short[] costTable;
  static short[] descIds;
  static byte[] scoreData;
  static byte[] buildKinds;
  static short[] rentTable;
  static byte[] eventChances;
  static byte[] eventDelays;

  public static Font font;
  public static int cursorX3;
  public static int year;
  public static int cashDisplay;
  public static Cell player;
  static byte[] flags = new byte[6];
  public static int mapWidth, mapHeight;
  public static Cell[][] cells;
  static int[] codeTable =
  { 0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
      0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28 };

  static int actionType = 0;
  static int[] eventArgs = null;
  static int currentValue = 0;
  static int[] choiceIds = null;
  static String detailText = null; // text that is displayed to the player
  static int actionCode = 0;
  static int fightCount = 0; // number of visible text lines
  static int scrollOffset = 0; // first visible text line
  static int attackPower = 0; // x position of the first marquee copy
  static int defensePower = 0; // x position of the second marquee copy
  static String headerText = null;
  static boolean allowed = false;
  static int offset = 0; // offset for paint command array
  static boolean clearBackground = true;
  static int cursorCell = 0;

  public static short eventTimer;
  public static byte eventIndex;
  public static int[][] slots = new int[3][8];
  public static Cell[] cityEntries = new Cell[8]; // cell associated with events
  public static int selectedIndex;

  /**
   * flags[4] selects the amount range. Mode 0 gives cropTable[type][0] to three times that. With
   * cropTable[type][1] = 90, mode 1 gives 30..60 and any other mode gives 61..90.
   */
  static void placeUnit(Cell cell, int type, short health)
  {
    byte mode = flags[4];
    cell.type = (byte) type;
    if (mode == 0)
    {
      cell.amount = (short) randomInRange(cropTable[type][0], (cropTable[type][0] * 3));
    } else if (mode == 1)
    {
      cell.amount = (short) randomInRange(cropTable[type][1] / 3,
          cropTable[type][1] - (cropTable[type][1] / 3));
    } else
    {
      cell.amount = (short) randomInRange(cropTable[type][1]
          - (cropTable[type][1] / 3) + 1, cropTable[type][1]);
    }
    cell.maxAmount = cell.amount;
    cell.timer = health;
    spawnEffectGroup(cell.timer, 4, cell.column, cell.row, 0, -11, 22, 18, 0, 10, 0, 2);
    int size = cell.units.size();
    // Counting down keeps the indexes of unvisited units valid if remove() shrinks the vector.
    while (--size >= 0)
    {
      Unit unit = (Unit) cell.units.elementAt(size);
      if (unit.state == 3)
      {
        unit.remove();
      }
    }
  }

  static int sumLimits()
  {
    int total = 0;
    for (int resIndex = 0; resIndex < 9; resIndex++)
    {
      // Sums the caps of the first 9 resources only; index 9 is left out. player.type must be at
      // least 7.
      total += caps[player.type - 7][resIndex][player.level];
    }
    return total;
  }

  static int sumStock()
  {
    int total = 0;
    for (int resIndex = 0; resIndex < 9; resIndex++)
    {
      total += player.stock[resIndex];
    }
    return total;
  }

  static void createUnit(Cell cell, int type)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      // Deducts the level-0 cost of all 10 resources, index 9 included, with no check, so the cost
      // must already be covered.
      player.stock[resIndex] -= bonusGrid[type - 7][0][resIndex];
    }
    cell.type = (byte) type;
    cell.level = 0;
    cell.pendingLevel = 1;
    cell.amount = 0;
    cell.rate = 0;
    // Timers count advanceTurn ticks, and 100 ticks make one year. A table value of 3 gives 300
    // ticks.
    cell.timer = (short) (bonusTable[cell.type - 7][cell.level] * 100);
    for (int res = 0; res < 10; res++)
    {
      cell.stock[res] = 0;
    }
    initCellEffects(cell);
    if (type == 19)
    {
      // Type 19 also places a type-4 unit on a nearby cell chosen by pickBestCell, sharing this
      // build timer.
      Cell militiaCell = pickBestCell(cell.column, cell.row, 0, false);
      if (militiaCell != null)
      {
        placeUnit(militiaCell, 4, cell.timer);
      }
    }
    spawnEffectGroup(cell.timer, 8, cell.column, cell.row, 0, -11, 22, 18, 0, 8, 0, 2);
  }

  static void consumeStep(Cell cell)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      player.stock[resIndex] -= bonusGrid[cell.type - 7][cell.level + 1][resIndex];
    }
  }

  static void advanceUnit(Cell cell)
  {
    cell.timer = (short) (bonusTable[cell.type - 7][cell.level + 1] * 100);
    cell.pendingLevel = (byte) (cell.level + 2);
    spawnEffectGroup(cell.timer, 8, cell.column, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
  }

  /**
   * Refunds half the current level's cost, for example 30 refunded as 15. Index 9 is never capped;
   * the others are clamped to the player's cap.
   */
  static void restoreStock(Cell cell)
  {
    for (int resIndex = 0; resIndex < 10; resIndex++)
    {
      if (resIndex == 9)
      {
        player.stock[resIndex] += bonusGrid[cell.type - 7][cell.level][resIndex] / 2;
      } else
      if (caps[player.type - 7][resIndex][player.level] > (player.stock[resIndex] + bonusGrid[cell.type - 7][cell.level][resIndex] / 2))
      {
        player.stock[resIndex] += bonusGrid[cell.type - 7][cell.level][resIndex] / 2;
      } else
      {
        player.stock[resIndex] = caps[player.type - 7][resIndex][player.level];
      }
    }
  }

  static void retreatUnit(Cell cell)
  {
    // At level 0 the building is cleared to an empty type-0 cell. Both attachments are detached
    // and dropped.
    if (cell.level == 0)
    {
      cell.timer = (short) (baseValues[0] * 100);
      cell.type = 0;
      cell.level = 0;
      cell.amount = 0;
      cell.maxAmount = 0;
      for (int resIndex = 0; resIndex < 10; resIndex++)
      {
        cell.stock[resIndex] = 0;
      }
      cell.rate = 0;
      cell.accrued = 0;
      cell.accrualMark = 0;
      if (cell.attachment != null)
      {
        cell.attachment.detach(true);
        cell.attachment = null;
      }
      if (cell.secondAttachment != null)
      {
        cell.secondAttachment.detach(true);
        cell.secondAttachment = null;
      }
    } else
    {
      cell.timer = (short) (altTable[cell.type - 7][cell.level] * 100);
      cell.level--;
      // Type 16 clamps only resource 9 to the lower level's caps. Other types clamp resources
      // 0..8.
      if (cell.type != 16)
      {
        for (int res = 0; res < 10; res++)
        {
          if ((res != 9) && (cell.stock[res] > caps[cell.type - 7][res][cell.level]))
          {
            cell.stock[res] = caps[cell.type - 7][res][cell.level];
          }
        }
      } else if (cell.stock[9] > caps[cell.type - 7][9][cell.level])
      {
        cell.stock[9] = caps[cell.type - 7][9][cell.level];
      }
      // The new, lower rate is set before settling, so the settlement uses it.
      cell.rate = costTable2[cell.level];
      // Settles the accrual up to this point. For example, rate 5, accrualMark 200 and phase 300
      // give 5 * 500 * 100 / 1000 = 250. The new mark, 1000 - phase, makes the next settlement
      // count only from here.
      cell.accrued += (((cell.rate * (1000 - cell.accrualMark - cell.phase)) * 100) / 1000);
      cell.accrualMark = (short) (1000 - cell.phase);
    }
    spawnEffectGroup(cell.timer, 8, cell.column, cell.row, 0, -11, 22, 18, 0, 6, 0, 2);
  }

  static void showEvent(int eventId, int[] choices, int[] extra, String text,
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
    item[0] = cityFlags[eventId];
    item[1] = player.stock[eventId];
    item[2] = 15;
    item[3] = player.stock[9];
    headerText = getString(95);
    showPopup(7, popup, -1, item, null);
  }

  static void buildMessageData(int i, int value)
  {
    // Only clears allowed; it must be set beforehand for the confirm pair to appear.
    if (costs[i] > player.stock[9])
    {
      allowed = false;
    }
    if (allowed)
    {
      eventArgs = new int[10];
    } else
    {
      eventArgs = new int[8];
    }
    eventArgs[offset] = 12;
    eventArgs[offset + 1] = value;
    eventArgs[offset + 2] = 5;
    eventArgs[offset + 3] = 106;
    eventArgs[offset + 4] = 6;
    eventArgs[offset + 5] = 107;
    if (allowed)
    {
      eventArgs[offset + 6] = 13;
      eventArgs[offset + 7] = 113;
    } else
    {
      // With no confirm pair, offset drops by 2 so the last pair lands in slots 6 and 7 of the
      // 8-entry array. Offset stays lowered after the call and must be 0 on entry, or the writes
      // run past the array.
      offset -= 2;
    }
    eventArgs[offset + 8] = 10;
    eventArgs[offset + 9] = 111;
  }

  static void showItemPair()
  {
    detailText = new StringBuffer().append(getString(costTable[currentValue])).append(
        " - ").append(getString(descIds[currentValue])).toString();
    // choiceIds must have at least 4 entries.
    choiceIds[3] = costs[currentValue];
    resetMarquee();
  }

  static void showItemLabel()
  {
    detailText = new StringBuffer().append(getString(costTable[currentValue])).append(
        ": ").append(getString(descIds[currentValue])).toString();
    resetMarquee();
  }

  static void resetMarquee()
  {
    int textWidth = font.stringWidth(detailText);
    // setup marquee text
    attackPower = 48;
    // The second copy trails the first by the text width plus one screen width. Width 120 puts it
    // at 216.
    defensePower = 0 + textWidth + 96;
  }

  static void paintMarquee(Graphics graphics, boolean scroll)
  {
    if (detailText != null)
    {
      int textWidth = font.stringWidth(detailText);
      graphics.setColor(16777215);
      // draw marquee text
      if ((textWidth > 96) || scroll)
      {
        // Each copy moves 3 pixels per paint and wraps back to the right once it is fully off to
        // the left.
        if (attackPower <= (0 - textWidth * 2))
        {
          attackPower = 96;
        } else
        {
          attackPower -= 3;
        }
        if (defensePower <= (0 - textWidth - 48))
        {
          defensePower = textWidth + 48;
        } else
        {
          defensePower -= 3;
        }
        int x = 0;
        for (int temp2 = 0; temp2 < detailText.length(); temp2++)
        {
          // Only characters within 15 pixels of the 96-pixel area are drawn. Anchor 20 is TOP |
          // LEFT.
          if ((attackPower + x > -15)
              && (attackPower + x < 111))
          {
            graphics.drawString(
                new StringBuffer().append("").append(detailText.charAt(temp2)).toString(),
                (attackPower + x), 36, 20);
          }
          if ((defensePower + x > -15)
              && (defensePower + x < 111))
          {
            graphics.drawString(
                new StringBuffer().append("").append(detailText.charAt(temp2)).toString(),
                (defensePower + x), 36, 20);
          }
          x += font.charWidth(detailText.charAt(temp2));
        }
      } else
      {
        // Text that fits is centred, so width 60 starts at x 18.
        graphics.drawString(detailText,
            (96 - textWidth) / 2, 36, 20);
      }
      graphics.setColor(0);
    }
  }

  private void runRandomEvent()
  {
    int positiveChance = 50;
    Cell officer = findFirstCellOfType(16);
    if ((officer != null) && hasInputs(officer))
    {
      // The officer raises the good-event chance. For example, accrued 50 adds 20, giving 70.
      positiveChance += (officer.accrued * 40 / 100);
    }
    boolean negative = randomInRange(0, 100) > positiveChance;
    byte fromType = (byte) -1;
    int deltaA = 0;
    byte deltaB = 0;
    byte newType = 0;
    int eventKind = 0;
    Cell clonedCell = null;
    int selectedUnit;
    if (negative)
    {
      // Bad events draw kinds 4..7 and good events draw kinds 1..3. Cases pair up: 1 and 4, 3 and
      // 6.
      selectedUnit = randomInRange(4, 7);
    } else
    {
      selectedUnit = randomInRange(1, 3);
    }
    switch (selectedUnit)
    {
    case 1: // modify inventory
    case 4:
    {
      fromType = (byte) randomInRange(0, 9);
      int maxAmount;
      if (negative)
      {
        maxAmount = (50 < player.stock[fromType] ? 50 : player.stock[fromType]);
        eventKind = 51;
      } else
      {
        // Gains are limited to 50 and to the headroom under cap row 10. Losses are limited to 50
        // and to the current stock.
        maxAmount = (50 < (caps[10][fromType][player.level] - player.stock[fromType]) ? 50
            : caps[10][fromType][player.level] - player.stock[fromType]);
        eventKind = 49;
      }
      if (maxAmount > 0)
      {
        deltaA = (randomInRange(1, maxAmount) * (negative ? -1 : 1));
        player.stock[fromType] += deltaA;
      } else
      {
        // Kind 0 stops the event from being recorded below.
        selectedUnit = 0;// don't generate event
      }
    }
      break;
    case 2: // advance units
      clonedCell = pickRandomBuilding(1, 0);
      if (clonedCell != null)
      {
        deltaB = clonedCell.type;
        eventKind = 52;
        advanceUnit(clonedCell);
      } else
      {
        selectedUnit = 0;// don't generate event
      }
      break;
    case 3: // convert units
    case 6:
      eventKind = 47;
      // A bad event turns a scoreData type into a buildKinds type, and a good event does the
      // reverse.
      if (negative)
      {
        clonedCell = pickRandomCellOfTypes(scoreData);
      } else
      {
        clonedCell = pickRandomCellOfTypes(buildKinds);
      }
      if (clonedCell != null)
      {
        deltaB = clonedCell.type;
        if (negative)
        {
          newType = buildKinds[randomInRange(0, buildKinds.length - 1)];
        } else
        {
          newType = scoreData[randomInRange(0, scoreData.length - 1)];
        }
        placeUnit(clonedCell, newType, (short) (baseValues[newType] * 100));
      } else
      {
        selectedUnit = 0;// don't generate event
      }
      break;
    case 5: // degrade units
      clonedCell = pickRandomBuilding(2, 0);
      if (clonedCell != null)
      {
        if (clonedCell.level == 0)
        {
          deltaB = clonedCell.type;
          newType = 0;
          eventKind = 46;
        } else
        {
          // 99 marks a level loss rather than a removal. showMessage tests slot entry 5 against 99
          // to choose the smaller choice area.
          deltaB = (byte) 99;
          newType = clonedCell.type;
          eventKind = 45;
        }
        retreatUnit(clonedCell);
      } else
      {
        selectedUnit = 0;// don't generate event
      }
      break;
    case 7: // settle accrued amount
      eventKind = 50;
      clonedCell = pickRandomBuilding(2, 20);
      if (clonedCell != null)
      {
        clonedCell.accrued += (((clonedCell.rate * (1000 - clonedCell.accrualMark - clonedCell.phase)) * 100) / 1000);
        clonedCell.rate = 0;
        clonedCell.accrualMark = (short) (1000 - clonedCell.phase);
      } else
      {
        selectedUnit = 0;// don't generate event
      }
      break;
    }
    if (selectedUnit != 0)
    {
      // Row 0 holds random events, row 1 type 8 and row 2 type 9. Entry 1 counts 500 ticks down in
      // tickEvents.
      slots[0][0] = selectedUnit;// event type
      slots[0][1] = 500;// counter
      slots[0][2] = year;
      slots[0][3] = fromType;
      slots[0][4] = deltaA;
      slots[0][5] = deltaB;
      slots[0][6] = newType;
      slots[0][7] = eventKind;
      cityEntries[0] = clonedCell;// location of event
    }
  }

  private void assignFirstSlot(Cell cell)
  {
    slots[1][0] = 8;
    slots[1][1] = 500;
    slots[1][2] = year;
    slots[1][7] = 48;
    cityEntries[1] = cell;
  }

  public static void assignLinkedSlot(int i, int value)
  {
    slots[2][0] = 9;
    slots[2][1] = 500;
    slots[2][2] = year;
    slots[2][3] = (byte) i;
    slots[2][4] = value;
    slots[2][7] = 44;
    // Falls back to the player cell when no type-15 cell exists, so cityEntries[2] is never null
    // here.
    Cell found = findFirstCellOfType(15);
    if (found != null)
    {
      cityEntries[2] = found;
    } else
    {
      cityEntries[2] = player;
    }
  }

  private static void updateEventTier()
  {
    eventIndex = 0;
    // Ends at the number of thresholds the year has reached, capped at the last index. For
    // rentTable {5, 10, 20}, year 12 gives 2 and year 3 gives 0.
    while (eventIndex < (rentTable.length - 1)
        && year >= rentTable[eventIndex])
    {
      eventIndex++;
    }
    eventTimer = (short) (eventDelays[eventIndex] * 100);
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
      if (randomInRange(0, 100) < eventChances[eventIndex])
      {
        runRandomEvent();
      }
      updateEventTier();
    }
  }

  public static void resetSlots()
  {
    eventTimer = 0;
    eventIndex = 0;
    for (int x = 3; --x >= 0;)
    {
      slots[x][0] = 0;// event type
      slots[x][1] = 0;// counter
      cityEntries[x] = null;// location of pending event
    }
  }

  public void advanceTurn()
  {
    cursorX3++;
    // year is whole hundreds of ticks, so 250 ticks give year 2.
    year = cursorX3 / 100;
    for (int cellY = mapHeight; --cellY >= 0;)
    {
      for (int cellX = mapWidth; --cellX >= 0;)
      {
        Cell cell = cells[cellY][cellX];
        if (cell.timer == 0)
        {
          // Finished buildings of type 7 and up, except 18, settle and act on every tick.
          if ((cell.type >= 7) && (cell.type != 18))
          {
            settleTurn(cell);
            runAction(cell);
          }
        } else
        {
          cell.timer--; // reduce build time
          if (cell.timer == 0)
          {
            // pendingLevel holds the target level plus one, and 0 means nothing pending.
            // createUnit sets 1 (level 0) and advanceUnit sets level + 2 (the next level).
            if (cell.pendingLevel > 0) // next level set for advancement
            {
              cell.level = (byte) (cell.pendingLevel - 1);
              // Only affordable cells restart accrual at the new level's rate. The level itself is
              // applied either way.
              if (canAfford(cell))
              {
                // The old rate is settled before it is replaced.
                cell.accrued += (((cell.rate * (1000 - cell.accrualMark - cell.phase)) * 100) / 1000);
                cell.rate = costTable2[cell.level];
                cell.accrualMark = (short) (1000 - cell.phase);
              }
              cell.pendingLevel = 0;
            } else
            {
              if ((cell.type == 1) || (cell.type == 3))
              {
                cashDisplay++;
              }
            }
          }
        }
        // Units update every tick, whatever the cell's timer state.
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
    if (currentScreen != 203)
    {
      setMode(203);
    }
    clearBackground = true;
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
        // Reserves lines for the choice graphics, as 40 or 80 pixels turned into lines. With font
        // height 12, 40 / 12 + 1 = 4.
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
    String newCommand = wrapText(
        new StringBuffer().append(message).append("\n").toString(), font,
        88);
    int[] commands;
    // The extra line covers the '\n' appended to the message. Scroll commands are added only when
    // the text overflows the visible lines.
    if (((countLines(newCommand) + 1) > fightCount && !withChoices)
        || (((countLines(newCommand) + 1) + extraLines) > fightCount && withChoices))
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
    if (actionCode != 0)
    {
      commands[1] = actionCode;
    } else
    {
      commands[1] = 100;
    }
    if (withChoices)
    {
      int[] uicData = null;
      switch (slots[selectedIndex][0])
      {
      case 1:
      case 4:
      case 9:
        uicData = new int[2];
        uicData[0] = cityFlags[slots[selectedIndex][3]];
        uicData[1] = slots[selectedIndex][4];
        break;
      case 2:
      case 3:
      case 6:
        uicData = new int[2];
        uicData[0] = slots[selectedIndex][5];
        uicData[1] = slots[selectedIndex][6];
        break;
      case 5:
        uicData = new int[2];
        uicData[0] = slots[selectedIndex][5];
        uicData[1] = slots[selectedIndex][6];
        break;
      case 7:
      case 8:
        uicData = new int[1];
        // Kinds 7 and 8 need a non-null cityEntries entry for the selected slot.
        uicData[0] = cityEntries[selectedIndex].type;
        break;
      }
      showPopup(11, commands, -1, uicData, newCommand);
    } else
    {
      showPopup(5, commands, -1, null, newCommand);
    }
  }

  // manage text screens
  private static void showPopup(int actionType, int[] eventArgs,
      int currentValue, int[] choiceIds, String detailText)
  {
    // Every popup type except 5 and 9 forces the text to repaint.
    if ((actionType != 5) && (actionType != 9))
    {
      clearBackground = true; // repaint
    }
    Townsmen2.actionType = actionType;
    Townsmen2.eventArgs = eventArgs;
    Townsmen2.currentValue = currentValue;
    Townsmen2.choiceIds = choiceIds;
    Townsmen2.detailText = detailText;
    if (Townsmen2.detailText != null)
    {
      resetMarquee();
    }
    clearImageFlags();
    init();
    initStartingUnits();
    if (currentScreen != 203)
    {
      setMode(203);
    }
    if (Townsmen2.currentValue != -1)
    {
      markSpriteShown(Townsmen2.currentValue);
    }
    int slotType = 0;
    // selectedIndex -1 means no slot, which counts as slot type 0.
    if (selectedIndex != -1)
    {
      slotType = slots[selectedIndex][0];
    }
    if ((Townsmen2.choiceIds != null)
        && (Townsmen2.actionType == 11)
        && ((slotType != 0)
            && (slotType != 1)
            && (slotType != 4)
            && (slotType != 9)))
    {
      for (int index = 0; index < Townsmen2.choiceIds.length; index++)
      {
        if (Townsmen2.choiceIds[index] != 99)
        {
          // Choice id n reads codeTable[2n + 1], so id 3 reads 3 and id 20 reads 28. Ids above 20
          // run past the table.
          markSpriteShown(codeTable[(Townsmen2.choiceIds[index] * 2) + 1]);
        }
      }
    }
    loadImages();
  }

  // full details
  public static void paintText(Graphics graphics)
  {
    if (detailText == null)
    {
      return;
    }
    cursorCell = countLines(detailText);
    // Text is drawn once per clearBackground request, and the flag is cleared after drawing.
    if (clearBackground)
    {
      if (detailText != null)
      {
        graphics.setColor(16777215);
        // Draws fightCount + 1 lines from scrollOffset. Line n sits at y = 10 + n * font height.
        for (int temp = scrollOffset; temp <= (fightCount + scrollOffset); temp++)
        {
          String text = getLine(detailText, temp);
          if (text != null)
          {
            graphics.drawString(text, 4, 10 + ((temp - scrollOffset) * font.getHeight()), 20);
          }
        }
        graphics.setColor(0);
      }
      clearBackground = false;
    }
  }

  public void paintBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 96, 10);
    // Blanks the header band and the band below the text down to y 45. With font height 12 and
    // fightCount 1, the band runs from y 34 and is 11 pixels tall.
    if ((10 + (font.getHeight() * (fightCount + 1))) < 40)
    {
      graphics.fillRect(0, 10 + (font.getHeight() * (fightCount + 1)),
          96,
          45 - (10 + (font.getHeight() * (fightCount + 1))));
    } else
    {
      graphics.fillRect(0, 10 + (font.getHeight() * (fightCount)),
          96,
          45 - (10 + (font.getHeight() * (fightCount))));
    }
  }

  /**
   * Text is only emitted up to the last line break or wrap point, so a trailing segment with no
   * '\n' is dropped. Input must end with '\n' to keep its last line, as showMessage does.
   */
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
        // The '\n' stays at the start of the next segment; getLine trims it away.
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
            // A word that fills the whole line is cut mid-word.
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

  /**
   * Lines count from 0. Returns null for an empty or missing line and the trimmed text otherwise.
   */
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

}
