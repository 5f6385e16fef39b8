/**
 * Draws into one shared int pixel array of packed 0xRRGGBB values, all through static state.
 * setPixels installs the array and its size and resets the clip rectangle, which setClipBounds or
 * setViewport can later change. Every drawing method clips against that rectangle and addresses a
 * pixel as x + y * width. Solid fills write the colour directly, while the blended methods mix
 * each channel as (colour * alpha + old * (256 - alpha)) >> 8. setPixels must run before any
 * drawing.
 */
public class PixelRaster extends Config {

    /**
     * shade becomes 168 whenever brightness differs from minLimit and keeps its value when they
     * are equal; height is set on both branches.
     */
    public static void setPixels(int width, int[] pixels, int height, int brightness) {
        PixelRaster.pixels = pixels;
        PixelRaster.width = width;

        if (brightness >= PixelRaster.minLimit) {

            if (brightness > PixelRaster.minLimit) {
                brightness = 168;
                PixelRaster.shade = brightness;
            }

            PixelRaster.height = height;
        } else {
            brightness = 168;
            PixelRaster.shade = brightness;
            PixelRaster.height = height;
        }

        // The argument order is top, toggle flag, right, bottom, left, so this clips to the whole
        // surface without flipping toggle.
        setClipBounds(0, 0, width, height, 0);

    }

    /**
     * Resets the clip to the whole surface. centerX is refreshed only when the argument equals
     * sentinel, and centerY is left as it was.
     */
    public static void setViewport(int sentinel) {
        PixelRaster.clipLeft = 0;
        PixelRaster.clipTop = 0;
        PixelRaster.clipRight = PixelRaster.width;
        PixelRaster.clipBottom = PixelRaster.height;
        PixelRaster.maxX = PixelRaster.clipRight - 1;

        if (sentinel == PixelRaster.sentinel) {
            PixelRaster.centerX = PixelRaster.clipRight / 2;
        }
    }

    /**
     * Clamps left and top to zero and right and bottom to the surface size, but does not check
     * that right exceeds left. centerX and centerY are half of clipRight and clipBottom, not the
     * middle of the clip: with left 100 and right 300, centerX is 150.
     */
    public static void setClipBounds(int clipTop, int toggleFlag, int clipRight, int clipBottom, int clipLeft) {
        if (clipLeft < 0) {
            clipLeft = 0;
        }
        if (clipTop < 0) {
            clipTop = 0;
        }
        if (clipRight > PixelRaster.width) {
            clipRight = PixelRaster.width;
        }
        if (clipBottom > PixelRaster.height) {
            clipBottom = PixelRaster.height;
        }
        PixelRaster.clipLeft = clipLeft;
        if (toggleFlag != 0) {
            PixelRaster.toggle = !PixelRaster.toggle;
        }
        PixelRaster.clipTop = clipTop;
        PixelRaster.clipRight = clipRight;
        PixelRaster.clipBottom = clipBottom;
        PixelRaster.maxX = PixelRaster.clipRight - 1;
        PixelRaster.centerX = PixelRaster.clipRight / 2;
        PixelRaster.centerY = PixelRaster.clipBottom / 2;
    }

    /**
     * A true flag returns without touching the array; otherwise all width * height entries become
     * 0.
     */
    public static void clearPixels(boolean flag) {
        int arraySize = width * height;
        if (flag) {
            return;
        }
        for (int i = 0; i < arraySize; i++) {
            pixels[i] = 0;
        }
    }

