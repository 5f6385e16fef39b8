/*
 * Builds each cache table byte by byte with Out, then wraps it in an archive with a hashed name
 * index and bzip2 compression. The set is either written to a folder or used to start one shared
 * client. The builders nest: Out writes definitions, counted or indexed groups them, table or
 * archive wraps them, and cache collects the archives in a fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/*
 * Writes stubs/cache, the small cache that stands in for the game's server and its cache: one
 * archive per table, each file named as client.load reads it. The tests share its archive writer
 * and its definitions. Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=StubCache -Dexec.args=stubs/cache
 */
public class StubCache {
    /**
     * These are 16-bit colours in the 5-6-5 layout, with red in the top five bits and blue in the
     * bottom five; GREY sets only the top bit of each channel.
     */
    static final int RED = 0xF800, GREEN = 0x07E0, BLUE = 0x001F, YELLOW = 0xFFE0, CYAN = 0x07FF, GREY = 0x8410;

    // Big-endian writer, as ByteReader reads.
    static final class Out extends ByteArrayOutputStream {
        /**
         * write keeps only the low eight bits, so negative values work: -6 goes out as 0xFA, and
         * 65535 and -1 give the same short.
         */
        Out b(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Out s(int... values) {
            for (int v : values) {
                b(v >> 8, v);
            }
            return this;
        }

        Out t(int v) {
            return b(v >> 16, v >> 8, v);
        }

        Out i(int v) {
            return s(v >> 16, v);
        }

        Out str(String text) {
            writeBytes(text.getBytes());
            return b(10);
        }

        // As ByteReader.readSignedValue reads it.
        Out smart(int v) {
            // Values from -64 to 63 take one byte, offset by 64, so it stays below 128. Other
            // values take two bytes, offset by 49152, and the first of those is 128 or more. For
            // example, -16 writes 48 and 256 writes 0xC1 0x00; the long form holds -16384 to
            // 16383.
            return v >= -64 && v < 64 ? b(v + 64) : s(v + 49152);
        }

        Out add(byte[]... parts) {
            for (byte[] part : parts) {
                writeBytes(part);
            }
            return this;
        }
    }

    static Out out() {
        return new Out();
    }

    /**
     * Upper-cases the name and folds each character in as hash * 61 + c - 32, wrapping on int
     * overflow. The empty name gives 0, and "0" gives 16.
     */
    static int hash(String name) {
        int hash = 0;
        for (char c : name.toUpperCase().toCharArray()) {
            hash = hash * 61 + c - 32;
        }
        return hash;
    }

    static byte[] bzip2(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Drops the four-byte BZh signature and block-size digit that begin every bzip2 stream.
        return Arrays.copyOfRange(out.toByteArray(), 4, out.size());
    }

    // An archive as FileArchive reads it: compressed as a whole, or file by file.
    static byte[] archive(boolean whole, String[] names, byte[]... files) {
        // The index holds the file count, then for each file its name hash, raw length and stored
        // length; the bodies follow in the same order. A whole archive stores its files raw and
        // compresses index and bodies together. Otherwise each file is compressed alone and
        // nothing outer is, so the two header sizes written last are equal.
        Out index = out().s(names.length);
        Out body = out();
        for (int i = 0; i < names.length; i++) {
            byte[] stored = whole ? files[i] : bzip2(files[i]);
            index.i(hash(names[i])).t(files[i].length).t(stored.length);
            body.add(stored);
        }
        byte[] data = index.add(body.toByteArray()).toByteArray();
        byte[] packed = whole ? bzip2(data) : data;
        return out().t(data.length).t(packed.length).add(packed).toByteArray();
    }

    // A table in one empty-named file.
    static byte[] table(byte[] data) {
        return archive(true, new String[] { "" }, data);
    }

    // A count, then each definition.
    static byte[] counted(byte[]... definitions) {
        // Definitions are joined without lengths, so each one must end with its own 0 opcode.
        return out().s(definitions.length).add(definitions).toByteArray();
    }

    // Index and data in one file, as ModelDef.init and NpcDefinition2.init read them: definition 0
    // is the single 0 that the first size's high byte gives, and that size points past the index.
    static byte[] indexed(byte[]... definitions) {
        // Data offsets count from byte 2, just after the count. With three definitions the header
        // is s(4, 8) plus three sizes, ten bytes in all, so definition 0 spans bytes 2 to 9 and
        // definition 1 starts at byte 10. The 0 high byte holds only while 2n + 2 stays under 256.
        Out file = out().s(definitions.length + 1, 2 * definitions.length + 2);
        for (byte[] definition : definitions) {
            file.s(definition.length);
        }
        return file.add(definitions).toByteArray();
    }

