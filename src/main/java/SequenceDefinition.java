/**
 * Loads sequence definitions from an archive file into the static sequences array, each decoding
 * its own opcode stream in turn from one shared ByteReader. decode fills per-frame arrays and
 * settings, then installs a one-frame placeholder and derives playMode and idleMode when the
 * stream left them unset. getFrame returns a frame's length value, looking it up from Sound when
 * the stored value is 0. loadAll should run before NpcDefinition.loadAll, whose opcode 2 reads
 * sequences.
 */
public class SequenceDefinition {
    private int expectedCode;
    /**
     * Passed to each new ByteReader in loadAll and rewritten by loadAll and getFrame, so a load
     * sees the value left by earlier calls.
     */
    private static int lastMode = 0;
    public static int count = 0;
    public static SequenceDefinition[] sequences = null;
    public int frameCount;
    public int[] frameIds;
    public int[] frameSizes;
    /**
     * Third value per frame from opcode 1; getFrame treats 0 as unknown and fills it from Sound.
     */
    private int[] resolved;
    public int loopOffset;
    public int[] frameLengths;
    public boolean stretches;
    public int priority;
    public int maskA;
    public int maskB;
    public int precedence;
    public int playMode;
    public int idleMode;
    public int cycles;
    public int tail;

    private static String[] strings;

    /**
     * playMode and idleMode start at -1 to mark them unset, so decode can derive them after the
     * stream ends.
     */
    public SequenceDefinition() {
        this.expectedCode = 16191;
        this.loopOffset = -1;
        this.stretches = false;
        this.priority = 5;
        this.maskA = -1;
        this.maskB = -1;
        this.precedence = 99;
        this.playMode = -1;
        this.idleMode = -1;
        this.cycles = 2;
    }

