/**
 * Font style over a run of rich text: style 1 is bold, 2 is italic (TextEditor draws 1 with the bold font,
 * TextBuffer reports 2 for the italic font).
 */
public final class StyleSpan {
    public static final Class TYPE = StyleSpan.class;

    private final int style;

    public StyleSpan(int style) {
        this.style = style;
    }

    public final int getStyle() {
        return this.style;
    }
}
