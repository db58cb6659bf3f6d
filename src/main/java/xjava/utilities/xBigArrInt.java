/*
 * Stores a long-indexed int sequence as a table of int chunks, where position p lives in chunk p /
 * M at offset p % M, and only the last chunk may be shorter than M. The constructors and
 * set(int[][]) size the chunk table. The get and set methods move single values or runs that may
 * cross chunk edges. redim and redim0 resize while keeping the common prefix, and the statistics
 * and sort methods walk every chunk. The inherited length must always match the total slot count
 * of arr, because resizing, averaging and sorting all read it.
 */
package xjava.utilities;

///////////////////////////////////////////////////////////////////////////
///////---xBigArrInt: Big (long indexed) integer array-----////////////////
///////////////////////////////////////////////////////////////////////////
public class xBigArrInt extends xBigArrs
{
    
    /**
     * Checks redim against redim0: for lengths 0 to 59, each array is filled with values counting
     * down to 1 (position 0 holds i, the last holds 1), resized by every delta from -22 to 21 that
     * keeps the length non-negative, and compared.
     */
    public static void main(String[] args)
    {
        int b0 = -22;
        int[] addx = new int[]{-15, -14, -13, -8, -7, -6, -1, 0, 1, 6, 7, 8,
            13, 14, 15};

        for (long i = 0; i < 60; i++)
        {
            for (int j = b0; j < -b0; j++)
            {
                if (i + j >= 0)
                {
                    xBigArrInt ba = new xBigArrInt(i);

                    for (long k = 0; k < ba.length; k++)
                        ba.set(i - k - 1, (int) k + 1);

                    xBigArrInt comp = (xBigArrInt) ba.clone();
                    ba.redim(i + j);

                    comp.redim0(i + j);

                    if (ba.isequal(comp))
                        System.out.println("same array content");
                    else
                        System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");

                    ba.sort();
                }
            }
        }
    }
    // ------------------------------------------------------------//
    public int[][] arr;

    // ------------------------------------------------------------//
    public xBigArrInt(long arrlength)
    {
        // The chunk count and remainder come from class_Size_long, while every full chunk gets M
        // slots, and a non-zero remainder adds one shorter trailing chunk.
        int aa = (int) (arrlength / class_Size_long);
        int bb = (int) (arrlength % class_Size_long);

        if (bb == 0)
        {
            this.arr = new int[aa][];

            for (int i = 0; i < aa; i++)
                this.arr[i] = new int[M];
        }
        else
        {
            this.arr = new int[aa + 1][];

            for (int i = 0; i < aa; i++)
                this.arr[i] = new int[M];

            this.arr[aa] = new int[bb];
        }

        this.length = arrlength;
    }

    public xBigArrInt(int[] ref)
    {
        // Allocates the chunk table first, then copies the whole source run from position 0.
        this(ref.length);
        this.set(0, ref, ref.length);
    }

    public xBigArrInt(int[][] ref)
    {
        this.set(ref);
    }

    public int[][] get()
    {
        return arr;
    }

    public int get(long pos)
    {
        return this.arr[(int) (pos / M)][(int) (pos % M)];
    }

    /**
     * Copies length values starting at pos, chunk by chunk. With M = 4, pos = 6 and length 5:
     * start = 2 and outend = 2, so the first pass copies 2 values from chunk 1 and leaves length 3
     * with outend 6. The test 3 >= 4 then fails, and the tail copies 3 values from chunk 2 at
     * offset 0.
     */
    public int[] get(long pos, int length)
    {
        int[] outarr = new int[length];
        int numarr = (int) (pos / M);
        int start = (int) (pos % M);
        int outpos = 0;
        int outend = M - start < length ? M - start
                : length;

        // Uses >= so a run ending exactly at a chunk edge finishes inside the loop. numarr then
        // points past it, but the tail loop copies nothing.
        while (length >= outend - outpos)
        {
            for (int i = outpos; i < outend; i++)
            {
                outarr[i] = this.arr[numarr][start++];
            }

            length -= outend - outpos;
            outpos = outend;
            outend += M;
            numarr++;
            start = 0;
        }

        for (int i = outpos; i < outpos + length; i++)
            outarr[i] = this.arr[numarr][start++];

        return outarr;
    }

