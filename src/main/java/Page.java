/*
 * Loads one page from the rendering server, parses the body's tagged records into painted items,
 * focusable elements, hidden fields and forms, and then paints, scrolls, focuses and submits them.
 * run reads a 7-byte header and the body, parse fills the parallel item vectors and the element
 * lists, and session.pageLoaded reports success or failure. Scrolling keeps a from/to pair with a
 * start time: animate eases between them each frame, while scrollTo and scrollBy clamp to the
 * content. An optional ad block from the static advEntries is laid out above the page, adding link
 * elements with form -2 at the front of elements and pushing the other elements down by adHeight.
 * buildLines makes pages locally from wrapped text and command rows.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The page document the rendering server sends: read, laid out, painted, scrolled, focused, submitted.
 * The server has laid the page out already, so a page is a list of positioned items (format:
 * records 'U','S','T','C','B','X','M','G','L','A','F'). Links and form fields are the focusable
 * elements (BrowserSession in the form element role).
 */
public final class Page implements Runnable {
	public static Image[] arrowIcons;
	public static int arrowWidth;
	public static int arrowHeight;
	public static Image[] statusIcons;
	/** Ad block entries {kind, a, b, c}, set by AdvCommandHandler; null while it is rebuilt. */
	public static Vector advEntries;
	/**
	 * adsShown lays the block out only while advPageCount is positive and the current time is
	 * before advViewUntil.
	 */
	public static int advPageCount;
	public static long advViewUntil;

	/**
	 * Item kinds are stored in item[0]; paint draws any kind other than box, text or smiley
	 * through the image branch.
	 */
	private static final int ITEM_BOX = 0;
	private static final int ITEM_TEXT = 1;
	private static final int ITEM_SMILEY = 2;
	private static final int ITEM_IMAGE = 3;

	/** 1 connecting, 2 sending, 3 waiting, 4 receiving. */
	public int state;
	/**
	 * finished is set only by stop and buildLines; isLoading reports its negation.
	 */
	public boolean finished;
	public boolean failed;
	public boolean pending;
	public boolean pinned;
	public boolean editing;
	public boolean fitsWidth = true;
	public long lastUsed;
	/** The view that shows the page. */
	public BrowserSession session;
	/** The view its requests (forms, commands, reports) go through. */
	public BrowserSession dispatcher;
	public String url;
	public String post;
	public String referrer;
	public String pageId;
	public String address;
	public String title;
	public String urlText;
	public String errorText;
	public int pageType;
	/**
	 * Both commands default to 23, and a 'U' record overrides each unless its byte is 255.
	 */
	public int leftCommand = 23;
	public int rightCommand = 23;
	public int inputType;
	public int tabCount = 1;
	public int layoutWidth;
	public int pageWidth;
	public int pageHeight;
	public int scrollX;
	public int scrollY;
	/**
	 * Stays -1 until focus records the focused element's index in elements (-1 again when it is
	 * not there).
	 */
	public int stateIndex = -1;
	public Image cachedImage;
	public BrowserSession focusedElement;
	public boolean reloading;

	private Image icon;
	private byte[] iconData;
	/** Painted items: int[] {item, x, y, w, h, font, rgb, link} with texts[i] and images[i]. */
	private final Vector items = new Vector();
	/**
	 * These vectors are parallel to items: the same index gives the text, the raw image bytes, and
	 * the decoded image, which is null until it is decoded or after compact drops it.
	 */
	private final Vector itemTexts = new Vector();
	private final Vector itemImages = new Vector();
	private final Vector itemData = new Vector();
	/** Links, visible fields, menu items and ad links in focus order. */
	private final Vector elements = new Vector();
	/**
	 * Kind-5 fields are never painted or focused, but sendForm still sends them with their form.
	 */
	private final Vector hiddenFields = new Vector();
	/**
	 * Each entry is {action String, method Integer}, and its index is the form number that fields
	 * refer to. Method 0 makes sendForm open the data as a query link.
	 */
	private final Vector forms = new Vector();
	private Object richContent;
	/**
	 * A one-cell array handed to sendRequest; while the page is unfinished, animate raises state
	 * to status[0] whenever that value is higher.
	 */
	private int[] status;
	private HttpInputStream stream;
	private boolean stopped;
	/**
	 * Byte counts that include the 7-byte header, set once the header is read; until then getTotal
	 * and getLoaded fall back to the stream's own counters.
	 */
	private int total;
	private int loaded;
	private boolean paused;
	/**
	 * Animated scroll: animate eases scrollX and scrollY from scrollFrom toward scrollTo, timed
	 * from scrollStart; scrollTo sets all three to one value, which ends the animation.
	 */
	private int scrollFromX;
	private int scrollFromY;
	private int scrollToX;
	private int scrollToY;
	private int scrollStart;
	/**
	 * The last pointer position. pointerDragged moves it along with the finger, so each drag step
	 * scrolls by the movement since the previous step.
	 */
	private int pressX;
	private int pressY;
	private boolean dragged;
	/**
	 * Height of the ad block, 0 when there is none. Every element y is shifted by it except ad
	 * links (form -2), which sit in the block itself.
	 */
	private int adHeight;
	/**
	 * The ad links currently inserted into elements; layoutAds removes them first each time it
	 * runs.
	 */
	private Vector adElements;

	public Page(BrowserSession session, String url, String post, String referrer) {
		this.session = session;
		// Form sends go through dispatcher, while links and commands go through session; both
		// start as the same view.
		this.dispatcher = session;
		this.url = url;
		this.post = post;
		this.referrer = referrer;
		// A page requested with a non-empty post body is pinned.
		this.pinned = post != null && post.length() > 0;
		this.lastUsed = System.currentTimeMillis();
	}

	public String getUrl() {
		return url;
	}

	// ---- loading ----

