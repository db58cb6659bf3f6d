package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xInputArgs;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;

/**
 * Static helpers for ordering k-means cluster results and measuring region surfaces. Methods
 * ending in B take the xBig* large-array types.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
	/**
	 * This stream is static, so replacing it redirects the log for every instance.
	 */
	public static PrintStream ps=System.out;
	
	private boolean doLog=false;
	
	/**
	 * Reorders cluster results by one permutation and adds neighbour and colour summaries. Callers
	 * read the result by position: 0 sortedCut, 1 C, 2 zC, 3 minNeigh, 4 minNeighIx, 5 minMaxDst,
	 * 6 minMaxDstIx, 7 minMaxDstDim, 8 avgCol, 9 clSize, 10 zAR, 11 zIN, 12 clus. Any change to
	 * that order must be made in both variants.
	 */
	public static Object[] sortClustData(String sortClusters, float[][] C, float[][] zC, double[] zAR, int[] zIN, int[][] clus, float[][] prArr, boolean isTP, boolean doColors, int prDate, int channs) {
		float[] k1=new float[clus.length];
		// The sort key is the Euclidean length of the three centroid values starting at channs, so
		// (3,4,0) gives 5. Otherwise the key is the single value at channs.
		if (prDate==4) {
			for (int c=0; c<clus.length; c++) {
				int ch=channs;
				k1[c]=(float)Math.sqrt(Math.pow(C[c][ch+0], 2)+Math.pow(C[c][ch+1], 2)+Math.pow(C[c][ch+2], 2));
			}
		} else {
			for (int c=0; c<clus.length; c++)
				k1[c]=(float)C[c][channs];
		}
		//default order is the cluster index, optionally overridden by sortClusters
		int[] sortedCut=new int[clus.length];
		for (int s=0; s<clus.length; s++)
			sortedCut[s]=s;
		if (sortClusters!=null) {
			// If parsing throws, the identity order is kept. Entries are not checked for
			// duplicates, and a shorter list is padded with identity indices, so "2,0" with four
			// clusters gives {2,0,2,3}.
			try {sortedCut=xInputArgs.parseNvariablesInt(sortClusters);}
			catch (Exception e) {}
			if (sortedCut.length<clus.length) {
				int[] sortedCut2=new int[clus.length];
				System.arraycopy(sortedCut, 0, sortedCut2, 0, sortedCut.length);
				for (int s2=sortedCut.length; s2<clus.length; s2++)
					sortedCut2[s2]=s2;
				sortedCut=sortedCut2;
			}
			if (sortClusters.charAt(0)=='m')//sort by mean
				sortedCut=xSort.sort(k1);
			else if (sortClusters.charAt(0)=='s')//sort by size
			{
				int[] sortedCut3=new int[clus.length];
				for (int ss=0; ss<clus.length; ss++)
					sortedCut3[ss]=clus[ss].length;
				// The same array first holds the sizes and is then overwritten by the order.
				sortedCut3=xSort.sort(sortedCut3);
				sortedCut=new int[sortedCut3.length];
				// This reverses the order returned by xSort.sort, so size mode runs opposite to
				// mean mode.
				for (int s4=0; s4<sortedCut.length; s4++)
					sortedCut[s4]=sortedCut3[sortedCut.length-1-s4];
			}
		}
		// Indices past the last cluster are clamped to it, and entries beyond clus.length are
		// ignored.
		for (int s3=0; s3<clus.length; s3++)
			if (sortedCut[s3]>=clus.length) sortedCut[s3]=clus.length-1;
		// Every parallel array is permuted with the same sortedCut, so index s names the same
		// cluster in all outputs. zC must be non-null. zAR and zIN are optional and come back null
		// when passed null.
		int[][] cluss=new int[clus.length][];
		for (int s6=0; s6<clus.length; s6++)
			cluss[s6]=clus[sortedCut[s6]];
		clus=cluss;
		float[][] cents1=new float[cluss.length][];
		for (int s7=0; s7<cluss.length; s7++)
			cents1[s7]=C[sortedCut[s7]];
		C=cents1;
		float[][] newZC=new float[cluss.length][];
		for (int cc=0; cc<cluss.length; cc++)
			newZC[cc]=zC[sortedCut[cc]];
		zC=newZC;
		if (zAR!=null) {
			double[] newAR=new double[cluss.length];
			for (int aa=0; aa<cluss.length; aa++)
				newAR[aa]=zAR[sortedCut[aa]];
			zAR=newAR;
		}
		if (zIN!=null) {
			int[] newIN=new int[cluss.length];
			for (int i2=0; i2<cluss.length; i2++)
				newIN[i2]=zIN[sortedCut[i2]];
			zIN=newIN;
		}
		double[] minNeigh=new double[cluss.length];
		// With a single cluster no other centroid exists, so minNeigh and minMaxDst stay
		// Double.MAX_VALUE and their index arrays stay 0.
		Arrays.fill(minNeigh, Double.MAX_VALUE);
		int[] minNeighIx=new int[cluss.length];
		double[] minMaxDst=new double[cluss.length];
		Arrays.fill(minMaxDst, Double.MAX_VALUE);
		int[] minMaxDstIx=new int[cluss.length];
		// For each cluster this keeps two nearest neighbours among the other centroids. minNeigh
		// holds the Euclidean distance; minMaxDst holds the smallest, over the other clusters, of
		// the largest single-coordinate gap. For example, with C0=(0,0), C1=(3,1) and C2=(1,5),
		// cluster 0 gets minNeigh=sqrt(10)≈3.16 with Ix 1, and minMaxDst=3 with Ix 1 and Dim 0.
		int[] minMaxDstDim=new int[C.length];
		for (int cc=0; cc<cluss.length; cc++) {
			double[] dsts=new double[cluss.length];
			double[] minMaxDst2=new double[cluss.length];
			int[] minMaxDstDim2=new int[cluss.length];
			for (int cc2=0; cc2<cluss.length; cc2++) {
				// Each centroid compared must have at least C[cc].length values.
				for (int cc3=0; cc3<C[cc].length; cc3++) {
					double diff=(C[cc][cc3]-C[cc2][cc3]);
					dsts[cc2]+=Math.pow(diff, 2);
					if (cc!=cc2 && Math.abs(diff)>minMaxDst2[cc2]) {
						minMaxDst2[cc2]=Math.abs(diff);
						minMaxDstDim2[cc2]=cc3;
					}
				}
				dsts[cc2]=Math.sqrt(dsts[cc2]);
			}
			for (int cc2=0; cc2<cluss.length; cc2++) {
				if (cc!=cc2 && dsts[cc2]<minNeigh[cc]) {
					minNeigh[cc]=dsts[cc2];
					minNeighIx[cc]=cc2;
				}
				if (cc!=cc2 && minMaxDst2[cc2]<minMaxDst[cc]) {
					minMaxDst[cc]=minMaxDst2[cc2];
					minMaxDstIx[cc]=cc2;
					minMaxDstDim[cc]=minMaxDstDim2[cc2];
				}
			}
		}
		int[] avgCol=null;
		// Colours are built only for three-channel data. In every other case avgCol is returned as
		// null.
		if (doColors && prDate==4) {
			//extract average color of each cluster
			avgCol=new int[cluss.length];
			// When isTP is false, prArr is indexed [pixel][channel]. When it is true, prArr is
			// indexed [channel][pixel].
			if (!isTP) {
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					int[] clust=cluss[c];
					//for each site in that cluster
					float[] rs=new float[clust.length];
					float[] gs=new float[clust.length];
					float[] bs=new float[clust.length];
					for (int cl=0; cl<clust.length; cl++) {
						// Channel values are truncated to int before averaging, and the means are
						// truncated again. Color rejects components outside 0..255.
						rs[cl]+=(int)prArr[clust[cl]][channs+0];
						gs[cl]+=(int)prArr[clust[cl]][channs+1];
						bs[cl]+=(int)prArr[clust[cl]][channs+2];
					}
					double[] meanR=xStatistics.meanStdDev(rs);
					double[] meanG=xStatistics.meanStdDev(gs);
					double[] meanB=xStatistics.meanStdDev(bs);
					avgCol[c]=new Color((int)meanR[0], (int)meanG[0], (int)meanB[0]).getRGB();
				}
			} else
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					int[] clust=cluss[c];
					//for each site in that cluster
					float[] rs=new float[clust.length];
					float[] gs=new float[clust.length];
					float[] bs=new float[clust.length];
					for (int cl=0; cl<clust.length; cl++) {
						rs[cl]+=(int)prArr[channs+0][clust[cl]];
						gs[cl]+=(int)prArr[channs+1][clust[cl]];
						bs[cl]+=(int)prArr[channs+2][clust[cl]];
					}
					double[] meanR=xStatistics.meanStdDev(rs);
					double[] meanG=xStatistics.meanStdDev(gs);
					double[] meanB=xStatistics.meanStdDev(bs);
					avgCol[c]=new Color((int)meanR[0], (int)meanG[0], (int)meanB[0]).getRGB();
				}
		}
		int[] clSize=new int[cluss.length];
		for (int s=0; s<cluss.length; s++)
			clSize[s]=cluss[s].length;
		return new Object[] {sortedCut, C, zC, minNeigh, minNeighIx, minMaxDst, minMaxDstIx, minMaxDstDim, avgCol, clSize, zAR, zIN, clus};
	}
	/**
	 * This is the same contract as sortClustData, using long-indexed cluster members. clSize here
	 * is a long[].
	 */
	public static Object[] sortClustDataB(String sortClusters, float[][] C, float[][] zC, double[] zAR, int[] zIN, xBigArrLong[] clus, Object prArr, boolean isTP, boolean doColors, int prDate, int channs) {
		xBigArrFloat2 prArr2=null;
		xBigArrFloat[] prArr3=null;
		// A non-TP call needs an xBigArrFloat2 and a TP call needs an xBigArrFloat[]. With any
		// other type the matching reference stays null.
		if (prArr instanceof xBigArrFloat2)
			prArr2=(xBigArrFloat2)prArr;
		else if (prArr instanceof xBigArrFloat[])
			prArr3=(xBigArrFloat[])prArr;
		float[] k1=new float[clus.length];
		if (prDate==4) {
			for (int c=0; c<clus.length; c++) {
				int ch=channs;
				k1[c]=(float)Math.sqrt(Math.pow(C[c][ch+0], 2)+Math.pow(C[c][ch+1], 2)+Math.pow(C[c][ch+2], 2));
			}
		} else {
			for (int c=0; c<clus.length; c++)
				k1[c]=(float)C[c][channs];
		}
		//default order is the cluster index, optionally overridden by sortClusters
		int[] sortedCut=new int[clus.length];
		for (int s=0; s<clus.length; s++)
			sortedCut[s]=s;
		if (sortClusters!=null) {
			try {sortedCut=xInputArgs.parseNvariablesInt(sortClusters);}
			catch (Exception e) {}
			if (sortedCut.length<clus.length) {
				int[] sortedCut2=new int[clus.length];
				System.arraycopy(sortedCut, 0, sortedCut2, 0, sortedCut.length);
				for (int s2=sortedCut.length; s2<clus.length; s2++)
					sortedCut2[s2]=s2;
				sortedCut=sortedCut2;
			}
			if (sortClusters.charAt(0)=='m')//sort by mean
				sortedCut=xSort.sort(k1);
			else if (sortClusters.charAt(0)=='s')//sort by size
			{
				long[] sortedCut3=new long[clus.length];
				for (int ss=0; ss<clus.length; ss++)
					sortedCut3[ss]=clus[ss].length;
				int[] sortedCutI=xSort.sort(sortedCut3);
				sortedCut=new int[sortedCut3.length];
				for (int s4=0; s4<sortedCut.length; s4++)
					sortedCut[s4]=sortedCutI[sortedCut.length-1-s4];
			}
		}
		for (int s3=0; s3<clus.length; s3++)
			if (sortedCut[s3]>=clus.length) sortedCut[s3]=clus.length-1;
		xBigArrLong[] cluss=new xBigArrLong[clus.length];
		for (int s6=0; s6<clus.length; s6++)
			cluss[s6]=clus[sortedCut[s6]];
		clus=cluss;
		float[][] cents1=new float[cluss.length][];
		for (int s7=0; s7<cluss.length; s7++)
			cents1[s7]=C[sortedCut[s7]];
		C=cents1;
		float[][] newZC=new float[cluss.length][];
		for (int cc=0; cc<cluss.length; cc++)
			newZC[cc]=zC[sortedCut[cc]];
		zC=newZC;
		if (zAR!=null) {
			double[] newAR=new double[cluss.length];
			for (int aa=0; aa<cluss.length; aa++)
				newAR[aa]=zAR[sortedCut[aa]];
			zAR=newAR;
		}
		if (zIN!=null) {
			int[] newIN=new int[cluss.length];
			for (int i2=0; i2<cluss.length; i2++)
				newIN[i2]=zIN[sortedCut[i2]];
			zIN=newIN;
		}
		double[] minNeigh=new double[cluss.length];
		Arrays.fill(minNeigh, Double.MAX_VALUE);
		int[] minNeighIx=new int[cluss.length];
		double[] minMaxDst=new double[cluss.length];
		Arrays.fill(minMaxDst, Double.MAX_VALUE);
		int[] minMaxDstIx=new int[cluss.length];
		int[] minMaxDstDim=new int[C.length];
		for (int cc=0; cc<cluss.length; cc++) {
			double[] dsts=new double[cluss.length];
			double[] minMaxDst2=new double[cluss.length];
			int[] minMaxDstDim2=new int[cluss.length];
			for (int cc2=0; cc2<cluss.length; cc2++) {
				for (int cc3=0; cc3<C[cc].length; cc3++) {
					double diff=(C[cc][cc3]-C[cc2][cc3]);
					dsts[cc2]+=Math.pow(diff, 2);
					if (cc!=cc2 && Math.abs(diff)>minMaxDst2[cc2]) {
						minMaxDst2[cc2]=Math.abs(diff);
						minMaxDstDim2[cc2]=cc3;
					}
				}
				dsts[cc2]=Math.sqrt(dsts[cc2]);
			}
			for (int cc2=0; cc2<cluss.length; cc2++) {
				if (cc!=cc2 && dsts[cc2]<minNeigh[cc]) {
					minNeigh[cc]=dsts[cc2];
					minNeighIx[cc]=cc2;
				}
				if (cc!=cc2 && minMaxDst2[cc2]<minMaxDst[cc]) {
					minMaxDst[cc]=minMaxDst2[cc2];
					minMaxDstIx[cc]=cc2;
					minMaxDstDim[cc]=minMaxDstDim2[cc2];
				}
			}
		}
		int[] avgCol=null;
		if (doColors && prDate==4) {
			//extract average color of each cluster
			avgCol=new int[cluss.length];
			if (!isTP) {
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					xBigArrLong bal=cluss[c];
					//for each site in that cluster
					xBigArrFloat rs=new xBigArrFloat(bal.length);
					xBigArrFloat gs=new xBigArrFloat(bal.length);
					xBigArrFloat bs=new xBigArrFloat(bal.length);
					for (long cl=0; cl<bal.length; cl++) {
						rs.set(cl, rs.get(cl)+(int)prArr2.get(bal.get(cl), channs+0));
						gs.set(cl, gs.get(cl)+(int)prArr2.get(bal.get(cl), channs+1));
						bs.set(cl, bs.get(cl)+(int)prArr2.get(bal.get(cl), channs+2));
					}
					double meanR=rs.mean();
					double meanG=gs.mean();
					double meanB=bs.mean();
					avgCol[c]=new Color((int)meanR, (int)meanG, (int)meanB).getRGB();
				}
			} else
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					xBigArrLong bal=cluss[c];
					//for each site in that cluster
					xBigArrFloat rs=new xBigArrFloat(bal.length);
					xBigArrFloat gs=new xBigArrFloat(bal.length);
					xBigArrFloat bs=new xBigArrFloat(bal.length);
					for (long cl=0; cl<bal.length; cl++) {
						rs.set(cl, rs.get(cl)+(int)prArr3[channs+0].get(bal.get(cl)));
						gs.set(cl, gs.get(cl)+(int)prArr3[channs+1].get(bal.get(cl)));
						bs.set(cl, bs.get(cl)+(int)prArr3[channs+2].get(bal.get(cl)));
					}
					double meanR=rs.mean();
					double meanG=gs.mean();
					double meanB=bs.mean();
					avgCol[c]=new Color((int)meanR, (int)meanG, (int)meanB).getRGB();
				}
		}
		long[] clSize=new long[cluss.length];
		for (int s=0; s<cluss.length; s++)
			clSize[s]=cluss[s].length;
		return new Object[] {sortedCut, C, zC, minNeigh, minNeighIx, minMaxDst, minMaxDstIx, minMaxDstDim, avgCol, clSize, zAR, zIN, clus};
	}
	
	/**
	 * Returns the fraction of the region pixels which are exposed to the exterior.
	 */
	public static double ratioSurface(int imageWidth, int imageHeight, int slices, boolean[] whichRegPx) {
		//cluster surfaces
		int nr_rp=0;
		int exterior=0;
		if (slices==1) {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			for (int i=0, y=0; y<imageHeight; y++)
				for (int x=0; x<imageWidth; x++, i++)
					if (whichRegPx[i]) {//for all region pixels
						nr_rp++;
						boolean extProb=false;
						// The scan stops at the first outside neighbour, because one is enough to
						// count the pixel.
						for (int cn=0; !extProb && cn<neighbours.length; cn++) {
							// Without this bounds check, the flat offset would wrap to the
							// adjacent row; for example, x=0 with ne_x=-1 would read the last
							// pixel of the previous row.
							if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight) {//if the neighbour is in the image
								if (!whichRegPx[i+neighbours[cn]])
									extProb=true;
							}
						}
						if (extProb)
							exterior++;
					}
		} else {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight, slices);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			int[] ne_z=(int[])neigOF[3];
			for (int i=0, z=0; z<slices; z++)
				for (int y=0; y<imageHeight; y++)
					for (int x=0; x<imageWidth; x++, i++)
						if (whichRegPx[i]) {//for all region pixels
							nr_rp++;
							boolean extProb=false;
							for (int cn=0; !extProb && cn<neighbours.length; cn++) {
								if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight &&
										0<=z+ne_z[cn] && z+ne_z[cn]<slices) {//if the neighbour is in the image
									if (!whichRegPx[i+neighbours[cn]])
										extProb=true;
								}
							}
							if (extProb)
								exterior++;
						}
		}
		return (double)exterior/(double)nr_rp;
	}
	/**
	 * Returns the fraction of the region pixels which are exposed to the exterior.
	 */
	public static double ratioSurfaceB(int imageWidth, int imageHeight, int slices, xBigArrBoolean whichRegPx2) {
		//cluster surfaces
		int nr_rp=0;
		int exterior=0;
		if (slices==1) {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			for (long i=0, y=0; y<imageHeight; y++)
				for (long x=0; x<imageWidth; x++, i++)
					if (whichRegPx2.get(i)) {//for all region pixels
						nr_rp++;
						boolean extProb=false;
						for (int cn=0; !extProb && cn<neighbours.length; cn++) {
							if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight) {//if the neighbour is in the image
								if (!whichRegPx2.get(i+neighbours[cn]))
									extProb=true;
							}
						}
						if (extProb)
							exterior++;
					}
		} else {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight, slices);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			int[] ne_z=(int[])neigOF[3];
			for (long i=0, z=0; z<slices; z++)
				for (long y=0; y<imageHeight; y++)
					for (long x=0; x<imageWidth; x++, i++)
						if (whichRegPx2.get(i)) {//for all region pixels
							nr_rp++;
							boolean extProb=false;
							for (int cn=0; !extProb && cn<neighbours.length; cn++) {
								if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight &&
										0<=z+ne_z[cn] && z+ne_z[cn]<slices) {//if the neighbour is in the image
									if (!whichRegPx2.get(i+neighbours[cn]))
										extProb=true;
								}
							}
							if (extProb)
								exterior++;
						}
		}
		return (double)exterior/(double)nr_rp;
	}
	
	/**
	 * Builds the 4-connected offsets in the order up, left, right, down. With width 10 the offsets
	 * are {-10,-1,1,10}.
	 */
	public static Object[] createNeighbours(int imageWidth, int imageHeight) {
		int[] ne_x=new int[4];
		int[] ne_y=new int[4];
		for (int i=0, nn=-1; nn<=1; nn++)
			for (int ne=-1; ne<=1; ne++)
				if (Math.abs(ne)+Math.abs(nn)==1) {//exclude the corner neighbours for regional surface detection
					ne_x[i]=ne;
					ne_y[i]=nn;
					i++;
				}
		int[] neighbours=new int[ne_x.length];
		for (int i=0; i<neighbours.length; i++)
			neighbours[i]=ne_x[i]+ne_y[i]*imageWidth;
		return new Object[] {neighbours, ne_x, ne_y};
	}
	/**
	 * Builds the 6 face neighbours. With width 10 and height 5 the offsets are
	 * {-50,-10,-1,1,10,50}.
	 */
	public static Object[] createNeighbours(int imageWidth, int imageHeight, int slices) {
		int[] ne_x=new int[6];
		int[] ne_y=new int[6];
		int[] ne_z=new int[6];
		for (int i=0, sl=-1; sl<=1; sl++)
			for (int nn=-1; nn<=1; nn++)
				for (int ne=-1; ne<=1; ne++)
					if (Math.abs(ne)+Math.abs(nn)+Math.abs(sl)==1) {//exclude the corner neighbours for regional surface detection
						ne_x[i]=ne;
						ne_y[i]=nn;
						ne_z[i]=sl;
						i++;
					}
		int[] neighbours=new int[ne_x.length];
		for (int i=0; i<neighbours.length; i++)
			neighbours[i]=ne_x[i]+ne_y[i]*imageWidth+ne_z[i]*imageWidth*imageHeight;
		return new Object[] {neighbours, ne_x, ne_y, ne_z};
	}
	public void kmeansMessage(String mess) {
		if (doLog)
			ps.println(mess);
	}
	
}
