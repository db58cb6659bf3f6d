package xjava.utilities;

import java.util.Arrays;

/**
 * Distinct values of arrays.  The distinct values come back sorted ascending; the index forms
 * also give, for every element, the position of its value among the distinct values.  The [][]
 * forms treat the blocks as one sequence (as the xBigArr classes store their data) and return the
 * indices in the same block shape.
 */
public class xUnique {

    /**
     * Sorted distinct values of a.
     */
    public static int[] getUnique(int[] a) {
        // Works on a copy, so the caller's array keeps its order.
        int[] s = a.clone();
        Arrays.sort(s);
        int n = 0;
        for (int i = 0; i < s.length; i++)
            if (n == 0 || s[i] != s[n - 1]) s[n++] = s[i];
        return Arrays.copyOf(s, n);
    }

    /**
     * @return {int[] sorted distinct values, int[] index of each element's value among them}
     */
    public static Object[] getUniqueInd(int[] a) {
        int[] u = getUnique(a);
        // Every element of a is in u, so binarySearch always returns its exact position.
        return new Object[] { u, indices(u, a) };
    }

    /**
     * @return {float[] sorted distinct values, int[] index of each element's value among them}
     */
    public static Object[] getUniqueInd(float[] a) {
        float[] u = unique(a);
        return new Object[] { u, indices(u, a) };
    }

    /**
     * @return {double[] sorted distinct values, int[] index of each element's value among them}
     */
    public static Object[] getUniqueInd(double[] a) {
        double[] u = unique(a);
        return new Object[] { u, indices(u, a) };
    }

    /**
     * @return {int[] sorted distinct values of all blocks, int[][] indices in the blocks' shape}
     */
    public static Object[] getUniqueInd(int[][] a) {
        int[] u = new int[0];
        // Each block is merged with the distinct values found so far and deduplicated again. Only
        // those values plus one block are held at a time, never all blocks joined.
        for (int b = 0; b < a.length; b++) {
            // the values of this block joined to those found so far
            int[] m = Arrays.copyOf(u, u.length + a[b].length);
            System.arraycopy(a[b], 0, m, u.length, a[b].length);
            u = getUnique(m);
        }
        int[][] ind = new int[a.length][];
        // Indices are taken against the final u, after all blocks are merged, so they refer to the
        // same distinct values across blocks.
        for (int b = 0; b < a.length; b++) ind[b] = indices(u, a[b]);
        return new Object[] { u, ind };
    }

    /**
     * @return {float[] sorted distinct values of all blocks, int[][] indices in the blocks' shape}
     */
    public static Object[] getUniqueInd(float[][] a) {
        float[] u = new float[0];
        for (int b = 0; b < a.length; b++) {
            // the values of this block joined to those found so far
            float[] m = Arrays.copyOf(u, u.length + a[b].length);
            System.arraycopy(a[b], 0, m, u.length, a[b].length);
            u = unique(m);
        }
        int[][] ind = new int[a.length][];
        for (int b = 0; b < a.length; b++) ind[b] = indices(u, a[b]);
        return new Object[] { u, ind };
    }

    /**
     * @return {double[] sorted distinct values of all blocks, int[][] indices in the blocks' shape}
     */
    public static Object[] getUniqueInd(double[][] a) {
        double[] u = new double[0];
        for (int b = 0; b < a.length; b++) {
            // the values of this block joined to those found so far
            double[] m = Arrays.copyOf(u, u.length + a[b].length);
            System.arraycopy(a[b], 0, m, u.length, a[b].length);
            u = unique(m);
        }
        int[][] ind = new int[a.length][];
        for (int b = 0; b < a.length; b++) ind[b] = indices(u, a[b]);
        return new Object[] { u, ind };
    }

    private static float[] unique(float[] a) {
        float[] s = a.clone();
        Arrays.sort(s);
        int n = 0;
        for (int i = 0; i < s.length; i++)
            if (n == 0 || Float.compare(s[i], s[n - 1]) != 0) s[n++] = s[i];
        return Arrays.copyOf(s, n);
    }

    private static double[] unique(double[] a) {
        double[] s = a.clone();
        Arrays.sort(s);
        int n = 0;
        for (int i = 0; i < s.length; i++)
            if (n == 0 || Double.compare(s[i], s[n - 1]) != 0) s[n++] = s[i];
        return Arrays.copyOf(s, n);
    }

    private static int[] indices(int[] u, int[] a) {
        int[] ind = new int[a.length];
        for (int i = 0; i < a.length; i++) ind[i] = Arrays.binarySearch(u, a[i]);
        return ind;
    }

    private static int[] indices(float[] u, float[] a) {
        int[] ind = new int[a.length];
        // Arrays.binarySearch on floats uses the same ordering as the sort, so NaN and -0.0 are
        // found as well.
        for (int i = 0; i < a.length; i++) ind[i] = Arrays.binarySearch(u, a[i]);
        return ind;
    }

    private static int[] indices(double[] u, double[] a) {
        int[] ind = new int[a.length];
        for (int i = 0; i < a.length; i++) ind[i] = Arrays.binarySearch(u, a[i]);
        return ind;
    }
}
