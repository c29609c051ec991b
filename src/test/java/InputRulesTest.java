/*
 * Checks how keys map to the game's codes: 0 up, 1 down, 2 left, 3 right, 4 for 5 and FIRE, 6 for
 * the 0 key, 5 for none. It also checks how opposite directions and the transition block treat
 * presses and releases. The loop stays held throughout but still reads keys each tick. So
 * releaseAll clears every key and flag after each test, and afterTick times the presses of 5 and
 * FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The key rules of keyPressed, keyReleased and applyKeyDirection. The held loop still reads the
 * keys each tick, and 5 or FIRE would end the hold, so those are pressed just after a tick.
 */
public class InputRulesTest extends GameHarness {
	@Before
	public void hold() {
		holdLoop();
	}

	@After
	public void releaseAll() {
		GameCanvas.transition = 0;
		int[] keys = { Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
				Canvas.KEY_NUM8, key(Canvas.UP), key(Canvas.DOWN), key(Canvas.LEFT), key(Canvas.RIGHT),
				key(Canvas.FIRE) };
		for (int k : keys) {
			game.keyReleased(k);
		}
		GameCanvas.rightSoftPressed = false;
		GameCanvas.leftSoftPressed = false;
		GameCanvas.pressedKey = 5;
	}

	static int key(int gameAction) {
		// The MIDP Canvas lookup from a game action to this device's key code.
		return game.getKeyCode(gameAction);
	}

	/** The key code the held keys give now, starting from 5 (none). */
	static int heldKey() {
		// heldKey is reset to none first, so the result comes only from the keys applyKeyDirection
		// finds held.
		GameCanvas.heldKey = 5;
		game.applyKeyDirection();
		return GameCanvas.heldKey;
	}

	/** Waits until the loop has just read the keys, which leaves most of a tick free. */
	static void afterTick() {
		// The held loop turns a held 0 key into heldKey 6 each tick. Writing 9 first and waiting
		// for 6 catches the moment just after a tick, leaving most of 100 ms before the next one.
		game.keyPressed(Canvas.KEY_NUM0);
		GameCanvas.heldKey = 9;
		waitFor(() -> GameCanvas.heldKey == 6);
		game.keyReleased(Canvas.KEY_NUM0);
	}

	@Test
	public void numberKeysAndArrowsGiveTheirSlotAndDirection() {
		int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM0,
				key(Canvas.UP), key(Canvas.DOWN), key(Canvas.LEFT), key(Canvas.RIGHT), Canvas.KEY_NUM5,
				key(Canvas.FIRE) };
		int[] codes = { 0, 1, 2, 3, 6, 0, 1, 2, 3, 4, 4 };
		for (int i = 0; i < keys.length; i++) {
			// 5 and FIRE (code 4) would end the hold if a tick saw them, so they are pressed right
			// after a tick.
			if (codes[i] == 4) {
				afterTick();
			}
			GameCanvas.pressedKey = 5;
			game.keyPressed(keys[i]);
			int slot = GameCanvas.pressedKey;
			// pressedKey is cleared before heldKey() runs, so the press's code and the held-key
			// code are measured apart.
			GameCanvas.pressedKey = 5;
			int heldKey = heldKey();
			game.keyReleased(keys[i]);
			assertEquals("key " + keys[i], codes[i], slot);
			assertEquals("key " + keys[i], codes[i], heldKey);
			// Once the key is released, nothing is held.
			assertEquals(5, heldKey());
		}
		// a held arrow or FIRE wins over a held number key
		game.keyPressed(Canvas.KEY_NUM2);
		game.keyPressed(key(Canvas.RIGHT));
		// NUM2 alone gives 0, but with RIGHT also held the arrow's 3 wins.
		assertEquals(3, heldKey());
	}

	@Test
	public void aDirectionDropsItsOppositeAndItsReleaseDoesNotBringItBack() {
		int[][] pairs = { { Canvas.KEY_NUM8, Canvas.KEY_NUM2 }, { Canvas.KEY_NUM6, Canvas.KEY_NUM4 },
				{ key(Canvas.DOWN), key(Canvas.UP) }, { key(Canvas.RIGHT), key(Canvas.LEFT) } };
		int[] codes = { 0, 2, 0, 2 };
		for (int i = 0; i < pairs.length; i++) {
			game.keyPressed(pairs[i][0]);
			game.keyPressed(pairs[i][1]);
			// The second key of each pair wins, e.g. 8 then 2 gives 0 (up): the earlier opposite
			// was dropped on the press.
			assertEquals(codes[i], heldKey());
			game.keyReleased(pairs[i][1]);
			// Releasing the winner leaves none, not the dropped opposite, so it has to be pressed
			// again.
			assertEquals(5, heldKey());
			game.keyReleased(pairs[i][0]);
		}
	}

	@Test
	public void softKeysRaiseTheirFlagsAndABlockDropsPressesButNotReleases() {
		game.keyPressed(GameHarness.LEFT_SOFT);
		assertTrue(GameCanvas.leftSoftPressed);
		assertFalse(GameCanvas.rightSoftPressed);
		game.keyPressed(GameHarness.RIGHT_SOFT);
		assertTrue(GameCanvas.rightSoftPressed);
		game.keyReleased(GameHarness.RIGHT_SOFT);
		// A soft key's release leaves its flag set; only the test clears it here.
		assertTrue(GameCanvas.rightSoftPressed);
		GameCanvas.rightSoftPressed = false;
		GameCanvas.leftSoftPressed = false;
		game.keyPressed(Canvas.KEY_NUM2);
		// NUM2 is held from before the block. With transition -1 every press below is ignored: no
		// pressedKey, no soft flags, and NUM8 does not drop NUM2, so the held code stays 0.
		GameCanvas.transition = -1;
		GameCanvas.pressedKey = 5;
		game.keyPressed(Canvas.KEY_NUM8);
		game.keyPressed(key(Canvas.LEFT));
		game.keyPressed(GameHarness.LEFT_SOFT);
		game.keyPressed(GameHarness.RIGHT_SOFT);
		assertEquals(5, GameCanvas.pressedKey);
		assertFalse(GameCanvas.rightSoftPressed || GameCanvas.leftSoftPressed);
		assertEquals(0, heldKey());
		game.keyReleased(Canvas.KEY_NUM2);
		// A release still counts during the block: NUM2 goes and nothing is held.
		assertEquals(5, heldKey());
	}
}
