/*
 * Holds one map landmark built from several image parts. read parses its frame id, bounds, parts
 * and key indices from a stream, and draw renders each part through the shared ImageCache relative
 * to a draw origin. collides tests it against a 240x320 view, with tile units shifted by 3, that
 * is multiplied by 8, into pixels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Landmark {
	public short frameId;
	public int boundsX;
	public int boundsY;
	public short partCount;
	public short[][] partRects;
	public short[][] partOffsets;
	public byte[] partImages;
	public short[] keyIndices;
	private ImageCache renderer;

	public Landmark(ImageCache imageCache) {
		this.renderer = imageCache;
	}

	/**
	 * Single bytes come from read(), so they are 0..255; bounds are stored already converted to
	 * pixels. Any read failure is printed and leaves the fields partly filled.
	 */
	public final void read(DataInputStream dis) {
		try {
			this.frameId = dis.readShort();
			int tx = dis.read() << 3;
			int ty = dis.read() << 3;
			this.boundsX = tx;
			this.boundsY = ty;
			short partCount = (short) dis.read();
			this.partCount = partCount;
			this.partRects = new short[partCount][4];
			this.partOffsets = new short[partCount][2];
			this.partImages = new byte[partCount];
			for (int i = 0; i < partCount; ++i) {
				this.partRects[i][0] = dis.readShort();
				this.partRects[i][1] = dis.readShort();
				this.partRects[i][2] = (short) dis.read();
				this.partRects[i][3] = (short) dis.read();
				this.partOffsets[i][0] = (short) dis.read();
				this.partOffsets[i][1] = (short) dis.read();
				this.partImages[i] = (byte) dis.read();
			}
			int count = dis.read();
			this.keyIndices = new short[count];
			for (int i = 0; i < this.keyIndices.length; ++i) {
				this.keyIndices[i] = (short) dis.read();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each part's image byte is mapped through IndexTable.indices before drawing, and its offset
	 * is added to the draw origin.
	 */
	public final void draw(Graphics g, int drawX, int drawY) {
		try {
			for (int i = 0; i < this.partCount; ++i) {
				this.renderer.drawSprite(g, this.partRects[i][0], this.partRects[i][1], this.partRects[i][2], this.partRects[i][3],
						this.partOffsets[i][0] + drawX, this.partOffsets[i][1] + drawY, IndexTable.indices[this.partImages[i]]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: tile offset (10, 5) gives (80, 40); with boundsX 16, the x test holds when 96 >=
	 * screenX and screenX + 240 >= 80.
	 */
	public final boolean collides(int screenX, int screenY, int tileOffsetX, int tileOffsetY) {
		int tileX = tileOffsetX << 3;
		int tileY = tileOffsetY << 3;
		return tileX + this.boundsX >= screenX && tileY + this.boundsY >= screenY
				&& screenX + 240 >= tileX
				&& screenY + 320 >= tileY;
	}
}
