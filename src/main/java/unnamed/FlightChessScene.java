/*
 * Runs one flight-chess match. It loads music, map and sprites in numbered stages, builds four
 * pieces for the human (row 0) and for each computer side, and then drives every turn through the
 * static sceneState. updateFrame animates the pieces and calls updateState, which rolls for
 * computer rows, chooses a piece, and walks it one cell at a time through prepareNextStep,
 * animateStep and handleArrival before finishMove or nextTurn hands play on; handleKey feeds the
 * same states for the human. paintScene draws the map, gifts, pieces, dialogs and overlays using
 * the camera offsets held in AchievementTable. Turn data such as the current row, dice value,
 * remaining steps and hold timers is static, so it is shared by all instances, and queued dialogs
 * or achievements pause the loop until keys dismiss them.
 */
package unnamed;

import com.X;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 飞行棋游戏场景
 * 负责棋局逻辑、按键处理和绘制
 */
public class FlightChessScene {
    /**
     * Color index of the human side. It is passed to Piece for row 0, picks the player sprite
     * files, and is the start argument of pathOrder, so the opponents take the other colors in a
     * fixed order.
     */
    public byte playerIndex; // 玩家自己的颜色索引
    /**
     * Number of computer sides. pieceGrid and pieceSprites get playerCount + 1 rows, row 0 always
     * being the human, and nextTurn cycles currentRow from 0 up to playerCount.
     */
    public byte playerCount; // 电脑对手数量
    public byte difficulty; // 游戏难度（0~2）
    /**
     * When set, isStackedOnSameSquare stops computer sides from capturing each other. The odds of
     * a computer choosing a capture or a same-color landing also rise by 15 points for each
     * opponent beyond the first.
     */
    public boolean allied;
    /**
     * Built in setupScene stage 3 by dropping the last character of resourceRoot, so the "_map/"
     * and "_role/" folders are named as siblings of the resource root rather than as folders
     * inside it.
     */
    public String mapPrefix = ""; // 去掉末尾分隔符的资源目录

    /**
     * Indexed by pieceGrid row, not by color. The entry for currentRow names the piece that
     * prepareNextStep, animateStep and handleArrival act on.
     */
    public byte[] currentPieceIndex = { 0, 0, 0, 0 }; // 每一方当前移动的棋子
    /**
     * Copied back into currentPieceIndex when the dice hold ends, so the focus starts on the piece
     * this side moved last.
     */
    public byte[] lastPieceIndex = { 0, 0, 0, 0 }; // 每一方上一次选择的棋子
    /**
     * State 7 reads only row 0's count: four finished pieces while rounds remain give the victory
     * image.
     */
    public byte[] piecesFinished = { 0, 0, 0, 0 }; // 每一方到达终点的棋子数量

    public byte planesLost; // 玩家被撞回机场的次数

    /**
     * Set in setupScene stage 10 and copied into roundsRemaining, which nextTurn then counts down.
     */
    public int startRounds; // 初始回合数
    /**
     * Static and set to true again by each constructor. While it is true, stage 10 adds 30 rounds,
     * and drawHud uses it to choose its fallback corner icons.
     */
    public static boolean firstRun = true;

    /**
     * Holds Countdown entries whose cell is a zero-based cell index. Item 1 blocks a piece, item 2
     * sends it home and item 4 is a gift. nextTurn drops each entry whose tick returns true.
     */
    public Vector eventList; // 棋盘上放置的道具（乌云、飓风、礼物）
    /**
     * Entries are decimal strings that state 10 parses with Integer.parseInt. Only the head entry
     * is shown, and the close key pops it.
     */
    public Vector messageList; // 待显示的成就编号
    /**
     * MenuDialog queue. paintScene draws only the head dialog, and the close key removes it until
     * the queue is empty, which clears dialogActive.
     */
    public Vector dialogList; // 提示对话框

    public Image mapImage; // 地图背景
    public Image scoreDigitsImage; // 道具数量数字
    public Image countDigitsImage; // 剩余回合数字
    public Image resultImage; // 胜利或失败图像
    public Image itemImage; // 底部道具栏
    public Image cubeImage; // 骰子框
    public Image giftImage; // 礼物

    public Image[] diceFaceImages; // 各颜色的骰子框图标

    /**
     * Only column 0 of each row loads its image and frame files. Pieces 1 to 3 share that data
     * through the copy constructor.
     */
    public SpriteAnimator[][] pieceSprites; // 棋子动画，pieceSprites[玩家][棋子]
    /**
     * Indexed by a piece's side, one entry per color. createPieces sets entry i to animation 2 * i
     * + 1.
     */
    public SpriteAnimator[] markerSprites; // 棋子头顶的标记
    public SpriteAnimator diceSprite; // 骰子动画
    public SpriteAnimator faceSprite; // 棋子表情
    public SpriteAnimator handSprite; // 选择手势
    public SpriteAnimator starSprite; // 无敌新星
    public SpriteAnimator cloudSprite; // 乌云
    public SpriteAnimator hurricaneSprite; // 飓风
    public SpriteAnimator controllerSprite; // 遥控骰子
    public SpriteAnimator focusSprite; // 格子标记框
    public SpriteAnimator cjwcSprite; // 成就完成动画
    public SpriteAnimator cjwc2Sprite; // 成就完成动画
    public SpriteAnimator slideSprite; // 胜利动画
    public SpriteAnimator slideBackSprite; // 失败动画

    /**
     * Row 0 is the human and rows 1 to playerCount are computer sides in pathOrder order. Every
     * row holds four pieces.
     */
    public Piece[][] pieceGrid; // 棋子，pieceGrid[玩家][棋子]

    /**
     * Set by handleKey on any key once the result image has settled.
     */
    public boolean exitPending; // 结束画面中按键后退出
    public boolean won; // 是否胜利
    /**
     * Set by a back press that the key switch does not consume. After that, updateFrame does
     * nothing, and paintScene stops before the hazards and overlays.
     */
    public boolean hideStarted;
    /**
     * Set by drawStateOverlay when the dice animation reaches its last frame. checkHoldTimer
     * clears it again when the 1200 ms hold expires.
     */
    public boolean diceRollDone; // 骰子动画已播放完毕
    /**
     * Set when a landing starts a same-color jump, or when a stack sends the mover home. The next
     * landing consumes it through beginFlyJump instead of looking for another jump.
     */
    public boolean pendingArrival;
    /**
     * While set, nextStepFor routes the piece through its flightCells entries and animateStep
     * calls moveToward with false. At a landing it also stops handleArrival from lowering
     * remainingSteps.
     */
    public boolean eventPending;
    /**
     * Makes prepareNextStep compute the next cell only once per cell. animateStep clears it after
     * the arrival has been handled.
     */
    public boolean stepInProgress; // 棋子正在走一格
    /**
     * While set, updateFrame skips updateState, so the turn waits while piece animations keep
     * running.
     */
    public boolean faceShowing;

    /**
     * Zero-based cell index used to look up pathCoords for the camera, the focus frame and the
     * hand. updateCamera ignores values outside 0 to 95.
     */
    public static int cameraFocusStep = -1; // 镜头对准的格子
    /**
     * Static, so it survives across instances until setSceneState changes it. States 3 to 10 are
     * handled by updateState, drawStateOverlay and handleKey, and state 1 passes drawing and keys
     * to the shop.
     */
    public static int sceneState = -1; // 场景状态
    /**
     * Row of pieceGrid whose turn it is; row 0 is the human.
     */
    public static int currentRow = -1; // 当前行动的一方
    /**
     * -1 between turns and 1 to 6 after a roll. A 6 makes finishMove give the same side another
     * roll.
     */
    public static int diceValue = -1; // 骰子点数
    /**
     * Item code being placed in state 9 (1 cloud, 2 hurricane), or -1 when nothing is being
     * placed.
     */
    public static int placingItem = -1; // 正在摆放的道具
    public static int spareStep = -1;
    /**
     * Lowered once per cell by advanceStep. State 6 keeps stepping while it is 0 or more and
     * finishes the move once it drops below 0.
     */
    public static int remainingSteps; // 剩余步数
    /**
     * Lowered each time the turn comes back to row 0. When it reaches 0 or less, nextTurn enters
     * state 7.
     */
    public static int roundsRemaining; // 剩余回合数
    /**
     * Start time of the 1200 ms hold in checkHoldTimer; 0 means the timer is not running.
     */
    public static long lastStopTime = 0L;
    /**
     * Start time of the 500 ms hold in checkHoldTimer; 0 means the timer is not running.
     */
    public static long lastPressTime = 0L;

    /**
     * Becomes true on the frame after the result image reaches its resting y. From then on, any
     * key requests exit.
     */
    public boolean resultShown; // 结果图像已到位
    /**
     * True from picking the star in state 3 until it is confirmed or cancelled in state 5. While
     * it is set, updateState returns early, so neither the skip check nor the computer choice
     * runs.
     */
    public boolean placingStar; // 正在使用无敌新星
    /**
     * Result of isSquareFree for targetStep, recomputed on every cursor move. It blocks
     * confirmation and switches the hand animation.
     */
    public boolean targetValid; // 道具目标格子可用
    public boolean moveInProgress;
    /**
     * Limits the state 10 bounce to a single nudge; it is reset when the achievement is closed.
     */
    public boolean bumpFlag;
    /**
     * While set, the state 3 arrow keys pan the camera in 10 pixel steps and updateCamera stops
     * following the focus cell. drawHud also shows flashing edge bars instead of the HUD.
     */
    public boolean freeCamera; // 自由查看地图
    public int resultX; // 结果图像X坐标
    /**
     * Starts above the screen. State 7 moves it down 25 pixels per frame until it reaches the
     * centered position.
     */
    public int resultY = -20; // 结果图像Y坐标
    /**
     * Stored by setSceneState when state 10 is entered from another state, and restored when the
     * last queued achievement is closed.
     */
    public int savedSceneState; // 进入成就显示前的场景状态

    /**
     * Zero-based choice in state 8, wrapping between 0 and 5. The confirmed dice value is
     * cursorIndex + 1.
     */
    public static byte cursorIndex; // 遥控骰子选择的点数索引
    /**
     * One-based step number for item placement, kept between 17 and 72 by the cursor keys. It is
     * stored into a Countdown as targetStep - 1.
     */
    public byte targetStep; // 道具摆放的目标格子
    /**
     * Pixels added to both coordinates of the achievement sprites.
     */
    public byte bounceOffset; // 成就动画的偏移量

    /**
     * itemX centers the item bar (load stage 4) and itemY keeps it 5 pixels above the bottom edge
     * (stage 3).
     */
    public int itemX;
    public int itemY; // 道具栏位置
    public int cubeX; // 骰子框X坐标
    public int shownFace = -1;

    public SpriteAnimator slideSpriteHolder;

    public static int cameraOffset = 0;

    /**
     * Four pairs of offsets, one pair per item code 0 to 3. drawHud adds itemX to each x and
     * subtracts 80 from each y.
     */
    public int[] digitPositions = { 63, 222, 24, 256, 99, 256, 63, 298 }; // 道具数量数字的位置

    /**
     * Created by paintScene the first time state 1 is drawn. It then receives paint, key and
     * onEnter calls for as long as state 1 lasts.
     */
    public static ShopScreen shop = null;

    /**
     * Gates tutorials 4 and 10, and is set to true again whenever the human rolls a 6.
     */
    boolean hintEnabled = true;
    int spareCount = 0;
    int spareValue = 0;
    /**
     * Reset to 10 and 5 at the start of every drawStateOverlay call, then added to the dice icon
     * position.
     */
    private int spriteOffsetX;
    private int spriteOffsetY;

