/*
 * Keeps a text box's content as a list of segments of at most segmentSize characters and shows one
 * segment at a time in the native TextBox. setText splits the whole text and displays the current
 * segment. Before any read, storeCurrentSegment copies the visible text back into its segment and
 * re-splits, so edits in the box reach the whole text. Element 0 of the list holds the total
 * length as a decimal string, and the elements from 1 on hold the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A Text Box GUI that keeps its text in fixed-size segments.
 *
 */
public final class InputBox extends TextBox {

    public int selectionMode;
    public boolean multiLine;

    public int inputKind;

    /**
     * Layout is [length, seg1, seg2, ...]; getText joins elements 1 to the end in order.
     */
    private final Vector segments = new Vector();
    private final int segmentSize;
    /**
     * One-based index of the segment shown in the box; zero would overwrite the length slot.
     */
    private int segmentIndex;

    private int maxLength;
    /**
     * A value of -1 means none; otherwise the next getCaretPosition returns it once and resets it.
     */
    private int pendingCaret;

    private static Vector cache;
    public static String clipboard = "";

    static {
        // called for its side effect on StringUtil
        StringUtil.pad("",
                33, '\0');
    }

    /**
     * Construct with segments of the given size.
     */

    public InputBox(String title, String text, int maxSize, int segmentSize, int constraints, boolean showTitle) {
        super(title, "", maxSize, constraints);
        // Reserves slot 0 so that setLength has an element to replace.
        segments.addElement("");
        if (showTitle) {
            setTitle(title);
        }
        setMaxSize(maxSize);
        this.segmentSize = segmentSize;
        if (cache == null) {
            cache = new Vector(0);
        }
        // Must be set before setText, which clamps it and uses it to pick the shown segment.
        segmentIndex = 1;
        pendingCaret = -1;
        setText(text);
    }


    public final void setTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Gets input, perhaps removing non-Chars.
     *
     * @return a string.
     */
    public final String getText() {
        // For phone input, every character other than digits, parentheses, '-', '+' and space is
        // removed, so "(555) 12#3" yields "(555) 123".
        if (getConstraints() == TextField.PHONENUMBER) {
            StringBuffer phone = buildBuffer();

            int i = 0;
            while (i < phone.length()) {
                final char c = phone.charAt(i);

                if (Character.isDigit(c) || c == '(' || c == ')'
                    || c == '-' || c == '+' || c == ' ') {
                    i++;
                    continue;
                }
                // i is not advanced, because the next character has shifted into position i.
                phone.deleteCharAt(i);
            }
            return new String(phone);
        }
        return buildBuffer().toString();
    }

    /**
     * Gets the Title.
     */
    public final String getTitle() {
        return super.getTitle();
    }

    private int getLength() {
        // Syncs the box first so the stored length includes unsaved edits.
        storeCurrentSegment();
        return Integer.parseInt((String) segments.elementAt(0));
    }

    private void setLength(int length) {
        segments.setElementAt(String.valueOf(length), 0);
    }


    /**
     * Sets text to string.
     */
    public final void setString(String text) {
        setText(text);
    }

    /**
     * Sets text to string.
     */


    public final void setText(String text) {
        if (segments == null) {
            return;
        }
        if (text == null) {
            text = "";
        }

        int length = text.length();

        segments.removeAllElements();

        // element 0 holds the total length
        segments.addElement("");

        setLength(length);

        segments.addElement(text);

        rebuildSegments();

        try {
            // Keeps the shown segment within 1 and the last element. If that fails, the box is
            // shown empty.
            segmentIndex = AppSettings.clamp(segmentIndex, 1, segments.size() - 1);

            super.setString((String) segments.elementAt(segmentIndex));
        } catch (Exception e) {
            super.setString("");
        }

        AppSettings.startTextBoxWatcher(this);

        length = getLength();
    }

    private void rebuildSegments() {
        String left = "";

        int length = 0;
        // Overflow beyond segmentSize is carried into the next segment, adding segments as needed.
        // With size 4, "abcdefghij" becomes "abcd", "efgh", "ij", and the length is 10. A segment
        // shorter than the limit is not filled from later ones.
        for (int i = 1; i < segments.size() || left.length() > 0; i++) {
            while (segments.size() < i + 1) {
                segments.addElement("");
            }
            String block = (String) segments.elementAt(i);

            if (left.length() > 0) {
                block = StringUtil.concat(left, block);
            }

            left = "";
            if (block.length() > segmentSize) {
                left = block.substring(segmentSize);
                block = block.substring(0, segmentSize);
            }

            segments.setElementAt(block, i);
            length += block.length();
        }
        // The total is recounted from the segments, replacing any earlier adjustment.
        setLength(length);
    }


    private StringBuffer buildBuffer() {
        // store current segment before serialization
        storeCurrentSegment();

        StringBuffer s = new StringBuffer(getLength());

        for (int i = 1; i < segments.size(); i++) {
            s.append(segments.elementAt(i));
        }
        return s;
    }


    public final int setMaxSize(int maxSize) {
        try {
            // If the platform rejects a size, it retries with half of it, for example 1000 then
            // 500, and keeps whichever size is accepted.
            return maxLength = super.setMaxSize(maxSize);
        } catch (Exception e) {
            return maxLength = setMaxSize(maxSize >> 1);
        }
    }

    public final int getMaxSize() {
        return maxLength;
    }

    public final int getCaretPosition() {
        int p = pendingCaret;
        pendingCaret = -1;
        return (p != -1) ? p : super.getCaretPosition();
    }

    public final int getAbsoluteCaret() {
        int caretPosition = getCaretPosition();
        // Adds the length of the earlier full segments. With segment 3, size 4 and caret 1, the
        // result is 9.
        int absCaretPosition = (segmentIndex - 1) * segmentSize;

        return caretPosition + absCaretPosition;
    }

    /**
     * Stores current text as segment entry.
     */
    private void storeCurrentSegment() {
        String text = getString();


        // avoid out-of-bounds errors
        while (segments.size() < segmentIndex + 1) {
            segments.addElement("");
        }

        int segmentLen = ((String) segments.elementAt(segmentIndex)).length();

        int newLen = text.length();

        // adjust total length
        int len = Integer.parseInt((String) segments.elementAt(0));

        // Swaps the old length of this segment for the new one. For example, a total of 10 with a
        // segment growing from 4 to 6 gives 12.
        len = len - segmentLen + newLen;

        setLength(len);
        segments.setElementAt(text, segmentIndex);

        rebuildSegments();
    }

    public static void discard(String uid) {
    }

    /**
     * Adds the default commands to the given input box.
     */

    public static void addCommands(InputBox i) {
        i.addCommand(App.commands[9]);
        i.addCommand(App.commands[10]);

        if (i != null && AppSettings.addExitCommand) {
            i.addCommand(App.commands[14]);
        }
        if (AppSettings.platformType == 3) {
            System.gc();
        }
    }
}
