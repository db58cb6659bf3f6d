package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
* EM algorithm for clustering of points in an arbitrary 
* number of dimensions with Gaussian distributions.
*
*/
public class xExpectationMaximizationF {

    /**
    * Debug value.
    */
	public static int debug = 0;
	
	/**
	* Maximum error for the Gauss elimination when invertion matrix.
	*/
	public static final float MAXERR = 0.0000001f;
	
    /**
    * Static reference to System.out.
    */
	public static PrintStream ps = System.out;


	public static void main(String[] args) {
		// An unparsable argument leaves debug at 0, and then no test block runs.
		if (args.length == 1) try { debug = Integer.parseInt(args[0]); } catch (Exception ex) { }
		if (debug == 1) {
			//***** testing determinant for quadratic matrices from 2x2 to 5x5:
			ps.println("debug determinant:");
			ps.println("------------------");
			float[][] v2 = {{4, 2}, {1, 3}};
			float[][] v3 = {{9, 6, 5}, {4, 8, 3}, {2, 1, 7}};
			float[][] v4 = {{16, 12, 11, 10}, {9, 15, 8, 7}, {6, 5, 14, 4}, {3, 2, 1, 13}};
			float[][] v5 = {{25, 20, 19, 18, 17}, {16, 24, 15, 14, 13}, {12, 11, 23, 10, 9}, {8, 7, 6, 22, 5}, {4, 3, 2, 1, 21}};
			ps.println("det 2x2: " +determinant(v2));
			ps.println("det 3x3: " +determinant(v3));
			ps.println("det 4x4: " +determinant(v4));
			ps.println("det 5x5: " +determinant(v5));
			//***** testing determinant of 2x2 and 3x3 matrices by the original calculation method:
			ps.println();
			float det2 = v2[0][0]*v2[1][1] - v2[0][1]*v2[1][0];
			ps.println("det 2x2 ori: " +det2);
			float det3 = v3[0][0]*v3[1][1]*v3[2][2] + v3[0][1]*v3[1][2]*v3[2][0] + v3[0][2]*v3[1][0]*v3[2][1]
				- v3[0][2]*v3[1][1]*v3[2][0] - v3[0][1]*v3[1][0]*v3[2][2] - v3[0][0]*v3[1][2]*v3[2][1];
			ps.println("det 3x3 ori: " +det3);
			//***** testing matrix inversion, multiplication of matrices:
			ps.println();
			ps.println("debug invert, multiply:");
			ps.println("-----------------------");
			float[][] ori = {{1, 0.4f, 0.3f}, {0.2f, 2, 0.7f}, {0.8f, 0.1f, 3}};
			ps.println("ori:");
			ps.println(toString(ori));
			ps.println();
			ps.println("inv:");
			ps.println(toString(invert(ori)));
			ps.println();
			ps.println("mul:");
			ps.println(toString(multiply(ori, invert(ori))));
			//***** testing the different variants of densityOfGaussian:
			ps.println();
			ps.println("debug density of Gaussian:");
			ps.println("--------------------------");
			float[] x = {2.22f};
			float[] mue = {3.33f};
			float[][] var = {{5.55f}};
			float resultX = densityOfGaussian(x, mue, var);
			ps.println("univariate   " +resultX);
			ps.println("multivariate " +densityOfGaussian(x[0], mue[0], var[0][0]));
			//***** testing covariance matrix calculation:
			ps.println();
			ps.println("debug covariance matrix:");
			ps.println("------------------------");
			float[][] oriC = {{2.22f, 1.11f, 3.33f, 4.44f, 5.55f}, {7.77f, 9.99f, 10.0f, 8.88f, 11.11f}, {5.55f, 6.66f, 7.77f, 8.88f, 9.99f}};
			float[] xC = {3.33f, 9.55f, 7.77f};
			Object[] resultO = covar1(oriC);
			float[] mueO = (float[])resultO[0];
			float[][] varO = (float[][])resultO[1];
			ps.println("mue:");
			ps.println(toString(mueO));
			ps.println("\nvar:");
			ps.println(toString(varO));
			ps.println("\ndens:");
			float resultXO = densityOfGaussian(xC, mueO, varO);
			ps.println(resultXO);
		} else
		if (debug == 2) {
			//***** testing EM clustering for 1D vectors of point indexes:
			ps.println("debug univariate EM:");
			ps.println("--------------------");
			float[] vals = {2.22f, 1.11f, 3.33f, 4.44f, 5.55f, 7.77f, 9.99f, 10.0f, 8.88f, 11.11f, 5.55f, 6.66f, 7.77f, 8.88f, 9.99f};
			float[] mean = {2.22f, 9.99f, 5.55f};
			int numClusters = 3;
			float normalizeTo = -1;
			int kmeans_iter = -1;
			int maxIter = 30;
			long seed = 0;
			int logIter = 1;
			if (mean != null) numClusters = mean.length;
			Object[] init = initialize(vals, numClusters, normalizeTo, mean, kmeans_iter, seed, (logIter > 0));
			float[] mue = (float[])init[0];
			float[] var = (float[])init[1];
			float[] pp = (float[])init[2];
			float[] scale = (float[])init[3];
			float[] vals0 = (float[])init[4];
			ps.println("initialize:");
			for (int i=0; i<mue.length; ++i) {
				String text = xFormat.sprintf("Weight = %9.6f Parameters = (%9.6f, %9.6f)\n", new xParam().put(pp[i]).put(mue[i]).put(var[i]));
				ps.print(text);
			}
			Object[] resultO = null;
			boolean ok = true;
			try {
				resultO = run(scale, vals0, mue, var, pp, maxIter, MAXERR, logIter);
			} catch (IllegalArgumentException ex) {
				ps.println("******** sorry, clustering failed... ********");
				ok = false;
			}
			if (ok) {
				int[] clusterIdx = (int[])resultO[0];
				float[][] logLikeO = (float[][])resultO[1];
				float[] mueO = (float[])resultO[2];
				float[] varO = (float[])resultO[3];
				float[] ppO = (float[])resultO[4];
				int nIter = ((Integer)resultO[5]).intValue();
				ps.println("run:");
				for (int i=0; i<mueO.length; ++i) {
					String text = xFormat.sprintf("Weight = %9.6f Parameters = (%9.6f, %9.6f)\n", new xParam().put(ppO[i]).put(mueO[i]).put(varO[i]));
					ps.print(text);
				}
				ps.println("iterations: " +nIter);
			}
		} else
		if (debug == 3) {
			//***** testing EM clustering for 2D matrix of point indexes:
			ps.println("debug multivariate EM:");
			ps.println("----------------------");
			float[][] vals = {{1, 1}, {4, 1}, {2, 2}, {3, 2}, {3, 1}, {3, 3}, {4, 3}, {2, 4}, {3, 6}, {5, 6}, {4, 7}, {5, 7}, {6, 7}, {3, 8}, {5, 8}, {4, 9}, {8, 2}, {9, 2}, {7, 3}, {8, 3}, {9, 3}, {8, 4}, {9, 4}};
			float[][] mean = {{2f, 2f}, {4f, 7f}, {8f, 3f}};
			mean = null;
			int numClusters = 3;
			float normalizeTo = -1;
			int kmeans_iter = 128;
			long seed = 0;
			int maxIter = 30;
			int logIter = 1;
			if (mean != null) numClusters = mean.length;
			Object[] init = initialize(vals, numClusters, normalizeTo, mean, kmeans_iter, seed, (logIter > 0));
			float[][] mue = (float[][])init[0];
			float[][][] var = (float[][][])init[1];
			float[] pp = (float[])init[2];
			float[] scale = (float[])init[3];
			float[][] vals0 = (float[][])init[4];
			ps.println("initialize:");
			printVals(mue, var, pp, scale);
			Object[] resultO = null;
			boolean ok = true;
			try {
				resultO = run(scale, vals0, mue, var, pp, maxIter, MAXERR, logIter);
			} catch (IllegalArgumentException ex) {
				ps.println("******** sorry, clustering failed... ********");
				ok = false;
			}
			if (ok) {
				int[] clusterIdx = (int[])resultO[0];
				float[][] logLikeO = (float[][])resultO[1];
				float[][] mueO = (float[][])resultO[2];
				float[][][] varO = (float[][][])resultO[3];
				float[] ppO = (float[])resultO[4];
				int nIter = ((Integer)resultO[5]).intValue();
				ps.println("run:");
				printVals(mueO, varO, ppO, null);
				ps.println("iterations: " +nIter);
			}
		} else
		if (debug == 4) {
			//***** testing EM clustering for 1D matrix of point indexes.
			ps.println("debug multivariate EM, 1D:");
			ps.println("--------------------------");
			int nPoints = 4096;
			int nDim = 1;
			int nClusters = 4;
			int nParts = 128;
			float min = 100;
			float max = 100;
			float normalizeTo = 1;
			int kmeansIter = -1;
			long seed = 0;
			int maxIter = 1024;
			int kmeansRuns = 10;
			//* read data from an existing file:
			float[][] vals = xTextFileReader.readDataF("E:/Data/Kim/xjava/cluster/Tables/xPoints2.txt");
			int nPoints1 = vals.length;
			//* convert 2D data to a 1D vector:
			float[] vals1D = new float[vals.length];
			for (int i=0; i<nPoints1; ++i) for (int j=0; j<nDim; ++j) vals1D[i] = vals[i][j];
			//* show results:
			if (nPoints1 <= 64) {
				for (int i=0; i<nPoints1; ++i) {
					String text = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(vals1D[i]));
					ps.print(text);
				}
			}
			//* do the clustering:
			Object[] resultO = cluster(vals1D, nClusters, normalizeTo, null, kmeansIter, seed, maxIter, MAXERR, kmeansRuns);
			int[] clusterIdx = (int[])resultO[0];
			float[][] logLike = (float[][])resultO[1];
			float[] mueO = (float[])resultO[2];
			float[] varO = (float[])resultO[3];
			float[] ppO = (float[])resultO[4];
			int nIter = ((Integer)resultO[5]).intValue();
			//* plot that stuff:
			plotVals(vals1D, clusterIdx, nClusters, nParts);
		} else
		if (debug == 5) {
			//***** testing EM clustering for 2D matrix of point indexes.
			ps.println("debug multivariate EM, 2D:");
			ps.println("--------------------------");
			int nPoints = 1024;
			int nDim = 2;
			int nClusters = 4;
			float min = 100;
			float max = 1000;
			float normalizeTo = 1;
			int kmeansIter = -1;
			long seed = 0;
			int maxIter = 1024;
			int kmeansRuns = 10;
			//* read data from an existing file:
			float[][] vals = xTextFileReader.readDataF("E:/Data/Kim/xjava/cluster/Tables/xPoints1.txt");
			int nPoints1 = vals.length;
			//* show results:
			if (nPoints1 <= 64) {
				for (int i=0; i<nPoints1; ++i) {
					String text = xFormat.sprintf("%8d:  ", new xParam().put(i));
					for (int j=0; j<nDim; ++j) {
						text += xFormat.sprintf("%10f  ", new xParam().put(vals[i][j]));
					}
					ps.println(text);
				}
			}
			//* do the clustering:
			Object[] resultO = cluster(vals, nClusters, normalizeTo, null, kmeansIter, seed, maxIter, MAXERR, kmeansRuns);
			int[] clusterIdx = (int[])resultO[0];
			float[][] logLike = (float[][])resultO[1];
			float[][] mueO = (float[][])resultO[2];
			float[][][] varO = (float[][][])resultO[3];
			float[] ppO = (float[])resultO[4];
			int nIter = ((Integer)resultO[5]).intValue();
			//* plot that stuff:
			plotVals(vals, clusterIdx, nClusters);
		}
	}


	//***** public static int[][] clind2clustind(int[])
	//***** Turns a vector of index->clusterindex into a cluster->indexes array.
	//***** turn from clusterIdx (index->clusterIdx) to clusterPts (cluster->points)
	public static int[][] clind2clustind(int[] clusterIdx) {
		int nClusters = 0;
		// The number of clusters is the largest index + 1; a -1 index from run causes an
		// ArrayIndexOutOfBoundsException in the counting loop.
		for (int i=0; i<clusterIdx.length; ++i) if (clusterIdx[i] > nClusters) nClusters = clusterIdx[i];
		nClusters += 1;
		int[] counts = new int[nClusters];
		for (int i=0; i<clusterIdx.length; ++i) counts[clusterIdx[i]]++;
		int[][] result = new int[nClusters][];
		for (int i=0; i<result.length; ++i) result[i] = new int[counts[i]];
		int[] idx = new int[nClusters];
		// idx holds the next free slot per cluster, so members stay in ascending point order.
		for (int i=0; i<clusterIdx.length; ++i) { result[clusterIdx[i]][idx[clusterIdx[i]]] = i; idx[clusterIdx[i]]++; }
		return result;
	}


	//***** public static Object[] cluster(float[][], int, float, float[][], int, long, int, float, int)
	//***** Works for 1D as well as for 2D values -> automatically detects.
	public static Object[] cluster(float[][] vals, int numClusters, float normalizeTo, float[][] mean, int kmeans_iter, long seed, int max_iter, float initErr, int print_iter) {
		// Single-column data is sent to the univariate path, and its results are wrapped back into
		// 1-element vectors and 1x1 matrices so callers always get the multivariate result types.
		if (vals[0].length == 1) {
			float[] vals1D = new float[vals.length];
			for (int i=0; i<vals.length; ++i) vals1D[i] = vals[i][0];
			float[] mean1D = null;
			if (mean != null) {
				mean1D = new float[mean.length];
				for (int i=0; i<mean.length; ++i) mean1D[i] = mean[i][0];
			}
			Object[] resultO = cluster(vals1D, numClusters, normalizeTo, mean1D, kmeans_iter, seed, max_iter, initErr, print_iter);
			float[] mue1D = (float[])resultO[2];
			float[] var1D = (float[])resultO[3];
			float[][] mue = new float[mue1D.length][1];
			for (int i=0; i<mue.length; ++i) mue[i][0] = mue1D[i];
			float[][][] var = new float[var1D.length][1][1];
			for (int i=0; i<var.length; ++i) var[i][0][0] = var1D[i];
			resultO[2] = mue;
			resultO[3] = var;
			return resultO;
		}
		
		if (mean != null) numClusters = mean.length;
		Object[] init = initialize(vals, numClusters, normalizeTo, mean, kmeans_iter, seed, (print_iter > 0));
		float[][] mue = (float[][])init[0];
		float[][][] var = (float[][][])init[1];
		float[] pp = (float[])init[2];
		float[] scale = (float[])init[3];
		float[][] vals0 = (float[][])init[4];
		if (print_iter > 0) {
			ps.println("initialize:");
			printVals(mue, var, pp, scale);
		}

		Object[] resultO = null;
		try {
			resultO = run(scale, vals0, mue, var, pp, max_iter, initErr, print_iter);
		} catch (IllegalArgumentException ex) {
			ps.println("******** sorry, clustering failed... ********");
			// Returns null on failure, so callers must check before unpacking the result.
			return null;
		}
		
		int[] clusterIdx = (int[])resultO[0];
		float[][] logLikeO = (float[][])resultO[1];
		float[][] mueO = (float[][])resultO[2];
		float[][][] varO = (float[][][])resultO[3];
		float[] ppO = (float[])resultO[4];
		int nIter = ((Integer)resultO[5]).intValue();
		if (print_iter > 0) {
			if (vals.length <= 64) {
				for (int i=0; i<vals.length; ++i) {
					String text = xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(i).put(clusterIdx[i]));
					ps.print(text);
					text = "";
					for (int j=0; j<logLikeO[i].length; ++j) {
						text += xFormat.sprintf("%12e, ", new xParam().put(logLikeO[i][j]));
					}
					text = text.substring(0, text.length()-2);
					text += " )";
					ps.println(text);
				}
			}
		}
		
		if (print_iter > 0) {
			ps.println("run:");
			printVals(mueO, varO, ppO, null);
			ps.println("iterations: " +nIter);
		}
		return new Object[] { clusterIdx, logLikeO, mueO, varO, ppO, new Integer(nIter) };
	}
	public static Object[] cluster(float[] vals, int numClusters, float normalizeTo, float[] mean, int kmeans_iter, long seed, int max_iter, float initErr, int print_iter) {
		if (mean != null) numClusters = mean.length;
		Object[] init = initialize(vals, numClusters, normalizeTo, mean, kmeans_iter, seed, (print_iter > 0));
		float[] mue = (float[])init[0];
		float[] var = (float[])init[1];
		float[] pp = (float[])init[2];
		float[] scale = (float[])init[3];
		float[] vals0 = (float[])init[4];
		if (print_iter > 0) {
			ps.println("initialize:");
			printVals(mue, var, pp, scale);
		}
		Object[] resultO = null;
		try {
			resultO = run(scale, vals0, mue, var, pp, max_iter, initErr, print_iter);
		} catch (IllegalArgumentException ex) {
			ps.println("******** sorry, clustering failed... ********");
			return null;
		}
		int[] clusterIdx = (int[])resultO[0];
		float[][] logLikeO = (float[][])resultO[1];
		float[] mueO = (float[])resultO[2];
		float[] varO = (float[])resultO[3];
		float[] ppO = (float[])resultO[4];
		int nIter = ((Integer)resultO[5]).intValue();
		if (print_iter > 0) {
			if (vals.length <= 64) {
				for (int i=0; i<vals.length; ++i) {
					String text = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(vals[i]));
					ps.print(text);
				}
			}
		}
		if (print_iter > 0) {
			ps.println("run:");
			printVals(mueO, varO, ppO, null);
			ps.println("iterations: " +nIter);
		}
		return new Object[] { clusterIdx, logLikeO, mueO, varO, ppO, new Integer(nIter) };
	}


	//***** public static Object[] initialize(float[], int, float, float[], int, long, boolean)
	//***** Completely initializes the EM algorithm for 1D values.
	public static Object[] initialize(float[] vals, int numClusters, float normalizeTo, float[] mean, int kmeans_iter, long seed, boolean doPrint) {
		int totalData = vals.length;
		if (mean != null) numClusters = mean.length;
		float[] mue = new float[numClusters];
		float[] var = new float[numClusters];
		float[] pp = new float[numClusters];

		//* normalize the data:
		float[] scale = null;
		float[] vals0 = vals;
		if (normalizeTo > 0) {
			if (doPrint) ps.println("normalize data values");
			Object[] normalized = normalize(vals, normalizeTo);
			float[] scale0 = (float[])normalized[0];
			vals0 = (float[])normalized[1];
			scale = new float[] { scale0[0], scale0[1], normalizeTo };
		}

		//* initialize EM algorithm:
		//** with kmeans clustering
		if (kmeans_iter > 0) {
			if (doPrint) ps.println("initialize EM by k-means clustering");
			// k-means receives the raw values, not the normalised ones, while the cluster
			// statistics below are read from vals0; this works because only member indexes are
			// taken from k-means.
			float[][] copy = new float[vals.length][1];
			for (int i=0; i<vals.length; ++i) copy[i][0] = vals[i];
			KMeansF kmeans = new xBenchmarkedKMeansF(copy, numClusters, kmeans_iter, seed);
			kmeans.run();

			//* select from 2D cluster array idx to short array:
			ClusterF[] clust = kmeans.getClusters();
			int[][] clustIdx = new int[clust.length][];
			for (int i=0; i<clustIdx.length; ++i) clustIdx[i] = clust[i].getMemberIndexes();
			// k-means may provide fewer clusters than requested
			if (clustIdx.length < numClusters) {
				numClusters = clustIdx.length;
				mue = new float[numClusters];
				var = new float[numClusters];
				pp = new float[numClusters];
			}

			//* compute each cluster's mean and variance:
			for (int clusterIdx=0; clusterIdx<numClusters; ++clusterIdx) {
				// A k-means cluster with a single member gives n-1 = 0 in covar, so it starts with
				// a unit variance.
				float[][] tmpVals = new float[clustIdx[clusterIdx].length][1];
				for (int i=0; i<clustIdx[clusterIdx].length; ++i) tmpVals[i][0] = vals0[clustIdx[clusterIdx][i]];
				Object[] covar = covar(tmpVals);
				// Initial mixing weights are uniform; they are re-estimated on the first M-step.
				pp[clusterIdx] = 1f/numClusters;
				mue[clusterIdx] = ((float[])covar[0])[0];
				var[clusterIdx] = clustIdx[clusterIdx].length > 1 ? ((float[][])covar[1])[0][0] : 1;
			}
		} else
		//** with given mean values
		if (mean != null) {
			if (doPrint) ps.println("initialize EM by provided mean values");
			for (int i=0; i<numClusters; ++i) {
				pp[i] = 1f/numClusters;
				int closest = 0;
				float minDist = Float.MAX_VALUE;
				for (int j=0; j<totalData; ++j) {
					// Each seed mean is snapped to the nearest data point in normalised space; the
					// given means are compared against vals0, so they must already be on that
					// scale when normalisation is on.
					float dist = Math.abs(vals0[j] - mean[i]);
					if (dist < minDist) {
						closest = j;
						minDist = dist;
					}
				}
				mue[i] = vals0[closest];
				// A unit variance to start with; the first M-step replaces it.
				var[i] = 1;
			}
		} else {
		//** with unique random values
			if (doPrint) ps.println("initialize EM by random mean values");
			// Needs numClusters <= totalData, otherwise uniqueVals never finishes.
			int[] uniqueVals = uniqueVals(numClusters, totalData, seed);
			for (int i=0; i<numClusters; ++i) {
				pp[i] = 1f/numClusters;
				mue[i] = vals0[uniqueVals[i]];
				var[i] = 1;
			}
		}
		return new Object[] { mue, var, pp, scale, vals0 };
	}

	//***** private static Object[] run(float[], float[], float[], float[], float[], int, float, int)
	//***** Runs the EM algorithm until the relative change is small enough or the maximal iterations are reached.
	private static Object[] run(float[] scale, float[] vals, float[] mue, float[] var, float[] pp, int maxIter, float initErr, int logIter) {
		int totalData = vals.length;
		int numClusters = pp.length;

		int i = 0;
		float[][] logLike = new float[totalData][numClusters];
		float LL = Float.MAX_VALUE;
		float prevLL = -LL;
		float error = initErr;
		float relError;
		do {
			//* print data of this iteration when asked for (debug).
			if (logIter > 0) {
			if (i % logIter == 0) {
					String text = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(i).put(LL));
					ps.print(text);
				}
			}
			float prevLL0 = LL;
			
			//* update log likelihood and step up iteration count:
			Object[] ll = logLikelihood(vals, true, mue, var, pp);
			LL = ((Float)ll[0]).floatValue();
			logLike = (float[][])ll[1];
			// Relative change of the summed density against the value before this E-step; on the
			// first pass the previous value is Float.MAX_VALUE, so relError is about 1 and the
			// loop always performs at least one M-step when maxIter > 0.
			relError = Math.abs((LL-prevLL0)/prevLL0);
				
			//* let's use the new mue, var, and pp values for the next iteration:
			if (relError > error && i < maxIter) {
				float[][] tmpVals = new float[vals.length][1];
				for (int j=0; j<vals.length; ++j) tmpVals[j][0] = vals[j];
				for (int iCluster=0; iCluster<numClusters; ++iCluster) {
					float[] w = new float[totalData];
					for (int j=0; j<totalData; ++j) w[j] = logLike[j][iCluster];
					Object[] covar = covar(tmpVals, w);
					mue[iCluster] = ((float[])covar[0])[0];
					var[iCluster] = ((float[][])covar[1])[0][0];
					// covar returns the sum of weights, so dividing by the number of points gives
					// the new mixing weight; across clusters these weights add up to 1 because the
					// responsibilities of each point add up to 1.
					pp[iCluster] = ((Float)covar[2]).floatValue() / totalData;
				}
			}

			i++;
			//* terminate when the relative change is small enough or when iterations are too many:
		} while (relError > error && i < maxIter);

		//* calculate the maximum logLikelihood for each data point to compute each point's cluster index:
		int[] maxLike = new int[totalData];
		for (int k=0; k<totalData; ++k) {
			// Responsibilities lie in [0, 1], so the starting value -1 means any non-NaN entry
			// wins.
			float maxVal = -1f;
			maxLike[k] = -1;
			for (int j=0; j<numClusters; ++j) {
				// NaN responsibilities, for example from a point whose density underflowed to 0 in
				// every cluster, are skipped; if every entry is NaN the point keeps cluster index
				// -1.
				if (! new Float(logLike[k][j]).isNaN() && logLike[k][j] > maxVal) {
					maxVal = logLike[k][j];
					maxLike[k] = j;
				}
			}
		}
		
		if (scale != null) {
			for (int k=0; k<numClusters; ++k) {
				// Maps a mean from the normalised range back to the data range; for example, with
				// min 2, max 12 and normTo 1, a mean of 0.5 becomes 0.5 * 10 + 2 = 7.
				mue[k] = mue[k] / scale[2] * (scale[1] - scale[0]) + scale[0];
				// The variance scales with the square of the value scale, without the min offset.
				var[k] = (float)(var[k] * Math.pow((scale[1] - scale[0]) / scale[2], 2));
			}
		}

		return new Object[] { maxLike, logLike, mue, var, pp, new Integer(i) };
	}

	//***** private static Object[] normalize(float[], float)
	private static Object[] normalize(float[] vals, float normTo) {
		float minVal = Float.MAX_VALUE;
		float maxVal = -Float.MAX_VALUE;
		for (int i=0; i<vals.length; ++i) {
			minVal = (vals[i]<minVal) ? vals[i] : minVal;
			maxVal = (vals[i]>maxVal) ? vals[i] : maxVal;
		}
		float[] scaled = new float[vals.length];
		for (int i=0; i<vals.length; ++i) {
			// All values are mapped into [0, normTo]; if every value is equal, maxVal - minVal is
			// 0 and the result is NaN.
			scaled[i] = normTo * (vals[i] - minVal) / (maxVal - minVal);
		}
		return new Object[] { new float[] { minVal, maxVal, normTo }, scaled };
	}


	//***** clustering, initialization and running:

	//***** private static Object[] logLikelihood(float[], boolean, float[], float[], float[])
	//***** Returns the total likelihood and the probability that a point is in a cluster.
	private static Object[] logLikelihood(float[] vals, boolean getPP, float[] mean, float[] var, float[] pp) {
		float[][] logLike = null;
		float LL = 0;
		
		if (getPP) {
			logLike = new float[vals.length][];
			for (int i=0; i<vals.length; ++i) {
				Object[] likeli = density(vals[i], getPP, mean, var, pp);
				logLike[i] = (float[])likeli[1];
				LL += ((Float)likeli[0]).floatValue();
			}
		} else {
			for (int i=0; i<vals.length; ++i) {
				LL += ((Float)density(vals[i], getPP, mean, var, pp)[0]).floatValue();
			}
		}
		return new Object[] { new Float(LL), logLike };
	}

	//***** public static Object[] density(float, boolean, float[], float[], float[])
	//***** Returns the total density and the probability that a point is in a cluster.
	public static Object[] density(float x, boolean getPP, float[] mue, float[] var, float[] pp) {
		float[] p = null;
		float sum = 0;
		if (getPP) {
			p = new float[mue.length];
			for (int i=0; i<mue.length; ++i) {
				float dg = pp[i] * densityOfGaussian(x, mue[i], var[i]);
				p[i] = dg;
				sum += dg;
			}
			for (int i=0; i<mue.length; ++i) {
				// Turns weighted component densities into responsibilities that add up to 1; if
				// every component density is 0, sum is 0 and each p[i] becomes NaN.
				p[i] /= sum;
			}
		} else {
			for (int i=0; i<mue.length; ++i) {
				sum += pp[i] * densityOfGaussian(x, mue[i], var[i]);
			}
		}
		return new Object[] { new Float(sum), p };
	}

	//***** public static float densityOfGaussian(float, float, float)
	//***** Returns the density of the Gaussian function for one variable.
	public static float densityOfGaussian(float x, float mue, float var) {
		// Univariate normal density; var must be > 0, because 0 gives a division by zero and a
		// negative value gives NaN from sqrt.
		return (float)(1 / (Math.sqrt(2*Math.PI*var)) * Math.exp(-Math.pow(x-mue,2) / (2*var)) );
	}

	//***** public static Object[] initialize(float[][], int, float, float[][], int, long, boolean)
	//***** Completely initializes the EM algorithm for multi-dimensional values.
	public static Object[] initialize(float[][] vals, int numClusters, float normalizeTo, float[][] mean, int kmeans_iter, long seed, boolean doPrint) {
		int totalData = vals.length;
		int nDim = vals[0].length;
		if (mean != null) {
			numClusters = mean.length;
			// Only the first mean row is checked against the data dimension.
			if (nDim != mean[0].length) throw new IllegalArgumentException("illegal mean value dimensions " +mean[0].length+ " instead of " +nDim);
		}
		float[][] mue = new float[numClusters][nDim];
		float[][][] var = new float[numClusters][nDim][nDim];
		float[] pp = new float[numClusters];

		//* normalize the data:
		float[] scale = null;
		float[][] vals0 = vals;
		if (normalizeTo > 0) {
			if (doPrint) ps.println("normalize data values");
			Object[] normalized = normalize(vals, normalizeTo);
			float[] scale0 = (float[])normalized[0];
			vals0 = (float[][])normalized[1];
			scale = new float[] { scale0[0], scale0[1], normalizeTo };
		}

		//* initialize EM algorithm:
		//** with kmeans clustering
		if (kmeans_iter > 0) {
			if (doPrint) ps.println("initialize EM by k-means clustering");
			// k-means runs on the raw vals, and the covariances below are taken from vals0 at the
			// same member indexes.
			KMeansF kmeans = new xBenchmarkedKMeansF(vals, numClusters, kmeans_iter, seed);
			kmeans.run();

			//* select from 2D cluster array idx to short array:
			ClusterF[] clust = kmeans.getClusters();
			int[][] clustIdx = new int[clust.length][];
			for (int i=0; i<clustIdx.length; ++i) clustIdx[i] = clust[i].getMemberIndexes();
			// k-means may provide fewer clusters than requested
			if (clustIdx.length < numClusters) {
				numClusters = clustIdx.length;
				mue = new float[numClusters][nDim];
				var = new float[numClusters][nDim][nDim];
				pp = new float[numClusters];
			}

			//* compute each cluster's mean and covariance:
			for (int clusterIdx=0; clusterIdx<numClusters; ++clusterIdx) {
				float[][] tmpVals = new float[clustIdx[clusterIdx].length][nDim];
				for (int i=0; i<clustIdx[clusterIdx].length; ++i) {
					for (int j=0; j<nDim; ++j) tmpVals[i][j] = vals0[clustIdx[clusterIdx][i]][j];
				}
				Object[] covar = covar(tmpVals);
				pp[clusterIdx] = 1f/numClusters;
				mue[clusterIdx] = (float[])covar[0];
				var[clusterIdx] = clustIdx[clusterIdx].length > 1 ? (float[][])covar[1] : unity(nDim);
			}
		} else
		//** with given mean values
		if (mean != null) {
			if (doPrint) ps.println("initialize EM by provided mean values");
			for (int i=0; i<numClusters; ++i) {
				pp[i] = 1f/numClusters;
				int closest = 0;
				float minDist = Float.MAX_VALUE;
				for (int j=0; j<totalData; ++j) {
					float dist = 0;
					// Squared Euclidean distance; the square root is skipped because it does not
					// change which point is nearest.
					for (int k=0; k<nDim; ++k) dist = (float)(dist + Math.pow(vals0[j][k] - mean[i][k], 2));
					if (dist < minDist) {
						closest = j;
						minDist = dist;
					}
				}
				for (int k=0; k<nDim; ++k) mue[i][k] = vals0[closest][k];
				// Identity covariance to start with; it keeps densityOfGaussian invertible on the
				// first E-step.
				var[i] = unity(nDim);
			}
		} else {
		//** with unique random values
			if (doPrint) ps.println("initialize EM by random mean values");
			int[] uniqueVals = uniqueVals(numClusters, totalData, seed);
			for (int i=0; i<numClusters; ++i) {
				pp[i] = 1f/numClusters;
				for (int k=0; k<nDim; ++k) mue[i][k] = vals0[uniqueVals[i]][k];
				var[i] = unity(nDim);
			}
		}
		return new Object[] { mue, var, pp, scale, vals0 };
	}

	//***** private static Object[] run(float[], float[][], float[][], float[][][], float[], int, float, int)
	//***** Runs the EM algorithm until the relative change is small enough or the maximal iterations are reached.
	private static Object[] run(float[] scale, float[][] vals, float[][] mue, float[][][] var, float[] pp, int maxIter, float initErr, int logIter) {
		int totalData = vals.length;
		int nDim = vals[0].length;
		int numClusters = pp.length;

		int i = 0;
		float[][] logLike = new float[totalData][numClusters];
		float LL = Float.MAX_VALUE;
		float prevLL = -LL;
		float error = initErr;
		float relError;
		do {
			//* print data of this iteration when asked for (debug).
			if (logIter > 0) {
				if (i % logIter == 0) {
					String text = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(i).put(LL));
					ps.print(text);
				}
			}
			float prevLL0 = LL;

			//* update log likelihood and step up iteration count:
			Object[] ll = logLikelihood(vals, true, mue, var, pp);
			LL = ((Float)ll[0]).floatValue();
			logLike = (float[][])ll[1];
			// The stopping test compares the summed density of consecutive E-steps, not a true
			// log-likelihood; the first pass starts from Float.MAX_VALUE, so it always continues.
			relError = Math.abs((LL-prevLL0)/prevLL0);

			//* let's use the new mue, var, and pp values for the next iteration:
			if (relError > error && i < maxIter) {
				for (int iCluster=0; iCluster<numClusters; ++iCluster) {
					float[] w = new float[totalData];
					for (int j=0; j<totalData; ++j) w[j] = logLike[j][iCluster];
					// Each cluster's weights are the responsibilities taken as column iCluster of
					// logLike.
					Object[] covar = covar(vals, w);
					mue[iCluster] = (float[])covar[0];
					var[iCluster] = (float[][])covar[1];
					pp[iCluster] = ((Float)covar[2]).floatValue() / totalData;
				}
			}

			i++;
			//* terminate when the relative change is small enough or when iterations are too many:
		} while (relError > error && i < maxIter);

		//* calculate the maximum logLikelihood for each data point to compute each point's cluster index:
		int[] maxLike = new int[totalData];
		for (int k=0; k<totalData; ++k) {
			float maxVal = -1f;
			maxLike[k] = -1;
			for (int j=0; j<numClusters; ++j) {
				// NaN responsibilities are skipped; if every entry is NaN the point keeps cluster
				// index -1.
				if (! new Float(logLike[k][j]).isNaN() && logLike[k][j] > maxVal) {
					maxVal = logLike[k][j];
					maxLike[k] = j;
				}
			}
		}

		if (scale != null) {
			for (int k=0; k<numClusters; ++k) {
				for (int j=0; j<nDim; ++j) {
					mue[k][j] = mue[k][j] / scale[2] * (scale[1] - scale[0]) + scale[0];
					for (int l=0; l<nDim; ++l) {
						// Each covariance entry scales with the square of the value scale.
						var[k][j][l] = (float)(var[k][j][l] * Math.pow((scale[1] - scale[0]) / scale[2], 2));
					}
				}
			}
		}

		return new Object[] { maxLike, logLike, mue, var, pp, new Integer(i) };
	}

	//***** private static Object[] normalize(float[][], float)
	private static Object[] normalize(float[][] vals, float normTo) {
		float minVal = Float.MAX_VALUE;
		float maxVal = -Float.MAX_VALUE;
		for (int i=0; i<vals.length; ++i) {
			for (int j=0; j<vals[i].length; ++j) {
				minVal = (vals[i][j]<minVal) ? vals[i][j] : minVal;
				maxVal = (vals[i][j]>maxVal) ? vals[i][j] : maxVal;
			}
		}
		float[][] scaled = new float[vals.length][];
		for (int i=0; i<vals.length; ++i) {
			scaled[i] = new float[vals[i].length];
			for (int j=0; j<vals[i].length; ++j) {
				// The minimum and maximum are taken over all dimensions together, so every axis
				// shares one scale; this keeps the single scale[] triple in run valid for every
				// coordinate.
				scaled[i][j] = normTo * (vals[i][j] - minVal) / (maxVal - minVal);
			}
		}
		return new Object[] { new float[] { minVal, maxVal, normTo }, scaled };
	}

	//***** public static final int[] uniqueVals(int, int, long)
	//***** Returns nVals distinct random values from 0 to range-1.
	public static final int[] uniqueVals(int nVals, int range, long seed) {
		Random random = new Random(seed);
		int[] vals = new int[nVals];
		for (int i=0; i<nVals; ++i) {
			boolean unique;
			do {
				unique = true;
				// Rejection sampling: a draw is repeated until it differs from every earlier pick,
				// so nVals must be <= range or the loop never ends, and a fixed seed gives the
				// same picks every time.
				int next = random.nextInt(range);
				int j = 0;
				while (j < i && unique) {
					if (vals[j++] == next) unique = false;
				}
				if (unique) vals[i] = next;
			} while (!unique);
		}
		return vals;
	}

	//***** private static Object[] logLikelihood_mc(float[][], boolean, float[][], float[][][], float[], int)
	//***** Returns the total logLikelihood and the probability that a point is in a cluster.
	//***** (multi-core)
	private static Object[] logLikelihood_mc(float[][] vals, boolean getPP, float[][] mean, float[][][] var, float[] weights, int nThreads) {
		if (nThreads <= 0) {
			nThreads = Runtime.getRuntime().availableProcessors();
		}
		LogLikelihoodThread[] loglikelThreads = new LogLikelihoodThread[nThreads];

		float LL = 0;
		float[][] pp = null;
		
		if (getPP) {
			pp = new float[vals.length][];
		}
		
		for (int i=0; i<nThreads; ++i) {
			// Splits [0, n) into nThreads contiguous ranges; the long cast keeps n*i from
			// overflowing int, for example n = 10 and 3 threads gives [0,3), [3,6), [6,10).
			int[] startEnd = new int[] { (int)(vals.length * (long)(i) / nThreads),
										 (int)(vals.length * (long)(i+1) / nThreads) };
			loglikelThreads[i] = new LogLikelihoodThread(vals, pp, mean, var, weights, startEnd);
			loglikelThreads[i].start();
		}
		
		try {
			// An interrupt stops the joining early, and threads that have not finished still add
			// their current value.
			for (int i=0; i<nThreads; ++i) loglikelThreads[i].join();
		} catch (InterruptedException ex) { }

		for (int i=0; i<nThreads; ++i) {
			LL += loglikelThreads[i].value;
		}
		
		return new Object[] { new Float(LL), pp };
	}
	private static class LogLikelihoodThread extends Thread {
		public float[][] vals;
		public float[][] pp;
		public float[][] mues;
		public float[][][] vars;
		public float[] weights;
		public int[] startEnd;
		public float value;
		public LogLikelihoodThread(float[][] vals, float[][] pp, float[][] mues, float[][][] vars, float[] weights, int[] startEnd) {
			this.vals = vals;
			this.pp = pp;
			this.mues = mues;
			this.vars = vars;
			this.weights = weights;
			this.startEnd = startEnd;
		}
		public void run() {
			// Each thread writes only logLike rows inside its own startEnd range, so threads never
			// write the same row.
			this.value += logLikelihood(vals, pp, mues, vars, weights, startEnd);
		}
		public static float logLikelihood(float[][] vals, float[][] pp, float[][] mues, float[][][] vars, float[] weights, int[] startEnd) {
			float total = 0;
			if (pp != null) {
				for (int i=startEnd[0]; i<startEnd[1]; ++i) {
					Object[] dens = xExpectationMaximizationF.density(vals[i], true, mues, vars, weights);
					total += ((Float)dens[0]).floatValue();
					pp[i] = (float[])dens[1];
				}
			} else {
				for (int i=startEnd[0]; i<startEnd[1]; ++i) {
					total += ((Float)xExpectationMaximizationF.density(vals[i], false, mues, vars, weights)[0]).floatValue();
				}
			}
			return total;
		}
	}
	
	//***** private static Object[] logLikelihood(float[][], boolean, float[][], float[][][], float[])
	//***** Returns the total logLikelihood and the probability that a point is in a cluster.
	private static Object[] logLikelihood(float[][] vals, boolean getPP, float[][] mean, float[][][] var, float[] pp) {
		float[][] logLike = null;
		float LL = 0;
		
		if (getPP) {
			logLike = new float[vals.length][];
			for (int i=0; i<vals.length; ++i) {
				Object[] likeli = density(vals[i], getPP, mean, var, pp);
				LL += ((Float)likeli[0]).floatValue();
				logLike[i] = (float[])likeli[1];
			}
		} else {
			for (int i=0; i<vals.length; ++i) {
				LL += ((Float)density(vals[i], getPP, mean, var, pp)[0]).floatValue();
			}
		}
		return new Object[] { new Float(LL), logLike };
	}

	//***** public static Object[] density(float[], boolean, float[][], float[][][], float[])
	//***** Returns the total density and the probability that a point is in a cluster.
	public static Object[] density(float[] x, boolean getPP, float[][] mue, float[][][] var, float[] pp) {
		float[] p = null;
		float sum = 0;
		if (getPP) {
			p = new float[mue.length];
			for (int i=0; i<mue.length; ++i) {
				float dg = pp[i] * densityOfGaussian(x, mue[i], var[i]);
				p[i] = dg;
				sum += dg;
			}
			for (int i=0; i<mue.length; ++i) {
				// If every weighted density is 0, the division gives NaN responsibilities, which
				// run skips when it assigns clusters.
				p[i] /= sum;
			}
		} else {
			for (int i=0; i<mue.length; ++i) {
				sum += pp[i] * densityOfGaussian(x, mue[i], var[i]);
			}
		}
		return new Object[] { new Float(sum), p };
	}

	//***** public static float densityOfGaussian(float[], float[], float[][])
	//***** Returns the density of the multivariate Gaussian function.
	public static float densityOfGaussian(float[] x, float[] mue, float[][] var) {
		// The determinant is taken from var and the inverse is computed separately; a singular var
		// makes invert throw IllegalArgumentException, which run's callers catch as a failed
		// clustering.
		float det = determinant(var);
		int nDim = x.length;
		float[][] diff = subtract(new float[][] { x }, new float[][] { mue });
		// Quadratic form (x-mue) * inv(var) * (x-mue)^T, where diff is a 1 x d row vector and the
		// result is a 1x1 matrix.
		float[][] expo = multiply(diff, multiply(invert(var), transpose(diff)));
		// Normalising constant is (2*pi)^(d/2) * sqrt(det); nDim/2f uses float division, so d = 1
		// gives the exponent 0.5 rather than 0.
		return (float)(1 / (Math.pow(2*Math.PI, nDim/2f) * Math.sqrt(det)) * Math.exp(-expo[0][0] / 2));
	}

	//***** public static Object[] covar(float[][])
	//***** Returns the mean vector and the covariance matrix of the rows of vals.
	public static Object[] covar(float[][] vals) {
		int n = vals.length;
		int nDim = vals[0].length;
		float[] mue = new float[nDim];
		for (int i=0; i<n; ++i) {
			if (nDim != vals[i].length) throw new IllegalArgumentException("illegal matrix dimensions " +vals[i].length+ " instead of " +nDim);
		}
		for (int j=0; j<nDim; ++j) {
			float sum = 0;
			for (int i=0; i<n; ++i) sum += vals[i][j];
			mue[j] = sum / n;
		}
		float[][] var = new float[nDim][nDim];
		for (int j=0; j<nDim; ++j) {
			for (int k=0; k<nDim; ++k) {
				float sum = 0;
				for (int i=0; i<n; ++i) sum += (vals[i][k] - mue[k]) * (vals[i][j] - mue[j]);
				// Sample covariance with divisor n-1; a single row gives 0/0 = NaN.
				var[j][k] = sum / (n-1);
			}
		}
		return new Object[] { mue, var };
	}

	//***** public static Object[] covar(float[][], float[])
	//***** Returns the weighted mean vector, the weighted covariance matrix and the sum of weights.
	public static Object[] covar(float[][] vals, float[] w) {
		int n = vals.length;
		int nDim = vals[0].length;
		float[] mue = new float[nDim];
		for (int i=0; i<n; ++i) {
			if (nDim != vals[i].length) throw new IllegalArgumentException("illegal matrix dimensions " +vals[i].length+ " instead of " +nDim);
		}
		float wSum = 0;
		for (int i=0; i<n; ++i) wSum += w[i];
		for (int j=0; j<nDim; ++j) {
			float sum = 0;
			for (int i=0; i<n; ++i) sum += w[i] * vals[i][j];
			mue[j] = sum / wSum;
		}
		float[][] var = new float[nDim][nDim];
		for (int j=0; j<nDim; ++j) {
			for (int k=0; k<nDim; ++k) {
				float sum = 0;
				for (int i=0; i<n; ++i) sum += w[i] * (vals[i][k] - mue[k]) * (vals[i][j] - mue[j]);
				// The weighted covariance is divided by the plain sum of weights; a wSum of 0
				// makes every entry NaN.
				var[j][k] = sum / wSum;
			}
		}
		return new Object[] { mue, var, new Float(wSum) };
	}

	//***** public static Object[] covar1(float[][])
	//***** Returns the mean vector and the covariance matrix where each row of vals is one variable.
	public static Object[] covar1(float[][] vals) {
		int nVars = vals.length;
		int n = vals[0].length;
		float[] mue = new float[nVars];
		for (int i=0; i<nVars; ++i) {
			if (n != vals[i].length) throw new IllegalArgumentException("illegal matrix dimensions " +vals[i].length+ " instead of " +n);
			float sum = 0;
			for (int j=0; j<n; ++j) sum += vals[i][j];
			mue[i] = sum / n;
		}
		float[][] var = new float[nVars][nVars];
		for (int i=0; i<nVars; ++i) {
			for (int k=0; k<nVars; ++k) {
				float sum = 0;
				for (int j=0; j<n; ++j) sum += (vals[k][j] - mue[k]) * (vals[i][j] - mue[i]);
				// Here rows are variables and columns are observations, the transpose of the
				// layout covar expects.
				var[i][k] = sum / (n-1);
			}
		}
		return new Object[] { mue, var };
	}

	//***** public static float[][] unity(int)
	public static float[][] unity(int n) {
		float[][] result = new float[n][n];
		for (int i=0; i<n; ++i) result[i][i] = 1;
		return result;
	}

	//***** public static float[][] subtract(float[][], float[][])
	public static float[][] subtract(float[][] a, float[][] b) {
		int aCols = a[0].length;
		int aRows = a.length;
		int bCols = b[0].length;
		int bRows = b.length;
		if (aCols != bCols) throw new IllegalArgumentException("illegal horizontal matrix dimensions " +aCols+ " != " +bCols);
		if (aRows != bRows) throw new IllegalArgumentException("illegal vertical matrix dimensions " +aRows+ " != " +bRows);
		float[][] result = new float[aRows][aCols];
		for (int i=0; i<aRows; ++i) {
			for (int j=0; j<bCols; ++j) result[i][j] = a[i][j] - b[i][j];
		}
		return result;
	}

	//***** public static float[][] multiply(float[][], float[][])
	public static float[][] multiply(float[][] a, float[][] b) {
		int aCols = a[0].length;
		int aRows = a.length;
		int bCols = b[0].length;
		int bRows = b.length;
		if (aCols != bRows) throw new IllegalArgumentException("illegal matrix dimensions");
		float[][] result = new float[aRows][bCols];
		for (int i=0; i<aRows; ++i) {
			for (int j=0; j<bCols; ++j) {
				float sum = 0;
				for (int k=0; k<aCols; ++k) sum += a[i][k] * b[k][j];
				result[i][j] = sum;
			}
		}
		return result;
	}

	//***** public static float[][] transpose(float[][])
	public static float[][] transpose(float[][] m) {
		int cols = m[0].length;
		int rows = m.length;
		float[][] result = new float[cols][rows];
		for (int i=0; i<rows; ++i) {
			for (int j=0; j<cols; ++j) result[j][i] = m[i][j];
		}
		return result;
	}

	//***** public static float determinant(float[][])
	//***** Laplace expansion along the first column.
	public static float determinant(float[][] m) {
		// Recursive cofactor expansion; the cost grows factorially with the dimension, so this is
		// only practical for small covariance matrices such as the 2x2 to 5x5 cases tested in
		// main.
		int cols = m[0].length;
		int rows = m.length;
		float det = 0;
		if (cols == 1 && rows == 1) return m[0][0];
		int sign = 1;
		for (int i=0; i<rows; ++i) {
			float[][] sub = getSubmatrix(m, i);
			// Signs alternate +, -, +, ... down the first column, which is the cofactor sign
			// (-1)^(i+0).
			det += sign * m[i][0] * determinant(sub);
			sign *= -1;
		}
		return det;
	}

	//***** private static float[][] getSubmatrix(float[][], int)
	//***** Returns the matrix without the given row and without the first column.
	private static float[][] getSubmatrix(float[][] m, int row) {
		int cols = m[0].length;
		int rows = m.length;
		// Drops the given row and column 0; for example, a 3x3 matrix with row 1 removed keeps
		// rows 0 and 2 and columns 1 and 2.
		float[][] result = new float[rows-1][cols-1];
		for (int i=0; i<row; ++i) {
			for (int j=0; j<cols-1; ++j) result[i][j] = m[i][j+1];
		}
		for (int i=row; i<rows-1; ++i) {
			for (int j=0; j<cols-1; ++j) result[i][j] = m[i+1][j+1];
		}
		return result;
	}

	//***** public static float[][] invert(float[][])
	//***** Inverts a quadratic matrix by Gauss-Jordan elimination with pivoting.
	public static float[][] invert(float[][] m) {
		int cols = m[0].length;
		int rows = m.length;
		if (cols != rows) throw new IllegalArgumentException("illegal matrix dimensions (" +cols+ ", " +rows+ ")");
		float[][] inv = new float[rows][cols];
		int n = (cols < rows) ? cols : rows;
		for (int i=0; i<rows; ++i) {
			for (int j=0; j<cols; ++j) inv[i][j] = m[i][j];
		}
		int[] colPivot = new int[n];
		int[] rowPivot = new int[n];
		for (int i=0; i<n; ++i) {
			colPivot[i] = 0;
			rowPivot[i] = 0;
		}
		for (int i=0; i<n; ++i) {
			int row = i;
			int col;
			// A column is a pivot candidate only if it has not been used yet and its entry in the
			// current row is at least MAXERR in magnitude; the pivot row is always the current row
			// i, so pivots are searched along the row, not down the column.
			for (col=0; col<cols && (colPivot[col] != 0 || Math.abs(inv[row][col]) < MAXERR); ++col) { }
			// When no column qualifies, col ends at cols, which equals n for a square matrix, and
			// the matrix is reported as singular; rows that are merely near zero by less than
			// MAXERR count as singular too.
			if (col == n) throw new IllegalArgumentException("matrix is not invertable\n" +toString(m));
			// Column pivots are stored one-based so that zero can mean "not yet used"; they are
			// shifted back to zero-based once elimination is done.
			colPivot[col] = i+1;
			rowPivot[i] = col;
			// In-place Gauss-Jordan step: the pivot entry is replaced by its reciprocal first,
			// because the next three loops all scale by inv[row][col] and expect it to hold that
			// reciprocal.
			inv[row][col] = 1f / inv[row][col];
			for (int j=0; j<cols; ++j) {
				if (j != col) inv[row][j] = -inv[row][j] * inv[row][col];
			}
			for (int k=0; k<rows; ++k) {
				for (int j=0; j<cols; ++j) {
					// This update reads inv[k][col] before the following loop rescales that
					// column, so the order of these two loops must not be swapped.
					if (j != col && k != row) inv[k][j] = inv[k][j] + inv[row][j] * inv[k][col];
				}
			}
			for (int k=0; k<rows; ++k) {
				if (k != row) inv[k][col] = inv[k][col] * inv[row][col];
			}
		}
		for (int i=0; i<cols; ++i) colPivot[i]--;
		//* undo the pivoting:
		for (int i=0; i<rows; ++i) {
			if (colPivot[i] != i) {
				int j;
				// This search ends because colPivot is a permutation of 0..n-1, so some later
				// index always holds i.
				for (j=i+1; colPivot[j] != i; ++j) { }
				for (int k=0; k<cols; ++k) {
					float tmp = inv[i][k];
					inv[i][k] = inv[colPivot[i]][k];
					inv[colPivot[i]][k] = tmp;
				}
				int tmp = colPivot[i];
				colPivot[i] = colPivot[j];
				colPivot[j] = tmp;
			}
		}
		for (int i=0; i<cols; ++i) {
			if (rowPivot[i] != i) {
				int j;
				for (j=i+1; rowPivot[j] != i; ++j) { }
				for (int k=0; k<rows; ++k) {
					float tmp = inv[k][i];
					inv[k][i] = inv[k][rowPivot[i]];
					inv[k][rowPivot[i]] = tmp;
				}
				int tmp = rowPivot[i];
				rowPivot[i] = rowPivot[j];
				rowPivot[j] = tmp;
			}
		}
		return inv;
	}

	//***** public static float[][] generateRandomPoints(int, int, int, float, float, boolean)
	//***** Generate random points with gaussian distribution.
	//***** returns float[][] points
	public static float[][] generateRandomPoints(int nPoints, int nDim, int nClusters, float sqrt_muScale, float sqrt_varScale, boolean print) {
		//* generate mean (mue) values:
		Random random = new Random();
		float[][] mue = new float[nClusters][nDim];
		for (int i=0; i<nClusters; ++i) {
			for (int j=0; j<nDim; ++j) {
				mue[i][j] = sqrt_muScale * random.nextFloat();
			}
		}
		//* generate variance (var) values:
		float[][] var = new float[nClusters][nDim];
		for (int i=0; i<nClusters; ++i) {
			for (int j=0; j<nDim; ++j) {
				var[i][j] = sqrt_varScale * random.nextFloat();
			}
		}
		//* generate weight (pp) values:
		float[] pp = new float[nClusters];
		for (int i=0; i<nClusters; ++i) {
			pp[i] = random.nextFloat();
		}
		//* print generated variables:
		if (print) {
			for (int i=0; i<nClusters; ++i) {
				String text = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
				for (int j=0; j<nDim; ++j) {
					text += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mue[i][j]).put(var[i][j]));
				}
				text = text.trim();
				ps.println(text);
			}
			ps.println();
		}

		//* generate probabilities from weight values:
		float[] wsum = new float[nClusters];
		float sum = 0;
		for (int i=0; i<nClusters; ++i) {
			sum += pp[i];
		}
		for (int i=0; i<nClusters; ++i) {
			pp[i] /= sum;
		}
		sum = 0;
		for (int i=0; i<nClusters; ++i) {
			sum += pp[i];
			wsum[i] = sum;
		}
		
		//* generate points from these variables
		float[][] points = new float[nPoints][nDim];
		for (int i=0; i<nPoints; ++i) {
			float r = random.nextFloat();
			int cluster = 0;
			while (wsum[cluster] < r && cluster < nClusters-1) cluster++;
			for (int j=0; j<nDim; ++j) {
				// var is used as a per-dimension variance, so the standard deviation is its square
				// root and the dimensions are independent.
				points[i][j] = (float)(mue[cluster][j] + (random.nextGaussian() * Math.sqrt(var[cluster][j])));
			}
		}
		return points;
	}


	//***** private static void plotVals(float[], int[], int, int)
	//***** Plot clustered 1D values as 2D distribution diagram.
	private static void plotVals(float[] vals, int[] idx, int nClusters, int nParts) {
		float xMin = Float.MAX_VALUE;
		float xMax = -Float.MAX_VALUE;
		for (int i=0; i<vals.length; ++i) {
			xMin = (vals[i]<xMin) ? vals[i] : xMin;
			xMax = (vals[i]>xMax) ? vals[i] : xMax;
		}
		
		double[][] x = new double[nParts][nClusters+1];
		double[][] y = new double[nParts][nClusters+1];
		
		for (int i=0; i<nParts; ++i) for (int j=0; j<nClusters+1; ++j) x[i][j] = xMin + (xMax-xMin)*(double)(i)/(nParts-1);
		for (int i=0; i<vals.length; ++i) {
			// Bins each value into 0..nParts-1 by rounding; if all values are equal the division
			// is 0/0.
			int idx2 = Math.round((nParts-1) * (vals[i]-xMin)/(xMax-xMin));
			y[idx2][idx[i]+1]++; y[idx2][0]++;
		}
		for (int i=0; i<nParts; ++i) {
			float yMin = 0;
			for (int j=1; j<=nClusters; ++j) yMin += y[i][j];
			// Total minus the per-cluster counts should be 0; anything else is printed as a
			// consistency check.
			y[i][0] -= yMin;
			if (y[i][0] != 0) ps.println("wrong at " +i+ ": " +y[i][0]);
		}
		
		xPlot doScat = new xPlot("EM clustering");
		doScat.unitX = "x"; doScat.unitY = "y";
		doScat.labels = null; doScat.labPos = -1; doScat.doGrid = true; doScat.plotBullets = false;
		doScat.frame.setThick( 2 );
		doScat.plotVals(x, y);
		doScat.frame.setSize(700, 700);
		doScat.frame.exitOnClose = true;
		for (int i=0; i<1000; ++i) { doScat.frame.setLocation(20, 20); }
	}

	//***** private static void plotVals(float[][], int[], int)
	//***** Plot clustered 2D values as 2D scatter diagram.
	private static void plotVals(float[][] vals, int[] idx, int nClusters) {
		double[][] x = new double[vals.length][nClusters+1];
		double[][] y = new double[vals.length][nClusters+1];
		// Each point goes only into the column of its own cluster, offset by one; a -1 index lands
		// in column 0.
		for (int i=0; i<vals.length; ++i) { x[i][idx[i]+1] = vals[i][0]; y[i][idx[i]+1] = vals[i][1]; }
		for (int i=0; i<vals.length; ++i) {
			float yMin = 0;
			for (int j=0; j<vals[i].length; ++j) yMin += vals[i][j];
			vals[i][0] -= yMin;
		}
		
		xPlot doScat = new xPlot("EM clustering");
		doScat.unitX = "x"; doScat.unitY = "y";
		doScat.labels = null; doScat.labPos = -1; doScat.doGrid = true; doScat.plotBullets = true;
		doScat.frame.setThick( 5 );
		doScat.plotVals(x, y);
		doScat.frame.setSize(700, 700);
		doScat.frame.exitOnClose = true;
		for (int i=0; i<1000; ++i) { doScat.frame.setLocation(20, 20); }
	}


	//***** utilities:

	//***** private static void printOriVals(float[][])
	private static void printOriVals(float[][] vals) {
		for (int i=0; i<vals.length; ++i) {
			for (int j=0; j<vals[i].length; ++j) {
				ps.print(vals[i][j] + "  ");
			}
			ps.println();
		}
	}

	//***** private static void printVals(float[][], int[])
	private static void printVals(float[][] vals, int[] clusters) {
		for (int i=0; i<vals.length; ++i) {
			String text = "";
			for (int j=0; j<vals[i].length; ++j) {
				text += xFormat.sprintf("%12.8f  ", new xParam().put(vals[i][j]));
			}
			text = text.substring(0, text.length()-2);
			text += ": " +clusters[i];
			ps.println(text);
		}
	}

	//***** private static void printVals(float[], float[], float[], float[])
	private static void printVals(float[] mue, float[] var, float[] pp, float[] scale) {
		if (scale == null) scale = new float[] { 0, 1, 1 };
		for (int i=0; i<mue.length; ++i) {
			// Undoes normalisation the same way run does; the default {0,1,1} leaves values
			// unchanged.
			String text = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n", new xParam().put(pp[i]).put(mue[i] / scale[2] * (scale[1] - scale[0]) + scale[0]).put(var[i] * Math.pow((scale[1] - scale[0]) / scale[2], 2)) );
			ps.print(text);
		}
	}

	//***** private static void printVals(float[][], float[][][], float[], float[])
	private static void printVals(float[][] mue, float[][][] var, float[] pp, float[] scale) {
		if (scale == null) scale = new float[] { 0, 1, 1 };
		for (int i=0; i<mue.length; ++i) {
			float[] tmp = new float[mue[i].length];
			for (int j=0; j<mue[i].length; ++j) tmp[j] = mue[i][j] / scale[2] * (scale[1] - scale[0]) + scale[0];
			String text = xFormat.sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(pp[i]).put(toString(tmp)) );
			ps.print(text);
			int len = text.length();
			String blank = "";
			for (int j=0; j<len; ++j) blank += " ";
			for (int j=0; j<var[i].length; ++j) {
				for (int k=0; k<var[i][j].length; ++k) {
					tmp[k] = (float)(var[i][j][k] * Math.pow((scale[1] - scale[0]) / scale[2], 2));
				}
				if (j == 0) { text = xFormat.sprintf("%s\n", new xParam().put(toString(tmp)) ); } else { text = xFormat.sprintf("%s%s\n", new xParam().put(blank).put(toString(tmp)) ); }
				ps.print(text);
			}
		}
	}

	public static String toString(float[] vals) {
		int x = vals.length;
		String text = "";
		for (int i=0; i<x; ++i) {
			text += xFormat.sprintf("%9.6f, ", new xParam().put(vals[i]));
		}
		// Drops the trailing ", "; an empty array makes substring throw.
		return text.substring(0, text.length()-2);
	}
	public static String toString(float[][] vals) {
		int x = vals[0].length;
		int y = vals.length;
		String text = "";
		for (int j=0; j<y; ++j) {
			for (int i=0; i<x; ++i) {
				text += xFormat.sprintf("%9.6f, ", new xParam().put(vals[j][i]));
			}
			text = text.substring(0, text.length()-2) + "\n";
		}
		return text.substring(0, text.length()-1);
	}


}
