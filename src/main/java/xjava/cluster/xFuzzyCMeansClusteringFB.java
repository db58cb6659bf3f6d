package xjava.cluster;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;

/**
 * Fuzzy c-means clustering of float points [point][band] by xFuzzyCMeansClusteringB, with the
 * memberships returned as floats. Call run() before any getter.
 */
public class xFuzzyCMeansClusteringFB
{
	private xFuzzyCMeansClusteringB fcm;


	/** Constructor */
	public xFuzzyCMeansClusteringFB(xBigArrFloat2 features, int numClusters, int maxIterations, float fuzziness, double epsilon) 
	{
		fcm = new xFuzzyCMeansClusteringB(features, numClusters, maxIterations, fuzziness, epsilon);
	}


	/** Set seed for the random initial membership values */
	public void setRandomSeed(long randomSeed)
	{
		fcm.setRandomSeed(randomSeed);
	}


	/** Run the clustering. */
	public void run() 
	{
		fcm.run();
	}


	/** Get indices for all clusters by ranking their membership. */
	public xBigArrLong[] getAllMemberIndices(int rank)
	{
		// The long member indices are passed on as they are, so more points than a plain array
		// holds stay addressable.
		return fcm.getAllMemberIndices(rank);
	}


	/** Gets ranked membership value of given class. */
	public xBigArrFloat getRankedMFData(int rank)
	{
		xBigArrDouble mf = fcm.getRankedMFData(rank);
		// Memberships come as doubles and are narrowed to float per point, which keeps only about
		// 7 significant digits.
		xBigArrFloat rankedData = new xBigArrFloat(mf.length);
		for (long pnt=0; pnt<mf.length; pnt++)
		{
			rankedData.set(pnt, (float) mf.get(pnt));
		}
		return rankedData;
	}
}
