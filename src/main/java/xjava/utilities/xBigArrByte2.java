/*
 * Stores a long-indexed sequence of byte[] elements split into chunks of MAXIMUM_ARRAY_SIZE slots,
 * so the count can go past what one int-indexed Java array holds. An index maps to chunk
 * index/MAXIMUM_ARRAY_SIZE and slot index%MAXIMUM_ARRAY_SIZE. The constructors, set(byte[][][])
 * and both resize methods rebuild the same layout: full chunks, then at most one shorter last
 * chunk. Each of them also sets length to the element count. Getters and setters work on single
 * elements, single bytes or whole blocks, while fill and the statistics methods walk every byte of
 * every non-null element.
 */
package xjava.utilities;

public class xBigArrByte2 extends xBigArrs{
  /**
   * Chunks of element references: every chunk but the last has MAXIMUM_ARRAY_SIZE slots, and the
   * last holds the remainder; when the size divides evenly, no short chunk exists.
   */
  public byte [][][] arr;
	
  public static void main(String args[]){
		long size=50;
        	xBigArrByte2 z=new xBigArrByte2(size);
		// Stores the elements in reverse, so element 0 holds 50 and element 49 holds 1.
		for(long i=0;i<z.length;i++) z.set(size-1-i,new byte[]{(byte)(i+1)});
		// Growing by five leaves elements 50 to 54 null, which the loop below prints as null.
		z.redim(size+5);
        	xBigArrByte2 z2=(xBigArrByte2) z.clone();
       	 	for(long i=0;i<z2.length;i++){ 
       	 		if(z2.get(i)!=null) System.out.println(""+(i)+", "+z2.get(i)[0] );
       	 		else 		    System.out.println(""+(i)+", "+z2.get(i) );
               	}
	}

	public xBigArrByte2(long size){
		/*
		MAXIMUM_ARRAY_SIZE is 2^29-1
		maxMajorIndex = the number of full MAXIMUM_ARRAY_SIZE arrays
		remainder     = the length of the last, partial array (size % MAXIMUM_ARRAY_SIZE)
		e.g. size=50 and MAXIMUM_ARRAY_SIZE=6 gives maxMajorIndex=8 and remainder=2
		*/
		int maxMajorIndex=(int)(size/MAXIMUM_ARRAY_SIZE);
		int remainder   =(int)(size%MAXIMUM_ARRAY_SIZE);
		// With no remainder there is no short last chunk, and a size of 0 gives an empty outer
		// array.
		if(remainder==0){
			arr=new byte[maxMajorIndex][][];
			for(int i=0;i<maxMajorIndex;i++)    arr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
		}
		else{
			arr=new byte[maxMajorIndex+1][][];
			for(int i=0;i<maxMajorIndex;i++) 	arr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
			arr[maxMajorIndex]=new byte[remainder][];
		}
		length=size;
	}

        public xBigArrByte2(long size,int size2){
		/*
		maxMajorIndex = the number of full MAXIMUM_ARRAY_SIZE arrays
		remainder     = the length of the last, partial array (size % MAXIMUM_ARRAY_SIZE)
		every element is allocated as a byte array of length size2
		*/
		int maxMajorIndex=(int)(size/MAXIMUM_ARRAY_SIZE);
		int remainder   =(int)(size%MAXIMUM_ARRAY_SIZE);
		if(remainder==0){
			arr=new byte[maxMajorIndex][][];
			for(int i=0;i<maxMajorIndex;i++){
				// Each element is allocated here as a zero-filled byte[size2], so get(index,
				// index2) works before any set, for index2 below size2.
				arr[i]=new byte[MAXIMUM_ARRAY_SIZE][size2];
			}
		}
		else{
			arr=new byte[maxMajorIndex+1][][];
			for(int i=0;i<maxMajorIndex;i++){
				arr[i]=new byte[MAXIMUM_ARRAY_SIZE][size2];
			}
			arr[maxMajorIndex]=new byte[remainder][size2];
		}
		length=size;
        }

	public xBigArrByte2(byte[][] other){
		// Copies the element references of other, not their bytes.
		this(other.length);
		set(0,other,other.length);		
	} 

	public xBigArrByte2(byte[][][] other){
		set(other);
	}

	public byte[][][] get(){ return arr; }
	
	public byte get(long index,int index2){
		int maxIndex  =(int)(index/MAXIMUM_ARRAY_SIZE);
		int minorIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		// With MAXIMUM_ARRAY_SIZE 6, index 13 reads chunk 2, slot 1.
		return arr[maxIndex][minorIndex][index2];
	}

