import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: starts a MIDlet as the README does, with org.microemu.app.Headless in this JVM
 * (memory record store, 240x320, MIDlet class loader over target/classes, properties from
 * BeginMidlet.jad). Game classes then live in that class loader, a copy apart from the test
 * classpath, so tests reach them by name through paths "Class.staticField.field...":
 *
 *   Midlet m = Midlet.start();                  // BeginMidlet; returns once its screen is shown
 *   assertTrue(m.await(10000, () -> m.getInt("MainCanvas.instance.state") == 0));
 *   m.key(-6);                                  // press, hold 120 ms, release; -1 up -2 down
 *                                               // -3 left -4 right -5 fire -6/-7 soft, '2' '4'...
 *   Object screen = m.get("MainCanvas.instance.currentScreen");   // null if a link is null
 *   m.set("MainCanvas.instance.state", 1);      // same paths; m.type("LeafMenuScreen") for a class
 *   BufferedImage frame = m.screen();           // last painted frame, 240x320
 *   m.pause(); m.resume();                      // pauseApp / startApp, as the emulator window does
 *   m.stop();                                   // destroyApp(true); a later start() gets fresh statics
 *
 * Starting: start(); state 0 with currentScreen a SplashScreen whose private
 * stage goes 0 logo, 1 title, 2 music prompt (it advances as frames are painted); await stage 2,
 * key(-6) or key(-5) (MusicPlayer.musicOn true) or key(-7) (false); await state 1 with currentScreen
 * a LeafMenuScreen (type("LeafMenuScreen").isInstance(...)). Call stop() at the end of each test.
 */
public final class Midlet
{
	public final MIDlet midlet;

	public final ClassLoader loader;

	private Midlet(MIDlet midlet)
	{
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	public static Midlet start()
	{
		return start("BeginMidlet", System.getProperty("app.classes", "target/classes"));
	}

	public static Midlet start(String midletClass, String appClassPath)
	{
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", appClassPath, "--propertiesjad", "BeginMidlet.jad", midletClass });
		MIDlet started = MIDletBridge.getCurrentMIDlet();
		if (started == null || !started.getClass().getName().equals(midletClass))
		{
			throw new IllegalStateException(midletClass + " did not start (MicroEmulator log: target/surefire-reports/*-output.txt)");
		}
		Midlet m = new Midlet(started);
		if (!m.await(10000, () -> m.current() != null))
		{
			throw new IllegalStateException(midletClass + " showed no screen");
		}
		return m;
	}

	public DisplayAccess display()
	{
		MIDletAccess a = access();
		return a == null ? null : a.getDisplayAccess();
	}

	public Displayable current()
	{
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	/** A copy of the last frame MicroEmulator painted (null before the first paint). */
	public BufferedImage screen()
	{
		MutableImage img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (img == null)
		{
			return null;
		}
		BufferedImage live = (BufferedImage) ((J2SEMutableImage) img).getImage();
		BufferedImage copy = new BufferedImage(live.getWidth(), live.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(live, 0, 0, null);
		return copy;
	}

	public void key(int keyCode)
	{
		display().keyPressed(keyCode);
		sleep(120);
		DisplayAccess d = display(); // null if that key ended the MIDlet
		if (d != null)
		{
			d.keyReleased(keyCode);
		}
	}

	public void keys(int... keyCodes)
	{
		for (int k : keyCodes)
		{
			key(k);
			sleep(200);
		}
	}

	public void pause()
	{
		access().pauseApp();
	}

	public void resume() throws Exception
	{
		access().startApp();
	}

	public void stop() throws Exception
	{
		MIDletAccess a = access();
		if (a != null)
		{
			a.destroyApp(true);
		}
	}

	/** Polls cond every 20 ms; an exception while polling counts as false. */
	public boolean await(long timeoutMs, BooleanSupplier cond)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			try
			{
				if (cond.getAsBoolean())
				{
					return true;
				}
			}
			catch (RuntimeException e)
			{
				// not there yet
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			sleep(20);
		}
	}

	public Class<?> type(String name)
	{
		try
		{
			return Class.forName(name, true, loader);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	public Object get(String path)
	{
		String[] p = path.split("\\.");
		Object o = null;
		Class<?> c = type(p[0]);
		for (int i = 1; i < p.length; i++)
		{
			if (i > 1)
			{
				if (o == null)
				{
					return null;
				}
				c = o.getClass();
			}
			o = read(field(c, p[i]), o);
		}
		return o;
	}

	public int getInt(String path)
	{
		return ((Number) get(path)).intValue();
	}

	public void set(String path, Object value)
	{
		int dot = path.lastIndexOf('.');
		String head = path.substring(0, dot);
		Object owner = null;
		Class<?> c;
		if (head.indexOf('.') < 0)
		{
			c = type(head);
		}
		else
		{
			owner = get(head);
			if (owner == null)
			{
				throw new NullPointerException(head + " is null");
			}
			c = owner.getClass();
		}
		try
		{
			field(c, path.substring(dot + 1)).set(owner, value);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Null once the MIDlet has been destroyed (e.g. by its own exit). */
	private MIDletAccess access()
	{
		return MIDletBridge.getMIDletContext(midlet) == null ? null : MIDletBridge.getMIDletAccess(midlet);
	}

	private static Field field(Class<?> c, String name)
	{
		for (Class<?> k = c; k != null; k = k.getSuperclass())
		{
			try
			{
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + c.getName());
	}

	private static Object read(Field f, Object o)
	{
		try
		{
			return f.get(o);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