    public void set(long pos, int val)
    {
        this.arr[(int) (pos / M)][(int) (pos % M)] = val;
    }

    /**
     * Mirror of the bulk get: the first length values of inarr are written from pos onward,
     * crossing chunk edges with the same loop and tail steps.
     */
    public void set(long pos, int[] inarr, int length)
    {
        int numarr = (int) (pos / M);
        int start = (int) (pos % M);
        int inpos = 0;
        int inend = M - start < length ? M - start
                : length;

        while (length >= inend - inpos)
        {

            for (int i = inpos; i < inend; i++)
                this.arr[numarr][start++] = inarr[i];

            length -= inend - inpos;
            inpos = inend;
            inend += M;
            numarr++;
            start = 0;
        }

        for (int i = inpos; i < inpos + length; i++)
            this.arr[numarr][start++] = inarr[i];
    }

    /**
     * Reads the source from its position 0, one get per value, and writes from pos in this array
     * with the same chunk walk as the int[] version.
     */
    public void set(long pos, xBigArrInt inarr, long length)
    {
        int numarr = (int) (pos / M);
        int start = (int) (pos % M);
        long inpos = 0;
        long inend = M - start < length ? M - start
                : length;

        while (length >= inend - inpos)
        {
            for (long i = inpos; i < inend; i++)
                this.arr[numarr][start++] = inarr.get(i);

            length -= inend - inpos;
            inpos = inend;
            inend += M;
            numarr++;
            start = 0;
        }

        for (long i = inpos; i < inpos + length; i++)
            this.arr[numarr][start++] = inarr.get(i);
    }

    /**
     * Concatenates the rows of ref in order. The total length is summed as a long, the table is
     * rebuilt from scratch, and each row is written at the running position.
     */
    public void set(int[][] ref)
    {
        long arrlength = 0;

        for (int i = 0; i < ref.length; i++)
            arrlength += (long) ref[i].length;

        int aa = (int) (arrlength / class_Size_long);
        int bb = (int) (arrlength % class_Size_long);

        if (bb == 0)
        {
            this.arr = new int[aa][];

            for (int i = 0; i < aa; i++)
                this.arr[i] = new int[M];
        }
        else
        {
            this.arr = new int[aa + 1][];

            for (int i = 0; i < aa; i++)
                this.arr[i] = new int[M];

            this.arr[aa] = new int[bb];
        }

        this.length = arrlength;
        long pos = 0;

        for (int i = 0; i < ref.length; i++)
        {
            this.set(pos, ref[i], ref[i].length);
            pos += (long) ref[i].length;
        }
    }

    // ----------------------------------------------------------//
    public void plusplus(long pos)
    {
        this.arr[(int) (pos / M)][(int) (pos % M)]++;
    }

    /**
     * Adds in place, so sums beyond the int range wrap as Java int arithmetic does.
     */
    public void plusgleich(long pos, int val)
    {
        this.arr[(int) (pos / M)][(int) (pos % M)] += val;
    }

