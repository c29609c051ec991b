/*
 * Drives the running game by key presses from the main menu into a battle, and checks each select
 * screen and battle rule. backToMainMenu brings every test back to the main menu (screen 0): a
 * battle is quit through its pause prompt, and the select screens are backed out with the right
 * soft key. enterBattle walks the select screens. placePlayer and placeEnemy then hold the game
 * loop and write GameCanvas's shared static arrays directly, so releaseLoop must come before any
 * key is pressed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Character and battlefield select, then the battle. */
public class BattleTest extends GameHarness {
	@Before
	public void backToMainMenu() {
		// start launches the MIDlet only on the first call in the JVM, so calling it before each
		// test costs nothing after that.
		start();
		// In a battle (screen 1) the loop is held while the pause prompt is set up with its cursor
		// on 1. The left soft key then answers it and returns to the menu, the same path
		// pauseAsksBeforeReturningToTheMenu takes by keys.
		if (GameCanvas.currentState == 1) {
			holdLoop();
			GameCanvas.battleState = 1;
			GameCanvas.cursorIndex = 1;
			releaseLoop();
			press(LEFT_SOFT);
		}
		// Screens 4 and 10 are the character and battlefield selects. Each right soft key steps
		// one screen back, and the sleep lets that change finish before the state is read again.
		while (GameCanvas.currentState == 4 || GameCanvas.currentState == 10) {
			press(RIGHT_SOFT);
			sleep(1500);
		}
		// waitScreen also waits for transition to reach 0, so the next test starts with key
		// presses accepted.
		waitScreen(0);
	}

	/** Picks the character in its group's first slot and the first battlefield offered. */
	static void enterBattle(int group) {
		press5();
		waitScreen(4);
		// Each 6 moves the focus three slots on (0, 3, 6, as
		// characterSelectStepsThroughUnlockedCharactersOnly shows), so group 0 needs no press.
		for (int i = 0; i < group; i++) {
			press(Canvas.KEY_NUM6);
		}
		press5();
		waitScreen(10);
		// The battlefield screen opens with the first battlefield it offers already focused, so a
		// plain 5 takes it.
		press5();
		waitScreen(1);
	}

	/**
	 * Builds the room's spawn masks as entering it does, clears it and puts the player at x, y
	 * facing the given way.
	 */
	static void placePlayer(int x, int y, int facing) {
		// With the loop held, enterRoom and the writes below cannot interleave with a game tick.
		holdLoop();
		// 4 is the argument a room change passes (see MovementRulesTest.enter), so the room's
		// spawn state is built as in play.
		game.enterRoom(4);
		// Slots 0 to 4 hold the room's other units and slot 5 the player; emptying 0 to 4 leaves
		// the player alone in the room.
		for (int i = 0; i < 5; i++) {
			GameCanvas.unitActive[i] = 0;
		}
		GameCanvas.spriteX[5] = x;
		GameCanvas.spriteY[5] = y;
		GameCanvas.facing[5] = (byte) facing;
	}

	/** Puts an enemy soldier in slot i at x, y that every blow hits. */
	static void placeEnemy(int i, int x, int y, int hp) {
		GameCanvas.unitActive[i] = 1;
		GameCanvas.unitCharacter[i] = 0;
		GameCanvas.spriteFrame[i] = 0;
		// A unit whose blink counter is non-zero is skipped by the swing that caused it, so it
		// starts at 0 to be hittable at once.
		GameCanvas.blinkCounters[0][i] = 0;
		GameCanvas.actionLock[i] = 0;
		GameCanvas.spriteX[i] = x;
		GameCanvas.spriteY[i] = y;
		GameCanvas.hp[i] = hp;
		// A blow lands only when the dodge roll, at least 0, is above evasion, so -1 never dodges;
		// defence 0 leaves the full attack.
		GameCanvas.evasion[i] = -1;
		GameCanvas.defense[i] = 0;
		GameCanvas.lastMoveTime[i] = Long.MAX_VALUE / 2;
	}

