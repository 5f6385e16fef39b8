/**
 * A circular doubly linked list of Link nodes around a sentinel head, which points to itself when
 * empty. Nodes are inserted at either end or removed from the front. The list can also be walked
 * with a cursor, which the peek methods set and the cursor methods advance, returning null once
 * the walk comes back to head.
 */
public final class NodeList {

	public Link head;

	public NodeList(int i) {
		head = new Link();
		head.next = head;
		// Only the argument 6 is accepted; any other value throws.
		if(i >= 6 && i <= 6)
			head.previous = head;
		else
			throw new NullPointerException();
	}

	private byte defaultByte = -59;
	private boolean enabled = true;
	private int maxSize = 2;
	private boolean ordered = true;
	private byte flagByte = -27;
	private Link cursor;
	private byte tagByte = 4;

	public void addLast(Link link) {
		// Calls unlink when previous shows the node is already in a list.
		if(link.previous != null)
			link.unlink();
		// Splices the node between the current last node and head, making it the tail.
		link.previous = head.previous;
		link.next = head;
		link.previous.next = link;
		link.next.previous = link;
	}

	public void addLastAndToggle(Link link, boolean flag) {
		if(flag)
			enabled = !enabled;
		if(link.previous != null)
			link.unlink();
		// Inserts right after head, so the node becomes the first element.
		link.previous = head;
		link.next = head.next;
		link.previous.next = link;
		link.next.previous = link;
	}

	public Link pollFirst() {
		Link p = head.next;
		if(p == head) {
			return null;
		} else {
			p.unlink();
			return p;
		}
	}

	/**
	 * Peeks at the first node without removing it and points cursor at its successor for
	 * getNextCursor.
	 */
	public Link pollNext() {
		Link p = head.next;
		if(p == head) {
			cursor = null;
			return null;
		} else {
			cursor = p.next;
			return p;
		}
	}

	/**
	 * Peeks at the last node and points cursor at its predecessor for getPrevCursor. On a
	 * non-empty list, check must be -28.
	 */
	public Link pollLast(byte check) {
		Link p = head.previous;
		if(p == head) {
			cursor = null;
			return null;
		} else {
			cursor = p.previous;
			if(check != -28)
				throw new NullPointerException();
			return p;
		}
	}

	public Link getNextCursor(byte check) {
		if(check != 5)
			throw new NullPointerException();
		Link p = cursor;
		// Reaching head ends the walk and clears cursor.
		if(p == head) {
			cursor = null;
			return null;
		} else {
			cursor = p.next;
			return p;
		}
	}

	public Link getPrevCursor(byte check) {
		if(check != flagByte)
			maxSize = -165;
		Link p = cursor;
		if(p == head) {
			cursor = null;
			return null;
		} else {
			cursor = p.previous;
			return p;
		}
	}

	public void clear() {
		if(head.next == head)
			return;
		// Detaches the first node repeatedly until only head remains.
		do {
			Link p = head.next;
			if(p == head)
				return;
			p.unlink();
		} while(true);
	}

}
