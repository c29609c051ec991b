import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements CommandListener, Runnable {
	private san594 host;
	private Thread gameThread = null;
	private SplashCanvas settings;
	private Display display = null;
	public static Exception lastError;
	public static Command exitCommand;
	public static Command backCommand;
	Random random = new Random();
	private Image buffer = null;
	private Graphics graphics = null;
	static Image[] images = new Image[91];
	static byte imageSlots = 5;

	private int keyFlags;

	public static int direction;
	static boolean backPressed = false;
	static boolean backRequested = false;
	static int maxCharsPerLine;
	static int fontScale;
	static byte offsetX = 0;
	static byte offsetY = 0;
	static byte centerX = 0;
	static byte cursorY = 0;
	static byte cameraX = 0;
	static byte cameraY = 0;
	static int arrowSpace;
	static int lineHeight;
	static byte focusIndex = 0;
	static byte cursorIndex;
	static boolean soundEnabled = true;
	static byte creditPage = 0;
	static byte pageIndex = 0;
	static byte[][] colorTable = new byte[2][3];
	static int[] revealedCounts = new int[2];
	static int[] lineLengths = new int[2];
	static int[] bonusTable = new int[9];
	static byte bonusIndex;
	static byte bonusBase;
	static byte battleResult;
	static byte heroGroup = 0;
	static byte eventId = 0;
	static byte[] unlockFlags = new byte[60];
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
	static int[] maxHp = new int[6];
	static int[] attack = new int[6];
	static int[] defense = new int[6];
	static int[] baseDefense = new int[6];
	static int[] counters = new int[6];
	static byte[] recoverTimer = new byte[6];
	static byte[] flags = new byte[6];
	static byte cardId = 111;
	static byte blinkPhase = 0;
	static long[] lastMoveTime = new long[5];
	static int fireChance;
	static byte frameCounter = 0;
	static byte autoMode = 0;
	static byte[] order = new byte[6];
	static int fieldX;
	static int fieldY;
	static byte bonusCounter;
	static int bonus;
	static byte attacking;
	static byte[] buttonState = new byte[2];
	static int elapsedTime;
	static byte currentState;
	static byte endTimer;
	static byte levelCount;
	static byte blockInput = 0;
	static byte col;
	static byte row;

	static byte stage;
	static byte[] cellMask = null;
	static byte[] dataBlockAlt = null;
	static int boundaryLimit = 168;
	static int gridOffset;
	static int lastTile;
	static boolean anyMoving;
	static byte battleMode;
	static int killCount;
	static int[] counters2 = new int[3];
	static boolean paused = false;
	static byte[] achieved = new byte[14];
	static byte[] achievedFlagsB = new byte[13];
	static byte[] achievedFlagsC = new byte[13];
	static byte[] bonusFlags = new byte[14];
	static byte[] achievedFlagsA = new byte[13];
	static byte[] achievedFlagsD = new byte[13];
	static byte autoExitFlag;
	static byte animFrame;
	static byte[] mapData = null;
	static byte[] gridTiles = new byte[49];
	static boolean[] dirty = new boolean[6];
	static int[][] aimPoints = new int[6][2];
	static int[] attempts = new int[6];
	int[] attackMin = new int[2];
	int[] attackMax = new int[2];
	int[] attackEnd = new int[2];
	int[] bottomRightCorner = new int[2];
	static int activeIndex;

	static int[][][] highScores = new int[2][5][2];
	static int[][] levelTable = new int[10][11];
	static byte[] levelFlags = new byte[10];
	public RecordStore recordStore = null;
	static String message = null;
	static Font font = null;
	static byte[][] floatingText = new byte[6][2];
	static byte modeTimer;
	static byte lastEvent = 0;
	static int elapsedTicks;
	static boolean muted;
	static boolean finished;
	static boolean dialogEnded;
	static String playerName;
	static String[] messages = { "", "" };
	static String[] displayLines = { "", "" };
	static byte difficulty;

	static byte dialogId;
	static byte currentEvent = 1;
	static boolean dialogOpen;
	static boolean bonusTaken;
	static String messageA = null;
	static String messageB = null;
	int exitCounter = 0;
	Image backgroundImage = null;
	Image dialogBorderImage = null;
	Image effectImage = null;
	int iconIndex = 0;
	Image overlayImage = null;

	boolean exitRequested = false;
	static long startTime;
	int visibleItems = 0;

	public GameCanvas(Display display, san594 host) {
		this.display = display;
		this.host = host;
		this.buffer = Image.createImage(getWidth(), getHeight());
		this.graphics = buffer.getGraphics();
		// The line height of this large font sizes every text row and the count of visible list
		// items.
		this.font = Font.getFont(0, 0, Font.SIZE_LARGE);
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
		cursorY += getHeight() / 2;

		// center the 168x168 play field, leaving 16 pixels for the status bar
		offsetX += getWidth() - 168 >> 1;
		offsetY += getHeight() - 168 - 16 >> 1;
		// With a 176x208 screen the field sits at 4,12, so both camera values come out as 0.
		cameraX += offsetX - 4;
		cameraY += offsetY - 12;
		// One wide glyph plus a pixel; with a 15-pixel glyph this is 16, giving fontScale 162/16-1
		// = 9 and maxCharsPerLine 162/8 = 20 half-width characters.
		arrowSpace = font.stringWidth("激") + 1;
		fontScale = 162 / arrowSpace - 1;
		maxCharsPerLine = 162 / (arrowSpace / 2);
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
		// Commands only set flags for the game thread, and are dropped while blockInput is
		// nonzero.
		if (blockInput == 0) {
			if (command == exitCommand) {
				backPressed = true;
			}
			if (command == backCommand) {
				backRequested = true;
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
		// autoExitFlag 0.
		if ((blockInput == 0) && (currentState == 1)) {
			if (autoExitFlag == 0) {
				backPressed = true;
			}
		}
	}
}
