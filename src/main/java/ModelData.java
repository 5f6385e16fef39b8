/**
 * Loads a table of interface and model definition records from a packed archive file into the
 * static models array, indexed by record id, and builds renderable models from them. decodeModels
 * reads each record field by field, with the format and subFormat bytes choosing which blocks
 * follow, and calls loadTexture for named sprites through a sprite cache that exists only while
 * decoding runs. buildModel picks a primary or secondary (type, id) pair and fetches it through
 * loadCachedModel, which shares shadowCache with cacheModel under the key (type << 16) + id. It
 * then applies animation frames and lighting to the result.
 */
public class ModelData {

	public int alphaIndex;
	public int brightness;
	/**
	 * Passed to ByteReader as its second argument when the table is read, and set by cacheModel,
	 * so a cacheModel call before decodeModels changes how the table file is read.
	 */
	private static int decodeKey;
	public int inventoryIds[];
	public int vertexBase;
	public int face_count;
	public boolean hasTransparency;
	/**
	 * Sprite cache used by loadTexture. It is created at the start of decodeModels and cleared at
	 * its end, so loadTexture depends on being called during decoding.
	 */
	private static ObjectCache cache;
	/**
	 * Sized by the first unsigned short of the table file; ids that no record names stay null.
	 */
	public static ModelData[] models;
	private static int loadState;
	public int skinLength;
	public String label;
	public int animationId;
	public int format;
	public int subFormat;
	public boolean flatShading;
	public int[] attachmentOffsets;
	public int rawModelData;
	public int scale;
	public int yaw;
	public int rotation;
	public boolean isAnimated;
	public int priorityLevel;
	public int scaleX;
	public int[] vertexOffsets;
	public int priority;
	public int displayIndex;
	public Sprite overlayTexture;
	public Sprite[] textures;
	public int group_offset;
	public int firstLinkedId;
	public int secondLinkedId;
	public int modelType;
	public int modelId;
	public int physicsId;
	public int contrast;
	public int colorIndex;
	public int lightX;
	public int lightY;
	public int[] entryValues;
	public boolean isShiny;
	public String title;
	public int[] entryTypes;
	public int[] inventoryAmounts;
	public Material material;
	public boolean isDoubleSided;
	public Sprite texture;
	public int[] groupOffsets;
	public String textureNameA;
	public String textureNameB;
	public int[] boneIds;
	public String labels[];
	public int ambientLight;
	public byte flags;
	public int gridWidth;
	public int gridHeight;
	public String detailText;
	public boolean hasSmoothing;
	public int[] weights;
	public boolean isSmooth;
	/**
	 * Model cache shared by cacheModel and loadCachedModel, both keyed by (type << 16) + id, and
	 * created in the static block.
	 */
	static ObjectCache shadowCache;
	public int group_vertex_id;
	public int[][] boneGroups;
	public int secondaryModelType;
	public int secondaryModelId;
	public boolean isGlass;
	public boolean isInvisible;
	/**
	 * Filled by the static block: entry 2 names the table file, and entries 0, 1 and 3 are the
	 * default detail texts.
	 */
	private static String[] textTable;

