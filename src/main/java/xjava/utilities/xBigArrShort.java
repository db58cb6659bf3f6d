package xjava.utilities;

public class xBigArrShort extends xBigArrs {
	public short[][] arr;
	

	//test 
	public static void main (String[] i) {
		// For each length 0..59 and each size change from -22 to 21, checks that redim and redim0
		// produce the same contents.
		int[] redims = {-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15};
		
		for (long j1 = 0; j1 < 60; j1++) {
			for (int j2 = -22; j2 < 22; j2++) {
				int redim = j2;
				if (j1 + redim>= 0) {
					xBigArrShort xb1;
					xb1 = new xBigArrShort (j1);						//arr with length j1
					
					for (long j3 = 0; j3 < xb1.length; j3++) {
						xb1.set (j1 - 1 - j3, (short)(j3 + 1));	//fill arr with elements
					}
					xBigArrShort xb2 = (xBigArrShort)xb1.clone ();
					xb1.redim (j1 + redim);			//redim
					xb2.redim0 (j1 + redim);		//redim0

					if (xb1.isequal (xb2)) {
						System.out.println ("same array content");
					} else {
						System.out.println ("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
					}

					xb1.sort ();
				}
			}
		}
	}
	
	
	//constructors ++++++++++++++++++++++++++++++++++++++++++++++++++

	public xBigArrShort (long length) {
		// Storage is split into chunks of 536870911 elements, plus one shorter tail chunk when the
		// length is not a multiple. Length 0 gives an empty outer array.
		int arrs = (int)(length / M);					//number of full arrays
		int remainder = (int)(length % M);		//length of last array
		
		if (remainder == 0) {
			this.arr = new short[ arrs ][];
			for (int i = 0; i < arrs; i++) {
				this.arr[ i ] = (short[])new short[ M ];
			}
		} else {
			this.arr = new short[ arrs+1 ][];
			for (int i = 0; i < arrs; i++) {
				this.arr[ i ] = (short[])new short[ M ];
			}
			this.arr[ arrs ] = (short[])new short[ remainder ];
		}
		this.length = length;
	}
	
	public xBigArrShort (short[] arr) {
		this (arr.length);
		this.set (0, arr, arr.length);
	}

	public xBigArrShort (short[][] arr) {
		this.set (arr);
	}

	
	//methods ++++++++++++++++++++++++++++++++++++++++++++++++++
	
	public short[][] get () {
		return this.arr;
	}
	public short get (long index) {
		return this.arr[ (int)(index/M) ][ (int)(index%M) ];
	}
	public short[] get (long start, int length) {
		short[] array = new short[ length ];
		int index = 0;
		int n = (int)(start/M);				//current index of array
		int position = (int)(start % M);		//current position in that array
		int max = (M - position < length) ? M - position : length;			//max = maximal index being used from first selected array
		
		// Each pass copies what is left of the current chunk, then moves to the next chunk at
		// offset 0. max is an exclusive bound in the output array that grows by one chunk per
		// pass.
		while (length >= max - index) {					//check if there are enough elements in first array to copy
			for (int max2 = index; max2 < max; max2++) {//copy max indizes of current array to array
				array[ max2 ] = this.arr[ n ][ position++ ];
			}
			length -= max - index;							//subtract max elements from length as they already been copied
			index = max;									//index starts at max of this array
			max += M;
			n++;
			position = 0;
		}
		
		// Copies the tail that does not fill a whole chunk. Its size is whatever is left in length
		// after the loop.
		for (int max2 = index; max2 < index + length; max2++) {		//copy last indizes
			array[ max2 ] = this.arr[ n ][ position++ ];
		}
		
		
		return array;
	}
	
	public void set (long index, short value) {
		this.arr[ (int)(index/M) ][ (int)(index%M) ] = value;
	}
	public void set (long start, short[] arr, int length) {
		int index = 0;									//index relative to length and arr[ i ]
		int n = (int)(start/M);				//current index of array
		int position = (int)(start % M);			//current position in that array
		// Same chunk walk as get(long,int), but the source is the flat array and the target is the
		// chunks.
		int max = (M - position < length) ? M - position : length;//calculate maximal index of current array
		
		while (length >= max - index) {					//check if there are enough indizes
			for (int max2 = index; max2 < max; max2++) {//copy max indizes of current array
				this.arr[ n ][ position++ ] = arr[ max2 ];
			}
			length -= max - index;
			max += M;
			index = max - M;
			n++;
			position = 0;
		}
		
		for (int max2 = index; max2 < index + length; max2++) {		//copy last indizes
			this.arr[ n ][ position++ ] = arr[ max2 ];
		}
	}
	/**
	 * Concatenates the given rows in order into freshly allocated chunks of the standard size. The
	 * input's own row sizes are not kept.
	 */
	public void set (short[][] arr) {
		long length = 0;
		for (int i = 0; i < arr.length; i++) {
			length += arr[ i ].length;
		}
		
		int arrs = (int)(length / M);					//number of full arrays
		int remainder = (int)(length % M);		//length of last array
		
		if (remainder == 0) {
			this.arr = new short[ arrs ][];
			for (int i = 0; i < arrs; i++) {
				this.arr[ i ] = (short[])new short[ M ];
			}
		} else {
			this.arr = new short[ arrs+1 ][];
			for (int i = 0; i < arrs; i++) {
				this.arr[ i ] = (short[])new short[ M ];
			}
			this.arr[ arrs ] = (short[])new short[ remainder ];
		}
		this.length = length;
		long start = 0;
		for (int i = 0; i < arr.length; i++) {
			this.set (start, arr[ i ], arr[ i ].length);
			start += arr[ i ].length;
		}
		
	}
	public void set (long start, xBigArrShort arr, long length) {
		int n = (int)(start/M);				//current index of array
		int position = (int)(start % M);			//current position in that array
		long index = 0;									//index relative to length and arr.get (i)
		// Uses long counters because the source can itself exceed int range. Each element is read
		// through arr.get, one at a time.
		long max = (M - position < length) ? M - position : length;//calculate maximal index of current array
		
		while (length >= max - index) {					//check if there are enough indizes
			for (long max2 = index; max2 < max; max2++) {//copy max indizes of current array
				this.arr[ n ][ position++ ] = arr.get (max2);
			}
			length -= max - index;
			max += M;
			index = max - M;
			n++;
			position = 0;
		}
		
		for (long max2 = index; max2 < index + length; max2++) {		//copy last indizes
			this.arr[ n ][ position++ ] = arr.get (max2);
		}
	}
	
	public void plusplus (long index) {
		this.arr[ (int)(index/M) ][ (int)(index%M) ]++;
	}

	public void plusgleich (long index, short value) {
		this.arr[ (int)(index/M) ][ (int)(index%M) ] += value;
	}

	/**
	 * Keeps the old chunk objects wherever possible instead of copying them. Only the boundary
	 * chunk is reallocated. New elements start as 0.
	 */
	public void redim (long size) {
		if (size == length) return;
		int oldarrs = (int)(this.length / M);
		int oldlength2 = (int)(arr.length);
		int oldremainder = (int)(this.length % M);
		int arrs = (int)(size / M);
		int arrs2 = arrs;
		int remainder = (int)(size % M);
		
		if (remainder > 0) {
			arrs2++;
		}
		// Same chunk count and same tail size means the layout is unchanged, so nothing needs to
		// be done.
		if (oldlength2 == arrs2 && oldremainder == remainder) {
			return;
		}
		
		short[][] array = new short[ arrs2 ][];
		
		int minarrs = (arrs < oldarrs) ? arrs : oldarrs;
		for (int i = 0; i < minarrs; i++) {
			array[ i ] = this.arr[ i ];
		}
		
		if (arrs2 > oldlength2) {								//bigger than old array
			for (int i = minarrs; i < arrs; i++) {
				array[ i ] = (short[])new short[ M ];
			}
			if (remainder > 0) {
				array[ arrs ] = (short[])new short[ remainder ];
			}
			if (oldremainder > 0) {
				for (int i = 0; i < oldremainder; i++) {
					array[ oldlength2-1 ][ i ] = this.arr[ oldlength2-1 ][ i ];
				}
			}
		} else if (arrs2 == oldlength2) {				//same length
			if (remainder > 0) {
				array[ arrs ] = (short[])new short[ remainder ];
			} else {
				// With no remainder the last chunk is a full one. Treating it as size 536870911
				// lets the copy below use min(old, new).
				array[ arrs2-1 ] = (short[])new short[ M ];
				remainder = M;
			}
			if (oldremainder == 0) {
				oldremainder = M;
			}
			int minremain = (remainder < oldremainder) ? remainder : oldremainder;
			
			for (int i = 0; i < minremain; i++) {
				array[ oldlength2-1 ][ i ] = this.arr[ oldlength2-1 ][ i ];
			}
				
		} else {										//smaller than old array
			if (remainder > 0) {
				array[ arrs ] = (short[])new short[ remainder ];
				for (int i = 0; i < remainder; i++) {
					array[ arrs ][ i ] = this.arr[ arrs ][ i ];
				}
			}
		}
		
		
		this.length = size;
		this.arr = array;
	}
	
	/**
	 * Builds a fresh layout and copies element by element, overlapping by the smaller of the two
	 * sizes. The main method compares its result against redim.
	 */
	public void redim0 (long size) { //reallocates all arrays and copies the content
		if (size == length) return;
		
		int arrs = (int)(size / M);
		int remainder = (int)(size % M);
		short[][] array;
		if (remainder == 0) {
			array = new short[ arrs ][];
			for (int i = 0; i < arrs; i++) {
				array[ i ] = (short[])new short[ M ];
			}
		} else {
			array = new short[ arrs+1 ][];
			for (int i = 0; i < arrs; i++) {
				array[ i ] = (short[])new short[ M ];
			}
			array[ arrs ] = (short[])new short[ remainder ];
		}
		
		if (size > this.length) {
			for (int i = 0; i < this.arr.length; i++) {
				for (int j = 0; j < this.arr[ i ].length; j++) {
					array[ i ][ j ] = this.arr[ i ][ j ];
				}
			}
		} else if (size < length) {
			for (int i = 0; i < array.length; i++) {
				for (int j = 0; j < array[ i ].length; j++) {
					array[ i ][ j ] = this.arr[ i ][ j ];
				}
			}
		}
		
		
		this.length = size;
		this.arr = array;
	}

	
	public boolean isequal (xBigArrShort array) {
		// Compares length, then chunk count, then every element.
		if (this.length != array.length) return false;
		if (this.arr.length != array.arr.length) return false;
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				if (this.arr[ i ][ j ] != array.arr[ i ][ j ]) return false;
			}
		}
		return true;
	}
	

	public Object clone () {
		xBigArrShort array = new xBigArrShort (this.length);
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				array.arr[ i ][ j ] = this.arr[ i ][ j ];
			}
		}
		
		return array;
	}

	public void fill (short num) {
		
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				this.arr[ i ][ j ] = num;
			}
		}
	}
	
	public short[] minmax () {
		// Starts from the opposite extremes. An empty array returns {MAX_VALUE, MIN_VALUE}.
		short min = Short.MAX_VALUE;
		short max = Short.MIN_VALUE;
		
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				max = (this.arr[ i ][ j ] > max) ? this.arr[ i ][ j ] : max;
				min = (this.arr[ i ][ j ] < min) ? this.arr[ i ][ j ] : min;
			}
		}
		short[] minmax = {min, max};
		return minmax;
	}
	
	/**
	 * minmax[0] is the lower bound and minmax[1] the upper. The upper bound is applied first, so
	 * if min > max every element ends as minmax[0].
	 */
	public void constrain (short[] minmax) {
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				this.arr[ i ][ j ] = (this.arr[ i ][ j ] > minmax[1]) ? minmax[1] : this.arr[ i ][ j ];
				this.arr[ i ][ j ] = (this.arr[ i ][ j ] < minmax[0]) ? minmax[0] : this.arr[ i ][ j ];
			}
		}
	}
	
	public double mean () {
		double mean = 0.;
		
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				mean += this.arr[ i ][ j ];
			}
		}
		// The sum is kept as a double, so short values cannot overflow it. A length of 0 gives
		// NaN.
		mean = mean/this.length;
		return mean;
	}
	
	public double[] meanStdDev () {
	double mean = 0.;
		
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				mean += this.arr[ i ][ j ];
			}
		}
		mean = mean/this.length;
		
		double stddev = 0.;
		for (int i = 0; i < this.arr.length; i++) {
			for (int j = 0; j < this.arr[ i ].length; j++) {
				stddev += Math.pow (this.arr[ i ][ j ] - mean, 2);
			}
		}
		// Divides by n-1, giving the sample standard deviation. A single element gives 0/0, which
		// is NaN.
		stddev = Math.sqrt (stddev / (this.length - 1));
		
		double[] meanstddev = {mean, stddev};
		return meanstddev;
	}
	
	
	
	public static xBigArrShort sort (xBigArrShort array) {
		// Sorts a copy, so the argument is left unchanged.
		xBigArrShort sorted = (xBigArrShort)array.clone ();
		sorted.arr = sorted.quicksort (sorted.arr, 0, array.length-1);
		return sorted;
	}

	
	public void sort () {
		this.arr = quicksort (this.arr, 0, this.length-1);
	}
	
	

	private short[][] quicksort(short[][] arr, long l, long r) {															//l = low, r = high
		// Ranges with fewer than two elements are already sorted, including length 0, where r =
		// -1.
		if (r > l) {
			// Random pivot in [l, r), so r itself is never picked. This keeps the expected depth
			// logarithmic on sorted input.
			long initp = (long) (Math.random() * (r-l) + l);																//initp = initial pivot selected
			initp = this.partition(arr, l, r, initp);
			quicksort(arr, l, initp - 1);																				//links von pivot
			quicksort(arr, initp + 1, r);																				//rechts von pivot
		}

		return arr;
	}
	
	
	/**
	 * Works in flat positions l..r but walks the chunks directly: (m,i) is the scan cursor and
	 * (o,n) the store cursor. A flat position p maps to chunk p / arrlen, offset p % arrlen.
	 */
	private long partition(short[][] arr, long l, long r, long p) {
		//p = pivot element
				
		long arrlen = arr[ 0 ].length;
		int i;
		int m;
		int n;
		int o;
		
		int rx = (int)(r / arrlen);
		int ix = (int)(l / arrlen);
		int px = (int)(p / arrlen);
		
		int ry = (int)(r % arrlen);
		int iy = (int)(l % arrlen);
		int py = (int)(p % arrlen);
		
		short pivot = arr[ px ][ py ];
		// Parks the pivot at r so the scan over l..r-1 never moves it. It is swapped back into
		// place at the end.
		this.swap(arr, py, px, ry, rx);
		
		
		i = iy;
		m = ix;
		n = iy;
		o = ix;
		boolean alt = false;
		for (long k = l; k < r; k++) {
			
			// Elements strictly below the pivot move to the store side. Equal values alternate
			// between the two sides of the final pivot position.
			if (arr[ m ][ i ] < pivot || (arr[ m ][ i ] == pivot && (alt = !alt))) {
				
				this.swap(arr, i, m, n, o);
				// Advances the store cursor across a chunk boundary: the offset wraps to 0 and the
				// chunk index goes up by one.
				if (n < arrlen - 1) {
					n++;
				} else {
					n = 0;
					o++;
				}
			}
			i++;
			if (i == arrlen) {
				i = 0;
				m++;
			}
			
		}
		
		this.swap (arr, ry, rx, n, o);					//move pivot element
		
		// Turns the store cursor (chunk o, offset n) back into a flat position for the recursive
		// calls, e.g. o=1, n=5 gives arrlen + 5.
		long pivotnew = n + (o * arrlen);				//convert pivot position
		return pivotnew;								//return pivot position
		
	}
	
	/**
	 * Arguments are (offset, chunk) pairs, offset first, so x,y is arr[y][x] and a,b is arr[b][a].
	 */
	private void swap (short[][] arr, int x, int y, int a, int b) {
		short cur = arr[ y ][ x ];
		arr[ y ][ x ] = arr[ b ][ a ];
		arr[ b ][ a ] = cur;
	}


}
