/**
 * Loads and caches model definitions from an archive and turns them into drawable models. init
 * must run first: it reads one archive file as the definition data and another as an index of
 * record lengths, turning the lengths into start offsets, and it fills a 20-slot cache. lookup
 * returns a cached definition by index or decodes one from its offset into the next round-robin
 * slot. buildModel and buildFallbackModel first redirect through resolveLinked when the definition
 * has linked variants chosen by a client setting, then join, recolor and (for buildModel) light,
 * cache, animate and scale the parts. reset drops all static state, so init must run again before
 * any further lookup.
 */
final class ModelDef {

    private static String[] strings;

private static int bufferSize = 0;
    public int lightSpread;
    public byte size;
    public int textureIndex;
    private int scaleY;
    private int scaleX;
    public int elevation;
    public int altIndex;
    /**
     * Parallel with recolorTo: both are filled together by opcode 40 with the same length, and
     * entry n of one pairs with entry n of the other.
     */
    private int[] recolorFrom;
    private int[] modelIds;
    private int ambient;
    private int contrast;
    public int maxHeight;
    private int[] recolorTo;
    public boolean translucent;
    public static client gameClient;
    private int[] fallbackIds;
    public static int count;
    public int settingId;
    public byte[] data;
    private static ByteReader buffer;
    public int lodLevel;
    public boolean flipFlag;
    private static int[] offsets;
    public int bitSettingId;
    public String[] actions;
    public boolean shadowed;
    public int lodDistance;
    public int animFrame;
    public int scaleZ;
    public int rotation;
    public int rotationY;
    /**
     * Variant definition indices picked by the value resolveLinked reads; an entry of -1 means
     * that value has no variant.
     */
    public int[] linkedIds;
    private boolean toggled;
    /**
     * Definition index set by lookup; it is both the slot-cache match key and the key under which
     * buildModel caches its lit model.
     */
    public long uid;
    public static ObjectCache modelCache;
    public String label;
    private static int nextSlot = 0;
    private int versionCode;
    private static ModelDef[] slotCache;

    static {
        // strings[1] and strings[2] name the two archive files read by init, and strings[0] is
        // compared against action names in decode.
        String[] table = new String[3];
        table[0] = "".intern();
        table[1] = "".intern();
        table[2] = "".intern();
        strings = table;
        modelCache = new ObjectCache(false, 30);
    }

    public final Model buildModel(int i, int interleave[], int j, int k) {
        // A linked definition delegates to whichever variant the current setting selects, passing
        // the same animation frames through.
        if (linkedIds != null) {
            ModelDef model = resolveLinked(0);
            if (model == null) {
                return null;
            }
            return model.buildModel(0, interleave, j, k);
        }
        Model model2 = (Model) modelCache.get(uid);
        if (i != 0) {
            // busy-wait until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
        }
        if (model2 == null) {
            int loadError = 0;
            // Every part must already be loaded; if any is not, null is returned and nothing is
            // cached.
            for (int k1 = 0; k1 < modelIds.length; k1++) {
                if (!Model.isLoaded(modelIds[k1])) {
                    loadError |= 1;
                }
            }
            if (loadError != 0) {
                return null;
            }
            Model[] parts = new Model[modelIds.length];
            for (int l1 = 0; l1 < modelIds.length; l1++) {
                parts[l1] = Model.getModel(modelIds[l1], (byte) 71);
            }

            // A single part is used as is; several are merged into one new Model.
            if (parts.length == 1) {
                model2 = parts[0];
            } else {
                model2 = new Model((byte) 6, parts.length, parts);
            }
            if (recolorFrom != null) {
                for (int i2 = 0; i2 < recolorFrom.length; i2++) {
                    model2.recolor(recolorFrom[i2], recolorTo[i2]);
                }

            }
            model2.prepareSkeleton(true);
            // Lighting is offset from fixed bases, so ambient 10 and contrast -20 give light
            // levels 74 and 830, with the direction fixed at (-30, -50, -30).
            model2.light(64 + ambient, 850 + contrast, -30, -50, -30, true);
            modelCache.put(model2, true, uid);
        }
        // The returned object is always the static Model.sharedModel, so each call rewrites the
        // same instance the previous call returned.
        Model animated = Model.sharedModel;
        animated.copyFrom(Sound.checkMagic(k, 9643) & Sound.checkMagic(j, 9643), 0, model2);
        // Both frames given means mixed animation; only k means a single frame; j alone applies no
        // animation.
        if (k != -1 && j != -1) {
            animated.applyMixedAnimation(k, interleave, j, true);
        } else if (k != -1) {
            animated.applyFrame(k, 0);
        }
        // 128 is the constructor default and means unscaled, so the scale step is skipped unless
        // opcode 97 or 98 changed it.
        if (scaleX != 128 || scaleY != 128) {
            animated.scale(scaleY, 24701, scaleX, scaleX);
        }
        animated.updateBounds((byte) -109);
        animated.vertexGroups = null;
        animated.faceGroups = null;
        if (size == 1) {
            animated.singleTile = true;
        }
        return animated;
    }

