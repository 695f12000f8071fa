import javax.microedition.lcdui.Image;

/**
 * Decodes the images DrawUtils does not take itself (not PNG, 'R' or 'C') with the platform's image
 * reader, shrunk by 2^shift. After a decode, pixels holds width x height RGB values and fullHeight
 * the height before shrinking.
 */
public final class ImageDecoder {
  public int width;
  public int height;
  public int fullHeight;
  public int[] pixels;

  /**
   * With headerOnly the result is the full size as (width << 16) | height; otherwise 0 on success
   * and -1 when the data cannot be read.
   */
  public int decode(byte[] data, int offset, int length, int shift, boolean headerOnly) {
    Image image;
    try {
      image = Image.createImage(data, offset, length);
    } catch (Throwable e) {
      return -1;
    }
    int w = image.getWidth();
    int h = image.getHeight();
    if (headerOnly) {
      return w << 16 | h;
    }
    int[] full = new int[w * h];
    image.getRGB(full, 0, w, 0, 0, w, h);
    fullHeight = h;
    width = w >> shift;
    height = h >> shift;
    pixels = new int[width * height];
    // Every 2^shift-th pixel of every 2^shift-th row is kept.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        pixels[y * width + x] = full[(y << shift) * w + (x << shift)];
      }
    }
    return 0;
  }
}
