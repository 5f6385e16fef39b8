/**
 * Holds one item-style definition decoded from an archive, and turns it into models and 32x32 icon
 * sprites. init must run first. It reads an index file into per-id byte offsets and creates ten
 * reusable instances. getDefinition serves ids from that ten-slot ring, calling reset, decode and,
 * when parentIndex is set, copyFrom on the slot it refills. getChildModel, getWornModel, getModel
 * and getIcon build Model objects from the decoded ids and recolour tables, and getSprite renders
 * an icon through the shared Rasterizer and PixelRaster state, which it saves and then restores.
 */
final class NpcDefinition2 {

	/**
	 * Fills this definition from two others. The one at parentIndex supplies baseId and the view
	 * and recolour fields, and the one at altId supplies name, members and scale. A non-negative
	 * terminator returns after baseId only; getDefinition passes -766, so the full copy runs. The
	 * recolour arrays are taken by reference.
	 */
	public void copyFrom(int terminator) {
		NpcDefinition2 npcDef = NpcDefinition2.getDefinition(parentIndex);
		baseId = npcDef.baseId;
		if (terminator >= 0)
			return;
		zoom = npcDef.zoom;
		rotation = npcDef.rotation;
		yaw = npcDef.yaw;
		roll = npcDef.roll;
		dx = npcDef.dx;
		offsetY = npcDef.offsetY;
		recolorFrom = npcDef.recolorFrom;
		recolorTo = npcDef.recolorTo;
		// All fields wanted from the parent are copied by now, so npcDef can be pointed at the
		// altId definition, whose lookup may refill another ring slot.
		npcDef = NpcDefinition2.getDefinition(altId);
		name = npcDef.name;
		members = npcDef.members;
		scale = npcDef.scale;
		// The prefix stays empty unless the name's first character is one of the five capitals
		// below. A null name throws NullPointerException and an empty one throws
		// StringIndexOutOfBoundsException at charAt.
		String prefix = "";
		// names starting with A, E, I, O or U take strings[1]
		switch (npcDef.name.charAt(0)) {
			case 65:
			case 69:
			case 73:
			case 79:
			case 85:
				prefix = strings[1];
				break;
		}

		// The description is strings[0], the prefix, a space and the altId name, as bytes in the
		// platform charset. For example, a name starting with 'E' (69) gets strings[1] as its
		// prefix, and a name starting with 'B' gets none.
		data = (new StringBuffer()).append(strings[0]).append(prefix).append(" ").append(npcDef.name).append("").toString().getBytes();
		ready = true;
	}

	/**
	 * Set by opcode 11 or by copyFrom. getSprite then gives the sprite a canvasWidth of 33 instead
	 * of 32.
	 */
	public boolean ready;
	/**
	 * Filled by opcodes 100-109 together with stackAmounts. Lookups skip any slot whose amount is
	 * zero.
	 */
	public int[] stackIds;
	public int altId;
	public int altWearModel3;
	private byte altWearOffset;
	/**
	 * Ring of ten instances, created by init and refilled by getDefinition on each miss.
	 */
	private static NpcDefinition2[] cache;
	public static int count = 0;
	private int altWearModel;
	private static int lastCode;
	/**
	 * Last ring slot refilled. It is advanced before each miss, so slot 1 is the first one used
	 * after init.
	 */
	private static int cacheIndex = 0;
	private int[] recolorTo;
	private int roll;
	public int rotation;
	public int auxiliaryId;
	/**
	 * Start offset of each id's record within archiveBuffer, built by init.
	 */
	private static int[] streamIndices;
	public int parentIndex;
	private int scaleX;
	private static int lastHeight;
	public int altHeadModel;
	private int altWearModel2;
	public String name;
	public int scale;
	private int wearModel2;
	private static ByteReader archiveBuffer;
	private int contrast;
	public int modelCount;
	public String actions[];
	private int offsetY;
	private int flagMask = 16191;
	private int baseId;
	static ObjectCache spriteCache;
	private int scaleZ;
	public static ObjectCache modelCache;
	public int altHeadModel2;
	private static int heightscape;
	public int[] stackAmounts;
	public int yaw;
	public int wearModel3;
	private boolean inverted = true;
	public int zoom;
	/**
	 * Id held by this instance. It is -1 until getDefinition fills the slot, and it is also the
	 * modelCache key in getIcon.
	 */
	public int key = -1;
	private int[] recolorFrom;
	private int ambient;
	public int headModel2;
	private int wearModel;
	public byte[] data;
	private int dx;
	private int scaleY;
	public String options[];
	public static boolean isMembers;
	public boolean members;
	private int headModel;
	private byte wearOffset;
	/**
	 * Built by the static block. Entries 2 and 3 name the archive files read by init, and the
	 * others supply description text, the restricted name and description, and the action text
	 * that decode drops.
	 */
	private static String[] strings;

