package xjava.cluster;

/**
 * A k-means clustering (double data, int indices).
 */
public interface KMeans {

  /**
   * Runs the clustering in the calling thread and notifies the listeners.
   */
  void run();

  /**
   * @return the non-empty clusters of the last run, or null if it has failed or not run
   */
  Cluster[] getClusters();

  /**
   * Listeners receive the result of each later run(), so add them before calling run.
   */
  void addKMeansListener(KMeansListener l);

  void removeKMeansListener(KMeansListener l);
}
