package xjava.cluster;

/**
 * One cluster found by a k-means run (double data, int indices).
 */
public interface Cluster {

  /**
   * @return the indexes of the points that belong to this cluster, in ascending order
   */
  int[] getMemberIndexes();
}