    /**
     * Clips the rectangle, then blends it one row at a time. A rectangle wholly outside the clip
     * ends up with a zero or negative width or height, so the loops draw nothing.
     */
    public static void fillRectBlended(int color, int y, int size, int rectHeight, int alpha, int rectWidth, int x) {
        if (x < clipLeft) {
            int dx = clipLeft - x;
            rectWidth -= dx;
            x = clipLeft;
        }
        if (y < clipTop) {
            int dy = clipTop - y;
            rectHeight -= dy;
            y = clipTop;
        }
        if (x + rectWidth > clipRight) {
            rectWidth = clipRight - x;
        }
        if (y + rectHeight > clipBottom) {
            rectHeight = clipBottom - y;
        }
        int maxBrightness = 256;
        int dr = maxBrightness - alpha;
        int brightnessF = (color >> 16 & 0xff) * alpha;
        int brightnessFF = (color >> 8 & 0xff) * alpha;
        int brightnessS = (color & 0xff) * alpha;
        // fails on a zero size
        int max = 34 / size;
        // Stride from the end of one clipped row to the start of the next: with width 640 and
        // rectWidth 100 it skips 540 entries.
        int w_minus_y = width - rectWidth;
        int hxw = x + y * width;
        for (int bx = 0; bx < rectHeight; bx++) {
            for (int by = -rectWidth; by < 0; by++) {
                int v_r = (pixels[hxw] >> 16) & 0xff;
                int v_g = (pixels[hxw] >> 8) & 0xff;
                int v_b = (pixels[hxw] >> 0) & 0xff;
                // Addition binds tighter than the shift, so this is (colour * alpha + old * (256 -
                // alpha)) >> 8; red 255 at alpha 128 over black gives 32640 >> 8 = 127.
                int brightC = brightnessF + (v_r * dr) >> 8;
                int brightG = brightnessFF + (v_g * dr) >> 8;
                int brightB = brightnessS + (v_b * dr) >> 8;
                pixels[hxw] = (brightC << 16) + (brightG << 8) + brightB;
                hxw++;
            }
            hxw += w_minus_y;
        }

    }

    /**
     * Clips like fillRectBlended and writes color unblended; only a negative flag reaches the
     * drawing loops.
     */
    public static void fillRect(int color, int flag, int rectWidth, int x, int y, int rectHeight) {
        if (x < clipLeft) {
            rectWidth -= clipLeft - x;
            x = clipLeft;
        }
        if (y < clipTop) {
            rectHeight -= clipTop - y;
            y = clipTop;
        }
        if (x + rectWidth > clipRight) {
            rectWidth = clipRight - x;
        }
        if (y + rectHeight > clipBottom) {
            rectHeight = clipBottom - y;
        }
        int yOff = width - rectWidth;
        // a non-negative flag never leaves this loop
        while (flag >= 0) {
            altToggle = !altToggle;
        }
        int dx = x + y * width;
        // Counting up from the negated sizes to zero skips the loops when a clipped size is zero
        // or negative.
        for (int x1 = -rectHeight; x1 < 0; x1++) {
            for (int y1 = -rectWidth; y1 < 0; y1++) {
                pixels[dx] = color;
                dx++;
            }
            dx += yOff;
        }
    }

