/**
 * Interface for efficient copying of the content of an instance into char[].
 */
public interface CharCopySource extends CharSource {
    /**
     * Copies chars srcBegin to srcEnd, exclusive, into dst starting at dstBegin.
     */
    void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin);
}