	@Test
	public void characterSelectStepsThroughUnlockedCharactersOnly() {
		press5();
		waitScreen(4);
		press(Canvas.KEY_NUM6);
		// Focus goes 0, 3, 6 and wraps to 0; the 4 below wraps back to 6, so character 6 becomes
		// the player's, as unitCharacter[5] shows.
		assertEquals(3, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(6, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(0, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM4);
		press5();
		waitScreen(10);
		assertEquals(6, GameCanvas.unitCharacter[5]);
		// Two right soft presses back out of the battlefield and character screens toward the
		// menu.
		press(RIGHT_SOFT);
		waitScreen(4);
		press(RIGHT_SOFT);
	}

	@Test
	public void battlefieldSelectOffersOtherKingdomsAndLoadsTheBattle() {
		press5();
		waitScreen(4);
		press5();
		waitScreen(10);
		// The focus only moves between battlefields 1 and 2: 6 goes 1 to 2 and then wraps to 1.
		assertEquals(1, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(2, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(1, GameCanvas.focusIndex);
		// scrollX falls over 300 ms with no key held, so the screen's background scrolls on its
		// own.
		int scroll = GameCanvas.scrollX;
		sleep(300);
		assertTrue(GameCanvas.scrollX < scroll);
		press5();
		waitScreen(1);
		// Battlefield 1 becomes the stage. Character 0 was picked, so the player's max hp and
		// attack come from row 0 of characterStats, columns 1 and 5.
		assertEquals(1, GameCanvas.stage);
		assertEquals(GameCanvas.characterStats[0][1], GameCanvas.maxHp[5]);
		assertEquals(GameCanvas.characterStats[0][5], GameCanvas.attack[5]);
		assertNotNull(GameCanvas.mapData);
		assertNotNull(GameCanvas.images[0]);
		assertNotNull(GameCanvas.images[88]);
	}

	@Test
	public void wallsBlockAndTheEdgeLeadsToTheNextRoom() {
		enterBattle(0);
		// stage 1 starts in room 48; tile (5, 1) of every room blocks
		placePlayer(96, 24, 3);
		releaseLoop();
		for (int i = 0; i < 6; i++) {
			press(Canvas.KEY_NUM6);
		}
		assertEquals(96, GameCanvas.spriteX[5]);
		// Starting 4 pixels from the left edge and facing left, a few steps cross into the
		// neighbour.
		placePlayer(4, 72, 2);
		releaseLoop();
		// The loop stops as soon as col changes, so at most one room change happens.
		for (int i = 0; i < 6 && GameCanvas.col == 6; i++) {
			press(Canvas.KEY_NUM4);
		}
		assertEquals(5, GameCanvas.col);
		// The player re-enters at the right side, x 144 = 168 - 24, with rooms 7 tiles of 24
		// pixels wide.
		assertEquals(144, GameCanvas.spriteX[5]);
		// Room 48 is row 6, col 6; one room left is row 6, col 5, so gridOffset is (6 × 7 + 5) ×
		// 49 = 2303.
		assertEquals((6 * 7 + 5) * 49, GameCanvas.gridOffset);
		// Entering the new room spawns at least one unit into slots 0 to 4.
		assertTrue(GameCanvas.unitActive[0] + GameCanvas.unitActive[1] + GameCanvas.unitActive[2]
				+ GameCanvas.unitActive[3] + GameCanvas.unitActive[4] != 0);
		placePlayer(144, 72, 3);
		// battleMode 1 keeps the player in the room: six presses of 6 at the right edge change
		// neither x nor col.
		GameCanvas.battleMode = 1;
		releaseLoop();
		for (int i = 0; i < 6; i++) {
			press(Canvas.KEY_NUM6);
		}
		assertEquals(144, GameCanvas.spriteX[5]);
		assertEquals(5, GameCanvas.col);
		GameCanvas.battleMode = 0;
	}

	@Test
	public void blowsTakeHpKillAndBringTheReplacement() {
		enterBattle(0);
		placePlayer(72, 72, 3);
		// An active unit in slot 0 with character 1, placed far off at (0, 0); its lastMoveTime is
		// put as far ahead as placeEnemy puts it.
		GameCanvas.unitActive[0] = 1;
		GameCanvas.unitCharacter[0] = 1;
		GameCanvas.spriteX[0] = 0;
		GameCanvas.spriteY[0] = 0;
		GameCanvas.lastMoveTime[0] = Long.MAX_VALUE / 2;
		placeEnemy(1, 96, 72, 1);
		// Experience one short of heroLevel × 50: the kill's one point reaches the exact threshold
		// at which levelUp raises the level by one.
		GameCanvas.experience = GameCanvas.heroLevel * 50 - 1;
		int level = GameCanvas.heroLevel;
		int kills = GameCanvas.killCount;
		releaseLoop();
		press5();
		sleep(600);
		// After 600 ms the struck enemy is either still at 0 hp or already back, active, somewhere
		// other than x 96.
		assertTrue(GameCanvas.hp[1] <= 0 || GameCanvas.unitActive[1] == 1 && GameCanvas.spriteX[1] != 96);
		assertEquals(kills + 1, GameCanvas.killCount);
		assertEquals(level + 1, GameCanvas.heroLevel);
		// Once slot 1's blink counter has run back to 0, the slot is active again with positive
		// hp, which is the replacement.
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.blinkCounters[0][1] == 0;
			}
		});
		assertEquals(1, GameCanvas.unitActive[1]);
		assertTrue(GameCanvas.hp[1] > 0);
	}

	@Test
	public void zeroTurnsARecoverPointIntoHp() {
		enterBattle(0);
		placePlayer(72, 72, 0);
		// One hp short of full, with two recover points.
		GameCanvas.hp[5] = GameCanvas.maxHp[5] - 1;
		GameCanvas.recoverPoints = 2;
		releaseLoop();
		press(Canvas.KEY_NUM0);
		// The first 0 fills hp to max and spends one point.
		assertEquals(GameCanvas.maxHp[5], GameCanvas.hp[5]);
		assertEquals(1, GameCanvas.recoverPoints);
		// With hp already full a second 0 spends nothing, so recoverPoints stays 1.
		press(Canvas.KEY_NUM0);
		assertEquals(1, GameCanvas.recoverPoints);
	}

	@Test
	public void theHintDialogRevealsItsTextAndCloses() {
		enterBattle(0);
		placePlayer(72, 72, 0);
		releaseLoop();
		// The right soft key opens the hint dialog, battle state 2.
		press(RIGHT_SOFT);
		assertEquals(2, GameCanvas.battleState);
		// on stage 1, before 50 kills, the hint points at the beacon (event 22)
		assertEquals(22, GameCanvas.dialogId);
		sleep(300);
		assertTrue(GameCanvas.revealedCounts[0] > 0);
		for (int i = 0; i < 10 && GameCanvas.battleState == 2; i++) {
			press5();
		}
		assertEquals(0, GameCanvas.battleState);
		assertTrue(GameCanvas.lineLengths[0] == 0 && !GameCanvas.dialogOpen);
	}

	@Test
	public void pauseAsksBeforeReturningToTheMenu() {
		enterBattle(0);
		// The left soft key opens the pause prompt (battle state 1); the right soft key cancels
		// it.
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.battleState);
		press(RIGHT_SOFT);
		assertEquals(0, GameCanvas.battleState);
		// The second left soft press moves the prompt's cursor to 1, and the third confirms it,
		// leaving for the menu.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		assertEquals(1, GameCanvas.cursorIndex);
		press(LEFT_SOFT);
		waitScreen(0);
	}

