package xjava.utilities;

/**
Big arrays of double's with dimension 3.  The 
double's along the third dimension of the arrays will 
be fixed across.
**/
public class xBigArrDouble2 extends xBigArrs {
    
	public double[][][] arr;

	public static void main( String[] args ) {
		long l = 50L;

		xBigArrDouble2 t1 = new  xBigArrDouble2( l );
		
		for( long t=0; t < t1.length;  t++ )
		t1.set( l - 1L - t, new double[] { t + 1.0 } );
		
		t1.redim( l + 5L );
	
		xBigArrDouble2 t2 = (xBigArrDouble2)t1.clone();

		for( long t=0; t < t2.length;  t++ )
		if( t2.get( t ) != null )
			System.out.println( t + ", " + t2.get(t)[0] );
		else 
			System.out.println( t + ", " + t2.get(t) );
	}

/**
Creates a three dimensional array of double's with
length rows, each row left null.  Rows are stored in 
blocks of 0x1FFFFFFF; if length is not divisible by 
0x1FFFFFFF, a last block holds the remaining 
length % 0x1FFFFFFF rows.
**/
	public xBigArrDouble2( long length ) {
		
		// Example: length = 0x1FFFFFFF * 2 + 5 gives 2 full blocks and a last block of 5 rows.
		int l = (int) (length / class_Size_long);
		int l2 = (int) (length % class_Size_long);
		
        if( l2 == 0 ) {
			arr = new double[l][][];
            for( int t=0; t<l; t++ )
                arr[t] = new double[M][];
        }
		else {
			arr = new double[l + 1][][];
            for( int t=0; t<l; t++ )
                arr[t] = new double[M][];
            arr[ l ] = new double[ l2 ][];
		}
		
		this.length = length;
	}

    /**
    Creates a three dimensional array of double's with
    length rows, each row a double[n].  Rows are stored in 
    blocks of 0x1FFFFFFF; if length is not divisible by 
    0x1FFFFFFF, a last block holds the remaining 
    length % 0x1FFFFFFF rows.
    **/
	public xBigArrDouble2( long length, int n ) {
		
		int l = (int) (length / class_Size_long);
		int l2 = (int) (length % class_Size_long);
		
        if( l2 == 0 ) {
			arr = new double[l][][];
            for( int t=0; t<l; t++ )
                arr[t] = new double[M][n];
        }
		else {
			arr = new double[l + 1][][];
            for( int t=0; t<l; t++ )
                arr[t] = new double[M][n];
            arr[ l ] = new double[ l2 ][n];
		}
		
		this.length = length;
	}
    
/**
Array holding the rows of arr; the rows are shared, not copied, and 
need not have the same length.
**/    
    public xBigArrDouble2( double[][] arr ) {

        this( arr.length );

        set( 0, arr, arr.length );
    }

/**
Array holding the rows of all blocks of arr one after another; 
the rows are shared, not copied.
**/
    public xBigArrDouble2( double[][][] arr ) {

        set( arr );
    }

    public double[][][] get() {
        return arr;
    }

	public double get( long index, int k ) {

		// The long index is split into a block (index / 0x1FFFFFFF) and a row within that block
		// (index % 0x1FFFFFFF).
		return arr[ (int) (index / class_Size_long) ][ (int)(index % class_Size_long) ][ k ];
	}

/**
Returns the double's along the third dimension
of the array element specified by index.
**/
	public double[] get( long index ) {

		return arr[ (int) (index / class_Size_long) ][ (int)(index % class_Size_long) ];
	}

/**
Returns l consecutive rows starting at index.
**/
    public double[][] getArr( long index, int l ) {
        
        double[][] d = new double[l][];

        int index1 = (int) (index / class_Size_long);
        int index2 = (int) (index % class_Size_long);

        int lower = 0;
        int upper = M - index2 < l ? M - index2 : l;

        // Rows are copied block by block: each pass fills the rest of the current block, then
        // moves to the start of the next one. Example: with index2 = 0x1FFFFFFE and l = 3, the
        // first pass copies 1 row, the second copies the remaining 2.
        while( l >= (upper - lower) ) {
            for( int t=lower; t<upper; t++ )
                d[t] = arr[index1][index2++];

            l -= upper - lower;
            lower = upper;
            upper += M;
            index1++;
            index2 = 0;
        }

        for( int t=lower; t<l+lower; t++ )
            d[t] = arr[index1][index2++];
        
        return d;
    }

/**
Sets the double at position k along the third dimension
of the array element specified by index to v.  
**/
    public void set( long index, int k, double v ) {

		arr[(int)(index / class_Size_long)][(int)(index % class_Size_long)][ k ] = v;
    }

