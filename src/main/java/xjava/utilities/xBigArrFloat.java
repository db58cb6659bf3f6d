/*
 * Stores a float sequence whose length is a long by splitting it into chunks: every chunk but the
 * last holds class_Size values and the last holds the remainder, so flat index k lives at chunk k
 * / class_Size, offset k % class_Size. Single-value access, block copies, resizing, statistics and
 * an in-place quicksort all rely on that layout. Each method that allocates a new arr also sets
 * length, so the two stay in step. The main method checks that the two resize methods give equal
 * contents for many start and target lengths, then sorts each result.
 */
package xjava.utilities;

/**
 * The indexing methods divide by class_Size_long while the allocating ones use class_Size, so both
 * must hold the same value.
 */
public class xBigArrFloat extends xBigArrs {

    /**
     * Public and also returned by get(), so any outside change to its shape must keep the chunk
     * layout and length consistent.
     */
    public float[][] arr;

    /* MAIN */
    public static void main(String[] args) {
        int[] increment = new int[]{
                -15,-14,-13,
                -8,-7,-6,
                -1,
                 0,
                 1,
                 6,7,8,
                 13,14,15};
        // Tries every start length 0..59 against target lengths start-22 to start+21, skipping
        // negative targets.
        for (long dim_start = 0; dim_start < 60; dim_start+=1)
        {
            for (int inc = -22; inc < 22; inc++)
            {
                int i = inc;
                if (dim_start + i >= 0)
                {
                    /* Fill start array in descending order (w:=dim,...,2,1) */
                    xBigArrFloat w = new xBigArrFloat(dim_start);
                    for (long k=0; k<w.length; k++)
                        w.set(dim_start-1-k, k+1);

                    /* REdim */
                    xBigArrFloat w0 = (xBigArrFloat) w.clone();
                    {
                        // Both copies start identical; redim moves shared full chunks while redim0
                        // copies into new ones, so a match means the sharing path kept every old
                        // value and zero-filled the growth.
                        w.redim(dim_start+i);
                        w0.redim0(dim_start+i);
                        if(w.isequal(w0))
                            System.out.println("same array content");
                        else
                            System.out.println("******** array content differ!!!!!!!!!!!!!!!!!!!!!!!! ********");
                    }

                    /* sort w */
                    w.sort();
                }
            }
        }
    }

    /* Konstruktor start_length given */
    public xBigArrFloat(long length) {
        // Example: with class_Size 4 and length 10, a_length is 2 and r_length is 2, giving chunks
        // of 4, 4 and 2; length 0 gives no chunks at all.
        int a_length = (int) (length / (long)class_Size);
        int r_length = (int) (length % (long)class_Size);

        if(r_length==0) {  // length is a multiple of array_length
            arr = new float[a_length][];
            for(int k=0; k< a_length; k++) {
                arr[k] = new float[class_Size];
            }
        }
        else {  // length is not a multiple of array_length
            arr = new float[a_length+1][];
            for(int k=0; k< a_length; k++) {
                arr[k] = new float[class_Size];
            }
            arr[a_length] = new float[r_length];
        }
        this.length = length;
    }

    /* Konstruktor mit 1D Array */
    public xBigArrFloat(float[] arr1d) {
        // Allocates the layout first, then copies the whole 1D array from flat index 0 in
        // chunk-sized runs.
        this(arr1d.length);
        set(0, arr1d, arr1d.length);
    }

    /* Konstruktor mit 2D Array */
    public xBigArrFloat(float[][] arr2d) {
        set(arr2d);
    }

    /* Funktionen */

    public float[][] get(){
        // Returns the live chunk array itself, so writes through it change this object.
        return arr;
    }

    public float get(long k){
        // Example: with class_Size 4, k = 10 reads chunk 2, offset 2.
        return (float) arr[(int) (k / class_Size_long)][(int) (k % class_Size_long)];
    }