    /*
     * 教程文本
     */
    public final String[] tutorialTexts = {
            "欢迎开始飞行棋之旅,将机场内的4架飞机全部飞到终点即胜利.本局开始由您先走。现在您可以按5键或中间键投掷骰子,或者按2,4,6,8或相应的方向键使用道具，按0键可以看地图",
            "4/6键或左右方向键控制光标选择您想要的点数,5键或确定键确认.",
            "只有投出5或6点,飞机才能够起飞,现在轮到其他玩家投掷了.",
            "运气不好?尝试一下遥控骰子吧,按2或上方向键使用遥控骰子.",
            "投到6就可以获得连投奖励再投一次.配合遥控骰子,一直连投到获胜也是可以的哦.",
            "飓风可以把落在上面的飞机席卷回家.用4/6键或左右方向键循环选择摆放位置,5键确认.将飓风放在敌人的家门口,敌人就无法出场了！",
            "乌云可以阻挡飞机前进.用4/6键或左右方向键循环选择摆放位置,5键确认.将乌云放在自己飞机后面,敌人就追不上来了哦.",
            "无敌新星,攻击敌人叠子时不受伤害,道具和碰撞对自己都无效哦!用4/6键或左右方向键选择摆放位置，5键确认.",
            "跳子:正好走到与飞机颜色相同的格子时,就会向下一个同色格跳跃!",
            "飞子:正好走到与飞机颜色相同的划有虚线的格子时,就会向目标格飞跃!",
            "已经投完骰子,就要开始选择想要移动的飞机,无法使用道具了.",
            "走到有敌机的格子可以把敌机撞回机场，注意如果是两架以上的敌机，不用无敌新星的话自己也会被撞回机场."
    };
    /**
     * Static. While it is true, updateFrame halts the game logic and handleKey only pages or
     * closes dialogs. showTutorial, showMessage and the shop branch of paintScene set it.
     */
    public static boolean dialogActive = false; // 有提示对话框正在显示

    /**
     * Row 0 piece under the hand in state 5. The selection keys wrap it through 0 to 3.
     */
    byte selectedRole; // 玩家选中的棋子

    Image[] spareImages = null;

    /**
     * 构造函数
     *
     * @param playerIndex  玩家颜色索引
     * @param playerCount  电脑对手数量
     * @param difficulty   游戏难度
     * @param allied       电脑对手是否结盟
     */
    public FlightChessScene(byte playerIndex, byte playerCount, byte difficulty, boolean allied) {
        // firstRun is static, so constructing any scene resets it for all. The other arguments are
        // only stored here; loading happens later through setupScene.
        firstRun = true;
        this.playerIndex = playerIndex;
        this.playerCount = playerCount;
        this.difficulty = difficulty;
        this.allied = allied;
    }

    /**
     * 分阶段加载场景
     *
     * @param stage 加载阶段编号
     */
    public void setupScene(int stage) {
        // Stages must run in increasing order. Stage 2 uses the player made in stage 1, stages 5
        // to 9 fill arrays made in stage 4, and stage 11 adds to the eventList created in stage
        // 10. Unknown stage numbers do nothing.
        switch (stage) {
            case 1: // 背景音乐
                // Any player left over is stopped and dropped before the looping background music
                // player is created.
                if (X.game.midiPlayer != null) {
                    X.game.midiPlayer.stop();
                    X.game.midiPlayer = null;
                }
                X.game.midiPlayer = new SoundPlayer(X.game.resourceRoot + "bg.mid", "audio/midi", true);
                break;
            case 2: // 按设置播放音乐
                // When option 0 is 1, music plays at the saved volume. Otherwise the player is
                // kept but set to volume 0.
                if (X.game.gameOptions[0] == 1) {
                    X.game.midiPlayer.setVolume(X.game.musicVolume);
                    X.game.midiPlayer.play();
                    break;
                }
                X.game.midiPlayer.setVolume(0);
                break;
            case 3: // 随机选择地图
                int mapIndex = RandomUtil.nextBounded(2);
                mapPrefix = X.game.resourceRoot.substring(0,
                        X.game.resourceRoot.length() - 1);
                // The random index selects one of the map images in the map folder.
                // AchievementTable.initTiles runs here, before stage 9 creates any piece.
                mapImage = FlightChessCanvas.loadImage(mapPrefix + "_map/" + "map" + mapIndex + ".png");
                AchievementTable.initTiles();
                break;
            case 4:
                // One row per side: row 0 for the human plus one for each computer opponent.
                pieceGrid = new Piece[playerCount + 1][4];
                pieceSprites = new SpriteAnimator[playerCount + 1][4];
                markerSprites = new SpriteAnimator[4];
                loadSceneSprites(1);
                break;
            case 5:
                loadSceneSprites(2);
                break;
            case 6:
                loadSceneSprites(3);
                break;
            case 7:
                loadSceneSprites(4);
                break;
            case 8:
                loadSceneSprites(5);
                break;
            case 9:
                loadSceneSprites(6);
                // createPieces needs mapPrefix from stage 3 and the arrays from stage 4.
                createPieces();
                break;
            case 10: // 计算回合数
                if (firstRun) {
                    // Example: with three opponents the penalty term is 0, and with one opponent
                    // it removes 10 rounds. The first run adds 30 more.
                    startRounds = LookupTables.roundCounts[difficulty] - (3 - (playerCount)) * 5 + 30;
                } else {
                    startRounds = LookupTables.roundCounts[difficulty] - (3 - (playerCount)) * 5;
                }
                roundsRemaining = startRounds;
                eventList = new Vector(10, 1);
                messageList = new Vector(3, 1);
                break;
            case 11:
                // Creates the dialog queue, then places one gift (item 4) on a cell index of 17 or
                // more. The match opens in state 3 with row 0 to roll.
                dialogList = new Vector(3, 1);
                // 在棋盘上随机放一个礼物
                eventList.addElement(new Countdown(4,
                        RandomUtil.nextBounded(55) + 17));
                setSceneState(3);
                break;
            default:
                break;
        }
    }

    /**
     * 分阶段加载精灵和图像资源
     *
     * @param sceneType 加载阶段编号
     */
    public void loadSceneSprites(int sceneType) {
        // Stage 3 reads itemImage loaded in stage 2, and stage 4 reads it again, so these stages
        // also depend on their order.
        switch (sceneType) {
            case 1:
                diceSprite = new SpriteAnimator(X.game.resourceRoot + "1to6.png",
                        X.game.resourceRoot + "1to6.crd");
                faceSprite = new SpriteAnimator(X.game.resourceRoot + "pface.png",
                        X.game.resourceRoot + "pface.crd");
                handSprite = new SpriteAnimator(X.game.resourceRoot + "hand.png",
                        X.game.resourceRoot + "hand.crd");
                focusSprite = new SpriteAnimator(X.game.resourceRoot + "fk.png",
                        X.game.resourceRoot + "fk.crd");
                starSprite = new SpriteAnimator(X.game.resourceRoot + "star.png",
                        X.game.resourceRoot + "star.crd");
                break;
            case 2:
                cjwc2Sprite = new SpriteAnimator(X.game.achievements.cardSprite,
                        X.game.resourceRoot + "cjwc2.crd");
                itemImage = FlightChessCanvas
                        .loadImage(X.game.resourceRoot + "item.png");
                slideSprite = new SpriteAnimator(X.game.resourceRoot + "sl.png",
                        X.game.resourceRoot + "sl.crd");
                slideBackSprite = new SpriteAnimator(X.game.resourceRoot + "sb.png",
                        X.game.resourceRoot + "sb.crd");
                break;
            case 3:
                slideSprite.setAnimation(0);
                slideBackSprite.setAnimation(0);
                // Keeps the item bar 5 pixels above the bottom edge. For example, a 320 high
                // screen with a 40 high bar gives y 275.
                itemY = FlightChessCanvas.screenHeight
                        - itemImage.getHeight()
                        - 5;
                break;
            case 4:
                // Centers the item bar. For example, a 240 wide screen with a 200 wide bar gives
                // 40 >> 1 = 20.
                itemX = (FlightChessCanvas.screenWidth
                        - itemImage.getWidth()) >> 1;
                cubeImage = FlightChessCanvas.loadImage(X.game.resourceRoot + "cube.png");
                // Right-aligns the dice box along the top edge.
                cubeX = FlightChessCanvas.screenWidth
                        - cubeImage.getWidth();
                diceFaceImages = new Image[4];
                // Loads one icon per color, named from LookupTables.colorNames. drawDiceBase later
                // picks one by the current side.
                for (int colorIndex = 0; colorIndex < 4; colorIndex++) {
                    diceFaceImages[colorIndex] = FlightChessCanvas.loadImage(X.game.resourceRoot + LookupTables.colorNames[colorIndex]
                            + ".png");
                }
                controllerSprite = new SpriteAnimator(X.game.resourceRoot + "controller.png",
                        X.game.resourceRoot + "controller.crd");
                break;
            case 5:
                cjwcSprite = new SpriteAnimator(X.game.resourceRoot + "cjwc.png",
                        X.game.resourceRoot + "cjwc.crd");
                // The achievement animation is advanced one step right after loading.
                cjwcSprite.update();
                cloudSprite = new SpriteAnimator(X.game.resourceRoot + "wyun.png",
                        X.game.resourceRoot + "wyun.crd");
                hurricaneSprite = new SpriteAnimator(X.game.resourceRoot + "jfs.png",
                        X.game.resourceRoot + "jfs.crd");
                break;
            case 6:
                countDigitsImage = FlightChessCanvas
                        .loadImage(X.game.resourceRoot + "num2.png");
                scoreDigitsImage = FlightChessCanvas
                        .loadImage(X.game.resourceRoot + "num1.png");
                giftImage = FlightChessCanvas.loadImage(X.game.resourceRoot + "gift.png");
                break;
            default:
                break;
        }
    }

    /**
     * 释放场景中的所有资源并停止音乐
     */
    public void releaseSceneSprites() {
        // Drops the image and sprite references. Afterwards pieceGrid, eventList and messageList
        // are null, so updating or drawing needs the load stages to run again.
        cloudSprite = null;
        hurricaneSprite = null;
        diceSprite = null;
        faceSprite = null;
        handSprite = null;
        giftImage = null;
        focusSprite = null;
        starSprite = null;
        cjwcSprite = null;

        // Clears each cell before the arrays themselves are dropped. This needs pieceGrid and both
        // lists still to be present.
        for (byte row = 0; row < pieceGrid.length; row++) {
            for (byte col = 0; col < 4; col++) {
                pieceGrid[row][col] = null;
                pieceSprites[row][col] = null;
            }
        }
        for (int i = 0; i < markerSprites.length; i++) {
            markerSprites[i] = null;
        }

        eventList.removeAllElements();
        eventList = null;

        messageList.removeAllElements();
        messageList = null;

        pieceGrid = null;
        pieceSprites = null;
        markerSprites = null;

        itemImage = null;
        cubeImage = null;
        if (diceFaceImages != null) {
            for (int i = 0; i < 4; i++) {
                diceFaceImages[i] = null;
            }
        }
        diceFaceImages = null;

        controllerSprite = null;
        mapImage = null;
        countDigitsImage = null;
        scoreDigitsImage = null;
        cjwc2Sprite = null;
        slideSprite = null;
        slideBackSprite = null;

        // The music player is stopped and released, not only dropped.
        if (X.game.midiPlayer != null) {
            X.game.midiPlayer.stop();
            X.game.midiPlayer.release();
            X.game.midiPlayer = null;
        }
    }

