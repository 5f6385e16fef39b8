public final class ObjectList {

	/**
	 * Circular doubly linked list around a sentinel; the sentinel always stays in it.
	 */
	public Config sentinel;

	public ObjectList(boolean flag) {
		sentinel = new Config();
		sentinel.next = sentinel;
		sentinel.previous = sentinel;
		if(flag)
			dirty = !dirty;
	}

	private Config cursor;
	private boolean ready;
	private byte flag = -27;
	private boolean dirty = true;

	public void addLast(Config config) {
		// A linked config is taken out of its old list before it is appended.
		if(config.previous != null)
			config.unlink();
		config.previous = sentinel.previous;
		config.next = sentinel;
		config.previous.next = config;
		config.next.previous = config;
	}

	public Config pollFirst() {
		Config config = sentinel.next;
		if(config == sentinel) {
			return null;
		} else {
			config.unlink();
			return config;
		}
	}

	public Config pollLast() {
		Config config = sentinel.next;
		if(config == sentinel) {
			cursor = null;
			return null;
		} else {
			cursor = config.next;
			return config;
		}
	}

	public Config getNextCursor(byte check) {
		if(check != 5) {
			throw new NullPointerException();
		} else {
			// The cursor must be set first, or config is null and config.next throws.
			Config config = cursor;
			if(config == sentinel) {
				cursor = null;
				return null;
			} else {
				cursor = config.next;
				return config;
			}
		}
	}

	/**
	 * Walks the whole list, so each call takes time proportional to the size; an empty list gives
	 * 0.
	 */
	public int size() {
		int i = 0;
		Config config = sentinel.next;
		do {
			if(config == sentinel)
				break;
			i++;
			config = config.next;
		} while(true);
		return i;
	}

}
