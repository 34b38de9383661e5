import javax.microedition.lcdui.Graphics;

/// A Widget that carries a position (x, y) and can be drawn at a given place and size.
public final class PosWidget extends Widget {
    public int posX;
    public int posY;
    private byte flags;

    public PosWidget(AnimData animData, GraphicsUtil graphicsUtil, int posX, int posY) {
        super(animData, graphicsUtil);
        this.posX = posX;
        this.posY = posY;
    }

    /// Moves to (px, py), resizes to w x h and draws.
    public final void drawAt(Graphics graphics, int px, int py, int w, int h) {
        this.posX = px;
        this.posY = py;
        setWidth(w);
        setHeight(h);
        draw(graphics);
    }

    public final byte getFlags() { return flags; }
    public final int getPosX() { return posX; }
    public final int getPosY() { return posY; }
}
