/*
 * Keeps one game character's attributes, learned gestures, map position and animation state, and
 * holds the shared images and static drawing helpers for the character info screens. Movement
 * works as a pair: parseMoveCommand turns the next segment of moveCommand into a target, and
 * stepMove is called each tick to walk there and then start the next segment. Frame changes go
 * through setAnimFrame, which finds a frame id inside the row of animSequences that loadAnimation
 * picked from the .anu file name. recalcEffectiveStats derives the eff* values from the base stats
 * whenever injury or element changes. writeState and readState must read and write the fields in
 * the same order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏角色基类，保存角色的属性、招式、移动与动画数据，
 * 并负责角色信息面板等界面的绘制。
 */
public abstract class Role {

    /** 人物介绍表，格式为"编号,描述" */
    public static String[] roleDescriptions = {
        "-1,吴茗，本作男主角，未来的江湖之星。",
        "1,郑薇语，华山小师妹，总是因美貌而惹来麻烦。",
        "2,万大平，华山弟子，一心追求郑薇语的癞蛤蟆。",
        "4,封戴天，华山掌门，嗜酒如命，自封酒中仙翁。",
        "5,大理段氏当权者，又号风流万千之妇女杀手",
        "6,少林方丈，总是和蔼可亲念着阿弥陀佛。",
        "7,度法大师，是一个严肃认真，一丝不苟的得道高僧。",
        "8,玄济和尚，吴茗的师弟，一个来自贫困区的孩子。",
        "9,清虚掌门，武当第十八代掌门人，行事严谨，为人洒脱。",
        "11,长生道人，吴茗的师父，得武当太极神功真传，下代掌门候选。",
        "12,清风，吴茗的师兄，儿时得卦曰：“悲剧的男人”，于是上山修道。",
        "15,唐门堂主，善使各种暗器，诡计多端。",
        "16,明教教主，迷一样的男人。"
};

    // ===================== 基础属性 =====================

    /** 角色名称 */
    public String name;
    /** 角色编号 */
    public int roleId;
    public int age;
    public int gender;
    public int agility;
    /** 角色声望 */
    public int reputation;
    public int rank;
    /** 角色门派 */
    public int sect;
    /** 为 0 时显示门派中的普通职位，否则显示首领职位 */
    public int post;
    public int virtue;
    public int righteousness;
    public int maxHp;
    public int hp;
    /** 每 33 点显示一颗心 */
    public int friendship;
    public int baseInner;
    public int baseLightness;
    public int basePalm;
    public int baseSword;
    public int baseStaff;
    public int baseDarts;
    public int totalPower;
    public int innerSkill;
    public int palmSkill;
    public int lightnessSkill;
    public int swordSkill;
    public int staffSkill;
    public int dartsSkill;
    public int maxMp;
    public int effInner;
    public int effLightness;
    public int effPalm;
    public int effSword;
    public int effStaff;
    public int effDarts;
    public int effPower;
    public int elementIndex;
    public int wifeId;
    public int huntingSkill;
    public int stealthSkill;
    public int miningSkill;
    public int drinkingSkill;
    public int forgingSkill;
    public int medicineSkill;
    /**
     * 1 means injured: recalcEffectiveStats then halves every effective stat. setInjury stores it
     * and only reacts when the value actually changes.
     */
    public byte injury;
    public Image portrait;
    public int headId;
    public int homeX;
    public int homeY;
    public int homeCityId;
    public int homeRoomId;
    /**
     * Created only by loadAnimation. setAnimFrame and setAnimByFile call into it without a null
     * check, so loadAnimation must succeed first.
     */
    public PosWidget sprite;
    public boolean visible;
    /** 脚本 setAct 播放的动作未结束，结束时恢复脚本 */
    public boolean actionPending;
    public int palmCap;
    public int swordCap;
    public int staffCap;
    public int dartsCap;
    public int innerCap;
    public int lightnessCap;
    /**
     * Set to true by loadHeadImage when the role falls back to the shared other.png portrait.
     * Nothing here sets it back to false.
     */
    public boolean useOtherIcon;
    public boolean flagged;
    /**
     * Counter fed by updateInjury. Once it reaches 10 it triggers setInjury(0), and setInjury
     * resets it to 0 on every real change of injury.
     */
    public int illDays;
    public int cityId;
    public String cityName;
    public int roomId;

    /**
     * Gate for drawBlockBackground, which paints only while this is true and then clears it.
     * loadGameImages and resetBattle set it again.
     */
    public static boolean needRedraw;
    /**
     * While non-null, resetBattle switches it back to its previousScreen and then drops the
     * reference.
     */
    public static ConfirmDialog gameManager;

    public static int frameCounter;
    public static long lastTick;

    public static Image sumBackImage;
    public static Image sumImage;
    public static Image[] skillIconImages;
    public static Image attImage;
    public static Image hpImage;
    public static Image skillNameImage;
    public static Image attributeImage;
    public static Image equipImage;
    public static Image skillImage;
    public static Image[] focusImages;
    public static Image arrowImage;
    public static Image tileImage;
    public static Image blockImage;
    public static Image blockBackImage;
    public static Image picImage;
    public static Image picEdgeImage;
    public static Image heartImage;
    public static Image heartBackImage;
    public static Image buttonImage;
    public static Image buttonBackImage;
    public static Image eImage;
    public static Image[] fontImages;
    public static Image illImage;
    public static Image[] smallFocusImages;
    public static Image bloodBarImage;
    public static Image battleHpImage;
    public static Image blockEdgeImage;

    // ===================== 位置与移动 =====================

    /** 当前位置 X */
    public int posX;
    /** 当前位置 Y */
    public int posY;
    /**
     * Only element 0 is read here: drawDetail shows its power as a "+N" bonus next to the role's
     * power.
     */
    public GoodsItem[] partners;
    /** 角色所拥有的招式列表 */
    public Gesture[] gestures;
    public SaveFile ownScript;

    /** 移动指令（方向字母加步数） */
    public String moveCommand;
    /** 正在执行移动 */
    public boolean moving;
    /** 移动目标坐标 X */
    public int targetX;
    /** 移动目标坐标 Y */
    public int targetY;
    /** 当前移动方向 */
    public int moveDir;
    /**
     * Bit n is set when a gesture with id n is learned through addLearnedSkill, and only for
     * roleId above 0. It is saved as a long and is never cleared here, unlike the mask that
     * getSkillMask rebuilds from the current gestures.
     */
    public long skillBits;
    public int honor;

