/*
 * Runs the MIDlet against AdServerStub, which answers each ad check with the lines last written to
 * a temporary file and records each request's parameters as a map in a list. startApp writes a
 * plain ok answer, starts the stub, the render server and the MIDlet, then waits for App's ready
 * flag and the check sent at start. Each test rewrites the answer with answer() and then calls
 * check(), which sends one request and waits for its handler. The request list and App's statics
 * carry over between tests, so tests compare counts taken before each step rather than fixed
 * numbers.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ads: check_adv statuses answered by AdServerStub (http://ads.example:8081/adv, the config's ad URL). */
public class AdChecksTest {
	/**
	 * Shared by every test; requests grows by one per check, so tests index it from a size taken
	 * just before sending.
	 */
	private static AdServerStub ads;
	private static RenderServer render;
	/**
	 * Answer file handed to AdServerStub.start; answer() rewrites it so the next check gets the
	 * new lines.
	 */
	private static File data;

	@BeforeClass
	public static void startApp() throws Exception {
		data = File.createTempFile("ads", ".txt");
		// Written before the stub and the app start, because the app sends its first check during
		// start-up.
		answer("status ok");
		// Port 8081 is fixed because the app's ad URL names it, so bind retries while another run
		// holds it.
		ads = bind(() -> AdServerStub.start(8081, data));
		render = MicroEmuTestSupport.renderServer();
		MicroEmuTestSupport.startJavaSoc();
		waitStarted();
		// Waiting here keeps the start-up request from being counted by a later check(), which
		// reads the size before sending.
		MicroEmuTestSupport.waitFor("first check at start", 10000, () -> ads.requests.size() == 1);
	}

