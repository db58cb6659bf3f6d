package xjava.cluster;

/**
 * A k-means clustering (double big-array data, long indices).
 */
public interface KMeansB {

  /**
   * Runs the clustering in the calling thread and notifies the listeners.
   */
  void run();

  /**
   * @return the non-empty clusters of the last run, or null if it has failed or not run
   */
  ClusterB[] getClusters();

  /**
   * Listeners receive the result of each later run(), so add them before calling run.
   */
  void addKMeansListener(KMeansListenerB l);

  void removeKMeansListener(KMeansListenerB l);
}
