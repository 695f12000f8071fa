import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmileyCatalog {
    /**
     * 50 codes separated by single spaces; the index of each code is its index in smileyImages and
     * smileyData.
     */
    public static final String[] smileyCodes = StringUtil.split(
            ":-) :-( ;-) :-D :-@ ^o) :-S *-) :-| 8oI :'( :-P :-$ :-O |-) (ch) (lo) (sr) |-( (H) (hu) (tr) (md) (fr) (dt) (sc) (Y) (N) (v) (L) (U) (K) (F) (*) (^) (G) (B) (D) (CC) (pi) (pl) (ic) ($) (so) (te) (nt) (E) (Z) (X) (S)",
            0, ' ');
    /** Raw bytes of the second image set, used by {@link #getImageFor}. Set in {@link #loadImages}. */
    private static Object[] smileyData;
    private static final Image[] smileyImages;
    /**
     * maxWidth and maxHeight only grow, so after a size change they keep the larger set's values.
     */
    private static int maxWidth;
    private static int maxHeight;
    private static boolean smileysLoaded;
    private static boolean lastLargeImages;

    /** Width of the widest smiley. */
    public static int getMaxWidth() {
        return maxWidth;
    }

    /**
     * Load the smiley images from resource 83 on first use, and again when the
     * image-size setting changes or the byte table is wanted but missing.
     */
    public static void ensureLoaded() {
        // Reload when the image-size setting flipped, or when caching is on but the small byte
        // table is missing.
        if (smileysLoaded && lastLargeImages == AppSettings.largeImages) {
            if (!AppSettings.cacheImages || smileyData != null) {
                return;
            }
        }
        loadImages();
        lastLargeImages = AppSettings.largeImages;
        smileysLoaded = true;
    }

    /** Shared image table — index matches {@link #smileyCodes}. */
    public static Image[] getImages() {
        return smileyImages;
    }

    /** Load both sets and decode the selected one. */
    private static synchronized void loadImages() {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                AppSettings.readResourceEntry(83)));
        // The resource holds the large set followed by the small set, so both must be read even if
        // only one is decoded.
        Object[] large = readImageBytes(in);
        Object[] small = readImageBytes(in);
        AppSettings.closeQuietly(in);
        decodeImages(AppSettings.largeImages ? large : small);
        // The small set's bytes are kept only in large-image caching mode, for getImageFor;
        // otherwise they are dropped.
        if (AppSettings.largeImages && AppSettings.cacheImages) {
            smileyData = small;
        } else {
            smileyData = null;
        }
    }

    /** Read 50 length-prefixed byte blobs from the stream. */
    private static Object[] readImageBytes(DataInputStream in) {
        Object[] blobs = new Object[50];
        for (int i = 0; i < 50; ++i) {
            try {
                // Each blob is a big-endian 16-bit length followed by that many bytes. A read that
                // throws leaves its slot null.
                int len = in.readShort();
                byte[] blob = new byte[len];
                in.read(blob);
                blobs[i] = blob;
            } catch (IOException ex) {
            }
        }
        return blobs;
    }

    /** Decode each blob into an Image and copy it onto a new image over light corner marks. */
    private static void decodeImages(Object[] blobs) {
        for (int i = 0; i < 50; ++i) {
            Image raw = Image.createImage((byte[]) blobs[i], 0, ((byte[]) blobs[i]).length);
            if (raw == null) continue;
            int w = raw.getWidth();
            int h = raw.getHeight();
            if (w > maxWidth) maxWidth = w;
            if (h > maxHeight) maxHeight = h;
            // A mutable image is opaque, so the corner marks show only where the source image is
            // transparent.
            Image framed = Image.createImage(w, h);
            Graphics g = framed.getGraphics();
            g.setColor(-986896);
            g.drawLine(0, 0, 0, 0);
            g.drawLine(w - 1, 0, w - 1, 0);
            g.drawLine(w - 1, h - 1, w - 1, h - 1);
            g.drawLine(0, h - 1, 0, h - 1);
            g.drawImage(raw, 0, 0, Graphics.LEFT | Graphics.TOP);
            smileyImages[i] = framed;
        }
    }

    /** Reverse lookup: the smiley whose stored bytes equal buf[off..off+len-1], or null. */
    public static Image getImageFor(byte[] buf, int off, int len) {
        // Needs smileyData, which is non-null only with large images and caching on. A match on a
        // small-set blob returns the large image at the same index. The scan runs from the end, so
        // with duplicate blobs the highest index wins.
        byte[] key = new byte[len];
        System.arraycopy(buf, off, key, 0, len);
        Object[] table = smileyData;
        for (int i = table.length; --i >= 0; ) {
            if (AppSettings.bytesEqual(key, (byte[]) table[i])) {
                return smileyImages[i];
            }
        }
        return null;
    }

    static {
        // Fixed at 50 slots, matching the blob count read per set and the code count.
        smileyImages = new Image[50];
        maxWidth = 0;
        maxHeight = 0;
        smileysLoaded = false;
        lastLargeImages = false;
    }
}