	/**
	 * Reads opcode-tagged fields until opcode 0. Each listed opcode is followed by its own
	 * payload, and an opcode not listed here consumes no payload bytes. Fields that no opcode sets
	 * keep the values reset gave them.
	 */
	public final void decode(ByteReader reader, int i) {
		if (i != flagMask)
			lastCode = -180;
		for (;;) {
			int nextIndex = reader.readUnsignedByte();
			if (nextIndex == 0)
				return;
			if (nextIndex == 1) {
				baseId = reader.readUnsignedShort();
			} else if (nextIndex == 2) {
				name = reader.readString();
			} else if (nextIndex == 3) {
				data = reader.readBytes(-34454);
			} else if (nextIndex == 4) {
				zoom = reader.readUnsignedShort();
			} else if (nextIndex == 5) {
				rotation = reader.readUnsignedShort();
			} else if (nextIndex == 6) {
				yaw = reader.readUnsignedShort();
			} else if (nextIndex == 7) {
				// Turns an unsigned 16-bit value into a signed one: 65535 becomes -1 and 32768
				// becomes -32768.
				dx = reader.readUnsignedShort();
				if (dx > 32767)
					dx -= 65536;
			} else if (nextIndex == 8) {
				// Same sign conversion as dx.
				offsetY = reader.readUnsignedShort();
				if (offsetY > 32767)
					offsetY -= 65536;
			} else if (nextIndex == 10) {
				auxiliaryId = reader.readUnsignedShort();
			} else if (nextIndex == 11) {
				ready = true;
			} else if (nextIndex == 12) {
				scale = reader.readInt();
			} else if (nextIndex == 16) {
				members = true;
			} else if (nextIndex == 23) {
				wearModel = reader.readUnsignedShort();
				wearOffset = reader.readByte();
			} else if (nextIndex == 24) {
				wearModel2 = reader.readUnsignedShort();
			} else if (nextIndex == 25) {
				altWearModel = reader.readUnsignedShort();
				altWearOffset = reader.readByte();
			} else if (nextIndex == 26) {
				altWearModel2 = reader.readUnsignedShort();
			} else if (nextIndex >= 30 && nextIndex < 35) {
				// Opcodes 30-34 fill actions[0..4]. An action equal to strings[6], ignoring case,
				// is stored as null.
				if (actions == null)
					actions = new String[5];
				actions[nextIndex - 30] = reader.readString();
				if (actions[nextIndex - 30].equalsIgnoreCase(strings[6]))
					actions[nextIndex - 30] = null;
			} else if (nextIndex >= 35 && nextIndex < 40) {
				if (options == null)
					options = new String[5];
				// Opcodes 35-39 fill options[0..4] with no filtering.
				options[nextIndex - 35] = reader.readString();
			} else if (nextIndex == 40) {
				// A count byte is followed by that many from/to pairs. A count of 0 leaves empty
				// arrays rather than null, so the recolour loops simply do nothing.
				int colorCount = reader.readUnsignedByte();
				recolorFrom = new int[colorCount];
				recolorTo = new int[colorCount];
				for (int i3 = 0; i3 < colorCount; i3++) {
					recolorFrom[i3] = reader.readUnsignedShort();
					recolorTo[i3] = reader.readUnsignedShort();
				}
			} else if (nextIndex == 78) {
				wearModel3 = reader.readUnsignedShort();
			} else if (nextIndex == 79) {
				altWearModel3 = reader.readUnsignedShort();
			} else if (nextIndex == 90) {
				headModel = reader.readUnsignedShort();
			} else if (nextIndex == 91) {
				altHeadModel = reader.readUnsignedShort();
			} else if (nextIndex == 92) {
				headModel2 = reader.readUnsignedShort();
			} else if (nextIndex == 93) {
				altHeadModel2 = reader.readUnsignedShort();
			} else if (nextIndex == 95) {
				roll = reader.readUnsignedShort();
			} else if (nextIndex == 97) {
				altId = reader.readUnsignedShort();
			} else if (nextIndex == 98) {
				parentIndex = reader.readUnsignedShort();
			} else if (nextIndex >= 100 && nextIndex < 110) {
				// Opcode 100+n writes slot n. Both arrays are created together, so the stack
				// lookups can index either one.
				if (stackIds == null) {
					stackIds = new int[10];
					stackAmounts = new int[10];
				}
				stackIds[nextIndex - 100] = reader.readUnsignedShort();
				stackAmounts[nextIndex - 100] = reader.readUnsignedShort();
			} else if (nextIndex == 110) {
				scaleX = reader.readUnsignedShort();
			} else if (nextIndex == 111) {
				scaleY = reader.readUnsignedShort();
			} else if (nextIndex == 112) {
				scaleZ = reader.readUnsignedShort();
			} else if (nextIndex == 113) {
				ambient = reader.readByte();
			} else if (nextIndex == 114) {
				// Stored scaled by 5, so a byte of 10 becomes 50; getIcon later adds it to 768.
				contrast = reader.readByte() * 5;
			} else if (nextIndex == 115) {
				modelCount = reader.readUnsignedByte();
			}
		}
	}

