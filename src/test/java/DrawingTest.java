/*
 * Checks the software drawing path from models to pixels: item icons rendered into their own
 * sprites, entities drawn at scene positions, model copies and frame transforms, mixed animations,
 * and merging and lighting. PixelRaster and Rasterizer keep their target, size, clip and centre in
 * static fields. Drawing an icon must switch those to the sprite and then restore them, which the
 * first test checks field by field. cube() gives each transform test a fresh model with prepared
 * groups, because the frames act only on prepared groups.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DrawingTest {
    /**
     * The exact colour that icon drawing writes below and to the right of the model as its shadow.
     */
    static final int SHADOW = 3153952;

    @BeforeAll
    static void start() throws Exception {
        StubCache.game();
    }

    static boolean has(int[] pixels, int colour) {
        return Arrays.stream(pixels).anyMatch(p -> p == colour);
    }

    @Test
    void anItemIconIsDrawnIntoItsOwnSpriteAndTheScreenIsLeftAsItWas() {
        // The screen is installed and the clip and centre are set before drawing, so that each
        // value can be compared after getSprite returns.
        int[] screen = StubCache.raster(64, 48);
        PixelRaster.setClipBounds(2, 0, 60, 40, 3);
        PixelRaster.centerX = 7;
        int[] lines = Rasterizer.lineOffsets;
        Sprite icon = NpcDefinition2.getSprite(1, 1, 1, 0);
        // The centre of the 32 by 32 sprite lies on the model, so it is neither empty, the marker
        // 1, nor shadow.
        int middle = icon.pixels[16 + 16 * 32];
        assertTrue(middle > 1 && middle != SHADOW);
        // empty pixels beside the model are marked 1, those below and right of it are shadow
        assertTrue(has(icon.pixels, 1) && has(icon.pixels, SHADOW));
        assertEquals(0, icon.pixels[0]);
        assertFalse(Arrays.stream(screen).anyMatch(p -> p != 0));
        assertSame(screen, PixelRaster.pixels);
        // centerY is 20 although the test set only centerX. It is the value the raster setup left,
        // and the sprite drawing must give it back unchanged.
        assertEquals(Arrays.asList(64, 48, 2, 60, 40, 3, 7, 20), Arrays.asList(PixelRaster.width, PixelRaster.height, PixelRaster.clipTop,
                PixelRaster.clipRight, PixelRaster.clipBottom, PixelRaster.clipLeft, PixelRaster.centerX, PixelRaster.centerY));
        assertSame(lines, Rasterizer.lineOffsets);
        // cached: for any amount when the item does not stack, else for the amount it was drawn for
        assertSame(icon, NpcDefinition2.getSprite(2, 1, 1, 0));
        Sprite coins = NpcDefinition2.getSprite(1, 1, 2, 0);
        assertSame(coins, NpcDefinition2.getSprite(1, 1, 2, 0));
        // Coins stack, so amount 5 gets a sprite of its own.
        assertNotSame(coins, NpcDefinition2.getSprite(5, 1, 2, 0));
    }

    @Test
    void outlinedAndNotedIcons() {
        Sprite outlined = NpcDefinition2.getSprite(1, 1, 1, 0xffffff);
        assertTrue(has(outlined.pixels, 0xffffff) && !has(outlined.pixels, SHADOW));
        // An outlined icon is drawn with a white edge and no shadow, and it is not cached: each
        // call makes a new sprite.
        assertNotSame(outlined, NpcDefinition2.getSprite(1, 1, 1, 0xffffff));
        // the noted item's own icon, drawn smaller, over the note
        Sprite note = NpcDefinition2.getSprite(1, 1, 5, 0);
        // Item 1 is drawn with amount 10 and last argument -1. Each of its non-empty pixels must
        // reappear unchanged in the noted icon.
        Sprite own = NpcDefinition2.getSprite(10, 1, 1, -1);
        for (int i = 0; i < 32 * 32; i++) {
            if (own.pixels[i] != 0) {
                assertEquals(own.pixels[i], note.pixels[i]);
            }
        }
        assertEquals(33, note.canvasWidth);
    }

    @Test
    void anEntityDrawsItsModelAtAScenePosition() {
        int[] pixels = StubCache.raster(100, 100);
        Resolver item = new Resolver();
        item.depthIndex = 1;
        item.slot = 1;
        item.setTransform(0, 0, 65536, 0, 65536, -40, 32, 500, 0);
        // The ground item icon lands near the left edge of row 50 (x = 9), and the right side at x
        // = 90 stays empty.
        assertNotEquals(0, pixels[9 + 50 * 100]);
        assertEquals(0, pixels[90 + 50 * 100]);
        assertEquals(64, item.maxHeight);
        Entity nothing = new Entity();
        nothing.setTransform(0, 0, 65536, 0, 65536, 0, 32, 500, 0);
        // An entity with no model keeps 1000 as its height.
        assertEquals(1000, nothing.maxHeight);
    }

    @Test
    void copiesLeaveTheCachedModelAsItWas() {
        Model cached = NpcDefinition.definitions[0].getModel();
        int[] y = cached.verticesY.clone();
        int[] shades = cached.faceShade.clone();
        int[] colours = cached.faceColors.clone();
        // The copy must not share vertex, shade or colour arrays with the cached spot animation
        // model, since every change below is checked against the cached arrays.
        Model copy = new Model(-167, false, true, false, cached);
        copy.prepareSkeleton(true);
        copy.applyFrame(2, 0);
        copy.scale(256, 24701, 64, 64);
        copy.rotate(false, 512);
        copy.translate(5, 21528, 1, 2);
        copy.light(64, 850, -30, -50, -30, true);
        copy.recolor(StubCache.YELLOW, 0);
        assertArrayEquals(y, cached.verticesY);
        assertArrayEquals(shades, cached.faceShade);
        assertArrayEquals(colours, cached.faceColors);
        // Frame 2 sets face alpha on the copy, but the cached model's alpha stays all zero.
        assertFalse(Arrays.stream(cached.faceAlpha).anyMatch(a -> a != 0));
        // Each getModel call builds a new instance, and id 9 has no model.
        assertNotSame(Model.getModel(0, (byte) 71), Model.getModel(0, (byte) 71));
        assertNull(Model.getModel(9, (byte) 71));
    }

    /**
     * Returns a new model with its groups prepared, because applyFrame changes nothing without
     * them.
     */
    static Model cube() {
        Model cube = Model.getModel(0, (byte) 71);
        cube.prepareSkeleton(true);
        return cube;
    }

    @Test
    void frameTransformsActOnTheGroupsTheirBaseLists() {
        Model lifted = cube();
        lifted.applyFrame(0, 0);
        // The bottom vertex keeps Y 0 while the top moves from -64 to -80.
        assertEquals(Arrays.asList(0, -80), Arrays.asList(lifted.verticesY[0], lifted.verticesY[2]));
        // turned an eighth about the centre: the top corners move onto the axes
        Model turned = cube();
        turned.applyFrame(1, 0);
        // The step alternates +1 and +3 from 2, visiting vertices 2, 3, 6 and 7, the four top
        // corners. Turned an eighth, a corner at (32, 32) lands about 45 out along one axis, since
        // 32 × √2 ≈ 45.
        for (int v = 2; v < 8; v += (v & 1) == 0 ? 1 : 3) {
            int x = Math.abs(turned.verticesX[v]);
            int z = Math.abs(turned.verticesZ[v]);
            assertTrue(Math.min(x, z) <= 1 && Math.max(x, z) >= 45, v + ": " + x + ", " + z);
        }
        // Vertex 0 is a bottom corner, so it keeps its X of -32.
        assertEquals(-32, turned.verticesX[0]);
        Model widened = cube();
        widened.applyFrame(2, 0);
        // Only the top widens: -32 × 192 / 128 = -48. The bottom stays at -32 and the top's Y
        // stays at -64.
        assertEquals(Arrays.asList(-48, -32, -64), Arrays.asList(widened.verticesX[2], widened.verticesX[0], widened.verticesY[2]));
        assertEquals(128, widened.faceAlpha[2]);
        assertEquals(0, widened.faceAlpha[0]);
        // without prepared groups a frame changes nothing
        Model plain = Model.getModel(0, (byte) 71);
        plain.applyFrame(0, 0);
        assertEquals(-64, plain.verticesY[2]);
    }

    @Test
    void aMixedAnimationSplitsTheBaseSlotsBetweenTwoFrames() {
        Model both = cube();
        // Listing base slot 2, ended by 9999999, makes the result both lifted and turned.
        both.applyMixedAnimation(1, new int[] { 2, 9999999 }, 0, true);
        assertEquals(-80, both.verticesY[2]);
        assertNotEquals(-32, both.verticesX[2]);
        Model neither = cube();
        // Listing slot 1 instead leaves every vertex where the unanimated cube has it.
        neither.applyMixedAnimation(1, new int[] { 1, 9999999 }, 0, true);
        assertArrayEquals(Model.getModel(0, (byte) 71).verticesX, neither.verticesX);
        assertArrayEquals(Model.getModel(0, (byte) 71).verticesY, neither.verticesY);
    }

    @Test
    void mergingAndLighting() {
        Model cube = Model.getModel(0, (byte) 71);
        // The null entry is skipped, so two 8-vertex, 12-face models give 16 vertices and 24
        // faces.
        Model merged = new Model((byte) 6, 3, new Model[] { cube, null, Model.getModel(2, (byte) 71) });
        assertEquals(16, merged.vertexCount);
        assertEquals(24, merged.faceCount);
        // The second part's face indices are moved past the first part's 8 vertices.
        assertEquals(cube.faceA[0] + 8, merged.faceA[12]);
        // The merged height 96 comes from model 2, the taller part.
        assertEquals(96, merged.maxHeight);
        // the top faces the light square on; the bottom keeps the ambient level
        cube.light(64, 768, 0, -50, 0, true);
        assertEquals(0x00ff00, cube.faceShade[2]);
        assertEquals(0x3f0000, cube.faceShade[0]);
    }
}
