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

      this.speedLimit = model.height;
      if (this.targetTile != -1 && this.subTarget != -1) {
         NpcDefinition definition = NpcDefinition.cache[this.targetTile];
         Model baseModel = definition.getModel();
         if (baseModel != null) {
            int frameId = definition.animation.frameIds[this.subTarget];
            Model attached = new Model(-167, false, true, Sound.checkMagic(frameId, 9643), baseModel);
            attached.offset(-this.goalY, 21528, 0, 0);
            attached.prepare(true);
            attached.applyFrame(frameId, 0);
            attached.vertexGroups = (int[][])null;
            attached.faceGroups = (int[][])null;
            if (definition.widthScale == 128) {
               if (definition.heightScale != 128) {
                  attached.scale(definition.heightScale, 24701, definition.widthScale, definition.widthScale);
               }

               attached.applyLighting(64 + definition.lightAmbient, 850 + definition.lightContrast, -30, -50, -30, true);
               Model[] parts = new Model[]{model, attached};
               model = new Model(true, 2, parts, true);
            } else {
               attached.scale(definition.heightScale, 24701, definition.widthScale, definition.widthScale);
               attached.applyLighting(64 + definition.lightAmbient, 850 + definition.lightContrast, -30, -50, -30, true);
               Model[] combined = new Model[]{model, attached};
               model = new Model(true, 2, combined, true);
            }
         }
      }

      if (this.network.priority == 1) {
         model.prioritized = true;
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
         int frame = Animation.cache[this.tileIndex].frameIds[this.subIndex];
         int previousFrame = -1;
         if (this.lastTile >= 0 && this.lastTile != this.prevDir) {
            previousFrame = Animation.cache[this.lastTile].frameIds[this.lastSub];
         }

         return this.network.buildModel(0, Animation.cache[this.tileIndex].layers, previousFrame, frame);
      } else {
         int frame = -1;

         if (check != 6) {
            // spins until the counter overflows
            for (int spin = 1; spin > 0; spin++) {
            }
         }

         if (this.lastTile >= 0) {
            frame = Animation.cache[this.lastTile].frameIds[this.lastSub];
         }

         return this.network.buildModel(0, null, -1, frame);
      }
   }

}
