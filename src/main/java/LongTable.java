// Hash table of links by their long key: each bucket is a circular list around its own sentinel.
public final class LongTable {
    /**
     * Each bucket is a sentinel whose next and previous links ring its nodes; an empty bucket's
     * sentinel points at itself.
     */
    private Link[] buckets;

    public LongTable(int size, int unused) {
        // key & (size - 1) picks the bucket, so every bucket can be reached only when size is a
        // power of two.
        buckets = new Link[size];
        for (int i = 0; i < size; i++) {
            Link sentinel = buckets[i] = new Link();
            sentinel.next = sentinel;
            sentinel.previous = sentinel;
        }
    }

    public Link get(long key) {
        Link sentinel = buckets[(int) (key & (buckets.length - 1))];
        // put appends at the tail, so when keys repeat, get returns the node that was put
        // earliest.
        for (Link node = sentinel.next; node != sentinel; node = node.next) {
            if (node.key == key) {
                return node;
            }
        }
        return null;
    }

    public void put(int unused, Link node, long key) {
        // A node that is still linked is taken out first, so it can be moved to another key.
        if (node.previous != null) {
            node.unlink();
        }
        Link sentinel = buckets[(int) (key & (buckets.length - 1))];
        node.previous = sentinel.previous;
        node.next = sentinel;
        node.previous.next = node;
        sentinel.previous = node;
        node.key = key;
    }
}
