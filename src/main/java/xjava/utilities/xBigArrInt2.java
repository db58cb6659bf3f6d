package xjava.utilities;

public class xBigArrInt2 extends xBigArrs {
	
	public static void main(String[] args) {
		long len = 50L;
		xBigArrInt2 xbai = new xBigArrInt2(len);
		// Element j receives a one-int row holding len-j, so index 0 holds 50 and index 49 holds
		// 1.
		for(long i=0L; i<xbai.length; i+=1L) {xbai.set(len-1-i,new int[] {(int)i+1});}
		// Growing keeps the 50 filled rows, and the five added indices 50 to 54 come out as null
		// slots, which the loop below prints as null.
		xbai.redim(len+5);
		xBigArrInt2 xbai1 = (xBigArrInt2)xbai.clone();
		for(long i=0L; i<xbai1.length; i+=1L) {
			if(xbai1.get(i)!=null) {System.out.println(i + ", " + xbai1.get(i)[0]);}
			else {System.out.println(i + ", " + xbai1.get(i));}
		}
	}
	
	/**
	 * Outer index is the column and middle index the row; each row is an int[] that may be null,
	 * and long index i lives at column i/class_Size_long, row i%class_Size_long.
	 */
	public int[][][] arr;
	
	/**
	 * Only the row slots are allocated, so every element starts as null.
	 */
	public xBigArrInt2(long length) {
		// elements are stored in columns of 536870911 rows each
		final int cmax = (int)(length/class_Size_long);
		final int rmax = (int)(length%class_Size_long);
		// With no remainder no short trailing column is added, so a length of 0 leaves arr with
		// zero columns.
		if(rmax==0) {
			arr = new int[cmax][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][];}
		}
		else {
			arr = new int[cmax+1][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][];}
			arr[cmax] = new int[rmax][];
		}
		this.length = length;
	}
	
	/**
	 * Same column layout, but every slot gets its own zero-filled int[] of size fill instead of
	 * null.
	 */
	public xBigArrInt2(long length, int fill) {
		final int cmax = (int)(length/class_Size_long);
		final int rmax = (int)(length%class_Size_long);
		if(rmax==0) {
			arr = new int[cmax][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][fill];}
		}
		else {
			arr = new int[cmax+1][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][fill];}
			arr[cmax] = new int[rmax][fill];
		}
		this.length = length;
	}
	
	public xBigArrInt2(int[][] arr) {
		// Row references are stored as given, so the rows are shared with the argument rather than
		// copied.
		this((long)arr.length);
		set(0L, arr, arr.length);
	}
	
	/**
	 * Sizes the layout from the summed chunk lengths and writes the chunks one after another.
	 */
	public xBigArrInt2(int[][][] arr) {set(arr);}
	
	/**
	 * Returns the internal column array itself, so writes through it change this object.
	 */
	public int[][][] get() {return arr;}
	
	public int get(long index, int idx1) {return arr[(int)(index/class_Size_long)][(int)(index%class_Size_long)][idx1];}
		
	/**
	 * Returns the stored row reference, which may be null.
	 */
	public int[] get(long index) {return arr[(int)(index/class_Size_long)][(int)(index%class_Size_long)];}
	
	/**
	 * Collects length row references starting at index into a new array, crossing column
	 * boundaries as needed.
	 */
	public int[][] getArr(long index, int length) {
		int[][] toReturn = new int[length][];
		int col = (int)(index/class_Size_long), row = (int)(index%class_Size_long);
		int next, end;
		// end starts at the rows left in the current column (M-row) or at length if smaller; each
		// pass copies next..end, then moves to row 0 of the next column. If M were 10, row 8 and
		// length 5, the loop copies 2 rows and the tail loop below copies the other 3.
		for(next=0, end=M-row<length?M-row:length; length>=end-next; next=end, end+=M, col+=1, row=0) {
			for(int b=next; b<end; b+=1) {toReturn[b] = arr[col][row++];}
			length-=(end-next);
		}
		for(int a=next; a<next+length; a+=1) {toReturn[a] = arr[col][row++];}
		return toReturn;
	}
	
	public void set(long index, int idx1, int val) {arr[(int)(index/class_Size_long)][(int)(index%class_Size_long)][idx1] = val;}
	
	public void set(long index, int[] arr) {this.arr[(int)(index/class_Size_long)][(int)(index%class_Size_long)] = arr;}
	
	/**
	 * Same walk as getArr, but storing the given row references into this array.
	 */
	public void set(long index, int[][] arr, int length) {
		int col = (int)(index/class_Size_long), row = (int)(index%class_Size_long);
		int next, end;
		for(next=0, end=M-row<length?M-row:length; length>=end-next; next=end, end+=M, col+=1, row=0) {
			for(int b=next; b<end; b+=1) {this.arr[col][row++] = arr[b];}
			length-=(end-next);
		}
		for(int a=next; a<next+length; a+=1) {this.arr[col][row++] = arr[a];}
	}
	
	/**
	 * Same walk, reading source rows with get starting at source index 0.
	 */
	public void set(long index, xBigArrInt2 arr, long length) {
		int col = (int)(index/class_Size_long), row = (int)(index%class_Size_long);
		long next, end;
		for(next=0L, end=M-row<length?M-row:length; length>=end-next; next=end, end+=class_Size_long, col+=1, row=0) {
			for(long b=next; b<end; b+=1L) {this.arr[col][row++] = arr.get(b);}
			length-=(end-next);
		}
		for(long a=next; a<next+length; a+=1L) {this.arr[col][row++] = arr.get(a);}
	}
	
	public void set(int[][][] arr) {
		long length, start;
		length = 0L;
		// The total row count decides the new layout; whatever this object held before is dropped.
		for(int a=0; a<arr.length; a+=1) {length+=(long)arr[a].length;}
		final int cmax = (int)(length/class_Size_long);
		final int rmax = (int)(length%class_Size_long);
		if(rmax==0) {
			this.arr = new int[cmax][][];
			for(int a=0; a<cmax; a+=1) {this.arr[a] = new int[M][];}
		}
		else {
			this.arr = new int[cmax+1][][];
			for(int a=0; a<cmax; a+=1) {this.arr[a] = new int[M][];}
			this.arr[cmax] = new int[rmax][];
		}
		this.length = length;
		
		start = 0L;
		// Each chunk is written at the running offset start, so chunk edges need not line up with
		// column edges.
		for(int a=0; a<arr.length; a+=1) {set(start, arr[a], arr[a].length);
			start+=(long)arr[a].length;
		}
	}
	
	/**
	 * Resizes while keeping rows up to the smaller of the two lengths; full columns kept are
	 * shared by reference, and newly exposed slots are null.
	 */
	public void redim(long length) {
		if(length == this.length) {return;}
		
		// csiz and rmax describe the current length, and csiz1 the current column count; cmax and
		// rmax2 describe the new length, and cmax1 counts its columns including a partial one.
		int csiz=(int)(this.length/class_Size_long), csiz1=arr.length, rmax=(int)(this.length%class_Size_long);
		int cmax=(int)(length/class_Size_long), cmax1=cmax, rmax2=(int)(length%class_Size_long);
		if(rmax2>0) {cmax1+=1;}
		if(csiz1!=cmax1 || rmax!=rmax2) {
			int[][][] arr = new int[cmax1][][];
			
			// copy all available columns
			for(int a=cmax<csiz?cmax:csiz, b=0; b<a; b+=1) {arr[b] = this.arr[b];}
			
			// More columns than before: fresh M-slot columns fill the gap, and a partial new last
			// column gets rmax2 slots.
			if(cmax1>csiz1) {
				// fill empty columns newly added
				for(int a=cmax<csiz?cmax:csiz, b=a; b<cmax; b+=1) {arr[b] = new int[M][];}
				// fill extra(last) column
				if(rmax2>0) {arr[cmax] = new int[rmax2][];}
				// carry over the rows of the previous partial last column
				if(rmax>0) {
					for(int a=0; a<rmax; a+=1) {arr[csiz1-1][a] = this.arr[csiz1-1][a];}
				}
			}
			else if(cmax1==csiz1) {
				// a remainder of 0 means the last column is full
				if(rmax2>0) {arr[cmax] = new int[rmax2][];}
				else {arr[csiz1-1] = new int[M][];rmax2=M;}
				// A zero old remainder means the old last column was full, so all M of its rows
				// count for the copy.
				if(rmax==0) {rmax=M;}
				// Copies only as many rows as both the old and new last columns hold; if
				// class_Size_long and M were both 10, growing 25 to 27 copies 5 rows into a 7-slot
				// column.
				for(int a=0, b=rmax2<rmax?rmax2:rmax; a<b; a+=1) {arr[csiz1-1][a] = this.arr[csiz1-1][a];}
			}
			else {
				// shrinking: keep the leading rows of the new partial last column
				if(rmax2>0) {
					// Earlier columns were already shared by the loop above; a zero rmax2 needs no
					// partial column.
					arr[cmax] = new int[rmax2][];
					for(int a=0; a<rmax2; a+=1) {arr[cmax][a] = this.arr[cmax][a];}
				}
			}
			
			this.length = length;
			this.arr = arr;
		}
	}
	
	/**
	 * Builds a fresh layout and copies row references over the overlap, bounded by the old columns
	 * when growing and by the new ones when shrinking.
	 */
	public void redim0(long length) {
		if(length == this.length) {return;}
		
		final int cmax = (int)(length/class_Size_long);
		final int rmax = (int)(length%class_Size_long);
		int[][][] arr;
		if(rmax==0) {
			arr = new int[cmax][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][];}
		}
		else {
			arr = new int[cmax+1][][];
			for(int a=0; a<cmax; a+=1) {arr[a] = new int[M][];}
			arr[cmax] = new int[rmax][];
		}
		
		if(length>this.length) {
			for(int a=0; a<this.arr.length; a+=1) {for(int b=0; b<this.arr[a].length; b+=1) {arr[a][b] = this.arr[a][b];}}
		}
		else if(length<this.length) {
			for(int a=0; a<arr.length; a+=1) {for(int b=0; b<arr[a].length; b+=1) {arr[a][b] = this.arr[a][b];}}
		}
		this.length = length;
		this.arr = arr;
	}
	
	/**
	 * Compares row references, not contents, so slots match only when both hold the same int[]
	 * object or both are null.
	 */
	public boolean isequalA(xBigArrInt2 arr) {
		if(length!=arr.length) {return false;}
		if(M!=M || this.arr.length!=arr.arr.length) {return false;}
		
		for(int a=0; a<this.arr.length; a+=1) {for(int b=0; b<this.arr[a].length; b+=1) {if(this.arr[a][b]!=arr.arr[a][b]) {return false;}}}
		return true;
	}
	
	/**
	 * Shallow copy: a same-length layout holding the same row references, so writes into a row
	 * show in both objects.
	 */
	public Object cloneA() {
		xBigArrInt2 toReturn = new xBigArrInt2(length);
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				toReturn.arr[a][b] = arr[a][b];
			}
		}
		return toReturn;
	}
	
	/**
	 * Content comparison: a null row must be null on both sides, and any other row must match in
	 * length and in every int.
	 */
	public boolean isequal(xBigArrInt2 arr) {
		if(length!=arr.length) {return false;}
		if(M!=M || this.arr.length!=arr.arr.length) {return false;}
		
		for(int a=0; a<this.arr.length; a+=1) {
			for(int b=0; b<this.arr[a].length; b+=1) {
				if(this.arr[a][b]==null || arr.arr[a][b]==null) {if(this.arr[a][b]!=arr.arr[a][b]) {return false;} continue;}
				if(this.arr[a][b].length!=arr.arr[a][b].length) {return false;}
				for(int c=0; c<this.arr[a][b].length; c+=1) {
					// Both rows are non-null here and have the same length.
					if(this.arr[a][b][c]!=arr.arr[a][b][c]) {return false;}
		}	}	}
		return true;
	}
	
	/**
	 * Deep copy: each non-null row gets a new int[] with the same values, and null rows stay null.
	 */
	public Object clone() {
		xBigArrInt2 toReturn = new xBigArrInt2(length);
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				toReturn.arr[a][b] = new int[arr[a][b].length];
				for(int c=0; c<arr[a][b].length; c+=1) {
					toReturn.arr[a][b][c] = arr[a][b][c];
		}	}	}
		return toReturn;
	}
	
	/**
	 * Row lengths and null rows are left as they are; only the existing ints change.
	 */
	public void fill(int fill) {
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					arr[a][b][c] = fill;
	}	}	}	}
	
	/**
	 * With no ints at all, it returns the starting pair {Integer.MAX_VALUE, Integer.MIN_VALUE}.
	 */
	public int[] minmax() {
		int max, min;
		max = Integer.MIN_VALUE; min = Integer.MAX_VALUE;
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					max = arr[a][b][c]>max?arr[a][b][c]:max;
					min = arr[a][b][c]<min?arr[a][b][c]:min;
		}	}	}
		return new int[] {min, max};
	}
	
	/**
	 * Clamps the upper bound first, so if minmax[0] exceeds minmax[1] every value ends up as
	 * minmax[0].
	 */
	public void constrain(int[] minmax) {
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					arr[a][b][c] = arr[a][b][c]>minmax[1]?minmax[1]:arr[a][b][c];
					arr[a][b][c] = arr[a][b][c]<minmax[0]?minmax[0]:arr[a][b][c];
	}	}	}	}
	
	/**
	 * Averages over ints rather than rows and skips null rows; with no ints it computes 0/0 and
	 * returns NaN.
	 */
	public double mean() {
		double total;
		long count = 0L;
		total = 0.d;
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					total+=(double)arr[a][b][c];
					count+=1L;
		}	}	}
		// Divides by the number of ints summed.
		return total/(double)count;
	}
	
	/**
	 * Two passes: the mean first, then the squared deviations from it; values 2 and 4 give mean 3,
	 * squared sum 2, divided by 1, so stdDev is sqrt(2).
	 */
	public double[] meanStdDev() {
		double total, mean, stdDev;
		long count = 0L;
		total = 0.d;
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					total+=(double)arr[a][b][c];
					count+=1L;
		}	}	}
		mean = total/(double)count;
		
		total = 0.d;
		for(int a=0; a<arr.length; a+=1) {
			for(int b=0; b<arr[a].length; b+=1) {
				if(arr[a][b]==null) {continue;}
				for(int c=0; c<arr[a][b].length; c+=1) {
					total+=Math.pow(arr[a][b][c]-mean, 2);
		}	}	}
		// Uses count-1 as the divisor (sample standard deviation); a single int divides by zero
		// and gives a non-finite result.
		stdDev = Math.sqrt(total/(double)(count-1L));
		return new double[] {mean, stdDev};
	}
}
