/*
 * Stores a sequence of long[] rows addressed by a long index, split across chunks of at most
 * MAX_ARR_SIZE slots each. Constructors, set(long[][][]), redim and redim0 build the chunk layout
 * from a row count: whole chunks, plus one shorter last chunk when a remainder is left. Single-row
 * get and set turn an index into a chunk number by division and a slot by remainder. getArr and
 * the bulk set overloads walk a run of rows across chunk edges. The remaining methods loop over
 * every non-null row to compare, copy, fill, clamp or summarise its values.
 */
package xjava.utilities;

public class xBigArrLong2 extends xBigArrs {

    /**
     * Fills 50 rows in reverse, so position 0 holds the one-element row {50}. It then grows the
     * array to 55, which leaves positions 50 to 54 null, and prints a deep copy with null rows
     * shown as "null".
     */
    public static void main(String[] args) {
        long n2 = 50;
        xBigArrLong2 arr2 = new xBigArrLong2(n2);
        for (long idx = 0; idx < arr2.length; idx++) {
            arr2.set(n2 - 1 - idx, new long[]{idx + 1});
        }

        arr2.redim(n2 + 5);

        xBigArrLong2 arrC = (xBigArrLong2) arr2.clone();
        for (long g = 0; g < arrC.length; g++) {
            if (arrC.get(g) != null) {
                System.out.println(g + ", " + arrC.get(g)[0]);
            } else {
                System.out.println(g + ", " + arrC.get(g));
            }
        }
    }

    // entries stored in chunks of MAX_ARR_SIZE, addressed by idx / MAX_ARR_SIZE and idx % MAX_ARR_SIZE
    public long[][][] arr;

    public xBigArrLong2(long _length) {
        // If MAX_ARR_SIZE were 100, a length of 250 would give 2 whole chunks and a last chunk of
        // 50 slots.
        int nFullArr = (int) (_length / xBigArrs.MAX_ARR_SIZE);
        int lastArrSize = (int) (_length % xBigArrs.MAX_ARR_SIZE);

        // An exact multiple needs no partial chunk, and a length of 0 gives an empty outer array.
        // Every row slot starts null.
        if (lastArrSize == 0) {
            arr = new long[nFullArr][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
        } else {
            arr = new long[nFullArr + 1][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
            arr[nFullArr] = new long[lastArrSize][];
        }

        length = _length;
    }

    /**
     * Like the constructor above, except every slot gets its own zero-filled long[n] row instead
     * of null.
     */
    public xBigArrLong2(long _length, int n) {
        int nFullArr = (int) (_length / xBigArrs.MAX_ARR_SIZE);
        int lastArrSize = (int) (_length % xBigArrs.MAX_ARR_SIZE);

        if (lastArrSize == 0) {
            arr = new long[nFullArr][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][n];
            }
        } else {
            arr = new long[nFullArr + 1][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][n];
            }
            arr[nFullArr] = new long[lastArrSize][n];
        }

        length = _length;
    }

    /**
     * Sizes the layout to the row count of _arr, then stores references to its rows, not copies.
     */
    public xBigArrLong2(long[][] _arr) {
        this(_arr.length);
        set(0, _arr, _arr.length);
    }

    /**
     * No delegating constructor is needed because set(long[][][]) allocates arr and sets length
     * itself.
     */
    public xBigArrLong2(long[][][] _arr) {
        set(_arr);
    }

    public long[][][] get() {
        // Returns the live chunk array, so changes made through it change this object.
        return arr;
    }

    public long get(long idx, int idx2) {
        // Throws NullPointerException if the row at idx was never set.
        return arr[(int) (idx / xBigArrs.MAX_ARR_SIZE)][(int) (idx % xBigArrs.MAX_ARR_SIZE)][idx2];
    }

    public long[] get(long idx) {
        // Returns the stored row reference, which may be null.
        return arr[(int) (idx / xBigArrs.MAX_ARR_SIZE)][(int) (idx % xBigArrs.MAX_ARR_SIZE)];
    }

