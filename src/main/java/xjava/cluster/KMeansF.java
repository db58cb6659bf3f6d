package xjava.cluster;

/**
 * A k-means clustering (float data, int indices).
 */
public interface KMeansF {

  /**
   * Runs the clustering in the calling thread and notifies the listeners.
   */
  void run();

  /**
   * @return the non-empty clusters of the last run, or null if it has failed or not run
   */
  ClusterF[] getClusters();

  /**
   * Listeners receive the result of each later run(), so add them before calling run.
   */
  void addKMeansListener(KMeansListenerF l);

  void removeKMeansListener(KMeansListenerF l);
}
