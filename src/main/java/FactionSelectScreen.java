/*
 * Shows a screen where the player picks one of three factions, drawn as a centred menu over a city
 * background with icon and figure images. Loading runs in steps: each onLoad call advances
 * progress, loads images at set counts, builds the player and NPC table, and after enough calls
 * switches to state 13 and starts menu music. Key codes -1 and -2 cycle selectedIndex, which
 * onDraw uses to highlight one entry. Key code -5 sets the player's starting skills, may give and
 * equip a weapon, and stores the faction's script name in MainCanvas.pendingLoad. onExit drops the
 * images loaded here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FactionSelectScreen extends GameState {
    /**
     * Screen coordinates of the five icons, indexed in step with iconImages; each row is {x, y}.
     */
    public int[][] iconPositions;
    /**
     * {x, y} for each of the three figure images, indexed like peopleImages.
     */
    public int[][] peoplePositions;
    public Image[] iconImages;
    public Image[] peopleImages;
    /**
     * Entry 0 is drawn as a centred heading; entries 1 to 3 are the selectable factions, so entry
     * i matches selectedIndex i-1.
     */
    public String[] menuLabels;
    public Image backgroundImage;
    /**
     * Zero-based choice among the factions, kept in 0..optionCount-1 by the wrapping in
     * handleKeyInput.
     */
    public int selectedIndex;
    public int optionCount;

    public FactionSelectScreen () {
        iconPositions = new int[][]{{-22, 29}, {137, 24}, {1, 199}, {126, 220}, {62, 97}};
        peoplePositions = new int[][]{{30, 134}, {194, 118}, {44, 176}};
        menuLabels = new String[]{"请选择帮派？", "武当", "少林", "华山"};
        String[] factionFiles = new String[]{"wudang1.s", " shaolin1.s", "huashan1.s"};
        optionCount = 3;
    }


    public final void onEnter() {
        // Resetting progress restarts the stepwise loading in loadStageResources from its first
        // step.
        progress = 0;
        visible = true;
        Role.needRedraw = true;
    }

    public final void onDraw(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // Relies on iconImages and peopleImages, which are created at progress step 3.
        for (int i = 0; i < iconImages.length; i++) {
            graphics.drawImage(iconImages[i], iconPositions[i][0], iconPositions[i][1],
                              Graphics.TOP | Graphics.LEFT);
        }
        
        for (int i = 0; i < peopleImages.length; i++) {
            graphics.drawImage(peopleImages[i], peoplePositions[i][0], peoplePositions[i][1],
                              Graphics.TOP | Graphics.LEFT);
        }
        
        // The box is at least as wide as a seven-character reference string plus 20 pixels of
        // padding, and grows to fit the widest label plus 20.
        int boxWidth = TextMetrics.metrics.stringWidth("啊啊啊啊啊啊啊") + 20;
        for (int i = 0; i < menuLabels.length; i++) {
            int width = TextMetrics.metrics.stringWidth(menuLabels[i]) + 20;
            if (width > boxWidth) {
                boxWidth = width;
            }
        }
        
        // Each label row is budgeted the font height plus 4, plus 20 for the margins; with 4
        // labels and a 16-pixel font this gives 4*20+20 = 100.
        int boxHeight = menuLabels.length * (TextMetrics.metrics.getHeight() + 4) + 20;
        // Halving the spare space centres the box on a 240 by 320 screen; a 140-wide box gives
        // boxX = (240-140)>>1 = 50.
        int boxX = (240 - boxWidth) >> 1;
        int boxY = (320 - boxHeight) >> 1;
        
        Role.needRedraw = true;
        Role.drawBlockBackground(graphics, boxX, boxY, boxWidth, boxHeight);
        
        int color = 0;
        graphics.setColor(0xcfd1ee);
        // The heading is centred horizontally inside the box, 10 pixels below its top.
        graphics.drawString(menuLabels[0], boxX + ((boxWidth - TextMetrics.metrics.stringWidth(menuLabels[0])) >> 1),
                           boxY + 10, Graphics.TOP | Graphics.LEFT);
        
        boxX += 5;
        // The first option starts one text line plus 10 pixels below the box top, leaving room for
        // the heading.
        int itemY = boxY + (TextMetrics.metrics.getHeight() + 10);
        
        for (int i = 1; i < menuLabels.length; i++) {
            // The label index is one ahead of selectedIndex because label 0 is the heading.
            if (selectedIndex == i - 1) {
                // The bar is drawn before the text so the label appears over it, in the darker
                // colour set next.
                MainCanvas.drawHeaderBar(graphics, boxX, itemY, TextMetrics.metrics.stringWidth(menuLabels[i]) + 10);
                graphics.setColor(0x0a1c6e);
            } else {
                graphics.setColor(0xcfd1ee);
            }
            
            graphics.drawString(menuLabels[i], boxX + 5, itemY + 1, Graphics.TOP | Graphics.LEFT);
            itemY += TextMetrics.metrics.getHeight() + 2;
        }
    }

    public final void onLoad() {
        loadStageResources();
    }

    public final void onUpdate() {}

    public final void handleKeyDown(int keyCode) {
        handleKeyInput(keyCode);
    }

    public final void handleKeyUp(int keyCode) {}

    public final void onExit() {
        // Only the background goes through GraphicsUtil.release; the icon and figure images are
        // dropped by clearing their references.
        GraphicsUtil.release(backgroundImage);
        backgroundImage = null;
        
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        iconImages = null;
        
        for (int i = 0; i < peopleImages.length; i++) {
            peopleImages[i] = null;
        }
        peopleImages = null;
    }

    // Loads one resource step per call; after the last step switches to the next state.
    private void loadStageResources() {
        try {
            // Each call does work for at most one progress value; other values only advance the
            // counter, so the eleventh call after onEnter is the one that leaves the screen.
            if (progress == 1) {
                backgroundImage = GraphicsUtil.loadImage(backgroundImage, "/city/1.png");
            } else if (progress == 3) {
                iconImages = new Image[5];
                peopleImages = new Image[3];
                
                int[] iconIds = {2, 4, 1, 40, 10};
                for (int i = 0; i < iconImages.length; i++) {
                    iconImages[i] = Image.createImage("/city/icon/" + iconIds[i] + ".png");
                }
                
                for (int i = 0; i < peopleImages.length; i++) {
                    peopleImages[i] = Image.createImage("/city/peo_" + i + ".png");
                }
                
                selectedIndex = 0;
            } else if (progress == 5) {
                // The selection images are static and shared, so they are loaded once and kept
                // across later visits.
                if (ConfirmDialog.selectImages == null) {
                    ConfirmDialog.selectImages = new Image[3];
                    for (int i = 0; i < ConfirmDialog.selectImages.length; i++) {
                        ConfirmDialog.selectImages[i] = GraphicsUtil.loadImage(
                            ConfirmDialog.selectImages[i], "/slect_" + i + ".png");
                    }
                }
            } else if (progress == 9) {
                // The player is cleared and rebuilt here; Gesture's table is set up before this
                // construction and released after it.
                MainCanvas.instance.player = null;
                if (MainCanvas.instance.player == null) {
                    Gesture.initTable();
                    MainCanvas.instance.player = new InventoryPanel();
                    ((Role) MainCanvas.instance.player).name = "吴茗";
                    MainCanvas.instance.player.age = 20;
                    
                    // The NPC array is sized from the row count of the loaded NPC data and filled
                    // by loadGameData, then the raw data is released; this is skipped if npcs
                    // already exists.
                    if (MainCanvas.instance.npcs == null) {
                        SkillPage.loadNpcData();
                        int npcCount = SkillPage.npcData.rowCount;
                        MainCanvas.instance.npcs = new SkillPage[npcCount];
                        MainCanvas.instance.loadGameData();
                        SkillPage.releaseNpcData();
                    }
                    
                    Gesture.releaseTable();
                    MainCanvas.instance.addTeamMember(MainCanvas.instance.player);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        progress++;
        // Once progress passes 10 the screen switches to state 13 and starts the menu music.
        if (progress > 10) {
            state = 1;
            MainCanvas.instance.changeState(13, 0, false);
            MainCanvas.saveManager.play("/menu.mid");
        }
    }

    private void handleKeyInput(int keyCode) {
        switch (keyCode) {
        case -1:
            // Adding optionCount before the remainder keeps the result non-negative, since Java's
            // % keeps the sign of the left side: from 0, (0-1+3)%3 = 2 wraps to the last faction.
            selectedIndex = (selectedIndex - 1 + optionCount) % optionCount;
            break;
        case -2:
            // From the last option, (2+1)%3 = 0 wraps back to the first.
            selectedIndex = (selectedIndex + 1) % optionCount;
            break;
        case -5:
            // Each branch resets reputation, experience and the minor skills, sets inner and
            // lightness skills to 50, and raises one combat skill; here palmSkill gets 60 and no
            // weapon is given.
            if (selectedIndex == 0) {
                MainCanvas.instance.player.innerSkill = 50;
                MainCanvas.instance.player.lightnessSkill = 50;
                MainCanvas.instance.player.palmSkill = 60;
                MainCanvas.instance.player.swordSkill = 1;
                MainCanvas.instance.player.dartsSkill = 1;
                MainCanvas.instance.player.staffSkill = 1;
                MainCanvas.instance.player.reputation = 0;
                MainCanvas.instance.player.drinkingSkill = 1;
                MainCanvas.instance.player.miningSkill = 1;
                MainCanvas.instance.player.medicineSkill = 1;
                MainCanvas.instance.player.huntingSkill = 1;
                MainCanvas.instance.player.forgingSkill = 1;
                MainCanvas.instance.player.stealthSkill = 1;
                MainCanvas.instance.player.expPoints = 0;
                MainCanvas.instance.player.onAnimate();
                // The faction's script name is left in pendingLoad with scriptFlag cleared; this
                // handler does not change state itself.
                MainCanvas.pendingLoad = "wudang1.s";
                MainCanvas.scriptFlag = 0;
            } else if (selectedIndex == 1) {
                MainCanvas.instance.player.innerSkill = 50;
                MainCanvas.instance.player.lightnessSkill = 50;
                // staffSkill is the raised skill for this choice.
                MainCanvas.instance.player.staffSkill = 50;
                MainCanvas.instance.player.swordSkill = 1;
                MainCanvas.instance.player.dartsSkill = 1;
                MainCanvas.instance.player.palmSkill = 1;
                MainCanvas.instance.player.reputation = 0;
                MainCanvas.instance.player.drinkingSkill = 1;
                MainCanvas.instance.player.miningSkill = 1;
                MainCanvas.instance.player.medicineSkill = 1;
                MainCanvas.instance.player.huntingSkill = 1;
                MainCanvas.instance.player.forgingSkill = 1;
                MainCanvas.instance.player.stealthSkill = 1;
                MainCanvas.instance.player.expPoints = 0;
                MainCanvas.instance.player.onAnimate();
                // The weapon's image is loaded between beginLoad(2) and endLoad(2), then the item
                // is added to the inventory and equipped.
                GoodsItem.beginLoad(2);
                GoodsItem weapon = new GoodsItem(15, 2);
                weapon.loadImage();
                GoodsItem.endLoad(2);
                InventoryPanel.addItem(weapon);
                MainCanvas.instance.player.equipItem(weapon);
                MainCanvas.pendingLoad = "shaolin1.s";
                MainCanvas.scriptFlag = 0;
            } else if (selectedIndex == 2) {
                MainCanvas.instance.player.innerSkill = 50;
                MainCanvas.instance.player.lightnessSkill = 50;
                // swordSkill is the raised skill here, and the starting weapon is built with 6 as
                // its first argument instead of 15.
                MainCanvas.instance.player.swordSkill = 50;
                MainCanvas.instance.player.palmSkill = 1;
                MainCanvas.instance.player.dartsSkill = 1;
                MainCanvas.instance.player.staffSkill = 1;
                MainCanvas.instance.player.reputation = 0;
                MainCanvas.instance.player.drinkingSkill = 1;
                MainCanvas.instance.player.miningSkill = 1;
                MainCanvas.instance.player.medicineSkill = 1;
                MainCanvas.instance.player.huntingSkill = 1;
                MainCanvas.instance.player.forgingSkill = 1;
                MainCanvas.instance.player.stealthSkill = 1;
                MainCanvas.instance.player.expPoints = 0;
                MainCanvas.instance.player.onAnimate();
                GoodsItem.beginLoad(2);
                GoodsItem weapon = new GoodsItem(6, 2);
                weapon.loadImage();
                GoodsItem.endLoad(2);
                InventoryPanel.addItem(weapon);
                MainCanvas.instance.player.equipItem(weapon);
                MainCanvas.pendingLoad = "huashan1.s";
                MainCanvas.scriptFlag = 0;
            }
            break;
        }
    }
}
