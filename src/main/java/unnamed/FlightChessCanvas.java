/*
 * Runs a flight-chess game on a MIDP full-screen Canvas, with a background thread started in the
 * constructor that loops at a fixed interval: advance loading, apply a pending screen change, tick
 * the current screen, then handle the queued key and repaint. One integer, screenState, selects
 * what paint draws and how handleKeyPress reacts. setScreen writes both screenState and nextState,
 * and applyPendingState then loads whatever the new screen needs on a later pass. Entering screen
 * 5 drives advanceLoading one step per pass to build the FlightChessScene; after that, game frames
 * and keys go to the scene. Options, items and achievement progress are written as fixed-order
 * byte streams under "gameOption", "gameItem" and "gameACV", so each reader must match its writer
 * field for field.
 */
package unnamed;

import com.X;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 飞行棋游戏主Canvas
public class FlightChessCanvas extends Canvas implements Runnable {
	/**
	 * Milliseconds each loop pass aims to take; the constructor sets 100, so the loop targets ten
	 * passes a second.
	 */
	private long frameInterval;
	/**
	 * Layout width used by every drawing routine; the constructor fixes it at 320 rather than
	 * asking the display.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Last raw code from keyPressed; 268435455 is used as the "no key" value.
	 */
	public int lastKey;
	public int pressedKey;

	/**
	 * Loop condition for run; set by exitGame so the thread leaves its loop.
	 */
	private boolean stopped;
	public static Thread gameThread;

	Image pendingImage;

	Image mainBgImage;
	/**
	 * Current screen id that paint and handleKeyPress switch on. Values used here are 1 main menu,
	 * 2 plane settings, 3 about, 4 help, 5 game, 9 achievements, 19 in-game menu, 20
	 * return-to-menu confirm, 66/67 purchase dialogs, 71/72 more-games pages, 78/89 exit confirms,
	 * 90 sound prompt, 91 pause and 95 ranking. It also includes 100, the splash.
	 */
	public static int screenState;
	/**
	 * Screen whose setup applyPendingState still has to run; a negative value means nothing is
	 * pending, and it is reset to -1 once applied.
	 */
	public int nextState;
	/**
	 * Reset to 0 on each screen change; on screens 1 and 2 it counts 0..7 and wraps through the
	 * mask with 7.
	 */
	public int stateTick;
	public int actionTick;
	/**
	 * Incremented on every tickState call and set back to 0 if it ever wraps negative.
	 */
	public static long frameCounter;
	/**
	 * Cursor of the in-game menu, 0..5; it is also the base of the gameMenuSprite animation index.
	 */
	public int menuIndex;
	/**
	 * Chosen plane, 0..3; persisted in gameOptions[1] and also used in the settings sprite
	 * animation index.
	 */
	public byte roleIndex;
	/**
	 * Opponent setting, 0..2; the scene receives enemyIndex + 1.
	 */
	public byte enemyIndex;
	/**
	 * Difficulty, 0..2, persisted in gameOptions[3].
	 */
	public byte difficultyLevel;
	/**
	 * Alliance switch, persisted in gameOptions[4] as 1 or 0.
	 */
	public boolean allied;
	public int charWidth;
	public int tickLimit;
	/**
	 * The loop applies screen changes and runs tickState only while this is negative. It starts at
	 * 0 and answering the sound prompt sets it to -100, so before that only key handling and
	 * repaint happen.
	 */
	public int transitionCountdown;
	public static byte flagByte;
	public int timeLimit;
	/**
	 * Starts true and turns false once the second purchase is counted; it decides whether
	 * confirming a result dialog on screen 66 reopens the fee text or closes all dialogs.
	 */
	public static boolean canRetry;
	/**
	 * Number of confirmed purchases, saved with the items; reaching 2 grants the item bonus and
	 * changes the fee text.
	 */
	public static byte purchaseCount;
	public static byte purchaseTotal;
	public static boolean pendingPrompt;
	public static String sharedText;
	/**
	 * Fee explanation dialog built by showFeeInfo and pushed on dialogStack.
	 */
	public MenuDialog feeDialog;
	/**
	 * Result dialog built by showPayDialog, in mode 2.
	 */
	public MenuDialog smsDialog;
	/**
	 * While set and its state is not 4, it takes over both painting and keys; the first key after
	 * it reaches state 4 discards it.
	 */
	public BrowserPage subScreen;
	/**
	 * Created at loading step 2 and set back to null on every exit from a game; many screens
	 * assume it is non-null while a game exists.
	 */
	public FlightChessScene gameScene;
	public ImageBank effectLayer;
	/**
	 * Holds progress, levels, done and hitFlags arrays of 12, 12, 12 and 3 entries, created by
	 * loadIcons and written by saveAchievements.
	 */
	public AchievementState achievements;
	/**
	 * Graphics of the paint call in progress.
	 */
	public static Graphics currentGraphics;
	private boolean ready;

	/**
	 * Screen restored when the pause screen 91 is dismissed.
	 */
	private int returnState;
	private int pendingDelay;
	/**
	 * Selects the one-line or the two-line layout of screen 71.
	 */
	public static byte pageIndex = 0;
	public static String gameMessage = "";
	boolean visible;
	public int helpScroll;
	public int buttonState;
	/**
	 * Shared medium system font set in the static block; wrapText, findLineBreak and most layout
	 * measure with it, so it must exist before the constructor runs.
	 */
	public static Font font;
	/**
	 * Y of the soft-key row, set from the font height in loadSettings.
	 */
	public static int softkeyY;
	/**
	 * Only the length of this array (6) and the width of its first entry are used, for cursor
	 * wrapping and menu layout; the fallback menu draws menuLabels instead.
	 */
	private final String[] gameMenuItems = { "继续游戏", "设置声音:", "成就", "游戏帮助", "回主菜单", "退出游戏" };

	/**
	 * Labels drawn by the fallback in-game menu; entry 1 gets an on or off suffix from
	 * gameOptions[0].
	 */
	private String[] menuLabels = { "继续游戏", "声音：", "游戏帮助", "成就榜单", "回主菜单", "退出游戏" };

	private final String[] settingsMenuItems = { "选择角色", "敌人数量", "选择难度", "游戏教学" };

	/**
	 * Main-menu cursor; 0..5, or 0..6 when Assets.simpleLayout is set.
	 */
	private int menuSelection;

	/**
	 * Only the length (7) is read, as the main-menu cursor bound.
	 */
	private String[] startMenuItems = { "开始游戏", "音乐设置", "成就榜单", "游戏帮助", "游戏关于", "更多游戏", "退出游戏" };

	private String[] startMenuItemsShort = { "开始游戏", "音乐", "游戏帮助", "成就榜单", "游戏关于", "更多游戏", "退出游戏" };

	final String[] yesNoLabels = { "否", "是" };

	/**
	 * Icon file stems loaded into iconImages in this order; drawCornerIcons takes 1-based indexes
	 * into it, so 1 is "ok", 4 is "back" and 6 is "play", with 0 meaning no icon.
	 */
	final String[] iconNames = { "ok", "shop", "igm", "back", "round", "play" };
	Image backgroundImage;
	/**
	 * Main-menu sprite whose animation index follows menuSelection and the sound setting.
	 */
	SpriteAnimator mainSprite;
	/**
	 * Five animators: entry 0 is the settings cursor from select.png and s0.crd, and entries 1..4
	 * are built from entry 0 plus s1..s4.crd to show the four settings.
	 */
	SpriteAnimator[] menuSprites;
	/**
	 * In-game menu sprite loaded at loading step 14; null means the fallback text menu is drawn.
	 */
	SpriteAnimator gameMenuSprite;
	/**
	 * Images named by iconNames, loaded once in loadIcons.
	 */
	public Image[] iconImages;
	public int frameLeft = 1000;

	public int fpsTarget;
	public int fpsDefault = 60;
	/**
	 * When true, queueKey drops key presses and pointerPressed returns before setting a key.
	 */
	public boolean paused;
	/**
	 * Asset folder picked by loadSettings and prefixed to image, sprite and MIDI paths; it stays
	 * empty if no candidate folder holds m.png.
	 */
	public String resourceRoot = "";

	public static boolean checkFlag = false;
	/**
	 * Five persisted bytes: [0] sound on (1) or off (0), [1] plane, [2] opponents, [3] difficulty,
	 * [4] alliance.
	 */
	public static byte[] gameOptions = new byte[5];
	/**
	 * Four item counts saved under "gameItem"; without a save each count is raised to 99, and the
	 * second purchase adds 50 to each.
	 */
	public int[] itemCounts = new int[4];
	/**
	 * Dialogs shown on screens 66 and 67, painted in order so the last one is on top; only the
	 * last one receives keys.
	 */
	public static Vector dialogStack;
	/**
	 * Current music player; each place that turns sound off stops it, releases it and sets it to
	 * null so a later check can create a new one.
	 */
	public SoundPlayer midiPlayer;
	/**
	 * Set when the sound prompt is answered; several restart paths only start music once it is
	 * true.
	 */
	public boolean musicReady;
	public static final byte[] keyMapA = { 1, 6, 2, 5, 20, 21, 22 };
	public static final byte[] keyMapB = { -1, -2, -3, -4, -5, -7, -6 };
	public static int gridOffsetX = 49;
	public static int gridOffsetY = 41;
	static String[] wrappedLines;
	/**
	 * Width of one CJK glyph in the shared font, used as column offsets on the ranking screen.
	 */
	public static final int cjkCharWidth;
	/**
	 * Vertical scroll of the ranking rows; it stays at or below 0 and moves in steps of one line
	 * height (font height + 2).
	 */
	private int rankScroll = 0;
	private int pendingTick = 0;

	String messageText;

	/**
	 * Recomputed at the start of each paint from the font height.
	 */
	public static int statusBarY;
	public int fontHeight;
	/**
	 * True from the first to the last loading step; paint shows the loading screen and tickState
	 * is skipped while it is set.
	 */
	public static boolean loading = false;
	/**
	 * paint clears it while the game scene draws and sets it again afterwards; the loop only
	 * requests a repaint while it is true.
	 */
	public static boolean repaintEnabled = true;
	String[] tutorialPages;
	MenuDialog helpDialog;

	String[] cachedLines;
	private int initialLevel = 1;

	private int timeBudget = 15;
	/**
	 * Screen that help, achievements and the exit confirm go back to: 1 when opened from the main
	 * menu, 5 when opened in game.
	 */
	public int returnScreen;
	/**
	 * Set back to 80 each time a player is created.
	 */
	public static byte musicVolume = 80;
	/**
	 * Selected settings row, 1..4 for plane, opponents, difficulty and alliance; it wraps at both
	 * ends.
	 */
	public static int optionCursor = 1;
	int menuX = 0;
	int menuY = 0;

	/**
	 * Key waiting for handleKeyPress, with -1000 meaning none. It is cleared after handling, on
	 * key release and on pointer release; when it is not cleared the same key is handled again on
	 * every loop pass.
	 */
	public int pendingKey = -1000;
	private Image[] loadingFrames = new Image[5];
	private int loadingSteps = 8;
	/**
	 * Step counter of advanceLoading, 1..15, and back to 0 after the last step; the loading screen
	 * positions its image by it.
	 */
	private int loadingTick = 0;
	/**
	 * Loaded on the first loading paint and kept.
	 */
	private Image loadingImage = null;
	/**
	 * True once loading has finished; while false on screen 5, every loop pass runs another
	 * loading step. It is cleared whenever the scene is discarded.
	 */
	private boolean gameReady = false;

