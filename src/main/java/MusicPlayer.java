/*
 * Plays one looping MIDI resource at a time through a single static Player. musicOn and a volume
 * clamped to 0 to 100 are shared by all instances, and the remembered url lets resume and
 * adjustVolume start the track again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
	private static Player pl;

	private String url;

	public static boolean musicOn;

	public static int volume = 20;

	public final void play(String url)
	{
		// The url is stored even when music is off, so resume or a later volume rise can start it.
		this.url = url;
		if (!musicOn)
			return;
		// Any current player is closed first, so only one track plays at a time.
		stop();
		try
		{
			pl = Manager.createPlayer(getClass().getResourceAsStream(url), "audio/midi");

			// A count of -1 loops the track indefinitely.
			pl.setLoopCount(-1);
			pl.start();
			VolumeControl volumeCtrl = (VolumeControl) pl.getControl("VolumeControl");
			volumeCtrl.setLevel(volume);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void resume()
	{
		if (url != null)
			play(url);
	}

	public final void adjustVolume(int voiceDelta)
	{
		// 调节音量
		volume += voiceDelta;
		volume = Math.min(100, volume);
		volume = Math.max(0, volume);
		if (pl != null)
		{
			if (volume > 0)
			{
				VolumeControl volumeCtrl = (VolumeControl) pl.getControl("VolumeControl");
				volumeCtrl.setLevel(volume);
			} else
			{
				// At volume 0 music is switched off and the player released; raising the volume
				// later sets musicOn and replays url.
				musicOn = false;
				stop();
			}
		} else
		{
			if (volume > 0)
			{
				musicOn = true;
				play(url);
			}
		}
	}

	public static void stop()
	{
		try
		{
			// 如果有声音侧关闭
			if (pl != null)
			{
				pl.close();
			}
			pl = null;

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
