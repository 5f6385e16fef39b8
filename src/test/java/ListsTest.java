/*
 * Checks the linked containers that other code keeps its nodes in: NodeList with cursors both
 * ways, ObjectList with a size, ObjectCache with least-recently-used eviction, and LongTable with
 * shared buckets. The tests trace which calls remove a node and which only return an end and set
 * the cursor for later getNextCursor or getPrevCursor walks.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ListsTest {

    @Test
    void nodeListAddsPollsAndWalksBothWays() {
        NodeList list = new NodeList(6);
        Link a = new Link(), b = new Link(), c = new Link();
        list.addLast(a);
        list.addLast(b);
        // With false the link goes to the front, so the order becomes c, a, b.
        list.addLastAndToggle(c, false);
        // pollNext returns the head without removing it and sets the cursor, so getNextCursor
        // continues with a and then b.
        assertSame(c, list.pollNext());
        assertSame(a, list.getNextCursor((byte) 5));
        assertSame(b, list.getNextCursor((byte) 5));
        assertNull(list.getNextCursor((byte) 5));
        // pollLast likewise leaves b in place: the later pollFirst calls still return it.
        assertSame(b, list.pollLast((byte) -28));
        assertSame(a, list.getPrevCursor((byte) -27));
        assertSame(c, list.getPrevCursor((byte) -27));
        assertNull(list.getPrevCursor((byte) -27));
        // a linked link moves to the end
        list.addLast(a);
        // Re-adding a moves it to the end (c, b, a), and pollFirst removes as it returns.
        assertSame(c, list.pollFirst());
        assertSame(b, list.pollFirst());
        list.addLast(b);
        list.clear();
        assertNull(list.pollFirst());
        assertNull(list.pollNext());
    }

    @Test
    void objectListAddsPollsWalksAndCounts() {
        ObjectList list = new ObjectList(false);
        Config x = new Config(), y = new Config(), z = new Config();
        assertEquals(0, list.size());
        list.addLast(x);
        list.addLast(y);
        list.addLast(z);
        assertEquals(3, list.size());
        // pollLast here returns x, the first added, and getNextCursor walks on from it to y and z.
        assertSame(x, list.pollLast());
        assertSame(y, list.getNextCursor((byte) 5));
        assertSame(z, list.getNextCursor((byte) 5));
        assertNull(list.getNextCursor((byte) 5));
        list.addLast(x);
        assertSame(y, list.pollFirst());
        // After x is re-added, pollFirst removes y, leaving z and x.
        assertEquals(2, list.size());
    }

    @Test
    void theCacheHitsEvictsTheLeastRecentlyUsedAndFlushes() {
        ObjectCache cache = new ObjectCache(false, 2);
        Config x = new Config(), y = new Config(), z = new Config();
        cache.put(x, true, 1);
        cache.put(y, true, 2);
        assertSame(x, cache.get(1));
        assertSame(y, cache.get(2));
        cache.get(1);
        // Reading 1 just before made y the least recently used, so adding z to the full cache of
        // two evicts y.
        cache.put(z, true, 3);
        assertNull(cache.get(2));
        assertSame(x, cache.get(1));
        assertSame(z, cache.get(3));
        cache.flush();
        assertNull(cache.get(1));
        // flush leaves room for two entries again.
        cache.put(y, true, 2);
        cache.put(x, true, 1);
        assertSame(y, cache.get(2));
        assertSame(x, cache.get(1));
    }

    @Test
    void theTableKeepsKeysThatShareABucket() {
        LongTable table = new LongTable(1024, 0);
        Link low = new Link(), high = new Link();
        table.put(0, low, 1);
        // Keys 1 and 1025 differ by the table size 1024, and the bucket keeps both apart by full
        // key. Key 2049 is also 1024 further on and finds nothing.
        table.put(0, high, 1025);
        assertSame(low, table.get(1));
        assertSame(high, table.get(1025));
        assertNull(table.get(2049));
    }
}
