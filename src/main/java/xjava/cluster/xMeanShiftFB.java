package xjava.cluster;

/**
 * Mean shift clustering of float coordinates in a <CODE>xBigArrFloat2</CODE> [point][dimension]:
 * meanShiftClusterPercent(xBigArrFloat2, double, long) of <CODE>xMeanShiftB</CODE> under this name.
 *
 * @see xMeanShiftB
 */
public class xMeanShiftFB extends xMeanShiftB {
}
