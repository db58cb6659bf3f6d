package xjava.cluster;

/**
 * Receives the result of a {@link KMeansF} run.
 */
public interface KMeansListenerF {

  /**
   * Called when the k-means run has finished.
   * @param clusters the non-empty clusters found
   * @param elapsedMs the processing time in ms
   */
  void kmeansComplete(ClusterF[] clusters, long elapsedMs);

  /**
   * Called when the k-means run has failed.
   * @param t the error ({@link InsufficientMemoryException} if memory ran out)
   */
  void kmeansError(Throwable t);

  /**
   * Called with progress messages of the k-means run.
   * @param message the message
   */
  void kmeansMessage(String message);
}
