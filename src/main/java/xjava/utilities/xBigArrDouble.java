package xjava.utilities;

public class xBigArrDouble extends xBigArrs
{
   public double[][] arr; // data -- data[i] const. large enough (2^29 -1 * 8 bytes ~ 4 GB)

   public xBigArrDouble(long len) // length argument >= 0; !!! length of empty xBigArr is 0 !!!
   {
  	// For example, len = 2M + 3 gives l = 2 full rows and r = 3, so three rows are allocated.
  	int l = (int) (len / M); // number of rows in data (arr)
  	int r = (int) (len % M); // elements of last row in data (arr)

  	// Without a partial row no extra row is added, so len = 0 gives an empty outer array.
  	if (r == 0) // empty row
      {
	 arr = new double[l][];   // define rows
	 for (int i = 0; i < l; i++) arr[i] =  new double[M];
      }
  	else      // non-empty row
      {
	 arr = new double[l + 1][];  // define rows
	 for (int i = 0; i < l; i++) arr[i] =  new double[M];
	 arr[l] = new double[r];     // define elements of last non-empty row
      }

  	length = len;
   }

   /**
    * Allocates the whole length first, then copies a from position 0; float values are widened to
    * double.
    */
   public xBigArrDouble(float[]  a) { this(a.length); set(0, a, a.length); }
   public xBigArrDouble(double[] a) { this(a.length); set(0, a, a.length); }

   public xBigArrDouble(float[][] a) { set(a); }
   public xBigArrDouble(double[][] a) { set(a); }

	public double[][] get()              { return arr; }
   public double   get(long pos) { return arr[(int) (pos / M)][(int) (pos % M)]; }

   public double[] get(long pos, int len)
   {
  	int i, m, k, l, h;

  	double[] buffer = new double[len];

  	// m and k are the row and column of pos; h is the end of the first chunk, bounded by the rest
  	// of row m or by len.
  	m = (int) (pos / M); k = (int) (pos % M); l = 0; h = (M - k < len ? M - k : len);

  	// Each pass copies one chunk that ends a row, and h moves on by M; the loop ends when less
  	// than a full chunk is left.
  	while (len >= h - l) {
	   for (i = l; i < h; i++) buffer[i] = arr[m][k++];
	   len -= (h - l); l = h; h += M; m++; k = 0;
	}

  	// Copies the tail that does not reach the end of a row.
  	for (i = l; i < l + len; i++) buffer[i] = arr[m][k++];

  	return buffer;
   }

   public void set(long pos, double el) { arr[(int) (pos / M)][(int) (pos % M)] = el; }

   public void set(long pos, float[] va, int count)
   {
  	int i, m, k, l, h;

  	// Same chunked copy as get(long, int), but writing va into the rows starting at pos.
  	m = (int) (pos / M); k = (int) (pos % M); l = 0; h = (M - k < count ? M - k : count);

  	while (count >= h - l) {
	   for (i = l; i < h; i++) arr[m][k++] = va[i];
	   count -= (h - l); l = h; h += M; m++; k = 0;
	}

  	for (i = l; i < l + count; i++) arr[m][k++] = va[i];
   }

   public void set(long pos, double[] va, int count)
   {
  	int i, m, k, l, h;

  	m = (int) (pos / M); k = (int) (pos % M); l = 0; h = (M - k < count? M - k : count);

  	while (count >= h - l) {
	   for (i = l; i < h; i++) arr[m][k++] = va[i];
	   count -= (h - l); l = h; h += M; m++; k = 0;
	}

  	for (i = l; i < l + count; i++) arr[m][k++] = va[i];
   }

   public void set(long pos, xBigArrDouble a, long count)
   {
  	long i;

  	int m, k;

  	long l, h;

  	// The source is read from index 0 through a.get(i), while the target starts at pos.
  	m = (int) (pos / M); k = (int) (pos % M); l = 0; h = (M - k < count ? M - k : count);

  	while (count >= h - l) {
	   for (i = l; i < h; i++) arr[m][k++] = a.get(i);
	   count -= (h - l); l = h; h += M; m++; k = 0;
	}

  	for (i = l; i < l + count; i++) arr[m][k++] = a.get(i);
   }

