package xjava.cluster;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;

/**
 * Fuzzy c-means clustering of float points [point][band] by xFuzzyCMeansClusteringB, with the
 * results returned as plain arrays. Call run() before any getter.
 */
public class xFuzzyCMeansClusteringF
{
	private xFuzzyCMeansClusteringB fcm;


	/** Constructor */
	public xFuzzyCMeansClusteringF(float[][] features, int numClusters, int maxIterations, float fuzziness, double epsilon) 
	{
		// The float points are handed to xFuzzyCMeansClusteringB as an xBigArrFloat2, together
		// with the float fuzziness.
		fcm = new xFuzzyCMeansClusteringB(new xBigArrFloat2(features), numClusters, maxIterations, fuzziness, epsilon);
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
	public int[][] getAllMemberIndices(int rank)
	{
		xBigArrLong[] allMembers = fcm.getAllMemberIndices(rank);
		int[][] members = new int[allMembers.length][];
		for (int cluster=0; cluster<allMembers.length; cluster++)
		{
			// A plain array holds at most Integer.MAX_VALUE entries, so the casts presume that
			// member counts and point indices fit into an int.
			members[cluster] = new int[(int) allMembers[cluster].length];
			for (int i=0; i<members[cluster].length; i++)
			{
				members[cluster][i] = (int) allMembers[cluster].get(i);
			}
		}
		return members;
	}


	/** Gets ranked membership value of given class. */
	public float[] getRankedMFData(int rank)
	{
		xBigArrDouble mf = fcm.getRankedMFData(rank);
		// The length cast presumes fewer points than Integer.MAX_VALUE.
		float[] rankedData = new float[(int) mf.length];
		for (int pnt=0; pnt<rankedData.length; pnt++)
		{
			// Narrowing to float keeps only about 7 significant digits of each membership.
			rankedData[pnt] = (float) mf.get(pnt);
		}
		return rankedData;
	}
}
