/**
 * Misc useful static functions.
 */
public final class ArrayUtil {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ArrayUtil() {
    }

    /**
     * Returns the smallest (1 << bit) - 12 that holds size, trying bit 4 upward; for example, 10
     * becomes 20.
     */
    private static int roundUp(int size) {
        for (int bit = 4; bit < 32; bit++) {
            if (size <= (1 << bit) - 12) {
                return (1 << bit) - 12;
            }
        }
        return size;
    }

    /**
     * Works on the size doubled to bytes and halves the result, so 5 chars become 10, then 20,
     * then 10.
     */
    public static int charCapacity(int size) {
        return roundUp(size << 1) / 2;
    }

    public static int intCapacity(int size) {
        return roundUp(size << 2) / 4;
    }

    public static Object[] emptyArray() {
        return EMPTY;
    }

    private static final Object[] EMPTY = new Object[0];
}
