/** The page document the rendering server sends: read, laid out, painted, scrolled, focused, submitted. */
public final class Page {
}
