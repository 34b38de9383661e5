/*
 * Draws one frame of an animation described by an AnimData table, leaving position and mirroring
 * to a subclass through getOriginX, getOriginY and getFlip. setAction chooses an animation and
 * resets to its first frame, and setFrame chooses a frame inside it, storing the index paint
 * needs; one of them must therefore run before paint. paint walks the frame's part list and sends
 * each part to drawPart. drawPart dispatches it to an image region or to an arc, line, rectangle
 * or rounded rectangle, each mirrored about the origin when the sprite is flipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FrameSprite
{

    private AnimData m_animData;
    /**
     * Sprite entry in spriteStarts for the current frame, set by setFrame.
     */
    private int frameDataIndex;
    /**
     * Animation index; frame is the frame within it and frameCount is how many frames it
     * has.
     */
    public int action;
    public int frame;
    public int frameCount;
    public GraphicsUtil graphicsUtil;

    public FrameSprite(AnimData animData, GraphicsUtil graphicsUtil)
    {
        m_animData = animData;
        this.graphicsUtil = graphicsUtil;
    }

    public final void setAction(int frameIndex)
    {
        this.action = frameIndex;
        // groupIndex holds a [first, last] pair per animation, both inclusive, so a pair of 4 and
        // 9 gives 6 frames.
        frameCount = (m_animData.groupIndex[(this.action << 1) + 1] - m_animData.groupIndex[this.action << 1]) + 1;
        setFrame(0);
    }

    public final int getFrameLength(int frameIndex)
    {
        // Gives the same count setAction computes, for any animation, without changing any state.
        int currentFrame = frameIndex << 1;
        int startGroup = m_animData.groupIndex[currentFrame + 0];
        int endGroup = m_animData.groupIndex[currentFrame + 1];
        int groupCount = (endGroup - startGroup) + 1;
        return groupCount;
    }

    public final void setFrame(int frameOffset)
    {
        this.frame = frameOffset;
        int offsetIndex = m_animData.groupIndex[this.action << 1] + this.frame;
        // frameRects uses four entries per frame; the first is the sprite index that paint reads.
        frameDataIndex = m_animData.frameRects[offsetIndex << 2];
    }

    public final void paint(Graphics g)
    {
        // spriteStarts holds a [start, end) pair per sprite into links, where each part takes four
        // entries: data index, x, y and a type byte.
        int partIndex = m_animData.spriteStarts[frameDataIndex << 1];
        short partEnd = m_animData.spriteStarts[(frameDataIndex << 1) + 1];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        while (partIndex < partEnd)
        {
            short partCount = m_animData.links[partIndex++];
            int partX = m_animData.links[partIndex++];
            int partY = m_animData.links[partIndex++];
            int partType = m_animData.links[partIndex++];
            drawPart(g, partX, partY, partCount, (byte)partType);
            // Restores the clip saved before the loop after every part, so a clip left by one part
            // does not cut the next.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // even sub types are image parts (image index in the upper bits, flip in bits 1-2),
    // odd ones are primitive shapes
    public final void drawPart(Graphics g, int x, int y, int partType, byte partSubType)
    {
        // Example: type 0x12 (18) is even, giving image (18 & 0xf8) >> 3 = 2 and flip (18 & 7) >>
        // 1 = 1.
        if ((partSubType & 1) == 0)
        {
            byte partIndex = (byte)((partSubType & 0xf8) >> 3);
            byte partBase = (byte)(partSubType & 7);
            partBase >>= 1;
            drawImageFrame(g, x, y, partIndex, partType, partBase);
            return;
        }

        // Odd types read a record at the data index times a stride: 5 for arcs (3 is filled) and
        // rounded rectangles (13 is filled), 3 for lines and rectangles (9 is filled). Any other
        // odd value draws nothing.
        switch (partSubType)
        {
            case 1:
            case 3:
            {
				partType *= 5;
                // The arc record holds width, height, start angle, arc angle and colour, in the
                // order drawArc takes them.
                int dx = m_animData.groupBounds[partType + 0];
                int dy = m_animData.groupBounds[partType + 1];
                int dw = m_animData.groupBounds[partType + 2];
                int dh = m_animData.groupBounds[partType + 3];
                int color = m_animData.groupBounds[partType + 4];
                drawArcPart(g, x, y, dx, dy, dw, dh, color, partSubType == 3);
                break;
            }
            case 5:
            {
				partType *= 3;
                // A line record holds end x, end y and colour.
                int dx1 = m_animData.frameOffsets[partType + 0];
                int dy1 = m_animData.frameOffsets[partType + 1];
                int dx2 = m_animData.frameOffsets[partType + 2];
                drawLine(g, x, y, dx1, dy1, dx2);
                break;
            }
            case 7:
            case 9:
            {
				partType *= 3;
                int ox = m_animData.pointOffsets[partType + 0];
                int oy = m_animData.pointOffsets[partType + 1];
                int color = m_animData.pointOffsets[partType + 2];
                drawRectPart(g, x, y, ox, oy, color, partSubType == 9);
                break;
            }
            case 11:
            case 13:
            {
				partType *= 5;
                int left = m_animData.spriteOffsets[partType + 0];
                int top = m_animData.spriteOffsets[partType + 1];
                int width = m_animData.spriteOffsets[partType + 2];
                int height = m_animData.spriteOffsets[partType + 3];
                int radius = m_animData.spriteOffsets[partType + 4];
                drawRoundRectPart(g, x, y, left, top, width, height, radius, partSubType == 13);
                break;
            }
        }
    }

    public final void drawImageFrame(Graphics g, int x, int y, byte imageIdx, int frameIdx, byte flip)
    {
        // imageRefs holds a four-entry source rectangle for each frame index.
        int rectIndex = frameIdx << 2;
        short imgX = m_animData.imageRefs[rectIndex++];
        short imgY = m_animData.imageRefs[rectIndex++];
        short imgW = m_animData.imageRefs[rectIndex++];
        short imgH = m_animData.imageRefs[rectIndex];
        // 1 = horizontal flip, 2 = vertical flip
        byte trans = (byte)getFlip();
        // Combines the part's own flip with the sprite's. Equal flips cancel to 0, a zero leaves
        // the other value, and one horizontal with one vertical is not supported, so the part is
        // skipped.
        if (flip != trans)
        {
            if ((flip != 0) && (trans != 0))
            {
                System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
                return;
            }
            flip += trans;
        }
        else
        {
            flip = 0;
        }
        // Mirrors the part about the origin: x 4 with width 10 becomes -14, covering -14..-4
        // instead of 4..14.
        if (trans == 1)
        {
            x = -x - imgW;
        }
        else if (trans == 2)
        {
            y = -y - imgH;
        }
        if (m_animData.preloaded)
        {
            // Preloaded data keeps already-flipped copies for each image, indexed first by frame
            // relative to groupStarts[imageIdx] and then by flip. Anchor 20 is TOP | LEFT.
            Image[][] frames = (Image[][])m_animData.images.elementAt(imageIdx);
            int realIndex = frameIdx - m_animData.groupStarts[imageIdx];
            g.drawImage(frames[realIndex][flip], x + getOriginX(), y + getOriginY(), 20);
            return;
        }
        Image img = (Image)m_animData.images.elementAt(imageIdx);
        int tx = x + getOriginX();
        int ty = y + getOriginY();
        int transform = 0;
        // Swaps the codes: flip 2 becomes transform 1 and flip 1 becomes 2, the numbers MIDP's
        // Sprite uses for TRANS_MIRROR_ROT180 and TRANS_MIRROR.
        if (flip == 2)
        {
			transform = 1;
		}
        else if (flip == 1)
        {
			transform = 2;
		}
        graphicsUtil.drawRegion(g, img, imgX, imgY, imgW, imgH, transform, tx, ty);
    }

    public final void drawArcPart(Graphics g, int x, int y, int w, int h, int wSum, int hSum, int c, boolean bo)
    {
        // wSum and hSum are the start and arc angles, passed unchanged to drawArc or fillArc; bo
        // chooses the filled form.
        byte trans = (byte)getFlip();
        if (trans == 1)
        {
            x = -x - w;
        }
        else if (trans == 2)
        {
            y = -y - h;
        }
        x += getOriginX();
        y += getOriginY();
        g.setColor(c);
        if (bo)
        {
            g.fillArc(x, y, w, h, wSum, hSum);
        }
        else
        {
            g.drawArc(x, y, w, h, wSum, hSum);
        }
    }

    public final void drawLine(Graphics g, int x, int y, int xSum, int ySum, int c)
    {
        byte trans = (byte)getFlip();
        // A line has no width, so mirroring only negates both endpoints before the origin is
        // added.
        if (trans == 1)
        {
            x = -x;
            xSum = -xSum;
        }
        else if (trans == 2)
        {
            y = -y;
            ySum = -ySum;
        }
        x += getOriginX();
        xSum += getOriginX();
        y += getOriginY();
        ySum += getOriginY();
        g.setColor(c);
        g.drawLine(x, y, xSum, ySum);
    }

    public final void drawRectPart(Graphics g, int x, int y, int w, int h, int c, boolean bo)
    {
        g.setColor(c);
        byte trans = (byte)getFlip();
        if (trans == 1)
        {
            x = -x - w;
        }
        else if (trans == 2)
        {
            y = -y - h;
        }
        x += getOriginX();
        y += getOriginY();
        if (bo)
        {
            g.fillRect(x, y, w, h);
        }
        else
        {
            g.drawRect(x, y, w, h);
        }
    }

    public final void drawRoundRectPart(Graphics g, int x, int y, int w, int h, int wSum, int hSum, int c, boolean bo)
    {
        byte trans = (byte)getFlip();
        if (trans == 1)
        {
            x = -x - w;
        }
        else if (trans == 2)
        {
            y = -y - h;
        }
        x += getOriginX();
        y += getOriginY();
        g.setColor(c);
        if (bo)
        {
            g.fillRoundRect(x, y, w, h, wSum, hSum);
        }
        else
        {
            g.drawRoundRect(x, y, w, h, wSum, hSum);
        }
    }

    /**
     * Screen point that every part offset is relative to.
     */
    public abstract int getOriginX();

    public abstract int getOriginY();

    /**
     * 0 means no mirroring, 1 mirrors the whole sprite horizontally and 2 vertically.
     */
    public abstract byte getFlip();
}
