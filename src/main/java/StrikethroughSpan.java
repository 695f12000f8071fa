/**
 * Struck-through run of rich text (drawn with the underlined font, MIDP has no strike-through font).
 */
public final class StrikethroughSpan {
    public static final Class TYPE = StrikethroughSpan.class;
}