    // ===================== 动画相关常量与字段 =====================

    /** 各动画帧集合 */
    public static final int[][] animSequences = {
        {0, 1, 4, 5, 3, 7, 6, 2, 8, 9, 10, 11, 12, 13},
        {3, 2, 7, 6, 0, 1, 4, 5},
        {0, 4, 8, 1},
        {2, 6, 0, 4, 1, 5, 3, 7},
        {0, 1, 3, 4, 5, 7, 2},
        {0, 4, 1, 5},
        {0, 1},
        {0, 1, 4, 5, 3, 2, 7, 6, 8},
        {0, 4, 1, 5, 3, 7, 2, 6},
        {0},
        {0, 4, 1, 5, 3, 7, 2, 6},
        {0, 4, 1, 5, 3, 7, 2, 6},
        {0, 1},
        {0, 4, 1, 5, 3, 7, 2, 6},
        {0, 1, 4, 5, 2, 3, 6, 7},
        {0, 4, 1, 5, 3, 7, 2, 6},
        {0, 1, 4, 5, 3, 2, 7, 6},
        {0, 1, 4, 5, 3, 2, 7, 6},
        {0, 1, 4, 5, 3, 2, 7, 6},
        {0, 1, 4, 5, 3, 2, 7, 6}
    };
    /** 当前所在动画组 */
    public int animSetIndex;
    /**
     * Not changed by this class; it is only saved and restored with the rest of the state.
     */
    public int animTimer;
    /** 动画当前帧在动画组中的索引 */
    public int animIndex;
    /**
     * setActionMode stores it. The value 2 also records this role as the player's wifeId.
     */
    public int actionMode;

    // ===================== 静态成员（全局共享） =====================

    public static int[] pathSteps;
    /**
     * setTurnSplit divides a total between this field and turnBonus. setPath clears both, while
     * resetBattle clears only this one.
     */
    public static int turnCount;
    public static int turnBonus;
    public static int unusedCounter;
    public static int menuIndex;

    // ===================== 方法 =====================

    public static String findRoleDescription(int id) {
        // Scans every entry without stopping early, so if an id appears twice the later entry
        // wins. An id with no entry gets the fixed fallback text.
        String text = null;
        for (int idx = 0; idx < roleDescriptions.length; idx++) {
            // 44 is the code of ',' and splits "id,text". Every entry needs a comma and a numeric
            // prefix, otherwise substring or parseInt throws.
            int comma = roleDescriptions[idx].indexOf(44);
            String idText;
            int parseInt;
            if ((parseInt = Integer.parseInt(idText = roleDescriptions[idx].substring(0, comma))) == id) {
                text = roleDescriptions[idx].substring(comma + 1);
            }
        }
        if (text == null) {
            text = "暂无人物介绍！";
        }
        return text;
    }

    /**
     * Returns the cap for the given type, limited to base + extra. Example: palmCap 50, base 30,
     * extra 40 gives min(50, 70) = 50. Type 4 and unknown types start from 0, so the result is 0
     * whenever base + extra is not negative.
     */
    public final int getStatBonus(int base, int extra, int type) {
        int bonus = 0;
        switch (type) {
            case 0: bonus = palmCap; break;
            case 1: bonus = swordCap; break;
            case 2: bonus = staffCap; break;
            case 3: bonus = dartsCap; break;
            case 5: bonus = innerCap; break;
            case 6: bonus = lightnessCap; break;
        }
        return Math.min(bonus, base + extra);
    }

    /** 设置动画正在播放的帧 */
    public final void setAnimFrame(int frame) {
        // The argument is a frame id, not a position. Example: with animSetIndex 1 the row is
        // {3,2,7,6,0,1,4,5}, so frame 7 is found at position 2, and 2 becomes both animIndex and
        // the sprite action.
        for (int idx = 0; idx < animSequences[animSetIndex].length; idx++) {
            if (animSequences[animSetIndex][idx] == frame) {
                animIndex = idx;
                sprite.setAction(idx);
                return;
            }
        }
        // A frame missing from the row leaves the current action as it is. Only the unset state -1
        // falls back to position 0.
        if (animIndex == -1) {
            animIndex = 0;
            sprite.setAction(0);
        }
    }

    /**
     * Counterpart of getBuffValue and uses the same kind codes: 0 to 3 for the weapon caps, 5 for
     * inner, 6 for lightness. Kind 4 and any other value are ignored.
     */
    public final void setBuff(int kind, int value) {
        switch (kind) {
            case 0: palmCap = value; return;
            case 1: swordCap = value; return;
            case 2: staffCap = value; return;
            case 3: dartsCap = value; return;
            case 5: innerCap = value; return;
            case 6: lightnessCap = value; return;
        }
    }

    /** 加载动画 */
    public final void loadAnimation() {
        try {
            // Loads only once per role. Call releaseResources or clear sprite before loading a
            // different file.
            if (sprite == null) {
                Object placeholder = null;
                String fileName;
                // Roles listed in the first group have their own file named after their id. The
                // others reuse another role's file, and unlisted ids get 68.anu when gender is 0
                // and 1.anu otherwise.
                switch (this.roleId) {
                    case 0: case 1: case 2: case 4: case 5: case 6: case 7:
                    case 8: case 9: case 11: case 12: case 15: case 16:
                    case 21: case 65: case 66: case 69: case 72: case 73:
                        fileName = new StringBuffer().append(this.roleId).append(".anu").toString();
                        break;
                    case 3:  fileName = "2.anu"; break;
                    case 10: fileName = "9.anu"; break;
                    case 13: fileName = "12.anu"; break;
                    case 18: fileName = "15.anu"; break;
                    case 19: case 20: fileName = "73.anu"; break;
                    case 22: fileName = "21.anu"; break;
                    case 38: fileName = "12.anu"; break;
                    case 42: fileName = "7.anu"; break;
                    case 44: fileName = "12.anu"; break;
                    case 61: fileName = "15.anu"; break;
                    case 62: fileName = "73.anu"; break;
                    case 63: fileName = "5.anu"; break;
                    case 67: fileName = "1.anu"; break;
                    case 71: fileName = "21.anu"; break;
                    case 79: case 80: fileName = "12.anu"; break;
                    default: fileName = gender == 0 ? "68.anu" : "1.anu"; break;
                }
                AnimData anim = ConfirmDialog.loadAnimation(fileName);
                // The sprite is anchored 25 to the right of and 76 below the role's position.
                sprite = new PosWidget(anim, GraphicsUtil.getInstance(),
                                            posX + 25, posY + 76);
                // Must run after the sprite exists, because setAnimByFile applies the saved or
                // default frame to it straight away.
                setAnimByFile(fileName);
            }
        } catch (Exception exc) {
            // Failures are only printed. In that case sprite may stay null and later frame calls
            // would fail.
            exc.printStackTrace();
        }
    }

