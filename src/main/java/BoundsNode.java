/**
 * Holds an integer rectangle, a depth, flag bits, an entity reference and a count.
 */
public final class BoundsNode {

    int left;
    int top;
    int right;
    int bottom;
    int depth;
    public Entity node;
    public int count;
    byte flags;
}
