package xjava.cluster;

import java.util.ArrayList;

/**
 * Timed k-means run over double data [dimension][point], done by the steps of {@link xKmeansRev};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRev implements KMeans {

  protected double[][] data;     // the points [dimension][point]
  protected int k;               // number of clusters asked for
  protected int maxIter;         // maximal number of iterations
  protected long seed;           // random seed of the initial centroids
  protected Cluster[] clusters;  // the result, null after a failed run
  protected ArrayList<KMeansListener> listeners = new ArrayList<KMeansListener>();

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRev(double[][] data, int k, int maxIter, long seed) {
    this.data = data;
    this.k = k;
    this.maxIter = maxIter;
    this.seed = seed;
  }

  public void run() {
    long time = System.currentTimeMillis();
    clusters = null;
    Throwable error = null;
    Cluster[] result = null;
    try {
      xKmeansRev km = new xKmeansRev(data, (int)Math.min(k, data[0].length));
      km.randomSeed = seed;
      km.doLog = 0;
      km.initialize();
      long shifted;
      do {
        shifted = km.assoc2NearestMean();
        km.calcCentroids();
        km.iter++;
        message("k-means iteration " + km.iter + ": shifted = " + shifted);
      } while (shifted > 0 && km.iter < maxIter);
      // empty clusters are dropped, so fewer than k clusters may come back
      int[][] ind = xKmeansRev.clind2clustind(km.clind);
      int n = 0;
      for (int c = 0; c < ind.length; c++) if (ind[c].length > 0) n++;
      result = new Cluster[n];
      n = 0;
      for (int c = 0; c < ind.length; c++)
        if (ind[c].length > 0) {
          final int[] members = ind[c];
          result[n++] = new Cluster() { public int[] getMemberIndexes() { return members; } };
        }
    }
    catch (OutOfMemoryError e) { error = new InsufficientMemoryException(); }
    catch (Throwable t) { error = t; }
    time = System.currentTimeMillis() - time;
    if (error == null) clusters = result;
    // a copy: listeners remove themselves while they are notified
    for (KMeansListener l : new ArrayList<KMeansListener>(listeners)) {
      if (error != null) l.kmeansError(error);
      else l.kmeansComplete(clusters, time);
    }
  }

  private void message(String s) {
    for (KMeansListener l : new ArrayList<KMeansListener>(listeners)) l.kmeansMessage(s);
  }

  public Cluster[] getClusters() {
    return clusters;
  }

  public void addKMeansListener(KMeansListener l) {
    listeners.add(l);
  }

  public void removeKMeansListener(KMeansListener l) {
    listeners.remove(l);
  }
}
