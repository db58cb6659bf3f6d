package xjava.cluster;

import java.util.ArrayList;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrLong;

/**
 * Timed k-means run over double big-array data [dimension][point], done by the steps of {@link xKmeansRevB};
 * the result is handed to the registered listeners.
 */
public class xBenchmarkedKMeansRevB implements KMeansB {

  protected xBigArrDouble[] data;     // the points [dimension][point]
  protected int k;               // number of clusters asked for
  protected int maxIter;         // maximal number of iterations
  protected long seed;           // random seed of the initial centroids
  protected ClusterB[] clusters;  // the result, null after a failed run
  protected ArrayList<KMeansListenerB> listeners = new ArrayList<KMeansListenerB>();

  /**
   * @param data the points to cluster [dimension][point]
   * @param k number of clusters (at most the number of points are used)
   * @param maxIter maximal number of iterations
   * @param seed random seed of the initial centroids
   */
  public xBenchmarkedKMeansRevB(xBigArrDouble[] data, int k, int maxIter, long seed) {
    this.data = data;
    this.k = k;
    this.maxIter = maxIter;
    this.seed = seed;
  }

  public void run() {
    long time = System.currentTimeMillis();
    clusters = null;
    Throwable error = null;
    ClusterB[] result = null;
    try {
      xKmeansRevB km = new xKmeansRevB(data, (int)Math.min(k, data[0].length));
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
      xBigArrLong[] ind = xKmeansRevB.clind2clustind(km.clind);
      int n = 0;
      for (int c = 0; c < ind.length; c++) if (ind[c].length > 0) n++;
      result = new ClusterB[n];
      n = 0;
      for (int c = 0; c < ind.length; c++)
        if (ind[c].length > 0) {
          final xBigArrLong members = ind[c];
          result[n++] = new ClusterB() { public xBigArrLong getMemberIndexes() { return members; } };
        }
    }
    catch (OutOfMemoryError e) { error = new InsufficientMemoryException(); }
    catch (Throwable t) { error = t; }
    time = System.currentTimeMillis() - time;
    if (error == null) clusters = result;
    // a copy: listeners remove themselves while they are notified
    for (KMeansListenerB l : new ArrayList<KMeansListenerB>(listeners)) {
      if (error != null) l.kmeansError(error);
      else l.kmeansComplete(clusters, time);
    }
  }

  private void message(String s) {
    for (KMeansListenerB l : new ArrayList<KMeansListenerB>(listeners)) l.kmeansMessage(s);
  }

  public ClusterB[] getClusters() {
    return clusters;
  }

  public void addKMeansListener(KMeansListenerB l) {
    listeners.add(l);
  }

  public void removeKMeansListener(KMeansListenerB l) {
    listeners.remove(l);
  }
}
