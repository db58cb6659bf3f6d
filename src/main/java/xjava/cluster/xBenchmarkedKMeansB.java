package xjava.cluster;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;

/**
 * Timed k-means run over double big-array data [point][dimension]; the data are transposed into
 * the form of {@link xBenchmarkedKMeansRevB}, which does the work.
 */
public class xBenchmarkedKMeansB extends xBenchmarkedKMeansRevB {

  /**
   * @param data the points to cluster [point][dimension]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansB(xBigArrDouble2 data, int k, int maxIter, long seed) {
    // transpose builds new big arrays, so later changes to data do not reach the run.
    super(transpose(data), k, maxIter, seed);
  }

  /**
   * Turns [point][dimension] into [dimension][point], e.g. 3 points of 2 dimensions into 2 arrays
   * of 3. The first point sets the dimension count.
   */
  private static xBigArrDouble[] transpose(xBigArrDouble2 data) {
    xBigArrDouble[] rev = new xBigArrDouble[data.length > 0 ? data.get(0).length : 0];
    for (int d = 0; d < rev.length; d++) {
      rev[d] = new xBigArrDouble(data.length);
      // Points are walked with a long index, as the big arrays are indexed.
      for (long p = 0; p < data.length; p++) rev[d].set(p, data.get(p, d));
    }
    return rev;
  }
}
