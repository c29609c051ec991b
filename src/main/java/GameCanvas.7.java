import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia canvas. Nearly all game state is static and shared by every instance.
 */
class GameCanvas extends FullCanvas implements CommandListener, Runnable {

    // Random number generator
    Random random = new Random();

    private Graphics __g = null;

    static Image[] images = new Image[91];
    static int maxCharsPerLine;
    static int fontScale;

    static byte offsetX = 0, offsetY = 0;
    static byte cameraX = 0, cameraY = 0;

    static byte cursorY;
    static int arrowSpace;
    static int lineHeight;

    /**
     * Characters of each dialog line revealed so far, never more than lineCharCounts.
     */
    static int[] tempCol = new int[2];
    static int[] lineCharCounts = new int[2];

    static byte battleResult;
    static byte CoolEvent = 0;
    static byte[] level_save = new byte[60];


    // Game object positions and stats
    static int[] spriteX = new int[6];
    static int[] spriteY = new int[6];
    static byte[] progressLevels = new byte[6];
    static byte[] facing = new byte[6];
    static byte[] animSteps = new byte[6];

    static byte[] actionFlags = new byte[6];
    static int[][] blinkCounters = new int[2][6];

    static int[] range = new int[6];
    static int[] hp = new int[6];

    /**
     * Kept within 50 to 10000 after each closed dialog.
     */
    static int fireChance; // PT

    static byte[] order = new byte[6];

    static byte attacking;
    static byte[] buttonState = new byte[2];

    static int elapsedTime;

    static byte endTimer;
    static byte blockInput = 0;

    static byte stage;

    static byte battleMode;
    static int killCount;

    static int[] counters2 = new int[3];

    // Achievement flags per map
    static byte[] achieved = new byte[14];
    static byte[] achievedFlagsB = new byte[13];
    static byte[] achievedFlagsC = new byte[13];

    static byte autoExitFlag;

    static boolean[] dirty = new boolean[6];
    static int[][] aimPoints = new int[6][2];
    static int[] attempts = new int[6];

    // Top-five tables of {progressLevels[5], score}: [0] by kills, [1] by total kills
    static int[][][] HighestScore = new int[2][5][2];

    static int[][] levelTable = new int[10][11];

    static Font font = null;

    static byte[][] bonusTaken = new byte[6][2];

    /**
     * Read position in playerName for the next dialog page.
     */
    static int elapsedTicks;
    /**
     * True when the next step 2 must parse a new page.
     */
    static boolean muted;
    /**
     * True right after a line was wrapped automatically.
     */
    static boolean TrueFalse;
    static boolean dialogEnded;

    /**
     * Holds the script text of the loaded event. It is null until an event is loaded and after a
     * failed load.
     */
    static String playerName;
    /**
     * Texts inserted by '^': the first and second on each page.
     */
    static String[] messages = {"", ""};
    static String[] displayLines = {"", ""};

    /**
     * Dialog state: 0 closed, 1 open.
     */
    static byte difficulty;
    static byte dialogId;
    static byte currentEvent = 1;

    static boolean dialogOpen;

    static boolean resetPending;

    Image Gimage_Backgeound= null;
    Image Gimage_Overlay  = null;