    /**
     * 从指定玩家开始的行动顺序
     *
     * @param start 起始玩家
     */
    public byte[] pathOrder(byte start) {
        // Gives the seat order of the colors after start. For example, start 2 yields 2, 0, 3, 1,
        // and createPieces gives row r the color plays[r]. A start outside 0 to 3 leaves entries 1
        // to 3 at 0.
        byte[] plays = new byte[4];
        plays[0] = start;
        switch (start) {
            case 0:
                plays[1] = 3;
                plays[2] = 1;
                plays[3] = 2;
                break;
            case 1:
                plays[1] = 2;
                plays[2] = 0;
                plays[3] = 3;
                break;
            case 2:
                plays[1] = 0;
                plays[2] = 3;
                plays[3] = 1;
                break;
            case 3:
                plays[1] = 1;
                plays[2] = 2;
                plays[3] = 0;
                break;
            default:
                break;
        }
        return plays;
    }

    /**
     * 创建并初始化所有棋子
     */
    public void createPieces() {
        // 玩家自己的四个棋子
        for (byte piece = 0; piece < 4; piece++) {
            // Human pieces fill row 0 and are set active. Each Piece gets its number 0 to 3 and
            // the difficulty.
            pieceGrid[0][piece] = new Piece(playerIndex, piece, difficulty);
            pieceGrid[0][piece].setActive(true);
            if (piece == 0) {
                // Example: color 2 at difficulty 0 loads "player2.png" with "player21.crd", so the
                // frame file depends on difficulty.
                pieceSprites[0][piece] = new SpriteAnimator(
                        mapPrefix + "_role/" + "player" + playerIndex + ".png",
                        mapPrefix + "_role/" + "player" + playerIndex + (difficulty + 1) + ".crd");
                // The camera starts on the human's first piece.
                cameraFocusStep = pieceGrid[0][0].getCellIndex();
            } else {
                pieceSprites[0][piece] = new SpriteAnimator(pieceSprites[0][0]);
            }
        }
        // The human side moves first.
        currentRow = 0;
        byte[] plays = pathOrder(playerIndex);
        // 电脑对手的棋子
        for (byte row = 1; row < pieceGrid.length; row++) {
            for (byte col = 0; col < 4; col++) {
                // Row r takes color plays[r]. With one opponent only plays[1] is used; with two,
                // plays[1] and plays[2].
                pieceGrid[row][col] = new Piece(plays[row], col, difficulty);
                if (col == 0) {
                    pieceSprites[row][col] = new SpriteAnimator(
                            mapPrefix + "_role/" + "player" + pieceGrid[row][col].player + ".png",
                            mapPrefix + "_role/" + "player" + pieceGrid[row][col].player + (difficulty + 1) + ".crd");
                } else {
                    pieceSprites[row][col] = new SpriteAnimator(pieceSprites[row][0]);
                }
            }
        }
        // 标记精灵
        for (byte i = 0; i < 4; i++) {
            if (i == 0) {
                // One marker sprite is loaded and the other three copy it. Animations 1, 3, 5 and
                // 7 are then assigned by color.
                markerSprites[i] = new SpriteAnimator(X.game.resourceRoot
                        + "x.png",
                        X.game.resourceRoot + "x.crd");
            } else {
                markerSprites[i] = new SpriteAnimator(markerSprites[0]);
            }
            markerSprites[i].setAnimation((i * 2) + 1);
        }
    }

    /**
     * 电脑判断走指定步数后能否撞到玩家的棋子，按难度带有随机性
     *
     * @param mover      当前一方的棋子索引
     * @param steps      步数
     * @return 能撞到的玩家棋子索引，没有则为-1
     */
    public int findCaptureStep(byte mover, int steps) {
        // A piece already in its home lane is never reported as able to capture.
        int result = -1;
        if (pieceGrid[currentRow][mover].inHomeLane) {
            return result;
        }

        // Wraps past the outer loop. For example, cell 70 with 3 steps gives 73, and since 74 >=
        // 72 the target becomes 17 + 2 = 19.
        int target = steps + pieceGrid[currentRow][mover].getCellIndex();
        if ((target + 1) >= 72) {
            target = 17 + (target + 1 - 72);
        }

        // Only row 0 pieces are checked. Each human piece on the target gets its own roll, and the
        // first roll that passes returns that piece's index.
        for (int piece = 0; piece < 4; piece++) {
            if (pieceGrid[0][piece].getCellIndex() == target) {
                // Chance is 30, 45 or 60 percent for difficulty 0, 1 or 2. Allied with three
                // opponents adds 30, so difficulty 2 reaches 90.
                int chance = 15 + (difficulty + 1) * 15;
                if (allied) {
                    chance += (playerCount - 1) * 15;
                }
                if (RandomUtil.nextBounded(100) < chance) {
                    return piece;
                }
            }
        }

        return result;
    }

    /**
     * 按场景状态更新游戏逻辑
     */
    public void updateState() {
        // Called from updateFrame on each frame when no dialog or face is showing. Each case
        // either waits or calls setSceneState to move on.
        switch (sceneState) {
            case 3:
                // 电脑掷骰子
                if (currentRow != 0) {
                    // The human's roll comes from handleKey instead.
                    rollDice(currentRow);
                }
                break;
            case 4:
                // Waits for the dice animation to end and then a further 1200 ms hold before piece
                // choice begins.
                if (diceRollDone && checkHoldTimer(false)) {
                    setSceneState(5);
                    if (currentRow == 0 && diceValue == 6) {
                        if (hintEnabled) {
                            showTutorial((byte) 4);
                        }
                        // Achievements 3 and 11 both advance on a human 6. Each advance that
                        // returns true queues its number and enters state 10, which saves state 5
                        // to return to.
                        if (X.game.achievements.advance((byte) 3, (byte) 0)) {
                            X.game.gameScene.messageList.addElement("3");
                            X.game.gameScene.setSceneState(10);
                        }
                        if (X.game.achievements.advance((byte) 11, (byte) 0)) {
                            X.game.gameScene.messageList.addElement("11");
                            X.game.gameScene.setSceneState(10);
                        }
                    }
                    // Starts selection from the piece this side moved last.
                    currentPieceIndex[currentRow] = lastPieceIndex[currentRow];
                }
                break;
            case 5: // 选择要移动的棋子
                if (placingStar) {
                    return;
                }

                // 点数小于5且没有可移动的棋子时，直接结束回合
                if (diceValue < 5) {
                    // A piece counts as movable only when it is out of the airport and not
                    // finished. Below 5 no piece can take off, so a side with nothing movable ends
                    // its turn at once; the human also gets tutorial 2.
                    boolean hasMovablePieces = false;
                    for (byte role = 0; role < 4; role++) {
                        if (!pieceGrid[currentRow][role].hasFinishedMove()
                                && pieceGrid[currentRow][role].state != 0) {
                            hasMovablePieces = true;
                        }
                    }
                    if (!hasMovablePieces) {
                        if (currentRow == 0) {
                            showTutorial((byte) 2);
                        }
                        nextTurn();
                        return;
                    }
                }

                // 电脑选择棋子
                if (currentRow != 0) {
                    // Scans pieces 0 to 3. The first piece that lands exactly on its goal or can
                    // capture stops the scan, but at difficulty 0 it is not chosen, so the
                    // fallbacks decide instead. An airport piece reached before any break takes
                    // off at once on a 5 or 6.
                    byte role = -1;

                    for (byte p = 0; p < 4; p++) {
                        if (!pieceGrid[currentRow][p].hasFinishedMove()) {
                            if (pieceGrid[currentRow][p].state != 0) {
                                // 正好到达终点
                                if (pieceGrid[currentRow][p].getCellIndex() + diceValue == LookupTables.goalCells[pieceGrid[currentRow][p].side] - 1) {
                                    if (this.difficulty != 0) {
                                        role = p;
                                    }
                                    break;
                                }

                                // 能撞到玩家的棋子
                                if (findCaptureStep(p, diceValue) != -1) {
                                    if (this.difficulty != 0) {
                                        role = p;
                                    }
                                    break;
                                }

                                // 落在同色格子上，按难度带有随机性
                                if (isSquareMatch(pieceGrid[currentRow][p].getCellIndex() + diceValue,
                                        pieceGrid[currentRow][p].side)) {
                                    // A same-color landing is taken only by chance, on the same 30
                                    // to 90 percent scale as findCaptureStep. A failed roll lets
                                    // the scan go on.
                                    int chance = 15 + (this.difficulty + 1) * 15;
                                    if (allied) {
                                        chance += (playerCount - 1) * 15;
                                    }
                                    if (RandomUtil.nextBounded(100) < chance) {
                                        role = p;
                                        break;
                                    }
                                }
                            } else if (diceValue > 4) {
                                // 在机场的棋子起飞
                                movePiece(p, true);
                                return;
                            }
                        }
                    }

                    // 选一个不会越过终点的棋子
                    if (role == -1) {
                        // Keeps the highest-numbered piece that stays short of its goal cell, so
                        // overshooting and bouncing back is avoided when another piece can move.
                        for (byte p = 0; p < 4; p++) {
                            if (!pieceGrid[currentRow][p].hasFinishedMove()
                                    && pieceGrid[currentRow][p].state != 0
                                    && pieceGrid[currentRow][p].getCellIndex() + diceValue < LookupTables.goalCells[pieceGrid[currentRow][p].side] - 1) {
                                role = p;
                            }
                        }
                    }

                    // 任选一个可移动的棋子
                    if (role == -1) {
                        // Last resort: the highest-numbered movable piece, even if it overshoots.
                        for (byte p = 0; p < 4; p++) {
                            if (!pieceGrid[currentRow][p].hasFinishedMove()
                                    && pieceGrid[currentRow][p].state != 0) {
                                role = p;
                            }
                        }
                    }
                    if (role != -1) {
                        movePiece(role, false);
                    }
                    break;
                }
                // The human chooses through handleKey; only the hint is shown here.
                if (hintEnabled) {
                    showTutorial((byte) 10);
                }
                break;
            case 6: // 棋子逐格移动
                // Example: a roll of 3 gives three cell moves. After the third arrival,
                // handleArrival lowers the count to -1, and the next frame calls finishMove.
                if (remainingSteps >= 0) {
                    if (!stepInProgress) {
                        prepareNextStep();
                    }
                    animateStep();
                    break;
                }
                finishMove();
                break;
            case 7:
                // The image is loaded once. won decides which slide animation drawStateOverlay
                // plays.
                if (resultImage == null) {
                    if (piecesFinished[0] == 4 && roundsRemaining > 0) {
                        resultImage = FlightChessCanvas.loadImage(X.game.resourceRoot + "victory.png");
                        won = true;
                        break;
                    }
                    won = false;
                    resultImage = FlightChessCanvas
                            .loadImage(X.game.resourceRoot + "lose.png");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 移动结束后：掷出6点则再掷一次，否则轮到下一方
     */
    public void finishMove() {
        // Holds 1200 ms after the move before handing over. A 6 gives the same side another roll
        // by resetting diceValue and returning to state 3.
        if (checkHoldTimer(false)) {
            if (diceValue == 6) {
                diceValue = -1;
                setSceneState(3);
            } else {
                nextTurn();
            }
        }
    }

    /**
     * 当前棋子完成一格移动
     */
    public void advanceStep() {
        // Called by animateStep on arrival. It commits nextCell as the piece's cell, so
        // getCellIndex reflects the new position, and points the focus at it.
        remainingSteps--;
        pieceGrid[currentRow][currentPieceIndex[currentRow]]
                .setCell(pieceGrid[currentRow][currentPieceIndex[currentRow]].nextCell);
        focusOnCurrentPiece();
    }

    /**
     * Points the focus at the current side's active piece; updateCamera centers on it outside
     * state 6.
     */
    public void focusOnCurrentPiece() {
        cameraFocusStep = pieceGrid[currentRow][currentPieceIndex[currentRow]]
                .getCellIndex();
    }

    /**
     * 开始移动棋子
     *
     * @param piece   棋子索引
     * @param takeOff 是否为从机场起飞
     */
    public void movePiece(int piece, boolean takeOff) {
        // Both indexes are set, so the dice phase of this side's next turn starts on the same
        // piece.
        currentPieceIndex[currentRow] = (byte) piece;
        lastPieceIndex[currentRow] = currentPieceIndex[currentRow];

        if (takeOff) {
            // Taking off is a single move from the airport, whatever the dice show.
            remainingSteps = 1;
            pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 4);
        } else {
            remainingSteps = diceValue;
        }
        pieceGrid[currentRow][currentPieceIndex[currentRow]].takingOff = takeOff;
        setSceneState(6);
    }

    /**
     * 计算当前棋子的下一格目标
     */
    public void prepareNextStep() {
        // A piece in state 3 does not move. Each frame just removes one step until the count drops
        // below 0 and the move ends.
        if (pieceGrid[currentRow][currentPieceIndex[currentRow]].getState() != 3) {
            // getCellIndex is zero-based and nextStepFor takes one-based step numbers, hence the +
            // 1. The one-based result is stored as nextCell.
            pieceGrid[currentRow][currentPieceIndex[currentRow]].nextCell = nextStepFor(
                    (byte) (pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex() + 1),
                    pieceGrid[currentRow][currentPieceIndex[currentRow]].side);
            pieceGrid[currentRow][currentPieceIndex[currentRow]].setState((byte) 1);
            stepInProgress = true;
        } else {
            remainingSteps--;
        }
    }

    /**
     * 把当前棋子向目标格移动，并让镜头跟随
     */
    public void animateStep() {
        // Pieces in state 3 or 4 are not moved, and the camera is not updated for them.
        if (pieceGrid[currentRow][currentPieceIndex[currentRow]].getState() == 3
                || pieceGrid[currentRow][currentPieceIndex[currentRow]].getState() == 4) {
            return;
        }
        if (pieceGrid[currentRow][currentPieceIndex[currentRow]].nextCell != -1) {
            // nextCell is one-based, so its coordinate pair in pathCoords starts at (nextCell - 1)
            // * 2.
            int targetX = LookupTables.pathCoords[(pieceGrid[currentRow][currentPieceIndex[currentRow]].nextCell - 1) * 2];
            int targetY = LookupTables.pathCoords[(pieceGrid[currentRow][currentPieceIndex[currentRow]].nextCell - 1) * 2
                    + 1];
            boolean arrived;
            // Ordinary steps pass true to moveToward; take-offs and flights pass false.
            if (!pieceGrid[currentRow][currentPieceIndex[currentRow]].takingOff && !eventPending) {
                arrived = pieceGrid[currentRow][currentPieceIndex[currentRow]].moveToward(
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].posX,
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].posY,
                        targetX, targetY, true);
            } else {
                arrived = pieceGrid[currentRow][currentPieceIndex[currentRow]].moveToward(
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].posX,
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].posY,
                        targetX, targetY, false);
            }

