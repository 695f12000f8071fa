/*
 * Draws interface primitives on a MIDP Graphics and decodes images from byte arrays. Translucent
 * fills go through drawPanel, which stamps an 8x8 ARGB tile and 5x5 rounded corners kept in static
 * fields, a shared cache rebuilt only when the color or corner size changes. Flags in AppSettings
 * choose between alternative paths: drawRGB or images, alpha or solid fills, native or bitmap
 * fonts. pushClip and popClip save and restore the clip through AppSettings fields and clipStack,
 * and several methods here wrap their drawing in such a pair. decodeImage reads two raw pixel
 * formats itself, passes PNG or native-decodable data to Image.createImage and the rest to
 * ImageDecoder, then scales with scalePixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtils {
  /**
   * Loaded once, during class initialization, by AppSettings.loadResourceImage, and never
   * reassigned afterwards.
   */
  public static final Image iconLeft = AppSettings.loadResourceImage(85);
  public static final Image iconCenter = AppSettings.loadResourceImage(84);
  public static final Image iconRight = AppSettings.loadResourceImage(86);
  
  /**
   * Shared 8x8 ARGB tile (64 entries) that drawPanel fills with the panel color and stamps across
   * the panel area.
   */
  private static int[] tilePixels = new int[64];
  private static int[] whiteTilePixels;
  /**
   * The bottom-right 5x5 corner is the master. The other three are mirrored copies built only for
   * the drawRGB path, because the image path rotates a single corner image instead.
   */
  private static int[] cornerPixelsBottomRight;
  private static int[] cornerPixelsTopLeft;
  private static int[] cornerPixelsTopRight;
  private static int[] cornerPixelsBottomLeft;
  private static Image tileImage;
  private static Image cornerImage;
  /**
   * Style of the last cache rebuild. These start at 0, and a color with alpha 0 returns from
   * drawPanel before the cache check, so the first visible panel always rebuilds.
   */
  private static int cachedAlpha;
  private static int cachedColor;
  private static int cachedCornerSize;
  
  /**
   * drawRoundedBox uses 5-pixel corners when the smaller side exceeds this value, and 1-pixel
   * corners otherwise.
   */
  private static int cornerSizeThreshold = 15;

  
  /**
   * Strict overlap test, so rectangles that only share an edge, or that have zero width or height,
   * do not intersect. Example: a=(0,0,10,10), b=(10,0,5,5): 0 < 15 holds but 10 > 10 fails, so
   * false.
   */
  private static boolean rectsIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    return (ax < bx + bw) && (ax + aw > bx) && (ay < by + bh) && (ay + ah > by);
  }

  

  /**
   * Draws a vertical gradient one horizontal line per row, stepping each channel linearly from
   * fromColor on the top row. A null Graphics still runs the loop without drawing. Example: black
   * to 0xFF0000 over 255 rows gives deltaR = 0xFF00 / 255 = 256, so red rises by exactly 1 per
   * row.
   */
  public static void fillGradient(Graphics g, int[] colors, int x, int y, int width, int height, int fromColor, int toColor, int duration)
  {
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    
    // Channels are kept in 8.8 fixed point so the per-line step keeps its fraction
    int fromR = fromColor >> 8 & 0xFF00;
    int fromG = fromColor & 0xFF00;
    int fromB = fromColor << 8 & 0xFF00;
    // The last row gets from + (height - 1) * delta, one step short of toColor, and division
    // truncating toward zero can shorten it a little more.
    int deltaR = ((toColor >> 8 & 0xFF00) - fromR) / height;
    int deltaG = ((toColor & 0xFF00) - fromG) / height;
    int deltaB = ((toColor << 8 & 0xFF00) - fromB) / height;
    

    int endX = x + width - 1;
    for (int endY = y + height - 1; y <= endY; y++) {
      // Red sits in the high byte of its 8.8 value, so shifting left by 8 puts it at bits
      // 16-23. Blue is shifted down to drop its fraction.
      int currentColor = (fromR & 0xFF00) << 8 | fromG & 0xFF00 | fromB >> 8 & 0xFF;
      if (g != null) {
        g.setColor(currentColor);
        g.drawLine(x, y, endX, y);
      }
      fromR += deltaR;
      fromG += deltaG;
      fromB += deltaB;
    }
  }
  


  /**
   * color is ARGB and its top byte picks the path: 0 draws nothing, 252 and up fills opaquely, and
   * anything else needs supportsAlpha or is skipped.
   */
  public static void drawPanel(Graphics g, int x, int y, int width, int height, int color, int cornerSize)
  {
    // Unsigned shift keeps alpha in 0..255 even when the top bit makes color negative.
    int alpha = color >>> 24;
    

    if (alpha == 0) {
      return;
    }
    
    if (alpha >= 254) {
      fillColorRect(g, x, y, width, height, color | 0xFF000000);
      return;
    }
    
    // Both opaque branches OR in 0xFF000000, so alpha values of 252 and 253 are drawn fully
    // opaque.
    if (alpha >= 252)
    {
      fillColorRect(g, x, y, width, height, color | 0xFF000000);
      return;
    }
    
    if (!AppSettings.supportsAlpha) {
      return;
    }
    
    // With corners, the tiled body becomes a central column narrower by cornerSize on each side.
    // The side strips and the corners are drawn after the body.
    if (cornerSize != 0)
    {
      width -= (cornerSize << 1);
      x += cornerSize;
    }
    

    if (!rectsIntersect(x, y, width, height, 0, 0, App.displayWidth, App.displayHeight)) {
      return;
    }
    
    // The part above or left of the screen is subtracted before x and y are clamped to 0, so the
    // size shrinks by the hidden amount. Example: x = -20, width = 100 becomes x = 0, width = 80.
    if (x < 0) {
      width += x;
    }
    if (y < 0) {
      height += y;
    }
    
    // Clamping only keeps these values within the display; pushClip below trims any overhang to
    // the right or bottom.
    x = AppSettings.clamp(x, 0, App.displayWidth);
    width = AppSettings.clamp(width, 0, App.displayWidth);
    y = AppSettings.clamp(y, 0, App.displayHeight);
    height = AppSettings.clamp(height, 0, App.displayHeight);
    
    // Rebuild the cached tile and corner pixels only when the style changes
    if ((cachedColor != color) || (cachedAlpha != alpha) || (cachedCornerSize != cornerSize))
    {
      for (int i = 0; i < tilePixels.length; i++) {
        tilePixels[i] = color;
      }
      if (AppSettings.createWhiteMask)
      {

        if (whiteTilePixels == null)
        {
          whiteTilePixels = new int[64];
          for (int i = 0; i < whiteTilePixels.length; i++) {
            whiteTilePixels[i] = -1;
          }
        }
        createRgbImage(whiteTilePixels, 8, 8, false);
      }
      

      // On the drawRGB path the tilePixels array is drawn directly, so no tile Image is created
      // and tileImage keeps whatever it held before.
      if (!AppSettings.useDrawRgb) {
        tileImage = createRgbImage(tilePixels, 8, 8, true);
      }
      
      cachedColor = color;
      cachedAlpha = alpha;
      cachedCornerSize = cornerSize;
      
      if (cornerSize != 0)
      {
        // 5x5 alpha mask of the bottom-right rounded corner
        cornerPixelsBottomRight = new int[] { alpha, alpha, alpha, alpha, (alpha << 1) / 3,
          alpha, alpha, alpha, alpha, alpha / 3,
          alpha, alpha, alpha, (alpha << 1) / 3, 0,
          alpha, alpha, (alpha << 1) / 3, 0, 0,
          (alpha << 1) / 3, alpha / 3, 0, 0, 0 };
        
        // Each mask value becomes the top byte over the panel's RGB. With alpha 153 the edge
        // pixels get 102 and 51, which softens the curve, and the zero entries are fully
        // transparent.
        for (int i = 0; i < cornerPixelsBottomRight.length; i++) {
          cornerPixelsBottomRight[i] = ((color & 0xFFFFFF | cornerPixelsBottomRight[i] << 24));
        }
        
        if (AppSettings.useDrawRgb)
        {
          cornerPixelsTopLeft = new int[25];
          cornerPixelsTopRight = new int[25];
          cornerPixelsBottomLeft = new int[25];
          
          // Index o walks the output row by row. Top-left mirrors both axes, top-right flips only
          // the rows and bottom-left flips only the columns, so each copy puts its transparent tip
          // at its own corner.
          int o = 0;
          for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
              cornerPixelsTopLeft[o] = cornerPixelsBottomRight[((4 - i) * 5 + (4 - j))];
              cornerPixelsTopRight[o] = cornerPixelsBottomRight[((4 - i) * 5 + j)];
              cornerPixelsBottomLeft[(o++)] = cornerPixelsBottomRight[(i * 5 + (4 - j))];
            }
          }
        }
        else {
          cornerImage = createRgbImage(cornerPixelsBottomRight, 5, 5, true);
        }
      }
    }
    
    // Tiles step by 8 from the clipped origin, so the last tile in each row and column may overrun
    // the panel; the clip trims it.
    pushClip(g, x, y, width, height);
    for (int i = x; i < x + width; i += 8) {
      for (int j = y; j < y + height; j += 8) {
        if (AppSettings.useDrawRgb) {
          g.drawRGB(tilePixels, 0, 8, i, j, 8, 8, true);
        }
        else {
          g.drawImage(tileImage, i, j, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    popClip(g);
    
    // The side strips span the height minus one corner at top and bottom. The clip is then widened
    // to the whole panel for the 5x5 corners.
    if (cornerSize != 0)
    {
      int panelWidth = width + (cornerSize << 1);
      int panelX = x - cornerSize;
      int panelHeight = height - (cornerSize << 1);
      int panelY = y + cornerSize;
      
      pushClip(g, panelX, panelY, panelWidth, panelHeight);
      for (int j = panelY; j < panelY + panelHeight; j += 8) {
        if (AppSettings.useDrawRgb)
        {
          // An 8-pixel tile placed 3 pixels left of panelX shows only its last 5 columns inside
          // the clip, giving a 5-pixel strip. The right tile at panelWidth - 5 is cut the same way
          // on its far side.
          g.drawRGB(tilePixels, 0, 8, panelX - 3, j, 8, 8, true);
          g.drawRGB(tilePixels, 0, 8, panelX + panelWidth - 5, j, 8, 8, true);
        }
        else
        {
          g.drawImage(tileImage, panelX - 3, j, Graphics.TOP | Graphics.LEFT);
          g.drawImage(tileImage, panelX + panelWidth - 5, j, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      popClip(g);
      // Undoes the corner insets so panelY and panelHeight again span the full panel for the
      // corner pass.
      panelHeight += (cornerSize << 1);
      panelY -= cornerSize;
      
      pushClip(g, panelX, panelY, panelWidth, panelHeight);
      if (AppSettings.useDrawRgb) {
        g.drawRGB(cornerPixelsTopRight, 0, 5, panelX + panelWidth - 5, panelY, 5, 5, true);
        
        g.drawRGB(cornerPixelsBottomRight, 0, 5, panelX + panelWidth - 5, panelY + panelHeight - 5, 5, 5, true);
        
        g.drawRGB(cornerPixelsTopLeft, 0, 5, panelX, panelY, 5, 5, true);
        
        g.drawRGB(cornerPixelsBottomLeft, 0, 5, panelX, panelY + panelHeight - 5, 5, 5, true);
      }
      else
      {
        // The mask is symmetric about its diagonal, so each rotation lands its curve on the
        // intended corner.
        g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT180, panelX, panelY, Graphics.TOP | Graphics.LEFT);
        
        g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT270, panelX + panelWidth - 5, panelY, Graphics.TOP | Graphics.LEFT);
        
        g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_ROT90, panelX, panelY + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
        
        g.drawRegion(cornerImage, 0, 0, 5, 5, Sprite.TRANS_NONE, panelX + panelWidth - 5, panelY + panelHeight - 5, Graphics.TOP | Graphics.LEFT);
      }
      
      popClip(g);
    }
  }
  
  public static void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean focused)
  {
    // With alpha support this is opaque black, which drawRoundedBox turns into alpha 0xD9.
    // Otherwise it is opaque 0x2F2F2F grey, drawn by the solid path.
    int boxColor;
    if (AppSettings.supportsAlpha) {
      boxColor = -16777216;
    }
    else {
      boxColor = -13684945;
    }
    drawRoundedBox(g, x, y, width, height, boxColor, false);
  }
  
  public static void drawBorderedBox(Graphics g, int x, int y, int width, int height, int color, boolean focused)
  {
    // The fill starts one pixel in, and since drawRect covers width + 1 by height + 1 pixels, the
    // fill stays inside the outline. Focused boxes get 0xCCCCCC, all others white.
    fillColorRect(g, x + 1, y + 1, width - 1, height - 1, focused ? 13421772 : 16777215);
    
    g.setColor(-43357590);
    g.drawRect(x, y, width, height);
  }
  
  /**
   * Tries the requested alpha mode first and retries as opaque on any Throwable. The retry catches
   * only Exception, so an Error thrown there propagates instead of producing null.
   */
  private static Image createRgbImage(int[] pixels, int width, int height, boolean alpha)
  {
    try {
      return Image.createRGBImage(pixels, width, height, alpha);
    }
    catch (Throwable rgbError) {
      try { return Image.createRGBImage(pixels, width, height, false);
      }
      catch (Exception e) {}return null;
    }
  }
  
  public static void drawRoundedBox(Graphics g, int x, int y, int width, int height, int color, boolean roundedCorners)
  {
    int corner = 0;
    if (roundedCorners)
    {
      // A box whose smaller side is 15 or less gets 1-pixel corners; larger boxes get 5-pixel
      // corners.
      corner = AppSettings.min(width, height);
      corner = corner > cornerSizeThreshold ? 5 : 1;
    }
    
    if (AppSettings.supportsAlpha) {
      // ANDs the alpha byte with 0xD9 and keeps the RGB. An opaque color becomes alpha 217, below
      // the 252 cutoff, so it takes the tiled translucent path rather than the opaque fill.
      drawPanel(g, x, y, width, height, 0xD9FFFFFF & color, corner);
    } else {
      drawRoundedBoxCorners(g, x, y, width, height, color, corner);
    }
  }
  
  /**
   * Fills the middle band, then draws top and bottom corner rows whose insets shrink toward the
   * band. The lines reuse the color set by fillColorRect, so that call must come first. Trace for
   * corner 5: r becomes 11, 6, 4, 3, 2, giving insets 5, 3, 2, 1, 1 on rows 0 to 4. Corner 0 just
   * fills the whole rectangle.
   */
  private static void drawRoundedBoxCorners(Graphics g, int x, int y, int width, int height, int color, int corner)
  {
    pushClip(g, x, y, width, height);
    fillColorRect(g, x, y + corner, width, height - (corner << 1), color);
    
    int r = corner << 2;
    for (int i = 0; i < corner; i++) {
      r = (r >> 1) + 1;
      

      g.drawLine(x + (r >> 1), y + i, x + width - (r >> 1) - 1, y + i);
      

      g.drawLine(x + (r >> 1), y + height - i - 1, x + width - (r >> 1) - 1, y + height - i - 1);
    }
    
    popClip(g);
  }
  
  /**
   * Square-cornered box. The color's alpha is passed through unchanged, so on the alpha path 0
   * draws nothing and 252 and up fill opaquely.
   */
  public static void drawBox(Graphics g, int x, int y, int width, int height, int color)
  {
    if (AppSettings.supportsAlpha) {
      drawPanel(g, x, y, width, height, color, 0);
    } else {
      drawRoundedBoxCorners(g, x, y, width, height, color, 0);
    }
  }
  

  /**
   * Native fonts are always drawn TOP|LEFT and shifted down by that font's fontTopPadding entry.
   * Bitmap glyphs advance x by each glyph's width.
   */
  public static void drawChars(Graphics g, int font, char[] chars, int offset, int length, int x, int y, int anchor)
  {
    // Font ids from 6 up are bitmap fonts drawn glyph by glyph
    if ((font = AppSettings.resolveFont(font)) >= 6)
    {
      BrowserSession bitmapFont = AppSettings.customFont(font);
      bitmapFont.setColor(g.getColor());
      for (int i = offset; i < offset + length; i++) {
        x += bitmapFont.drawChar(g, chars[i], x, y);
      }
    } else {
      // A resolved id below 6 indexes both AppSettings.fonts and fontTopPadding, so both arrays
      // need entries for ids 0 to 5.
      g.setFont(AppSettings.fonts[font]);
      // The flag chooses between drawing a new String built from the slice and calling drawChars
      // directly; both use the same position and anchor.
      if (AppSettings.drawCharsAsString) {
        g.drawString(new String(chars, offset, length), x, y + AppSettings.fontTopPadding[font], Graphics.TOP | Graphics.LEFT);
      }
      else {
        g.drawChars(chars, offset, length, x, y + AppSettings.fontTopPadding[font], Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  

  /**
   * Bitmap fonts are drawn glyph by glyph starting at x. Native fonts draw the whole string
   * TOP|LEFT, shifted down by fontTopPadding.
   */
  public static void drawString(Graphics g, int font, String text, int x, int y, int anchor, int maxWidth)
  {
    if ((font = AppSettings.resolveFont(font)) >= 6) {
      anchor = 20;
      BrowserSession bitmapFont = AppSettings.customFont(font);
      int len = text.length();
      if (len != 0) {
        if ((anchor & 0x1) != 0) {
          x -= bitmapFont.stringWidth(text) >> 1;
        }
        else if ((anchor & 0x8) != 0) {
          x -= bitmapFont.stringWidth(text);
        }
        
        // The clip is saved before the glyph loop and restored after it, so clip changes made
        // inside the loop do not reach the caller.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        bitmapFont.setColor(g.getColor());
        for (int i = 0; i < len; i++) {
          char c = text.charAt(i);
          int charWidth = bitmapFont.drawChar(g, c, x, y);
          if (x + charWidth > Integer.MAX_VALUE) {
            int clipStart = AppSettings.max(Integer.MAX_VALUE, clipX);
            
            g.setClip(clipStart, clipY, clipWidth + clipX - clipStart, clipHeight);
            i--;
          } else {
            x += charWidth;
          }
        }
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    } else {
      g.setFont(AppSettings.fonts[font]);
      g.drawString(text, x, y + AppSettings.fontTopPadding[font], Graphics.TOP | Graphics.LEFT);
    }
  }
  

  /**
   * Any Throwable from Image.createImage, out-of-memory included, makes this return null.
   */
  public static Image createImageFromBytes(byte[] data, int offset, int length)
  {
    try
    {
      return Image.createImage(data, offset, length);
    }
    catch (Throwable error) {}
    return null;
  }
  

  /**
   * Picks a decoder from the first byte and the flags. scalePercent is in 1/256 units, so 256
   * means unscaled. Returns null on failure, on zero height, and when scaling is requested but
   * disabled. For 'R' or 'C' data with an out array of exactly three slots, it stores the pixels,
   * width and height there and returns null.
   */
  public static Image decodeImage(byte[] data, int offset, int length, int scalePercent, Object[] out)
  {
    Image img = null;
    int attempt = 1;
    while (true) {
      try {
        // Copies the slice so later code works from offset 0. On the retry the copy is skipped,
        // because offset is already 0.
        if ((AppSettings.copyImageData) && (offset != 0)) {
          byte[] tmp = new byte[length];
          System.arraycopy(data, offset, tmp, 0, length);
          data = tmp;
          offset = 0;
        }
        
        // 'R' marks raw ARGB pixels, 'C' inflated 4-bit-per-channel ARGB pixels
        if ((data[offset] == 82) || (data[offset] == 67))
        {
          // Width and height are one unsigned byte each, so these formats hold at most 255 by 255
          // pixels.
          int width = data[(offset + 1)] & 0xFF;
          int height = data[(offset + 2)] & 0xFF;
          try {
            int[] pixels = new int[width * height];
            if (data[offset] == 82)
            {
              // In 'R' data each pixel follows the 3-byte header as 4 big-endian bytes: A, R, G,
              // B.
              offset += 3;
              for (int i = 0; i < width * height; i++)
              {
                pixels[i] = (((data[offset] & 0xFF) << 24) + ((data[(offset + 1)] & 0xFF) << 16) + ((data[(offset + 2)] & 0xFF) << 8) + (data[(offset + 3)] & 0xFF));
                
                offset += 4;
              }
            }
            else {
              // 'C' data inflates to 2 bytes per pixel: the first holds alpha in the high nibble
              // and red in the low, the second holds green and blue. Each nibble is copied into
              // both halves of its byte, so 0xA becomes 0xAA and 0xF becomes 255.
              byte[] pixelData = new byte[(width * height << 1)];
              BrowserSession inflater = new BrowserSession(pixelData);
              inflater.setInput(data, offset + 3, length - 3);
              inflater.inflate(null, 0, pixelData.length);
              for (int i = 0; i < width * height << 1; i++) {
                int alpha = (pixelData[i] & 0xF0) >>> 4 | pixelData[i] & 0xF0;
                int red = (pixelData[i] & 0xF) << 4 | pixelData[i] & 0xF;
                // i advances twice per pixel, so after the second increment i >> 1 is the pixel
                // index; bytes 2 and 3 land in pixel 1.
                i++;
                pixels[(i >> 1)] = ((alpha << 24) + (red << 16) + (((pixelData[i] & 0xF0) >>> 4 | pixelData[i] & 0xF0) << 8) + ((pixelData[i] & 0xF) << 4 | pixelData[i] & 0xF));
              }
            }
            if ((out != null) && (out.length == 3)) {
              out[0] = pixels;
              out[1] = new Integer(width);
              out[2] = new Integer(height);
              return null;
            }
            return img = createRgbImage(pixels, width, height, true);
          } catch (Throwable error) {
            return null;
          }
        }
        
        // -119 (0x89) is the first byte of a PNG signature
        if ((AppSettings.nativeImageDecoding) || (data[offset] == -119))
        {
          img = createImageFromBytes(data, offset, length);
          
          // Rescaling happens only through getRGB. The drawRGB and scaling-disabled flags make
          // this return null rather than an unscaled image.
          if (scalePercent != 256)
          {
            if (AppSettings.useDrawRgb) return null;
            if (AppSettings.nativeScalingDisabled) return null;
            if (AppSettings.scalingDisabled) { return null;
            }
            // PNG data keeps its alpha through scaling; other natively decoded data is made
            // opaque.
            boolean useAlpha = data[offset] == -119;
            
            if (img != null) {
              // Rounds h * scalePercent / 256 up in 16.16 fixed point. Height 101 at scale 128
              // gives 50.5, which rounds up to 51; height 100 gives exactly 50.
              int scaledHeight = (img.getHeight() * scalePercent << 8) + 65535 >> 16;
              int originalHeight = img.getHeight();
              int originalWidth = img.getWidth();
              int scaledWidth = scaleDimension(originalWidth, originalHeight, scaledHeight);
              if ((originalWidth != scaledWidth) || (originalHeight != scaledHeight)) {
                int[] pixels = new int[originalWidth * originalHeight];
                img.getRGB(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight);
                int[] scaledPixels = scalePixels(pixels, originalWidth, originalHeight, scaledHeight, true, useAlpha);
                img = createRgbImage(scaledPixels, scaledPixels.length / scaledHeight, scaledHeight, true);
              }
            }
          }
        } else {
          ImageDecoder decoder = new ImageDecoder();
          if (scalePercent == 256)
          {
            // Success means a 0 return and a non-zero size, and the pixels are used without alpha.
            if ((decoder.decode(data, offset, length, 0, false) == 0) && (decoder.width != 0) && (decoder.height != 0)) {
              img = createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
            }
          } else {
            if (AppSettings.scalingDisabled) return null;
            // Stops at the largest d whose 256 >> d still exceeds scalePercent. For scalePercent
            // 40, d = 3 gives 32 <= 40 and moves on, while d = 2 gives 64 > 40 and stops, so d = 2
            // is passed to the decoder.
            int scaleDivisor; for (scaleDivisor = 3; 256 >> scaleDivisor <= scalePercent; scaleDivisor--) {}
            
            // The first pass, with the last argument true, returns packed dimensions. If either
            // 16-bit half, shifted right by the divisor, is 0, null is returned.
            int originalDimensions = decoder.decode(data, offset, length, scaleDivisor, true);
            if (((originalDimensions & 0xFFFF0000) >> scaleDivisor + 16 == 0) || ((originalDimensions & 0xFFFF) >> scaleDivisor == 0))
            {
              return null;
            }
            
            if (decoder.decode(data, offset, length, scaleDivisor, false) == 0) {
              // The target height comes from decoder.fullHeight rather than decoder.height.
              int scaledHeight = (decoder.fullHeight * scalePercent << 8) + 65535 >> 16;
              int[] scaledPixels = scalePixels(decoder.pixels, decoder.width, decoder.height, scaledHeight, true, false);
              img = createRgbImage(scaledPixels, scaledPixels.length / scaledHeight, scaledHeight, true);
            }
          }
        }
        // A zero-height image counts as a failure.
        if ((img != null) && (img.getHeight() == 0)) {
          img = null;
        }
        
        return img;
      } catch (Throwable oomError) {
        // Free memory and try once more
        if ((img == null) && (attempt < 2)) {
          // On the only retry previous is 0, so freeMemory is passed 0.
          int previous = attempt - 1;
          // Retries only when no image exists yet and this is the first attempt.
          App.freeMemory(((previous | -previous) >>> 31) * 3);
          attempt++;
          continue;
        }
        // On a second failure, or a failure after img was set, returns img as it stands, which may
        // be null.
        return img;
      }
    }
  }
  
  private static int scaleDimension(int originalSize, int originalLength, int newLength)
  {
    // Proportional size, never below 1. Width 200 at height 100 scaled to height 50 gives 100;
    // width 1 gives 0, raised to 1.
    return AppSettings.max(1, originalSize * newLength / originalLength);
  }
  
  private static int[] scalePixels(int[] pixels, int width, int height, int scaledHeight, boolean smooth, boolean keepAlpha)
  {
    // When the size is unchanged, the input array itself is returned.
    int scaledWidth = scaleDimension(width, height, scaledHeight);
    if ((width == scaledWidth) && (height == scaledHeight)) {
      return pixels;
    }
    // One 8.8 ratio taken from the heights serves both axes. Height 100 to 50 gives 512 (2.0), so
    // srcY = 2y and the fraction dy is 0.
    int scaleFactor = (height << 8) / scaledHeight;
    int[] scaled = new int[scaledWidth * scaledHeight];
    
    for (int y = 0; y < scaledHeight; y++) {
      int srcY = y * scaleFactor >> 8;
      srcY = AppSettings.min(srcY, height);
      // dy and dx are fractional parts in 0..255 and serve as bilinear weights.
      int dy = y * scaleFactor - (srcY << 8);
      for (int x = 0; x < scaledWidth; x++) {
        int srcX = x * scaleFactor >> 8;
        srcX = AppSettings.min(srcX, width);
        int offset = scaledWidth * y + x;
        
        if (smooth) {
          int dx = x * scaleFactor - (srcX << 8);
          // Neighbours clamp to the last row and column, so edge pixels blend with themselves.
          int srcX1 = AppSettings.min(srcX + 1, width - 1);
          int srcY1 = AppSettings.min(srcY + 1, height - 1);
          

          int topLeft = pixels[(width * srcY + srcX)];
          int topRight = pixels[(width * srcY + srcX1)];
          int bottomLeft = pixels[(width * srcY1 + srcX)];
          int bottomRight = pixels[(width * srcY1 + srcX1)];
          

          scaled[offset] = 0;
          
          // Bilinear blend per channel
          int shift = keepAlpha ? 24 : 16;
          // Starting at 24 also blends alpha. Starting at 16 blends only RGB, and alpha is forced
          // to 0xFF after the blend.
          for (; shift >= 0; shift -= 8) {
            // The four weights sum to 255 * 255 = 65025 for any dx and dy, so dividing by it keeps
            // each channel in 0..255.
            int value = (AppSettings.extractByte(topLeft, shift) * (255 - dx) * (255 - dy) + AppSettings.extractByte(topRight, shift) * dx * (255 - dy) + AppSettings.extractByte(bottomLeft, shift) * (255 - dx) * dy + AppSettings.extractByte(bottomRight, shift) * dx * dy) / 65025;
            

            scaled[offset] += (value << shift);
          }
        }
        else
        {
          scaled[offset] = pixels[(width * srcY + srcX)];
        }
        
        if (!keepAlpha) {
          scaled[offset] |= 0xFF000000;
        }
      }
    }
    return scaled;
  }
  

  /**
   * Saves the current clip and narrows it to its intersection with the given rectangle. The newest
   * saved clip lives in AppSettings fields flagged by clipSaved, and any older one is moved onto
   * clipStack first. Each call must be matched by one popClip, in reverse order.
   */
  public static void pushClip(Graphics g, int x, int y, int width, int height)
  {
    if (AppSettings.clipSaved) { int[] savedClip = new int[4];
      savedClip[0] = AppSettings.savedClipX;
      savedClip[1] = AppSettings.savedClipY;
      savedClip[2] = AppSettings.savedClipWidth;
      savedClip[3] = AppSettings.savedClipHeight;
      AppSettings.clipStack.push(savedClip);
    }
    
    AppSettings.clipSaved = true;
    
    AppSettings.savedClipX = g.getClipX();
    AppSettings.savedClipY = g.getClipY();
    AppSettings.savedClipWidth = g.getClipWidth();
    AppSettings.savedClipHeight = g.getClipHeight();
    
    int clipX = AppSettings.savedClipX;
    int clipY = AppSettings.savedClipY;
    int clipWidth = AppSettings.savedClipWidth;
    int clipHeight = AppSettings.savedClipHeight;
    
    // Clip to the intersection of the requested rectangle and the current clip
    if (rectsIntersect(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
      int newWidth;
      int newHeight;
      if (x >= clipX) {
        // Width is the nearer right edge minus the larger left edge. A rectangle at x=10, w=50
        // inside a clip at x=0, w=40 gives 40 - 10 = 30, so the clip becomes x=10, w=30.
        if (clipX + clipWidth <= x + width) newWidth = clipX + clipWidth - x; else
          newWidth = width;
        } else if (x + width <= clipX + clipWidth) newWidth = x + width - clipX; else {
        newWidth = clipWidth;
      }
      if (y >= clipY) {
        if (clipY + clipHeight <= y + height) newHeight = clipY + clipHeight - y; else
          newHeight = height;
        } else if (y + height <= clipY + clipHeight) newHeight = y + height - clipY; else {
        newHeight = clipHeight;
      }
      g.setClip(AppSettings.max(x, clipX), AppSettings.max(y, clipY), newWidth, newHeight);
    } else {
      // With no overlap the clip is set empty, so nothing is drawn until the matching popClip,
      // which restores the saved clip.
      g.setClip(0, 0, 0, 0);
    }
  }
  

  /**
   * Restores from the fields when they hold a clip, and from clipStack otherwise. After two nested
   * pushes, the first pop uses the fields and the second uses the stack.
   */
  public static void popClip(Graphics g)
  {
    if (AppSettings.clipSaved) {
      AppSettings.clipSaved = false;
      g.setClip(AppSettings.savedClipX, AppSettings.savedClipY, AppSettings.savedClipWidth, AppSettings.savedClipHeight); return;
    }
    int[] savedClip = (int[])AppSettings.clipStack.pop();
    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
  }
  

  public static void fillColorRect(Graphics g, int x, int y, int width, int height, int color)
  {
    g.setColor(color);
    
    // On this path the fill is bounded by the clip intersection, and nothing is filled when that
    // intersection is empty.
    if (AppSettings.fillViaClip) {
      pushClip(g, x, y, width, height);
      
      x = g.getClipX();
      y = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      
      if ((clipHeight > 0) && (clipWidth > 0))
      {
        g.fillRect(x, y, clipWidth, clipHeight);
        

        g.drawLine(x, y + clipHeight - 1, x + clipWidth - 1, y + clipHeight - 1);
      }
      
      popClip(g);
    }
    else
    {
      g.fillRect(x, y, width, height);
    }
  }
  
  /**
   * drawTiledRegion returns at once for a zero source width or height, so only the last call here
   * draws, tiling the whole image over the box.
   */
  public static void drawNineSlice(Graphics g, Image image, int x, int y, int width, int height)
  {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    
    int leftWidth = Math.min(imageWidth, width);
    int rightWidth = Math.min(imageWidth, width - leftWidth);
    

    drawTiledRegion(g, image, 0, 0, 0, imageHeight, x, y, 0, height);
    
    drawTiledRegion(g, image, 0, 0, imageWidth, 0, x + leftWidth, y, width - leftWidth - rightWidth, 0);
    
    drawTiledRegion(g, image, imageWidth, 0, 0, imageHeight, x + width, y, 0, height);
    
    drawTiledRegion(g, image, 0, imageHeight, imageWidth, 0, x + leftWidth, y + height, width - leftWidth - rightWidth, 0);
    
    drawTiledRegion(g, image, 0, 0, imageWidth, imageHeight, x, y, width, height);
  }
  

  /**
   * When the sizes match, the source region is drawn once. Otherwise the clip is narrowed to the
   * destination, copies are tiled across it, and the old clip is restored.
   */
  private static void drawTiledRegion(Graphics g, Image image, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight)
  {
    if ((srcWidth <= 0) || (srcHeight <= 0)) {
      return;
    }
    
    if ((dstWidth == srcWidth) && (dstHeight == srcHeight)) {
      g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
      return;
    }
    

    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    

    // Intersecting with the old clip keeps drawing inside the area the caller allowed. Because
    // clipX is never left of dstX, the remainder below is never negative.
    int clipX = Math.max(oldClipX, dstX);
    int clipY = Math.max(oldClipY, dstY);
    int clipWidth = Math.min(oldClipX + oldClipWidth, dstX + dstWidth) - clipX;
    int clipHeight = Math.min(oldClipY + oldClipHeight, dstY + dstHeight) - clipY;
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    

    int endX = Math.min(dstX + dstWidth, clipX + clipWidth);
    int endY = Math.min(dstY + dstHeight, clipY + clipHeight);
    
    // Start on the tile grid that covers the visible area
    int x = clipX - (clipX - dstX) % srcWidth;
    // Example: dstX 10, srcWidth 16, clipX 30 gives (30 - 10) % 16 = 4, so tiling starts at 26, a
    // grid point 16 past dstX, and tiles left of the clip are skipped.
    int y = clipY - (clipY - dstY) % srcHeight;
    

    for (; y < endY; y += srcHeight) {
      for (int sx = x; sx < endX; sx += srcWidth) {
        g.drawRegion(image, srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, sx, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
  }
}
