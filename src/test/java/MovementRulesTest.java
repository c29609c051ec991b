/*
 * Checks movement, room changes and spawning on battlefield 0 by calling canMove, moveUnit,
 * enterRoom and spawnUnits directly with the loop held. loadBattlefield loads stage 0 once for the
 * class, with the hero set up as character 0. roam resets battle mode, speed 5, event flags and
 * dialog state before each test. Rooms sit in a grid of 7 columns, each room 7 × 7 tiles of 24
 * pixels, and gridOffset is (row × 7 + col) × 49.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of moving and entering rooms on battlefield 0: canMove, moveUnit, enterRoom and
 * spawnUnits, called with the loop held. Every room's tiles (5, 1) and (5, 5) block.
 */
public class MovementRulesTest extends GameHarness {
	@BeforeClass
	public static void loadBattlefield() {
		holdLoop();
		GameCanvas.stage = 0;
		GameCanvas.unitCharacter[5] = 0;
		GameCanvas.maxHp[5] = 40;
		GameCanvas.attack[5] = 13;
		GameCanvas.range[5] = 33;
		// The battlefield's images are loaded before initState(1) builds its state, as entering a
		// battle does.
		game.loadImages(1, 0);
		game.initState(1);
	}

	@Before
	public void roam() {
		holdLoop();
		GameCanvas.battleMode = 0;
		GameCanvas.speed[5] = 5;
		GameCanvas.damageShown[0][5] = 0;
		GameCanvas.eventActive = false;
		GameCanvas.battleState = 0;
		for (int i = 0; i < 60; i++) {
			// The room events below fire only while their flags are clear, so every test starts
			// with all 60 cleared.
			GameCanvas.eventFlags[i] = 0;
		}
	}

	/** Enters the room as a room change does, then clears it of units. */
	static void enter(int row, int col) {
		// Each unit is set in slot 0 to 4 after enterRoom(4) runs, because slots 0 to 4 are
		// emptied just below.
		GameCanvas.row = (byte) row;
		GameCanvas.col = (byte) col;
		game.enterRoom(4);
		for (int i = 0; i < 5; i++) {
			GameCanvas.unitActive[i] = 0;
		}
	}

	static void put(int i, int x, int y) {
		GameCanvas.unitActive[i] = 1;
		GameCanvas.spriteFrame[i] = 0;
		GameCanvas.spriteX[i] = x;
		GameCanvas.spriteY[i] = y;
	}

	static void move(int dir, int times) {
		for (int i = 0; i < times; i++) {
			game.moveUnit(5, dir);
		}
	}

	@Test
	public void unitsInTheWayBlockUnlessFallenOrOnTheOtherSide() {
		enter(1, 1);
		put(5, 72, 72);
		put(1, 72, 48);
		GameCanvas.unitCharacter[1] = 0;
		GameCanvas.speed[1] = 5;
		// A soldier directly above (y 48) blocks moving up; down stays free, and the soldier
		// cannot move down into the player.
		assertFalse(game.canMove(5, 0));
		assertTrue(game.canMove(5, 1));
		assertFalse(game.canMove(1, 1));
		GameCanvas.spriteY[1] = 43; // a body and a step away
		assertTrue(game.canMove(5, 0));
		GameCanvas.spriteY[1] = 48;
		GameCanvas.spriteFrame[1] = 5;
		// A fallen unit (frame 5) does not block.
		assertTrue(game.canMove(5, 0));
		GameCanvas.spriteFrame[1] = 0;
		GameCanvas.unitCharacter[1] = 4;
		// An ally (character 4) neither blocks the player nor is blocked by him.
		assertTrue(game.canMove(5, 0));
		assertTrue(game.canMove(1, 1));
		GameCanvas.unitCharacter[1] = 0;
		put(1, 96, 72);
		assertFalse(game.canMove(5, 3));
		assertTrue(game.canMove(5, 2));
		GameCanvas.spriteX[1] = 102;
		// At x 102 the gap is 30 pixels, more than a body plus a step, 24 + 5 = 29, so moving
		// right is allowed.
		assertTrue(game.canMove(5, 3));
		GameCanvas.spriteX[1] = 96;
		GameCanvas.unitActive[1] = 0;
		assertTrue(game.canMove(5, 3));
		put(1, 96, 72);
		move(3, 1);
		// moveUnit obeys the same rule: with the soldier back at 96, the player stays at 72.
		assertEquals(72, GameCanvas.spriteX[5]);
	}