	public void set( long index, double[] d ) {

		arr[(int)(index / M)][(int)(index % M)] = d;
	}

    /**
    Sets the n rows starting at index to 
    the first n rows of d.  
    **/
    public void set( long index, double[][] d, int n ) {
        
        int index1 = (int) (index / class_Size_long);
        int index2 = (int) (index % class_Size_long);

        int lower = 0;
        int upper = M - index2 < n ? M - index2 : n;

        // Rows are written block by block: the first pass fills from index2 to the end of its
        // block, and each later pass covers up to 0x1FFFFFFF rows of the next block. Whatever is
        // left after the loop goes into the final, partial stretch.
        while( n >= (upper - lower) ) {
            for( int t=lower; t<upper; t++ )
                arr[index1][index2++] = d[t];

            n -= upper - lower;
            lower = upper;
            upper += M;
            index1++;
            index2 = 0;
        }

        for( int t=lower; t<n+lower; t++ )
            arr[index1][index2++] = d[t];
    }

/**
Sets the length rows starting at index to the first 
length rows of xbad.
**/
    public void set( long index, xBigArrDouble2 xbad, long length ) {
        
        int index1 = (int) (index / class_Size_long);
        int index2 = (int) (index % class_Size_long);

        long lower = 0L;
        long upper = M - index2 < length ? M - index2 : length;

        // The copy is block by block, as in set(long, double[][], int). Source rows are read from
        // xbad starting at 0 whatever index is, so only the target position moves.
        while( length >= (upper - lower) ) {
            for( long t=lower; t<upper; t++ )
                arr[index1][index2++] = xbad.get(t);

            length -= upper - lower;
            lower = upper;
            upper += M;
            index1++;
            index2 = 0;
        }

        for( long t=lower; t<length+lower; t++ )
            arr[index1][index2++] = xbad.get(t);
    }

