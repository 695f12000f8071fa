// Stand-in for the ad service (check_adv at the config's ad URL http://ads.example:8081/adv, plus an ad image).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the ad service: a plain HTTP server at the ad URL of the app's config (http://ads.example:8081/adv,
 * reached through the JVM hosts file). POST /adv with query=check_adv answers one status taken from its data file;
 * GET /ad.png serves a small PNG for ad pages.
 *
 * Data (default stubs/ads.txt, read on every request), one "key value" a line, sent as JSON strings with "inet":"1":
 *   status ok | status.info | modal.info | modal.href | close.at.once | close.after.time | check_adv | adv.to.page
 *   title T, msg M, left_softkey L, url U, close.time S, add_adv_page_count N, adv_view_time S, align A, frame "a b c"
 *   page color C | page text T | page image PATH-OR-URL | page link URL TITLE...   (entries of the ad page, in order)
 * A PATH (starting with '/') is made absolute with the Host the request came to.
 */
public final class AdServerStub {
	/** The parameters of every check_adv request received, in order. */
	public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Number of image downloads served. */
	public volatile int imageGets;
	private final File dataFile;
	private final HttpServer server;

	private AdServerStub(int port, File dataFile) throws Exception {
		this.dataFile = dataFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public static AdServerStub start(int port, File dataFile) throws Exception {
		return new AdServerStub(port, dataFile);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8081, new File(args.length > 1 ? args[1] : "stubs/ads.txt"));
		System.out.println("ad server stand-in on port " + (args.length > 0 ? args[0] : "8081"));
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] out;
			String type = "application/json; charset=utf-8";
			if (path.equals("/ad.png")) {
				imageGets++;
				out = image();
				type = "image/png";
			} else if (path.equals("/adv") && "POST".equals(ex.getRequestMethod())) {
				Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (!"check_adv".equals(params.get("query"))) {
					ex.sendResponseHeaders(400, -1);
					ex.close();
					return;
				}
				requests.add(params);
				out = reply("http://" + ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	/** Splits on '&' and the first '=', decoding only %XX (the app escapes only %, =, & and NUL). */
	static Map<String, String> parse(String body) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String v = pair.substring(eq + 1);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < v.length(); i++) {
					if (v.charAt(i) == '%' && i + 2 < v.length()) {
						sb.append((char) Integer.parseInt(v.substring(i + 1, i + 3), 16));
						i += 2;
					} else {
						sb.append(v.charAt(i));
					}
				}
				map.put(pair.substring(0, eq), sb.toString());
			}
		}
		return map;
	}

	private String reply(String base) throws Exception {
		StringBuilder sb = new StringBuilder("{\"inet\":\"1\"");
		StringBuilder page = new StringBuilder();
		for (String line : new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).split("\n")) {
			String[] p = line.trim().split("\\s+", 2);
			if (p[0].length() == 0 || p[0].startsWith("#")) {
				continue;
			}
			String value = p.length > 1 ? p[1] : "";
			if (!p[0].equals("page")) {
				sb.append(",\"").append(p[0]).append("\":").append(SiteApiStub.quote(value));
				continue;
			}
			String[] item = value.split("\\s+", 2);
			String arg = item.length > 1 ? item[1] : "";
			page.append(page.length() > 0 ? "," : "").append('{');
			if (item[0].equals("link")) {
				String[] link = arg.split("\\s+", 2);
				page.append("\"link\":{\"url\":").append(SiteApiStub.quote(link[0])).append(",\"title\":")
						.append(SiteApiStub.quote(link.length > 1 ? link[1] : "")).append('}');
			} else {
				page.append('"').append(item[0]).append("\":")
						.append(SiteApiStub.quote(item[0].equals("image") && arg.startsWith("/") ? base + arg : arg));
			}
			page.append('}');
		}
		if (page.length() > 0) {
			sb.append(",\"page\":[").append(page).append(']');
		}
		return sb.append('}').toString();
	}

	private static byte[] image() throws Exception {
		BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2060c0));
		g.fillRect(0, 0, 60, 20);
		g.setColor(Color.WHITE);
		g.fillRect(5, 5, 50, 10);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}