	public byte[] get(long index){
		int maxIndex  =(int)(index/MAXIMUM_ARRAY_SIZE);
		int minorIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		return arr[maxIndex][minorIndex];
	}

	public byte[][] getArr(long index,int size){
		/*copies block by block instead of element by element through get()*/
		byte [][] temp=new byte[size][];
		int endArray  =0;
		int start     =(int)(index/MAXIMUM_ARRAY_SIZE);
		int startIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		// endIndex is the position in temp where the current source chunk runs out: either the
		// rest of the starting chunk or the whole request, whichever is smaller.
		int endIndex  =(MAXIMUM_ARRAY_SIZE-(startIndex))<size?(MAXIMUM_ARRAY_SIZE-(startIndex)):size;
		// Each pass copies one chunk's run. With MAXIMUM_ARRAY_SIZE 6, index 4 and size 10, passes
		// copy temp[0..1] from chunk 0, slots 4 and 5, then temp[2..7] from chunk 1, and the tail
		// loop copies temp[8..9] from chunk 2.
		while(size>=(endIndex-endArray)){
			for(int i=endArray;i<endIndex;i++){
				temp[i]=arr[start][startIndex++];
			}
			size-=(endIndex-endArray);
			endArray=endIndex;
			endIndex+=MAXIMUM_ARRAY_SIZE;
			start++;
			startIndex=0;
		}
		// Copies the last run, shorter than a chunk; size is 0 here when the request ended exactly
		// on a chunk boundary.
		for(int i=endArray;i<(endArray+size);i++){
			temp[i]=arr[start][startIndex++];
		}
		return temp;
	}

	public void set(long index,int index2,byte val){
		int maxIndex  =(int)(index/MAXIMUM_ARRAY_SIZE);
		int minorIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		arr[maxIndex][minorIndex][index2]=val;
	}

	public void set(long index,byte[] val){
		int maxIndex  =(int)(index/MAXIMUM_ARRAY_SIZE);
		int minorIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		arr[maxIndex][minorIndex]=val;
	}

	public void set(long index,byte[][] val,int size){
		int start     =(int)(index/MAXIMUM_ARRAY_SIZE);
		int startIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		int endArray  =0;
		int endIndex  =(MAXIMUM_ARRAY_SIZE-(startIndex))<size?(MAXIMUM_ARRAY_SIZE-(startIndex)):size;
		// Same chunk walk as getArr, with the data going the other way: val[0..size-1] lands at
		// this index onward.
		while(size>=(endIndex-endArray)){
			for(int i=endArray;i<endIndex;i++){
				arr[start][startIndex++]=val[i];
			}
			size-=(endIndex-endArray);
			endArray=endIndex;
			endIndex+=MAXIMUM_ARRAY_SIZE;
			start++;
			startIndex=0;
		}
		for(int i=endArray;i<(endArray+size);i++){
			arr[start][startIndex++]=val[i];
		}
	}

	/**
	 * Copies val's first size elements, read from position 0, into this array starting at index,
	 * by reference.
	 */
	public void set(long index,xBigArrByte2 val,long size){
		int start     =(int)(index/MAXIMUM_ARRAY_SIZE);
		int startIndex=(int)(index%MAXIMUM_ARRAY_SIZE);
		long endArray  =0;
		long endIndex  =(MAXIMUM_ARRAY_SIZE-(startIndex))<size?(MAXIMUM_ARRAY_SIZE-(startIndex)):size;
		while(size>=(endIndex-endArray)){
			for(long i=endArray;i<endIndex;i++){
				arr[start][startIndex++]=val.get(i);
			}
			size-=(endIndex-endArray);
			endArray=endIndex;
			endIndex+=MAXIMUM_ARRAY_SIZE;
			start++;
			startIndex=0;
		}
		for(long i=endArray;i<(endArray+size);i++){
			arr[start][startIndex++]=val.get(i);
		}
	}

	public void set(byte[][][] other){
		long size=0;
		// The total element count is the sum of the inner array lengths, so the layout is sized
		// before anything is copied.
		for(int i=0;i<other.length;i++){
			size+=other[i].length;
		}
		int maxMajorIndex=(int)(size/MAXIMUM_ARRAY_SIZE);
		int remainder    =(int)(size%MAXIMUM_ARRAY_SIZE);
		if(remainder==0){
			arr=new byte[maxMajorIndex][][];
			for(int i=0;i<maxMajorIndex;i++)    arr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
		}
		else{
			arr=new byte[maxMajorIndex+1][][];
			for(int i=0;i<maxMajorIndex;i++)    arr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
			arr[maxMajorIndex]=new byte[remainder][];
		}
		length=size;
		long counter=0;
		// Places the inner arrays end to end: lengths 3 and 4 fill positions 0 to 2 and then 3 to
		// 6.
		for(int i=0;i<other.length;i++){
			set(counter,other[i],other[i].length);
			counter+=other[i].length;
		}	
	}
	
