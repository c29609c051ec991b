import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas that also runs the game loop. Almost all game state lives in static
 * fields, so every instance shares it. Unit arrays have 6 slots: slot 5 is the player and slots
 * 0–4 hold the other units.
 */
class GameCanvas extends FullCanvas implements CommandListener, Runnable {
    private san594 midlet;

    private Thread thread = null;

    private Display display = null;

    Random random = new Random();

    private Graphics g = null;

    static Image[] images = new Image[91];

    /**
     * Current input code, mirrored in key. 0 and 1 step back and forward through lists, 2 and 3
     * are left and right, 4 is confirm, 6 is recover in battle, and 5 means no input.
     */
    static byte state = 5;

    public static int key;

    /**
     * Action of the soft key labelled in status slot 1, usually back. The screen that handles it
     * clears it.
     */
    static boolean isRepeated = false;

    /**
     * Action of the soft key labelled in status slot 2, usually confirm or menu.
     */
    static boolean isPressed = false;

    /**
     * Offset of the 168 × 168 play area on the display.
     */
    static byte moveX = 0;

    static byte moveY = 0;

    /**
     * centerX is a screen coordinate. Code that passes it to the text helpers as an x relative to
     * the play area subtracts moveX.
     */
    static byte centerX = 0;

    static byte centerY = 0;

    static int charWidth;

    static int charHeight;

    /**
     * Its meaning depends on the screen: main menu entry 0–4, character 0–9, battlefield 0–2 or
     * ranking page 0–1. It is a byte, so decrements reach -1 before they are wrapped.
     */
    static byte focus = 0;

    static byte menuIndex;

    static boolean sound = true;

    /**
     * Kingdom on the completion screens: 0 Shu, 1 Wu, 2 Wei.
     */
    static byte kingdomIndex = 0;

    /**
     * First task shown on the completion detail page: 0, 5 or 10.
     */
    static byte menuScroll = 0;

    static byte[][] hero = new byte[2][3];

    /**
     * 3 easy, 4 normal, 5 hard.
     */
    static byte difficulty;

    static byte enemyStrength;

    static byte battleResult;

    /**
     * Group of the player's character (character / 3), 0–3.
     */
    static byte playerKingdom = 0;

    static byte eventDialogId = 0;

    static byte[] eventFlags = new byte[60];

    static int[] unitX = new int[6];

    static int[] unitY = new int[6];

    static byte[] unitCharacter = new byte[6];

    static byte[] direction = new byte[6];

    static byte[] moveSteps = new byte[6];

    static byte[] moveState = new byte[6];

    static byte[] attackState = new byte[6];

    static int[] attackTimer = new int[6];

    static int[] speed = new int[6];

    static int[][] actionState = new int[2][6];

    static int[][] actionFlag = new int[2][6];

    static int[] attackRange = new int[6];

    static int[] life = new int[6];

    static int[] maxLife = new int[6];

    static int[] attackPower = new int[6];

    static int[] defense = new int[6];

    static int[] evasion = new int[6];

    static byte roundLev = 111;

    static int troops;

    static byte controlsRotated = 0;

    static byte enemyFlicker = 0;

    static int recoverLeft;

    static int recoverMax;

    static byte heroLevel;

    static int heroSpecial;

    static byte healing;

    static byte[] healPos = new byte[2];

    static int healAnimCounter;

    /**
     * Screen ids: -10 exit, -5 about, -4 help, -3 completion detail, -2 completion summary, -1
     * settings, 0 main menu, 1 battle, 4 character select, 6 battle result, 7 rankings, 8 game
     * over, 10 battlefield select.
     */
    static byte stateId;

    /**
     * Screen to switch to at the end of the current tick.
     */
    static byte nextStateId;

    /**
     * 0 none, 1 release and load resources, -1 screen-change wipe, -2 game-over wipe, -10 exit.
     */
    static byte transition = 0;

    static byte mapCol;

    static byte mapRow;

    static byte battlefield;

    static byte[] mapTiles = null;

    static byte[] mapLayer = null;

    /**
     * X of the scrolling battlefield description; 168 puts it just past the right edge.
     */
    static int scrollX = 168;

    static byte battleMode;

    static int kills;

    /**
     * Task flags per kingdom. The lengths 14, 13 and 13 are also the divisors of the completion
     * percentages.
     */
    static byte[] shuTasks = new byte[14];

    static byte[] wuTasks = new byte[13];

    static byte[] weiTasks = new byte[13];

    static byte[] shuRecord = new byte[14];

    static byte[] wuRecord = new byte[13];

    static byte[] weiRecord = new byte[13];

    /**
     * Battle sub-state: 0 playing, 1 pause menu, 2 dialog.
     */
    static byte battleState;

    /**
     * Shared tick counter; each screen wraps it at its own limit to time blinking.
     */
    static byte gameCounter;

    static byte[] tileData = null;

    /**
     * 7 × 7 map cells, indexed row * 7 + col.
     */
    static byte[] mapGrid = new byte[49];

    static boolean[] shotActive = new boolean[6];

    static int[][] shotPos = new int[6][2];

    static int[] shotTimer = new int[6];

    /**
     * HUD y, either 0 or 141, chosen on the side away from the player.
     */
    static int hudY;

    /**
     * Indexed [0 best, 1 cumulative][rank 0–4][0 character, 1 value].
     */
    static int[][][] rankings = new int[2][5][2];

    /**
     * One row of 11 values per character; battlefield select lists the columns it copies.
     */
    static int[][] characterStats = new int[10][11];

    /**
     * 1 means the character can be chosen on the character screen.
     */
    static byte[] characterUnlocked = new byte[10];

    static Font font = null;

    /**
     * Per unit: [direction, steps left].
     */
    static byte[][] dialogMoves = new byte[6][2];

    static byte tmpDialogId = 0;

    static String[] message = {"", ""};

    static byte dialogId;

    static boolean dialogStatus;

    static boolean eventActive;

    /**
     * Frame counter of the running transition, 0–12.
     */
    int transitionFrame = 0;

    Image cursorImage = null;

    Image leftArrowImage = null;

    Image rightArrowImage = null;

    /**
     * Current page of the help or about text.
     */
    int page = 0;

    Image exitImage = null;

    /**
     * While true, the loop shows the key hint instead of running screens.
     */
    boolean keyHintShown = false;

    int linesPerPage = 0;

