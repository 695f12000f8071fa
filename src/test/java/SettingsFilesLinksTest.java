import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** J10 settings kept in store "st", J11 a stored file reported to page 60, J12 a video link handed to the platform. */
public class SettingsFilesLinksTest {

	@BeforeClass
	public static void startFromStoredSettings() throws Exception {
		MicroEmuTestSupport.init();
		// The previous run changed these and saved them.
		AppSettings.setupDone = true;
		AppSettings.inputShown = true;
		App.settingName = "evening";
		App.settingLevel = 3;
		ViewState.offsetX = 17;
		AppConfig.setStoredValue("500");
		AppSettings.saveSettings(false);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("st"));
		AppSettings.setupDone = false;
		AppSettings.inputShown = false;
		App.settingName = "";
		App.settingLevel = 0;
		ViewState.offsetX = 0;
		AppConfig.setStoredValue("");
		MicroEmuTestSupport.startJavaSoc();
		// The start page (no rendering server here: an error page) is shown before the tests send their own requests.
		MicroEmuTestSupport.waitFor("start page tried", 30000, () -> App.findPageWithFlag(1) != null
				&& App.findPageWithFlag(1).currentPage != null && App.findPageWithFlag(1).getLoadingPage() == null);
	}

	@Test
	public void appStartsFromStoredSettings() {
		assertTrue(AppSettings.setupDone);
		assertTrue(AppSettings.inputShown);
		assertEquals("evening", App.settingName);
		assertEquals(3, App.settingLevel);
		assertEquals(17, ViewState.offsetX);
		assertEquals("500", AppConfig.getStoredValue());
	}

	/** Internal page 60 (a file path is typed into it) as the current page of the main view. */
	private static Page page60() {
		// A dialog the start may have left over the main view is closed first.
		App.instance.closePagesAbove(App.findPageWithFlag(1));
		Page page = new Page(App.findPageWithFlag(1), AppSettings.encodeOptionKey(60), null, null);
		page.pageId = "p60";
		page.address = "file:///c/";
		App.findPageWithFlag(1).currentPage = page;
		return page;
	}

	/** The newest request of the main view: url, post data and the page id it was sent from. */
	private static Page lastRequest() {
		BrowserSession view = App.findPageWithFlag(1);
		Page loading = view.getLoadingPage();
		return loading != null ? loading : view.currentPage;
	}

	private static void waitForRequest(final String post) throws InterruptedException {
		try {
			MicroEmuTestSupport.waitFor("request " + post, 5000,
					() -> lastRequest() != null && post.equals(lastRequest().post));
		} catch (AssertionError e) {
			Page last = lastRequest();
			throw new AssertionError(e.getMessage() + "; top " + App.getInputPage().type + ", last " + (last == null ? null
					: last.url + " " + last.post + " " + last.failed + " " + last.errorText) + ", file " + FileStore.exists("photos/cat.jpg", "file:///c/"));
		}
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
		// The job App starts when text is entered on page 60.
		new BrowserSession(App.instance, "photos/cat.jpg").run();
		waitForRequest("s=1&u=cat.jpg");
		assertEquals(AppSettings.encodeOptionKey(60), lastRequest().url);
		assertEquals("p60", lastRequest().referrer);
		assertFalse(page.pending);
	}

	@Test
	public void missingFileIsNotReported() throws Exception {
		Page page = page60();
		page.pending = true;
		new TaskThread(page, "photos/none.jpg").run();
		assertFalse(page.pending);
		assertFalse("s=1&u=none.jpg".equals(lastRequest() == null ? null : lastRequest().post));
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
