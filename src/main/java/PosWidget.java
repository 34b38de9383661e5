import javax.microedition.lcdui.Graphics;

/// A FrameSprite that carries a position (x, y) and can be drawn at a given place.
public final class PosWidget extends FrameSprite {
    public int posX;
    public int posY;
    private byte flags;

    public PosWidget(AnimData animData, GraphicsUtil graphicsUtil, int posX, int posY) {
        super(animData, graphicsUtil);
        this.posX = posX;
        this.posY = posY;
        setAction(0);
    }

    /// Moves to (px, py), selects an animation and a frame inside it, and draws.
    public final void draw(Graphics graphics, int px, int py, int action, int frame) {
        this.posX = px;
        this.posY = py;
        setAction(action);
        setFrame(frame);
        paint(graphics);
    }

    public final void setFlags(int flags) { this.flags = (byte) flags; }

    public final byte getFlip() { return flags; }
    public final int getOriginX() { return posX; }
    public final int getOriginY() { return posY; }
}