	private int loadingDelay = 3000;
	/**
	 * Loaded lazily by paintExitLogo; nulled when the game resumes from the in-game menu.
	 */
	private Image exitLogoImage = null;
	/**
	 * Images of the sound prompt, loaded from logoRoot on its first paint and dropped when the
	 * main menu is set up.
	 */
	private Image upperBannerImage, lowerBannerImage, yesNoImage;
	/**
	 * Holds the text of the last caught exception, and is also reused as the buffer for the fee
	 * text in showFeeInfo.
	 */
	private String errorText = "";

	int canvasWidth;

	/**
	 * Scrollable about text, created when screen 3 is set up.
	 */
	private MenuDialog aboutDialog;
	String gotoUrl;

	String shareText = "";

	/**
	 * Vertical offset applied to the frame of the fallback in-game menu.
	 */
	int menuScrollY;
	private final String[][] roleNames = { { "飞艇", "直升机", "战斗机", "飞碟" }, { "二人激战", "三人激战", "四人激战" }, { "菜鸟级别", "勇士级别", "骨灰级别" }, { "联盟", "不联盟" } };
	/**
	 * Anchor of the settings sprites; paintRoleMenu recomputes it each paint.
	 */
	int menuCenterX;
	int menuCenterY;
	int selectedPlane = -1;
	int itemSpacing;
	private int[] menuIndexMap = { 0, 1, 3, 4, 5, 6, 7 };
	private int[][] planePositions = { { 31, 207 }, { 152, 238 }, { 279, 255 }, { 403, 238 }, { 524, 207 } };

	/**
	 * Set when fee info is shown and cleared by a mode-1 result dialog; dialog screens draw two
	 * soft-key labels while it is set and one otherwise.
	 */
	boolean smsPending;

	int cursorTick = 0;

	private int lastOrientation = -99;

	private boolean hasAchievementDialog = false;

	/**
	 * Splash background, nine logo frames and the splash frame counter 0..55, all loaded from
	 * logoRoot.
	 */
	static Image splashBackground;
	static int splashFrame;
	static Image[] splashLogos;
	/**
	 * Folder where exit.png was found; the splash, exit and sound-prompt images load from it.
	 */
	String logoRoot;
	int dialogIndex;
	/**
	 * Ranking rows, each with the score in entry 0 and the name in entry 1, as the ranking screen
	 * draws them.
	 */
	private String[][] rankTable;
	private String[] rankLines;
	private final String[] payOptions = { "1、短信支付", "2、Q点支付" };

	/**
	 * Measures a glyph, enters full-screen mode, fixes the layout size, starts the loop thread,
	 * then loads assets and options and opens the sound prompt.
	 */
	public FlightChessCanvas() {
		// Width of one glyph in the medium system font.
		charWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("宽");
		tickLimit = 0;
		timeLimit = 1000;
		ready = true;
		visible = true;
		setFullScreenMode(true);

		// Layout size is fixed here instead of read from getWidth and getHeight; all positions
		// below assume these values.
		screenWidth = 320;
		screenHeight = 240;

		frameInterval = 1000 / 10; // 10帧
		// 268435455 serves as the "no key" value for both key fields.
		lastKey = 268435455;
		pressedKey = 268435455;

		stopped = false;
		// The thread starts before loadSettings finishes; with transitionCountdown still 0, the
		// loop only handles keys and repaints on screen 0, which neither switch acts on.
		gameThread = new Thread(this);
		gameThread.start();

		loadSettings();
		// The first visible screen is the sound prompt; nothing else advances until it is
		// answered.
		screenState = 90;
	}

