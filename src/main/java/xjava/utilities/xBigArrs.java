package xjava.utilities;

/**
 * Base class of the xBigArr* classes: arrays whose length goes beyond the int range.
 * The values are stored in blocks (sub-arrays) of 536870911 (2^29-1) elements each;
 * element i lives in block i/536870911 at position i%536870911, and only the last
 * block may be shorter. The classes of two-dimensional type store one row per element.
 */
public abstract class xBigArrs {
	/** Number of elements. */
	public long length;

	/** Number of elements of a full block: 2^29-1. */
	public static final int M = 536870911;
	/** Number of elements of a full block, see {@link #M}. */
	public static final int MAXIMUM_ARRAY_SIZE = M;
	/** Number of elements of a full block, see {@link #M}. */
	public static final int BLOCK_SIZE = M;
	/** Number of elements of a full block, see {@link #M}. */
	public static final int maxSubArrSize = M;
	/** Number of elements of a full block, see {@link #M}. */
	public static final int MAX_ARR_SIZE = M;
	/** Number of elements of a full block, see {@link #M}. */
	public static final int class_Size = M;
	/** Number of elements of a full block as long, see {@link #M}. */
	public static final long class_Size_long = M;
}