	/** Requests the page from the rendering server; runs on its own thread. */
	public void run() {
		try {
			// The request fields are set at fixed indexes: url, post (empty when null), referrer,
			// the layout width minus the scrollbar, and a reload flag of 1 or 0.
			state = 1;
			Object[] fields = AppSettings.newRequestFields();
			fields[0] = url;
			fields[1] = post == null ? "" : post;
			fields[2] = referrer;
			fields[3] = new Integer(layoutWidth - BrowserSession.scrollbarWidth());
			fields[6] = new Integer(reloading ? 1 : 0);
			// Created before the request so that animate can follow whatever sendRequest writes
			// into status[0].
			status = new int[1];
			byte[] header = new byte[7];
			HttpInputStream in;
			// The request is repeated only when reading the header fails and
			// AppSettings.switchServer is set. A stop between attempts ends run without calling
			// pageLoaded.
			while (true) {
				if (stopped) {
					return;
				}
				in = AppSettings.sendRequest(fields, status);
				// A null stream throws into the catch below, which marks the page failed unless it
				// was stopped.
				if (in == null) {
					throw new IOException();
				}
				// Kept so that stop can cancel it and the error path can take its message and
				// abort it.
				stream = in;
				try {
					readFully(in, header, 0, 7);
					break;
				} catch (IOException e) {
					errorText = in.getErrorMessage();
					if (stopped || !AppSettings.switchServer) {
						throw e;
					}
				}
			}
			state = 4;
			// The header is four marker bytes followed by a 24-bit body length; any other marker
			// is treated as a failed load.
			if (header[0] != 'J' || header[1] != 'S' || header[2] != 'P' || header[3] != '1') {
				throw new IOException();
			}
			// The body is read in full before parsing, so a stop or a short read never leaves a
			// page half-parsed.
			byte[] body = new byte[AppSettings.readInt24(header, 4)];
			// total includes the header, so progress runs from 7 up to the body length plus 7.
			total = body.length + 7;
			loaded = 7;
			readFully(in, body, 0, body.length);
			in.close();
			in.releaseConnection();
			// readFully throws when stopped is set between chunks; this check covers a stop that
			// arrives after the last chunk, so the parse is skipped.
			if (stopped) {
				return;
			}
			parse(body);
			session.pageLoaded(this);
		} catch (Throwable e) {
			// Any throwable marks the page failed; App.showMessage(2) is called only for
			// OutOfMemoryError.
			if (e instanceof OutOfMemoryError) {
				App.showMessage(2);
			}
			if (stream != null) {
				// A message already taken in the retry loop is kept in preference to a later one
				// from the stream.
				if (errorText == null) {
					errorText = stream.getErrorMessage();
				}
				stream.abort(true);
			}
			// A stopped page is dropped silently; every other failure is reported through
			// pageLoaded with failed set.
			if (!stopped) {
				failed = true;
				session.pageLoaded(this);
			}
		}
	}

	/**
	 * Reads in chunks of at most 1024 bytes, so loaded advances for the progress display and stop
	 * is checked between chunks. A read of 0 or less, or a stop, throws IOException.
	 */
	private void readFully(HttpInputStream in, byte[] data, int offset, int length) throws IOException {
		while (length > 0) {
			int n = in.read(data, offset, Math.min(length, 1024));
			if (n <= 0 || stopped) {
				throw new IOException();
			}
			offset += n;
			length -= n;
			loaded += n;
		}
	}

	/** Ends the load: the stream is cancelled and the page is dropped. */
	public void stop() {
		// finished is set as well, so isLoading turns false at once, even though run may still be
		// blocked in a read until cancel takes effect.
		stopped = true;
		finished = true;
		if (stream != null) {
			stream.cancel();
		}
	}

	public boolean isLoading() {
		return !finished;
	}

	public int getTotal() {
		// Before the header is read, total is 0; the stream's position plus its remaining bytes is
		// used then, but only while the stream is readable.
		if (total == 0 && stream != null && stream.readable) {
			return stream.position + stream.remaining;
		}
		return total;
	}

	public int getLoaded() {
		// While loaded is still 0, the stream's position shows the progress of the header read.
		if (loaded == 0 && stream != null) {
			return stream.position;
		}
		return loaded;
	}

	public int getBytes() {
		return getLoaded();
	}

	/** Before a native text box covers the canvas: the scroll animation ends where it is going. */
	public void pauseLoading() {
		// Setting from and current to the target puts the scroll at its end point at once. paused
		// also stops handleQueued's decode loop until the next animate clears it.
		paused = true;
		scrollX = scrollFromX = scrollToX;
		scrollY = scrollFromY = scrollToY;
	}

	/** Queue worker: decodes images dropped by compact and repaints. */
	public void handleQueued(boolean flag) {
		// Decodes again every image item whose image is null but whose bytes remain, and does the
		// same for the icon. The loop stops as soon as paused is set, and a repaint is requested
		// only when something was decoded.
		boolean decoded = false;
		for (int n = 0; n < items.size() && !paused; n++) {
			int[] item = (int[]) items.elementAt(n);
			if (item[0] == ITEM_IMAGE && itemImages.elementAt(n) == null && itemData.elementAt(n) != null) {
				itemImages.setElementAt(decodeImage((byte[]) itemData.elementAt(n)), n);
				decoded = true;
			}
		}
		if (icon == null && iconData != null) {
			icon = AppSettings.loadScaledImage(iconData, null, App.bannerHeight);
			decoded = true;
		}
		if (decoded) {
			App.requestRepaint();
		}
	}

	/**
	 * Any failure in DrawUtils.decodeImage yields null, and paint then draws an outlined box of
	 * the item's size.
	 */
	private static Image decodeImage(byte[] data) {
		try {
			return DrawUtils.decodeImage(data, 0, data.length, 256, null);
		} catch (Throwable e) {
			return null;
		}
	}

	// ---- document ----

