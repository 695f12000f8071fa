/**
 * Text colour (0xAARRGGBB) over a run of rich text.
 */
public final class ColorSpan {
    public static final Class TYPE = ColorSpan.class;

    private final int color;

    public ColorSpan(int color) {
        this.color = color;
    }

    public final int getColor() {
        return this.color;
    }
}
