/*
 * Stores a long-indexed sequence of short[] rows as a table of chunks holding M rows each, so row
 * r sits in chunk r / M at slot r % M. The constructors, set(short[][][]), redim and redim0 build
 * or rebuild the chunk table and keep the inherited length in step with it, while get and set
 * address single rows or elements through that division. The bulk methods and statistics walk
 * every chunk and skip null rows. Most copies move row references, but clone and isequal work on
 * row contents.
 */
package xjava.utilities;

public class xBigArrShort2 extends xBigArrs {

	public short[][][] arr;

	/**
	 * Writes 50 single-element rows in reverse order, so row 0 holds 50 and row 49 holds 1. It
	 * then grows to 55 and clones, so rows 50 to 54 print as null.
	 */
	public static void main(String[] args) {

		long size = 50;
		xBigArrShort2 arr = new xBigArrShort2(size);

		for (long i = 0; i < arr.length; i++) {
			arr.set(size - 1 - i, new short[] {(short)(i + 1)});
		}

		arr.redim(size + 5);

		xBigArrShort2 arr2 = (xBigArrShort2) arr.clone();

		for (long i = 0; i < arr2.length; i++) {

			if (arr2.get(i) != null) {
				System.out.println(i + ", " + arr2.get(i)[0]);
			} else {
				System.out.println(i + ", " + arr2.get(i));
			}
			
		}

	}

