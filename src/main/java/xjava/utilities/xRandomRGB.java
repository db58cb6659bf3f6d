package xjava.utilities;

import java.awt.Color;
import java.util.Arrays;
import java.util.Random;

/**
 * Colour tables and colouring of label images.  Colours are packed RGB ints (alpha 0xFF).
 */
public class xRandomRGB {

    /** colour of label 0 (masked out, no data) */
    public static final int BLACK = 0xFF000000;

    /**
     * n well distinguishable colours: picked one by one from an RGB grid, each the grid colour
     * farthest (CIE L*a*b* distance) from those already picked, using only colours whose lightness
     * L* lies in [minL, maxL] (0..100).  The first is the most saturated one.
     */
    public static int[] colorTable(int n, double minL, double maxL) {
        // A zero or negative n gives an empty table, with no grid built.
        int[] out = new int[Math.max(n, 0)];
        if (n <= 0) return out;
        // candidate colours: 16 levels per channel
        int nc = 0;
        int[] rgb = new int[16 * 16 * 16];
        double[][] lab = new double[rgb.length][];
        for (int r = 0; r < 16; r++)
            for (int g = 0; g < 16; g++)
                for (int b = 0; b < 16; b++) {
                    // Levels 0..15 times 17 span 0..255 evenly (15 * 17 = 255), so the grid holds
                    // 4096 candidates.
                    double[] l = rgb2lab(r * 17, g * 17, b * 17);
                    if (l[0] < minL || l[0] > maxL) continue;
                    rgb[nc] = BLACK | (r * 17 << 16) | (g * 17 << 8) | (b * 17);
                    lab[nc++] = l;
                }
        // An empty lightness range falls back to all 4096 grid colours, so the picking loop always
        // has at least one candidate.
        if (nc == 0) {                      // empty lightness range: take the whole grid
            for (int i = 0; i < 4096; i++) {
                rgb[i] = BLACK | ((i >> 8) * 17 << 16) | (((i >> 4) & 15) * 17 << 8) | ((i & 15) * 17);
                lab[i] = rgb2lab((i >> 8) * 17, ((i >> 4) & 15) * 17, (i & 15) * 17);
            }
            nc = 4096;
        }
        // The first pick is the candidate with the largest chroma; among equal chroma the earliest
        // in grid order wins.
        int best = 0;
        for (int i = 1; i < nc; i++)
            if (chroma(lab[i]) > chroma(lab[best])) best = i;
        // minDist[i] is the squared Lab distance from candidate i to the nearest colour picked so
        // far. It is infinite before the first pick.
        double[] minDist = new double[nc];
        Arrays.fill(minDist, Double.POSITIVE_INFINITY);
        for (int k = 0; k < n; k++) {
            out[k] = rgb[best];
            double[] p = lab[best];
            int next = 0;
            for (int i = 0; i < nc; i++) {
                // Squared distances keep the same order as true distances, so no square root is
                // needed.
                double d = (lab[i][0] - p[0]) * (lab[i][0] - p[0]) + (lab[i][1] - p[1]) * (lab[i][1] - p[1])
                         + (lab[i][2] - p[2]) * (lab[i][2] - p[2]);
                // A picked candidate's distance drops to 0, so it is not picked again while any
                // candidate is still farther away. Once all are 0, candidate 0 is repeated.
                if (d < minDist[i]) minDist[i] = d;
                if (minDist[i] > minDist[next]) next = i;
            }
            best = next;
        }
        return out;
    }

    /**
     * n distinguishable colours computed quickly (for many labels): hues stepped by the golden
     * ratio, alternating saturation, and brightness cycling between 1 and minBright (0..1).
     */
    public static int[] ncolorTable(int n, double minBright) {
        int[] out = new int[Math.max(n, 0)];
        for (int i = 0; i < out.length; i++) {
            // Golden-ratio hue steps spread successive hues: i = 1 gives 0.618, i = 2 gives 0.236,
            // i = 3 gives 0.854.
            float h = (float) ((i * 0.6180339887498949) % 1.0);
            float s = (i % 2 == 0) ? 1.0f : 0.55f;
            // (i / 2) % 4 cycles 0..3 every two colours. With minBright 0.3 the brightness runs 1,
            // 0.767, 0.533, 0.3 and then repeats.
            float b = (float) (1.0 - (1.0 - minBright) * ((i / 2) % 4) / 3.0);
            out[i] = Color.HSBtoRGB(h, s, b);
        }
        return out;
    }

