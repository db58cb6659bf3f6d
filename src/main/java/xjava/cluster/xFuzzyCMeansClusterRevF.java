package xjava.cluster;

/**
 * Fuzzy c-means clustering of float points given as [band][point]: xFuzzyCMeansClusteringF on the
 * transposed data.
 */
public class xFuzzyCMeansClusterRevF extends xFuzzyCMeansClusteringF
{
	/** Constructor */
	public xFuzzyCMeansClusterRevF(float[][] features, int numClusters, int maxIterations, float fuzziness, double epsilon) 
	{
		// transpose is static because it must run before the superclass constructor takes the
		// [point][band] copy.
		super(transpose(features), numClusters, maxIterations, fuzziness, epsilon);
	}


	/** Points [band][point] as [point][band] */
	private static float[][] transpose(float[][] features)
	{
		// Needs at least one band. Example: 3 bands of 1000 points give a 1000 x 3 array.
		float[][] data = new float[features[0].length][features.length];
		for (int pnt=0; pnt<features[0].length; pnt++)
		{
			for (int band=0; band<features.length; band++)
			{
				data[pnt][band] = features[band][pnt];
			}
		}
		return data;
	}
}
