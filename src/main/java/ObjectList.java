/**
 * A circular doubly linked list of Config nodes around a sentinel that links to itself when empty.
 * Nodes are appended at the tail and removed from the head. A cursor walk starts with pollLast and
 * continues with getNextCursor until it returns null at the sentinel.
 */
public final class ObjectList {

	public Config sentinel;

	public ObjectList(boolean flag) {
		sentinel = new Config();
		sentinel.nextConfig = sentinel;
		sentinel.prevConfig = sentinel;
		if(flag)
			dirty = !dirty;
	}

	private Config cursor;
	private boolean ready;
	private byte flag = -27;
	private boolean dirty = true;

	public void addLast(Config config) {
		// Calls unlinkConfig when prevConfig shows the node is already linked.
		if(config.prevConfig != null)
			config.unlinkConfig();
		config.prevConfig = sentinel.prevConfig;
		config.nextConfig = sentinel;
		config.prevConfig.nextConfig = config;
		config.nextConfig.prevConfig = config;
	}

	public Config pollFirst() {
		Config config = sentinel.nextConfig;
		if(config == sentinel) {
			return null;
		} else {
			config.unlinkConfig();
			return config;
		}
	}

	public Config pollLast() {
		// Reads the front, not the back: it returns the first node without removing it and points
		// cursor at the second.
		Config config = sentinel.nextConfig;
		if(config == sentinel) {
			cursor = null;
			return null;
		} else {
			cursor = config.nextConfig;
			return config;
		}
	}

	public Config getNextCursor(byte check) {
		if(check != 5) {
			throw new NullPointerException();
		} else {
			// The cursor must be set first, or config is null and config.nextConfig throws.
			Config config = cursor;
			// Getting back to the sentinel ends the walk and clears cursor.
			if(config == sentinel) {
				cursor = null;
				return null;
			} else {
				cursor = config.nextConfig;
				return config;
			}
		}
	}

	public int size() {
		int i = 0;
		Config config = sentinel.nextConfig;
		// Walks next links until the sentinel, so the cost grows with the length and an empty list
		// gives 0.
		do {
			if(config == sentinel)
				break;
			i++;
			config = config.nextConfig;
		} while(true);
		return i;
	}

}
