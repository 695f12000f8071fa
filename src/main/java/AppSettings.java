/*
 * Holds the program's settings and device flags as static fields, together with the helpers that
 * load, save and use them. saveSettings writes the fields in a fixed order into record store "st",
 * and loadSettings reads them back in exactly that order. Resources come from jar resource "/r",
 * which is copied into record store "r", checked against a digest and inflated into resourceTable,
 * or straight from jar resource "/v". Text measuring and drawing go through fontIndex, which picks
 * either a platform Font or one of two custom fonts. A session key is built with modular cubing
 * over big-endian int arrays, and sendRequest picks a server from serverUrls and moves on to the
 * next one when asked to. Clip saving, the tint tile and the bit writer keep their state in shared
 * static fields, so calls to each of them must not interleave.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, and the class is only used through its statics.
 */
public final class AppSettings {
  public static int optionValue01 = 0;
  public static int optionValue02 = 50;
  public static int keyRepeatDelay = 500;
  public static boolean optionFlag01;
  public static int optionValue04 = 90;
  public static int optionValue05 = 25;
  public static int optionValue06 = -1;
  public static String optionText01;
  public static String optionText02;
  public static String skinName = "classic";
  public static int[] themeColors;
  /**
   * The hex text becomes 160 bytes and then 40 big-endian words. prepareSessionKey uses these
   * words as the modulus when it checks signedKeyData. A system property named "key" replaces the
   * built-in text, and each systemProperty call also feeds the value into Entropy.pool.
   */
  private static int[] serverKeyModulus = bytesToInts(hexToBytes(systemProperty("key") == null
      ? "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"
      : systemProperty("key")), 0, 160);
  public static String optionText03;
  public static boolean optionFlag02;
  /**
   * glyphWidth treats an entry of -1 as not yet measured and only indexes characters up to 2047,
   * so each row must cover at least 2048 entries and start filled with -1.
   */
  public static byte[][] charWidthCache;
  /**
   * Built on first use by newRequestFields as 16 bytes of 0xFF. The same array is then placed in
   * every request field set.
   */
  private static byte[] blankToken;
  public static String optionText04;
  public static boolean optionFlag03;
  public static int platformType = -1;
  public static boolean optionFlag04;
  public static byte[] encryptedKey;
  /**
   * Only non-null while buildFontMetrics runs; writeBits and encodeGlyphWidths append to it.
   */
  private static ExposedByteArrayOutputStream metricsBuffer;
  public static int metricsVersion;
  /**
   * encodeGlyphWidths counts up from here, and buildFontMetrics sets it back to -1 when it
   * finishes.
   */
  public static int encodedGlyphCount = -1;
  public static int savedClipWidth;
  /**
   * The hex text is parsed into 256 bytes and then into 64 big-endian words.
   */
  public static int[] sha256Constants = bytesToInts(hexToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
      0, 256);
  public static boolean optionFlag05;
  public static boolean optionFlag06;
  /**
   * Stays null until loadResources has matched the digest of record "r" and inflated it.
   * readResourceEntry and openResourceEntry read entries from it.
   */
  private static byte[] resourceTable;
  private static int optionValue07 = -1;
  public static int scaleSpeed = -1;
  public static int usageCounter;
  public static int optionValue09 = 2;
  /**
   * Together with tintColor, records which colour tintPixels and tintImage currently hold, so
   * fillTranslucentRect rebuilds the tile only when the colour changes.
   */
  private static int tintAlpha;
  /**
   * Mixed into Entropy.pool and then incremented on each newKeyStream call, so the pool receives a
   * different input every time.
   */
  private static int keyCounter;
  public static boolean optionFlag07;
  private static Image measureImage;
  /**
   * measureMemory sets it, and settings save and load it.
   */
  public static long availableMemory;
  public static Vector optionList = new Vector<>();
  public static long memoryReserve = 32768L;
  public static int optionValue10 = 0;
  public static int optionValue11;
  public static int optionValue12 = -1;
  public static int blitSpeed = -1;
  /**
   * loadSettings sets settingsOutdated when the stored version is lower than this value.
   */
  public static int currentSettingsVersion = 1;
  public static byte[] optionBytes01;
  public static boolean releaseFonts;
  /**
   * measureMemory allocates at most this many 8 KB blocks plus one.
   */
  public static int memoryProbeLimit = 256;
  public static boolean estimateFromFreeMemory;
  public static boolean keepMemoryEstimate;
  public static boolean optionFlag08;
  public static boolean assumeLargeMemory;
  /**
   * When set, loadScaledImage keeps up to 20 decoded images in imageCache.
   */
  public static boolean cacheImages;
  /**
   * Returned as the line height of custom fonts 6 and 7. buildFontMetrics writes it minus 2 as
   * their ascent.
   */
  public static int customFontHeight;
  /**
   * When set, writeRecords only appends to "st" for a forced save. Other saves rebuild the store
   * from scratch.
   */
  public static boolean deferSettingsSave;
  public static boolean forceHttp;
  public static boolean optionFlag09;
  public static int optionValue14;
  public static boolean optionFlag10;
  public static int optionValue15;
  public static boolean optionFlag11;
  public static boolean optionFlag12;
  public static boolean optionFlag13;
  public static boolean optionFlag14;
  public static boolean optionFlag15;
  public static boolean resourcesVerified;
  /**
   * While set, addUsage repaints on every increment. It clears once usageCounter reaches 160.
   */
  public static boolean awaitingUsage;
  /**
   * Set when the custom fonts cannot be allocated. fontIndex then tops out at 5, so custom fonts
   * are never chosen, and buildFontMetrics leaves them out.
   */
  public static boolean lowMemory;
  public static String versionName;
  /**
   * Used only to pick which image-cache slot to evict once all 20 are full.
   */
  private static Random random = new Random(System.currentTimeMillis());
  /**
   * Saved and loaded as 8 raw bytes. clearSessionKeys refills it from the start of keySeed.
   */
  public static byte[] sessionId = new byte[8];
  /**
   * padRecord pads any shorter record with zero bytes up to this length before it is stored.
   */
  public static int minimumRecordSize;
  public static boolean optionFlag16;
  public static boolean optionFlag17;
  public static int timeZoneHours;
  public static boolean optionFlag18 = true;
  /**
   * Passed to newKeyStream by prepareSessionKey, which overwrites its 32 bytes with fresh stream
   * output. clearSessionKeys copies its first 8 bytes into sessionId.
   */
  public static byte[] keySeed = new byte[32];
  /**
   * Words read from settings. prepareSessionKey checks them against serverKeyModulus and sets the
   * field to null once they pass.
   */
  public static int[] signedKeyData;
  /**
   * Without alpha support, translucent fills and shadows draw nothing, and createRegion drops
   * partial transparency.
   */
  public static boolean supportsAlpha;
  public static boolean optionFlag19;
  public static boolean useDrawRgb;
  public static boolean skipImageProcessing;
  public static boolean optionFlag20;
  public static boolean swallowTextBoxCommand;
  // editor settings: TextEditor text input mode 0..4 (0 Latin, 3 Cyrillic, 4 digits; not the keypad profile keyMode),
  // keypad type (its device default is keyMode), field start modes (bit 0: URL -> 0, bit 4: decimal -> 4), rows of a multi-line field, and the
  // on-screen keyboard (layout 2/3 Cyrillic, 4 digits; key-preview balloons; bevelled keys; key map load state)
  public static int inputMode;
  public static int keypadType;
  /**
   * 17 is bit 0 plus bit 4, so both start modes described above are on by default.
   */
  public static int keyFlags = 17;
  public static int editorRows = 5;
  public static int scrollbarWidth = 6;
  public static boolean keyboardAvailable = true;
  public static boolean showKeyPreview = true;
  public static int keyboardLayout;
  public static boolean showPopups = true;
  public static boolean trackPage = true;
  public static int keyMapState;
  public static boolean createWhiteMask;
  public static boolean optionFlag21;
  public static boolean switchFullScreen;
  public static boolean optionFlag22;
  public static boolean optionFlag23;
  public static boolean optionFlag24;
  public static boolean drawCharsAsString;
  public static boolean optionFlag25;
  public static int optionValue16 = 400;
  public static boolean optionFlag26;
  public static boolean optionFlag27 = true;
  public static boolean optionFlag28 = true;
  public static boolean optionFlag29;
  public static boolean optionFlag30 = true;
  public static boolean optionFlag31;
  public static boolean optionFlag32;
  public static boolean optionFlag33;
  public static boolean optionFlag34;
  public static boolean optionFlag35;
  public static boolean optionFlag36;
  public static boolean optionFlag37;
  public static boolean optionFlag38;
  public static boolean optionFlag39;
  public static boolean extraGlyphPadding;
  public static boolean optionFlag40;
  public static boolean optionFlag41;
  public static boolean optionFlag42;
  public static boolean optionFlag43;
  private static int tintColor;
  /**
   * -1 until settings are loaded. It is then compared with currentSettingsVersion and written back
   * unchanged.
   */
  public static int storedSettingsVersion = -1;
  /**
   * Maps a cache key to its Image. imageCacheKeys records which key is in each of the 20 slots so
   * a slot can be evicted.
   */
  private static Hashtable imageCache;
  /**
   * Platform fonts for indices 0 to 5. glyphWidth sizes its scratch image by the height of the
   * last font in the array.
   */
  public static Font[] fonts;
  /**
   * When set, text widths come from rendering each glyph and finding its rightmost inked pixel,
   * not from Font.charWidth.
   */
  public static boolean measureGlyphs;
  public static byte[] serverToken;
  public static boolean optionFlag44;
  public static boolean optionFlag45;
  public static boolean optionFlag46;
  public static boolean optionFlag47;
  public static boolean optionFlag48;
  /**
   * Starts empty. Its length is saved as a single byte, so only lengths up to 255 load back
   * correctly. newKeyStream mixes it into every key stream.
   */
  public static byte[] clientKey = new byte[0];
  public static boolean optionFlag49;
  public static boolean optionFlag50;
  public static boolean optionFlag51;
  public static boolean settingsOutdated;
  public static boolean optionFlag52;
  public static boolean optionFlag53;
  public static int keyUseCount;
  public static String optionText05 = "";
  /**
   * Built by buildFontMetrics. Its first 32 bytes are a digest, and glyph-width streams follow
   * when widths were requested.
   */
  public static byte[] fontMetrics;
  public static boolean optionFlag54;
  public static boolean optionFlag55;
  public static boolean optionFlag56 = true;
  private static boolean optionFlag57;
  private static boolean optionFlag58;
  public static boolean optionFlag59;
  public static boolean optionFlag60 = true;
  public static boolean optionFlag61 = true;
  public static boolean optionFlag62 = true;
  public static boolean optionFlag63;
  public static int timeZoneMinutes;
  private static int optionValue17;
  public static boolean optionFlag64;
  public static boolean optionFlag65;
  public static boolean optionFlag66;
  /**
   * Extra pixels above the platform glyphs, indexed by font. measureFontPadding only ever raises
   * an entry, and drawString and drawChars shift text down by it.
   */
  public static final byte[] fontTopPadding = new byte[8];
  public static long optionLong01;
  public static long optionLong02;
  public static final byte[] fontBottomPadding = new byte[8];
  private static int optionValue18;
  public static int optionValue19;
  /**
   * Only index 1 is written to settings, and setIdentityString saves only when that entry changes.
   */
  public static String[] identityStrings = new String[3];
  public static String[] serverUrls = {"socket://server.example:1080", "http://server.example:80/"};
  private static String[] localizedStrings;
  public static byte[] optionBytes02;
  private static BrowserSession secondaryCustomFont;
  public static Object[] optionObjects = new Object[61];
  public static String languageName = "";
  public static String optionText06;
  public static int[] optionInts01;
  private static BrowserSession primaryCustomFont;
  public static BrowserSession serverSession;
  /**
   * sendRequest refreshes this timestamp on every request and closes a cached connection that has
   * been idle for more than 600000 ms.
   */
  public static long lastConnectionTime;
  /**
   * Milliseconds since the epoch. isKeyExpired compares it with the clock, and prepareSessionKey
   * hashes its two 32-bit halves.
   */
  public static long keyExpiry;
  /**
   * pendingBitCount, bitAccumulator, currentBitWidth and escapeCode are the bit-writer state
   * shared by writeBits and encodeGlyphWidths. They are reset at the start of each
   * encodeGlyphWidths call.
   */
  private static int pendingBitCount;
  private static int bitAccumulator;
  private static int currentBitWidth;
  private static int escapeCode;
  /**
   * Holds the clips saved by earlier pushClip calls when pushes are nested. The latest saved clip
   * stays in the savedClip fields.
   */
  public static Stack clipStack = new Stack<>();
  // Device flags and settings that App sets during device detection and reads while running.
  public static String userAgentProperty;
  public static String platformTag;
  public static String buildTag;
  public static boolean setupDone;
  public static boolean inputShown;
  public static boolean skipHomePage;
  public static boolean homeVisited;
  public static int homeIndex;
  public static boolean landscape;
  public static boolean showClock = true;
  public static boolean clock24h;
  public static boolean animations = true;
  public static int speedThreshold;
  public static boolean skipBenchmark;
  public static boolean slowGraphics;
  public static boolean slowDevice;
  public static boolean slowImageScaling;
  public static int syncProgress = -1;
  public static int syncTotal;
  public static int uploadProgress = -1;
  public static int uploadTotal;
  public static int fileApi;
  public static int defaultFileApi;
  public static int fileReadPermission;
  public static boolean fileStoreEnabled;
  public static boolean hasFullAlpha;
  public static boolean hasPointer;
  public static boolean hasPointerMotion;
  public static boolean charsSupported;
  public static int keyMode;
  public static boolean extendedKeys;
  public static String keyMapFrom;
  public static String keyMapTo;
  public static boolean keyOnRelease;
  public static boolean nativeKeyRepeat;
  public static boolean nativeCommands;
  public static boolean swapSoftkeys;
  public static boolean softkeysOnTop;
  public static boolean rotateSoftkeys;
  public static boolean softkeyDebounce;
  public static boolean landscapeRemap;
  public static boolean wideLandscape;
  public static boolean squareRotBuffer;
  public static boolean relayoutOnResize;
  public static boolean largeTouchBar;
  public static boolean longPressEnabled = true;
  public static int touchLevel;
  public static int touchMode;
  public static int touchSlop;
  public static boolean addExitCommand;
  public static boolean altBackType;
  public static boolean amoiStartKey;
  public static boolean clearKeyQuirk;
  public static boolean intentQuirk;
  public static boolean showSentAlert;
  public static boolean showEditorOverlay;
  public static boolean warnWidePage = true;
  public static boolean secretMode;
  public static boolean limitedIcons;
  public static boolean noBoldFont;
  public static boolean noFullScreen;
  public static boolean asyncRepaint;
  public static boolean serialRepaint;
  public static boolean fullRepaint;
  public static boolean doubleBuffer;
  public static boolean safeRendering;
  public static boolean spriteTestSkipped;
  public static boolean singlePixelImages;
  public static boolean skipImageCheck;
  public static boolean bigCache;
  public static long imageMemory;
  public static int bufferLimit;
  public static int maxInputSize;
  public static boolean bigInputQuirk;
  public static int renderMode;
  public static int scrollStep;
  public static boolean smsSupported;
  public static boolean blackBerry;
  public static boolean wideCommunicator;
  public static boolean legacyNseries;
  public static boolean lgQuirk;
  public static boolean lgTouch;
  public static boolean idenDevice;
  public static boolean idenQuirk;
  public static boolean jbed;
  public static boolean emulator;
  public static boolean palmQuirk;
  public static boolean pocketPc;
  public static boolean windowsMobile;
  public static boolean touchDiamond;
  public static boolean monoAlpha;
  public static boolean narrowScreen;
  public static boolean smallScreen;
  public static boolean tallScreen;
  public static boolean compactLayout;
  /**
   * Parallel to imageCache: slot n holds the key stored there, and null marks a free slot.
   */
  private static Object[] imageCacheKeys;
  /**
   * One 8 by 8 tile, 64 pixels, all in the current tint colour.
   */
  private static int[] tintPixels = new int[64];
  public static int[] optionInts02 = new int[61];
  /**
   * Words of the server-supplied modulus. prepareSessionKey cubes the padded key block modulo this
   * value, and the block is as many bytes as this array holds bytes.
   */
  public static int[] sessionModulus;
  public static boolean retryHttp;
  /**
   * True while savedClipX..savedClipHeight hold a clip that popClip has not yet restored.
   */
  public static boolean clipSaved;
  public static int savedClipX;
  public static int savedClipY;
  public static int savedClipHeight;
  public static int optionValue20 = 6;
  private static Image tintImage;
  private static int[] maskPixels;
  public static int glyphCount;
  public static int optionValue21;
  public static int[] optionInts03 = new int[29];
  public static int[] optionInts04 = new int[30];
  public static boolean cyrillicGlyphs;
  public static String versionSuffix = "";
  /**
   * While switching servers, 1 skips every non-socket URL and 2 skips every socket URL. forceHttp
   * sets it to 2.
   */
  public static int transportMode;
  /**
   * When set, the next sendRequest drops the current connection and advances to the next
   * acceptable server.
   */
  public static boolean switchServer;
  public static boolean lastAttemptFailed;
  /**
   * -1 means no server has been tried yet, so sendRequest starts at index 0. It is saved as a
   * single byte and read back as a signed byte, so -1 survives the round trip.
   */
  public static int serverAttemptIndex = -1;
  public static int serverIndex;
  /**
   * Only socket connections are kept here between requests. releaseConnection forgets one only if
   * it is this same object.
   */
  private static BrowserSession persistentConnection;
  /**
   * Set by setTransferCancelled when a transfer is cancelled; every stream's getFlags then adds bit 16 until
   * the next request clears it.
   */
  public static boolean transferCancelled;
  public static Object dispatchMessage;
  public static Object animationEvent;
  public static int optionValue22;
  public static int optionValue23;
  public static int optionValue24 = -1;
  /**
   * prepareSessionKey feeds it the 32 random bytes that end the key block.
   */
  public static BrowserSession keyCipher = new BrowserSession((byte) 0);
  public static String productName;
  public static int optionValue25;
  public static boolean optionFlag67;
  public static boolean optionFlag68;
  public static boolean optionFlag69;
  private static int textBoxMaxSize;
  /**
   * textBoxSize is the maximum size given to new text boxes and textBoxDefaultSize their initial
   * size. detectTextBoxLimits trims both to what the platform accepts.
   */
  private static int textBoxSize = 10240;
  private static int textBoxDefaultSize = 10240;
  public static boolean optionFlag70 = true;
  private static boolean predictiveInput = true;
  public static int optionValue26 = 1;
  public static int optionValue27 = 0;
  /**
   * 25 is 16 + 8 + 1, so sections 0, 3 and 4 start enabled. isSectionEnabled treats 0 as all five
   * enabled.
   */
  public static int enabledSectionsMask = 25;
  public static int optionValue28;
  public static int optionValue29;
  public static int optionValue30 = 4;
  public static int optionValue31 = 0;
  public static boolean apiReady = true;
  public static boolean optionFlag72 = true;
  public static long pollInterval = 10000L;
  public static boolean optionFlag73;
  public static int fontSizeOffset;
  public static boolean optionFlag74 = true;
  public static boolean copyImageData;
  public static boolean nativeImageDecoding;
  public static boolean nativeScalingDisabled;
  public static boolean scalingDisabled;
  public static boolean fillViaClip;
  public static boolean forceOpen;
  public static boolean disabled;
  public static boolean largeImages;
  /**
   * Bit 1: a key tone also vibrates for toneEffectDuration ms; bit 2: a played sound also vibrates
   * for soundEffectDuration ms.
   */
  public static int effectFlags = 2;
  public static boolean toneEnabled = true;
  public static int toneNote = 72;
  public static int toneDuration = 30;
  public static int toneEffectDuration = 30;
  public static int soundEffectDuration = 300;
  public static boolean forceRelease;

