package xjava.cluster;

/**
 * Mean shift clustering of float coordinates given as [dimension][point]:
 * meanShiftClusterPercent(float[][], double, long) and the static calcDiff / calcLen2 of
 * <CODE>xMeanShiftRev</CODE> under this name.
 *
 * @see xMeanShiftRev
 */
public class xMeanShiftRevF extends xMeanShiftRev {
}