	/**
	 * Returns the recoloured base model for a stack of size i, and throws NullPointerException
	 * unless flag is true. When i > 1 and stack tables exist, the last slot in index order whose
	 * nonzero amount is <= i wins. For example, amounts {2,5,0,…} with i=4 pick slot 0, and with
	 * i=7 pick slot 1. The chosen definition is asked for amount 1, so the lookup happens only
	 * once.
	 */
	public final Model getChildModel(boolean flag, int i) {
		if (!flag)
			throw new NullPointerException();
		if (stackIds != null && i > 1) {
			int childId = -1;
			for (int i5 = 0; i5 < 10; i5++) {
				if (i >= stackAmounts[i5] && stackAmounts[i5] != 0)
					childId = stackIds[i5];
			}
			if (childId != -1)
				return getDefinition(childId).getChildModel(true, 1);
		}
		// A model that Model.getModel cannot supply makes the whole result null.
		Model model = Model.getModel(baseId, (byte) 71);
		if (model == null)
			return null;
		if (recolorFrom != null)
			for (int l = 0; l < recolorFrom.length; l++)
				model.recolor(recolorFrom[l], recolorTo[l]);
		return model;
	}

	/**
	 * Builds the head model. i == 1 selects the alt pair and any other value the primary pair. It
	 * returns null when the first id is -1, and merges the second model in when its id is set.
	 * flag must be true or NullPointerException is thrown.
	 */
	public final Model getWornModel(int i, boolean flag) {
		if (!flag)
			throw new NullPointerException();
		int i7 = headModel;
		int i5 = headModel2;
		if (i == 1) {
			i7 = altHeadModel;
			i5 = altHeadModel2;
		}
		if (i7 == -1)
			return null;
		Model model = Model.getModel(i7, (byte) 71);
		if (i5 != -1)
			model = new Model((byte) 6, 2, new Model[] { model, Model.getModel(i5, (byte) 71) });
		if (recolorFrom != null)
			for (int i9 = 0; i9 < recolorFrom.length; i9++)
				model.recolor(recolorFrom[i9], recolorTo[i9]);
		return model;
	}

	/**
	 * Builds the worn model from up to three ids, with i == 1 selecting the alt set. It returns
	 * null when the first id is -1.
	 */
	public final Model getModel(int i, int j) {
		int i6 = wearModel;
		int i7 = wearModel2;
		int i8 = wearModel3;
		if (j != 8)
			lastHeight = 295;
		if (i == 1) {
			i6 = altWearModel;
			i7 = altWearModel2;
			i8 = altWearModel3;
		}
		if (i6 == -1)
			return null;
		Model model = Model.getModel(i6, (byte) 71);
		// A third id counts only when a second id is set; with i7 == -1, i8 is ignored.
		if (i7 != -1) {
			if (i8 != -1) {
				Model model2 = Model.getModel(i7, (byte) 71);
				Model model3 = Model.getModel(i8, (byte) 71);
				model = new Model((byte) 6, 3, new Model[] { model, model2, model3 });
			} else {
				Model model2 = Model.getModel(i7, (byte) 71);
				model = new Model((byte) 6, 2, new Model[] { model, model2 });
			}
		}
		// The offset for the chosen set is applied only when it is nonzero, and only for i of 0 or
		// 1.
		if (i == 0 && wearOffset != 0)
			model.translate(wearOffset, 21528, 0, 0);
		if (i == 1 && altWearOffset != 0)
			model.translate(altWearOffset, 21528, 0, 0);
		if (recolorFrom != null)
			for (int l = 0; l < recolorFrom.length; l++)
				model.recolor(recolorFrom[l], recolorTo[l]);
		return model;
	}

