package xjava.cluster;

import xjava.utilities.xBigArrLong;

/**
 * One cluster found by a k-means run (double big-array data, long indices).
 */
public interface ClusterB {

  /**
   * @return the indexes of the points that belong to this cluster, in ascending order
   */
  xBigArrLong getMemberIndexes();
}
