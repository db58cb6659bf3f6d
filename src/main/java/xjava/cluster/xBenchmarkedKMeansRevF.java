package xjava.cluster;

/**
 * Timed k-means run over float data [dimension][point], done by the steps of {@link xKmeansRev};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRevF extends xBenchmarkedKMeansBase<ClusterF, KMeansListenerF> implements KMeansF {

  protected float[][] data;     // the points [dimension][point]

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRevF(float[][] data, int k, int maxIter, long seed) {
    super(k, maxIter, seed);
    this.data = data;
  }

  /**
   * data[0].length is the number of points, which caps k. Data without dimensions throws here, and
   * run() reports that through kmeansError.
   */
  protected ClusterF[] kmeans() {
    // empty clusters are dropped, so fewer than k clusters may come back
    int[][] ind = members(new xKmeansRev(data, (int)Math.min(k, data[0].length)));
    ClusterF[] result = new ClusterF[ind.length];
    for (int c = 0; c < ind.length; c++) {
      final int[] members = ind[c];
      // The member array is handed out as is, so every listener sees the same array.
      result[c] = new ClusterF() { public int[] getMemberIndexes() { return members; } };
    }
    return result;
  }

  protected void complete(KMeansListenerF l, ClusterF[] clusters, long elapsedMs) { l.kmeansComplete(clusters, elapsedMs); }

  protected void error(KMeansListenerF l, Throwable t) { l.kmeansError(t); }

  protected void message(KMeansListenerF l, String message) { l.kmeansMessage(message); }
}
