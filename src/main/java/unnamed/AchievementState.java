/*
 * Tracks twelve achievements. advance counts one event for an achievement index, grants tiered
 * item rewards into X.game.itemCounts and marks achievements done. render, drawProgressBar and
 * drawDetail draw the selected achievement, and handleKey moves the selection, opens or closes the
 * progress panel, or leaves the screen. The progress, levels, done and hitFlags arrays come from
 * the constructor by reference and are written in place, so the caller sees every change.
 * Completing any achievement other than index 9 bumps progress[9], which drives achievement 9 and
 * isComplete.
 */
package unnamed;

import com.X;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AchievementState {
    /**
     * Per-achievement event counters compared against targets; progress[9] counts other completed
     * achievements instead of events.
     */
    public byte[] progress;
    /**
     * Tier reached per achievement; each grant adds levelGain, and render uses it to pick the card
     * and badge frames.
     */
    public byte[] levels;
    /**
     * Set once an achievement is finished; advance then returns false for it without counting.
     */
    public boolean[] done;
    /**
     * Indexed by difficulty and used only for achievement 2: marks which difficulties have already
     * paid out.
     */
    public boolean[] hitFlags;
    /**
     * selected is the highlighted achievement, 0 to 11, and handleKey keeps group equal to
     * selected / 2; itemType and amount hold the reward last rolled by advance.
     */
    byte selected,itemType,amount,group;
    final byte groupCount = 6;
    boolean showingDetail;
    SpriteAnimator bgSprite, bgOverlay, bgGlow, badgeSprite, badgeOverlay, cardSprite, cardOverlay, bgShadow;
    final String progressTitle = "\u5f53\u524d\u5b8c\u6210\u60c5\u51b5";
    String rewardTitle = "\u606d\u559c\u83b7\u5f97\u6210\u5c31\u5956\u52b1:";
    public final String itemTitle = "\u5f97\u5230\u4e00\u4e2a\u9053\u5177:";
    public final String[] itemNames = {"\u9065\u63a7\u9ab0\u5b50", "\u4e4c\u4e91", "\u98d3\u98ce", "\u65e0\u654c\u65b0\u661f"};
    final String[] achievementNames = {
        "\u58ee\u5fd7\u51cc\u4e91", "\u738b\u724c\u7a7a\u6218", "\u65e0\u61c8\u53ef\u51fb", "\u9e3f\u8fd0\u5f53\u5934", "\u7cbe\u6253\u7ec6\u7b97", "\u5b8c\u7f8e\u65e0\u7455",
        "\u6a2a\u626b\u5343\u519b", "\u624b\u773c\u901a\u5929", "\u795e\u51fa\u9b3c\u6ca1", "\u540d\u5782\u5343\u53e4", "\u4e00\u7bad\u53cc\u96d5", "\u725b\u5200\u5c0f\u8bd5"
    };
    final String[] achievementDescs = {
        "\u4efb\u610f\u96be\u5ea6\u4e0b\u53d6\u5f971/5/20\u573a\u80dc\u5229", "\u4efb\u610f\u96be\u5ea6\u4e0b\u51fb\u8d251/30/60\u67b6\u654c\u673a",
        "\u83dc\u9e1f/\u52c7\u58eb/\u9aa8\u7070\u96be\u5ea6\u4e0b\u65e0\u635f\u53d6\u80dc", "\u4efb\u610f\u96be\u5ea6\u4e0b\u63b7\u51fa10/20/50\u6b216\u70b9",
        "\u6b63\u597d\u5728\u6700\u540e\u4e00\u56de\u5408\u53d6\u5f97\u80dc\u5229", "\u4e00\u573a\u6bd4\u8d5b\u4e2d\u65e0\u635f\u83b7\u80dc\u5e76\u4e14\u654c\u673a\u5747\u672a\u8fd4\u56de\u673a\u573a",
        "\u4e00\u573a\u6bd4\u8d5b\u4e2d\u7d2f\u8ba1\u51fb\u8d2530\u67b6\u654c\u65b9\u98de\u673a", "\u4efb\u610f\u96be\u5ea6\u4e0b\u4f7f\u75285/20/60\u4e2a\u9053\u5177",
        "\u4efb\u610f\u96be\u5ea6\u4e0b\u51fa\u73b010/30/60\u6b21\u8df3\u5b50\u6216\u98de\u5b50", "\u5b8c\u6210\u6240\u6709\u5176\u4ed6\u6210\u5c31",
        "\u65e0\u635f\u51fb\u8d25\u654c\u65b92\u67b6\u62162\u67b6\u4ee5\u4e0a\u53e0\u5b50\u98de\u673a", "\u4efb\u610f\u96be\u5ea6\u4e0b\u63b7\u51fa\u4e00\u6b216"
    };
    /**
     * Character index where each description wraps, filled once by the constructor; render uses
     * one line when it is 0 or not inside the string.
     */
    final int[] descBreakIndex = new int[achievementDescs.length];
    /**
     * Item id and count of the latest reward per achievement, read by drawDetail; a later grant
     * overwrites the earlier one.
     */
    byte[] rewardItemIds = new byte[achievementDescs.length];
    byte[] rewardAmounts = new byte[achievementDescs.length];
    /**
     * Levels added per grant. On completion it also picks the reward tier: 3 gives a weighted item
     * x5, 2 a uniform item x3, anything else a uniform item x1.
     */
    final byte[] levelGain = {1, 1, 1, 1, 3, 2, 3, 1, 1, 3, 2, 1};
    final byte[] amountTable = {1, 3, 5};
    /**
     * Count at which advance finishes each achievement, and the bar's denominator. For index 9 it
     * is 11, one per other achievement; index 2 finishes through its levels instead.
     */
    final byte[] targets = {20, 60, 3, 50, 1, 1, 30, 60, 60, 11, 1, 1};
    /**
     * Added to levels to choose the badge animation, e.g. achievement 5 once completed has levels
     * 2 and shows badge animation 6.
     */
    final byte[] bonusValues = {0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 4, 7};
    /**
     * Pixels the progress panel extends past its base rectangle on each side.
     */
    int slideOffset = 0;

    /**
     * Loads the three sprite sheets from X.game.resourceRoot and derives extra animators from
     * them, so each can run its own animation. It also precomputes every description's line break
     * for a width of 190.
     */
    public AchievementState(byte[] progress, byte[] levels, boolean[] done, boolean[] hitFlags) {
        this.progress = progress;
        this.levels = levels;
        this.done = done;
        this.hitFlags = hitFlags;
        bgSprite = new SpriteAnimator(X.game.resourceRoot + "chengjiu2.png", X.game.resourceRoot + "chengjiu2.crd");
        bgOverlay = new SpriteAnimator(bgSprite);
        bgGlow = new SpriteAnimator(bgSprite);
        bgShadow = new SpriteAnimator(bgSprite);
        cardSprite = new SpriteAnimator(X.game.resourceRoot + "chengjiu1.png", X.game.resourceRoot + "chengjiu1.crd");
        cardOverlay = new SpriteAnimator(cardSprite);
        badgeSprite = new SpriteAnimator(X.game.resourceRoot + "chengjiu3.png", X.game.resourceRoot + "chengjiu3.crd");
        badgeOverlay = new SpriteAnimator(badgeSprite);
        // The overlay plays animation 2 once instead of looping.
        if (bgOverlay != null) {
            bgOverlay.setAnimation(2);
            bgOverlay.setLooping(false);
        }
        for (int i = 0; i < achievementDescs.length; i++) {
            descBreakIndex[i] = FlightChessCanvas.findLineBreak(achievementDescs[i], 190);
        }
    }

    /**
     * Draws the centred background layers, then the card, badge and description for the selected
     * achievement, and finally the progress panel on top when showingDetail is set. Every animator
     * advances on each call, so animation speed follows how often render runs.
     */
    public void render(Graphics g) {
        bgOverlay.draw(g, FlightChessCanvas.screenWidth >> 1, FlightChessCanvas.screenHeight >> 1);
        bgOverlay.update();
        bgSprite.setAnimation(0);
        bgSprite.draw(g, FlightChessCanvas.screenWidth >> 1, FlightChessCanvas.screenHeight >> 1);
        bgSprite.update();
        bgGlow.setAnimation(1);
        bgGlow.draw(g, FlightChessCanvas.screenWidth >> 1, FlightChessCanvas.screenHeight >> 1);
        bgGlow.update();
        // Animation 12 stands in as the card while the achievement has no level yet; otherwise the
        // card animation matches its index.
        if (levels[selected] != 0) {
            cardSprite.setAnimation(selected);
        } else {
            cardSprite.setAnimation(12);
        }
        cardSprite.update();
        cardSprite.draw(g, 107, 87);
        badgeSprite.setAnimation(levels[selected] + bonusValues[selected]);
        badgeSprite.draw(g, 234, 167);
        badgeSprite.update();
        for (int i = 0; i < 2; i++) {
            // Two lines only when the break lies inside the string; the second line sits one font
            // height plus 2 pixels lower.
            if (achievementDescs[selected].length() > descBreakIndex[selected] && descBreakIndex[selected] != 0) {
                g.setColor(0);
                g.drawString(achievementDescs[selected].substring(0, descBreakIndex[selected]), 71, 121, 0);
                g.drawString(achievementDescs[selected].substring(descBreakIndex[selected]), 71, 121 + FlightChessCanvas.font.getHeight() + 2, 0);
            } else {
                g.setColor(0);
                g.drawString(achievementDescs[selected], 71, 121, 0);
            }
        }
        if (showingDetail) {
            drawProgressBar(g);
        }
        X.game.drawCornerIcons(g, (byte) 1, (byte) 4);
    }

    /**
     * Draws a rounded panel in three passes: a white outline, a black outline one pixel outside
     * it, and a filled body one pixel inside. It then draws the title, a track half the screen
     * wide, and a fill proportional to progress over target.
     */
    public void drawProgressBar(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawRoundRect(20 - slideOffset, ((FlightChessCanvas.screenHeight >> 1) - (FlightChessCanvas.screenWidth >> 2)), 
            FlightChessCanvas.screenWidth - 40 + 2 * slideOffset, FlightChessCanvas.screenWidth >> 1, 8, 8);
        g.setColor(0);
        g.drawRoundRect(19 - slideOffset, ((FlightChessCanvas.screenHeight >> 1) - (FlightChessCanvas.screenWidth >> 2)) - 1, 
            FlightChessCanvas.screenWidth - 38 + 2 * slideOffset, (FlightChessCanvas.screenWidth >> 1) + 2, 8, 8);
        g.setColor(6763531);
        g.fillRoundRect(21 - slideOffset, ((FlightChessCanvas.screenHeight >> 1) - (FlightChessCanvas.screenWidth >> 2)) + 1, 
            FlightChessCanvas.screenWidth - 41 + 2 * slideOffset, (FlightChessCanvas.screenWidth >> 1) - 1, 8, 8);
        g.setColor(0xFFFFFF);
        g.drawString(progressTitle, (FlightChessCanvas.screenWidth >> 1) - 5, (FlightChessCanvas.screenHeight >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16765440);
        g.fillRoundRect((FlightChessCanvas.screenWidth >> 1) - (FlightChessCanvas.screenWidth >> 2), (FlightChessCanvas.screenHeight >> 1) + 12, 
            FlightChessCanvas.screenWidth >> 1, 20, 8, 8);
        g.setColor(16736256);
        // Fill width is progress * (screenWidth / 2) / target. On a 240-pixel screen with 5 of 20
        // wins that is 5 * 120 / 20 = 30 pixels; multiplying first keeps small ratios from
        // truncating to zero.
        g.fillRoundRect((FlightChessCanvas.screenWidth >> 1) - (FlightChessCanvas.screenWidth >> 2), (FlightChessCanvas.screenHeight >> 1) + 12, 
            progress[selected] * (FlightChessCanvas.screenWidth >> 1) / targets[selected], 20, 8, 8);
        g.setColor(0xFFFFFF);
        // Count text drawn over the bar, e.g. "5/20".
        g.drawString("" + progress[selected] + "/" + targets[selected], (FlightChessCanvas.screenWidth >> 1) - 10, (FlightChessCanvas.screenHeight >> 1) + 12, 0);
    }

    /**
     * Draws a panel for the given achievement with its description and, once advance has granted
     * it something, the item name and count. Positions are scaled from the screen size by fixed
     * ratios.
     */
    public void drawDetail(Graphics g, int index) {
        // Fixed extra heights added to the panel and to the reward text's y position.
        int rewardImgHeight = 10;
        int descBlockHeight = 0;
        int padD = 0;
        g.setColor(16777215);
        g.drawRoundRect(19 * FlightChessCanvas.screenWidth / 320, 114 * FlightChessCanvas.screenHeight / 320, 
            214 * FlightChessCanvas.screenWidth / 240, 92 * FlightChessCanvas.screenHeight / 320 + 15 + rewardImgHeight + descBlockHeight + padD, 8, 8);
        g.setColor(0);
        g.drawRoundRect(19 * FlightChessCanvas.screenWidth / 320 + 1, 114 * FlightChessCanvas.screenHeight / 320 + 1,
            214 * FlightChessCanvas.screenWidth / 240 - 2, 92 * FlightChessCanvas.screenHeight / 320 - 2 + 15 + rewardImgHeight + descBlockHeight + padD, 8, 8);
        g.setColor(6763531);
        g.fillRoundRect(19 * FlightChessCanvas.screenWidth / 320 + 2, 114 * FlightChessCanvas.screenHeight / 320 + 2,
            214 * FlightChessCanvas.screenWidth / 240 - 2, 92 * FlightChessCanvas.screenHeight / 320 - 2 + 15 + rewardImgHeight + descBlockHeight + padD, 8, 8);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++) {
            if (achievementDescs[index].length() > descBreakIndex[index] && descBreakIndex[index] != 0) {
                g.drawString(achievementDescs[index].substring(0, descBreakIndex[index]), 24 * FlightChessCanvas.screenWidth / 240, 120 * FlightChessCanvas.screenHeight / 320, 0);
                g.drawString(achievementDescs[index].substring(descBreakIndex[index]), 24 * FlightChessCanvas.screenWidth / 240, 
                    120 * FlightChessCanvas.screenHeight / 320 + FlightChessCanvas.font.getHeight() + 2, 0);
            } else {
                g.drawString(achievementDescs[index], 24 * FlightChessCanvas.screenWidth / 240, 130 * FlightChessCanvas.screenHeight / 320, 0);
            }
        }
        // rewardAmounts stays 0 until the first grant, so achievements never rewarded show no
        // reward lines.
        if (rewardAmounts[index] != 0) {
            g.drawString(rewardTitle, 24 * FlightChessCanvas.screenWidth / 240, 160 * FlightChessCanvas.screenHeight / 320 + 3 + rewardImgHeight, 0);
            g.drawString("" + itemNames[rewardItemIds[index]] + " X " + rewardAmounts[index], 24 * FlightChessCanvas.screenWidth / 240, 
                160 * FlightChessCanvas.screenHeight / 320 + FlightChessCanvas.font.getHeight() + 6 + rewardImgHeight, 0);
        }
    }

    /**
     * Any key while the panel is open only closes it. Otherwise codes 1 and KEY_NUM2 step up, 2
     * and KEY_NUM8 step down, both wrapping between 0 and 11. Codes 5, 6 and KEY_NUM5 open the
     * panel, and 7 returns to X.game.returnScreen.
     */
    public void handleKey(int keyCode) {
        if (showingDetail) {
            showingDetail = false;
            return;
        }
        switch (keyCode) {
            case 1:
            case Canvas.KEY_NUM2:
                selected--;
                if (selected < 0) {selected = 11;}
                // group drops when the selection crosses into the previous pair: going up from 2
                // to 1 lowers it, and 0 wrapping to 11 sends it from 0 to 5.
                if (selected % 2 == 1) {
                    group--;
                    if (group < 0) {group = 5;}
                }
                break;
            case 2:
            case Canvas.KEY_NUM8:
                selected++;
                if (selected >= 12) {selected = 0;}
                // Going down from 1 to 2, or wrapping from 11 to 0, crosses into the next pair.
                if (selected % 2 == 0) {
                    group++;
                    if (group >= 6) {group = 0;}
                }
                break;
            case 5:
            case 6:
            case Canvas.KEY_NUM5:
                if (!showingDetail) {
                    showingDetail = true;
                }
                break;
            case 7:
                X.game.setScreen(X.game.returnScreen);
                break;
        }
    }

    /**
     * Records one event for achievementIndex and returns true only when it earns a reward, which
     * is added to X.game.itemCounts and stored for drawDetail. difficulty is read only for index
     * 2, where it indexes hitFlags.
     */
    public boolean advance(byte achievementIndex, byte difficulty) {
        if (done[achievementIndex]) {
            return false;
        }
        // Index 9 is not counted here because its progress rises as others complete, so advance(9)
        // only checks whether all 11 are done.
        if (achievementIndex != 9) {
            progress[achievementIndex]++;
        }
        // Reaching the target finishes any achievement except 2. For example, the 20th call for
        // index 0 adds 1 level, marks it done and bumps progress[9]; with levelGain 1 it also
        // grants a random item x1.
        if (progress[achievementIndex] == targets[achievementIndex] && achievementIndex != 2) {
            done[achievementIndex] = true;
            levels[achievementIndex] += levelGain[achievementIndex];
            if (achievementIndex != 9) {
                progress[9]++; // increment "All Achievements" progress when earning any achievement
            }
            if (levelGain[achievementIndex] == 3) {
                itemType = rollItemType();
                amount = amountTable[2];
            } else if (levelGain[achievementIndex] == 2) {
                itemType = (byte) RandomUtil.nextBounded(4);
                amount = amountTable[1];
            } else {
                itemType = (byte) RandomUtil.nextBounded(4);
                amount = amountTable[0];
            }
            rewardItemIds[achievementIndex] = itemType;
            rewardAmounts[achievementIndex] = amount;
            X.game.itemCounts[itemType] += amount;
            return true;
        }
        // Below the target, some achievements pay intermediate tiers at fixed counts; the rest
        // fall through and return false.
        switch (achievementIndex) {
            case 0: // win battles: intermediate rewards at 1 and 5 wins
                if (progress[achievementIndex] == 1 || progress[achievementIndex] == 5) {
                    levels[achievementIndex] += levelGain[achievementIndex];
                    if (progress[achievementIndex] == 1) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[0];
                    } else {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    X.game.itemCounts[itemType] += amount;
                    return true;
                }
                break;
            case 1:
                // Pays x1 at 1 enemy and x3 at 30, before the target of 60 is handled above.
                if (progress[achievementIndex] == 1 || progress[achievementIndex] == 30) {
                    if (progress[achievementIndex] == 1) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[0];
                    } else {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    X.game.itemCounts[itemType] += amount;
                    levels[achievementIndex] += levelGain[achievementIndex];
                    return true;
                }
                break;
            case 2:
                // Grants once per difficulty: the first win at difficulty 0, 1 or 2 pays x1, x3 or
                // a weighted x5. After three distinct difficulties, levels reaches 3 and the
                // achievement is done.
                if (!hitFlags[difficulty]) {
                    hitFlags[difficulty] = true;
                    levels[achievementIndex] += levelGain[achievementIndex];
                    if (difficulty == 0) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[0];
                    } else if (difficulty == 1) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    } else if (difficulty == 2) {
                        itemType = rollItemType();
                        amount = amountTable[2];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    X.game.itemCounts[itemType] += amount;
                    if (levels[achievementIndex] == 3) {
                        done[achievementIndex] = true;
                        progress[9]++;
                    }
                    return true;
                } else {
                    // A repeated difficulty undoes the increment above, so progress[2] counts
                    // distinct difficulties and matches targets[2] = 3.
                    progress[achievementIndex]--;
                }
                break;
            case 3:
                // At 10 the item is always type 0 instead of a random one.
                if (progress[achievementIndex] == 10 || progress[achievementIndex] == 20) {
                    if (progress[achievementIndex] == 10) {
                        itemType = 0;
                        amount = amountTable[0];
                    } else {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    levels[achievementIndex] += levelGain[achievementIndex];
                    X.game.itemCounts[itemType] += amount;
                    return true;
                }
                break;
            case 7:
                // Pays x1 at 5 uses and x3 at 20; the target of 60 is handled above.
                if (progress[achievementIndex] == 5 || progress[achievementIndex] == 20) {
                    if (progress[achievementIndex] == 5) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[0];
                    } else {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    X.game.itemCounts[itemType] += amount;
                    levels[achievementIndex] += levelGain[achievementIndex];
                    return true;
                }
                break;
            case 8:
                // Pays x1 at 10 and x3 at 30; the target of 60 is handled above.
                if (progress[achievementIndex] == 10 || progress[achievementIndex] == 30) {
                    if (progress[achievementIndex] == 10) {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[0];
                    } else {
                        itemType = (byte) RandomUtil.nextBounded(4);
                        amount = amountTable[1];
                    }
                    rewardItemIds[achievementIndex] = itemType;
                    rewardAmounts[achievementIndex] = amount;
                    X.game.itemCounts[itemType] += amount;
                    levels[achievementIndex] += levelGain[achievementIndex];
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Randomly picks a reward item type (0-3).
     */
    public byte rollItemType() {
        // For rolls 0 to 9, type 0 gets 1 chance in 10, and types 1, 2 and 3 get 3 each (rolls
        // 1–3, 4–6 and 7–9).
        int roll = RandomUtil.nextBounded(10);
        if (roll == 0) {
            return 0;
        } else if (roll > 0 && roll < 4) {
            return 1;
        } else if (roll > 3 && roll < 7) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * True once progress[9] is at least 1, that is, once any achievement other than 9 has been
     * completed.
     */
    public boolean isComplete() {
        if (progress[9] >= 1) {
            return true;
        }
        return false;
    }
}
