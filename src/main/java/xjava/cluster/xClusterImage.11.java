package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;

public class xClusterImage implements KMeansListener,KMeansListenerB {	
	public static PrintStream ps=System.out;	
	private boolean doLog;
	
	/**
	 * Reorders the clustering results and derives per-cluster neighbour distances, sizes and
	 * optional mean colours. The result layout is the one returned at the end.
	 */
	public static Object[] sortClustData(String sortBy,double[][] coords,double[][] coordsNormd, double[] errors, int[] labels,int[][] clusters, double[][] pixels, boolean isRGB_RowsInd,boolean createHexColours, int coordDepth, int colorChannel)
	{
		boolean isRGBB=createHexColours;
		int colr=colorChannel;
		double[] colOrder=new double[clusters.length];
		if (coordDepth==4) { //rgb
			// For RGB data colOrder is the Euclidean length of the three channels starting at
			// colorChannel. For example, a centroid of (3,4,0) gives 5. Otherwise it is the single
			// value at colorChannel.
			for (int k=0; k < clusters.length; k++) colOrder[k]=Math.sqrt(Math.pow(coords[k][colr+0], 2)+Math.pow(coords[k][colr+1], 2)+Math.pow(coords[k][colr+2], 2));
		}			
		else
			for (int k=0; k < clusters.length; k++) colOrder[k]=coords[k][colr];
		
		int[] clustersOrder=new int[clusters.length];
		for (int j = 0; j < clusters.length; j++) clustersOrder[j]=j; 
		
		if (sortBy!=null) {	
			try {	
				clustersOrder=xInputArgs.parseNvariablesInt(sortBy);	
			} catch (Exception e){
				// not a list of indices: keep the default order
			}
			// A parsed list shorter than the cluster count is padded with the identity tail. For
			// example, "2,0" with 4 clusters becomes {2,0,2,3}. An unparsable sortBy leaves the
			// identity order, which already has full length.
			if(clustersOrder.length<clusters.length) {
				int[] clusterOrder2=new int[clusters.length];
				System.arraycopy(clustersOrder, 0, clusterOrder2, 0, clustersOrder.length);
				for (int ind=clustersOrder.length;ind<clusters.length; ind++) clusterOrder2[ind]=ind;
				clustersOrder=clusterOrder2;
			}

			// A leading 'm' or 's' overrides any parsed list. 'm' orders clusters by colOrder, the
			// RGB centroid magnitude or the single channel value. 's' orders them by member count.
			if (sortBy.charAt(0)=='m')  clustersOrder=xSort.sort(colOrder	);
			else if (sortBy.charAt(0)=='s') {
				int[] colOrderS=new int[clusters.length];
				for (int k=0; k < clusters.length;k++) colOrderS[k]=clusters[k].length;
				colOrderS=xSort.sort(colOrderS);	
				clustersOrder=new int[colOrderS.length];
				// Reads the ascending sort result backwards, so the largest cluster comes first.
				for (int h=0; h< clustersOrder.length;h++) clustersOrder[h]=colOrderS[clustersOrder.length-1-h];
			}
		}
		// Runs on every path, including the default order, so each entry is below clusters.length
		// before it indexes the per-cluster arrays. Only too-large values are changed; duplicates
		// are kept, so one cluster may appear twice and another not at all.
		for (int j = 0; j < clusters.length; j++)if (clustersOrder[j]>=clusters.length) clustersOrder[j]=clusters.length-1; //clamp out-of-range indices to the last cluster

		
		// Every per-cluster array is reordered by the same clustersOrder. Row i of each output
		// then describes the same cluster. Rows are shared, not copied, so the caller's row arrays
		// are reused.
		int[][] clustersSorted=new int[clusters.length][];
		for(int i=0; i< clustersSorted.length;i++) clustersSorted[i]=clusters[clustersOrder[i]];
		clusters=clustersSorted;
		
		double[][] coordsSorted=new double[clusters.length][];
		for(int i=0; i< coordsSorted.length;i++) coordsSorted[i]=
												coords[clustersOrder[i]];
		coords=coordsSorted;
		
		double[][] coordsNormdSorted=new double[clusters.length][];
		for(int i=0; i< coordsNormdSorted.length;i++) coordsNormdSorted[i]=coordsNormd[clustersOrder[i]];
		coordsNormd=coordsNormdSorted;
		
		if (errors!=null) {
			double[] errorsSorted=new double[clusters.length];
			for(int i=0; i< errorsSorted.length;i++) errorsSorted[i]=errors[clustersOrder[i]];
			errors=errorsSorted;
		}
		
		if (labels!=null) {
		int[] nclasses=new int[clusters.length];
		for(int i=0; i< nclasses.length;i++) nclasses[i]=labels[clustersOrder[i]];
		labels=nclasses;
		}
		
		double[] distToNext=new double[clusters.length];
		Arrays.fill(distToNext, Double.MAX_VALUE);
		int[] indNext=new int[clusters.length];
		double[] distToMostDiffN=new double[clusters.length];
		Arrays.fill(distToMostDiffN, Double.MAX_VALUE);
		int[] indDiffN=new int[clusters.length];
		int[] dimDiffN=new int[clusters.length];
		// Runs in O(n²·d) over the reordered normalised centroids. distToNext/indNext hold the
		// Euclidean nearest other cluster. distToMostDiffN/indDiffN/dimDiffN hold the cluster
		// whose largest single-dimension gap is smallest, and that dimension. With one cluster the
		// MAX_VALUE fill stays and the index is 0.
		for(int i=0; i< distToNext.length;i++) { 
			double[] xd=new double[clusters.length];
			double[] xdDimMax=new double[clusters.length];
			int[] dimmax=new int[clusters.length];
			for (int ik=0; ik< xd.length;ik++) {
				for (int k=0; k < coordsNormd[i].length;k++) {
					double diff=coordsNormd[i][k]-coordsNormd[ik][k];
					xd[ik]+=Math.pow(diff,2);
					// The self pair is skipped here, and again in the minimum searches below, so a
					// cluster never counts as its own neighbour.
					if (i!=ik && Math.abs(diff)> xdDimMax[ik]) {
						xdDimMax[ik]=Math.abs(diff);
						dimmax[ik]=k;
					}
				}
				xd[ik]=Math.sqrt(xd[ik]);
			}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xd[ij]< distToNext[i])	{ distToNext[i]=xd[ij]; indNext[i]=ij;}
			// A strict < keeps the lowest index on ties. dimDiffN stays 0 when all gaps to that
			// cluster are zero.
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xdDimMax[ij]< distToMostDiffN[i])	{ distToMostDiffN[i]=xdDimMax[ij]; indDiffN[i]=ij; dimDiffN[i]=dimmax[ij]; }

		}
		
		int[] hexColrs=null;
		// Mean colours are built only for RGB data (coordDepth 4). When isRGB_RowsInd is false,
		// pixels is indexed [pixel][channel]; when true, it is indexed [channel][pixel]. Channel
		// values are truncated to int before averaging. The mean is truncated again for Color,
		// which needs 0–255 per channel.
		if (isRGBB && coordDepth==4) {
			hexColrs=new int[clusters.length];
			if (!isRGB_RowsInd){
				for (int ik=0; ik< hexColrs.length;ik++) {
					int[] clust=clusters[ik];
					float[] colourR=new float[clust.length]; float[] colourG=new float[clust.length]; float[] colourB=new float[clust.length];
					for (int k=0; k < clust.length;k++) {
						colourR[k]+=(int)pixels[clust[k]][colorChannel+0];
						colourG[k]+=(int)pixels[clust[k]][colorChannel+1];
						colourB[k]+=(int)pixels[clust[k]][colorChannel+2];
					}
					double[] ma=xStatistics.meanStdDev(colourR); double[] mb=xStatistics.meanStdDev(colourG); double[] mc=xStatistics.meanStdDev(colourB);
					Color color  = new Color((int)ma[0], (int)mb[0], (int)mc[0]);
					hexColrs[ik]=color.getRGB();
				}
			} else{
				for (int ik=0; ik< hexColrs.length;ik++) {
					int[] clust=clusters[ik];
					float[] colourR=new float[clust.length]; float[] colourG=new float[clust.length]; float[] colourB=new float[clust.length];
					for (int k=0; k < clust.length;k++) {
						colourR[k]+=(int)pixels[colorChannel+0][clust[k]];
						colourG[k]+=(int)pixels[colorChannel+1][clust[k]];
						colourB[k]+=(int)pixels[colorChannel+2][clust[k]];
					}
					double[] ma=xStatistics.meanStdDev(colourR); double[] mb=xStatistics.meanStdDev(colourG); double[] mc=xStatistics.meanStdDev(colourB);
					Color color  = new Color((int)ma[0], (int)mb[0], (int)mc[0]);
					hexColrs[ik]=color.getRGB();
				}
			}	
		}
		int[] csizes=new int[clusters.length];
		for(int i=0; i< csizes.length;i++) csizes[i]=clusters[i].length;

		// The positions in this array are the contract with the callers. hexColrs is null unless
		// RGB colours were requested; errors and labels are null when passed null.
		return new Object[] {clustersOrder	, coords, coordsNormd, distToNext	,indNext	, distToMostDiffN				,indDiffN	, dimDiffN , hexColrs, csizes ,errors, labels,clusters} ;
	}
	
	/**
	 * Same as sortClustData, for cluster members held in long-indexed arrays. pixels must be an
	 * xBigArrDouble2 for [pixel][channel] layout, or an xBigArrDouble[] for [channel][pixel]
	 * layout. Any other type leaves both views null.
	 */
	public static Object[] sortClustDataB(String sortBy,double[][] coords,double[][] coordsNormd, double[] errors, int[] labels,xBigArrLong[] clusters, Object pixels, boolean isRGB_RowsInd,boolean createHexColours, int coordDepth, int colorChannel)
	{
		xBigArrDouble2 pixels2D = null; xBigArrDouble[] pixels3D = null;
		if (pixels instanceof xBigArrDouble2) pixels2D=(xBigArrDouble2) pixels; else if (pixels instanceof xBigArrDouble[]) pixels3D=(xBigArrDouble[]) pixels; 
		boolean isRGBB=createHexColours;
		int colr=colorChannel;
		double[] colOrder=new double[clusters.length];
		if (coordDepth==4) { //rgb
			for (int k=0; k < clusters.length; k++) colOrder[k]=Math.sqrt(Math.pow(coords[k][colr+0], 2)+Math.pow(coords[k][colr+1], 2)+Math.pow(coords[k][colr+2], 2));
		}			
		else
			for (int k=0; k < clusters.length; k++) colOrder[k]=coords[k][colr];
		
		int[] clustersOrder=new int[clusters.length];
		for (int j = 0; j < clusters.length; j++) clustersOrder[j]=j; 
		
		if (sortBy!=null) {	
			try {	
				clustersOrder=xInputArgs.parseNvariablesInt(sortBy);	
			} catch (Exception e){
				// not a list of indices: keep the default order
			}
			if(clustersOrder.length<clusters.length) {
				int[] clusterOrder2=new int[clusters.length];
				System.arraycopy(clustersOrder, 0, clusterOrder2, 0, clustersOrder.length);
				for (int ind=clustersOrder.length;ind<clusters.length; ind++) clusterOrder2[ind]=ind;
				clustersOrder=clusterOrder2;
			}

			if (sortBy.charAt(0)=='m')  clustersOrder=xSort.sort(colOrder	);
			else if (sortBy.charAt(0)=='s') {
				long[] colOrderS=new long[clusters.length];
				for (int k=0; k < clusters.length;k++) colOrderS[k]=clusters[k].length;
				// Sizes are long here, so the long overload of the sort is used. Its result is
				// reversed below for descending order.
				int[] sortedInd=xSort.sort(colOrderS);	
				clustersOrder=new int[colOrderS.length];
				for (int h=0; h< clustersOrder.length;h++) clustersOrder[h]=sortedInd[clustersOrder.length-1-h];
			}
		}
		for (int j = 0; j < clusters.length; j++)if (clustersOrder[j]>=clusters.length) clustersOrder[j]=clusters.length-1; //clamp out-of-range indices to the last cluster

		
		xBigArrLong[] clustersSorted=new xBigArrLong[clusters.length];
		for(int i=0; i< clustersSorted.length;i++) clustersSorted[i]=clusters[clustersOrder[i]];
		clusters=clustersSorted;
		
		double[][] coordsSorted=new double[clusters.length][];
		for(int i=0; i< coordsSorted.length;i++) coordsSorted[i]=
												coords[clustersOrder[i]];
		coords=coordsSorted;
		
		double[][] coordsNormdSorted=new double[clusters.length][];
		for(int i=0; i< coordsNormdSorted.length;i++) coordsNormdSorted[i]=coordsNormd[clustersOrder[i]];
		coordsNormd=coordsNormdSorted;
		
		if (errors!=null) {
			double[] errorsSorted=new double[clusters.length];
			for(int i=0; i< errorsSorted.length;i++) errorsSorted[i]=errors[clustersOrder[i]];
			errors=errorsSorted;
		}
		
		if (labels!=null) {
		int[] nclasses=new int[clusters.length];
		for(int i=0; i< nclasses.length;i++) nclasses[i]=labels[clustersOrder[i]];
		labels=nclasses;
		}
		
		double[] distToNext=new double[clusters.length];
		Arrays.fill(distToNext, Double.MAX_VALUE);
		int[] indNext=new int[clusters.length];
		double[] distToMostDiffN=new double[clusters.length];
		Arrays.fill(distToMostDiffN, Double.MAX_VALUE);
		int[] indDiffN=new int[clusters.length];
		int[] dimDiffN=new int[clusters.length];
		for(int i=0; i< distToNext.length;i++) { 
			double[] xd=new double[clusters.length];
			double[] xdDimMax=new double[clusters.length];
			int[] dimmax=new int[clusters.length];
			for (int ik=0; ik< xd.length;ik++) {
				for (int k=0; k < coordsNormd[i].length;k++) {
					double diff=coordsNormd[i][k]-coordsNormd[ik][k];
					xd[ik]+=Math.pow(diff,2);
					if (i!=ik && Math.abs(diff)> xdDimMax[ik]) {
						xdDimMax[ik]=Math.abs(diff);
						dimmax[ik]=k;
					}
				}
				xd[ik]=Math.sqrt(xd[ik]);
			}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xd[ij]< distToNext[i])	{ distToNext[i]=xd[ij]; indNext[i]=ij;}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xdDimMax[ij]< distToMostDiffN[i])	{ distToMostDiffN[i]=xdDimMax[ij]; indDiffN[i]=ij; dimDiffN[i]=dimmax[ij]; }

		}
		
		int[] hexColrs=null;
		if (isRGBB && coordDepth==4) {
			hexColrs=new int[clusters.length];
			if (!isRGB_RowsInd){
				for (int ik=0; ik< hexColrs.length;ik++) {
					xBigArrLong clust=clusters[ik];
					xBigArrFloat colourR=new xBigArrFloat(clust.length); xBigArrFloat colourG=new xBigArrFloat(clust.length); xBigArrFloat colourB=new xBigArrFloat(clust.length);
					for (long k=0; k < clust.length;k++) {
						colourR.set(k, colourR.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+0));
						colourG.set(k, colourG.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+1));
						colourB.set(k, colourB.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+2));
					}
					double ma=colourR.mean(); double mb=colourG.mean(); double mc=colourB.mean();
					Color color  = new Color((int)ma, (int)mb, (int)mc);
					hexColrs[ik]=color.getRGB();
				}
			} else{
				for (int ik=0; ik< hexColrs.length;ik++) {
					xBigArrLong clust=clusters[ik];
					xBigArrFloat colourR=new xBigArrFloat(clust.length); xBigArrFloat colourG=new xBigArrFloat(clust.length); xBigArrFloat colourB=new xBigArrFloat(clust.length);
					for (long k=0; k < clust.length;k++) {
						colourR.set(k, colourR.get(k)+(int)pixels3D[colorChannel+0].get(clust.get(k)));
						colourG.set(k, colourG.get(k)+(int)pixels3D[colorChannel+1].get(clust.get(k)));
						colourB.set(k, colourB.get(k)+(int)pixels3D[colorChannel+2].get(clust.get(k)));
					}
					double ma=colourR.mean(); double mb=colourG.mean(); double mc=colourB.mean();
					Color color  = new Color((int)ma, (int)mb, (int)mc);
					hexColrs[ik]=color.getRGB();
				}
			}	
		}
		// Sizes stay long because a cluster may hold more members than an int can count.
		long[] csizes=new long[clusters.length];
		for(int i=0; i< csizes.length;i++) csizes[i]=clusters[i].length;

		return new Object[] {clustersOrder	, coords, coordsNormd, distToNext	,indNext	, distToMostDiffN				,indDiffN	, dimDiffN , hexColrs, csizes ,errors, labels,clusters} ;
	}
	
	/**
	 * Returns the fraction of mask voxels that have at least one 4-connected (2D) or 6-connected
	 * (3D) in-range neighbour outside the mask. The mask is flat and x-fastest, with length
	 * xsize*ysize*zsize. An empty mask gives 0/0, which is NaN.
	 */
	public static double ratioSurface(int xsize, int ysize,	int zsize, boolean[] binaryMask) {
		int[] crownbor = null;
		int surface = 0;
		int index = 0;
		int tot = 0;
		int[] xdiffs, ydiffs;
		int[] neighbors;
		boolean isInRegion;	
		if (zsize==1){
			Object[] nb = createNeighbours(xsize, ysize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2];
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					isInRegion = binaryMask[index];
					if (isInRegion) {
						tot++;
						// crownbor only acts as a stop flag. It is set on the first outside
						// neighbour, so each boundary voxel is counted once, and it is reset after
						// each voxel.
						for (int k = 0; crownbor==null && k < neighbors.length; k++) {
							long nlyx = index + neighbors[k];
							// The coordinate check keeps a flat offset from wrapping onto the next
							// row or slice. Neighbours beyond the volume edge are ignored, so they
							// do not mark a voxel as boundary.
							boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
									&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize;
							if (inRange && !binaryMask[(int) nlyx])  {		//one neighbour outside the region is enough, so the search stops here
								crownbor = xdiffs;
								surface++;
							}
						}
						crownbor = null;
					}
					index++;
				}
			}

		} else{

			Object[] nb = createNeighbours(xsize,ysize, zsize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2]; int[] zdiffs=(int[])nb[3];
			
			for (int z = 0; z < zsize; z++) {
				for (int y = 0; y < ysize; y++) {
					for (int x = 0; x < xsize; x++) {
						isInRegion = binaryMask[index];
						if (isInRegion) {
							tot++;
							for (int k = 0; crownbor==null && k < neighbors.length; k++) {
								boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
										&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize
										&& 0 <= z + zdiffs[k] && z + zdiffs[k] < zsize;
								if (inRange && !binaryMask[index + neighbors[k]]) {		//one neighbour outside the region is enough, so the search stops here
									crownbor = xdiffs;
									surface++;
								}
							}
							crownbor = null;
						}
						index++;
					}
				}
			}
		}
		return (double) surface /tot;
	}
	
	
	/**
	 * Same as ratioSurface for a long-indexed mask. Counters stay int, so tot and surface count at
	 * most Integer.MAX_VALUE voxels.
	 */
	public static double ratioSurfaceB(int xsize, int ysize,	int zsize, xBigArrBoolean binaryMask) {
		int[] crownbor = null;
		int surface = 0;
		long index = 0;
		int tot = 0;
		int[] xdiffs, ydiffs;
		int[] neighbors;
		boolean isInRegion;	
		if (zsize==1){
			Object[] nb = createNeighbours(xsize, ysize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2];
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					isInRegion = binaryMask.get(index);
					if (isInRegion) {
						tot++;
						for (int k = 0; crownbor==null && k < neighbors.length; k++) {
							boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
									&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize;
							if (inRange && !binaryMask.get( index + neighbors[k]))  {		//one neighbour outside the region is enough, so the search stops here
								crownbor = xdiffs;
								surface++;
							}
						}
						crownbor = null;
					}
					index++;
				}
			}

		} else{

			Object[] nb = createNeighbours(xsize,ysize, zsize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2]; int[] zdiffs=(int[])nb[3];
			
			for (int z = 0; z < zsize; z++) {
				for (int y = 0; y < ysize; y++) {
					for (int x = 0; x < xsize; x++) {
						isInRegion = binaryMask.get(index);
						if (isInRegion) {
							tot++;
							for (int k = 0; crownbor==null && k < neighbors.length; k++) {
								boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
										&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize
										&& 0 <= z + zdiffs[k] && z + zdiffs[k] < zsize;
								if (inRange && !binaryMask.get( index + neighbors[k])) {		//one neighbour outside the region is enough, so the search stops here
									crownbor = xdiffs;
									surface++;
								}
							}
							crownbor = null;
						}
						index++;
					}
				}
			}
		}
		return (double) surface /tot;
	}
	
	/**
	 * Builds the 4 edge neighbours in the order (0,-1), (-1,0), (1,0), (0,1). Flat offsets use the
	 * row step xsize; for xsize 10 the offsets are -10, -1, 1, 10. ysize is not used.
	 */
	public static Object[] createNeighbours(int xsize, int ysize) {
		int[] xdiffs = new int[4];
		int[] ydiffs = new int[4];
		int n = 0;
		for (int y = -1; y <= 1; y++) {
			for (int x = -1; x <= 1; x++) {
				if (Math.abs(x) + Math.abs(y) == 1) {
					xdiffs[n] = x;
					ydiffs[n] = y;
					n++;
				}
			}
		}

		int[] neighbors = new int[xdiffs.length];
		int vstep = xsize;
		for (int i = 0; i < neighbors.length; i++) {
			neighbors[i] = xdiffs[i] + ydiffs[i] * vstep;
		}
		return new Object[]{neighbors,xdiffs, ydiffs};
	}

	/**
	 * Builds the 6 face neighbours. Flat offset = dx + dy·xsize + dz·xsize·ysize; for a 10×20
	 * slice, dz=1 gives 200.
	 */
	public static Object[] createNeighbours(int xsize, int ysize,int zsize) {
		int[] xdiffs = new int[6];
		int[] ydiffs = new int[6];
		int[] zdiffs = new int[6];

		int n = 0;
		for (int z = -1; z <= 1; z++) {
			for (int y = -1; y <= 1; y++) {
				for (int x = -1; x <= 1; x++) {
					if (Math.abs(x) + Math.abs(y) + Math.abs(z) == 1) {
						xdiffs[n] = x;
						ydiffs[n] = y;
						zdiffs[n] = z;
						n++;
					}
				}
			}
		}

		int[] neighbors = new int[xdiffs.length];
		int vstep = xsize;
		int fstep = xsize * ysize;
		for (int i = 0; i < neighbors.length; i++) {
			neighbors[i] = xdiffs[i] + ydiffs[i] * vstep + zdiffs[i] * fstep;
		}
		return new Object[]{neighbors,xdiffs, ydiffs,zdiffs};
	}

	
	/**
	 * Messages are printed to ps only when doLog is set; otherwise they are dropped.
	 */
	public void kmeansMessage(String msg) {
		if (doLog) ps.println(msg);
	}
	
	
}
