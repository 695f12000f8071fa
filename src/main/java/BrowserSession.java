/**
 * One name for several objects, picked by the constructor (as ScheduledTask and TaskThread pick their job by an id):
 * SHA-256 hash (int), inflater (byte[]), key stream (byte), bitmap font (boolean), server connection (),
 * page session / view (int, BrowserSession), page-60 text job (App, String), form element of a page.
 */
public final class BrowserSession implements Runnable {

	// ---- role: SHA-256 hash, new BrowserSession(0) ----
	private int[] hashState;
	private byte[] hashBlock;
	private int hashUsed;
	private long hashCount;

	/**
	 * The int is ignored: an int argument makes a SHA-256 hash.
	 */
	public BrowserSession(int unused) {
		hashState = new int[] {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
		hashBlock = new byte[64];
	}

	/**
	 * Input is kept until AppSettings.sha256Constants exists: Entropy.pool already absorbs system
	 * properties while AppSettings' static fields are still being set.
	 */
	public synchronized void update(byte[] data, int offset, int length) {
		if (hashUsed + length > hashBlock.length) {
			byte[] grown = new byte[hashUsed + length + 64];
			System.arraycopy(hashBlock, 0, grown, 0, hashUsed);
			hashBlock = grown;
		}
		System.arraycopy(data, offset, hashBlock, hashUsed, length);
		hashUsed += length;
		hashCount += length;
		if (AppSettings.sha256Constants != null && hashUsed >= 64) {
			int done = 0;
			for (; done + 64 <= hashUsed; done += 64) {
				hashCompress(hashState, hashBlock, done);
			}
			System.arraycopy(hashBlock, done, hashBlock, 0, hashUsed - done);
			hashUsed -= done;
		}
	}

	/**
	 * Four bytes, big-endian.
	 */
	public void updateInt(int value) {
		update(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 0, 4);
	}

	/**
	 * Writes the 32-byte digest of everything so far to out[0..31]; the running state is kept, so
	 * the hash can go on absorbing afterwards.
	 */
	public synchronized void digest(byte[] out) {
		update(new byte[0], 0, 0);
		int[] state = new int[8];
		System.arraycopy(hashState, 0, state, 0, 8);
		byte[] block = new byte[64];
		System.arraycopy(hashBlock, 0, block, 0, hashUsed);
		block[hashUsed] = (byte) 0x80;
		if (hashUsed >= 56) {
			hashCompress(state, block, 0);
			block = new byte[64];
		}
		long bits = hashCount << 3;
		for (int n = 0; n < 8; n++) {
			block[63 - n] = (byte) (bits >>> (n << 3));
		}
		hashCompress(state, block, 0);
		for (int n = 0; n < 32; n++) {
			out[n] = (byte) (state[n >> 2] >> ((3 - (n & 3)) << 3));
		}
	}

	private static void hashCompress(int[] state, byte[] block, int offset) {
		int[] k = AppSettings.sha256Constants;
		int[] w = AppSettings.bytesToInts(block, offset, 64);
		int[] schedule = new int[64];
		System.arraycopy(w, 0, schedule, 0, 16);
		for (int t = 16; t < 64; t++) {
			int x = schedule[t - 15];
			int y = schedule[t - 2];
			schedule[t] = ((x >>> 7 | x << 25) ^ (x >>> 18 | x << 14) ^ x >>> 3) + schedule[t - 7]
					+ ((y >>> 17 | y << 15) ^ (y >>> 19 | y << 13) ^ y >>> 10) + schedule[t - 16];
		}
		int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f = state[5], g = state[6], h = state[7];
		for (int t = 0; t < 64; t++) {
			int t1 = h + AppSettings.sigma1Choice(e, f, g) + k[t] + schedule[t];
			int t2 = AppSettings.sigma0Majority(a, b, c);
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;
	}

	// ---- role: inflater, new BrowserSession(byte[] out) ----
	private byte[] inflateOut;
	private byte[] inflateIn;
	private int inflatePos;
	private int inflateEnd;
	private int inflateBits;
	private int inflateBitCount;
	private boolean inflateLast;

	/** Order in which the code lengths of the code-length alphabet are stored. */
	private static final byte[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
	private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83,
			99, 115, 131, 163, 195, 227, 258};
	private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
	private static final int[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025,
			1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};

	/**
	 * A raw DEFLATE (RFC 1951) decoder that writes into out; back references are read from out
	 * itself, so out holds the whole result.
	 */
	public BrowserSession(byte[] out) {
		inflateOut = out;
	}

	public void setInput(byte[] data, int offset, int length) {
		inflateIn = data;
		inflatePos = offset;
		inflateEnd = offset + length;
		inflateBits = 0;
		inflateBitCount = 0;
		inflateLast = false;
	}

	/**
	 * Decodes whole blocks into out (or the constructor's buffer when out is null) from offset on
	 * until length bytes are there. Corrupt data throws.
	 */
	public void inflate(byte[] out, int offset, int length) {
		if (out == null) {
			out = inflateOut;
		}
		int position = offset;
		int end = offset + length;
		short[] literals = new short[2 * 288 + 2];
		short[] distances = new short[2 * 32 + 2];
		while (position < end && !inflateLast) {
			inflateLast = inflateBitsOf(1) == 1;
			int type = inflateBitsOf(2);
			if (type == 0) {
				inflateBits = 0;
				inflateBitCount = 0;
				if (inflatePos + 4 > inflateEnd) {
					throw new IllegalStateException();
				}
				int size = (inflateIn[inflatePos] & 0xff) | (inflateIn[inflatePos + 1] & 0xff) << 8;
				inflatePos += 4;
				System.arraycopy(inflateIn, inflatePos, out, position, size);
				inflatePos += size;
				position += size;
				continue;
			}
			byte[] lengths = new byte[320];
			int literalCount = 288;
			int distanceCount = 32;
			if (type == 1) {
				for (int n = 0; n < 288; n++) {
					lengths[n] = (byte) (n < 144 ? 8 : n < 256 ? 9 : n < 280 ? 7 : 8);
				}
				for (int n = 0; n < 32; n++) {
					lengths[288 + n] = 5;
				}
			} else if (type == 2) {
				literalCount = inflateBitsOf(5) + 257;
				distanceCount = inflateBitsOf(5) + 1;
				int codeLengthCount = inflateBitsOf(4) + 4;
				byte[] codeLengths = new byte[19];
				for (int n = 0; n < codeLengthCount; n++) {
					codeLengths[CODE_LENGTH_ORDER[n]] = (byte) inflateBitsOf(3);
				}
				short[] codeTree = new short[2 * 19 + 2];
				AppSettings.buildHuffmanTree(codeLengths, 19, codeTree);
				// Literal and distance lengths form one sequence; repeats may cross from one to the
				// other, so they are read into one array and split afterwards.
				byte[] all = new byte[literalCount + distanceCount];
				for (int n = 0; n < all.length;) {
					int symbol = inflateSymbol(codeTree);
					if (symbol < 16) {
						all[n++] = (byte) symbol;
						continue;
					}
					int repeat;
					byte value = 0;
					if (symbol == 16) {
						value = all[n - 1];
						repeat = 3 + inflateBitsOf(2);
					} else if (symbol == 17) {
						repeat = 3 + inflateBitsOf(3);
					} else {
						repeat = 11 + inflateBitsOf(7);
					}
					while (repeat-- > 0) {
						all[n++] = value;
					}
				}
				System.arraycopy(all, 0, lengths, 0, literalCount);
				System.arraycopy(all, literalCount, lengths, 288, distanceCount);
			} else {
				throw new IllegalStateException();
			}
			AppSettings.buildHuffmanTree(lengths, literalCount, literals);
			byte[] distanceLengths = new byte[32];
			System.arraycopy(lengths, 288, distanceLengths, 0, 32);
			AppSettings.buildHuffmanTree(distanceLengths, distanceCount, distances);
			while (true) {
				int symbol = inflateSymbol(literals);
				if (symbol < 256) {
					out[position++] = (byte) symbol;
					continue;
				}
				if (symbol == 256) {
					break;
				}
				symbol -= 257;
				int size = LENGTH_BASE[symbol] + inflateBitsOf(LENGTH_EXTRA[symbol]);
				int code = inflateSymbol(distances);
				int distance = DISTANCE_BASE[code] + inflateBitsOf(code < 4 ? 0 : (code >> 1) - 1);
				while (size-- > 0) {
					out[position] = out[position - distance];
					position++;
				}
			}
		}
	}

	/** Reads count bits, least significant first. */
	private int inflateBitsOf(int count) {
		while (inflateBitCount < count) {
			if (inflatePos >= inflateEnd) {
				throw new IllegalStateException();
			}
			inflateBits |= (inflateIn[inflatePos++] & 0xff) << inflateBitCount;
			inflateBitCount += 8;
		}
		int value = inflateBits & ((1 << count) - 1);
		inflateBits >>>= count;
		inflateBitCount -= count;
		return value;
	}

	/** Walks a tree made by AppSettings.buildHuffmanTree bit by bit; leaves are symbol | 0x8000. */
	private int inflateSymbol(short[] tree) {
		int node = 0;
		while (true) {
			int next = tree[node + inflateBitsOf(1)];
			if (next < 0) {
				return next & 0x7fff;
			}
			if (next == 0) {
				throw new IllegalStateException();
			}
			node = next;
		}
	}

	// ---- role: key stream, new BrowserSession((byte) 0) ----
	private byte[] streamKey;
	private int streamCounter;

	/**
	 * The byte is ignored: a byte argument makes a key stream. Its 32-byte key starts at zero and
	 * becomes SHA-256(key || input) for every input absorbed; output block n is
	 * SHA-256(key || n as a big-endian int).
	 */
	public BrowserSession(byte unused) {
		streamKey = new byte[32];
	}

	/**
	 * Absorbs the 32 bytes at data[offset].
	 */
	public void mixIn(byte[] data, int offset) {
		addStreamInput(data, offset, 32);
	}

	public void addKeyBytes(byte[] key, int length) {
		addStreamInput(key, 0, length);
	}

	private synchronized void addStreamInput(byte[] data, int offset, int length) {
		BrowserSession hash = new BrowserSession(0);
		hash.update(streamKey, 0, 32);
		hash.update(data, offset, length);
		hash.digest(streamKey);
	}

	/**
	 * Writes the next 32 bytes of the stream to out[offset..offset+31].
	 */
	public synchronized void fillRandom(byte[] out, int offset) {
		BrowserSession hash = new BrowserSession(0);
		hash.update(streamKey, 0, 32);
		hash.updateInt(streamCounter++);
		byte[] block = new byte[32];
		hash.digest(block);
		System.arraycopy(block, 0, out, offset, 32);
	}

	// ---- role: bitmap font, new BrowserSession(boolean bold) ----
	/** Advance width of each glyph slot (AppSettings.glyphIndex). */
	public byte[] glyphWidths;
	private int[] glyphX;
	private int glyphHeight;
	private int stripWidth;
	private int[] glyphMask;
	private int[] slotColors;
	private javax.microedition.lcdui.Image[] slotImages;
	private int slotCurrent = -1;
	private int slotNext;

	/**
	 * Loads resource entry 5 (bold) or 4: u8 height, u16 glyph count, one u8 advance per glyph,
	 * then a PNG strip holding the glyphs side by side; only its alpha is used. Sets the glyph
	 * statics of AppSettings.
	 */
	public BrowserSession(boolean bold) {
		byte[] data = AppSettings.readResourceEntry(bold ? 5 : 4);
		glyphHeight = data[0] & 0xff;
		int count = AppSettings.readUnsignedShort(data, 1);
		glyphWidths = new byte[count];
		glyphX = new int[count];
		slotColors = new int[4];
		slotImages = new javax.microedition.lcdui.Image[4];
		System.arraycopy(data, 3, glyphWidths, 0, count);
		for (int n = 0; n < count; n++) {
			glyphX[n] = stripWidth;
			stripWidth += glyphWidths[n];
		}
		javax.microedition.lcdui.Image strip = javax.microedition.lcdui.Image.createImage(data, 3 + count, data.length - 3 - count);
		glyphMask = new int[stripWidth * glyphHeight];
		strip.getRGB(glyphMask, 0, stripWidth, 0, 0, stripWidth, glyphHeight);
		for (int n = 0; n < glyphMask.length; n++) {
			glyphMask[n] &= 0xff000000;
		}
		AppSettings.glyphCount = count;
		AppSettings.customFontHeight = glyphHeight;
		AppSettings.cyrillicGlyphs = count > 288;
	}

	public int stringWidth(String text) {
		int width = 0;
		for (int n = 0; n < text.length(); n++) {
			width += glyphWidths[glyphSlot(text.charAt(n))];
		}
		return width;
	}

	private int glyphSlot(char ch) {
		int slot = AppSettings.glyphIndex(ch);
		return slot < glyphWidths.length ? slot : glyphWidths.length - 1;
	}

	/**
	 * Picks the glyph image for this colour; the last four colours are kept.
	 */
	public synchronized void setColor(int rgb) {
		rgb &= 0xffffff;
		for (int n = 0; n < 4; n++) {
			if (slotImages[n] != null && slotColors[n] == rgb) {
				slotCurrent = n;
				return;
			}
		}
		int[] pixels = new int[glyphMask.length];
		for (int n = 0; n < pixels.length; n++) {
			pixels[n] = glyphMask[n] | rgb;
		}
		slotCurrent = slotNext;
		slotNext = (slotNext + 1) & 3;
		slotColors[slotCurrent] = rgb;
		slotImages[slotCurrent] = javax.microedition.lcdui.Image.createRGBImage(pixels, stripWidth, glyphHeight, true);
	}

	/**
	 * Draws the glyph with its top left at x, y in the colour set last, and returns its advance.
	 */
	public int drawChar(javax.microedition.lcdui.Graphics g, char ch, int x, int y) {
		if (slotCurrent < 0) {
			setColor(0);
		}
		int slot = glyphSlot(ch);
		int width = glyphWidths[slot];
		if (width > 0) {
			g.drawRegion(slotImages[slotCurrent], glyphX[slot], 0, width, glyphHeight, 0, x, y, 20);
		}
		return width;
	}

	// ---- role: server connection, new BrowserSession() ----
	/**
	 * Ms a read may wait for news of this transfer: 10000 until the answer header came, then the
	 * server's timeout (10..60 s).
	 */
	public int readTimeout;
	/**
	 * Last sign of life of a transfer; the page view keeps its caret-blink origin here too.
	 */
	public long lastTouchTime;
	public Object digestState;
	/**
	 * The answer came whole, so a kept socket can carry the next request.
	 */
	public boolean answerComplete;
	public String errorText;
	// The line (socket or http) belongs to the connection sendRequest made; every request gets a
	// transfer object of its own, which is the stream's connection.
	private javax.microedition.io.Connection link;
	private java.io.DataInputStream linkIn;
	private java.io.DataOutputStream linkOut;
	private BrowserSession current;
	private BrowserSession owner;
	private HttpInputStream stream;

	public BrowserSession() {
	}

	/**
	 * Sends the request on its own thread and returns at once the stream that thread fills (wire
	 * format: stubs/RenderServer.java). status[0] follows the transfer: 1 connecting, 2 sending, 3 waiting, 4
	 * receiving the page.
	 */
	public synchronized HttpInputStream request(final Object[] fields, final int[] status) throws java.io.IOException {
		final BrowserSession transfer = new BrowserSession();
		final HttpInputStream stream = new HttpInputStream();
		stream.connection = transfer;
		transfer.owner = this;
		transfer.stream = stream;
		transfer.readTimeout = 10000;
		transfer.lastTouchTime = System.currentTimeMillis();
		final byte[] body = requestBody(fields, false);
		// An answer not read whole is still on the line, which then cannot carry this request.
		if (current != null && !current.answerComplete) {
			dropLink();
		}
		current = transfer;
		AppSettings.setTransferCancelled(false);
		AppSettings.startThread(new Runnable() {
			public void run() {
				transfer.transfer(fields, body, status);
			}
		});
		return stream;
	}

	/**
	 * The font metrics go as their 32-byte digest, with the width tables only when the server asks
	 * for them (answer code 2).
	 */
	private static byte[] requestBody(Object[] fields, boolean widths) throws java.io.IOException {
		AppSettings.prepareSessionKey();
		AppSettings.buildFontMetrics(widths);
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
		out.write(1);
		out.write(AppSettings.sessionId);
		writeBytes(out, AppSettings.serverToken);
		byte[] key = AppSettings.encryptedKey;
		writeBytes(out, key);
		if (key != null) {
			AppSettings.keyUseCount++;
		}
		out.writeInt(AppSettings.keyUseCount);
		out.writeUTF(AppSettings.identityString(1));
		writeBytes(out, AppSettings.fontMetrics);
		out.write(fields.length);
		for (int n = 0; n < fields.length; n++) {
			Object field = fields[n];
			if (field instanceof String) {
				out.write('S');
				out.writeUTF((String) field);
			} else if (field instanceof Integer) {
				out.write('I');
				out.writeInt(((Integer) field).intValue());
			} else if (field instanceof byte[]) {
				out.write('B');
				writeBytes(out, (byte[]) field);
			} else {
				out.write('N');
			}
		}
		byte[] body = buffer.toByteArray();
		buffer.reset();
		out.writeInt(body.length);
		out.write(body);
		return buffer.toByteArray();
	}

	private static void writeBytes(java.io.DataOutputStream out, byte[] data) throws java.io.IOException {
		if (data == null) {
			out.writeShort(0);
		} else {
			out.writeShort(data.length);
			out.write(data);
		}
	}

	private static byte[] readBytes(java.io.DataInputStream in, int length) throws java.io.IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	private static void setStatus(int[] status, int state) {
		if (status != null && status.length > 0) {
			status[0] = state;
		}
	}

	private void transfer(Object[] fields, byte[] body, int[] status) {
		BrowserSession line = owner;
		try {
			setStatus(status, 1);
			String url = AppSettings.currentServerUrl();
			boolean http = url.startsWith("http://");
			int code;
			String error;
			do {
				// A transfer stopped or replaced by the next request leaves the line alone (it would open, write or read another's).
				if (line.current != this || stream.closed) {
					throw new java.io.IOException();
				}
				if (line.link == null || http) {
					line.dropLink();
					line.link = javax.microedition.io.Connector.open(url, javax.microedition.io.Connector.READ_WRITE, true);
					if (!http) {
						line.linkIn = ((javax.microedition.io.StreamConnection) line.link).openDataInputStream();
						line.linkOut = ((javax.microedition.io.StreamConnection) line.link).openDataOutputStream();
					}
				}
				lastTouchTime = System.currentTimeMillis();
				setStatus(status, 2);
				if (http) {
					javax.microedition.io.HttpConnection connection = (javax.microedition.io.HttpConnection) line.link;
					connection.setRequestMethod(javax.microedition.io.HttpConnection.POST);
					connection.setRequestProperty("Content-Type", "application/octet-stream");
					java.io.OutputStream out = connection.openOutputStream();
					out.write(body);
					out.close();
					if (connection.getResponseCode() != 200) {
						throw new java.io.IOException(StringUtil.concat("HTTP ", String.valueOf(connection.getResponseCode())));
					}
					line.linkIn = connection.openDataInputStream();
				} else {
					line.linkOut.write(body);
					line.linkOut.flush();
				}
				lastTouchTime = System.currentTimeMillis();
				setStatus(status, 3);
				if (line.current != this || stream.closed) {
					throw new java.io.IOException();
				}
				java.io.DataInputStream in = line.linkIn;
				if (in.readUnsignedByte() != 1) {
					throw new java.io.IOException("Bad answer");
				}
				code = in.readUnsignedByte();
				byte[] token = readBytes(in, in.readUnsignedShort());
				if (token.length > 0) {
					AppSettings.serverToken = token;
				}
				String identity = in.readUTF();
				if (identity.length() > 0) {
					AppSettings.setIdentityString(1, identity, true);
				}
				if (in.readUnsignedByte() == 1) {
					long expiry = in.readLong();
					byte[] modulus = readBytes(in, in.readUnsignedShort() << 2);
					byte[] signature = readBytes(in, in.readUnsignedShort() << 2);
					synchronized (AppSettings.class) {
						AppSettings.keyExpiry = expiry;
						AppSettings.sessionModulus = AppSettings.bytesToInts(modulus, 0, modulus.length);
						AppSettings.signedKeyData = AppSettings.bytesToInts(signature, 0, signature.length);
						AppSettings.encryptedKey = null;
						// A bad signature drops the session keys here.
						AppSettings.prepareSessionKey();
					}
					AppSettings.saveSettings(false);
				}
				readTimeout = (int) AppSettings.clampTimeout(in.readInt() * 1000L, 10000L, 60000L);
				error = in.readUTF();
				stream.remaining = in.readInt();
				// The server does not know the font metrics of this digest yet: the request goes again with the widths.
				if (code == 2) {
					body = requestBody(fields, true);
				}
			} while (code == 2);
			stream.readable = true;
			lastTouchTime = System.currentTimeMillis();
			// The server answered, so it stays the current one.
			AppSettings.switchServer = false;
			setStatus(status, 4);
			if (code != 0) {
				errorText = error;
				throw new java.io.IOException(error);
			}
			serve(line, http);
		} catch (Throwable e) {
			if (errorText == null) {
				errorText = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			fail();
		}
	}

	/**
	 * Fills each buffer HttpInputStream.read posts, answers -1 after the page, and ends when the
	 * stream is closed, another request takes the line, or nothing is read for readTimeout ms.
	 */
	private void serve(BrowserSession line, boolean http) throws java.io.IOException {
		if (stream.remaining == 0) {
			finishAnswer(line, http);
		}
		while (!stream.closed && line.current == this) {
			byte[] buffer = stream.buffer;
			if (buffer == null) {
				if (stream.remaining == 0 && System.currentTimeMillis() - lastTouchTime > readTimeout) {
					return;
				}
				AppSettings.waitOn(stream, 1000);
				continue;
			}
			int count = -1;
			if (stream.remaining > 0) {
				if ((count = line.linkIn.read(buffer, stream.offset, Math.min(stream.length, stream.remaining))) < 0) {
					throw new java.io.EOFException();
				}
				stream.position += count;
				stream.remaining -= count;
				if (stream.remaining == 0) {
					finishAnswer(line, http);
				}
			}
			lastTouchTime = System.currentTimeMillis();
			synchronized (stream) {
				stream.length = count;
				stream.buffer = null;
				stream.notifyAll();
			}
		}
	}

	private void finishAnswer(BrowserSession line, boolean http) {
		answerComplete = true;
		if (http) {
			line.dropLink();
		}
	}

	/**
	 * A transfer that broke before the answer header came counts as a failed server, so the next
	 * sendRequest moves on to the next one.
	 */
	private void fail() {
		if (owner.current == this && !stream.closed && !stream.readable) {
			AppSettings.lastAttemptFailed = true;
			AppSettings.switchServer = true;
		}
		closeConnection();
	}

	public void closeConnection() {
		if (stream != null) {
			if (stream.timedOut && !stream.readable) {
				AppSettings.lastAttemptFailed = true;
				AppSettings.switchServer = true;
			}
			stream.closed = true;
			AppSettings.notifyObject(stream);
			if (owner.current == this) {
				owner.close();
			}
		} else {
			close();
		}
	}

	/**
	 * Ends the line; AppSettings no longer reuses this connection.
	 */
	public void close() {
		BrowserSession transfer = current;
		dropLink();
		AppSettings.releaseConnection(this);
		if (transfer != null) {
			transfer.stream.closed = true;
			AppSettings.notifyObject(transfer.stream);
		}
	}

	/**
	 * The reader is done with the stream at position: the rest of an answer not read whole is
	 * still on the line, so the line is dropped.
	 */
	public void finishTransfer(int position, int code) {
		stream.closed = true;
		AppSettings.notifyObject(stream);
		if (owner.current == this && !answerComplete) {
			owner.dropLink();
		}
	}

	private void dropLink() {
		AppSettings.closeQuietly(linkIn);
		AppSettings.closeQuietly(linkOut);
		AppSettings.closeQuietly(link);
		linkIn = null;
		linkOut = null;
		link = null;
	}

	// ---- role: page session / view, new BrowserSession(int type, BrowserSession parent) ----
	/** Flags: 1 main page view, 2 popup menu, 4 second page view, 8 dialog, 16 text input (masks 5, 21, 24). */
	public int type;
	public BrowserSession parent;
	public boolean closed;
	public Page currentPage;
	private Page loadingPage;
	/** Records {url, post, referrer, scrollX, scrollY, focus, title, pageId, Page}; the last is the current page. */
	public java.util.Vector history;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int extent;
	private int visibleHeight;
	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;
	public int contentOffset;
	public int slideOffset;
	public int slideFrom;
	public int slideTime;
	/** -1 none, 0 content, 1/2/3 up/thumb/down of the vertical bar, 4/5/6 left/thumb/right. */
	public int dragMode = -1;
	public int dragOffset;
	public int pressState;
	public int hoverIndex = -1;
	public TextEditor renderer;
	public boolean paintedOnce;
	public boolean needsRelayout;
	public ScheduledTask blinkTask;
	public int offsetX;
	public int offsetY;
	public int offsetWidth;
	public int offsetHeight;
	/** Screen y of the focused field. */
	public int focusY;
	public int availableWidth;
	public int contentWidth;
	public boolean keyboardShown;
	/** Menu items: Home, Profile, Back, Exit. */
	private static final int[] MENU_COMMANDS = {13, 37, 12, 14};

	public BrowserSession(int type, BrowserSession parent) {
		this.type = type;
		this.parent = parent;
		this.history = new java.util.Vector();
		layout();
	}

	public boolean hasFlag(int mask) {
		return (type & mask) != 0;
	}

	/**
	 * Opens url from the top session: internal command URLs act here, "openp:" opens in the main
	 * view, everything else loads (menus and dialogs open over the top session).
	 */
	public static void navigateTo(String url, String post, String referrer) {
		BrowserSession top = App.getInputPage();
		if (url == null || url.length() == 0 || top == null || url.startsWith("overlay:")) {
			return;
		}
		if (url.startsWith("openp:")) {
			BrowserSession main = App.findPageWithFlag(1);
			App.instance.closePagesAbove(main);
			main.load(url.substring(6), post, referrer, null);
			return;
		}
		int code = AppSettings.decodeOptionKey(url);
		if (code >= 0 && top.command(code)) {
			return;
		}
		if (openOnPlatform(url)) {
			return;
		}
		top.load(url, post, referrer, null);
	}

	/** Video and rtsp links and .jad/.jar downloads go to the platform (task 6); true when url is one. */
	private static boolean openOnPlatform(String url) {
		if (AppConfig.isVideoUrl(url) || url.startsWith("rtsp://") || url.indexOf(".jad") != -1 || url.indexOf(".jar") != -1) {
			ScheduledTask task = new ScheduledTask(6);
			task.url = url;
			App.timer.schedule(task, 0L);
			return true;
		}
		return false;
	}

	/** A command URL "o:"+char; false when it is not one the client acts on (it goes to the server). */
	private boolean command(int code) {
		BrowserSession view = pageView();
		switch (code) {
		case 81:
		case 117:
		case 53477:
			if (hasFlag(26)) {
				App.instance.closePage(this);
			} else if (view != null) {
				view.back();
			}
			return true;
		case 110:
			if (view != null) {
				view.stopProgress();
			}
			return true;
		case 113:
		case 121:
			if (hasFlag(16)) {
				if (renderer != null) {
					renderer.onKeyEvent(-5, 0, null, false);
				}
			} else if (hasFlag(2) && currentPage != null && currentPage.focusedElement != null) {
				currentPage.activate(currentPage.focusedElement);
			} else if (hasFlag(8)) {
				App.instance.closePage(this);
			}
			return true;
		case 114:
		case 122:
		case 53476:
			if (hasFlag(26)) {
				App.instance.closePage(this);
			}
			return true;
		case 132:
			if (hasFlag(16) && renderer != null) {
				renderer.onKeyEvent(-8, 0, null, false);
			}
			return true;
		default:
			return false;
		}
	}

	/** The page view this session belongs to (itself, or the view under a popup). */
	public BrowserSession pageView() {
		BrowserSession session = this;
		while (session != null && !session.hasFlag(5)) {
			session = session.parent;
		}
		return session != null ? session : App.findActivePage();
	}

	/**
	 * Loads url into this view. Menus ("menu:") and dialogs ("dialog:") open as a session over
	 * this one; a popup hands page URLs to its page view. record restores a history entry.
	 */
	public void load(String url, String post, String referrer, Object[] record) {
		boolean menu = url.startsWith("menu:");
		if (menu || url.startsWith("dialog:")) {
			int kind = menu ? 2 : 8;
			if (!hasFlag(kind)) {
				BrowserSession popup = App.instance.pushPage(url, referrer, kind, this);
				if (post != null) {
					popup.load(url, post, referrer, null);
					popup.layout();
				}
				return;
			}
			showLocal(url, post);
			return;
		}
		if (!hasFlag(5)) {
			BrowserSession view = pageView();
			App.instance.closePagesAbove(view);
			view.load(url, post, referrer, record);
			return;
		}
		stop();
		Page page = new Page(this, url, post, referrer);
		page.layoutWidth = App.displayWidth;
		page.reloading = record != null;
		loadingPage = page;
		App.instance.startRedraw();
		AppSettings.startThread(page);
	}

	/** Form data or a command for the server, from a page of this view. */
	public void send(String url, String pageId, String post) {
		pageView().load(url, post, pageId, null);
	}

	/** A link of a page: a popup hands it to its page view (TaskThread kind 0). */
	public void openLink(String url, String referrer) {
		if (openOnPlatform(url)) {
			return;
		}
		if (!hasFlag(5)) {
			new TaskThread(pageView(), url).start();
			return;
		}
		load(url, null, referrer, null);
	}

	/** A menu item: the menu closes and the command acts as if its soft key was pressed. */
	public void runCommand(int index) {
		App.instance.closePage(this);
		App.instance.commandAction(App.commands[index], App.instance);
	}

	/** Loads the current page again (layout width changed when needsRelayout). */
	public void reload(boolean useCache, boolean keepPosition) {
		if (history.isEmpty()) {
			return;
		}
		Object[] record = (Object[]) history.lastElement();
		needsRelayout = false;
		load((String) record[0], (String) record[1], (String) record[2], record);
	}

	/** Called by the loading thread when the page is read (or failed). */
	public void pageLoaded(Page page) {
		synchronized (App.instance) {
			page.finished = true;
			if (page != loadingPage) {
				return;
			}
			loadingPage = null;
			if (App.loading) {
				// The splash ends with the first page; App.run waits for it on the first start.
				App.loading = false;
				// The first page that arrives completes the first-run setup App.run checks right after this.
				if (!page.failed) {
					AppSettings.setupDone = true;
				}
				App.instance.notifyAll();
			}
			if (page.failed) {
				page.title = page.url;
				page.buildLines(AppSettings.localizedString(37), page.errorText, null, viewWidth);
				page.reloading = false;
			}
			show(page, page.reloading ? 0 : 1);
			if (page.showsAds()) {
				Page.advPageCount--;
			}
		}
	}

	/** Shows page; direction 1 forward (new history record), -1 back, 0 in place of the current record. */
	private void show(Page page, int direction) {
		saveRecord();
		Object[] record;
		if (direction > 0 || history.isEmpty()) {
			record = new Object[9];
			history.addElement(record);
		} else {
			record = (Object[]) history.lastElement();
		}
		record[0] = page.url;
		record[1] = page.post;
		record[2] = page.referrer;
		record[6] = page.title;
		record[7] = page.pageId;
		record[8] = page;
		currentPage = page;
		page.session = this;
		page.lastUsed = System.currentTimeMillis();
		layout();
		page.relayout();
		if (direction != 0 && AppSettings.animations && hasFlag(5)) {
			slideFrom = direction * viewWidth;
			contentOffset += slideFrom - slideOffset;
			slideOffset = slideFrom;
			slideTime = (int) System.currentTimeMillis();
		}
		App.requestRepaint();
	}

	private void saveRecord() {
		if (currentPage != null && !history.isEmpty()) {
			Object[] record = (Object[]) history.lastElement();
			if (record[8] == currentPage) {
				record[3] = new Integer(currentPage.scrollX);
				record[4] = new Integer(currentPage.scrollY);
				record[5] = new Integer(currentPage.stateIndex);
			}
		}
	}

	/** Back in history: the cached page, or the record's URL loaded again. */
	public boolean back() {
		if (history.size() < 2) {
			return false;
		}
		stop();
		saveRecord();
		history.removeElementAt(history.size() - 1);
		Object[] record = (Object[]) history.lastElement();
		Page page = (Page) record[8];
		if (page == null) {
			load((String) record[0], (String) record[1], (String) record[2], record);
			return true;
		}
		show(page, -1);
		if (record[3] != null) {
			page.scrollTo(((Integer) record[3]).intValue(), ((Integer) record[4]).intValue());
			page.focus(page.elementAt(((Integer) record[5]).intValue()));
		}
		return true;
	}

	/** Stops the load of this view, if one runs. */
	public void stop() {
		Page page = loadingPage;
		if (page != null && !page.finished) {
			page.stop();
		}
		loadingPage = null;
	}

	/** The Stop command, and the soft bar once nothing loads: ends the load and sets the soft keys. */
	public void stopProgress() {
		BrowserSession view = pageView();
		if (view != null) {
			view.stop();
		}
		App.instance.cancelRedraw();
		if (hasFlag(16)) {
			App.setSoftkeyCommands(9, 23, 26);
		} else if (hasFlag(2)) {
			App.setSoftkeyCommands(9, 23, 10);
		} else if (hasFlag(8)) {
			App.setSoftkeyCommands(currentPage != null ? currentPage.leftCommand : 9, 23,
					currentPage != null ? currentPage.rightCommand : 10);
		} else {
			App.setSoftkeyCommands(0, 23, history.size() > 1 ? 12 : 23);
		}
	}

	public Page getLoadingPage() {
		return loadingPage;
	}

	/** Low memory: older history records lose their cached pages (pinned ones are kept below level 2). */
	public void trim(int level) {
		int keep = level <= 0 ? 8 : Math.max(1, 8 >> level);
		for (int n = history.size() - 1 - keep; n >= 0; n--) {
			Object[] record = (Object[]) history.elementAt(n);
			Page page = (Page) record[8];
			if (page != null && page != currentPage && (!page.pinned || level >= 2)) {
				record[8] = null;
			}
		}
		while (history.size() > 30) {
			history.removeElementAt(0);
		}
	}

	/** Width of the vertical scrollbar column; pages are laid out for the display width without it. */
	public static int scrollbarWidth() {
		return AppSettings.scrollbarWidth;
	}

	/** Places the view: page views fill the area between the bars, menus sit above the right soft key, dialogs in the middle. */
	public void layout() {
		int top = App.drawOverlay ? App.topBarHeight : 0;
		int bottom = App.displayHeight - (AppSettings.nativeCommands ? 0 : App.barHeight);
		if (hasFlag(16)) {
			visibleHeight = bottom - top;
			if (renderer != null) {
				renderer.relayout();
			}
			return;
		}
		Page page = currentPage;
		int bar = scrollbarWidth();
		frameX = 0;
		frameY = top;
		frameWidth = App.displayWidth;
		frameHeight = bottom - top;
		viewX = 0;
		viewY = top;
		viewWidth = frameWidth - bar;
		if (hasFlag(10)) {
			int width = page != null ? page.pageWidth : 0;
			int height = page != null ? page.contentHeight() : 0;
			frameHeight = Math.min(bottom - top - 8, height + 4);
			frameWidth = Math.min(App.displayWidth - 8, width + 4 + (height + 4 > frameHeight ? bar : 0));
			frameX = hasFlag(2) ? App.displayWidth - frameWidth - 2 : App.displayWidth - frameWidth >> 1;
			frameY = hasFlag(2) ? bottom - frameHeight - 2 : top + (bottom - top - frameHeight >> 1);
			viewX = frameX + 2;
			viewY = frameY + 2;
			viewWidth = frameWidth - 4 - (height + 4 > frameHeight ? bar : 0);
		}
		visibleHeight = frameHeight - (hasFlag(10) ? 4 : 0)
				- (page != null && page.pageWidth > viewWidth ? bar : 0);
		availableWidth = viewWidth;
		extent = Math.max(frameWidth, frameHeight) - 1;
		if (page != null) {
			page.relayout();
		}
	}

	public int getVisibleHeight() {
		return visibleHeight;
	}

	public boolean containsPoint(int x, int y) {
		if (hasFlag(16)) {
			return renderer != null && renderer.containsPoint(x, y);
		}
		return x >= frameX && x < frameX + frameWidth && y >= frameY && y < frameY + frameHeight;
	}

	/** Popups, dialogs and the editor draw their own frame, so App draws no shadow above the soft bar. */
	public boolean hasOwnShadow() {
		return hasFlag(26);
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		if (hasFlag(16)) {
			if (renderer != null) {
				renderer.paint(g);
			}
			return;
		}
		if (hasFlag(8)) {
			AppSettings.fillTranslucentRect(g, 0, 0, App.displayWidth, App.displayHeight, 0x80000000, true);
		}
		if (hasFlag(10)) {
			AppSettings.drawFrame(g, frameX, frameY, frameWidth - 1, frameHeight - 1);
		}
		Page page = currentPage;
		if (page == null) {
			DrawUtils.fillColorRect(g, viewX, viewY, frameWidth, frameHeight, 16777215);
			return;
		}
		if (contentOffset != 0) {
			DrawUtils.fillColorRect(g, viewX, viewY, viewWidth, visibleHeight, 16777215);
		}
		page.paint(g, viewX + contentOffset, viewY, viewWidth, visibleHeight);
		int bar = scrollbarWidth();
		if (hasFlag(5) || page.contentHeight() > visibleHeight) {
			DrawUtils.fillColorRect(g, viewX + viewWidth, viewY, bar, visibleHeight, 14737632);
			DrawUtils.fillColorRect(g, viewX + viewWidth + 1, viewY + getScrollbarPos(false), bar - 2, getScrollbarSize(false), 8421504);
		}
		if (page.pageWidth > viewWidth) {
			DrawUtils.fillColorRect(g, viewX, viewY + visibleHeight, viewWidth, bar, 14737632);
			DrawUtils.fillColorRect(g, viewX + getHScrollPos(), viewY + visibleHeight + 1, getHScrollSize(), bar - 2, 8421504);
		}
	}

	public int getScrollbarSize(boolean input) {
		int total = currentPage != null ? currentPage.contentHeight() : 0;
		if (total <= visibleHeight) {
			return visibleHeight;
		}
		return Math.max(Math.min(visibleHeight, 10), visibleHeight * visibleHeight / total);
	}

	public int getScrollbarPos(boolean input) {
		int total = currentPage != null ? currentPage.contentHeight() : 0;
		if (total <= visibleHeight) {
			return 0;
		}
		return currentPage.scrollY * (visibleHeight - getScrollbarSize(input)) / (total - visibleHeight);
	}

	public int getHScrollSize() {
		int total = currentPage != null ? currentPage.pageWidth : 0;
		if (total <= viewWidth) {
			return viewWidth;
		}
		return Math.max(Math.min(viewWidth, 10), viewWidth * viewWidth / total);
	}

	public int getHScrollPos() {
		int total = currentPage != null ? currentPage.pageWidth : 0;
		if (total <= viewWidth) {
			return 0;
		}
		return currentPage.scrollX * (viewWidth - getHScrollSize()) / (total - viewWidth);
	}

	/** Keys after App's translation: 1/6 up/down move the focus, 2/5 scroll sideways, -5 selects. */
	public void handleKey(int key, int repeat) {
		if (hasFlag(16)) {
			if (renderer != null) {
				renderer.onKeyEvent(key, repeat, null, false);
			}
			return;
		}
		Page page = currentPage;
		if (page == null) {
			return;
		}
		switch (key) {
		case 1:
		case 50:
			page.moveFocus(-1);
			break;
		case 6:
		case 56:
			page.moveFocus(1);
			break;
		case 2:
		case 52:
			page.scrollBy(-page.getHPage(), 0, true, true);
			break;
		case 5:
		case 54:
			page.scrollBy(page.getHPage(), 0, true, true);
			break;
		case -9:
			page.scrollBy(0, -page.getVPage(), false, true);
			break;
		case -10:
			page.scrollBy(0, page.getVPage(), false, true);
			break;
		case -5:
		case 53:
			page.activate(page.focusedElement);
			break;
		case -8:
			navigateTo(AppSettings.encodeOptionKey(81), null, null);
			break;
		default:
			break;
		}
	}

	/** Text from the native box for an input session. */
	public void setInput(String text, int caret) {
		if (renderer != null) {
			renderer.setTextAndReset(text);
			renderer.setCaretPos(caret);
		}
	}

	/** A session opened over this one was closed: this one is on top again. */
	public void onChildClosed() {
		if (currentPage != null) {
			currentPage.editing = false;
			currentPage.invalidate();
		}
		App.requestRepaint();
	}

	public void setKeyboardShown(boolean shown) {
		keyboardShown = shown;
		App.requestRepaint();
	}

	public void repaintScreen() {
		App.requestRepaint();
	}

	/** Menus and dialogs made here: menu items are commands; dialog 70 shows the posted text, others their string. */
	private void showLocal(String url, String post) {
		int code = url.charAt(url.length() - 1);
		Page page = new Page(this, url, post, null);
		page.dispatcher = pageView();
		int width = App.displayWidth * 3 / 4;
		if (hasFlag(2)) {
			width = 0;
			for (int n = 0; n < MENU_COMMANDS.length; n++) {
				width = Math.max(width, AppSettings.stringWidth(0, App.commands[MENU_COMMANDS[n]].getLabel()) + 12);
			}
			page.buildLines(null, null, MENU_COMMANDS, Math.min(width, App.displayWidth - 16));
			page.focus(page.elementAt(0));
		} else {
			String text = code == 70 ? null : AppSettings.localizedString(code);
			page.pageType = 70;
			page.leftCommand = 9;
			if (code == 70 && post != null) {
				int end = post.indexOf('&');
				text = unescape(end < 0 ? post : post.substring(0, end));
				if (AppSettings.queryParameter(end < 0 ? "" : post.substring(end + 1), "c") != null) {
					page.leftCommand = 41;
					page.rightCommand = 10;
				}
			}
			page.buildLines(null, text, null, App.displayWidth - 16 - scrollbarWidth());
		}
		show(page, 0);
	}

	private static String unescape(String text) {
		StringBuffer buffer = new StringBuffer();
		for (int n = 0; n < text.length(); n++) {
			char ch = text.charAt(n);
			if (ch == '%' && n + 2 < text.length()) {
				buffer.append((char) Integer.parseInt(text.substring(n + 1, n + 3), 16));
				n += 2;
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	// ---- role: page-60 text job, new BrowserSession(App, String) ----
	private String jobText;

	/** Runs the text typed on internal page 60 (a file path) off the UI thread. */
	public BrowserSession(App app, String text) {
		jobText = text;
	}

	/**
	 * Page 60's job: a path that names a stored file is reported to the page (TaskThread kind -1),
	 * an empty one reports no file (kind 1).
	 */
	public void run() {
		Page page = App.getCurrentPageContent();
		if (jobText == null || page == null) {
			return;
		}
		page.pending = true;
		if (jobText.length() > 0) {
			new TaskThread(page, jobText).run();
		} else {
			new TaskThread(page).run();
		}
	}

	// ---- role: form element of a page ----
	/** The page the element is on. */
	public Page elementPage;
	/** 0 link, 1 text, 2 password, 3 text area, 4 submit button, 5 hidden, 6 command (menu item). */
	public int kind;
	public int elementX;
	public int elementY;
	public int elementWidth;
	public int elementHeight;
	/** Form index, -1 none (-2 marks an ad link, placed above the page). */
	public int form = -1;
	public int command;
	public String name;
	public String value;
	public String label;
	/** Link target URL. */
	public String target;

	public BrowserSession(Page page, int kind) {
		this.elementPage = page;
		this.kind = kind;
	}

	/** Before the inline editor opens over the element: it gets the focus and the page is in edit state. */
	public void prepareInput() {
		elementPage.focus(this);
		elementPage.editing = true;
	}
}