    /**
     * Only a negative flag draws, and a row outside the clip draws nothing. The width parameter
     * hides the field of the same name, so the row offset uses PixelRaster.width.
     */
    public static void drawHorizontalLine(int y, int x, int color, int width, int flag) {
        if (flag >= 0) {
            return;
        }
        if (y < clipTop) {
            return;
        }
        if (y >= clipBottom) {
            return;
        }
        if (x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (x + width > clipRight) {
            width = clipRight - x;
        }
        int dx = x + y * PixelRaster.width;
        for (int cx = 0; cx < width; cx++) {
            pixels[dx + cx] = color;
        }
    }

    /**
     * Draws the top and bottom rows and the left and right columns at full height, so each corner
     * pixel is written twice with the same colour. The arguments -81 and 88 are the values the
     * line methods need to draw without returning early or spinning, and flag 23829 skips the spin
     * here.
     */
    public static void drawRectOutline(int color, int x, int rectWidth, int flag, int rectHeight, int y) {
        drawHorizontalLine(y, x, color, rectWidth, -81);
        drawHorizontalLine(y + rectHeight - 1, x, color, rectWidth, -81);
        drawVerticalLine(color, rectHeight, (byte) 88, x, y);
        if (flag != 23829) {
            // busy-waits until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
        }
        drawVerticalLine(color, rectHeight, (byte) 88, x + rectWidth - 1, y);
    }

    /**
     * Only the top edge is drawn unless flag is negative. The side edges start one row down and
     * are two rows shorter, so no corner pixel is blended twice; a height under 3 leaves no rows
     * for them.
     */
    public static void drawRectBorderBlended(int x, int color, int alpha, int rectWidth, int y, int flag, int rectHeight) {
        blendHorizontalLine(y, color, rectWidth, x, alpha, 0);

        if (flag >= 0) {
            return;
        }
        blendHorizontalLine(y + rectHeight - 1, color, rectWidth, x, alpha, 0);
        if (rectHeight < 3) {
            return;
        }
        blendVerticalLine(969, x, y + 1, alpha, color, rectHeight - 2);
        blendVerticalLine(969, x + rectWidth - 1, y + 1, alpha, color, rectHeight - 2);
    }

    /**
     * A non-zero flag returns after the clipping and setup without blending anything.
     */
    public static void blendHorizontalLine(int y, int color, int length, int x, int alpha, int flag) {

        int maxBrightness = 256;
        if (y < clipTop) {
            return;
        }
        if (y >= clipBottom) {
            return;
        }

        if (x < clipLeft) {
            length -= clipLeft - x;
            x = clipLeft;
        }

        if ((x + length) > clipRight) {
            length = clipRight - x;
        }

        int brightness_dr = maxBrightness - alpha;
        int brightnessF = ((color >> 16) & 0xff) * alpha;
        int brightnessFF = ((color >> 8) & 0xff) * alpha;
        int brightnessS = (color & 0xff) * alpha;

        int hxw = x + (y * width);

        if (flag != 0) {
            return;
        }
        for (int bx = 0; bx < length; bx++) {
            int v_r = ((pixels[hxw] >> 16) & 0xff);
            int v_g = ((pixels[hxw] >> 8) & 0xff);
            int v_b = ((pixels[hxw] >> 0) & 0xff);
            v_r = brightnessF + (v_r * brightness_dr) >> 8;
            v_g = brightnessFF + (v_g * brightness_dr) >> 8;
            v_b = brightnessS + (v_b * brightness_dr) >> 8;
            pixels[hxw++] = (v_r << 16) + (v_g << 8) + v_b;
        }

    }

    /**
     * Blends a column, stepping one full surface row per pixel; a column left or right of the clip
     * draws nothing.
     */
    public static void blendVerticalLine(int flag, int x, int y, int alpha, int color, int length) {
        int maxBrightness = 256;
        if (x < clipLeft) {
            return;
        }
        if (x >= clipRight) {
            return;
        }
        if (y < clipTop) {
            length -= clipTop - y;
            y = clipTop;
        }
        if (y + length > clipBottom) {
            length = clipBottom - y;
        }
        int brightness_dr = maxBrightness - alpha;

        int brightnessF = ((color >> 16) & 0xff) * alpha;
        int brightnessFF = ((color >> 8) & 0xff) * alpha;
        int brightnessS = (color & 0xff) * alpha;

        int hxw = x + (y * PixelRaster.width);
        for (int cy = 0; cy < length; cy++) {
            int v_r = ((pixels[hxw] >> 16) & 0xff);
            int v_g = ((pixels[hxw] >> 8) & 0xff);
            int v_b = ((pixels[hxw] >> 0) & 0xff);
            v_r = brightnessF + (v_r * brightness_dr) >> 8;
            v_g = brightnessFF + (v_g * brightness_dr) >> 8;
            v_b = brightnessS + (v_b * brightness_dr) >> 8;
            pixels[hxw] = (v_r << 16) + (v_g << 8) + v_b;
            hxw += PixelRaster.width;
        }

    }

    /**
     * Writes a solid column; a start at or below clipBottom leaves length zero or negative, so the
     * loop does not run.
     */
    public static void drawVerticalLine(int color, int length, byte flag, int x, int y) {
        if (x < clipLeft) {
            return;
        }
        if (x >= clipRight) {
            return;
        }
        if (y < clipTop) {
            length -= clipTop - y;
            y = clipTop;
        }
        if (y + length > clipBottom) {
            length = clipBottom - y;
        }

        int hxw = x + (y * width);
        if (flag != 88) {
            // busy-waits until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
        }
        for (int cy = 0; cy < length; cy++) {
            pixels[hxw + (cy * width)] = color;
        }
    }

    /**
     * Flipped by setClipBounds whenever its toggle flag is non-zero.
     */
    private static boolean toggle = true;
    private static int minLimit = 6;
    private static int sentinel = 43417;
    private static int bias = -426;
    private static byte mask = (byte) 79;
    /**
     * Flipped repeatedly by the loop in fillRect.
     */
    private static boolean altToggle;
    private static int shade = 851;
    public static int[] pixels;
    public static int width;
    public static int height;
    public static int clipTop;
    public static int clipBottom;
    public static int clipLeft;
    public static int clipRight;
    /**
     * Last column inside the clip, set to clipRight - 1 by setViewport and setClipBounds.
     */
    public static int maxX;
    public static int centerX;
    public static int centerY;
}
