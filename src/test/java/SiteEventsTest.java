import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Site events over the site API (SiteApiStub on 443): banners, title-bar notification, sound, token refresh. */
public class SiteEventsTest {
	private static SiteApiStub api;
	private static RenderServer render;
	private static File data;
	/**
	 * Counter written into the first line of each data file, so two writes never give identical
	 * content.
	 */
	private static int version;

	@BeforeClass
	public static void startApp() throws Exception {
		data = File.createTempFile("site-api", ".txt");
		// Starts with nobody online, so no banner is pending when the app comes up.
		write("online");
		api = AdChecksTest.bind(() -> SiteApiStub.start(443, data));
		render = MicroEmuTestSupport.renderServer();
		MicroEmuTestSupport.startJavaSoc();
		AdChecksTest.waitStarted();
	}

	@AfterClass
	public static void stopStub() {
		api.stop();
		render.stop();
	}

	@Before
	public void session() throws Exception {
		// These values equal the refresh_token and access_token lines that write() always emits,
		// so a batch starts from a matching session; tests that need a stale or revoked one
		// overwrite them afterwards.
		AppConfig.refreshToken = "R-javasoc-1";
		AppConfig.accessToken = "A-javasoc-1";
		AppSettings.apiReady = true;
		// Clearing the call log lets the assertions on api.calls compare whole lists for the
		// current test only.
		api.calls.clear();
	}

