/**
 * The long-lived SHA-256 hash that gathers entropy (system properties, input coordinates, times,
 * counters). Kept in its own class so it exists before AppSettings' static fields run.
 */
public final class Entropy {
	public static BrowserSession pool = new BrowserSession(0);
}
