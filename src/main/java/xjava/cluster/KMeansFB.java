package xjava.cluster;

/**
 * A k-means clustering (float big-array data, long indices).
 */
public interface KMeansFB {

  /**
   * Runs the clustering in the calling thread and notifies the listeners.
   */
  void run();

  /**
   * @return the non-empty clusters of the last run, or null if it has failed or not run
   */
  ClusterFB[] getClusters();

  /**
   * Listeners receive the result of each later run(), so add them before calling run.
   */
  void addKMeansListener(KMeansListenerFB l);

  void removeKMeansListener(KMeansListenerFB l);
}
