package xjava.utilities;

public class xBigArrLong extends xBigArrs {
public long[][] arr;

public xBigArrLong(final long length) {
	//sets internal array and length
	int r = (int) (length/maxSubArrSize);
	int rl = (int) (length%maxSubArrSize);
	 //check size of last index array
	if(rl==0){
		this.arr = new long[r][];
		for(int i=0;i<r;i++) this.arr[i] = new long[maxSubArrSize];
	}else{
		this.arr = new long[(r+1)][];
		for(int i=0;i<r;i++) this.arr[i] = new long[maxSubArrSize];
		this.arr[r] = new long[rl];//assign the rest;
	}
	this.length = length;// also set the temporary length to the length of the array
}

public xBigArrLong(long[] thearr){
	// Builds the row layout for the full length first, then copies the flat array into it.
	this(thearr.length);
	this.set(0, thearr, thearr.length);
}

public xBigArrLong(long[][] thearr){
	this.set(thearr);
}

public long[][] get(){
	return this.arr;
}

public long get(long index){
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	return this.arr[Aindex][Bindex];
}

public long[] get(long index, int howmany){
	long[] ret = new long[howmany];
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	/* 
	 * the first chunk ends at the end of the current row,
	 * or earlier if fewer elements are requested
	 */
	int lastsize = maxSubArrSize - Bindex < howmany ? maxSubArrSize - Bindex : howmany;
	
	// si is the first position in ret that the current row chunk fills, and lastsize is one past
	// its last position; with a row size of 8, index 6 and howmany 5, the first pass copies 2
	// values into ret[0..1] and leaves howmany at 3 for the tail loop.
	int si = 0;// set array index back to 0 for untouched receiving array
	/* loop row by row while a whole chunk is left
	 * */
	while(howmany >= lastsize-si){
		for(int li=si;li<lastsize;li++){
			ret[li] = this.arr[Aindex][Bindex++];// copy data, advance receive of data, advance input of data
		}
		// set next rows
		howmany -= lastsize-si;
		si = lastsize;
		lastsize += maxSubArrSize;
		Aindex++;
		Bindex = 0;
	}
	// copy the remaining elements
		for(int li=si;li<(si+howmany);li++) ret[li] = this.arr[Aindex][Bindex++];
	return ret;
}

public void set(final long index, final long val){
	// set single value to array
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	this.arr[Aindex][Bindex] = val;
}

public void set(final long index, final long[] vals, int howmany){
	/*	if u need to copy past the length of an array, splitting may be required;
		else that u fill already filled values	*/
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	/* 
	 * the first chunk ends at the end of the current row,
	 * or earlier if fewer elements are to be copied
	 */
	int lastsize = maxSubArrSize - Bindex < howmany ? maxSubArrSize - Bindex : howmany;
	
	// Same chunking as get(index, howmany), only the copy runs from vals into the rows.
	int si = 0;// set array index back to 0 for untouched receiving array
	/* loop row by row while a whole chunk is left
	 * */
	while(howmany >= lastsize-si){
		for(int li=si;li<lastsize;li++){
			this.arr[Aindex][Bindex++] = vals[li];// copy data, advance receive of data, advance input of data
		}
		// set next rows
		howmany -= lastsize-si;
		si = lastsize;
		lastsize += maxSubArrSize;
		Aindex++;
		Bindex = 0;
	}
	// copy the remaining elements
		for(int li=si;li<(si+howmany);li++) this.arr[Aindex][Bindex++] = vals[li];
}

/**
 * The source is read from its position 0 through get(long), so it may have a different row layout
 * than this array.
 */
public void set(long index, xBigArrLong vals, long howmany){// target index, source object, number of elements copied from the source start
	/*	if u need to copy past the length of an array, splitting may be required;
		else that u fill already filled values	*/
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	/* 
	 * the first chunk ends at the end of the current row,
	 * or earlier if fewer elements are to be copied
	 */
	long lastsize = maxSubArrSize - Bindex < howmany ? maxSubArrSize - Bindex : howmany;
	
	long si = 0;// set array index back to 0 for untouched receiving array
	/* loop row by row while a whole chunk is left
	 * */
	while(howmany >= lastsize-si){
		for(long li=si;li<lastsize;li++){
			this.arr[Aindex][Bindex++] = vals.get(li);// copy data, advance receive of data, advance input of data
		}
		// set next rows
		howmany -= lastsize-si;
		si = lastsize;
		lastsize += maxSubArrSize;
		Aindex++;
		Bindex = 0;
	}
	// copy the remaining elements
		for(long li=si;li<(si+howmany);li++) this.arr[Aindex][Bindex++] = vals.get(li);
}

/**
 * The incoming rows may have any sizes; they are joined in order into a new layout of full rows
 * plus a shorter last row.
 */
public void set(final long[][] arr){
	long newlength = 0;
	for(int i=0; i < arr.length; i++){
		newlength += arr[i].length;
	}
	// set internal array and length
	int r = (int) (newlength/maxSubArrSize);
	int rl = (int) (newlength%maxSubArrSize);
	 //check size of last index array
	if(rl==0){
		this.arr = new long[r][];
		for(int i=0;i<r;i++) this.arr[i] = new long[maxSubArrSize];
	}else{
		this.arr = new long[(r+1)][];
		for(int i=0;i<r;i++) this.arr[i] = new long[maxSubArrSize];
		this.arr[r] = new long[rl];//assign the rest;
	}
	this.length = newlength;// also set the temporary length to the length of the array
	
	// copy elements into the arr subarrays ( minding the limit of their positions and bounds in the subarr!!! )
	long nl = 0;
	for(int i=0; i < arr.length; i++){
		this.set(nl, arr[i], arr[i].length);
		nl += arr[i].length;
	}
}

/**
 * Increments in place with long overflow wrapping silently, as plain Java arithmetic does.
 */
public void plusplus(final long index){
	// increment single value in array
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	this.arr[Aindex][Bindex]++;
}

public void plusgleich(final long index, final long val){
	// add to single value in array
	int Aindex = (int) (index/((long) maxSubArrSize));
	int Bindex = (int) (index%((long) maxSubArrSize));
	this.arr[Aindex][Bindex] += val;
}

public void redim(long newlength){
	// A new length that gives the same row count and last-row size as the old one also returns
	// early below, without touching the data.
	if(newlength == this.length) return;// dont do nuffin if the same length;
	/* get old arr/length positions */
	int oldlRow = (int) (this.length/maxSubArrSize);
	int oldlRowsize = this.arr.length;
	int oldlColsize = (int) (this.length%maxSubArrSize);
	/* get new arr/length positions */
	int newlRow = (int) (newlength/maxSubArrSize);
	int newlRowsize = newlRow;// changed below in check-size;
	int newlColsize = (int) (newlength%maxSubArrSize);
	// is something to do ?
	if(newlColsize > 0) newlRowsize++;
	if(oldlRowsize == newlRowsize && oldlColsize == newlColsize) return;// dont do nuffin if the same arr length positions
	// else copy old stuffs to a new array:
	long[][] tmparr = new long[newlRowsize][];
	// determine for looping index the smallest count of full rows of both arrays
	int looplen = (newlRow < oldlRow) ? newlRow : oldlRow;
	// copy row per row for full rows:
	for(int cr=0; cr < looplen; cr++){ // full rows shared by both arrays are taken over by reference
		tmparr[cr] = this.arr[cr];
	}
	if(newlRowsize > oldlRowsize){/* if u gonna make the length bigger, u need to make new arrays for new rows */
		for(int cr=looplen; cr < newlRow; cr++){// new full rows from the end of the shared full rows
			tmparr[cr] = new long[maxSubArrSize];
		}
		if(newlColsize > 0) tmparr[newlRow] = new long[newlColsize];// set array for the rest of newcolsize
		// now copy the remaining rest of the old array:
		if(oldlColsize > 0){
			for(int cr=0; cr < oldlColsize; cr++){
				tmparr[oldlRowsize-1][cr] = this.arr[oldlRowsize-1][cr];
			}
		}
	}else if(newlRowsize == oldlRowsize){
		if(newlColsize > 0) tmparr[newlRowsize-1] = new long[newlColsize];
		else {
			//the new array is == the newlColsize expanded 
			tmparr[newlRowsize-1] = new long[maxSubArrSize];
			newlColsize = maxSubArrSize;//set then to the max possible and because thats what u expect as a new length
		}
		// now copy the remaining rest of the old array:
		if(oldlColsize == 0) oldlColsize = maxSubArrSize;// set exactly to the arraysize, when there is no rest and the array to copy is defined size only !!
		int copybounds = (newlColsize < oldlColsize) ? newlColsize : oldlColsize;
		for(int cr=0; cr < copybounds; cr++){
			tmparr[oldlRowsize-1][cr] = this.arr[oldlRowsize-1][cr];
		}
	}else if(newlColsize > 0){/* == the rest: if u gonna loose length: less rows: here u are short, decrease arr row size: no */
		tmparr[newlRow] = new long[newlColsize];
		for(int cr=0; cr < newlColsize; cr++){
			tmparr[newlRow][cr] = this.arr[newlRow][cr];
		}
	}
	this.length = newlength;
	this.arr = tmparr;// set the new arr with new or removed data
}

/**
 * Builds a fresh layout and copies element by element, so no row is shared with the old array; new
 * positions start at 0.
 */
public void redim0(long newlength){
	if(newlength == this.length) return;// dont do nuffin if the same length;
	/* get new arr/length positions */
	int newlRow = (int) (newlength/maxSubArrSize);
	int newlColsize = (int) (newlength%maxSubArrSize);
	
	// init new array, check size of last index array
	long[][] tmparr;
	if(newlColsize == 0){
		tmparr = new long[newlRow][];
		for(int cr=0; cr < newlRow; cr++) tmparr[cr] = new long[maxSubArrSize];
	}else{
		tmparr = new long[newlRow+1][];
		for(int cr=0; cr < newlRow; cr++) tmparr[cr] = new long[maxSubArrSize];
		tmparr[newlRow] = new long[newlColsize];
	}
	
	// then copy elements into the clean new array
	if(newlength > this.length){
		for(int cr=0; cr < this.arr.length; cr++){
			for(int cc=0; cc < this.arr[cr].length; cc++){
				tmparr[cr][cc] = this.arr[cr][cc];
			}
		}
	}else if(newlength < this.length){
		for(int cr=0; cr < tmparr.length; cr++){
			for(int cc=0; cc < tmparr[cr].length; cc++){
				tmparr[cr][cc] = this.arr[cr][cc];
			}
		}
	}
	
	this.length = newlength;
	this.arr = tmparr;
}

public boolean isequal(xBigArrLong arr2){
	if(!(this.length == arr2.length && this.maxSubArrSize == this.maxSubArrSize && this.arr.length == arr2.arr.length))
		return false;
	else
		for(int cr=0; cr < this.arr.length; cr++){
			for(int cc=0; cc < this.arr[cr].length; cc++){
				if(this.arr[cr][cc] != arr2.arr[cr][cc])
					return false;
			}
		}
	return true;
}

public Object clone(){
	// The copy gets its own rows, so writes to it never show up in this array.
	xBigArrLong tmp = new xBigArrLong(this.length);
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			tmp.arr[cr][cc] = this.arr[cr][cc];
		}
	}
	return tmp;
}

