import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start and commands, App side: on the first start the first page that arrives completes the setup, so App.run goes on to its
 * end (resources, then the site-event polling and the ad check); the Home (13) and Profile (37) commands of
 * App.getCommandUrl open their pages in the main view.
 */
public class AppStartCommandsTest {
	private static RenderServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = MicroEmuTestSupport.renderServer();
		// A site session and an ad-check period as loadSettings would leave them; setup not done yet (first start).
		AppConfig.refreshToken = "refresh-1";
		AppConfig.accessToken = "token-1";
		AppConfig.retryDelay = 600000L;
		MicroEmuTestSupport.startJavaSoc();
		MicroEmuTestSupport.waitFor("first page", 30000, () -> !App.loading && main().currentPage != null);
	}

	@AfterClass
	public static void stop() {
		ApiRequest.stopPolling();
		ApiRequest.scheduleRefresh(0L);
		server.stop();
	}

	static BrowserSession main() {
		return App.findPageWithFlag(1);
	}

	static Page commandOpens(int command, final String title) throws Exception {
		MicroEmuTestSupport.command(App.commands[command]);
		MicroEmuTestSupport.waitFor(title, 20000, () -> main().getLoadingPage() == null && main().currentPage != null
				&& title.equals(main().currentPage.title));
		return main().currentPage;
	}

	@Test
	public void firstPageCompletesSetupAndStartsServices() throws Exception {
		// The ad check is the last step of App.run.
		MicroEmuTestSupport.waitFor("run ended", 20000, () -> AdChecksTest.get(ApiRequest.class, null, "refreshTask") != null);
		assertTrue(AppSettings.setupDone);
		assertNotNull("resources loaded", Page.statusIcons);
		assertNotNull("menu icon", AdChecksTest.get(App.class, App.instance, "menuIcon"));
		assertTrue(ApiRequest.isReady());
		assertNotNull("site events polled", AdChecksTest.get(ApiRequest.class, null, "pollTask"));
	}

	@Test
	public void homeAndProfileOpenTheirPages() throws Exception {
		Page start = commandOpens(13, "Start");
		// The start page URL is resource string 05 with the client's identity query (ApiRequest.buildQueryUrl).
		assertTrue(start.url, start.url.startsWith(AppConfig.startUrl + "?&midlet_id="));
		assertTrue(start.url, start.url.indexOf("&display=" + App.displayWidth + "x" + App.displayHeight) > 0);
		int depth = main().history.size();

		// "openp:" + profile URL: opened in the main view as a new page, so Back returns to the start page.
		Page profile = commandOpens(37, "Profile");
		assertTrue(profile.url, profile.url.startsWith(AppConfig.profileUrl + "?&midlet_id="));
		assertEquals(depth + 1, main().history.size());
		MicroEmuTestSupport.command(App.commands[4]);
		MicroEmuTestSupport.waitFor("back to start", 20000, () -> main().currentPage != null
				&& "Start".equals(main().currentPage.title));
	}
}
