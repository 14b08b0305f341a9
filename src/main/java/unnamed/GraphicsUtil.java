package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {

    // Draws a gradient rectangle from color A to color B, vertical or horizontal
    public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int colorFrom, int colorTo, boolean vertical) {
        if (!vertical) { // Horizontal gradient
            // Builds one row of w colors and stamps it once per scanline. w and h must be at least
            // 1: gradientColors returns null for fewer steps, and reading its length then throws
            // NullPointerException.
            int[] gradientColors = gradientColors(colorFrom, colorTo, w);
            Image gradImg = Image.createRGBImage(gradientColors, gradientColors.length, 1, false);
            for (int i = 0; i < h; i++) {
                g.drawImage(gradImg, x, y + i, Graphics.TOP | Graphics.LEFT);
            }
        } else { // Vertical gradient
            int[] gradientColors = gradientColors(colorFrom, colorTo, h);
            Image gradImg = Image.createRGBImage(gradientColors, 1, gradientColors.length, false);
            // The same strip as a single column of h pixels, repeated once for each of the w
            // columns.
            for (int i = 0; i < w; i++) {
                g.drawImage(gradImg, x + i, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Generates an array of interpolated colors between two RGB colors
    public static int[] gradientColors(int startColor, int endColor, int steps) {
        int[] colorsRGB1 = toRgbComponents(startColor);
        int[] colorsRGB2 = toRgbComponents(endColor);
        if (steps >= 1 && colorsRGB1 != null && colorsRGB2 != null) {
            int[] gradientColors = new int[steps];
            // The endpoints keep the full input ints, including any high byte, while interior
            // entries are rebuilt from RGB only. With steps == 1 the single entry ends up as
            // endColor, and divisor 0 is never used.
            gradientColors[0] = startColor;
            gradientColors[gradientColors.length - 1] = endColor;
            int divisor = steps - 1;
            int diffRed = colorsRGB2[0] - colorsRGB1[0];
            int diffGreen = colorsRGB2[1] - colorsRGB1[1];
            int diffBlue = colorsRGB2[2] - colorsRGB1[2];

            for (int i = 1; i < gradientColors.length - 1; i++) {
                // Integer division truncates toward zero. Example: black to 0xFF0000 in 5 steps
                // gives divisor 4 and red values 63, 127 and 191 for i = 1..3. Results stay
                // between the two endpoints, so fromRgbComponents never falls back to its default
                // here.
                int red = colorsRGB1[0] + diffRed * i / divisor;
                int green = colorsRGB1[1] + diffGreen * i / divisor;
                int blue = colorsRGB1[2] + diffBlue * i / divisor;
                gradientColors[i] = fromRgbComponents(new int[]{red, green, blue});
            }
            return gradientColors;
        } else {
            return null;
        }
    }

    // Converts an RGB int color value to its red, green, blue components
    public static int[] toRgbComponents(int rgbColor) {
        int[] rgbComponents = new int[3];
        // The top byte is masked off, so each component is in 0..255.
        rgbComponents[0] = (rgbColor & 0x00FF0000) >> 16;
        rgbComponents[1] = (rgbColor & 0x0000FF00) >> 8;
        rgbComponents[2] = rgbColor & 0x000000FF;
        return rgbComponents;
    }

    // Creates an RGB color value from red, green, blue components
    public static int fromRgbComponents(int[] rgbComponents) {
        if (rgbComponents != null && rgbComponents.length == 3) {
            if (rgbComponents[0] >= 0 && rgbComponents[0] <= 255 &&
                    rgbComponents[1] >= 0 && rgbComponents[1] <= 255 &&
                    rgbComponents[2] >= 0 && rgbComponents[2] <= 255) {
                int r = rgbComponents[0] << 16;
                int g = rgbComponents[1] << 8;
                int b = rgbComponents[2];
                return r | g | b;
            }
        }
        // Callers cannot tell this fallback from a real input of the same value.
        return 0x000FFFFF; // Return some default color if invalid input
    }

    // Draws a region, then resets the clip to the full screen
    public static void drawRegionClipped(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy) {
        drawRegionIfFits(g, img, x, y, w, h, transform, dx, dy, 0);
        // The clip is reset even when the region was skipped, so any clip the caller had is lost.
        g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
    }

    // Draws region only if it fits inside the image bounds
    public static void drawRegionIfFits(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int unused) {
        // Only the right and bottom edges are checked, and a region that overruns the image is
        // skipped silently. Anchor 0 is treated by MIDP as TOP | LEFT. The last parameter is
        // ignored.
        if (img != null && x + w <= img.getWidth() && y + h <= img.getHeight()) {
            g.drawRegion(img, x, y, w, h, transform, dx, dy, 0);
        }
    }

    // Renders a string of digit characters as sprite images with text clipping
    public static void drawDigits(Graphics g, Image digitSheet, String digits, int x, int y, int glyphWidth, int gap) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = 0; i < digits.length(); i++) {
            // For a one-character string, String.hashCode() equals that character's code, so '0'
            // gives 48.
            int digit = digits.substring(i, i + 1).hashCode();
            int drawX = i * (glyphWidth + gap) + x;
            int drawY = y;

            if (digit == 47) digit = 58; // Replace '/' with ':'
            if (digit == 120) digit = 58; // Replace 'x' with ':'
            if (digit == 45) digit = 58; // Replace '-' with ':'

            int offset = digit - 48; // Glyph index in the sheet (digits 0..9, ':' is 10)
            // setClip replaces the clip rather than intersecting it, which is why the caller's
            // clip was saved above and is restored after the loop. The sheet is a horizontal
            // strip: clipping to one cell and shifting the sheet left selects a glyph. Example:
            // '3' with glyphWidth 10 draws the sheet at drawX - 30. Characters other than '0'..':'
            // and the three mapped ones give offsets outside that range.
            g.setClip(drawX, drawY, glyphWidth, digitSheet.getHeight());
            g.drawImage(digitSheet, drawX - offset * glyphWidth, drawY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH); // Restore original clip
    }
}
