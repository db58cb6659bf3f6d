/*
 * Converts int and float arrays, flat or nested, into new double, float or int arrays element by
 * element; each nested variant allocates the outer array and converts every row through the
 * matching flat method, so a null input or null row throws NullPointerException.
 */
package xjava.utilities;

/**
 * Conversions between primitive arrays.  Each method returns a new array; conversions to int
 * truncate as a Java cast does.
 */
public class xConvertArr {

    public static double[] arr2double(int[] a) {
        double[] b = new double[a.length];
        // Exact for every int, as a double's 53-bit mantissa holds any 32-bit value.
        for (int i = 0; i < a.length; i++) b[i] = a[i];
        return b;
    }

    public static double[] arr2double(float[] a) {
        double[] b = new double[a.length];
        // Widening is exact but shows float error, e.g. 0.1f becomes 0.10000000149011612.
        for (int i = 0; i < a.length; i++) b[i] = a[i];
        return b;
    }

    public static double[][] arr22double(int[][] a) {
        double[][] b = new double[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = arr2double(a[i]);
        return b;
    }

    public static double[][] arr22double(float[][] a) {
        double[][] b = new double[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = arr2double(a[i]);
        return b;
    }

    public static float[] arr2float(int[] a) {
        float[] b = new float[a.length];
        // Values beyond 2^24 may round, e.g. 16777217 becomes 16777216.0f.
        for (int i = 0; i < a.length; i++) b[i] = a[i];
        return b;
    }

    public static float[] arr2float(float[] a) {
        return a.clone();
    }

    public static float[][] arr22float(int[][] a) {
        float[][] b = new float[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = arr2float(a[i]);
        return b;
    }

    public static float[][] arr22float(float[][] a) {
        float[][] b = new float[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = arr2float(a[i]);
        return b;
    }

    public static int[] arr2int(int[] a) {
        return a.clone();
    }

    public static int[] arr2int(float[] a) {
        int[] b = new int[a.length];
        // For example, -2.7f gives -2, NaN gives 0, and values beyond the int range clamp to
        // Integer.MAX_VALUE or MIN_VALUE.
        for (int i = 0; i < a.length; i++) b[i] = (int) a[i];
        return b;
    }

    public static int[][] arr22int(float[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = arr2int(a[i]);
        return b;
    }
}
