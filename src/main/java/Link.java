public class Link {
    public long key;
    public Link next;
    Link prev;
    public static int linkCount = 0;

    public void unlink() {
        Link target = prev;
        if (!Config.strict) {
            if (target == null)
                return;
            prev.next = (next);
            next.prev = (prev);
            next = null;
            target = this;
        }
        target.prev = null;
    }
}