    public float[] get(long start, int read_len) {
        float[] w = new float[read_len];
        int vec_loc = (int) (start / class_Size_long);  // Index innerhalb des Vektors
        int arr_loc = (int) (start % class_Size_long);  // Index innerhalb des Arrays

        int vec_k = 0;
        // arr_max is the exclusive end, in w, of the current run: the first run is cut short by
        // the offset inside the first chunk or by read_len, and later runs are one whole chunk
        // long.
        int arr_max = class_Size-arr_loc<read_len ? class_Size-arr_loc : read_len;
        // Trace with class_Size 4, start 2, read_len 7: copies w[0..1] from chunk 0 offsets 2..3,
        // then w[2..5] from all of chunk 1, leaves 1 value, and the tail loop reads w[6] from
        // chunk 2 offset 0.
        while(read_len >= arr_max-vec_k)
        {
            for (int k_arr = vec_k; k_arr < arr_max; k_arr++)
                w[k_arr] = arr[vec_loc][arr_loc++];
            read_len -= arr_max - vec_k;
            vec_k = arr_max;
            arr_max += class_Size;
            vec_loc++;
            arr_loc = 0;
        }

        // Copies the leftover values, fewer than one chunk; when nothing is left it touches no
        // chunk, so vec_loc may point past the last chunk without an index error.
        for (int k_arr = vec_k; k_arr < vec_k + read_len; k_arr++)
            w[k_arr] = arr[vec_loc][arr_loc++];

        return w;
    }

    public void set(long k, float v){
        arr[(int) (k / class_Size_long)][(int) (k % class_Size_long)] = v;
    }

    /**
     * Mirror of the block read: writes the first write_len values of w starting at flat index
     * start, using the same run splitting.
     */
    public void set(long start, float[] w, int write_len) {
        int vec_loc = (int) (start / class_Size_long);
        int arr_loc = (int) (start % class_Size_long);

        int vec_k = 0;
        int arr_max = class_Size-arr_loc<write_len ? class_Size-arr_loc : write_len;
        while(write_len >= arr_max-vec_k)
        {
            for (int k_arr = vec_k; k_arr < arr_max; k_arr++) {
                arr[vec_loc][arr_loc++] = w[k_arr];
            }
            write_len -= arr_max - vec_k;
            vec_k = arr_max;
            arr_max += class_Size;
            vec_loc++;
            arr_loc = 0;
        }

        for (int k_arr = vec_k; k_arr < vec_k + write_len; k_arr++)
            arr[vec_loc][arr_loc++] = w[k_arr];
    }

    /**
     * Same run splitting with long counters; reads w from its index 0 one value at a time through
     * get(long).
     */
    public void set(long start, xBigArrFloat w, long write_len) {
        int vec_loc = (int) (start / class_Size_long);
        int arr_loc = (int) (start % class_Size_long);

        long vec_k = 0;
        long arr_max = class_Size-arr_loc<write_len ? class_Size_long-arr_loc : write_len;
        while(write_len >= arr_max-vec_k)
        {
            for (long k_arr = vec_k; k_arr < arr_max; k_arr++)
                arr[vec_loc][arr_loc++] = w.get(k_arr);
            write_len -= arr_max - vec_k;
            vec_k = arr_max;
            arr_max += class_Size_long;
            vec_loc++;
            arr_loc = 0;
        }

        for (long k_arr = vec_k; k_arr < vec_k + write_len; k_arr++)
            arr[vec_loc][arr_loc++] = w.get(k_arr);
    }

    /**
     * Rebuilds this object from rows of any lengths: their total becomes the new length, a fresh
     * standard layout is allocated, and the rows are copied end to end. Example: rows of 3 and 6
     * with class_Size 4 give length 9, chunks of 4, 4 and 1, row 0 at flat 0..2 and row 1 at 3..8.
     */
    public void set(float[][] arr_new){
        long len = 0;
        // Berechne length
        for(int k = 0; k<arr_new.length; k++)
            len+=arr_new[k].length;

        int a_length = (int) (len / (long)class_Size);
        int r_length = (int) (len % (long)class_Size);

        if(r_length==0) {  // length is a multiple of array_length
            arr = new float[a_length][];
            for(int k=0; k< a_length; k++) {
                arr[k] = new float[class_Size];
            }
        }
        else {  // length is not a multiple of array_length
            arr = new float[a_length+1][];
            for(int k=0; k< a_length; k++) {
                arr[k] = new float[class_Size];
            }
            arr[a_length] = new float[r_length];
        }
        this.length = len;
        // Flat index where the next row begins.
        long set_len_l = 0;
        for(int k = 0; k<arr_new.length; k++) {
            set(set_len_l,arr_new[k],arr_new[k].length);
            set_len_l += arr_new[k].length;
        }
    }

    public void plusplus(long k){
        // Same chunk and offset split as get(long).
        arr[(int) (k / class_Size_long)][(int) (k % class_Size_long)] += 1;
    }