	/** Starts a stand-in on its fixed port, waiting while another run holds that port. */
	static <T> T bind(java.util.concurrent.Callable<T> start) throws Exception {
		// Makes up to 122 attempts (tries 0 to 121) with a one-second sleep after each
		// BindException, then rethrows the last one; any other exception from start passes
		// straight through.
		for (int tries = 0;; tries++) {
			try {
				return start.call();
			} catch (java.net.BindException e) {
				if (tries > 120) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		ads.stop();
		render.stop();
	}

	static void answer(String... lines) throws Exception {
		// Lines are joined and closed with a newline and written as UTF-8, so answer("status ok")
		// writes "status ok\n".
		Files.write(data.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** App.run has built the commands and started the services (its ready flag). */
	static void waitStarted() throws Exception {
		MicroEmuTestSupport.waitFor("App.run done", 30000, () -> (Boolean) get(App.class, App.instance, "ready"));
	}

	/** One check as task 59 sends it, for the page with id p1; waits for the handler. */
	static Map<String, String> check(AdServerStub ads) throws Exception {
		// The count taken first makes the new request sit at index before; the assertion fails
		// unless exactly one request reached the stub.
		int before = ads.requests.size();
		final ApiRequest request = ApiRequest.createAdvRequest(null, null, "p1");
		MicroEmuTestSupport.waitFor("ad answer handled", 15000, () -> !request.running);
		assertEquals(before + 1, ads.requests.size());
		return ads.requests.get(before);
	}

	static Object get(Class<?> c, Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on c itself; o is null for static fields.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void firstCheckGoesOutAtStartWhenNoIntervalIsStored() throws Exception {
		assertEquals(0L, AppConfig.retryDelay);
		Map<String, String> first = ads.requests.get(0);
		assertEquals("1", first.get("query_num"));
		// The start-up check carries no page, so page_url is empty, unlike check(), which passes
		// p1.
		assertEquals("", first.get("page_url"));
		assertEquals(App.displayWidth + "x" + App.displayHeight, first.get("display"));
		assertEquals("4.2", first.get("version"));
	}

	@Test
	public void statusInfoShowsToast() throws Exception {
		answer("status status.info", "msg Your gift is waiting");
		Map<String, String> sent = check(ads);
		assertEquals("Your gift is waiting", get(App.class, null, "toastText"));
		assertEquals("p1", sent.get("page_url"));
	}

	/** Words of the dialog page (type 70) on top of the page stack, "" when there is none. */
	static String dialogText() throws Exception {
		// Items are joined with spaces and whitespace runs collapsed, so "Notice" and "Site
		// maintenance tonight" read as "Notice Site maintenance tonight " for contains.
		Page page = App.pageStack.isEmpty() ? null : ((BrowserSession) App.pageStack.lastElement()).currentPage;
		StringBuilder sb = new StringBuilder();
		for (Object text : page == null || page.pageType != 70 ? new Vector<Object>() : (Vector<?>) get(Page.class, page, "itemTexts")) {
			sb.append(text).append(' ');
		}
		return sb.toString().replaceAll("\\s+", " ");
	}

	@Test
	public void modalInfoOpensDialogWithTitleAndText() throws Exception {
		answer("status modal.info", "title Notice", "msg Site maintenance tonight");
		check(ads);
		MicroEmuTestSupport.waitFor("dialog shown", 5000, () -> dialogText().contains("Site maintenance tonight"));
		assertTrue(dialogText().contains("Notice"));
	}

	@Test
	public void modalHrefSetsLinkSoftKeyAndItsUrl() throws Exception {
		answer("status modal.href", "title Offer", "msg See the new games", "left_softkey Open", "url http://m.site.example/games");
		check(ads);
		Command link = App.commands[41];
		assertEquals("Open", link.getLabel());
		// getCommandUrl is private and static, so it is called reflectively with a null receiver.
		Method url = App.class.getDeclaredMethod("getCommandUrl", Command.class);
		url.setAccessible(true);
		assertEquals("openp:http://m.site.example/games", url.invoke(null, link));
		MicroEmuTestSupport.waitFor("dialog shown", 5000, () -> dialogText().contains("See the new games"));
	}

	@Test
	public void checkAdvSetsNewIntervalAndZeroStopsChecks() throws Exception {
		answer("status check_adv", "msg 45");
		check(ads);
		// The msg value is in seconds: 45 becomes 45000 ms and a refresh task is scheduled; 0
		// gives 0 and clears the task.
		assertEquals(45000L, AppConfig.retryDelay);
		assertNotNull("checks rescheduled", get(ApiRequest.class, null, "refreshTask"));

		answer("status check_adv", "msg 0");
		check(ads);
		assertEquals(0L, AppConfig.retryDelay);
		assertNull("checks stopped", get(ApiRequest.class, null, "refreshTask"));
	}

	@Test
	public void advToPageBuildsEntriesShownWithTheNextPage() throws Exception {
		answer("status adv.to.page", "add_adv_page_count 2", "adv_view_time 10", "align center", "frame 2 #ff8800 0",
				"page color #ffee00", "page text Summer offer", "page image /ad.png", "page link http://m.site.example/promo More");
		long now = System.currentTimeMillis();
		int gets = ads.imageGets;
		check(ads);
		// Each "page" line becomes one entry of its word and arguments, after the align and frame
		// entries; the image path is resolved against the ad server.
		Vector<?> entries = (Vector<?>) Page.advEntries;
		String[][] expected = { { "align", "center" }, { "frame", "2", "#ff8800", "0" }, { "color", "#ffee00" },
				{ "text", "Summer offer" }, { "image", "http://ads.example:8081/ad.png" }, { "link", "http://m.site.example/promo", "More" } };
		assertEquals(expected.length, entries.size());
		for (int i = 0; i < expected.length; i++) {
			String[] e = (String[]) entries.elementAt(i);
			for (int j = 0; j < expected[i].length; j++) {
				assertEquals("entry " + i + "." + j, expected[i][j], e[j]);
			}
		}
		assertEquals(2, Page.advPageCount);
		// adv_view_time 10 is seconds, so the deadline must lie between now + 10000 and the time
		// after the check + 10000.
		assertTrue(Page.advViewUntil >= now + 10000 && Page.advViewUntil <= System.currentTimeMillis() + 10000);
		assertEquals(gets + 1, ads.imageGets);
		assertEquals((byte) 0x89, ApiRequest.lastPayload[0]);

		check(ads);
		assertEquals("same image is not fetched again", gets + 1, ads.imageGets);

		// the next page shown carries the ad block (yellow background) and uses one of the 2 ad pages
		final BrowserSession main = App.findPageWithFlag(1);
		// Closing and navigating inside App.instance's lock keeps them from interleaving with
		// other code that synchronizes on it.
		synchronized (App.instance) {
			App.instance.closePagesAbove(main);
			BrowserSession.navigateTo("http://m.site.example/links", null, null);
		}
		MicroEmuTestSupport.waitFor("page shown", 20000, () -> main.getLoadingPage() == null && main.currentPage != null
				&& "http://m.site.example/links".equals(main.currentPage.url));
		// Showing the page used one of the two ad pages, 2 down to 1.
		assertEquals(1, Page.advPageCount);
		MicroEmuTestSupport.waitFor("ad block drawn", 5000, () -> {
			java.awt.image.BufferedImage screen = MicroEmuTestSupport.screen();
			for (int y = 0; y < screen.getHeight(); y++) {
				// Scans column x = 120 for the ffee00 page color; the mask drops the alpha byte
				// that getRGB returns.
				if ((screen.getRGB(120, y) & 0xffffff) == 0xffee00) {
					return true;
				}
			}
			return false;
		});
	}
}
