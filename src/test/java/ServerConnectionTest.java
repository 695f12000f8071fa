/*
 * Calls AppSettings.sendRequest directly, without the UI, against an in-process RenderServer, and
 * checks the pages, the server rotation and the session keys. startServer sets the key property
 * before AppSettings is used, installs resources and fills the six-entry font table. servers()
 * runs before each test: it points the list at the socket server first and the HTTP server second,
 * and resets the rotation state. send builds request fields holding a url and a width. read drains
 * the answer in 100-byte chunks, closes and releases it, and decodes it as UTF-8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import javax.microedition.lcdui.Font;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The request behind every page: AppSettings.sendRequest to the rendering-server stand-in, server rotation, session keys. */
public class ServerConnectionTest {
	private static RenderServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// As the run passes -Dkey: the stand-in's signing modulus, read when AppSettings loads.
		System.setProperty("key", RenderServer.keyHex());
		MicroEmuTestSupport.init();
		AppSettings.installResources();
		// Even indexes are plain and odd indexes bold; 0 and 1 are small, 2 and 3 medium, 4 and 5
		// large, e.g. index 3 is bold medium.
		AppSettings.fonts = new Font[6];
		for (int n = 0; n < 6; n++) {
			AppSettings.fonts[n] = Font.getFont(Font.FACE_PROPORTIONAL, (n & 1) == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD,
					n < 2 ? Font.SIZE_SMALL : n < 4 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		}
		server = RenderServer.start(0, 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void servers() {
		useServers(server.socketPort());
		// One test turns bad signatures on, so each test starts with them off.
		server.badSignature = false;
	}

	private static void useServers(int socketPort) {
		// Index 0 is the socket server, the only one any test replaces, and index 1 the HTTP
		// server that answers when it fails.
		AppSettings.serverUrls = new String[] {"socket://server.example:" + socketPort, "http://server.example:" + server.httpPort() + "/"};
		AppSettings.serverIndex = 0;
		AppSettings.serverAttemptIndex = -1;
		AppSettings.switchServer = false;
		// An idle time past 10 minutes makes sendRequest drop the socket kept from the last test.
		AppSettings.lastConnectionTime = 0;
	}

	private static HttpInputStream send(String url, int width) throws IOException {
		Object[] fields = AppSettings.newRequestFields();
		fields[0] = url;
		// Field 0 holds the url and field 3 the layout width as an Integer; the other fields keep
		// the defaults from newRequestFields.
		fields[3] = new Integer(width);
		return AppSettings.sendRequest(fields, new int[1]);
	}

	private static String read(HttpInputStream in) throws IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[100];
		for (int n; (n = in.read(buffer, 0, buffer.length)) >= 0;) {
			page.write(buffer, 0, n);
		}
		in.close();
		// The connection is released after closing, so the next request can reuse a fully read
		// socket.
		in.releaseConnection();
		return new String(page.toByteArray(), "UTF-8");
	}

	@Test
	public void pageThroughSendRequestLaidOutForTheWidthWithSessionKeys() throws Exception {
		// Clearing the keys first makes this request go through the modulus check and key setup.
		AppSettings.clearSessionKeys();
		HttpInputStream in = send("http://m.site.example/links", 240);
		String page = read(in);
		assertTrue(page.startsWith("JSP1"));
		assertTrue(page.contains("Friends") && page.contains("Laid out for 240 px."));
		assertTrue("read whole, so the socket is kept", in.isComplete());
		assertEquals(0, AppSettings.serverIndex);
		// The signed session modulus was checked and a session key built for it.
		int[] modulus = AppSettings.sessionModulus;
		assertNotNull(modulus);
		assertNull(AppSettings.signedKeyData);
		assertNotNull(AppSettings.encryptedKey);
		assertEquals(64, AppSettings.identityString(1).length());

		// The second request at another width counts exactly one more request and keeps the same
		// modulus object.
		int before = server.requests;
		assertTrue(read(send("http://m.site.example/links", 320)).contains("Laid out for 320 px."));
		assertEquals(before + 1, server.requests);
		assertSame("the server decrypted the key, so it sent no new modulus", modulus, AppSettings.sessionModulus);
	}

	@Test
	public void firstServerDownMovesToTheNext() throws Exception {
		int closedPort;
		// The port is closed again when the try ends, so nothing listens on it.
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		useServers(closedPort);
		String page = null;
		// Up to four tries: a failed read must set switchServer, and a later send goes to the next
		// server until a page is read.
		for (int attempt = 0; page == null && attempt < 4; attempt++) {
			HttpInputStream in = send("http://m.site.example/", 240);
			assertNotNull("the server list did not run out", in);
			try {
				page = read(in);
			} catch (IOException e) {
				assertTrue("a failed connection switches servers", AppSettings.switchServer);
			}
		}
		assertTrue(page.contains("Log in"));
		assertEquals(1, AppSettings.serverIndex);
		assertFalse("the answering server stays", AppSettings.switchServer);
	}

	@Test
	public void silentServerTimesOutAndIsSwitched() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			useServers(silent.getLocalPort());
			HttpInputStream in = send("http://m.site.example/", 240);
			long start = System.currentTimeMillis();
			try {
				read(in);
				fail();
			} catch (IOException expected) {
			}
			// The read must fail no sooner than 9 s, with the Timeout message and flags 2.
			assertTrue(System.currentTimeMillis() - start >= 9000);
			assertEquals("Timeout", in.getErrorMessage());
			assertEquals("no answer header within 10 s", 2, in.getFlags());
			assertTrue(AppSettings.switchServer);
		}
	}

	@Test
	public void badSignatureDropsTheSessionKeys() throws Exception {
		AppSettings.clearSessionKeys();
		server.badSignature = true;
		// The page still arrives, but both the session modulus and the encrypted key are cleared.
		assertTrue(read(send("http://m.site.example/", 240)).contains("Log in"));
		assertNull(AppSettings.sessionModulus);
		assertNull(AppSettings.encryptedKey);
	}

	@Test
	public void serverErrorFailsTheReadButKeepsTheServer() throws Exception {
		HttpInputStream in = send("http://m.site.example/nope", 240);
		try {
			read(in);
			fail();
		} catch (IOException expected) {
		}
		// A server error fails the read with the server's message but does not set switchServer,
		// so the next request stays on this server.
		assertEquals("Page not found: http://m.site.example/nope", in.getErrorMessage());
		assertFalse(AppSettings.switchServer);
	}
}
