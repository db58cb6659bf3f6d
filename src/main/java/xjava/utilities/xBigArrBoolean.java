package xjava.utilities;

/**
 * Array of boolean values with a length beyond the int range, stored in
 * blocks of 536870911 elements. For more description see {@link xBigArrs}.
 */
public class xBigArrBoolean extends xBigArrs {
	public boolean[][] arr;

	/**
	 * Creates an object of type xBigArrBoolean with a certain length,
	 * all elements set to false.
	 * @param length  the length of this object
	 */
	public xBigArrBoolean(long length) {
		// Full blocks plus a shorter remainder. Length M + 5 gives two blocks of M and 5 elements;
		// length 0 gives no blocks.
		int _xBABblocksIdx = (int)(length/M);
		int _xBABblockRecs = (int)(length%M);
		arr = new boolean[_xBABblocksIdx + (_xBABblockRecs == 0 ? 0 : 1)][];
		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M];
		if (_xBABblockRecs != 0) arr[_xBABblocksIdx] = new boolean[_xBABblockRecs];
		this.length = length;
	}

	/**
	 * Get the boolean value stored at a certain position.
	 * @param index  the element position
	 * @return  the requested element
	 */
	public boolean get(long index) {
		// Indices that are negative or at least length throw ArrayIndexOutOfBoundsException.
		return arr[(int)(index/M)][(int)(index%M)];
	}

	/**
	 * Set the boolean value at a certain position.
	 * @param index  the element position
	 * @param value  the value to be assigned
	 */
	public void set(long index, boolean value) {
		arr[(int)(index/M)][(int)(index%M)] = value;
	}
}
