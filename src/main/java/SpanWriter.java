/*
 * Turns a SpanList into page markup by visiting every char position plus one past the end. At each
 * position tagsAt gathers the tags that hold there through hasStyle and first, which query
 * getSpans and then coversStart. write keeps a stack of open tags, closes those that must end,
 * opens the wanted ones still missing, then writes the escaped char. The extra final position
 * wants no tags, so every tag still open is closed at the end.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Writes rich text as markup for the page: &lt;b&gt;, &lt;i&gt;, &lt;u&gt;, &lt;s&gt;, &lt;font color="#rrggbb"&gt;,
 * &lt;span style="background-color:#rrggbb"&gt;, nested in that order; &amp; &lt; &gt; &quot; escaped, line breaks as &lt;br&gt;.
 */
public final class SpanWriter {

    public static void write(StringBuffer out, SpanList content) {
        String text = content.toString();
        Vector open = new Vector();
        for (int i = 0; i <= text.length(); i++) {
            Vector wanted = i < text.length() ? tagsAt(content, i) : new Vector();
            int keep = 0;
            // keep is the length of the longest run of open tags, from the outermost, that are
            // still wanted. Tags after it are closed even when still wanted and reopened below,
            // which keeps nesting valid: open [b, i] with wanted [i] gives keep 0, so i and b
            // close and i reopens.
            while (keep < open.size() && wanted.contains(open.elementAt(keep))) {
                keep++;
            }
            for (int k = open.size() - 1; k >= keep; k--) {
                String tag = (String) open.elementAt(k);
                int space = tag.indexOf(' ');
                // Only the name before the first space is closed, so a font tag with its color
                // closes as </font>.
                out.append("</").append(space == -1 ? tag : tag.substring(0, space)).append('>');
                open.removeElementAt(k);
            }
            for (int k = 0; k < wanted.size(); k++) {
                if (!open.contains(wanted.elementAt(k))) {
                    out.append('<').append((String) wanted.elementAt(k)).append('>');
                    open.addElement(wanted.elementAt(k));
                }
            }
            if (i < text.length()) {
                char ch = text.charAt(i);
                if (ch == '&') {
                    out.append("&amp;");
                } else if (ch == '<') {
                    out.append("&lt;");
                } else if (ch == '>') {
                    out.append("&gt;");
                } else if (ch == '"') {
                    out.append("&quot;");
                } else if (ch == '\n') {
                    out.append("<br>");
                } else if (ch != '\r') {
                    out.append(ch);
                }
            }
        }
    }

    // The tags that hold at char pos, in nesting order.
    private static Vector tagsAt(SpanList content, int pos) {
        Vector tags = new Vector();
        if (hasStyle(content, pos, Font.STYLE_BOLD)) {
            tags.addElement("b");
        }
        if (hasStyle(content, pos, Font.STYLE_ITALIC)) {
            tags.addElement("i");
        }
        if (first(content, pos, UnderlineSpan.TYPE) != null) {
            tags.addElement("u");
        }
        if (first(content, pos, StrikethroughSpan.TYPE) != null) {
            tags.addElement("s");
        }
        Object color = first(content, pos, ColorSpan.TYPE);
        if (color != null) {
            tags.addElement(StringUtil.concat3("font color=\"", hex(((ColorSpan) color).getColor()), "\""));
        }
        Object background = first(content, pos, BackgroundSpan.TYPE);
        if (background != null) {
            tags.addElement(StringUtil.concat3("span style=\"background-color:", hex(((BackgroundSpan) background).getColor()), "\""));
        }
        return tags;
    }

    private static boolean hasStyle(SpanList content, int pos, int style) {
        Object[] found = content.getSpans(pos, pos, StyleSpan.TYPE);
        for (int i = 0; i < found.length; i++) {
            // getSpans at a single position also returns spans of no chars sitting there;
            // coversStart rejects those, so an empty span adds no tag.
            if (((StyleSpan) found[i]).getStyle() == style && content.coversStart(found[i], pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first match in the order spans were set wins, so with two color spans over a char the
     * earlier-set one is used.
     */
    private static Object first(SpanList content, int pos, Object type) {
        Object[] found = content.getSpans(pos, pos, type);
        for (int i = 0; i < found.length; i++) {
            if (content.coversStart(found[i], pos)) {
                return found[i];
            }
        }
        return null;
    }

    private static String hex(int color) {
        // The mask drops the top byte and short hex strings are zero-padded to six digits: 0xFF
        // gives "ff", then "#0000ff".
        String digits = Integer.toHexString(color & 0xFFFFFF);
        StringBuffer out = new StringBuffer("#");
        for (int i = digits.length(); i < 6; i++) {
            out.append('0');
        }
        return out.append(digits).toString();
    }
}
