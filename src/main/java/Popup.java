/**
 * The popup or menu open on top of the page stack: a session with flag 2.
 */
public final class Popup {
  private final BrowserSession session;

  private Popup(BrowserSession session) {
    this.session = session;
  }

  /**
   * The open popup, or null when the top session is not one.
   */
  public static Popup active() {
    BrowserSession top;
    if ((top = App.getInputPage()) != null && top.hasFlag(2)) {
      return new Popup(top);
    }
    return null;
  }

  public void close() {
    App.instance.closePage(session);
  }
}
