package xjava.cluster;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xTimer;

/**
*
* The class contains the method <I>clustering</I> for segmenting images.
* The following algorithms are implemented:
* <ul>
* <li>K-means
* <li>Expectation-Maximization
* <li>Minimum-Distance
* <li>Fuzzy C-Means
* <li>Mean Shift
* <li>ELKI package
* </ul>
*
*/
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
//=============================================================================================
/** stream for output default System.out */
public static PrintStream ps = System.out;

/**
 * Set only for the listener created in the k-means branch of clustering.
 */
private KMeansF mKMeans;
private boolean doLog;
//=============================================================================================
//=============================================================================================
/**
 * clustering method while segmenting the source images using some algorithm based on
 * <li>K-means
 * <li>Expectation-Maximization
 * <li>Minimum-Distance
 * <li>Fuzzy C-Means
 * <li>Mean Shift
 * <li>ELKI
 * The parameters differ depending on the used clustering method which can be set
 * by the parameter <I>method</I>.
 * Float arrays with a one-dimensional mask are handled directly, <I>xBigArrFloat</I>-arrays
 * with a two-dimensional mask are passed to <I>clusteringB()</I>.
 * <p>
 * The method returns an array of objects
 * containing <br>
 * <ul>
 *      <li> the cluster representing image (colored labels, or the statistical values
 *           of the clusters if <I>valueImage</I> is set)
 *      <li> the fuzzy membership data while using the fuzzy clustering method with
 *           <I>deFuzzy</I> set, otherwise <I>null</I>
 *      <li> the sorted statistical data of the clusters as returned by <I>sortClustData()</I>,
 *           among them the mean values and the standard deviations at each component
 *      <li> string describing the clustering and the limits for joining clusters
 *      <li> the color table, or with <I>valueImage</I> set the cluster order
 *           respectively the number of pixels of each cluster
 *      <li> number of clusters before joining.
 * </ul>
 * @param coords    the coordinates of the data vectors, a two-dimensional <I>float</I> array
 *                  or an <I>xBigArrFloat</I>-array
 * @param maskIm    the mask for the data points, <I>null</I> for no mask
 * @param reverse   the source images are vertical, not horizontal
 * @param method    integer defining the clustering method:
 *                  <br>0: K-means
 *                  <br>1: fuzzy c-means clustering
 *                  <br>2: mean shift using the search radius <I>radius</I>
 *                  <br>3: expectation maximization
 *                  <br>4: minimum distance segmentation based on comparison to
 *                         the cluster centers <I>centers</I>, see method <I>clusterMinDist()</I>
 *                  <br>5: just read the clusters from the coordinates or from external files
 *                  <br>6: k-means2
 *                  <br>7: ELKI, the parameter setting is performed by <I>elkiParams</I>
 * @param clusterMode   type of comparisons for single clusters; 4 means cluster sizes
 * @param column        the column according to which the cluster centers are compared
 * @param numClusters   number of clusters applied in classification
 * @param maxIter       maximum number of iterations
 * @param fuzziness     only for FCMeans: the fuzziness coefficient
 * @param fuzzyThreshold   lower limit for membership functions in the case of fuzzy clustering
 * @param deFuzzy       for FCM: return the membership data scaled to 255
 * @param radius        for MeanShift the radius of the searching sphere
 * @param seed          seed for the random generator
 * @param elkiParams    for ELKI the parameter setting
 * @param minStdDevs    for EM the minimum standard deviations
 * @param minWeight     for EM the minimum weight of a single gaussian
 * @param nReseed       for EM the number of times to retry the algorithm
 * @param byMin         passed to the minimum distance comparison
 * @param byMax         passed to the minimum distance comparison
 * @param centersFile   name of the file the cluster centers are defined in
 * @param labels_       labels of the cluster centers
 * @param extraLabels   additional labels
 * @param centers       the cluster centers for the minimum distance comparison
 * @param valueImage    true: the result image contains the statistical values of the clusters,
 *                      false: the result image contains colored labels
 * @param colors        colors assigned to the clusters replacing those of the created color table
 * @param sortName      sort name of cluster names
 * @param doLog         write to <I>ps</I>
 * @param option        for the methods 3 and 6 passed to the clustering
 * @param limitMinDiffTot   clusters with a total minimum difference lower this limit are joined
 * @param limitMinDiffMax   clusters with a minimum of the maximum distances lower this limit are joined
 * @param limitClustPix     clusters with less pixels than this limit are joined
 * @param limitRatSurf      clusters with a ratio of supports larger this limit are joined
 * @param extraIndices      indices passed to reading the clusters from files and to the statistics
 * @param tempFiles         name of the external cluster files for <I>method</I> 5,
 *                          if null the clusters are read from the coordinates
 */