    public void plusgleich(long k, float v){
        arr[(int) (k / class_Size_long)][(int) (k % class_Size_long)] += v;
    }

    /* Resize, reusing the existing full sub-arrays */
    public void redim(long new_len){
        if(new_len==length)
            return;
        int a_length0 = (int) (length / (long)class_Size);
        // The old chunk count comes from arr.length; the new one is a_length plus one if there is
        // a partial chunk.
        int a_count0 = arr.length;
        int r_length0 = (int) (length % (long)class_Size);
        int a_length = (int) (new_len / (long)class_Size);
        int a_count = a_length;
        int r_length = (int) (new_len % (long)class_Size);
        if(r_length>0)  // length is not a multiple of array_length
            a_count++;
        if(a_count0 == a_count && r_length0 == r_length)
            return;
        float[][] arr_new = new float[a_count][];
        int a_min;
        // Full chunks present in both layouts are moved by reference, not copied, so the old and
        // new arr share them.
        a_min = (a_length < a_length0) ? a_length : a_length0;
        // Copy full arrays
        for(int k=0; k< a_min; k++) {
            arr_new[k] = arr[k];
        }
        // More chunks: every new full chunk is freshly allocated, including the slot of any old
        // partial chunk, whose r_length0 values are then copied in. Example with class_Size 4:
        // length 6 (chunks 4, 2) to 13 shares chunk 0, allocates chunks 1 and 2 plus a chunk of 1,
        // and copies the 2 old values into chunk 1.
        if(a_count > a_count0)
        {
            for(int k=a_min; k< a_length; k++) {
                arr_new[k] = new float[class_Size];
            }
            if(r_length>0)
                arr_new[a_length] = new float[r_length];
            if(r_length0>0)
                for(int k=0; k< r_length0; k++)
                    arr_new[a_count0-1][k] = arr[a_count0-1][k];
        }
        else if(a_count == a_count0)
        {

            // Same chunk count, so only the last chunk changes size; a remainder of 0 is treated
            // as a full chunk on both sides so that r_min is the right copy length. Example with
            // class_Size 4: length 6 to 8 reallocates the last chunk at size 4 and copies its 2
            // values.
            if(r_length>0)
                arr_new[a_length] = new float[r_length];
            else
            {
                arr_new[a_count-1] = new float[(int)class_Size];
                r_length = (int)class_Size;
            }

            if(r_length0==0)
                r_length0 = (int)class_Size;
            // Copy part of the last array
            int r_min = r_length < r_length0 ? r_length : r_length0;
            for(int k=0; k< r_min; k++)
                arr_new[a_count0-1][k] = arr[a_count0-1][k];
        }
        else if(r_length>0)
        {
            // Fewer chunks: the new partial chunk takes its values from the old chunk at a_length,
            // which was full in the old layout; with no remainder only the shared full chunks are
            // kept.
            arr_new[a_length] = new float[r_length];
            for(int k=0; k< r_length; k++)
                arr_new[a_length][k] = arr[a_length][k];
        }
        // length and arr change together only after every read from the old arr; values in freshly
        // allocated slots start at 0.0f.
        length = new_len;
        arr = arr_new;
    }

    /* Resize by copying into freshly allocated arrays */
    public void redim0(long new_len){
        if(new_len==length)
            return;
        // Allocates every chunk of the new layout, so no chunk is shared with the old arr.
        int a_length = (int) (new_len / (long)class_Size);
        int r_length = (int) (new_len % (long)class_Size);
        float[][] arr_new;
        if(r_length==0) {  // length is a multiple of array_length
            arr_new = new float[a_length][];
            for(int k=0; k< a_length; k++) {
                arr_new[k] = new float[class_Size];
            }
        }
        else {  // length is not a multiple of array_length
            arr_new = new float[a_length+1][];
            for(int k=0; k< a_length; k++) {
                arr_new[k] = new float[class_Size];
            }
            arr_new[a_length] = new float[r_length];
        }
        // Growing copies every old value: each old chunk fits in the new chunk at the same index,
        // since old full chunks stay full and an old partial chunk meets a larger or full one.
        if(new_len>length) {
            for (int k0=0; k0< arr.length; k0++ )
                for (int k1=0; k1< arr[k0].length; k1++ )
                    arr_new[k0][k1] = arr[k0][k1];
        }
        else if(new_len<length) {
            // Shrinking walks the new layout instead, so only surviving positions are read.
            for (int k0=0; k0< arr_new.length; k0++ )
                for (int k1=0; k1< arr_new[k0].length; k1++ )
                    arr_new[k0][k1] = arr[k0][k1];
        }
        length = new_len;
        arr = arr_new;
    }

