package xjava.utilities;

/**
 * Same block layout as xBigArrBoolean2 with one byte per index instead of a row.
 */
public class xBigArrByte extends xBigArrs {
	/**
	 * Array of byte values with a length beyond the int range, stored in
	 * blocks of 536870911 elements, with resize capability. For more
	 * description see {@link xBigArrs}.
	 */
	public byte[][] arr;
	
	public static void main(String[] args) {
	// Checks redim against redim0 for small lengths grown and shrunk by d.
	int[] delta = {-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15};
	for (long n = 0L; n<60; n++) for (int d = -22; d<22; d++) {
		if (n+d>=0) {
        xBigArrByte xbab = new xBigArrByte(n);

		for (long i = 0L; i < xbab.length; i++) xbab.set(n-1-i, (byte)(i+1L));

		xBigArrByte xbab2 = (xBigArrByte)xbab.clone();
		xbab.redim(n+d);

		xbab2.redim0(n+d);

		if (xbab.isequal(xbab2)) System.out.println("same array content");
		else System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");

		xbab.sort();
		}
	}
	}

	/**
	 * Creates an object of type xBigArrByte with a certain length,
	 * all elements set to 0.
	 * @param length  the length of this object
	 */
	public xBigArrByte(long length) {
    	int _xBABblocksIdx = (int)(length/M);
    	int _xBABblockRecs = (int)(length%M);

    	if (_xBABblockRecs == 0) {
    		arr = new byte[_xBABblocksIdx][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new byte[M];
    	}
    	else {
    		arr = new byte[_xBABblocksIdx+1][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new byte[M];
    		arr[_xBABblocksIdx] = new byte[_xBABblockRecs];
    	}
    	this.length = length;
	}
	
	/**
	 * Creates an object of type xBigArrByte with a length equal to the
	 * retArr array length, holding a copy of its values.
	 * @param retArr  the byte values to store
	 */
	public xBigArrByte(byte[] retArr) {
		  this(retArr.length);
		  set(0L, retArr, retArr.length);
	}
	
	/**
	 * Creates an object of type xBigArrByte holding the values of all
	 * arrays of retArr one after another.
	 * @param retArr  the byte arrays whose values are stored
	 */
	public xBigArrByte(byte[][] retArr) {
		set(retArr);
	}

	/**
	 * Returns the blocks of byte values.
	 * @return  the list of byte arrays
	 */
	public byte[][] get() {
		return arr;
	}
	
	/**
	 * Get the byte value stored at a certain position.
	 * @param index  the element position
	 * @return  the requested element
	 */
	public byte get(long index) {
		return arr[(int)(index/M)][(int)(index%M)];
	}
	
	/**
	 * Get n byte values starting at a certain position.
	 * @param index  the start position
	 * @param n  the number of values to be read
	 * @return  the requested array of values
	 */
	public byte[] get(long index, int n) {
		byte[] retArr = new byte[n]; 
		int idxB = (int)(index/M);
		int idxR = (int)(index%M);
		int startRec = 0;
		// First chunk ends at the block border or after n values, whichever comes first.
		int stopRec = (M-idxR) < n ? M-idxR :n;
		// Each pass copies up to the end of the current block and moves to the next; the loop ends
		// once fewer values remain than a full next chunk.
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
	
	/**
	 * Set the byte value at a certain position.
	 * @param index  the element position
	 * @param value  the value to be assigned
	 */
	public void set(long index, byte value) {
		arr[(int)(index/M)][(int)(index%M)] = value;
	}

	/**
	 * Copy the first n values of retArr into this array starting at a
	 * certain position.
	 * @param index  the start position
	 * @param retArr  the values to be assigned
	 * @param n  the number of values to be copied
	 */
	public void set(long index, byte[] retArr, int n) {
		int idxB = (int)(index/M);
		int idxR = (int)(index%M);
		int startRec = 0;
		int stopRec = (M-idxR) < n ? M-idxR :n;
		while (n >= (stopRec-startRec)) {
			for (int i = startRec; i < stopRec; i++) arr[idxB][idxR++] = retArr[i];
			n -= (stopRec-startRec);
			startRec = stopRec;
			stopRec += M;
			idxB += 1;
			idxR = 0;
         }
		for (int i = startRec; i < (startRec+n); i++) arr[idxB][idxR++] = retArr[i];
	}
	
	/**
	 * Copy the first n values of another xBigArrByte into this array
	 * starting at a certain position.
	 * @param index  the start position in this array
	 * @param xbab  the array whose values are copied
	 * @param n  the number of values to be copied
	 */
	public void set(long index, xBigArrByte xbab, long n) {
		int idxB = (int)(index/M);
		int idxR = (int)(index%M);
		long startRec = 0L;
		long stopRec = (M-idxR) < n ? M-idxR :n;
		while (n >= (stopRec-startRec)) {
			// Reads xbab from its index 0 onward; only the write position in this array starts at
			// index.
			for (long i = startRec; i < stopRec; i++) arr[idxB][idxR++] = xbab.get(i);
			n -= (stopRec-startRec);
			startRec = stopRec;
			stopRec += M;
			idxB += 1;
			idxR = 0;
         }
		for (long i = startRec; i < (startRec+n); i++) arr[idxB][idxR++] = xbab.get(i);
	}

	/**
	 * Replace the content of this array by the values of all arrays
	 * of retArr one after another.
	 * @param retArr  the byte arrays whose values are stored
	 */
	public void set(byte[][] retArr) {
		long length = 0L;
		for (int i = 0; i < retArr.length; i++) length += retArr[i].length;
    	int _xBABblocksIdx = (int)(length/M);
    	int _xBABblockRecs = (int)(length%M);
    	
    	if (_xBABblockRecs == 0) {
    		arr = new byte[_xBABblocksIdx][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new byte[M];
    	}
    	else {
    		arr = new byte[_xBABblocksIdx+1][];
    		for (int i = 0; i < _xBABblocksIdx; i++) arr[i] = new byte[M];
    		arr[_xBABblocksIdx] = new byte[_xBABblockRecs];
    	}
    	this.length = length;
    	
    	long index = 0L;
    	for (int i = 0; i < retArr.length; i++) {
    		this.set(index, retArr[i], retArr[i].length);
    		index += retArr[i].length;
    	}
	}

	public void plusplus(long index) {
		// Byte arithmetic wraps around, so 127 plus 1 gives -128.
		++arr[(int)(index/M)][(int)(index%M)];
	}

	public void plusgleich(long index, byte byt) {
		arr[(int)(index/M)][(int)(index%M)] += byt;
	}

	/**
	 * Resize the array to the new length, keeping the values up to the
	 * smaller of both lengths.
	 * @param length  the new length of the array list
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
		// Same block count and same last-block fill means the layout is unchanged, so nothing is
		// copied.
		if (arrLengthOld == arrLengthOldOld2 && arrLngtAdd1LeftOverOldOld == arrLngtAdd1LeftOver) return;
		
		byte[][] retXBAB = new byte[arrLengthOld][];
		// full blocks present in both the old and the new layout are taken over
		int tmpIntOld = arrLengthFull < arrLengthOldOld ? arrLengthFull : arrLengthOldOld;

		// Full blocks kept are shared with the old layout rather than copied, so only the last
		// block needs copying.
		for (int i = 0; i < tmpIntOld; i++) retXBAB[i] = arr[i];

	    if (arrLengthOld>arrLengthOldOld2) {
	    	// New full blocks start at 0.
	    	for (int i = tmpIntOld; i < arrLengthFull; i++) retXBAB[i] = new byte[M];
	    	if (arrLngtAdd1LeftOver>0) retXBAB[arrLengthOld-1] = new byte[arrLngtAdd1LeftOver];
	    	if (arrLngtAdd1LeftOverOldOld>0) {
	    		// copy the old partial last block
	    		for (int i = 0; i < arrLngtAdd1LeftOverOldOld; i++) {
	    			 retXBAB[arrLengthOldOld2-1][i] = arr[arrLengthOldOld2-1][i];
	    		}
	    	}
	    }
	    else if (arrLengthOld==arrLengthOldOld2) {
	    	if (arrLngtAdd1LeftOver>0) retXBAB[arrLengthOld-1] = new byte[arrLngtAdd1LeftOver];
	    	else {
	    		// A new length that fills its last block exactly is handled as a full last block,
	    		// so the copy bound below becomes 536870911.
	    		retXBAB[arrLengthOld-1] = new byte[M];
	    		arrLngtAdd1LeftOver = M;
	    	}
	    	// An old last block that is exactly full holds 536870911 values, not 0.
	    	if (arrLngtAdd1LeftOverOldOld==0) arrLngtAdd1LeftOverOldOld = M; // old last block is full
	    	tmpIntOld = arrLngtAdd1LeftOver<arrLngtAdd1LeftOverOldOld?
	    			    arrLngtAdd1LeftOver:arrLngtAdd1LeftOverOldOld;
	    	for (int i = 0; i < tmpIntOld; i++) {
	    		retXBAB[arrLengthOld-1][i] = arr[arrLengthOldOld2-1][i];
	    	}
	    }
	    else {
	    	// Shrinking to fewer blocks: the full blocks were already taken over; only the new
	    	// partial last block is copied from the old block at the same position.
	    	if (arrLngtAdd1LeftOver>0) {
	    		retXBAB[arrLengthOld-1] = new byte[arrLngtAdd1LeftOver];
	    		for (int i = 0; i < arrLngtAdd1LeftOver; i++) {
	    			retXBAB[arrLengthOld-1][i] = arr[arrLengthOld-1][i];
	    		}
	    	}
	    }
	    this.length = length;
	    arr = retXBAB;
	}
	
	/**
	 * Resize the array to the new length by copying into newly allocated
	 * blocks; values up to the smaller of both lengths are kept and new
	 * spaces are filled with 0 values.
	 * @param length  the new length of the array list
	 */
	public void redim0(long length) {
		if (length == this.length) return;
  	    int arrLengthOld = (int)(length/M);  //INFO das NEUE arrLength
		int arrLngtAdd1LeftOver = (int)(length%M);
		if (arrLngtAdd1LeftOver > 0) arrLengthOld += 1;
		// Unlike redim, no block is shared with the old layout; every value is copied into new
		// blocks.
		byte[][] retXBAB = new byte[arrLengthOld][];
		if (arrLngtAdd1LeftOver>0) {
			for (int i = 0; i < arrLengthOld-1; i++) retXBAB[i] = new byte[M];
			retXBAB[arrLengthOld-1] = new byte[arrLngtAdd1LeftOver];
		}
		else for (int i = 0; i < arrLengthOld; i++) retXBAB[i] = new byte[M];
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
	 * Proofs whether this array object is equal to a certain xBigArrByte
	 * array object.
	 * @param xbab2  the object to be compared with this object
	 * @return {@code true} if both objects are equal and {@code false}
	 *         if not
	 */
	public boolean isequal(xBigArrByte xbab2) {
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
	 * Returns an array object just equal to this xBigArrByte array object.
	 * @return  a clone of this object
	 */
	public Object clone() {
		xBigArrByte xbab2 = new xBigArrByte(length);
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				xbab2.arr[i][j] = arr[i][j];
			}
		}
		return xbab2;
	}

	/**
	 * Fill this array with a certain byte value.
	 * @param val  the value to be filled in this array
	 */
	public void fill(byte val) {
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				arr[i][j] = val;
			}
		}
	}
	
	/**
	 * Get the maximum and minimum values from a list of values.
	 * @return  an array with the minimum and maximum value on the
	 *          first and second index position respectively (retXAB2[0] -> min
	 *          and retXAB2[1] -> max)
	 */
	public byte[] minmax() {
		// Starts from the extreme opposite values, so for an empty array the result is {127,
		// -128}.
		byte min = 127, max = -128;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
			   if (arr[i][j] > max) max = arr[i][j];
			   if (arr[i][j] < min) min = arr[i][j];
			}
		}
		return new byte[] {min, max};
	}
	
