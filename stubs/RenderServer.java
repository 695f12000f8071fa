// Stand-in for the page-rendering server (AppSettings.serverUrls: socket://server.example:1080, http://server.example:80/).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the rendering server: answers the client's requests (wire format below) on a
 * socket port and an http port with pages of the sample site in stubs/site/ (one NAME.txt per page
 * http://m.site.example/NAME, index.txt for "/"), laid out for the width and font metrics the request carries, as the
 * page document the client's Page reads. It signs each new session modulus with the key of stubs/render-key.txt
 * (line 1 = modulus = the client's -Dkey, line 2 = private exponent; e = 3).
 *
 * Site lines: "title T", "text T" (paragraph; {name} = a posted/query value, {width} = layout width; smiley codes
 * become smileys), "bold T", "link URL T", "image W H #RRGGBB [URL]", "form ACTION get|post", "field KIND NAME LABEL"
 * (KIND text|password|area|submit|hidden; a submit's LABEL is its caption), "end" (form), "wide PX" (lay out at least
 * PX wide), "rule", "rich" (its text fields take formatted text), "type N" (page type, -1 = the address page), "address A"
 * (the page's address, e.g. the folder of a files page), "if NAME=VALUE LINE" (LINE only when the request carries
 * NAME=VALUE). URLs starting with '/' are under http://m.site.example. An internal URL "o:"+char is answered from
 * o<code>.txt when the site has it (o60.txt for page 60), else from done.txt.
 *
 * Wire format (BrowserSession's server connection; big-endian, bytes16 = u16 length + bytes, UTF = writeUTF; a socket
 * carries one request/answer after another, http POSTs the same bytes and gets the answer as the body):
 *   request: int length, u8 1, 8 sessionId, bytes16 serverToken, bytes16 encryptedKey, int keyUseCount,
 *            UTF identityString(1), bytes16 fontMetrics (32-byte digest, + width tables when asked by code 2),
 *            u8 n + n request fields ('N' | 'S' UTF | 'I' int | 'B' bytes16): [0] url, [1] form data, [2] referrer,
 *            [3] layout width, [4] body font, [5] image quality, [6] flags, [7] token, [8] cache tag.
 *   answer:  u8 1, u8 code (0 page, 1 error, 2 send the width tables), bytes16 new serverToken, UTF new identity,
 *            u8 key block? (long expiry, u16 words + session modulus, u16 words + signature), int timeout s,
 *            UTF error text, int page length, page document ('J' 'S' 'P' '1', u24 length, records: Page reads it).
 */
public final class RenderServer {
	static final String SITE = "http://m.site.example";
	static final String[] SMILEYS = (":-) :-( ;-) :-D :-@ ^o) :-S *-) :-| 8oI :'( :-P :-$ :-O |-) (ch) (lo) (sr) |-( (H) (hu)"
			+ " (tr) (md) (fr) (dt) (sc) (Y) (N) (v) (L) (U) (K) (F) (*) (^) (G) (B) (D) (CC) (pi) (pl) (ic) ($) (so) (te)"
			+ " (nt) (E) (Z) (X) (S)").split(" ");
	static final int SMILEY = 19;

	/** Signs session moduli with a wrong digest while set (tests of the client's check). */
	public volatile boolean badSignature;
	/** Requests answered, and the fields of the last one. */
	public volatile int requests;
	public volatile Object[] lastFields;
	private final File site;
	private final BigInteger signModulus;
	private final BigInteger signExponent;
	private final BigInteger sessionModulus;
	private final BigInteger sessionExponent;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Metrics> metrics = new java.util.concurrent.ConcurrentHashMap<>();
	private ServerSocket socketServer;
	private HttpServer httpServer;

	private RenderServer(File site, File keyFile) throws Exception {
		this.site = site;
		List<String> key = Files.readAllLines(keyFile.toPath());
		signModulus = new BigInteger(key.get(0).trim(), 16);
		signExponent = new BigInteger(key.get(1).trim(), 16);
		// Session key pair, e = 3: primes p with p mod 3 = 2, modulus of exactly 1024 bits.
		BigInteger three = BigInteger.valueOf(3), n, p, q;
		do {
			p = prime(three);
			q = prime(three);
			n = p.multiply(q);
		} while (n.bitLength() != 1024);
		sessionModulus = n;
		sessionExponent = three.modInverse(p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE)));
	}

	private BigInteger prime(BigInteger three) {
		BigInteger p;
		do {
			p = BigInteger.probablePrime(512, random);
		} while (p.mod(three).intValue() != 2);
		return p;
	}

	/** Starts on the given ports (0 = any free port, -1 = not at all). */
	public static RenderServer start(int socketPort, int httpPort) throws Exception {
		RenderServer server = new RenderServer(new File(System.getProperty("stub.site", "stubs/site")),
				new File(System.getProperty("stub.renderkey", "stubs/render-key.txt")));
		if (socketPort >= 0) {
			server.socketServer = new ServerSocket(socketPort);
			Thread accept = new Thread(server::acceptLoop, "render-socket");
			accept.setDaemon(true);
			accept.start();
		}
		if (httpPort >= 0) {
			server.httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
			server.httpServer.createContext("/", server::http);
			server.httpServer.start();
		}
		return server;
	}

	/** The modulus the client must get as -Dkey. */
	public static String keyHex() throws IOException {
		return Files.readAllLines(new File(System.getProperty("stub.renderkey", "stubs/render-key.txt")).toPath()).get(0).trim();
	}

	public int socketPort() {
		return socketServer.getLocalPort();
	}

	public int httpPort() {
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		try {
			if (socketServer != null) {
				socketServer.close();
			}
		} catch (IOException e) {
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	public static void main(String[] args) throws Exception {
		RenderServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 1080, args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("RenderServer: socket " + server.socketPort() + ", http " + server.httpPort());
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (true) {
			final Socket socket;
			try {
				socket = socketServer.accept();
			} catch (IOException e) {
				return;
			}
			Thread connection = new Thread(() -> {
				try (Socket s = socket) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						out.write(answer(body));
						out.flush();
					}
				} catch (EOFException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}
			}, "render-connection");
			connection.setDaemon(true);
			connection.start();
		}
	}

	private void http(HttpExchange exchange) throws IOException {
		try {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			byte[] body = new byte[in.readInt()];
			in.readFully(body);
			byte[] answer = answer(body);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(400, -1);
		}
		exchange.close();
	}

	// ---- one request -> one answer ----

	byte[] answer(byte[] body) throws Exception {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
		if (in.readUnsignedByte() != 1) {
			throw new IOException("version");
		}
		in.readFully(new byte[8]);
		byte[] token = bytes(in);
		byte[] key = bytes(in);
		in.readInt();
		String identity = in.readUTF();
		byte[] metricsBytes = bytes(in);
		String fontDigest = new BigInteger(1, Arrays.copyOf(metricsBytes, 32)).toString(16);
		if (metricsBytes.length > 32) {
			metrics.put(fontDigest, new Metrics(metricsBytes));
		}
		Metrics fonts = metrics.get(fontDigest);
		Object[] fields = new Object[in.readUnsignedByte()];
		for (int n = 0; n < fields.length; n++) {
			int tag = in.readUnsignedByte();
			fields[n] = tag == 'S' ? in.readUTF() : tag == 'I' ? (Object) in.readInt() : tag == 'B' ? bytes(in) : null;
		}
		lastFields = fields;
		requests++;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.write(1);
		byte[] page = null;
		String error = "";
		if (fonts != null) {
			try {
				page = render(fields, fonts);
			} catch (IOException e) {
				error = e.getMessage();
			}
		}
		// Code 2 asks for the width tables of font metrics known only by their digest.
		out.write(fonts == null ? 2 : page == null ? 1 : 0);
		if (token.length == 0) {
			token = new byte[16];
			random.nextBytes(token);
			writeBytes(out, token);
		} else {
			writeBytes(out, new byte[0]);
		}
		out.writeUTF(identity.length() >= 64 ? "" : new BigInteger(256, random).setBit(255).toString(16));
		if (keyAccepted(key)) {
			out.write(0);
		} else {
			out.write(1);
			long expiry = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
			byte[] modulus = fixed(sessionModulus, 128);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(new byte[] {(byte) (expiry >> 56), (byte) (expiry >> 48), (byte) (expiry >> 40), (byte) (expiry >> 32),
					(byte) (expiry >> 24), (byte) (expiry >> 16), (byte) (expiry >> 8), (byte) expiry});
			byte[] digest = sha.digest(modulus);
			if (badSignature) {
				digest[0] ^= 1;
			}
			byte[] block = new byte[160];
			Arrays.fill(block, 2, 127, (byte) 0xFF);
			block[1] = 1;
			System.arraycopy(digest, 0, block, 128, 32);
			byte[] signature = fixed(new BigInteger(1, block).modPow(signExponent, signModulus), 160);
			out.writeLong(expiry);
			out.writeShort(modulus.length / 4);
			out.write(modulus);
			out.writeShort(signature.length / 4);
			out.write(signature);
		}
		out.writeInt(30);
		out.writeUTF(error);
		out.writeInt(page == null ? 0 : page.length);
		if (page != null) {
			out.write(page);
		}
		return buffer.toByteArray();
	}

	/** A key block decrypts with the session key to 00 02, nonzero padding, 00 and 32 key bytes. */
	private boolean keyAccepted(byte[] key) {
		if (key.length == 0) {
			return false;
		}
		byte[] block = fixed(new BigInteger(1, key).modPow(sessionExponent, sessionModulus), 128);
		if (block[0] != 0 || block[1] != 2 || block[block.length - 33] != 0) {
			return false;
		}
		for (int n = 2; n < block.length - 33; n++) {
			if (block[n] == 0) {
				return false;
			}
		}
		return true;
	}

	private static byte[] fixed(BigInteger value, int length) {
		byte[] raw = value.toByteArray();
		byte[] out = new byte[length];
		int copy = Math.min(raw.length, length);
		System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
		return out;
	}

	private static byte[] bytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeShort(data.length);
		out.write(data);
	}

	// ---- font metrics of the request: per font ascent, descent and the widths of chars 1..65535 ----

	static final class Metrics {
		final int[][] widths = new int[8][];
		final int[] heights = new int[8];
		private byte[] data;
		private int bit;

		Metrics(byte[] data) {
			this.data = data;
			bit = 32 * 8;
			while (bit / 8 + 3 <= data.length) {
				int font = data[bit / 8] & 255;
				heights[font] = (data[bit / 8 + 1] & 255) + (data[bit / 8 + 2] & 255);
				bit += 24;
				widths[font] = decode();
				bit = (bit + 7) & ~7;
			}
		}

		private int bits(int count) {
			int value = 0;
			for (int n = 0; n < count; n++, bit++) {
				value = value << 1 | (data[bit >> 3] >> (7 - (bit & 7))) & 1;
			}
			return value;
		}

		/** Reads the delta stream AppSettings.encodeGlyphWidths writes. */
		private int[] decode() {
			int[] widths = new int[65536];
			int size = 4, width = 0, delta = 0, ch = 1;
			while (true) {
				int value = bits(size);
				if (value == 1 << size - 1) {
					int command = bits(size * 2);
					if (command == 3) {
						return widths;
					}
					if (command == 1) {
						size++;
						continue;
					}
					for (int count = command == 2 ? bits(16) : command; count > 0 && ch < 65536; count--) {
						widths[ch++] = width += delta;
					}
					continue;
				}
				delta = value >= 1 << size - 1 ? value - (1 << size) : value;
				if (ch < 65536) {
					widths[ch++] = width += delta;
				}
			}
		}

		int height(int font) {
			return heights[font] > 0 ? heights[font] : 16;
		}

		int width(int font, String text) {
			int total = 0;
			for (int n = 0; n < text.length(); n++) {
				total += widths[font] != null ? widths[font][text.charAt(n)] : 7;
			}
			return total;
		}
	}

	// ---- the sample site laid out as a page document ----

	private byte[] render(Object[] fields, Metrics metrics) throws IOException {
		String url = fields[0] instanceof String && ((String) fields[0]).length() > 0 ? (String) fields[0] : SITE + "/";
		Map<String, String> values = new HashMap<>();
		String path = url.startsWith(SITE) ? url.substring(SITE.length()) : url;
		int query = path.indexOf('?');
		if (query >= 0) {
			parse(path.substring(query + 1), values);
			path = path.substring(0, query);
		}
		if (fields.length > 1 && fields[1] instanceof String) {
			parse((String) fields[1], values);
		}
		int requested = fields.length > 3 && fields[3] instanceof Integer && (Integer) fields[3] > 0 ? (Integer) fields[3] : 240;
		int font = fields.length > 4 && fields[4] instanceof Integer ? (Integer) fields[4] & ~1 : 2;
		File file = new File(site, path.startsWith("o:") ? "o" + (path.length() > 2 ? (int) path.charAt(2) : "") + ".txt"
				: path.equals("/") || path.isEmpty() ? "index.txt" : path.substring(1).replace('/', '_') + ".txt");
		if (path.startsWith("o:") && !file.isFile()) {
			file = new File(site, "done.txt");
		}
		if (!file.isFile()) {
			throw new IOException("Page not found: " + url);
		}
		values.put("width", String.valueOf(requested));
		Layout layout = new Layout(metrics, font, requested);
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			layout.line(line.trim(), values);
		}
		return layout.document(url, requested);
	}

	private static void parse(String data, Map<String, String> values) {
		for (String pair : data.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(unescape(pair.substring(0, eq)), unescape(pair.substring(eq + 1)));
			}
		}
	}

	private static String unescape(String text) {
		StringBuilder out = new StringBuilder();
		for (int n = 0; n < text.length(); n++) {
			char ch = text.charAt(n);
			if (ch == '%' && n + 2 < text.length()) {
				try {
					out.append((char) Integer.parseInt(text.substring(n + 1, n + 3), 16));
					n += 2;
					continue;
				} catch (RuntimeException e) {
				}
			}
			out.append(ch);
		}
		return out.toString();
	}

	private static String absolute(String url) {
		return url.startsWith("/") ? SITE + url : url;
	}

	private static final class Layout {
		final Metrics metrics;
		final int font;
		int width;
		int y = 4;
		int right;
		String title = "";
		String url;
		String address = "";
		int type;
		boolean rich;
		final ByteArrayOutputStream records = new ByteArrayOutputStream();
		int links;
		int forms = -1;

		Layout(Metrics metrics, int font, int width) {
			this.metrics = metrics;
			this.font = font;
			this.width = width;
		}

		void line(String line, Map<String, String> values) throws IOException {
			if (line.isEmpty() || line.startsWith("#")) {
				return;
			}
			if (line.startsWith("if ")) {
				String[] test = line.split(" ", 3);
				int eq = test[1].indexOf('=');
				if (test.length == 3 && eq > 0 && test[1].substring(eq + 1).equals(values.get(test[1].substring(0, eq)))) {
					line(test[2], values);
				}
				return;
			}
			int space = line.indexOf(' ');
			String word = space < 0 ? line : line.substring(0, space);
			String rest = space < 0 ? "" : line.substring(space + 1);
			for (Map.Entry<String, String> value : values.entrySet()) {
				rest = rest.replace("{" + value.getKey() + "}", value.getValue());
			}
			rest = rest.replaceAll("\\{[a-z]+\\}", "");
			String[] parts = rest.split(" ");
			switch (word) {
			case "title":
				title = rest;
				break;
			case "url": // the final URL of the page (record 'U'), e.g. the one that hands the API session over
				url = absolute(rest);
				break;
			case "type": // record 'U' page type
				type = Integer.parseInt(rest);
				break;
			case "address": // record 'U' address
				address = rest;
				break;
			case "wide":
				width = Math.max(width, Integer.parseInt(rest));
				break;
			case "rich": // its text fields take formatted text (record 'U' flags bit 1)
				rich = true;
				break;
			case "text":
				paragraph(rest, font, 0x000000, -1);
				break;
			case "bold":
				paragraph(rest, font | 1, 0x000000, -1);
				break;
			case "link": {
				int top = y;
				paragraph(rest.substring(parts[0].length()).trim(), font, 0x0000CC, links);
				link(4, top, width - 8, y - top - 2, absolute(parts[0]));
				break;
			}
			case "rule":
				record('B', rec -> {
					rec.writeShort(4);
					int24(rec, y + 2);
					rec.writeShort(width - 8);
					rec.writeShort(1);
					int24(rec, 0x999999);
				});
				y += 6;
				break;
			case "image": {
				int w = Integer.parseInt(parts[0]), h = Integer.parseInt(parts[1]);
				int link = parts.length > 3 ? link(4, y, w, h, absolute(parts[3])) : 0xFFFF;
				byte[] png = png(w, h, Integer.parseInt(parts[2].substring(1), 16));
				record('G', rec -> {
					rec.writeShort(4);
					int24(rec, y);
					rec.writeShort(w);
					rec.writeShort(h);
					rec.writeShort(link);
					rec.write(png);
				});
				right = Math.max(right, 4 + w);
				y += h + 4;
				break;
			}
			case "form":
				forms++;
				record('A', rec -> {
					rec.writeUTF(absolute(parts[0]));
					rec.write(parts.length > 1 && parts[1].equals("post") ? 1 : 0);
				});
				break;
			case "field":
				field(parts[0], parts[1], rest.substring(parts[0].length() + parts[1].length() + 1).trim(), values);
				break;
			case "end":
				break;
			default:
				throw new IOException("bad site line: " + line);
			}
		}

		void field(String kind, String name, String label, Map<String, String> values) throws IOException {
			int type = Arrays.asList("", "text", "password", "area", "submit", "hidden").indexOf(kind);
			int h = metrics.height(font) + 6;
			int x = 4, w = Math.min(width - 8, 200), top = y;
			String value = "";
			if (type == 4) {
				value = label;
				w = metrics.width(font | 1, label) + 16;
			} else if (type == 5) {
				value = values.containsKey(name) ? values.get(name) : "";
				x = w = h = top = 0;
			} else {
				paragraph(label, font, 0x000000, -1);
				top = y;
				if (type == 3) {
					h = metrics.height(font) * 3 + 6;
				}
			}
			final int fx = x, fy = top, fw = w, fh = h, form = forms;
			final String fv = value;
			record('F', rec -> {
				rec.writeShort(fx);
				int24(rec, fy);
				rec.writeShort(fw);
				rec.writeShort(fh);
				rec.write(type);
				rec.writeShort(form < 0 ? 0xFFFF : form);
				rec.writeUTF(name);
				rec.writeUTF(fv);
				rec.writeUTF(label);
			});
			if (type != 5) {
				right = Math.max(right, x + w);
				y += h + 4;
			}
		}

		int link(int x, int top, int w, int h, String url) throws IOException {
			record('L', rec -> {
				rec.writeShort(x);
				int24(rec, top);
				rec.writeShort(w);
				rec.writeShort(h);
				rec.writeUTF(url);
			});
			return links++;
		}

		/** Wraps words (and smileys) to the layout width, one text run per line piece. */
		void paragraph(String text, int font, int rgb, int link) throws IOException {
			int lineHeight = metrics.height(font);
			int x = 4;
			StringBuilder run = new StringBuilder();
			int runX = 4;
			List<Object[]> line = new ArrayList<>();
			boolean smiley = false;
			for (String word : text.split(" ")) {
				if (word.isEmpty()) {
					continue;
				}
				boolean isSmiley = Arrays.asList(SMILEYS).contains(word);
				int w = isSmiley ? SMILEY : metrics.width(font, word);
				int gap = x > 4 ? metrics.width(font, " ") : 0;
				if (x > 4 && x + gap + w > width - 4) {
					if (run.length() > 0) {
						line.add(new Object[] {runX, run.toString()});
					}
					flush(line, font, rgb, link, smiley ? Math.max(lineHeight, SMILEY) : lineHeight);
					run.setLength(0);
					x = 4;
					gap = 0;
					smiley = false;
				}
				if (isSmiley) {
					if (run.length() > 0) {
						line.add(new Object[] {runX, run.toString()});
						run.setLength(0);
					}
					line.add(new Object[] {x + gap, null, word});
					smiley = true;
					x += gap + w;
					runX = x;
				} else {
					if (run.length() == 0) {
						runX = x + gap;
					} else {
						run.append(' ');
					}
					run.append(word);
					x += gap + w;
				}
				right = Math.max(right, x);
			}
			if (run.length() > 0) {
				line.add(new Object[] {runX, run.toString()});
			}
			flush(line, font, rgb, link, smiley ? Math.max(lineHeight, SMILEY) : lineHeight);
			y += 2;
		}

		private void flush(List<Object[]> line, int font, int rgb, int link, int height) throws IOException {
			for (Object[] piece : line) {
				int x = (Integer) piece[0];
				if (piece[1] == null) {
					record('M', rec -> {
						rec.writeShort(x);
						int24(rec, y);
						rec.writeShort(link < 0 ? 0xFFFF : link);
						rec.writeUTF((String) piece[2]);
					});
				} else {
					record('X', rec -> {
						rec.writeShort(x);
						int24(rec, y);
						rec.write(font);
						int24(rec, rgb);
						rec.writeShort(link < 0 ? 0xFFFF : link);
						rec.writeUTF((String) piece[1]);
					});
				}
			}
			line.clear();
			y += height;
		}

		interface Body {
			void write(DataOutputStream out) throws IOException;
		}

		void record(int tag, Body body) throws IOException {
			records.write(recordBytes(tag, body));
		}

		static byte[] recordBytes(int tag, Body body) throws IOException {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			body.write(new DataOutputStream(payload));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tag);
			int24(new DataOutputStream(out), payload.size());
			payload.writeTo(out);
			return out.toByteArray();
		}

		byte[] document(String url, int requested) throws IOException {
			int pageWidth = Math.max(width, right + 4);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			String shown = this.url != null ? this.url : url;
			body.write(recordBytes('U', rec -> {
				rec.writeUTF(shown);
				rec.writeUTF(url);
				rec.writeUTF(address);
				rec.write(type);
				rec.write(255);
				rec.write(255);
				rec.write(0);
				rec.write((pageWidth <= requested ? 1 : 0) | (rich ? 2 : 0));
			}));
			body.write(recordBytes('S', rec -> {
				rec.writeShort(pageWidth);
				int24(rec, y + 4);
			}));
			body.write(recordBytes('T', rec -> rec.writeUTF(title)));
			records.writeTo(body);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {'J', 'S', 'P', '1'});
			int24(new DataOutputStream(out), body.size());
			body.writeTo(out);
			return out.toByteArray();
		}
	}

	static void int24(DataOutputStream out, int value) throws IOException {
		out.writeShort(value >> 8);
		out.write(value);
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawLine(0, 0, w - 1, h - 1);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