    /**
     * ncolorTable with a minimal brightness of 0.3.
     */
    public static int[] ncolorTable(int n) {
        return ncolorTable(n, 0.3);
    }

    /**
     * Colours a label image: label k &gt;= 1 gets colors[k-1], label 0 (no data) black.
     */
    public static int[] colorizeLabels(int[] labels, int[] colors) {
        int[] out = new int[labels.length];
        for (int i = 0; i < labels.length; i++)
            out[i] = labels[i] == 0 ? BLACK : colors[labels[i] - 1];
        return out;
    }

    /**
     * Colours a label image given in blocks, see {@link #colorizeLabels(int[], int[])}.
     */
    public static int[][] colorizeLabels(int[][] labels, int[] colors) {
        int[][] out = new int[labels.length][];
        for (int i = 0; i < labels.length; i++)
            out[i] = colorizeLabels(labels[i], colors);
        return out;
    }

    /**
     * Colours a label image by the position of each label among the sorted distinct labels:
     * label uniqueSorted[k] gets colors[k].
     */
    public static int[] colorizeLabels(int[] labels, int[] uniqueSorted, int[] colors) {
        int[] out = new int[labels.length];
        for (int i = 0; i < labels.length; i++)
            out[i] = colors[Arrays.binarySearch(uniqueSorted, labels[i])];
        return out;
    }

    /**
     * Colours the labels 1..n-1 with random colours drawn from new Random(seed), so equal seeds
     * give equal colours; label 0 (background) stays black.  If maxPercent &gt; minPercent, each
     * colour component is drawn from [minPercent, maxPercent] percent of 255, otherwise from the
     * full range 0..255.
     */
    public static int[] colorizeLabels(int[] labels, int n, long seed, boolean verbose,
                                       double minPercent, double maxPercent) {
        if (verbose) System.out.println("colorize " + n + " labels with random colors (seed " + seed + ")");
        Random random = new Random(seed);
        double lo = 0, hi = 255;
        // Percent to 0..255: minPercent 20 and maxPercent 80 give components in 51..204.
        if (maxPercent > minPercent) { lo = minPercent * 2.55; hi = maxPercent * 2.55; }
        // colors is indexed by the label itself, so labels must be below n. colors[0] is drawn but
        // never shown.
        int[] colors = new int[n];
        for (int k = 0; k < n; k++) {
            // The draw order (r, g, b, one label after another, including label 0) fixes which
            // colour a seed gives each label. Changing it changes every colour.
            int r = (int) Math.round(lo + random.nextDouble() * (hi - lo));
            int g = (int) Math.round(lo + random.nextDouble() * (hi - lo));
            int b = (int) Math.round(lo + random.nextDouble() * (hi - lo));
            colors[k] = BLACK | (r << 16) | (g << 8) | b;
        }
        int[] out = new int[labels.length];
        for (int i = 0; i < labels.length; i++)
            out[i] = labels[i] == 0 ? BLACK : colors[labels[i]];
        return out;
    }

    private static double chroma(double[] lab) {
        return Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]);
    }

    // sRGB (0..255) to CIE L*a*b* (D65)
    private static double[] rgb2lab(int r8, int g8, int b8) {
        double r = lin(r8 / 255.0), g = lin(g8 / 255.0), b = lin(b8 / 255.0);
        // X and Z are divided by the D65 white point, whose Y is 1.
        double x = (0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047;
        double y = (0.2126 * r + 0.7152 * g + 0.0722 * b);
        double z = (0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883;
        double fx = f(x), fy = f(y), fz = f(z);
        return new double[] { 116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz) };
    }

    private static double lin(double c) {
        // The standard sRGB transfer curve, linear below 0.04045.
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        // 216/24389 = (6/29)^3. Below it the cube root is replaced by its linear continuation.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }
}