public void fill(final long val){
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			this.arr[cr][cc] = val;
		}
	}
}

public long[] minmax(){
	long min = Long.MAX_VALUE;
	long max = -Long.MAX_VALUE;
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			max = this.arr[cr][cc] > max ? this.arr[cr][cc] : max;
			min = this.arr[cr][cc] < min ? this.arr[cr][cc] : min;
		}
	}
	long[] ret = {min, max};
	return ret;
}

/**
 * minmax[0] is the lower bound and minmax[1] the upper; the upper bound is applied first, so if
 * the lower one is larger, every value ends up at the lower bound.
 */
public void constrain(long[] minmax){
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			this.arr[cr][cc] = this.arr[cr][cc] > minmax[1] ? minmax[1] : this.arr[cr][cc];
			this.arr[cr][cc] = this.arr[cr][cc] < minmax[0] ? minmax[0] : this.arr[cr][cc];
		}
	}
}

/**
 * The sum is kept as a double, so very large totals lose precision rather than wrapping; an empty
 * array gives 0 divided by 0.
 */
public double mean(){
	double mean = 0;// sum of all elements
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			mean += (double) this.arr[cr][cc];
		}
	}
    return mean / this.length;
}

public double[] meanStdDev(){
	double mean = 0;// sum of all elements
	for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			mean += (double) this.arr[cr][cc];
		}
	}
	mean = mean / (double) this.length;
    double y = 0;
    for(int cr=0; cr < this.arr.length; cr++){
		for(int cc=0; cc < this.arr[cr].length; cc++){
			y += Math.pow((this.arr[cr][cc] - mean), 2);
		}
	}
    // Divides by length - 1, giving the sample standard deviation; a single element gives 0
    // divided by 0.
    double stdev = Math.sqrt(y / (this.length - 1));
    double[] ret = {mean, stdev};
    return ret;
}

