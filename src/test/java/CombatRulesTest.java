/*
 * Checks combat arithmetic by calling GameCanvas methods directly while the loop is held, so each
 * call's effect on the shared static arrays is read before a tick can change it. Before each test,
 * slots 0 to 4 are emptied. The player in slot 5 stands at (72, 72) with range 20, attack 10,
 * swing frame 3, level 10 and no experience. roll swaps the game's Random for one whose every
 * nextInt() is fixed, so a dodge roll is a known number. restore puts the real generator back and
 * zeroes the transition, next screen and battle state a death or dialog may set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of a blow: calcDamage, checkAttackHit and levelUp, called with the loop held. */
public class CombatRulesTest extends GameHarness {
	/**
	 * The game's own generator, saved so tests that swap it can put it back, here and in restore.
	 */
	Random random;

	@Before
	public void holdAndClear() {
		holdLoop();
		random = game.random;
		for (int i = 0; i < 5; i++) {
			GameCanvas.unitActive[i] = 0;
			GameCanvas.actionLock[i] = 0;
		}
		place(5, 72, 72, 0);
		GameCanvas.range[5] = 20;
		GameCanvas.attack[5] = 10;
		GameCanvas.actionTimer[5] = 3;
		GameCanvas.heroLevel = 10;
		GameCanvas.experience = 0;
		GameCanvas.eventActive = false;
		GameCanvas.battleMode = 0;
	}

	@After
	public void restore() {
		game.random = random;
		GameCanvas.transition = 0;
		GameCanvas.nextState = 0;
		GameCanvas.battleState = 0;
	}