	private void parse(byte[] data) {
		// Each record is a tag byte, a 24-bit length and that many body bytes. position moves past
		// the body before the switch, so unknown tags are skipped and a case never shifts the next
		// record. Example: a record at 0 with length 10 has its body at 4..13, and the next record
		// starts at 14. A trailing fragment shorter than 4 bytes is ignored.
		int position = 0;
		while (position + 4 <= data.length) {
			int tag = data[position];
			int length = AppSettings.readInt24(data, position + 1);
			int p = position + 4;
			position = p + length;
			switch (tag) {
			case 'U':
				// Each string field is a 2-byte length followed by its bytes, so p advances by 2
				// plus that length after each one.
				url = AppSettings.readUtf(data, p);
				p += 2 + AppSettings.readUnsignedShort(data, p);
				pageId = AppSettings.readUtf(data, p);
				p += 2 + AppSettings.readUnsignedShort(data, p);
				address = AppSettings.readUtf(data, p);
				p += 2 + AppSettings.readUnsignedShort(data, p);
				// A byte of -1 stays -1, the address-page type that submit opens as a URL; any
				// other byte is read unsigned.
				pageType = data[p] == -1 ? -1 : data[p] & 0xff;
				// A command byte of 255 keeps the current command.
				if ((data[p + 1] & 0xff) != 255) {
					leftCommand = data[p + 1] & 0xff;
				}
				if ((data[p + 2] & 0xff) != 255) {
					rightCommand = data[p + 2] & 0xff;
				}
				inputType = data[p + 3] & 0xff;
				// Bit 0 of the flags byte sets fitsWidth; bit 1 is tested below.
				fitsWidth = (data[p + 4] & 1) != 0;
				if ((data[p + 4] & 2) != 0) {
					// a rich-text page: its fields are edited with the formatting toolbar
					richContent = new SpanList("");
				}
				// after login the site's page hands the API session over in its URL
				AppConfig.takeSession(url);
				break;
			case 'S':
				// The record gives a 2-byte width and a 3-byte height; addItem can still grow both
				// later to cover the items.
				pageWidth = AppSettings.readUnsignedShort(data, p);
				pageHeight = AppSettings.readInt24(data, p + 2);
				break;
			case 'T':
				title = AppSettings.readUtf(data, p);
				break;
			case 'C':
				// The bytes are copied out of the body, and handleQueued decodes them again
				// whenever icon is null while they are kept.
				iconData = new byte[length];
				System.arraycopy(data, p, iconData, 0, length);
				icon = AppSettings.loadScaledImage(iconData, null, App.bannerHeight);
				break;
			case 'B':
				// Positioned records share one layout: x in 2 bytes, y in 3, then width and height
				// in 2 bytes each; a box adds a 24-bit colour.
				addItem(ITEM_BOX, readInt(data, p), readY(data, p + 2), readInt(data, p + 5), readInt(data, p + 7), 0,
						AppSettings.readInt24(data, p + 9), -1, null, null);
				break;
			case 'X':
				// A text record has x, y, a font byte, a colour, a link index and the string;
				// addItem measures its width and height.
				addItem(ITEM_TEXT, readInt(data, p), readY(data, p + 2), 0, 0, data[p + 5] & 0xff,
						AppSettings.readInt24(data, p + 6), readLink(data, p + 9), AppSettings.readUtf(data, p + 11), null);
				break;
			case 'M':
				addItem(ITEM_SMILEY, readInt(data, p), readY(data, p + 2), 0, 0, 0, 0, readLink(data, p + 5),
						AppSettings.readUtf(data, p + 7), null);
				break;
			case 'G': {
				// The image bytes follow the 11-byte position, size and link prefix and run to the
				// end of the record.
				byte[] image = new byte[length - 11];
				System.arraycopy(data, p + 11, image, 0, image.length);
				addItem(ITEM_IMAGE, readInt(data, p), readY(data, p + 2), readInt(data, p + 5), readInt(data, p + 7), 0, 0,
						readLink(data, p + 9), null, image);
				break;
			}
			case 'L': {
				// A link becomes a kind-0 element; activate opens its target through the session.
				BrowserSession link = new BrowserSession(this, 0);
				link.elementX = readInt(data, p);
				link.elementY = readY(data, p + 2);
				link.elementWidth = readInt(data, p + 5);
				link.elementHeight = readInt(data, p + 7);
				link.target = AppSettings.readUtf(data, p + 9);
				elements.addElement(link);
				break;
			}
			case 'A':
				// A form is its action string followed by one method byte. Forms are numbered in
				// the order they arrive, and fields refer to them by that number.
				forms.addElement(new Object[] {AppSettings.readUtf(data, p),
						new Integer(data[p + 2 + AppSettings.readUnsignedShort(data, p)])});
				break;
			case 'F': {
				// The byte at offset 9 is the field kind. Kind 5 goes to hiddenFields and every
				// other kind becomes a focusable element.
				BrowserSession field = new BrowserSession(this, data[p + 9]);
				field.elementX = readInt(data, p);
				field.elementY = readY(data, p + 2);
				field.elementWidth = readInt(data, p + 5);
				field.elementHeight = readInt(data, p + 7);
				// The form index at offset 10 is read like a link, with 65535 meaning -1, so a
				// field outside any form gets -1 and formFor returns null for it.
				field.form = readLink(data, p + 10);
				p += 12;
				field.name = AppSettings.readUtf(data, p);
				p += 2 + AppSettings.readUnsignedShort(data, p);
				field.value = AppSettings.readUtf(data, p);
				p += 2 + AppSettings.readUnsignedShort(data, p);
				field.label = AppSettings.readUtf(data, p);
				if (field.kind != 5) {
					elements.addElement(field);
				} else {
					hiddenFields.addElement(field);
				}
				break;
			}
			default:
				break;
			}
		}
		if (pageType == 70 && leftCommand == 23) {
			leftCommand = 9;
		}
	}

	private static int readInt(byte[] data, int offset) {
		return AppSettings.readUnsignedShort(data, offset);
	}

	private static int readY(byte[] data, int offset) {
		return AppSettings.readInt24(data, offset);
	}

	/**
	 * 65535 is the no-link marker; paint underlines text only when its link is 0 or more.
	 */
	private static int readLink(byte[] data, int offset) {
		int link = AppSettings.readUnsignedShort(data, offset);
		return link == 65535 ? -1 : link;
	}

