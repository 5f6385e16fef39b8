/**
 * A scene entity whose model comes from an ObjectDefinition, optionally animated by a
 * SequenceDefinition. The constructor stores the placement values, picks the starting frame, and
 * copies the definition's setting ids and linked ids. getModel first advances the animation by the
 * loop cycles since nextFrameTime. It then resolves the definition, going through getModelDef when
 * linked ids exist, and builds the model for the current frame.
 */
public class Npc extends Entity {

	public final ObjectDefinition getModelDef(byte check) {
		if(check != 9)
			throw new NullPointerException();
		int state = -1;
		// With a bit setting, the state is a field of a client setting shifted down by lowBit,
		// masked with the entry of bitMasks at highBit - lowBit. Otherwise the whole setting value
		// is the state.
		if(bitSettingId != -1) {
			Actor actor = Actor.instances[bitSettingId];
			int mask = client.bitMasks[actor.highBit - actor.lowBit];
			state = clientInstance.settings[actor.settingId] >> actor.lowBit & mask;
		} else if(settingId != -1)
			state = clientInstance.settings[settingId];
		// The state indexes linkedIds. A negative or too-large state, or a -1 entry, yields no
		// definition.
		if(state < 0 || state >= linkedIds.length || linkedIds[state] == -1)
			return null; else
			return ObjectDefinition.getDefinition(linkedIds[state]);
	}

	@Override
	public final Model getModel(int check) {
		if(sequence != null) {
			int elapsed = client.loopCycle - nextFrameTime;
			// For sequences with a positive loopOffset, catch-up is capped at 100 cycles.
			if(elapsed > 100 && sequence.loopOffset > 0)
				elapsed = 100;
			// Example with frame lengths 3 then 5 from getFrame and elapsed 7. Since 7 > 3,
			// elapsed becomes 4 and the frame becomes 1. Since 4 > 5 fails, the loop stops and
			// nextFrameTime = loopCycle - 4 keeps the 4 spent cycles for the next call.
			for(; elapsed > sequence.getFrame(frameIndex, (byte) 2);) {
				elapsed -= sequence.getFrame(frameIndex, (byte) 2);
				frameIndex++;
				if(frameIndex >= sequence.frameCount) {
					// Past the end, the frame steps back loopOffset frames. A result outside the
					// sequence ends the animation.
					frameIndex -= sequence.loopOffset;
					if(frameIndex < 0 || frameIndex >= sequence.frameCount) {
						sequence = null;
						break;
					}
				}
			}
			nextFrameTime = client.loopCycle - elapsed;
		}
		if(check != 8)
			throw new NullPointerException();
		ObjectDefinition objectdef = null;
		// With linked ids, the variant comes from client settings; otherwise npcId is used
		// directly.
		if(linkedIds != null)
			objectdef = getModelDef((byte) 9); else
			objectdef = ObjectDefinition.getDefinition(npcId);
		if(objectdef == null)
			return null; else
			return objectdef.buildModel(scaleX, scaleY, originX, originY, depth, rotation, sequence != null ? sequence.frameIds[frameIndex] : -1);
	}

	private int frameIndex;
	int linkedIds[];
	private SequenceDefinition sequence;
	private int originX;
	private int originY;
	private int depth;
	private int rotation;
	int bitSettingId;
	int settingId;
	private int nextFrameTime;
	private int npcId;
	private int scaleX;
	private int scaleY;
	public static client clientInstance;
	public Npc(int scaleY, int originY, boolean randomFrame, int sequenceId, int npcId, int scaleX, int originX, byte check, int depth,
			int rotation) {
		this.npcId = npcId;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.originX = originX;
		this.originY = originY;
		this.depth = depth;
		if(check != 5)
			throw new NullPointerException();
		this.rotation = rotation;
		if(sequenceId != -1) {
			sequence = SequenceDefinition.sequences[sequenceId];
			frameIndex = 0;
			nextFrameTime = client.loopCycle;
			// Starts at a random frame and a random point inside it, unless loopOffset is -1.
			if(randomFrame && sequence.loopOffset != -1) {
				frameIndex = (int) (Math.random() * sequence.frameCount);
				nextFrameTime -= (int) (Math.random() * sequence.getFrame(frameIndex, (byte) 2));
			}
		}
		ObjectDefinition objectdef = ObjectDefinition.getDefinition(npcId);
		bitSettingId = objectdef.bitSettingId;
		settingId = objectdef.settingId;
		linkedIds = objectdef.linkedIds;
	}
}
