/*
 * Stores a sequence of float rows, addressed by a long index, as an array of blocks of BLOCK_SIZE
 * row references, with the last block cut to the remainder. Index i lives at block i/BLOCK_SIZE,
 * offset i%BLOCK_SIZE. The methods assume arr holds exactly enough slots for the inherited length
 * field. Bulk copies walk the blocks with a shared from/to cursor. redim resizes while keeping the
 * existing blocks, and the statistics methods visit every float of every non-null row.
 */
package xjava.utilities;

public class xBigArrFloat2 extends xBigArrs
{
	/**
	 * Every block but the last has BLOCK_SIZE slots; when length%BLOCK_SIZE is nonzero, the last
	 * block has that many slots.
	 */
	public float[][][] arr;
	
	/**
	 * Puts a one-float row holding 50-i at position i, so index 0 writes 1 into position 49. It
	 * then grows the array to 55, which leaves positions 50 to 54 null, and prints a deep clone.
	 */
	public static void main(String[] args)
	{
		// Basic test
		
		long size = 50;
		xBigArrFloat2 xbaf = new xBigArrFloat2(size);
		for (long index = 0; index < xbaf.length; index++)
		{
			xbaf.set(size-1-index, new float[]{index+1});
		}
		xbaf.redim(size+5);
		xBigArrFloat2 xbaf1 = (xBigArrFloat2)xbaf.clone();
		for (long index = 0; index < xbaf1.length; index++)
		{
			if (xbaf1.get(index) != null) System.out.println(index+", "+xbaf1.get(index)[0]);
			else System.out.println(index+", "+xbaf1.get(index));
		}
	}
	