	/** Every roll (nextInt() >>> 1) % n is made from this one value. */
	static void roll(final int value) {
		// Only nextInt() is replaced. For n = 100, roll(60) gives 60 >>> 1 = 30 % 100 = 30.
		game.random = new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	/** Puts unit i at x, y, active, with 100 hp, no defence and no dodge. */
	static void place(int i, int x, int y, int level) {
		GameCanvas.unitActive[i] = 1;
		// The level argument is written to unitCharacter: 0 is a soldier, 2 and 3 are lords and 4
		// is an ally in these tests.
		GameCanvas.unitCharacter[i] = (byte) level;
		GameCanvas.spriteFrame[i] = 0;
		GameCanvas.blinkCounters[0][i] = 0;
		GameCanvas.spriteX[i] = x;
		GameCanvas.spriteY[i] = y;
		GameCanvas.hp[i] = 100;
		GameCanvas.evasion[i] = -1;
		GameCanvas.defense[i] = 0;
	}

	/** Swings the player at a soldier standing at x, y, at the given frame of the swing. */
	static boolean swingHits(int x, int y, int frame) {
		place(1, x, y, 0);
		GameCanvas.actionTimer[5] = frame;
		game.checkAttackHit(5, 0);
		// The unit starts at 100 hp, so any hp below 100 is the only sign a hit landed.
		return GameCanvas.hp[1] < 100;
	}

	@Test
	public void aBlowLandsOnlyAboveTheDodgeAndDefenceCutsItByPercent() {
		GameCanvas.attack[5] = 20;
		GameCanvas.defense[1] = 30;
		roll(60); // rolls 30
		GameCanvas.evasion[1] = 29;
		// Attack 20 less 30% defence is 14. Evasion 29 is below the roll of 30, so the blow lands.
		assertEquals(14, game.calcDamage(5, 1));
		GameCanvas.evasion[1] = 30;
		// Evasion equal to the roll dodges, returning -1, so a blow needs a roll strictly above
		// evasion.
		assertEquals(-1, game.calcDamage(5, 1));
		roll(-2); // the sign bit is shifted out: 0x7fffffff % 100 = 47
		GameCanvas.evasion[1] = 46;
		// -2 >>> 1 is 2147483647, and % 100 gives 47, above evasion 46.
		assertEquals(14, game.calcDamage(5, 1));
		GameCanvas.evasion[1] = -1;
		GameCanvas.defense[1] = 96;
		// Defence 96 cuts attack 20 below one whole point, and 120 cuts more than all of it; both
		// give -1, the same result as a dodge.
		assertEquals(-1, game.calcDamage(5, 1));
		GameCanvas.defense[1] = 120;
		assertEquals(-1, game.calcDamage(5, 1));
		GameCanvas.defense[1] = 0;
		GameCanvas.evasion[1] = 100;
		game.random = random;
		for (int i = 0; i < 50; i++) {
			// Evasion 100 always dodges: a roll % 100 is at most 99, never above 100, so 50 real
			// rolls all give -1.
			assertEquals(-1, game.calcDamage(5, 1));
		}
	}

	@Test
	public void theSwingHitsOnlyTheBoxInFrontWhileTheBladeIsOut() {
		// range 20 from the body's centre (x + 12, y + 12); units are 24 pixels square
		int[][] reach = { { 0, -31 }, { 0, 32 }, { -31, 0 }, { 32, 0 } };
		for (int f = 0; f < 4; f++) {
			GameCanvas.facing[5] = (byte) f;
			int dx = reach[f][0];
			int dy = reach[f][1];
			// For facing 0, a unit 31 pixels up is hit at frame 3. One pixel further it is missed
			// at frame 4, and the mirror spot behind the player is never hit.
			assertTrue("facing " + f, swingHits(72 + dx, 72 + dy, 3));
			assertFalse("facing " + f, swingHits(72 + dx + Integer.signum(dx), 72 + dy + Integer.signum(dy), 4));
			assertFalse("facing " + f, swingHits(72 - dx, 72 - dy, 4));
		}
		// x 104 is within reach (72 + 32), but frames 2 and 5 miss: the blade is out only at
		// frames 3 and 4.
		assertFalse(swingHits(104, 72, 2));
		assertFalse(swingHits(104, 72, 5));
		GameCanvas.range[5] = 30;
		// Range 30 adds ten pixels of reach, so x 114 = 72 + 42 is hit at frame 4.
		assertTrue(swingHits(114, 72, 4));
		// a blow that does not kill: experience and 情势 grow, defence drops by 2, no kill
		int kills = GameCanvas.killCount;
		int chance = GameCanvas.troops;
		int experience = GameCanvas.experience;
		place(1, 100, 72, 0);
		GameCanvas.defense[1] = 10;
		game.checkAttackHit(5, 0);
		// Attack 10 against defence 10 takes 9 hp; each hit then lowers defence by 2, to 8.
		assertEquals(100 - 9, GameCanvas.hp[1]);
		assertEquals(8, GameCanvas.defense[1]);
		// Frame 4 is the reeling pose, and the blink counter starts at 1.
		assertEquals(4, GameCanvas.spriteFrame[1]);
		assertEquals(1, GameCanvas.blinkCounters[0][1]);
		assertEquals(kills, GameCanvas.killCount);
		// A hit that does not kill adds 1 to troops and 1 to experience, but no kill.
		assertEquals(chance + 1, GameCanvas.troops);
		assertEquals(experience + 1, GameCanvas.experience);
		// a unit still reeling from a blow is not hit again by the same swing
		game.checkAttackHit(5, 0);
		// Hp stays at 91, because the blink counter set by the first hit makes this swing skip the
		// unit.
		assertEquals(100 - 9, GameCanvas.hp[1]);
	}

	@Test
	public void onlyThePlayersKillsCountAndTheLordTurnsToHisDialogInstead() {
		// Facing 3 is right, toward the soldier at x 96.
		GameCanvas.facing[5] = 3;
		int kills = GameCanvas.killCount;
		place(1, 96, 72, 0);
		GameCanvas.hp[1] = 5;
		game.checkAttackHit(5, 0);
		// 5 hp dies to a 9-point blow: frame 5 is the fallen pose, and the player's kill count
		// rises by one.
		assertEquals(5, GameCanvas.spriteFrame[1]);
		assertEquals(kills + 1, GameCanvas.killCount);
		// a level-4 ally strikes with side 0 too, but its kills are not the player's
		place(1, 96, 72, 0);
		GameCanvas.hp[1] = 5;
		place(2, 72, 72, 4);
		GameCanvas.facing[2] = 3;
		GameCanvas.range[2] = 20;
		GameCanvas.attack[2] = 10;
		GameCanvas.actionTimer[2] = 3;
		// The ally in slot 2 strikes as side 0 like the player.
		game.checkAttackHit(2, 0);
		assertEquals(5, GameCanvas.spriteFrame[1]);
		assertEquals(kills + 1, GameCanvas.killCount);
		// The soldier falls, yet kills stay as before and experience keeps only the 1 point from
		// the player's kill.
		assertEquals(1, GameCanvas.experience);
		// the lord of a duel (level 2) turns away, the duel ends and his next dialog opens
		GameCanvas.unitActive[1] = 0;
		// actionLock[2] is set so the duel's end can be seen clearing it.
		GameCanvas.actionLock[2] = 1;
		GameCanvas.battleMode = 1;
		GameCanvas.eventId = 16;
		place(0, 96, 72, 2);
		GameCanvas.hp[0] = 5;
		game.checkAttackHit(5, 0);
		// The lord does not fall: his frame stays 0 and he faces 2, left.
		assertEquals(0, GameCanvas.spriteFrame[0]);
		assertEquals(2, GameCanvas.facing[0]);
		assertEquals(0, GameCanvas.battleMode);
		assertEquals(0, GameCanvas.actionLock[2]);
		assertEquals(17, GameCanvas.eventId);
		// Event 16 steps to 17, and dialog 17 opens in battle state 2, with the name from
		// getCharacterName(1, 0) as the first message.
		assertEquals(17, GameCanvas.dialogId);
		assertEquals(2, GameCanvas.battleState);
		assertTrue(GameCanvas.dialogOpen && GameCanvas.eventActive);
		assertEquals(game.getCharacterName(1, 0), GameCanvas.messages[0]);
		// the lord of a battle (level 3) starts the march on; with a dialog already running
		// none is opened
		GameCanvas.battleState = 0;
		place(0, 96, 72, 3);
		GameCanvas.hp[0] = 5;
		game.checkAttackHit(5, 0);
		// A level-3 lord's defeat sets battleMode 4. Battle state 0 is set just above, but dialog
		// 17 from before stays and battle state stays 0, so no new dialog opens.
		assertEquals(4, GameCanvas.battleMode);
		assertEquals(17, GameCanvas.dialogId);
		assertEquals(0, GameCanvas.battleState);
	}

	@Test
	public void enemyBlowsHitThePlayerAndHisAlliesAndZeroHpEndsTheGame() {
		place(1, 96, 72, 0);
		// The enemy soldier faces 2, left, toward the player 24 pixels away.
		GameCanvas.facing[1] = 2;
		GameCanvas.range[1] = 20;
		GameCanvas.attack[1] = 20;
		GameCanvas.actionTimer[1] = 3;
		// Slot 2 is another soldier and slot 3 an ally (level 4), both standing in the blade's
		// path at (72, 60).
		place(2, 72, 60, 0);
		place(3, 72, 60, 4);
		GameCanvas.defense[5] = 10;
		int chance = GameCanvas.troops;
		game.checkAttackHit(1, 1);
		// Attack 20 less the player's 10% defence is 18, and defence then drops by 2 to 8.
		assertEquals(100 - 18, GameCanvas.hp[5]);
		assertEquals(8, GameCanvas.defense[5]);
		assertEquals(4, GameCanvas.spriteFrame[5]);
		// A hit on the player takes 2 from troops.
		assertEquals(chance - 2, GameCanvas.troops);
		assertEquals(100 - 20, GameCanvas.hp[3]);
		// The ally takes the full 20, since it has no defence. The other soldier is untouched,
		// because an enemy blow (side 1) skips its own side.
		assertEquals(100, GameCanvas.hp[2]);
		// The player survived, so no transition has started.
		assertEquals(0, GameCanvas.transition);
		place(5, 72, 72, 0);
		GameCanvas.hp[5] = 20;
		game.checkAttackHit(1, 1);
		assertEquals(5, GameCanvas.spriteFrame[5]);
		// 20 hp against a 20-point blow falls to zero: frame 5, transition -2, and next screen 8,
		// the screen BattleTest waits for after a death.
		assertEquals(-2, GameCanvas.transition);
		assertEquals(8, GameCanvas.nextState);
	}

	@Test
	public void levelsRiseExactlyAtFiftyTimesTheLevelAndStopAt99() {
		roll(8); // every gain is its maximum: % 5 gives 4, % 3 gives 1
		GameCanvas.heroLevel = 4;
		GameCanvas.experience = 199;
		game.levelUp();
		// Level 4 rises only at exactly 4 × 50 = 200: 199 and 201 both leave it.
		assertEquals(4, GameCanvas.heroLevel);
		GameCanvas.experience = 201;
		game.levelUp();
		assertEquals(4, GameCanvas.heroLevel);
		GameCanvas.experience = 200;
		// Stats sit near their caps to show where each stops.
		GameCanvas.maxHp[5] = 253;
		GameCanvas.hp[5] = 1;
		GameCanvas.attack[5] = 254;
		GameCanvas.range[5] = 150;
		GameCanvas.speed[5] = 5;
		GameCanvas.evasion[5] = 40;
		GameCanvas.baseDefense[5] = 120;
		GameCanvas.maxRecoverPoints = 200;
		GameCanvas.damageShown[1][5] = 0;
		game.levelUp();
		assertEquals(5, GameCanvas.heroLevel);
		assertEquals(0, GameCanvas.experience);
		// Max hp 253 + 4 and attack 254 + 4 both stop at 255, and hp is refilled to the new max.
		assertEquals(255, GameCanvas.maxHp[5]);
		assertEquals(255, GameCanvas.hp[5]);
		assertEquals(255, GameCanvas.attack[5]);
		assertEquals(150, GameCanvas.range[5]);
		assertEquals(6, GameCanvas.speed[5]);
		// Range stays 150. Speed 5 rises to 6, evasion 40 comes down to 30, and base defence 120
		// comes down to 100.
		assertEquals(30, GameCanvas.evasion[5]);
		assertEquals(100, GameCanvas.baseDefense[5]);
		assertEquals(204, GameCanvas.maxRecoverPoints);
		// Recover points gain 4, to 204, and the current count is refilled to that max.
		assertEquals(204, GameCanvas.recoverPoints);
		assertEquals(-3, GameCanvas.damageShown[1][5]);
		// damageShown[1][5] becomes -3 and blinkCounters[1][5] becomes 1 on a level rise.
		assertEquals(1, GameCanvas.blinkCounters[1][5]);
		GameCanvas.experience = 250;
		game.levelUp();
		// At level 5 the threshold is 250, so the level rises; speed stays at 6.
		assertEquals(6, GameCanvas.heroLevel);
		assertEquals(6, GameCanvas.speed[5]);
		GameCanvas.heroLevel = 99;
		GameCanvas.experience = 99 * 50;
		GameCanvas.damageShown[1][5] = 0;
		game.levelUp();
		assertEquals(99, GameCanvas.heroLevel);
		assertEquals(0, GameCanvas.experience);
		// At level 99 the threshold still clears experience to 0, but the level, and damageShown,
		// stay as they were.
		assertEquals(0, GameCanvas.damageShown[1][5]);
	}
}
