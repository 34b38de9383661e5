/*
 * Runs one city room: loadRoom reads the room's row from the shared roomTable and fills slots with
 * the NPC roles present, and buildLayout (run through ensureData while game.loading is set) places
 * them and merges them with CityData landmarks into depth-sorted draw arrays. The player steps a
 * cursor between slots by direction with moveCursor, and selectSlot builds an action menu from the
 * role id and cityType. handleKey then runs the chosen action through runMenuAction, which starts
 * scripts, battles or other screens by changing game.screen. A scrollable panel lists the player's
 * earned titles or a generated evaluation text, and while it is open it takes every key.
 * loadRoomTable must run before loadRoom, and buildMenu must run before drawMenu or handleKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class City extends GameState
{
    /**
     * Loaded in loadRoom from the file named "room_" + game.cityId + "_" + cityType + ".s".
     */
    public SaveFile room;
    /**
     * Read from column 2 of the room row; it picks the "/city/icon/<n>.png" image, and the value
     * 45 also loads a second "b" variant.
     */
    public int cityIcon;
    public Image cityImage, cityImageAlt;
    public Image fontImage;
    /**
     * Two-element x/y offset from posX/posY at which fontImage is drawn; loadImages sets it for a
     * few cityType values only.
     */
    public int[] fontOffset;

    public int state2;
    /**
     * Key into roomTable and into the room file name; layout slots, menu contents and the font
     * overlay all branch on it.
     */
    public int cityType;
    /**
     * Read from columns 3 and 4 of the room row; groupId is also matched against NPC sect to pull
     * sect members into the room.
     */
    public int groupId, rank;
    public Image overlayImage;
    /**
     * Roles present in the room, in the order loadRoom added them; selectedSlot and moveCursor
     * index into this Vector, not into slotObjects.
     */
    public Vector slots;
    public int selectedSlot;
    /**
     * Integer action codes for the open menu; each code is both an index into menuLabels and a
     * case of runMenuAction.
     */
    private Vector menuItems;
    /**
     * Pixel height of the menu body, kept as item count times font height by updateMenuHeight.
     */
    private int menuHeight;
    public int menuCursor;
    /**
     * Indexed by the action codes held in menuItems, so entries must stay in this order.
     */
    public static final String menuLabels[] =
    {
        "休息", "购买", "队伍", "解散", "配药",
        "打猎", "挖矿", "锻造", "谈话", "切磋",
        "袭击", "偷窃", "饮酒", "送礼", "习武",
        "教导", "雇佣", "鉴宝", "查看", "查看排名",
        "查看评价", "查看称号", "出售", "返回", "自宅",
        "任务", "采药"
    };

    /**
     * frameIndex cycles 0..5 for the bobbing icon; posX/posY and effectType come from column 6 +
     * cityId of the room row, and cityLevel from column 6.
     */
    public int frameIndex, posX, posY, effectType, cityLevel;
    public ConfirmDialog game;
    public CityData cityData;
    /**
     * Parallel to slotPositions: entry i of one always belongs with entry i of the other, and
     * every insert, remove and sort moves both together.
     */
    public Object slotObjects[];
    public int slotPositions[][];
    public Image bgImage;
    /**
     * Set by action 16, with battleIndex reset to 0 at the same time.
     */
    public static boolean battleFlag;
    public static int battleIndex;
    /**
     * roleId of the role last selected; removeRoleById sets it to 0 when the room becomes empty.
     */
    public static int selectedId;
    /**
     * Shared by all City instances; loadRoomTable must have run before any loadRoom call reads it.
     */
    public static DataTable roomTable;
    /**
     * Scratch buffer used only inside buildTitleLines and dropped afterwards.
     */
    private static StringBuffer sb;

    public Image badgeImage;
    /**
     * While true, paintTitle draws the panel and handleKey sends every key to handleTitleKey.
     */
    private boolean showTitlePanel;
    private String titleLines[];
    /**
     * titleOff is the first visible line, titleVisib how many lines show, and titleMode 0 for
     * earned titles or 1 for the evaluation text.
     */
    private int titleW, titleH, titleOff, titleVisib, titleMode;

    /**
     * Only stores the owner and type; loadRoom, loadImages and ensureData fill the rest.
     */
    public City(int i, ConfirmDialog g)
    {
        game = g;
        cityType = i;
        slots = new Vector();
        selectedSlot = 0;
        slotObjects = null;
    }

    public final void onEnter()
    {
    }

    public final void onLoad()
    {
    }

    public final void buildLayout()
    {
        // Layout is built only during loading; at any other time the call does nothing.
        if(!game.loading)
            return;
        // Without CityData the roles go to a fixed table of cell positions, each multiplied by 8
        // to get pixels; for example entry 2 gives (136, 256).
        if(cityData == null)
        {
            slotObjects = new Object[slots.size()];
            slotPositions = new int[slotObjects.length][2];
            Role actor = null;
            int pos[][] = null;
            if(cityType == 5 || cityType == 21)
                pos = new int[][] {
                    {
                        4, 22
                    }, {
                        11, 26
                    }, {
                        17, 32
                    }, {
                        23, 28
                    }, {
                        25, 22
                    }
                };
            else
                pos = new int[][] {
                    {
                        4, 22
                    }, {
                        11, 26
                    }, {
                        17, 32
                    }, {
                        23, 28
                    }, {
                        25, 22
                    }
                };
            int cnt = 0;
            // Indices 1..4 are shuffled, so entry 0 of pos is never handed out, and each unplaced
            // role takes the next shuffled index in turn.
            int ids[] = {
                1, 2, 3, 4
            };
            ids = GraphicsUtil.shuffle(ids);
            for(int i = 0; i < slots.size(); i++)
            {
                actor = (Role)slots.elementAt(i);
                // Roles with a positive roomId keep their current position; only the others get a
                // slot and have their home point reset to it.
                if(actor.roomId <= 0)
                {
                    int idx = ids[cnt];
                    actor.homeX = actor.posX = pos[idx][0] * 8;
                    actor.homeY = actor.posY = pos[idx][1] * 8;
                    cnt++;
                }
                slotPositions[i][0] = actor.posX;
                slotPositions[i][1] = actor.posY;
                slotObjects[i] = actor;
            }

        }
        else
        {
            // Roles fill the first slots.size() entries and CityData landmarks follow, each with
            // its own position row.
            slotObjects = new Object[cityData.objects.length + slots.size()];
            slotPositions = new int[slotObjects.length][2];
            Role actor = null;
            int cnt = 0;
            int idOffset = 0;
            // Cities in this list get idOffset 1 and so start their marker indices at 1.
            if(cityType == 3 || cityType == 5 || cityType == 21 || cityType == 25 || cityType == 32 || cityType == 44 || cityType == 45)
                idOffset = 1;
            int startIdx = 0;
            int ids[] = null;
            // these cities keep the first base position free
            if(idOffset != 0)
            {
                startIdx = 1;
                // With 5 markers and an offset of 1 the candidates are {1, 2, 3, 4}; without an
                // offset they are {0..4}. Each is shuffled before use.
                ids = new int[cityData.markers.length - startIdx];
                for(int i = 0; i < cityData.markers.length - startIdx; i++)
                    ids[i] = startIdx + i;

            }
            else
            {
                ids = new int[cityData.markers.length];
                for(int i = 0; i < cityData.markers.length; i++)
                    ids[i] = i;

            }
            ids = GraphicsUtil.shuffle(ids);
            for(int i = 0; i < slots.size(); i++)
            {
                actor = (Role)slots.elementAt(i);
                if(actor.roomId <= 0)
                {
                    int idx = ids[cnt];
                    actor.homeX = actor.posX = cityData.markers[idx][0] * 8;
                    actor.homeY = actor.posY = cityData.markers[idx][1] * 8;
                    cnt++;
                }
                slotObjects[i] = actor;
                slotPositions[i][0] = actor.posX;
                slotPositions[i][1] = actor.posY;
            }

            for(int i = 0; i < cityData.objects.length; i++)
            {
                slotObjects[i + slots.size()] = cityData.objects[i];
                // Columns 1 and 2 of objectData are cell coordinates, scaled by 8 like the role
                // markers.
                slotPositions[i + slots.size()][0] = cityData.objectData[i][1] * 8;
                slotPositions[i + slots.size()][1] = cityData.objectData[i][2] * 8;
            }

        }
        // Sorting last fixes the draw order of roles and landmarks together.
        sortSlots();
    }

    /**
     * If the actor is already in the arrays, only its stored position is refreshed; otherwise it
     * is appended as a new last entry. The arrays are not re-sorted here.
     */
    public final void addSlot(Role actor)
    {
        if(slotObjects != null)
        {
            for(int i = 0; i < slotObjects.length; i++)
                if(actor == slotObjects[i])
                {
                    slotPositions[i][0] = actor.posX;
                    slotPositions[i][1] = actor.posY;
                    return;
                }

            Object slotObjsTmp[] = slotObjects;
            int slotPosTmp[][] = slotPositions;
            int newLen = 0;
            if(slotObjsTmp != null)
                newLen = slotObjsTmp.length;
            slotObjects = new Object[newLen + 1];
            slotPositions = new int[newLen + 1][2];
            // Position rows are copied by reference, so the old int[2] rows are shared with the
            // new array.
            System.arraycopy(slotObjsTmp, 0, slotObjects, 0, slotObjsTmp.length);
            System.arraycopy(slotPosTmp, 0, slotPositions, 0, slotObjsTmp.length);
            slotPositions[slotObjsTmp.length][0] = actor.posX;
            slotPositions[slotObjsTmp.length][1] = actor.posY;
            slotObjects[slotObjsTmp.length] = actor;
        }
        else
        {
            slotObjects = new Object[1];
            slotPositions = new int[1][2];
            slotObjects[0] = actor;
            slotPositions[0][0] = actor.posX;
            slotPositions[0][1] = actor.posY;
        }
    }

    /**
     * Removes the first entry matching by reference and shifts later entries down one place; if
     * nothing matches, the arrays are left as they were. slotObjects must be non-null.
     */
    public final void removeSlot(Role role)
    {
        for(int i = 0; i < slotObjects.length; i++)
            if(role == slotObjects[i])
            {
                Object objTmp[] = slotObjects;
                int posTmp[][] = slotPositions;
                slotObjects = new Object[objTmp.length - 1];
                slotPositions = new int[posTmp.length - 1][2];
                System.arraycopy(objTmp, 0, slotObjects, 0, i);
                System.arraycopy(posTmp, 0, slotPositions, 0, i);
                for(int j = i; j < slotObjects.length; j++)
                {
                    slotObjects[j] = objTmp[j + 1];
                    slotPositions[j] = posTmp[j + 1];
                }

                return;
            }

    }

    // Insertion sort by x + y so that nearer objects are drawn later; landmarks keep their order
    public final void sortSlots()
    {
        Object tmpObj = null;
        int tmpPos[] = null;
        if(slotObjects == null)
            return;
        for(int i = 1; i < slotObjects.length; i++)
        {
            int pos = 0;
            while(pos < i)
            {
                // Two landmarks are never compared with each other, so only pairs that include a
                // role can trigger a move.
                if(!(slotObjects[pos] instanceof Landmark) || !(slotObjects[i] instanceof Landmark))
                {
                    // The comparison is strict, so equal x + y sums keep their current order; an
                    // entry at (0,0) (sum 0) moves in front of one at (8,16) (sum 24).
                    if(slotPositions[pos][1] + slotPositions[pos][0] > slotPositions[i][1] + slotPositions[i][0])
                    {
                        tmpPos = slotPositions[i];
                        tmpObj = slotObjects[i];
                        // Shift the block [pos, i) right by one and drop the saved entry into the
                        // gap at pos.
                        for(int j = i; j > pos; j--)
                        {
                            slotObjects[j] = slotObjects[j - 1];
                            slotPositions[j] = slotPositions[j - 1];
                        }

                        slotObjects[pos] = tmpObj;
                        slotPositions[pos] = tmpPos;
                        break;
                    }
                    pos++;
                    continue;
                }
                pos++;
            }
        }

    }

    public final void onUpdate()
    {
    }

    /**
     * Creates CityData only on the first call, loads it for cityLevel and then builds the layout,
     * which happens only if game.loading is set.
     */
    public final void ensureData()
        throws Exception
    {
        if(cityData == null)
        {
            cityData = new CityData();
            cityData.loadRoom(cityLevel);
            buildLayout();
        }
    }

    /**
     * Builds the evaluation text for title mode 1; titleW must already be set, because the split
     * width depends on it.
     */
    private void buildTitleLines()
    {
        // The template holds eight '@' placeholders, matching the eight values in as[].
        sb = new StringBuffer("\u6c5f\u6e56\u6392\u540d\u7b2c@\u7684\u5434\u8317\uff0c@\u5c81\u5df2\u7ecf\u5728\u6b66\u6797\u4e2d@\uff0c\u4e0d\u4ec5\u5728\u6b66\u827a\u4e0a@\uff0c\u5728\u54c1\u884c\u4e0a\u66f4\u662f@\uff0c\u8fde\u5927\u4fa0@\u90fd\u5bf9\u4ed6@\uff0c\u771f\u4e0d\u6127\u662f@\u554a\uff01");
        String as[] = new String[8];
        // Value computed by calcPrice from the number of NPCs stronger than the player.
        as[0] = "" + calcPrice(0, MainCanvas.instance.player.totalPower);
        as[1] = "" + (MainCanvas.instance.player.rank + MainCanvas.instance.player.age);
        as[2] = getPrestigeText(MainCanvas.instance.player);
        as[3] = getPowerText(MainCanvas.instance.player);
        as[4] = getVirtueText(MainCanvas.instance.player.virtue);
        // Picks one NPC entry at random; both its name and the description of its friendship go
        // into the text.
        int j = GraphicsUtil.randomInRange(0, 63);
        as[5] = ((Role)MainCanvas.instance.npcs[j]).name;
        as[6] = getFameText(MainCanvas.instance.npcs[j].friendship);
        // saveVersion is used as a bitmask of earned titles; when it is zero a fixed text is used
        // instead.
        if(InventoryPanel.saveVersion != 0)
        {
            String titles[] = titlesFromMask(InventoryPanel.saveVersion);
            as[7] = titles[GraphicsUtil.randomInRange(0, titles.length)];
        } else
        {
            as[7] = "\u6c5f\u6e56\u5c0f\u867e\u7c73";
        }
        // replace each '@' placeholder in turn
        for(int k = 0; k < as.length; k++)
        {
            // Each pass finds the first '@' still left, so the values go in strictly in as[]
            // order.
            int l = sb.toString().indexOf("@");
            sb.deleteCharAt(l);
            sb.insert(l, as[k]);
        }

        // The finished text is split at '|' and wrapped to the panel width minus 30 pixels.
        titleLines = GraphicsUtil.splitTextByWidth(sb.toString(), '|', titleW - 30);
        sb = null;
    }

    /**
     * Bit j of the mask (j from 0 to 20) adds titleName(j); a mask of 6 gives the names for 1 and
     * 2. If no bit is set the result is null.
     */
    private static String[] titlesFromMask(int i)
    {
        Vector vector = new Vector();
        for(int j = 0; j < 21; j++)
            if((i & 1 << j) != 0)
                vector.addElement(titleName(j));

        if(vector.size() > 0)
        {
            String as[] = new String[vector.size()];
            for(int k = 0; k < as.length; k++)
                as[k] = (String)vector.elementAt(k);

            return as;
        } else
        {
            return null;
        }
    }

    /**
     * Bands: up to 30, 50, 70, 80, 90 and 100 each map to one text; values above 100 leave the
     * result null.
     */
    private static String getFameText(int i)
    {
        String s = null;
        if(i <= 30)
            s = "\u4E0D\u5C51\u4E00\u987E";
        else
        if(i <= 50)
            s = "\u6709\u6240\u987E\u8651";
        else
        if(i <= 70)
            s = "\u522E\u76EE\u76F8\u770B";
        else
        if(i <= 80)
            s = "\u8D5E\u4E0D\u7EDD\u53E3";
        else
        if(i <= 90)
            s = "\u4E94\u4F53\u6295\u5730";
        else
        if(i <= 100)
            s = "\u9876\u793C\u819C\u62DC";
        return s;
    }

    /**
     * Ten bands of width 10 from 10 up to 100; values above 100 leave the result null.
     */
    private static String getVirtueText(int i)
    {
        String s = null;
        if(i <= 10)
            s = "\u7F44\u7AF9\u96BE\u4E66";
        else
        if(i <= 20)
            s = "\u7A77\u51F6\u6781\u6076";
        else
        if(i <= 30)
            s = "\u5341\u6076\u4E0D\u8D66";
        else
        if(i <= 40)
            s = "\u4F5C\u6076\u591A\u7AEF";
        else
        if(i <= 50)
            s = "\u5FB7\u6D45\u884C\u8584";
        else
        if(i <= 60)
            s = "\u4E0E\u4EBA\u4E3A\u5584";
        else
        if(i <= 70)
            s = "\u5584\u884C\u5929\u4E0B";
        else
        if(i <= 80)
            s = "\u660E\u5FB7\u60DF\u99A8";
        else
        if(i <= 90)
            s = "\u5FB7\u539A\u6D41\u5149";
        else
        if(i <= 100)
            s = "\u6D41\u82B3\u4E07\u91CC";
        return s;
    }

    /**
     * Bands at 50, 100, 300, 500, 1000, 1500 and 2000; anything above 2000 gets the last text, so
     * every reputation gets a text.
     */
    private static String getPrestigeText(Role role)
    {
        String s = null;
        int i = role.reputation;
        if(i <= 50)
            s = "\u95FB\u6240\u672A\u95FB";
        else
        if(i <= 100)
            s = "\u5C0F\u6709\u540D\u6C14";
        else
        if(i <= 300)
            s = "\u540D\u58F0\u5927\u566A";
        else
        if(i <= 500)
            s = "\u810D\u7099\u4EBA\u53E3";
        else
        if(i <= 1000)
            s = "\u6781\u5BCC\u76DB\u540D";
        else
        if(i <= 1500)
            s = "\u5982\u96F7\u8D2F\u8033";
        else
        if(i <= 2000)
            s = "\u5982\u65E5\u4E2D\u5929";
        else
            s = "\u540D\u5782\u5343\u53E4";
        return s;
    }

    /**
     * Bands at 30, 40, 50, 60, 70, 80, 85, 90, 95 and 100, and anything above 100 gets the last
     * text, so every value maps to one.
     */
    private static String getPowerText(Role role)
    {
        String s = null;
        int i = role.totalPower;
        if(i <= 30)
            s = "\u5E73\u6DE1\u65E0\u5947";
        else
        if(i <= 40)
            s = "\u7565\u77E5\u4E00\u4E8C";
        else
        if(i <= 50)
            s = "\u9A6C\u9A6C\u864E\u864E";
        else
        if(i <= 60)
            s = "\u767B\u5802\u5165\u5BA4";
        else
        if(i <= 70)
            s = "\u9A7E\u8F7B\u5C31\u719F";
        else
        if(i <= 80)
            s = "\u7089\u706B\u7EAF\u9752";
        else
        if(i <= 85)
            s = "\u65E0\u53EF\u6311\u5254";
        else
        if(i <= 90)
            s = "\u767B\u5CF0\u9020\u6781";
        else
        if(i <= 95)
            s = "\u65E0\u4E0E\u4F26\u6BD4";
        else
        if(i <= 100)
            s = "\u795E\u9B3C\u83AB\u53CA";
        else
        if(i > 100)
            s = "\u5929\u4E0B\u65E0\u654C";
        return s;
    }

    public final void onDraw(Graphics g)
    {
    }


    /**
     * Any exception while loading is printed and swallowed, so the caller never sees it.
     */
    public final void loadImages()
        throws Exception
    {
        try
        {
            cityImage = GraphicsUtil.loadImage(cityImage, "/city/icon/" + cityIcon + ".png");
            if(cityIcon == 45)
                cityImageAlt = GraphicsUtil.loadImage(cityImageAlt, "/city/icon/" + cityIcon + "b.png");
            // Allocated before the switch, so drawCity can read fontOffset even for cities without
            // a font overlay.
            fontOffset = new int[2];
            // Only these city types have a font overlay, each with its own offset; every other
            // type leaves fontImage as it was.
            switch(cityType)
            {
            case 16:
            case 22:
                fontOffset[0] = 38;
                fontOffset[1] = 77;
                fontImage = GraphicsUtil.loadImage(fontImage, "/city/icon/font_" + cityType + ".png");
                return;

            case 26:
            case 43:
                fontOffset[0] = 43;
                fontOffset[1] = 32;
                fontImage = GraphicsUtil.loadImage(fontImage, "/city/icon/font_" + cityType + ".png");
                return;

            case 12:
                fontOffset[0] = 42;
                fontOffset[1] = 10;
                fontImage = GraphicsUtil.loadImage(fontImage, "/city/icon/font_" + cityType + ".png");
                return;

            case 19:
                fontOffset[0] = 52;
                fontOffset[1] = 65;
                fontImage = GraphicsUtil.loadImage(fontImage, "/city/icon/font_" + cityType + ".png");
                return;

            case 29:
                fontOffset[0] = 38;
                fontOffset[1] = 77;
                fontImage = GraphicsUtil.loadImage(fontImage, "/city/icon/font_" + cityType + ".png");
                break;

            default:
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Releases images, scripts and references so the room can be collected after it is left.
     */
    public final void onExit()
    {
        sb = null;
        game = null;
        slots = null;
        GraphicsUtil.release(bgImage);
        bgImage = null;
        GraphicsUtil.release(badgeImage);
        badgeImage = null;
        releaseSlots();
        cityData = null;
        if(menuItems != null)
        {
            menuItems.removeAllElements();
            menuItems = null;
        }
        if(slots != null)
        {
            slots.removeAllElements();
            slots = null;
        }
    }

    /**
     * k starts at 1 and counts the first 63 NPCs (other than role id i) with more totalPower than
     * j. For k = 5 and j = 40 the result is 1 + 36/6 + 5*20 = 107; for k = 1 and j = 70 it is 1.
     */
    private static int calcPrice(int i, int j)
    {
        int k = 1;
        for(int l = 0; l < 63; l++)
            if(MainCanvas.instance.npcs[l].roleId != i && MainCanvas.instance.npcs[l].totalPower > j)
                k++;

        return 1 + (k + 1) * (k + 1) / 6 + 5 * Math.max(0, 60 - j);
    }

    /**
     * Room row columns: 2 icon, 3 group, 4 rank, 5 comma-separated NPC ids ("0" means none), 6
     * city level, and 6 + cityId "x;y[;effect]".
     */
    public final void loadRoom()
    {
        room = SaveFile.load("room_" + game.cityId + "_" + cityType + ".s");
        String as[] = roomTable.findRow("" + cityType);
        cityIcon = Integer.parseInt(as[2]);
        groupId = Integer.parseInt(as[3]);
        rank = Integer.parseInt(as[4]);
        state2 = 0;
        String strArr[] = GraphicsUtil.splitString(as[5], ',');
        if(!strArr[0].equals("0"))
            for(int i = 0; i < strArr.length; i++)
            {
                int npcId = Integer.parseInt(strArr[i]);
                // NPCs for which MainCanvas.isUnlocked is true are skipped and do not appear in
                // this room.
                if(!MainCanvas.instance.isUnlocked(npcId))
                {
                    SkillPage role = MainCanvas.instance.findOrCreateNpc(npcId);
                    if(npcId == 70)
                        role.sect = groupId;
                    if(role != null)
                    {
                        slots.addElement(role);
                        role.loadSprite();
                        // Marks the NPC as placed in a bitset of 63 bits per long: id 70 sets bit
                        // 7 of word 1.
                        game.placedNpcs[npcId / 63] |= 1L << npcId % 63;
                    }
                }
            }

        cityLevel = Integer.parseInt(as[6]);
        if((strArr = GraphicsUtil.splitString(as[6 + game.cityId].trim(), ';')) != null && strArr.length > 1)
        {
            posX = Integer.parseInt(strArr[0]);
            posY = Integer.parseInt(strArr[1]);
            if(strArr.length > 2)
            {
                effectType = Integer.parseInt(strArr[2]);
                // An effect value of 1 is turned into transform 2 before being passed to
                // drawRegion.
                if(effectType == 1)
                    effectType = 2;
            }
        }
        // Group rooms visited with cityCountry 0 also take in every NPC of the same sect with
        // roleId up to 63 that is neither unlocked nor already placed.
        if(groupId > 0 && game.cityCountry == 0)
        {
            for(int i = 0; i < MainCanvas.instance.npcs.length; i++)
            {
                // The last test is the local placedNpcs bit check, so an NPC added from column 5
                // is not added a second time here.
                if(MainCanvas.instance.isUnlocked(MainCanvas.instance.npcs[i].roleId) || MainCanvas.instance.npcs[i].sect != groupId || MainCanvas.instance.npcs[i].roleId > 63 || isUnlocked(MainCanvas.instance.npcs[i]))
                    continue;
                int npcId = MainCanvas.instance.npcs[i].roleId;
                slots.addElement(MainCanvas.instance.npcs[i]);
                MainCanvas.instance.npcs[i].loadSprite();
                game.placedNpcs[npcId / 63] |= 1L << npcId % 63;
            }

        }
    }

    /**
     * Tests the placedNpcs bit that loadRoom sets for this role id.
     */
    private boolean isUnlocked(SkillPage role)
    {
        if((game.placedNpcs[role.roleId / 63] & 1L << role.roleId % 63) != 0L)
            return true;
        return false;
    }

    /**
     * Draws the side image, the badge and the mirrored side image (transform 2) centred on the
     * city icon. For an icon 60 wide, sides 10 and a badge 30 wide, the total is 50, so x starts
     * at posX + 5, clamped to the 240x320 screen.
     */
    private void drawBadge(Graphics g)
    {
        int j = ConfirmDialog.sideImage.getWidth() * 2 + badgeImage.getWidth();
        int k = 0;
        k = posX + (cityImage.getWidth() - j >> 1);
        int l = 0;
        l = posY + (cityImage.getHeight() - ConfirmDialog.sideImage.getHeight() >> 1);
        k = Math.max(0, Math.min(k, 240 - j));
        l = Math.max(0, Math.min(l, 320 - ConfirmDialog.sideImage.getHeight()));
        g.drawImage(ConfirmDialog.sideImage, k, l, 0);
        k += ConfirmDialog.sideImage.getWidth();
        g.drawImage(badgeImage, k, l, 0);
        k += badgeImage.getWidth();
        GraphicsUtil.getInstance().drawRegion(g, ConfirmDialog.sideImage, 0, 0, ConfirmDialog.sideImage.getWidth(), ConfirmDialog.sideImage.getHeight(), 2, k, l);
    }

    /**
     * When flag is set the icon is animated: frames 0-2 draw at posY and frames 3-5 one pixel
     * higher, and the frame advances once per call; the badge is also drawn. Without flag the
     * frame does not advance.
     */
    public final void drawCity(Graphics g, boolean flag)
    {
        int i = posY;
        if(flag)
        {
            if(frameIndex < 3)
            {
                if(effectType == 0)
                {
                    // City id 5 with icon 45 uses the alternate image; a non-zero effectType draws
                    // the icon through drawRegion with that transform instead.
                    if(game.cityId == 5 && cityIcon == 45)
                        g.drawImage(cityImageAlt, posX, i, 0);
                    else
                        g.drawImage(cityImage, posX, i, 0);
                } else
                {
                    GraphicsUtil.getInstance().drawRegion(g, cityImage, 0, 0, cityImage.getWidth(), cityImage.getHeight(), effectType, posX, i);
                }
            } else
            {
                i--;
                if(effectType == 0)
                {
                    if(game.cityId == 5 && cityIcon == 45)
                        g.drawImage(cityImageAlt, posX, i, 0);
                    else
                        g.drawImage(cityImage, posX, i, 0);
                } else
                {
                    GraphicsUtil.getInstance().drawRegion(g, cityImage, 0, 0, cityImage.getWidth(), cityImage.getHeight(), effectType, posX, i);
                }
            }
            frameIndex = ++frameIndex % 6;
            if(fontImage != null)
                g.drawImage(fontImage, posX + fontOffset[0], i + fontOffset[1], 0);
            drawBadge(g);
            return;
        }

        if(effectType == 0)
        {
            if(game.cityId == 5 && cityIcon == 45)
                g.drawImage(cityImageAlt, posX, i, 0);
            else
                g.drawImage(cityImage, posX, i, 0);
        } 
        else
        {
            GraphicsUtil.getInstance().drawRegion(g, cityImage, 0, 0, cityImage.getWidth(), cityImage.getHeight(), effectType, posX, i);
        }
        if(fontImage != null)
        {
            g.drawImage(fontImage, posX + fontOffset[0], i + fontOffset[1], 0);
        }
    }

    public final void paintTitle(Graphics graphics)
    {
        if(showTitlePanel)
            drawTitlePanel(graphics);
    }

    /**
     * Centres the panel on a 240x320 screen, draws the header for titleMode and then at most
     * titleVisib lines starting at titleOff. When titleLines is null, a centred empty-state text
     * is shown instead.
     */
    private void drawTitlePanel(Graphics graphics)
    {
        int i = 240 - titleW >> 1;
        int j = 320 - titleH >> 1;
        MiniGameScene.drawPanel(graphics, i, j, titleW, titleH);
        j += 10;
        graphics.setColor(0);
        switch(titleMode)
        {
        case 0:
            String s = "\u5DF2\u83B7\u5F97\u7684\u79F0\u53F7";
            graphics.drawString(s, i + (titleW - TextMetrics.metrics.stringWidth(s) >> 1), j, 0);
            break;

        case 1:
            String reviewHeader = "\u6C5F\u6E56\u8BC4\u4EF7";
            graphics.drawString(reviewHeader, i + (titleW - TextMetrics.metrics.stringWidth(reviewHeader) >> 1), j, 0);
            break;
        }
        if(titleLines != null)
        {
            // Mode 0 centres every line on the width of the first line; mode 1 indents by 15
            // pixels.
            if(titleMode == 0)
                i += titleW - TextMetrics.metrics.stringWidth(titleLines[0]) >> 1;
            else
                i += 15;
            j += TextMetrics.metrics.getHeight();
            for(int k = titleOff; k < titleOff + titleVisib; k++)
            {
                if(k >= titleLines.length)
                    return;
                graphics.drawString(titleLines[k], i, j, 0);
                j += TextMetrics.metrics.getHeight();
            }

        } else
        {
            String emptyText = "\u5F53\u524D\u6CA1\u6709\u79F0\u53F7";
            graphics.drawString(emptyText, i + (titleW - TextMetrics.metrics.stringWidth(emptyText) >> 1), j + (titleH - TextMetrics.metrics.getHeight() >> 1) - 10, 0);
        }
    }

    /**
     * Needs buildMenu to have run for the selected slot. The talk bubble sits on the bottom edge,
     * and the menu box (x 106, width 79) is stacked above it with a top cap, the body rows and a
     * flipped bottom cap.
     */
    public final void drawMenu(Graphics g)
    {
        Role role = (Role)slots.elementAt(selectedSlot);
        int i = 320 - ConfirmDialog.talkBubble.getHeight();
        g.drawImage(ConfirmDialog.talkBubble, 0, i, 0);
        if(role.useOtherIcon)
        {
            int nameY = i + 6;
            // Names of exactly four characters start at x 9; any other length is pushed right by
            // one character width.
            if(role.name.length() == 4)
                GraphicsUtil.drawOutlinedText(g, role.name, 9, nameY, 0, 0xffff00, 0);
            else
                GraphicsUtil.drawOutlinedText(g, role.name, 9 + TextMetrics.metrics.charWidth('\u4F60'), nameY, 0, 0xffff00, 0);
        } 
        else
        {
            GraphicsUtil.drawOutlinedText(g, role.name, 9, 320 - TextMetrics.metrics.getHeight() - 2 - 6, 0, 0xffff00, 0);
            g.drawImage(role.portrait, -12, (320 - TextMetrics.metrics.getHeight() - 2 - role.portrait.getHeight()) - 2 - 6, 0);
        }
        g.setColor(0xffffff);
        if(role.roleId == 0)
            g.drawString("\u5E72\u70B9\u4EC0\u4E48\u5462", role.portrait.getWidth(), i + 4, 0);
        else
            g.drawString("\u9601\u4E0B\u6709\u4F55\u8D35\u5E72", role.portrait.getWidth(), i + 4, 0);
        // Moves i up by the body height, two cap heights and 10 pixels, so the whole box ends just
        // above the bubble.
        g.drawImage(ConfirmDialog.menuImage, 106, i -= menuHeight + ConfirmDialog.menuImage.getHeight() * 2 + 10, 0);
        int j;
        int k = j = i + ConfirmDialog.menuImage.getHeight();
        g.setColor(330291);
        g.fillRect(106, j, 79, menuHeight);
        for(int itemIndex = 0; itemIndex < menuItems.size(); itemIndex++)
        {
            Integer integer = (Integer)menuItems.elementAt(itemIndex);
            if(itemIndex == menuCursor)
            {
                g.setColor(662638);
                int textOffset = 79 - TextMetrics.metrics.stringWidth(menuLabels[integer.intValue()]) >> 1;
                // The highlight bar is clipped to the row and the clip is then reset to the full
                // screen before the text is drawn over it.
                g.setClip(107, k - 1, 78, TextMetrics.metrics.getHeight() + 1);
                MainCanvas.drawHeaderBar(g, 101, k - 1, 85);
                g.setClip(0, 0, 240, 320);
                g.drawString(menuLabels[integer.intValue()], 106 + textOffset, k, 0);
            } else
            {
                g.setColor(13619694);
                int textOffset = 79 - TextMetrics.metrics.stringWidth(menuLabels[integer.intValue()]) >> 1;
                g.drawString(menuLabels[integer.intValue()], 106 + textOffset, k, 0);
            }
            k += TextMetrics.metrics.getHeight();
        }

        g.setColor(13619694);
        int edgeHeight = ConfirmDialog.menuImage.getHeight();
        g.setClip(106, j - edgeHeight, 79, menuHeight + 2 * edgeHeight);
        g.drawRect(107, j - edgeHeight, 76, menuHeight + 2 * edgeHeight);
        g.setClip(0, 0, 240, 320);
        // k is now just past the last row, so the cap drawn with transform 3 closes the bottom of
        // the box.
        GraphicsUtil.getInstance().drawRegion(g, ConfirmDialog.menuImage, 0, 0, ConfirmDialog.menuImage.getWidth(), ConfirmDialog.menuImage.getHeight(), 3, 106, k);
    }

    /**
     * Releases each role's own script by its questId and clears the reference.
     */
    private void releaseSlots()
    {
        if(slots != null)
        {
            for(int i = 0; i < slots.size(); i++)
            {
                Role role = (Role)slots.elementAt(i);
                if(role.ownScript != null)
                {
                    SaveFile.release(role.ownScript.questId);
                    role.ownScript = null;
                }
            }

        }
    }

    /**
     * Rules: role 50 gets codes 19-21; role 0 gets city-specific codes; all other roles get 8,
     * plus 18, 13, 14 and 9 when roleId is at most 63, plus city, role and permission extras. A
     * role with id 10 in city type 1 gets 18, 13, 14, 8, 9, 12. The cursor always resets to 0.
     */
    private void buildMenu()
    {
        if(menuItems == null)
            menuItems = new Vector();
        else
            menuItems.removeAllElements();
        Role actor = (Role)slots.elementAt(selectedSlot);
        if(actor.roleId == 50)
        {
            menuItems.addElement(new Integer(19));
            menuItems.addElement(new Integer(20));
            menuItems.addElement(new Integer(21));
            menuCursor = 0;
            updateMenuHeight();
            return;
        }
        if(actor.roleId == 0)
        {
            switch(cityType)
            {
            case 5:
            case 21:
            case 25:
            case 32:
            case 44:
                menuItems.addElement(new Integer(5));
                menuItems.addElement(new Integer(6));
                menuItems.addElement(new Integer(26));
                break;

            case 3:
                // Disband (3) is offered when the team has more than one member, otherwise team
                // (2); rest (0) follows either way.
                if(MainCanvas.instance.team != null && MainCanvas.instance.team.length > 1)
                    menuItems.addElement(new Integer(3));
                else
                    menuItems.addElement(new Integer(2));
                menuItems.addElement(new Integer(0));
                break;

            case 45:
                menuItems.addElement(new Integer(4));
                break;
            }
            menuCursor = 0;
            updateMenuHeight();
            return;
        }
        if(actor.roleId <= 63)
        {
            menuItems.addElement(new Integer(18));
            menuItems.addElement(new Integer(13));
            menuItems.addElement(new Integer(14));
        }
        menuItems.addElement(new Integer(8));
        if(actor.roleId <= 63)
            menuItems.addElement(new Integer(9));
        else
        if(actor.roleId == 69)
            menuItems.addElement(new Integer(7));
        switch(cityType)
        {
        case 2:
        case 4:
            if(actor.roleId == 66)
            {
                menuItems.addElement(new Integer(1));
                menuItems.addElement(new Integer(22));
                menuItems.addElement(new Integer(17));
            }
            if(actor.roleId <= 63)
                menuItems.addElement(new Integer(11));
            break;

        case 5:
        case 15:
        case 18:
        case 21:
        case 25:
        case 28:
        case 32:
        case 35:
        case 39:
            if(actor.roleId <= 63)
                menuItems.addElement(new Integer(10));
            break;

        case 1:
            if(actor.roleId <= 63)
                menuItems.addElement(new Integer(12));
            break;
        }
        if(actor.roleId == 67)
            menuItems.addElement(new Integer(0));
        // Roles 65, 68 and 70 share code 25, and runMenuAction picks their script by roleId.
        if(actor.roleId == 65 || actor.roleId == 68 || actor.roleId == 70)
            menuItems.addElement(new Integer(25));
        if(canUseAction(actor))
            menuItems.addElement(new Integer(15));
        if(isSpecialSlot(actor))
            menuItems.addElement(new Integer(16));
        menuCursor = 0;
        updateMenuHeight();
    }

    private void updateMenuHeight()
    {
        menuHeight = menuItems.size() * TextMetrics.metrics.getHeight();
    }

    /**
     * Removes the first role with this id and clamps the cursor: with 3 roles and slot 2 selected,
     * removing one leaves slot 1 selected. It then returns to screen 1.
     */
    public final void removeRoleById(int i)
    {
        for(int j = 0; j < slots.size(); j++)
        {
            Role role = (Role)slots.elementAt(j);
            if(role.roleId == i)
            {
                slots.removeElementAt(j);
                if(slots.size() == 0)
                {
                    selectedId = 0;
                } else
                {
                    selectedSlot = Math.min(slots.size() - 1, selectedSlot);
                    Role current = (Role)slots.elementAt(selectedSlot);
                    selectedId = current.roleId;
                }
                game.screen = 1;
                Role.needRedraw = true;
                return;
            }
        }

    }

    public final void handleKeyUp(int i)
    {
    }

    public final void handleKeyDown(int i)
    {
    }

    /**
     * While the title panel is open it takes every key. Up/down wrap around the menu: with 3
     * items, up from 0 goes to 2.
     */
    public final void handleKey(int i)
    {
        if(showTitlePanel)
        {
            handleTitleKey(i);
            return;
        }
        switch(i)
        {
        case -7: 
            game.screen = 1;
            Role.needRedraw = true;
            break;

        case -5: 
            runMenuAction(((Integer)menuItems.elementAt(menuCursor)).intValue());
            break;

        case -1: 
            if(menuCursor > 0)
                menuCursor--;
            else
                menuCursor = Math.max(0, menuItems.size() - 1);
            break;

        case -2: 
            if(menuCursor < menuItems.size() - 1)
                menuCursor++;
            else
                menuCursor = 0;
            break;
        }
    }

    /**
     * Distance is |dx| + |dy|. A primary candidate must lie strictly on the pressed side and have
     * its offset along that axis larger than the cross offset; a fallback only needs to lie on
     * that side. From (100,100), (110,60) is a primary at 50 and wins over a fallback (40,90) at
     * 70.
     */
    public final void moveCursor(int keyCode)
    {
        int dx = 0;
        int dy = 0;
        // 1000 acts as "no candidate yet", so any real distance below it replaces it.
        int bestDistance = 1000;
        int distance = 0;
        int nearestIndex = selectedSlot;
        int fallbackIndex = selectedSlot;
        int fallbackDistance = 1000;
        Role actor = null;
        if(slots != null && selectedSlot < slots.size())
            actor = (Role)slots.elementAt(selectedSlot);
        // pick the nearest slot in the pressed direction, preferring ones mostly along that axis
        switch(keyCode)
        {
        default:
            break;

        case -1: 
            for(int i = 0; i < slots.size(); i++)
            {
                Role candidate = (Role)slots.elementAt(i);
                dx = Math.abs(candidate.posX - actor.posX);
                dy = Math.abs(candidate.posY - actor.posY);
                distance = dx + dy;
                if(i != selectedSlot && candidate.posY < actor.posY && dx < dy && bestDistance > distance)
                {
                    bestDistance = distance;
                    nearestIndex = i;
                    continue;
                }
                if(candidate.posY < actor.posY && fallbackDistance > distance)
                {
                    fallbackDistance = distance;
                    fallbackIndex = i;
                }
            }

            break;

        case -2: 
            for(int i = 0; i < slots.size(); i++)
            {
                Role candidate = (Role)slots.elementAt(i);
                dx = Math.abs(candidate.posX - actor.posX);
                dy = Math.abs(candidate.posY - actor.posY);
                distance = dx + dy;
                if(i != selectedSlot && candidate.posY > actor.posY && dx < dy && bestDistance > distance)
                {
                    bestDistance = distance;
                    nearestIndex = i;
                    continue;
                }
                if(candidate.posY > actor.posY && fallbackDistance > distance)
                {
                    fallbackDistance = distance;
                    fallbackIndex = i;
                }
            }

            break;

        case -3: 
            for(int i = 0; i < slots.size(); i++)
            {
                Role candidate = (Role)slots.elementAt(i);
                dx = Math.abs(candidate.posX - actor.posX);
                dy = Math.abs(candidate.posY - actor.posY);
                distance = dx + dy;
                if(i != selectedSlot && candidate.posX < actor.posX && dx > dy && bestDistance > distance)
                {
                    bestDistance = distance;
                    nearestIndex = i;
                } 
                else if(candidate.posX < actor.posX && fallbackDistance > distance)
                {
                    fallbackDistance = distance;
                    fallbackIndex = i;
                }
            }

            break;

        case -4: 
            for(int i = 0; i < slots.size(); i++)
            {
                Role candidate = (Role)slots.elementAt(i);
                dx = Math.abs(candidate.posX - actor.posX);
                dy = Math.abs(candidate.posY - actor.posY);
                distance = dx + dy;
                if(i != selectedSlot && candidate.posX > actor.posX && dx > dy && bestDistance > distance)
                {
                    bestDistance = distance;
                    nearestIndex = i;
                } 
                else if(candidate.posX > actor.posX && fallbackDistance > distance)
                {
                    fallbackDistance = distance;
                    fallbackIndex = i;
                }
            }

            break;

        case -5: 
            selectSlot();
            break;

        case -7: 
            resetCursor();
            break;
        }
        // The nearest primary candidate wins; otherwise the nearest fallback is used, and if
        // neither was found the selection stays.
        if(nearestIndex != selectedSlot)
            selectedSlot = nearestIndex;
        else
        if(fallbackIndex != selectedSlot)
            selectedSlot = fallbackIndex;
    }

    /**
     * Returns to screen 0 with the first slot selected; in city types 5 and 3, InventoryPanel
     * entries are also removed from slots.
     */
    public final void resetCursor()
    {
        game.screen = 0;
        Role.needRedraw = true;
        selectedSlot = 0;
        if(cityType == 5 || cityType == 3)
            for(int i = 0; i < slots.size(); i++)
                if(slots.elementAt(i) instanceof InventoryPanel)
                {
                    slots.removeElementAt(i);
                    // Stepping back keeps the loop from skipping the element that has just shifted
                    // into index i.
                    i--;
                }

    }

    /**
     * Only two city/role pairs get action 16: role 31 in city type 6 and role 29 in city type 10.
     */
    private boolean isSpecialSlot(Role role)
    {
        if(cityType == 6 && role.roleId == 31)
            return true;
        if(cityType == 10 && role.roleId == 29)
            return true;
        return false;
    }

    /**
     * Roles with ids above 63 never qualify; city type 3 always qualifies. In the listed types the
     * role must share a non-zero sect with the player, be the player's spouse, or have actionMode
     * 1, and its post must not be 1.
     */
    private boolean canUseAction(Role role)
    {
        if(role.roleId > 63)
            return false;
        if(cityType == 3)
            return true;
        switch(cityType)
        {
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 29:
        case 30:
        case 31:
        case 32:
            if((role.sect == MainCanvas.instance.player.sect && role.sect != 0 || MainCanvas.instance.player.wifeId == role.roleId || role.actionMode == 1) && role.post != 1)
                return true;
            break;
        }
        return false;
    }

    /**
     * An index past the end of slots is ignored. Otherwise it opens the menu screen, records
     * selectedId, rebuilds the menu and then runs the role's own script if it has one.
     */
    private void selectSlot()
    {
        if(selectedSlot < slots.size())
        {
            game.screen = 2;
            Role.needRedraw = true;
            Role role = (Role)slots.elementAt(selectedSlot);
            selectedId = role.roleId;
            buildMenu();
            if(role.ownScript != null)
                MainCanvas.instance.runScript(role.ownScript);
        }
    }

    /**
     * Loads the table once; later calls reuse it until releaseRoomTable clears it.
     */
    public static void loadRoomTable()
    {
        if(roomTable == null)
            roomTable = new DataTable("/room.tb");
    }

    public static void releaseRoomTable()
    {
        if(roomTable != null)
        {
            roomTable.clear();
            roomTable = null;
        }
    }

    /**
     * Maps a title bit index to its text; 0, 18 and any index not listed return null.
     */
    public static String titleName(int i)
    {
        String s = null;
        switch(i)
        {
        case 1:
            s = "\u5929\u4E0B\u7B2C\u4E00";
            break;

        case 2:
            s = "\u60AC\u58F6\u6D4E\u4E16";
            break;

        case 3:
            s = "\u5077\u738B\u4E4B\u738B";
            break;

        case 4:
            s = "\u5728\u4E16\u5B5F\u5C1D";
            break;

        case 5:
            s = "\u5999\u624B\u56DE\u6625";
            break;

        case 6:
            s = "\u5343\u676F\u4E0D\u9189";
            break;

        case 7:
            s = "\u5F00\u7269\u5929\u5DE5";
            break;

        case 8:
            s = "\u77FF\u5C71\u5947\u4FA0";
            break;

        case 9:
            s = "\u767E\u6B65\u7A7F\u6768";
            break;

        case 10:
            s = "\u5077\u738B\u4E4B\u738B";
            break;

        case 11:
            s = "\u72EC\u5B64\u6C42\u80DC";
            break;

        case 12:
            s = "\u767E\u6B65\u7A7F\u6768";
            break;

        case 13:
            s = "\u5C11\u5E74\u82F1\u96C4";
            break;

        case 14:
            s = "\u4E00\u4EE3\u5251\u5723";
            break;

        case 15:
            s = "\u9556\u884C\u5929\u4E0B";
            break;

        case 16:
            s = "\u5BCC\u7532\u5929\u4E0B";
            break;

        case 17:
            s = "\u706B\u773C\u91D1\u775B";
            break;

        case 18:
        default:
            break;

        case 19:
            s = "\u5929\u6DAF\u6D6A\u5B50";
            break;
        }
        return s;
    }

    /**
     * Panel width is the mode-0 header width plus 40, with 7 visible lines and a height of 8 lines
     * plus 20 pixels. Mode 0 reads bits 1-19 of saveVersion; if none is set, titleLines is left
     * unset and the empty-state text is shown.
     */
    private void openTitleMenu(int i)
    {
        titleMode = i;
        titleW = TextMetrics.metrics.stringWidth("\u5DF2\u83B7\u5F97\u7684\u79F0\u53F7") + 40;
        titleVisib = 7;
        titleH = TextMetrics.metrics.getHeight() * (titleVisib + 1) + 20;
        titleOff = 0;
        showTitlePanel = true;
        switch(titleMode)
        {
        case 0:
            Vector vector = new Vector();
            for(int j = 1; j < 20; j++)
                if((InventoryPanel.saveVersion & 1 << j) != 0)
                    vector.addElement(titleName(j));

            if(vector.size() > 0)
            {
                titleLines = new String[vector.size()];
                for(int k = 0; k < titleLines.length; k++)
                    titleLines[k] = (String)vector.elementAt(k);

                return;
            }
            break;

        case 1:
            buildTitleLines();
            return;
        }
    }

    /**
     * Scrolling stops when the last line is visible: with 10 lines and 7 visible, titleOff goes no
     * higher than 3. Key -7 closes the panel and drops the lines.
     */
    private void handleTitleKey(int i)
    {
        switch(i)
        {
        case -1:
            if(titleOff > 0)
                titleOff--;
            break;

        case -2:
            if(titleLines == null)
            {
                return;
            } 
            else
            {
                if(titleOff + titleVisib < titleLines.length)
                    titleOff++;
                break;
            }

        case -7:
            showTitlePanel = false;
            titleLines = null;
            Role.needRedraw = true;
            break;
        }
    }

    /**
     * Dispatches a menu code; screens entered with codes 1, 2, 13, 18 and 22 first record
     * previousScreen so they can return to the menu.
     */
    private void runMenuAction(int i)
    {
        switch(i)
        {
        case 14:
            BattleScene.releaseUnits();
            MainCanvas.instance.runScript(ConfirmDialog.studyScript);
            break;

        case 4:
            // The fee grows with medicine skill: skill 40 costs 30 + 20 = 50 money, which is taken
            // before the state change.
            int j = 30 + MainCanvas.instance.player.medicineSkill / 2;
            if(j <= InventoryPanel.money)
            {
                InventoryPanel.money -= j;
                MainCanvas.instance.changeState(6, 4, true);
            } 
            else
            {
                MainCanvas.instance.showMessage("\u91D1\u94B1\u4E0D\u8DB3");
            }
            break;

        case 0:
            game.openRest();
            // Resting is free only in city type 3.
            if(cityType == 3)
                game.paidRest = false;
            else
                game.paidRest = true;
            break;

        case 2:
            game.openTeamEditor();
            game.previousScreen = game.screen;
            game.screen = 5;
            break;

        case 5:
            MainCanvas.instance.runScript(ConfirmDialog.huntScript);
            break;

        case 6:
            MainCanvas.instance.runScript(ConfirmDialog.miningScript);
            break;

        case 17:
            MainCanvas.instance.runScript(ConfirmDialog.seeItemScript);
            break;

        case 7:
            // Ore needed is forgingSkill / 5 + 30, so skill 50 needs 40. With learnIndex below 0
            // the count is 0 and the shortage message is shown.
            int k = MainCanvas.instance.player.forgingSkill / 5 + 30;
            int l = 0;
            if(InventoryPanel.learnIndex >= 0)
                l = InventoryPanel.bagCounts[InventoryPanel.learnIndex];
            if(l >= k)
            {
                MainCanvas.instance.runScript(ConfirmDialog.forgeScript);
                Role.turnCount = 2;
                MainCanvas.instance.player.useItems(InventoryPanel.learnIndex, k);
            } 
            else
            {
                MainCanvas.instance.showMessage("\u77FF\u77F3\u4E0D\u591F");
            }
            break;

        case 8:
            MainCanvas.instance.runScript(ConfirmDialog.talkScript);
            break;

        case 9:
            MainCanvas.instance.runScript(ConfirmDialog.challengeScript);
            break;

        case 10:
            MainCanvas.instance.runScript(ConfirmDialog.attackScript);
            break;

        case 11:
            MiniGameScene.targetRole = (SkillPage)slots.elementAt(selectedSlot);
            MainCanvas.instance.runScript(ConfirmDialog.stealScript);
            break;

        // Sets up a fight of the player against the selected role in battle mode 2 with no retry,
        // then switches to state 5.
        case 15:
            BattleScene.addTroop(MainCanvas.instance.player);
            SkillPage role = (SkillPage)slots.elementAt(selectedSlot);
            BattleScene.addGeneral(role);
            BattleScene.battleMode = 2;
            BattleScene.canRetry = false;
            MainCanvas.instance.changeState(5, 0, true);
            break;

        case 16:
            battleFlag = true;
            battleIndex = 0;
            break;

        case 1:
            game.previousScreen = game.screen;
            game.openShop();
            game.screen = 10;
            break;

        case 12:
            MiniGameScene.targetRole = (SkillPage)slots.elementAt(selectedSlot);
            MainCanvas.instance.runScript(ConfirmDialog.drinkScript);
            break;

        case 13:
            game.previousScreen = game.screen;
            game.screen = 6;
            MainCanvas.instance.player.resetForRoom();
            MainCanvas.instance.player.panelMode = 2;
            Role.gameManager = game;
            break;

        // Resets the team to the player alone and clears unlockedFlags, then rebuilds the menu so
        // team (2) replaces disband (3).
        case 3:
            MainCanvas.instance.team = null;
            MainCanvas.instance.team = new Role[1];
            MainCanvas.instance.team[0] = MainCanvas.instance.player;
            MainCanvas.instance.unlockedFlags = 0L;
            buildMenu();
            break;

        // Opens the NPC view screen 4 for the selected role with path {16, 15}.
        case 18:
            Role.gameManager = game;
            game.previousScreen = game.screen;
            game.screen = 4;
            Role.needRedraw = true;
            game.viewedNpc = (SkillPage)slots.elementAt(selectedSlot);
            int as[] = {
                16, 15
            };
            Role.setPath(as);
            break;

        case 24:
            game.currentPlace = game.secondaryPlace;
            Role.needRedraw = true;
            break;

        case 22:
            Role.gameManager = game;
            game.previousScreen = game.screen;
            game.screen = 6;
            game.resetShop();
            MainCanvas.instance.player.resetForRoom();
            MainCanvas.instance.player.panelMode = 1;
            break;

        case 25:
            SkillPage tmpRole = (SkillPage)slots.elementAt(selectedSlot);
            if(tmpRole.roleId == 70)
                MainCanvas.instance.runScript(ConfirmDialog.kidScript);
            else
            if(tmpRole.roleId == 68)
                MainCanvas.instance.runScript(ConfirmDialog.escortScript);
            else
            if(tmpRole.roleId == 65)
                MainCanvas.instance.runScript(ConfirmDialog.waiterScript);
            break;

        // Queues the file "caiyao.s" for loading through MainCanvas.pendingLoad and resets
        // scriptFlag.
        case 26:
            MainCanvas.pendingLoad = "caiyao.s";
            MainCanvas.scriptFlag = 0;
            break;

        case 23:
            game.screen = 0;
            Role.needRedraw = true;
            break;

        // Code 20 opens the panel in evaluation mode 1 and code 21 in title mode 0.
        case 20:
            openTitleMenu(1);
            break;

        case 21:
            openTitleMenu(0);
            break;

        case 19:
            game.openCharacterList();
            break;

        default:
            break;
        }
    }
}
