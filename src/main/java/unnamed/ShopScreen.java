/*
 * Runs the item shop as a static state machine: 1 is the item list, 2 the info page, 3 the success
 * screen and 4 the failure screen. paint and handleKey both switch on that state, so a key handler
 * that changes it changes what is drawn next frame. Choosing an item builds an info page through
 * showInfo and replacePlaceholder. Confirming calls Assets.checkPurchase, adds the items to
 * X.game.itemCounts and saves them. returnToMenu hands control back by restoring
 * FlightChessScene.sceneState from returnState and clearing FlightChessScene.shop.
 */
package unnamed;

import com.X;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ShopScreen {
    /**
     * Static, so it is shared by every instance; the constructor and returnToMenu both reset it to
     * 1.
     */
    public static byte state = 0;
    /**
     * Written back to FlightChessScene.sceneState when the shop closes.
     */
    public static byte returnState = 0;

    private String successText = "发送短信成功!";
    /**
     * Passed as the success dialog body, then cleared after that dialog is built.
     */
    private String pendingText = null;

    private String failText = "发送短信失败!";
    public static String smsTemplate = "您已发送a条,还需b条，请点击确认第c条\n";
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Indices 0 to 3 match X.game.itemCounts slots; index 4 is the bundle that adds 20 to each of
     * those four slots.
     */
    public static final String[] itemNames = new String[]{"遥控骰子", "乌云密布", "飓风侵袭", "无敌新星", "道具大礼包"};
    public static byte selectedItem = 0;
    MenuDialog infoPage = null;    // 信息显示页面
    MenuDialog dialogPage = null;        // 对话框显示页面

    SpriteAnimator background;
    /**
     * Set only by the fallback list drawing in paint, from the measured layout.
     */
    public static int itemLabelX;
    public static int itemLabelY;
    public static int itemLabelWidth;
    /**
     * Widens the fallback box by this amount on both left and right.
     */
    public static int padding;

    // 道具奖励文本（替换资费说明中的XXX）
    public static String[] itemRewards = new String[]{"点播获得遥控骰子×50", "点播获得乌云密布×50",   // 遥控骰子×50
            "点播获得飓风侵袭×50", "点播获得无敌新星×50",
            "点播获得道具大礼包"};

    // 道具详细说明（显示在信息显示页面中）
    public static String[] itemDescriptions = new String[]{"获得50个遥控骰子，想更快的完成任务吗？试试它吧！",
            "获得乌云密布×50，在屁股后面扔一个，谁都追不上你，为您的飞机增加强力的保护！", "获得飓风侵袭×50，把它放在别人家门口，置敌人于死地，嘿嘿！",
            "获得50个无敌新星，发现前方敌机群时，增强火力，一网打尽！", "好运连连，惊喜不断，2元即可获得道具大礼包,道具各20个！"};

    /**
     * Indexed like itemNames; showInfo reads itemDescriptions rather than this array.
     */
    public static String[] itemDetails = new String[]{"获得50个遥控骰子，想更快的完成任务吗？试试它吧！",
            "获得50个乌云密布，在屁股后面扔一个，谁都追不上你，为您的飞机增加强力的保护！", "获得50个飓风侵袭，把它放在别人家门口，置敌人于死地，嘿嘿！",
            "获得50个无敌新星，发现前方敌机群时，增强火力，一网打尽！", "好运连连，惊喜不断，2元即可获得道具大礼包,道具各20个！"};

    /**
     * The background sprite and its frame data both load from X.game.resourceRoot.
     */
    public ShopScreen()
    {
        state = 1;
        this.background = new SpriteAnimator(X.game.resourceRoot + "shopBG.png", X.game.resourceRoot + "shopBG.crd");
    }

    public void paint(Graphics g)
    {
        switch (state)
        {
            case 1:                    // 商城页面
            {
                // The board map is drawn first, so the shop appears over it.
                if (X.game.gameScene != null) {

                    X.game.gameScene.drawMap(g);

                }
                if (background != null) {


                    // The sprite is drawn centred, then advanced by one frame on each paint.
                    this.background.draw(g, FlightChessCanvas.screenWidth >> 1, FlightChessCanvas.screenHeight >> 1);
                    this.background.update();
                } else {

                    // This list is drawn only when there is no background sprite. Spacing scales
                    // with screen height; for example, a height of 204 gives 5. With a font height
                    // of 20, boxHeight is 5 × 25 = 125 and top is 102 − 62 = 40.
                    int topOffset = 0;
                    int spacing = 5 * FlightChessCanvas.screenHeight / 204;
                    int labelWidth = this.font.stringWidth(itemNames[4]);
                    int boxWidth = FlightChessCanvas.screenWidth >> 1;
                    int boxHeight = this.itemNames.length * (spacing + this.font.getHeight());
                    int left = (FlightChessCanvas.screenWidth >> 1) - (boxWidth >> 1);
                    int top = (FlightChessCanvas.screenHeight >> 1) - (boxHeight >> 1);


                    g.setColor(0x009D9D9D);
                    // The box starts 10px above the first row.
                    g.fillRect(left - padding, top - 10 - topOffset, boxWidth + 2 * padding, boxHeight);


                    g.setColor(0x00FFFFFF);
                    // Nested rectangles, each one step further out, form a white/blue/white
                    // border.
                    g.drawRect(left - 1 - padding, top - 10 - 1 - topOffset, boxWidth + 1 + 2 * padding, boxHeight + 1);
                    g.setColor(0x002DA8F3);
                    g.drawRect(left - 2 - padding, top - 10 - 2 - topOffset, boxWidth + 3 + 2 * padding, boxHeight + 3);
                    g.setColor(0x002DA8F3);
                    g.drawRect(left - 4 - padding, top - 10 - 4 - topOffset, boxWidth + 7 + 2 * padding, boxHeight + 7);
                    g.drawRect(left - 5 - padding, top - 10 - 5 - topOffset, boxWidth + 9 + 2 * padding, boxHeight + 9);
                    g.setColor(0x00FFFFFF);
                    g.drawRect(left - 6 - padding, top - 10 - 6 - topOffset, boxWidth + 11 + 2 * padding, boxHeight + 11);


                    g.setColor(0x00000000);
                    // The highlight uses the bundle name's width, and its row is selectedItem ×
                    // font height; rows ignore spacing.
                    g.fillRect((FlightChessCanvas.screenWidth >> 1) - (labelWidth >> 1), selectedItem * this.font.getHeight() + top, labelWidth, this.font.getHeight());

                    g.setColor(0x00FFFFFF);

                    ShopScreen.itemLabelX = (FlightChessCanvas.screenWidth >> 1) - (this.font.stringWidth(itemNames[0]) >> 1);
                    ShopScreen.itemLabelY = top;
                    ShopScreen.itemLabelWidth = labelWidth;


                    // Anchor 0 is treated as TOP|LEFT, so each name is centred by subtracting half
                    // its own width.
                    for (int i = 0; i < this.itemNames.length; ++i)
                    {
                        g.drawString(itemNames[i], (FlightChessCanvas.screenWidth >> 1) - (this.font.stringWidth(itemNames[i]) >> 1), i * this.font.getHeight() + top, 0);
                    }
                }

                X.game.drawCornerIcons(g, (byte) 1, (byte) 4);
                return;
            }
            case 2:                    // 信息显示页面 
            {
                g.setColor(0x0067340B);
                g.fillRect(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);

                //显示道具的详细说明信息
                infoPage.paint(g);
                FlightChessCanvas.drawSoftKeys(g, "点播", "返回");
                break;
            }
            case 3:                    // 成功对话框状态
            {
                g.setColor(0x0067340B);
                g.fillRect(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
                g.setColor(0x00FFFFFF);
                // Subtraction binds tighter than >>, so this is (width − textWidth)/2. For
                // example, 240 and 100 give 70.
                g.drawString(successText, FlightChessCanvas.screenWidth - this.font.stringWidth(successText) >> 1,
                        FlightChessCanvas.screenHeight >> 1, 0);
                FlightChessCanvas.drawSoftKeys(g, "确定", null);
                break;
            }
            case 4:                    // 失败对话框状态
            {
                g.setColor(0x0067340B);
                g.fillRect(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
                g.setColor(0x00FFFFFF);
                g.drawString("发送短信失败!", FlightChessCanvas.screenWidth - this.font.stringWidth(this.failText) >> 1,
                        FlightChessCanvas.screenHeight >> 1, 0);
                FlightChessCanvas.drawSoftKeys(g, "确定", null);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Besides the game's own codes 1, 2, 5, 6 and 7, the keypad codes 0x38, 0x32 and 0x35
     * (KEY_NUM8, KEY_NUM2, KEY_NUM5) move the selection down, up or open it.
     */
    public void handleKey(int keyCode)
    {
        switch (state)
        {
            case 1:                    // 商城页面 
                switch (keyCode)
                {
                    case 2:
                    case 0x38:
                        ++selectedItem;
                        // The selection wraps around: moving past index 4 gives 0, and moving
                        // below 0 gives 4.
                        if (selectedItem > this.itemNames.length - 1)
                        {
                            selectedItem = 0;
                        }
                        if (this.background != null) {


                            // Background animation numbers equal item indices, so the sprite
                            // follows the selection.
                            this.background.setAnimation(selectedItem);
                            this.background.update();
                        }

                        break;
                    case 5:
                    case 6:
                    case 0x35:
                        // showInfo must build infoPage here, because paint case 2 uses it
                        // immediately.
                        this.state = 2;
                        this.showInfo();
                        break;
                    case 1:
                    case 0x32:
                        --selectedItem;
                        if (selectedItem < 0)
                        {
                            selectedItem = (byte) (this.itemNames.length - 1);
                        }
                        if (this.background != null) {


                            this.background.setAnimation(selectedItem);
                            this.background.update();
                        }

                        break;
                    case 7:
                        returnToMenu();
                        break;
                }
                return;
            case 2:                    // 信息显示页面 
                switch (keyCode)
                {
                    // The purchase check always uses point 0 for every item.
                    case 6:
                        // 计费
                        if (Assets.checkPurchase(0)) {
                            // 计费点检测成功，根据计费道具增加道具数量
                            if (selectedItem != 4)
                            {
                                // For example, item 2 adds 50 to itemCounts[2]. The bundle adds 20
                                // to each of slots 0 to 3.
                                X.game.itemCounts[selectedItem] += 50;
                            } else {
                                X.game.itemCounts[0] += 20;
                                X.game.itemCounts[1] += 20;
                                X.game.itemCounts[2] += 20;
                                X.game.itemCounts[3] += 20;
                            }

                            // The counts are saved right after they change, so the purchase
                            // persists.
                            ++FlightChessCanvas.purchaseTotal;
                            X.game.saveItems();

                            this.state = 3;
                            // The dialog takes pendingText before it is cleared, so any text set
                            // before the purchase appears only once.
                            this.dialogPage = new MenuDialog(this.successText, pendingText, 0,
                                    FlightChessCanvas.screenHeight >> 2, FlightChessCanvas.screenWidth - 10,
                                    FlightChessCanvas.screenHeight - 30);
                            pendingText = null;
                        } else {
                            // 计费点检测失败
                            this.state = 4;
                        }

                        break;
                    case 7:
                        this.state = 1;
                        break;
                    default:
                        // Other keys go to the info page itself.
                        if (infoPage != null) {
                            infoPage.handleKey(keyCode);
                        }
                        break;
                }
                break;
            case 3:                    // 成功对话框状态
                // Key 6 closes the shop; any other key goes to the success dialog.
                if (keyCode == 6)
                {
                    returnToMenu();
                    return;
                }

                this.dialogPage.handleKey(keyCode);
                break;
            case 4:                    // 失败对话框状态
                // Only key 6 leaves the failure screen.
                switch (keyCode)
                {
                    case 6:
                        returnToMenu();
                        break;
                }
                break;
        }
    }

    public void onEnter()
    {
    }

    /**
     * Builds title + name, service code and description, each on its own line. Then it replaces
     * the first YYY with smsCode, the first XXX with the item's reward text and the first AAA with
     * a newline. Each replacement runs on the previous result, so inserted text can itself match a
     * later key.
     */
    public void showInfo()
    {
        // - 信息显示文本内容格式：购买标题 + 道具名称 + \n + 资费说明 + \n + 道具详细介绍，再替换其中的占位文本
        String itemInfoTxt = replacePlaceholder(replacePlaceholder(replacePlaceholder(
                "3D玩具飞行棋购买" + ShopScreen.itemNames[ShopScreen.selectedItem] + "\n" + Assets.serviceCode + "\n" + ShopScreen.itemDescriptions[ShopScreen.selectedItem],
                "YYY", Assets.smsCode), "XXX", ShopScreen.itemRewards[ShopScreen.selectedItem]), "AAA", "\n");
        // The info page fills the whole screen.
        this.infoPage = new MenuDialog("资费说明", itemInfoTxt, 0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
    }

    /**
     * Clearing FlightChessScene.shop releases this instance; state goes back to 1 for the next
     * shop.
     */
    private void returnToMenu()
    {
        FlightChessScene.sceneState = this.returnState;
        this.state = 1;
        FlightChessScene.shop = null;
        FlightChessScene.dialogActive = false;
    }

    /**
     * 代替占位文本
     *
     * @param detail 源文本
     * @param key    占位key
     * @param value  占位value
     * @return String
     */
    public static String replacePlaceholder(String detail, String key, String value) {
        // 先找到占位key
        int keyIndex = detail.indexOf(key);
        // 将源文本根据占位key分割成前后文本
        String preText = detail.substring(0, keyIndex);
        // Only the first occurrence is replaced, and the key must be present: otherwise indexOf
        // gives -1 and substring throws. For example, ("aYYYb", "YYY", "9") gives keyIndex 1, "a"
        // and "b", and returns "a9b".
        String subText = detail.substring(keyIndex + key.length(), detail.length());
        // 替换后，重新合并整理一个文本
        return preText + value + subText;
    }
}