/* sort this array for min to max values */
public static xBigArrLong sort(xBigArrLong xbal){
	xBigArrLong retArr = (xBigArrLong) xbal.clone();
	// The clone is sorted, so the array passed in keeps its order.
	retArr.arr = retArr.quicksort(retArr.arr, 0, xbal.length-1);
	return retArr;
}

public void sort(){
	this.arr = this.quicksort(this.arr, 0, this.length-1);
}

private long[][] quicksort(long[][] arr, final long lo, final long hi){
	// Ranges of zero or one element are already sorted; this also covers an empty array, where hi
	// is -1.
	if(hi > lo){
		// Picks a random pivot position in [lo, hi), so hi itself is never chosen before the swap
		// in partition.
		final long index = (long)(Math.random()*(hi-lo)+lo);
		long si = partition(arr, lo, hi, index);
		arr = this.quicksort(arr, lo, si-1);//werte bis zum split punct sortieren
		arr = this.quicksort(arr, si+1, hi);
	}
	return arr;
}

/**
 * Positions are split into row and column using the width of the first row, so this relies on
 * every row but the last being the same full width; with a width of 8, position 19 is row 2,
 * column 3.
 */
private long partition(long[][] arr, long low, long high, long splitidx){
	/*
	 * dec to array cell
	 * C = A % L
	 *	B = A / L
	 */
	long aL = arr[0].length;
	int aClow = (int) (low % aL);
	int aBlow = (int) (low / aL);
	
	int aChigh = (int) (high % aL);
	int aBhigh = (int) (high / aL);
	
	int aCindex = (int) (splitidx % aL);
	int aBindex = (int) (splitidx / aL);
	
	final long value = arr[aBindex][aCindex];
	// The pivot is parked at the high end so the scan below can run from low to high-1 without
	// moving it, and it is swapped back into the split position at the end.
	swap(arr,aCindex,aBindex,aChigh,aBhigh);//splitpunct an das ende der liste
	int bSi = aClow;
	int bBi = aBlow;
	
	int aSi = aClow;
	int aBi = aBlow;
	
	// bBi/bSi is the scan cursor and aBi/aSi is the next slot for a smaller value, or for every
	// second value equal to the pivot; both wrap to column 0 of the next row when they pass the
	// row width.
	boolean eqLeft = false;
	for(long i=low; i < high; i++){// bis < top da der splitpunct ans ende geschoben wurde!
		if(arr[bBi][bSi] < value || (arr[bBi][bSi] == value && (eqLeft = !eqLeft))){// wenn der wert kleiner ist, gleiche werte abwechselnd
			swap(arr, bSi, bBi, aSi, aBi);
			if(aSi < aL-1) aSi++;// advance next idx pointer from the last arr size
			else{// spring to next arr and set pos to 0
				aSi = 0;
				aBi++;
			}
		}
		bSi++;
		if(bSi == aL){// spring to next arr and set pos to 0
			bSi = 0;
			bBi++;
		}
	}
	swap(arr, aChigh, aBhigh, aSi, aBi);// tausche mit dem pivot element an der splitposition
	// Converts the row and column of the split slot back to a flat position, so the recursive
	// calls can work on flat ranges.
	return (long) (aSi+(aBi*aL));
}

private void swap(long[][] ol, int aC1, int aB1, int aC2, int aB2){
	long tmp = ol[aB1][aC1];
	ol[aB1][aC1] = ol[aB2][aC2];
	ol[aB2][aC2] = tmp;
}

/**
 * Fills arrays of length 0 to 59 with descending values, resizes each by -22 to 21 with both redim
 * and redim0, and prints whether the two results match.
 */
public static void main(String[] args){
	int[] siz = {-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15};
	for(long n=0; n < 60; n++){
		for(int si=-22; si < 22; si++){
			int addlength = si;
			if(n+addlength < 0) {
				continue;
			}
			
			xBigArrLong xbal = new xBigArrLong(n);
			for(long pos = 0; pos < xbal.length; pos++){
				xbal.set(n-1-pos, pos+1);
			}
			
			xBigArrLong xbal2 = (xBigArrLong) xbal.clone();
			xbal.redim(n+addlength);
			xbal2.redim0(n+addlength);
			
			if(xbal.isequal(xbal2)) System.out.println("same array content");
			else System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
			xbal.sort();
		}
	}
}

}
