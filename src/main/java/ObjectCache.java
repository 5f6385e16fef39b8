/**
 * Keeps a bounded set of Config entries keyed by long, storing each in a LongTable for lookup and
 * queuing it at the tail of freeList. get counts hits and misses and queues a found entry at the
 * tail again. put takes a free slot while available is above zero; otherwise it first unlinks the
 * entry at the head of freeList. flush unlinks every queued entry and restores available to
 * capacity.
 */
public final class ObjectCache {

    /**
     * available starts equal to capacity, so the first capacity calls to put use free slots before
     * anything is unlinked.
     */
    public ObjectCache(boolean flag, int capacity) {
        hitCount = 0;
        missCount = 0;
        sizeLimit = 7129;
        freeList = new ObjectList(false);
        minimumSize = -25;
        this.capacity = capacity;
        available = this.capacity;
        table = new LongTable(1024, 0);
        if (flag) {
            sizeLimit = -9;
        }
    }

    /**
     * Returns null on a miss; a hit is appended again at the tail of freeList, the end farthest
     * from the head that put unlinks from.
     */
    public Config get(long key) {
        Config cacheable = (Config) table.get(key);
        if (cacheable != null) {
            freeList.addLast(cacheable);
            hitCount++;
            return cacheable;
        } else {
            missCount++;
            return null;
        }
    }

    public void put(Config cacheable, boolean flag, long key) {
        try {
            if (!flag) {
                // busy-waits until the counter overflows
                for (int spin = 1; spin > 0; spin++) {
                }
            }
            // With no slot left, the head entry of freeList is unlinked before the new one goes
            // in, so available stays at zero. If pollFirst returns null, the unlink call throws a
            // NullPointerException, which the catch below handles.
            if (available == 0) {
                Config placeholder = freeList.pollFirst();
                placeholder.unlink();
                placeholder.unlinkConfig();
                if (placeholder != this.placeholder) {
                    table.put(0, cacheable, key);
                    freeList.addLast(cacheable);
                    return;
                }
                // When the head entry is the placeholder field, the next head entry is unlinked as
                // well before inserting.
                placeholder = freeList.pollFirst();
                placeholder.unlink();
                placeholder.unlinkConfig();
                table.put(0, cacheable, key);
                freeList.addLast(cacheable);
                return;
            }

            available--;
            table.put(0, cacheable, key);
            freeList.addLast(cacheable);
            return;
        } catch (RuntimeException runtimeexception) {
            Log.error(strings[1] + cacheable + strings[0] + flag + strings[0] + key + strings[0] + runtimeexception.toString());
        }
        throw new RuntimeException();
    }

    /**
     * Loops until pollFirst returns null, and only then resets available, so after a flush the
     * cache has capacity free slots again.
     */
    public void flush() {
        do {
            Config cacheable = freeList.pollFirst();
            if (cacheable != null) {
                cacheable.unlink();
                cacheable.unlinkConfig();
            } else {
                available = capacity;
                return;
            }
        } while (true);
    }

    private int sizeLimit;
    private int minimumSize;
    private int missCount;
    private int hitCount;
    private Config placeholder = new Config();
    private int capacity;
    /**
     * Free slots left: put decrements it until zero and flush resets it to capacity.
     */
    private int available;
    private LongTable table;
    private ObjectList freeList;

    /**
     * Pieces of the put error message, built once by the static block below.
     */
    private static String[] strings;


    static {
        // Each piece is made by XOR-ing every character with a key chosen by its index modulo 5,
        // then interned.
        String[] as = new String[2];
        String s = "";
        char ac[] = s.toCharArray();

        for (int ind = 0; ac.length > ind; ind++) {
            char c = ac[ind];

            switch (ind % 5) {
                case 4:
                default:
                    c ^= 0x28;
                    break;

                case 0:
                    c ^= 0x1e;
                    break;

                case 1:
                    c ^= 0x5d;
                    break;

                case 2:
                    c ^= 0x7c;
                    break;

                case 3:
                    c ^= 0x5e;
                    break;
            }

            ac[ind] = c;
        }
        as[0] = (new String(ac)).intern();
        s = "";
        ac = s.toCharArray();

        for (int ind = 0; ac.length > ind; ind++) {
            char c = ac[ind];

            switch (ind % 5) {
                case 4:
                default:
                    c ^= 0x28;
                    break;

                case 0:
                    c ^= 0x1e;
                    break;

                case 1:
                    c ^= 0x5d;
                    break;

                case 2:
                    c ^= 0x7c;
                    break;

                case 3:
                    c ^= 0x5e;
                    break;
            }

            ac[ind] = c;
        }
        as[1] = (new String(ac)).intern();
        strings = as;
    }
}