	/**
	 * Text is measured with the font index minus twice AppSettings.fontSizeOffset, the same size
	 * paint draws with; for example, font 5 with offset 1 gives size 3. A smiley takes the size of
	 * its catalog image, or 0 by 0 when the code is unknown. Every item grows pageWidth and
	 * pageHeight to cover it.
	 */
	private void addItem(int kind, int x, int y, int w, int h, int font, int rgb, int link, String text, byte[] image) {
		if (kind == ITEM_TEXT) {
			int size = font - (AppSettings.fontSizeOffset << 1);
			w = AppSettings.stringWidth(size, text);
			h = AppSettings.fontHeight(size);
		} else if (kind == ITEM_SMILEY) {
			Image smiley = smileyImage(text);
			w = smiley != null ? smiley.getWidth() : 0;
			h = smiley != null ? smiley.getHeight() : 0;
		}
		items.addElement(new int[] {kind, x, y, w, h, font, rgb, link});
		itemTexts.addElement(text);
		itemData.addElement(image);
		// The image is decoded at once, while its bytes stay in itemData so handleQueued can
		// decode it again after compact.
		itemImages.addElement(image != null ? decodeImage(image) : null);
		pageWidth = Math.max(pageWidth, x + w);
		pageHeight = Math.max(pageHeight, y + h);
	}

	/**
	 * A linear search of the catalog codes; paint calls it for each visible smiley on every frame.
	 */
	private static Image smileyImage(String code) {
		SmileyCatalog.ensureLoaded();
		for (int n = 0; n < SmileyCatalog.smileyCodes.length; n++) {
			if (SmileyCatalog.smileyCodes[n].equals(code)) {
				return SmileyCatalog.getImages()[n];
			}
		}
		return null;
	}

	// ---- pages made here: menus, dialogs, errors ----

	/** A page of lines (text, or command/URL items) laid out to width; items are focusable. */
	public void buildLines(String heading, String body, int[] commands, int width) {
		// Each command row is one default-font line plus 4 pixels high. It becomes a kind-6
		// element, which activate passes to session.runCommand, and its label is drawn as text 2
		// pixels below the row's top.
		int line = AppSettings.fontHeight(0) + 4;
		int y = 2;
		if (heading != null && heading.length() > 0) {
			y = wrap(heading, 1, width, y, 0);
		}
		if (body != null) {
			y = wrap(body, 0, width, y, 0);
		}
		for (int n = 0; commands != null && n < commands.length; n++) {
			BrowserSession item = new BrowserSession(this, 6);
			item.command = commands[n];
			item.elementX = 0;
			item.elementY = y;
			item.elementWidth = width;
			item.elementHeight = line;
			item.label = App.commands[commands[n]].getLabel();
			elements.addElement(item);
			addItem(ITEM_TEXT, 4, y + 2, 0, 0, AppSettings.fontIndex(0), 0, -1, item.label, null);
			y += line;
		}
		pageWidth = width;
		pageHeight = y + 2;
		// With finished set, isLoading reports false, and state 0 stays below every loading state.
		finished = true;
		state = 0;
	}

