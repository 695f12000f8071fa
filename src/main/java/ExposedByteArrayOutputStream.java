/*
 * Exposes a ByteArrayOutputStream's live internal array and lets callers set its count directly,
 * without copying.
 */
import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

	public ExposedByteArrayOutputStream() {
	}

	public ExposedByteArrayOutputStream(int capacity) {
		super(capacity);
	}

	public final byte[] getBuffer() {
		return buf;
	}
	
	public final void setCount(int count) {
		super.count = count;
	}
}
