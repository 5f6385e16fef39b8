/*
 * Checks that the definition tables filled from the stub cache decode their fields and build the
 * models the rest of the program draws: setting-bit actors, animation frames, sequences, spot
 * animations, NPCs, items and interface entries. The shared game is built once before any test,
 * and the tests then read the static tables that setup left behind, such as Actor.instances,
 * SequenceDefinition.sequences, NpcDefinition.definitions, ModelDef, NpcDefinition2 and
 * ModelData.models. Tests that steer lookups through game.settings set those values back to zero
 * at the end, because other tests expect the zeroed settings.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DefinitionsTest {
    /**
     * The client returned by StubCache.game(); its settings array is what the setting-driven
     * lookups below read.
     */
    static client game;

    @BeforeAll
    static void start() throws Exception {
        // @BeforeAll needs a static method, so the cache is loaded once and every test sees the
        // same static tables.
        game = StubCache.game();
    }

    /**
     * Looks for an exact colour value among the faces. Tests pair a true check for the new colour
     * with a false check for the old one to show a recolour replaced every face.
     */
    static boolean hasColour(Model model, int colour) {
        return Arrays.stream(model.faceColors).anyMatch(c -> c == colour);
    }

    /**
     * Returns the smallest Y. In these models a lift makes Y more negative, taking the cube's top
     * from -64 to -80, so the minimum is the model's top.
     */
    static int top(Model model) {
        return Arrays.stream(model.verticesY).min().getAsInt();
    }

    @Test
    void bitRangeSettingsDecodeAndMarkTheSettingsTheyRead() {
        // Actor 0 decodes setting 5, bits 2 to 3, target 1 and extra 2. The
        // aSettingPicksTheLinkedNpc test varies setting 5 in exactly those bits.
        Actor marked = Actor.instances[0];
        assertEquals(Arrays.asList(5, 2, 3, 1, 2), Arrays.asList(marked.settingId, marked.lowBit, marked.highBit, marked.targetId, marked.extra));
        assertTrue(marked.enabled);
        assertEquals("state", marked.name);
        // Actor 1 decodes as disabled, and its targetId keeps -1 when the stream gives none.
        assertFalse(Actor.instances[1].enabled);
        assertEquals(-1, Actor.instances[1].targetId);
        assertTrue(Catalog.entries[5].used);
        // Entry 5 is marked because actor 0 reads setting 5. Entry 6 stays unmarked in this data.
        assertFalse(Catalog.entries[6].used);
    }

    @Test
    void framesDecodeTheirTransformsAddingTheOriginBeforeEach() {
        Sound.allocate(10);
        // This first load passes a different byte argument and leaves frame 0 unset, so only the
        // second call below fills the table.
        Sound.load((byte) 8, StubCache.frames());
        assertNull(Sound.get(0, (byte) 71));
        Sound.load((byte) 9, StubCache.frames());
        Sound lift = Sound.get(0, (byte) 71);
        assertEquals(4, lift.length);
        assertArrayEquals(new int[] { 0, 1 }, lift.positions);
        // The leading 0 in each array is the origin entry added before the transform. The -16 is
        // the lift that later raises the cube's top from -64 to -80.
        assertArrayEquals(new int[] { 0, -16 }, lift.decays);
        assertArrayEquals(new int[] { 0, 2 }, Sound.get(1, (byte) 71).positions);
        Sound widen = Sound.get(2, (byte) 71);
        assertEquals(8, widen.length);
        assertArrayEquals(new int[] { 0, 3, 4 }, widen.positions);
        // a scale's missing values are 128, other missing values 0
        assertArrayEquals(new int[] { 0, 192, 128 }, widen.attacks);
        // The third transform has no decay value and keeps 0, while its missing attack value
        // defaults to 128.
        assertArrayEquals(new int[] { 0, 128, 0 }, widen.decays);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 5 }, widen.group.values);
        // Frame 3 was never decoded, so the lookup gives null rather than throwing.
        assertNull(Sound.get(3, (byte) 71));
    }

    @Test
    void sequencesDecodeEveryOpcodeAndTakeFrameLengthsFromTheFrames() {
        SequenceDefinition loop = SequenceDefinition.sequences[0];
        assertArrayEquals(new int[] { 0, 1, 2 }, loop.frameIds);
        // The -1 in the middle is the sequence's own size for frame 1, kept apart from the frame
        // length that getFrame reports.
        assertArrayEquals(new int[] { 0, -1, 0 }, loop.frameSizes);
        assertEquals(3, loop.loopOffset);
        // With no lengths of its own, the sequence takes them from the frames: 4 for the lift
        // frame and 8 for the widen frame, matching Sound lengths 4 and 8.
        assertEquals(4, loop.getFrame(0, (byte) 2));
        assertEquals(8, loop.getFrame(2, (byte) 2));
        assertEquals(0, loop.playMode);
        SequenceDefinition action = SequenceDefinition.sequences[1];
        assertEquals(6, action.getFrame(0, (byte) 2));
        // The same two values are used in DrawingTest as the base slot list passed to
        // applyMixedAnimation, ending with 9999999.
        assertArrayEquals(new int[] { 2, 9999999 }, action.frameLengths);
        assertTrue(action.stretches);
        assertEquals(Arrays.asList(7, 10, 11, 20, 1, 1, 3, 70000), Arrays.asList(action.priority, action.maskA, action.maskB,
                action.precedence, action.playMode, action.idleMode, action.cycles, action.tail));
    }

    @Test
    void sequenceDefaults() {
        SequenceDefinition empty = new SequenceDefinition();
        // A stream holding only 0 sets nothing, so every field keeps its default, including the
        // single -1 frame id.
        empty.decode(new ByteReader(new byte[] { 0 }, 0), 16191);
        assertArrayEquals(new int[] { -1 }, empty.frameIds);
        assertEquals(Arrays.asList(-1, 5, 0, 0), Arrays.asList(empty.loopOffset, empty.priority, empty.playMode, empty.idleMode));
        SequenceDefinition labelled = new SequenceDefinition();
        // The stream is built with the test's writer (b and s calls). It leaves the play and idle
        // modes at 2, not at the defaults of 0 shown above.
        labelled.decode(new ByteReader(StubCache.out().b(1, 1).s(9, 0, 0).b(3, 0).b(0).toByteArray(), 0), 16191);
        assertEquals(2, labelled.playMode);
        assertEquals(2, labelled.idleMode);
        // a frame that is not loaded lasts one tick
        assertEquals(1, labelled.getFrame(0, (byte) 2));
    }

    @Test
    void spotAnimationsDecodeAndCacheTheirRecolouredModel() {
        NpcDefinition spot = NpcDefinition.definitions[0];
        // The decoded sequence index is resolved to the shared SequenceDefinition object itself,
        // not to a copy.
        assertSame(SequenceDefinition.sequences[0], spot.sequence);
        Model model = spot.getModel();
        // The second call returns the cached model, so the red-to-yellow recolour is applied only
        // once.
        assertSame(model, spot.getModel());
        assertTrue(hasColour(model, StubCache.YELLOW));
        assertFalse(hasColour(model, StubCache.RED));
        NpcDefinition scaled = NpcDefinition.definitions[1];
        // A sequence index of -1 means this spot animation has no sequence.
        assertEquals(Arrays.asList(2, 96, 160, 4, 10, 20, -1), Arrays.asList(scaled.modelId, scaled.scaleX, scaled.scaleY,
                scaled.offsetX, scaled.contrast, scaled.ambient, scaled.sequenceIndex));
    }

    @Test
    void npcModelsAreMergedRecolouredAnimatedAndScaled() {
        ModelDef player = ModelDef.lookup(1);
        // Two 8-vertex parts are merged into 16 vertices. The whole model fits one tile, and red
        // faces become blue.
        Model still = player.buildModel(0, null, -1, -1);
        assertEquals(16, still.vertexCount);
        assertEquals(96, still.maxHeight);
        assertTrue(still.singleTile);
        assertTrue(hasColour(still, StubCache.BLUE) && !hasColour(still, StubCache.RED));
        // frame 0 lifts the tops of body and head by 16
        assertEquals(112, player.buildModel(0, null, -1, 0).maxHeight);
        Model scaled = ModelDef.lookup(3).buildModel(0, null, -1, -1);
        // NPC 3's scale shrinks the height to 72 and the widest X to 12.
        assertEquals(72, scaled.maxHeight);
        assertEquals(12, Arrays.stream(scaled.verticesX).max().getAsInt());
        assertEquals(8, player.buildFallbackModel(3).vertexCount);
        // NPC 1 builds an 8-vertex fallback for argument 3, while NPC 3 has none.
        assertNull(ModelDef.lookup(3).buildFallbackModel(3));
    }

    @Test
    void aSettingPicksTheLinkedNpc() {
        ModelDef byBits = ModelDef.lookup(2);
        // Bits 2 and 3 of these values are 1, 0 and 2 in turn. That is the range actor 0 decodes
        // for setting 5, and bit 4 of 0b10011 lies outside it. Value 1 picks uid 3, value 0 picks
        // uid 1, and value 2 picks nothing.
        game.settings[5] = 0b0100;
        assertEquals(3, byBits.resolveLinked(0).uid);
        game.settings[5] = 0b10011;
        assertEquals(1, byBits.resolveLinked(0).uid);
        assertEquals(16, byBits.buildModel(0, null, -1, -1).vertexCount);
        game.settings[5] = 0b1000;
        assertNull(byBits.resolveLinked(0));
        // When no linked NPC is chosen, buildModel returns null as well.
        assertNull(byBits.buildModel(0, null, -1, -1));
        ModelDef bySetting = ModelDef.lookup(4);
        // NPC 4 picks by setting 7 as a whole: 0 finds nothing and 1 finds uid 1.
        assertNull(bySetting.resolveLinked(0));
        game.settings[7] = 1;
        assertEquals(1, bySetting.resolveLinked(0).uid);
        // Both settings are zeroed so later tests see the defaults again.
        game.settings[5] = game.settings[7] = 0;
    }

    @Test
    void npcOpcodes() {
        ModelDef other = ModelDef.lookup(3);
        assertArrayEquals("text".getBytes(), other.data);
        assertEquals(Arrays.asList(1, 1, 2, 3, 4, 1, 1, 1, 1, 1, 40), Arrays.asList(other.textureIndex, other.maxHeight, other.scaleZ,
                other.rotationY, other.animFrame, other.lightSpread, other.altIndex, other.lodLevel, other.lodDistance, other.rotation,
                other.elevation));
        // Action slot 1 is null while slots 2 to 9 hold their own number as text, so the whole
        // ten-slot array is checked.
        assertArrayEquals(new String[] { "Talk", null, "2", "3", "4", "5", "6", "7", "8", "9" }, other.actions);
        assertFalse(other.shadowed || other.flipFlag);
        assertTrue(other.translucent);
        assertEquals("player", ModelDef.lookup(1).label);
    }

    @Test
    void itemsDecodeAndBuildTheirModels() {
        NpcDefinition2 cube = NpcDefinition2.getDefinition(1);
        assertEquals("Cube", cube.name);
        assertArrayEquals("A cube.".getBytes(), cube.data);
        // modelCount 1 here, yet the worn forms below merge several models, so the count is not
        // the number of worn parts.
        assertEquals(Arrays.asList(2000, 160, 200, 7, 100, 1), Arrays.asList(cube.zoom, cube.rotation, cube.yaw, cube.auxiliaryId,
                cube.scale, cube.modelCount));
        assertTrue(cube.members);
        assertArrayEquals(new String[] { "Use", null, null, null, null }, cube.actions);
        assertEquals("Take", cube.options[0]);
        Model icon = cube.getIcon(1);
        // The icon is cached per definition and argument: same object on the second call, lit with
        // fixed lighting, red recoloured green.
        assertSame(icon, cube.getIcon(1));
        assertTrue(icon.lightingFixed);
        assertEquals(40, Arrays.stream(icon.verticesZ).max().getAsInt());
        assertTrue(hasColour(icon, StubCache.GREEN) && !hasColour(icon, StubCache.RED));
        // worn: three models moved down by 4; the other form two moved up by 6
        Model worn = cube.getModel(0, 8);
        assertEquals(24, worn.vertexCount);
        // Both tops imply a highest unmoved vertex at -96: -96 + 4 = -92 for the first form, and
        // -96 - 6 = -102 for the other.
        assertEquals(-92, top(worn));
        Model other = cube.getModel(1, 8);
        assertEquals(16, other.vertexCount);
        assertEquals(-102, top(other));
        assertEquals(16, cube.getWornModel(0, true).vertexCount);
        assertEquals(8, cube.getWornModel(1, true).vertexCount);
        // Item 4 yields neither a worn model nor a model.
        assertNull(NpcDefinition2.getDefinition(4).getWornModel(0, true));
        assertNull(NpcDefinition2.getDefinition(4).getModel(0, 8));
    }

    @Test
    void notedAndStackedItems() {
        NpcDefinition2 noted = NpcDefinition2.getDefinition(5);
        // Item 5 takes its name from item 1, while its own data is " Cube" and its zoom is 3000.
        assertEquals("Cube", noted.name);
        assertArrayEquals(" Cube".getBytes(), noted.data);
        assertTrue(noted.ready);
        assertEquals(3000, noted.zoom);
        NpcDefinition2 coins = NpcDefinition2.getDefinition(2);
        assertEquals(48, coins.getChildModel(true, 4).maxHeight);
        // The stack amount picks the child model: 4 gives a model 48 high, and 5 gives one 96
        // high.
        assertEquals(96, coins.getChildModel(true, 5).maxHeight);
    }

    @Test
    void itemModelsAreLoadedOnlyWhenAllTheirPartsAre() {
        NpcDefinition2 cube = NpcDefinition2.getDefinition(1);
        NpcDefinition2 pile = NpcDefinition2.getDefinition(3);
        assertTrue(cube.isBlocking(0, (byte) 66));
        assertFalse(pile.isBlocking(0, (byte) 66));
        // Item 4 answers true here even though it built no models above.
        assertTrue(NpcDefinition2.getDefinition(4).isBlocking(0, (byte) 66));
        assertTrue(cube.isTransparent(0, false));
        assertFalse(pile.isTransparent(0, false));
    }

    @Test
    void interfacesDecodeEachFormat() {
        ModelData[] all = ModelData.models;
        // Eight entries are decoded, and each index below exercises a different field set.
        assertEquals(8, all.length);
        assertEquals(Arrays.asList(0, 3, 3, -2, 5), Arrays.asList(all[0].group_offset, all[0].vertexBase, all[0].vertexOffsets[0],
                all[0].groupOffsets[0], all[0].weights[0]));
        assertEquals(261, all[1].priorityLevel);
        assertArrayEquals(new int[] { 300 }, all[1].entryValues);
        assertArrayEquals(new int[] { 5, 6 }, all[1].boneGroups[0]);
        assertEquals(Arrays.asList(3, 7), Arrays.asList(all[1].animationId, all[1].face_count));
        // An absent detail text decodes as the empty string, not null.
        assertEquals("", all[1].detailText);
        assertEquals(3, all[2].inventoryIds.length);
        assertEquals(Arrays.asList(1, 2, 64), Arrays.asList(all[2].boneIds[0], all[2].attachmentOffsets[0], all[2].scaleX));
        assertArrayEquals(new String[] { "Use", null, null, null, null }, all[2].labels);
        assertEquals("Bag", all[2].title);
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(all[3].face_count, all[3].ambientLight, all[3].brightness, all[3].contrast));
        assertEquals("b", all[4].textureNameB);
        assertEquals("Go", all[5].detailText);
        assertEquals(Arrays.asList(0, 1, 0, -1, 300), Arrays.asList(all[6].modelId, all[6].secondaryModelId, all[6].firstLinkedId,
                all[6].secondLinkedId, all[6].rotation));
        assertEquals(Arrays.asList(-1, 2), Arrays.asList(all[7].alphaIndex, all[7].colorIndex));
        assertEquals("Drop", all[7].labels[0]);
    }

    @Test
    void interfaceModelsSlotsAndTheModelCache() {
        ModelData view = ModelData.models[6];
        assertEquals(64, view.buildModel(0, false, -1, -1).maxHeight);
        // The boolean switches to another model, 48 high instead of 64.
        assertEquals(48, view.buildModel(0, true, -1, -1).maxHeight);
        // Frame 0 lifts the cube from -64 to -80.
        assertEquals(-80, top(view.buildModel(0, false, -1, 0)));
        ModelData.cacheModel(Model.getModel(2, (byte) 71), 1, (byte) 2, 0);
        // After a model is cached under argument 1, the view draws the 96-high model instead of
        // its own.
        assertEquals(96, view.buildModel(0, false, -1, -1).maxHeight);
        ModelData.cacheModel(null, 4, (byte) 2, 0);
        // Caching null under argument 4 brings the view back to its own 64-high model.
        assertEquals(64, view.buildModel(0, false, -1, -1).maxHeight);
        ModelData inventory = ModelData.models[2];
        // The shared entry's slots are replaced first, so the swap is checked against known
        // values.
        inventory.inventoryIds = new int[] { 5, 7, 0 };
        inventory.inventoryAmounts = new int[] { 1, 20, 0 };
        // Slots 0 and 1 swap in both arrays together, so each amount stays with its id.
        inventory.swapFaces(0, (byte) -111, 1);
        assertArrayEquals(new int[] { 7, 5, 0 }, inventory.inventoryIds);
        assertArrayEquals(new int[] { 20, 1, 0 }, inventory.inventoryAmounts);
    }

    @Test
    void interfaceModelsComeFromTheirGroup() {
        ModelData view = new ModelData();
        view.modelId = 1;
        view.modelType = 2;
        // The same id 1 gives 8 vertices, 16 vertices or a green-recoloured model depending on
        // modelType, and type 5 gives no model.
        assertEquals(8, view.buildModel(0, false, -1, -1).vertexCount);
        view.modelType = 3;
        assertEquals(16, view.buildModel(0, false, -1, -1).vertexCount);
        view.modelType = 4;
        assertTrue(hasColour(view.buildModel(0, false, -1, -1), StubCache.GREEN));
        view.modelType = 5;
        assertNull(view.buildModel(0, false, -1, -1));
    }
}