    // A box from y = -lift down to y = -lift - size: its bottom vertices labelled 1, its top 2, its
    // top faces labelled 3; one colour to each side.
    static byte[] cube(int size, int lift, int... colours) {
        // The header gives 8 vertices and 12 triangles. Bit 0 of v sets x, bit 1 picks top over
        // bottom and bit 2 sets z, so vertex 6 is the top corner at negative x and positive z.
        Out model = out().s(8, 12);
        for (int v = 0; v < 8; v++) {
            model.s((v & 1) == 0 ? -size / 2 : size / 2, (v & 2) == 0 ? -lift : -lift - size, (v & 4) == 0 ? -size / 2 : size / 2);
            model.b((v & 2) == 0 ? 1 : 2);
        }
        // Each side's quad splits into the triangles (q0, q1, q2) and (q0, q2, q3). Side 1 holds
        // only vertices with bit 1 set, so it is the top and its faces take label 3. With fewer
        // than six colours the colours repeat, so YELLOW and CYAN alternate from side to side.
        int[][] sides = { { 0, 4, 5, 1 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 5, 7, 3 }, { 0, 1, 3, 2 }, { 4, 6, 7, 5 } };
        for (int i = 0; i < 6; i++) {
            int[] q = sides[i];
            model.s(q[0], q[1], q[2], colours[i % colours.length]).b(i == 1 ? 3 : 0);
            model.s(q[0], q[2], q[3], colours[i % colours.length]).b(i == 1 ? 3 : 0);
        }
        return model.toByteArray();
    }

    static byte[] models() {
        return archive(false, new String[] { "0", "1", "2" }, cube(64, 0, RED, GREEN, BLUE), cube(48, 0, YELLOW, CYAN),
                cube(32, 64, GREY));
    }

    // Frames as Sound.load reads them. The base: slot 0 sets the origin on groups 1 and 2, 1 moves
    // group 2, 2 rotates it, 3 scales it, 4 sets the transparency of face group 3. Frame 0 lifts the
    // top by 16, frame 1 turns it an eighth about y, frame 2 widens it by half and half hides it.
    static byte[] frames() {
        // Five slots of types 0, 1, 2, 3 and 5, then for each slot a label count and its labels: 2
        // with 1 and 2, then three times 1 with 2, then 1 with 3.
        byte[] base = out().b(5, 0, 1, 2, 3, 5).b(2, 1, 2).b(1, 2, 1, 2, 1, 2, 1, 3).toByteArray();
        // Each frame gives its id and how many slot flags follow, here 2, 3 and 5, so frame 2
        // reaches slots 3 and 4.
        Out starts = out().s(0).b(2).s(1).b(3).s(2).b(5);
        Out flags = out().b(0, 2).b(0, 0, 2).b(0, 0, 0, 1, 1);
        // One value per set flag, in slot order: -16 for frame 0, 256 for frame 1, and 192 and 128
        // for frame 2.
        Out values = out().smart(-16).smart(256).smart(192).smart(128);
        Out lengths = out().b(4, 4, 8);
        return out().s(3).add(starts.toByteArray(), flags.toByteArray(), values.toByteArray(), lengths.toByteArray(), base)
                .s(starts.size(), flags.size(), values.size(), lengths.size()).toByteArray();
    }

    static byte[] sequences() {
        // Opcode 1 gives a frame count, then three shorts for each frame, with the frame id first
        // and the length last; a length of 0 means the frame's own length.
        return counted(
                // 0: frames 0, 1 and 2, their lengths from the frames, looping over all three
                out().b(1, 3).s(0, 0, 0, 1, 65535, 0, 2, 0, 0).b(2).s(3).b(0).toByteArray(),
                // 1: frame 1 for 6 ticks on base slot 2, and every other opcode
                out().b(1, 1).s(1, 0, 6).b(3, 1, 2).b(4).b(5, 7).b(6).s(10).b(7).s(11).b(8, 20).b(9, 1).b(10, 1).b(11, 3)
                        .b(12).i(70000).b(0).toByteArray(),
                // 2: frames 0 and 2, stepping back past its first frame: it ends after one pass
                out().b(1, 2).s(0, 0, 0, 2, 0, 0).b(2).s(5).b(0).toByteArray());
    }

    static byte[] spotAnimations() {
        return counted(
                // 0: the cube on sequence 0, red turned yellow
                out().b(1).s(0).b(2).s(0).b(40).s(RED).b(50).s(YELLOW).b(0).toByteArray(),
                // 1: the head, scaled, offset and lit
                out().b(1).s(2).b(4).s(96).b(5).s(160).b(6).s(4).b(7, 10).b(8, 20).b(0).toByteArray());
    }

    static byte[] settings() {
        return counted(
                // 0: bits 2..3 of setting 5, marked as used
                out().b(1).s(5).b(2, 3).b(2).b(10).str("state").b(3).s(1).b(4).s(2).b(0).toByteArray(),
                // 1: bits 0..1 of setting 6
                out().b(1).s(6).b(0, 1).b(0).toByteArray());
    }

