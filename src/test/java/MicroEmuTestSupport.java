import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator 2.0.4 in the test JVM, wired as org.microemu.app.Headless does: device 240x320 with pointer
 * (src/test/resources/device240x320/device.xml), memory RMS, application properties from src/test/resources/JavaSoc.jad.
 * After init(): Image, Canvas, Font, RecordStore, Connector work. startJavaSoc() runs the real MIDlet life cycle.
 */
public final class MicroEmuTestSupport {

	/** URLs handed to MIDlet.platformRequest (always answered false, as the headless host does). */
	public static final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Set when the MIDlet called notifyDestroyed. */
	public static volatile boolean destroyed;
	public static JavaSoc midlet;
	private static Common common;
	private static final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();

	private MicroEmuTestSupport() {
	}

	/** The rendering stand-in on free ports, the host set up, and the app's server list (socket, then http) pointed at it. */
	public static RenderServer renderServer() throws Exception {
		System.setProperty("key", RenderServer.keyHex());
		RenderServer server = RenderServer.start(0, 0);
		init();
		AppSettings.serverUrls = new String[] {"socket://server.example:" + server.socketPort(),
				"http://server.example:" + server.httpPort() + "/"};
		return server;
	}

	public static synchronized void init() {
		if (common != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
		Common c = new Common(context) {
			{
				try (InputStream in = MicroEmuTestSupport.class.getResourceAsStream("/JavaSoc.jad")) {
					jad.clear();
					jad.read(in);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}

			public void notifyDestroyed(MIDletContext ctx) {
				destroyed = true;
			}
		};
		c.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "-d", "device240x320/device.xml")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		// anchor for Image.createImage("/x") and getResourceAsStream until a real MIDlet runs
		MIDletBridge.setCurrentMIDlet(new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		});
		common = c;
	}

	/** Starts the MIDlet JavaSoc as the host does (constructor, startApp) and waits until App is the current screen. */
	public static JavaSoc startJavaSoc() throws Exception {
		init();
		midlet = new JavaSoc();
		MIDletBridge.setCurrentMIDlet(midlet);
		MIDletBridge.getMIDletAccess(midlet).startApp();
		waitFor("App is the current screen", 30000, () -> current() instanceof App);
		return midlet;
	}

	public static void pauseJavaSoc() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	public static Displayable current() {
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** A condition for waitFor; it may throw. */
	public interface Condition {
		boolean met() throws Exception;
	}

	/** Polls the condition every 50 ms; fails with the message after timeoutMillis. */
	public static void waitFor(String what, long timeoutMillis, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!met(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			Thread.sleep(50);
		}
	}

	private static boolean met(Condition condition) {
		try {
			return condition.met();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the whole emulated screen (240x320) as last painted. */
	public static BufferedImage screen() {
		BufferedImage src = (BufferedImage) ((J2SEMutableImage) displayComponent.getDisplayImage()).getImage();
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	public static void saveScreen(String file) throws IOException {
		ImageIO.write(screen(), "png", new File(file));
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Key press and release through the host's event queue (MIDP key codes: '0'..'9', -1 up .. -5 select, -6/-7 soft keys). */
	public static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	public static void keyPressed(int keyCode) {
		display().keyPressed(keyCode);
	}

	public static void keyReleased(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** A command as the host delivers it (soft key or menu) to the current screen. */
	public static void command(Command c) {
		display().commandAction(c, current());
	}

	/** Tap at canvas coordinates. */
	public static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	public static void pointerPressed(int x, int y) {
		display().pointerPressed(x, y);
	}

	public static void pointerDragged(int x, int y) {
		display().pointerDragged(x, y);
	}

	public static void pointerReleased(int x, int y) {
		display().pointerReleased(x, y);
	}
}
