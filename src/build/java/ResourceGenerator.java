import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Build tool (JDK, not part of the MIDlet): makes the app's bundled resources /r, /v and /media/oki.mp3 from the
 * plain-text data in src/main/data, laid out as AppSettings.seekResourceEntry/readResourceEntry read them.
 * Run: java src/build/java/ResourceGenerator.java DATA_DIR OUTPUT_DIR (Maven does it in generate-resources).
 *
 * Container: big-endian s32 words w[0..N] for slots 0..N (slot = id & 0x3f, N = highest slot + 1); entry i starts at
 * byte 4*i + 8 + w[i] and is w[i+1] + 4 - w[i] bytes long. /r = u16 table size + raw DEFLATE of the table of the
 * ids below 64; /v = the table of the ids from 64 on, as is. Entry 70 = SHA-256 of the /r file.
 */
public class ResourceGenerator {

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		File out = new File(args[1]);
		List<String> config = lines(new File(data, "config.txt"));
		List<String> strings = lines(new File(data, "strings.txt"));
		List<String> palette = lines(new File(data, "palette.txt"));
		String product = config.get(0).substring(config.get(0).indexOf('=') + 1);

		TreeMap<Integer, byte[]> r = new TreeMap<>();
		r.put(2, png(uiSheet()));
		r.put(3, png(placeholder(16, 16)));
		r.put(4, font(false));
		r.put(5, font(true));
		r.put(6, png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)));
		r.put(8, cImage(menuIcon()));
		byte[] table = table(r);
		if (table.length > 0xffff) {
			throw new IllegalStateException("/r table over 64 KB");
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		packed.write(table.length >> 8);
		packed.write(table.length);
		packed.write(deflate(table));
		byte[] rFile = packed.toByteArray();

		TreeMap<Integer, byte[]> v = new TreeMap<>();
		v.put(64, config(config));
		v.put(65, strings(strings));
		v.put(68, png(skin(palette)));
		v.put(69, png(logo(product)));
		v.put(70, MessageDigest.getInstance("SHA-256").digest(rFile));
		Color[] status = {new Color(0x3c9a3c), new Color(0xd08a10), new Color(0x3868b0), new Color(0xc03030),
				new Color(0x8040a0), new Color(0x707070)};
		for (int n = 0; n < 6; n++) {
			v.put(71 + n, png(statusIcon(status[n], true)));
		}
		for (int n = 0; n < 5; n++) {
			v.put(77 + n, png(statusIcon(status[n], false)));
		}
		v.put(83, smileys());
		v.put(84, png(tile(0xe8e8e8, 0xd8d8d8)));
		v.put(85, png(tile(0xf0f0f0, 0xe0e0e0)));
		v.put(86, png(tile(0xd8dce4, 0xc8ccd4)));
		v.put(87, png(arrows(12)));
		v.put(88, png(arrows(24)));
		v.put(89, png(spinner()));
		v.put(67, png(keyboardIcons()));

		out.mkdirs();
		Files.write(new File(out, "r").toPath(), rFile);
		Files.write(new File(out, "v").toPath(), table(v));
		new File(out, "media").mkdirs();
		Files.write(new File(out, "media/oki.mp3").toPath(), silentMp3(10));
	}

	/** Lines of a data file without "# " comments and blank lines (palette lines start with '#' + hex). */
	static List<String> lines(File file) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("# ")) {
				result.add(line);
			}
		}
		return result;
	}

	static byte[] table(TreeMap<Integer, byte[]> entries) throws IOException {
		int slots = (entries.lastKey() & 0x3f) + 2;
		byte[][] data = new byte[slots][];
		for (Integer id : entries.keySet()) {
			data[id & 0x3f] = entries.get(id);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int position = 4 * slots;
		for (int i = 0; i < slots; i++) {
			out.writeInt(position - 4 * i - 8);
			position += data[i] == null ? 0 : data[i].length;
		}
		for (int i = 0; i < slots; i++) {
			if (data[i] != null) {
				out.write(data[i]);
			}
		}
		return bytes.toByteArray();
	}

	static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(9, true);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	static byte[] config(List<String> lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (String line : lines) {
			out.writeUTF(line.substring(line.indexOf('=') + 1));
		}
		return bytes.toByteArray();
	}

	/** Format byte 1, language name, count = strings + 1, two skipped strings, then the strings by id. */
	static byte[] strings(List<String> lines) throws IOException {
		String language = "";
		TreeMap<Integer, String> labels = new TreeMap<>();
		for (String line : lines) {
			int tab = line.indexOf('\t');
			String key = line.substring(0, tab);
			String value = line.substring(tab + 1).replace("\\n", "\n");
			if (key.equals("language")) {
				language = value;
			} else {
				labels.put(Integer.parseInt(key), value);
			}
		}
		int count = labels.lastKey() + 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeUTF(language);
		out.writeShort(count + 1);
		out.writeUTF("");
		out.writeUTF("");
		for (int id = 0; id < count; id++) {
			out.writeUTF(labels.containsKey(id) ? labels.get(id) : "");
		}
		return bytes.toByteArray();
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** 'C' image: marker, width, height, then raw DEFLATE of 4-bit A, R, G, B per pixel (two bytes a pixel). */
	static byte[] cImage(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		byte[] nibbles = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			int argb = image.getRGB(i % w, i / w);
			nibbles[2 * i] = (byte) ((argb >>> 28) << 4 | (argb >> 20 & 15));
			nibbles[2 * i + 1] = (byte) ((argb >> 12 & 15) << 4 | (argb >> 4 & 15));
		}
		byte[] packed = deflate(nibbles);
		byte[] result = new byte[3 + packed.length];
		result[0] = 'C';
		result[1] = (byte) w;
		result[2] = (byte) h;
		System.arraycopy(packed, 0, result, 3, packed.length);
		return result;
	}

	static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	static void triangle(Graphics2D g, int x, int y, int w, int h, int direction) {
		int[] xs;
		int[] ys;
		if (direction == 0) { // up
			xs = new int[] {x, x + w / 2, x + w};
			ys = new int[] {y + h, y, y + h};
		} else if (direction == 1) { // down
			xs = new int[] {x, x + w / 2, x + w};
			ys = new int[] {y, y + h, y};
		} else if (direction == 2) { // left
			xs = new int[] {x + w, x, x + w};
			ys = new int[] {y, y + h / 2, y + h};
		} else { // right
			xs = new int[] {x, x + w, x};
			ys = new int[] {y, y + h / 2, y + h};
		}
		g.fillPolygon(xs, ys, 3);
	}

	/** Id 2: arrows up, down, left, right (11x10 each, y 0..39), then 4x4 dots at y 40 and 44. */
	static BufferedImage uiSheet() {
		BufferedImage image = new BufferedImage(11, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0x404040));
		for (int n = 0; n < 4; n++) {
			triangle(g, 2, 10 * n + 2, 6, 6, n);
		}
		g.setColor(new Color(0x606060));
		g.fillRect(1, 41, 2, 2);
		g.fillRect(5, 41, 2, 2);
		g.fillRect(1, 45, 2, 2);
		g.fillRect(4, 45, 1, 2);
		return image;
	}

	/** A grey frame with a cross: stands for an image not (yet) there. */
	static BufferedImage placeholder(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0xeeeeee));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x999999));
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawLine(0, 0, w - 1, h - 1);
		g.drawLine(0, h - 1, w - 1, 0);
		return image;
	}

	/** Id 8: menu soft key icon, three bars. */
	static BufferedImage menuIcon() {
		BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0x303030));
		for (int n = 0; n < 3; n++) {
			g.fillRect(1, 2 + 3 * n, 10, 2);
		}
		return image;
	}

	/** Id 68: title gradient (x 0..41), tool icon (42, 20x20), tab icon (62, 20x22), large icon (82, 20x22);
	 * row 21 holds the palette from x 0. */
	static BufferedImage skin(List<String> palette) {
		BufferedImage image = new BufferedImage(102, 22, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		for (int y = 0; y < 21; y++) {
			int level = 0xf4 - y * 3;
			g.setColor(new Color(level - 8, level - 4, level));
			g.fillRect(0, y, 42, 1);
		}
		g.setColor(new Color(0x3868b0));
		g.fillOval(45, 3, 14, 14);
		g.setColor(Color.WHITE);
		g.fillRect(49, 9, 6, 2);
		g.setColor(new Color(0x3868b0));
		g.drawRect(64, 4, 15, 13);
		g.drawRect(84, 3, 15, 15);
		g.fillRect(87, 6, 10, 10);
		for (int x = 0; x < palette.size(); x++) {
			image.setRGB(x, 21, 0xff000000 | Integer.parseInt(palette.get(x).trim().substring(1, 7), 16));
		}
		return image;
	}

	/** Id 69: splash logo, the product name in a rounded frame. */
	static BufferedImage logo(String product) {
		BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0x3868b0));
		g.fillRoundRect(0, 0, 120, 48, 16, 16);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(product, (120 - metrics.stringWidth(product)) / 2, (48 + metrics.getAscent() - metrics.getDescent()) / 2);
		return image;
	}

	static BufferedImage statusIcon(Color color, boolean alpha) {
		BufferedImage image = new BufferedImage(12, 12, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(image);
		if (!alpha) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 12, 12);
		}
		g.setColor(color);
		g.fillOval(1, 1, 10, 10);
		return image;
	}

	/** Id 83: 50 large (19x19) then 50 small (15x15) smileys, each a s16 length and PNG bytes; the face colour
	 * differs by index, so every blob is distinct. */
	static byte[] smileys() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int size : new int[] {19, 15}) {
			for (int n = 0; n < 50; n++) {
				BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = graphics(image);
				g.setColor(Color.getHSBColor(n / 50f, 0.7f, 1f));
				g.fillOval(0, 0, size - 1, size - 1);
				g.setColor(Color.BLACK);
				g.drawOval(0, 0, size - 1, size - 1);
				int eye = size / 3;
				g.fillRect(eye, eye, 2, 2);
				g.fillRect(size - eye - 2, eye, 2, 2);
				g.drawArc(size / 4, size / 3, size / 2, size / 3, 200, 140);
				byte[] blob = png(image);
				out.writeShort(blob.length);
				out.write(blob);
			}
		}
		return bytes.toByteArray();
	}

	static BufferedImage tile(int light, int dark) {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				image.setRGB(x, y, y < 4 ? light : dark);
			}
		}
		return image;
	}

	/** Ids 87/88: an up arrow over a down arrow, size x size each. */
	static BufferedImage arrows(int size) {
		BufferedImage image = new BufferedImage(size, 2 * size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(new Color(0x404040));
		int margin = size / 4;
		triangle(g, margin, margin, size - 2 * margin, size - 2 * margin, 0);
		triangle(g, margin, size + margin, size - 2 * margin, size - 2 * margin, 1);
		return image;
	}

	/** Id 67 (editor): the on-screen keyboard's key icons, cut out by VirtualKeyboard at layout (0,5,17,9),
	 * space (17,9,19,5), shift (36,0,9,12), caps lock = shift with a bar (36,0,9,14), backspace (45,6,14,8),
	 * enter (59,6,14,8) and digits (17,0,17,9). */
	static BufferedImage keyboardIcons() {
		BufferedImage image = new BufferedImage(73, 14, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(Color.WHITE);
		g.drawOval(4, 5, 8, 8);
		g.drawLine(8, 5, 8, 13);
		g.drawLine(4, 9, 12, 9);
		g.drawLine(18, 10, 18, 13);
		g.drawLine(18, 13, 34, 13);
		g.drawLine(34, 10, 34, 13);
		triangle(g, 36, 0, 8, 6, 0);
		g.fillRect(39, 6, 3, 5);
		g.fillRect(37, 12, 7, 2);
		triangle(g, 45, 6, 5, 7, 2);
		g.fillRect(50, 8, 8, 4);
		g.fillRect(69, 6, 2, 5);
		g.fillRect(63, 10, 8, 2);
		triangle(g, 59, 8, 4, 5, 2);
		for (int n = 0; n < 3; n++) {
			g.fillRect(19 + 5 * n, 1, 3, 7);
		}
		return image;
	}

	/** Id 89: six 16x16 frames stacked vertically, a dot going round. */
	static BufferedImage spinner() {
		BufferedImage image = new BufferedImage(16, 96, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		for (int n = 0; n < 6; n++) {
			g.setColor(new Color(0xc8c8c8));
			g.setStroke(new BasicStroke(1));
			g.drawOval(2, 16 * n + 2, 11, 11);
			double angle = Math.PI * 2 * n / 6;
			g.setColor(new Color(0x3868b0));
			g.fillOval(6 + (int) Math.round(5 * Math.sin(angle)), 16 * n + 6 - (int) Math.round(5 * Math.cos(angle)), 4, 4);
		}
		return image;
	}

	/** The char drawn in each glyph slot: the inverse of AppSettings.glyphIndex (slots 96..127, the control chars
	 * 128..159, hold the typographic chars it maps there); -1 = the box for unknown chars. */
	static int slotChar(int slot) {
		if (slot < 224) {
			int ch = slot + 32;
			if (ch >= 128 && ch < 160) {
				int[] typographic = {8230, 8364, 8224, 8240, 8222, 8482, 0, 0, 0, 0, 0, 0, 8216, 8217, 8220, 8221, 8226, 8211, 8212};
				int index = slot - 101;
				return index >= 0 && index < typographic.length && typographic[index] != 0 ? typographic[index] : -1;
			}
			return ch == 127 ? -1 : ch;
		}
		if (slot < 288) {
			return slot + 816;
		}
		int[] more = {1025, 1105, 1031, 1111, 1038, 1118, 1169, 1170, 1030, 1110};
		return slot < 298 ? more[slot - 288] : -1;
	}

	/** Ids 4/5: u8 height, u16 glyph count (299: slot 298 is the box for unknown chars), one u8 advance per
	 * glyph, then a PNG strip of all glyphs side by side (white on transparent). */
	static byte[] font(boolean bold) throws IOException {
		Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, 14);
		Graphics2D probe = graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		probe.setFont(font);
		FontMetrics metrics = probe.getFontMetrics();
		int ascent = metrics.getAscent();
		int height = ascent + metrics.getDescent();
		int count = 299;
		int[] widths = new int[count];
		int total = 0;
		for (int slot = 0; slot < count; slot++) {
			int ch = slotChar(slot);
			widths[slot] = ch < 0 ? height / 2 : Math.min(127, metrics.charWidth((char) ch));
			total += widths[slot];
		}
		BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(strip);
		g.setFont(font);
		g.setColor(Color.WHITE);
		int x = 0;
		for (int slot = 0; slot < count; slot++) {
			int ch = slotChar(slot);
			if (ch < 0) {
				g.drawRect(x + 1, 2, widths[slot] - 3, height - 5);
			} else {
				g.drawString(String.valueOf((char) ch), x, ascent);
			}
			x += widths[slot];
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(height);
		bytes.write(count >> 8);
		bytes.write(count);
		for (int width : widths) {
			bytes.write(width);
		}
		bytes.write(png(strip));
		return bytes.toByteArray();
	}

	/** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no CRC: 417-byte frames whose side info and main data
	 * are all zero, which decode to silence. */
	static byte[] silentMp3(int frames) {
		byte[] data = new byte[417 * frames];
		for (int n = 0; n < frames; n++) {
			data[417 * n] = (byte) 0xff;
			data[417 * n + 1] = (byte) 0xfb;
			data[417 * n + 2] = (byte) 0x90;
			data[417 * n + 3] = (byte) 0xc4;
		}
		return data;
	}
}
