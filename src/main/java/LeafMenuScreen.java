/*
 * Runs the title menu: a staged loader fills images, text and shared game data over several onLoad
 * calls, and the screen then shows a horizontal carousel of eight menu entries over falling,
 * swaying leaves. screenState chooses between the carousel and a sub-page. subState is both the
 * highlighted entry and the sub-page key, so onDraw and handleKeyDown dispatch on the same pair.
 * Confirming an entry either hands off to another game state through MainCanvas.changeState or
 * opens help, about, settings or the quit prompt, whose key handlers set screenState back to the
 * main menu. Settings images are loaded on entry to that page and released on leaving it.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class LeafMenuScreen
extends GameState {
    static final int STATE_MAIN = 0;     // 主菜单 (startGame, continueGame, buyGoods, help, about, quit)
    static final int STATE_SUB = 1;      // 二级菜单 (help, about, settings, quit confirm)
    /**
     * Static, so the main-or-sub choice is shared by every instance and is readable from the
     * static key handlers such as handleQuitKey and handleSettingsKey.
     */
    private static int screenState;

    // 主菜单项
    static final int MENU_START = 0;
    static final int MENU_CONTINUE = 1;
    static final int MENU_SHOP = 2;
    static final int MENU_HELP = 3;
    static final int MENU_ABOUT = 4;
    static final int MENU_SETTINGS = 5;
    static final int MENU_EXIT_CONFIRM = 6;
    static final int MENU_EXIT = 7;
    /**
     * Highlighted main-menu entry, from 0 to MENU_EXIT. In STATE_SUB the same value picks which
     * sub-page is drawn and receives keys, and drawMainMenu uses it as the row of the menu strip
     * image.
     */
    private int subState;

    public Image backImage;
    public Image menuImage;
    public Image arrowImage;

    public Image[] leafImages;

    private String[] aboutLines; // 关于信息
    private String[] helpLines;  // 帮助信息
    private int visibleLines; // 可视的行数
    private int scrollOffset; // 显示文字的偏移量

    public PosWidget[] leaves;
    public int leafCount;
    /**
     * For each animated leaf in leaves, the index of the particle in the parallel per-leaf arrays
     * whose position it uses; entries past leafCount are stale.
     */
    public int[] leafSlots;
    public static AnimData leafSprite;
    /**
     * Frame count read from the most recently created animated leaf; every animated leaf wraps its
     * frame at this shared value.
     */
    public int leafFrameCount;

    /**
     * Number of leaf particles; every per-leaf array is sized to it in initLeaves.
     */
    public int itemCount = 60;
    public float[] posX; // x坐标
    public int[] posY; // y坐标
    public int[] fallSpeed;//下落速度
    public int[] offsetX; // 摆动偏移量
    public double[] phase; // 正弦相位
    /**
     * Starting phases handed out at random, so leaves begin at different points of the sine sway.
     */
    public double[] swayAngles = {3.14, 1.57, 0.0, -1.57};
    public int[] leafKind; // 0 1左右摆的树叶 2的话作为leaf实例
    public Random random;

    /**
     * 0 until loading finishes, during which onUpdate only plays music; onLoad sets it to 1 when
     * the menu starts.
     */
    public static int screenMode = 0;
    public static int voiceVolume;

    /**
     * Filled once at load step 9 and kept across visits, since it is only built while null.
     */
    public static String[] tipLines;
    public static Image volumeBlockImage;
    public static Image[] volumeBarImages;
    public static Image[] volumeUpImages;
    public static Image roleBlockImage;

    public static Image barImage0;
    public static Image barImage1;

    /**
     * animFrame steps through this sequence, giving a back-and-forth 0, 1, 2, 1 cycle.
     */
    private final int[] animFrames = { 0, 1, 2, 1 };
    /**
     * pulseFrame runs over these five entries once, and pulseCycle then holds a pause before the
     * next run.
     */
    private final int[] pulseFrames = { 0, 1, 2, 1, 0 };
    private int animTick;
    private int frameTick;
    private int animFrame;
    private int pulseFrame;
    private int pulseCycle;
    /**
     * When true, onLoad skips starting the menu music.
     */
    public static boolean musicMuted = false;

    /**
     * Builds the leaf field for a 240 by 320 screen, giving each particle a random kind, position
     * and sway phase. Kinds 0 and 1 are still images. Kind 2 becomes an animated PosWidget, but at
     * most 10 such widgets exist, so a kind-2 pick past that cap is redrawn as a still kind. The
     * sprite is loaded only while the static field is null, so it is kept across visits.
     */
    private void initLeaves() {
        try {
            if (leafSprite == null) leafSprite = ResourceLoader.loadSprites("/firscreen/leaf_2.anu", false, GraphicsUtil.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        leaves = new PosWidget[itemCount];
        leafSlots = new int[itemCount];
        leafCount = 0;
        random = new Random();
        int width = 240;
        int height =320;
        offsetX = new int[itemCount];
        fallSpeed = new int[itemCount];
        posX = new float[itemCount];
        posY = new int[itemCount];
        leafKind = new int[itemCount];
        phase = new double[itemCount];

        for (int i = 0;i < itemCount;i++) {
            // Java's % keeps the sign of nextInt, so the remainder is -2 to 2 and abs folds it to
            // 0..2; for example -7 % 3 is -1, giving kind 1.
            leafKind[i] = Math.abs(random.nextInt() % 3);
            if (leafKind[i] == 2 && leafCount < 10) { // 作为帧动画树叶加入 leaves
                leaves[leafCount] = new PosWidget(leafSprite, GraphicsUtil.getInstance(),0,0);
                leaves[leafCount].setFlags(0);
                leafFrameCount = leaves[leafCount].frameCount;
                int frame = GraphicsUtil.randomInRange(0, leafFrameCount);
                leaves[leafCount].setFrame(frame);
                // Links widget slot leafCount to particle i, so drawing and removal can find this
                // widget's position.
                leafSlots[leafCount] = i;
                leafCount++;
            } else if (leafKind[i] == 2) {
                leafKind[i] = GraphicsUtil.randomInRange(0, 2);
            }
            // Positions are spread over the whole screen here, so the field is already full on the
            // first frame instead of entering from the top.
            posX[i] = Math.abs(random.nextInt() % width);//随机排列
            posY[i] = Math.abs(random.nextInt() % height); //也随机化
            phase[i] = swayAngles[Math.abs(random.nextInt() % swayAngles.length)];
            // Animated leaves fall 7 pixels per update and still ones fall 3.
            if (leafKind[i] == 2) fallSpeed[i] = 7;
            else fallSpeed[i] = 3; // 下落速度
        }
    }

    /**
     * Advances the leaf field by one update inside the box that starts at x, y with the given
     * width and height. Animated frames step only when frameCounter is even, so they animate at
     * half the update rate. Every particle then falls by its speed. One that leaves the bottom or
     * the horizontal range is respawned at the top edge y with a new random column and kind. Its
     * animated widget, if any, is removed before a new one may be created.
     */
    private void updateLeaves(int x,int y,int width,int height) { // 动画效果1.树叶飘落（自定义树叶）+ 2.下落过程中树叶摆动
        if (MainCanvas.frameCounter %2 == 0) {
            for (int i = 0;i < leafCount;i++) {
                // 1.1 树叶飘动
                int current = leaves[i].frame;
                current++;
                // Wraps to frame 0 after the last frame; for example, with 4 frames the sequence
                // is 0, 1, 2, 3, 0.
                if (current == leafFrameCount) {
                    current = 0;
                }
                leaves[i].setFrame(current);
            }
        }
        for (int i = 0;i < itemCount;i++) {
            // 2. 树叶下落
            posY[i] += fallSpeed[i];

            // Only the base x is tested, not the sway offset added when drawing, so a leaf can be
            // drawn up to 50 pixels past a side edge.
            if (posY[i] >= (y + height) || posX[i] >= width || posX[i] < 0) { // 超出屏幕，重新生成树叶
                // With x 0 and width 240 this gives a column from 0 to 239.
                posX[i] = Math.abs(random.nextInt() % width + x);
                posY[i] = y;
                if (leafKind[i] == 2) fallSpeed[i] = 7;
                else fallSpeed[i] = 3; // 下落速度
                // 帧动画树叶出界：从 leaves 中移除
                if (leafKind[i] == 2) {
                    // Finds the widget tied to this particle and closes the gap by shifting both
                    // parallel arrays left by one place, which keeps leaves and leafSlots aligned.
                    for (int j = 0;j < leafCount;j++) {
                        if (leafSlots[j] == i) {
                            System.arraycopy(leaves,j+1, leaves, j, leafCount-j-1);
                            System.arraycopy(leafSlots,j+1, leafSlots, j, leafCount-j-1);
                            leafCount--;
                        }
                    }
                }

                // 2. 重新决定树叶种类
                leafKind[i] = Math.abs(random.nextInt() % 3);
                // A fresh animated widget is appended only while fewer than 10 exist. Otherwise
                // the else branch re-picks a still kind, and that branch also re-rolls kinds 0 and
                // 1.
                if (leafKind[i] == 2 && leafCount < 10) { // 作为帧动画树叶加入 leaves
                    leaves[leafCount] = new PosWidget(leafSprite, GraphicsUtil.getInstance(), 0, 0);
                    leaves[leafCount].setFlags(0);
                    leafFrameCount = leaves[leafCount].frameCount;
                    int frame = GraphicsUtil.randomInRange(0, leafFrameCount);
                    leaves[leafCount].setFlags(0);
                    leaves[leafCount].setFrame(frame); // 设置随机帧
                    leafSlots[leafCount] = i;
                    leafCount++;
                } else {
                    leafKind[i] = GraphicsUtil.randomInRange(0, 2);
                }
            }
            // 3. 计算摆动偏移
            double offset = 50.0*Math.sin(phase[i]);
            offsetX[i] = (int)offset;
            // Adding 0.05 per update and wrapping from 3.14 to -3.14 makes one full swing take
            // about 126 updates (6.28 / 0.05).
            phase[i] += 0.05;
            if (phase[i] >= 3.14) phase[i] = -3.14;
        }
    }

    /**
     * Still leaves are drawn first from leafImages by kind, then the animated widgets on top. Each
     * is placed at its particle's base x plus its sway offset.
     */
    private void drawLeaves(Graphics g) {
        // 1. 绘制普通树叶
        for (int i = 0; i < itemCount;i++) {
            // Kind-2 particles are skipped here because each one is drawn through its widget in
            // the next loop.
            if ( leafKind[i] != 2) {
                g.drawImage(leafImages[leafKind[i]], (int)posX[i]+offsetX[i], posY[i], 0);
            }
        }

        // 2. 绘制带有帧动画的树叶
        for (int i = 0;i < leafCount;i++) {
            int current = leaves[i].frame;
            int slot = leafSlots[i];
            leaves[i].draw(g, (int)posX[slot]+offsetX[slot], posY[slot], 0, current);
        }
    }

    /**
     * Resets the staged loader to step 0 and the animation counters, and rebuilds the leaf field,
     * so each entry to the menu loads from the beginning. subState returns to MENU_START until
     * onLoad picks the default entry.
     */
    @Override
    public final void onEnter() {
        visible = true;
        Role.needRedraw = true;

        progress = 0;
        subState = MENU_START;

        animTick = 0;
        frameTick = 0;
        animFrame = 0;
        pulseFrame = 0;
        pulseCycle = 0;

        initLeaves();
    }

    /**
     * Also called on every update while screenMode is 0.
     */
    private static void playMenuMusic() {
        MainCanvas.saveManager.play("/menu.mid");
    }

    /**
     * Draws the background, the highlighted entry between two arrows at y 300, and the leaves on
     * top. The menu image is a strip of eight equal rows, one per entry, and the row for subState
     * is cut out: the row height is menuImageH / 8 and the source y is that height times subState.
     * The arrows sit just outside a box 10 pixels wider than the strip and move outward by
     * frameCounter % 5, which is 0 to 4 pixels. For a 100-pixel strip, the box is 110 wide with
     * its left edge at 65, so the left arrow is at 65 - arrowW - jitter and the right arrow at 174
     * + jitter.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(backImage, 0, 0, 0);
        int arrowW = arrowImage.getWidth();
        int menuImageW = menuImage.getWidth() + 10;
        int menuImageH = menuImage.getHeight();

        int jitter = MainCanvas.frameCounter % 5;
        // Centres the strip itself, without the extra 10 pixels used for the arrow box.
        int menuX = (240 - menuImage.getWidth()) / 2;
        int arrowLX = (240 - menuImageW) / 2 - arrowW - jitter;
        int arrowRX = (240 - menuImageW) / 2 + menuImageW + jitter;
        arrowRX--;
        //左箭头
        g.drawImage(arrowImage, arrowLX, 300, 0);
        GraphicsUtil.drawImageAt(g, menuImage, 0, menuImageH / 8 * subState, menuImageW, menuImageH / 8, menuX, 300);
        // 右箭头（水平镜像）
        GraphicsUtil.getInstance().drawRegion(g, arrowImage, 0, 0, arrowW, arrowImage.getHeight(),
                2, arrowRX, 300);
        drawLeaves(g);
    }

    // 主菜单子选项 帮助
    private void drawHelp(Graphics g) {
        // 1. 绘制背景
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        MiniGameScene.drawTitle(g, "帮助");
        Role.drawPanelSimple(g, 10, 45, 220, 230);
        // 2. 绘制帮助信息
        int startY = 50;
        int w = 220;
        int h = 230;
        g.setClip(10, 45, w, h);
        g.setColor(0xffffff);
        // Draws at most visibleLines lines starting at scrollOffset, each one font height lower
        // than the last from y 50. The loop stops early at the end of helpLines, which covers a
        // short text or a last page smaller than the window. The clip keeps lines inside the 220
        // by 230 panel and is reset to the full screen before the toolbar is drawn.
        for (int i = this.scrollOffset;i < this.scrollOffset + this.visibleLines;++i) {
            if (i == helpLines.length) { break; }
            g.drawString(helpLines[i], 15, startY, 0);
            startY += TextMetrics.metrics.getHeight();
        }
        g.setClip(0, 0, 240, 320);
        GraphicsUtil.drawToolbarButtons(g, -1, 5);
    }

    // 主菜单子选项 关于
    private void drawAbout(Graphics g) {
        // 1. 绘制背景
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        MiniGameScene.drawTitle(g, "关于");
        Role.drawPanelSimple(g, 10, 45, 220, 230);

        // 2. 绘制关于信息
        int startY = 50;
        int w = 220;
        int h = 230;
        g.setClip(10, 45, w, h);
        g.setColor(0xffffff);
        // Same paging and clipping as the help page, applied to aboutLines.
        for (int i = this.scrollOffset;i < this.scrollOffset + this.visibleLines;++i) {
            if (i == aboutLines.length) { break; }
            g.drawString(aboutLines[i], 15, startY, 0);
            startY += TextMetrics.metrics.getHeight();
        }
        g.setClip(0, 0, 240, 320);

        // 1. 绘制工具栏，以便返回
        GraphicsUtil.drawToolbarButtons(g, -1, 5);
    }

    @Override
    public final void onDraw(Graphics g) {
        // Sub-pages exist only for MENU_HELP, MENU_ABOUT, MENU_SETTINGS and MENU_EXIT_CONFIRM,
        // which are the entries for which handleMainAction sets STATE_SUB.
        switch (screenState) {
            case STATE_MAIN: {
                drawMainMenu(g);
                return;
            }
            case STATE_SUB: {
                switch (subState) {
                    case MENU_HELP: {
                        drawHelp(g);
                        return;
                    }
                    case MENU_ABOUT: {
                        drawAbout(g);
                        return;
                    }
                    case MENU_SETTINGS: {
                        drawSettings(g);
                        return;
                    }
                    case MENU_EXIT_CONFIRM: {
                        drawQuitConfirm(g);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Centres the three-line question on the screen. The block starts at (320 - 3 × font height) /
     * 2, for example 136 for a 16-pixel font, and each line is centred horizontally by its own
     * width. Role.needRedraw is set on every draw.
     */
    static private void drawQuitConfirm(Graphics g) {
        Role.needRedraw = true;
        Role.drawBlockBackground(g, 0, 0, 240, 320);

        // 2. 绘制内容
        g.setColor(0xffffff);
        String query = "你确定要访问";
        String query2 = "游戏频道";
        String query3 = "并退出游戏吗？";

        int fontHeight = TextMetrics.metrics.getHeight();
        int queryHeight = fontHeight * 3;

        int startY = (320 - queryHeight) / 2;
        g.drawString(query, (240 - TextMetrics.metrics.stringWidth(query)) / 2, startY, 0);
        startY += TextMetrics.metrics.getHeight();
        g.drawString(query2, (240 - TextMetrics.metrics.stringWidth(query2)) / 2, startY, 0);
        startY += TextMetrics.metrics.getHeight();
        g.drawString(query3, (240 - TextMetrics.metrics.stringWidth(query3)) / 2, startY, 0);

        // 3. 绘制工具栏，便于取消操作
        GraphicsUtil.drawToolbarButtons(g,22, 23);
    }

    // 主菜单子选项 声音设置
    public static void drawSettings(Graphics g) {
        // 1. 绘制背景
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        MiniGameScene.drawTitle(g, "设置");
        // Uses the images from loadSettingsImages, which handleMainAction loads before this page
        // is shown and releaseSettingsImages drops when it is left.
        GraphicsUtil.drawFramedPanel(g, volumeBlockImage, 10, 45, 220, 230, false);

        // 2. 绘制音量调节
        int startX = ((240 - (10 + TextMetrics.metrics.stringWidth("音量: ") + 65)) >> 1);
        int startY = ((320 -  TextMetrics.metrics.getHeight()) >> 1);
        g.setColor(0xffffff);
        g.drawString("音量:", startX, startY + 10, 0);
        startX += 10 + TextMetrics.metrics.stringWidth("音量:");
        int realVolume = MusicPlayer.volume;
        // Five volume bars, one per 20 of MusicPlayer.volume. Bar m is filled when volume is at
        // least (m + 1) × 20, so volume 60 fills bars 0 to 2 and leaves bars 3 and 4 empty.
        // drawingTop, the body height of a bar, starts at 10 and grows by 8 per bar (10, 18, 26,
        // 34, 42). Each bar's top is raised by the same amount, so realStarty + drawingTop, where
        // the bottom cap goes, stays at startY + font height for every bar.
        int drawingTop = 10;
        // 五格音量，每格 20，格子逐渐变高
        for (int m = 0; m < 5; ++m) {
            if (realVolume < (m+1)*20) { // 未达到该格：空格
                int realStarty = startY + TextMetrics.metrics.getHeight() - drawingTop;
                GraphicsUtil.drawImageAt(g, volumeBarImages[0], 0, 0, volumeBarImages[0].getWidth(), volumeBarImages[0].getHeight(), startX, realStarty);
                for (int j = 0; j < drawingTop;++j) {
                    g.drawImage(volumeBarImages[1], startX, realStarty + volumeBarImages[0].getHeight() + j, 0);
                }
                GraphicsUtil.getInstance().drawRegion(g, volumeBarImages[0], 0, 0, volumeBarImages[0].getWidth(), volumeBarImages[0].getHeight(),
                        3, startX, realStarty + drawingTop);
            } else { // 已达到该格：填充格
                int realStarty = startY + TextMetrics.metrics.getHeight() - drawingTop;
                GraphicsUtil.drawImageAt(g, volumeUpImages[0], 0, 0, volumeUpImages[0].getWidth(), volumeUpImages[0].getHeight(), startX, realStarty);
                for (int j = 0; j < drawingTop;++j) {
                    g.drawImage(volumeUpImages[1], startX, realStarty + volumeUpImages[0].getHeight() + j, 0);
                }
                GraphicsUtil.getInstance().drawRegion(g, volumeUpImages[0], 0, 0, volumeUpImages[0].getWidth(), volumeUpImages[0].getHeight(),
                        3, startX, realStarty + drawingTop);
            }
            // Steps right by the empty-bar width plus a 5-pixel gap, for filled and empty bars
            // alike.
            startX += volumeBarImages[0].getWidth() + 5;
            drawingTop += 8;
        }

        // 2. 绘制提示
        int startY2 = startY + TextMetrics.metrics.getHeight() * 3;
        g.setColor(0xffffff);
        for (int i = 0;i < tipLines.length;++i) {
            g.drawString(tipLines[i], (240-TextMetrics.metrics.stringWidth(tipLines[i])) >> 1, startY2, 0);
            startY2 += TextMetrics.metrics.getHeight();
        }

        // 1. 绘制工具栏，便于取消操作
        GraphicsUtil.drawToolbarButtons(g,7, 5);
    }

    /**
     * Reads all of /help.txt one byte at a time into a 2500-byte buffer, which bounds the file
     * size. It copies the bytes read into an exact-length array, decodes them as UTF-8, and splits
     * the text on '|' and a 210-pixel width. Exceptions propagate to onLoad.
     */
    private void loadHelpText() throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/help.txt"));
        byte[] chars = new byte[2500];
        int length = 0;
        byte[] bytes;
        int b;
        while ((b = dis.read()) != -1) {
            chars[length] = (byte)(b & 0xff);
            length++;
        }
        dis.close();
        bytes = new byte[length];
        System.arraycopy(chars, 0, bytes, 0, length);
        this.helpLines = GraphicsUtil.splitTextByWidth(new String(bytes, "UTF-8"), '|', 210);
    }

    /**
     * Reads /about.txt the same way as loadHelpText. The decoded text then loses its first
     * character and its last nine before splitting. A text shorter than ten characters makes
     * substring throw, and onLoad catches that.
     */
    private void loadAboutText() throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/about.txt"));
        byte[] chars = new byte[2500];
        int length = 0;
        byte[] bytes;
        int b;
        while ((b = dis.read()) != -1) {
            chars[length] = (byte)(b & 0xff);
            length++;
        }
        dis.close();
        bytes = new byte[length];
        System.arraycopy(chars, 0, bytes, 0, length);
        String info = new String(bytes, "UTF-8");
        this.aboutLines = GraphicsUtil.splitTextByWidth(info.substring(1, info.length()-9), '|', 210);
    }

    /**
     * Each call loads the resources for the current progress value and then increments it. Work is
     * done at steps 1, 3, 5, 6, 7, 8 and 9, while steps 0, 2, 4 and 10 only advance. If a step
     * throws, the exception is printed before progress++, so the same step runs again on the next
     * call. Once progress passes 10 the menu starts: it enters the main state, sets screenMode 1,
     * starts the music unless muted, sizes the text window and picks the default entry, then sets
     * state to 1.
     */
    @Override
    public final void onLoad() {
        try {
            if (progress == 1) {
                this.backImage = GraphicsUtil.loadImage(this.backImage, "/cover/backb.png");
                this.menuImage = GraphicsUtil.loadImage(this.menuImage, "/cover/menu.png");
                this.arrowImage = GraphicsUtil.loadImage(this.arrowImage, "/cover/arrow.png");
                leafImages = new Image[3];
                for (int i = 0; i < 3;++i) {
                    leafImages[i] = Image.createImage("/firscreen/leaf_" + i + ".png");
                }
                MainCanvas.cardBackground = GraphicsUtil.loadImage(MainCanvas.cardBackground, "/block.png");
                loadHelpText();
                loadAboutText();
                Role.loadFontImages();
            } else if (progress == 3) {
                Role.loadBlockImages();
            } else if (progress == 5) {
                CardAlbumScreen.loadCardImages();
            } else if (progress == 6) {
                // NPC data and dialog images live on MainCanvas and are loaded only while null, so
                // later visits skip them. The NPC table is released again after loadGameData
                // returns.
                if (MainCanvas.instance.npcs == null) {
                    SkillPage.loadNpcData();
                    int NPC_COUNT = SkillPage.npcData.rowCount;
                    MainCanvas.instance.npcs = new SkillPage[NPC_COUNT];
                    MainCanvas.instance.loadGameData();
                    SkillPage.releaseNpcData();
                }
                if (MainCanvas.dialogImages == null) {
                    MainCanvas.dialogImages = new Image[2];
                    MainCanvas.dialogImages[0] = GraphicsUtil.loadImage(MainCanvas.dialogImages[0], "/store_0.png");
                    MainCanvas.dialogImages[1] = GraphicsUtil.loadImage(MainCanvas.dialogImages[1], "/store_1.png");
                }
            } else if (progress == 7) {
                MainCanvas.secondaryImage = GraphicsUtil.loadImage(MainCanvas.secondaryImage, "/card/arrow_0.png");
            } else if (progress == 8) {
                MainCanvas.instance.arrowImage = GraphicsUtil.loadImage(MainCanvas.instance.arrowImage, "/talkArr.png");
                Role.loadGameImages();
            } else if (progress == 9) {
                MiniGameScene.pointerImage = GraphicsUtil.loadImage(MiniGameScene.pointerImage, "/smallGame/drink/point.png");
                barImage0 = GraphicsUtil.loadImage(barImage0, "/smallGame/tiao_0.png");
                barImage1 = GraphicsUtil.loadImage(barImage1, "/smallGame/tiao_1.png");
                if (tipLines == null) tipLines = GraphicsUtil.splitTextByWidth("关掉音乐能使游戏更流畅", '|', 220);
            }
            progress++;
            if (progress > 10) {
                screenState = STATE_MAIN;
                screenMode = 1;
                if (screenMode == 1 && !musicMuted) {
                    MainCanvas.saveManager.play("/menu.mid");
                }

                scrollOffset = 0;
                // The number of lines that fit the 230-pixel text panel, less one line; with a
                // 20-pixel font this is (230 - 20) / 20 = 10.
                visibleLines = (230 - TextMetrics.metrics.getHeight()) / TextMetrics.metrics.getHeight();
                byte[] data;
                // An existing save in slot 0 makes Continue the preselected entry; otherwise Start
                // is preselected.
                if ((data = RecordSaver.loadSlot(0)) != null) {
                    this.subState = MENU_CONTINUE;
                } else {
                    this.subState = MENU_START;
                }
                state = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In screenMode 0 it only starts the menu music. In modes 1 and 2 it moves the leaves while
     * the main menu is shown and runs two counters. animFrame advances every 3 updates through
     * animFrames. pulseFrame advances every 3 updates through pulseFrames once, and when it
     * reaches 5, pulseCycle counts up past 80 updates before pulseFrame is reset. The result is a
     * five-step pulse followed by a pause of about 80 updates.
     */
    @Override
    public final void onUpdate() {
        switch (screenMode) {
             case 0: {
                 playMenuMusic();
                 return;
             }
             case 1:
             case 2: {
                 if (screenState == 0) {
                     updateLeaves(0, 0, 240, 320);
                 }
                 // 箭头动画
                 animTick++;
                 if (animTick >= 3) {
                     animFrame = (animFrame + 1) % animFrames.length;
                     animTick = 0;
                 }

                 // 按钮脉冲动画
                 if (pulseCycle == 0) {
                     frameTick++;
                     if (frameTick >= 3) {
                         pulseFrame++;
                         if (pulseFrame == pulseFrames.length) {
                             pulseCycle++;
                         }
                         frameTick = 0;
                     }
                 } else {
                     pulseCycle++;
                     if (pulseCycle > 80) {
                         pulseCycle = 0;
                         pulseFrame = 0;
                         frameTick = 0;
                     }
                 }
                 return;
             }
        }
    }

    /**
     * Releases the menu images and drops the help and about text, which onLoad reloads at step 1
     * on the next entry. The static images, the leaf sprite and the settings images are not
     * touched here.
     */
    @Override
    public final void onExit() {
        GraphicsUtil.releaseEffects();
        GraphicsUtil.release(this.backImage);
        GraphicsUtil.release(this.menuImage);
        GraphicsUtil.release(this.arrowImage);
        this.backImage = null;
        this.menuImage = null;
        this.arrowImage = null;
        this.helpLines = null;
        this.aboutLines = null;
    }

    /**
     * Right and left move the selection through entries 0 to MENU_EXIT with wrap-around. For
     * example, right on MENU_EXIT gives MENU_START, and left on MENU_START gives MENU_EXIT. Fire
     * runs handleMainAction, and other key codes are ignored.
     */
    private void handleMainKey(int keys) {
        switch (keys) {
            case -4: { // 右
                if (subState < MENU_EXIT) {
                    subState++;
                } else {
                    subState = 0;
                }
                break;
            }
            case -3: { // 左
                if (subState > 0) {
                    subState--;
                } else {
                    subState = MENU_EXIT;
                }
                break;
            }
            case -5: { // 确定
                handleMainAction();
                break;
            }
        }
    }

    @Override
    public final void handleKeyDown(int keys) {
        // Routes keys with the same screenState and subState pairs that onDraw uses.
        switch (screenState) {
            case STATE_MAIN: {
                handleMainKey(keys);
                return;
            }
            case STATE_SUB: {
                switch (subState) {
                    case MENU_HELP: {
                        handleHelpKey(keys);
                        return;
                    }
                    case MENU_ABOUT: {
                        handleAboutKey(keys);
                        return;
                    }
                    case MENU_SETTINGS: {
                        handleSettingsKey(keys);
                        return;
                    }
                    case MENU_EXIT_CONFIRM: {
                        handleQuitKey(keys);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The right soft key cancels back to the main menu. The left soft key or fire reads a URL from
     * an application property and asks the platform to open it with platformRequest.
     * destroyApp(false) is then called whether or not that request threw, because the catch only
     * prints.
     */
    static private void handleQuitKey(int keys) {
        switch (keys) {
            case -7: { // 右软键
                screenState = STATE_MAIN;
                break;
            }
            case -6: // 左软键
            case -5: { // 确定
                try {
                    String url = ((MIDlet)MainCanvas.instance.midlet).getAppProperty("QQGameUrl");
                    ((MIDlet)MainCanvas.instance.midlet).platformRequest(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainCanvas.instance.midlet.destroyApp(false);
            }
        }
    }

    /**
     * Left and right change the volume by 20 per press through adjustVolume and flag a redraw. The
     * left soft key or fire keeps the new volume. The right soft key restores the volume saved in
     * voiceVolume when the page opened, by applying minus the current volume and then voiceVolume;
     * with current 80 and saved 40, the calls pass -80 then 40. Every exit releases the settings
     * images, so they must be loaded again before drawSettings runs.
     */
    public static void handleSettingsKey(int keys) {
        switch (keys) {
            case -6: // 左软键
            case -5: { // 确定
                screenState = STATE_MAIN;
                releaseSettingsImages();
                break;
            }
            case -7: { // 右软键
                // 恢复音量
                MainCanvas.saveManager.adjustVolume(-(MusicPlayer.volume));
                MainCanvas.saveManager.adjustVolume(voiceVolume);
                screenState = STATE_MAIN;
                releaseSettingsImages();
                break;
            }
            case -4: { // 右
                MainCanvas.saveManager.adjustVolume(20);
                Role.needRedraw = true;
                break;
            }
            case -3: { // 左
                MainCanvas.saveManager.adjustVolume(-20);
                Role.needRedraw = true;
                break;
            }
        }
    }

    /**
     * Start clears the stage, difficulty and game state before switching to state 13, while
     * Continue and Shop switch to states 8 and 10. Help and About fall through into the Settings
     * case, so all three enter STATE_SUB with the scroll reset, and only Settings loads its
     * images. The exit-confirm entry opens its sub-page, and MENU_EXIT sets
     * MainCanvas.instance.stopped.
     */
    private void handleMainAction() {
        switch (subState) {
            case MENU_START: {
                InventoryPanel.stage2 = 0;
                InventoryPanel.difficulty = 1;
                ConfirmDialog.load = false;
                MainCanvas.instance.resetGameState();
                MainCanvas.instance.changeState(13, 0, false);
                break;
            }
            case MENU_CONTINUE: {
                MainCanvas.instance.changeState(8, 1, false);
                break;
            }
            case MENU_SHOP: {
                // 2. 商店
                MainCanvas.instance.changeState(10, 0, false);
                break;
            }
            case MENU_HELP: {
                // 帮助
            }
            case MENU_ABOUT: {
                // 关于
            }
            case MENU_SETTINGS: {
                // 设置
                if (subState == MENU_SETTINGS) { loadSettingsImages(); }
                screenState = STATE_SUB;
                scrollOffset = 0;
                Role.needRedraw = true;
                break;
            }
            case MENU_EXIT_CONFIRM: {
                screenState = STATE_SUB;
                break;
            }
            case MENU_EXIT: {
                MainCanvas.instance.stopped = true;
                break;
            }
        }
        // Remembers the volume at which settings opened, so the right soft key in
        // handleSettingsKey can restore it.
        if (subState == MENU_SETTINGS) { voiceVolume = MusicPlayer.volume; }
    }

    /**
     * Fire or either soft key returns to the main menu. Down and up scroll by 5 lines, clamped so
     * the last window is full. With 23 lines and 10 visible, down goes 0, 5, 10, 13 and up goes
     * 13, 8, 3, 0. Down does nothing once the end is shown or when the text fits in one window.
     */
    private void handleAboutKey(int keys) {
        switch (keys) {
            case -5:
            case -6:
            case -7: {
                screenState = STATE_MAIN;
                break;
            }
            case -2: { // 下
                if (scrollOffset + visibleLines < aboutLines.length) {
                    scrollOffset = Math.min(aboutLines.length - visibleLines, scrollOffset + 5);
                    Role.needRedraw = true;
                }
                break;
            }
            case -1: { // 上
                if (scrollOffset > 0)  {
                    scrollOffset = Math.max(0, scrollOffset - 5);
                    Role.needRedraw = true;
                }
                break;
            }
        }
    }

    /**
     * Same keys and paging as handleAboutKey, applied to helpLines.
     */
    private void handleHelpKey(int keys) {
        switch (keys) {
            case -5:
            case -6:
            case -7: { // 退出界面
                screenState = STATE_MAIN;
                break;
            }
            case -2: { // 下
                if (scrollOffset + visibleLines < helpLines.length) {
                    scrollOffset = Math.min(helpLines.length - visibleLines, scrollOffset + 5);
                    Role.needRedraw = true;
                }
                break;
            }
            case -1: { // 上
                if (scrollOffset > 0)  {
                    scrollOffset = Math.max(0, scrollOffset - 5);
                    Role.needRedraw = true;
                }
                break;
            }
        }
    }

    @Override
    public final void handleKeyUp(int keys) {
    }

    /**
     * Creates fresh arrays before loading, so each slot is loaded from null. A failed load is
     * printed, and the images after it in the try block stay unloaded.
     */
    public static void loadSettingsImages() {
        volumeBarImages = new Image[2];
        volumeUpImages = new Image[2];
        try {
            volumeBlockImage = GraphicsUtil.loadImage(volumeBlockImage, "/volumeblock.png");
            volumeBarImages[0] = GraphicsUtil.loadImage(volumeBarImages[0], "/volumeback0.png");
            volumeBarImages[1] = GraphicsUtil.loadImage(volumeBarImages[1], "/volumeback1.png");
            volumeUpImages[0] = GraphicsUtil.loadImage(volumeUpImages[0], "/volumeup0.png");
            volumeUpImages[1] = GraphicsUtil.loadImage(volumeUpImages[1], "/volumeup1.png");

            roleBlockImage = GraphicsUtil.loadImage(roleBlockImage, "/role/block/pic_1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases and nulls all settings images, including the arrays, after which drawSettings needs
     * loadSettingsImages again.
     */
    static private void releaseSettingsImages() {
        GraphicsUtil.release(volumeBlockImage);
        GraphicsUtil.release(volumeBarImages[0]);
        GraphicsUtil.release(volumeBarImages[1]);
        GraphicsUtil.release(volumeUpImages[0]);
        GraphicsUtil.release(volumeUpImages[1]);
        GraphicsUtil.release(roleBlockImage);

        volumeBlockImage = null;
        volumeBarImages = null;
        volumeUpImages = null;
        roleBlockImage = null;
    }
}