    private void setAnimByFile(String fileName) {
        // Maps each file name the loadAnimation switch can produce to its row in animSequences. A
        // name with no match leaves animSetIndex unchanged.
        if      (fileName.equals("0.anu"))  animSetIndex = 0;
        else if (fileName.equals("1.anu"))  animSetIndex = 1;
        else if (fileName.equals("4.anu"))  animSetIndex = 2;
        else if (fileName.equals("2.anu"))  animSetIndex = 3;
        else if (fileName.equals("5.anu"))  animSetIndex = 4;
        else if (fileName.equals("69.anu")) animSetIndex = 5;
        else if (fileName.equals("6.anu"))  animSetIndex = 6;
        else if (fileName.equals("7.anu"))  animSetIndex = 7;
        else if (fileName.equals("8.anu"))  animSetIndex = 8;
        else if (fileName.equals("9.anu"))  animSetIndex = 9;
        else if (fileName.equals("11.anu")) animSetIndex = 10;
        else if (fileName.equals("12.anu")) animSetIndex = 11;
        else if (fileName.equals("66.anu")) animSetIndex = 12;
        else if (fileName.equals("15.anu")) animSetIndex = 13;
        else if (fileName.equals("16.anu")) animSetIndex = 14;
        else if (fileName.equals("21.anu")) animSetIndex = 15;
        else if (fileName.equals("65.anu")) animSetIndex = 16;
        else if (fileName.equals("72.anu")) animSetIndex = 17;
        else if (fileName.equals("73.anu")) animSetIndex = 18;
        else if (fileName.equals("68.anu")) animSetIndex = 19;
        // -1 means no frame has been chosen yet, so frame id 0 is looked up in the new row.
        // Otherwise the saved position, for example one restored by readState, is applied
        // directly.
        if (animIndex == -1) {
            setAnimFrame(0);
            return;
        }
        sprite.setAction(animIndex);
    }

    /** 解析移动指令 */
    public final void parseMoveCommand() {
        // Format is one direction letter followed by a step count. Example: "D3L2" gives direction
        // D and 3 steps, and leaves "L2" for the next call.
        char direction = moveCommand.charAt(0);
        int steps = 0;
        for (int pos = 1; pos < moveCommand.length(); pos++) {
            if (moveCommand.charAt(pos) >= '0' && moveCommand.charAt(pos) <= '9') {
                // 48 is the code of '0', so each digit is appended in base 10. For "12", steps
                // goes 1 and then 12.
                steps = steps * 10 + moveCommand.charAt(pos) - 48;
                // Digits that run to the end of the string use up the whole command.
                if (pos == moveCommand.length() - 1) {
                    moveCommand = null;
                    break;
                }
            } else {
                if (pos < moveCommand.length()) {
                    // The first non-digit begins the next segment, which stepMove will parse after
                    // this one arrives.
                    moveCommand = moveCommand.substring(pos);
                    break;
                }
                moveCommand = null;
            }
        }
        // Each step is a diagonal of 16 on x and 8 on y. D goes right and up, L left and down, R
        // right and down, U left and up. Each direction also gets its own moveDir code and walking
        // frame.
        switch (direction) {
            case 'D': case 'd':
                targetX = posX + 16 * steps;
                targetY = posY - 8 * steps;
                moveDir = 2;
                setAnimFrame(7);
                break;
            case 'L': case 'l':
                targetX = posX - 16 * steps;
                targetY = posY + 8 * steps;
                moveDir = 3;
                setAnimFrame(4);
                break;
            case 'R': case 'r':
                targetX = posX + 16 * steps;
                targetY = posY + 8 * steps;
                moveDir = 4;
                setAnimFrame(5);
                break;
            case 'U': case 'u':
                targetX = posX - 16 * steps;
                targetY = posY - 8 * steps;
                moveDir = 1;
                setAnimFrame(6);
                break;
        }
        // Set even if the letter matched no case; in that case the target stays where it was
        // before.
        moving = true;
    }

    /** 向目标坐标移动一步 */
    public final boolean stepMove() {
        boolean moved = false;
        // Moves at most 4 on x and 2 on y per call, clamped so the target is never overshot. One
        // 16x8 step therefore takes 4 calls, and "D3" takes 12.
        if (posX < targetX) {
            posX = Math.min(targetX, posX + 4);
            moved = true;
        } else if (posX > targetX) {
            posX = Math.max(targetX, posX - 4);
            moved = true;
        }
        if (posY < targetY) {
            posY = Math.min(targetY, posY + 2);
            moved = true;
        } else if (posY > targetY) {
            posY = Math.max(targetY, posY - 2);
            moved = true;
        }
        // Checked even when nothing moved this call, so a target equal to the position ends the
        // move at once.
        if (posY == targetY && posX == targetX) {
            moving = false;
            // Starts the next segment of a chained command. Facing and script handling happen only
            // after the last segment.
            if (moveCommand != null) {
                parseMoveCommand();
            } else if (MainCanvas.instance.pendingScript != null) {
                switch (moveDir) {
                    case 1: setAnimFrame(2); break;
                    case 2: setAnimFrame(3); break;
                    case 3: setAnimFrame(0); break;
                    case 4: setAnimFrame(1); break;
                }
                moveDir = 0;
                // The pending script's state is reset only when the last logged value equals this
                // role's id, so only that role's arrival affects it.
                if (MainCanvas.lastLogValue == roleId) {
                    MainCanvas.instance.pendingScript.state = 0;
                }
            }
        }
        return moved;
    }

    /** 读档完成后调用，由子类实现 */
    public abstract void onAnimate();