	/**
	 * Rows start null. Taking M as 10 for illustration, 55 rows give five full chunks plus a last
	 * chunk of 5, while 50 rows give exactly five full chunks and no partial one.
	 */
	public xBigArrShort2(long rows) {

		int stop1 = (int) (rows / M);
		int stop2 = (int) (rows % M);
		if (stop2 == 0) {
			arr = new short[stop1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][];
			}
		} else {
			arr = new short[stop1 + 1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][];
			}
			arr[stop1] = new short[stop2][];
		}

		length = rows;

	}

	/**
	 * Same layout as the one-argument constructor, but every row is allocated with dim3Size zeroed
	 * elements.
	 */
	public xBigArrShort2(long rows, int dim3Size) {

		int stop1 = (int) (rows / M);
		int stop2 = (int) (rows % M);
		if (stop2 == 0) {
			arr = new short[stop1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][dim3Size];
			}
		} else {
			arr = new short[stop1 + 1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][dim3Size];
			}
			arr[stop1] = new short[stop2][dim3Size];
		}

		length = rows;

	}

	public xBigArrShort2(short[][] array) {

		// Builds the layout for array.length rows, then stores the given row arrays themselves
		// rather than copies.
		this(array.length);
		set(0, array, array.length);

	}

	public xBigArrShort2(short[][][] array) {

		set(array);

	}

	public short[][][] get() {
		return arr;
	}

	public short get(long row, int dim3) {

		return arr[(int)(row / M)][(int)(row % M)][dim3];

	}

	public short[] get(long row) {

		return arr[(int)(row / M)][(int)(row % M)];

	}

	/**
	 * Returns lim consecutive row references starting at row, copying one chunk segment at a time.
	 * With M as 10, row 7 and lim 15: 3 rows come from chunk 0, then a full 10 from chunk 1, then
	 * the tail loop takes 2 from chunk 2. When lim is 0 the result is an empty array.
	 */
	public short[][] getArr(long row, int lim) {

		short[][] s = new short[lim][];

		int j0 = (int)(row / M);
		int j1 = (int)(row % M);
		int k0 = 0;
		// The first segment runs to the end of the starting chunk, or stops at lim if that comes
		// sooner.
		int k1 = M - j1 < lim ? M - j1 : lim;

		// k1 - k0 is the current segment length, and the loop exits once fewer rows remain than a
		// full segment.
		while (lim >= k1 - k0) {
			for (int i = k0; i < k1; i++) {
				s[i] = arr[j0][j1++];
			}
			lim -= k1 - k0;
			k0 = k1;
			k1 += M;
			j0++;
			j1 = 0;
		}

		if (lim > 0) {
			for (int i = k0; i < k0 + lim; i++) {
				s[i] = arr[j0][j1++];
			}
		}

		return s;

	}

	public void set(long row, int dim3, short value) {

		arr[(int)(row / M)][(int)(row % M)][dim3] = value;

	}

	public void set(long row, short[] value) {

		arr[(int)(row / M)][(int)(row % M)] = value;

	}

	/**
	 * Mirror of getArr: copies value[0..lim) into consecutive rows from row on, storing
	 * references.
	 */
	public void set(long row, short[][] value, int lim) {

		int j0 = (int)(row / M);
		int j1 = (int)(row % M);
		int k0 = 0;
		int k1 = M - j1 < lim ? M - j1 : lim;

		while (lim >= k1 - k0) {
			for (int i = k0; i < k1; i++) {
				arr[j0][j1++] = value[i];
			}
			lim -= k1 - k0;
			k0 = k1;
			k1 += M;
			j0++;
			j1 = 0;
		}

		if (lim > 0) {
			for (int i = k0; i < k0 + lim; i++) {
				arr[j0][j1++] = value[i];
			}
		}

	}

	/**
	 * Same chunk walk, but the source is another chunked array, read from its row 0 through
	 * get(i).
	 */
	public void set(long row, xBigArrShort2 value, long lim) {

		int j0 = (int)(row / M);
		int j1 = (int)(row % M);
		long k0 = 0;
		long k1 = M - j1 < lim ? M - j1 : lim;

		while (lim >= k1 - k0) {
			for (long i = k0; i < k1; i++) {
				arr[j0][j1++] = value.get(i);
			}
			lim -= k1 - k0;
			k0 = k1;
			k1 += M;
			j0++;
			j1 = 0;
		}

		if (lim > 0) {
			for (long i = k0; i < k0 + lim; i++) {
				arr[j0][j1++] = value.get(i);
			}
		}

	}

	/**
	 * Sums the piece lengths to size a fresh layout, then writes the pieces back to back, so a
	 * piece of length 0 adds no rows.
	 */
	public void set(short[][][] array) {

		long rows = 0;

		for (int j = 0; j < array.length; j++) {
			rows += array[j].length;
		}

		int stop1 = (int) (rows / M);
		int stop2 = (int) (rows % M);
		if (stop2 == 0) {
			arr = new short[stop1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][];
			}
		} else {
			arr = new short[stop1 + 1][][];
			for (int j = 0; j < stop1; j++) {
				arr[j] = new short[M][];
			}
			arr[stop1] = new short[stop2][];
		}

		length = rows;

		long ctr = 0;

		for (int j = 0; j < array.length; j++) {
			set(ctr, array[j], array[j].length);
			ctr += array[j].length;
		}

	}

	/**
	 * Resizes while keeping the existing chunk objects that lie wholly below the smaller of the
	 * old and new full-chunk counts. Only the boundary chunk is reallocated, and its rows are
	 * copied by reference.
	 */
	public void redim(long newlength) {

		if (newlength == length) {
			return;
		}

		int oldMajorIndex = (int) (length / M);
		int oldMajorSize = arr.length;
		int oldMinorSize = (int) (length % M);

		int newMajorIndex1 = (int) (newlength / M);
		int newMajorSize = (int) (newlength / M);
		int newMinorSize = (int) (newlength % M);
		if (newMinorSize > 0) {
			newMajorSize++;
		}

		// Same chunk count and same partial size means nothing in the layout changes.
		if (oldMajorSize == newMajorSize && oldMinorSize == newMinorSize) {
			return;
		}

		short[][][] newarr = new short[newMajorSize][][];

		int newMajorIndex0 = newMajorIndex1 < oldMajorIndex ? newMajorIndex1 : oldMajorIndex;
		for (int j = 0; j < newMajorIndex0; j++) {
			newarr[j] = arr[j];
		}

		// Growing chunk count: new full chunks and an optional partial last chunk are allocated,
		// and the rows of the old partial chunk are copied into its slot.
		if (newMajorSize > oldMajorSize) {

			for (int j = newMajorIndex0; j < newMajorIndex1; j++) {
				newarr[j] = new short[M][];
			}

			if (newMinorSize > 0) {
				newarr[newMajorIndex1] = new short[newMinorSize][];
			}

			if (oldMinorSize > 0) {
				for (int j = 0; j < oldMinorSize; j++) {
					newarr[oldMajorSize - 1][j] = arr[oldMajorSize - 1][j];	
				}
			}

		} else if (newMajorSize == oldMajorSize) {

			if (newMinorSize > 0) {
				newarr[newMajorIndex1] = new short[newMinorSize][];
			} else {
				newarr[newMajorSize - 1] = new short[M][];
				newMinorSize = M;
			}

			if (oldMinorSize == 0) {
				oldMinorSize = M;
			}

			int lim = newMinorSize < oldMinorSize ? newMinorSize : oldMinorSize;

			for (int j = 0; j < lim; j++) {
				newarr[oldMajorSize - 1][j] = arr[oldMajorSize - 1][j];
			}

		} else {
			if (newMinorSize > 0) {
				newarr[newMajorIndex1] = new short[newMinorSize][];
				for (int j = 0; j < newMinorSize; j++) {
					newarr[(int) (newMajorIndex1)][j] = arr[newMajorIndex1][j];	
				}
			}
		}

		length = newlength;
		arr = newarr;

	}

	/**
	 * Simpler resize that always allocates a full new layout. It copies row references over
	 * whichever layout is smaller: the old one when growing, the new one when shrinking.
	 */
	public void redim0(long newlength) {

		if (newlength == length) {
			return;
		}

		int stop1 = (int) (newlength / M);
		int stop2 = (int) (newlength % M);
		short[][][] newarr;

		if (stop2 == 0) {
			newarr = new short[stop1][][];
			for (int j = 0; j < stop1; j++) {
				newarr[j] = new short[M][];
			}
		} else {
			newarr = new short[stop1 + 1][][];
			for (int j = 0; j < stop1; j++) {
				newarr[j] = new short[M][];
			}
			newarr[stop1] = new short[stop2][];
		}

		if (newlength > length) {

			for (int i = 0; i < arr.length; i++) {
				for (int j = 0; j < arr[i].length; j++) {
					newarr[i][j] = arr[i][j];
				}
			}

		} else if (newlength < length) {

			for (int i = 0; i < newarr.length; i++) {
				for (int j = 0; j < newarr[i].length; j++) {
					newarr[i][j] = arr[i][j];
				}
			}

		}

		length = newlength;
		arr = newarr;

	}

	/**
	 * Compares rows by reference, so equal contents in distinct arrays count as different.
	 */
	public boolean isequalA(xBigArrShort2 n) {

		if (length != n.length || M != M || arr.length != n.arr.length) {
			return false;
		}

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] != n.arr[i][j]) {
					return false;
				}
			}
		}

		return true;

	}

	/**
	 * Shallow copy: new chunk table, same row arrays.
	 */
	public Object cloneA() {

		xBigArrShort2 n = new xBigArrShort2(length);

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				n.arr[i][j] = arr[i][j];
			}
		}

		return n;

	}

	/**
	 * This compares every element; null rows match only null rows, and rows of different lengths
	 * differ.
	 */
	public boolean isequal(xBigArrShort2 n) {

		if (length != n.length || M != M || arr.length != n.arr.length) {
			return false;
		}

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null || n.arr[i][j] == null) {
					if (arr[i][j] != n.arr[i][j]) {
						return false;
					}
					continue;
				}
				if (arr[i][j].length != n.arr[i][j].length) {
					return false;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					if (arr[i][j][k] != n.arr[i][j][k]) {
						return false;
					}
				}
			}
		}

		return true;

	}

	@Override
	public Object clone() {

		xBigArrShort2 n = new xBigArrShort2(length);

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				// unset rows stay null in the copy
				if (arr[i][j] == null) {
					continue;
				}
				n.arr[i][j] = new short[arr[i][j].length];
				for (int k = 0; k < arr[i][j].length; k++) {
					n.arr[i][j][k] = arr[i][j][k];
				}
			}
		}

		return n;

	}

	/**
	 * Only existing rows are overwritten; null rows stay null.
	 */
	public void fill(short value) {

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					arr[i][j][k] = value;
				}
			}
		}

	}

	/**
	 * With no elements at all, the result is {Short.MAX_VALUE, Short.MIN_VALUE}, so min exceeds
	 * max.
	 */
	public short[] minmax() {

		short min = Short.MAX_VALUE;
		short max = Short.MIN_VALUE;

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					max = arr[i][j][k] > max ? arr[i][j][k] : max;
					min = arr[i][j][k] < min ? arr[i][j][k] : min;
				}
			}
		}

		return new short[] {min, max};

	}

	/**
	 * Clamps to minmax[0]..minmax[1], applying the upper bound first. If the bounds are reversed,
	 * such as 5 and 3, a value of 4 becomes 3 and then 5.
	 */
	public void constrain(short[] minmax) {

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					arr[i][j][k] = arr[i][j][k] > minmax[1] ? minmax[1] : arr[i][j][k];
					arr[i][j][k] = arr[i][j][k] < minmax[0] ? minmax[0] : arr[i][j][k];
				}
			}
		}

	}

	/**
	 * With no elements, count is 0 and the double division yields NaN.
	 */
	public double mean() {

		double sum = 0;
		long count = 0;

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					sum += arr[i][j][k];
					count++;
				}
			}
		}

		// The sum is divided by the number of elements.
		return (sum / count);

	}

	/**
	 * Two passes: the first finds the mean, and the second sums squared deviations from it. A
	 * single element makes count - 1 zero, and 0/0 gives NaN.
	 */
	public double[] meanStdDev() {

		double sum = 0;
		long count = 0;

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					sum += arr[i][j][k];
					count++;
				}
			}
		}

		double mean = sum / count;

		sum = 0;

		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) {
					continue;
				}
				for (int k = 0; k < arr[i][j].length; k++) {
					sum += Math.pow(arr[i][j][k] - mean, 2);
				}
			}
		}

		// The squared deviations are divided by the element count - 1, which gives the sample form
		// of the standard deviation.
		double stdDev = Math.sqrt(sum / (count - 1));

		return new double[] {mean, stdDev};

	}

}
