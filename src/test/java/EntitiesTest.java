/*
 * Checks the scene entities built on the definitions: setting-driven animated objects, movers with
 * step history and hit slots, NPC entities that mix sequences and carry spot animations,
 * projectiles, ground items and the orientation helper. Frame choice follows the static
 * client.loopCycle, which tests advance. State choice follows game.settings, which tests write and
 * then set back to zero. All models come from the same stub cube data, so the expected heights
 * repeat: 64 plain, 80 lifted by 16, and 112 for the 96-high NPC lifted by 16.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntitiesTest {
    static client game;

    @BeforeAll
    static void start() throws Exception {
        game = StubCache.game();
    }

    /**
     * A cube corner at (32, 32) turned an eighth reaches about 45 on one axis, so an |x| of 45 or
     * more means the model is turned.
     */
    static boolean turned(Model model) {
        return Arrays.stream(model.verticesX).anyMatch(x -> Math.abs(x) >= 45);
    }

    @Test
    void anAnimatedObjectShowsTheStateItsSettingPicksAtTheCurrentFrame() {
        Npc object = new Npc(128, 0, false, 0, 0, 128, 0, (byte) 5, 0, 0);
        // At the first frame the object shows the lifted cube: 8 vertices, 64 + 16 = 80 high.
        Model lifted = object.getModel(8);
        assertEquals(8, lifted.vertexCount);
        assertEquals(80, lifted.maxHeight);
        // Five cycles outrun frame 0's length of 4, so the next model shows frame 1, the turn, at
        // the plain height.
        client.loopCycle += 5;
        Model turning = object.getModel(8);
        assertEquals(64, turning.maxHeight);
        assertTrue(turned(turning));
        // bits 0 and 1 of setting 6 pick the state
        game.settings[6] = 0b101;
        assertEquals(16, object.getModel(8).vertexCount);
        game.settings[6] = 2;
        assertNull(object.getModel(8));
        game.settings[6] = 3;
        assertNull(object.getModel(8));
        game.settings[6] = 0;
        // With -1 and 3 in these slots the object chooses by setting 7: 0 gives 16 vertices and 1
        // gives 8.
        Npc bySetting = new Npc(128, 0, false, -1, 3, 128, 0, (byte) 5, 0, 0);
        assertEquals(16, bySetting.getModel(8).vertexCount);
        game.settings[7] = 1;
        assertEquals(8, bySetting.getModel(8).vertexCount);
        game.settings[7] = 0;
    }

    @Test
    void aSequenceThatStepsPastItsFramesEnds() {
        Npc object = new Npc(128, 0, false, 2, 1, 128, 0, (byte) 5, 0, 0);
        assertEquals(80, object.getModel(8).maxHeight);
        // After 13 more cycles the sequence has passed its last frame, so the model shows neither
        // the lift nor frame 2's face alpha.
        client.loopCycle += 13;
        Model still = object.getModel(8);
        assertEquals(64, still.maxHeight);
        assertFalse(Arrays.stream(still.faceAlpha).anyMatch(a -> a != 0));
    }

    @Test
    void anObjectIsScaledTurnedAndPlaced() {
        // twice as tall, half as wide, an eighth turned, moved to (5, -10, 7)
        Model model = new Npc(256, -10, false, -1, 1, 64, 5, (byte) 5, 7, 256).getModel(8);
        // Y: -64 × 256 / 128 = -128, then -10 gives -138.
        assertEquals(-138, Arrays.stream(model.verticesY).min().getAsInt());
        // X and Z halve to ±16. Turned an eighth, a corner reaches 16 × √2 ≈ 22.6, and the offsets
        // take it to 27.6 and 29.6, reported as 27 and 29.
        assertEquals(27, Arrays.stream(model.verticesX).max().getAsInt());
        assertEquals(29, Arrays.stream(model.verticesZ).max().getAsInt());
    }

    @Test
    void aMoverKeepsItsStepHistoryAndHitSlots() {
        Mover mover = new Mover();
        mover.pushHistory(2, true, false);
        // Direction 2 from (0, 0) records (1, 1), and the true flag is kept as blocked.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(mover.histX[0], mover.histY[0], mover.histLength));
        assertTrue(mover.histBlocked[0]);
        mover.step(3, (byte) 6, false, 4);
        // A new step goes to the front and the earlier one shifts to index 1, together with its
        // blocked flag.
        assertEquals(Arrays.asList(4, 3, 1, 2), Arrays.asList(mover.histX[0], mover.histY[0], mover.histX[1], mover.histLength));
        assertFalse(mover.histBlocked[0]);
        assertTrue(mover.histBlocked[1]);
        mover.recordSegment(-1, 5, 6, 100);
        mover.recordSegment(-1, 7, 8, 100);
        // The second and third arguments are stored as Y then X. A time argument of 100 is stored
        // as 170.
        assertEquals(Arrays.asList(6, 5, 170, 8), Arrays.asList(mover.slotX[0], mover.slotY[0], mover.slotTime[0], mover.slotX[1]));
        mover.resetCounters(9);
        assertEquals(0, mover.histLength);
    }

    @Test
    void aStepBeyondEightTilesOrATeleportStartsAfresh() {
        Mover mover = new Mover();
        mover.step(0, (byte) 6, false, 9);
        // The jump to X 9 keeps no history. The pixel position is the tile centre: 9 × 128 + 64 =
        // 1216 and 0 × 128 + 64 = 64.
        assertEquals(Arrays.asList(9, 0, 1216, 64), Arrays.asList(mover.histX[0], mover.histLength, mover.pixelX, mover.pixelY));
        mover.step(1, (byte) 6, true, 10);
        assertEquals(Arrays.asList(10, 0), Arrays.asList(mover.histX[0], mover.histLength));
        // From Y 1 to Y 20 is more than eight tiles, so the history is cleared again.
        mover.step(20, (byte) 5, false, 10);
        assertEquals(Arrays.asList(10, 0), Arrays.asList(mover.histX[0], mover.histLength));
        // a sequence whose play mode is 1 stops when the mover steps
        mover.sequenceId = 0;
        mover.pushHistory(1, false, false);
        // Sequence 0 has play mode 0 and survives the step. Sequence 1 has play mode 1 and is
        // dropped to -1.
        assertEquals(0, mover.sequenceId);
        mover.sequenceId = 1;
        mover.pushHistory(1, false, false);
        assertEquals(-1, mover.sequenceId);
    }

    @Test
    void anNpcEntityMixesItsActionWithItsWalkAndCarriesItsSpotAnimation() {
        PlayerMover npc = new PlayerMover();
        // Without a definition the entity has no model.
        assertNull(npc.getModel(8));
        npc.definition = ModelDef.lookup(1);
        assertEquals(96, npc.getModel(8).maxHeight);
        npc.movementSequenceId = 0;
        // The walk sequence alone lifts the 96-high NPC to 112 without turning it.
        assertEquals(112, npc.getModel(8).maxHeight);
        assertFalse(turned(npc.getModel(8)));
        // the action's frame on base slot 2 turns the tops; the walk still lifts them
        npc.sequenceId = 1;
        Model mixed = npc.getModel(8);
        assertEquals(112, mixed.maxHeight);
        assertTrue(turned(mixed));
        npc.spotAnimationId = 0;
        npc.spotAnimationHeight = 10;
        Model carrying = npc.getModel(8);
        assertEquals(24, carrying.vertexCount);
        // The spot model's own sequence lifts its top to -80, and the height of 10 raises it to
        // -90.
        assertEquals(-90, Arrays.stream(carrying.verticesY, 16, 24).min().getAsInt());
        assertTrue(carrying.singleTile);
        // modelHeight stays the body's 112 rather than taking the spot part into account.
        assertEquals(112, npc.modelHeight);
    }

    @Test
    void aProjectileFliesToItsTarget() {
        Projectile shot = new Projectile(0, 0, false, 0, 0, 0, 0, 10, 0, 0, 10, 0);
        shot.setTrajectory(40, 100, 30, 0, (byte) -15);
        // first placed 10 units along the line from (0, 0) to (30, 40)
        assertEquals(Arrays.asList(6.0, 8.0, 0.0), Arrays.asList(shot.posX, shot.posY, shot.posZ));
        shot.advance(false, 11);
        assertEquals(30, shot.posX, 1e-9);
        assertEquals(40, shot.posY, 1e-9);
        assertEquals(100, shot.posZ, 1e-9);
        // After 11 ticks the shot sits exactly on the target at (30, 40, 100).
        assertEquals(1233, shot.yawAngle);
        // tilted, it sets off upwards and still lands on the target
        Projectile flat = new Projectile(0, 0, false, 0, 0, 0, 0, 10, 0, 0, 10, 0);
        Projectile tilted = new Projectile(0, 0, false, 0, 0, 0, 0, 10, 0, 0, 10, 16);
        flat.setTrajectory(40, 100, 30, 0, (byte) -15);
        tilted.setTrajectory(40, 100, 30, 0, (byte) -15);
        tilted.advance(false, 1);
        flat.advance(false, 1);
        // Negative Z is upward here, so the tilted shot climbs first while the flat one already
        // heads toward 100.
        assertTrue(tilted.posZ < 0 && flat.posZ > 0);
        tilted.advance(false, 10);
        assertEquals(100, tilted.posZ, 1e-9);
    }

    @Test
    void aProjectileModelFollowsItsSequence() {
        Projectile shot = new Projectile(0, 0, false, 0, 0, 0, 0, 10, 0, 0, 10, 0);
        shot.setTrajectory(40, 0, 30, 0, (byte) -15);
        Model first = shot.getModel(8);
        // The first model is frame 0 of the spot animation's sequence, lifted to -80 and not
        // turned.
        assertEquals(-80, Arrays.stream(first.verticesY).min().getAsInt());
        assertFalse(turned(first));
        shot.advance(false, 5);
        assertTrue(turned(shot.getModel(8)));
        // The projectile draws a new model each time instead of the cached spot model.
        assertNotSame(NpcDefinition.definitions[0].getModel(), shot.getModel(8));
    }

    @Test
    void aGroundItemShowsItsIconModel() {
        Resolver ground = new Resolver();
        ground.depthIndex = 1;
        ground.slot = 1;
        // The depth index and slot choose the item. The returned model is that item's cached icon
        // itself.
        assertSame(NpcDefinition2.getDefinition(1).getIcon(1), ground.getModel(8));
        ground.depthIndex = 2;
        ground.slot = 5;
        assertSame(NpcDefinition2.getDefinition(3).getIcon(1), ground.getModel(8));
    }

    @Test
    void orientationRotatesTileAndObjectCoordinates() {
        for (int r = 0; r < 4; r++) {
            // Each overload is checked for all four quarter turns against a fixed table of
            // expected coordinates.
            assertEquals(new int[] { 3, 2, 4, 5 }[r], Orientation.rotate(r, 2, 3, (byte) 5));
            assertEquals(new int[] { 3, 5, 4, 2 }[r], Orientation.rotate(2, r, 3, -1));
            assertEquals(new int[] { 1, 2, 5, 3 }[r], Orientation.rotate(2, 3, 1, r, 0, 2));
            assertEquals(new int[] { 1, 3, 5, 2 }[r], Orientation.rotate(2, 1, (byte) 7, 3, r, 2));
        }
    }
}
