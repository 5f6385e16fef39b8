/*
 * Inflates bzip2 data that is stored without its header: a SequenceInputStream puts the restored
 * header ahead of src's slice, and BZip2CompressorInputStream decodes the two as one stream into
 * out.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class ArrayUtil {

    // The archive's compressed data is bzip2 without its 4-byte file header: the header is put
    // back with the largest block size, which reads streams made at every size, and the stream
    // handed to Commons Compress.
    public static void decompress(byte[] out, int outLength, byte[] src, int srcLength, int srcOffset) {
        InputStream header = new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '9' });
        try (InputStream in = new BZip2CompressorInputStream(
                new SequenceInputStream(header, new ByteArrayInputStream(src, srcOffset, srcLength)))) {
            // readNBytes stops at outLength bytes or at the stream's end, so a shorter stream
            // leaves the rest of out as it was; read failures are rethrown unchecked.
            in.readNBytes(out, 0, outLength);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
