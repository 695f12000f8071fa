import javax.microedition.lcdui.Graphics;

/**
 * The rich-text formatting toolbar: one row of cells over the editor field. A tap (or LEFT/RIGHT and FIRE while it
 * is active) sends the cell's command to the editor's FontSet; the cells of the styles at the caret are lit.
 */
public final class FormatToolbar extends AbstractMenuView {
    private static final Object[] ROWS = {parseTable("BMIMUMSMCMKMX")};

    public boolean active;
    private final boolean[] lit = new boolean[7];

    public FormatToolbar(TextEditor host) {
        this.host = host;
        this.itemBounds = new int[4];
        this.selectedIndex = -1;
        this.enabled = true;
    }

    public final void expand() {
        this.active = true;
    }

    public final void collapse() {
        this.active = false;
        this.focusIndex = 0;
    }

    /** Space the strip takes above the field. */
    public final int getLabelHeight() {
        return this.enabled ? FontSet.getLineHeight() + 8 : 0;
    }

    public final int getLabelY() {
        return this.top;
    }

    /** Lays the strip out over the field and takes the styles at the caret. */
    public final void layout() {
        if (!this.enabled) {
            return;
        }
        this.width = App.displayWidth;
        this.height = getLabelHeight();
        this.top = AppSettings.max(0, this.host.item.viewY + this.host.item.offsetY - getLabelHeight());
        if (this.itemBounds[1] != this.top || this.itemBounds[2] != this.width || this.itemBounds[3] != this.height) {
            this.items = null;
            this.itemBounds[1] = this.top;
            this.itemBounds[2] = this.width;
            this.itemBounds[3] = this.height;
        }
        onModeChanged(0);
        this.lit[0] = this.host.isCaretBold();
        this.lit[1] = this.host.isCaretItalic();
        this.lit[2] = this.host.isCaretUnderlined();
        this.lit[3] = this.host.isCaretStrikethrough();
        this.lit[4] = this.host.getCharForeground() != -16777216;
        this.lit[5] = this.host.getCharBackground() != -1;
    }

    public final void paint(Graphics g) {
        this.visible = true;
        if (this.items == null) {
            return;
        }
        g.setColor(4210752);
        g.fillRect(0, this.top, this.width, this.height + 2);
        for (int i = 0; i < this.items.size(); i++) {
            Object[] item = (Object[]) this.items.elementAt(i);
            int[] bounds = (int[]) item[0];
            String label = ((String[]) item[1])[0];
            boolean focused = i == this.selectedIndex || this.active && i == this.focusIndex;
            int color = i < this.lit.length && this.lit[i] ? 3896790 : 5921370;
            DrawUtils.drawRoundedBox(g, bounds[0], bounds[1], bounds[2], bounds[3], focused ? -1212117 : color | 0xFF000000, true);
            if (i == 4) {
                g.setColor(this.host.getCharForeground());
                g.fillRect(bounds[0] + 2, bounds[1] + bounds[3] - 4, bounds[2] - 4, 3);
            } else if (i == 5 && this.lit[5]) {
                g.setColor(this.host.getCharBackground());
                g.fillRect(bounds[0] + 2, bounds[1] + bounds[3] - 4, bounds[2] - 4, 3);
            }
            drawLabel(g, bounds[0], bounds[1], bounds[2], bounds[3], label, null, 1, 16777215, 0, 16777215, null, 2);
        }
    }

    /** LEFT/RIGHT move the focus, FIRE sends the focused cell, UP/DOWN give the keys back to the editor. */
    public final boolean keyPressed(int key, boolean repeated) {
        if (this.items == null || this.items.isEmpty()) {
            return false;
        }
        if (key == 2 || key == 5) {
            this.focusIndex = (this.focusIndex + (key == 2 ? this.items.size() - 1 : 1)) % this.items.size();
            return true;
        }
        if (key == -5) {
            this.selectedIndex = this.focusIndex;
            handleCommand(false);
            return true;
        }
        if (key == 1 || key == 6) {
            collapse();
            return true;
        }
        return false;
    }

    public final boolean keyRepeated(int key, boolean repeated) {
        return key != -5 && keyPressed(key, true);
    }

    public final boolean keyReleased(int key, boolean repeated) {
        return key == 2 || key == 5 || key == -5;
    }

    public final void onItemSelected(int x, int y) {
        handlePointer(x, y, false);
    }

    /** Moves the selection with the finger; a touch that only made the toolbar active selects nothing. */
    public final void onPointerDragged(int x, int y) {
        if (this.selectedIndex != -1) {
            handleRelease(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        handleCommand(false);
    }

    protected final void onModeChanged(int mode) {
        if (this.items == null || this.items.isEmpty()) {
            layoutItems(ROWS);
        }
    }

    protected final boolean isSeparator(String[][] rows, int index) {
        return false;
    }

    protected final boolean isDoubleSpan(String[][] rows, int index) {
        return false;
    }
}