  /**
   * Builds a key of "o:" followed by the single char whose code is code. Codes above 65535 wrap
   * when cast to char, and decodeOptionKey reverses the mapping for codes up to 65535.
   */
  public static String encodeOptionKey(int code) {
    return StringUtil.concat("o:", String.valueOf((char) code));
  }

  public static String menuKey(int code) {
    return StringUtil.concat("menu:", encodeOptionKey(code));
  }

  public static String dialogKey(int code) {
    return StringUtil.concat("dialog:", encodeOptionKey(code));
  }

  public static String overlayKey(int code) {
    return StringUtil.concat("overlay:", encodeOptionKey(code));
  }

  /**
   * Returns the char after "o:" as its code, for example "o:A" gives 65. Null, another prefix or a
   * bare "o:" gives -1, and characters after the third are ignored.
   */
  public static int decodeOptionKey(String key) {
    if (key != null && key.startsWith("o:") && key.length() > 2) {
      return key.charAt(2);
    }
    return -1;
  }

  /**
   * Maps a character to its slot in a custom font's glyph table. Printable Latin-1 32..255 becomes
   * 0..223, and with cyrillicGlyphs the basic Cyrillic block 1040..1103 becomes 224..287.
   */
  public static int glyphIndex(int ch) {
    if (ch >= 32 && ch <= 255) {
      return ch - 32;
    }
    // For example 1040 maps to 1040 - 816 = 224, the first slot after the Latin-1 glyphs.
    if (ch >= 1040 && ch <= 1103 && cyrillicGlyphs) {
      return ch - 816;
    }
    // The remaining Cyrillic letters have their own slots from 288 to 297, above the 64 basic
    // Cyrillic glyphs.
    if (cyrillicGlyphs) {
      switch (ch) {
        case 1025:
          return 288;
        case 1030:
          return 296;
        case 1031:
          return 290;
        case 1038:
          return 292;
        case 1105:
          return 289;
        case 1110:
          return 297;
        case 1111:
          return 291;
        case 1118:
          return 293;
        case 1169:
          return 294;
        case 1170:
          return 295;
        default:
          break;
      }
    }
    // Typographic punctuation reuses fixed slots in the low table, so these characters still
    // render when cyrillicGlyphs is off.
    switch (ch) {
      case 8211:
        return 118;
      case 8212:
        return 119;
      case 8216:
        return 113;
      case 8217:
        return 114;
      case 8220:
        return 115;
      case 8221:
        return 116;
      case 8222:
        return 105;
      case 8224:
        return 103;
      case 8226:
        return 117;
      case 8230:
        return 101;
      case 8240:
        return 104;
      case 8364:
        return 102;
      case 8482:
        return 106;
      default:
        // Anything else gets the last glyph of the table.
        return (char) (glyphCount - 1);
    }
  }

  /**
   * The top byte of color is the alpha. Zero draws nothing, 254 or 255 fills solid, and other
   * values draw an 8 by 8 translucent tile repeatedly across the rectangle.
   */
  public static void fillTranslucentRect(Graphics g, int x, int y, int width, int height, int color, boolean unused) {
    int alpha;
    if ((alpha = color >>> 24) == 0) {
      return;
    }
    // Near-opaque colours skip the tile, since a solid fill gives the same result.
    if (alpha >= 254) {
      DrawUtils.fillColorRect(g, x, y, width, height, color);
      return;
    }
    // Without per-pixel alpha a translucent fill is left out rather than drawn opaque.
    if (!supportsAlpha) {
      return;
    }
    // The tile is rebuilt only when the colour or alpha differs from the last call, since creating
    // an RGB image costs an allocation.
    if (tintColor != color || tintAlpha != alpha) {
      for (int n = 0; n < tintPixels.length; n++) {
        tintPixels[n] = color;
      }
      if (createWhiteMask) {
        if (maskPixels == null || maskPixels.length != 64) {
          maskPixels = new int[64];
          for (int n = 0; n < maskPixels.length; n++) {
            maskPixels[n] = -1;
          }
        }
        Image.createRGBImage(maskPixels, 8, 8, false);
      }
      // With useDrawRgb the pixel array is drawn directly, so no Image is kept.
      if (!useDrawRgb) {
        tintImage = Image.createRGBImage(tintPixels, 8, 8, true);
      }
      tintColor = color;
      tintAlpha = alpha;
    }
    // Clipping to the rectangle trims the last row and column of tiles, which can stick out when
    // width or height is not a multiple of 8.
    pushClip(g, x, y, width, height);
    for (int px = x; px < x + width; px += 8) {
      int py = y;
      while (py < y + height) {
        if (useDrawRgb) {
          g.drawRGB(tintPixels, 0, 8, px, py, 8, 8, true);
          py += 8;
          continue;
        }
        g.drawImage(tintImage, px, py, Graphics.TOP | Graphics.LEFT);
        py += 8;
      }
    }
    popClip(g);
  }

  /**
   * Returns false as soon as the lengths differ or any byte differs, comparing from the end.
   * Either array being null throws NullPointerException.
   */
  public static boolean bytesEqual(byte[] first, byte[] second) {
    if (first.length != second.length) {
      return false;
    }
    int index = first.length;
    while (--index >= 0) {
      if (first[index] != second[index]) {
        return false;
      }
    }
    return true;
  }

  public static boolean isOdd(int value) {
    if ((value & 1) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Writes value big-endian into four bytes starting at offset, for example 0x01020304 becomes 01
   * 02 03 04.
   */
  public static void putInt(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) value;
  }

  /**
   * Compares the two strings from their first '/' onward, so "a.com/x" against "b.org/y" compares
   * "/x" with "/y". The result is 0 when either is null or has no '/'.
   */
  public static int comparePaths(String first, String second) {
    if (first != null && second != null && first.indexOf(47) != -1 && second.indexOf(47) != -1) {
      return first.substring(first.indexOf(47)).compareTo(second.substring(second.indexOf(47)));
    }
    return 0;
  }

  /**
   * Counts the words from the first non-zero word at or after start to the end of the array. For
   * {0, 0, 5, 7} with start 0 this is 2, and an all-zero tail gives 0. start must be inside the
   * array.
   */
  private static int significantLength(int start, int[] words) {
    while (words[start] == 0) {
      start++;
      if (start == words.length) {
        return 0;
      }
    }
    return words.length - start;
  }

  /**
   * Draws one horizontal line per row, interpolating each channel from topColor to bottomColor. A
   * width or height of 0 or less draws nothing.
   */
  public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
    if (width > 0 && height > 0) {
      // Each channel is placed in bits 8..15, which gives 8 fractional bits. For example red from
      // 0 to 255 over 10 rows steps by 65280 / 10 = 6528 per row instead of losing the remainder.
      int red = topColor >> 8 & 0xff00;
      int green = topColor & 0xff00;
      int blue = topColor << 8 & 0xff00;
      // The last row is drawn at top + (height - 1) * step, so it stops one step short of
      // bottomColor.
      int redStep = ((bottomColor >> 8 & 0xff00) - red) / height;
      int greenStep = ((bottomColor & 0xff00) - green) / height;
      int blueStep = ((bottomColor << 8 & 0xff00) - blue) / height;
      int right = x + width - 1;
      int bottom = y + height - 1;
      for (; y <= bottom; y++) {
        // Moves each channel back to its place in an RGB colour: red up to bits 16..23, green
        // stays in 8..15 and blue down to 0..7.
        g.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
        g.drawLine(x, y, right, y);
        red += redStep;
        green += greenStep;
        blue += blueStep;
      }
      return;
    }
  }

  public static int extractByte(int value, int shift) {
    return value >> shift & 0xff;
  }

  /**
   * Feeds count big-endian ints from the stream into Entropy.pool. With Integer.MAX_VALUE it reads
   * to the end of the stream, and the EOFException reaches the caller.
   */
  private static void mixEntropy(DataInputStream in, int count) throws IOException {
    while (count-- > 0) {
      Entropy.pool.updateInt(in.readInt());
    }
  }

  /**
   * Sizes under 1024 are shown in bytes, and larger ones in whole kilobytes rounded down, so 1536
   * gives "1 kB".
   */
  public static String formatSize(long size) {
    if (size < 1024L) {
      return new StringBuffer().append(size).append(" B").toString();
    }
    return new StringBuffer().append(size >> 10).append(" kB").toString();
  }

  // the key counts as valid only within the 21 days before its expiry time
  public static boolean isKeyExpired() {
    // A keyExpiry of 0, as before any key is stored, therefore counts as expired.
    if (keyExpiry >= System.currentTimeMillis() && keyExpiry - 1814400000L <= System.currentTimeMillis()) {
      return false;
    }
    return true;
  }

  /**
   * Only the first "%s" in the localized pattern is replaced. A pattern without it is returned
   * unchanged, and an unknown id gives "?".
   */
  public static String formatString(int id, String argument) {
    String pattern = localizedString(id);
    String placeholder = "%s";
    int index;
    if ((index = pattern.indexOf(placeholder)) < 0) {
      return pattern;
    }
    return new StringBuffer().append(pattern.substring(0, index)).append(argument)
        .append(pattern.substring(index + placeholder.length())).toString();
  }

