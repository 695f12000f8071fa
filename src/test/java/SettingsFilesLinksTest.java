import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings kept in store "st", a stored file reported to page 60, a video link handed to the platform. */
public class SettingsFilesLinksTest {
	private static RenderServer server;

	@BeforeClass
	public static void startFromStoredSettings() throws Exception {
		server = MicroEmuTestSupport.renderServer();
		// The previous run changed these and saved them.
		AppSettings.setupDone = true;
		AppSettings.inputShown = true;
		App.settingName = "evening";
		App.settingLevel = 3;
		ViewState.offsetX = 17;
		AppConfig.setUserId("500");
		AppSettings.saveSettings(false);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("st"));
		AppSettings.setupDone = false;
		AppSettings.inputShown = false;
		App.settingName = "";
		App.settingLevel = 0;
		ViewState.offsetX = 0;
		AppConfig.setUserId("");
		MicroEmuTestSupport.startJavaSoc();
		// The start page is shown before the tests send their own requests.
		MicroEmuTestSupport.waitFor("start page tried", 30000, () -> App.findPageWithFlag(1) != null
				&& App.findPageWithFlag(1).currentPage != null && App.findPageWithFlag(1).getLoadingPage() == null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void appStartsFromStoredSettings() {
		assertTrue(AppSettings.setupDone);
		assertTrue(AppSettings.inputShown);
		assertEquals("evening", App.settingName);
		assertEquals(3, App.settingLevel);
		assertEquals(17, ViewState.offsetX);
		assertEquals("500", AppConfig.getUserId());
	}

	/** Internal page 60 (a file path is typed into it), from the rendering stand-in into the main view. */
	private static Page page60() throws Exception {
		Page page = PageViewTest.open(AppSettings.encodeOptionKey(60));
		assertEquals("file:///c/", page.address);
		return page;
	}

	@Test
	public void storedFileIsReportedToItsPage() throws Exception {
		FileConnection file = (FileConnection) Connector.open("file:///c/photos/cat.jpg");
		if (!file.exists()) {
			((FileConnection) Connector.open("file:///c/photos/")).mkdir();
			file.create();
		}
		file.close();
		Page page = page60();
		// The path typed into the page's field goes to the job App starts for page 60.
		PageViewTest.key(-2);
		PageViewTest.key(-5);
		MicroEmuTestSupport.waitFor("input box", 5000, () -> MicroEmuTestSupport.current() instanceof InputBox);
		((InputBox) MicroEmuTestSupport.current()).setString("photos/cat.jpg");
		MicroEmuTestSupport.command(App.commands[9]);
		BrowserSession view = App.findPageWithFlag(1);
		MicroEmuTestSupport.waitFor("answer of page 60", 10000, () -> view.getLoadingPage() == null && view.currentPage != page);
		assertEquals(AppSettings.encodeOptionKey(60), server.lastFields[0]);
		assertEquals("s=1&u=cat.jpg", server.lastFields[1]);
		assertEquals(page.pageId, server.lastFields[2]);
		assertTrue(PageViewTest.text(view.currentPage).contains("File received: cat.jpg"));
		assertFalse(page.pending);
	}

	@Test
	public void missingFileIsNotReported() throws Exception {
		Page page = page60();
		page.pending = true;
		new TaskThread(page, "photos/none.jpg").run();
		assertFalse(page.pending);
		assertNull(App.findPageWithFlag(1).getLoadingPage());
		assertSame(page, App.findPageWithFlag(1).currentPage);
	}

	@Test
	public void videoLinkIsHandedToThePlatform() throws Exception {
		MicroEmuTestSupport.platformRequests.clear();
		BrowserSession.navigateTo("http://m.youtube.com/watch?v=7&url=rtsp://v.example/7.3gp", null, null);
		MicroEmuTestSupport.waitFor("platformRequest", 5000, () -> !MicroEmuTestSupport.platformRequests.isEmpty());
		// The rtsp part goes first; the platform said no, so the app stays.
		assertEquals("rtsp://v.example/7.3gp", MicroEmuTestSupport.platformRequests.get(0));
		assertFalse(AdWindow.finished);
	}

	@Test
	public void clockInTheSoftBarFollowsTheMinuteTask() throws Exception {
		new ScheduledTask(2).run();
		java.lang.reflect.Field clock = App.class.getDeclaredField("clockText");
		clock.setAccessible(true);
		assertTrue((String) clock.get(App.instance), ((String) clock.get(App.instance)).matches("\\d{1,2}:\\d\\d"));
	}

	@Test
	public void jpegIsDecodedAndShrunkThroughImageDecoder() throws Exception {
		java.awt.image.BufferedImage src = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(src, "jpg", jpeg);
		byte[] data = jpeg.toByteArray();
		Image full = DrawUtils.decodeImage(data, 0, data.length, 256, null);
		assertEquals(40, full.getWidth());
		assertEquals(30, full.getHeight());
		// A quarter of the size: the decoder pre-shrinks by 2, scalePixels does the rest.
		Image quarter = DrawUtils.decodeImage(data, 0, data.length, 64, null);
		assertEquals(8, quarter.getHeight());
		assertEquals(10, quarter.getWidth(), 1);
	}
}
