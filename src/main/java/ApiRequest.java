/*
 * Builds and runs single HTTP calls to the social API, the ad server or a plain URL, each on its
 * own thread through AppSettings.startThread. The static factories fill an instance, set running
 * and start it. run opens the connection through openConnection, reads the whole answer and either
 * decodes it as UTF-8 text for the callback or keeps raw bytes for an image. When the answer
 * reports an expired or invalid session key, run gets a new token with the refresh token and
 * blocks until that call ends. Two static timer tasks repeat the batch poll and the ad check.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance is one HTTP call. The factories set running and pass it to AppSettings.startThread,
 * and run clears running when it finishes. The token refresh in run waits on that flag.
 */
public final class ApiRequest implements Runnable {
	/**
	 * Shared callback that receives the decoded answers of the batch, users.getInfo and
	 * token-refresh calls.
	 */
	private static ApiResponseHandler responseHandler = new ApiResponseHandler();

	/**
	 * Callback that receives check_adv answers from the ad server.
	 */
	public static final AdvCommandHandler advHandler = new AdvCommandHandler();

	private String method;
	private String url;
	private String params;
	private byte[] body;

	/**
	 * Only createGet sets "GET". All other requests keep "POST", and openConnection sends their
	 * body as form data.
	 */
	private String httpMethod;

	/**
	 * Gets the decoded answer text together with method in run. It is null for createGet, whose
	 * bytes are never decoded.
	 */
	private Appender callback;

	private String callbackTag;

	private Object extra;
	public static String lastImageUrl;
	/**
	 * Raw bytes of the last createGet download, kept after run builds an image from them.
	 */
	public static byte[] lastPayload;

	public boolean running;

	/**
	 * Counts failed attempts of this instance across recursive retries in run.
	 */
	private int failureCount;

	/**
	 * Progress marker set by run: 3 while connecting, 4 while reading, 5 and 6 around the
	 * callback, 9 after it. Retries happen only below 6, so a failure inside the callback is never
	 * repeated.
	 */
	private int stage;
	/**
	 * Repeating ScheduledTask with id 59, which starts a check_adv request on each tick.
	 * scheduleRefresh replaces it.
	 */
	private static ScheduledTask refreshTask;
	/**
	 * Repeating ScheduledTask with id 57, which starts a batch only when isReady and isRefreshDue
	 * both hold.
	 */
	private static ScheduledTask pollTask;

	static {
		new Vector();
	}

	/**
	 * Written by createBatchRequest and compared with the clock by isRefreshDue.
	 */
	private static long nextRefreshTime;

