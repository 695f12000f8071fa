/**
 * One name for several objects, picked by the constructor (as ScheduledTask and TaskThread pick their job by an id):
 * SHA-256 hash (int), inflater (byte[]), key stream (byte), bitmap font (boolean), server connection (),
 * page session / view (int, BrowserSession), page-60 text job (App, String), form element of a page.
 */
public final class BrowserSession implements Runnable {

	// ---- role: SHA-256 hash, new BrowserSession(0) ----

	// ---- role: inflater, new BrowserSession(byte[] out) ----

	// ---- role: key stream, new BrowserSession((byte) 0) ----

	// ---- role: bitmap font, new BrowserSession(boolean bold) ----

	// ---- role: server connection, new BrowserSession() ----

	// ---- role: page session / view, new BrowserSession(int type, BrowserSession parent) ----

	// ---- role: page-60 text job, new BrowserSession(App, String) ----
	public void run() {
	}

	// ---- role: form element of a page ----
}
