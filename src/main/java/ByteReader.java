// Reads big-endian values from a byte array, from position on.
public final class ByteReader {
    public byte[] buffer;
    public int position;

    /**
     * The second argument is ignored, and reading starts at position 0.
     */
    public ByteReader(byte[] buffer, int unused) {
        this.buffer = buffer;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public byte readSignedByte() {
        return buffer[position++];
    }

    public int readUnsignedByte() {
        return buffer[position++] & 0xff;
    }

    /**
     * Sign-extends the unsigned short, so 0xfffe reads as -2.
     */
    public int readShort() {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() {
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    /**
     * Three bytes 0x12, 0x34, 0x56 read as 0x123456.
     */
    public int readTriByte() {
        return (readUnsignedShort() << 8) + readUnsignedByte();
    }

    /**
     * The int addition wraps, so the bytes of 0xfffffffe read as -2.
     */
    public int readInt() {
        return (readUnsignedShort() << 16) + readUnsignedShort();
    }

    // Text up to a newline byte (10).
    public String readString() {
        return new String(readBytes(-34454));
    }

    /**
     * The argument is ignored. The scan runs from position to the first byte 10, which is consumed
     * but not copied; with no such byte it throws ArrayIndexOutOfBoundsException.
     */
    public byte[] readBytes(int unused) {
        int start = position;
        while (buffer[position++] != 10) {
        }
        byte[] text = new byte[position - start - 1];
        System.arraycopy(buffer, start, text, 0, text.length);
        return text;
    }

    // One byte when the first byte is under 128, else an unsigned short less 32768.
    public int readUnsignedValue() {
        // Peeks without advancing to choose the width: 0x7f reads as 127, and 0x80 0x05 reads as
        // 0x8005 - 32768 = 5.
        return (buffer[position] & 0xff) < 128 ? readUnsignedByte() : readUnsignedShort() - 32768;
    }

    public int readSignedValue() {
        // One byte gives -64 to 63, so 0x7f reads as 63; two bytes give -16384 to 16383, so 0xc100
        // reads as 256.
        return (buffer[position] & 0xff) < 128 ? readUnsignedByte() - 64 : readUnsignedShort() - 49152;
    }
}
