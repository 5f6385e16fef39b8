/**
 * Decodes a packed bank of segment-based sound definitions into a static table indexed by id, with
 * a per-id looping flag beside it. allocate must run first to size both arrays. load then splits
 * the buffer into sections using four sizes stored in its last eight bytes, and parses one track
 * table that every sound decoded in that call shares. For each sound it builds parallel arrays of
 * positions and three values per segment. get reads the table, and setBankVersion discards it so
 * get returns null until allocate runs again.
 */
public class Sound {

    private static int bankVersion = -28858;
    private static Sound[] sounds;
    public int length;
    public IntTable group;
    public int segmentCount;
    public int[] positions;
    public int[] attacks;
    public int[] decays;
    public int[] releases;
    private static boolean[] looping;

    /**
     * Both arrays get size + 1 slots so ids 0 through size are valid; every flag starts true and
     * only load clears one.
     */
    public static void allocate(int size) {
        sounds = new Sound[size + 1];
        looping = new boolean[size + 1];
        for (int i = 0; i < size + 1; i++) {
            looping[i] = true;
        }
    }

    public static void load(byte gate, byte[] buffer) {
        // The last eight bytes hold four unsigned shorts, read in order: the sizes of the
        // segment-start, mode, value and release sections.
        ByteReader tagReader = new ByteReader(buffer, baseOffset);
        tagReader.position = buffer.length - 8;
        int segmentStartSize = tagReader.readUnsignedShort();
        int segmentEndSize = tagReader.readUnsignedShort();
        int attackSize = tagReader.readUnsignedShort();
        int releaseSize = tagReader.readUnsignedShort();
        int pos = 0;
        ByteReader segmentStartReader = new ByteReader(buffer, baseOffset);
        segmentStartReader.position = pos;
        // The first section starts at offset 0 and is two bytes longer than its recorded size,
        // matching the count short read first from this reader.
        pos += segmentStartSize + 2;
        ByteReader segmentEndReader = new ByteReader(buffer, baseOffset);
        segmentEndReader.position = pos;
        pos += segmentEndSize;
        ByteReader attackReader = new ByteReader(buffer, baseOffset);
        attackReader.position = pos;
        pos += attackSize;
        ByteReader releaseReader = new ByteReader(buffer, baseOffset);
        if (gate == 9) {
            releaseReader.position = pos;
            pos += releaseSize;
        } else {
            return;
        }
        ByteReader trackReader = new ByteReader(buffer, baseOffset);
        trackReader.position = pos;
        // The track table sits after the four sections and is shared through group by every sound
        // decoded in this call.
        IntTable fourierTrack = new IntTable(tableFlag, trackReader);
        int soundCount = segmentStartReader.readUnsignedShort();
        // Scratch arrays are reused for every sound. Positions only increase, stay below endPos
        // (at most 255) and each is recorded once, so a sound never holds more than 255 segments.
        int[] positions = new int[500];
        int[] attacks = new int[500];
        int[] decays = new int[500];
        int[] releases = new int[500];
        for (int soundIdx = 0; soundIdx < soundCount; soundIdx++) {
            int soundId = segmentStartReader.readUnsignedShort();
            // Any earlier entry for this id is replaced; soundId must not exceed the size given to
            // allocate.
            Sound sound = sounds[soundId] = new Sound();
            sound.length = releaseReader.readUnsignedByte();
            sound.group = fourierTrack;
            int endPos = segmentStartReader.readUnsignedByte();
            int segmentCount = 0;
            int lastPos = -1;
            for (int startPos = 0; startPos < endPos; startPos++) {
                int sndModes = segmentEndReader.readUnsignedByte();
                if (sndModes <= 0) {
                    continue;
                }
                // When the track marks this position nonzero, the nearest zero-marked position
                // after the previous segment gets an all-zero segment first. Example: lastPos 2,
                // startPos 6, values[5] = 3, values[4] = 0 gives segments at 4 and then 6.
                if (fourierTrack.values[startPos] != 0) {
                    for (int back = startPos - 1; back > lastPos; back--) {
                        if (fourierTrack.values[back] == 0) {
                            positions[segmentCount] = back;
                            attacks[segmentCount] = 0;
                            decays[segmentCount] = 0;
                            releases[segmentCount] = 0;
                            segmentCount++;
                            break;
                        }
                    }
                }
                positions[segmentCount] = startPos;
                int defaultValue = 0;
                // Absent values default to 128 on track value 3, else 0. Each set mode bit takes
                // the next signed value from the shared value section in bit order 0, 1, 2, so
                // these bits decide how that stream is consumed.
                if (fourierTrack.values[startPos] == 3) defaultValue = 128;
                if ((sndModes & 0x1) != 0)
                    attacks[segmentCount] = attackReader.readSignedValue();
                else
                    attacks[segmentCount] = defaultValue;
                if ((sndModes & 0x2) != 0)
                    decays[segmentCount] = attackReader.readSignedValue();
                else
                    decays[segmentCount] = defaultValue;
                if ((sndModes & 0x4) != 0)
                    releases[segmentCount] = attackReader.readSignedValue();
                else
                    releases[segmentCount] = defaultValue;
                lastPos = startPos;
                segmentCount++;
                // One position with track value 5 is enough to mark the whole sound non-looping.
                if (fourierTrack.values[startPos] == 5) looping[soundId] = false;
            }
            // The scratch data is copied out so each sound owns arrays exactly segmentCount long.
            sound.segmentCount = segmentCount;
            sound.positions = new int[segmentCount];
            sound.attacks = new int[segmentCount];
            sound.decays = new int[segmentCount];
            sound.releases = new int[segmentCount];
            for (int k = 0; k < sound.segmentCount; k++) {
                sound.positions[k] = positions[k];
                sound.attacks[k] = attacks[k];
                sound.decays[k] = decays[k];
                sound.releases[k] = releases[k];
            }
        }
    }

    public static void setBankVersion(int v) {
        sounds = null;
        if (v == 0) return;
        bankVersion = 398;
    }

    public static Sound get(int id, byte gap) {
        if (gap != 71) lastLoaded = -155;
        // Returns null before allocate or after setBankVersion; an id outside the table throws.
        if (sounds == null) return null;
        else return sounds[id];
    }

    public static boolean checkMagic(int value, int key) {
        if (key != 9643) throw new NullPointerException();
        else return value == -1;
    }

    private static boolean tableFlag;
    private static int baseOffset;
    private static int lastLoaded = -21772;
}
