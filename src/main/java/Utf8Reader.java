import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Utf8Reader reads characters from a UTF-8 stream.
 */
public final class Utf8Reader extends Reader {

    private InputStream in;
    /** The low surrogate of a four-byte character that did not fit into the last read, or 0. */
    private char pendingLow;

    /**
     * Constructor.
     */
    public Utf8Reader(InputStream in) {
        this.in = in;
    }

    /**
     * Closes this input stream.
     */
    public final void close() throws IOException {
        in.close();
    }

    /**
     * Reads characters into an array.
     *
     * @param buf the buffer to which the characters are copied
     * @param off the offset of the first character
     * @param len the maximum number of characters copied into buf
     * @return The total number of characters read into the buffer,
     * or -1 if there is no more data because the end of the stream has been reached.
     */
    public final int read(char[] buf, int off, int len) throws IOException
    {
        for (int i = 0; i < len; i++) {
            if (pendingLow != 0) {
                buf[off++] = pendingLow;
                pendingLow = 0;
                continue;
            }
            int b1;
            if ((b1 = in.read()) < 0) {
                return (i == 0) ? -1 : i;
            }

            b1 &= 0xFF;

            if (b1 < 0x80) {
                buf[off] = (char) b1;
            } else if (b1 >= 0xF0) {
                /*
                 * four byte encoding, written as a surrogate pair
                 *  0001 0000 - 0010 FFFF: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                 */
                int c = ((b1 & 0x7) << 18) + ((next() & 0x3F) << 12) + ((next() & 0x3F) << 6) + (next() & 0x3F) - 0x10000;
                buf[off] = (char) (0xD800 + (c >> 10));
                pendingLow = (char) (0xDC00 + (c & 0x3FF));
            } else if (b1 >= 0xE0) {
                /*
                 * three byte encoding
                 *  0000 0800 - 0000 FFFF: 1110xxxx 10xxxxxx 10xxxxxx
                 */
                buf[off] = (char) (((b1 & 0xF) << 12) +
                    ((next() & 0x3F) << 6) +
                    (next() & 0x3F));
            } else {
                /*
                 * two byte encoding
                 *  0000 0080 - 0000 07FF: 110xxxxx 10xxxxxx
                 */
                buf[off] = (char) (((b1 & 0x1F) << 6) +
                    (next() & 0x3F));
            }

            off++;
        }

        return len;
    }

    /** The next byte of a multi-byte character; a stream that ends inside one is an error. */
    private int next() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }
}
