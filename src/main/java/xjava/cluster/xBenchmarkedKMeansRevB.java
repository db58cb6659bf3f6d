package xjava.cluster;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrLong;

/**
 * Timed k-means run over double big-array data [dimension][point], done by the steps of {@link xKmeansRevB};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRevB extends xBenchmarkedKMeansBase<ClusterB, KMeansListenerB> implements KMeansB {

  protected xBigArrDouble[] data;     // the points [dimension][point]

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRevB(xBigArrDouble[] data, int k, int maxIter, long seed) {
    super(k, maxIter, seed);
    this.data = data;
  }

  /**
   * data[0].length is the number of points, which caps k. The min is at most k, so the int cast
   * cannot overflow. Data without dimensions throws here.
   */
  protected ClusterB[] kmeans() {
    // empty clusters are dropped, so fewer than k clusters may come back
    xBigArrLong[] ind = members(new xKmeansRevB(data, (int)Math.min(k, data[0].length)));
    ClusterB[] result = new ClusterB[ind.length];
    for (int c = 0; c < ind.length; c++) {
      final xBigArrLong members = ind[c];
      // The member array is handed out as is, so every listener sees the same object.
      result[c] = new ClusterB() { public xBigArrLong getMemberIndexes() { return members; } };
    }
    return result;
  }

  protected void complete(KMeansListenerB l, ClusterB[] clusters, long elapsedMs) { l.kmeansComplete(clusters, elapsedMs); }

  protected void error(KMeansListenerB l, Throwable t) { l.kmeansError(t); }

  protected void message(KMeansListenerB l, String message) { l.kmeansMessage(message); }
}
