import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The bundled /r and /v made from src/main/data, as the start installs, verifies and reads them. */
public class ResourcesTest {

	@BeforeClass
	public static void host() {
		MicroEmuTestSupport.init();
		AppSettings.installResources();
	}

	/** The value of a data-file line "key<sep>value". */
	private static String data(String file, String key, String separator) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8);
		for (String line : lines) {
			if (line.startsWith(key + separator)) {
				return line.substring(key.length() + separator.length());
			}
		}
		throw new AssertionError(key);
	}

	/** A changed byte fails the entry-70 digest: nothing of /r is used and the store is dropped, also when more
	 * /r entries are asked for in the same run; the next start copies /r again and it verifies. */
	@Test
	public void damagedStoreIsRejectedAndReinstalled() throws Exception {
		DataInputStream in = new DataInputStream(AppSettings.getResource("/r"));
		byte[] bundled = new byte[in.available()];
		in.readFully(bundled);
		byte[] changed = bundled.clone();
		changed[bundled.length / 2] ^= 1;
		AppSettings.storeRecord(-1, changed, "r", true);
		java.lang.reflect.Field table = AppSettings.class.getDeclaredField("resourceTable");
		table.setAccessible(true);
		table.set(null, null);
		AppSettings.resourcesVerified = false;

		AppSettings.installResources();
		assertNull(AppSettings.readResourceEntry(8));
		assertNull(AppSettings.readResourceEntry(2));
		assertFalse(AppSettings.resourcesVerified);

		AppSettings.installResources();
		assertNotNull(AppSettings.readResourceEntry(8));
		assertTrue(AppSettings.resourcesVerified);
		byte[] digest = new byte[32];
		BrowserSession hash = new BrowserSession(0);
		hash.update(bundled, 0, bundled.length);
		hash.digest(digest);
		assertArrayEquals(digest, AppSettings.readResourceEntry(70));
	}

	/** Labels (table 65) and the config entry 64 come from the data files. */
	@Test
	public void labelsAndConfigResolve() throws Exception {
		assertEquals(data("strings.txt", "4", "\t"), AppSettings.localizedString(4));
		assertEquals(data("strings.txt", "240", "\t").replace("%s", "12"), AppSettings.formatString(240, "12"));
		assertEquals("?", AppSettings.localizedString(5000));
		AppSettings.loadVersionInfo();
		assertEquals(data("config.txt", "productName", "="), AppSettings.productName);
		assertEquals(data("config.txt", "appKey", "="), AppConfig.appKey);
		assertEquals(data("config.txt", "adServerUrl", "="), AppConfig.adServerUrl);
	}

	/** Image ids resolve from /r (2, UI sheet) and /v (69 logo, 89 spinner of 6 frames). */
	@Test
	public void imagesResolve() {
		Image sheet = AppSettings.loadResourceImage(2);
		assertEquals(11, sheet.getWidth());
		assertEquals(48, sheet.getHeight());
		assertNotNull(AppSettings.loadResourceImage(69));
		assertEquals(0, AppSettings.loadResourceImage(89).getHeight() % 6);
	}

	/** A 'C' image: 4-bit A,R,G,B nibbles, deflated, each nibble doubled into a byte; entry 8 is one. */
	@Test
	public void compressedImageDecodesToPixels() {
		byte[] nibbles = {(byte) 0xF1, 0x23, 0x00, 0x00, (byte) 0x8F, (byte) 0xA5};
		Deflater deflater = new Deflater(9, true);
		deflater.setInput(nibbles);
		deflater.finish();
		byte[] data = new byte[64];
		data[0] = 'C';
		data[1] = 3;
		data[2] = 1;
		int length = 3 + deflater.deflate(data, 3, 61);
		Object[] out = new Object[3];
		assertNull(DrawUtils.decodeImage(data, 0, length, 256, out));
		assertArrayEquals(new int[] {0xFF112233, 0, 0x88FFAA55}, (int[]) out[0]);
		assertEquals(3, ((Integer) out[1]).intValue());

		byte[] icon = AppSettings.readResourceEntry(8);
		DrawUtils.decodeImage(icon, 0, icon.length, 256, out);
		assertEquals(12, ((Integer) out[1]).intValue());
		assertEquals(12, ((Integer) out[2]).intValue());
	}

	/** 'R' data 128 px or more wide decodes; a page icon of another height is scaled keeping its aspect. */
	@Test
	public void wideRawImageDecodesAndScalesToTheIconHeight() {
		byte[] data = new byte[3 + 130 * 2 * 4];
		data[0] = 'R';
		data[1] = (byte) 130;
		data[2] = 2;
		assertEquals(130, DrawUtils.decodeImage(data, 0, data.length, 256, null).getWidth());
		Image icon = AppSettings.loadScaledImage(data, null, 1);
		assertEquals(65, icon.getWidth());
		assertEquals(1, icon.getHeight());
	}

	/** Both gradient fills paint every row of their rectangle, the last one too, and a one-row fill. */
	@Test
	public void gradientsFillTheirLastRow() {
		Image image = Image.createImage(4, 3);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		DrawUtils.fillGradient(g, null, 0, 0, 2, 3, 0xFF0000, 0xFF0000, 0);
		AppSettings.fillGradient(g, 2, 2, 2, 1, 0x0000FF, 0x0000FF);
		int[] pixels = new int[12];
		image.getRGB(pixels, 0, 4, 0, 0, 4, 3);
		assertEquals(0xFF0000, pixels[8] & 0xFFFFFF);
		assertEquals(0x0000FF, pixels[10] & 0xFFFFFF);
	}

	/** Bitmap font from entries 4/5: glyph statics set, widths summed per glyph slot, glyphs drawn in the set colour
	 * within their advance; Cyrillic has its own glyphs. */
	@Test
	public void bitmapFontMeasuresAndDraws() {
		BrowserSession font = new BrowserSession(true);
		assertEquals(299, AppSettings.glyphCount);
		assertTrue(AppSettings.cyrillicGlyphs);
		assertTrue(AppSettings.customFontHeight > 8);
		assertEquals(font.glyphWidths['H' - 32] + font.glyphWidths[AppSettings.glyphIndex('\u0416')], font.stringWidth("H\u0416"));
		Image image = Image.createImage(40, AppSettings.customFontHeight);
		javax.microedition.lcdui.Graphics g = image.getGraphics();
		font.setColor(0xFF0000);
		int advance = font.drawChar(g, '\u0416', 5, 0);
		int[] pixels = new int[40 * AppSettings.customFontHeight];
		image.getRGB(pixels, 0, 40, 0, 0, 40, AppSettings.customFontHeight);
		int red = 0;
		for (int n = 0; n < pixels.length; n++) {
			if ((pixels[n] & 0xFFFFFF) != 0xFFFFFF) {
				assertEquals(0xFF0000, pixels[n] & 0xFFFFFF);
				assertTrue(n % 40 >= 5 && n % 40 < 5 + advance);
				red++;
			}
		}
		assertTrue(red > 5);
	}
}
