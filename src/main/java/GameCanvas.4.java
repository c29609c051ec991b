import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Per-unit arrays are indexed by slot 0..5. Slots 0..4 are driven by updateTanks, and slot 5 is
 * the template whose stats placeOnEdge scales. Positions are pixels on a 7x7 grid of 24-pixel
 * cells, 168 pixels a side. Direction codes, as moveTank applies them, are 0 up, 1 down, 2 left
 * and 3 right.
 */
class GameCanvas extends FullCanvas implements CommandListener, Runnable {

    private Display display = null;
    Random random = new Random();
    static int[] bonusTable = new int[9];
    static byte bonusIndex;
    static byte bonusBase;
    static int[] spriteX = new int[6];
    static int[] spriteY = new int[6];
    static byte[] progressLevels = new byte[6];
    static byte[] facing = new byte[6];
    static byte[] animSteps = new byte[6];
    static byte[] actionFlags = new byte[6];
    static byte[] actionLock = new byte[6];
    static int[] actionTimer = new int[6];
    static int[] attackRange = new int[6];
    static int[][] blinkCounters = new int[2][6];
    static int[][] damageShown = new int[2][6];
    static int[] range = new int[6];
    static int[] hp = new int[6];
    static int[] attack = new int[6];
    static int[] defense = new int[6];
    static int[] counters = new int[6];
    static byte[] recoverTimer = new byte[6];
    static byte[] flags = new byte[6];
    static byte cardId = 111;
    /**
     * Only five entries, so only slots 0..4 may be passed to placeOnEdge or throttled by
     * updateTanks.
     */
    static long[] lastMoveTime = new long[5];
    static int fireChance;

    static byte[] cellMask = null;
    static byte[] dataBlockAlt = null;
    static int boundaryLimit = 168;
    static int gridOffset;
    static byte battleMode;
    static byte[] mapData = null;
    static boolean[] dirty = new boolean[6];
    static int[][] aimPoints = new int[6][2];
    static int[] attempts = new int[6];
    /**
     * These are scratch arrays shared by updateTanks and moveTank. Each use writes them before
     * reading, so no value carries over between calls.
     */
    int[] attackMin = new int[2];
    int[] attackMax = new int[2];
    int[] attackEnd = new int[2];
    int[] bottomRightCorner = new int[2];
    static int activeIndex;

    static byte dialogId;
    Image backgroundImage = null;

    /**
     * Places unit i through placeOnEdge for its stats, then moves it onto a random cell whose
     * cellMask entry is 0 and marks that cell taken.
     */
    public void spawnTankInFreeCell(int i, int observerType) {
        int x = 0;
        int newLocation = 0;
        placeOnEdge(i, observerType);
        // pick a random free cell of the 7x7 grid
        while (x == 0) {
            // At least one cellMask entry must be 0, otherwise this loop never ends.
            newLocation = (random.nextInt() >>> 1) % 49;
            if (cellMask[newLocation] == 0) {
                break;
            }
        }
        for (byte row = 0; row < 7; row++) {
            for (byte col = 0; col < 7; col++) {
                if (row * 7 + col == newLocation) {
                    // Cell 17 is row 2, column 3, which gives x = 72 and y = 48.
                    spriteX[i] = col * 24;
                    spriteY[i] = row * 24;
                    if (observerType == 0) {
                        // An observerType of 0 faces the opposite way to slot 5 (up and down swap,
                        // left and right swap). Any other type faces the same way as slot 5.
                        switch (facing[5]) {
                            case 0:
                                facing[i] = 1;
                                break;
                            case 1:
                                facing[i] = 0;
                                break;
                            case 2:
                                facing[i] = 3;
                                break;
                            case 3:
                                facing[i] = 2;
                                break;
                        }
                    } else {
                        facing[i] = facing[5];
                    }
                    // Setting both counters to 8 ends both loops after the match.
                    col = row = (byte) (7 + 1);
                    cellMask[newLocation] = 1;
                }
            }
        }
    }

