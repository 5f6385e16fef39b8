/*
 * Checks PixelRaster's static two-dimensional drawing: clipped fills and lines, outlines, alpha
 * blends and clearing. It also checks that PixelImageProducer installs its own buffer as the
 * raster and passes it to an ImageConsumer, and that Sprite loads from an archive, draws with its
 * offset and the clip, and can flip, grow, shrink and recolour. raster() installs a fresh 10 by 8
 * buffer for a test, and all later drawing calls write into that array through PixelRaster's
 * static fields.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class RasterTest {

    static int[] raster() {
        int[] pixels = new int[10 * 8];
        // The blended fill at column 1 of row 0 in outlinesAndBlends lands only if this call
        // resets any clip an earlier test left.
        PixelRaster.setPixels(10, pixels, 8, 6);
        return pixels;
    }

    @Test
    void fillsAndLinesStayWithinTheClipBounds() {
        int[] pixels = raster();
        // rows 1 to 6, columns 2 to 8
        PixelRaster.setClipBounds(1, 0, 9, 7, 2);
        PixelRaster.fillRect(0x112233, -1, 20, 0, 0, 20);
        assertEquals(0x112233, pixels[2 + 10]);
        assertEquals(0x112233, pixels[8 + 6 * 10]);
        // The four neighbours just outside the clip stay zero even though the fill covered the
        // whole buffer.
        assertEquals(Arrays.asList(0, 0, 0, 0), Arrays.asList(pixels[1 + 10], pixels[2], pixels[9 + 10], pixels[2 + 7 * 10]));
        PixelRaster.clearPixels(true);
        assertEquals(0x112233, pixels[2 + 10]);
        // clearPixels(true) leaves the pixels as they are, and only the false call zeroes them.
        PixelRaster.clearPixels(false);
        assertEquals(0, pixels[2 + 10]);
        PixelRaster.drawHorizontalLine(3, 0, 0xff, 20, -1);
        PixelRaster.drawVerticalLine(0xff00, 20, (byte) 88, 4, 0);
        // Row 3 is filled only from column 2 to 8, and column 4 only from row 1 to 6, the clip set
        // above.
        assertEquals(Arrays.asList(0, 0xff, 0xff, 0, 0xff00, 0xff00, 0),
                Arrays.asList(pixels[1 + 30], pixels[2 + 30], pixels[8 + 30], pixels[9 + 30], pixels[4 + 10], pixels[4 + 60], pixels[4]));
    }

    @Test
    void outlinesAndBlends() {
        int[] pixels = raster();
        PixelRaster.drawRectOutline(0xffffff, 3, 4, 23829, 3, 2);
        assertEquals(Arrays.asList(0xffffff, 0xffffff, 0xffffff, 0xffffff, 0),
                Arrays.asList(pixels[3 + 20], pixels[6 + 20], pixels[3 + 40], pixels[6 + 30], pixels[4 + 30]));
        Arrays.fill(pixels, 0x4000ff);
        PixelRaster.fillRectBlended(0xff0000, 0, 1, 1, 64, 2, 0);
        // With alpha 64 of 256 the red channel is (255 × 64 + 64 × 192) / 256 = 111 (0x6f), and
        // blue is (255 × 192) / 256 = 191 (0xbf).
        assertEquals(0x6f00bf, pixels[1]);
        assertEquals(0x4000ff, pixels[2]);
        PixelRaster.drawRectBorderBlended(0, 0xff0000, 256, 4, 2, -1, 4);
        // Alpha 256 replaces the pixel fully on the border, while (1, 3) inside it keeps the
        // background.
        assertEquals(Arrays.asList(0xff0000, 0xff0000, 0xff0000, 0x4000ff),
                Arrays.asList(pixels[3 + 20], pixels[50], pixels[3 + 50], pixels[1 + 30]));
    }

    @Test
    void theProducerHandsTheRasterToItsConsumer() {
        PixelImageProducer producer = new PixelImageProducer(4, 3, (byte) 22, new Canvas());
        // Making the producer switches the raster to its own 4 by 3 buffer, so the fill below
        // lands in the frame it sends.
        assertSame(producer.pixels, PixelRaster.pixels);
        PixelRaster.fillRect(0x123456, -1, 1, 2, 3, 1);
        int[] seen = new int[12];
        ImageConsumer consumer = new ImageConsumer() {
            public void setDimensions(int width, int height) {
            }

            public void setProperties(Hashtable<?, ?> properties) {
            }

            public void setColorModel(ColorModel model) {
            }

            public void setHints(int hints) {
            }

            public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scan) {
            }

            public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scan) {
                // Copies w × h pixels from the given offset, so seen mirrors the frame as sent.
                System.arraycopy(pixels, off, seen, 0, w * h);
            }

            public void imageComplete(int status) {
            }
        };
        synchronized (producer) {
            producer.startProduction(consumer);
            producer.sendFrame();
        }
        // Only index 11 of the 12-pixel frame carries the fill, and index 8 stays 0.
        assertEquals(0x123456, seen[2 + 3 * 3]);
        assertEquals(0, seen[2 + 2 * 3]);
    }

    /**
     * Wraps the stub media data as a one-entry archive for Sprite to read from.
     */
    static FileArchive media() {
        return new FileArchive(StubCache.archive(false, new String[] { "" }, StubCache.media()), 1);
    }

    @Test
    void anIndexedSpriteLoadsAndDraws() {
        Sprite sprite = new Sprite(media(), "", 0);
        assertEquals(Arrays.asList(32, 24, 4, 2, 24, 20), Arrays.asList(sprite.canvasWidth, sprite.canvasHeight, sprite.offsetX,
                sprite.offsetY, sprite.width2, sprite.height2));
        assertEquals(0xff0000, sprite.palette[1]);
        int[] pixels = new int[40 * 30];
        PixelRaster.setPixels(40, pixels, 30, 6);
        sprite.draw(1, 0, 0);
        // The offset (4, 2) places the first pixel, so (3, 2) to its left stays empty.
        assertEquals(Arrays.asList(0xff0000, 0x00ff00, 0), Arrays.asList(pixels[4 + 2 * 40], pixels[5 + 3 * 40], pixels[3 + 2 * 40]));
        Arrays.fill(pixels, 0);
        PixelRaster.setClipBounds(5, 0, 40, 30, 10);
        sprite.draw(1, 0, 0);
        // With the left clip at 10, column 9 of row 5 stays empty and column 10 is drawn.
        assertEquals(Arrays.asList(0, 0x0000ff), Arrays.asList(pixels[9 + 5 * 40], pixels[10 + 5 * 40]));
        assertThrows(ArithmeticException.class, () -> sprite.draw(0, 0, 0));
    }

    @Test
    void spritesReshapeAndRecolour() {
        Sprite columns = new Sprite(media(), "", 1);
        assertEquals(Arrays.asList(0, 1, 3), Arrays.asList((int) columns.pixels2[1], (int) columns.pixels2[8], (int) columns.pixels2[5 + 24]));
        columns.flipVertical(true);
        assertEquals(3, columns.pixels2[0]);
        Sprite sprite = new Sprite(media(), "", 0);
        sprite.flipHorizontal(5487);
        assertEquals(3, sprite.pixels2[1 + 24]);
        // offsetX stays 4, the same value that mirroring gives on a 32-wide canvas: 32 - 24 - 4 =
        // 4.
        assertEquals(4, sprite.offsetX);
        sprite.expandToCanvas(false);
        // Growing to the 32 by 24 canvas pads with 0 and shifts the pixels by the offset (4, 2).
        assertEquals(Arrays.asList(32, 24, 0, 1), Arrays.asList(sprite.width2, sprite.height2, (int) sprite.pixels2[0], (int) sprite.pixels2[4 + 2 * 32]));
        Sprite small = new Sprite(media(), "", 0);
        small.downscale(-1);
        // The shrunken sprite is 16 by 12, half the canvas size.
        assertEquals(Arrays.asList(16, 12, 2), Arrays.asList(small.width2, small.height2, (int) small.pixels2[2 + 16]));
        small.adjustColor(20, 10, -5, 7547);
        // Red stays at 0xff, green rises from 0 to 0x14 (20), and blue cannot go below 0.
        assertEquals(0xff1400, small.palette[1]);
        small.adjustColor(20, 10, -5, 1);
        // With 1 as the last argument the palette is left unchanged.
        assertEquals(0xff1400, small.palette[1]);
    }
}