    /**
     * Gathers n row references starting at idx into a new array. If MAX_ARR_SIZE were 100, then
     * idx 250 and n 120 give idx0 2, idx1 50 and end 50. The loop copies slots 50 to 99 of chunk 2
     * into positions 0 to 49 and moves to chunk 3. The tail loop then copies slots 0 to 69 of
     * chunk 3 into positions 50 to 119.
     */
    public long[][] getArr(long idx, int n) {
        long[][] _arr = new long[n][];
        int idx0 = (int) (idx / xBigArrs.MAX_ARR_SIZE);
        int idx1 = (int) (idx % xBigArrs.MAX_ARR_SIZE);
        int start = 0;
        int end = (xBigArrs.MAX_ARR_SIZE - idx1 < n) ? xBigArrs.MAX_ARR_SIZE - idx1 : n;

        int iToFind = n;
        // Each pass copies a run that reaches the end of the current chunk, or the whole request
        // if it fits there, then resets to slot 0 of the next chunk.
        while (iToFind >= (end - start)) {

            for (int g = start; g < end; g++) {
                _arr[g] = arr[idx0][idx1++];
            }

            iToFind -= (end - start);
            start = end;
            end += xBigArrs.MAX_ARR_SIZE;
            idx0++;
            idx1 = 0;
        }

        // Copies the rows left over, which are fewer than a whole chunk.
        for (int g = start; g < start + iToFind; g++) {
            _arr[g] = arr[idx0][idx1++];
        }

        return _arr;
    }

    public void set(long idx, int idx2, long val) {
        // The row must already exist; a null row throws NullPointerException.
        arr[(int) (idx / xBigArrs.MAX_ARR_SIZE)][(int) (idx % xBigArrs.MAX_ARR_SIZE)][idx2] = val;
    }

    public void set(long idx, long[] val) {
        // Stores the reference itself, so later changes to val show through this array.
        arr[(int) (idx / xBigArrs.MAX_ARR_SIZE)][(int) (idx % xBigArrs.MAX_ARR_SIZE)] = val;
    }

    /**
     * Uses the same chunk walk as getArr but writes into this array, storing references to val[0]
     * through val[len-1] starting at position idx.
     */
    public void set(long idx, long[][] val, int len) {
        int idx0 = (int) (idx / xBigArrs.MAX_ARR_SIZE);
        int idx1 = (int) (idx % xBigArrs.MAX_ARR_SIZE);
        int start = 0;
        int end = (xBigArrs.MAX_ARR_SIZE - idx1 < len) ? xBigArrs.MAX_ARR_SIZE - idx1 : len;

        int iToFind = len;
        while (iToFind >= (end - start)) {

            for (int g = start; g < end; g++) {
                arr[idx0][idx1++] = val[g];
            }

            iToFind -= (end - start);
            start = end;
            end += xBigArrs.MAX_ARR_SIZE;
            idx0++;
            idx1 = 0;
        }

        for (int g = start; g < start + iToFind; g++) {
            arr[idx0][idx1++] = val[g];
        }
    }

    /**
     * The same walk with another xBigArrLong2 as source, read through get(g). The counters are
     * long so that len may exceed the int range.
     */
    public void set(long idx, xBigArrLong2 val, long len) {
        int idx0 = (int) (idx / xBigArrs.MAX_ARR_SIZE);
        int idx1 = (int) (idx % xBigArrs.MAX_ARR_SIZE);
        long start = 0;
        long end = (xBigArrs.MAX_ARR_SIZE - idx1 < len) ? xBigArrs.MAX_ARR_SIZE - idx1 : len;

        long iToFind = len;
        while (iToFind >= (end - start)) {

            for (long g = start; g < end; g++) {
                arr[idx0][idx1++] = val.get(g);
            }

            iToFind -= (end - start);
            start = end;
            end += xBigArrs.MAX_ARR_SIZE;
            idx0++;
            idx1 = 0;
        }

        for (long g = start; g < start + iToFind; g++) {
            arr[idx0][idx1++] = val.get(g);
        }
    }
    
