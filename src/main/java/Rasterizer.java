// Rasterizer: a plain stand-in for the full program's renderer. It keeps the renderer's line
// offsets, texture switch and sine tables, and fills flat-shaded triangles for Model.
public class Rasterizer extends PixelRaster {
    public static boolean textured = true;
    /**
     * lineOffsets[y] is the index in pixels of row y's first pixel; calculateLineOffsets must run
     * before any fill.
     */
    public static int[] lineOffsets;
    // 2048 steps to the turn, scaled by 65536.
    public static final int[] SINE = new int[2048];
    public static final int[] COSINE = new int[2048];

    static {
        // i * pi / 1024 makes 2048 steps a full turn; the cast truncates toward zero, so SINE[512]
        // is 65536 and COSINE[512] is 0.
        for (int i = 0; i < 2048; i++) {
            SINE[i] = (int) (65536 * Math.sin(i * Math.PI / 1024));
            COSINE[i] = (int) (65536 * Math.cos(i * Math.PI / 1024));
        }
    }

    /**
     * Uses PixelRaster's width and height as they are at the call, so it must run again if they
     * change.
     */
    public static void calculateLineOffsets(byte unused) {
        lineOffsets = new int[height];
        for (int y = 0; y < height; y++) {
            lineOffsets[y] = y * width;
        }
    }

    // Fills the triangle within the clip bounds; an alpha above 0 blends it with what is there.
    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int colour, int alpha) {
        // sign makes the edge tests hold for either winding. A pixel is drawn when it lies on the
        // inner side of all three edges, or on one, within the triangle's bounding box clipped to
        // clipLeft to clipRight - 1 and clipTop to clipBottom - 1.
        int sign = edge(x1, y1, x2, y2, x3, y3) < 0 ? -1 : 1;
        int top = Math.max(clipTop, Math.min(y1, Math.min(y2, y3)));
        int bottom = Math.min(clipBottom - 1, Math.max(y1, Math.max(y2, y3)));
        int left = Math.max(clipLeft, Math.min(x1, Math.min(x2, x3)));
        int right = Math.min(clipRight - 1, Math.max(x1, Math.max(x2, x3)));
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (sign * edge(x1, y1, x2, y2, x, y) < 0 || sign * edge(x2, y2, x3, y3, x, y) < 0
                        || sign * edge(x3, y3, x1, y1, x, y) < 0) {
                    continue;
                }
                int i = lineOffsets[y] + x;
                // With alpha 64 the pixel keeps 192/256 of the face colour over 64/256 of what was
                // below.
                pixels[i] = alpha == 0 ? colour : blend(colour, pixels[i], 256 - alpha);
            }
        }
    }

    /**
     * The cross product of b - a and p - a; its sign tells which side of the line a to b the point
     * lies on, and it is 0 on the line.
     */
    private static int edge(int ax, int ay, int bx, int by, int x, int y) {
        return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
    }

    // Mixes two colours, weight 0..256 for the first.
    private static int blend(int colour, int under, int weight) {
        // Red and blue share one multiply, since the zero byte between them holds the overflow.
        // White over black at weight 128 gives 0x7f7f7f, and the top byte of the result is always
        // 0.
        int rb = ((colour & 0xff00ff) * weight + (under & 0xff00ff) * (256 - weight)) >> 8 & 0xff00ff;
        int g = ((colour & 0xff00) * weight + (under & 0xff00) * (256 - weight)) >> 8 & 0xff00;
        return rb | g;
    }
}
