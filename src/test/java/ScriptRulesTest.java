/*
 * Drives runStep through the dialog rules on scripts set directly into GameCanvas fields. open
 * resets the page and line state and runs step 0; step 2 reveals text one character at a time;
 * step 1 completes a page, turns it or, on an ended dialog, closes it. Closing the last event of a
 * stage also rates the battle, sets a rank flag, updates the kill tables and starts the result
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The dialog script rules of runStep, on scripts put straight into dialogScript: with dialogId
 * equal to currentEvent no file is read.
 */
public class ScriptRulesTest extends GameHarness {
	@Before
	public void hold() {
		holdLoop();
	}

	@After
	public void leaveNoScreenChange() {
		// close sets nextState 6 and transition -1, which would otherwise start the result screen
		// in whatever test runs next.
		GameCanvas.nextState = 0;
		GameCanvas.transition = 0;
	}

	/** Opens a dialog on the script as the battle does (runStep 0). */
	static void open(String script) {
		GameCanvas.dialogScript = script;
		GameCanvas.dialogId = GameCanvas.currentEvent;
		GameCanvas.dialogState = 0;
		GameCanvas.scriptPos = 0;
		GameCanvas.dialogEnded = false;
		GameCanvas.wrapped = false;
		// Both line counters are reset so the previous page's reveal and lengths don't carry into
		// the new page.
		for (int i = 0; i < 2; i++) {
			GameCanvas.revealedCounts[i] = 0;
			GameCanvas.lineLengths[i] = 0;
		}
		GameCanvas.battleState = 2;
		GameCanvas.dialogOpen = true;
		game.runStep(0);
	}

	static String line(int i) {
		return GameCanvas.displayLines[i].substring(0, GameCanvas.lineLengths[i]);
	}

	static void assertRevealed(int first, int second) {
		assertEquals(first, GameCanvas.revealedCounts[0]);
		assertEquals(second, GameCanvas.revealedCounts[1]);
	}

	/** Closes a dialog of the given event whose last page is fully shown. */
	static void close(int event) {
		open("e");
		GameCanvas.eventId = (byte) event;
		// Marking the page ended makes runStep(1) close the dialog, applying eventId, instead of
		// turning a page.
		GameCanvas.dialogEnded = true;
		game.runStep(1);
	}

	@Test
	public void pagesBreakAtNAndMAndRevealOneCharacterPerStep() {
		open("ABnCDmEFe");
		assertEquals(1, GameCanvas.dialogState);
		// The first step 2 lays out the page, with 'n' splitting AB from CD and 'm' ending it, and
		// reveals one character.
		game.runStep(2);
		assertEquals("AB", line(0));
		assertEquals("CD", line(1));
		assertRevealed(1, 0);
		game.runStep(2);
		assertRevealed(2, 0);
		game.runStep(2);
		assertRevealed(2, 1);
		game.runStep(1);
		assertRevealed(2, 2);
		assertEquals(2, GameCanvas.battleState);
		game.runStep(2);
		assertRevealed(2, 2);
		// Step 1 on a full page turns to the next: the counts drop to 0, and the next step 2 lays
		// out EF, meets 'e' and marks the dialog ended with scriptPos back at 0.
		game.runStep(1);
		assertRevealed(0, 0);
		game.runStep(2);
		assertEquals("EF", line(0));
		assertEquals(0, GameCanvas.lineLengths[1]);
		assertTrue(GameCanvas.dialogEnded);
		assertEquals(0, GameCanvas.scriptPos);
		game.runStep(2);
		assertRevealed(2, 0);
		// closing applies the event's effect once and keeps 情势 at 50 or more
		GameCanvas.eventId = 28;
		GameCanvas.troops = 400;
		game.runStep(1);
		assertEquals(0, GameCanvas.battleState);
		assertFalse(GameCanvas.dialogOpen || GameCanvas.dialogEnded || GameCanvas.eventActive);
		assertEquals(0, GameCanvas.dialogState);
		assertEquals(50, GameCanvas.troops);
		// a page that starts with 'e' closes the dialog at once
		open("e");
		game.runStep(2);
		assertEquals(0, GameCanvas.battleState);
	}

