import java.util.Vector;

/**
 * Rich text: the plain text plus style spans over it. Each span covers the chars [start, end); its flags say
 * whether text typed at its start (INCLUSIVE_START) or at its end (INCLUSIVE_END) joins it. Inserts and removals
 * move the spans with the text.
 */
public final class SpanList {
    public static final int INCLUSIVE_START = 1;
    public static final int INCLUSIVE_END = 2;

    private final StringBuffer text;
    private final Vector spans = new Vector();
    // int[]{start, end, flags} for the span at the same index
    private final Vector ranges = new Vector();

    public SpanList() {
        this("");
    }

    public SpanList(String text) {
        this.text = new StringBuffer(text);
    }

    public final int length() {
        return this.text.length();
    }

    /** Adds the span over [start, end), or moves it there when it is already in the list. */
    public final void setSpan(Object span, int start, int end, int flags) {
        removeSpan(span);
        this.spans.addElement(span);
        this.ranges.addElement(new int[]{start, end, flags});
    }

    public final void removeSpan(Object span) {
        int index = this.spans.indexOf(span);
        if (index != -1) {
            this.spans.removeElementAt(index);
            this.ranges.removeElementAt(index);
        }
    }

    private int[] rangeOf(Object span) {
        int index = this.spans.indexOf(span);
        return index != -1 ? (int[]) this.ranges.elementAt(index) : null;
    }

    public final int getSpanStart(Object span) {
        int[] range = rangeOf(span);
        return range != null ? range[0] : -1;
    }

    public final int getSpanEnd(Object span) {
        int[] range = rangeOf(span);
        return range != null ? range[1] : -1;
    }

    public final int getSpanFlags(Object span) {
        int[] range = rangeOf(span);
        return range != null ? range[2] : 0;
    }

    /**
     * Spans of the given type (a span class) that cover a char of [start, end], in the order they were set.
     * A span of no chars is found by a query at its position.
     */
    public final Object[] getSpans(int start, int end, Object type) {
        Vector found = new Vector();
        for (int i = 0; i < this.spans.size(); i++) {
            Object span = this.spans.elementAt(i);
            int[] range = (int[]) this.ranges.elementAt(i);
            boolean hit = range[0] < range[1] ? range[0] <= end && range[1] > start : range[0] >= start && range[0] <= end;
            if (hit && (type == null || ((Class) type).isInstance(span))) {
                found.addElement(span);
            }
        }
        Object[] result = new Object[found.size()];
        found.copyInto(result);
        return result;
    }

    /** Whether the span covers the char at pos, which getSpans leaves open at the span's own start. */
    public final boolean coversStart(Object span, int pos) {
        int[] range = rangeOf(span);
        return range != null && pos >= range[0] && pos < range[1];
    }

    public final void insert(int offset, CharSource chars) {
        int count = chars.length();
        StringBuffer inserted = new StringBuffer(count);
        for (int i = 0; i < count; i++) {
            inserted.append(chars.charAt(i));
        }
        this.text.insert(offset, inserted.toString());
        for (int i = 0; i < this.ranges.size(); i++) {
            int[] range = (int[]) this.ranges.elementAt(i);
            boolean grows = range[1] > offset || range[1] == offset && (range[2] & INCLUSIVE_END) != 0;
            if (range[0] > offset || range[0] == offset && (range[2] & INCLUSIVE_START) == 0 && range[0] != range[1]) {
                range[0] += count;
            }
            if (grows || range[1] < range[0]) {
                range[1] += count;
            }
        }
    }

    /** Deletes the chars [start, end); spans shrink with them and spans left empty are dropped. */
    public final void remove(int start, int end) {
        if (end <= start) {
            return;
        }
        this.text.delete(start, end);
        int count = end - start;
        for (int i = this.ranges.size() - 1; i >= 0; i--) {
            int[] range = (int[]) this.ranges.elementAt(i);
            boolean empty = range[0] == range[1];
            range[0] = range[0] >= end ? range[0] - count : Math.min(range[0], start);
            range[1] = range[1] >= end ? range[1] - count : Math.min(range[1], start);
            if (range[0] == range[1] && !empty) {
                this.spans.removeElementAt(i);
                this.ranges.removeElementAt(i);
            }
        }
    }

    public final SpanList copy() {
        SpanList copy = new SpanList(this.text.toString());
        for (int i = 0; i < this.spans.size(); i++) {
            int[] range = (int[]) this.ranges.elementAt(i);
            copy.spans.addElement(this.spans.elementAt(i));
            copy.ranges.addElement(new int[]{range[0], range[1], range[2]});
        }
        return copy;
    }

    public final String toString() {
        return this.text.toString();
    }
}