	public static void decodeModels(Material[] m, byte init, FileArchive f,
			FileArchive d) {
		boolean flag = Config.controlFlag;
		if (!flag) {
			if (init != 2)
				loadState = -215;
		} else {
			loadState = init;
		}
		// Must exist before the loop, since records of formats 2 and 5 load sprites through
		// loadTexture.
		cache = new ObjectCache(false, 50000);
		ByteReader r1 = new ByteReader(d.getFile(textTable[2], null), decodeKey);
		int offset = -1;
		models = new ModelData[r1.readUnsignedShort()];
		// The file has no record count; records are read until the buffer is used up.
		while (r1.position < r1.buffer.length) {
			int id = r1.readUnsignedShort();
			// The marker 65535 starts a new group: the next short becomes the offset for this
			// record and every later one, then the real id follows. The shorts FFFF, 0003, 0010
			// give offset 3 and id 16.
			if (id == 65535) {
				offset = r1.readUnsignedShort();
				id = r1.readUnsignedShort();
			}
			models[id] = new ModelData();
			ModelData m_ = models[id];
			m_.group_vertex_id = id;
			m_.group_offset = offset;
			m_.format = r1.readUnsignedByte();
			m_.subFormat = r1.readUnsignedByte();
			m_.priority = r1.readUnsignedShort();
			m_.gridWidth = r1.readUnsignedShort();
			m_.gridHeight = r1.readUnsignedShort();
			m_.flags = (byte) r1.readUnsignedByte();
			m_.priorityLevel = r1.readUnsignedByte();
			// A zero byte means none (-1); otherwise the value is (byte - 1) * 256 plus the next
			// byte, so 2 then 5 gives 261.
			if (m_.priorityLevel != 0)
				m_.priorityLevel = ((m_.priorityLevel - 1 << 8) + r1.readUnsignedByte());
			else
				m_.priorityLevel = -1;
			// Entries are stored as a count byte followed by pairs of a type byte and a value
			// short.
			int count = r1.readUnsignedByte();
			if (count > 0) {
				m_.entryTypes = new int[count];
				m_.entryValues = new int[count];
				for (int i = 0; i < count; i++) {
					m_.entryTypes[i] = r1.readUnsignedByte();
					m_.entryValues[i] = r1.readUnsignedShort();
					if (flag)
						break;
				}
			}
			// Each bone group is a short length followed by that many shorts.
			count = r1.readUnsignedByte();
			if (count > 0) {
				m_.boneGroups = new int[count][];
				for (int i = 0; i < count; i++) {
					int groupSize = r1.readUnsignedShort();
					m_.boneGroups[i] = new int[groupSize];
					for (int k = 0; k < groupSize; k++) {
						m_.boneGroups[i][k] = r1.readUnsignedShort();
						if (flag)
							break;
					}
					if (flag)
						break;
				}
			}
			// The format blocks run in this fixed order and must read exactly the bytes written,
			// or every later record is read from the wrong position.
			if (m_.format == 0) {
				m_.vertexBase = r1.readUnsignedShort();
				m_.isDoubleSided = r1.readUnsignedByte() == 1;
				int cnt = r1.readUnsignedShort();
				m_.vertexOffsets = new int[cnt];
				m_.groupOffsets = new int[cnt];
				m_.weights = new int[cnt];
				for (int i = 0; i < cnt; i++) {
					m_.vertexOffsets[i] = r1.readUnsignedShort();
					m_.groupOffsets[i] = r1.readShort();
					m_.weights[i] = r1.readShort();
					if (flag)
						break;
				}
			}
			if (m_.format == 1) {
				m_.animationId = r1.readUnsignedShort();
				m_.isAnimated = r1.readUnsignedByte() == 1;
			}
			if (m_.format == 2) {
				// The grid arrays take width * height slots filled with zeros; nothing is read for
				// them here.
				m_.inventoryIds = new int[m_.gridWidth * m_.gridHeight];
				m_.inventoryAmounts = new int[m_.gridWidth * m_.gridHeight];
				m_.isSmooth = r1.readUnsignedByte() == 1;
				m_.isInvisible = r1.readUnsignedByte() == 1;
				m_.flatShading = r1.readUnsignedByte() == 1;
				m_.hasTransparency = r1.readUnsignedByte() == 1;
				m_.alphaIndex = r1.readUnsignedByte();
				m_.colorIndex = r1.readUnsignedByte();
				m_.boneIds = new int[20];
				m_.attachmentOffsets = new int[20];
				m_.textures = new Sprite[20];
				// Each of the 20 slots starts with a presence byte; a slot whose byte is not 1
				// reads nothing more and keeps 0 and null.
				for (int slot = 0; slot < 20; slot++) {
					int present = r1.readUnsignedByte();
					if (present == 1) {
						m_.boneIds[slot] = r1.readShort();
						m_.attachmentOffsets[slot] = r1.readShort();
						String name = r1.readString();
						if (f != null && name.length() > 0) {
							int split = name.lastIndexOf("");
							m_.textures[slot] = loadTexture(f, Integer
									.parseInt(name.substring(split + 1)),
									name.substring(0, split), 9);
						}
					}
				}
				// Five labels are always read; an empty one is stored as null.
				m_.labels = new String[5];
				for (int slot = 0; slot < 5; slot++) {
					m_.labels[slot] = r1.readString();
					if (m_.labels[slot].length() == 0)
						m_.labels[slot] = null;
					if (flag)
						break;
				}

			}
			if (m_.format == 3) {
				m_.hasSmoothing = r1.readUnsignedByte() == 1;
			}
			// Formats 1 and 4 share this block. The material index byte is read even when m is
			// null, which keeps the reader aligned.
			if (m_.format == 4 || m_.format == 1) {
				m_.isGlass = r1.readUnsignedByte() == 1;
				int materialIndex = r1.readUnsignedByte();
				if (m != null)
					m_.material = m[materialIndex];
				m_.isShiny = r1.readUnsignedByte() == 1;
			}
			if (m_.format == 4) {
				m_.textureNameA = r1.readString();
				m_.textureNameB = r1.readString();
			}
			// For format 1 the layout is therefore animation, material block, then face count.
			if (m_.format == 1 || m_.format == 3 || m_.format == 4) {
				m_.face_count = r1.readInt();
			}
			if (m_.format == 3 || m_.format == 4) {
				m_.ambientLight = r1.readInt();
				m_.brightness = r1.readInt();
				m_.contrast = r1.readInt();
			}
			// Both names are read even when f is null, so the stream stays aligned.
			if (m_.format == 5) {
				String name = r1.readString();
				if (f != null) {
					if (name.length() > 0) {
						int split = name.lastIndexOf("");
						m_.texture = loadTexture(f, Integer.parseInt(name
								.substring(split + 1)), name.substring(0,
								split), 9);
					}
				}
				name = r1.readString();
				if (f != null) {
					if (name.length() > 0) {
						int split = name.lastIndexOf("");
						m_.overlayTexture = loadTexture(f, Integer
								.parseInt(name.substring(split + 1)), name
								.substring(0, split), 9);
					}
				}
			}
			if (m_.format == 6) {
				// Each id is stored as (high byte + 1, low byte); a zero high byte means absent.
				int value = r1.readUnsignedByte();
				if (value != 0) {
					m_.modelType = 1;
					m_.modelId = (value - 1 << 8) + r1.readUnsignedByte();
				}
				value = r1.readUnsignedByte();
				if (value != 0) {
					m_.secondaryModelType = 1;
					m_.secondaryModelId = (value - 1 << 8) + r1.readUnsignedByte();
				}
				// Unlike the model ids above, an absent linked id is stored as -1. The bytes 3
				// then 10 give (2 * 256) + 10 = 522.
				value = r1.readUnsignedByte();
				if (value == 0) {
					m_.firstLinkedId = -1;
				} else {
					m_.firstLinkedId = (value - 1 << 8) + r1.readUnsignedByte();
				}
				value = r1.readUnsignedByte();
				if (value == 0) {
					m_.secondLinkedId = -1;
				} else {
					m_.secondLinkedId = (value - 1 << 8) + r1.readUnsignedByte();
				}
				m_.scale = r1.readUnsignedShort();
				m_.yaw = r1.readUnsignedShort();
				m_.rotation = r1.readUnsignedShort();
			}
			if (m_.format == 7) {
				// Laid out like format 2, but with the material block and alpha and color read as
				// signed shorts.
				m_.inventoryIds = new int[m_.gridWidth * m_.gridHeight];
				m_.inventoryAmounts = new int[m_.gridWidth * m_.gridHeight];
				m_.isGlass = r1.readUnsignedByte() == 1;
				int materialIndex = r1.readUnsignedByte();
				if (m != null)
					m_.material = m[materialIndex];
				m_.isShiny = r1.readUnsignedByte() == 1;
				m_.face_count = r1.readInt();
				m_.alphaIndex = r1.readShort();
				m_.colorIndex = r1.readShort();
				m_.isInvisible = r1.readUnsignedByte() == 1;
				m_.labels = new String[5];
				for (int slot = 0; slot < 5; slot++) {
					m_.labels[slot] = r1.readString();
					if (m_.labels[slot].length() == 0)
						m_.labels[slot] = null;
					if (flag)
						break;
				}
			}
			// Read after all format blocks, for records whose subFormat is 2 or whose format is 2.
			if (m_.subFormat == 2 || m_.format == 2) {
				m_.title = r1.readString();
				m_.label = r1.readString();
				m_.scaleX = r1.readUnsignedShort();
			}
			if ((m_.subFormat == 1) || (m_.subFormat == 4)
					|| (m_.subFormat == 5) || (m_.subFormat == 6)) {
				// Only sub formats 1, 4, 5 and 6 store a detail text.
				m_.detailText = r1.readString();
				// An empty text falls back to the default for the sub format.
				if (m_.detailText.length() == 0) {
					if (flag)
						return;
					if (m_.subFormat == 1)
						m_.detailText = textTable[0];
					if (m_.subFormat == 4)
						m_.detailText = textTable[1];
					if (m_.subFormat == 5)
						m_.detailText = textTable[1];
					if (m_.subFormat == 6)
						m_.detailText = textTable[3];
				}
			}
		}
		// Clearing the cache releases the decoded sprites' cache entries once the table is loaded.
		cache = null;
	}

