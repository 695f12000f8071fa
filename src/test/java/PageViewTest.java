/*
 * Opens pages from a RenderServer in the main view and checks links, key focus, back to cached
 * pages, pointer drag and tap, server errors, sideways scrolling, form submission, the menu, a
 * modal dialog and stopping a load. The static helpers main, open, shown, text and key are also
 * used by PageLayoutDialogsTest. open calls navigateTo under the App.instance lock. shown then
 * polls until the main session has nothing loading and its current page carries the url, and after
 * that until leftCommand is 0. All tests share one running app, so each begins by opening the page
 * it needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages from the rendering stand-in in the main view: links, focus, history, forms, sideways scroll, menu, dialog, stop. */
public class PageViewTest {
	private static RenderServer server;
	private static final String SITE = "http://m.site.example";

	@BeforeClass
	public static void start() throws Exception {
		server = MicroEmuTestSupport.renderServer();
		MicroEmuTestSupport.startJavaSoc();
		MicroEmuTestSupport.waitFor("first page", 30000, () -> !App.loading && main().currentPage != null);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static BrowserSession main() {
		// The main view is the session carrying flag 1.
		return App.findPageWithFlag(1);
	}

	/** Opens url as a link of the top session and waits until the main view shows it. */
	static Page open(String url) throws Exception {
		synchronized (App.instance) {
			BrowserSession.navigateTo(url, null, null);
		}
		return shown(url);
	}

	static Page shown(final String url) throws Exception {
		MicroEmuTestSupport.waitFor(url, 20000, () -> main().getLoadingPage() == null && main().currentPage != null
				&& url.equals(main().currentPage.url));
		// The test treats leftCommand returning to 0 as the sign the page has been painted.
		MicroEmuTestSupport.waitFor("painted", 5000, () -> App.leftCommand == 0);
		return main().currentPage;
	}

	static String text(Page page) throws Exception {
		// itemTexts is private, so it is read by reflection; each item is followed by a space so
		// contains() can match text across items.
		Field field = Page.class.getDeclaredField("itemTexts");
		field.setAccessible(true);
		StringBuffer all = new StringBuffer();
		Vector texts = (Vector) field.get(page);
		for (int n = 0; n < texts.size(); n++) {
			all.append(texts.elementAt(n)).append(' ');
		}
		return all.toString();
	}

	static void key(int code) throws Exception {
		MicroEmuTestSupport.key(code);
		// The 300 ms pause lets the app handle the key before the next assertion or key.
		Thread.sleep(300);
	}

	@Test
	public void pageShowsTitleTextLinksAndFocusSelectOpensLinkAndBackReturnsCachedPage() throws Exception {
		Page links = open(SITE + "/links");
		assertEquals("Friends", links.title);
		assertTrue(text(links).contains("Your friends are online"));
		assertEquals(SITE + "/wide", links.elementAt(0).target);
		assertEquals(SITE + "/", links.elementAt(2).target);
		// The first key -2 puts focus on element 0; the second moves it on.
		key(-2);
		assertSame(links.elementAt(0), links.focusedElement);
		// A frame that draws the focus frame restores the clip it set, so banners drawn after it are not cut.
		int clips = AppSettings.clipStack.size();
		// The clip stack size is compared across a repaint that draws a focus frame.
		key(-2);
		assertEquals(clips, AppSettings.clipStack.size());
		key(-5);
		Page wide = shown(SITE + "/wide");
		assertEquals("Wide table", wide.title);
		assertEquals(12, App.rightCommand);
		// Sent without the pause of key(), since the waitFor below does the waiting.
		MicroEmuTestSupport.key(-7);
		MicroEmuTestSupport.waitFor("back", 5000, () -> main().currentPage == links);
		// Back restores the focus the page had when it was left.
		assertSame(links.elementAt(1), links.focusedElement);
	}

	@Test
	public void dragScrollsWithoutActingAndTapOpensLink() throws Exception {
		Page wide = open(SITE + "/wide");
		BrowserSession view = main();
		// Pressing at x 200 and dragging to x 100 moves 100 px, so scrollX must end at 100.
		MicroEmuTestSupport.pointerPressed(200, 120);
		MicroEmuTestSupport.pointerDragged(150, 120);
		MicroEmuTestSupport.pointerDragged(100, 120);
		MicroEmuTestSupport.pointerReleased(100, 120);
		MicroEmuTestSupport.waitFor("dragged", 3000, () -> wide.scrollX == 100);
		// Waits long enough for a tap action to start, then checks the drag opened nothing.
		Thread.sleep(300);
		assertSame(wide, view.currentPage);
		BrowserSession back = wide.elementAt(wide.elementCount() - 1);
		assertEquals(SITE + "/links", back.target);
		// A single tap 110 px into the link, after the scroll, opens it.
		MicroEmuTestSupport.tap(view.viewX + back.elementX - wide.scrollX + 110, view.viewY + back.elementY - wide.scrollY + 3);
		shown(SITE + "/links");
	}

	@Test
	public void missingPageShowsServerErrorAndBackReturns() throws Exception {
		Page links = open(SITE + "/links");
		Page missing = open(SITE + "/missing");
		// The server's not-found answer is still shown as a page, marked failed, with the server
		// text.
		assertTrue(missing.failed);
		assertTrue(text(missing).contains("Page not found: " + SITE + "/missing"));
		key(-7);
		MicroEmuTestSupport.waitFor("back", 5000, () -> main().currentPage == links);
	}

	@Test
	public void page60TextJobWithNoPathReportsNoFile() throws Exception {
		Page page = open(AppSettings.encodeOptionKey(60));
		// The BrowserSession built with an empty path runs on the test thread, so its request is
		// sent before the waits below.
		new BrowserSession(App.instance, "").run();
		MicroEmuTestSupport.waitFor("answer", 20000, () -> main().currentPage != page);
		Page answer = shown(AppSettings.encodeOptionKey(60));
		// The server got s=0 in field 1 and the open page's id in field 2.
		assertEquals("s=0", server.lastFields[1]);
		assertEquals(page.pageId, server.lastFields[2]);
		assertTrue(text(answer).contains("No file was given."));
	}

	@Test
	public void widePageScrollsSideways() throws Exception {
		Page wide = open(SITE + "/wide");
		// The page is wider than the view, so the horizontal bar's thumb is shorter than the view.
		assertTrue(wide.pageWidth > main().viewWidth);
		assertTrue(main().getHScrollSize() < main().viewWidth);
		key(-4);
		MicroEmuTestSupport.waitFor("scrolled right", 3000, () -> wide.scrollX > 0);
		key(-4);
		// scrollX stops at pageWidth minus viewWidth, and the thumb then sits flush at the right
		// end.
		MicroEmuTestSupport.waitFor("at the right edge", 3000, () -> wide.scrollX == wide.pageWidth - main().viewWidth);
		assertEquals(main().viewWidth - main().getHScrollSize(), main().getHScrollPos());
		key(-3);
		// Two -3 presses undo the two -4 presses.
		key(-3);
		MicroEmuTestSupport.waitFor("back at the left", 3000, () -> wide.scrollX == 0);
	}

	@Test
	public void formFieldTextIsSubmittedAndAnswerShown() throws Exception {
		Page login = open(SITE + "/");
		key(-2);
		assertEquals("login", login.focusedElement.name);
		key(-5);
		// Opening the focused text field makes a native InputBox current; command 9 accepts its
		// text into the field.
		MicroEmuTestSupport.waitFor("input box", 5000, () -> MicroEmuTestSupport.current() instanceof InputBox);
		InputBox box = (InputBox) MicroEmuTestSupport.current();
		box.setString("anna");
		MicroEmuTestSupport.command(App.commands[9]);
		MicroEmuTestSupport.waitFor("value kept", 5000, () -> "anna".equals(login.focusedElement.value));
		// Because the form has a submit button, filling the field alone sends nothing.
		assertEquals("the form has a submit button: nothing sent yet", login, main().currentPage);
		key(-2);
		key(-2);
		assertEquals("go", login.focusedElement.name);
		key(-5);
		Page hello = shown(SITE + "/login?od_user_id=500&refresh_token=R-javasoc-1&access_token=A-javasoc-1"); // hands the API session over
		assertTrue(text(hello).contains("Hello, anna!"));
		// The body lists each field: the filled login, the empty password and the button's label.
		assertEquals("login=anna&pass=&go=Log in", server.lastFields[1]);
	}

	@Test
	public void menuSoftKeyOpensMenuAndItemActs() throws Exception {
		Page first = open(SITE + "/links");
		// Two pages are opened so the menu's back item has a page to return to.
		open(SITE + "/wide");
		key(-6);
		// The menu is the input session with flag 2.
		MicroEmuTestSupport.waitFor("menu", 5000, () -> App.getInputPage().hasFlag(2));
		BrowserSession menu = App.getInputPage();
		assertEquals(App.commands[13].getLabel(), menu.currentPage.elementAt(0).label);
		key(-2);
		key(-2);
		// Two -2 presses move focus onto the menu item whose command is 12.
		assertEquals("Back item focused", 12, menu.currentPage.focusedElement.command);
		key(-5);
		MicroEmuTestSupport.waitFor("menu closed, page back", 5000, () -> main().currentPage == first);
		// Acting on the item closes the menu, so the main session is the input page again.
		assertSame(main(), App.getInputPage());
	}

	@Test
	public void modalDialogShowsTextAndCloses() throws Exception {
		open(SITE + "/links");
		synchronized (App.instance) {
			// Opening with an empty title gives a flag-8 input session whose page type is 70.
			App.openWithTitle("", "Server says hi", null);
		}
		BrowserSession dialog = App.getInputPage();
		assertTrue(dialog.hasFlag(8));
		assertEquals(70, dialog.currentPage.pageType);
		assertTrue(text(dialog.currentPage).contains("Server says hi"));
		MicroEmuTestSupport.waitFor("OK soft key", 5000, () -> App.leftCommand == 9);
		key(-6);
		MicroEmuTestSupport.waitFor("dialog closed", 5000, () -> App.getInputPage() == main());
	}

	@Test
	public void stopEndsLoad() throws Exception {
		Page before = open(SITE + "/links");
		String[] urls = AppSettings.serverUrls;
		// This socket is bound but never accepts, so a request to it gets no answer and stays
		// loading.
		try (ServerSocket silent = new ServerSocket(0)) {
			AppSettings.serverUrls = new String[] {"socket://server.example:" + silent.getLocalPort()};
			AppSettings.serverIndex = 0;
			// Zeroing the last connection time makes sendRequest drop any socket kept from the
			// render server, so the new address is used.
			AppSettings.lastConnectionTime = 0;
			synchronized (App.instance) {
				BrowserSession.navigateTo(SITE + "/wide", null, null);
			}
			// navigateTo has already created the loading page by the time it returns.
			Page loading = main().getLoadingPage();
			assertNotNull(loading);
			MicroEmuTestSupport.waitFor("Stop soft key", 5000, () -> App.rightCommand == 3);
			key(-7);
			// Stop must end the load, mark that page finished and keep the page shown before it.
			MicroEmuTestSupport.waitFor("load stopped", 5000, () -> main().getLoadingPage() == null);
			assertTrue(loading.finished);
			assertSame(before, main().currentPage);
		} finally {
			// The server list is restored in finally even when an assertion fails, so the tests
			// after this one reach the render server.
			AppSettings.serverUrls = urls;
			AppSettings.serverIndex = 0;
			AppSettings.lastConnectionTime = 0;
		}
		// A fresh open after the stop loads with no error text.
		Page again = open(SITE + "/wide");
		assertNull(again.errorText);
	}
}