	public void redim(long size){
		int maxMajorIndex;
		int  remainder;
		if(size == length) return;
		else{
			int  oldMaxMajorIndex=(int)(length /MAXIMUM_ARRAY_SIZE);
			int  oldarrlength    =arr.length;
			int  oldremainder    =(int)(length %MAXIMUM_ARRAY_SIZE);
			maxMajorIndex        =(int)(size   /MAXIMUM_ARRAY_SIZE);
			remainder            =(int)(size   %MAXIMUM_ARRAY_SIZE);
			int  arrlength;
			if(remainder>0){ 
				arrlength=maxMajorIndex+1;
			}
			else           { 
				arrlength=maxMajorIndex;
			}
			// Same chunk count and same remainder means the layout is unchanged, so nothing is
			// rebuilt.
			if((arrlength==oldarrlength)&&(remainder==oldremainder)) return;
			byte[][][] newarr=new byte[arrlength][][];
			// Only full chunks that exist in both layouts are shared by reference; the last chunks
			// are handled per case below.
			int minimum  =maxMajorIndex<oldMaxMajorIndex?maxMajorIndex:oldMaxMajorIndex;
			for(int i=0;i<minimum;i++){ //copying the full major arrays before copying the partial ones
				newarr[i]=arr[i];
			}
			if(arrlength>oldarrlength){
				for(int i=minimum;i<maxMajorIndex;i++){ 
					newarr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
				}
				if(remainder>0){ 
 					newarr[maxMajorIndex]=new byte[remainder][];
				}
				// When the old last chunk was short, the loop above gave its position a fresh full
				// chunk, so its oldremainder entries are copied in; a full old chunk was already
				// shared.
				if(oldremainder>0){
					for(int i=0;i<oldremainder;i++){
						newarr[oldarrlength-1][i]=arr[oldarrlength-1][i];
					}
				}
			}	
			else if(arrlength==oldarrlength){
				// Same chunk count but a different last chunk: with MAXIMUM_ARRAY_SIZE 6, going
				// from 50 to 53 allocates a last chunk of 5 and copies min(5, 2) = 2 entries. A
				// remainder of 0 counts as a full chunk on either side.
				if(remainder>0){
					newarr[maxMajorIndex]=new byte[remainder][];
				}
				else{
					newarr[arrlength-1]=new byte[MAXIMUM_ARRAY_SIZE][];
					remainder=MAXIMUM_ARRAY_SIZE;
				}
				if(oldremainder==0) oldremainder=MAXIMUM_ARRAY_SIZE;
				minimum=remainder<oldremainder?remainder:oldremainder;
				for(int i=0;i<minimum;i++){
					newarr[oldarrlength-1][i]=arr[oldarrlength-1][i];
				}
			}
			else{
				// When shrinking, the new short last chunk takes the first remainder entries of
				// the old chunk at that position; with no remainder every kept chunk was shared
				// above.
				if(remainder >0){
					newarr[maxMajorIndex]=new byte[remainder][];
					for(int i=0;i<remainder;i++){
						newarr[maxMajorIndex][i]=arr[maxMajorIndex][i];
					}
				}
			}
			// length and arr change only after newarr is complete.
			length=size;
			arr=newarr;
		}
	}

	/**
	 * Unlike redim, allocates every chunk fresh and copies element references one by one, so no
	 * chunk is shared with the old layout.
	 */
	public void redim0(long size){
		if(size == length)    		return;
		else{
			int  maxMajorIndex=(int)(size/MAXIMUM_ARRAY_SIZE);
			int  remainder    =(int)(size%MAXIMUM_ARRAY_SIZE);
		
			byte [][][] newarr;
			if(remainder==0){
				newarr=new byte[(int)(maxMajorIndex)][][];
				for(int i=0;i<maxMajorIndex;i++)    newarr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
			}
			else{
				newarr=new byte[(int)(maxMajorIndex)+1][][];
				for(int i=0;i<maxMajorIndex;i++)    newarr[i]=new byte[MAXIMUM_ARRAY_SIZE][];
				newarr[(int)(maxMajorIndex)]=new byte[remainder][];
			}
			if(size > length){
				// When growing, the old shape fits inside the new one, so iterating the old chunks
				// stays in bounds; when shrinking, the new shape is iterated instead.
				for(int i=0;i<arr.length;i++){
					for(int j=0;j<arr[i].length;j++){
						newarr[i][j]=arr[i][j];
					}
				}
			}
			else if(size < length){
				for(int i=0;i<newarr.length;i++){
					for(int j=0;j<newarr[i].length;j++){
						newarr[i][j]=arr[i][j];
					}
				}
			}
			length=size;
			arr=newarr;
		}
	}

