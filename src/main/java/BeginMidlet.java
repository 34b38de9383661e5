/*
 * The MIDlet the phone (here MicroEmulator) starts. The first startApp makes the one MainCanvas and
 * shows it. pauseApp and a later startApp hide and show the canvas, because MicroEmulator calls only
 * these when its window is minimised and restored; MainCanvas then pauses and resumes the game.
 * destroyApp stops the music and the game loop and leaves; MainCanvas.run calls it again when its
 * loop ends, and that second call does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BeginMidlet extends MIDlet
{
	private MainCanvas canvas;

	private boolean destroyed;

	protected void startApp()
	{
		if (canvas == null)
		{
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
		else
		{
			canvas.showNotify();
		}
	}

	protected void pauseApp()
	{
		if (canvas != null)
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (destroyed)
		{
			return;
		}
		destroyed = true;
		MusicPlayer.stop();
		if (canvas != null)
		{
			canvas.stopped = true;
		}
		notifyDestroyed();
	}
}
