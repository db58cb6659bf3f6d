/*
 * Runs fuzzy c-means on seven points that form two exact groups, three at (0,0) and four at
 * (10,5), with a fixed seed. It checks that the members split into those two groups, that every
 * membership lies in [0,1], and that each point's first-ranked membership is 1.
 */
package xjava.cluster;

import static org.junit.Assert.*;

import org.junit.Test;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrLong;

public class xFuzzyCMeansClusteringBTest {

	/** Two flat groups: the points come to lie exactly on their centres. */
	@Test
	public void pointsOnCentresKeepTheirGroup() {
		double[][] pnts = { {0, 0}, {0, 0}, {0, 0}, {10, 5}, {10, 5}, {10, 5}, {10, 5} };
		xFuzzyCMeansClusteringB fcm = new xFuzzyCMeansClusteringB(new xBigArrDouble2(pnts), 2, 30, 2.0, 0.0);
		fcm.setRandomSeed(7);
		fcm.run();

		xBigArrLong[] members = fcm.getAllMemberIndices(0);
		assertEquals(2, members.length);
		// The order of the clusters is not asserted, so a picks whichever cluster holds three
		// members, and the other cluster must then hold the four.
		int a = members[0].length == 3 ? 0 : 1;
		assertArrayEquals(new long[] {0, 1, 2}, members[a].get(0, (int) members[a].length));
		assertArrayEquals(new long[] {3, 4, 5, 6}, members[1 - a].get(0, (int) members[1 - a].length));

		xBigArrDouble2 membership = fcm.getMembership();
		for (long p = 0; p < pnts.length; p++)
			for (int c = 0; c < 2; c++)
				assertTrue(membership.get(p, c) >= 0 && membership.get(p, c) <= 1);
		// Each point equals its group's centre, so its highest membership comes out as 1 within
		// 1e-9.
		xBigArrDouble mf = fcm.getRankedMFData(0);
		for (long p = 0; p < pnts.length; p++)
			assertEquals(1.0, mf.get(p), 1e-9);
	}
}