    /**
     * i must be 0..4, since lastMoveTime has five entries. Picks a cell whose dataBlockAlt entry
     * is 0, puts the unit just outside the matching grid edge, and resets its combat state.
     */
    public void placeOnEdge(int i, int observerType) {
        int x = 0;
        int newLocation = 0;
        while (x == 0) {
            // At least one dataBlockAlt entry must be 0, otherwise this loop never ends.
            newLocation = (random.nextInt() >>> 1) % 49;
            if (dataBlockAlt[newLocation] == 0) {
                break;
            }
        }
        // edge cells start just outside the grid, facing inwards
        switch (newLocation) {
            // Corner cells 0, 6, 42 and 48 are handled by the top and bottom cases. Any cell not
            // on the border matches no case and leaves position and facing as they were.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                spriteX[i] = newLocation * 24;
                spriteY[i] = -24;
                facing[i] = 1;
                break;

            case 7:
            case 14:
            case 21:
            case 28:
            case 35:
                spriteX[i] = -24;
                spriteY[i] = (newLocation / 7) * 24;
                facing[i] = 3;
                break;
            case 13:
            case 20:
            case 27:
            case 34:
            case 41:
                // 24 * 8 + 15 = 207, which is 39 pixels past the right edge of the 168-pixel grid.
                // The bottom case uses the same value for y.
                spriteX[i] = 24 * 8 + 15;
                // These cells are in column 6, so (newLocation - 1) / 7 is still their row. For
                // example, 20 gives 19 / 7 = 2, so y = 48.
                spriteY[i] = ((newLocation - 1) / 7) * 24;
                facing[i] = 2;
                break;

            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                spriteX[i] = (newLocation - 42) * 24;
                spriteY[i] = 24 * 8 + 15;
                facing[i] = 0;
                break;
        }
        // stats are those of slot 5, scaled by the bonus table
        if (observerType == 0) {
            // Each stat is slot 5's value times (table entry + bonusBase) / 100. With hp[5] = 200,
            // an entry of 30 and a base of 90, hp = 200 * 120 / 100 = 240.
            if (i == 0) {
                // A value % 1 is always 0, so slot 0 always uses bonusTable[bonusIndex]. The other
                // slots use bonusIndex - 1 or bonusIndex - 2, so bonusIndex must lie in 2..8.
                int bonus = ((random.nextInt() >>> 1) % 1);
                progressLevels[0] = 1;
                hp[0] = (hp[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
                attackRange[0] = (attackRange[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
                range[0] = (range[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
                counters[0] = (counters[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
                attack[0] = (attack[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
                defense[0] = (defense[5] * (bonusTable[bonusIndex - bonus] + bonusBase)) / 100;
            } else {
                int bonus = ((random.nextInt() >>> 1) % 2);
                progressLevels[i] = 0;
                hp[i] = (hp[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
                attackRange[i] = (attackRange[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
                range[i] = (range[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
                counters[i] = (counters[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
                attack[i] = (attack[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
                defense[i] = (defense[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            }
        } else {
            int bonus = ((random.nextInt() >>> 1) % 2);
            // Level 4 marks the side that hunts units below level 4 in updateTanks.
            progressLevels[i] = 4;
            hp[i] = (hp[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            attackRange[i] = (attackRange[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            range[i] = (range[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            counters[i] = (counters[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            attack[i] = (attack[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
            defense[i] = (defense[5] * (bonusTable[bonusIndex - 1 - bonus] + bonusBase)) / 100;
        }
        animSteps[i] = 0;
        actionFlags[i] = 1;
        actionLock[i] = 0;
        actionTimer[i] = 0;
        blinkCounters[0][i] = 0;
        damageShown[0][i] = 0;
        blinkCounters[1][i] = 0;
        damageShown[1][i] = 0;
        // 6 means no target is chosen.
        flags[i] = 6;
        // Starts the 300 ms throttle that updateTanks checks.
        lastMoveTime[i] = System.currentTimeMillis();
    }

    /**
     * Runs at most one step every 300 ms for each of slots 0..4. Each step may pick or drop a
     * target, turn towards it, start an attack, and move one step.
     */
    public void updateTanks() {
        int stopState = 0;
        int attackDirection = 0;
        for (byte i = 0; i < 5; i++) {
            // A slot that stepped less than 300 ms ago is skipped entirely this call.
            if (System.currentTimeMillis() - lastMoveTime[i] >= 300) {
                lastMoveTime[i] = System.currentTimeMillis();
            } else {
                continue;
            }
            if (actionFlags[i] != 0 && animSteps[i] < 5 && progressLevels[i] >= 0) {
                if (damageShown[0][i] == -1) {
                    damageShown[0][i] = 0;
                }
                // A blink count of 0 always acts. A count of 1 or 2 never acts. Above 2 the unit
                // acts, but with only a 60% chance when animSteps is 4.
                if (blinkCounters[0][i] == 0) {
                    attackDirection = 1;
                } else if (blinkCounters[0][i] > 2) {
                    if (animSteps[i] == 4) {
                        if (((random.nextInt() >>> 1) % 100) < 60) {
                            attackDirection = 1;
                        }
                    } else {
                        attackDirection = 1;
                    }
                }
                // The same variable later serves as the hit flag, so it is cleared here before
                // that reuse.
                if (attackDirection == 1) {
                    attackDirection = 0;
                    if (actionLock[i] == 0) {
                        // choose a target; 6 means none
                        if (flags[i] == 6) {
                            if (progressLevels[i] != 4) {
                                byte n;
                                // On a match n is set to 7, and the loop increment makes it 8. n
                                // is 8 only when some active unit above level 3 exists; otherwise
                                // the loop leaves it at 5.
                                for (n = 0; n < 5; n++) {
                                    if (actionFlags[n] != 0 && progressLevels[n] > 3) {
                                        n = 5 + 2;
                                    }
                                }
                                if (n == 8) {
                                    int rand;
                                    // Draws slots until one is active and is either slot 5 or a
                                    // level-above-3 unit strictly inside 0..120 on both axes. If
                                    // no slot qualifies, this loop never ends.
                                    do {
                                        rand = (random.nextInt() >>> 1) % 6;
                                    } while (actionFlags[rand] == 0
                                            || ((rand == 5)
                                            ? ((actionFlags[rand] != 0))
                                            : ((progressLevels[rand] > 3)
                                            && (spriteX[rand] > 0 && spriteX[rand] < (24 * 5))
                                            && (spriteY[rand] > 0 && spriteY[rand] < (24 * 5)) ? true : false)) == false);
                                    // The compound assignment carries the implicit narrowing to
                                    // byte, which a plain assignment of the int rand would not
                                    // compile without.
                                    flags[i] = 0;
                                    flags[i] += rand;
                                } else {
                                    // With no unit above level 3, slot 5 is the target.
                                    flags[i] = 5;
                                }
                            } else {
                                byte enemy;
                                for (enemy = 0; enemy < 5; enemy++) {
                                    if (actionFlags[enemy] > 0 && progressLevels[enemy] < 4
                                            && progressLevels[enemy] >= 0) {
                                        if ((spriteX[enemy] > 0 && spriteX[enemy] < (24 * 5))
                                                && (spriteY[enemy] > 0 && spriteY[enemy] < (24 * 5))) {
                                            flags[i] = enemy;
                                            // Same marker as above: 7 plus the loop increment
                                            // leaves 8 when a target was found.
                                            enemy = (byte) (5 + 2);
                                        }
                                    }
                                }
                                if (enemy != 8) {
                                    flags[i] = 6;
                                }
                            }
                        } else if (((progressLevels[i] == 4) && (progressLevels[flags[i]] > 3))
                                || ((flags[i] != 6) && (actionFlags[flags[i]] == 0))) {
                            // A level-4 unit drops a target that has itself reached level 4. Any
                            // unit drops a target whose slot went inactive. A new target is picked
                            // on a later tick.
                            flags[i] = 6;
                        }
                        // turn towards the target when aligned with it
                        if (flags[i] != 6) {
                            // When the target overlaps this unit's column span, the unit turns up
                            // or down towards it.
                            if (((spriteX[flags[i]] >= spriteX[i]) && (spriteX[flags[i]] <= (spriteX[i] + 24 - 1)))
                                    || (((spriteX[flags[i]] + 24 - 1) >= spriteX[i])
                                    && ((spriteX[flags[i]] + 24 - 9) <= (spriteX[i] + 24 - 1)))) {
                                if (spriteY[i] < spriteY[flags[i]]) {
                                    facing[i] = 1;
                                } else {
                                    facing[i] = 0;
                                }
                            }
                            // When the target overlaps this unit's row span, the unit turns
                            // sideways. If both spans overlap, this check runs last and so wins.
                            if (((spriteY[flags[i]] >= spriteY[i]) && (spriteY[flags[i]] <= (spriteY[i] + 24 - 1)))
                                    || (((spriteY[flags[i]] + 24 - 1) >= spriteY[i])
                                    && ((spriteY[flags[i]] + 24 - 1) <= (spriteY[i] + 24 - 1)))) {
                                if (spriteX[i] < spriteX[flags[i]]) {
                                    facing[i] = 3;
                                } else {
                                    facing[i] = 2;
                                }
                            }
                        }
                        // off-screen units are steered back in
                        if (i != 0) {
                            // The limits are 12 pixels beyond the 0..144 range. When several
                            // apply, the later checks overwrite the earlier ones, so a vertical
                            // escape wins over a horizontal one.
                            if (spriteX[i] < (0 - 48 / 4)) {
                                stopState = 1;
                            }
                            if (spriteX[i] > (144 + 48 / 4)) {
                                stopState = 2;
                            }
                            if (spriteY[i] < (0 - 48 / 4)) {
                                stopState = 3;
                            }
                            if (spriteY[i] > (144 + 48 / 4)) {
                                stopState = 4;
                            }
                        } else {
                            stopState = 0;
                        }
                        if (flags[i] != 6) {
                            if (stopState == 0) {
                                if (actionLock[i] == 0) {
                                    // The roll is out of 10000. With fireChance 300, units below
                                    // level 4 fire on 7% of eligible ticks and level-4 units on
                                    // 3%.
                                    if (((random.nextInt() >>> 1) % 10000) < (progressLevels[i] < 4 ? (1000 - fireChance) : fireChance)) {
                                        // The target is hit when its box meets the square from (x
                                        // - r, y - r) to (x + r + 24, y + r + 24) around this
                                        // unit.
                                        int range1 = range[i];
                                        attackMin[0] = spriteX[i] - range1;
                                        attackMin[1] = spriteY[i] - range1;
                                        attackMax[0] = spriteX[i] + range1 + 24;
                                        attackMax[1] = spriteY[i] - range1;
                                        attackEnd[0] = spriteX[i] - range1;
                                        attackEnd[1] = spriteY[i] + range1 + 24;
                                        if ((spriteX[flags[i]] >= attackMin[0]) && (spriteX[flags[i]] <= attackMax[0])) {
                                            attackDirection = 1;
                                        } else if (((spriteX[flags[i]] + 24) - 1 >= attackMin[0])
                                                && ((spriteX[flags[i]] + 24 - 1) <= attackMax[0])) {
                                            attackDirection = 1;
                                        }
                                        if (attackDirection == 1) {
                                            attackDirection = 0;
                                            if ((spriteY[flags[i]] >= attackMin[1]) && (spriteY[flags[i]] <= attackEnd[1])) {
                                                attackDirection = 1;
                                            } else if (((spriteY[flags[i]] + 24) - 1 >= attackMin[1])
                                                    && (spriteY[flags[i]] <= attackEnd[1])) {
                                                attackDirection = 1;
                                            }
                                            if (attackDirection == 1) {
                                                attackDirection = 0;
                                                // The lock stops both retargeting and the random
                                                // move below until something clears actionLock.
                                                actionLock[i] = 1;
                                                actionTimer[i] = 0;
                                                // The shot starts at the top centre of the unit's
                                                // sprite.
                                                aimPoints[i][0] = spriteX[i] + 24 / 2;
                                                aimPoints[i][1] = spriteY[i];
                                                dirty[i] = true;
                                                attempts[i] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (stopState == 0) {
                            if (actionLock[i] == 0 && flags[i] != 6) {
                                // Moves along one axis, each chosen with even odds. On equal
                                // coordinates the unit moves up or left.
                                if (((random.nextInt() >>> 1) % 100) < 50) {
                                    if (spriteY[i] < spriteY[flags[i]]) {
                                        moveTank(i, 1);
                                    } else {
                                        moveTank(i, 0);
                                    }
                                } else {
                                    if (spriteX[i] < spriteX[flags[i]]) {
                                        moveTank(i, 3);
                                    } else {
                                        moveTank(i, 2);
                                    }
                                }
                            }
                        } else {
                            // Maps the escape to the opposite direction: 1 becomes 3 (right), 2
                            // becomes 2 (left), 3 becomes 1 (down) and 4 becomes 0 (up).
                            int attackDir = 4 - stopState;
                            moveTank(i, attackDir);
                            stopState = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves unit i one step in direction attackDir. It checks the map cells ahead of the sprite's
     * two leading corners, and for slot 5 it clamps the position or wraps it across the edge.
     */
    public void moveTank(int i, int attackDir) {
        // The whole move runs only when isBlocked(i, attackDir) returns true.
        if (isBlocked(i, attackDir)) {
            int pointLocation = 0;
            // corner points of the sprite, clamped into the grid
            if (spriteY[i] < 0) {
                // Keeps a sprite partly above the grid in row 0. For example, y = -20 is read as
                // 1.
                attackMin[1] = spriteY[i] + 24 - 3;
                attackMax[1] = spriteY[i] + 24 - 3;
            } else {
                attackMin[1] = spriteY[i];
                attackMax[1] = spriteY[i];
            }
            // A sprite crossing the right edge uses x + 2 as its right corner. For example, x =
            // 150 would give 173, column 7; 152 keeps it in column 6.
            if (((spriteX[i] + 24) - 1) > 167) {
                attackMax[0] = spriteX[i] + 2;
                bottomRightCorner[0] = spriteX[i] + 2;
            } else {
                attackMax[0] = (spriteX[i] + 24) - 1;
                bottomRightCorner[0] = (spriteX[i] + 24) - 1;
            }
            if (spriteX[i] < 0) {
                attackMin[0] = spriteX[i] + 24 - 3;
                attackEnd[0] = spriteX[i] + 24 - 3;
            } else {
                attackMin[0] = spriteX[i];
                attackEnd[0] = spriteX[i];
            }
            if (((spriteY[i] + 24) - 1) > 167) {
                attackEnd[1] = spriteY[i] + 2;
                bottomRightCorner[1] = spriteY[i] + 2;
            } else {
                attackEnd[1] = (spriteY[i] + 24) - 1;
                bottomRightCorner[1] = (spriteY[i] + 24) - 1;
            }
            // Cell index is row * 7 + col. Point (50, 30) is row 1, column 2, which is cell 9.
            int topLeft = (attackMin[1] / 24) * 7 + (attackMin[0] / 24);
            int topRight = (attackMax[1] / 24) * 7 + (attackMax[0] / 24);
            int bottomLeft = (attackEnd[1] / 24) * 7 + (attackEnd[0] / 24);
            int bottomRight = (bottomRightCorner[1] / 24) * 7 + (bottomRightCorner[0] / 24);
            switch (attackDir) {
                case 0:
                    // Cells above 6 have a row above them, at index - 7. mapData is read at
                    // gridOffset + cell; a value above 2 blocks and a value below 3 is open.
                    // pointLocation 1 is a full step and 2 is a step that stops at the row edge.
                    if ((topLeft > 6) && (topRight > 6)) {
                        if ((mapData[gridOffset + topLeft - 7] > 2) && (mapData[gridOffset + topRight - 7] > 2)) {
                            // h is the top of the current row once y is 24 or more. For y = 50, h
                            // = 48, so the unit may still close 2 pixels. At y = 48 it does not
                            // move.
                            int h = ((attackMin[1] - 24) / 24) * 24 + 24;
                            if (attackMin[1] > h) {
                                pointLocation = 2;
                            }
                        } else if ((mapData[gridOffset + topLeft - 7] < 3) && (mapData[gridOffset + topRight - 7] < 3)) {
                            pointLocation = 1;
                        } else {
                            if (mapData[gridOffset + topLeft - 7] > 2) {
                                int h = ((attackMin[1] - 24) / 24) * 24 + 24;
                                if (attackMin[1] > h) {
                                    pointLocation = 2;
                                } else {
                                    // With only one side blocked and no room left, the unit slides
                                    // 1 pixel towards the open side once it is past the middle of
                                    // its cell, letting it round the corner.
                                    int v = ((attackMin[0] / 24) * 24) + 24 / 2;
                                    if ((v < attackMin[0]) && (isBlocked(i, 3))) {
                                        moveUnit(i, 3, 1);
                                    }
                                }
                            } else {
                                int h = ((attackMax[1] - 24) / 24) * 24 + 24;
                                if (attackMax[1] > h) {
                                    pointLocation = 2;
                                } else {
                                    int v = ((attackMax[0] / 24) * 24) + 24 / 2;
                                    if ((v > attackMax[0]) && (isBlocked(i, 2))) {
                                        moveUnit(i, 2, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        pointLocation = 1;
                    }
                    if (pointLocation > 0) {
                        int distance = attackRange[i];
                        // Slot 5 gets one extra pixel while damageShown[0][5] is -2 and its step
                        // is under 8. A partial step recomputes the distance from attackRange
                        // alone, so the boost does not apply to it.
                        if ((i == 5) && (damageShown[0][5] == -2) && (attackRange[5] < 8)) {
                            distance = attackRange[5] + 1;
                        }
                        if (pointLocation == 2) {
                            // For y = 52 and a step of 8, border is 48 and nextStep is 44, so
                            // distance = 8 - 4 = 4, landing exactly on 48.
                            int border = ((spriteY[i] - 24) / 24) * 24 + 24;
                            int nextStep = spriteY[i] - attackRange[i];
                            if (nextStep < border) {
                                distance = attackRange[i] - (border - nextStep);
                            } else {
                                distance = attackRange[i];
                            }
                        }
                        moveUnit(i, attackDir, distance);
                        if (i == 5) {
                            if (spriteY[5] < 0) {
                                // In battle slot 5 stops at the top edge. Otherwise it leaves
                                // through the top, updateState runs, and it re-enters at y = 144.
                                if (battleMode > 0) {
                                    spriteY[5] = 0;
                                } else {
                                    updateState(attackDir);
                                    spriteY[5] = 144;
                                    activeIndex = 0;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    // Cells below 42 have a row below them, at index + 7.
                    if ((bottomLeft < 42) && (bottomRight < 42)) {
                        if ((mapData[gridOffset + bottomLeft + 7] > 2) && (mapData[gridOffset + bottomRight + 7] > 2)) {
                            int h = ((attackEnd[1] + 24) / 24) * 24;
                            if (attackEnd[1] < h) {
                                pointLocation = 2;
                            }
                        } else if ((mapData[gridOffset + bottomLeft + 7] < 3) && (mapData[gridOffset + bottomRight + 7] < 3)) {
                            pointLocation = 1;
                        } else if (mapData[gridOffset + bottomLeft + 7] > 2) {
                            int h = ((attackEnd[1] + 24) / 24) * 24;
                            if (attackEnd[1] + 1 < h) {
                                pointLocation = 2;
                            } else {
                                int v = ((attackEnd[0] / 24) * 24) + 24 / 2;
                                if ((v < attackEnd[0] + 1) && (isBlocked(i, 3))) {
                                    moveUnit(i, 3, 1);
                                }
                            }
                        } else {
                            int h = ((bottomRightCorner[1] + 24) / 24) * 24;
                            if (bottomRightCorner[1] + 1 < h) {
                                pointLocation = 2;
                            } else {
                                int v = ((bottomRightCorner[0] / 24) * 24) + 24 / 2;
                                if ((v > bottomRightCorner[0] + 1) && (isBlocked(i, 2))) {
                                    moveUnit(i, 2, 1);
                                }
                            }
                        }
                    } else {
                        pointLocation = 1;
                    }
                    if (pointLocation > 0) {
                        int distance = attackRange[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (attackRange[5] < 8)) {
                            distance = attackRange[5] + 1;
                        }
                        if (pointLocation == 2) {
                            // border is the top of the row below the sprite's bottom edge. For y =
                            // 45 and a step of 8, the bottom is 68 and border is 72, so distance =
                            // 72 - 68 - 1 = 3.
                            int border = ((spriteY[i] + 24 - 1 + 24) / 24) * 24;
                            int nextStep = (spriteY[i] + 24 - 1) + attackRange[i];
                            if (nextStep >= border) {
                                distance = border - (spriteY[i] + 24 - 1) - 1;
                            } else {
                                distance = attackRange[i];
                            }
                        }
                        moveUnit(i, attackDir, distance);
                        if (i == 5) {
                            if ((spriteY[5] > 144) && (battleMode > 0)) {
                                spriteY[5] = 144;
                            }
                            // Wrapping happens only past y = 162. In battle the clamp to 144 above
                            // keeps y from ever getting there.
                            if (spriteY[5] > 162) {
                                updateState(attackDir);
                                spriteY[5] = 0;
                                activeIndex = 141;
                            }
                        }
                    }
                    break;
                case 2:
                    // The cell index modulo 7 is the column. Column 0 has no cell to its left.
                    int tmp0 = topLeft - (topLeft / 7) * 7;
                    int tmp1 = bottomLeft - (bottomLeft / 7) * 7;
                    if ((tmp0 > 0) && (tmp1 > 0)) {
                        if ((mapData[gridOffset + topLeft - 1] > 2) && (mapData[gridOffset + bottomLeft - 1] > 2)) {
                            int h = ((attackMin[0] - 24) / 24) * 24 + 24;
                            if (attackMin[0] > h) {
                                pointLocation = 2;
                            }
                        } else if ((mapData[gridOffset + topLeft - 1] < 3) && (mapData[gridOffset + bottomLeft - 1] < 3)) {
                            pointLocation = 1;
                        } else if (mapData[gridOffset + topLeft - 1] > 2) {
                            int h = ((attackMin[0] - 24) / 24) * 24 + 24;
                            if (attackMin[0] > h) {
                                pointLocation = 2;
                            } else {
                                int v = ((attackMin[1] / 24) * 24) + 24 / 2;
                                if ((v < attackMin[1]) && (isBlocked(i, 1))) {
                                    moveUnit(i, 1, 1);
                                }
                            }
                        } else {
                            int h = ((attackEnd[0] - 24) / 24) * 24 + 24;
                            if (attackEnd[0] > h) {
                                pointLocation = 2;
                            } else {
                                int v = ((attackEnd[1] / 24) * 24) + 24 / 2;
                                if ((attackEnd[1] < v) && (isBlocked(i, 0))) {
                                    moveUnit(i, 0, 1);
                                }
                            }
                        }
                    } else {
                        pointLocation = 1;
                    }
                    if (pointLocation > 0) {
                        int distance = attackRange[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (attackRange[5] < 8)) {
                            distance = attackRange[5] + 1;
                        }
                        if (pointLocation == 2) {
                            int border = ((spriteX[i] - 24) / 24) * 24 + 24;
                            int nextStep = spriteX[i] - attackRange[i];
                            if (nextStep < border) {
                                distance = attackRange[i] - (border - nextStep);
                            } else {
                                distance = attackRange[i];
                            }
                        }
                        moveUnit(i, attackDir, distance);
                        if (i == 5) {
                            if ((spriteX[5] < 0) && (battleMode > 0)) {
                                spriteX[5] = 0;
                            }
                            // Without battle, the unit wraps to x = 144 once more than half of it,
                            // 12 pixels, is past the left edge.
                            if (spriteX[5] + 24 / 2 < 0) {
                                updateState(attackDir);
                                spriteX[5] = 24 * 6;
                            }
                        }
                    }
                    break;
                case 3:
                    tmp0 = topRight - (topRight / 7) * 7;
                    tmp1 = bottomRight - (bottomRight / 7) * 7;
                    if ((tmp0 < 6) && (tmp1 < 6)) {
                        if ((mapData[gridOffset + topRight + 1] > 2) && (mapData[gridOffset + bottomRight + 1] > 2)) {
                            int h = ((attackMax[0] + 24) / 24) * 24;
                            if (attackMax[0] < h) {
                                pointLocation = 2;
                            }
                        } else if ((mapData[gridOffset + topRight + 1] < 3) && (mapData[gridOffset + bottomRight + 1] < 3)) {
                            pointLocation = 1;
                        } else if (mapData[gridOffset + topRight + 1] > 2) {
                            int h = ((attackMax[0] + 24) / 24) * 24;
                            if (attackMax[0] + 1 < h) {
                                pointLocation = 2;
                            } else {
                                int v = ((attackMax[1] / 24) * 24) + 24 / 2;
                                if ((v < attackMax[1] + 1) && (isBlocked(i, 1))) {
                                    moveUnit(i, 1, 1);
                                }
                            }
                        } else {
                            int h = ((bottomRightCorner[0] + 24) / 24) * 24;
                            if (bottomRightCorner[0] + 1 < h) {
                                pointLocation = 2;
                            } else {
                                int v = ((bottomRightCorner[1] / 24) * 24) + 24 / 2;
                                if ((bottomRightCorner[1] + 1 < v) && (isBlocked(i, 0))) {
                                    moveUnit(i, 0, 1);
                                }
                            }
                        }
                    } else {
                        pointLocation = 1;
                    }
                    if (pointLocation > 0) {
                        int distance = attackRange[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (attackRange[5] < 8)) {
                            distance = attackRange[5] + 1;
                        }
                        if (pointLocation == 2) {
                            int border = ((spriteX[i] + 24 - 1 + 24) / 24) * 24;
                            int nextStep = (spriteX[i] + 24 - 1) + attackRange[i];
                            if (nextStep >= border) {
                                distance = border - (spriteX[i] + 24 - 1) - 1;
                            } else {
                                distance = attackRange[i];
                            }
                        }
                        moveUnit(i, attackDir, distance);
                        if (i == 5) {
                            if ((spriteX[5] > 144) && (battleMode > 0)) {
                                spriteX[5] = 144;
                            }
                            // Wraps to x = 0 once x passes 156, when more than half of the sprite
                            // is past the 168-pixel edge.
                            if (spriteX[5] + 24 / 2 > 168) {
                                updateState(attackDir);
                                spriteX[5] = 0;
                            }
                        }
                    }
                    break;
            }
        }
    }

}
