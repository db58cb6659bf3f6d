package xjava.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

public class xnExpectationMaximizationBTest {

	/** Big arrays [point][dim], initialized by k-means: each group's mean and covariance. */
	@Test
	public void recoversGroupsByKmeans() {
		xEMTestData t = new xEMTestData(4, 50, 2, 2);
		Object[] res = xnExpectationMaximizationB.cluster(new xBigArrDouble2(t.pts), 4, 1, null, 1024, t.seedOneEach(4), 1024, 1e-9, 0);
		t.check((double[][])res[2], (double[][][])res[3], (double[])res[4], 4);
	}

	/**
	 * Big arrays [dim][point] with the group centres as provided means (normalized like the data
	 * before the nearest points are searched).
	 */
	@Test
	public void reversedRecoversGroupsFromProvidedMeans() {
		xEMTestData t = new xEMTestData(4, 50, 2, 3);
		double[][] rev = t.rev();
		xBigArrDouble[] vals = new xBigArrDouble[rev.length];
		for (int d = 0; d < rev.length; d++) vals[d] = new xBigArrDouble(rev[d]);
		double[][] means = new double[4][];
		for (int g = 0; g < 4; g++) means[g] = xEMTestData.CENTRES[g].clone();
		Object[] res = xnExpectationMaximizatRevB.cluster(vals, 4, 10, means, 0, 0, 1024, 1e-9, 0);
		t.check((double[][])res[2], (double[][][])res[3], (double[])res[4], 4);
	}

	/** A k-means cluster of one point has no sample covariance: its Gaussian starts with a finite one. */
	@Test
	public void oneMemberKmeansCluster() {
		xEMTestData t = xEMTestData.groupAndOutlier();
		xnExpectationMaximizationB em = new xnExpectationMaximizationB(new xBigArrDouble2(t.pts), 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		em.initialize();
		xEMTestData.assertFinite(em.vars);
		xnExpectationMaximizationFB emf = new xnExpectationMaximizationFB(new xBigArrDouble2(t.pts), 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		emf.initialize();
		xEMTestData.assertFinite(emf.vars);
		double[][] r = t.rev();
		xBigArrDouble[] rev = {new xBigArrDouble(r[0]), new xBigArrDouble(r[1])};
		xnExpectationMaximizatRevB emr = new xnExpectationMaximizatRevB(rev, 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		emr.initialize();
		xEMTestData.assertFinite(emr.vars);
		xnExpectationMaximizatRevFB emrf = new xnExpectationMaximizatRevFB(rev, 2, 1, null, 1024, 0, 1024, 1e-9, 0);
		emrf.initialize();
		xEMTestData.assertFinite(emrf.vars);
	}

	/** A point left unassigned (-1, all responsibilities NaN) is in no cluster; the others keep their order. */
	@Test
	public void unassignedPointInNoCluster() {
		xBigArrLong[] ind = xnExpectationMaximizationB.clind2clustind(new xBigArrInt(new int[] {1, -1, 0, 1}));
		assertEquals(2, ind.length);
		assertArrayEquals(new long[] {2}, ind[0].get(0L, 1));
		assertArrayEquals(new long[] {0, 3}, ind[1].get(0L, 2));
	}
}