    // ----------------------------------------------------------//
    public void redim(long newlength)
    {
        if (newlength == this.length)
            return;

        int lastarr0 = (int) (this.length / M);
        int lastarr = this.arr.length;
        int aa0 = (int) (this.length % M);
        int aa = (int) (newlength / M);
        int kk = aa;
        int bb = (int) (newlength % M);

        if (bb > 0)
            kk++;

        if (lastarr == kk && aa0 == bb)
        {
            return;
        }

        int[][] aarr = new int[kk][];

        int zfb = aa < lastarr0 ? aa : lastarr0;

        for (int i = 0; i < zfb; i++)
            aarr[i] = this.arr[i];

        // Growing the chunk count. With M = 4, resizing length 6 to 11 shares chunk 0, allocates a
        // full chunk 1 and a 3-slot chunk 2, and copies the 2 old tail values into chunk 1.
        if (kk > lastarr)
        {
            for (int i = zfb; i < aa; i++)
            {
                aarr[i] = new int[M];
            }

            if (bb > 0)
                aarr[aa] = new int[bb];

            if (aa0 > 0)
                for (int i = 0; i < aa0; i++)
                    aarr[lastarr - 1][i] = this.arr[lastarr - 1][i];

        }
        else if (kk == lastarr)
        {
            if (bb > 0)
                aarr[aa] = new int[bb];
            else
            {
                aarr[kk - 1] = new int[M];
                bb = M;
            }

            if (aa0 == 0)
                aa0 = M;

            int zfb2 = bb < aa0 ? bb : aa0;

            for (int i = 0; i < zfb2; i++)
                aarr[lastarr - 1][i] = this.arr[lastarr - 1][i];

        }
        else
            if (bb > 0)
            {
                aarr[aa] = new int[bb];

                for (int i = 0; i < bb; i++)
                    aarr[aa][i] = this.arr[aa][i];
            }

        this.length = newlength;
        this.arr = aarr;
    }

    /**
     * Builds a fresh chunk layout and copies element by element over the smaller of the old and
     * new grids, so no chunk is shared with the previous table.
     */
    public void redim0(long newlength)
    {
        if (newlength == this.length)
            return;

        int aa = (int) (newlength / M);
        int bb = (int) (newlength % M);
        int[][] aarr;

        if (bb == 0)
        {
            aarr = new int[aa][];

            for (int i = 0; i < aa; i++)
                aarr[i] = new int[M];
        }
        else
        {
            aarr = new int[aa + 1][];

            for (int i = 0; i < aa; i++)
                aarr[i] = new int[M];

            aarr[aa] = new int[bb];
        }

        if (this.length < newlength)
        {
            for (int i = 0; i < this.arr.length; i++)
                for (int j = 0; j < this.arr[i].length; j++)
                    aarr[i][j] = this.arr[i][j];

        }
        else
            if (this.length > newlength)
            {
                for (int i = 0; i < aarr.length; i++)
                    for (int j = 0; j < aarr[i].length; j++)
                        aarr[i][j] = this.arr[i][j];

            }

        this.length = newlength;
        this.arr = aarr;
    }

    // ----------------------------------------------------------//
    public boolean isequal(xBigArrInt b)
    {
        if (this.length != b.length
                || M != M
                || this.arr.length != b.arr.length)
            return false;

        // Inner bounds come from this array's chunks, so b's chunks are read at the same shape.
        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                if (this.arr[i][j] != b.arr[i][j])
                    return false;

        return true;
    }

    /**
     * Deep copy: the constructor allocates the same layout, and every value is copied into new
     * chunks.
     */
    public Object clone()
    {
        xBigArrInt bb = new xBigArrInt(this.length);

        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                bb.arr[i][j] = this.arr[i][j];

        return bb;
    }

    public void fill(int val)
    {
        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                this.arr[i][j] = val;

    }

    /**
     * Returns {min, max}. On an empty array the starting values Integer.MAX_VALUE and
     * Integer.MIN_VALUE come back unchanged.
     */
    public int[] minmax()
    {
        int mn = Integer.MAX_VALUE;
        int mx = Integer.MIN_VALUE;

        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
            {
                mx = this.arr[i][j] > mx ? this.arr[i][j] : mx;
                mn = this.arr[i][j] < mn ? this.arr[i][j] : mn;
            }

        return new int[]{mn, mx};
    }

    /**
     * Clamps to the upper bound first, then to the lower bound. If minmax[0] > minmax[1], every
     * value ends at minmax[0]: with bounds {5, 3}, a value of 10 becomes 3 and then 5.
     */
    public void constrain(final int[] minmax)
    {
        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
            {
                this.arr[i][j] = this.arr[i][j] > minmax[1] ? minmax[1]
                        : this.arr[i][j];
                this.arr[i][j] = this.arr[i][j] < minmax[0] ? minmax[0]
                        : this.arr[i][j];
            }
    }

    public double mean()
    {
        double md = 0;

        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                md += (double) this.arr[i][j];

        // A zero length gives 0.0 / 0.0, so the result is NaN.
        return md /= (double) this.length;
    }

