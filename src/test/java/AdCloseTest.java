/*
 * Checks that a close.after.time answer shows its dialog and then ends the MIDlet after close.time
 * seconds. The answer file is written once before the stub starts, and the app's ad URL is pointed
 * at the stub's port only after App.run is ready.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ads: the close.after.time answer shows its dialog, then leaves the app when close.time has passed (own JVM: it ends the MIDlet). */
public class AdCloseTest {
	private static AdServerStub ads;

	@BeforeClass
	public static void startApp() throws Exception {
		File data = File.createTempFile("ads", ".txt");
		Files.write(data.toPath(), "status close.after.time\ntitle Bye\nmsg Closing for maintenance\nclose.time 2\n"
				.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, so this run never waits on 8081.
		ads = AdServerStub.start(0, data);
		MicroEmuTestSupport.startJavaSoc();
		AdChecksTest.waitStarted();
		AppConfig.adServerUrl = AppConfig.adServerUrl.replace(":8081/", ":" + ads.port() + "/");
	}

	@AfterClass
	public static void stopStub() {
		ads.stop();
	}

	@Test
	public void closeAfterTimeShowsDialogThenLeaves() throws Exception {
		long asked = System.currentTimeMillis();
		AdChecksTest.check(ads);
		MicroEmuTestSupport.waitFor("dialog shown", 5000, () -> AdChecksTest.dialogText().contains("Closing for maintenance"));
		assertFalse("still running before close.time", MicroEmuTestSupport.destroyed);
		MicroEmuTestSupport.waitFor("app left", 10000, () -> MicroEmuTestSupport.destroyed);
		// close.time 2 means seconds; 1900 ms allows 100 ms of slack under the full 2000.
		assertTrue("left after about 2 s", System.currentTimeMillis() - asked >= 1900);
		assertTrue(AdWindow.finished);
	}
}
