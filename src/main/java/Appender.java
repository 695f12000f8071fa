/**
 * Appends text to a string buffer.
 *
 */
public interface Appender {
    /**
     * Appends a string to the given buffer.
     *
     * @param sb The string buffer where the text is appended to.
     * @param s The string to append.
     */
    void appendTo(StringBuffer sb, String s) throws AppException, ApiException;
}