    /**
    Sets the values of the double array to the values of the argument.
    double[][][] d does not necessarily have to be the same length 
    along the third dimensions.
    **/
    public void set( double[][][] d ) {
        
        // The total row count across all blocks of d sets the new length. Blocks of d may be of
        // any size, so the rows get re-packed into blocks of 0x1FFFFFFF.
        long n = 0L;
        
        for( int k=0; k < d.length; k++ )
        n += d[k].length;
        
        int p = (int)(n / class_Size_long);
        int p2 = (int)(n % class_Size_long);
        
        if( p2 == 0 )
        {
            arr = new double[p][][];
            for( int t=0; t < p; t++ )
            arr[t] = new double[ M ][];
        }
        else
        {
            arr = new double[p+1][][];
            for( int t=0; t < p; t++ )
            arr[t] = new double[ M ][];
        
            arr[p] = new double[p2][];
        }
        
        length = n;
        n = 0L;
        
        // Each block of d is appended right after the previous one, so rows keep their order. Rows
        // are shared with d, not copied.
        for( int c=0; c < d.length; c++ )
        {
            set( n, d[c], d[c].length );
            n += d[c].length;
        }
    }

/**
Changes the number of rows to l, keeping the existing 
rows up to the new length.
**/
    public void redim( long l ) {
        
        if( l == length ) return;

        // olda counts the full old blocks and oldaa the rows in a partial last old block, while
        // olda2 counts every old block, including a partial one.
        int olda = (int)(length / class_Size_long);
        int olda2 = arr.length;
        int oldaa = (int)(length % class_Size_long);
        
        // paa2 is the new block count: pa full blocks plus one more when paa rows are left over.
        // Example: l = 0x1FFFFFFF + 3 gives pa = 1, paa = 3, paa2 = 2.
        int pa = (int)(l / class_Size_long);
        int paa2 = pa;
        int paa = (int)(l % class_Size_long);
        if( paa > 0 ) paa2++;
        
        // When the block count and the partial-block size both match, the layout is unchanged, so
        // arr is kept as it is.
        if( olda2 == paa2 && oldaa == paa ) return;
  
        double[][][] c = new double[paa2][][];

        // reuse the full blocks present in both sizes
        int loop = pa < olda ? pa : olda;
        // Full blocks that exist in both layouts are moved over by reference, without copying
        // their rows.
        for( int t=0; t < loop; t++ ) c[t] = arr[t];

        // if array length larger
        if( paa2 > olda2 ) 
        {
          for( int t=loop; t < pa; t++ ) c[t] = new double[ M ][];

          // add a partial last block
          if( paa > 0 ) c[pa] = new double[paa][];
          
          // add old rows to last old array
          if( oldaa > 0 ) 
          for( int t=0; t < oldaa; t++ )
          c[olda2-1][t] = arr[olda2-1][t];
        }
   
        // if lengths are the same
        else if( paa2 == olda2 )
        {
          // expand rows
          if( paa > 0 ) c[pa] = new double[paa][];
          
          // new last block is a full one
          else
          {
            c[paa2-1] = new double[ M ][];

            // paa is set as well because it is reused
            // as the row count of the last block
            paa = M;
          } 
          
          // if old rows > new rows, iterate over new 
          if( oldaa == 0 ) oldaa = M;         
          loop = paa < oldaa ? paa : oldaa;

          for( int t=0; t < loop; t++ )
          c[olda2-1][t] = arr[olda2-1][t];         
        }
      
        // if array length smaller
        else if( paa > 0 )
        {
          c[pa] = new double[paa][];
          for( int t=0; t < paa; t++ )
          c[pa][t] = arr[pa][t];
        }
        
        length = l;
        arr = c;
	}

/**
Changes the number of rows to l by allocating new blocks 
and copying the existing rows up to the new length.
**/
    public void redim0( long l ) {

        // redim0 copies every row into freshly allocated blocks, while redim reuses whole blocks
        // by reference.
        if( l == length ) return;

        int p = (int)(l / class_Size_long);
        int p2 = (int)(l % class_Size_long);

        double[][][] c;

        if( p2 == 0 )
        {
            c = new double[p][][];
            for( int t=0; t < p; t++ )
            c[t] = new double[ M ][];
        }
        else
        {
            c = new double[p+1][][];
            for( int t=0; t < p; t++ )
            c[t] = new double[ M ][];

            c[p] = new double[p2][];
        }

        // The loop bound comes from the smaller of the two layouts, so every index it touches
        // exists in both c and arr.
        if( l > length )
        {
            for( int s=0; s < arr.length; s++ )
            for( int t=0; t < arr[s].length; t++ )
            c[s][t] = arr[s][t];
        }
        else if( l < length )
        {
            for( int s=0; s < c.length; s++ )
            for( int t=0; t < c[s].length; t++ )
            c[s][t] = arr[s][t];
        }

        length = l;
        arr = c;
    }

    /**
     * isequalA compares rows by reference; isequal compares every stored double.
     */
    public boolean isequalA( xBigArrDouble2 xbad ) {

        if( this.length != xbad.length ) return false;
        else if( M != M ) return false;
        else if( this.arr.length != xbad.arr.length ) return false;
    
        for( int p=0; p<this.arr.length; p++ )
        for( int q=0; q<this.arr[p].length; q++ )
        if( this.arr[p][q] != xbad.arr[p][q] ) 
        return false;
    
        return true;
    }

    /**
     * cloneA copies only the row references, so the clone shares its double[] rows with this
     * array. clone, by contrast, copies each row.
     */
    public Object cloneA() {
        
        xBigArrDouble2 xbad = new xBigArrDouble2( this.length );

        for( int p=0; p<this.arr.length; p++ )
        for( int q=0; q<this.arr[p].length; q++ )
        xbad.arr[p][q] = this.arr[p][q];

        return xbad;    
    }

	public boolean isequal( xBigArrDouble2 xbad ) {

		if( this.length != xbad.length ) return false;
		else if( M != M ) return false;
		else if( this.arr.length != xbad.arr.length ) return false;
	
		for( int p=0; p<this.arr.length; p++ )
		for( int q=0; q<this.arr[p].length; q++ ) {
			if( this.arr[p][q] == null || xbad.arr[p][q] == null ) {
				if( this.arr[p][q] != xbad.arr[p][q] ) return false;
				continue;
			}
			if( this.arr[p][q].length != xbad.arr[p][q].length ) return false;
			for( int s=0; s<this.arr[p][q].length; s++ )
			if( this.arr[p][q][s] != xbad.arr[p][q][s] ) 
			return false;
		}
	
		return true;
	}

