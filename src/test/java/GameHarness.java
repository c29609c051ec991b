/*
 * Shared base for the tests: one GameCanvas per JVM, found by launching the MIDlet headless and
 * waiting for its display to show a canvas. Tests read and write the game's static fields from the
 * test thread while the game runs its own loop. So each helper waits on a condition, sleeps past a
 * tick, or holds the loop on the press-5 hint before touching state.
 */
import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless mode, as the README's start does
 * with a window, and drives its canvas the way a player does: a key is held across a game tick
 * (100 ms) and released once a tick has taken it.
 */
class GameHarness {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static GameCanvas game;

	interface Condition {
		boolean holds();
	}

	/**
	 * Synchronized, so only one caller can launch the MIDlet; later calls just return the saved
	 * canvas.
	 */
	static synchronized GameCanvas start() {
		if (game == null) {
			Headless.main(new String[] { "--appclassloader", "system", "san594" });
			waitFor(new Condition() {
				public boolean holds() {
					return san594.display != null && san594.display.getCurrent() instanceof GameCanvas;
				}
			});
			game = (GameCanvas) san594.display.getCurrent();
			waitScreen(0);
		}
		return game;
	}

	static void waitFor(Condition condition) {
		// A 15 second limit; the timeout error names the current screen and transition, so a stuck
		// wait shows where it stopped.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + GameCanvas.currentState + ", blockInput "
						+ GameCanvas.transition);
			}
			sleep(20);
		}
	}

	/** Waits until the screen is current and no wipe or load is running. */
	static void waitScreen(final int state) {
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.currentState == state && GameCanvas.transition == 0;
			}
		});
		// Once the screen has settled, a further 250 ms lets a couple of 100 ms ticks run before
		// the test goes on.
		sleep(250);
	}

	/** Holds the key until a tick has taken it, then releases it. */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 400;
		// A tick that takes the key puts pressedKey back to 5 and clears the soft-key flags. The
		// 400 ms cap keeps a key that no screen reads from blocking the test.
		while ((GameCanvas.pressedKey != 5 || GameCanvas.rightSoftPressed || GameCanvas.leftSoftPressed)
				&& System.currentTimeMillis() < end) {
			sleep(5);
		}
		game.keyReleased(keyCode);
		sleep(150);
	}

	static void press5() {
		press(Canvas.KEY_NUM5);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Holds the game loop on the press-5 hint, so a test can call the game's methods alone. */
	static void holdLoop() {
		start();
		// Setting the hint flag stops the loop from advancing the game; the 300 ms lets a tick
		// already running finish first.
		game.pressKeyHintShown = true;
		sleep(300);
	}

	static void releaseLoop() {
		// pressedKey 5 means no key, so the resumed loop takes no press left over from the held
		// period.
		GameCanvas.pressedKey = 5;
		game.pressKeyHintShown = false;
		sleep(300);
	}
}
