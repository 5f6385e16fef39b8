/**
 * Holds one image either as palette indices (pixels2 with palette) read from an archive frame, or
 * as a zero-filled int array (pixels), and draws it into the shared PixelRaster target with
 * clipping. The image may be smaller than its canvas and sits at offsetX and offsetY inside it;
 * downscale, expandToCanvas and the flips rebuild pixels2 and keep those offsets consistent with
 * the canvas. draw and drawRows handle the indexed form and treat index 0 as transparent, while
 * drawSprite copies the int form and skips zero values. The static key used when loading is shared
 * by every instance.
 */
public final class Sprite extends PixelRaster {

    /**
     * Key passed to both ByteReader streams by the archive constructor; it is static, so
     * expandToCanvas(true) changes it for every later load.
     */
    private static int key;
    private boolean smoothing = true;
    private boolean mirrored = true;
    private int transparentColor = -22136;
    private int frameDelay = 6;
    public byte[] pixels2;
    public int[] palette;
    public int width2;
    public int height2;
    public int offsetX;
    public int offsetY;
    public int canvasWidth;
    public int canvasHeight;
    public int[] pixels;
    /**
     * Entry 1 is appended to the requested name to form the pixel file name; entry 0 names the
     * metadata file read alongside it.
     */
    private static String[] strings = { out(""), out("") };

    public Sprite(int width, int height) {
        pixels = new int[width * height];
        width2 = canvasWidth = width;
        height2 = canvasHeight = height;
    }

    public Sprite(FileArchive archive, String name, int frameCount) {
        super();
        ByteReader pixelStream = new ByteReader(archive.getFile(name + strings[1], null), key);
        ByteReader metaStream = new ByteReader(archive.getFile(strings[0], null), key);
        // The pixel file begins with an unsigned short giving where this sprite's records start in
        // the metadata file.
        metaStream.position = pixelStream.readUnsignedShort();
        canvasWidth = metaStream.readUnsignedShort();
        canvasHeight = metaStream.readUnsignedShort();
        int paletteSize = metaStream.readUnsignedByte();

        palette = new int[paletteSize];

        // Palette slot 0 is never read and stays 0, matching index 0 being transparent when
        // drawing, so only paletteSize - 1 colours follow as 3-byte values.
        for (int l = 0; l < paletteSize - 1; l++) {
            palette[l + 1] = metaStream.readTriByte();
        }

        // Each frame record is 7 bytes: offsetX and offsetY bytes, width and height shorts, then a
        // storage byte. Skipped frames move the pixel stream past width*height bytes, so the
        // requested frame's pixels come next; skipping a 4x3 and a 5x5 frame advances it 12 + 25 =
        // 37 bytes.
        for (int frame = 0; frame < frameCount; frame++) {
            metaStream.position += 2;
            pixelStream.position += metaStream.readUnsignedShort() * metaStream.readUnsignedShort();
            metaStream.position++;
        }

        offsetX = metaStream.readUnsignedByte();
        offsetY = metaStream.readUnsignedByte();
        width2 = metaStream.readUnsignedShort();
        height2 = metaStream.readUnsignedShort();
        int indexStorage = metaStream.readUnsignedByte();
        int pixelCount = width2 * height2;
        pixels2 = new byte[pixelCount];
        // Storage 0 holds rows in order; storage 1 holds columns, which are turned into the
        // row-major layout used everywhere else; any other value leaves every index 0, a fully
        // transparent frame.
        if (indexStorage == 0) {
            for (int i = 0; i < pixelCount; i++) {
                pixels2[i] = pixelStream.readByte();
            }

        } else if (indexStorage == 1) {
            for (int x = 0; x < width2; x++) {
                for (int y = 0; y < height2; y++) {
                    pixels2[x + y * width2] = pixelStream.readByte();
                }

            }
        }
    }

