/**
 * View offsets that AppSettings.saveSettings and loadSettings keep in the settings record.
 */
public final class ViewState {
  public static int offsetX;
  public static int offsetY;
}
