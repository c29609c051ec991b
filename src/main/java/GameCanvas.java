import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements CommandListener, Runnable {
	private san594 host;
	private Thread gameThread = null;
	private SplashCanvas splash;
	private Display display = null;
	public static Exception lastError;
	public static Command exitCommand;
	public static Command backCommand;
	Random random = new Random();
	private Image buffer = null;
	private Graphics graphics = null;
	static Image[] images = new Image[91];
	static byte pressedKey = 5;

	private int keyFlags;

	public static int heldKey;
	static boolean rightSoftPressed = false;
	static boolean leftSoftPressed = false;
	static int maxCharsPerLine;
	static int wideCharsPerLine;
	static byte offsetX = 0;
	static byte offsetY = 0;
	static byte centerX = 0;
	static byte centerY = 0;
	static byte cameraX = 0;
	static byte cameraY = 0;
	static int charWidth;
	static int lineHeight;
	static byte focusIndex = 0;
	static byte cursorIndex;
	static boolean soundEnabled = true;
	static byte kingdomIndex = 0;
	static byte listScroll = 0;
	static byte[][] colorTable = new byte[2][3];
	static int[] revealedCounts = new int[2];
	static int[] lineLengths = new int[2];
	static int[] strengthTable = new int[9];
	static byte difficulty;
	static byte enemyStrength;
	static byte battleResult;
	static byte heroGroup = 0;
	static byte eventId = 0;
	static byte[] eventFlags = new byte[60];
	static int[] spriteX = new int[6];
	static int[] spriteY = new int[6];
	static byte[] unitCharacter = new byte[6];
	static byte[] facing = new byte[6];
	static byte[] spriteFrame = new byte[6];
	static byte[] unitActive = new byte[6];
	static byte[] actionLock = new byte[6];
	static int[] actionTimer = new int[6];
	static int[] speed = new int[6];
	static int[][] blinkCounters = new int[2][6];
	static int[][] damageShown = new int[2][6];
	static int[] range = new int[6];
	static int[] hp = new int[6];
	static int[] maxHp = new int[6];
	static int[] attack = new int[6];
	static int[] defense = new int[6];
	static int[] baseDefense = new int[6];
	static int[] evasion = new int[6];
	static byte[] recoverTimer = new byte[6];
	static byte[] targetSlot = new byte[6];
	static byte barX = 111;
	static byte blinkPhase = 0;
	static long[] lastMoveTime = new long[5];
	static int troops;
	static byte controlsRotated = 0;
	static byte enemyFlicker = 0;
	static byte[] order = new byte[6];
	static int recoverPoints;
	static int maxRecoverPoints;
	static byte heroLevel;
	static int experience;
	static byte healing;
	static byte[] healPos = new byte[2];
	static int healAnimCounter;
	static byte currentState;
	static byte nextState;
	static byte levelCount;
	static byte transition = 0;
	static byte col;
	static byte row;

	static byte stage;
	static byte[] cellMask = null;
	static byte[] edgeMask = null;
	static int scrollX = 168;
	static int gridOffset;
	static int lastTile;
	static boolean enemiesLeft;
	static byte battleMode;
	static int killCount;
	static int[] hpDigits = new int[3];
	static boolean paused = false;
	static byte[] shuTasks = new byte[14];
	static byte[] wuTasks = new byte[13];
	static byte[] weiTasks = new byte[13];
	static byte[] shuRecord = new byte[14];
	static byte[] wuRecord = new byte[13];
	static byte[] weiRecord = new byte[13];
	static byte battleState;
	static byte animFrame;
	static byte[] mapData = null;
	static byte[] roomFlags = new byte[49];
	static boolean[] arcActive = new boolean[6];
	static int[][] arcCenter = new int[6][2];
	static int[] arcSteps = new int[6];
	int[] topLeftCorner = new int[2];
	int[] topRightCorner = new int[2];
	int[] bottomLeftCorner = new int[2];
	int[] bottomRightCorner = new int[2];
	static int hudY;

	static int[][][] highScores = new int[2][5][2];
	static int[][] characterStats = new int[10][11];
	static byte[] characterUnlocked = new byte[10];
	public RecordStore recordStore = null;
	static String message = null;
	static Font font = null;
	static byte[][] dialogMoves = new byte[6][2];
	static byte modeTimer;
	static byte lastEvent = 0;
	static int scriptPos;
	static boolean parsePending;
	static boolean wrapped;
	static boolean dialogEnded;
	static String dialogScript;
	static String[] messages = { "", "" };
	static String[] displayLines = { "", "" };
	static byte dialogState;

	static byte dialogId;
	static byte currentEvent = 1;
	static boolean dialogOpen;
	static boolean eventActive;
	static String messageA = null;
	static String messageB = null;
	int transitionFrame = 0;
	Image cursorImage = null;
	Image leftArrowImage = null;
	Image rightArrowImage = null;
	int textPage = 0;
	Image exitImage = null;

	boolean pressKeyHintShown = false;
	static long startTime;
	int visibleItems = 0;

	public GameCanvas(Display display, san594 host) {
		this.display = display;
		this.host = host;
		this.buffer = Image.createImage(getWidth(), getHeight());
		this.graphics = buffer.getGraphics();
		// The line height of this large font sizes every text row and the count of visible list
		// items.
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		this.lineHeight = font.getHeight();
		RecordStore ds = null;
		try {
			// the first record of store "f" holds the sound setting
			ds = RecordStore.openRecordStore("f", true);
			// Record IDs start at 1, so the first record is read only when the store holds one; on
			// any error soundEnabled keeps its default of true.
			if (ds.getNumRecords() > 0) {
				byte[] data = ds.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				soundEnabled = dis.readBoolean();
				dis.close();
			}
		} catch (Exception e) {
		} finally {
			// the exit saves open the store again, so it is not held open from here
			try {
				ds.closeRecordStore();
			} catch (Exception e) {
			}
		}
		initState(0);
		loadImages(currentState, stage);
		loadRecordStore();
		messageB = "";
		messageA = "";
		// Empty text clears both halves of the status bar; drawStatus also leaves the clip on the
		// play field.
		drawStatus("", 2);
		drawStatus("", 1);
		// These byte fields narrow silently on +=, so results above 127 wrap; a 176x208 screen
		// gives 88 and 104.
		centerX += getWidth() / 2;
		centerY += getHeight() / 2;

		// center the 168x168 play field, leaving 16 pixels for the status bar
		offsetX += getWidth() - 168 >> 1;
		offsetY += getHeight() - 168 - 16 >> 1;
		// With a 176x208 screen the field sits at 4,12, so both camera values come out as 0.
		cameraX += offsetX - 4;
		cameraY += offsetY - 12;
		// One wide glyph plus a pixel; with a 15-pixel glyph this is 16, giving wideCharsPerLine 162/16-1
		// = 9 and maxCharsPerLine 162/8 = 20 half-width characters.
		charWidth = font.stringWidth("激") + 1;
		wideCharsPerLine = 162 / charWidth - 1;
		maxCharsPerLine = 162 / (charWidth / 2);
		startTime = 0L;
		// Rows of lineHeight plus 2 pixels in 138 pixels; a 16-pixel font fits 7.
		visibleItems = 138 / (lineHeight + 2);
	}

	/**
	 * All drawing goes to the off-screen buffer; paint only copies it to the screen at the top
	 * left.
	 */
	public void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, 0);
	}

	/**
	 * Side 1 fills the right half, side 2 the left half; any other value draws nothing but still
	 * resets the clip. The bar spans y 186 to 208 of a 176-wide screen.
	 */
	public void drawStatus(String text, int side) {
		graphics.setFont(font);
		graphics.setClip(0, 186, 176, 22);
		graphics.setColor(0,0,0);
		if (side == 1) {
			graphics.fillRect(88, 186, 88, 22);
			graphics.setColor(255,255,255);
			graphics.drawString(text, 140, 186, 0);
		} else if (side == 2) {
			graphics.fillRect(0, 186, 88, 22);
			graphics.setColor(255,255,255);
			graphics.drawString(text, offsetX, 186, 0);
		}
		// Later buffer drawing is kept inside the 168x168 play field.
		graphics.setClip(offsetX, offsetY, 168, 168);
	}

	public void commandAction(Command command, Displayable disp) {
		// Commands only set flags for the game thread, and are dropped while transition is
		// nonzero.
		if (transition == 0) {
			if (command == exitCommand) {
				rightSoftPressed = true;
			}
			if (command == backCommand) {
				leftSoftPressed = true;
			}
		}
	}

	public void startThread() {
		// The null check keeps a second call from starting another game thread.
		if (gameThread == null) {
			display.setCurrent(this);
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void checkAutoExit() {
		// This raises the same flag as the exit command, only in state 1 with input unblocked and
		// battleState 0.
		if ((transition == 0) && (currentState == 1)) {
			if (battleState == 0) {
				rightSoftPressed = true;
			}
		}
	}

    /**
     * Game loop, one tick every 100 ms, so about ten ticks per second. Each tick reads the input
     * fields, runs either the loading step or the current screen, draws the transition overlay,
     * paints, and only then copies nextState into currentState. An exception thrown anywhere inside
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
                if (this.pressKeyHintShown) {
                    drawPressKeyHint();
                    repaint();
                    serviceRepaints();
                    // While the key hint is shown, no screen runs. Only confirm (pressedKey and heldKey
                    // both 4) dismisses the hint, and it also clears the input.
                    if ((pressedKey == 4) && (heldKey == 4)) {
                        this.pressKeyHintShown = false;
                        pressedKey = 5;
                        heldKey = 5;
                    }
                } else {
                    // All screen drawing is clipped to the 168 × 168 play area whose top-left
                    // corner is (offsetX, offsetY).
                    graphics.setClip(offsetX, offsetY, 168, 168);
                    if (transition > 0) {
                        switch (transition) {
                            case 1:
                                // release resources and load those of the next screen
                                for (int i = 0; i < 91; i++) {
                                    images[i] = null;
                                }
                                // From here until loadImages fills them again, these arrays are null.
                                // Any code that reads them must run after this step.
                                mapData = null;
                                cellMask = null;
                                roomFlags = null;
                                edgeMask = null;
                                // Every reference to the old screen's images and map data is
                                // dropped first, so that memory can be reclaimed before loadImages
                                // allocates the next set.
                                System.gc();
                                // currentState already names the new screen here, because the tick that
                                // set transition to 1 ended with currentState = nextState. That same
                                // tick drew the loading text in the overlay switch and painted it,
                                // so the text is on screen while loadImages blocks.
                                loadImages(currentState, stage);
                                // The main menu, the battle and currentState 5 open with the -1 wipe.
                                // Every other screen appears directly.
                                switch (currentState) {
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
                        switch (currentState) {
                            case -10:
                                // The exit screen alone widens the clip to the whole display.
                                graphics.setClip(0, 0, getWidth(), getHeight());
                                graphics.drawImage(this.exitImage, 0, 0, 0);
                                break;
                            case -5:
                                if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = 0;
                                    transition = -1;
                                    focusIndex = 3;
                                    this.textPage = 0;
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 0) && (heldKey == 0)) {
                                        this.textPage--;
                                        if (this.textPage < 0) {
                                            this.textPage = 0;
                                        }
                                    }
                                    if ((pressedKey == 1) && (heldKey == 1)) {
                                        this.textPage++;
                                        if (this.textPage > 1) {
                                            this.textPage = 1;
                                        }
                                    }
                                    pressedKey = 5;
                                }
                                leftSoftPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("关于", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                String[] aboutLines = {"版权所有：星河游戏", "（示例）有限公司", "www.studio.example", "", "运营商：示例通信",
                                        "更多精彩请访问：", "http://games.publisher.example", "客服电话：555-0100", "客服信箱：", "service@publisher.example"};
                                if (this.textPage == 0) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    // All lines share one left edge: that of the widest line
                                    // centred on centerX. centerX is a screen coordinate (it is
                                    // used directly in graphics.drawLine), so offsetX is subtracted before
                                    // it is passed as an x relative to the play area. Rows are
                                    // lineHeight + 2 apart from y 30; with lineHeight 12 they sit
                                    // at 30, 44, 58 and so on.
                                    for (int line = 0; line < this.visibleItems; line++) {
                                        drawOutlinedText(aboutLines[line],
                                                centerX
                                                        - (font.stringWidth("版权所有：星河游戏") >> 1)
                                                        - offsetX,
                                                30 + (lineHeight + 2) * line, 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.textPage == 1) {
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int line = this.visibleItems; line < aboutLines.length; line++) {
                                        drawOutlinedText(aboutLines[line],
                                                centerX
                                                        - (font.stringWidth("版权所有：星河游戏") >> 1)
                                                        - offsetX,
                                                30 + (lineHeight + 2) * (line - this.visibleItems), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                break;
                            case -4:
                                if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = 0;
                                    focusIndex = 2;
                                    transition = -1;
                                    this.textPage = 0;
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 0) && (heldKey == 0)) {
                                        this.textPage--;
                                        if (this.textPage < 0) {
                                            this.textPage = 0;
                                        }
                                    }
                                    if ((pressedKey == 1) && (heldKey == 1)) {
                                        this.textPage++;
                                        if (this.textPage > 3) {
                                            this.textPage = 3;
                                        }
                                    }
                                    pressedKey = 5;
                                }
                                leftSoftPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("帮助", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                String[] helpLines = {"这是一款横版动作游戏", "，为了结束三足鼎立的", "割据局面，你需要选择", "一位武将，代表自己的", "国家，肩负重任，面对", "强大的敌人，击败他们", "，取得对战争的胜利。", "在战斗中击败敌方君主", "即为胜利，并根据事件", "的完成情况来计算完成", "率。", "", "上下左右键和对应的数",
                                        "字键 2，8，4，6 控制人", "物移动；确定键和数字", "键 5 控制人物攻击。游", "戏中按右软键出现提示", "信息，按确定键或数字", "键 5 继续。", "", "客服电话：555-0100", "客服信箱：", "service@publisher.example"};
                                if (this.textPage == 0) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int line = 0; line < this.visibleItems; line++) {
                                        drawOutlinedText(helpLines[line],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - offsetX, 30
                                                        + (lineHeight + 2) * line, 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.textPage == 1) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int line = this.visibleItems; line < this.visibleItems * 2; line++) {
                                        drawOutlinedText(helpLines[line],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - offsetX, 30
                                                        + (lineHeight + 2) * (line - this.visibleItems), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.textPage == 2) {
                                    drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int line = this.visibleItems * 2; line < this.visibleItems * 3; line++) {
                                        drawOutlinedText(helpLines[line],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - offsetX, 30
                                                        + (lineHeight + 2) * (line - this.visibleItems * 2), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                if (this.textPage == 3) {
                                    drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                    for (int line = this.visibleItems * 3; line < helpLines.length; line++) {
                                        drawOutlinedText(helpLines[line],
                                                centerX
                                                        - (font.stringWidth("这是一款横版动作游戏") >> 1)
                                                        - offsetX, 30
                                                        + (lineHeight + 2) * (line - this.visibleItems * 3), 80, 80, 80, 255, 255, 255, false);
                                    }
                                }
                                break;
                            case -3:
                                if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = -2;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    // listScroll moves in steps of five entries and takes the
                                    // values 0, 5 or 10. Each page lists five tasks; the last page
                                    // lists tasks 11–14 for Shu and 11–13 for Wu and Wei.
                                    if (((pressedKey == 0) || (heldKey == 0)) && (listScroll > 0)) {
                                        listScroll -= 5;
                                    }
                                    if (((pressedKey == 1) || (heldKey == 1)) && (listScroll < 10)) {
                                        listScroll += 5;
                                    }
                                    pressedKey = 5;
                                }
                                leftSoftPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                switch (kingdomIndex) {
                                    case 0:
                                        drawOutlinedText("★蜀 完成率", centerX, 8, 80, 255, 80, 255, 255, 255, true);
                                        switch (listScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 4; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(shuRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        drawOutlinedText("★吴 完成率", centerX, 8, 255, 80, 80, 255, 255, 255, true);
                                        switch (listScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 3; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(wuRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 2:
                                        drawOutlinedText("★魏 完成率", centerX, 8, 80, 80, 255, 255, 255, 255, true);
                                        switch (listScroll) {
                                            case 0:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int i = 0; i < 5; i++) {
                                                    drawOutlinedText(String.valueOf(i + 1), 15, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[i] != 0 ? "完成" : "未完", 113, 40 + (i * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 5:
                                                drawOutlinedText("↓", 8, 8, 80, 80, 80, 255, 255, 255, false);
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int j = 0; j < 5; j++) {
                                                    drawOutlinedText(String.valueOf(j + 6), 15, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[j + 5] != 0 ? "完成" : "未完", 113, 40 + (j * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                }
                                                break;
                                            case 10:
                                                drawOutlinedText("↑", 162 - charWidth, 8, 80, 80, 80, 255, 255, 255, false);
                                                for (int k = 0; k < 3; k++) {
                                                    drawOutlinedText(String.valueOf(k + 11), 15, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
                                                    drawOutlinedText(weiRecord[k + 10] != 0 ? "完成" : "未完", 113, 40 + (k * (lineHeight + 2)), 0, 0, 0, 255, 255, 255, false);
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
                                if (currentState != nextState) {
                                    listScroll = 0;
                                }
                                break;
                            case -2: {
                                byte shuCount = 0;
                                // The slot-2 action and confirm open the detail list for the
                                // kingdom under the cursor; the slot-1 action returns to settings.
                                if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    nextState = -3;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) && (heldKey == 4)) {
                                        nextState = -3;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        transition = -1;
                                    }
                                    if ((pressedKey == 0) && (heldKey == 0) && (kingdomIndex > 0)) {
                                        kingdomIndex--;
                                    }
                                    if ((pressedKey == 1) && (heldKey == 1) && (kingdomIndex < 2)) {
                                        kingdomIndex++;
                                    }
                                    pressedKey = 5;
                                }

                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("★完成率★", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                drawOutlinedText("蜀", 30, 45, 0, 255, 0, 255, 255, 255, false);
                                for (int i = 0; i < 14; i++) {
                                    if (shuRecord[i] != 0) {
                                        shuCount++;
                                    }
                                }
                                graphics.setColor(255, 255, 255);
                                // The percentage is an integer and truncated: 7 of 14 tasks give
                                // 50%, and 1 of 13 gives 7%. The divisors 14, 13 and 13 match the
                                // record lengths.
                                graphics.drawString(String.valueOf((shuCount * 100) / 14) + "%", offsetX + 128, offsetY + 45, Graphics.RIGHT | Graphics.TOP);
                                byte wuCount = 0;
                                drawOutlinedText("吴", 30, 75, 255, 0, 0, 255, 255, 255, false);
                                for (int i = 0; i < 13; i++) {
                                    if (wuRecord[i] != 0) {
                                        wuCount++;
                                    }
                                }
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(String.valueOf((wuCount * 100) / 13) + "%", offsetX + 128, offsetY + 75, Graphics.RIGHT | Graphics.TOP);
                                byte weiCount = 0;
                                drawOutlinedText("魏", 30, 105, 0, 0, 255, 255, 255, 255, false);
                                for (int i = 0; i < 13; i++) {
                                    if (weiRecord[i] != 0) {
                                        weiCount++;
                                    }
                                }
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(String.valueOf((weiCount * 100) / 13) + "%", offsetX + 128, offsetY + 105, Graphics.RIGHT | Graphics.TOP);
                                // The cursor steps 30 px per kingdom, matching the rows at y 45,
                                // 75 and 105.
                                graphics.drawImage(this.cursorImage, offsetX + 6, offsetY + 45 + 30 * kingdomIndex, Graphics.LEFT | Graphics.TOP);
                                // kingdomIndex is kept when entering the detail list, which reads
                                // it, and is reset only when going back to settings.
                                if (nextState == -1) {
                                    kingdomIndex = 0;
                                }
                                break;
                            }
                            case -1:
                                if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    // Settings rows by cursorIndex: 0 difficulty, 1 completion rates
                                    // (-2), 2 highScores (7), 3 soundEnabled. Only rows 1 and 2 open a
                                    // screen, which is why only they show the confirm label. Rows
                                    // are 30 px apart from y 45, matching the cursor drawn at 45 +
                                    // 30 × cursorIndex.
                                    switch (cursorIndex) {
                                        case 1:
                                            nextState = -2;
                                            transition = -1;
                                            drawStatus("", 2);
                                            drawStatus("", 1);
                                            break;
                                        case 2:
                                            nextState = 7;
                                            transition = -1;
                                            drawStatus("", 2);
                                            drawStatus("", 1);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (rightSoftPressed) {
                                    // Back to the main menu with focusIndex on its settings entry.
                                    rightSoftPressed = false;
                                    nextState = 0;
                                    focusIndex = 1;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) || (heldKey == 4)) {
                                        switch (cursorIndex) {
                                            case 1:
                                                nextState = -2;
                                                transition = -1;
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                break;
                                            case 2:
                                                nextState = 7;
                                                transition = -1;
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if ((pressedKey == 0) && (heldKey == 0)) {
                                        if (cursorIndex > 0) {
                                            cursorIndex--;
                                        }
                                        if ((cursorIndex != 0) && (cursorIndex != 3)) {
                                            drawStatus("确定", 2);
                                        } else {
                                            drawStatus("", 2);
                                        }
                                    }
                                    if ((pressedKey == 1) && (heldKey == 1)) {
                                        if (cursorIndex < 3) {
                                            cursorIndex++;
                                        }
                                        if ((cursorIndex != 0) && (cursorIndex != 3)) {
                                            drawStatus("确定", 2);
                                        } else {
                                            drawStatus("", 2);
                                        }
                                    }
                                    switch (cursorIndex) {
                                        case 0:
                                            // Difficulty cycles through 3, 4 and 5 (easy, normal,
                                            // hard) in both directions.
                                            if ((pressedKey == 2) || (heldKey == 2)) {
                                                difficulty--;
                                                if (difficulty < 3) {
                                                    difficulty = 5;
                                                }
                                            }
                                            if ((pressedKey != 3) && (heldKey != 3)) {
                                                break;
                                            }
                                            difficulty++;
                                            if (difficulty > 5) {
                                                difficulty = 3;
                                            }
                                            break;
                                        case 3:
                                            if ((pressedKey == 2) && (heldKey == 2)) {
                                                soundEnabled = !soundEnabled;
                                                playSound(1);
                                            }
                                            if ((pressedKey == 3) && (heldKey == 3)) {
                                                soundEnabled = !soundEnabled;
                                                playSound(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    pressedKey = 5;
                                }
                                // animFrame runs 0–5 here. The value arrows are drawn only at 4
                                // and 5, so they blink for 2 ticks out of 6.
                                animFrame++;
                                if (animFrame > 5) {
                                    animFrame = 0;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                drawPanel(0, 0, 168, lineHeight + 15, true);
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
                                if (animFrame > 3) {
                                    switch (cursorIndex) {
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
                                                            - (font.stringWidth("难易度  难") >> 1) - offsetX
                                                            + font.stringWidth("音效 "), 135, 1, 1, 80, 80, 80, 255, 255, 255, false);
                                            drawShadowedText(">",
                                                    centerX
                                                            - (font.stringWidth("难易度  难") >> 1) - offsetX
                                                            + font.stringWidth("音效 <无"), 135, 1, 1, 80, 80, 80, 255, 255, 255, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                drawShadowedText("完成率", centerX - (font.stringWidth("难易度  难") >> 1) - offsetX, 75, 1, 1,
                                        80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("战绩榜", centerX - (font.stringWidth("难易度  难") >> 1) - offsetX, 105, 1, 1,
                                        80, 80, 80, 255, 255, 255, false);
                                if (soundEnabled) {
                                    drawShadowedText("音效  有",
                                            centerX - (font.stringWidth("难易度  难") >> 1) - offsetX, 135, 1, 1, 80, 80,
                                            80, 255, 255, 255, false);
                                } else {
                                    drawShadowedText("音效  无",
                                            centerX - (font.stringWidth("难易度  难") >> 1) - offsetX, 135, 1, 1, 80, 80,
                                            80, 255, 255, 255, false);
                                }
                                graphics.drawImage(this.cursorImage, offsetX + 6, offsetY + 45 + 30 * cursorIndex, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 0:
                                // Main menu. The slot-1 action does nothing here. The slot-2
                                // action and confirm open the entry in focusIndex: 0 character select
                                // (4), 1 settings (-1), 2 help (-4), 3 about (-5), and 4 exit
                                // (-10, with the exit transition).
                                if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                } else if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    switch (focusIndex) {
                                        case 0:
                                            nextState = 4;
                                            transition = -1;
                                            break;
                                        case 1:
                                            nextState = -1;
                                            transition = -1;
                                            break;
                                        case 2:
                                            nextState = -4;
                                            transition = -1;
                                            break;
                                        case 3:
                                            nextState = -5;
                                            transition = -1;
                                            break;
                                        case 4:
                                            nextState = -10;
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
                                                    o.writeBoolean(soundEnabled);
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
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) && (heldKey == 4)) {
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        switch (focusIndex) {
                                            case 0:
                                                nextState = 4;
                                                transition = -1;
                                                break;
                                            case 1:
                                                nextState = -1;
                                                transition = -1;
                                                break;
                                            case 2:
                                                nextState = -4;
                                                transition = -1;
                                                break;
                                            case 3:
                                                nextState = -5;
                                                transition = -1;
                                                break;
                                            case 4:
                                                nextState = -10;
                                                transition = -10;
                                                if (exitImage == null) {
                                                    exitImage = Image.createImage("/cp.png");
                                                    byte[] data = null;
                                                    RecordStore r = null;
                                                    try {
                                                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                                        DataOutputStream o = new DataOutputStream(bo);
                                                        o.writeBoolean(soundEnabled);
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
                                    // focusIndex cycles through 0–4 with wrap-around; the byte reaches
                                    // -1 before being wrapped to 4.
                                    if ((pressedKey == 3) && (heldKey == 3)) {
                                        focusIndex++;
                                        if (focusIndex > 4) {
                                            focusIndex = 0;
                                        }
                                    }
                                    if ((pressedKey == 2) && (heldKey == 2)) {
                                        focusIndex--;
                                        if (focusIndex < 0) {
                                            focusIndex = 4;
                                        }
                                    }
                                    pressedKey = 5;
                                }
                                drawMenuBackground();
                                graphics.drawImage(images[0], offsetX, offsetY + 10, 0);
                                graphics
                                        .drawImage(
                                                this.leftArrowImage,
                                                (getWidth() - font.stringWidth("开始")) >> 1,
                                                offsetY + (162 - (lineHeight << 1) + lineHeight * 1) + 10,
                                                Graphics.RIGHT | Graphics.TOP);
                                graphics
                                        .drawImage(this.rightArrowImage,
                                                ((getWidth() - font.stringWidth("开始")) >> 1)
                                                        + font.stringWidth("开始"),
                                                offsetY + (162 - (lineHeight << 1) + lineHeight * 1) + 10, Graphics.LEFT | Graphics.TOP);
                                switch (focusIndex) {
                                    case 0:
                                        // The entry label sits at y = 162 − 2 × lineHeight +
                                        // lineHeight + 10, that is 172 − lineHeight; with
                                        // lineHeight 12 this is 160. The arrows beside it are
                                        // spaced by the width of "开始" whichever entry is shown.
                                        drawOutlinedText("开始", centerX, 162 - (lineHeight << 1) + lineHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 1:
                                        drawOutlinedText("设定", centerX, 162 - (lineHeight << 1) + lineHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 2:
                                        drawOutlinedText("帮助", centerX, 162 - (lineHeight << 1) + lineHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 3:
                                        drawOutlinedText("关于", centerX, 162 - (lineHeight << 1) + lineHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    case 4:
                                        drawOutlinedText("退出", centerX, 162 - (lineHeight << 1) + lineHeight * 1 + 10, 80, 80,
                                                80, 255, 255, 255, true);
                                        break;
                                    default:
                                        break;
                                }
                                // Leaving resets focusIndex and cursorIndex so the next screen starts at
                                // 0. Screens that return here set focusIndex to their own entry as they
                                // leave.
                                if (nextState != currentState) {
                                    focusIndex = 0;
                                    cursorIndex = 0;
                                }
                                break;
                            case 1:
                                switch (battleState) {
                                    case 0:
                                        healing = 0;
                                        if (leftSoftPressed) {
                                            leftSoftPressed = false;
                                            drawStatus("菜单", 2);
                                            drawStatus("返回", 1);
                                            battleState = 1;
                                            pressedKey = 5;
                                        } else if (rightSoftPressed) {
                                            // In battleMode 0, the slot-1 action calls
                                            // checkRoomEvent and, if no event is active,
                                            // opens the dialog stored in eventId.
                                            if (battleMode == 0) {
                                                drawStatus("", 2);
                                                drawStatus("", 1);
                                                checkRoomEvent();
                                                if (!eventActive) {
                                                    battleState = 2;
                                                    dialogOpen = true;
                                                    dialogId = eventId;
                                                    eventActive = true;
                                                    // messages[0] carries the player's character name
                                                    // into the dialog.
                                                    messages[0] = getCharacterName(1, unitCharacter[5]);
                                                }
                                            }
                                            rightSoftPressed = false;
                                        } else if ((blinkCounters[0][5] > 2) || (blinkCounters[0][5] == 0)) {
                                            if ((pressedKey != 5) || (heldKey != 5)) {
                                                // recover one point of life
                                                if ((pressedKey == 6) || (heldKey == 6)) {
                                                    // Each press of input 6 turns one recover point into
                                                    // one life point. This only happens while points
                                                    // remain and hp is below maxHp. healPos takes
                                                    // the player's position, and spriteFrame[5] is
                                                    // cleared.
                                                    if ((recoverPoints > 0) && (hp[5] < maxHp[5])) {
                                                        recoverPoints--;
                                                        hp[5]++;
                                                        damageShown[1][5] = 1;
                                                        blinkCounters[1][5] = 1;
                                                        splitHpDigits();
                                                        healing = 1;
                                                        healPos[0] = 0;
                                                        healPos[1] = 0;
                                                        healPos[0] += spriteX[5];
                                                        healPos[1] += spriteY[5];
                                                        spriteFrame[5] = 0;
                                                    }
                                                    pressedKey = 5;
                                                }
                                                if ((pressedKey == 4) || (heldKey == 4)) {
                                                    // A new shot starts only when no attack is already
                                                    // in progress. It leaves 8 px to the right of the
                                                    // player's x, and facing 1 also moves it 8 px down.
                                                    if (actionLock[5] != 1) {
                                                        actionLock[5] = 1;
                                                        actionTimer[5] = 0;
                                                        switch (facing[5]) {
                                                            case 0:
                                                                arcCenter[5][1] = spriteY[5];
                                                                break;
                                                            case 1:
                                                                arcCenter[5][1] = spriteY[5] + 8;
                                                                break;
                                                            default:
                                                                arcCenter[5][1] = spriteY[5];
                                                                break;
                                                        }
                                                        arcCenter[5][0] = spriteX[5] + 8;
                                                        arcActive[5] = true;
                                                        arcSteps[5] = 0;
                                                    }
                                                    pressedKey = 5;
                                                }
                                                if (actionLock[5] != 1) {
                                                    // The direction checks run from 3 down to 0 and each
                                                    // one overwrites a. When several codes match, the
                                                    // lowest one wins.
                                                    int a = 4;
                                                    if ((pressedKey == 3) || (heldKey == 3)) {
                                                        a = 3;
                                                    }
                                                    if ((pressedKey == 2) || (heldKey == 2)) {
                                                        a = 2;
                                                    }
                                                    if ((pressedKey == 1) || (heldKey == 1)) {
                                                        a = 1;
                                                    }
                                                    if ((pressedKey == 0) || (heldKey == 0)) {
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
                                                        actionLock[5] = 0;
                                                        facing[5] = 0;
                                                        facing[5] += a;
                                                        spriteFrame[5] = 0;
                                                        moveUnit(5, a);
                                                        // The HUD is placed away from the player: at the top
                                                        // (hudY 0) when the player is below y 56, and at the
                                                        // bottom (141) otherwise.
                                                        if (spriteY[5] > 56) {
                                                            hudY = 0;
                                                        } else {

                                                            hudY = 141;
                                                        }

                                                    }
                                                }
                                            }
                                            pressedKey = 5;
                                        }
                                        updateUnits();
                                        updateActors();
                                        animFrame++;
                                        // While enemyFlicker is set, active units in slots 0–4
                                        // whose unitCharacter is below 4 get unitActive 1 when
                                        // animFrame is 14–21 and -1 when it is 1–13. The value
                                        // therefore flips twice per 21-tick cycle.
                                        if (enemyFlicker != 0) {
                                            if (animFrame > 13) {
                                                for (int i = 0; i < 5; i++) {
                                                    if ((unitActive[i] != 0) && (unitCharacter[i] < 4)) {
                                                        unitActive[i] = 1;
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < 5; i++) {
                                                    if ((unitActive[i] != 0) && (unitCharacter[i] < 4)) {
                                                        unitActive[i] = -1;
                                                    }
                                                }
                                            }
                                        }
                                        // Every 21 ticks (animFrame counts up to 21 and is then
                                        // reset to 0), empty slots 1–4 (unitActive 0) may be
                                        // refilled. This happens only while slot 0 is active and
                                        // battleMode is not 1, and slot 0 itself is never refilled
                                        // here.
                                        if (animFrame > 20) {
                                            animFrame = 0;
                                            if ((unitActive[0] != 0) && (battleMode != 1)) {
                                                for (int i = 1; i < 5; i++) {
                                                    // nextInt() >>> 1 clears the sign bit, so % 10
                                                    // yields 0–9 and each empty slot has a 5 in 10
                                                    // chance of being filled. x % 1 is always 0, so
                                                    // placeOnEdge always receives 0 as its second
                                                    // argument.
                                                    if ((unitActive[i] == 0) && (((
                                                            random.nextInt() >>> 1)) % 10) < 5) {
                                                        placeOnEdge(i, ((random.nextInt() >>> 1) % 1));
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
                                        // The > 50 test means 50 killCount do not count; the increase
                                        // applies at 100 killCount and every multiple of 50 after
                                        // that.
                                        if ((killCount > 50) && ((killCount % 50) == 0)) {
                                            enemyStrength += 2;
                                            troops += 2;
                                        }
                                        switch (stage) {
                                            case 1:
                                                // Event 28 on stage 1 waits until no other
                                                // event is active and flags 24, 26 and 28 are all
                                                // clear. It then sets flags 22, 25 and 28 and
                                                // wuTasks[5] together, so it can fire only once.
                                                if ((eventFlags[28] == 0) && (eventFlags[24] == 0) && (eventFlags[26] == 0)
                                                        && (killCount > 50) && !eventActive) {
                                                    battleState = 2;
                                                    dialogOpen = true;
                                                    dialogId = 28;
                                                    eventId = 28;
                                                    eventFlags[28] = 1;
                                                    eventFlags[22] = 1;
                                                    eventFlags[25] = 1;
                                                    wuTasks[5] = 1;
                                                    eventActive = true;
                                                    messages[0] = getCharacterName(1, unitCharacter[5]);
                                                }
                                                break;
                                            case 2:
                                                // row * 7 + col is the cell index in the 7 × 7
                                                // map; for example, row 4, column 4 gives 32. Unlike
                                                // event 28, events 36 and 40 set their flag and task
                                                // even while another event is active. Only the
                                                // dialog is skipped then, so the task still counts.
                                                if ((unitCharacter[5] == 3) && (eventFlags[36] == 0) && (lastEvent != 8)
                                                        && (row * 7 + col != 6)
                                                        && (row * 7 + col != 32) && (killCount > 50)) {
                                                    eventFlags[36] = 1;
                                                    weiTasks[1] = 1;
                                                    if (!eventActive) {
                                                        battleState = 2;
                                                        dialogOpen = true;
                                                        dialogId = 36;
                                                        eventId = 36;
                                                        eventActive = true;
                                                        messages[0] = getCharacterName(1, unitCharacter[5]);
                                                    }
                                                }

                                                if ((eventFlags[40] == 0) && (row * 7 + col != 11)
                                                        && (row * 7 + col != 32) && (killCount > 100)) {
                                                    eventFlags[40] = 1;
                                                    weiTasks[4] = 1;
                                                    if (!eventActive) {
                                                        battleState = 2;
                                                        dialogOpen = true;
                                                        dialogId = 40;
                                                        eventId = 40;
                                                        eventActive = true;
                                                        messages[0] = getCharacterName(1, unitCharacter[5]);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;

                                    case 1:
                                        if (rightSoftPressed) {
                                            rightSoftPressed = false;
                                            // Pause menu: cursorIndex 0 is the paused overview and 1
                                            // is the prompt asking whether to return to the main
                                            // menu. The slot-1 action resumes play from 0 or
                                            // cancels the prompt from 1. The slot-2 action opens
                                            // the prompt and, pressed again, leaves for the main
                                            // menu through the loading transition (1).
                                            if (cursorIndex == 0) {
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
                                                cursorIndex = 0;
                                                drawStatus("菜单", 2);
                                                drawStatus("返回", 1);
                                            }
                                            leftSoftPressed = false;
                                            pressedKey = 5;
                                        } else {
                                            if (leftSoftPressed) {
                                                leftSoftPressed = false;
                                                if (cursorIndex == 0) {
                                                    cursorIndex = 1;
                                                    drawStatus("确定", 2);
                                                    drawStatus("取消", 1);
                                                } else {
                                                    nextState = 0;
                                                    transition = 1;
                                                    drawStatus("", 2);
                                                    drawStatus("", 1);
                                                    cursorIndex = 0;
                                                }
                                            }
                                            pressedKey = 5;
                                        }
                                        animFrame++;
                                        // The pause screen cycles animFrame through 0–10. The
                                        // current map cell is lit on even values, so it blinks.
                                        if (animFrame > 10) {
                                            animFrame = 0;
                                        }
                                        break;
                                    case 2:
                                        rightSoftPressed = false;
                                        leftSoftPressed = false;
                                        // Only confirm (pressedKey 4) advances the dialog; soft-key
                                        // actions are discarded while it runs.
                                        if (pressedKey == 4) {
                                            runStep(1);
                                        }
                                        pressedKey = 5;
                                        updateActors();
                                        // dialogMoves[t] holds a direction and the number of steps
                                        // left. Each tick moves unit t one step until that count
                                        // reaches 0.
                                        for (int t = 0; t < 6; t++) {
                                            if (dialogMoves[t][1] != 0) {
                                                moveActor(t, dialogMoves[t][0], 1);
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
                                        drawHpBar();
                                        break;
                                    case 1:
                                        drawPanel(0, 0, 168, 168, true);
                                        drawShadowedText("体力 : " + String.valueOf(hp[5]) + "/" + String.valueOf(maxHp[5]), 8, 81, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("恢复 : " + String.valueOf(recoverPoints) + "/" + String.valueOf(maxRecoverPoints), 8, 105, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("情势 : " + String.valueOf(troops), 8, 129, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawPanel(6, 8, 59, 59, false);
                                        // 7x7 overview map, current cell blinking
                                        for (int c = 0; c < 7; c++) {
                                            for (int d = 0; d < 7; d++) {
                                                graphics.setColor(80, 80, 80);
                                                if ((row == c) && (col == d) && (animFrame % 2 == 0)) {
                                                    graphics.setColor(0xFF, 0xB8, 0x00);
                                                }
                                                // Cells are 8 px squares starting at (8, 10) in the
                                                // play area, so the grid covers 56 × 56 px inside
                                                // the panel drawn above.
                                                graphics.fillRect(offsetX + 8 + (d * 8), offsetY + 10 + (c * 8), 8, 8);
                                            }
                                        }
                                        drawShadowedText("现在", 68, 20, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        drawShadowedText("杀敌" + String.valueOf(killCount), 68, 44, 1, 1, 80, 80, 80, 240, 240, 240, false);
                                        if (cursorIndex != 0) {
                                            drawPanel(0, 72, 168, 48, true);
                                            drawShadowedText("确定要返回主菜单？", centerX, 86, 1, 1, 80, 80, 80, 240, 240, 240, true);
                                        }
                                        break;
                                    case 2:
                                        paintBoard();
                                        if (dialogOpen) {
                                            runStep(0);
                                            runStep(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 4:
                                if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    // Confirm stores the chosen character in the player's slot and
                                    // opens battlefield select. The confirm-key branch below
                                    // repeats it and must stay identical.
                                    unitCharacter[5] = focusIndex;
                                    nextState = 10;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = 0;
                                    focusIndex = 0;
                                    transition = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) && (heldKey == 4)) {
                                        unitCharacter[5] = focusIndex;
                                        nextState = 10;
                                        transition = -1;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                    }
                                    // skip characters that are not unlocked
                                    if ((pressedKey == 3) || (heldKey == 3)) {
                                        // At least one character must have characterUnlocked equal
                                        // to 1, or this loop never ends. focusIndex wraps from 9 to 0
                                        // going right and from -1 to 9 going left.
                                        do {
                                            focusIndex++;
                                            if (focusIndex > 9) {
                                                focusIndex = 0;
                                            }
                                        } while (characterUnlocked[focusIndex] != 1);
                                    }
                                    if ((pressedKey == 2) || (heldKey == 2)) {
                                        do {
                                            focusIndex--;
                                            if (focusIndex < 0) {
                                                focusIndex = 9;
                                            }
                                        } while (characterUnlocked[focusIndex] != 1);
                                    }
                                    pressedKey = 5;
                                }
                                animFrame++;
                                if (animFrame > 5) {
                                    animFrame = 0;
                                }
                                // colorTable[0] gets three flags chosen by the character's group of
                                // three. Characters 0–2 set index 1, 3–5 index 0, 6–8 index 2, and
                                // character 9 sets both 0 and 2. The battlefield screen uses the
                                // same pattern through unitCharacter[5] / 3.
                                if (focusIndex == 9) {
                                    colorTable[0][0] = 1;
                                    colorTable[0][1] = 0;
                                    colorTable[0][2] = 1;
                                } else if (focusIndex < 3) {
                                    colorTable[0][0] = 0;
                                    colorTable[0][1] = 1;
                                    colorTable[0][2] = 0;
                                } else if (focusIndex < 6) {
                                    colorTable[0][0] = 1;
                                    colorTable[0][1] = 0;
                                    colorTable[0][2] = 0;
                                } else {
                                    colorTable[0][0] = 0;
                                    colorTable[0][1] = 0;
                                    colorTable[0][2] = 1;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                drawOutlinedText("武将选择", 70, 8, 255, 128, 0, 255, 255, 255, false);
                                drawOutlinedText("     " + getCharacterName(1, focusIndex), 70, 38, 0, 0, 0, 255, 255, 255, false);
                                // animFrame runs 0–5 on this screen, so the arrows show for 3
                                // ticks out of 6.
                                if (animFrame < 3) {
                                    drawOutlinedText("<<　　 >>", 83, 38, 0, 0, 0, 255, 255, 255, false);
                                }
                                drawPanel(12, 12, 54, 54, false);
                                // Portraits are shared per group of three, images[1] to images[4].
                                // Character 9 gives 9 / 3 + 1 = 4.
                                graphics.drawImage(images[(focusIndex / 3) + 1], offsetX + 15, offsetY + 15, 0);
                                graphics.setColor(255, 255, 255);
                                graphics.drawString("等级", offsetX + 5, offsetY + 69, 0);
                                // A star replaces a stat's number when it equals the value tested
                                // here. Each column is tested against its own value.
                                graphics.drawString(characterStats[focusIndex][0] == 99 ? "★" : String.valueOf(characterStats[focusIndex][0]), offsetX + 83,
                                        offsetY + 69, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("体力",
                                        offsetX + 5, offsetY + 93, 0);
                                graphics.drawString(characterStats[focusIndex][1] == 255 ? "★" : String.valueOf(characterStats[focusIndex][1]), offsetX + 83, offsetY + 93,
                                        Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("攻击",
                                        offsetX + 5, offsetY + 117, 0);
                                graphics.drawString(characterStats[focusIndex][5] == 255 ? "★" : String.valueOf(characterStats[focusIndex][5]),
                                        offsetX + 83, offsetY + 117, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("恢复", offsetX + 5, offsetY + 141, 0);
                                graphics.drawString(characterStats[focusIndex][7] == 255 ? "★" : String.valueOf(characterStats[focusIndex][7]), offsetX + 83,
                                        offsetY + 141, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("回避", offsetX + 90, offsetY + 69, 0);
                                graphics.drawString(characterStats[focusIndex][3] == 30 ? "★" : String.valueOf(characterStats[focusIndex][3]),
                                        offsetX + 164, offsetY + 69, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("范围", offsetX + 90, offsetY + 93, 0);
                                graphics.drawString(characterStats[focusIndex][6] == 100 ? "★" : String.valueOf(characterStats[focusIndex][6]),
                                        offsetX + 164, offsetY + 93, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("速度", offsetX + 90, offsetY + 117, 0);
                                graphics.drawString(characterStats[focusIndex][4] == 8 ? "★" : String.valueOf(characterStats[focusIndex][4]),
                                        offsetX + 164, offsetY + 117, Graphics.RIGHT | Graphics.TOP);
                                graphics.drawString("防御", offsetX + 90, offsetY + 141, 0);
                                graphics.drawString(characterStats[focusIndex][2] == 100 ? "★" : String.valueOf(characterStats[focusIndex][2]),
                                        offsetX + 164, offsetY + 141, Graphics.RIGHT | Graphics.TOP);
                                if (currentState != nextState) {
                                    cursorIndex = 0;
                                    if (nextState == 0) {
                                        focusIndex = 0;
                                    } else {
                                        // On entering battlefield select, focusIndex is preset to a
                                        // battlefield outside the player's own group: group 0
                                        // starts on 1, group 1 on 2, and groups 2 and 3 on 0.
                                        // Going back to the main menu resets focusIndex to 0 instead.
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                colorTable[0][0] = 0;
                                                colorTable[0][1] = 1;
                                                colorTable[0][2] = 0;
                                                focusIndex = 1;
                                                break;
                                            case 1:
                                                colorTable[0][0] = 1;
                                                colorTable[0][1] = 0;
                                                colorTable[0][2] = 0;
                                                focusIndex = 2;
                                                break;
                                            case 2:
                                                colorTable[0][0] = 0;
                                                colorTable[0][1] = 0;
                                                colorTable[0][2] = 1;
                                                focusIndex = 0;
                                                break;
                                            case 3:
                                                colorTable[0][0] = 1;
                                                colorTable[0][1] = 0;
                                                colorTable[0][2] = 1;
                                                focusIndex = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) || (heldKey == 4)) {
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
                                        switch (stage) {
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
                                        saveState(unitCharacter[5]);
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        nextState = 0;
                                    }
                                    pressedKey = 5;
                                }
                                rightSoftPressed = false;
                                leftSoftPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                drawPanel(12, 12, 54, 54, false);
                                graphics.drawImage(images[90], offsetX + 15, offsetY + 15, 0);
                                drawOutlinedText(getCharacterName(1, unitCharacter[5]), 90, 15, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("杀敌：" + String.valueOf(killCount), 90, 39, 1, 1,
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
                                // 1 and calls initState(1). The confirm branch above sets only
                                // nextState; the transition is chosen here, in the same tick.
                                if (currentState != nextState) {
                                    transition = 1;
                                    initState(1);
                                }
                                break;

                            case 7:
                                if (rightSoftPressed) {
                                    rightSoftPressed = false;
                                    nextState = -1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    transition = -1;
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    // Left shows the best records (focusIndex 0) and right the
                                    // cumulative ones (focusIndex 1).
                                    if ((pressedKey == 2) || (heldKey == 2)) {
                                        focusIndex = 0;
                                    }
                                    if ((pressedKey == 3) || (heldKey == 3)) {
                                        focusIndex = 1;
                                    }
                                    pressedKey = 5;
                                }
                                leftSoftPressed = false;
                                drawPanel(0, 0, 168, 168, true);
                                if (focusIndex == 0) {
                                    drawOutlinedText("最高战绩", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                    drawOutlinedText("→", 168 - charWidth - 6, 8, 80, 80, 80, 255, 255, 255, false);
                                } else {
                                    drawOutlinedText("累计战绩", centerX, 8, 80, 80, 80, 255, 255, 255, true);
                                    drawOutlinedText("←", 6, 8, 80, 80, 80, 255, 255, 255, false);
                                }
                                for (int i = 0; i < 5; i++) {
                                    // highScores[focusIndex][i] holds {character, value} for rank i. Rows
                                    // are 24 px apart, matching the rank labels below.
                                    drawShadowedText(String.valueOf(highScores[focusIndex][i][1]),
                                            57, 38 + (i * 24), 0, 2, 80, 80, 80, 255, 255, 255, false);
                                    drawShadowedText(getCharacterName(1, highScores[focusIndex][i][0]), 93, 38 + (i * 24), 0, 2, 80, 80, 80, 255, 255, 255, false);
                                }
                                drawShadowedText("一:", 27, 38, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("二:", 27, 62, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("三:", 27, 86, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("四:", 27, 110, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                drawShadowedText("五:", 27, 134, 0, 2, 80, 80, 80, 255, 255, 255, false);
                                if (currentState != nextState) {
                                    focusIndex = 0;
                                }
                                break;

                            case 8:
                                // The slot-2 action ("菜单") returns to the main menu through
                                // loading. The slot-1 action ("退出") exits the application.
                                if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    nextState = 0;
                                    transition = 1;
                                } else if (rightSoftPressed) {
                                    rightSoftPressed = false;

                                    nextState = -10;
                                    transition = -10;
                                    if (exitImage == null) {
                                        exitImage = Image.createImage("/cp.png");
                                        byte[] data = null;
                                        RecordStore r = null;
                                        try {
                                            ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                            DataOutputStream o = new DataOutputStream(bo);
                                            o.writeBoolean(soundEnabled);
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
                                pressedKey = 5;
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(offsetX, offsetY, 168, 168);
                                // The portrait and text are drawn only when no transition is
                                // running, so they never cover the game-over wipe or the loading
                                // screen.
                                if (transition == 0) {
                                    drawPanel(57, 18, 54, 54, false);
                                    graphics.drawImage(images[90], offsetX + 60, offsetY + 21, 0);
                                    graphics.drawImage(images[82], offsetX + 68,
                                            offsetY + 8, 0);
                                    graphics.drawImage(images[82], offsetX + 48,
                                            offsetY + 25, 0);
                                    graphics.drawImage(images[82], offsetX + 105,
                                            offsetY + 18, 0);
                                    drawShadowedText(getCharacterName(1, unitCharacter[5]), centerX, 90, 0, 2, 80, 80, 80, 255, 255, 255, true);
                                    graphics.drawImage(images[82], offsetX + 90,
                                            offsetY + 68, 0);
                                    drawShadowedText("游戏结束", centerX, 128, 0, 2, 80, 0, 0, 255, 0, 0, true);
                                }
                                break;

                            case 10: {
                                if (leftSoftPressed) {
                                    leftSoftPressed = false;
                                    nextState = 1;
                                    transition = 1;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                    // Confirming copies the chosen character's characterStats row
                                    // into the player's slot 5 and starts the battle through the
                                    // loading transition (1). The columns used are 0 level, 1
                                    // maxHp, 2 baseDefense, 3 evasion, 4 speed, 5 attack, 6
                                    // range, 7 maxRecoverPoints and 10 experience. The same block
                                    // is repeated for the confirm key below, and the two copies
                                    // must stay identical.
                                    stage = focusIndex;
                                    heroGroup = 0;
                                    // The compound += narrows the int result to byte with no
                                    // explicit cast, which a plain assignment to a byte field
                                    // would need. heroGroup is the character's group:
                                    // characters 0–2 give 0, 3–5 give 1, 6–8 give 2 and 9 gives 3.
                                    heroGroup += unitCharacter[5] / 3;
                                    heroLevel = 0;
                                    heroLevel += characterStats[unitCharacter[5]][0];
                                    maxHp[5] = characterStats[unitCharacter[5]][1];
                                    baseDefense[5] = characterStats[unitCharacter[5]][2];
                                    evasion[5] = 0;
                                    evasion[5] += characterStats[unitCharacter[5]][3];
                                    speed[5] = characterStats[unitCharacter[5]][4];
                                    attack[5] = characterStats[unitCharacter[5]][5];
                                    range[5] = characterStats[unitCharacter[5]][6];
                                    maxRecoverPoints = characterStats[unitCharacter[5]][7];
                                    experience = characterStats[unitCharacter[5]][10];
                                    initState(1);
                                } else if (rightSoftPressed) {
                                    nextState = 4;
                                    transition = -1;
                                    scrollX = 168;
                                    rightSoftPressed = false;
                                    drawStatus("", 2);
                                    drawStatus("", 1);
                                } else if ((pressedKey != 5) || (heldKey != 5)) {
                                    if ((pressedKey == 4) && (heldKey == 4)) {
                                        nextState = 1;
                                        transition = 1;
                                        drawStatus("", 2);
                                        drawStatus("", 1);
                                        stage = focusIndex;
                                        heroGroup = 0;
                                        heroGroup += unitCharacter[5] / 3;
                                        heroLevel = 0;
                                        heroLevel += characterStats[unitCharacter[5]][0];
                                        maxHp[5] = characterStats[unitCharacter[5]][1];
                                        baseDefense[5] = characterStats[unitCharacter[5]][2];
                                        evasion[5] = 0;
                                        evasion[5] += characterStats[unitCharacter[5]][3];
                                        speed[5] = characterStats[unitCharacter[5]][4];
                                        attack[5] = characterStats[unitCharacter[5]][5];
                                        range[5] = characterStats[unitCharacter[5]][6];
                                        maxRecoverPoints = characterStats[unitCharacter[5]][7];
                                        experience = characterStats[unitCharacter[5]][10];
                                        initState(1);
                                    }
                                    // the player's own kingdom cannot be chosen as battlefield
                                    if ((pressedKey == 2) && (heldKey == 2)) {
                                        scrollX = 168;
                                        // Groups 0 to 2 toggle between the two battlefields that
                                        // are not their own, so left and right give the same
                                        // result. Group 3 (character 9) steps through all three
                                        // battlefields with wrap-around. scrollX is reset so the
                                        // new description starts again from the right edge.
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                if (focusIndex == 1) {
                                                    focusIndex = 2;
                                                } else {
                                                    focusIndex = 1;
                                                }
                                                break;
                                            case 1:
                                                if (focusIndex == 0) {
                                                    focusIndex = 2;
                                                } else {
                                                    focusIndex = 0;
                                                }
                                                break;
                                            case 2:
                                                if (focusIndex == 0) {
                                                    focusIndex = 1;
                                                } else {
                                                    focusIndex = 0;
                                                }
                                                break;
                                            case 3:
                                                if (focusIndex == 0) {
                                                    focusIndex = 2;
                                                } else {
                                                    focusIndex--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                    }
                                    if ((pressedKey == 3) && (heldKey == 3)) {
                                        scrollX = 168;
                                        switch (unitCharacter[5] / 3) {
                                            case 0:
                                                if (focusIndex == 2) {
                                                    focusIndex = 1;
                                                } else {
                                                    focusIndex = 2;
                                                }
                                                break;
                                            case 1:
                                                if (focusIndex == 2) {
                                                    focusIndex = 0;
                                                } else {
                                                    focusIndex = 2;
                                                }
                                                break;
                                            case 2:
                                                if (focusIndex == 1) {
                                                    focusIndex = 0;
                                                } else {
                                                    focusIndex = 1;
                                                }
                                                break;
                                            case 3:
                                                if (focusIndex == 2) {
                                                    focusIndex = 0;
                                                } else {
                                                    focusIndex++;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    pressedKey = 5;
                                }
                                animFrame++;
                                if (animFrame > 5) {
                                    animFrame = 0;
                                }
                                String mapName = null;
                                switch (focusIndex) {
                                    case 0:
                                        mapName = "大远征之后，蜀军攻占山顶。用尽军粮后仍没有退兵的意图…";
                                        colorTable[0][0] = 0;
                                        colorTable[0][1] = 1;
                                        colorTable[0][2] = 0;
                                        break;
                                    case 1:
                                        mapName = "军事不利的吴军在擅长的海战中等待，这平静似乎隐藏着某种不安…";
                                        colorTable[0][0] = 1;
                                        colorTable[0][1] = 0;
                                        colorTable[0][2] = 0;
                                        break;
                                    case 2:
                                        mapName = "魏军师司马懿没有出现在坚固的城墙之上。形势有些扑朔迷离…";
                                        colorTable[0][0] = 0;
                                        colorTable[0][1] = 0;
                                        colorTable[0][2] = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // scroll the description text to the left
                                scrollX -= 3;
                                // The text restarts once its right end, estimated as length ×
                                // charWidth, has passed x 0. With 30 characters at charWidth 12,
                                // that happens when scrollX drops below -360, so one full pass
                                // takes (168 + 360) / 3 = 176 ticks, about 17.6 seconds. focusIndex
                                // must be 0, 1 or 2 here; otherwise mapName stays null and the
                                // length call throws, which ends the loop.
                                if (scrollX + (mapName.length() * charWidth) < 0) {
                                    scrollX = 168;
                                }
                                drawPanel(0, 0, 168, 168, true);
                                if (animFrame < 3) {
                                    drawShadowedText("<", 30, 53, 1, 0, 80, 80,
                                            80, 240, 240, 240, false);
                                    drawShadowedText(">", 123, 53, -1, 0, 80, 80,
                                            80, 240, 240,
                                            240, false);
                                }
                                drawOutlinedText("选择战场", centerX, 23, 80, 80,
                                        80, 255, 255, 255, true);
                                switch (focusIndex) {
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
                                graphics.drawImage(images[1], offsetX + 6, offsetY + 45, 0);
                                graphics.drawImage(images[2], offsetX + 60, offsetY + 45, 0);
                                graphics.drawImage(images[3], offsetX + 114, offsetY + 45, 0);
                                // On leaving, focusIndex is reset and colorTable[0] is rebuilt from the
                                // player's own group, so the flags follow the character again
                                // instead of the previewed battlefield.
                                if (currentState != nextState) {
                                    cursorIndex = 0;
                                    focusIndex = 0;
                                    switch (unitCharacter[5] / 3) {
                                        case 0:
                                            colorTable[0][0] = 0;
                                            colorTable[0][1] = 1;
                                            colorTable[0][2] = 0;
                                            break;
                                        case 1:
                                            colorTable[0][0] = 1;
                                            colorTable[0][1] = 0;
                                            colorTable[0][2] = 0;
                                            break;
                                        case 2:
                                            colorTable[0][0] = 0;
                                            colorTable[0][1] = 0;
                                            colorTable[0][2] = 1;
                                            break;
                                        case 3:
                                            colorTable[0][0] = 1;
                                            colorTable[0][1] = 0;
                                            colorTable[0][2] = 1;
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
                                    host.destroyApp(true);
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case -2:
                            pressedKey = 5;
                            rightSoftPressed = false;
                            leftSoftPressed = false;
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
                                    graphics.setColor(0, 0, 0);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    drawUnit(2, 5);
                                    break;

                                case 6:
                                case 7:
                                    graphics.setColor(80, 80, 80);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;

                                case 8:
                                case 9:
                                    graphics.setColor(50, 50, 50);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;

                                case 10:
                                case 11:
                                    graphics.setColor(20, 20, 20);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;
                                case 12:
                                    drawStatus("退出", 1);
                                    drawStatus("菜单", 2);
                                    transition = 0;
                                    nextState = 8;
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
                            pressedKey = 5;
                            rightSoftPressed = false;
                            leftSoftPressed = false;
                            // Screen-change wipe of 13 frames. Frames 0–2 are grey fills; frames
                            // 3–6 add a vertical line (frame − 3) × 60 px long, that is 0, 60, 120
                            // and 180; frames 7, 8, 10 and 11 slide two panels apart; frame 12
                            // ends the wipe. Input is discarded throughout, and the new screen's
                            // soft labels are set during the sliding frames.
                            switch (transitionFrame) {
                                case 0:
                                    graphics.setColor(100, 100, 100);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;

                                case 1:
                                    graphics.setColor(50, 50, 50);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;

                                case 2:
                                    graphics.setColor(20, 20, 20);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    break;

                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    graphics.setColor(20, 20, 20);
                                    graphics.fillRect(offsetX, offsetY, 168, 168);
                                    if (transitionFrame % 2 == 0) {
                                        graphics.setColor(255, 255, 255);
                                    } else {
                                        graphics.setColor(0, 0, 255);
                                    }
                                    graphics.drawLine(centerX, offsetY, centerX, offsetY + (transitionFrame - 3) * 60);
                                    break;

                                case 7:
                                case 8:
                                case 10:
                                case 11: {
                                    switch (currentState) {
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
                                            if ((cursorIndex != 0) && (cursorIndex != 3)) {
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
                                    graphics.setColor(num, num, num);
                                    graphics.fillRect(offsetX - ((transitionFrame - 7) * 30), offsetY, 84, 168);
                                    graphics.fillRect(offsetX + 84 + ((transitionFrame - 7) * 30), offsetY, 84, 168);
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
                            switch (currentState) {
                                case 1:
                                    // Draws the battle-start banner over the wipe while the battle
                                    // screen is opening.
                                    if (nextState == 1) {
                                        graphics.setColor(0, 0, 0);
                                        graphics.fillRect(offsetX, offsetY + 75, 168, lineHeight + 6);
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
                            pressedKey = 5;
                            rightSoftPressed = false;
                            leftSoftPressed = false;
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, getWidth(), getHeight());
                            graphics.setColor(255, 255, 255);
                            graphics.drawString("读取中…", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    // Input is consumed within one tick. 5 means no input, so resetting heldKey here
                    // keeps a press from being handled again on the next tick. Screens also set
                    // pressedKey back to 5 after acting on it.
                    heldKey = 5;
                    repaint();
                    serviceRepaints();
                    // Screens switch only here, after the frame has been painted. In the tick
                    // where a screen sets nextState, currentState still names the old screen. That is
                    // how the "currentState != nextState" checks inside the screens know they are
                    // being left, and why they reset focusIndex, cursorIndex or listScroll there. The new
                    // screen's code first runs on the following tick.
                    currentState = nextState;
                }
            }
        } catch (Exception ee) {
            return;
        }
    }

	/**
	 * Maps held keys to a key code: 0 up, 1 down, 2 left, 3 right, 4 for key 5 or FIRE, 6
	 * for key 0. Later checks win, so the last matching bit decides.
	 */
	public void applyKeyDirection() {
		if (0 != (keyFlags & 1))
			heldKey = 6;
		if (0 != (keyFlags & 4))
			heldKey = 0;
		if (0 != (keyFlags & 0x10))
			heldKey = 2;
		if (0 != (keyFlags & 0x40))
			heldKey = 3;
		if (0 != (keyFlags & 0x100))
			heldKey = 1;
		if (0 != (keyFlags & 0x20))
			heldKey = 4;

		// These checks run after the keypad ones, so a held direction key or FIRE overrides a held
		// number key. When no bit is set, heldKey keeps its last value.
		if (0 != (keyFlags & 0x20000))
			heldKey = 0;
		if (0 != (keyFlags & 0x10000))
			heldKey = 2;
		if (0 != (keyFlags & 0x40000))
			heldKey = 3;
		if (0 != (keyFlags & 0x80000))
			heldKey = 1;
		if (0 != (keyFlags & 0x100000))
			heldKey = 4;
	}

	public void keyPressed(int keyCode) {
		int gameAction = 0;
		// Presses are dropped, not queued, while transition is set.
		if (transition == 0) {
			switch (keyCode) {
				case -7: // right soft key
					if (transition == 0)
						rightSoftPressed = true;
					break;
				case -6: // left soft key
					if (transition == 0)
						leftSoftPressed = true;
					break;
				case KEY_NUM0:
					keyFlags |= 1;
					pressedKey = 6;
					break;
				case KEY_NUM2:
					keyFlags |= 4;
					pressedKey = 0;
					// Pressing a direction clears the bit of its opposite, so 2 and 8, or 4 and 6,
					// are never held together. Releasing one does not bring back the other.
					keyFlags &= ~0x100;
					break;
				case KEY_NUM4:
					keyFlags |= 0x10;
					pressedKey = 2;
					keyFlags &= ~0x40;
					break;
				case KEY_NUM5:
					keyFlags |= 0x20;
					pressedKey = 4;
					break;
				case KEY_NUM6:
					keyFlags |= 0x40;
					pressedKey = 3;
					keyFlags &= ~0x10;
					break;
				case KEY_NUM8:
					keyFlags |= 0x100;
					pressedKey = 1;
					keyFlags &= ~4;
					break;
				default:
					try {
						// getGameAction can throw for a key code with no game action. gameAction
						// then stays 0, which matches no case, so the key is ignored.
						gameAction = getGameAction(keyCode);
					} catch (Exception e) {
					}
					switch (gameAction) {
						case UP:
							keyFlags |= 0x20000;
							pressedKey = 0;
							keyFlags &= ~0x80000;
							break;
						case LEFT:
							keyFlags |= 0x10000;
							pressedKey = 2;
							keyFlags &= ~0x40000;
							break;
						case RIGHT:
							keyFlags |= 0x40000;
							pressedKey = 3;
							keyFlags &= ~0x10000;
							break;
						case DOWN:
							keyFlags |= 0x80000;
							pressedKey = 1;
							keyFlags &= ~0x20000;
							break;
						case FIRE:
							keyFlags |= 0x100000;
							pressedKey = 4;
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * This is not gated by transition, so a key pressed before the lock still has its bit cleared
	 * on release. The soft key flags are never cleared here.
	 */
	public void keyReleased(int keyCode) {
		int gameAction = 0;
		switch (keyCode) {
			case KEY_NUM0:
				keyFlags &= ~1;
				break;
			case KEY_NUM2:
				keyFlags &= ~4;
				break;
			case KEY_NUM4:
				keyFlags &= ~0x10;
				break;
			case KEY_NUM5:
				keyFlags &= ~0x20;
				break;
			case KEY_NUM6:
				keyFlags &= ~0x40;
				break;
			case KEY_NUM8:
				keyFlags &= ~0x100;
				break;
			default:
				try {
					gameAction = getGameAction(keyCode);
				} catch (Exception e) {
				}
				switch (gameAction) {
					case UP:
						keyFlags &= ~0x20000;
						break;
					case LEFT:
						keyFlags &= ~0x10000;
						break;
					case RIGHT:
						keyFlags &= ~0x40000;
						break;
					case DOWN:
						keyFlags &= ~0x80000;
						break;
					case FIRE:
						keyFlags &= ~0x100000;
						break;
					default:
						break;
				}
				break;
		}
	}

	public void paintBoard() {
		// index of the current room's first tile in the map
		int tile = gridOffset;
		graphics.drawImage(images[70], offsetX, offsetY, 0);

		switch (stage) {
			case 0:
				{
					for (int tileRow = 0; tileRow < 7; tileRow++) {
						for (int tileCol = 0; tileCol < 7; tileCol++) {
							// mapData is read row by row, 49 entries from gridOffset. tile advances
							// once per cell even when the tile draws nothing.
							switch (mapData[tile]) {

								case 5:
									if (eventFlags[15] == 0) {
										// A tile's origin is the board offset plus its index times
										// 24. For example, column 3 gives 3 * 16 * 3 / 2 = 72.
										// Each tile is 24 pixels square, matching the fillRect
										// size in stage 2.
										graphics.drawImage(images[76], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
										break;
									}
									graphics.drawImage(images[78], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								case 3:
									graphics.drawImage(images[72], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;

								case 1:
									graphics.drawImage(images[79], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								case 6:

									// Tile 6 draws the same floor as tile 5, with images[71] on
									// top.
									if (eventFlags[15] == 0) {
										graphics.drawImage(images[76], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
									} else {
										graphics.drawImage(images[78], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
									}

									graphics.drawImage(images[71], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);

									break;
								default:
									break;

							}
							tile++;
						}
					}
					// Actors are drawn between the two tile passes, so tile kinds 2 and 4 in the
					// second pass appear on top of them.
					for (int slot = 0; slot < 6; slot++) {
						drawAttackIndicator(slot);
						if (unitActive[order[slot]] > 0) {
							drawUnit(1, slot);
						}

					}

					// second pass draws the tiles that cover the actors
					tile = gridOffset;
					graphics.setColor(0, 0, 80);
					for (int tileRow = 0; tileRow < 7; tileRow++) {
						for (int tileCol = 0; tileCol < 7; tileCol++) {
							switch (mapData[tile]) {
								case 2:
								case 4:
									graphics.drawImage(images[71], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								default:
									break;
							}
							tile++;
						}

					}
					break;

				}

			case 1:
				{

					// A nonzero eventFlags[28] switches tile 4 to images[85] and, outside the
					// listed rooms, adds the scattered sprites.
					if (eventFlags[28] == 0)
						for (int tileRow = 0; tileRow < 7; tileRow++) {
							for (int tileCol = 0; tileCol < 7; tileCol++) {
								switch (mapData[tile]) {
									case 1:
										graphics.drawImage(images[79], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
										break;

									case 3:
										graphics.drawImage(images[77], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
										break;

									case 4:
										graphics.drawImage(images[76], offsetX + (tileCol << 4) * 3 / 2,
												offsetY + (tileRow * 16) * 3 / 2, 0);
										break;
									default:
										break;
								}
								tile++;
							}
						}

					else {

						// Rooms in this list skip the scattered sprites. For example, row 1, col 2
						// gives 9.
						switch (row * 7 + col) {
							case 0:
							case 1:
							case 2:
							case 7:
							case 8:
							case 9:
							case 14:
							case 15:
							case 16:
							case 21:
							case 28:
								for (int tileRow = 0; tileRow < 7; tileRow++) {
									for (int tileCol = 0; tileCol < 7; tileCol++) {
										switch (mapData[tile]) {
											case 1:
												graphics.drawImage(images[79], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;

											case 3:
												graphics.drawImage(images[77], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;

											case 4:
												graphics.drawImage(images[85], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;
											default:
												break;
										}
										tile++;
									}
								}
								break;
							default:
								for (int tileRow = 0; tileRow < 7; tileRow++) {
									for (int tileCol = 0; tileCol < 7; tileCol++) {
										switch (mapData[tile]) {
											case 1:
												graphics.drawImage(images[79], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;

											case 3:
												graphics.drawImage(images[77], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;

											case 4:
												graphics.drawImage(images[85], offsetX + (tileCol << 4) * 3 / 2,
														offsetY + (tileRow * 16) * 3 / 2, 0);
												break;
											default:
												break;
										}
										tile++;
									}
								}

								// random sprites scattered over empty tiles
								tile = gridOffset;

								for (int tileRow = 0; tileRow < 7; tileRow++) {
									for (int tileCol = 0; tileCol < 7; tileCol++) {
										if (mapData[tile] == 0) {
											// nextInt() >>> 1 drops the sign bit, so the remainder
											// is never negative. About 2 in 10 empty tiles get a
											// sprite on each paint, offset by -12 to +11 pixels.
											// New values are drawn every call, so the sprites move
											// on each repaint.
											if ((random.nextInt() >>> 1) % 10 < 2) {
												graphics.drawImage(images[81],
														offsetX + (tileCol << 4) * 3 / 2 - 12 + ((random.nextInt() >>> 1) % 24),
														offsetY + (tileRow * 16) * 3 / 2 - 12
																+ ((random.nextInt() >>> 1) % 24),
														0);
											}
										}
										tile++;
									}

								}
								break;

						}
					}
					for (int slot = 0; slot < 6; slot++) {
						drawAttackIndicator(slot);
						if (unitActive[order[slot]] > 0) {
							drawUnit(1, slot);
						}

					}

					break;

				}
			case 2:
				{
					graphics.setColor(0, 0, 0);

					for (int tileRow = 0; tileRow < 7; tileRow++) {
						for (int tileCol = 0; tileCol < 7; tileCol++) {
							switch (mapData[tile]) {
								case 1:
									graphics.drawImage(images[79], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								case 5:

									graphics.drawImage(images[76], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								case 3:

									graphics.drawImage(images[75], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								case 6:

									graphics.drawImage(images[76], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);

									graphics.drawImage(images[74], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);

									break;
								case 7:

									// Tile 7 is a plain black square, using the color set just
									// before the loop.
									graphics.fillRect(offsetX + (tileCol << 4) * 3 / 2, offsetY + (tileRow * 16) * 3 / 2, 24, 24);

									break;
								default:
									break;
							}

							tile++;
						}
					}
					for (int slot = 0; slot < 6; slot++) {
						drawAttackIndicator(slot);
						if (unitActive[order[slot]] > 0) {
							drawUnit(1, slot);
						}

					}

					tile = gridOffset;
					graphics.setColor(0, 0, 0);
					for (int tileRow = 0; tileRow < 7; tileRow++) {
						for (int tileCol = 0; tileCol < 7; tileCol++) {
							switch (mapData[tile]) {
								case 2:
									graphics.drawImage(images[74], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;

								case 4:
									graphics.drawImage(images[73], offsetX + (tileCol << 4) * 3 / 2,
											offsetY + (tileRow * 16) * 3 / 2, 0);
									break;
								default:
									break;
							}
							tile++;
						}
					}
					break;
				}
			default:
				break;

		}

		// Only actor 0 gets a text line. Its text depends on unitCharacter[0] and is empty for values
		// other than 2 and 3.
		for (int slot = 0; slot < 6; slot++) {
			if (unitActive[slot] > 0 && unitCharacter[slot] >= 0) {
				switch (slot) {
					case 0:
						message = "";
						switch (unitCharacter[0]) {

							case 2:

								message = getCharacterName(0, eventId);
								break;
							case 3:

								message = getCharacterName(1, 2 + stage * 3);

								break;
							default:
								break;
						}

						// Each colorTable flag is 0 or 1, so times 255 gives an empty or full channel.
						// With colorTable[1] set to {1, 0, 0} in initState, the values are 255, 0, 0.
						drawOutlinedText(message, offsetX + spriteX[0] + 12, spriteY[0] - 12 - lineHeight, colorTable[1][0] * 255,
								colorTable[1][1] * 255, colorTable[1][2] * 255, 255, 255, 255, true);
						break;
					default:
						break;

				}
				// Both drawHitValue calls are skipped unless battleState is 0.
				if (battleState == 0) {
					drawHitValue(0, slot);
					drawHitValue(1, slot);
				}
			}

		}

	}

	public void initState(int mode) {

		switch (mode) {

			case 0: // new game
				for (byte i = 0; i < 91; i++) {
					images[i] = null;
				}
				colorTable[0][0] = 0;
				colorTable[0][1] = 1;
				colorTable[0][2] = 0;
				colorTable[1][0] = 1;
				colorTable[1][1] = 0;
				colorTable[1][2] = 0;
				transitionFrame = 0;
				heroGroup = 0;
				characterUnlocked[0] = 1;
				characterUnlocked[3] = 1;
				characterUnlocked[6] = 1;
				focusIndex = 0;
				cursorIndex = 0;
				pressedKey = 5;
				stage = 0;
				difficulty = 4;
				// Each entry is 20 * (index + 1): 20, 40, up to 180.
				strengthTable[0] = 20;
				strengthTable[1] = 20 + 20;
				strengthTable[2] = 20 + 20 * 2;
				strengthTable[3] = 20 + 20 * 3;
				strengthTable[4] = 20 + 20 * 4;
				strengthTable[5] = 20 + 20 * 5;
				strengthTable[6] = 20 + 20 * 6;
				strengthTable[7] = 20 + 20 * 7;
				strengthTable[8] = 20 + 20 * 8;

				// The loop runs 14 times, the size of the largest array. The guards keep the 5-,
				// 3- and 13-entry arrays in bounds.
				for (byte entry = 0; entry < 14; entry++) {
					if (entry < 5) {
						for (byte table = 0; table < 2; table++) {

							// For each of the 2 rows, entry n is {10, 50 - 10n}, giving 50, 40,
							// 30, 20, 10.
							highScores[table][entry][0] = 10;
							highScores[table][entry][1] = (50 - entry * 10);
						}
					}
					if (entry < 3) {
						hpDigits[entry] = 0;
					}
					if (entry < 13) {
						wuRecord[entry] = 0;
						weiRecord[entry] = 0;
					}
					shuRecord[entry] = 0;
				}

				unitCharacter[5] = 0;
				characterStats[0][0] = 1;
				characterStats[0][1] = 40;
				characterStats[0][2] = 12;
				characterStats[0][3] = 2;
				characterStats[0][4] = 5;
				characterStats[0][5] = 13;
				characterStats[0][6] = 33;
				characterStats[0][7] = 40;
				characterStats[0][8] = 0;
				characterStats[0][9] = 0;
				characterStats[0][10] = 0;
				characterStats[1][0] = 1;
				characterStats[1][1] = 43;
				characterStats[1][2] = 12;
				characterStats[1][3] = 2;
				characterStats[1][4] = 5;
				characterStats[1][5] = 13;
				characterStats[1][6] = 33;
				characterStats[1][7] = 43;
				characterStats[1][8] = 0;
				characterStats[1][9] = 0;
				characterStats[1][10] = 0;
				characterStats[2][0] = 1;
				characterStats[2][1] = 25;
				characterStats[2][2] = 15;
				characterStats[2][3] = 2;
				characterStats[2][4] = 5;
				characterStats[2][5] = 10;
				characterStats[2][6] = 33;
				characterStats[2][7] = 30;
				characterStats[2][8] = 0;
				characterStats[2][9] = 0;
				characterStats[2][10] = 0;
				characterStats[3][0] = 1;
				characterStats[3][1] = 25;
				characterStats[3][2] = 15;
				characterStats[3][3] = 2;
				characterStats[3][4] = 6;
				characterStats[3][5] = 10;
				characterStats[3][6] = 24;
				characterStats[3][7] = 25;
				characterStats[3][8] = 0;
				characterStats[3][9] = 0;
				characterStats[3][10] = 0;
				characterStats[4][0] = 1;
				characterStats[4][1] = 25;
				characterStats[4][2] = 13;
				characterStats[4][3] = 10;
				characterStats[4][4] = 6;
				characterStats[4][5] = 10;
				characterStats[4][6] = 24;
				characterStats[4][7] = 25;
				characterStats[4][8] = 0;
				characterStats[4][9] = 0;
				characterStats[4][10] = 0;
				characterStats[5][0] = 1;
				characterStats[5][1] = 25;
				characterStats[5][2] = 15;
				characterStats[5][3] = 7;
				characterStats[5][4] = 6;
				characterStats[5][5] = 12;
				characterStats[5][6] = 24;
				characterStats[5][7] = 30;
				characterStats[5][8] = 0;
				characterStats[5][9] = 0;
				characterStats[5][10] = 0;
				characterStats[6][0] = 1;
				characterStats[6][1] = 40;
				characterStats[6][2] = 15;
				characterStats[6][3] = 4;
				characterStats[6][4] = 5;
				characterStats[6][5] = 15;
				characterStats[6][6] = 24;
				characterStats[6][7] = 40;
				characterStats[6][8] = 0;
				characterStats[6][9] = 0;
				characterStats[6][10] = 0;
				characterStats[7][0] = 1;
				characterStats[7][1] = 40;
				characterStats[7][2] = 16;
				characterStats[7][3] = 3;
				characterStats[7][4] = 5;
				characterStats[7][5] = 13;
				characterStats[7][6] = 24;
				characterStats[7][7] = 30;
				characterStats[7][8] = 0;
				characterStats[7][9] = 0;
				characterStats[7][10] = 0;
				characterStats[8][0] = 1;
				characterStats[8][1] = 35;
				characterStats[8][2] = 17;
				characterStats[8][3] = 2;
				characterStats[8][4] = 5;
				characterStats[8][5] = 15;
				characterStats[8][6] = 24;
				characterStats[8][7] = 40;
				characterStats[8][8] = 0;
				characterStats[8][9] = 0;
				characterStats[8][10] = 0;
				characterStats[9][0] = 1;
				characterStats[9][1] = 50;
				characterStats[9][2] = 30;
				characterStats[9][3] = 1;
				characterStats[9][4] = 6;
				characterStats[9][5] = 25;
				characterStats[9][6] = 45;
				characterStats[9][7] = 50;
				characterStats[9][8] = 0;
				characterStats[9][9] = 0;
				characterStats[9][10] = 0;
				maxHp[5] = 0;
				baseDefense[5] = 0;
				lastTile = 0;
				range[5] = 0;
				speed[5] = 0;
				maxRecoverPoints = 0;
				experience = 0;
				currentState = 0;
				nextState = 0;
				break;
			case 1: // level start
				eventId = 0;
				dialogId = 0;
				eventActive = false;
				dialogOpen = false;
				dialogEnded = false;
				dialogState = 0;
				scrollX = 168;
				killCount = 0;
				controlsRotated = 0;
				switch (stage) {
					// Stage 3 keeps whatever troops held before.
					case 0:
						troops = 400;
						break;
					case 1:
						troops = 700;
						break;
					case 2:
						modeTimer = 0;
						troops = 300;
						lastEvent = 0;
						break;
					default:
						break;
				}
				battleResult = 0;
				enemyStrength = 0;
				battleState = 0;
				battleMode = 0;
				healAnimCounter = 0;
				healing = 0;
				healPos[0] = 0;
				healPos[1] = 0;
				animFrame = 0;
				battleState = 0;

				for (byte task = 0; task < 14; task++) {
					if (task < 13) {
						// Task flags start from the record arrays, not from what a previous
						// attempt left in the task arrays.
						wuTasks[task] = wuRecord[task];
						weiTasks[task] = weiRecord[task];
					}
					shuTasks[task] = shuRecord[task];
				}

				// This clears all 60 menu entries. unitActive and dialogMoves are cleared only for
				// actors 0 to 4, since actor 5 is set up separately below.
				for (byte flag = 0; flag < 60; flag++) {
					eventFlags[flag] = 0;
					if (flag < 5) {
						unitActive[flag] = 0;
						dialogMoves[flag][0] = 0;
						dialogMoves[flag][1] = 0;
					}

				}
				switch (stage) {
					case 0:
						col = 0;
						row = 6;
						// 72 is column 3 of 24-pixel tiles. spriteY[5] values of 120 and 48 are rows 5
						// and 2.
						spriteX[5] = 72;
						spriteY[5] = 120;
						facing[5] = 0;
						break;
					case 1:
						col = 6;
						row = 6;
						spriteX[5] = 72;
						spriteY[5] = 120;
						facing[5] = 0;
						break;
					case 2:
						col = 0;
						row = 0;
						spriteX[5] = 72;
						spriteY[5] = 48;
						facing[5] = 1;
						break;
					case 3:
						col = 6;
						row = 0;
						spriteX[5] = 72;
						spriteY[5] = 48;
						facing[5] = 1;
						break;
					default:
						break;
				}
				// each room is 7 x 7 tiles
				gridOffset = (row * 7 + col) * 7 * 7;
				arcSteps[5] = 0;
				arcCenter[5][0] = 0;
				arcCenter[5][1] = 0;
				arcActive[5] = false;
				spriteFrame[5] = 0;
				unitActive[5] = 1;
				actionLock[5] = 0;
				actionTimer[5] = 0;
				blinkCounters[0][5] = 0;
				damageShown[0][5] = 0;
				defense[5] = baseDefense[5];
				hp[5] = maxHp[5];
				recoverPoints = maxRecoverPoints;
				recoverTimer[5] = 0;
				hudY = 0;
				// This runs last so that the HUD's hp digits show the reset hp.
				splitHpDigits();
				break;

			default:

				break;
		}

	}

    /**
     * Places unit i through placeOnEdge for its stats, then moves it onto a random cell whose
     * cellMask entry is 0 and marks that cell taken.
     */
    public void spawnInFreeCell(int i, int spawnKind) {
        int newLocation = 0;
        placeOnEdge(i, spawnKind);
        // pick a random free cell of the 7x7 grid
        while (true) {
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
                    if (spawnKind == 0) {
                        // An spawnKind of 0 faces the opposite way to slot 5 (up and down swap,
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
                    col = row = 7 + 1;
                    cellMask[newLocation] = 1;
                }
            }
        }
    }

    /**
     * i must be 0..4, since lastMoveTime has five entries. Picks a cell whose edgeMask entry
     * is 0, puts the unit just outside the matching grid edge, and resets its combat state.
     */
    public void placeOnEdge(int i, int spawnKind) {
        int newLocation = 0;
        while (true) {
            // At least one edgeMask entry must be 0, otherwise this loop never ends.
            newLocation = (random.nextInt() >>> 1) % 49;
            if (edgeMask[newLocation] == 0) {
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
                // 24 * 7 = 168 is one cell past the right edge of the 168-pixel grid, as -24 is
                // on the left; moveUnit then reads the room's own edge cells. The bottom case uses
                // the same value for y.
                spriteX[i] = 24 * 7;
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
                spriteY[i] = 24 * 7;
                facing[i] = 0;
                break;
        }
        // stats are those of slot 5, scaled by the strength table
        if (spawnKind == 0) {
            // Each stat is slot 5's value times (table entry + enemyStrength) / 100. With hp[5] = 200,
            // an entry of 30 and a base of 90, hp = 200 * 120 / 100 = 240.
            if (i == 0) {
                // A value % 1 is always 0, so slot 0 always uses strengthTable[difficulty]. The other
                // slots use difficulty - 1 or difficulty - 2, so difficulty must lie in 2..8.
                int tableStep = ((random.nextInt() >>> 1) % 1);
                unitCharacter[0] = 1;
                hp[0] = (hp[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
                speed[0] = (speed[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
                range[0] = (range[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
                evasion[0] = (evasion[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
                attack[0] = (attack[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
                defense[0] = (defense[5] * (strengthTable[difficulty - tableStep] + enemyStrength)) / 100;
            } else {
                int tableStep = ((random.nextInt() >>> 1) % 2);
                unitCharacter[i] = 0;
                hp[i] = (hp[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
                speed[i] = (speed[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
                range[i] = (range[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
                evasion[i] = (evasion[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
                attack[i] = (attack[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
                defense[i] = (defense[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            }
        } else {
            int tableStep = ((random.nextInt() >>> 1) % 2);
            // Level 4 marks the side that hunts units below level 4 in updateUnits.
            unitCharacter[i] = 4;
            hp[i] = (hp[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            speed[i] = (speed[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            range[i] = (range[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            evasion[i] = (evasion[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            attack[i] = (attack[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
            defense[i] = (defense[5] * (strengthTable[difficulty - 1 - tableStep] + enemyStrength)) / 100;
        }
        spriteFrame[i] = 0;
        unitActive[i] = 1;
        actionLock[i] = 0;
        actionTimer[i] = 0;
        blinkCounters[0][i] = 0;
        damageShown[0][i] = 0;
        blinkCounters[1][i] = 0;
        damageShown[1][i] = 0;
        // 6 means no target is chosen.
        targetSlot[i] = 6;
        // Starts the 300 ms throttle that updateUnits checks.
        lastMoveTime[i] = System.currentTimeMillis();
    }

    /**
     * Runs at most one step every 300 ms for each of slots 0..4. Each step may pick or drop a
     * target, turn towards it, start an attack, and move one step.
     */
    public void updateUnits() {
        int escapeSide = 0;
        int passed = 0;
        for (byte i = 0; i < 5; i++) {
            // A slot that stepped less than 300 ms ago is skipped entirely this call.
            if (System.currentTimeMillis() - lastMoveTime[i] >= 300) {
                lastMoveTime[i] = System.currentTimeMillis();
            } else {
                continue;
            }
            if (unitActive[i] != 0 && spriteFrame[i] < 5 && unitCharacter[i] >= 0) {
                if (damageShown[0][i] == -1) {
                    damageShown[0][i] = 0;
                }
                // A blink count of 0 always acts. A count of 1 or 2 never acts. Above 2 the unit
                // acts, but with only a 60% chance when spriteFrame is 4.
                if (blinkCounters[0][i] == 0) {
                    passed = 1;
                } else if (blinkCounters[0][i] > 2) {
                    if (spriteFrame[i] == 4) {
                        if (((random.nextInt() >>> 1) % 100) < 60) {
                            passed = 1;
                        }
                    } else {
                        passed = 1;
                    }
                }
                // The same variable later serves as the hit flag, so it is cleared here before
                // that reuse.
                if (passed == 1) {
                    passed = 0;
                    if (actionLock[i] == 0) {
                        // choose a target; 6 means none
                        if (targetSlot[i] == 6) {
                            if (unitCharacter[i] != 4) {
                                byte n;
                                // On a match n is set to 7, and the loop increment makes it 8. n
                                // is 8 only when some active unit above level 3 exists; otherwise
                                // the loop leaves it at 5.
                                for (n = 0; n < 5; n++) {
                                    if (unitActive[n] != 0 && unitCharacter[n] > 3) {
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
                                    } while (unitActive[rand] == 0
                                            || ((rand == 5)
                                            ? ((unitActive[rand] != 0))
                                            : ((unitCharacter[rand] > 3)
                                            && (spriteX[rand] > 0 && spriteX[rand] < (24 * 5))
                                            && (spriteY[rand] > 0 && spriteY[rand] < (24 * 5)) ? true : false)) == false);
                                    // The compound assignment carries the implicit narrowing to
                                    // byte, which a plain assignment of the int rand would not
                                    // compile without.
                                    targetSlot[i] = 0;
                                    targetSlot[i] += rand;
                                } else {
                                    // With no unit above level 3, slot 5 is the target.
                                    targetSlot[i] = 5;
                                }
                            } else {
                                byte enemy;
                                for (enemy = 0; enemy < 5; enemy++) {
                                    if (unitActive[enemy] > 0 && unitCharacter[enemy] < 4
                                            && unitCharacter[enemy] >= 0) {
                                        if ((spriteX[enemy] > 0 && spriteX[enemy] < (24 * 5))
                                                && (spriteY[enemy] > 0 && spriteY[enemy] < (24 * 5))) {
                                            targetSlot[i] = enemy;
                                            // Same marker as above: 7 plus the loop increment
                                            // leaves 8 when a target was found.
                                            enemy = 5 + 2;
                                        }
                                    }
                                }
                                if (enemy != 8) {
                                    targetSlot[i] = 6;
                                }
                            }
                        } else if (((unitCharacter[i] == 4) && (unitCharacter[targetSlot[i]] > 3))
                                || ((targetSlot[i] != 6) && (unitActive[targetSlot[i]] == 0))) {
                            // A level-4 unit drops a target that has itself reached level 4. Any
                            // unit drops a target whose slot went inactive. A new target is picked
                            // on a later tick.
                            targetSlot[i] = 6;
                        }
                        // turn towards the target when aligned with it
                        if (targetSlot[i] != 6) {
                            // When the target overlaps this unit's column span, the unit turns up
                            // or down towards it.
                            if (((spriteX[targetSlot[i]] >= spriteX[i]) && (spriteX[targetSlot[i]] <= (spriteX[i] + 24 - 1)))
                                    || (((spriteX[targetSlot[i]] + 24 - 1) >= spriteX[i])
                                    && ((spriteX[targetSlot[i]] + 24 - 9) <= (spriteX[i] + 24 - 1)))) {
                                if (spriteY[i] < spriteY[targetSlot[i]]) {
                                    facing[i] = 1;
                                } else {
                                    facing[i] = 0;
                                }
                            }
                            // When the target overlaps this unit's row span, the unit turns
                            // sideways. If both spans overlap, this check runs last and so wins.
                            if (((spriteY[targetSlot[i]] >= spriteY[i]) && (spriteY[targetSlot[i]] <= (spriteY[i] + 24 - 1)))
                                    || (((spriteY[targetSlot[i]] + 24 - 1) >= spriteY[i])
                                    && ((spriteY[targetSlot[i]] + 24 - 1) <= (spriteY[i] + 24 - 1)))) {
                                if (spriteX[i] < spriteX[targetSlot[i]]) {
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
                                escapeSide = 1;
                            }
                            if (spriteX[i] > (144 + 48 / 4)) {
                                escapeSide = 2;
                            }
                            if (spriteY[i] < (0 - 48 / 4)) {
                                escapeSide = 3;
                            }
                            if (spriteY[i] > (144 + 48 / 4)) {
                                escapeSide = 4;
                            }
                        } else {
                            escapeSide = 0;
                        }
                        if (targetSlot[i] != 6) {
                            if (escapeSide == 0) {
                                if (actionLock[i] == 0) {
                                    // The roll is out of 10000. With troops 300, units below
                                    // level 4 fire on 7% of eligible ticks and level-4 units on
                                    // 3%.
                                    if (((random.nextInt() >>> 1) % 10000) < (unitCharacter[i] < 4 ? (1000 - troops) : troops)) {
                                        // The target is hit when its box meets the square from (x
                                        // - r, y - r) to (x + r + 24, y + r + 24) around this
                                        // unit.
                                        int range1 = range[i];
                                        topLeftCorner[0] = spriteX[i] - range1;
                                        topLeftCorner[1] = spriteY[i] - range1;
                                        topRightCorner[0] = spriteX[i] + range1 + 24;
                                        topRightCorner[1] = spriteY[i] - range1;
                                        bottomLeftCorner[0] = spriteX[i] - range1;
                                        bottomLeftCorner[1] = spriteY[i] + range1 + 24;
                                        if ((spriteX[targetSlot[i]] >= topLeftCorner[0]) && (spriteX[targetSlot[i]] <= topRightCorner[0])) {
                                            passed = 1;
                                        } else if (((spriteX[targetSlot[i]] + 24) - 1 >= topLeftCorner[0])
                                                && ((spriteX[targetSlot[i]] + 24 - 1) <= topRightCorner[0])) {
                                            passed = 1;
                                        }
                                        if (passed == 1) {
                                            passed = 0;
                                            if ((spriteY[targetSlot[i]] >= topLeftCorner[1]) && (spriteY[targetSlot[i]] <= bottomLeftCorner[1])) {
                                                passed = 1;
                                            } else if (((spriteY[targetSlot[i]] + 24) - 1 >= topLeftCorner[1])
                                                    && (spriteY[targetSlot[i]] <= bottomLeftCorner[1])) {
                                                passed = 1;
                                            }
                                            if (passed == 1) {
                                                passed = 0;
                                                // The lock stops both retargeting and the random
                                                // move below until something clears actionLock.
                                                actionLock[i] = 1;
                                                actionTimer[i] = 0;
                                                // The shot starts at the top centre of the unit's
                                                // sprite.
                                                arcCenter[i][0] = spriteX[i] + 24 / 2;
                                                arcCenter[i][1] = spriteY[i];
                                                arcActive[i] = true;
                                                arcSteps[i] = 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (escapeSide == 0) {
                            if (actionLock[i] == 0 && targetSlot[i] != 6) {
                                // Moves along one axis, each chosen with even odds. On equal
                                // coordinates the unit moves up or left.
                                if (((random.nextInt() >>> 1) % 100) < 50) {
                                    if (spriteY[i] < spriteY[targetSlot[i]]) {
                                        moveUnit(i, 1);
                                    } else {
                                        moveUnit(i, 0);
                                    }
                                } else {
                                    if (spriteX[i] < spriteX[targetSlot[i]]) {
                                        moveUnit(i, 3);
                                    } else {
                                        moveUnit(i, 2);
                                    }
                                }
                            }
                        } else {
                            // Maps the escape to the opposite direction: 1 becomes 3 (right), 2
                            // becomes 2 (left), 3 becomes 1 (down) and 4 becomes 0 (up).
                            int returnDir = 4 - escapeSide;
                            moveUnit(i, returnDir);
                            escapeSide = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves unit i one step in direction dir. It checks the map cells ahead of the sprite's
     * two leading corners, and for slot 5 it clamps the position or wraps it across the edge.
     */
    public void moveUnit(int i, int dir) {
        // The whole move runs only when canMove(i, dir) returns true.
        if (canMove(i, dir)) {
            int stepKind = 0;
            // corner points of the sprite, clamped into the grid
            if (spriteY[i] < 0) {
                // Keeps a sprite partly above the grid in row 0. For example, y = -20 is read as
                // 1.
                topLeftCorner[1] = spriteY[i] + 24 - 3;
                topRightCorner[1] = spriteY[i] + 24 - 3;
            } else {
                topLeftCorner[1] = spriteY[i];
                topRightCorner[1] = spriteY[i];
            }
            // A sprite crossing the right edge uses x + 2 as its right corner. For example, x =
            // 150 would give 173, column 7; 152 keeps it in column 6.
            if (((spriteX[i] + 24) - 1) > 167) {
                topRightCorner[0] = spriteX[i] + 2;
                bottomRightCorner[0] = spriteX[i] + 2;
            } else {
                topRightCorner[0] = (spriteX[i] + 24) - 1;
                bottomRightCorner[0] = (spriteX[i] + 24) - 1;
            }
            if (spriteX[i] < 0) {
                topLeftCorner[0] = spriteX[i] + 24 - 3;
                bottomLeftCorner[0] = spriteX[i] + 24 - 3;
            } else {
                topLeftCorner[0] = spriteX[i];
                bottomLeftCorner[0] = spriteX[i];
            }
            if (((spriteY[i] + 24) - 1) > 167) {
                bottomLeftCorner[1] = spriteY[i] + 2;
                bottomRightCorner[1] = spriteY[i] + 2;
            } else {
                bottomLeftCorner[1] = (spriteY[i] + 24) - 1;
                bottomRightCorner[1] = (spriteY[i] + 24) - 1;
            }
            // Cell index is row * 7 + col. Point (50, 30) is row 1, column 2, which is cell 9.
            int topLeft = (topLeftCorner[1] / 24) * 7 + (topLeftCorner[0] / 24);
            int topRight = (topRightCorner[1] / 24) * 7 + (topRightCorner[0] / 24);
            int bottomLeft = (bottomLeftCorner[1] / 24) * 7 + (bottomLeftCorner[0] / 24);
            int bottomRight = (bottomRightCorner[1] / 24) * 7 + (bottomRightCorner[0] / 24);
            switch (dir) {
                case 0:
                    // Cells above 6 have a row above them, at index - 7. mapData is read at
                    // gridOffset + cell; a value above 2 blocks and a value below 3 is open.
                    // stepKind 1 is a full step and 2 is a step that stops at the row edge.
                    if ((topLeft > 6) && (topRight > 6)) {
                        if ((mapData[gridOffset + topLeft - 7] > 2) && (mapData[gridOffset + topRight - 7] > 2)) {
                            // h is the top of the current row once y is 24 or more. For y = 50, h
                            // = 48, so the unit may still close 2 pixels. At y = 48 it does not
                            // move.
                            int h = ((topLeftCorner[1] - 24) / 24) * 24 + 24;
                            if (topLeftCorner[1] > h) {
                                stepKind = 2;
                            }
                        } else if ((mapData[gridOffset + topLeft - 7] < 3) && (mapData[gridOffset + topRight - 7] < 3)) {
                            stepKind = 1;
                        } else {
                            if (mapData[gridOffset + topLeft - 7] > 2) {
                                int h = ((topLeftCorner[1] - 24) / 24) * 24 + 24;
                                if (topLeftCorner[1] > h) {
                                    stepKind = 2;
                                } else {
                                    // With only one side blocked and no room left, the unit slides
                                    // 1 pixel towards the open side once it is past the middle of
                                    // its cell, letting it round the corner.
                                    int v = ((topLeftCorner[0] / 24) * 24) + 24 / 2;
                                    if ((v < topLeftCorner[0]) && (canMove(i, 3))) {
                                        moveActor(i, 3, 1);
                                    }
                                }
                            } else {
                                int h = ((topRightCorner[1] - 24) / 24) * 24 + 24;
                                if (topRightCorner[1] > h) {
                                    stepKind = 2;
                                } else {
                                    int v = ((topRightCorner[0] / 24) * 24) + 24 / 2;
                                    if ((v > topRightCorner[0]) && (canMove(i, 2))) {
                                        moveActor(i, 2, 1);
                                    }
                                }
                            }
                        }
                    } else {
                        stepKind = 1;
                    }
                    if (stepKind > 0) {
                        int distance = speed[i];
                        // Slot 5 gets one extra pixel while damageShown[0][5] is -2 and its step
                        // is under 8. A partial step recomputes the distance from speed
                        // alone, so the boost does not apply to it.
                        if ((i == 5) && (damageShown[0][5] == -2) && (speed[5] < 8)) {
                            distance = speed[5] + 1;
                        }
                        if (stepKind == 2) {
                            // For y = 52 and a step of 8, border is 48 and nextStep is 44, so
                            // distance = 8 - 4 = 4, landing exactly on 48.
                            int border = ((spriteY[i] - 24) / 24) * 24 + 24;
                            int nextStep = spriteY[i] - speed[i];
                            if (nextStep < border) {
                                distance = speed[i] - (border - nextStep);
                            } else {
                                distance = speed[i];
                            }
                        }
                        moveActor(i, dir, distance);
                        if (i == 5) {
                            if (spriteY[5] < 0) {
                                // In battle slot 5 stops at the top edge. Otherwise it leaves
                                // through the top, enterRoom runs, and it re-enters at y = 144.
                                if (battleMode > 0) {
                                    spriteY[5] = 0;
                                } else {
                                    enterRoom(dir);
                                    spriteY[5] = 144;
                                    hudY = 0;
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    // Cells below 42 have a row below them, at index + 7.
                    if ((bottomLeft < 42) && (bottomRight < 42)) {
                        if ((mapData[gridOffset + bottomLeft + 7] > 2) && (mapData[gridOffset + bottomRight + 7] > 2)) {
                            int h = ((bottomLeftCorner[1] + 24) / 24) * 24;
                            if (bottomLeftCorner[1] < h) {
                                stepKind = 2;
                            }
                        } else if ((mapData[gridOffset + bottomLeft + 7] < 3) && (mapData[gridOffset + bottomRight + 7] < 3)) {
                            stepKind = 1;
                        } else if (mapData[gridOffset + bottomLeft + 7] > 2) {
                            int h = ((bottomLeftCorner[1] + 24) / 24) * 24;
                            if (bottomLeftCorner[1] + 1 < h) {
                                stepKind = 2;
                            } else {
                                int v = ((bottomLeftCorner[0] / 24) * 24) + 24 / 2;
                                if ((v < bottomLeftCorner[0] + 1) && (canMove(i, 3))) {
                                    moveActor(i, 3, 1);
                                }
                            }
                        } else {
                            int h = ((bottomRightCorner[1] + 24) / 24) * 24;
                            if (bottomRightCorner[1] + 1 < h) {
                                stepKind = 2;
                            } else {
                                int v = ((bottomRightCorner[0] / 24) * 24) + 24 / 2;
                                if ((v > bottomRightCorner[0] + 1) && (canMove(i, 2))) {
                                    moveActor(i, 2, 1);
                                }
                            }
                        }
                    } else {
                        stepKind = 1;
                    }
                    if (stepKind > 0) {
                        int distance = speed[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (speed[5] < 8)) {
                            distance = speed[5] + 1;
                        }
                        if (stepKind == 2) {
                            // border is the top of the row below the sprite's bottom edge. For y =
                            // 45 and a step of 8, the bottom is 68 and border is 72, so distance =
                            // 72 - 68 - 1 = 3.
                            int border = ((spriteY[i] + 24 - 1 + 24) / 24) * 24;
                            int nextStep = (spriteY[i] + 24 - 1) + speed[i];
                            if (nextStep >= border) {
                                distance = border - (spriteY[i] + 24 - 1) - 1;
                            } else {
                                distance = speed[i];
                            }
                        }
                        moveActor(i, dir, distance);
                        if (i == 5) {
                            if ((spriteY[5] > 144) && (battleMode > 0)) {
                                spriteY[5] = 144;
                            }
                            // Wrapping happens only past y = 162. In battle the clamp to 144 above
                            // keeps y from ever getting there.
                            if (spriteY[5] > 162) {
                                enterRoom(dir);
                                spriteY[5] = 0;
                                hudY = 141;
                            }
                        }
                    }
                    break;
                case 2:
                    // The cell index modulo 7 is the column. Column 0 has no cell to its left.
                    int topColumn = topLeft - (topLeft / 7) * 7;
                    int bottomColumn = bottomLeft - (bottomLeft / 7) * 7;
                    if ((topColumn > 0) && (bottomColumn > 0)) {
                        if ((mapData[gridOffset + topLeft - 1] > 2) && (mapData[gridOffset + bottomLeft - 1] > 2)) {
                            int h = ((topLeftCorner[0] - 24) / 24) * 24 + 24;
                            if (topLeftCorner[0] > h) {
                                stepKind = 2;
                            }
                        } else if ((mapData[gridOffset + topLeft - 1] < 3) && (mapData[gridOffset + bottomLeft - 1] < 3)) {
                            stepKind = 1;
                        } else if (mapData[gridOffset + topLeft - 1] > 2) {
                            int h = ((topLeftCorner[0] - 24) / 24) * 24 + 24;
                            if (topLeftCorner[0] > h) {
                                stepKind = 2;
                            } else {
                                int v = ((topLeftCorner[1] / 24) * 24) + 24 / 2;
                                if ((v < topLeftCorner[1]) && (canMove(i, 1))) {
                                    moveActor(i, 1, 1);
                                }
                            }
                        } else {
                            int h = ((bottomLeftCorner[0] - 24) / 24) * 24 + 24;
                            if (bottomLeftCorner[0] > h) {
                                stepKind = 2;
                            } else {
                                int v = ((bottomLeftCorner[1] / 24) * 24) + 24 / 2;
                                if ((bottomLeftCorner[1] < v) && (canMove(i, 0))) {
                                    moveActor(i, 0, 1);
                                }
                            }
                        }
                    } else {
                        stepKind = 1;
                    }
                    if (stepKind > 0) {
                        int distance = speed[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (speed[5] < 8)) {
                            distance = speed[5] + 1;
                        }
                        if (stepKind == 2) {
                            int border = ((spriteX[i] - 24) / 24) * 24 + 24;
                            int nextStep = spriteX[i] - speed[i];
                            if (nextStep < border) {
                                distance = speed[i] - (border - nextStep);
                            } else {
                                distance = speed[i];
                            }
                        }
                        moveActor(i, dir, distance);
                        if (i == 5) {
                            if ((spriteX[5] < 0) && (battleMode > 0)) {
                                spriteX[5] = 0;
                            }
                            // Without battle, the unit wraps to x = 144 once more than half of it,
                            // 12 pixels, is past the left edge.
                            if (spriteX[5] + 24 / 2 < 0) {
                                enterRoom(dir);
                                spriteX[5] = 24 * 6;
                            }
                        }
                    }
                    break;
                case 3:
                    topColumn = topRight - (topRight / 7) * 7;
                    bottomColumn = bottomRight - (bottomRight / 7) * 7;
                    if ((topColumn < 6) && (bottomColumn < 6)) {
                        if ((mapData[gridOffset + topRight + 1] > 2) && (mapData[gridOffset + bottomRight + 1] > 2)) {
                            int h = ((topRightCorner[0] + 24) / 24) * 24;
                            if (topRightCorner[0] < h) {
                                stepKind = 2;
                            }
                        } else if ((mapData[gridOffset + topRight + 1] < 3) && (mapData[gridOffset + bottomRight + 1] < 3)) {
                            stepKind = 1;
                        } else if (mapData[gridOffset + topRight + 1] > 2) {
                            int h = ((topRightCorner[0] + 24) / 24) * 24;
                            if (topRightCorner[0] + 1 < h) {
                                stepKind = 2;
                            } else {
                                int v = ((topRightCorner[1] / 24) * 24) + 24 / 2;
                                if ((v < topRightCorner[1] + 1) && (canMove(i, 1))) {
                                    moveActor(i, 1, 1);
                                }
                            }
                        } else {
                            int h = ((bottomRightCorner[0] + 24) / 24) * 24;
                            if (bottomRightCorner[0] + 1 < h) {
                                stepKind = 2;
                            } else {
                                int v = ((bottomRightCorner[1] / 24) * 24) + 24 / 2;
                                if ((bottomRightCorner[1] + 1 < v) && (canMove(i, 0))) {
                                    moveActor(i, 0, 1);
                                }
                            }
                        }
                    } else {
                        stepKind = 1;
                    }
                    if (stepKind > 0) {
                        int distance = speed[i];
                        if ((i == 5) && (damageShown[0][5] == -2) && (speed[5] < 8)) {
                            distance = speed[5] + 1;
                        }
                        if (stepKind == 2) {
                            int border = ((spriteX[i] + 24 - 1 + 24) / 24) * 24;
                            int nextStep = (spriteX[i] + 24 - 1) + speed[i];
                            if (nextStep >= border) {
                                distance = border - (spriteX[i] + 24 - 1) - 1;
                            } else {
                                distance = speed[i];
                            }
                        }
                        moveActor(i, dir, distance);
                        if (i == 5) {
                            if ((spriteX[5] > 144) && (battleMode > 0)) {
                                spriteX[5] = 144;
                            }
                            // Wraps to x = 0 once x passes 156, when more than half of the sprite
                            // is past the 168-pixel edge.
                            if (spriteX[5] + 24 / 2 > 168) {
                                enterRoom(dir);
                                spriteX[5] = 0;
                            }
                        }
                    }
                    break;
            }
        }
    }

	// 攻击判定: side 为 0 时攻击敌人一方, 否则攻击玩家及 type 大于 3 的角色
	public void checkAttackHit(int attacker, int side) {
		int range = GameCanvas.range[attacker];
		boolean hit = false;
		switch (facing[attacker]) {
		case 0:
			// The box is 2*range wide, centred on the body (x + 12), and reaches range pixels
			// above the feet line (y + 12).
			bottomLeftCorner[0] = spriteX[attacker] - range + 12;
			bottomLeftCorner[1] = spriteY[attacker] + 12;
			topLeftCorner[0] = bottomLeftCorner[0];
			topLeftCorner[1] = bottomLeftCorner[1] - range;
			topRightCorner[0] = topLeftCorner[0] + range * 2;
			topRightCorner[1] = topLeftCorner[1];
			break;
		case 1:
			topLeftCorner[0] = spriteX[attacker] - range + 12;
			topLeftCorner[1] = spriteY[attacker] + 12;
			topRightCorner[0] = topLeftCorner[0] + range * 2;
			topRightCorner[1] = topLeftCorner[1];
			bottomLeftCorner[0] = topLeftCorner[0];
			bottomLeftCorner[1] = topLeftCorner[1] + range;
			break;
		case 2:
			// For sideways directions the box is range wide and spans y - range to y + range
			// vertically.
			topRightCorner[0] = spriteX[attacker] + 12;
			topRightCorner[1] = spriteY[attacker] - range;
			topLeftCorner[0] = topRightCorner[0] - range;
			topLeftCorner[1] = topRightCorner[1];
			bottomLeftCorner[0] = topLeftCorner[0];
			bottomLeftCorner[1] = spriteY[attacker] + range;
			break;
		case 3:
			topLeftCorner[0] = spriteX[attacker] + 12;
			topLeftCorner[1] = spriteY[attacker] - range;
			topRightCorner[0] = topLeftCorner[0] + range;
			topRightCorner[1] = topLeftCorner[1];
			bottomLeftCorner[0] = topLeftCorner[0];
			bottomLeftCorner[1] = spriteY[attacker] + range;
			break;
		default:
			break;
		}
		if (side == 0) {
			// Only counter values 3 and 4 of the attack animation deal damage. The
			// blinkCounters[0][i] == 0 test below keeps one swing from hitting the same target
			// twice while it is still reeling.
			if (actionTimer[attacker] > 2 && actionTimer[attacker] < 5) {
				for (int i = 0; i < 5; i++) {
					if (blinkCounters[0][i] == 0 && unitActive[i] > 0 && unitCharacter[i] < 4
							&& (attacker == 5 ? unitCharacter[i] >= -2 : unitCharacter[i] < 4 && unitCharacter[i] >= 0)) {
						if (spriteX[i] >= topLeftCorner[0] && spriteX[i] <= topRightCorner[0]) {
							hit = true;
						} else if (spriteX[i] + 23 >= topLeftCorner[0] && spriteX[i] + 23 <= topRightCorner[0]) {
							hit = true;
						}
						if (hit) {
							hit = false;
							if (spriteY[i] >= topLeftCorner[1] && spriteY[i] <= bottomLeftCorner[1]) {
								hit = true;
							} else if (spriteY[i] + 23 >= topLeftCorner[1] && spriteY[i] + 23 <= bottomLeftCorner[1]) {
								hit = true;
							}
							if (hit) {
								hit = false;
								damageShown[0][i] = calcDamage(attacker, i);
								if (damageShown[0][i] > 0) {
									hp[i] -= damageShown[0][i];
									blinkCounters[0][i] = 1;
									spriteFrame[i] = 4;
									// Each damaging hit lowers defence by 2 while it is above 2.
									// The recoverTimer logic in updateActors restores the base value
									// after 16 idle frames.
									if (defense[i] > 2) {
										defense[i] -= 2;
									}
									if (hp[i] <= 0) {
										spriteFrame[i] = 5;
										if (attacker == 5) {
											// 被玩家击倒
											hit = true;
											// A slot-0 actor of type above 1 is not left in the
											// death frame. It turns to face away from the player
											// and starts the dialogue for its type.
											if (i == 0 && unitCharacter[0] > 1) {
												spriteFrame[0] = 0;
												// 转向与玩家相反的方向
												switch (facing[5]) {
												case 0:
													facing[0] = 1;
													break;
												case 1:
													facing[0] = 0;
													break;
												case 2:
													facing[0] = 3;
													break;
												case 3:
													facing[0] = 2;
													break;
												default:
													break;
												}
												switch (unitCharacter[0]) {
												case 2:
													battleMode = 0;
													for (i = 0; i < 5; i++) {
														if (unitActive[i] != 0) {
															actionLock[i] = 0;
														}
													}
													if (!eventActive) {
														eventId++;
														dialogId = eventId;
														battleState = 2;
														dialogOpen = true;
														eventActive = true;
														messages[0] = getCharacterName(1, unitCharacter[5]);
													}
													break;
												case 3:
													drawStatus("\u524d\u8fdb", 1);
													battleMode = 4;
													for (i = 0; i < 5; i++) {
														if (unitActive[i] != 0) {
															actionLock[i] = 0;
														}
													}
													if (!eventActive) {
														eventId++;
														dialogId = eventId;
														battleState = 2;
														dialogOpen = true;
														eventActive = true;
														messages[0] = getCharacterName(1, unitCharacter[5]);
													}
													break;
												default:
													break;
												}
											}
										}
									}
									// This runs for every damaging player hit, not only kills, so
									// exp grows by one per hit.
									if (attacker == 5) {
										experience++;
										levelUp();
										troops++;
										playSound(1);
									}
								}
								if (hit) {
									if (unitCharacter[i] == -2) {
										// 击倒后为玩家回复体力
										blinkCounters[1][5] = 1;
										// The heal is 0..max-1 and is capped at the maximum below.
										// maxHp[5] must be above zero here or the modulo
										// throws.
										damageShown[1][5] = (random.nextInt() >>> 1) % maxHp[5];
										hp[5] += damageShown[1][5];
										if (hp[5] > maxHp[5]) {
											hp[5] = maxHp[5];
										}
										splitHpDigits();
									}
									hit = false;
									if (killCount < 10000) {
										killCount++;
									}
								}
							}
						}
					}
				}
			}
		} else if (actionTimer[attacker] > 2 && actionTimer[attacker] < 5) {
			for (int i = 0; i < 6; i++) {
				if (blinkCounters[0][i] == 0 && unitActive[i] != 0) {
					if (i == 5) {
						hit = true;
					} else if (unitCharacter[i] > 3) {
						hit = true;
					}
					if (hit) {
						hit = false;
						if (spriteX[i] >= topLeftCorner[0] && spriteX[i] <= topRightCorner[0]) {
							hit = true;
						} else if (spriteX[i] + 23 >= topLeftCorner[0] && spriteX[i] + 23 <= topRightCorner[0]) {
							hit = true;
						}
						if (hit) {
							hit = false;
							if (spriteY[i] >= topLeftCorner[1] && spriteY[i] <= bottomLeftCorner[1]) {
								hit = true;
							} else if (spriteY[i] + 23 >= topLeftCorner[1] && spriteY[i] + 23 <= bottomLeftCorner[1]) {
								hit = true;
							}
							if (hit) {
								hit = false;
								damageShown[0][i] = calcDamage(attacker, i);
								if (damageShown[0][i] > 0) {
									// Taking damage lowers troops. updateActors keeps it
									// within 50..1000.
									troops--;
									hp[i] -= damageShown[0][i];
									if (defense[i] > 2) {
										defense[i] -= 2;
									}
									blinkCounters[0][i] = 1;
									spriteFrame[i] = 4;
									if (i == 5) {
										splitHpDigits();
										playSound(2);
									}
									if (hp[i] <= 0) {
										spriteFrame[i] = 5;
										if (i == 5) {
											// 玩家死亡
											drawStatus("", 2);
											drawStatus("", 1);
											nextState = 8;
											// The player's death sets transition to -2 and next
											// status 8.
											transition = -2;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// 判断 actor 能否向 dir 方向移动
	public boolean canMove(int actor, int dir) {
		boolean overlap = false;
		for (int i = 0; i < 6; i++) {
			if (actor != i && unitActive[i] != 0) {
				switch (dir) {
				case 0:
					// The two actors overlap across the movement axis if either edge of this
					// 24-pixel body lies within the other's span.
					if (spriteX[actor] >= spriteX[i] && spriteX[actor] <= spriteX[i] + 23) {
						overlap = true;
					} else if (spriteX[actor] + 23 >= spriteX[i] && spriteX[actor] + 23 <= spriteX[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						// A blocker must be on the far side and within one 24-pixel body plus this
						// step's speed. Dead actors never block, and the player and type-4 actors
						// pass through each other.
						if (spriteY[i] < spriteY[actor] && spriteY[actor] - speed[actor] < spriteY[i] + 24) {
							if (spriteFrame[i] == 5) {
								return true;
							}
							if (actor == 5 && unitCharacter[i] == 4) {
								return true;
							}
							if (unitCharacter[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 1:
					if (spriteX[actor] >= spriteX[i] && spriteX[actor] <= spriteX[i] + 23) {
						overlap = true;
					} else if (spriteX[actor] + 23 >= spriteX[i] && spriteX[actor] + 23 <= spriteX[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (spriteY[actor] < spriteY[i] && spriteY[actor] + 24 + speed[actor] > spriteY[i]) {
							if (spriteFrame[i] == 5) {
								return true;
							}
							if (actor == 5 && unitCharacter[i] == 4) {
								return true;
							}
							if (unitCharacter[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 2:
					if (spriteY[actor] >= spriteY[i] && spriteY[actor] <= spriteY[i] + 23) {
						overlap = true;
					} else if (spriteY[actor] + 23 >= spriteY[i] && spriteY[actor] + 23 <= spriteY[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (spriteX[i] < spriteX[actor] && spriteX[actor] - speed[actor] < spriteX[i] + 24) {
							if (spriteFrame[i] == 5) {
								return true;
							}
							if (actor == 5 && unitCharacter[i] == 4) {
								return true;
							}
							if (unitCharacter[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				case 3:
					if (spriteY[actor] >= spriteY[i] && spriteY[actor] <= spriteY[i] + 23) {
						overlap = true;
					} else if (spriteY[actor] + 23 >= spriteY[i] && spriteY[actor] + 23 <= spriteY[i] + 23) {
						overlap = true;
					}
					if (overlap) {
						if (spriteX[actor] < spriteX[i] && spriteX[actor] + 24 + speed[actor] > spriteX[i]) {
							if (spriteFrame[i] == 5) {
								return true;
							}
							if (actor == 5 && unitCharacter[i] == 4) {
								return true;
							}
							if (unitCharacter[actor] == 4 && i == 5) {
								return true;
							}
							return false;
						}
						overlap = false;
					}
					break;
				default:
					break;
				}
			}
		}
		// With no blocker found, movement is allowed.
		return true;
	}

	// 绘制等级栏及闪烁光标
	public void drawHpBar() {
		graphics.drawImage(images[88], offsetX + 124, offsetY + hudY, 0);
		// blinkPhase cycles 0..8. Values 5..8 draw nothing, which makes the pause in the blink.
		blinkPhase++;
		if (blinkPhase > 8) {
			blinkPhase = 0;
		}
		if (blinkPhase < 5) {
			// Even counts draw white and odd counts draw blue.
			if (blinkPhase % 2 == 0) {
				graphics.setColor(255, 255, 255);
			} else {
				graphics.setColor(0, 0, 255);
			}
			switch (blinkPhase) {
			case 0:
			case 1:
			case 2:
				graphics.drawLine(offsetX + barX, offsetY + hudY + 17, offsetX + barX, offsetY + hudY + 17);
				break;
			case 3:
			case 4:
			case 5:
				graphics.drawLine(offsetX + barX, offsetY + hudY + 17, offsetX + barX + blinkPhase * 18, offsetY + hudY + 17);
				break;
			default:
				break;
			}
		}
		// 等级数字, 不画前导零
		for (int i = 0; i < 3; i++) {
			// A zero digit is drawn only when the digit before it is nonzero, and the last digit
			// is always drawn. For example, 105 shows all three digits and 5 shows one.
			if (hpDigits[i] == 0 && i != 2) {
				if (i != 0 && hpDigits[i - 1] != 0) {
					// (i << 3) * 3 / 2 equals i * 12, so the digits are 12 pixels apart.
					graphics.drawImage(images[60 + hpDigits[i]], offsetX + 128 + (i << 3) * 3 / 2, offsetY + hudY, 0);
				}
			} else {
				graphics.drawImage(images[60 + hpDigits[i]], offsetX + 128 + (i << 3) * 3 / 2, offsetY + hudY, 0);
			}
		}
	}

	public void moveActor(int actor, int dir, int step) {
		actionTimer[actor]++;
		// The counter wraps after 10 back to 0, so it runs 0..10.
		if (actionTimer[actor] > 10) {
			actionTimer[actor] = 0;
		}
		// (c % 2) * 3 / 2 is 0 for even counts and 1 for odd ones, so the two walking frames
		// alternate each step.
		if (actionTimer[actor] % 2 * 3 / 2 == 0) {
			spriteFrame[actor] = 0;
		} else {
			spriteFrame[actor] = 1;
		}
		switch (dir) {
		case 0:
			spriteY[actor] -= step;
			break;
		case 1:
			spriteY[actor] += step;
			break;
		case 2:
			spriteX[actor] -= step;
			break;
		case 3:
			spriteX[actor] += step;
			break;
		default:
			break;
		}
	}

	// 经验满时玩家升级, 随机提升各项能力
	public void levelUp() {
		if (heroLevel < 99) {
			// experience is reset to 0 on each level-up, so the exact comparison is reached. Level
			// 3, for example, needs 150 damaging player hits.
			if (experience == heroLevel * 50) {
				heroLevel++;
				maxHp[5] += (random.nextInt() >>> 1) % 5;
				if (maxHp[5] > 255) {
					maxHp[5] = 255;
				}
				hp[5] = maxHp[5];
				baseDefense[5] += (random.nextInt() >>> 1) % 1;
				if (baseDefense[5] > 100) {
					baseDefense[5] = 100;
				}
				evasion[5] += (random.nextInt() >>> 1) % 1;
				if (evasion[5] > 30) {
					evasion[5] = 30;
				}
				switch (heroLevel) {
				case 5:
				case 35:
				case 70:
				case 90:
					if (speed[5] < 8) {
						speed[5]++;
					}
					break;
				default:
					break;
				}
				attack[5] += (random.nextInt() >>> 1) % 5;
				if (attack[5] > 255) {
					attack[5] = 255;
				}
				range[5] += (random.nextInt() >>> 1) % 3;
				if (range[5] > 150) {
					range[5] = 150;
				}
				maxRecoverPoints += (random.nextInt() >>> 1) % 5;
				if (maxRecoverPoints > 255) {
					maxRecoverPoints = 255;
				}
				recoverPoints = maxRecoverPoints;
				experience = 0;
				// -3 is not a damage amount. drawHitValue shows it as the level-up text.
				damageShown[1][5] = -3;
				blinkCounters[1][5] = 1;
				splitHpDigits();
			}
		} else {
			experience = 0;
		}
	}

	// 进入房间时触发的事件
	public void checkRoomEvent() {
		// The map is 7 rooms wide, matching the 49 entries in roomFlags. Rooms 30-32, 37-39 and
		// 44-46 form the 3x3 block at rows 4..6, columns 2..4.
		int room = row * 7 + col;
		// A random tag is set first. The chapter rules below may override it.
		eventId = pickHintEvent();
		switch (stage) {
		case 0:
			switch (room) {
			case 30:
			case 31:
			case 32:
			case 37:
			case 38:
			case 39:
			case 44:
			case 45:
			case 46:
				eventId = 19;
				shuTasks[8] = 1;
				break;
			default:
				if (eventFlags[10] == 0) {
					eventId = 10;
					shuTasks[0] = 1;
				} else if (eventFlags[13] == 0) {
					eventId = 13;
					shuTasks[3] = 1;
				}
				break;
			}
			break;
		case 1:
			if (eventFlags[22] == 0) {
				if (killCount < 50) {
					eventId = 22;
					wuTasks[0] = 1;
				}
			} else if (killCount < 50 && eventFlags[25] == 0) {
				eventId = 25;
				wuTasks[3] = 1;
			}
			break;
		case 2:
			if (room == 39) {
				// This event sets its own flag, so it fires once, and only when no other event is
				// running.
				if (eventFlags[43] == 0 && !eventActive) {
					lastEvent = 1;
					eventId = 43;
					eventFlags[43] = 1;
					weiTasks[6] = 1;
				}
			}
			break;
		default:
			break;
		}
	}

	// 计算伤害, 未击中返回 -1
	public int calcDamage(int attacker, int target) {
		// The roll (random.nextInt() >>> 1) % 100 is never negative and falls in 0..99, and the
		// hit lands only when it exceeds the dodge rate. With dodge 30, rolls 31..99 hit, which is
		// 69 in 100.
		if ((random.nextInt() >>> 1) % 100 > evasion[target]) {
			// Defence is a percentage cut. For example, atk 20 against def 30 gives 20 * 70 / 100
			// = 14. A result of zero or less is reported as a miss (-1), the same as a dodge.
			int damage = attack[attacker] * (100 - defense[target]) / 100;
			if (damage <= 0) {
				return -1;
			}
			return damage;
		}
		return -1;
	}

	public void updateActors() {
		updateHitStatus(1, 5);
		updateHitStatus(0, 5);
		// -1 marks a miss. It is cleared here so the regen check below treats the player as idle.
		if (damageShown[0][5] == -1) {
			damageShown[0][5] = 0;
		}
		if (actionLock[5] == 1) {
			actionTimer[5]++;
			if (actionTimer[5] > 6) {
				spriteFrame[5] = 0;
				actionTimer[5] = 0;
				actionLock[5] = 0;
			} else {
				// Frames 2 and 3 show the swing. checkAttackHit runs for counts 1..6 but deals
				// damage only at 3 and 4.
				if (actionTimer[5] == 1) {
					spriteFrame[5] = 2;
				}
				if (actionTimer[5] == 2) {
					spriteFrame[5] = 3;
				}
				checkAttackHit(5, 0);
			}
		} else if (enemiesLeft) {
			if (damageShown[0][5] <= 0 && blinkCounters[0][5] == 0) {
				recoverTimer[5]++;
				// Defence lost to hits returns to base after 16 frames without being hit.
				if (recoverTimer[5] > 15) {
					recoverTimer[5] = 0;
					defense[5] = baseDefense[5];
				}
			}
		} else {
			// With no enemies left, defence is restored at once.
			defense[5] = baseDefense[5];
		}
		for (int i = 0; i < 5; i++) {
			if (unitActive[i] != 0) {
				updateHitStatus(1, i);
				if (blinkCounters[0][i] > 0) {
					blinkCounters[0][i]++;
					// The hit reaction lasts 10 frames. Only after it ends is a slot with hp at 0
					// or less removed.
					if (blinkCounters[0][i] > 10) {
						blinkCounters[0][i] = 0;
						if (hp[i] <= 0) {
							switch (i) {
							case 0:
								// Slot 0 is freed only for type 1, and this also clears the
								// current room's flag. Other slot-0 types stay in place.
								if (unitCharacter[0] == 1) {
									unitActive[0] = 0;
									roomFlags[row * 7 + col] = 0;
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
								unitActive[i] = 0;
								if (unitCharacter[i] >= 0) {
									if (unitActive[0] != 0) {
										placeOnEdge(i, 0);
									} else {
										placeOnEdge(i, 1);
									}
								}
								break;
							default:
								break;
							}
						} else {
							spriteFrame[i] = 0;
							damageShown[0][i] = 0;
						}
					}
				} else if (actionLock[i] == 1) {
					actionTimer[i]++;
					if (actionTimer[i] > 6) {
						spriteFrame[i] = 0;
						actionTimer[i] = 0;
						actionLock[i] = 0;
					} else {
						if (actionTimer[i] == 1) {
							spriteFrame[i] = 2;
						}
						if (actionTimer[i] == 2) {
							spriteFrame[i] = 3;
						}
						// A type-4 actor attacks with side 0, as the player does. Others attack
						// the player's side.
						if (unitCharacter[i] == 4) {
							checkAttackHit(i, 0);
						} else {
							checkAttackHit(i, 1);
						}
					}
				} else if (damageShown[0][i] <= 0 && blinkCounters[0][i] == 0) {
					recoverTimer[i]++;
					if (recoverTimer[i] > 15) {
						recoverTimer[i] = 0;
						defense[i] = baseDefense[i];
					}
				}
			}
		}
		// The sort puts actors in ascending y order, so those lower on screen are drawn later and
		// appear in front.
		for (byte i = 0; i < 5; i++) {
			order[i] = i;
		}
		order[5] = 5;
		enemiesLeft = false;
		for (int i = 0; i < 5; i++) {
			// Types -1..3 count as remaining enemies. Type -2 and type 4 do not.
			if (unitActive[i] != 0 && unitCharacter[i] < 4 && unitCharacter[i] >= -1) {
				enemiesLeft = true;
			}
			for (int j = i + 1; j < 6; j++) {
				if (spriteY[order[i]] > spriteY[order[j]]) {
					byte tmp = order[i];
					order[i] = order[j];
					order[j] = tmp;
				}
			}
		}
		// 敌人全灭后的剧情
		if (!enemiesLeft) {
			// Each chapter's clear event needs its preceding flag set and its own flag unset, and
			// sets its own flag so it runs once.
			switch (stage) {
			case 0:
				if (eventFlags[11] == 1 && eventFlags[12] == 0 && row * 7 + col == 0 && !eventActive) {
					battleState = 2;
					dialogOpen = true;
					dialogId = 12;
					eventId = 12;
					eventFlags[12] = 1;
					shuTasks[2] = 1;
					eventActive = true;
				}
				break;
			case 1:
				if (eventFlags[23] == 1 && eventFlags[24] == 0 && row * 7 + col == 6 && !eventActive) {
					battleState = 2;
					dialogOpen = true;
					dialogId = 24;
					eventId = 24;
					eventFlags[24] = 1;
					wuTasks[2] = 1;
					eventActive = true;
					messages[0] = getCharacterName(1, unitCharacter[5]);
				}
				break;
			case 2:
				if (eventFlags[37] == 1 && eventFlags[38] == 0 && !eventActive) {
					battleState = 2;
					dialogOpen = true;
					dialogId = 38;
					eventId = 38;
					eventFlags[38] = 1;
					eventActive = true;
					messages[0] = getCharacterName(1, unitCharacter[5]);
				}
				break;
			default:
				break;
			}
		}
		// Keep troops within 50..1000.
		if (troops > 1000) {
			troops = 1000;
		}
		if (troops < 50) {
			troops = 50;
		}
	}

	public void updateHitStatus(int side, int actor) {
		if (blinkCounters[side][actor] > 0) {
			blinkCounters[side][actor]++;
			// After 10 frames the shown value is cleared. Only the player's frame is reset here,
			// since enemies are handled in updateActors.
			if (blinkCounters[side][actor] > 10) {
				blinkCounters[side][actor] = 0;
				damageShown[side][actor] = 0;
				if (actor == 5) {
					spriteFrame[actor] = 0;
				}
			}
		}
	}

	// 在角色头上显示伤害数字或提示
	public void drawHitValue(int side, int actor) {
		int red = 0;
		int green = 0;
		int blue = 255;
		int outlineRed = 255;
		int outlineGreen = 255;
		int outlineBlue = 255;
		switch (damageShown[side][actor]) {
		case -3:
			{
				int textY;
				// The text rises as the hit counter advances: 11 pixels up at 3-4, 8 at 5, 5 at 7,
				// and back to the base at other values.
				switch (blinkCounters[side][actor]) {
				case 3:
				case 4:
					textY = spriteY[actor] - 11;
					break;
				case 5:
					textY = spriteY[actor] - 8;
					break;
				case 7:
					textY = spriteY[actor] - 5;
					break;
				default:
					textY = spriteY[actor];
					break;
				}
				drawOutlinedText("\u5347\u7ea7!", offsetX + spriteX[actor] + 12, textY, 255, 0, 255, 255, 255, 255, true);
				break;
			}
		case -1:
			// The miss text fades as the counter grows. Over 0..10 the red and blue parts fall
			// from 255 to 55.
			drawOutlinedText("\u672a\u51fb\u4e2d!", offsetX + spriteX[actor] + 12, spriteY[actor], 255 - blinkCounters[side][actor] * 20, 0, 255 - blinkCounters[side][actor] * 20, 255,
					255, 255, true);
			break;
		case 0:
			break;
		default:
			{
				// Values on side 1, such as heals, are yellow. Side-0 damage is blue.
				if (side == 1) {
					red = 255;
					green = 255;
					blue = 0;
				}
				int textY;
				switch (blinkCounters[side][actor]) {
				case 3:
				case 4:
					textY = spriteY[actor] - 11;
					break;
				case 5:
					textY = spriteY[actor] - 8;
					break;
				case 7:
					textY = spriteY[actor] - 5;
					break;
				default:
					textY = spriteY[actor];
					break;
				}
				drawShadowedText(String.valueOf(damageShown[side][actor]), offsetX + spriteX[actor] + 12, textY, 0, 1, red, green, blue, outlineRed, outlineGreen, outlineBlue, true);
				break;
			}
		}
	}

    
    // count == 88 means the number of spawns is chosen at random
    public void spawnUnits (int count) {	
    	for (int i = 0; i < 5; i++) {       
			unitActive[i] = 0;
		}

    	 
        if (roomFlags[row * 7 + col] == 1) {
        	if (count == 88) {
        		// The unsigned shift clears the sign bit, so % 4 gives 0..3 and the count is 2..5.
        		// A plain % on a negative int would give a negative count.
        		count = (((random.nextInt() >>> 1) % 4) + 2);
        		for (int i = count; i < 5; i++) {
					spawnInFreeCell(i, 1);
				}
        	}
        	for (int i = 0; i < count; i++) {
				spawnInFreeCell(i, 0);
			}
        } else {       
        	// A value of 0..9 below 5 gives an even split between the two branches.
        	int layout = (((random.nextInt() >>> 1) % 10) < 5) ? 0 : 1;		
                 
            if (layout == 0) {
            	// Marking the tile 1 sends every later visit to this cell through the first
            	// branch.
            	roomFlags[row * 7 + col] = 1;
            	int enemyCount = (((random.nextInt() >>> 1) % 4) + 2);
            	for (int j = 0; j < enemyCount; j++) {
					spawnInFreeCell(j, 0);
				}
            	for(int j = enemyCount; j < 5; j++){
            		spawnInFreeCell(j, 1);
            	}
            } else {
            	if (count == 88)
            		count = (((random.nextInt() >>> 1) % 4) + 2);
            	// Starts at slot 1, so slot 0 is never spawned here. With count 1 nothing is
            	// spawned.
            	for(int i = 1; i < count; i++){
            		spawnInFreeCell(i, 1);
            	}
            }
        }
     }
    
    /**
     * Actions 0–3 move one cell up, down, left or right, clamped to 0..6. Any other value stays in
     * place but still rebuilds the cell. It then rebuilds both masks from mapData and runs the
     * event for the stage and cell. If no event set success, it falls back to a random layout.
     */
    public void enterRoom (int dir) {	
    	int success = 0;
    	int spawnLayout = 0;
    	
    	switch (dir) {
                case 0: 				
					if(row > 0){
						row--;
					}

        		break;
        		case 1: 			
					if(row < 6){
						row++;
					}
				break;
				case 2:		
					if(col > 0){
						col--;
					}
				break;
				case 3: 					
					if(col < 6){
						col++;
					}
				break;
              
         }
         	int cell = 0; 
        	// Start of this cell's 49-byte block in mapData. For example, row 2, col 3 gives 17 *
        	// 49 = 833, so the block is mapData[833..881].
        	gridOffset = (row * 7 + col) * 49;       
         	// Starts from all 1s so that only tiles whose byte is below 3 are cleared.
         	for (byte i = 0; i < 49; i++){
         		cellMask[i] = 1;
			}
         	
	         // Covers rows 2–5 and cols 1–5, which are indices 15–19, 22–26, 29–33 and 36–40.
	         // Every other entry stays 1.
	         for (byte i = 15; i < 15 + 5; i++) {
	         	if(mapData[gridOffset + i] < 3)
	        		cellMask[i] = 0;
	        	if(mapData[gridOffset + i + 7] < 3)
	        		cellMask[i + 7] = 0;
	        	if(mapData[gridOffset + i + 14] < 3)
	        		cellMask[i + 14] = 0;
	        	if(mapData[gridOffset + i + 21] < 3)
	        		cellMask[i + 21] = 0;
	         }
	         
    	
        	
			// Only the border is tested: the top row 1..5 and bottom row 43..47 below, then the
			// left and right columns including the corners. Inner cells stay 1.
			for (byte i = 0; i < 49; i++) {
				edgeMask[i] = 1;
			}
			
			for (byte i = 0; i < 6; i++) {
				arcActive[i] = false;
			}
        	
        	for (byte i = 1; i < 6; i++) {      
        		// Clears slots 0–4, because i runs from 1 to 5.
        		unitActive[i - 1] = 0;
        		
        		if (mapData[gridOffset + i] < 3) {
					edgeMask[i] = 0;
				}
        		if (mapData[gridOffset + 6 * 7 + i] < 3) {
					edgeMask[6 * 7 + i] = 0;
				}
        	}
        	
        	for (byte i = 0; i < 7; i++) {       
        		
        		if (mapData[gridOffset + i * 7] < 3) {
					edgeMask[i * 7] = 0;
				}
        		if (mapData[gridOffset + i * 7 + 6] < 3) {
					edgeMask[i * 7 + 6] = 0;
				}
        	}
          
        	// Cell number 0..48 that the event switches match on.
        	cell = (row * 7 + col); 
            switch (stage) {      
                case 0: {
                	// Stage 0 keeps this at 0 except inside the 3x3 block of cells handled below.
                	controlsRotated = 0;
	            	switch(cell){                 	
	            		case 0:
	            			if(eventFlags[11] == 0){
	            				spawnLayout = 1;
	            				dialogId = 11;
	            				eventFlags[10] = 1;
	            				eventFlags[11] = 1;
	            				shuTasks[1] = 1;
	            				battleState = 2;
	                			dialogOpen=true;
	                			eventActive = true;
	                			// Reached only on the first visit. Later visits still spawn the
	                			// layout while eventFlags[12] is 0.
	                			messages[0] = getCharacterName(1, unitCharacter[5]);
	            			}else if(eventFlags[12] == 0){
	            				spawnLayout = 1;
	            			}
	            			
	            			if(spawnLayout != 0){
		            			eventId = 11;	 
		            			
			                	spawnUnits(5); 		                
			                	// spawnUnits clears unitActive, so these overrides must come
			                	// after it.
			                	unitActive[0] = 0;
			                	unitActive[1] = 1;
			                	unitActive[2] = 1;
			                	unitActive[3] = 1;
			                	unitActive[4] = 1;
			                	spriteX[1] = 6 * 8; spriteX[2] = 9 * 8; spriteX[3] = 9 * 8; spriteX[4] = 12 * 8;
			                	spriteY[1] = 6 * 8; spriteY[2] = 3 * 8; spriteY[3] = 9 * 8; spriteY[4] = 6 * 8;
			                	unitCharacter[1] = -1; unitCharacter[2] = -1; unitCharacter[3] = -1; unitCharacter[4] = -1;
			                	hp[1] = 1; hp[2] = 1; hp[3] = 1; hp[4] = 1;
			                	evasion[1] = 0; defense[1] = 0; evasion[2] = 0; defense[2] = 0; evasion[3] = 0; defense[3] = 0; evasion[4] = 0; defense[4] = 0;
			                	success = 1;
	            			}
	                		break;
	            		case 3:      			
	            			battleState = 2;
	            			battleMode = 2;
	            			dialogOpen=true;
	            			dialogId = 20;
	            			eventId = 20;
	            			eventFlags[20] = 1;
	            			
	            			shuTasks[9] = 1;  
	            			
	            			spawnUnits(5);
		                	// Copies slot 5's stats to slot 0 as a percentage. For example, hp[5]
		                	// = 80, a table entry of 20 and enemyStrength of 30 give 80 * 50 / 100 =
		                	// 40. Integer division truncates.
		                	maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
					        speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						    range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						    evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						    attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						    defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		                	spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 15 * 8; spriteX[3] = 12 * 8; spriteX[4] = 6 * 8;
		                	spriteY[0] = 3 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 6 * 8; spriteY[4] = 9 * 8;
		                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
		                	unitCharacter[0] = 3;   

		                	maxHp[0]=100;
		                	
	                		messages[0] = getCharacterName(1, unitCharacter[5]);
		                	
		                	spriteX[5] = 48; 
		                	spriteY[5] = 15 * 8;
		                	
	                		success = 1;
	            			
	                		break;
	                	case 17:
	                		// Needs eventFlags 12 and 15 set and 16 still clear.
	                		if(eventFlags[16] == 0 && eventFlags[12] == 1 && eventFlags[15] == 1){
		            			battleState = 2;
		            			battleMode = 1;
		            			dialogOpen=true;
		            			dialogId = 16;
		            			eventId = 16;
		            			eventFlags[16] = 1;
		            			shuTasks[6] = 1;  
		            			spawnUnits(1);
		            			// These must follow spawnUnits, which would otherwise clear
		            			// them.
		            			unitActive[1] = 0;unitActive[2] = 0;unitActive[3] = 0;unitActive[4] = 0;
			                	maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						        speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
			                	spriteX[0] = 9 * 8; 		                	
			                	spriteY[0] = 9 * 8; 
			                	facing[0] = 1;
			                	unitCharacter[0] = 2;
								unitActive[0] = 1;                		 
								// Only slot 0 gets a fresh timer here. All five timers are reset
								// after the switch only when battleMode is 2.
								lastMoveTime[0] = System.currentTimeMillis(); 
								 
							    messages[0] = getCharacterName(1, unitCharacter[5]);
			                	
			                	spriteX[5] = 48; 
			                	spriteY[5] = 15 * 8;
			                	
		                		success = 1;
		            			                		
		            		}
	                		break;
	                	case 48:
	                		
	                		// success skips the random fallback, so this cell never gets a random
	                		// layout.
	                		success = 1;
	                		for(byte j = 0; j < 5; j ++){
	                			unitActive[j] = 0;
	                		}
	                		
	                		if(eventFlags[15] == 0){
	                			// The dialog depends on slot 5's x being below 80.
	                			if(spriteX[5] < 10*8){
	                				battleState = 2;
	                    			dialogOpen=true;
	                    			eventId = 15;
	                    			dialogId = 15;
	                    			eventFlags[13] = 1;
	                    			eventFlags[14] = 1;
	                    			shuTasks[5] = 1;  
	                    			messages[0] = getCharacterName(1, unitCharacter[5]);
	                			}else if(eventFlags[14] == 0){
	                				battleState = 2;
	                    			dialogOpen=true;
	                    			eventId = 14;
	                    			dialogId = 14;
	                    			eventFlags[14] = 1;
	                    			shuTasks[4] = 1;  
	                    			messages[0] = getCharacterName(1, unitCharacter[5]);
	                			}
	                			
	                		}
	                		break;
	            		// Rows 4–6, cols 2–4.
	            		case 30:case 31:case 32:case 37:case 38:case 39:case 44:case 45:case 46:
	            			controlsRotated = 1;
	            			if(eventFlags[18] == 0){
	            				
	            				dialogId = 18;
	            				eventId = 18;
	            				shuTasks[7] = 1;  
	            				eventFlags[18] = 1;
	            				battleState = 2;
	                			dialogOpen=true;
	                			messages[0] = getCharacterName(1, unitCharacter[5]);
	            			}
	            			
	                		break;
	            	}       
                }
                break;
                case 1: {		
                	switch(cell){    
	            		case 0:
	            			battleState = 2;
	            			battleMode = 2;
	            			dialogOpen=true;
	            			dialogId = 33;
	            			eventId = 33;
	            			eventFlags[33] = 1;
	            			
	            			wuTasks[8] = 1;   	            			
	                      	spawnUnits(5);	        
	                      		                		
							maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							
		                	spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 6 * 8; spriteX[3] = 12 * 8; spriteX[4] = 15 * 8;
		                	spriteY[0] = 6 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 9 * 8; spriteY[4] = 9 * 8;
		                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
		                	unitCharacter[0] = 3;   

		                	messages[0] = getCharacterName(1, unitCharacter[5]);
		                	
		                	spriteX[5] = 48; 
		                	spriteY[5] = 15 * 8;
		                	
	                		success = 1;
	            			
	                		break;
	            		
	                	case 23:
	                		// eventActive is shared with the cell 0 and cell 6 dialogs and with
	                		// event 44. Once any of them sets it, this dialog is held off.
	                		if(eventFlags[28] == 0 && eventFlags[26] == 0){
	                			if(!eventActive){
			            				battleState = 2;
				            			dialogOpen=true;
				            			dialogId = 28;
				            			eventId = 28;
				            			// Setting flag 28 closes the cell 6 and cell 22 events and
				            			// switches cell 8 over to event 31.
				            			eventFlags[28] = 1;
				            			eventFlags[22] = 1;
				            			eventFlags[25] = 1;
				            			wuTasks[5] = 1;   	
				            			
				            			eventActive = true;
				            			messages[0] = getCharacterName(1, unitCharacter[5]);
			            			}
	                		}
	                		break;
	                		
	                	case 22:
	                		// Needs flag 24 set and neither 26 nor 28.
	                		if(eventFlags[24] == 1 && eventFlags[26] == 0 && eventFlags[28] == 0){
	                			battleState = 2;
		            			battleMode = 1;
		            			dialogOpen = true;
		            			dialogId = 26;
		            			eventId = 26;
		            			eventFlags[25] = 1;
		            			eventFlags[26] = 1;
		            			wuTasks[4] = 1;   
	
			                	spawnUnits(1);
		            			
		            			spriteX[0] = 2 * 8; 		                	
			                	spriteY[0] = 2 * 8; 
			                	facing[0] = 0;
			                	unitCharacter[0] = 2;
			                	maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
						        speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
							    defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
			                	unitActive[0] = 1;                		 
								lastMoveTime[0] = System.currentTimeMillis(); 
								 
								messages[0] = getCharacterName(1, unitCharacter[5]);
			                	
			                	spriteX[5] = 48; 
			                	spriteY[5] = 15 * 8;
			                	
		                		success = 1;
		            			
	                		}
	                		break;
                		case 6:
                			// The first visit shows the dialog. Later visits still spawn the
                			// layout while flags 24 and 28 are clear.
                			if(eventFlags[23] == 0 && eventFlags[28] == 0){
	            				spawnLayout = 1;
	            				
	            				dialogId = 23;
	            				eventFlags[22] = 1;
	            				eventFlags[23] = 1;
	            				wuTasks[1] = 1;
	            				battleState = 2;
	                			dialogOpen=true;
	                			
	                			eventActive = true;
	                			messages[0] = getCharacterName(1, unitCharacter[5]);
            				}else if(eventFlags[24] == 0 && eventFlags[28] == 0){
	            				spawnLayout = 1;
	            			}   
            				
	            			if(spawnLayout != 0){
	            				eventId = 23;	 		            	
			                	spawnUnits(5); 				                
			                	unitActive[0] = 0;
			                	spriteX[1] = 6 * 8; spriteX[2] = 9 * 8; spriteX[3] = 12 * 8; spriteX[4] = 9 * 8;
			                	spriteY[1] = 6 * 8; spriteY[2] = 9 * 8; spriteY[3] = 6 * 8; spriteY[4] = 3 * 8; 		                	
			                	unitCharacter[4] = -1;
			                	hp[4] = 1;
			                	evasion[4] = 0; defense[4] = 0;
			                	success = 1;
	            			}
                			break;
                		case 8:
	                		 // Event 29 runs while flag 28 is clear, and event 31 runs once it is
	                		 // set. Each fires once, because its own flag is set below.
	                		 if(eventFlags[28] == 0){  
                				 if(eventFlags[29] == 0){
                					 spawnLayout = 1;
                					eventId = 29; 
                					wuTasks[6] = 1; 
				                	 
                					maxHp[0] = 100;
                					 
	    					        maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;	 						    	
	                    		 }
                			 }else if(eventFlags[31] == 0){
                				 spawnLayout = 1;
                				 eventId = 31; 
                				 wuTasks[7] = 1; 
		                		 maxHp[0]=hp[5]*(strengthTable[difficulty+1])/100;	
                			 }
	                		 if(spawnLayout != 0){
		                		battleState = 2;
		            			battleMode = 1;
		            			dialogOpen=true;
		            			dialogId = eventId;
		            			// eventId is 29 or 31 here, both within the 60 flags.
		            			eventFlags[eventId] = 1;
	    			                	 
			                	spawnUnits(1);
		                		
	    				        maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    				        speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    					    range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    					    evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    					    attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    					    defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	    		                spriteX[0] = 84; 		                	
	    			            spriteY[0] = 84; 
	    			            facing[0] = 0;
	    		                unitCharacter[0] = 2;
	    				        unitActive[0] = 1;                		 
	    					    lastMoveTime[0] = System.currentTimeMillis(); 
	    					                		
	    				        messages[0] = getCharacterName(1, unitCharacter[5]);
	    					                	
	    				        spriteX[5] = 48; 
	    				        spriteY[5]= 15 * 8;
	    					                	
	    				        success = 1;
	                		 }
                		 	break;
                	}
                } break;
                case 2: {	
                	// Cell 32 bypasses all other stage 2 logic, including the path counter. No
                	// flag is tested, so it runs on every entry.
                	if(cell != 32){
                		if(eventFlags[36] != 0 && eventFlags[37] == 0 && eventFlags[39] == 0){
	            			
	            			// Counts moves while this branch is open, and stops counting while
	            			// lastEvent is 8. Starting from 0, moves 1–4 can still reach cell 6
	            			// for event 37. The fifth move brings the count to 5 and fires event
	            			// 39. Flag 39 then closes the branch, so the byte cannot overflow.
	            			if(lastEvent != 8){
	            				modeTimer ++;
	            			}
	            			if(modeTimer < 5){
	            				if(cell == 6){
		            				battleState = 2;
					    			battleMode = 1;
					    			dialogOpen = true;
					    			dialogId = 37;
					    			eventId = 37;
					    			eventFlags[37] = 1;
					    			weiTasks[2] = 1;   
					    			
					    			spawnUnits(5);
							            
							        unitActive[0] = 0;
		
							        unitCharacter[1] = -3; unitCharacter[2] = 0; unitCharacter[3] = 0; unitCharacter[4] = 0;

							        for(byte j = 1; j < 5; j ++){
						                lastMoveTime[j] = System.currentTimeMillis();  
						            }
							        
									messages[0] = getCharacterName(1, unitCharacter[5]);
									
							        success = 1;
		            			}
	            			}
	            			else{
	            				weiTasks[3] = 1;
	            				dialogId = 39;
	            				eventFlags[39] = 1;
	            				battleState = 2;
			            		dialogOpen=true;
			            		 
			            		messages[0] = getCharacterName(1, unitCharacter[5]);
	            			}
                		}else{
	                	// lastEvent counts progress along a fixed path of cells; a wrong cell resets it to 1
	                	switch(cell){    
	                		case 11:
	                			if(eventFlags[40] == 1 && eventFlags[41] == 0){
	                				battleState = 2;
			            			battleMode = 1;
			            			dialogOpen = true;
			            			dialogId = 41;
			            			eventId = 41;
			            			eventFlags[41] = 1;
			            			weiTasks[5] = 1;   
		
				                	spawnUnits(1);
				                	
			            			for(byte j = 1; j < 5; j ++){
				                			unitActive[j] = 0;
				                	}
			            			
			            			spriteX[0] = 3 * 8; 		                	
				                	spriteY[0] = 3 * 8; 
				                	facing[0] = 0;
				                	unitCharacter[0] = 2;
				                	maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		    					    speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		    						range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		    						evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		    						attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
		    						defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				                	unitActive[0] = 1;                		 
									lastMoveTime[0] = System.currentTimeMillis(); 
									 
									messages[0] = getCharacterName(1, unitCharacter[5]);
				                	
			                		success = 1;
			            			                		
			            		}
	                			break;
			            	case 24:case 25:case 26:		 
			            		if(lastEvent > 0){

					            	// At cell 25, this expects 4 (25 - 21) and sets 5 (25 - 20).
					            	if(lastEvent == (cell - 21)){
					            		lastEvent = 0;
					            		lastEvent += (cell - 20);
					            	}else{
					            		lastEvent = 1;
					            	}
			            		}
				            	break;
			            		
			            	case 31:
			            		if(lastEvent > 0){
				            		if(lastEvent == 2){
				            			lastEvent = 3;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            		
			            	case 29:
			            		// Requires slot 5's x to be exactly 24. No flag is tested, so it
			            		// repeats on every such entry.
			            		if(spriteX[5] == 3 * 8){
			            			eventId = 35; 
			            			dialogId = 35;
			            			eventFlags[35] = 1;
			            			hp[5] = maxHp[5];
				                	splitHpDigits();
				                	{
				                		weiTasks[0] = 1;
			                			battleState = 2;
			                			dialogOpen=true;
			                			messages[0] = getCharacterName(1, unitCharacter[5]);
			                		}
			            		}
	    			        	
			            		break;
			            	case 39:
			            		if(lastEvent > 0){
				            		if(lastEvent == 8){
				            			// lastEvent stays at 8 whether or not this fires, which
				            			// also stops modeTimer from counting.
				            			if(!eventActive){	  
					            			battleState = 2;
					            			dialogOpen=true;
					            			eventFlags[44] = 1;
					            			eventId = 44;
					            			dialogId = 44;
					            			weiTasks[7] = 1;
					            			eventActive = true;
					            			 
					    					battleMode = 1;
					                		
					                		spawnUnits(1);
					        			     
					                		for(byte j = 1; j < 5; j ++){
							                	unitActive[j] = 0;
							                }
							                
				    				        spriteX[0] = 3 * 8; 		                	
				    			            spriteY[0] = 3 * 8; 
				    			            facing[0] = 3;
				    		                unitCharacter[0] = 2;
				    				        maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				    				        speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				    					    range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				    					    evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				    					    attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
				    					    defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
					            			unitActive[0] = 1;                		 
						            		lastMoveTime[0] = System.currentTimeMillis(); 
						            		
						            		messages[0] = getCharacterName(1, unitCharacter[5]);
					                	
						                	spriteX[5] = 48; 
						                	spriteY[5] = 15 * 8;
					                	
					                		success = 1;	
				            			}
	        		    			}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            	case 38:
			            		if(lastEvent > 0){
				            		if(lastEvent == 1){
				            			lastEvent = 2;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
					
			            	case 33:
			            		if(lastEvent > 0){
				            		if(lastEvent == 6){
				            			lastEvent = 7;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            		
			            	case 40:
			            		if(lastEvent > 0){
				            		if(lastEvent == 7){
				            			lastEvent = 8;
				            		}else{
				            			lastEvent = 1;
				            		}
			            		}
			            		break;
			            	
			            	default:	
			            		if(lastEvent > 0){
			            			lastEvent = 1;
			            		}
			            		break;
			            	}
                		}
                	}else{
            			battleState = 2;
            			battleMode = 2;
            			dialogOpen=true;
            			dialogId = 46;
            			eventId = 46;
            			eventFlags[46] = 1;  
            			weiTasks[8] = 1;
	                	spawnUnits(5);
                		
                		spriteX[0] = 9 * 8; spriteX[1] = 3 * 8; spriteX[2] = 6 * 8; spriteX[3] = 12 * 8; spriteX[4] = 15 * 8;
	                	spriteY[0] = 3 * 8; spriteY[1] = 9 * 8; spriteY[2] = 9 * 8; spriteY[3] = 9 * 8; spriteY[4] = 9 * 8;
	                	facing[0] = 1;facing[1] = 1;facing[2] = 1;facing[3] = 1;facing[4] = 1;
	                	unitCharacter[0] = 3;   	
	                	
	                	maxHp[0]=hp[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
    					speed[0]=speed[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
    					range[0]=range[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
    					evasion[0]=evasion[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
    					attack[0]=attack[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
    					defense[0]=defense[5]*(strengthTable[difficulty+1]+enemyStrength)/100;
	                	
	                	messages[0] = getCharacterName(1, unitCharacter[5]);
	                	
	                	spriteX[5] = 48; 
	                	spriteY[5] = 15 * 8;
	                	
                		success = 1;
                	}
                }  break;
            }      
            
        	
        	if(success == 0){
        		 
            	// 88 lets spawnUnits pick the spawn count itself.
            	spawnUnits(88);
               
                // A value of 0..9 below 3 gives a 30% chance.
                if((((random.nextInt() >>> 1) % 10) < 3)){
                	unitCharacter[1] = -2; hp[1] = 1; evasion[1] = 0; defense[1] = 0;
                }
          
            }else{
            	
            	// battleMode is not reset in this method, so an event that doesn't set it keeps
            	// the last value.
            	if(battleMode == 2){
            		for(byte j = 0; j < 5; j ++){
        				lastMoveTime[j] = System.currentTimeMillis(); 
        			}   
            	}
            	
            	// Every successful event starts slot 0 at full health, so maxHp[0] must be final
            	// before this line.
            	hp[0] = maxHp[0];
            }
            
            // A random walk: above 500 it moves down with 80% odds, otherwise up, by 0..9 each
            // time. For example, 505 becomes 496..505 four times in five.
            if(troops > 500){
            	if((((random.nextInt() >>> 1) % 10) < 8)){
                	troops -= ((random.nextInt() >>> 1) % 10);
                }else{
                	troops += ((random.nextInt() >>> 1) % 10);
                }
            }else{
            	if((((random.nextInt() >>> 1) % 10) < 8)){
                	troops += ((random.nextInt() >>> 1) % 10);
                }else{
                	troops -= ((random.nextInt() >>> 1) % 10);
                }
            }
            
            
            // The clamp comes after the step. For example, 52 minus 9 gives 43, which is raised to
            // 50.
            if(troops > 1000)troops = 1000; if(troops < 50)troops = 50;
         
    }

    /**
     * Draws a growing pair of arcs at the unit's aim point while arcActive is set. Each call adds 2 to
     * arcSteps, and the sweep is 30 degrees per attempt. Starting from 0, the arcs sweep 60, 120
     * and 180 degrees, and the third call clears arcActive. arcSteps is not reset here.
     */
    public void drawAttackIndicator(int unitIndex) {
        if(!arcActive[unitIndex]) {
            return;
        }
        arcSteps[unitIndex] += 2;

        // The outer arc's diameter is twice the range, centered on arcCenter. A range of 20 gives
        // a 40-pixel circle.
        int d = range[unitIndex] << 1; // *2

        // >>>1 clears the sign so % gives 0 or 1, which adds a one-pixel jitter to the arc size.
        int rand = (random.nextInt()>>>1) % 2;
        int rand2 = (random.nextInt()>>>1) % 2;

        int sweepPerStep = 30;

        // Each arc is white or red at even odds on every frame.
        if((random.nextInt()>>>1) % 10 < 5) {
            graphics.setColor(255, 255, 255);
        }else{
            graphics.setColor(255,0,0);
        }

        // Arc angles count counterclockwise from 3 o'clock. Facing 0 ends its sweep at 180, facing
        // 1 at 360 and facing 2 at 270, while facing 3 starts at 270 and grows from there.
        switch(facing[unitIndex]) {
            case 0: {
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - d / 2,
                        offsetY + arcCenter[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        180 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);

                if((random.nextInt()>>>1) % 10 < 5) {
                    graphics.setColor(255, 255, 255);
                }else{
                    graphics.setColor(255,0,0);
                }
                // The inner arc grows with arcSteps by a random 15 to 44 per attempt, capped at
                // the outer diameter. At arcSteps 2 it is 30 to 88, so with d 40 it ends up 30 to
                // 40.
                int s = arcSteps[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if (s > d) {
                    s = d;
                }
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - s / 2,
                        offsetY + arcCenter[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        180 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);
                break;
            }
            case 1: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - d / 2,
                        offsetY + arcCenter[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        360 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    graphics.setColor(255, 255, 255);
                }else{
                    graphics.setColor(255,0,0);
                }
                int s = arcSteps[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - s / 2,
                        offsetY + arcCenter[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        360 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);
                break;
            }
            case 2: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - d / 2,
                        offsetY + arcCenter[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        270 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    graphics.setColor(255, 255, 255);
                }else{
                    graphics.setColor(255,0,0);
                }
                int s = arcSteps[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - s / 2,
                        offsetY + arcCenter[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        270 - sweepPerStep * arcSteps[unitIndex], sweepPerStep * arcSteps[unitIndex]);
                break;
            }
            case 3: {
                int spare = (random.nextInt()>>>1) % 2; // value unused
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - d / 2,
                        offsetY + arcCenter[unitIndex][1] - d / 2,
                        d + rand, d + rand,
                        270, sweepPerStep * arcSteps[unitIndex]);
                if((random.nextInt()>>>1) % 10 < 5) {
                    graphics.setColor(255, 255, 255);
                }else{
                    graphics.setColor(255,0,0);
                }
                int s = arcSteps[unitIndex] * ((random.nextInt()>>>1) % 30 + 15);
                if(s > d) s = d;
                graphics.drawArc(offsetX + arcCenter[unitIndex][0] - s / 2,
                        offsetY + arcCenter[unitIndex][1] - s / 2,
                        s + rand2, s + rand2,
                        270, sweepPerStep * arcSteps[unitIndex]);
                break;
            }
        }
        if(arcSteps[unitIndex] > 5) {
            arcActive[unitIndex] = false;
        }
        return;
    }

    /**
     * With c 1, draws the object in draw slot i, where order[i] gives which of the six slots. With
     * c 2, draws only slot 5 in frame 4 of its facing. Sprites have five frames per facing: image
     * = base + facing * 5 + spriteFrame.
     */
    public void drawUnit(int c, int i) {
        switch(c) {
            case 1: {
                switch(order[i]) {
                    case 0: {
                        // While blinkCounters is positive, the sprite shows only on even counts,
                        // so it flashes, and it uses frame 4 of its facing (44 + facing * 5 equals
                        // 40 + facing * 5 + 4). Image 82 is overlaid when spriteFrame is 5.
                        if(blinkCounters[0][0] > 0) {
                            if((blinkCounters[0][0] % 2) == 0) {
                                graphics.drawImage(images[44 + facing[0] * 5],
                                        cameraX + spriteX[0], cameraY + spriteY[0],
                                        0);
                                if(spriteFrame[0] == 5) {
                                    graphics.drawImage(images[82],
                                            cameraX + spriteX[0], cameraY + spriteY[0],
                                            0);
                                }
                            }
                        } else {
                            graphics.drawImage(images[40 + facing[0] * 5 + spriteFrame[0]],
                                    cameraX + spriteX[0], cameraY + spriteY[0],
                                    0);
                        }
                        break;
                    }
                    case 5: {
                        // Drawn before the sprite so the sprite sits on top. The 24-pixel disc
                        // alternates white and blue on each healAnimCounter.
                        if(healing != 0) {
                            if((healAnimCounter%2) == 0) {
                                graphics.setColor(255, 255, 255);
                            }else{
                                graphics.setColor(0, 0, 255);
                            }
                            graphics.fillArc(offsetX + healPos[0], offsetY + healPos[1],
                                    24, 24,
                                    0, 360);
                        }
                        if(blinkCounters[0][5] > 0) {
                            if((blinkCounters[0][5] % 2) == 0) {
                                graphics.drawImage(images[facing[5] * 5 + 4],
                                        cameraX + spriteX[5], cameraY + spriteY[5],
                                        0);
                                if(spriteFrame[5] == 5) {
                                    graphics.drawImage(images[82],
                                            cameraX + spriteX[5], cameraY + spriteY[5],
                                            0);
                                }
                            }
                        } else {
                            graphics.drawImage(images[facing[5] * 5 + + spriteFrame[5]],
                                    cameraX + spriteX[5], cameraY + spriteY[5],
                                    0);
                        }
                        break;
                    }
                    default: {
                        // unitCharacter picks the look of the other slots. -1 and -2 are fixed
                        // images placed by offset instead of camera, -3 animates without blinking,
                        // 4 uses the image set at 20, and anything else uses the set at 40.
                        switch(unitCharacter[order[i]]) {
                            case -1: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        // Image 83 is used for stage 0 and 84 for stage 1. Other
                                        // stages draw nothing for this kind.
                                        switch(stage) {
                                            case 0: {
                                                graphics.drawImage(images[83],
                                                        offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                        0);
                                                break;
                                            }
                                            case 1: {
                                                graphics.drawImage(images[84],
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
                                            graphics.drawImage(images[83],
                                                    offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                    0);
                                            break;
                                        }
                                        case 1: {
                                            graphics.drawImage(images[84],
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
                                        graphics.drawImage(images[80],
                                                offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                                0);
                                    }
                                } else {
                                    graphics.drawImage(images[80],
                                            offsetX + spriteX[order[i]], offsetY + spriteY[order[i]],
                                            0);
                                }
                                break;
                            }
                            case -3: {
                                graphics.drawImage(images[20 + facing[order[i]] * 5 + + spriteFrame[order[i]]],
                                        cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                        0);
                                break;
                            }
                            case 4: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        graphics.drawImage(images[24 + facing[order[i]] * 5],
                                                cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                0);
                                        if(spriteFrame[order[i]] == 5) {
                                            graphics.drawImage(images[82],
                                                    cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                    0);
                                        }
                                    }
                                } else {
                                    graphics.drawImage(images[20 + facing[order[i]] * 5 + + spriteFrame[order[i]]],
                                            cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                            0);
                                }
                                break;
                            }
                            default: {
                                if(blinkCounters[0][order[i]] > 0) {
                                    if((blinkCounters[0][order[i]] % 2) == 0) {
                                        graphics.drawImage(images[44 + facing[order[i]] * 5],
                                                cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                0);
                                        if(spriteFrame[order[i]] == 5) {
                                            graphics.drawImage(images[82],
                                                    cameraX + spriteX[order[i]], cameraY + spriteY[order[i]],
                                                    0);
                                        }
                                    }
                                } else {
                                    graphics.drawImage(images[40 + facing[order[i]] * 5 + + spriteFrame[order[i]]],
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
                graphics.drawImage(images[facing[5] * 5 + 4],
                        cameraX + spriteX[5], cameraY + spriteY[5],
                        0);
                break;
            }
        }
        return;
    }

    /**
     * Splits hp[5] into hundreds, tens and ones in hpDigits, so 257 gives 2, 5, 7. Negative hp
     * gives 0, 0, 0. Above 999 the first slot exceeds 9: 1234 gives 12, 3, 4.
     */
    public void splitHpDigits() {
        if(0 <= hp[5]) {
            if(hp[5] > 99) {
                hpDigits[0] = hp[5] / 100;
            } else {
                hpDigits[0] = 0;
            }
            if(hp[5] > 9) {
                hpDigits[1] = (hp[5] - hpDigits[0] * 100) / 10;
            } else {
                hpDigits[1] = 0;
            }
            hpDigits[2] = hp[5] - hpDigits[0] * 100 - hpDigits[1] * 10;
        } else {
            hpDigits[0] = 0;
            hpDigits[1] = 0;
            hpDigits[2] = 0;
        }
        return;
    }

    /**
     * Reads the script for eventId from eventdata.dat, which holds the blocks back to back in id
     * order. Each block is read with readUTF. blockSizes[k] must equal the byte size of block k +
     * 1. For example, eventId 3 skips 3 + 54 = 57 bytes. Ids 1 to 48 have sizes to sum, and ids 0
     * or below read the first block. Any failure, including a larger id, is caught and leaves
     * dialogScript null.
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
        dialogScript = null;

        try {
            DataInputStream dataInputStream = new DataInputStream(

                    this.getClass().getResourceAsStream("/eventdata.dat"));
            offset = 0;
            for(i = 0; i < eventIndex; i++) {
                offset += blockSizes[i];
            }
            dataInputStream.skip(offset);

            dialogScript = dataInputStream.readUTF();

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
                // Opens a dialog only when none is open. Setting parsePending asks the next step 2 to
                // parse the first page.
                if(dialogState == 0) {
                    // currentEvent records which script is in dialogScript, so reopening the same
                    // dialog does not re-read the file. It starts at 1, so a first dialog with id
                    // 1 is not loaded here.
                    if(dialogId != currentEvent) {
                        currentEvent = dialogId;
                        loadEventData(dialogId);
                    }
                    drawStatus("", 2);
                    drawStatus("", 1);
                    parsePending = true;
                    dialogState = 1;
                }
                break;
            }
            case 1: {
                if(dialogState == 1) {
                    // The page counts as fully revealed only when the second line's counter has
                    // caught up. Otherwise this call skips the typewriter and shows the whole page
                    // at once.
                    if(revealedCounts[1] == lineLengths[1]) {
                        // This makes the next step 2 parse a new page, and the reveal counters
                        // return to zero for it.
                        parsePending = true;
                        revealedCounts[0] = 0;
                        revealedCounts[1] = 0;
                        lineLengths[0] = 0;
                        lineLengths[1] = 0;
                        // dialogEnded is set when the parser meets 'e'. The dialog closes only on
                        // the call after its last page is fully shown.
                        if(dialogEnded) {
                            battleState = 0;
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
                            dialogState = 0;
                            eventActive = false;
                            messages[0] = "";
                            messages[1] = "";
                            displayLines[0] = "";
                            displayLines[1] = "";
                            for(int i= 0; i < 6; i++) {
                                dialogMoves[i][0] = 0;
                                dialogMoves[i][1] = 0;
                            }

                            // eventId effects are applied once, when the dialog closes.
                            switch(eventId) {
                                case 12: { // PT + 50
                                    troops += 50;
                                    break;
                                }
                                case 15: { // PT + 100
                                    eventFlags[15] = 1;
                                    troops += 100;
                                    break;
                                }
                                case 17: { // PT + 200
                                    troops += 200;
                                    break;
                                }
                                case 21:
                                case 34:
                                case 47: {
                                    // Ranking reads troops before the clamp below. The
                                    // thresholds are strict: 901 and above gives 4, 701 to 900
                                    // gives 3, 501 to 700 gives 2, and anything else gives 1.
                                    // Stage 0 uses shuTasks slots 10 to 13, and stages 1 and 2 use
                                    // slots 9 to 12 of their arrays. Any other stage sets no flag.
                                    if(troops > 900) {
                                        battleResult = 4;
                                        switch(stage) {
                                            case 0: {
                                                shuTasks[13] = 1;
                                                break;
                                            }
                                            case 1: {
                                                wuTasks[12] = 1;
                                                break;
                                            }
                                            case 2: {
                                                weiTasks[12] = 1;
                                                break;
                                            }
                                        }
                                    } else if(troops > 700) {
                                        battleResult = 3;
                                        switch(stage) {
                                            case 0: {
                                                shuTasks[12] = 1;
                                                break;
                                            }
                                            case 1: {
                                                wuTasks[11] = 1;
                                                break;
                                            }
                                            case 2: {
                                                weiTasks[11] = 1;
                                                break;
                                            }
                                        }
                                    } else if(troops > 500) {
                                        battleResult = 2;
                                        switch(stage) {
                                            case 0: {
                                                shuTasks[11] = 1;
                                                break;
                                            }
                                            case 1: {
                                                wuTasks[10] = 1;
                                                break;
                                            }
                                            case 2: {
                                                weiTasks[10] = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        battleResult = 1;
                                        switch(stage) {
                                            case 0: {
                                                shuTasks[10] = 1;
                                                break;
                                            }
                                            case 1: {
                                                wuTasks[9] = 1;
                                                break;
                                            }
                                            case 2: {
                                                weiTasks[9] = 1;
                                                break;
                                            }
                                        }
                                    }
                                    nextState = 6;
                                    transition = -1;
                                    centerY = 0;
                                    drawStatus("", 2);
                                    drawStatus("", 1);

                                    // unitCharacter[5] selects a row of characterStats, so it must be
                                    // 0 to 9. Column 8 keeps the best single kill count and column
                                    // 9 the running total, capped at 9999.
                                    if(killCount > characterStats[unitCharacter[5]][8]) {
                                        characterStats[unitCharacter[5]][8] = killCount;
                                    }
                                    characterStats[unitCharacter[5]][9] += killCount;
                                    if(characterStats[unitCharacter[5]][9] > 9999) {
                                        characterStats[unitCharacter[5]][9] = 9999;
                                    }

                                    // Each table stays in descending order. The first slot whose
                                    // score is strictly lower takes the new entry, the entries
                                    // below shift down one and the fifth drops off, so ties stay
                                    // below older entries. Setting i to 5 ends the loop, so
                                    // unitActive are cleared only up to the insertion slot, and
                                    // all five are cleared only when nothing is inserted.
                                    for(int i = 0; i < 5; i++) {
                                        unitActive[i] = 0;

                                        if(killCount > highScores[0][i][1]) {
                                            for(int c = 4; c > i; c--) {
                                                highScores[0][c][1] = highScores[0][c - 1][1];
                                                highScores[0][c][0] = highScores[0][c - 1][0];
                                            }
                                            highScores[0][i][0] = unitCharacter[5];
                                            highScores[0][i][1] = killCount;
                                            i = 5;
                                        }
                                    }

                                    // Ranks this row's running total, after the 9999 cap, using
                                    // the same shift-and-insert as the kill table.
                                    for(int i = 0; i < 5; i++) {
                                        if(characterStats[unitCharacter[5]][9] > highScores[1][i][1]) {
                                            for(int c = 4; c > i; c--) {
                                                highScores[1][c][1] = highScores[1][c - 1][1];
                                                highScores[1][c][0] = highScores[1][c - 1][0];
                                            }
                                            highScores[1][i][0] = unitCharacter[5];
                                            highScores[1][i][1] = characterStats[unitCharacter[5]][9];
                                            i = 5;
                                        }
                                    }
                                    break;
                                }
                                case 28: { // PT - 600
                                    troops -= 600;
                                    break;
                                }
                                case 30:
                                case 32: {
                                    if(eventId == 30) {
                                        troops += 200;
                                    } else {
                                        troops += 100;
                                    }
                                    unitActive[0] = 0;
                                    battleMode = 0;
                                    break;
                                }
                                case 38: {
                                    battleMode = 0;
                                    break;
                                }
                                case 39: {
                                    troops -= 200;
                                    break;
                                }
                                case 42: {
                                    troops += 200;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            // Every closed dialog leaves troops within 50 to 10000, whatever
                            // event ran.
                            if(troops > 10000) troops = 10000;
                            if(troops < 50) troops = 50;
                        }
                    } else {
                        revealedCounts[0] = lineLengths[0];
                        revealedCounts[1] = lineLengths[1];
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
                int maxWidth = wideCharsPerLine * charWidth;
                String text = "";
                char[] chars = new char[maxCharsPerLine];
                byte messageIndex = 0;
                int hasBreak = 0;
                int restart = 0;

                // Parses the next page of script from dialogScript, starting at scriptPos, until
                // both display lines are filled or the page ends. The loop does not check length,
                // so every script must reach an 'e' or charAt runs past the end.
                if(parsePending) {
                    do {
                        switch(dialogScript.charAt(scriptPos + pos)) {
                            case 'e': {  // end of dialog

                                // An 'e' as the first character of a page means no text is left.
                                // restart then makes step 1 close the dialog at once instead of
                                // drawing an empty panel.
                                if(pos == 0) {
                                    restart = 1;
                                }

                                displayLines[lineIndex] = new String(chars);
                                lineLengths[lineIndex] = charCount;
                                charCount = 0;
                                chars = new char[maxCharsPerLine];
                                if(lineIndex == 0) {
                                    displayLines[lineIndex + 1] = new String(chars);
                                    lineLengths[(lineIndex + 1)] = charCount;
                                }
                                wrapped = false;
                                lineIndex = 2;
                                dialogEnded = true;
                                break;
                            }
                            case 'n': { // 换行
                                // wrapped means the last line ended by automatic wrapping. A
                                // newline right after it is dropped so it does not leave a blank
                                // line.
                                if(wrapped) {
                                    wrapped = false;
                                    break;
                                }
                                displayLines[lineIndex] = new String(chars);
                                lineLengths[lineIndex] = charCount;
                                charCount = 0;
                                lineIndex++;
                                chars = new char[maxCharsPerLine];
                                break;
                            }
                            case 'm': { //new Message
                                // wrapped is static and survives between pages. With lineIndex
                                // still 0, it can only have been set by a wrap that filled the
                                // previous page, so a page break right after it is dropped instead
                                // of producing an empty page.
                                if(wrapped && (lineIndex == 0)) {
                                    wrapped = false;
                                    break;
                                }

                                displayLines[lineIndex] = new String(chars);
                                lineLengths[lineIndex] = charCount;
                                charCount = 0;
                                chars = new char[maxCharsPerLine];
                                if(lineIndex == 0) {
                                    displayLines[(lineIndex + 1)] = new String(chars);
                                    lineLengths[(lineIndex + 1)] = charCount;
                                }
                                lineIndex = 2;
                                break;
                            }
                            // messageIndex starts at 0 for every page. The first '^' on a page
                            // inserts messages[0] and the second inserts messages[1], and messages
                            // holds only two entries. The inserted text wraps like plain text and
                            // must fit in the lines left on the page, because a wrap past the
                            // second line would write displayLines[2].
                            case '^': { // 插入下一条Message
                                i = 0;

                                for(; i < messages[messageIndex].length(); i++) {
                                    chars[charCount] = messages[messageIndex].charAt(i);
                                    charCount++;
                                    wrapped = false;
                                    text = new String(chars);
                                    text = text.substring(0, charCount);
                                    width = font.stringWidth(text);
                                    if((charCount != maxCharsPerLine) && (width < maxWidth)) {
                                        continue;
                                    }
                                    displayLines[lineIndex] = new String(chars);
                                    lineLengths[lineIndex] = charCount;
                                    charCount = 0;
                                    lineIndex++;
                                    wrapped = true;
                                    chars = new char[maxCharsPerLine];
                                }
                                messageIndex++;
                                break;
                            }
                            // Two-character code: this pos++ consumes the digit and the loop's
                            // pos++ steps past it.
                            case '$': { // 清除actionFlags
                                pos++;
                                switch(dialogScript.charAt(scriptPos + pos)) {
                                    case '0': {
                                        unitActive[0] = 0;
                                        break;
                                    }
                                    case '1': {
                                        unitActive[1] = 0;
                                        break;
                                    }
                                    case '2': {
                                        unitActive[2] = 0;
                                        break;
                                    }
                                    case '3': {
                                        unitActive[3] = 0;
                                        break;
                                    }
                                    case '4': {
                                        unitActive[4] = 0;
                                        break;
                                    }
                                    case '5': {
                                        unitActive[5] = 0;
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
                                switch(dialogScript.charAt(scriptPos + pos)) {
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
                                switch(dialogScript.charAt(scriptPos + pos)) {
                                    case '0': {
                                        dialogMoves[5][0] = 0;
                                        dialogMoves[5][1]++;
                                        break;
                                    }
                                    case '1': {
                                        dialogMoves[5][0] = 1;
                                        dialogMoves[5][1]++;
                                        break;
                                    }
                                    case '2': {
                                        dialogMoves[5][0] = 2;
                                        dialogMoves[5][1]++;
                                        break;
                                    }
                                    case '3': {
                                        dialogMoves[5][0] = 3;
                                        dialogMoves[5][1]++;
                                        break;
                                    }
                                    case '4': {
                                        dialogMoves[0][0] = 0;
                                        dialogMoves[0][1]++;
                                        break;
                                    }
                                    case '5': {
                                        dialogMoves[0][0] = 1;
                                        dialogMoves[0][1]++;
                                        break;
                                    }
                                    case '6': {
                                        dialogMoves[0][0] = 2;
                                        dialogMoves[0][1]++;
                                        break;
                                    }
                                    case '7': {
                                        dialogMoves[0][0] = 3;
                                        dialogMoves[0][1]++;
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
                                // never goes past lineLengths, so the padding is never shown.
                                chars[charCount] = dialogScript.charAt(scriptPos + pos);

                                charCount++;  //总数加1
                                wrapped = false;
                                text = new String(chars);
                                text = text.substring(0, charCount);
                                width = font.stringWidth(text);
                                // A line wraps when it holds maxCharsPerLine characters or its
                                // pixel width reaches wideCharsPerLine * charWidth. The character that
                                // crosses the width stays on the line. For example, with wideCharsPerLine
                                // 2 and charWidth 70 the limit is 140 pixels.
                                if((charCount == maxCharsPerLine) || (width >= maxWidth)) {
                                    displayLines[lineIndex] = new String(chars);
                                    lineLengths[lineIndex] = charCount;
                                    charCount = 0;
                                    lineIndex++;
                                    wrapped = true;
                                    chars = new char[maxCharsPerLine];
                                }
                                break;
                            }
                        }

                        pos++; //指针自加
                    } while(lineIndex != lineCount);

                    // scriptPos is the script position of the next page. It returns to 0 at
                    // dialog end so the next dialog reads its text from the start.
                    scriptPos += pos;
                    if(dialogEnded) {
                        scriptPos = 0;
                    }
                    // With parsePending cleared, later calls only reveal and draw this page until step 1
                    // asks for the next one.
                    parsePending = false;
                }
                if(restart != 0) {
                    runStep(1);
                    return;
                }
                // Typewriter reveal: one character per call, the first line before the second.
                // Step 1 compares revealedCounts[1] with lineLengths[1] to tell whether the page is
                // fully shown.
                if(dialogId == currentEvent) {
                    if(revealedCounts[0] < lineLengths[0]) {
                        revealedCounts[0]++;
                    } else if(revealedCounts[1] < lineLengths[1]) {
                        revealedCounts[1]++;
                    }
                    // The panel sits above y 158 and grows with the line height. With lineHeight
                    // 14 it starts at y 130 and is 38 high, and the text rows start at offsetY +
                    // 135 and offsetY + 151.
                    drawPanel(0, 158 - (lineHeight << 1),
                            168, (lineHeight << 1) + 10, true);

                    graphics.setColor(255, 255, 255);
                    graphics.setFont(font);

                    for(i = 0; i < lineCount; i++) {
                        graphics.drawString(displayLines[i].substring(0, revealedCounts[i]),
                                offsetX + 12, offsetY + 158 - (lineHeight << 1) +  5 + ((lineHeight + 2) * i),
                                Graphics.TOP|Graphics.LEFT);
                    }

                    if(hasBreak != 0) {
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(offsetX, offsetY, 168, 168);
                    }
                }
                break;
            }
        }
        return;
    }

   /**
    * The text is drawn four times at 1-pixel offsets in the outline color, then once in the fill
    * color. The fill must come last so it sits on top. When centered, x is an absolute position
    * and offsetX is not added.
    */
   public void drawOutlinedText(String text, int x, int y, int outlineR, int outlineG, int outlineB, int fillR, int fillG, int fillB, boolean centered) {
      this.graphics.setFont(font);
      this.graphics.setColor(outlineR, outlineG, outlineB);
      if (centered) {
         this.graphics.drawString(text, x, offsetY + y - 1, Graphics.TOP | Graphics.HCENTER);
         this.graphics.drawString(text, x, offsetY + y + 1, Graphics.TOP | Graphics.HCENTER);
         this.graphics.drawString(text, x - 1, offsetY + y, Graphics.TOP | Graphics.HCENTER);
         this.graphics.drawString(text, x + 1, offsetY + y, Graphics.TOP | Graphics.HCENTER);
         this.graphics.setColor(fillR, fillG, fillB);
         this.graphics.drawString(text, x, offsetY + y, Graphics.TOP | Graphics.HCENTER);
      } else {
         this.graphics.drawString(text, offsetX + x, offsetY + y - 1, 0);
         this.graphics.drawString(text, offsetX + x, offsetY + y + 1, 0);
         this.graphics.drawString(text, offsetX + x - 1, offsetY + y, 0);
         this.graphics.drawString(text, offsetX + x + 1, offsetY + y, 0);
         this.graphics.setColor(fillR, fillG, fillB);
         this.graphics.drawString(text, offsetX + x, offsetY + y, 0);
      }

   }

   /**
    * When kind is 0 the name depends on eventId and characterId is ignored. Any value not listed
    * returns an empty string.
    */
   public String getCharacterName(int kind, int characterId) {
      if (kind == 0) {
         switch(eventId) {
         case 16:
         case 17:
            return "张飞";
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 28:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 40:
         default:
            return "";
         case 26:
         case 27:
            return "黄盖";
         case 29:
         case 30:
            return "周瑜";
         case 31:
         case 32:
            return "陆逊";
         case 41:
         case 42:
            return "徐晃";
         }
      } else {
         switch(characterId) {
         case 0:
            return "关羽";
         case 1:
            return "张飞";
         case 2:
            return "刘备";
         case 3:
            return "周瑜";
         case 4:
            return "甘宁";
         case 5:
            return "孙权";
         case 6:
            return "张辽";
         case 7:
            return "徐晃";
         case 8:
            return "曹操";
         case 9:
            return "吕布";
         case 10:
            return "杂兵";
         default:
            return "";
         }
      }
   }

   /**
    * When centered, x is absolute, as in drawOutlinedText. The shadow is drawn first so the main
    * text covers it.
    */
   public void drawShadowedText(String text, int x, int y, int shadowDx, int shadowDy, int shadowR, int shadowG, int shadowB, int r, int g, int b, boolean centered) {
      this.graphics.setFont(font);
      this.graphics.setColor(shadowR, shadowG, shadowB);
      if (centered) {
         this.graphics.drawString(text, x + shadowDx, offsetY + y + shadowDy, Graphics.TOP | Graphics.HCENTER);
         this.graphics.setColor(r, g, b);
         this.graphics.drawString(text, x, offsetY + y, Graphics.TOP | Graphics.HCENTER);
      } else {
         this.graphics.drawString(text, offsetX + x + shadowDx, offsetY + y + shadowDy, 0);
         this.graphics.setColor(r, g, b);
         this.graphics.drawString(text, offsetX + x, offsetY + y, 0);
      }

   }

   public void setRgbColor(int baseColor, int deltaR, int deltaG, int deltaB) {
      // Each channel of baseColor plus its delta must stay within 0..255, or setColor throws.
      this.graphics.setColor((baseColor >> 16 & 255) + deltaR, (baseColor >> 8 & 255) + deltaG, (baseColor & 255) + deltaB);
   }

   public byte pickHintEvent() {
      // The unsigned shift keeps the value non-negative, so the result is 0..9. Levels 2, 3 and 4
      // each come up 1 time in 10. The other 7 in 10 scale with troops, from 5 at 300 or below
      // up to 9 above 900.
      switch((this.random.nextInt() >>> 1) % 10) {
      case 7:
         return 2;
      case 8:
         return 3;
      case 9:
         return 4;
      default:
         if (troops > 900) {
            return 9;
         } else if (troops > 700) {
            return 8;
         } else if (troops > 500) {
            return 7;
         } else {
            return (byte)(troops > 300 ? 6 : 5);
         }
      }
   }

   public void drawPanel(int x, int y, int width, int height, boolean filled) {
      // For example, height 50 gives bands of 6 rows and a remainder of 2. Band shades step by 30,
      // from 0 to 210, and the remainder is drawn at 240.
      int bandHeight = height >> 3;
      int remainder = height - (bandHeight << 3);
      if (filled) {
         int band = 0;

         // eight gradient bands, then the leftover rows in the brightest shade
         while(true) {
            if (band >= 8) {
               if (remainder > 0) {
                  // Every colorTable[0] entry must be 0 or 1. Otherwise 240 * entry exceeds 255
                  // and Graphics.setColor throws.
                  this.setRgbColor(0, 240 * colorTable[0][0], 240 * colorTable[0][1], 240 * colorTable[0][2]);
                  this.graphics.fillRect(offsetX + x, offsetY + y + (bandHeight << 3), width, remainder);
               }

               this.graphics.setColor(128, 80, 16);
               this.graphics.drawRect(offsetX + x + 1, offsetY + y + 1, width - 3, height - 3);
               this.graphics.setColor(240, 224, 176);
               this.graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
               break;
            }

            this.setRgbColor(0, band * 30 * colorTable[0][0], band * 30 * colorTable[0][1], band * 30 * colorTable[0][2]);
            this.graphics.fillRect(offsetX + x, offsetY + y + band * bandHeight, width, bandHeight);
            ++band;
         }
      } else {
         this.graphics.setColor(128, 80, 16);
         this.graphics.drawRect(offsetX + x + 1, offsetY + y + 1, width - 3, height - 3);
         this.graphics.setColor(240, 224, 176);
         this.graphics.drawRect(offsetX + x, offsetY + y, width - 1, height - 1);
      }

   }

   /**
    * The main menu's background: the whole 168 x 168 field as a filled panel, like the other
    * screens.
    */
   public void drawMenuBackground() {
      this.drawPanel(0, 0, 168, 168, true);
   }

   public void clearScreen() {
      // The whole display, including the area outside the play field, is cleared first. The clip
      // is then narrowed back to the 168 by 168 field at the offsets.
      this.graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      this.graphics.setColor(0, 0, 0);
      this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.graphics.setClip(offsetX, offsetY, 168, 168);
   }

   public void loadImages(int mode, int stageIndex) {
      try {
         int offset = 0;
         String resourcePrefix = "resource:///";
         String extension = ".dat";
         byte[] data;
         InputStream stream;
         int index;
         byte[] mapBuffer;
         switch(mode) {
         case 1:
            int[] heroSizes = new int[]{286, 285, 285, 334, 316, 295, 296, 291, 321, 321, 306, 305, 301, 326, 330, 302, 305, 301, 326, 330};
            int[] enemySizes = new int[]{310, 318, 301, 365, 325, 319, 320, 301, 356, 329, 297, 302, 319, 376, 310, 296, 298, 322, 374, 309};
            int[] numberSizes = new int[]{120, 113, 138, 132, 128, 139, 128, 129, 130, 128};
            int[] fireSizes = new int[]{305};
            this.loadSprites(images, "nums" + extension, numberSizes, 1285, 60, 10, false, "GNUM", 17);
            // Image slots used here: heroes 0..19, first enemy set 20..39, second enemy set
            // 40..59, digits 60..69, stage background 70, tiles 71..85, fire 88 and 89, and the
            // title 90.
            switch(heroGroup) {
            case 0:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "GHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "GENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "GFIRE", 20);
               break;
            case 2:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "BHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "BENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "BFIRE", 20);
               break;
            case 3:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, true, "PHERO", 32);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, true, "PENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, true, "PFIRE", 20);
               break;
            default:
               this.loadSprites(images, "hero" + extension, heroSizes, 6162, 0, 20, false, "", 0);
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 20, 20, false, "", 0);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 88, 1, false, "", 0);
            }

            switch(stage) {
            case 0:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, true, "GENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, true, "GFIRE", 20);
               break;
            case 1:
            default:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, false, "", 0);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, false, "", 0);
               break;
            case 2:
               this.loadSprites(images, "enemy" + extension, enemySizes, 6447, 40, 20, true, "BENEMY", 35);
               this.loadSprites(images, "fire" + extension, fireSizes, 305, 89, 1, true, "BFIRE", 20);
            }

            // 6317 is exactly the sum of stageSizes. If an entry changes, this buffer length must
            // change with it.
            byte[] buffer = new byte[6317];
            int bufferOffset = 0;
            int[] stageSizes = new int[]{382, 703, 767, 340, 334, 252, 187, 273, 339, 287, 339, 298, 260, 251, 320, 263, 383, 339};
            InputStream stageStream = this.getClass().getResourceAsStream("/stagedata" + extension);
            stageStream.read(buffer);
            stageStream.close();
            // the first three entries are alternative stage backgrounds; only the selected one is decoded
            switch(stageIndex) {
            case 0:
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[0]);
               bufferOffset += stageSizes[0] + stageSizes[1] + stageSizes[2];
               break;
            case 1:
               bufferOffset += stageSizes[0];
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[1]);
               bufferOffset += stageSizes[1] + stageSizes[2];
               break;
            case 2:
               bufferOffset += stageSizes[0] + stageSizes[1];
               images[70] = Image.createImage(buffer, bufferOffset, stageSizes[2]);
               bufferOffset += stageSizes[2];
            }

            // Tiles begin after all three backgrounds, at 382 + 703 + 767 = 1852. Only a
            // stageIndex of 0..2 moves bufferOffset there.
            for(int tile = 0; tile < 15; ++tile) {
               images[71 + tile] = Image.createImage(buffer, bufferOffset, stageSizes[3 + tile]);
               bufferOffset += stageSizes[3 + tile];
            }

            data = null;
            int[] titleSizes = new int[]{2440, 538, 545, 568, 528};
            // 4619 is the sum of the five title sizes, 2440 + 538 + 545 + 568 + 528.
            buffer = new byte[4619];
            // Starting at 2440 skips the first packed title image, so titleSizes[index + 1] is the
            // size of the index-th candidate.
            bufferOffset = 2440;
            stream = this.getClass().getResourceAsStream("/titles" + extension);

            for(index = 0; index < unitCharacter[5] / 3; ++index) {
               bufferOffset += titleSizes[index + 1];
            }

            stream.read(buffer);
            stream.close();
            // The title image is picked by unitCharacter[5] / 3, which must be 0..3, so
            // unitCharacter[5] must be 0..11. For example, 7 / 3 = 2 gives offset 2440 + 538 +
            // 545 = 3523 and length titleSizes[3] = 568. A larger value throws, and the outer
            // catch only prints the error.
            images[90] = Image.createImage(buffer, bufferOffset, titleSizes[unitCharacter[5] / 3 + 1]);
            index = 0;
            mapBuffer = null;
            this.cursorImage = Image.createImage("/d.png");
            this.leftArrowImage = Image.createImage("/dd.png");
            this.rightArrowImage = Image.createImage("/ee.png");
            mapData = new byte[2401];
            roomFlags = new byte[49];
            cellMask = new byte[49];
            edgeMask = new byte[49];

            for(int cell = 0; cell < 49; ++cell) {
               edgeMask[cell] = 1;
               cellMask[cell] = 1;
               roomFlags[cell] = 1;
            }

            mapBuffer = new byte[2401];
            stream = this.getClass().getResourceAsStream("/map" + String.valueOf(stageIndex) + extension);
            stream.skip(0L);
            stream.read(mapBuffer);
            stream.close();
            mapData = mapBuffer;
            mapBuffer = null;
            break;
         default:
            int[] titleImageSizes = new int[]{2440, 538, 545, 568, 528};
            data = new byte[4619];
            stream = this.getClass().getResourceAsStream("/titles" + extension);
            stream.skip(offset);
            stream.read(data);
            stream.close();

            // This mode writes the title images into slots 0..4, which are the same slots hero
            // sprites use in mode 1.
            for(index = 0; index < 5; ++index) {
               images[index] = Image.createImage(data, offset, titleImageSizes[index]);
               offset += titleImageSizes[index];
            }

            this.cursorImage = Image.createImage("/d.png");
            this.leftArrowImage = Image.createImage("/dd.png");
            this.rightArrowImage = Image.createImage("/ee.png");
         }

         data = null;
         // The large read buffers are dropped above, so this collection can reclaim them before
         // play starts.
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Any failure is silently ignored. Target slots that were not reached keep their previous
    * images.
    */
   private final void loadSprites(Image[] targets, String fileName, int[] sizes, int totalSize, int firstIndex, int count, boolean usePalette, String paletteName, int paletteSize) {
      try {
         int offset = 0;
         byte[] data = new byte[totalSize];
         InputStream stream = this.getClass().getResourceAsStream("/" + fileName);
         stream.read(data);
         byte[] palette;
         if (usePalette) {
            palette = new byte[paletteSize];
            InputStream paletteStream = this.getClass().getResourceAsStream("/PLT" + paletteName);
            paletteStream.read(palette);
            // overwrite the palette chunk of every packed image, starting at byte 41 of each
            int paletteOffset = 41;

            // Each packed image's palette begins 41 bytes into that image. The stride is that
            // image's own size, so sizes must list images in file order.
            for(int sprite = 0; sprite < count; ++sprite) {
               System.arraycopy(palette, 0, data, paletteOffset, palette.length);
               paletteOffset += sizes[sprite];
            }

            offset = 0;
            paletteStream.close();
            palette = null;
         }

         // totalSize must equal the sum of sizes; for example, hero sizes add up to 6162 and
         // number sizes to 1285. Slots firstIndex..firstIndex + count - 1 are replaced.
         for(int sprite = 0; sprite < count; ++sprite) {
            targets[firstIndex + sprite] = Image.createImage(data, offset, sizes[sprite]);
            offset += sizes[sprite];
         }

         stream.close();
         palette = null;
         data = null;
         System.gc();
      } catch (Exception e) {
      }

   }

   public void saveState(int slot) {
      if (this.recordStore == null) {
         try {
            this.recordStore = RecordStore.openRecordStore("Digital Zero_san594.rms", true);
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         // slot must be 0..9. Columns 8 and 9 are not set here, so they keep whatever was loaded
         // or saved before.
         characterStats[slot][0] = heroLevel;
         characterStats[slot][1] = maxHp[5];
         characterStats[slot][2] = baseDefense[5];
         characterStats[slot][3] = evasion[5];
         characterStats[slot][4] = speed[5];
         characterStats[slot][5] = attack[5];
         characterStats[slot][6] = range[5];
         characterStats[slot][7] = maxRecoverPoints;
         characterStats[slot][10] = experience;

         // The record layout must match loadRecordStore exactly. For each of 10 characters it holds
         // one flag byte, then four ints for ranks 0..4 only, then 11 ints. After that come 14
         // record bytes, with the first 13 each followed by two flag bytes. That is 10 + 80 + 440 +
         // 14 + 26 = 570 bytes.
         for(byte character = 0; character < 10; ++character) {
            out.writeByte(characterUnlocked[character]);
            if (character < 5) {
               for(byte entry = 0; entry < 2; ++entry) {
                  for(byte table = 0; table < 2; ++table) {
                     out.writeInt(highScores[table][character][entry]);
                  }
               }
            }

            for(byte column = 0; column < 11; ++column) {
               out.writeInt(characterStats[character][column]);
            }
         }

         // Each live array is copied into its saved counterpart before writing, so the saved
         // arrays match what is stored.
         for(byte flag = 0; flag < 14; ++flag) {
            shuRecord[flag] = shuTasks[flag];
            out.writeByte(shuRecord[flag]);
            if (flag < 13) {
               wuRecord[flag] = wuTasks[flag];
               weiRecord[flag] = weiTasks[flag];
               out.writeByte(wuRecord[flag]);
               out.writeByte(weiRecord[flag]);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      byte[] bytes = buffer.toByteArray();

      try {
         // Record 1 is the one loadRecordStore adds on first run, so this overwrites it instead of
         // adding more records.
         this.recordStore.setRecord(1, bytes, 0, bytes.length);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
      }

      // The store is closed after every save. Clearing the field makes the next save reopen it.
      this.recordStore = null;
      paused = true;
   }

   public void loadRecordStore() {
      try {
         this.recordStore = RecordStore.openRecordStore("Digital Zero_san594.rms", true);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      if (this.recordStore != null) {
         try {
            if (this.recordStore.getNumRecords() == 0) {
               // first run: create the empty record that saveState later overwrites
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               new DataOutputStream(buffer);
               byte[] bytes = buffer.toByteArray();
               this.recordStore.addRecord(bytes, 0, bytes.length);
            } else {
               // The newest record id is one less than the next id to be handed out. With the
               // single record added on first run, this is 1.
               int recordId = this.recordStore.getNextRecordID();
               if (recordId > 0) {
                  --recordId;
               }

               byte[] record = this.recordStore.getRecord(recordId);
               // RecordStore.getRecord returns null for a record with no data, such as the empty
               // first-run record. In that case the defaults stay in place.
               if (record != null) {
                  ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                  DataInputStream in = new DataInputStream(buffer);

                  for(byte character = 0; character < 10; ++character) {
                     characterUnlocked[character] = in.readByte();
                     if (character < 5) {
                        for(byte entry = 0; entry < 2; ++entry) {
                           for(byte table = 0; table < 2; ++table) {
                              highScores[table][character][entry] = in.readInt();
                           }
                        }
                     }

                     for(byte column = 0; column < 11; ++column) {
                        characterStats[character][column] = in.readInt();
                     }
                  }

                  // If the record is shorter than the layout, the read throws partway through.
                  // Fields read before that point keep their new values.
                  for(byte flag = 0; flag < 14; ++flag) {
                     shuRecord[flag] = in.readByte();
                     if (flag < 13) {
                        wuRecord[flag] = in.readByte();
                        weiRecord[flag] = in.readByte();
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         System.gc();
      }
   }

   /**
    * Sound 1 starts the fight player and 2 the effect player. Other values, and any playback
    * error, do nothing.
    */
   public void playSound(int sound) {
      if (soundEnabled) {
         try {
            if (sound == 1) {
               SplashCanvas.fightPlayer.start();
            } else if (sound == 2) {
               SplashCanvas.effectPlayer.start();
            }
         } catch (Exception e) {
         }
      }

   }

   protected void hideNotify() {
      this.pressKeyHintShown = true;
      this.checkAutoExit();
   }

   public void drawPressKeyHint() {
      this.graphics.setColor(255, 255, 0);
      this.graphics.setFont(font);
      // Raising y by half the font height centers the text vertically on centerY. The offsets
      // are not applied.
      this.graphics.drawString("按 5 键继续", centerX, centerY - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
   }
}
