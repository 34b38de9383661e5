/*
 * Drives the whole game from one full-screen MIDP Canvas that runs its own frame loop on a
 * background thread. Each frame, run() first applies any requested state change through
 * updateStateTransition, which builds or restores the screen object for the numbered state. It
 * then steps the current Script, updates the screen and paints synchronously. Screens and scripts
 * ask for state changes through changeState, which only records nextState and nextParam; the
 * switch itself waits until the LoadingScreen transition reports finished. Script commands arrive
 * in handleScriptCommand, and many of them set the script's state to 2 to suspend it. The overlay
 * they open (message, choice, scrolling text, black bars, slide-in info box) puts the script's
 * state back to 0 when the player dismisses it or the animation ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
    /**
     * State that was active before the last switch; the save screen's back key returns to it
     * directly, without a transition.
     */
    private int previousState = -1;
    /**
     * Number of the active screen. updateStateTransition creates a SplashScreen for 0, a
     * LeafMenuScreen for 1, a Chapter for 2, a ConfirmDialog scene for 3, a BattleScene for 5, a
     * MiniGameScene for 6, a StoryScreen for 9, a CardAlbumScreen for 10 and a FactionSelectScreen
     * for 13. State 8 is the save screen, 11 the pause screen and 14 the SmsPanel menu.
     */
    public int state;
    /**
     * Requested state. run() calls updateStateTransition whenever this differs from state, or
     * nextParam differs from currentParam, and the transition has finished.
     */
    public int nextState = 0;
    /**
     * Starts at 1 while currentParam starts at -1, so the very first frame sees a pending change
     * and builds the state 0 screen, even though state and nextState are both already 0.
     */
    public int nextParam = 1;
    public int currentParam = -1;
    /**
     * Place id handed to ConfirmDialog.pendingPlaceId when the next state 3 screen is built; -1
     * means none.
     */
    private int pendingSceneId = -1;
    /**
     * Set to true by resetGameState and cleared by gotoSence while a transition is already
     * running, so that changeState does not start a second transition effect.
     */
    public boolean ready;
    /**
     * When true, the next transition keeps the current screen in savedScreen instead of exiting
     * it, so that state 7 can later put it back.
     */
    private boolean needsReload;
    /**
     * State that was active when savedScreen was stored; state 7 restores it.
     */
    private int savedState;

    /**
     * State to return to when the pause screen (state 11) is left with key -7.
     */
    public int pausedState;
    /**
     * nextState value saved on pausing; it is restored along with pausedState so that a pending
     * transition survives the pause.
     */
    public int stateBeforeOverlay;

    public GameState currentScreen;
    public GameState savedScreen;
    /**
     * Transition effect. While it is unfinished, or its mode is 1, key presses are ignored, state
     * changes wait, and it is painted over everything else.
     */
    public LoadingScreen transition;

    private Thread gameThread;
    /**
     * Ends the frame loop in run(), after which the midlet is destroyed.
     */
    public boolean stopped;

    public BeginMidlet midlet;

    /**
     * Set in the constructor before anything else uses it, so static helpers such as
     * drawOverwriteBox and resetGameState can reach this canvas.
     */
    public static MainCanvas instance;

    /**
     * When non-null, it is reused as the state 1 screen instead of building a new LeafMenuScreen,
     * and is then cleared.
     */
    public GameState displayLayer;
    public SmsPanel menuScreen;

    public InventoryPanel player;
    /**
     * All known characters. Script commands refer to entries either by roleId (through
     * findOrCreateNpc) or by array index (scrollStyle, quest targetIds); appending in
     * findOrCreateNpc keeps existing indices stable.
     */
    public SkillPage[] npcs;

    /**
     * Mode for pendingLoad. 0 pushes the loaded script on top of the running one through
     * setScript; any other value replaces pendingScript outright. When it is 1, the save screen
     * hides the progress box.
     */
    public static int scriptFlag;
    /**
     * Script currently being stepped. Scripts suspended by setScript are reached through their
     * parent link and resume when the child finishes.
     */
    public Script pendingScript;
    /**
     * Script file name that run() loads on the next frame with scriptFlag, then clears.
     */
    public static String pendingLoad;

    /**
     * Choice dialog opened by the showSlect command: dialogLines[0] is the title and the remaining
     * entries are the options; dialogSelection is the highlighted option.
     */
    private boolean showingDialog;
    private String[] dialogLines;
    private int dialogSelection;

    /**
     * True while paged speech text is shown. run() does not step the script during this, and any
     * key press goes to advanceScroll.
     */
    public boolean textScrolling;
    private int scrollIndex;
    private String[] scrollLines;
    /**
     * Who is speaking in the scroll text: -1 for the player, an index into npcs, or 1000 for the
     * centred narrator box without a portrait.
     */
    private int scrollStyle;
    /**
     * Index 0 is the normal text colour and index 1 the highlight colour; the digit after '#' in
     * script text picks an entry here.
     */
    public static final int[] colors = { 13619694, 65280 };
    /**
     * Each entry is {colour, start, end}, with start inclusive and end exclusive, counted in
     * characters over the whole parsed text rather than per line; null when the text has no
     * highlights.
     */
    private int[][] highlightRanges;
    /**
     * Number of characters on the current page; the typewriter reveal stops when charsShown
     * reaches it.
     */
    private int charsPerPage;
    private int charsShown;
    /**
     * Index of the first highlight range that has not yet been passed by the text drawn so far.
     */
    private int lineIndex;
    /**
     * Characters in all lines before scrollIndex; it turns a position inside the page into a
     * position in the whole text, so highlightRanges can be matched.
     */
    private int charOffset;

    private int linesPerPage;
    /**
     * Vertical offset (0 or 2 pixels) of the "more" arrow, toggled at most every 200 ms by
     * drawScrollText.
     */
    public int blinkPhase;
    public long blinkTime;

    public static Vector quests;
    public Role[] team;
    /**
     * Bit (roleId - 1) is set for each character that has joined the team; isUnlocked reads it.
     */
    public long unlockedFlags;
    /**
     * Enemies gathered by onTeam commands; a fight command with no enemy id puts all of them into
     * the battle.
     */
    public SkillPage[] fightTargets;
    /**
     * Height of the speech bubble image, refreshed by drawSpeech and used to place the name and
     * the arrow.
     */
    public int dialogHeight;

    /**
     * Progress of the save bar, drawn as progress tenths of the bar width; saveGame resets it to
     * 0.
     */
    public int progress;
    public static MusicPlayer saveManager;

    /**
     * Set while the application is hidden; run() sleeps in 80 ms steps while it stays true.
     */
    public static boolean hidden;

    private int selectedSlot;
    /**
     * Flags word decoded from the first four bytes of each of the four save slots; a positive
     * value marks a used slot.
     */
    private int[] saveFlags;
    private String[] saveTexts;
    /**
     * Copied from nextParam on entering the save screen. In mode 0, confirming an occupied slot
     * asks before overwriting; in mode 1, only occupied slots respond.
     */
    private int saveMode;
    public int slotMargin = 11;
    public static Image hpImage;

    public static Image heroPortrait;
    public static Image heroBody;
    public static Image cardBackground;
    public static Image secondaryImage;

    /**
     * Set by saveGame. While it is true the save screen ignores every key and shows the progress
     * box.
     */
    public boolean saveDone;
    public boolean overwriteConfirm;
    private int overwriteSelection;

    public boolean messageShowing;
    private Vector messageQueue;
    public Vector cardImages;
    private String[] messageLines;
    /**
     * When true, dismissing the last queued message sets pendingScript.state to 0 so the suspended
     * script resumes.
     */
    private boolean messagePending;
    /**
     * Set when the shown message starts with the same prefix that addCard's message uses;
     * drawMessage then adds the first image in cardImages below the text.
     */
    private boolean messageIsCard;
    /**
     * Portrait waiting to be attached; the next showMessage call moves it into cardImages, so
     * images queue in the same order as their messages.
     */
    public Image pendingCardImage;

    public boolean menuShowing;
    /**
     * 0 selects the left button of the return-to-menu box, 1 the right one.
     */
    public int confirmSelection;

    /**
     * Rows of the table file, each split at '|' into lines no wider than 160 pixels.
     */
    public static String[][] scriptTable;
    /**
     * Random row of scriptTable, picked again on each state change.
     */
    public static int tipIndex;

    /**
     * Index 0 frames the selected save slot and index 1 the others; the slot height comes from
     * image 0.
     */
    public static Image[] dialogImages;
    public Image arrowImage;
    /**
     * Set to -1 by npcGo and to the moving character's roleId by npcMove.
     */
    public static int lastLogValue;

    /**
     * Counts frames and wraps to 0 at 100000; frameCounter % 5 bobs the page arrow of the info
     * box.
     */
    public static int frameCounter;
    public static long lastFrameTime;

    /**
     * Reused by formatSaveDate so that painting does not build a new buffer every frame.
     */
    public StringBuffer dateBuffer;
    public String dateSuffix;

    /**
     * Used as the width of the save progress box: (240 - 150) / 2 = 45 pixels from the left.
     */
    public static int scrollBoxHeight = 150;

    /**
     * Starting x of the info-box portrait, off screen to the left; the portrait slides right from
     * here.
     */
    public int sceneOffsetX;
    public int infoStartX;
    /**
     * Frame counter for the info box slide, from 0 to scrollSteps; drawScrollBox increments it
     * once per paint.
     */
    public int scrollStep;
    public int scrollSteps;
    public Role npcTalker;

    public Image dialogBoxImage;
    /**
     * Pixel buffer backing dialogBoxImage; it is released when the box has slid out.
     */
    public int[] dialogPixels;
    public int infoWidth;
    public int infoHeight;

    /**
     * First line of dialogTextLines shown in the info box; it moves by linesVisible per page.
     */
    public int infoScroll;
    public int linesVisible;
    /**
     * True while the info box slides back out; it ends by hiding the box and resuming the script.
     */
    public boolean scrollingOut;
    /**
     * Set by showNotify and cleared by hideNotify; leaving the pause screen resumes saveManager
     * only while it is true.
     */
    public boolean foreground;
    public static boolean dialogVisible;
    public String[] dialogTextLines;

    /**
     * Black bars at the top and bottom opened by drawBlackRect and closed by cleanBlackRect. Bar
     * height is blackRectStep * blackRectSpeed pixels while opening, or blackRectHeight minus that
     * while closing; blackRectPending marks a script still waiting for the animation to end.
     */
    public boolean blackRectVisible;
    public int blackRectHeight;
    public int blackRectStep;
    public int blackRectSpeed;
    public boolean blackRectOpening;
    public boolean blackRectPending;

    // game calendar: 360 days a year, 30 days a month
    public static int gameDay;
    /**
     * Text appended after the date by currentDateText.
     */
    public static String timeLabel;
    public static int currentSceneId;

    /**
     * Sets up the canvas, loads shared images into static fields of other classes, resets game
     * data and starts the frame thread. instance is assigned before resetGameState, which reads
     * MainCanvas.instance, and the thread starts last, because run() uses transition and the other
     * fields set here.
     */
    public MainCanvas(BeginMidlet midlet)
    {
        dateBuffer = new StringBuffer();

        // The portrait starts 96 pixels left of the screen, and the text box starts at the right
        // edge (x 240); both reach their place after scrollSteps frames.
        sceneOffsetX = -96;
        infoStartX = 240;
        scrollSteps = 10;
        foreground = false;
        blackRectStep = 0;
        blackRectSpeed = 3;

        // Every drawing routine assumes a fixed 240x320 screen, so the whole display area is
        // taken.
        setFullScreenMode(true);

        hidden = false;
        instance = this;
        showingDialog = false;
        dialogVisible = false;
        blackRectVisible = false;
        this.midlet = midlet;
        stopped = false;

        saveManager = new MusicPlayer();
        // Any failing image or table load is only printed. Later loads in the block are then
        // skipped and their static fields stay as they were, which can be null.
        try
        {
            MiniGameScene.gaugeImages = new Image[2];
            MiniGameScene.gaugeImages[0] = GraphicsUtil.loadImage(MiniGameScene.gaugeImages[0], "/smallGame/time_0.png");
            MiniGameScene.gaugeImages[1] = GraphicsUtil.loadImage(MiniGameScene.gaugeImages[1], "/smallGame/time_1.png");
            hpImage = GraphicsUtil.loadImage(hpImage, "/city/hp.png");

            SplashScreen.logoImage = GraphicsUtil.loadImage(SplashScreen.logoImage, "/logo1.png");
            SplashScreen.titleImage = GraphicsUtil.loadImage(SplashScreen.titleImage, "/aidi.png");

            Role.loadFontImages();
            Role.loadBlockImages();

            loadScriptTable();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // menuScreen is created before resetGameState and transition, and must exist before the
        // first frame, since paint and run use it in state 14.
        menuScreen = new SmsPanel();

        resetGameState();

        transition = new LoadingScreen();

        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Reads the table file and keeps only the first column of each row, wrapped at '|' to 160
     * pixels. The DataTable is cleared after the loop; if a row fails to read, the exception
     * reaches the constructor's catch.
     */
    private static void loadScriptTable() throws Exception
    {
        DataTable table = new DataTable("/clew.tb");
        scriptTable = new String[table.rowCount][];

        String[] row = null;
        for (int i = 0; i < table.rowCount; i++)
        {
            row = table.getRow(i);
            scriptTable[i] = GraphicsUtil.splitTextByWidth(row[0], '|', 160);
        }
        table.clear();
    }

    /**
     * On a later new game the parsed quests are reused and only their status is reset to 0. The
     * table is parsed only while the vector is empty, one Quest per row, with the id taken from
     * column 0. Callers must create the vector first, as loadGameData does.
     */
    private static void loadQuests()
    {
        Quest quest = null;
        if (quests.size() > 0)
        {
            for (int i = 0; i < quests.size(); i++)
            {
                quest = (Quest)quests.elementAt(i);
                quest.status = 0;
            }
        }
        else
        {
            Quest.loadTable();
            int rowCount = Quest.questTable.rowCount;
            String[] row = null;
            int questId = 0;
            for (int i = 0; i < rowCount; i++)
            {
                row = Quest.questTable.getRow(i);
                questId = Integer.parseInt(row[0]);
                quest = new Quest(questId);
                quest.parse(row);
                quests.addElement(quest);
            }
            Quest.unloadTable();
        }
    }

    /**
     * Drops the player and every character and frees their resources, then resets money, log,
     * scene locks, team and calendar for a new game. npcs ends up null, so it must be allocated
     * again before loadGameData.
     */
    public final void resetGameState()
    {
        MainCanvas.instance.ready = true;
        ConfirmDialog.lockBits = 0;

        if (npcs != null)
        {
            for (int i = 0; i < npcs.length; i++)
            {
                if (npcs[i] != null)
                {
                    npcs[i].releaseResources();
                    npcs[i] = null;
                }
            }
            npcs = null;
        }

        if (player != null)
        {
            player.releaseResources();
            player = null;
        }

        team = null;
        unlockedFlags = 0L;
        // Start date by formatDate's rules: 18011 / 360 + 1 = year 51; 18011 % 360 = 11, and 11 /
        // 30 + 1 = month 1; 18011 % 30 = 11, plus 1 = day 12.
        gameDay = 18011;
        InventoryPanel.money = 1000;
        ConfirmDialog.logId = 0;
    }

    /**
     * Prepares the save screen: four empty slots, cleared confirm and progress flags, then reads
     * each stored slot. A slot with no stored data keeps flags 0 and a null caption, so it counts
     * as empty.
     */
    private void initSaveSlots()
    {
        this.selectedSlot = 0;
        this.saveFlags = new int[4];
        this.saveTexts = new String[4];
        this.progress = 0;
        this.overwriteSelection = 0;
        this.overwriteConfirm = false;
        this.saveDone = false;
        this.saveMode = this.nextParam;

        byte[] data;
        for (int i = 0; i < this.saveFlags.length; i++)
        {
            data = RecordSaver.loadSlot(i);
            if (data != null)
            {
                this.loadSaveSlot(data, i);
            }
        }
    }

    /**
     * Decodes one stored slot into saveFlags and saveTexts; data must hold at least four bytes.
     */
    public final void loadSaveSlot(byte[] data, int slot)
    {
        // first four bytes hold the slot flags, the rest is the slot caption
        for (int i = 0; i < 4; i++)
        {
            // Little-endian: byte i is shifted by 8 * i, so bytes {5, 1, 0, 0} give 5 + 256 = 261.
            // The result is ORed onto the slot's current value, which initSaveSlots has just
            // zeroed.
            this.saveFlags[slot] |= (data[i] & 255) << i * 8;
        }
        byte[] strData = new byte[data.length - 4];

        System.arraycopy(data, 4, strData, 0, data.length - 4);

        try
        {
            // If decoding fails, the caption stays null and the slot shows no text, but its flags
            // are already set.
            this.saveTexts[slot] = new String(strData, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Date in formatDate's form, three spaces, then timeLabel; formatSaveDate splits text of this
     * shape at its first space.
     */
    public static String currentDateText()
    {
        return new StringBuffer().append(formatDate()).append("   ").append(timeLabel).toString();
    }

    /**
     * Fills every entry of the preallocated npcs array from the character table; the array's
     * length decides how many rows are read. The skill table stays loaded while the rows are
     * parsed, since parseFields may need it. Both tables are released before home cities are
     * assigned and the quest list is built or reset.
     */
    public final void loadGameData()
    {
        SkillPage.loadNpcData();
        Gesture.initTable();

        String[] row = null;
        int npcId = 0;
        for (int i = 0; i < npcs.length; i++)
        {
            row = SkillPage.npcData.getRow(i);
            npcId = Integer.parseInt(row[0]);
            npcs[i] = new SkillPage(npcId);
            npcs[i].parseFields(row);
        }

        Gesture.releaseTable();
        SkillPage.releaseNpcData();

        assignCities();

        if (quests == null)
        {
            quests = new Vector();
        }
        loadQuests();
    }

    /**
     * A year has 360 days and a month 30, each counted from 1. Year = day / 360 + 1, month = day %
     * 360 / 30 + 1, day of month = day % 30 + 1, each followed by its marker character; day 18011
     * gives year 51, month 1, day 12.
     */
    private static String formatDate()
    {
        Object text = null;
        text = new StringBuffer().append(gameDay / 360 + 1).append("\u5e74").append(gameDay % 360 / 30 + 1).append("\u6708").append(gameDay % 30 + 1).append("\u65e5").toString();
        return (String)text;
    }

    /**
     * Same month formula as formatDate, as a plain decimal string with no marker.
     */
    public static String monthText()
    {
        Object text = null;
        text = new StringBuffer().append("").append(gameDay % 360 / 30 + 1).toString();
        return (String)text;
    }

    /**
     * gameDay % 30 equals (gameDay % 360) % 30 because 360 is a multiple of 30, so this matches
     * the day formatDate shows.
     */
    public static String dayText()
    {
        Object text = null;
        text = new StringBuffer().append("").append(gameDay % 30 + 1).toString();
        return (String)text;
    }

    /**
     * Only the first call after being shown stops the music; further calls while hidden do
     * nothing.
     */
    public static void pauseGame()
    {
        if (!hidden)
        {
            hidden = true;
            MusicPlayer.stop();
        }
    }

    /**
     * Coming back from hidden shows the pause screen instead of resuming play directly. The splash
     * state 0 is left alone, and so are states 11 and 14, which would otherwise overwrite the
     * saved state. state and nextState are both set to 11, so run() sees no pending change while
     * paused.
     */
    public final void resumeGame()
    {
        if (hidden)
        {
            hidden = false;
            switch (state)
            {
                case 0:
                    return;
                default:
                    if (state != 11 && state != 14)
                    {
                        pausedState = state;
                        stateBeforeOverlay = nextState;
                        nextState = 11;
                        state = 11;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the character with this roleId, creating and appending one when none exists. Every
     * existing entry must be non-null, since each is dereferenced in the search. New entries go at
     * the end, so indices held elsewhere stay valid. Ids 0 and 64 to 80 get a fixed display name;
     * any other new id keeps whatever name the SkillPage constructor gives it.
     */
    public final SkillPage findOrCreateNpc(int npcId)
    {
        for (int i = 0; i < this.npcs.length; i++)
        {
            if (this.npcs[i].roleId == npcId)
            {
                return this.npcs[i];
            }
        }

        SkillPage npc = new SkillPage(npcId);
        SkillPage[] oldArr = this.npcs;
        this.npcs = new SkillPage[oldArr.length + 1];
        System.arraycopy(oldArr, 0, this.npcs, 0, oldArr.length);
        this.npcs[oldArr.length] = npc;

        switch (npcId)
        {
            case 0:
                npc.name = "\u65c1\u767d";
                break;
            case 64:
                npc.name = "\u8001\u4eba";
                break;
            case 65:
                npc.name = "\u5c0f\u4e8c";
                break;
            case 66:
                npc.name = "\u5546\u4eba";
                break;
            case 67:
                npc.name = "\u8001\u677f\u5a18";
                break;
            case 68:
                npc.name = "\u9556\u5934";
                break;
            case 69:
                npc.name = "\u674e\u94c1\u5320";
                break;
            case 70:
                npc.name = "\u5c0f\u7ae5";
                break;
            case 71:
                npc.name = "\u4e5e\u4e10";
                break;
            case 72:
                npc.name = "\u5f3a\u76d7";
                break;
            case 73:
                npc.name = "\u523a\u5ba2";
                break;
            case 74:
                npc.name = "\u5b98\u5175";
                break;
            case 75:
                npc.name = "\u8499\u53e4\u5175";
                break;
            case 76:
                npc.name = "\u4f17\u4eba";
                break;
            case 77:
                npc.name = "\u9752\u697c\u8001\u677f";
                break;
            case 78:
                npc.name = "\u8499\u9762\u4eba";
                break;
            case 79:
                npc.name = "\u8def\u4eba\u7532";
                break;
            case 80:
                npc.name = "\u8def\u4eba\u4e59";
                break;
        }

        return npc;
    }

    /**
     * Tests bit (npcId - 1), so roleId 1 maps to bit 0. Java masks long shift counts to six bits,
     * so only ids 1 to 64 get bits of their own.
     */
    public final boolean isUnlocked(int npcId)
    {
        if ((this.unlockedFlags & 1L << npcId - 1) != 0L)
        {
            return true;
        }
        return false;
    }

    /**
     * Gives every free ordinary character a home city: sect 0, roleId below 63 and not on the
     * team. A character who already has a room and a city only gets its city name refreshed from
     * Chapter. The others are spread at random over five cities whose capacities (19, 17, 19, 19,
     * 19) apply to this call only.
     */
    private void assignCities()
    {
        String[] cityNames = { "\u4eac\u57ce", "\u6d1b\u9633", "\u626c\u5dde", "\u6210\u90fd", "\u5927\u7406" };

        int[] cityCounts = { 19, 17, 19, 19, 19 };

        // Live city indices; only the first queueLen entries can still be chosen.
        int[] cityQueue = { 0, 1, 2, 3, 4 };

        int queueLen = cityNames.length;

        int cityIdx = 0;
        for (int i = 0; i < this.npcs.length; i++)
        {
            if (this.npcs[i] != null && this.npcs[i].sect == 0 && this.npcs[i].roleId < 63 && !isUnlocked(this.npcs[i].roleId))
            {
                if (this.npcs[i].roomId > 0 && this.npcs[i].cityId > 0)
                {
                    this.npcs[i].cityName = Chapter.m_strCityName[this.npcs[i].cityId - 1];
                }
                else
                {
                    cityIdx = GraphicsUtil.randomInRange(0, queueLen);
                    // homeCityId is set too, so that delNpc can send the character back here
                    // later.
                    this.npcs[i].homeCityId = this.npcs[i].cityId = cityQueue[cityIdx] + 1;
                    this.npcs[i].cityName = cityNames[cityQueue[cityIdx]];

                    cityCounts[cityQueue[cityIdx]]--;
                    if (cityCounts[cityQueue[cityIdx]] == 0)
                    {
                        // city is full, drop it from the queue
                        cityQueue[cityIdx] = cityQueue[queueLen - 1];
                        queueLen--;
                    }
                }
            }
        }
    }

    /**
     * Opens the choice box from '|'-separated text: the first part is the title and the rest are
     * options. The first option is preselected and the running script is suspended until
     * handleDialogKey confirms a choice.
     */
    private void showDialog(String scriptText)
    {
        this.dialogLines = GraphicsUtil.splitString(scriptText, '|');
        this.showingDialog = true;
        this.dialogSelection = 1;
        if (this.pendingScript != null)
        {
            this.pendingScript.state = 2;
        }
        Role.needRedraw = true;
    }

    /**
     * Draws one frame. The save, pause and menu states draw only their own screen. Other states
     * draw the current screen, then the overlays in this order: choice box, black bars, slide-in
     * info box. A message, or else the confirm menu, goes on top, and the transition is drawn last
     * over all of it. The pause state returns early, so nothing is layered over it.
     */
    public final void paint(Graphics g)
    {
        g.setFont(TextMetrics.metrics.font);

        switch (this.state)
        {
            case 8:
                drawSaveScreen(g);
                break;

            case 11:
                drawPauseScreen(g);
                return;

            case 14:
                this.menuScreen.paint(g);
                break;

            default:
                if (this.currentScreen != null)
                {
                    this.currentScreen.render(g);
                }

                if (this.showingDialog)
                {
                    drawDialogBox(g);
                }

                // Black bars are animated here in paint, one step per frame. Example: height 40
                // and speed 3 give 3, 6, ..., 39, then 42 at step 14, which is clamped to 40.
                if (this.blackRectVisible)
                {
                    int barHeight = 0;
                    if (this.blackRectOpening)
                    {
                        barHeight = this.blackRectStep * this.blackRectSpeed;
                    }
                    else
                    {
                        barHeight = this.blackRectHeight - this.blackRectStep * this.blackRectSpeed;
                    }

                    g.setColor(0);

                    // Opening ends once: the script resumes and blackRectPending is cleared, but
                    // the bars stay visible until cleanBlackRect closes them.
                    if (barHeight >= this.blackRectHeight && this.blackRectOpening && this.blackRectPending)
                    {
                        barHeight = this.blackRectHeight;
                        if (this.pendingScript != null)
                        {
                            this.pendingScript.state = 0;
                        }
                        this.blackRectPending = false;
                    }
                    else if (barHeight <= 0 && !this.blackRectOpening && this.blackRectPending)
                    {
                        this.blackRectVisible = false;
                        if (this.pendingScript != null)
                        {
                            this.pendingScript.state = 0;
                        }
                        this.blackRectPending = false;
                    }

                    // No bars are drawn in the battle and mini game states, and the opening step
                    // does not advance there either.
                    if (this.state != 5 && this.state != 6)
                    {
                        g.fillRect(0, 0, 240, barHeight);
                        // The bottom bar is drawn only when no speech text is scrolling, or when
                        // the text uses the centred style 1000.
                        if (!this.textScrolling || this.textScrolling && this.scrollStyle == 1000)
                        {
                            g.fillRect(0, 320 - barHeight, 240, barHeight);
                        }
                        if (barHeight < this.blackRectHeight && this.blackRectOpening)
                        {
                            this.blackRectStep++;
                        }
                    }

                    // While closing, the step advances in every state, including 5 and 6.
                    if (barHeight > 0 && !this.blackRectOpening)
                    {
                        this.blackRectStep++;
                    }
                }

                if (dialogVisible)
                {
                    drawScrollBox(g);
                }
                break;
        }

        if (messageShowing)
        {
            drawMessage(g);
        }
        else if (menuShowing)
        {
            drawConfirmMenu(g);
        }

        // Mode 1 is drawn even after the transition reports finished.
        if (!this.transition.finished || this.transition.mode == 1)
        {
            this.transition.render(g);
        }
    }

    /**
     * Black screen with the first label centred and the second at the bottom-right corner. In 240
     * - w >> 1, the subtraction binds first, giving (240 - w) / 2.
     */
    private static void drawPauseScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        String label = "\u6682\u505c";
        g.drawString(label, 240 - TextMetrics.metrics.stringWidth(label) >> 1, 320 - TextMetrics.metrics.getHeight() >> 1, 0);
        label = "\u8fd4\u56de";
        g.drawString(label, 240 - TextMetrics.metrics.stringWidth(label), 320 - TextMetrics.metrics.getHeight(), 0);
    }

    /**
     * Box at least 175 pixels wide, or wider if the question text needs it, centred on the
     * 240-pixel screen. The highlighted button follows confirmSelection. Each button's text image
     * is drawn after the button image's width and centred in its height.
     */
    private void drawConfirmMenu(Graphics g)
    {
        int menuWidth = Math.max(175, TextMetrics.metrics.stringWidth("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355") + 10);
        int menuX = (240 - menuWidth >> 1);
        int menuY = 123;
        int menuHeight = 74;

        MiniGameScene.drawPanel(g, menuX, menuY, menuWidth, menuHeight);

        g.setColor(16777215);
        String label = "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355";
        g.drawString(label, menuX + (menuWidth - TextMetrics.metrics.stringWidth(label) >> 1), 133, 0);

        int okX = menuX + 15;
        int cancelX = menuX + 112;
        int btnY = 168;

        switch (confirmSelection)
        {
            case 0:
                GraphicsUtil.drawButtonBackground(g, okX, btnY, Role.fontImages[7].getWidth(), true);
                GraphicsUtil.drawButtonBackground(g, cancelX, btnY, Role.fontImages[7].getWidth(), false);
                break;
            case 1:
                GraphicsUtil.drawButtonBackground(g, okX, btnY, Role.fontImages[7].getWidth(), false);
                GraphicsUtil.drawButtonBackground(g, cancelX, btnY, Role.fontImages[7].getWidth(), true);
                break;
        }

        int imgWidth = Role.buttonImage.getWidth();
        int imgHeight = Role.buttonImage.getHeight();
        int textY = (imgHeight - Role.fontImages[7].getHeight() >> 1);

        g.drawImage(Role.fontImages[7], okX + imgWidth, btnY + textY, 0);
        g.drawImage(Role.fontImages[5], cancelX + imgWidth, btnY + textY, 0);
    }

    /**
     * Key -7 closes the box. Key -6 or -5 returns to state 1 when the left button (0) is selected,
     * and closes the box in either case. Keys -4 and -3 both toggle between the two buttons.
     */
    private void handleMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                menuShowing = false;
                break;
            case -6:
            case -5:
                switch (confirmSelection)
                {
                    case 0:
                        changeState(1, 0, false);
                        break;
                }
                menuShowing = false;
                break;
            case -4:
            case -3:
                confirmSelection = confirmSelection == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * Message box sized to its widest line plus 20 pixels and centred on the screen. When the
     * message is a card, its height grows by a 5-pixel gap and a card frame, and the portrait is
     * drawn centred below the text. The portrait is the oldest entry in cardImages, which belongs
     * to the message now showing.
     */
    private void drawMessage(Graphics g)
    {
        int width = TextMetrics.metrics.stringWidth(this.messageLines[0]) + 20;

        for (int i = 0; i < this.messageLines.length; i++)
        {
            width = Math.max(TextMetrics.metrics.stringWidth(this.messageLines[i]) + 20, width);
        }

        int cardHeight = CardAlbumScreen.cardFrames[0].getHeight();
        // Each line takes one font height, plus 5 pixels of padding above and below.
        int textHeight = TextMetrics.metrics.getHeight() * this.messageLines.length + 10;
        int totalHeight;
        if (this.messageIsCard)
        {
            totalHeight = textHeight + 5 + cardHeight;
        }
        else
        {
            totalHeight = textHeight;
        }

        int bgX = 240 - width >> 1;
        int bgY = 320 - totalHeight >> 1;
        MiniGameScene.drawPanel(g, bgX, bgY, width, textHeight);

        g.setColor(16777215);

        for (int i = 0; i < this.messageLines.length; i++)
        {
            g.drawString(this.messageLines[i], bgX + 10, bgY + 5, 0);
            bgY += TextMetrics.metrics.getHeight();
        }

        if (this.messageIsCard)
        {
            int cardY = (320 - totalHeight >> 1) + textHeight + 5;
            Image portrait = (Image)this.cardImages.elementAt(0);
            CardAlbumScreen.paintPortrait(g, 240 - CardAlbumScreen.cardFrames[0].getWidth() >> 1, cardY, portrait);
        }
    }

    /**
     * Four slots 210 pixels wide (240 - 2 * 11 - 8), starting at x 15, 40 pixels plus one font
     * height down, with 10-pixel gaps. The selected slot gets black text on its white frame. Both
     * caption parts are placed from the width of a fixed template string rather than the actual
     * text, so the captions line up across slots.
     */
    private void drawSaveScreen(Graphics g)
    {
        Role.needRedraw = true;
        Role.drawBlockBackground(g, 0, 0, 240, 320);
        MiniGameScene.drawTitle(g, "\u5b58\u6863");
        int slotWidth = 240 - this.slotMargin * 2 - 8;
        int slotHeight = dialogImages[0].getHeight();
        int slotX = this.slotMargin + 4;
        int slotY = 40 + TextMetrics.metrics.getHeight();
        int slotGap = 10;

        boolean selected = false;
        int textColor = 16777215;

        for (int i = 0; i < this.saveFlags.length; i++)
        {
            if (i == this.selectedSlot)
            {
                selected = true;
                textColor = 0;
            }
            else
            {
                selected = false;
                textColor = 16777215;
            }

            drawSaveSlot(g, slotX, slotY, slotWidth, slotHeight, selected);

            if (this.saveTexts[i] != null)
            {
                g.setColor(textColor);
                // formatSaveDate also sets dateSuffix, which the next drawString uses, so the two
                // calls must stay in this order.
                String text = formatSaveDate(this.saveTexts[i]);
                String dateLabel = "\u6b63\u6708\u5341\u4e94        \u534e\u5c71";
                g.drawString(text, slotX + (slotWidth - TextMetrics.metrics.stringWidth(dateLabel) >> 1), slotY + (slotHeight - TextMetrics.metrics.getHeight() >> 1), 0);
                g.drawString(this.dateSuffix, slotX + (slotWidth - TextMetrics.metrics.stringWidth(dateLabel) >> 1) + TextMetrics.metrics.stringWidth("\u6b63\u6708\u5341\u4e94     "), slotY + (slotHeight - TextMetrics.metrics.getHeight() >> 1), 0);
            }
            slotY += slotHeight;
            slotY += slotGap;
        }

        // The progress box takes precedence over the overwrite question.
        if (this.saveDone && scriptFlag != 1)
        {
            drawOverwriteBox(g);
        }
        else if (this.overwriteConfirm)
        {
            ConfirmDialog.drawConfirmDialog(g, this.overwriteSelection, "\u662f\u5426\u8986\u76d6\u8be5\u5b58\u6863?");
        }

        GraphicsUtil.drawToolbarButtons(g, 7, 5);
    }

    /**
     * Rebuilds a caption of formatDate's shape into its display form. The month number is taken
     * from between the first and second markers, the day number from between the second and third,
     * and the rest after the first space becomes dateSuffix. The text must contain all three
     * markers and numeric fields, or indexOf and parseInt fail.
     */
    private String formatSaveDate(String text)
    {
        String[] dateParts = { "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b", "\u4e5d", "\u5341" };

        int yearEnd = text.indexOf("\u5e74");
        int monthEnd = text.indexOf("\u6708");
        int dayEnd = text.indexOf("\u65e5");
        int suffixStart = text.indexOf(" ");

        int month = Integer.parseInt(text.substring(yearEnd + 1, monthEnd));
        int day = Integer.parseInt(text.substring(monthEnd + 1, dayEnd));
        String suffix = text.substring(suffixStart + 1);

        this.dateBuffer.delete(0, this.dateBuffer.length());

        // Months 1, 10, 11 and 12 have their own names; any other month m uses dateParts[m - 1],
        // so month 3 uses dateParts[2].
        if (month == 1)
        {
            this.dateBuffer.append("\u6b63");
        }
        else if (month == 12)
        {
            this.dateBuffer.append("\u814a");
        }
        else if (month == 11)
        {
            this.dateBuffer.append("\u5341\u4e00");
        }
        else if (month == 10)
        {
            this.dateBuffer.append("\u5341");
        }
        else
        {
            this.dateBuffer.append(dateParts[month - 1]);
        }

        this.dateBuffer.append("\u6708");

        // Each decade of days has its own prefix. Day 7 uses dateParts[6], day 12 uses
        // dateParts[1], days 20 and 30 use the word for ten, and day 23 uses dateParts[2].
        // formatDate only produces days 1 to 30.
        int dayOfMonth = day;
        if (dayOfMonth >= 1 && dayOfMonth <= 10)
        {
            this.dateBuffer.append("\u521d");
            this.dateBuffer.append(dateParts[day - 1]);
        }
        else if (dayOfMonth > 10 && dayOfMonth < 20)
        {
            this.dateBuffer.append("\u5341");
            this.dateBuffer.append(dateParts[dayOfMonth - 11]);
        }
        else if (dayOfMonth >= 20 && dayOfMonth < 30)
        {
            this.dateBuffer.append("\u5eff");
            if (dayOfMonth == 20)
            {
                this.dateBuffer.append("\u5341");
            }
            else
            {
                this.dateBuffer.append(dateParts[dayOfMonth - 21]);
            }
        }
        else if (dayOfMonth >= 30)
        {
            this.dateBuffer.append("\u4e09");
            if (dayOfMonth == 30)
            {
                this.dateBuffer.append("\u5341");
            }
            else
            {
                this.dateBuffer.append(dateParts[dayOfMonth - 31]);
            }
        }

        this.dateSuffix = suffix;
        return this.dateBuffer.toString();
    }

    /**
     * The bar is 150 - 12 = 138 pixels wide, and the gauge fill is progress * 138 / 10, so
     * progress 5 fills 69 pixels.
     */
    private static void drawOverwriteBox(Graphics g)
    {
        int bgX = 240 - scrollBoxHeight >> 1;

        int barWidth = scrollBoxHeight - 12;
        GraphicsUtil.drawTiledPanel(g, bgX, 160, barWidth);
        bgX += 7;
        GraphicsUtil.drawDrinkGauge(g, bgX, 163, MainCanvas.instance.progress * barWidth / 10);
    }

    /**
     * The selected slot is a white rectangle painted through two clips. The first skips the left
     * and right columns, the second the top and bottom rows, so their union leaves the four corner
     * pixels unpainted. The clip is then reset to the full screen before the dark lines and the
     * cap image are drawn. Unselected slots get a filled inside and three coloured lines at top
     * and bottom. In both cases the cap image is drawn at the right edge, and drawRegion draws it
     * again at the left.
     */
    private static void drawSaveSlot(Graphics g, int x, int y, int width, int height, boolean selected)
    {
        if (selected)
        {
            g.setColor(16777215);
            g.setClip(x + 1, y, width - 2, height);
            g.fillRect(x, y, width, height);
            g.setClip(x, y + 1, width, height - 2);
            g.fillRect(x, y, width, height);
            g.setClip(0, 0, 240, 320);
            g.setColor(330291);
            g.fillRect(x, y + 1, width, 2);
            g.fillRect(x, y + dialogImages[0].getHeight() - 3, width, 2);
            g.drawImage(dialogImages[0], x + width - dialogImages[0].getWidth(), y, 0);

            GraphicsUtil.getInstance().drawRegion(g, dialogImages[0], 0, 0, dialogImages[0].getWidth(), dialogImages[0].getHeight(), 2, x, y);
        }
        else
        {
            int cornerSize = dialogImages[1].getWidth();

            g.setColor(4803963);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);

            g.setColor(13619694);
            g.drawLine(x + cornerSize, y, x + width - cornerSize, y);
            g.setColor(330291);
            g.drawLine(x + cornerSize, y + 1, x + width - cornerSize, y + 1);
            g.setColor(131108);
            g.drawLine(x + cornerSize, y + 2, x + width - cornerSize, y + 2);

            g.setColor(13619694);
            g.drawLine(x + cornerSize, y + height - 1, x + width - cornerSize, y + height - 1);
            g.setColor(330291);
            g.drawLine(x + cornerSize, y + height - 2, x + width - cornerSize, y + height - 2);
            g.setColor(131108);
            g.drawLine(x + cornerSize, y + height - 3, x + width - cornerSize, y + height - 3);

            g.drawImage(dialogImages[1], x + width - dialogImages[1].getWidth(), y, 0);

            GraphicsUtil.getInstance().drawRegion(g, dialogImages[1], 0, 0, dialogImages[1].getWidth(), dialogImages[1].getHeight(), 2, x, y);
        }
    }

    /**
     * Keys on the save screen. Nothing responds once a save has started. While the overwrite
     * question is open, only -7, -6, -5, -4 and -3 act.
     */
    private void handleSaveKey(int keyCode)
    {
        if (this.saveDone)
        {
            return;
        }
        if (this.overwriteConfirm)
        {
            switch (keyCode)
            {
                case -7:
                    this.overwriteConfirm = false;
                    break;
                case -6:
                case -5:
                    switch (this.overwriteSelection)
                    {
                        case 0:
                            saveGame();
                            break;
                    }
                    this.overwriteConfirm = false;
                    return;
                case -4:
                case -3:
                    this.overwriteSelection = this.overwriteSelection == 0 ? 1 : 0;
                    return;
            }
            return;
        }

        switch (keyCode)
        {
            case -7:
                // Setting both state and nextState goes back directly, with no transition. The
                // previous screen was never exited, because updateStateTransition keeps
                // currentScreen alive when the target is 8.
                this.nextState = this.state = this.previousState;
                Role.needRedraw = true;
                break;
            case -6:
            case -5:
                // saveFlags above 0 marks an occupied slot. In mode 0, an occupied slot first asks
                // for confirmation; mode 1 ignores empty slots.
                switch (this.saveMode)
                {
                    case 0:
                        if (this.saveFlags[this.selectedSlot] > 0)
                        {
                            this.overwriteConfirm = true;
                            this.overwriteSelection = 0;
                            return;
                        }
                        saveGame();
                        return;
                    case 1:
                        if (this.saveFlags[this.selectedSlot] > 0)
                        {
                            saveGame();
                        }
                        break;
                }
                return;
            case -2:
                // Down and up wrap around the four slots: -2 on slot 3 goes to slot 0, and -1 on
                // slot 0 goes to slot 3.
                if (this.selectedSlot < this.saveFlags.length - 1)
                {
                    this.selectedSlot++;
                }
                else
                {
                    this.selectedSlot = 0;
                }
                break;
            case -1:
                if (this.selectedSlot > 0)
                {
                    this.selectedSlot--;
                }
                else
                {
                    this.selectedSlot = this.saveFlags.length - 1;
                }
                break;
        }
    }

    /**
     * Starts the save through a RecordSaver built with the mode, slot and that slot's flags, then
     * frees the running script. Nothing on this canvas keeps the RecordSaver object.
     */
    private void saveGame()
    {
        this.saveDone = true;
        this.progress = 0;
        new RecordSaver(this.saveMode, this.selectedSlot, this.saveFlags[this.selectedSlot]);
        if (this.pendingScript != null)
        {
            this.pendingScript.release();
            this.pendingScript = null;
        }
    }

    /**
     * True when at least three team slots are filled; null entries are not counted.
     */
    public final boolean hasFullTeam()
    {
        if (this.team == null)
        {
            return false;
        }
        int filled = 0;
        for (int i = 0; i < this.team.length; i++)
        {
            if (this.team[i] != null)
            {
                filled++;
            }
        }
        if (filled >= 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Moves the calendar forward and applies what the elapsed time changes: injuries, ages, quest
     * deadlines, monthly illness and moves, and health loss. A change of year or month is found by
     * comparing the indices before and after. From day 359, one day gives 360: 360 / 360 = 1
     * against 0, and month 0 against 11, so both change. Any exception is only printed, leaving
     * gameDay already advanced.
     */
    public final void advanceTime(int days)
    {
        try
        {
            gameDay += days;
            boolean yearChanged = false;
            boolean monthChanged = false;
            if (gameDay / 360 != (gameDay - days) / 360)
            {
                yearChanged = true;
            }
            if (gameDay % 360 / 30 != (gameDay - days) % 360 / 30)
            {
                monthChanged = true;
            }

            if (this.player.injury == 1)
            {
                this.player.updateInjury(days);
            }

            // Only characters with roleId up to 63 get injuries updated and age on a new year.
            for (int i = 0; i < this.npcs.length; i++)
            {
                if (this.npcs[i].roleId <= 63)
                {
                    if (this.npcs[i].injury == 1)
                    {
                        this.npcs[i].updateInjury(days);
                    }
                    if (yearChanged)
                    {
                        this.npcs[i].age++;
                        this.npcs[i].onAnimate();
                    }
                }
            }

            Quest quest = null;
            for (int i = 0; i < quests.size(); i++)
            {
                quest = (Quest)quests.elementAt(i);
                // Only quests with id below 13 expire, and only active ones (status 1). They
                // become status 2 once more days have passed since startDay than timeLimit allows.
                if (quest.id < 13 && quest.status == 1 && quest.timeLimit < gameDay - quest.startDay)
                {
                    quest.status = 2;
                }
            }

            if (monthChanged)
            {
                // every month a few random characters fall ill
                for (int i = 0; i < 3; i++)
                {
                    // Indices come from 0 to 63 and may repeat, so fewer than three characters may
                    // fall ill.
                    int npcIdx = GraphicsUtil.randomInRange(0, 63);
                    this.npcs[npcIdx].setInjury(1);
                }
                assignCities();

                // After the cities change, the people shown in the scene are placed again. This
                // uses the live scene in state 3, or the scene saved behind a battle or mini game.
                ConfirmDialog city = null;
                if (this.state == 3)
                {
                    city = (ConfirmDialog)this.currentScreen;
                }
                else if ((this.state == 5 || this.state == 6) && this.savedState == 3 && this.savedScreen != null)
                {
                    city = (ConfirmDialog)this.savedScreen;
                }
                if (city != null)
                {
                    city.placeNpcs();
                }
            }

            if (yearChanged)
            {
                this.player.age++;
                this.player.onAnimate();
            }

            // At most 10 days count. With maxHp 100, three days cost 3 * 100 * 2 / 100 = 6 HP, and
            // thirty days cost 20.
            int elapsed = Math.min(10, days);
            this.player.hp = this.player.hp - elapsed * this.player.maxHp * 2 / 100;
            // Below 40 HP there is a chance of injury: a roll from randomInRange(0, 160) must
            // reach 50 plus the medicine skill, so a higher skill lowers the chance. Nothing
            // happens if the player is already injured.
            if (this.player.hp < 40 && GraphicsUtil.randomInRange(0, 160) >= 50 + this.player.medicineSkill && this.player.injury != 1)
            {
                this.player.setInjury(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The box is at least as wide as a ten-character reference string plus 20 pixels, and widens
     * to the longest line. Its height is each line's font height plus 4, plus 30, and it is
     * centred on the screen. The title is centred on top; options follow from index 1, with the
     * header bar drawn behind the selected one.
     */
    private void drawDialogBox(Graphics g)
    {
        int boxWidth = TextMetrics.metrics.stringWidth("\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a\u554a") + 20;

        int textWidth = 0;
        for (int i = 0; i < this.dialogLines.length; i++)
        {
            textWidth = TextMetrics.metrics.stringWidth(this.dialogLines[i]) + 20;
            if (textWidth > boxWidth)
            {
                boxWidth = textWidth;
            }
        }

        int boxHeight = this.dialogLines.length * (TextMetrics.metrics.getHeight() + 4) + 30;
        int boxX = 240 - boxWidth >> 1;
        int boxY = 320 - boxHeight >> 1;

        Role.needRedraw = true;
        Role.drawBlockBackground(g, boxX, boxY, boxWidth, boxHeight);

        int textColor = 0;
        g.setColor(13619694);
        g.drawString(this.dialogLines[0], boxX + (boxWidth - TextMetrics.metrics.stringWidth(this.dialogLines[0]) >> 1), boxY + 10, 0);

        boxX += 5;
        int textY = boxY + TextMetrics.metrics.getHeight() + 10;
        for (int i = 1; i < this.dialogLines.length; i++)
        {
            if (this.dialogSelection == i)
            {
                drawHeaderBar(g, boxX, textY, TextMetrics.metrics.stringWidth(this.dialogLines[i]));
                textColor = 662638;
            }
            else
            {
                textColor = 13619694;
            }
            g.setColor(textColor);
            g.drawString(this.dialogLines[i], boxX + 5, textY + 1, 0);
            textY += TextMetrics.metrics.getHeight() + 2;
        }
    }

    /**
     * Animates and draws the info box from showNpc over scrollSteps frames: the portrait slides in
     * from the left, the text box from the right, and black bars grow to 70 pixels at the top and
     * bottom. With scrollingOut set, everything runs in reverse. The last frame of sliding out
     * frees the box image and buffer, hides the box and resumes pendingScript, which must then be
     * non-null.
     */
    private void drawScrollBox(Graphics g)
    {
        int portraitWidth = this.npcTalker.portrait.getWidth();
        int portraitHeight = this.npcTalker.portrait.getHeight();

        // portrait slides in from the left
        int portraitStep = portraitWidth / this.scrollSteps;
        // With a 96-pixel portrait, each step is 9 pixels. At step 10 this gives -96 + 90 = -6,
        // which is clamped to 0 below so the portrait ends flush with the left edge.
        int portraitX = this.sceneOffsetX + portraitStep * this.scrollStep;
        if (this.scrollingOut)
        {
            portraitX = this.sceneOffsetX + portraitStep * this.scrollSteps - portraitStep * this.scrollStep;
        }
        int portraitY = 320 - portraitHeight >> 1;
        if (this.scrollingOut)
        {
            if (this.scrollStep == this.scrollSteps && portraitX > 0 - portraitWidth)
            {
                portraitX = -portraitWidth;
            }
        }
        else if (this.scrollStep == this.scrollSteps && portraitX < 0)
        {
            portraitX = 0;
        }
        g.drawImage(this.npcTalker.portrait, portraitX, portraitY, 0);

        // text box slides in from the right
        int boxStep = (this.infoStartX - portraitWidth - 5) / this.scrollSteps;
        int boxX = this.infoStartX - boxStep * this.scrollStep;
        int boxY = portraitY + 15;
        if (this.scrollingOut)
        {
            boxX = this.infoStartX - boxStep * this.scrollSteps + boxStep * this.scrollStep;
            if (this.scrollStep == this.scrollSteps && boxX < 240)
            {
                boxX = 240;
            }
        }
        else if (this.scrollStep == this.scrollSteps && boxX > portraitWidth + 5)
        {
            boxX = portraitWidth + 5;
        }
        g.drawImage(this.dialogBoxImage, boxX, boxY, 0);

        // Text is drawn only once the box has fully arrived, and throughout sliding out.
        if (this.scrollStep == this.scrollSteps && !this.scrollingOut || this.scrollingOut)
        {
            g.setColor(16777215);
            // If the remaining lines fit, the rest is drawn. Otherwise one page is drawn, plus the
            // arrow bobbing 0 to 4 pixels with frameCounter.
            if (this.infoScroll + this.linesVisible >= this.dialogTextLines.length)
            {
                for (int i = this.infoScroll; i < this.dialogTextLines.length; i++)
                {
                    g.drawString(this.dialogTextLines[i], boxX + 5, boxY + 5 + TextMetrics.metrics.getHeight() * (i - this.infoScroll), 0);
                }
            }
            else
            {
                for (int i = 0; i < this.linesVisible; i++)
                {
                    g.drawString(this.dialogTextLines[i + this.infoScroll], boxX + 5, boxY + 5 + TextMetrics.metrics.getHeight() * i, 0);
                }
                g.drawImage(MainCanvas.instance.arrowImage, boxX + this.dialogBoxImage.getWidth() - 5, boxY + 10 + this.linesVisible * TextMetrics.metrics.getHeight() - 5 + frameCounter % 5, 0);
            }
        }

        // Each step grows the bars by 70 / 10 = 7 pixels.
        int barStep = 70 / this.scrollSteps;
        int bottomY = 320 - barStep * this.scrollStep;
        if (this.scrollingOut)
        {
            bottomY = 320 - barStep * this.scrollSteps + barStep * this.scrollStep;
        }
        g.setColor(0);
        if (this.scrollingOut)
        {
            g.fillRect(0, 0, 240, barStep * (this.scrollSteps - this.scrollStep));
            g.fillRect(0, bottomY, 240, barStep * (this.scrollSteps - this.scrollStep));
        }
        else
        {
            g.fillRect(0, 0, 240, barStep * this.scrollStep);
            g.fillRect(0, bottomY, 240, barStep * this.scrollStep);
        }

        // Once fully in, the bars are filled to their full 70 pixels in case the integer steps
        // fell short.
        if (this.scrollStep == this.scrollSteps && !this.scrollingOut)
        {
            if (barStep * this.scrollStep < 70)
            {
                g.fillRect(0, 0, 240, 70);
            }
            if (bottomY > 250)
            {
                g.fillRect(0, 250, 240, 70);
            }
        }

        if (this.scrollStep < this.scrollSteps)
        {
            this.scrollStep++;
        }
        else if (!this.scrollingOut)
        {
            GraphicsUtil.drawToolbarButtons(g, -1, 5);
        }

        if (this.scrollingOut && this.scrollStep == this.scrollSteps)
        {
            this.scrollingOut = false;
            this.dialogTextLines = null;
            this.dialogPixels = null;
            this.dialogBoxImage = null;
            dialogVisible = false;
            this.pendingScript.state = 0;
            Role.needRedraw = true;
        }
    }

    /**
     * Draws the selection bar from three images: left cap, repeatable middle, right cap. When
     * width exceeds their combined width, the middle is repeated across the difference, with the
     * last piece cropped. Example: caps of 8, a middle of 10 and width 50 leave 24 pixels, filled
     * as 10, 10 and 4. Otherwise the three images are drawn once, side by side.
     */
    public static void drawHeaderBar(Graphics g, int x, int y, int width)
    {
        int imgWidth = 0;
        for (int i = 0; i < ConfirmDialog.selectImages.length; i++)
        {
            imgWidth += ConfirmDialog.selectImages[i].getWidth();
        }

        if (width > imgWidth)
        {
            int fillWidth = width - imgWidth;
            int drawX = x + ConfirmDialog.selectImages[0].getWidth();
            int partW = Math.min(fillWidth, ConfirmDialog.selectImages[1].getWidth());
            g.drawImage(ConfirmDialog.selectImages[0], x, y, 0);

            while (fillWidth > 0)
            {
                GraphicsUtil.drawImageAt(g, ConfirmDialog.selectImages[1], 0, 0, partW, ConfirmDialog.selectImages[1].getHeight(), drawX, y);
                drawX += partW;
                fillWidth -= partW;
                partW = Math.min(fillWidth, ConfirmDialog.selectImages[1].getWidth());
            }

            g.drawImage(ConfirmDialog.selectImages[2], drawX, y, 0);
        }
        else
        {
            for (int i = 0; i < ConfirmDialog.selectImages.length; i++)
            {
                g.drawImage(ConfirmDialog.selectImages[i], x, y, 0);
                x += ConfirmDialog.selectImages[i].getWidth();
            }
        }
    }

    /**
     * Keys -1 and -2 move the selection between option 1 and the last option. Key -5 confirms: the
     * selection is decremented so getSlect reports the choice counted from 0, then the box closes
     * and the script resumes. Picking the second option stores 1.
     */
    private void handleDialogKey(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
                if (this.dialogSelection > 1)
                {
                    this.dialogSelection--;
                }
                break;
            case -2:
                if (this.dialogSelection < this.dialogLines.length - 1)
                {
                    this.dialogSelection++;
                }
                break;
            case -5:
                this.dialogSelection--;
                this.showingDialog = false;
                this.pendingScript.state = 0;
                Role.needRedraw = true;
                break;
        }
    }

    /**
     * Keys are ignored until the slide-in finishes. Key -7 or -5 starts sliding out. Keys -2 and
     * -1 page by linesVisible: with 7 lines and 3 visible, infoScroll goes 0, 3, 6 and stops
     * there, because 6 + 3 is not below 7.
     */
    private void handleSlideKey(int keyCode)
    {
        if (this.scrollStep < this.scrollSteps)
        {
            return;
        }

        switch (keyCode)
        {
            case -7:
            case -5:
                if (!this.scrollingOut)
                {
                    this.scrollingOut = true;
                    this.scrollStep = 0;
                }
                break;

            case -2:
                if (this.infoScroll + this.linesVisible < this.dialogTextLines.length)
                {
                    this.infoScroll += this.linesVisible;
                }
                break;

            case -1:
                if (this.infoScroll > 0)
                {
                    this.infoScroll -= this.linesVisible;
                }
                break;
        }
    }

    /**
     * Draws the current page of speech in the bubble at the bottom of the screen, then reveals
     * three more characters for the next frame.
     */
    public final void drawSpeech(Graphics g)
    {
        this.dialogHeight = ConfirmDialog.talkBubble.getHeight();
        int boxY = 320 - ConfirmDialog.talkBubble.getHeight();
        drawScrollText(g, this.scrollLines, this.scrollIndex, this.scrollStyle, boxY, true);
        advanceTextReveal();
    }

    private void advanceTextReveal()
    {
        // Grows the reveal by three characters, capped at the page size: a 20-character page shows
        // 0, 3, 6, ..., 18, then 20.
        if (this.charsShown < this.charsPerPage)
        {
            this.charsShown = java.lang.Math.min(this.charsPerPage, this.charsShown + 3);
        }
    }

    private static void drawImageAt(Graphics g, int x, int y)
    {
        g.drawImage(ConfirmDialog.talkBubble, x, y, 0);
    }

    /**
     * Draws one line in the normal colour, then redraws each highlighted part in its own colour at
     * the width of the text before it. charPos is the line's first character counted over the
     * whole text. It moves on to the next range while that range starts inside this line. It
     * returns the index of the first range not finished on this line. Example: line "abcdefgh" at
     * charPos 10 with range {c, 12, 15} redraws "cde" after the width of "ab"; since 15 <= 18, it
     * returns the next index.
     */
    private int drawHighlightedText(Graphics g, String text, int highlightIdx, int charPos, int x, int y)
    {
        int normalColor = colors[0];

        int textXPos = x;
        int startIdx = 0;
        int endIdx = 0;
        int currentHighlight = highlightIdx;
        int rangeStart = highlightRanges[currentHighlight][1];
        int rangeEnd = highlightRanges[currentHighlight][2];

        String portion = null;
        g.setColor(normalColor);
        g.drawString(text, textXPos, y, 0);
        do
        {
            startIdx = java.lang.Math.max(0, rangeStart - charPos);
            endIdx = java.lang.Math.min(text.length(), rangeEnd - charPos);
            portion = text.substring(startIdx, endIdx);

            if (startIdx > 0)
            {
                textXPos = x + TextMetrics.metrics.stringWidth(text.substring(0, startIdx));
            }

            g.setColor(this.highlightRanges[currentHighlight][0]);
            g.drawString(portion, textXPos, y, 0);

            if (currentHighlight >= highlightRanges.length - 1 || highlightRanges[currentHighlight + 1][1] >= charPos + text.length())
            {
                break;
            }

            currentHighlight++;
            rangeStart = highlightRanges[currentHighlight][1];
            rangeEnd = highlightRanges[currentHighlight][2];
        }
        while (true);

        if (highlightRanges[currentHighlight][2] <= charPos + text.length())
        {
            currentHighlight++;
        }

        return currentHighlight;
    }

    /**
     * Draws one page of speech. speakerIndex -1 means the player, 0 to 99 an index into npcs, and
     * 1000 (or any value from 100 on) no name or portrait. Style 1000 centres the box and draws a
     * 200-pixel panel instead of the bubble. With reveal set, only the first charsShown characters
     * of the page appear: whole lines first, then a cut-off line, after which drawing stops.
     */
    private void drawScrollText(Graphics g, String[] lines, int startLine, int speakerIndex, int y, boolean reveal)
    {
        if (lines == null)
        {
            return;
        }

        if (this.scrollStyle == 1000)
        {
            y = 320 - ConfirmDialog.talkBubble.getHeight() >> 1;
        }

        int textOffsetX = 5;
        int textX = 10;
        Image portrait = null;
        int nameY = 0;
        int boxWidth = ConfirmDialog.talkBubble.getWidth();
        int arrowY = y + this.dialogHeight - this.arrowImage.getHeight() - 5;
        String nameBuffer = null;
        Role speaker = null;

        if (speakerIndex < 0)
        {
            portrait = this.player.portrait;
            nameBuffer = ((Role)this.player).name;
            speaker = this.player;
        }
        else if (speakerIndex < 100)
        {
            portrait = this.npcs[speakerIndex].portrait;
            nameBuffer = ((Role)this.npcs[speakerIndex]).name;
            speaker = this.npcs[speakerIndex];
        }

        Role.needRedraw = true;

        if (this.scrollStyle == 1000)
        {
            textOffsetX += 20;
            boxWidth = 200;
            // In the centred style, x is computed once from the width of the first line, so every
            // line starts there.
            textX = 25 + (200 - TextMetrics.metrics.stringWidth(lines[0]) >> 1);
            MiniGameScene.drawPanel(g, 20, y, 200, ConfirmDialog.talkBubble.getHeight());
        }
        else
        {
            drawImageAt(g, 0, y);
        }

        if (nameBuffer != null)
        {
            int nameX = 0;
            // A portrait in use puts the name at the bottom of the bubble, below the portrait.
            // Otherwise the name goes at the top, indented by one character width unless it is
            // four characters long.
            if (portrait != null && !speaker.useOtherIcon)
            {
                nameX = textOffsetX + 5;
                nameY = y + this.dialogHeight - TextMetrics.metrics.getHeight() - 3;
            }
            else
            {
                if (nameBuffer.length() == 4)
                {
                    nameX = textOffsetX + 2;
                }
                else
                {
                    nameX = textOffsetX + TextMetrics.metrics.charWidth('\u4f60') + 2;
                }
                nameY = y + 6;
            }

            GraphicsUtil.drawOutlinedText(g, nameBuffer, nameX, nameY, 0, 16777045, 0);
        }

        if (portrait != null)
        {
            if (!speaker.useOtherIcon)
            {
                g.drawImage(portrait, -6, nameY - portrait.getHeight() - 7, 0);
            }
            // The text starts just right of the portrait.
            textX = portrait.getWidth() - 10;
        }

        // The first line is placed so that two lines, each a font height plus 5, are centred
        // vertically in the bubble.
        int currentLineY = y + (ConfirmDialog.talkBubble.getHeight() - (TextMetrics.metrics.getHeight() + 5) * 2) / 2;
        int charsOnPage = 0;
        int highlightRangeIdx = this.lineIndex;

        g.setColor(13619694);
        for (int i = startLine; i < startLine + this.linesPerPage && i < lines.length && this.charsShown > 0; i++)
        {
            if (!reveal || charsOnPage + lines[i].length() <= this.charsShown)
            {
                // The line gets highlight drawing only when the current range overlaps its span
                // [charOffset + charsOnPage, + length). Example: a line covering 10 to 18 and a
                // range {c, 12, 15} overlap.
                if (this.highlightRanges != null && highlightRangeIdx < this.highlightRanges.length && this.charOffset + charsOnPage + lines[i].length() > this.highlightRanges[highlightRangeIdx][1] && this.charOffset + charsOnPage < this.highlightRanges[highlightRangeIdx][2])
                {
                    highlightRangeIdx = drawHighlightedText(g, lines[i], highlightRangeIdx, this.charOffset + charsOnPage, textX, currentLineY);
                }
                else
                {
                    g.setColor(colors[0]);
                    g.drawString(lines[i], textX, currentLineY, 0);
                }

                currentLineY += TextMetrics.metrics.getHeight() + 5;
                charsOnPage += lines[i].length();
            }
            else
            {
                // partially revealed line
                if (this.highlightRanges != null && highlightRangeIdx < this.highlightRanges.length && this.highlightRanges[highlightRangeIdx][1] < this.charOffset + this.charsShown && this.highlightRanges[highlightRangeIdx][2] > charsOnPage)
                {
                    drawHighlightedText(g, lines[i].substring(0, this.charsShown - charsOnPage), highlightRangeIdx, this.charOffset + charsOnPage, textX, currentLineY);
                }
                else
                {
                    g.setColor(colors[0]);
                    g.drawString(lines[i].substring(0, this.charsShown - charsOnPage), textX, currentLineY, 0);
                }
                break;
            }
        }

        g.drawImage(this.arrowImage, textOffsetX + boxWidth - this.arrowImage.getWidth() - 15, arrowY + this.blinkPhase, 0);

        // The arrow toggles between offsets 0 and 2 at most every 200 ms, by wall clock rather
        // than frame count.
        if (System.currentTimeMillis() - this.blinkTime > 200L)
        {
            this.blinkTime = System.currentTimeMillis();
            this.blinkPhase = this.blinkPhase == 2 ? 0 : 2;
        }
    }

    /**
     * Total characters in up to lineCount lines from startLine, stopping at the end of the array.
     * Lines of lengths 12, 9 and 5 with startLine 2 and lineCount 2 give 5.
     */
    private static int countChars(String[] lines, int startLine, int lineCount)
    {
        int charCount = 0;
        for (int i = startLine; i < startLine + lineCount && i != lines.length; i++)
        {
            charCount += lines[i].length();
        }
        return charCount;
    }

    /**
     * Handles a key during speech. The first press finishes the reveal of the page. A later press
     * turns to the next page if lines remain; otherwise it closes the text and resumes the script.
     * Example: 5 lines at 2 per page show pages at 0, 2 and 4; from 4, 4 + 2 is not below 5, so
     * the text ends.
     */
    private void advanceScroll()
    {
        if (charsShown < charsPerPage)
        {
            charsShown = charsPerPage;
            return;
        }

        if (scrollIndex + linesPerPage < scrollLines.length)
        {
            int oldIndex = scrollIndex;
            scrollIndex = java.lang.Math.min(scrollIndex + linesPerPage, scrollLines.length - 1);
            charsPerPage = countChars(scrollLines, scrollIndex, linesPerPage);

            // charOffset is advanced by the lines just left behind, keeping it equal to the
            // characters before scrollIndex.
            for (int i = oldIndex; i < scrollIndex; i++)
            {
                charOffset += scrollLines[i].length();
            }

            int newLineIndex = lineIndex;
            if (highlightRanges != null)
            {
                newLineIndex = lineIndex;
                // Highlight ranges that start before the new page are skipped.
                while (newLineIndex < highlightRanges.length && charOffset > highlightRanges[newLineIndex][1])
                {
                    newLineIndex++;
                }
            }

            lineIndex = newLineIndex;
            charsShown = 0;
        }
        else
        {
            textScrolling = false;
            if (pendingScript != null)
            {
                pendingScript.state = 0;
            }
            Role.needRedraw = true;
        }
    }

    /**
     * Picks the battle background from the scene being left. A scene with screen 0 uses cityId: up
     * to 5 gives 27, above 5 gives 26. Otherwise the place's cityType decides: 5, 21, 25, 32 and
     * 44 give 26; 41 and 42 give 27; anything else gives 28. currentScreen must be a
     * ConfirmDialog, which the caller checks with state 3.
     */
    private void chooseSpeechKey()
    {
        ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
        if (dialog.screen == 0)
        {
            if (dialog.cityId <= 5)
            {
                BattleScene.bgIndex = 27;
            }
            else
            {
                BattleScene.bgIndex = 26;
            }
        }
        else if (dialog.currentPlace != null)
        {
            switch (dialog.currentPlace.cityType)
            {
                case 5:
                case 21:
                case 25:
                case 32:
                case 44:
                    BattleScene.bgIndex = 26;
                    break;
                case 41:
                case 42:
                    BattleScene.bgIndex = 27;
                    break;
                default:
                    BattleScene.bgIndex = 28;
                    break;
            }
        }
    }

    /**
     * Performs the switch requested through changeState. First it parks the current screen (when
     * needsReload is set) or exits it. Then it builds or restores the screen for nextState.
     * Finally it records the new state, the parameter and the previous state.
     */
    private void updateStateTransition()
    {
        // A parked scene keeps its object in savedScreen for state 7, but a scene left for
        // anything other than the menu (14) has its music stopped and its resources released at
        // once.
        if (this.needsReload)
        {
            this.savedState = this.state;
            this.savedScreen = this.currentScreen;

            if (this.state == 3 && this.nextState != 14)
            {
                MusicPlayer.stop();
                ConfirmDialog dialog = (ConfirmDialog)this.savedScreen;
                dialog.releaseResources();
            }
            this.needsReload = false;
        }
        else if (this.currentScreen != null && this.nextState != 8 && this.state != 14)
        {
            if (!LeafMenuScreen.musicMuted)
            {
                MusicPlayer.stop();
            }
            this.currentScreen.onExit();
            this.currentScreen = null;
        }

        // Target 12 builds no screen and only records the new state.
        if (this.nextState != 12)
        {
            if (this.nextState == 6)
            {
                this.currentScreen = new MiniGameScene(this.nextParam);
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 5)
            {
                // chooseSpeechKey runs only when a scene is still the current screen; otherwise
                // background 28 is used.
                if (this.currentScreen != null && this.state == 3)
                {
                    chooseSpeechKey();
                }
                else
                {
                    BattleScene.bgIndex = 28;
                }
                this.currentScreen = new BattleScene();
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 1)
            {
                // Returning to state 1 drops the screen, the running script, every overlay and all
                // queued messages and card images, so nothing from the game carries over to the
                // menu.
                if (this.currentScreen != null)
                {
                    this.currentScreen.onExit();
                    this.currentScreen = null;
                }

                if (this.pendingScript != null)
                {
                    this.pendingScript.release();
                    this.pendingScript = null;
                }

                this.showingDialog = false;
                this.textScrolling = false;
                dialogVisible = false;
                this.blackRectVisible = false;
                this.messageShowing = false;

                if (this.messageQueue != null)
                {
                    this.messageQueue.removeAllElements();
                }

                if (this.cardImages != null)
                {
                    this.cardImages.removeAllElements();
                }

                this.messageLines = null;
                LeafMenuScreen.screenMode = 1;

                if (this.displayLayer != null)
                {
                    this.currentScreen = this.displayLayer;
                    LeafMenuScreen.musicMuted = false;
                    this.displayLayer = null;
                }
                else
                {
                    this.currentScreen = new LeafMenuScreen();
                }
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 3)
            {
                this.currentScreen = new ConfirmDialog(this.nextParam);
                ConfirmDialog.pendingPlaceId = this.pendingSceneId;
                this.pendingSceneId = -1;

                // Arriving from the menu or the save screen makes the scene visible at once.
                if (this.state == 1 || this.state == 8)
                {
                    this.currentScreen.visible = true;
                    Role.needRedraw = true;
                }
            }
            else if (this.nextState == 7)
            {
                // Restores the parked screen and state. It returns before tipIndex, currentParam
                // and the final state update below, so it must set state, nextState and
                // previousState itself.
                this.currentScreen = this.savedScreen;
                this.savedScreen = null;
                this.previousState = this.state;
                this.state = this.nextState = this.savedState;
                return;
            }
            else if (this.nextState == 8)
            {
                // Builds the slot data; the current screen stays in place behind the save screen.
                initSaveSlots();
                this.saveMode = this.nextParam;
            }
            else if (this.nextState == 2)
            {
                this.currentScreen = new Chapter();
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 9)
            {
                // States 9 and 10 get no onEnter call here.
                this.currentScreen = new StoryScreen(this.nextParam);
            }
            else if (this.nextState == 10)
            {
                this.currentScreen = new CardAlbumScreen();
            }
            else if (this.nextState == 0)
            {
                this.currentScreen = new SplashScreen();
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 13)
            {
                this.currentScreen = new FactionSelectScreen();
                this.currentScreen.onEnter();
            }
            else if (this.nextState == 14)
            {
                menuScreen.setMessageKind(this.nextParam);
            }
        }

        // A new random tip row is chosen on each state change.
        tipIndex = GraphicsUtil.randomInRange(0, scriptTable.length);

        this.currentParam = this.nextParam;
        this.previousState = this.state;
        this.state = this.nextState;
    }

    /**
     * Exits and drops a parked screen so it can no longer be restored by state 7.
     */
    public final void destroyScreenAndClear()
    {
        if (savedScreen != null)
        {
            savedScreen.onExit();
            savedScreen = null;
        }
    }

    /**
     * Requests a return to the parked screen. Leaving a battle or mini game also starts the
     * transition effect, and run() applies state 7 once that finishes.
     */
    public final void requestBack()
    {
        switch (this.state)
        {
            case 5:
            case 6:
                this.transition.setMode(1);
                break;
        }
        this.nextState = 7;
    }

    /**
     * Only records the request; run() performs it when the transition has finished. Leaving states
     * 2, 3, 5 or 6 starts the transition effect, except toward 1, 8, 9, 12 or 14, when ready is
     * false, or when state and parameter are unchanged. From state 3 with param 4, changeState(3,
     * 4, ...) starts no effect, while changeState(3, 5, ...) does.
     */
    public final void changeState(int newState, int param, boolean reload)
    {
        this.needsReload = reload;
        this.nextState = newState;
        this.nextParam = param;

        switch (this.state)
        {
            case 2:
            case 3:
            case 5:
            case 6:
                if (this.nextState != 8 && this.nextState != 9)
                {
                    if ((this.nextParam != this.currentParam || this.state != this.nextState) && this.nextState != 1 && this.nextState != 12 && this.ready && this.nextState != 14)
                    {
                        this.transition.setMode(1);
                    }
                }
                break;
        }
    }

    /**
     * Shows a message, or queues it behind the one on screen. Nothing happens while transition
     * mode 1 is running. A pendingCardImage is queued first, even when the text is queued too,
     * keeping images and their messages in the same order.
     */
    public final void showMessage(String message)
    {
        if (this.transition.mode == 1)
        {
            return;
        }

        if (this.pendingCardImage != null)
        {
            if (this.cardImages == null)
            {
                this.cardImages = new Vector();
            }
            this.cardImages.addElement(this.pendingCardImage);
            this.pendingCardImage = null;
        }

        if (this.messageShowing)
        {
            if (this.messageQueue == null)
            {
                this.messageQueue = new Vector();
            }
            this.messageQueue.addElement(message);
            return;
        }

        this.messageLines = null;
        // The text is wrapped at '|' to 210 pixels. messagePending is cleared here, so callers
        // that want the script resumed must set it after this call.
        this.messageLines = GraphicsUtil.splitTextByWidth(message, '|', 210);
        this.messageShowing = true;
        this.messagePending = false;

        if (message.startsWith("\u83b7\u5f97\u5361\u7247"))
        {
            this.messageIsCard = true;
        }
        else
        {
            this.messageIsCard = false;
        }

        Role.needRedraw = true;
    }

    /**
     * Leaves keys unchanged in mini game type 0. Otherwise number keys are turned into the codes
     * the handlers use: 2 (code 50) becomes -1, 4 becomes -3, 5 becomes -5, 6 becomes -4 and 8
     * becomes -2.
     */
    private int mapKeyCode(int keyCode)
    {
        if (this.state == 6 && MiniGameScene.gameType == 0)
        {
            return keyCode;
        }

        // number pad keys act as directions and fire
        switch (keyCode)
        {
            case 50:
                return -1;
            case 52:
                return -3;
            case 53:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                return keyCode;
        }
    }

    /**
     * Routes a key press to the first handler that owns it. The pause screen takes only -7. Keys
     * are dropped during a transition. The menu state, an open message, the confirm menu and the
     * save screen come next, then the info box, the choice box and speech text; only then does the
     * current screen get the key.
     */
    public final void keyPressed(int keyCode)
    {
        // Leaving the pause screen restores both the state and the pending nextState saved by
        // resumeGame. Music is resumed only if the canvas has been shown again.
        if (this.state == 11)
        {
            if (keyCode == -7)
            {
                if (foreground)
                {
                    saveManager.resume();
                    foreground = false;
                }
                this.state = this.pausedState;
                this.nextState = this.stateBeforeOverlay;
                Role.needRedraw = true;
            }
            return;
        }

        if (!this.transition.finished || this.transition.mode == 1)
        {
            return;
        }

        keyCode = mapKeyCode(keyCode);

        if (this.state == 14)
        {
            this.menuScreen.onKey(keyCode);
            return;
        }

        if (this.messageShowing)
        {
            // Showing the next queued message also drops the card image of the message being
            // dismissed. messagePending is carried over, so the script resumes only after the last
            // message.
            if (this.messageQueue != null && this.messageQueue.size() > 0)
            {
                String nextMsg = (String)this.messageQueue.elementAt(0);
                this.messageQueue.removeElementAt(0);
                if (this.messageIsCard)
                {
                    this.cardImages.removeElementAt(0);
                    this.messageIsCard = false;
                }
                this.messageShowing = false;
                boolean wasPending = this.messagePending;
                showMessage(nextMsg);
                this.messagePending = wasPending;
            }
            else
            {
                this.messageShowing = false;
                if (this.messageIsCard)
                {
                    this.cardImages.removeAllElements();
                }
                this.messageLines = null;
                // The script resumes only if the message was opened by a script command that set
                // messagePending.
                if (this.messagePending && this.pendingScript != null)
                {
                    this.pendingScript.state = 0;
                }
                this.pendingCardImage = null;
                Role.needRedraw = true;
            }
            return;
        }

        if (this.menuShowing)
        {
            handleMenuKey(keyCode);
            return;
        }

        switch (this.state)
        {
            case 8:
                handleSaveKey(keyCode);
                return;

            case 11:
                if (keyCode == -7)
                {
                    if (foreground)
                    {
                        saveManager.resume();
                        this.foreground = false;
                    }
                    this.state = this.pausedState;
                    this.nextState = this.stateBeforeOverlay;
                    Role.needRedraw = true;
                }
                return;
        }

        if (dialogVisible)
        {
            handleSlideKey(keyCode);
        }
        else if (this.showingDialog)
        {
            handleDialogKey(keyCode);
        }
        else if (this.textScrolling)
        {
            advanceScroll();
        }
        else if (this.currentScreen != null)
        {
            this.currentScreen.onKeyDown(keyCode);
        }
    }

    /**
     * Releases go to the current screen even while an overlay has the key presses.
     */
    public final void keyReleased(int keyCode)
    {
        if (this.currentScreen != null)
        {
            this.currentScreen.onKeyUp(keyCode);
        }
    }

    /**
     * MIDP calls this when the canvas becomes visible; foreground is set first so leaving the
     * pause screen can resume music.
     */
    public final void showNotify()
    {
        foreground = true;
        resumeGame();
    }

    public final void hideNotify()
    {
        foreground = false;
        pauseGame();
    }

    /**
     * Frame loop. It applies a pending state change once the transition has finished, loads a
     * requested script, and steps the running script unless speech text is showing. It then
     * updates the active screen and paints synchronously, since serviceRepaints blocks until the
     * repaint is done. The save and pause states skip the update, and the menu state advances the
     * SmsPanel instead.
     */
    public final void run()
    {
        while (!this.stopped)
        {
            frameCounter++;
            if (frameCounter >= 100000)
            {
                frameCounter = 0;
            }
            lastFrameTime = System.currentTimeMillis();

            if (this.transition.finished && (this.state != this.nextState || this.nextParam != this.currentParam))
            {
                updateStateTransition();
            }

            if (pendingLoad != null)
            {
                loadScript(pendingLoad, scriptFlag);
                pendingLoad = null;
            }

            if (this.pendingScript != null && !this.textScrolling)
            {
                updateScript();
            }

            switch (this.state)
            {
                case 8:
                case 11:
                    break;
                case 14:
                    this.menuScreen.advanceAfterSend();
                    break;
                default:
                    if (this.currentScreen != null)
                    {
                        this.currentScreen.update();
                    }
                    break;
            }

            repaint();
            serviceRepaints();

            try
            {
                // keep roughly 80 ms per frame
                lastFrameTime = System.currentTimeMillis() - lastFrameTime;
                if (lastFrameTime < 80L)
                {
                    lastFrameTime = 80L - lastFrameTime;
                    Thread.sleep(lastFrameTime);
                }
                // While hidden, the loop waits here without updating or painting.
                while (hidden)
                {
                    Thread.sleep(80L);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached only after stopped is set; it asks the midlet to shut down.
        destroy();
    }

    /**
     * Mode 0 pushes the new script on top of the running one, which resumes when it ends. Any
     * other mode replaces pendingScript without releasing or linking the old script.
     */
    private void loadScript(String filename, int mode)
    {
        Script newScript = new Script(filename);
        if (mode == 0)
        {
            setScript(newScript);
        }
        else
        {
            this.pendingScript = newScript;
        }
    }

    public final void runScript(SaveFile block)
    {
        setScript(new Script(block));
    }

    private void setScript(Script script)
    {
        // the running script is suspended until the new one finishes
        Script previous = this.pendingScript;
        this.pendingScript = script;
        if (previous != null)
        {
            previous.state = 2;
            this.pendingScript.parent = previous;
        }
        this.pendingScript.state = 0;
    }

    /**
     * Steps the running script until it reaches state 3 (finished). Then it releases the script
     * and resumes its parent, if any. The script file name must contain ".s". When a scene is
     * current, the finished script is not a scene script and the scene is on screen 2, the scene
     * goes back to screen 1.
     */
    private void updateScript()
    {
        if (this.pendingScript.state != 3)
        {
            this.pendingScript.run();
            return;
        }

        String fileName = this.pendingScript.script.questId;
        int extIdx = fileName.indexOf(".s");
        String scriptName = fileName.substring(0, extIdx);
        if (this.state == 3 && this.currentScreen != null && !GraphicsUtil.isSceneScript(scriptName))
        {
            ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
            if (dialog.screen == 2)
            {
                dialog.screen = 1;
                Role.needRedraw = true;
            }
        }

        this.pendingScript.release();
        if (this.pendingScript.parent != null)
        {
            this.pendingScript = this.pendingScript.parent;
            this.pendingScript.parent = null;
            this.pendingScript.state = 0;
            return;
        }
        this.pendingScript = null;
    }

    // "#n" switches the text colour to colors[n] until the next '#'
    private String parseHighlights(String text)
    {
        this.highlightRanges = (int[][])null;
        StringBuffer defaultBuffer = new StringBuffer(text);
        Vector ranges = new Vector();

        for (int hashIdx = text.indexOf("#"); hashIdx >= 0 && hashIdx < defaultBuffer.length();)
        {
            defaultBuffer.deleteCharAt(hashIdx);
            int colorIdx = defaultBuffer.charAt(hashIdx) - 48;
            defaultBuffer.deleteCharAt(hashIdx);
            int endHash = defaultBuffer.toString().indexOf("#", hashIdx);
            if (endHash == -1)
            {
                endHash = defaultBuffer.length();
            }
            if (colorIdx > 0)
            {
                int[] range = new int[3];
                range[0] = colors[colorIdx];
                range[1] = hashIdx;
                range[2] = endHash;
                ranges.addElement(range);
            }
            hashIdx = endHash;
        }

        if (ranges.size() > 0)
        {
            this.highlightRanges = new int[ranges.size()][];
            for (int i = 0; i < ranges.size(); i++)
            {
                this.highlightRanges[i] = (int[])ranges.elementAt(i);
            }
        }

        return defaultBuffer.toString();
    }

    /**
     * Starts paged speech for a script say command: two lines per page, wrapped to the screen
     * width minus the player's portrait width, so the player's portrait must be loaded. A positive
     * actorId loads that character's head and speaks as its index in npcs, 0 uses the centred
     * narrator style 1000, and a negative id means the player. The running script is suspended
     * until advanceScroll reaches the last page.
     */
    public final void showScrollText(int actorId, String text) throws Exception
    {
        this.scrollLines = null;

        this.linesPerPage = 2;
        int availWidth = 240 - this.player.portrait.getWidth();

        String parsedText = parseHighlights(text);
        this.charOffset = 0;
        this.lineIndex = 0;

        if (actorId > 0)
        {
            Role actor = findOrCreateNpc(actorId);
            if (actor != null)
            {
                actor.loadHeadImage();
            }
            // If several entries share the roleId, the last one wins.
            for (int i = 0; i < this.npcs.length; i++)
            {
                if (this.npcs[i].roleId == actorId)
                {
                    this.scrollStyle = i;
                }
            }
            this.scrollLines = GraphicsUtil.splitTextByWidth(parsedText, '|', availWidth);
        }
        else if (actorId == 0)
        {
            this.scrollStyle = 1000;
            this.scrollLines = GraphicsUtil.splitTextByWidth(parsedText, '|', availWidth);
        }
        else
        {
            this.scrollStyle = -1;
            this.scrollLines = GraphicsUtil.splitTextByWidth(parsedText, '|', availWidth);
        }

        this.scrollIndex = 0;
        this.charsPerPage = countChars(this.scrollLines, 0, this.linesPerPage);
        this.charsShown = 0;

        if (this.pendingScript != null)
        {
            this.pendingScript.state = 2;
        }

        this.textScrolling = true;
        Role.needRedraw = true;
    }

    /**
     * Linear search by quest id; returns null if the list was never created or has no match.
     */
    private static Quest findQuest(int questId)
    {
        Quest quest = null;
        if (quests != null)
        {
            for (int i = 0; i < quests.size(); i++)
            {
                quest = (Quest)quests.elementAt(i);
                if (quest.id == questId)
                {
                    return quest;
                }
            }
        }
        return null;
    }

    /**
     * Runs one named script command, reading its arguments from the script in order. Query
     * commands store their answer with setResult, in slot 1 or, for yes/no checks, slot 3.
     * Commands that open an overlay or change screen set the script's state to 2. It stays
     * suspended until the overlay is dismissed, its animation ends, or the new screen hands
     * control back. An unknown name does nothing.
     */
    public final void handleScriptCommand(String cmd, Script script) throws Exception
    {
        if (cmd.equals("addExperience"))
        {
            int addition = script.readInt();
            this.player.expPoints += addition;
        }
        else if (cmd.equals("addPoint"))
        {
            int statIdx = script.readInt();

            // Kinds 0 and 3 do nothing when a stored record already reads 1. Kinds 0 to 3 open the
            // menu state with kind + 1, keeping the current screen parked. The script is suspended
            // and handed to the menu as its sendTask.
            if (statIdx == 0)
            {
                if (SmsPanel.readRecord("zhengban") == 1)
                {
                    return;
                }
            }
            else if (statIdx == 3)
            {
                if (SmsPanel.readRecord("Exp") == 1)
                {
                    return;
                }
            }

            switch (statIdx)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                    changeState(14, statIdx + 1, true);
                    break;
            }
            Role.needRedraw = true;

            script.state = 2;
            this.menuScreen.sendTask = script;
        }
        else if (cmd.equals("drawBlackRect"))
        {
            // Bars open to 40 pixels; paint resumes the script once they are fully open.
            this.blackRectHeight = 40;
            if (this.pendingScript != null)
            {
                this.pendingScript.state = 2;
            }
            Role.needRedraw = true;
            this.blackRectVisible = true;
            this.blackRectOpening = true;
            this.blackRectPending = true;
            this.blackRectStep = 0;
        }
        else if (cmd.equals("cleanBlackRect"))
        {
            // Closing counts from step 0, from full height down to 0, after which paint hides the
            // bars and resumes the script.
            this.blackRectOpening = false;
            this.blackRectPending = true;
            this.blackRectStep = 0;
            if (this.pendingScript != null)
            {
                this.pendingScript.state = 2;
            }
        }
        else if (cmd.equals("showNpc"))
        {
            // Id -1 shows the player; any other id is looked up or created.
            int npcId = script.readInt();
            if (npcId == -1)
            {
                this.npcTalker = this.player;
            }
            else
            {
                this.npcTalker = findOrCreateNpc(npcId);
            }
            this.npcTalker.loadHeadImage();
            // The text box fills the width beside the portrait minus 10 pixels, and is 25 pixels
            // shorter than the portrait.
            this.infoWidth = 240 - this.npcTalker.portrait.getWidth() - 10;
            this.infoHeight = this.npcTalker.portrait.getHeight() - 25;

            String name = this.npcTalker.name;
            String roleDesc = Role.findRoleDescription(npcId);

            // The text is the name in brackets, then the role description, wrapped at '|' to 10
            // pixels less than the box width.
            this.dialogTextLines = GraphicsUtil.splitTextByWidth(new StringBuffer().append("\u3010").append(name).append("\u3011|").append(roleDesc).toString(), '|', this.infoWidth - 10);

            this.linesVisible = (this.infoHeight - 10) / TextMetrics.metrics.getHeight();
            // translucent background for the info box
            this.dialogPixels = new int[this.infoWidth * this.infoHeight];
            // Every pixel gets the same constant ARGB value; createRGBImage is called with alpha
            // processing on, so the box can be translucent.
            for (int i = 0; i < this.dialogPixels.length; i++)
            {
                this.dialogPixels[i] = -2140641176;
            }
            this.dialogBoxImage = Image.createRGBImage(this.dialogPixels, this.infoWidth, this.infoHeight, true);

            this.scrollStep = 0;
            this.infoScroll = 0;

            dialogVisible = true;
            if (this.pendingScript != null)
            {
                this.pendingScript.state = 2;
            }
            Role.needRedraw = true;
        }
        else if (cmd.equals("loadScript"))
        {
            String scriptName = script.readString();
            int slashIdx = scriptName.indexOf("/");
            // A leading slash is stripped, and scriptFlag is forced to 0 so the loaded script runs
            // on top of this one.
            if (slashIdx == 0)
            {
                scriptName = scriptName.substring(slashIdx + 1);
            }
            scriptFlag = 0;
            loadScript(scriptName, scriptFlag);
        }
        else if (cmd.equals("showSlect"))
        {
            String input = script.readString();
            showDialog(input);
        }
        else if (cmd.equals("getSlect"))
        {
            // The value is the option index counted from 0, as left by handleDialogKey.
            script.setResult(1, new Integer(this.dialogSelection));
        }
        else if (cmd.equals("say"))
        {
            int speakerId = script.readInt();
            // The second argument is read and ignored.
            script.readInt();
            showScrollText(speakerId, script.readString());
        }
        else if (cmd.equals("isHasQuest"))
        {
            int questId = script.readInt();
            Quest quest = findQuest(questId);
            if (quest == null)
            {
                script.setResult(3, new Integer(0));
            }
            else
            {
                script.setResult(3, new Integer(1));
            }
        }
        else if (cmd.equals("getQuestSence"))
        {
            int questId = script.readInt();
            // The second argument is read and ignored; a missing quest gives -1.
            script.readInt();

            Quest quest = findQuest(questId);
            if (quest != null)
            {
                script.setResult(1, new Integer(quest.randomTarget));
            }
            else
            {
                script.setResult(1, new Integer(-1));
            }
        }
        else if (cmd.equals("getQuestResult"))
        {
            int questId = script.readInt();
            Quest quest = findQuest(questId);
            if (quest != null)
            {
                script.setResult(1, new Integer(quest.status));
            }
            else
            {
                script.setResult(1, new Integer(-1));
            }
        }
        else if (cmd.equals("getQuestChar"))
        {
            int questId = script.readInt();
            int questSlot = script.readInt();
            Quest quest = findQuest(questId);
            if (quest != null)
            {
                // questSlot counts from 1, and targetIds hold indices into npcs, not role ids; the
                // role id is returned.
                int npcIdx = quest.targetIds[questSlot - 1];
                int npcId = npcs[npcIdx].roleId;
                script.setResult(1, new Integer(npcId));
            }
            else
            {
                script.setResult(1, new Integer(-1));
            }
        }
        else if (cmd.equals("fight"))
        {
            BattleScene.battleMode = script.readInt();
            int retryParam = script.readInt();
            int enemyNpcId = script.readInt();

            // Modes 2, 3 and 5 pit the player alone against one character. Other modes use the
            // given character, or, when the id is not positive, every collected fightTarget,
            // against the whole team.
            switch (BattleScene.battleMode)
            {
                case 2:
                case 3:
                case 5:
                    BattleScene.addTroop(this.player);
                    BattleScene.addGeneral(findOrCreateNpc(enemyNpcId));
                    break;
                default:
                    if (enemyNpcId > 0)
                    {
                        BattleScene.addGeneral(findOrCreateNpc(enemyNpcId));
                    }
                    else
                    {
                        for (int i = 0; i < this.fightTargets.length; i++)
                        {
                            BattleScene.addGeneral(this.fightTargets[i]);
                        }
                    }
                    if (this.team != null)
                    {
                        for (int i = 0; i < this.team.length; i++)
                        {
                            BattleScene.addTroop(this.team[i]);
                        }
                    }
                    break;
            }

            if (retryParam == 0)
            {
                BattleScene.canRetry = true;
            }
            else
            {
                BattleScene.canRetry = false;
            }

            this.pendingScript.state = 2;
            // Moving to state 5 with needsReload keeps the current screen parked, so requestBack
            // can return to it after the battle.
            changeState(5, 0, true);
        }
        else if (cmd.equals("getFightResult"))
        {
            script.setResult(1, new Integer(BattleScene.outcome));
        }
        else if (cmd.equals("getChar"))
        {
            script.setResult(1, new Integer(City.selectedId));
        }
        else if (cmd.equals("changeNpcAtt"))
        {
            int targetKind = script.readInt();
            String attrName = script.readString();
            int attrValue = script.readInt();
            setAttribute(attrName, targetKind, attrValue, 0);
        }
        else if (cmd.equals("setNpcAtt"))
        {
            int targetKind = script.readInt();
            String attrName = script.readString();
            int attrValue = script.readInt();
            setAttribute(attrName, targetKind, attrValue, 1);
        }
        else if (cmd.equals("getNpcAtt"))
        {
            int targetKind = script.readInt();
            String attrName = script.readString();
            getAttribute(attrName, targetKind, script);
        }
        else if (cmd.equals("showEffect"))
        {
            int effectType = script.readInt();
            this.transition.setMode(effectType);

            LoadingScreen.completed = true;
        }
        else if (cmd.equals("gotoSence"))
        {
            int sceneTarget = script.readInt();
            this.pendingSceneId = script.readInt();

            ConfirmDialog.runEntryScript = false;
            // When the target is the scene already open, the place is entered in the same scene
            // object, with no screen change, and the script is not suspended.
            if (sceneTarget == currentSceneId && this.state == 3)
            {
                if (this.state == 3)
                {
                    ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                    ConfirmDialog.pendingPlaceId = this.pendingSceneId;
                    dialog.enterPendingPlace();
                    this.pendingSceneId = -1;
                }
                return;
            }
            // If a transition is already running, ready is cleared before changeState so it does
            // not start another one.
            if (this.transition.mode == 1)
            {
                this.ready = false;
            }
            changeState(3, sceneTarget, false);
            script.state = 2;
        }
        else if (cmd.equals("getSence"))
        {
            script.setResult(1, new Integer(currentSceneId));
        }
        else if (cmd.equals("gotoSmallGame"))
        {
            int gameId = script.readInt();
            // The mini game is opened with needsReload, so the current screen is parked for the
            // return.
            changeState(6, gameId, true);
            script.state = 2;
        }
        else if (cmd.equals("getSmallResult"))
        {
            script.setResult(1, new Integer(MiniGameScene.resultValue));
        }
        else if (cmd.equals("random"))
        {
            int min = script.readInt();
            int max = script.readInt();
            int rnd = GraphicsUtil.randomInRange(min, max);
            script.setResult(1, new Integer(rnd));
        }
        else if (cmd.equals("setRelative"))
        {
            int npcId = script.readInt();
            int relativeType = script.readInt();
            Role npc = findOrCreateNpc(npcId);
            if (npc != null)
            {
                npc.setActionMode(relativeType);
            }
        }
        else if (cmd.equals("getRelative"))
        {
            int npcId = script.readInt();
            Role npc = findOrCreateNpc(npcId);
            script.setResult(1, new Integer(npc.actionMode));
        }
        else if (cmd.equals("getRandomItem"))
        {
            // The item is added even when the message is skipped during a transition.
            GoodsItem item = MiniGameScene.pickRareItem();
            item.loadImage();
            InventoryPanel.addItem(item);
            if (this.transition.mode == 1)
            {
                return;
            }
            showMessage(new StringBuffer().append("\u83b7\u5f97").append(item.name).toString());
            script.state = 2;
            this.messagePending = true;
        }
        else if (cmd.equals("checkTeamNpc"))
        {
            int npcId = script.readInt();
            if (!isUnlocked(npcId))
            {
                script.setResult(3, new Integer(0));
            }
            else
            {
                script.setResult(3, new Integer(1));
            }
        }
        else if (cmd.equals("addTeam"))
        {
            int npcId = script.readInt();
            Role npc = findOrCreateNpc(npcId);
            if (npc != null && !isUnlocked(npcId))
            {
                // Needs team to be non-null. With fewer than three members the character joins;
                // otherwise a "team full" message is shown. The script waits for either message.
                if (this.team.length < 3)
                {
                    addTeamMember(npc);
                    showMessage(new StringBuffer().append(npc.name).append("\u52a0\u5165\u4e86\u961f\u4f0d").toString());
                }
                else
                {
                    showMessage("\u961f\u4f0d\u5df2\u6ee1");
                }
                if (this.transition.mode == 1)
                {
                    return;
                }
                this.messagePending = true;
                script.state = 2;
            }
        }
        else if (cmd.equals("disBand"))
        {
            // The team is rebuilt with the player as its only member; addTeamMember sets no unlock
            // bit for a roleId of 0 or less.
            this.team = null;
            this.unlockedFlags = 0L;
            addTeamMember(this.player);
        }
        else if (cmd.equals("getWife"))
        {
            int wifeId = this.player.wifeId;
            script.setResult(1, new Integer(wifeId));
        }
        else if (cmd.equals("getCall"))
        {
            int titleId = script.readInt();
            // Sets bit titleId and stores the title through RecordSaver.
            InventoryPanel.saveVersion |= 1 << titleId;
            RecordSaver.saveCard(2, titleId);
            if (this.transition.mode == 1)
            {
                return;
            }
            showMessage(new StringBuffer().append("\u83b7\u5f97\u79f0\u53f7\uff1a").append(City.titleName(titleId)).toString());
            this.messagePending = true;
            this.pendingScript.state = 2;
        }
        else if (cmd.equals("addItem"))
        {
            addItemCommand(script);
        }
        else if (cmd.equals("ill"))
        {
            int npcId = script.readInt();
            Role npc = findOrCreateNpc(npcId);
            if (npc != null)
            {
                npc.setInjury(1);
            }
        }
        else if (!cmd.equals("showSence"))
        {
            if (cmd.equals("backSence"))
            {
                ConfirmDialog dialog = null;
                if (this.state == 3)
                {
                    dialog = (ConfirmDialog)this.currentScreen;
                    if (dialog.screen == 1 || dialog.screen == 2)
                    {
                        dialog.currentPlace.resetCursor();
                    }
                }
            }
            else if (cmd.equals("addQuest"))
            {
                int questIdx = script.readInt();
                Quest quest = null;
                for (int i = 0; i < quests.size(); i++)
                {
                    quest = (Quest)quests.elementAt(i);
                    // Only the first quest with this id that is still unstarted (status 0) is
                    // started. If it has a description and a scene is open, the scene's journal
                    // opens at this quest, and the script waits.
                    if (quest.id == questIdx && quest.status == 0)
                    {
                        quest.start();
                        if (quest.description != null)
                        {
                            if (this.state == 3)
                            {
                                ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                                dialog.previousScreen = dialog.screen;
                                dialog.screen = 12;
                                dialog.openJournal();
                                dialog.selectTask(quest);
                                dialog.journalFromScript = true;
                            }
                            script.state = 2;
                        }
                        break;
                    }
                }
            }
            else if (cmd.equals("getQuestNum"))
            {
                int count = 0;
                Quest quest = null;
                for (int i = 0; i < quests.size(); i++)
                {
                    quest = (Quest)quests.elementAt(i);
                    // Counts active quests (status 1) whose description is longer than one
                    // character.
                    if (quest.description != null && quest.description.length() > 1 && quest.status == 1)
                    {
                        count++;
                    }
                }
                script.setResult(1, new Integer(count));
            }
            else if (cmd.equals("setQuestResult"))
            {
                int questId = script.readInt();
                int result = script.readInt();
                Quest quest = findQuest(questId);
                // The quest must exist, or this throws.
                quest.status = result;
            }
            else if (cmd.equals("removeQuest"))
            {
                int questId = script.readInt();
                Quest quest = findQuest(questId);
                quest.abandon();
            }
            else if (cmd.equals("onTeam"))
            {
                int memberId = 0;
                // Exactly three ids are always read; each positive one is appended to
                // fightTargets, and the list is not cleared here.
                for (int i = 0; i < 3; i++)
                {
                    memberId = script.readInt();
                    if (memberId > 0)
                    {
                        addFightTarget(findOrCreateNpc(memberId));
                    }
                }
            }
            else if (cmd.equals("time"))
            {
                int timePart = script.readInt();
                // Same calendar formulas as formatDate; any other part value stores no result.
                switch (timePart)
                {
                    case 0:
                        script.setResult(1, new Integer(gameDay / 360 + 1));
                        break;
                    case 1:
                        script.setResult(1, new Integer(gameDay % 360 / 30 + 1));
                        break;
                    case 2:
                        script.setResult(1, new Integer(gameDay % 30 + 1));
                        break;
                }
            }
            else if (cmd.equals("loadEnd"))
            {
                int endScript = script.readInt();
                changeState(9, endScript, false);
            }
            else if (cmd.equals("getPrice"))
            {
                script.setResult(1, new Integer(InventoryPanel.lastValue));
            }
            else if (cmd.equals("addSkill"))
            {
                int npcId = script.readInt();
                int skillId = script.readInt();
                Role npc = null;
                Gesture skill = null;

                // An id of 0 or less teaches the player. The skill is skipped if already known,
                // and its data is loaded between initTable and releaseTable. Only the player gets
                // a message and a suspended script.
                if (npcId <= 0)
                {
                    if (this.player.hasSkill(skillId))
                    {
                        return;
                    }
                    Gesture.initTable();
                    skill = new Gesture(skillId);
                    skill.loadData();
                    Gesture.releaseTable();

                    this.player.addLearnedSkill(skill);
                    if (skill.image == null)
                    {
                        skill.loadImage();
                    }
                    if (this.transition.mode == 1)
                    {
                        return;
                    }
                    showMessage(new StringBuffer().append("\u83b7\u5f97\u6b66\u529f:").append(skill.name).toString());
                    this.messagePending = true;
                    script.state = 2;
                }
                else
                {
                    npc = findOrCreateNpc(npcId);
                    if (npc.hasSkill(skillId))
                    {
                        return;
                    }
                    Gesture.initTable();
                    skill = new Gesture(skillId);
                    skill.loadData();
                    Gesture.releaseTable();
                    npc.addLearnedSkill(skill);
                }
            }
            else if (cmd.equals("npcFight"))
            {
                int npcId1 = script.readInt();
                int npcId2 = script.readInt();

                // Both characters must resolve through findOrCreateNpc; the battle is mode 5 with
                // no retry, and the current screen is parked.
                BattleScene.battleMode = 5;
                BattleScene.canRetry = false;

                SkillPage npc1 = findOrCreateNpc(npcId1);
                SkillPage npc2 = findOrCreateNpc(npcId2);
                BattleScene.addTroop((Role)npc1);
                BattleScene.addGeneral(npc2);
                changeState(5, 5, true);
            }
            else if (cmd.equals("checkItem"))
            {
                int countType = script.readInt();
                int itemId = script.readInt();
                int itemCount = InventoryPanel.countItem(countType, itemId);
                script.setResult(1, new Integer(itemCount));
            }
            else if (cmd.equals("stealNpc"))
            {
                int npcId = script.readInt();
                MiniGameScene.targetRole = findOrCreateNpc(npcId);
            }
            else if (cmd.equals("addCard"))
            {
                int cardIdx = script.readInt();
                // A card already owned is skipped entirely.
                boolean hasCard = isCardOwned(cardIdx);
                if (hasCard)
                {
                    return;
                }
                RecordSaver.saveCard(0, cardIdx);
                Role npc = findOrCreateNpc(cardIdx);
                if (npc.portrait == null)
                {
                    npc.loadHeadImage();
                }
                if (this.transition.mode == 1)
                {
                    return;
                }
                // The portrait must be set before showMessage, which moves it into cardImages. The
                // message starts with the card prefix, so drawMessage shows the portrait under the
                // text.
                this.pendingCardImage = npc.portrait;
                showMessage(new StringBuffer().append("\u83b7\u5f97\u5361\u7247: ").append(npc.name).toString());
                this.messagePending = true;
                this.pendingScript.state = 2;
            }
            else if (cmd.equals("addLog"))
            {
                ConfirmDialog.logId = script.readInt();
                if (this.transition.mode == 1)
                {
                    return;
                }
                showMessage("\u65e5\u5fd7\u5df2\u66f4\u65b0");
                this.messagePending = true;
                script.state = 2;
            }
            else if (cmd.equals("clearNpc"))
            {
                // Works only in a scene. The first place whose cityType matches is emptied and its
                // layout rebuilt, with the scene's loading flag set during the rebuild.
                int sceneId = script.readInt();
                if (3 != this.state)
                {
                    return;
                }
                ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                for (int i = 0; i < dialog.places.length; i++)
                {
                    if (dialog.places[i].cityType == sceneId)
                    {
                        dialog.places[i].slotObjects = null;
                        dialog.places[i].slots.removeAllElements();
                        dialog.loading = true;
                        dialog.places[i].buildLayout();
                        dialog.loading = false;
                        return;
                    }
                }
            }
            else if (cmd.equals("addRoom"))
            {
                int npcId = script.readInt();
                int sceneId = script.readInt();
                int posX = script.readInt();
                int posY = script.readInt();
                Role npc = null;
                // Id -1 places the player. Positions come in tiles: x * 16 and y * 8 - 50, so (3,
                // 10) gives (48, 30).
                if (npcId == -1)
                {
                    npc = this.player;
                }
                else
                {
                    npc = findOrCreateNpc(npcId);
                }
                if (3 != this.state || npc == null)
                {
                    return;
                }
                ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                for (int i = 0; i < dialog.places.length; i++)
                {
                    if (dialog.places[i].cityType == sceneId)
                    {
                        dialog.places[i].slots.addElement(npc);
                        npc.posX = posX * 8 * 2;
                        npc.posY = posY * 8 - 50;
                        npc.roomId = sceneId;
                        npc.loadAnimation();
                        npc.loadHeadImage();
                        dialog.places[i].addSlot(npc);
                        if (npcId > 0)
                        {
                            // Marks the character as placed, 63 ids per word: id 70 sets bit 7 of
                            // word 1.
                            dialog.placedNpcs[npcId / 63] |= 1L << npcId % 63;
                        }
                        dialog.places[i].sortSlots();
                        return;
                    }
                }
            }
            else if (cmd.equals("npcMove") || cmd.equals("npcGo"))
            {
                int npcId = script.readInt();
                String moveCmd = script.readString();
                Role actor = null;
                if (npcId > 0)
                {
                    actor = findOrCreateNpc(npcId);
                }
                else
                {
                    actor = this.player;
                }
                if (actor == null)
                {
                    return;
                }
                actor.moveCommand = moveCmd;
                actor.parseMoveCommand();
                lastLogValue = -1;
                // npcMove suspends the script until the move finishes and records the mover's id;
                // npcGo lets the script continue.
                if (cmd.equals("npcMove"))
                {
                    script.state = 2;
                    lastLogValue = actor.roleId;
                }
            }
            else if (cmd.equals("delNpc"))
            {
                int sceneId = script.readInt();
                // Negative actor ids are raised to 0.
                int actorId = Math.max(0, script.readInt());
                if (this.state != 3)
                {
                    return;
                }
                ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                for (int i = 0; i < dialog.places.length; i++)
                {
                    if (dialog.places[i].cityType == sceneId)
                    {
                        Role actor = null;
                        for (int j = 0; j < dialog.places[i].slots.size(); j++)
                        {
                            actor = (Role)dialog.places[i].slots.elementAt(j);
                            if (actor.roleId == actorId)
                            {
                                // send the character back to its home position
                                dialog.places[i].slots.removeElementAt(j);
                                actor.posX = actor.homeX;
                                actor.posY = actor.homeY;
                                actor.roomId = actor.homeRoomId;
                                actor.cityId = actor.homeCityId;
                                if (actor.cityId > 0)
                                {
                                    actor.cityName = Chapter.m_strCityName[actor.cityId - 1];
                                }
                                if (actor.cityId != currentSceneId)
                                {
                                    actor.sprite = null;
                                }
                                dialog.places[i].removeSlot(actor);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
            else if (cmd.equals("lockSence"))
            {
                int sceneId = script.readInt();
                int lockState = script.readInt();
                // Value 0 clears bit sceneId of the lock mask and 1 sets it; other values change
                // nothing.
                switch (lockState)
                {
                    case 0:
                        ConfirmDialog.lockBits &= ~(1 << sceneId);
                        break;
                    case 1:
                        ConfirmDialog.lockBits |= 1 << sceneId;
                        break;
                }
            }
            else if (cmd.equals("playExp"))
            {
                int requestedNpcId = script.readInt();
                int faceIndex = script.readInt();
                // A negative id is raised to 0 before being handed to the scene; the script waits
                // even outside a scene.
                int faceNpcId = Math.max(0, requestedNpcId);
                if (this.state == 3)
                {
                    ConfirmDialog dialog = (ConfirmDialog)this.currentScreen;
                    dialog.faceIndex = faceIndex;
                    dialog.faceNpcId = faceNpcId;
                    dialog.faceTicks = 0;
                    dialog.faceFrame = 0;
                }
                script.state = 2;
            }
            else if (cmd.equals("copyNpc"))
            {
                int srcId = script.readInt();
                int dstId = script.readInt();
                int mode = script.readInt();
                SkillPage src = findOrCreateNpc(srcId);
                SkillPage dst = findOrCreateNpc(dstId);
                // copyFrom is called on the first id's character with the second as its argument.
                src.copyFrom(dst, mode);
            }
            else if (cmd.equals("setAct"))
            {
                int actorId = script.readInt();
                int actValue = script.readInt();
                Role actor = null;
                if (actorId <= 0)
                {
                    actor = this.player;
                }
                else
                {
                    actor = findOrCreateNpc(actorId);
                }
                // The current animation index is kept in animTimer before the frame changes, and
                // the script waits for the action.
                if (actor != null)
                {
                    actor.animTimer = actor.animIndex;
                    actor.setAnimFrame(actValue);
                    actor.actionPending = true;
                    script.state = 2;
                }
            }
        }
    }

    /**
     * Reads the stored card flags as eight little-endian bytes and tests bit cardId - 1, so card 1
     * is bit 0 of the first byte. No stored data means no card is owned; stored data shorter than
     * eight bytes makes the loop throw.
     */
    private static boolean isCardOwned(int cardId)
    {
        long flags = 0L;
        byte[] data = RecordSaver.loadCard();

        if (data == null)
        {
            return false;
        }

        for (int i = 0; i < 8; i++)
        {
            flags |= (data[i] & 255L) << i * 8;
        }

        if ((flags & 1L << cardId - 1) != 0L)
        {
            return true;
        }

        return false;
    }

    /**
     * A negative quantity removes items: a message is shown if the item is found, and the player
     * uses up that many from the slot found. Zero or more adds a newly loaded item. If addReward
     * reports fewer than requested, an "items full" message is shown instead. The script waits for
     * the message in the add case, and in the removal case only when the item was found.
     */
    private void addItemCommand(Script script) throws Exception
    {
        int category = script.readInt();
        int itemId = script.readInt();
        int quantity = script.readInt();
        GoodsItem item;

        if (quantity < 0)
        {
            int removedIdx = InventoryPanel.findItemIndex(category, itemId);
            item = InventoryPanel.getItem(removedIdx, category);
            quantity = Math.abs(quantity);
            if (item != null)
            {
                showMessage(new StringBuffer().append("\u5931\u53bb").append(item.name).append("*").append(quantity).toString());
                this.messagePending = true;
                script.state = 2;
            }
            if (removedIdx >= 0)
            {
                // Categories 2 and 3 set turnCount to 0 and 1, and every other category sets 2,
                // before the items are used.
                switch (category)
                {
                    case 2:
                        Role.turnCount = 0;
                        break;
                    case 3:
                        Role.turnCount = 1;
                        break;
                    default:
                        Role.turnCount = 2;
                        break;
                }
                this.player.useItems(removedIdx, quantity);
            }
        }
        else
        {
            GoodsItem.beginLoad(category);
            item = new GoodsItem(itemId, category);
            GoodsItem.endLoad(category);
            item.loadImage();
            int obtained = this.player.addReward(item, quantity);
            if (obtained == quantity)
            {
                showMessage(new StringBuffer().append("\u83b7\u5f97").append(item.name).toString());
            }
            else
            {
                showMessage("\u7269\u54c1\u5df2\u6ee1");
            }

            this.messagePending = true;
            script.state = 2;
        }
    }

    /**
     * An id of 0 or less means the player; any other id is looked up or created. Most attributes
     * added in mode 0 are capped at 100, and the combat skills go through getStatBonus with a
     * per-skill index. HP is capped at maxHp. Money ignores mode and target and shows a message;
     * reputation never drops below 0 and always shows a message. Some attributes can only be set.
     * onAnimate runs on the target after any attribute, including names that match nothing.
     */
    private void setAttribute(String attrName, int actorId, int value, int mode)
    {
        Role target = null;
        if (actorId <= 0)
        {
            target = this.player;
        }
        else
        {
            target = findOrCreateNpc(actorId);
        }

        // mode 0 adds to the attribute, any other mode sets it
        if (attrName.equals("\u609f\u6027"))
        {
            if (mode == 0)
            {
                target.agility = java.lang.Math.min(100, target.agility + value);
            }
            else
            {
                target.agility = value;
            }
        }
        else if (attrName.equals("\u5251\u6cd5"))
        {
            if (mode == 0)
            {
                target.swordSkill = target.getStatBonus(target.swordSkill, value, 1);
            }
            else
            {
                target.swordSkill = value;
            }
        }
        else if (attrName.equals("\u638c\u6cd5"))
        {
            if (mode == 0)
            {
                target.palmSkill = target.getStatBonus(target.palmSkill, value, 0);
            }
            else
            {
                target.palmSkill = value;
            }
        }
        else if (attrName.equals("\u8f7b\u529f"))
        {
            if (mode == 0)
            {
                target.lightnessSkill = target.getStatBonus(target.lightnessSkill, value, 6);
            }
            else
            {
                target.lightnessSkill = value;
            }
        }
        else if (attrName.equals("\u5185\u529f"))
        {
            if (mode == 0)
            {
                target.innerSkill = target.getStatBonus(target.innerSkill, value, 5);
            }
            else
            {
                target.innerSkill = value;
            }
        }
        else if (attrName.equals("\u5584\u6076"))
        {
            if (mode == 0)
            {
                target.virtue = java.lang.Math.min(100, target.virtue + value);
            }
            else
            {
                target.virtue = value;
            }
        }
        else if (attrName.equals("\u6316\u77ff"))
        {
            if (mode == 0)
            {
                target.miningSkill = java.lang.Math.min(100, target.miningSkill + value);
            }
            else
            {
                target.miningSkill = value;
            }
        }
        else if (attrName.equals("\u6697\u5668"))
        {
            if (mode == 0)
            {
                target.dartsSkill = target.getStatBonus(target.dartsSkill, value, 3);
            }
            else
            {
                target.dartsSkill = value;
            }
        }
        else if (attrName.equals("\u68cd\u6cd5"))
        {
            if (mode == 0)
            {
                target.staffSkill = target.getStatBonus(target.staffSkill, value, 2);
            }
            else
            {
                target.staffSkill = value;
            }
        }
        else if (attrName.equals("\u5077\u7a83"))
        {
            if (mode == 0)
            {
                target.stealthSkill = java.lang.Math.min(100, target.stealthSkill + value);
            }
            else
            {
                target.stealthSkill = value;
            }
        }
        else if (attrName.equals("\u996e\u9152"))
        {
            if (mode == 0)
            {
                target.drinkingSkill = java.lang.Math.min(100, target.drinkingSkill + value);
            }
            else
            {
                target.drinkingSkill = value;
            }
        }
        else if (attrName.equals("\u914d\u836f"))
        {
            if (mode == 0)
            {
                target.medicineSkill = java.lang.Math.min(100, target.medicineSkill + value);
            }
            else
            {
                target.medicineSkill = value;
            }
        }
        else if (attrName.equals("\u953b\u9020"))
        {
            if (mode == 0)
            {
                target.forgingSkill = java.lang.Math.min(100, target.forgingSkill + value);
            }
            else
            {
                target.forgingSkill = value;
            }
        }
        else if (attrName.equals("\u6253\u730e"))
        {
            if (mode == 0)
            {
                target.huntingSkill = java.lang.Math.min(100, target.huntingSkill + value);
            }
            else
            {
                target.huntingSkill = value;
            }
        }
        else if (attrName.equals("\u91d1\u94b1"))
        {
            InventoryPanel.addMoney(value);
            if (value > 0)
            {
                showMessage(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(value).toString());
            }
            else
            {
                showMessage(new StringBuffer().append("\u5931\u53bb\u91d1\u94b1").append(java.lang.Math.abs(value)).toString());
            }

            if (this.pendingScript != null)
            {
                this.pendingScript.state = 2;
            }
            this.messagePending = true;
        }
        else if (attrName.equals("\u53cb\u597d\u5ea6"))
        {
            if (mode == 0)
            {
                target.friendship = java.lang.Math.min(100, target.friendship + value);
            }
            else
            {
                target.friendship = value;
            }
        }
        else if (attrName.equals("\u58f0\u671b"))
        {
            if (mode == 0)
            {
                target.reputation += value;
            }
            else
            {
                target.reputation = value;
            }

            target.reputation = java.lang.Math.max(0, target.reputation);
            if (value >= 0)
            {
                showMessage(new StringBuffer().append("\u83b7\u5f97\u58f0\u671b").append(value).toString());
            }
            else
            {
                showMessage(new StringBuffer().append("\u5931\u53bb\u58f0\u671b").append(java.lang.Math.abs(value)).toString());
            }
            this.messagePending = true;

            if (this.pendingScript != null)
            {
                this.pendingScript.state = 2;
            }
        }
        else if (attrName.equals("\u4e49\u6c14"))
        {
            if (mode == 0)
            {
                target.righteousness += value;
            }
            else
            {
                target.righteousness = value;
            }
        }
        else if (attrName.equals("HP"))
        {
            if (mode == 0)
            {
                target.hp = java.lang.Math.min(target.maxHp, target.hp + value);
            }
            else
            {
                target.hp = value;
            }
        }
        else if (attrName.equals("\u6027\u522b"))
        {
            target.gender = value;
        }
        else if (attrName.equals("\u95e8\u6d3e"))
        {
            target.sect = value;
        }
        else if (attrName.equals("\u804c\u52a1"))
        {
            target.post = value;
        }
        else if (attrName.equals("\u5934\u50cf"))
        {
            // The old portrait is released before headId changes, then the new head image is
            // loaded; a failure is only printed.
            try
            {
                GraphicsUtil.release(target.portrait);
                target.portrait = null;
                target.headId = value;
                target.loadHeadImage();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (attrName.equals("\u4e3b\u653b\u6b66\u827a"))
        {
            target.setElement(value);
        }

        target.onAnimate();
    }

    /**
     * Writes the named attribute into result slot 1 for the player (id 0 or less) or a character.
     * The combat skills return the eff fields, not the base values setAttribute writes. Money
     * comes from the shared inventory. An unmatched name stores nothing.
     */
    private void getAttribute(String attrName, int actorId, Script script)
    {
        Role target = null;
        if (actorId <= 0)
        {
            target = this.player;
        }
        else
        {
            target = findOrCreateNpc(actorId);
        }

        if (attrName.equals("\u609f\u6027"))
        {
            script.setResult(1, new Integer(target.agility));
        }
        else if (attrName.equals("\u5251\u6cd5"))
        {
            script.setResult(1, new Integer(target.effSword));
        }
        else if (attrName.equals("\u638c\u6cd5"))
        {
            script.setResult(1, new Integer(target.effPalm));
        }
        else if (attrName.equals("\u8f7b\u529f"))
        {
            script.setResult(1, new Integer(target.effLightness));
        }
        else if (attrName.equals("\u5185\u529f"))
        {
            script.setResult(1, new Integer(target.effInner));
        }
        else if (attrName.equals("\u5584\u6076"))
        {
            script.setResult(1, new Integer(target.virtue));
        }
        else if (attrName.equals("\u6316\u77ff"))
        {
            script.setResult(1, new Integer(target.miningSkill));
        }
        else if (attrName.equals("\u6697\u5668"))
        {
            script.setResult(1, new Integer(target.effDarts));
        }
        else if (attrName.equals("\u68cd\u6cd5"))
        {
            script.setResult(1, new Integer(target.effStaff));
        }
        else if (attrName.equals("\u5077\u7a83"))
        {
            script.setResult(1, new Integer(target.stealthSkill));
        }
        else if (attrName.equals("\u996e\u9152"))
        {
            script.setResult(1, new Integer(target.drinkingSkill));
        }
        else if (attrName.equals("\u914d\u836f"))
        {
            script.setResult(1, new Integer(target.medicineSkill));
        }
        else if (attrName.equals("\u953b\u9020"))
        {
            script.setResult(1, new Integer(target.forgingSkill));
        }
        else if (attrName.equals("\u6253\u730e"))
        {
            script.setResult(1, new Integer(target.huntingSkill));
        }
        else if (attrName.equals("\u91d1\u94b1"))
        {
            script.setResult(1, new Integer(InventoryPanel.money));
        }
        else if (attrName.equals("\u53cb\u597d\u5ea6"))
        {
            script.setResult(1, new Integer(target.friendship));
        }
        else if (attrName.equals("\u58f0\u671b"))
        {
            script.setResult(1, new Integer(target.reputation));
        }
        else if (attrName.equals("\u4e49\u6c14"))
        {
            script.setResult(1, new Integer(target.righteousness));
        }
        else if (attrName.equals("HP"))
        {
            script.setResult(1, new Integer(target.hp));
        }
        else if (attrName.equals("\u6027\u522b"))
        {
            script.setResult(1, new Integer(target.gender));
        }
        else if (attrName.equals("\u95e8\u6d3e"))
        {
            script.setResult(1, new Integer(target.sect));
        }
        else if (attrName.equals("\u804c\u52a1"))
        {
            script.setResult(1, new Integer(target.post));
        }
        else if (attrName.equals("\u4e3b\u653b\u6b66\u827a"))
        {
            script.setResult(1, new Integer(target.elementIndex));
        }
        else if (attrName.equals("\u6b66\u529f"))
        {
            // The skill bit set is truncated to int, so only its low 32 bits are returned.
            script.setResult(1, new Integer((int)target.skillBits));
        }
    }

    /**
     * Appends a member to the team array, growing it by one. For a roleId above 0 it also sets the
     * unlock bit and swaps the member into the first of npcs[0..2] not held by a team member.
     * Example: if npcs[0] is a member and npcs[1] is not, a new member at index 10 trades places
     * with index 1. The bit is set before the search, so the new member never swaps with itself.
     */
    public final void addTeamMember(Role npc)
    {
        if (this.team == null)
        {
            this.team = new Role[1];
            this.team[0] = npc;
        }
        else
        {
            Role[] oldArr = this.team;
            this.team = new Role[oldArr.length + 1];
            System.arraycopy(oldArr, 0, this.team, 0, oldArr.length);
            this.team[oldArr.length] = npc;
        }

        if (npc.roleId <= 0)
        {
            return;
        }

        this.unlockedFlags |= 1L << npc.roleId - 1;

        SkillPage tmpNpc = null;
        try
        {
            // move the new member into the first slots not held by a team member
            for (int i = 0; i < this.npcs.length; i++)
            {
                if (this.npcs[i].roleId == npc.roleId)
                {
                    for (int j = 0; j < 3; j++)
                    {
                        if (!isUnlocked(this.npcs[j].roleId))
                        {
                            tmpNpc = this.npcs[j];
                            this.npcs[j] = (SkillPage)npc;
                            this.npcs[i] = tmpNpc;
                            return;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Grows fightTargets by one slot per call; it is never emptied here.
     */
    private void addFightTarget(SkillPage npc)
    {
        if (this.fightTargets == null)
        {
            this.fightTargets = new SkillPage[1];
            this.fightTargets[0] = npc;
        }
        else
        {
            SkillPage[] oldArr = this.fightTargets;
            this.fightTargets = new SkillPage[oldArr.length + 1];
            System.arraycopy(oldArr, 0, this.fightTargets, 0, oldArr.length);
            this.fightTargets[oldArr.length] = npc;
        }
    }

    /**
     * Called once, when run() leaves its loop after stopped is set.
     */
    private void destroy()
    {
        this.midlet.destroyApp(false);
    }
}
