import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends FullCanvas implements CommandListener, Runnable {

	private Thread gameThread = null;
	Random random = new Random();
	private Graphics graphics = null;
	static Image images[] = new Image[91];
	/**
	 * 5 is the value before any key press and after a new game. Presses store the same codes that
	 * applyKeyDirection writes into direction.
	 */
	static byte btn = 5;
	// bit set of the keys and game actions held down
	private int pressedKeys;
	public static int direction;
	static boolean softRightPressed = false;
	static boolean softLeftPressed = false;
	static byte boardX = 0;
	static byte boardY = 0;
	static int airport3;
	static byte focusIndex = 0;
	static byte cursorIndex;
	static byte[][] dtx = new byte[2][3];
	static int[] bonusTable = new int[9];
	static byte bonusIndex;
	static byte turnCount;
	static byte spawnCount;
	static byte heroGroup = 0;
	static byte messageIndex = 0;
	static byte[] dmenuEntry = new byte[60];
	static int[] px = new int[6];
	static int[] py = new int[6];
	static byte[] pnjtailor = new byte[6];
	static byte[] wind = new byte[6];
	static byte[] actorState = new byte[6];
	static byte[] PRJ = new byte[6];
	static byte[] actorFrame = new byte[6];
	static int[] actorTimer = new int[6];
	static int[] actorDelay = new int[6];
	static int[][] ActCBN = new int[2][6];
	static int[][] ActTMN = new int[2][6];
	static int[] actorSpeed = new int[6];
	static int[] wHp = new int[6];
	static int[] wAkHp = new int[6];
	static int[] dParts = new int[6];
	static int[] defaultParts = new int[6];
	static byte[] offset = new byte[6];
	static int windowTitToHero;
	static byte hits = 0;
	static byte[] actorKind = new byte[6];
	static int gplt;
	static int pdm;
	static int bonusScore;
	static byte comboCount;
	static byte[] comboFlags = new byte[2];
	static int elapsedTime;
	static byte attackLevel;
	static byte defenseLevel;
	// key presses are ignored while this is not zero
	static byte inputLock = 0;
	static byte col;
	static byte row;
	static byte stage;
	static int countdown = 168;
	static int pedestalid;
	static int experience;
	static byte attacking;
	static int bonusTicks;
	static int[] scoreboard = new int[3];
	static byte[] levelAchieved = new byte[14];
	static byte[] levelFlagsA = new byte[13];
	static byte[] levelFlagsC = new byte[13];
	static byte[] achieved = new byte[14];
	static byte[] achievedFlagsA = new byte[13];
	static byte[] achievedFlagsC = new byte[13];
	static byte GoodLuck;
	static byte pickupCount;
	static byte[] kord = null;
	static boolean[] actorActive = new boolean[6];
	static int[][] gparr = new int[6][2];
	static int[] vkordr = new int[6];
	static int pathStep;
	static int[][][] score2 = new int[2][5][2];
	static int[][] unitTable = new int[10][11];
	static byte[] levelFlags = new byte[10];
	static String chDescription = null;
	static byte[][] LOWFROUNDTIME = new byte[6][2];
	static byte iceKeysLevelTime_main;
	static byte pixelid = 0;
	static boolean lasskee_prev;
	static byte zoomNNN;
	static byte sstate;
	static boolean aboutgame;
	static boolean tutorialHappened;
	int exitCounters = 0;
	Image backImage = null;

	/**
	 * Maps held keys to a direction code: 0 up, 1 down, 2 left, 3 right, 4 for key 5 or FIRE, 6
	 * for key 0. Later checks win, so the last matching bit decides.
	 */
	public void applyKeyDirection() {
		if (0 != (pressedKeys & 1))
			direction = 6;
		if (0 != (pressedKeys & 4))
			direction = 0;
		if (0 != (pressedKeys & 0x10))
			direction = 2;
		if (0 != (pressedKeys & 0x40))
			direction = 3;
		if (0 != (pressedKeys & 0x100))
			direction = 1;
		if (0 != (pressedKeys & 0x20))
			direction = 4;

		// These checks run after the keypad ones, so a held direction key or FIRE overrides a held
		// number key. When no bit is set, direction keeps its last value.
		if (0 != (pressedKeys & 0x20000))
			direction = 0;
		if (0 != (pressedKeys & 0x10000))
			direction = 2;
		if (0 != (pressedKeys & 0x40000))
			direction = 3;
		if (0 != (pressedKeys & 0x80000))
			direction = 1;
		if (0 != (pressedKeys & 0x100000))
			direction = 4;
	}

	public void keyPressed(int keyCode) {
		int gameAction = 0;
		// Presses are dropped, not queued, while inputLock is set.
		if (inputLock == 0) {
			switch (keyCode) {
				case -7: // right soft key
					if (inputLock == 0)
						softRightPressed = true;
					break;
				case -6: // left soft key
					if (inputLock == 0)
						softLeftPressed = true;
					break;
				case KEY_NUM0:
					pressedKeys |= 1;
					btn = 6;
					break;
				case KEY_NUM2:
					pressedKeys |= 4;
					btn = 0;
					// Pressing a direction clears the bit of its opposite, so 2 and 8, or 4 and 6,
					// are never held together. Releasing one does not bring back the other.
					pressedKeys &= ~0x100;
					break;
				case KEY_NUM4:
					pressedKeys |= 0x10;
					btn = 2;
					pressedKeys &= ~0x40;
					break;
				case KEY_NUM5:
					pressedKeys |= 0x20;
					btn = 4;
					break;
				case KEY_NUM6:
					pressedKeys |= 0x40;
					btn = 3;
					pressedKeys &= ~0x10;
					break;
				case KEY_NUM8:
					pressedKeys |= 0x100;
					btn = 1;
					pressedKeys &= ~4;
					break;
				default:
					try {
						// getGameAction can throw for a key code with no game action. gameAction
						// then stays 0, which matches no case, so the key is ignored.
						gameAction = getGameAction(keyCode);
					} catch (Exception e) {
					}
					switch (gameAction) {
						case UP:
							pressedKeys |= 0x20000;
							btn = 0;
							pressedKeys &= ~0x80000;
							break;
						case LEFT:
							pressedKeys |= 0x10000;
							btn = 2;
							pressedKeys &= ~0x40000;
							break;
						case RIGHT:
							pressedKeys |= 0x40000;
							btn = 3;
							pressedKeys &= ~0x10000;
							break;
						case DOWN:
							pressedKeys |= 0x80000;
							btn = 1;
							pressedKeys &= ~0x20000;
							break;
						case FIRE:
							pressedKeys |= 0x100000;
							btn = 4;
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * This is not gated by inputLock, so a key pressed before the lock still has its bit cleared
	 * on release. The soft key flags are never cleared here.
	 */
	public void keyReleased(int keyCode) {
		int gameAction = 0;
		switch (keyCode) {
			case KEY_NUM0:
				pressedKeys &= ~1;
				break;
			case KEY_NUM2:
				pressedKeys &= ~4;
				break;
			case KEY_NUM4:
				pressedKeys &= ~0x10;
				break;
			case KEY_NUM5:
				pressedKeys &= ~0x20;
				break;
			case KEY_NUM6:
				pressedKeys &= ~0x40;
				break;
			case KEY_NUM8:
				pressedKeys &= ~0x100;
				break;
			default:
				try {
					gameAction = getGameAction(keyCode);
				} catch (Exception e) {
				}
				switch (gameAction) {
					case UP:
						pressedKeys &= ~0x20000;
						break;
					case LEFT:
						pressedKeys &= ~0x10000;
						break;
					case RIGHT:
						pressedKeys &= ~0x40000;
						break;
					case DOWN:
						pressedKeys &= ~0x80000;
						break;
					case FIRE:
						pressedKeys &= ~0x100000;
						break;
					default:
						break;
				}
				break;
		}
	}

	public void paintBoard() {
		// index of the current room's first tile in the map
		int mkordr = pedestalid;
		graphics.drawImage(images[70], boardX, boardY, 0);

		switch (stage) {
			case 0:
				{
					for (int aned = 0; aned < 7; aned++) {
						for (int aned2 = 0; aned2 < 7; aned2++) {
							// kord is read row by row, 49 entries from pedestalid. mkordr advances
							// once per cell even when the tile draws nothing.
							switch (kord[mkordr]) {

								case 5:
									if (dmenuEntry[15] == 0) {
										// A tile's origin is the board offset plus its index times
										// 24. For example, column 3 gives 3 * 16 * 3 / 2 = 72.
										// Each tile is 24 pixels square, matching the fillRect
										// size in stage 2.
										graphics.drawImage(images[76], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
										break;
									}
									graphics.drawImage(images[78], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								case 3:
									graphics.drawImage(images[72], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;

								case 1:
									graphics.drawImage(images[79], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								case 6:

									// Tile 6 draws the same floor as tile 5, with images[71] on
									// top.
									if (dmenuEntry[15] == 0) {
										graphics.drawImage(images[76], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
									} else {
										graphics.drawImage(images[78], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
									}

									graphics.drawImage(images[71], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);

									break;
								default:
									break;

							}
							mkordr++;
						}
					}
					// Actors are drawn between the two tile passes, so tile kinds 2 and 4 in the
					// second pass appear on top of them.
					for (int bt3 = 0; bt3 < 6; bt3++) {
						ActHit(bt3);
						if (PRJ[actorKind[bt3]] > 0) {
							stati(1, bt3);
						}

					}

					// second pass draws the tiles that cover the actors
					mkordr = pedestalid;
					graphics.setColor(0, 0, 80);
					for (int aned = 0; aned < 7; aned++) {
						for (int aned2 = 0; aned2 < 7; aned2++) {
							switch (kord[mkordr]) {
								case 2:
								case 4:
									graphics.drawImage(images[71], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								default:
									break;
							}
							mkordr++;
						}

					}
					break;

				}

			case 1:
				{

					// A nonzero dmenuEntry[28] switches tile 4 to images[85] and, outside the
					// listed rooms, adds the scattered sprites.
					if (dmenuEntry[28] == 0)
						for (int aned = 0; aned < 7; aned++) {
							for (int aned2 = 0; aned2 < 7; aned2++) {
								switch (kord[mkordr]) {
									case 1:
										graphics.drawImage(images[79], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
										break;

									case 3:
										graphics.drawImage(images[77], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
										break;

									case 4:
										graphics.drawImage(images[76], boardX + (aned2 << 4) * 3 / 2,
												boardY + (aned * 16) * 3 / 2, 0);
										break;
									default:
										break;
								}
								mkordr++;
							}
						}

					else {

						// Rooms in this list skip the scattered sprites. For example, row 1, col 2
						// gives 9.
						switch (row * 7 + col) {
							case 0:
							case 1:
							case 2:
							case 7:
							case 8:
							case 9:
							case 14:
							case 15:
							case 16:
							case 21:
							case 28:
								for (int aned = 0; aned < 7; aned++) {
									for (int aned2 = 0; aned2 < 7; aned2++) {
										switch (kord[mkordr]) {
											case 1:
												graphics.drawImage(images[79], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;

											case 3:
												graphics.drawImage(images[77], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;

											case 4:
												graphics.drawImage(images[85], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;
											default:
												break;
										}
										mkordr++;
									}
								}
								break;
							default:
								for (int aned = 0; aned < 7; aned++) {
									for (int aned2 = 0; aned2 < 7; aned2++) {
										switch (kord[mkordr]) {
											case 1:
												graphics.drawImage(images[79], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;

											case 3:
												graphics.drawImage(images[77], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;

											case 4:
												graphics.drawImage(images[85], boardX + (aned2 << 4) * 3 / 2,
														boardY + (aned * 16) * 3 / 2, 0);
												break;
											default:
												break;
										}
										mkordr++;
									}
								}

								// random sprites scattered over empty tiles
								mkordr = pedestalid;

								for (int aned = 0; aned < 7; aned++) {
									for (int aned2 = 0; aned2 < 7; aned2++) {
										if (kord[mkordr] == 0) {
											// nextInt() >>> 1 drops the sign bit, so the remainder
											// is never negative. About 2 in 10 empty tiles get a
											// sprite on each paint, offset by -12 to +11 pixels.
											// New values are drawn every call, so the sprites move
											// on each repaint.
											if ((random.nextInt() >>> 1) % 10 < 2) {
												graphics.drawImage(images[81],
														boardX + (aned2 << 4) * 3 / 2 - 12 + ((random.nextInt() >>> 1) % 24),
														boardY + (aned * 16) * 3 / 2 - 12
																+ ((random.nextInt() >>> 1) % 24),
														0);
											}
										}
										mkordr++;
									}

								}
								break;

						}
					}
					for (int bt3 = 0; bt3 < 6; bt3++) {
						ActHit(bt3);
						if (PRJ[actorKind[bt3]] > 0) {
							stati(1, bt3);
						}

					}

					break;

				}
			case 2:
				{
					graphics.setColor(0, 0, 0);

					for (int aned = 0; aned < 7; aned++) {
						for (int aned2 = 0; aned2 < 7; aned2++) {
							switch (kord[mkordr]) {
								case 1:
									graphics.drawImage(images[79], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								case 5:

									graphics.drawImage(images[76], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								case 3:

									graphics.drawImage(images[75], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								case 6:

									graphics.drawImage(images[76], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);

									graphics.drawImage(images[74], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);

									break;
								case 7:

									// Tile 7 is a plain black square, using the color set just
									// before the loop.
									graphics.fillRect(boardX + (aned2 << 4) * 3 / 2, boardY + (aned * 16) * 3 / 2, 24, 24);

									break;
								default:
									break;
							}

							mkordr++;
						}
					}
					for (int bt3 = 0; bt3 < 6; bt3++) {
						ActHit(bt3);
						if (PRJ[actorKind[bt3]] > 0) {
							stati(1, bt3);
						}

					}

					mkordr = pedestalid;
					graphics.setColor(0, 0, 0);
					for (int aned = 0; aned < 7; aned++) {
						for (int aned2 = 0; aned2 < 7; aned2++) {
							switch (kord[mkordr]) {
								case 2:
									graphics.drawImage(images[74], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;

								case 4:
									graphics.drawImage(images[73], boardX + (aned2 << 4) * 3 / 2,
											boardY + (aned * 16) * 3 / 2, 0);
									break;
								default:
									break;
							}
							mkordr++;
						}
					}
					break;
				}
			default:
				break;

		}

		// Only actor 0 gets a text line. Its text depends on pnjtailor[0] and is empty for values
		// other than 2 and 3.
		for (int bt3 = 0; bt3 < 6; bt3++) {
			if (PRJ[bt3] > 0 && pnjtailor[bt3] >= 0) {
				switch (bt3) {
					case 0:
						chDescription = "";
						switch (pnjtailor[0]) {

							case 2:

								chDescription = GCtlFrag(0, messageIndex);
								break;
							case 3:

								chDescription = GCtlFrag(1, 2 + stage * 3);

								break;
							default:
								break;
						}

						// Each dtx flag is 0 or 1, so times 255 gives an empty or full channel.
						// With dtx[1] set to {1, 0, 0} in initState, the values are 255, 0, 0.
						drawOutlinedText(chDescription, boardX + px[0] + 12, py[0] - 12 - airport3, dtx[1][0] * 255,
								dtx[1][1] * 255, dtx[1][2] * 255, 255, 255, 255, true);
						break;
					default:
						break;

				}
				// Both weapon_arrw calls are skipped unless GoodLuck is 0.
				if (GoodLuck == 0) {
					weapon_arrw(0, bt3);
					weapon_arrw(1, bt3);
				}
			}

		}

	}

	public void initState(int st) {

		switch (st) {

			case 0: // new game
				for (byte i = 0; i < 91; i++) {
					images[i] = null;
				}
				dtx[0][0] = 0;
				dtx[0][1] = 1;
				dtx[0][2] = 0;
				dtx[1][0] = 1;
				dtx[1][1] = 0;
				dtx[1][2] = 0;
				exitCounters = 0;
				heroGroup = 0;
				levelFlags[0] = 1;
				levelFlags[3] = 1;
				levelFlags[6] = 1;
				focusIndex = 0;
				cursorIndex = 0;
				btn = 5;
				stage = 0;
				bonusIndex = 4;
				// Each entry is 20 * (index + 1): 20, 40, up to 180.
				bonusTable[0] = 20;
				bonusTable[1] = 20 + 20;
				bonusTable[2] = 20 + 20 * 2;
				bonusTable[3] = 20 + 20 * 3;
				bonusTable[4] = 20 + 20 * 4;
				bonusTable[5] = 20 + 20 * 5;
				bonusTable[6] = 20 + 20 * 6;
				bonusTable[7] = 20 + 20 * 7;
				bonusTable[8] = 20 + 20 * 8;

				// The loop runs 14 times, the size of the largest array. The guards keep the 5-,
				// 3- and 13-entry arrays in bounds.
				for (byte hNNss = 0; hNNss < 14; hNNss++) {
					if (hNNss < 5) {
						for (byte hNs = 0; hNs < 2; hNs++) {

							// For each of the 2 rows, entry n is {10, 50 - 10n}, giving 50, 40,
							// 30, 20, 10.
							score2[hNs][hNNss][0] = 10;
							score2[hNs][hNNss][1] = (50 - hNNss * 10);
						}
					}
					if (hNNss < 3) {
						scoreboard[hNNss] = 0;
					}
					if (hNNss < 13) {
						achievedFlagsA[hNNss] = 0;
						achievedFlagsC[hNNss] = 0;
					}
					achieved[hNNss] = 0;
				}

				pnjtailor[5] = 0;
				unitTable[0][0] = 1;
				unitTable[0][1] = 40;
				unitTable[0][2] = 12;
				unitTable[0][3] = 2;
				unitTable[0][4] = 5;
				unitTable[0][5] = 13;
				unitTable[0][6] = 33;
				unitTable[0][7] = 40;
				unitTable[0][8] = 0;
				unitTable[0][9] = 0;
				unitTable[0][10] = 0;
				unitTable[1][0] = 1;
				unitTable[1][1] = 43;
				unitTable[1][2] = 12;
				unitTable[1][3] = 2;
				unitTable[1][4] = 5;
				unitTable[1][5] = 13;
				unitTable[1][6] = 33;
				unitTable[1][7] = 43;
				unitTable[1][8] = 0;
				unitTable[1][9] = 0;
				unitTable[1][10] = 0;
				unitTable[2][0] = 1;
				unitTable[2][1] = 25;
				unitTable[2][2] = 15;
				unitTable[2][3] = 2;
				unitTable[2][4] = 5;
				unitTable[2][5] = 10;
				unitTable[2][6] = 33;
				unitTable[2][7] = 30;
				unitTable[2][8] = 0;
				unitTable[2][9] = 0;
				unitTable[2][10] = 0;
				unitTable[3][0] = 1;
				unitTable[3][1] = 25;
				unitTable[3][2] = 15;
				unitTable[3][3] = 2;
				unitTable[3][4] = 6;
				unitTable[3][5] = 10;
				unitTable[3][6] = 24;
				unitTable[3][7] = 25;
				unitTable[3][8] = 0;
				unitTable[3][9] = 0;
				unitTable[3][10] = 0;
				unitTable[4][0] = 1;
				unitTable[4][1] = 25;
				unitTable[4][2] = 13;
				unitTable[4][3] = 10;
				unitTable[4][4] = 6;
				unitTable[4][5] = 10;
				unitTable[4][6] = 24;
				unitTable[4][7] = 25;
				unitTable[4][8] = 0;
				unitTable[4][9] = 0;
				unitTable[4][10] = 0;
				unitTable[5][0] = 1;
				unitTable[5][1] = 25;
				unitTable[5][2] = 15;
				unitTable[5][3] = 7;
				unitTable[5][4] = 6;
				unitTable[5][5] = 12;
				unitTable[5][6] = 24;
				unitTable[5][7] = 30;
				unitTable[5][8] = 0;
				unitTable[5][9] = 0;
				unitTable[5][10] = 0;
				unitTable[6][0] = 1;
				unitTable[6][1] = 40;
				unitTable[6][2] = 15;
				unitTable[6][3] = 4;
				unitTable[6][4] = 5;
				unitTable[6][5] = 15;
				unitTable[6][6] = 24;
				unitTable[6][7] = 40;
				unitTable[6][8] = 0;
				unitTable[6][9] = 0;
				unitTable[6][10] = 0;
				unitTable[7][0] = 1;
				unitTable[7][1] = 40;
				unitTable[7][2] = 16;
				unitTable[7][3] = 3;
				unitTable[7][4] = 5;
				unitTable[7][5] = 13;
				unitTable[7][6] = 24;
				unitTable[7][7] = 30;
				unitTable[7][8] = 0;
				unitTable[7][9] = 0;
				unitTable[7][10] = 0;
				unitTable[8][0] = 1;
				unitTable[8][1] = 35;
				unitTable[8][2] = 17;
				unitTable[8][3] = 2;
				unitTable[8][4] = 5;
				unitTable[8][5] = 15;
				unitTable[8][6] = 24;
				unitTable[8][7] = 40;
				unitTable[8][8] = 0;
				unitTable[8][9] = 0;
				unitTable[8][10] = 0;
				unitTable[9][0] = 1;
				unitTable[9][1] = 50;
				unitTable[9][2] = 30;
				unitTable[9][3] = 1;
				unitTable[9][4] = 6;
				unitTable[9][5] = 25;
				unitTable[9][6] = 45;
				unitTable[9][7] = 50;
				unitTable[9][8] = 0;
				unitTable[9][9] = 0;
				unitTable[9][10] = 0;
				wAkHp[5] = 0;
				defaultParts[5] = 0;
				experience = 0;
				actorSpeed[5] = 0;
				actorDelay[5] = 0;
				pdm = 0;
				bonusScore = 0;
				attackLevel = 0;
				defenseLevel = 0;
				break;
			case 1: // level start
				messageIndex = 0;
				sstate = 0;
				tutorialHappened = false;
				aboutgame = false;
				lasskee_prev = false;
				zoomNNN = 0;
				countdown = 168;
				bonusTicks = 0;
				hits = 0;
				switch (stage) {
					// Stage 3 keeps whatever windowTitToHero held before.
					case 0:
						windowTitToHero = 400;
						break;
					case 1:
						windowTitToHero = 700;
						break;
					case 2:
						iceKeysLevelTime_main = 0;
						windowTitToHero = 300;
						pixelid = 0;
						break;
					default:
						break;
				}
				spawnCount = 0;
				turnCount = 0;
				GoodLuck = 0;
				attacking = 0;
				elapsedTime = 0;
				comboCount = 0;
				comboFlags[0] = 0;
				comboFlags[1] = 0;
				pickupCount = 0;
				GoodLuck = 0;

				for (byte hNN = 0; hNN < 14; hNN++) {
					if (hNN < 13) {
						// Level flags start from the achieved arrays, not from what a previous
						// attempt left in the level arrays.
						levelFlagsA[hNN] = achievedFlagsA[hNN];
						levelFlagsC[hNN] = achievedFlagsC[hNN];
					}
					levelAchieved[hNN] = achieved[hNN];
				}

				// This clears all 60 menu entries. PRJ and LOWFROUNDTIME are cleared only for
				// actors 0 to 4, since actor 5 is set up separately below.
				for (byte kCC = 0; kCC < 60; kCC++) {
					dmenuEntry[kCC] = 0;
					if (kCC < 5) {
						PRJ[kCC] = 0;
						LOWFROUNDTIME[kCC][0] = 0;
						LOWFROUNDTIME[kCC][1] = 0;
					}

				}
				switch (stage) {
					case 0:
						col = 0;
						row = 6;
						// 72 is column 3 of 24-pixel tiles. py[5] values of 120 and 48 are rows 5
						// and 2.
						px[5] = 72;
						py[5] = 120;
						wind[5] = 0;
						break;
					case 1:
						col = 6;
						row = 6;
						px[5] = 72;
						py[5] = 120;
						wind[5] = 0;
						break;
					case 2:
						col = 0;
						row = 0;
						px[5] = 72;
						py[5] = 48;
						wind[5] = 1;
						break;
					case 3:
						col = 6;
						row = 0;
						px[5] = 72;
						py[5] = 48;
						wind[5] = 1;
						break;
					default:
						break;
				}
				// each room is 7 x 7 tiles
				pedestalid = (row * 7 + col) * 7 * 7;
				vkordr[5] = 0;
				gparr[5][0] = 0;
				gparr[5][1] = 0;
				actorActive[5] = false;
				actorState[5] = 0;
				PRJ[5] = 1;
				actorFrame[5] = 0;
				actorTimer[5] = 0;
				ActCBN[0][5] = 0;
				ActTMN[0][5] = 0;
				dParts[5] = defaultParts[5];
				wHp[5] = wAkHp[5];
				gplt = pdm;
				offset[5] = 0;
				pathStep = 0;
				// This runs last so that it sees the reset counters, start room and pedestalid.
				initLevel();
				break;

			default:

				break;
		}

	}

}