	@Test
	public void wallsStopUnitsFlushAndAHalfBlockedOneSlidesRoundTheCorner() {
		enter(1, 1);
		put(5, 90, 24);
		move(3, 1);
		// Speed 5 takes x from 90 to 95; the next step stops flush at 96, where the right side
		// meets tile (5, 1) at 120.
		assertEquals(95, GameCanvas.spriteX[5]);
		move(3, 1);
		assertEquals(96, GameCanvas.spriteX[5]);
		move(3, 1);
		assertEquals(96, GameCanvas.spriteX[5]);
		put(5, 120, 150);
		move(0, 2);
		// Two steps up from y 150 reach 145 and then stop flush at 144, just below tile (5, 5),
		// whose rows end at 143.
		assertEquals(144, GameCanvas.spriteY[5]);
		move(0, 1);
		assertEquals(144, GameCanvas.spriteY[5]);
		// only the right corner is under the wall: the unit slides left a pixel a step
		put(5, 100, 144);
		move(0, 4);
		assertEquals(96, GameCanvas.spriteX[5]);
		assertEquals(144, GameCanvas.spriteY[5]);
		// Once x is 96 the unit is clear of the tile and moves up the full 5, to 139.
		move(0, 1);
		assertEquals(139, GameCanvas.spriteY[5]);
		// No room change: still row 1, col 1, room 8.
		assertEquals(1 * 7 + 1, GameCanvas.row * 7 + GameCanvas.col);
	}

	@Test
	public void leavingAnEdgeEntersTheNeighbourFromTheOtherSideUnlessABattleHoldsIt() {
		enter(1, 1);
		put(5, 72, 2);
		// A step up from y 2 leaves the top edge into row 0 and arrives at the bottom, y 144, in
		// room 1 (offset 49). A unit spawns there, and hudY is 0.
		move(0, 1);
		assertEquals(0, GameCanvas.row);
		assertEquals(1, GameCanvas.col);
		assertEquals(1 * 49, GameCanvas.gridOffset);
		assertEquals(144, GameCanvas.spriteY[5]);
		assertEquals(0, GameCanvas.hudY);
		assertEquals(1, GameCanvas.unitActive[0]);
		enter(0, 1);
		put(5, 72, 160);
		move(1, 1);
		assertEquals(1, GameCanvas.row);
		// Going down from the bottom arrives at y 0 in row 1, and hudY becomes 141.
		assertEquals(0, GameCanvas.spriteY[5]);
		assertEquals(141, GameCanvas.hudY);
		enter(1, 1);
		put(5, 155, 72);
		move(3, 1);
		assertEquals(2, GameCanvas.col);
		assertEquals(0, GameCanvas.spriteX[5]);
		// Off the right edge from x 155 the player arrives at x 0 in col 2, offset (7 + 2) × 49 =
		// 441.
		assertEquals((1 * 7 + 2) * 49, GameCanvas.gridOffset);
		enter(1, 2);
		GameCanvas.battleMode = 1;
		put(5, 72, 2);
		move(0, 1);
		// battleMode 1 stops the unit at the top edge, y 0, instead of changing room.
		assertEquals(0, GameCanvas.spriteY[5]);
		GameCanvas.battleMode = 4;
		put(5, 72, 143);
		move(1, 4);
		// battleMode 4 also holds the room: four steps down from 143 stop at 144.
		assertEquals(144, GameCanvas.spriteY[5]);
		assertEquals(1 * 7 + 2, GameCanvas.row * 7 + GameCanvas.col);
	}

