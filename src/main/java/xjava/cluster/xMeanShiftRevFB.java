package xjava.cluster;

/**
 * Mean shift clustering of float coordinates in <CODE>xBigArrFloat</CODE>s [dimension][point]:
 * meanShiftClusterPercent(xBigArrFloat[], double, long) of <CODE>xMeanShiftRevB</CODE> under this name.
 *
 * @see xMeanShiftRevB
 */
public class xMeanShiftRevFB extends xMeanShiftRevB {
}