   public void set(float[][] a)
   {
  	long len = 0;

  	// Adds up the lengths as long so that the total can exceed the int range.
  	for (int ii = 0; ii < a.length; ii++) len += (long) a[ii].length;

  	int l = (int) (len / M); // number of full rows in data

  	int r = (int) (len % M); // elements of last row in data (arr)

  	if (r == 0) // no empty rows
	{
	   arr = new double[l][];  // define rows
	   for (int i = 0; i < l; i++) arr[i] =  new double[M];
	}
  	else      // last row not empty
	{
	   arr = new double[l + 1][];  // define rows
	   for (int i = 0; i < l; i++) arr[i] =  new double[M];
	   arr[l] = new double[r];     // define elements of last non-empty row
	}

  	length = len;

  	long pos = 0;

  	// Appends each sub-array straight after the one before it, so the result is a in row order.
  	for (int i = 0; i < a.length; i++) { set(pos, a[i], a[i].length); pos += (long) a[i].length; }
   }

   public void set(double[][] a)
   {
  	long len = 0;

  	for (int ii = 0; ii < a.length; ii++) len += (long) a[ii].length;

  	int l = (int) (len / M); // number of full rows in data
  	int r = (int) (len % M); // elements of last row in data (arr)

  	if (r == 0) // no empty rows
	{
	   arr = new double[l][];  // define rows
	   for (int i = 0; i < l; i++) arr[i] =  new double[M];
	}
  	else      // last row not empty
	{
	   arr = new double[l + 1][];  // define rows
	   for (int i = 0; i < l; i++) arr[i] =  new double[M];
	   arr[l] = new double[r];     // define elements of last non-empty row
	}

  	length = len;

  	long pos = 0;

  	for (int i = 0; i < a.length; i++) { set(pos, a[i], a[i].length); pos += (long) a[i].length; }
   }

   public void plusplus(long pos) { arr[(int) (pos / M)][(int) (pos % M)] += 1; }

   public void plusgleich(long pos, double el) { arr[(int) (pos / M)][(int) (pos % M)] += el; }

   public void malgleich(long pos, double el) { arr[(int) (pos / M)][(int) (pos % M)] *= el; }

   public void redim(long len)
   {
  	// no action, if length does not change

  	if (len != length) {

	   // old array's memory layout

	   int lo = (int) (length / M); // full rows in old arr
	   int ao = arr.length; // actual size of old arr
	   int ro = (int) (length % M); // elements of last not empty row in old arr

	   int  l = (int)  (len / M); // full rows in actual arr
	   int  r = (int)  (len % M); // elements of last not empty row in actual arr

	   int    a = (r > 0 ? l + 1 : l); // (max.) size of new array

	   // The same row count and the same last-row fill mean the storage shape is already right, so
	   // the old rows are kept as they are.
	   if (ao == a && ro == r) return; // same memory layout

	   double[][] na = new double[a][];

	   // new array's data

	   int i;
	   // Leading full rows are shared by reference with the old array, not copied.
	   int k = (l < lo ? l : lo); // (min.) full rows to copy

	   for (i = 0; i < k; i++) na[i] = arr[i]; // store full rows

	   if (a > ao) // expand length of array; non-empty extra row in na
		{
		   for (i = k; i < l; i++) na[i] = new double[M]; // new empty rows

		   if (r > 0) na[l] = new double[r]; // new last non-empty row

		   // Refills the old partial row, which sits at index ao - 1 of the new array, from the
		   // old data.
		   if (ro > 0) // copy elements from last non-empty row
			for (i = 0; i < ro; i++) na[ao - 1][i] = arr[ao - 1][i];
		}
	   else if (a == ao)
		{
		   // When len is an exact multiple of M, the last row of the new array becomes a full row
		   // of M elements.
		   if (r > 0) na[l] = new double[r]; // non-empty extra row in new array
		   else {na[a - 1] = new double[M]; r = M;}

		   // An old length that is a multiple of M means its last row was full, so ro counts as M.
		   if (ro == 0) ro = M; // non-empty row in old array

		   // Copies only the overlap of the old and new last rows; the rest of a longer row stays
		   // zero.
		   k = (r < ro ? r : ro); // elements to copy

		   for (i = 0; i < k; i++) na[ao - 1][i] = arr[ao - 1][i]; // last non-empty row
		}
	   else
		{
		   if (r > 0)
			{
			   na[l] = new double[r]; // non-empty extra row in new array
			   // When shrinking, the new partial last row takes its values from the old row at the
			   // same index l.
			   for (i = 0; i < r; i++) na[l][i] = arr[l][i]; // copy reduced last non-empty row
			}
		}

	   length = len; arr = na; // redefine length and data of array
	}
   }

