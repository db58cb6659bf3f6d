package xjava.cluster;

/**
 * Timed k-means run over double data [point][dimension]; the data are transposed into the form
 * of {@link xBenchmarkedKMeansRev}, which does the work.
 */
public class xBenchmarkedKMeans extends xBenchmarkedKMeansRev {

  /**
   * @param data the points to cluster [point][dimension]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeans(double[][] data, int k, int maxIter, long seed) {
    // transpose builds new arrays, so later changes to data do not reach the run.
    super(transpose(data), k, maxIter, seed);
  }

  /**
   * Turns [point][dimension] into [dimension][point], e.g. 3 points of 2 dimensions into 2 rows of
   * 3. The first point sets the dimension count.
   */
  private static double[][] transpose(double[][] data) {
    double[][] rev = new double[data.length > 0 ? data[0].length : 0][data.length];
    for (int p = 0; p < data.length; p++)
      for (int d = 0; d < rev.length; d++) rev[d][p] = data[p][d];
    return rev;
  }
}
