/**
 * Underlined run of rich text.
 */
public final class UnderlineSpan {
    public static final Class TYPE = UnderlineSpan.class;
}
