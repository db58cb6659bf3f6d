/*
 * Stores a long-indexed sequence of boolean rows as blocks of M row references, so element i lives
 * at arr[i/M][i%M] and each element is itself a boolean[] that stays null until it is assigned or
 * allocated with a size. The constructors and set(boolean[][][]) build full blocks plus a shorter
 * last block for the remainder. getArr and the range set methods walk that layout across block
 * borders, and redim and redim0 rebuild it for a new length. Rows are stored and handed out by
 * reference, so callers share them with this object; only clone copies row contents.
 */
package xjava.utilities;

public class xBigArrBoolean2 extends xBigArrs {

	//this is the implementation with the 3 dim array details:
	public boolean[][][] arr;   //[_xBABblockIdx_][_xBABblockRecIdx_][_xBABvaluesIdx_]

	/**
	 * Rows are left null; for example, length 2M+3 gives three blocks with M, M and 3 row slots.
	 */
	public xBigArrBoolean2(long length) {
    	int _xBABblocksIdx = (int)(length/M);
    	int _xBABblockRecs = (int)(length%M);

    	if (_xBABblockRecs == 0) {
    		arr = new boolean[_xBABblocksIdx][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][];
    	}
    	else {
    		arr = new boolean[_xBABblocksIdx+1][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][];
    		arr[_xBABblocksIdx] = new boolean[_xBABblockRecs][];
    	}
    	this.length = length;
	}
	
	/**
	 * Same layout, but every row is allocated with size booleans, all false.
	 */
	public xBigArrBoolean2(long length, int size) {
    	int _xBABblocksIdx = (int)(length/M);
    	int _xBABblockRecs = (int)(length%M);

    	if (_xBABblockRecs == 0) {
    		arr = new boolean[_xBABblocksIdx][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][size];
    	}
    	else {
    		arr = new boolean[_xBABblocksIdx+1][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][size];
    		arr[_xBABblocksIdx] = new boolean[_xBABblockRecs][size];
    	}
    	this.length = length;
	}

	/**
	 * Stores the references of retArr's rows, not copies of them.
	 */
	public xBigArrBoolean2(boolean[][] retArr) {
		  this(retArr.length);
		  set(0L, retArr, retArr.length);
	}

	public xBigArrBoolean2(boolean[][][] retArr) {
		set(retArr);
	}

	public boolean[][][] get() {
		return arr;
	}

	/**
	 * size is the position inside the row, not a length.
	 */
	public boolean get(long index, int size) {
		return arr[(int)(index/M)][(int)(index%M)][size];
	}

	public boolean[] get(long index) {
		return arr[(int)(index/M)][(int)(index%M)];
	}

	/**
	 * Copies n row references starting at index. The first chunk runs to the end of the current
	 * block or n, whichever is less, and each further pass takes a whole block of M. The loop ends
	 * once fewer rows remain than the next chunk, and the final loop takes those from the start of
	 * the next block. For example, index M-2 and n 5 give two rows from the end of block idxB,
	 * then three from the next block.
	 */
	public boolean[][] getArr(long index, int n) {
		boolean[][] retArr = new boolean[n][]; 
		int idxB = (int)(index/M);
		int idxR = (int)(index%M);
		int startRec = 0;
		int stopRec = (M-idxR) < n ? M-idxR :n;
		while (n >= (stopRec-startRec)) {
			for (int i = startRec; i < stopRec; i++) retArr[i] = arr[idxB][idxR++];
			n -= (stopRec-startRec);
			startRec = stopRec;
			stopRec += M;
			idxB += 1;
			idxR = 0;
		}
		for (int i = startRec; i < (startRec+n); i++) retArr[i] = arr[idxB][idxR++];
		return retArr;
	}

	public void set(long index, int size, boolean value) {
		arr[(int)(index/M)][(int)(index%M)][size] = value;
	}

	public void set(long index, boolean[] vals) {
		arr[(int)(index/M)][(int)(index%M)] = vals;
	}

	/**
	 * Stores vals[0..n-1] as references from index onward, splitting at block borders exactly as
	 * getArr does.
	 */
	public void set(long index, boolean[][] vals, int n) {
		int idxV = (int)(index/M);
		int idxR = (int)(index%M);
		int startRec = 0;
		int stopRec = (M-idxR) < n ? M-idxR :n;
		while (n >= (stopRec-startRec)) {
			for (int i = startRec; i < stopRec; i++) arr[idxV][idxR++] = vals[i];
			n -= (stopRec-startRec);
			startRec = stopRec;
			stopRec += M;
			idxV += 1;
			idxR = 0;
         }
		for (int i = startRec; i < (startRec+n); i++) arr[idxV][idxR++] = vals[i];
	}

