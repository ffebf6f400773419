package game;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs each test method against a freshly started GameMIDlet. The test class is loaded again
 * through that MIDlet's class loader, so the test sees the MIDlet's own game classes, and no
 * static state is left over from an earlier test.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
	static List<String> junitClasses;
	// shared by all MIDlets, since nothing would end its threads
	static final InputMethod input = new J2SEInputMethod();

	public MidletRunner(Class<?> c) throws InitializationError
	{
		super(c);
	}

	protected Statement methodBlock(final FrameworkMethod method)
	{
		// The inner runner, on the class loaded through the MIDlet's loader, runs it as usual.
		if (getTestClass().getJavaClass().getClassLoader() instanceof MIDletClassLoader)
			return super.methodBlock(method);
		return new Statement()
		{
			public void evaluate() throws Throwable
			{
				Common emulator = start();
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				// when the game fails to start, MicroEmulator's launcher is current instead
				if (!(midlet.getClass().getClassLoader() instanceof MIDletClassLoader))
					throw new IllegalStateException(
						"GameMIDlet did not start; drop --quiet in MidletRunner.start to see why");
				try
				{
					MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
					// The loader defines any class it can find, even on the parent's class path, so
					// JUnit is named class by class to keep it shared with this runner.
					for (String name : junitClasses())
						loader.disableClassPreporcessing(name);
					Class<?> c = getTestClass().getJavaClass();
					loader.addURL(c.getProtectionDomain().getCodeSource().getLocation());
					Class<?> loaded = loader.loadClass(c.getName());
					new MidletRunner(loaded).methodBlock(
						new FrameworkMethod(loaded.getMethod(method.getName()))).evaluate();
				}
				finally
				{
					// the launcher is started when MicroEmulator destroys the previous game
					destroy(midlet);
					destroy(emulator.getLauncher());
				}
			}
		};
	}

	/**
	 * Does what org.microemu.app.Headless does, except that repaint requests are dropped: the
	 * canvas's thread would otherwise paint frames before the test stops it.
	 */
	static Common start()
	{
		System.setProperty("java.awt.headless", "true");
		final DisplayComponent screen = new NoUiDisplayComponent()
		{
			public void repaintRequest(int x, int y, int width, int height) {}
		};
		EmulatorContext context = new EmulatorContext()
		{
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public boolean platformRequest(String url) { return false; }

			public InputStream getResourceAsStream(String name)
			{
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
		};
		// --quiet also silences System.out and System.err of the game and of the tests, which the
		// loader sends to MicroEmulator's log.
		Common emulator = new Common(context);
		emulator.initParams(
			new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet", "game.GameMIDlet")),
			new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
			J2SEDevice.class);
		emulator.initMIDlet(true);
		return emulator;
	}

	/** Ends the threads of the MIDlet's display and drops MicroEmulator's hold on the MIDlet. */
	static void destroy(MIDlet midlet)
	{
		// a MIDlet that ended itself (the game's 退出) is already destroyed and has no context
		if (MIDletBridge.getMIDletContext(midlet) == null)
			return;
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		if (display != null)
			display.clean();
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
	}

	static List<String> junitClasses() throws Exception
	{
		if (junitClasses == null)
		{
			junitClasses = new ArrayList<String>();
			Class<?>[] jars = {org.junit.Test.class, org.hamcrest.Matcher.class};
			for (int i = 0; i < jars.length; i++)
			{
				JarFile jar = new JarFile(
					new File(jars[i].getProtectionDomain().getCodeSource().getLocation().toURI()));
				for (Enumeration<?> e = jar.entries(); e.hasMoreElements();)
				{
					String n = e.nextElement().toString();
					if (n.endsWith(".class"))
						junitClasses.add(n.substring(0, n.length() - 6).replace('/', '.'));
				}
				jar.close();
			}
		}
		return junitClasses;
	}
}
