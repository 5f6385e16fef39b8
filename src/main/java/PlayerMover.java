// Mover that builds its model from a ModelDef, optionally combined with a second model.
final class PlayerMover extends Mover {
   private boolean hasTarget = true;
   ModelDef definition;

   /**
    * Returns null when there is no definition or no animated model. Otherwise it records the
    * model's height and, while a spot animation runs, merges in a posed copy of that animation's
    * model.
    */
   public final Model getModel(int check) {
      if (this.definition == null) {
         return null;
      }

      Model model = this.getAnimatedModel((byte)6);
      if (check != 8) {
         this.hasTarget = !this.hasTarget;
      }

      if (model == null) {
         return null;
      }

      this.modelHeight = model.maxHeight;
      // spotAnimationFrame indexes the frameIds of the spot animation's sequence, so it must be in
      // range for that sequence.
      if (this.spotAnimationId != -1 && this.spotAnimationFrame != -1) {
         NpcDefinition spotAnimation = NpcDefinition.definitions[this.spotAnimationId];
         Model baseModel = spotAnimation.getModel();
         if (baseModel != null) {
            int frameId = spotAnimation.sequence.frameIds[this.spotAnimationFrame];
            Model attached = new Model(-167, false, true, Sound.checkMagic(frameId, 9643), baseModel);
            // The attached model is shifted by the negated spotAnimationHeight before it is posed.
            attached.translate(-this.spotAnimationHeight, 21528, 0, 0);
            attached.prepareSkeleton(true);
            attached.applyFrame(frameId, 0);
            attached.vertexGroups = null;
            attached.faceGroups = null;
            // Both branches light and merge the same way; they differ only in scaling. When scaleX
            // is 128, scaling happens only if scaleY differs; otherwise it always happens.
            if (spotAnimation.scaleX == 128) {
               if (spotAnimation.scaleY != 128) {
                  attached.scale(spotAnimation.scaleY, 24701, spotAnimation.scaleX, spotAnimation.scaleX);
               }

               attached.light(64 + spotAnimation.ambient, 850 + spotAnimation.contrast, -30, -50, -30, true);
               Model[] parts = new Model[]{model, attached};
               model = new Model((byte) 6, 2, parts);
            } else {
               attached.scale(spotAnimation.scaleY, 24701, spotAnimation.scaleX, spotAnimation.scaleX);
               attached.light(64 + spotAnimation.ambient, 850 + spotAnimation.contrast, -30, -50, -30, true);
               Model[] combined = new Model[]{model, attached};
               model = new Model((byte) 6, 2, combined);
            }
         }
      }

      // Definitions of size 1 mark the finished model as singleTile.
      if (this.definition.size == 1) {
         model.singleTile = true;
      }

      return model;
   }

   public final boolean toggleTurn(boolean toggle) {
      if (toggle) {
         throw new NullPointerException();
      } else {
         return this.definition != null;
      }
   }

   /**
    * The primary sequence is used only when sequenceId >= 0 and mode is 0. Its frame is passed
    * along with its frameLengths and the current movement frame; otherwise only the movement frame
    * is passed, or -1 when there is none.
    */
   private final Model getAnimatedModel(byte check) {
      if (this.sequenceId >= 0 && this.mode == 0) {
         int frame = SequenceDefinition.sequences[this.sequenceId].frameIds[this.sequenceFrame];
         int previousFrame = -1;
         // A movement sequence equal to idleSequenceId is ignored, so previousFrame stays -1.
         if (this.movementSequenceId >= 0 && this.movementSequenceId != this.idleSequenceId) {
            previousFrame = SequenceDefinition.sequences[this.movementSequenceId].frameIds[this.movementFrame];
         }

         return this.definition.buildModel(0, SequenceDefinition.sequences[this.sequenceId].frameLengths, previousFrame, frame);
      } else {
         int frame = -1;

         if (check != 6) {
            // spins until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
         }

         if (this.movementSequenceId >= 0) {
            frame = SequenceDefinition.sequences[this.movementSequenceId].frameIds[this.movementFrame];
         }

         return this.definition.buildModel(0, null, -1, frame);
      }
   }

}
