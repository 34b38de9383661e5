/*
 * Keeps the player's goods in three static parallel stores: weapons (kind 2), accessories (kind 3)
 * and a bag for every other kind. Each store is a Vector of GoodsItem plus an int array that holds
 * the stack size at the same position. The class draws the character sheet, the martial-arts
 * learning grid and a 6-by-4 goods grid used for the bag, selling and gifting. Key presses for the
 * goods grid are routed, in order, to the open popup, a pending message, the quantity dialog, the
 * tab bar or the grid. Equipping fills partners[0] or partners[1] and re-derives stats through
 * onAnimate. writeState and readState save and restore caps, experience, equipped ids and all
 * three stores, in one fixed order.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryPanel extends Role {

    /**
     * Static values that writeState and readState save and restore in this position of the stream;
     * difficulty starts at 1.
     */
    public static int  stage2   = 0;
    public static int       difficulty = 1;
    /**
     * Shared money total. addMoney raises it after a sale, and paintInventory prints it
     * right-aligned under the grid.
     */
    public static int money;

    /**
     * 0 while keys move along the tab bar and 1 while they move the grid cursor. Pressing up from
     * the top row of the first page sets it back to 0, and paintMartialArts also uses it to pick a
     * focus image.
     */
    public int subMode;
    /**
     * Cell inside the visible 6-column by 4-row goods grid. The list position is cursorIndex +
     * pageIndex * 6.
     */
    public int cursorIndex;
    /**
     * Number of rows scrolled. The goods grid starts at pageIndex * 6 and the martial-arts grid at
     * pageIndex * 4, so one page step scrolls exactly one row.
     */
    public int pageIndex;

    /**
     * Two action codes, one for each popup button. Each code picks the fontImages label drawn on
     * the button and the case that executePopupAction runs.
     */
    public int[] popupActions;
    public int popupSelection;

    public boolean popupVisible;
    /**
     * Set to 1 while the discard confirmation is showing. giveItemToNpc removes an entry outside
     * gift mode only in that state, and handlePopupKey keeps the popup open while it is nonzero.
     */
    public int     confirmState;

    public String popupText;

    /**
     * One-line notice drawn over the goods grid. The next key press only clears it and does
     * nothing else.
     */
    private boolean messageVisible;
    private String messageText;

    /**
     * Cell inside the 4-column, 2-row martial-arts grid. The gesture index is selectedSlot +
     * pageIndex * 4.
     */
    private int selectedSlot;
    /**
     * The Vector and its count array are parallel, so removing an entry also shifts the counts
     * left. The constructor gives the arrays 48, 48 and 24 slots.
     */
    public static Vector          bagItems;
    public static int[]           bagCounts;
    public static Vector          weaponItems;
    public static int[]           weaponCounts;
    public static Vector          accessoryItems;
    public static int[]           accessoryCounts;
    /**
     * 0 for the plain bag, 1 for selling and 2 for gifting. It picks the title, what Select does
     * on an item, and whether a sell price is added to the details.
     */
    public int             panelMode;

    /**
     * While true, handleKey sends every key to handleNumberKey, and paintInventory draws the
     * quantity dialog on top.
     */
    private boolean numberInputVisible;

    /**
     * Saved and restored with the state. The sell dialog reads gameManager.quantity instead of
     * this field.
     */
    public int       quantity=2;
    /**
     * Total units of usage-1 bag goods. addItem and addReward keep it from going past 99.
     */
    public static int       consumableCount;
    /**
     * Bag position of the last usage-2 item added, or -1 when there is none. removeItem clears it
     * or shifts it down so that it keeps pointing at the same entry.
     */
    public static int       learnIndex;
    /**
     * Sell price of the item most recently given to an NPC. It is stored just before the gift
     * script runs.
     */
    public static int       lastValue;
    public static int       saveVersion;
    public  Image     headImage; 
    public  Image     sickHeadImage;
    /**
     * Battle experience. Learning a gesture in handleMartialKey subtracts that gesture's count
     * from it. It starts at 1000.
     */
    public int       expPoints;
    /**
     * Which button of the learn confirmation is highlighted. 0 confirms and 1 cancels.
     */
    public int      confirmChoice;

    /**
     * Creates empty stores and sets the starting skills, caps and secondary skills. The final
     * onAnimate call derives the effective stats and, if effInner changes, replaces the hp of 100
     * with the computed maximum.
     */
    public InventoryPanel() {
        // Slot 0 holds the equipped weapon and slot 1 the equipped accessory, as equipItem assigns
        // them.
        partners = new GoodsItem[2];
        bagItems = new Vector();
        weaponItems = new Vector();
        accessoryItems = new Vector();
        bagCounts = new int[48];
        weaponCounts = new int[48];
        accessoryCounts = new int[24];
        consumableCount = 0;
        learnIndex = -1;
        hp = 100;
        maxHp = 100;
        age = 20;
        lightnessCap = 100;
        innerCap = 100;
        swordCap = 100;
        dartsCap = 100;
        staffCap = 100;
        palmCap = 100;

        moving = false;
        animIndex = -1;
        staffSkill = 50;
        lightnessSkill = 70;
        innerSkill = 60;
        reputation = 3000;
        virtue = 50;
        palmSkill = 60;
        swordSkill = 60;
        dartsSkill = 60;
        drinkingSkill = 1;
        miningSkill = 1;
        forgingSkill = 1;
        huntingSkill = 1;
        medicineSkill = 1;
        stealthSkill = 1;
        expPoints = 1000;
        headId = -1;
        onAnimate();

    }

    /**
     * Copies the raw skill levels into the base fields, then recalcPower and recalcEffectiveStats
     * derive the eff values from them. hp is reset only when effInner changes, so a call that
     * leaves inner strength alone keeps the current hp.
     */
    public final void onAnimate() {
        int oldStrength = effInner;
            baseInner=innerSkill;
            baseLightness=lightnessSkill;
            basePalm=palmSkill;
            baseSword=swordSkill;
            baseStaff=staffSkill;
            baseDarts=dartsSkill;
        recalcPower();
        recalcEffectiveStats();
        if (oldStrength != effInner) {
            // Sets hp and maxHp together, which also heals to full. For effInner 60: 40*60 = 2400,
            // 50 + 60/5 = 62, 2400*62/250 = 595 in integer division, plus 70 gives 665. The result
            // is capped at 9999.
            hp = maxHp = Math.min(9999, 40 * effInner * (50 + effInner / 5) / 250 + 70);
        }
    }
    /**
     * Sets the tab path to steps 16, 15 and 17. buildItemImages turns these into the attribute,
     * skill and equipment tab images.
     */
    public static void openDefaultMenu(){
            int[] options = new int[3];
            options[0] = 16;
            options[1] = 15;
            options[2] = 17;
        setPath(options);
    }
    /**
     * Resets the goods screen to its first tab, first page and tab-bar focus, and closes the popup
     * and the quantity dialog. Path steps 1, 0 and 2 get their tab images straight from
     * fontImages.
     */
    public final void resetForRoom() {
        cursorIndex = 0;
        subMode = 0;
        pageIndex = 0;
        panelMode = 0;
        numberInputVisible = false;
        int[] options = new int[3];
        options[0] = 1;
        options[1] = 0;
        options[2] = 2;
        popupVisible = false;
        needRedraw = true;
        confirmState = 0;
        setPath(options);
    }
    /**
     * Puts the martial-arts selection on the first gesture of the first page. It then wraps that
     * gesture's raw text at a width of 160 pixels.
     */
    public final void selectFirstItem() {
        selectedSlot = 0;
        pageIndex=0;
        needRedraw = true;
        if (gestures != null && gestures[selectedSlot]!=null) {
            GraphicsUtil.splitTextByWidth(gestures[selectedSlot].rawData, '|', 160);
        }
    }

    /**
     * Opens the two-button popup with the first button highlighted. actions needs at least two
     * codes, because paintPopup reads both.
     */
    private void showPopup(int[] actions, String text) {
        popupActions = actions;
        popupSelection = 0;
        popupText = text;
        popupVisible = true;
    }

    public static void addMoney(int amount) {
        money += amount;
        needRedraw = true;
    }
    /**
     * Adds count units and returns how many were really stored. For usage-1 bag goods the count is
     * clipped to the room left under 99: with consumableCount 95 and count 10, 4 units are stored
     * and consumableCount becomes 99. With consumableCount at 99 nothing is stored and 0 is
     * returned. The item event is sent only when a new entry is created.
     */
    public final int addReward(GoodsItem item, int count) {
        // The lookup runs before the switch but uses the same kind-to-store mapping, so the index
        // is valid for the store that is picked next.
        int index =  findItemIndex(item.kind, item.index);
        Vector items;
        int[] counts;
        switch (item.kind) {
        case 2:
            items = weaponItems;
            counts = weaponCounts;
            break;
        case 3:
            items = accessoryItems;
            counts = accessoryCounts;
            break;
        default:
            items = bagItems;
            counts = bagCounts;
            if (item.usage == 1) {
                count = Math.min(count, 99 - consumableCount);
                consumableCount += count;
            }
            break;
        }
        if (count > 0) {
            if (index == -1) {
                if (item.usage == 2 && item.kind == 0) {
                    // A new entry always lands at items.size(), so this is the position the
                    // learnable item will take.
                    learnIndex = items.size();
                }
                // counts[items.size()] is the slot that the following addElement fills, so the
                // count is written there before the entry is appended.
                counts[items.size()] += count;
                items.addElement(item);
                sendItemEvent(item);
            } else {
                counts[index] += count;
            }
        }
        return count;
    }

    /**
     * Adds one unit through insertItem. It returns false only when a usage-1 bag item would take
     * consumableCount past 99. A usage-2 bag item also records its position in learnIndex. The
     * item event is sent even when only an existing stack grows.
     */
    public static boolean addItem(GoodsItem item) {
        switch (item.kind) {
        case 2:
            insertItem(weaponItems, weaponCounts, item);
            break;
        case 3:
            insertItem(accessoryItems, accessoryCounts, item);
            break;
        default:
            if (item.usage == 1) {
                if (consumableCount >= 99) {
                    return false;
                }
                ++consumableCount;
            } else if (item.usage == 2) {
                learnIndex = insertItem(bagItems, bagCounts, item);
                sendItemEvent(item);
                return true;
            }
            insertItem(bagItems, bagCounts, item);
            break;
        }
        sendItemEvent(item);
        return true;
    }

    /**
     * Records the item with RecordSaver under a category picked by kind: 1 gives 5, 2 gives 3, 3
     * gives 4 and 0 gives 6. Any other kind records nothing.
     */
    private static void sendItemEvent(GoodsItem item) {
        switch (item.kind) {
        case 1:
            RecordSaver.saveCard( 5, item.index);
            break;
        case 2:
            RecordSaver.saveCard( 3, item.index);
            break;
        case 3: 
            RecordSaver.saveCard( 4, item.index);
            break;
        case 0:
            RecordSaver.saveCard( 6, item.index);
            break;
        }
    }

    
    /**
     * Adds one to the stack of an existing entry with the same kind and index, or appends the
     * item, and returns the entry's position. A new slot is incremented rather than set to 1, so a
     * value already in the array is kept. loadItems depends on this: it presets count-1, which
     * becomes the saved count after the increment.
     */
    private static int insertItem(Vector vector, int[] counts, GoodsItem item) {
        int size;
        // For an empty store the new entry sits at 0, and its counter is counts[0].
        if ((size = vector.size()) == 0) {
            vector.addElement(item);
            counts[vector.size() - 1]++;

            return 0;
        }
        for (int i = 0; i < size; ++i) {
            GoodsItem existing;
            if ((existing = (GoodsItem)vector.elementAt(i)).kind == item.kind
                    && existing.index == item.index) {
                ++counts[i];
                return i;
            }
        }
        vector.addElement(item);
        counts[vector.size() - 1] += 1;

        return vector.size() - 1;
    }

    /**
     * Draws the character sheet: the base detail, the tab bar at y 131, then the stat bars, skill
     * list or equipped items for tab 0, 1 or 2.
     */
    public final void paintPanel(Graphics g) {
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        drawDetail(g);
        paintBottomBar(g, 131);
        switch (turnCount) {
        case 0:
            paintStatBars(g, 166);
            break;
        case 1:
            drawSkillList(g, 166);
            break;
        case 2:
            paintEquipSlots(g, 166);
            break;
        }
    }

    /**
     * Adds the experience label and value to Role's detail view. The number starts one
     * attribute-image width to the right of x 150.
     */
    public final void drawDetail(Graphics g) {
        super.drawDetail(g);
        int width = Role.attImage.getWidth();
        int height = Role.attImage.getHeight();
        
        drawSkillTag(g, "经验", 149, 97);
        GraphicsUtil.drawNumberImages(g, Role.sumImage, 11, new StringBuffer().append("").append(expPoints).toString(),
                                      150 + width, 100);
    }

    /**
     * Draws six rows, each with a label, a bar and value/cap, spaced by a sixth of the label image
     * height plus 8. With an accessory equipped, inner and lightness include its bonus. The bonus
     * is clamped to the cap for the bar but printed unclamped: effInner 95 with bonus 10 and cap
     * 100 fills the bar to 100 and prints 105/100.
     */
    private void paintStatBars(Graphics g, int y) {
        drawPanel(g, 5, y, 230, 137, true);
        y += 14;
        int x = 20 + SkillPage.skillIconImages[0].getWidth() + Role.attImage.getWidth() + 15;
        String[] labels = { "内功", "轻功", "掌法", "剑法", "棍法", "暗器" };
        int[] attrs = { effInner, effLightness, effPalm, effSword, effStaff, effDarts };
        int[] levels = { innerCap, lightnessCap, palmCap, swordCap, staffCap, dartsCap };
        int barY = skillNameImage.getHeight() / labels.length + 8;
        g.setColor(0xFFFFFF);
        for (int n = 0; n < labels.length; ++n) {
            drawSkillTag(g, labels[n], 20, y - 1);
            if (n == 1 && partners[1] != null) {
                int value = attrs[n] + partners[1].lightBonus;
                if (value > levels[n]) {
                    value = levels[n];
                }
                drawSkillIcon(g, 20 + Role.attImage.getWidth() + 7, y + 2, value, levels[n]);
            } else if (n == 0 && partners[1] != null) {
                int value = attrs[n] + partners[1].innerBonus;
                if (value > levels[n]) {
                    value = levels[n];
                }
                drawSkillIcon(g, 20 + Role.attImage.getWidth() + 7, y + 2, value, levels[n]);
            } else {
                drawSkillIcon(g, 20 + Role.attImage.getWidth() + 7, y + 2, attrs[n], levels[n]);
            }
            if (n == 1 && partners[1] != null) {
                int value = attrs[n] + partners[1].lightBonus;
                GraphicsUtil.drawNumberImages(g, Role.sumBackImage, 11, new StringBuffer().append("").append(value).toString(), x, y + 2);
                // Each digit image is treated as 7 pixels wide, so the "/cap" text starts after
                // the value's digit count times 7. A value of 105 puts it 21 pixels to the right.
                int width = new StringBuffer().append("").append(value).toString().length() * 7;
                GraphicsUtil.drawNumberImages(g, Role.sumImage, 11, new StringBuffer().append("/").append(levels[n]).toString(), x + width, y + 2);
            } else if (n == 0 && partners[1] != null) {
                int value = attrs[n] + partners[1].innerBonus;
                GraphicsUtil.drawNumberImages(g, Role.sumBackImage, 11, new StringBuffer().append("").append(value).toString(), x, y + 2);
                int width = new StringBuffer().append("").append(value).toString().length() * 7;
                GraphicsUtil.drawNumberImages(g, Role.sumImage, 11, new StringBuffer().append("/").append(levels[n]).toString(), x + width, y + 2);
            } else {
                GraphicsUtil.drawNumberImages(g, Role.sumImage, 11,
                                              new StringBuffer().append("").append(attrs[n]).append("/").append(levels[n]).toString(), x, y + 2);
            }
            y += barY;
        }
    }

    /**
     * Draws 39 dashes, each 3 pixels long, every 6 pixels from x 5, clipped to a band 230 pixels
     * wide. The clip is then reset to the full 240 by 320 screen.
     */
    private static void paintDivider(Graphics g, int y) {
        g.setColor(0xc6, 0xb8, 0xb5);
        int x = 5;
        g.setClip(5, y, 230, 1);
        for (int n = 0; n < 39; ++n) {
            g.fillRect(x, y, 3, 1);
            x += 6;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Weapon card first, a dashed divider 65 pixels lower, then the accessory card 5 pixels below
     * the divider.
     */
    private void paintEquipSlots(Graphics g, int y) {
        paintItemCard(g, y, partners[0]);
        y += 65;
        paintDivider(g, y);
        y += 5;
        paintStatCard(g, y, partners[1]);
    }

    /**
     * Draws the tile frame with 2-pixel shade edges on the right and bottom, and stops there when
     * the slot is empty. The item image is clipped 2 pixels inside the frame. The text lines below
     * the description show power for a kind-2 item and the inner and lightness bonuses for a
     * kind-3 item.
     */
    private static void paintItemCard(Graphics g, int y, GoodsItem item) {
        y += 4;
        int n = 0;
        g.drawImage(tileImage, 10, y, 0);
        g.setColor(13619694);
        g.fillRect(10, y + tileImage.getHeight() - 2, tileImage.getWidth(), 2);
        g.fillRect(10 + tileImage.getWidth() - 2, y, 2, tileImage.getHeight());
        if (item == null) {
            return;
        }
        if (item.image != null) {
            g.setClip(12, y + 2, tileImage.getWidth() - 4, tileImage.getHeight() - 4);
            g.drawImage(item.image, 12, y + 2, 0);
            g.setClip(0, 0, 240, 320);
        }
        int x = 10 + (tileImage.getWidth() + 5);
        String[] attrEntries= null;
        if (item.kind == 2) {
            attrEntries = new String[] { new StringBuffer().append("武功加值: ").append(item.power).toString() };
        } else if (item.kind == 3) {
            attrEntries = new String[] {
                                         new StringBuffer().append("内功加值: ").append(item.innerBonus).toString(),
                                         new StringBuffer().append("轻功加值: ").append(item.lightBonus).toString() };
        }
        g.setColor(0xFFFFFF);
        // drawDescription returns the y just below the text it drew, so the attribute lines follow
        // it directly.
        y = item.drawDescription(g, x, y, 240 - x - 3);
        for (int i = 0; i < attrEntries.length; ++i) {
            g.drawString(attrEntries[i], x, y, 0);
            y += TextMetrics.metrics.getHeight();
        }
    }

    /**
     * Same frame and image layout as paintItemCard, but it always lists the inner and lightness
     * bonuses, in grey.
     */
    private static void paintStatCard(Graphics g, int y, GoodsItem item) {
        y += 4;
        int n = 0;
        g.drawImage(tileImage, 10, y, 0);
        g.setColor(13619694);
        g.fillRect(10, y + tileImage.getHeight() - 2, tileImage.getWidth(), 2);
        g.fillRect(10 + tileImage.getWidth() - 2, y, 2, tileImage.getHeight());
        if (item == null) {
            return;
        }
        if (item.image != null) {
            g.setClip(12, y + 2, tileImage.getWidth() - 4, tileImage.getHeight() - 4);
            g.drawImage(item.image, 12, y + 2, 0);
            g.setClip(0, 0, 240, 320);
        }
        int x = 10 + (tileImage.getWidth() + 5);
        String[] attrEntries = { new StringBuffer().append("内功加值: ").append(item.innerBonus).toString(), new StringBuffer().append("轻功加值: ").append(item.lightBonus).toString() };
        g.setColor(128, 116, 118);
        y = item.drawDescription(g, x, y, 240 - x - 3);
        for (int i = 0; i < attrEntries.length; ++i) {
            g.drawString(attrEntries[i], x, y, 0);
            y += TextMetrics.metrics.getHeight();
        }
    }

    /**
     * Draws a grid of 4 columns by 2 rows covering gestures pageIndex*4 up to eight further.
     * Arrows appear when more rows exist above or below. The selected cell blinks, and the panel
     * shows details of the selected gesture: full info if it is learned, or its name and the
     * experience it needs if it is not.
     */
    public final void paintMartialArts(Graphics g)
    {
        needRedraw = true;
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        MiniGameScene.drawTitle(g, "武功");
        int width = MiniGameScene.tileImage.getWidth();
        int height = MiniGameScene.tileImage.getHeight();
        // Centres four cards, each the frame width plus 10, across the 240-pixel screen.
        // Subtraction binds tighter than the shift, so the whole difference is halved.
        int x = 240 - (CardAlbumScreen.cardFrames[1].getWidth() + 10) * 4 >> 1;
        int dx = 0;
        int dy = 0;
        int top = 0;
        int bottom = 0;
        int fontX = 0;
        // With no gestures, eight empty frames and the default toolbar are drawn, and nothing
        // else.
        if (gestures == null) {
            for (int j = 0; j < 8; ++j) {
                fontX = j % 4 * (CardAlbumScreen.cardFrames[1].getWidth() + 10);
                dy = j / 4 * (CardAlbumScreen.cardFrames[1].getHeight() + 5);
                g.drawImage(CardAlbumScreen.cardFrames[0], x + fontX, 156 + dy, 0);
                GraphicsUtil.drawToolbarButtons(g, -1, 5);
            }
            return;
        }
        int topSkillIndex = pageIndex * 4;
        // End of the visible range, exclusive. The down arrow is shown when a gesture exists at or
        // beyond it.
        int skillIndex = topSkillIndex + 8;
        top = 156 - arrowImage.getHeight();
        bottom = 156 + (CardAlbumScreen.cardFrames[0].getHeight() + 5) * 2;
        fontX = 240 - arrowImage.getWidth() >> 1;
        if (topSkillIndex > 0) {
            GraphicsUtil.getInstance().drawRegion(g, arrowImage, 0, 0,
                                                  arrowImage.getWidth(), arrowImage.getHeight(), 5, fontX, top);
        }
        if (skillIndex < gestures.length) {
            GraphicsUtil.getInstance().drawRegion(g, arrowImage, 0, 0,
                                                  arrowImage.getWidth(), arrowImage.getHeight(), 6, fontX, bottom);
        }

        for (int k = topSkillIndex; k < skillIndex; ++k) {
            dx = (k - topSkillIndex) % 4 * (CardAlbumScreen.cardFrames[1].getWidth() + 10);
            dy = (k - topSkillIndex) / 4 * (CardAlbumScreen.cardFrames[1].getHeight() + 5);
            
            if (k < gestures.length) {
                CardAlbumScreen.paintPortrait(g, x + dx, 156 + dy, gestures[k].image);
            } else {
                g.drawImage(CardAlbumScreen.cardFrames[0], x + dx, 156 + dy, 0);
            }
            if(k==pageIndex*4+ selectedSlot){
            int focusX = (CardAlbumScreen.cardFrames[0].getWidth() - CardAlbumScreen.focusImages[subMode].getWidth())>>1;
            int focusY = (CardAlbumScreen.cardFrames[0].getHeight() - CardAlbumScreen.focusImages[subMode].getHeight())>>1;

            // The focus is drawn only on frames where the canvas counter is a multiple of 3, which
            // makes it blink.
            if (MainCanvas.frameCounter % 3 == 0) {
                CardAlbumScreen.drawFocus(g, x + dx + focusX, 156 + dy + focusY);
            }
            }
        }
        if(selectedSlot+pageIndex * 4<gestures.length && gestures[selectedSlot + pageIndex * 4] != null){
            Gesture skill = gestures[selectedSlot + pageIndex * 4];
            // A gesture counts as learned when the bit at its gestureId is set in the long
            // skillBits mask. The 1L keeps the shift 64-bit.
            if ((skillBits & 1L << skill.gestureId) != 0) {
                paintSkillInfo(g, gestures[selectedSlot + pageIndex * 4]);
            }else{
                int cardY = 15 + TextMetrics.metrics.getHeight();
                BattleScene.drawSkillCard(g, this,selectedSlot+ pageIndex * 4, 8, cardY, false);
                int textY = 15 + TextMetrics.metrics.getHeight();
                x = 10 + CardAlbumScreen.cardFrames[0].getWidth() + 15;
                g.setColor(16777215);
                g.drawString(skill.name, x, textY, 0);
                textY += TextMetrics.metrics.getHeight();
                g.drawString("状态: 未学习",  x, textY, 0);
                textY += TextMetrics.metrics.getHeight();
                g.drawString(new StringBuffer().append("需要战斗经验:").append(skill.count).toString(), x, textY, 0);
            }
        }
        // Toolbar button 24 appears only while the selected gesture is still unlearned.
        if ((skillBits & 1L << gestures[selectedSlot + pageIndex * 4].gestureId) == 0) {
            GraphicsUtil.drawToolbarButtons(g, 24, 5);
        } else {
            GraphicsUtil.drawToolbarButtons(g, -1, 5);
        }
        if (ConfirmDialog.purchaseConfirmShown) {
            ConfirmDialog.drawConfirmDialog(g, confirmChoice, new StringBuffer().append("确定学习").append(gestures[selectedSlot + pageIndex * 4].name).toString());
        }
    }
    
    /**
     * Draws the gesture card, its name, a category label picked by power (0 to 4; any other value
     * leaves it empty), and the gesture's own text lines.
     */
    private void paintSkillInfo(Graphics g, Gesture skill) {
        String name = skill.name;
        String type = "";
        switch (skill.power) {
        case 0:
            type = "掌法";
            break;
        case 1:
            type = "剑法";
            break;
        case 2:
            type = "棍法";
            break;
        case 3:
            type = "暗器";
            break;
        case 4:
            type = "被动技能";
            break;
        }
        int y = 10 + TextMetrics.metrics.getHeight();
        int x = CardAlbumScreen.cardFrames[0].getWidth() + 10;
        BattleScene.drawSkillCard(g, this,selectedSlot + pageIndex * 4, 5, y, false);
        g.setColor(16777215);
        g.drawString(name, x, y, 0);
        y += TextMetrics.metrics.getHeight();
        g.drawString(type, x, y, 0);
        y += TextMetrics.metrics.getHeight();
        skill.drawLines(g, x, y);
    }
    /**
     * Wraps the text of gestures[selectedSlot] to the pixel width of an eight-character string. It
     * does nothing when there are no gestures or the slot is empty.
     */
    private void showSelectedDescription() {
        if (gestures == null) {
        } else if (gestures[selectedSlot] == null) {
        } else {

            GraphicsUtil.splitTextByWidth(gestures[selectedSlot].rawData, '|', TextMetrics.metrics.stringWidth("啊啊啊啊啊啊啊啊"));
        }
    }
    
    /**
     * Key -7 leaves the screen, unless the learn confirmation is open; then it only closes the
     * confirmation and goes on. While the confirmation is open, -3 and -4 toggle the choice, and
     * -5 or -6 on choice 0 learns the gesture. Otherwise Select on an unlearned gesture opens the
     * confirmation when there is enough experience, and the direction keys move the selection.
     */
    public final void handleMartialKey(int key) {
      if(key==-7){
             if(!ConfirmDialog.purchaseConfirmShown){
                  resetBattle();
                  return;
             }else
                  ConfirmDialog.purchaseConfirmShown=false;
        }
    if (gestures == null) {
        return;
    }
      Gesture skill = null;
      if(ConfirmDialog.purchaseConfirmShown){
          switch (key) {
          case -4:
          case -3:
              if(confirmChoice==0)
              confirmChoice=1;
              else confirmChoice=0;
              return;
          case -6:
          case -5:
               if(this.confirmChoice==0){
                    skill = gestures[selectedSlot + pageIndex * 4];
                    // Learning a gesture whose first position entry is 0 also applies a buff of
                    // type power lasting 100 times (duration+1); duration 2 gives 300.
                    if (skill.position[0] == 0) {
                            setBuff(skill.power, 100 * (skill.duration+1));
                    }
                    // Experience drops by the gesture's cost, for example 1000 minus 300 leaves
                    // 700. The bit is then set so that the gesture counts as learned, and card
                    // category 1 is recorded for it.
                    expPoints -= skill.count;
                    skillBits |= 1L << skill.gestureId;
                    RecordSaver.saveCard( 1, skill.gestureId);
                    // The card notice is skipped while the canvas transition is in mode 1.
                    if(MainCanvas.instance.transition.mode != 1){
                                            MainCanvas.instance.pendingCardImage = skill.image;
                        MainCanvas canvas=MainCanvas.instance;
                        canvas.showMessage("获得卡片:"+skill.name);
                    }
            } else if(this.confirmChoice==1){
                ConfirmDialog.purchaseConfirmShown=false;
            }
            needRedraw = true;
            ConfirmDialog.purchaseConfirmShown=false;
            break;
          }
      }else{
      // Index before the move, compared afterwards to decide whether the description needs
      // refreshing.
      int skillIndex = selectedSlot + pageIndex * 4;
      switch (key) {
        case -6:
        case -5:
            skill = gestures[selectedSlot + pageIndex * 4];
            if ((skillBits & 1L << skill.gestureId) == 0) {
                if ((gestures[selectedSlot + pageIndex * 4]).count <= expPoints) {
                    ConfirmDialog.purchaseConfirmShown=true;
                    confirmChoice=0;
                } else {
                    MainCanvas.instance.showMessage("武功经验不足");
                    break;
                } 
            } 
           break;
        case -1:
            selectedSlot = moveSlotUp(selectedSlot);
            break;
        case -2:
            selectedSlot = moveSlotDown(selectedSlot, gestures.length);
            break;
        case -3:
            // At the first cell of a later page, the view scrolls up one row and the selection
            // moves to the last column. With pageIndex 2 and selectedSlot 0 (index 8), the result
            // is page 1 and slot 3, which is index 7, the previous gesture.
            if (this.selectedSlot > 0) {
                --this.selectedSlot;
            } else if (pageIndex > 0) {
                --this.pageIndex;
                this.selectedSlot += 3;
            }
            break;
        case -4:
            selectedSlot = moveSlotRight(selectedSlot, gestures.length);
            break;
        }

      if (selectedSlot + pageIndex * 4 != skillIndex) {
          needRedraw = true;
          showSelectedDescription();
      }  
    }
    }

    /**
     * Shows the store for the current tab (0 weapons, 1 accessories, 2 bag) in a 6-by-4 grid at
     * (15,148), starting at row pageIndex. Equipped entries get a marker, and the cursor blinks
     * only in grid mode. The item under the cursor is always detailed. Last comes the popup, else
     * the message, else the quantity dialog, in that priority.
     */
    public final void paintInventory(Graphics g) {
        int cursorX;
        needRedraw = true;
        Role.drawBlockBackground(g, 0, 0, 240, 320);

        if (panelMode == 0) {
            MiniGameScene.drawTitle(g, "背包");
        }else if (panelMode == 2) {
            MiniGameScene.drawTitle(g, "送礼");
        }else{
            MiniGameScene.drawTitle(g, "出售");
        }
       if(subMode==0){
       }
        paintBottomBar(g, 116);
        Vector list = null;
        switch(turnCount){
        case 0:
            list = weaponItems;
            break;
        case 1:
            list = accessoryItems;
            break;
        case 2:
            list = bagItems;
            break;
        }
        int width = MiniGameScene.tileImage.getWidth();
        int height = MiniGameScene.tileImage.getHeight();
        paintGrid(g, 15, 148);
        final int moneyY = 148 + height * 4 + 2;
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("金钱：").append(money).toString(), 240 - TextMetrics.metrics.stringWidth(new StringBuffer().append("金钱：").append(money).toString()) - 10, moneyY, 0);
        Vector vec = null;
        vec = list;
        int startIndex = 0;
        int size = vec.size();
        startIndex = pageIndex * 6;
        // At most 24 cells are drawn, and fewer when the store ends first.
        int endIndex = startIndex + 24;
        GoodsItem item = null;
        int dx=0;
        int dy=0;
        for (int j= startIndex; j < endIndex&&j<size; ++j) {
            item  = (GoodsItem) vec.elementAt(j);
           try {
                 // Centres the image in its cell. If measuring throws, the stack trace is printed
                 // and the offsets from the previous cell are used.
                 dx = width - item.image.getWidth()>>1;
                 dy = height - item.image.getHeight()>>1;
        }catch(Exception e){
            e.printStackTrace();
        }
            // The clip starts 2 pixels inside the cell, so the image cannot cover the tile border.
            g.setClip(15 + (j - startIndex) % 6 * width +dx+2,148 + (j - startIndex) / 6 * height+dy+2,width-1,height-1);
            g.drawImage(item.image, 15 + (j - startIndex) % 6 * width+dx,148 + (j - startIndex) / 6 * height+dy, 0);
            g.setClip(0,0,240,320);
            // Identity comparison: only the very objects held in partners are marked. readState
            // relinks those slots to list entries so that this check works after loading.
            if(item==partners[0]||item==partners[1]){
                int x=15 + (j - startIndex) % 6 * width + dx  + width - eImage.getWidth();
                int y=148 + (j - startIndex) / 6 * height+dy +2;
                g.drawImage(eImage, x, y, 0);
                
            }
        }
        if (subMode == 1) {
            cursorX = 15 + cursorIndex % 6 * width;
            int cursorY = 148 + cursorIndex / 6 * height;
            paintBlinkIcon(g, cursorX, cursorY);
        }
        // Details show even in tab-bar mode, as long as the cursor position holds an item.
        if (cursorIndex + startIndex < list.size()) {
            paintItemDetails(g, (GoodsItem) list.elementAt(cursorIndex + startIndex), cursorIndex + startIndex);
        }
        if (popupVisible) {
            paintPopup(g);
            return;
        }
        if (messageVisible) {
            paintMessage(g);
            return;
        }
        if(this.numberInputVisible){
            gameManager.drawQuantityDialog(g);
        }
    }


    /**
     * Centres the current focus frame in a 38-pixel cell. The inherited frameCounter flips between
     * 0 and 1 when at least 240 ms have passed since lastTick.
     */
    public static void paintBlinkIcon(Graphics g, int x, int y) {
        int offsetX = 38 - smallFocusImages[frameCounter].getWidth() >> 1;
        int offsetY = 38 - smallFocusImages[frameCounter].getHeight() >> 1;
        g.drawImage(smallFocusImages[frameCounter], x + offsetX, y + offsetY, 0);
        if (System.currentTimeMillis() - lastTick >= 240L) {
            frameCounter = frameCounter == 0 ? 1 : 0;
            lastTick = System.currentTimeMillis();
        }
    }

    /**
     * The box is the text width plus 20 wide and two lines high, centred on the 240 by 320 screen,
     * with the text vertically centred in it.
     */
    private void paintMessage(Graphics g) {
        int width = TextMetrics.metrics.stringWidth(messageText) + 20;
        int height = TextMetrics.metrics.getHeight() * 2;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
         MiniGameScene.drawPanel(g, x, y, width, height);
        g.drawString(messageText, x + 10, y + (height - TextMetrics.metrics.getHeight() >> 1), 0);
    }

    /**
     * Fixed 175 by 74 box at (32,123) with the text centred near its top. popupSelection picks
     * which of the two buttons at x 47 and 144 is highlighted, and the labels are fontImages
     * entries indexed by the action codes.
     */
    private void paintPopup(Graphics g) {
         MiniGameScene.drawPanel(g, 32, 123, 175, 74);
        g.setColor(16777215);
        g.drawString(popupText, 32 + (175 - TextMetrics.metrics.stringWidth(popupText) >> 1), 133, 0);

        switch (popupSelection) {
        case 0:
            GraphicsUtil.drawButtonBackground(g, 47, 168, fontImages[7].getWidth(), true);
            GraphicsUtil.drawButtonBackground(g, 144, 168, fontImages[7].getWidth(), false);
            break;
        case 1:
            GraphicsUtil.drawButtonBackground(g, 47, 168, fontImages[7].getWidth(), false);
            GraphicsUtil.drawButtonBackground(g, 144, 168, fontImages[7].getWidth(), true);
            break;
        }
        int dx=0;
        int dy=0;
        dx = buttonImage.getWidth();
        dy = (buttonImage.getHeight()-fontImages[popupActions[0]].getHeight()) >>1;
        g.drawImage(fontImages[popupActions[0]], 47+dx, 168+dy, 0);
        g.drawImage(fontImages[popupActions[1]], 144+dx, 168+dy, 0);
    }

    /**
     * With slot 0 or above the title shows the stack size, taken from the count array that matches
     * the item's kind (kinds 0, 1 and 4 use bagCounts). With a negative slot it shows the price.
     * For kinds 0 and 1 the detail describes innerBonus as a percentage of health restored; for
     * kind 1 a negative value, such as -20, describes a 20% reduction.
     */
    public final void paintItemDetails(Graphics g, GoodsItem item, int slot) {
        String title = null;
        String detail = null;
        switch (item.kind) {
        case 0:
            if (item.innerBonus == 0) {
                detail = "一种商品";
            } else {
                detail = new StringBuffer().append("回复").append(item.innerBonus).append("%体力").toString();
            }
            if (slot >= 0) {
                title = new StringBuffer().append(item.name).append("               ").append("数量:")
                        .append(bagCounts[slot]).toString();
                break;
            }
            title = new StringBuffer().append(item.name).append("          ").append("价格:").append(item.getPrice())
                    .toString();
            break;
        case 1:
            if (item.innerBonus == 0) {
                detail = "";
            } else if (item.innerBonus < 0) {
                detail = new StringBuffer().append("减少").append(Math.abs(item.innerBonus)).append("%体力")
                        .toString();
            } else {
                detail = new StringBuffer().append("回复").append(item.innerBonus).append("%体力").toString();
            }
            if (slot >= 0) {
                title = new StringBuffer().append(item.name).append("           ").append("数量:").append(bagCounts[slot])
                        .toString();
                break;
            }
            title = new StringBuffer().append(item.name).append("          ").append("价格:").append(item.getPrice())
                    .toString();
            break;
        case 2:
            detail = new StringBuffer().append("武功+").append(item.power).toString();
            if (slot >= 0) {
                title = new StringBuffer().append(item.name).append("             ").append("数量:")
                        .append(weaponCounts[slot]).toString();
                break;
            }
            title = new StringBuffer().append(item.name).append("          ").append("价格:").append(item.getPrice())
                    .toString();
            break;
        case 3:
            detail = new StringBuffer().append("内功+").append(item.innerBonus).append(",轻功+").append(item.lightBonus)
                    .toString();
            if (slot >= 0) {
                title = new StringBuffer().append(item.name).append("           ").append("数量:").append(accessoryCounts[slot])
                        .toString();
                break;
            }
            title = new StringBuffer().append(item.name).append("          ").append("价格:").append(item.getPrice())
                    .toString();
            break;
        case 4:
            if (slot >= 0) {
                title = new StringBuffer().append(item.name).append("          ").append("数量:").append(bagCounts[slot])
                        .toString();
            } else {
                title = new StringBuffer().append(item.name).append("          ").append("价格:").append(item.getPrice())
                        .toString();
            }
            detail = "用于配药";
            break;
        }
        // in the sell panel the per-unit sell price is appended
        if (panelMode == 1 && slot >= 0) {
            detail = new StringBuffer().append(detail).append(",价格:").append(item.sellPrice()).toString();
        }
        TextMetrics.metrics.getHeight();
        int n = 0;
        // Title goes one line plus 7 pixels below the top, the detail line under it, then the
        // item's own lines.
        int y = 4 + TextMetrics.metrics.getHeight() + 3;
        g.setColor(16777215);
        g.drawString(title, 15, y, 0);
        if (detail != null) {
            y += TextMetrics.metrics.getHeight();
            g.drawString(detail, 15, y, 0);
        }
        item.drawLines(g, 15, y + TextMetrics.metrics.getHeight());
    }
 
    /**
     * Lays out 6 columns by 4 rows of tiles and adds 2-pixel shade strips along the bottom and
     * right edges of the block.
     */
    public static void paintGrid(Graphics g, int x, int y) {
        int width = MiniGameScene.tileImage.getWidth();
        int height = (MiniGameScene.tileImage.getHeight());
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 4; ++j) {
                g.drawImage(MiniGameScene.tileImage, x + i * width, y + j * height, 0);
            }
        }
        g.setColor(13619694);
        g.fillRect(x, y + height * 4, width * 6 + 2, 2);
        g.fillRect(x + width * 6, y, 2, height * 4);
    }

    /**
     * Maps each path step to its tab image: 15, 16 and 17 use fixed Role images, 18 to 21 stay
     * null so that paintBottomBar prints a text label instead, and any other step indexes
     * fontImages. Returns null when there is no path.
     */
    private static Image[] buildItemImages() {
        if (pathSteps == null) {
            return null;
        }
        Image[] images = new Image[pathSteps.length];
        for (int n = 0; n < pathSteps.length; ++n) {
            switch (pathSteps[n]) {
            case 15:
                images[n] = Role.skillImage;
                break;
            case 16:
                images[n] = Role.attributeImage;
                break;
            case 17:
                images[n] = Role.equipImage;
                break;
            case 18:
            case 19:
            case 20:
            case 21:
                break;
           
            default:
                images[n] = Role.fontImages[pathSteps[n]];
                break;
            }
        }
        return images;
    }

    /**
     * Draws a window of at most three tabs starting at step turnBonus, with the tab at position
     * turnCount highlighted. After a tab move the left or right arrow is drawn shifted by a few
     * pixels for one frame, then its flag is cleared and a redraw is requested. This gives the
     * arrow a short nudge.
     */
    public static void paintBottomBar(Graphics g, int y) {
        Image[] frames = new Image[3];
        Image[] slotImages;
        if ((slotImages = buildItemImages()) == null) {
            return;
        }
        int unusedCount = 0;
        for (int n = 0; n < frames.length; ++n) {
            if (Role.turnCount == n) {
                frames[n] = Role.focusImages[1];
            } else {
                frames[n] = Role.focusImages[0];
            }
        }
        if (Role.pathSteps.length > 1) {
            // handleTabKey sets unusedCounter to 1 on a left move; the arrow is drawn 4 pixels
            // further left this once.
            if (Role.unusedCounter == 0) {
                g.drawImage(Role.arrowImage, 2, y + 3, 0);
            } else {
                g.drawImage(Role.arrowImage, -2, y + 3, 0);
                Role.unusedCounter = 0;
                Role.needRedraw = true;
            }
        }
        int x = 2 + (Role.arrowImage.getWidth() + 2);
        // The loop stops at the end of the path, so a path shorter than three leaves later frames
        // undrawn.
        for (int stepIndex = Role.turnBonus; stepIndex < Role.turnBonus + frames.length && stepIndex < Role.pathSteps.length; ++stepIndex) {
            g.drawImage(frames[stepIndex - Role.turnBonus], x, y, 0);
            if (slotImages[stepIndex] == null) {
                String label = getTaskLabel(Role.pathSteps[stepIndex]);
                g.setColor(0);
                g.drawString(label,
                             x + (frames[stepIndex - Role.turnBonus].getWidth()
                                   - TextMetrics.metrics.stringWidth(label) >> 1),
                             y + (frames[stepIndex - Role.turnBonus].getHeight() - TextMetrics.metrics.getHeight() >> 1), 0);
            } else {
                g.drawImage(slotImages[stepIndex], x + (frames[stepIndex - Role.turnBonus].getWidth()
                                                    - slotImages[stepIndex].getWidth() >> 1),
                            y + (frames[stepIndex - Role.turnBonus].getHeight() - slotImages[stepIndex].getHeight() >> 1), 0);
            }
            x += frames[stepIndex - Role.turnBonus].getWidth();
        }
        x += 2;
        if (Role.pathSteps.length > 1) {
            if (Role.menuIndex == 0) {
                GraphicsUtil.getInstance().drawRegion(g, Role.arrowImage, 0, 0,
                                                      Role.arrowImage.getWidth(), Role.arrowImage.getHeight(), 2, x, y + 3);
            } else {
                GraphicsUtil.getInstance().drawRegion(g, Role.arrowImage, 0, 0,
                                                      Role.arrowImage.getWidth(), Role.arrowImage.getHeight(), 2, x + 4, y + 3);
                Role.menuIndex = 0;
                Role.needRedraw = true;
            }
        }
        // Two 1-pixel lines, 2 pixels apart, under the tab row.
        y += frames[0].getHeight() + 2;
        g.setColor(13619694);
        g.fillRect(10, y, 219, 1);
        g.fillRect(10, y + 2, 219, 1);
    }

    private static String getTaskLabel(int index) {
        switch (index) {
        case 18: return "日志";
        case 19: return "任务1";
        case 20: return "任务2";
        case 21: return "任务3";
        }
        return null;
    }
    
    /**
     * Edits the sell quantity as two digits through gameManager. Select opens the sell
     * confirmation popup (actions 11 and 6), and -7 closes the dialog. -2 lowers the active digit,
     * but not below 0. -1 raises it to at most 9, then clamps the whole quantity to the stack
     * size: with 37 in stock, raising tens from 3 to 4 gives 47, which is reset to 37 with digits
     * 3 and 7.
     */
    private void handleNumberKey(int keyCode) {
        int maxCount = getSelectedCount();
        // Tens digit of the maximum, limited to 9 because the dialog has only two digits.
        int digits = Math.min(maxCount / 10, 9);
        int units = maxCount % 10;
        switch(keyCode){
        case -5:
            GoodsItem item = getSelectedItem();
            showPopup(new int[]{11, 6, }, item.name);
            numberInputVisible=false;
            break;
        case -7:
            numberInputVisible=false;
            needRedraw=true;
            break;
        case -4:
        case -3:
            gameManager.handleQuantityKey(keyCode);
            break;
        case -2:
            switch(gameManager.quantityColumn){
                    case 0:
                        if(gameManager.quantityOnes>0)gameManager.quantityOnes--;
                        break;
                    case 1:
                        if(gameManager.quantityTens>0)gameManager.quantityTens--;
                        break;
            }
            gameManager.quantity = (gameManager.quantityTens * 10 + gameManager.quantityOnes);
        break;
        case -1:
            switch(gameManager.quantityColumn){
                    case 0:
                        gameManager.quantityOnes=Math.min(++gameManager.quantityOnes, 9);
                        break;
                    case 1:
                        gameManager.quantityTens=Math.min(++gameManager.quantityTens, 9);
                        break;
            }
            gameManager.quantity = (gameManager.quantityTens * 10 + gameManager.quantityOnes);
            if(gameManager.quantity>maxCount){
                gameManager.quantityTens=digits;
                gameManager.quantityOnes=units;
                gameManager.quantity=maxCount;
            }
            break;
        }
    }
    /**
     * Handles keys in this order: popup, then message dismissal, then quantity dialog, then -7 to
     * leave, then the tab bar or the grid. On the tab bar, -2 enters the grid and other keys go to
     * handleTabKey. A tab change resets page and cursor so that they cannot point past the new
     * list.
     */
    public final void handleKey(int keyCode) {
        if (popupVisible) {
            handlePopupKey(keyCode);
            return;
        }
        if (messageVisible) {
            messageVisible = false;
            messageText = null;
            return;
        }
        if (numberInputVisible) {
            handleNumberKey(keyCode);
            return;
        }
        if(keyCode==-7){
            resetBattle();
            return;
        }
        switch (subMode) {
        case 0:
            if (keyCode == -2) {
                subMode = 1;
                needRedraw = true;
            } else {
                int oldValue = turnCount;
                handleTabKey(keyCode);
                if ((oldValue != turnCount)) {
                    pageIndex = 0;
                    cursorIndex = 0;
                }
            }
            break;
        case 1:
            handleItemKey(keyCode);
            break;
        }
    }

    /**
     * -7 closes the popup, the two side keys toggle between its two buttons, and Select runs the
     * highlighted action. The popup closes afterwards unless that action left confirmState
     * nonzero, as the discard prompt does.
     */
    private void handlePopupKey(int keyCode) {
        switch (keyCode) {
        case -7:
            popupVisible = false;
            needRedraw = true;
            break;
        case -5:
            executePopupAction();
            if(this.confirmState == 0)
                popupVisible=false;
            break;
        case -3:
        case -4:
            popupSelection = ((popupSelection == 0) ? 1 : 0);
            break;
        }
    }
    /**
     * In gift mode the selected item's effect is applied to the NPC found by City.selectedId. One
     * unit is used, the gift script runs, the screen is left and time advances by 1. In any other
     * mode it removes the whole selected entry, whatever its count, but only after the discard
     * prompt set confirmState to 1.
     */
    private void giveItemToNpc(){
        switch(panelMode){        
        case 2:
                SkillPage skillPage = MainCanvas.instance.findOrCreateNpc(City.selectedId);
                GoodsItem item = getSelectedItem();
                item.applyEffect(skillPage);
                // Unequipping through unequipSlot recomputes stats. If the removal emptied the
                // slot instead, removeItem would only null the slot.
                if(item==partners[0]){
                    unequipSlot(0);
                }else if(item==partners[1]){
                    unequipSlot(1);
                }
                useItems(cursorIndex + pageIndex * 6, 1);
                // The price is read from the item object after its unit is used up. The reference
                // stays usable even if the entry was removed from the list.
                int price = item.sellPrice();
                lastValue = price;
                MainCanvas.instance.runScript(ConfirmDialog.giveItemScript);
                resetBattle();
                MainCanvas.instance.advanceTime(1);
                break;
    
        default:
            if(confirmState==1){
                switch (turnCount) {
                    case 0:
                        removeItem(weaponItems, weaponCounts, cursorIndex + pageIndex * 6);
                        break;
                    case 1:
                        removeItem(accessoryItems, accessoryCounts, cursorIndex + pageIndex * 6);
                        break;
                    case 2:
                        removeItem(bagItems, bagCounts, cursorIndex + pageIndex * 6);
                        break;
                    }
                confirmState = 0;
            }
        }
    }
    
    /**
     * Runs the highlighted popup action. 4 asks for discard confirmation, 5 and 6 close the popup,
     * and 7 gives or discards. 8 eats a bag item, 9 equips and 11 sells the dialog quantity. 13
     * unequips the slot matching the current tab (0 weapon, 1 accessory). Nothing happens when the
     * cursor is past the list end.
     */
    private void executePopupAction() {
        GoodsItem item;
        if ((item = getSelectedItem()) == null) {
            return;
        }
        int oldValue=0;
        switch (popupActions[popupSelection]) {
        case 4:
            confirmState = 1;
            // Returning here skips nothing else. Because confirmState is now 1, handlePopupKey
            // leaves the new prompt open.
            showPopup(new int[]{7, 5}, "是否丢弃");
            return;
        case 5:
        case 6:
            popupVisible = false;
            needRedraw = true;
            break;
        case 7:
            giveItemToNpc();
            break;
        case 8:
            if(injury == 1){
                injury = 0;
                recalcEffectiveStats();
            }
            int hpRecover = 0;
            if(item.kind == 1){
                // Restores innerBonus percent of maxHp, capped at maxHp. With bonus 30 and maxHp
                // 665, 30*665/100 gives 199 in integer division.
                hpRecover = item.innerBonus * maxHp /100;
            }else if(item.kind == 0){
                hpRecover = item.innerBonus * maxHp /100;
            }
            hp = Math.min(hp + hpRecover, maxHp);
            // Eating is only offered on the bag tab, so one unit is taken from the bag at the
            // cursor.
            consumeItem(bagItems, bagCounts, this.cursorIndex + pageIndex * 6);
            needRedraw = true;
            break;
        case 9:
            if(item.kind == 2 || item.kind ==3){
                equipItem(item);
                messageVisible = true;
                messageText = "装备成功";
                popupVisible = false;
                return;
            }
            break;
        case 11:
            useItems(cursorIndex + pageIndex * 6, gameManager.quantity);
            // Money rises by the dialog quantity times the unit sell price: 3 units at 40 add 120.
            addMoney(gameManager.quantity * item.sellPrice());
            messageVisible = true;
            messageText = "交易成功";
            needRedraw = true;
            break;
        case 13:
            unequipSlot(turnCount);
            messageVisible = true;
            messageText = "卸载成功";
            popupVisible = false;
            return;
        }
    }
    /**
     * Takes count units from the entry at slot in the current tab's store, one consumeItem call at
     * a time. The last unit removes the entry. For usage-1 bag goods consumableCount drops by the
     * full count. The item is read before the loop because the entry may disappear during it.
     */
    public final void useItems(int slot,int count) {
        switch(turnCount){
        case 0:
            for(int i =0 ;i<count ;i++)
                consumeItem(weaponItems, weaponCounts, slot);
            break;
        case 1:
            for(int i =0 ;i<count ;i++)    
                consumeItem(accessoryItems, accessoryCounts, slot);
            break;
        case 2:
            GoodsItem item = (GoodsItem)bagItems.elementAt(slot);
            if (item.usage == 1) {
                consumableCount -= count;
            }
            for(int i = 0;i<count ;i++)
            consumeItem(bagItems, bagCounts, slot);
            break;
        }
    }
    /**
     * Clearing the weapon slot also resets the element with setElement(0). Either way the slot is
     * emptied and stats are re-derived.
     */
    private void unequipSlot(int slot) {
        switch (slot) {
        case 0:
            setElement(0);
            break;
        case 1:
            break;
        }
        partners[slot] = null;
        onAnimate();
    }

    /**
     * A weapon sets elementIndex from its speed and fills slot 0. An accessory fills slot 1. Any
     * earlier occupant is simply replaced, and stats are re-derived afterwards.
     */
    public final void equipItem(GoodsItem item) {
        switch (item.kind) {
        case 2:
            elementIndex = item.speed;
            partners[0] = item;
            break;
        case 3:
           partners[1] = item;
            break;
        }
        onAnimate();
    }

    /**
     * Loads gesture images: all of them when force is true, otherwise only gestures whose power
     * equals elementIndex or whose duration is 0.
     */
    public final void updateSkills(boolean force) throws Exception {
        if (gestures == null) {
            return;
        }
        for (int n = 0; n < gestures.length; ++n) {
            // Every gesture entry is dereferenced here, so a null element would throw.
            if(force || gestures[n].power == elementIndex || gestures[n].duration == 0)
                gestures[n].loadImage();
        }
    }
    /**
     * Reloads the image of every item in all three stores, bag first, then weapons, then
     * accessories.
     */
    public static void recalcAllItems() throws Exception {
        Vector vector = null;
        for (int n = 0; n < bagItems.size(); ++n) {
            ((GoodsItem)(vector = bagItems).elementAt(n)).loadImage();
        }
        for (int n = 0; n < weaponItems.size(); ++n) {
            ((GoodsItem)(vector = weaponItems).elementAt(n)).loadImage();
        }
        for (int n = 0; n < accessoryItems.size(); ++n) {
            ((GoodsItem)(vector = accessoryItems).elementAt(n)).loadImage();
        }
    }

    /**
     * Kinds 0 and 1 read the bag by position, 2 the weapons and 3 the accessories. Any other kind,
     * or an index at or past the end, gives null.
     */
    public static GoodsItem getItem(int index, int kind) {
        GoodsItem item=null;
        switch (kind) {
        case 0:
        case 1:
            if(index<bagItems.size())
            item = (GoodsItem) bagItems.elementAt(index);
            break;
        case 2:
            if(index<weaponItems.size())
            item = (GoodsItem) weaponItems.elementAt(index);
            break;
        case 3:
            if(index<accessoryItems.size())
            item = (GoodsItem) accessoryItems.elementAt(index);
            break;
        }
        return item;
    }
    /**
     * Maps the tab to a kind (0 to 2, 1 to 3, 2 to 0). For the bag tab this returns whatever entry
     * sits at the position, whatever its own kind.
     */
    private GoodsItem getSelectedItem(){
    int index=(cursorIndex + pageIndex * 6);
    int kind=0;
    switch(turnCount){
    case 0:
        kind=2;
        break;
    case 1:
        kind =3;
        break;
    case 2:
        kind =0;
        break;
    }
    return getItem(index,kind);
    }
    /**
     * Stack size at the cursor position in the current tab's store, or 0 when the position is past
     * the end.
     */
    private int getSelectedCount() {
        int index = cursorIndex + pageIndex * 6;
        int count = 0;
        switch (turnCount) {
        case 0:
            if(index<weaponItems.size())
            count = weaponCounts[index];
            break;
        case 1:
            if(index<accessoryItems.size())
            count = accessoryCounts[index];
            break;
        case 2:
            if(index<bagItems.size())
            count = bagCounts[index];
            break;
        default:
            break;
        }
        return count;
    }

    /**
     * Returns the stack size of the entry with this id and kind, or 0 if none exists. Kinds other
     * than 2 and 3 are searched in the bag.
     */
    public static int countItem(int kind, int itemId) {
        Vector vector = null;
        int[] countArray = null;
        switch (kind) {
        case 2:
            vector = weaponItems;
            countArray = weaponCounts;
            break;
        case 3:
            vector = accessoryItems;
            countArray = accessoryCounts;
            break;
        default:
            vector = bagItems;
            countArray = bagCounts;
            break;
        }
        GoodsItem item = null;
        for (int n = 0; n < vector.size(); ++n) {
            if ((item = (GoodsItem) vector.elementAt(n)).index == itemId && item.kind == kind) {
                return countArray[n];
            }
        }
        return 0;
    }
    /**
     * Drops the whole entry at slot. It first clears an equip slot that holds the same object, or,
     * for bag goods of kind 0 or 1, clears learnIndex (usage 2) or shifts it down when it lay
     * after the slot. The counts then move left and the last one becomes 0: removing slot 1 from
     * 3, 1, 5 leaves 3, 5, 0.
     */
    private void removeItem(Vector vec, int[] countArray, int slot) {
        GoodsItem item = (GoodsItem)vec.elementAt(slot);
        if (item == this.partners[0]) {
            this.partners[0] = null;
        }
        else if (item == this.partners[1]) {
            this.partners[1] = null;
        }
        else if (item.kind == 0 || item.kind == 1) {
            if (item.usage == 2) {
                this.learnIndex = -1;
            }
            else if (this.learnIndex > slot) {
                --this.learnIndex;
            }
        }
        vec.removeElementAt(slot);
        // The item's resources are released after it leaves the list; an equip slot that held it
        // was cleared above.
        item.release();
        needRedraw = true;
        for (int i = slot; i < countArray.length - 1;  i++) {
            countArray[i] = countArray[i + 1];
        }
        countArray[countArray.length - 1] = 0;
    }
    /**
     * Takes one unit. When the stack holds exactly one, the entry itself is removed. A zero count,
     * or an index outside the count array, changes nothing.
     */
    private void consumeItem(Vector vector, int[] counts, int index) {
        if (index >= counts.length) {
            return;
        }
        if (counts[index] > 0) {
            if (counts[index] > 1) {
                counts[index] -= 1;
            } else {
                removeItem(vector,counts,index);
            }
        }
    }
    /**
     * Opens the quantity dialog at the full stack size, split into digits: 37 gives tens 3 and
     * ones 7.
     */
    private void openNumberInput(int count) {
        numberInputVisible = true;
        gameManager.quantityTens=count / 10;
        gameManager.quantityOnes=count % 10;
        gameManager.quantity = gameManager.quantityTens * 10 + gameManager.quantityOnes;
    }
    /**
     * Select acts on the item under the cursor. In sell mode it opens the quantity dialog, and in
     * gift mode a gift confirmation. Otherwise weapons and accessories get an equip or unequip
     * popup with discard. In the bag, usable goods with a positive bonus get an eat popup, other
     * kind-0 goods a discard popup, and kind-1 goods with a negative bonus a warning. The
     * direction keys move the cursor.
     */
    private void handleItemKey(int keyCode) {
        int index = 0;
        GoodsItem item = null;
        switch (keyCode) {
        case -5:
            item = null;
            index = cursorIndex + pageIndex * 6;

            switch (turnCount) {
            case 0:
                if (index < weaponItems.size()) {
                    item = (GoodsItem) weaponItems.elementAt(index);
                    int count = this.getSelectedCount();
                    if(panelMode==1&&count>=1){
                        openNumberInput(count);
                    }else if(panelMode==2){
                        showPopup(new int[]{7, 6}, new StringBuffer().append("确定送出").append(item.name).append("?").toString());
                    }else{
                        if(item==partners[0])    
                         showPopup(new int[]{13, 4}, item.name);
                        else
                         showPopup(new int[]{9, 4}, item.name);
                    }
                    confirmState = 0;
                }
                break;
            case 1:
                if (index < accessoryItems.size()) {
                    item = (GoodsItem) accessoryItems.elementAt(index);
                    int count = this.getSelectedCount();
                    if(panelMode==1&&count>=1){
                        openNumberInput(count);
                    }else if(panelMode==2){
                        showPopup(new int[]{7, 6}, new StringBuffer().append("确定送出").append(item.name).append("?").toString());
                    }else{
                        if(item==partners[1])
                        showPopup(new int[]{13, 4}, item.name);
                        else
                         showPopup(new int[]{9, 4}, item.name);
                     }
                    confirmState = 0;
                }
                break;
            case 2:
                if (index < bagItems.size()) {
                    item = (GoodsItem)bagItems.elementAt(index);
                    int count = this.getSelectedCount();
                    if(panelMode==1&&count>=1){
                        openNumberInput(count);
                        return;
                    }
                    if(panelMode==2){
                        showPopup(new int[]{7, 6}, new StringBuffer().append("确定送出").append(item.name).append("?").toString());
                        return;
                    }
                    // Only kind 1, or kind 0 with usage 0, can be eaten, and only when innerBonus
                    // is positive. Kind-1 goods with a zero bonus, and kind-4 goods, open nothing.
                    if (item.kind == 1||(item.kind == 0 && item.usage == 0)) {
                        if(item.innerBonus>0){
                        showPopup(new int[]{8, 4}, item.name);
                        confirmState = 0;
                        return;
                        }
                    }
                    if (item.kind == 0) {
                        showPopup(new int[]{4, 5}, item.name);
                        confirmState = 0;
                        return;
                    } if (item.kind == 1) {
                        if(item.innerBonus<0){
                            messageText = "建议不要食用。";
                            messageVisible = true;
                        }
                    }
                }
                break;
            }
            break;
        case -4:
            cursorIndex = moveItemRight(cursorIndex, getListSize(), 4, 6);
            needRedraw = true;
            break;
        case -3:
            if (cursorIndex > 0) {
                --cursorIndex;
            } else if (pageIndex > 0) { 
                --pageIndex;
                cursorIndex = 5;
            }
            needRedraw = true;
            break;
        case -2:
            cursorIndex = moveItemDown(cursorIndex, getListSize(), 4, 6);
            needRedraw = true;
            break;
        case -1:
            cursorIndex = moveItemUp(cursorIndex, 6);
            needRedraw = true;
            break;
        }
    }
    /**
     * Moves within the 2-row martial-arts grid. From the top row (slots 0 to 3) it drops 4 cells
     * if a gesture exists there. From the bottom row it scrolls one row when a gesture exists one
     * row further on. With 10 gestures on page 0, slot 5 scrolls to index 9, while slot 6 stays
     * because index 10 does not exist.
     */
    private int moveSlotDown(int selectedSlot, int listSize) {
        if (selectedSlot < 4) {
            if (selectedSlot + 4 + pageIndex * 4 < listSize) {
                selectedSlot += 4;
            }
        } 
        else if (selectedSlot + (pageIndex+1) * 4 > listSize - 1 ) { 
        } else
            pageIndex++;
        return selectedSlot;
    }
    /**
     * Same rule for any grid: rows above the last move down by col when the target exists, and the
     * last row scrolls the page instead. For the 6-by-4 goods grid, cells below 18 move down.
     */
    private int moveItemDown(int cursorIndex, int listSize,int row,int col) {
        if (cursorIndex < col*(row-1)) {
            if (cursorIndex + col + pageIndex * col < listSize) {
                cursorIndex += col;
            }
        } 
        else if (cursorIndex + (pageIndex+1) * col > listSize - 1) { 
        } else
            pageIndex++;
        return cursorIndex;
    }
    /**
     * Moves up one row in the martial-arts grid, or scrolls back a row from the top row. On the
     * first page it returns control to the tab bar by setting subMode to 0.
     */
    private int moveSlotUp(int selectedSlot) {
        if (selectedSlot >= 4)
            selectedSlot -= 4;
            else if (pageIndex > 0) {
                    pageIndex--;
            }else 
                subMode = 0;
        return selectedSlot;
    }
    /**
     * Same as moveSlotUp for a grid col cells wide. From the top row of page 0 it hands focus back
     * to the tab bar.
     */
    private int moveItemUp(int cursorIndex,int col) {
          if (cursorIndex >= col)
              cursorIndex -= col;
          else if (pageIndex > 0) {
                pageIndex--;
          }else 
              subMode = 0;
         return cursorIndex;
    }
    /**
     * Advances one gesture while a next one exists. From the last cell (7) it scrolls a row and
     * moves to cell 4, which is the next index: 7 + 4p + 1 equals 4 + 4(p+1).
     */
    private int moveSlotRight(int selectedSlot, int listSize) {
         if (selectedSlot < 7 && selectedSlot + pageIndex * 4 < listSize - 1) {
            selectedSlot++;
            } 
         else if (selectedSlot + pageIndex * 4 < listSize - 1) {
             selectedSlot -= 3;
            pageIndex++;
        }
        return selectedSlot;
    }
    /**
     * Advances one item while a next one exists. From the last visible cell it moves back col-1
     * cells and scrolls a row; for the 6-by-4 grid cell 23 becomes 18 on the next page, which is
     * index 23 + 6p + 1.
     */
    private int moveItemRight(int cursorIndex, int listSize,int row,int col) {
        if (cursorIndex < row*col-1 && cursorIndex + pageIndex * col < listSize - 1) {
            cursorIndex++;
        } 
        else if (cursorIndex + pageIndex * col < listSize - 1) {
            cursorIndex -=col - 1;
            pageIndex++;
        }
        return cursorIndex;
    }
    /**
     * Size of the store shown on the current tab, or 0 for any tab number outside 0 to 2.
     */
    private static int getListSize() {
        switch (turnCount) {
        case 0: return weaponItems.size();
        case 1: return accessoryItems.size();
        case 2: return bagItems.size();
        }
        return 0;
    }
    /**
     * Position of the entry with this id and kind, or -1 if none exists. Kinds other than 2 and 3
     * are searched in the bag.
     */
    public static int findItemIndex(int kind, int itemId){
          Vector vec;
          switch (kind) {
              case 2: vec = weaponItems; break;
              case 3: vec = accessoryItems; break;
              default: vec = bagItems; break;
          }
          for (int i = 0;i < vec.size();  i++) {
              GoodsItem bufItem = (GoodsItem) vec.elementAt(i);
              if ((bufItem.index == itemId) && (bufItem.kind == kind)) {
                  return i;
              }
          }
          return -1;
      }

    /**
     * turnCount is the highlighted position inside a window of three tabs, and turnBonus is the
     * window's offset into pathSteps. Left moves the highlight, or slides the window back once the
     * highlight is at 0. Right moves the highlight up to 2, then slides the window while steps
     * remain. The arrow flags set here make paintBottomBar nudge the matching arrow.
     */
    public final void handleTabKey(int key) {
        if(pathSteps == null)    return;
        switch (key)
        {
        case -7:
            resetBattle();
            break;
        case -3:
            if (turnCount > 0) {
                --turnCount;
                unusedCounter = 1;
            }
            else if (turnBonus > 0) {
                --turnBonus;
            }
            needRedraw = true;
            break;
        case -4:
            if (turnCount < 2 && turnCount + turnBonus < pathSteps.length - 1) {
                ++turnCount;
                menuIndex = 1;
            }
            else if (turnCount + turnBonus < pathSteps.length - 1) {
                ++turnBonus;
            }
            needRedraw = true;
            break;
        }
    }

    /**
     * Writes the entry count, then the id, kind and stack size of each entry, in list order.
     */
    private static void saveItems(Vector vector, int[] counts, DataStream stream) throws Exception {
        int size = vector.size();
        stream.writeInt(size);
        Object item = null;
        for (int n = 0; n < size; ++n) {
            item = vector.elementAt(n);
            stream.writeInt(((GoodsItem)item).index);
            stream.writeInt(((GoodsItem)item).kind);
            stream.writeInt(counts[n]);
        }
    }
    /**
     * Rebuilds a store from the saveItems format by calling addItem for each entry. The preset
     * count lands at slot n, so the store must be empty for each new entry to be appended at n.
     * addItem also raises consumableCount and sends item events while loading.
     */
    private static void loadItems(DataStream stream, int[] counts) throws Exception {
        int size;
        int itemId;
        GoodsItem item;
        if ((size = stream.readInt()) > 0) {
            for (int n = 0; n < size; ++n) {
                itemId = stream.readInt();
                int kind = stream.readInt();
                // stored one lower because addItem counts the item once more
                counts[n] = stream.readInt() - 1;
                addItem(item = new GoodsItem(itemId, kind));
            }
        }
    }
    
    /**
     * Field order here must match readState exactly. The equipped ids are written twice: first
     * with -1 for an empty slot, and after the stores with 0 for an empty slot.
     */
    public final void writeState(DataStream stream) throws Exception {
        super.writeState(stream);
        stream.writeInt(saveVersion);
        stream.writeInt(quantity);
        
        stream.writeInt(palmCap);
        stream.writeInt(staffCap);
        stream.writeInt(swordCap);
        stream.writeInt(dartsCap);
        stream.writeInt(innerCap);
        stream.writeInt(lightnessCap);
        
        stream.writeInt(stage2);
        stream.writeInt( difficulty);
        stream.writeInt(expPoints);
        
        for(int n = 0;n<partners.length;n++)
            if (partners[n] == null) 
                stream.writeInt(-1);
            else{
                stream.writeInt(partners[n].index);
            }
        stream.writeInt(consumableCount);
        stream.writeInt(learnIndex);

        saveItems(bagItems, bagCounts, stream);
        saveItems(weaponItems, weaponCounts, stream);
        saveItems(accessoryItems, accessoryCounts, stream);
 
        // equipped ids again, used to relink the loaded list entries
        for(int n = 0;n<partners.length;n++) {
            if (partners[n] != null) stream.writeInt(partners[n].index);
            else stream.writeInt(0);
        }
    }
    /**
     * Reads fields in the order writeState wrote them. The equip slots are first filled with fresh
     * GoodsItem objects built from the saved ids. After the stores load, they are replaced by the
     * matching list entries, so that identity checks against list items work.
     */
    public final void readState(DataStream stream) throws Exception {
        super.readState(stream);
        saveVersion = stream.readInt();
        quantity = stream.readInt();
        
        palmCap = stream.readInt();
        staffCap = stream.readInt();
        swordCap = stream.readInt();
        dartsCap = stream.readInt();
        innerCap = stream.readInt();
        lightnessCap = stream.readInt();
        
        stage2 = stream.readInt();
        difficulty = stream.readInt();
        expPoints = stream.readInt();

        GoodsItem item;
        int[] kindArray = new int[] { 2, 3 };
        for (int i = 0; i < partners.length; i++) {
            int itemId;
            if ((itemId = stream.readInt()) != -1) {
                partners[i] = (item = new GoodsItem(itemId, kindArray[i]));
            }
        }
        // Read now but assigned only after the stores load, because addItem raises consumableCount
        // for each usage-1 entry it adds.
        int consumables = stream.readInt();
        learnIndex = stream.readInt();
        loadItems(stream, bagCounts);
        loadItems(stream, weaponCounts);
        loadItems(stream, accessoryCounts);
        consumableCount = consumables;
        // endLoad is called for kinds 0 to 3 once all three stores have been rebuilt.
        GoodsItem.endLoad(0);
        GoodsItem.endLoad(1);
        GoodsItem.endLoad(2);
        GoodsItem.endLoad(3);
        int n;
        // A saved id of 0 or below leaves the slot holding the object built from the first id
        // block.
        if ((n = stream.readInt()) > 0) {
            n = findItemIndex(2, n);
            partners[0] = (item = getItem(n, 2));
        }
        if ((n = stream.readInt()) > 0) {
                n = findItemIndex(3, n);
                partners[1] = (item = getItem(n, 3));
        }
    }
    /**
     * Releases every item, then empties the Vector. A null Vector is ignored.
     */
    private static void clearItems(Vector vector) {
        if (vector == null) {
            return ;
        }
        Object item = null;
        for (int n = 0; n < vector.size(); ++n) {
            ((GoodsItem)(item = vector.elementAt(n))).release();
        }
        vector.removeAllElements();
    }
    /**
     * Drops the static stores and count arrays after releasing every item. The static add, find
     * and count methods have no storage again until a new InventoryPanel is constructed.
     */
    public final void releaseResources() {
        super.releaseResources();
        bagCounts = weaponCounts = accessoryCounts = null;
        clearItems(weaponItems );
        clearItems(accessoryItems);
        clearItems(bagItems );
        weaponItems = accessoryItems = bagItems = null;
        popupActions = null;
        popupText = messageText = null;
    }
}