            // Order matters. advanceStep commits the cell and lowers remainingSteps before
            // handleArrival reads them, and stepInProgress is cleared last so the next frame
            // computes a new target.
            if (arrived) {
                advanceStep();
                handleArrival();
                stepInProgress = false;
            }
        }

        // Centers the camera on the moving piece every frame. updateFrame skips updateCamera in
        // state 6, so this is the only camera update while moving.
        AchievementTable.offsetX = pieceGrid[currentRow][currentPieceIndex[currentRow]].posX
                - (FlightChessCanvas.screenWidth >> 1);
        AchievementTable.offsetY = pieceGrid[currentRow][currentPieceIndex[currentRow]].posY
                - (FlightChessCanvas.screenHeight >> 1);
        clampCamera();
    }

    /**
     * 绘制骰子框和当前一方颜色的图标
     *
     * @param graphics 图形绘制对象
     */
    public void drawDiceBase(Graphics graphics) {
        // The colored icon follows the side of piece 0 in the current row, showing whose turn it
        // is.
        graphics.drawImage(cubeImage, cubeX, 0, 0);
        graphics.drawImage(
                diceFaceImages[pieceGrid[currentRow][0].side],
                cubeX + 7,
                6,
                0);
    }

    /**
     * 按场景状态绘制骰子、手势、结果等
     *
     * @param graphics 图形绘制对象
     */
    public void drawStateOverlay(Graphics graphics) {
        spriteOffsetX = 10;
        spriteOffsetY = 5;
        switch (sceneState) {
            case 1:
                updateLoading();
                break;
            case 3: // 等待掷骰子
                if (freeCamera) {
                    return;
                }
                // showTutorial checks its bit flag, so calling it on every frame opens the hint
                // only once.
                showTutorial((byte) 0);
                drawDiceBase(graphics);
                diceSprite.setAnimation(6);
                diceSprite.update();
                // Example: on a 240 by 320 screen, the idle dice sits at x 240 - 24 + 10 = 226 and
                // y 26 + 5 = 31.
                diceSprite.draw(graphics,
                        (FlightChessCanvas.screenWidth - (24 * FlightChessCanvas.screenWidth)
                                / 240) + spriteOffsetX,
                        ((26 * FlightChessCanvas.screenHeight) / 320)
                                + spriteOffsetY);
                break;
            case 4: // 骰子动画
                drawDiceBase(graphics);
                // Animation 7 + player is the rolling animation for that color. On its last frame
                // the sprite switches to face diceValue - 1 (a 4 shows animation 3), and
                // updateState can then start the hold.
                diceSprite.setAnimation(7 + pieceGrid[currentRow][0].player);
                if (diceSprite.isLastFrame()) {
                    diceSprite.setAnimation(diceValue - 1);
                    diceRollDone = true;
                    cameraFocusStep = pieceGrid[currentRow][currentPieceIndex[currentRow]]
                            .getCellIndex();
                }
                diceSprite.update();
                diceSprite.draw(graphics,
                        FlightChessCanvas.screenWidth >> 1,
                        FlightChessCanvas.screenHeight >> 1);
                break;
            case 5: // 选择棋子
                drawDiceBase(graphics);
                diceSprite.update();
                diceSprite.draw(graphics,
                        (FlightChessCanvas.screenWidth - (24 * FlightChessCanvas.screenWidth)
                                / 240) + spriteOffsetX,
                        ((26 * FlightChessCanvas.screenHeight) / 320)
                                + spriteOffsetY);

                // The hand animation changes only on the human's turn. Focus cells below 17 are
                // airport cells and get animation 1.
                if (playerIndex == pieceGrid[currentRow][0].player) {
                    if (cameraFocusStep < 17) { // 在机场
                        handSprite.setAnimation(1);
                    } else {
                        handSprite.setAnimation(0);
                    }
                }
                handSprite.update();
                break;
            case 6: // 移动棋子
                drawDiceBase(graphics);
                diceSprite.update();
                diceSprite.draw(graphics,
                        (FlightChessCanvas.screenWidth - (24 * FlightChessCanvas.screenWidth) / 240) + spriteOffsetX,
                        ((26 * FlightChessCanvas.screenHeight) / 320) + spriteOffsetY);
                break;
            case 7: // 结果图像从上方落到屏幕中央
                if (resultImage != null) {
                    // Example: a 100 high image on a 320 high screen rests at y 110. resultY goes
                    // -20, 5, 30, 55, 80, 105, is then clamped to 110, and resultShown is set on
                    // the following frame.
                    int y = (FlightChessCanvas.screenHeight >> 1) - (resultImage.getHeight() >> 1);
                    resultX = (FlightChessCanvas.screenWidth - resultImage.getWidth()) >> 1;

                    if (resultY < y) {
                        if (resultY + 25 < y) {
                            resultY += 25;
                        } else {
                            resultY = y;
                        }
                    } else {
                        resultShown = true;
                    }
                    graphics.drawImage(resultImage, resultX, resultY, 0);
                    if (resultShown) {
                        if (won) {
                            slideSprite.draw(graphics,
                                    (FlightChessCanvas.screenWidth >> 1),
                                    (FlightChessCanvas.screenHeight >> 1));
                            slideSprite.update();
                            break;
                        }
                        slideBackSprite.draw(graphics,
                                (FlightChessCanvas.screenWidth >> 1),
                                (FlightChessCanvas.screenHeight >> 1));
                        slideBackSprite.update();
                    }
                }
                break;
            case 8: // 遥控骰子选择点数
                drawDiceBase(graphics);
                controllerSprite.update();
                controllerSprite.draw(graphics,
                        FlightChessCanvas.screenWidth >> 1,
                        FlightChessCanvas.screenHeight - 80);
                break;
            case 9: // 选择道具摆放位置
                if (targetValid) {
                    handSprite.setAnimation(3);
                } else {
                    handSprite.setAnimation(2);
                }
                handSprite.update();
                break;
            case 10: { // 成就完成
                // The head of messageList holds the achievement number, which selects both the
                // detail text and the cjwc2 animation.
                int achievement = Integer.parseInt((String) messageList.elementAt(0));
                X.game.achievements.drawDetail(graphics, achievement);
                if (cjwc2Sprite != null) {
                    cjwc2Sprite.setAnimation(achievement);
                    cjwc2Sprite.update();
                    cjwc2Sprite.draw(graphics, (FlightChessCanvas.screenWidth >> 1) + bounceOffset,
                            (FlightChessCanvas.screenHeight >> 2) + bounceOffset);
                }
                if (cjwcSprite != null) {
                    cjwcSprite.draw(graphics, (FlightChessCanvas.screenWidth >> 1) + bounceOffset,
                            (FlightChessCanvas.screenHeight >> 2) + bounceOffset);

                    // Once the animation has ended, bounceOffset steps to 2 once, drops back to 0
                    // on the next frame, and stays there until bumpFlag is cleared.
                    if (cjwcSprite.isLastFrame()) {
                        if (bounceOffset < 10 && !bumpFlag) {
                            bounceOffset += 2;
                            bumpFlag = true;
                        } else {
                            bounceOffset -= 2;
                            if (bounceOffset <= 0) {
                                bounceOffset = 0;
                            }
                        }
                    } else {
                        cjwcSprite.update();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 按难度掷骰子，难度越高越容易掷出大点数
     *
     * @param type 为0时不掷
     */
    public void rollDice(int type) {
        // Called only for computer rows; the human's roll in handleKey has no bias.
        if (type != 0) {
            switch (difficulty) {
                case 0:
                    diceValue = RandomUtil.nextBounded(6) + 1;
                    break;
                case 1:
                    diceValue = RandomUtil.nextBounded(6) + 1;
                    // Difficulty 1 raises a 1 to 4 by one only when a second draw exceeds 4.
                    // Difficulty 2 raises anything below 6 when the second draw exceeds 2, so
                    // higher settings favor high rolls.
                    if (RandomUtil.nextBounded(6) > 4 && diceValue < 5) {
                        diceValue++;
                    }
                    break;
                case 2:
                    diceValue = RandomUtil.nextBounded(6) + 1;
                    if (RandomUtil.nextBounded(6) > 2 && diceValue < 6) {
                        diceValue++;
                    }
                    break;
                default:
                    break;
            }
            setSceneState(4);
        }
    }

    /**
     * 计算棋子从指定格子走出的下一格
     *
     * @param sourceStep  格子
     * @param playerIndex 棋子的颜色
     * @return 下一格，出错时为-1
     */
    public byte nextStepFor(byte sourceStep, byte playerIndex) {
        // Checks run in order and the first match wins: airport, lane entry, home lane, flight,
        // goal, then the outer loop.
        if (sourceStep < 17) { // 机场
            return LookupTables.takeOffCells[playerIndex];
        }
        // Leaving one's own lane-turn step, when the lane start tile is that color, enters the
        // home lane. This branch also marks the current piece as in its lane and turns it, even
        // when the call comes from calcRollsToTarget.
        if (sourceStep == LookupTables.laneTurnCells[playerIndex]
                && playerIndex == AchievementTable.getTileType(LookupTables.laneStartCells[playerIndex])) {
            pieceGrid[currentRow][currentPieceIndex[currentRow]].inHomeLane = true;
            pieceGrid[currentRow][currentPieceIndex[currentRow]].facing = LookupTables.laneFacings[playerIndex];
            return LookupTables.laneStartCells[playerIndex];
        }
        if (sourceStep >= LookupTables.laneStartCells[playerIndex]
                && sourceStep < LookupTables.goalCells[playerIndex]) {
            // 终点通道内，越过终点后往回走
            if (pieceGrid[currentRow][currentPieceIndex[currentRow]].bouncing) {
                return (byte) (sourceStep - 1);
            }
            return (byte) (sourceStep + 1);
        }
        // A flight makes two hops: first to flightCells[2], then from there to flightCells[1].
        if (eventPending) {
            if (sourceStep == LookupTables.flightCells[playerIndex][2]) {
                return LookupTables.flightCells[playerIndex][1];
            }
            return LookupTables.flightCells[playerIndex][2];
        }
        // Example: a lane piece two steps before its goal rolling 4 moves to goal - 1, then goal,
        // then bounces to goal - 1 and goal - 2. If no steps remain here, it goes to its hangar
        // step plus its offset instead.
        if (sourceStep == LookupTables.goalCells[playerIndex]) {
            if (remainingSteps == 0) {
                return (byte) (LookupTables.hangarCells[pieceGrid[currentRow][currentPieceIndex[currentRow]].player]
                        + pieceGrid[currentRow][currentPieceIndex[currentRow]].offset);
            }
            pieceGrid[currentRow][currentPieceIndex[currentRow]].bouncing = true;
            return (byte) (sourceStep - 1);
        }

        // 外圈循环
        if (sourceStep == 72) {
            return 17;
        }
        if (sourceStep > 72) {
            return (byte) (17 + (sourceStep - 72));
        }
        if (sourceStep < 72) {
            return (byte) (sourceStep + 1);
        }

        // Reached only when no branch above applies. The caller then stores -1, and animateStep
        // skips movement.
        System.out.println("-1 src = " + sourceStep);
        return -1;
    }

    /**
     * 处理棋子到达一格后的事件：终点、撞子、道具、跳子和飞子
     */
    public void handleArrival() {
        // The landing rules below run only on the last step of a move. Intermediate cells get only
        // the flight facing and the cloud check.
        if (remainingSteps == 0) {
            if (pieceGrid[currentRow][currentPieceIndex[currentRow]].takingOff) {
                pieceGrid[currentRow][currentPieceIndex[currentRow]].takingOff = false;
            }

            // 到达终点
            if (pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex() == LookupTables.goalCells[pieceGrid[currentRow][currentPieceIndex[currentRow]].side]
                    - 1) {
                pieceGrid[currentRow][currentPieceIndex[currentRow]].setState((byte) 4);
                pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 2);
            }

            // Opponents on the cell are sent home; a true result means the mover was sent home
            // too.
            if (isStackedOnSameSquare()) {
                if (currentRow == 0) {
                    showTutorial((byte) 11);
                }
                if (pieceGrid[currentRow][currentPieceIndex[currentRow]].hasStar) {
                    pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 1);
                }
                pendingArrival = true;
            }

            if (eventList.size() > 0) {
                // Items on the landing cell take effect: a hurricane ends the landing, and a gift
                // is collected.
                for (int i = 0; i < eventList.size(); i++) {
                    if (((Countdown) eventList.elementAt(i)).cell == pieceGrid[currentRow][currentPieceIndex[currentRow]]
                            .getCellIndex()) {
                        if (((Countdown) eventList.elementAt(i)).item == 2) {
                            // 飓风把棋子卷回家
                            if (!pieceGrid[currentRow][currentPieceIndex[currentRow]].hasStar) {
                                // Sends an unstarred mover home and ends the landing at once.
                                // remainingSteps stays 0, so the next prepareNextStep drops it to
                                // -1 and the move ends.
                                pieceGrid[currentRow][currentPieceIndex[currentRow]]
                                        .setState((byte) 3);
                                pendingArrival = false;
                                eventPending = false;
                                pieceGrid[currentRow][currentPieceIndex[currentRow]]
                                        .showFace((byte) 5);
                                eventList.removeElementAt(i);
                                return;
                            }
                        } else if (((Countdown) eventList.elementAt(i)).item == 4) {
                            // 拾取礼物
                            if (currentRow == 0) {
                                // The human gets the item code drawn by nextBounded(4) and a
                                // message naming it; computer sides only show a face. The gift is
                                // removed either way.
                                byte item = (byte) RandomUtil.nextBounded(4);
                                grantItem(item);
                                showMessage("得到一个道具:" + X.game.achievements.itemNames[item]);
                            } else {
                                pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 1);
                            }
                            eventList.removeElementAt(i);
                        }
                    }
                }
            }

            // A pending flag here marks the end of a jump or a stacked landing. beginFlyJump turns
            // it into an event, so no second jump starts from this cell.
            if (pendingArrival) {
                pendingArrival = false;
                eventPending = true;
                beginFlyJump();
            } else {
                // 同色格子跳子
                pendingArrival = isSquareMatch(
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex(),
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].side);

                // Example: if the next same-color cell is 4 ahead, calcRollsToTarget returns 5,
                // the decrement below makes it 4, and the piece walks those cells before landing
                // again.
                if (pendingArrival) {
                    remainingSteps = calcRollsToTarget();
                    if (remainingSteps == 0) {
                        pendingArrival = false;
                    } else {
                        pieceGrid[currentRow][currentPieceIndex[currentRow]]
                                .showFace((byte) 3);
                    }
                }
            }

            // A landing that ends a flight or a jump clears the event and advances achievement 8
            // for the human, instead of checking for a new flight.
            if (eventPending) {
                eventPending = false;
                if (currentRow == 0 && X.game.achievements.advance((byte) 8, (byte) 0)) {
                    X.game.gameScene.messageList.addElement("8");
                    X.game.gameScene.setSceneState(10);
                }
            } else {
                // 飞子
                eventPending = checkArrivalSquare(
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex(),
                        pieceGrid[currentRow][currentPieceIndex[currentRow]].side);
                // A flight starts when the next step is the side's flight start. remainingSteps 2
                // covers the two hops, and it is not lowered below while eventPending is set.
                if (eventPending) {
                    remainingSteps = 2;
                    pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 2);
                }
            }

            // Pushes the count below zero so state 6 ends the move, unless a flight holds it at 2.
            // A jump count is reduced by one here.
            if (!eventPending) {
                remainingSteps--;
            }
            // Reset so the next move starts forward.
            pieceGrid[currentRow][currentPieceIndex[currentRow]].bouncing = false;
        } else if (eventPending && remainingSteps == 1) {
            pieceGrid[currentRow][currentPieceIndex[currentRow]].facing = LookupTables.flightFacings[pieceGrid[currentRow][currentPieceIndex[currentRow]].side];
            isStackedOnSameSquare();
        }

        // 乌云挡住棋子
        if (eventList.size() > 0) {
            // Runs on every cell, not only at the landing. A cloud stops an unstarred piece where
            // it stands by setting remainingSteps to -1, cancels any pending jump or flight, and
            // is removed.
            for (int i = 0; i < eventList.size(); i++) {
                if (((Countdown) eventList.elementAt(i)).cell == pieceGrid[currentRow][currentPieceIndex[currentRow]]
                        .getCellIndex()
                        && ((Countdown) eventList.elementAt(i)).item == 1
                        && !pieceGrid[currentRow][currentPieceIndex[currentRow]].hasStar) {
                    remainingSteps = -1;
                    pendingArrival = false;
                    eventPending = false;
                    pieceGrid[currentRow][currentPieceIndex[currentRow]].showFace((byte) 6);
                    eventList.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Clears the pending jump and sets eventPending, so handleArrival treats this landing as the
     * end of an event. If the next step is the lane-turn step and its tile type matches the color,
     * the piece enters its home lane.
     */
    public void beginFlyJump() {
        int nextCell = pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex() + 1;
        byte type = pieceGrid[currentRow][currentPieceIndex[currentRow]].side;
        pendingArrival = false;
        eventPending = true;
        if (nextCell == LookupTables.laneTurnCells[type]
                && type == AchievementTable.getTileType(LookupTables.laneTurnCells[type])) {
            pieceGrid[currentRow][currentPieceIndex[currentRow]].inHomeLane = true;
            pieceGrid[currentRow][currentPieceIndex[currentRow]].facing = LookupTables.laneFacings[type];
        }
    }

    /**
     * 把同一格上的对方棋子撞回机场
     *
     * @return 撞到两架以上对方棋子且自己没有无敌新星时为true，此时自己也被撞回
     */
    public boolean isStackedOnSameSquare() {
        byte cellIndex = pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex();
        int captured = 0;
        int count = 0;
        // Pieces of the mover's own row are never captured. A starred opponent still counts toward
        // captured but is not sent home.
        for (byte p = 0; p < pieceGrid.length; p++) {
            for (byte pp = 0; pp < 4; pp++) {
                if (pieceGrid[p][pp].getCellIndex() == cellIndex) {
                    if (p == currentRow) {
                        if (p == 0) {
                            count++;
                        }
                    } else if (!allied) {
                        captured++;
                        if (!pieceGrid[p][pp].hasStar) {
                            pieceGrid[p][pp].setState((byte) 3);
                            pieceGrid[p][pp].capturedBy = (byte) currentRow;
                            pieceGrid[p][pp].showFace((byte) 0);
                        }
                    } else if ((currentRow != 0 && p == 0) || currentRow == 0) {
                        captured++;
                        if (!pieceGrid[p][pp].hasStar) {
                            pieceGrid[p][pp].setState((byte) 3);
                            pieceGrid[p][pp].capturedBy = (byte) currentRow;
                            pieceGrid[p][pp].showFace((byte) 0);
                        }
                    }
                }
            }
        }
        // Example: landing on two opponent pieces without a star sends both home and the mover
        // too. With a star only the opponents go, and the human also advances achievement 10.
        if (captured > 1) {
            if (!pieceGrid[currentRow][currentPieceIndex[currentRow]].hasStar) {
                pieceGrid[currentRow][currentPieceIndex[currentRow]].setState((byte) 3);
                return true;
            }
            if (pieceGrid[currentRow][currentPieceIndex[currentRow]].hasStar && currentRow == 0
                    && X.game.achievements.advance((byte) 10, (byte) 0)) {
                X.game.gameScene.messageList.addElement("10");
                X.game.gameScene.setSceneState(10);
            }
        } else if (captured == 1 && currentRow == 0) {
            // A single capture by the human shows tutorial 11.
            showTutorial((byte) 11);
        }

        return false;
    }

    /**
     * 判断玩家是否持有特定道具
     *
     * @param itemId 道具ID
     * @return 是否持有该道具
     */
    public boolean hasItem(byte itemId) {
        // Counts are read from X.game.itemCounts by item code 0 to 3.
        if (X.game.itemCounts[itemId] > 0) {
            return true;
        }
        return false;
    }

    /**
     * 使用道具并扣减数量
     *
     * @param itemId 道具ID
     */
    public void consumeItem(byte itemId) {
        // The count never drops below 0, and saveItems is called after each use. Achievement 7
        // advances for the human whether or not a count was taken.
        if (X.game.itemCounts[itemId] > 0) {
            X.game.itemCounts[itemId]--;
            X.game.saveItems();
        }
        if (currentRow == 0 && X.game.achievements.advance((byte) 7, (byte) 0)) {
            X.game.gameScene.messageList.addElement("7");
            X.game.gameScene.setSceneState(10);
        }
    }

    /**
     * 玩家获得道具
     *
     * @param itemId 道具ID
     */
    public void grantItem(byte itemId) {
        // No upper bound is applied, and saveItems is called at once.
        X.game.itemCounts[itemId]++;
        X.game.saveItems();
    }

    /**
     * 检查指定格子的下一格是否为该颜色
     *
     * @param cell 格子
     * @param type     颜色
     * @return 是否匹配
     */
    public boolean isSquareMatch(int cell, byte type) {
        // cell is zero-based, so cell + 1 is the step whose tile type is compared with the color.
        if (type == AchievementTable.getTileType((byte) (cell + 1))) {
            return true;
        }
        return false;
    }

    /**
     * 计算当前棋子跳到下一个同色格子需要的步数
     *
     * @return 步数，不能跳时为0
     */
    public byte calcRollsToTarget() {
        byte cell = pieceGrid[currentRow][currentPieceIndex[currentRow]].getCellIndex();
        byte type = pieceGrid[currentRow][currentPieceIndex[currentRow]].side;
        // Searches only when the step is neither the lane-turn step nor inside the home-lane
        // range, or when the lane-turn tile is not this color. Otherwise the piece is marked as in
        // its home lane, turned, and 0 is returned, so no jump happens.
        if ((cell + 1 != LookupTables.laneTurnCells[type] && cell + 1 < LookupTables.laneStartCells[type])
                || type != AchievementTable.getTileType(LookupTables.laneTurnCells[type])) {
            if (!pieceGrid[currentRow][currentPieceIndex[currentRow]].inHomeLane) {
                // nextStepFor(cell + i) gives the step i ahead of the current step cell + 1. The
                // extra + 1 in the return is taken back by the decrement in handleArrival.
                for (byte i = 1; i < 6; i++) {
                    if (AchievementTable.getTileType(nextStepFor((byte) (cell + i), type)) == type) {
                        return (byte) (i + 1);
                    }
                }
            }
            return 0;
        }
        pieceGrid[currentRow][currentPieceIndex[currentRow]].inHomeLane = true;
        pieceGrid[currentRow][currentPieceIndex[currentRow]].facing = LookupTables.laneFacings[type];
        return 0;
    }

    /**
     * 判断下一格是否为飞子的起点
     *
     * @param cell 格子
     * @param type           颜色
     * @return 是否飞子
     */
    public boolean checkArrivalSquare(byte cell, byte type) {
        // The match uses the step after this zero-based cell. On a match the piece turns to its
        // flight facing at once.
        if (cell + 1 == LookupTables.flightCells[type][0]) {
            pieceGrid[currentRow][currentPieceIndex[currentRow]].facing = LookupTables.flightFacings[pieceGrid[currentRow][currentPieceIndex[currentRow]].side];
            return true;
        }
        return false;
    }

    /**
     * 判断指定格子上是否既没有棋子也没有道具
     *
     * @param cell 格子
     * @return 是否空闲
     */
    public boolean isSquareFree(byte cell) {
        // cell is a one-based step, compared with each piece's and each item's zero-based index
        // plus one. A piece of any side makes the cell not free.
        for (byte p = 0; p < pieceGrid.length; p++) {
            for (byte pp = 0; pp < 4; pp++) {
                if (pieceGrid[p][pp].getCellIndex() + 1 == cell) {
                    return false;
                }
            }
        }

        for (int i = 0; i < eventList.size(); i++) {
            if (((Countdown) eventList.elementAt(i)).cell + 1 == cell) {
                return false;
            }
        }

        return true;
    }

    public void updateLoading() {
    }

    /**
     * 绘制所有游戏元素
     *
     * @param graphics 图形绘制对象
     */
    public void paintScene(Graphics graphics) {
        // Draw order matters: map, gifts and pieces come first, so dialogs, the shop and the
        // overlays appear on top.
        try {
            drawMap(graphics);
            drawGifts(graphics);
            drawPieces(graphics);

            // 提示对话框
            if (dialogList.size() > 0 && dialogActive) {
                ((MenuDialog) dialogList.elementAt(0)).paintScrolled(graphics);
                // While a dialog is open, only it and the corner icons are drawn over the board;
                // the HUD and overlays are skipped.
                X.game.drawCornerIcons(graphics, (byte) 0, (byte) 4);
                return;
            }

            // State 1 creates the shop on its first frame and starts painting it on the next.
            // dialogActive is set, so updateFrame pauses meanwhile.
            if (sceneState == 1) {
                if (shop != null) {
                    shop.paint(graphics);
                    return;
                }
                if (shop == null) {
                    shop = new ShopScreen();
                }
                dialogActive = true;
                return;
            }

            // After a back press has set hideStarted, the board and pieces are still drawn, but
            // nothing above them.
            if (hideStarted) {
                return;
            }

            drawHazards(graphics);
            drawStateOverlay(graphics);
            drawHand(graphics);
            drawHud(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 首次遇到时显示教程提示
     *
     * @param bitflag 提示编号
     */
    public boolean showTutorial(byte bitflag) {
        // Each tutorial bit is set the first time it is requested, so a hint appears only once
        // while the flags persist. The dialog is half the screen high and centered vertically.
        if (BitFlags.isClear(bitflag)) {
            dialogActive = true;
            BitFlags.setBit(bitflag);
            if (!tutorialTexts[bitflag].equals("null")) {
                int width = FlightChessCanvas.screenWidth - 30;
                dialogList.addElement(new MenuDialog("游戏提示", tutorialTexts[bitflag], 15,
                        (FlightChessCanvas.screenHeight >> 1) - (FlightChessCanvas.screenHeight >> 2),
                        width,
                        FlightChessCanvas.screenHeight >> 1));
                return true;
            }
        }
        return false;
    }

    /**
     * 显示提示消息
     *
     * @param tip 消息文本
     */
    public void showMessage(String tip) {
        // Unlike tutorials, messages are not limited to one showing. dialogActive is set even when
        // the text is null.
        dialogActive = true;
        if (tip != null) {
            int width = FlightChessCanvas.screenWidth - 30;
            dialogList.addElement(new MenuDialog("游戏提示", tip, 20,
                    (FlightChessCanvas.screenHeight >> 1) - (FlightChessCanvas.screenHeight >> 2),
                    width,
                    FlightChessCanvas.screenHeight >> 1));
        }
    }

    /**
     * 更新游戏状态
     */
    public void updateFrame() {
        // The shop's onEnter runs on every frame while state 1 lasts.
        if (sceneState == 1 && shop != null) {
            shop.onEnter();
        }

        if (hideStarted) {
            return;
        }

        // An open dialog freezes all animation and logic until it is closed.
        if (dialogActive) {
            return;
        }

        try {
            updatePieceAnimations();

            if (!faceShowing) {
                updateState();
            }

            // In state 6, animateStep moves the camera instead.
            if (sceneState != 6) {
                updateCamera();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理按键事件
     *
     * @param keyCode 按键值
     */
    public void handleKey(int keyCode) {
        // Once the result has settled, any key only requests exit.
        if (sceneState == 7 && resultShown) {
            exitPending = true;
            return;
        }
        if (sceneState == 1) {
            shop.handleKey(keyCode);
            return;
        }

        // 对话框显示时只处理翻页和关闭
        if (dialogActive) {
            // Paging keys go to the head dialog and key code 7 closes it; every other key is
            // swallowed while a dialog is open.
            if (keyCode != 3 && keyCode != Canvas.KEY_NUM4 && keyCode != 4 && keyCode != Canvas.KEY_NUM6) {
                if (keyCode != 7) {
                    return;
                }
                if (dialogList.size() > 0) {
                    dialogList.removeElementAt(0);
                }
                if (dialogList.size() == 0) {
                    dialogActive = false;
                }
            } else {
                ((MenuDialog) dialogList.elementAt(0)).handleKey(keyCode);
            }
            return;
        }

        // In state 3 the four direction groups pick the remote dice, star, cloud or hurricane, or
        // pan the camera in free view. In state 5 they cycle the selected piece, and later states
        // use them per case.
        switch (keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                switch (sceneState) {
                    case 3:
                        if (currentRow != 0) {
                            return;
                        }
                        // 移动视角
                        if (freeCamera) {
                            AchievementTable.offsetY -= 10;
                            clampCamera();
                            return;
                        }
                        // 遥控骰子
                        if (hasItem((byte) 0)) {
                            showTutorial((byte) 1);
                            setSceneState(8);
                            cursorIndex = 0;
                            if (controllerSprite != null) {
                                controllerSprite.setAnimation(cursorIndex);
                            }
                        }
                        break;
                    case 5:
                        if (currentRow != 0) {
                            return;
                        }
                        // Wraps 3 to 0 and moves the focus to the chosen piece, so the hand
                        // follows it.
                        selectedRole++;
                        if (selectedRole == 4) {
                            selectedRole = 0;
                        }
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case Canvas.KEY_NUM8:
                switch (sceneState) {
                    case 3:
                        if (currentRow != 0) {
                            return;
                        }
                        if (freeCamera) {
                            AchievementTable.offsetY += 10;
                            clampCamera();
                            return;
                        }
                        // 无敌新星
                        if (hasItem((byte) 3)) {
                            showTutorial((byte) 7);
                            placingStar = true;
                            setSceneState(5);
                            cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        }
                        break;
                    case 5:
                        if (currentRow != 0) {
                            return;
                        }
                        selectedRole--;
                        if (selectedRole < 0) {
                            selectedRole = 3;
                        }
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case Canvas.KEY_NUM4:
                switch (sceneState) {
                    case 3:
                        if (currentRow != 0) {
                            return;
                        }
                        if (freeCamera) {
                            AchievementTable.offsetX -= 10;
                            clampCamera();
                            return;
                        }
                        // 乌云
                        if (hasItem((byte) 1)) {
                            showTutorial((byte) 6);
                            placingItem = 1;
                            int row;
                            if (currentRow < 0) {
                                row = 0;
                            } else {
                                row = currentRow;
                            }
                            // Placement starts at the take-off step of the active piece's side.
                            // The focus is the zero-based index one lower.
                            targetStep = LookupTables.takeOffCells[pieceGrid[row][currentPieceIndex[row]].side];
                            setSceneState(9);
                            cameraFocusStep = targetStep - 1;
                            targetValid = isSquareFree(targetStep);
                        }
                        break;
                    case 5:
                        if (currentRow != 0) {
                            return;
                        }
                        selectedRole++;
                        if (selectedRole == 4) {
                            selectedRole = 0;
                        }
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    case 8:
                        // Wraps from 0 to 5, so the picker cycles through all six values.
                        if (cursorIndex > 0) {
                            cursorIndex--;
                        } else {
                            cursorIndex = 5;
                        }
                        if (controllerSprite != null) {
                            controllerSprite.setAnimation(cursorIndex);
                        }
                        break;
                    case 9:
                        // Moves the placement cursor back along the outer loop, wrapping 17 to 72,
                        // and rechecks whether the cell is free.
                        if (targetStep > 17) {
                            targetStep--;
                        } else {
                            targetStep = 72;
                        }
                        cameraFocusStep = targetStep - 1;
                        targetValid = isSquareFree(targetStep);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case Canvas.KEY_NUM6:
                switch (sceneState) {
                    case 3:
                        if (currentRow != 0) {
                            return;
                        }
                        if (freeCamera) {
                            AchievementTable.offsetX += 10;
                            clampCamera();
                            return;
                        }
                        // 飓风
                        if (hasItem((byte) 2)) {
                            showTutorial((byte) 5);
                            placingItem = 2;
                            moveInProgress = true;
                            int row;
                            if (currentRow < 0) {
                                row = 0;
                            } else {
                                row = currentRow;
                            }
                            targetStep = LookupTables.takeOffCells[pieceGrid[row][currentPieceIndex[row]].side];
                            setSceneState(9);
                            cameraFocusStep = targetStep - 1;
                            targetValid = isSquareFree(targetStep);
                        }
                        break;
                    case 5:
                        if (currentRow != 0) {
                            return;
                        }
                        selectedRole--;
                        if (selectedRole < 0) {
                            selectedRole = 3;
                        }
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    case 8:
                        if (cursorIndex < 5) {
                            cursorIndex++;
                        } else {
                            cursorIndex = 0;
                        }
                        if (controllerSprite != null) {
                            controllerSprite.setAnimation(cursorIndex);
                        }
                        break;
                    case 9:
                        // Forward counterpart of the cursor move, wrapping 72 to 17.
                        if (targetStep < 72) {
                            targetStep++;
                        } else {
                            targetStep = 17;
                        }
                        cameraFocusStep = targetStep - 1;
                        targetValid = isSquareFree(targetStep);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case Canvas.KEY_NUM5:
                switch (sceneState) {
                    case 1:
                        updateLoading();
                        break;
                    case 3:
                        // 掷骰子
                        if (currentRow != 0) {
                            return;
                        }
                        if (freeCamera) {
                            return;
                        }
                        // The human's roll is a plain 1 to 6 with no difficulty bias. A 6
                        // re-enables hints, and the rewind makes the rolling animation start from
                        // its first frame.
                        if (currentRow == 0) {
                            diceValue = RandomUtil.nextBounded(6) + 1;
                        }
                        diceSprite.rewind();
                        if (diceValue > 5) {
                            hintEnabled = true;
                        }
                        setSceneState(4);
                        break;
                    case 5:
                        confirmMove();
                        break;
                    case 8:
                        // 点数 = 索引 + 1
                        if (currentRow == 0) {
                            // Example: cursorIndex 2 gives a 3. The item is consumed after state 4
                            // is set, so an achievement raised by consumeItem returns to state 4.
                            diceValue = cursorIndex + 1;
                        }
                        diceSprite.rewind();
                        setSceneState(4);
                        consumeItem((byte) 0);
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    case 9:
                        // 在选中的格子上放置道具
                        if (targetValid) {
                            // State 3 is set before consumeItem, so an achievement it raises
                            // returns to state 3.
                            setSceneState(3);
                            consumeItem((byte) placingItem);
                            // The item is stored at the zero-based cell targetStep - 1 and takes
                            // effect when pieces reach that cell.
                            eventList.addElement(new Countdown(placingItem, targetStep - 1));
                            placingItem = -1;
                            moveInProgress = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (sceneState) {
                    case 5:
                        // Key code 6 also confirms in states 5, 8 and 9, with a row check in state
                        // 8.
                        confirmMove();
                        break;
                    case 8:
                        if (currentRow != 0) {
                            return;
                        }
                        if (currentRow == 0) {
                            diceValue = cursorIndex + 1;
                        }
                        diceSprite.rewind();
                        setSceneState(4);
                        consumeItem((byte) 0);
                        cameraFocusStep = pieceGrid[0][selectedRole].getCellIndex();
                        break;
                    case 9:
                        if (targetValid) {
                            consumeItem((byte) placingItem);
                            eventList.addElement(new Countdown(placingItem, targetStep - 1));
                            placingItem = -1;
                            moveInProgress = false;
                            setSceneState(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (sceneState) {
                    case 3:
                        // 退出自由视角
                        if (freeCamera) {
                            freeCamera = false;
                            resetFocusStep();
                            return;
                        }
                        break;
                    case 5:
                        if (currentRow != 0) {
                            return;
                        }
                        // Back cancels a pending star without consuming it.
                        if (currentRow == 0 && placingStar) {
                            setSceneState(3);
                            placingStar = false;
                            return;
                        }
                        break;
                    case 8:
                        if (currentRow != 0) {
                            return;
                        }
                        if (currentRow == 0) {
                            setSceneState(3);
                            return;
                        }
                        break;
                    case 9:
                        if (currentRow != 0) {
                            return;
                        }
                        if (currentRow == 0) {
                            placingItem = -1;
                            moveInProgress = false;
                            setSceneState(3);
                            return;
                        }
                        break;
                    case 10: {
                        // 关闭成就显示
                        resultShown = false;
                        bumpFlag = false;
                        if (cjwcSprite != null) {
                            cjwcSprite.restart();
                            cjwcSprite.update();
                        }
                        int achievement = Integer.parseInt((String) messageList.elementAt(0));
                        X.game.achievements.itemType = -1;
                        X.game.achievements.amount = 0;
                        X.game.achievements.rewardItemIds[achievement] = -1;
                        X.game.achievements.rewardAmounts[achievement] = 0;

                        messageList.removeElementAt(0);

                        if (messageList.size() == 0) {
                            setSceneState(savedSceneState);
                            return;
                        }
                        setSceneState(10);
                        return;
                    }
                    default:
                        break;
                }
                // Back presses not consumed above end up here, for example in state 3 outside free
                // view or in state 5 without a star, and they stop the game updates.
                hideStarted = true;
                break;
            case Canvas.KEY_NUM0:
                // Free view can be entered only by the human while waiting to roll.
                if (currentRow != 0) {
                    return;
                }
                switch (sceneState) {
                    case 3:
                        // 进入自由视角
                        freeCamera = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void confirmMove() {
        // Ignores input from computer turns and from finished pieces.
        if (currentRow != 0) {
            return;
        }
        if (pieceGrid[0][selectedRole].hasFinishedMove()) {
            return;
        }
        if (placingStar) {
            // 给选中的棋子使用无敌新星
            if (!pieceGrid[0][selectedRole].hasStar) {
                pieceGrid[0][selectedRole].hasStar = true;
                setSceneState(3);
                consumeItem((byte) 3);
                selectedRole = currentPieceIndex[currentRow];
                placingStar = false;
            }
        } else {
            // 机场中的棋子只有掷出5或6点才能起飞
            if (pieceGrid[0][selectedRole].state == 0 && diceValue < 5) {
                return;
            }
            currentPieceIndex[0] = selectedRole;
            if (pieceGrid[0][selectedRole].state != 0) {
                movePiece(selectedRole, false);
            } else {
                movePiece(selectedRole, true);
            }
        }
    }

    /**
     * 设置场景状态；进入成就显示时保存原状态
     *
     * @param state 场景状态
     */
    public void setSceneState(int state) {
        // Entering state 10 queues achievement 9 when isComplete and advance both return true, and
        // calls saveAchievements. The previous state is saved only when coming from another state,
        // so chained achievements return to the original state.
        if (state == 10) {
            if (X.game.achievements.isComplete() && X.game.achievements.advance((byte) 9, (byte) 0)) {
                messageList.addElement("9");
            }
            if (sceneState != 10) {
                savedSceneState = sceneState;
                X.game.saveAchievements();
            }
        }

        sceneState = state;
    }

    /**
     * 延时计时器：第一次调用开始计时，超时后返回true
     *
     * @param forceHold false 时等待1200毫秒，true 时等待500毫秒
     * @return 是否已超时
     */
    public boolean checkHoldTimer(boolean forceHold) {
        // The first call starts the timer and returns false. Later calls return false until more
        // than 1200 ms have passed, then reset the timer and return true. For example, started at
        // t, it first returns true on a call after t + 1200. The two modes keep separate start
        // times.
        if (!forceHold) {
            if (lastStopTime == 0L) {
                lastStopTime = System.currentTimeMillis();
                return false;
            }
            if (System.currentTimeMillis() - lastStopTime > 1200L) {
                lastStopTime = 0L;
                // Clearing diceRollDone stops state 4 from passing again until the next dice
                // animation ends.
                diceRollDone = false;
                return true;
            }
            return false;
        }

        if (lastPressTime == 0L) {
            lastPressTime = System.currentTimeMillis();
            return false;
        }
        if (System.currentTimeMillis() - lastPressTime > 500L) {
            lastPressTime = 0L;
            return true;
        }
        return false;
    }

    /**
     * 更新所有棋子和棋子动画
     */
    public void updatePieceAnimations() {
        // The outer loop is the piece number and the inner loop the row. Each sprite takes the
        // animation set by its Piece's update.
        for (byte row = 0; row < 4; row++) {
            for (byte col = 0; col < pieceGrid.length; col++) {
                pieceGrid[col][row].update();
                pieceSprites[col][row]
                        .setAnimation(pieceGrid[col][row].animation);
                pieceSprites[col][row].update();
            }
        }
    }

    /**
     * 绘制棋子、标记、无敌新星和表情
     *
     * @param graphics 图形绘制对象
     */
    public void drawPieces(Graphics graphics) {
        // 先画状态为0的棋子
        for (int row = 3; row >= 0; row--) {
            // Here col is the side (first index of pieceGrid) and row is the piece, walked from 3
            // down to 0.
            for (int col = 0; col < pieceSprites.length; col++) {
                int drawX = screenX(pieceGrid[col][row].posX);
                int drawY = screenY(pieceGrid[col][row].posY);
                if (pieceGrid[col][row].getState() == 0) {
                    pieceSprites[col][row].draw(graphics, drawX, drawY);
                }
                // Finished pieces get their color's marker 6 pixels above them.
                if (pieceGrid[col][row].hasFinishedMove()) {
                    markerSprites[pieceGrid[col][row].side].draw(graphics, drawX,
                            drawY - 6);
                    markerSprites[pieceGrid[col][row].side].update();
                }
                if (pieceGrid[col][row].hasStar) {
                    starSprite.draw(graphics, drawX, drawY - 6);
                }
            }
        }

        // 再画其余棋子
        for (int row = 3; row >= 0; row--) {
            // The second pass draws pieces out of state 0, so they appear above airport pieces.
            for (int col = 0; col < pieceSprites.length; col++) {
                int drawX = screenX(pieceGrid[col][row].posX);
                int drawY = screenY(pieceGrid[col][row].posY);
                if (pieceGrid[col][row].getState() != 0) {
                    pieceSprites[col][row].draw(graphics, drawX, drawY);
                }
                if (pieceGrid[col][row].hasStar) {
                    starSprite.draw(graphics, drawX, drawY - 6);
                }
            }
        }

        starSprite.update();

        // 表情
        if (faceSprite != null) {
            faceSprite.update();
            for (int row = 3; row >= 0; row--) {
                for (int col = 0; col < pieceSprites.length; col++) {
                    // One face sprite is shared and drawn beside every piece with a face set. On a
                    // 240 by 320 screen it sits 20 pixels right of and above the piece.
                    if (pieceGrid[col][row].faceIndex != -1) {
                        faceSprite.draw(graphics,
                                screenX(pieceGrid[col][row].posX) + 20 * FlightChessCanvas.screenWidth / 240,
                                screenY(pieceGrid[col][row].posY) - 20 * FlightChessCanvas.screenHeight / 320);
                    }
                }
            }
        }
    }

    /**
     * 绘制礼物
     *
     * @param graphics 图形绘制对象
     */
    public void drawGifts(Graphics graphics) {
        // Reloaded if missing, since releaseSceneSprites drops it.
        if (giftImage == null) {
            giftImage = FlightChessCanvas
                    .loadImage(X.game.resourceRoot
                            + "gift.png");
        }
        int gw = giftImage.getWidth();
        int gh = giftImage.getHeight();
        for (int i = 0; i < eventList.size(); i++) {
            if (((Countdown) eventList.elementAt(i)).item == 4) {
                // Offsets scale with the image size. For example, a 35 by 38 image shifts 14 left
                // and 30 up from the item's screen point.
                graphics.drawImage(giftImage,
                        screenX(((Countdown) eventList.elementAt(i)).x) - 14 * gw / 35,
                        screenY(((Countdown) eventList.elementAt(i)).y) - 30 * gh / 38,
                        0);
            }
        }
    }

    /**
     * 绘制飓风和乌云
     *
     * @param graphics 图形绘制对象
     */
    public void drawHazards(Graphics graphics) {
        // Each item is drawn at its stored map coordinates. The shared sprites advance once per
        // frame, after all items are drawn.
        for (int i = 0; i < eventList.size(); i++) {
            if (((Countdown) eventList.elementAt(i)).item == 2) {
                hurricaneSprite.draw(graphics,
                        screenX(((Countdown) eventList.elementAt(i)).x),
                        screenY(((Countdown) eventList.elementAt(i)).y));
            } else if (((Countdown) eventList.elementAt(i)).item == 1) {
                cloudSprite.draw(graphics,
                        screenX(((Countdown) eventList.elementAt(i)).x),
                        screenY(((Countdown) eventList.elementAt(i)).y));
            }
        }

        hurricaneSprite.update();
        cloudSprite.update();
    }

    /**
     * 地图坐标转屏幕X坐标
     *
     * @param worldX 地图X坐标
     * @return 屏幕X坐标
     */
    public static int screenX(int worldX) {
        // World to screen is a subtraction of the camera offset. For example, world x 300 with
        // offset 180 draws at 120.
        return worldX - AchievementTable.offsetX;
    }

    /**
     * 地图坐标转屏幕Y坐标
     *
     * @param worldY 地图Y坐标
     * @return 屏幕Y坐标
     */
    public static int screenY(int worldY) {
        return worldY - AchievementTable.offsetY;
    }

    /**
     * 切换到下一方
     */
    public void nextTurn() {
        remainingSteps = 0;
        diceValue = -1;
        // Rows cycle 0, 1, ..., playerCount and back to 0.
        currentRow++;
        if (currentRow > playerCount) {
            currentRow = 0;
        }

        // 新一轮开始时清除这一方的无敌新星
        for (int i = 0; i < 4; i++) {
            // Stars of the side about to move are cleared, so a star lasts through the other
            // sides' turns until its owner's next turn.
            pieceGrid[currentRow][i].hasStar = false;
        }

        setSceneState(3);
        resetFocusStep();
        pendingArrival = false;
        eventPending = false;

        // 回到玩家时回合数减一，道具计时
        if (currentRow == 0) {
            // A full round ends when the turn returns to the human: the round count drops and
            // every item ticks. The i-- keeps the index correct after a removal.
            showTutorial((byte) 3);
            roundsRemaining--;
            for (int i = 0; i < eventList.size(); i++) {
                if (((Countdown) eventList.elementAt(i)).tick()) {
                    eventList.removeElementAt(i--);
                }
            }
        }

        // Checked after every turn change; state 7 then decides between win and loss.
        if (roundsRemaining <= 0) {
            setSceneState(7);
        }
    }

    public void resetFocusStep() {
        // A piece index of -1 falls back to piece 0.
        byte pieceIndex = currentPieceIndex[currentRow];
        if (currentPieceIndex[currentRow] == -1) {
            pieceIndex = 0;
        }
        cameraFocusStep = pieceGrid[currentRow][pieceIndex].getCellIndex();
    }

    /*
     * 让镜头对准当前焦点格子
     */
    public void updateCamera() {
        // Centers the camera on the focus cell. For example, a cell at 300, 400 on a 240 by 320
        // screen gives offsets 180 and 240 before clamping.
        if (!freeCamera && cameraFocusStep >= 0 && cameraFocusStep < 96) {
            int focusX = LookupTables.pathCoords[cameraFocusStep * 2];
            int focusY = LookupTables.pathCoords[cameraFocusStep * 2 + 1];
            AchievementTable.offsetX = focusX - (FlightChessCanvas.screenWidth >> 1);
            AchievementTable.offsetY = focusY - (FlightChessCanvas.screenHeight >> 1);
        }
        clampCamera();
    }

    /**
     * 把镜头限制在地图范围内
     */
    public void clampCamera() {
        // The x limit is designWidth - screenWidth - 1 and the y limit designHeight -
        // screenHeight. For example, a 480 wide design on a 240 wide screen caps x at 239.
        if (AchievementTable.offsetX < 0) {
            AchievementTable.offsetX = 0;
        }
        if (AchievementTable.offsetX > AchievementTable.designWidth - FlightChessCanvas.screenWidth - 1) {
            AchievementTable.offsetX = AchievementTable.designWidth - FlightChessCanvas.screenWidth - 1;
        }
        if (AchievementTable.offsetY < 0) {
            AchievementTable.offsetY = 0;
        }
        if (AchievementTable.offsetY > AchievementTable.designHeight - FlightChessCanvas.screenHeight) {
            AchievementTable.offsetY = AchievementTable.designHeight - FlightChessCanvas.screenHeight;
        }
    }

    /**
     * 绘制选择手势
     *
     * @param graphics 图形绘制对象
     */
    public void drawHand(Graphics graphics) {
        if ((sceneState == 5 || sceneState == 9) && currentRow == 0) {
            // Shown only on the human's selection or placement. The hand points at the focus cell,
            // nudged 3 pixels left.
            handSprite.draw(graphics,
                    screenX(LookupTables.pathCoords[cameraFocusStep * 2]) - 3,
                    screenY(LookupTables.pathCoords[cameraFocusStep * 2 + 1]));
            handSprite.update();
        }
    }

    /**
     * 绘制地图和焦点格子标记
     *
     * @param graphics 图形绘制对象
     */
    public void drawMap(Graphics graphics) {
        // A positive offsetY copies the visible window out of the map. Otherwise the map is drawn
        // from its top, shifted down by -offsetY.
        if (AchievementTable.offsetY > 0) {
            GraphicsUtil.drawRegionClipped(graphics, mapImage, AchievementTable.offsetX, AchievementTable.offsetY,
                    FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight, 0, 0, 0);
        } else {
            GraphicsUtil.drawRegionClipped(graphics, mapImage, AchievementTable.offsetX, 0, FlightChessCanvas.screenWidth,
                    FlightChessCanvas.screenHeight, 0, 0, 0 - AchievementTable.offsetY);
        }

        // The focus frame marks the focus cell while choosing or moving, and during the human's
        // placement.
        if (sceneState == 5 || sceneState == 6) {
            focusSprite.setAnimation(0);
            focusSprite.update();
            focusSprite.draw(graphics, screenX(LookupTables.pathCoords[cameraFocusStep * 2] - 1),
                    screenY(LookupTables.pathCoords[cameraFocusStep * 2 + 1]) - 1);
        }

        if (sceneState == 9 && currentRow == 0) {
            focusSprite.setAnimation(0);
            focusSprite.update();
            focusSprite.draw(graphics, screenX(LookupTables.pathCoords[cameraFocusStep * 2] - 1),
                    screenY(LookupTables.pathCoords[cameraFocusStep * 2 + 1]) - 1);
        }
    }

    /**
     * 绘制道具栏、回合数、自由视角边框和角落按键图标
     *
     * @param graphics 图形绘制对象
     */
    public void drawHud(Graphics graphics) {
        if (sceneState == 3 && currentRow == 0 && !freeCamera) {
            graphics.drawImage(itemImage, itemX, itemY, 0);
        }
        if (!freeCamera) {
            graphics.drawImage(X.game.iconImages[4], 0, 0, 0);

            // 剩余回合数
            GraphicsUtil.drawDigits(graphics, countDigitsImage, "" + roundsRemaining, 40, 2,
                    8, 1);
            // Item counts are drawn as "x" plus the number at the digitPositions offsets from the
            // bar, lifted by 80 pixels.
            int digitOffsetY = 80;
            // 道具数量
            if (currentRow == 0 && sceneState == 3) {
                for (int i = 0; i < 4; i++) {
                    GraphicsUtil.drawDigits(graphics, scoreDigitsImage,
                            "x" + X.game.itemCounts[i],
                            itemX + digitPositions[i * 2],
                            digitPositions[i * 2 + 1] - digitOffsetY,
                            6, 1);
                }
            }
        } else {
            // 自由视角时四周闪烁的箭头
            int gray = (int) (30 + 25L * (FlightChessCanvas.frameCounter % 11L));
            // frameCounter % 11 gives 30 to 280 in steps of 25. Values above 255 wrap, so 280
            // becomes 25 and the bars pulse from dark to light and start over.
            if (gray > 255) {
                gray %= 255;
            }
            // The same gray goes into the red, green and blue bytes.
            int color = (gray << 16) | (gray << 8) | gray;
            X.game.drawHorizontalBar(graphics, FlightChessCanvas.screenWidth >> 1,
                    FlightChessCanvas.screenHeight - 18,
                    9, false, color);
            X.game.drawHorizontalBar(graphics, FlightChessCanvas.screenWidth >> 1, 9, 9,
                    true, color);
            X.game.drawVerticalBar(graphics, FlightChessCanvas.screenHeight >> 1,
                    FlightChessCanvas.screenWidth - 18, 9,
                    false, color);
            X.game.drawVerticalBar(graphics, FlightChessCanvas.screenHeight >> 1, 9, 9,
                    true, color);
        }

        // The first matching test picks the corner icons, so the order of these tests sets their
        // priority.
        if (currentRow == 0 && (sceneState == 8 || sceneState == 9)) {
            X.game.drawCornerIcons(graphics, (byte) 1, (byte) 4);
        } else if (sceneState == 5 && placingStar) {
            X.game.drawCornerIcons(graphics, (byte) 1, (byte) 4);
        } else if (currentRow == 0 && sceneState == 5) {
            X.game.drawCornerIcons(graphics, (byte) 1, (byte) 3);
        } else if (sceneState == 10) {
            X.game.drawCornerIcons(graphics, (byte) 0, (byte) 4);
        } else if (freeCamera && currentRow == 0 && sceneState == 3) {
            X.game.drawCornerIcons(graphics, (byte) 0, (byte) 4);
        } else if (sceneState == 7) {
            X.game.drawCornerIcons(graphics, (byte) 0, (byte) 4);
        } else if (firstRun) {
            X.game.drawCornerIcons(graphics, (byte) 0, (byte) 3);
        } else {
            X.game.drawCornerIcons(graphics, (byte) 2, (byte) 3);
        }
    }
}
