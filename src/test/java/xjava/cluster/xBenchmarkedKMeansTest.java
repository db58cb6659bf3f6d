package xjava.cluster;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

public class xBenchmarkedKMeansTest {

	/** Records the calls of a k-means run; removes itself while notified if asked to. */
	static class Recorder implements KMeansListener, KMeansListenerFB {
		Object clusters; Throwable error; int complete, messages;
		KMeans km; KMeansFB kmFB;
		/**
		 * Removing itself while being notified checks that the remaining listeners are still
		 * called.
		 */
		public void kmeansComplete(Cluster[] c, long ms) { clusters = c; complete++; if (km != null) km.removeKMeansListener(this); }
		public void kmeansComplete(ClusterFB[] c, long ms) { clusters = c; complete++; if (kmFB != null) kmFB.removeKMeansListener(this); }
		public void kmeansError(Throwable t) { error = t; }
		public void kmeansMessage(String m) { messages++; }
	}

	/**
	 * Six points at three places and 10 clusters asked for: k is cut to the 6 points, the start
	 * centroids at the same places leave 3 clusters empty, which are dropped; every listener is
	 * notified, also when the first one removes itself.
	 */
	@Test(timeout = 20000)
	public void dropsEmptyClustersAndNotifiesEveryListener() {
		double[][] pts = {{0}, {0}, {10}, {10}, {20}, {20}};
		float[][] fpts = {{0}, {0}, {10}, {10}, {20}, {20}};

		// 10 clusters asked for, at most 100 iterations.
		KMeans km = new xBenchmarkedKMeans(pts, 10, 100, 0);
		Recorder a = new Recorder(), b = new Recorder();
		a.km = km;
		km.addKMeansListener(a);
		km.addKMeansListener(b);
		km.run();
		assertEquals(1, a.complete);
		assertEquals(1, b.complete);
		// The listener must get the very array that getClusters returns.
		assertSame(km.getClusters(), b.clusters);
		List<List<Long>> got = new ArrayList<List<Long>>();
		for (Cluster c : km.getClusters()) got.add(list(c.getMemberIndexes()));
		// Sorted by first member, so the check does not depend on cluster order. All clusters are
		// non-empty here.
		assertEquals("[[0, 1], [2, 3], [4, 5]]", sorted(got));

		KMeansFB kmFB = new xBenchmarkedKMeansFB(new xBigArrFloat2(fpts), 10, 100, 0);
		a = new Recorder(); b = new Recorder();
		a.kmFB = kmFB;
		kmFB.addKMeansListener(a);
		kmFB.addKMeansListener(b);
		kmFB.run();
		assertEquals(1, a.complete);
		assertEquals(1, b.complete);
		got.clear();
		for (ClusterFB c : kmFB.getClusters()) got.add(list(c.getMemberIndexes()));
		assertEquals("[[0, 1], [2, 3], [4, 5]]", sorted(got));
	}

	/** A run stops after maxIter iterations; a failing run leaves no clusters and reports the error. */
	@Test
	public void iterationLimitAndFailure() {
		// Points as [dim][point]: one dimension, 40 points with values i*i.
		double[][] pts = new double[1][40];
		for (int i = 0; i < 40; i++) pts[0][i] = i*i;
		Recorder r = new Recorder();
		KMeans km = new xBenchmarkedKMeansRev(pts, 4, 1, 0);
		km.addKMeansListener(r);
		km.run();
		// maxIter 1 stops the run after one iteration, with one message and still one completion.
		assertEquals(1, r.messages);
		assertEquals(1, r.complete);

		r = new Recorder();
		// With no points the run fails. The error goes to kmeansError instead of being thrown, and
		// kmeansComplete is never called.
		km = new xBenchmarkedKMeansRev(new double[0][], 4, 10, 0);
		km.addKMeansListener(r);
		km.run();
		assertNull(km.getClusters());
		assertEquals(0, r.complete);
		assertTrue(r.error instanceof ArrayIndexOutOfBoundsException);
	}

	/** xKmeans and xKmeansB take the points as [point][dim] and label them like the Rev classes. */
	@Test
	public void pointMajorLayouts() {
		xEMTestData t = new xEMTestData(3, 20, 2, 4);
		long seed = t.seedOneEach(3);
		float[][] f = t.floats();
		int[] lab = (int[]) xKmeans.cluster(f, 3, null, seed, 100, 0, 1)[0];
		xBigArrInt labB = (xBigArrInt) xKmeansB.cluster(new xBigArrFloat2(f), 3, null, seed, 100, 0, 1)[0];
		for (int i = 0; i < f.length; i++) {
			// Each point must share the label of point t.group[i], and the big-array run must give
			// the same labels.
			assertEquals(lab[t.group[i]], lab[i]);
			assertEquals(lab[i], labB.get(i));
		}
		// Points 0, 1 and 2 must end up in three different clusters.
		assertNotEquals(lab[0], lab[1]);
		assertNotEquals(lab[0], lab[2]);
		assertNotEquals(lab[1], lab[2]);
	}

	/**
	 * Both helpers give List<Long>, so int[] and xBigArrLong member lists compare alike.
	 */
	static List<Long> list(int[] a) {
		List<Long> l = new ArrayList<Long>();
		for (int v : a) l.add((long)v);
		return l;
	}

	static List<Long> list(xBigArrLong a) {
		List<Long> l = new ArrayList<Long>();
		for (long i = 0; i < a.length; i++) l.add(a.get(i));
		return l;
	}

	static String sorted(List<List<Long>> l) {
		// Sorting by first element assumes every list is non-empty.
		java.util.Collections.sort(l, (x, y) -> Long.compare(x.get(0), y.get(0)));
		return l.toString();
	}
}