	/**
	 * Limit all values of this array to a range.
	 * @param minmax  the minimum value on index 0 and the maximum value
	 *                on index 1
	 */
	public void constrain(byte[] minmax) {
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				// Clamps to the max first, then to the min; if min is above max every value ends
				// up at min.
				arr[i][j] = arr[i][j] > minmax[1] ? minmax[1] : arr[i][j];
				arr[i][j] = arr[i][j] < minmax[0] ? minmax[0] : arr[i][j];
			}
		}
	}
	
	/**
	 * Get the arithmetic mean value of a series of values.
	 * @return  the arithmetic mean value
	 */
	public double mean() {
		double mean = 0;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				mean += arr[i][j];
			}
		}
		// For length 0 this is 0/0, giving NaN.
		return mean/length;
	}
	
	/**
	 * Get the mean and standard deviation values of a list of values.
	 * @return  an array with the mean value on the first index position
	 *          and the standard deviation on the second index position
	 */
	public double[] meanStdDev() {
		double mean = 0;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				mean += arr[i][j];
			}
		}
		mean = mean/length;
		double std = 0;
		for (int i = 0; i < arr.length; i++) {
			for (int j = 0; j < arr[i].length; j++) {
				std += Math.pow(arr[i][j]-mean, 2);
			}
		}
		// Sample standard deviation, dividing by length-1; for values 1, 2, 3 the mean is 2 and
		// the deviation is 1.
		std = Math.sqrt(std/(length-1L));
		return new double[] {mean, std};
	}

	//////////////////////////////////////////
	//xBigArrByte: QuickSort implementation //
	//////////////////////////////////////////

	public static xBigArrByte sort(xBigArrByte retB) {
		// Sorts a copy and leaves retB unchanged.
		xBigArrByte xbab = (xBigArrByte)retB.clone();
		xbab.arr = xbab.quicksort(xbab.arr, 0, xbab.length-1L);
		return xbab;
	}
	
	public void sort() {
		arr = quicksort(arr, 0L, length-1L);
	}

	private byte[][] quicksort(byte[][] retLog, long p, long r)
	{
		if (r<=p) return retLog;
	    // random pivot index
	    long i = (long)(Math.random()*(r-p)+p);
	    long q = partition(retLog, p, r, i);
	    quicksort(retLog, p, q-1L);
	    quicksort(retLog, q+1L, r);
	    return retLog;
	}
	
	private long partition(byte[][] retBab, long p, long r, long i) {
		// Uses the length of the first block as the block size, which matches 536870911 only when
		// there is more than one block.
		long POWERIndexLeast = retBab[0].length;
		int _xBABblocksIdx_p = (int)(p/POWERIndexLeast);   //xBigArrByte block division indexes compute
		int _xBABblockRecIdx_p = (int)(p%POWERIndexLeast);
		int _xBABblocksIdx_r = (int)(r/POWERIndexLeast);
		int _xBABblockRecIdx_r = (int)(r%POWERIndexLeast);
		int _xBABblocksIdx_i = (int)(i/POWERIndexLeast);
		int _xBABblockRecIdx_i = (int)(i%POWERIndexLeast);
		byte vi = (byte)(retBab[_xBABblocksIdx_i][_xBABblockRecIdx_i]);
		// move the pivot to the end
		swap(retBab, _xBABblockRecIdx_i, _xBABblocksIdx_i, _xBABblockRecIdx_r, _xBABblocksIdx_r);
		
		int _xBABblocksIdx = _xBABblocksIdx_p;
		int _xBABblockRecIdx = _xBABblockRecIdx_p;
		// position where the next value sent below the pivot goes
		int _xBABblocksIdx_s = _xBABblocksIdx_p;
		int _xBABblockRecIdx_s = _xBABblockRecIdx_p;
   
		// alternates which side values equal to the pivot go to
		boolean tie = false;
		for (long j = p; j < r; j++) {
	       // Values below the pivot, and every other value equal to it, are swapped down to the
	       // store position s, which then moves forward, stepping into the next block at a border.
	       byte vj = retBab[_xBABblocksIdx][_xBABblockRecIdx];
	       if (vj < vi || (vj == vi && (tie = !tie))) {
	    	   swap(retBab, _xBABblockRecIdx, _xBABblocksIdx, _xBABblockRecIdx_s, _xBABblocksIdx_s);
	    	   
	    	   if (_xBABblockRecIdx_s < (POWERIndexLeast-1L)) _xBABblockRecIdx_s++;
	    	   else {
	    		   _xBABblockRecIdx_s = 0;
	    		   _xBABblocksIdx_s++;
	    	   }
	       }
	       _xBABblockRecIdx++;
	       if (_xBABblockRecIdx == POWERIndexLeast) {
	    	   _xBABblockRecIdx = 0;
	    	   _xBABblocksIdx++;
	       }
	    }
       
		// Moves the pivot from r to its final place s; everything before s is not larger than the
		// pivot.
		swap(retBab, _xBABblockRecIdx_r, _xBABblocksIdx_r, _xBABblockRecIdx_s, _xBABblocksIdx_s);
       
	    return _xBABblockRecIdx_s+(_xBABblocksIdx_s*POWERIndexLeast);
	}

	private void swap(byte[][] retBab, int rec1, int block1, int rec2, int block2) {
		byte tmp = retBab[block1][rec1];
		retBab[block1][rec1] = retBab[block2][rec2];
		retBab[block2][rec2] = tmp;
	}

}