    /** 载入头像图 */
    public final void loadHeadImage() throws Exception {
        // Roles with their own art use their id as the file name, and role 29 reuses 1.png. Every
        // other id gets other.png and is marked through useOtherIcon.
        String prefix = "/roleHead/";
        String path;
        switch (this.roleId) {
            case 0:
                path = new StringBuffer().append(prefix).append("0.png").toString();
                break;
            case 1: case 2: case 4: case 5: case 6: case 7: case 8: case 9:
            case 11: case 12: case 15: case 16: case 65: case 66: case 69:
                path = new StringBuffer().append(prefix).append(this.roleId).append(".png").toString();
                break;
            case 29:
                path = new StringBuffer().append(prefix).append("1.png").toString();
                break;
            default:
                path = new StringBuffer().append(prefix).append("other.png").toString();
                useOtherIcon = true;
                break;
        }
        // The current portrait is passed in together with the new path, and the result replaces
        // it. Exceptions reach the caller.
        portrait = GraphicsUtil.loadImage(portrait, path);
    }

    /**
     * Example: illDays 8 plus 3 gives 11, which clears the injury. If injury is already 0,
     * setInjury returns early and illDays keeps growing.
     */
    public final void updateInjury(int amount) {
        illDays += amount;
        if (illDays >= 10) {
            setInjury(0);
        }
    }

    public final void setActionMode(int mode) {
        actionMode = mode;
        // Mode 2 copies this role's id into the player's wifeId.
        if (actionMode == 2) {
            MainCanvas.instance.player.wifeId = roleId;
        }
    }

