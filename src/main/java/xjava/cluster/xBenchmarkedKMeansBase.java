package xjava.cluster;

import java.util.ArrayList;

import xjava.utilities.xBigArrLong;

/**
 * The part the timed k-means runs share: k-means by the steps of {@link xKmeansRev} or
 * {@link xKmeansRevB}, timing, dropping empty clusters, and handing the result to the listeners.
 *
 * @param <C> the cluster type
 * @param <L> the listener type
 */
public abstract class xBenchmarkedKMeansBase<C, L> {

  protected int k;               // number of clusters asked for
  protected int maxIter;         // maximal number of iterations
  protected long seed;           // random seed of the initial centroids
  protected C[] clusters;        // the result, null after a failed run
  protected ArrayList<L> listeners = new ArrayList<L>();

  /**
   * Only stores the settings; nothing runs until run() is called.
   */
  protected xBenchmarkedKMeansBase(int k, int maxIter, long seed) {
    this.k = k;
    this.maxIter = maxIter;
    this.seed = seed;
  }

  /** @return the non-empty clusters of a k-means run over the data */
  protected abstract C[] kmeans();

  protected abstract void complete(L l, C[] clusters, long elapsedMs);

  protected abstract void error(L l, Throwable t);

  protected abstract void message(L l, String message);

  /**
   * Runs and times the clustering. Each listener then gets exactly one call: kmeansError if
   * kmeans() threw, else kmeansComplete.
   */
  public void run() {
    long time = System.currentTimeMillis();
    // Reset before the run so that a failed run leaves getClusters() null.
    clusters = null;
    Throwable error = null;
    C[] result = null;
    try {
      result = kmeans();
    }
    catch (OutOfMemoryError e) { error = new InsufficientMemoryException(); }
    catch (Throwable t) { error = t; }
    // The time covers kmeans() only, not the notifications.
    time = System.currentTimeMillis() - time;
    // Set before notifying, so listeners calling getClusters() see this run's result.
    if (error == null) clusters = result;
    // a copy: listeners remove themselves while they are notified
    for (L l : new ArrayList<L>(listeners)) {
      if (error != null) error(l, error);
      else complete(l, clusters, time);
    }
  }

  /** Iterates km at most maxIter times; @return the member indexes of the non-empty clusters. */
  protected int[][] members(xKmeansRev km) {
    // Set before initialize so that the run starts from the given seed.
    km.randomSeed = seed;
    km.doLog = 0;
    km.initialize();
    long shifted;
    // At least one iteration runs, even for a maxIter of 0 or less. The loop stops once no point
    // shifted or iter reaches maxIter.
    do {
      shifted = km.assoc2NearestMean();
      km.calcCentroids();
      km.iter++;
      message("k-means iteration " + km.iter + ": shifted = " + shifted);
    } while (shifted > 0 && km.iter < maxIter);
    ArrayList<int[]> ind = new ArrayList<int[]>();
    // Member lists without points are left out; the others keep their order.
    for (int[] m : xKmeansRev.clind2clustind(km.clind)) if (m.length > 0) ind.add(m);
    return ind.toArray(new int[ind.size()][]);
  }

  /** Iterates km at most maxIter times; @return the member indexes of the non-empty clusters. */
  protected xBigArrLong[] members(xKmeansRevB km) {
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
    ArrayList<xBigArrLong> ind = new ArrayList<xBigArrLong>();
    for (xBigArrLong m : xKmeansRevB.clind2clustind(km.clind)) if (m.length > 0) ind.add(m);
    return ind.toArray(new xBigArrLong[ind.size()]);
  }

  /**
   * Iterates over a copy, so listeners may add or remove listeners while they receive messages.
   */
  private void message(String s) {
    for (L l : new ArrayList<L>(listeners)) message(l, s);
  }

  public C[] getClusters() {
    return clusters;
  }

  /**
   * A listener added twice is notified twice; each removeKMeansListener call drops one entry.
   */
  public void addKMeansListener(L l) {
    listeners.add(l);
  }

  public void removeKMeansListener(L l) {
    listeners.remove(l);
  }
}
