/**
 * A moving entity flown along a straight ground path with a parabolic height, animated by the
 * sequence of its NpcDefinition. setTrajectory fixes the velocities that reach a target by
 * endTime. advance steps position, velocity, facing angles and animation frame by some number of
 * ticks, and getModel builds a posed, scaled, rotated and lit copy of the definition's model.
 * Until the first advance, moved is false, so setTrajectory also places the projectile out from
 * its origin and derives the initial climb from tilt.
 */
final class Projectile extends Entity {
	
	public final void setTrajectory(int targetY, int targetZ, int targetX, int delay, byte curveFlag) {
		if(!moved) {
			// Places the start travel units from the origin toward the target. For example, origin
			// (0, 0), target (30, 40) and travel 10 give magnitude 50 and position (6, 8).
			double dX = targetX - originX;
			double dY = targetY - originY;
			double magnitude = Math.sqrt(dX * dX + dY * dY);
			posX = originX + dX * travel / magnitude;
			posY = originY + dY * travel / magnitude;
			posZ = baseHeight;
		}
		// delay must stay below endTime + 1, or the velocities below divide by zero or reverse.
		double remainingDuration = endTime + 1 - delay;
		// The ground velocity covers the remaining distance in exactly remainingDuration ticks.
		velX = (targetX - posX) / remainingDuration;
		velY = (targetY - posY) / remainingDuration;
		if(curveFlag != flagByte) {
			// spins until the counter overflows
			for(int i = 1; i > 0; i++) {
			}
		}
		horizontalSpeed = Math.sqrt(velX * velX + velY * velY);
		if(!moved)
			velZ = -horizontalSpeed * Math.tan(0.02454369D * tilt);
		// Solves posZ + velZ*t + accelZ*t*t/2 = targetZ for accelZ with t = remainingDuration,
		// which matches the step advance takes.
		accelZ = 2D * (targetZ - posZ - velZ * remainingDuration) / (remainingDuration * remainingDuration);
	}

	public final void advance(boolean skipYaw, int ticks) {
		moved = true;
		posX += velX * ticks;
		posY += velY * ticks;
		// Uses the exact constant-acceleration step, so splitting the same ticks across several
		// calls reaches the same height.
		posZ += velZ * ticks + 0.5D * accelZ * ticks * ticks;
		velZ += accelZ * ticks;
		// Angles are scaled and masked into 0..2047. Moving straight along +Y gives atan2(0, v) =
		// 0, and the +1024 makes the yaw 1024.
		yawAngle = (int) (Math.atan2(velX, velY) * 325.94900000000001D) + 1024 & 0x7ff;
		if(skipYaw)
			return;
		// Pitch compares the vertical speed with the fixed horizontalSpeed from setTrajectory.
		pitchAngle = (int) (Math.atan2(velZ, horizontalSpeed) * 325.94900000000001D) & 0x7ff;
		if(spawn.sequence == null)
			return;
		frameTime += ticks;
		// Each frame uses up its getFrame value plus one tick, and the frame index wraps to 0
		// after the last frame.
		for(; frameTime > spawn.sequence.getFrame(frame, (byte) 2);)
		{
			frameTime -= 1 + spawn.sequence.getFrame(frame, (byte) 2);
			frame++;
			if(frame >= spawn.sequence.frameCount)
				frame = 0;
		}
	}

	public Projectile(int spawnIndex, int radius, boolean flag, int baseHeight, int slot, int speed, int startX, int endTime, int originX, int originY, int travel, int tilt) {
		// Looks up the definition first; a bad spawnIndex throws before any field is set.
		spawn = NpcDefinition.definitions[spawnIndex];
		this.radius = radius;
		this.endTime = endTime;
		this.originX = originX;
		this.originY = originY;
		this.baseHeight = baseHeight;
		this.startX = startX;
		this.tilt = tilt;
		this.travel = travel;
		if(flag)
			throw new NullPointerException();
		this.slot = slot;
		this.speed = speed;
		moved = false;
	}

	public final Model getModel(int check) {
		Model model = spawn.getModel();
		if(model == null)
			return null;
		int frameId = -1;
		if(spawn.sequence != null)
			frameId = spawn.sequence.frameIds[frame];
		Model animatedModel = new Model(-167, false, true, Sound.checkMagic(frameId, 9643), model);
		// Poses the copy with the frame, then drops its vertex and face groups.
		if(frameId != -1) {
			animatedModel.prepareSkeleton(true);
			animatedModel.applyFrame(frameId, 0);
			animatedModel.vertexGroups = null;
			animatedModel.faceGroups = null;
		}
		// Scales only when either factor differs from 128.
		if(spawn.scaleX != 128 || spawn.scaleY != 128)
			animatedModel.scale(spawn.scaleY, 24701, spawn.scaleX, spawn.scaleX);
		animatedModel.rotate(mirrored, pitchAngle);
		if(check != 8)
			tag = 201;
		// Lighting offsets come from the definition's ambient and contrast values.
		animatedModel.light(spawn.ambient + 64, 850 + spawn.contrast, -30, -50, -30, true);
		return animatedModel;
	}

	private NpcDefinition spawn;
	public int startX;
	public int endTime;
	public int originX;
	public int originY;
	public int baseHeight;
	public int radius;
	private double velZ;
	public int yawAngle;
	public int pitchAngle;
	private double velX;
	private double velY;
	private double horizontalSpeed;
	private double accelZ;
	private int frame;
	private int frameTime;
	public double posX;
	public double posY;
	public double posZ;
	public boolean moved = false;
	private boolean dirty = false;
	private boolean mirrored = false;
	public int tilt;
	public int travel;
	public int speed;
	private int tag = -22136;
	private byte flagByte = -15;
	public int slot;
	
}
