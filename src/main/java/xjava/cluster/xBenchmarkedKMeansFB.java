package xjava.cluster;

import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;

/**
 * Timed k-means run over float big-array data [point][dimension]; the data are transposed into
 * the form of {@link xBenchmarkedKMeansRevFB}, which does the work.
 */
public class xBenchmarkedKMeansFB extends xBenchmarkedKMeansRevFB {

  /**
   * @param data the points to cluster [point][dimension]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansFB(xBigArrFloat2 data, int k, int maxIter, long seed) {
    super(transpose(data), k, maxIter, seed);
  }

  private static xBigArrFloat[] transpose(xBigArrFloat2 data) {
    xBigArrFloat[] rev = new xBigArrFloat[data.length > 0 ? data.get(0).length : 0];
    for (int d = 0; d < rev.length; d++) {
      rev[d] = new xBigArrFloat(data.length);
      for (long p = 0; p < data.length; p++) rev[d].set(p, data.get(p, d));
    }
    return rev;
  }
}
