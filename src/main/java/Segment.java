/**
 * Plain data holder linking two entities, with start and end coordinates and a weight.
 */
public final class Segment {
   public Entity from;
   public Entity to;
   int sx;
   int sy;
   int ex;
   int ey;
   int length;
   public int weight;
   byte kind;
}
