/*
 * Checks the record rules on the static state of GameCanvas: a save followed by a load must bring
 * the written values back, a new GameCanvas takes its sound setting from store "f", and confirming
 * the result screen unlocks characters. The helpers set every field a case reads, because the
 * static fields and the in-memory stores outlive each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules of the records: saveState and loadRecordStore, the sound setting read by the
 * constructor, and the unlocks of the result screen. Headless MicroEmulator keeps record stores
 * in memory, one set per test JVM, and hands every opener the same store.
 */
public class RecordRulesTest extends GameHarness {
	/** Makes data the first record of the store, or with null deletes the store. */
	static void write(String name, byte[] data) throws Exception {
		// Opening with create set makes the store exist on the delete path too, so
		// deleteRecordStore never meets a missing store.
		RecordStore store = RecordStore.openRecordStore(name, true);
		// The first addRecord on an empty store gets ID 1, which later writes then overwrite.
		if (data != null && store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else if (data != null) {
			store.setRecord(1, data, 0, data.length);
		}
		// Closing comes first because MIDP refuses to delete a record store that is still open.
		store.closeRecordStore();
		if (data == null) {
			RecordStore.deleteRecordStore(name);
		}
	}

	@Test
	public void aSavedRecordLoadsBackWithTheBattlesFlags() {
		holdLoop();
		GameCanvas.characterUnlocked[4] = 1;
		GameCanvas.highScores[1][3][0] = 7;
		GameCanvas.highScores[1][3][1] = 77;
		GameCanvas.characterStats[8][9] = 321;
		GameCanvas.heroLevel = 12;
		GameCanvas.maxHp[5] = 99;
		GameCanvas.maxRecoverPoints = 44;
		GameCanvas.experience = 5;
		GameCanvas.shuTasks[13] = 1;
		GameCanvas.wuTasks[12] = 1;
		GameCanvas.weiTasks[0] = 1;
		game.saveState(2);
		// Both the source fields and the fields the load fills are zeroed, so each assertion
		// passes only if its value came back from the record.
		GameCanvas.characterUnlocked[4] = 0;
		GameCanvas.highScores[1][3][0] = 0;
		GameCanvas.highScores[1][3][1] = 0;
		GameCanvas.characterStats[8][9] = 0;
		GameCanvas.characterStats[2][0] = 0;
		GameCanvas.characterStats[2][1] = 0;
		GameCanvas.characterStats[2][7] = 0;
		GameCanvas.characterStats[2][10] = 0;
		GameCanvas.shuRecord[13] = 0;
		GameCanvas.wuRecord[12] = 0;
		GameCanvas.weiRecord[0] = 0;
		game.loadRecordStore();
		assertEquals(1, GameCanvas.characterUnlocked[4]);
		assertEquals(7, GameCanvas.highScores[1][3][0]);
		assertEquals(77, GameCanvas.highScores[1][3][1]);
		assertEquals(321, GameCanvas.characterStats[8][9]);
		// heroLevel, maxHp[5], maxRecoverPoints and experience come back in row 2 of
		// characterStats, in columns 0, 1, 7 and 10.
		assertEquals(12, GameCanvas.characterStats[2][0]);
		assertEquals(99, GameCanvas.characterStats[2][1]);
		assertEquals(44, GameCanvas.characterStats[2][7]);
		assertEquals(5, GameCanvas.characterStats[2][10]);
		assertEquals(1, GameCanvas.shuRecord[13]);
		assertEquals(1, GameCanvas.wuRecord[12]);
		assertEquals(1, GameCanvas.weiRecord[0]);
	}

	@Test
	public void theConstructorTakesTheSoundSettingFromStoreF() throws Exception {
		holdLoop();
		write("f", new byte[] { 1 });
		GameCanvas.soundEnabled = false;
		new GameCanvas(san594.display, san594.midlet);
		assertTrue(GameCanvas.soundEnabled);
		// with no record the setting is left as it is
		write("f", null);
		GameCanvas.soundEnabled = false;
		new GameCanvas(san594.display, san594.midlet);
		assertFalse(GameCanvas.soundEnabled);
	}

	/**
	 * Shows the result of a battle on the stage with the character, every character but one
	 * with 100 kills in all, and the tasks of the bits done (1 shuTasks[6], 2 weiTasks[2],
	 * 4 weiTasks[5]), and confirms it.
	 */
	static void confirmResult(int stage, int character, int fewerKills, int tasks) {
		holdLoop();
		for (int i = 0; i < 10; i++) {
			// Every call resets the unlocks to characters 0, 3 and 6, so each case starts from the
			// base that assertUnlocked expects.
			GameCanvas.characterUnlocked[i] = (byte) (i % 3 == 0 && i < 9 ? 1 : 0);
			GameCanvas.characterStats[i][9] = i == fewerKills ? 99 : 100;
		}
		GameCanvas.shuTasks[6] = (byte) (tasks & 1);
		GameCanvas.weiTasks[2] = (byte) (tasks >> 1 & 1);
		GameCanvas.weiTasks[5] = (byte) (tasks >> 2 & 1);
		GameCanvas.stage = (byte) stage;
		GameCanvas.unitCharacter[5] = (byte) character;
		game.loadImages(1, stage);
		GameCanvas.nextState = 6;
		GameCanvas.currentState = 6;
		GameCanvas.transition = 0;
		releaseLoop();
		press5();
		waitScreen(0);
	}

	static void assertUnlocked(int... characters) {
		for (int i = 0; i < 10; i++) {
			boolean unlocked = i % 3 == 0 && i < 9;
			for (int c : characters) {
				unlocked |= c == i;
			}
			assertEquals("character " + i, unlocked ? 1 : 0, GameCanvas.characterUnlocked[i]);
		}
	}

	@Test
	public void theResultScreenUnlocksWhatTheBattleEarned() {
		// For example, stage 0 with character 1, character 8 at 99 kills and tasks 7 (all three
		// bits) must unlock characters 1 and 2 on top of 0, 3 and 6.
		confirmResult(0, 1, 8, 7);
		assertUnlocked(1, 2);
		confirmResult(2, 4, 9, 3);
		assertUnlocked(4, 5, 9);
		confirmResult(2, 7, 0, 4);
		assertUnlocked(7, 8);
	}
}
