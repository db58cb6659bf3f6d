package xjava.cluster;

import java.io.PrintStream;

/**
 * K-means of points given as [point][dimension]; the points are transposed and clustered by
 * {@link xKmeansRev}.
 */
public class xKmeans {

  public static PrintStream ps = System.out;

  /**
   * Performs a k-means clustering of vals [point][dimension], see
   * {@link xKmeansRev#cluster(float[][], int, float[][], long, int, int, int)}.
   *
   * @return {association of the points to the cluster indices (int[]), centroids (double[][]),
   *         number of iterations (Integer)}
   */
  public static Object[] cluster(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    // With no points the transposed array has no dimensions; otherwise every point needs at least
    // the length of point 0.
    float[][] rev = new float[vals.length > 0 ? vals[0].length : 0][vals.length];
    for (int p = 0; p < vals.length; p++)
      for (int d = 0; d < rev.length; d++) rev[d][p] = vals[p][d];
    // The shared static stream is copied into xKmeansRev on every call, so changing ps takes
    // effect with the next call.
    xKmeansRev.ps = ps;
    return xKmeansRev.cluster(rev, nn, mues, randomSeed, maxiter, doLog, anzThr);
  }
}
