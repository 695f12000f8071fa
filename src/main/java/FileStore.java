import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Files on the phone through the JSR-75 FileConnection API. progress and total count the bytes
 * of the transfer under way; progress is -1 when none runs, and the soft bar shows them.
 */
public final class FileStore {
  public int progress = -1;
  public int total;

  /**
   * True when the file address + path names exists; any error counts as missing.
   */
  public static boolean exists(String path, String address) {
    FileConnection file = null;
    try {
      file = (FileConnection) Connector.open(StringUtil.concat(address, path), Connector.READ);
      return file.exists();
    } catch (Throwable e) {
      return false;
    } finally {
      AppSettings.closeQuietly(file);
    }
  }
}