    static byte[] npcs() {
        // In opcode 106 the first short is a bit-range setting and the second a setting, with
        // 65535 marking the one not used. The count byte is one less than the number of ids that
        // follow, so b(1) is followed by two ids.
        return indexed(
                // 1: body and head, red turned blue, a head model, lit and sized
                out().b(1, 2).s(0, 2).b(2).str("player").b(40, 1).s(RED, BLUE).b(60, 1).s(2).b(12, 1).b(97).s(128)
                        .b(98).s(128).b(100, 10).b(101, 2).b(0).toByteArray(),
                // 2: bit-range setting 0 picks NPC 1 or 3
                out().b(106).s(0, 65535).b(1).s(1, 3).b(0).toByteArray(),
                // 3: the yellow cube, scaled, and the other opcodes
                out().b(1, 1).s(1).b(3).str("text").b(13).s(1).b(14).s(90).b(17).s(1, 2, 3, 4).b(30).str("Talk").b(31).str("")
                        .b(32).str("2").b(33).str("3").b(34).str("4").b(35).str("5").b(36).str("6").b(37).str("7")
                        .b(38).str("8").b(39).str("9")
                        .b(90).s(1).b(91).s(1).b(92).s(1).b(93).b(95).s(1).b(97).s(64).b(98).s(192).b(99).b(102).s(1)
                        .b(103).s(40).b(107).b(0).toByteArray(),
                // 4: setting 7 picks nothing or NPC 1
                out().b(106).s(65535, 7).b(1).s(65535, 1).b(0).toByteArray());
    }

    static byte[] items() {
        // In item 3 the b(0) after opcode 23's short is that opcode's second field, as b(4) is in
        // item 1. Opcode 90 is therefore still read, and the last b(0) ends the definition.
        return indexed(
                // 1: the cube, red turned green, worn and head models, and most other opcodes
                out().b(1).s(0).b(2).str("Cube").b(3).str("A cube.").b(4).s(2000).b(5).s(160).b(6).s(200).b(7).s(65535)
                        .b(8).s(2).b(10).s(7).b(12).i(100).b(16).b(23).s(0).b(4).b(24).s(2).b(78).s(1).b(25).s(1).b(-6)
                        .b(26).s(2).b(90).s(2).b(92).s(1).b(91).s(1).b(30).str("Use").b(31).str("").b(35).str("Take")
                        .b(40, 1).s(RED, GREEN).b(95).s(0).b(112).s(160).b(113, 10).b(114, 2).b(115, 1).b(0).toByteArray(),
                // 2: stackable; from 5 it shows item 3
                out().b(1).s(1).b(2).str("Coins").b(11).b(100).s(3, 5).b(0).toByteArray(),
                // 3: the pile that item 2 turns into; its worn and head models are not loaded
                out().b(1).s(2).b(2).str("Pile").b(11).b(79).s(0).b(93).s(1).b(110).s(96).b(111).s(160).b(23).s(9).b(0)
                        .b(90).s(9).b(0).toByteArray(),
                // 4: the note template
                out().b(1).s(1).b(2).str("Note").b(4).s(3000).b(0).toByteArray(),
                // 5: item 1 noted
                out().b(97).s(1).b(98).s(4).b(0).toByteArray());
    }

    static byte[] interfaces() {
        // Eight entries follow. Each opens with its id, with entry 0 putting 65535 and parent 0
        // before it, and then a type byte that here equals the id.
        Out f = out().s(8);
        // 0: a container, the first under parent 0
        f.s(65535, 0, 0).b(0, 0).s(1, 10, 10).b(0, 0, 0, 0).s(3).b(1).s(1, 3, -2, 5);
        // 1: priority level, entries and bone groups; its empty detail text takes the default
        f.s(1).b(1, 1).s(2, 0, 0).b(1, 2, 5, 1, 1).s(300).b(1).s(2, 5, 6).s(3).b(1, 0, 0, 1).i(7).str("");
        // 2: an inventory of 3 by 1 slots, the first with an unnamed sprite
        f.s(2).b(2, 0).s(3, 3, 1).b(0, 0, 0, 0).b(1, 0, 1, 0, 2, 3).b(1).s(1, 2).str("");
        // The inventory has twenty sprite slots whatever its 3 by 1 grid. The first slot had flag
        // 1 and its extra fields; the other nineteen hold only a 0 flag.
        for (int slot = 1; slot < 20; slot++) {
            f.b(0);
        }
        f.str("Use").str("").str("").str("").str("").str("Bag").str("Items").s(64);
        // 3: a rectangle
        f.s(3).b(3, 4).s(4, 0, 0).b(0, 0, 0, 0).b(1).i(1).i(2).i(3).i(4).str("Ok");
        // 4: text
        f.s(4).b(4, 5).s(5, 0, 0).b(0, 0, 0, 0).b(0, 0, 1).str("a").str("b").i(5).i(6).i(7).i(8).str("");
        // 5: sprites, none named
        f.s(5).b(5, 6).s(6, 0, 0).b(0, 0, 0, 0).str("").str("").str("Go");
        // 6: models 0 and 1, a linked sequence 0
        f.s(6).b(6, 2).s(7, 0, 0).b(0, 0, 0, 0).b(1, 0, 1, 1, 1, 0, 0).s(100, 200, 300).str("Look").str("Model").s(32);
        // 7: an item list
        f.s(7).b(7, 0).s(8, 2, 2).b(0, 0, 0, 0).b(1, 0, 0).i(9).s(-1, 2).b(1).str("Drop").str("").str("").str("").str("");
        return f.toByteArray();
    }