	public xBigArrFloat2(long length)
	{
		// A length of 2*BLOCK_SIZE+3 gives blocks 2 and rem 3, so there are three blocks and the
		// last holds 3 null slots; a length of zero gives an empty block array.
		int blocks = (int)(length/(long)BLOCK_SIZE);
		int rem = (int)(length%((long)BLOCK_SIZE));
		if (rem == 0)
		{
			arr = new float[blocks][][];
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][];
		}
		else
		{
			arr = new float[blocks+1][][];
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][];
			arr[blocks] = new float[rem][];
		}
		this.length = length;
	}
	
	public xBigArrFloat2(long length, int width)
	{
		int blocks = (int)(length/(long)BLOCK_SIZE);
		int rem = (int)(length%((long)BLOCK_SIZE));
		if (rem == 0)
		{
			arr = new float[blocks][][];
			// Unlike the one-argument constructor, each slot gets its own zero-filled row of width
			// floats instead of null.
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][width];
		}
		else
		{
			arr = new float[blocks+1][][];
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][width];
			arr[blocks] = new float[rem][width];
		}
		this.length = length;
	}
	
	public xBigArrFloat2(float[][] fs)
	{
		// The blocks must exist before set writes into them; the rows of fs are stored by
		// reference, not copied.
		this((long)fs.length);
		set(0, fs, fs.length);
	}
	
	public xBigArrFloat2(float[][][] fs)
	{
		set(fs);
	}
	
	public float[][][] get() { return arr; }
	
	public float get(long index, int pos) { return arr[(int)(index/(long)BLOCK_SIZE)][(int)(index%BLOCK_SIZE)][pos]; }
	
	public float[] get(long index) { return arr[(int)(index/(long)BLOCK_SIZE)][(int)(index%BLOCK_SIZE)]; }
	
	/**
	 * Returns references to count consecutive rows starting at index, gathered across block
	 * boundaries; the rows are shared with this array.
	 */
	public float[][] getArr(long index, int count)
	{
		float[][] result = new float[count][];
		int blk = (int)(index/BLOCK_SIZE);
		int off = (int)(index%BLOCK_SIZE);
		int from = 0;
		// The first span is limited to the slots left in the starting block. Say BLOCK_SIZE is
		// above 3 and the start is two slots before a block's end, with count 5. The first pass
		// copies 2 rows and count drops to 3. The next span is a full block, which no longer fits,
		// so the loop exits.
		int to = BLOCK_SIZE-off < count ? BLOCK_SIZE-off : count;
		// Each pass copies one span and moves to offset 0 of the next block. The loop runs while
		// the remaining count covers the span, and a count of zero gives one empty pass.
		while (count >= to-from)
		{
			for (int k = from; k < to; k++) result[k] = arr[blk][off++];
			count -= to-from;
			from = to;
			to += BLOCK_SIZE;
			blk++;
			off = 0;
		}
		// Copies the tail that is shorter than a block.
		for (int k = from; k < from+count; k++) result[k] = arr[blk][off++];
		
		return result;
	}
	
	public void set(long index, int pos, float value) { arr[(int)(index/(long)BLOCK_SIZE)][(int)(index%BLOCK_SIZE)][pos] = value; }
	
	public void set(long index, float[] values) { arr[(int)(index/(long)BLOCK_SIZE)][(int)(index%BLOCK_SIZE)] = values; }
	
	/**
	 * Writes src[0] onward into consecutive slots from index on, with the same block walk as
	 * getArr.
	 */
	public void set(long index, float[][] src, int count)
	{
		int blk = (int)(index/BLOCK_SIZE);
		int off = (int)(index%BLOCK_SIZE);
		int from = 0;
		int to = BLOCK_SIZE-off < count ? BLOCK_SIZE-off : count;
		while (count >= to-from)
		{
			for (int k = from; k < to; k++) arr[blk][off++] = src[k];
			count -= to-from;
			from = to;
			to += BLOCK_SIZE;
			blk++;
			off = 0;
		}
		for (int k = from; k < from+count; k++) arr[blk][off++] = src[k];
	}
	
	/**
	 * Reads xbaf from its own index 0, not from index, and shares its rows.
	 */
	public void set(long index, xBigArrFloat2 xbaf, long count)
	{
		int blk = (int)(index/(long)BLOCK_SIZE);
		int off = (int)(index%BLOCK_SIZE);
		long from = 0;
		long to = BLOCK_SIZE-off < count ? BLOCK_SIZE-off : count;
		while (count >= to-from)
		{
			for (long k = from; k < to; k++) arr[blk][off++] = xbaf.get(k);
			count -= to-from;
			from = to;
			to += BLOCK_SIZE;
			blk++;
			off = 0;
		}
		for (long k = from; k < from+count; k++) arr[blk][off++] = xbaf.get(k);
	}
	
	public void set(float[][][] src)
	{
		// The block array is rebuilt to hold exactly the concatenation of the pieces, and whatever
		// arr held before is dropped.
		long total = 0;
		for (int i = 0; i < src.length; i++) total += src[i].length;
		int blocks = (int)(total/(long)BLOCK_SIZE);
		int rem = (int)(total%((long)BLOCK_SIZE));
		if (rem == 0)
		{
			arr = new float[blocks][][];
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][];
		}
		else
		{
			arr = new float[blocks+1][][];
			for (int b = 0; b < blocks; b++) arr[b] = new float[BLOCK_SIZE][];
			arr[blocks] = new float[rem][];
		}
		length = total;
		// Each piece follows the one before it, so pieces of lengths 3 and 4 fill slots 0-2 and
		// 3-6.
		long offset = 0;
		for (int b = 0; b < src.length; b++)
		{
			set(offset, src[b], src[b].length);
			offset += src[b].length;
		}
	}
	
	/**
	 * The full blocks that the old and new layouts share carry over as the same objects; only the
	 * blocks at the boundary are allocated again.
	 */
	public void redim(long length)
	{
		if (length == this.length) return;
		int oldBlocks = (int)(this.length/(long)BLOCK_SIZE);
		int oldArrLen = arr.length;
		int oldRem = (int)(this.length%((long)BLOCK_SIZE));
		int newBlocks = (int)(length/(long)BLOCK_SIZE);
		int newArrLen = newBlocks;
		int newRem = (int)(length%((long)BLOCK_SIZE));
		if (newRem > 0) newArrLen++;
		// if nothing changes...
		if (oldArrLen == newArrLen && oldRem == newRem) return;
		
		float[][][] result = new float[newArrLen][][];
		
		int common = newBlocks < oldBlocks ? newBlocks : oldBlocks;
		for (int k = 0; k < common; k++) result[k] = arr[k];
		if (newArrLen > oldArrLen)
		{
			// When the array grows, new full blocks start after the old full ones, so an old
			// partial block is replaced by a full-size block and its rows are copied into it.
			for (int k = common; k < newBlocks; k++) result[k] = new float[BLOCK_SIZE][];
			if (newRem > 0) result[newBlocks] = new float[newRem][];
			if (oldRem > 0)
			{
				for (int k = 0; k < oldRem; k++) result[oldArrLen-1][k] = arr[oldArrLen-1][k];
			}
		}
		else if (newArrLen == oldArrLen)
		{
			// When the block count stays the same but the boundary moves, the last block is
			// rebuilt. For example, from length BLOCK_SIZE+5 to 2*BLOCK_SIZE, the last block
			// becomes full size, newRem becomes BLOCK_SIZE, and the first 5 rows are copied back.
			if (newRem > 0) result[newBlocks] = new float[newRem][];
			else
			{
				result[newArrLen-1] = new float[BLOCK_SIZE][];
				newRem = BLOCK_SIZE;
			}
			// A zero remainder means the old last block was full, and the copy is bounded by the
			// smaller of the two last blocks.
			if (oldRem == 0) oldRem = BLOCK_SIZE;
			int k = newRem < oldRem ? newRem : oldRem;
			for (int k0 = 0; k0 < k; k0++) result[oldArrLen-1][k0] = arr[oldArrLen-1][k0];
		}
		else
		{
			// When the array shrinks, the trailing blocks are dropped; only a new partial block
			// needs filling, from the old block at the same position.
			if (newRem > 0)
			{
				result[newBlocks] = new float[newRem][];
				for (int k = 0; k < newRem; k++) result[newBlocks][k] = arr[newBlocks][k];
			}
		}
		
		this.length = length;
		arr = result;
	}
	
	/** Reallocates every block and copies the contents; redim reuses the existing blocks and is preferred. */
	public void redim0(long length)
	{
		if (length == this.length) return;
		int blocks = (int)(length/(long)BLOCK_SIZE);
		int rem = (int)(length%((long)BLOCK_SIZE));
		float[][][] result;
		if (rem == 0)
		{
			result = new float[blocks][][];
			for (int b = 0; b < blocks; b++) result[b] = new float[BLOCK_SIZE][];
		}
		else
		{
			result = new float[blocks+1][][];
			for (int b = 0; b < blocks; b++) result[b] = new float[BLOCK_SIZE][];
			result[blocks] = new float[rem][];
		}
		// When the array grows, each old slot keeps its block and offset; this fits because no old
		// block is longer than the new block at the same position.
		if (length > this.length)
		{
			for (int b = 0; b < arr.length; b++)
			{
				for (int k = 0; k < arr[b].length; k++) result[b][k] = arr[b][k];
			}
		}
		else if (length < this.length)
		{
			// When the array shrinks, only the slots of the new layout are copied; the blocks are
			// new but the rows are shared.
			for (int b = 0; b < result.length; b++)
			{
				for (int k = 0; k < result[b].length; k++) result[b][k]  = arr[b][k];
			}
		}
		this.length = length;
		arr = result;
	}
	
	/**
	 * Compares rows by reference, so separately allocated rows with equal values do not match;
	 * isequal compares the contents.
	 */
	public boolean isequalA(xBigArrFloat2 xbaf)
	{
		if (length != xbaf.length || BLOCK_SIZE != xBigArrs.BLOCK_SIZE || arr.length != xbaf.arr.length) return false;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				if (arr[i][j] != xbaf.arr[i][j]) return false;
			}
		}
		return true;
	}
	
	/**
	 * The blocks are new but each row is shared, so a write through set(index, pos, value) shows
	 * up in both arrays.
	 */
	public Object cloneA()
	{
		xBigArrFloat2 xbaf = new xBigArrFloat2(length);
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				xbaf.arr[i][j] = arr[i][j];
			}
		}
		return xbaf;
	}
	
	public boolean isequal(xBigArrFloat2 xbaf)
	{
		if (length != xbaf.length || BLOCK_SIZE != xBigArrs.BLOCK_SIZE || arr.length != xbaf.arr.length) return false;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				// A null row matches only another null row.
				if (arr[i][j] == null || xbaf.arr[i][j] == null)
				{
					if (arr[i][j] != xbaf.arr[i][j]) return false;
					continue;
				}
				if (arr[i][j].length != xbaf.arr[i][j].length) return false;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					// Float == never matches NaN and treats 0.0 as equal to -0.0.
					if (arr[i][j][k] != xbaf.arr[i][j][k]) return false;
				}
			}
		}
		return true;
	}
	
	public Object clone()
	{
		xBigArrFloat2 xbaf = new xBigArrFloat2(length);
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				// unset elements stay null in the copy
				if (arr[i][j] == null) continue;
				xbaf.arr[i][j] = new float[arr[i][j].length];
				for (int k = 0; k < arr[i][j].length; k++)
				{
					xbaf.arr[i][j][k] = arr[i][j][k];
				}
			}
		}
		return xbaf;
	}
	
	public void fill(float value)
	{
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				// Null rows stay null, so fill touches only rows that already exist.
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					arr[i][j][k] = value;
				}
			}
		}
	}
	
	public float[] minmax()
	{
		// If there are no values, the result stays {Float.MAX_VALUE, -Float.MAX_VALUE}; NaN values
		// fail both comparisons and are skipped.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					max = arr[i][j][k] > max ? arr[i][j][k] : max;
					min = arr[i][j][k] < min ? arr[i][j][k] : min;
				}
			}
		}
		return new float[]{min, max};
	}
	
	/**
	 * bounds[0] is the lower limit and bounds[1] the upper; a NaN turns that side off, and two
	 * NaNs change nothing.
	 */
	public void constrain(float[] bounds)
	{
		if (!new Float(bounds[0]).isNaN())
		{
			if (!new Float(bounds[1]).isNaN())
			{
				for (int i = 0; i < arr.length; i++)
				{
					for (int j = 0; j < arr[i].length; j++)
					{
						if (arr[i][j] == null) continue;
						for (int k = 0; k < arr[i][j].length; k++)
						{
							// The upper limit is applied before the lower one, so with lower 5 and
							// upper 3 a value of 4 becomes 3 and then 5.
							arr[i][j][k] = arr[i][j][k] > bounds[1] ? bounds[1] : arr[i][j][k];
							arr[i][j][k] = arr[i][j][k] < bounds[0] ? bounds[0] : arr[i][j][k];
						}
					}
				}
			}
			else
			{
				for (int i = 0; i < arr.length; i++)
				{
					for (int j = 0; j < arr[i].length; j++)
					{
						if (arr[i][j] == null) continue;
						for (int k = 0; k < arr[i][j].length; k++)
						{
							arr[i][j][k] = arr[i][j][k] < bounds[0] ? bounds[0] : arr[i][j][k];
						}
					}
				}
			}
		}
		else if (!new Float(bounds[1]).isNaN())
		{
			for (int i = 0; i < arr.length; i++)
			{
				for (int j = 0; j < arr[i].length; j++)
				{
					if (arr[i][j] == null) continue;
					for (int k = 0; k < arr[i][j].length; k++)
					{
						arr[i][j][k] = arr[i][j][k] > bounds[1] ? bounds[1] : arr[i][j][k];
					}
				}
			}
		}
	}
	
	public double mean()
	{
		// Accumulates in double; if there are no values, n is 0 and the result is NaN.
		double sum = 0;
		long n = 0;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					sum += arr[i][j][k];
					n++;
				}
			}
		}
		// Divides the sum of all floats by the number of floats.
		return sum / n;
	}
	
	public double[] meanStdDev()
	{
		double sum = 0;
		long n = 0;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					sum += arr[i][j][k];
					n++;
				}
			}
		}
		// The first pass finds the mean and the second sums the squared deviations from it; a
		// single value gives 0/0, so the deviation is NaN.
		double mean = sum / n;
		sum = 0;
		for (int i = 0; i < arr.length; i++)
		{
			for (int j = 0; j < arr[i].length; j++)
			{
				if (arr[i][j] == null) continue;
				for (int k = 0; k < arr[i][j].length; k++)
				{
					sum += Math.pow(arr[i][j][k] - mean, 2);
				}
			}
		}
		// The n-1 divisor gives the sample standard deviation.
		double stdDev = Math.sqrt(sum / (n-1));
		return new double[]{mean, stdDev};
	}
}