	/**
	 * Breaks text at spaces and newlines into lines that fit within width minus 8; a single word
	 * wider than that stays whole on its own line. Example: for 'aa bb' where only 'aa' fits, the
	 * boundary at the space sets fit to 2, the boundary at the end exceeds the width, so 'aa' is
	 * added and start moves past the space to 'bb'. Returns the y below the last line plus 2.
	 */
	private int wrap(String text, int size, int width, int y, int rgb) {
		int height = AppSettings.fontHeight(size);
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int fit = start;
			while (end < text.length() && text.charAt(end) != '\n') {
				end++;
				if (end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n') {
					if (AppSettings.stringWidth(size, text.substring(start, end)) > width - 8 && fit > start) {
						break;
					}
					fit = end;
				}
			}
			// This happens only when start sits on a newline: an empty item is added so the blank
			// line still takes up height.
			if (fit == start) {
				fit = end;
			}
			addItem(ITEM_TEXT, 4, y, 0, 0, AppSettings.fontIndex(size), rgb, -1, text.substring(start, fit), null);
			y += height + 1;
			start = fit + 1;
		}
		return y + 2;
	}

	// ---- layout and paint ----

	/** The view size changed: keep the scroll position inside the page. */
	public void relayout() {
		// The ads are laid out first because their height changes the content height that scrollTo
		// clamps against.
		layoutAds();
		scrollTo(scrollX, scrollY);
	}

	/** The keyboard or the formatting toolbar docked or left: the visible area changed. */
	public void invalidate() {
		relayout();
		// The editor over the focused field needs its new screen y once the view has moved.
		if (session != null && focusedElement != null) {
			session.focusY = session.viewY + focusedElement.elementY + adHeight - scrollY;
		}
	}

	/** Per frame: smooth scrolling and the load state. */
	public void animate(boolean holding) {
		// Clearing paused lets handleQueued decode images again.
		paused = false;
		// state only rises, following the request's progress in status[0] until the page is
		// finished.
		if (!finished && status != null && status[0] > state) {
			state = status[0];
		}
		if (scrollX != scrollToX || scrollY != scrollToY) {
			// When holding, the scroll jumps straight to the target; otherwise App.easeValue moves
			// it from scrollFrom toward scrollTo according to the time since scrollStart.
			if (holding) {
				scrollX = scrollToX;
				scrollY = scrollToY;
			} else {
				scrollX = App.easeValue(scrollX, scrollFromX, scrollToX, scrollStart);
				scrollY = App.easeValue(scrollY, scrollFromY, scrollToY, scrollStart);
			}
		}
	}

	/**
	 * Draws inside a pushed clip: a white background, the ad block, the items shifted by the
	 * scroll and adHeight, then the form fields and the hover highlight over them.
	 */
	public void paint(Graphics g, int x, int y, int width, int height) {
		DrawUtils.pushClip(g, x, y, width, height);
		DrawUtils.fillColorRect(g, x, y, width, height, 16777215);
		int ox = x - scrollX;
		// Page content starts below the ad block: its screen y is the view y minus scrollY plus
		// adHeight.
		int oy = y - scrollY + adHeight;
		paintAds(g, x, y - scrollY, width);
		// Items lying wholly outside the view rectangle are skipped.
		for (int n = 0; n < items.size(); n++) {
			int[] item = (int[]) items.elementAt(n);
			if (oy + item[2] > y + height || oy + item[2] + item[4] < y || ox + item[1] > x + width
					|| ox + item[1] + item[3] < x) {
				continue;
			}
			switch (item[0]) {
			case ITEM_BOX:
				DrawUtils.fillColorRect(g, ox + item[1], oy + item[2], item[3], item[4], item[6]);
				break;
			case ITEM_TEXT:
				g.setColor(item[6]);
				// Draws at the same adjusted size that addItem measured, so a link's underline on
				// the bottom pixel row spans exactly the drawn text.
				AppSettings.drawString(g, item[5] - (AppSettings.fontSizeOffset << 1), (String) itemTexts.elementAt(n),
						ox + item[1], oy + item[2], Graphics.TOP | Graphics.LEFT);
				if (item[7] >= 0) {
					g.drawLine(ox + item[1], oy + item[2] + item[4] - 1, ox + item[1] + item[3] - 1, oy + item[2] + item[4] - 1);
				}
				break;
			case ITEM_SMILEY: {
				Image smiley = smileyImage((String) itemTexts.elementAt(n));
				if (smiley != null) {
					g.drawImage(smiley, ox + item[1], oy + item[2], Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
				// An image that is not decoded, failed to decode or was dropped by compact is
				// shown as an outlined box of the same size.
				if (itemImages.elementAt(n) instanceof Image) {
					g.drawImage((Image) itemImages.elementAt(n), ox + item[1], oy + item[2], Graphics.TOP | Graphics.LEFT);
				} else {
					g.setColor(13553358);
					g.drawRect(ox + item[1], oy + item[2], item[3] - 1, item[4] - 1);
				}
				break;
			}
		}
		for (int n = 0; n < elements.size(); n++) {
			BrowserSession field = (BrowserSession) elements.elementAt(n);
			int fx = ox + field.elementX;
			// Ad links (form -2) are placed against the unshifted top; all other elements are
			// placed below the ad block.
			int fy = (field.form == -2 ? y - scrollY : oy) + field.elementY;
			if (field.kind >= 1 && field.kind <= 3) {
				AppSettings.drawInputBox(g, fx, fy, field.elementWidth, field.elementHeight);
				String shown = field.value == null ? "" : field.value;
				// Kind 2 shows one asterisk per character, up to 16.
				if (field.kind == 2) {
					shown = "****************".substring(0, Math.min(16, shown.length()));
				}
				g.setColor(0);
				// A nested clip keeps a long value inside its box.
				DrawUtils.pushClip(g, fx + 2, fy, field.elementWidth - 4, field.elementHeight);
				AppSettings.drawString(g, 0, shown, fx + 3, fy + 2, Graphics.TOP | Graphics.LEFT);
				DrawUtils.popClip(g);
			} else if (field.kind == 4) {
				DrawUtils.drawBorderedBox(g, fx, fy, field.elementWidth - 1, field.elementHeight - 1, 0, field == focusedElement);
				g.setColor(0);
				AppSettings.drawString(g, 0, field.value == null ? "" : field.value, fx + (field.elementWidth >> 1), fy + 2, Graphics.TOP | Graphics.HCENTER);
			}
			// hoverIndex is the element under a pressed pointer; pointerDragged and click reset it
			// to -1.
			if (session != null && n == session.hoverIndex) {
				AppSettings.fillTranslucentRect(g, fx, fy, field.elementWidth, field.elementHeight, 0x603070ff, true);
			}
		}
		DrawUtils.popClip(g);
	}

	/** The focus frame around the focused element, drawn over everything unless a tap came last (App.isFocusHidden). */
	public void paintFocus(Graphics g, int viewX, int viewY) {
		BrowserSession field = focusedElement;
		// The frame is drawn only while the focused element is still in elements, because
		// layoutAds removes the old ad links. The colour is App.colors[26] when the palette
		// exists, otherwise 255, and two nested rectangles make a 2-pixel frame.
		if (field != null && elements.contains(field)) {
			int fx = viewX - scrollX + field.elementX;
			int fy = viewY - scrollY + field.elementY + (field.form == -2 ? 0 : adHeight);
			g.setColor(App.colors != null ? App.colors[26] : 255);
			g.drawRect(fx - 1, fy - 1, field.elementWidth + 1, field.elementHeight + 1);
			g.drawRect(fx - 2, fy - 2, field.elementWidth + 3, field.elementHeight + 3);
		}
	}

	public Image getIcon() {
		return icon;
	}

	/** Screen x, y, width and height of the focused element, for the editor that opens over it. */
	public int[] getLayoutInfo() {
		BrowserSession field = focusedElement;
		// Returns null when nothing is focused or the page has no session.
		if (field == null || session == null) {
			return null;
		}
		return new int[] {session.viewX + field.elementX - scrollX, session.viewY + field.elementY + adHeight - scrollY,
				field.elementWidth, field.elementHeight};
	}

	/** Screen y of element index. */
	public int getMarkerY(int index) {
		BrowserSession field = (BrowserSession) elements.elementAt(index);
		return session.viewY + field.elementY + adHeight - scrollY;
	}

	/** Editor state of the element: {kind, marker index (-1 none), x, left padding}, or null. */
	public int[] loadState(int index, boolean flag) {
		// Returns null for an out-of-range index; otherwise the marker index is -1 and the padding
		// 2.
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		BrowserSession field = (BrowserSession) elements.elementAt(index);
		return new int[] {field.kind, -1, field.elementX, 2};
	}

	public SpanList loadRichContent() {
		return (SpanList) richContent;
	}

	public void setRichContent(SpanList content) {
		richContent = content;
	}

	public void clearRichContent() {
		richContent = null;
	}

	// ---- ads ----

	private boolean adsShown() {
		return advEntries != null && advPageCount > 0 && System.currentTimeMillis() < advViewUntil && pageType != 70
				&& session != null && !session.hasFlag(2) && !session.hasFlag(8);
	}

	/**
	 * Removes the previous ad links first, so repeated relayouts never duplicate them. A text
	 * entry takes one line; an image entry takes the height of the image decoded from
	 * ApiRequest.lastPayload plus 2; a link entry takes one line and adds a kind-0 element with
	 * form -2.
	 */
	private void layoutAds() {
		if (adElements != null) {
			for (int n = 0; n < adElements.size(); n++) {
				elements.removeElement(adElements.elementAt(n));
			}
		}
		adElements = null;
		adHeight = 0;
		// Read once into a local, since advEntries can be set to null while it is being rebuilt.
		Vector entries = advEntries;
		if (!adsShown() || entries == null) {
			return;
		}
		adElements = new Vector();
		int width = session.viewWidth;
		int y = 2;
		int line = AppSettings.fontHeight(0) + 2;
		for (int n = 0; n < entries.size(); n++) {
			String[] entry = (String[]) entries.elementAt(n);
			if ("text".equals(entry[0]) && entry[1] != null) {
				y += line;
			} else if ("image".equals(entry[0]) && ApiRequest.lastPayload != null) {
				Image image = DrawUtils.createImageFromBytes(ApiRequest.lastPayload, 0, ApiRequest.lastPayload.length);
				y += image != null ? image.getHeight() + 2 : 0;
			} else if ("link".equals(entry[0]) && entry[1] != null) {
				BrowserSession link = new BrowserSession(this, 0);
				link.form = -2;
				link.target = entry[1];
				link.elementX = 2;
				link.elementY = y;
				link.elementWidth = width - 4;
				link.elementHeight = line;
				adElements.addElement(link);
				// Inserting at size - 1 right after the add places the nth ad link at index n - 1,
				// so the ad links come first in focus order and keep their own order.
				elements.insertElementAt(link, adElements.size() - 1);
				y += line;
			}
		}
		// Example: two text entries with a default font height of 12 give 2 + 14 + 14 + 2 = 32.
		adHeight = y + 2;
	}

	/** The ad block is laid out above this page. */
	public boolean showsAds() {
		return adHeight > 0;
	}

	/**
	 * The first pass reads the style entries: background, frame and alignment. Anchors 20, 17 and
	 * 24 are Graphics.TOP combined with LEFT, HCENTER and RIGHT. The second pass draws with the
	 * same order and line heights as layoutAds, so each drawn link lies over its element.
	 */
	private void paintAds(Graphics g, int x, int y, int width) {
		Vector entries = advEntries;
		if (adHeight == 0 || entries == null) {
			return;
		}
		int background = 15658734;
		int frame = -1;
		int frameWidth = 0;
		int anchor = 20;
		int left = x + 4;
		for (int n = 0; n < entries.size(); n++) {
			String[] entry = (String[]) entries.elementAt(n);
			if ("color".equals(entry[0])) {
				background = parseColor(entry[1], background);
			} else if ("frame".equals(entry[0])) {
				// The frame width comes from the leading digits of entry[1], with 1 as the
				// fallback. The colour is taken from entry[2] when it starts with '#', otherwise
				// from entry[3].
				frameWidth = StringUtil.parseIntOr(digits(entry[1]), 1);
				frame = parseColor(entry[2] != null && entry[2].startsWith("#") ? entry[2] : entry[3], 0);
			} else if ("align".equals(entry[0]) && entry[1] != null) {
				if (entry[1].equals("center")) {
					anchor = 17;
					left = x + (width >> 1);
				} else if (entry[1].equals("right")) {
					anchor = 24;
					left = x + width - 4;
				}
			}
		}
		DrawUtils.fillColorRect(g, x, y, width, adHeight, background);
		g.setColor(frame);
		// Each pass draws one ring inset by n pixels, giving a frame frameWidth pixels thick; a
		// frame colour of -1 draws nothing.
		for (int n = 0; frame != -1 && n < frameWidth; n++) {
			g.drawRect(x + n, y + n, width - 1 - 2 * n, adHeight - 1 - 2 * n);
		}
		int line = AppSettings.fontHeight(0) + 2;
		int top = y + 2;
		for (int n = 0; n < entries.size(); n++) {
			String[] entry = (String[]) entries.elementAt(n);
			if ("text".equals(entry[0]) && entry[1] != null) {
				g.setColor(0);
				AppSettings.drawString(g, 0, entry[1], left, top, anchor);
				top += line;
			} else if ("image".equals(entry[0]) && ApiRequest.lastPayload != null) {
				Image image = DrawUtils.createImageFromBytes(ApiRequest.lastPayload, 0, ApiRequest.lastPayload.length);
				if (image != null) {
					g.drawImage(image, left, top, anchor);
					top += image.getHeight() + 2;
				}
			} else if ("link".equals(entry[0]) && entry[1] != null) {
				g.setColor(255);
				AppSettings.drawString(g, 0, entry[2] != null ? entry[2] : entry[1], left, top, anchor);
				top += line;
			}
		}
	}

	/**
	 * Returns the leading run of decimal digits, for example '3px' gives '3', and null stays null.
	 */
	private static String digits(String text) {
		int end = 0;
		while (text != null && end < text.length() && Character.isDigit(text.charAt(end))) {
			end++;
		}
		return text == null ? null : text.substring(0, end);
	}

	/**
	 * A '#' prefix means hex (for example '#ff0000' gives 16711680); anything else is decimal.
	 * Null or unparsable text gives the fallback.
	 */
	private static int parseColor(String text, int fallback) {
		try {
			if (text.startsWith("#")) {
				return Integer.parseInt(text.substring(1), 16);
			}
			return Integer.parseInt(text);
		} catch (Exception e) {
			return fallback;
		}
	}

	// ---- scrolling ----

	private int viewWidth() {
		// Without a session, the display size is used instead.
		return session != null ? session.viewWidth : App.displayWidth;
	}

	private int viewHeight() {
		return session != null ? session.getVisibleHeight() : App.displayHeight;
	}

	public int contentHeight() {
		return pageHeight + adHeight;
	}

	/**
	 * Clamps to [0, extent minus view] and ends any animation. When the content is smaller than
	 * the view, the clamp to 0 wins. Example: content 500, view 300 and y 250 give 200.
	 */
	public void scrollTo(int x, int y) {
		scrollX = scrollFromX = scrollToX = Math.max(0, Math.min(x, pageWidth - viewWidth()));
		scrollY = scrollFromY = scrollToY = Math.max(0, Math.min(y, contentHeight() - viewHeight()));
	}

	/**
	 * The offsets are added to the animation target rather than the current position, so repeated
	 * steps during an animation add up.
	 */
	public void scrollBy(int dx, int dy, boolean horizontal, boolean animate) {
		int x = Math.max(0, Math.min(scrollToX + dx, pageWidth - viewWidth()));
		int y = Math.max(0, Math.min(scrollToY + dy, contentHeight() - viewHeight()));
		if (!animate || !AppSettings.animations) {
			scrollTo(x, y);
		} else {
			scrollFromX = scrollX;
			scrollFromY = scrollY;
			scrollToX = x;
			scrollToY = y;
			scrollStart = (int) System.currentTimeMillis();
		}
		App.requestRepaint();
	}

	/**
	 * A page step is the view height minus one default-font line, and at least 1.
	 */
	public int getVPage() {
		return Math.max(1, viewHeight() - AppSettings.fontHeight(0));
	}

	/**
	 * A horizontal step is three quarters of the view width, and at least 1.
	 */
	public int getHPage() {
		return Math.max(1, viewWidth() * 3 / 4);
	}

	/**
	 * Maps the thumb position in [0, range] linearly onto [0, content minus view]; for example,
	 * thumb 50 of range 100 over 400 scrollable pixels gives 200. A range of 0 is ignored.
	 */
	public void dragVScroll(int thumbPos, int range) {
		if (range > 0) {
			scrollTo(scrollX, thumbPos * Math.max(0, contentHeight() - viewHeight()) / range);
		}
	}

	public void dragHScroll(int thumbPos, int range) {
		if (range > 0) {
			scrollTo(thumbPos * Math.max(0, pageWidth - viewWidth()) / range, scrollY);
		}
	}

	// ---- focus, keys, pointer ----

	/** Up (-1) or down (1): the next element on screen, else a scroll step. */
	public void moveFocus(int direction) {
		// Searches from the focused element in the given direction for the first element that
		// overlaps the view, allowing half a page beyond the edge it moves toward. With no focus,
		// index is -1, so moving down starts at the first element.
		int index = elements.indexOf(focusedElement);
		int top = scrollY;
		int bottom = scrollY + viewHeight();
		for (int n = index + direction; n >= 0 && n < elements.size(); n += direction) {
			BrowserSession field = (BrowserSession) elements.elementAt(n);
			int fy = field.elementY + (field.form == -2 ? 0 : adHeight);
			if (fy + field.elementHeight > top && fy < bottom + (direction > 0 ? getVPage() / 2 : 0)
					&& fy > top - (direction < 0 ? getVPage() / 2 : 0)) {
				focus(field);
				return;
			}
		}
		// When no element qualifies, the view scrolls half a page with animation, and the focus is
		// dropped if its element lies outside the new target view.
		scrollBy(0, direction * (getVPage() >> 1), false, true);
		if (focusedElement != null) {
			int fy = focusedElement.elementY + (focusedElement.form == -2 ? 0 : adHeight);
			if (fy + focusedElement.elementHeight <= scrollToY || fy >= scrollToY + viewHeight()) {
				focusedElement = null;
			}
		}
	}

	/**
	 * Scrolls by the least amount that shows the element, measured against the scroll target so
	 * that a running animation is taken into account. Above the view it scrolls to the element's
	 * top; below the view it scrolls until the bottom shows, but never past its top; horizontally
	 * it scrolls to its left edge when that edge is outside the view.
	 */
	public void focus(BrowserSession field) {
		focusedElement = field;
		stateIndex = elements.indexOf(field);
		if (field == null) {
			return;
		}
		int fy = field.elementY + (field.form == -2 ? 0 : adHeight);
		int dy = 0;
		if (fy < scrollToY) {
			dy = fy - scrollToY;
		} else if (fy + field.elementHeight > scrollToY + viewHeight()) {
			// Example: target 0, view 300 and an element at 280 with height 50 give min(280, 30) =
			// 30.
			dy = Math.min(fy - scrollToY, fy + field.elementHeight - scrollToY - viewHeight());
		}
		int dx = 0;
		if (field.elementX < scrollToX || field.elementX >= scrollToX + viewWidth()) {
			dx = field.elementX - scrollToX;
		}
		if (dx != 0 || dy != 0) {
			scrollBy(dx, dy, false, true);
		}
		if (session != null) {
			// focusY is the element's screen y once the scroll reaches its target.
			session.focusY = session.viewY + fy - scrollToY;
		}
	}

	/** Select on the focused element: opens a link, edits a field, sends a form. */
	public void activate(BrowserSession field) {
		// Kind 0 opens its target, kind 4 sends its form with itself as the pressed button, and
		// kind 6 runs its command. Every other kind opens a text box and sets editing, which
		// submit clears.
		if (field == null) {
			return;
		}
		focus(field);
		switch (field.kind) {
		case 0:
			if (field.target != null) {
				session.openLink(field.target, pageId);
			}
			break;
		case 4:
			sendForm(field.form, field);
			break;
		case 6:
			session.runCommand(field.command);
			break;
		default:
			editing = true;
			// The text box arguments differ only for kind 2 (65536) and kind 3 (3); the field
			// itself is passed so the entered text can return to it.
			AppSettings.showTextBox(field.label, field.value == null ? "" : field.value, field.kind == 2 ? 65536 : 0,
					field.kind == 3 ? 3 : 0, false, true, field, false, 0);
			break;
		}
	}

	public void pointerPressed(int x, int y) {
		// Records the press position and clears dragged; click and longPress use this position.
		pressX = x;
		pressY = y;
		dragged = false;
		// Scrolling to the current position ends any animation, so the hit test is made on a page
		// that is standing still.
		scrollTo(scrollX, scrollY);
		session.hoverIndex = elementAt(x + scrollX, y + scrollY);
	}

	public void pointerDragged(int x, int y) {
		// Until a drag starts, moves smaller than the touch slop (at least 4, counting x and y
		// distance together) are ignored. After that, every move scrolls by the finger's movement
		// without animation and clears the hover.
		if (!dragged && Math.abs(x - pressX) + Math.abs(y - pressY) < Math.max(4, AppSettings.touchSlop)) {
			return;
		}
		dragged = true;
		session.hoverIndex = -1;
		scrollBy(pressX - x, pressY - y, false, false);
		pressX = x;
		pressY = y;
	}

	/** Pointer released without a drag: acts on the element under it. */
	public void click() {
		// Uses the press position, not the release position, and acts only when no drag happened.
		int index = elementAt(pressX + scrollX, pressY + scrollY);
		session.hoverIndex = -1;
		if (!dragged && index >= 0 && index < elements.size()) {
			activate((BrowserSession) elements.elementAt(index));
		}
		App.requestRepaint();
	}

	/** Pointer held for a second: focuses the element under it without acting, and shows the focus frame. */
	public void longPress() {
		int index = elementAt(pressX + scrollX, pressY + scrollY);
		if (index >= 0) {
			session.hoverIndex = -1;
			// dragged is set so the release that follows does not also activate the element.
			dragged = true;
			focus((BrowserSession) elements.elementAt(index));
			// The pointer is treated as released, so App stops handling the press.
			App.instance.pointerDown = false;
			App.requestRepaint();
		}
	}

	private int elementAt(int x, int y) {
		// Searches from the last element, so later elements win where boxes overlap. Ad links are
		// tested at their unshifted y and all others below adHeight.
		for (int n = elements.size() - 1; n >= 0; n--) {
			BrowserSession field = (BrowserSession) elements.elementAt(n);
			int fy = field.elementY + (field.form == -2 ? 0 : adHeight);
			if (x >= field.elementX && x < field.elementX + field.elementWidth && y >= fy && y < fy + field.elementHeight) {
				return n;
			}
		}
		return -1;
	}

	public BrowserSession elementAt(int index) {
		return index >= 0 && index < elements.size() ? (BrowserSession) elements.elementAt(index) : null;
	}

	public int elementCount() {
		return elements.size();
	}

	// ---- forms ----

	/** The form the element belongs to: {action, method}, or null. */
	public Object[] formFor(BrowserSession field) {
		// Negative indexes (-1 for no form, -2 for ad links) and indexes past the list give null.
		if (field == null || field.form < 0 || field.form >= forms.size()) {
			return null;
		}
		return (Object[]) forms.elementAt(field.form);
	}

	/**
	 * Text entered for the focused field (native box or inline editor). On the address page it is
	 * opened; a field outside a form sends name=value to the page; a form without a submit button
	 * is sent; later keeps it until the form is sent.
	 */
	public void submit(String text, boolean later) {
		editing = false;
		if (pageType == -1) {
			BrowserSession.navigateTo(text, null, null);
			return;
		}
		BrowserSession field = focusedElement;
		if (field == null) {
			return;
		}
		field.value = text;
		App.requestRepaint();
		if (later) {
			return;
		}
		if (formFor(field) == null) {
			StringBuffer data = new StringBuffer();
			appendField(data, field.name, text);
			dispatcher.send(url, pageId, data.toString());
			return;
		}
		// A form with a kind-4 button waits for that button, and activate sends the form along
		// with the button's value.
		for (int n = 0; n < elements.size(); n++) {
			BrowserSession other = (BrowserSession) elements.elementAt(n);
			if (other.kind == 4 && other.form == field.form) {
				return;
			}
		}
		sendForm(field.form, null);
	}

	/**
	 * Hidden fields are added first, then visible elements in focus order. Only fields of this
	 * form with kinds 1 to 5 and a non-empty name are sent, and of the buttons only the pressed
	 * one.
	 */
	private void sendForm(int index, BrowserSession button) {
		Object[] form = index >= 0 && index < forms.size() ? (Object[]) forms.elementAt(index) : null;
		StringBuffer data = new StringBuffer();
		Vector all = new Vector();
		for (int n = 0; n < hiddenFields.size(); n++) {
			all.addElement(hiddenFields.elementAt(n));
		}
		for (int n = 0; n < elements.size(); n++) {
			all.addElement(elements.elementAt(n));
		}
		for (int n = 0; n < all.size(); n++) {
			BrowserSession field = (BrowserSession) all.elementAt(n);
			if (field.form == index && field.kind >= 1 && field.kind <= 5 && (field.kind != 4 || field == button)
					&& field.name != null && field.name.length() > 0) {
				appendField(data, field.name, field.value == null ? "" : field.value);
			}
		}
		String action = form != null ? (String) form[0] : url;
		if (form != null && ((Integer) form[1]).intValue() == 0) {
			// Method 0 appends the data as a query, using '&' when the action already has a '?';
			// for example, 'a?x=1' with 'q=2' gives 'a?x=1&q=2'. Any other method, or no form,
			// posts through dispatcher to the action or the page url.
			action = new StringBuffer().append(action).append(action.indexOf('?') < 0 ? '?' : '&').append(data).toString();
			session.openLink(action, pageId);
			return;
		}
		dispatcher.send(action, pageId, data.toString());
	}

	/**
	 * Pairs are joined with '&', and both name and value are escaped by
	 * AppSettings.appendFieldEscaped.
	 */
	private static void appendField(StringBuffer data, String name, String value) {
		if (data.length() > 0) {
			data.append('&');
		}
		AppSettings.appendFieldEscaped(data, name);
		data.append('=');
		AppSettings.appendFieldEscaped(data, value);
	}

	// ---- cache ----

	/** Memory is short: level 2 and up drops decoded images (handleQueued decodes them again). */
	public void compact(int level) {
		// Level 2 keeps the image bytes, so handleQueued can decode the images again. Above level
		// 2 the icon and its bytes are dropped too, so the icon cannot be decoded again.
		if (level >= 2) {
			cachedImage = null;
			for (int n = 0; n < items.size(); n++) {
				if (itemImages.elementAt(n) instanceof Image) {
					itemImages.setElementAt(null, n);
				}
			}
			if (level > 2) {
				icon = null;
				iconData = null;
			}
		}
	}
}
