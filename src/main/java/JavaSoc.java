import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JavaSoc extends MIDlet {

    /**
     * Called when MIDlet is started.
     */
    public void startApp() {
        AdWindow.start(this, Display.getDisplay(this));
    }

    /**
     * Called when MIDlet has been paused.
     */
    public void pauseApp() {
        AdWindow.pause();
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional true if the MIDlet has to be unconditionally terminated and false if it is possible to
     * 						ignore the request
     */
    public void destroyApp(boolean unconditional) {
    }

}