	@Test
	public void roomEventsFireOnEntryAndOtherRoomsGetARandomLayout() {
		// Tasks 9 and 1 are cleared so their room events fire again.
		GameCanvas.shuTasks[9] = 0;
		GameCanvas.shuTasks[1] = 0;
		// room 3: the lord's battle
		enter(0, 2);
		game.enterRoom(3);
		assertEquals(20, GameCanvas.dialogId);
		assertEquals(20, GameCanvas.eventId);
		assertEquals(2, GameCanvas.battleState);
		assertEquals(2, GameCanvas.battleMode);
		assertTrue(GameCanvas.dialogOpen);
		assertEquals(1, GameCanvas.shuTasks[9]);
		assertEquals(1, GameCanvas.unitActive[0]);
		assertEquals(3, GameCanvas.unitCharacter[0]);
		assertEquals(100, GameCanvas.hp[0]);
		// The lord fight also puts slot 0 in as character 3 with 100 hp, moves the player to (48,
		// 120) and marks task 9.
		assertEquals(48, GameCanvas.spriteX[5]);
		assertEquals(120, GameCanvas.spriteY[5]);
		// room 0: the first visit opens dialog 11 with four one-hp soldiers, a later one only
		// brings them back
		GameCanvas.battleMode = 0;
		GameCanvas.battleState = 0;
		enter(0, 1);
		game.enterRoom(2);
		assertEquals(11, GameCanvas.dialogId);
		assertEquals(2, GameCanvas.battleState);
		// The first visit sets event flags 10 and 11 and task 1.
		assertEquals(1, GameCanvas.eventFlags[10] & GameCanvas.eventFlags[11] & GameCanvas.shuTasks[1]);
		GameCanvas.battleState = 0;
		GameCanvas.dialogId = 0;
		// Re-entry opens no dialog and leaves event 11 current: slot 0 stays empty, and slots 1 to
		// 4 come back as character -1 with 1 hp.
		game.enterRoom(4);
		assertEquals(0, GameCanvas.battleState);
		assertEquals(0, GameCanvas.dialogId);
		assertEquals(11, GameCanvas.eventId);
		assertEquals(0, GameCanvas.unitActive[0]);
		for (int i = 1; i < 5; i++) {
			assertEquals(1, GameCanvas.unitActive[i]);
			assertEquals(-1, GameCanvas.unitCharacter[i]);
			assertEquals(1, GameCanvas.hp[i]);
		}
		// room 17 holds the duel only after events 12 and 15; before them it is an ordinary room,
		// whose first roll here picks two enemies (slot 1 may be the healer, -2) and three allies
		GameCanvas.row = 2;
		GameCanvas.col = 2;
		Random random = game.random;
		// The first roll is forced to 0, and the real generator goes back in right after the call.
		game.random = firstRoll(0, random);
		game.enterRoom(3);
		game.random = random;
		assertEquals(0, GameCanvas.battleState);
		assertEquals(0, GameCanvas.battleMode);
		int[] levels = { 1, 0, 4, 4, 4 };
		for (int i = 0; i < 5; i++) {
			assertEquals(1, GameCanvas.unitActive[i]);
			int level = GameCanvas.unitCharacter[i];
			assertTrue(level == levels[i] || i == 1 && level == -2);
		}
	}

	@Test
	public void aMarkedRoomFillsWithEnemiesAndAnUnmarkedOneMayGoToAllies() {
		Random random = game.random;
		enter(1, 1);
		// Index 8 is this room, row 1 × 7 + col 1.
		GameCanvas.roomFlags[8] = 1;
		game.spawnUnits(5);
		assertEquals(1, GameCanvas.unitCharacter[0]);
		Set<Integer> cells = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) {
			assertEquals(1, GameCanvas.unitActive[i]);
			// A marked room gets character 1 in slot 0 and soldiers (0) in slots 1 to 4.
			assertTrue(i == 0 || GameCanvas.unitCharacter[i] == 0);
			int cell = GameCanvas.spriteY[i] / 24 * 7 + GameCanvas.spriteX[i] / 24;
			assertTrue(cells.add(cell));
			// Every unit gets its own tile, never in columns 0 or 6, and within tiles 15 to 39 of
			// the 7 × 7 room.
			assertTrue(cell % 7 > 0 && cell % 7 < 6 && cell > 14 && cell < 40);
		}
		// unmarked, first roll 9 of 10: slots 1 to useMask - 1 come as allies, slot 0 stays empty
		enter(1, 1);
		GameCanvas.roomFlags[8] = 0;
		// 18 >>> 1 = 9, and % 10 gives 9 as the first roll.
		game.random = firstRoll(18, random);
		game.spawnUnits(3);
		assertEquals(0, GameCanvas.roomFlags[8]);
		int[] expected = { 0, 1, 1, 0, 0 };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], GameCanvas.unitActive[i]);
		}
		// Both ally slots hold character 4; since 4 & 4 is 4, one check covers both.
		assertEquals(4, GameCanvas.unitCharacter[1] & GameCanvas.unitCharacter[2]);
		// unmarked, first roll 0: the room is marked and filled, enemies first
		enter(1, 1);
		GameCanvas.roomFlags[8] = 0;
		game.random = firstRoll(0, random);
		game.spawnUnits(3);
		game.random = random;
		// A first roll of 0 marks the room, and all five slots fill with the character-1 unit
		// first and soldiers after.
		assertEquals(1, GameCanvas.roomFlags[8]);
		assertEquals(1, GameCanvas.unitCharacter[0]);
		assertEquals(0, GameCanvas.unitCharacter[1]);
		for (int i = 0; i < 5; i++) {
			assertEquals(1, GameCanvas.unitActive[i]);
		}
	}

	/** A Random whose first nextInt() is the given value; the rest come from random. */
	static Random firstRoll(final int first, final Random random) {
		// Only the first nextInt() is replaced; every later call, and every other Random method,
		// goes to the given generator or to this object's own seed.
		return new Random() {
			boolean used;

			public int nextInt() {
				if (used) {
					return random.nextInt();
				}
				used = true;
				return first;
			}
		};
	}
}