	/**
	 * Compares element references by identity, not byte contents.
	 */
	public boolean isequalA(xBigArrByte2 a1){
		if((length==a1.length)&&(MAXIMUM_ARRAY_SIZE==MAXIMUM_ARRAY_SIZE)&&(arr.length==a1.arr.length)){
			for(int i=0;i<arr.length;i++){
				for(int j=0;j<arr[i].length;j++){
					if(arr[i][j]!=a1.arr[i][j])
						return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Copies the chunk structure but shares each element's byte[] with this array.
	 */
	public Object cloneA(){
		xBigArrByte2 n=new xBigArrByte2(length);
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				n.arr[i][j]=arr[i][j];
			}
		}
		return n;
	}

	public boolean isequal(xBigArrByte2 a1){
		if((length==a1.length)&&(MAXIMUM_ARRAY_SIZE==MAXIMUM_ARRAY_SIZE)&&(arr.length==a1.arr.length)){
			for(int i=0;i<arr.length;i++){
				for(int j=0;j<arr[i].length;j++){
					// A null element matches only another null element.
					if(arr[i][j]==null||a1.arr[i][j]==null){
						if(arr[i][j]!=a1.arr[i][j]) return false;
						continue;
					}
					if(arr[i][j].length!=a1.arr[i][j].length) return false;
					for(int k=0;k<arr[i][j].length;k++){
						if(arr[i][j][k]!=a1.arr[i][j][k])
							return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	public Object clone(){
		xBigArrByte2 n=new xBigArrByte2(length);
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				// Null elements stay null; others get a new byte[] holding the same bytes.
				if(arr[i][j]==null) continue;
				n.arr[i][j]=new byte[arr[i][j].length];
				for(int k=0;k<arr[i][j].length;k++){
					n.arr[i][j][k]=arr[i][j][k];
				}
			}
		}
		return n;
	}

	public void fill(byte val){
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					arr[i][j][k]=val;
				}
			}
		}
	}

	public byte[] minmax(){
		// Starts at the opposite extremes, so with no bytes the result is {Byte.MAX_VALUE,
		// Byte.MIN_VALUE}.
		byte minimum=Byte.MAX_VALUE;
		byte maximum=Byte.MIN_VALUE;
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					maximum=arr[i][j][k]>maximum?arr[i][j][k]:maximum;
					minimum=arr[i][j][k]<minimum?arr[i][j][k]:minimum;
				}
			}
		}
		return new byte[]{minimum,maximum};
	}
	
	public void constrain(byte[] minmax){
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					// The upper bound is applied first, then the lower, so if minmax[0] exceeds
					// minmax[1] every byte ends at minmax[0].
					arr[i][j][k]=arr[i][j][k]>minmax[1]?minmax[1]:arr[i][j][k];
					arr[i][j][k]=arr[i][j][k]<minmax[0]?minmax[0]:arr[i][j][k];
				}
			}
		}
	}

	public double mean(){
		double sum=0;
		long count=0;
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					sum+=arr[i][j][k];
					count++;
				}
			}
		}
		// Divides by the number of bytes summed. With no bytes this gives NaN.
		return sum/count;
	}

	public double[] meanStdDev(){
		double sum=0;
		long count=0;
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					sum+=arr[i][j][k];
					count++;
				}
			}
		}
		// With no bytes, count is 0 and the mean is NaN.
		double mean=sum/count;
		sum=0;
		for(int i=0;i<arr.length;i++){
			for(int j=0;j<arr[i].length;j++){
				if(arr[i][j]==null) continue;
				for(int k=0;k<arr[i][j].length;k++){
					sum+=Math.pow(arr[i][j][k]-mean,2);
				}
			}
		}
		// Divides by count-1, the sample form, so with a single byte the result is NaN.
		double std=Math.sqrt(sum/(count-1));
		return new double[]{mean,std};
	}
}//xBigArrByte2;