    /**
     * Halves the canvas, then writes each source pixel at half its canvas position, so pixels
     * sharing a 2x2 block overwrite one another and the last in scan order wins. With offsetX 3,
     * source columns 0 and 1 land in columns 1 and 2. The result fills the new canvas with zero
     * offsets.
     */
    public void downscale(int unused) {
        canvasWidth /= 2;
        canvasHeight /= 2;
        byte[] tmp_pixels = new byte[canvasWidth * canvasHeight];
        int offset = 0;
        while (unused >= 0) {
            frameDelay = 274;
        }
        for (int y = 0; y < height2; y++) {
            for (int x = 0; x < width2; x++) {
                tmp_pixels[(x + offsetX >> 1) + (y + offsetY >> 1) * canvasWidth] = pixels2[offset++];
            }
        }
        pixels2 = tmp_pixels;
        width2 = canvasWidth;
        height2 = canvasHeight;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Pads the trimmed image out to the full canvas, copying it to its offset position with index
     * 0 around it; returns early when the image already covers the canvas.
     */
    public void expandToCanvas(boolean flag) {
        if (width2 == canvasWidth && height2 == canvasHeight)
            return;
        byte[] tmp_pixels = new byte[canvasWidth * canvasHeight];
        if (flag) {
            key = 145;
        }
        int offset = 0;
        for (int py = 0; py < height2; py++) {
            for (int px = 0; px < width2; px++) {
                tmp_pixels[px + offsetX + (py + offsetY) * canvasWidth] = pixels2[offset++];
            }
        }
        pixels2 = tmp_pixels;
        width2 = canvasWidth;
        height2 = canvasHeight;
        offsetX = 0;
        offsetY = 0;
    }

    public void flipHorizontal(int unused) {
        byte[] tmp_pixels = new byte[width2 * height2];
        int dst = 0;
        // mirrored is toggled on every call except when the argument is 5487; the pixel reversal
        // runs either way.
        if (unused != 5487)
            mirrored = !mirrored;
        for (int y = 0; y < height2; y++) {
            for (int x = width2 - 1; x >= 0; x--) {
                tmp_pixels[dst++] = pixels2[x + y * width2];
            }
        }

        pixels2 = tmp_pixels;
        // Mirrors the position inside the canvas so the old right margin becomes the left one:
        // canvas 20, width 8 and offsetX 2 give 20 - 8 - 2 = 10.
        offsetX = canvasWidth - width2 - offsetX;
    }

    public void flipVertical(boolean flag) {
        byte[] tmp_pixelBuffer = new byte[width2 * height2];
        int offset = 0;
        // With flag false the method returns before touching pixels2 or offsetY.
        if (!flag)
            return;
        for (int py = height2 - 1; py >= 0; py--) {
            for (int px = 0; px < width2; px++) {
                tmp_pixelBuffer[offset++] = pixels2[px + py * width2];
            }
        }
        pixels2 = tmp_pixelBuffer;
        // Same mirroring as flipHorizontal, applied to the top margin.
        offsetY = canvasHeight - height2 - offsetY;
    }

    /**
     * Runs only when the last argument is 7547; the delta parameters are ordered green, red, blue.
     */
    public void adjustColor(int deltaG, int deltaR, int deltaB, int unused_magic) {
        if (unused_magic != 7547) {
            return;
        }
        for (int i = 0; i < palette.length; i++) {
            // Each channel is extracted, shifted and clamped to 0..255 on its own, so no channel
            // spills into its neighbour; red 128 plus 200 becomes 255.
            int r = (palette[i] >> 16 & 0xff) + deltaR;
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            int g = (palette[i] >> 8 & 255) + deltaG;
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            int b = (palette[i] & 255) + deltaB;
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            palette[i] = (r << 16) + (g << 8) + b;
        }

    }

    public void draw(int alpha, int y, int x) {
        x += offsetX;
        y += offsetY;
        // Index of the sprite's top-left pixel in the row-major PixelRaster.pixels array; the clip
        // steps below move it together with srcOffset.
        int dstOffset = x + y * PixelRaster.width;
        int srcOffset = 0;
        int srcH = height2;
        int srcW = width2;
        int dstStride = PixelRaster.width - srcW;
        int srcStride = 0;
        // Rows above clipTop are dropped: with y three rows above it, srcH shrinks by 3 and both
        // offsets move down three rows of their own width.
        if (y < PixelRaster.clipTop) {
            int dt = PixelRaster.clipTop - y;
            srcH -= dt;
            y = PixelRaster.clipTop;
            srcOffset += dt * srcW;
            dstOffset += dt * PixelRaster.width;
        }
        if (y + srcH > PixelRaster.clipBottom) {
            srcH -= (y + srcH) - PixelRaster.clipBottom;
        }
        // Columns cut on the left or right are added to both strides, so after each row drawRows
        // jumps over the hidden columns in source and destination.
        if (x < PixelRaster.clipLeft) {
            int dl = PixelRaster.clipLeft - x;
            srcW -= dl;
            x = PixelRaster.clipLeft;
            srcOffset += dl;
            dstOffset += dl;
            srcStride += dl;
            dstStride += dl;
        }
        if (x + srcW > PixelRaster.clipRight) {
            int dr = (x + srcW) - PixelRaster.clipRight;
            srcW -= dr;
            srcStride += dr;
            dstStride += dr;
        }
        // Nothing is drawn when clipping leaves no columns or no rows.
        if (srcW <= 0)
            return;
        if (srcH <= 0)
            return;
        // The constant 356 fills the rowInc parameter, which drawRows does not read.
        drawRows(srcOffset, palette, PixelRaster.pixels, 356, pixels2, srcStride, dstOffset, dstStride, srcW, srcH);
        // throws ArithmeticException when alpha is 0
        int check = 67 / alpha;
    }

    // Draws the int pixels, 0 as transparent, within the same clip bounds as draw.
    public void drawSprite(int unused, int y, int x) {
        x += offsetX;
        y += offsetY;
        // The loops cover the intersection of the image rectangle with the clip rectangle;
        // subtracting x and y maps each screen point back to its index in pixels.
        for (int py = Math.max(y, PixelRaster.clipTop); py < Math.min(y + height2, PixelRaster.clipBottom); py++) {
            for (int px = Math.max(x, PixelRaster.clipLeft); px < Math.min(x + width2, PixelRaster.clipRight); px++) {
                int colour = pixels[px - x + (py - y) * width2];
                if (colour != 0) {
                    PixelRaster.pixels[px + py * PixelRaster.width] = colour;
                }
            }
        }
    }

    /**
     * The parameter unused is the running source index into src, advanced per pixel and by
     * srcStride after each row, just as dstOffset and dstStride move through dst.
     */
    private void drawRows(int unused, int[] palette, int[] dst, int rowInc, byte[] src, int srcStride, int dstOffset, int dstStride, int width, int height) {
        // Both counts are negated so the loops run up to zero: width 11 gives two passes of four
        // pixels (loopUnroll -2), then three single pixels (width -3).
        int loopUnroll = -(width >> 2);
        width = -(width & 3);
        for (int y = -height; y < 0; y++) {
            for (int x = loopUnroll; x < 0; x++) {
                // For index 0 the destination pixel is kept but dstOffset still advances; masking
                // with 0xff turns the signed byte into a palette index from 0 to 255.
                byte colorIndex = src[unused++];
                if (colorIndex != 0) {
                    dst[dstOffset++] = palette[colorIndex & 0xff];
                } else {
                    dstOffset++;
                }
                colorIndex = src[unused++];
                if (colorIndex != 0) {
                    dst[dstOffset++] = palette[colorIndex & 0xff];
                } else {
                    dstOffset++;
                }
                colorIndex = src[unused++];
                if (colorIndex != 0) {
                    dst[dstOffset++] = palette[colorIndex & 0xff];
                } else {
                    dstOffset++;
                }
                colorIndex = src[unused++];
                if (colorIndex != 0) {
                    dst[dstOffset++] = palette[colorIndex & 0xff];
                } else {
                    dstOffset++;
                }
            }
            for (int x = width; x < 0; x++) {
                byte colorIndex = src[unused++];
                if (colorIndex != 0) {
                    dst[dstOffset++] = palette[colorIndex & 0xff];
                } else {
                    dstOffset++;
                }
            }
            dstOffset += dstStride;
            unused += srcStride;
        }
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value mask
    final private static String out(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 26;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

}
