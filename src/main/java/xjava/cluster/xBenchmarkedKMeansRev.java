package xjava.cluster;

/**
 * Timed k-means run over double data [dimension][point], done by the steps of {@link xKmeansRev};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRev extends xBenchmarkedKMeansBase<Cluster, KMeansListener> implements KMeans {

  protected double[][] data;     // the points [dimension][point]

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRev(double[][] data, int k, int maxIter, long seed) {
    super(k, maxIter, seed);
    // The array is kept, not copied, so changes before run() reach the clustering.
    this.data = data;
  }

  /**
   * data[0].length is the number of points, which caps k. Data without dimensions throws here, and
   * run() reports that through kmeansError.
   */
  protected Cluster[] kmeans() {
    // empty clusters are dropped, so fewer than k clusters may come back
    int[][] ind = members(new xKmeansRev(data, (int)Math.min(k, data[0].length)));
    Cluster[] result = new Cluster[ind.length];
    for (int c = 0; c < ind.length; c++) {
      final int[] members = ind[c];
      // The member array is handed out as is, so every listener sees the same array.
      result[c] = new Cluster() { public int[] getMemberIndexes() { return members; } };
    }
    return result;
  }

  protected void complete(KMeansListener l, Cluster[] clusters, long elapsedMs) { l.kmeansComplete(clusters, elapsedMs); }

  protected void error(KMeansListener l, Throwable t) { l.kmeansError(t); }

  protected void message(KMeansListener l, String message) { l.kmeansMessage(message); }
}
