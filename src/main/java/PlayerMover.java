// Mover that builds its model from a ModelDef, optionally combined with a second model.
final class PlayerMover extends Mover {
   private boolean hasTarget = true;
   ModelDef network;

   public final Model getModel(int check) {
      if (this.network == null) {
         return null;
      }

      Model model = this.findTarget((byte)6);
      if (check != 8) {
         this.hasTarget = !this.hasTarget;
      }

      if (model == null) {
         return null;
      }

      this.speedLimit = model.maxHeight;
      if (this.targetTile != -1 && this.subTarget != -1) {
         NpcDefinition definition = NpcDefinition.definitions[this.targetTile];
         Model baseModel = definition.getModel();
         if (baseModel != null) {
            int frameId = definition.sequence.frameIds[this.subTarget];
            Model attached = new Model(-167, false, true, Sound.checkMagic(frameId, 9643), baseModel);
            attached.translate(-this.goalY, 21528, 0, 0);
            attached.prepareSkeleton(true);
            attached.applyFrame(frameId, 0);
            attached.vertexGroups = (int[][])null;
            attached.faceGroups = (int[][])null;
            if (definition.scaleX == 128) {
               if (definition.scaleY != 128) {
                  attached.scale(definition.scaleY, 24701, definition.scaleX, definition.scaleX);
               }

               attached.light(64 + definition.ambient, 850 + definition.offsetY, -30, -50, -30, true);
               Model[] parts = new Model[]{model, attached};
               model = new Model((byte) 6, 2, parts);
            } else {
               attached.scale(definition.scaleY, 24701, definition.scaleX, definition.scaleX);
               attached.light(64 + definition.ambient, 850 + definition.offsetY, -30, -50, -30, true);
               Model[] combined = new Model[]{model, attached};
               model = new Model((byte) 6, 2, combined);
            }
         }
      }

      if (this.network.size == 1) {
         model.singleTile = true;
      }

      return model;
   }

   public final boolean toggleTurn(boolean toggle) {
      if (toggle) {
         throw new NullPointerException();
      } else {
         return this.network != null;
      }
   }

   private final Model findTarget(byte check) {
      if (this.tileIndex >= 0 && this.mode == 0) {
         int frame = SequenceDefinition.sequences[this.tileIndex].frameIds[this.subIndex];
         int previousFrame = -1;
         if (this.lastTile >= 0 && this.lastTile != this.prevDir) {
            previousFrame = SequenceDefinition.sequences[this.lastTile].frameIds[this.lastSub];
         }

         return this.network.buildModel(0, SequenceDefinition.sequences[this.tileIndex].frameLengths, previousFrame, frame);
      } else {
         int frame = -1;

         if (check != 6) {
            // spins until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
         }

         if (this.lastTile >= 0) {
            frame = SequenceDefinition.sequences[this.lastTile].frameIds[this.lastSub];
         }

         return this.network.buildModel(0, null, -1, frame);
      }
   }

}