    private final void decode(ByteReader Stream, int encryptionKey) {
        if (encryptionKey != versionCode) {
            toggled = !toggled;
        }
        boolean loop1 = true;
        // Reads one opcode per pass until opcode 0; unknown opcodes consume no further bytes and
        // reading continues with the next byte.
        do {
            if (!loop1) {
                break;
            }
            loop1 = false;

            int opcode = Stream.readUnsignedByte();
            switch (opcode) {
                default:
                    loop1 = true;
                    break;

                case 0:
                    break;

                case 1:
                    int i = Stream.readUnsignedByte();
                    modelIds = new int[i];
                    for (int j = 0; j < i; j++) {
                        modelIds[j] = Stream.readUnsignedShort();

                    }
                    loop1 = true;
                    break;
                case 2:
                    label = Stream.readString();
                    loop1 = true;
                    break;
                case 3:
                    data = Stream.readBytes(-34454);
                    loop1 = true;
                    break;
                case 12:
                    size = Stream.readSignedByte();
                    loop1 = true;
                    break;
                case 13:
                    textureIndex = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 14:
                    maxHeight = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 17:
                    // Opcode 17 overwrites the maxHeight that opcode 14 may already have set, so
                    // the later opcode in the stream wins.
                    maxHeight = Stream.readUnsignedShort();
                    scaleZ = Stream.readUnsignedShort();
                    rotationY = Stream.readUnsignedShort();
                    animFrame = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                    if (actions == null) {
                        actions = new String[10];
                    }
                    // Opcodes 30 to 39 fill slots 0 to 9, so opcode 32 writes actions[2]; a name
                    // matching strings[0] ignoring case leaves that slot null.
                    actions[opcode - 30] = Stream.readString();
                    if (actions[opcode - 30].equalsIgnoreCase(strings[0])) {
                        actions[opcode - 30] = null;
                    }
                    loop1 = true;
                    break;
                case 40:
                    int len = Stream.readUnsignedByte();
                    recolorFrom = new int[len];
                    recolorTo = new int[len];
                    for (int j = 0; j < len; j++) {
                        this.recolorFrom[j] = Stream.readUnsignedShort();
                        this.recolorTo[j] = Stream.readUnsignedShort();
                    }
                    loop1 = true;
                    break;
                case 60:
                    int cnt = Stream.readUnsignedByte();
                    fallbackIds = new int[cnt];
                    for (int i3 = 0; i3 < cnt; i3++) {
                        fallbackIds[i3] = Stream.readUnsignedShort();
                    }
                    loop1 = true;
                    break;
                case 90:
                    lightSpread = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 91:
                    altIndex = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 92:
                    lodLevel = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 93:
                    shadowed = false;
                    loop1 = true;
                    break;
                case 95:
                    lodDistance = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 97:
                    scaleX = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 98:
                    scaleY = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 99:
                    translucent = true;
                    loop1 = true;
                    break;
                case 100:
                    ambient = Stream.readSignedByte();
                    loop1 = true;
                    break;
                case 101:
                    // The signed byte is multiplied by five, so a stored -4 gives contrast -20.
                    contrast = 5 * Stream.readSignedByte();
                    loop1 = true;
                    break;
                case 102:
                    rotation = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 103:
                    elevation = Stream.readUnsignedShort();
                    loop1 = true;
                    break;
                case 106:
                    bitSettingId = Stream.readUnsignedShort();
                    // 65535 is the unsigned encoding of -1, which marks "no setting" here and "no
                    // variant" inside linkedIds.
                    if (bitSettingId == 65535) {
                        bitSettingId = -1;
                    }
                    settingId = Stream.readUnsignedShort();
                    if (settingId == 65535) {
                        settingId = -1;
                    }
                    int len2 = Stream.readUnsignedByte();
                    // The stored count is one less than the number of entries, so a count of 3
                    // reads four ids into indices 0 to 3.
                    linkedIds = new int[len2 + 1];
                    for (int l3 = 0; l3 <= len2; l3++) {
                        linkedIds[l3] = Stream.readUnsignedShort();
                        if (linkedIds[l3] == 65535) {
                            linkedIds[l3] = -1;
                        }
                    }
                    loop1 = true;
                    break;
                case 107:
                    flipFlag = false;
                    loop1 = true;
                    break;
            }
        } while (true);
    }

