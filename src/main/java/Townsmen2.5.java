import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {
   private static int gameState;
   public static boolean enabled;
   private static String statusText;
   public static int currentScreen;
   private static Form form;
   static byte[] cityFlags;
   static byte[] cityLevels;
   public static Image[] images = new Image[45]; // Sprites and symbols
   static short[] spriteX = new short[35]; // sprite x-coordinates
   static short[] spriteY = new short[35]; // sprite y-coordinates
   public static Font font;
   public static boolean lateWarning;
   public static Region player;
   public static Region[][] cells;
   /**
    * Pairs of ints, read at 2n and 2n+1 for an id n.
    */
   static int codeTable[] = { 0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12,
                0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28 };
   public static int cursorX;
   public static int cursorY;

   static int actionType = 0; // screen display code
   static int[] eventArgs = null;
   static int currentValue = 0;
   static int[] choiceIds = null;
   static String detailText = null;
   static int menuCursor = 0;
   static int actionCode = 0;
   static int buildCost = 0;
   static int buildLevel = 0;
   static int scrollOffset = 0;

   static boolean clearBackground = true; // clear the screen before drawing?
   static int cursorCell = 0;
   static int columnCounter = 0; // The column currently being drawn. Used for menus with multiple columns.
   static int rowOffset = 0;
   static byte maxRow = 0; // number of rows drawn by the build menu
   /**
    * Three slots of eight ints each. Index 0 holds a type and index 1 a count that raises the
    * warning mark when positive.
    */
   public static int[][] slots = new int[3][8];
   public static int selectedIndex;

   /**
    * Draws the current screen.
    */
   private void drawScreen(Graphics g) {
      // Nothing is drawn unless gameState is 11.
      switch (Townsmen2.gameState) {
         case 11:
            g.setFont(font);
            switch (currentScreen) {
               case 202:
                  g.setColor(0, 0, 0);
                  g.fillRect(0, 0, 96, 65);
                  drawMap(g);
                  drawHeader(g);
                  if (lateWarning)
                     drawCellStatus(g);
                  // Only the first slot with a positive second value gets a mark; the break stops
                  // the loop.
                  for (int i = 0; i < 3; i++) // Go through the 3 slots
                     if (slots[i][1] > 0) {
                        g.setColor(0, 0, 0);
                        // The black character one pixel right and down is a shadow for the
                        // coloured one. The x works out to 5, and anchor 20 is TOP | LEFT.
                        g.drawChar('!', 0 + 16 - 16 + 5 + 0, 65 - (2 + font.getHeight()) + 1, 20);
                        // The mark is white only for slot 0 with a type of 1 to 3, and red for
                        // everything else.
                        if (i == 0 && slots[i][0] >= 1 && slots[i][0] <= 3) {
                           g.setColor(255, 255, 255);
                        }
                        else g.setColor(255, 0, 0);
                        g.drawChar('!', 0 + 16 - 16 + 5 + 0-1, 65 - (2 + font.getHeight()), 20);
                        break;
                     }
                  break;
               case 203:
                  // When clearBackground is false, the previous frame is kept under this one.
                  if (clearBackground) {
                     g.setColor(0, 0, 0);
                     g.fillRect(0, 0, 96, 65);
                  }
                  switch (actionType) {
                     case 1:
                        if (currentValue >= 0) {
                           if (choiceIds != null && choiceIds.length > 4) {}
                           drawSelection(g, currentValue, 3, 20);
                        }
                        if (choiceIds != null) {
                           if (choiceIds[0] >= 0)
                              for (int jk = 0; jk <= choiceIds[1]; jk++) { // Sprites for counters.
                                 spriteX[27] = (short)(43 + jk * 11);
                                 spriteY[27] = (short)(65 - 15 - 14);
                                 drawSprite(g, 27);
                              }
                           int bar = 1;
                           for (int j = 2; j < choiceIds.length; j += 2)
                              if (choiceIds.length > 4) {
                                 if (choiceIds[j] >= 0) {
                                    g.setColor(133, 133, 133);
                                    g.drawRect(43, 1+0+18*((j-2)/2), 46, 5);
                                    if (bar!=0) {
                                       g.setColor(255,0,0);
                                       bar=(bar==0 ? 1 : 0);
                                    } else
                                       g.setColor(255,255,0);
                                    // The fill width is 43 * value / max with integer division,
                                    // e.g. 30 / 60 gives 21 px. Max must not be zero.
                                    g.fillRect(45,1+0+18*((j-2)/2)+2,43*choiceIds[j]/choiceIds[j+1],2);
                                    g.drawString(""+choiceIds[j]+" / "+choiceIds[j+1],43,1+0+18*((j-2)/2)+7,20);
                                    g.setColor(0, 0, 0);
                                 }
                              } else {
                                 if (choiceIds[j] >= 0) { // Icon location
                                    drawMarker(g, choiceIds[j], 55, 9);
                                    // With buildCost 108, an amount above player.resources[9] is
                                    // shown in red.
                                    if (buildCost == 108 && choiceIds[j+1] > player.resources[9]) {
                                       g.setColor(255, 0, 0);
                                    } else g.setColor(255, 255, 255);
                                    g.drawString(""+choiceIds[j+1], 55, 34, 20);
                                    g.setColor(0, 0, 0);
                                 }
                              }
                        }
                        break;
                     case 2:
                        if (currentValue >= 0)
                           drawSelection(g, currentValue, 16*2, 15);
                        paintMarquee(g, true);
                        break;
                     case 3:
                        if (choiceIds != null)
                           for (int jk = 0; jk < choiceIds.length; jk += 2) {
                              // For these two build costs, the pair whose id equals cityFlags[9]
                              // is not shown.
                              if (buildCost == 116 || buildCost == 139) {
                                 if (choiceIds[jk] == cityFlags[9]) {
                                    continue;
                                 }
                              }
                              if (choiceIds[jk] >= 0) {
                                 boolean testing = true;
                                 for (int l = 0; l < cityFlags.length; l++)
                                    if (choiceIds[jk] == cityFlags[l])
                                       if (choiceIds[jk+1] > player.resources[l]) // Player lacks enough goods.
                                          testing = false;
                                 // Pairs 0 and 1 form the top row at x 5 and 51, y 1. Pairs 2 and
                                 // 3 form the second row at y 23. Only four pairs fit the 96 px
                                 // width.
                                 if (jk <= 3) {
                                    drawMarker(g, choiceIds[jk], 5 + jk/2*46, 1);
                                    // With buildCost 136, unaffordable amounts are never shown in
                                    // red.
                                    if (testing == false && buildCost != 136) {
                                       g.setColor(255, 0, 0);
                                    } else {
                                       g.setColor(255, 255, 255);
                                    } g.drawString(""+choiceIds[jk +1], 27 + jk/2*46, 7, 20);
                                 } else {
                                    drawMarker(g, choiceIds[jk], 5 + (jk-4)/2*46, 23);
                                    if (testing == false && buildCost != 136) {
                                       g.setColor(255, 0, 0);
                                    } else {
                                       g.setColor(255, 255, 255);
                                    } g.drawString(""+choiceIds[jk+1], 5 + (jk-4)/2*46 + 22, 29, 20);
                                 } g.setColor(0, 0, 0);
                              }
                           }
                        break;
                     case 4:
                        if (choiceIds != null)
                           for (int jk = 2; jk < choiceIds.length; jk += choiceIds.length) {
                              if (choiceIds[jk] >= 0) {
                                 spriteX[29] = 37;
                                 spriteY[29] = 6;
                                 drawSprite(g, 29);
                                 g.setColor(255, 0, 0);
                                 // The height is 30 * value / max, e.g. 50 / 100 gives 15 px,
                                 // drawn from y 21 to 36. A zero value skips the division and the
                                 // rect. A nonzero value needs max to be nonzero.
                                 if (choiceIds[jk] != 0) {
                                    g.fillRect(37, 65-15-14 - 30 * choiceIds[jk]/choiceIds[jk+1],
                                          4, 30 * choiceIds[jk]/choiceIds[jk+1]);
                                 }
                                 // The raw value is printed with a percent sign and is not scaled
                                 // by max.
                                 g.drawString(""+choiceIds[jk]+" %",57,20,20);
                                 g.setColor(0,0,0);
                              }
                           }
                        break;
                     case 5:
                        paintText(g);
                        paintBackground(g);
                        break;
                     // This runs during painting. It clears the menu state and switches the mode
                     // back to 202.
                     case 6:
                        // reset the selection and go back to screen 202
                        eventArgs = null;
                        choiceIds = null;
                        detailText = null;
                        actionCode = 0;
                        setMode(202);
                        break;
                     case 7:
                        if (choiceIds != null) {
                           for (int jk = 0; jk < choiceIds.length; jk += 2) {
                              if (choiceIds[jk] >= 0) {
                                 drawMarker(g, choiceIds[jk], 28, 1 + 23 * (jk/2));
                                 g.setColor(255, 255, 255);
                                 g.drawString("" + (choiceIds[jk+1] < 99999 ? choiceIds[jk+1] : 99999), 50, 7 + 23*(jk/2), 20);
                                 g.setColor(0, 0, 0);
                              }
                           }
                        } break;
                     case 8: {
                        byte secondLevelAdvance = 0;
                        columnCounter = 0;
                        if (choiceIds != null) {
                           for (int jk = 0; jk < choiceIds.length; jk += 2) {
                              if (choiceIds[jk] >= 0) {
                                 boolean testing = true;
                                 // The first pair is priced against the sum of resources 2, 3 and
                                 // 4. Every later pair is checked against the resource whose
                                 // cityFlags index holds its id.
                                 if (jk > 1) {
                                    for (int l = 0; l < cityFlags.length; l++)
                                       if (choiceIds[jk] == cityFlags[l])
                                          if (choiceIds[jk+1] > player.resources[l])
                                             testing = false;
                                 } else if (choiceIds[jk+1] > player.resources[2] + player.resources[3] + player.resources[4]) {
                                    testing = false;
                                 }
                                 if (jk < 1) {
                                    if (choiceIds[jk] >= 0) {
                                       if (rowOffset == 0) {
                                          if (1+rowOffset >= 1) {
                                             drawMarker(g, 19, 5 + jk/2*23, 1+rowOffset);
                                             drawMarker(g, 20, 5 + (jk+2)/2*23, 1+rowOffset);
                                             drawMarker(g, 18, 5 + (jk+4)/2*23, 1+rowOffset);
                                          } if (testing)
                                             g.setColor(255, 255, 255);
                                          else
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+choiceIds[jk+1], 5 + (jk+4)/2*23 + 22, 6+rowOffset, 20);
                                       } secondLevelAdvance = 1;
                                    }
                                 } else if (buildCost != 141 || buildCost == 141 && choiceIds[jk+1] > 0) {
                                    if (46-dataTable[107] > 1 + 23*secondLevelAdvance + rowOffset && 1 + 23*secondLevelAdvance + rowOffset >= 1) {
                                       drawMarker(g, choiceIds[jk],
                                                            5 + columnCounter*23*2,
                                                            1 + 23*secondLevelAdvance + rowOffset);
                                       if (!testing && buildCost != 137)
                                          g.setColor(255, 0, 0);
                                       else
                                          g.setColor(255, 255, 255);
                                       g.drawString(""+choiceIds[jk+1], 5 + columnCounter*23*2 + 22, 6 + 23*secondLevelAdvance + rowOffset, 20);
                                    } if (columnCounter>0) {
                                       columnCounter=0;
                                       secondLevelAdvance++;
                                    } else columnCounter++;
                                 } g.setColor(0, 0, 0);
                              }
                           } if (columnCounter==1)
                              secondLevelAdvance++;
                           // maxRow is only updated when choiceIds is present.
                           maxRow = secondLevelAdvance;
                        }
                        break;
                     }
                     case 9:
                        paintText(g);
                        columnCounter = 0;
                        if (choiceIds != null) {
                           g.setColor(255, 255, 255);
                           // Each of the three blocks covers 22 ints of choiceIds: a result pair
                           // at bjk*22, then ten ingredient pairs. So choiceIds needs at least 66
                           // entries here. Blocks are 75 px apart, and all y values derive from (3
                           // - scrollOffset + cursorCell) * font height.
                           for (int bjk = 0; bjk <= 2; bjk++)
                              {
                              // Marker and selection cursor.
                              if (10+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[2] && 10+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 45) {
                                 drawSelection(g, currentValue, 0, 10+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                              } if (30+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[137] && 30+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 45-10) {
                                 for (int l = 0; l < 0+bjk+1; l++) {
                                    spriteX[27] = (short)(3+11*(l));
                                    spriteY[27] = (short)(30+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                    drawSprite(g, 27);
                                 }
                              } if (actionCode == 114 || actionCode == 110 || actionCode == 109) {
                                 if (choiceIds[0+bjk*2+bjk*20+1] > 0) {
                                    if (-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35) {
                                       drawMarker(g, 19, 34, -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       drawMarker(g, 20, 34+16, -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       drawMarker(g, 18, 34+16*2+1, -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       g.drawString(""+choiceIds[0+bjk*2+bjk*20+1], 89, -2+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                    } columnCounter = 2;
                                 } else {
                                    columnCounter = 0;
                                 }
                              } else {
                                 columnCounter = 0;
                              } for (int jk = (2+bjk*2+bjk*20); jk < (2+bjk*2+bjk*20)+20; jk += 2) {
                                 if (choiceIds[jk+1] > 0) {
                                    // Ingredients fill two per line at x 34 and 67. columnCounter
                                    // 0-1 is the first line and 2-3 the second, 22 px lower.
                                    if (columnCounter < 2) {
                                       // In column 1 or 2.
                                       if (-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35)
                                          {
                                          drawMarker(g, choiceIds[jk],  34 + 33*(columnCounter), -8 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                          // Red means the amount exceeds the current cell's stock
                                          // at index cityLevels[id]. This check is skipped for
                                          // codes 114, 110 and 109.
                                          if (actionCode != 114 && actionCode != 110 && actionCode != 109 && choiceIds[jk+1] > cells[cursorY][cursorX].resources[cityLevels[choiceIds[jk]]])
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+(choiceIds[jk+1]), 34+33*(columnCounter) + 16 + 6, -8 + 6 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                          // The colour is reset after every amount because red is
                                          // only set conditionally.
                                          g.setColor(255, 255, 255);
                                       }
                                    } else {
                                       if (22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35)
                                          {
                                          drawMarker(g, choiceIds[jk], (34) + 33*(columnCounter-2), 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                          if (actionCode != 114 && actionCode != 110 && actionCode != 109 && choiceIds[jk+1] > cells[cursorY][cursorX].resources[cityLevels[choiceIds[jk]]])
                                             g.setColor(255, 0, 0);
                                          g.drawString(""+(choiceIds[jk+1]), (34) + 33*(columnCounter-2) + 16 + 6, 22-8 + 6 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                          g.setColor(255, 255, 255);
                                       }
                                    } columnCounter++;
                                 }
                              } if (actionCode != 114 && actionCode != 110 && actionCode != 109) {
                                 if (columnCounter==0) {
                                    if (-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && -8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35) {
                                       drawMarker(g, choiceIds[0+bjk*2+bjk*20],  60, -8 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       g.drawString("=", 58-11, 6 - 8 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                       g.drawString(""+(choiceIds[0+bjk*2+bjk*20+1]), 82, 6 - 8 + ((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                    }
                                 } else if (columnCounter <= 2) {
                                    if (22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35) {
                                       drawMarker(g, choiceIds[0+bjk*2+bjk*20],  60, 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       g.drawString("=", 58-11, 6 + 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                       g.drawString(""+(choiceIds[0+bjk*2+bjk*20+1]), 82, 6 + 22-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                    }
                                 } else {
                                    if (44-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 >= 10-dataTable[107] && 44-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75 <= 35) {
                                       drawMarker(g, choiceIds[0+bjk*2+bjk*20],  60, 44-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75);
                                       g.drawString("=", 58-11, 6 + 44-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                       g.drawString(""+(choiceIds[0+bjk*2+bjk*20+1]), 82, 6 + 44-8+((3)-scrollOffset+cursorCell)*(font.getHeight())+bjk*75, 20);
                                    }
                                 }
                              }
                           }
                        } paintBackground(g);
                        break;
                     case 10:
                        paintText(g);
                        columnCounter=0;
                        if (choiceIds!=null) {
                           g.setColor(255, 255, 255);
                           if (0+(1-scrollOffset+cursorCell)*(font.getHeight())  >= 10-dataTable[107] && 0+(1-scrollOffset+cursorCell)*(font.getHeight()) <= 35)
                              for (int jk = 2; jk < choiceIds.length - 1; jk += 2) {
                                 // Pairs whose id equals cityFlags[9] are drawn in the first row,
                                 // and the second loop skips them.
                                 if (choiceIds[jk] == cityFlags[9]) {
                                    drawMarker(g, choiceIds[jk],
                                          5 + columnCounter * 46, 0 + (1 - scrollOffset + cursorCell) * (font.getHeight()));
                                    g.drawString("" + choiceIds[jk + 1], 5 + columnCounter * 46 + 22, 6 + (1 - scrollOffset + cursorCell) * (font.getHeight()), 20);
                                 }
                              } columnCounter=2;
                           // Each pass handles two pairs, left at x 5 and right at x 51. Since
                           // jk+3 is read, choiceIds.length must be a multiple of 4.
                           for (int jk = 0; jk < choiceIds.length - 1; jk += 4) {
                              if (choiceIds[jk] != cityFlags[9]) {
                                 if (0+(1-scrollOffset+cursorCell)*(font.getHeight()) + (columnCounter/2)*25  >= 10-dataTable[107] && 0+(1-scrollOffset+cursorCell)*(font.getHeight())+(columnCounter/2)*25 <= 35) {
                                    drawMarker(g, choiceIds[jk],
                                          5, 0 + (1 - scrollOffset + cursorCell) * (font.getHeight()) + (columnCounter/2)*25);
                                    g.drawString("" + choiceIds[jk + 1], 27, 6 + (1 - scrollOffset + cursorCell) * (font.getHeight()) + (columnCounter/2)*25, 20);
                                 } columnCounter++;
                              }
                              if (choiceIds[jk + 2] != cityFlags[9]) {
                                 if (0+(1-scrollOffset+cursorCell)*(font.getHeight())+(columnCounter/2)*25  >= 10-dataTable[107] && 0+(1-scrollOffset+cursorCell)*(font.getHeight())+(columnCounter/2)*25 <= 35) {
                                    drawMarker(g, choiceIds[jk + 2],
                                                         51, 0 + (1 - scrollOffset + cursorCell) * (font.getHeight()) + (columnCounter/2)*25);
                                    g.drawString("" + choiceIds[jk + 3], 73, 6 + (1 - scrollOffset + cursorCell) * (font.getHeight()) + (columnCounter/2)*25, 20);
                                 } columnCounter++;
                              }
                           } g.setColor(0, 0, 0);
                        }
                        paintBackground(g);
                        break;
                     case 11:
                        paintText(g);
                        drawSlot: {
                           // Slot types 1, 4 and 9 show only marker and amount, skipping the
                           // selection below. Types 2, 7 and 8 draw one selection. Types 3, 5 and
                           // 6 also draw a second one 40 px lower. Any other type draws nothing.
                           switch (slots[selectedIndex][0]) {
                              case 1:
                              case 4:
                              case 9:
                                 drawMarker(g, choiceIds[0], 5, 1 + (2 - scrollOffset + cursorCell) * (font.getHeight()));
                                 g.setColor(255, 255, 255);
                                 g.drawString("" + choiceIds[1], 27, 6 + (2 - scrollOffset + cursorCell) * (font.getHeight()), 20);
                                 g.setColor(0, 0, 0);
                                 break drawSlot;
                              case 2:
                              case 7:
                              case 8:
                                 break;
                              case 3:
                              case 5:
                              case 6:
                                 if (choiceIds[0] != 99) {
                                    // codeTable holds pairs. An id n reads index 2n+1, and when
                                    // that is -1 it falls back to index 2n. Example: id 3 reads
                                    // index 7 and gets 3. Id 0 reads -1 and falls back to 0. Ids
                                    // must be in 0..20, the table's 21 pairs.
                                    if (codeTable[choiceIds[1]*2+1] == -1) {
                                       drawSelection(g, codeTable[choiceIds[1]*2], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight())+40);
                                    } else {
                                       drawSelection(g, codeTable[choiceIds[1]*2+1], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight())+40);
                                    }
                                 }
                                 break;
                              default:
                                 break drawSlot;
                           }
                           // An id of 99 in choiceIds[0] means the entry in choiceIds[1] is drawn
                           // instead.
                           if (choiceIds[0] != 99) {
                              if (codeTable[choiceIds[0]*2+1] == -1) {
                                 drawSelection(g, codeTable[choiceIds[0]*2], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight()));
                              } else {
                                 drawSelection(g, codeTable[choiceIds[0]*2+1], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight()));
                              }
                           } else {
                              if (codeTable[choiceIds[1]*2+1] == -1) {
                                 drawSelection(g, codeTable[choiceIds[1]*2], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight())+40);
                              } else {
                                 drawSelection(g, codeTable[choiceIds[1]*2+1], 5, 1+(2-scrollOffset+cursorCell)*(font.getHeight()));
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
                  if (eventArgs != null) {
                     // buildLevel is the toolbar's horizontal scroll and is zero or negative. The
                     // cursor x is menuCursor / 2 times the width of image 32, as eventArgs is
                     // read in pairs. Example: width 16 and menuCursor 12 put the cursor at 96 to
                     // 112, so buildLevel becomes -16.
                     if (menuCursor / 2 * images[32].getWidth() + images[32].getWidth() > 96 - buildLevel) {
                        buildLevel = 96 - (menuCursor / 2 * images[32].getWidth() + images[32].getWidth());
                     } else if (menuCursor / 2 * images[32].getWidth() < 0 - buildLevel) {
                        buildLevel = 0 - menuCursor / 2 * images[32].getWidth();
                     }
                     for (int i = 0; i < eventArgs.length; i += 2) {
                        // Entries with a negative id are skipped, but they still keep their
                        // position in the row.
                        if (eventArgs[i] >= 0) {
                           drawMarker(g, eventArgs[i], buildLevel + 0 + i / 2 * dataTable[101] + i * 2, 45);
                        }
                     }
                  }
                  if (eventArgs != null) {
                     spriteX[22] = (short) (buildLevel + 0 + menuCursor / 2 * images[32].getWidth());
                     spriteY[22] = 45;
                     drawSprite(g, 22);
                  }
                  break;
               case 204: {
                  String line;
                  line = getString(157);
                  g.setColor(0, 0, 0);
                  // The text is centred on 48, 32 of the 96 x 65 screen, with a black shadow
                  // offset by one pixel.
                  g.drawString(line, 48 - font.stringWidth(line) / 2 + 1, 32 - font.getHeight() / 2 + 1, 20);
                  g.setColor(255, 255, 255);
                  g.drawString(line, 48 - font.stringWidth(line) / 2, 32 - font.getHeight() / 2, 20);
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
}
