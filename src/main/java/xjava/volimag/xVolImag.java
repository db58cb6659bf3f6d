package xjava.volimag;

/**
 * Helpers for image volumes.
 */
public class xVolImag {

    /**
     * 2D survey image of a volume: its nz slices (nx x ny each, volume stored slice after slice)
     * tiled row by row into a W x H image, with border pixels between the tiles, all slices scaled
     * to the same tile size (nearest neighbour), chosen as large as possible.  Pixels outside the
     * tiles are 0.
     */
    public static double[] make2Dfrom3Dbord(double[] vol, int border, int nx, int ny, int nz, int W, int H) {
        // Volume index of each survey pixel, -1 outside the tiles.
        long[] map = map(border, nx, ny, nz, W, H);
        double[] out = new double[W * H];
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = vol[(int) map[i]];
        return out;
    }

    /**
     * Survey image of a volume given as slices[z][y*nx+x], see
     * {@link #make2Dfrom3Dbord(double[], int, int, int, int, int, int)}.
     */
    public static double[] make2Dfrom3Dbord(double[][] slices, int border, int nx, int ny, int W, int H) {
        long[] map = map(border, nx, ny, slices.length, W, H);
        double[] out = new double[W * H];
        int n = nx * ny;
        // The index z*nx*ny + y*nx + x splits into slice map / n and offset map % n.
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = slices[(int) (map[i] / n)][(int) (map[i] % n)];
        return out;
    }

    public static float[] make2Dfrom3Dbord(float[] vol, int border, int nx, int ny, int nz, int W, int H) {
        long[] map = map(border, nx, ny, nz, W, H);
        float[] out = new float[W * H];
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = vol[(int) map[i]];
        return out;
    }

    public static float[] make2Dfrom3Dbord(float[][] slices, int border, int nx, int ny, int W, int H) {
        long[] map = map(border, nx, ny, slices.length, W, H);
        float[] out = new float[W * H];
        int n = nx * ny;
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = slices[(int) (map[i] / n)][(int) (map[i] % n)];
        return out;
    }

    public static int[] make2Dfrom3Dbord(int[] vol, int border, int nx, int ny, int nz, int W, int H) {
        long[] map = map(border, nx, ny, nz, W, H);
        int[] out = new int[W * H];
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = vol[(int) map[i]];
        return out;
    }

    public static int[] make2Dfrom3Dbord(int[][] slices, int border, int nx, int ny, int W, int H) {
        long[] map = map(border, nx, ny, slices.length, W, H);
        int[] out = new int[W * H];
        int n = nx * ny;
        for (int i = 0; i < out.length; i++) if (map[i] >= 0) out[i] = slices[(int) (map[i] / n)][(int) (map[i] % n)];
        return out;
    }

    /**
     * For every pixel of the W x H survey image the volume index z*nx*ny + y*nx + x it shows, or -1.
     */
    private static long[] map(int border, int nx, int ny, int nz, int W, int H) {
        // number of tile columns giving the largest scale
        int cols = 1;
        double scale = -1;
        // Every column count from 1 to nz is tried. With nz = 10, nx = ny = 100, W = H = 400 and
        // no border, c = 3 and c = 4 both give scale 1.0, and the first, 3, is kept since only a
        // larger scale replaces it.
        for (int c = 1; c <= Math.max(nz, 1); c++) {
            int rows = (nz + c - 1) / c;
            // Fit in width and in height after subtracting the borders between tiles. The smaller
            // fit limits the scale.
            double s = Math.min((W - (c - 1) * (double) border) / ((double) c * nx),
                                (H - (rows - 1) * (double) border) / ((double) rows * ny));
            if (s > scale) { scale = s; cols = c; }
        }
        // The borders leave no room at any column count, so a rough scale is used instead.
        if (scale <= 0) scale = Math.min((double) W / nx, (double) H / ny) / Math.max(nz, 1);
        // Tiles are at least 1 pixel. They may then overrun the image, which the bounds in the
        // loops below cut off.
        int tw = Math.max(1, (int) Math.floor(nx * scale));
        int th = Math.max(1, (int) Math.floor(ny * scale));

        long[] map = new long[W * H];
        // -1 marks gaps and borders, which stay 0 in the output.
        java.util.Arrays.fill(map, -1);
        for (int z = 0; z < nz; z++) {
            int ox = (z % cols) * (tw + border);
            int oy = (z / cols) * (th + border);
            for (int v = 0; v < th && oy + v < H; v++) {
                // Nearest-neighbour source row. long keeps v * ny from overflowing.
                int sy = (int) ((long) v * ny / th);
                for (int u = 0; u < tw && ox + u < W; u++) {
                    int sx = (int) ((long) u * nx / tw);
                    // long, since z * nx * ny can exceed the int range.
                    map[(oy + v) * W + ox + u] = (long) z * nx * ny + (long) sy * nx + sx;
                }
            }
        }
        return map;
    }
}
