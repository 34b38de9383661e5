/*
 * Builds and draws a collection album from saved unlock bits. onLoad runs one stage per call: it
 * reads four bit masks from the card record, turns each set bit into a Role, GoodsItem, Gesture or
 * Integer entry, then loads their pictures until progress reaches 10 and state becomes 1. A 2×2
 * tab menu (tabType 0) shows collected/total counts for each category. The action key points
 * currentList at one category and draws it as a paged grid, with a detail panel for the selected
 * entry. selectedIndex is the cell within the visible page and scrollOffset the number of rows
 * scrolled, so the element is scrollOffset times the column count plus selectedIndex. onExit
 * releases the pictures and empties the lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardAlbumScreen extends GameState {

    /**
     * 0 shows the tab menu; 1 people, 2 gestures, 3 skills and 4 titles, matching what onTabKey
     * assigns to currentList.
     */
    private int tabType;
    /**
     * Menu cursor 0..3 laid out 2×2: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; the
     * same index order is used by tabCounts and tabTotals.
     */
    private int tabCursor;
    /**
     * Bit n set means NPC id n+1 is collected; filled from bytes 0..7 of the card record. Nonzero
     * also switches paintCards to the recoloured-border focus.
     */
    private long itemMask;
    /**
     * Filled from bytes 20..26, so only bits 0..55 can be set; buildLists maps them to four
     * GoodsItem kinds.
     */
    private long skillMask;
    /**
     * Filled from bytes 8..15; buildLists reads only bits 0..35, as gesture ids 1..36.
     */
    private long gestureMask;
    /**
     * Filled from bytes 16..19 as an int; bit n is title id n+1.
     */
    private int titleMask;
    /**
     * Cell within the visible page, not an index into currentList; add scrollOffset times the
     * column count (3 for people, 4 otherwise) to get the element.
     */
    private int selectedIndex;
    /**
     * Rows scrolled past; each scroll moves the window by one row of cells.
     */
    private int scrollOffset;
    /**
     * Shared 0/1 frame of the blinking focus, flipped by drawFocus and by paintCards.
     */
    private static int focusFrame;
    /**
     * Counts drawFocus calls; the frame flips on every third one.
     */
    private static int focusTick;
    public Vector people;
    public Vector skills;
    public Vector gestures;
    public Vector titles;
    public Vector currentList;
    /**
     * Constant total per tab, set by buildLists in tab order.
     */
    public int[] tabTotals;
    /**
     * Collected count per tab, in the same order as tabTotals.
     */
    public int[] tabCounts;
    /**
     * Title ids that have a picture; cardImages[j] is loaded from /card/<cardIds[j]>.png, so
     * getItemImage can find a title's picture by position.
     */
    public int[] cardIds = {
        1, 2, 3, 6, 7, 12, 13, 14, 15, 19
    };
    private Image[] cardImages;
    /**
     * Static so paintPortrait and drawFocus work without an instance; index 1 is the frame around
     * a portrait, index 0 the empty-slot frame and the size reference for layout.
     */
    public static Image[] cardFrames;
    public static Image[] focusImages;
    private Image[] blockImages;
    /**
     * Index 0 is drawn where more rows exist in that direction and index 1 where none do; the
     * downward arrow is the same image drawn through drawRegion with transform 3.
     */
    public static Image[] arrowImages;

    /**
     * Starts at progress 0 with empty lists; currentList stays null until a tab is opened, and the
     * lists are filled only by onLoad stage 4.
     */
    public CardAlbumScreen() {
        people = new Vector();
        skills = new Vector();
        gestures = new Vector();
        titles = new Vector();
        progress = 0;
        visible = true;
        Role.needRedraw = true;
    }

    public final void onEnter() {
    }

    /**
     * Returns the picture for element i of currentList, chosen by tab type. Titles store only an
     * Integer id, so the id is searched in cardIds and the parallel cardImages entry is returned;
     * an id not found in cardIds, like tab 0, yields null.
     */
    private Image getItemImage(int i) {
        switch (tabType) {
            case 1: // '\001'
                return ((Role)currentList.elementAt(i)).portrait;

            case 4: // '\004'
                Integer integer = (Integer)currentList.elementAt(i);
                for (int j = 0; j < cardIds.length; j++) {
                    if (cardIds[j] == integer.intValue()) {
                        return cardImages[j];
                    }
                }

                break;

            case 3: // '\003'
                return ((GoodsItem)currentList.elementAt(i)).image;

            case 2: // '\002'
                return ((Gesture)currentList.elementAt(i)).image;
        }
        return null;
    }

    /**
     * Heading for the current tab; tab 0 has its own heading, and the other tabs reuse the label
     * that paintTabs draws for the same category.
     */
    private String getTabTitle() {
        switch (tabType) {
            case 0: // '\0'
                return "\u96C6\u5361\u518C";

            case 4: // '\004'
                return "\u79F0\u53F7";

            case 3: // '\003'
                return "\u7269\u54C1";

            case 1: // '\001'
                return "\u4EBA\u7269";

            case 2: // '\002'
                return "\u6B66\u529F";
        }
        return null;
    }

    /**
     * Repaints the whole 240×320 screen on each call; setting needRedraw first keeps frames coming
     * so the focus blink advances. People get a detail panel over a 3-column card grid, skills and
     * gestures a detail panel over a 4-column grid, titles a 10-slot grid, and tab 0 the menu.
     */
    public final void onDraw(Graphics graphics) {
        Role.needRedraw = true;
        Role.drawBlockBackground(graphics, 0, 0, 240, 320);
        MiniGameScene.drawTitle(graphics, getTabTitle());
        switch (tabType) {
            case 1: // '\001'
                paintDetail(graphics);
                paintCards(graphics);
                return;

            case 4: // '\004'
                paintGrid(graphics);
                break;

            case 3: // '\003'
            case 2: // '\002'
                paintDetail(graphics);
                paintTitles(graphics);
                return;

            case 0: // '\0'
                paintTabs(graphics);
                return;
        }
    }

    /**
     * Draws 10 slots in 5 columns and 2 rows, with a column pitch of block width plus 10 and a row
     * pitch of 115, centred horizontally. For example, a 30-pixel block gives a left margin of
     * (240 - 40×5)/2 = 20. Slots below currentList.size() are filled and show the title picture
     * centred in the 85-pixel-high slot.
     */
    private void paintGrid(Graphics graphics) {
        int i = (240 - (blockImages[0].getWidth() + 10) * 5) >> 1;
        // Centres a 200-pixel-high block in the height left after one text line and 20 pixels,
        // then shifts it down by one text line.
        int j = (((320 - TextMetrics.metrics.getHeight() - 20) - 200) >> 1) + TextMetrics.metrics.getHeight();
        String s = null;
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        for (int k1 = 0; k1 < 10; k1++) {
            int l1 = (k1 % 5) * (blockImages[0].getWidth() + 10);
            int i2 = (k1 / 5) * 115;
            if (k1 < currentList.size()) {
                Image image = getItemImage(k1);
                paintSlot(graphics, i + l1, j + i2, true);
                graphics.drawImage(image, (i + l1) + ((blockImages[1].getWidth() - image.getWidth()) >> 1), (j + i2) + ((85 - image.getHeight()) >> 1), 0);
            } else {
                paintSlot(graphics, i + l1, j + i2, false);
            }
        }

        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
    }

    /**
     * Paints one 85-pixel-high slot at (i, j). A true flag gives a white body with block_1 caps;
     * false gives a dark body with light outer edges and block_0 caps. The cap is drawn at the top
     * and again through drawRegion with transform 3, placed so its bottom edge meets the slot's
     * bottom.
     */
    private void paintSlot(Graphics graphics, int i, int j, boolean flag) {
        if (flag) {
            graphics.setColor(0xffffff);
            graphics.fillRect(i, j, blockImages[0].getWidth(), 85);
            graphics.setColor(0x20024);
            graphics.fillRect(i + 1, j, 1, 85);
            graphics.fillRect((i + blockImages[0].getWidth()) - 2, j, 1, 85);
            graphics.drawImage(blockImages[1], i, j, 0);
            GraphicsUtil.getInstance().drawRegion(graphics, blockImages[1], 0, 0, blockImages[1].getWidth(), blockImages[1].getHeight(), 3, i, (j + 85) - blockImages[1].getHeight());
            return;
        } else {
            graphics.setColor(0x464a7c);
            graphics.fillRect(i, j, blockImages[0].getWidth(), 85);
            graphics.setColor(0xcfd1ee);
            graphics.fillRect(i, j, 1, 85);
            graphics.fillRect((i + blockImages[0].getWidth()) - 1, j, 1, 85);
            graphics.setColor(0x20024);
            graphics.fillRect(i + 1, j, 1, 85);
            graphics.fillRect((i + blockImages[0].getWidth()) - 2, j, 1, 85);
            graphics.drawImage(blockImages[0], i, j, 0);
            GraphicsUtil.getInstance().drawRegion(graphics, blockImages[0], 0, 0, blockImages[0].getWidth(), blockImages[0].getHeight(), 3, i, (j + 85) - blockImages[0].getHeight());
            return;
        }
    }

    /**
     * Returns without drawing when selectedIndex plus scrollOffset is not below the list size,
     * which covers an empty list; otherwise it dispatches by tab.
     */
    private void paintDetail(Graphics graphics) {
        if (selectedIndex + scrollOffset >= currentList.size()) {
            return;
        }
        switch (tabType) {
            case 1: // '\001'
                paintPerson(graphics);
                return;

            case 3: // '\003'
                paintSkill(graphics);
                break;

            case 2: // '\002'
                paintGesture(graphics);
                return;
        }
    }

    /**
     * Draws cardFrames[1] at (i, j) and centres image inside it; for example, a frame 10 pixels
     * wider than the image gives k = 5. The clip limits the image to the 24×39 window at offset
     * (5, 12), and is reset to the full screen afterwards so later drawing is not cut.
     */
    public static void paintPortrait(Graphics graphics, int i, int j, Image image) {
        int k = (cardFrames[1].getWidth() - image.getWidth()) >> 1;
        int l = (cardFrames[1].getHeight() - image.getHeight()) >> 1;
        graphics.drawImage(cardFrames[1], i, j, 0);
        graphics.setClip(i + 5, j + 12, 24, 39);
        graphics.drawImage(image, i + k, j + l, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void paintGesture(Graphics graphics) {
        // The selected gesture sits at selectedIndex + scrollOffset*4, matching the 4-column grid;
        // the name and description lines stack to the right of the portrait, one text height
        // apart.
        Gesture gesture = (Gesture)currentList.elementAt(selectedIndex + scrollOffset * 4);
        Image image = gesture.image;
        int i = 20;
        int j = TextMetrics.metrics.getHeight() + 20;
        paintPortrait(graphics, i, j, image);
        // The text column starts 10 pixels past the empty-frame width.
        int k = i + (cardFrames[0].getWidth() + 10);
        String as[] = {
            gesture.name
        };
        for (int l = 0; l < as.length; l++) {
            graphics.setColor(0x805646);
            graphics.drawString(as[l], k, j, 0);
            j += TextMetrics.metrics.getHeight();
        }

        graphics.setColor(0x805646);
        for (int i1 = 0; i1 < gesture.lines.length; i1++) {
            graphics.drawString(gesture.lines[i1], k, j, 0);
            j += TextMetrics.metrics.getHeight();
        }

    }

    private void paintPerson(Graphics graphics) {
        // The selected person is at selectedIndex + scrollOffset*3 for the 3-column grid. The
        // portrait is drawn into a 54×78 clip at x 15 with a two-tone border, then three
        // label/value rows are written at x 79, each value placed right after its label's width.
        Role role = (Role)currentList.elementAt(selectedIndex + scrollOffset * 3);
        Image image = role.portrait;
        int i = TextMetrics.metrics.getHeight() + 20;
        graphics.setClip(15, i, 54, 78);
        GraphicsUtil.drawImageAt(graphics, image, 22, 25, 54, 78, 15, i);
        int j = i;
        graphics.setColor(0x20024);
        graphics.drawRect(16, j + 1, 51, 76);
        graphics.setColor(0xcfd1ee);
        graphics.drawRect(15, j, 53, 77);
        // The clip is reset before the text, otherwise the labels to the right would be clipped
        // away.
        graphics.setClip(0, 0, 240, 320);
        String s = "\u59D3\u540D: ";
        String s1 = "\u95E8\u6D3E: ";
        String s2 = "\u804C\u52A1: ";
        String as[] = {
            s, s1, s2
        };
        String as1[] = {
            role.name, role.getSectName(), role.getTitle()
        };
        for (int k = 0; k < as.length; k++) {
            graphics.setColor(0xafa49e);
            graphics.drawString(as[k], 79, i, 0);
            graphics.setColor(0x805646);
            graphics.drawString(as1[k], 79 + TextMetrics.metrics.stringWidth(as[k]), i, 0);
            i += TextMetrics.metrics.getHeight();
        }

    }

    /**
     * Same layout as paintGesture; the label column holds one empty string, so the name starts at
     * the text column itself.
     */
    private void paintSkill(Graphics graphics) {
        GoodsItem goodsitem = (GoodsItem)currentList.elementAt(selectedIndex + scrollOffset * 4);
        Image image = goodsitem.image;
        int i = 20;
        int j = TextMetrics.metrics.getHeight() + 20;
        paintPortrait(graphics, i, j, image);
        int k = i + (cardFrames[0].getWidth() + 10);
        String as[] = {
            ""
        };
        String as1[] = {
            goodsitem.name
        };
        for (int l = 0; l < as.length; l++) {
            graphics.setColor(0xafa49e);
            graphics.drawString(as[l], k, j, 0);
            graphics.setColor(0x805646);
            graphics.drawString(as1[l], k + TextMetrics.metrics.stringWidth(as[l]), j, 0);
            j += TextMetrics.metrics.getHeight();
        }

        for (int i1 = 0; i1 < goodsitem.lines.length; i1++) {
            graphics.setColor(0x805646);
            graphics.drawString(goodsitem.lines[i1], k, j, 0);
            j += TextMetrics.metrics.getHeight();
        }

    }

    /**
     * Shows six people cards, 3 columns by 2 rows, starting at index 3*scrollOffset; cells are 77
     * pixels apart across and 83 down from (24, 140). The arrows mark whether rows exist above or
     * below the window; for example, with 8 people and scrollOffset 0, j = 6 < 8, so the down
     * arrow uses arrowImages[0].
     */
    private void paintCards(Graphics graphics) {
        String s = null;
        int i = 3 * scrollOffset;
        int j = i + 6;
        int l = 0;
        int i1 = 0;
        if (scrollOffset > 0) {
            graphics.drawImage(arrowImages[0], (240 - arrowImages[0].getWidth()) >> 1, (138 - arrowImages[0].getHeight()) - 5, 0);
        } else {
            graphics.drawImage(arrowImages[1], (240 - arrowImages[0].getWidth()) >> 1, (138 - arrowImages[0].getHeight()) - 5, 0);
        }
        if (j < currentList.size()) {
            GraphicsUtil.getInstance().drawRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 3, (240 - arrowImages[0].getWidth()) >> 1, 301);
        } else {
            GraphicsUtil.getInstance().drawRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 3, (240 - arrowImages[1].getWidth()) >> 1, 301);
        }
        // These offsets centre the 54×74 portrait box inside an empty card frame, with 4 extra
        // pixels downward; the focus box uses the same offsets.
        int j1 = (cardFrames[0].getWidth() - 54) >> 1;
        int k1 = ((cardFrames[0].getHeight() - 74) + 4) >> 1;
        for (int l1 = i; l1 < j; l1++) {
            int i2;
            int j2;
            if (tabType == 1) {
                i2 = (l1 - i) % 3 * 77;
                j2 = (l1 - i) / 3 * 83;
                if (l1 < currentList.size()) {
                    Image image = getItemImage(l1);
                    int k2 = 24 + i2 + j1;
                    int l2 = (140 + j2) + k1;
                    graphics.setClip(k2, l2, 54, 74);
                    // drawImageAt draws the portrait into the 54×74 box set by the clip; the clip
                    // is reset after the border is drawn.
                    GraphicsUtil.drawImageAt(graphics, image, 22, 25, 54, 74, k2, l2);
                    int l3 = k2;
                    int i5 = l2;
                    graphics.setColor(0x20024);
                    graphics.drawRect(l3 + 1, i5 + 1, 51, 72);
                    graphics.setColor(0xcfd1ee);
                    graphics.drawRect(l3, i5, 53, 73);
                    graphics.setClip(0, 0, 240, 320);
                } else {
                    graphics.drawImage(cardFrames[0], 24 + i2, 140 + j2 + 1, 0);
                }
            } else {
                i2 = (l1 - i) % 3 * 64;
                j2 = (l1 - i) / 3 * 83;
                if (l1 < currentList.size()) {
                    paintPortrait(graphics, 24 + i2, 140 + j2, getItemImage(l1));
                } else {
                    graphics.drawImage(cardFrames[0], 24 + i2, 140 + j2, 0);
                }
            }
            // Focus goes to the cell whose element index equals scrollOffset*3 + selectedIndex.
            if (l1 == scrollOffset * 3 + selectedIndex) {
                int j3 = 24 + i2 + j1;
                int i4 = (140 + j2) + k1;
                // With people collected, focus is shown by recolouring the card border between two
                // palettes and flipping focusFrame whenever the frame counter is a multiple of 3;
                // otherwise the focus image is drawn through drawFocus.
                if (itemMask != 0L) {
                    if (focusFrame == 0) {
                        graphics.setColor(0x20024);
                    } else {
                        graphics.setColor(0xfa5919);
                    }
                    graphics.drawRect(j3 + 1, i4 + 1, 51, 72);
                    if (focusFrame == 0) {
                        graphics.setColor(0xcfd1ee);
                    } else {
                        graphics.setColor(0xffd76d);
                    }
                    graphics.drawRect(j3, i4, 53, 73);
                    if (MainCanvas.frameCounter % 3 == 0) {
                        focusFrame = focusFrame != 0 ? 0 : 1;
                    }
                } else {
                    int j4 = (cardFrames[0].getWidth() - focusImages[focusFrame].getWidth()) >> 1;
                    int k4 = (cardFrames[0].getHeight() - focusImages[focusFrame].getHeight()) >> 1;
                    if (MainCanvas.frameCounter % 3 == 0) {
                        drawFocus(graphics, 24 + i2 + j4, (140 + j2) + k4);
                    }
                }
            }
        }

        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
    }

    /**
     * Grid for skills and gestures: 4 columns by 2 rows of portraits from index 4*scrollOffset,
     * starting at y 146 and centred across the screen; the down arrow sits just below the second
     * row. Slots beyond the list show the empty frame, and the selected slot gets the focus image,
     * drawn only on frames where the counter is a multiple of 3.
     */
    private void paintTitles(Graphics graphics) {
        int i = (240 - (cardFrames[1].getWidth() + 10) * 4) >> 1;
        String s = null;
        int j = 4 * scrollOffset;
        int k = j + 8;
        int l = 0;
        int i1 = 0;
        if (scrollOffset > 0) {
            graphics.drawImage(arrowImages[0], (240 - arrowImages[0].getWidth()) >> 1, (146 - arrowImages[0].getHeight()) - 5, 0);
        } else {
            graphics.drawImage(arrowImages[1], (240 - arrowImages[0].getWidth()) >> 1, (146 - arrowImages[0].getHeight()) - 5, 0);
        }
        int j1 = 146 + (cardFrames[0].getHeight() + 5) * 2;
        if (k < currentList.size()) {
            GraphicsUtil.getInstance().drawRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 3, (240 - arrowImages[0].getWidth()) >> 1, j1);
        } else {
            GraphicsUtil.getInstance().drawRegion(graphics, arrowImages[1], 0, 0, arrowImages[1].getWidth(), arrowImages[1].getHeight(), 3, (240 - arrowImages[1].getWidth()) >> 1, j1);
        }
        for (int k1 = j; k1 < k; k1++) {
            int l1 = (k1 - j) % 4 * (cardFrames[1].getWidth() + 10);
            int i2 = (k1 - j) / 4 * (cardFrames[1].getHeight() + 5);
            if (k1 < currentList.size()) {
                paintPortrait(graphics, i + l1, 146 + i2, getItemImage(k1));
            } else {
                graphics.drawImage(cardFrames[0], i + l1, 146 + i2, 0);
            }
            if (k1 == scrollOffset * 4 + selectedIndex) {
                int j2 = (cardFrames[0].getWidth() - focusImages[focusFrame].getWidth()) >> 1;
                int k2 = (cardFrames[0].getHeight() - focusImages[focusFrame].getHeight()) >> 1;
                if (MainCanvas.frameCounter % 3 == 0) {
                    drawFocus(graphics, i + l1 + j2, (146 + i2) + k2);
                }
            }
        }

        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
    }

    /**
     * Lays out the four category tiles in a 2×2 grid. Each half of the 240-pixel width is 120
     * pixels, and l centres a card frame in it. i is half the height left under the heading and
     * toolbar and serves as the row pitch, while i1 centres one tile of height k inside a row.
     */
    private void paintTabs(Graphics graphics) {
        int i = ((320 - TextMetrics.metrics.getHeight() - 20) - Role.buttonImage.getHeight()) >> 1;
        int j = cardFrames[0].getWidth();
        int k = cardFrames[0].getHeight() + TextMetrics.metrics.getHeight() + 10;
        int l = (120 - j) >> 1;
        int i1 = (i - k) >> 1;
        // Per-tile column and row offsets: tiles 0 and 2 on the left, tiles 0 and 1 on the top
        // row.
        int j1[] = {
            5, 125, 5, 125
        };
        int k1[] = {
            5, 5, 5 + i, i + 5
        };
        String as[] = {
            "\u4EBA\u7269", "\u79F0\u53F7", "\u7269\u54C1", "\u6B66\u529F"
        };
        for (int l1 = 0; l1 < as.length; l1++) {
            if (tabCursor == l1) {
                paintTab(graphics, l + j1[l1], (i1 + k1[l1]) + TextMetrics.metrics.getHeight() + 20, as[l1], tabCounts[l1], tabTotals[l1], true);
                continue;
            }
            paintTab(graphics, l + j1[l1], (i1 + k1[l1]) + TextMetrics.metrics.getHeight() + 20, as[l1], tabCounts[l1], tabTotals[l1], false);
        }

        GraphicsUtil.drawToolbarButtons(graphics, -1, 5);
    }

    /**
     * Draws one tile: a badge showing count/total, each part zero-padded to two digits (k = 7, l =
     * 45 gives 07/45), and below it, by the button height plus 5, the empty card frame with the
     * category name outlined over it. The badge text starts one button-image width in from the
     * button background's left end.
     */
    private static void paintTab(Graphics graphics, int i, int j, String s, int k, int l, boolean flag) {
        String s1 = null;
        if (k < 10) {
            s1 = "0" + k + "/";
        } else {
            s1 = k + "/";
        }
        if (l < 10) {
            s1 = s1 + "0" + l;
        } else {
            s1 = s1 + l;
        }
        int i1 = TextMetrics.metrics.stringWidth(s1);
        int j1 = Role.buttonImage.getHeight();
        int k1 = i + (((cardFrames[0].getWidth() - (i1 + Role.buttonImage.getWidth() * 2)) >> 1) + 8);
        GraphicsUtil.drawButtonBackground(graphics, k1, j, i1, false);
        graphics.setColor(0xffffff);
        graphics.drawString(s1, k1 + Role.buttonImage.getWidth(), j + 2, 0);
        int l1 = i + ((i1 - cardFrames[0].getWidth()) >> 1);
        int i2 = j + (j1 + 5);
        graphics.drawImage(cardFrames[0], l1, i2, 0);
        // The focus image on the current tile blinks because it is drawn only when the frame
        // counter is a multiple of 3.
        if (flag) {
            int j2 = (cardFrames[0].getWidth() - focusImages[focusFrame].getWidth()) >> 1;
            int k2 = (cardFrames[0].getHeight() - focusImages[focusFrame].getHeight()) >> 1;
            if (MainCanvas.frameCounter % 3 == 0) {
                graphics.drawImage(focusImages[focusFrame], l1 + j2, i2 + k2, 0);
            }
        }
        // The name's x offset uses the width of a constant one-character string, and its y centres
        // two text lines in the frame.
        GraphicsUtil.drawOutlinedText(graphics, s, l1 + ((cardFrames[0].getWidth() - TextMetrics.metrics.stringWidth("\u65E0")) >> 1), i2 + ((cardFrames[0].getHeight() - TextMetrics.metrics.getHeight() * 2) >> 1), 0x5e46ab, 0xffffff, 1);
    }

    /**
     * Turns the saved card record into four masks, each read little-endian, so byte n of a range
     * lands at bits 8n to 8n+7. The & 255 drops sign extension, so a stored byte of -1 adds 0xFF
     * rather than all ones. The record needs at least 27 bytes. A null record leaves the masks
     * untouched, so buildLists adds nothing.
     */
    private void decodeSaveData() {
        byte abyte0[];
        if ((abyte0 = RecordSaver.loadCard()) == null) {
            return;
        }
        long l = 0L;
        for (int i = 0; i < 8; i++) {
            long l1 = abyte0[i];
            itemMask |= (l1 & 255L) << i * 8;
        }

        for (int j = 20; j <= 26; j++) {
            long l2 = abyte0[j];
            skillMask |= (l2 & 255L) << (j - 20) * 8;
        }

        for (int k = 8; k <= 15; k++) {
            long l3 = abyte0[k];
            gestureMask |= (l3 & 255L) << (k - 8) * 8;
        }

        for (int l1 = 16; l1 <= 19; l1++) {
            long l4 = abyte0[l1];
            titleMask |= (l4 & 255L) << (l1 - 16) * 8;
        }

    }

    /**
     * Creates one list entry per set bit, in ascending bit order, then records the per-tab counts;
     * people come from findOrCreateNpc(bit+1).
     */
    private void buildLists() {
        if (itemMask != 0L) {
            for (int i = 0; i < 64; i++) {
                if ((1L << i & itemMask) != 0L) {
                    people.addElement(MainCanvas.instance.findOrCreateNpc(i + 1));
                }
            }

        }
        // Skill bits map to four GoodsItem kinds in blocks, each numbered from 1 within its block:
        // bits 0..23 are kind 2, 24..31 kind 3, 32..39 kind 1 and 40..55 kind 0, so bit 25 becomes
        // new GoodsItem(2, 3). Bits above 55 cannot be set because skillMask holds 7 bytes. The
        // beginLoad/endLoad calls bracket the constructions for all four kinds.
        if (skillMask != 0L) {
            GoodsItem.beginLoad(3);
            GoodsItem.beginLoad(1);
            GoodsItem.beginLoad(2);
            GoodsItem.beginLoad(0);
            GoodsItem goodsitem = null;
            for (int j = 0; j < 64; j++) {
                if ((1L << j & skillMask) != 0L) {
                    if (j < 24) {
                        goodsitem = new GoodsItem(j + 1, 2);
                    } else if (j < 32) {
                        goodsitem = new GoodsItem((j + 1) - 24, 3);
                    } else if (j < 40) {
                        goodsitem = new GoodsItem((j + 1) - 32, 1);
                    } else if (j < 56) {
                        goodsitem = new GoodsItem((j + 1) - 40, 0);
                    }
                    skills.addElement(goodsitem);
                    goodsitem = null;
                }
            }
            GoodsItem.endLoad(3);
            GoodsItem.endLoad(1);
            GoodsItem.endLoad(2);
            GoodsItem.endLoad(0);
        }
        // Each Gesture is built and loadData is called between initTable and releaseTable.
        if (gestureMask != 0L) {
            Gesture.initTable();
            Gesture gesture = null;
            for (int k = 0; k < 36; k++) {
                if ((1L << k & gestureMask) != 0L) {
                    (gesture = new Gesture(k + 1)).loadData();
                    gestures.addElement(gesture);
                }
            }

            Gesture.releaseTable();
        }
        if (titleMask != 0) {
            for (int l = 0; l < 32; l++) {
                // titleMask is promoted to long here; for shifts 0..31 the tested bit is the same
                // as the int bit.
                if ((1L << l & titleMask) != 0) {
                    titles.addElement(new Integer(l + 1));
                }
            }

        }
        // Totals are constant; counts follow the tab order people, titles, skills, gestures, the
        // same order as the paintTabs labels and tabCursor.
        tabTotals = (new int[] {
            45, 10, 52, 35
        });
        tabCounts = (new int[] {
            people.size(), titles.size(), skills.size(), gestures.size()
        });
    }

    /**
     * Allocates each static array once, passes each slot's current image to GraphicsUtil.loadImage
     * and stores the result back.
     */
    public static void loadCardImages() throws Exception {
        if (cardFrames == null) {
            cardFrames = new Image[2];
        }
        cardFrames[0] = GraphicsUtil.loadImage(cardFrames[0], "/battle/card_1.png");
        cardFrames[1] = GraphicsUtil.loadImage(cardFrames[1], "/battle/card_0.png");
        if (arrowImages == null) {
            arrowImages = new Image[2];
        }
        arrowImages[0] = GraphicsUtil.loadImage(arrowImages[0], "/card/arrow_0.png");
        arrowImages[1] = GraphicsUtil.loadImage(arrowImages[1], "/card/arrow_1.png");
    }

    public static void loadFocusImages() throws Exception {
        if (focusImages == null) {
            focusImages = new Image[2];
        }
        focusImages[0] = GraphicsUtil.loadImage(focusImages[0], "/battle/focus.png");
        focusImages[1] = GraphicsUtil.loadImage(focusImages[1], "/battle/focus.png");
    }

    /**
     * Runs one stage per call and advances progress after the stage finishes: 1 block images, 3
     * save data, 4 lists, 5 portraits and gesture pictures, 6 item pictures, 7 title pictures plus
     * the shared frames and focus, 8 grid blocks; stages 0, 2 and 9 only advance. At 10, state
     * becomes 1. decodeSaveData must run before buildLists, and buildLists before the image stages
     * that walk its lists.
     */
    public final void onLoad() {
        try {
            if (progress == 1) {
                Role.loadBlockImages();
            } else if (progress == 2) {
            } else if (progress == 3) {
                decodeSaveData();
            } else if (progress == 4) {
                buildLists();
            } else if (progress == 5) {
                Role role = null;
                for (int i = 0; i < people.size(); i++) {
                    (role = (Role)people.elementAt(i)).loadHeadImage();
                }

                Gesture gesture = null;
                for (int j = 0; j < gestures.size(); j++) {
                    gesture = (Gesture)gestures.elementAt(j);
                    // Gesture pictures come from /gest/<gestureId>.png.
                    gesture.image = GraphicsUtil.loadImage(gesture.image, "/gest/" + gesture.gestureId + ".png");
                }

            } else if (progress == 6) {
                GoodsItem goodsitem = null;
                for (int k = 0; k < skills.size(); k++) {
                    (goodsitem = (GoodsItem)skills.elementAt(k)).loadImage();
                }

            } else if (progress == 7) {
                if (cardImages == null) {
                    cardImages = new Image[cardIds.length];
                }
                for (int l = 0; l < cardImages.length; l++) {
                    cardImages[l] = GraphicsUtil.loadImage(cardImages[l], "/card/" + cardIds[l] + ".png");
                }

                loadCardImages();
                loadFocusImages();
            } else if (progress == 8) {
                if (blockImages == null) {
                    blockImages = new Image[2];
                }
                blockImages[0] = GraphicsUtil.loadImage(blockImages[0], "/card/block_0.png");
                blockImages[1] = GraphicsUtil.loadImage(blockImages[1], "/card/block_1.png");
            }
            progress++;
            if (progress == 10) {
                state = 1;
                Role.needRedraw = true;
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Draws the current focus frame and counts calls; every third call flips focusFrame and asks
     * for a redraw, so the blink speed depends on how often callers draw focus.
     */
    public static void drawFocus(Graphics graphics, int i, int j) {
        graphics.drawImage(focusImages[focusFrame], i, j, 0);
        focusTick++;
        if (focusTick >= 3) {
            focusFrame = focusFrame != 0 ? 0 : 1;
            focusTick = 0;
            Role.needRedraw = true;
        }
    }

    public final void onUpdate() {
    }

    /**
     * Key -7 leaves the screen through changeState(1, 0, false) when on the menu; from a category
     * it returns to the menu without clearing currentList or the scroll state, which the next open
     * resets. Other keys go to onTabKey on the menu or to onCardKey in the card grids; the titles
     * grid takes no other keys.
     */
    public final void handleKeyDown(int i) {
        if (i == -7) {
            if (tabType == 0) {
                MainCanvas.instance.changeState(1, 0, false);
                return;
            } else {
                tabType = 0;
                Role.needRedraw = true;
                return;
            }
        }
        switch (tabType) {
            case 0: // '\0'
                onTabKey(i);
                return;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                onCardKey(i);
                return;

            case 4: // '\004'
                break;
        }
    }

    /**
     * Moves down one row in a grid of k rows and l columns. Above the last row it moves the cursor
     * l cells if that element exists; on the last row it scrolls one row if the element below
     * exists and leaves the cursor. For example, with l=3, k=2, 8 items and scrollOffset 0, i goes
     * 1 → 4; from 4, 4+3 = 7 ≤ 7, so scrollOffset becomes 1 and element 7 is selected.
     */
    private int moveCursorGrid(int i, int j, int k, int l) {
        if (i < l * (k - 1)) {
            if (i + l + scrollOffset * l <= j - 1) {
                i += l;
            }
        } else if (i + (scrollOffset + 1) * l <= j - 1) {
            scrollOffset++;
        }
        return i;
    }

    /**
     * Same as moveCursorGrid with 2 rows of 4 columns.
     */
    private int moveCursorRow(int i, int j) {
        if (i < 4) {
            if (i + 4 + scrollOffset * 4 <= j - 1) {
                i += 4;
            }
        } else if (i + (scrollOffset + 1) * 4 <= j - 1) {
            scrollOffset++;
        }
        return i;
    }

    /**
     * Moves up one row of 4: from the second row it moves back 4 cells, from the first it scrolls
     * back one row if possible, so the cursor never goes negative.
     */
    private int stepUp(int i) {
        if (i >= 4) {
            i -= 4;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
        return i;
    }

    /**
     * Same as stepUp with j columns; the people grid passes 3.
     */
    private int stepBack(int i, int j) {
        if (i >= j) {
            i -= j;
        } else if (scrollOffset > 0) {
            scrollOffset--;
        }
        return i;
    }

    /**
     * Moves right in the 4×2 page. At the last cell, 7, moving on drops to cell 4 and scrolls one
     * row, so the element index rises by one: 7 + 4s becomes 4 + 4(s+1). Nothing changes at the
     * list's last element.
     */
    private int stepForward(int i, int j) {
        if (i < 7 && i + scrollOffset * 4 < j - 1) {
            i++;
        } else if (i + scrollOffset * 4 < j - 1) {
            i -= 3;
            scrollOffset++;
        }
        return i;
    }

    /**
     * General form for k rows of l columns: at the last cell, k*l-1, it steps back l-1 cells and
     * scrolls; with 2×3, cell 5 + 3s becomes 3 + 3(s+1).
     */
    private int stepBackGrid(int i, int j, int k, int l) {
        if (i < k * l - 1 && i + scrollOffset * l < j - 1) {
            i++;
        } else if (i + scrollOffset * l < j - 1) {
            i -= l - 1;
            scrollOffset++;
        }
        return i;
    }

    /**
     * -4 moves right, -3 left, -2 down and -1 up, with 3 columns for people and 4 otherwise.
     */
    private void onCardKey(int i) {
        switch (i) {
            default:
                return;

            case -4: // '\uFFFC'
                if (tabType == 1) {
                    selectedIndex = stepBackGrid(selectedIndex, currentList.size(), 2, 3);
                } else {
                    selectedIndex = stepForward(selectedIndex, currentList.size());
                }
                break;

            case -3: // '\uFFFD'
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (scrollOffset > 0) {
                    scrollOffset--;
                    if (tabType == 1) {
                        selectedIndex += 2;
                    } else {
                        selectedIndex += 3;
                    }
                    Role.needRedraw = true;
                    return;
                } else {
                    return;
                }
                break;

            case -2: // '\uFFFE'
                if (tabType == 1) {
                    selectedIndex = moveCursorGrid(selectedIndex, currentList.size(), 2, 3);
                } else {
                    selectedIndex = moveCursorRow(selectedIndex, currentList.size());
                }
                Role.needRedraw = true;
                return;

            case -1: // '\uFFFF'
                if (tabType == 1) {
                    selectedIndex = stepBack(selectedIndex, 3);
                } else {
                    selectedIndex = stepUp(selectedIndex);
                }
                Role.needRedraw = true;
                return;
        }
        Role.needRedraw = true;
    }

    /**
     * -5 opens the tile under the cursor, -4 and -3 cycle through 0..3 with wrap-around, and -2
     * and -1 both switch between the top and bottom row of the same column, for example 1 ↔ 3. -6
     * is ignored.
     */
    private void onTabKey(int i) {
        switch (i) {
            default:
                return;

            case -6:
                return;

            case -5:
                switch (tabCursor) {
                    default:
                        break;

                    case 0: // '\0'
                        currentList = people;
                        tabType = 1;
                        break;

                    case 3: // '\003'
                        currentList = gestures;
                        tabType = 2;
                        break;

                    case 2: // '\002'
                        currentList = skills;
                        tabType = 3;
                        break;

                    case 1: // '\001'
                        currentList = titles;
                        tabType = 4;
                        break;
                }
                // Each opened category starts at its first page and first cell.
                scrollOffset = 0;
                selectedIndex = 0;
                break;

            case -4: // '\uFFFC'
                if (tabCursor < 3) {
                    tabCursor++;
                } else {
                    tabCursor = 0;
                }
                break;

            case -3: // '\uFFFD'
                if (tabCursor > 0) {
                    tabCursor--;
                } else {
                    tabCursor = 3;
                }
                Role.needRedraw = true;
                return;

            case -2: // '\uFFFE'
            case -1: // '\uFFFF'
                if (tabCursor > 1) {
                    tabCursor -= 2;
                } else {
                    tabCursor += 2;
                }
                Role.needRedraw = true;
                return;
        }
        Role.needRedraw = true;
    }

    public final void handleKeyUp(int i) {
    }

    /**
     * Releases and clears both focus images, then drops the array, so loadFocusImages allocates a
     * new one.
     */
    public static void releaseFocusImages() {
        if (focusImages != null) {
            for (int i = 0; i < focusImages.length; i++) {
                GraphicsUtil.release(focusImages[i]);
                focusImages[i] = null;
            }

            focusImages = null;
        }
    }

    /**
     * Releases what onLoad created for this screen: title pictures, focus images, grid blocks,
     * people portraits and the gesture and skill entries, then empties and drops each list.
     * cardFrames and arrowImages are static and stay loaded.
     */
    public final void onExit() {
        if (cardImages != null) {
            for (int i = 0; i < cardImages.length; i++) {
                GraphicsUtil.release(cardImages[i]);
                cardImages[i] = null;
            }

            cardImages = null;
        }
        releaseFocusImages();
        if (blockImages != null) {
            for (int j = 0; j < blockImages.length; j++) {
                GraphicsUtil.release(blockImages[j]);
                blockImages[j] = null;
            }

            blockImages = null;
        }
        currentList = null;
        Role role = null;
        for (int k = 0; k < people.size(); k++) {
            role = (Role)people.elementAt(k);
            GraphicsUtil.release(role.portrait);
        }

        people.removeAllElements();
        people = null;
        Gesture gesture = null;
        for (int l = 0; l < gestures.size(); l++) {
            (gesture = (Gesture)gestures.elementAt(l)).release();
        }

        gestures.removeAllElements();
        gestures = null;
        GoodsItem goodsitem = null;
        for (int i1 = 0; i1 < skills.size(); i1++) {
            (goodsitem = (GoodsItem)skills.elementAt(i1)).release();
        }

        skills.removeAllElements();
        skills = null;
        titles.removeAllElements();
        titles = null;
    }
}
