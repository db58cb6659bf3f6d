package xjava.cluster;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {

    /**
     * Dividing a natural log by this gives a base-10 log.
     */
    private static final double LOG10 = Math.log(10.0);

    /**
     * This stream is shared by all callers and set for the whole class.
     */
    public static PrintStream ps = System.out;


    private KMeansFB    mKMeansB;

    private boolean doLog;




    /**
     * Runs the clustering method chosen by clusterMethod, merges clusters that break the limits,
     * sorts them and builds a per-pixel image. The method returns a fifteen-element Object array.
     */
    public static Object[] clusteringB(Object xbafOrg, boolean[][] flags, boolean doVector, int clusterMethod, int totalDifferenceMethod, int maxDifferenceMethod, int random, int maxLoops, double fuzziness, double fuzzThresh, boolean rankFuzz, double r, long randomLong, String elkiParams, float elkiRadius, float elkiWeight, int elkiIterMax, boolean elkiBench, boolean doLog_, String clusterCenterFilename, String[] nfs, String[] inputName, double[][] clusterCenters, boolean clusterIndexOut, int[] clusterColors, String sortDifferenceMethod, boolean doLog, int innerLimit, double limitMinDiffTot, double limitMinDiffMax, int limitClustPixel, double limitRatSurf, int[] wxhxc, String inputXfNames) {

        // The timer covers only the clustering step. It is printed before merging starts.
        long t = System.currentTimeMillis();

        xBigArrFloat2 xbaf2 = null;
        xBigArrFloat[] xbaf = null;
        // doVector fixes the layout. When false, xbaf2 holds one coordinate vector per data point.
        // When true, xbaf holds one array per dimension, each as long as the number of points. Any
        // other combination is rejected.
        if (doVector == false && xbafOrg instanceof xBigArrFloat2) {
            xbaf2 = (xBigArrFloat2) xbafOrg;
        } else if (doVector == true && xbafOrg instanceof xBigArrFloat[]) {
            xbaf = (xBigArrFloat[]) xbafOrg;
        } else {
            throw new IllegalArgumentException("******** Error xClusterImageF clustering: wrong data format");
        }

        xBigArrLong[] xbaClustIdx = null;
        int[] components = null;
        xBigArrFloat xbaFuzzRanked = null;
        String clustInfo = "";

        // Only values 0 to 7 assign xbaClustIdx, which the code after the switch dereferences.
        // Every case must leave one list of data point indices per cluster.
        switch (clusterMethod) {

        case 0:
            clustInfo = "K-means #" + random + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            KMeansFB mKMeansFB = null;
            if (doVector == false) {
                mKMeansFB = new xBenchmarkedKMeansFB(xbaf2, random, maxLoops, randomLong);
            } else {
                mKMeansFB = new xBenchmarkedKMeansRevFB(xbaf, random, maxLoops, randomLong);
            }
            xClusterImageF mKMCImage = new xClusterImageF();
            mKMCImage.mKMeansB = mKMeansFB;
            mKMCImage.doLog = doLog;

            mKMeansFB.addKMeansListener(mKMCImage);

            if (mKMeansFB == null) {
                throw new IllegalArgumentException("******** Error BenchmarkedKMeans failed");
            }

            mKMeansFB.run(); // run k-means

            ClusterFB[] clustersFB = mKMeansFB.getClusters();

            if (clustersFB == null) {
                throw new IllegalArgumentException("******** Error getting clusters in KMeans failed");
            }
            mKMeansFB = null;
            mKMCImage = null;
            // One index list per k-means cluster.
            xbaClustIdx = new xBigArrLong[clustersFB.length];
            for (int i = 0; i < xbaClustIdx.length; i++) {
                xbaClustIdx[i] = clustersFB[i].getMemberIndexes();
            }
            break;
        case 1:
            clustInfo = "fuzzy C-means #" + random + ", fz=" + fuzziness + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            if (doVector == false) {
                xFuzzyCMeansClusteringFB fuzz = new xFuzzyCMeansClusteringFB(xbaf2, random, maxLoops, (float) fuzziness, fuzzThresh);
                fuzz.setRandomSeed(randomLong);
                fuzz.run();

                xbaClustIdx = fuzz.getAllMemberIndices(0);
                if (rankFuzz == true) {
                    xbaFuzzRanked = fuzz.getRankedMFData(0);
                    for (long i = 0; i < xbaFuzzRanked.length; i++) {
                        // Memberships are scaled in place by 255, so 0.5 becomes 127.5.
                        xbaFuzzRanked.set(i, 255.f * xbaFuzzRanked.get(i));
                    }
                }
                fuzz = null;
            } else {
                xFuzzyCMeansClusterRevFB fuzz2 = new xFuzzyCMeansClusterRevFB(xbaf, random, maxLoops, (float) fuzziness, fuzzThresh);
                fuzz2.setRandomSeed(randomLong);

                fuzz2.run();

                xbaClustIdx = fuzz2.getAllMemberIndices(0);
                if (rankFuzz == true) {
                    xbaFuzzRanked = fuzz2.getRankedMFData(0);
                    for (long i = 0; i < xbaFuzzRanked.length; i++) {
                        xbaFuzzRanked.set(i, 255.f * xbaFuzzRanked.get(i));
                    }
                }
                fuzz2 = null;
            }

            break;
        case 2:
            clustInfo = "mean shift r=" + r + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            Object[] data = null;
            if (doVector == false) {
                data = new xMeanShiftFB().meanShiftClusterPercent(xbaf2, r, randomLong);
            } else {
                data = new xMeanShiftRevFB().meanShiftClusterPercent(xbaf, r, randomLong);
            }
            xbaClustIdx = (xBigArrLong[]) data[2];

            break;
        case 3:
            clustInfo = "expectation-maximization #" + random + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            double[/*clusterIndex*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/] mu ;
            double[/*clusterIndex*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/] var;
            double[/*clusterIndex*/] p;
            xBigArrDouble2 ppp;
            xBigArrInt xbaiClusterIndices;
            mu = null;
            var = null;
            p = null;
            ppp = null;
            xbaiClusterIndices = null;
            int debugLevel = -1;
            if (doLog == true) {
                debugLevel = 10;
            }
            if (doVector == false) {
                xnExpectationMaximizationB.ps = xClusterImage.ps;
                xnExpectationMaximizationB xnem = new xnExpectationMaximizationB(xbaf2, random, elkiRadius, mu, elkiIterMax, randomLong, maxLoops, elkiWeight, debugLevel, innerLimit);
                xnem.cluster();
                xbaiClusterIndices = xnem.clind;
                ppp = xnem.ppps;
                mu = xnem.mues;
                var = xnem.vars;
                p = xnem.weights;
                int iter = xnem.iter;
            } else {
                xnExpectationMaximizatRevB.ps = xClusterImage.ps;
                xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB(xbaf, random, elkiRadius, mu, elkiIterMax, randomLong, maxLoops, elkiWeight, debugLevel, innerLimit);
                em.cluster();
                xbaiClusterIndices = em.clind;
                mu = em.mues;
                var = em.vars;
                p = em.weights;
                int iter2 = em.iter;
            }

            // Converts the per-point labels into the same per-cluster index lists that the other
            // cases produce.
            xbaClustIdx = xnExpectationMaximizationB.clind2clustind(xbaiClusterIndices);
            break;
        case 4:
            clustInfo = "minimizing the distance to cluster centers predefined in \"" + clusterCenterFilename + "\"";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            if (clusterCenters == null) {
                throw new IllegalArgumentException("******** Error missing cluster centers, please consider option '-cf'");
            }
            Object[] data5;
            if (doVector == false) {
                // clusterCenters must be non-empty. The number of coordinates per point must equal
                // the dimension of the first center.
                if (xbaf2.get(0).length != clusterCenters[0].length) {
                    throw new IllegalArgumentException("******** Error vector the number of source images for clustering " + xbaf2.get(0).length + " is not the " + "same as the vector dimension of " + "the cluster centers " + clusterCenters[0].length);
                }
                data5 = clusterMinDistB(xbaf2, nfs, clusterCenters, elkiBench, doLog_, doLog);
            } else {
                if (xbaf.length != clusterCenters[0].length) {
                    throw new IllegalArgumentException("******** Error vector the number of source images for clustering " + xbaf.length + " is not the " + "same as the vector dimension of " + "the cluster centers " + clusterCenters[0].length);
                }
                data5 = clusterMinDistB2(xbaf, nfs, clusterCenters, elkiBench, doLog_, doLog);
            }
            xbaClustIdx = (xBigArrLong[]) data5[0];
            components = (int[]) data5[1];

            if (doLog == true && nfs != null) {
                ps.println(); ps.println("components:"); ps.println("-----------");
                for (int i = 0; i < components.length; i++) {
                    // Each component is an index into nfs.
                    ps.println(nfs[components[i]]);
                }
                ps.println();
            }
            data5 = null;
            break;
        case 5:
            clustInfo = "assuming images to be already clustered";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            Object[] data6 = null;
            if (inputXfNames == null) {
                if (doLog == true) {
                    ps.println("read cluster just from coordinates");
                }
                if (doVector == false) {
                    data6 = noClusteringB(xbaf2);
                } else {
                    data6 = noClusteringB2(xbaf);
                }
            } else {
                if (doLog == true) {
                    ps.println("read cluster from external images");
                }
                data6 = clusterFromFiles(inputXfNames, flags, wxhxc);

            }
            xbaClustIdx = (xBigArrLong[]) data6[0];
            data6 = null;
            break;
        case 6:
            clustInfo = "k-means2 #" + random + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            Object[] output2 = null;
            float[/*dimensionIndex*/][/*clusterIndex*/] meanCoord2 = null;
            int debugLevel2 = -1;
            if (doLog == true) {
                debugLevel2 = 1;
            }
            if (doVector == false) {
                xKmeansB.ps = ps;
                output2 = xKmeansB.cluster(xbaf2, random, meanCoord2, randomLong, maxLoops, debugLevel2, innerLimit);
            } else {
                xKmeans.ps = ps;
                output2 = xKmeansRevB.cluster(xbaf, random, meanCoord2, randomLong, maxLoops, debugLevel2, innerLimit);
            }
            xBigArrInt xbaiMembersKM = (xBigArrInt) output2[0];
            double[/*clusterIndex*/][/*p(xRed[.]/-Green,-Blue)*/] clusterCoord = (double[/*clusterIndex*/][/*p(xRed[.]/-Green,-Blue)*/]) output2[1];
            int dataIndex = ((Integer) output2[2]).intValue();
            output2 = null;
            xbaClustIdx = xnExpectationMaximizationB.clind2clustind(xbaiMembersKM);
            break;
        case 7:
            clustInfo = "ELKI clustering parameters \"" + elkiParams + "\"";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            xBigArrInt xbaiMembersELKI;
            if (doVector == false) {
                xbaiMembersELKI = (xBigArrInt) xElkiClustering.clusterByElki(xbaf2, elkiParams, doLog);
            } else {
                xbaiMembersELKI = (xBigArrInt) xElkiClustering.clusterByElki(xbaf, elkiParams, doLog, true);
            }
            Object[] output3 = xClusterImage.transformToIndicesB(xbaiMembersELKI);
            xbaClustIdx = (xBigArrLong[]) output3[0];

            output3 = null;
            break;
        }

        Object xbaMeasurements = null;
        if (doVector == false) {
            xbaMeasurements = (Object) xbaf2;
        } else {
            xbaMeasurements = (Object) xbaf;
        }


        if (doLog == true) { ps.println("clustering time: " + xTimer.calcDHMS(System.currentTimeMillis() - t)); }

        int nAllClusters = xbaClustIdx.length;

        String info = clustInfo + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax=" + limitMinDiffMax + ", limitClustPix=" + limitClustPixel + ", limitRatSurf=" + limitRatSurf;

        if (doLog == true) {
            ps.println("# clusters: " + xbaClustIdx.length);
            ps.println("calculate mean values and standard deviations at " + Calendar.getInstance().getTime());
        }
        float[/*clusterIndex*/][/*dataIndex (float[i_cl]={float[dataIndex=0]=clusterIndex,float[dataIndex=1]=xMean_0,float[i_0]=xStdDev_0,float[i_1]=xMean_1,float[i_1]=xStdDev_1,.....}*/] meanCoord = null;
        float[/*clusterIndex*/][/*dataIndex (float[i_cl]={float[dataIndex=0]=clusterIndex,float[dataIndex=1]=xMean_0,float[i_0]=xStdDev_0,float[i_1]=xMean_1,float[i_1]=xStdDev_1,.....}*/] clusterCoord2 = null;
        double[/*clusterIndex*/] sumDeviationsTot = null;
        int[/*clusterIndex*/] totalDiffIndexCluster = null;
        double[/*clusterIndex*/] maxDeviations = null;
        int[/*clusterIndex*/] maxDiffIndexCluster = null;
        int[/*clusterIndex*/] maxDiffIndexCoord = null;
        int[/*clusterIndex*/] totalDiffIndexCoord = null;
        long[/*clusterIndex*/] nbrPixels = null;
        double[/*clusterIndex*/] dSurfaceRatio = null;
        int iPriorityCluster = -1;
        int iPriorityCoord = -1;
        int nJoined = 0;
        // Each pass recomputes the statistics of the current clusters, merges at most one pair,
        // and repeats until no cluster breaks a limit. Every merge removes one cluster, so the
        // loop ends after at most one merge fewer than the starting cluster count.
        do {
            Object[] data2 = calcMinDeviationsB(xbaMeasurements, doVector, xbaClustIdx, totalDifferenceMethod, maxDifferenceMethod, clusterIndexOut, wxhxc, dSurfaceRatio);
            meanCoord = (float[][]) data2[0];
            clusterCoord2 = (float[][]) data2[1];
            sumDeviationsTot = (double[]) data2[2];
            totalDiffIndexCluster = (int[]) data2[3];
            maxDeviations = (double[]) data2[4];
            maxDiffIndexCluster = (int[]) data2[5];
            maxDiffIndexCoord = (int[]) data2[6];
            totalDiffIndexCoord = (int[]) data2[7];
            nbrPixels = (long[]) data2[8];
            dSurfaceRatio = (double[]) data2[9];
            // On the first pass dSurfaceRatio goes in as null. If it comes back null, all ratios
            // become 0.0, so the surface test never fires for a non-negative limitRatSurf.
            if (dSurfaceRatio == null) {
                dSurfaceRatio = new double[xbaClustIdx.length];
            }

            // The returned cluster list replaces the current one, because every per-cluster array
            // above is indexed against it.
            xbaClustIdx = (xBigArrLong[]) data2[10];
            double minSumDeviationsTot = Double.MAX_VALUE;
            double minMaxDeviations = Double.MAX_VALUE;
            long nMinPixels = Long.MAX_VALUE;
            double dMaxSurfaceRatio = 0.0;
            iPriorityCluster = -1;
            iPriorityCoord = -1;

            // 32 is a blank. The letters log why a cluster was chosen: 's' surface ratio, 'n'
            // pixel count, 't' total deviation, 'm' maximum deviation.
            int cClust = 32;
            // The four tests share iPriorityCluster, so the test that fires last wins. A later
            // cluster that sets a new extreme for any criterion replaces an earlier pick. Within
            // one cluster, 'm' overrides 't', which overrides 'n', which overrides 's'.
            for (int i_cl = 0; i_cl < xbaClustIdx.length; i_cl++) {
                if (dSurfaceRatio[i_cl] > limitRatSurf && dSurfaceRatio[i_cl] > dMaxSurfaceRatio) {
                    dMaxSurfaceRatio = dSurfaceRatio[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 's';
                }
                if (nbrPixels[i_cl] < limitClustPixel && nbrPixels[i_cl] < nMinPixels) {
                    nMinPixels = nbrPixels[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 'n';
                }
                if (sumDeviationsTot[i_cl] < limitMinDiffTot && sumDeviationsTot[i_cl] < minSumDeviationsTot) {
                    minSumDeviationsTot = sumDeviationsTot[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 't';

                }
                if (maxDeviations[i_cl] < limitMinDiffMax && maxDeviations[i_cl] < minMaxDeviations) {
                    minMaxDeviations = maxDeviations[i_cl];
                    iPriorityCluster = i_cl;
                    // Only the maximum-deviation test takes its partner from maxDiffIndexCluster.
                    // The other three tests use totalDiffIndexCluster.
                    iPriorityCoord = maxDiffIndexCluster[i_cl];
                    cClust = (int) 'm';
                }
            }

            if (0 <= iPriorityCluster) {
                nJoined++;
                if (doLog == true) {
                    // This is the digit width of the cluster count before merging. Examples: 100
                    // clusters gives ceil(2.0000004) = 3, 10 gives 2, and 9 gives 1.
                    int nCluster = (int) Math.ceil(Math.log(nAllClusters + 1.e-4) / LOG10);
                    // Eight pairs per line. The first pair opens with a header, and every eighth
                    // pair ends the line.
                    if (nJoined == 1) {
                        xFormat.printf("join clusters:\n%" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else if (nJoined % 8 == 0) {
                        xFormat.printf(", %" + nCluster + "d - %" + nCluster + "d (%s)\n", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else if (nJoined % 8 == 1) {
                        xFormat.printf("%" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else {
                        xFormat.printf(", %" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    }
                }
                xBigArrLong xba1 = new xBigArrLong(xbaClustIdx[iPriorityCluster].length + xbaClustIdx[iPriorityCoord].length);
                long j = 0;
                for (long i = 0; i < xbaClustIdx[iPriorityCluster].length; i++) {
                    xba1.set(j++, xbaClustIdx[iPriorityCluster].get(i));
                }
                for (long i = 0; i < xbaClustIdx[iPriorityCoord].length; i++) {
                    xba1.set(j++, xbaClustIdx[iPriorityCoord].get(i));
                }
                // The partner must differ from iPriorityCluster. The copy skips both indices and
                // puts the merged list in the last slot of an array that is one shorter.
                xBigArrLong[] xbail = new xBigArrLong[xbaClustIdx.length - 1];
                double[] dSurfaceRatio2 = new double[xbaClustIdx.length - 1];
                int[] components2 = new int[xbaClustIdx.length - 1];
                int k = 0;
                for (int i = 0; i < xbaClustIdx.length; i++) {
                    if (i == iPriorityCluster || i == iPriorityCoord) {
                        continue;
                    }
                    xbail[k] = xbaClustIdx[i];
                    dSurfaceRatio2[k] = dSurfaceRatio[i];
                    if (components != null) {
                        components2[k] = components[i];
                    }
                    k++;
                }
                // The merged cluster always moves to the end. Its surface ratio stays 0.0 until
                // the next calcMinDeviationsB pass, and it takes the partner's component.
                xbail[k] = xba1;
                xba1 = null;
                xbaClustIdx = xbail;
                dSurfaceRatio = dSurfaceRatio2;
                if (components != null) {
                    components2[k] = components[iPriorityCoord];
                    components = components2;
                }
                components2 = null;
            }
        } while (0 <= iPriorityCluster);
        if (doLog == true && nJoined > 0) {
            ps.println();
        }

        // Everything after this uses the sorted order. Cluster n of xbail2 becomes label n + 1 in
        // the output image.
        Object[] sortedData = sortClustDataB(sortDifferenceMethod, meanCoord, clusterCoord2, dSurfaceRatio, components, xbaClustIdx, xbaMeasurements, doVector, clusterIndexOut, totalDifferenceMethod, maxDifferenceMethod);


        int[/*clusterIndex*/] sortIndex = (int[]) sortedData[0];
        meanCoord = (float[][]) sortedData[1];
        clusterCoord2 = (float[][]) sortedData[2];
        sumDeviationsTot = (double[]) sortedData[3];
        int[/*clusterIndex*/] clusterIndexTotal = (int[]) sortedData[4];
        double[/*clusterIndex*/] maxDeviations3 = (double[]) sortedData[5];
        int[/*clusterIndex*/] clusterIndexMax = (int[]) sortedData[6];
        int[/*clusterIndex*/] dataIndexMax = (int[]) sortedData[7];
        components = (int[]) sortedData[8];
        long[/*clusterIndex*/] nbrPixels2 = (long[]) sortedData[9];
        double[/*clusterIndex*/] dSurfaceRatio3 = (double[]) sortedData[10];
        int[/*clusterIndex*/] clusterIndexSurface = (int[]) sortedData[11];
        xBigArrLong[] xbail2 = (xBigArrLong[]) sortedData[12];
        sortedData = null;
        // wxhxc holds width, height and plane count. For 640x480x3, wImage is 307200 and clust has
        // 3 rows of 307200 entries. The int product must fit in an int.
        int wImage = wxhxc[0] * wxhxc[1];
        int height = 1;

        // maps the index of a masked data point to its pixel index
        xBigArrLong xbaMaskIdx = null;
        // Data point m lists only the flagged pixels, in row-major order over flags. The number of
        // true flags must equal the number of data points, and flags must have the same shape as
        // clust.
        if (flags != null) {
            if (doVector == false) {
                xbaMaskIdx = new xBigArrLong(xbaf2.length);
            } else {
                xbaMaskIdx = new xBigArrLong(xbaf[0].length);
            }
            long m = 0;
            for (int i1 = 0; i1 < flags.length; i1++) {
                for(int j1 = 0; j1 < flags[i1].length; j1++) {
                    if (flags[i1][j1]) {
                        xbaMaskIdx.set(m++, j1 + i1 * wImage);
                    }
                }
            }
        }

        height = wxhxc[2];

        int[][] clust = new int[height][wImage];

        for(int n = 0; n < xbail2.length; n++) {
            xBigArrLong xba3 = xbail2[n];
            if (flags == null) {
                for(long m = 0; m < xba3.length; m++) {
                    long index = xba3.get(m);
                    // A linear index splits into plane and pixel. With wImage = 307200, index
                    // 307205 is pixel 5 of plane 1.
                    int x = (int) (index % wImage);
                    int c = (int) (index / wImage);
                    // Labels start at 1, so 0 marks a pixel that no cluster covers.
                    clust[c][x] = n + 1;
                }
            } else {
                for (long m = 0; m < xba3.length; m++) {
                    long index = xbaMaskIdx.get(xba3.get(m));
                    int x = (int) (index % wImage);
                    int c = (int) (index / wImage);
                    clust[c][x] = n + 1;
                }
            }
        }
        Object o;

        if(clusterIndexOut == true)
        {
            // Method 4 writes component numbers instead of mean values, so sortedData must have
            // returned a non-null components array.
            if (totalDifferenceMethod != 4) {
                int[] ida = new int[meanCoord.length];
                for (int i = 0; i < ida.length; i++) {
                    // Column 0 of meanCoord holds the cluster index.
                    ida[i] = (int) meanCoord[i][0];
                }
                float[][] clx = new float[clust.length][clust[0].length];
                for (int i = 0; i < clust.length; i++) {
                    for(int j = 0; j < clust[i].length; j++) {
                        if (flags == null || flags[i][j] == true) {
                            // Without flags, every pixel must belong to a cluster; otherwise the
                            // label 0 leads to row -1. The column maxDifferenceMethod of meanCoord
                            // gives the value written for each pixel.
                            clx[i][j] = meanCoord[clust[i][j] - 1][maxDifferenceMethod];
                        }
                    }
                }
                // Result layout: 0 image, 1 ranked memberships (null unless fuzzy C-means with
                // rankFuzz), 2 pixel counts, 3 surface ratios, 4 and 5 coordinates, 6 to 10
                // deviation data, 11 info text, 12 cluster ids, components or colors, 13 surface
                // partner indices, 14 cluster count before merging.
                o = new Object[] { clx, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, ida, clusterIndexSurface, new Integer(nAllClusters) };
            } else {
                int[][] comp = new int[clust.length][clust[0].length];
                for (int i = 0; i < clust.length; i++) {
                    for(int j = 0; j < clust[i].length; j++) {
                        if (flags == null || flags[i][j] == true) {
                            comp[i][j] = components[clust[i][j] - 1];
                        }
                    }
                }
                o = new Object[] { comp, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, components, clusterIndexSurface, new Integer(nAllClusters) };
            }
            clust = null;
        }
        else
        {
            int[] c1;

            // Up to 255 clusters use colorTable; larger counts use ncolorTable.
            if (xbail2.length <= 255) {
                c1 = xRandomRGB.colorTable(xbail2.length, 20., 95.);
            } else {
                c1 = xRandomRGB.ncolorTable(xbail2.length, 0.3);
            }
            int[] c2 = new int[xbail2.length];
            // The table must have at least one color per cluster.
            System.arraycopy(c1, 0, c2, 0, c2.length);
            if(clusterColors != null) {
                // User colors replace the first entries only. Extra user colors are ignored, and
                // missing ones keep the generated colors.
                System.arraycopy(clusterColors, 0, c2, 0, clusterColors.length < xbail2.length ? clusterColors.length : xbail2.length);
            }

            clust = xRandomRGB.colorizeLabels(clust, c2);
            o = new Object[] {clust, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, c2, clusterIndexSurface, new Integer(nAllClusters) };
            clust = null;
        }


        return (Object[]) o;
    }
}
