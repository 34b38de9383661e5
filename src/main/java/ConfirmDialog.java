/*
 * Drives the city game state. It loads a city's places and NPCs over several progress steps, draws
 * whichever sub-screen the screen field selects, and routes key presses and ticks to the matching
 * handler. onLoad does one step per call and finishes once progress passes 10. After that, onDraw,
 * onUpdate and handleKeyDown all work off shared state such as screen, previousScreen, placeIndex
 * and currentPlace. Sub-screens such as the shop, rest, team editor, character list, journal,
 * settings and treasury are entered by changing screen, usually after saving the old value so the
 * back key can return. Many images and scripts are static and are loaded only while null;
 * releaseResources and onExit free them.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends GameState, whose progress and state fields drive loading: state becomes 1 when onLoad
 * finishes and 0 after releaseResources.
 */
public final class ConfirmDialog extends GameState {
    /**
     * Static, so the treasury page survives a change of instance. 0 shows the item list with
     * descriptions and 1 shows the skill picker; keyTreasury returns it to 0 when leaving page 1.
     */
    public static int treasuryPage;
    /**
     * Index into both treasuryItems and treasuryDescriptions. Up and down wrap it within the two
     * entries, and the select key treats 0 as the skill picker and 1 as the record check.
     */
    public int treasuryIndex;
    /**
     * Row of purchasableSkills under the cursor on treasury page 1. It wraps at both ends and
     * decides which skill's text is drawn below the list.
     */
    public int skillCursor;
    /**
     * Parallel to treasuryDescriptions; paintTreasury draws these rows and keyTreasury wraps
     * treasuryIndex by this array's length.
     */
    public String[] treasuryItems = {"\u6b66\u529f\u79d8\u7c4d", "\u591a\u500d\u6218\u6597\u7ecf\u9a8c"};
    /**
     * Each entry is wrapped to 220 pixels into descriptionLines, with '|' passed as the break
     * character, whenever the treasury opens or treasuryIndex changes.
     */
    public String[] treasuryDescriptions = {"\u53ef\u6311\u9009\u4e09\u5957\u76d6\u4e16\u795e\u529f\uff0c\u8ba9\u4f60\u72ec\u6b65\u6b66\u6797\u66f4\u52a0\u8f7b\u677e\uff0c\u53ea\u97002\u5143\u3002\u5e76\u8d60\u9001\u73b0\u91d1\u4e07\u4e24\uff0c\u836f\u54c1\u4e09\u5341\u4ef6\uff0c\u4ee5\u53ca\u5bc2\u5bde\u81f3\u5c0a\u5957\u88c5\uff0c\u542b\u5251\u3001\u68cd\u3001\u62f3\u3001\u9556\u3001\u7532,\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u65f6\u9700\u91cd\u65b0\u8d2d\u4e70\u3002",
            "\u6b66\u529f\u7ecf\u9a8c\u591a\u500d\u6210\u957f\uff0c\u8ba9\u4f60\u7ec3\u529f\u66f4\u8f7b\u677e\uff0c\u53ea\u97002\u5143\u3002"};
    public String[] descriptionLines;
    public static int[] placeIds = {25, 26, 27, 28, 9};
    /**
     * Selects the active sub-screen: 0 city map, 1 inside a place, 2 a place's own menu, 3 player
     * panel, 4 viewed NPC, 5 team editor, 6 inventory, 7 martial arts, 8 character list, 9 rest,
     * 10 shop, 12 journal, 13 sound settings, 14 treasury. onDraw, onUpdate and handleKeyDown all
     * switch on it.
     */
    public int screen;
    /**
     * Screen to return to when a sub-screen closes. Most openers store the current screen here
     * before switching, so opening a second sub-screen from a first one overwrites the way back.
     */
    public int previousScreen;
    /**
     * One-based city key. loadCity looks it up as a string in the city table, drawHeader reads the
     * name array at cityId-1, and loadBackground picks the map image by whether it is below 5.
     */
    public int cityId;
    public String cityName;
    /**
     * Zero means an NPC belongs here by its own cityId; any other value means NPCs of that sect
     * belong here (see belongsToCity).
     */
    public int cityCountry;
    /**
     * Index into places of the place highlighted on the map; keyMap moves it and paintCity draws
     * that place highlighted.
     */
    public int placeIndex;
    public Image spareImage;
    public Image background;
    /**
     * Built by loadCity from the city row's place list and later reordered by sortPlaces on posY,
     * so an index taken before the sort does not hold after it.
     */
    public City[] places;
    /**
     * Set of NPC role ids already placed in this city, as two 63-bit words indexed by id/63 with
     * bit id%63; for example, id 70 is bit 7 of word 1. It keeps placeNpcs from adding the same
     * NPC twice.
     */
    public long[] placedNpcs;
    /**
     * NPC shown on screen 4. onUpdate loads its portrait lazily, and keyCharacterList releases it
     * on leaving if the NPC belongs to another city.
     */
    public SkillPage viewedNpc;
    private boolean teamMessageShown;
    private String teamMessage;
    /**
     * A value of 1 means dismissing the message also leaves the team editor for previousScreen;
     * applyTeam sets it after rebuilding the team.
     */
    private int teamMessageAction;
    /**
     * Number of visible rows, shared by the team editor and the character list. Each opener
     * recomputes it from the font height, so it is valid only for the list opened last.
     */
    private int rowsPerPage;
    /**
     * teamScroll is the first candidate shown and teamCursor is the row inside the visible window,
     * so the highlighted candidate is teamScroll + teamCursor.
     */
    private int teamScroll;
    private int teamCursor;
    /**
     * Holds Integer indexes into MainCanvas.instance.npcs, not role ids, in npc array order.
     */
    private Vector teamCandidates;
    /**
     * Set to 1 by a left or right toggle and cleared by drawTeamRow once the arrow has been drawn
     * shifted for one frame.
     */
    private int leftArrowPressed;
    private int rightArrowPressed;
    /**
     * Working selection, kept as the same two-word role-id set as placedNpcs; only applyTeam turns
     * it into the real team.
     */
    private long[] teamSelection;
    /**
     * Number of companions currently selected, not counting the player; keyTeamEditor refuses to
     * raise it above 2.
     */
    private int teamSize;
    /**
     * Place shown on screens 1 and 2. keyMap and enterPendingPlace set it together with
     * placeIndex.
     */
    public City currentPlace;
    public boolean menuShown;
    /**
     * menuIndex is the highlighted row of menuItems and wraps at both ends in keyMenu.
     */
    public int menuIndex;
    /**
     * The nine positions are the case numbers in selectMenuItem, so reordering the entries changes
     * which action each row triggers.
     */
    public final String[] menuItems = {"\u4eba\u7269\u72b6\u6001", "\u7269\u54c1\u884c\u56ca", "\u6b66\u529f\u79d8\u7c4d",
            "\u6c5f\u6e56\u65e5\u5fd7", "\u5b58\u50a8\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f",
            "\u58f0\u97f3\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355", "\u6c5f\u6e56\u5b9d\u5e93"};
    /**
     * Static script handles. Each is loaded from its own .s file the first time onLoad step 3
     * finds it null, and later city instances reuse it.
     */
    public static SaveFile studyScript;
    public static SaveFile talkScript;
    public static SaveFile challengeScript;
    public static SaveFile stealScript;
    public static SaveFile drinkScript;
    public static SaveFile attackScript;
    public static SaveFile seeItemScript;
    public static SaveFile giveItemScript;
    public static SaveFile sceneScript;
    public static SaveFile huntScript;
    public static SaveFile miningScript;
    public static SaveFile waiterScript;
    public static SaveFile kidScript;
    public static SaveFile escortScript;
    public static SaveFile sleepScript;
    public static SaveFile forgeScript;
    /**
     * Image loaded from /arrow.png. It is drawn plain or through drawRegion transforms to form the
     * arrows in the quantity picker, the day selector, the team rows and the skill list.
     */
    public static Image exp_num;
    /**
     * Header background drawn at the top left by drawHeader.
     */
    public static Image sitdown;
    /**
     * charCursor is the row inside the visible window and charScroll the first NPC index shown, so
     * the highlighted NPC is npcs[charScroll + charCursor].
     */
    private int charCursor;
    private int charScroll;
    private int charPageCount;
    private int charPage;
    /**
     * Screen active when the character list opened. Back returns here rather than to
     * previousScreen, because viewing an NPC overwrites previousScreen.
     */
    private int charReturnScreen;
    /**
     * Opened by loadCity and cleared right after the needed row is read, so it is null outside
     * loading.
     */
    public static DataTable cityTable;
    /**
     * Bit 1 marks a held up key and bit 2 a held down key on the character list. handleKeyUp
     * clears them, and onUpdate repeats the move while one is set.
     */
    private byte heldKeys;
    /**
     * Ticks counted since the held key was pressed; repetition starts once it exceeds 4.
     */
    private int holdTicks;
    /**
     * When true, resting costs 5 money per day and asks for confirmation. When false, resting is
     * free and runs the sleep script when it ends.
     */
    public boolean paidRest;
    /**
     * Rest dialog state: 0 picking days, 1 the notice shown when money is short, 2 the progress
     * bar running, 3 confirming the cost. paintRestDialog and keyRest both switch on it.
     */
    private int restState;
    /**
     * Days to rest, kept between 1 and 9 by wrapping in keyRest.
     */
    private int restDays;
    private int restChoice;
    /**
     * Item lists for the three shop tabs, chosen by Role.turnCount values 0, 1 and 2. They are
     * filled only when the city has a place with id 4.
     */
    private GoodsItem[] firstTabItems;
    private GoodsItem[] secondTabItems;
    private GoodsItem[] thirdTabItems;
    /**
     * shopCursor is the cell inside the six-by-four visible grid and shopScroll the number of
     * six-item rows scrolled past, so the item index is shopCursor + shopScroll*6.
     */
    private int shopCursor;
    private int shopScroll;
    /**
     * Shop overlays. keyShop checks them in the order quantity picker, purchase confirmation,
     * message; only one is meant to be open at a time.
     */
    private boolean quantityDialogShown;
    /**
     * Static, unlike the other overlay flags; resetShop clears it along with them.
     */
    public static boolean purchaseConfirmShown;
    private boolean shopMessageShown;
    private String shopMessage;
    /**
     * 0 highlights the left button and 1 the right, as drawn by drawConfirmDialog.
     */
    private int purchaseChoice;
    /**
     * Always tens*10 + ones after a digit change, so it stays between 0 and 99; resetShop starts
     * it at 1.
     */
    public int quantity;
    public int quantityTens;
    public int quantityOnes;
    /**
     * 0 means up and down change the ones digit, 1 the tens digit.
     */
    public int quantityColumn;
    /**
     * Up to three quests, shown as journal tabs 1 to 3; tab 0 is the log.
     */
    public Vector activeTasks;
    public static DataTable logTable;
    /**
     * Row key of the log entry shown on journal tab 0; only values above 0 load text.
     */
    public static int logId;
    public static int lockBits;
    public String[] logTitleLines;
    public String[] logTextLines;
    /**
     * Set when a script opened the journal. handleKeyDown then accepts keys even though a script
     * is pending, and closing the journal resumes that script.
     */
    public boolean journalFromScript;
    private boolean abandonDialogShown;
    private int abandonChoice;
    public City secondaryPlace;
    /**
     * Static request to restore a save slot during the next onLoad step 1; it is cleared once
     * used.
     */
    public static boolean load;
    public static Image[] effectImages;
    public static Image menuImage;
    public Image nameBar;
    public Image focusImage;
    public Image dateFont;
    public Image timePanel;
    public static Image dateDigits;
    public static Image talkBubble;
    public static Image bloodBar;
    public static Image sideImage;
    public static Image[] selectImages;
    public Image[] faceImages;
    public Image[] menuButtons;
    public int focusDots;
    public int focusTicks;
    /**
     * cityType of a place to enter as soon as loading ends. -1 means none, and enterPendingPlace
     * resets it to -1 whether or not a place matched.
     */
    public static int pendingPlaceId;
    /**
     * Static and shared by all instances, keyed by animation name; emptied at the end of
     * releaseResources.
     */
    public static Hashtable animationCache;
    public static int tick;
    public Image[] peopleImages;
    /**
     * x and y for each of the three people images drawn on the map, matched by index to
     * peopleImages.
     */
    public static final int[][] peoplePositions = {{30, 134}, {194, 118}, {44, 176}};
    /**
     * Role id whose face animation plays above it inside a place; -1 when none is playing.
     */
    public int faceNpcId;
    /**
     * Selects one of the eight face images; faceFrame and faceTicks drive its animation in
     * drawFace.
     */
    public int faceIndex;
    public int faceFrame;
    public int faceTicks;
    /**
     * True from the start of loadCity until onLoad finishes.
     */
    public boolean loading;
    /**
     * When true, entering a place runs its room script; keyMap sets it before entering a place the
     * player chose.
     */
    public static boolean runEntryScript;
    /**
     * Skills 1 to 36 the player lacks. The list is built when the first treasury item is chosen
     * and dropped when the treasury closes.
     */
    public Vector purchasableSkills;
    /**
     * Static list of skill ids picked for purchase. Only the first chosenCount entries are valid,
     * and at most three are picked.
     */
    public static int[] chosenSkills = new int[3];
    public static int chosenCount;
    /**
     * Text shared by the prompt box (promptShown) and the purchase confirmation box
     * (confirmShown).
     */
    public String[] promptLines;
    public boolean promptShown;
    public boolean confirmShown;
    public int confirmChoice;
    /**
     * Pixel offset of the scrolling description; reset to 0 whenever the treasury selection
     * changes.
     */
    public int scrollOffset;
    /**
     * When true, back on treasury page 1 closes the treasury instead of returning to page 0. It is
     * cleared after use.
     */
    public static boolean returnOnBack;

    /**
     * Only records the city and prepares an empty placement set; all loading happens later in
     * onLoad.
     */
    public ConfirmDialog(int cityId) {
        this.cityId = cityId;
        placedNpcs = new long[2];
        visible = false;
        pendingPlaceId = -1;
        // The cache is static, so one left by an earlier instance is kept rather than replaced.
        if (animationCache == null) {
            animationCache = new Hashtable<>();
        }
    }

    public final void onEnter() {
    }

    /**
     * Returns the cached data for name if present. Otherwise it loads sprites from the /Animation/
     * folder and caches them, so every later request for that name gets the same object until
     * releaseResources clears the cache. A failed load throws and caches nothing.
     */
    public static AnimData loadAnimation(String name) throws Exception {
        AnimData data;
        if (animationCache.containsKey(name)) {
            data = (AnimData) animationCache.get(name);
        } else {
            data = ResourceLoader.loadSprites("/Animation/" + name, false, GraphicsUtil.getInstance());
            animationCache.put(name, data);
        }
        return data;
    }