    public boolean isequal(xBigArrFloat w)
    {
        // Requires equal length, class_Size and chunk count, then compares element by element with
        // ==, stopping at the first mismatch; so NaN never equals itself and 0.0f equals -0.0f.
        boolean iseq = length==w.length && class_Size == w.class_Size && arr.length==w.arr.length;
        if (iseq)
            for (int k0 = 0; iseq && k0 < arr.length; k0++)
            {
                for (int k1 = 0; iseq && k1 < arr[k0].length; k1++)
                    iseq = arr[k0][k1] == w.arr[k0][k1];
            }
        return iseq;
    }

    /* Deep Copy of arr to b */
    public Object clone() {
        // Building b with the same length gives it the same chunk layout, so values copy position
        // by position into independent chunk arrays.
        xBigArrFloat b = new xBigArrFloat(length);
        for(int k0=0; k0< arr.length; k0++ )
            for(int k1=0; k1< arr[k0].length; k1++ )
                b.arr[k0][k1] = arr[k0][k1];
        return b;
    }

    public void fill(float val){
        for (int k0=0; k0< arr.length; k0++ )
            for (int k1=0; k1< arr[k0].length; k1++ )
                arr[k0][k1] = val;
    }

    public float[] minmax(){
        float[] minmax = new float[2];
        // Index 0 holds the minimum and index 1 the maximum; starting from the opposite extremes
        // means an empty array returns {Float.MAX_VALUE, -Float.MAX_VALUE}, and NaN elements fail
        // both comparisons and are skipped.
        minmax[0] = Float.MAX_VALUE;
        minmax[1] = - Float.MAX_VALUE;
        for (int k0=0; k0< arr.length; k0++ )
            for (int k1=0; k1< arr[k0].length; k1++) {
                minmax[1] = arr[k0][k1] > minmax[1] ? (float) arr[k0][k1] : minmax[1];
                minmax[0] = arr[k0][k1] < minmax[0] ? (float) arr[k0][k1] : minmax[0];
            }
        return minmax;
    }

    public void constrain(float[] minmax){
        // minmax[0] is the lower and minmax[1] the upper bound; a NaN bound leaves that side open,
        // and with both NaN nothing changes.
        if(!(new Float( minmax[0] ).isNaN())) {
            if(!(new Float( minmax[1] ).isNaN())) {
                for (int k0=0; k0< arr.length; k0++ )
                    for (int k1=0; k1< arr[k0].length; k1++ ) {
                        // The upper clamp runs before the lower one, so if the lower bound exceeds
                        // the upper, every value ends at the lower bound, e.g. bounds 5 and 3 turn
                        // 4 into 3 and then 5. NaN elements stay NaN.
                        arr[k0][k1] = (arr[k0][k1] > minmax[1] ? (float) minmax[1] : (float) arr[k0][k1]);
                        arr[k0][k1] = (arr[k0][k1] < minmax[0] ? (float) minmax[0] : (float) arr[k0][k1]);
                    }
            }
            else {
                for (int k0=0; k0< arr.length; k0++ )
                    for (int k1=0; k1< arr[k0].length; k1++ )
                        arr[k0][k1] = (arr[k0][k1] < minmax[0] ? (float) minmax[0] : (float) arr[k0][k1]);
            }
        }
        else if(!(new Float( minmax[1] ).isNaN())) {
            for (int k0=0; k0< arr.length; k0++ )
                for (int k1=0; k1< arr[k0].length; k1++ )
                    arr[k0][k1] = (arr[k0][k1] > minmax[1] ? (float) minmax[1] : (float) arr[k0][k1]);
        }
    }

    public double mean() {
        double sum = 0;
        for (int k0 = 0; k0 < arr.length; k0++)
            for (int k1 = 0; k1 < arr[k0].length; k1++)
                sum += arr[k0][k1];
        // Summing in double keeps more precision than float; length 0 gives 0.0/0, which is NaN.
        return sum / length;
    }

