public class Widget {
   private int level = (2 | 16) & ~16;

   public void onTick(int unused) {
   }
}