   public void redim0(long len)
   {
  	// no action, if length does not change

  	if (len != length) {
	   int l = (int)  (len / M); // full rows in actual arr
	   int r = (int)  (len % M); // elements of last not empty row in actual arr

	   double[][] na;  // new array

	   if (r == 0) {
		   na = new double[l][];
	       for (int i = 0; i < l; i++) na[i] = new double[M];
	   } else {
		      na = new double[l + 1][];
		      for (int i = 0; i < l; i++) na[i] =  new double[M];

		      na[l] = new double[r];   // non-empty extra row in new array
	   }

	   // Copies every old element into the larger layout; new positions stay 0.0.
	   if (len > length) { // expand length of array

		   for (int i = 0; i < arr.length; i++)
		   		for (int j = 0; j < arr[i].length; j++) na[i][j] = arr[i][j];

	   } else if (len < length) {// cut length of array

			// Copies only as many elements as the smaller new layout holds.
			for (int i = 0; i < na.length; i++)
		   		for (int j = 0; j < na[i].length; j++) na[i][j] = arr[i][j];
	   }

	   length = len; arr = na; // redefine length and data of array
	}
   }

   public boolean isequal(xBigArrDouble a)
   {
      // Compares the row count and then every element; rows of unequal lengths at the same index
      // are not compared beyond this row's length.
      if (length != a.length || M != M || arr.length != a.arr.length) return false;

	  for (int i = 0; i < arr.length; i++)
	     for (int j = 0; j < arr[i].length; j++)
		    if (arr[i][j] != a.arr[i][j]) return false;

      return true;
   }

   @Override
   public Object clone()
   {
      xBigArrDouble a = new xBigArrDouble(length);

      for (int i = 0; i < arr.length; i++)
 	     for (int j = 0; j < arr[i].length; j++) a.arr[i][j] = arr[i][j];

      return a;
   }

   public void fill(double x) { for (int i = 0; i < arr.length; i++) for (int j = 0; j < arr[i].length; j++) arr[i][j] = x; }

   public double[] minmax()
   {
      // Starts from the widest bounds, so an empty array returns {MAX_VALUE, -MAX_VALUE}; NaN
      // elements never replace either bound.
      double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;

      for (int i = 0; i < arr.length; i++)
		for (int j = 0; j < arr[i].length; j++) {
		   max = (arr[i][j] > max ? arr[i][j] : max);
		   min = (arr[i][j] < min ? arr[i][j] : min);
		}

      return new double[] { min, max };
   }

   public void constrain(double[] mm)
   {
      // A NaN bound means no bound on that side.
      if (!new Double(mm[0]).isNaN()) { // minimal data boundary given
		 if (!new Double(mm[1]).isNaN()) { // maximal data boundary given

		    for (int i = 0; i < arr.length; i++)
 		   	   for (int j = 0; j < arr[i].length; j++) {
			  	  // Applies the upper clamp before the lower one, so when mm[0] > mm[1] every
			  	  // element ends up equal to mm[0].
			  	  arr[i][j] = (arr[i][j] > mm[1] ? mm[1] : arr[i][j]);
			  	  arr[i][j] = (arr[i][j] < mm[0] ? mm[0] : arr[i][j]);
			   }

		 } else { // no maximal data boundary

	        for (int i = 0; i < arr.length; i++)
 			   for (int j = 0; j < arr[i].length; j++)
			  	  arr[i][j] = (arr[i][j] < mm[0] ? mm[0] : arr[i][j]);
		 }

      } else { // no minimal data boundary
		 if (!new Double(mm[1]).isNaN()) { // maximal data boundary given

	        for (int i = 0; i < arr.length; i++)
 			   for (int j = 0; j < arr[i].length; j++)
			  	  arr[i][j] = (arr[i][j] > mm[1] ? mm[1] : arr[i][j]);
		  }
        }
   }

   public double mean() // mean value of array
   {
      double s = 0; // sum

      for (int i = 0; i < arr.length; i++)
		 for (int j = 0; j < arr[i].length; j++) s += arr[i][j]; // sum

      // An empty array gives 0.0 / 0, which is NaN.
      return s / length;
   }

   public double[] meanStdDev() // mean value and standard deviation of array
   {
      double s = 0, m;

      for (int i = 0; i < arr.length; i++)
		 for (int j = 0; j < arr[i].length; j++) s += arr[i][j]; // sum

      m = s / length; s = 0;

      for (int i = 0; i < arr.length; i++)
		 for (int j = 0; j < arr[i].length; j++) s += Math.pow(arr[i][j] - m, 2); // variance

      // Divides by length - 1, giving the sample standard deviation; with one element this is 0/0,
      // which is NaN.
      return new double[] { m, Math.sqrt(s / (length - 1)) }; // mean and standard deviation
   }

