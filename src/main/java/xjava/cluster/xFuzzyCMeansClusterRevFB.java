package xjava.cluster;

import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;

/**
 * Fuzzy c-means clustering of float points given as [band][point]: xFuzzyCMeansClusteringFB on
 * the transposed data.
 */
public class xFuzzyCMeansClusterRevFB extends xFuzzyCMeansClusteringFB
{
	/** Constructor */
	public xFuzzyCMeansClusterRevFB(xBigArrFloat[] features, int numClusters, int maxIterations, float fuzziness, double epsilon) 
	{
		// transpose is static because it has to run before the superclass constructor, which
		// receives the [point][band] copy.
		super(transpose(features), numClusters, maxIterations, fuzziness, epsilon);
	}


	/** Points [band][point] as [point][band] */
	private static xBigArrFloat2 transpose(xBigArrFloat[] features)
	{
		// Needs at least one band, each at least as long as band 0; points use long indices.
		xBigArrFloat2 data = new xBigArrFloat2(features[0].length, features.length);
		for (long pnt=0; pnt<features[0].length; pnt++)
		{
			for (int band=0; band<features.length; band++)
			{
				data.set(pnt, band, features[band].get(pnt));
			}
		}
		return data;
	}
}