	@Test
	public void beatingTheLordRatesSavesAndUnlocks() throws Exception {
		// Group 2 is the third character group; its first battlefield offered is stage 0.
		enterBattle(2);
		assertEquals(0, GameCanvas.stage);
		placePlayer(72, 72, 3);
		// Task 6 done and event 20 current put the battle at its lord fight; slot 0 with character
		// 3 is the lord, as CombatRulesTest's level-3 lord.
		GameCanvas.shuTasks[6] = 1;
		GameCanvas.eventId = 20;
		placeEnemy(0, 96, 72, 1);
		GameCanvas.unitCharacter[0] = 3;
		GameCanvas.troops = 800;
		// The lord's kill adds one to the 60 kills, so the stored score below is 61.
		GameCanvas.killCount = 60;
		releaseLoop();
		press5();
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.battleState == 2;
			}
		});
		// Killing the lord opens dialog 21.
		assertEquals(21, GameCanvas.dialogId);
		// Up to ten 5 presses page through the dialog until the battle screen is left for screen
		// 6.
		for (int i = 0; i < 10 && GameCanvas.currentState == 1; i++) {
			press5();
		}
		waitScreen(6);
		assertEquals(3, GameCanvas.battleResult);
		// highScores[0][0] holds 6 in slot 0 and the kill count 61 in slot 1 after troops 800 and
		// 60 + 1 kills.
		assertEquals(6, GameCanvas.highScores[0][0][0]);
		assertEquals(61, GameCanvas.highScores[0][0][1]);
		press5();
		waitScreen(0);
		assertEquals(1, GameCanvas.characterUnlocked[1]);
		// Clearing the unlock in memory and then building a new GameCanvas sets it back to 1, so
		// the constructor restores it from what the result screen stored; shuRecord[12] is
		// restored the same way.
		GameCanvas.characterUnlocked[1] = 0;
		new GameCanvas(san594.display, san594.midlet);
		assertEquals(1, GameCanvas.characterUnlocked[1]);
		assertEquals(1, GameCanvas.shuRecord[12]);
	}

	@Test
	public void hpAtZeroEndsTheGameAndTheMenuKeyReturns() {
		enterBattle(0);
		placePlayer(72, 72, 3);
		placeEnemy(1, 96, 72, 50);
		// Facing 2 is left, toward the player 24 pixels away at x 72, with range 30.
		GameCanvas.facing[1] = 2;
		GameCanvas.attack[1] = 50;
		GameCanvas.range[1] = 30;
		GameCanvas.hp[5] = 1;
		GameCanvas.evasion[5] = -1;
		GameCanvas.defense[5] = 0;
		// actionLock 1 and actionTimer 2 start the enemy mid-swing, so the next ticks bring the
		// blade out at frame 3.
		GameCanvas.actionLock[1] = 1;
		GameCanvas.actionTimer[1] = 2;
		releaseLoop();
		// The player has 1 hp and neither dodge nor defence, so the blow kills; screen 8 follows,
		// and the left soft key there returns to the menu.
		waitScreen(8);
		press(LEFT_SOFT);
		waitScreen(0);
	}

	@Test
	public void hidingTheCanvasShowsThePressFiveHint() {
		enterBattle(0);
		placePlayer(72, 72, 0);
		releaseLoop();
		// Showing a Form hides the canvas; showing the canvas again sets pressKeyHintShown, which
		// holds the loop until 5 is pressed.
		san594.display.setCurrent(new Form(""));
		sleep(300);
		san594.display.setCurrent(game);
		sleep(300);
		assertTrue(game.pressKeyHintShown);
		press5();
		sleep(300);
		assertTrue(!game.pressKeyHintShown);
		// The 5 that clears the hint leaves the battle in state 2.
		assertEquals(2, GameCanvas.battleState);
	}
}
