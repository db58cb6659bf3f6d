package xjava.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

/**
 * Test data for the EM and k-means tests: groups of points spread with sd 2 around known centres,
 * and the check of clustered means and covariances against the groups' own statistics.
 */
class xEMTestData {

	static final double[][] CENTRES = {{10, 10}, {30, 40}, {50, 10}, {70, 40}};

	final double[][] pts;   // [point][dim]
	final int[] group;      // group of each point

	/** n points per group around the first nGroups centres, first dim dimensions */
	xEMTestData(int nGroups, int n, int dim, long seed) {
		Random r = new Random(seed);
		pts = new double[nGroups*n][dim];
		group = new int[nGroups*n];
		for (int i = 0; i < pts.length; i++) {
			group[i] = i % nGroups;
			for (int d = 0; d < dim; d++) pts[i][d] = CENTRES[group[i]][d] + 2*r.nextGaussian();
		}
	}

	/** 20 points of one group and one at (100, 100): k-means with two clusters ends with that point alone */
	static xEMTestData groupAndOutlier() {
		xEMTestData t = new xEMTestData(1, 21, 2, 0);
		t.pts[20] = new double[] {100, 100};
		return t;
	}

	/** asserts that every entry of the start covariances is finite */
	static void assertFinite(double[][][] vars) {
		for (double[][] v : vars) for (double[] row : v) for (double x : row) assertTrue("finite start covariance", Double.isFinite(x));
	}

	double[][] rev() {
		double[][] t = new double[pts[0].length][pts.length];
		for (int i = 0; i < pts.length; i++) for (int d = 0; d < t.length; d++) t[d][i] = pts[i][d];
		return t;
	}

	float[][] floats() {
		float[][] f = new float[pts.length][pts[0].length];
		for (int i = 0; i < pts.length; i++) for (int d = 0; d < f[i].length; d++) f[i][d] = (float)pts[i][d];
		return f;
	}

	/** mean and population covariance of group g: {double[] mean, double[][] cov} */
	Object[] stats(int g) {
		int dim = pts[0].length, n = 0;
		double[] m = new double[dim];
		for (int i = 0; i < pts.length; i++) if (group[i] == g) { n++; for (int d = 0; d < dim; d++) m[d] += pts[i][d]; }
		for (int d = 0; d < dim; d++) m[d] /= n;
		double[][] c = new double[dim][dim];
		for (int i = 0; i < pts.length; i++) if (group[i] == g)
			for (int d = 0; d < dim; d++) for (int e = 0; e < dim; e++) c[d][e] += (pts[i][d]-m[d])*(pts[i][e]-m[e])/n;
		return new Object[] {m, c};
	}

	/** @return the first seed from which the k-means start picks points of k different groups */
	long seedOneEach(int k) {
		for (long seed = 0; ; seed++) {
			int[] idx = xKmeansRev.uniqueVals(k, pts.length, seed);
			boolean ok = true;
			for (int i = 0; i < k; i++) for (int j = 0; j < i; j++) if (group[idx[i]] == group[idx[j]]) ok = false;
			if (ok) return seed;
		}
	}

	/**
	 * Asserts one cluster per group (in any order) whose mean and covariance are the group's
	 * (responsibilities are ~0/1 for groups this far apart), and weights of the groups' shares.
	 */
	void check(double[][] mues, double[][][] vars, double[] weights, int nGroups) {
		assertEquals(nGroups, mues.length);
		boolean[] seen = new boolean[nGroups];
		for (int k = 0; k < mues.length; k++) {
			int g = 0;
			for (int j = 1; j < nGroups; j++) if (dist(mues[k], CENTRES[j]) < dist(mues[k], CENTRES[g])) g = j;
			assertEquals("cluster " + k + " near a new centre", false, seen[g]);
			seen[g] = true;
			Object[] s = stats(g);
			double[] m = (double[])s[0];
			double[][] c = (double[][])s[1];
			for (int d = 0; d < m.length; d++) {
				assertEquals("mean " + k + "," + d, m[d], mues[k][d], 1e-3);
				for (int e = 0; e < m.length; e++) assertEquals("covariance " + k + "," + d + "," + e, c[d][e], vars[k][d][e], 1e-2);
			}
			int n = 0;
			for (int i = 0; i < group.length; i++) if (group[i] == g) n++;
			assertEquals("weight " + k, n/(double)group.length, weights[k], 1e-3);
		}
	}

	static double dist(double[] a, double[] b) {
		double s = 0;
		for (int d = 0; d < a.length; d++) s += (a[d]-b[d])*(a[d]-b[d]);
		return s;
	}

	static double[][] toDouble(float[][] f) {
		double[][] d = new double[f.length][];
		for (int i = 0; i < f.length; i++) { d[i] = new double[f[i].length]; for (int j = 0; j < f[i].length; j++) d[i][j] = f[i][j]; }
		return d;
	}

	static double[][][] toDouble(float[][][] f) {
		double[][][] d = new double[f.length][][];
		for (int i = 0; i < f.length; i++) d[i] = toDouble(f[i]);
		return d;
	}

	static double[] toDouble(float[] f) {
		double[] d = new double[f.length];
		for (int i = 0; i < f.length; i++) d[i] = f[i];
		return d;
	}
}