    public final void setInjury(int value) {
        // Returning early keeps illDays and the stats as they are when the value does not change.
        if (injury == value) {
            return;
        }
        injury = (byte) value;
        // The scrolling text appears only when role 0 becomes injured. Failures while showing it
        // are printed and ignored.
        if (injury == 1 && roleId == 0) {
            try {
                MainCanvas.instance.showScrollText(-1, "最近身体似乎不舒服");
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Each change restarts the recovery count and recomputes the halved or full stats.
        illDays = 0;
        recalcEffectiveStats();
    }

    /**
     * Also resets turnCount even when there is no gameManager. turnBonus is kept.
     */
    public static void resetBattle() {
        if (gameManager != null) {
            gameManager.screen = gameManager.previousScreen;
            needRedraw = true;
            gameManager = null;
        }
        turnCount = 0;
    }

    public final void recalcPower() {
        int sum = 0;
        int stat = getCurrentStat();
        // Integer division by 15 over inner, lightness and the weapon stat of the current element.
        // Example: 60 + 45 + 45 = 150 gives 10. effPower is not updated here; recalcEffectiveStats
        // copies it.
        totalPower = (baseInner + baseLightness + stat) / 15;
    }

    /**
     * Picks the base weapon stat matching elementIndex: palm, sword, staff or darts for 0 to 3.
     * Any other element gives 0.
     */
    public final int getCurrentStat() {
        int value = 0;
        switch (elementIndex) {
            case 0: value = basePalm;  break;
            case 1: value = baseSword; break;
            case 2: value = baseStaff;   break;
            case 3: value = baseDarts;    break;
        }
        return value;
    }

    /**
     * Kind 4 and unknown kinds read as 0.
     */
    public final int getBuffValue(int kind) {
        switch (kind) {
            case 0: return palmCap;
            case 1: return swordCap;
            case 2: return staffCap;
            case 3: return dartsCap;
            case 5: return innerCap;
            case 6: return lightnessCap;
        }
        return 0;
    }

    /**
     * Same choice as getCurrentStat but from the effective values, so it is halved while injured.
     */
    public final int getEffectiveStat() {
        int value = 0;
        switch (elementIndex) {
            case 0: value = effPalm;  break;
            case 1: value = effSword; break;
            case 2: value = effStaff;   break;
            case 3: value = effDarts;    break;
        }
        return value;
    }

    public static void loadFontImages() throws Exception {
        // The array is created once with 16 slots, and each slot is reloaded from font_<i>.png on
        // every call.
        if (fontImages == null) {
            fontImages = new Image[16];
        }
        for (int i = 0; i < fontImages.length; i++) {
            fontImages[i] = GraphicsUtil.loadImage(fontImages[i],
                "/role/block/font_" + i + ".png");
        }
        buttonImage     = GraphicsUtil.loadImage(buttonImage,     "/button.png");
        buttonBackImage = GraphicsUtil.loadImage(buttonBackImage, "/buttonb.png");
    }

    public final void setElement(int element) {
        elementIndex = element;
        // The order matters: totalPower is recomputed first so that recalcEffectiveStats copies
        // the new value into effPower.
        recalcPower();
        recalcEffectiveStats();
    }

    /**
     * Loads all shared panel, font, card, battle-number and mini-game images through the other
     * static loaders. Every loader must finish before the drawing methods run, because they call
     * getWidth and drawImage on these images without null checks.
     */
    public static void loadGameImages() throws Exception {
        String prefix = "/role/block/";
        sumBackImage  = GraphicsUtil.loadImage(sumBackImage,  prefix + "sumb.png");
        sumImage      = GraphicsUtil.loadImage(sumImage,      prefix + "sum.png");
        attImage      = GraphicsUtil.loadImage(attImage,      prefix + "att.png");
        hpImage       = GraphicsUtil.loadImage(hpImage,       prefix + "hp.png");
        skillNameImage = GraphicsUtil.loadImage(skillNameImage, prefix + "skillname.png");
        Role.attributeImage = GraphicsUtil.loadImage(Role.attributeImage, prefix + "attbute.png");
        equipImage    = GraphicsUtil.loadImage(equipImage,    prefix + "equ.png");
        skillImage    = GraphicsUtil.loadImage(skillImage,    prefix + "skill.png");
        eImage        = GraphicsUtil.loadImage(eImage,        "/E.png");
        illImage      = GraphicsUtil.loadImage(illImage,      "/ill.png");
        bloodBarImage = GraphicsUtil.loadImage(bloodBarImage, "/role/block/bloodB.png");
        loadSmallFocusImages();
        heartImage    = GraphicsUtil.loadImage(heartImage,    prefix + "heart.png");
        heartBackImage = GraphicsUtil.loadImage(heartBackImage, prefix + "heartback.png");
        if (skillIconImages == null) {
            skillIconImages = new Image[2];
        }
        skillIconImages[0] = GraphicsUtil.loadImage(skillIconImages[0], prefix + "skill_0.png");
        skillIconImages[1] = GraphicsUtil.loadImage(skillIconImages[1], prefix + "skill_1.png");
        tileImage     = GraphicsUtil.loadImage(tileImage,     "/smallGame/pharmacy/tile.png");
        loadBlockImages();
        if (focusImages == null) {
            focusImages = new Image[2];
        }
        focusImages[0] = GraphicsUtil.loadImage(focusImages[0], prefix + "focus" + 0 + ".png");
        focusImages[1] = GraphicsUtil.loadImage(focusImages[1], prefix + "focus" + 1 + ".png");
        arrowImage     = GraphicsUtil.loadImage(arrowImage, prefix + "arrow.png");
        // Forces the next drawBlockBackground call to paint.
        needRedraw = true;
        loadFontImages();
        // The card image array is created here before CardAlbumScreen loads into it.
        if (BattleScene.cardImages == null) {
            BattleScene.cardImages = new Image[2];
        }
        CardAlbumScreen.loadCardImages();
        CardAlbumScreen.loadFocusImages();
        if (BattleScene.numberImages == null) {
            BattleScene.numberImages = new Image[9];
        }
        // Fills slots 0 to 8 from num_0.png to num_8.png.
        for (int i = 0; i < BattleScene.numberImages.length; i++) {
            BattleScene.numberImages[i] = GraphicsUtil.loadImage(BattleScene.numberImages[i],
                "/battle/num_" + i + ".png");
        }
        // The same pharmacy tile path also goes into MiniGameScene's own field.
        MiniGameScene.tileImage = GraphicsUtil.loadImage(MiniGameScene.tileImage,
            "/smallGame/pharmacy/tile.png");
        battleHpImage = GraphicsUtil.loadImage(battleHpImage, "/battle/hp.png");
    }

    public static void loadSmallFocusImages() throws Exception {
        String prefix = "/smallGame/";
        // Created once. Both slots are reloaded on each call.
        if (smallFocusImages == null) {
            smallFocusImages = new Image[2];
        }
        smallFocusImages[0] = GraphicsUtil.loadImage(smallFocusImages[0], prefix + "focus_0.png");
        smallFocusImages[1] = GraphicsUtil.loadImage(smallFocusImages[1], prefix + "focus_1.png");
    }

    /**
     * Replaces the step array and clears both turn counters.
     */
    public static void setPath(int[] steps) {
        pathSteps = steps;
        turnCount = 0;
        turnBonus = 0;
    }

    /**
     * A total below 3 goes entirely into turnCount. Example: 5 becomes turnCount 2 plus turnBonus
     * 3.
     */
    public static void setTurnSplit(int total) {
        if (total < 3) {
            turnCount = total;
            turnBonus = 0;
            return;
        }
        turnCount = 2;
        turnBonus = total - turnCount;
    }

    /**
     * Equals the last total given to setTurnSplit. After resetBattle it equals only the remaining
     * turnBonus.
     */
    public static int getTab() {
        return turnCount + turnBonus;
    }

    /**
     * attImage holds the nine labels stacked vertically in the order of tags. Names not in the
     * list draw nothing.
     */
    public static void drawSkillTag(Graphics graphics, String name, int x, int y) {
        String[] tags = {"声望", "武功", "经验", "轻功", "内功", "剑法", "棍法", "暗器", "掌法"};
        int index = -1;
        for (int j = 0; j < tags.length; j++) {
            if (name.equals(tags[j])) {
                index = j;
                break;
            }
        }
        if (index != -1) {
            int width     = attImage.getWidth();
            // Assumes the image height is split evenly into nine rows.
            int rowHeight = attImage.getHeight() / tags.length;
            graphics.setClip(x, y, width, rowHeight);
            // Clipping to one row and shifting the image up by index rows shows just that label.
            // Example: "武功" has index 1, so the image is drawn one row height higher.
            graphics.drawImage(attImage, x, y - index * rowHeight, 0);
            // Resets the clip to the full 240x320 area that the other draw methods assume.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    public void drawDetail(Graphics graphics) {
        GraphicsUtil.drawCornerMarks(graphics);
        // The inventory panel uses a taller portrait frame with no heart row. The other layout
        // shortens the portrait and adds three heart slots below it.
        if (this instanceof InventoryPanel) {
            GraphicsUtil.drawImageAt(graphics, portrait, 22, 25, 63, 98, 5, 19);
            graphics.setColor(131108);
            graphics.drawRect(6, 20, 60, 96);
            graphics.setColor(13619694);
            graphics.drawRect(5, 19, 62, 97);
            graphics.setColor(131108);
            graphics.drawLine(6, 115, 66, 115);
        } else {
            GraphicsUtil.drawImageAt(graphics, portrait, 22, 25, 63, 79, 5, 19);
            graphics.setColor(131108);
            graphics.drawRect(6, 20, 60, 77);
            graphics.setColor(13619694);
            graphics.drawRect(5, 19, 62, 78);
            graphics.setColor(131108);
            graphics.drawRect(6, 98, 63, 17);
            graphics.setColor(13619694);
            graphics.drawRect(5, 97, 64, 19);
            // Example: friendship 70 gives 2 full hearts and 1 empty heart. 99 or more fills all
            // three.
            int hearts = friendship / 33;
            for (int slot = 0; slot < 3; slot++) {
                if (slot < hearts) {
                    graphics.drawImage(heartImage,     7 + 22 * slot, 100, 0);
                } else {
                    graphics.drawImage(heartBackImage, 7 + 22 * slot, 100, 0);
                }
            }
        }
        graphics.setColor(131108);
        graphics.drawLine(68, 19, 68, 116);
        graphics.setColor(330291);
        graphics.drawLine(70, 19, 70, 116);
        graphics.setColor(13619694);
        graphics.drawLine(69, 19, 69, 116);
        graphics.setColor(3093316);
        graphics.fillRect(71, 19, 164, 52);
        graphics.setColor(4935292);
        graphics.fillRect(71, 70, 164, 47);
        graphics.setClip(71, 70, 164, 47);
        // Anchors the corner image to the bottom-right of the lower area, clipped so that it stays
        // inside that area.
        int imageX = 235 - picEdgeImage.getWidth() + 1;
        int imageY = 117 - picEdgeImage.getHeight() + 1;
        graphics.drawImage(picEdgeImage, imageX, imageY, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(13619694);
        graphics.drawRect(71, 19, 163, 97);
        graphics.setColor(458790);
        graphics.drawRect(72, 20, 161, 95);
        graphics.setColor(13619694);
        graphics.drawLine(5, 116, 234, 116);
        graphics.drawLine(71, 70, 234, 70);
        graphics.setColor(16777215);
        graphics.drawString("姓名：" + name, 78, 26, 0);
        String sectName;
        // The free (自由) name returned for sects without a name is hidden, so only the title is
        // printed.
        if ((sectName = getSectName()).indexOf("自由") != -1) {
            sectName = "";
        }
        graphics.drawString("职位：" + sectName + getTitle(), 78, 26 + TextMetrics.metrics.getHeight(), 0);
        int width = attImage.getWidth();
        drawSkillTag(graphics, "声望", 75, 77);
        GraphicsUtil.drawNumberImages(graphics, sumImage, 11,
            new StringBuffer().append("").append(reputation).toString(), 77 + width, 80);
        sumImage.getWidth();
        drawSkillTag(graphics, "武功", 75, 97);
        int power = effPower;
        GraphicsUtil.drawNumberImages(graphics, sumImage, 11,
            new StringBuffer().append("").append(power).toString(), 77 + width, 100);
        int spare  = 0;
        int spare2 = 0;
        if (partners != null && partners[0] != null) {
            int bonus = partners[0].power;
            // Each digit of the power value is taken as 7 wide, so the "+bonus" starts right after
            // the number.
            int digits = Integer.toString(power).length() * 7;
            GraphicsUtil.drawNumberImages(graphics, sumBackImage, 11,
                new StringBuffer().append("+").append(bonus).toString(), 77 + width + digits, 100);
        }
        graphics.drawImage(hpImage, 141, 79, 0);
        String hpText = new StringBuffer().append(hp).append("/").append(maxHp).toString();
        GraphicsUtil.drawNumberImages(graphics, sumImage, 11, hpText, 168, 80);
    }

    /**
     * Draws a filled panel with edge images at each corner. The optional rounded image only
     * appears when the panel is larger than that image.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean rounded) {
        graphics.setColor(4803963);
        // The two clipped fills together cover the rectangle except a 2x2 square at each corner,
        // which gives the cut corners.
        graphics.setClip(x + 2, y, w - 4, h);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(x, y + 2, w, h - 4);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(0, 0, 240, 320);
        if (w > picEdgeImage.getWidth() && h > picEdgeImage.getHeight() && rounded) {
            graphics.drawImage(picEdgeImage, x + w - picEdgeImage.getWidth(),
                               y + h - picEdgeImage.getHeight(), 0);
        }
        graphics.setColor(13619694);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        Image edge = Role.blockEdgeImage;
        graphics.drawImage(edge, x, y, 0);
        // The same corner image is drawn at the other three corners using transform codes 2, 6 and
        // 3.
        GraphicsUtil.getInstance().drawRegion(graphics, edge, 0, 0,
            edge.getWidth(), edge.getHeight(), 2, x + w - edge.getWidth(), y);
        GraphicsUtil.getInstance().drawRegion(graphics, edge, 0, 0,
            edge.getWidth(), edge.getHeight(), 6, x, y + h - edge.getHeight());
        GraphicsUtil.getInstance().drawRegion(graphics, edge, 0, 0,
            edge.getWidth(), edge.getHeight(), 3, x + w - edge.getWidth(), y + h - edge.getHeight());
        int unused = 0;
        int parity;
        // parity records whether the width is odd, so the two bars together fill the span between
        // the corners.
        if ((w - 10) % 2 == 0) {
            parity = 0;
        } else {
            parity = 1;
        }
        // Example: w 230 gives parity 0 and half 103. The bars start at x+10 (width 103) and at
        // x+115 (width 104), at both the top and the bottom edge.
        int half = (w - 20 - parity - 4) / 2;
        // 状态 6 时在上下边缘各画两段横条
        if (MainCanvas.instance.state == 6) {
            if (parity == 0) {
                graphics.drawRect(x + 10, y + 3, half, 3);
                graphics.drawRect(x + 10, y + h - 7, half, 3);
                graphics.drawRect(x + 10 + half + 0 + 2, y + 3, half + 1, 3);
                graphics.drawRect(x + 10 + half + 0 + 2, y + h - 7, half + 1, 3);
            } else {
                graphics.drawRect(x + 10, y + 3, half, 3);
                graphics.drawRect(x + 10, y + h - 7, half, 3);
                graphics.drawRect(x + 10 + half + 1 + 1, y + 3, half + 2, 3);
                graphics.drawRect(x + 10 + half + 1 + 1, y + h - 7, half + 2, 3);
            }
        }
    }

    /**
     * Same panel without the rounded corner image.
     */
    public static void drawPanelSimple(Graphics graphics, int x, int y, int w, int h) {
        drawPanel(graphics, x, y, w, h, false);
    }

    /**
     * Draws a gauge: the track image, then the marker centred at value/max of the track width.
     * Example: value 50, max 100, track width 80 puts the marker centre at x+40. max must not be
     * 0.
     */
    public static void drawSkillIcon(Graphics graphics, int x, int y, int value, int max) {
        graphics.drawImage(skillIconImages[0], x, y, 0);
        int half = skillIconImages[1].getWidth() >> 1;
        // The shift binds after the subtraction, so this is abs((7 - h) >> 1). A marker height of
        // 13 gives 3, so the marker is raised by 3.
        int abs  = Math.abs(7 - skillIconImages[1].getHeight() >> 1);
        int width = skillIconImages[0].getWidth();
        graphics.drawImage(skillIconImages[1], x + value * width / max - half, y - abs, 0);
    }

    /**
     * Same strip technique as drawSkillTag, using the six life-skill labels in skillNameImage.
     */
    public static void drawSkillNameTag(Graphics graphics, String name, int x, int y) {
        String[] names = {"偷窃", "挖矿", "铸剑", "打猎", "医疗", "饮酒"};
        int index = -1;
        for (int j = 0; j < names.length; j++) {
            if (name.equals(names[j])) {
                index = j;
                break;
            }
        }
        if (index != -1) {
            int width     = skillNameImage.getWidth();
            int rowHeight = skillNameImage.getHeight() / names.length;
            graphics.setClip(x, y, width, rowHeight);
            graphics.drawImage(skillNameImage, x, y - index * rowHeight, 0);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws six rows, each with a label, a gauge and a "value/100" number. The values array must
     * keep the same order as the names.
     */
    public final void drawSkillList(Graphics graphics, int top) {
        drawPanel(graphics, 5, top, 230, 137, true);
        top += 14;
        // The number column starts after the gauge width, the label width and a 15 gap.
        int numberX = 20 + skillIconImages[0].getWidth() + skillNameImage.getWidth() + 15;
        int rowY = top;
        String[] skillNames = {"偷窃","挖矿","铸剑","打猎","医疗","饮酒"};
        int[] skillValues = {stealthSkill, miningSkill, forgingSkill,
                              huntingSkill, medicineSkill, drinkingSkill};
        // Each row is one label height plus an 8 gap.
        int rowHeight = skillNameImage.getHeight() / skillNames.length + 8;
        for (int index = 0; index < skillNames.length; index++) {
            drawSkillNameTag(graphics, skillNames[index], 20, rowY);
            // Each gauge is scaled against a fixed maximum of 100.
            drawSkillIcon(graphics, 20 + attImage.getWidth() + 7, rowY + 2, skillValues[index], 100);
            GraphicsUtil.drawNumberImages(graphics, sumImage, 11,
                new StringBuffer().append("").append(skillValues[index]).append("/").append("100").toString(),
                numberX, rowY + 2);
            rowY += rowHeight;
        }
    }

    /**
     * post 0 gives the ordinary rank and any other value the leader's title. Sects 0 and 12 ignore
     * post. Sects with no case here return null.
     */
    public final String getTitle() {
        switch (sect) {
            case 0:  return "无";
            case 1:
                if (post == 0) return "武僧";
                return "方丈";
            case 2:
                if (post == 0) return "教徒";
                return "教主";
            case 3: case 16:
                if (post == 0) return "弟子";
                return "掌门";
            case 4:
                if (post == 0) return "道士";
                return "道长";
            case 5:
                if (post == 0) return "弟子";
                return "堂主";
            case 6:
                if (post == 0) return "尼姑";
                return "师太";
            case 7:
                if (post == 0) return "弟子";
                return "帮主";
            case 8:
                if (post == 0) return "师范代";
                return "师范";
            case 9:
                if (post == 0) return "护镖";
                return "镖头";
            case 10:
                if (post == 0) return "太监";
                return "皇帝";
            case 11:
                if (post == 0) return "巡抚";
                return "丞相";
            case 12: return "花魁";
        }
        return null;
    }

    /**
     * 0 and unknown sect codes give 自由, which drawDetail hides.
     */
    public final String getSectName() {
        switch (sect) {
            case 1:  return "少林";
            case 2:  return "明教";
            case 3:  return "华山";
            case 4:  return "武当";
            case 5:  return "唐门";
            case 6:  return "峨嵋";
            case 7:  return "丐帮";
            case 8:  return "神剑";
            case 9:  return "镖局";
            case 10: return "皇宫";
            case 11: return "洛阳府";
            case 12: return "满月楼";
            case 13: return "蒙古";
            case 14: return "台湾";
            case 15: return "洞庭";
            case 16: return "蜀山";
            case 17: return "侠客岛";
        }
        return "自由";
    }

    /**
     * Linear search by gesture id through the current array. A null array means nothing has been
     * learned.
     */
    public final boolean hasSkill(int skill) {
        if (gestures == null) {
            return false;
        }
        for (int j = 0; j < gestures.length; j++) {
            if (skill == gestures[j].gestureId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the corner and background images used by drawPanel and drawBlockBackground.
     */
    public static void loadBlockImages() throws Exception {
        blockImage     = GraphicsUtil.loadImage(blockImage,     "/role/block/block.png");
        picImage       = GraphicsUtil.loadImage(picImage,       "/role/block/pic.png");
        blockEdgeImage = GraphicsUtil.loadImage(blockEdgeImage, "/role/block/block_1.png");
        picEdgeImage   = GraphicsUtil.loadImage(picEdgeImage,   "/role/block/pic_1.png");
        blockBackImage = GraphicsUtil.loadImage(blockBackImage, "/role/block/blockb.png");
    }

    public static void drawBlockBackground(Graphics graphics, int x, int y, int w, int h) {
        // Paints at most once until needRedraw is set again, so repeated calls within a frame are
        // cheap.
        if (!needRedraw) {
            return;
        }
        graphics.setColor(330291);
        graphics.fillRect(x, y, w, h);
        graphics.drawImage(picImage, x + w - picImage.getWidth(), y, 0);
        GraphicsUtil.getInstance().drawRegion(graphics, picImage, 0, 0,
            picImage.getWidth(), picImage.getHeight(), 3,
            x, y + h - picImage.getHeight());
        graphics.setColor(13619694);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        graphics.drawImage(blockImage, x, y, 0);
        GraphicsUtil.getInstance().drawRegion(graphics, blockImage, 0, 0,
            blockImage.getWidth(), blockImage.getHeight(), 2,
            x + w - blockImage.getWidth(), y);
        GraphicsUtil.getInstance().drawRegion(graphics, blockImage, 0, 0,
            blockImage.getWidth(), blockImage.getHeight(), 1,
            x, y + h - blockImage.getHeight());
        GraphicsUtil.getInstance().drawRegion(graphics, blockImage, 0, 0,
            blockImage.getWidth(), blockImage.getHeight(), 3,
            x + w - blockImage.getWidth(), y + h - blockImage.getHeight());
        needRedraw = false;
    }

    /**
     * Limits value to the range 0 to limit. Example: 120 with limit 100 gives 100, and -5 gives 0.
     * A negative limit always gives 0.
     */
    public static int clampValue(int value, int limit) {
        int result;
        return result = Math.max(0, Math.min(value, limit));
    }

    public final long getSkillMask() {
        if (gestures == null) {
            return 0L;
        }
        long mask = 0L;
        for (int i = 0; i < gestures.length; i++) {
            // A Java long shift uses the id modulo 64, so ids 64 and above share bits with lower
            // ids.
            mask |= 1L << gestures[i].gestureId;
        }
        return mask;
    }

    public final void addLearnedSkill(Gesture gesture) {
        // The persistent skillBits record is kept only for roles with an id above 0.
        if (roleId > 0) {
            skillBits |= 1L << gesture.gestureId;
        }
        if (this.gestures == null) {
            this.gestures = new Gesture[1];
            this.gestures[0] = gesture;
        } else {
            // Grows the array by one and copies the old entries. Duplicates are not checked, so
            // learning the same gesture twice adds it twice.
            Gesture[] old = this.gestures;
            this.gestures = new Gesture[old.length + 1];
            System.arraycopy(old, 0, this.gestures, 0, old.length);
            this.gestures[old.length] = gesture;
        }
    }

    /** 受伤时各项有效属性减半 */
    public final void recalcEffectiveStats() {
        // A shift right by 1 halves each value rounding down. Example: 45 becomes 22.
        if (injury == 1) {
            effInner      = baseInner >> 1;
            effLightness      = baseLightness >> 1;
            effPalm  = basePalm >> 1;
            effSword = baseSword >> 1;
            effStaff   = baseStaff >> 1;
            effDarts    = baseDarts >> 1;
            effPower   = totalPower >> 1;
        } else {
            effInner      = baseInner;
            effLightness      = baseLightness;
            effPalm  = basePalm;
            effSword = baseSword;
            effStaff   = baseStaff;
            effDarts    = baseDarts;
            effPower   = totalPower;
        }
    }

    /** 序列化角色状态到存档 */
    public void writeState(DataStream stream) throws Exception {
        // The field order and types must match readState exactly. injury is written as a byte,
        // flagged as a boolean and skillBits as a long.
        stream.write(maxHp);
        stream.write(hp);
        stream.write(actionMode);
        stream.write(injury);
        stream.write(roleId);
        stream.write(age);
        stream.write(name);
        stream.write(gender);
        stream.write(rank);
        stream.write(sect);
        stream.write(post);
        stream.write(friendship);
        stream.write(reputation);
        stream.write(agility);
        stream.write(virtue);
        stream.write(righteousness);
        stream.write(innerSkill);
        stream.write(lightnessSkill);
        stream.write(palmSkill);
        stream.write(swordSkill);
        stream.write(staffSkill);
        stream.write(dartsSkill);
        stream.write(maxMp);
        stream.write(effInner);
        stream.write(effLightness);
        stream.write(effPalm);
        stream.write(effSword);
        stream.write(effStaff);
        stream.write(effDarts);
        stream.write(effPower);
        stream.write(elementIndex);
        stream.write(huntingSkill);
        stream.write(stealthSkill);
        stream.write(miningSkill);
        stream.write(drinkingSkill);
        stream.write(forgingSkill);
        stream.write(medicineSkill);
        stream.write(flagged);
        stream.write(wifeId);
        stream.write(illDays);
        stream.write(cityId);
        stream.write(posX);
        stream.write(posY);
        stream.write(homeX);
        stream.write(homeY);
        stream.write(homeCityId);
        stream.write(homeRoomId);
        stream.write(roomId);
        stream.write(skillBits);
        stream.write(animIndex);
        stream.write(animTimer);
        // Gestures are saved only as a count followed by their ids. A null array is written as
        // count 0.
        if (gestures != null) {
            stream.write(gestures.length);
            for (int index = 0; index < gestures.length; index++) {
                stream.write(gestures[index].gestureId);
            }
        } else {
            stream.write(0);
        }
        // Written after the gestures, because readState reads it only after onAnimate has run.
        stream.write(headId);
    }

    /** 从存档恢复角色状态 */
    public void readState(DataStream stream) throws Exception {
        // Reads back in writeState's order. A single mismatch shifts every later field.
        maxHp        = stream.readInt();
        hp           = stream.readInt();
        actionMode   = stream.readInt();
        injury       = stream.readByte();
        roleId         = stream.readInt();
        age        = stream.readInt();
        this.name    = stream.readString();
        gender        = stream.readInt();
        rank         = stream.readInt();
        sect         = stream.readInt();
        post       = stream.readInt();
        friendship   = stream.readInt();
        reputation   = stream.readInt();
        agility      = stream.readInt();
        virtue     = stream.readInt();
        righteousness    = stream.readInt();
        innerSkill     = stream.readInt();
        lightnessSkill     = stream.readInt();
        palmSkill     = stream.readInt();
        swordSkill   = stream.readInt();
        staffSkill    = stream.readInt();
        dartsSkill    = stream.readInt();
        maxMp        = stream.readInt();
        effInner        = stream.readInt();
        effLightness        = stream.readInt();
        effPalm    = stream.readInt();
        effSword   = stream.readInt();
        effStaff     = stream.readInt();
        effDarts      = stream.readInt();
        effPower     = stream.readInt();
        elementIndex = stream.readInt();
        huntingSkill  = stream.readInt();
        stealthSkill  = stream.readInt();
        miningSkill   = stream.readInt();
        drinkingSkill = stream.readInt();
        forgingSkill  = stream.readInt();
        medicineSkill = stream.readInt();
        flagged      = stream.readBoolean();
        wifeId          = stream.readInt();
        illDays   = stream.readInt();
        cityId   = stream.readInt();
        posX         = stream.readInt();
        posY         = stream.readInt();
        homeX      = stream.readInt();
        homeY      = stream.readInt();
        homeCityId      = stream.readInt();
        homeRoomId      = stream.readInt();
        roomId         = stream.readInt();
        skillBits    = stream.readLong();
        animIndex    = stream.readInt();
        animTimer    = stream.readInt();
        int count;
        // With a count of 0 the existing gestures array is kept and not cleared.
        if ((count = stream.readInt()) > 0) {
            // The gesture table is set up around the loop so each new Gesture can load its data,
            // and released afterwards.
            Gesture.initTable();
            gestures = new Gesture[count];
            int unused = 0;
            for (int idx = 0; idx < gestures.length; idx++) {
                int gestureId = stream.readInt();
                gestures[idx] = new Gesture(gestureId);
                gestures[idx].loadData();
            }
            Gesture.releaseTable();
        }
        // Runs once the stats and gestures are restored, but before headId has been read.
        onAnimate();
        // cityId counts from 1 in the city name table. Values outside 1 to length leave cityName
        // unchanged.
        if (cityId > 0 && cityId <= Chapter.m_strCityName.length) {
            cityName = Chapter.m_strCityName[cityId - 1];
        }
        headId = stream.readInt();
    }

    /**
     * The hp images are static, so releasing them here affects every role until loadGameImages
     * loads them again.
     */
    public void releaseResources() {
        portrait = null;
        name = null;
        GraphicsUtil.release(battleHpImage);
        battleHpImage = null;
        GraphicsUtil.release(bloodBarImage);
        bloodBarImage = null;
        if (gestures != null) {
            for (int index = 0; index < gestures.length; index++) {
                if (gestures[index] != null) {
                    gestures[index].release();
                    gestures[index] = null;
                }
            }
            gestures = null;
        }
    }
}