    public double[] meanStdDev() {
        double sum = 0;
        for (int k0 = 0; k0 < arr.length; k0++)
            for (int k1 = 0; k1 < arr[k0].length; k1++)
                sum += arr[k0][k1];
        double mean = sum / length;
        double s = 0;
        for (int k0 = 0; k0 < arr.length; k0++)
            for (int k1 = 0; k1 < arr[k0].length; k1++)
                s += Math.pow(arr[k0][k1] - mean, 2);
        // Divides by length-1, the sample form; with length 1 this is 0.0/0, so the deviation is
        // NaN.
        double stddev = Math.sqrt(s / (length-1));
        double[] result = new double[]{mean, stddev};
        return result;
    }

    public static xBigArrFloat sort(xBigArrFloat w) {
        // Sorts a clone, leaving the argument unchanged; quicksort reorders the chunk array in
        // place and returns it.
        xBigArrFloat w0 = (xBigArrFloat) w.clone();
        w0.arr = w0.quicksort(w0.arr, 0, w.length - 1);
        return w0;
    }

    public void sort() {
        // With length 0 or 1 the range is empty and nothing moves.
        this.arr = this.quicksort(this.arr, 0,  this.length - 1);
    }

    private float[][] quicksort(float[][] main, long index_0, long index_1) {
        if (index_1 > index_0) {
            // Math.random() is below 1, so the pivot index falls in index_0..index_1-1 and never
            // on index_1 itself.
            long index = (long) ((Math.random() * (index_1 - index_0)) + index_0);
            long newIndex = partition(main, index_0, index_1, index);
            // The pivot at newIndex is already in its final place, so both recursive calls exclude
            // it.
            quicksort(main, index_0, newIndex - 1);
            quicksort(main, newIndex + 1, index_1);
        }
        return main;
    }
    /**
     * Lomuto-style partition over flat indices that are split into (chunk, offset) pairs. It
     * returns the flat index where the pivot ends up: everything before it is not larger,
     * everything after it is not smaller. Values equal to the pivot are spread over both sides.
     */
    private long partition(float[][] main, long index_l, long index_r, long pivot_i) {
        // length of the first sub-array
        long IntClass_Size_long = main[0].length;
        // Chunk 0's length works as the chunk size because chunk 0 is full whenever there is more
        // than one chunk, and with a single chunk every index is below its length.
        int w_r = (int) (index_r % IntClass_Size_long);
        int z_r = (int) (index_r / IntClass_Size_long);
        int w_l = (int) (index_l % IntClass_Size_long);
        int z_l = (int) (index_l / IntClass_Size_long);
        int w_p = (int) (pivot_i % IntClass_Size_long);
        int z_p = (int) (pivot_i / IntClass_Size_long);

        float pivot = main[z_p][w_p];
        // Parks the pivot at the right end so the scan below, which stops before index_r, never
        // moves it.
        swap(main, w_p, z_p, w_r, z_r);
        int w_c = w_l;
        int z_c = z_l;
        int w_max = w_l;
        int z_max = z_l;
        // (z_c, w_c) walks every position once, and (z_max, w_max) marks the next slot for a value
        // sent left of the pivot. Both wrap to offset 0 of the next chunk when they pass the end of a
        // chunk.
        for (long p = index_l; p < index_r; p++) {
            // Values smaller than the pivot, and ties at even flat positions p, go left.
            if (main[z_c][w_c] < pivot || (main[z_c][w_c] == pivot && (p & 1L) == 0L)) {
                swap(main, w_c, z_c, w_max, z_max);
                if(w_max < IntClass_Size_long-1)
                    w_max++;
                else {
                    w_max = 0;
                    z_max++;
                }
            }
            w_c++;
            if (w_c == IntClass_Size_long){
                w_c = 0;
                z_c++;
            }
        }
        // Moves the pivot from the right end into its final slot, directly after the last value
        // sent left.
        swap(main, w_r, z_r, w_max, z_max);
        // Joins chunk and offset back into a flat index, e.g. chunk 2, offset 1 with size 4 gives
        // 9.
        long out = w_max + z_max*IntClass_Size_long;
        return out;
    }
    /**
     * Each position is passed as offset first, then chunk index.
     */
    private void swap(float[][] main, int w_r, int z_r, int w_l, int z_l) {
        float temp = main[z_l][w_l];
        main[z_l][w_l] = main[z_r][w_r];
        main[z_r][w_r] = temp;
    }

}