    public void set(long[][][] _arr) {
        long totalSize = 0;
        // The cast to long keeps the total from overflowing int when the inner arrays together
        // hold more rows than an int can count.
        for(int i=0; i<_arr.length; i++) totalSize += (long)_arr[i].length;
        int nFullArr = (int) (totalSize / xBigArrs.MAX_ARR_SIZE);
        int lastArrSize = (int) (totalSize % xBigArrs.MAX_ARR_SIZE);

        if (lastArrSize == 0) {
            arr = new long[nFullArr][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
        } else {
            arr = new long[nFullArr + 1][][];
            for (int i = 0; i < nFullArr; i++) {
                arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
            arr[nFullArr] = new long[lastArrSize][];
        }

        length = totalSize;
        
        long idx = 0;
        // Concatenates the inner arrays in order, each one starting where the previous one ended.
        for(int i=0; i<_arr.length; i++) {
            set(idx, _arr[i], _arr[i].length);
            idx += (long)_arr[i].length;
        }
    }
   
    /**
     * Resizes while sharing the old whole chunks by reference. Rows up to the smaller length are
     * kept, and any new slots are null.
     */
    public void redim(long _length) {
        if (_length == length) {
            return;
        }

        // idx0Pre counts the whole chunks of the old length, and idx1Pre counts the rows in its
        // partial last chunk.
        int idx0Pre = (int) (length / xBigArrs.MAX_ARR_SIZE);
        int len0Pre = arr.length;
        int idx1Pre = (int) (length % xBigArrs.MAX_ARR_SIZE);

        int idx0Post = (int) (_length / xBigArrs.MAX_ARR_SIZE);
        int idx1Post = (int) (_length % xBigArrs.MAX_ARR_SIZE);

        // If MAX_ARR_SIZE were 100, a new length of 250 gives idx0Post 2 and idx1Post 50, so
        // len0Post becomes 3.
        int len0Post = idx0Post;
        int len1Post = idx1Post;
        if (idx1Post > 0) {
            len0Post++;
        }

        // The same chunk count with the same remainder means the layout would not change.
        if (len0Pre == len0Post && idx1Pre == idx1Post) {
            return;
        }

        long[][][] _arr = new long[len0Post][][];

        // Whole chunks common to both lengths move over by reference, not by copy.
        int minLen0 = (idx0Post < idx0Pre) ? idx0Post : idx0Pre;

        for (int i = 0; i < minLen0; i++) {
            _arr[i] = arr[i];
        }

        // When growing, the chunk from minLen0 onward is new, and the rows of the old partial
        // chunk are copied into it.
        if (len0Post > len0Pre) {
            for (int i = minLen0; i < idx0Post; i++) {
                _arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }

            if (len1Post > 0) {
                _arr[idx0Post] = new long[len1Post][];
            }

            if (idx1Pre > 0) {
                for (int j = 0; j < idx1Pre; j++) {
                    _arr[len0Pre - 1][j] = arr[len0Pre - 1][j];
                }
            }

        } else if (len0Post == len0Pre) {
            if (len1Post > 0) {
                _arr[idx0Post] = new long[len1Post][];
            } else {
                _arr[len0Post - 1] = new long[xBigArrs.MAX_ARR_SIZE][];
                len1Post = xBigArrs.MAX_ARR_SIZE;
            }

            if (idx1Pre == 0) {
                idx1Pre = xBigArrs.MAX_ARR_SIZE;
            }

            final int minLen1 = (len1Post < idx1Pre) ? len1Post : idx1Pre;
            for (int j = 0; j < minLen1; j++) {
                _arr[len0Pre - 1][j] = arr[len0Pre - 1][j];
            }

        } else {
            // When shrinking from 250 to 120 rows with chunks of 100, chunk 0 is shared and chunk
            // 1 is rebuilt with 20 slots copied from the old chunk 1.
            if (len1Post > 0) {
                _arr[idx0Post] = new long[len1Post][];
                for (int j = 0; j < len1Post; j++) {
                    _arr[idx0Post][j] = arr[idx0Post][j];
                }
            }
        }

        // The new layout replaces the old one only after it has been filled.
        length = _length;
        arr = _arr;
    }

    /**
     * Resizes by building a fresh layout and copying row references slot by slot. It shares no
     * chunks with the old array.
     */
    public void redim0(long _length) {
        if (_length == length) {
            return;
        }

        final int nFullArr = (int) (_length / xBigArrs.MAX_ARR_SIZE);
        final int lastArrSize = (int) (_length % xBigArrs.MAX_ARR_SIZE);

        long[][][] _arr;
        if (lastArrSize == 0) {
            _arr = new long[nFullArr][][];
            for (int i = 0; i < nFullArr; i++) {
                _arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
        } else {
            _arr = new long[nFullArr + 1][][];
            for (int i = 0; i < nFullArr; i++) {
                _arr[i] = new long[xBigArrs.MAX_ARR_SIZE][];
            }
            _arr[nFullArr] = new long[lastArrSize][];
        }

        // Growing copies every old slot, and shrinking copies every slot of the new layout. Either
        // way the loop bounds come from the smaller of the two layouts.
        if (_length > length) {
            for (int i = 0; i < arr.length; i++) {
                for (int j = 0; j < arr[i].length; j++) {
                    _arr[i][j] = arr[i][j];
                }
            }
        } else if (_length < length) {
            for (int i = 0; i < _arr.length; i++) {
                for (int j = 0; j < _arr[i].length; j++) {
                    _arr[i][j] = arr[i][j];
                }
            }
        }

        length = _length;
        arr = _arr;
    }
    
    /**
     * Compares rows by reference with !=, so equal but distinct row arrays count as different.
     */
    public boolean isequalA(xBigArrLong2 arr2) {
        if (length != arr2.length || MAX_ARR_SIZE != MAX_ARR_SIZE || arr.length != arr2.arr.length) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] != arr2.arr[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shallow copy: new chunk arrays that hold the same row references.
     */
    public Object cloneA() {
        xBigArrLong2 x2 = new xBigArrLong2(length);
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                    x2.arr[i][j] = arr[i][j];
            }
        }
        return x2;
    }
    
    /**
     * Compares the rows element by element; a null row equals only a null row, and rows of
     * different lengths differ.
     */
    public boolean isequal(xBigArrLong2 arr2) {
        if (length != arr2.length || MAX_ARR_SIZE != MAX_ARR_SIZE || arr.length != arr2.arr.length) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null || arr2.arr[i][j] == null) {
                    if (arr[i][j] != arr2.arr[i][j]) {
                        return false;
                    }
                    continue;
                }
                if (arr[i][j].length != arr2.arr[i][j].length) {
                    return false;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    if (arr[i][j][k] != arr2.arr[i][j][k]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Deep copy: each non-null row is copied into a new long array, and null rows stay null.
     */
    public Object clone() {
        xBigArrLong2 x2 = new xBigArrLong2(length);
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                x2.arr[i][j] = new long[arr[i][j].length];
                for (int k = 0; k < arr[i][j].length; k++) {
                    x2.arr[i][j][k] = arr[i][j][k];
                }
            }
        }
        return x2;
    }

    /**
     * Overwrites every element of every existing row. Null rows stay null.
     */
    public void fill(long fillVal) {
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    arr[i][j][k] = fillVal;
                }
            }
        }
    }

    /**
     * With no elements at all, the result is {Long.MAX_VALUE, Long.MIN_VALUE}.
     */
    public long[] minmax() {
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    max = (arr[i][j][k] > max) ? arr[i][j][k] : max;
                    min = (arr[i][j][k] < min) ? arr[i][j][k] : min;
                }
            }
        }

        return new long[]{min, max};
    }

    /**
     * Clamps every element into [minmax[0], minmax[1]]. With {0, 10}, a value of 15 becomes 10 and
     * -3 becomes 0. The upper bound is applied first, so if minmax[0] exceeds minmax[1], every
     * element ends at minmax[0].
     */
    public void constrain(long[] minmax) {
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    arr[i][j][k] = (arr[i][j][k] > minmax[1]) ? minmax[1] : arr[i][j][k];
                    arr[i][j][k] = (arr[i][j][k] < minmax[0]) ? minmax[0] : arr[i][j][k];
                }
            }
        }
    }
    
    /**
     * Sums every element of every row and divides by the number of elements summed.
     */
    public double mean() {
        double mean = 0.0;
        long n = 0;
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    mean += (double)arr[i][j][k];
                    n++;
                }
            }
        }
        // With no elements n is 0, and 0.0/0 gives NaN.
        return mean/n;
    }
    
    /**
     * Makes two passes over the data: the first finds the mean, and the second sums squared
     * deviations from it.
     */
    public double[] meanStdDev() {
        double mean = 0.0;
        long n = 0;
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    mean += (double)arr[i][j][k];
                    n++;
                }
            }
        }
        mean = mean/n;
        
        double stdDev = 0.0;
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < arr[i].length; j++) {
                if (arr[i][j] == null) {
                    continue;
                }
                for (int k = 0; k < arr[i][j].length; k++) {
                    stdDev += Math.pow((double)arr[i][j][k] - mean, 2);
                }
            }
        }
        // Divides by n - 1, as for a sample standard deviation. A single element therefore
        // divides by zero, which gives NaN or infinity in double arithmetic.
        stdDev = Math.sqrt(stdDev/(n - 1));
        
        return new double[]{mean, stdDev};
    }
    
}
