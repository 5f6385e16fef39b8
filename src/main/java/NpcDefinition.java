/**
 * Loads definitions from an archive file into the static definitions array and builds recoloured
 * models for them on demand. loadAll reads an entry count, then has each definition decode its own
 * opcode stream from one shared ByteReader, so entries lie back to back. Opcode 2 reads
 * SequenceDefinition.sequences, so sequences should be loaded first. getModel keeps built models
 * in the static cache keyed by id.
 */
public class NpcDefinition {
    private int expectedCode;
    private static int readVersion = 0;
    public static int count = 0;
    public static NpcDefinition[] definitions = null;
    public int id;
    public int modelId;
    public int sequenceIndex;
    public SequenceDefinition sequence;
    public int[] oldColours;
    public int[] newColours;
    public int scaleX;
    public int scaleY;
    public int offsetX;
    public int contrast;
    public int ambient;
    public static ObjectCache cache;

    /**
     * Index 1 names the archive file loadAll opens; index 0 prefixes the message printed for an
     * unknown opcode.
     */
    private static String[] strings;

    static {
        // Fills decoded[0], then decoded[1], by XORing each character with a key chosen by its
        // position modulo 5 and interning the result; position 7 gives 7 % 5 = 2, key 94.
        String[] decoded = new String[2];
        char[] source = "".toCharArray();
        int sourceLength = source.length;
        int pos_1 = 0;
        // Phase 1 checks whether characters remain and enters phase 0, which transforms exactly
        // one character and returns to phase 1; a one-character array starts in phase 0.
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
                            key = 82;
                            break;
                        case 1:
                            key = 5;
                            break;
                        case 2:
                            key = 94;
                            break;
                        case 3:
                            key = 127;
                            break;
                        default:
                            key = 82;
                    }
                    block[ofs] = (char) (cur ^ key);
                    pos_1++;
                    // end_1 is the length and is nonzero whenever phase 0 runs, so the break is
                    // always taken.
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
                    // Same steps for the second array; strings is assigned only once both entries
                    // exist.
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
                                        key = 82;
                                        break;
                                    case 1:
                                        key = 5;
                                        break;
                                    case 2:
                                        key = 94;
                                        break;
                                    case 3:
                                        key = 127;
                                        break;
                                    default:
                                        key = 82;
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
        NpcDefinition.cache = new ObjectCache(false, 30);
    }

    /**
     * A positive mode with strict off skips the spin loop and goes straight to allocation.
     */
    public static void loadAll(int mode, FileArchive archive) {
        boolean b = Config.strict;
        ByteReader buffer = new ByteReader(archive.getFile(strings[1], null), readVersion);
        count = buffer.readUnsignedShort();

        allocate: {
            int spin = mode;
            if (b || spin <= 0) {
                if (!b)
                    spin = 1;
                // busy loop that only ends once the counter overflows
                while (spin > 0) {
                    spin++;
                    if (b)
                        break allocate;
                }
            }
            // An array left from an earlier call is reused unresized, so it must hold at least
            // count entries.
            if (!b && NpcDefinition.definitions == null) {
                definitions = new NpcDefinition[count];
            }
        }

        for (int i = 0; i < count; i++) {

            if (!b) {
                // Existing entries are decoded again in place, so fields absent from the new
                // stream keep earlier values.
                if (definitions[i] == null) {
                    definitions[i] = new NpcDefinition();
                }
                // The index becomes the id that getModel uses as its cache key.
                definitions[i].id = i;
            }
            definitions[i].decode(buffer, 16191);
            if (b)
                break;
        }
    }

    /**
     * Defaults stand for fields the stream omits: scale 128 on both axes, sequenceIndex -1, and
     * six zeroed colour pairs, which getModel leaves unapplied.
     */
    public NpcDefinition() {
        this.expectedCode = 16191;
        this.sequenceIndex = -1;
        this.oldColours = new int[6];
        this.newColours = new int[6];
        this.scaleX = 128;
        this.scaleY = 128;
    }

    /**
     * Reads one unsigned-byte opcode per pass and stores its operand until opcode 0; fc must equal
     * expectedCode, which loadAll's 16191 does, or a NullPointerException is thrown before
     * reading.
     */
    public void decode(ByteReader buffer, int fc) {
        boolean _s = Config.strict;
        if (!(_s) && (fc != this.expectedCode))
            throw new NullPointerException();

        // With strict on, the first pass uses fc itself as the opcode instead of reading one.
        int pos = (!_s) ? 0 : 1;
        int code = fc;
        while (true) {
            if (pos == 0)
                code = buffer.readUnsignedByte();
            pos = 0;

            // opcode 0 ends the definition
            if (code == 0 && !(_s))
                return;

            if (!(_s) && code == 1) {
                this.modelId = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 2) {
                this.sequenceIndex = buffer.readUnsignedShort();
                // If sequences are not loaded yet, sequence stays null while sequenceIndex is
                // still recorded.
                if (SequenceDefinition.sequences != null)
                    this.sequence = SequenceDefinition.sequences[this.sequenceIndex];
                continue;
            }

            if (!(_s) && code == 4) {
                this.scaleX = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 5) {
                this.scaleY = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 6) {
                this.offsetX = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code == 7) {
                this.contrast = buffer.readUnsignedByte();
                continue;
            }

            if (!(_s) && code == 8) {
                this.ambient = buffer.readUnsignedByte();
                continue;
            }

            // Colour opcodes address slots by offset: opcode 43 writes oldColours[3] and opcode 53
            // writes newColours[3].
            if (!(_s) && code >= 40 && code < 50) {
                this.oldColours[code - 40] = buffer.readUnsignedShort();
                continue;
            }

            if (!(_s) && code >= 50 && code < 60) {
                this.newColours[code - 50] = buffer.readUnsignedShort();
                continue;
            }
            // No operand is skipped for an unknown opcode, so the following byte is read as the
            // next opcode.
            System.out.println(strings[0] + code);
        }
    }

    /**
     * A failed base load returns null without caching, so the load is retried on the next call.
     */
    public Model getModel() {
        boolean _s = Config.strict;
        Model model = (Model) NpcDefinition.cache.get(this.id);
        if (!(_s)) {
            if (model != null)
                return model;
            model = Model.getModel(this.modelId, (byte) 71);
        }
        if (model == null)
            return null;

        for (int i = 0; i < 6; i++) {
            if (_s)
                return model;
            // Only oldColours[0] is tested: when it is non-zero all six pairs go to recolor, zero
            // pairs included; otherwise none do.
            if (this.oldColours[0] != 0)
                model.recolor(this.oldColours[i], this.newColours[i]);
        }
        // The model is cached after recolouring, so later hits return it already recoloured.
        NpcDefinition.cache.put(model, true, this.id);
        return model;
    }
}