    public double[] meanStdDev()
    {
        double md = 0;

        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                md += (double) this.arr[i][j];

        md /= (double) this.length;
        double stddev = 0;

        for (int i = 0; i < this.arr.length; i++)
            for (int j = 0; j < this.arr[i].length; j++)
                stddev += Math.pow((double) this.arr[i][j] - md, 2);

        // Divides by length - 1, giving the sample standard deviation. A length of 1 gives 0.0 /
        // 0.0, which is NaN.
        stddev /= (double) (this.length - 1);
        stddev = Math.sqrt(stddev);
        return new double[]
        {
            md, stddev
        };
    }

    /**
     * Sorts a deep copy, so ref keeps its order.
     */
    public static xBigArrInt sort(xBigArrInt ref)
    {
        xBigArrInt temp = (xBigArrInt) ref.clone();
        temp.arr = temp.quicksort(temp.arr, 0, temp.length - 1);
        return temp;
    }

    public void sort()
    {
        // Sorts in place over flat positions 0 to length - 1. quicksort returns the same table it
        // was given.
        this.arr = this.quicksort(this.arr, 0, this.length - 1);
    }

    private int[][] quicksort(int[][] arr, long left, long right)
    {

        if (right > left)
        {
            // Truncating Math.random() * (right - left) + left gives a pivot from left to right -
            // 1.
            long pivotIndex = (long) (Math.random() * (double) (right - left) + (double) left);
            long newPivotIndex = this.partition(arr, left, right, pivotIndex);
            this.quicksort(arr, left, newPivotIndex - 1);
            this.quicksort(arr, newPivotIndex + 1, right);
        }

        return arr;
    }

    private long partition(int[][] array, long left, long right, long pivotIndex)
    {
        // Converts flat positions to chunk and offset using the width of chunk 0.
        long lenna = array[0].length;
        int ileft = (int) (left % lenna);
        int aleft = (int) (left / lenna);
        int iright = (int) (right % lenna);
        int aright = (int) (right / lenna);
        int ipivotIndex = (int) (pivotIndex % lenna);
        int apivotIndex = (int) (pivotIndex / lenna);
        int pivotValue = array[apivotIndex][ipivotIndex];
        // Lomuto partition. The pivot is parked at right, smaller values (and every other equal
        // one) are moved to the store slot, and the pivot is then swapped into its final slot.
        this.swap(array, ipivotIndex, apivotIndex, iright, aright);
        int iStoreIndex = ileft;
        int aStoreIndex = aleft;
        boolean equalLeft = false;

        // The scan cursor (aleft, ileft) and the store cursor (aStoreIndex, iStoreIndex) both wrap
        // to offset 0 of the next chunk when they reach the width.
        for (long i = left; i < right; i++) // left ≤ i < right
        {
            // Each time a value equal to the pivot is met, equalLeft flips inside the condition.
            // So the first, third, and later odd matches move left, which splits long runs of
            // equal values across both sides.
            if (array[aleft][ileft] < pivotValue || (array[aleft][ileft] == pivotValue && (equalLeft = !equalLeft)))
            {
                this.swap(array, ileft, aleft, iStoreIndex, aStoreIndex);

                if (iStoreIndex < lenna - 1)
                    iStoreIndex++;
                else
                {
                    iStoreIndex = 0;
                    aStoreIndex++;
                }
            }

            ileft++;

            if (ileft == lenna)
            {
                ileft = 0;
                aleft++;
            }
        }

        this.swap(array, iright, aright, iStoreIndex, aStoreIndex);
        // Converts the store cursor back to a flat position, which is where the pivot now sits.
        return iStoreIndex + aStoreIndex * lenna;
    }

    /**
     * Each slot is given as an offset followed by its chunk index, the reverse of
     * array[chunk][offset] order.
     */
    private void swap(int[][] array, int indexa, int inda, int indexb, int indb)
    {
        int temp = array[inda][indexa];
        array[inda][indexa] = array[indb][indexb];
        array[indb][indexb] = temp;
    }
}