    public static final void init(FileArchive archive) {
        buffer = new ByteReader(archive.getFile(strings[1], null), bufferSize);
        ByteReader stream = new ByteReader(archive.getFile(strings[2], null), bufferSize);

        count = stream.readUnsignedShort();

        offsets = new int[count];

        // Offsets start at 2; with record lengths 5 and 7 the offsets become 2 and 7 and j ends at
        // 14.
        int j = 2;

        for (int k = 0; k < count; k++) {
            offsets[k] = j;
            j += stream.readUnsignedShort();
        }

        // Every slot starts with a default definition whose uid is -1.
        slotCache = new ModelDef[20];
        for (int l = 0; l < 20; l++) {
            slotCache[l] = new ModelDef();
        }
    }

    public static final ModelDef lookup(int idx) {
        // Linear scan of the 20 slots by uid; a hit returns the same object without decoding
        // again.
        for (int i = 0; i < 20; i++) {
            if (slotCache[i].uid == idx) {
                return slotCache[i];
            }
        }

        // nextSlot advances before use, so the first decoded definition lands in slot 1, and after
        // slot 19 the next one overwrites slot 0.
        nextSlot = (nextSlot + 1) % 20;
        ModelDef model2 = slotCache[nextSlot] = new ModelDef();
        // The shared buffer is repositioned for each decode, so decodes must not interleave.
        buffer.position = offsets[idx];
        model2.uid = idx;
        model2.decode(buffer, 16191);
        return model2;
    }

    public final Model buildFallbackModel(int type) {
        // Unlike buildModel, the result is neither cached, lit, animated nor scaled; only
        // recoloring is applied.
        if (type != 3) {
            toggled = !toggled;
        }
        if (linkedIds != null) {
            ModelDef model = resolveLinked(0);
            if (model == null) {
                return null;
            }
            return model.buildFallbackModel(3);
        }
        // A definition with no opcode 60 data has no fallback model and yields null.
        if (fallbackIds == null) {
            return null;
        }
        boolean flag1 = false;
        for (int k = 0; k < fallbackIds.length; k++) {

            if (!Model.isLoaded(fallbackIds[k])) {
                flag1 = true;
            }
        }

        if (flag1) {
            return null;
        }
        Model[] parts = new Model[fallbackIds.length];
        for (int l = 0; l < fallbackIds.length; l++) {
            parts[l] = Model.getModel(fallbackIds[l], (byte) 71);
        }

        Model combined;
        if (parts.length == 1) {
            combined = parts[0];
        } else {
            combined = new Model((byte) 6, parts.length, parts);
        }
        if (recolorFrom != null) {
            for (int i1 = 0; i1 < recolorFrom.length; i1++) {
                combined.recolor(recolorFrom[i1], recolorTo[i1]);
            }

        }
        return combined;
    }

        /**
         * Defaults hold when the matching opcode is absent: unscaled 128, size 1, elevation 32,
         * uid -1, and -1 for the unset ids and settings.
         */
        ModelDef() {
            altIndex = -1;
            scaleY = 128;
            shadowed = true;
            animFrame = -1;
            settingId = -1;
            flipFlag = true;
            size = 1;
            scaleX = 128;
            translucent = false;
            toggled = true;
            uid = -1L;
            versionCode = 16191;
            lightSpread = -1;
            lodDistance = -1;
            maxHeight = -1;
            bitSettingId = -1;
            rotationY = -1;
            lodLevel = -1;
            elevation = 32;
            rotation = -1;
            textureIndex = -1;
            scaleZ = -1;

        }

    public final ModelDef resolveLinked(int i) {
        if (i != 0) {
            throw new NullPointerException();
        }

        // When neither setting is set, j stays -1 and the bounds check below returns null.
        int j = -1;

        if (bitSettingId != -1) {
            Actor actor = Actor.instances[bitSettingId];
            // For a bit setting, the actor entry supplies the setting slot and bit range; the
            // value is shifted right by lowBit and masked by the mask chosen by the range width,
            // so a setting of 80 with lowBit 4 shifts to 5 before masking.
            int mask = client.bitMasks[actor.highBit - actor.lowBit];
            j = ModelDef.gameClient.settings[actor.settingId] >> actor.lowBit & mask;

        } else if (settingId != -1) {
            j = ModelDef.gameClient.settings[settingId];
        }
        // A value outside linkedIds or one that maps to -1 has no variant, giving null.
        if (j < 0 || j >= linkedIds.length || linkedIds[j] == -1) {
            return null;
        } else {
            return lookup(linkedIds[j]);
        }
    }

    /**
     * Clears the cache, offsets, slots and buffer; lookup and buildModel need init to run again
     * after this.
     */
    public static final void reset(int i) {
        modelCache = null;
        offsets = null;
        if (i != 0) {
            // busy-wait until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
        }
        slotCache = null;
        buffer = null;
    }
}
