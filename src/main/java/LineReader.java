import java.io.IOException;
import java.io.Reader;

/**
 * The LineReader reads lines of text from a wrapped reader.
 *
 * It offers the <code>readLine()</code> method to read a line of text.
 *
 */

public final class LineReader extends Reader
{
    private char[] buffer;  // the character buffer
    private int limit;      // index of one past the last valid character in the buffer
    private int  pos;       // index of the next character to read from the buffer
    private int mark = -1;  // index of the mark position in the buffer, negative if unset
    private Reader reader;  // the stream providing the characters

    private int skipCount = 0;
    private boolean skipLf = false;

    /**
     * Creates a new LineReader that reads from the given reader, using a default
     * input buffer size of 8192 characters.
     *
     * @param reader the wrapped input stream
     */
    public LineReader(Reader reader)
    {
        this(reader, 8192);
    }

    /**
     * Creates a LineReader that reads from the given reader.
     * The buffer always holds 8192 characters; the size argument is ignored.
     * @param reader the wrapped input stream
     * @param size input buffer size
     */
    private LineReader(Reader reader, int size)
    {
        super(reader);
        this.reader = reader;
        buffer = new char[8192];
        limit = 0;
        pos = 0;
    }

    /**
     * Fills the input buffer from the wrapped stream, setting number
     * of valid characters and the buffer index pointer accordingly. The mark
     * position, if set, and the characters between the mark position and the
     * new limit are copied to the start of the buffer.
     *
     * @exception IOException if reading from the underlying stream fails.
     */
    private void fill() throws IOException
    {
        // check if mark needs to be adjusted and buffer to be copied and resized
        int start = 0;          // buffer index from where to read the data
        char[] tmp;             // the buffer, if it needs resizing

        if (mark >= 0)
        {
            int ahead = pos - mark; // the number of chars from mark to read position
            if (ahead >= 0)
            {
                mark = -2;          // invalidate the mark
                skipCount = 0;
            }
            else
            {
                if (0 <= buffer.length)
                {
// copy buffer, starting at mark, to the start of the buffer
                    System.arraycopy(buffer, mark, buffer, 0, ahead);
                    mark = 0;
                    start = ahead;
                }
                else
                {
                    tmp = new char[0];
                    System.arraycopy(buffer, mark, tmp, 0, ahead);
                    buffer = tmp;
                    mark = 0;
                    start = ahead;
                }
                limit = start;
                pos = start;
            }
        }
// now fill buffer from wrapped reader
// reader might block, therefore repeat until we read some chars
        int read;
        while ((read = reader.read(buffer, start, buffer.length - start)) == 0)
        {
        }
        if (read > 0)
        {
            limit = start + read;
            pos = start;
        }
    }

    /**
     * Not supported; always returns 0.
     * @param buf the buffer to which the characters would be copied.
     * @param off the offset of the first character.
     * @param len the maximum number of characters.
     * @return always 0.
     */
    public final int read(char[] buf, int off, int len)
    {
        return 0;
    }

    /**
     * Reads a line of text. A line is considered to be terminated by any
     * one of a line feed ('\n'), a carriage return ('\r'), or a carriage
     * return followed immediately by a linefeed.
     *
     * @param nested not used
     *
     * @return A String containing the contents of the line,
     *         not including any line-termination characters,
     *         or null if the end of the stream has been reached
     * @exception IOException on I/O error
     */
    public final String readLine(boolean nested) throws IOException
    {
        synchronized (lock)
        {
            if (reader == null)
            {
                throw new IOException("Stream closed");
            }

            StringBuffer sb = null;
            boolean eol = false;
            boolean lf = skipLf;
            int from;
            int to;

            while (true)
            {
                if (pos >= limit)
                {
                    fill();
                }
                if (pos >= limit)
                {
                    if (sb != null)
                    {
                        from = sb.length();
                        if (from > 0)
                        {
                            return sb.toString();
                        }
                    }
                    return null;
                }
                char c = 0;
                if (lf && buffer[pos] == '\n')
                {
                    pos++;
                }
                skipLf = lf = false;
                from = pos;

                for (to = from; to < limit; to++)
                {
                    c = buffer[to];
                    if (c == '\n' || c == '\r')
                    {
                        eol = true;
                        break;
                    }
                }
                int start = pos;
                pos = to;
                if (eol)
                {
                    String s;
                    if (sb == null)
                    {
                        s = new String(buffer, start, to - start);
                    }
                    else
                    {
                        sb.append(buffer, start, to - start);
                        s = sb.toString();
                    }

                    pos++;
                    if (c == '\r')
                    {
                        skipLf = lf = true;
                    }
                    return s;
                }
                else
                {
                    if (sb == null)
                    {
                        sb = new StringBuffer(80);
                    }
                    sb.append(buffer, start, to - start);
                }
            }
        }
    }

    /**
     * Closes the stream. Subsequent reads cause IOExceptions.
     * Closing a reader releases the resources allocated to the wrapped stream,
     * and therefore it is not possible to reopen a LineReader.
     *
     * @exception IOException if I/O error occurs.
     */
    public final void close() throws IOException
    {
        synchronized (lock)
        {
            if (reader == null)
            {
                return;
            }
// close the wrapped stream
            reader.close();

            reader = null;
            buffer = null;
        }
    }
}
