/*
 * Drawing and text helpers for a fixed 240x320 MIDP screen, plus a reference-counted image cache
 * built from CacheNode entries. loadImage and getAnimationImage look images up by resource name.
 * They create an entry on first use and raise its count on later calls. retain and release find
 * entries by image identity, and release unlinks an entry when its last reference goes;
 * releaseEffects and releaseCommonImages remove listed entries outright. Several draw helpers set
 * a clip to the target area, draw a whole sheet or strip shifted so only the wanted part shows,
 * then reset the clip to the full 240x320 screen, so a clip the caller set beforehand is not kept.
 * Button and panel sizes come from static images and fonts held in Role, LeafMenuScreen and
 * TextMetrics.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    // Reference-counted image cache, kept as a doubly linked list
    public static CacheNode  cacheRoot;
    /**
     * Newest node; addNode appends here, so walks from cacheHead meet the oldest entries first.
     */
    public static CacheNode  cacheTail;
    /**
     * Start of every lookup walk; null together with cacheTail when the cache is empty, which is
     * how addNode detects an empty list.
     */
    public static CacheNode  cacheHead;
    /**
     * Number of linked nodes; removeNode reads it to tell whether the head is also the only node.
     */
    public static int             cacheSize;
    /**
     * Shared source for randomInRange and therefore for shuffle.
     */
    private static Random         random    = new Random();

    public static GraphicsUtil instance;

    /**
     * Creates the single instance lazily on the first call; the static helpers use it only to
     * reach the instance method drawRegion.
     */
    public static GraphicsUtil getInstance() {
        if (instance == null) {
            instance = new GraphicsUtil();
        }
        return instance;
    }
    /**
     * Draws one char at a time. Each char is drawn four times in borderColor, offset one pixel
     * left, right, up and down, then once in fillColor on top, giving a one-pixel outline. align 0
     * advances x by each char's width; any other value stacks chars downward by the font height.
     * For non-empty text the graphics color is left at fillColor.
     */
    public static void drawOutlinedText(final Graphics g, final String text, int x, int y, final int borderColor, final int fillColor, final int align) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            g.setColor(borderColor);
            g.drawChar(chars[i], x + 1, y, 0);
            g.drawChar(chars[i], x - 1, y, 0);
            g.drawChar(chars[i], x, y + 1, 0);
            g.drawChar(chars[i], x, y - 1, 0);
            g.setColor(fillColor);
            g.drawChar(chars[i], x, y, 0);
            if (align == 0) {
                x += TextMetrics.metrics.charWidth(chars[i]);
            }
            else {
                y += TextMetrics.metrics.getHeight();
            }
        }
    }

    /**
     * Draws cell index of a sheet cut into columns by rows equal cells, numbered row by row. The
     * whole sheet is drawn shifted so that cell lands on dstX,dstY, under a one-cell clip.
     * Example: a 96x64 sheet with 3 columns and 2 rows has 32x32 cells; index 4 is column 1, row
     * 1, so the sheet is drawn at dstX-32, dstY-32.
     */
    public static void drawFrame(final Graphics g, final Image image, final int columns, final int rows, final int index, final int dstX, final int dstY) {
        // Draws nothing for a null image, a grid under 1x1, a sheet that does not divide evenly
        // into cells, or an index outside 0 to columns*rows-1.
        if (image == null || columns < 1 || rows < 1 || image.getWidth() % columns != 0 || image.getHeight() % rows != 0 || index < 0 || index >= columns * rows) {
            return;
        }
        final int tileWidth = image.getWidth() / columns;
        final int tileHeight = image.getHeight() / rows;
        final int frameColumn = index % columns;
        final int frameRow = index / columns;
        g.setClip(dstX, dstY, tileWidth, tileHeight);
        g.drawImage(image, dstX - frameColumn * tileWidth, dstY - frameRow * tileHeight, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws text with glyphs from a one-row strip of columns equal tiles and returns the pixel
     * width used. Each glyph advances by tileWidth plus a one-pixel gap, so with 8-pixel tiles
     * "12" returns 18.
     */
    public static int drawNumberImages(final Graphics g, final Image fontImages, final int columns, final String text, int x, final int y) {
        final int stringStart = x;
        final int tileWidth = fontImages.getWidth() / columns;
        final int tileHeight = fontImages.getHeight();
        for (int i = 0; i < text.length(); ++i) {
            int index;
            // Digits pick tiles 0 to 9 by their offset from '0'; '/', '+' and '-' all share tile
            // 10.
            if (text.charAt(i) == '/' || text.charAt(i) == '+' || text.charAt(i) == '-') {
                index = 10;
            }
            else {
                index = text.charAt(i) - '0';
            }
            drawImageAt(g, fontImages, index * tileWidth, 0, tileWidth, tileHeight, x, y);
            x += tileWidth + 1;
        }
        return x - stringStart;
    }

    /**
     * Appends at the tail. An empty list is recognised by both ends being null; the node then
     * becomes head, tail and root at once.
     */
    private static void addNode(final CacheNode newNode) {
        if (cacheHead == cacheTail && cacheHead == null) {
            cacheRoot = new CacheNode();
            cacheRoot = newNode;
            cacheHead = cacheTail = cacheRoot;
        }
        else {
            cacheTail.next = newNode;
            newNode.prev = cacheTail;
            cacheTail = newNode;
        }
        ++cacheSize;
    }

    /**
     * Unlinks a node as head, tail or interior node. cacheSize is read before the decrement, so a
     * head seen with cacheSize 1 is the only node, and all three list pointers are cleared.
     * Nulling image, key and links afterwards drops the cache's own reference to the image.
     */
    private static void removeNode(final CacheNode nodeToRemove) {
        if (nodeToRemove == cacheHead) {
            if (cacheSize > 1) {
                cacheHead = nodeToRemove.next;
            }
            else {
                cacheHead = (cacheTail = (cacheRoot = null));
            }
        }
        else if (nodeToRemove == cacheTail) {
            cacheTail = nodeToRemove.prev;
        }
        else {
            final CacheNode prev = nodeToRemove.prev;
            prev.next = nodeToRemove.next;
            nodeToRemove.next.prev = prev;
        }
        nodeToRemove.image = null;
        nodeToRemove.key = null;
        nodeToRemove.prev = null;
        nodeToRemove.next = null;
        --cacheSize;
    }

    /**
     * Linear walk from the head comparing keys with equals. loadImage adds a node only when this
     * returns null, so each name appears at most once.
     */
    private static CacheNode findNodeByName(final String name) {
        for (CacheNode cacheNode = cacheHead; cacheNode != null; cacheNode = cacheNode.next) {
            if (cacheNode.key != null && cacheNode.key.equals(name)) {
                return cacheNode;
            }
        }
        return null;
    }

    /**
     * Matches by reference rather than equals, so only the exact Image object handed out by the
     * cache is found.
     */
    private static CacheNode findNodeByImage(final Image image) {
        for (CacheNode cacheNode = cacheHead; cacheNode != null; cacheNode = cacheNode.next) {
            if (cacheNode.image != null && cacheNode.image == image) {
                return cacheNode;
            }
        }
        return null;
    }

    /**
     * Result runs from min up to but not including max, or is 0 (not min) when max is not above
     * min. Example: min 3, max 7 takes the absolute random value modulo 4 and adds 3, giving 3 to
     * 6.
     */
    public static int randomInRange(final int min, final int max) {
        if (max <= min) {
            return 0;
        }
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * A non-null image is returned unchanged without touching any count, so a field that may
     * already hold an image can be passed in. Otherwise each call takes one cache reference on
     * imagename: a cached name has its count raised, and a new name is loaded from the resources
     * and appended with count 1. Each such call needs a matching release before the entry can go.
     * A null name returns null.
     */
    public static Image loadImage(final Image image, final String imagename) throws Exception {
        if (imagename == null) {
            return null;
        }
        if (image == null) {
            CacheNode cacheNode;
            if ((cacheNode = findNodeByName(imagename)) != null) {
                ++cacheNode.refCount;
            }
            else {
                cacheNode = new CacheNode();
                try {
                    cacheNode.image = Image.createImage(imagename);
                }
                catch (IOException ex) {
                    System.out.println(imagename);
                }
                ++cacheNode.refCount;
                cacheNode.key = imagename;
                addNode(cacheNode);
            }
            return cacheNode.image;
        }
        return image;
    }
    /**
     * Adds one reference to a cached image; images the cache does not hold are ignored.
     */
    public static void retain(final Image image) {
        CacheNode cacheNode;
        if ((cacheNode = findNodeByImage(image)) != null) {
            ++cacheNode.refCount;
        }
    }
    /**
     * Drops one reference; at a count of 1 or less the node is unlinked instead of decremented.
     * Null or uncached images are ignored.
     */
    public static void release(final Image image) {
        if (image == null) {
            return;
        }
        CacheNode nodeToRemove;
        if ((nodeToRemove = findNodeByImage(image)) == null) {
            return;
        }
        if (nodeToRemove.refCount > 1) {
            --nodeToRemove.refCount;
        }
        else {
            removeNode(nodeToRemove);
        }
    }

    /**
     * Copies a width by height region at srcX,srcY of srcImage to dstX,dstY. It draws the whole
     * image shifted left and up by the source offset, under a clip the size of the region.
     */
    public static void drawImageAt(final Graphics g, final Image srcImage, final int srcX, final int srcY, final int width, final int height, final int dstX, final int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(srcImage, dstX - srcX, dstY - srcY, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Breaks text into lines no wider than restrictWidth in the TextMetrics font and also breaks
     * at each splitter, which is not kept. Null or empty text returns null. Example: restrictWidth
     * 30 with 12-pixel chars turns "abcde" into "ab", "cd", "e". "abc" measures 36, so the first
     * line ends before c; at the end "cde" overflows again and is split.
     */
    public static String[] splitTextByWidth(String text, final char splitter, final int restrictWidth) {
        if (text == null || text.equals("")) {
            System.out.println("传入的字符串为空，或者位空串，返回空指针");
            return null;
        }
        final Vector lines = new Vector();
        final Font font = TextMetrics.metrics.font;
        int startPos = 0;
        int endPos = 0;
        int index = 0;
        if (index + 1 > text.length()) {
            index = text.length() - 1;
        }
        while (endPos < text.length()) {
            // A line that starts on a splitter skips the whole run of splitters, so repeated
            // splitters add no empty lines.
            if (text.charAt(startPos) == splitter) {
                while (text.charAt(endPos) == splitter) {
                    ++endPos;
                }
                startPos = endPos;
            }
            final char currentChar = text.charAt(endPos);
            // The measured span excludes endPos, so an overflow means char endPos-1 pushed it over
            // the limit. The line ends before that char and the next line starts on it. continue
            // re-checks the same endPos against the new, shorter line.
            if (startPos < endPos && font.stringWidth(text.substring(startPos, endPos)) > restrictWidth) {
                lines.addElement(text.substring(startPos, endPos - 1));
                startPos = endPos - 1;
                continue;
            }
            else if (currentChar == splitter && startPos < endPos) {
                lines.addElement(text.substring(startPos, endPos));
                startPos = endPos + 1;
                ++endPos;
            }
            // At the end of the text, a tail that is still too wide becomes all but its last char
            // plus that char alone. endPos now equals the length, so the loop also ends.
            if (++endPos == text.length() && font.stringWidth(text.substring(startPos, endPos)) > restrictWidth && startPos < endPos) {
                lines.addElement(text.substring(startPos, endPos - 1));
                lines.addElement(text.substring(endPos - 1));
            }
            else if (endPos == text.length() && startPos < endPos) {
                lines.addElement(text.substring(startPos, endPos));
                break;
            }
        }
        final String[] returnString = new String[lines.size()];
        for (int i = 0; i < returnString.length; ++i) {
            returnString[i] = (String)lines.elementAt(i);
        }
        return returnString;
    }
    /**
     * Splits target at each mark and drops empty pieces from leading, trailing or repeated marks.
     * When no piece is found, as with no mark or only marks, the result is a one-element array
     * holding target itself. Example: "a,,b," split on ',' gives "a" and "b", while ",,," gives
     * ",,,".
     */
    public static String[] splitString(final String target, final char mark) {
        final Vector parts = new Vector();
        int startpos = 0;
        int nextIndex = target.indexOf(mark);
        while (nextIndex >= 0 && startpos < target.length()) {
            if (nextIndex > startpos) {
                parts.addElement(target.substring(startpos, nextIndex));
            }
            // A mark in the last position leaves nothing after it, so stop.
            if ((startpos = nextIndex + 1) >= target.length()) {
                break;
            }
            // With no further mark, the rest of the string is the final piece.
            if ((nextIndex = target.indexOf(mark, startpos)) == -1 && startpos < target.length()) {
                parts.addElement(target.substring(startpos, target.length()));
                break;
            }
        }
        final int partCount = parts.size();
        String[] result = null;
        if (partCount == 0) {
            result = new String[1];
            result[0] = target;
            return result;
        }
        result = new String[partCount];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)parts.elementAt(i);
        }
        return result;
    }
    /**
     * Draws the left soft-key button at the left screen edge and the right one flush with the
     * right edge; -1 hides a side. Index below 15 uses Role.fontImages[index] as the label, 30 on
     * the left uses fontImages[15], and other values draw softIndex entry index-15 as outlined
     * text. Example: right index 22 draws softIndex[7], placed at 240 minus the label width minus
     * two cap widths.
     */
    public static void drawToolbarButtons(final Graphics g, final int nLeftSoftIndex, final int nRightSoftIndex) {
        final String[] softIndex = { "技能", "属性", "装备", "日志", "任务一", "任务二", "任务三3", "是", "否", "学习", "菜单", "出门" };
        // Buttons sit on the bottom edge of the 320-pixel-high screen.
        final int toolbarY = 320 - Role.buttonImage.getHeight();
        if (nLeftSoftIndex != -1) {
            if (nLeftSoftIndex < 15) {
                drawButtonBackground(g, 0, toolbarY, Role.fontImages[nLeftSoftIndex].getWidth(), true);
                final int softWid = Role.buttonImage.getWidth();
                // Subtraction binds before the shift, so this is half the height difference and
                // centres the label vertically. A 20-pixel button and a 12-pixel label give 4.
                final int softHei = Role.buttonImage.getHeight() - Role.fontImages[nLeftSoftIndex].getHeight() >> 1;
                // The label starts after the left cap, which is one button image wide.
                g.drawImage(Role.fontImages[nLeftSoftIndex], softWid, toolbarY + softHei, 0);
            }
            else if (nLeftSoftIndex == 30) {
                drawButtonBackground(g, 0, toolbarY, Role.fontImages[15].getWidth(), true);
                final int softWid = Role.buttonImage.getWidth();
                final int softHei = Role.buttonImage.getHeight() - Role.fontImages[15].getHeight() >> 1;
                g.drawImage(Role.fontImages[15], softWid, toolbarY + softHei, 0);
            }
            else {
                drawButtonBackground(g, 0, toolbarY, TextMetrics.metrics.stringWidth(softIndex[nLeftSoftIndex - 15]), true);
                final int softWid = Role.buttonImage.getWidth();
                final int softHei = Role.buttonImage.getHeight() - TextMetrics.metrics.getHeight() >> 1;
                drawOutlinedText(g, softIndex[nLeftSoftIndex - 15], softWid, toolbarY + softHei, 7427925, 16777215, 0);
            }
        }
        if (nRightSoftIndex != -1) {
            int x = 0;
            if (nRightSoftIndex < 15) {
                // The button spans the label width plus two caps, so subtracting that from 240
                // puts its right side on the screen edge.
                x = 240 - (Role.fontImages[nRightSoftIndex].getWidth() + Role.buttonImage.getWidth() * 2);
                drawButtonBackground(g, x, toolbarY, Role.fontImages[nRightSoftIndex].getWidth(), true);
                final int softWid = Role.buttonImage.getWidth();
                final int softHei = Role.buttonImage.getHeight() - Role.fontImages[nRightSoftIndex].getHeight() >> 1;
                g.drawImage(Role.fontImages[nRightSoftIndex], x + softWid, toolbarY + softHei, 0);
            }
            else {
                x = 240 - (TextMetrics.metrics.stringWidth(softIndex[nRightSoftIndex - 15]) + Role.buttonImage.getWidth() * 2);
                drawButtonBackground(g, x, toolbarY, TextMetrics.metrics.stringWidth(softIndex[nRightSoftIndex - 15]), true);
                final int softWid = Role.buttonImage.getWidth();
                final int softHei = Role.buttonImage.getHeight() - TextMetrics.metrics.getHeight() >> 1;
                drawOutlinedText(g, softIndex[nRightSoftIndex - 15], x + softWid, toolbarY + softHei, 7427925, 16777215, 0);
            }
        }
    }

    /**
     * Draws a left cap image at x, a filled and outlined middle starting one pixel inside the cap,
     * and a mirrored cap after the middle. The total width is nButtonWidth plus two cap widths,
     * less one. bClip true uses Role.buttonImage, a darker fill and extra top and bottom lines;
     * false uses Role.buttonBackImage. Cap sizes come from Role.buttonImage in both cases.
     */
    public static void drawButtonBackground(final Graphics g, final int x, final int y, final int nButtonWidth, final boolean bClip) {
        int middleColor = 4606588;
        if (bClip) {
            middleColor = 330291;
        }
        int middleStartPoint = x;
        final int middleStartPointx = x + (Role.buttonImage.getWidth() - 1);
        g.setColor(middleColor);
        g.fillRect(middleStartPointx, y + 2, nButtonWidth + 1, Role.buttonImage.getHeight() - 4);
        g.setColor(13619694);
        g.drawRect(middleStartPointx, y + 1, nButtonWidth, Role.buttonImage.getHeight() - 3);
        if (!bClip) {
            g.drawImage(Role.buttonBackImage, middleStartPoint, y, 0);
        }
        else {
            g.drawImage(Role.buttonImage, middleStartPoint, y, 0);
            g.setColor(34);
            // The top and bottom lines span both caps and the middle, inset one pixel at each end.
            g.drawLine(middleStartPoint + 1, y, middleStartPoint + nButtonWidth + Role.buttonImage.getWidth() * 2 - 3, y);
            g.drawLine(middleStartPoint + 1, y + Role.buttonImage.getHeight() - 1, middleStartPoint + nButtonWidth + Role.buttonImage.getWidth() * 2 - 3, y + Role.buttonImage.getHeight() - 1);
        }
        // The right cap starts on the middle fill's last column, so the two overlap by one pixel.
        middleStartPoint = middleStartPointx + nButtonWidth;
        if (!bClip) {
            // Transform 2 is the MIDP mirror transform, so the cap image is flipped to form the
            // right end.
            getInstance().drawRegion(g, Role.buttonBackImage, 0, 0, Role.buttonImage.getWidth(), Role.buttonImage.getHeight(), 2, middleStartPoint, y);
        }
        else {
            getInstance().drawRegion(g, Role.buttonImage, 0, 0, Role.buttonImage.getWidth(), Role.buttonImage.getHeight(), 2, middleStartPoint, y);
        }
    }
    /**
     * Draws with the given MIDP Sprite transform and anchor 0, which MIDP treats as top-left.
     */
    public final void drawRegion(final Graphics g, final Image image, final int x_src, final int y_src, final int width, final int height, final int transform, final int x_dest, final int y_dest) {
        g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, 0);
    }

    public final Image[] getImages() {
        return null;
    }

    /**
     * Maps an animation file name and frame id to an image. Sprites with several images switch on
     * nFrameID and return null for other ids; single-image sprites ignore nFrameID. Images fetched
     * through loadImage take a cache reference each call, which needs a release. The two
     * /firscreen sprites are created directly and never enter the cache, so retain and release
     * ignore them. Unknown names give null. Any exception, including one from a null name, is
     * printed and gives null.
     */
    public final Image getAnimationImage(final String sSpriteFileName, final int nFrameID) {
        try {
            if (sSpriteFileName.equals("/Animation/0.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/0.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    case 2: {
                        return loadImage(null, "/Animation/4.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/1.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/1.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/1_1.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/2.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/2.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/shadow.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/4.anu")) {
                return loadImage(null, "/Animation/4.png");
            }
            else if (sSpriteFileName.equals("/Animation/5.anu")) {
                return loadImage(null, "/Animation/5.png");
            }
            else if (sSpriteFileName.equals("/Animation/6.anu")) {
                return loadImage(null, "/Animation/6.png");
            }
            else if (sSpriteFileName.equals("/Animation/7.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/7.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/8.anu")) {
                return loadImage(null, "/Animation/8.png");
            }
            else if (sSpriteFileName.equals("/Animation/9.anu")) {
                return loadImage(null, "/Animation/9.png");
            }
            else if (sSpriteFileName.equals("/Animation/11.anu")) {
                return loadImage(null, "/Animation/11.png");
            }
            else if (sSpriteFileName.equals("/Animation/12.anu")) {
                return loadImage(null, "/Animation/12.png");
            }
            else if (sSpriteFileName.equals("/Animation/15.anu")) {
                return loadImage(null, "/Animation/15.png");
            }
            else if (sSpriteFileName.equals("/Animation/16.anu")) {
                return loadImage(null, "/Animation/16.png");
            }
            else if (sSpriteFileName.equals("/Animation/21.anu")) {
                return loadImage(null, "/Animation/21.png");
            }
            else if (sSpriteFileName.equals("/Animation/65.anu")) {
                return loadImage(null, "/Animation/65.png");
            }
            else if (sSpriteFileName.equals("/Animation/66.anu")) {
                return loadImage(null, "/Animation/66.png");
            }
            else if (sSpriteFileName.equals("/Animation/68.anu")) {
                return loadImage(null, "/Animation/68.png");
            }
            else if (sSpriteFileName.equals("/Animation/69.anu")) {
                return loadImage(null, "/Animation/69.png");
            }
            else if (sSpriteFileName.equals("/Animation/72.anu")) {
                return loadImage(null, "/Animation/72.png");
            }
            else if (sSpriteFileName.equals("/Animation/73.anu")) {
                return loadImage(null, "/Animation/73.png");
            }
            else if (sSpriteFileName.equals("/Animation/vs.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    case 1: {
                        return loadImage(null, "/battle/vs.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/main.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/main.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/manleft.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/man.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/manright.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/man.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/Animation/effect.anu")) {
                return loadImage(null, "/Animation/effect.png");
            }
            else if (sSpriteFileName.equals("/Animation/woman.anu")) {
                switch (nFrameID) {
                    case 0: {
                        return loadImage(null, "/Animation/woman.png");
                    }
                    case 1: {
                        return loadImage(null, "/Animation/effect.png");
                    }
                    default: {
                        return null;
                    }
                }
            }
            else if (sSpriteFileName.equals("/firscreen/fire.anu")) {
                final Image image = Image.createImage("/firscreen/fire.png");
                return image;
            }
            else if (sSpriteFileName.equals("/firscreen/leaf_2.anu")) {
                final Image image = Image.createImage("/firscreen/leaf_2.png");
                return image;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
    /**
     * Unlinks the listed cached images whatever their counts. Holders keep their Image objects,
     * but a later load of one of these names reads the resource again. Names not in the cache are
     * skipped.
     */
    public static void releaseEffects() {
        final String[] effectNames = { "/Animation/woman.png", "/Animation/man.png", "/Animation/effect.png", "/battle/vs.png", "/Animation/effect.png" };
        for (int i = 0; i < effectNames.length; ++i) {
            CacheNode nodeToRemove;
            if ((nodeToRemove = findNodeByName(effectNames[i])) != null) {
                removeNode(nodeToRemove);
            }
        }
    }
    /**
     * Same forced removal as releaseEffects, for a different set of names.
     */
    public static void releaseCommonImages() {
        final String[] imageNames = { "/Animation/1.png", "/Animation/5.png", "/Animation/4.png", "/Animation/0.png", "/Animation/69.png", "/Animation/100.png" };
        for (int i = 0; i < imageNames.length; ++i) {
            CacheNode nodeToRemove;
            if ((nodeToRemove = findNodeByName(imageNames[i])) != null) {
                removeNode(nodeToRemove);
            }
        }
    }
    /**
     * Floor of the square root by the bitwise digit method. power walks the powers of four from
     * 2^62 down to 1; each step either subtracts root+power and sets that root bit, or just halves
     * root. Example: 10 sets nothing until power 4 (remainder 6, root 4), then at power 1 the 5
     * fits (remainder 1, root 3), so it returns 3.
     */
    public static long integerSqrt(long value) {
        long root = 0L;
        for (long power = 4611686018427387904L; power > 0L; power >>= 2) {
            if (value >= root + power) {
                value -= root + power;
                root = (root >> 1) + power;
            }
            else {
                root >>= 1;
            }
        }
        return root;
    }
    /**
     * True when every char is an ASCII digit; signs and decimal points fail. An empty string
     * returns true because the loop never runs.
     */
    public static boolean isNumeric(final String string) {
        boolean isNum = true;
        for (int i = 0; i < string.length(); ++i) {
            final char ch;
            if ((ch = string.charAt(i)) < '0' || ch > '9') {
                isNum = false;
                break;
            }
        }
        return isNum;
    }
    // Scripts that belong to the scene rather than to a menu action: a resident's own "<id>", the
    // city's "sence" and a place's "room_<city>_<place>". Only a menu action closes the menu when done.
    public static boolean isSceneScript(final String name) {
        // An empty name counts as a scene script, since isNumeric accepts it.
        return isNumeric(name) || name.equals("sence") || name.startsWith("room_");
    }
    /**
     * Fisher-Yates shuffle of a copy, leaving input unchanged. Walking i down from the last index,
     * each slot swaps with a random index from 0 to i, because randomInRange excludes its upper
     * bound i+1.
     */
    public static int[] shuffle(final int[] input) {
        final int[] shuffled = new int[input.length];
        System.arraycopy(input, 0, shuffled, 0, input.length);
        for (int i = shuffled.length - 1; i > 0; --i) {
            final int randomPos = randomInRange(0, i + 1);
            final int swapValue = shuffled[i];
            shuffled[i] = shuffled[randomPos];
            shuffled[randomPos] = swapValue;
        }
        return shuffled;
    }

    /**
     * Draws a gauge target pixels wide by repeating the drink_0 image rightward from startX,
     * cropping the last copy. Example: target 50 with a 20-pixel image draws 20, 20 and 10. A
     * target of 0 or less draws nothing. The image is fetched through loadImage on every call.
     */
    public static void drawDrinkGauge(final Graphics g, final int startX, final int startY, final int target) {
        int remainingWidth = target;
        Image bezierLine = null;
        try {
            bezierLine = loadImage(null, "/smallGame/drink_0.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        int currentDrawX = startX;
        int availAbleDrawWidth = Math.min(remainingWidth, bezierLine.getWidth());
        while (remainingWidth > 0) {
            drawImageAt(g, bezierLine, 0, 0, availAbleDrawWidth, bezierLine.getHeight(), currentDrawX, startY);
            remainingWidth -= availAbleDrawWidth;
            currentDrawX += availAbleDrawWidth;
            availAbleDrawWidth = Math.min(remainingWidth, bezierLine.getWidth());
        }
    }
    /**
     * Draws the head image at startX, then tiles roundImage across target pixels with the last
     * copy cropped, then draws the head mirrored as the right end. The bar is target plus two head
     * widths wide.
     */
    public static void drawTiledPanel(final Graphics g, final int startX, final int startY, final int target) {
        int remainingWidth = target;
        final Image headImage = LeafMenuScreen.barImage0;
        final Image roundImage = LeafMenuScreen.barImage1;
        g.drawImage(headImage, startX, startY, 0);
        int currentDrawX;
        int availAbleDrawWidth = Math.min(remainingWidth, roundImage.getWidth());
        // The loop leaves currentDrawX just past the tiled middle, where the mirrored end cap
        // goes.
        for (currentDrawX = startX + headImage.getWidth(); remainingWidth > 0; remainingWidth -= availAbleDrawWidth, currentDrawX += availAbleDrawWidth, availAbleDrawWidth = Math.min(remainingWidth, roundImage.getWidth())) {
            drawImageAt(g, roundImage, 0, 0, availAbleDrawWidth, roundImage.getHeight(), currentDrawX, startY);
        }
        getInstance().drawRegion(g, headImage, 0, 0, headImage.getWidth(), headImage.getHeight(), 2, currentDrawX, startY);
    }

    /**
     * Draws a panel with 6-pixel cut corners, a border, roleBlockImage near the bottom-right and
     * the given corner image in each corner. bLight adds split highlight bars near the top and
     * bottom edges.
     */
    public static void drawFramedPanel(final Graphics g, final Image image, final int x, final int y, final int width, final int height, final boolean bLight) {
        g.setColor(4935292);
        // Two fills under crossing clips, one without the top and bottom 6 rows and one without
        // the left and right 6 columns, together cover the rectangle minus its 6x6 corners.
        g.setClip(x, y + 6, width, height - 12);
        g.fillRect(x, y, width, height);
        g.setClip(x + 6, y, width - 12, height);
        g.fillRect(x, y, width, height);
        g.setColor(13619694);
        // The border uses the same two clips, so its lines also stop short of the cut corners.
        g.setClip(x, y + 6, width, height - 12);
        g.drawRect(x, y, width - 1, height);
        g.setClip(x + 6, y, width - 12, height);
        g.drawRect(x, y, width, height - 1);
        // roleBlockImage is drawn twice, once without the right 6 columns and once without the
        // bottom 6 rows. Together they cover all of it except the bottom-right 6x6 corner.
        g.setClip(x, y, width - 6, height);
        final int sWidth = LeafMenuScreen.roleBlockImage.getWidth();
        final int sHeight = LeafMenuScreen.roleBlockImage.getHeight();
        getInstance().drawRegion(g, LeafMenuScreen.roleBlockImage, 0, 0, sWidth, sHeight, 0, x + width - sWidth - 1, y + height - sHeight - 1);
        g.setClip(x, y, width, height - 6);
        getInstance().drawRegion(g, LeafMenuScreen.roleBlockImage, 0, 0, sWidth, sHeight, 0, x + width - sWidth - 1, y + height - sHeight - 1);
        g.setClip(0, 0, 240, 320);
        // Using MIDP transforms, the corner image is mirrored at top-left, unchanged at top-right,
        // rotated 180 degrees at bottom-left and mirror-rotated at bottom-right.
        getInstance().drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y);
        g.drawImage(image, x + width - image.getWidth(), y, 0);
        getInstance().drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 3, x, y + height - image.getHeight());
        getInstance().drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 1, x + width - image.getWidth(), y + height - image.getHeight());
        if (bLight) {
            int drawCount = 0;
            int extraPixel = 0;
            // Each edge gets two bars split around the middle. Example: width 100 gives halves of
            // (100-24)/2 = 38, with the second bar 40 pixels further right and 39 wide. Width 101
            // gives a first bar of 38 and a second bar 40 pixels further right and 40 wide.
            if ((width - 10) % 2 == 0) {
                extraPixel = 0;
            }
            else {
                extraPixel = 1;
            }
            int lineWidth = width - 20 - extraPixel - 4;
            lineWidth /= 2;
            if (extraPixel == 0) {
                g.drawRect(x + 10 + drawCount, y + 3, lineWidth, 3);
                g.drawRect(x + 10 + drawCount, y + height - 7, lineWidth, 3);
                drawCount += lineWidth + 2;
                g.drawRect(x + 10 + drawCount, y + 3, lineWidth + 1, 3);
                g.drawRect(x + 10 + drawCount, y + height - 7, lineWidth + 1, 3);
            }
            else {
                g.drawRect(x + 10, y + 3, lineWidth, 3);
                g.drawRect(x + 10, y + height - 7, lineWidth, 3);
                drawCount += lineWidth + 1;
                g.drawRect(x + 10 + drawCount + extraPixel, y + 3, lineWidth + 1 + extraPixel, 3);
                g.drawRect(x + 10 + drawCount + extraPixel, y + height - 7, lineWidth + 1 + extraPixel, 3);
            }
        }
    }

    /**
     * Draws four fixed outline bars, two along the top and two along the bottom of the 240x320
     * screen, in the same color as the panel and button borders.
     */
    public static void drawCornerMarks(final Graphics g) {
        g.setColor(13619694);
        g.drawRect(15, 3, 103, 3);
        g.drawRect(120, 3, 104, 3);
        g.drawRect(15, 313, 103, 3);
        g.drawRect(120, 313, 104, 3);
    }

}