	/**
	 * Renders the definition's icon into a new 32x32 sprite. outlineColor 0 is the plain case and
	 * the only one that reads or fills spriteCache. -1 zooms by 1.5 and is used by the recursive
	 * altId call. A value above 0 zooms by 1.04 and draws an outline in that colour. The sprite's
	 * canvasHeight carries the amount used.
	 */
	public static final Sprite getSprite(int amount, int code, int id, int outlineColor) {
		if (outlineColor == 0) {
			Sprite cached = (Sprite) spriteCache.get(id);
			// A cached sprite is dropped when it was stored for a different amount, unless it was
			// stored with -1. For example, a sprite cached for 3 but requested for 5 is unlinked
			// and redrawn.
			if (cached != null && cached.canvasHeight != amount && cached.canvasHeight != -1) {
				cached.unlink();
				cached = null;
			}
			if (cached != null)
				return cached;
		}
		NpcDefinition2 def = getDefinition(id);
		// Without stack tables the amount becomes -1, which is stored in canvasHeight so later
		// cache checks accept any amount.
		if (def.stackIds == null)
			amount = -1;
		if (amount > 1) {
			int stackId = -1;
			for (int k = 0; k < 10; k++)
				if (amount >= def.stackAmounts[k] && def.stackAmounts[k] != 0)
					stackId = def.stackIds[k];
			if (stackId != -1)
				def = getDefinition(stackId);
		}
		// Amount 1 here because def is already the chosen stack definition.
		Model model = def.getIcon(1);
		if (model == null)
			return null;
		Sprite noteSprite = null;
		// The altId sprite is built first. If it cannot be built, no sprite is returned.
		if (def.parentIndex != -1) {
			noteSprite = getSprite(10, lastHeight, def.altId, -1);
			if (noteSprite == null)
				return null;
		}
		Sprite sprite = new Sprite(32, 32);
		// Saves the rasterizer and drawing-area state so it can be restored after drawing into the
		// sprite.
		int centerX = Rasterizer.centerX;
		int centerY = Rasterizer.centerY;
		int[] lineOffsets = Rasterizer.lineOffsets;
		int[] pixels = PixelRaster.pixels;
		int areaWidth = PixelRaster.width;
		int areaHeight = PixelRaster.height;
		int left = PixelRaster.clipLeft;
		int right = PixelRaster.clipRight;
		int top = PixelRaster.clipTop;
		int bottom = PixelRaster.clipBottom;
		Rasterizer.textured = false;
		// Points drawing at sprite.pixels and clears the 32x32 area before rendering.
		PixelRaster.setPixels(32, sprite.pixels, 32, 6);
		PixelRaster.fillRect(0, -426, 32, 0, 0, 32);
		Rasterizer.calculateLineOffsets((byte) 9);
		if (code <= 0)
			lastCode = 157;
		int zoom = def.zoom;
		if (outlineColor == -1)
			zoom = (int) (zoom * 1.5);
		if (outlineColor > 0)
			zoom = (int) (zoom * 1.04);
		// Shifting right by 16 treats the product as 16.16 fixed point. For example, a table entry
		// of 32768 with zoom 2000 gives 1000.
		int sine = Rasterizer.SINE[def.rotation] * zoom >> 16;
		int cosine = Rasterizer.COSINE[def.rotation] * zoom >> 16;
		model.render(0, def.yaw, def.roll, def.rotation, def.dx, sine + model.maxHeight / 2 + def.offsetY, cosine + def.offsetY);
		// mark empty pixels that border the drawn model with 1
		for (int x = 31; x >= 0; x--) {
			for (int y = 31; y >= 0; y--) {
				// Testing > 1 keeps the marks of 1 set in this pass from counting as model pixels,
				// so the marked border is only one pixel wide.
				if (sprite.pixels[x + y * 32] == 0) {
					if (x > 0 && sprite.pixels[(x - 1) + y * 32] > 1)
						sprite.pixels[x + y * 32] = 1;
					else if (y > 0 && sprite.pixels[x + (y - 1) * 32] > 1)
						sprite.pixels[x + y * 32] = 1;
					else if (x < 31 && sprite.pixels[x + 1 + y * 32] > 1)
						sprite.pixels[x + y * 32] = 1;
					else if (y < 31 && sprite.pixels[x + (y + 1) * 32] > 1)
						sprite.pixels[x + y * 32] = 1;
				}
			}
		}
		// Uses the marks of 1 from the pass above. Colour goes only to pixels still 0, so the
		// outline sits just outside the marked ring.
		if (outlineColor > 0) {
			// empty pixels next to the marked ones take the outline colour
			for (int x = 31; x >= 0; x--) {
				for (int y = 31; y >= 0; y--) {
					if (sprite.pixels[x + y * 32] == 0) {
						if (x > 0 && sprite.pixels[(x - 1) + y * 32] == 1)
							sprite.pixels[x + y * 32] = outlineColor;
						else if (y > 0 && sprite.pixels[x + (y - 1) * 32] == 1)
							sprite.pixels[x + y * 32] = outlineColor;
						else if (x < 31 && sprite.pixels[x + 1 + y * 32] == 1)
							sprite.pixels[x + y * 32] = outlineColor;
						else if (y < 31 && sprite.pixels[x + (y + 1) * 32] == 1)
							sprite.pixels[x + y * 32] = outlineColor;
					}
				}
			}
		} else if (outlineColor == 0) {
			// shadow below and to the right of the model
			for (int x = 31; x >= 0; x--) {
				for (int y = 31; y >= 0; y--) {
					// Scanning x from 31 downward means the upper-left neighbour (x-1, y-1) is
					// read before this pass can change it, so the shadow does not spread.
					if (sprite.pixels[x + y * 32] == 0 && x > 0 && y > 0 && sprite.pixels[(x - 1) + (y - 1) * 32] > 0)
						sprite.pixels[x + y * 32] = 3153952;
				}
			}
		}
		// Draws the altId sprite into the same 32x32 target with its canvas size forced to 32,
		// then puts its own canvas size back.
		if (def.parentIndex != -1) {
			int oldWidth = noteSprite.canvasWidth;
			int oldHeight = noteSprite.canvasHeight;
			noteSprite.canvasWidth = 32;
			noteSprite.canvasHeight = 32;
			noteSprite.drawSprite(448, 0, 0);
			noteSprite.canvasWidth = oldWidth;
			noteSprite.canvasHeight = oldHeight;
		}
		// Only plain sprites are cached; outlined and -1 sprites are rebuilt on each call.
		if (outlineColor == 0)
			spriteCache.put(sprite, true, id);
		// Restores the state saved before drawing and turns texturing back on.
		PixelRaster.setPixels(areaWidth, pixels, areaHeight, 6);
		PixelRaster.setClipBounds(top, 0, right, bottom, left);
		Rasterizer.centerX = centerX;
		Rasterizer.centerY = centerY;
		Rasterizer.lineOffsets = lineOffsets;
		Rasterizer.textured = true;
		if (def.ready)
			sprite.canvasWidth = 33;
		else
			sprite.canvasWidth = 32;
		// The amount stored here is what the cache check above compares against.
		sprite.canvasHeight = amount;
		return sprite;
	}

