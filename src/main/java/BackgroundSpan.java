/**
 * Background colour (0xAARRGGBB) behind a run of rich text.
 */
public final class BackgroundSpan {
    public static final Class TYPE = BackgroundSpan.class;

    private final int color;

    public BackgroundSpan(int color) {
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }
}
