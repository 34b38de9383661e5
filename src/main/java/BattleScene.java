/*
 * The battle screen (state 5). Callers fill the two sides through addTroop (the player's side)
 * and addGeneral (the enemy side) and set battleMode and canRetry before changeState(5, .., true).
 * The fight is turn based: each round every unit still standing acts once, fastest (effStaff)
 * first, with one of its martial arts against a random enemy; the hero's art is chosen with the
 * keys, everyone else chooses at random. When one side has no HP left the result is shown; the
 * hero gains experience, fallen units are injured, outcome is set (1 won, 0 lost) for the script
 * command getFightResult, and requestBack returns to the screen the battle came from.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends GameState
{

    /** Room map drawn behind the fight (MainCanvas.chooseSpeechKey: 26, 27 or 28). */
    public static int bgIndex;
    /** 2, 3 and 5 are duels, anything else a party fight. */
    public static int battleMode;
    /** 1 when the player's side won, 0 when it lost; read by getFightResult. */
    public static int outcome;
    /** A defeat offers the revive (SmsPanel kind 4). */
    public static boolean canRetry;
    /** /battle/card_0.png (a card with an art) and card_1.png (an empty card). */
    public static Image[] cardImages;
    /** /battle/num_0..8.png, loaded by Role.loadGameImages. */
    public static Image[] numberImages;
    private static Image focusImage;
    private static Vector troops = new Vector();
    private static Vector generals = new Vector();
    private static final String[] artTypes = { "掌法", "剑法", "棍法", "暗器" };

    private CityData background;
    private PosWidget vsSprite;
    private PosWidget effectSprite;
    /** The player's side first (troopCount of them), then the enemies. */
    private Role[] units;
    private int troopCount;
    private int hero;
    private boolean[] ownSprite;
    private Vector loadedArts;
    private int[] order;
    private int turn;
    /** 0 intro, 1 next unit, 2 the hero chooses an art, 3 an art hits, 4 result, 5 leaving. */
    private int phase;
    private int tick;
    private int actor;
    private int target;
    private int damage;
    private boolean critical;
    private int effectType;
    private int actTimer;
    private int[] hand;
    private int cardIndex;
    private int gain;
    private String message = "";
    /** The screen to go back to; the revive detour makes MainCanvas save the battle instead. */
    private GameState outerScreen;
    private int outerState;
    private int battleParam;

    public static void addTroop(Role role)
    {
        troops.addElement(role);
    }

    public static void addGeneral(Role role)
    {
        generals.addElement(role);
    }

    public static void releaseUnits()
    {
        troops.removeAllElements();
        generals.removeAllElements();
    }

    public final void onEnter()
    {
        troopCount = troops.size();
        units = new Role[troopCount + generals.size()];
        hero = -1;
        for (int i = 0; i < units.length; i++)
        {
            units[i] = (Role)(i < troopCount ? troops.elementAt(i) : generals.elementAt(i - troopCount));
            if (i < troopCount && units[i] instanceof InventoryPanel)
                hero = i;
        }
        // Called inside updateStateTransition, before MainCanvas.state becomes 5.
        outerScreen = MainCanvas.instance.savedScreen;
        outerState = MainCanvas.instance.state;
        battleParam = MainCanvas.instance.nextParam;
        loadedArts = new Vector();
    }

    public final void onLoad()
    {
        try
        {
            switch (progress)
            {
            case 0:
                background = new CityData();
                background.loadRoom(bgIndex);
                break;
            case 1:
                if (ConfirmDialog.animationCache == null)
                    ConfirmDialog.animationCache = new Hashtable();
                vsSprite = new PosWidget(ConfirmDialog.loadAnimation("vs.anu"), GraphicsUtil.getInstance(), 120, 160);
                effectSprite = new PosWidget(ConfirmDialog.loadAnimation("effect.anu"), GraphicsUtil.getInstance(), 0, 0);
                focusImage = GraphicsUtil.loadImage(focusImage, "/battle/focus.png");
                Role.battleHpImage = GraphicsUtil.loadImage(Role.battleHpImage, "/battle/hp.png");
                break;
            case 2:
                ownSprite = new boolean[units.length];
                for (int i = 0; i < units.length; i++)
                {
                    ownSprite[i] = units[i].sprite == null;
                    units[i].loadAnimation();
                    for (int j = 0; units[i].gestures != null && j < units[i].gestures.length; j++)
                    {
                        if (units[i].gestures[j].image == null)
                        {
                            units[i].gestures[j].loadImage();
                            loadedArts.addElement(units[i].gestures[j]);
                        }
                    }
                }
                break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        progress++;
        if (progress >= 10)
        {
            state = 1;
            LoadingScreen.loading = false;
            MainCanvas.instance.transition.setMode(0);
            MainCanvas.saveManager.resume();
        }
    }

    public final void onUpdate()
    {
        tick++;
        switch (phase)
        {
        case 0:
            if (tick >= 20)
                phase = 1;
            break;
        case 1:
            nextUnit();
            break;
        case 3:
            if (--actTimer <= 0)
                phase = 1;
            break;
        }
    }

    private boolean standing(int from, int to)
    {
        for (int i = from; i < to; i++)
            if (units[i].hp > 0)
                return true;
        return false;
    }

    private void nextUnit()
    {
        if (!standing(0, troopCount))
        {
            endBattle(false);
            return;
        }
        if (!standing(troopCount, units.length))
        {
            endBattle(true);
            return;
        }
        if (order == null || turn >= order.length)
        {
            // a new round: everyone in order of effStaff, the fastest first
            order = new int[units.length];
            for (int i = 0; i < order.length; i++)
                order[i] = i;
            for (int i = 0; i < order.length; i++)
                for (int j = i + 1; j < order.length; j++)
                    if (units[order[j]].effStaff > units[order[i]].effStaff)
                    {
                        int slower = order[i];
                        order[i] = order[j];
                        order[j] = slower;
                    }
            turn = 0;
        }
        actor = order[turn++];
        if (units[actor].hp <= 0)
            return;
        int from = actor < troopCount ? troopCount : 0;
        int to = actor < troopCount ? units.length : troopCount;
        do
            target = GraphicsUtil.randomInRange(from, to);
        while (units[target].hp <= 0);
        hand = usableArts(units[actor]);
        if (actor == hero)
        {
            cardIndex = 0;
            phase = 2;
        }
        else
        {
            act(hand[GraphicsUtil.randomInRange(0, hand.length)]);
        }
    }

    /** Indices of the attacking arts a role can use (the hero only those learned); -1 is bare hands. */
    private static int[] usableArts(Role role)
    {
        int[] candidates = new int[role.gestures == null ? 1 : role.gestures.length + 1];
        int count = 0;
        for (int i = 0; role.gestures != null && i < role.gestures.length; i++)
        {
            Gesture art = role.gestures[i];
            if (art != null && art.power < 4 && (!(role instanceof InventoryPanel) || (role.skillBits & 1L << art.gestureId) != 0))
                candidates[count++] = i;
        }
        if (count == 0)
            candidates[count++] = -1;
        int[] result = new int[count];
        System.arraycopy(candidates, 0, result, 0, count);
        return result;
    }

    /** The effective level of art type 0 palm, 1 sword, 2 staff, 3 darts. */
    private static int artLevel(Role role, int type)
    {
        switch (type)
        {
        case 0:
            return role.effPalm;
        case 1:
            return role.effSword;
        case 2:
            return role.effStaff;
        case 3:
            return role.effDarts;
        }
        return 0;
    }

    private void act(int artIndex)
    {
        Role attacker = units[actor];
        Role defender = units[target];
        Gesture art = artIndex >= 0 ? attacker.gestures[artIndex] : null;
        effectType = art != null ? art.power : attacker.elementIndex;
        // attack: 20 + the art's level + half the inner power (effInner) + 10 per grade of the art
        // (duration); defence: half the defender's main art + a quarter of its inner power, and
        // half the defence is taken off the attack
        int attack = 20 + artLevel(attacker, effectType) + attacker.effInner / 2 + (art != null ? 10 * art.duration : 0);
        int defence = artLevel(defender, defender.elementIndex) / 2 + defender.effInner / 4;
        damage = Math.max(5, attack - defence / 2) * GraphicsUtil.randomInRange(90, 111) / 100;
        critical = false;
        // dodge 5-40% from the lightness (effLightness) difference, critical 5-30% from effDarts
        if (GraphicsUtil.randomInRange(0, 100) < Math.max(5, Math.min(40, 5 + (defender.effLightness - attacker.effLightness) / 10)))
        {
            damage = 0;
        }
        else if (GraphicsUtil.randomInRange(0, 100) < Math.min(30, 5 + attacker.effDarts / 20))
        {
            damage *= 2;
            critical = true;
        }
        defender.hp = Math.max(0, defender.hp - damage);
        message = attacker.name + " 使出 " + (art != null ? art.name : "拳脚");
        actTimer = 10;
        phase = 3;
    }

    private void endBattle(boolean won)
    {
        outcome = won ? 1 : 0;
        gain = 0;
        for (int i = troopCount; i < units.length; i++)
            gain += units[i].effPower * 2 + 10;
        if (!won)
            gain /= 2;
        message = won ? "战斗胜利" : "战斗失败";
        phase = 4;
        if (!won && canRetry)
        {
            // changeState(14, 4, true) saves the current screen and state for the way back; saving
            // the outer state (not 5) keeps the final requestBack from returning into the battle.
            MainCanvas.instance.state = outerState;
            MainCanvas.instance.changeState(14, 4, true);
        }
    }

    /** After a paid revive (SmsPanel kind 4): the player's side stands up again and fights on. */
    public void onRevive()
    {
        for (int i = 0; i < troopCount; i++)
            units[i].hp = units[i].maxHp;
        order = null;
        message = "";
        phase = 1;
    }

    public static void resumeBattle()
    {
        MainCanvas.instance.nextState = MainCanvas.instance.state = 5;
    }

    private void finish()
    {
        phase = 5;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i].hp <= 0)
            {
                units[i].hp = 1;
                units[i].setInjury(1);
            }
        }
        if (hero >= 0)
            ((InventoryPanel)units[hero]).expPoints += gain * InventoryPanel.difficulty;
        MainCanvas.instance.fightTargets = null;
        releaseUnits();
        // undo what the revive detour (state 14, param 4) changed, as if it had not happened
        MainCanvas.instance.savedScreen = outerScreen;
        MainCanvas.instance.nextParam = MainCanvas.instance.currentParam = battleParam;
        MainCanvas.instance.requestBack();
    }

    public final void handleKeyDown(int keycode)
    {
        if (phase == 2)
        {
            switch (keycode)
            {
            case -1:
            case -3:
                cardIndex = (cardIndex + hand.length - 1) % hand.length;
                break;
            case -2:
            case -4:
                cardIndex = (cardIndex + 1) % hand.length;
                break;
            case -5:
            case -6:
                act(hand[cardIndex]);
                break;
            }
        }
        else if (phase == 4 && MainCanvas.instance.state == 5 && (keycode == -5 || keycode == -6))
        {
            finish();
        }
    }

    public final void handleKeyUp(int keycode)
    {
    }

    private int unitX(int index)
    {
        return index < troopCount ? 55 + index % 2 * 30 : 185 - (index - troopCount) % 2 * 30;
    }

    private int unitY(int index)
    {
        return 110 + (index < troopCount ? index : index - troopCount) * 40;
    }

    /** The sprite animation of pose code (0 stand facing left, 1 right, 4 walk left, 5 right). */
    private static int actionFor(Role role, int code)
    {
        int[] sequence = Role.animSequences[role.animSetIndex];
        for (int i = 0; i < sequence.length; i++)
            if (sequence[i] == code)
                return i;
        return 0;
    }

    private static void drawText(Graphics g, String text, int x, int y, int color)
    {
        GraphicsUtil.drawOutlinedText(g, text, x - TextMetrics.metrics.stringWidth(text) / 2, y, 0, color, 0);
    }

    public final void onDraw(Graphics g)
    {
        int fontHeight = TextMetrics.metrics.getHeight();
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        background.drawBackground(g, 0, 0);
        background.drawForeground(g, 0, 0);
        for (int i = 0; i < units.length; i++)
        {
            Role role = units[i];
            int x = unitX(i);
            int y = unitY(i);
            boolean own = i < troopCount;
            if (role.sprite != null && role.hp > 0)
            {
                boolean acting = phase == 3 && i == actor;
                int action = actionFor(role, acting ? (own ? 5 : 4) : (own ? 1 : 0));
                role.sprite.draw(g, x + (acting ? (own ? 12 : -12) : 0), y, action, tick % role.sprite.getFrameLength(action));
            }
            drawText(g, role.name, x, y + 2, role.hp > 0 ? 0xffffff : 0x808080);
            g.setColor(0x400000);
            g.fillRect(x - 30, y + 4 + fontHeight, 60, 6);
            GraphicsUtil.drawImageAt(g, Role.battleHpImage, 0, 0, 60 * role.hp / Math.max(1, role.maxHp), 6, x - 30, y + 4 + fontHeight);
        }
        if (phase == 0)
        {
            vsSprite.draw(g, 120, 160, 0, tick % vsSprite.getFrameLength(0));
            drawText(g, "VS", 120, 150, 0xffff00);
        }
        if (phase == 3)
        {
            int x = unitX(target);
            int y = unitY(target);
            effectSprite.draw(g, x, y - 30, effectType, (10 - actTimer) % effectSprite.getFrameLength(effectType));
            drawText(g, damage == 0 ? "闪避" : (critical ? "暴击 -" : "-") + damage, x, y - 60 - (10 - actTimer) * 2,
                    damage == 0 ? 0xffffff : critical ? 0xffff00 : 0xff4040);
        }
        if (phase == 2)
        {
            Role role = units[hero];
            int first = cardIndex / 4 * 4;
            for (int j = first; j < hand.length && j < first + 4; j++)
            {
                int x = 10 + (j - first) * 57;
                drawSkillCard(g, role, hand[j], x, 232, j == cardIndex);
                String name = hand[j] >= 0 ? role.gestures[hand[j]].name : "拳脚";
                drawText(g, name.length() > 3 ? name.substring(0, 3) : name, x + 25, 294, 0xffffff);
            }
            message = (hand[cardIndex] >= 0 ? role.gestures[hand[cardIndex]].name + " "
                    + artTypes[role.gestures[hand[cardIndex]].power] : "拳脚") + "  HP " + role.hp + "/" + role.maxHp;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, fontHeight + 6);
        drawText(g, message, 120, 3, 0xffffff);
        if (phase == 4)
        {
            g.setColor(0);
            g.fillRect(30, 120, 180, fontHeight * 3 + 12);
            g.setColor(0xffffff);
            g.drawRect(30, 120, 179, fontHeight * 3 + 11);
            drawText(g, message, 120, 126, outcome == 1 ? 0xffff00 : 0xff4040);
            if (hero >= 0)
                drawText(g, "获得经验 " + gain * InventoryPanel.difficulty, 120, 126 + fontHeight, 0xffffff);
            drawText(g, "按确定键返回", 120, 126 + fontHeight * 2, 0xffffff);
        }
    }

    /** Draws art skillIdx of role as a card at (x, y), highlighted when selected is set (-1: an empty card). */
    public static void drawSkillCard(Graphics g, Role role, int skillIdx, int x, int y, boolean selected)
    {
        try
        {
            if (cardImages == null)
                cardImages = new Image[2];
            cardImages[0] = GraphicsUtil.loadImage(cardImages[0], "/battle/card_0.png");
            cardImages[1] = GraphicsUtil.loadImage(cardImages[1], "/battle/card_1.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Gesture art = skillIdx >= 0 ? role.gestures[skillIdx] : null;
        Image card = cardImages[art != null ? 0 : 1];
        g.drawImage(card, x, y, 0);
        if (art != null && art.image != null)
        {
            g.setClip(x + 5, y + 12, card.getWidth() - 10, card.getHeight() - 24);
            g.drawImage(art.image, x + (card.getWidth() - art.image.getWidth()) / 2, y + (card.getHeight() - art.image.getHeight()) / 2, 0);
            g.setClip(0, 0, 240, 320);
        }
        if (selected)
        {
            g.setColor(0xffff00);
            g.drawRect(x - 2, y - 2, card.getWidth() + 3, card.getHeight() + 3);
            if (focusImage != null)
                g.drawImage(focusImage, x + (card.getWidth() - focusImage.getWidth()) / 2, y + (card.getHeight() - focusImage.getHeight()) / 2, 0);
        }
    }

    public final void onExit()
    {
        background = null;
        vsSprite = null;
        effectSprite = null;
        for (int i = 0; cardImages != null && i < cardImages.length; i++)
        {
            GraphicsUtil.release(cardImages[i]);
            cardImages[i] = null;
        }
        GraphicsUtil.release(focusImage);
        focusImage = null;
        GraphicsUtil.releaseEffects();
        ConfirmDialog.animationCache.remove("vs.anu");
        ConfirmDialog.animationCache.remove("effect.anu");
        for (int i = 0; ownSprite != null && i < units.length; i++)
            if (ownSprite[i])
                units[i].sprite = null;
        for (int i = 0; i < loadedArts.size(); i++)
        {
            Gesture art = (Gesture)loadedArts.elementAt(i);
            GraphicsUtil.release(art.image);
            art.image = null;
        }
        loadedArts.removeAllElements();
        releaseUnits();
    }
}
