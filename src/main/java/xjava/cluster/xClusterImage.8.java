package xjava.cluster;

import java.io.PrintStream;
import java.util.Calendar;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

public class xClusterImage implements KMeansListener, KMeansListenerB
{
  /**
   * This stream is shared by all calls, and it is passed on to the EM and k-means2 classes before
   * they run.
   */
  public static PrintStream ps = System.out;
  private KMeansB mKMeansB;
  private boolean doLog;

  //-------------------------------------------------------------------------
  /***
   * runs the selected clustering method, joins clusters that fall below the given
   * limits, sorts the resulting clusters and builds the cluster label image
   * (colorized, or as statistic values if returnStats is set)
   * @param data     input data as xBigArrDouble2, or as xBigArrDouble[] if revData is set
   * @param noDataB  mask of valid pixels per frame, or null
   * @param method   0: k-means, 1: fuzzy C-means, 2: mean shift, 3: expectation-maximization,
   *                 4: minimal distance to predefined cluster centers, 5: already clustered,
   *                 6: k-means2, 7: ELKI
   * @return object array: label image, ranked fuzzy membership data, cluster sizes and the
   *         sorted cluster statistics, the parameter string, the color table (or statistic
   *         indices), and the number of clusters before joining
   */
  public static Object[] clusteringB(Object data, boolean[][] noDataB, boolean revData, int method,
                                     int statMode, int statComponent, int numClusters, int maxIters,
                                     double fuzziness, double epsilon, boolean fzMap, double meanShiftRadius,
                                     long seed, String elkiParams, double emParamA, double emParamB, int emMode,
                                     boolean minDistOptA, boolean minDistOptB, String centersFile,
                                     String[] componentNames, String[] labels, double[][] clusterCenters,
                                     boolean returnStats, int[] presetColors, String sortSpec,
                                     boolean doLog, int nThreads, double limitMinDiffTot, double limitMinDiffMax,
                                     int limitClustPix, double limitRatSurf, int[] dims, String clusterImagesPath)
  {
    xBigArrLong[] clustind = null;
    int[] compIndex = null;
    xBigArrDouble rankedMF = null;
    String clustPar = "";
    long startTime = System.currentTimeMillis();
    xBigArrDouble2 data2 = null;
    xBigArrDouble[] dataRev = null;
    // Only two input forms are accepted: xBigArrDouble2 with revData false, or xBigArrDouble[]
    // with revData true. Any other combination throws.
    if (!revData && data instanceof xBigArrDouble2)
    { data2 = (xBigArrDouble2) data;
    }
    else
    { if (!revData || !(data instanceof xBigArrDouble[]))
        throw new IllegalArgumentException("******** Error xClusterImage clustering: wrong data format");
      dataRev = (xBigArrDouble[]) data;
    }

    switch (method)
    { case 0: // k-means
      { clustPar = "K-means #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        KMeansB kMeans;
        if (!revData)
          kMeans = new xBenchmarkedKMeansB(data2, numClusters, maxIters, seed);
        else
          kMeans = new xBenchmarkedKMeansRevB(dataRev, numClusters, maxIters, seed);
        // The listener is a fresh instance bound to this run's KMeansB, so concurrent runs do not
        // share that state.
        xClusterImage listener = new xClusterImage();
        listener.mKMeansB = kMeans;
        listener.doLog = doLog;
        kMeans.addKMeansListener(listener);
        if (kMeans == null)
          throw new IllegalArgumentException("******** Error BenchmarkedKMeans failed");
        kMeans.run();
        ClusterB[] clusters = kMeans.getClusters();
        if (clusters == null)
          throw new IllegalArgumentException("******** Error getting clusters in KMeans failed");
        clustind = new xBigArrLong[clusters.length];
        for (int c = 0; c < clustind.length; c++)
          clustind[c] = clusters[c].getMemberIndexes();
        break;
      }
      case 1: // fuzzy C-means
      { clustPar = "fuzzy C-means #" + numClusters + ", fz=" + fuzziness + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        if (!revData)
        { xFuzzyCMeansClusteringB fcm = new xFuzzyCMeansClusteringB(data2, numClusters, maxIters, fuzziness, epsilon);
          fcm.setRandomSeed(seed);
          fcm.run();
          clustind = fcm.getAllMemberIndices(0);
          if (fzMap)
          { rankedMF = fcm.getRankedMFData(0);
            // Membership values are scaled by 255, so a full membership of 1.0 becomes 255.
            for (long k = 0L; k < rankedMF.length; k++)
              rankedMF.set(k, 255.0 * rankedMF.get(k));
          }
          break;
        }
        xFuzzyCMeansClusterRevB fcm = new xFuzzyCMeansClusterRevB(dataRev, numClusters, maxIters, fuzziness, epsilon);
        fcm.setRandomSeed(seed);
        fcm.run();
        clustind = fcm.getAllMemberIndices(0);
        if (fzMap)
        { rankedMF = fcm.getRankedMFData(0);
          for (long k = 0L; k < rankedMF.length; k++)
            rankedMF.set(k, 255.0 * rankedMF.get(k));
        }
        break;
      }
      case 2: // mean shift
      { clustPar = "mean shift r=" + meanShiftRadius + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        Object[] res;
        if (!revData)
          res = new xMeanShiftB().meanShiftClusterPercent(data2, meanShiftRadius, seed);
        else
          res = new xMeanShiftRevB().meanShiftClusterPercent(dataRev, meanShiftRadius, seed);
        clustind = (xBigArrLong[]) res[2];
        break;
      }
      case 3: // expectation-maximization
      { clustPar = "expectation-maximization #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        double[][] initCenters = (double[][]) null;
        int verbosity = -1;
        if (doLog)
          verbosity = 10;
        xBigArrInt clind;
        if (!revData)
        { xnExpectationMaximizationB.ps = ps;
          xnExpectationMaximizationB em = new xnExpectationMaximizationB(data2, numClusters, emParamA, initCenters,
                                            emMode, seed, maxIters, emParamB, verbosity, nThreads);
          em.cluster();
          clind = em.clind;
          xBigArrDouble2 ppps = em.ppps;
          double[][] mues = em.mues;
          double[][][] vars = em.vars;
          double[] weights = em.weights;
          int iter = em.iter;
        }
        else
        { xnExpectationMaximizatRevB.ps = ps;
          xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB(dataRev, numClusters, emParamA, initCenters,
                                            emMode, seed, maxIters, emParamB, verbosity, nThreads);
          em.cluster();
          clind = em.clind;
          xBigArrDouble[] ppps = em.ppps;
          double[][] mues = em.mues;
          double[][][] vars = em.vars;
          double[] weights = em.weights;
          int iter = em.iter;
        }
        // This turns one label per data element into one index list per cluster.
        clustind = xnExpectationMaximizationB.clind2clustind(clind);
        break;
      }
      case 4: // minimal distance to predefined cluster centers
      { clustPar = "minimizing the distance to cluster centers predefined in \"" + centersFile + "\"";
        if (doLog)
          ps.println(clustPar);
        if (clusterCenters == null)
          throw new IllegalArgumentException("******** Error missing cluster centers, please consider option '-cf'");
        Object[] res;
        if (!revData)
        { if (data2.get(0L).length != clusterCenters[0].length)
            throw new IllegalArgumentException("******** Error vector the number of source images for clustering "
                                               + data2.get(0L).length + " is not the "
                                               + "same as the vector dimension of " + "the cluster centers "
                                               + clusterCenters[0].length);
          res = clusterMinDistB(data2, componentNames, clusterCenters, minDistOptA, minDistOptB, doLog);
        }
        else
        { if (dataRev.length != clusterCenters[0].length)
            throw new IllegalArgumentException("******** Error vector the number of source images for clustering "
                                               + dataRev.length + " is not the "
                                               + "same as the vector dimension of " + "the cluster centers "
                                               + clusterCenters[0].length);
          res = clusterMinDistB2(dataRev, componentNames, clusterCenters, minDistOptA, minDistOptB, doLog);
        }
        clustind = (xBigArrLong[]) res[0];
        compIndex = (int[]) res[1];
        if (doLog && componentNames != null)
        { ps.println();
          ps.println("components:");
          ps.println("-----------");
          for (int c = 0; c < compIndex.length; c++)
            ps.println(componentNames[compIndex[c]]);
          ps.println();
        }
        break;
      }
      case 5: // images already clustered
      { clustPar = "assuming images to be already clustered";
        if (doLog)
          ps.println(clustPar);
        Object[] res;
        if (clusterImagesPath == null)
        { if (doLog)
            ps.println("read cluster just from coordinates");
          if (!revData)
            res = noClusteringB(data2);
          else
            res = noClusteringB2(dataRev);
        }
        else
        { if (doLog)
            ps.println("read cluster from external images");
          res = clusterFromFiles(clusterImagesPath, noDataB, dims);
        }
        clustind = (xBigArrLong[]) res[0];
        break;
      }
      case 6: // k-means2
      { clustPar = "k-means2 #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        double[][] initCenters = (double[][]) null;
        int verbosity = -1;
        if (doLog)
          verbosity = 1;
        Object[] res;
        if (!revData)
        { xKmeansB.ps = ps;
          res = xKmeansB.cluster(data2, numClusters, initCenters, seed, maxIters, verbosity, nThreads);
        }
        else
        { xKmeans.ps = ps;
          res = xKmeansRevB.cluster(dataRev, numClusters, initCenters, seed, maxIters, verbosity, nThreads);
        }
        xBigArrInt clind = (xBigArrInt) res[0];
        double[][] centers = (double[][]) res[1];
        int iterations = ((Integer) res[2]).intValue();
        clustind = xnExpectationMaximizationB.clind2clustind(clind);
        break;
      }
      case 7: // ELKI
      { clustPar = "ELKI clustering parameters \"" + elkiParams + "\"";
        if (doLog)
          ps.println(clustPar);
        xBigArrInt clind;
        if (!revData)
          clind = (xBigArrInt) xElkiClustering.clusterByElki(data2, elkiParams, doLog);
        else
          clind = (xBigArrInt) xElkiClustering.clusterByElki(dataRev, elkiParams, doLog, true);
        clustind = (xBigArrLong[]) transformToIndicesB(clind)[0];
        break;
      }
      default:
        break;
    }

    Object clusterData;
    if (!revData)
      clusterData = data2;
    else
      clusterData = dataRev;
    if (doLog)
      ps.println("clustering time: " + xTimer.calcDHMS(System.currentTimeMillis() - startTime));
    // This is the cluster count before any joins. It sets the log width and is returned as the
    // last result element.
    int numInitial = clustind.length;
    String params = clustPar + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax=" + limitMinDiffMax
                    + ", limitClustPix=" + limitClustPix + ", limitRatSurf=" + limitRatSurf;
    if (doLog)
    { ps.println("# clusters: " + clustind.length);
      ps.println("calculate mean values and standard deviations at " + Calendar.getInstance().getTime());
    }

    // repeatedly join the cluster that violates a limit most with its nearest neighbor
    double[] ratSurf = null;
    int joinCount = 0;
    double[][] means;
    double[][] sdevs;
    int joinFrom;
    do
    { Object[] devs = calcMinDeviationsB(clusterData, revData, clustind, statMode, statComponent, returnStats, dims, ratSurf);
      means = (double[][]) devs[0];
      sdevs = (double[][]) devs[1];
      double[] minDiffTot = (double[]) devs[2];
      int[] nearestTot = (int[]) devs[3];
      double[] minDiffMax = (double[]) devs[4];
      int[] nearestMax = (int[]) devs[5];
      int[] devIndA = (int[]) devs[6];
      int[] devIndB = (int[]) devs[7];
      long[] sizes = (long[]) devs[8];
      ratSurf = (double[]) devs[9];
      // On the first pass no surface ratios exist yet. Zeros never exceed a non-negative
      // limitRatSurf, so they cannot trigger a join.
      if (ratSurf == null)
        ratSurf = new double[clustind.length];
      // The deviation step may return a changed cluster list, so it replaces clustind before any
      // index into it is used.
      clustind = (xBigArrLong[]) devs[10];
      double bestTot = Double.MAX_VALUE;
      double bestMax = Double.MAX_VALUE;
      long bestSize = Long.MAX_VALUE;
      double bestRat = 0.0;
      joinFrom = -1;
      int joinTo = -1;
      // Letters stored as ints record why a join was chosen: 's' surface ratio, 'n' pixel count,
      // 't' total difference, 'm' maximum difference.
      int joinReason = ' ';
      // Each criterion keeps its own best value, but they all write the same joinFrom and joinTo.
      // The last assignment made in the scan wins. A later cluster, or a later test on the same
      // cluster, replaces an earlier choice.
      for (int c = 0; c < clustind.length; c++)
      { if (ratSurf[c] > limitRatSurf && ratSurf[c] > bestRat)
        { bestRat = ratSurf[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 's';
        }
        if (sizes[c] < limitClustPix && sizes[c] < bestSize)
        { bestSize = sizes[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 'n';
        }
        if (minDiffTot[c] < limitMinDiffTot && minDiffTot[c] < bestTot)
        { bestTot = minDiffTot[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 't';
        }
        if (minDiffMax[c] < limitMinDiffMax && minDiffMax[c] < bestMax)
        { bestMax = minDiffMax[c];
          joinFrom = c;
          // Only the maximum-difference criterion joins to nearestMax. All the others join to
          // nearestTot.
          joinTo = nearestMax[c];
          joinReason = 'm';
        }
      }
      // One pair is merged per pass. The statistics are then recomputed from scratch, because the
      // cluster indices have shifted. The loop ends on the first pass where no cluster violates
      // any limit.
      if (joinFrom >= 0)
      { joinCount++;
        if (doLog)
        { int width = (int) Math.ceil(Math.log(numInitial + 0.0001) / Math.log(10.0));
          // The log prints eight joins per line, with a header before the first.
          if (joinCount == 1)
            xFormat.printf("join clusters:\n%" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else if (joinCount % 8 == 0)
            xFormat.printf(", %" + width + "d - %" + width + "d (%s)\n",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else if (joinCount % 8 == 1)
            xFormat.printf("%" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else
            xFormat.printf(", %" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
        }
        // The merged cluster holds the members of joinFrom followed by the members of joinTo.
        // Member order is not otherwise kept.
        xBigArrLong merged = new xBigArrLong(clustind[joinFrom].length + clustind[joinTo].length);
        long pos = 0L;
        for (long k = 0L; k < clustind[joinFrom].length; k++)
          merged.set(pos++, clustind[joinFrom].get(k));
        for (long k = 0L; k < clustind[joinTo].length; k++)
          merged.set(pos++, clustind[joinTo].get(k));
        xBigArrLong[] joined = new xBigArrLong[clustind.length - 1];
        double[] joinedRat = new double[clustind.length - 1];
        int[] joinedComp = new int[clustind.length - 1];
        int n = 0;
        for (int c = 0; c < clustind.length; c++)
        { if (c != joinFrom && c != joinTo)
          { joined[n] = clustind[c];
            joinedRat[n] = ratSurf[c];
            if (compIndex != null)
              joinedComp[n] = compIndex[c];
            n++;
          }
        }
        // The merged cluster always goes last, so every cluster after the removed pair moves down
        // by one or two positions.
        joined[n] = merged;
        clustind = joined;
        ratSurf = joinedRat;
        if (compIndex != null)
        { joinedComp[n] = compIndex[joinTo];
          compIndex = joinedComp;
        }
      }
    } while (joinFrom >= 0);
    if (doLog && joinCount > 0)
      ps.println();

    // Sorting reorders every per-cluster array together, so index c means the same cluster in all
    // sorted results.
    Object[] sorted = sortClustDataB(sortSpec, means, sdevs, ratSurf, compIndex, clustind, clusterData, revData,
                                     returnStats, statMode, statComponent);
    int[] sortOrder = (int[]) sorted[0];
    double[][] sortedMeans = (double[][]) sorted[1];
    double[][] sortedSdevs = (double[][]) sorted[2];
    double[] sortedVal3 = (double[]) sorted[3];
    int[] sortedInd4 = (int[]) sorted[4];
    double[] sortedVal5 = (double[]) sorted[5];
    int[] sortedInd6 = (int[]) sorted[6];
    int[] sortedInd7 = (int[]) sorted[7];
    int[] sortedComp = (int[]) sorted[8];
    long[] sortedSizes = (long[]) sorted[9];
    double[] sortedRatSurf = (double[]) sorted[10];
    int[] sortedInd11 = (int[]) sorted[11];
    xBigArrLong[] sortedClustind = (xBigArrLong[]) sorted[12];

    // Pixel indices are frame-major. With a 100 x 50 frame, pixel 12345 lies in frame 2 at offset
    // 2345.
    int pixPerFrame = dims[0] * dims[1];
    // maps data indices to pixel indices when only unmasked pixels were clustered
    xBigArrLong maskIndex = null;
    // Data element n is the n-th pixel marked true in noDataB, counting frame by frame and then
    // pixel by pixel. This table maps it back to the full pixel index. The scan order must match
    // the order in which the data were built.
    if (noDataB != null)
    { if (!revData)
        maskIndex = new xBigArrLong(data2.length);
      else
        maskIndex = new xBigArrLong(dataRev[0].length);
      long pos = 0L;
      for (int f = 0; f < noDataB.length; f++)
        for (int p = 0; p < noDataB[f].length; p++)
          if (noDataB[f][p])
            maskIndex.set(pos++, p + f * pixPerFrame);
    }
    int[][] labelMap = new int[dims[2]][pixPerFrame];
    for (int c = 0; c < sortedClustind.length; c++)
    { xBigArrLong members = sortedClustind[c];
      if (noDataB == null)
      { for (long k = 0L; k < members.length; k++)
        { long pix = members.get(k);
          // Labels start at 1, so 0 is left for pixels that belong to no cluster.
          labelMap[(int) (pix / pixPerFrame)][(int) (pix % pixPerFrame)] = c + 1;
        }
      }
      else
      { for (long k = 0L; k < members.length; k++)
        { long pix = maskIndex.get(members.get(k));
          // With a mask, member indices count only valid pixels and must be translated first.
          labelMap[(int) (pix / pixPerFrame)][(int) (pix % pixPerFrame)] = c + 1;
        }
      }
    }

    if (returnStats)
    { if (statMode != 4)
      { int[] statIndex = new int[sortedMeans.length];
        for (int c = 0; c < statIndex.length; c++)
          statIndex[c] = (int) sortedMeans[c][0];
        double[][] statMap = new double[labelMap.length][labelMap[0].length];
        for (int f = 0; f < labelMap.length; f++)
          for (int p = 0; p < labelMap[f].length; p++)
            if (noDataB == null || noDataB[f][p])
              statMap[f][p] = sortedMeans[labelMap[f][p] - 1][statComponent];
        return new Object[] {statMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                             sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, statIndex, sortedInd11,
                             new Integer(numInitial)};
      }
      // Statistic mode 4 maps each pixel to the component index of its cluster instead of a mean
      // value.
      int[][] compMap = new int[labelMap.length][labelMap[0].length];
      for (int f = 0; f < labelMap.length; f++)
        for (int p = 0; p < labelMap[f].length; p++)
          if (noDataB == null || noDataB[f][p])
            compMap[f][p] = sortedComp[labelMap[f][p] - 1];
      return new Object[] {compMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                           sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, sortedComp, sortedInd11,
                           new Integer(numInitial)};
    }

    int[] colorTable;
    // Above 255 clusters a different color generator is used.
    if (sortedClustind.length > 255)
      colorTable = xRandomRGB.ncolorTable(sortedClustind.length, 0.3);
    else
      colorTable = xRandomRGB.colorTable(sortedClustind.length, 20.0, 95.0);
    int[] colors = new int[sortedClustind.length];
    System.arraycopy(colorTable, 0, colors, 0, colors.length);
    // Preset colors replace the leading entries only. Extra presets beyond the cluster count are
    // ignored, and missing ones keep the generated colors.
    if (presetColors != null)
      System.arraycopy(presetColors, 0, colors, 0,
                       presetColors.length < sortedClustind.length ? presetColors.length : sortedClustind.length);
    int[][] rgbMap = xRandomRGB.colorizeLabels(labelMap, colors);
    return new Object[] {rgbMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                         sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, colors, sortedInd11,
                         new Integer(numInitial)};
  }
}
