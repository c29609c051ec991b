/*
 * Walks the menus of the one running MIDlet in a fixed order. Each test leaves the main menu as
 * the next expects, so NAME_ASCENDING and the step numbers in the names set the run order. The
 * main menu's five entries are 0 to 4: entry 1 opens screen -1, entry 2 screen -4, entry 3 screen
 * -5, and entry 4 exits. The last step ends the MIDlet, so nothing can run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus, in name order from the MIDlet's start; the exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	@BeforeClass
	public static void startGame() {
		start();
	}

	@Test
	public void step1StartEndsOnTheMainMenuWithTheTitle() {
		// start has already waited for screen 0 with no transition running.
		assertEquals(0, GameCanvas.currentState);
		assertNotNull(GameCanvas.images[0]);
		assertNotNull(game.leftArrowImage);
	}

	@Test
	public void step2MainMenuCyclesWithWrapAroundAndOpensTheEntry() {
		press(Canvas.KEY_NUM4);
		// From entry 0, a 4 wraps to the last entry, 4, and a 6 wraps back to 0.
		assertEquals(4, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(0, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM6);
		press(Canvas.KEY_NUM6);
		// Two 6 presses reach entry 2, and the left soft key opens it just as 5 does.
		press(LEFT_SOFT);
		waitScreen(-4);
		press(RIGHT_SOFT);
		waitScreen(0);
		// Coming back with the right soft key keeps the focus on the entry that was opened.
		assertEquals(2, GameCanvas.focusIndex);
	}

	@Test
	public void step3SettingsMoveCycleToggleAndReturn() {
		GameCanvas.focusIndex = 1;
		press5();
		waitScreen(-1);
		press(Canvas.KEY_NUM6);
		// Difficulty wraps within 3 to 5: 6 gives 5, then wraps to 3, and 4 from 3 wraps back to
		// 5.
		assertEquals(5, GameCanvas.difficulty);
		press(Canvas.KEY_NUM6);
		assertEquals(3, GameCanvas.difficulty);
		press(Canvas.KEY_NUM4);
		assertEquals(5, GameCanvas.difficulty);
		for (int i = 0; i < 4; i++) {
			press(Canvas.KEY_NUM8);
		}
		// Four downs stop the cursor at 3 rather than wrapping; on that row, 4 toggles sound.
		assertEquals(3, GameCanvas.cursorIndex);
		boolean sound = GameCanvas.soundEnabled;
		press(Canvas.KEY_NUM4);
		assertEquals(!sound, GameCanvas.soundEnabled);
		// Row 2 opens screen 7, the rankings that step 5 reaches with two downs.
		press(Canvas.KEY_NUM2);
		press5();
		waitScreen(7);
		press(RIGHT_SOFT);
		waitScreen(-1);
		press(RIGHT_SOFT);
		waitScreen(0);
		assertEquals(1, GameCanvas.focusIndex);
	}

	@Test
	public void step4CompletionRatesOpenTheKingdomsTaskPages() {
		// A record entry is set before the rates are opened.
		GameCanvas.wuRecord[12] = 1;
		GameCanvas.focusIndex = 1;
		press5();
		waitScreen(-1);
		press(Canvas.KEY_NUM8);
		// On row 1 the left soft key opens the rates, screen -2, and a down moves to kingdom 1.
		press(LEFT_SOFT);
		waitScreen(-2);
		press(Canvas.KEY_NUM8);
		assertEquals(1, GameCanvas.kingdomIndex);
		press5();
		// Screen -3 is the chosen kingdom's task page, and it keeps kingdomIndex 1.
		waitScreen(-3);
		assertEquals(1, GameCanvas.kingdomIndex);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		// Three downs scroll the list to 10.
		assertEquals(10, GameCanvas.listScroll);
		press(RIGHT_SOFT);
		waitScreen(-2);
		// Backing out resets the scroll to 0, so the page reopens at its top.
		assertEquals(0, GameCanvas.listScroll);
		press(RIGHT_SOFT);
		waitScreen(-1);
		press(RIGHT_SOFT);
		waitScreen(0);
	}

	@Test
	public void step5RankingsSwitchBetweenBestAndTotal() {
		GameCanvas.focusIndex = 1;
		press5();
		waitScreen(-1);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		press5();
		waitScreen(7);
		press(Canvas.KEY_NUM6);
		// On the rankings a 6 switches to view 1 and a 4 back to 0, the best and total lists.
		assertEquals(1, GameCanvas.focusIndex);
		press(Canvas.KEY_NUM4);
		assertEquals(0, GameCanvas.focusIndex);
		press(RIGHT_SOFT);
		waitScreen(-1);
		press(RIGHT_SOFT);
		waitScreen(0);
	}

	@Test
	public void step6HelpHasFourPages() {
		GameCanvas.focusIndex = 2;
		press5();
		waitScreen(-4);
		for (int i = 0; i < 5; i++) {
			press(Canvas.KEY_NUM8);
		}
		// Help has four pages, 0 to 3: five downs stop at 3 rather than wrapping.
		assertEquals(3, game.textPage);
		press(Canvas.KEY_NUM2);
		assertEquals(2, game.textPage);
		press(RIGHT_SOFT);
		waitScreen(0);
		assertEquals(2, GameCanvas.focusIndex);
	}

	@Test
	public void step7AboutHasTwoPages() {
		GameCanvas.focusIndex = 3;
		press5();
		waitScreen(-5);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM8);
		// About has two pages: two downs stop at page 1.
		assertEquals(1, game.textPage);
		press(RIGHT_SOFT);
		waitScreen(0);
		assertEquals(3, GameCanvas.focusIndex);
		// Leaving resets textPage to 0, so the next text screen opens at its first page.
		assertEquals(0, game.textPage);
	}

	@Test
	public void step8ExitSavesTheSoundSettingAndEndsTheMidlet() throws Exception {
		// Sound is turned off before the exit, so the saved value can be told from the default set
		// back below.
		GameCanvas.soundEnabled = false;
		GameCanvas.focusIndex = 4;
		press5();
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.currentState == -10;
			}
		});
		assertNotNull(game.exitImage);
		RecordStore store = RecordStore.openRecordStore("f", false);
		// Record 1 of store "f" starts with the sound flag as written by DataOutput, and it reads
		// false.
		assertFalse(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readBoolean());
		waitFor(new Condition() {
			public boolean holds() {
				// The MIDlet has ended once MicroEmulator reports a different current MIDlet.
				return MIDletBridge.getCurrentMIDlet() != san594.midlet;
			}
		});
		GameCanvas.soundEnabled = true;
		// A new canvas loads the stored flag, turning true back to false.
		new GameCanvas(san594.display, san594.midlet);
		assertFalse(GameCanvas.soundEnabled);
	}
}
