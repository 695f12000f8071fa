import java.util.TimerTask;

/**
 * Scheduled by App 1000 ms after a pointer press. It remembers which press it belongs to, so a
 * later press makes it do nothing.
 */
public final class LongPressTask extends TimerTask {
  private final App app;
  private final int pressId;

  public LongPressTask(App app) {
    this.app = app;
    this.pressId = App.getPressCount(app);
  }

  public final void run() {
    App.fireLongPress(app, pressId);
  }
}
