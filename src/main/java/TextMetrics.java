/*
 * Exposes one shared font through Font2, whose methods forward width and height queries to it.
 */
import javax.microedition.lcdui.Font;

public interface TextMetrics
{

	public static final class Font2
	{
		public final int charWidth(char ch)
		{
			return font.charWidth(ch);
		}

		public final int getHeight()
		{
			int i = 0;
			return i = font.getHeight();
		}

		public final int stringWidth(String str)
		{
			return font.stringWidth(str);
		}

		public Font font;

		{
			// The arguments 0, 0 and 8 select FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
			font = Font.getFont(0, 0, 8);
		}
	}

	public static Font2 metrics = new Font2();

}
