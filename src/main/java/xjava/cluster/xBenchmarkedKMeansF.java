package xjava.cluster;

/**
 * Timed k-means run over float data [point][dimension]; the data are transposed into the form
 * of {@link xBenchmarkedKMeansRevF}, which does the work.
 */
public class xBenchmarkedKMeansF extends xBenchmarkedKMeansRevF {

  /**
   * @param data the points to cluster [point][dimension]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansF(float[][] data, int k, int maxIter, long seed) {
    super(transpose(data), k, maxIter, seed);
  }

  private static float[][] transpose(float[][] data) {
    float[][] rev = new float[data.length > 0 ? data[0].length : 0][data.length];
    for (int p = 0; p < data.length; p++)
      for (int d = 0; d < rev.length; d++) rev[d][p] = data[p][d];
    return rev;
  }
}