    /**
     * Draws a growing pair of arcs at the unit's aim point while dirty is set. Each call adds 2 to
     * attempts, and the sweep is 30 degrees per attempt. Starting from 0, the arcs sweep 60, 120
     * and 180 degrees, and the third call clears dirty. attempts is not reset here.
     */
    public void drawAttackIndicator(int unitIndex) {
        if(!dirty[unitIndex]) {
            return;
        }
        attempts[unitIndex] += 2;

        // The outer arc's diameter is twice the range, centered on aimPoints. A range of 20 gives
        // a 40-pixel circle.
        int d = range[unitIndex] << 1; // *2

        // >>>1 clears the sign so % gives 0 or 1, which adds a one-pixel jitter to the arc size.
        int rand = (random.nextInt()>>>1) % 2;
        int rand2 = (random.nextInt()>>>1) % 2;

        int Startangle = 30;

        // Each arc is white or red at even odds on every frame.
        if((random.nextInt()>>>1) % 10 < 5) {
            __g.setColor(255, 255, 255);
        }else{
            __g.setColor(255,0,0);
        }

        // Arc angles count counterclockwise from 3 o'clock. Facing 0 ends its sweep at 180, facing
        // 1 at 360 and facing 2 at 270, while facing 3 starts at 270 and grows from there.
        switch(facing[unitIndex]) {
            case 0: {
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - d / 2,
                        offsetY + aimPoints[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        180 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);

                if((random.nextInt()>>>1) % 10 < 5) {
                    __g.setColor(255, 255, 255);
                }else{
                    __g.setColor(255,0,0);
                }
                // The inner arc grows with attempts by a random 15 to 44 per attempt, capped at
                // the outer diameter. At attempts 2 it is 30 to 88, so with d 40 it ends up 30 to
                // 40.
                int s = attempts[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if (s > d) {
                    s = d;
                }
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - s / 2,
                        offsetY + aimPoints[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        180 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);
                break;
            }
            case 1: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - d / 2,
                        offsetY + aimPoints[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        360 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    __g.setColor(255, 255, 255);
                }else{
                    __g.setColor(255,0,0);
                }
                int s = attempts[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - s / 2,
                        offsetY + aimPoints[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        360 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);
                break;
            }
            case 2: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - d / 2,
                        offsetY + aimPoints[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        270 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    __g.setColor(255, 255, 255);
                }else{
                    __g.setColor(255,0,0);
                }
                int s = attempts[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - s / 2,
                        offsetY + aimPoints[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        270 - Startangle * attempts[unitIndex], Startangle * attempts[unitIndex]);
                break;
            }
            case 3: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - d / 2,
                        offsetY + aimPoints[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        270, Startangle * attempts[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    __g.setColor(255, 255, 255);
                }else{
                    __g.setColor(255,0,0);
                }
                int s = attempts[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                __g.drawArc(offsetX + aimPoints[unitIndex][0] - s / 2,
                        offsetY + aimPoints[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        270, Startangle * attempts[unitIndex]);
                break;
            }
        }
        if(attempts[unitIndex] > 5) {
            dirty[unitIndex] = false;
        }
        return;
    }

    /**
     * With c 1, draws the object in draw slot i, where order[i] gives which of the six slots. With
     * c 2, draws only slot 5 in frame 4 of its facing. Sprites have five frames per facing: image
     * = base + facing * 5 + animSteps.
     */
    public void drawUnit(int c, int i) {
        switch(c) {
            case 1: {
                switch(order[i]) {
                    case 0: {
                        // While blinkCounters is positive, the sprite shows only on even counts,
                        // so it flashes, and it uses frame 4 of its facing (44 + facing * 5 equals
                        // 40 + facing * 5 + 4). Image 82 is overlaid when animSteps is 5.
                        if(blinkCounters[0][0] > 0) {
                            if((blinkCounters[0][0] % 2) == 0) {
                                __g.drawImage(images[44 + facing[0] * 5],
                                        cameraX + spriteX[0], cameraY + spriteY[0],
                                        0);
                                if(animSteps[0] == 5) {
                                    __g.drawImage(images[82],
                                            cameraX + spriteX[0], cameraY + spriteY[0],
                                            0);
                                }
                            }
                        } else {
                            __g.drawImage(images[40 + facing[0] * 5 + animSteps[0]],
                                    cameraX + spriteX[0], cameraY + spriteY[0],
                                    0);
                        }
                        break;
                    }
                    case 5: {
                        // Drawn before the sprite so the sprite sits on top. The 24-pixel disc
                        // alternates white and blue on each elapsedTime.
                        if(attacking != 0) {
                            if((elapsedTime%2) == 0) {
                                __g.setColor(255, 255, 255);
                            }else{
                                __g.setColor(0, 0, 255);
                            }
                            __g.fillArc(offsetX + buttonState[0], offsetY + buttonState[1],
                                    24, 24,
                                    0, 360);
                        }
                        if(blinkCounters[0][5] > 0) {
                            if((blinkCounters[0][5] % 2) == 0) {
                                __g.drawImage(images[facing[5] * 5 + 4],
                                        cameraX + spriteX[5], cameraY + spriteY[5],
                                        0);
                                if(animSteps[5] == 5) {
                                    __g.drawImage(images[82],
                                            cameraX + spriteX[5], cameraY + spriteY[5],
                                            0);
                                }
                            }
                        } else {
                            __g.drawImage(images[facing[5] * 5 + + animSteps[5]],
                                    cameraX + spriteX[5], cameraY + spriteY[5],
                                    0);
                        }
                        break;
                    }
                    default: {
                        // progressLevels picks the look of the other slots. -1 and -2 are fixed
                        // images placed by offset instead of camera, -3 animates without blinking,
                        // 4 uses the image set at 20, and anything else uses the set at 40.
                        switch(progressLevels[order[i]]) {
                            case -1: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        // Image 83 is used for stage 0 and 84 for stage 1. Other
                                        // stages draw nothing for this kind.
                                        switch(stage) {
                                            case 0: {
                                                __g.drawImage(images[83],
                                                        offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                        0);
                                                break;
                                            }
                                            case 1: {
                                                __g.drawImage(images[84],
                                                        offsetX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                        0);
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    switch(stage) {
                                        case 0: {
                                            __g.drawImage(images[83],
                                                    offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                    0);
                                            break;
                                        }
                                        case 1: {
                                            __g.drawImage(images[84],
                                                    offsetX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                    0);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case -2: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        __g.drawImage(images[80],
                                                offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                0);
                                    }
                                } else {
                                    __g.drawImage(images[80],
                                            offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                            0);
                                }
                                break;
                            }
                            case -3: {
                                __g.drawImage(images[20 + facing[order[i]] * 5 + + animSteps[order[i]]],
                                        cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                        0);
                                break;
                            }
                            case 4: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        __g.drawImage(images[24 + facing[order[i]] * 5],
                                                cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                0);
                                        if(animSteps[order[i]] == 5) {
                                            __g.drawImage(images[82],
                                                    cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                    0);
                                        }
                                    }
                                } else {
                                    __g.drawImage(images[20 + facing[order[i]] * 5 + + animSteps[order[i]]],
                                            cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                            0);
                                }
                                break;
                            }
                            default: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        __g.drawImage(images[44 + facing[order[i]] * 5],
                                                cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                0);
                                        if(animSteps[order[i]] == 5) {
                                            __g.drawImage(images[82],
                                                    cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                    0);
                                        }
                                    }
                                } else {
                                    __g.drawImage(images[40 + facing[order[i]] * 5 + + animSteps[order[i]]],
                                            cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                            0);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 2: {
                __g.drawImage(images[facing[5] * 5 + 4],
                        cameraX + spriteX[5], cameraY + spriteY[5],
                        0);
                break;
            }
        }
        return;
    }

    /**
     * Splits hp[5] into hundreds, tens and ones in counters2, so 257 gives 2, 5, 7. Negative hp
     * gives 0, 0, 0. Above 999 the first slot exceeds 9: 1234 gives 12, 3, 4.
     */
    public void calcEntrie() {
        if(0 <= hp[5]) {
            if(hp[5] > 99) {
                counters2[0] = hp[5] / 100;
            } else {
                counters2[0] = 0;
            }
            if(hp[5] > 9) {
                counters2[1] = (hp[5] - counters2[0] * 100) / 10;
            } else {
                counters2[1] = 0;
            }
            counters2[2] = hp[5] - counters2[0] * 100 - counters2[1] * 10;
        } else {
            counters2[0] = 0;
            counters2[1] = 0;
            counters2[2] = 0;
        }
        return;
    }

    /**
     * Reads the script for eventId from eventdata.dat, which holds the blocks back to back in id
     * order. Each block is read with readUTF. blockSizes[k] must equal the byte size of block k +
     * 1. For example, eventId 3 skips 3 + 54 = 57 bytes. Ids 1 to 48 have sizes to sum, and ids 0
     * or below read the first block. Any failure, including a larger id, is caught and leaves
     * playerName null.
     */
    public void loadEventData(int eventId) {
        int eventIndex = (eventId - 1);

        int[] blockSizes = {3, 54, 52, 25, 78, 30,
                33, 60, 57, 90,
                62,  61, 125, 22,
                93,   66, 130, 34,
                69,  154,  62,   45,
                34,   65,  105,  267,
                60,  245,   132,  77,
                122,  54,    98,  34,
                42,   156, 153,  122,
                125,  119,  54,   88,
                245,   172, 152,  210,
                63};

        int offset = 0;
        int i = 0;

        // Cleared first so a failed read leaves null rather than the previous script.
        playerName = null;

        try {
            DataInputStream dataInputStream = new DataInputStream(

                    this.getClass().getResourceAsStream("/eventdata.dat"));
            offset = 0;
            for(i = 0; i < eventIndex; i++) {
                offset += blockSizes[i];
            }
            dataInputStream.skip(offset);

            playerName = dataInputStream.readUTF();

            dataInputStream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    public void runStep(int step) {
        switch(step) {
            case 0: {
                // Opens a dialog only when none is open. Setting muted asks the next step 2 to
                // parse the first page.
                if(difficulty == 0) {
                    // currentEvent records which script is in playerName, so reopening the same
                    // dialog does not re-read the file. It starts at 1, so a first dialog with id
                    // 1 is not loaded here.
                    if(dialogId != currentEvent) {
                        currentEvent = dialogId;
                        loadEventData(dialogId);
                    }
                    drawStatus("", 2);
                    drawStatus("", 1);
                    muted = true;
                    difficulty = 1;
                }
                break;
            }
            case 1: {
                if(difficulty == 1) {
                    // The page counts as fully revealed only when the second line's counter has
                    // caught up. Otherwise this call skips the typewriter and shows the whole page
                    // at once.
                    if(tempCol[1] == lineCharCounts[1]) {
                        // This makes the next step 2 parse a new page, and the reveal counters
                        // return to zero for it.
                        muted = true;
                        tempCol[0] = 0;
                        tempCol[1] = 0;
                        lineCharCounts[0] = 0;
                        lineCharCounts[1] = 0;
                        // dialogEnded is set when the parser meets 'e'. The dialog closes only on
                        // the call after its last page is fully shown.
                        if(dialogEnded) {
                            autoExitFlag = 0;
                            dialogOpen = false;
                            switch(battleMode) {
                                case 0: {
                                    drawStatus("", 1);
                                    drawStatus("暂停", 2);
                                    break;
                                }
                                case 1:
                                case 2: {
                                    drawStatus("", 1);
                                    drawStatus("暂停", 2);
                                    break;
                                }
                            }
                            dialogEnded = false;
                            difficulty = 0;
                            resetPending = false;
                            messages[0] = "";
                            messages[1] = "";
                            displayLines[0] = "";
                            displayLines[1] = "";
                            for(int i= 0; i < 6; i++) {
                                bonusTaken[i][0] = 0;
                                bonusTaken[i][1] = 0;
                            }

                            // CoolEvent effects are applied once, when the dialog closes.
                            switch(CoolEvent) {
                                case 12: { // PT + 50
                                    fireChance += 50;
                                    break;
                                }
                                case 15: { // PT + 100
                                    level_save[15] = 1;
                                    fireChance += 100;
                                    break;
                                }
                                case 17: { // PT + 200
                                    fireChance += 200;
                                    break;
                                }
                                case 21:
                                case 34:
                                case 47: {
                                    // Ranking reads fireChance before the clamp below. The
                                    // thresholds are strict: 901 and above gives 4, 701 to 900
                                    // gives 3, 501 to 700 gives 2, and anything else gives 1.
                                    // Stage 0 uses achieved slots 10 to 13, and stages 1 and 2 use
                                    // slots 9 to 12 of their arrays. Any other stage sets no flag.
                                    if(fireChance > 900) {
                                        battleResult = 4;
                                        switch(stage) {
                                            case 0: {
                                                achieved[13] = 1;
                                                break;
                                            }
                                            case 1: {
                                                achievedFlagsB[12] = 1;
                                                break;
                                            }
                                            case 2: {
                                                achievedFlagsC[12] = 1;
                                                break;
                                            }
                                        }
                                    } else if(fireChance > 700) {
                                        battleResult = 3;
                                        switch(stage) {
                                            case 0: {
                                                achieved[12] = 1;
                                                break;
                                            }
                                            case 1: {
                                                achievedFlagsB[11] = 1;
                                                break;
                                            }
                                            case 2: {
                                                achievedFlagsC[11] = 1;
                                                break;
                                            }
                                        }
                                    } else if(fireChance > 500) {
                                        battleResult = 2;
                                        switch(stage) {
                                            case 0: {
                                                achieved[11] = 1;
                                                break;
                                            }
                                            case 1: {
                                                achievedFlagsB[10] = 1;
                                                break;
                                            }
                                            case 2: {
                                                achievedFlagsC[10] = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        battleResult = 1;
                                        switch(stage) {
                                            case 0: {
                                                achieved[10] = 1;
                                                break;
                                            }
                                            case 1: {
                                                achievedFlagsB[9] = 1;
                                                break;
                                            }
                                            case 2: {
                                                achievedFlagsC[9] = 1;
                                                break;
                                            }
                                        }
                                    }
                                    endTimer = 6;
                                    blockInput = -1;
                                    cursorY = 0;
                                    drawStatus("", 2);
                                    drawStatus("", 1);

                                    // progressLevels[5] selects a row of levelTable, so it must be
                                    // 0 to 9. Column 8 keeps the best single kill count and column
                                    // 9 the running total, capped at 9999.
                                    if(killCount > levelTable[progressLevels[5]][8]) {
                                        levelTable[progressLevels[5]][8] = killCount;
                                    }
                                    levelTable[progressLevels[5]][9] += killCount;
                                    if(levelTable[progressLevels[5]][9] > 9999) {
                                        levelTable[progressLevels[5]][9] = 9999;
                                    }

                                    // Each table stays in descending order. The first slot whose
                                    // score is strictly lower takes the new entry, the entries
                                    // below shift down one and the fifth drops off, so ties stay
                                    // below older entries. Setting i to 5 ends the loop, so
                                    // actionFlags are cleared only up to the insertion slot, and
                                    // all five are cleared only when nothing is inserted.
                                    for(int i = 0; i < 5; i++) {
                                        actionFlags[i] = 0;

                                        if(killCount > HighestScore[0][i][1]) {
                                            for(int c = 4; c > i; c--) {
                                                HighestScore[0][c][1] = HighestScore[0][c - 1][1];
                                                HighestScore[0][c][0] = HighestScore[0][c - 1][0];
                                            }
                                            HighestScore[0][i][0] = progressLevels[5];
                                            HighestScore[0][i][1] = killCount;
                                            i = 5;
                                        }
                                    }

                                    // Ranks this row's running total, after the 9999 cap, using
                                    // the same shift-and-insert as the kill table.
                                    for(int i = 0; i < 5; i++) {
                                        if(levelTable[progressLevels[5]][9] > HighestScore[1][i][1]) {
                                            for(int c = 4; c > i; c--) {
                                                HighestScore[1][c][1] = HighestScore[1][c - 1][1];
                                                HighestScore[1][c][0] = HighestScore[1][c - 1][0];
                                            }
                                            HighestScore[1][i][0] = progressLevels[5];
                                            HighestScore[1][i][1] = levelTable[progressLevels[5]][9];
                                            i = 5;
                                        }
                                    }
                                    break;
                                }
                                case 28: { // PT - 600
                                    fireChance -= 600;
                                    break;
                                }
                                case 30:
                                case 32: {
                                    if(CoolEvent == 30) {
                                        fireChance += 200;
                                    } else {
                                        fireChance += 100;
                                    }
                                    actionFlags[0] = 0;
                                    battleMode = 0;
                                    break;
                                }
                                case 38: {
                                    battleMode = 0;
                                    break;
                                }
                                case 39: {
                                    fireChance -= 200;
                                    break;
                                }
                                case 42: {
                                    fireChance += 200;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            // Every closed dialog leaves fireChance within 50 to 10000, whatever
                            // event ran.
                            if(fireChance > 10000) fireChance = 10000;
                            if(fireChance < 50) fireChance = 50;
                        }
                    } else {
                        tempCol[0] = lineCharCounts[0];
                        tempCol[1] = lineCharCounts[1];
                    }
                }
                break;
            }
            case 2: {
                final int lineCount = 2;

                int i = 0;
                int charCount = 0;
                int lineIndex = 0;
                int pos = 0;
                int width = 0;
                int maxWidth = fontScale * arrowSpace;
                String text = "";
                char[] chars = new char[maxCharsPerLine];
                Object m_Buffer = null;
                byte bodyIndex = 0;
                int hasBreak = 0;
                int restart = 0;

                // Parses the next page of script from playerName, starting at elapsedTicks, until
                // both display lines are filled or the page ends. The loop does not check length,
                // so every script must reach an 'e' or charAt runs past the end.
                if(muted) {
                    do {
                        switch(playerName.charAt(elapsedTicks + pos)) {
                            case 'e': {  // end of dialog

                                // An 'e' as the first character of a page means no text is left.
                                // restart then makes step 1 close the dialog at once instead of
                                // drawing an empty panel.
                                if(pos == 0) {
                                    restart = 1;
                                }

                                displayLines[lineIndex] = new String(chars);
                                lineCharCounts[lineIndex] = charCount;
                                charCount = 0;
                                m_Buffer = null;
                                chars = new char[maxCharsPerLine];
                                if(lineIndex == 0) {
                                    displayLines[lineIndex + 1] = new String(chars);
                                    lineCharCounts[(lineIndex + 1)] = charCount;
                                }
                                TrueFalse = false;
                                lineIndex = 2;
                                dialogEnded = true;
                                break;
                            }
                            case 'n': { // 换行
                                // TrueFalse means the last line ended by automatic wrapping. A
                                // newline right after it is dropped so it does not leave a blank
                                // line.
                                if(TrueFalse) {
                                    TrueFalse = false;
                                    break;
                                }
                                displayLines[lineIndex] = new String(chars);
                                lineCharCounts[lineIndex] = charCount;
                                charCount = 0;
                                lineIndex++;
                                m_Buffer = null;
                                chars = new char[maxCharsPerLine];
                                break;
                            }
                            case 'm': { //new Message
                                // TrueFalse is static and survives between pages. With lineIndex
                                // still 0, it can only have been set by a wrap that filled the
                                // previous page, so a page break right after it is dropped instead
                                // of producing an empty page.
                                if(TrueFalse && (lineIndex == 0)) {
                                    TrueFalse = false;
                                    break;
                                }

                                displayLines[lineIndex] = new String(chars);
                                lineCharCounts[lineIndex] = charCount;
                                charCount = 0;
                                m_Buffer = null;
                                chars = new char[maxCharsPerLine];
                                if(lineIndex == 0) {
                                    displayLines[(lineIndex + 1)] = new String(chars);
                                    lineCharCounts[(lineIndex + 1)] = charCount;
                                }
                                lineIndex = 2;
                                break;
                            }
                            // bodyIndex starts at 0 for every page. The first '^' on a page
                            // inserts messages[0] and the second inserts messages[1], and messages
                            // holds only two entries. The inserted text wraps like plain text and
                            // must fit in the lines left on the page, because a wrap past the
                            // second line would write displayLines[2].
                            case '^': { // 插入下一条Message
                                i = 0;

                                for(; i < messages[bodyIndex].length(); i++) {
                                    chars[charCount] = messages[bodyIndex].charAt(i);
                                    charCount++;
                                    TrueFalse = false;
                                    text = new String(chars);
                                    text = text.substring(0, charCount);
                                    width = font.stringWidth(text);
                                    if((charCount != maxCharsPerLine) && (width < maxWidth)) {
                                        continue;
                                    }
                                    displayLines[lineIndex] = new String(chars);
                                    lineCharCounts[lineIndex] = charCount;
                                    charCount = 0;
                                    lineIndex++;
                                    TrueFalse = true;
                                    m_Buffer = null;
                                    chars = new char[maxCharsPerLine];
                                }
                                bodyIndex++;
                                break;
                            }
                            // Two-character code: this pos++ consumes the digit and the loop's
                            // pos++ steps past it.
                            case '$': { // 清除actionFlags
                                pos++;
                                switch(playerName.charAt(elapsedTicks + pos)) {
                                    case '0': {
                                        actionFlags[0] = 0;
                                        break;
                                    }
                                    case '1': {
                                        actionFlags[1] = 0;
                                        break;
                                    }
                                    case '2': {
                                        actionFlags[2] = 0;
                                        break;
                                    }
                                    case '3': {
                                        actionFlags[3] = 0;
                                        break;
                                    }
                                    case '4': {
                                        actionFlags[4] = 0;
                                        break;
                                    }
                                    case '5': {
                                        actionFlags[5] = 0;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;

                            }
                            // Digits 0-3 set the facing of slot 5, and 4-7 set slot 0 to the digit
                            // minus 4. Digit 8 turns slot 0 the opposite way from slot 5 (0 and 1
                            // swap, 2 and 3 swap).
                            case '/': { // 操作方向
                                pos++;
                                switch(playerName.charAt(elapsedTicks + pos)) {
                                    case '0': {
                                        facing[5] = 0;
                                        break;
                                    }
                                    case '1': {
                                        facing[5] = 1;
                                        break;
                                    }
                                    case '2': {
                                        facing[5] = 2;
                                        break;
                                    }
                                    case '3': {
                                        facing[5] = 3;
                                        break;
                                    }
                                    case '4': {
                                        facing[0] = 0;
                                        break;
                                    }
                                    case '5': {
                                        facing[0] = 1;
                                        break;
                                    }
                                    case '6': {
                                        facing[0] = 2;
                                        break;
                                    }
                                    case '7': {
                                        facing[0] = 3;
                                        break;
                                    }
                                    case '8': {
                                        switch(facing[5]) {
                                            case 0: {
                                                facing[0] = 1;
                                                break;
                                            }
                                            case 1: {
                                                facing[0] = 0;
                                                break;
                                            }
                                            case 2: {
                                                facing[0] = 3;
                                                break;
                                            }
                                            case 3: {
                                                facing[0] = 2;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            // Digits 0-3 record the kind for slot 5, and 4-7 record it for slot 0
                            // (digit minus 4). The second column counts how many were taken during
                            // this dialog. Both columns are reset when the dialog closes.
                            case '#': { // 得到宝藏
                                pos++;
                                switch(playerName.charAt(elapsedTicks + pos)) {
                                    case '0': {
                                        bonusTaken[5][0] = 0;
                                        bonusTaken[5][1]++;
                                        break;
                                    }
                                    case '1': {
                                        bonusTaken[5][0] = 1;
                                        bonusTaken[5][1]++;
                                        break;
                                    }
                                    case '2': {
                                        bonusTaken[5][0] = 2;
                                        bonusTaken[5][1]++;
                                        break;
                                    }
                                    case '3': {
                                        bonusTaken[5][0] = 3;
                                        bonusTaken[5][1]++;
                                        break;
                                    }
                                    case '4': {
                                        bonusTaken[0][0] = 0;
                                        bonusTaken[0][1]++;
                                        break;
                                    }
                                    case '5': {
                                        bonusTaken[0][0] = 1;
                                        bonusTaken[0][1]++;
                                        break;
                                    }
                                    case '6': {
                                        bonusTaken[0][0] = 2;
                                        bonusTaken[0][1]++;
                                        break;
                                    }
                                    case '7': {
                                        bonusTaken[0][0] = 3;
                                        bonusTaken[0][1]++;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                break;
                            }
                            // Only flags the page. The white 168 by 168 fill is drawn after the
                            // text.
                            case '|': {
                                hasBreak = 1;
                                break;
                            }
                            default: {
                                // Characters go into a fixed array whose unused tail stays '\0'.
                                // Only the first charCount characters are measured, and drawing
                                // never goes past lineCharCounts, so the padding is never shown.
                                chars[charCount] = playerName.charAt(elapsedTicks + pos);

                                charCount++;  //总数加1
                                TrueFalse = false;
                                text = new String(chars);
                                text = text.substring(0, charCount);
                                width = font.stringWidth(text);
                                // A line wraps when it holds maxCharsPerLine characters or its
                                // pixel width reaches fontScale * arrowSpace. The character that
                                // crosses the width stays on the line. For example, with fontScale
                                // 2 and arrowSpace 70 the limit is 140 pixels.
                                if((charCount == maxCharsPerLine) || (width >= maxWidth)) {
                                    displayLines[lineIndex] = new String(chars);
                                    lineCharCounts[lineIndex] = charCount;
                                    charCount = 0;
                                    lineIndex++;
                                    TrueFalse = true;
                                    m_Buffer = null;
                                    chars = new char[maxCharsPerLine];
                                }
                                break;
                            }
                        }

                        pos++; //指针自加
                    } while(lineIndex != lineCount);

                    // elapsedTicks is the script position of the next page. It returns to 0 at
                    // dialog end so the next dialog reads its text from the start.
                    elapsedTicks += pos;
                    if(dialogEnded) {
                        elapsedTicks = 0;
                    }
                    // With muted cleared, later calls only reveal and draw this page until step 1
                    // asks for the next one.
                    muted = false;
                }
                if(restart != 0) {
                    runStep(1);
                    return;
                }
                // Typewriter reveal: one character per call, the first line before the second.
                // Step 1 compares tempCol[1] with lineCharCounts[1] to tell whether the page is
                // fully shown.
                if(dialogId == currentEvent) {
                    if(tempCol[0] < lineCharCounts[0]) {
                        tempCol[0]++;
                    } else if(tempCol[1] < lineCharCounts[1]) {
                        tempCol[1]++;
                    }
                    // The panel sits above y 158 and grows with the line height. With lineHeight
                    // 14 it starts at y 130 and is 38 high, and the text rows start at offsetY +
                    // 135 and offsetY + 151.
                    drawPanel(0, 158 - (lineHeight << 1),
                            168, (lineHeight << 1) + 10, true);

                    __g.setColor(255, 255, 255);
                    __g.setFont(font);

                    for(i = 0; i < lineCount; i++) {
                        __g.drawString(displayLines[i].substring(0, tempCol[i]),
                                offsetX + 12, offsetY + 158 - (lineHeight << 1) +  5 + ((lineHeight + 2) * i),
                                Graphics.TOP|Graphics.LEFT);
                    }

                    if(hasBreak != 0) {
                        __g.setColor(255, 255, 255);
                        __g.fillRect(offsetX, offsetY, 168, 168);
                    }
                }
                break;
            }
        }
        return;
    }

}
