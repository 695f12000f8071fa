import javax.microedition.lcdui.Font;

/**
 * The editor's fonts by style bits (1 bold, 2 italic, 4 underlined) and the formatting commands of the toolbar:
 * a command applies to the selection, or with no selection to the text typed next at the caret.
 */
public final class FontSet {
    public static final Font[] fonts = new Font[8];
    private static final int[] FOREGROUNDS = {-16777216, 0xFFCC0000, 0xFF008800, 0xFF0000CC};
    private static final int[] BACKGROUNDS = {-1, 0xFFFFFF66, 0xFF99FF99, 0xFF99CCFF};

    private final TextEditor host;

    static {
        Font base = Font.getDefaultFont();
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(base.getFace(), i, base.getSize());
        }
    }

    public FontSet(TextEditor host) {
        this.host = host;
    }

    public static int getLineHeight() {
        int height = 0;
        for (int i = 0; i < fonts.length; i++) {
            height = AppSettings.max(height, fonts[i].getHeight());
        }
        return height;
    }

    /** A toolbar cell: B bold, I italic, U underline, S strike, C next text colour, K next background, X plain. */
    public final void handleKey(int ch) {
        SpanList content = this.host.getRichContent();
        int start = AppSettings.min(this.host.getSelectionStart(), this.host.getSelectionEnd());
        int end = AppSettings.max(this.host.getSelectionStart(), this.host.getSelectionEnd());
        switch (ch) {
            case 'B':
                toggle(content, new StyleSpan(1), start, end);
                break;
            case 'I':
                toggle(content, new StyleSpan(2), start, end);
                break;
            case 'U':
                toggle(content, new UnderlineSpan(), start, end);
                break;
            case 'S':
                toggle(content, new StrikethroughSpan(), start, end);
                break;
            case 'C':
                int color = FOREGROUNDS[(indexOf(FOREGROUNDS, this.host.getCharForeground()) + 1) % FOREGROUNDS.length];
                clear(content, ColorSpan.TYPE, -1, start, end);
                if (color != FOREGROUNDS[0]) {
                    add(content, new ColorSpan(color), start, end);
                }
                break;
            case 'K':
                int background = BACKGROUNDS[(indexOf(BACKGROUNDS, this.host.getCharBackground()) + 1) % BACKGROUNDS.length];
                clear(content, BackgroundSpan.TYPE, -1, start, end);
                if (background != BACKGROUNDS[0]) {
                    add(content, new BackgroundSpan(background), start, end);
                }
                break;
            case 'X':
                clear(content, null, -1, start, end);
                break;
            default:
                return;
        }
        this.host.updateLayout();
    }

    /** Ends the editing: styles waiting at the caret for typed text are dropped, the hint is cleared. */
    public final void release() {
        SpanList content = this.host.getRichContent();
        Object[] all = content.getSpans(0, content.length(), null);
        for (int i = 0; i < all.length; i++) {
            if (content.getSpanStart(all[i]) == content.getSpanEnd(all[i])) {
                content.removeSpan(all[i]);
            }
        }
        this.host.setInsertText("");
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    private static int styleOf(Object span) {
        return span instanceof StyleSpan ? ((StyleSpan) span).getStyle() : -1;
    }

    private static Object typeOf(Object span) {
        return span instanceof StyleSpan ? StyleSpan.TYPE : span instanceof UnderlineSpan ? UnderlineSpan.TYPE : StrikethroughSpan.TYPE;
    }

    // The span of the type (and style, -1 = any) that covers the char at pos, or null.
    private static Object coveringSpan(SpanList content, Object type, int style, int pos) {
        Object[] found = content.getSpans(pos, pos, type);
        for (int i = 0; i < found.length; i++) {
            if ((style == -1 || styleOf(found[i]) == style) && content.coversStart(found[i], pos)) {
                return found[i];
            }
        }
        return null;
    }

    // On if some char of [start, end) lacks the style, off if all have it; with no selection, for the text typed next.
    private static void toggle(SpanList content, Object span, int start, int end) {
        Object type = typeOf(span);
        int style = styleOf(span);
        if (start == end) {
            Object[] found = content.getSpans(start, start, type);
            for (int i = 0; i < found.length; i++) {
                if (styleOf(found[i]) == style && content.getSpanStart(found[i]) == content.getSpanEnd(found[i])) {
                    content.removeSpan(found[i]);
                    return;
                }
            }
            Object inside = start > 0 ? coveringSpan(content, type, style, start - 1) : null;
            if (inside != null) {
                // Split at the caret; the left part no longer takes the text typed at its end.
                int insideEnd = content.getSpanEnd(inside);
                int flags = content.getSpanFlags(inside);
                content.setSpan(inside, content.getSpanStart(inside), start, 0);
                if (insideEnd > start) {
                    content.setSpan(copyOf(inside), start, insideEnd, flags & ~SpanList.INCLUSIVE_START);
                }
            } else {
                add(content, span, start, start);
            }
            return;
        }
        boolean all = true;
        for (int pos = start; pos < end && all; pos++) {
            all = coveringSpan(content, type, style, pos) != null;
        }
        clear(content, type, style, start, end);
        if (!all) {
            add(content, span, start, end);
        }
    }

    private static void add(SpanList content, Object span, int start, int end) {
        content.setSpan(span, start, end, start == end ? SpanList.INCLUSIVE_START | SpanList.INCLUSIVE_END : SpanList.INCLUSIVE_END);
    }

    // Takes [start, end) out of the spans of the type (null = every type) and style.
    private static void clear(SpanList content, Object type, int style, int start, int end) {
        Object[] found = content.getSpans(start, AppSettings.max(start, end - 1), type);
        for (int i = 0; i < found.length; i++) {
            Object span = found[i];
            int spanStart = content.getSpanStart(span);
            int spanEnd = content.getSpanEnd(span);
            if (style != -1 && styleOf(span) != style || span instanceof ValueSpan) {
                continue;
            }
            int flags = content.getSpanFlags(span);
            content.removeSpan(span);
            if (spanStart < start) {
                content.setSpan(copyOf(span), spanStart, start, 0);
            }
            if (spanEnd > end) {
                content.setSpan(copyOf(span), end, spanEnd, flags);
            }
        }
    }

    private static Object copyOf(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        }
        if (span instanceof ColorSpan) {
            return new ColorSpan(((ColorSpan) span).getColor());
        }
        if (span instanceof BackgroundSpan) {
            return new BackgroundSpan(((BackgroundSpan) span).getColor());
        }
        return span instanceof UnderlineSpan ? new UnderlineSpan() : new StrikethroughSpan();
    }
}
