/**
 * The characters of a string, as a CharCopySource.
 */
public final class StringCharSource implements CharSource, CharCopySource {

    /**
     * The text is copied into a StringBuffer, and every method delegates to it.
     */
    public StringCharSource(String string) {
        buffer = new StringBuffer(string);
    }

    public final int length() {
        return buffer.length();
    }

    public final char charAt(int index) {
        return buffer.charAt(index);
    }

    /**
     * srcEnd is exclusive, so srcEnd - srcBegin chars are written starting at dst[dstBegin].
     */
    public final void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        buffer.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public final String toString() {
        return buffer.toString();
    }

    private StringBuffer buffer;
}
