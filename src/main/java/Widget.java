/**
 * Base type with an empty onTick hook and a private level field.
 */
public class Widget {
   private int level = 2;

   public void onTick(int unused) {
   }
}