    /**
     * Rebuilds the journal. Up to three quests with id below 13 and status of at least 1 become
     * task tabs after the log tab, and tab codes 18, 19 and so on are passed to Role.setPath; for
     * example, two active tasks give {18, 19, 20}. The scan stops at the third match, so later
     * quests are not listed.
     */
    public final void openJournal() {
        journalFromScript = false;
        if (activeTasks != null) {
            activeTasks.removeAllElements();
        } else {
            activeTasks = new Vector<>();
        }
        for (int i = 0; i < MainCanvas.quests.size(); i++) {
            Quest task;
            if ((task = (Quest) MainCanvas.quests.elementAt(i)).id < 13 && task.status >= 1) {
                // Description lines are formatted here so that drawTask only has to draw them.
                task.descLines = task.formatText();
                activeTasks.addElement(task);
                if (activeTasks.size() == 3) {
                    break;
                }
            }
        }
        int[] tabs = new int[activeTasks.size() + 1];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = 18 + i;
        }
        // Log text is reloaded only when logId is positive; otherwise the lines loaded before
        // remain.
        if (logId > 0) {
            String[] row = logTable.findRow("" + logId);
            logTitleLines = GraphicsUtil.splitTextByWidth(row[1], '|', 200);
            logTextLines = GraphicsUtil.splitTextByWidth(row[2], '|', 200);
        }
        Role.setPath(tabs);
        abandonDialogShown = false;
        Role.needRedraw = true;
    }

    /**
     * Moves the journal to the tab showing task. The tab is one past the task's list index because
     * tab 0 is the log. Does nothing if task is not listed.
     */
    public final void selectTask(Quest task) {
        if (activeTasks != null) {
            for (int i = 0; i < activeTasks.size(); i++) {
                if (activeTasks.elementAt(i) == task) {
                    Role.setTurnSplit(i + 1);
                    return;
                }
            }
        }
    }

    /**
     * Sets up the three shop tabs with codes 1, 0 and 2 and clears shop state. It does not change
     * screen, so the caller must set screen 10 and previousScreen itself.
     */
    public final void openShop() {
        int[] tabs;
        (tabs = new int[3])[0] = 1;
        tabs[1] = 0;
        tabs[2] = 2;
        Role.setPath(tabs);
        resetShop();
        Role.needRedraw = true;
    }

    /**
     * Quantity starts at 1 (ones digit 1, tens digit 0), and all three shop overlays are closed.
     */
    public final void resetShop() {
        shopCursor = 0;
        quantityOnes = 1;
        quantityTens = 0;
        quantity = 1;
        quantityDialogShown = false;
        purchaseConfirmShown = false;
        shopMessageShown = false;
    }

    public final void resetScreen() {
        placeIndex = 0;
        screen = 0;
    }

    /**
     * Fills the three tab lists, wrapping each group of GoodsItem constructions in
     * beginLoad/endLoad for its category. The third tab mixes two categories (ids 1 and 2 of
     * category 1, then ids 6 to 10 of category 0), so both loads stay open while it is built.
     */
    private void loadShopItems() throws Exception {
        GoodsItem.beginLoad(2);
        firstTabItems = new GoodsItem[4];
        int[] ids = {1, 6, 22, 15};
        for (int i = 0; i < ids.length; i++) {
            firstTabItems[i] = new GoodsItem(ids[i], 2);
            firstTabItems[i].loadImage();
        }
        GoodsItem.endLoad(2);
        GoodsItem.beginLoad(3);
        secondTabItems = new GoodsItem[2];
        for (int i = 0; i < 2; i++) {
            secondTabItems[i] = new GoodsItem(i + 2, 3);
            secondTabItems[i].loadImage();
        }
        GoodsItem.endLoad(3);
        GoodsItem.beginLoad(1);
        GoodsItem.beginLoad(0);
        thirdTabItems = new GoodsItem[7];
        for (int i = 0; i < 2; i++) {
            thirdTabItems[i] = new GoodsItem(i + 1, 1);
            thirdTabItems[i].loadImage();
        }
        int[] ids1 = {6, 7, 8, 9, 10};
        for (int i = 2; i < 7; i++) {
            thirdTabItems[i] = new GoodsItem(ids1[i - 2], 0);
            thirdTabItems[i].loadImage();
        }
        GoodsItem.endLoad(1);
        GoodsItem.endLoad(0);
    }

    private static void openCityTable() {
        if (cityTable == null) {
            cityTable = new DataTable("/city.tb");
        }
    }

    private static void closeCityTable() {
        if (cityTable != null) {
            cityTable.clear();
            cityTable = null;
        }
    }

    /**
     * Builds the candidate list and the working selection for the team editor; the caller sets
     * screen 5. The selection starts from the current team, and teamSize starts at the current
     * companion count.
     */
    public final void openTeamEditor() {
        if (teamCandidates == null) {
            teamCandidates = new Vector<>();
        } else {
            teamCandidates.removeAllElements();
        }
        teamCursor = 0;
        teamScroll = 0;
        // Rows of font height plus 2 that fit in 300 pixels; a font height of 16 gives 300/18 = 16
        // rows.
        rowsPerPage = 300 / (TextMetrics.metrics.getHeight() + 2);
        teamSelection = collectTeamMask();
        long[] taskNpcs = collectTaskNpcMask();
        for (int i = 0; i < MainCanvas.instance.npcs.length; i++) {
            int id = MainCanvas.instance.npcs[i].roleId;
            // NPCs bound to a task cannot join unless they are already in the team
            if ((taskNpcs[id / 63] & 1L << id % 63) == 0L && isTeamCandidate(MainCanvas.instance.npcs[i])
                    || (teamSelection[id / 63] & 1L << id % 63) != 0L) {
                // Stores the npc array index, not the role id, so later lookups go through
                // MainCanvas.instance.npcs.
                teamCandidates.addElement(new Integer(i));
            }
        }
        // The cap keeps the cursor off empty rows when there are fewer candidates than rows.
        if (rowsPerPage > teamCandidates.size()) {
            rowsPerPage = teamCandidates.size();
        }
        // team[0] is the player, so the companion count is one less than the array length.
        teamSize = MainCanvas.instance.team.length - 1;
        Role.needRedraw = true;
        teamMessageShown = false;
    }

    /**
     * Returns the two-word role-id set of current companions. It skips slot 0 (the player) and any
     * id of 0 or below; a null team or one holding only the player gives an empty set.
     */
    private static long[] collectTeamMask() {
        long[] mask = new long[2];
        if (MainCanvas.instance.team != null && MainCanvas.instance.team.length >= 2) {
            for (int i = 1; i < MainCanvas.instance.team.length; i++) {
                int id;
                if ((id = MainCanvas.instance.team[i].roleId) > 0) {
                    mask[id / 63] |= 1L << id % 63;
                }
            }
        }
        return mask;
    }

    /**
     * An NPC with maxMp exactly 100 is never a candidate, and one with actionMode 1 or 2 always
     * is. Any other must share a non-zero sect with the player and have a roleId of at most 63.
     */
    public static boolean isTeamCandidate(SkillPage npc) {
        if (npc.maxMp == 100) {
            return false;
        }
        if (npc.actionMode != 2 && npc.actionMode != 1) {
            if (MainCanvas.instance.player.sect != 0 && npc.sect == MainCanvas.instance.player.sect && npc.roleId <= 63) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Marks every NPC targeted by a quest with status above 0. targetIds hold npc array indexes,
     * so each is converted to a role id before its bit is set.
     */
    private static long[] collectTaskNpcMask() {
        long[] mask = new long[2];
        for (int i = 0; i < MainCanvas.quests.size(); i++) {
            Quest task;
            int[] npcIndices;
            if ((npcIndices = (task = (Quest) MainCanvas.quests.elementAt(i)).targetIds) != null && task.status > 0) {
                for (int j = 0; j < npcIndices.length; j++) {
                    int id = MainCanvas.instance.npcs[npcIndices[j]].roleId;
                    mask[id / 63] |= 1L << id % 63;
                }
            }
        }
        return mask;
    }

    // 人物列表 (screen 8), opened from 查看排名 with 百晓生
    public final void openCharacterList() {
        charReturnScreen = screen;
        screen = 8;
        charCursor = 0;
        charScroll = 0;
        charPage = 0;
        // Rows that fit once three text lines are taken from 290 pixels. With a font height of 16,
        // (290-48)/16 = 15 rows, and 63 NPCs give (63+14)/15 = 5 pages. The list always covers 63
        // NPCs.
        rowsPerPage = (290 - 3 * TextMetrics.metrics.getHeight()) / TextMetrics.metrics.getHeight();
        charPageCount = (63 + rowsPerPage - 1) / rowsPerPage;
        Role.needRedraw = true;
    }

    /**
     * Opens the rest dialog at one day with the left button preselected; paidRest must already be
     * set by the caller.
     */
    public final void openRest() {
        previousScreen = screen;
        screen = 9;
        restDays = 1;
        restChoice = 0;
        restState = 0;
    }

    /**
     * Each sub-screen draws itself full screen, except rest, which draws over the city. Screens 0
     * to 2 draw the city and, if open, the main menu on top.
     */
    public final void onDraw(Graphics graphics) {
        switch (screen) {
            case 3:
                MainCanvas.instance.player.paintPanel(graphics);
                return;
            case 4:
                viewedNpc.render(graphics);
                return;
            case 5:
                paintTeamEditor(graphics);
                return;
            case 6:
                MainCanvas.instance.player.paintInventory(graphics);
                return;
            case 7:
                MainCanvas.instance.player.paintMartialArts(graphics);
                return;
            case 8:
                paintCharacterList(graphics);
                return;
            case 9:
                paintCity(graphics);
                paintRestDialog(graphics);
                return;
            case 10:
                paintShop(graphics);
                return;
            case 12:
                paintJournal(graphics);
                return;
            case 13:
                LeafMenuScreen.drawSettings(graphics);
                return;
            case 14:
                paintTreasury(graphics);
                return;
            default:
                paintCity(graphics);
                if (menuShown) {
                    drawMenu(graphics);
                }
                return;
        }
    }

    /**
     * Draws the title with status, the days left, the description lines and, if open, the abandon
     * dialog. Days left are timeLimit - (gameDay - startDay), never below 0: a limit of 10,
     * started on day 3, seen on day 8, gives 5.
     */
    private void drawTask(Graphics graphics, Quest task, int x, int y) {
        String title = "\u4efb\u52a1\u540d\uff1a" + task.title + "(" + task.getStatusText() + ")";
        graphics.setColor(16777215);
        graphics.drawString(title, x, y, 0);
        int lineY = y + TextMetrics.metrics.getHeight() * 2;
        graphics.drawString("\u65f6\u9650: \u5269\u4f59" + Math.max(0, task.timeLimit - (MainCanvas.gameDay - task.startDay))
                + "\u5929", x, lineY, 0);
        lineY += TextMetrics.metrics.getHeight() * 2;
        graphics.drawString("\u63cf\u8ff0: ", x, lineY, 0);
        lineY += TextMetrics.metrics.getHeight();
        if (task.descLines != null) {
            for (int i = 0; i < task.descLines.length; i++) {
                graphics.drawString(task.descLines[i], x, lineY, 0);
                lineY += TextMetrics.metrics.getHeight();
            }
        }
        GraphicsUtil.drawToolbarButtons(graphics, 14, 5);
        if (abandonDialogShown) {
            drawConfirmDialog(graphics, abandonChoice, "\u653e\u5f03\u4efb\u52a1?");
        }
    }

    /**
     * Tab 0 draws the log. Any other tab n draws activeTasks[n-1], or a centred notice when the
     * list is empty.
     */
    private void paintJournal(Graphics graphics) {
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        MiniGameScene.drawTitle(graphics, "\u4efb\u52a1");
        int y = TextMetrics.metrics.getHeight() + 20;
        InventoryPanel.paintBottomBar(graphics, y);
        y += 40;
        int tab;
        switch (tab = Role.getTab()) {
            case 0:
                drawLog(graphics, 10, y);
                return;
            default:
                if (activeTasks.size() == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString("\u5f53\u524d\u65e0\u4efb\u52a1",
                            240 - TextMetrics.metrics.stringWidth("\u5f53\u524d\u65e0\u4efb\u52a1") >> 1,
                            y + (320 - y - TextMetrics.metrics.getHeight() >> 1), 0);
                    return;
                }
                drawTask(graphics, (Quest) activeTasks.elementAt(tab - 1), 10, y);
                return;
        }
    }

    /**
     * With no log loaded, a centred notice is drawn instead. Otherwise the title lines are drawn,
     * then one blank line, then the text lines; logTextLines is expected to be set whenever
     * logTitleLines is.
     */
    private void drawLog(Graphics graphics, int x, int y) {
        graphics.setColor(16777215);
        if (logTitleLines == null) {
            String text = "\u5f53\u524d\u6ca1\u6709\u65e5\u5fd7";
            graphics.drawString(text, 240 - TextMetrics.metrics.stringWidth(text) >> 1,
                    y + (320 - y - TextMetrics.metrics.getHeight() >> 1), 0);
            return;
        }
        for (int i = 0; i < logTitleLines.length; i++) {
            graphics.drawString(logTitleLines[i], x, y, 0);
            y += TextMetrics.metrics.getHeight();
        }
        int lineY = y + TextMetrics.metrics.getHeight();
        for (int i = 0; i < logTextLines.length; i++) {
            graphics.drawString(logTextLines[i], x, lineY, 0);
            lineY += TextMetrics.metrics.getHeight();
        }
        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
    }

    /**
     * Draws the current tab's items as a six-column grid showing four rows from shopScroll, then
     * the item details, the money and whichever overlay is open. Role.turnCount chooses the item
     * list.
     */
    private void paintShop(Graphics graphics) {
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        MiniGameScene.drawTitle(graphics, "\u8d2d\u4e70");
        if (MainCanvas.instance.player.subMode == 0) {}
        InventoryPanel.paintBottomBar(graphics, 116);
        GoodsItem[] items = null;
        switch (Role.turnCount) {
            case 0:
                items = firstTabItems;
                break;
            case 1:
                items = secondTabItems;
                break;
            case 2:
                items = thirdTabItems;
                break;
            default:
                break;
        }
        int width = MiniGameScene.tileImage.getWidth();
        int height = MiniGameScene.tileImage.getHeight();
        InventoryPanel.paintGrid(graphics, 15, 148);
        int length = items.length;
        int first;
        // first is the list index of the top-left visible cell; for example, shopScroll 1 gives
        // first 6 and last 30.
        int last = (first = shopScroll * 6) + 24;
        // six columns, four visible rows
        for (int i = first; i < last && i < length; i++) {
            GoodsItem item = items[i];
            int offsetX = width - item.image.getWidth() >> 1;
            int offsetY = height - item.image.getHeight() >> 1;
            // Each icon is centred in its cell and clipped to a box inset by 2 pixels, so a large
            // icon cannot spill into its neighbours; the clip is reset after each draw.
            graphics.setClip(15 + (i - first) % 6 * width + offsetX + 2, 148 + (i - first) / 6 * height + offsetY + 2, width - 1,
                    height - 1);
            graphics.drawImage(item.image, 15 + (i - first) % 6 * width + offsetX, 148 + (i - first) / 6 * height + offsetY, 0);
            graphics.setClip(0, 0, 240, 320);
        }
        // The blinking cursor shows only while the grid, not the tab bar, has focus (subMode 1).
        if (MainCanvas.instance.player.subMode == 1) {
            InventoryPanel.paintBlinkIcon(graphics, 15 + shopCursor % 6 * width, 148 + shopCursor / 6 * height);
        }
        // shopCursor is relative to the visible grid, so first is added to reach the list index. A
        // cursor past the last item shows no details.
        if (shopCursor + first < items.length) {
            GoodsItem item = items[shopCursor + first];
            MainCanvas.instance.player.paintItemDetails(graphics, item, -1);
        }
        // Money is right-aligned 10 pixels from the screen edge, just below the four visible rows.
        int moneyY = 148 + height * 4 + 2;
        graphics.setColor(16777215);
        graphics.drawString("\u91d1\u94b1\uff1a" + InventoryPanel.money,
                240 - TextMetrics.metrics.stringWidth("\u91d1\u94b1\uff1a" + InventoryPanel.money) - 10, moneyY, 0);
        // Only one overlay is drawn, in the same priority order keyShop uses for input.
        if (quantityDialogShown) {
            drawQuantityDialog(graphics);
            return;
        }
        if (purchaseConfirmShown) {
            GoodsItem item = getSelectedItem();
            drawConfirmDialog(graphics, purchaseChoice, "\u9700\u82b1\u8d39\u91d1\u94b1:" + quantity * item.getPrice());
            return;
        }
        if (shopMessageShown) {
            int boxWidth = TextMetrics.metrics.stringWidth(shopMessage) + 20;
            int boxHeight = TextMetrics.metrics.getHeight() * 2;
            int boxX = 240 - boxWidth >> 1;
            int boxY = 320 - boxHeight >> 1;
            MiniGameScene.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawString(shopMessage, boxX + (boxWidth - TextMetrics.metrics.stringWidth(shopMessage) >> 1),
                    boxY + (boxHeight - TextMetrics.metrics.getHeight() >> 1), 0);
        }
    }

    /**
     * Draws the two-digit picker: a tens column and a ones column, with a raise arrow above and a
     * lower arrow below the active column. Transform arguments 5 and 6 orient the single arrow
     * image for the two rows, and the digits are drawn in red.
     */
    public final void drawQuantityDialog(Graphics graphics) {
        String title = "\u8bf7\u9009\u62e9\u6570\u91cf";
        int boxWidth = TextMetrics.metrics.stringWidth(title) + 20;
        int boxHeight = TextMetrics.metrics.getHeight() * 6;
        int boxX = 240 - boxWidth >> 1;
        int y = 320 - boxHeight >> 1;
        MiniGameScene.drawPanel(graphics, boxX, y, boxWidth, boxHeight);
        y += 10;
        graphics.setColor(16777215);
        graphics.drawString(title, boxX + (boxWidth - TextMetrics.metrics.stringWidth(title) >> 1), y, 0);
        int tensX = boxX + (boxWidth >> 1) - TextMetrics.metrics.stringWidth("\u65f6") - 5;
        int onesX = boxX + (boxWidth >> 1) + 5;
        int rowY = y + (TextMetrics.metrics.getHeight() + 5);
        exp_num.getWidth();
        int arrowX;
        // quantityColumn 0 puts the arrows over the ones column and 1 over the tens column.
        if (quantityColumn == 0) {
            arrowX = onesX;
        } else {
            arrowX = tensX;
        }
        graphics.setColor(16777215);
        graphics.drawString("\u62fe", tensX, rowY, 0);
        graphics.drawString("\u4e2a", onesX, rowY, 0);
        int upY = rowY + (TextMetrics.metrics.getHeight() + 2);
        GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 5, arrowX, upY);
        graphics.drawString("+", onesX + exp_num.getWidth() + 5, upY, 0);
        int digitsY = upY + (TextMetrics.metrics.getHeight() + 2);
        graphics.setColor(16711680);
        graphics.drawString("" + quantityTens, tensX + 3, digitsY, 0);
        graphics.drawString("" + quantityOnes, onesX + 3, digitsY, 0);
        int downY = digitsY + (TextMetrics.metrics.getHeight() + 2);
        GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 6, arrowX, downY);
        graphics.setColor(16777215);
        graphics.drawString("-", onesX + exp_num.getWidth() + 5, downY, 0);
    }

    /**
     * Handles keys while the quantity picker is open. Confirm checks money first and zero second;
     * a zero quantity costs nothing, so it always passes the money check. It then opens the
     * purchase confirmation, and the picker closes either way. Left and right swap columns, and up
     * and down change the active digit with wrap-around.
     */
    public final void handleQuantityKey(int key) {
        switch (key) {
            case -7:
                quantityDialogShown = false;
                Role.needRedraw = true;
                return;
            case -5:
                {
                    GoodsItem item = getSelectedItem();
                    // Example: a price of 15 and a quantity of 12 need 180, so with 150 money the
                    // message box opens instead, and keyShop reopens the picker when the message
                    // is dismissed.
                    if (InventoryPanel.money < item.getPrice() * quantity) {
                        shopMessageShown = true;
                        shopMessage = "\u91d1\u94b1\u4e0d\u591f";
                    } else if (quantity == 0) {
                        shopMessageShown = true;
                        shopMessage = "\u8bf7\u9009\u62e9\u6570\u91cf";
                    } else {
                        purchaseConfirmShown = true;
                        purchaseChoice = 0;
                    }
                    Role.needRedraw = true;
                    quantityDialogShown = false;
                    break;
                }
            case -4:
            case -3:
                quantityColumn = quantityColumn == 0 ? 1 : 0;
                return;
            // Down lowers the active digit and wraps 0 to 9; for example, tens 2 and ones 0 on the
            // ones column becomes ones 9, quantity 29.
            case -2:
                switch (quantityColumn) {
                    case 0:
                        {
                            int value;
                            if (quantityOnes > 0) {
                                quantityOnes = value = quantityOnes - 1;
                            } else {
                                value = 9;
                            }
                            quantityOnes = value;
                            break;
                        }
                    case 1:
                        {
                            int value;
                            if (quantityTens > 0) {
                                quantityTens = value = quantityTens - 1;
                            } else {
                                value = 9;
                            }
                            quantityTens = value;
                            break;
                        }
                    default:
                        break;
                }
                quantity = quantityTens * 10 + quantityOnes;
                return;
            // Up raises the active digit and wraps 9 to 0; for example, tens 0 and ones 9 becomes
            // ones 0, quantity 0, which confirm then rejects.
            case -1:
                switch (quantityColumn) {
                    case 0:
                        quantityOnes = ++quantityOnes % 10;
                        break;
                    case 1:
                        quantityTens = ++quantityTens % 10;
                        break;
                    default:
                        break;
                }
                quantity = quantityTens * 10 + quantityOnes;
                return;
            default:
                break;
        }
    }

    /**
     * Routes shop keys. An open overlay takes every key and back leaves the shop; otherwise the
     * tab bar or the grid gets the key, depending on subMode.
     */
    private void keyShop(int key) {
        if (quantityDialogShown) {
            handleQuantityKey(key);
            return;
        }
        if (purchaseConfirmShown) {
            keyConfirm(key);
            return;
        }
        if (shopMessageShown) {
            // Dismissing any message other than the success message reopens the quantity picker so
            // the amount can be changed; after a success the grid is shown again.
            if (!shopMessage.equals("\u8d2d\u4e70\u6210\u529f")) {
                quantityDialogShown = true;
            }
            shopMessageShown = false;
            return;
        }
        if (key == -7) {
            screen = previousScreen;
            Role.needRedraw = true;
            return;
        }
        switch (MainCanvas.instance.player.subMode) {
            case 0:
                {
                    // Down moves focus from the tab bar into the grid; other keys go to the tab
                    // handler.
                    if (key == -2) {
                        MainCanvas.instance.player.subMode = 1;
                        Role.needRedraw = true;
                        return;
                    }
                    int tab = Role.turnCount;
                    MainCanvas.instance.player.handleTabKey(key);
                    // A tab change means a different item list, so cursor and scroll restart at
                    // the first item.
                    if (tab != Role.turnCount) {
                        shopScroll = 0;
                        shopCursor = 0;
                        return;
                    }
                    break;
                }
            case 1:
                keyShopGrid(key);
                break;
            default:
                break;
        }
    }

    /**
     * Handles moves within the grid; confirm opens the quantity picker only when an item is under
     * the cursor.
     */
    private void keyShopGrid(int key) {
        switch (key) {
            case -5:
                {
                    GoodsItem item;
                    if ((item = getSelectedItem()) != null) {
                        quantityDialogShown = true;
                    }
                    break;
                }
            case -4:
                shopCursor = moveRight(shopCursor, shopItemCount(), 4, 6);
                Role.needRedraw = true;
                return;
            case -3:
                // At the first visible cell, with rows scrolled above it, left scrolls up one row
                // and lands on that row's last column, which is the item just before.
                if (shopCursor > 0) {
                    shopCursor--;
                } else if (shopScroll > 0) {
                    shopScroll--;
                    shopCursor = 5;
                }
                Role.needRedraw = true;
                return;
            case -2:
                shopCursor = moveDown(shopCursor, shopItemCount(), 4, 6);
                Role.needRedraw = true;
                return;
            case -1:
                shopCursor = moveUp(shopCursor, 6);
                Role.needRedraw = true;
                return;
            default:
                break;
        }
    }

    /**
     * Inside the top three visible rows, moves the cursor down a row if an item exists there. On
     * the bottom row it scrolls one row instead, keeping the cursor, when the next row has an
     * item. Example with 7 items: cursor 0 moves to 6, but cursor 1 stays because index 7 does not
     * exist.
     */
    private int moveDown(int cursor, int count, int rows, int columns) {
        if (cursor < columns * (rows - 1)) {
            if (cursor + columns + shopScroll * columns < count) {
                cursor += columns;
            }
        } else if (cursor + (shopScroll + 1) * columns <= count - 1) {
            shopScroll++;
        }
        return cursor;
    }

    /**
     * Moves up a row, or scrolls up when on the top row with rows scrolled above.
     */
    private int moveUp(int cursor, int columns) {
        if (cursor >= columns) {
            cursor -= columns;
        } else if (shopScroll > 0) {
            shopScroll--;
        } else {
            // leaving the top row returns focus to the tabs
            MainCanvas.instance.player.subMode = 0;
        }
        return cursor;
    }

    /**
     * Moves right unless on the last item. Inside the grid this steps one cell. At the
     * bottom-right cell (23) it scrolls one row and moves back five cells to 18, which is the next
     * item: cell 23 at scroll s is item 23+6s, and cell 18 at scroll s+1 is item 24+6s.
     */
    private int moveRight(int cursor, int count, int rows, int columns) {
        if (cursor < rows * columns - 1 && cursor + shopScroll * columns < count - 1) {
            cursor++;
        } else if (cursor + shopScroll * columns < count - 1) {
            cursor -= columns - 1;
            shopScroll++;
        }
        return cursor;
    }

    /**
     * Item count of the current tab, or 0 for an unknown tab.
     */
    private int shopItemCount() {
        switch (Role.turnCount) {
            case 0:
                return firstTabItems.length;
            case 1:
                return secondTabItems.length;
            case 2:
                return thirdTabItems.length;
            default:
                return 0;
        }
    }

    /**
     * Draws the rest box for restState: the day selector, the notice shown when money is short,
     * the progress bar, or the cost confirmation at 5 per day (3 days show 15).
     */
    private void paintRestDialog(Graphics graphics) {
        int boxWidth = TextMetrics.metrics.stringWidth("\u8bf7\u9009\u62e9\u4f11\u606f\u5929\u6570") + 20;
        int boxHeight = TextMetrics.metrics.getHeight() * 5;
        int boxX = 240 - boxWidth >> 1;
        int boxY = 320 - boxHeight >> 1;
        switch (restState) {
            case 0:
                MiniGameScene.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
                drawDaySelector(graphics, boxX, boxY, boxWidth);
                return;
            case 1:
                MiniGameScene.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(0);
                graphics.drawString("\u91d1\u94b1\u4e0d\u591f", boxX + (boxWidth - TextMetrics.metrics.stringWidth("\u91d1\u94b1\u4e0d\u591f") >> 1),
                        boxY + (boxHeight - TextMetrics.metrics.getHeight() >> 1), 0);
                return;
            case 2:
                drawRestProgress(graphics);
                return;
            case 3:
                drawConfirmDialog(graphics, restChoice, "\u9700\u82b1\u8d39\u91d1\u94b1:" + restDays * 5);
                break;
            default:
                break;
        }
    }

    /**
     * Shared two-button box used by the shop, rest and journal. It is a fixed 180 by 94 panel with
     * centred text; the left button is labelled fontImages[7] and the right fontImages[5]. choice
     * 0 highlights the left button, 1 the right, and any other value neither.
     */
    public static void drawConfirmDialog(Graphics graphics, int choice, String text) {
        MiniGameScene.drawPanel(graphics, 30, 113, 180, 94);
        graphics.setColor(16777215);
        graphics.drawString(text, 30 + (180 - TextMetrics.metrics.stringWidth(text) >> 1), 128, 0);
        int buttonY = 128 + TextMetrics.metrics.getHeight() * 2;
        // Places the right button so that its two button-image halves and its label end 10 pixels
        // before the panel's right edge at 210.
        int rightX = 210 - Role.buttonImage.getWidth() * 2 - Role.fontImages[7].getWidth() - 10;
        int width = Role.buttonImage.getWidth();
        int labelOffset = Role.buttonImage.getHeight() - Role.fontImages[7].getHeight() >> 1;
        switch (choice) {
            case 0:
                GraphicsUtil.drawButtonBackground(graphics, 40, buttonY, Role.fontImages[7].getWidth(), true);
                GraphicsUtil.drawButtonBackground(graphics, rightX, buttonY, Role.fontImages[7].getWidth(), false);
                break;
            case 1:
                GraphicsUtil.drawButtonBackground(graphics, 40, buttonY, Role.fontImages[7].getWidth(), false);
                GraphicsUtil.drawButtonBackground(graphics, rightX, buttonY, Role.fontImages[7].getWidth(), true);
                break;
            default:
                break;
        }
        graphics.drawImage(Role.fontImages[7], 40 + width, buttonY + labelOffset, 0);
        graphics.drawImage(Role.fontImages[5], rightX + width, buttonY + labelOffset, 0);
    }

    /**
     * The gauge fills in ten steps as MainCanvas.instance.progress goes from 0 to 10; for example,
     * a width of 100 at progress 4 fills 40 pixels.
     */
    private static void drawRestProgress(Graphics graphics) {
        int x = 240 - MainCanvas.scrollBoxHeight >> 1;
        int width = MainCanvas.scrollBoxHeight - 16;
        GraphicsUtil.drawTiledPanel(graphics, x, 160, width);
        x += 7;
        graphics.setColor(8680309);
        GraphicsUtil.drawDrinkGauge(graphics, x, 163, MainCanvas.instance.progress * width / 10);
    }

    /**
     * Draws the title, then the day count between a left arrow (transform 0) and a right arrow
     * (transform 2), each 40 pixels in from the sides of the box.
     */
    private void drawDaySelector(Graphics graphics, int x, int y, int width) {
        String title = "\u8bf7\u9009\u62e9\u4f11\u606f\u5929\u6570";
        graphics.setColor(16777215);
        y += 10;
        graphics.drawString(title, x + (width - TextMetrics.metrics.stringWidth(title) >> 1), y, 0);
        y += 40;
        int leftX;
        int numberX = (leftX = x + 40) + (width - 80 - TextMetrics.metrics.charWidth('9')) / 2;
        GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 0, leftX, y);
        int rightX = x + (width - 40 - exp_num.getWidth());
        graphics.setColor(16777215);
        graphics.drawString("" + restDays, numberX, y - 4, 0);
        GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 2, rightX, y);
    }

    /**
     * Draws the 63-entry NPC list with status and location columns and a page indicator. A redraw
     * is requested every frame so that held-key repeats from onUpdate appear. A page arrow appears
     * only when there are more pages on that side.
     */
    private void paintCharacterList(Graphics graphics) {
        Role.needRedraw = true;
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        MiniGameScene.drawTitle(graphics, "\u4eba\u7269\u5217\u8868");
        int y = 20 + TextMetrics.metrics.getHeight();
        GraphicsUtil.drawOutlinedText(graphics, "\u59d3\u540d", 10, y, 6178475, 16777215, 0);
        GraphicsUtil.drawOutlinedText(graphics, "\u72b6\u6001", 120, y, 6178475, 16777215, 0);
        GraphicsUtil.drawOutlinedText(graphics, "\u4f4d\u7f6e", 180, y, 6178475, 16777215, 0);
        int rowY = y + (TextMetrics.metrics.getHeight() + 5);
        for (int i = charScroll; i < charScroll + rowsPerPage && i < 63; i++) {
            if (i == charScroll + charCursor) {
                drawCharacterRow(graphics, MainCanvas.instance.npcs[i], true, 10, rowY);
            } else {
                drawCharacterRow(graphics, MainCanvas.instance.npcs[i], false, 10, rowY);
            }
            rowY += TextMetrics.metrics.getHeight();
        }
        drawHints(graphics, 7, 5);
        graphics.setColor(0);
        // Shows the current page, a dash, then the page count; charPage is zero-based, hence the
        // +1.
        String pageText = "" + (charPage + 1) + "-" + charPageCount;
        int pageX = 240 - TextMetrics.metrics.stringWidth(pageText) >> 1;
        int pageY = 320 - TextMetrics.metrics.getHeight() - 5;
        GraphicsUtil.drawOutlinedText(graphics, pageText, pageX, pageY, 6178475, 16777215, 0);
        if (charPage > 0) {
            graphics.drawImage(MainCanvas.secondaryImage, pageX - MainCanvas.secondaryImage.getWidth() - 5, pageY, 0);
        }
        if (charPage < charPageCount - 1) {
            GraphicsUtil.getInstance().drawRegion(graphics, MainCanvas.secondaryImage, 0, 0, MainCanvas.secondaryImage.getWidth(),
                    MainCanvas.secondaryImage.getHeight(), 3, pageX + TextMetrics.metrics.stringWidth(pageText) + 5, pageY);
        }
    }

    /**
     * Injured NPCs (injury 1) get an illness icon in the status column. The location column shows
     * a fixed label when isUnlocked is true for the NPC (applyTeam sets it for team members), the
     * city name for sect 0, and the sect name otherwise.
     */
    private static void drawCharacterRow(Graphics graphics, SkillPage npc, boolean selected, int x, int y) {
        if (selected) {
            MainCanvas.drawHeaderBar(graphics, x - 6, y, 245);
            graphics.setColor(662638);
        } else {
            graphics.setColor(13619694);
        }
        y++;
        if (npc.injury == 1) {
            int color = graphics.getColor();
            graphics.drawString(npc.name, x, y, 0);
            graphics.setColor(color);
            x += 110;
            graphics.drawImage(Role.illImage, x, y, 0);
        } else {
            graphics.drawString(npc.name, x, y, 0);
            x += 110;
        }
        x += 60;
        if (MainCanvas.instance.isUnlocked(npc.roleId)) {
            graphics.drawString("\u961f\u4f0d", x, y, 0);
            return;
        }
        if (npc.sect == 0) {
            graphics.drawString(npc.cityName, x, y, 0);
            return;
        }
        graphics.drawString(npc.getSectName(), x, y, 0);
    }

    /**
     * Draws the candidate rows visible from teamScroll, highlighting teamScroll + teamCursor, then
     * the hints and, if shown, the message box.
     */
    private void paintTeamEditor(Graphics graphics) {
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u59d3\u540d", 10, 10, 0);
        graphics.drawString("\u961f\u4f0d\u72b6\u6001", 135, 10, 0);
        int y = 10 + (TextMetrics.metrics.getHeight() + 5);
        for (int i = teamScroll; i < teamScroll + rowsPerPage && i < teamCandidates.size(); i++) {
            Integer index = (Integer) teamCandidates.elementAt(i);
            if (i == teamScroll + teamCursor) {
                drawTeamRow(graphics, MainCanvas.instance.npcs[index.intValue()], true, 10, y);
            } else {
                drawTeamRow(graphics, MainCanvas.instance.npcs[index.intValue()], false, 10, y);
            }
            y += TextMetrics.metrics.getHeight();
        }
        drawHints(graphics, 7, 5);
        if (teamMessageShown) {
            drawTeamMessage(graphics);
        }
    }

    /**
     * The message box is sized to the text plus 10 pixels of padding on each side.
     */
    private void drawTeamMessage(Graphics graphics) {
        int boxWidth = TextMetrics.metrics.stringWidth(teamMessage) + 20;
        int boxHeight = TextMetrics.metrics.getHeight() * 2;
        int boxX = 240 - boxWidth >> 1;
        int boxY = 240 - boxHeight >> 1;
        MiniGameScene.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(16777215);
        graphics.drawString(teamMessage, boxX + 10, boxY + (boxHeight - TextMetrics.metrics.getHeight() >> 1), 0);
    }

    private static void drawHints(Graphics graphics, int left, int right) {
        GraphicsUtil.drawToolbarButtons(graphics, left, right);
    }

    /**
     * Handles team editor keys. Any key closes an open message, and back leaves for
     * previousScreen. Confirm or the left soft key applies the team, left or right toggles the
     * highlighted candidate, and up and down move through the list.
     */
    private void keyTeamEditor(int key) {
        if (teamMessageShown) {
            teamMessageShown = false;
            if (teamMessageAction == 1) {
                screen = previousScreen;
            }
            Role.needRedraw = true;
            return;
        }
        if (key == -7) {
            screen = previousScreen;
            Role.needRedraw = true;
        }
        // With no candidates, only back has an effect.
        if (teamCandidates.size() == 0) {
            return;
        }
        switch (key) {
            case -6:
            case -5:
                applyTeam();
                break;
            case -4:
            case -3:
                {
                    if (teamCursor + teamScroll >= teamCandidates.size()) {
                        return;
                    }
                    Integer index = (Integer) teamCandidates.elementAt(teamCursor + teamScroll);
                    SkillPage npc = MainCanvas.instance.npcs[index.intValue()];
                    // Removing always succeeds; adding is allowed only while fewer than two
                    // companions are selected.
                    if (isSelected(npc)) {
                        teamSelection[npc.roleId / 63] &= ~(1L << npc.roleId % 63);
                        if (key == -3) {
                            leftArrowPressed = 1;
                        } else {
                            rightArrowPressed = 1;
                        }
                        teamSize--;
                        return;
                    }
                    if (teamSize < 2) {
                        teamSelection[npc.roleId / 63] |= 1L << npc.roleId % 63;
                        if (key == -3) {
                            leftArrowPressed = 1;
                        } else {
                            rightArrowPressed = 1;
                        }
                        teamSize++;
                        return;
                    }
                    if (teamSize >= 2) {
                        MainCanvas.instance.showMessage("\u961f\u4f0d\u5df2\u6ee1");
                        return;
                    }
                    break;
                }
            // The cursor moves down inside the window first; on the last visible row the window
            // scrolls while more candidates remain.
            case -2:
                if (teamCursor < rowsPerPage - 1) {
                    teamCursor++;
                } else if (teamCursor + teamScroll < teamCandidates.size() - 1) {
                    teamScroll++;
                }
                Role.needRedraw = true;
                return;
            case -1:
                if (teamCursor > 0) {
                    teamCursor--;
                } else if (teamScroll > 0) {
                    teamScroll--;
                }
                Role.needRedraw = true;
                return;
            default:
                break;
        }
    }

    /**
     * Replaces the team with the player followed by every selected candidate, in candidate list
     * order, and rebuilds unlockedFlags from them. The array is sized teamSize+1, and filling
     * stops when it is full. A success message then shows, and dismissing it leaves the editor.
     */
    private void applyTeam() {
        MainCanvas.instance.team = null;
        MainCanvas.instance.team = new Role[teamSize + 1];
        MainCanvas.instance.unlockedFlags = 0L;
        MainCanvas.instance.team[0] = MainCanvas.instance.player;
        int slot = 1;
        for (int i = 0; i < teamCandidates.size(); i++) {
            Integer index = (Integer) teamCandidates.elementAt(i);
            if (isSelected(MainCanvas.instance.npcs[index.intValue()])) {
                MainCanvas.instance.team[slot] = MainCanvas.instance.npcs[index.intValue()];
                // unlockedFlags is a single long with bit roleId-1 per member, unlike the two-word
                // id/63 sets used elsewhere; role id 5 sets bit 4.
                MainCanvas.instance.unlockedFlags |= 1L << MainCanvas.instance.npcs[index.intValue()].roleId - 1;
                slot++;
                if (slot >= teamSize + 1) {
                    break;
                }
            }
        }
        teamMessageShown = true;
        teamMessage = "\u8c03\u6574\u961f\u4f0d\u6210\u529f";
        teamMessageAction = 1;
    }

    /**
     * Draws one candidate row: the name, then a state word after the arrow column. The highlighted
     * row also shows both arrows, each nudged 5 pixels outward for one frame after a toggle.
     */
    private void drawTeamRow(Graphics graphics, SkillPage npc, boolean selected, int x, int y) {
        if (selected) {
            graphics.setColor(9007616);
            graphics.fillRect(6, y, 228, TextMetrics.metrics.getHeight() + 2);
            graphics.setColor(16777215);
        } else {
            graphics.setColor(11576479);
        }
        y++;
        graphics.drawString(npc.name, x, y, 0);
        x += 120;
        if (selected) {
            // a pressed arrow is drawn shifted outwards for one frame
            if (leftArrowPressed == 0) {
                graphics.drawImage(exp_num, x, y, 0);
            } else {
                graphics.drawImage(exp_num, x - 5, y, 0);
                leftArrowPressed = 0;
            }
            int arrowX = x + exp_num.getWidth() + 4;
            if (rightArrowPressed == 0) {
                GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 2,
                        arrowX + TextMetrics.metrics.stringWidth("\u961f\u4f0d") + 4, y);
            } else {
                GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 2,
                        arrowX + TextMetrics.metrics.stringWidth("\u961f\u4f0d") + 4 + 5, y);
                rightArrowPressed = 0;
            }
        }
        int textX = x + (exp_num.getWidth() + 4);
        String state;
        if (isSelected(npc)) {
            state = "\u5c0f\u961f";
        } else {
            state = "\u7a7a\u95f2";
        }
        graphics.drawString(state, textX, y, 0);
    }

    /**
     * True when npc's role id bit is set in the working selection, which may differ from the real
     * team until applyTeam runs.
     */
    private boolean isSelected(SkillPage npc) {
        if ((teamSelection[npc.roleId / 63] & 1L << npc.roleId % 63) != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Menu buttons sit in the bottom corners; both use the first button's height for y.
     */
    private void drawMenuButtons(Graphics graphics) {
        graphics.drawImage(menuButtons[0], 0, 320 - menuButtons[0].getHeight(), 0);
        graphics.drawImage(menuButtons[1], 240 - menuButtons[1].getWidth(), 320 - menuButtons[0].getHeight(), 0);
    }

    /**
     * Draws the city. On screen 0 it draws the map with places, people images, effects and
     * buttons. On screens 1 and 2 it draws the current place and its slot objects, then either the
     * focus marker and name bar or the place menu. The header, hire dialog and speech are drawn
     * over every city screen.
     */
    private void paintCity(Graphics graphics) {
        switch (screen) {
            case 0:
                graphics.drawImage(background, 0, 0, 0);
                for (int i = 0; i < places.length; i++) {
                    if (placeIndex == i) {
                        places[i].drawCity(graphics, true);
                    } else {
                        places[i].drawCity(graphics, false);
                    }
                }
                for (int i = 0; i < peopleImages.length; i++) {
                    graphics.drawImage(peopleImages[i], peoplePositions[i][0], peoplePositions[i][1], 0);
                }
                drawEffects(graphics);
                drawMenuButtons(graphics);
                break;
            case 1:
            case 2:
                if (this.currentPlace.bgImage != null) {
                    graphics.drawImage(this.currentPlace.bgImage, 0, 0, 0);
                } else {
                    this.currentPlace.cityData.drawBackground(graphics, 0, 0);
                }
                // places[placeIndex] and currentPlace are the same place once keyMap or
                // enterPendingPlace has set them together.
                if (places[placeIndex].slotObjects != null) {
                    for (int i = 0; i < this.currentPlace.slotObjects.length; i++) {
                        if (this.currentPlace.slotObjects[i] != null) {
                            if (this.currentPlace.slotObjects[i] instanceof Role) {
                                Role npc;
                                // Each Role is drawn at its current frame and then advanced one
                                // frame, so animation speed follows the draw rate.
                                int frame = (npc = (Role) this.currentPlace.slotObjects[i]).sprite.frame;
                                npc.sprite.draw(graphics, this.currentPlace.slotPositions[i][0], this.currentPlace.slotPositions[i][1],
                                        npc.animIndex, frame);
                                if (faceNpcId == npc.roleId) {
                                    drawFace(graphics, this.currentPlace.slotPositions[i][0], this.currentPlace.slotPositions[i][1]);
                                }
                                boolean moved;
                                // A moving NPC takes one step per draw, and when stepMove reports
                                // a move the new position is written back into the slot table used
                                // for drawing.
                                if (npc.moving && (moved = npc.stepMove())) {
                                    this.currentPlace.slotPositions[i][0] = npc.posX;
                                    this.currentPlace.slotPositions[i][1] = npc.posY;
                                }
                                PosWidget anim = npc.sprite;
                                frame++;
                                anim.setFrame(frame % npc.sprite.frameCount);
                                // frame equals frameCount only right after the last frame was
                                // drawn. That ends the NPC's pending action and lets the waiting
                                // script continue (state 0).
                                if (npc.actionPending && npc.sprite.frameCount == frame) {
                                    MainCanvas.instance.pendingScript.state = 0;
                                    npc.actionPending = false;
                                    npc.setAnimFrame(npc.animTimer);
                                }
                            } else if (places[placeIndex].slotObjects[i] instanceof Landmark) {
                                Landmark object;
                                (object = (Landmark) places[placeIndex].slotObjects[i]).draw(graphics,
                                        places[placeIndex].slotPositions[i][0], places[placeIndex].slotPositions[i][1]);
                            }
                        }
                    }
                    // While a script is pending, the focus marker, name bar and place menu are not
                    // drawn.
                    if (MainCanvas.instance.pendingScript != null) {
                        break;
                    }
                    if (screen == 2) {
                        this.currentPlace.drawMenu(graphics);
                    } else if (places[placeIndex].slots != null
                            && places[placeIndex].selectedSlot < places[placeIndex].slots.size()) {
                        // The focus marker sits above the selected resident, 15 pixels to the
                        // right of its position, and the name bar is centred horizontally at y
                        // 259.
                        Role npc = (Role) places[placeIndex].slots.elementAt(places[placeIndex].selectedSlot);
                        drawFocusMarker(graphics, npc.posX + 15, npc.posY - focusImage.getHeight());
                        if (this.currentPlace.selectedSlot < this.currentPlace.slots.size()) {
                            int barX = 240 - nameBar.getWidth() >> 1;
                            graphics.drawImage(nameBar, barX, 259, 0);
                            graphics.setColor(16777045);
                            Role resident = (Role) this.currentPlace.slots.elementAt(this.currentPlace.selectedSlot);
                            graphics.drawString(resident.name, barX + (nameBar.getWidth() - TextMetrics.metrics.stringWidth(resident.name) >> 1),
                                    259 + (nameBar.getHeight() - TextMetrics.metrics.getHeight() >> 1), 0);
                        }
                    }
                }
                if (screen == 1) {
                    drawMenuButtons(graphics);
                }
                if (screen == 2) {
                    this.currentPlace.paintTitle(graphics);
                }
                break;
            default:
                break;
        }
        // The header is drawn on every city screen, the map included.
        drawHeader(graphics);
        if (City.battleFlag) {
            drawHireDialog(graphics);
        }
        if (MainCanvas.instance.textScrolling) {
            MainCanvas.instance.drawSpeech(graphics);
        }
    }

    /**
     * Plays a face animation above an NPC. The face image holds five frames side by side, and
     * columns 2 to 4 cycle, advancing every third call. When faceFrame reaches 7 the animation
     * stops (faceNpcId becomes -1) and any waiting script continues.
     */
    private void drawFace(Graphics graphics, int x, int y) {
        int frameWidth = faceImages[faceIndex].getWidth() / 5;
        GraphicsUtil.drawImageAt(graphics, faceImages[faceIndex], frameWidth * (faceFrame % 3 + 2), 0, frameWidth,
                faceImages[faceIndex].getHeight(), x + 5, y - 16);
        faceTicks++;
        if (faceTicks % 3 == 0) {
            faceFrame++;
        }
        if (faceFrame == 7) {
            faceNpcId = -1;
            if (MainCanvas.instance.pendingScript != null) {
                MainCanvas.instance.pendingScript.state = 0;
            }
        }
    }

    /**
     * Draws the 16 by 12 marker, then 0 to 3 small dots 4 pixels apart. The dot count cycles
     * through 0 to 3 and advances when focusTicks reaches 2, which after the first cycle is every
     * second call.
     */
    private void drawFocusMarker(Graphics graphics, int x, int y) {
        GraphicsUtil.drawImageAt(graphics, focusImage, 0, 0, 16, 12, x, y);
        x += 3;
        y += 4;
        for (int i = 0; i < focusDots; i++) {
            GraphicsUtil.drawImageAt(graphics, focusImage, 16, 4, 2, 2, x, y);
            x += 4;
        }
        if (focusTicks == 2) {
            focusDots = ++focusDots % 4;
            focusTicks = 0;
        }
        focusTicks++;
    }

    private static void drawEffects(Graphics graphics) {
        graphics.drawImage(effectImages[1], 240 - effectImages[1].getWidth(), 320 - effectImages[1].getHeight(), 0);
        graphics.drawImage(effectImages[0], 0, 320 - effectImages[0].getHeight(), 0);
    }

    /**
     * Hire confirmation at a cost of 200, matching the check in keyCity; City.battleIndex 0
     * highlights the left button and 1 the right.
     */
    private static void drawHireDialog(Graphics graphics) {
        MiniGameScene.drawPanel(graphics, 32, 123, 175, 74);
        graphics.setColor(0);
        graphics.drawString("\u9700\u8981\u82b1\u8d39200\u96c7\u4f63",
                32 + (175 - TextMetrics.metrics.stringWidth("\u9700\u8981\u82b1\u8d39200\u96c7\u4f63") >> 1), 133, 0);
        switch (City.battleIndex) {
            case 0:
                GraphicsUtil.drawButtonBackground(graphics, 47, 163, Role.fontImages[7].getWidth(), true);
                GraphicsUtil.drawButtonBackground(graphics, 144, 163, Role.fontImages[7].getWidth(), false);
                break;
            case 1:
                GraphicsUtil.drawButtonBackground(graphics, 47, 163, Role.fontImages[7].getWidth(), false);
                GraphicsUtil.drawButtonBackground(graphics, 144, 163, Role.fontImages[7].getWidth(), true);
                break;
            default:
                break;
        }
        int width = Role.buttonImage.getWidth();
        int labelOffset = Role.buttonImage.getHeight() - Role.fontImages[7].getHeight() >> 1;
        graphics.drawImage(Role.fontImages[7], 47 + width, 163 + labelOffset, 0);
        graphics.drawImage(Role.fontImages[6], 144 + width, 163 + labelOffset, 0);
    }

    /**
     * Draws the month and day from two glyph strips, dateFont with 5 glyphs and dateDigits with
     * 10. A digit character d uses dateDigits glyph d-'1' (49 is the code of '1'), and glyph 9 is
     * used where a ten is needed. dateFont glyph 1 is drawn after the month, then the day.
     */
    private void drawDate(Graphics graphics, int x, int y) {
        int fontStep = dateFont.getWidth() / 5 + 2;
        int digitStep = dateDigits.getWidth() / 10 + 2;
        int posX = x;
        int posY = y;
        String month;
        int afterMonth;
        // Months 1 and 12 use dateFont glyphs 2 and 0. Month 11 draws dateDigits glyph 9 then
        // glyph 0, month 10 draws glyph 9 alone, and months 2 to 9 use their digit glyph.
        if ((month = MainCanvas.monthText()).equals("1")) {
            GraphicsUtil.drawFrame(graphics, dateFont, 5, 1, 2, posX, posY);
            afterMonth = posX + fontStep;
        } else if (month.equals("12")) {
            GraphicsUtil.drawFrame(graphics, dateFont, 5, 1, 0, posX, posY);
            afterMonth = posX + fontStep;
        } else if (month.equals("11")) {
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, 9, posX, posY);
            int nextX = posX + digitStep;
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, 0, nextX, posY);
            afterMonth = nextX + digitStep;
        } else if (month.equals("10")) {
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, 9, posX, posY);
            afterMonth = posX + digitStep;
        } else {
            int digit = month.charAt(0) - 49;
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, digit, posX, posY);
            afterMonth = posX + digitStep;
        }
        GraphicsUtil.drawFrame(graphics, dateFont, 5, 1, 1, afterMonth, posY);
        int dayX = afterMonth + fontStep;
        String day;
        int dayValue;
        // Days 1 to 10 draw dateFont glyph 3 followed by dateDigits glyph day-1; for example, day
        // 10 draws glyph 3 then glyph 9.
        if ((dayValue = Integer.parseInt(day = MainCanvas.dayText())) >= 1 && dayValue <= 10) {
            GraphicsUtil.drawFrame(graphics, dateFont, 5, 1, 3, dayX, posY);
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, dayValue - 1, dayX + fontStep, posY);
            return;
        }
        int lastX;
        int lastDigit;
        // Days 11 to 19 draw glyph 9 and then the ones digit, so day 15 draws glyph 9 then glyph
        // 4.
        if (dayValue > 10 && dayValue < 20) {
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, 9, dayX, posY);
            lastX = dayX + digitStep;
            lastDigit = day.charAt(1) - 49;
        } else {
            // Days 20 to 29 draw dateFont glyph 4 followed by the ones-digit glyph, with day 20
            // using glyph 9; day 23 draws glyph 4 then glyph 2.
            if (dayValue >= 20 && dayValue < 30) {
                int digit;
                if ((digit = dayValue - 20) == 0) {
                    digit = 10;
                }
                GraphicsUtil.drawFrame(graphics, dateFont, 5, 1, 4, dayX, posY);
                GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, digit - 1, dayX + fontStep, posY);
                return;
            }
            // Values below 1 draw nothing for the day.
            if (dayValue < 30) {
                return;
            }
            // Days 30 and above draw the tens-digit glyph then the ones-digit glyph, and a zero
            // ones digit maps to glyph 9; day 30 draws glyph 2 then glyph 9.
            int digit = day.charAt(0) - 49;
            GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, digit, dayX, posY);
            lastX = dayX + digitStep;
            if ((lastDigit = day.charAt(1) - 49) < 0) {
                lastDigit = 9;
            }
        }
        GraphicsUtil.drawFrame(graphics, dateDigits, 10, 1, lastDigit, lastX, posY);
    }

    /**
     * Draws the header: the player's head (the sick variant when injured), the HP bar, the city
     * name and the date. The bar is hp*71/maxHp pixels wide, so 50 of 100 HP gives 35. The city
     * name is centred in a 68-pixel field starting at x 26.
     */
    private void drawHeader(Graphics graphics) {
        graphics.drawImage(sitdown, -10, 0, 0);
        int barWidth = MainCanvas.instance.player.hp * 71 / MainCanvas.instance.player.maxHp;
        GraphicsUtil.drawImageAt(graphics, bloodBar, 0, 0, barWidth, bloodBar.getHeight(),
                0 + MainCanvas.instance.player.headImage.getWidth() + 1, 3);
        if (MainCanvas.instance.player.injury == 0) {
            graphics.drawImage(MainCanvas.instance.player.headImage, 0, 0, 0);
        } else {
            graphics.drawImage(MainCanvas.instance.player.sickHeadImage, 0, 0, 0);
        }
        graphics.setColor(16777045);
        graphics.drawString(Chapter.m_strCityName[cityId - 1], 26 + (68 - TextMetrics.metrics.stringWidth(Chapter.m_strCityName[cityId - 1]) >> 1),
                14 + (19 - TextMetrics.metrics.getHeight()), 0);
        int panelX = 240 - timePanel.getWidth();
        graphics.drawImage(timePanel, panelX, 0, 0);
        panelX += 8;
        // Width estimate for centring the date inside the 76-pixel panel area: four digit steps,
        // or five for month 11, which takes two glyphs.
        int dateWidth = (dateDigits.getWidth() / 10 + 2) * 4;
        if (MainCanvas.monthText().equals("11")) {
            dateWidth = (dateDigits.getWidth() / 10 + 2) * 5;
        }
        drawDate(graphics, panelX + (76 - dateWidth) / 2, 4);
    }

    /**
     * Draws the main menu centred, at least 102 pixels wide, with one row per item sized from the
     * selection image height plus 2. The row at menuIndex gets the header bar and a different
     * colour.
     */
    private void drawMenu(Graphics graphics) {
        int width = Math.max(102, TextMetrics.metrics.stringWidth("\u4eba\u7269\u72b6\u6001") + 20);
        int height = (selectImages[0].getHeight() + 2) * menuItems.length + 18;
        int x = 240 - width >> 1;
        int y = 320 - height >> 1;
        int textX = x + 11;
        Role.needRedraw = true;
        Role.drawBlockBackground(graphics, x, y, width, height);
        y += 9;
        int textOffset = selectImages[0].getHeight() - TextMetrics.metrics.getHeight() >> 1;
        for (int i = 0; i < menuItems.length; i++) {
            if (this.menuIndex == i) {
                MainCanvas.drawHeaderBar(graphics, x + 4, y, TextMetrics.metrics.stringWidth(menuItems[i]) - 40);
                graphics.setColor(662638);
            } else {
                graphics.setColor(13619694);
            }
            graphics.drawString(menuItems[i], textX, y + textOffset, 0);
            y += selectImages[0].getHeight() + 2;
        }
    }

    /**
     * Reads the city row (column 1 name, column 3 country, column 4 a comma-separated list of
     * place ids), closes the table, then builds and loads one City per place id between
     * loadRoomTable and releaseRoomTable. A place id of 4 also loads the shop stock. NPCs are
     * placed last, and the city becomes the current scene.
     */
    private void loadCity() throws Exception {
        loading = true;
        openCityTable();
        String[] row = cityTable.findRow("" + cityId);
        cityName = row[1];
        Integer.parseInt(row[2]);
        cityCountry = Integer.parseInt(row[3]);
        String[] placeList = GraphicsUtil.splitString(row[4], ',');
        closeCityTable();
        places = new City[placeList.length];
        City.loadRoomTable();
        for (int i = 0; i < places.length; i++) {
            if (places[i] == null) {
                int placeId = Integer.parseInt(placeList[i]);
                places[i] = new City(placeId, this);
                places[i].loadRoom();
                if (placeId == 4) {
                    loadShopItems();
                }
            }
        }
        City.releaseRoomTable();
        placeNpcs();
        MainCanvas.timeLabel = cityName;
        MainCanvas.currentSceneId = cityId;
    }

    /**
     * Spreads this city's NPCs over its places. order maps choice slots to place indexes, and its
     * first remaining entries are the places that still have room. An NPC is placed only if it
     * exists, is not in the team, has a non-zero role id, belongs to this city and is not placed
     * yet. Each place counts its residents in state2 and is full when state2 reaches rank.
     */
    public final void placeNpcs() {
        int remaining = places.length;
        int slot = 0;
        int[] order = new int[places.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = 0; i < MainCanvas.instance.npcs.length; i++) {
            if (MainCanvas.instance.npcs[i] != null && !MainCanvas.instance.isUnlocked(MainCanvas.instance.npcs[i].roleId)
                    && MainCanvas.instance.npcs[i].roleId != 0) {
                int id = MainCanvas.instance.npcs[i].roleId;
                Role npc = MainCanvas.instance.npcs[i];
                if (belongsToCity(MainCanvas.instance.npcs[i]) && (placedNpcs[id / 63] & 1L << id % 63) == 0L) {
                    // An NPC with a roomId goes to the place whose cityType equals it. The search
                    // covers every place, full ones included, and the last match wins; with no
                    // match, slot keeps its previous value.
                    if (npc.roomId <= 0) {
                        // random place among those not yet full
                        do {
                            slot = GraphicsUtil.randomInRange(0, remaining);
                        } while (places[order[slot]].cityType == 3 && npc.actionMode != 2 || places[order[slot]].cityType == 27);
                    } else {
                        for (int j = 0; j < places.length; j++) {
                            if (places[order[j]].cityType == npc.roomId) {
                                slot = j;
                            }
                        }
                    }
                    places[order[slot]].slots.addElement(npc);
                    MainCanvas.instance.npcs[i].loadSprite();
                    placedNpcs[id / 63] |= 1L << id % 63;
                    npc.homeCityId = npc.cityId = cityId;
                    places[order[slot]].state2++;
                    // A place that has just filled is swapped to the end of the open part of
                    // order, and remaining shrinks. For example, with 3 places, if order[1] fills,
                    // remaining becomes 2 and order[1] and order[2] swap. Placement stops once no
                    // place has room.
                    if (places[order[slot]].state2 == places[order[slot]].rank) {
                        if (--remaining <= 0) {
                            return;
                        }
                        int full = order[slot];
                        order[slot] = order[remaining];
                        order[remaining] = full;
                    }
                }
            }
        }
    }

    /**
     * Membership is by home city when cityCountry is 0 and by sect otherwise.
     */
    private boolean belongsToCity(SkillPage npc) {
        if (cityCountry == 0) {
            if (npc.cityId == cityId) {
                return true;
            }
        } else if (npc.sect == cityCountry) {
            return true;
        }
        return false;
    }

    /**
     * Creates the player with a fixed name and age 20. If no NPC array exists yet, it sizes one
     * from the NPC data rows and fills it through loadGameData, with the gesture table open
     * throughout. The player then joins the team.
     */
    private static void createPlayer() {
        Gesture.initTable();
        MainCanvas.instance.player = new InventoryPanel();
        ((Role) MainCanvas.instance.player).name = "\u5434\u8317";
        MainCanvas.instance.player.age = 20;
        if (MainCanvas.instance.npcs == null) {
            SkillPage.loadNpcData();
            int count = SkillPage.npcData.rowCount;
            MainCanvas.instance.npcs = new SkillPage[count];
            MainCanvas.instance.loadGameData();
            SkillPage.releaseNpcData();
        }
        Gesture.releaseTable();
        MainCanvas.instance.addTeamMember(MainCanvas.instance.player);
    }

    /**
     * Cities with an id below 5 share one map image, and all others share another.
     */
    private void loadBackground() throws Exception {
        if (cityId < 5) {
            background = GraphicsUtil.loadImage(background, "/city/1.png");
            return;
        }
        background = GraphicsUtil.loadImage(background, "/city/6.png");
    }

    /**
     * Loads the city one step per call: each call does the work for the current progress value (1
     * to 8) and then advances it. Steps 9 and 10 only advance. An exception skips the increment,
     * so the same step runs again on the next call. Once progress passes 10, loading ends, the
     * scene script starts if no script is pending, and the city music plays.
     */
    public final void onLoad() {
        try {
            if (super.progress == 1) {
                if (MainCanvas.instance.player == null) {
                    createPlayer();
                }
                // A requested save restore replaces the city id with the saved scene before
                // loadCity reads it; a pending reset copies the restored version into both canvas
                // parameters.
                if (load) {
                    RecordSaver.restoreSlot();
                    cityId = MainCanvas.currentSceneId;
                    load = false;
                    if (RecordSaver.pendingReset) {
                        MainCanvas.instance.nextParam = RecordSaver.version;
                        MainCanvas.instance.currentParam = RecordSaver.version;
                        RecordSaver.pendingReset = false;
                    }
                }
                loadCity();
            } else if (super.progress == 2) {
                // Step 2 records the city on the player and loads the player's head and the eight
                // face images.
                MainCanvas.instance.player.cityId = cityId;
                MainCanvas.instance.player.homeCityId = cityId;
                System.out.println("in city id=" + MainCanvas.instance.player.cityId);
                MainCanvas.instance.player.cityName = cityName;
                MainCanvas.instance.player.headImage = GraphicsUtil.loadImage(MainCanvas.instance.player.headImage, "/roleHead/-1.png");
                faceImages = new Image[8];
                for (int i = 0; i < faceImages.length; i++) {
                    faceImages[i] = GraphicsUtil.loadImage(faceImages[i], "/face/" + i + ".png");
                }
            } else if (super.progress == 3) {
                // Step 3 loads the background and header images, every script file not yet loaded,
                // the log table, and the three people images in random order.
                loadBackground();
                Role.needRedraw = true;
                MainCanvas.instance.player.updateSkills(true);
                MainCanvas.instance.player.sickHeadImage = GraphicsUtil.loadImage(MainCanvas.instance.player.sickHeadImage, "/city/ill.png");
                nameBar = GraphicsUtil.loadImage(nameBar, "/city/nameB.png");
                if (talkScript == null) {
                    talkScript = SaveFile.load("talk.s");
                }
                if (studyScript == null) {
                    studyScript = SaveFile.load("study.s");
                }
                if (challengeScript == null) {
                    challengeScript = SaveFile.load("challenge.s");
                }
                if (attackScript == null) {
                    attackScript = SaveFile.load("attack.s");
                }
                if (drinkScript == null) {
                    drinkScript = SaveFile.load("drink.s");
                }
                if (stealScript == null) {
                    stealScript = SaveFile.load("steal.s");
                }
                if (seeItemScript == null) {
                    seeItemScript = SaveFile.load("seeItem.s");
                }
                if (giveItemScript == null) {
                    giveItemScript = SaveFile.load("giveItem.s");
                }
                if (huntScript == null) {
                    huntScript = SaveFile.load("hunt.s");
                }
                if (miningScript == null) {
                    miningScript = SaveFile.load("wakuang.s");
                }
                if (forgeScript == null) {
                    forgeScript = SaveFile.load("duanzao.s");
                }
                if (sceneScript == null) {
                    sceneScript = SaveFile.load("sence.s");
                }
                if (waiterScript == null) {
                    waiterScript = SaveFile.load("xiaoer.s");
                }
                if (kidScript == null) {
                    kidScript = SaveFile.load("kid.s");
                }
                if (escortScript == null) {
                    escortScript = SaveFile.load("biaotou.s");
                }
                if (logTable == null) {
                    logTable = new DataTable("/log.tb");
                }
                if (sleepScript == null) {
                    sleepScript = SaveFile.load("sleep.s");
                }
                talkBubble = GraphicsUtil.loadImage(talkBubble, "/city/talkB.png");
                bloodBar = GraphicsUtil.loadImage(bloodBar, "/city/blood.png");
                if (menuButtons == null) {
                    menuButtons = new Image[2];
                    for (int i = 0; i < menuButtons.length; i++) {
                        menuButtons[i] = GraphicsUtil.loadImage(menuButtons[i], "/city/menu_" + i + ".png");
                    }
                }
                if (peopleImages == null) {
                    peopleImages = new Image[3];
                    int[] pool;
                    // Picking without repeats: starting from pool {0, 1, 2}, a pick of 1 loads
                    // image 1 and leaves {0, 2} for the next pick.
                    int length = (pool = new int[]{0, 1, 2}).length;
                    // draw the three passer-by images in random order without repeats
                    for (int i = 0; i < peopleImages.length; i++) {
                        int pick = GraphicsUtil.randomInRange(0, length);
                        peopleImages[i] = GraphicsUtil.loadImage(peopleImages[i], "/city/peo_" + pool[pick] + ".png");
                        pool[pick] = pool[length - 1];
                        length--;
                    }
                }
            } else if (super.progress == 4) {
                // Step 4 loads shared UI images, the player's animation and the card album images.
                if (selectImages == null) {
                    selectImages = new Image[3];
                    for (int i = 0; i < selectImages.length; i++) {
                        selectImages[i] = GraphicsUtil.loadImage(selectImages[i], "/slect_" + i + ".png");
                    }
                }
                focusImage = GraphicsUtil.loadImage(focusImage, "/city/peoFocus.png");
                exp_num = GraphicsUtil.loadImage(exp_num, "/arrow.png");
                sitdown = GraphicsUtil.loadImage(sitdown, "/city/headB.png");
                effectImages = new Image[2];
                effectImages[0] = GraphicsUtil.loadImage(effectImages[0], "/city/effect_0.png");
                effectImages[1] = GraphicsUtil.loadImage(effectImages[1], "/city/effect_1.png");
                menuImage = GraphicsUtil.loadImage(menuImage, "/city/menu.png");
                MainCanvas.instance.player.loadAnimation();
                timePanel = GraphicsUtil.loadImage(timePanel, "/city/time.png");
                dateDigits = GraphicsUtil.loadImage(dateDigits, "/city/datanum.png");
                dateFont = GraphicsUtil.loadImage(dateFont, "/city/datafont.png");
                sideImage = GraphicsUtil.loadImage(sideImage, "/city/side.png");
                CardAlbumScreen.loadCardImages();
                CardAlbumScreen.loadFocusImages();
            } else if (super.progress == 5) {
                MainCanvas.instance.player.loadHeadImage();
                // Step 5 loads images, data and a name badge only for places with a positive
                // cityIcon.
                for (int i = 0; i < places.length; i++) {
                    if (places[i].cityIcon > 0) {
                        places[i].loadImages();
                        places[i].ensureData();
                        places[i].badgeImage = GraphicsUtil.loadImage(places[i].badgeImage,
                                "/city/name/font_" + places[i].cityType + ".png");
                    }
                }
            } else if (super.progress == 6) {
                InventoryPanel.recalcAllItems();
            } else if (super.progress == 7) {
                Role.loadGameImages();
            } else if (super.progress == 8) {
                // Step 8 loads the head and animation of every placed NPC. Places are sorted
                // before a pending place is entered, so its placeIndex refers to the sorted order.
                for (int i = 0; i < places.length; i++) {
                    for (int j = 0; j < places[i].slots.size(); j++) {
                        Role npc;
                        (npc = (Role) places[i].slots.elementAt(j)).loadHeadImage();
                        npc.loadAnimation();
                    }
                }
                sortPlaces();
                enterPendingPlace();
            }
            super.progress++;
            if (super.progress <= 10) {
                return;
            }
            // When a place is on screen, its buffer is reset so it redraws fully.
            if ((screen == 1 || screen == 2) && currentPlace.cityData != null) {
                currentPlace.cityData.resetBuffer();
            }
            loading = false;
            faceNpcId = -1;
            super.state = 1;
            visible = false;
            // The scene script starts only when no other script is pending, and it is marked with
            // state 2 right away.
            if (MainCanvas.instance.pendingScript == null) {
                MainCanvas.instance.runScript(sceneScript);
                MainCanvas.instance.pendingScript.state = 2;
            }
            if (MainCanvas.instance.ready) {
                MainCanvas.instance.transition.setMode(0);
            }
            MainCanvas.instance.ready = true;
            LoadingScreen.completed = true;
            if (cityId > 5) {
                MainCanvas.saveManager.play("/city.mid");
                return;
            }
            MainCanvas.saveManager.play("/city.mid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters the first place whose cityType matches pendingPlaceId, then clears the request even
     * if no place matched.
     */
    public final void enterPendingPlace() {
        if (pendingPlaceId != -1) {
            for (int i = 0; i < places.length; i++) {
                if (places[i].cityType == pendingPlaceId) {
                    currentPlace = places[i];
                    placeIndex = i;
                    enterPlace();
                    break;
                }
            }
            pendingPlaceId = -1;
            return;
        }
    }

    /**
     * Orders places by posY, ascending, keeping places with equal posY in their former order: each
     * place moves in front of the first earlier place that lies strictly lower. For example, posY
     * 50, 20, 50 becomes 20, 50, 50.
     */
    private void sortPlaces() {
        if (places != null && places.length > 1) {
            // insertion sort by grid row
            for (int i = 1; i < places.length; i++) {
                int j = 0;
                while (j < i) {
                    if (places[j].posY <= places[i].posY) {
                        j++;
                        continue;
                    }
                    City moved = places[i];
                    for (int k = i; k > j; k--) {
                        places[k] = places[k - 1];
                    }
                    places[j] = moved;
                    break;
                }
            }
        }
    }

    /**
     * Does the per-tick work of the current screen: lazy portrait loading on screen 4, rest
     * progress on screen 9, held-key repeat on screen 8, and place updates on screens 1 and 2.
     */
    public final void onUpdate() {
        if (screen == 4) {
            if (viewedNpc != null && viewedNpc.portrait == null) {
                try {
                    viewedNpc.loadHeadImage();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        } else if (screen == 9 && restState == 2) {
            // Resting takes ten ticks. Then time advances by restDays, and HP rises by a tenth of
            // max HP per day, capped at the maximum: 3 days with maxHp 200 restore 60. Paid rest
            // deducts 5 per day; free rest runs the sleep script.
            MainCanvas.instance.progress++;
            if (MainCanvas.instance.progress >= 10) {
                MainCanvas.instance.advanceTime(restDays);
                int heal = restDays * MainCanvas.instance.player.maxHp / 10;
                MainCanvas.instance.player.hp = Math.min(MainCanvas.instance.player.hp + heal, MainCanvas.instance.player.maxHp);
                screen = this.previousScreen;
                if (paidRest) {
                    InventoryPanel.addMoney(-restDays * 5);
                } else {
                    MainCanvas.instance.runScript(sleepScript);
                }
                Role.needRedraw = true;
                return;
            }
        } else if (screen == 8) {
            // a held up or down key repeats after a short delay
            if ((heldKeys & 1) != 0) {
                // Once more than four ticks have passed, the move repeats on every tick, because
                // keyCharacterList does not reset holdTicks while the bit is already set.
                if (holdTicks > 4) {
                    keyCharacterList(-1);
                    return;
                }
                holdTicks++;
                return;
            }
            if ((heldKeys & 2) != 0) {
                if (holdTicks > 4) {
                    keyCharacterList(-2);
                    return;
                }
                holdTicks++;
                return;
            }
        } else if (screen == 2 || screen == 1) {
            currentPlace.update();
        }
    }

    /**
     * Enters currentPlace as screen 1. For place types 3, 5, 21, 25, 32, 44 and 45 the player is
     * put at the first marker (tile units times 8 give pixels) and added to the place once. Each
     * Role slot object has its position and home reset from the slot table and its animation
     * reset. The room script runs when runEntryScript is set.
     */
    private void enterPlace() {
        previousScreen = screen;
        screen = 1;
        Role.needRedraw = true;
        if (currentPlace.cityData != null) {
            currentPlace.cityData.resetBuffer();
        }
        if (currentPlace.cityType == 3 || currentPlace.cityType == 5 || currentPlace.cityType == 21 || currentPlace.cityType == 25
                || currentPlace.cityType == 32 || currentPlace.cityType == 44 || currentPlace.cityType == 45) {
            MainCanvas.instance.player.posX = currentPlace.cityData.markers[0][0] * 8;
            MainCanvas.instance.player.posY = currentPlace.cityData.markers[0][1] * 8;
            int present = 0;
            for (int i = 0; i < currentPlace.slots.size(); i++) {
                if (MainCanvas.instance.player == currentPlace.slots.elementAt(i)) {
                    present = 1;
                }
            }
            if (present == 0) {
                currentPlace.slots.addElement(MainCanvas.instance.player);
                currentPlace.addSlot(MainCanvas.instance.player);
            }
            currentPlace.update();
        }
        if (currentPlace.slotObjects != null) {
            for (int i = 0; i < currentPlace.slotObjects.length; i++) {
                if (currentPlace.slotObjects[i] instanceof Role) {
                    Role npc;
                    (npc = (Role) currentPlace.slotObjects[i]).homeX = npc.posX = currentPlace.slotPositions[i][0];
                    npc.homeY = npc.posY = currentPlace.slotPositions[i][1];
                    npc.setAnimFrame(0);
                }
            }
        }
        if (currentPlace.room != null && runEntryScript) {
            MainCanvas.instance.runScript(currentPlace.room);
        }
    }

    /**
     * Handles map keys. Back leaves through state 2, and confirm enters the highlighted place.
     * Each arrow moves to the nearest place in that direction: a place counts when it lies that
     * way and its offset along that axis exceeds its offset across it. The smallest dx+dy wins,
     * and ties keep the first place found.
     */
    private void keyMap(int key) {
        int bestDistance = 1000;
        int next = this.placeIndex;
        switch (key) {
            case -7:
                MainCanvas.instance.changeState(2, 0, false);
                break;
            case -5:
                if (this.placeIndex == places.length) {
                    MainCanvas.instance.changeState(2, 0, false);
                    return;
                }
                currentPlace = places[this.placeIndex];
                runEntryScript = true;
                enterPlace();
                break;
            case -4:
                // Example, from (100, 100): a place at (150, 110) has dx 50, dy 10 and counts as
                // right at distance 60, while one at (130, 60) has dx 30, dy 40 and does not count
                // as right.
                for (int i = 0; i < places.length; i++) {
                    int dx = Math.abs(places[i].posX - places[this.placeIndex].posX);
                    int dy = Math.abs(places[i].posY - places[this.placeIndex].posY);
                    int distance = dx + dy;
                    if (i != this.placeIndex && places[i].posX > places[this.placeIndex].posX && dx > dy && bestDistance > distance) {
                        bestDistance = distance;
                        next = i;
                    }
                }
                break;
            case -3:
                for (int i = 0; i < places.length; i++) {
                    int dx = Math.abs(places[i].posX - places[this.placeIndex].posX);
                    int dy = Math.abs(places[i].posY - places[this.placeIndex].posY);
                    int distance = dx + dy;
                    if (i != this.placeIndex && places[i].posX < places[this.placeIndex].posX && dx > dy && bestDistance > distance) {
                        bestDistance = distance;
                        next = i;
                    }
                }
                break;
            case -2:
                for (int i = 0; i < places.length; i++) {
                    int dx = Math.abs(places[i].posX - places[this.placeIndex].posX);
                    int dy = Math.abs(places[i].posY - places[this.placeIndex].posY);
                    int distance = dx + dy;
                    if (i != this.placeIndex && places[i].posY > places[this.placeIndex].posY && dx < dy && bestDistance > distance) {
                        bestDistance = distance;
                        next = i;
                    }
                }
                break;
            case -1:
                for (int i = 0; i < places.length; i++) {
                    int dx = Math.abs(places[i].posX - places[this.placeIndex].posX);
                    int dy = Math.abs(places[i].posY - places[this.placeIndex].posY);
                    int distance = dx + dy;
                    if (i != this.placeIndex && places[i].posY < places[this.placeIndex].posY && dx < dy && bestDistance > distance) {
                        bestDistance = distance;
                        next = i;
                    }
                }
                break;
            default:
                break;
        }
        if (next != this.placeIndex) {
            this.placeIndex = next;
        }
    }

    /**
     * Handles menu keys: back closes the menu, confirm runs the item, and up and down wrap around
     * the nine items.
     */
    private void keyMenu(int key) {
        switch (key) {
            case -7:
                menuShown = false;
                Role.needRedraw = true;
                break;
            case -5:
                selectMenuItem();
                return;
            case -2:
                if (this.menuIndex < menuItems.length - 1) {
                    this.menuIndex++;
                    return;
                }
                this.menuIndex = 0;
                return;
            case -1:
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                    return;
                }
                this.menuIndex = menuItems.length - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Opens the item at menuIndex. Screens 3, 6 and 7 set Role.gameManager to this before opening
     * the player's panels. Items 4 and 5 leave through state 8 with parameters 0 and 1, item 7
     * sets the canvas's menuShowing with selection 0, and item 8 opens treasury page 0.
     */
    private void selectMenuItem() {
        switch (menuIndex) {
            case 0:
                previousScreen = screen;
                screen = 3;
                Role.gameManager = this;
                InventoryPanel.openDefaultMenu();
                break;
            case 1:
                previousScreen = screen;
                screen = 6;
                Role.gameManager = this;
                MainCanvas.instance.player.resetForRoom();
                break;
            case 2:
                previousScreen = screen;
                screen = 7;
                Role.gameManager = this;
                MainCanvas.instance.player.selectFirstItem();
                break;
            case 3:
                previousScreen = screen;
                screen = 12;
                openJournal();
                break;
            case 4:
                MainCanvas.instance.changeState(8, 0, false);
                break;
            case 5:
                MainCanvas.instance.changeState(8, 1, false);
                break;
            case 6:
                LeafMenuScreen.voiceVolume = MusicPlayer.volume;
                LeafMenuScreen.loadSettingsImages();
                previousScreen = screen;
                screen = 13;
                Role.needRedraw = true;
                break;
            case 7:
                MainCanvas.instance.menuShowing = true;
                MainCanvas.instance.confirmSelection = 0;
                break;
            case 8:
                previousScreen = screen;
                screen = 14;
                treasuryPage = 0;
                treasuryIndex = 0;
                descriptionLines = GraphicsUtil.splitTextByWidth(treasuryDescriptions[treasuryIndex], '|', 220);
                break;
            default:
                break;
        }
        Role.needRedraw = true;
    }

    /**
     * Handles treasury keys. An open prompt uses the next key only to close. Page 0 moves through
     * the items and opens one; page 1 picks up to three skills and finishes through state 14. Back
     * on page 1 returns to page 0, or closes the treasury when returnOnBack is set.
     */
    private void keyTreasury(int key) {
        if (promptShown) {
            promptLines = null;
            promptShown = false;
            return;
        }
        switch (ConfirmDialog.treasuryPage) {
            case 0:
                if (key == -1) {
                    treasuryIndex = (--treasuryIndex + treasuryItems.length) % treasuryItems.length;
                    scrollOffset = 0;
                    descriptionLines = GraphicsUtil.splitTextByWidth(treasuryDescriptions[treasuryIndex], '|', 220);
                    return;
                }
                if (key == -2) {
                    treasuryIndex = ++treasuryIndex % treasuryItems.length;
                    scrollOffset = 0;
                    descriptionLines = GraphicsUtil.splitTextByWidth(treasuryDescriptions[treasuryIndex], '|', 220);
                    return;
                }
                if (key != -5 && key != -6) {
                    if (key == -7) {
                        treasuryIndex = 0;
                        screen = previousScreen;
                        purchasableSkills = null;
                        return;
                    }
                    break;
                }
                // The first item lists every skill id from 1 to 36 that the player lacks, loading
                // each skill's data while the gesture table is open, and resets the picks.
                if (treasuryIndex == 0) {
                    ConfirmDialog.treasuryPage = treasuryIndex + 1;
                    chosenCount = 0;
                    skillCursor = 0;
                    purchasableSkills = null;
                    purchasableSkills = new Vector<>();
                    Gesture.initTable();
                    for (int id = 1; id <= 36; id++) {
                        if (!MainCanvas.instance.player.hasSkill(id)) {
                            Gesture skill;
                            (skill = new Gesture(id)).loadData();
                            purchasableSkills.addElement(skill);
                        }
                    }
                    Gesture.releaseTable();
                    return;
                }
                if (treasuryIndex == 1) {
                    int status;
                    // The second item proceeds through state 14 only when readRecord returns 0 for
                    // its record name; any other value shows a message instead.
                    if ((status = SmsPanel.readRecord("Exp")) == 0) {
                        ConfirmDialog.treasuryPage = treasuryIndex + 1;
                        chosenCount = 0;
                        ConfirmDialog.treasuryPage = 0;
                        MainCanvas.instance.changeState(14, 3, true);
                        break;
                    }
                    MainCanvas.instance.showMessage("\u53ea\u9700\u8d2d\u4e70\u4e00\u6b21");
                    return;
                }
                break;
            case 1:
                // While the confirmation is open, left and right swap buttons, back closes it, and
                // confirm on the left button proceeds to purchase.
                if (confirmShown) {
                    if (key == -3) {
                        confirmChoice = confirmChoice == 0 ? 1 : 0;
                        return;
                    }
                    if (key == -4) {
                        confirmChoice = confirmChoice == 0 ? 1 : 0;
                        return;
                    }
                    if (key == -7) {
                        confirmShown = false;
                        return;
                    }
                    if (key == -5 || key == -6) {
                        confirmShown = false;
                        if (confirmChoice == 0) {
                            MainCanvas.instance.changeState(14, 2, true);
                        }
                    }
                    return;
                }
                if (key == -1) {
                    if (purchasableSkills.size() == 0) {
                        return;
                    }
                    // Adding the list size before taking the remainder keeps the index from going
                    // negative, so up from row 0 lands on the last row.
                    skillCursor = (--skillCursor + purchasableSkills.size()) % purchasableSkills.size();
                    return;
                }
                if (key == -2) {
                    if (purchasableSkills.size() == 0) {
                        return;
                    }
                    skillCursor = ++skillCursor % purchasableSkills.size();
                    return;
                }
                // Confirm toggles the highlighted skill. Adding proceeds to purchase at once when
                // three are chosen, or when every listed skill is chosen (one of one or two of
                // two).
                if (key == -5) {
                    if (purchasableSkills.size() == 0) {
                        return;
                    }
                    int skillId;
                    if (isSkillChosen(skillId = ((Gesture) purchasableSkills.elementAt(skillCursor)).gestureId)) {
                        // deselect: remove it from the chosen list
                        int position = 0;
                        for (int i = 0; i < chosenCount; i++) {
                            if (chosenSkills[i] == skillId) {
                                position = i;
                                break;
                            }
                        }
                        // Later entries shift one place to the left; for example, {4, 9, 12}
                        // without 9 becomes {4, 12, 12} with chosenCount 2, so only the first
                        // chosenCount entries count.
                        for (int i = position; i < chosenSkills.length - 1; i++) {
                            chosenSkills[i] = chosenSkills[i + 1];
                        }
                        chosenCount--;
                        break;
                    }
                    chosenSkills[chosenCount] = skillId;
                    chosenCount++;
                    if (chosenCount == 3) {
                        MainCanvas.instance.changeState(14, 2, true);
                        break;
                    }
                    if (chosenCount == 2 && purchasableSkills.size() == 2) {
                        MainCanvas.instance.changeState(14, 2, true);
                        break;
                    }
                    if (chosenCount == 1 && purchasableSkills.size() == 1) {
                        MainCanvas.instance.changeState(14, 2, true);
                    }
                    return;
                }
                // The left soft key checks out. With none chosen it shows a prompt. With one or
                // two chosen it proceeds at once if that is every listed skill and otherwise asks
                // for confirmation. With three it proceeds.
                if (key == -6) {
                    if (purchasableSkills.size() == 0) {
                        return;
                    }
                    if (chosenCount == 0) {
                        promptLines = GraphicsUtil.splitTextByWidth("\u8bf7\u60a8\u5148\u9009\u62e9\u8981\u8d2d\u4e70\u7684\u6b66\u529f\u3002", '|', 160);
                        promptShown = true;
                        return;
                    }
                    if (chosenCount == 1) {
                        if (purchasableSkills.size() == 1) {
                            MainCanvas.instance.changeState(14, 2, true);
                            return;
                        }
                        promptLines = GraphicsUtil.splitTextByWidth("\u60a8\u5df2\u9009\u4e2d\u4e86\u4e00\u5957\u76d6\u4e16\u6b66\u529f\uff0c\u4e00\u6b21\u6700\u591a\u53ef\u9009\u4e09\u5957\uff0c\u60a8\u786e\u5b9a\u8fd9\u6837\u8d2d\u4e70\u5417\uff1f",
                                '|', 180);
                        confirmShown = true;
                        confirmChoice = 0;
                        return;
                    }
                    if (chosenCount == 2) {
                        if (purchasableSkills.size() == 2) {
                            MainCanvas.instance.changeState(14, 2, true);
                            return;
                        }
                        promptLines = GraphicsUtil.splitTextByWidth("\u60a8\u5df2\u9009\u4e2d\u4e86\u4e24\u5957\u76d6\u4e16\u6b66\u529f\uff0c\u4e00\u6b21\u6700\u591a\u53ef\u9009\u4e09\u5957\uff0c\u60a8\u786e\u5b9a\u8fd9\u6837\u8d2d\u4e70\u5417\uff1f",
                                '|', 180);
                        confirmShown = true;
                        confirmChoice = 0;
                        return;
                    }
                    if (chosenCount == 3) {
                        MainCanvas.instance.changeState(14, 2, true);
                        return;
                    }
                    break;
                }
                if (key == -7) {
                    if (returnOnBack) {
                        treasuryIndex = 0;
                        screen = previousScreen;
                        purchasableSkills = null;
                        returnOnBack = false;
                        return;
                    }
                    skillCursor = 0;
                    ConfirmDialog.treasuryPage = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear search over the first chosenCount entries only.
     */
    private static boolean isSkillChosen(int skillId) {
        boolean chosen = false;
        for (int i = 0; i < chosenCount; i++) {
            if (skillId == chosenSkills[i]) {
                chosen = true;
                break;
            }
        }
        return chosen;
    }

    /**
     * Draws the treasury. Page 0 lists the items with the selected one in red and scrolls its
     * description below a line. Page 1 lists up to seven skills with chosen ones in green, shows
     * the highlighted skill's text, and draws the confirmation box when open. A prompt box is
     * drawn last, over either page.
     */
    private void paintTreasury(Graphics graphics) {
        Role.needRedraw = true;
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        MiniGameScene.drawTitle(graphics, "\u6c5f\u6e56\u5b9d\u5e93");
        int top = TextMetrics.metrics.getHeight() + 1;
        graphics.setColor(16777215);
        switch (treasuryPage) {
            case 0:
                {
                    for (int i = 0; i < treasuryItems.length; i++) {
                        graphics.drawString(treasuryItems[i], 10, 10 + top + i * (TextMetrics.metrics.getHeight() + 2), 0);
                    }
                    graphics.setColor(16711680);
                    graphics.drawString(treasuryItems[treasuryIndex], 10, 10 + top + (TextMetrics.metrics.getHeight() + 2) * treasuryIndex, 0);
                    int lineY = 10 + top + (TextMetrics.metrics.getHeight() + 2) * treasuryItems.length + 5;
                    graphics.setColor(16777215);
                    graphics.drawLine(5, lineY, 230, lineY);
                    drawScrollingText(graphics, descriptionLines, 10, lineY + 3, 230, 320 - lineY - 10);
                    GraphicsUtil.drawToolbarButtons(graphics, 7, 5);
                    break;
                }
            case 1:
                {
                    // Page 1 has nothing to draw until the skill list has been built.
                    if (purchasableSkills == null) {
                        return;
                    }
                    if (purchasableSkills.size() == 0) {
                        graphics.setColor(16777215);
                        String text = "\u4f60\u5df2\u5b66\u6210\u6240\u6709\u6b66\u529f\u3002";
                        graphics.drawString(text, (240 - TextMetrics.metrics.stringWidth(text)) / 2, (320 - TextMetrics.metrics.getHeight()) / 2, 0);
                        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
                        return;
                    }
                    int first;
                    // The seven-row window keeps the cursor on its bottom row once the cursor is
                    // past row 6; cursor 9 gives first 3, showing skills 3 to 9.
                    if (skillCursor < 7) {
                        first = 0;
                    } else {
                        first = skillCursor - 7 + 1;
                    }
                    for (int i = first; i < 7 + first && i < purchasableSkills.size(); i++) {
                        Gesture skill;
                        if (isSkillChosen((skill = (Gesture) purchasableSkills.elementAt(i)).gestureId)) {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(16777215);
                        }
                        GraphicsUtil.getInstance().drawRegion(graphics, exp_num, 0, 0, exp_num.getWidth(), exp_num.getHeight(), 2, 10,
                                10 + top + (skillCursor - first) * TextMetrics.metrics.getHeight()
                                        + (TextMetrics.metrics.getHeight() - exp_num.getHeight()) / 2);
                        graphics.drawString(skill.name, 23, 10 + top + (i - first) * TextMetrics.metrics.getHeight(), 0);
                    }
                    int lineY = 10 + top + TextMetrics.metrics.getHeight() * 7 + 5;
                    graphics.setColor(16777215);
                    graphics.drawLine(5, lineY, 230, lineY);
                    Gesture skill;
                    String[] lines = GraphicsUtil.splitTextByWidth((skill = (Gesture) purchasableSkills.elementAt(skillCursor)).rawData, '|', 220);
                    graphics.setColor(16777215);
                    for (int i = 0; i < lines.length; i++) {
                        graphics.drawString(lines[i], 10, lineY + 5 + TextMetrics.metrics.getHeight() * i, 0);
                    }
                    if (confirmShown) {
                        // The confirmation box grows with the number of prompt lines, adds 50
                        // pixels for padding and buttons, and is centred vertically.
                        int boxHeight = promptLines.length * TextMetrics.metrics.getHeight() + 50;
                        int textY = 320 - boxHeight >> 1;
                        MiniGameScene.drawPanel(graphics, 25, textY, 190, boxHeight);
                        textY += 10;
                        graphics.setColor(16777215);
                        for (int i = 0; i < promptLines.length; i++) {
                            graphics.drawString(promptLines[i], 25 + (190 - TextMetrics.metrics.stringWidth(promptLines[0]) >> 1), textY, 0);
                            textY += TextMetrics.metrics.getHeight();
                        }
                        int buttonY = (320 - boxHeight >> 1) + boxHeight - 24;
                        int rightX = 215 - Role.buttonImage.getWidth() * 2 - Role.fontImages[7].getWidth() - 2;
                        int width = Role.buttonImage.getWidth();
                        int labelOffset = Role.buttonImage.getHeight() - Role.fontImages[7].getHeight() >> 1;
                        switch (confirmChoice) {
                            case 0:
                                GraphicsUtil.drawButtonBackground(graphics, 27, buttonY, Role.fontImages[7].getWidth(), true);
                                GraphicsUtil.drawButtonBackground(graphics, rightX, buttonY, Role.fontImages[7].getWidth(), false);
                                break;
                            case 1:
                                GraphicsUtil.drawButtonBackground(graphics, 27, buttonY, Role.fontImages[7].getWidth(), false);
                                GraphicsUtil.drawButtonBackground(graphics, rightX, buttonY, Role.fontImages[7].getWidth(), true);
                                break;
                            default:
                                break;
                        }
                        graphics.drawImage(Role.fontImages[7], 27 + width, buttonY + labelOffset, 0);
                        graphics.drawImage(Role.fontImages[5], rightX + width, buttonY + labelOffset, 0);
                    }
                    GraphicsUtil.drawToolbarButtons(graphics, 30, 5);
                    break;
                }
            default:
                break;
        }
        if (promptShown) {
            // The prompt box is as wide as its widest line plus 20 pixels.
            int boxWidth = TextMetrics.metrics.stringWidth(promptLines[0]) + 20;
            for (int i = 0; i < promptLines.length; i++) {
                boxWidth = Math.max(TextMetrics.metrics.stringWidth(promptLines[i]) + 20, boxWidth);
            }
            int boxHeight = TextMetrics.metrics.getHeight() * promptLines.length + 20;
            int boxX = 240 - boxWidth >> 1;
            int boxY = 320 - boxHeight >> 1;
            MiniGameScene.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
            boxX += 10;
            boxY += 10;
            graphics.setColor(16777215);
            for (int i = 0; i < promptLines.length; i++) {
                graphics.drawString(promptLines[i], boxX, boxY, 0);
                boxY += TextMetrics.metrics.getHeight();
            }
        }
    }

    /**
     * Draws the lines in place if they fit in height. Otherwise it clips to the area and scrolls
     * them up, starting just below the area and moving 3 pixels every second frame, and restarts
     * once all lines have passed the top. Example: 10 lines of height 16 need 160 pixels of a
     * 100-pixel area, and the offset resets at 260.
     */
    private void drawScrollingText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
        if (lines.length * TextMetrics.metrics.getHeight() <= height) {
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], x, y + i * TextMetrics.metrics.getHeight(), 0);
            }
            return;
        }
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x, y + height + i * TextMetrics.metrics.getHeight() - scrollOffset, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (MainCanvas.frameCounter % 2 == 0) {
            if (scrollOffset >= height + TextMetrics.metrics.getHeight() * lines.length) {
                scrollOffset = 0;
                return;
            }
            scrollOffset += 3;
        }
    }

    /**
     * Handles city keys. The left soft key opens the menu at its first item. An open hire dialog
     * takes every other key; otherwise the map, the place cursor or the place menu gets the key,
     * by screen.
     */
    private void keyCity(int key) {
        if (key == -6) {
            menuShown = true;
            this.menuIndex = 0;
            return;
        }
        if (City.battleFlag) {
            switch (key) {
                case -7:
                    City.battleFlag = false;
                    Role.needRedraw = true;
                    break;
                case -5:
                    // battleIndex 1 is the right button and only closes the dialog. Hiring with
                    // the left button needs 200 money, a team with room and an NPC not already in
                    // it. On success the money is paid, and the NPC joins the team and is removed
                    // from the place.
                    if (City.battleIndex == 1) {
                        City.battleFlag = false;
                        return;
                    }
                    if (InventoryPanel.money < 200) {
                        MainCanvas.instance.showMessage("\u91d1\u94b1\u4e0d\u8db3");
                    } else if (MainCanvas.instance.hasFullTeam()) {
                        MainCanvas.instance.showMessage("\u961f\u4f0d\u5df2\u6ee1");
                    } else if (MainCanvas.instance.isUnlocked(City.selectedId)) {
                        MainCanvas.instance.showMessage("\u5df2\u5904\u4e8e\u961f\u4f0d\u4e2d");
                    } else {
                        InventoryPanel.addMoney(-200);
                        Role npc = MainCanvas.instance.findOrCreateNpc(City.selectedId);
                        MainCanvas.instance.addTeamMember(npc);
                        MainCanvas.instance.showMessage(npc.name + "\u52a0\u5165\u4e86\u961f\u4f0d");
                        Role.needRedraw = true;
                        currentPlace.removeRoleById(City.selectedId);
                    }
                    City.battleFlag = false;
                    return;
                case -4:
                case -3:
                    City.battleIndex = City.battleIndex == 0 ? 1 : 0;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (screen) {
            case 0:
                keyMap(key);
                return;
            case 1:
                currentPlace.moveCursor(key);
                return;
            case 2:
                currentPlace.handleKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the two-button confirmations of rest (screen 9) and the shop (screen 10). Back
     * returns to the day selector or the quantity picker. Confirm on the left button starts
     * resting or buys, and left and right swap buttons.
     */
    private void keyConfirm(int key) {
        switch (key) {
            case -7:
                switch (screen) {
                    case 9:
                        restState = 0;
                        break;
                    case 10:
                        purchaseConfirmShown = false;
                        quantityDialogShown = true;
                        break;
                    default:
                        break;
                }
                Role.needRedraw = true;
                return;
            case -6:
            case -5:
                switch (screen) {
                    case 9:
                        if (restChoice == 0) {
                            restState = 2;
                            MainCanvas.instance.progress = 0;
                            break;
                        }
                        restState = 0;
                        break;
                    case 10:
                        if (purchaseChoice == 0) {
                            GoodsItem item = getSelectedItem();
                            // addReward's return value is the count actually added; anything below
                            // quantity means the inventory filled up part way.
                            GoodsItem copy = new GoodsItem(item);
                            int added = MainCanvas.instance.player.addReward(copy, quantity);
                            int complete = 1;
                            if (added < quantity) {
                                complete = 0;
                            }
                            if (complete != 0) {
                                InventoryPanel.addMoney(-item.getPrice() * quantity);
                                shopMessageShown = true;
                                shopMessage = "\u8d2d\u4e70\u6210\u529f";
                            } else {
                                // only the items that fit are paid for
                                InventoryPanel.addMoney(-item.getPrice() * added);
                                shopMessageShown = true;
                                shopMessage = "\u5546\u54c1\u680f\u5df2\u6ee1";
                            }
                        }
                        purchaseConfirmShown = false;
                        break;
                    default:
                        break;
                }
                Role.needRedraw = true;
                break;
            case -4:
            case -3:
                switch (screen) {
                    case 9:
                        restChoice = restChoice == 0 ? 1 : 0;
                        return;
                    case 10:
                        purchaseChoice = purchaseChoice == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Returns the item at shopCursor + shopScroll*6 in the current tab, or null past the end;
     * cursor 2 at scroll 1 gives item 8.
     */
    private GoodsItem getSelectedItem() {
        int index = shopCursor + shopScroll * 6;
        GoodsItem[] items = null;
        switch (Role.turnCount) {
            case 0:
                items = firstTabItems;
                break;
            case 1:
                items = secondTabItems;
                break;
            case 2:
                items = thirdTabItems;
                break;
            default:
                break;
        }
        if (index < items.length) {
            return items[index];
        }
        return null;
    }

    /**
     * Handles rest keys by restState. Keys are ignored while resting, any key closes the money
     * notice, and the confirmation goes to keyConfirm. Otherwise back leaves, confirm starts
     * resting (paid rest needs 5 money per day), and left and right wrap the days between 1 and 9.
     */
    private void keyRest(int key) {
        if (restState == 2) {
            return;
        }
        if (restState == 1) {
            restState = 0;
            return;
        }
        if (restState == 3) {
            keyConfirm(key);
            return;
        }
        switch (key) {
            case -7:
                screen = previousScreen;
                Role.needRedraw = true;
                break;
            case -5:
                if (paidRest) {
                    if (InventoryPanel.money >= restDays * 5) {
                        restState = 3;
                        restChoice = 0;
                        return;
                    }
                    restState = 1;
                    return;
                }
                restState = 2;
                MainCanvas.instance.progress = 0;
                return;
            case -4:
                if (restDays < 9) {
                    restDays++;
                    return;
                }
                restDays = 1;
                return;
            case -3:
                if (restDays > 1) {
                    restDays--;
                    return;
                }
                restDays = 9;
                return;
            default:
                break;
        }
    }

    /**
     * Handles journal keys. With the abandon dialog open, confirm on the left button sets the
     * quest on the current tab to status 0; the tab list is rebuilt only by the next openJournal.
     * Otherwise back or confirm closes the journal and resumes a waiting script if a script opened
     * it. The left soft key offers to abandon a task on a task tab, and other keys change tabs.
     */
    private void keyJournal(int key) {
        if (abandonDialogShown) {
            switch (key) {
                case -7:
                    abandonDialogShown = false;
                    Role.needRedraw = true;
                    return;
                case -5:
                    if (abandonChoice == 0) {
                        Quest task;
                        (task = (Quest) activeTasks.elementAt(Role.getTab() - 1)).status = 0;
                    }
                    abandonDialogShown = false;
                    Role.needRedraw = true;
                    break;
                case -4:
                case -3:
                    abandonChoice = abandonChoice == 0 ? 1 : 0;
                    return;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case -7:
            case -5:
                screen = previousScreen;
                Role.needRedraw = true;
                if (journalFromScript && MainCanvas.instance.pendingScript != null) {
                    journalFromScript = false;
                    MainCanvas.instance.pendingScript.state = 0;
                    return;
                }
                break;
            case -6:
                if (activeTasks.size() > 0 && Role.getTab() > 0) {
                    abandonDialogShown = true;
                    return;
                }
                break;
            default:
                MainCanvas.instance.player.handleTabKey(key);
                break;
        }
    }

    /**
     * Entry point for key presses. Keys are ignored while a script is pending unless that script
     * opened the journal; otherwise they are routed by screen. On screens 0 to 2, keys are also
     * ignored while a pending script has state 0, and they go to the menu when it is open.
     */
    public final void handleKeyDown(int key) {
        if (MainCanvas.instance.pendingScript != null && !journalFromScript) {
            return;
        }
        switch (screen) {
            case 3:
                MainCanvas.instance.player.handleTabKey(key);
                return;
            case 4:
                viewedNpc.handleInput(key);
                return;
            case 5:
                keyTeamEditor(key);
                return;
            case 6:
                MainCanvas.instance.player.handleKey(key);
                return;
            case 7:
                MainCanvas.instance.player.handleMartialKey(key);
                return;
            case 8:
                keyCharacterList(key);
                return;
            case 9:
                keyRest(key);
                return;
            case 10:
                keyShop(key);
                return;
            case 12:
                keyJournal(key);
                return;
            case 13:
                switch (key) {
                    case -7:
                        // cancel restores the previous volume, then falls through to close
                        MainCanvas.saveManager.adjustVolume(-MusicPlayer.volume);
                        MainCanvas.saveManager.adjustVolume(LeafMenuScreen.voiceVolume);
                    case -6:
                    case -5:
                        screen = previousScreen;
                        Role.needRedraw = true;
                        break;
                    case -4:
                    case -3:
                        LeafMenuScreen.handleSettingsKey(key);
                        return;
                    default:
                        break;
                }
                return;
            case 14:
                keyTreasury(key);
                return;
            default:
                if (MainCanvas.instance.pendingScript != null && MainCanvas.instance.pendingScript.state == 0) {
                    return;
                }
                if (menuShown) {
                    keyMenu(key);
                    return;
                }
                keyCity(key);
                break;
        }
    }

    /**
     * Handles character list keys. Back releases the viewed NPC's portrait when that NPC belongs
     * to another city and returns to charReturnScreen. Confirm views the highlighted NPC on screen
     * 4, left and right jump whole pages, and up and down move one row and start the held-key
     * repeat.
     */
    private void keyCharacterList(int key) {
        if (key == -7) {
            if (viewedNpc != null && viewedNpc.cityId != cityId) {
                GraphicsUtil.release(viewedNpc.portrait);
                viewedNpc.portrait = null;
            }
            viewedNpc = null;
            Role.needRedraw = true;
            screen = charReturnScreen;
            return;
        }
        switch (key) {
            case -6:
            case -5:
                {
                    previousScreen = screen;
                    screen = 4;
                    // Portraits of this city's NPCs are kept because onLoad loads them; a portrait
                    // from another city is released before a different NPC is viewed.
                    if (viewedNpc != null && viewedNpc.cityId != cityId) {
                        GraphicsUtil.release(viewedNpc.portrait);
                        viewedNpc.portrait = null;
                    }
                    viewedNpc = MainCanvas.instance.npcs[charCursor + charScroll];
                    int[] tabs;
                    Role.setPath(tabs = new int[]{16, 15});
                    Role.needRedraw = true;
                    Role.gameManager = this;
                    break;
                }
            case -4:
                if (charPage < charPageCount - 1) {
                    charPage++;
                    charScroll = charPage * rowsPerPage;
                    charCursor = 0;
                    Role.needRedraw = true;
                    return;
                }
                break;
            case -3:
                if (charPage > 0) {
                    charPage--;
                    charScroll = charPage * rowsPerPage;
                    charCursor = 0;
                    Role.needRedraw = true;
                    return;
                }
                break;
            case -2:
                if (charCursor < rowsPerPage - 1) {
                    charCursor++;
                } else if (charCursor + charScroll < 62) {
                    charScroll++;
                }
                // The page follows the highlighted index; with 15 rows, index 16 is on page 1.
                charPage = (charCursor + charScroll) / rowsPerPage;
                Role.needRedraw = true;
                if ((heldKeys & 2) == 0) {
                    heldKeys |= 2;
                    holdTicks = 0;
                    return;
                }
                break;
            case -1:
                if (charCursor > 0) {
                    charCursor--;
                } else if (charScroll > 0) {
                    charScroll--;
                }
                charPage = (charCursor + charScroll) / rowsPerPage;
                Role.needRedraw = true;
                if ((heldKeys & 1) == 0) {
                    heldKeys |= 1;
                    holdTicks = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the held-key bit on release so onUpdate stops repeating; only up and down on screen 8
     * are tracked.
     */
    public final void handleKeyUp(int key) {
        if (screen == 8) {
            switch (key) {
                case -2:
                    heldKeys &= ~2;
                    break;
                case -1:
                    heldKeys &= ~1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Frees the city's images, the portraits of placed NPCs, the face images, the place images and
     * NPC sprites, and empties the animation cache. Setting state 0 with progress 2 makes the next
     * load start at step 2, skipping player creation and loadCity, so the places and their NPCs
     * are reused.
     */
    public final void releaseResources() {
        ImageCache.cache.clear();
        GraphicsUtil.release(exp_num);
        GraphicsUtil.release(spareImage);
        GraphicsUtil.release(sitdown);
        GraphicsUtil.release(focusImage);
        GraphicsUtil.release(menuImage);
        GraphicsUtil.release(dateDigits);
        GraphicsUtil.release(timePanel);
        GraphicsUtil.release(bloodBar);
        GraphicsUtil.release(nameBar);
        if (peopleImages != null) {
            for (int i = 0; i < peopleImages.length; i++) {
                GraphicsUtil.release(peopleImages[i]);
                peopleImages[i] = null;
            }
            peopleImages = null;
        }
        bloodBar = null;
        timePanel = null;
        dateDigits = null;
        menuImage = null;
        focusImage = null;
        sitdown = null;
        spareImage = null;
        background = null;
        exp_num = null;
        for (int i = 0; i < places.length; i++) {
            for (int j = 0; j < places[i].slots.size(); j++) {
                Role npc;
                GraphicsUtil.release((npc = (Role) places[i].slots.elementAt(j)).portrait);
                npc.portrait = null;
            }
        }
        if (faceImages != null) {
            for (int i = 0; i < faceImages.length; i++) {
                GraphicsUtil.release(faceImages[i]);
                faceImages[i] = null;
            }
            faceImages = null;
        }
        if (places != null) {
            for (int i = 0; i < places.length; i++) {
                if (places[i] != null) {
                    GraphicsUtil.release(places[i].cityImage);
                    GraphicsUtil.release(places[i].fontImage);
                    GraphicsUtil.release(places[i].bgImage);
                    places[i].bgImage = null;
                    places[i].cityImage = null;
                    places[i].fontImage = null;
                    if (places[i].slots != null) {
                        for (int j = 0; j < places[i].slots.size(); j++) {
                            Role npc;
                            (npc = (Role) places[i].slots.elementAt(j)).sprite = null;
                        }
                    }
                }
            }
        }
        System.gc();
        animationCache.clear();
        super.state = 0;
        super.progress = 2;
    }

    /**
     * Releases everything and resets progress to 0, so the next load runs from step 1 and rebuilds
     * the city. Each place gets its own onExit, and the placement set is dropped.
     */
    public final void onExit() {
        releaseResources();
        logTitleLines = null;
        logTextLines = null;
        super.progress = 0;
        placedNpcs = null;
        if (places != null) {
            for (int i = 0; i < places.length; i++) {
                if (places[i] != null) {
                    places[i].onExit();
                }
            }
        }
        if (teamCandidates != null) {
            teamCandidates.removeAllElements();
            teamCandidates = null;
        }
        currentPlace = null;
        super.progress = 0;
        viewedNpc = null;
    }
}
