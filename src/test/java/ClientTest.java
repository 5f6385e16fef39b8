/*
 * Runs one tick on the game StubCache builds, then checks that loopCycle advanced and samples
 * pixels of the raster for the sprite, an item icon and both models. It also checks bitMasks at
 * its ends and middle.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClientTest {

    @Test
    void startLoadsTheCacheAndATickDrawsTheSpriteIconsAndBothModels() throws Exception {
        client game = StubCache.game();
        // Pixels are indexed x + y * 512.
        int[] pixels = StubCache.raster(512, 334);
        int cycle = client.loopCycle;
        game.cycle();
        assertEquals(cycle + 1, client.loopCycle);
        // the sprite's red border, at (16, 16) moved by its offset (4, 2)
        assertEquals(0xFF0000, pixels[20 + 18 * 512]);
        // the middle of item 1's icon
        assertNotEquals(0, pixels[104 + 16 + 32 * 512]);
        // the player left of the centre, the object right of it
        assertNotEquals(0, pixels[152 + 150 * 512]);
        assertNotEquals(0, pixels[360 + 150 * 512]);
        // The centre column between the two models stays unpainted.
        assertEquals(0, pixels[256 + 150 * 512]);
    }

    @Test
    void bitMasksKeepTheLowBits() {
        assertEquals(1, client.bitMasks[0]);
        assertEquals(0xff, client.bitMasks[7]);
        // All 32 bits set reads as -1 in an int.
        assertEquals(-1, client.bitMasks[31]);
    }
}