	/**
	 * Reads vals from its own index 0, not from index, and stores its row references; n is a long
	 * so the source may exceed the int range.
	 */
	public void set(long index, xBigArrBoolean2 vals, long n) {
		int idxV = (int)(index/M);
		int idxR = (int)(index%M);
		long startRec = 0L;
		long stopRec = (M-idxR) < n ? M-idxR :n;
		while (n >= (stopRec-startRec)) {
			for (long i = startRec; i < stopRec; i++) arr[idxV][idxR++] = vals.get(i);
			n -= (stopRec-startRec);
			startRec = stopRec;
			stopRec += M;
			idxV += 1;
			idxR = 0;
         }
		for (long i = startRec; i < (startRec+n); i++) arr[idxV][idxR++] = vals.get(i);
	}

	/**
	 * The total row count is summed first, then each sub-array is stored in turn at the running
	 * offset, so {{a,b},{c}} yields rows a, b, c at 0, 1 and 2.
	 */
	public void set(boolean[][][] retArr) {
		long length = 0L;
		for (int i = 0; i < retArr.length; i++) length += retArr[i].length;
    	int _xBABblocksIdx = (int)(length/M);
    	int _xBABblockRecs = (int)(length%M);
    	
    	if (_xBABblockRecs == 0) {
    		arr = new boolean[_xBABblocksIdx][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][];
    	}
    	else {
    		arr = new boolean[_xBABblocksIdx+1][][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new boolean[M][];
    		arr[_xBABblocksIdx] = new boolean[_xBABblockRecs][];
    	}
    	this.length = length;
    	
    	long index = 0L;
    	for (int i = 0; i < retArr.length; i++) {
    		this.set(index, retArr[i], retArr[i].length);
    		index += retArr[i].length;
    	}
	}

	/**
	 * Reuses old blocks where it can: full blocks present in both layouts are shared, and retained
	 * rows keep their references. New row slots are null.
	 */
	public void redim(long length) {
		if (length == this.length) return;
		
		int arrLengthFull = (int)(length/M);
		int arrLengthOld = arrLengthFull;
		int arrLngtAdd1LeftOver = (int)(length%M);
		if (arrLngtAdd1LeftOver > 0) arrLengthOld += 1;
		int arrLengthOldOld = (int)(this.length/M);
		int arrLngtAdd1LeftOverOldOld = (int)(this.length%M);
		int arrLengthOldOld2 = arr.length;
		if (arrLengthOld == arrLengthOldOld2 && arrLngtAdd1LeftOverOldOld == arrLngtAdd1LeftOver) return;
		
		boolean[][][] retXBAB = new boolean[arrLengthOld][][];
		// full blocks present in both the old and the new layout are taken over
		int tmpIntOld = arrLengthFull < arrLengthOldOld ? arrLengthFull : arrLengthOldOld;

		for (int i = 0; i < tmpIntOld; i++) retXBAB[i] = arr[i];

	    // More blocks than before: for example, old M+3 and new 3M+1 keep block 0, allocate blocks
	    // 1 and 2 with M slots and block 3 with 1 slot, then copy the 3 old partial rows into the
	    // new block 1.
	    if (arrLengthOld>arrLengthOldOld2) {
	    	for (int i = tmpIntOld; i < arrLengthFull; i++) retXBAB[i] = new boolean[M][];
	    	if (arrLngtAdd1LeftOver>0) retXBAB[arrLengthOld-1] = new boolean[arrLngtAdd1LeftOver][];
	    	if (arrLngtAdd1LeftOverOldOld>0) {
	    		// copy the old partial last block
	    		for (int i = 0; i < arrLngtAdd1LeftOverOldOld; i++) {
	    			 retXBAB[arrLengthOldOld2-1][i] = arr[arrLengthOldOld2-1][i];
	    		}
	    	}
	    } else if (arrLengthOld==arrLengthOldOld2){
	    	// Same block count: the last block is reallocated at the new size (M when the length
	    	// is a multiple of M) and takes the first min(new, old) rows of the old last block;
	    	// old 2M and new M+5 copy 5 rows of old block 1.
	    	if (arrLngtAdd1LeftOver>0) retXBAB[arrLengthOld-1] = new boolean[arrLngtAdd1LeftOver][];
	    	else {
	    		retXBAB[arrLengthOld-1] = new boolean[M][];
	    		arrLngtAdd1LeftOver = M;
	    	}
	    	if (arrLngtAdd1LeftOverOldOld==0) arrLngtAdd1LeftOverOldOld = M; // old last block is full
	    	tmpIntOld = arrLngtAdd1LeftOver<arrLngtAdd1LeftOverOldOld?
	    			    arrLngtAdd1LeftOver:arrLngtAdd1LeftOverOldOld;
	    	for (int i = 0; i < tmpIntOld; i++) {
	    		retXBAB[arrLengthOld-1][i] = arr[arrLengthOldOld2-1][i];
	    	}
	    } else {
	    	// Fewer blocks: the new partial block copies from the old block at the same index,
	    	// which was full; with no remainder the kept full blocks already cover the new length.
	    	if (arrLngtAdd1LeftOver>0) {
	    		retXBAB[arrLengthOld-1] = new boolean[arrLngtAdd1LeftOver][];
	    		for (int i = 0; i < arrLngtAdd1LeftOver; i++) {
	    			retXBAB[arrLengthOld-1][i] = arr[arrLengthOld-1][i];
	    		}
	    	}
	    }
	    this.length = length;
	    arr = retXBAB;
	}

	/**
	 * Copies row references over the smaller of both layouts, looping over the old blocks when
	 * growing and over the new ones when shrinking, so every index is in range of both.
	 */
	public void redim0(long length) {
		if (length == this.length) return;
  	    int arrLengthOld = (int)(length/M);  //INFO das NEUE arrLength
		int arrLngtAdd1LeftOver = (int)(length%M);
		if (arrLngtAdd1LeftOver > 0) arrLengthOld += 1;
		boolean[][][] retXBAB = new boolean[arrLengthOld][][];
		if (arrLngtAdd1LeftOver>0) {
			for (int i = 0; i < arrLengthOld-1; i++) retXBAB[i] = new boolean[M][];
			retXBAB[arrLengthOld-1] = new boolean[arrLngtAdd1LeftOver][];
		} else for (int i = 0; i < arrLengthOld; i++) retXBAB[i] = new boolean[M][];
		if (length > this.length) {
			for (int i = 0; i < arr.length; i++) {
				for (int j = 0; j < arr[i].length; j++) {
					retXBAB[i][j] = arr[i][j];
				}
			}
		}
		else if (length < this.length) {
			for (int i = 0; i < retXBAB.length; i++) {
				for (int j = 0; j < retXBAB[i].length; j++) {
					retXBAB[i][j] = arr[i][j];
				}
			}
		}
		this.length = length;
		arr = retXBAB;
	}

	/**
	 * Compares rows by reference, so equal but distinct rows count as different.
	 */
	public boolean isequalA(xBigArrBoolean2 xbab2) {
		if (length!=xbab2.length) return false;
		if (M!=M) return false;
		if (arr.length!=xbab2.arr.length) return false;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
					if (arr[i][j] != xbab2.arr[i][j]) return false;
			}
		}
		return true;
	}

	/**
	 * The clone gets its own block table but shares every row with this object.
	 */
	public Object cloneA() {
		xBigArrBoolean2 xbab2 = new xBigArrBoolean2(length);
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				xbab2.arr[i][j] = arr[i][j];
			}
		}
		return xbab2;
	}

	/**
	 * Compares row contents; a null row matches only another null row, and rows of different
	 * length differ.
	 */
	public boolean isequal(xBigArrBoolean2 xbab2) {
		if (length!=xbab2.length) return false;
		if (M!=M) return false;
		if (arr.length!=xbab2.arr.length) return false;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null || xbab2.arr[i][j] == null) {
					if (arr[i][j] != xbab2.arr[i][j]) return false;
					continue;
				}
				if (arr[i][j].length != xbab2.arr[i][j].length) return false;
				for (int k = 0; k < arr[i][j].length; k++) {
					if (arr[i][j][k] != xbab2.arr[i][j][k]) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Each non-null row is copied into a new array, and null rows stay null.
	 */
	public Object clone() {
		xBigArrBoolean2 xbab2 = new xBigArrBoolean2(length);
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) continue;
				xbab2.arr[i][j] = new boolean[arr[i][j].length];
				for (int k = 0; k < arr[i][j].length; k++) {
				  xbab2.arr[i][j][k] = arr[i][j][k];
				}
			}
		}
		return xbab2;
	}

	/**
	 * Null rows are skipped, so only allocated rows take val.
	 */
	public void fill(boolean val) {
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++) {
					 arr[i][j][k] = val;
				}
			}
		}
	}

	/**
	 * Row n-1-i gets {i even}, so row 49 holds true and row 48 false; redim to 55 leaves rows 50
	 * to 54 null, which the print loop handles.
	 */
	public static void main(String[] args) {
        long n = 50L;
        xBigArrBoolean2 xbab = new xBigArrBoolean2(n);
		for (long i = 0L; i < xbab.length; i++) xbab.set(n-1-i, new boolean[] {(i%2)==0});
		xbab.redim(n+5);

		xBigArrBoolean2 xbab2 = (xBigArrBoolean2)xbab.clone();

		for (long i = 0L; i < xbab2.length; i++) {
			if (xbab2.get(i) != null) System.out.println(i+", "+xbab2.get(i)[0]);
			else System.out.println(i+", "+xbab2.get(i));
		}
	}

}
