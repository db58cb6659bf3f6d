package xjava.cluster;

import java.io.PrintStream;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;

/**
 * K-means of big arrays of points given as [point][dimension]; the points are transposed and
 * clustered by {@link xKmeansRevB}.
 */
public class xKmeansB {

  public static PrintStream ps = System.out;

  /**
   * Performs a k-means clustering of vals [point][dimension], see
   * {@link xKmeansRevB#cluster(xBigArrDouble[], int, double[][], long, int, int, int)}.
   *
   * @return {association of the points to the cluster indices (xBigArrInt), centroids
   *         (double[][]), number of iterations (Integer)}
   */
  public static Object[] cluster(xBigArrDouble2 vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    // With no points there are no dimensions; otherwise every point needs at least the dimensions
    // of point 0.
    xBigArrDouble[] rev = new xBigArrDouble[vals.length > 0 ? vals.get(0).length : 0];
    for (int d = 0; d < rev.length; d++) {
      // One big array per dimension, indexed by long point numbers, so point counts beyond the int
      // range fit.
      rev[d] = new xBigArrDouble(vals.length);
      for (long p = 0; p < vals.length; p++) rev[d].set(p, vals.get(p, d));
    }
    // The shared static stream is copied into xKmeansRevB on every call, so changing ps takes
    // effect with the next call.
    xKmeansRevB.ps = ps;
    return xKmeansRevB.cluster(rev, nn, mues, randomSeed, maxiter, doLog, anzThr);
  }

  /**
   * Performs a k-means clustering of vals [point][dimension], see
   * {@link xKmeansRevB#cluster(xBigArrFloat[], int, float[][], long, int, int, int)}.
   *
   * @return {association of the points to the cluster indices (xBigArrInt), centroids
   *         (double[][]), number of iterations (Integer)}
   */
  public static Object[] cluster(xBigArrFloat2 vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    // Same transposition as the double overload, with the float values kept as floats.
    xBigArrFloat[] rev = new xBigArrFloat[vals.length > 0 ? vals.get(0).length : 0];
    for (int d = 0; d < rev.length; d++) {
      rev[d] = new xBigArrFloat(vals.length);
      for (long p = 0; p < vals.length; p++) rev[d].set(p, vals.get(p, d));
    }
    xKmeansRevB.ps = ps;
    return xKmeansRevB.cluster(rev, nn, mues, randomSeed, maxiter, doLog, anzThr);
  }
}
