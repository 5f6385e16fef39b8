/**
 * Keeps a long key and doubly linked neighbours; unlink joins the neighbours and clears its own
 * links, and with strict off does nothing when previous is null.
 */
public class Link {
    public long key;
    public Link next;
    Link previous;
    public static int linkCount = 0;

    public void unlink() {
        Link target = previous;
        if (!Config.strict) {
            if (target == null)
                return;
            previous.next = next;
            next.previous = previous;
            next = null;
            target = this;
        }
        target.previous = null;
    }
}
