/**
 * Plain data holder for a code, a linked Entity, a range, a flag and integer fields.
 */
public final class ParamSet {
   public int code;
   public Entity link;
   public int range;
   byte flag;
   int fieldA;
   int fieldB;
   int fieldC;
   int fieldD;
   int fieldG;
   int fieldH;
   int fieldI;
   int fieldJ;
   int fieldK;
   int fieldL;
}