	private ApiRequest(String method, String url, String params, Appender callback, Object extra, String callbackTag) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.httpMethod = "POST";
		this.callback = callback;
		this.extra = extra;
		this.callbackTag = callbackTag;
		this.failureCount = 0;
	}
	private ApiRequest(String method, Appender callback) {
		this.method = method;
		this.callback = callback;
		this.httpMethod = "POST";
		this.failureCount = 0;
	}

	/**
	 * Uses the "s.i.l" method so run keeps the raw bytes instead of decoding them. No query and no
	 * body are sent.
	 */
	public static ApiRequest createGet(String url) {
		ApiRequest request;
		(request = new ApiRequest("s.i.l", null)).url = url;
		request.httpMethod = "GET";
		request.running = true;
		AppSettings.startThread(request);
		return request;
	}

	public static ApiRequest createBatchRequest(Object owner, String tag) {
		String types = "messages,guests,marks,discussions";
		// With pollInterval 30000 and a batch at time T, nextRefreshTime becomes T+29000, and
		// isRefreshDue turns true from T+59000.
		long delay = AppSettings.pollInterval - 1000L;
		nextRefreshTime = System.currentTimeMillis() + delay;
		Hashtable calls = new Hashtable();
		Hashtable eventArgs = new Hashtable();

		if (StringUtil.isNotEmpty(types))
			eventArgs.put("types", types);

		// One batch carries two calls: event counters for the four listed types and the online
		// friends list. SignedRequest turns them into the signed query that is posted as the body.
		calls.put("events.get", eventArgs);
		calls.put("friends.getOnline", "");

		ApiRequest request;
		(request = new ApiRequest("batch.execute", responseHandler)).params = SignedRequest
				.buildBatchUrl(request.method, calls, null, null);
		// params must be assigned before encodeBody, which reads them. A null body makes
		// openConnection send no POST data.
		request.body = encodeBody(request);
		request.url = "https://api.odnoklassniki.ru/fb.do";
		request.extra = null;
		request.callbackTag = null;
		request.running = true;
		AppSettings.startThread(request);
		return request;
	}

	public static ApiRequest createUsersInfoRequest(String uids, String fields, Object owner, String tag) {
		ApiRequest request;
		(request = new ApiRequest("users.getInfo", responseHandler)).url = "https://api.odnoklassniki.ru/fb.do";
		Hashtable infoParams;
		(infoParams = new Hashtable()).put("uids", uids);
		infoParams.put("fields", fields);
		// signParams adds the signature for users.getInfo to uids and fields.
		request.params = SignedRequest.signParams(infoParams, request.method);
		request.body = encodeBody(request);
		request.extra = null;
		request.callbackTag = null;
		request.running = true;
		AppSettings.startThread(request);
		return request;
	}

	public static ApiRequest createAdvRequest(Object owner, String tag, String current) {
		StringBuffer parts;
		StringUtil.appendParam(parts = new StringBuffer(), "query", "check_adv", true);

		StringUtil.appendParam(parts, "device", App.platformName, false);
		StringUtil.appendParam(parts, "display", StringUtil.concat3(String.valueOf(App.displayWidth), "x", String.valueOf(App.displayHeight)), false);
		StringUtil.appendParam(parts, "version", "4.2", false);
		StringUtil.appendParam(parts, "midlet_id", AppConfig.getMidletId(), false);
		StringUtil.appendParam(parts, "midlet_code", AppConfig.getMidletCode(), false);
		// pendingCount is increased before it is read, so the first ad check sends query_num 1.
		StringUtil.appendParam(parts, "query_num", String.valueOf(++AppConfig.pendingCount), false);
		StringUtil.appendParam(parts, "od_user_id", AppConfig.getUserId(), false);
		StringUtil.appendParam(parts, "page_url", current, false);
		ApiRequest request;
		(request = new ApiRequest("check_adv", AppConfig.adServerUrl, parts.toString(),	advHandler, null, null)).body = encodeBody(request);
		request.running = true;
		AppSettings.startThread(request);
		return request;
	}

	/**
	 * Only builds the URL with its query and sends nothing. true is passed only for the first
	 * parameter, the one right after '?'.
	 */
	public static String buildQueryUrl(String url) {
		StringBuffer parts;
		StringUtil.appendParam(parts = new StringBuffer(url).append('?'),
				"midlet_id", AppConfig.getMidletId(), true);
		StringUtil.appendParam(parts, "midlet_code",
				AppConfig.getMidletCode(), false);
		StringUtil.appendParam(parts, "od_user_id",
				AppConfig.getUserId(), false);
		StringUtil.appendParam(parts, "device", App.platformName, false);
		StringUtil
				.appendParam(parts, "display", StringUtil.concat3(String.valueOf(App.displayWidth), "x", String.valueOf(App.displayHeight)),
						false);
		StringUtil.appendParam(parts, "version", "4.2", false);
		return parts.toString();
	}

	public static boolean isReady() {
		if (AppSettings.apiReady && AppConfig.adsEnabled && AppConfig.hasSession()) {
			return true;
		}
		return false;
	}

	public static boolean isRefreshDue() {
		if (System.currentTimeMillis() - nextRefreshTime >= AppSettings.pollInterval) {
			return true;
		}
		return false;
	}

	public static boolean startPolling() {
		// Any earlier poll task is cancelled first, so each call starts a fresh schedule. The
		// interval goes through clampTimeout with 10000 and 60000 ms bounds and serves as both
		// first delay and period.
		stopPolling();

		if (pollTask == null) {
			pollTask = new ScheduledTask(57);
			AppSettings.pollInterval = AppSettings.clampTimeout(
					AppSettings.pollInterval, 10000L, 60000L);
			App.timer.scheduleAtFixedRate(pollTask,
					AppSettings.pollInterval, AppSettings.pollInterval);
			return true;
		}
		return false;
	}

	public static void stopPolling() {
		if (pollTask != null) {
			pollTask.cancelled = true;
		}
		AppSettings.cancelTask(pollTask);
		pollTask = null;
	}

	public static boolean isSessionActive() {
		if (AppConfig.retryDelay > 0L) {
			return true;
		}
		return false;
	}

	public static void scheduleRefresh(long delay) {
		if (refreshTask != null) {
			// Task 59 checks cancelled, so a tick already running when this is replaced starts no
			// request.
			refreshTask.cancelled = true;
		}

		AppSettings.cancelTask(refreshTask);
		refreshTask = null;
		if (delay > 0L) {
			// Values below 1000 count as seconds: 30 becomes 30000 ms, while 1500 stays 1500 ms.
			// Zero or a negative value only cancels.
			if (delay < 1000L) {
				delay *= 1000L;
			}
			refreshTask = new ScheduledTask(59);
			App.timer.scheduleAtFixedRate(refreshTask, delay, delay);
		}
	}

	/**
	 * Any failure, including null params, gives a null body.
	 */
	private static byte[] encodeBody(ApiRequest request) {
		try {
			return request.params.getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Opens url, sends body for POST or appends query for GET, and follows 301 and 302 answers
	 * that have a Location header. Returns the connection, its input stream and the output stream,
	 * which is null when nothing was posted.
	 */
	private static Object[] openConnection(String endpoint, String query, byte[] body, String httpMethod, boolean allowRedirect) throws IOException {
		String url = endpoint;
		HttpConnection connection = null;
		OutputStream out = null;

		try {
			while (true) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = StringUtil.concat("http://", url);
				}

				// Only GET puts the query into the URL. POST sends it as body.
				if (httpMethod.equals("GET") && StringUtil.isNotEmpty(query)) {
					url = StringUtil.concat3(url, "?", query);
				}

				connection = (HttpConnection) Connector.open(url);
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				connection.setRequestProperty("Accept", "application/json");

				// A POST without a body sets no method and no form headers, so the connection
				// keeps its default GET.
				if (httpMethod.equals("POST") && body != null) {
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestProperty("Content-Length", String
							.valueOf(body.length));
					out = connection.openDataOutputStream();
					out.write(body);
					out.flush();
				}

				int responseCode = connection.getResponseCode();
				connection.getResponseMessage();
				String redirectLocation;
				if ((responseCode == 301 || responseCode == 302)
						&& StringUtil.isNotEmpty(redirectLocation = connection.getHeaderField("location"))) {
					// follow the redirect as a plain request without body
					AppSettings.closeQuietly(out);
					AppSettings.closeQuietly(connection);
					connection = null;
					out = null;
					// Clearing query and body makes later passes send neither. The loop repeats
					// until an answer that is not a followed redirect.
					query = "";
					body = null;
					url = redirectLocation;
				} else {
					// run passes false, so any code other than 200 throws, and so does a 301 or
					// 302 without Location.
					if (allowRedirect || responseCode == 200) {
						break;
					}
					AppSettings.closeQuietly(out);
					AppSettings.closeQuietly(connection);
					throw new IOException(new StringBuffer().append("Unexpected server answer:").append(responseCode).toString());
				}
			}

			// connection, response stream, request stream
			Object[] result = new Object[3];
			result[0] = connection;
			// The input stream is opened only after the loop. From here the caller owns all three
			// objects and must close them.
			result[1] = connection.openInputStream();
			result[2] = out;
			return result;
		} catch (IOException e) {
			// A failed write, answer or stream closes what was opened before it is passed on.
			AppSettings.closeQuietly(out);
			AppSettings.closeQuietly(connection);
			throw e;
		}
	}

	/**
	 * Runs on its own thread: fetch, then decode and hand the text to callback, or store the bytes
	 * for an image. Failures may refresh the token or clear the session, and they retry the whole
	 * call.
	 */
	public final void run() {
		this.running = true;
		InputStream inputStream = null;
		Object[] connectionArray = null;
		this.stage = 0;

		try {
			this.stage = 3;

			if ((connectionArray = openConnection(this.url, this.params, this.body, this.httpMethod, false)) == null)
				return;

			if ((inputStream = (InputStream) connectionArray[1]) == null)
				return;

			this.stage = 4;
			int bytesRead = -1;
			InputStream in = inputStream;
			// The whole answer is read into memory in 2048-byte chunks until read returns -1.
			byte[] buffer = new byte[2048];

			ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);

			while ((bytesRead = in.read(buffer)) >= 0) {
				bos.write(buffer, 0, bytesRead);
			}

			if (!"s.i.l".equals(this.method)) {
				ByteArrayOutputStream contentBytes = bos;
				StringBuffer contentString;
				StringBuffer sb = new StringBuffer();

				if (contentBytes.size() > 0) {
					// A char array as long as the byte count is enough because UTF-8 uses at least
					// one byte per char. decodeUtf8's result gives the number of chars written.
					char[] temp = new char[contentBytes.size()];
					sb.append(temp, 0, StringUtil.decodeUtf8(contentBytes.toByteArray(), 0, contentBytes.size(), temp));

				}
				contentString = sb;

				this.stage = 5;
				// An empty answer reaches the callback as "true".
				if (contentString.length() == 0) {
					contentString.append("true");
				}
				this.stage = 6;
				this.callback.appendTo(contentString, this.method);
				this.stage = 9;
			} else {
				// Only createGet requests reach this branch.
				lastPayload = bos.toByteArray();
				DrawUtils.createImageFromBytes(lastPayload, 0, lastPayload.length);
			}
		} catch (Throwable exception) {
			this.failureCount++;
			if (exception instanceof ApiException) {
				// Drops the access token, asks the token endpoint for a new one with the refresh
				// token and client credentials, then repeats a failed batch.
				if ("PARAM_SESSION_EXPIRED : Session expired".equals(((ApiException) exception).message)
						|| "PARAM_SESSION_KEY : Invalid session key".equals(((ApiException) exception).message)) {
					AppConfig.clearAccessToken();

					ApiRequest apiRequest;
					(apiRequest = new ApiRequest("oauth_refresh_token", responseHandler)).url = "https://api.odnoklassniki.ru/oauth/token.do";
					Hashtable loginParams;
					(loginParams = new Hashtable()).put("refresh_token", AppConfig.refreshToken);
					loginParams.put("grant_type", "refresh_token");
					loginParams.put("client_id", AppConfig.getClientId());
					loginParams.put("client_secret", AppConfig.getSecretKey());
					apiRequest.params = SignedRequest.buildQuery(loginParams, null);
					apiRequest.body = encodeBody(apiRequest);
					apiRequest.extra = null;
					// running is set before the thread starts, so the wait loop below cannot see
					// false before the refresh has begun.
					apiRequest.running = true;
					AppSettings.startThread(apiRequest);

					// Blocks this thread in 10 ms steps until the refresh request's run clears its
					// running flag in finally.
					while (apiRequest.running) 
						AppSettings.waitOn(this, 10);

					// Only a batch is reissued, and only if the refresh left a session.
					if (AppConfig.hasSession()
							&& this.method.equals("batch.execute")) {
						createBatchRequest(null, null);
					}

				} else if ("invalid_token".equals(((ApiException) exception).message)) {
					// Clears the session, and shows string 223 only while the API was still marked
					// ready. It then marks the API not ready and saves settings.
					AppConfig.clearSession();
					if (AppSettings.apiReady) {
						App.openWithDefaultTitle(AppSettings.localizedString(223));
					}
					AppSettings.apiReady = false;
					AppSettings.saveSettings(false);
				}
			}

			if (this.failureCount >= 3 && this.stage >= 4 && this.stage >= 5
					&& this.stage >= 7 && this.stage >= 8 && this.stage >= 9)
				exception.toString();
			// Failure counts 1 and 2 retry and the third stops, so there are at most three
			// attempts. The recursive call resets stage to 0 first.
			if (this.failureCount < 3 && this.stage < 6) {
				this.run();
			}

		} finally {
			// Closes the output stream, input stream and connection in that order. When a retry
			// ran, its own run has already closed its connection.
			if (connectionArray != null) {
				AppSettings.closeQuietly(connectionArray[2]);
				AppSettings.closeQuietly(connectionArray[1]);
				AppSettings.closeQuietly(connectionArray[0]);
			}
			// Clearing running here releases any thread waiting on this request, such as the
			// token-refresh loop above.
			this.running = false;
		}
	}
}
