import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Life cycle of the application: shows the App canvas when the MIDlet starts or resumes and
 * leaves the application (Exit command, server "close" answers, links handed to the platform).
 */
public class AdWindow {

    /** The running MIDlet (getAppProperty, checkPermission); midlet is the same object. */
    public static JavaSoc instance;
    public static MIDlet midlet;
    /** Set when the application is left; the worker loops end on it. */
    public static volatile boolean finished;

    /**
     * First call: keeps the MIDlet and its display, then builds the App canvas (it shows itself).
     * Later calls (resume after pause) show the App again.
     */
    public static void start(JavaSoc m, Display display) {
        if (instance == null) {
            instance = m;
            midlet = m;
            App.display = display;
            new App();
        } else {
            display.setCurrent(App.instance);
        }
    }

    /**
     * The MIDlet is paused: the settings are stored, as the host may end a paused MIDlet.
     */
    public static void pause() {
        if (App.instance != null) {
            AppSettings.saveSettings(false);
        }
    }

    /**
     * Leaves the application: the workers and timers stop, the settings are stored when save is
     * set, and the host is told the MIDlet is destroyed.
     */
    public static void exit(boolean save) {
        if (finished) {
            return;
        }
        finished = true;
        ApiRequest.stopPolling();
        ApiRequest.scheduleRefresh(0L);
        AppSettings.cancelTimer(App.timer);
        if (save) {
            AppSettings.saveSettings(false);
        }
        midlet.notifyDestroyed();
    }

    /** Server answer "close.at.once". */
    public static void close(boolean save) {
        exit(save);
    }

    /** false: the application goes away (after a link was handed to the platform, or an ad timed out); true: App is shown. */
    public static void setShown(boolean shown) {
        if (shown) {
            App.display.setCurrent(App.instance);
        } else {
            exit(true);
        }
    }
}
