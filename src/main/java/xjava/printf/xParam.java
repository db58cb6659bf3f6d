package xjava.printf;

/**
 * Values for {@link xFormat#sprintf(String, xParam)}: a circular list through a head node.
 * <tt>new xParam()</tt> is a head whose <tt>next</tt> is itself; {@link #put(double)} and its
 * overloads insert a node after the node they are called on and return that new node, so
 * <tt>new xParam().put(a).put(b)</tt> is the last node, whose <tt>next</tt> is the head.
 * Each node holds its value as string, double and long, so any conversion may read it.
 */
public class xParam {
	/** The value as string, null for the head. */
	public String str;
	/** The value as double. */
	public double dbl;
	/** The value as long. */
	public long lng;
	/** The following node. */
	public xParam next = this;

	private xParam put(String s, double d, long l) {
		xParam p = new xParam();
		p.str = s;
		p.dbl = d;
		p.lng = l;
		// Read the old next before overwriting it, so that the new node links back into the ring.
		p.next = next;
		next = p;
		return p;
	}

	public xParam put(int v) { return put(String.valueOf(v), v, v); }

	public xParam put(long v) { return put(String.valueOf(v), v, v); }

	/**
	 * Going through the decimal string gives dbl the short form of the float: 0.1f yields 0.1, not
	 * 0.10000000149011612.
	 */
	public xParam put(float v) { return put(String.valueOf(v), Double.parseDouble(String.valueOf(v)), (long)v); }

	public xParam put(double v) { return put(String.valueOf(v), v, (long)v); }

	/**
	 * For a char, dbl and lng hold its character code.
	 */
	public xParam put(char v) { return put(String.valueOf(v), v, v); }

	public xParam put(String v) {
		double d = 0;
		// A string that is not a number gets 0 as both dbl and lng.
		try { d = Double.parseDouble(v.trim()); } catch (Exception e) {}
		return put(v, d, (long)d);
	}
}
