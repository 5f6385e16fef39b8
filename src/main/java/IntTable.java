/**
 * Reads from a ByteReader a count, then that many single-byte values, then for each of them a
 * length-prefixed list of bytes, keeping values and nestedValues at matching indices; passing flag
 * as true throws NullPointerException before anything is read.
 */
public class IntTable {

   public int size;
   public int[] values;
   public int[][] nestedValues;

   public IntTable(boolean flag, ByteReader in) {
      if (!Config.flowGuard && flag) {
         throw new NullPointerException();
      } else {
         this.size = in.readByte();
         this.values = new int[this.size];
         this.nestedValues = new int[this.size][];

         int i;
         for (i = 0; i < this.size; i++) {
            this.values[i] = in.readByte();
            if (Config.flowGuard) {
               return;
            }
         }

         for (i = 0; i < this.size; i++) {
            int sublen = in.readByte();
            this.nestedValues[i] = new int[sublen];

            for (int j = 0; j < this.nestedValues[i].length; j++) {
               this.nestedValues[i][j] = in.readByte();
               if (Config.flowGuard) {
                  return;
               }
            }

            if (Config.flowGuard) {
               return;
            }
         }

      }
   }
}
