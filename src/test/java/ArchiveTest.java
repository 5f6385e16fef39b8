/*
 * Checks that FileArchive finds files by name, whatever their case, in archives StubCache builds
 * both compressed whole and compressed file by file. It also checks that a caller's buffer is
 * filled only when it fits, and that ByteReader decodes each value width in turn.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class ArchiveTest {

    @Test
    void readsANamedFileCompressedAsAWholeOrFileByFile() {
        // a file over the 100,000 bytes of bzip2's smallest block size, compressed at the largest
        byte[] large = new byte[250000];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(large);
        // Both archive layouts go through the same checks.
        for (boolean whole : new boolean[] { true, false }) {
            // Names and contents pair up by position.
            byte[] archive = StubCache.archive(whole, new String[] { "", "data.bin", "large" }, "zero".getBytes(),
                    "first".getBytes(), large);
            FileArchive files = new FileArchive(archive, 1);
            // names match whatever their case; the empty name finds the file whose hash is 0
            assertArrayEquals("first".getBytes(), files.getFile("DATA.bin", null));
            assertArrayEquals("zero".getBytes(), files.getFile("", null));
            assertArrayEquals(large, files.getFile("large", null));
            assertNull(files.getFile("missing", null));
        }
    }

    @Test
    void readsIntoAGivenBufferOnlyWhenItIsLargeEnough() {
        FileArchive files = new FileArchive(StubCache.archive(true, new String[] { "a" }, "abc".getBytes()), 1);
        byte[] buffer = new byte[5];
        // The 3-byte file fits the 5-byte buffer, so the same array comes back with the bytes at
        // its start.
        assertSame(buffer, files.getFile("a", buffer));
        assertEquals('c', buffer[2]);
        // A buffer that is too small gives null instead of a new array.
        assertNull(files.getFile("a", new byte[2]));
    }

    @Test
    void byteReaderReadsBigEndianValuesAndNewlineEndedText() {
        // The expected values trace each read: 0xfffe signed is -2, one byte 0x7f is 127, 0x8005
        // less 32768 is 5, 0x7f less 64 is 63, and 0xc100 less 49152 is 256.
        ByteReader reader = new ByteReader(StubCache.out().s(0xfffe).b(0x7f).s(0x8005).b(0x7f).s(0xc100).str("ab")
                .t(0x123456).i(-2).toByteArray(), 0);
        assertEquals(-2, reader.readShort());
        assertEquals(127, reader.readUnsignedValue());
        assertEquals(5, reader.readUnsignedValue());
        assertEquals(63, reader.readSignedValue());
        assertEquals(256, reader.readSignedValue());
        assertEquals("ab", reader.readString());
        assertEquals(0x123456, reader.readTriByte());
        assertEquals(-2, reader.readInt());
        // Every byte is consumed, the newline after ab included.
        assertEquals(reader.buffer.length, reader.position);
    }
}