    static byte[] objects() {
        // Unlike opcode 106 in npcs, the count byte here equals the number of ids: b(3) is
        // followed by three, and 65535 picks nothing.
        return counted(
                // 0: bit-range setting 1 picks object 1, 2 or nothing
                out().b(2).s(1, 65535).b(3).s(1, 2, 65535).b(0).toByteArray(),
                // 1: the cube
                out().b(1, 1).s(0).b(0).toByteArray(),
                // 2: the yellow cube and the head
                out().b(1, 2).s(1, 2).b(0).toByteArray(),
                // 3: setting 7 picks object 2 or 1
                out().b(2).s(65535, 7).b(2).s(2, 1).b(0).toByteArray());
    }

    // One sprite file as Sprite reads it under the empty name: the offset of its index, the
    // pixels, then the index. Frame 0 is stored by rows, frame 1 by columns.
    static byte[] media() {
        // Frame 0 is 24 by 20 palette indices: a border of 1, and inside it 4-pixel squares
        // alternating 2 and 3, so x 5, y 9 gives (1 + 2) % 2 + 2 = 3. Frame 1 follows as 32
        // indices cycling 0 to 3.
        Out pixels = out();
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 24; x++) {
                pixels.b(x == 0 || y == 0 || x == 23 || y == 19 ? 1 : (x / 4 + y / 4) % 2 + 2);
            }
        }
        for (int i = 0; i < 32; i++) {
            pixels.b(i % 4);
        }
        // Each frame's size, 24 by 20 and then 8 by 4, is followed by its layout byte: 0 for rows
        // and 1 for columns.
        Out index = out().s(32, 24).b(4).t(0xFF0000).t(0x00FF00).t(0x0000FF).b(4, 2).s(24, 20).b(0).b(0, 0).s(8, 4).b(1);
        // The leading offset counts its own two bytes: 480 + 32 pixel bytes put the index at 514.
        return out().s(2 + pixels.size()).add(pixels.toByteArray(), index.toByteArray()).toByteArray();
    }

    static Map<String, byte[]> cache() {
        // Insertion order fixes the write order. Models and media are compressed file by file; the
        // rest are one-file tables compressed whole.
        Map<String, byte[]> cache = new LinkedHashMap<>();
        cache.put("models", models());
        cache.put("frames", table(frames()));
        cache.put("sequences", table(sequences()));
        cache.put("spotanims", table(spotAnimations()));
        cache.put("settings", table(settings()));
        cache.put("npcs", table(npcs()));
        cache.put("items", table(items()));
        cache.put("media", archive(false, new String[] { "" }, media()));
        cache.put("interfaces", table(interfaces()));
        cache.put("objects", table(objects()));
        return cache;
    }

    static void write(Path folder) throws IOException {
        Files.createDirectories(folder);
        for (Map.Entry<String, byte[]> file : cache().entrySet()) {
            Files.write(folder.resolve(file.getKey()), file.getValue());
        }
    }

    private static client game;

    // A client started on this cache, written once to a temporary folder, for all the tests.
    static synchronized client game() throws IOException {
        // The client is built on the first call only; synchronized means concurrent tests cannot
        // start two clients.
        if (game == null) {
            Path folder = Files.createTempDirectory("cache");
            write(folder);
            game = new client();
            game.start(folder.toString());
        }
        return game;
    }

    // A cleared raster of that size to draw models into.
    static int[] raster(int width, int height) {
        int[] pixels = new int[width * height];
        PixelRaster.setPixels(width, pixels, height, 6);
        Rasterizer.calculateLineOffsets((byte) 9);
        return pixels;
    }

    public static void main(String[] args) throws IOException {
        // Without an argument, the cache goes to stubs/cache under the working folder.
        write(Paths.get(args.length > 0 ? args[0] : "stubs/cache"));
    }
}