	/**
	 * Searches the ten slots by key, and on a miss refills the next ring slot. A previously
	 * returned instance is therefore refilled once the ring comes back to its slot, ten misses
	 * later. idx must lie within the count read by init.
	 */
	public static final NpcDefinition2 getDefinition(int idx) {
		for (int slot = 0; slot < 10; slot++) {
			if (cache[slot].key == idx)
				return cache[slot];
		}
		cacheIndex = (cacheIndex + 1) % 10;
		NpcDefinition2 def = cache[cacheIndex];
		// The record is read from its offset in the shared buffer, after reset clears the slot's
		// previous contents.
		archiveBuffer.position = streamIndices[idx];
		def.key = idx;
		def.reset();
		def.decode(archiveBuffer, 16191);
		if (def.parentIndex != -1)
			def.copyFrom(-766);
		// isMembers starts true in the static block. When it is false, member definitions get the
		// strings[4] name and strings[5] description, and lose their actions, options and
		// modelCount.
		if (isMembers)
			return def;
		if (def.members) {
			def.name = strings[4];
			def.data = strings[5].getBytes();
			def.actions = null;
			def.options = null;
			def.modelCount = 0;
		}
		return def;
	}

	/**
	 * Returns a lit, scaled and recoloured model for icons, cached in modelCache by key after the
	 * same stack choice as getChildModel. Scaling runs only when an axis differs from 128.
	 * Lighting uses 64+ambient and 768+contrast, so a contrast byte of 2 gives 10 and then 778.
	 */
	public final Model getIcon(int i) {
		if (stackIds != null && i > 1) {
			int i6 = -1;
			for (int i7 = 0; i7 < 10; i7++) {
				if (i >= stackAmounts[i7] && stackAmounts[i7] != 0)
					i6 = stackIds[i7];
			}
			if (i6 != -1)
				return getDefinition(i6).getIcon(1);
		}
		// The cache is keyed by this definition's id, so a stack redirect above reaches its own
		// entry.
		Model iconModel = (Model) modelCache.get(key);
		if (iconModel != null)
			return iconModel;
		iconModel = Model.getModel(baseId, (byte) 71);
		if (iconModel == null)
			return null;
		if (scaleX != 128 || scaleY != 128 || scaleZ != 128)
			iconModel.scale(scaleY, 24701, scaleZ, scaleX);
		if (recolorFrom != null)
			for (int j1 = 0; j1 < recolorFrom.length; j1++)
				iconModel.recolor(recolorFrom[j1], recolorTo[j1]);
		iconModel.light(64 + ambient, 768 + contrast, -50, -10, -50, true);
		// Set before caching, together with the light call, so the cached model carries its
		// lighting.
		iconModel.lightingFixed = true;
		modelCache.put(iconModel, true, key);
		return iconModel;
	}

