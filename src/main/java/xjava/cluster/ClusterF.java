package xjava.cluster;

/**
 * One cluster found by a k-means run (float data, int indices).
 */
public interface ClusterF {

  /**
   * @return the indexes of the points that belong to this cluster, in ascending order
   */
  int[] getMemberIndexes();
}
