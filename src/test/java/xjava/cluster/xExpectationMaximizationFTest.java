package xjava.cluster;

import org.junit.Test;

public class xExpectationMaximizationFTest {

	/**
	 * Three groups of 50 points where the k-means start picks two points at the same place, so
	 * k-means returns 3 of the 4 clusters asked for: EM goes on with those 3 and gives each
	 * group's mean and covariance, in one and in two dimensions.
	 */
	@Test
	public void kmeansWithFewerClusters() {
		for (int dim = 1; dim <= 2; dim++) {
			xEMTestData t = new xEMTestData(3, 50, dim, dim);
			long seed = t.seedOneEach(3);
			int[] idx = xKmeansRev.uniqueVals(4, 150, seed);
			t.pts[idx[3]] = t.pts[idx[2]].clone();
			t.group[idx[3]] = t.group[idx[2]];

			Object[] res = xExpectationMaximizationF.cluster(t.floats(), 4, 1, null, 1024, seed, 1024, xExpectationMaximizationF.MAXERR, 0);
			t.check(xEMTestData.toDouble((float[][])res[2]), xEMTestData.toDouble((float[][][])res[3]), xEMTestData.toDouble((float[])res[4]), 3);
		}
	}

	/** A k-means cluster of one point has no sample variance: its Gaussian starts with a finite one, in one and in two dimensions. */
	@Test
	public void oneMemberKmeansCluster() {
		float[][] p = xEMTestData.groupAndOutlier().floats();
		float[] x = new float[p.length];
		for (int i = 0; i < p.length; i++) x[i] = p[i][0];
		float[] var = (float[])xExpectationMaximizationF.initialize(x, 2, 1, null, 1024, 0, false)[1];
		xEMTestData.assertFinite(xEMTestData.toDouble(new float[][][] {{var}}));
		xEMTestData.assertFinite(xEMTestData.toDouble((float[][][])xExpectationMaximizationF.initialize(p, 2, 1, null, 1024, 0, false)[1]));
	}
}