public static Object[] clustering( Object coords, Object maskIm, boolean reverse,
                      int method, int clusterMode, int column,
                      int numClusters, int maxIter, double fuzziness,
                      double fuzzyThreshold, boolean deFuzzy, double radius,
                      long seed, String elkiParams, float minStdDevs,
                      float minWeight, int nReseed, boolean byMin,
                      boolean byMax,
                      String centersFile, String[] labels_, String [] extraLabels,
                      double[][] centers,
                      boolean valueImage,
                      int[] colors, String sortName, boolean doLog, int option,
                      double limitMinDiffTot, double limitMinDiffMax,
                      int limitClustPix, double limitRatSurf, int [] extraIndices,
                      String tempFiles )
{ if ( coords instanceof float[][] &&
       ( maskIm == null || maskIm instanceof boolean[] ) )
  return clustering( ( float[][] ) coords, ( boolean[] ) maskIm,
                     reverse, method,
                     clusterMode, column,
                     numClusters, maxIter, fuzziness,
                     fuzzyThreshold, deFuzzy, radius,
                     seed, elkiParams, minStdDevs,
                     minWeight, nReseed, byMin,
                     byMax, centersFile, labels_,
                     extraLabels, centers, valueImage,
                     colors, sortName, doLog, option,
                     limitMinDiffTot, limitMinDiffMax,
                     limitClustPix, limitRatSurf,
                     extraIndices, tempFiles );
  else if ( ( coords instanceof xBigArrFloat[] || coords instanceof xBigArrFloat2 )  &&
            ( maskIm == null || maskIm instanceof boolean[][] ) )
  return clusteringB( coords, ( boolean[][] ) maskIm,
                     reverse, method,
                     clusterMode, column,
                     numClusters, maxIter, fuzziness,
                     fuzzyThreshold, deFuzzy, radius,
                     seed, elkiParams, minStdDevs, minWeight, nReseed, byMin,
                     byMax, centersFile, labels_,
                     extraLabels, centers, valueImage,
                     colors, sortName, doLog, option,
                     limitMinDiffTot, limitMinDiffMax, limitClustPix,
                     limitRatSurf, extraIndices, tempFiles );
  else
  throw new IllegalArgumentException( "******** Error xClusterImageF clustering: wrong coordinates format "+coords );
}
//=============================================================================================
/**
 * similar method <I>clustering</I> but the remaining parameters get default values,
 * e.g. <I>byMin</I> TRUE and <I>byMax</I> FALSE
 */
public static Object[] clustering( float[][] coords, boolean[] maskIm,
                                    int method, int clusterMode, int column,
                                    int numClusters, int maxIter, double fuzziness,
                                    double fuzzyThreshold, boolean deFuzzy, double radius,
                                    long seed, String elkiParams, boolean valueImage,
                                    boolean doLog, int option, String tempFiles )
{ return clustering( coords, maskIm, false, method, clusterMode, column,
                           numClusters, maxIter, fuzziness, fuzzyThreshold, deFuzzy, radius, seed,
                           elkiParams, 1, 1e-7f, maxIter, true,
                           false, null, null, null,
                           ( double[][] ) null, valueImage,
                           null, null, doLog, option, 0, 0, 0,
                           Double.POSITIVE_INFINITY, null, tempFiles );
}
//=============================================================================================
/**
 * method <I>clustering</I> for a two-dimensional <I>float</I> array with a one-dimensional mask
 */