	/**
	 * Restores defaults so a recycled slot keeps nothing from its previous id. Here -1 marks an
	 * absent model or id, 128 is the unscaled axis value, and zoom defaults to 2000.
	 */
	public final void reset() {
		baseId = 0;
		name = null;
		data = null;
		recolorFrom = null;
		recolorTo = null;
		zoom = 2000;
		rotation = 0;
		yaw = 0;
		roll = 0;
		dx = 0;
		offsetY = 0;
		auxiliaryId = -1;
		ready = false;
		scale = 1;
		members = false;
		actions = null;
		options = null;
		wearModel = -1;
		wearModel2 = -1;
		wearOffset = 0;
		altWearModel = -1;
		altWearModel2 = -1;
		altWearOffset = 0;
		wearModel3 = -1;
		altWearModel3 = -1;
		headModel = -1;
		headModel2 = -1;
		altHeadModel = -1;
		altHeadModel2 = -1;
		stackIds = null;
		stackAmounts = null;
		altId = -1;
		parentIndex = -1;
		scaleX = 128;
		scaleY = 128;
		scaleZ = 128;
		ambient = 0;
		contrast = 0;
		modelCount = 0;
	}

	/**
	 * The index file holds a count and then one length per record. Record offsets start at 2 and
	 * accumulate, so lengths 10 and 7 give offsets 2, 12 and 19. The ten ring instances are
	 * created last.
	 */
	public static final void init(FileArchive archive) {
		archiveBuffer = new ByteReader(archive.getFile(strings[2], null), heightscape);
		ByteReader buffer = new ByteReader(archive.getFile(strings[3], null), heightscape);
		count = buffer.readUnsignedShort();
		streamIndices = new int[count];
		int i = 2;
		for (int j = 0; j < count; j++) {
			streamIndices[j] = i;
			i += buffer.readUnsignedShort();
		}
		cache = new NpcDefinition2[10];
		for (int k = 0; k < 10; k++) {
			cache[k] = new NpcDefinition2();
		}
	}

