// An animated world object's definition: its models, and the definitions it shows by the state of
// a setting. Decoded from the object archive: a count, then opcodes per definition ending at 0.
public class ObjectDefinition {
    private static ObjectDefinition[] definitions;
    /**
     * Empty until opcode 1, so a definition without one builds an empty model.
     */
    private int[] modelIds = new int[0];
    /**
     * bitSettingId and settingId stay -1 unless opcode 2 sets them.
     */
    public int bitSettingId = -1;
    public int settingId = -1;
    public int[] linkedIds;

    public static void loadAll(FileArchive archive) {
        // The file with the empty name holds a u16 count and then every definition back to back,
        // so each decode must consume exactly its own bytes.
        ByteReader buffer = new ByteReader(archive.getFile("", null), 0);
        definitions = new ObjectDefinition[buffer.readUnsignedShort()];
        for (int i = 0; i < definitions.length; i++) {
            definitions[i] = new ObjectDefinition();
            definitions[i].decode(buffer);
        }
    }

    public static ObjectDefinition getDefinition(int id) {
        // An id outside 0 to count - 1 throws ArrayIndexOutOfBoundsException.
        return definitions[id];
    }

    private void decode(ByteReader buffer) {
        // Opcodes other than 1 and 2 read no operands, so the byte after one is taken as the next
        // opcode.
        for (int code = buffer.readUnsignedByte(); code != 0; code = buffer.readUnsignedByte()) {
            if (code == 1) {
                modelIds = new int[buffer.readUnsignedByte()];
                for (int i = 0; i < modelIds.length; i++) {
                    modelIds[i] = buffer.readUnsignedShort();
                }
            } else if (code == 2) {
                // Opcode 2 holds the bit setting id, the setting id, a one-byte count, then that
                // many linked ids, with 65535 read as -1 in each.
                bitSettingId = readId(buffer);
                settingId = readId(buffer);
                linkedIds = new int[buffer.readUnsignedByte()];
                for (int i = 0; i < linkedIds.length; i++) {
                    linkedIds[i] = readId(buffer);
                }
            }
        }
    }

    // 65535 reads as -1.
    private static int readId(ByteReader buffer) {
        int id = buffer.readUnsignedShort();
        return id == 65535 ? -1 : id;
    }

    // Its models merged, the frame applied when it is not -1, then scaled, turned by rotation
    // (2048ths of a turn) and moved to (originX, originY, depth).
    public Model buildModel(int scaleX, int scaleY, int originX, int originY, int depth, int rotation, int frame) {
        Model[] parts = new Model[modelIds.length];
        for (int i = 0; i < parts.length; i++) {
            // Ids with no loaded model give null parts, which the merge skips.
            parts[i] = Model.getModel(modelIds[i], (byte) 71);
        }
        Model model = new Model((byte) 6, parts.length, parts);
        if (frame != -1) {
            // Groups are built just for this frame and dropped after it, so the returned model
            // carries none and a later applyFrame on it does nothing.
            model.prepareSkeleton(true);
            model.applyFrame(frame, 0);
            model.vertexGroups = null;
            model.faceGroups = null;
        }
        if (scaleX != 128 || scaleY != 128) {
            // scaleX serves for both x and z.
            model.scale(scaleY, 24701, scaleX, scaleX);
        }
        // Scaling comes before turning, so it follows the model's own axes, and turning comes
        // before moving, so the model turns about its own origin.
        model.rotateY(rotation);
        // translate takes y, an ignored value, x, then z, so this moves x by originX, y by originY
        // and z by depth.
        model.translate(originY, 21528, originX, depth);
        // maxHeight is refreshed for the final positions.
        model.updateBounds((byte) -109);
        return model;
    }
}
