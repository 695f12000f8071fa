import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AbstractMenuView {
    // ── Shared state ──
    protected TextEditor host;
    public boolean visible;
    protected Vector items;
    protected Object[] keyPopup;
    private ScheduledTask delayedTask;
    protected int selectedIndex;
    protected int focusIndex;
    protected int itemWidth;
    protected int top;
    protected int width;
    protected int height;
    protected int[] itemBounds;
    public boolean enabled;
    protected int scrollOffset;
    private ScheduledTask selectionTask;
    private Timer timer;
    protected boolean shiftHeld;

    protected static int currentMode;
    protected static int requestedMode;

    protected static Object[] latinRows;
    protected static Object[] cyrillicRows;
    protected static Object[] accentRows;
    protected static Object[] numberRows;
    protected static Object[] symbolRows;

    /** Extract the first char from a key-row cell string, or 0xFFFF if multi-char. */
    protected static char firstChar(String s) {
        // A single-character key yields that character; an empty or multi-character key yields
        // 0xFFFF, which layout treats as printable and handleCommand treats as "send the key
        // string".
        return (s.length() == 1) ? s.charAt(0) : (char) 0xFFFF;
    }

    /** Sum of the cell widths; when rows is given, separator cells are skipped. */
    private int totalSpan(int[] spans, String[][] rows) {
        int total = 0;
        // spans holds [offset, width] pairs, so there are spans.length / 2 cells and widths sit at
        // odd indices. With rows null, separator widths are counted too.
        for (int i = 0; i < (spans.length >> 1); i++) {
            if (rows == null) {
                total += spans[(i << 1) + 1];
            } else if (!isSeparator(rows, i)) {
                total += spans[(i << 1) + 1];
            }
        }
        return total;
    }

    /** Return the first character of a row cell, or 0xFFFF if it is not a single character. */
    protected static char firstCharAt(String[][] rows, int index) {
        return firstChar(rows[index][0]);
    }

    /**
     * Split data into cells at 'M' and each cell into [key, label] at 'E'.
     * An empty key takes the label, or "." if there is no label.
     */
    protected static String[][] parseTable(String data) {
        String[] segments = StringUtil.split(data, 0, 'M');
        // Each row allocated here is replaced by the split result, so a cell may have only one
        // element; callers check cell.length before reading the label.
        final String[][] table = new String[segments.length][2];
        for (int i = 0; i < segments.length; ++i) {
            table[i] = StringUtil.split(segments[i], 0, 'E');
            // Example: "aE1MEx" gives {"a","1"} and {"","x"}; the second becomes {"x",""}.
            if (table[i][0].length() == 0) {
                if (table[i].length > 1 && table[i][1].length() != 0) {
                    table[i][0] = table[i][1];
                    table[i][1] = "";
                } else {
                    table[i][0] = ".";
                }
            }
        }
        return table;
    }

    private void setMode(int mode) {
        // currentMode is not assigned here; the hook runs only when the mode actually differs.
        if (mode != currentMode) {
            onModeChanged(mode);
        }
    }

    private void applyMode() {
        // Returns to the mode in requestedMode after a toggle key is pressed a second time.
        setMode(requestedMode);
        if (requestedMode == 1) {
            TextEditor.setModeThree();
        } else {
            TextEditor.setModeZero();
        }
    }

    /** Hook for subclass-specific mode tracking. */
    protected abstract void onModeChanged(int mode);

    /**
     * Pre-compute the geometry for a stack of menu rows. The vertical space is
     * split evenly across the rows; in each row the column widths are shrunk
     * until the row fits, the row is centred when narrower than the available
     * width, and separator and control cells are stretched to fill the
     * remaining space. The resulting cell rectangles go into {@link #items}.
     */
    protected final void layoutItems(Object[] rows) {
        items = new Vector();

        // The first row's y is 5 pixels below top; left and right margins
        // are also 5.
        final int firstRowY = top + 5;
        final int right = width - 5;
        final int bottom = top + height;
        final int mid = (right + 5) >> 1;
        final int span = right - 5;
        // Requires at least one row. Example: width 240, height 125, 4 rows gives right 235, mid
        // 120, span 230, rowH 30, cellH 28; each row advances y by cellH + 2 == rowH.
        final int rowH = (bottom - firstRowY) / rows.length;
        final int cellH = rowH - 2;

        // Maximum number of columns on any single line (double-span cells count twice).
        int maxColumns = 0;
        for (int i = 0; i < rows.length; ++i) {
            String[][] row = (String[][]) rows[i];
            int columns = row.length;
            for (int j = 0; j < row.length; ++j) {
                if (isDoubleSpan(row, j)) {
                    columns++;
                }
            }
            maxColumns = AppSettings.max(maxColumns, columns);
        }

        // Initial slot width: just-wide-enough that the widest line fits.
        int columnWidth = (maxColumns > 1) ? span / (maxColumns - 1) : span;

        int y = firstRowY;
        for (int i = 0; i < rows.length; ++i) {
            String[][] row = (String[][]) rows[i];
            final int rowLen = row.length;
            final int[] colBounds = new int[rowLen << 1];

            for (int j = 0; j < rowLen; ++j) {
                colBounds[(j << 1) + 1] = isDoubleSpan(row, j) ? (columnWidth << 1) : columnWidth;
            }

            // Shrink the columns one unit at a time, in turn, until the row fits.
            int separatorCount;
            // skip cycles through 0..rowLen, shrinking one column per pass by 1 pixel; the value
            // rowLen shrinks none. Offsets are rebuilt each pass, chaining each cell after the
            // preceding non-separator cell and restarting at 0 after a separator. Separator widths
            // never shrink.
            int skip = -1;
            while (true) {
                separatorCount = 0;
                for (int j = 0; j < rowLen; j++) {
                    if (isSeparator(row, j)) {
                        separatorCount++;
                        continue;
                    }
                    int offset = (j > 0 && !isSeparator(row, j - 1))
                            ? colBounds[(j - 1 << 1)] + colBounds[(j - 1 << 1) + 1]
                            : 0;

                    int bound = colBounds[(j << 1) + 1];
                    if (j == skip) bound--;
                    colBounds[(j << 1)] = offset;
                    colBounds[(j << 1) + 1] = bound;
                }
                skip = (skip + 1) % (rowLen + 1);

                if (separatorCount == rowLen) break;
                // The extra 2 allows for the trailing 2-pixel gap, since each cell is drawn 2
                // pixels narrower than its slot.
                if (totalSpan(colBounds, null) <= span + 2) break;
            }

            int cellWidth = 0;
            for (int j = 0; j < rowLen; j++) {
                cellWidth = AppSettings.max(cellWidth, colBounds[(j << 1) + 1]);
            }
            columnWidth = cellWidth;

            // Decide whether to centre (narrow row) or left-anchor at x=5 (wide row).
            int contentWidth = totalSpan(colBounds, row) - 2;
            // Example: content 150 wide with mid 120 starts at 45; content at least span wide
            // starts at the left margin.
            int offX = (contentWidth < span) ? (mid - (contentWidth >> 1)) : 5;
            int controlX = 5, contentEnd = offX;
            int leftSep = 0, rightSep = 0;
            boolean seenChar = false;

            // Classify the row's leading/trailing separators so they can be stretched to
            // absorb leftover space around the real content.
            for (int j = 0; j < rowLen; j++) {
                if (isSeparator(row, j)) {
                    if (seenChar) {
                        rightSep++;
                    } else {
                        leftSep++;
                    }
                } else {
                    contentEnd += colBounds[(j << 1) + 1];
                    seenChar = true;
                }
            }
            // Space between the margin and the content, shared by the leading separators, each
            // losing a 2-pixel gap. Example: offX 45 and 2 separators give (45 - 5 - 4) / 2 = 18.
            int leftSlot = (leftSep != 0)
                    ? (offX - 5 - (leftSep << 1)) / leftSep
                    : columnWidth;
            int rightSlot = (rightSep != 0)
                    ? (right - contentEnd - (rightSep << 1)) / rightSep
                    : columnWidth;

            int prevEnd = 0;
            boolean contentSeen = false;
            for (int j = 0; j < rowLen; j++) {
                String[] cell = row[j];
                char ch = firstChar(cell[0]);
                int scx = offX + colBounds[(j << 1)];
                int scw = colBounds[(j << 1) + 1] - 2;

                if (!contentSeen && ch >= 32) {
                    contentSeen = true;
                }
                // Once printable content has started, control cells are placed after the previous
                // cell rather than from the left margin.
                if (contentSeen && controlX < prevEnd) {
                    controlX = prevEnd;
                }

                // Control cells fill the gap up to the next printable cell or take the
                // side slot width; a control cell at the end reaches the right edge.
                if (j != row.length - 1 && ch <= 31) {
                    scx = controlX;
                    if (firstCharAt(row, j + 1) >= 32) {
                        scw = offX + colBounds[(j + 1 << 1)] - scx - 2;
                    } else {
                        scw = contentSeen ? rightSlot : leftSlot;
                    }
                    controlX += scw + 2;
                }
                // A trailing control cell spans from the previous cell's end to the right margin.
                if (j == row.length - 1 && ch <= 31) {
                    scw = right - prevEnd;
                    scx = right - scw;
                }

                String label = (cell.length > 1) ? cell[1] : "";
                String[] payload = new String[]{cell[0], label};
                // Each item is {int[]{x, y, w, h}, String[]{key, label}}; hit tests and
                // handleCommand rely on this shape.
                items.addElement(new Object[]{new int[]{scx, y, scw, cellH}, payload});
                prevEnd = scx + scw + 2;
            }

            y += cellH + 2;
        }
    }

    /** Return whether the row cell is a separator. */
    protected abstract boolean isSeparator(String[][] rows, int index);

    /** Return whether row cell expands to a double-width slot. */
    protected abstract boolean isDoubleSpan(String[][] rows, int index);

    /** Drops the cached layout. */
    public final void clearLayout() {
        keyPopup = null;
    }

    /** Returns the top position minus the scroll offset. */
    public final int remainingScroll() {
        return top - scrollOffset;
    }

    /** Hit test — returns true if pixel is within bounds. */
    public final boolean contains(int x, int y) {
        // Both edges are inclusive: x in 0..width, y in top..top + height.
        return x < 0 || x > 0 + width || y < top || y > top + height
                ? false : true;
    }

    /** Animate scroll. Returns true if scroll changed. */
    public final boolean updateScroll(int scrollTarget, int step) {
        int old = scrollOffset;
        scrollOffset = App.animateValue(scrollOffset, scrollTarget, step, host.item.slideTime, 300L);
        // Lets the caller keep repainting only while the offset is still moving.
        return old != scrollOffset;
    }

    /**
     * Draw one menu cell. Cells may render as: an image centred in the bounds;
     * or a primary label, centred, or bottom-aligned when an optional secondary
     * label is drawn at the cell's top-right corner.
     */
    protected static void drawLabel(Graphics g, int x, int y, int w, int h,
            String text, String sub,
            int mainFont, int mainColor, int subFont, int subColor,
            Image icon, int style) {
        if (icon != null) {
            g.drawImage(icon, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if (!StringUtil.isNotEmpty(text)) {
            return;
        }
        int textY;
        if (!StringUtil.isNotEmpty(sub)) {
            textY = y + (h >> 1) - (AppSettings.fontLineHeight(mainFont, style) >> 1);
        } else {
            int subWidth = AppSettings.textWidth(subFont, sub);
            g.setColor(subColor);
            // The secondary label sits 3 pixels in from the right and 1 below the top.
            DrawUtils.drawString(g, subFont, sub,
                    x + w - subWidth - 3, y + 1,
                    Graphics.TOP | Graphics.LEFT, style);
            // With a secondary label, the main text is bottom-aligned, 1 pixel above the cell
            // bottom, so the two do not overlap.
            textY = y + h - AppSettings.fontLineHeight(mainFont, style) - 1;
        }
        int textX = x + (w >> 1) - (AppSettings.textWidth(mainFont, text) >> 1);
        g.setColor(mainColor);
        DrawUtils.drawString(g, mainFont, text, textX, textY, Graphics.TOP | Graphics.LEFT, style);
    }

    /** Called when the pointer is released over a cell other than the selected one. */
    protected abstract void onItemSelected(int x, int y);

    /**
     * Pointer press: selects the cell under (x, y). With {@code sendKeys} a
     * space cell (or a newline cell in layout mode 1) sends its key at once,
     * a backspace cell sends -8 and a printable cell starts an 800 ms timer;
     * otherwise the cell only takes the focus.
     */
    protected final void handlePointer(int x, int y, boolean sendKeys) {
        if (items == null || items.isEmpty()) {
            return;
        }
        App.instance.clearHold();
        // This also clears shiftHeld, so any press drops a pending shift.
        cancelPending();

        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            int[] rect = (int[]) item[0];
            if (AppSettings.containsPoint(rect, x, y)) {
                selectedIndex = i;
                if (sendKeys) {
                    String[] cell = (String[]) item[1];
                    char ch = firstChar(cell[0]);
                    // A space, or a newline in layout mode 1, is sent on press. Any other control
                    // character except backspace only selects the cell.
                    if (ch != ' ' && (ch != '\n' || host.getLayoutMode() != 1)) {
                        if (ch == '\b') {
                            App.instance.startKeyRepeat(-8, true);
                        } else if (ch > 32) {
                            if (this.selectionTask != null || this.timer != null) {
                                cancelPending();
                            }
                            // Start the 800 ms long-press timer.
                            this.selectionTask = new ScheduledTask(53);
                            this.selectionTask.menuView = this;
                            this.timer = new Timer();
                            this.timer.schedule(this.selectionTask, 800L);
                        }
                    } else {
                        App.instance.startKeyRepeat(ch, true);
                    }
                } else {
                    // Without sendKeys, selectedIndex and focusIndex both move to the cell
                    // and no key is sent.
                    focusIndex = i;
                }
                SoundPlayer.playTone();
                App.requestRepaint();
                return;
            }
        }
    }

    /** Pointer release: a move onto another cell goes to onItemSelected; outside every cell the selection is cleared. */
    protected final void handleRelease(int x, int y) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            int[] rect = (int[]) item[0];
            if (AppSettings.containsPoint(rect, x, y)) {
                // Releasing on the pressed cell does nothing here; the selection stays for
                // handleCommand.
                if (selectedIndex != i) {
                    onItemSelected(x, y);
                }
                return;
            }
        }
        // Released outside every cell — cancel the selection.
        App.instance.clearHold();
        cancelPending();
        selectedIndex = -1;
        keyPopup = null;
        App.requestRepaint();
    }

    /** Activates the selected cell; with shift held, a cell with a label sends its label text. */
    protected final void handleCommand(boolean sendKeys) {
        // Read before cancelPending, which resets shiftHeld.
        boolean shift = this.shiftHeld;
        App.instance.clearHold();
        cancelPending();
        // The 100 ms task is restarted on every command, even when nothing is selected, and the
        // previous one is disposed.
        AppSettings.cancelTask(delayedTask);
        delayedTask = new ScheduledTask(52);
        delayedTask.session = host.item;
        App.timer.schedule(delayedTask, 100L);

        if (items == null || items.isEmpty() || selectedIndex == -1 || selectedIndex >= items.size()) {
            return;
        }

        String[] cell = (String[]) ((Object[]) items.elementAt(selectedIndex))[1];
        // Resolve the slot's payload — prefer the label under shift.
        int ch = (shift && cell.length > 1 && cell[1].length() > 0)
                ? 65535
                : firstChar(cell[0]);

        // Mode keys leave this block early, so they send no key but still clear the selection and
        // repaint.
        dispatch: {
            if (sendKeys) {
                if (ch == 27) {
                    ch = '\u001b';
                } else if (ch == 8) {
                    ch = -8;
                } else if (ch == 15) {
                    setMode(0);
                    TextEditor.setModeZero();
                    break dispatch;
                } else if (ch == 14) {
                    setMode(1);
                    TextEditor.setModeThree();
                    break dispatch;
                } else if (ch == 30) {
                    if (currentMode != 3) {
                        setMode(3);
                        TextEditor.setModeFour();
                    } else {
                        applyMode();
                    }
                    break dispatch;
                } else if (ch == 31) {
                    // Toggles between modes 4 and 3 without restoring requestedMode.
                    setMode((currentMode != 4) ? 4 : 3);
                    break dispatch;
                } else if (ch == 16) {
                    if (currentMode != 2) {
                        setMode(2);
                    } else {
                        applyMode();
                    }
                    break dispatch;
                } else if (ch == 10) {
                    // A newline is sent as 10 only in a nonzero layout mode with input type other
                    // than 14; otherwise it becomes -5.
                    if (host.getLayoutMode() != 0 && host.getInputType() != 14) {
                        ch = 10;
                    } else {
                        ch = -5;
                    }
                }

                if (ch == 65535) {
                    // Same test as above, so a shifted cell with a label sends cell[1]; otherwise
                    // the multi-character key cell[0] is sent.
                    int extra = (shift && cell.length > 1 && cell[1].length() > 0) ? 1 : 0;
                    host.onKeyEvent(0, 0, cell[extra], true);
                } else {
                    host.onKeyEvent(ch, 0, null, true);
                }
            } else {
                // Without sendKeys, the raw character, including 65535 and control codes,
                // goes to fontSet.
                host.fontSet.handleKey(ch);
            }
        }

        selectedIndex = -1;
        App.instance.repaint();
    }

    public final void enableShift() {
        // Stays set only until the next press, command or release outside the cells, all of which
        // call cancelPending.
        shiftHeld = true;
        App.requestRepaint();
    }

    // ── Timer helpers ──
    private void cancelPending() {
        shiftHeld = false;
        AppSettings.cancelTask(selectionTask);
        selectionTask = null;
        AppSettings.cancelTimer(timer);
        timer = null;
    }
}
