import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Townsmen2 extends MIDlet implements CommandListener {
	private static Vector eventQueue;
	private static int cursor;
	public static boolean paused;
	private static RenderCanvas activeScreen;
	private static String statusText;
	private static String alertText;
	private static int currentLevel;
	public static int currentScreen;

	/* Game data tables */
	static byte[][] resourceGroups;
	static byte[] maxWorkers;
	static byte[] buildCosts;
	static byte[] buildTimes;
	static byte[][][] storageCaps;
	static short[][][] upgradeCosts;
	static byte[][][] productionRates;
	static byte[][][] buildingInfo;
	static byte[] tradeThresholds;
	static byte[][][] tradePrices;
	static byte[] resourceIcons;
	static byte[] buildableTypes;
	static byte[] typeTextIndex;
	static short[] descriptionIds;
	static short[] titleIds;
	static short[] endingTextIds;
	static byte[] unitOrder;
	static byte[] unitLimits;
	static byte[] typeResource;

	public static Font font;
	public static int year;
	public static int cashDisplay;

	public static Cell player;
	static boolean gameFinished = false;
	static byte endingType = 0;
	static boolean endingReached = false;
	public static int mapWidth;
	public static int mapHeight;
	public static Cell[][] cells;
	/**
	 * Entries come in pairs and only the odd slot is read, as actionTable[action * 2 + 1]. Action
	 * 6 reads index 13, which holds 5, the same value action 5 gets from index 11.
	 */
	static int[] actionTable = {0, -1, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0,
			14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 28};
	public static int cursorX;
	public static int cursorY;

	/* Popup state */
	static int popupType = 0;
	static int[] popupOptions = null;
	static int popupSelection = 0;
	static int[] popupValues = null;
	static String popupText = null;
	static int pendingAction = 0;
	static int currentAction = 0;
	static int visibleLines = 0;
	static int scrollOffset = 0;
	static boolean skipApply = false;
	static String infoText = null;
	static boolean affordable = false;
	static int optionOffset = 0;
	static boolean needsRedraw = true;
	static int workAmount = 0;
	static int listScroll = 0;
	static byte listRows = 0;
	static int[] summaryValues;
	static int bonusCount;

	private static Vector activeTasks = new Vector(1);

	/**
	 * Opens or updates the popup for an action on the cell under the cursor.
	 * @param action Action code of selected cell.
	 */
	public static void runAction(int action) {
		if (currentScreen != 203) {
			setMode(203);
		}
		Cell cell;
		// Action 137 reports totals rather than a map cell, so a new Cell is used and the cursor
		// position is not read.
		if (action == 137) {
			cell = new Cell();
		} else {
			cell = cells[cursorY][cursorX];
		}
		// Arrow steps and the info view must keep the current action and scroll position. Only 111
		// keeps infoText, because it rewraps that text.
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
				case 4:
					// Must run before workers is overwritten. It banks the work done by the old
					// worker count over its share of the cycle, then restarts that share at the
					// current point. With 40 workers, cycleStart 200 and cycleElapsed 300,
					// savedWork gains 40 * 500 * 100 / 1000 = 2000 and cycleStart becomes 700.
					cell.savedWork += cell.workers * (1000 - cell.cycleStart - cell.cycleElapsed) * 100 / 1000;
					cell.workers = (byte) popupValues[2];
					cell.cycleStart = (short) (1000 - cell.cycleElapsed);
					break;
				case 5:
					switch (pendingAction) {
						case 102:
							if (gameFinished) {
								loadGame(4);
							} else {
								loadGame(3);
							}
							// Loading replaces the map, so the cell is fetched again from the new
							// grid.
							cell = cells[cursorY][cursorX];
							break;
						case 103:
							if (gameFinished) {
								saveGame(4);
								break;
							}
							saveGame(3);
							break;
						default:
							break;
					}
					break;
				case 7:
					switch (pendingAction) {
						case 126:
						case 127:
						case 128:
						case 129:
						case 130:
						case 131:
						case 132:
						case 133:
						case 134:
							// Actions 126 to 134 map to stock slots 0 to 8. The new holding and
							// the remaining slot-9 amount set while browsing are committed
							// together here.
							player.stock[pendingAction - 126] = popupValues[1];
							player.stock[9] = popupValues[3];
							break;
						case 135:
							// Moves the chosen amount of slot 9 from the player to this cell.
							player.stock[9] -= popupValues[1];
							cell.stock[9] += popupValues[1];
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
				// Only finished cells of these types show a price. A price of -1 is shown as 9999.
				if (remaining == 0) {
					if (cell.price != -1) {
						completionPrice = cell.price;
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
				if (remaining == 0) {
					// Option arrays hold (label id, action code) pairs written at fixed positions
					// plus optionOffset. Each optional pair that is left out lowers optionOffset
					// by 2, so later pairs slide down and the array has no gaps. Under
					// construction here, the array has 4 slots and the last pair lands at 4 - 2 =
					// 2.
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
				if (action == 103) {
					infoText = getString(97);
					bodyText = wrapText(getString(86) + "\n", font, 88);
				}
				// The two scroll pairs are added only when the text is longer than the view, e.g.
				// 4 slots instead of 10 drop, leaving 6.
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
					int[] destroyData;
					if (remaining == 0) {
						destroyData = new int[8];
					} else {
						destroyData = new int[4];
					}
					destroyData[optionOffset] = 13;
					destroyData[optionOffset + 1] = 100;
					if (remaining == 0) {
						destroyData[optionOffset + 2] = 3;
						destroyData[optionOffset + 3] = 104;
						destroyData[optionOffset + 4] = 7;
						destroyData[optionOffset + 5] = 108;
					} else {
						optionOffset -= 4;
					}
					destroyData[optionOffset + 6] = 10;
					destroyData[optionOffset + 7] = 111;
					infoText = getString(titleIds[0]);
					showPopup(1, destroyData, 0, null, getString(194));
					break;
				}
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
				{
					int[] industrialData = new int[4];
					industrialData[0] = -1;
					industrialData[1] = 0;
					industrialData[2] = resourceIcons[typeResource[action]];
					industrialData[3] = completionPrice;
					infoText = getString(titleIds[typeTextIndex[action]]);
					showPopup(1, options, actionTable[action * 2 + 1], industrialData,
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
					int[] cityLandGenericData = new int[6];
					cityLandGenericData[0] = 0;
					cityLandGenericData[1] = level;
					cityLandGenericData[2] = workers;
					cityLandGenericData[3] = 100;
					cityLandGenericData[4] = cell.stock[typeResource[type]];
					// The cap is looked up for the resource this building outputs at its level,
					// given by slot 10 of its info row.
					cityLandGenericData[5] = storageCaps[type - 7][buildingInfo[type - 7][level][10]][level];
					infoText = getString(titleIds[typeTextIndex[action]]) + "\n\n" + getString(78);
					showPopup(1, options, typeTextIndex[action], cityLandGenericData,
							getString(descriptionIds[typeTextIndex[action]]));
					break;
				}
			case 15:
				{
					int[] cityLandData;
					if (remaining == 0) {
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
						// Size is 2 fixed leading pairs, one pair per good whose threshold the
						// worker count reaches, one for the upgrade when level < 2, and 2 fixed
						// trailing pairs. The full layout is 4 + 10 * 2 + 4 = 28, matching the
						// highest index 27.
						cityLandData = new int[4 + tradeCount * 2 + 4];
					} else {
						cityLandData = new int[4];
					}
					cityLandData[optionOffset] = 13;
					cityLandData[optionOffset + 1] = 100;
					if (remaining == 0) {
						cityLandData[optionOffset + 2] = 11;
						cityLandData[optionOffset + 3] = 112;
						if (workers > 0) {
							if (tradeThresholds[0] <= workers) {
								cityLandData[optionOffset + 4] = 21;
								cityLandData[optionOffset + 5] = 126;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[1] <= workers) {
								cityLandData[optionOffset + 6] = 22;
								cityLandData[optionOffset + 7] = 127;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[2] <= workers) {
								cityLandData[optionOffset + 8] = 18;
								cityLandData[optionOffset + 9] = 128;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[3] <= workers) {
								cityLandData[optionOffset + 10] = 19;
								cityLandData[optionOffset + 11] = 129;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[4] <= workers) {
								cityLandData[optionOffset + 12] = 20;
								cityLandData[optionOffset + 13] = 130;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[5] <= workers) {
								cityLandData[optionOffset + 14] = 14;
								cityLandData[optionOffset + 15] = 131;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[6] <= workers) {
								cityLandData[optionOffset + 16] = 16;
								cityLandData[optionOffset + 17] = 132;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[7] <= workers) {
								cityLandData[optionOffset + 18] = 23;
								cityLandData[optionOffset + 19] = 133;
							} else {
								optionOffset -= 2;
							}
							if (tradeThresholds[8] <= workers) {
								cityLandData[optionOffset + 20] = 17;
								cityLandData[optionOffset + 21] = 134;
							} else {
								optionOffset -= 2;
							}
							if (cell.level < 2) {
								cityLandData[optionOffset + 22] = 8;
								cityLandData[optionOffset + 23] = 109;
							} else {
								optionOffset -= 2;
							}
						} else {
							// With no workers, all nine trade pairs and the upgrade pair are
							// skipped: 10 pairs, 20 slots.
							optionOffset -= 20;
						}
						cityLandData[optionOffset + 24] = 9;
						cityLandData[optionOffset + 25] = 110;
					} else {
						// Under construction only the first and last pairs remain. 26 - 24 puts
						// the last pair at slots 2 and 3 of the 4-slot array.
						optionOffset -= 24;
					}
					cityLandData[optionOffset + 26] = 10;
					cityLandData[optionOffset + 27] = 111;
					int[] cityLandData2 = new int[6];
					cityLandData2[0] = 0;
					cityLandData2[1] = level;
					cityLandData2[2] = workers;
					cityLandData2[3] = 100;
					cityLandData2[4] = sumStock();
					cityLandData2[5] = sumLimits();
					infoText = getString(titleIds[14]);
					showPopup(1, cityLandData, 14, cityLandData2, getString(24));
					break;
				}
			case 16:
				{
					int[] militaryData;
					if (remaining == 0) {
						if (cell.level < 2) {
							militaryData = new int[14];
						} else {
							militaryData = new int[12];
						}
					} else {
						militaryData = new int[4];
					}
					militaryData[optionOffset] = 13;
					militaryData[optionOffset + 1] = 100;
					if (remaining == 0) {
						militaryData[optionOffset + 2] = 11;
						militaryData[optionOffset + 3] = 112;
						militaryData[optionOffset + 4] = 4;
						militaryData[optionOffset + 5] = 105;
						militaryData[optionOffset + 6] = 15;
						militaryData[optionOffset + 7] = 135;
						if (cell.level < 2) {
							militaryData[optionOffset + 8] = 8;
							militaryData[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						militaryData[optionOffset + 10] = 9;
						militaryData[optionOffset + 11] = 110;
					} else {
						optionOffset -= 10;
					}
					militaryData[optionOffset + 12] = 10;
					militaryData[optionOffset + 13] = 111;
					int[] militaryData2 = new int[6];
					militaryData2[0] = 0;
					militaryData2[1] = level;
					militaryData2[2] = workers;
					militaryData2[3] = 100;
					militaryData2[4] = cell.stock[9];
					militaryData2[5] = storageCaps[type - 7][9][level];
					infoText = getString(titleIds[15]);
					showPopup(1, militaryData, 15, militaryData2, getString(16));
					break;
				}
			case 17:
				{
					int[] blacksmithData;
					if (remaining == 0) {
						// Level 0 lacks the 9/110 pair and level 2 lacks the 8/109 pair, so only
						// level 1 gets both, and 2 more slots.
						if (cell.level < 2 && cell.level > 0) {
							if (gameFinished) {
								blacksmithData = new int[20];
							} else {
								blacksmithData = new int[18];
							}
						} else if (gameFinished) {
							blacksmithData = new int[18];
						} else {
							blacksmithData = new int[16];
						}
					} else if (gameFinished) {
						blacksmithData = new int[12];
					} else {
						blacksmithData = new int[10];
					}
					blacksmithData[optionOffset] = 13;
					blacksmithData[optionOffset + 1] = 100;
					if (remaining == 0) {
						blacksmithData[optionOffset + 2] = 11;
						blacksmithData[optionOffset + 3] = 112;
						blacksmithData[optionOffset + 4] = 4;
						blacksmithData[optionOffset + 5] = 105;
						blacksmithData[optionOffset + 6] = 24;
						blacksmithData[optionOffset + 7] = 116;
						if (cell.level < 2) {
							blacksmithData[optionOffset + 8] = 8;
							blacksmithData[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						if (cell.level > 0) {
							blacksmithData[optionOffset + 10] = 9;
							blacksmithData[optionOffset + 11] = 110;
						} else {
							optionOffset -= 2;
						}
					} else {
						// The 24/116 pair is offered even while building. The 8 removed slots
						// cover the three pairs after it plus the 9/110 pair. With game not
						// finished, the end pair moves a further 2 down to land at 8 in a 10-slot
						// array.
						blacksmithData[optionOffset + 2] = 24;
						blacksmithData[optionOffset + 3] = 116;
						optionOffset -= 8;
					}
					blacksmithData[optionOffset + 12] = 1;
					blacksmithData[optionOffset + 13] = 102;
					blacksmithData[optionOffset + 14] = 2;
					blacksmithData[optionOffset + 15] = 103;
					if (gameFinished) {
						blacksmithData[optionOffset + 16] = 0;
						blacksmithData[optionOffset + 17] = 142;
					} else {
						optionOffset -= 2;
					}
					blacksmithData[optionOffset + 18] = 10;
					blacksmithData[optionOffset + 19] = 111;
					int[] blacksmithData2 = new int[6];
					blacksmithData2[0] = 0;
					blacksmithData2[1] = level;
					blacksmithData2[2] = workers;
					blacksmithData2[3] = 100;
					blacksmithData2[4] = sumStock();
					blacksmithData2[5] = sumLimits();
					infoText = getString(titleIds[16]);
					showPopup(1, blacksmithData, 16, blacksmithData2, getString(14));
					break;
				}
			case 18:
				{
					int[] loggingData;
					if (remaining == 0) {
						for (int resource = 0; resource < 10; resource++) {
							// workers moves in steps of 20, so workers / 20 is the number of
							// worker groups. Each group needs one multiple of the rate, e.g. rate
							// 3 with 60 workers needs 9 in stock.
							if (productionRates[type - 7][level][resource] * workers / 20 > player.stock[resource]) {
								affordable = false;
							}
						}
						int groupStock = 0;
						for (int member = 0; member < 3; member++) {
							// Slot 10 of the rate row picks a resource group. The combined stock
							// of its three members must cover slot 11 times the worker groups.
							groupStock += player.stock[resourceGroups[productionRates[type - 7][level][10]][member]];
						}
						if (groupStock < productionRates[type - 7][level][11] * workers / 20) {
							affordable = false;
						}
						if (cell.level < 2) {
							// The 0/101 pair appears only when indexOfTask gives -1 for this cell,
							// the inputs are covered and there is at least one worker. The array
							// size must follow the same test used again further down.
							if (indexOfTask(activeTasks, cell) == -1 && affordable && workers > 0) {
								loggingData = new int[14];
							} else {
								loggingData = new int[12];
							}
						} else if (indexOfTask(activeTasks, cell) == -1 && affordable && workers > 0) {
							loggingData = new int[12];
						} else {
							loggingData = new int[10];
						}
					} else {
						loggingData = new int[4];
					}
					loggingData[optionOffset] = 13;
					loggingData[optionOffset + 1] = 100;
					if (remaining == 0) {
						loggingData[optionOffset + 2] = 11;
						loggingData[optionOffset + 3] = 112;
						loggingData[optionOffset + 4] = 4;
						loggingData[optionOffset + 5] = 105;
						if (indexOfTask(activeTasks, cell) == -1 && affordable && workers > 0) {
							loggingData[optionOffset + 6] = 0;
							loggingData[optionOffset + 7] = 101;
						} else {
							optionOffset -= 2;
						}
						if (cell.level < 2) {
							loggingData[optionOffset + 8] = 8;
							loggingData[optionOffset + 9] = 109;
						} else {
							optionOffset -= 2;
						}
						loggingData[optionOffset + 10] = 9;
						loggingData[optionOffset + 11] = 110;
					} else {
						optionOffset -= 10;
					}
					loggingData[optionOffset + 12] = 10;
					loggingData[optionOffset + 13] = 111;
					// affordable was only needed for sizing this option list and is reset before
					// the popup is shown.
					affordable = true;
					int[] loggingData2 = new int[6];
					loggingData2[0] = 0;
					loggingData2[1] = level;
					loggingData2[2] = workers;
					loggingData2[3] = 100;
					// While indexOfTask finds this cell, the displayed amount is 0.
					if (indexOfTask(activeTasks, cell) == -1) {
						loggingData2[4] = workers / 20;
					} else {
						loggingData2[4] = 0;
					}
					loggingData2[5] = maxWorkers[level] / 20;
					infoText = getString(titleIds[17]);
					showPopup(1, loggingData, 17, loggingData2, getString(10));
					break;
				}
			case 101:
				{
					int[] returnData = new int[6];
					returnData[0] = 12;
					returnData[1] = type;
					returnData[2] = 13;
					returnData[3] = 113;
					returnData[4] = 10;
					returnData[5] = 111;
					infoText = getString(90);
					showPopup(5, returnData, -1, null, wrapText(getString(72) + "\n", font, 88));
					break;
				}
			case 104:
				{
					int[] selectData = new int[10];
					selectData[0] = 12;
					selectData[1] = type;
					selectData[2] = 5;
					selectData[3] = 106;
					selectData[4] = 6;
					selectData[5] = 107;
					selectData[6] = 13;
					selectData[7] = 114;
					selectData[8] = 10;
					selectData[9] = 111;
					// Unit selections start at 6, so lower values left by another popup are raised
					// first.
					if (popupSelection < 6) {
						popupSelection = 6;
					}
					infoText = getString(88);
					showPopup(2, selectData, popupSelection, null,
							getString(descriptionIds[popupSelection]) + ": " + getString(titleIds[popupSelection]));
					break;
				}
			case 105:
				{
					int[] disbandData = new int[10];
					disbandData[0] = 12;
					disbandData[1] = type;
					disbandData[2] = 5;
					disbandData[3] = 106;
					disbandData[4] = 6;
					disbandData[5] = 107;
					disbandData[6] = 13;
					disbandData[7] = type;
					disbandData[8] = 10;
					disbandData[9] = 111;
					infoText = getString(96);
					showPopup(4, disbandData, -1, popupValues, getString(83));
					break;
				}
			case 106:
				// increase option
				switch (popupType) {
					case 1:
						if (popupSelection < 5) {
							popupSelection++;
							while (buildCosts[popupSelection] == 0 || popupSelection == type) {
								// Wraps from the top entry to 0, or to 1 when the cell itself is
								// type 0, since 0 would be skipped anyway. At least one entry with
								// a nonzero cost other than the cell's own type is needed, or the
								// loop never ends.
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
							// popupSelection must occur in unitOrder, or the search runs past the
							// end.
							for (orderIndex = 0; unitOrder[orderIndex] != popupSelection; orderIndex++) {}
							// step to the next unit that is still below its limit
							do {
								// Unit selection s maps to cell type s - 6 + 7 = s + 1. Units
								// whose count has reached their limit are passed over, and a limit
								// of -1 never blocks. At least one unit must be below its limit
								// for the loop to end.
								if (popupSelection == unitOrder[unitOrder.length - 1]) {
									popupSelection = unitOrder[0];
								} else {
									orderIndex++;
									popupSelection = unitOrder[orderIndex];
								}
							} while (countCellsOfType(popupSelection - 6 + 7) >= unitLimits[popupSelection - 6 + 7]
									&& unitLimits[popupSelection - 6 + 7] != -1);
							showItemLabel();
							break;
						}
					case 4:
						// In the worker popup, this step lowers the count by 20 and never below 0.
						if (popupValues[2] > 0) {
							popupValues[2] -= 20;
						}
						break;
					case 5:
						// Scrolling is only possible when the text fills the view. The offset
						// stops at countLines + 1 - visibleLines.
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
									int resource = 0;
									// Maps the shown icon back to a resource index. If several
									// resources share the icon, the last match wins, and resource
									// 0 is the default.
									for (int iconIndex = 0; iconIndex < resourceIcons.length; iconIndex++) {
										if (resourceIcons[iconIndex] == popupValues[0]) {
											resource = iconIndex;
										}
									}
									if (popupValues[1] > 0) {
										popupValues[1]--;
										// popupValues[1] is the target holding and popupValues[3]
										// the remaining slot-9 amount. Above the current stock,
										// moving down undoes a purchase and refunds
										// tradePrices[0]. At or below it, moving down sells at
										// tradePrices[1].
										if (popupValues[1] >= player.stock[resource]) {
											popupValues[3] += tradePrices[0][level][resource];
											popupText = getString(71);
										} else {
											popupValues[3] += tradePrices[1][level][resource];
											popupText = getString(87);
										}
										// A target equal to the current stock means no trade, so
										// the hint text is cleared.
										if (popupValues[1] == player.stock[resource]) {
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
						// Moves in rows of 23 while listRows + listScroll / 23 stays above 0. With
						// 5 rows, it can reach -115.
						if (listRows - 1 + listScroll / 23 + 1 > 0) {
							listScroll -= 23;
						}
						break;
					case 9:
						// The fixed area of this popup type takes 225 / font height lines, e.g. 15
						// with a 15-pixel font, and these count as scrollable content along with
						// the text.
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
					case 1:
						if (popupSelection > -1) {
							do {
								// Wraps from 0 to 4, or to 3 when the cell is type 4, and skips
								// zero-cost entries and the cell's own type. At least one valid
								// entry is required for the loop to end.
								if (popupSelection == 0) {
									if (type == 4) {
										popupSelection = 3;
									} else {
										popupSelection = 4;
									}
								} else {
									popupSelection--;
								}
							} while (buildCosts[popupSelection] == 0 || popupSelection == type);
						}
						showItemPair();
						break;
					case 2:
						{
							int orderIndex;
							for (orderIndex = 0; unitOrder[orderIndex] != popupSelection; orderIndex++) {}
							// step to the previous unit that is still below its limit
							do {
								if (popupSelection == unitOrder[0]) {
									popupSelection = unitOrder[unitOrder.length - 1];
								} else {
									orderIndex--;
									popupSelection = unitOrder[orderIndex];
								}
							} while (countCellsOfType(popupSelection - 6 + 7) >= unitLimits[popupSelection - 6 + 7]
									&& unitLimits[popupSelection - 6 + 7] != -1);
							showItemLabel();
							break;
						}
					case 4:
						for (int resource = 0; resource < 10; resource++) {
							// A raise is allowed only if the inputs for one more 20-worker group
							// are in stock and the new count stays within maxWorkers for this
							// level. With rate 2 and 40 workers, 2 * 60 / 20 = 6 must be on hand.
							if (productionRates[type - 7][level][resource] * (popupValues[2] + 20) / 20 > player.stock[resource]) {
								affordable = false;
							}
						}
						// A negative group index in slot 10 means the row has no group input, so
						// the group check is skipped.
						if (productionRates[type - 7][level][10] >= 0
								&& productionRates[type - 7][level][11] * (popupValues[2] + 20) / 20
										> player.stock[resourceGroups[productionRates[type - 7][level][10]][0]]
										+ player.stock[resourceGroups[productionRates[type - 7][level][10]][1]]
										+ player.stock[resourceGroups[productionRates[type - 7][level][10]][2]]) {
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
									// of the player's building.
									if (popupValues[3] >= tradePrices[0][level][resource]
											&& popupValues[1] < storageCaps[player.type - 7][resource][player.level]) {
										popupValues[1]++;
										if (popupValues[1] <= player.stock[resource]) {
											popupValues[3] -= tradePrices[1][level][resource];
											popupText = getString(87);
										} else {
											popupValues[3] -= tradePrices[0][level][resource];
											popupText = getString(71);
										}
										if (popupValues[1] == player.stock[resource]) {
											popupText = "";
										}
									}
									break;
								}
							case 16:
								// The amount is bounded both by what the player holds and by the
								// free room left in this cell.
								if (popupValues[1] < player.stock[9]
										&& popupValues[1] < storageCaps[type - 7][9][level] - cell.stock[9]) {
									popupValues[1]++;
								}
								break;
							default:
								break;
						}
						break;
					case 8:
						// Scrolls back up one row at a time until listScroll returns to 0.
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
					// When the choice comes from the cell's own option, the cell's type is
					// excluded: type 0 defaults to choice 1, and any other type to choice 0.
					if (pendingAction == type) {
						if (type == 0) {
							selected = 1;
							if (buildCosts[1] > player.stock[9]) {
								affordable = false;
							}
						} else {
							selected = 0;
							if (buildCosts[0] > player.stock[9]) {
								affordable = false;
							}
						}
					} else {
						selected = popupSelection;
						if (buildCosts[buildableTypes[selected]] > player.stock[9]) {
							affordable = false;
						}
					}
					int[] makeData;
					// The confirm pair 13/113 is added only when slot 9 covers the cost. Otherwise
					// the cancel pair moves up by 2.
					if (affordable) {
						makeData = new int[10];
					} else {
						makeData = new int[8];
					}
					makeData[optionOffset] = 12;
					makeData[optionOffset + 1] = type;
					makeData[optionOffset + 2] = 5;
					makeData[optionOffset + 3] = 106;
					makeData[optionOffset + 4] = 6;
					makeData[optionOffset + 5] = 107;
					if (affordable) {
						makeData[optionOffset + 6] = 13;
						makeData[optionOffset + 7] = 113;
					} else {
						optionOffset -= 2;
					}
					makeData[optionOffset + 8] = 10;
					makeData[optionOffset + 9] = 111;
					int[] makeDataInt = new int[4];
					makeDataInt[0] = -1;
					makeDataInt[1] = 0;
					makeDataInt[2] = 15;
					switch (selected) {
						case 0:
							makeDataInt[3] = buildCosts[0];
							break;
						case 1:
							makeDataInt[3] = buildCosts[1];
							break;
						default:
							break;
					}
					if (pendingAction == type) {
						switch (selected) {
							case 0:
								makeDataInt[3] = buildCosts[0];
								break;
							case 1:
								makeDataInt[3] = buildCosts[1];
								break;
							default:
								break;
						}
					} else {
						makeDataInt[3] = buildCosts[buildableTypes[selected]];
					}
					infoText = getString(98);
					showPopup(1, makeData, selected, makeDataInt,
							getString(descriptionIds[selected]) + " - " + getString(titleIds[selected]));
					break;
				}
			case 109:
				{
					for (int resource = 0; resource < 10; resource++) {
						// Prices the next level, so this is reached only when level + 1 fits the
						// table. The option lists shown add 8/109 only for level < 2.
						if (upgradeCosts[type - 7][level + 1][resource] > player.stock[resource]) {
							affordable = false;
						}
					}
					int[] turnData;
					if (affordable) {
						turnData = new int[6];
					} else {
						turnData = new int[4];
					}
					turnData[optionOffset] = 12;
					turnData[optionOffset + 1] = type;
					if (affordable) {
						turnData[optionOffset + 2] = 13;
						turnData[optionOffset + 3] = 113;
					} else {
						optionOffset -= 2;
					}
					turnData[optionOffset + 4] = 10;
					turnData[optionOffset + 5] = 111;
					int costCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						// Counts nonzero costs first so the (icon, amount) array is exactly twice
						// that size.
						if (upgradeCosts[type - 7][level + 1][resource] > 0) {
							costCount++;
						}
					}
					int[] turnDataInt = new int[costCount * 2];
					for (int resource = 0; resource < 10; resource++) {
						if (upgradeCosts[type - 7][level + 1][resource] > 0) {
							turnDataInt[entry] = resourceIcons[resource];
							turnDataInt[entry + 1] = upgradeCosts[type - 7][level + 1][resource];
							entry += 2;
						}
					}
					infoText = getString(99);
					showPopup(3, turnData, -1, turnDataInt, getString(84));
					break;
				}
			case 110:
				{
					int[] demolishData;
					// The button layout must match the text shown below, so both use the same
					// wrapped string.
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
					// Two cases are handled apart: a cell-type pendingAction shows the
					// buildingInfo rows, while 109 and 110 are routed to the production-rate
					// table.
					if (pendingAction == type && pendingAction != 110 && pendingAction != 109) {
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
									// 66 = 3 levels times (1 leading pair + 10 resource pairs)
									// times 2 values.
									dataInt = new int[66];
									for (int row = 0; row <= 2; row++) {
										dataInt[dataIdx] = resourceIcons[buildingInfo[type - 7][row][10]];
										dataIdx++;
										dataInt[dataIdx] = buildingInfo[type - 7][row][11];
										dataIdx++;
										for (int resource = 0; resource < 10; resource++) {
											dataInt[dataIdx] = resourceIcons[resource];
											dataIdx++;
											dataInt[dataIdx] = buildingInfo[type - 7][row][resource];
											dataIdx++;
										}
									}
									break;
								}
							default:
								break;
						}
					} else if (pendingAction == 114) {
						infoText = wrapText(infoText + "\n" + getString(85) + "\n", font, 88);
						int dataIdx = 0;
						dataInt = new int[66];
						for (int row = 0; row <= 2; row++) {
							dataInt[dataIdx] = 0;
							dataIdx++;
							dataInt[dataIdx] = productionRates[buildableTypes[popupSelection] - 7][row][11];
							dataIdx++;
							for (int resource = 0; resource < 10; resource++) {
								dataInt[dataIdx] = resourceIcons[resource];
								dataIdx++;
								dataInt[dataIdx] = productionRates[buildableTypes[popupSelection] - 7][row][resource];
								dataIdx++;
							}
						}
					} else if (pendingAction == 110 || pendingAction == 109) {
						infoText = wrapText(infoText + "\n" + getString(85) + "\n", font, 88);
						int dataIdx = 0;
						dataInt = new int[66];
						for (int row = 0; row <= 2; row++) {
							dataInt[dataIdx] = 0;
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
						// Selects the text index for this type, so the detail popup shows the
						// building's own entry.
						popupSelection = typeTextIndex[type];
					}
					int[] isFullscreenAlertData;
					// Without a table and with text that fits, only the single 13/pendingAction
					// pair is offered. Otherwise scroll pairs are added.
					if (countLines(infoText) + 1 <= visibleLines && dataInt == null) {
						isFullscreenAlertData = new int[2];
					} else {
						isFullscreenAlertData = new int[6];
						isFullscreenAlertData[2] = 5;
						isFullscreenAlertData[3] = 106;
						isFullscreenAlertData[4] = 6;
						isFullscreenAlertData[5] = 107;
					}
					isFullscreenAlertData[0] = 13;
					isFullscreenAlertData[1] = pendingAction;
					if (dataInt != null) {
						showPopup(9, isFullscreenAlertData, popupSelection, dataInt, infoText);
						break;
					}
					showPopup(5, isFullscreenAlertData, popupSelection, popupValues, infoText);
					break;
				}
			case 112:
				{
					int[] buildListData = new int[4];
					buildListData[0] = 13;
					buildListData[1] = type;
					buildListData[2] = 10;
					buildListData[3] = 111;
					// Starts at 1 for the leading pair, which holds the raw slot-10 group index
					// and its amount, not an icon.
					int entryCount = 1;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (productionRates[type - 7][level][resource] > 0) {
							entryCount++;
						}
					}
					int[] buildListInt = new int[entryCount * 2];
					buildListInt[0] = productionRates[type - 7][level][10];
					workAmount = 0;
					// Type 18 counts its full worker number with no cycle share, so its savedWork
					// is not used.
					if (type == 18) {
						workAmount = cell.workers * 100;
					} else {
						workAmount = cell.savedWork + cell.workers * (1000 - cell.cycleStart) * 100 / 1000;
					}
					// (rate * work + 1000) / 2000 rounds to the nearest unit. With rate 3 and work
					// 3500, 11500 / 2000 gives 5.
					buildListInt[1] = (productionRates[type - 7][level][11] * workAmount + 1000) / 2000;
					for (int resource = 0; resource < 10; resource++) {
						if (productionRates[type - 7][level][resource] > 0) {
							buildListInt[entry + 2] = resourceIcons[resource];
							buildListInt[entry + 3] = (productionRates[type - 7][level][resource] * workAmount + 1000) / 2000;
							entry += 2;
						}
					}
					infoText = getString(100);
					listScroll = 0;
					showPopup(8, buildListData, -1, buildListInt, getString(68));
					break;
				}
			case 113:
				// confirm
				switch (popupType) {
					case 1:
						// The cost is taken from slot 9 before placing, and the build time is
						// scaled by 100.
						player.stock[9] -= buildCosts[buildableTypes[popupSelection]];
						placeUnit(cell, buildableTypes[popupSelection],
								(short) (buildTimes[buildableTypes[popupSelection]] * 100));
						break;
					case 3:
						switch (pendingAction) {
							case 109:
								consumeStep(cell);
								advanceUnit(cell);
								break;
							case 114:
								createUnit(cell, buildableTypes[popupSelection]);
								break;
							case 136:
								restoreStock(cell);
								retreatUnit(cell);
								break;
							default:
								break;
						}
						break;
					case 5:
						switch (pendingAction) {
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
						// popupSelection - 6 + 7 - 7 is popupSelection - 6, the table row of the
						// unit type popupSelection + 1. The cost level comes from the current
						// cell.
						if (upgradeCosts[popupSelection - 6 + 7 - 7][level][resource] > player.stock[resource]) {
							affordable = false;
						}
					}
					int[] createUnitData;
					if (affordable) {
						createUnitData = new int[6];
					} else {
						createUnitData = new int[4];
					}
					createUnitData[optionOffset] = 12;
					createUnitData[optionOffset + 1] = 104;
					if (affordable) {
						createUnitData[optionOffset + 2] = 13;
						createUnitData[optionOffset + 3] = 113;
					} else {
						optionOffset -= 2;
					}
					createUnitData[optionOffset + 4] = 10;
					createUnitData[optionOffset + 5] = 111;
					int costCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (upgradeCosts[popupSelection - 6 + 7 - 7][level][resource] > 0) {
							costCount++;
						}
					}
					int[] createUnitDataSec = new int[costCount * 2];
					for (int resource = 0; resource < 10; resource++) {
						if (upgradeCosts[popupSelection - 6 + 7 - 7][level][resource] > 0) {
							createUnitDataSec[entry] = resourceIcons[resource];
							createUnitDataSec[entry + 1] = upgradeCosts[popupSelection - 6 + 7 - 7][level][resource];
							entry += 2;
						}
					}
					infoText = getString(89);
					showPopup(3, createUnitData, popupSelection, createUnitDataSec, getString(79));
					break;
				}
			case 115:
				{
					int[] captureData = new int[6];
					captureData[0] = 12;
					captureData[1] = 113;
					captureData[2] = 13;
					captureData[3] = 113;
					captureData[4] = 10;
					captureData[5] = 111;
					infoText = getString(90);
					showPopup(5, captureData, -1, null, wrapText(getString(73) + "\n", font, 88));
					break;
				}
			case 116:
			case 139:
				{
					int[] tributeData = new int[20];
					tributeData[0] = -1;
					tributeData[1] = 0;
					for (int resource = 0; resource < 9; resource++) {
						tributeData[resource * 2 + 2] = resourceIcons[resource];
						tributeData[resource * 2 + 2 + 1] = player.stock[resource];
					}
					int[] tributeOptions;
					// tributeData always has 20 entries, 1 header pair plus 9 resource pairs, so
					// 20 / 4 = 5 and the scroll pairs are always added.
					if (tributeData.length / 4 > 1) {
						tributeOptions = new int[8];
						tributeOptions[optionOffset + 2] = 5;
						tributeOptions[optionOffset + 3] = 106;
						tributeOptions[optionOffset + 4] = 6;
						tributeOptions[optionOffset + 5] = 107;
					} else {
						tributeOptions = new int[4];
						optionOffset -= 4;
					}
					tributeOptions[0] = 13;
					// Backing out returns to the building's own popup for 116, and to 100 for 139.
					if (currentAction == 116) {
						tributeOptions[1] = type;
					} else {
						tributeOptions[1] = 100;
					}
					tributeOptions[optionOffset + 6] = 10;
					tributeOptions[optionOffset + 7] = 111;
					listScroll = 0;
					infoText = getString(91);
					showPopup(8, tributeOptions, -1, tributeData, getString(80));
					break;
				}
			case 126:
				showEvent(0, options, null, null, type);
				break;
			case 127:
				showEvent(1, options, null, null, type);
				break;
			case 128:
				showEvent(2, options, null, null, type);
				break;
			case 129:
				showEvent(3, options, null, null, type);
				break;
			case 130:
				showEvent(4, options, null, null, type);
				break;
			case 131:
				showEvent(5, options, null, null, type);
				break;
			case 132:
				showEvent(6, options, null, null, type);
				break;
			case 133:
				showEvent(7, options, null, null, type);
				break;
			case 134:
				showEvent(8, options, null, null, type);
				break;
			case 135:
				{
					int[] sacrificeData = new int[10];
					sacrificeData[optionOffset] = 12;
					sacrificeData[optionOffset + 1] = type;
					sacrificeData[optionOffset + 2] = 5;
					sacrificeData[optionOffset + 3] = 106;
					sacrificeData[optionOffset + 4] = 6;
					sacrificeData[optionOffset + 5] = 107;
					sacrificeData[optionOffset + 6] = 13;
					sacrificeData[optionOffset + 7] = type;
					sacrificeData[optionOffset + 8] = 10;
					sacrificeData[optionOffset + 9] = 111;
					int[] sacrificeDataInt = new int[2];
					sacrificeDataInt[0] = 15;
					sacrificeDataInt[1] = 0;
					infoText = getString(92);
					showPopup(7, sacrificeData, -1, sacrificeDataInt, getString(81));
					break;
				}
			case 136:
				{
					int[] retreatData = new int[6];
					retreatData[0] = 12;
					retreatData[1] = 110;
					retreatData[2] = 13;
					retreatData[3] = 113;
					retreatData[4] = 10;
					retreatData[5] = 111;
					int refundCount = 0;
					int entry = 0;
					for (int resource = 0; resource < 10; resource++) {
						if (upgradeCosts[type - 7][level][resource] > 0) {
							refundCount++;
						}
					}
					int[] retreatDataInt = new int[refundCount * 2];
					// half of the building cost is returned
					for (int resource = 0; resource < 10; resource++) {
						if (upgradeCosts[type - 7][level][resource] > 0) {
							retreatDataInt[entry] = resourceIcons[resource];
							// The amount shown as returned is half the cost of the current level,
							// rounded down, e.g. 7 becomes 3.
							retreatDataInt[entry + 1] = upgradeCosts[type - 7][level][resource] / 2;
							entry += 2;
						}
					}
					infoText = getString(93);
					showPopup(3, retreatData, -1, retreatDataInt, getString(82));
					break;
				}
			case 137:
				{
					int[] governmentData = new int[22];
					governmentData[0] = -1;
					governmentData[1] = 0;
					for (int resource = 0; resource < 10; resource++) {
						governmentData[resource * 2 + 2] = resourceIcons[resource];
						governmentData[resource * 2 + 2 + 1] = summaryValues[resource];
					}
					int[] governmentDataInt;
					if (governmentData.length / 4 > 1) {
						governmentDataInt = new int[6];
						governmentDataInt[2] = 5;
						governmentDataInt[3] = 106;
						governmentDataInt[4] = 6;
						governmentDataInt[5] = 107;
					} else {
						governmentDataInt = new int[2];
					}
					governmentDataInt[0] = 13;
					governmentDataInt[1] = 100;
					listScroll = 0;
					infoText = getString(77);
					showPopup(8, governmentDataInt, -1, governmentData, getString(76));
					break;
				}
			case 140:
				{
					// end of year
					int[] endTurnData = new int[6];
					endTurnData[0] = 13;
					endTurnData[1] = 100;
					endTurnData[2] = 5;
					endTurnData[3] = 106;
					endTurnData[4] = 6;
					endTurnData[5] = 107;
					// Ten (icon, stock) pairs followed by the year at index 20.
					int[] endTurnDataInt = new int[21];
					for (int resource = 0; resource < 10; resource++) {
						endTurnDataInt[resource * 2] = resourceIcons[resource];
						endTurnDataInt[resource * 2 + 1] = player.stock[resource];
					}
					// The text announces the following year, year + 1.
					endTurnDataInt[20] = year;
					String endTurnText;
					if (endingReached) {
						String summary;
						if (endingType == 7) {
							summary = getString(37) + " " + (year + 1) + "\n\n" + getString(148);
						} else {
							summary = getString(37) + " " + (year + 1) + "\n\n" + getString(147);
						}
						endTurnText = wrapText(summary + "\n", font, 88);
					} else {
						endTurnText = wrapText(getString(37) + " " + (year + 1) + "\n\n" + getString(146) + "\n", font, 88);
					}
					showPopup(10, endTurnData, -1, endTurnDataInt, endTurnText);
					break;
				}
			case 141:
				{
					// total production of all finished buildings
					int[] authorityData = new int[22];
					for (int row = 0; row < mapHeight; row++) {
						for (int col = 0; col < mapWidth; col++) {
							// Totals production over every finished-type cell from 7 up except 18,
							// using the same rounding as the single-building report. Slot 0 keeps
							// 0 and slot 1 collects the group amounts.
							if (cells[row][col].type >= 7 && cells[row][col].type != 18) {
								workAmount = 0;
								workAmount = cells[row][col].savedWork
										+ cells[row][col].workers * (1000 - cells[row][col].cycleStart) * 100 / 1000;
								authorityData[1] += (productionRates[cells[row][col].type - 7][cells[row][col].level][11]
										* workAmount + 1000) / 2000;
								int entry = 2;
								for (int resource = 0; resource < 10; resource++) {
									authorityData[entry] = resourceIcons[resource];
									authorityData[entry + 1] += (productionRates[cells[row][col].type - 7][cells[row][col].level][resource]
											* workAmount + 1000) / 2000;
									entry += 2;
								}
							}
						}
					}
					int nonZeroCount = 0;
					for (int entry = 0; entry < authorityData.length; entry += 2) {
						if (authorityData[entry + 1] > 0) {
							nonZeroCount++;
						}
					}
					int[] authorityOptions;
					// Scroll pairs are added only when at least two entries are nonzero.
					if (nonZeroCount / 2 + 1 > 1) {
						authorityOptions = new int[8];
						authorityOptions[optionOffset + 2] = 5;
						authorityOptions[optionOffset + 3] = 106;
						authorityOptions[optionOffset + 4] = 6;
						authorityOptions[optionOffset + 5] = 107;
					} else {
						authorityOptions = new int[4];
						optionOffset -= 4;
					}
					authorityOptions[0] = 13;
					authorityOptions[1] = 100;
					authorityOptions[optionOffset + 6] = 10;
					authorityOptions[optionOffset + 7] = 111;
					listScroll = 0;
					infoText = getString(189);
					showPopup(8, authorityOptions, -1, authorityData, getString(188));
					break;
				}
			case 142:
				showMessage(getString(endingTextIds[endingType]) + "\n\n" + getString(206) + ": " + bonusCount
						+ "\n" + getString(187) + ": " + cashDisplay, false);
				break;
			default:
				break;
		}
	}
}
