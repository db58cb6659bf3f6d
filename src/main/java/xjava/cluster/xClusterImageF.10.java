package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xConvertArr;
import xjava.utilities.xStatistics;

/**
 * Clusters index images or volumes and derives per-group statistics (means, neighbours, colours,
 * surface ratios) for the k-means listeners it implements.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB{

	
	
	/******************************************
	 * clustering images from a file or a directory of files
	 * An optional mask selects the points that are used.
	 */	
	public static Object[] clusterFromFiles(String indexFile, boolean[][] mask, int[] dims){
		// A directory is read as a volume. Anything else is read as a single image.
		if( new File( indexFile ).isDirectory() ){
			int[][] maps=null;
			xBigArrInt maps_bai=null;
			Object[] indexData= xImageVolIO.nreadVolX( indexFile ) ; // dims: x,y,z		
			if ( indexData[0] instanceof int[][] )
				maps = (int[][]) indexData[0];
			else if ( indexData[0] instanceof float[][] )
				maps = xConvertArr.arr22int( (float[][]) indexData[0] );
			final int dimx= ((int[])indexData[1])[0];
			final int dimy= ((int[])indexData[1])[1];
			final int dimz= ((int[])indexData[1])[2];
			// When dims is null, no size check is made.
			if (dims != null && ( dimx != dims[0] || dimy != dims[1] || dimz != dims[2] ))
				throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size (" + dimx + ", " + dimy + ", " + dimz + ") than maps (" + dims[0] + ", " + dims[1] + ", " + dims[2] + ")********");
			
			// use points with mask
			if ( mask != null &&  !(mask.length!=0 && mask[0]==null) ){
				// The mask must match the maps in both the row count and the length of the first
				// row.
				if ( mask.length != maps.length || (mask.length > 0 && mask[0].length != maps[0].length) )
					if ( mask.length > 0 ){
						throw new IllegalArgumentException("******** Error clustering: mask (" + mask.length + ", " + mask[0].length + ") has not " +
								"the same length as images (" + maps.length + ", " + maps[0].length + ") ********");
					} else {
						throw new IllegalArgumentException("******** Error clustering: mask " + mask.length + " has not the same length as images " + maps.length + " ********");
					}
				// n counts the true mask entries. The buffer holds every point and is cut down to
				// n afterwards, so row-by-row order is kept. Example: mask {T,F},{T,T} gives 3
				// values.
				long n=0;
				// The size is built as a long before multiplying, so slice count times row length
				// can exceed the int range. All rows are taken to have the length of the first.
				maps_bai= new xBigArrInt( (long) maps.length * maps[0].length );
				for (int i=0; i<mask.length; i++)
					for (int j=0; j<mask[i].length; j++)
						if ( mask[i][j] )
							maps_bai.set(n++, maps[i][j]);
				maps_bai.redim(n);
			}
			
			return transformToIndicesB( maps_bai );
		} else {
			int[] maps=null;
			Object[] indexData= xImageVolIO.readImaX( indexFile ) ; // dims: x,y,z		
			if ( indexData[0] instanceof int[] )
				maps = (int[]) indexData[0];
			else if ( indexData[0] instanceof float[] )
				maps = xConvertArr.arr2int( (int[]) indexData[0] );
			final int dimx= ((int[])indexData[1])[0];
			final int dimy= ((int[])indexData[1])[1];
			final int dimz= ((int[])indexData[2])[1];
			// A single image only fits dims whose third entry is 1.
			if (dims!= null && ( dimx != dims[0] || dimy != dims[1] || 1 != dims[2] ))
				throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + indexFile + "\" with other size" +
						" (" + dimx + ", " + dimy + ") than maps (" + dims[0] + ", " + dims[1] + ")********");
			
			// use points with mask
			if (mask != null){
				if (mask.length != maps.length )
					throw new IllegalArgumentException("******** Error clustering: mask " + mask.length + "has not " +
							"the same length as " + "images " + maps.length + " ********");
				// newmaps holds all points; only the first n are copied into an array of exact
				// size.
				int[] newmaps= new int[ maps.length ];
				int n=0;
				for (int i=0; i<mask[0].length; i++)
					if ( mask[0][i] )
						newmaps[n++]=maps[i];
				maps= new int[n];
				for (int i=0; i<maps.length; i++)
					maps[i]= newmaps[i];
			}
			
			return transformToIndicesB( new xBigArrInt( maps ) );
		}
	}
	
	/*
	 * For each group finds the group with the minimal deviation of the means.
	 * Returns means, std devs, nearest neighbours, max deviations, mean colours,
	 * group sizes, surface ratios and the groups.
	 */
	public static Object[] calcMinDeviations(float[][] data, boolean transpose, int[][] groups, int noDims, int noColorStart, boolean withMeanCol, int[] notMask, double[] ratios){
		// number of variables per element
		int nrVariables;
		// transpose false means data[element][variable]; true means data[variable][element].
		if (transpose==false)
			nrVariables=data[0].length;
		else
			nrVariables=data.length;
		float[][] mean = new float[groups.length][nrVariables];
		float[][] stdDev = new float[groups.length][nrVariables];
		// mean and std dev per group and variable
		if (transpose==false)
			for (int i=0; i<groups.length; i++){
				int[] f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					// A fresh array is made per variable, so += starts from zero and acts as a
					// plain copy.
					float[] stat_temp = new float[ f.length ];
					for (int ff=0; ff<f.length; ff++)
						stat_temp[ff]+= data[f[ff]][ii];
					double[] meanPixelPerFile=xStatistics.meanStdDev( stat_temp );
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		else
			for (int i=0; i<groups.length; i++){
				int[] f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					float[] stat_temp = new float[ f.length ];
					for (int ff=0; ff<f.length; ff++)
						stat_temp[ff]+= data[ii][f[ff]];
					double[] meanPixelPerFile=xStatistics.meanStdDev( stat_temp );
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		// use means -> neighbour
		double[] distNearestNeighbour = new double[ groups.length ];
		// Starting at MAX_VALUE lets any real distance replace it on the first comparison.
		Arrays.fill(distNearestNeighbour, Double.MAX_VALUE);
		int[] nearestNeighbour = new int[ groups.length ];
		double[] maxNextDevi = new double[ groups.length ];
		Arrays.fill(maxNextDevi, Double.MAX_VALUE);
		int[] maxNextDevGroup = new int[ groups.length ];
		int[] maxNextDevDim = new int[ groups.length ];
		
		// This costs groups² × variables. For every group j, each other group is compared on all
		// mean variables.
		for (int j=0; j<groups.length; j++){
			double[] distances= new double[groups.length];
			double[] maxDevPerFile= new double[groups.length];
			int[] maxDevDimPerFile= new int[groups.length];
			for (int i=0; i<groups.length; i++)
				for (int x=0; x<mean[j].length; x++){
					double diff= mean[j][x] - mean[i][x];
					distances[i] += Math.pow( diff, 2 );
					// j != i leaves the group itself out. maxDevPerFile[i] is the largest absolute
					// per-variable gap between the means of j and i. Example: means (1,5) and
					// (2,2) give gaps 1 and 3, so the value is 3 at dim 1 and the distance is
					// sqrt(1+9) = 3.16.
					if (j!=i && Math.abs(diff) > maxDevPerFile[i]){
						maxDevPerFile[i] = Math.abs(diff);
						maxDevDimPerFile[i] = x;
					}
				}
			// pythagoras for each variable deviation from mean
			for (int i=0; i<distances.length; i++)
				distances[i] = Math.sqrt( distances[i] );
			// find min distances
			for (int i=0; i<distances.length; i++){
				// The strict < keeps the lowest index on ties. With a single group, both minima
				// stay at MAX_VALUE and the indices stay 0.
				if (j!=i && distances[i] < distNearestNeighbour[j] ){
					distNearestNeighbour[j] = distances[i];
					nearestNeighbour[j] = i;
				}
				// get min maxDeviations per group
				if (j!=i && maxDevPerFile[i] < maxNextDevi[j]){
					maxNextDevi[j] = maxDevPerFile[i];
					maxNextDevGroup[j] = i;
					maxNextDevDim[j] = maxDevDimPerFile[i];
				}
			}
		}
		int[] colors=null;
		// mean colour for colour index
		if (withMeanCol == true && noDims == 4){
			colors = new int[groups.length];
			// calc mean of colours of groups
			if (transpose==false)
				for (int i=0; i<groups.length; i++){
					int[] f= groups[i];
					float[] stat_tempR = new float[ f.length ];
					float[] stat_tempG = new float[ f.length ];
					float[] stat_tempB = new float[ f.length ];
					for (int n=0; n<f.length; n++){
						// Each value is cut to int before averaging, so fractions are dropped.
						// java.awt.Color rejects a mean outside 0..255 with
						// IllegalArgumentException.
						stat_tempR[n] += (int) data[f[n]][noColorStart+0];
						stat_tempG[n] += (int) data[f[n]][noColorStart+1];
						stat_tempB[n] += (int) data[f[n]][noColorStart+2];
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=xStatistics.meanStdDev( stat_tempR );
					double[] meanTempG=xStatistics.meanStdDev( stat_tempG );
					double[] meanTempB=xStatistics.meanStdDev( stat_tempB );
					// getRGB packs the mean colour into one int with alpha 255.
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
			else
				for (int i=0; i<groups.length; i++){
					int[] f= groups[i];
					float[] stat_tempR = new float[ f.length ];
					float[] stat_tempG = new float[ f.length ];
					float[] stat_tempB = new float[ f.length ];
					for (int n=0; n<f.length; n++){
						stat_tempR[n] += (int) data[noColorStart+0][f[n]];
						stat_tempG[n] += (int) data[noColorStart+1][f[n]];
						stat_tempB[n] += (int) data[noColorStart+2][f[n]];
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=xStatistics.meanStdDev( stat_tempR );
					double[] meanTempG=xStatistics.meanStdDev( stat_tempG );
					double[] meanTempB=xStatistics.meanStdDev( stat_tempB );
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
		}
		// number of elements
		int[] noElements=new int[ groups.length ];
		for (int i=0; i<groups.length; i++)
			noElements[i] = groups[i].length;
		// surface ratio per group; with given ratios only the last group is computed
		if (notMask != null){
			// Group entries are flat indices into a notMask[0] x notMask[1] x notMask[2] volume. A
			// given ratios array is changed in place and must hold at least groups.length entries.
			int from=0, to=groups.length-1;
			if (ratios==null)
				ratios=new double[ groups.length ];
			else
				from=to=groups.length-1;
			for( int i=from; i<=to; i++){
				boolean[] maski = new boolean[ notMask[0]*notMask[1]*notMask[2] ];
				int[] f= groups[i];
				for (int ff=0; ff<f.length; ff++)
					maski[f[ff]]=true;
				ratios[i] = xClusterImageF.ratioSurface(notMask[0], notMask[1], notMask[2], maski);
			}
		}
		
		// Callers read the result by position: 0 mean, 1 stdDev, 2 nearest distance, 3 nearest
		// group, 4 min max-deviation, 5 its group, 6 its dim, 7 colors, 8 sizes, 9 ratios, 10
		// groups.
		return new Object[] { mean, stdDev, distNearestNeighbour, nearestNeighbour, maxNextDevi, maxNextDevGroup, maxNextDevDim, colors, noElements, ratios, groups};
	}
	
	
	/*
	 * All Big arrays
	 * For each group finds the group with the minimal deviation of the means.
	 * Returns means, std devs, nearest neighbours, max deviations, mean colours,
	 * group sizes, surface ratios and the groups.
	 */
	public static Object[] calcMinDeviationsB(Object data, boolean transpose, xBigArrLong[] groups, int noDims, int noColorStart, boolean withMeanCol, int[] notMask, double[] ratios){
		// Precondition: data must be an xBigArrFloat2 when transpose is false and an
		// xBigArrFloat[] when transpose is true, because only the matching field is filled and the
		// other stays null.
		xBigArrFloat2 data_b2=null;
		xBigArrFloat[] data_b=null;
		if ( data instanceof xBigArrFloat2 )
			data_b2=(xBigArrFloat2) data;
		else if ( data instanceof xBigArrFloat[] )
			data_b=(xBigArrFloat[]) data;
		
		// number of variables per element
		int nrVariables;
		if (transpose==false)
			nrVariables=data_b2.get(0L).length;
		else
			nrVariables=data_b.length;
		float[][] mean = new float[groups.length][nrVariables];
		float[][] stdDev = new float[groups.length][nrVariables];
		// mean and std dev per group and variable
		if (transpose==false)
			for (int i=0; i<groups.length; i++){
				xBigArrLong f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					xBigArrFloat stat_temp = new xBigArrFloat( f.length );
					for (long ff=0; ff<f.length; ff++)
						stat_temp.plusgleich(ff, data_b2.get( f.get(ff) , ii));
					double[] meanPixelPerFile=stat_temp.meanStdDev();
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		else
			for (int i=0; i<groups.length; i++){
				xBigArrLong f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					xBigArrFloat stat_temp = new xBigArrFloat( f.length );
					for (long ff=0; ff<f.length; ff++)
						stat_temp.plusgleich(ff, data_b[ii].get( f.get(ff) ) );
					double[] meanPixelPerFile=stat_temp.meanStdDev();
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		// use means -> neighbour
		double[] distNearestNeighbour = new double[ groups.length ];
		Arrays.fill(distNearestNeighbour, Double.MAX_VALUE);
		int[] nearestNeighbour = new int[ groups.length ];
		double[] maxNextDevi = new double[ groups.length ];
		Arrays.fill(maxNextDevi, Double.MAX_VALUE);
		int[] maxNextDevGroup = new int[ groups.length ];
		int[] maxNextDevDim = new int[ groups.length ];
		
		for (int j=0; j<groups.length; j++){
			double[] distances= new double[groups.length];
			double[] maxDevPerFile= new double[groups.length];
			int[] maxDevDimPerFile= new int[groups.length];
			for (int i=0; i<groups.length; i++)
				for (int x=0; x<mean[j].length; x++){
					double diff= mean[j][x] - mean[i][x];
					distances[i] += Math.pow( diff, 2 );
					if (j!=i && Math.abs(diff) > maxDevPerFile[i]){
						maxDevPerFile[i] = Math.abs(diff);
						maxDevDimPerFile[i] = x;
					}
				}
			// pythagoras for each variable deviation from mean
			for (int i=0; i<distances.length; i++)
				distances[i] = Math.sqrt( distances[i] );
			// find min distances
			for (int i=0; i<distances.length; i++){
				if (j!=i && distances[i] < distNearestNeighbour[j] ){
					distNearestNeighbour[j] = distances[i];
					nearestNeighbour[j] = i;
				}
				// get min maxDeviations per group
				if (j!=i && maxDevPerFile[i] < maxNextDevi[j]){
					maxNextDevi[j] = maxDevPerFile[i];
					maxNextDevGroup[j] = i;
					maxNextDevDim[j] = maxDevDimPerFile[i];
				}
			}
		}
		int[] colors=null;
		// mean colour for colour index
		if (withMeanCol == true && noDims == 4){
			colors = new int[groups.length];
			// calc mean of colours of groups
			if (transpose==false)
				for (int i=0; i<groups.length; i++){
					xBigArrLong f= groups[i];
					xBigArrFloat stat_tempR = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempG = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempB = new xBigArrFloat( f.length );
					for (long n=0; n<f.length; n++){
						stat_tempR.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+0));
						stat_tempG.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+1));
						stat_tempB.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+2));
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=stat_tempR.meanStdDev();
					double[] meanTempG=stat_tempG.meanStdDev();
					double[] meanTempB=stat_tempB.meanStdDev();
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
			else
				for (int i=0; i<groups.length; i++){
					xBigArrLong f= groups[i];
					xBigArrFloat stat_tempR = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempG = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempB = new xBigArrFloat( f.length );
					for (long n=0; n<f.length; n++){
						stat_tempR.plusgleich(n, (int) data_b[noColorStart+0].get(f.get(n) ));
						stat_tempG.plusgleich(n, (int) data_b[noColorStart+1].get(f.get(n) ));
						stat_tempB.plusgleich(n, (int) data_b[noColorStart+2].get(f.get(n) ));
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=stat_tempR.meanStdDev();
					double[] meanTempG=stat_tempG.meanStdDev();
					double[] meanTempB=stat_tempB.meanStdDev();
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
		}
		// number of elements
		long[] noElements=new long[ groups.length ];
		for (int i=0; i<groups.length; i++)
			noElements[i] = groups[i].length;
		// surface ratio per group; with given ratios only the last group is computed
		if (notMask != null){
			int from=0, to=groups.length-1;
			if (ratios==null)
				ratios=new double[ groups.length ];
			else
				from=to=groups.length-1;
			for( int i=from; i<=to; i++){
				// The cast makes the product of the three sizes a long.
				xBigArrBoolean maski = new xBigArrBoolean( (long) notMask[0]*notMask[1]*notMask[2] );
				xBigArrLong f= groups[i];
				for (long ff=0; ff<f.length; ff++)
					maski.set(f.get(ff),true);
				ratios[i] = xClusterImageF.ratioSurfaceB(notMask[0], notMask[1], notMask[2], maski);
			}
		}
		
		// Same layout as calcMinDeviations, except that position 8 holds long counts.
		return new Object[] { mean, stdDev, distNearestNeighbour, nearestNeighbour, maxNextDevi, maxNextDevGroup, maxNextDevDim, colors, noElements, ratios, groups};
	}

}