	/**
	 * Loads the splash images, logging any exception instead of passing it on.
	 */
	public void initSplash() {
		try {
			loadSplashImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the scene and the music, sets stopped so run leaves its loop, and calls
	 * notifyDestroyed on X.instance.
	 */
	public void exitGame() {
		if (gameScene != null) {
			gameScene.releaseSceneSprites();
			gameScene = null;
			gameReady = false;
		}
		if (midiPlayer != null) {
			midiPlayer.stop();
			midiPlayer.release();
			midiPlayer = null;
		}
		gameMenuSprite = null;
		stopped = true;
		X.instance.notifyDestroyed();
	}

	/**
	 * Each pass fixes a deadline of now plus frameInterval, updates, repaints synchronously
	 * through serviceRepaints and yields until the deadline. A pass that runs long just starts the
	 * next one at once, with no catch-up.
	 */
	public void run() {
		try {
			for (; !stopped;) {
				long deadline = System.currentTimeMillis() + frameInterval;
				updateFrame();
				if (repaintEnabled) {
					repaint();
					serviceRepaints();
				}
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		X.instance.notifyDestroyed();
	}

	/**
	 * One loop pass: a loading step first, so a step is done before the frame is drawn, then the
	 * pending screen change and tick, then the queued key.
	 */
	private void updateFrame() {
		// No loading steps are taken while the pause screen 91 is up.
		if (screenState != 91) {
			if (loading) {
				updateLoading();
			}
		}

		// On entering screen 5, applyPendingState runs loading step 1 and sets loading, so
		// tickState is skipped on that same pass; steps 2..15 then run from the check above, one
		// per pass.
		if (transitionCountdown < 0) {
			applyPendingState();
			if (!loading) {
				tickState();
			}
		}
		if (pendingKey != -1000) {
			handleKeyPress(pendingKey);
		}
		// Runs a collection every pass, to keep memory low between frames.
		System.gc();
	}

	/**
	 * Per-pass logic for the current screen; only screens 1, 2, 5 and 100 do anything here.
	 */
	public void tickState() {
		frameCounter++;
		// frameCounter is a long, so this reset only matters after it overflows.
		if (frameCounter < 0L) {
			frameCounter = 0L;
		}
		switch (screenState) {
			case 1:
				stateTick++;
				stateTick &= 7;
				break;
			case 2:
				stateTick++;
				stateTick &= 7;
				break;
			case 5:
				if (gameScene != null) {
					// The scene asks for the in-game menu by setting hideStarted; screen 19 then
					// paints the scene with the menu over it.
					if (gameScene.hideStarted) {
						setScreen(19);
						return;
					}
					// The scene asks to end the game: the scene and its menu sprite are dropped,
					// items and achievements are saved, and the main menu opens with its music.
					if (gameScene.exitPending) {
						gameScene.releaseSceneSprites();
						gameScene = null;
						gameReady = false;
						gameMenuSprite = null;
						// Slot 6 of progress is set to 0 before the save, as on the other paths
						// that leave a game, so it does not carry into the next game.
						achievements.progress[6] = 0;
						saveItems();
						saveAchievements();

						setScreen(1);
						if (gameOptions[0] == 1 && X.game.musicReady) {
							X.game.midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
							musicVolume = 80;
							X.game.midiPlayer.play();
						}

						return;
					} else {
						System.out.println(purchaseCount);
						gameScene.updateFrame();
					}
				}
				break;
			case 100:
				if (1 != 0) {
					return;
				} else if (stateTick > tickLimit) {
					initSplash();
					if (stateTick == 0) {
						return;
					} else {
						if (!Assets.hideHelp) {
							pendingImage = null;
							if (pendingPrompt) {
								showFeeInfo((byte) 2);
								dialogStack.addElement(feeDialog);
								screenState = 67;
								pendingPrompt = false;

								break;
							}
							screenState = 90;
							break;
						}
						break;
					}
				} else {
					break;
				}

		}
	}

	/**
	 * Stops the music at once and then records where to come back to. With X.showPauseScreen set,
	 * it opens the pause screen 91; without it, it goes straight to the in-game menu.
	 */
	public void hideNotify() {
		if (midiPlayer != null) {
			midiPlayer.stop();
			midiPlayer.release();
			midiPlayer = null;
		}
		// No pause is recorded while already paused, on the more-games page 72, or after exitGame.
		if (screenState == 91 || screenState == 72 || stopped) {
			return;
		}
		if (X.showPauseScreen) {
			if (gameScene != null) {
				// Scene state 1 and the shop screen 66 are resumed as they were; any other game
				// state is resumed on the in-game menu, which is triggered by setting hideStarted.
				if (FlightChessScene.sceneState == 1 || screenState == 66) {
					returnState = screenState;
				} else {
					if (!gameScene.hideStarted) {
						gameScene.hideStarted = true;
						returnState = 19;

					} else {
						returnState = screenState;
					}
				}
			} else {
				returnState = screenState;
			}
			setScreen(91);
		} else {
			if (gameScene != null) {
				if (FlightChessScene.sceneState == 1 || screenState == 66 || gameScene.hideStarted) {
				} else {

					gameScene.hideStarted = true;
					setScreen(19);
				}
			}
		}
	}

	/**
	 * With the pause screen in use, the music is restarted when a key dismisses screen 91, so
	 * nothing happens here. Otherwise the game is moved to its menu and the music that fits the
	 * current place is started.
	 */
	public void showNotify() {
		if (X.showPauseScreen) {
			return;
		} else {
			if (midiPlayer != null) {
				midiPlayer.stop();
				midiPlayer.release();
				midiPlayer = null;
			}
			if (gameScene != null) {
				if (FlightChessScene.sceneState == 1 || screenState == 66 || gameScene.hideStarted) {
				} else {

					gameScene.hideStarted = true;
					setScreen(19);
				}
			}
			// main.mid plays outside a game and bg.mid inside one.
			if (gameOptions[0] == 1) {
				if (gameScene == null) {
					midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
					musicVolume = 80;
					midiPlayer.play();
				} else {
					midiPlayer = new SoundPlayer(X.game.resourceRoot + "bg.mid", "audio/midi", true);
					musicVolume = 80;
					midiPlayer.play();
				}
			}
		}
	}

	/**
	 * Records the raw code and queues its normalized form for the next loop pass.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		queueKey(lastKey);
	}

	/**
	 * Clears the queued key so a key left set by handleKeyPress is not handled again once
	 * released.
	 */
	public void keyReleased(int keyCode) {
		pressedKey = 268435455;
		pendingKey = -1000;
	}

	/**
	 * Probes the asset folders, reads saved options, creates dialogStack and probes the logo
	 * folder; it must run before any screen that uses these.
	 */
	public void loadSettings() {

		menuSelection = 0;
		String[] candidates = { "/res_240_320/", "/res_320_240/", "/res_640_360/", "/res_176_220/", "/res_176_208/", "/res_176_205/", "/res_128_160/", "/res_208_208/", "/res_128_149/", "/res_128_128/", "/res_128_116/",
				"/s700/" };
		Image test = null;
		// The first folder whose m.png loads becomes resourceRoot; a folder that fails is logged
		// and the next one is tried.
		for (byte i = 0; i < candidates.length; i++) {
			try {
				test = Image.createImage(candidates[i] + "m.png");
			} catch (IOException e) {
				System.out.println("不是路径：" + candidates[i]);
			}
			if (test != null) {
				resourceRoot = candidates[i];

				System.out.println("loadRoot=" + resourceRoot);
				break;
			}
		}
		softkeyY = screenHeight - FlightChessCanvas.font.getHeight() - 4;

		DataInputStream inputStream;
		try {
			// When X.check("gameOption") is true, the five option bytes are read in the order
			// saveOptions writes them.
			if (X.check("gameOption")) {

				inputStream = X.load("gameOption");
				if (inputStream != null) {
					for (int i = 0; i < gameOptions.length; i++) {
						gameOptions[i] = inputStream.readByte();
					}
					inputStream.close();
					inputStream = null;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		roleIndex = gameOptions[1];
		// A stored 0 leaves enemyIndex as it is.
		if (gameOptions[2] != 0) {
			enemyIndex = gameOptions[2];

		}
		difficultyLevel = gameOptions[3];
		allied = gameOptions[4] != 0;
		fpsTarget = fpsDefault;

		// Screens 66 and 67 need this vector, so it must be created before any purchase dialog is
		// pushed.
		dialogStack = new Vector();
		String[] candidatesx = { "/240x320/", "/d508/", "/s700/", "/128x160/", "/176x204/", "/176x208/", "/176x220/", "/128x128/", "/320x240/", "/208x208/", "/640x360/" };
		Image exitImage = null;
		// Same probing as above, using exit.png to choose logoRoot.
		for (byte i = 0; i < candidatesx.length; i++) {
			try {
				exitImage = Image.createImage(candidatesx[i] + "exit.png");
			} catch (IOException e) {
				System.out.println("不是路径：" + candidatesx[i]);
			}
			if (exitImage != null) {
				logoRoot = candidatesx[i];

				System.out.println("studioLogoUrl=" + logoRoot);
				break;
			}
		}
	}

	/**
	 * Reads, in order, the BitFlags int, purchaseCount and four item ints, which matches
	 * saveItems. A null stream leaves every value as it was; a read error after some fields keeps
	 * the fields already read.
	 */
	public void loadItems() {
		try {
			DataInputStream inputStream = X.load("gameItem");
			if (inputStream != null) {
				BitFlags.bits = inputStream.readInt();
				purchaseCount = inputStream.readByte();
				for (int i = 0; i < itemCounts.length; i++) {
					itemCounts[i] = inputStream.readInt();
				}
				inputStream.close();
			}
			inputStream = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the BitFlags int, purchaseCount and the four item counts, in the order loadItems
	 * reads them.
	 */
	public void saveItems() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteOut);
			stream.writeInt(BitFlags.bits);
			stream.writeByte(purchaseCount);
			for (int i = 0; i < itemCounts.length; i++) {
				stream.writeInt(itemCounts[i]);
			}
			// DataOutputStream has no buffer, so byteOut already holds every byte when it is
			// handed over before close.
			X.store("gameItem", byteOut);
			stream.close();
			byteOut.close();
		} catch (Exception e) {
			X.debug(e.toString());
		}
	}

	/**
	 * Writes 12 progress bytes, 12 level bytes, 12 done flags and 3 hit flags, 39 bytes in all, in
	 * the order loadIcons reads them; with no achievements an empty record is stored.
	 */
	public void saveAchievements() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(byteOut);
			if (X.game.achievements != null) {
				for (int i = 0; i < 12; i++) {
					stream.writeByte(X.game.achievements.progress[i]);
				}
				for (int i = 0; i < 12; i++) {
					stream.writeByte(X.game.achievements.levels[i]);
				}
				for (int i = 0; i < 12; i++) {
					stream.writeBoolean(X.game.achievements.done[i]);
				}
				for (int i = 0; i < 3; i++) {
					stream.writeBoolean(X.game.achievements.hitFlags[i]);
				}
			}
			X.store("gameACV", byteOut);
			stream.close();
			byteOut.close();
			byteOut = null;
			stream = null;
		} catch (Exception e) {
			X.debug(e.toString());
		}
	}

	/**
	 * Copies the four setting fields into gameOptions[1..4], keeps the sound byte [0], and writes
	 * all five bytes.
	 */
	private void saveOptions() {
		try {
			gameOptions[1] = roleIndex;
			gameOptions[2] = enemyIndex;
			gameOptions[3] = difficultyLevel;
			gameOptions[4] = (byte) (allied ? 1 : 0);
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(byteOutputStream);
			for (int i = 0; i < gameOptions.length; i++) {
				outputStream.writeByte(gameOptions[i]);
			}
			X.store("gameOption", byteOutputStream);
			outputStream.close();
			byteOutputStream.close();
		} catch (Exception e) {
			X.debug(e.toString());
		}
	}

	/**
	 * Fills the background, draws the help text and puts the "back" icon (index 4) in the
	 * bottom-right corner.
	 */
	private void paintHelpLayer(Graphics g) {
		paintBackground(g);
		if (helpDialog != null) {
			helpDialog.paintPlain(g);
		}
		drawCornerIcons(g, (byte) 0, (byte) 4);
	}

	/**
	 * Key 7, which a tap on the bottom-right corner also produces, closes help and returns to
	 * returnScreen; helpDialog is nulled first, so that key is not forwarded.
	 */
	private void handleHelpKey(int keyCode) {

		switch (keyCode) {
			case 7:
				helpDialog = null;
				setScreen(returnScreen);
				break;
			default:
				break;
		}
		if (helpDialog != null) {
			helpDialog.handleKey(keyCode);

		}
	}

	/**
	 * Clips to the box, fills it with a gradient whose two colours are equal, then restores the
	 * full-screen clip.
	 */
	public static void drawFramedBox(Graphics g, int px, int py, int pw, int ph) {
		g.setColor(0);
		g.setClip(px, py, pw, ph);
		GraphicsUtil.drawGradientRect(g, px, py, pw, ph, 6763531, 6763531, true);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Splits s into lines no wider than fontWidth using the shared font, and also breaks at each
	 * '\n'. A '\n' is appended so the last segment is flushed. Example: "ab\ncd" with a wide limit
	 * gives "ab" and "cd"; an empty string gives one empty line.
	 */
	public static String[] wrapText(String s, int fontWidth) {
		int start = 0;
		int j = 0;
		int sumWidth = 0;
		Vector ss = new Vector();
		String text = s + '\n';
		for (int i = 0; i < text.length(); i++) {
			sumWidth += FlightChessCanvas.font.charWidth(text.charAt(i));
			if (sumWidth < fontWidth && text.charAt(i) != '\n') {
				continue;
			}
			int end = i;
			// On the help screen 4, a trailing '\r' is dropped from each line so CRLF text does
			// not leave a stray character.
			if (screenState == 4) {
				String str0 = text.substring(start, end);
				if (str0.endsWith("\r")) {
					str0 = str0.substring(0, str0.length() - 1);// 去掉\r
				}
				ss.addElement(str0);
			} else {
				ss.addElement(text.substring(start, end));
			}
			// A line broken by width starts again at the character that overflowed; a line broken
			// by '\n' skips the newline.
			start = i;
			if (text.charAt(i) == '\n') {// 文章上的回车,换行
				start++;
			}
			sumWidth = 0;
		}
		String[] lines = new String[ss.size()];
		for (int i = 0; i < ss.size(); i++) {
			lines[i] = (String) ss.elementAt(i);
		}
		return lines;
	}

	/**
	 * Returns the index of the first character at which the running width reaches w, or of the
	 * first '\n'. It returns 0 both when the whole string fits and when the first character
	 * already reaches w.
	 */
	public static int findLineBreak(String s, int w) {
		int sumWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			sumWidth += FlightChessCanvas.font.charWidth(s.charAt(i));
			if (sumWidth < w && s.charAt(i) != '\n') {
				continue;
			}
			return i;
		}
		return 0;
	}

	/**
	 * Returns null when the resource cannot be read, so callers check for null before drawing.
	 */
	public static Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			System.out.println(e);
		}
		return image;
	}

	/**
	 * Runs the setup of the screen just chosen and resets the per-screen counters. Since setScreen
	 * has already set screenState, this mostly loads resources, and it only runs on passes where
	 * transitionCountdown is negative.
	 */
	public void applyPendingState() {

		if (nextState < 0) {
			return;
		}
		screenState = nextState;
		nextState = -1;
		stateTick = 0;
		actionTick = 0;
		switch (screenState) {
			// Main menu: icons and achievements, menu sprites, main music if none is playing, and
			// the splash and prompt images are dropped.
			case 1:
				loadIcons();
				loadMenuSprites();
				if (menuSprites != null) {
					menuSprites[0].setAnimation(1);
				}
				if (gameOptions[0] == 1 && musicReady && midiPlayer == null) {
					System.out.println("来了");
					midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
					musicVolume = 80;
					midiPlayer.play();
				}
				upperBannerImage = null;
				lowerBannerImage = null;
				yesNoImage = null;
				splashLogos = null;
				splashBackground = null;
				break;
			case 2:
				// Settings: the main-menu images are dropped and the cursor sprite gets animation
				// 0.
				clearMainImages();
				if (menuSprites != null) {
					menuSprites[0].setAnimation(0);
				}
				onPlayStart();
				break;
			case 3:
				// Leaves 20 pixels at the bottom for the soft-key icons.
				aboutDialog = new MenuDialog(null, Assets.aboutText, 0, 0, screenWidth, screenHeight - 20);
				break;
			case 4:
				try {
					// The help text is the first line that Assets.readLines returns for the packed
					// resource; if reading fails, helpDialog stays null and only the background is
					// painted.
					String[] apps = Assets.readLines(Assets.readBytes("/gjia/res.pak"));
					if (apps != null) {
						helpDialog = new MenuDialog(null, apps[0], 0, 0, screenWidth, screenHeight - 20);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 5:
				// Runs loading step 1 at once; the later steps run from updateFrame while loading
				// is true.
				updateLoading();

				break;
			case 19:
				menuIndex = 0;
				if (gameMenuSprite != null) {
					gameMenuSprite.setAnimation(menuIndex + gameOptions[0] * 6);
					gameMenuSprite.update();
				}
				break;
		}
	}

	/**
	 * Only on screen 5 before gameReady: the menu sprites are freed (a no-op after the first time)
	 * and one loading step is run.
	 */
	private void updateLoading() {
		switch (screenState) {

			case 5:
				if (!gameReady) {
					releaseSprites();
					advanceLoading();
				}
		}
	}

	public void clearMainImages() {
		mainBgImage = null;
		mainSprite = null;
	}

	/**
	 * Drops the settings background and all menu sprites; the main menu reloads them through
	 * loadMenuSprites.
	 */
	public void releaseSprites() {
		backgroundImage = null;
		if (menuSprites != null) {
			for (int i = 0; i < menuSprites.length; i++) {
				menuSprites[i] = null;
			}
		}
		menuSprites = null;
		System.gc();
	}

	/**
	 * Makes the change visible to paint and keys at once through screenState, and leaves nextState
	 * so that applyPendingState runs the setup later.
	 */
	public void setScreen(int screen) {
		if (gameMenuSprite != null) {
			switch (screen) {
				// Entering the game resets the in-game menu cursor and its sprite animation, so
				// the menu opens on its first row next time.
				case 5:
					menuIndex = 0;
					gameMenuSprite.setAnimation(menuIndex + gameOptions[0] * 6);
					gameMenuSprite.update();
					break;
			}
		}

		this.nextState = screen;
		this.screenState = screen;
	}

	/**
	 * Math.abs turns negative device codes into small positive values; for example -7 becomes 7,
	 * which handleKeyPress treats like a bottom-right tap.
	 */
	public void queueKey(int keyCode) {
		if (paused) {
			return;
		}
		this.pendingKey = Math.abs(normalizeKey(keyCode));
	}

	/**
	 * Maps the two extra codes listed under each case to the matching KEY_ constant; any other
	 * code passes through unchanged. Example: both 74 and 106 return KEY_POUND.
	 */
	public static int normalizeKey(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_POUND:
			case 74:
			case 106:
				return Canvas.KEY_POUND;

			case Canvas.KEY_STAR:
			case 85:
			case 117:
				return Canvas.KEY_STAR;

			case Canvas.KEY_NUM0:
			case 77:
			case 109:
				return Canvas.KEY_NUM0;

			case Canvas.KEY_NUM1:
			case 82:
			case 114:
				return Canvas.KEY_NUM1;

			case Canvas.KEY_NUM2:
			case 84:
			case 116:
				return Canvas.KEY_NUM2;

			case Canvas.KEY_NUM3:
			case 89:
			case 121:
				return Canvas.KEY_NUM3;

			case Canvas.KEY_NUM4:
			case 70:
			case 102:
				return Canvas.KEY_NUM4;

			case Canvas.KEY_NUM5:
			case 71:
			case 103:
				return Canvas.KEY_NUM5;

			case Canvas.KEY_NUM6:
			case 72:
			case 104:
				return Canvas.KEY_NUM6;

			case Canvas.KEY_NUM7:
			case 86:
			case 118:
				return Canvas.KEY_NUM7;

			case Canvas.KEY_NUM8:
			case 66:
			case 98:
				return Canvas.KEY_NUM8;

			case Canvas.KEY_NUM9:
			case 78:
			case 110:
				return Canvas.KEY_NUM9;

			default:
				return keyCode;
		}
	}

	/**
	 * Routes the queued key first to subScreen, then to the current screen, then clears it. Keys 1
	 * and 2 move up and down, and 6 and 7 are the codes a bottom-left or bottom-right tap
	 * produces.
	 */
	private void handleKeyPress(int keyCode) {
		if (subScreen != null) {
			if (subScreen.state != 4) {
				subScreen.handleKey(keyCode);
				return;

			} else {
				// Once subScreen reports state 4, the next key discards it without passing the key
				// on.
				subScreen.lineLinks = null;
				subScreen = null;
				return;
			}
		}
		switch (screenState) {
			case 1:
				handleMainKey(keyCode);

				break;

			case 2:
				handleSettingsKey(keyCode);
				break;
			case 3:
				switch (keyCode) {
					case 7:
						tutorialPages = null;
						setScreen(1);
						break;
					default:
						break;
				}
				// The about dialog is not nulled, so every key, key 7 included, is also forwarded
				// to it.
				if (aboutDialog != null) {
					aboutDialog.handleKey(keyCode);
				}
				break;
			case 4:
				handleHelpKey(keyCode);
				break;

			case 5:
				// Keys are ignored during loading and while the scene shows its menu.
				if (loading) {
					return;
				}
				if (gameScene != null && !gameScene.hideStarted) {
					gameScene.handleKey(keyCode);
				}
				break;

			case 9: // 成就榜单
				if (achievements != null) achievements.handleKey(keyCode);

				break;
			case 11:// 退出MIDLET
				exitGame();

				break;

			case 19: // 游戏内菜单界面
				handleMenuKey(keyCode);
				break;
			case 20: // 回主菜单确认
				switch (keyCode) {
					// Key 7 resumes the game; key 6 saves, discards the scene and returns to the
					// main menu with its music.
					case 7:
						setScreen(5);
						break;
					case 6:

						saveItems();
						X.game.achievements.progress[6] = 0;
						saveAchievements();
						gameScene.hideStarted = false;
						gameScene.releaseSceneSprites();
						gameScene = null;
						gameReady = false;
						gameMenuSprite = null;
						setScreen(1);
						if (gameOptions[0] == 1 && gameScene == null) {
							midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
							musicVolume = 80;
							midiPlayer.play();
						}

						break;
				}
				break;
			case 30:
				if (keyCode == 7) {
					setScreen(1);
				}
				break;
			case 66: // 道具
				if (dialogStack.size() > 0) {
					// The top dialog's mode chooses the handling: mode 0 is the fee offer and mode
					// 2 is a purchase result.
					switch (((MenuDialog) dialogStack.lastElement()).mode) {
						case 0:
							if (keyCode == 6) {
								// With Assets.isEnabled(0), each confirm counts one purchase.
								// Example: the first confirm takes purchaseCount from 0 to 1; the
								// second takes it to 2, clears canRetry and adds 50 to each item,
								// so 99 becomes 149. The result dialog is then pushed and items
								// are saved.
								if (Assets.isEnabled(0))
								{
									purchaseCount++;
									purchaseTotal++;
									if (purchaseCount == 2) {
										canRetry = false;
										itemCounts[0] = itemCounts[0] + 50;
										itemCounts[1] = itemCounts[1] + 50;
										itemCounts[2] = itemCounts[2] + 50;
										itemCounts[3] = itemCounts[3] + 50;
									}
									showPayDialog(true, (byte) 1);
									dialogStack.addElement(smsDialog);
									saveItems();
								} else {
									showPayDialog(false, (byte) 0);
									dialogStack.addElement(smsDialog);
								}
							} else if (keyCode == 7) {

								// Declining the offer ends the game: dialogs are cleared, items
								// and achievements saved, the scene dropped and the main menu
								// opened.
								dialogStack.removeAllElements();
								saveItems();


								achievements.progress[6] = 0;
								saveAchievements();
								gameScene.hideStarted = false;
								gameScene.releaseSceneSprites();
								gameScene = null;
								gameReady = false;
								gameMenuSprite = null;
								setScreen(1);

								if (gameOptions[0] == 1 && X.game.musicReady) {
									X.game.midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
									musicVolume = 80;
									X.game.midiPlayer.play();
								}
								pendingDelay = 0;
							} else {
								((MenuDialog) dialogStack.lastElement()).handleKey(keyCode);
							}
							break;
						case 2:
							if (keyCode == 6) {
								// While retrying is still allowed, the result dialog is swapped
								// for new fee text, which now asks for the remaining message;
								// otherwise every dialog closes.
								if (canRetry) {
									dialogStack.removeElement(dialogStack.lastElement());
									showFeeInfo((byte) 1);
									dialogStack.addElement(feeDialog);
								} else {
									dialogStack.removeAllElements();
									setScreen(returnScreen);
								}
							}
							break;
					}
				}
				break;
			case 67:

				if (dialogStack.size() > 0) {

					switch (((MenuDialog) dialogStack.lastElement()).mode) {
						case 0:

							// Keys 5 and 6 both leave to the main menu; other keys scroll the top
							// dialog.
							if (keyCode == 6 || keyCode == 5) {
								setScreen(1);
							} else {
								((MenuDialog) dialogStack.lastElement()).handleKey(keyCode);
							}

					}
				}
				break;
			case 71:
				switch (keyCode) {
					// Key 6 opens Assets.downloadUrl through X.gotoURL and then exits; key 7 only
					// exits.
					case 6:
						X.gotoURL(Assets.downloadUrl);
						exitGame();
						break;
					case 7:// 退出
						exitGame();
						break;
				}
				break;
			case 72:
				switch (keyCode) {
					case 6:
						gotoUrl = Assets.downloadUrl;

						X.gotoURL(gotoUrl);
						exitGame();
						break;
					case 7:// 退出
						exitGame();
						break;
				}
				break;

			case 78: // 退出
				switch (keyCode) {
					// Confirming exit goes to the more-games page 72, where both soft keys end in
					// exitGame.
					case 6:

						setScreen(72);

						X.game.achievements.progress[6] = 0;
						saveAchievements();
						break;
					case 7:
						setScreen(returnScreen);
						break;
				}
				break;

			case 89: // 退出
				switch (keyCode) {
					case 6:

						setScreen(72);

						X.game.achievements.progress[6] = 0;
						saveAchievements();
						break;
					case 7:
						setScreen(1);
						break;
				}
				break;

			case 90: // 声音
				// Either answer starts the splash, enables ticking through transitionCountdown and
				// marks music as allowed; key 6 turns sound on and key 7 off. The choice stays in
				// memory until saveOptions writes gameOptions.
				switch (keyCode) {
					case 6:
						actionTick = 0;
						setScreen(100);
						transitionCountdown = -100;
						initSplash();
						musicReady = true;
						gameOptions[0] = 1;
						break;
					case 7:
						actionTick = 0;
						setScreen(100);
						transitionCountdown = -100;
						initSplash();
						musicReady = true;
						gameOptions[0] = 0;
						break;
				}
				break;

			case 91: // 暂停系统
				// Any key leaves the pause screen. An unfinished load goes back to screen 5
				// whatever was recorded, and the splash gets no music.
				setScreen(returnState);
				if (loading) {
					setScreen(5);
				}
				if (screenState == 100) {
					return;
				}
				if (gameOptions[0] == 1 && musicReady) {
					if (gameScene == null) {
						midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
						musicVolume = 80;
						midiPlayer.play();
					} else {

						midiPlayer = new SoundPlayer(X.game.resourceRoot + "bg.mid", "audio/midi", true);
						musicVolume = 80;
						midiPlayer.play();
					}
				}
				break;
			case 93:
				if (keyCode == 7) {
					// screenState is set directly, so no main-menu setup runs here.
					screenState = 1;
				}
				break;

			case 94:
				// Only key 7 gets past this test.
				if (keyCode == 6 || keyCode != 7) {
					break;
				}
				screenState = 1;
				break;
			case 95:
				// Keys 7 and 11 leave; keys 2 and 1 scroll. Example with 10 rows, line height 16
				// and height 240: the lower limit is -(10+7)*16 + 240 = -32, so scrolling goes 0,
				// -16, -32 and stops.
				if (keyCode == 7 || keyCode == 11) {
					screenState = 104;
				} else if (keyCode == 6) {

				} else if (keyCode == 2) {
					if (rankScroll > -(rankTable.length + 7) * (font.getHeight() + 2) + screenHeight) {
						rankScroll -= font.getHeight() + 2;
					}
				} else if (keyCode == 1) {
					if (rankScroll < 0) {
						rankScroll += font.getHeight() + 2;
					}
				}
				break;

		}
		// In scene state 3 with freeCamera set, the key stays queued and is handled again every
		// pass until a release clears it.
		if (gameScene != null) {
			if (FlightChessScene.sceneState == 3 && gameScene.freeCamera) {
				return;
			}
		}

		pendingKey = -1000; // 处理完撤去标志
	}

	/**
	 * Loads the corner icons once, then the achievements once: from "gameACV" when present,
	 * otherwise all zero.
	 */
	public void loadIcons() {
		if (iconImages == null) {
			iconImages = new Image[iconNames.length];
			for (int i = 0; i < iconNames.length; i++) {
				System.out.println("commonIcon");
				iconImages[i] = loadImage(resourceRoot + iconNames[i] + ".png");
			}
		}
		if (achievements == null) {

			DataInputStream inputStream = null;
			if (X.check("gameACV")) {
				try {

					inputStream = X.load("gameACV");
					// If the load returns a null stream, the method returns with achievements
					// still null.
					if (inputStream != null) {
						byte[] progress = new byte[12];
						for (int i = 0; i < progress.length; i++) {
							progress[i] = inputStream.readByte();
						}
						byte[] levels = new byte[12];
						for (int i = 0; i < levels.length; i++) {
							levels[i] = inputStream.readByte();
						}
						boolean[] done = new boolean[12];
						for (int i = 0; i < done.length; i++) {
							done[i] = inputStream.readBoolean();
						}
						boolean[] hitFlags = new boolean[3];
						for (int i = 0; i < 3; i++) {
							hitFlags[i] = inputStream.readBoolean();
						}
						inputStream.close();
						achievements = new AchievementState(progress, levels, done, hitFlags);
					}
					inputStream = null;
					return;
				} catch (IOException e) {
					X.debug(e.toString());
				}
			}
			byte[] progress = new byte[12];
			byte[] levels = new byte[12];
			boolean[] done = new boolean[12];
			boolean[] hitFlags = new boolean[3];
			achievements = new AchievementState(progress, levels, done, hitFlags);
		}
	}

	/**
	 * Creates each main-menu and settings resource only if it is missing, so calling it again is
	 * cheap.
	 */
	public void loadMenuSprites() {
		if (mainSprite == null) {
			System.out.println("进来家在了");
			mainSprite = new SpriteAnimator(resourceRoot + "main.png", resourceRoot + "main.crd");
		}
		if (mainBgImage == null) {
			mainBgImage = loadImage(resourceRoot + "m.png");
		}
		if (backgroundImage == null) {
			backgroundImage = loadImage(resourceRoot + "bgs.png");
		}
		if (menuSprites == null) {
			menuSprites = new SpriteAnimator[5];
			for (int i = 0; i < menuSprites.length; i++) {
				if (i == 0) {
					menuSprites[i] = new SpriteAnimator(resourceRoot + "select.png", resourceRoot + "s0.crd");
				} else {
					// Sprites 1..4 are built from the cursor sprite plus their own s1..s4.crd
					// files.
					menuSprites[i] = new SpriteAnimator(menuSprites[0], resourceRoot + "s" + i + ".crd");
				}
			}
		}
		menuSprites[0].setAnimation(1);
	}

	public void onPlayStart() {

	}

	/**
	 * Runs the loading step given by the incremented loadingTick, repainting first so the progress
	 * drawing shows this tick. Steps: 1 items, 2 scene, 3..13 setupScene(1..11), 14 menu sprite,
	 * 15 done. An exception is stored in errorText, and since the tick has already moved on, the
	 * next pass tries the next step.
	 */
	public void advanceLoading() {
		try {
			loading = true;
			loadingTick++;
			repaintIfLoading();
			switch (loadingTick) {
				case 1:// 分关去载入
					if (X.check("gameItem")) {
						loadItems();
					} else {
						for (int i = 0; i < 4; i++) {
							// Without a save, only counts at or below 99 are raised to 99; higher
							// counts are kept.
							if (itemCounts[i] <= 99) {
								itemCounts[i] = 99;
							}
						}
					}
					break;
				case 2:
					// The opponent setting 0..2 reaches the scene as 1..3.
					gameScene = new FlightChessScene(roleIndex, (byte) (enemyIndex + 1), difficultyLevel, allied);
					break;
				case 3:
					gameScene.setupScene(1);
					break;
				case 4:
					gameScene.setupScene(2);
					break;
				case 5:
					gameScene.setupScene(3);
					break;
				case 6:
					gameScene.setupScene(4);
					break;
				case 7:
					gameScene.setupScene(5);
					break;
				case 8:
					gameScene.setupScene(6);
					break;
				case 9:
					gameScene.setupScene(7);
					break;
				case 10:
					gameScene.setupScene(8);
					break;
				case 11:
					gameScene.setupScene(9);
					break;
				case 12:
					gameScene.setupScene(10);
					break;
				case 13:
					gameScene.setupScene(11);
					break;
				case 14:
					if (gameMenuSprite == null) {
						gameMenuSprite = new SpriteAnimator(resourceRoot + "tt.png", resourceRoot + "tt.crd");
					}
					break;
				case 15:
					// Clearing loading stops further steps, and gameReady keeps updateLoading from
					// restarting them.
					loading = false;
					loadingTick = 0;
					gameReady = true;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorText = e.toString();
		}
	}

	public void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the labels flush in the bottom corners, while drawSoftKeys keeps a 5-pixel margin.
	 */
	public void drawSoftKeyPair(String leftKey, String rightKey, Graphics g) {
		if (leftKey != null) g.drawString(leftKey, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);// 底部对齐
		if (rightKey != null) g.drawString(rightKey, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);// 底部对齐
	}

	/**
	 * A loading step runs inside a single loop pass, so this forces a synchronous paint to show
	 * progress before the step's work.
	 */
	public void repaintIfLoading() {
		if (loading) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Draws the current screen. subScreen overrides everything, then the loading screens, then the
	 * switch on screenState, and the clip is restored at the end.
	 */
	public void paint(Graphics g) {

		canvasWidth = this.getWidth();
		System.out.println(purchaseTotal);
		try {
			currentGraphics = g;

			if (subScreen != null) {
				if (subScreen.state != 4) {
					subScreen.paint(currentGraphics);
					return;
				}
			}


			if (screenState != 91 && loading) {
				if (screenState == 5) {// 进度条
					if (loadingImage == null) {
						try {
							loadingImage = Image.createImage(resourceRoot + "loading.png");

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The image slides left and down one step per loading tick. Example at 320×240
					// with a 60×40 image: the step is 21 and (120-40)/15 = 5, so tick 10 draws it
					// at x = 320-60-210 = 50 and y = 120+50 = 170.
					int px = screenWidth / 15;
					int py = ((screenHeight >> 1) - loadingImage.getHeight()) / 15;
					currentGraphics.setColor(0x0);
					currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
					currentGraphics.drawImage(loadingImage, screenWidth - loadingImage.getWidth() - (loadingTick * px), (screenHeight >> 1) + (loadingTick * py), 0);

					currentGraphics.setColor(16777215);
					// A tick divisible by 5 shows one dot, one divisible by 7 shows two, and any
					// other shows three; every version is centred by the width of the three-dot
					// text so it does not shift.
					if (loadingTick % 5 == 0) {
						currentGraphics.drawString("飞行中.", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 2, Graphics.TOP | Graphics.LEFT);

					} else if (loadingTick % 7 == 0) {
						currentGraphics.drawString("飞行中..", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 2, Graphics.TOP | Graphics.LEFT);
					} else {
						currentGraphics.drawString("飞行中...", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 2, Graphics.TOP | Graphics.LEFT);
					}
					g.setColor(0XFF0000);
					g.drawString(errorText + "====" + loadingTick, 0, -100, Graphics.TOP | Graphics.LEFT);

					return;
				}
				currentGraphics.setColor(0X000000);
				currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
				currentGraphics.setColor(16777215);
				if (loadingTick % 5 == 0) {
					currentGraphics.drawString("飞行中.", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
				} else if (loadingTick % 7 == 0) {
					currentGraphics.drawString("飞行中..", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
				} else {
					currentGraphics.drawString("飞行中...", (screenWidth - currentGraphics.getFont().stringWidth("飞行中...")) / 2, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}

			currentGraphics.setFont(font);
			statusBarY = screenHeight - currentGraphics.getFont().getHeight() - 3;
			fontHeight = currentGraphics.getFont().getHeight();
			switch (screenState) {
				case -99:
					g.setColor(0X000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(16777215);
					g.drawString("请竖屏使用", (screenWidth - font.stringWidth("请横屏使用")) >> 1, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					try {
						paintStartScreen(currentGraphics);
					} catch (Exception e) {
						e.printStackTrace();
						errorText = "aa" + e.toString();
						g.setColor(0XFF0000);
						g.drawString(errorText + "====" + screenState, 0, 50, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 2:
					paintRoleMenu(currentGraphics);
					break;
				case 3:
					paintAboutScreen(currentGraphics);
					break;
				case 4:
					paintHelpLayer(currentGraphics);
					break;

				case 5:
					// Keeps the loop from asking for another repaint while the scene is drawing.
					repaintEnabled = false;
					try {
						if (gameScene != null) {
							gameScene.paintScene(currentGraphics);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					repaintEnabled = true;
					break;
				case 9:

					if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					else {
						g.setColor(-11225355);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
					if (achievements != null) {
						// Inside a game the map is drawn behind the achievement list.
						if (gameScene != null) gameScene.drawMap(g);

						achievements.render(g);// 成就
					}
					break;
				case 19:// ingame menu
					// Screen 19 is only reached from a game, so the scene exists here.
					gameScene.paintScene(g);
					paintGameMenu(currentGraphics);
					break;
				case 20: // 回菜单确认界面
					fillScreen(currentGraphics, 0x00000000);
					paintExitLogo(g);
					String promptText = "确定要返回主菜单吗？";
					String[] promptLines = wrapText(promptText, screenWidth - 30);
					String warningText = "(退出后不会保存当前游戏进度!)";
					String[] warningLines = wrapText(warningText, screenWidth - 30);
					int lineH = currentGraphics.getFont().getHeight() + 2;
					// The block starts three lines above the centre, clamped at 0. Example with
					// height 240 and line height 16: boundY is 72, the prompt is at 77 and the
					// warning at 93.
					int boundY = (screenHeight >> 1) - lineH * 3;
					if (boundY < 0) {
						boundY = 0;
					}
					currentGraphics.setColor(0xffffff);
					int ln1 = 0;
					for (int j = 0; j < promptLines.length; j++) {
						int jx = (screenWidth - currentGraphics.getFont().stringWidth(promptLines[j])) >> 1;
						currentGraphics.drawString(promptLines[j], jx, boundY + 5 + j * lineH, Graphics.TOP | Graphics.LEFT);
						ln1++;
					}
					for (int j = 0; j < warningLines.length; j++) {
						int jx = (screenWidth - currentGraphics.getFont().stringWidth(warningLines[j])) >> 1;
						currentGraphics.drawString(warningLines[j], jx, boundY + 5 + j * lineH + ln1 * lineH, Graphics.TOP | Graphics.LEFT);
					}

					currentGraphics.setColor(0xFFFF00);
					drawSoftKeysColored(currentGraphics, "确定", "返回", 0xffffff);
					break;

				case 65:
				case 66://购买道具
				case 67://购买道具
					if (dialogStack.size() > 0) {
						// Dialogs are painted from the bottom of the stack up, so the active one
						// ends on top.
						for (int i = 0; i < dialogStack.size(); i++) {
							((MenuDialog) dialogStack.elementAt(i)).paint(currentGraphics);
						}

						if (smsPending) {
							drawSoftKeys(currentGraphics, "确定", "返回");
						} else {
							drawSoftKeys(currentGraphics, "确定", null);
						}
					}
					break;
				case 70:
					fillScreen(currentGraphics, 0x000000);
					currentGraphics.setColor(0xffffff);
					currentGraphics.drawString("更多劲爆免费游戏", screenWidth / 2, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
					currentGraphics.drawString("应用请确认进入", screenWidth / 2, screenHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER);
					drawSoftKeyPair("确定", "退出", currentGraphics);
					break;

				case 71:
					fillScreen(currentGraphics, 0x000000);
					currentGraphics.setColor(0xffffff);
					if (pageIndex == 0) {
						currentGraphics.drawString("登录官方网站下载更多游戏", (screenWidth - font.stringWidth("登录官方网站下载更多游戏")) / 2, (screenHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					} else {
						currentGraphics.drawString("登录官方网站", (screenWidth - font.stringWidth("登录官方网站")) / 2, (screenHeight - font.getHeight()) / 2 - 10, Graphics.TOP | Graphics.LEFT);
						currentGraphics.drawString("下载更多游戏", (screenWidth - font.stringWidth("下载更多游戏")) / 2, (screenHeight - font.getHeight()) / 2 + 10, Graphics.TOP | Graphics.LEFT);
					}
					drawSoftKeys(currentGraphics, "确定", "退出");
					break;
				case 72:
					fillScreen(currentGraphics, 0x00000000);

					paintExitLogo(g);

					String firstText = "更多精彩游戏";
					String[] firstLines = wrapText(firstText, screenWidth - 30);
					String secondText = "尽在游戏频道";
					String[] secondLines = wrapText(secondText, screenWidth - 30);
					String thirdText = "wap.gamechannel.example";
					String[] thirdLines = wrapText(thirdText, screenWidth - 30);
					lineH = currentGraphics.getFont().getHeight() + 2;
					// The three wrapped texts are stacked, each one below the lines already drawn.
					boundY = (screenHeight >> 1) - lineH * 2;
					if (boundY < 0) {
						boundY = 0;
					}
					currentGraphics.setColor(0xffffff);
					ln1 = 0;
					int ln2 = 0;
					for (int j = 0; j < firstLines.length; j++) {
						int jx = (screenWidth - currentGraphics.getFont().stringWidth(firstLines[j])) >> 1;
						currentGraphics.drawString(firstLines[j], jx, boundY + 5 + j * lineH, Graphics.TOP | Graphics.LEFT);
						ln1++;
					}

					for (int j = 0; j < secondLines.length; j++) {
						int jx = (screenWidth - currentGraphics.getFont().stringWidth(secondLines[j])) >> 1;
						currentGraphics.drawString(secondLines[j], jx, boundY + 5 + j * lineH + ln1 * lineH, Graphics.TOP | Graphics.LEFT);
						ln2++;
					}
					for (int j = 0; j < thirdLines.length; j++) {
						int jx = (screenWidth - currentGraphics.getFont().stringWidth(thirdLines[j])) >> 1;
						currentGraphics.drawString(thirdLines[j], jx, boundY + 5 + j * lineH + ln1 * lineH + ln2 * lineH, Graphics.TOP | Graphics.LEFT);
						ln2++;
					}
					drawSoftKeysColored(currentGraphics, "确认", "退出", 0xffffff);
					break;
				case 78: //退出
					try {
						fillScreen(currentGraphics, 0x00000000);
						paintExitLogo(g);
						firstText = " ";
						firstLines = wrapText(firstText, screenWidth - 30);
						secondText = "确认要退出游戏?";
						secondLines = wrapText(secondText, screenWidth - 30);
						warningText = "(退出后不保存当前游戏进度!)";
						warningLines = wrapText(warningText, screenWidth - 30);
						lineH = currentGraphics.getFont().getHeight() + 2;
						boundY = (screenHeight >> 1) - lineH * 2;
						if (boundY < 0) {
							boundY = 0;
						}
						currentGraphics.setColor(0xffffff);
						ln1 = 0;
						ln2 = 0;
						for (int j = 0; j < firstLines.length; j++) {
							int jx = (screenWidth - currentGraphics.getFont().stringWidth(firstLines[j])) >> 1;
							currentGraphics.drawString(firstLines[j], jx, boundY + 5 + j * lineH, Graphics.TOP | Graphics.LEFT);
							ln1++;
						}

						for (int j = 0; j < secondLines.length; j++) {
							int jx = (screenWidth - currentGraphics.getFont().stringWidth(secondLines[j])) >> 1;
							currentGraphics.drawString(secondLines[j], jx, boundY + 5 + j * lineH + ln1 * lineH, Graphics.TOP | Graphics.LEFT);
							ln2++;
						}
						for (int j = 0; j < warningLines.length; j++) {
							int jx = (screenWidth - currentGraphics.getFont().stringWidth(warningLines[j])) >> 1;
							currentGraphics.drawString(warningLines[j], jx, boundY + 5 + j * lineH + ln1 * lineH + ln2 * lineH, Graphics.TOP | Graphics.LEFT);
							ln2++;
						}
						currentGraphics.setColor(0xFFFF00);
						drawSoftKeysColored(currentGraphics, "确定", "返回", 0xffffff);
					} catch (Exception e) {
						e.printStackTrace();
						errorText = e.toString();
					}
					break;
				case 89: // 退出
					try {
						fillScreen(currentGraphics, 0x00000000);
						paintExitLogo(g);
						promptText = "连接网络并退出游戏?";
						firstLines = wrapText(promptText, screenWidth - 30);
						lineH = currentGraphics.getFont().getHeight() + 2;
						boundY = (screenHeight >> 1) - lineH;
						if (boundY < 0) {
							boundY = 0;
						}
						currentGraphics.setColor(0xffffff);
						ln1 = 0;
						for (int j = 0; j < firstLines.length; j++) {
							int jx = (screenWidth - currentGraphics.getFont().stringWidth(firstLines[j])) >> 1;
							currentGraphics.drawString(firstLines[j], jx, boundY + 5 + j * lineH, Graphics.TOP | Graphics.LEFT);
							ln1++;
						}
						currentGraphics.setColor(0xFFFF00);
						drawSoftKeysColored(currentGraphics, "是", "否", 0xffffff);
					} catch (Exception e) {
						e.printStackTrace();
						errorText = e.toString();
					}
					break;
				case 90:
					fillScreen(currentGraphics, 0x00000000);

					// The banners load on the first paint; yesno.png loads on the first paint and
					// is drawn from the second paint on.
					if (upperBannerImage == null && lowerBannerImage == null) {
						upperBannerImage = Image.createImage(logoRoot + "shang.png");
						lowerBannerImage = Image.createImage(logoRoot + "xia.png");
					}
					int x0 = (screenWidth >> 1) - (upperBannerImage.getWidth() >> 1);
					// The upper banner ends at mid-height (clamped at 0) and the lower one sits
					// right under it.
					int y0 = (screenHeight >> 1) - upperBannerImage.getHeight();

					if (y0 < 0) {
						y0 = 0;
					}
					int lowerX = (screenWidth >> 1) - (lowerBannerImage.getWidth() >> 1);

					int lowerY = y0 + upperBannerImage.getHeight();
					g.drawImage(upperBannerImage, x0, y0, Graphics.TOP | Graphics.LEFT);
					if (yesNoImage == null) {
						yesNoImage = Image.createImage(logoRoot + "yesno.png");
					} else {
						g.drawImage(yesNoImage, 0, screenHeight - yesNoImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					}
					g.drawImage(lowerBannerImage, lowerX, lowerY, Graphics.TOP | Graphics.LEFT);
					break;
				case 91: // 游戏中弹出暂停界面
					fillScreen(currentGraphics, 0x00000000);
					currentGraphics.setColor(0xffffff);
					currentGraphics.drawString("按任意键继续游戏", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
					break;
				case 92:
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);

					g.setColor(0x00FFFFFF);
					g.setFont(font);
					g.drawString(messageText, screenWidth >> 1, screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
					break;
				case 94:
					wrappedLines = null;
					wrappedLines = wrapText(rankLines[1], screenWidth - (cjkCharWidth * 4));
					break;
				case 95: // 排行榜
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					wrappedLines = null;
					g.setFont(font);
					lineH = font.getHeight() + 2;
					g.setColor(0x00FFFFFF);
					g.drawString("排名", 10, 55, Graphics.TOP | Graphics.LEFT);
					g.drawString("玩家姓名", 70, 55, Graphics.TOP | Graphics.LEFT);
					g.drawString("积分", 190, 55, Graphics.TOP | Graphics.LEFT);
					if (rankTable != null) {
						for (int i = 0; i < 10; i++) {
							if (i >= rankTable.length) {
								break;
							}
							// The clip shows only whole rows of the area below the header.
							// Example: height 240 and line height 16 give (125/16)*16 = 112
							// pixels, 7 rows; at most 10 rows are drawn.
							g.setClip(0, 75, screenWidth, ((screenHeight - 115) / lineH) * lineH);
							g.drawString("" + (i + 1), 10 + cjkCharWidth, 75 + i * lineH + rankScroll, Graphics.TOP | Graphics.HCENTER);
							g.drawString(rankTable[i][1], 70 + cjkCharWidth * 2, 75 + i * lineH + rankScroll, Graphics.TOP | Graphics.HCENTER);
							g.drawString(rankTable[i][0], 190 + cjkCharWidth, 75 + i * lineH + rankScroll, Graphics.TOP | Graphics.HCENTER);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					break;
				case 100:
					try {
						paintSplash(g);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("logo的地方");
					}
					break;
			}


			// drawSoftKeysColored and the ranking screen narrow the clip, so it is reset for the
			// next paint.
			currentGraphics.setClip(0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the screen and draws the exit image centred. The first call only loads the image, so
	 * it appears from the next frame on; a missing image throws to the caller.
	 */
	private void paintExitLogo(Graphics g) throws IOException {
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (exitLogoImage == null) {
			exitLogoImage = Image.createImage(logoRoot + "exit.png");
		} else {
			g.drawImage(exitLogoImage, (screenWidth >> 1) - (exitLogoImage.getWidth() >> 1), (screenHeight >> 1) - (exitLogoImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paintBackground(Graphics g) {
		g.setColor(0x0067340B);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Falls back to a plain fill when the about dialog is missing, and always adds the back icon.
	 */
	private void paintAboutScreen(Graphics g) {
		if (aboutDialog != null) {
			aboutDialog.paint(g);
		} else {
			g.setColor(0x0067340B);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		drawCornerIcons(g, (byte) 0, (byte) 4);
	}

	/**
	 * Draws the labels 5 pixels in from the sides and 4 up from the bottom.
	 */
	public static void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
		if (leftKey != null) g.drawString(leftKey, 5, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);// 底部对齐
		if (rightKey != null) g.drawString(rightKey, screenWidth - 5, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);// 底部对齐
	}

	/**
	 * Keys 2, 4 and the 6 and 8 digit keys move down; 1, 3 and the 2 and 4 digit keys move up; 5,
	 * 6 and digit 5 select the row in menuSelection.
	 */
	private void handleMainKey(int keyCode) {
		switch (keyCode) {
			case 2: // 下
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
			case 4:
				moveDownMenu();
				break;
			case 1: // 上
			case Canvas.KEY_NUM4:
			case 3:
			case Canvas.KEY_NUM2:
				moveUpMenu();
				break;
			case 5:
			case 6:
			case Canvas.KEY_NUM5:
				switch (menuSelection) {
					case 0: // 游戏开始
						setScreen(2);

						break;
					case 1: //声音
						// Toggles sound and saves nothing; turning it on starts main.mid at once.
						if (gameOptions[0] == 0) {
							gameOptions[0] = 1;
							midiPlayer = new SoundPlayer(X.game.resourceRoot + "main.mid", "audio/midi", true);
							musicVolume = 80;
							midiPlayer.play();
						} else {
							gameOptions[0] = 0;
							if (midiPlayer != null) {
								midiPlayer.stop();
								midiPlayer.release();
								midiPlayer = null;
							}
						}
						break;
					case 2:
						returnScreen = 1;
						setScreen(4);
						break;
					case 3: //成就
						returnScreen = 1;
						setScreen(9);
						break;

					case 4:
						setScreen(3);
						helpScroll = 0;
						break;

					case 5://更多游戏
						setScreen(89);
						break;

					// Row 6 is only reachable when Assets.simpleLayout lets the cursor reach it.
					case 6: //退出游戏
						returnScreen = 1;
						setScreen(78);
						break;
				}
				break;

		}
	}

	/**
	 * Up and down wrap over rows 1..4. Left and right cycle the row's value with wrap (plane 0..3,
	 * opponents 0..2, difficulty 0..2) or flip alliance; key 5 and digit 5 act like right.
	 */
	private void handleSettingsKey(int keyCode) {
		switch (keyCode) {
			case 1: // 上
			case Canvas.KEY_NUM2:
				if (optionCursor == 1) {
					optionCursor = 4;
				} else {
					optionCursor--;
				}
				break;
			case 2: // 下
			case Canvas.KEY_NUM8:
				if (optionCursor == 4) {
					optionCursor = 1;
				} else {
					optionCursor++;
				}
				break;
			case 3: // 左
			case Canvas.KEY_NUM4:
				switch (optionCursor) {
					case 1:
						if (roleIndex > 0) {
							roleIndex = (byte) (roleIndex - 1);
						} else if (roleIndex == 0) {
							roleIndex = 3;
						}
						break;
					case 2:
						if (enemyIndex > 0) {
							enemyIndex = (byte) (enemyIndex - 1);
						} else if (enemyIndex == 0) {
							enemyIndex = 2;
						}
						break;
					case 3:
						if (difficultyLevel > 0) {
							difficultyLevel = (byte) (difficultyLevel - 1);
						} else if (difficultyLevel == 0) {
							difficultyLevel = 2;
						}
						break;
					case 4:
						allied = !allied;
						break;
				}
				break;
			case 4: // 右
			case 5:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
				switch (optionCursor) {
					case 1: //角色
						if (roleIndex < 3) {
							roleIndex = (byte) (roleIndex + 1);
						} else if (roleIndex == 3) {
							roleIndex = 0;
						}
						break;
					case 2:
						if (enemyIndex < 2) {
							enemyIndex = (byte) (enemyIndex + 1);
						} else if (enemyIndex == 2) {
							enemyIndex = 0;
						}
						break;
					case 3:
						if (difficultyLevel < 2) {
							difficultyLevel = (byte) (difficultyLevel + 1);
						} else if (difficultyLevel == 2) {
							difficultyLevel = 0;
						}
						break;
					case 4:
						allied = !allied;
						break;
				}
				break;
			case 6:
				// Saves the options, frees the menu sprites and starts loading the game.
				saveOptions();
				releaseSprites();

				setScreen(5);
				break;
			case 7:
				releaseSprites();
				setScreen(1);
				break;
		}
	}

	/**
	 * Moves the cursor over six rows with wrap. Selecting runs the row's action: resume, sound,
	 * help, achievements, return confirm or exit confirm; help, achievements and exit come back to
	 * the game through returnScreen 5.
	 */
	private void handleMenuKey(int keyCode) {

		switch (keyCode) {
			case 2: // 下
			case Canvas.KEY_NUM8:

				menuIndex++;
				if (menuIndex >= gameMenuItems.length) {
					menuIndex = 0;
				}
				break;
			case 1: // 上
			case Canvas.KEY_NUM2:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = gameMenuItems.length - 1;
				}
				break;
			case 6:
			case 5:
			case Canvas.KEY_NUM5:
				switch (menuIndex) {
					case 0: // 继续游戏
						setScreen(5);
						gameScene.hideStarted = false;
						menuIndex = 0;
						if (gameMenuSprite != null) {
							gameMenuSprite.setAnimation(menuIndex + gameOptions[0] * 6);
							gameMenuSprite.update();
						}
						exitLogoImage = null;
						break;
					case 2: //游戏说明
						returnScreen = 5;
						setScreen(4);
						break;
					case 3: //成就榜单
						returnScreen = 5;
						setScreen(9);
						break;
					case 1: //声音
						if (gameOptions[0] == 0) {
							gameOptions[0] = 1;
							// Turning sound on inside a game starts bg.mid.
							midiPlayer = new SoundPlayer(X.game.resourceRoot + "bg.mid", "audio/midi", true);
							musicVolume = 80;
							midiPlayer.play();
						} else {
							gameOptions[0] = 0;
							if (midiPlayer != null) {
								midiPlayer.stop();
								midiPlayer.release();
								midiPlayer = null;
							}
						}
						break;
					case 4: //回主菜单
						setScreen(20);
						break;
					case 5: //退出游戏
						returnScreen = 5;
						setScreen(78);
						break;
				}
				break;

			// Key 7 resumes the game like row 0, but keeps the exit image.
			case 7: //返回游戏
				setScreen(5);
				gameScene.hideStarted = false;
				menuIndex = 0;
				if (gameMenuSprite != null) {
					gameMenuSprite.setAnimation(menuIndex + gameOptions[0] * 6);
					gameMenuSprite.update();
				}

				break;
		}

	}

	/**
	 * Without simpleLayout the cursor wraps over 0..5 (length 7 minus 2); with it over 0..6.
	 * Example: 5 goes to 0 in the first case and to 6 in the second.
	 */
	public void moveDownMenu() {
		if (!Assets.simpleLayout) {
			if (menuSelection < startMenuItems.length - 2) {
				menuSelection++;
			} else {
				menuSelection = 0;
			}
		} else {
			if (menuSelection < startMenuItems.length - 1) {
				menuSelection++;
			} else {
				menuSelection = 0;
			}
		}
	}

	public void moveUpMenu() {
		if (!Assets.simpleLayout) {
			if (menuSelection > 0) {
				menuSelection--;
			} else {
				menuSelection = startMenuItems.length - 2;
			}
		} else {
			if (menuSelection > 0) {
				menuSelection--;
			} else {
				menuSelection = startMenuItems.length - 1;
			}
		}
	}

	/**
	 * Draws the labels with their tops at the soft-key row and leaves the clip narrowed to that
	 * area; paint restores it at the end.
	 */
	private void drawSoftKeysColored(Graphics g, String leftLabel, String rightLabel, int color) {
		g.setColor(color);
		g.setClip(6, screenHeight - FlightChessCanvas.font.getHeight() - 3, screenWidth, screenHeight - FlightChessCanvas.font.getHeight() - 3);
		g.drawString(leftLabel, 6, screenHeight - FlightChessCanvas.font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
		g.drawString(rightLabel, screenWidth - 6, screenHeight - FlightChessCanvas.font.getHeight() - 3, Graphics.TOP | Graphics.RIGHT);

	}

	/**
	 * Icons are 1-based into iconImages and 0 draws nothing; the left one sits in the bottom-left
	 * corner and the right one in the bottom-right.
	 */
	public void drawCornerIcons(Graphics g, byte leftIcon, byte rightIcon) {
		if (leftIcon > 0) {
			g.drawImage(iconImages[leftIcon - 1], 0, screenHeight - iconImages[leftIcon - 1].getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (rightIcon > 0) {
			g.drawImage(iconImages[rightIcon - 1], screenWidth - iconImages[rightIcon - 1].getWidth(), screenHeight - iconImages[rightIcon - 1].getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	private void paintGameMenu(Graphics g) {
		if (gameMenuSprite != null) {
			// Runs every frame, so it sets the animation shown: menuIndex + 6 when sound is off
			// and menuIndex when it is on. This replaces the index set by setScreen and
			// handleMenuKey.
			gameMenuSprite.setAnimation(menuIndex + (1 - gameOptions[0]) * 6);
			gameMenuSprite.update();
			gameMenuSprite.draw(g, screenWidth >> 1, screenHeight >> 1);
		} else {
			// Fallback box of half the screen width. Example at height 240 with font height 16:
			// ifh is 1200/204 = 5, the height is 6*21 = 126 and ry is 120-63 = 57; rows are spaced
			// by the font height alone.
			int ifh = 5 * screenHeight / (17 * 12);
			int fw = font.stringWidth(gameMenuItems[0]);
			int rw = screenWidth >> 1;
			int rh = gameMenuItems.length * (font.getHeight() + ifh);
			int rx = (screenWidth >> 1) - (rw >> 1);
			int ry = (screenHeight >> 1) - (rh >> 1);
			int i = 0;
			if (ry < 5) {
				ry = 15;
				rh = gameMenuItems.length * (font.getHeight() + ifh) - 7;
			}
			g.setColor(0x009D9D9D);
			g.fillRect(rx, ry - 10 + menuScrollY, rw, rh);

			g.setColor(0x00FFFFFF);
			g.drawRect(rx - 1, ry - 10 - 1 + menuScrollY, rw + 1, rh + 1);

			g.setColor(0x002DA8F3);
			g.drawRect(rx - 2, ry - 10 - 2 + menuScrollY, rw + 3, rh + 3);

			g.setColor(0x002DA8F3);

			g.drawRect(rx - 4, ry - 10 - 4 + menuScrollY, rw + 7, rh + 7);

			g.drawRect(rx - 5, ry - 10 - 5 + menuScrollY, rw + 9, rh + 9);

			g.setColor(0x00FFFFFF);
			g.drawRect(rx - 6, ry - 10 - 6 + menuScrollY, rw + 11, rh + 11);
			g.setColor(0X000000);
			// The highlight bar is as wide as the first menu entry.
			g.fillRect((screenWidth >> 1) - (fw >> 1), menuIndex * (font.getHeight() + i) + ry, fw, font.getHeight());
			g.setColor(0X00FFFFFF);
			for (int l = 0, ln = 0; l < gameMenuItems.length; l++, ln++) {

				if (l == 1) {//声音
					if (gameOptions[0] == 1) {
						g.drawString(menuLabels[l] + "开", (screenWidth >> 1) - (fw >> 1), ln * (font.getHeight() + i) + ry, 0);
					} else {
						g.drawString(menuLabels[l] + "关", (screenWidth >> 1) - (fw >> 1), ln * (font.getHeight() + i) + ry, 0);
					}
				} else {
					g.drawString(menuLabels[l], (screenWidth >> 1) - (fw >> 1), ln * (font.getHeight() + i) + ry, 0);
				}
			}
		}
		drawCornerIcons(g, (byte) 1, (byte) 4);
	}

	public void paintRoleMenu(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(-11225355);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// Row spacing is 60*H/320 + 5. At height 240 it is 50 and menuCenterY is 30, so rows sit
		// at 42, 92, 142 and 192, and the cursor takes the row of optionCursor.
		menuCenterX = (screenWidth >> 1) + FlightChessScene.cameraOffset;
		menuCenterY = screenHeight >> 3;
		int verticalSpacing = 60 * screenHeight / 320 + 5;
		// The plane sprite has three animations per plane, one for each difficulty.
		menuSprites[1].setAnimation(roleIndex * 3 + difficultyLevel);
		menuSprites[2].setAnimation(enemyIndex);
		menuSprites[3].setAnimation(difficultyLevel);
		menuSprites[4].setAnimation(allied ? 1 : 0);
		for (int i = 1; i < menuSprites.length; i++) {
			menuSprites[i].update();
			menuSprites[i].draw(g, menuCenterX, menuCenterY + 12 + (i - 1) * verticalSpacing);
		}
		menuSprites[0].update();
		menuSprites[0].draw(g, menuCenterX, menuCenterY + 12 + (optionCursor - 1) * verticalSpacing);
		drawCornerIcons(g, (byte) 6, (byte) 4);
	}

	/**
	 * Draws the main-menu background and the sprite animation for the selected row, loading
	 * anything missing.
	 */
	private void paintStartScreen(Graphics g) {
		System.out.println(menuSelection);
		if (mainBgImage == null) {
			mainBgImage = loadImage(resourceRoot + "m.png");
		}
		if (backgroundImage == null) {
			backgroundImage = loadImage(resourceRoot + "bgs.png");
		}
		menuCenterX = 80;
		menuCenterY = 270;
		itemSpacing = 34;
		if (mainBgImage != null) {
			g.drawImage(mainBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			// If m.png is missing, bgs.png is loaded in its place and drawn from the next frame
			// on.
			mainBgImage = loadImage(resourceRoot + "bgs.png");
		}
		if (mainSprite == null) {
			mainSprite = new SpriteAnimator(resourceRoot + "main.png", resourceRoot + "main.crd");
		}
		// Row 0 uses animation 0 and row 1 uses 1 (sound on) or 2 (sound off); rows 2..6 use 3..7.
		int idx = 0;
		if (menuSelection < 2) {
			idx = menuSelection;
		} else {
			idx = menuSelection + 1;
		}
		if (menuSelection == 1) {
			if (gameOptions[0] == 1) {
				idx = 1;
			} else {
				idx = 2;
			}
		}
		if (mainSprite != null) {
			mainSprite.setAnimation(idx);
			mainSprite.update();
			// Drawn centred at one fifth of the height above the bottom, which is (160, 192) at
			// 320×240.
			mainSprite.draw(g, screenWidth >> 1, screenHeight - screenHeight / 5);
		}


	}

	/**
	 * Builds the purchase result dialog in mode 2, which screen 66 treats as a result. A false
	 * success always shows the failure text; an unlisted mode gives an empty message.
	 */
	public void showPayDialog(boolean success, byte mode) {
		smsDialog = null;
		String msg = "";
		switch (mode) {

			case 0:
				msg = "发送成功\n获得金币9999";
				break;
			case 1:
				msg = "发送短信成功!";
				// A mode-1 result clears smsPending, so the dialog screens go back to one soft-key
				// label.
				smsPending = false;
				break;
			case 4:
				msg = "已购买！";
				break;
		}
		if (smsDialog == null) {
			if (success) {
				smsDialog = new MenuDialog(msg, null, 0, 0, 128, 100);
			} else {
				smsDialog = new MenuDialog("发送短信失败!", null, 0, 0, 128, 100);
			}
		}

		smsDialog.computeHeight();
		smsDialog.setPosition(screenWidth, screenHeight);
		smsDialog.setShowCounter(false);
		smsDialog.setMode((byte) 2);
	}

	/**
	 * Only mode 1 builds a dialog; any other mode leaves feeDialog null.
	 */
	public void showFeeInfo(byte mode) {
		feeDialog = null;
		switch (mode) {
			case 1: { // 付费说明
				smsPending = true;
				// Before any purchase, the price notice and bonus offer frame the template; after
				// one purchase, the text asks for the remaining message.
				if (purchaseCount != 0) {
					errorText = "您已发送1条,还需1条.请点确认第2条.\n";
				} else {
					errorText = "\n现在注册您更能得到所有道具加50的道具大礼包一个快快行动吧!";
				}
				// Fills the template's placeholders with the app name, the purchase label and a
				// newline.
				String s1 = ShopScreen.replacePlaceholder(Assets.templateText, "YYY", Assets.appName);
				String s2 = ShopScreen.replacePlaceholder(s1, "XXX", "购买短信激活");
				String s3 = ShopScreen.replacePlaceholder(s2, "AAA", "\n");
				if (purchaseCount != 0) {
					errorText += s3 + "\n" + "欢迎来到飞行棋的世界，展开奇妙的旅行吧！\n";
				} else {
					errorText = "3D玩具飞行棋注册费4元,需发送2条扣费短信.请点击确认第1条.\n" +
							s3 + errorText
							+ "\n欢迎来到飞行棋的世界，展开奇妙的旅行吧！\n";
				}

				feeDialog = new MenuDialog("资费说明", errorText, 0, 0, screenWidth, screenHeight);
			}
			break;
			default:
				break;
		}
	}

	protected void pointerReleased(int x, int y) {
		pendingKey = -1000;
	}

	/**
	 * Turns a tap into a key code: bottom-left 50×20 gives 6, bottom-right gives 7, and both
	 * override the game's top-right tap (digit 0 in scene state 3). Any other tap queues 0.
	 */
	public void pointerPressed(int x, int y) {

		int key = 0;
		if (screenState == 5) {
			switch (FlightChessScene.sceneState) {
				case 3:
					if (containsPoint(x, y, 279, 0, 44, 37)) key = Canvas.KEY_NUM0;
					break;
				default:
					break;
			}
		}
		if (paused) {
			return;
		}
		if (x < 50 && y > screenHeight - 20) {
			key = 6;
		} else if (x > screenWidth - 50 && y > screenHeight - 20) {
			key = 7;
		}
		pendingKey = key;
	}

	/**
	 * Draws w horizontal lines stepping down from y. Without center the half-width shrinks from
	 * w-1 to 0; with it, it grows from 0. Example with w = 3: line widths 5, 3, 1 without center
	 * and 1, 3, 5 with it.
	 */
	public void drawHorizontalBar(Graphics g, int x, int y, int w, boolean center, int color) {
		g.setColor(color);
		int offset = 0;
		if (!center) {
			offset = (w - 1);
		}
		for (int i = 0; i < w; i++) {
			g.drawLine(x - (offset - i), y + i, x + (offset - i), y + i);
		}
	}

	/**
	 * Same shape turned on its side: drawLine gets y+i as the horizontal coordinate and the
	 * x-based values as vertical ones.
	 */
	public void drawVerticalBar(Graphics g, int x, int y, int w, boolean center, int color) {
		g.setColor(color);
		int offset = 0;
		if (!center) {
			offset = (w - 1);
		}
		for (int i = 0; i < w; i++) {
			g.drawLine(y + i, x - (offset - i), y + i, x + (offset - i));
		}
	}

	/**
	 * Both edges are inclusive, so the test accepts w+1 columns; (279, 0, 44, 37) accepts x from
	 * 279 to 323.
	 */
	static final boolean containsPoint(int px, int py, int x, int y, int w, int h) {
		if (px >= x && px <= x + w && py >= y && py <= y + h) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the background and logo0..logo8. An exception stops at the failing image and leaves
	 * the remaining entries null.
	 */
	public void loadSplashImages() {
		splashLogos = new Image[9];
		try {
			splashFrame = 0;
			splashBackground = Image.createImage(logoRoot + "bg.png");
			for (int i = 0; i < splashLogos.length; i++) {
				splashLogos[i] = Image.createImage(logoRoot + "logo" + i + ".png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 开场标志动画，播放完后进入主菜单
	public void paintSplash(Graphics g) {
		// Advances one frame per paint call, so at the 100 ms loop interval it lasts about 5.5
		// seconds; past 55 nothing is drawn.
		if (splashFrame > 55) {
			return;
		}
		int originX = 0;
		int originY = 0;
		int logoX = 36;
		int logoY = 103;
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (splashBackground != null) {
			originX = (screenWidth - splashBackground.getWidth()) / 2;
			originY = (screenHeight - splashBackground.getHeight()) / 2;
			g.drawImage(splashBackground, originX, originY, Graphics.TOP | Graphics.LEFT);
		}
		if (splashLogos != null && splashLogos[0] != null && splashLogos[1] != null && splashLogos[2] != null) {
			// Frames 0..4 show logos 0..2 in three slots 52 pixels apart, and frame 5 shows them 9
			// pixels lower.
			if (splashFrame < 5) {
				for (int i = 0; i < 3; i++) {
					g.drawImage(splashLogos[i], originX + logoX + i * 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else if (splashFrame >= 5 && splashFrame < 6) {
				for (int i = 0; i < 3; i++) {
					g.drawImage(splashLogos[i], originX + logoX + i * 52, originY + 112, Graphics.HCENTER | Graphics.VCENTER);
				}
			} else if (splashFrame >= 6 && splashFrame < 25) {
				// Frames 6..24 rotate logos 5..7 through the slots; frame 6 shows 5, 6, 7 and
				// frame 7 shows 6, 7, 5.
				g.drawImage(splashLogos[5 + splashFrame % 3], originX + 35 + 0, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[5 + (splashFrame + 1) % 3], originX + 35 + 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[5 + (splashFrame + 2) % 3], originX + 35 + 104, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			} else if (splashFrame >= 25 && splashFrame < 26) {
				g.drawImage(splashLogos[8], originX + logoX + 0, originY + 98, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[5 + (splashFrame + 1) % 3], originX + 35 + 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[5 + (splashFrame + 2) % 3], originX + 35 + 104, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			} else if (splashFrame >= 26 && splashFrame < 27) {
				g.drawImage(splashLogos[8], originX + logoX + 0, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[3], originX + logoX + 52, originY + 98, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[5 + (splashFrame + 2) % 3], originX + 35 + 104, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			} else if (splashFrame >= 27 && splashFrame < 28) {
				g.drawImage(splashLogos[8], originX + logoX + 0, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[3], originX + logoX + 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[4], originX + logoX + 104, originY + 98, Graphics.HCENTER | Graphics.VCENTER);
			} else if (splashFrame >= 28 && splashFrame < 55) {
				g.drawImage(splashLogos[8], originX + logoX + 0, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[3], originX + logoX + 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(splashLogos[4], originX + logoX + 104, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		splashFrame++;
		// At frame 55 the final logos are drawn once more, the counter is reset and the main menu
		// is opened.
		if (splashFrame == 55) {
			g.drawImage(splashLogos[8], originX + logoX + 0, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(splashLogos[3], originX + logoX + 52, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(splashLogos[4], originX + logoX + 104, originY + logoY, Graphics.HCENTER | Graphics.VCENTER);
			splashFrame = 0;
			setScreen(1);
		}
	}

	static {
		pendingPrompt = false;
		flagByte = 0;
		purchaseCount = 0;
		purchaseTotal = 0;
		canRetry = true;

		gameMessage = "";

		pageIndex = 0;
		// Set in the static block so the font exists before the constructor and static helpers use
		// it; cjkCharWidth is final and depends on it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		cjkCharWidth = font.charWidth('国');
	}
}
