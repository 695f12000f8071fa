/**
 * A number that holds for the whole rich text (TextEditor.getMarkerValue reports the first one).
 */
public final class ValueSpan {
    public static final Class TYPE = ValueSpan.class;

    private final int value;

    public ValueSpan(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }
}
