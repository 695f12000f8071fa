/**
 * Struck-through run of rich text (drawn with the underlined font, MIDP has no strike-through font).
 */
public final class ItalicSpan {
    public static final Class TYPE = ItalicSpan.class;
}
