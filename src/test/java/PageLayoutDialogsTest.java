/*
 * Drives the running MIDlet against a RenderServer shared by the whole class. It resizes the
 * emulated display and waits until the main view shows the current page laid out at the new width.
 * It then checks the fields the server last received, and the dialogs shown for a page too wide
 * for the new size and for input longer than the set limit. Every wait polls
 * MicroEmuTestSupport.waitFor with a timeout. back() restores the app canvas, the settings and the
 * 240 x 320 size after each test, so each test starts from the same portrait layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Resize (relayout at the new width), long press and dialogs 126 (wide page) and 144 (text too long). */
public class PageLayoutDialogsTest {
	/**
	 * Shared by all tests and stopped once in stop(); its lastFields and requests counters reflect
	 * the latest request of any test.
	 */
	private static RenderServer server;
	private static final String SITE = "http://m.site.example";

	@BeforeClass
	public static void start() throws Exception {
		// start() returns only when loading has ended and the main session has a page, so no test
		// begins while the first page is still coming in.
		server = MicroEmuTestSupport.renderServer();
		MicroEmuTestSupport.startJavaSoc();
		MicroEmuTestSupport.waitFor("first page", 30000, () -> !App.loading && PageViewTest.main().currentPage != null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@After
	public void back() throws Exception {
		// A test may leave a dialog or another displayable current, so the app canvas is made
		// current again before the resize below waits on its width.
		Display.getDisplay(MicroEmuTestSupport.midlet).setCurrent(App.instance);
		// Switched off before resizing back, so the restore to 240 x 320 does not run with the
		// relayout a test turned on.
		AppSettings.relayoutOnResize = false;
		resize(240, 320);
		// Undoes the limit set by the input test.
		AppSettings.maxInputSize = 0;
	}

	/** The host's display turns to w x h (a resizable device, as the emulator window is) and tells the MIDlet. */
	static void resize(int w, int h) throws Exception {
		DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
		display.setResizable(true);
		display.setDisplayRectangle(new Rectangle(0, 0, w, h));
		// The paintable area is 40 px shorter than the display, e.g. a 320 x 240 display paints
		// 320 x 200.
		display.setDisplayPaintable(new Rectangle(0, 0, w, h - 40));
		MIDletBridge.getMIDletAccess(MicroEmuTestSupport.midlet).getDisplayAccess().sizeChanged();
		// Both the canvas and App.displayWidth must report w before callers go on, so later checks
		// see one consistent width.
		MicroEmuTestSupport.waitFor("canvas " + w, 5000, () -> ((Canvas) App.instance).getWidth() == w && App.displayWidth == w);
	}

	/**
	 * Polls for up to 20 s until nothing is loading and the current page has this url and was laid
	 * out for this display width; layoutWidth is the display width, not the width sent to the
	 * server.
	 */
	static Page laidOutFor(String url, int width) throws Exception {
		MicroEmuTestSupport.waitFor(url + " at " + width, 20000, () -> PageViewTest.main().getLoadingPage() == null
				&& PageViewTest.main().currentPage != null && url.equals(PageViewTest.main().currentPage.url)
				&& PageViewTest.main().currentPage.layoutWidth == width);
		return PageViewTest.main().currentPage;
	}

	@Test
	public void resizeReloadsFittingPageAtNewWidthAndWarnsOfWidePage() throws Exception {
		AppSettings.relayoutOnResize = true;
		PageViewTest.open(SITE + "/links");
		resize(320, 240);
		Page links = laidOutFor(SITE + "/links", 320);
		// The server is asked for the display width less the scrollbar, so the page text and
		// request field 3 carry this smaller number.
		int width = 320 - BrowserSession.scrollbarWidth();
		assertEquals(width, server.lastFields[3]);
		assertEquals("reload flag", 1, server.lastFields[6]);
		assertTrue(PageViewTest.text(links).contains("Laid out for " + width + " px."));

		Page wide = PageViewTest.open(SITE + "/wide");
		assertTrue(!wide.fitsWidth && wide.layoutWidth == 320);
		// Saved so that a reload on the next resize would show up as an extra request.
		int requests = server.requests;
		resize(240, 320);
		MicroEmuTestSupport.waitFor("dialog 126", 5000, () -> App.getInputPage().hasFlag(8));
		assertDialogClosesOnOk(126);
		assertSame(wide, PageViewTest.main().currentPage);
		assertEquals("a page that does not fit is not reloaded", requests, server.requests);
	}

	/**
	 * Checks that the top input session shows the dialog page for code with its localized text,
	 * waits until the left command is 9, presses key -6 and waits until the main session is the
	 * input page again.
	 */
	static void assertDialogClosesOnOk(int code) throws Exception {
		BrowserSession dialog = App.getInputPage();
		assertEquals(AppSettings.dialogKey(code), dialog.currentPage.url);
		String text = AppSettings.localizedString(code);
		assertNotNull(text);
		// text() joins items with spaces, so the localized string is trimmed before matching.
		assertTrue(PageViewTest.text(dialog.currentPage).contains(text.trim()));
		MicroEmuTestSupport.waitFor("OK soft key", 5000, () -> App.leftCommand == 9);
		PageViewTest.key(-6);
		MicroEmuTestSupport.waitFor("dialog closed", 5000, () -> App.getInputPage() == PageViewTest.main());
	}

	@Test
	public void longPressOnLinkFocusesItWithoutOpening() throws Exception {
		Page links = PageViewTest.open(SITE + "/links");
		BrowserSession view = PageViewTest.main();
		BrowserSession link = links.elementAt(2);
		assertEquals(SITE + "/", link.target);
		// Screen position of the link: the view origin plus the element offset, less the page
		// scroll, moved a few pixels inward to land inside it.
		int x = view.viewX + link.elementX - links.scrollX + 5, y = view.viewY + link.elementY - links.scrollY + 3;
		MicroEmuTestSupport.pointerPressed(x, y);
		try {
			// After 700 ms of holding, focus must not have moved yet; it must arrive within the
			// next 2 s.
			Thread.sleep(700);
			assertTrue("not focused before the second", links.focusedElement != link);
			MicroEmuTestSupport.waitFor("focused by the long press", 2000, () -> links.focusedElement == link);
		} finally {
			// Released in finally so a failed assertion does not leave the pointer held for later
			// tests.
			MicroEmuTestSupport.pointerReleased(x, y);
		}
		// Gives any open triggered by the release time to start before the page is checked.
		Thread.sleep(800);
		assertSame("release after a long press opens nothing", links, view.currentPage);
		assertTrue("its focus frame is drawn", !App.instance.isFocusHidden() && links.focusedElement == link);
		assertTrue(view.getLoadingPage() == null);
	}

	@Test
	public void inputLongerThanTheNativeBoxShowsDialog144() throws Exception {
		PageViewTest.open(SITE + "/links");
		// Ten-character pieces stop the loop at exactly 300 characters, which is over this 260
		// limit.
		AppSettings.maxInputSize = 260;
		StringBuffer text = new StringBuffer();
		while (text.length() < 300) {
			text.append("long text ");
		}
		// Called under the App.instance lock, as the other tests do when they change app state
		// from the test thread.
		synchronized (App.instance) {
			App.showInputDialog(null, text.toString(), 0, false);
		}
		MicroEmuTestSupport.waitFor("dialog 144", 5000, () -> App.getInputPage().hasFlag(8));
		// The native InputBox is never made current; the App canvas stays shown under the dialog.
		assertTrue("the box is not shown", MicroEmuTestSupport.current() instanceof App);
		assertDialogClosesOnOk(144);
	}
}
