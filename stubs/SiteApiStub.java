// Stand-in for the social site's REST API (fb.do, oauth/token.do over https at the host ApiRequest.java names).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the social site's REST API (the https host named in ApiRequest.java, port 443, reached through
 * the JVM hosts file): POST /fb.do (batch.execute with events.get and friends.getOnline, users.getInfo) and
 * POST /oauth/token.do (grant_type=refresh_token). It checks application_key and the signature as SignedRequest
 * makes it, and answers PARAM_SESSION_EXPIRED when the access token is not the current one, invalid_token when
 * the refresh token is not the current one.
 *
 * Data (default stubs/site-api.txt, re-read whenever the file changes), one entry a line:
 *   client_id ID | application_key KEY | secret SECRET    the app's API keys
 *   refresh_token T | access_token T                       the current tokens (token.do hands out new access tokens)
 *   me UID                                                 the logged-in user (uid of the events)
 *   user UID NAME...                                       a user with a name
 *   online UID,UID...                                      who is online now
 *   event TYPE NUMBER LASTID [MESSAGE...]                  one events.get entry
 *   error TEXT...                                          every fb.do call answers {"error":TEXT}
 * Key store: -Dstub.keystore (default: stub-keystore.p12 next to javax.net.ssl.trustStore, else target/), "changeit".
 */
public final class SiteApiStub {
	/** Every call handled, as "method" or "token.do", in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Serves each HTTPS request by first re-reading the data file, then decoding the form body and
	 * sending it to token() for /oauth/token.do or api() for /fb.do; any other path gets a 404
	 * with no body, and every other outcome is JSON with status 200. token(), api() and reload()
	 * are synchronized on the instance, so they share conf, users, events and online without
	 * racing. An access token issued by token() is held only in conf, so it lasts until the data
	 * file's text changes; the next reload rebuilds conf from the file and brings back the file's
	 * access_token. A missing key entry such as secret or access_token makes these lookups fail
	 * with an exception, which handle() answers as error 1 with the exception's text. api() checks
	 * the application key first, then the signature, then an error entry, then the access token,
	 * and stops at the first check that fails.
	 */
	private final File dataFile;
	private final HttpsServer server;
	private String loadedText;
	private Map<String, String> conf = new LinkedHashMap<String, String>();
	private Map<String, String> users = new LinkedHashMap<String, String>();
	private List<String[]> events = new ArrayList<String[]>();
	private String online = "";
	private int issued;

	private SiteApiStub(int port, File dataFile) throws Exception {
		this.dataFile = dataFile;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public static SiteApiStub start(int port, File dataFile) throws Exception {
		return new SiteApiStub(port, dataFile);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 443, new File(args.length > 1 ? args[1] : "stubs/site-api.txt"));
		System.out.println("site API stand-in on port " + (args.length > 0 ? args[0] : "443"));
	}

