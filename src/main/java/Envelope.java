// Piecewise-linear value envelope.
public class Envelope {
   int mode;
   // Until points are read, the single point (0, 0): a constant 0.
   private int pointCount = 1;
   private int[] xs = new int[1];
   private int[] ys = new int[1];
   int startA;
   int startB;
   private int version = 16191;
   private int index;
   private int slope;
   private int accum;
   private int position;
   private int curEnd;
   private boolean inverted = false;

   /**
    * The mode byte comes first, then two unsigned shorts, then the point list; inverted flips only
    * when revision differs from the stored version.
    */
   public final void readHeader(ByteReader reader, int revision) {
      this.mode = reader.readByte();
      if (revision != this.version) {
         this.inverted = !this.inverted;
      }

      this.startA = reader.readUnsignedShort();
      this.startB = reader.readUnsignedShort();
      this.readPoints(reader, false);
   }

   public final void readPoints(ByteReader reader, boolean toggle) {
      // The count is a single byte, and each point is read as x and then y, both unsigned shorts,
      // into fresh arrays.
      this.pointCount = reader.readByte();
      if (toggle) {
         this.inverted = !this.inverted;
      }

      this.xs = new int[this.pointCount];
      this.ys = new int[this.pointCount];

      for (int i = 0; i < this.pointCount; i++) {
         this.xs[i] = reader.readUnsignedShort();
         this.ys[i] = reader.readUnsignedShort();
      }

   }

   /**
    * The cursor restarts at the first point, so reset must run before each new pass of nextValue
    * calls.
    */
   final void reset(int unused) {
      this.curEnd = 0;
      this.index = 0;
      this.slope = 0;
      this.accum = 0;
      this.position = 0;
   }

   /**
    * Each call yields one sample in 15-bit fixed point. With length 100 and points (0,0) and
    * (32768,1000), the first call sets accum to 0, curEnd to 0.5*100 = 50, and slope to
    * (1000<<15)/50.
    */
   final int nextValue(int length, byte check) {
      if (this.position >= this.curEnd) {
         this.accum = this.ys[this.index++] << 15;
         if (this.index >= this.pointCount) {
            this.index = this.pointCount - 1;
         }

         double fraction = this.xs[this.index] / 65536.0;
         this.curEnd = (int)(fraction * length);
         // When the next point's end is not past the current position, the previous slope is kept.
         if (this.curEnd > this.position) {
            this.slope = ((this.ys[this.index] << 15) - this.accum) / (this.curEnd - this.position);
         }
      }

      this.accum += this.slope;
      ++this.position;
      if (check != -106) {
         // spins until the counter overflows
         for (int spin = 1; spin > 0; spin++) {
         }
      }

      // Shift binds looser than minus, so this returns (accum - slope) >> 15, which is the value
      // from before this call's step; the first call therefore returns 0.
      return this.accum - this.slope >> 15;
   }
}