	/**
	 * Stores a model under the same (flag << 16) + key layout that loadCachedModel looks up, so
	 * buildModel finds it without loading it again. A flag of 4 or a null model stores nothing.
	 */
	public static void cacheModel(Model model, int flag, byte cycle, int key) {
		shadowCache.flush();
		if (!Config.controlFlag) {
			if (cycle != 2)
				decodeKey = 411;
		} else {
			decodeKey = cycle;
		}
		if (model != null && flag != 4)
			shadowCache.put(model, true, (flag << 16) + key);
	}

	/**
	 * Exchanges the grid entries at slots o and other; when Config.controlFlag is false, it acts
	 * only if mod is -111.
	 */
	public void swapFaces(int o, byte mod, int other) {
		int i = inventoryIds[o];
		int value = mod;
		if (!Config.controlFlag) {
			if (mod != -111)
				return;
			inventoryIds[o] = inventoryIds[other];
			inventoryIds[other] = i;
			value = inventoryAmounts[o];
		}
		inventoryAmounts[o] = inventoryAmounts[other];
		inventoryAmounts[other] = value;
	}

	/**
	 * The key is hash(1, name) shifted left 8 bits plus the file number. A cached sprite is
	 * returned as is; otherwise one is built from the archive, and null is returned if that fails.
	 */
	private static Sprite loadTexture(FileArchive f, int file, String name,
			int valid) {
		boolean flag = Config.controlFlag;
		if (!flag)
			if (valid < 9)
				throw new NullPointerException();
		if (valid > 9)
			throw new NullPointerException();
		valid = 1;
		long l = (HashUtil.hash(valid, name) << 8L) + file;
		Sprite sprite = (Sprite) cache.get(l);
		if (!flag) {
			if (sprite != null)
				return sprite;
			try {
				sprite = new Sprite(f, name, file);
			} catch (Exception _ex) {
				return null;
			}
		}
		try {
			cache.put(sprite, true, l);
		} catch (Exception _ex) {
			return null;
		}
		return sprite;
	}