public static Object[] clustering( float[][] coords, boolean[] maskIm,
                boolean reverse, int method, int clusterMode, int column,
                int numClusters, int maxIter, double fuzziness,
                double fuzzyThreshold, boolean deFuzzy, double radius,
                long seed, String elkiParams, float minStdDevs,
                float minWeight, int nReseed, boolean byMin,
                boolean byMax,
                String centersFile, String[] labels_, String[] extraLabels,
                double[][] centers,
                boolean valueImage,
                int[] colors, String sortName, boolean doLog,
                int option, double limitMinDiffTot,
                double limitMinDiffMax, int limitClustPix, double limitRatSurf,
                int[] extraIndices, String tempFiles )
{ int [][] clusters = null;
  // Only method 4 fills clusterInd, the center index of each cluster.
  int [] clusterInd = null;
  // fuzzyTh is only set by method 1 with deFuzzy; otherwise element 1 of the result is null.
  float[] fuzzyTh = null;
  float[][] initCoords = null;

  String whatDo = "";
  long time = System.currentTimeMillis();
  switch ( method )
  { case 0: //KMeans
    whatDo = "K-means #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    KMeansF kmeans = null;
    if ( !reverse )
    kmeans = new xBenchmarkedKMeansF( coords, numClusters, maxIter, seed );
    else
    kmeans = new xBenchmarkedKMeansRevF( coords, numClusters, maxIter, seed );
    // A new listener for each run carries the k-means object and the log flag for the callbacks.
    xClusterImageF listener = new xClusterImageF();
    listener.mKMeans = kmeans;
    listener.doLog = doLog;
    kmeans.addKMeansListener( listener );
    if ( kmeans == null )
    throw new IllegalArgumentException( "******** Error BenchmarkedKMeans failed" );
    kmeans.run( );
    //cluster centers
    ClusterF[] clusters_ = kmeans.getClusters( );
    if ( clusters_ == null )
    throw new IllegalArgumentException( "******** Error getting clusters in KMeans failed" );
    kmeans = null;
    clusters = new int[clusters_.length][];
    for ( int i=0; i<clusters.length; i++ )
    clusters[i] = clusters_[i].getMemberIndexes( );
    break;
    //=================================================================================
    case 1: //Fuzzy C-Means
    xFuzzyCMeansClusteringF cm = null;
    whatDo = "fuzzy C-means #"+numClusters+", fz="+fuzziness+
             ", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    if ( !reverse )
    { cm = new xFuzzyCMeansClusteringF( coords, numClusters, maxIter, (float) fuzziness, fuzzyThreshold );
      cm.setRandomSeed( seed );
      cm.run( );
      clusters = cm.getAllMemberIndices( 0 );
      if ( deFuzzy )
      { fuzzyTh = cm.getRankedMFData( 0 );
        // The membership values are multiplied by 255 in place in the array that getRankedMFData
        // returned.
        for ( int i=0; i<fuzzyTh.length; i++ ) fuzzyTh[i] *= 255;
      }
    }
    else
    { xFuzzyCMeansClusterRevF cmRev = new xFuzzyCMeansClusterRevF( coords, numClusters, maxIter, (float) fuzziness, fuzzyThreshold );
      cmRev.setRandomSeed( seed );
      cmRev.run( );
      clusters = cmRev.getAllMemberIndices( 0 );
      if ( deFuzzy )
      { fuzzyTh = cmRev.getRankedMFData( 0 );
        for ( int i=0; i<fuzzyTh.length; i++ ) fuzzyTh[i] *= 255;
      }
    }
    break;
    //=================================================================================
    case 2: //Mean shift
      whatDo = "mean shift r="+radius+", max="+maxIter;
      if ( doLog ) ps.println( "clustering "+whatDo );
      Object[] array_ = null;
      if ( !reverse )
      array_ = new xMeanShiftF( ).meanShiftClusterPercent( coords, radius, seed );
      else
      array_ = new xMeanShiftRevF( ).meanShiftClusterPercent( coords, radius, seed );
      clusters = ( int [][] ) array_[2];
    break;
    //=================================================================================
    case 3: //expectation maximization
    whatDo = "expectation-maximization #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    int[] clustLabels = null;
    initCoords = null;
    int dbg = -1;
    // dbg is -1 for silent runs and 10 for verbose ones.
    if ( doLog ) dbg = 10;
    Object[] array = null;
    if ( !reverse )
    { xnExpectationMaximization.ps = xClusterImage.ps;
      array = xnExpectationMaximization.cluster( coords, numClusters, minStdDevs, initCoords,
                                     nReseed, seed, maxIter, minWeight, dbg, option );
    }
    else
    { xnExpectationMaximizatRev.ps = xClusterImage.ps;
      array = xnExpectationMaximizatRev.cluster( coords, numClusters, minStdDevs, initCoords,
                                     nReseed, seed, maxIter, minWeight, dbg,  option );
    }
    clustLabels = ( int [] ) array[0];
    double [][] weights = ( double [][] ) array[1];
    double [][] meansD = ( double [][] ) array[2];
    double [][][] variances = ( double [][][] ) array[3];
    double [] priors = ( double [] ) array[4];
    int nReseeds = ( ( Integer ) array[5] ).intValue( );
    // Per-point labels are turned into one member-index list per cluster; k-means2 below does the
    // same.
    clusters = xnExpectationMaximization.clind2clustind( clustLabels );
    break;
    //=================================================================================
    case 4: //min distances
    whatDo = "minimizing the distance to cluster centers predefined in \""+centersFile+"\"";
    if ( doLog ) ps.println( whatDo );
    // centers must also have at least one row, since centers[0] gives the expected dimension.
    if ( centers == null )
    throw new IllegalArgumentException( "******** Error missing cluster centers, please consider option '-cf'" );
    Object[] dotClusters = null;
    // Without reverse, coords is indexed [point][component], so the vector dimension is
    // coords[0].length. With reverse it is [component][point], so the dimension is coords.length.
    // The point counts below follow the same rule.
    if ( !reverse )
    { if ( coords[0].length != centers[0].length )
      throw new IllegalArgumentException( "******** Error vector the number of source images for clustering "+
                                          coords[0].length+" is not the "+
                                          "same as the vector dimension of "+
                                          "the cluster centers "+centers[0].length );
      dotClusters = clusterMinDist( coords, labels_, centers, byMin, byMax, doLog );
    }
    else
    { if ( coords.length != centers[0].length )
      throw new IllegalArgumentException( "******** Error vector the number of source images for clustering "+
                                          coords.length+" is not the "+
                                          "same as the vector dimension of "+
                                          "the cluster centers "+centers[0].length );
      dotClusters = clusterMinDist2( coords, labels_, centers, byMin, byMax, doLog );
    }
    clusters = ( int[][] ) dotClusters[0];
    clusterInd = ( int[] ) dotClusters[1];
    if ( doLog && labels_ != null )
    { ps.println( );
      ps.println( "components:" );
      ps.println( "-----------" );
      // Each clusterInd entry indexes labels_, so labels_ needs an entry for every center that is
      // referenced.
      for ( int i=0; i<clusterInd.length; i++ )
      ps.println( labels_[clusterInd[i]] );
      ps.println( );
    }
    dotClusters = null;
    break;
    //=================================================================================
    case 5: //clusters already given
    whatDo = "assuming images to be already clustered";
    if ( doLog ) ps.println( whatDo );
    Object[] results = null;
    if ( tempFiles == null )
    { if ( doLog ) ps.println( "read cluster just from coordinates" );
      if ( !reverse )
      results = noClustering( coords );
      else
      results = noClustering2( coords );
    }
    else
    { if ( doLog ) ps.println( "read cluster from external images" );
      // The file path uses the mask and extraIndices but neither coords nor reverse.
      results = clusterFromFiles( tempFiles, maskIm, extraIndices );
    }
    clusters = ( int[][] ) results[0];
    results = null;
    break;
    //=================================================================================
    case 6: //modified k-means
    whatDo = "k-means2 #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    clustLabels = null;
    initCoords = null;
    dbg = -1;
    if ( doLog ) dbg = 1;
    Object[] arr = null;
    if ( !reverse )
    { xKmeans.ps = ps;
      arr = xKmeans.cluster( coords, numClusters, initCoords, seed, maxIter, dbg, option );
    }
    else
    { xKmeans.ps = ps;
      arr = xKmeansRev.cluster( coords, numClusters, initCoords, seed, maxIter, dbg,  option );
    }
    clustLabels = ( int [] ) arr[0];
    double [][] kmCenters = ( double [][] ) arr[1];
    int numIter = ( ( Integer ) arr[2] ).intValue( );
    clusters = xnExpectationMaximization.clind2clustind( clustLabels );
    break;
    //=================================================================================
    case 7: //ELKI
    whatDo = "ELKI clustering parameters \""+elkiParams+"\"";
    if ( doLog ) ps.println( whatDo );
    int[] elkiLabels = null;
    if ( !reverse )
    elkiLabels = ( int[] ) xElkiClustering.clusterByElki( coords, elkiParams, doLog );
    else
    elkiLabels = ( int[] ) xElkiClustering.clusterByElki( coords, elkiParams, doLog, true );
    // Element 0 of transformToIndices holds the member-index list of each cluster.
    clusters = ( int[][] ) xClusterImage.transformToIndices( elkiLabels )[0];
    break;
    default:
    break;
  }
  // The time covers only the clustering step, not the joining and sorting that follow.
  if ( doLog )
  ps.println( "clustering time: "+xTimer.calcDHMS(System.currentTimeMillis()-time) );
  //number of clusters before joining
  int p = clusters.length;
  //clustering criteria
  whatDo += ", limitMinDiffTot="+limitMinDiffTot+
            ", limitMinDiffMax="+limitMinDiffMax+
            ", limitClustPix="+limitClustPix +
            ", limitRatSurf="+limitRatSurf;
  //=============================================================================================
  if ( doLog )
  { ps.println( "# clusters: "+clusters.length );
    ps.println( "calculate mean values and standard deviations at "+
                Calendar.getInstance().getTime() );
  }
  float [][] means = null;
  float [][] stdDevs = null;
  //minimum sum of minimum differences
  double [] minimumDiffs = null;
  //clusters belonging to the minimum differences
  int [] minimumDiffNum = null;
  //minimum values of the maximum differences to other clusters
  double [] minimumMaxDiffs = null;
  //associated other clusters
  int [] minimumMaxDiffNum = null;
  //size of the respective cluster
  int [] lowestIndexPixels = null;
  //ratio of supports
  double [] surfaceRatios = null;
  //number of joins
  int calcCycle = 0;
  //join clusters until no limit is violated
  while ( true )
  { Object[] objects_ = calcMinDeviations( coords, reverse,
                                            clusters,
                                            clusterMode, column, valueImage,
                                            extraIndices, surfaceRatios );
    // Everything is recomputed on every pass because each join changes the membership and the
    // order of the clusters.
    means = ( float[][] ) objects_[0];
    stdDevs = ( float[][] ) objects_[1];
    minimumDiffs = ( double[] ) objects_[2];
    minimumDiffNum = ( int[] ) objects_[3];
    minimumMaxDiffs = ( double[] ) objects_[4];
    minimumMaxDiffNum = ( int[] ) objects_[5];
    int [] lowestIndexClust = ( int[] ) objects_[6];
    int [] highestIndexClust = ( int[] ) objects_[7];
    //number of pixels in each cluster
    lowestIndexPixels = ( int[] ) objects_[8];
    //ratio of supports of different clusters
    surfaceRatios = ( double[] ) objects_[9];
    // On the first pass surfaceRatios is still null when passed in. If calcMinDeviations returns
    // none, zeros are used, and the ratio test can then fire only for a negative limitRatSurf. The
    // short overload passes POSITIVE_INFINITY, which no ratio can exceed, so that test never fires
    // there.
    if ( surfaceRatios == null ) surfaceRatios = new double[clusters.length];
    //pixels of different clusters
    clusters = ( int[][] ) objects_[10];
    objects_ = null;
    //minimum of the total minimum differences
    double minDiff = Double.MAX_VALUE;
    //minimum of the maximum distances
    double minMaxDiff = Double.MAX_VALUE;
    //minimum number of pixels
    int minPixels = Integer.MAX_VALUE;
    //maximum of the ratios of supports of clusters
    double maxRatio = 0;
    // clustLow stays -1 when no criterion fired, which ends the join loop.
    int clustLow = -1, clustDiff = -1;
    // The join type is kept as a char code: ' ' for none, 's' for ratio, 'n' for pixel count, 't'
    // for total difference, 'm' for maximum difference.
    int joinType = ' ';
    //searching for the pair of clusters to be joined, later criteria take precedence
    for ( int i=0; i<clusters.length; i++ )
    {  //ratio of supports above the limit
       // Each criterion keeps its own running extreme, so the pair that wins is the last update
       // made during the scan, not simply the highest-ranked criterion. Within one cluster a later
       // test overrides an earlier one, but a later cluster can also override an earlier cluster's
       // hit. Example: cluster 2 sets 'm', then cluster 5 has a ratio of supports above the limit
       // and above every ratio seen so far, so the join becomes 5 with minimumDiffNum[5] and type
       // 's'.
       if ( surfaceRatios[i] > limitRatSurf )
       { if ( surfaceRatios[i] > maxRatio )
         { maxRatio = surfaceRatios[i];
           clustLow = i;
           // The types 's', 'n' and 't' join with the partner from minimumDiffNum; only 'm' uses
           // minimumMaxDiffNum.
           clustDiff = minimumDiffNum[i];
           joinType = 's';
         }
       }
       //too few pixels
       if ( lowestIndexPixels[i] < limitClustPix )
       { if ( lowestIndexPixels[i] < minPixels )
         { minPixels = lowestIndexPixels[i];
           clustLow = i;
           clustDiff = minimumDiffNum[i];
           joinType = 'n';
         }
       }
       //total minimum difference below the limit
       if ( minimumDiffs[i] < limitMinDiffTot )
       { if ( minimumDiffs[i] < minDiff )
         { minDiff = minimumDiffs[i];
           clustLow = i;
           clustDiff = minimumDiffNum[i];
           joinType = 't';
         }
       }
       //maximum distance below the limit
       if ( minimumMaxDiffs[i] < limitMinDiffMax )
       { if ( minimumMaxDiffs[i] < minMaxDiff )
         { minMaxDiff = minimumMaxDiffs[i];
           clustLow = i;
           clustDiff = minimumMaxDiffNum[i];
           joinType = 'm';
         }
       }
    }
    if ( clustLow >= 0 )
    { calcCycle++;
      if ( doLog )
      { int len = ( int ) Math.ceil( Math.log( p+0.0001 )/Math.log( 10 ) );
        // Pairs are logged eight per line. Cycle 1 prints the header, cycles 2 to 7 prepend a
        // comma, cycle 8 ends the line, and cycle 9 starts a new line without a comma.
        if ( calcCycle == 1 )
        xFormat.printf( "join clusters:\n%"+len+"d - %"+len+"d (%s)",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else if ( calcCycle % 8 == 0 )
        xFormat.printf( ", %"+len+"d - %"+len+"d (%s)\n",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else if ( calcCycle % 8 == 1 )
        xFormat.printf( "%"+len+"d - %"+len+"d (%s)",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else
        xFormat.printf( ", %"+len+"d - %"+len+"d (%s)",
                      new xParam( ).put(clustLow).
                                    put(clustDiff).
                                    put((char)joinType) );
      }
      //two clusters need to be merged
      int [] pix_ = new int[clusters[clustLow].length + clusters[clustDiff].length];
      //joining both clusters
      int cnt = 0;
      // The merged member list holds the pixels of clustLow first, then those of clustDiff.
      for ( int i=0; i<clusters[clustLow].length; i++ ) pix_[cnt++] = clusters[clustLow][i];
      for ( int i=0; i<clusters[clustDiff].length; i++ ) pix_[cnt++] = clusters[clustDiff][i];
      //composition of the new array
      int [][] clusters_ = new int[clusters.length-1][];
      // The last slot, which belongs to the merged cluster, keeps the array default 0.0 as its
      // ratio of supports.
      double [] surfaceRatios_ = new double[clusters.length-1];
      int [] clusterInd_ = new int[clusters.length-1];
      cnt = 0;
      for ( int i=0; i<clusters.length; i++ )
      { if ( i != clustLow && i != clustDiff )
        { clusters_[cnt] = clusters[i];
          surfaceRatios_[cnt] = surfaceRatios[i];
          // clusterInd is only non-null after method 4, so only then is the center index carried
          // along with each cluster.
          if ( clusterInd != null ) clusterInd_[cnt] = clusterInd[i];
          cnt++;
        }
      }
      // The merged cluster always goes last, and the other clusters keep their relative order.
      // Indices after the two removed ones shift down by one, so clustLow and clustDiff have no
      // meaning in the next pass.
      clusters_[cnt] = pix_;
      clusters = clusters_;
      surfaceRatios = surfaceRatios_;
      if ( clusterInd != null )
      { clusterInd_[cnt] = clusterInd[clustDiff];
        clusterInd = clusterInd_;
      }
    }
    else
    { if ( calcCycle > 0 && doLog ) ps.println( );
      break;
    }
  }
  //cluster color table
  int [] colorTable = null;
  //sorting
  Object[] objects = sortClustData( sortName, means, stdDevs, surfaceRatios, clusterInd, clusters,
                                     coords, reverse, valueImage, clusterMode, column );
  // Everything unpacked from here is in sorted order, so label i+1 refers to the i-th sorted
  // cluster.
  int [] sortInds = ( int [] ) objects[0];
  float [][] means_ = ( float[][] ) objects[1];
  float [][] stdDevs_ = ( float[][] ) objects[2];
  double [] minimumDiffs_ = ( double[] ) objects[3];
  int [] minimumMaxDiffNum_ = ( int[] ) objects[4];
  double [] minimumMaxDiffs_ = ( double[] ) objects[5];
  int [] lowestIndexClust_ = ( int[] ) objects[6];
  int [] highestIndexClust_ = ( int[] ) objects[7];
  int [] lowestIndexPixels_ = ( int[] ) objects[8];
  int [] clusterSorts = ( int[] ) objects[9];
  double [] surfaceRatios_ = ( double[] ) objects[10];
  int [] fuzzyThMax_ = ( int[] ) objects[11];
  int [][] clusters_ = ( int[][] ) objects[12];
  //======================================================================
  //index to comparison vector
  //============================================================
  int [] indMask = null;
  if ( maskIm != null )
  { if ( doLog )
    ps.println( "translation table since mask is available at "+Calendar.getInstance().getTime() );
    // indMask is sized by the number of points, so the mask must not hold more true entries than
    // there are points.
    if ( !reverse )
    indMask = new int[coords.length];
    else
    indMask = new int[coords[0].length];
    int cnt = 0;
    // indMask maps the position of a point among the masked-in pixels to its pixel index in the
    // full image. Example: mask {F,T,T,F,T} gives indMask {1,2,4,...}.
    for ( int i=0; i<maskIm.length; i++ )
    if ( maskIm[i] ) indMask[cnt++] = i;
  }
  //dimension of cluster index image
  int length_ = 0;
  // Without a mask the label image has one entry per point; with a mask it is as long as the mask.
  if ( !reverse ) length_ = coords.length;
  else length_ = coords[0].length;
  //remap to the new dimension, if mask exists
  if ( maskIm != null ) length_ = maskIm.length;
  //initialize cluster index image
  int [] statData = new int[length_];
  //for all clusters
  for ( int i=0; i<clusters_.length; i++ )
  { //all pixels of this cluster
    int [] curCluster = clusters_[i];
    //indices by mask
    if ( maskIm == null )
    { for ( int k=0; k<curCluster.length; k++ )
      statData[curCluster[k]] = i+1;
    }
    else
    { for ( int k=0; k<curCluster.length; k++ )
      statData[indMask[curCluster[k]]] = i+1;
    }
  }
  if ( valueImage )
  { if ( clusterMode != 4 )
    { int[] orderClusters = new int[means_.length];
      // Component 0 of each sorted mean is truncated to int.
      for ( int i=0; i<orderClusters.length; i++ ) orderClusters[i] = ( int ) means_[i][0];
      float[] result = new float[statData.length];
      for ( int kk=0; kk<statData.length; kk++ )
      if ( maskIm == null || maskIm[kk] ) //map back to original size
      result[kk] = means_[statData[kk]-1][column];
      // Result layout: 0 image, 1 fuzzy data, 2 clusterSorts, 3 ratios of supports, 4 means, 5
      // standard deviations, 6 minimum total differences, 7 and 8 partner and minimum of the
      // maximum differences, 9 and 10 lowest and highest index clusters, 11 description, 12 order,
      // counts or color table, 13 fuzzyThMax, 14 cluster count before joining.
      return new Object[] { result, fuzzyTh,
                            clusterSorts, surfaceRatios_,
                            means_, stdDevs_,
                            minimumDiffs_, minimumMaxDiffNum_,
                            minimumMaxDiffs_,
                            lowestIndexClust_, highestIndexClust_,
                            whatDo, orderClusters, fuzzyThMax_,
                            new Integer( p ) };
    }
    // For clusterMode 4 each pixel gets the pixel count of its cluster instead of a mean.
    int[] result = new int[statData.length];
    for ( int kk=0; kk<statData.length; kk++ )
    if ( maskIm == null || maskIm[kk] ) //map back to original size
    result[kk] = lowestIndexPixels_[statData[kk]-1];
    return new Object[] { result, fuzzyTh,
                          clusterSorts, surfaceRatios_,
                          means_, stdDevs_,
                          minimumDiffs_, minimumMaxDiffNum_,
                          minimumMaxDiffs_,
                          lowestIndexClust_, highestIndexClust_,
                          whatDo, lowestIndexPixels_, fuzzyThMax_,
                          new Integer( p ) };
  }
  //create the color table
  //===========================================================================================
  if ( clusters_.length > 255 )
  colorTable = xRandomRGB.ncolorTable( clusters_.length, 0.3 );
  else
  colorTable = xRandomRGB.colorTable( clusters_.length, 20.0, 95.0 );
  //produce a color look-up table
  //============================================================
  int[] colTable = new int[clusters_.length];
  // The generated table must have at least one entry per cluster; only that many entries are used.
  System.arraycopy( colorTable, 0, colTable, 0, colTable.length );
  // colTable2 is the same array as colTable, so the given colors overwrite it directly.
  int[] colTable2 = colTable;
  if ( colors != null )
  { //copy in the given values
    // At most one color per cluster is copied. Extra given colors are ignored, and clusters
    // without a given color keep the generated one.
    System.arraycopy( colors, 0, colTable2, 0, colors.length<clusters_.length?colors.length:clusters_.length );
  }
  //colorize the cluster labels
  //============================================================
  statData = xRandomRGB.colorizeLabels( statData, colTable2 );
  return new Object[] { statData, fuzzyTh,
                        clusterSorts, surfaceRatios_,
                        means_, stdDevs_,
                        minimumDiffs_, minimumMaxDiffNum_,
                        minimumMaxDiffs_,
                        lowestIndexClust_, highestIndexClust_,
                        whatDo, colTable2, fuzzyThMax_,
                        new Integer( p ) };
}
//=============================================================================================
//=============================================================================================
}
