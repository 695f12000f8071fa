import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

/** JavaSoc started by the host shows App with the splash, then the start page; pause and resume keep it; Exit leaves. */
public class StartTest {
	private RenderServer server;

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Counts distinct colours on a 4-pixel grid; a value above 1 means the screen is no longer one
	 * flat fill.
	 */
	private static int colours(BufferedImage img) {
		Set<Integer> seen = new HashSet<Integer>();
		for (int y = 0; y < img.getHeight(); y += 4) {
			for (int x = 0; x < img.getWidth(); x += 4) {
				seen.add(img.getRGB(x, y));
			}
		}
		return seen.size();
	}

	/**
	 * Compares two snapshots on a 2-pixel grid, sized by the first image, and stops at the first
	 * differing pixel.
	 */
	private static boolean differs(BufferedImage a, BufferedImage b) {
		for (int y = 0; y < a.getHeight(); y += 2) {
			for (int x = 0; x < a.getWidth(); x += 2) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void splashStartPagePauseResumeExit() throws Exception {
		server = MicroEmuTestSupport.renderServer();
		JavaSoc midlet = MicroEmuTestSupport.startJavaSoc();
		assertSame(midlet, AdWindow.instance);
		MicroEmuTestSupport.waitFor("splash painted", 20000, () -> colours(MicroEmuTestSupport.screen()) > 1);
		// Kept so the start page can be detected as a change from this picture.
		BufferedImage splash = MicroEmuTestSupport.screen();
		MicroEmuTestSupport.waitFor("start page", 30000, () -> !App.loading && App.findPageWithFlag(1).currentPage != null);
		assertTrue(App.findPageWithFlag(1).currentPage.url.startsWith(AppConfig.getHomeUrl()));
		MicroEmuTestSupport.waitFor("start page painted", 10000, () -> differs(splash, MicroEmuTestSupport.screen()));

		App app = App.instance;
		MicroEmuTestSupport.pauseJavaSoc();
		// Resumes through the MIDlet's startApp, the way the host does after a pause.
		org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
		MicroEmuTestSupport.waitFor("App shown again", 5000, () -> MicroEmuTestSupport.current() == app);
		assertSame("resume keeps the one App", app, App.instance);

		// Command 14 must end the app: notifyDestroyed is called and AdWindow records that it
		// finished.
		MicroEmuTestSupport.command(App.commands[14]);
		MicroEmuTestSupport.waitFor("notifyDestroyed", 5000, () -> MicroEmuTestSupport.destroyed);
		assertTrue(AdWindow.finished);
	}
}
