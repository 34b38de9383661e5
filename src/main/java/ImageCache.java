/*
 * Loads images through one static table shared by every instance, keyed by path plus variant, so
 * repeated loads return the same Image, and draws clipped regions of it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache
{
	public Image image;

	public static Hashtable cache = new Hashtable();

	public int variant; // 作为缓存键的一部分

	public final void load(String imgPath)
	{
		try
		{
			// The path "/a.png" with variant 2 is keyed as "/a.png2". If loading fails, the error
			// is printed and image keeps its earlier value.
			if (cache.containsKey("" + imgPath + variant))
			{
				image = (Image) cache.get("" + imgPath + variant);
				return;
			}
			image = Image.createImage(imgPath);
			cache.put("" + imgPath + variant, image);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Here x and y are the source origin and xS and yS the screen position.
	 */
	public final void drawSprite(Graphics g, int x, int y, int width, int height, int yS, int anchor, int xS)
	{
		drawClipped(g, image, x, y, width, height, xS, yS, anchor, Sprite.TRANS_NONE);
	}

	private static void drawClipped(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest,
			int y_dest, int anchor, int transform)
	{
		// The size is clamped to the image so that drawRegion is never asked for an area outside
		// it, which would throw IllegalArgumentException.
		width = Math.min(width, src.getWidth());
		height = Math.min(height, src.getHeight());

		if (y_src + height > src.getHeight())
			height = src.getHeight() - y_src;
		if (x_src + width > src.getWidth())
			width = src.getWidth() - x_src;

		g.drawRegion(src, x_src, y_src, width, height, x_dest, y_dest, anchor, transform);
	}
}