    static {
        // Same position-keyed XOR and phase stepping as in NpcDefinition, here with keys 107, 22,
        // 105, 88 and 47 for positions 0 to 4 modulo 5; decoded[1] names the archive file and
        // decoded[0] prefixes the unknown-opcode message.
        String[] decoded = new String[2];
        char[] source = "".toCharArray();
        int sourceLength = source.length;
        int pos_1 = 0;
        int end_1 = sourceLength, phase_1 = (sourceLength == 1) ? 0 : 1;
        char[] buffer_1 = source;
        while (true) {
            if (phase_1 == 0) {
                char[] block = buffer_1;
                for (int ofs = pos_1; ; ) {
                    char cur = block[ofs];
                    int key;
                    switch (pos_1 % 5) {
                        case 0:
                            key = 107;
                            break;
                        case 1:
                            key = 22;
                            break;
                        case 2:
                            key = 105;
                            break;
                        case 3:
                            key = 88;
                            break;
                        default:
                            key = 47;
                    }
                    block[ofs] = (char) (cur ^ key);
                    pos_1++;
                    if ((end_1 = end_1) == 0) {
                        block = buffer_1;
                        ofs = end_1;
                    } else {
                        break;
                    }
                }
                phase_1 = 1;
            } else {
                if ((end_1 = end_1) > pos_1) {
                    phase_1 = 0;
                } else {
                    decoded[0] = new String(buffer_1).intern();
                    source = "".toCharArray();
                    sourceLength = source.length;
                    int pos_2 = 0, end_2 = sourceLength, phase_2 = (sourceLength == 1) ? 0 : 1;
                    char[] buffer_2 = source;
                    while (true) {
                        if (phase_2 == 0) {
                            char[] block = buffer_2;
                            for (int ofs = pos_2; ; ) {
                                char cur = block[ofs];
                                int key;
                                switch (pos_2 % 5) {
                                    case 0:
                                        key = 107;
                                        break;
                                    case 1:
                                        key = 22;
                                        break;
                                    case 2:
                                        key = 105;
                                        break;
                                    case 3:
                                        key = 88;
                                        break;
                                    default:
                                        key = 47;
                                }
                                block[ofs] = (char) (cur ^ key);
                                pos_2++;
                                if ((end_2 = end_2) == 0) {
                                    block = buffer_2;
                                    ofs = end_2;
                                } else {
                                    break;
                                }
                            }
                            phase_2 = 1;
                        } else {
                            if ((end_2 = end_2) > pos_2) {
                                phase_2 = 0;
                            } else {
                                decoded[1] = new String(buffer_2).intern();
                                strings = decoded;
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public static void loadAll(int mode, FileArchive archive) {
        boolean b = Config.strict;
        // The reader is built before lastMode is updated below, so it gets the value left by an
        // earlier call, 0 at first.
        ByteReader buffer = new ByteReader(archive.getFile(strings[1], null), lastMode);
        count = buffer.readUnsignedShort();

        if (!b) {
            // With strict off, a mode of zero or less sets lastMode to 271; a positive mode leaves
            // it.
            if (mode <= 0)
                lastMode = 271;
        } else {
            lastMode = mode;
        }
        // An earlier array is reused unresized and its entries decoded again in place, so fields
        // absent from the new stream keep old values.
        if (!b && SequenceDefinition.sequences == null)
            sequences = new SequenceDefinition[count];

        for (int i = 0; i < count; i++) {
            if (!b && SequenceDefinition.sequences[i] == null)
                SequenceDefinition.sequences[i] = new SequenceDefinition();

            SequenceDefinition.sequences[i].decode(buffer, 16191);
            if (b)
                break;
        }
    }

    /**
     * Returns the length value for frame i, which must be below frameCount: resolved[i] of 0 with
     * a Sound of length 12 gives 12 and stores it, 0 with no Sound gives 1, and the placeholder's
     * -1 is returned without lookup.
     */
    public int getFrame(int i, byte mode) {
        boolean b = Config.strict;
        int frame = this.resolved[i];

        {
            if (!b) {
                // Any mode but 2 sets lastMode to 64, which the next loadAll passes to its reader.
                if (mode != 2)
                    lastMode = 64;
            } else {
                lastMode = mode;
            }
        }

        {
            if (!b) {
                if (frame == 0) {
                    Sound sound = Sound.get(this.frameIds[i], (byte) 71);
                    if (sound != null)
                        this.resolved[i] = frame = sound.length;
                }
                if (frame == 0)
                    frame = 1;
            }
        }
        return frame;
    }

    /**
     * Reads opcodes until 0, then fills placeholders and derived modes; fc must equal expectedCode
     * or a NullPointerException is thrown first.
     */
    public void decode(ByteReader buffer, int fc) {
        boolean _s = Config.strict;
        if (!(_s) && (fc != this.expectedCode))
            throw new NullPointerException();

        int pos = (!_s) ? 0 : 1;
        int code = fc;
        while (true) {
            if (pos == 0)
                code = buffer.readUnsignedByte();
            pos = 0;

            // opcode 0 ends the definition
            if (code == 0 && !(_s))
                break;

            if (!(_s) && code == 1) {
                // frameCount is one unsigned byte, 0 to 255, and each frame then takes three
                // unsigned shorts: id, size and resolved value.
                this.frameCount = buffer.readUnsignedByte();
                this.frameIds = new int[this.frameCount];
                this.frameSizes = new int[this.frameCount];
                this.resolved = new int[this.frameCount];

                for (int i = 0; i < this.frameCount; i++) {
                    this.frameIds[i] = buffer.readUnsignedShort();
                    this.frameSizes[i] = buffer.readUnsignedShort();
                    this.resolved[i] = buffer.readUnsignedShort();

                    // A size of 65535, read from bytes 0xFF 0xFF, is stored as -1; other sizes
                    // stay as read.
                    if (((_s) || _s) || this.frameSizes[i] != 65535){
                        continue;
                    }

                    this.frameSizes[i] = -1;
                }

                continue;
            }

            if (!(_s) && code == 2) {
                this.loopOffset = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 3) {
                int lengthCount = buffer.readUnsignedByte();
                // One slot longer than the count: lengthCount 3 gives four slots, three read from
                // the stream and the last set to 9999999.
                this.frameLengths = new int[lengthCount + 1];

                for (int i = 0; i < lengthCount; i++) {
                    this.frameLengths[i] = buffer.readUnsignedByte();
                }

                this.frameLengths[lengthCount] = 9999999;
                continue;
            }

            if (!(_s) && code == 4) {
                // No operand; the opcode's presence alone sets stretches.
                this.stretches = true;
                continue;
            }

            if (!(_s) && code == 5) {
                this.priority = buffer.readUnsignedByte();
                continue;
            }

            if (!(_s) && code == 6) {
                this.maskA = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 7) {
                this.maskB = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 8) {
                this.precedence = buffer.readUnsignedByte();
                continue;
            }

            if (!(_s) && code == 9) {
                this.playMode = buffer.readUnsignedByte();
                continue;
            }

            if (!(_s) && code == 10) {
                this.idleMode = buffer.readUnsignedByte();
                continue;
            }

            if (!(_s) && code == 11) {
                this.cycles = buffer.readUnsignedByte();
            } else if (!(_s) && code == 12) {
                this.tail = buffer.readInt();
            } else {
                // No operand is skipped for an unknown opcode, so the next byte is read as an
                // opcode.
                System.out.println(strings[0] + code);
            }
        }

        if (!(_s)) {
            // Without opcode 1, or with a count of 0, one frame holding -1 in all three arrays is
            // installed, so frameCount is at least 1 afterwards.
            if (this.frameCount == 0) {
                this.frameCount = 1;
                this.frameIds = new int[1];
                this.frameIds[0] = -1;
                this.frameSizes = new int[1];
                this.frameSizes[0] = -1;
                this.resolved = new int[1];
                this.resolved[0] = -1;
            }
        }

        if (!(_s)) {
            // An unset mode becomes 0 without frameLengths and 2 with it; a value from opcode 9 or
            // 10 is kept.
            if (this.playMode == -1) {
                if (this.frameLengths == null)
                    this.playMode = 0;
                else
                    this.playMode = 2;
            }
        }

        // Same rule for idleMode; with strict on the test is true but nothing is assigned.
        if (!(_s) ? this.idleMode == -1 : true) {
            if (!(_s)) {
                if (this.frameLengths == null) {
                    this.idleMode = 0;
                } else
                    this.idleMode = 2;
            }
        }
    }
}