	@Test
	public void codesInsertTheNameClearUnitsTurnThemAndRecordSteps() {
		GameCanvas.messages[0] = "Li";
		GameCanvas.unitActive[2] = 1;
		GameCanvas.unitActive[3] = 1;
		GameCanvas.facing[5] = 0;
		GameCanvas.facing[0] = 0;
		for (int i = 0; i < 6; i++) {
			GameCanvas.dialogMoves[i][1] = 0;
		}
		// ^ inserts messages[0], $2 clears unitActive[2], /3 turns unit 5 to facing 3, /8 turns
		// unit 0 to facing 2, #1#1 leaves 1 and 2 in dialogMoves[5], and #6 leaves 2 and 1 in
		// dialogMoves[0].
		open("^X$2/3/8#1#1#6e");
		game.runStep(2);
		assertEquals("LiX", line(0));
		assertEquals(0, GameCanvas.unitActive[2]);
		assertEquals(1, GameCanvas.unitActive[3]);
		assertEquals(3, GameCanvas.facing[5]);
		assertEquals(2, GameCanvas.facing[0]);
		assertEquals(1, GameCanvas.dialogMoves[5][0]);
		assertEquals(2, GameCanvas.dialogMoves[5][1]);
		assertEquals(2, GameCanvas.dialogMoves[0][0]);
		assertEquals(1, GameCanvas.dialogMoves[0][1]);
		open("/7e");
		game.runStep(2);
		assertEquals(3, GameCanvas.facing[0]);
		assertEquals(3, GameCanvas.facing[5]);
		// Closing clears messages[0] and the counts in column 1 of dialogMoves.
		game.runStep(1);
		assertEquals(0, GameCanvas.battleState);
		assertEquals("", GameCanvas.messages[0]);
		assertEquals(0, GameCanvas.dialogMoves[5][1] + GameCanvas.dialogMoves[0][1]);
	}

	@Test
	public void closingTheLastDialogRatesTheBattleRanksItAndShowsTheResult() {
		int[] chances = { 901, 900, 701, 700, 501, 500, 50 };
		// The troops thresholds are above 900 for 4, above 700 for 3 and above 500 for 2, with 1
		// otherwise; for example, 701 rates 3 and 700 rates 2.
		int[] results = { 4, 3, 3, 2, 2, 1, 1 };
		GameCanvas.killCount = 0;
		for (int stage = 0; stage < 3; stage++) {
			GameCanvas.stage = (byte) stage;
			for (int i = 0; i < chances.length; i++) {
				byte[][] flags = { GameCanvas.shuTasks, GameCanvas.wuTasks, GameCanvas.weiTasks };
				for (int f = 9; f < 14; f++) {
					GameCanvas.shuTasks[f] = 0;
					if (f < 13) {
						GameCanvas.wuTasks[f] = 0;
						GameCanvas.weiTasks[f] = 0;
					}
				}
				GameCanvas.troops = chances[i];
				GameCanvas.nextState = 0;
				close(new int[] { 21, 34, 47 }[stage]);
				assertEquals(results[i], GameCanvas.battleResult);
				// Stage 0 marks shuTasks[9 + rank] and the other stages mark [8 + rank], so rank 4
				// sets shuTasks[13] or wuTasks/weiTasks[12].
				int flag = (stage == 0 ? 9 : 8) + results[i];
				for (int f = 9; f < flags[stage].length; f++) {
					assertEquals("stage " + stage + " flag " + f, f == flag ? 1 : 0, flags[stage][f]);
				}
				assertEquals(6, GameCanvas.nextState);
				assertEquals(-1, GameCanvas.transition);
			}
		}
		// 30 kills tie the third row and rank below it; the running total, capped at 9999,
		// tops the other table
		for (int t = 0; t < 2; t++) {
			for (int r = 0; r < 5; r++) {
				GameCanvas.highScores[t][r][0] = r;
				GameCanvas.highScores[t][r][1] = 50 - 10 * r;
			}
		}
		GameCanvas.unitCharacter[5] = 6;
		// Column 8 holds the character's best kills and column 9 the running total: 9990 + 30 =
		// 10020 is capped to 9999, while 30 beats the best of 20.
		GameCanvas.characterStats[6][8] = 20;
		GameCanvas.characterStats[6][9] = 9990;
		GameCanvas.killCount = 30;
		close(21);
		int[][] best = { { 0, 50 }, { 1, 40 }, { 2, 30 }, { 6, 30 }, { 3, 20 } };
		int[][] total = { { 6, 9999 }, { 0, 50 }, { 1, 40 }, { 2, 30 }, { 3, 20 } };
		for (int r = 0; r < 5; r++) {
			assertEquals(best[r][0], GameCanvas.highScores[0][r][0]);
			assertEquals(best[r][1], GameCanvas.highScores[0][r][1]);
			assertEquals(total[r][0], GameCanvas.highScores[1][r][0]);
			assertEquals(total[r][1], GameCanvas.highScores[1][r][1]);
		}
		assertEquals(30, GameCanvas.characterStats[6][8]);
		assertEquals(9999, GameCanvas.characterStats[6][9]);
		GameCanvas.killCount = 10;
		// A later 10 is below the best of 30, so the best stays at 30.
		close(21);
		assertEquals(30, GameCanvas.characterStats[6][8]);
	}
}
