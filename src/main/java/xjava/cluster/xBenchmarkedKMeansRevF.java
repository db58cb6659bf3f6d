package xjava.cluster;

import java.util.ArrayList;

/**
 * Timed k-means run over float data [dimension][point], done by the steps of {@link xKmeansRev};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRevF implements KMeansF {

  protected float[][] data;     // the points [dimension][point]
  protected int k;               // number of clusters asked for
  protected int maxIter;         // maximal number of iterations
  protected long seed;           // random seed of the initial centroids
  protected ClusterF[] clusters;  // the result, null after a failed run
  protected ArrayList<KMeansListenerF> listeners = new ArrayList<KMeansListenerF>();

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRevF(float[][] data, int k, int maxIter, long seed) {
    this.data = data;
    this.k = k;
    this.maxIter = maxIter;
    this.seed = seed;
  }

  public void run() {
    long time = System.currentTimeMillis();
    clusters = null;
    Throwable error = null;
    ClusterF[] result = null;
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
      result = new ClusterF[n];
      n = 0;
      for (int c = 0; c < ind.length; c++)
        if (ind[c].length > 0) {
          final int[] members = ind[c];
          result[n++] = new ClusterF() { public int[] getMemberIndexes() { return members; } };
        }
    }
    catch (OutOfMemoryError e) { error = new InsufficientMemoryException(); }
    catch (Throwable t) { error = t; }
    time = System.currentTimeMillis() - time;
    if (error == null) clusters = result;
    // a copy: listeners remove themselves while they are notified
    for (KMeansListenerF l : new ArrayList<KMeansListenerF>(listeners)) {
      if (error != null) l.kmeansError(error);
      else l.kmeansComplete(clusters, time);
    }
  }

  private void message(String s) {
    for (KMeansListenerF l : new ArrayList<KMeansListenerF>(listeners)) l.kmeansMessage(s);
  }

  public ClusterF[] getClusters() {
    return clusters;
  }

  public void addKMeansListener(KMeansListenerF l) {
    listeners.add(l);
  }

  public void removeKMeansListener(KMeansListenerF l) {
    listeners.remove(l);
  }
}