	/** Stand-in data: keys, tokens, users 501..503 and 601..612, plus the given lines. */
	static void write(String... lines) throws Exception {
		// Every call rewrites the full file: the fixed header and users 501..503 (Anna, Boris,
		// Vera) and 601..612 come first, then the caller's lines, so lines from earlier calls are
		// gone.
		StringBuilder sb = new StringBuilder("# " + (++version) + "\nclient_id javasoc\napplication_key JSAPPKEY\nsecret js-secret-1\n"
				+ "refresh_token R-javasoc-1\naccess_token A-javasoc-1\nme 500\nuser 501 Anna\nuser 502 Boris\nuser 503 Vera\n");
		for (int i = 601; i <= 612; i++) {
			sb.append("user ").append(i).append(" Friend").append(i).append('\n');
		}
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		Files.write(data.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** "title|message" of every banner on screen. */
	static List<String> banners() throws Exception {
		List<String> out = new ArrayList<String>();
		// Iterates an ArrayList copy of the Vector, so the app thread can add or drop banners
		// while this loop runs.
		for (Object b : new ArrayList<Object>((Vector<?>) AdChecksTest.get(Banner.class, null, "banners"))) {
			out.add(AdChecksTest.get(Banner.class, b, "title") + "|" + AdChecksTest.get(Banner.class, b, "message"));
		}
		return out;
	}

	static void batch() throws Exception {
		// Waits up to 15 s for this one request to finish; the assertions that follow rely on its
		// effects being in place.
		final ApiRequest request = ApiRequest.createBatchRequest(null, null);
		MicroEmuTestSupport.waitFor("batch answered", 15000, () -> !request.running);
	}

	static boolean hinting() throws Exception {
		// A non-null hintTask in App is taken as "title-bar notification running".
		return AdChecksTest.get(App.class, App.instance, "hintTask") != null;
	}

	@Test
	public void friendWhoComesOnlineShowsBannerWithName() throws Exception {
		write("online 501");
		AppConfig.clearSession();
		// the login form's answer page hands the API session over; polling starts (first batch after 10 s)
		synchronized (App.instance) {
			BrowserSession.navigateTo("http://m.site.example/login", "login=anna&pass=x&go=Log in", null);
		}
		MicroEmuTestSupport.waitFor("session handed over", 20000, () -> "R-javasoc-1".equals(AppConfig.refreshToken));
		assertTrue("polling needs ads/services enabled by the config", AppConfig.adsEnabled);
		final String title = AppSettings.localizedString(228);
		// Title is string 228 and the message is the friend's name; user 501 is Anna in the data
		// file.
		MicroEmuTestSupport.waitFor("banner for Anna", 25000, () -> banners().contains(title + "|Anna"));
		assertEquals("500", AppConfig.getUserId());
		// Stops the app's own polling, so the next batch is the one batch() sends.
		ApiRequest.stopPolling();

		write("online 501,502");
		batch();
		MicroEmuTestSupport.waitFor("banner for Boris", 5000, () -> banners().contains(title + "|Boris"));
		assertEquals("Anna was online before: no second banner", 1, count(banners(), title + "|Anna"));
		assertTrue(api.calls.contains("users.getInfo"));
	}

	@Test
	public void moreThanTenFriendsOnlineAreSummedUpInOneBanner() throws Exception {
		// Waits for banners left by the previous test to disappear, so the count below sees only
		// this batch.
		MicroEmuTestSupport.waitFor("earlier banners gone", 15000, () -> banners().isEmpty());
		StringBuilder online = new StringBuilder("online 601");
		for (int i = 602; i <= 612; i++) {
			online.append(',').append(i);
		}
		write(online.toString());
		batch();
		MicroEmuTestSupport.waitFor("banners shown", 5000, () -> banners().size() == 11);
		List<String> shown = banners();
		// Twelve friends online give eleven banners: ten named ones, then at index 10 a summary
		// titled with string 240 filled with "2" (12 − 10) and an empty message.
		assertEquals(AppSettings.formatString(240, "2") + "|", shown.get(10));
		assertTrue(shown.get(0).startsWith(AppSettings.localizedString(228) + "|Friend6"));
	}

	@Test
	public void newMessageStartsTitleBarNotificationAndSound() throws Exception {
		// Cleared first so a non-null player below can only come from this test's batches.
		SoundPlayer.instance = null;
		// An unread-message count of 0 must not start anything, even with a guest event present.
		write("event messages 0 m-0", "event guests 1 g-1");
		batch();
		assertFalse("no message, no notification", hinting());
		assertNull("no message, no sound", SoundPlayer.instance);

		write("event messages 2 m-7", "event guests 1 g-1");
		batch();
		assertTrue(hinting());
		assertNotNull("sound player started", SoundPlayer.instance);
		assertTrue("sound loaded from /media/oki.mp3", ((byte[]) AdChecksTest.get(SoundPlayer.class, SoundPlayer.instance, "mediaData")).length > 0);
		// The title bar alternates between strings 224 and 225, so either one counts as the notice
		// being shown.
		final String[] hints = { AppSettings.localizedString(224), AppSettings.localizedString(225) };
		MicroEmuTestSupport.waitFor("title bar blinks", 3000,
				() -> Arrays.asList(hints).contains(AdChecksTest.get(App.class, App.instance, "overlayText")));

		// Sends the same data again: the unchanged count 2 with id m-7 must keep the notice
		// running.
		batch();
		assertTrue("same unread messages keep the notification", hinting());

		write("event messages 0 m-7");
		batch();
		assertFalse("messages read: notification ends", hinting());
	}

	@Test
	public void expiredSessionRefreshesTokenAndSendsBatchAgain() throws Exception {
		// Nobody online, so this batch tests only the token handling.
		write("online");
		AppConfig.accessToken = "A-stale";
		batch();
		// Waits for the third call because the retried batch follows token.do asynchronously.
		MicroEmuTestSupport.waitFor("batch sent again", 10000, () -> api.calls.size() >= 3);
		assertEquals(Arrays.asList("batch.execute", "token.do", "batch.execute"), new ArrayList<String>(api.calls));
		assertTrue("new token from token.do", AppConfig.accessToken.startsWith("S"));
		assertEquals("R-javasoc-1", AppConfig.refreshToken);
	}

	@Test
	public void invalidTokenClearsTheSession() throws Exception {
		write("online");
		// With a revoked refresh token, token.do fails and the batch is not sent again (two calls
		// only).
		AppConfig.refreshToken = "R-revoked";
		AppConfig.accessToken = "A-stale";
		AppConfig.setUserId("500");
		batch();
		assertEquals(Arrays.asList("batch.execute", "token.do"), new ArrayList<String>(api.calls));
		assertEquals("", AppConfig.refreshToken);
		assertEquals("", AppConfig.accessToken);
		assertEquals("", AppConfig.getUserId());
		assertFalse("not ready any more", AppSettings.apiReady);
		assertFalse(ApiRequest.isReady());
		final String message = AppSettings.localizedString(223);
		MicroEmuTestSupport.waitFor("message 223 shown", 5000, () -> AdChecksTest.dialogText().contains(message));
	}

	/**
	 * Counts exact matches, used to check that a friend already online gets no second banner.
	 */
	private static int count(List<String> list, String s) {
		int n = 0;
		for (String x : list) {
			n += x.equals(s) ? 1 : 0;
		}
		return n;
	}
}
