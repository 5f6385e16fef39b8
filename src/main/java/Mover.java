// Moving entity: keeps a short history of recent tile positions.
class Mover extends Entity {

   int mode;
   int sequenceId = -1;
   int sequenceFrame;
   int movementSequenceId = -1;
   int movementFrame;
   int lastAlt = -1;
   int nextTile = -1;
   int nextSub = -1;
   int nextDir = -1;
   int nextAlt = -1;
   String label;
   int maxRange = 100;
   int reserveA;
   int reserveB;
   int reserveC;
   int reserveD = -1;
   int reserveE;
   int reserveF;
   int reserveG;
   int reserveH;
   /**
    * These are four timed slots that recordSegment fills; a slot is free once its slotTime is no
    * later than the given time.
    */
   int[] slotX = new int[4];
   int[] slotY = new int[4];
   int[] slotTime = new int[4];
   boolean frozen = false;
   int pauseTicks;
   private boolean turning = true;
   int histLength;
   /**
    * The newest tile is at index 0. histLength is capped at 9, so the shift loops touch at most
    * indices 0 to 9 of these 10-entry arrays.
    */
   int[] histX = new int[10];
   int[] histY = new int[10];
   boolean[] histBlocked = new boolean[10];
   int dirChanges;
   int pixelX;
   int pixelY;
   int startX;
   int startY;
   int idleSequenceId = -1;
   int curDir = -1;
   int moveCount;
   int travelled;
   int bumpCount;
   int stuckTicks;
   int idleTicks;
   int waitTicks;
   int stepCount;
   int size = 1;
   int modelHeight = 200;
   int turnDelay = 32;
   int pathX;
   int pathY;
   int goalX;
   int spotAnimationHeight;
   int reserveI;
   int spotAnimationId = -1;
   int spotAnimationFrame;
   int lastDir;
   int sinceTurn = -1000;

   /**
    * The new tile is the newest tile offset by dir. The offsets are 0 (-1,+1), 1 (0,+1), 2
    * (+1,+1), 3 (-1,0), 4 (+1,0), 5 (-1,-1), 6 (0,-1) and 7 (+1,-1); any other dir repeats the
    * same tile. For example, dir 2 from (10,20) gives (11,21).
    */
   public final void pushHistory(int dir, boolean blocked, boolean toggle) {
      int nx = this.histX[0];
      int ny = this.histY[0];
      if (dir == 0) {
         --nx;
         ++ny;
      }

      if (dir == 1) {
         ++ny;
      }

      if (dir == 2) {
         ++nx;
         ++ny;
      }

      if (dir == 3) {
         --nx;
      }

      if (dir == 4) {
         ++nx;
      }

      if (dir == 5) {
         --nx;
         --ny;
      }

      if (dir == 6) {
         --ny;
      }

      if (dir == 7) {
         ++nx;
         --ny;
      }

      // Moving cancels a current sequence whose playMode is 1.
      if (this.sequenceId != -1 && SequenceDefinition.sequences[this.sequenceId].playMode == 1) {
         this.sequenceId = -1;
      }

      if (this.histLength < 9) {
         ++this.histLength;
      }

      // Copying runs from the end toward the front, so each entry is moved before it is
      // overwritten; once the history is full, the oldest entry falls off.
      for (int i = this.histLength; i > 0; --i) {
         this.histX[i] = this.histX[i - 1];
         this.histY[i] = this.histY[i - 1];
         this.histBlocked[i] = this.histBlocked[i - 1];
      }

      this.histX[0] = nx;
      this.histY[0] = ny;
      this.histBlocked[0] = blocked;
      if (toggle) {
         this.turning = !this.turning;
      }

   }

   public boolean toggleTurn(boolean toggle) {
      if (toggle) {
         this.turning = !this.turning;
      }

      return false;
   }

   /**
    * Clears the history and idleTicks; every other position field stays as it was.
    */
   public final void resetCounters(int check) {
      if (check != 9) {
         // spins until the counter overflows
         for (int spin = 1; spin > 0; spin++) {
         }
      }

      this.histLength = 0;
      this.idleTicks = 0;
   }

   public final void recordSegment(int guard, int y, int x, int time) {
      while (guard >= 0) {
         this.turning = !this.turning;
      }

      // The first expired slot takes the point, which then expires 70 time units later. If all
      // four slots are still live, the point is dropped.
      for (int i = 0; i < 4; ++i) {
         if (this.slotTime[i] <= time) {
            this.slotX[i] = x;
            this.slotY[i] = y;
            this.slotTime[i] = time + 70;
            return;
         }
      }

   }

   /**
    * A target within 8 tiles on both axes of the newest tile is pushed as a normal step. A
    * teleport or a longer jump clears the history instead.
    */
   public final void step(int y, byte flag, boolean teleport, int x) {
      if (this.sequenceId != -1 && SequenceDefinition.sequences[this.sequenceId].playMode == 1) {
         this.sequenceId = -1;
      }

      if (!teleport) {
         int dx = x - this.histX[0];
         int dy = y - this.histY[0];
         if (dx >= -8 && dx <= 8) {
            if (dy >= -8 && dy <= 8) {
               if (this.histLength < 9) {
                  ++this.histLength;
               }

               for (int i = this.histLength; i > 0; --i) {
                  this.histX[i] = this.histX[i - 1];
                  this.histY[i] = this.histY[i - 1];
                  this.histBlocked[i] = this.histBlocked[i - 1];
               }

               this.histX[0] = x;
               this.histY[0] = y;
               this.histBlocked[0] = false;
               return;
            }
         }
      }

      this.histLength = 0;
      // With any other flag, the history is emptied but histX[0], histY[0] and the pixel position
      // stay as they were.
      if (flag != 6) {
         return;
      }

      this.idleTicks = 0;
      this.travelled = 0;
      this.histX[0] = x;
      this.histY[0] = y;
      // The entity is centred on its footprint, so tile 10 with size 1 gives 10*128 + 64 = 1344.
      this.pixelX = this.histX[0] * 128 + this.size * 64;
      this.pixelY = this.histY[0] * 128 + this.size * 64;
   }

}