	private static SSLContext sslContext() throws Exception {
		String store = System.getProperty("stub.keystore");
		if (store == null) {
			String trust = System.getProperty("javax.net.ssl.trustStore");
			store = trust != null ? new File(new File(trust).getParentFile(), "stub-keystore.p12").getPath() : "target/stub-keystore.p12";
		}
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private synchronized void reload() throws Exception {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		if (text.equals(loadedText)) {
			return;
		}
		loadedText = text;
		conf = new LinkedHashMap<String, String>();
		users = new LinkedHashMap<String, String>();
		events = new ArrayList<String[]>();
		online = "";
		for (String line : text.split("\n")) {
			String[] p = line.trim().split("\\s+", 2);
			if (p[0].length() == 0 || p[0].startsWith("#") || p.length < 2) {
				continue;
			}
			if (p[0].equals("user")) {
				String[] u = p[1].split("\\s+", 2);
				users.put(u[0], u.length > 1 ? u[1] : "");
			} else if (p[0].equals("event")) {
				events.add(p[1].split("\\s+", 4));
			} else if (p[0].equals("online")) {
				online = p[1];
			} else {
				conf.put(p[0], p[1]);
			}
		}
	}

	private void handle(HttpExchange ex) {
		String reply;
		try {
			reload();
			byte[] raw = ex.getRequestBody().readAllBytes();
			Map<String, String> params = parseForm(new String(raw, StandardCharsets.UTF_8));
			String path = ex.getRequestURI().getPath();
			if (!"POST".equals(ex.getRequestMethod())) {
				reply = error(100, "PARAM : POST expected");
			} else if (path.equals("/oauth/token.do")) {
				calls.add("token.do");
				reply = token(params);
			} else if (path.equals("/fb.do")) {
				calls.add(String.valueOf(params.get("method")));
				reply = api(params);
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} catch (Exception e) {
			reply = error(1, "UNKNOWN : " + e);
		}
		try {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	private synchronized String token(Map<String, String> p) {
		if (!"refresh_token".equals(p.get("grant_type")) || !conf.get("client_id").equals(p.get("client_id"))
				|| !conf.get("secret").equals(p.get("client_secret"))) {
			return "{\"error\":\"invalid_client\"}";
		}
		if (!conf.get("refresh_token").equals(p.get("refresh_token"))) {
			return "{\"error\":\"invalid_token\"}";
		}
		String fresh = "S" + System.currentTimeMillis() % 100000 + "x" + (++issued);
		conf.put("access_token", fresh);
		return "{\"access_token\":\"" + fresh + "\",\"token_type\":\"session\",\"refresh_token\":\"" + p.get("refresh_token") + "\"}";
	}

	private synchronized String api(Map<String, String> p) throws Exception {
		if (!conf.get("application_key").equals(p.get("application_key"))) {
			return error(101, "PARAM_API_KEY : Invalid application key");
		}
		if (!signature(p).equals(p.get("sig"))) {
			return error(104, "PARAM_SIGNATURE : Invalid signature");
		}
		if (conf.containsKey("error")) {
			return "{\"error\":\"" + conf.get("error") + "\"}";
		}
		if (!conf.get("access_token").equals(p.get("access_token"))) {
			return error(102, "PARAM_SESSION_EXPIRED : Session expired");
		}
		String method = p.get("method");
		if ("users.getInfo".equals(method)) {
			StringBuilder sb = new StringBuilder("[");
			for (String uid : p.get("uids").split(",")) {
				if (users.containsKey(uid)) {
					sb.append(sb.length() > 1 ? "," : "").append("{\"uid\":\"").append(uid).append("\",\"name\":")
							.append(quote(users.get(uid))).append('}');
				}
			}
			return sb.append(']').toString();
		}
		if ("batch.execute".equals(method)) {
			String methods = String.valueOf(p.get("methods"));
			StringBuilder sb = new StringBuilder("{");
			if (methods.contains("\"events.get\"")) {
				Matcher m = Pattern.compile("\"types\":\"([^\"]*)\"").matcher(methods);
				List<String> types = java.util.Arrays.asList((m.find() ? m.group(1) : "").split(","));
				sb.append("\"events_get_response\":[");
				int n = 0;
				for (String[] e : events) {
					if (types.contains(e[0])) {
						sb.append(n++ > 0 ? "," : "").append("{\"uid\":\"").append(conf.get("me")).append("\",\"type\":\"").append(e[0])
								.append("\",\"number\":").append(e.length > 1 ? e[1] : "0").append(",\"lastId\":\"")
								.append(e.length > 2 ? e[2] : "").append("\",\"message\":").append(quote(e.length > 3 ? e[3] : ""))
								.append('}');
					}
				}
				sb.append(']');
			}
			if (methods.contains("\"friends.getOnline\"")) {
				sb.append(sb.length() > 1 ? "," : "").append("\"friends_getOnline_response\":[");
				int n = 0;
				for (String uid : online.split(",")) {
					if (uid.trim().length() > 0) {
						sb.append(n++ > 0 ? "," : "").append('"').append(uid.trim()).append('"');
					}
				}
				sb.append(']');
			}
			return sb.append('}').toString();
		}
		return error(3, "METHOD : Method does not exist");
	}

	/** md5(sorted key=value pairs without access_token and sig + md5(access_token + secret)). */
	private String signature(Map<String, String> p) throws Exception {
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("sig") && !e.getKey().equals("access_token") && e.getValue().length() > 0) {
				pairs.add(e.getKey() + "=" + e.getValue());
			}
		}
		Collections.sort(pairs, String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder();
		for (String pair : pairs) {
			sb.append(pair);
		}
		String token = p.get("access_token") == null ? "" : p.get("access_token");
		return md5(sb.append(md5(token + conf.get("secret"))).toString());
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String error(int code, String msg) {
		return "{\"error_code\":" + code + ",\"error_msg\":" + quote(msg) + ",\"error_data\":null}";
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
