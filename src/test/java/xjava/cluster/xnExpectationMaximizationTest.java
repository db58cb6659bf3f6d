package xjava.cluster;

import org.junit.Test;

public class xnExpectationMaximizationTest {

	/**
	 * Four groups of 50 points (sd 2): initialized by k-means, or by the group centres as
	 * provided means (normalized like the data before the nearest points are searched), EM gives
	 * each group's mean and covariance in the units of the data.
	 */
	@Test
	public void recoversGroups() {
		xEMTestData t = new xEMTestData(4, 50, 2, 1);
		Object[] res = xnExpectationMaximization.cluster(t.pts, 4, 1, null, 1024, t.seedOneEach(4), 1024, 1e-9, 0);
		t.check((double[][])res[2], (double[][][])res[3], (double[])res[4], 4);

		double[][] means = new double[4][];
		for (int g = 0; g < 4; g++) means[g] = xEMTestData.CENTRES[g].clone();
		res = xnExpectationMaximization.cluster(t.pts, 4, 10, means, 0, 0, 1024, 1e-9, 0);
		t.check((double[][])res[2], (double[][][])res[3], (double[])res[4], 4);
	}

	/** Without normalization (normValue 0) and with logging, the means and covariances stay in the units of the data. */
	@Test
	public void unnormalizedWithLogging() {
		xEMTestData t = new xEMTestData(4, 50, 2, 1);
		Object[] res = xnExpectationMaximization.cluster(t.pts, 4, 0, null, 1024, t.seedOneEach(4), 1024, 1e-9, 10);
		t.check((double[][])res[2], (double[][][])res[3], (double[])res[4], 4);
	}

	/** A k-means cluster of one point has no sample covariance: its Gaussian starts with a finite one. */
	@Test
	public void oneMemberKmeansCluster() {
		xEMTestData t = xEMTestData.groupAndOutlier();
		xnExpectationMaximization em = new xnExpectationMaximization(t.pts, 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		em.initialize();
		xEMTestData.assertFinite(em.vars);
		xnExpectationMaximizationF emf = new xnExpectationMaximizationF(t.pts, 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		emf.initialize();
		xEMTestData.assertFinite(emf.vars);
		xnExpectationMaximizatRev emr = new xnExpectationMaximizatRev(t.rev(), 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		emr.initialize();
		xEMTestData.assertFinite(emr.vars);
	}
}
