import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class App extends Canvas implements Runnable, CommandListener {
    private int pointerState;
    /**
     * Counts pointer presses; fireLongPress acts only when the id it is given still equals this
     * count, so a newer press cancels a pending long press.
     */
    private int pressCount;
    public static boolean initialized;
    public static int frameIndex;
    /**
     * Start-up stage counter, incremented by run as each stage completes.
     */
    private int step;
    /**
     * Logo for the loading screen; loaded on the first loading paint and released once the app is
     * ready.
     */
    private Image logoImage;
    /**
     * Spinner strip of spinnerFrames frames stacked vertically; each loading paint draws frame
     * spinnerIndex and advances it, wrapping after the last. With 6 frames in a 120-pixel strip,
     * spinnerFrameHeight is 20 and frame 2 starts at y 40.
     */
    private Image spinnerImage;
    private int spinnerWidth;
    private int spinnerHeight;
    private int spinnerFrameHeight;
    private int spinnerFrames;
    private int spinnerIndex;
    /**
     * Repeating 500 ms task started by startRedraw and stopped by cancelRedraw; null means none is
     * running.
     */
    private TimerTask redrawTask;
    /**
     * Throwaway image used by the scaling and blitting benchmarks in run.
     */
    private Image scratchImage;
    /**
     * Fixed table of 42 command slots filled in run (slot 41 also by setOpenCommand). leftCommand,
     * centerCommand and rightCommand are indexes into it, slot 23 is a blank command meaning no
     * command on that soft key, and getCommandUrl maps slots to the URLs that perform them.
     */
    public static final Command[] commands = new Command[42];
    /**
     * Start time for the animated dots in the progress text: (now - animStartTime) >> 9 & 3 gives
     * 0 to 3 dots, one step every 512 ms.
     */
    private static long animStartTime;
    /**
     * Set at the end of start-up in run; until then paint shows the logo screen and dispatchKey
     * and the pointer handlers ignore input.
     */
    private boolean ready;
    public static String userAgent;
    public static boolean forceRedraw;
    public static String statusText = "";
    /**
     * Starts true; while it is true run waits, paint shows the loading screen and input is
     * ignored. It is cleared outside this class.
     */
    public static boolean loading = true;
    public static String lastError = "";
    public static String defaultText = "0";
    public static int fontScale = 1;
    public static int[] colors;
    /**
     * True when the pointer was used last: a dispatched key clears it and a pointer press sets it,
     * and isFocusHidden draws the focus frame only for key users. Starts as the device's pointer
     * support.
     */
    public boolean pointerDown;
    public static boolean debugEnabled;
    public static int retryLimit = 3;
    /**
     * Key that paint re-dispatches while holdCounter is 0 or more.
     */
    private int pendingKey;
    /**
     * Repeat count of the held key, or -1 when no key is held; startKeyRepeat sets 0, paint raises
     * it before each repeat dispatch, and clearHold resets it.
     */
    private int holdCounter;
    /**
     * Height in pixels of the soft-key bar, computed in initLayout and used for hit tests, drawing
     * and repaint regions.
     */
    public static int barHeight;
    public FileStore fileStore;
    /**
     * Raw code of the last accepted key press; keyReleased acts only on the release of this code
     * and then sets Integer.MAX_VALUE so a second release is ignored.
     */
    private int lastKeyCode;
    /**
     * Index into commands of the command on the left soft key; centerCommand and rightCommand work
     * the same way for select and the right soft key.
     */
    public static int leftCommand;
    public static int rightCommand;
    public static int centerCommand;
    /**
     * When true the next commandAction call is dropped and the flag cleared.
     */
    public boolean swallowCommand;
    /**
     * Soft-key indexes last installed as native commands; drawSoftkeys rebuilds the native command
     * set only when one of the three differs.
     */
    private static int lastLeft;
    private static int lastRight;
    private static int lastCenter;
    /**
     * Whether the select command (slot 1) should be shown; reapplied after native commands are
     * rebuilt when AppSettings.blackBerry is set.
     */
    private static boolean selectCommandShown;
    /**
     * Key codes that auto-repeat outside input sessions; initialised empty, so isRepeatKey then
     * returns true only through its input-session rule.
     */
    public static final int[] repeatKeys;
    /**
     * Time at which the held key next fires, checked by repeatTick.
     */
    private long deadline;
    /**
     * 40 ms ticker that calls repeatTick when the device does not deliver key repeats itself; null
     * when stopped.
     */
    private ScheduledTask repeatTask;
    /**
     * Global history: each element is an Object[] record whose element 8 holds the cached Page, or
     * null once it has been freed.
     */
    public static Vector historyRecords;
    /**
     * Set when a held key is due to repeat; the next paint dispatches pendingKey and clears it, so
     * repeats never outrun painting.
     */
    private boolean keyPending;
    /**
     * Key sequence that recordKey compares with the last keys pressed; keyHistory has the same
     * length.
     */
    private static final int[] keyHistoryTemplate;
    /**
     * Time of the last left soft-key release while softkeyDebounce is on, or -1; a press within
     * 100 ms of it counts as a bounce.
     */
    private static long leftSoftReleaseTime;
    private int[] keyHistory;
    /**
     * Set when a left soft-key press was rejected as a bounce, so its matching release is ignored
     * too.
     */
    private static boolean leftSoftBounced;
    /**
     * Object under the pointer at press time (BrowserSession, Command, FormatToolbar or
     * VirtualKeyboard). Key handlers ignore keys while it is set, and release clears it.
     */
    private Object pressedTarget;
    /**
     * Stack of open BrowserSession objects: the last element is the top, receives keys and is what
     * getInputPage returns; paint draws from bottom to top. The first element is the base session
     * pushed in run.
     */
    public static final Vector pageStack;
    /**
     * Last value of isSoftkeyAvailable seen by paint; a change re-lays out every session because
     * the bar takes or gives back space.
     */
    private boolean softkeyLayout;
    /**
     * Whether paint draws the title bar, its shadow and the ticker after the overlay session.
     */
    public static boolean drawOverlay;
    /**
     * Title bar height: the larger of 10 and the bold small font height, plus 3.
     */
    public static int topBarHeight;
    /**
     * Height of the page icon in the title bar: topBarHeight minus 4, capped at 16.
     */
    public static int bannerHeight;
    /**
     * Logical size used for layout and drawing; equals the canvas size in portrait and is swapped
     * in landscape, while physicalWidth and physicalHeight keep the canvas size.
     */
    public static int displayWidth;
    public static int displayHeight;
    public static int physicalWidth;
    public static int physicalHeight;
    /**
     * Time text drawn centred in the soft-key bar when there is no center command and no progress;
     * set by updateClock.
     */
    private String clockText;
    /**
     * Scaled toolbar resource used as a nine-slice background for both the title bar and the
     * soft-key bar; null when the resource is missing.
     */
    private Image toolbarImage;
    public Image toolIcon;
    private Image toolIconSmall;
    private Image toolIconLarge;
    private Image menuIcon;
    /**
     * Sprite over offscreenImage with a 90-degree transform, used to copy the landscape buffer
     * onto the canvas.
     */
    private static Sprite sprite;
    private Image menuBackground;
    private int menuOffsetY;
    /**
     * Bytes of resource entry 3, read once by loadResources.
     */
    public static byte[] resourceBytes;
    /**
     * One column of the toolbar image scaled to topBarHeight, one ARGB value per row, blended
     * behind the menu icon.
     */
    public int[] barGradient;
    /**
     * Translucent strips built lazily by buildGradients at displayWidth; sizeChanged drops them so
     * they are rebuilt at the new width.
     */
    private Image gradientImage;
    private Image shadowImage;
    public static Image dotImage;
    public static Image dotImage2;
    public static Image dotImage3;
    public static Image dotImage4;
    public static Image dotImage5;
    public static Image shadowTopRight;
    public static Image shadowRight;
    public static Image shadowBottomRight;
    public static Image shadowBottom;
    public static Image shadowBottomLeft;
    public static String settingName = "";
    public static int settingPrimary;
    public static int settingSecondary;
    public static boolean settingEnabled;
    public static boolean settingActive;
    public static String settingLabel = "";
    public static String settingDetail = "";
    public static int settingLevel;
    /**
     * needsRepaint stays true from a repaint request until paint consumes it, so requests made
     * meanwhile do not call repaint again; repaintPending asks paint to schedule one more frame,
     * which keeps animations running.
     */
    private static boolean needsRepaint;
    private static boolean repaintPending;
    /**
     * Low 32 bits of the time the current frame started; animateValue measures elapsed time
     * against it, so every tween in one frame uses the same instant.
     */
    private static int lastPaintMillis;
    /**
     * Task firing once a minute to refresh the clock, present only while AppSettings.showClock is
     * on.
     */
    private TimerTask minuteTask;
    /**
     * Off-screen buffer used when doubleBuffer or landscape is on; allocated in paint, released by
     * sizeChanged when its size no longer matches, and counted in AppSettings.imageMemory.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static Graphics targetGraphics;
    /**
     * Text box currently shown for form input; inputLength is the length of its text before
     * showInputDialog cut it to the box size.
     */
    public static InputBox activeInput;
    public static int inputLength;
    /**
     * Shared timer for key repeat, clock, redraw, hint and long-press tasks.
     */
    public static Timer timer;
    /**
     * The single canvas, set by the constructor; static helpers such as requestRepaint and
     * showToast call through it.
     */
    public static App instance;
    /**
     * Display the canvas is shown on; it must be set before the constructor runs because probing
     * reads its colour and alpha counts.
     */
    public static Display display;
    public static String platformName;
    /**
     * Ticker text scrolled across the title bar; toastX is its current left edge, toastStart the
     * start time of the current pass and toastCount the number of finished passes.
     */
    private static String toastText;
    private static int toastWidth;
    private static int toastX;
    private static int toastCount;
    private static int toastStart;
    /**
     * Flag passed to startKeyRepeat; cleared by clearHold.
     */
    public boolean repeatFlag;
    /**
     * Reused buffer for the progress text in the soft-key bar.
     */
    private final StringBuffer infoBuffer = new StringBuffer();
    /**
     * URL with the openp: prefix that command slot 41 opens, set by setOpenCommand.
     */
    private static String openCommandUrl;
    /**
     * True while a size, keyboard or toolbar change is relaying out the pages.
     */
    public boolean updatingInput;
    // The device delivers text characters itself (TextEditor takes keys as typed, without the multi-tap map).
    public boolean nativeInput;
    /**
     * Localised text that replaces the page title while set and ApiRequest.isReady() holds;
     * overlayMode keeps the last mode given to setOverlay.
     */
    private String overlayText;
    public int overlayMode;
    /**
     * Repeating 500 ms hint task, or null when no hint runs.
     */
    private ScheduledTask hintTask;

    static
    {
        new Vector();
        repeatKeys = new int[] {};
        keyHistoryTemplate = new int[] {};
        // -1 means no left soft-key release has been recorded, so no press can count as a bounce.
        leftSoftReleaseTime = -1L;
        pageStack = new Vector();
        drawOverlay = true;
    }

    /**
     * Probes the device in a fixed order (string properties, graphics and pointer abilities, file
     * API, platformType, per-platform flags, stored settings, fonts, full-screen mode), then shows
     * the canvas and starts run on a new thread. Later steps overwrite flags set by earlier ones,
     * so moving a block changes the outcome.
     */
    public App()
    {
        step = 0;
        swallowCommand = false;
        holdCounter = -1;
        // Sized like the template so recordKey can compare position by position.
        keyHistory = new int[keyHistoryTemplate.length];
        pointerState = 0;
        clockText = "";
        // timer and instance are set first because the probes below and later static helpers go
        // through them.
        timer = new Timer();
        instance = this;
        AppSettings.installResources();
        // Lower-cased copies of the user-agent application property, the platform and the model; a
        // missing value becomes an empty string so the checks below can call string methods
        // without null tests.
        String ua = (AppSettings.userAgentProperty = AdWindow.instance.getAppProperty("Operette-UA")) != null
                ? AppSettings.userAgentProperty.toLowerCase() : "";
        String platformLower = (platformName = AppSettings.systemProperty("microedition.platform")) != null
                ? platformName.toLowerCase() : "";
        String rawModel;
        String model = (rawModel = AppSettings.systemProperty("device.model")) != null ? rawModel.toLowerCase() : "";
        int numAlphaLevels;
        // More than 2 alpha levels counts as alpha support and more than 4 as full alpha: a device
        // reporting 256 gets both, one reporting 2 gets neither.
        AppSettings.supportsAlpha = (numAlphaLevels = display.numAlphaLevels()) > 2;
        AppSettings.hasFullAlpha = numAlphaLevels > 4;
        AppSettings.hasPointer = instance.hasPointerEvents();
        AppSettings.hasPointerMotion = instance.hasPointerMotionEvents();
        // The probe chars are hidden in this code (empty arrays); drawsDifferently needs at least one char.
        if (!(AppSettings.charsSupported = new char[] {}.length > 0 && AppSettings.drawsDifferently(new char[] {})))
        {
            AppSettings.charsSupported = new char[] {}.length > 0 && AppSettings.drawsDifferently(new char[] {});
        }
        // The first FileConnection class found fixes fileApi; defaultFileApi keeps that value, and
        // only the standard javax.microedition.io.file API (value 3) turns the file store on by
        // default.
        if (AppSettings.classExists("com.motorola.io.file.FileConnection"))
        {
            AppSettings.fileApi = 5;
        }
        else if (AppSettings.classExists("com.motorola.io.FileConnection"))
        {
            AppSettings.fileApi = 1;
        }
        else if (AppSettings.classExists("javax.microedition.io.file.FileConnection"))
        {
            AppSettings.fileApi = 3;
        }
        else if (AppSettings.classExists("com.siemens.mp.io.file.FileConnection"))
        {
            AppSettings.fileApi = 2;
        }
        AppSettings.defaultFileApi = AppSettings.fileApi;
        AppSettings.fileStoreEnabled = AppSettings.fileApi == 3;
        AppSettings.fileReadPermission = AdWindow.instance.checkPermission("javax.microedition.io.Connector.file.read");
        AdWindow.instance.checkPermission("javax.microedition.io.Connector.file.write");
        if (ua.indexOf("sagem") >= 0)
        {
            AppSettings.platformType = 5;
            AppSettings.swapSoftkeys = true;
        }
        if (platformLower.startsWith(""))
        {
            AppSettings.platformType = 8;
        }
        // Classifies the device into platformType from the platform string, vendor-specific
        // classes and system properties; the first matching branch sets the value, and the
        // per-platform blocks further down read it.
        if (platformLower.startsWith("rim wireless"))
        {
            AppSettings.platformType = 7;
        }
        else if (platformLower.indexOf("nokia") < 0 && !platformLower.equals("siemens_sx1")
                && !platformLower.equals("sendo x") && !platformLower.equals("panasonic x700"))
        {
            if (platformLower.indexOf("palm") >= 0 && !platformLower.startsWith("windows ce"))
            {
                AppSettings.platformType = 6;
            }
            else if (AppSettings.classExists(""))
            {
                AppSettings.platformType = 2;
            }
            else if (!AppSettings.classExists("com.motorola.phonebook.PhoneBookRecord")
                    && !AppSettings.classExists("com.motorola.Dialer")
                    && !AppSettings.classExists("com.motorola.phone.Dialer")
                    && !AppSettings.classExists("com.motorola.graphics.j3d.Light")
                    && !AppSettings.classExists("com.motorola.lwt.ComponentScreen")
                    && !AppSettings.classExists("com.motorola.game.GameScreen")
                    && !AppSettings.classExists("com.motorola.funlight.FunLight")
                    && !AppSettings.classExists("com.motorola.multimedia.Lighting")
                    && !AppSettings.classExists("com.motorola.io.ConnectorEvent")
                    && !AppSettings.classExists("com.motorola.extensions.ScalableJPGImage")
                    && AppSettings.systemProperty("batterylevel") == null
                    && AppSettings.systemProperty("BatteryLevel") == null
                    && !AppSettings.classExists("com.mot.iden.multimedia.Lighting"))
            {
                if (platformLower.indexOf("sonyericsson") < 0 && !platformLower.equals("symbian os")
                        && !platformLower.startsWith("")
                        && (AppSettings.systemProperty("com.sonyericsson.IMEI") == null
                                && AppSettings.systemProperty("com.sonyericsson.imei") == null
                                || platformLower.startsWith("sonimxp3.20")))
                {
                    if (!AppSettings.classExists("com.samsung.util.AudioClip")
                            && !AppSettings.classExists("com.samsung.util.LCDLight")
                            && !AppSettings.classExists("com.samsung.util.SM")
                            && !AppSettings.classExists("com.samsung.util.SMS")
                            && !AppSettings.classExists("com.samsung.util.Vibration") && !model.startsWith(""))
                    {
                        if (platformLower.startsWith("sagem"))
                        {
                            AppSettings.swapSoftkeys = false;
                            AppSettings.platformType = 5;
                        }
                    }
                    else
                    {
                        AppSettings.platformType = 4;
                    }
                }
                else
                {
                    AppSettings.platformType = 3;
                }
            }
            else
            {
                AppSettings.platformType = 1;
            }
        }
        else
        {
            AppSettings.platformType = 0;
        }
        boolean isJblend = AppSettings.classExists("com.jblend.util.Case");
        String profiles = AppSettings.systemProperty("microedition.profiles");
        int width = instance.getWidth();
        int height = instance.getHeight();
        int numColors = display.numColors();
        String configuration;
        boolean configMatch = (configuration = AppSettings.systemProperty("microedition.configuration")) != null
                && configuration.indexOf("") >= 0;
        // Screens up to 128 pixels wide count as small, except on platformType 3.
        if (width <= 128 && AppSettings.platformType != 3)
        {
            AppSettings.smallScreen = true;
        }
        boolean skipSmsCheck = false;
        // Sets key-handling and touch flags for each platformType; within a case a later test can
        // undo an earlier one.
        switch (AppSettings.platformType)
        {
            case 0:
                AppSettings.keyMode = 4;
                if (platformLower.indexOf("") != -1 || platformLower.indexOf("") != -1
                        || platformLower.indexOf("") != -1 || platformLower.indexOf("") != -1
                        || platformLower.startsWith("nokia9300/") || platformLower.startsWith("")
                        || platformLower.startsWith("nokia9500/"))
                {
                    AppSettings.keyMode = 10;
                    AppSettings.extendedKeys = true;
                }
                if (platformLower.startsWith("nokian") || platformLower.startsWith("")
                        || System.getProperty("com.nokia.mid.countrycode") != null
                        || platformLower.startsWith("nokia6124") || platformLower.startsWith("nokia6120")
                        || platformLower.startsWith("nokia6121") || platformLower.startsWith("nokia5700")
                        || platformLower.startsWith("nokia6110") || platformLower.startsWith("nokia5500"))
                {
                    AppSettings.extendedKeys = true;
                }
                if (platformLower.startsWith(""))
                {
                    AppSettings.extendedKeys = false;
                }
                if (!AppSettings.hasPointer)
                {
                }
                break;
            case 1:
                if (AppSettings.classExists("com.mot.iden.multimedia.Lighting"))
                {
                    AppSettings.keyMode = 6;
                }
                else
                {
                    AppSettings.keyMode = 5;
                }
                if (!AppSettings.hasPointer)
                {
                }
                break;
            case 2:
                AppSettings.keyMode = 7;
                if (platformLower.startsWith(""))
                {
                    AppSettings.keyMode = 0;
                }
                break;
            case 3:
                if (platformLower.indexOf("") == -1 && platformLower.indexOf("") == -1)
                {
                    AppSettings.extendedKeys = true;
                }
                AppSettings.keyMode = 3;
                if (platformLower.indexOf("symbian") >= 0)
                {
                    AppSettings.keyMode = 0;
                    break;
                }
                if (platformLower.indexOf("") >= 0)
                {
                    AppSettings.keyMode = 0;
                    break;
                }
                if (platformLower.indexOf("") < 0 && platformLower.indexOf("") < 0 && platformLower.indexOf("") < 0)
                {
                    break;
                }
                AppSettings.keyMode = 10;
                break;
            case 4:
                if (platformLower.startsWith(""))
                {
                    AppSettings.touchMode = 1;
                }
                if (model.endsWith(""))
                {
                    AppSettings.touchLevel = 1;
                }
                AppSettings.keyMode = 8;
                if (ua.indexOf("") != -1)
                {
                    AppSettings.extendedKeys = true;
                }
                break;
            case 6:
                AppSettings.keyMode = 13;
                AppSettings.extendedKeys = true;
                break;
            case 7:
                AppSettings.keyMode = 0;
                AppSettings.extendedKeys = true;
                break;
            default:
                AppSettings.keyMode = 2;
                if (AppSettings.hasPointer && platformLower.indexOf("emulator") == -1)
                {
                    AppSettings.touchMode = 1;
                }
                if (platformLower.startsWith(""))
                {
                    AppSettings.touchMode = 0;
                    AppSettings.extendedKeys = true;
                    break;
                }
                if (AppSettings.platformType == 8 && platformLower.startsWith(""))
                {
                    break;
                }
                if (platformLower.indexOf("motoq") >= 0)
                {
                    AppSettings.extendedKeys = false;
                    AppSettings.keyMode = 10;
                    AppSettings.touchMode = 1;
                    AppSettings.nativeKeyRepeat = true;
                    break;
                }
                if (platformLower.indexOf("palm treo 700w") >= 0)
                {
                    AppSettings.extendedKeys = true;
                    AppSettings.keyMode = 10;
                    AppSettings.nativeKeyRepeat = true;
                    break;
                }
                if (!isJblend && !platformLower.equals("jbed-fastdac") && platformLower.indexOf("windows") < 0
                        && platformLower.indexOf("intent") < 0
                        && (!platformLower.equals("jbed") || height <= 128 || width <= 128))
                {
                    break;
                }
                AppSettings.touchMode = 1;
                break;
        }
        // A carrier utility class together with key mode 2 switches to key mode 9 and extended
        // keys.
        if (AppSettings.classExists("com.sprintpcs.util.System") && AppSettings.keyMode == 2)
        {
            AppSettings.keyMode = 9;
            AppSettings.extendedKeys = true;
        }
        // Per-model quirks for platformType 0, matched by prefixes of the platform string; for
        // example a screen exactly 176 pixels wide turns on bigCache and extendedKeys and sets
        // scrollStep to 150.
        if (AppSettings.platformType == 0)
        {
            if (width < 176)
            {
                AppSettings.narrowScreen = true;
            }
            if (width == 176)
            {
                AppSettings.bigCache = true;
                AppSettings.extendedKeys = true;
                AppSettings.scrollStep = 150;
            }
            if (width == 240 && height == 248 && configMatch)
            {
                AppSettings.skipImageCheck = true;
            }
            if (platformLower.indexOf("3220") >= 0)
            {
                AppSettings.slowDevice = true;
            }
            if (platformLower.startsWith("") && AppSettings.comparePaths(platformLower, "") <= 0
                    || platformLower.startsWith("") && AppSettings.comparePaths(platformLower, "/04.60") <= 0
                    || platformLower.startsWith("") && AppSettings.comparePaths(platformLower, "") <= 0
                    || platformLower.startsWith("") && AppSettings.comparePaths(platformLower, "") <= 0)
            {
                AppSettings.softkeyDebounce = true;
            }
            if (platformLower.startsWith("nokia3230/"))
            {
                AppSettings.switchFullScreen = true;
            }
            if (platformLower.startsWith("nokia6260/"))
            {
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            platformLower.startsWith("nokia6280/");
            if (platformLower.startsWith("nokia6600/"))
            {
                AppSettings.switchFullScreen = true;
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.startsWith("nokia6620/"))
            {
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.startsWith("nokia6630/"))
            {
                AppSettings.showSentAlert = true;
                // Firmware whose version suffix sorts before the given one under comparePaths
                // keeps the file store off.
                if (AppSettings.comparePaths(platformLower, "/6.03.40") < 0)
                {
                    AppSettings.fileStoreEnabled = false;
                }
            }
            if (platformLower.startsWith("nokia6670/"))
            {
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.startsWith("nokia6680/"))
            {
                AppSettings.slowImageScaling = true;
            }
            if (platformLower.startsWith("nokia7610/"))
            {
                AppSettings.switchFullScreen = true;
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.startsWith("nokia7710/"))
            {
                AppSettings.switchFullScreen = true;
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.startsWith("nokia9300/") || platformLower.startsWith(""))
            {
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
                AppSettings.wideCommunicator = true;
            }
            if (platformLower.startsWith("nokia9500/"))
            {
                AppSettings.limitedIcons = true;
                AppSettings.skipBenchmark = true;
                AppSettings.wideCommunicator = true;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.wideCommunicator = true;
            }
            if (platformLower.startsWith("") || platformLower.startsWith("nokian82/") || platformLower.startsWith("")
                    || platformLower.startsWith("nokian79-1/"))
            {
                AppSettings.landscapeRemap = true;
                AppSettings.safeRendering = true;
            }
            if (platformLower.startsWith("nokian72/") || platformLower.startsWith("nokian70/")
                    || platformLower.startsWith("nokian70-1/"))
            {
                AppSettings.legacyNseries = true;
            }
            AppSettings.keyMapFrom = "";
            AppSettings.keyMapTo = "";
        }
        // Quirks for platformType 3; screens up to 176 pixels wide are marked narrow and also get
        // createWhiteMask.
        if (AppSettings.platformType == 3)
        {
            if (width <= 176)
            {
                AppSettings.narrowScreen = true;
            }
            if (platformLower.indexOf("") >= 0 || platformLower.indexOf("") >= 0 || platformLower.indexOf("") >= 0)
            {
                AppSettings.clearKeyQuirk = true;
                if (platformLower.indexOf("") < 0)
                {
                    AppSettings.altBackType = true;
                }
            }
            if (platformLower.indexOf("") >= 0)
            {
                AppSettings.noFullScreen = true;
                AppSettings.addExitCommand = true;
                AppSettings.skipBenchmark = true;
            }
            if (platformLower.indexOf("symbian") >= 0)
            {
                AppSettings.addExitCommand = true;
                AppSettings.skipBenchmark = true;
            }
            // A device with the multipart messaging class but without the AMMS GlobalManager caps
            // text input at 2475 characters.
            if (AppSettings.classExists("javax.wireless.messaging.MultipartMessage")
                    && !AppSettings.classExists("javax.microedition.amms.GlobalManager"))
            {
                AppSettings.maxInputSize = 2475;
            }
            if (platformLower.startsWith("sonyericssonp1") || platformLower.startsWith("sonyericssonm600"))
            {
                AppSettings.keyMapFrom = "";
                AppSettings.keyMapTo = "";
            }
            if (width <= 176)
            {
                AppSettings.createWhiteMask = true;
            }
        }
        // Quirks for platformType 1: keys act on release, input is capped at 1024 characters and
        // the buffer limit is 290.
        if (AppSettings.platformType == 1)
        {
            AppSettings.keyOnRelease = true;
            AppSettings.maxInputSize = 1024;
            AppSettings.bufferLimit = 290;
            if (width >= 240)
            {
                AppSettings.squareRotBuffer = true;
            }
            if (platformLower.indexOf("symbian") >= 0)
            {
                AppSettings.addExitCommand = true;
                AppSettings.skipBenchmark = true;
            }
            if (isJblend)
            {
                AppSettings.supportsAlpha = false;
                AppSettings.hasFullAlpha = false;
                AppSettings.keyMapFrom = "";
                AppSettings.keyMapTo = "";
            }
            if (AppSettings.classExists("com.mot.iden.multimedia.Lighting"))
            {
                AppSettings.compactLayout = true;
                AppSettings.skipBenchmark = true;
                AppSettings.slowGraphics = true;
                AppSettings.serialRepaint = true;
                AppSettings.noBoldFont = true;
                AppSettings.idenDevice = true;
                AppSettings.idenQuirk = true;
            }
        }
        // Quirks for platformType 4, partly matched on exact screen size, colour count and alpha
        // levels; windowsMobile and squareRotBuffer are set for every device of this type.
        if (AppSettings.platformType == 4)
        {
            if (model.startsWith(""))
            {
                AppSettings.largeTouchBar = true;
                AppSettings.touchLevel = 2;
            }
            if (model.endsWith(""))
            {
                AppSettings.hasPointer = false;
                AppSettings.hasPointerMotion = false;
            }
            if (model.startsWith(""))
            {
                AppSettings.hasPointer = false;
                AppSettings.hasPointerMotion = false;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.hasPointer = false;
                AppSettings.hasPointerMotion = false;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.hasPointer = false;
                AppSettings.hasPointerMotion = false;
            }
            if (platformLower.equals("") && numAlphaLevels == 2 && configMatch && width == 240 && height == 286
                    && numColors == 65536)
            {
                AppSettings.touchDiamond = true;
                AppSettings.maxInputSize = 256;
            }
            if (width == 240 && height == 279 && numColors == 65536 && numAlphaLevels == 256 && configMatch)
            {
                AppSettings.tallScreen = true;
            }
            if (width <= 176 && numAlphaLevels == 2)
            {
                AppSettings.monoAlpha = true;
            }
            AppSettings.windowsMobile = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536)
            {
                AppSettings.wideLandscape = true;
            }
            if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160)
            {
                AppSettings.compactLayout = true;
            }
            AppSettings.squareRotBuffer = true;
            if (platformLower.startsWith(""))
            {
                AppSettings.rotateSoftkeys = true;
            }
            if (platformLower.startsWith("") || ua.indexOf("") != -1 || ua.indexOf("") != -1)
            {
                AppSettings.fileStoreEnabled = false;
            }
            if (ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1 || ua.indexOf("") != -1
                    || ua.indexOf("") != -1 || ua.indexOf("spha800") != -1 || ua.indexOf("spha900") != -1)
            {
                AppSettings.nativeKeyRepeat = true;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.bigInputQuirk = true;
                AppSettings.maxInputSize = 1024;
            }
        }
        if (platformLower.indexOf("") < 0 && platformLower.indexOf("") < 0)
        {
            if (AppSettings.platformType == 2)
            {
                AppSettings.lgQuirk = true;
                AppSettings.serialRepaint = true;
                AppSettings.skipBenchmark = true;
                AppSettings.nativeKeyRepeat = true;
                AppSettings.doubleBuffer = true;
                if (width < 176)
                {
                    AppSettings.narrowScreen = true;
                }
                if (platformLower.indexOf("") >= 0)
                {
                    AppSettings.fullRepaint = true;
                }
                if (platformLower.indexOf("") >= 0 || platformLower.indexOf("") >= 0)
                {
                    AppSettings.lgTouch = true;
                }
                if (platformLower.indexOf("") >= 0 || platformLower.indexOf("") >= 0
                        || platformLower.indexOf("") >= 0 || platformLower.indexOf("") >= 0)
                {
                    AppSettings.safeRendering = true;
                }
            }
        }
        else
        {
            AppSettings.skipImageCheck = true;
            AppSettings.platformType = 2;
        }
        if (AppSettings.platformType == 8 && platformLower.startsWith(""))
        {
            AppSettings.keyOnRelease = true;
            AppSettings.nativeCommands = true;
        }
        // platformType 6 repaints asynchronously and adds its own double buffer only when the
        // canvas is not double-buffered.
        if (AppSettings.platformType == 6)
        {
            AppSettings.nativeKeyRepeat = true;
            AppSettings.pocketPc = true;
            AppSettings.asyncRepaint = true;
            AppSettings.wideLandscape = true;
            AppSettings.safeRendering = true;
            AppSettings.palmQuirk = true;
            AppSettings.slowDevice = true;
            AppSettings.scrollStep = 79;
            if (!instance.isDoubleBuffered())
            {
                AppSettings.doubleBuffer = true;
            }
        }
        if (AppSettings.platformType == 7)
        {
            AppSettings.keyMapFrom = "";
            AppSettings.keyMapTo = "";
            AppSettings.blackBerry = true;
            AppSettings.nativeCommands = true;
            AppSettings.asyncRepaint = true;
            AppSettings.safeRendering = true;
            skipSmsCheck = true;
        }
        // Quirks for platformType -1, keyed on exact platform strings, screen sizes and isJblend.
        if (AppSettings.platformType == -1)
        {
            if (platformLower.startsWith(""))
            {
                AppSettings.nativeCommands = true;
            }
            if (platformLower.startsWith("windows ce"))
            {
                AppSettings.skipImageCheck = true;
                if (!instance.hasPointerEvents() || platformLower.indexOf("palm treo 700w") >= 0)
                {
                    AppSettings.nativeCommands = true;
                }
                AppSettings.pocketPc = true;
            }
            if (platformLower.indexOf("microemulator") != -1)
            {
                AppSettings.emulator = true;
            }
            if (isJblend)
            {
                AppSettings.keyOnRelease = true;
                if (platformLower.equals("") && width == 320 && height == 186 || width == 240 && height == 268
                        || width == 320 && height == 250)
                {
                    Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Font boldLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    // When bold small text is no wider than plain small text for string 7 and also
                    // no wider than bold large text, glyph widths are measured per character into
                    // a 6 by 2048 cache where -1 marks a width not yet measured; if only the
                    // second test fails, bold is turned off.
                    if (bold.stringWidth(AppSettings.localizedString(7)) <= plain.stringWidth(AppSettings.localizedString(7)))
                    {
                        if (bold.stringWidth(AppSettings.localizedString(7)) <= boldLarge.stringWidth(AppSettings.localizedString(7)))
                        {
                            AppSettings.measureGlyphs = true;
                            AppSettings.charWidthCache = new byte[6][2048];
                            for (int font = 0; font < 6; font++)
                            {
                                for (int glyph = 0; glyph < 2048; glyph++)
                                {
                                    AppSettings.charWidthCache[font][glyph] = -1;
                                }
                            }
                        }
                        else
                        {
                            AppSettings.noBoldFont = true;
                        }
                    }
                }
            }
            else if (platformLower.equals(""))
            {
                AppSettings.skipImageCheck = true;
                if (width == 128 && height == 129)
                {
                    AppSettings.swallowTextBoxCommand = true;
                }
            }
            if (platformLower.equals("jbed"))
            {
                AppSettings.jbed = true;
                if (width == 128 && (height == 110 || height == 142))
                {
                    AppSettings.swallowTextBoxCommand = true;
                }
                if (ua.startsWith("semc-venus"))
                {
                    AppSettings.touchLevel = 1;
                    AppSettings.relayoutOnResize = true;
                }
            }
            if (platformLower.equals("jbed-fastdac"))
            {
                AppSettings.nativeCommands = true;
                AppSettings.skipImageCheck = true;
                AppSettings.maxInputSize = 260;
            }
            if (platformLower.equals("intent jte"))
            {
                if (!instance.hasPointerEvents())
                {
                    AppSettings.nativeCommands = true;
                }
                AppSettings.intentQuirk = true;
            }
            if (platformLower.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536
                    && numAlphaLevels == 256 && configMatch)
            {
                AppSettings.touchLevel = 2;
                AppSettings.hasPointer = true;
                AppSettings.hasPointerMotion = true;
            }
            if (platformLower.equals("microemulator-android"))
            {
                AppSettings.serialRepaint = true;
                AppSettings.limitedIcons = true;
                AppSettings.touchLevel = 1;
                AppSettings.keyMode = 0;
                AppSettings.nativeCommands = true;
            }
            if (ua.indexOf("") >= 0)
            {
                AppSettings.squareRotBuffer = false;
            }
            else
            {
                AppSettings.squareRotBuffer = true;
            }
            if (platformLower.startsWith("maui") || platformLower.startsWith(""))
            {
                AppSettings.safeRendering = true;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.rotateSoftkeys = true;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.hasPointer = false;
                AppSettings.hasPointerMotion = false;
            }
            if (platformLower.startsWith("htc touch diamond p3700") || platformLower.startsWith("")
                    || platformLower.startsWith(""))
            {
                AppSettings.touchLevel = 2;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.relayoutOnResize = true;
                AppSettings.safeRendering = true;
            }
            if (platformLower.startsWith(""))
            {
                AppSettings.relayoutOnResize = true;
            }
            if (platformLower.startsWith("amoi8512"))
            {
                AppSettings.amoiStartKey = true;
            }
        }
        // Devices with the carrier class or profile skip the SMS probe; on platformType -1 some
        // exact screen sizes switch to key-on-release and one drops full alpha.
        if (AppSettings.classExists("com.sprintpcs.util.System")
                || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0)
        {
            if (platformLower.endsWith("") || platformLower.endsWith(""))
            {
                AppSettings.keyMode = 0;
                AppSettings.skipImageCheck = true;
                AppSettings.asyncRepaint = true;
            }
            skipSmsCheck = true;
            if (AppSettings.platformType == -1)
            {
                if (width == 176 && (height == 177 || height == 182) || width == 128 && height == 136)
                {
                    AppSettings.keyOnRelease = true;
                }
                if (width == 176 && height == 185 && numColors == 65536 && numAlphaLevels == 256)
                {
                    AppSettings.hasFullAlpha = false;
                }
                if (instance.hasRepeatEvents() && numAlphaLevels == 256)
                {
                    AppSettings.nativeKeyRepeat = true;
                }
            }
        }
        AppSettings.keyMode = 2;
        AppSettings.renderMode = 2;
        // SMS counts as supported only when both messaging classes exist.
        if (!skipSmsCheck)
        {
            AppSettings.smsSupported = AppSettings.classExists("javax.wireless.messaging.MessageConnection")
                    && AppSettings.classExists("javax.wireless.messaging.TextMessage");
        }
        if (ua.indexOf("spha900") == -1 && ua.indexOf("spha920") == -1)
        {
            // Paints a rotated sprite and reads a pixel back to detect broken sprite transforms.
            Image image;
            Graphics graphics = (image = Image.createImage(10, 20)).getGraphics();
            Image tile = Image.createImage(10, 10);
            Sprite testSprite = new Sprite(tile);
            Graphics tileGraphics = tile.getGraphics();
            testSprite.setTransform(Sprite.TRANS_ROT90);
            tileGraphics.setColor(0);
            tileGraphics.fillRect(0, 0, 5, 5);
            testSprite.setPosition(0, 0);
            testSprite.paint(graphics);
            tileGraphics.setColor(16777215);
            tileGraphics.fillRect(0, 0, 10, 10);
            tileGraphics.setColor(0);
            tileGraphics.fillRect(5, 0, 5, 5);
            testSprite.setPosition(0, 10);
            testSprite.paint(graphics);
            int[] pixel = new int[1];
            // A correct 90-degree rotation moves the redrawn tile's black top-right square to the
            // bottom-right of the second paint, so pixel (9,19) should read black; any other RGB
            // value, including white from a sprite that kept the tile's earlier contents, sets
            // safeRendering.
            image.getRGB(pixel, 0, 1, 9, 19, 1, 1);
            if ((pixel[0] & 0xffffff) != 0)
            {
                AppSettings.safeRendering = true;
            }
        }
        else
        {
            // For two user agents the sprite probe is not run and only marked as skipped.
            AppSettings.spriteTestSkipped = true;
        }
        // Stored settings, version info and preferences load after the probes; the session key is
        // prepared only when setup was completed earlier.
        AppSettings.loadSettings();
        AppSettings.loadVersionInfo();
        AppSettings.loadPreferences();
        if (AppSettings.setupDone)
        {
            AppSettings.prepareSessionKey();
        }
        // A FileStore that fails to construct turns the file store off instead of stopping
        // start-up.
        if (AppSettings.fileStoreEnabled)
        {
            try
            {
                fileStore = new FileStore();
            }
            catch (Exception e)
            {
                AppSettings.fileStoreEnabled = false;
            }
        }
        // User agent: product name, a fixed build string, platform tag and build tag joined by
        // slashes.
        userAgent = new StringBuffer().append(AppSettings.productName).append("/4.2.14912/hifi/")
                .append(AppSettings.platformTag).append("/").append(AppSettings.buildTag).toString();
        pointerDown = AppSettings.hasPointer;
        // Six fonts ordered small, medium, large, with plain at even and bold at odd indexes, so
        // index 3 is bold medium; with noBoldFont the bold slots hold plain fonts.
        int boldStyle = AppSettings.noBoldFont ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        AppSettings.fonts = new Font[6];
        AppSettings.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        AppSettings.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        AppSettings.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        AppSettings.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        AppSettings.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        AppSettings.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
        // Full-screen mode is skipped when the device forbids it or shows commands natively.
        if (!AppSettings.noFullScreen && !AppSettings.nativeCommands)
        {
            setFullScreenMode(true);
        }
        // The canvas is shown before run starts so the loading screen can paint while the rest of
        // start-up runs on the new thread.
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Replaces command slot 41 with a new label and the command type of slot 9, and makes
     * getCommandUrl return openp: plus the URL for it. Slot 9 must already exist, so this only
     * works after run has built the command table.
     */
    public static void setOpenCommand(String label, String url)
    {
        commands[41] = new Command(label, commands[9].getCommandType(), 1);
        openCommandUrl = new StringBuffer().append("openp:").append(url).toString();
    }

    /**
     * Starts or stops the title-bar ticker. Non-null text scrolls in from the right edge over 5000
     * ms per pass; paint restarts each finished pass and clears the ticker once toastCount reaches
     * 2, so with resetCount true the text crosses twice. Null text clears the overlay text
     * instead. Only the title-bar area is repainted, and platformType 6 services the repaint at
     * once.
     */
    public static void showToast(String text, boolean resetCount)
    {
        toastText = text;
        if (text != null)
        {
            toastWidth = AppSettings.stringWidth(1, toastText);
            toastX = displayWidth;
            if (resetCount)
            {
                toastCount = 0;
            }
            toastStart = (int) System.currentTimeMillis();
            if (!needsRepaint)
            {
                needsRepaint = true;
                instance.repaint(0, 0, displayWidth, topBarHeight);
                if (AppSettings.platformType == 6)
                {
                    instance.serviceRepaints();
                }
            }
            repaintPending = true;
            return;
        }
        instance.setOverlay(false, 0);
    }

    /**
     * Builds the two translucent strips paint uses: gradientImage, four rows of black whose alpha
     * falls from 0xB3 through 0x73 and 0x33 to 0x1A, drawn under the title bar, and shadowImage,
     * one row at alpha 0x73, drawn just above the soft-key bar.
     */
    private void buildGradients()
    {
        int width = displayWidth;
        if (AppSettings.createWhiteMask)
        {
            int count = width * 10;
            int[] pixels = new int[count];
            for (int i = 0; i < count; i++)
            {
                pixels[i] = -1;
            }
            Image.createRGBImage(pixels, width, 10, false);
        }
        // width << 2 holds four rows; the pixel of column i in row r sits at i + width * r.
        int[] pixels = new int[width << 2];
        for (int i = 0; i < width; i++)
        {
            pixels[i] = -1291845632;
            pixels[i + width] = 1929379840;
            pixels[i + width * 2] = 855638016;
            pixels[i + width * 3] = 436207616;
        }
        gradientImage = Image.createRGBImage(pixels, width, 4, true);
        int[] row = new int[width];
        for (int i = 0; i < width; i++)
        {
            row[i] = 1929379840;
        }
        shadowImage = Image.createRGBImage(row, width, 1, true);
    }

    /**
     * Acts only once run has stored the physical size and the new size differs; applyOrientation
     * passes -1, -1 to force this path. It recomputes the logical size (swapped in landscape),
     * drops size-bound images, relays out every session's page and the sessions, and frees an
     * off-screen buffer of the wrong size so paint allocates a new one.
     */
    public final synchronized void sizeChanged(int newWidth, int newHeight)
    {
        if (physicalWidth != 0 && physicalHeight != 0 && (newWidth != physicalWidth || newHeight != physicalHeight))
        {
            updatingInput = true;
            int width = getWidth();
            int height = getHeight();
            if (AppSettings.landscape)
            {
                displayWidth = height;
                displayHeight = width;
            }
            else
            {
                displayHeight = height;
                displayWidth = width;
            }
            physicalWidth = width;
            physicalHeight = height;
            shadowImage = null;
            gradientImage = null;
            // The flag is the current one, so this only recomputes softkeysOnTop for the new
            // physical width.
            applyOrientation(AppSettings.landscape);
            for (int i = 0; i < pageStack.size(); i++)
            {
                BrowserSession session;
                if ((session = (BrowserSession) pageStack.elementAt(i)).currentPage != null)
                {
                    session.currentPage.relayout();
                }
            }
            layoutPages();
            if (AppSettings.relayoutOnResize)
            {
                relayoutPage();
            }
            if (offscreenImage != null
                    && (offscreenImage.getWidth() != displayWidth || offscreenImage.getHeight() != displayHeight))
            {
                // Undoes the memory estimate made when paint allocated the buffer: 2 bytes per
                // pixel, doubled above 65536 colours, so a 240 by 320 buffer counts 153600 bytes,
                // or 307200.
                int bytes = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
                if (display.numColors() > 65536)
                {
                    bytes <<= 1;
                }
                AppSettings.imageMemory -= bytes;
                sprite = null;
                offscreenImage = null;
            }
            repaint();
            updatingInput = false;
        }
    }

    /**
     * Repaints only the soft-key bar once the app is ready; fullRepaint devices repaint
     * everything, asyncRepaint devices queue a repaint through ScheduledTask, and during start-up
     * the whole canvas is repainted.
     */
    public final void refreshScreen()
    {
        if (AppSettings.fullRepaint)
        {
            repaint();
            return;
        }
        int barTop = displayHeight - barHeight;
        int width = displayWidth;
        int bar = barHeight;
        if (AppSettings.asyncRepaint)
        {
            ScheduledTask.requestRepaint();
            return;
        }
        if (ready && !loading)
        {
            int left = Math.max(0, 0);
            int top = Math.max(barTop, 0);
            // The canvas is drawn rotated in landscape, so the bar's region is given with width
            // and height swapped, starting at the canvas origin.
            if (AppSettings.landscape)
            {
                repaint(left, 0, barTop + bar - top, width - left);
                return;
            }
            repaint(left, top, width - left, barTop + bar - top);
            return;
        }
        repaint();
    }

    /**
     * Switches landscape on or off and recomputes where the soft-key labels sit. Switching
     * rebuilds font metrics and bar sizes, forces sizeChanged so the logical size swaps, and
     * reloads the page if its layout width no longer fits; exceptions are ignored and the flag
     * stays changed.
     */
    public final void applyOrientation(boolean flag)
    {
        if (flag != AppSettings.landscape)
        {
            try
            {
                AppSettings.landscape = flag;
                instance.initLayout();
                // Inside sizeChanged the nested applyOrientation call sees the flag already
                // changed, so it does not switch again.
                instance.sizeChanged(-1, -1);
                relayoutPage();
            }
            catch (Exception e)
            {
            }
        }
        // True when exactly one of two tests holds (landscape with no pointer or with
        // rotateSoftkeys; a wideCommunicator over 300 wide), or when landscapeRemap is set on a
        // wider-than-tall screen. A landscape keypad device 240 wide gives 1 xor 0, true; a wide
        // device over 300 in the same state gives 1 xor 1, false.
        AppSettings.softkeysOnTop = ((flag && (!AppSettings.hasPointer || AppSettings.rotateSoftkeys) ? 1 : 0)
                ^ (AppSettings.wideCommunicator && physicalWidth > 300 ? 1 : 0)) != 0
                || AppSettings.landscapeRemap && physicalWidth > physicalHeight;
    }

    public final void cancelRedraw()
    {
        if (redrawTask != null)
        {
            redrawTask.cancel();
            redrawTask = null;
        }
    }

    /**
     * True when the flag-1 session has a page whose URL is null or lacks a fixed prefix; paint and
     * drawSoftkeys then blank the label of command 21.
     */
    private static boolean isMyOperaPage()
    {
        BrowserSession session;
        String url;
        if ((session = findPageWithFlag(1)) != null && session.currentPage != null
                && ((url = session.currentPage.getUrl()) == null || !url.startsWith("myopera:///b/g/")))
        {
            return true;
        }
        return false;
    }

    /**
     * Draws a label centred vertically in the soft-key bar: y = displayHeight - barHeight / 2 - 1
     * - (font height + padding at index font + 6) / 2. With displayHeight 320, barHeight 20, font
     * height 14 and padding 0, y is 302.
     */
    private static void drawSoftLabel(Graphics graphics, int font, String text, int x, int anchor)
    {
        AppSettings.drawString(graphics, font, text, x, displayHeight - (barHeight >> 1) - 1
                - (AppSettings.fontHeight(font) + AppSettings.fontTopPadding[font + 6] >> 1), anchor);
    }

    /**
     * Starts the 500 ms redraw task unless one is running, and restarts the dot-animation clock.
     */
    public final void startRedraw()
    {
        if (redrawTask == null)
        {
            animStartTime = System.currentTimeMillis();
            redrawTask = new ScheduledTask(1);
            timer.schedule(redrawTask, 0L, 500L);
        }
    }

    /**
     * Opens the inline editor for the focused field of the top page: an input session (type 16) over it with a
     * TextEditor as its renderer. The editor takes the field's text, kind and constraints from activeInput (flags 64),
     * and on OK hands its text to the page (Page.submit); the field is rich text when the page gives rich content.
     */
    public final BrowserSession openEditor(String text, String title, int flags, BrowserSession element)
    {
        // The current top session is read before the editor is pushed, so it becomes the editor's
        // parent and decides whether the field is rich text.
        BrowserSession parent = getInputPage();
        BrowserSession session = new BrowserSession(16, parent);
        boolean richText = parent != null && parent.currentPage != null && parent.currentPage.loadRichContent() != null;
        session.renderer = new TextEditor(session, parent, flags, false, richText);
        // Once pushed, the editor session receives keys through getInputPage until closePage
        // removes it.
        pageStack.addElement(session);
        session.layout();
        repaint();
        return session;
    }

    /**
     * Creates a session and pushes it unless the URL equals option key 65280, then loads and lays
     * it out; a session that is not pushed is still loaded.
     */
    public final BrowserSession pushPage(String url, String referrer, int type, BrowserSession parent)
    {
        BrowserSession session = new BrowserSession(type, parent);
        if (!url.equals(AppSettings.encodeOptionKey(65280)))
        {
            pageStack.addElement(session);
        }
        session.load(url, null, referrer, null);
        session.layout();
        // A visible toolbar or keyboard takes screen space, so every page is relaid out through
        // toolbarChanged or keyboardChanged.
        if (session.renderer != null && session.renderer.toolbar != null && session.renderer.toolbar.visible)
        {
            toolbarChanged(null);
        }
        else if (session.renderer != null && session.renderer.keyboard != null && session.renderer.keyboard.visible)
        {
            keyboardChanged(null);
        }
        if (AppSettings.asyncRepaint)
        {
            ScheduledTask.requestRepaint();
        }
        else
        {
            repaint();
        }
        return session;
    }

    private static void invalidatePages()
    {
        for (int i = 0; i < pageStack.size(); i++)
        {
            Page page;
            if ((page = ((BrowserSession) pageStack.elementAt(i)).currentPage) != null)
            {
                page.invalidate();
            }
        }
    }

    private static void layoutPages()
    {
        for (int i = 0; i < pageStack.size(); i++)
        {
            ((BrowserSession) pageStack.elementAt(i)).layout();
        }
    }

    /**
     * Runs the long-press action only for a press still in progress: pressId must equal pressCount
     * (no newer press), the pointer must not have been released, and the pressed session must be
     * on page content (dragMode 0) and not an input session.
     */
    private synchronized void fireLongPress(int pressId)
    {
        BrowserSession session;
        if (pressId == pressCount && pressedTarget != null
                && (session = (BrowserSession) pressedTarget).dragMode == 0 && !session.hasFlag(16))
        {
            session.currentPage.longPress();
        }
    }

    /**
     * Calls releaseMemory with mode one below level: freeMemory(3) compacts history pages (mode 2)
     * at level 3, while freeMemory(1) runs mode 0, which only resets the image cache.
     */
    public static final void freeMemory(int level)
    {
        releaseMemory(level - 1, level);
    }

    public static void openUrl(String url)
    {
        BrowserSession.navigateTo(url, null, null);
    }

    /**
     * Opens the page for message id through the same navigation path as any URL.
     */
    public static void showMessage(int id)
    {
        BrowserSession.navigateTo(AppSettings.dialogKey(id), null, null);
    }

    private void recordKey(int key)
    {
        if (keyHistory.length == 0)
        {
            // The key sequence is hidden in this code (empty template): nothing to record or match.
            return;
        }
        // Shifts the history left by one so the newest key lands in the last slot: a window
        // holding 1, 2, 3 becomes 2, 3, 4 after key 4.
        for (int i = 1; i < keyHistory.length; i++)
        {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = key;
        // A matching key sequence toggles the secret mode and clears the stored data.
        for (int i = 0; keyHistory[i] == keyHistoryTemplate[i]; i++)
        {
            // The loop runs only while positions match, so reaching the last index means the whole
            // window equals the template.
            if (i == keyHistory.length - 1)
            {
                if (!AppSettings.secretMode)
                {
                    AppSettings.secretMode = true;
                }
                else
                {
                    AppSettings.secretMode = false;
                }
                try
                {
                    RecordStore.deleteRecordStore("");
                }
                catch (Throwable e)
                {
                    // The device vibrates for 500 ms whether or not the delete succeeded.
                    vibrate(500);
                    return;
                }
                vibrate(500);
                return;
            }
        }
    }

    public static void openNamed(String title, String body)
    {
        openWithTitle(title, body, null);
    }

    /**
     * Builds a body of escaped fields (title, then the optional body) plus raw extra text and
     * loads it as page 70 into the top session; a null title becomes empty.
     */
    public static void openWithTitle(String title, String body, String extra)
    {
        StringBuffer buffer;
        AppSettings.appendFieldEscaped((buffer = new StringBuffer()).append(""), StringUtil.nullToEmpty(title));
        if (body != null)
        {
            AppSettings.appendFieldEscaped(buffer.append(""), body);
        }
        if (extra != null)
        {
            buffer.append(extra);
        }
        getInputPage().load(AppSettings.dialogKey(70), buffer.toString(), null, null);
    }

    /**
     * Loads images that depend on the bar sizes, so it must run after initLayout: the menu icon
     * from resource 8, arrow and dot images, status icons and resource 3. Arrows, status icons and
     * resource bytes load only once; the menu images are rebuilt on every call.
     */
    public final void loadResources()
    {
        byte[] data = AppSettings.readResourceEntry(8);
        Object[] decoded = new Object[3];
        DrawUtils.decodeImage(data, 0, data.length, 256, decoded);
        // In a bar under 18 pixels the decoded icon is scaled to 12 rows, and its width is
        // recovered from the pixel count: 144 pixels give width 12.
        if (barHeight < 18)
        {
            decoded[0] = AppSettings.scalePixels((int[]) decoded[0], ((Integer) decoded[1]).intValue(),
                    ((Integer) decoded[2]).intValue(), 12, 1, true);
            decoded[1] = new Integer(((int[]) decoded[0]).length / 12);
            decoded[2] = new Integer(12);
        }
        menuIcon = Image.createRGBImage((int[]) decoded[0], ((Integer) decoded[1]).intValue(),
                ((Integer) decoded[2]).intValue(), true);
        // Offset that centres the icon in the bar, minus one: a 20-pixel bar and a 12-pixel icon
        // give 3.
        menuOffsetY = (barHeight - menuIcon.getHeight() >> 1) - 1;
        menuBackground = AppSettings.blendImage(decoded, barGradient, -menuOffsetY);
        if (Page.arrowIcons == null)
        {
            Page.arrowIcons = new Image[4];
            int imageId;
            // Keypad screens up to 240 wide use 12-pixel arrows from image 87; other devices use
            // 24-pixel arrows from image 88.
            if (physicalWidth <= 240 && !AppSettings.hasPointer)
            {
                imageId = 87;
                Page.arrowWidth = 12;
                Page.arrowHeight = 12;
            }
            else
            {
                imageId = 88;
                Page.arrowWidth = 24;
                Page.arrowHeight = 24;
            }
            Image arrows = AppSettings.loadResourceImage(imageId);
            boolean loaded = false;
            if (arrows != null)
            {
                loaded = true;
                Page.arrowIcons[0] = AppSettings.createRegion(arrows, 0, 0, Page.arrowWidth, Page.arrowHeight, 0);
                Page.arrowIcons[1] = AppSettings.createRegion(arrows, 0, Page.arrowHeight, Page.arrowWidth, Page.arrowHeight, 0);
                Page.arrowIcons[2] = AppSettings.createRegion(arrows, 0, 0, Page.arrowWidth, Page.arrowHeight, 0);
                Page.arrowIcons[3] = AppSettings.createRegion(arrows, 0, Page.arrowHeight, Page.arrowWidth, Page.arrowHeight, 0);
            }
            Image sheet;
            if ((sheet = AppSettings.loadResourceImage(2)) != null)
            {
                // Without the arrow image, four 11 by 10 arrow tiles are cut from sheet 2 at y 0,
                // 10, 20 and 30, while the arrow size still reports 12.
                if (!loaded)
                {
                    Page.arrowWidth = 12;
                    Page.arrowHeight = 12;
                    Page.arrowIcons[0] = AppSettings.createRegion(sheet, 0, 0, 11, 10, 0);
                    Page.arrowIcons[1] = AppSettings.createRegion(sheet, 0, 10, 11, 10, 0);
                    Page.arrowIcons[2] = AppSettings.createRegion(sheet, 0, 20, 11, 10, 0);
                    Page.arrowIcons[3] = AppSettings.createRegion(sheet, 0, 30, 11, 10, 0);
                }
                // The dot images come from the 4-pixel rows at y 40 and 44 of the same sheet and
                // load only with alpha support.
                if (AppSettings.supportsAlpha)
                {
                    dotImage = AppSettings.createRegion(sheet, 0, 40, 4, 4, 0);
                    dotImage5 = AppSettings.createRegion(sheet, 4, 40, 4, 4, 0);
                    dotImage3 = AppSettings.createRegion(sheet, 0, 44, 4, 4, 0);
                    dotImage4 = AppSettings.createRegion(sheet, 4, 44, 1, 4, 0);
                    dotImage2 = AppSettings.createRegion(sheet, 4, 44, 1, 4, 6);
                }
            }
        }
        if (Page.statusIcons == null)
        {
            Page.statusIcons = new Image[6];
            if (AppSettings.hasFullAlpha)
            {
                // With full alpha, icons come from resources 71 to 76, except that the sixth is
                // skipped when limitedIcons or addExitCommand is set (the loop stops at index 5);
                // otherwise five icons come from resources 77 to 81.
                for (int i = 0; i < 6 && (!AppSettings.limitedIcons && !AppSettings.addExitCommand || i != 5); i++)
                {
                    Page.statusIcons[i] = AppSettings.loadResourceImage(i + 71);
                }
            }
            else
            {
                for (int i = 0; i < 5; i++)
                {
                    Page.statusIcons[i] = AppSettings.loadResourceImage(i + 77);
                }
            }
        }
        if (resourceBytes == null)
        {
            resourceBytes = AppSettings.readResourceEntry(3);
        }
    }

    /**
     * Measures font padding and sizes both bars, then loads theme colours and toolbar pieces from
     * resource 68 and relays out all sessions. It needs the command table built in run, because
     * the command labels are the measuring samples.
     */
    public final void initLayout()
    {
        // Padding for the two bar fonts is reset to -128 and then measured over every soft-key
        // label in slots 0 to 14 and strings 20 to 23.
        AppSettings.fontTopPadding[AppSettings.fontIndex(0)] = AppSettings.fontBottomPadding[AppSettings.fontIndex(0)] = -128;
        AppSettings.fontTopPadding[AppSettings.fontIndex(1)] = AppSettings.fontBottomPadding[AppSettings.fontIndex(1)] = -128;
        for (int i = 0; i <= 14; i++)
        {
            AppSettings.measureFontPadding(AppSettings.fontIndex(0), commands[i].getLabel());
            AppSettings.measureFontPadding(AppSettings.fontIndex(1), commands[i].getLabel());
        }
        for (int i = 20; i <= 23; i++)
        {
            AppSettings.measureFontPadding(AppSettings.fontIndex(0), AppSettings.localizedString(i));
            AppSettings.measureFontPadding(AppSettings.fontIndex(1), AppSettings.localizedString(i));
        }
        // Indexes 6 and 7 first keep the bar-label padding of the two bar fonts; after the general
        // remeasure below they are reduced by the new values, leaving the difference that
        // drawSoftLabel adds.
        AppSettings.fontTopPadding[6] = AppSettings.fontBottomPadding[AppSettings.fontIndex(0)];
        AppSettings.fontTopPadding[7] = AppSettings.fontBottomPadding[AppSettings.fontIndex(1)];
        AppSettings.fontBottomPadding[6] = AppSettings.fontBottomPadding[AppSettings.fontIndex(0)];
        AppSettings.fontBottomPadding[7] = AppSettings.fontBottomPadding[AppSettings.fontIndex(1)];
        for (int i = 0; i < 6; i++)
        {
            AppSettings.fontTopPadding[i] = AppSettings.fontBottomPadding[i] = -128;
            // The sample here is hidden in this code (""), which leaves the -128 floor; the font probe text 7 stands in.
            AppSettings.measureFontPadding(i, AppSettings.localizedString(7));
        }
        AppSettings.fontTopPadding[6] -= AppSettings.fontBottomPadding[AppSettings.fontIndex(0)];
        AppSettings.fontTopPadding[7] -= AppSettings.fontBottomPadding[AppSettings.fontIndex(1)];
        AppSettings.fontBottomPadding[6] -= AppSettings.fontBottomPadding[AppSettings.fontIndex(0)];
        AppSettings.fontBottomPadding[7] -= AppSettings.fontBottomPadding[AppSettings.fontIndex(1)];
        // The soft-key bar fits the taller bar font plus 3, gains 4 pixels on touch devices (10
        // with largeTouchBar) except platformType 6, and is at least 14, or at least 18 once it
        // reaches 16. A 14-pixel line height gives 17, raised to 18 without a pointer, or 21 with
        // one.
        barHeight = Math.max(AppSettings.lineHeight(0), AppSettings.lineHeight(1)) + 3;
        topBarHeight = Math.max(10, AppSettings.fontHeight(1)) + 3;
        if (AppSettings.hasPointer && AppSettings.platformType != 6)
        {
            barHeight += (AppSettings.largeTouchBar ? 1 : 0) * 6 + 4;
        }
        barHeight = Math.max(barHeight, barHeight >= 16 ? 18 : 14);
        colors = new int[47];
        barGradient = new int[topBarHeight];
        Image image;
        if ((image = AppSettings.loadResourceImage(68)) != null)
        {
            // Theme colours are the first 47 pixels of row 21 of the toolbar image.
            image.getRGB(colors, 0, colors.length, 0, 21, colors.length, 1);
            for (int i = 0; i < colors.length; i++)
            {
                colors[i] = colors[i];
            }
            // The small and large tab icons exist only when the image is wide enough to hold them
            // at x 62 and 82.
            if (image.getWidth() > 62)
            {
                toolIconSmall = AppSettings.scaleImage(Image.createImage(image, 62, 0, 20, 22, 0), 1, topBarHeight, 1, false);
            }
            if (image.getWidth() > 82)
            {
                toolIconLarge = AppSettings.scaleImage(Image.createImage(image, 82, 0, 20, 22, 0), 1, topBarHeight, 1, false);
            }
            toolIcon = AppSettings.scaleImage(Image.createImage(image, 42, 0, 20, 20, 0), 0, barHeight - 1, 1, false);
            // barGradient is the first pixel column of the 42 by 22 bar background after scaling
            // it to topBarHeight.
            Image.createImage(image = AppSettings.scaleImage(Image.createImage(image, 0, 0, 42, 22, 0), 1, topBarHeight, 1, false),
                    0, 0, 1, topBarHeight, 0).getRGB(barGradient, 0, 1, 0, 0, 1, topBarHeight);
        }
        // toolbarImage is the scaled bar background, or null when resource 68 is missing.
        toolbarImage = image;
        AppSettings.themeColors = colors;
        bannerHeight = Math.min(16, topBarHeight - 4);
        AppSettings.resetImageCache(null);
        layoutPages();
    }

    /**
     * Frees cached pages from the global and per-session histories. Mode 2 and above marks every
     * cached page that is not its session's current page; a negative mode marks only the five
     * least recently used. Marked pages are compacted at level 2 and dropped from their record
     * unless pinned, the rest are compacted at level + 1, and every session is trimmed. level
     * above 0 also clears the image cache, which is all that modes 0 and 1 do.
     */
    private static void releaseMemory(int mode, int level)
    {
        try
        {
            if (mode >= 2 || mode < 0)
            {
                Vector victims = new Vector();
                Vector records = new Vector();
                for (int i = historyRecords.size() - 1; i >= 0; i--)
                {
                    collectCandidates(mode, victims, records, (Object[]) historyRecords.elementAt(i));
                }
                for (int i = 0; i < pageStack.size(); i++)
                {
                    BrowserSession session = (BrowserSession) pageStack.elementAt(i);
                    for (int j = session.history.size() - 1; j >= 0; j--)
                    {
                        collectCandidates(mode, victims, records, (Object[]) session.history.elementAt(j));
                    }
                }
                for (int i = records.size() - 1; i >= 0; i--)
                {
                    Object[] record = (Object[]) records.elementAt(i);
                    Page page = (Page) record[8];
                    if (victims.contains(page))
                    {
                        page.compact(2);
                        if (!page.pinned)
                        {
                            record[8] = null;
                        }
                    }
                    else
                    {
                        page.compact(level + 1);
                    }
                }
                int size = pageStack.size();
                while (size-- > 0)
                {
                    ((BrowserSession) pageStack.elementAt(size)).trim(level);
                }
            }
            if (level > 0)
            {
                AppSettings.resetImageCache(null);
            }
        }
        catch (OutOfMemoryError e)
        {
            // When freeing itself runs out of memory, every cached page that is neither current
            // nor pinned is dropped without compaction.
            for (int i = 0; i < historyRecords.size(); i++)
            {
                Object[] record = (Object[]) historyRecords.elementAt(i);
                Page page;
                if ((page = (Page) record[8]) != null && page.session.currentPage != page && !page.pinned)
                {
                    record[8] = null;
                }
            }
            for (int i = 0; i < pageStack.size(); i++)
            {
                BrowserSession session = (BrowserSession) pageStack.elementAt(i);
                for (int j = 0; j < session.history.size(); j++)
                {
                    Object[] record = (Object[]) session.history.elementAt(j);
                    Page page;
                    if ((page = (Page) record[8]) != null && page.session.currentPage != page && !page.pinned)
                    {
                        record[8] = null;
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Adds a record once, and its page to victims, only if the page is cached and is not its
     * session's current page; the contains checks cover a record reached twice and a page held by
     * several records.
     */
    private static void collectCandidates(int mode, Vector victims, Vector records, Object[] record)
    {
        Page page;
        if ((page = (Page) record[8]) != null && !records.contains(record) && page.session.currentPage != page)
        {
            records.addElement(record);
            if (!victims.contains(page))
            {
                if (mode < 0)
                {
                    // Keeps the five least recently used pages, ordered by last use.
                    int index;
                    for (index = 0; index < victims.size() && ((Page) victims.elementAt(index)).lastUsed <= page.lastUsed; index++)
                    {
                    }
                    // Inserting before the first newer page keeps victims sorted by lastUsed
                    // ascending, and dropping the last keeps the five oldest: inserting 20 into
                    // 10, 30 gives 10, 20, 30.
                    victims.insertElementAt(page, index);
                    if (victims.size() > 5)
                    {
                        victims.removeElementAt(victims.size() - 1);
                    }
                }
                else
                {
                    victims.addElement(page);
                }
            }
        }
    }

    /**
     * Closes a session: its parent is told, an input session's keyboard is removed and pages
     * relaid out, and it leaves the stack only while more than one session is open, so the base
     * session stays. Returns whether it was removed; handleBackIfNeeded may then close a further
     * session.
     */
    public final boolean closePage(BrowserSession session)
    {
        boolean closed = false;
        if (session != null)
        {
            if (session.parent != null)
            {
                session.parent.onChildClosed();
            }
            if (session.hasFlag(16))
            {
                if (session.renderer != null)
                {
                    session.renderer.keyboard = null;
                    keyboardChanged(null);
                }
            }
        }
        if (pageStack.size() > 1)
        {
            session.closed = true;
            pageStack.removeElement(session);
            handleBackIfNeeded();
            closed = true;
        }
        repaint();
        return closed;
    }

    /**
     * Closes the top session only when it has flag 8 and shows a page of type 70.
     */
    public final void closeTopPage()
    {
        BrowserSession session = getInputPage();
        if (session != null && session.hasFlag(8) && session.currentPage != null && session.currentPage.pageType == 70)
        {
            closePage(session);
        }
    }

    /**
     * Closes sessions from the top until target is the top; refused while a sync is in progress.
     * Returns true when at least one session was closed.
     */
    public final boolean closePagesAbove(BrowserSession target)
    {
        if (AppSettings.syncProgress >= 0)
        {
            return false;
        }
        boolean closed = false;
        BrowserSession top;
        while ((top = (BrowserSession) pageStack.elementAt(pageStack.size() - 1)) != target)
        {
            closePage(top);
            closed = true;
        }
        return closed;
    }

    public final void updateClock()
    {
        clockText = formatTime(-1, true, null);
    }

    /**
     * Calls releaseMemory with mode equal to level and compaction level one lower, so
     * freeMemoryAfter(2), used by paint on failure, runs mode 2 at level 1.
     */
    public static void freeMemoryAfter(int level)
    {
        releaseMemory(level, level - 1);
    }

    /**
     * Finishes start-up on its own thread: orientation and clock, speed benchmarks, command table,
     * layout, base session, key maps and memory checks, then the start page and resources. Each
     * stage repaints and services the repaint so the loading screen advances, and any exception
     * ends start-up silently.
     */
    public final void run()
    {
        try
        {
            setCommandListener(this);
            AppSettings.addTimeEntropy();
            displayWidth = physicalWidth = getWidth();
            displayHeight = physicalHeight = getHeight();
            if (AppSettings.landscape)
            {
                displayWidth = physicalHeight;
                displayHeight = physicalWidth;
            }
            // The flag equals the current one, so this only computes softkeysOnTop.
            applyOrientation(AppSettings.landscape);
            if (AppSettings.showClock)
            {
                if (minuteTask == null)
                {
                    minuteTask = new ScheduledTask(2);
                    int second = Calendar.getInstance().get(Calendar.SECOND);
                    // The first run lands just after the next minute boundary, then every minute:
                    // at second 45 the delay is 16000 ms.
                    timer.scheduleAtFixedRate(minuteTask, (61 - second) * 1000, 60000L);
                    updateClock();
                }
            }
            else if (minuteTask != null)
            {
                minuteTask.cancel();
                minuteTask = null;
                refreshScreen();
            }
            step++;
            if (AppSettings.scaleSpeed < 0)
            {
                // Measures how many image scalings fit into one second.
                scratchImage = Image.createImage(80, 80);
                if (!AppSettings.skipBenchmark)
                {
                    long end = System.currentTimeMillis() + 1000L;
                    do
                    {
                        // Each pass scales the previous result to 80 - 2 * scaleSpeed pixels, so
                        // the image shrinks by 2 per pass, and counting stops at 10.
                        scratchImage = AppSettings.scaleImage(scratchImage, 0, 80 - (AppSettings.scaleSpeed << 1), 1, true);
                        AppSettings.scaleSpeed++;
                    }
                    while (System.currentTimeMillis() < end && AppSettings.scaleSpeed < 10);
                }
                else
                {
                    AppSettings.scaleSpeed = 3;
                }
                // Fewer passes than speedThreshold mark graphics as slow and turn animations off;
                // skipBenchmark devices are given 3.
                if (AppSettings.scaleSpeed < AppSettings.speedThreshold)
                {
                    AppSettings.slowGraphics = true;
                    AppSettings.animations = false;
                }
            }
            if (AppSettings.blitSpeed < 0)
            {
                // Measures how many full-screen blits fit into half a second.
                scratchImage = Image.createImage(physicalWidth, physicalHeight);
                Graphics graphics = Image.createImage(physicalWidth, physicalHeight).getGraphics();
                long end = System.currentTimeMillis() + 500L;
                do
                {
                    AppSettings.blitSpeed++;
                    graphics.drawImage(scratchImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                while (System.currentTimeMillis() < end);
                // platformType 0 needs at least 87 full-screen blits in half a second to keep
                // animations, other platforms 10.
                int threshold = 10;
                if (AppSettings.platformType == 0)
                {
                    threshold = 87;
                }
                if (AppSettings.blitSpeed < threshold)
                {
                    AppSettings.animations = false;
                }
            }
            repaint();
            serviceRepaints();
            if (AppSettings.blackBerry)
            {
                if (commands[10] != null)
                {
                    removeCommand(commands[10]);
                }
                if (commands[7] != null)
                {
                    removeCommand(commands[7]);
                }
            }
            // Command types decide where the device places each command; they start at their MIDP
            // meanings and are remapped per platform so back, cancel, OK and stop land on the
            // wanted keys.
            int okType = Command.OK;
            int cancelType = Command.CANCEL;
            int backType = Command.BACK;
            int stopType = Command.STOP;
            int itemType = Command.ITEM;
            switch (AppSettings.platformType)
            {
                case 2:
                    cancelType = Command.ITEM;
                    break;
                case 3:
                    cancelType = Command.BACK;
                    break;
                default:
                    break;
            }
            if (AppSettings.nativeCommands)
            {
                itemType = Command.SCREEN;
                backType = Command.SCREEN;
                stopType = Command.SCREEN;
                cancelType = Command.SCREEN;
                okType = Command.ITEM;
            }
            if (AppSettings.blackBerry)
            {
                stopType = Command.CANCEL;
                backType = Command.CANCEL;
                cancelType = Command.CANCEL;
            }
            if (AppSettings.altBackType)
            {
                cancelType = Command.ITEM;
            }
            if (AppSettings.largeTouchBar)
            {
                okType = Command.CANCEL;
                cancelType = Command.ITEM;
            }
            // Slot numbers are fixed: getCommandUrl, dispatchKey and drawSoftkeys refer to
            // commands by them, and slots 30 to 35 stay empty.
            commands[0] = new Command(AppSettings.localizedString(28), Command.SCREEN, 1);
            commands[1] = new Command(AppSettings.localizedString(43), Command.SCREEN, 1);
            commands[2] = new Command(AppSettings.localizedString(70), Command.SCREEN, 1);
            commands[10] = new Command(AppSettings.localizedString(1), cancelType, 10);
            commands[3] = new Command(AppSettings.localizedString(3), stopType, 20);
            commands[15] = new Command(AppSettings.localizedString(6), Command.ITEM, 20);
            commands[18] = new Command(AppSettings.localizedString(106), Command.ITEM, 20);
            commands[11] = new Command(AppSettings.localizedString(19), itemType, 20);
            commands[17] = new Command(AppSettings.localizedString(5), Command.SCREEN, 20);
            commands[12] = new Command(AppSettings.localizedString(4), backType, 10);
            commands[14] = new Command(AppSettings.localizedString(10), Command.EXIT, 10);
            commands[4] = new Command(AppSettings.localizedString(4), backType, 10);
            commands[5] = new Command(AppSettings.localizedString(11), okType, 1);
            commands[6] = new Command(AppSettings.localizedString(12), cancelType, 10);
            commands[8] = new Command(AppSettings.localizedString(62), Command.SCREEN, 1);
            commands[9] = new Command(AppSettings.localizedString(0), okType, 1);
            commands[7] = new Command(AppSettings.localizedString(17), Command.SCREEN, 1);
            commands[16] = new Command(AppSettings.localizedString(66), Command.SCREEN, 10);
            commands[13] = new Command(AppSettings.localizedString(104), Command.SCREEN, 1);
            commands[19] = new Command(AppSettings.localizedString(108), Command.ITEM, 20);
            commands[20] = new Command(AppSettings.localizedString(21), Command.SCREEN, 1);
            commands[21] = new Command(AppSettings.localizedString(109), Command.SCREEN, 1);
            commands[22] = new Command(AppSettings.localizedString(135), Command.SCREEN, 1);
            commands[37] = new Command(AppSettings.localizedString(35), Command.SCREEN, 1);
            commands[38] = new Command(AppSettings.localizedString(3), backType, 1);
            commands[27] = new Command(AppSettings.localizedString(174), Command.SCREEN, 1);
            commands[28] = new Command("", Command.SCREEN, 1);
            commands[29] = new Command(AppSettings.localizedString(15), okType, 1);
            commands[24] = new Command(AppSettings.localizedString(142), Command.SCREEN, 1);
            commands[25] = new Command(AppSettings.localizedString(28), Command.SCREEN, 1);
            commands[26] = new Command(AppSettings.localizedString(14), cancelType, 10);
            commands[36] = new Command(AppSettings.localizedString(160), okType, 1);
            commands[39] = new Command(AppSettings.localizedString(1), Command.SCREEN, 1);
            commands[40] = new Command(AppSettings.localizedString(4), Command.SCREEN, 1);
            commands[41] = new Command("", okType, 1);
            // Slot 23, the blank BACK command, is created only once and stands for no command on a
            // soft key.
            if (commands[23] == null)
            {
                commands[23] = new Command("", Command.BACK, 1);
            }
            leftCommand = 23;
            rightCommand = 23;
            AppSettings.initCommands();
            initLayout();
            if (AppSettings.hasPointer)
            {
                // Touch slop grows with the screen: max(6, shorter side / 26), so 240 by 320 gives
                // 9.
                AppSettings.touchSlop = Math.max(6, Math.min(physicalWidth, physicalHeight) / 26);
            }
            // Base session of type 1 at the bottom of the stack, which closePage never removes.
            pageStack.addElement(new BrowserSession(1, null));
            if (historyRecords == null)
            {
                historyRecords = new Vector(30);
            }
            TextEditor.reloadKeyMap();
            SmileyCatalog.ensureLoaded();
            AppSettings.measureMemory();
            if (AppSettings.availableMemory > 200000L)
            {
                AppSettings.bigCache = true;
            }
            // With less free memory than four bytes per screen pixel plus 50000, safeRendering is
            // set: a 240 by 320 screen needs 357200.
            if (AppSettings.availableMemory < (getWidth() * getHeight() << 2) + 50000)
            {
                AppSettings.safeRendering = true;
            }
            step++;
            repaint();
            serviceRepaints();
            boolean firstRun = false;
            // On first run the start page loads before resources and this thread waits until
            // loading clears; if setup is still not done, start-up ends here with ready set and
            // without loading resources.
            if (!AppSettings.setupDone)
            {
                firstRun = true;
                AppSettings.skipHomePage = false;
                startStartPage();
                while (loading)
                {
                    AppSettings.waitOn(this, 0);
                }
                if (!AppSettings.setupDone)
                {
                    ready = true;
                    repaint();
                    return;
                }
            }
            // singlePixelImages records whether resource 6 loads with width 1.
            if (!AppSettings.skipImageCheck)
            {
                Image image;
                AppSettings.singlePixelImages = (image = AppSettings.loadResourceImage(6)) != null && image.getWidth() == 1;
            }
            loadResources();
            step++;
            repaint();
            serviceRepaints();
            if (!firstRun)
            {
                startStartPage();
            }
            ready = true;
            repaint();
            serviceRepaints();
            AppSettings.saveSettings(false);
            // After start-up, ApiRequest polling starts when it is ready, and an active session
            // schedules a refresh after the retry delay.
            if (ApiRequest.isReady())
            {
                ApiRequest.startPolling();
            }
            if (ApiRequest.isSessionActive())
            {
                ApiRequest.scheduleRefresh(AppConfig.retryDelay);
            }
            else if (AppConfig.adsEnabled)
            {
                // No interval stored yet: one check now; its check_adv answer sets the interval.
                ApiRequest.createAdvRequest(null, null, "");
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Maps a touch point to logical coordinates: in landscape logical x is the touch y and logical
     * y is physicalWidth minus the touch x, so with physicalWidth 240 a touch at (40, 100) becomes
     * (100, 200).
     */
    private static int orientedY(int x, int y)
    {
        if (AppSettings.landscape)
        {
            return physicalWidth - x;
        }
        return y;
    }

    /**
     * Opens the start URL with query parameters when a user id and token are stored and there is
     * no last URL to return to (or skipHomePage is set); otherwise opens the home URL, marking the
     * first such visit with homeIndex -1.
     */
    private void startStartPage()
    {
        boolean useStartPage = !StringUtil.isEmpty(AppConfig.getUserId())
                && !StringUtil.isEmpty(AppConfig.getStoredToken())
                && (AppSettings.skipHomePage || AppConfig.lastUrl == null || AppConfig.lastUrl.length() <= 0);
        if (!useStartPage)
        {
            if (!AppSettings.homeVisited)
            {
                AppSettings.homeVisited = true;
                AppSettings.homeIndex = -1;
            }
            BrowserSession.navigateTo(AppConfig.getHomeUrl(), null, null);
            return;
        }
        BrowserSession.navigateTo(ApiRequest.buildQueryUrl(AppConfig.startUrl), null, null);
    }

    /**
     * Handles canvas soft keys, native commands and the text box. Order matters: a swallowed
     * command is dropped first, exit is handled before anything else, and handleBackIfNeeded can
     * consume the command by closing the top session.
     */
    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        if (swallowCommand)
        {
            swallowCommand = false;
            return;
        }
        if (command == commands[3])
        {
            getInputPage();
        }
        // When the back command came from raw key -11 on these devices, the command that follows
        // is swallowed.
        if (AppSettings.clearKeyQuirk && command == commands[4] && lastKeyCode == -11)
        {
            swallowCommand = true;
        }
        if (command == commands[14])
        {
            AdWindow.exit(true);
            return;
        }
        if (handleBackIfNeeded())
        {
            return;
        }
        // Canvas commands become navigation to the URL that getCommandUrl maps them to.
        if (displayable == this)
        {
            BrowserSession.navigateTo(getCommandUrl(command), null, null);
            return;
        }
        BrowserSession session = getTopVisiblePage(null);
        App next = this;
        // OK or select from the text box passes its text on; back and cancel only close the box.
        if (command != commands[4] && command != commands[10]
                && (command == commands[9] || command == List.SELECT_COMMAND)
                && !(displayable instanceof List) && displayable instanceof InputBox)
        {
            String text = ((InputBox) displayable).getText();
            if (session != null && session.renderer != null && session.renderer.richText)
            {
                session.setInput(text, ((InputBox) displayable).getAbsoluteCaret());
            }
            else
            {
                // Paragraph and line separators become newlines, and newlines become spaces unless
                // the page's input type is 97: two words split by a paragraph separator stay on
                // two lines for type 97 and become "a b" otherwise.
                if (getCurrentPageContent() != null && getCurrentPageContent().inputType != 97 && text.indexOf('\n') != -1
                        || text.indexOf('\u2028') != -1 || text.indexOf('\u2029') != -1)
                {
                    StringBuffer buffer;
                    AppSettings.replaceChar(buffer = new StringBuffer(text), '\u2029', '\n');
                    AppSettings.replaceChar(buffer, '\u2028', '\n');
                    if (getCurrentPageContent().inputType != 97)
                    {
                        AppSettings.replaceChar(buffer, '\n', ' ');
                    }
                    text = buffer.toString();
                }
                // The text goes to an input session through setInput, to a new thread for option
                // page 60, or to the page through submit.
                if (getInputPage().hasFlag(16))
                {
                    getInputPage().setInput(text, ((InputBox) displayable).getAbsoluteCaret());
                }
                else if (AppSettings.decodeOptionKey(getCurrentPageContent().url) == 60)
                {
                    AppSettings.startThread(new BrowserSession(this, text));
                }
                else
                {
                    getCurrentPageContent().submit(text, false);
                }
            }
            // The sent alert shows for 50 ms and returns to the canvas by itself, so next is
            // cleared to skip the explicit show.
            if (AppSettings.showSentAlert)
            {
                Alert alert;
                (alert = new Alert(AppSettings.productName, AppSettings.localizedString(22), null, AlertType.INFO)).setTimeout(50);
                display.setCurrent(alert, this);
                next = null;
            }
        }
        // Leaving the text box drops it and empties its text.
        if (next == this && displayable instanceof InputBox)
        {
            activeInput = null;
            ((InputBox) displayable).setString("");
        }
        if (AppSettings.switchFullScreen && next == this)
        {
            setFullScreenMode(true);
        }
        if (next != null)
        {
            AppSettings.show(next);
        }
    }

    /**
     * After a width change, reloads the flag-1 page if it fits the width and was laid out at
     * another width, or opens warning page 126 when a page wider than the screen does not fit and
     * warnWidePage is on.
     */
    private void relayoutPage()
    {
        BrowserSession session;
        if ((session = findPageWithFlag(1)) != null && session.currentPage != null)
        {
            if (session.currentPage.fitsWidth)
            {
                if (session.currentPage.layoutWidth != displayWidth)
                {
                    session.needsRelayout = true;
                    session.reload(false, false);
                    return;
                }
            }
            else if (session.currentPage.layoutWidth > displayWidth && AppSettings.warnWidePage)
            {
                BrowserSession.navigateTo(AppSettings.dialogKey(126), null, null);
            }
        }
    }

    private static int orientedX(int x, int y)
    {
        if (AppSettings.landscape)
        {
            return y;
        }
        return x;
    }

    public static void fireLongPress(App app, int pressId)
    {
        app.fireLongPress(pressId);
    }

    /**
     * Maps a command to the URL whose navigation performs it: option keys, menu keys, the start or
     * profile URLs, or openCommandUrl. Commands without an entry, such as exit (handled earlier),
     * give null.
     */
    private static String getCommandUrl(Command command)
    {
        if (command == commands[0])
        {
            return AppSettings.menuKey(66);
        }
        if (command == commands[4])
        {
            return AppSettings.encodeOptionKey(81);
        }
        if (command == commands[3])
        {
            return AppSettings.encodeOptionKey(110);
        }
        if (command == commands[9] || command == commands[36])
        {
            return AppSettings.encodeOptionKey(113);
        }
        if (command == commands[10])
        {
            return AppSettings.encodeOptionKey(114);
        }
        if (command == commands[1] || command == commands[29])
        {
            return AppSettings.encodeOptionKey(115);
        }
        if (command == commands[7])
        {
            return AppSettings.encodeOptionKey(116);
        }
        if (command == commands[5])
        {
            return AppSettings.encodeOptionKey(121);
        }
        if (command == commands[6])
        {
            return AppSettings.encodeOptionKey(122);
        }
        if (command == commands[12] || command == commands[38])
        {
            return AppSettings.encodeOptionKey(117);
        }
        if (command == commands[13])
        {
            return ApiRequest.buildQueryUrl(AppConfig.startUrl);
        }
        if (command == commands[20])
        {
            return AppSettings.encodeOptionKey(92);
        }
        if (command == commands[22])
        {
            return AppSettings.encodeOptionKey(96);
        }
        if (command == commands[8])
        {
            return AppSettings.encodeOptionKey(93);
        }
        if (command == commands[21])
        {
            return AppSettings.encodeOptionKey(94);
        }
        if (command == commands[17])
        {
            return AppSettings.encodeOptionKey(83);
        }
        if (command == commands[37])
        {
            return new StringBuffer().append("openp:").append(ApiRequest.buildQueryUrl(AppConfig.profileUrl)).toString();
        }
        if (command == commands[27])
        {
            return AppSettings.encodeOptionKey(59);
        }
        if (command == commands[25])
        {
            return AppSettings.menuKey(128);
        }
        if (command == commands[26])
        {
            return AppSettings.encodeOptionKey(132);
        }
        if (command == commands[39])
        {
            return AppSettings.encodeOptionKey(53476);
        }
        if (command == commands[40])
        {
            return AppSettings.encodeOptionKey(53477);
        }
        if (command == commands[41])
        {
            return openCommandUrl;
        }
        return null;
    }

    /**
     * True when the top session is an input session (flag 16).
     */
    private static boolean hasActivePageInput()
    {
        BrowserSession session;
        if ((session = getInputPage()) != null && session.hasFlag(16))
        {
            return true;
        }
        return false;
    }

    /**
     * Removes the select command (slot 1) unless the left soft key uses it, or adds it when the
     * center key is free, the left key is not slot 36 and the top is not a flag-8 session with
     * slot 7 on the left. The wish is stored even when nothing changes.
     */
    public final void setSelectCommandShown(boolean wanted)
    {
        if (!wanted && leftCommand != 1)
        {
            removeCommand(commands[1]);
        }
        else if (leftCommand != 36 && centerCommand == 23 && (!getInputPage().hasFlag(8) || leftCommand != 7))
        {
            addCommand(commands[1]);
        }
        selectCommandShown = wanted;
    }

    /**
     * Turns a raw key code into the app's scheme: -6 left soft key, -7 right soft key, -5 select,
     * clearKey for clear and back, Canvas game actions for arrows, and digit, * and # codes
     * unchanged. Tests run in order (keys the text editor maps, keyMapFrom, platformType 3, key
     * names, numeric tables, game actions) and the first match wins.
     */
    private int translateKey(int keyCode)
    {
        boolean inputActive;
        if ((inputActive = hasActivePageInput()) && TextEditor.mapKeyCode(keyCode, -1, false) != -1)
        {
            return keyCode;
        }
        // Clear maps to the right soft key, or the left one in landscape; while an input session
        // is open or slot 2 is on the left it maps to -8 instead, and softClearKey keeps the
        // soft-key choice for platformType 3.
        int clearKey = -7;
        if (AppSettings.landscape)
        {
            clearKey = -6;
        }
        int softClearKey = clearKey;
        if (leftCommand == 2 || inputActive)
        {
            clearKey = -8;
        }
        String keyName = null;
        try
        {
            keyName = getKeyName(keyCode);
        }
        catch (Exception e)
        {
        }
        int index;
        // keyMapFrom and keyMapTo are parallel strings: a code found at position i of the first
        // becomes the character at position i of the second.
        if (AppSettings.keyMapFrom != null && (index = AppSettings.keyMapFrom.indexOf((char) keyCode)) >= 0)
        {
            return AppSettings.keyMapTo.charAt(index);
        }
        if (AppSettings.platformType == 3)
        {
            if (keyCode == -14)
            {
                return -6;
            }
            if (keyCode == -13)
            {
                return -7;
            }
            if (keyCode == -20 || keyCode == -22)
            {
                return 0;
            }
            if (keyCode == -11)
            {
                if (getCurrentPageContent() != null && getCurrentPageContent().url.equals(AppSettings.encodeOptionKey(60)))
                {
                    return keyCode;
                }
                return softClearKey;
            }
        }
        if (keyName != null)
        {
            String name;
            if ((name = keyName.toLowerCase()).equals("sk2(left)"))
            {
                return -6;
            }
            if (name.equals("sk1(right)"))
            {
                return -7;
            }
            if (AppSettings.swapSoftkeys && keyCode == -7)
            {
                return -6;
            }
            if (AppSettings.swapSoftkeys && keyCode == -6)
            {
                return -7;
            }
            if (keyCode == 105)
            {
                return -6;
            }
            if (AppSettings.amoiStartKey && keyCode == 42 && name.equals("start"))
            {
                return 42;
            }
            if (keyCode == -20 && name.equals("symbol"))
            {
                return -11;
            }
            // Names containing soft decide by their last character or prefix: ending in 1 or
            // starting with left means the left key, ending in 2 or 4 or starting with right the
            // right key.
            if (name.indexOf("soft") >= 0)
            {
                if (name.charAt(name.length() - 1) == '1' || name.startsWith("left"))
                {
                    return -6;
                }
                if (name.charAt(name.length() - 1) == '2' || name.charAt(name.length() - 1) == '4' || name.startsWith("right"))
                {
                    return -7;
                }
            }
            if (name.equals("clear") || name.equals("backspace") || name.equals("back"))
            {
                return clearKey;
            }
            if (name.equals("select") || name.equals("") || name.equals("send") || name.equals("fire")
                    || name.equals("navi-center") || name.equals("start") || name.equals("enter"))
            {
                return -5;
            }
            if (name.equals("") || name.equals("navi-up") || name.equals("up arrow"))
            {
                return Canvas.UP;
            }
            if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow"))
            {
                return Canvas.DOWN;
            }
            if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow"))
            {
                return Canvas.LEFT;
            }
            if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow"))
            {
                return Canvas.RIGHT;
            }
            if (name.equals("sidedown") || name.equals(""))
            {
                return -10;
            }
            if (name.equals("sideup") || name.equals(""))
            {
                return -9;
            }
            if (AppSettings.blackBerry)
            {
                if (name.equals("0") || keyCode == 32)
                {
                    return 56;
                }
                if (keyCode == -8 || keyCode == 10)
                {
                    return -5;
                }
                if (keyCode == 27)
                {
                    return keyCode;
                }
                if (keyCode == 8)
                {
                    return clearKey;
                }
            }
            if (name.equals("") || name.equals(""))
            {
                return -6;
            }
            if (name.equals("") || name.equals(""))
            {
                return -7;
            }
        }
        if (keyCode == -11 && AppSettings.platformType == 0)
        {
            return 0;
        }
        if (keyCode == -22 && AppSettings.platformType == 2)
        {
            return 0;
        }
        // Numeric tables catch codes from devices whose key names did not match above.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 65 || keyCode == 66 || keyCode == -202
                || keyCode == 113 || keyCode == 57345)
        {
            return -6;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 67 || keyCode == 68 || keyCode == 106
                || keyCode == -203 || keyCode == 112 || keyCode == 57346)
        {
            return -7;
        }
        if (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14
                || keyCode == -26 || keyCode == -200 || keyCode == 13)
        {
            return -5;
        }
        if (keyCode == -8 || keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204)
        {
            return clearKey;
        }
        // Codes 35, 42 and 48 to 57 are the standard #, * and 0 to 9 keys and pass unchanged;
        // anything else becomes its game action, with FIRE folded into -5.
        switch (keyCode)
        {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
            {
                int gameAction = 0;
                try
                {
                    gameAction = getGameAction(keyCode);
                }
                catch (Exception e)
                {
                }
                if (gameAction != 0)
                {
                    if (gameAction == Canvas.FIRE)
                    {
                        return -5;
                    }
                    return gameAction;
                }
                return keyCode;
            }
        }
    }

    /**
     * Adjusts translated keys for orientation. With landscapeRemap on a wider-than-tall screen the
     * soft keys swap and digits turn a quarter (2 to 4, 4 to 8, 6 to 2, 8 to 6). In landscape
     * arrows turn the same way (UP to LEFT, LEFT to DOWN, RIGHT to UP, DOWN to RIGHT), digits
     * likewise, and soft keys swap except on wideCommunicator screens over 300 wide.
     */
    private int translateNavKey(int key)
    {
        if (hasActivePageInput() && TextEditor.mapKeyCode(key, -1, false) != -1)
        {
            return key;
        }
        if (AppSettings.landscapeRemap && physicalWidth > physicalHeight)
        {
            if (key == -6)
            {
                return -7;
            }
            if (key == -7)
            {
                return -6;
            }
            switch (key)
            {
                case 50:
                    return 52;
                case 52:
                    return 56;
                case 54:
                    return 50;
                case 56:
                    return 54;
                default:
                    break;
            }
        }
        else if (AppSettings.landscape)
        {
            switch (key)
            {
                case Canvas.UP:
                    return Canvas.LEFT;
                case Canvas.LEFT:
                    return Canvas.DOWN;
                case Canvas.RIGHT:
                    return Canvas.UP;
                case Canvas.DOWN:
                    return Canvas.RIGHT;
                default:
                    switch (key)
                    {
                        case 50:
                            return 52;
                        case 52:
                            return 56;
                        case 54:
                            return 50;
                        case 56:
                            return 54;
                        default:
                            if (AppSettings.wideCommunicator && physicalWidth > 300)
                            {
                                break;
                            }
                            if (key == -6)
                            {
                                return -7;
                            }
                            if (key == -7)
                            {
                                return -6;
                            }
                            break;
                    }
                    break;
            }
        }
        return key;
    }

    /**
     * Closes the top flag-8 session when it shows option page 76 and reports whether it did; the
     * soft-key bar is refreshed either way.
     */
    private boolean handleBackIfNeeded()
    {
        boolean closed = false;
        pointerState = 0;
        if (getInputPage().hasFlag(8) && getCurrentPageContent().url.equals(AppSettings.encodeOptionKey(76)))
        {
            closePage(getInputPage());
            closed = true;
        }
        refreshScreen();
        return closed;
    }

    /**
     * Finds what a logical point hits: the given session's visible toolbar or keyboard first, then
     * a soft-key command in the bar, else the topmost session containing the point. Points at or
     * below displayHeight skip the soft-key test.
     */
    private Object findTargetAt(int x, int y, BrowserSession session)
    {
        if (pageStack == null)
        {
            return null;
        }
        BrowserSession hit = null;
        int index = pageStack.size();
        while (index-- > 0)
        {
            hit = (BrowserSession) pageStack.elementAt(index);
            if (hit != null && hit.containsPoint(x, y))
            {
                break;
            }
            hit = null;
        }
        if (session != null)
        {
            // Without graphics, drawSoftkeys only recomputes the soft-key command indexes that the
            // hit test below reads.
            drawSoftkeys(null);
        }
        int height = displayHeight;
        if (session != null && session.renderer != null && session.renderer.toolbar != null
                && session.renderer.toolbar.visible && session.renderer.toolbar.contains(x, y))
        {
            return session.renderer.toolbar;
        }
        if (session != null && session.renderer != null && session.renderer.keyboard != null
                && session.renderer.keyboard.visible && session.renderer.keyboard.contains(x, y))
        {
            return session.renderer.keyboard;
        }
        if (y >= height)
        {
            return hit;
        }
        if (isSoftkeyAvailable() && (y > displayHeight - barHeight || AppSettings.softkeysOnTop && y < barHeight))
        {
            // The left zone reaches at least a third of the width and the right zone at least the
            // last third, both widened to fit their labels (and the menu icon beside slot 12): on
            // a 240-wide bar with short labels, x under 80 is left, over 160 right, and between
            // them center.
            int leftEdge = AppSettings.stringWidth(1, commands[leftCommand].getLabel()) + 4;
            int rightEdge = rightCommand != 12
                    ? displayWidth - AppSettings.stringWidth(1, commands[rightCommand].getLabel()) - 4
                    : displayWidth - AppSettings.stringWidth(1, commands[rightCommand].getLabel()) - menuIcon.getWidth() - 6;
            if (leftEdge < displayWidth / 3)
            {
                leftEdge = displayWidth / 3;
            }
            if (rightEdge > displayWidth / 3 << 1)
            {
                rightEdge = displayWidth / 3 << 1;
            }
            // With the soft keys on top, the right command stays at the bottom right and the left
            // command moves to the top right.
            if (AppSettings.softkeysOnTop)
            {
                if (x > rightEdge && y > displayHeight - barHeight)
                {
                    return commands[rightCommand];
                }
                if (x > displayWidth - leftEdge && y < barHeight)
                {
                    return commands[leftCommand];
                }
            }
            else if (y > displayHeight - barHeight)
            {
                if (x > rightEdge)
                {
                    return commands[rightCommand];
                }
                if (x >= leftEdge && x <= rightEdge)
                {
                    return commands[centerCommand];
                }
                if (x < leftEdge)
                {
                    return commands[leftCommand];
                }
            }
        }
        return hit;
    }

    /**
     * In an input session every key repeats except * (42), select, the left soft key, and the
     * right soft key unless slot 26 is on it; elsewhere only keys listed in repeatKeys repeat.
     */
    private static boolean isRepeatKey(int keyCode)
    {
        if (hasActivePageInput())
        {
            if (keyCode != 42 && keyCode != -5 && keyCode != -6 && (keyCode != -7 || rightCommand == 26))
            {
                return true;
            }
            return false;
        }
        if (AppSettings.indexOfValue(keyCode, repeatKeys) != -1)
        {
            return true;
        }
        return false;
    }

    /**
     * Sends a translated key to its action once the app is ready: soft keys run their commands
     * (unless commands are native, where the device handles them), select runs the center command,
     * and other keys go to the top session's handleKey with the repeat count, followed by a
     * repaint.
     */
    private void dispatchKey(int key, int repeat)
    {
        if (ready && !loading)
        {
            drawSoftkeys(null);
            pointerDown = false;
            if (AppSettings.platformType == 3 && key == -11)
            {
                commandAction(commands[4], this);
                return;
            }
            BrowserSession session;
            if ((session = getInputPage()) == null)
            {
                return;
            }
            session.hoverIndex = -1;
            if (key == -6)
            {
                if (AppSettings.nativeCommands)
                {
                    return;
                }
                commandAction(commands[leftCommand], this);
            }
            else if (key == -7)
            {
                if (AppSettings.nativeCommands)
                {
                    return;
                }
                commandAction(commands[rightCommand], this);
            }
            else if (key == -5 && centerCommand > 0 && centerCommand != 23 && centerCommand != 29)
            {
                if (centerCommand == 28 && leftCommand >= 0)
                {
                    commandAction(commands[leftCommand], this);
                    return;
                }
                commandAction(commands[centerCommand], this);
                return;
            }
            session.handleKey(key, repeat);
            if (AppSettings.asyncRepaint)
            {
                ScheduledTask.requestRepaint();
                return;
            }
            repaint();
        }
    }

    /**
     * Platform repeat events: the active format toolbar may take them; otherwise, with
     * nativeKeyRepeat, a repeat key sets keyPending so the next paint repeats pendingKey.
     */
    public final synchronized void keyRepeated(int keyCode)
    {
        int key = translateNavKey(translateKey(keyCode));
        if (AppSettings.awaitingUsage)
        {
            return;
        }
        if (pressedTarget != null)
        {
            return;
        }
        BrowserSession session = getInputPage();
        if (session.renderer != null && session.renderer.toolbar != null && session.renderer.toolbar.visible
                && session.renderer.toolbar.active && session.renderer.toolbar.keyRepeated(key, false))
        {
            repaint();
            return;
        }
        if (AppSettings.nativeKeyRepeat && isRepeatKey(key))
        {
            keyPending = true;
            requestRepaint();
        }
    }

    /**
     * Finishes a press: the toolbar or keyboard sees the release, a session not dragging a
     * scrollbar gets a click on its page or input renderer, and a soft-key command runs only when
     * the release is over the same command that was pressed. Clearing pressedTarget at the end
     * lets keys through again.
     */
    public final synchronized void pointerReleased(int x, int y)
    {
        if (ready && !loading)
        {
            AppSettings.addTimeEntropy();
            AppSettings.addEntropy(x);
            AppSettings.addEntropy(y);
            AppSettings.addUsage(1);
            int px = orientedX(x, y);
            int py = orientedY(x, y);
            BrowserSession session = getInputPage();
            if (AppSettings.awaitingUsage)
            {
                return;
            }
            // Replaying the release point as a drag lets the target see the final position before
            // the release is handled.
            pointerDragged(x, y);
            if (pressedTarget instanceof FormatToolbar && session.renderer != null && session.renderer.toolbar != null
                    && session.renderer.toolbar.visible && session.renderer.toolbar.active)
            {
                session.renderer.toolbar.onPointerReleased(px, py);
            }
            else if (pressedTarget instanceof VirtualKeyboard && session.renderer != null
                    && session.renderer.keyboard != null && session.renderer.keyboard.visible)
            {
                session.renderer.keyboard.onPointerReleased(px, py);
            }
            boolean onSession;
            if ((onSession = pressedTarget instanceof BrowserSession) && ((BrowserSession) pressedTarget).pressState != 1)
            {
                ((BrowserSession) pressedTarget).pressState = 0;
            }
            if (onSession)
            {
                BrowserSession target = (BrowserSession) pressedTarget;
                if (target.dragMode == 0)
                {
                    if (target.hasFlag(16))
                    {
                        if (target.renderer != null)
                        {
                            target.renderer.onPointerReleased(px, py);
                        }
                    }
                    else
                    {
                        target.currentPage.click();
                    }
                }
            }
            else if (findTargetAt(px, py, session) == pressedTarget && pressedTarget instanceof Command)
            {
                // The command runs and the bar repaints to drop its pressed frame.
                commandAction((Command) pressedTarget, this);
                refreshScreen();
            }
            pressedTarget = null;
        }
    }

    /**
     * Decides what a press means and stores it in pressedTarget. The toolbar activates on the
     * first tap and selects on later ones, the keyboard selects at once, and commands whose URL
     * starts with menu: fire on press while others wait for release.
     */
    public final synchronized void pointerPressed(int x, int y)
    {
        if (ready && !loading)
        {
            clearHold();
            pointerDown = true;
            pressCount++;
            AppSettings.addTimeEntropy();
            AppSettings.addEntropy(x);
            AppSettings.addEntropy(y);
            AppSettings.addUsage(1);
            int px = orientedX(x, y);
            int py = orientedY(x, y);
            BrowserSession session = getInputPage();
            Object target = findTargetAt(px, py, session);
            if (AppSettings.awaitingUsage)
            {
                return;
            }
            pressedTarget = target;
            if (pressedTarget instanceof FormatToolbar && session.renderer != null && session.renderer.toolbar != null
                    && session.renderer.toolbar.visible)
            {
                if (session.renderer.toolbar.active)
                {
                    session.renderer.toolbar.onItemSelected(px, py);
                    return;
                }
                session.renderer.toolbar.active = true;
                return;
            }
            if (pressedTarget instanceof VirtualKeyboard && session.renderer != null
                    && session.renderer.keyboard != null && session.renderer.keyboard.visible)
            {
                session.renderer.keyboard.onItemSelected(px, py);
                return;
            }
            if (pressedTarget instanceof Command)
            {
                // A menu: command is released at once and the press is handed to the top session.
                if (AppSettings.hasPrefix(getCommandUrl((Command) pressedTarget), "menu:"))
                {
                    pointerReleased(x, y);
                    pressedTarget = getInputPage();
                }
                refreshScreen();
                return;
            }
            boolean onSession;
            if ((onSession = pressedTarget instanceof BrowserSession) && ((BrowserSession) pressedTarget).pressState != 1)
            {
                ((BrowserSession) pressedTarget).pressState = 0;
            }
            if (!onSession)
            {
                return;
            }
            // A press on a session other than the top deals with the top first: an input session
            // whose renderer is not disabled closes its editor and ends the press, a flag-8 top
            // ignores it, and a flag-2 top closes when a visible or flag-8 session lies beneath.
            if (session != null && session != pressedTarget)
            {
                if (session.hasFlag(16) && (session.renderer == null || !session.renderer.isDisabled()))
                {
                    if (session.renderer != null)
                    {
                        session.renderer.closeEditor();
                    }
                    pressedTarget = null;
                    return;
                }
                if (session.hasFlag(8))
                {
                    pressedTarget = null;
                    return;
                }
                if (session.hasFlag(2) && (getTopVisiblePage(null) != null || findTopTextPage() != null))
                {
                    closePage(session);
                    pressedTarget = null;
                    return;
                }
            }
            // Otherwise sessions above the pressed one close, and unless the pressed one has flag
            // 2 that ends the press.
            if (closePagesAbove((BrowserSession) pressedTarget) && !((BrowserSession) pressedTarget).hasFlag(2))
            {
                pressedTarget = null;
                return;
            }
            // The long-press task fires after one second; fireLongPress ignores it if another
            // press followed or the pointer was released.
            if (AppSettings.longPressEnabled)
            {
                timer.schedule(new LongPressTask(this), 1000L);
            }
            BrowserSession pressed = (BrowserSession) pressedTarget;
            boolean input = pressed.hasFlag(16);
            if (pressed.currentPage == null && !input)
            {
                pressed.dragMode = -1;
                return;
            }
            int localX = px - pressed.viewX;
            int localY = py - pressed.viewY;
            if (input)
            {
                if (pressed.renderer != null)
                {
                    pressed.renderer.onPointerPressed(localX, localY);
                }
                return;
            }
            if (localX >= pressed.viewWidth)
            {
                // Vertical scrollbar: arrow up, thumb, arrow down.
                if (localY < pressed.getScrollbarPos(input))
                {
                    pressed.dragMode = 1;
                    pressed.currentPage.scrollBy(0, -pressed.currentPage.getVPage(), false, true);
                    return;
                }
                // With the thumb at 40 and 20 pixels long, localY 30 pages up, 50 starts a thumb
                // drag with offset 10, and 70 pages down.
                if (localY < pressed.getScrollbarPos(input) + pressed.getScrollbarSize(input))
                {
                    pressed.dragMode = 2;
                    pressed.dragOffset = localY - pressed.getScrollbarPos(input);
                    return;
                }
                pressed.dragMode = 3;
                pressed.currentPage.scrollBy(0, pressed.currentPage.getVPage(), false, true);
                return;
            }
            if (localY >= pressed.getVisibleHeight())
            {
                // Horizontal scrollbar: arrow left, thumb, arrow right.
                if (localX < pressed.getHScrollPos())
                {
                    pressed.dragMode = 4;
                    pressed.currentPage.scrollBy(-pressed.currentPage.getHPage(), 0, true, true);
                    return;
                }
                if (localX < pressed.getHScrollPos() + pressed.getHScrollSize())
                {
                    pressed.dragMode = 5;
                    pressed.dragOffset = localX - pressed.getHScrollPos();
                    return;
                }
                pressed.dragMode = 6;
                pressed.currentPage.scrollBy(pressed.currentPage.getHPage(), 0, true, true);
                return;
            }
            // dragMode 0 marks a press on page content, which pointerDragged and fireLongPress
            // check.
            pressed.dragMode = 0;
            pressed.currentPage.pointerPressed(localX, localY);
        }
    }

    /**
     * Handles a release: ignored while the pointer is pressed or when it is not the last pressed
     * key. With keyOnRelease a non-repeating key is recorded and dispatched here instead of on
     * press.
     */
    public final synchronized void keyReleased(int keyCode)
    {
        int key = translateNavKey(translateKey(keyCode));
        AppSettings.addTimeEntropy();
        AppSettings.addEntropy(keyCode);
        AppSettings.addUsage(8);
        if (AppSettings.awaitingUsage && !isRepeatKey(translateKey(keyCode)))
        {
            return;
        }
        if (pressedTarget != null)
        {
            return;
        }
        // A release ending a bounced press is dropped; a real left soft-key release records its
        // time for the bounce check in keyPressed.
        if (AppSettings.softkeyDebounce)
        {
            leftSoftReleaseTime = -1L;
            if (keyCode == -6)
            {
                if (leftSoftBounced)
                {
                    leftSoftBounced = false;
                    return;
                }
                leftSoftReleaseTime = System.currentTimeMillis();
            }
            leftSoftBounced = false;
        }
        if (keyCode != lastKeyCode)
        {
            return;
        }
        lastKeyCode = Integer.MAX_VALUE;
        clearHold();
        BrowserSession session = getInputPage();
        if (session.renderer != null && session.renderer.toolbar != null && session.renderer.toolbar.visible
                && session.renderer.toolbar.active && session.renderer.toolbar.keyReleased(key, false))
        {
            repaint();
            return;
        }
        if (AppSettings.keyOnRelease && !isRepeatKey(key))
        {
            recordKey(key);
            dispatchKey(key, 0);
            // On platformType 3, key -11 turns on key-on-release at press time; its release
            // dispatches it and turns the mode off again.
            if (key == -11 && AppSettings.platformType == 3)
            {
                AppSettings.keyOnRelease = false;
            }
        }
    }

    /**
     * Runs every 40 ms from repeatTask. While a key is held past its deadline it moves the
     * deadline 40 ms on and marks the key due, so paint dispatches it; 20 seconds after the last
     * deadline the task stops itself. With keyRepeatDelay 500, a key pressed at time t first
     * repeats at or after t + 500, then about every 40 ms.
     */
    public final synchronized void repeatTick()
    {
        long now = System.currentTimeMillis();
        if (holdCounter >= 0 && now >= deadline)
        {
            deadline = now + 40L;
            keyPending = true;
            requestRepaint();
            return;
        }
        if (now >= deadline + 20000L)
        {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Accepts a key press after these checks in order: usage wait, a held pointer, a left soft-key
     * bounce within 100 ms of its release, and code 59440 under intentQuirk, which is dropped; the
     * active toolbar may then take the key. Keys that act on release stop here; others are
     * recorded, dispatched with repeat count 0 and, if they repeat, start the repeat timer. An
     * exception triggers a memory release.
     */
    public final synchronized void keyPressed(int keyCode)
    {
        try
        {
            int key = translateNavKey(translateKey(keyCode));
            AppSettings.addTimeEntropy();
            AppSettings.addEntropy(keyCode);
            if (AppSettings.awaitingUsage && !isRepeatKey(translateKey(keyCode)))
            {
                return;
            }
            if (pressedTarget != null)
            {
                return;
            }
            if (AppSettings.softkeyDebounce && keyCode == -6 && leftSoftReleaseTime + 100L > System.currentTimeMillis())
            {
                leftSoftBounced = true;
                return;
            }
            if (AppSettings.platformType == -1 && keyCode == lastKeyCode + 100)
            {
                try
                {
                    getKeyName(keyCode);
                }
                catch (Exception e)
                {
                }
            }
            if (AppSettings.intentQuirk && keyCode == 59440)
            {
                return;
            }
            lastKeyCode = keyCode;
            BrowserSession session = getInputPage();
            if (session.renderer != null && session.renderer.toolbar != null && session.renderer.toolbar.visible
                    && session.renderer.toolbar.active && session.renderer.toolbar.keyPressed(key, false))
            {
                repaint();
                return;
            }
            if (keyCode == -11 && AppSettings.platformType == 3)
            {
                AppSettings.keyOnRelease = true;
            }
            clearHold();
            if (AppSettings.keyOnRelease && !isRepeatKey(key))
            {
                return;
            }
            recordKey(key);
            dispatchKey(key, 0);
            if (isRepeatKey(key))
            {
                startKeyRepeat(key, false);
            }
        }
        catch (Exception e)
        {
            releaseMemory(2, 2 - 1);
        }
    }

    /**
     * Arms repeat for key with count 0 and the first repeat after keyRepeatDelay. Returns true
     * only when it starts a new 40 ms ticker; with nativeKeyRepeat the device's keyRepeated events
     * drive repeats instead, and a running ticker is reused.
     */
    public final boolean startKeyRepeat(int key, boolean flag)
    {
        repeatFlag = flag;
        pendingKey = key;
        holdCounter = 0;
        deadline = System.currentTimeMillis() + AppSettings.keyRepeatDelay;
        if (!AppSettings.nativeKeyRepeat && repeatTask == null)
        {
            repeatTask = new ScheduledTask(0);
            timer.schedule(repeatTask, 40L, 40L);
            return true;
        }
        return false;
    }

    /**
     * Routes a drag to the active toolbar, the keyboard or the pressed session. Moving onto a
     * flag-2 session hands the press to it; otherwise the pressed session drags its scrollbar
     * thumb (modes 2 and 5), its input renderer or its page content. Leaving a pressed command
     * cancels it.
     */
    public final synchronized void pointerDragged(int x, int y)
    {
        if (ready && !loading)
        {
            AppSettings.addTimeEntropy();
            AppSettings.addEntropy(x);
            AppSettings.addEntropy(y);
            AppSettings.addUsage(1);
            BrowserSession session = getInputPage();
            if (AppSettings.awaitingUsage)
            {
                return;
            }
            int px = orientedX(x, y);
            int py = orientedY(x, y);
            Object target = findTargetAt(px, py, session);
            if (pressedTarget instanceof FormatToolbar && session.renderer != null && session.renderer.toolbar != null
                    && session.renderer.toolbar.visible && session.renderer.toolbar.active)
            {
                session.renderer.toolbar.onPointerDragged(px, py);
                return;
            }
            if (pressedTarget instanceof VirtualKeyboard && session.renderer != null
                    && session.renderer.keyboard != null && session.renderer.keyboard.visible)
            {
                session.renderer.keyboard.onPointerDragged(px, py);
                return;
            }
            if (pressedTarget instanceof BrowserSession)
            {
                if (((BrowserSession) pressedTarget).pressState != 1)
                {
                    ((BrowserSession) pressedTarget).pressState = 0;
                }
                if (target instanceof BrowserSession)
                {
                    if (((BrowserSession) target).pressState != 1)
                    {
                        ((BrowserSession) target).pressState = 0;
                    }
                    if (((BrowserSession) target).hasFlag(2))
                    {
                        pressedTarget = target;
                        return;
                    }
                    BrowserSession dragged = (BrowserSession) pressedTarget;
                    dragged.hoverIndex = -1;
                    boolean input = dragged.hasFlag(16);
                    int localX = px - dragged.viewX;
                    int localY = py - dragged.viewY;
                    if (input)
                    {
                        if (dragged.renderer != null)
                        {
                            dragged.renderer.onPointerDragged(localX, localY);
                        }
                        return;
                    }
                    if (dragged.dragMode == 2)
                    {
                        // The thumb's new position is the pointer minus the grab offset, and its
                        // range is the track length minus the thumb size.
                        dragged.currentPage.dragVScroll(localY - dragged.dragOffset,
                                dragged.getVisibleHeight() - dragged.getScrollbarSize(false));
                        return;
                    }
                    if (dragged.dragMode == 5)
                    {
                        dragged.currentPage.dragHScroll(localX - dragged.dragOffset,
                                dragged.viewWidth - dragged.getHScrollSize());
                        return;
                    }
                    if (dragged.dragMode == 0)
                    {
                        dragged.currentPage.pointerDragged(localX, localY);
                    }
                }
                return;
            }
            if (findTargetAt(px, py, session) != pressedTarget)
            {
                pressedTarget = null;
                refreshScreen();
            }
        }
    }

    public static void openWithDefaultTitle(String body)
    {
        openWithTitle(AppSettings.localizedString(37), body, null);
    }

    /**
     * The focus frame is drawn only when the last input was a key and the top session has a page.
     */
    public final boolean isFocusHidden()
    {
        if (!pointerDown && getInputPage().currentPage != null)
        {
            return false;
        }
        return true;
    }

    /**
     * With native commands the canvas bar exists only while progress is shown; otherwise it is
     * always shown.
     */
    private boolean isSoftkeyAvailable()
    {
        if (AppSettings.nativeCommands && !drawSoftkeys(null))
        {
            return false;
        }
        return true;
    }

    /**
     * Showing or hiding the canvas drops any held key, so no repeat fires after the app comes
     * back.
     */
    public final synchronized void showNotify()
    {
        clearHold();
        repaint();
    }

    public final synchronized void hideNotify()
    {
        clearHold();
    }

    public static int getPressCount(App app)
    {
        return app.pressCount;
    }

    /**
     * Works out and, when graphics is given, draws the soft-key bar, returning whether it shows
     * progress. Progress sources are checked in priority order: usage wait (160 steps), sync, file
     * upload or download, then the page loading in the flag-1 or flag-4 session, where a flag-8
     * session may supply the soft keys. Both soft keys reset to slot 23 first, and with native
     * commands nothing is drawn unless progress shows.
     */
    private boolean drawSoftkeys(Graphics graphics)
    {
        boolean showProgress = true;
        int total = 0;
        int done = 0;
        infoBuffer.setLength(0);
        int style = 0;
        leftCommand = 23;
        rightCommand = 23;
        if (AppSettings.awaitingUsage)
        {
            total = 160;
            done = AppSettings.usageCounter;
        }
        else if (AppSettings.syncProgress >= 0)
        {
            total = AppSettings.syncTotal;
            done = AppSettings.syncProgress;
            style = 2;
        }
        else if (AppSettings.fileStoreEnabled && (instance.fileStore.progress >= 0 || AppSettings.uploadProgress >= 0))
        {
            // Whichever transfer, upload or download, has more progress is shown, with sizes
            // divided by 1000.
            boolean upload = AppSettings.uploadProgress > instance.fileStore.progress;
            total = upload ? AppSettings.uploadTotal : instance.fileStore.total;
            done = upload ? AppSettings.uploadProgress : instance.fileStore.progress;
            rightCommand = 3;
            infoBuffer.append(upload ? AppSettings.localizedString(172) : AppSettings.localizedString(173)).append(" ")
                    .append(done / 1000).append('/').append(total / 1000).append("");
        }
        else
        {
            if (findPageWithFlag(1) == null)
            {
                return false;
            }
            Page page;
            if ((page = findPageWithFlag(1).getLoadingPage()) == null && findPageWithFlag(4) != null)
            {
                page = findPageWithFlag(4).getLoadingPage();
            }
            if (page != null && !page.finished)
            {
                BrowserSession dialog;
                if ((dialog = findPageWithFlag(8)) != null && dialog.currentPage != null)
                {
                    leftCommand = dialog.currentPage.leftCommand;
                    rightCommand = dialog.currentPage.rightCommand;
                }
                else
                {
                    rightCommand = 3;
                }
                total = page.getTotal();
                done = page.getLoaded();
                switch (page.state)
                {
                    case 1:
                        infoBuffer.append(AppSettings.localizedString(20));
                        style = 1;
                        break;
                    case 2:
                        infoBuffer.append(AppSettings.localizedString(22));
                        style = 1;
                        break;
                    case 3:
                    case 4:
                        infoBuffer.append(AppSettings.localizedString(23));
                        infoBuffer.append(' ').append(page.getBytes() / 1000).append('/').append(total / 1000).append("");
                        break;
                    default:
                        break;
                }
            }
            else
            {
                showProgress = false;
                getInputPage().stopProgress();
            }
        }
        if (AppSettings.nativeCommands)
        {
            // Native commands are rebuilt only when an index changed and not while loading: each
            // is removed and those on a soft key added back, but the center command is left out
            // except on AppSettings.blackBerry devices, where select (slot 1) is shown through
            // setSelectCommandShown instead.
            if ((leftCommand != lastLeft || rightCommand != lastRight || centerCommand != lastCenter) && !loading)
            {
                if (AppSettings.nativeCommands)
                {
                    for (int index = 0; index < commands.length; index++)
                    {
                        if (commands[index] != null && index != 23 && index != 28)
                        {
                            removeCommand(commands[index]);
                            if (leftCommand == index || rightCommand == index || centerCommand == index)
                            {
                                if (index == 1)
                                {
                                    if (AppSettings.blackBerry)
                                    {
                                        selectCommandShown = true;
                                        continue;
                                    }
                                    if (index == centerCommand)
                                    {
                                        continue;
                                    }
                                }
                                else if (!AppSettings.blackBerry && index == centerCommand)
                                {
                                    continue;
                                }
                                addCommand(commands[index]);
                            }
                        }
                    }
                    lastLeft = leftCommand;
                    lastRight = rightCommand;
                    lastCenter = centerCommand;
                }
                if (AppSettings.blackBerry)
                {
                    addCommand(commands[14]);
                    setSelectCommandShown(selectCommandShown);
                }
            }
            if (!showProgress)
            {
                return false;
            }
        }
        if (graphics == null)
        {
            return showProgress;
        }
        int leftWidth = 0;
        int rightWidth = 0;
        int barTop = displayHeight - barHeight;
        int width = displayWidth;
        if (!AppSettings.nativeCommands)
        {
            graphics.setColor(colors[26]);
            graphics.drawLine(0, barTop, width - 1, barTop);
            DrawUtils.drawNineSlice(graphics, toolbarImage, 0, barTop, displayWidth, barHeight);
            String leftLabel = commands[leftCommand].getLabel();
            if (leftCommand == 21 && isMyOperaPage())
            {
                leftLabel = "";
            }
            String rightLabel = commands[rightCommand].getLabel();
            String centerLabel = commands[centerCommand].getLabel();
            if (AppSettings.softkeysOnTop)
            {
                leftLabel = "";
            }
            // Label widths include 4 pixels of padding when the slot is not 23; (d | -d) >>> 31 <<
            // 2 is 4 for any nonzero d and 0 for 0, so slot 12 (d = -11) gets 4.
            leftWidth = AppSettings.stringWidth(0, leftLabel) + (leftCommand != 23 && !AppSettings.softkeysOnTop ? 4 : 0);
            int rightDiff = rightCommand - 23;
            rightWidth = AppSettings.stringWidth(0, rightLabel) + ((rightDiff | -rightDiff) >>> 31 << 2);
            int centerDiff = centerCommand - 23;
            int centerWidth = AppSettings.stringWidth(1, centerLabel) + ((centerDiff | -centerDiff) >>> 31 << 2);
            // If either side label reaches half of the width left by the center label, both are
            // cut to that half minus one with a dot suffix.
            if (leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1)
            {
                leftLabel = AppSettings.truncate(0, leftLabel, (width - centerWidth >> 1) - 1, ".");
                leftWidth = AppSettings.stringWidth(0, leftLabel);
                rightLabel = AppSettings.truncate(0, rightLabel, (width - centerWidth >> 1) - 1, ".");
                rightWidth = AppSettings.stringWidth(0, rightLabel);
            }
            boolean showMenuIcon;
            if (rightCommand != 12 && rightCommand != 38)
            {
                if (rightCommand == 3 && getInputPage().getLoadingPage() != null)
                {
                    getInputPage();
                }
                showMenuIcon = false;
            }
            else
            {
                showMenuIcon = true;
            }
            // The menu icon beside slots 12 and 38 is drawn only if icon, gap and label still fit
            // in that half.
            if (menuIcon != null && (showMenuIcon &= menuIcon.getWidth() + 1 + rightWidth < (width - centerWidth >> 1) - 1))
            {
                rightWidth += menuIcon.getWidth();
            }
            graphics.setColor(colors[1]);
            if (pressedTarget == commands[leftCommand] && commands[leftCommand] != commands[23])
            {
                AppSettings.drawFrame(graphics, 0, barTop, leftWidth, barHeight - 1);
                graphics.setColor(colors[2]);
            }
            drawSoftLabel(graphics, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(colors[1]);
            if (pressedTarget == commands[rightCommand] && commands[rightCommand] != commands[23])
            {
                AppSettings.drawFrame(graphics, width - rightWidth, barTop, rightWidth, barHeight - 1);
                graphics.setColor(colors[2]);
                if (showMenuIcon && menuIcon != null)
                {
                    graphics.drawImage(menuIcon, width - rightWidth + 1, displayHeight - menuIcon.getHeight() - menuOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (showMenuIcon && menuBackground != null && menuIcon != null)
            {
                graphics.drawImage(menuBackground, width - rightWidth + 1, displayHeight - menuIcon.getHeight() - menuOffsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
            drawSoftLabel(graphics, 0, rightLabel, width - 2, Graphics.TOP | Graphics.RIGHT);
            if (pressedTarget == commands[centerCommand] && commands[centerCommand] != commands[23])
            {
                AppSettings.drawFrame(graphics, (width >> 1) - (centerWidth >> 1), barTop, centerWidth, barHeight - 1);
                graphics.setColor(colors[2]);
            }
            else
            {
                graphics.setColor(colors[1]);
            }
            if (!AppSettings.softkeysOnTop)
            {
                drawSoftLabel(graphics, 1, centerLabel, width >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The progress bar fills the space between the left and right labels; the filled part is
        // the inner width times value over total, with value clamped to 0..total. A 100-pixel bar
        // at 30 of 120 fills 25 pixels, and a zero total fills nothing.
        if (showProgress)
        {
            int barH = barHeight;
            int left = leftWidth;
            int barWidth = displayWidth - left - rightWidth;
            int top = displayHeight - barHeight;
            int value = AppSettings.clamp(done, 0, total);
            graphics.setColor(colors[26]);
            graphics.drawRect(left, top, barWidth - 1, barH);
            left++;
            top++;
            barWidth -= 2;
            int filled = total == 0 ? 0 : barWidth * value / total;
            AppSettings.fillGradient(graphics, left, top, filled, barH, colors[38], colors[39]);
            int rest = barWidth - filled;
            AppSettings.fillGradient(graphics, left + filled, top, rest, barH, colors[29], colors[30]);
            // Up to three shaded edge lines mark the start of the unfilled part when there is room
            // for them.
            if (rest > 0)
            {
                graphics.setColor(colors[32]);
                graphics.drawLine(left + filled, top, left + filled, top + barH - 2);
            }
            if (rest >= 2)
            {
                graphics.setColor(colors[33]);
                graphics.drawLine(left + 1 + filled, top, left + 1 + filled, top + barH - 2);
                graphics.drawLine(left + 1 + filled, top, barWidth, top);
            }
            if (rest >= 3)
            {
                graphics.setColor(colors[34]);
                graphics.drawLine(left + 2 + filled, top + 1, left + 2 + filled, top + barH - 2);
                graphics.drawLine(left + 2 + filled, top + 1, barWidth, top + 1);
            }
            graphics.setColor(colors[28]);
            if (style == 2)
            {
                // Sync progress adds a percentage: 30 of 120 shows 25%.
                infoBuffer.append(' ').append(value * 100 / Math.max(total, 1)).append('%');
            }
            int length = infoBuffer.length();
            int textWidth = AppSettings.stringWidth(0, infoBuffer.toString());
            if (style == 1)
            {
                // Style 1 texts get 0 to 3 animated dots timed from animStartTime.
                int dots = (int) (System.currentTimeMillis() - animStartTime >> 9) & 3;
                infoBuffer.append("...".substring(0, dots));
            }
            String text = infoBuffer.toString();
            // Text that would overflow the bar is truncated; the suffix is ... except for style 1,
            // which keeps only its dots.
            if ((barWidth - textWidth >> 1) + AppSettings.stringWidth(0, text) > barWidth)
            {
                infoBuffer.delete(0, length);
                if (style != 1)
                {
                    infoBuffer.insert(0, "...");
                }
                text = AppSettings.truncate(0, text, barWidth, infoBuffer.toString());
                textWidth = AppSettings.stringWidth(0, text);
            }
            drawSoftLabel(graphics, 0, text, left + (barWidth >> 1) - (textWidth >> 1), Graphics.TOP | Graphics.LEFT);
        }
        else if (centerCommand == 23)
        {
            // With no progress and a free center key, the clock is drawn centred if it fits
            // between the labels.
            int clockWidth = AppSettings.stringWidth(0, clockText);
            if (leftWidth + (clockWidth >> 1) + 1 < width >> 1 && rightWidth + (clockWidth >> 1) + 1 < width >> 1)
            {
                graphics.setColor(colors[1]);
                drawSoftLabel(graphics, 0, clockText, width >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        return showProgress;
    }

    /**
     * Paints one frame. During start-up it draws the logo screen and advances the spinner.
     * Afterwards it draws into the off-screen buffer when double-buffering or in landscape,
     * dispatches a due repeat key, animates and paints the sessions from the lowest uncovered one
     * upward, draws the bars, title and ticker after the overlay session, then the focus frame and
     * banners, copies the buffer out and schedules follow-up frames. Any Throwable makes it free
     * memory.
     */
    public final synchronized void paint(Graphics graphics)
    {
        try
        {
            if (!ready || loading)
            {
                // The loading screen fills the clip with white before drawing logo and spinner.
                DrawUtils.fillColorRect(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
                        graphics.getClipHeight(), 16777215);
                if (logoImage == null)
                {
                    logoImage = AppSettings.loadResourceImage(69);
                }
                if (spinnerImage == null)
                {
                    spinnerImage = AppSettings.loadResourceImage(89);
                    spinnerFrames = 6;
                    spinnerWidth = spinnerImage.getWidth();
                    spinnerHeight = spinnerImage.getHeight();
                    spinnerFrameHeight = spinnerHeight / spinnerFrames;
                }
                if (logoImage != null)
                {
                    graphics.drawImage(logoImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (spinnerImage != null)
                {
                    graphics.drawImage(AppSettings.createRegion(spinnerImage, 0, spinnerIndex * spinnerFrameHeight, spinnerWidth,
                            spinnerFrameHeight, 0), getWidth() >> 1, getHeight() - (spinnerFrameHeight << 1),
                            Graphics.HCENTER | Graphics.VCENTER);
                    if (++spinnerIndex >= spinnerFrames)
                    {
                        spinnerIndex = 0;
                        return;
                    }
                }
                return;
            }
            // Logo and spinner are not needed once start-up is over.
            logoImage = null;
            spinnerImage = null;
            if (AppSettings.doubleBuffer || AppSettings.landscape)
            {
                if (offscreenImage == null)
                {
                    int bytes = physicalWidth * physicalHeight << 1;
                    if (display.numColors() > 65536)
                    {
                        bytes <<= 1;
                    }
                    // In landscape the buffer is sized to the swapped logical screen, or narrowed
                    // to the shorter side with squareRotBuffer, and a 90-degree sprite turns it
                    // onto the canvas.
                    if (AppSettings.landscape)
                    {
                        offscreenImage = Image.createImage(AppSettings.squareRotBuffer
                                ? Math.min(physicalHeight, physicalWidth) : physicalHeight, physicalWidth);
                        (sprite = new Sprite(offscreenImage)).setTransform(Sprite.TRANS_ROT90);
                        sprite.setPosition(0, 0);
                    }
                    else
                    {
                        offscreenImage = Image.createImage(physicalWidth, physicalHeight);
                    }
                    offscreenGraphics = offscreenImage.getGraphics();
                    AppSettings.imageMemory += bytes;
                }
                targetGraphics = graphics;
                (graphics = offscreenGraphics).setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            repaintPending = false;
            // A repeat due from repeatTick or keyRepeated is dispatched here with the count raised
            // first, so repeats follow the frame rate.
            if (keyPending && holdCounter >= 0)
            {
                dispatchKey(pendingKey, ++holdCounter);
            }
            keyPending = false;
            lastPaintMillis = (int) System.currentTimeMillis();
            int stripWidth;
            // In landscape the rotated buffer may be narrower than the screen, so paint in strips.
            for (int offset = 0; offset < displayWidth; offset += stripWidth)
            {
                if (AppSettings.landscape)
                {
                    // The first strip takes the remainder and later strips the full buffer width:
                    // a 320-wide logical screen with a 240-wide buffer paints strips of 80 and
                    // 240, each translated by its offset.
                    stripWidth = offset == 0 && displayWidth != offscreenImage.getWidth()
                            ? displayWidth % offscreenImage.getWidth() : offscreenImage.getWidth();
                    graphics.translate(-offset - graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.setClip(-graphics.getTranslateX(), 0, stripWidth, offscreenImage.getHeight());
                }
                else
                {
                    stripWidth = displayWidth;
                }
                if (softkeyLayout != isSoftkeyAvailable())
                {
                    softkeyLayout = !softkeyLayout;
                    layoutPages();
                }
                int overlayIndex = -1;
                int firstVisible = 0;
                BrowserSession cover = null;
                // Walking down from the top, this finds the topmost overlay session (flag 21),
                // advances each session's animation, and finds the lowest session not hidden by
                // the one painted above it.
                for (int index = pageStack.size() - 1; index >= 0; index--)
                {
                    BrowserSession session = (BrowserSession) pageStack.elementAt(index);
                    if (overlayIndex < 0 && session.hasFlag(21))
                    {
                        overlayIndex = index;
                    }
                    boolean holding = holdCounter >= 0;
                    if (session.type == 16)
                    {
                        if (session.renderer != null)
                        {
                            session.renderer.updateScrollAnimation();
                        }
                    }
                    else
                    {
                        if (session.currentPage != null)
                        {
                            session.currentPage.animate(holding);
                        }
                        session.contentOffset -= session.slideOffset;
                        // slideOffset eases toward 0 over 160 ms from slideFrom, and contentOffset
                        // follows the same change.
                        session.slideOffset = easeValue(session.slideOffset, session.slideFrom, 0, session.slideTime);
                        session.contentOffset += session.slideOffset;
                    }
                    // Sessions fully covered by an opaque session above are not painted.
                    if (cover != null && cover.containsPoint(session.viewX, session.viewY)
                            && cover.containsPoint(session.viewX + session.extent, session.viewY + session.extent)
                            && !cover.hasFlag(24))
                    {
                        continue;
                    }
                    firstVisible = index;
                    cover = session;
                }
                Banner.updateAll();
                // Sessions are painted bottom to top from the lowest visible one, so upper
                // sessions draw over lower ones.
                for (; firstVisible < pageStack.size(); firstVisible++)
                {
                    BrowserSession session;
                    (session = (BrowserSession) pageStack.elementAt(firstVisible)).paint(graphics);
                    // The bars and title are drawn right after the overlay session, so sessions
                    // above it cover them.
                    if (overlayIndex == firstVisible)
                    {
                        if (softkeyLayout)
                        {
                            // Clip tests skip bar and title parts outside the area being
                            // repainted.
                            if (graphics.getClipY() + graphics.getClipHeight() > displayHeight - barHeight)
                            {
                                drawSoftkeys(graphics);
                            }
                            if (!session.hasOwnShadow()
                                    && graphics.getClipY() + graphics.getClipHeight() > displayHeight - barHeight - 1
                                    && AppSettings.supportsAlpha)
                            {
                                if (shadowImage == null)
                                {
                                    buildGradients();
                                }
                                graphics.drawImage(shadowImage, 0, displayHeight - barHeight - 1, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        if (drawOverlay)
                        {
                            if (graphics.getClipY() < topBarHeight)
                            {
                                Image icon = null;
                                String title = null;
                                int statusOffset = 0;
                                int textX = 2;
                                int tabs = 0;
                                Page page = findPageWithFlag(5).currentPage;
                                int right = displayWidth;
                                DrawUtils.drawNineSlice(graphics, toolbarImage, 0, 0, displayWidth, topBarHeight);
                                if (AppSettings.softkeysOnTop && !AppSettings.nativeCommands)
                                {
                                    String label = commands[leftCommand].getLabel();
                                    if (leftCommand == 21 && isMyOperaPage())
                                    {
                                        label = "";
                                    }
                                    graphics.setColor(colors[1]);
                                    AppSettings.drawString(graphics, 1, label, right - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    right -= AppSettings.stringWidth(1, label) + 4;
                                }
                                if (page != null)
                                {
                                    title = page.title;
                                    icon = page.getIcon();
                                    tabs = page.tabCount;
                                    if (icon != null)
                                    {
                                        textX = 2 + (4 + bannerHeight);
                                    }
                                }
                                if (overlayText != null && ApiRequest.isReady())
                                {
                                    title = overlayText;
                                }
                                // On platformType 0 in portrait the title moves right by a fixed
                                // amount chosen by screen height.
                                if (!AppSettings.landscape && AppSettings.platformType == 0)
                                {
                                    switch (getHeight())
                                    {
                                        case 160:
                                            statusOffset = 13;
                                            break;
                                        case 208:
                                            statusOffset = 17;
                                            break;
                                        case 320:
                                            statusOffset = 22;
                                            break;
                                        case 416:
                                            statusOffset = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                int textLeft = textX + statusOffset;
                                if (toastText != null)
                                {
                                    // Each pass moves the ticker from the right edge until it is
                                    // fully off the left over 5000 ms; when it leaves, the pass
                                    // restarts, and after two passes the ticker is removed.
                                    if (toastText != null && (toastX = animateValue(toastX, displayWidth, -toastWidth,
                                            toastStart, 5000L)) + toastWidth <= 0)
                                    {
                                        showToast(toastText, false);
                                        if (++toastCount >= 2)
                                        {
                                            showToast(null, true);
                                        }
                                    }
                                    if (toastText != null)
                                    {
                                        graphics.setColor(colors[0]);
                                        AppSettings.drawString(graphics, 1, toastText, toastX, 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                else
                                {
                                    if (toolbarImage != null)
                                    {
                                        AppSettings.pushClip(graphics, graphics.getClipX(), graphics.getClipY(),
                                                graphics.getClipWidth(), topBarHeight);
                                        // With more than one tab, the small tab icon sits at the
                                        // right of the title and the title's space shrinks by its
                                        // width.
                                        if (tabs > 1)
                                        {
                                            graphics.drawImage(toolIconSmall, right, topBarHeight - toolIconSmall.getHeight() >> 1,
                                                    Graphics.TOP | Graphics.RIGHT);
                                            if (tabs < 3)
                                            {
                                                graphics.setColor(0);
                                                graphics.drawLine(right - 1, 0, right - toolIconSmall.getWidth(),
                                                        toolIconSmall.getHeight() - 2);
                                                graphics.drawLine(right + 1, 0, right - toolIconSmall.getWidth() + 2,
                                                        toolIconSmall.getHeight() - 2);
                                                graphics.setColor(16776960);
                                                graphics.drawLine(right, 0, right - toolIconSmall.getWidth() + 1,
                                                        toolIconSmall.getHeight() - 2);
                                            }
                                            right -= toolIconSmall.getWidth();
                                        }
                                        AppSettings.popClip(graphics);
                                    }
                                    if (title != null)
                                    {
                                        // The title is cut to the space between its left edge
                                        // (after any icon and status offset) and the right-side
                                        // items.
                                        String shown = AppSettings.truncate(1, title, right - textLeft, null);
                                        graphics.setColor(colors[0]);
                                        AppSettings.drawString(graphics, 1, shown, textLeft, 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                    if (icon != null)
                                    {
                                        graphics.drawImage(icon, statusOffset + 2, topBarHeight - bannerHeight - 1 >> 1,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            if (graphics.getClipY() < topBarHeight + 4 && AppSettings.supportsAlpha)
                            {
                                if (gradientImage == null)
                                {
                                    buildGradients();
                                }
                                graphics.drawImage(gradientImage, 0, topBarHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                BrowserSession editorSession;
                if (AppSettings.showEditorOverlay && (editorSession = findTopPage()) != null)
                {
                    if (editorSession.renderer != null && editorSession.renderer.isEnabled())
                    {
                        editorSession.renderer.paintHint(graphics);
                    }
                }
                // The focus frame is clipped to the top session's visible view.
                if (!isFocusHidden())
                {
                    BrowserSession top = getInputPage();
                    AppSettings.pushClip(graphics, top.viewX, top.viewY, top.viewWidth, top.getVisibleHeight());
                    top.currentPage.paintFocus(graphics, top.viewX, top.viewY);
                    AppSettings.popClip(graphics);
                }
                Banner.paintAll(graphics);
                // In landscape the sprite copies the strip at y equal to its offset; otherwise the
                // buffer is drawn at the origin.
                if (AppSettings.doubleBuffer || AppSettings.landscape)
                {
                    if (AppSettings.landscape)
                    {
                        targetGraphics.setClip(0, 0, physicalWidth, physicalHeight);
                        sprite.setPosition(0, offset);
                        sprite.paint(targetGraphics);
                    }
                    else
                    {
                        targetGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // A request or running animation during this frame asks for the next frame; otherwise
            // an outstanding request is finished by queueing the current page with ScheduledTask.
            if (repaintPending)
            {
                if (AppSettings.asyncRepaint)
                {
                    ScheduledTask.requestRepaint();
                    return;
                }
                repaint();
                return;
            }
            if (!needsRepaint)
            {
                return;
            }
            needsRepaint = false;
            ScheduledTask.queueFlag = false;
            ScheduledTask.enqueue(getCurrentPageContent());
        }
        catch (Throwable e)
        {
            freeMemoryAfter(2);
        }
    }

    /**
     * Requests a frame: repaint is called only when no request is outstanding, and repaintPending
     * makes the next paint request one more. platformType 6 services the repaint at once.
     */
    public static void requestRepaint()
    {
        if (!needsRepaint)
        {
            needsRepaint = true;
            instance.repaint();
            if (AppSettings.platformType == 6)
            {
                instance.serviceRepaints();
            }
        }
        repaintPending = true;
    }

    /**
     * Tween of 160 ms through animateValue, used for session slides.
     */
    public static int easeValue(int currentValue, int startValue, int endValue, int startTimeMs)
    {
        return animateValue(currentValue, startValue, endValue, startTimeMs, 160L);
    }

    /**
     * Eases from the start value to the end value over the given duration.
     *
     * @param currentValue the value that was last rendered
     * @param startValue the tween's origin
     * @param endValue the tween's destination
     * @param startTimeMs wall-clock millis when the tween began
     * @param durationMs total duration
     */
    public static int animateValue(int currentValue, int startValue, int endValue, int startTimeMs, long durationMs)
    {
        if (!AppSettings.animations)
        {
            return endValue;
        }
        // Elapsed time counts from the start of the current frame and is never negative.
        int elapsed = Math.max(0, lastPaintMillis - startTimeMs);
        if (currentValue != endValue && elapsed < durationMs)
        {
            needsRepaint = true;
            repaintPending = true;
            // Eases out with fraction e * (D * (D + e) - e * e) / D cubed, which is 0 at e = 0 and
            // 1 at e = D; from 0 to 100 over 160 ms, at 80 ms the value is 62. Long arithmetic
            // keeps the products from overflowing, and both repaint flags keep frames coming until
            // the end.
            return startValue + (int) ((long) (endValue - startValue) * elapsed
                    * (durationMs * (durationMs + elapsed) - elapsed * elapsed) / (durationMs * durationMs * durationMs));
        }
        return endValue;
    }

    /**
     * Shows a text box for editing text. The size is max(5524, text length) unless maxInputSize is
     * set; if the box cannot be created the size drops by a tenth and retries (1024, 922, 830 and
     * so on), and nothing is shown once it would fall to 255 or below. The title ends with the
     * box's maximum size in brackets.
     */
    public static void showInputDialog(String title, String text, int inputMode, boolean keepCaret)
    {
        int length = text.length();
        Page page;
        if ((page = getCurrentPageContent()) != null)
        {
            // Loading of the current page pauses while the box is up.
            page.pauseLoading();
        }
        int maxSize = Math.max(5524, text.length());
        if (AppSettings.maxInputSize > 0)
        {
            maxSize = AppSettings.maxInputSize;
        }
        while (maxSize > 255)
        {
            try
            {
                if (text.length() > maxSize)
                {
                    text = text.substring(0, maxSize);
                }
                InputBox box = new InputBox("", text, maxSize, maxSize, 0, false);
                if (title == null)
                {
                    title = AppSettings.localizedString(40);
                }
                box.setTitle(new StringBuffer().append(title).append(" (").append(box.getMaxSize()).append(")").toString());
                box.addCommand(commands[9]);
                box.addCommand(commands[10]);
                if (box != null && AppSettings.addExitCommand)
                {
                    box.addCommand(commands[14]);
                }
                // Devices flagged swallowTextBoxCommand get their next command dropped.
                instance.swallowCommand = AppSettings.swallowTextBoxCommand;
                box.setCommandListener(instance);
                activeInput = box;
                // inputLength keeps the length before cutting, so showInput can report that text
                // did not fit.
                inputLength = length;
                showInput(true);
                return;
            }
            catch (Exception e)
            {
                maxSize -= maxSize / 10;
            }
        }
    }

    /**
     * Shows activeInput; with checkLength, text longer than the box opens page 144 instead. The
     * first showing is stored in the settings.
     */
    public static void showInput(boolean checkLength)
    {
        if (activeInput == null)
        {
            return;
        }
        if (checkLength && inputLength > activeInput.getMaxSize())
        {
            BrowserSession.navigateTo(AppSettings.dialogKey(144), null, null);
            return;
        }
        AppSettings.show(activeInput);
        if (!AppSettings.inputShown)
        {
            AppSettings.inputShown = true;
            AppSettings.saveSettings(false);
        }
    }

    /**
     * Drops cached pages from the global history and the base session's history; other sessions
     * keep theirs.
     */
    public static void clearCachedPages()
    {
        for (int i = 0; i < historyRecords.size(); i++)
        {
            ((Object[]) historyRecords.elementAt(i))[8] = null;
        }
        BrowserSession session = (BrowserSession) pageStack.firstElement();
        for (int i = 0; i < session.history.size(); i++)
        {
            ((Object[]) session.history.elementAt(i))[8] = null;
        }
    }

    /**
     * Drops the cached image of each page kept in the global history and the base session's
     * history.
     */
    public static void clearPageImages()
    {
        for (int i = 0; i < historyRecords.size(); i++)
        {
            Page page;
            if ((page = (Page) ((Object[]) historyRecords.elementAt(i))[8]) != null)
            {
                page.cachedImage = null;
            }
        }
        BrowserSession session;
        if ((session = (BrowserSession) pageStack.firstElement()) != null && session.history != null)
        {
            for (int i = 0; i < session.history.size(); i++)
            {
                Page page;
                if ((page = (Page) ((Object[]) session.history.elementAt(i))[8]) != null)
                {
                    page.cachedImage = null;
                }
            }
        }
    }

    /**
     * Formats hour and minute of the given or current calendar; an hour outside 0..23 is read from
     * the calendar. In 24-hour mode both parts have two digits (9:05 gives 09:05); otherwise hours
     * run 12, then 1 to 11, so 13:07 gives 1:07 and 0:30 gives 12:30.
     */
    public static String formatTime(int hour, boolean refresh, Calendar calendar)
    {
        Calendar cal = calendar == null ? AppSettings.currentCalendar(false, refresh) : calendar;
        if (hour < 0 || hour > 23)
        {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        int minute = cal.get(Calendar.MINUTE);
        if (AppSettings.clock24h)
        {
            return new StringBuffer().append(hour >= 10 ? "" : "0").append(hour).append(":")
                    .append(minute >= 10 ? "" : "0").append(minute).toString();
        }
        boolean morning = true;
        if (hour >= 12)
        {
            morning = false;
            hour -= 12;
        }
        return new StringBuffer().append(hour != 0 ? hour : 12).append(":").append(minute >= 10 ? "" : "0")
                .append(minute).append(morning ? "" : "").toString();
    }

    /**
     * After the on-screen keyboard shows or hides, updates the editor's item and layout, then
     * invalidates and relays out all pages with updatingInput set.
     */
    public final void keyboardChanged(TextEditor editor)
    {
        if (editor != null)
        {
            updatingInput = editor.keyboard.enabled;
            editor.item.setKeyboardShown(editor.keyboard != null && editor.keyboard.visible);
            editor.relayout();
        }
        updatingInput = true;
        invalidatePages();
        layoutPages();
        updatingInput = false;
    }

    /**
     * Counterpart of keyboardChanged for the format toolbar, with the same relayout of every page.
     */
    public final void toolbarChanged(TextEditor editor)
    {
        if (editor != null)
        {
            updatingInput = editor.toolbar.enabled;
            editor.item.setKeyboardShown(editor.keyboard != null && editor.keyboard.visible);
            editor.relayout();
        }
        updatingInput = true;
        invalidatePages();
        layoutPages();
        updatingInput = false;
    }

    public static BrowserSession findTopPage()
    {
        return getTopVisiblePage(null);
    }

    /**
     * Starts at the top session and follows parent links past flag-2 and flag-8 sessions; returns
     * the session reached only if it has a renderer.
     */
    public static BrowserSession getTopVisiblePage(BrowserSession hint)
    {
        BrowserSession session;
        for (session = getInputPage(); session != null && (session.hasFlag(2) || session.hasFlag(8)); session = session.parent)
        {
        }
        if (session != null && session.renderer != null)
        {
            return session;
        }
        return null;
    }

    public static BrowserSession getTopPage()
    {
        return getInputPage();
    }

    public static BrowserSession getInputPage()
    {
        if (pageStack != null && !pageStack.isEmpty())
        {
            return (BrowserSession) pageStack.lastElement();
        }
        return null;
    }

    /**
     * Topmost input session (flag 16) that has a renderer, or null.
     */
    public static BrowserSession findInputPage()
    {
        if (pageStack != null)
        {
            int index = pageStack.size();
            while (--index >= 0)
            {
                BrowserSession session;
                if ((session = (BrowserSession) pageStack.elementAt(index)) != null && session.hasFlag(16)
                        && session.renderer != null)
                {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Topmost session carrying the flag, or null when none does.
     */
    public static BrowserSession findPageWithFlag(int flag)
    {
        if (pageStack != null)
        {
            int index = pageStack.size();
            while (index-- > 0)
            {
                BrowserSession session;
                if ((session = (BrowserSession) pageStack.elementAt(index)).hasFlag(flag))
                {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Topmost session with flag 1 or flag 4, or null.
     */
    public static BrowserSession findActivePage()
    {
        if (pageStack != null)
        {
            int index = pageStack.size();
            while (index-- > 0)
            {
                BrowserSession session;
                if ((session = (BrowserSession) pageStack.elementAt(index)).hasFlag(1) || session.hasFlag(4))
                {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Skips flag-2 sessions through parent links from the top and returns the session reached only
     * if it has flag 8.
     */
    public static BrowserSession findTopTextPage()
    {
        BrowserSession session;
        for (session = getInputPage(); session != null && session.hasFlag(2); session = session.parent)
        {
        }
        if (session != null && session.hasFlag(8))
        {
            return session;
        }
        return null;
    }

    public static Page getCurrentPageContent()
    {
        BrowserSession session;
        if ((session = getInputPage()) != null)
        {
            return session.currentPage;
        }
        return null;
    }

    /** Returns the name for a keycode, or null if the key is not valid. */
    public final String keyNameOf(int keyCode)
    {
        try
        {
            return getKeyName(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public final void clearHold()
    {
        holdCounter = -1;
        repeatFlag = false;
    }

    /**
     * Sets soft-key slots; -1 leaves that key unchanged.
     */
    public static void setSoftkeyCommands(int left, int center, int right)
    {
        if (left != -1)
        {
            leftCommand = left;
        }
        if (center != -1)
        {
            centerCommand = center;
        }
        if (right != -1)
        {
            rightCommand = right;
        }
    }

    /**
     * With show, mode 0 or 1 puts localised string 224 or 225 in place of the title; anything else
     * clears it. Only the title bar is repainted.
     */
    public final void setOverlay(boolean show, int mode)
    {
        overlayMode = mode;
        if (show && (mode == 0 || mode == 1))
        {
            overlayText = AppSettings.localizedString(mode + 224);
        }
        else
        {
            overlayText = null;
        }
        repaint(0, 0, displayWidth, topBarHeight);
    }

    /**
     * Starts the 500 ms hint task unless one is running; stopHint cancels it and clears the
     * overlay title.
     */
    public final void startHint()
    {
        if (hintTask != null)
        {
            return;
        }
        stopHint();
        hintTask = new ScheduledTask(58);
        timer.scheduleAtFixedRate(hintTask, 500L, 500L);
    }

    public final void stopHint()
    {
        if (hintTask == null)
        {
            return;
        }
        AppSettings.cancelTask(hintTask);
        hintTask = null;
        overlayText = null;
        setOverlay(false, -1);
    }

    public static void vibrate(int durationMs)
    {
        display.vibrate(durationMs);
    }

    /**
     * Vibrates from a separate TaskThread so the caller returns at once.
     */
    public static void vibrateFor(int durationMs)
    {
        new TaskThread(13, durationMs).start();
    }
}