   public static xBigArrDouble sort(xBigArrDouble a) // sorting of data
   {
      // Sorts a copy, so the argument keeps its order.
      xBigArrDouble b = (xBigArrDouble) a.clone();

      b.arr = b.quicksort(b.arr, 0, a.length - 1);

      return b;
   }

   public void sort() { arr = quicksort(arr, 0, length - 1); }

   private double[][] quicksort(double[][] a, long pivot_index, long ub)
   {
      long pivot;

      if (ub > pivot_index) // non-empty partition to sort
	  {
		 // select pivot by a randomized algorithm
		 pivot = (long) (Math.random() * (ub - pivot_index) + pivot_index);

		 // partition the array about pivot_value
		 pivot = partition(a, pivot_index, ub, pivot);

		 // sort the upper and lower subarrays
		 a = quicksort(a, pivot_index, pivot - 1);
		 a = quicksort(a, pivot + 1, ub);
      }

      return a;
   }

   private long partition(double[][] a, long lb, long ub, long pivot)
   {
      double pivot_value;

      int col1, row1, col2, row2, pcol, prow;

      // Treats every row as length a[0].length, so row/column indices are only correct when
      // a[0].length equals M, i.e. when the array holds at least one full row.
      long n = a[0].length;

      // pivot - index
      pcol = (int) (pivot % n); prow = (int) (pivot / n);

      // pivot - value
      pivot_value = a[prow][pcol];

      // move pivot element to the end of the array
      swap(a, pcol, prow, (int) (ub % n), (int) (ub / n));

      col1 = (int) (lb % n); row1 = (int) (lb / n);
      // The read cursor (col1, row1) and the write boundary (col2, row2) both start at lb.
      col2 = col1;           row2 = row1;

      // partition array elements from lower- to upper-bound
      for (long i = lb; i < ub; i++)
	  {
		 // if current array element < pivot_value, or == pivot_value at every other index, then
		 // swap it to the front part of the array
		 if (a[row1][col1] < pivot_value || (a[row1][col1] == pivot_value && (i & 1) == 0)) {
		    swap(a, col1, row1, col2, row2);
		    // Moves the boundary of the "not above pivot" region one element on, crossing into the
		    // next row after the last column.
		    if (col2 < (n - 1)) col2++; else {col2 = 0; row2++;}
		 }

		 if (col1 < (n - 1)) col1++; else {col1 = 0; row1++;}
      }

      // move pivot to its final position from the end of the array
      swap(a, (int) (ub % n), (int) (ub / n), col2, row2);

      // Converts the boundary back to a flat index; with 3 full rows of M = 4, col2 = 1 and row2 =
      // 2 give 9.
      return col2 + row2 * n;
   }

   private void swap(double[][] a, int col1, int row1, int col2, int row2)
   {
      double temp = a[row1][col1]; a[row1][col1] = a[row2][col2]; a[row2][col2] = temp;
   }

   public static void main(String[] args)
   {
      int l; // length offset
      long r; // new length

      long len = 60; // number of tested lengths

      int[] redimlen = { -15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8, 13, 14, 15 };

  	  for (long l1 = 0; l1 < len; l1++)
	   	 for (int l2 = -22; l2 < 22; l2++) { l = l2; if (l1 + l < 0) continue;

	      	    // xBigArr xba of length l1; xba = {l1, l1 - 1, ..., 1}

	      	    xBigArrDouble xba = new xBigArrDouble(l1);

	      	    // Fills the array in descending order: with l1 = 3 this gives {3, 2, 1}.
	      	    for (long i = 0; i < xba.length; i++) xba.set(l1 - 1 - i, i + 1);

	      	    // clone xba

	      	    xBigArrDouble xba1 = (xBigArrDouble) xba.clone();

	      	    r = l1 + l;

	      	    // Resizes the array and its clone with the two methods so that their results can
	      	    // be compared.
	      	    xba.redim(r);
	      	    xba1.redim0(r);

	      	    // xba == xba1 ?

	      	    if (xba.isequal(xba1)) System.out.println("same array content");
	      	    else                   System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");

		        // Sorting the descending data exercises the partition across row boundaries.
		        xba.sort();
	     	 }
   }
}