	public Object clone() {
		
		xBigArrDouble2 xbad = new xBigArrDouble2( this.length );

		for( int p=0; p<this.arr.length; p++ )
		for( int q=0; q<this.arr[p].length; q++ ) {
			// Null rows stay null in the copy. The other rows get new arrays of the same length.
			if( this.arr[p][q] == null ) continue;
			xbad.arr[p][q] = new double[ this.arr[p][q].length ];
			for( int s=0; s<this.arr[p][q].length; s++ )
			xbad.arr[p][q][s] = this.arr[p][q][s];
		}

		return xbad;
	}

/**
Sets all values of the array to value.
**/
    public void fill( double v ) {

		for( int p=0; p<arr.length; p++ )
		for( int q=0; q<arr[p].length; q++ )
		for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ )
        arr[p][q][s] = v;
	}
	
/**
Returns double[]{min,max}.
**/
    public double[] minmax() {

        // The scan starts with min = Double.MAX_VALUE and max = -Double.MAX_VALUE, so an empty
        // array returns {MAX_VALUE, -MAX_VALUE}. NaN values never win a comparison, so they are
        // skipped.
        double b = Double.MAX_VALUE;
        double m = -Double.MAX_VALUE;
        for( int p=0; p<arr.length; p++ )
        for( int q=0; q<arr[p].length; q++ )
        for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ ) {
            m = arr[p][q][s] > m ? arr[p][q][s] : m;
            b= arr[p][q][s] < b ? arr[p][q][s] : b;
        }

        return new double[]{b,m};
    }

    /**
     * b[0] is the lower bound and b[1] the upper one; a NaN bound is ignored. When both are NaN,
     * nothing changes.
     */
    public void constrain( double[] b ) {

        if( new Double( b[0] ).isNaN() ) {
            if( !new Double(b[1]).isNaN() )
            for( int p=0; p<arr.length; p++ )
            for( int q=0; q<arr[p].length; q++ )
            for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ ) {
                arr[p][q][s] = arr[p][q][s] > b[1] ? b[1] : arr[p][q][s];
            }
        } else {
            if( new Double( b[1] ).isNaN() )
            for( int p=0; p<arr.length; p++ )
            for( int q=0; q<arr[p].length; q++ )
            for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ ) {
                arr[p][q][s] = arr[p][q][s] < b[0] ? b[0] : arr[p][q][s];
            }
            else
            for( int p=0; p<arr.length; p++ )
            for( int q=0; q<arr[p].length; q++ )
            for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ ) {
                // The upper bound is applied before the lower one, so when b[0] > b[1] every value
                // ends up at b[0].
                arr[p][q][s] =  arr[p][q][s] > b[1] ? b[1] : arr[p][q][s];
                arr[p][q][s] =  arr[p][q][s] < b[0] ? b[0] : arr[p][q][s];
            }
        }           
    }

    public double mean() {

        double d = 0.0;
        long n = 0;
        for( int p=0; p<arr.length; p++ )
        for( int q=0; q<arr[p].length; q++ )
        for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++, n++ )
            d += arr[p][q][s];
        
        // The mean divides by the number of doubles summed.
        d /= (double) n;
        
        return d;
    }

/**
Returns the mean and the sample standard deviation.
*/
	public double[] meanStdDev() {
		
        double d = 0.0;
        long n = 0;
        for( int p=0; p<arr.length; p++ )
		for( int q=0; q<arr[p].length; q++ )
		for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++, n++ )
            d += arr[p][q][s];

		d /= (double) n;

        double d2 = 0.0;
		for( int p=0; p<arr.length; p++ )
		for( int q=0; q<arr[p].length; q++ )
		for( int s=0; arr[p][q] != null && s<arr[p][q].length; s++ )
            d2 += Math.pow((arr[p][q][s] - d), 2.0);
			
		// The sample deviation divides by n - 1. A single double makes this a division by zero,
		// which gives NaN or infinity rather than an exception.
		d2 = Math.sqrt( d2/(double) (n - 1) );

		return new double[]{d, d2};
	}
}
