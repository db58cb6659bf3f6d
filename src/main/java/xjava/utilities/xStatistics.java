package xjava.utilities;

/**
 * Simple statistics of arrays.
 */
public class xStatistics {

    /**
     * Mean value and standard deviation, the deviation divided by n-1 as in the xBigArr classes
     * (NaN for fewer than two values).
     *
     * @return {mean, standard deviation}
     */
    public static double[] meanStdDev(double[] a) {
        double s = 0, m;
        for (int i = 0; i < a.length; i++) s += a[i];
        // No values: 0/0 makes both results NaN.
        m = s / a.length; s = 0;
        for (int i = 0; i < a.length; i++) s += (a[i] - m) * (a[i] - m);
        // One value: s is 0, and 0/0 gives NaN for the deviation.
        return new double[] { m, Math.sqrt(s / (a.length - 1)) };
    }

    /**
     * Mean value and standard deviation of a float array, see {@link #meanStdDev(double[])}.
     */
    public static double[] meanStdDev(float[] a) {
        double s = 0, m;
        for (int i = 0; i < a.length; i++) s += a[i];
        // Float values are summed in double.
        m = s / a.length; s = 0;
        for (int i = 0; i < a.length; i++) s += (a[i] - m) * (a[i] - m);
        return new double[] { m, Math.sqrt(s / (a.length - 1)) };
    }
}