	/**
	 * With Config.controlFlag false, i must be 0, and useSecondary picks the secondary pair. id
	 * and id2 are frame ids, and -1 means none.
	 */
	public Model buildModel(int i, boolean useSecondary, int id2, int id) {
		boolean flag = Config.controlFlag;
		int selector = i;
		if (!flag) {
			if (i != 0)
				throw new NullPointerException();
			selector = useSecondary ? 1 : 0;
		}

		Model m_;
		if (selector != 0) {
			m_ = loadCachedModel(secondaryModelType, secondaryModelId);
			if (flag)
				m_ = loadCachedModel(modelType, modelId);
		} else {
			m_ = loadCachedModel(modelType, modelId);
		}
		if (m_ == null)
			return null;
		// With no frames to apply and no vertex skins, the model from loadCachedModel is returned
		// as it is, skipping the rebuild and lighting below.
		if (!flag)
			if (id == -1)
				if (id2 == -1)
					if (m_.vertexSkins == null)
						return m_;
		// Frames and lighting are applied to this newly built Model rather than directly to the
		// one loadCachedModel returned.
		m_ = new Model(-167, false, true, Sound.checkMagic(id, 9643)
				& Sound.checkMagic(id2, 9643), m_);
		if (!flag) {
			// The skeleton is prepared before applyFrame, for either frame id that is set.
			if (id != -1)
				m_.prepareSkeleton(true);
			else if (id2 != -1)
				m_.prepareSkeleton(true);
		}
		if (!flag)
			if (id != -1)
				m_.applyFrame(id, 0);
		if (id2 != -1)
			m_.applyFrame(id2, 0);

		// Every rebuilt model gets the same fixed lighting values.
		m_.light(64, 768, -50, -10, -50, true);
		return m_;
	}

	/**
	 * Looks the model up by (group << 16) + model, so group 1 with id 5 uses key 65541. On a miss,
	 * group chooses the source: 1 loads by id, 2 uses a ModelDef fallback, 3 takes the current
	 * entity's model, 4 takes an NPC child model, and 5 gives none. Any non-null result is cached.
	 */
	private Model loadCachedModel(int group, int model) {
		boolean flag = Config.controlFlag;
		Model m = (Model) shadowCache.get((group << 16) + model);
		if (!flag)
			if (m == null) {
				if (!flag) {
					if (group == 1)
						m = Model.getModel(model, (byte) 71);
					if (group == 2)
						m = ModelDef.lookup(model).buildFallbackModel(3);
				}
				if (!flag) {
					if (group == 3) {
						// The current entity's model is cached under the given id like the others,
						// although the id does not select it.
						m = client.currentEntity.getModel((byte) -114);
					}
					if (group == 4)
						m = NpcDefinition2.getDefinition(model).getChildModel(true, 50);
					if (group == 5)
						m = null;
				}
				if (m != null)
					shadowCache.put(m, true, (group << 16) + model);
			}
		return m;
	}

	// Strings are stored XOR-masked with a rotating five-value key.
	private static String decodeString(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 99;
				break;
			case 3:
				key = 86;
				break;
			default:
				key = 73;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	static {
		// Runs when the class loads, so textTable is set before decodeModels reads entry 2.
		String strings[] = new String[4];
		strings[0] = decodeString("");
		strings[1] = decodeString("");
		strings[2] = decodeString("");
		strings[3] = decodeString("");
		ModelData.textTable = strings;
		shadowCache = new ObjectCache(false, 30);
	}
}
