package xjava.utilities;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Index sorting: each sort returns the permutation of indices that orders the array ascending
 * (stable, so equal values keep their order; the array itself is not changed).
 */
public class xSort {

    /**
     * Example: {3, 1, 2} gives {1, 2, 0}.
     */
    public static int[] sort(final double[] a) {
        return order(a.length, new Comparator<Integer>() {
            // Double.compare puts NaN last and -0.0 before 0.0, so the order is total.
            public int compare(Integer i, Integer j) { return Double.compare(a[i], a[j]); }
        });
    }

    public static int[] sort(final float[] a) {
        return order(a.length, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) { return Float.compare(a[i], a[j]); }
        });
    }

    public static int[] sort(final int[] a) {
        return order(a.length, new Comparator<Integer>() {
            // Explicit comparison, since a[i] - a[j] could overflow.
            public int compare(Integer i, Integer j) { return a[i] < a[j] ? -1 : (a[i] == a[j] ? 0 : 1); }
        });
    }

    public static int[] sort(final long[] a) {
        return order(a.length, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) { return a[i] < a[j] ? -1 : (a[i] == a[j] ? 0 : 1); }
        });
    }

    /**
     * The indices are boxed because Arrays.sort on objects is stable, which keeps equal values in
     * index order. The primitive sort has no comparator.
     */
    private static int[] order(int n, Comparator<Integer> c) {
        Integer[] ind = new Integer[n];
        for (int i = 0; i < n; i++) ind[i] = i;
        Arrays.sort(ind, c);
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = ind[i];
        return out;
    }
}