    /**
     * Game loop, one tick every 100 ms, so about ten ticks per second. Each tick reads the input
     * fields, runs either the loading step or the current screen, draws the transition overlay,
     * paints, and only then copies nextStateId into stateId. An exception thrown anywhere inside
     * the loop reaches the outer catch and ends the thread, which stops the game from updating. An
     * interrupted sleep is ignored and the tick runs anyway.
     */
    public synchronized void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                applyKeyDirection();
                if (this.keyHintShown) {
                    drawPressKeyHint();
                    repaint();
                    serviceRepaints();
                    // While the key hint is shown, no screen runs. Only confirm (state and key
                    // both 4) dismisses the hint, and it also clears the input.
                    if ((state == 4) && (key == 4)) {
                        this.keyHintShown = false;
                        state = 5;
                        key = 5;
                    }
                } else {
                    // All screen drawing is clipped to the 168 × 168 play area whose top-left
                    // corner is (moveX, moveY).
                    g.setClip(moveX, moveY, 168, 168);
                    if (transition > 0) {
                        switch (transition) {
                            case 1:
                                // release resources and load those of the next screen
                                for (int i = 0; i < 91; i++) {
                                    images[i] = null;
                                }
                                // From here until loadRes fills them again, these arrays are null.
                                // Any code that reads them must run after this step.
                                tileData = null;
                                mapTiles = null;
                                mapGrid = null;
                                mapLayer = null;
                                // Every reference to the old screen's images and map data is
                                // dropped first, so that memory can be reclaimed before loadRes
                                // allocates the next set.
                                System.gc();
                                // stateId already names the new screen here, because the tick that
                                // set transition to 1 ended with stateId = nextStateId. That same
                                // tick drew the loading text in the overlay switch and painted it,
                                // so the text is on screen while loadRes blocks.
                                loadRes(stateId, battlefield);
                                // The main menu, the battle and stateId 5 open with the -1 wipe.
                                // Every other screen appears directly.
                                switch (stateId) {
                                    case 0:
                                    case 1:
                                    case 5:
                                        transition = -1;
                                        break;
                                    default:
                                        transition = 0;
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (stateId) {
                            case -10:
                                // The exit screen alone widens the clip to the whole display.
                                g.setClip(0, 0, getWidth(), getHeight());
                                g.drawImage(this.exitImage, 0, 0, 0);
                                break;
                            case -5:
                                if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = 0;
                                    transition = -1;
                                    focus = 3;
                                    this.page = 0;
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 0) && (key == 0)) {
                                        this.page--;
                                        if (this.page < 0) {
                                            this.page = 0;
                                        }
                                    }
                                    if ((state == 1) && (key == 1)) {
                                        this.page++;
                                        if (this.page > 1) {
                                            this.page = 1;
                                        }
                                    }
                                    state = 5;
                                }
                                isPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("关于", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                String[] st = {"版权所有：星河游戏", "（示例）有限公司", "www.studio.example", "", "运营商：示例通信",
                                        "更多精彩请访问：", "http://games.publisher.example", "客服电话：555-0100", "客服信箱：", "service@publisher.example"};
                                if (this.page == 0) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    // All lines share one left edge: that of the widest line
                                    // centred on centerX. centerX is a screen coordinate (it is
                                    // used directly in g.drawLine), so moveX is subtracted before
                                    // it is passed as an x relative to the play area. Rows are
                                    // charHeight + 2 apart from y 30; with charHeight 12 they sit
                                    // at 30, 44, 58 and so on.
                                    for (int q = 0; q < this.linesPerPage; q++) {
                                        drawOutlinedText(st[q],
                                                centerX
                                                        - (font.stringWidth("版权所有：星河游戏") >> 1)
                                                        - moveX,
                                                30 + (charHeight + 2) * q, 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.page == 1) {
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int q = this.linesPerPage; q < st.length; q++) {
                                        drawOutlinedText(st[q],
                                                centerX
                                                        - (font.stringWidth("版权所有：星河游戏") >> 1)
                                                        - moveX,
                                                30 + (charHeight + 2) * (q - this.linesPerPage), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                break;
                            case -4:
                                if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = 0;
                                    focus = 2;
                                    transition = -1;
                                    this.page = 0;
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 0) && (key == 0)) {
                                        this.page--;
                                        if (this.page < 0) {
                                            this.page = 0;
                                        }
                                    }
                                    if ((state == 1) && (key == 1)) {
                                        this.page++;
                                        if (this.page > 3) {
                                            this.page = 3;
                                        }
                                    }
                                    state = 5;
                                }
                                isPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("帮助", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                String[] st1 = {"这是一款横版动作游戏", "，为了结束三足鼎立的", "割据局面，你需要选择", "一位武将，代表自己的", "国家，肩负重任，面对", "强大的敌人，击败他们", "，取得对战争的胜利。", "在战斗中击败敌方君主", "即为胜利，并根据事件", "的完成情况来计算完成", "率。", "", "上下左右键和对应的数",
                                        "字键 2，8，4，6 控制人", "物移动；确定键和数字", "键 5 控制人物攻击。游", "戏中按右软键出现提示", "信息，按确定键或数字", "键 5 继续。", "", "客服电话：555-0100", "客服信箱：", "service@publisher.example"};
                                if (this.page == 0) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int q = 0; q < this.linesPerPage; q++) {
                                        drawOutlinedText(st1[q],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - moveX, 30
                                                        + (charHeight + 2) * q, 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.page == 1) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int q = this.linesPerPage; q < this.linesPerPage * 2; q++) {
                                        drawOutlinedText(st1[q],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - moveX, 30
                                                        + (charHeight + 2) * (q - this.linesPerPage), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.page == 2) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int q = this.linesPerPage * 2; q < this.linesPerPage * 3; q++) {
                                        drawOutlinedText(st1[q],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - moveX, 30
                                                        + (charHeight + 2) * (q - this.linesPerPage * 2), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.page == 3) {
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int q = this.linesPerPage * 3; q < st1.length; q++) {
                                        drawOutlinedText(st1[q],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - moveX, 30
                                                        + (charHeight + 2) * (q - this.linesPerPage * 3), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                break;
                            case -3:
                                if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = -2;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((state != 5) || (key != 5)) {
                                    // menuScroll moves in steps of five entries and takes the
                                    // values 0, 5 or 10. Each page lists five tasks; the last page
                                    // lists tasks 11–14 for Shu and 11–13 for Wu and Wei.
                                    if (((state == 0) || (key == 0)) && (menuScroll > 0)) {
                                        menuScroll -= 5;
                                    }
                                    if (((state == 1) || (key == 1)) && (menuScroll < 10)) {
                                        menuScroll += 5;
                                    }
                                    state = 5;
                                }
                                isPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                switch (kingdomIndex) {
                                    case 0:
                                        drawOutlinedText("★蜀 完成率", centerX, 8, 80, 255, 80, 255, 255, 255, true);
                                        switch (menuScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 4; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        drawOutlinedText("★吴 完成率", centerX, 8, 255, 80, 80, 255, 255, 255, true);
                                        switch (menuScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 3; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        drawOutlinedText("★魏 完成率", centerX, 8, 80, 80, 255, 255, 255, 255, true);
                                        switch (menuScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 3; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (charHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // The scroll position is reset only when leaving, so each visit to
                                // the list starts at the first page.
                                if (stateId != nextStateId) {
                                    menuScroll = 0;
                                }
                                break;
                            case -2: {
                                byte shuCount = 0;
                                // The slot-2 action and confirm open the detail list for the
                                // kingdom under the cursor; the slot-1 action returns to settings.
                                if (isPressed) {
                                    isPressed = false;
                                    nextStateId = -3;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 4) && (key == 4)) {
                                        nextStateId = -3;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        transition = -1;
                                    }
                                    if ((state == 0) && (key == 0) && (kingdomIndex > 0)) {
                                        kingdomIndex--;
                                    }
                                    if ((state == 1) && (key == 1) && (kingdomIndex < 2)) {
                                        kingdomIndex++;
                                    }
                                    state = 5;
                                }

                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("★完成率★", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                drawOutlinedText("蜀", 30, 45, 0, 255, 0, 255, 255, 255, false);
                                for (int i = 0; i < 14; i++) {
                                    if (shuRecord[i] != 0) {
                                        shuCount++;
                                    }
                                }
                                g.setColor(255, 255, 255);
                                // The percentage is an integer and truncated: 7 of 14 tasks give
                                // 50%, and 1 of 13 gives 7%. The divisors 14, 13 and 13 match the
                                // record lengths.
                                g.drawString(String.valueOf((shuCount * 100) / 14) + "%", moveX + 128, moveY + 45, Graphics.RIGHT | Graphics.TOP);
                                byte wuCount = 0;
                                drawOutlinedText("吴", 30, 75, 255, 0, 0, 255, 255, 255, false);
                                for (int i = 0; i < 13; i++) {
                                    if (wuRecord[i] != 0) {
                                        wuCount++;
                                    }
                                }
                                g.setColor(255, 255, 255);
                                g.drawString(String.valueOf((wuCount * 100) / 13) + "%", moveX + 128, moveY + 75, Graphics.RIGHT | Graphics.TOP);
                                byte weiCount = 0;
                                drawOutlinedText("魏", 30, 105, 0, 0, 255, 255, 255, 255, false);
                                for (int i = 0; i < 13; i++) {
                                    if (weiRecord[i] != 0) {
                                        weiCount++;
                                    }
                                }
                                g.setColor(255, 255, 255);
                                g.drawString(String.valueOf((weiCount * 100) / 13) + "%", moveX + 128, moveY + 105, Graphics.RIGHT | Graphics.TOP);
                                // The cursor steps 30 px per kingdom, matching the rows at y 45,
                                // 75 and 105.
                                g.drawImage(this.cursorImage, moveX + 6, moveY + 45 + 30 * kingdomIndex, Graphics.LEFT | Graphics.TOP);
                                // kingdomIndex is kept when entering the detail list, which reads
                                // it, and is reset only when going back to settings.
                                if (nextStateId == -1) {
                                    kingdomIndex = 0;
                                }
                                break;
                            }
                            case -1:
                                if (isPressed) {
                                    isPressed = false;
                                    // Settings rows by menuIndex: 0 difficulty, 1 completion rates
                                    // (-2), 2 rankings (7), 3 sound. Only rows 1 and 2 open a
                                    // screen, which is why only they show the confirm label. Rows
                                    // are 30 px apart from y 45, matching the cursor drawn at 45 +
                                    // 30 × menuIndex.
                                    switch (menuIndex) {
                                        case 1:
                                            nextStateId = -2;
                                            transition = -1;
                                            drawStatus("", 2);
                                            drawStatus("", 1);
                                            break;
                                        case 2:
                                            nextStateId = 7;
                                            transition = -1;
                                            drawStatus("", 2);
                                            drawStatus("", 1);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (isRepeated) {
                                    // Back to the main menu with focus on its settings entry.
                                    isRepeated = false;
                                    nextStateId = 0;
                                    focus = 1;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 4) || (key == 4)) {
                                        switch (menuIndex) {
                                            case 1:
                                                nextStateId = -2;
                                                transition = -1;
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                break;
                                            case 2:
                                                nextStateId = 7;
                                                transition = -1;
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if ((state == 0) && (key == 0)) {
                                        if (menuIndex > 0) {
                                            menuIndex--;
                                        }
                                        if ((menuIndex != 0) && (menuIndex != 3)) {
                                            drawStatus("确定", 2);
                                        } else {
                                            drawStatus("", 2);
                                        }
                                    }
                                    if ((state == 1) && (key == 1)) {
                                        if (menuIndex < 3) {
                                            menuIndex++;
                                        }
                                        if ((menuIndex != 0) && (menuIndex != 3)) {
                                            drawStatus("确定", 2);
                                        } else {
                                            drawStatus("", 2);
                                        }
                                    }
                                    switch (menuIndex) {
                                        case 0:
                                            // Difficulty cycles through 3, 4 and 5 (easy, normal,
                                            // hard) in both directions.
                                            if ((state == 2) || (key == 2)) {
                                                difficulty--;
                                                if (difficulty < 3) {
                                                    difficulty = 5;
                                                }
                                            }
                                            if ((state != 3) && (key != 3)) {
                                                break;
                                            }
                                            difficulty++;
                                            if (difficulty > 5) {
                                                difficulty = 3;
                                            }
                                            break;
                                        case 3:
                                            if ((state == 2) && (key == 2)) {
                                                sound = !sound;
                                                playSound(1);
                                            }
                                            if ((state == 3) && (key == 3)) {
                                                sound = !sound;
                                                playSound(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    state = 5;
                                }
                                // gameCounter runs 0–5 here. The value arrows are drawn only at 4
                                // and 5, so they blink for 2 ticks out of 6.
                                gameCounter++;
                                if (gameCounter > 5) {
                                    gameCounter = 0;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                drawPanel(0, 0, 168, charHeight + 15, true);
                                drawOutlinedText("设定画面", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                switch (difficulty) {
                                    case 3:
                                        drawShadowedText("难易度  易",
                                                centerX, 45, 1, 1, 80, 80, 80, 255, 255, 255, true);
                                        break;
                                    case 4:
                                        drawShadowedText("难易度  普",
                                                centerX, 45, 1, 1, 80, 80, 80, 255, 255, 255, true);
                                        break;
                                    case 5:
                                        drawShadowedText("难易度  难",
                                                centerX, 45, 1, 1, 80, 80, 80, 255, 255, 255, true);
                                        break;
                                    default:
                                        break;
                                }
                                if (gameCounter > 3) {
                                    switch (menuIndex) {
                                        case 0:
                                            drawShadowedText("<",
                                                    ((getWidth() - font.stringWidth("难易度 <易>")) >> 1) + font.stringWidth("难易度 "), 45, 1, 1, 80,
                                                    80, 80, 255, 255, 255, false);
                                            drawShadowedText(">",
                                                    ((getWidth() - font.stringWidth("难易度 <易>")) >> 1) + font.stringWidth("难易度 <易"), 45, 1, 1,
                                                    80, 80, 80, 255, 255, 255, false);
                                            break;

                                        case 3:
                                            drawShadowedText("<",
                                                    centerX
                                                            - (font.stringWidth("难易度  难") >> 1) - moveX
                                                            + font.stringWidth("音效 "), 135, 1, 1, 80, 80, 80, 255, 255, 255, false);
                                            drawShadowedText(">",
                                                    centerX
                                                            - (font.stringWidth("难易度  难") >> 1) - moveX
                                                            + font.stringWidth("音效 <无"), 135, 1, 1, 80, 80, 80, 255, 255, 255, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                drawShadowedText("完成率", centerX - (font.stringWidth("难易度  难") >> 1) - moveX, 75, 1, 1,
                                        80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("战绩榜", centerX - (font.stringWidth("难易度  难") >> 1) - moveX, 105, 1, 1,
                                        80, 80, 80, 255, 255, 255, false);
                                if (sound) {
                                    drawShadowedText("音效  有",
                                            centerX - (font.stringWidth("难易度  难") >> 1) - moveX, 135, 1, 1, 80, 80,
                                            80, 255, 255, 255, false);
                                } else {
                                    drawShadowedText("音效  无",
                                            centerX - (font.stringWidth("难易度  难") >> 1) - moveX, 135, 1, 1, 80, 80,
                                            80, 255, 255, 255, false);
                                }
                                g.drawImage(this.cursorImage, moveX + 6, moveY + 45 + 30 * menuIndex, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 0:
                                // Main menu. The slot-1 action does nothing here. The slot-2
                                // action and confirm open the entry in focus: 0 character select
                                // (4), 1 settings (-1), 2 help (-4), 3 about (-5), and 4 exit
                                // (-10, with the exit transition).
                                if (isRepeated) {
                                    isRepeated = false;
                                } else if (isPressed) {
                                    isPressed = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    switch (focus) {
                                        case 0:
                                            nextStateId = 4;
                                            transition = -1;
                                            break;
                                        case 1:
                                            nextStateId = -1;
                                            transition = -1;
                                            break;
                                        case 2:
                                            nextStateId = -4;
                                            transition = -1;
                                            break;
                                        case 3:
                                            nextStateId = -5;
                                            transition = -1;
                                            break;
                                        case 4:
                                            nextStateId = -10;
                                            transition = -10;
                                            // Only the first exit request loads the exit image and
                                            // saves the settings. exitImage is never cleared in
                                            // this class, so later requests skip both steps. The
                                            // same block appears in the main menu's slot-2 path,
                                            // in its confirm-key path and in the game-over screen,
                                            // and the three copies must stay identical.
                                            if (exitImage == null) {
                                                exitImage = Image.createImage("/cp.png");
                                                // save the sound setting before leaving
                                                byte[] data = null;
                                                RecordStore r = null;
                                                try {
                                                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                                    DataOutputStream o = new DataOutputStream(bo);
                                                    o.writeBoolean(sound);
                                                    data = bo.toByteArray();
                                                    bo.close();
                                                    o.close();
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    // Record store "f" holds one record: the sound flag
                                                    // written with DataOutputStream.writeBoolean. RMS
                                                    // record ids start at 1, so if any record exists the
                                                    // first one is overwritten; otherwise the record is
                                                    // added. Any failure while building or writing the
                                                    // bytes is caught and ignored, and the exit goes
                                                    // ahead.
                                                    r = RecordStore.openRecordStore("f", true);
                                                    if (r.getNumRecords() > 0) {
                                                        r.setRecord(1, data, 0, data.length);
                                                    } else {
                                                        r.addRecord(data, 0, data.length);
                                                    }
                                                } catch (Exception e) {

                                                }

                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 4) && (key == 4)) {
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        switch (focus) {
                                            case 0:
                                                nextStateId = 4;
                                                transition = -1;
                                                break;
                                            case 1:
                                                nextStateId = -1;
                                                transition = -1;
                                                break;
                                            case 2:
                                                nextStateId = -4;
                                                transition = -1;
                                                break;
                                            case 3:
                                                nextStateId = -5;
                                                transition = -1;
                                                break;
                                            case 4:
                                                nextStateId = -10;
                                                transition = -10;
                                                if (exitImage == null) {
                                                    exitImage = Image.createImage("/cp.png");
                                                    byte[] data = null;
                                                    RecordStore r = null;
                                                    try {
                                                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                                        DataOutputStream o = new DataOutputStream(bo);
                                                        o.writeBoolean(sound);
                                                        data = bo.toByteArray();
                                                        bo.close();
                                                        o.close();
                                                    } catch (Exception e) {
                                                    }
                                                    try {
                                                        r = RecordStore.openRecordStore("f", true);
                                                        if (r.getNumRecords() > 0) {
                                                            r.setRecord(1, data, 0, data.length);
                                                        } else {
                                                            r.addRecord(data, 0, data.length);
                                                        }
                                                    } catch (Exception e) {

                                                    }

                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                    // focus cycles through 0–4 with wrap-around; the byte reaches
                                    // -1 before being wrapped to 4.
                                    if ((state == 3) && (key == 3)) {
                                        focus++;
                                        if (focus > 4) {
                                            focus = 0;
                                        }
                                    }
                                    if ((state == 2) && (key == 2)) {
                                        focus--;
                                        if (focus < 0) {
                                            focus = 4;
                                        }
                                    }
                                    state = 5;
                                }
                                drawMenuBackground();
                                g.drawImage(images[0], moveX, moveY + 10, 0);
                                g
                                        .drawImage(
                                                this.leftArrowImage,
                                                (getWidth() - font.stringWidth("开始")) >> 1,
                                                moveY + (162 - (charHeight << 1) + charHeight * 1) + 10,
                                                Graphics.RIGHT | Graphics.TOP);
                                g
                                        .drawImage(this.rightArrowImage,
                                                ((getWidth() - font.stringWidth("开始")) >> 1)
                                                        + font.stringWidth("开始"),
                                                moveY + (162 - (charHeight << 1) + charHeight * 1) + 10, Graphics.LEFT | Graphics.TOP);
                                switch (focus) {
                                    case 0:
                                        // The entry label sits at y = 162 − 2 × charHeight +
                                        // charHeight + 10, that is 172 − charHeight; with
                                        // charHeight 12 this is 160. The arrows beside it are
                                        // spaced by the width of "开始" whichever entry is shown.
                                        drawOutlinedText("开始", centerX, 162 - (charHeight << 1) + charHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 1:
                                        drawOutlinedText("设定", centerX, 162 - (charHeight << 1) + charHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 2:
                                        drawOutlinedText("帮助", centerX, 162 - (charHeight << 1) + charHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 3:
                                        drawOutlinedText("关于", centerX, 162 - (charHeight << 1) + charHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 4:
                                        drawOutlinedText("退出", centerX, 162 - (charHeight << 1) + charHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    default:
                                        break;
                                }
                                // Leaving resets focus and menuIndex so the next screen starts at
                                // 0. Screens that return here set focus to their own entry as they
                                // leave.
                                if (nextStateId != stateId) {
                                    focus = 0;
                                    menuIndex = 0;
                                }
                                break;
                            case 1:
                                switch (battleState) {
                                    case 0:
                                        healing = 0;
                                        if (isPressed) {
                                            isPressed = false;
                                            drawStatus("菜单", 2);
                                            drawStatus("返回", 1);
                                            battleState = 1;
                                            state = 5;
                                        } else if (isRepeated) {
                                            // In battleMode 0, the slot-1 action calls
                                            // b3d_CalCRetProxCounter and, if no event is active,
                                            // opens the dialog stored in eventDialogId.
                                            if (battleMode == 0) {
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                b3d_CalCRetProxCounter();
                                                if (!eventActive) {
                                                    battleState = 2;
                                                    dialogStatus = true;
                                                    dialogId = eventDialogId;
                                                    eventActive = true;
                                                    // message[0] carries the player's character name
                                                    // into the dialog.
                                                    message[0] = getCharacterName(1, unitCharacter[5]);
                                                }
                                            }
                                            isRepeated = false;
                                        } else if ((actionState[0][5] > 2) || (actionState[0][5] == 0)) {
                                            if ((state != 5) || (key != 5)) {
                                                // recover one point of life
                                                if ((state == 6) || (key == 6)) {
                                                    // Each press of input 6 turns one recover point into
                                                    // one life point. This only happens while points
                                                    // remain and life is below maxLife. healPos takes
                                                    // the player's position, and moveSteps[5] is
                                                    // cleared.
                                                    if ((recoverLeft > 0) && (life[5] < maxLife[5])) {
                                                        recoverLeft--;
                                                        life[5]++;
                                                        actionFlag[1][5] = 1;
                                                        actionState[1][5] = 1;
                                                        b3d_UpDateLifeRow();
                                                        healing = 1;
                                                        healPos[0] = 0;
                                                        healPos[1] = 0;
                                                        healPos[0] += unitX[5];
                                                        healPos[1] += unitY[5];
                                                        moveSteps[5] = 0;
                                                    }
                                                    state = 5;
                                                }
                                                if ((state == 4) || (key == 4)) {
                                                    // A new shot starts only when no attack is already
                                                    // in progress. It leaves 8 px to the right of the
                                                    // player's x, and facing 1 also moves it 8 px down.
                                                    if (attackState[5] != 1) {
                                                        attackState[5] = 1;
                                                        attackTimer[5] = 0;
                                                        switch (direction[5]) {
                                                            case 0:
                                                                shotPos[5][1] = unitY[5];
                                                                break;
                                                            case 1:
                                                                shotPos[5][1] = unitY[5] + 8;
                                                                break;
                                                            default:
                                                                shotPos[5][1] = unitY[5];
                                                                break;
                                                        }
                                                        shotPos[5][0] = unitX[5] + 8;
                                                        shotActive[5] = true;
                                                        shotTimer[5] = 0;
                                                    }
                                                    state = 5;
                                                }
                                                if (attackState[5] != 1) {
                                                    // The direction checks run from 3 down to 0 and each
                                                    // one overwrites a. When several codes match, the
                                                    // lowest one wins.
                                                    int a = 4;
                                                    if ((state == 3) || (key == 3)) {
                                                        a = 3;
                                                    }
                                                    if ((state == 2) || (key == 2)) {
                                                        a = 2;
                                                    }
                                                    if ((state == 1) || (key == 1)) {
                                                        a = 1;
                                                    }
                                                    if ((state == 0) || (key == 0)) {
                                                        a = 0;
                                                    }
                                                    // With controlsRotated set, each direction code
                                                    // moves one step: 0 becomes 1, 1 becomes 2, 2
                                                    // becomes 3 and 3 becomes 0. Code 4 means no
                                                    // direction and is left unchanged.
                                                    if (controlsRotated != 0) {
                                                        a = (a == 3) ? 0 : a + 1;
                                                    }
                                                    if (a != 4) {
                                                        attackState[5] = 0;
                                                        direction[5] = 0;
                                                        direction[5] += a;
                                                        moveSteps[5] = 0;
                                                        b3d_MoveTank(5, a);
                                                        // The HUD is placed away from the player: at the top
                                                        // (hudY 0) when the player is below y 56, and at the
                                                        // bottom (141) otherwise.
                                                        if (unitY[5] > 56) {
                                                            hudY = 0;
                                                        } else {

                                                            hudY = 141;
                                                        }

                                                    }
                                                }
                                            }
                                            state = 5;
                                        }
                                        b3d_UpDateBotFly();
                                        b3d_UpdateEventRet();
                                        gameCounter++;
                                        // While enemyFlicker is set, active units in slots 0–4
                                        // whose unitCharacter is below 4 get moveState 1 when
                                        // gameCounter is 14–21 and -1 when it is 1–13. The value
                                        // therefore flips twice per 21-tick cycle.
                                        if (enemyFlicker != 0) {
                                            if (gameCounter > 13) {
                                                for (int i = 0; i < 5; i++) {
                                                    if ((moveState[i] != 0) && (unitCharacter[i] < 4)) {
                                                        moveState[i] = 1;
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < 5; i++) {
                                                    if ((moveState[i] != 0) && (unitCharacter[i] < 4)) {
                                                        moveState[i] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        // Every 21 ticks (gameCounter counts up to 21 and is then
                                        // reset to 0), empty slots 1–4 (moveState 0) may be
                                        // refilled. This happens only while slot 0 is active and
                                        // battleMode is not 1, and slot 0 itself is never refilled
                                        // here.
                                        if (gameCounter > 20) {
                                            gameCounter = 0;
                                            if ((moveState[0] != 0) && (battleMode != 1)) {
                                                for (int i = 1; i < 5; i++) {
                                                    // nextInt() >>> 1 clears the sign bit, so % 10
                                                    // yields 0–9 and each empty slot has a 5 in 10
                                                    // chance of being filled. x % 1 is always 0, so
                                                    // b3d_PlaceMonter always receives 0 as its second
                                                    // argument.
                                                    if ((moveState[i] == 0) && (((
                                                            random.nextInt() >>> 1)) % 10) < 5) {
                                                        b3d_PlaceMonter(i, ((random.nextInt() >>> 1) % 1));
                                                    }
                                                }
                                            }
                                        }
                                        if (healing != 0) {
                                            // The counter runs 0, 5, 10 … 35 and then returns to
                                            // 0, because any value above 32 resets it. It stays 0
                                            // whenever healing is off. healing is cleared at the
                                            // start of every playing tick and set only when a
                                            // recover point has been spent.
                                            healAnimCounter = healAnimCounter > 32 ? 0 : healAnimCounter + 5;
                                        } else {
                                            healAnimCounter = 0;
                                        }
                                        // The > 50 test means 50 kills do not count; the increase
                                        // applies at 100 kills and every multiple of 50 after
                                        // that.
                                        if ((kills > 50) && ((kills % 50) == 0)) {
                                            enemyStrength += 2;
                                            troops += 2;
                                        }
                                        switch (battlefield) {
                                            case 1:
                                                // Event 28 on battlefield 1 waits until no other
                                                // event is active and flags 24, 26 and 28 are all
                                                // clear. It then sets flags 22, 25 and 28 and
                                                // wuTasks[5] together, so it can fire only once.
                                                if ((eventFlags[28] == 0) && (eventFlags[24] == 0) && (eventFlags[26] == 0)
                                                        && (kills > 50) && !eventActive) {
                                                    battleState = 2;
                                                    dialogStatus = true;
                                                    dialogId = 28;
                                                    eventDialogId = 28;
                                                    eventFlags[28] = 1;
                                                    eventFlags[22] = 1;
                                                    eventFlags[25] = 1;
                                                    wuTasks[5] = 1;
                                                    eventActive = true;
                                                    message[0] = getCharacterName(1, unitCharacter[5]);
                                                }
                                                break;
                                            case 2:
                                                // mapRow * 7 + mapCol is the cell index in the 7 × 7
                                                // map; for example, row 4, column 4 gives 32. Unlike
                                                // event 28, events 36 and 40 set their flag and task
                                                // even while another event is active. Only the
                                                // dialog is skipped then, so the task still counts.
                                                if ((unitCharacter[5] == 3) && (eventFlags[36] == 0) && (tmpDialogId != 8)
                                                        && (mapRow * 7 + mapCol != 6)
                                                        && (mapRow * 7 + mapCol != 32) && (kills > 50)) {
                                                    eventFlags[36] = 1;
                                                    weiTasks[1] = 1;
                                                    if (!eventActive) {
                                                        battleState = 2;
                                                        dialogStatus = true;
                                                        dialogId = 36;
                                                        eventDialogId = 36;
                                                        eventActive = true;
                                                        message[0] = getCharacterName(1, unitCharacter[5]);
                                                    }
                                                }

                                                if ((eventFlags[40] == 0) && (mapRow * 7 + mapCol != 11)
                                                        && (mapRow * 7 + mapCol != 32) && (kills > 100)) {
                                                    eventFlags[40] = 1;
                                                    weiTasks[4] = 1;
                                                    if (!eventActive) {
                                                        battleState = 2;
                                                        dialogStatus = true;
                                                        dialogId = 40;
                                                        eventDialogId = 40;
                                                        eventActive = true;
                                                        message[0] = getCharacterName(1, unitCharacter[5]);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    case 1:
                                        if (isRepeated) {
                                            isRepeated = false;
                                            // Pause menu: menuIndex 0 is the paused overview and 1
                                            // is the prompt asking whether to return to the main
                                            // menu. The slot-1 action resumes play from 0 or
                                            // cancels the prompt from 1. The slot-2 action opens
                                            // the prompt and, pressed again, leaves for the main
                                            // menu through the loading transition (1).
                                            if (menuIndex == 0) {
                                                battleState = 0;
                                                switch (battleMode) {
                                                    case 0:
                                                        drawStatus("", 1);
                                                        drawStatus("暂停", 2);
                                                        break;
                                                    case 1:
                                                    case 2:
                                                        drawStatus("", 1);
                                                        drawStatus("暂停", 2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                menuIndex = 0;
                                                drawStatus("菜单", 2);
                                                drawStatus("返回", 1);
                                            }
                                            isPressed = false;
                                            state = 5;
                                        } else {
                                            if (isPressed) {
                                                isPressed = false;
                                                if (menuIndex == 0) {
                                                    menuIndex = 1;
                                                    drawStatus("确定", 2);
                                                    drawStatus("取消", 1);
                                                } else {
                                                    nextStateId = 0;
                                                    transition = 1;
                                                    drawStatus("", 2);
                                                    drawStatus("", 1);
                                                    menuIndex = 0;
                                                }
                                            }
                                            state = 5;
                                        }
                                        gameCounter++;
                                        // The pause screen cycles gameCounter through 0–10. The
                                        // current map cell is lit on even values, so it blinks.
                                        if (gameCounter > 10) {
                                            gameCounter = 0;
                                        }
                                        break;
                                    case 2:
                                        isRepeated = false;
                                        isPressed = false;
                                        // Only confirm (state 4) advances the dialog; soft-key
                                        // actions are discarded while it runs.
                                        if (state == 4) {
                                            b3d_PlayDialoging(1);
                                        }
                                        state = 5;
                                        b3d_UpdateEventRet();
                                        // dialogMoves[t] holds a direction and the number of steps
                                        // left. Each tick moves unit t one step until that count
                                        // reaches 0.
                                        for (int t = 0; t < 6; t++) {
                                            if (dialogMoves[t][1] != 0) {
                                                b3d_UnitMoving(t, dialogMoves[t][0], 1);
                                                dialogMoves[t][1]--;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                switch (battleState) {
                                    case 0:
                                        paintBoard();
                                        drawStatusBar();
                                        break;
                                    case 1:
                                        drawPanel(0, 0, 168, 168, true);
                                        drawShadowedText("体力 : " + String.valueOf(life[5]) + "/" + String.valueOf(maxLife[5]), 8, 81, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("恢复 : " + String.valueOf(recoverLeft) + "/" + String.valueOf(recoverMax), 8, 105, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("情势 : " + String.valueOf(troops), 8, 129, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawPanel(6, 8, 59, 59, false);
                                        // 7x7 overview map, current cell blinking
                                        for (int c = 0; c < 7; c++) {
                                            for (int d = 0; d < 7; d++) {
                                                g.setColor(80, 80, 80);
                                                if ((mapRow == c) && (mapCol == d) && (gameCounter % 2 == 0)) {
                                                    g.setColor(0xFF, 0xB8, 0x00);
                                                }
                                                // Cells are 8 px squares starting at (8, 10) in the
                                                // play area, so the grid covers 56 × 56 px inside
                                                // the panel drawn above.
                                                g.fillRect(moveX + 8 + (d * 8), moveY + 10 + (c * 8), 8, 8);
                                            }
                                        }
                                        drawShadowedText("现在", 68, 20, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("杀敌" + String.valueOf(kills), 68, 44, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        if (menuIndex != 0) {
                                            drawPanel(0, 72, 168, 48, true);
                                            drawShadowedText("确定要返回主菜单？", centerX, 86, 1, 1, 80, 80, 80, 240, 240, 240, true);
                                        }
                                        break;
                                    case 2:
                                        paintBoard();
                                        if (dialogStatus) {
                                            b3d_PlayDialoging(0);
                                            b3d_PlayDialoging(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                if (isPressed) {
                                    isPressed = false;
                                    // Confirm stores the chosen character in the player's slot and
                                    // opens battlefield select. The confirm-key branch below
                                    // repeats it and must stay identical.
                                    unitCharacter[5] = focus;
                                    nextStateId = 10;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = 0;
                                    focus = 0;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 4) && (key == 4)) {
                                        unitCharacter[5] = focus;
                                        nextStateId = 10;
                                        transition = -1;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                    }
                                    // skip characters that are not unlocked
                                    if ((state == 3) || (key == 3)) {
                                        // At least one character must have characterUnlocked equal
                                        // to 1, or this loop never ends. focus wraps from 9 to 0
                                        // going right and from -1 to 9 going left.
                                        do {
                                            focus++;
                                            if (focus > 9) {
                                                focus = 0;
                                            }
                                        } while (characterUnlocked[focus] != 1);
                                    }
                                    if ((state == 2) || (key == 2)) {
                                        do {
                                            focus--;
                                            if (focus < 0) {
                                                focus = 9;
                                            }
                                        } while (characterUnlocked[focus] != 1);
                                    }
                                    state = 5;
                                }
                                gameCounter++;
                                if (gameCounter > 5) {
                                    gameCounter = 0;
                                }
                                // hero[0] gets three flags chosen by the character's group of
                                // three. Characters 0–2 set index 1, 3–5 index 0, 6–8 index 2, and
                                // character 9 sets both 0 and 2. The battlefield screen uses the
                                // same pattern through unitCharacter[5] / 3.
                                if (focus == 9) {
                                    hero[0][0] = 1;
                                    hero[0][1] = 0;
                                    hero[0][2] = 1;
                                } else if (focus < 3) {
                                    hero[0][0] = 0;
                                    hero[0][1] = 1;
                                    hero[0][2] = 0;
                                } else if (focus < 6) {
                                    hero[0][0] = 1;
                                    hero[0][1] = 0;
                                    hero[0][2] = 0;
                                } else {
                                    hero[0][0] = 0;
                                    hero[0][1] = 0;
                                    hero[0][2] = 1;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("武将选择", 70, 8, 255, 128, 0, 255, 255, 255, false);
                                drawOutlinedText("     " + getCharacterName(1, focus), 70, 38, 0, 0, 0, 255, 255, 255, false);
                                // gameCounter runs 0–5 on this screen, so the arrows show for 3
                                // ticks out of 6.
                                if (gameCounter < 3) {
                                    drawOutlinedText("<<　　 >>", 83, 38, 0, 0, 0, 255, 255, 255, false);
                                }
                                drawPanel(12, 12, 54, 54, false);
                                // Portraits are shared per group of three, images[1] to images[4].
                                // Character 9 gives 9 / 3 + 1 = 4.
                                g.drawImage(images[(focus / 3) + 1], moveX + 15, moveY + 15, 0);
                                g.setColor(255, 255, 255);
                                g.drawString("等级", moveX + 5, moveY + 69, 0);
                                // A star replaces a stat's number when it equals the value tested
                                // here. Each column is tested against its own value.
                                g.drawString(characterStats[focus][0] == 99 ? "★" : String.valueOf(characterStats[focus][0]), moveX + 83,
                                        moveY + 69, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("体力",
                                        moveX + 5, moveY + 93, 0);
                                g.drawString(characterStats[focus][1] == 255 ? "★" : String.valueOf(characterStats[focus][1]), moveX + 83, moveY + 93,
                                        Graphics.RIGHT | Graphics.TOP);
                                g.drawString("攻击",
                                        moveX + 5, moveY + 117, 0);
                                g.drawString(characterStats[focus][5] == 255 ? "★" : String.valueOf(characterStats[focus][5]),
                                        moveX + 83, moveY + 117, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("恢复", moveX + 5, moveY + 141, 0);
                                g.drawString(characterStats[focus][7] == 255 ? "★" : String.valueOf(characterStats[focus][7]), moveX + 83,
                                        moveY + 141, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("回避", moveX + 90, moveY + 69, 0);
                                g.drawString(characterStats[focus][3] == 30 ? "★" : String.valueOf(characterStats[focus][3]),
                                        moveX + 164, moveY + 69, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("范围", moveX + 90, moveY + 93, 0);
                                g.drawString(characterStats[focus][6] == 100 ? "★" : String.valueOf(characterStats[focus][6]),
                                        moveX + 164, moveY + 93, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("速度", moveX + 90, moveY + 117, 0);
                                g.drawString(characterStats[focus][4] == 8 ? "★" : String.valueOf(characterStats[focus][4]),
                                        moveX + 164, moveY + 117, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("防御", moveX + 90, moveY + 141, 0);
                                g.drawString(characterStats[focus][2] == 100 ? "★" : String.valueOf(characterStats[focus][2]),
                                        moveX + 164, moveY + 141, Graphics.RIGHT | Graphics.TOP);
                                if (stateId != nextStateId) {
                                    menuIndex = 0;
                                    if (nextStateId == 0) {
                                        focus = 0;
                                    } else {
                                        // On entering battlefield select, focus is preset to a
                                        // battlefield outside the player's own group: group 0
                                        // starts on 1, group 1 on 2, and groups 2 and 3 on 0.
                                        // Going back to the main menu resets focus to 0 instead.
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                hero[0][0] = 0;
                                                hero[0][1] = 1;
                                                hero[0][2] = 0;
                                                focus = 1;
                                                break;
                                            case 1:
                                                hero[0][0] = 1;
                                                hero[0][1] = 0;
                                                hero[0][2] = 0;
                                                focus = 2;
                                                break;
                                            case 2:
                                                hero[0][0] = 0;
                                                hero[0][1] = 0;
                                                hero[0][2] = 1;
                                                focus = 0;
                                                break;
                                            case 3:
                                                hero[0][0] = 1;
                                                hero[0][1] = 0;
                                                hero[0][2] = 1;
                                                focus = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if ((state != 5) || (key != 5)) {
                                    if ((state == 4) || (key == 4)) {
                                        // unlock characters earned in this battle
                                        if ((characterUnlocked[2] == 0) && (unitCharacter[5] == 1)) {
                                            characterUnlocked[2] = 1;
                                        }
                                        if ((characterUnlocked[5] == 0) && (unitCharacter[5] == 4)) {
                                            characterUnlocked[5] = 1;
                                        }
                                        if ((characterUnlocked[8] == 0) && (unitCharacter[5] == 7)) {
                                            characterUnlocked[8] = 1;
                                        }
                                        // Task-based unlocks depend on the battlefield just
                                        // played. Battlefield 0 with shuTasks[6] unlocks character
                                        // 1. Battlefield 2 with weiTasks[2] unlocks character 4,
                                        // and with weiTasks[5] unlocks character 7.
                                        switch (battlefield) {
                                            case 0:
                                                if ((characterUnlocked[1] == 0) && (shuTasks[6] != 0)) {
                                                    characterUnlocked[1] = 1;
                                                }
                                                break;
                                            case 2:
                                                if ((characterUnlocked[4] == 0) && (weiTasks[2] != 0)) {
                                                    characterUnlocked[4] = 1;
                                                }
                                                if ((characterUnlocked[7] == 0) && (weiTasks[5] != 0)) {
                                                    characterUnlocked[7] = 1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Character 9 unlocks only when each of characters 0 to 8
                                        // has characterStats[i][9] of at least 100. A smaller
                                        // value sets i to 88 to leave the loop early; the loop's
                                        // own increment then makes it 89, so the test below fails.
                                        // If every value passes, the loop ends with i = 9, which
                                        // is below 88.
                                        if (characterUnlocked[9] == 0) {
                                            int i;
                                            for (i = 0; i < 9; i++) {
                                                if (characterStats[i][9] < 100) {
                                                    i = 88;
                                                }
                                            }
                                            if (i < 88) {
                                                characterUnlocked[9] = 1;
                                            }

                                        }
                                        // Runs only after every unlock flag for this battle has
                                        // been updated.
                                        b3d_Memory_Computer_Record(unitCharacter[5]);
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        nextStateId = 0;
                                    }
                                    state = 5;
                                }
                                isRepeated = false;
                                isPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawPanel(12, 12, 54, 54, false);
                                g.drawImage(images[90], moveX + 15, moveY + 15, 0);
                                drawOutlinedText(getCharacterName(1, unitCharacter[5]), 90, 15, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("杀敌：" + String.valueOf(kills), 90, 39, 1, 1,
                                        80, 80, 80, 240, 240, 240, false);
                                drawOutlinedText("我军剩余兵力", centerX, 69, 80, 80, 80, 255, 255, 255, true);
                                drawShadowedText(String.valueOf(troops), centerX, 93,
                                        0, 1, 80, 80, 80, 255, 255, 255, true);
                                drawOutlinedText("战斗結果",
                                        centerX, 117, 80, 80, 80, 255, 255, 255, true);
                                // battleResult 1 is defeat, 2 narrow victory, 3 victory and 4
                                // complete victory. Any other value shows no verdict.
                                switch (battleResult) {
                                    case 1:
                                        drawShadowedText("战败",
                                                centerX, 141, 0, 1, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 2:
                                        drawShadowedText("险胜",
                                                centerX, 141, 0, 1, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 3:
                                        drawShadowedText("胜利",
                                                centerX, 141, 0, 1, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 4:
                                        drawShadowedText("完胜",
                                                centerX, 141, 0, 1, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    default:
                                        break;
                                }
                                // Leaving the result screen loads the main menu through transition
                                // 1 and calls resetGame(1). The confirm branch above sets only
                                // nextStateId; the transition is chosen here, in the same tick.
                                if (stateId != nextStateId) {
                                    transition = 1;
                                    resetGame(1);
                                }
                                break;

                            case 7:
                                if (isRepeated) {
                                    isRepeated = false;
                                    nextStateId = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((state != 5) || (key != 5)) {
                                    // Left shows the best records (focus 0) and right the
                                    // cumulative ones (focus 1).
                                    if ((state == 2) || (key == 2)) {
                                        focus = 0;
                                    }
                                    if ((state == 3) || (key == 3)) {
                                        focus = 1;
                                    }
                                    state = 5;
                                }
                                isPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                if (focus == 0) {
                                    drawOutlinedText("最高战绩", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                    drawOutlinedText("→", 168 - charWidth - 6, 8, 80, 80, 80, 255, 255, 255, false);
                                } else {
                                    drawOutlinedText("累计战绩", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                    drawOutlinedText("←", 6, 8, 80, 80, 80, 255, 255, 255, false);
                                }
                                for (int i = 0; i < 5; i++) {
                                    // rankings[focus][i] holds {character, value} for rank i. Rows
                                    // are 24 px apart, matching the rank labels below.
                                    drawShadowedText(String.valueOf(rankings[focus][i][1]),
                                            57, 38 + (i * 24), 0, 2, 80, 80, 80, 255, 255, 255, false);
                                    drawShadowedText(getCharacterName(1, rankings[focus][i][0]), 93, 38 + (i * 24), 0, 2, 80, 80, 80, 255, 255, 255, false);
                                }
                                drawShadowedText("一:", 27, 38, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("二:", 27, 62, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("三:", 27, 86, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("四:", 27, 110, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("五:", 27, 134, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                if (stateId != nextStateId) {
                                    focus = 0;
                                }
                                break;

                            case 8:
                                // The slot-2 action ("菜单") returns to the main menu through
                                // loading. The slot-1 action ("退出") exits the application.
                                if (isPressed) {
                                    isPressed = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    nextStateId = 0;
                                    transition = 1;
                                } else if (isRepeated) {
                                    isRepeated = false;

                                    nextStateId = -10;
                                    transition = -10;
                                    if (exitImage == null) {
                                        exitImage = Image.createImage("/cp.png");
                                        byte[] data = null;
                                        RecordStore r = null;
                                        try {
                                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                            DataOutputStream o = new DataOutputStream(bo);
                                            o.writeBoolean(sound);
                                            data = bo.toByteArray();
                                            bo.close();
                                            o.close();
                                        } catch (Exception e) {
                                        }
                                        try {
                                            r = RecordStore.openRecordStore("f", true);
                                            if (r.getNumRecords() > 0) {
                                                r.setRecord(1, data, 0, data.length);
                                            } else {
                                                r.addRecord(data, 0, data.length);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                                state = 5;
                                g.setColor(0, 0, 0);
                                g.fillRect(moveX, moveY, 168, 168);
                                // The portrait and text are drawn only when no transition is
                                // running, so they never cover the game-over wipe or the loading
                                // screen.
                                if (transition == 0) {
                                    drawPanel(57, 18, 54, 54, false);
                                    g.drawImage(images[90], moveX + 60, moveY + 21, 0);
                                    g.drawImage(images[82], moveX + 68,
                                            moveY + 8, 0);
                                    g.drawImage(images[82], moveX + 48,
                                            moveY + 25, 0);
                                    g.drawImage(images[82], moveX + 105,
                                            moveY + 18, 0);
                                    drawShadowedText(getCharacterName(1, unitCharacter[5]), centerX, 90, 0, 2, 80, 80, 80, 255, 255, 255, true);
                                    g.drawImage(images[82], moveX + 90,
                                            moveY + 68, 0);
                                    drawShadowedText("游戏结束", centerX, 128, 0, 2, 80, 0, 0, 255, 0, 0, true);
                                }
                                break;

                            case 10: {
                                if (isPressed) {
                                    isPressed = false;
                                    nextStateId = 1;
                                    transition = 1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    // Confirming copies the chosen character's characterStats row
                                    // into the player's slot 5 and starts the battle through the
                                    // loading transition (1). The columns used are 0 level, 1
                                    // maxLife, 2 defense, 3 evasion, 4 speed, 5 attackPower, 6
                                    // attackRange, 7 recoverMax and 10 heroSpecial. The same block
                                    // is repeated for the confirm key below, and the two copies
                                    // must stay identical.
                                    battlefield = focus;
                                    playerKingdom = 0;
                                    // The compound += narrows the int result to byte with no
                                    // explicit cast, which a plain assignment to a byte field
                                    // would need. playerKingdom is the character's group:
                                    // characters 0–2 give 0, 3–5 give 1, 6–8 give 2 and 9 gives 3.
                                    playerKingdom += unitCharacter[5] / 3;
                                    heroLevel = 0;
                                    heroLevel += characterStats[unitCharacter[5]][0];
                                    maxLife[5] = characterStats[unitCharacter[5]][1];
                                    defense[5] = characterStats[unitCharacter[5]][2];
                                    evasion[5] = 0;
                                    evasion[5] += characterStats[unitCharacter[5]][3];
                                    speed[5] = characterStats[unitCharacter[5]][4];
                                    attackPower[5] = characterStats[unitCharacter[5]][5];
                                    attackRange[5] = characterStats[unitCharacter[5]][6];
                                    recoverMax = characterStats[unitCharacter[5]][7];
                                    heroSpecial = characterStats[unitCharacter[5]][10];
                                    resetGame(1);
                                } else if (isRepeated) {
                                    nextStateId = 4;
                                    transition = -1;
                                    scrollX = 168;
                                    isRepeated = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((state != 5) || (key != 5)) {
                                    if ((state == 4) && (key == 4)) {
                                        nextStateId = 1;
                                        transition = 1;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        battlefield = focus;
                                        playerKingdom = 0;
                                        playerKingdom += unitCharacter[5] / 3;
                                        heroLevel = 0;
                                        heroLevel += characterStats[unitCharacter[5]][0];
                                        maxLife[5] = characterStats[unitCharacter[5]][1];
                                        defense[5] = characterStats[unitCharacter[5]][2];
                                        evasion[5] = 0;
                                        evasion[5] += characterStats[unitCharacter[5]][3];
                                        speed[5] = characterStats[unitCharacter[5]][4];
                                        attackPower[5] = characterStats[unitCharacter[5]][5];
                                        attackRange[5] = characterStats[unitCharacter[5]][6];
                                        recoverMax = characterStats[unitCharacter[5]][7];
                                        heroSpecial = characterStats[unitCharacter[5]][10];
                                        resetGame(1);
                                    }
                                    // the player's own kingdom cannot be chosen as battlefield
                                    if ((state == 2) && (key == 2)) {
                                        scrollX = 168;
                                        // Groups 0 to 2 toggle between the two battlefields that
                                        // are not their own, so left and right give the same
                                        // result. Group 3 (character 9) steps through all three
                                        // battlefields with wrap-around. scrollX is reset so the
                                        // new description starts again from the right edge.
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                if (focus == 1) {
                                                    focus = 2;
                                                } else {
                                                    focus = 1;
                                                }
                                                break;
                                            case 1:
                                                if (focus == 0) {
                                                    focus = 2;
                                                } else {
                                                    focus = 0;
                                                }
                                                break;
                                            case 2:
                                                if (focus == 0) {
                                                    focus = 1;
                                                } else {
                                                    focus = 0;
                                                }
                                                break;
                                            case 3:
                                                if (focus == 0) {
                                                    focus = 2;
                                                } else {
                                                    focus--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                    if ((state == 3) && (key == 3)) {
                                        scrollX = 168;
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                if (focus == 2) {
                                                    focus = 1;
                                                } else {
                                                    focus = 2;
                                                }
                                                break;
                                            case 1:
                                                if (focus == 2) {
                                                    focus = 0;
                                                } else {
                                                    focus = 2;
                                                }
                                                break;
                                            case 2:
                                                if (focus == 1) {
                                                    focus = 0;
                                                } else {
                                                    focus = 1;
                                                }
                                                break;
                                            case 3:
                                                if (focus == 2) {
                                                    focus = 0;
                                                } else {
                                                    focus++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    state = 5;
                                }
                                gameCounter++;
                                if (gameCounter > 5) {
                                    gameCounter = 0;
                                }
                                String mapName = null;
                                switch (focus) {
                                    case 0:
                                        mapName = "大远征之后，蜀军攻占山顶。用尽军粮后仍没有退兵的意图…";
                                        hero[0][0] = 0;
                                        hero[0][1] = 1;
                                        hero[0][2] = 0;
                                        break;
                                    case 1:
                                        mapName = "军事不利的吴军在擅长的海战中等待，这平静似乎隐藏着某种不安…";
                                        hero[0][0] = 1;
                                        hero[0][1] = 0;
                                        hero[0][2] = 0;
                                        break;
                                    case 2:
                                        mapName = "魏军师司马懿没有出现在坚固的城墙之上。形势有些扑朔迷离…";
                                        hero[0][0] = 0;
                                        hero[0][1] = 0;
                                        hero[0][2] = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // scroll the description text to the left
                                scrollX -= 3;
                                // The text restarts once its right end, estimated as length ×
                                // charWidth, has passed x 0. With 30 characters at charWidth 12,
                                // that happens when scrollX drops below -360, so one full pass
                                // takes (168 + 360) / 3 = 176 ticks, about 17.6 seconds. focus
                                // must be 0, 1 or 2 here; otherwise mapName stays null and the
                                // length call throws, which ends the loop.
                                if (scrollX + (mapName.length() * charWidth) < 0) {
                                    scrollX = 168;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                if (gameCounter < 3) {
                                    drawShadowedText("<", 30, 53, 1, 0, 80, 80,
                                            80, 240, 240, 240, false);
                                    drawShadowedText(">", 123, 53, -1, 0, 80, 80,
                                            80, 240, 240,
                                            240, false);
                                }
                                drawOutlinedText("选择战场", centerX, 23, 80, 80,
                                        80, 255, 255, 255, true);
                                switch (focus) {
                                    case 0:
                                        drawPanel(3, 42, 54, 54, true);
                                        drawOutlinedText("蜀王:刘备", centerX, 113, 0, 0, 0, 255, 255, 255, true);
                                        break;
                                    case 1:
                                        drawPanel(57, 42, 54, 54, true);
                                        drawOutlinedText("吴王:孙权", centerX, 113, 0, 0, 0, 255, 255, 255, true);
                                        break;
                                    case 2:
                                        drawPanel(111, 42, 54, 54, true);
                                        drawOutlinedText("魏王:曹操", centerX, 113, 0, 0, 0, 255, 255, 255, true);
                                        break;
                                    default:
                                        break;
                                }
                                drawShadowedText(mapName, scrollX, 135, 1, 1, 80,
                                        80, 80, 255, 255, 255, false);
                                drawPanel(0, 0, 168, 168, false);
                                g.drawImage(images[1], moveX + 6, moveY + 45, 0);
                                g.drawImage(images[2], moveX + 60, moveY + 45, 0);
                                g.drawImage(images[3], moveX + 114, moveY + 45, 0);
                                // On leaving, focus is reset and hero[0] is rebuilt from the
                                // player's own group, so the flags follow the character again
                                // instead of the previewed battlefield.
                                if (stateId != nextStateId) {
                                    menuIndex = 0;
                                    focus = 0;
                                    switch (unitCharacter[5] / 3) {
                                        case 0:
                                            hero[0][0] = 0;
                                            hero[0][1] = 1;
                                            hero[0][2] = 0;
                                            break;
                                        case 1:
                                            hero[0][0] = 1;
                                            hero[0][1] = 0;
                                            hero[0][2] = 0;
                                            break;
                                        case 2:
                                            hero[0][0] = 0;
                                            hero[0][1] = 0;
                                            hero[0][2] = 1;
                                            break;
                                        case 3:
                                            hero[0][0] = 1;
                                            hero[0][1] = 0;
                                            hero[0][2] = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // screen transition effects
                    switch (transition) {
                        // Exit: once transitionFrame has passed 10, destroyApp(true) is called on
                        // every tick. Exceptions from it are ignored and the loop keeps ticking.
                        case -10:
                            transitionFrame++;
                            if (transitionFrame > 10) {
                                try {
                                    midlet.destroyApp(true);
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case -2:
                            state = 5;
                            isRepeated = false;
                            isPressed = false;
                            // Game-over wipe, frames 0–12. Frames 0–3 and 5 call drawUnit(2, 5) on
                            // black, frames 6–11 fill progressively darker greys, and frame 12
                            // switches to the game-over screen (8) with its soft labels. Input is
                            // discarded for the whole wipe.
                            switch (transitionFrame) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                    g.setColor(0, 0, 0);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    drawUnit(2, 5);
                                    break;

                                case 6:
                                case 7:
                                    g.setColor(80, 80, 80);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;

                                case 8:
                                case 9:
                                    g.setColor(50, 50, 50);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;

                                case 10:
                                case 11:
                                    g.setColor(20, 20, 20);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;
                                case 12:
                                    drawStatus("退出", 1);
                                    drawStatus("菜单", 2);
                                    transition = 0;
                                    nextStateId = 8;
                                    break;
                                default:
                                    break;
                            }
                            transitionFrame++;
                            if (transitionFrame > 12) {
                                transitionFrame = 0;
                            }
                            break;
                        case -1:
                            state = 5;
                            isRepeated = false;
                            isPressed = false;
                            // Screen-change wipe of 13 frames. Frames 0–2 are grey fills; frames
                            // 3–6 add a vertical line (frame − 3) × 60 px long, that is 0, 60, 120
                            // and 180; frames 7, 8, 10 and 11 slide two panels apart; frame 12
                            // ends the wipe. Input is discarded throughout, and the new screen's
                            // soft labels are set during the sliding frames.
                            switch (transitionFrame) {
                                case 0:
                                    g.setColor(100, 100, 100);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;

                                case 1:
                                    g.setColor(50, 50, 50);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;

                                case 2:
                                    g.setColor(20, 20, 20);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    break;

                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    g.setColor(20, 20, 20);
                                    g.fillRect(moveX, moveY, 168, 168);
                                    if (transitionFrame % 2 == 0) {
                                        g.setColor(255, 255, 255);
                                    } else {
                                        g.setColor(0, 0, 255);
                                    }
                                    g.drawLine(centerX, moveY, centerX, moveY + (transitionFrame - 3) * 60);
                                    break;

                                case 7:
                                case 8:
                                case 10:
                                case 11: {
                                    switch (stateId) {
                                        case -5:
                                        case -4:
                                        case -3:
                                        case 7:
                                            drawStatus("", 2);
                                            drawStatus("返回", 1);
                                            break;
                                        case -2:
                                        case 4:
                                        case 10:
                                            drawStatus("确定", 2);
                                            drawStatus("返回", 1);
                                            break;
                                        case -1:
                                            if ((menuIndex != 0) && (menuIndex != 3)) {
                                                drawStatus("返回", 1);
                                                drawStatus("确定", 2);
                                                break;
                                            }
                                            drawStatus("返回", 1);
                                            drawStatus("", 2);
                                            break;
                                        case 0:
                                            drawStatus("", 2);
                                            drawStatus("", 1);
                                            break;
                                        case 1:
                                            drawStatus("", 1);
                                            drawStatus("暂停", 2);
                                            break;
                                        default:
                                            break;
                                    }
                                    // Panel brightness is (frame − 7) × 70, capped at 255: 0, 70,
                                    // 210 and 255 for frames 7, 8, 10 and 11. Each 84 px half
                                    // moves outward by (frame − 7) × 30, so at frame 11 the halves
                                    // start at −120 and 204, both outside the 168 px area.
                                    int num = (transitionFrame - 7) * 70;
                                    if (num > 255) {
                                        num = 255;
                                    }
                                    g.setColor(num, num, num);
                                    g.fillRect(moveX - ((transitionFrame - 7) * 30), moveY, 84, 168);
                                    g.fillRect(moveX + 84 + ((transitionFrame - 7) * 30), moveY, 84, 168);
                                    break;
                                }

                                case 12:
                                    transition = 0;
                                    break;
                                default:
                                    break;
                            }
                            // transitionFrame wraps to 0 after frame 12, so the next transition
                            // starts at frame 0.
                            transitionFrame++;
                            if (transitionFrame > 12) {
                                transitionFrame = 0;
                            }
                            switch (stateId) {
                                case 1:
                                    // Draws the battle-start banner over the wipe while the battle
                                    // screen is opening.
                                    if (nextStateId == 1) {
                                        g.setColor(0, 0, 0);
                                        g.fillRect(moveX, moveY + 75, 168, charHeight + 6);
                                        drawOutlinedText("战斗开始！", centerX, 78, 80, 80, 80, 255, 255, 255, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case 1:
                            // Loading screen. It is painted in the tick that requested transition
                            // 1, and the load itself runs at the top of the next tick.
                            state = 5;
                            isRepeated = false;
                            isPressed = false;
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0, getWidth(), getHeight());
                            g.setColor(255, 255, 255);
                            g.drawString("读取中…", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    // Input is consumed within one tick. 5 means no input, so resetting key here
                    // keeps a press from being handled again on the next tick. Screens also set
                    // state back to 5 after acting on it.
                    key = 5;
                    repaint();
                    serviceRepaints();
                    // Screens switch only here, after the frame has been painted. In the tick
                    // where a screen sets nextStateId, stateId still names the old screen. That is
                    // how the "stateId != nextStateId" checks inside the screens know they are
                    // being left, and why they reset focus, menuIndex or menuScroll there. The new
                    // screen's code first runs on the following tick.
                    stateId = nextStateId;
                }
            }
        } catch (Exception ee) {
            return;
        }
    }
}