	/**
	 * Clears the static buffers, caches and ring. init must run again before getDefinition or
	 * getSprite are used.
	 */
	public static final void release(int flag) {
		if (flag != 0)
			for (int i = 1; i > 0; i++);

		modelCache = null;
		spriteCache = null;
		streamIndices = null;
		cache = null;
		archiveBuffer = null;
	}

	/**
	 * Reports whether every worn model for set i is loaded, with 1 selecting the alt set. A
	 * missing first model means nothing needs loading, so it returns true. Each set id is checked
	 * without stopping early.
	 */
	public final boolean isBlocking(int i, byte b) {
		int i1 = wearModel;
		int i2 = wearModel2;
		int i3 = wearModel3;
		if (i == 1) {
			i1 = altWearModel;
			i2 = altWearModel2;
			i3 = altWearModel3;
		}
		if (i1 == -1)
			return true;
		boolean loaded = true;
		if (b != 66)
			inverted = !inverted;
		if (!Model.isLoaded(i1))
			loaded = false;
		if (i2 != -1 && !Model.isLoaded(i2))
			loaded = false;
		if (i3 != -1 && !Model.isLoaded(i3))
			loaded = false;
		return loaded;
	}

	/**
	 * The same load check for the head models. flag must be false or NullPointerException is
	 * thrown.
	 */
	public final boolean isTransparent(int i, boolean flag) {
		int i1 = headModel;
		int i2 = headModel2;
		if (flag)
			throw new NullPointerException();
		if (i == 1) {
			i1 = altHeadModel;
			i2 = altHeadModel2;
		}
		if (i1 == -1)
			return true;
		boolean loaded = true;
		if (!Model.isLoaded(i1))
			loaded = false;
		if (i2 != -1 && !Model.isLoaded(i2))
			loaded = false;
		return loaded;
	}

	static {
		// Builds each strings entry by XOR-ing its characters with a key that repeats every five
		// positions. It then sets the starting counters, creates spriteCache and modelCache, and
		// turns isMembers on.
		String decoded[] = new String[7];
		char chars0[] = "".toCharArray();
		for (int j = 0; j < chars0.length; j++) {
			char c = chars0[j];
			char key;
			switch (j % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars0[j] = (char) (c ^ key);
		}
		decoded[0] = (new String(chars0)).intern();
		char chars1[] = "".toCharArray();
		for (int k = 0; k < chars1.length; k++) {
			char c = chars1[k];
			char key;
			switch (k % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars1[k] = (char) (c ^ key);
		}
		decoded[1] = (new String(chars1)).intern();
		char chars2[] = "".toCharArray();
		for (int l = 0; l < chars2.length; l++) {
			char c = chars2[l];
			char key;
			switch (l % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars2[l] = (char) (c ^ key);
		}
		decoded[2] = (new String(chars2)).intern();
		char chars3[] = "".toCharArray();
		for (int i1 = 0; i1 < chars3.length; i1++) {
			char c = chars3[i1];
			char key;
			switch (i1 % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars3[i1] = (char) (c ^ key);
		}
		decoded[3] = (new String(chars3)).intern();
		char chars4[] = "".toCharArray();
		for (int j1 = 0; j1 < chars4.length; j1++) {
			char c = chars4[j1];
			char key;
			switch (j1 % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars4[j1] = (char) (c ^ key);
		}
		decoded[4] = (new String(chars4)).intern();
		char chars5[] = "".toCharArray();
		for (int k1 = 0; k1 < chars5.length; k1++) {
			char c = chars5[k1];
			char key;
			switch (k1 % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars5[k1] = (char) (c ^ key);
		}
		decoded[5] = (new String(chars5)).intern();
		char chars6[] = "".toCharArray();
		for (int l1 = 0; l1 < chars6.length; l1++) {
			char c = chars6[l1];
			char key;
			switch (l1 % 5) {
			case 0:
				key = '\025';
				break;
			case 1:
				key = '\006';
				break;
			case 2:
				key = 'f';
				break;
			case 3:
				key = '=';
				break;
			default:
				key = 'I';
			}
			chars6[l1] = (char) (c ^ key);
		}
		decoded[6] = (new String(chars6)).intern();
		// Published only after all seven entries are built.
		strings = decoded;
		lastCode = 1;
		lastHeight = 341;
		spriteCache = new ObjectCache(false, 100);
		modelCache = new ObjectCache(false, 50);
		isMembers = true;
	}
}
