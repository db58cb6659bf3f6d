package xjava.cluster;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;

/**
 * Fuzzy c-means clustering of points given as [band][point]: xFuzzyCMeansClusteringB on the
 * transposed data.
 */
public class xFuzzyCMeansClusterRevB extends xFuzzyCMeansClusteringB
{
	/** Constructor */
	public xFuzzyCMeansClusterRevB(xBigArrDouble[] inputData, int numClusters, int maxIterations, double fuzziness, double epsilon) 
	{
		// transpose is static because it has to run before the superclass constructor, which
		// receives the [point][band] copy.
		super(transpose(inputData), numClusters, maxIterations, fuzziness, epsilon);
	}


	/** Points [band][point] as [point][band] */
	private static xBigArrDouble2 transpose(xBigArrDouble[] inputData)
	{
		// Needs at least one band, each at least as long as band 0; points use long indices.
		xBigArrDouble2 data = new xBigArrDouble2(inputData[0].length, inputData.length);
		for (long pnt=0; pnt<inputData[0].length; pnt++)
		{
			for (int band=0; band<inputData.length; band++)
			{
				data.set(pnt, band, inputData[band].get(pnt));
			}
		}
		return data;
	}
}
