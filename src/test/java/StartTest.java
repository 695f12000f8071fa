import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** J1: JavaSoc started by the host shows App and paints; pause and resume keep it; the Exit command leaves the app. */
public class StartTest {

	private static int colours(BufferedImage img) {
		Set<Integer> seen = new HashSet<Integer>();
		for (int y = 0; y < img.getHeight(); y += 4) {
			for (int x = 0; x < img.getWidth(); x += 4) {
				seen.add(img.getRGB(x, y));
			}
		}
		return seen.size();
	}

	@Test
	public void startPauseResumeExit() throws Exception {
		JavaSoc midlet = MicroEmuTestSupport.startJavaSoc();
		assertSame(midlet, AdWindow.midlet);
		MicroEmuTestSupport.waitFor("App paints", 20000, () -> colours(MicroEmuTestSupport.screen()) > 1);
		App app = App.instance;
		MicroEmuTestSupport.pauseJavaSoc();
		org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
		MicroEmuTestSupport.waitFor("App shown again", 5000, () -> MicroEmuTestSupport.current() == app);
		assertSame("resume keeps the one App", app, App.instance);
		MicroEmuTestSupport.waitFor("Exit command ready", 20000, () -> App.commands[14] != null);
		MicroEmuTestSupport.command(App.commands[14]);
		MicroEmuTestSupport.waitFor("notifyDestroyed", 5000, () -> MicroEmuTestSupport.destroyed);
		assertTrue(AdWindow.finished);
		assertTrue("settings stored on exit", Arrays.asList(RecordStore.listRecordStores()).contains("st"));
	}
}
