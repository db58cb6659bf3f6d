package xjava.printf;

/**
 * Strings of {@link xFormat#sprintf(String, xParam)}: a circular list through a head node
 * whose <tt>key</tt> is 0; {@link #put(String)} inserts a node with a non-zero key after the
 * node it is called on and returns the new node.
 */
public class xStrQueue {
	/** The string of this node, null for the head. */
	public String str;
	/** 0 for the head, 1 for a node holding a string. */
	public int key;
	/** The following node. */
	public xStrQueue next = this;

	public xStrQueue put(String s) {
		xStrQueue q = new xStrQueue();
		q.str = s;
		// A non-zero key is what sets a string node apart from the head when walking the ring.
		q.key = 1;
		// Take the old next before replacing it, or the ring breaks.
		q.next = next;
		next = q;
		return q;
	}
}
