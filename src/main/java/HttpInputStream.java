/*
 * A blocking InputStream over a BrowserSession. read hands its buffer, offset and length to
 * another thread through public fields and then waits. The read loop wakes once a second until
 * buffer is null and returns length. It throws when the stream is closed or the session's read
 * timeout expires, and the timeout also closes the connection. close, abort and cancel end the
 * session's transfer, and getFlags, isComplete and getErrorMessage report its outcome.
 */
import java.io.IOException;
import java.io.InputStream;

public final class HttpInputStream extends InputStream {
    public BrowserSession connection;
    public int status;
    public boolean closed;
    private byte[] singleByte = new byte[1];
    public byte[] buffer;
    public int offset;
    public int length;
    public int remaining;
    public int position;
    public boolean readable;
    public boolean timedOut;

    public final int getFlags() {
        // Bit 16 is added only while AppSettings.transferCancelled is set.
        return AppSettings.transferCancelled ? this.status | 16 : this.status;
    }

    public final int read() throws IOException {
        this.read(this.singleByte, 0, 1);
        // Masking returns the byte in the 0 to 255 range, so byte -1 gives 255.
        return this.singleByte[0] & 255;
    }

    public final int read(byte[] buffer, int offset, int n) throws IOException {
        this.offset = offset;
        this.length = n;
        this.buffer = buffer;

        AppSettings.notifyObject(this);
        // Polls once a second. Closing while a request is pending throws. Once readTimeout ms have
        // passed since lastTouchTime, the stream times out and the connection is closed.
        while (true) {
            if (this.closed && this.buffer != null) {
                throw new IOException();
            }

            if (this.buffer == null) {
                break;
            }

            final BrowserSession connection = this.connection;

            int timeout;
            if ((timeout = connection.readTimeout) + connection.lastTouchTime - System.currentTimeMillis() < 0L) {
                final int delta = timeout - 10000;
                // 2 when the timeout is exactly 10000, otherwise 0
                this.status = ((delta | -delta) >>> 31 ^ 1) << 1;
                this.timedOut = true;

                connection.closeConnection();
                throw new IOException();
            } else {
                AppSettings.waitOn(this, 1000);
            }
        }
        return this.length;
    }

    public final void close() {
        // Reports the current position with code 6 to the session.
        this.connection.finishTransfer(this.position, 6);
    }

    public final void abort(final boolean b) {
        // closed makes a read that is still waiting throw. With b true, the transfer is also
        // ended.
        this.closed = true;
        if (b) {
            this.close();
        }
    }

    public final void cancel() {
        this.close();
        // With transferCancelled now set, getFlags returns 32|16, which is 48.
        this.status = 32;
        AppSettings.setTransferCancelled(true);
    }

    public final void releaseConnection() {
        final BrowserSession connection;
        // digestState is published first and stays only when the answer is complete. Otherwise the
        // connection closes and both globals are cleared.
        AppSettings.dispatchMessage = (connection = this.connection).digestState;

        if (!connection.answerComplete) {
            connection.closeConnection();
            AppSettings.animationEvent = null;
            AppSettings.dispatchMessage = null;
        }
    }

    public final boolean isComplete() {
        return this.connection.answerComplete;
    }

    public final String getErrorMessage() {
        // A timeout takes precedence over the session's own errorText.
        if (this.timedOut) {
            return "Timeout";
        }

        return this.connection.errorText;
    }
}