  /**
   * Draws a bevelled frame from themeColors entries 16 to 20: the outline, two edge colours, an
   * inner line and the fill. themeColors must have at least 21 entries.
   */
  public static void drawFrame(Graphics g, int x, int y, int width, int height) {
    g.setColor(themeColors[16]);
    g.drawRect(x, y, width, height);
    g.setColor(themeColors[17]);
    g.drawLine(x + 2, y + 1, x + width - 1, y + 1);
    g.drawLine(x + 1, y + 1, x + 1, y + height - 1);
    g.setColor(themeColors[18]);
    g.drawLine(x + 2, y + height - 1, x + width - 1, y + height - 1);
    g.drawLine(x + width - 1, y + 2, x + width - 1, y + height - 2);
    g.setColor(themeColors[20]);
    g.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2);
    g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 2);
    DrawUtils.fillColorRect(g, x + 2, y + 2, width - 4, height - 4, themeColors[19]);
  }

  /**
   * Draws shadow images along the right and bottom edges, starting 4 pixels in from the top and
   * left corners. It draws only when alpha is supported and image processing is allowed.
   */
  public static void drawShadow(Graphics g, int x, int y, int width, int height) {
    if (supportsAlpha && !skipImageProcessing) {
      int right = x + width;
      g.drawImage(App.shadowTopRight, right, y, 0);
      int bottom = y + height;
      y += 4;
      for (; y < bottom; y++) {
        g.drawImage(App.shadowRight, right, y, 0);
      }
      g.drawImage(App.shadowBottomRight, right, bottom, 0);
      for (int px = x + 4; px < right; px++) {
        g.drawImage(App.shadowBottom, px, bottom, 0);
      }
      g.drawImage(App.shadowBottomLeft, x, bottom, 0);
    }
  }

  /**
   * Uses fixed colours instead of the theme: a white interior, an equal-channel grey outline and a
   * lighter grey inner edge at the bottom and right.
   */
  public static void drawInputBox(Graphics g, int x, int y, int width, int height) {
    DrawUtils.fillColorRect(g, x + 2, y + 2, width - 3, height - 3, 16777215);
    g.setColor(6052956);
    g.drawRect(x, y, width - 1, height);
    g.setColor(16777215);
    g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
    g.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    g.setColor(13553358);
    g.drawLine(x + 2, y + height - 1, x + width - 2, y + height - 1);
    g.drawLine(x + width - 2, y + 2, x + width - 2, y + height - 1);
  }

  /**
   * Copies jar resource "/r" into record store "r" the first time only. loadResources later
   * verifies that copy.
   */
  public static void installResources() {
    InputStream in = null;
    try {
      if (!recordStoreExists("r")) {
        // The buffer is sized from available(), so the whole resource is read only if the stream
        // reports its full length there.
        byte[] data = new byte[(in = getResource("/r")).available()];
        int offset = 0;
        int read;
        // The loop ends when read returns 0, once the buffer is full, or -1 at end of stream.
        do {
          read = in.read(data, offset, data.length - offset);
          offset += read;
        } while (read > 0);
        storeRecord(-1, data, "r", true);
      }
    } catch (Throwable e) {}
    // Any failure is swallowed so start-up goes on. loadResources then finds no record and leaves
    // resourceTable null.
    closeQuietly(in);
  }

  /**
   * Verifies record "r" with a 32-byte digest and inflates it into resourceTable. If the digest
   * does not match, the store is deleted so installResources copies it again.
   */
  public static void loadResources() {
    try {
      // Runs once. Later calls return at once, while resourceTable is set.
      if (resourceTable != null) {
        return;
      }
      byte[] data = readFirstRecord(1, "r");
      BrowserSession hash;
      (hash = new BrowserSession(0)).update(data, 0, data.length);
      byte[] digest = new byte[32];
      hash.digest(digest);
      // Entry 70 has bit 0x40 set, so readResourceEntry reads it from the jar and does not call
      // back into loadResources.
      if (bytesEqual(digest, readResourceEntry(70))) {
        int size;
        // The first two bytes give the inflated size, and the rest of the record is the compressed
        // data.
        resourceTable = new byte[size = readUnsignedShort(data, 0)];
        BrowserSession inflater;
        (inflater = new BrowserSession(resourceTable)).setInput(data, 2, data.length - 2);
        inflater.inflate(null, 0, size);
        resourcesVerified = true;
        return;
      }
      // Deleting the bad copy lets installResources copy it again next time. Until then
      // resourceTable stays null.
      deleteRecordStore("r");
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Creates the two custom fonts unless memory is low. Any failure marks memory as low and drops
   * fontMetrics so they are built again without custom fonts.
   */
  public static void loadCustomFonts() {
    try {
      if (!lowMemory) {
        if (primaryCustomFont == null) {
          primaryCustomFont = new BrowserSession(false);
        }
        if (secondaryCustomFont == null) {
          secondaryCustomFont = new BrowserSession(true);
        }
      }
    } catch (Throwable e) {
      // Collects garbage first, since the failure is likely an OutOfMemoryError.
      System.gc();
      lowMemory = true;
      fontMetrics = null;
    }
    // A pending releaseFonts request drops both fonts once and then clears the request.
    if (releaseFonts) {
      releaseFonts = false;
      primaryCustomFont = null;
      secondaryCustomFont = null;
    }
  }

  // reduces value modulo modulus in place by shifted subtraction
  private static void reduceModulo(int[] value, int[] modulus) {
    // Start indices of the first non-zero word in each number. Leading zero words play no part in
    // the division.
    int valueStart = value.length - significantLength(0, value);
    int modulusStart = modulus.length - significantLength(0, modulus);
    // The number of words value is longer than modulus gives the largest shift to try, in words.
    int wordShift = value.length - valueStart - (modulus.length - modulusStart);
    int[] shifted = new int[modulus.length - modulusStart + wordShift];
    // Long division in base 2: for each bit shift from the largest down to 0, subtracts modulus
    // shifted by that many bits for as long as value is not smaller. Whatever remains is value mod
    // modulus.
    for (int bit = wordShift << 5; bit >= 0; bit--) {
      int words = bit >>> 5;
      int bits = bit & 0x1f;
      int sourceLength = modulus.length - modulusStart;
      // A whole-word shift just copies the significant words of modulus, placed words positions
      // from the right end of shifted.
      if (bits == 0) {
        System.arraycopy(modulus, modulusStart, shifted, shifted.length - sourceLength - words, sourceLength);
      } else {
        int carryBits = 32 - bits;
        int high;
        // Bits shifted out of the top word need one more leading word in shifted.
        if ((high = modulus[modulusStart] >>> carryBits) != 0) {
          words++;
        }
        int position = shifted.length - sourceLength - words;
        if (high != 0) {
          shifted[position++] = high;
        }
        int previous = modulus[modulusStart];
        for (int n = modulusStart + 1; n < sourceLength; n++) {
          int current = modulus[n];
          shifted[position++] = previous << bits | current >>> carryBits;
          previous = current;
        }
        shifted[position] = modulus[sourceLength + modulusStart - 1] << bits;
      }
      // shiftedStart marks the first word of the shifted modulus. The subtraction loop runs down
      // to it.
      int shiftedStart = shifted.length - sourceLength - words;
      // Compares value with the shifted modulus by significant length first, then word by word
      // from the top. It stops when value is smaller and otherwise subtracts once more.
      while (true) {
        int valueIndex = value.length - significantLength(valueStart, value);
        int shiftedIndex = shifted.length - significantLength(shiftedStart, shifted);
        if (value.length - valueIndex != shifted.length - shiftedIndex) {
          if (value.length - valueIndex - (shifted.length - shiftedIndex) < 0) {
            break;
          }
        } else {
          for (; valueIndex < value.length - 1 && value[valueIndex] == shifted[shiftedIndex]; valueIndex++, shiftedIndex++) {}
          // Compares the first differing words as unsigned values. The sign bit of the 64-bit
          // difference tells whether value's word is smaller.
          if ((int) ((value[valueIndex] & 0xffffffffL) - (shifted[shiftedIndex] & 0xffffffffL) >> 63) < 0) {
            break;
          }
        }
        // Subtracts word by word from the right. The borrow is 0 or -1, taken from the sign of
        // each 64-bit difference.
        int target = value.length - 1;
        int source = shifted.length - 1;
        int borrow = 0;
        long difference;
        do {
          difference = (value[target] & 0xffffffffL) - (shifted[source--] & 0xffffffffL) + borrow;
          value[target--] = (int) difference;
          borrow = (int) (difference >> 63);
        } while (source >= shiftedStart);
        // Carries a remaining borrow into the higher words of value that lie above the shifted
        // modulus.
        while (target >= valueStart && difference < 0L) {
          difference = (value[target] & 0xffffffffL) + borrow;
          value[target--] = (int) difference;
        }
      }
    }
  }

  /**
   * Works in two stages. A stored signedKeyData is first checked against serverKeyModulus and then
   * dropped. If no encryptedKey exists yet, a new random key block is padded and cubed modulo
   * sessionModulus. An expired key or a missing sessionModulus clears all session keys.
   */
  public static synchronized void prepareSessionKey() {
    if (!isKeyExpired() && sessionModulus != null) {
      if (signedKeyData != null) {
        BrowserSession hash = new BrowserSession(0);
        // Cubing signedKeyData must give 00 01, a run of FF bytes, a 00 separator and a 32-byte
        // digest. Any other layout clears the keys.
        byte[] block;
        // expects 00 01 FF..FF 00 followed by a 32-byte digest
        if ((block = intsToBytes(cubeModulo(signedKeyData, serverKeyModulus)))[0] != 0 || block[1] != 1
            || block[block.length - 32 - 1] != 0) {
          clearSessionKeys();
          return;
        }
        for (int n = 2; n < block.length - 32 - 2; n++) {
          if (block[n] != -1) {
            clearSessionKeys();
            return;
          }
        }
        // The expected digest covers keyExpiry as two big-endian 32-bit halves followed by the
        // bytes of sessionModulus, so the server's signature ties the modulus to its expiry.
        hash.updateInt((int) (keyExpiry >> 32));
        hash.updateInt((int) keyExpiry);
        hash.update(intsToBytes(sessionModulus), 0, sessionModulus.length << 2);
        // The fresh digest is written over the first 32 bytes of block and then compared with the
        // digest carried in the last 32 bytes.
        hash.digest(block);
        for (int n = 0; n < 32; n++) {
          if (block[n] != block[n + block.length - 32]) {
            clearSessionKeys();
            return;
          }
        }
        // Once the check passes, dropping signedKeyData stops it from being checked again.
        signedKeyData = null;
      }
      if (encryptedKey == null) {
        // keySeed is overwritten with fresh output, and keyStream goes on to supply the padding
        // and key bytes.
        BrowserSession keyStream = newKeyStream(keySeed);
        byte[] block = new byte[sessionModulus.length << 2];
        // Padding bytes must be non-zero, so each one is drawn again until it is. The zero at the
        // separator is what marks where the key starts.
        for (int n = 2; n < block.length - 32; n++) {
          while (block[n] == 0) {
            keyStream.fillRandom(block, n);
          }
        }
        // Block layout: 00 02, non-zero random padding, a 00 separator, then 32 random key bytes.
        block[0] = 0;
        block[1] = 2;
        block[block.length - 32 - 1] = 0;
        keyStream.fillRandom(block, block.length - 32);
        // Both keyCipher and the local stream take in the same 32 key bytes that are sent to the
        // server under the modulus.
        keyCipher.mixIn(block, block.length - 32);
        keyStream.mixIn(block, block.length - 32);
        // The padded block is cubed modulo sessionModulus. keyUseCount restarts at 0 for the new
        // key.
        encryptedKey = intsToBytes(cubeModulo(bytesToInts(block, 0, block.length), sessionModulus));
        keyUseCount = 0;
      }
      return;
    }
    clearSessionKeys();
  }

  /**
   * Pads data to minimumRecordSize and appends it. The new record id is returned.
   */
  private static int addRecord(RecordStore store, byte[] data) throws RecordStoreException {
    byte[] padded = padRecord(data);
    return store.addRecord(padded, 0, padded.length);
  }

  public static synchronized void releaseConnection(BrowserSession connection) {
    if (persistentConnection == connection) {
      persistentConnection = null;
    }
  }

  public static void addEntropy(int value) {
    Entropy.pool.updateInt(value);
  }

  /**
   * Odd font indices use the secondary custom font and even ones the primary, so font 7 is
   * secondary and font 6 primary. Both are null while memory is low.
   */
  public static BrowserSession customFont(int font) {
    if (isOdd(font)) {
      return secondaryCustomFont;
    }
    return primaryCustomFont;
  }

  /**
   * Only platform type 6 gets a TaskThread watching the text box.
   */
  public static void startTextBoxWatcher(InputBox input) {
    if (platformType == 6) {
      new TaskThread(input).start();
    }
  }

  public static void startThread(Runnable runnable) {
    new Thread(runnable).start();
  }

  /**
   * Starts the thread at priority 1, the lowest Thread priority, and returns it.
   */
  public static Thread startLowPriorityThread(Runnable runnable, int priority) {
    Thread thread;
    (thread = new Thread(runnable)).setPriority(1);
    thread.start();
    return thread;
  }

  /**
   * Returns a stream positioned at the start of an entry. Ids with bit 0x40 set come from jar
   * resource "/v", others from resourceTable, and the low 6 bits pick the index slot.
   */
  public static DataInputStream openResourceEntry(int id) throws IOException {
    DataInputStream in;
    // The table path makes sure resourceTable is loaded. If it is still null, constructing the
    // stream fails.
    if ((id & 0x40) == 0) {
      loadResources();
      in = new DataInputStream(new ByteArrayInputStream(resourceTable));
    } else {
      in = new DataInputStream(getResource((id & 0x40) != 0 ? "/v" : "/t"));
    }
    // Leaves the stream at the entry's first byte. The length returned by seekResourceEntry is not
    // passed on, so readers must know where the entry ends.
    seekResourceEntry(id, in);
    return in;
  }

  /**
   * Turns each word into four big-endian bytes, so the result is four times as long as the input.
   */
  private static byte[] intsToBytes(int[] words) {
    byte[] data;
    int index = (data = new byte[words.length << 2]).length;
    while (--index >= 0) {
      data[index] = (byte) (words[index >> 2] >> 8 * (3 - index % 4));
    }
    return data;
  }

  /**
   * Each pair of hex digits becomes one byte. A trailing odd digit is ignored, and a non-hex pair
   * throws NumberFormatException.
   */
  private static byte[] hexToBytes(String hex) {
    byte[] data = new byte[hex.length() >> 1];
    for (int n = 0; n < data.length; n++) {
      data[n] = (byte) Integer.parseInt(hex.substring(n * 2, n * 2 + 2), 16);
    }
    return data;
  }

  /**
   * Looks up a jar resource relative to this class. A missing resource gives null.
   */
  public static InputStream getResource(String path) {
    return AppSettings.class.getResourceAsStream(path);
  }

  /**
   * Pads with zero bytes to minimumRecordSize. Data that is already long enough is returned as the
   * same array.
   */
  private static byte[] padRecord(byte[] data) {
    if (data.length < minimumRecordSize) {
      byte[] padded = new byte[minimumRecordSize];
      System.arraycopy(data, 0, padded, 0, data.length);
      return padded;
    }
    return data;
  }

  /**
   * Schoolbook multiplication of big-endian word arrays into result, which must be left.length +
   * right.length words long and start zeroed, since partial products are added into it.
   */
  private static int[] multiplyInto(int[] result, int[] left, int[] right) {
    for (int r = right.length - 1; r >= 0; r--) {
      long factor = right[r] & 0xffffffffL;
      long carry = 0L;
      for (int l = left.length - 1; l >= 0; l--) {
        // The sum fits in 64 bits unsigned: the largest product plus two 32-bit values is below
        // 2^64, and >>> 32 takes the carry.
        long sum = carry + (factor * (left[l] & 0xffffffffL) + (result[r + l + 1] & 0xffffffffL));
        result[r + l + 1] = (int) sum;
        carry = sum >>> 32;
      }
      // The final carry of this row becomes the next higher word, which no earlier row has written
      // yet.
      result[r] = (int) carry;
    }
    return result;
  }

  /**
   * Serializes settings into a buffer and writes it to record store "st". Format byte 10 starts
   * the first section and byte 58 the second. loadSettings reads every value back in exactly this
   * order, so a field added here needs a matching read there.
   */
  public static synchronized void saveSettings(boolean force) {
    boolean failed = false;
    // Runs once. If the write fails, the condition lets a second attempt run, and each failure
    // shows message 1.
    for (int attempt = 0; failed ? attempt < 2 : attempt <= 0; attempt++) {
      ExposedByteArrayOutputStream buffer = new ExposedByteArrayOutputStream();
      try {
        // The buffer is in memory, so the IOException catch is not expected to fire.
        DataOutputStream out;
        (out = new DataOutputStream(buffer)).write(10);
        out.writeUTF(identityString(1));
        out.writeUTF(currentServerUrl());
        // optionFlag66 is stored as 0 or 2. loadSettings reads it back as a byte compared with 2.
        out.write((optionFlag66 ? 1 : 0) << 1);
        // usageCounter is kept only as whether it reached 160. Loading turns that back into 160 or
        // 0.
        out.writeBoolean(usageCounter >= 160);
        // Fourteen reserved zero bytes. loadSettings skips them.
        out.write(new byte[14]);
        // Second-section marker. A record without it stops loadSettings after the first section.
        out.write(58);
        out.writeBoolean(optionFlag62);
        out.writeInt(optionValue10);
        out.writeBoolean(optionFlag61);
        out.writeBoolean(optionFlag64);
        out.writeBoolean(optionFlag27);
        out.writeBoolean(optionFlag30);
        out.writeInt(timeZoneHours);
        out.writeInt(timeZoneMinutes);
        out.writeInt(storedSettingsVersion);
        out.writeInt(scaleSpeed);
        out.writeLong(availableMemory);
        out.writeLong(optionLong02);
        out.writeUTF(languageName);
        out.writeInt(optionValue17);
        out.writeInt(optionValue07);
        out.writeInt(fontSizeOffset);
        out.writeBoolean(false);
        out.write(optionValue18);
        out.writeInt(blitSpeed);
        out.writeBoolean(optionFlag28);
        out.writeUTF(skinName);
        out.writeBoolean(optionFlag60);
        // write() keeps only the low byte, so serverAttemptIndex -1 is stored as 0xFF and readByte
        // returns it as -1.
        out.write(transportMode);
        out.write(serverAttemptIndex);
        out.writeBoolean(switchServer);
        // A fresh 32-byte digest of the entropy pool is saved and fed back into the pool.
        // loadSettings mixes it in on the next start.
        byte[] seed = new byte[32];
        Entropy.pool.digest(seed);
        Entropy.pool.update(seed, 0, 32);
        out.write(seed);
        out.writeLong(keyExpiry);
        out.write(sessionId);
        // The length byte limits a restored clientKey to at most 255 bytes.
        out.write(clientKey.length);
        out.write(clientKey);
        // Word arrays are stored as a word count followed by their big-endian bytes, with a count
        // of 0 meaning absent.
        if (sessionModulus != null) {
          out.writeShort(sessionModulus.length);
          out.write(intsToBytes(sessionModulus));
        } else {
          out.writeShort(0);
        }
        if (signedKeyData != null) {
          out.writeShort(signedKeyData.length);
          out.write(intsToBytes(signedKeyData));
        } else {
          out.writeShort(0);
        }
        out.writeBoolean(optionFlag57);
        out.writeBoolean(optionFlag63);
        out.writeBoolean(optionFlag31);
        out.writeBoolean(false);
        out.writeBoolean(optionFlag32 && !optionFlag54);
        out.writeBoolean(optionFlag29);
        out.writeUTF(App.settingName);
        out.writeInt(App.settingPrimary);
        out.writeInt(App.settingSecondary);
        out.writeBoolean(App.settingEnabled);
        out.writeBoolean(App.settingActive);
        out.writeUTF(App.settingLabel);
        out.writeUTF(App.settingDetail);
        out.write(App.settingLevel);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.write(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(optionFlag58);
        out.writeBoolean(retryHttp);
        out.writeInt(optionValue14);
        out.writeUTF(optionText05);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeBoolean(optionFlag65);
        out.writeBoolean(optionFlag68);
        out.writeBoolean(optionFlag69);
        out.writeInt(ViewState.offsetX);
        out.writeInt(ViewState.offsetY);
        out.writeBoolean(optionFlag67);
        out.writeUTF(AppConfig.refreshToken);
        out.writeUTF(AppConfig.accessToken);
        out.writeUTF(AppConfig.getMidletId());
        out.writeUTF(AppConfig.getStoredToken());
        out.writeBoolean(apiReady);
        out.writeLong(pollInterval);
        out.writeLong(AppConfig.retryDelay);
        out.writeUTF(AppConfig.getMidletCode());
        out.writeUTF(AppConfig.getUserId());
        out.writeInt(optionValue01);
        out.writeBoolean(optionFlag01);
        out.writeInt(optionValue31);
        out.writeBoolean(setupDone);
        out.writeBoolean(inputShown);
      } catch (IOException e) {}
      // Writing "st" replaces the whole settings record. On failure the message is shown, and the
      // loop may try again.
      if (!writeRecords("st", buffer.toByteArray(), null, force)) {
        failed = true;
        App.showMessage(1);
      }
    }
  }

  /**
   * Sets availableMemory by one of three shortcuts or by allocating 8 KB blocks until allocation
   * fails or memoryProbeLimit + 1 blocks exist.
   */
  public static void measureMemory() {
    System.gc();
    // A fixed 1000000 bytes when the device is assumed to have plenty.
    if (assumeLargeMemory) {
      availableMemory = 1000000L;
      return;
    }
    // Takes 10/8 of the reported free memory. For example 800000 free gives 1000000.
    if (estimateFromFreeMemory) {
      availableMemory = Runtime.getRuntime().freeMemory() * 10L >> 3;
      return;
    }
    // With keepMemoryEstimate set, an earlier positive result is kept and no probing is done.
    if (keepMemoryEstimate && availableMemory > 0L) {
      return;
    }
    // The Vector keeps every block reachable, so each allocation really takes more heap until
    // memory runs out or the limit is reached.
    Vector blocks = new Vector<>(memoryProbeLimit);
    int count = 0;
    System.gc();
    try {
      while (blocks.size() <= memoryProbeLimit) {
        blocks.addElement(new byte[8192]);
        count++;
      }
    } catch (Throwable e) {} finally {
      System.gc();
    }
    // count blocks of 8192 bytes plus 4. With the default limit of 256, at most 257 blocks are
    // allocated, giving 2105348.
    availableMemory = (count << 13) + 4;
    // On platform type 6 the runtime's free-memory figure is used if it is larger than the probe
    // result.
    if (platformType == 6) {
      availableMemory = Math.max(availableMemory, Runtime.getRuntime().freeMemory());
    }
  }

  /**
   * Calls skip until count bytes have been skipped, because one skip call may skip fewer.
   */
  public static void skipFully(InputStream in, long count) throws IOException {
    for (; count > 0L; count -= in.skip(count)) {}
  }

  /**
   * A calendar in the default time zone set to adjustedTime, which may already add the configured
   * offset and half an hour.
   */
  public static Calendar currentCalendar(boolean addHalfHour, boolean applyZone) {
    Calendar calendar;
    (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(adjustedTime(addHalfHour, applyZone)));
    return calendar;
  }

  // computes base^3 mod modulus
  private static int[] cubeModulo(int[] base, int[] modulus) {
    // Computes base squared mod modulus, then multiplies that result by base and reduces again.
    // base must be shorter than modulus for the product to fit.
    int[] result = new int[modulus.length];
    int[] product;
    // The product has twice the modulus length, enough for a square of two values below the
    // modulus.
    multiplyInto(product = new int[modulus.length << 1], base, base);
    reduceModulo(product, modulus);
    // After reduction the remainder sits in the low words at the right end of product.
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    // multiplyInto adds into its result, so the buffer must be zeroed before the second
    // multiplication.
    for (int n = 0; n < product.length; n++) {
      product[n] = 0;
    }
    multiplyInto(product, result, base);
    reduceModulo(product, modulus);
    System.arraycopy(product, product.length - result.length, result, 0, result.length);
    return result;
  }

  /**
   * Returns the bytes of one entry, or null on any failure. The low 6 bits of id pick a slot in an
   * index of 4-byte offsets, and bit 0x40 picks the jar resource "/v" over resourceTable.
   */
  public static byte[] readResourceEntry(int id) {
    DataInputStream in = null;
    byte[] data = null;
    try {
      // The table path uses the same layout that seekResourceEntry reads from a stream.
      if ((id & 0x40) == 0) {
        loadResources();
        // Slot n's index word sits at byte 4n, and the next word marks the end of the entry.
        int indexOffset = 4 * (id & 0x3f);
        int start = readInt(resourceTable, indexOffset);
        int length;
        // Length is the next offset + 4 - start. Offsets count from the byte after the two index
        // words, which is why the copy starts at indexOffset + start + 8. For slot 2, data starts
        // at byte 16 + start.
        byte[] entry = new byte[length = readInt(resourceTable, indexOffset + 4) + 4 - start];
        System.arraycopy(resourceTable, indexOffset + start + 8, entry, 0, length);
        data = entry;
      } else {
        in = new DataInputStream(getResource((id & 0x40) != 0 ? "/v" : "/t"));
        int length;
        // seekResourceEntry leaves the stream at the entry's first byte and returns its length.
        byte[] entry = new byte[length = seekResourceEntry(id, in)];
        in.readFully(entry, 0, length);
        data = entry;
      }
    } catch (Exception e) {
      return data;
    } finally {
      closeQuietly(in);
    }
    return data;
  }

  /**
   * The rotate-and-xor sum and choose function used in a SHA-256 round, applied to e, f and g,
   * with rotations by 6, 11 and 25.
   */
  public static int sigma1Choice(int x, int y, int z) {
    return ((x >>> 6 | x << 26) ^ (x >>> 11 | x << 21) ^ (x >>> 25 | x << 7)) + (x & y ^ ~x & z);
  }

  /**
   * Text after the first ':'. With no colon, indexOf gives -1, so the whole string is returned.
   */
  public static String afterColon(String text) {
    return text.substring(text.indexOf(58) + 1);
  }

  /**
   * Unset entries read as the empty string.
   */
  public static String identityString(int index) {
    if (identityStrings[index] != null) {
      return identityStrings[index];
    }
    return "";
  }

  /**
   * Writes the low 24 bits big-endian, for example 0x123456 as 12 34 56.
   */
  public static void writeInt24(DataOutputStream out, int value) throws IOException {
    out.writeShort(value >> 8);
    out.write(value);
  }

  /**
   * Packs each group of four bytes into a big-endian word. Up to three trailing bytes that do not
   * fill a word are ignored.
   */
  public static int[] bytesToInts(byte[] data, int offset, int length) {
    int[] words;
    int index = (words = new int[length >> 2]).length;
    while (--index >= 0) {
      words[index] = data[offset + (index << 2)] << 24 | (data[offset + (index << 2) + 1] & 0xff) << 16
          | (data[offset + (index << 2) + 2] & 0xff) << 8 | data[offset + (index << 2) + 3] & 0xff;
    }
    return words;
  }

  /**
   * Big-endian and signed, so a leading byte of 0x80 or more gives a negative result.
   */
  public static int readInt(byte[] data, int offset) {
    return (data[offset] << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
  }

  /**
   * Big-endian unsigned 16-bit value, 0 to 65535.
   */
  public static int readUnsignedShort(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
  }

  /**
   * Big-endian unsigned 24-bit value.
   */
  public static int readInt24(byte[] data, int offset) {
    return ((data[offset] & 0xff) << 16) + ((data[offset + 1] & 0xff) << 8) + (data[offset + 2] & 0xff);
  }

  /**
   * Counts bytes the way DataOutputStream.writeUTF encodes: 1 byte for 1..127, 2 bytes for char 0
   * and for up to 0x7FF, 3 bytes above.
   */
  public static int utf8Length(String text) {
    int length = 0;
    int index = 0;
    while (index < text.length()) {
      char ch;
      if ((ch = text.charAt(index)) > '\0' && ch <= '\u007f') {
        length++;
        index++;
        continue;
      }
      if (ch > '\u07ff') {
        length += 3;
        index++;
        continue;
      }
      length += 2;
      index++;
    }
    return length;
  }

  /**
   * The rotate-and-xor sum and majority function used in a SHA-256 round, applied to a, b and c,
   * with rotations by 2, 13 and 22.
   */
  public static int sigma0Majority(int x, int y, int z) {
    return ((x >>> 2 | x << 30) ^ (x >>> 13 | x << 19) ^ (x >>> 22 | x << 10)) + (x & y ^ x & z ^ y & z);
  }

  /**
   * Stores the value only when it changed. Only index 1, the one persisted, triggers a save, and
   * only when save is true.
   */
  public static void setIdentityString(int index, String value, boolean save) {
    if (identityStrings[index] == null || !identityStrings[index].equals(value)) {
      identityStrings[index] = value;
      if (index == 1 && save) {
        saveSettings(false);
      }
    }
  }

  /**
   * Decodes an image, scales it to height and may cache it under key. Empty data and a null key
   * fall back to App.resourceBytes.
   */
  public static Image loadScaledImage(byte[] data, Object key, int height) {
    int slot = -1;
    if (data == null || data.length == 0) {
      data = App.resourceBytes;
    }
    if (key == null) {
      key = App.resourceBytes;
    }
    // Returns a cached Image for the same key. Otherwise it takes a free slot, or evicts a random
    // one when all 20 are in use.
    if (cacheImages) {
      if (imageCache == null) {
        imageCache = new Hashtable<>(20);
        imageCacheKeys = new Object[20];
      }
      Object cached;
      if ((cached = imageCache.get(key)) != null && cached instanceof Image) {
        return (Image) cached;
      }
      for (int n = 0; n < 20; n++) {
        if (imageCacheKeys[n] == null) {
          slot = n;
          break;
        }
      }
      if (slot == -1) {
        slot = (random.nextInt() & 0x7fffffff) % 20;
        imageCache.remove(imageCacheKeys[slot]);
      }
    }
    // A height of -1 means the banner height.
    if (height == -1) {
      height = App.bannerHeight;
    }
    Object[] parts = new Object[3];
    Image image = DrawUtils.decodeImage(data, 0, data.length, 256, parts);
    // When the decoder returns raw pixels in parts (pixels, width, height), they are scaled with
    // bilinear filtering and blended onto white. Otherwise the decoded Image is rescaled if its
    // height differs.
    if (parts[0] != null) {
      // The new width follows from the pixel count, which keeps the aspect ratio chosen by
      // scalePixels.
      if (((Integer) parts[2]).intValue() != height) {
        parts[0] = scalePixels((int[]) parts[0], ((Integer) parts[1]).intValue(), ((Integer) parts[2]).intValue(), height, 1, true);
        parts[1] = new Integer(((int[]) parts[0]).length / height);
        parts[2] = new Integer(height);
      }
      int[] background;
      (background = new int[1])[0] = 16777215;
      // A one-entry background means every row blends against the same colour, white.
      image = blendImage(parts, background, 0);
    } else if (image.getHeight() != height && !skipImageProcessing) {
      image = scaleImage(image, 0, height, 1, true);
    }
    // The slot chosen above gets the new key, replacing any evicted one.
    if (cacheImages) {
      imageCache.put(key, image);
      imageCacheKeys[slot] = key;
    }
    return image;
  }

  /**
   * Every non-null property is also fed into Entropy.pool before it is returned.
   */
  public static String systemProperty(String name) {
    String property;
    if ((property = System.getProperty(name)) != null) {
      byte[] bytes = property.getBytes();
      Entropy.pool.update(bytes, 0, bytes.length);
    }
    return property;
  }

  /**
   * Any Throwable, including linkage errors, counts as absent.
   */
  public static boolean classExists(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Start-up steps App calls after loadSettings and once its commands exist.
   * The code gives them nothing to do beyond what loadSettings and App's constructor already do.
   */
  public static void loadPreferences() {
  }

  public static void initCommands() {
  }

  /**
   * Reads entry 64 in fixed order; one string between AppConfig.lastToken and lastError is
   * skipped. versionSuffix is everything after the first '-'.
   */
  public static void loadVersionInfo() {
    DataInputStream in = null;
    try {
      productName = (in = openResourceEntry(64)).readUTF();
      // versionSuffix changes only when the version contains a '-'.
      if ((versionName = in.readUTF()) != null && versionName.indexOf("-") != -1) {
        versionSuffix = versionName.substring(versionName.indexOf("-") + 1);
      }
      optionText06 = in.readUTF();
      AppConfig.clientId = in.readUTF();
      AppConfig.appKey = in.readUTF();
      AppConfig.secretKey = in.readUTF();
      AppConfig.homeUrl = in.readUTF();
      AppConfig.startUrl = in.readUTF();
      AppConfig.profileUrl = in.readUTF();
      AppConfig.adServerUrl = in.readUTF();
      AppConfig.referer = in.readUTF();
      AppConfig.lastUrl = in.readUTF();
      AppConfig.lastTitle = in.readUTF();
      AppConfig.lastToken = in.readUTF();
      // Read and discarded so the following fields stay aligned.
      in.readUTF();
      AppConfig.lastError = in.readUTF();
      AppConfig.cookie = in.readUTF();
      // Ads are enabled exactly when an ad server URL was read.
      AppConfig.adsEnabled = StringUtil.isNotEmpty(AppConfig.adServerUrl);
    } catch (Exception e) {
      // A failed read leaves the fields not yet reached at their earlier values. Fields already
      // read keep their new values.
      return;
    } finally {
      closeQuietly(in);
    }
  }

  /**
   * Reads the newest "st" record in the order saveSettings wrote it. A wrong format byte ends
   * loading at once, and a missing second marker ends it after the first section.
   */
  public static synchronized void loadSettings() {
    try {
      byte[] data;
      // readRecords returns the record with the highest id. An empty result throws, which the
      // outer catch turns into loading nothing.
      if ((data = (byte[]) readRecords("st").firstElement()) != null) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readUnsignedByte() != 10) {
          return;
        }
        String identity;
        // An identity shorter than 64 characters is ignored and does not replace the current one.
        if ((identity = in.readUTF()).length() >= 64) {
          setIdentityString(1, identity, false);
        }
        String url = in.readUTF();
        int index = serverUrls.length;
        while (index-- > 0) {
          if (url.equals(serverUrls[index])) {
            serverIndex = index;
            break;
          }
          // A stored URL without ':' makes substring throw, which aborts the whole load.
          if (serverUrls[index].substring(0, serverUrls[index].indexOf(58)).equals(url.substring(0, url.indexOf(58)))) {
            serverIndex = index;
          }
        }
        // saveSettings writes 0 or 2 here.
        optionFlag66 = in.readByte() >= 2;
        usageCounter = in.readBoolean() ? 160 : 0;
        skipFully(in, 14L);
        // Without the second-section marker the rest of the record is treated as entropy and read
        // to its end.
        if (in.readUnsignedByte() != 58) {
          mixEntropy(in, Integer.MAX_VALUE);
          return;
        }
        optionFlag62 = in.readBoolean();
        optionValue10 = in.readInt();
        optionFlag61 = in.readBoolean();
        optionFlag64 = in.readBoolean();
        optionFlag27 = in.readBoolean();
        optionFlag30 = in.readBoolean();
        timeZoneHours = in.readInt();
        timeZoneMinutes = in.readInt();
        // An older stored version marks the settings outdated. The stored value itself is kept.
        if ((storedSettingsVersion = in.readInt()) < currentSettingsVersion) {
          settingsOutdated = true;
        }
        scaleSpeed = in.readInt();
        availableMemory = in.readLong();
        optionLong02 = in.readLong();
        languageName = in.readUTF();
        optionValue17 = in.readInt();
        // The stored value is read to keep the stream aligned and then replaced with 0.
        optionValue17 = 0;
        optionValue07 = in.readInt();
        fontSizeOffset = in.readInt();
        in.readBoolean();
        optionValue18 = in.readByte();
        blitSpeed = in.readInt();
        optionFlag28 = in.readBoolean();
        skinName = in.readUTF();
        optionFlag60 = in.readBoolean();
        transportMode = in.readByte();
        serverAttemptIndex = in.readByte();
        switchServer = in.readBoolean();
        // An attempt index at or past the last server starts rotation over from -1.
        if (serverAttemptIndex + 1 >= serverUrls.length) {
          serverAttemptIndex = -1;
        }
        // The 32-byte seed saved last time is read as eight ints and mixed into the entropy pool.
        mixEntropy(in, 8);
        keyExpiry = in.readLong();
        in.readFully(sessionId);
        // clientKey gets a new array sized by the stored length byte.
        in.readFully(clientKey = new byte[in.readUnsignedByte()]);
        int modulusLength;
        // Stored counts are in words, so they are multiplied by 4 to get byte lengths.
        if ((modulusLength = in.readUnsignedShort() << 2) > 0) {
          byte[] bytes;
          in.readFully(bytes = new byte[modulusLength]);
          sessionModulus = bytesToInts(bytes, 0, modulusLength);
        }
        int signedLength;
        if ((signedLength = in.readUnsignedShort() << 2) > 0) {
          byte[] bytes;
          in.readFully(bytes = new byte[signedLength]);
          signedKeyData = bytesToInts(bytes, 0, signedLength);
        }
        optionFlag57 = in.readBoolean();
        optionFlag63 = in.readBoolean();
        optionFlag31 = false & in.readBoolean();
        in.readBoolean();
        optionFlag32 = in.readBoolean();
        optionFlag29 = in.readBoolean();
        App.settingName = in.readUTF();
        App.settingPrimary = in.readInt();
        App.settingSecondary = in.readInt();
        App.settingEnabled = in.readBoolean();
        App.settingActive = in.readBoolean();
        App.settingLabel = in.readUTF();
        App.settingDetail = in.readUTF();
        App.settingLevel = in.readUnsignedByte();
        in.readBoolean();
        in.readBoolean();
        in.readByte();
        in.readBoolean();
        in.readBoolean();
        in.readBoolean();
        optionFlag58 = in.readBoolean();
        retryHttp = in.readBoolean();
        optionValue14 = in.readInt();
        optionText05 = in.readUTF();
        in.readBoolean();
        in.readByte();
        in.readBoolean();
        optionFlag65 = in.readBoolean();
        optionFlag68 = in.readBoolean();
        optionFlag69 = in.readBoolean();
        ViewState.offsetX = in.readInt();
        ViewState.offsetY = in.readInt();
        optionFlag67 = in.readBoolean();
        AppConfig.refreshToken = in.readUTF();
        AppConfig.accessToken = in.readUTF();
        AppConfig.setMidletId(in.readUTF());
        AppConfig.setStoredToken(in.readUTF());
        apiReady = in.readBoolean();
        pollInterval = in.readLong();
        AppConfig.retryDelay = in.readLong();
        AppConfig.setMidletCode(in.readUTF());
        AppConfig.setUserId(in.readUTF());
        optionValue01 = in.readInt();
        optionFlag01 = in.readBoolean();
        optionValue31 = in.readInt();
        setupDone = in.readBoolean();
        inputShown = in.readBoolean();
        return;
      }
      return;
    } catch (Throwable e) {
      // Any failure ends loading with the fields read so far already applied.
      return;
    }
  }

  /**
   * Removes a leading index of one or two characters starting with a digit, plus its '/'. "3/foo"
   * gives "foo" and "12/bar" gives "bar". A bare "3/" or text without such a prefix is returned
   * unchanged.
   */
  public static String stripIndexPrefix(String text) {
    if (text != null && text.length() > 0) {
      int slash = text.indexOf(47);
      if (Character.isDigit(text.charAt(0)) && (slash == 1 || slash == 2) && slash + 1 < text.length()) {
        return text.substring(slash + 1);
      }
    }
    return text;
  }

  /**
   * Adds to the usage counter. While awaitingUsage is set, each addition repaints, and reaching
   * 160 ends the wait, saves settings and wakes threads waiting on Entropy.pool.
   */
  public static void addUsage(int amount) {
    usageCounter += amount;
    if (awaitingUsage) {
      App.instance.refreshScreen();
      if (usageCounter >= 160) {
        awaitingUsage = false;
        saveSettings(false);
        notifyObject(Entropy.pool);
      }
    }
  }

  /**
   * Sums the per-glyph widths from glyphWidth, which measures by rendering when measureGlyphs is
   * set.
   */
  private static int measuredCharsWidth(int font, char[] chars, int offset, int length) {
    int width = 0;
    for (int n = offset; n < offset + length; n++) {
      width += glyphWidth(font, chars[n]);
    }
    return width;
  }

  /**
   * Loads the string table once from entry 65, which has bit 0x40 set and so comes from the jar.
   * Ids outside the table and missing strings give "?".
   */
  public static String localizedString(int id) {
    if (localizedStrings == null) {
      DataInputStream in = null;
      try {
        // Only format version 1 is read. Any other version leaves the table null, and loading is
        // tried again on the next call.
        if ((in = openResourceEntry(65)).readByte() == 1) {
          languageName = in.readUTF();
          // The array holds the stored count minus one. Two strings that follow are skipped before
          // the entries begin.
          localizedStrings = new String[in.readShort() - 1];
          in.readUTF();
          in.readUTF();
          for (int n = 0; n < localizedStrings.length; n++) {
            localizedStrings[n] = in.readUTF();
          }
        }
      } catch (Exception e) {} finally {
        closeQuietly(in);
      }
    }
    if (localizedStrings != null && id < localizedStrings.length && localizedStrings[id] != null) {
      return localizedStrings[id];
    }
    return "?";
  }

  /**
   * Returns the first 16 bytes of the fresh 32-byte output that newKeyStream writes into seed.
   */
  private static byte[] randomToken() {
    byte[] seed = new byte[32];
    newKeyStream(seed);
    byte[] token = new byte[16];
    System.arraycopy(seed, 0, token, 0, 16);
    return token;
  }

  /**
   * Replaces every occurrence of target. A replacement of 0 deletes it instead, and n-- makes the
   * loop look again at the char that moved into that position.
   */
  public static void replaceChar(StringBuffer buffer, int target, int replacement) {
    for (int n = 0; n < buffer.length(); n++) {
      if (buffer.charAt(n) == target) {
        if (replacement == 0) {
          buffer.deleteCharAt(n);
          n--;
        } else {
          buffer.setCharAt(n, (char) replacement);
        }
      }
    }
  }

  public static boolean hasPrefix(String text, String prefix) {
    if (text == null) {
      return false;
    }
    return text.startsWith(prefix);
  }

  /**
   * Builds a 9-slot field array: empty strings in slots 0 and 1, numbers in slots 3 to 6, a fresh
   * random 16-byte token in slot 7 and the shared all-0xFF token in slot 8. Slot 2 is left null.
   */
  public static Object[] newRequestFields() {
    Object[] fields;
    (fields = new Object[9])[0] = "";
    fields[1] = "";
    fields[3] = new Integer(0);
    fields[4] = new Integer(2);
    fields[5] = new Integer(97);
    fields[6] = new Integer(0);
    fields[7] = randomToken();
    // Every caller gets the same blankToken array, so changing it in one place changes it for all.
    if (blankToken == null) {
      blankToken = new byte[16];
      for (int n = 0; n < 16; n++) {
        blankToken[n] = -1;
      }
    }
    fields[8] = blankToken;
    return fields;
  }

  /**
   * Current time in ms, optionally shifted by the configured zone offset and by half an hour. For
   * example +3 h 30 min adds 12600000 ms.
   */
  public static long adjustedTime(boolean addHalfHour, boolean applyZone) {
    long now = System.currentTimeMillis();
    if (applyZone) {
      now += timeZoneHours * 60 * 60 * 1000 + timeZoneMinutes * 60 * 1000;
    }
    if (addHalfHour) {
      now += 1800000L;
    }
    return now;
  }

  /**
   * Builds a key stream from the entropy pool and clientKey and overwrites seed with fresh output
   * from that stream. seed must be at least 32 bytes.
   */
  public static synchronized BrowserSession newKeyStream(byte[] seed) {
    // The counter gives the pool a different input on every call.
    Entropy.pool.updateInt(keyCounter++);
    Entropy.pool.digest(seed);
    // Feeding the digest back into the pool means the next digest differs even without new
    // entropy.
    Entropy.pool.update(seed, 0, 32);
    BrowserSession stream;
    (stream = new BrowserSession((byte) 0)).mixIn(seed, 0);
    // clientKey joins the stream's key, so different clients derive different streams from the
    // same pool state.
    stream.addKeyBytes(clientKey, clientKey.length);
    // The caller's seed is overwritten with stream output and is not the raw pool digest.
    stream.fillRandom(seed, 0);
    return stream;
  }

  /**
   * Resizes an ARGB pixel array to targetHeight, keeping the aspect ratio, with filter 1 meaning
   * bilinear and any other value nearest-neighbour. Pixels come back opaque unless hasAlpha is
   * set.
   */
  public static int[] scalePixels(int[] pixels, int width, int height, int targetHeight, int filter, boolean hasAlpha) {
    if (width == targetHeight && height == filter) {
      return pixels;
    }
    // For example 100 by 40 scaled to height 20 gives a width of 50. The width is at least 1.
    int targetWidth = Math.max(1, width * targetHeight / height);
    // The source step per output pixel in 8.8 fixed point. 40 to 20 gives 512, two source pixels
    // per output pixel, and the same step is used for columns.
    int step = (height << 8) / targetHeight;
    int[] scaled = new int[targetWidth * targetHeight];
    for (int row = 0; row < targetHeight; row++) {
      // The integer source position comes from the high bits, and the low 8 bits of row * step
      // become the blend weight towards the next row.
      int sourceRow = Math.min(row * step >> 8, height);
      int rowFraction = row * step - (sourceRow << 8);
      for (int col = 0; col < targetWidth; col++) {
        int sourceCol = Math.min(col * step >> 8, width);
        int index = targetWidth * row + col;
        // Each channel is a weighted sum of four neighbours with weights out of 255. Dividing by
        // 65025, which is 255 squared, brings the result back to 0..255.
        if (filter == 1) {
          // bilinear interpolation of the four neighbouring pixels
          int colFraction = col * step - (sourceCol << 8);
          int nextCol = Math.min(sourceCol + 1, width - 1);
          int nextRow = Math.min(sourceRow + 1, height - 1);
          int topLeft = pixels[width * sourceRow + sourceCol];
          int topRight = pixels[width * sourceRow + nextCol];
          int bottomLeft = pixels[width * nextRow + sourceCol];
          int bottomRight = pixels[width * nextRow + nextCol];
          // The channels are added one at a time into this entry, so it starts from 0.
          scaled[index] = 0;
          int shift;
          // With alpha, four channels starting at bit 24 are blended. Without it only the three
          // colour channels are blended.
          if (hasAlpha) {
            shift = 24;
          } else {
            shift = 16;
          }
          for (; shift >= 0; shift -= 8) {
            int current = scaled[index];
            scaled[index] = current + (((topLeft >> shift & 0xff) * (255 - colFraction) * (255 - rowFraction)
                + (topRight >> shift & 0xff) * colFraction * (255 - rowFraction) + (bottomLeft >> shift & 0xff) * (255 - colFraction) * rowFraction
                + (bottomRight >> shift & 0xff) * colFraction * rowFraction) / 65025 << shift);
          }
        } else {
          scaled[index] = pixels[width * sourceRow + sourceCol];
        }
        // Without source alpha the result is forced opaque.
        if (!hasAlpha) {
          scaled[index] |= 0xff000000;
        }
      }
    }
    return scaled;
  }

  /**
   * UTF-8 encoder with two modes: with countOnly it only returns the byte count and out may be
   * null, otherwise it writes the bytes and returns how many were written. Unlike utf8Length, char
   * 0 is one byte here.
   */
  private static int encodeUtf8(char[] chars, int offset, int length, byte[] out, int outOffset, boolean countOnly) {
    int size = 0;
    int index = 0;
    while (index < length) {
      char ch;
      if ((ch = chars[index]) <= '\u007f') {
        if (countOnly) {
          size++;
          index++;
          continue;
        }
        out[size++] = (byte) ch;
        index++;
        continue;
      }
      if (ch > '\u07ff') {
        if (countOnly) {
          size += 3;
          index++;
          continue;
        }
        out[size++] = (byte) (0xe0 | ch >> 12 & 0xf);
        out[size++] = (byte) (0x80 | ch >> 6 & 0x3f);
        out[size++] = (byte) (0x80 | ch & 0x3f);
        index++;
        continue;
      }
      if (countOnly) {
        size += 2;
        index++;
        continue;
      }
      out[size++] = (byte) (0xc0 | ch >> 6 & 0x1f);
      out[size++] = (byte) (0x80 | ch & 0x3f);
      index++;
    }
    return size;
  }

  /**
   * Percent-encodes text as UTF-8. Printable ASCII other than '%' stays as it is, while space,
   * control characters, '%' and every non-ASCII byte become %xx in lowercase hex. For example 'é'
   * (U+00E9) gives %c3%a9. Null is returned unchanged.
   */
  public static String urlEncode(String text, boolean unused) {
    if (text == null) {
      return text;
    }
    StringBuffer buffer = new StringBuffer(text.length());
    int index = 0;
    while (index < text.length()) {
      char ch;
      if ((ch = text.charAt(index)) <= '\u007f') {
        // Characters such as '&', '=' and '?' are kept, so callers escape them themselves.
        if (ch != '%' && ch > ' ') {
          buffer.append(ch);
          index++;
          continue;
        }
        appendEscapedByte(buffer, ch);
        index++;
        continue;
      }
      // Chars above 0x7FF take three bytes and the rest two. Both finish with the low 6 bits in a
      // continuation byte.
      if (ch > '\u07ff') {
        appendEscapedByte(buffer, 0xe0 | ch >> 12 & 0xf);
        appendEscapedByte(buffer, 0x80 | ch >> 6 & 0x3f);
      } else {
        appendEscapedByte(buffer, 0xc0 | ch >> 6 & 0x1f);
      }
      appendEscapedByte(buffer, 0x80 | ch & 0x3f);
      index++;
    }
    return buffer.toString();
  }

  /**
   * Custom fonts add up their table widths per glyph. Platform fonts use Font.charsWidth, or
   * rendering-based measurement when measureGlyphs is set.
   */
  public static int charsWidth(int size, char[] chars, int offset, int length) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      BrowserSession custom = customFont(font);
      int width = 0;
      for (int end = offset + length; offset < end; offset++) {
        width += custom.glyphWidths[glyphIndex(chars[offset])];
      }
      return width;
    }
    if (!measureGlyphs) {
      return fonts[font].charsWidth(chars, offset, length);
    }
    return measuredCharsWidth(font, chars, offset, length);
  }

  /**
   * Measures with the font for size 0. A glyph index past the end of the custom width table falls
   * back to slot 120.
   */
  public static int defaultCharsWidth(int size, char[] chars, int offset, int length, int style) {
    int font;
    if ((font = fontIndex(0)) >= 6) {
      BrowserSession custom = customFont(font);
      int width = 0;
      int end = offset + length;
      for (int n = offset; n < end; n++) {
        int glyph = glyphIndex(chars[n]);
        width += custom.glyphWidths[glyph < custom.glyphWidths.length ? glyph : 120];
      }
      return width;
    }
    if (!measureGlyphs) {
      return fonts[font].charsWidth(chars, offset, length);
    }
    return measuredCharsWidth(font, chars, offset, length);
  }

  /**
   * Also measures with the size-0 font, with the same fallback to slot 120 for out-of-range
   * glyphs.
   */
  public static int charWidth(int size, int ch, int style) {
    int font;
    if ((font = fontIndex(0)) >= 6) {
      BrowserSession custom = customFont(font);
      int glyph = glyphIndex(ch);
      return custom.glyphWidths[glyph < custom.glyphWidths.length ? glyph : 120];
    }
    return glyphWidth(font, ch);
  }

  /**
   * Same routing as charsWidth, for a whole string.
   */
  public static int stringWidth(int size, String text) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      return customFont(font).stringWidth(text);
    }
    if (!measureGlyphs) {
      return fonts[font].stringWidth(text);
    }
    return measuredCharsWidth(font, text.toCharArray(), 0, text.length());
  }

  public static int textWidth(int size, String text) {
    return stringWidth(size, text);
  }

  /**
   * Sends a request on the current or a new connection. When switchServer is set, it first moves
   * to the next server allowed by transportMode and returns null once all servers are used up.
   */
  public static synchronized HttpInputStream sendRequest(Object[] fields, int[] status) throws IOException {
    BrowserSession connection = persistentConnection;
    // Switching always starts from a new connection.
    if (switchServer) {
      if (connection != null) {
        connection.close();
        connection = null;
      }
      // forceHttp selects mode 2, so socket servers are skipped.
      if (forceHttp) {
        transportMode = 2;
      }
      // An http server whose last attempt failed gets one retry with retryHttp set before the
      // index moves on. Every other case moves straight to the next index. For example, from -1
      // with [socket, http] and mode 2, index 0 is skipped and index 1 is chosen.
      do {
        if (serverAttemptIndex >= 0 && serverUrls[serverAttemptIndex].startsWith("http://")) {
          if (lastAttemptFailed && !retryHttp) {
            retryHttp = true;
          } else {
            serverAttemptIndex++;
            retryHttp = false;
          }
        } else {
          serverAttemptIndex++;
          retryHttp = false;
        }
        lastAttemptFailed = false;
        // Running past the list resets the attempt index so the next switch starts from the first
        // server.
        if (serverAttemptIndex >= serverUrls.length) {
          serverAttemptIndex = -1;
          return null;
        }
      } while (serverUrls[serverAttemptIndex].startsWith("socket://") ? transportMode == 2 : transportMode == 1);
      // Tokens and session keys belong to the old server and are dropped. The new choice is saved
      // at once.
      serverIndex = serverAttemptIndex;
      serverToken = null;
      serverSession = null;
      clearSessionKeys();
      saveSettings(false);
    } else if (connection != null && System.currentTimeMillis() - lastConnectionTime > 600000L) {
      connection.close();
      connection = null;
    }
    // The timestamp is taken before the request starts, so the idle time counts from the previous
    // request's start.
    lastConnectionTime = System.currentTimeMillis();
    if (connection == null) {
      connection = new BrowserSession();
      // Only socket connections are cached. Http requests get a new connection every time.
      if (serverUrls[serverIndex].startsWith("socket://")) {
        persistentConnection = connection;
      }
    }
    return connection.request(fields, status);
  }

  /**
   * Indexes the padding arrays by size + 6 and not through fontIndex, so sizes from -6 to 1 stay
   * inside the 8 entries.
   */
  public static int lineHeight(int size) {
    return fontHeight(size) + fontTopPadding[size + 6] + fontBottomPadding[size + 6];
  }

  /**
   * An unset or negative serverIndex falls back to the first URL.
   */
  public static String currentServerUrl() {
    return serverUrls[Math.max(0, serverIndex)];
  }

  /**
   * Looks up name in an '&'-separated query. A bare flag such as "a&b" gives "" for "b",
   * name=value gives the value with %XX decoded, and an absent name gives null. '+' is not turned
   * into a space.
   */
  public static String queryParameter(String query, String name) {
    if (query != null && name != null) {
      String padded;
      // Wrapping the query in '&' lets whole names match at the start and end, so "ab" does not
      // match a parameter called "b".
      if ((padded = new StringBuffer().append('&').append(query).append('&').toString())
          .indexOf(new StringBuffer().append('&').append(name).append('&').toString()) >= 0) {
        return "";
      }
      int index;
      if ((index = padded.indexOf(new StringBuffer().append('&').append(name).append('=').toString())) >= 0) {
        // The value starts after '&', the name and '='. The trailing '&' added above ends the last
        // value.
        int start = index + (name.length() + 2);
        String value = padded.substring(start, padded.indexOf(38, start));
        StringBuffer decoded;
        (decoded = new StringBuffer()).ensureCapacity(value.length());
        int percent;
        // Each %XX becomes one char from its two hex digits, so "x%20y" gives "x y". Multi-byte
        // UTF-8 escapes become separate chars, one per byte.
        for (; (percent = value.indexOf(37)) >= 0; value = value.substring(percent + 3, value.length())) {
          decoded.append(value.substring(0, percent))
              .append((char) Integer.parseInt(value.substring(percent + 1, percent + 3), 16));
        }
        return decoded.append(value).toString();
      }
    }
    return null;
  }

  /**
   * Reverses the shift fontIndex adds, which is two sizes per unit of fontSizeOffset.
   */
  public static int withoutFontOffset(int size) {
    return size - (fontSizeOffset << 1);
  }

  /**
   * Renders sample 10 pixels down on a white image and scans for ink to find how far glyphs reach
   * above and below the font's nominal box. The padding arrays only ever grow. Empty samples and
   * custom fonts are skipped.
   */
  public static void measureFontPadding(int font, String sample) {
    if (sample.length() == 0) {
      return;
    }
    if (font >= 6) {
      return;
    }
    Font measured;
    int width = (measured = fonts[font]).stringWidth(sample);
    int firstWidth = measured.charWidth(sample.charAt(0));
    // The extra 10 rows give room for ink above the drawing position.
    int height = measured.getHeight() + 10;
    Image image;
    Graphics g = (image = Image.createImage(width, height)).getGraphics();
    int[] row = new int[width];
    DrawUtils.fillColorRect(g, 0, 0, width, height, 16777215);
    // The background is read back after the white fill, because the device may store white as a
    // value other than 0xFFFFFF.
    image.getRGB(row, 0, 1, 0, 0, 1, 1);
    int background = row[0];
    g.setColor(0);
    g.setFont(measured);
    g.drawString(sample, 0, 10, 0);
    int top = 0;
    int bottom = 0;
    boolean found = false;
    boolean beyondFirst = false;
    // Scans from the bottom row up. The first ink found sets bottom and later rows keep moving top
    // up. bottom is 0 or less: the rows of ink between the image bottom and the lowest inked row,
    // counted as a negative number.
    for (int y = height - 1; y >= 0; y--) {
      image.getRGB(row, 0, width, 0, y, width, 1);
      for (int x = 0; x < width; x++) {
        if (row[x] != background) {
          if (!found) {
            found = true;
            bottom = y + 1 - height;
          }
          // Records whether the last inked pixel seen lies beyond the first character's width. The
          // last pixel seen comes from the topmost inked row.
          beyondFirst = x >= firstWidth;
          top = -y;
        }
      }
    }
    // When the highest ink lies past the first character, the top padding gets one extra pixel.
    if (beyondFirst) {
      top++;
    }
    if (extraGlyphPadding) {
      top++;
      bottom++;
    }
    // top + 10 is how far ink rises above the drawing position. Ink starting at row 8 gives 2
    // pixels of top padding.
    fontTopPadding[font] = (byte) Math.max(fontTopPadding[font], top + 10);
    fontBottomPadding[font] = (byte) Math.max(fontBottomPadding[font], bottom);
  }

  /**
   * Draws the first char alone, then the whole string, in an area the width of the first char.
   * Returns true if any pixel differs. chars must not be empty.
   */
  public static boolean drawsDifferently(char[] chars) {
    String text = new String(chars);
    char first = chars[0];
    Font font;
    Image image;
    Graphics g = (image = Image.createImage(Math.max((font = Font.getDefaultFont()).charWidth(first), 1),
        font.getHeight())).getGraphics();
    int[] single = new int[image.getWidth() * image.getHeight()];
    int[] whole = new int[image.getWidth() * image.getHeight()];
    g.setColor(16777215);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(0);
    g.drawChar(first, 0, 0, Graphics.TOP | Graphics.LEFT);
    image.getRGB(single, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    g.setColor(16777215);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(0);
    g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
    image.getRGB(whole, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    // Only the first char's area is compared, so the rest of the string counts only where it draws
    // into that area.
    boolean different = false;
    for (int n = 0; n < whole.length; n++) {
      if (whole[n] != single[n]) {
        different = true;
        break;
      }
    }
    return different;
  }

  /**
   * Custom fonts use their fixed height. Platform fonts add the measured top and bottom padding to
   * Font.getHeight.
   */
  public static int fontHeight(int size) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      return customFontHeight;
    }
    return fonts[font].getHeight() + fontTopPadding[font] + fontBottomPadding[font];
  }

  /**
   * Falls back to height plus bottom padding when the platform reports no positive baseline.
   */
  private static int baseline(int font) {
    if (fonts[font].getBaselinePosition() > 0) {
      return fonts[font].getBaselinePosition();
    }
    return fonts[font].getHeight() + fontBottomPadding[font];
  }

  /**
   * With measureGlyphs on, width is the rightmost inked column plus 2, found by drawing the char
   * black on a 32-pixel-wide white image and cached per font as a byte. Space and chars above 2047
   * use Font.charWidth. Ink reaching column 5 gives width 7.
   */
  private static int glyphWidth(int font, int ch) {
    if (measureGlyphs && ch != 32 && ch <= 2047) {
      if (charWidthCache[font][ch] != -1) {
        return charWidthCache[font][ch];
      }
      int height = fonts[fonts.length - 1].getHeight();
      if (measureImage == null) {
        measureImage = Image.createImage(32, height);
      }
      Graphics g;
      (g = measureImage.getGraphics()).setColor(-1);
      g.fillRect(0, 0, 32, height);
      g.setColor(0);
      g.setFont(fonts[font]);
      // Glyphs wider than 32 pixels are cut off, so their width is measured as at most 33.
      g.drawChar((char) ch, 0, 0, Graphics.TOP | Graphics.LEFT);
      int[] pixels = new int[height * 32];
      measureImage.getRGB(pixels, 0, 32, 0, 0, 32, height);
      // The bottom-right pixel serves as the background colour the device actually stores.
      int background = pixels[pixels.length - 1];
      int rightmost = 0;
      // Scans the pixels backwards. The first ink in a row is its rightmost, so the index jumps to
      // the row start and the loop's decrement then moves on to the row above.
      for (int n = height * 32 - 1; n >= 0; n--) {
        if (pixels[n] != background) {
          rightmost = Math.max(n & 0x1f, rightmost);
          n &= ~0x1f;
        }
      }
      return charWidthCache[font][ch] = (byte) (rightmost + 2);
    }
    return fonts[font].charWidth((char) ch);
  }

  public static void drawChars(Graphics g, int size, char[] chars, int offset, int length, int x, int y) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      BrowserSession custom;
      (custom = customFont(font)).setColor(g.getColor());
      // Custom fonts draw glyph by glyph, and each drawChar returns the advance for the next
      // glyph.
      for (int n = offset; n < offset + length; n++) {
        x += custom.drawChar(g, chars[n], x, y);
      }
      return;
    }
    g.setFont(fonts[font]);
    // Some devices draw char arrays badly, and drawCharsAsString draws the same text as a String.
    if (drawCharsAsString) {
      g.drawString(new String(chars, offset, length), x, y + fontTopPadding[font], Graphics.TOP | Graphics.LEFT);
      return;
    }
    // System fonts are shifted down by the measured top padding.
    g.drawChars(chars, offset, length, x, y + fontTopPadding[font], Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Custom fonts handle the HCENTER and RIGHT anchors by shifting x, then draw glyph by glyph.
   * Vertical anchors are not applied for them. Platform fonts are drawn shifted down by the top
   * padding.
   */
  public static void drawString(Graphics g, int size, String text, int x, int y, int anchor) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      BrowserSession custom = customFont(font);
      int length;
      if ((length = text.length()) != 0) {
        if ((anchor & Graphics.HCENTER) != 0) {
          x -= custom.stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
          x -= custom.stringWidth(text);
        }
        // The clip is saved and restored around the glyph loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        custom.setColor(g.getColor());
        for (int n = 0; n < length; n++) {
          int advance = custom.drawChar(g, text.charAt(n), x, y);
          if (x + advance > Integer.MAX_VALUE) {
            int left = Math.max(Integer.MAX_VALUE, clipX);
            g.setClip(left, clipY, clipWidth + clipX - left, clipHeight);
            n--;
          } else {
            x += advance;
          }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
      return;
    }
    g.setFont(fonts[font]);
    g.drawString(text, x, y + fontTopPadding[font], anchor);
  }

  // delta-encodes the glyph widths of a font, skipping the character ranges listed in pairs
  private static void encodeGlyphWidths(int font, int ch, boolean custom) {
    // custom selects table widths from the custom font and otherwise measured platform widths. ch
    // is the first character to encode, and output goes to metricsBuffer.
    BrowserSession customFont = custom ? customFont(font) : null;
    pendingBitCount = 0;
    currentBitWidth = 4;
    // The escape is the most negative value that fits in the current width, for example 1000
    // binary with 4 bits. Deltas are kept at magnitude 7 or less, so this pattern never stands for
    // a delta.
    escapeCode = 1 << currentBitWidth - 1;
    int previousWidth = 0;
    int previousDelta = Integer.MAX_VALUE;
    int repeatCount = 0;
    // Listed in pairs. When encoding reaches the first char of a pair, the chars up to and
    // including the second are skipped. The final 65536 is only a sentinel.
    int[] ranges = {1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751, 55296, 64255,
        65536};
    int rangeIndex = 0;
    while (ch <= 65535) {
      int width;
      if (custom) {
        width = customFont.glyphWidths[glyphIndex(ch++)];
      } else {
        width = glyphWidth(font, ch++);
      }
      encodedGlyphCount++;
      int delta = width - previousWidth;
      previousWidth = width;
      int magnitude = Math.abs(delta);
      // A repeated delta only counts up, unless this char begins a skipped range, which has to be
      // written out.
      if (delta == previousDelta && ch - 1 != ranges[rangeIndex]) {
        repeatCount++;
        continue;
      }
      if (repeatCount > 0) {
        // Runs of 1 to 3 are written as literal deltas. That leaves counts 1, 2 and 3 after an
        // escape free to mean width growth, a 16-bit count and the end.
        if (repeatCount < 4) {
          for (int n = 0; n < repeatCount; n++) {
            writeBits(previousDelta, currentBitWidth);
          }
          repeatCount = 0;
        } else {
          // Longer runs are written as the escape plus a count in double width. Counts above
          // 2^(2w-1), for example 128 with 4 bits, use command 2 and a 16-bit count.
          writeBits(escapeCode, currentBitWidth);
          if (repeatCount <= 1 << (currentBitWidth << 1) - 1) {
            writeBits(repeatCount, currentBitWidth << 1);
            repeatCount = 0;
          } else {
            writeBits(2, currentBitWidth << 1);
            writeBits(repeatCount, 16);
            repeatCount = 0;
          }
        }
      }
      // Grows the code width until the delta fits, each step written as the escape plus command 1.
      // A delta of 9 with 4 bits moves to 5 bits.
      while (magnitude >>> currentBitWidth - 1 != 0) {
        writeBits(escapeCode, currentBitWidth);
        writeBits(1, currentBitWidth << 1);
        currentBitWidth++;
        escapeCode = 1 << currentBitWidth - 1;
      }
      writeBits(delta, currentBitWidth);
      // At the start of a skipped range, a zero delta follows and a run covering the range's
      // length minus one is queued. ch jumps past the range, so those chars count as repeats of
      // the zero delta.
      if (ch - 1 == ranges[rangeIndex]) {
        delta = 0;
        writeBits(0, currentBitWidth);
        repeatCount = ranges[rangeIndex + 1] - ranges[rangeIndex] - 1;
        ch = ranges[rangeIndex + 1] + 1;
        rangeIndex += 2;
      }
      previousDelta = delta;
    }
    // A run still pending at the end is written with the 16-bit count form.
    if (repeatCount > 0) {
      writeBits(escapeCode, currentBitWidth);
      writeBits(2, currentBitWidth << 1);
      writeBits(repeatCount, 16);
    }
    // The escape plus command 3 ends the stream. Leftover bits are padded with zeros to a whole
    // byte.
    writeBits(escapeCode, currentBitWidth);
    writeBits(3, currentBitWidth << 1);
    if (pendingBitCount != 0) {
      metricsBuffer.write(bitAccumulator << 8 - pendingBitCount);
    }
    metricsBuffer.toByteArray();
  }

  /**
   * Builds fontMetrics. Its first 32 bytes are a digest of per-font ascent, height and sample
   * glyph widths, and with includeWidths each font's header and encoded width stream follow.
   */
  public static void buildFontMetrics(boolean includeWidths) {
    // A digest-only request is served from the cache when fontMetrics holds exactly the 32-byte
    // digest.
    if (!includeWidths && fontMetrics != null && fontMetrics.length == 32) {
      return;
    }
    BrowserSession hash = new BrowserSession(0);
    char[] samples = {' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u044e', '\u0406', '\u3041', '\u4e00',
        '\u330f'};
    metricsBuffer = new ExposedByteArrayOutputStream(32);
    metricsVersion = (lowMemory ? -55248 : 0) + 220991;
    for (int font = 0; font < 6; font++) {
      // fontIndex adds fontSizeOffset * 2 back, so passing font - 2 * fontSizeOffset asks for this
      // font index itself.
      int descent = Math.max(0, fontHeight(font - (fontSizeOffset << 1)) - baseline(font) - fontTopPadding[font]);
      int ascent = fontHeight(font - (fontSizeOffset << 1)) - descent;
      metricsBuffer.write(ascent);
      metricsBuffer.write(fontHeight(font - (fontSizeOffset << 1)));
      for (int n = 0; n < samples.length; n++) {
        metricsBuffer.write(glyphWidth(font, samples[n]));
      }
      // Each font's summary is hashed and then cleared from the buffer, so only the digest stays.
      hash.update(metricsBuffer.getBuffer(), 0, metricsBuffer.size());
      metricsBuffer.reset();
    }
    // Custom fonts are created, or memory is marked low, before it is known whether they can be
    // included.
    loadCustomFonts();
    if (!lowMemory) {
      hash.updateInt(1);
    }
    // Sets the stream length to 32 so the digest written into its backing array becomes the first
    // 32 bytes, and later writes follow it.
    metricsBuffer.setCount(32);
    hash.digest(metricsBuffer.getBuffer());
    if (includeWidths) {
      for (int font = 0; font < 6; font++) {
        int descent = Math.max(0, fontHeight(font - (fontSizeOffset << 1)) - baseline(font) - fontTopPadding[font]);
        int ascent = fontHeight(font - (fontSizeOffset << 1)) - descent;
        // Each per-font block is the font index, ascent and descent, then its width stream
        // starting at char 1.
        metricsBuffer.write(font);
        metricsBuffer.write(ascent);
        metricsBuffer.write(descent);
        encodeGlyphWidths(font, 1, false);
      }
      if (!lowMemory) {
        for (int font = 0; font < 2; font++) {
          metricsBuffer.write(font + 6);
          // The custom fonts get ascent customFontHeight - 2 and descent 2, numbered 6 and 7.
          metricsBuffer.write(customFontHeight - 2);
          metricsBuffer.write(2);
          encodeGlyphWidths(font, 1, true);
        }
      }
    }
    fontMetrics = metricsBuffer.toByteArray();
    // The buffer is dropped once copied. encodedGlyphCount goes back to -1 for the next build.
    metricsBuffer = null;
    encodedGlyphCount = -1;
  }

  /**
   * Appends the low bitCount bits of value to the stream, most significant bit first, and writes
   * each complete byte to metricsBuffer. Negative deltas are stored in two's complement, so -1 in
   * 4 bits is 1111.
   */
  private static void writeBits(int value, int bitCount) {
    bitAccumulator = (bitAccumulator << bitCount) | value & (1 << bitCount) - 1;
    pendingBitCount += bitCount;
    // Older bits stay above the pending ones in the accumulator. write() keeps only the low 8 bits
    // of each shifted value.
    while (pendingBitCount >= 8) {
      pendingBitCount -= 8;
      metricsBuffer.write(bitAccumulator >> pendingBitCount);
    }
  }

  /**
   * Copies a region of image into a new RGB image. With skipImageProcessing the platform's
   * createImage with the transform is used.
   */
  public static Image createRegion(Image image, int x, int y, int width, int height, int transform) {
    if (skipImageProcessing) {
      return Image.createImage(image, x, y, width, height, transform);
    }
    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, x, y, width, height);
    if (transform == Sprite.TRANS_ROT270) {
      int swap = width;
      width = height;
      height = swap;
    }
    // Without alpha support, partly transparent pixels have their alpha cleared to 0, so they
    // become fully transparent.
    if (!supportsAlpha) {
      for (int n = 0; n < pixels.length; n++) {
        if (pixels[n] >>> 24 != 255) {
          pixels[n] &= 0xffffff;
        }
      }
    }
    return Image.createRGBImage(pixels, width, height, true);
  }

  /**
   * Drops every cached image. With caching on it also sets up fresh empty structures.
   */
  public static void resetImageCache(String unused) {
    if (cacheImages) {
      imageCache = new Hashtable<>(20);
      imageCacheKeys = new Object[20];
      return;
    }
    imageCache = null;
    imageCacheKeys = null;
  }

  /**
   * Alpha-blends the pixels in parts (pixels, width, height) over background colours picked per
   * row, giving opaque pixels. Returns null unless parts has exactly three entries.
   */
  public static Image blendImage(Object[] parts, int[] background, int offset) {
    if (parts != null && parts.length == 3) {
      int width = (Integer) parts[1];
      int height = (Integer) parts[2];
      int[] source = (int[]) parts[0];
      int[] result = new int[width * height];
      for (int y = 0; y < height; y++) {
        // The background entries line up with the image's bottom rows, moved by offset and clamped
        // at both ends. A one-entry background gives one colour for all rows.
        int shade = clamp(y + offset + background.length - height - 1, 0, background.length - 1);
        int x = 0;
        while (x < width) {
          int index = y * width + x;
          // alpha + 1 runs from 1 to 256, so fully opaque source pixels keep their colour exactly.
          int alpha = (source[index] >>> 24) + 1;
          int mask = 16711680;
          // Each colour channel is mixed in place by weighting with alpha and 256 - alpha and
          // shifting down by 8. Pixels with alpha 3 or less take the background colour.
          if (alpha > 4) {
            for (int channel = 0; channel < 3; channel++) {
              result[index] |= alpha * (source[index] & mask) + (256 - alpha) * (background[shade] & mask) >>> 8 & mask;
              mask >>= 8;
            }
            x++;
            continue;
          }
          if (alpha > 252) {
            result[index] = source[index];
            x++;
            continue;
          }
          result[index] = background[shade];
          x++;
        }
      }
      return Image.createRGBImage(result, width, height, false);
    }
    return null;
  }

  /**
   * Drops cropBottom rows from the bottom, then scales to height. Width follows from the pixel
   * count, which keeps the aspect ratio.
   */
  public static Image scaleImage(Image image, int cropBottom, int height, int filter, boolean hasAlpha) {
    int rows = image.getHeight() - cropBottom;
    int width;
    int[] pixels = new int[(width = image.getWidth()) * rows];
    image.getRGB(pixels, 0, width, 0, 0, width, rows);
    int[] scaled;
    return Image.createRGBImage(scaled = scalePixels(pixels, width, rows, height, filter, hasAlpha), scaled.length / height, height, true);
  }

  /**
   * Saves the current clip and narrows it to its intersection with the rectangle, or to an empty
   * clip if they do not overlap. Each call must be paired with popClip.
   */
  public static void pushClip(Graphics g, int x, int y, int width, int height) {
    // A clip already held in the fields is pushed onto clipStack first, so nested pushes restore
    // in reverse order.
    if (clipSaved) {
      int[] saved;
      (saved = new int[4])[0] = savedClipX;
      saved[1] = savedClipY;
      saved[2] = savedClipWidth;
      saved[3] = savedClipHeight;
      clipStack.push(saved);
    }
    clipSaved = true;
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The new clip runs from the larger left and top edges to the smaller right and bottom edges.
    if (intersects(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
      g.setClip(Math.max(x, clipX), Math.max(y, clipY),
          x >= clipX ? clipX + clipWidth <= x + width ? clipX + clipWidth - x : width
          : x + width <= clipX + clipWidth ? x + width - clipX : clipWidth,
          y >= clipY ? clipY + clipHeight <= y + height ? clipY + clipHeight - y : height
          : y + height <= clipY + clipHeight ? y + height - clipY : clipHeight);
      return;
    }
    g.setClip(0, 0, 0, 0);
  }

  /**
   * Restores the clip held in the fields if there is one, otherwise the most recent one on the
   * stack. After pushes A and B, the first pop restores the clip from before B and the second pops
   * the clip from before A.
   */
  public static void popClip(Graphics g) {
    if (clipSaved) {
      clipSaved = false;
      g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      return;
    }
    // Popping more times than pushing throws EmptyStackException.
    int[] saved = (int[]) clipStack.pop();
    g.setClip(saved[0], saved[1], saved[2], saved[3]);
  }

  /**
   * Shortens text to fit maxWidth, adding the ellipsis, "..." by default, when it does not fit.
   * Text is first cut to 4096 chars.
   */
  public static String truncate(int size, String text, int maxWidth, String ellipsis) {
    if (ellipsis == null) {
      ellipsis = "...";
    }
    String clipped = text.substring(0, Math.min(text.length(), 4096));
    if (stringWidth(size, clipped) <= maxWidth) {
      return clipped;
    }
    // Room left for text after the ellipsis. A negative value makes fitChars return 0, leaving
    // only the ellipsis.
    int available = maxWidth - stringWidth(size, ellipsis);
    char[] chars = clipped.toCharArray();
    int fit = fitChars(size, chars, chars.length, available);
    return new StringBuffer().append(clipped.substring(0, fit)).append(ellipsis).toString();
  }

  /**
   * Returns the longest prefix length of chars whose width is at most maxWidth, by binary search
   * between low, which fits, and length, which does not.
   */
  public static int fitChars(int size, char[] chars, int length, int maxWidth) {
    if (charsWidth(size, chars, 0, length) <= maxWidth) {
      return length;
    }
    int low = 0;
    int middle = 0;
    while (length - low > 1) {
      middle = length + low >> 1;
      if (charsWidth(size, chars, 0, middle) >= maxWidth) {
        length = middle;
        continue;
      }
      low = middle;
    }
    // The last midpoint may be one too long, so it falls back to low when it overflows.
    if (charsWidth(size, chars, 0, middle) > maxWidth) {
      middle = low;
    }
    return middle;
  }

  private static void deleteRecordStore(String name) {
    try {
      RecordStore.deleteRecordStore(name);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Wakes every thread waiting on lock, holding its monitor as notifyAll requires.
   */
  public static void notifyObject(Object lock) {
    try {
      synchronized (lock) {
        lock.notifyAll();
      }
    } catch (Exception e) {}
  }

  /**
   * Closes whatever kinds of resource the object is. Null and any close failure are ignored.
   */
  public static void closeQuietly(Object resource) {
    try {
      if (resource instanceof RecordStore) {
        ((RecordStore) resource).closeRecordStore();
      }
      if (resource instanceof OutputStream) {
        ((OutputStream) resource).close();
      }
      if (resource instanceof InputStream) {
        ((InputStream) resource).close();
      }
      if (resource instanceof Connection) {
        ((Connection) resource).close();
      }
      return;
    } catch (Throwable e) {
      return;
    }
  }

  /**
   * Waits up to timeout ms on lock, or without limit when timeout is 0. Interruption ends the wait
   * quietly.
   */
  public static void waitOn(Object lock, int timeout) {
    try {
      synchronized (lock) {
        lock.wait(timeout);
      }
    } catch (Exception e) {}
  }

  // builds a canonical Huffman decoding tree from the code lengths
  public static void buildHuffmanTree(byte[] lengths, int count, short[] tree) {
    // Pairs of shorts form the nodes: tree[n] follows bit 0 and tree[n + 1] bit 1. A value with
    // bit 15 set is a leaf holding the symbol in its low bits.
    for (int n = 0; n < tree.length; n++) {
      tree[n] = 0;
    }
    // The root pair is at 0 and 1, so new pairs are handed out from index 2.
    short next = 2;
    int code = 0;
    // Codes are given out shortest first, and within one length in symbol order. code counts up
    // and doubles between lengths, as canonical Huffman coding requires.
    for (int bits = 1; bits <= 16; bits++) {
      for (short symbol = 0; symbol < count; symbol++) {
        if (lengths[symbol] == bits) {
          int node = 0;
          // Walks the code's bits from most significant down, creating internal nodes as needed. A
          // set bit picks the second entry of the pair.
          int bit = bits - 1;
          while (bit >= 0) {
            if ((code & 1 << bit) != 0) {
              node++;
            }
            if (bit == 0) {
              break;
            }
            // A zero entry means no child yet, so a new pair is allocated and linked.
            if (tree[node] == 0) {
              tree[node] = next;
              node = next;
              next += 2;
              bit--;
              continue;
            }
            node = tree[node];
            bit--;
          }
          // At the last bit the entry becomes the leaf for this symbol.
          tree[node] = (short) (symbol | 0x8000);
          code++;
        }
      }
      code <<= 1;
    }
  }

  /**
   * Writes '%' and two lowercase hex digits, padding values below 16 with a leading zero.
   */
  private static void appendEscapedByte(StringBuffer buffer, int value) {
    buffer.append('%');
    if (value < 16) {
      buffer.append('0');
    }
    buffer.append(Integer.toHexString(value));
  }

  /**
   * Escapes only NUL, '%', '&' and '=' as %00, %25, %26 and %3d, leaving all other chars as they
   * are.
   */
  public static void appendFieldEscaped(StringBuffer buffer, String text) {
    buffer.ensureCapacity(buffer.length() + text.length());
    int index = 0;
    while (index < text.length()) {
      char ch;
      if ((ch = text.charAt(index)) == '\0') {
        buffer.append("%00");
        index++;
        continue;
      }
      // These three chars are all 16 or more, so toString in base 16 always gives two digits.
      if ("%&=".indexOf(ch) >= 0) {
        buffer.append('%').append(Integer.toString(ch, 16));
        index++;
        continue;
      }
      buffer.append(ch);
      index++;
    }
  }

  /**
   * Decodes UTF-8 into out and returns the char count. It stops at the end of the input, when out
   * is full, or at the first truncated or malformed sequence. 4-byte lead bytes and stray
   * continuation bytes count as malformed.
   */
  public static int decodeUtf8(byte[] data, int offset, int length, char[] out) {
    int position = offset;
    int end = length + offset;
    int count = 0;
    int capacity = out.length;
    while (position < end && count < capacity) {
      int lead;
      // The top four bits of the lead byte give the sequence length: 0 to 7 one byte, 12 and 13
      // two bytes, 14 three bytes.
      switch ((lead = data[position] & 0xff) >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          position++;
          out[count++] = (char) lead;
          continue;
        // The sequence must fit inside the input and its continuation byte must match 10xxxxxx,
        // otherwise decoding stops.
        case 12:
        case 13:
          {
            position += 2;
            if (position > end) {
              return count;
            }
            byte second;
            if (((second = data[position - 1]) & 0xc0) != 128) {
              return count;
            }
            out[count++] = (char) ((lead & 0x1f) << 6 | second & 0x3f);
            continue;
          }
        case 14:
          {
            position += 3;
            if (position > end) {
              return count;
            }
            byte second = data[position - 2];
            byte third = data[position - 1];
            if ((second & 0xc0) == 128 && (third & 0xc0) == 128) {
              out[count++] = (char) ((lead & 0xf) << 12 | (second & 0x3f) << 6 | third & 0x3f);
              continue;
            }
            return count;
          }
        default:
          return count;
      }
    }
    return count;
  }

  /**
   * Reads a 2-byte big-endian length followed by that many UTF-8 bytes, as writeUTF stores them.
   * Returns null if the data is too short.
   */
  public static String readUtf(byte[] data, int offset) {
    try {
      int length;
      char[] chars = new char[length = readUnsignedShort(data, offset)];
      int count = decodeUtf8(data, offset + 2, length, chars);
      return new String(chars, 0, count);
    } catch (Throwable e) {
      return null;
    }
  }

  public static void putShort(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  public static void putInt24(int value, byte[] data, int offset) {
    data[offset] = (byte) (value >> 16);
    data[offset + 1] = (byte) (value >> 8);
    data[offset + 2] = (byte) value;
  }

  /**
   * Returns the records of a store. For "st" it returns only the record with the highest id, the
   * latest save, and for other stores ids 1 up to the record count.
   */
  private static synchronized Vector readRecords(String name) {
    RecordStore store = null;
    Vector records = new Vector<>();
    try {
      (store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
      // writeRecords adds the new settings record before deleting older ones, so the highest id is
      // the latest save.
      if ("st".equals(name)) {
        RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
        int latestId = -1;
        int count = enumeration.numRecords();
        for (int n = 0; n < count; n++) {
          latestId = Math.max(latestId, enumeration.nextRecordId());
        }
        records.addElement(store.getRecord(latestId));
      } else {
        int count = store.getNumRecords();
        for (int id = 1; id <= count; id++) {
          records.addElement(store.getRecord(id));
        }
      }
    } catch (Exception e) {
      // A failure returns whatever was collected, which may be an empty Vector.
      return records;
    } finally {
      closeQuietly(store);
    }
    return records;
  }

  /**
   * Writes data to store name and returns false if anything throws.
   */
  private static synchronized boolean writeRecords(String name, byte[] data, Vector unused, boolean force) {
    RecordStore store = null;
    boolean success = true;
    try {
      // For "st" the new record is added before the others are deleted, so a valid settings record
      // exists at every step.
      if ("st".equals(name) && (!deferSettingsSave || force)) {
        int newId = addRecord(store = RecordStore.openRecordStore(name, true), data);
        RecordEnumeration enumeration;
        int count = (enumeration = store.enumerateRecords(null, null, false)).numRecords();
        for (int n = 0; n < count; n++) {
          int id;
          if ((id = enumeration.nextRecordId()) != newId) {
            store.deleteRecord(id);
          }
        }
      } else {
        // Any other store, and "st" when a deferred save is not forced, is deleted and recreated
        // with a single record.
        deleteRecordStore(name);
        store = RecordStore.openRecordStore(name, true);
        if (data != null) {
          addRecord(store, data);
        }
      }
    } catch (Throwable e) {
      success = false;
      return success;
    } finally {
      closeQuietly(store);
    }
    return success;
  }

  /**
   * Opens without create: a missing store or record gives null.
   */
  private static byte[] readFirstRecord(int unused, String name) {
    RecordStore store = null;
    byte[] data = null;
    try {
      data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
    } catch (Exception e) {}
    closeQuietly(store);
    return data;
  }

  /**
   * Opens the store without creating it. Failure to open means it does not exist.
   */
  private static synchronized boolean recordStoreExists(String name) {
    RecordStore store = null;
    try {
      (store = RecordStore.openRecordStore(name, false)).getSizeAvailable();
    } catch (Exception e) {
      return false;
    } finally {
      closeQuietly(store);
    }
    return true;
  }

  /**
   * Stores data as a new record when recordId is -1, otherwise overwrites that record, after
   * deleting the whole store first when replace is set. Returns the record id.
   */
  public static synchronized int storeRecord(int recordId, byte[] data, String name, boolean replace) {
    if (replace) {
      deleteRecordStore(name);
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (recordId == -1) {
        recordId = addRecord(store, data);
      } else {
        byte[] padded = padRecord(data);
        store.setRecord(recordId, padded, 0, padded.length);
      }
    } catch (RecordStoreException e) {
      // the record id is returned unchanged
    } finally {
      closeQuietly(store);
    }
    return recordId;
  }

  /**
   * Entries starting with byte 67 go through DrawUtils.decodeImage, others through the platform
   * decoder; errors give null.
   */
  public static Image loadResourceImage(int id) {
    try {
      byte[] data;
      if ((data = readResourceEntry(id)) == null || data.length == 0) {
        return null;
      }
      if (data[0] == 67) {
        return DrawUtils.decodeImage(data, 0, data.length, 256, null);
      }
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads the index words of the slot chosen by the low 6 bits of id, then skips to the entry.
   * Returns its length.
   */
  private static int seekResourceEntry(int id, DataInputStream in) throws IOException {
    skipFully(in, 4 * (id & 0x3f));
    int start = in.readInt();
    // As in readResourceEntry, the length is the next offset + 4 - start.
    int length = in.readInt() + 4 - start;
    // Offsets count from the byte after the two index words just read.
    skipFully(in, start);
    return length;
  }

  public static void addTimeEntropy() {
    Entropy.pool.updateInt((int) System.currentTimeMillis());
  }

  /**
   * Drops the modulus, the signed data and the encrypted key, so prepareSessionKey has to start
   * over.
   */
  public static synchronized void clearSessionKeys() {
    sessionModulus = null;
    signedKeyData = null;
    encryptedKey = null;
    // sessionId takes the first 8 bytes of keySeed, which newKeyStream refreshes.
    System.arraycopy(keySeed, 0, sessionId, 0, 8);
  }

  public static void setTransferCancelled(boolean cancelled) {
    transferCancelled = cancelled;
  }

  /**
   * Limits timeout to between 10000 and 60000 ms, for example 5000 gives 10000 and 90000 gives
   * 60000.
   */
  public static long clampTimeout(long timeout, long unusedMin, long unusedMax) {
    long maxTimeout = 60000L;
    long limited = timeout > maxTimeout ? maxTimeout : timeout;
    long minTimeout = 10000L;
    if (limited < minTimeout) {
      return minTimeout;
    }
    return limited;
  }

  /**
   * When low is greater than high, low wins.
   */
  public static int clamp(int value, int low, int high) {
    return max(min(value, high), low);
  }

  public static int max(int first, int second) {
    if (first < second) {
      return second;
    }
    return first;
  }

  public static int min(int first, int second) {
    if (first > second) {
      return second;
    }
    return first;
  }

  public static int abs(int value) {
    if (value < 0) {
      return -value;
    }
    return value;
  }

  /**
   * Sizes come in even/odd pairs. fontSizeOffset moves the size by whole pairs and the result is
   * clamped to 0..6, or 0..4 when memory is low, while the parity of size is kept. With offset 1,
   * size 3 gives 5 and size 5 gives 7, the secondary custom font.
   */
  public static int fontIndex(int size) {
    return (clamp((fontSizeOffset << 1) + size, 0, lowMemory ? 4 : 6) & ~1) + (size & 1);
  }

  public static int resolveFont(int size) {
    return fontIndex(size);
  }

  /**
   * Same result as fontHeight.
   */
  public static int fontLineHeight(int size, int unused) {
    int font;
    if ((font = fontIndex(size)) >= 6) {
      return customFontHeight;
    }
    return fonts[font].getHeight() + fontTopPadding[font] + fontBottomPadding[font];
  }

  public static boolean isSectionEnabled(int section) {
    // A mask of 0 is treated as all five sections enabled and stored as 31.
    if (enabledSectionsMask == 0) {
      enabledSectionsMask = 31;
    }
    if (section == 0 && (enabledSectionsMask & 1) != 0) {
      return true;
    }
    if (section == 1 && (enabledSectionsMask & 2) != 0) {
      return true;
    }
    if (section == 2 && (enabledSectionsMask & 4) != 0) {
      return true;
    }
    if (section == 3 && (enabledSectionsMask & 8) != 0) {
      return true;
    }
    if (section == 4 && (enabledSectionsMask & 0x10) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Searches from the end, so the last matching index is returned, or -1 if there is none.
   */
  public static int indexOfValue(int value, int[] values) {
    int index = values.length;
    while (--index >= 0) {
      if (values[index] == value) {
        return index;
      }
    }
    return -1;
  }

  /**
   * rect is {x, y, width, height}. The right and bottom edges count as inside.
   */
  public static boolean containsPoint(int[] rect, int x, int y) {
    if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
      return true;
    }
    return false;
  }

  /**
   * Null tasks and failures while cancelling are ignored.
   */
  public static void cancelTask(TimerTask task) {
    if (task != null) {
      try {
        task.cancel();
        return;
      } catch (Throwable e) {
        return;
      }
    }
  }

  /**
   * Null timers and failures while cancelling are ignored.
   */
  public static void cancelTimer(Timer timer) {
    if (timer != null) {
      try {
        timer.cancel();
        return;
      } catch (Throwable e) {
        return;
      }
    }
  }

  /**
   * Wraps the stream in a UTF-8 reader for line-based reading.
   */
  public static LineReader newReader(InputStream in) {
    return new LineReader(new Utf8Reader(in));
  }

  /**
   * The first pass counts bytes so the second can fill an array of exactly that size.
   */
  public static byte[] toUtf8(String text) {
    char[] chars;
    byte[] data = new byte[encodeUtf8(chars = text.toCharArray(), 0, chars.length, null, 0, true)];
    encodeUtf8(chars, 0, chars.length, data, 0, false);
    return data;
  }

  /**
   * Opens text input for an element, either as a platform text box or, when inline input is
   * possible, in App's own editor. Any open popup is closed and App's hold state is cleared first.
   */
  public static void showTextBox(String title, String text, int mode, int kind, boolean unusedFlag, boolean inline,
      BrowserSession element, boolean unusedOption, int selectionMode) {
    int constraints = mode;
    Popup popup;
    if ((popup = Popup.active()) != null) {
      popup.close();
    }
    App.instance.clearHold();
    // A null title gets localized string 40.
    if (title == null) {
      title = localizedString(40);
    }
    String value = StringUtil.nullToEmpty(text);
    // Mode 1 means no constraints, and a password mode replaces every other constraint with
    // PASSWORD.
    if (mode == 1) {
      constraints = 0;
    }
    if ((mode & TextField.PASSWORD) != 0) {
      constraints = TextField.PASSWORD;
    }
    if (!predictiveInput) {
      constraints |= TextField.NON_PREDICTIVE;
    }
    boolean multiLine = false;
    // Mode 144 becomes a multi-line URL field of kind 14, with prediction off.
    if (mode == 144) {
      kind = 14;
      multiLine = true;
      mode = 4;
      constraints = TextField.URL | TextField.NON_PREDICTIVE;
    }
    int submitFlags;
    // Kind 9 is entered as a URL with prediction off and submits with flag 16. Every other kind
    // submits with flag 64.
    if (kind == 9) {
      submitFlags = 16;
      constraints = TextField.URL | TextField.NON_PREDICTIVE;
    } else {
      submitFlags = 64;
    }
    createTextBox(title, value, textBoxSize, textBoxDefaultSize, constraints);
    // Mode 0 fields are also multi-line.
    App.activeInput.multiLine = multiLine || mode == 0;
    App.activeInput.inputKind = kind;
    App.activeInput.selectionMode = selectionMode;
    boolean prepareElement = kind == 9 || kind == 3 || kind == 6;
    InputBox.addCommands(App.activeInput);
    App.instance.swallowCommand = swallowTextBoxCommand;
    App.activeInput.setCommandListener(App.instance);
    if (element == null) {
      element = App.getCurrentPageContent().focusedElement;
    }
    // The inline editor is used only when an input page exists, it lacks flag 8 and the element is
    // not inside a form. Kinds 9, 3 and 6 prepare the element first.
    if (inline && App.getInputPage() != null && !App.getInputPage().hasFlag(8) && App.getCurrentPageContent().formFor(element) == null) {
      if (prepareElement) {
        element.prepareInput();
      }
      App.instance.openEditor("", null, submitFlags, element);
      return;
    }
    // creating the text box may have failed, leaving activeInput null, in which case nothing is
    // shown.
    if (App.activeInput != null) {
      show(App.activeInput);
    }
  }

  /**
   * Creates the text box and stores it in App.activeInput. If that fails it falls back to an empty
   * 256-char box with no constraints, and if that fails too activeInput becomes null.
   */
  private static InputBox createTextBox(String title, String text, int maxSize, int initialSize, int constraints) {
    try {
      String value = StringUtil.nullToEmpty(text);
      String label = StringUtil.nullToEmpty(title);
      App.inputLength = value.length();
      App.activeInput = new InputBox(label, value, maxSize, initialSize, constraints, true);
    } catch (Throwable e) {
      try {
        // The fallback box starts empty, so the recorded input length is 0.
        App.inputLength = 0;
        App.activeInput = new InputBox("", "", 256, 256, 0, false);
      } catch (Throwable e1) {
        App.activeInput = null;
      }
    }
    return App.activeInput;
  }

  /**
   * Finds the largest maximum size the platform accepts, trying 64 less each time from 10240, or
   * from the earlier result, down to 128. setMaxSize returns the size actually applied.
   */
  public static void detectTextBoxLimits() {
    InputBox probe = createTextBox("", "", 128, 128, 0);
    int size;
    if (textBoxMaxSize > 0) {
      size = textBoxMaxSize;
    } else {
      size = 10240;
    }
    for (; size >= 128; size -= 64) {
      if (probe.setMaxSize(size) == size) {
        textBoxMaxSize = size;
        break;
      }
    }
    // A configured size outside 128 to the detected maximum is replaced by the maximum, or by
    // 10240 if none was found.
    if (textBoxSize < 128 || textBoxSize > textBoxMaxSize) {
      if (textBoxMaxSize > 0) {
        textBoxSize = textBoxMaxSize;
      } else {
        textBoxSize = 10240;
      }
    }
    // The initial size may not exceed the maximum size.
    if (textBoxDefaultSize < 128 || textBoxDefaultSize > textBoxSize) {
      textBoxDefaultSize = textBoxSize;
    }
  }

  /**
   * Makes screen current, with null meaning App's main canvas. Text boxes leave full-screen mode
   * and start the platform watcher, and returning to another screen turns full screen back on when
   * switchFullScreen is set.
   */
  public static void show(Displayable screen) {
    if (screen == null) {
      screen = App.instance;
    }
    if (screen instanceof InputBox) {
      if (switchFullScreen) {
        App.instance.setFullScreenMode(false);
      }
      startTextBoxWatcher((InputBox) screen);
    }
    // Setting the screen that is already current only requests a repaint.
    if (App.display.getCurrent() != screen) {
      App.display.setCurrent(screen);
      if (!(screen instanceof InputBox) && switchFullScreen) {
        App.instance.setFullScreenMode(true);
        return;
      }
    } else {
      App.requestRepaint();

    }
  }

  /**
   * True only when the rectangles overlap by at least one pixel. Touching edges and rectangles of
   * zero width or height do not count.
   */
  public static boolean intersects(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
    if (x < otherX + otherWidth && x + width > otherX && y < otherY + otherHeight && y + height > otherY) {
      return true;
    }
    return false;
  }
}
