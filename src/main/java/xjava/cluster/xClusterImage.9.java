package xjava.cluster;
import java.io.File;
import java.io.PrintStream;

/**
 * Routines that assign pixels or coordinates to their nearest cluster,
 * build cluster index lists, and map unique value codes to indices.
 */
public class xClusterImage implements KMeansListener, KMeansListenerB {

    public static PrintStream ps = System.out;


    /**
     * Assigns each row of arr (one point per row, one value per column) to the centroid in cent
     * with the smallest squared distance. Returns {int[][] point indices per cluster, int[]
     * clnames or null}; every point lands in exactly one list, in ascending order.
     */
    public static Object[] clusterMinDist(double[][] arr, String[] pgr, double[][] cent, boolean scl,
                                          boolean is_cent,
                                          boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        // pgr labels the centroids; consecutive equal labels merge into one output cluster, so it
        // must be grouped (equal names adjacent) and as long as cent. Example: {"a","a","b"} gives
        // clcount 2, pgr2cl_id {0,0,1}, clnames {0,2}.
        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            // clnames holds, per merged cluster, the index of its first centroid in cent, not the
            // label string itself.
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        // Initial capacity is an even share of the points; lists grow on demand below. With more
        // clusters than points this is zero-length, which the doubling cannot grow.
        int[][] clust_p = new int[clcount][arr.length / clcount];
        int[] ii = new int[clcount];
        for(int p=0; p < arr.length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;	

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                // With scl the centroid is first fitted to the point by least-squares scale sk =
                // <c,x>/<c,c>, so only the shape counts. An all-zero centroid gives 0/0 = NaN and
                // then never wins, since NaN < minnorm is false.
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * arr[p][j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                // With is_cent the mean offset between scaled centroid and point is removed too.
                // Example: c={1,1}, x={3,5}, sk=4, dk=(1-1)/2=0... with scl off, sk=1,
                // dk=((1-3)+(1-5))/2=-3, residuals {3-1-3, 5-1-3} = {-1,1}, norm 2.
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - arr[p][j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(arr[p][j] - cent[c][j] * sk + dk, 2);
                }

                // Strict comparison keeps the lowest centroid index on ties; if every norm is NaN
                // the point falls to centroid 0.
                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            // Maps the centroid index to its merged cluster; must happen before the list is
            // chosen, since clust_p has clcount slots, not cent.length.
            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                int la = 2 * clust_p[mini].length;
                if (la > Integer.MAX_VALUE) la = Integer.MAX_VALUE;
                int[] tp = new int[la];
                for (int i=0; i < clust_p[mini].length; i++) tp[i] = clust_p[mini][i];
                clust_p[mini] = tp;
            }
            clust_p[mini][ii[mini]++] = p;
        }

        // Trims each list to its used length so the caller can use .length as the member count.
        for (int i=0; i < clust_p.length; i++) {
            int[] tp = new int[ii[i]];
            for (int j=0; j < ii[i]; j++) tp[j] = clust_p[i][j];
            clust_p[i] = tp;
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDist




    /**
     * Same as clusterMinDist, but arr is transposed: arr[j][p] is dimension j of point p, so the
     * point count is arr[0].length.
     */
    public static Object[] clusterMinDist2(double[][] arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        int[][] clust_p = new int[clcount][arr[0].length / clcount];
        int[] ii = new int[clcount];
        for(int p=0; p < arr[0].length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;	

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * arr[j][p];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - arr[j][p];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(arr[j][p] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                int la = 2 * clust_p[mini].length;
                if (la > Integer.MAX_VALUE) la = Integer.MAX_VALUE;
                int[] tp = new int[la];
                for (int i=0; i < clust_p[mini].length; i++) tp[i] = clust_p[mini][i];
                clust_p[mini] = tp;
            }
            clust_p[mini][ii[mini]++] = p;
        }

        for (int i=0; i < clust_p.length; i++) {
            int[] tp = new int[ii[i]];
            for (int j=0; j < ii[i]; j++) tp[j] = clust_p[i][j];
            clust_p[i] = tp;
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDist2




    /**
     * Same as clusterMinDist for an xBigArrDouble2 whose get(p) yields the whole point p, with
     * long point indices so counts may pass the int range. Returns {xBigArrLong[], clnames}.
     */
    public static Object[] clusterMinDistB(xjava.utilities.xBigArrDouble2 arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xjava.utilities.xBigArrLong[] clust_p = new xjava.utilities.xBigArrLong[clcount];
        for (int i=0; i<clust_p.length; i++) {
            clust_p[i] = new xjava.utilities.xBigArrLong(arr.length / clcount);
        }
        long[] ii = new long[clcount];
        for(long p=0; p < arr.length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;
            double[] a = arr.get(p);

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * a[j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - a[j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(a[j] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                // Doubling keeps the number of regrowths logarithmic in the list length.
                clust_p[mini].redim(2 * clust_p[mini].length);
            }
            clust_p[mini].set(ii[mini]++, p);
        }

        for (int i=0; i < clust_p.length; i++) {
            // Shrinks each list to its member count, mirroring the trimming in clusterMinDist.
            clust_p[i].redim(ii[i]);
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDistB




    /**
     * Long-index variant with one xBigArrDouble per dimension; point p is gathered across all
     * arr[i] before distances are taken, so all must be the same length.
     */
    public static Object[] clusterMinDistB2(xjava.utilities.xBigArrDouble[] arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xjava.utilities.xBigArrLong[] clust_p = new xjava.utilities.xBigArrLong[clcount];
        for (int i=0; i<clust_p.length; i++) {
            clust_p[i] = new xjava.utilities.xBigArrLong(arr[0].length / clcount);
        }
        long[] ii = new long[clcount];
        for(long p=0; p < arr[0].length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;
            // Buffer is fresh per point, holding one value per dimension in arr.
            double[] a = new double[arr.length];
            for (int i=0; i<arr.length; i++) {
                a[i] = arr[i].get(p);
            }

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * a[j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - a[j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(a[j] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                clust_p[mini].redim(2 * clust_p[mini].length);
            }
            clust_p[mini].set(ii[mini]++, p);
        }

        for (int i=0; i < clust_p.length; i++) {
            clust_p[i].redim(ii[i]);
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDistB2




    /**
     * Groups points, one per row, by their exact combination of values across columns, with no
     * centroids. Returns the same {indices per group, codes} pair as transformToIndices.
     */
    public static Object[] noClustering(double[][] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        int[][] ii = new int[arr[0].length][];
        for (int i=0; i<ii.length; i++) {
            double[] a = new double[arr.length];
            for (int j=0; j<a.length; j++) {
                a[j] = arr[j][i];
            }
            // Per column, tmp[1] gives each value's index among that column's unique values.
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a);
            double[] ur = (double[])tmp[0];
            ii[i] = (int[])tmp[1];
            // ur2 is the largest unique count over all columns, used as a common radix so each
            // column gets its own digit.
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int[] cl = new int[arr.length];
        // Builds the code sum ii[i][k]*ur2^(i+1). Example: ur2=3, indices {2,1} give 2*3 + 1*9 =
        // 15. With many columns or values the int product can overflow and distinct combinations
        // may share a code.
        for (int i=0, j=1; i<ii.length; i++) {
            j *= ur2;
            for (int k=0; k<cl.length; k++) {
                cl[k] += ii[i][k] * j;
            }
        }

        return xClusterImageF.transformToIndices(cl);
    } // noClustering




    /**
     * Transposed form of noClustering: arr[i] is one dimension, arr[i][k] its value at point k.
     */
    public static Object[] noClustering2(double[][] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        int[][] ii = new int[arr.length][];
        for (int i=0; i<ii.length; i++) {
            double[] a = new double[arr[i].length];
            for (int j=0; j<a.length; j++) {
                a[j] = arr[i][j];
            }
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a);
            double[] ur = (double[])tmp[0];
            ii[i] = (int[])tmp[1];
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int[] cl = new int[arr[0].length];
        for (int i=0, j=1; i<ii.length; i++) {
            j *= ur2;
            for (int k=0; k<arr[i].length; k++) {
                cl[k] += ii[i][k] * j;
            }
        }

        return xClusterImageF.transformToIndices(cl);
    } // noClustering2




    /**
     * Long-index form of noClustering over an xBigArrDouble2; column count is taken from point 0,
     * so all points must have that width.
     */
    public static Object[] noClusteringB(xjava.utilities.xBigArrDouble2 arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        xjava.utilities.xBigArrInt[] ii = new xjava.utilities.xBigArrInt[arr.get(0l).length];
        for (int col=0; col<ii.length; col++) {
            xjava.utilities.xBigArrDouble a = new xjava.utilities.xBigArrDouble(arr.length);
            for (long row = 0; row<arr.length; row++) {
                a.set(row, arr.get(row, col));
            }
            // The unique-index result comes back as int[][] and is wrapped to keep long indexing.
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a.get());

            double[] ur = (double[])tmp[0];
            ii[col] = new xjava.utilities.xBigArrInt((int[][])tmp[1]);
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        // Same radix coding as noClustering, with the same int overflow limit on j and the codes.
        int j = 1;
        xjava.utilities.xBigArrInt cl = new xjava.utilities.xBigArrInt(arr.length);
        for (int i=0; i<ii.length; i++) {
            j *= ur2;
            for (long k=0; k<arr.length; k++) {
                cl.set(k, cl.get(k) + ii[i].get(k) * j);
            }
        }

        return xClusterImageF.transformToIndicesB(cl);
    } // noClusteringB




    /**
     * Long-index form of noClustering2, one xBigArrDouble per dimension, all of equal length.
     */
    public static Object[] noClusteringB2(xjava.utilities.xBigArrDouble[] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        xjava.utilities.xBigArrInt[] ii = new xjava.utilities.xBigArrInt[arr.length];
        for (int i=0; i<ii.length; i++) {
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(arr[i].get());
            double[] ur = (double[])tmp[0];
            ii[i] = new xjava.utilities.xBigArrInt((int[][])tmp[1]);
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int j = 1;
        xjava.utilities.xBigArrInt cl = new xjava.utilities.xBigArrInt(arr[0].length);
        for (int i=0; i<ii.length; i++) {
            j *= ur2;
            for (long k=0; k<arr[i].length; k++) {
                cl.set(k, cl.get(k) + ii[i].get(k) * j);
            }
        }

        return xClusterImageF.transformToIndicesB(cl);
    } // noClusteringB2




    /**
     * Turns a per-point code array into {int[][] point indices per distinct code, int[] distinct
     * codes}; cp[i] lists the points whose code is clreal[i], in ascending order.
     */
    public static Object[] transformToIndices(int[] cl) {
        // prepare cluster names and indices, used by several methods
        Object[] tmp = xjava.utilities.xUnique.getUniqueInd(cl);
        int[] clreal = (int[])tmp[0];
        int[] clind = (int[])tmp[1];

        int[][] cp = new int[clreal.length][];
        // One scan of all points per distinct code, so the cost is codes times points; each buffer
        // starts at full length and is trimmed to k.
        for (int i=0; i<clreal.length; i++) {
            cp[i] = new int[clind.length];
            int k = 0;
            for (int j=0; j<clind.length; j++) {
                if (clind[j] == i) cp[i][k++] = j;
            }
            int[] t = new int[k];
	            System.arraycopy(cp[i], 0, t, 0, k);
            cp[i] = t;
        }
        int tot = clreal.length;

        return new Object[] {cp, clreal};
    } // transformToIndices




    /**
     * Long-index form of transformToIndices, returning {xBigArrLong[], int[] codes}.
     */
    public static Object[] transformToIndicesB(xjava.utilities.xBigArrInt cl) {
        // prepare cluster names and indices, used by several methods
        Object[] tmp = xjava.utilities.xUnique.getUniqueInd(cl.get());
        int[] clreal = (int[])tmp[0];
        xjava.utilities.xBigArrInt clind = new xjava.utilities.xBigArrInt((int[][])tmp[1]);

        xjava.utilities.xBigArrLong[] cp = new xjava.utilities.xBigArrLong[clreal.length];
        for (int i=0; i<clreal.length; i++) {
            cp[i] = new xjava.utilities.xBigArrLong(clind.length);
            long k = 0;
            for (long j=0; j<clind.length; j++) {
                if (clind.get(j) == i) cp[i].set(k++, j);
            }
            // Shrinks to the members found, as the arraycopy trim does above.
            cp[i].redim(k);
        }
        int tot = clreal.length;

        return new Object[] {cp, clreal};
    } // transformToIndicesB




    /**
     * Loads a predefined cluster raster from clfile and groups its voxels by value via
     * transformToIndices. A directory is read as a volume, anything else as a single image.
     */
    public static Object[] clusterFromFiles(String clfile, boolean[] actp, int[] dims) {
        // load it
        // if predefined cluster file must have same structure
        int[] clrast = null;
        if (new File(clfile).isDirectory()) {
            Object[] oo = xjava.file.xImageVolIO.readVolX(clfile);
            // int data is used directly and float data converted; any other type leaves clrast
            // null and fails further on.
            if (oo[0] instanceof int[]) clrast = (int[])oo[0];
            else if (oo[0] instanceof float[]) clrast = xjava.utilities.xConvertArr.arr2int((float[])oo[0]);
            int dim0 = ((int[])oo[1])[0], dim1 = ((int[])oo[1])[1], dim2 = ((int[])oo[1])[2];
            // Sizes are checked only when dims is given; a mismatch throws rather than mixing
            // grids.
            if (dims != null && (dim0 != dims[0] || dim1 != dims[1] || dim2 != dims[2]))
                throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size ("
                                                   + dim0 + ", " + dim1 + ", " + dim2 + ") than maps ("
                                                   + dims[0] + ", " + dims[1] + ", " + dims[2] + ")********");
        }                                                                                                                    else {
            Object[] oo = xjava.file.xImageVolIO.readImaX(clfile);
            if (oo[0] instanceof int[]) clrast = (int[])oo[0];
            else if (oo[0] instanceof float[]) clrast = xjava.utilities.xConvertArr.arr2int((float[])oo[0]);
            // For a single image the size check expects dims[2] to be 1.
            int dim0 = ((int[])oo[1])[0], dim1 = ((int[])oo[1])[1], dim2 = ((int[])oo[2])[1];
            if (dims != null && (dim0 != dims[0] || dim1 != dims[1] || 1 != dims[2]))
                throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + clfile
                                                   + "\" with other size" 
                                                   + " (" + dim0 + ", " + dim1 + ") than "
                                                   + "maps (" + dims[0] + ", " + dims[1] + ")********");
        }

        // actp keeps only masked-in voxels, in order, so the returned indices count active voxels,
        // not raster positions; the mask must match the raster length.
        if (actp != null) {
            if (actp.length != clrast.length) throw new IllegalArgumentException("******** Error clustering: mask "
                                                                + actp.length + "has not the same length as images "
                                                                + clrast.length + " ********");
            int[] t = new int[clrast.length];
            int k = 0;
            for (int i=0; i<actp.length; i++) {
                if (actp[i]) t[k++] = clrast[i];
            }
            clrast = new int[k];
            System.arraycopy(t, 0, clrast, 0, clrast.length);
        }
        return transformToIndices(clrast);
    } // clusterFromFiles

} // xClusterImage
