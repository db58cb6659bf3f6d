package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 * This class implements the so-called EM algorithm (expectation maximization) 
 * for clustering of n-dimensional data sets. 
 * The EM algorithm basically works as follows:
 * 
 * 1. Determine a first guess for the probability distribution p(x,y,..) by
 *    determining the mean values and the error covariances of all clusters.
 * 2. Assign all values to a certain cluster with a certain probability of 
 *    this maximum likelihood estimate.
 * 3. Recompute the cluster centres by reusing all values with their probability
 *    weighting for this cluster. Go to 2. (iterate)
 * 
 * In order to initialize the EM algorithm we can either
 * a) use a random selection of mean values or
 * b) use a k-means algorithm in order to start the EM algorithm from a local
 *    maximum of the Likelihood function or
 * c) us a given set of mean values that may come from another algorithm.
 * 
 */
public class xnExpectationMaximizatRev {

  /** Default relative change of the likelihood below which the iteration stops. */
  public static final double MAXERR = 1e-9;
  /** Debug mode used by main: 1 runs the 1D test, 2 runs the 2D test. */
  public static int debug = 0;
  /** Store number of threads. */
  public int anzThr = 1;	
  
  // INSTANCE VARIABLES
  
  /** Number of values p */
  public int pp;
  /** Number of dimensions m */
  public int mm;
  /** Number of clusters n */
  public int nn;

  /** Values are scaled to the range [0..normValue] before clustering (no scaling if <= 0). */
  public double normValue = 1.0;
  /** The maximum number of iterations. */
  public int maxiter = 1<<10;
  /** The number of iterations used during iteration. */
  public int iter;

  /** Maximum number of iterations for the initializing kmeans step.*/
  public int doKmeansMaxIter = 1<<10;
  /** Prespecified maximum error level.*/
  public double maxerr = MAXERR;
  /** Seed for randomizer.*/
  public long randomSeed = 0;

  /** Flag to control log-level. */
  public int doLog = 10;
  
  /** Double values to cluster (dimensional array -> mm x pp). */
  public double vals[][] = null;
  /** Prespecified initial means values for clustering. */
  public double initmeans[][] = null;
  
  /** Probability for each value p to belong to cluster n (dimensional array -> nn x pp). */
  public double ppps[][];
  /** Average of values in each cluster (dimensional array -> nn x mm). */
  public double mues[][];
  /** Error-covariances for all clusters n (dimensional array -> nn x mm x mm). */
  public double vars[][][];
  /** Weight of each cluster. */
  public double weights[];
  /** Min/max-statistics for normalization. */
  public double minmax[];
  /** 
   * Most likely assignment to clusters (length pp), 
   * containing the cluster index for each value.
   */
  public int clind[];
  /**
   * For each cluster the array of the indices of its members.
   */
  public int[][] clustInd;
  /** Output stream for all log messages. */
  public static PrintStream ps = System.out;

  //API

  /**
   * Main routine - Only used to test the functionality of xnExpectationMaximizatRev.
   * Usually this class is used via one of the cluster methods.
   */
  public static void main (String [] args) {

    int    nn      =  4;   // Anzahl der Cluster

    double minmean =  100; // minimum mean value
    double maxmean =  100; // maximum mean value
    double maxvar  =    1; // maximum variance value
    int    normalize  =   -1; // normalize
    long   randomSeed     =    0; // random seed
    int    doKmeansMaxIter = 1024; // flag: do a k-means preprocessing step with a maximum of 1024 iterations
    int    maxiter  = 1024; // maximum number of EM iterations
    int    doLog    = 10; // log every 10th iteration

    if (args.length == 1) {
        try {debug = Integer.parseInt(args[0]);} catch (Exception  e) {}
    }
    

    if (debug == 1) {
        xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
        ps.println("debug multivariate EM, 1D:");
        ps.println("--------------------------");

        emcluster.pp = 4096;
        emcluster.mm = 1;
        nn      = 4;

        minmean = 100;
        maxmean = 100;
        maxvar  = 1;
        normalize  =-1;
        randomSeed    = 0;
        maxiter = 1024;
        doLog   = 10;
        int totalBins = 128;

        emcluster.vals = xTextFileReader.readData("E:/Data/jdoe/xjava/cluster/Tables/xPoints2.txt");

        // The row is read before the transpose, so vals[p] is still one value here.
        if (emcluster.pp <= 64) {
            for (int p=0; p<emcluster.pp; p++) {
                String line = xFormat.sprintf("%8d:  %10f\n", new xParam().put(p).put(emcluster.vals[p][0]));
                ps.print(line);
            }
        }

        // swap!
        double[][] valst = new double[emcluster.vals[0].length][emcluster.vals.length];
        // The file gives one row per value (pp x mm). The class expects one row per dimension (mm
        // x pp), so the matrix is transposed.
        for (int i=0; i<emcluster.vals.length; i++) {
            for (int j=0; j<emcluster.vals[i].length; j++) {
                valst[j][i] = emcluster.vals[i][j];
            }
        }
        emcluster.vals = valst;

        emcluster.initmeans = null;

        emcluster.maxerr = MAXERR; // stabil

        emcluster.nn = nn;
        emcluster.cluster();

        emcluster.plotVals1D(totalBins);
    }
    else

    if (debug == 2) {
        xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
        ps.println("debug multivariate EM, 2D:");
        ps.println("--------------------------");

        emcluster.pp = 1024;
        emcluster.mm = 2;
        nn      = 4;

        minmean = 100;
        maxmean = 1000;

        maxvar  = 1;
        normalize  =-1;
        randomSeed    = 0;
        maxiter = 1024;
        doLog   = 10;

        emcluster.vals = xTextFileReader.readData("E:/Data/jdoe/xjava/cluster/Tables/xPoints1.txt");
        if (emcluster.vals != null) emcluster.pp = emcluster.vals.length;

        if (emcluster.pp <= 64) {
            for (int p=0; p<emcluster.pp; p++) {
                String line = xFormat.sprintf("%8d:  ", new xParam().put(p));
                for (int m=0; m<emcluster.mm; m++) {
                    line += xFormat.sprintf("%10f  ", new xParam().put(emcluster.vals[p][m]));
                }
                ps.println(line);
            }
        }

        // swap!
        double[][] valst = new double[emcluster.vals[0].length][emcluster.vals.length];
        // The file gives one row per value (pp x mm). The class expects one row per dimension (mm
        // x pp), so the matrix is transposed.
        for (int i=0; i<emcluster.vals.length; i++) {
            for (int j=0; j<emcluster.vals[i].length; j++) {
                valst[j][i] = emcluster.vals[i][j];
            }
        }
        emcluster.vals = valst;

        emcluster.initmeans = null;

        emcluster.maxerr = MAXERR; // stabil

        emcluster.nn = nn;
        emcluster.cluster();
        int[] clind = emcluster.clind;
        emcluster.plotVals2D();
    }
  }

  /** 
   * Empty constructor.
   */
  public xnExpectationMaximizatRev() {
    super();
  }

  /** 
   * Constructor with the values vals (mm x pp) and the number of clusters nn.
   *
   * @param vals  The values to be clustered (double[][]).
   * @param nn  The number of clusters.
   */
  public xnExpectationMaximizatRev(double vals[][], int nn) {
    this();
    this.vals = vals;
    this.nn = nn;
  }

  /**
   * Constructor with the values vals (mm x pp) and the number of clusters nn.
   *
   * @param vals  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   */
  public xnExpectationMaximizatRev(float[][] vals, int nn) {
    this();
    this.vals = float2double(vals);
    this.nn = nn;
  }

  /**
   * Constructor with the values, the number of clusters and the number of threads.
   * 
   * @param vals  The values to be clustered (double[][]).
   * @param nn    The number of clusters.
   * @param anzThr The number of threads.
   */
  public xnExpectationMaximizatRev(double vals[][], int nn, int anzThr) {
    this();
    this.vals = vals;
    this.nn = nn;
    this.anzThr = anzThr;
  }
  
  /**
   * Constructor with the values, the number of clusters and the number of threads.
   *
   * @param vals  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param anzThr The number of threads.
   */
  public xnExpectationMaximizatRev(float[][] vals, int nn, int anzThr) {
    this();
    this.vals = float2double(vals);
    this.nn = nn;
    this.anzThr = anzThr;
  }

  /**
   * Constructor with all clustering parameters.
   *
   * @param vals  The values to be clustered (double[][]).
   * @param nn  The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering.
   */
  public xnExpectationMaximizatRev(double vals[][], int nn, double normValue, double[][] initmeans, 
                                int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    this();
    this.vals = vals;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
  }

  /**
   * Constructor with all clustering parameters.
   *
   * @param vals  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering.
   */
  public xnExpectationMaximizatRev(float[][] vals, int nn, double normValue, double[][] initmeans, 
                                int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    this();
    this.vals = float2double(vals);
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
  }

  /**
   * Constructor with all clustering parameters and the number of threads.
   *
   * @param vals  The values to be clustered (double[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering.
   * @param anzThr The number of threads.
   */
  public xnExpectationMaximizatRev (double vals[][], int nn, double normValue, double[][] initmeans,
                                int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    this();
    this.vals = vals;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  
  /**
   * Constructor with all clustering parameters and the number of threads.
   *
   * @param vals  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering.
   * @param anzThr The number of threads.
   */
  public xnExpectationMaximizatRev(float[][] vals, int nn, double normValue, double[][] initmeans, 
                                int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    this();
    this.vals = float2double(vals);
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }  
  

  /**
   * Constructor with all clustering parameters and the number of threads.
   *
   * @param vals  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering.
   * @param anzThr The number of threads.
   */
  public xnExpectationMaximizatRev(float[][] vals, int nn, double normValue, float[][] initmeans, 
                                int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    this();
    double[][] valsD      = float2double(vals);
    double[][] initmeansD = float2double(initmeans);
    this.vals = valsD;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeansD;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }

  /**
   * Static method clustering the double values.
   *
   * @param vals  The values to be clustered (double[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (double vals[][], int nn, double normValue, double[][] initmeans,
                                  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.maxerr = maxerr;
    emcluster.doLog = doLog;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars, 
                         emcluster.weights, new Integer(emcluster.iter)};
  }
  
  /**
   * Static method clustering the double values.
   *
   * @param vals  The values to be clustered (double[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @param anzThr The number of threads. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (double vals[][], int nn, double normValue, double[][] initmeans,
                                  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog,
                                  int anzThr) {
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.maxerr = maxerr;
    emcluster.doLog = doLog;
    emcluster.anzThr = anzThr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }  

  /**
   * Static method clustering the float values.
   *
   * @param vals_f  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue_f Values are scaled to the range [0..normValue_f] (no scaling if <= 0).
   * @param initmeans_f Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr_f  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @param anzThr The number of threads. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (float vals_f[][], int nn, float normValue_f, float[][] initmeans_f,
                                  int doKmeansMaxIter, long randomSeed, int maxiter, float maxerr_f, int doLog,
                                  int anzThr) {
    double[][] vals = float2double(vals_f);
    double normValue = normValue_f;
    double maxerr = maxerr_f;
    double[][] initmeans = float2double(initmeans_f);
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans ;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.maxerr = maxerr;
    emcluster.doLog = doLog;
    emcluster.anzThr = anzThr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }
  
  /**
   * Static method clustering the float values.
   *
   * @param vals_f  The values to be clustered (float[][]).
   * @param nn The number of clusters.
   * @param normValue_f  Values are scaled to the range [0..normValue_f] (no scaling if <= 0).
   * @param initmeans_f Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr_f  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (float vals_f[][], int nn, float normValue_f, float[][] initmeans_f, 
                                  int doKmeansMaxIter, long randomSeed, int maxiter, float maxerr_f, int doLog) {
    double[][] vals = float2double(vals_f);

    double normValue = normValue_f;
    double maxerr = maxerr_f;
    double[][] initmeans = float2double(initmeans_f);
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans ;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.doLog = doLog;
    emcluster.maxerr = maxerr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }

  /**
   * Static method clustering the float values.
   *
   * @param vals_f  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (float vals_f[][], int nn, double normValue, double[][] initmeans, 
                                  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    double[][] vals = float2double(vals_f);

    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans ;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.doLog = doLog;
    emcluster.maxerr = maxerr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }
  
  
  /**
   * Converts double array to float array.
   *
   * @param vals The double values.
   * @return  The method returns the converted double array to a float array. 
   */
  public static float[][] double2float(double[][] vals) {
    // convert double matrix to float matrix
    float[][] vals_f = null;
    if (vals != null) {
      vals_f = new float[vals.length][];
      for (int i=0; i<vals.length; i++) {
        // Each row is sized by the first row's length but filled only up to its own length, so all
        // rows are expected to be the same length.
        vals_f[i] = new float[vals[0].length];
        for (int j=0; j<vals[i].length; j++) {
          vals_f[i][j] = (float) vals[i][j];
        }
      }
    }
    return vals_f;
  }
  
  /**
   * Converts float array to double array.
   *
   * @param vals_f The float values.
   * @return  The method returns the converted float array to a double array. 
   */
  public static double[][] float2double(float[][] vals_f) {
    // convert float matrix to double matrix
    double[][] vals = null;
    if (vals_f != null) {
      vals = new double[vals_f.length][];
      for (int i=0; i<vals_f.length; i++) {
        // Each row is sized by the first row's length but filled only up to its own length, so all
        // rows are expected to be the same length.
        vals[i] = new double[vals_f[0].length];
        for (int j=0; j<vals_f[i].length; j++) {
          vals[i][j] = (double) vals_f[i][j];
        }
      }
    }
    return vals;
  }
  
  /**
   * Static method clustering the float values.
   *
   * @param vals_f  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @param anzThr The number of threads. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] cluster (float vals_f[][], int nn, double normValue, double[][] initmeans, 
                                  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    // convert float matrix to double matrix
    double[][] vals = float2double(vals_f);

    // now clustering...
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans ;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.doLog = doLog;
    emcluster.maxerr = maxerr;
    emcluster.anzThr = anzThr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }

  /**
   * Static method clustering copies of the given values and initial mean values.
   *
   * @param vals_f  The values to be clustered (float[][]).
   * @param nn    The number of clusters.
   * @param normValue Values are scaled to the range [0..normValue] (no scaling if <= 0).
   * @param initmeans Initial mean values (nn x mm), null for random initialization.
   * @param doKmeansMaxIter  The maximum number of iterations for the pre processing k-means step (none if <= 0).
   * @param randomSeed The seed value for the randomizer.
   * @param maxiter The maximal number of EM iterations.
   * @param maxerr  The relative change of the likelihood below which the iteration stops.
   * @param doLog The log-level of the clustering. 
   * @param anzThr The number of threads. 
   * @return The method returns {clind, ppps, mues, vars, weights, iter} in an Object array
   */
  public static Object[] clusterCop (float vals_f[][], int nn, double normValue, double[][] initmeans, 
                                  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    // convert float matrix to double matrix
    double[][] vals = new double[vals_f.length][vals_f[0].length];
    // These are element-by-element copies, so clustering (including normalization) never touches
    // the caller's arrays.
    for (int i=0; i<vals_f.length; i++)
    for (int j=0; j<vals_f[i].length; j++) vals[i][j] = vals_f[i][j];
    
    double[][] initmeans_n = null;
    // These are element-by-element copies, so clustering (including normalization) never touches
    // the caller's arrays.
    if (initmeans != null) initmeans_n = new double[initmeans.length][initmeans[0].length];
    if (initmeans != null)
    for (int i=0; i<initmeans.length; i++)
    for (int j=0; j<initmeans[i].length; j++) initmeans_n[i][j] = initmeans[i][j];

    // now clustering...
    xnExpectationMaximizatRev emcluster = new xnExpectationMaximizatRev();
    emcluster.vals = vals;
    emcluster.nn = nn;
    emcluster.normValue = normValue;
    emcluster.initmeans = initmeans_n ;
    emcluster.doKmeansMaxIter = doKmeansMaxIter;
    emcluster.randomSeed = randomSeed;
    emcluster.maxiter = maxiter;
    emcluster.doLog = doLog;
    emcluster.maxerr = maxerr;
    emcluster.anzThr = anzThr;
    emcluster.cluster();
    return new Object[] {emcluster.clind, emcluster.ppps, emcluster.mues, emcluster.vars,
                         emcluster.weights, new Integer(emcluster.iter)};
  }
  
  //IMPLEMENTATION
  
  /**
   * Method clustering the values. 
   *<OL> 
   * <LI>Initialize EM algorithm.
   * <LI>Run clustering algorithm.
   * <LI>Distribute the values to the clusters.
   *</OL>
   */
  public void cluster() {

    initialize();

    // log
    if (doLog > 0) {
      ps.println("initialize:");
      printMueVarVals(true);
    }

    try {
       // run EM
      run();

    } catch (IllegalArgumentException exc) {
      // log
      ps.println("******** sorry, clustering failed... ******** " + exc);
      // abort
      return;
    }

    // log
    if (doLog > 0 && pp <= 64) {
      for (int p=0; p<pp; p++) {
        String line = xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(p).put(clind[p]));
        ps.print(line);
        line = "";
        for (int n=0; n<nn; n++) {
          line += xFormat.sprintf("%12e, ", new xParam().put(ppps[n][p]));
        }
        ps.println(line.substring(0, line.length()-2) + " )");
      }
    }

    // log
    if (doLog > 0) {
      ps.println("run:");
      printMueVarVals(false);
      ps.println("iterations: " + iter);
    }
  }


  /**
   * Initialize EM algorithm. 
   * <OL> 
   * <LI>Optionally normalize the values to the range [0..normValue].
   * <LI>Initialize the mean values, covariances and weights by a preceding
   * k-means algorithm, by the provided mean values or by random values.
   * </OL>
   */
  public void initialize() {

    // set local set variables
    pp = vals[0].length;
    mm = vals.length;
    // check for given prespecified mean values
    if (initmeans != null && initmeans.length < nn) nn = initmeans.length;
    if (initmeans != null) {
      nn = initmeans.length;
      // Each initial mean must have one entry per dimension, which is mm, the number of rows of
      // vals.
      if (mm != initmeans[0].length)      {
        throw new IllegalArgumentException("illegal mean value dimensions " + initmeans[0].length + " instead of " + mm);
      }
    }

    // build variables for em algorithm
    mues    = new double[nn][mm];
    vars    = new double[nn][mm][mm];
    weights = new double[nn];
    minmax  = null;

    Object[] results = null;

    // normalize the values
    if (normValue > 0) {

      if (doLog > 0) ps.println("normalize data values");

      // normalize returns a new matrix, so the caller's array is not modified. From here on, vals
      // refers to the scaled copy.
      results = normalize(vals, normValue);
      minmax = (double[]) results[0];
      vals   = (double[][]) results[1];

      // Copies min and max into a separate two-element array.
      minmax = new double[] {minmax[0], minmax[1]};
    }

    if (doKmeansMaxIter > 0) {

      if (doLog > 0) ps.println("initialize EM by k-means clustering");

      // do kmeans clustering in a certain number of steps,
      // start EM from the kmeans result
      KMeans kmeans = new xBenchmarkedKMeansRev(vals, nn, doKmeansMaxIter, randomSeed);
      kmeans.run();

      Cluster[] clust = kmeans.getClusters();

      // member indices of each k-means cluster
      int[][] clustMembers = new int[clust.length][];
      for (int i=0; i<clustMembers.length; i++) {
        clustMembers[i] = clust[i].getMemberIndexes();
      }

      // check matrices
      int nnNew = (clustMembers.length < nn) ? clustMembers.length : nn;
      if (nnNew < nn) {
        // adapt new matrices sizes
        nn = nnNew;
        mues    = new double[nn][mm];
        vars    = new double[nn][mm][mm];
        weights = new double[nn];
      }

      for (int n=0; n<nn; n++) {
        // collect the values of this cluster
        double[][] part = new double[mm][clustMembers[n].length];
        for (int m=0; m<mm; m++) {
          for (int p=0; p<clustMembers[n].length; p++) {
            part[m][p] = vals[m][clustMembers[n][p]];
          }
        }

        // get covariance and mean values (a single member has no sample covariance: unity matrix)
        results = covar(part);

        // set weight, assuming all clusters have similar weight values
        weights[n] = 1.0 / nn;
        // mue
        mues[n]    = (double[]) results[0]; // mean value[m] of cluster n
        // matrix (m x m)
        vars[n]    = clustMembers[n].length > 1 ? (double[][]) results[1] : unity(mm); // cov matrix (m x m) of cluster n
      }

    } else {
      if (initmeans != null) {

        if (doLog > 0) ps.println("initialize EM by provided mean values");

        // normalize centers to match range [0..normValue]
        for (int n=0; n<nn; n++) {
          for (int m=0; m<mm; m++) {
            // Given means are in the original units. When normalization is active they are mapped
            // into [0..normValue] with the same min and max as the data.
            mues[n][m] = (minmax != null) ? normValue * (initmeans[n][m] - minmax[0]) / (minmax[1] - minmax[0])
                                          : initmeans[n][m];
          }
        }

        for (int n=0; n<nn; n++) {
          // uniform weight
          weights[n] = 1.0 / nn;
          int    maxInd = 0;
          // check for minimum
          double maxVal = Double.MAX_VALUE;
          // Finds the data point with the smallest squared distance to the given mean. On ties the
          // first such point wins.
          for (int p=0; p<pp; p++) {
            double delsqr = 0;
            for (int m=0; m<mm; m++) {
              delsqr += (vals[m][p] - mues[n][m]) * (vals[m][p] - mues[n][m]);
            }
            if (delsqr < maxVal) {
              maxInd = p;
              maxVal = delsqr;
            }
          }
          // start from the value nearest to the given mean
          for (int m=0; m<mm; m++) {
            // Starts the cluster at that existing data point instead of at the given mean itself.
            mues[n][m] = vals[m][maxInd];
          }
          // unity matrix
          vars[n] = unity(mm);
        }

      } else {

        if (doLog > 0) ps.println("initialize EM by random mean values");

        // initialize centers with randomly choosen values (nn unique vals)
        int[] clm = uniqueVals(nn, pp, randomSeed);
        for (int n=0; n<nn; n++) {
          // uniform weight
          weights[n] = 1.0 / nn;
          for (int m=0; m<mm; m++)
          {
            mues[n][m] = vals[m][clm[n]];
          }
          // unity matrix
          vars[n] = unity(mm);
        }
      }
    }
  }

  /**
   * The clustering algorithm
   *<OL>
   * <LI>Calculate the likelihood of this solution and the cluster probabilities
   * of each value.
   * <LI>Update mean values, covariances and weights of all clusters.
   * <LI>Repeat until the relative change of the likelihood is below maxerr
   * or maxiter iterations are done.
   *</OL>
   *<DL>
   * <DT>Constraints:
   * <DD> It must hold:  mm >= 1 and nn >= 1.
   *</DL>
   */
  public void run() {
    pp = vals[0].length;
    mm = vals.length;
    // nn is taken from weights, which initialize() may have shrunk after k-means or given means.
    nn = weights.length;

    iter = 0;
    // ppps is reallocated here, so the per-value probabilities from any earlier run are discarded.
    ppps = new double[nn][pp];

   // get initial loglikelihood
    double loglikelihood = Double.MAX_VALUE;
    // The first LL logged is Double.MAX_VALUE, because no likelihood has been computed yet.
    double lastloglikelihood = -loglikelihood;
    double err       =  -1;
    double maxerr    =  this.maxerr;

    // loop o EM algorithm
    do {
      // log
      if (doLog > 0 && iter%doLog == 0) {
        String line = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", 
                                      new xParam().put(iter).put(loglikelihood));
        ps.print(line);
      }

      lastloglikelihood = loglikelihood;

      // anzThr 1 runs the single-threaded path. Any other value, including zero or less, uses
      // threads.
      if (anzThr == 1) loglikelihood = logLikelihood();
      else loglikelihood = logLikelihood(anzThr);

      // Relative change against the previous pass. On the first pass lastloglikelihood is
      // Double.MAX_VALUE, so err is about 1 and the loop continues for any maxerr below 1.
      err = Math.abs((loglikelihood - lastloglikelihood) / lastloglikelihood);

      // Parameters are re-estimated only when another pass will follow. On exit, ppps therefore
      // match the mues, vars and weights that are returned.
      if (err > maxerr && iter < maxiter) {
        for (int n=0; n<nn; n++) {
          double[] ppsn = ppps[n];
          Object[] results = covar(vals, ppsn);
          mues[n] = (double[]) results[0];
          vars[n] = (double[][]) results[1];
          double sumpps = ((Double) results[2]).doubleValue();
          // A cluster's weight is its summed membership probability divided by pp. The weights
          // then sum to 1 as long as each value's ppps sum to 1.
          weights[n] = sumpps / pp;
        }
      }
      iter++;

    } while (err > maxerr && iter < maxiter);

    clind = new int[pp];
    for (int p=0; p<pp; p++) {
      // Probabilities are at least 0, so any non-NaN entry beats -1. A value whose probabilities
      // are all NaN keeps index -1. This happens when the mixture density is 0 and 0/0 occurs.
      double max = -1;
      clind[p] = -1;
      for (int n=0; n<nn; n++) {
        if (!((new Double(ppps[n][p])).isNaN()) && ppps[n][p] > max) {
          max  = ppps[n][p];
          clind[p] = n;
        }
      }
    }

    // clind2clustind leaves a clind entry of -1 out of every cluster.
    clustInd = clind2clustind(clind);

    // Maps results from [0..normValue] back to the data range. For example, with min 100, max 200
    // and normValue 1, a mean of 0.5 becomes 150.
    if (minmax != null) {

      double minmean = minmax[0];
      double maxmean = minmax[1];
      double ns = normValue;

      // re-scale mue and varMatrix: rescale meanValues
      for (int n=0; n<nn; n++)
      for (int m=0; m<mm; m++)
      {
        mues[n][m] = (mues[n][m] / ns) * (maxmean - minmean) + minmean;
        for (int m1=0; m1<mm; m1++) {
          // Covariance entries scale with the square of the scale of the means, without shift.
          vars[n][m][m1] *= Math.pow((maxmean - minmean) / ns, 2);
        }
      }
    }
  }

  /**
   * Transforms clustering with index per p to list of index-arrays
   * per cluster.
   *
   * @param clind List of clusters (list contains for each of the p values the index of the cluster it belongs to).
   * @return The method returns an array with one element per cluster - each element contains the list of indices that fall in this cluster.
   */
  public static int[][] clind2clustind(int[] clind) {
    int maxClInd = 0;
    for (int i=0; i<clind.length; i++) {
      if (clind[i] > maxClInd) maxClInd = clind[i];
    }
    // The cluster count is the largest index plus one. Clusters without members get empty arrays.
    maxClInd++;

    int[] memberCounts = new int[maxClInd];
    for (int i=0; i<clind.length; i++) {
      if (clind[i] >= 0) memberCounts[clind[i]]++;
    }

    int[][] clustInd = new int[maxClInd][];
    for (int i=0; i<maxClInd; i++) {
      clustInd[i] = new int[memberCounts[i]];
    }
    int[] countC = new int[maxClInd];
    for (int i=0; i<clind.length; i++) {
      // countC is the next free slot per cluster. Indices are stored in ascending order of value.
      if (clind[i] >= 0) clustInd[clind[i]][countC[clind[i]]++] = i;
    }

    return clustInd;
  }

  // normalize

  /**
   * Normalize the full list of values with the normalization value nV.
   *
   * The overall min and max values are estimated, the values are scaled to the range [0..nV].
   *
   * @param valsList The values (vals[m][p]).
   * @param nV The upper bound of the normalized range.
   * @return The method returns {min/max array, normalized values}.
   */
  public static Object[] normalize (double[][] valsList, double nV) {
    double minVal = Double.MAX_VALUE;  // check for minimum
    double maxVal = -Double.MAX_VALUE;  // check for maximum

    for (int m=0; m<valsList.length; m++)
    for (int p=0; p<valsList[m].length; p++) {
      minVal = (valsList[m][p] < minVal) ?  valsList[m][p] : minVal;
      maxVal = (valsList[m][p] > maxVal) ?  valsList[m][p] : maxVal;
    }

    // build matrix
    double[][] result = new double[valsList.length][];

    // subtract offset, stretch
    for (int m=0; m<valsList.length; m++) {
      result[m] = new double[valsList[m].length];
      for (int p=0; p<valsList[m].length; p++) {
        // One global min and max is used over all dimensions, so every dimension gets the same
        // scale and offset. For example, with min 10, max 30 and nV 1, the value 20 maps to 0.5.
        // If all values are equal, the divisor is 0.
        result[m][p] = nV * (valsList[m][p] - minVal) / (maxVal - minVal);
      }
    }

    // The min and max are returned so that results can be mapped back to the original units.
    return new Object[] {new double[] {minVal, maxVal}, result};
  }

  // uniqueVals

  /**
   * Selects randomly a list of unique values.
   *
   * @param howmany    The number of values to select.
   * @param totalavail The values are selected from 0 to totalavail-1.
   * @param randomSeed The seed value for the randomizer.
   * @return The method returns an integer array containing the selected values.
   */
  public static final int[] uniqueVals(int howmany, int totalavail, long randomSeed) {
    Random rndval = new Random(randomSeed);
    int[] selected = new int[howmany];
    boolean notUnique = false;

    // Draws until an index not already chosen appears. The loop can only finish when howmany is at
    // most totalavail, and gets slower as howmany approaches totalavail.
    for (int i=0; i<howmany; i++) {
      do {
        notUnique = true;
        // nextInt requires totalavail to be greater than 0.
        int simval = rndval.nextInt(totalavail);
        for (int i1=0; i1<i && notUnique; i1++) {
          if (selected[i1] == simval) {
            notUnique = false;
          }
        }
        if (notUnique == true) {
          selected[i] = simval;
        }
      } while (notUnique == false);
    }
    return selected;
  }


  private double logLikelihood(int anzThr) {
    this.anzThr = anzThr;

    // A thread count of zero or less means one thread per available processor. The resolved count
    // is stored back in anzThr.
    if (this.anzThr <= 0) this.anzThr = Runtime.getRuntime().availableProcessors();
    LogLikelihoodThread[] eval = new LogLikelihoodThread[this.anzThr];
    double loglike = 0;
    // A fresh ppps array is shared by all threads. Each thread writes only the columns of its own
    // range, so no locking is needed.
    ppps = new double[nn][pp];

    for (int th=0; th<this.anzThr; th++) {
      // Splits the pp values into contiguous, non-overlapping ranges, one per thread, for example
      // pp=10 and 3 threads give [0,3), [3,6) and [6,10). The long cast keeps pp*th from
      // overflowing int for large pp.
      int[] startEnd = new int[] {(int)(pp*((long)th)/this.anzThr), (int)(pp*((long)(th+1))/this.anzThr)};
      eval[th] = new LogLikelihoodThread(this.vals, this.ppps, this.mues, this.vars, this.weights, startEnd);
      eval[th].start();
    }
    try {
       for (int th=0; th<this.anzThr; th++) {
          // All threads must finish before their likelihood fields are summed. An interruption is
          // swallowed, so a partial sum could then be returned.
          eval[th].join();
       }
    }
    catch (InterruptedException e) { }

    // collect results
    for (int th=0; th<this.anzThr; th++) {
      loglike += eval[th].likelihood;
    }

    return loglike;
  }


  // Sub calculation thread for the likelihood and the probabilities of each value for each cluster
  private static class LogLikelihoodThread extends Thread {
    // local variables
    public int    pp;                     // Number of values p
    public int    mm;                     // Number of dimensions m
    public int    nn;                     // Number of clusters n

    public double vals[][];              // All values to be clustered (mm x pp)

    public double ppps[][];              // Probability for each value p to belong to cluster n
    public double mues[][];              // Average of values in each cluster (dimension: nn x mm)
    public double vars[][][];            // Error-covariances for all clusters n (dimension: nn x mm x mm)
    public double weights[];             // Weight of each cluster

    public int    startEnd[];            // start/end value indexes for this thread
    public double likelihood;            // contains the resulting likelihood value

    public LogLikelihoodThread (double vals[][], double ppps[][], double mues[][], double vars[][][],
                                double weights[], int[] startEnd) {
      this.pp = vals[0].length;          // Number of values p
      this.mm = vals.length;             // Number of dimensions m
      this.nn = weights.length;          // Number of clusters n

      this.vals = vals;
      this.ppps = ppps;
      this.mues = mues;
      this.vars = vars;
      this.weights = weights;
      this.startEnd = startEnd;
    }

    public void run() {
      // The likelihood field starts at 0, so this stores the sum for this thread's range. It is
      // read only after join().
      likelihood += logLikelihood();
    }


    // logLikelihood

    /**
     * Likelihood for the given set of parameters over the values of this thread.
     * 
     * Updates the probabilities ppps.
     *
     * @return The method returns the sum of the mixture densities of the values from startEnd[0] to startEnd[1]-1.
     */
    private double logLikelihood() {

      double likelihood = 0;

      double[] valsp = new double[mm];             // container for single value vector
      double[] ppsn  = new double[nn];             // container for single value probability vector

      for (int p=startEnd[0]; p<startEnd[1]; p++) {
        for (int m=0; m<mm; m++) valsp[m] = vals[m][p];
        likelihood += density(valsp, ppsn);

        // write back to global variable
        for (int n=0; n<nn; n++) {
          ppps[n][p] = ppsn[n];
        }
      }

      return likelihood;
    }

    /**
     * The method calculates the Gaussian mixture density at the given <code>valsp</code> value.
     *
     * @param valsp  The current (m-dimensional) value (double[]).
     * @param ppsn   Array to receive the probabilities for each of the 
     *               clusters (double[]) or <code>null</code> to only calculate the density value.
     * @return The method returns the density for this value over all clusters.
     */
    public double density(double[] valsp, double[] ppsn) {
      double result = 0;

      // calculate ppsn and return likelihood value
      double totalppsn = 0;
      // When ppsn is given it receives each cluster's share of the mixture density, normalized so
      // that the shares sum to 1.
      if (ppsn != null) {

        // optimized univariate density routine
        if (mm == 1) {
          for (int n=0; n<nn; n++) {
            double cluspp = weights[n] * densityOfGaussian(valsp[0], mues[n][0], vars[n][0][0]);
            ppsn[n] = cluspp;
            totalppsn += cluspp;
          }
        }
        // multivariate density without pre-calculation
        else {
          for (int n=0; n<nn; n++) {
            double cluspp = weights[n] * densityOfGaussian(valsp, mues[n], vars[n]);
            ppsn[n] = cluspp;
            totalppsn += cluspp;
          }
        }
        // normalize and correct for density ppsn
        for (int n=0; n<nn; n++) {
          // If totalppsn is 0 (the value lies far from every cluster), these entries become NaN.
          // run() skips NaN entries when assigning clusters.
          ppsn[n] = ppsn[n] / totalppsn;
        }
      }
      else {
        // optimized univariate density routine
        if (mm == 1) {
          for (int n=0; n<nn; n++) {
            totalppsn += weights[n] * densityOfGaussian(valsp[0], mues[n][0], vars[n][0][0]);
          }
        }
        // multivariate density without pre-calculation
        else {
          for (int n=0; n<nn; n++) {
            totalppsn += weights[n] * densityOfGaussian(valsp, mues[n], vars[n]);
          }
        }
      }

      // mixture density over all clusters
      result = totalppsn;

      return result;
    }

  }



  // logLikelihood

  /**
   * Likelihood for the given set of parameters.
   *
   * Updates the probabilities ppps.
   *
   * @return The method returns the sum of the mixture densities of all values.
   */
  private double logLikelihood() {
    double likelihood = 0.0;

    double[] valsp = new double[mm];             // container for single value vector

    double[] ppsn  = new double[nn];             // container for single value probability vector

    for (int p=0; p<pp; p++) {

      // get value
      for (int m=0; m<mm; m++) valsp[m] = vals[m][p];

      // calculate density and probabilities per cluster
      likelihood += density(valsp, ppsn);

      // write back to global variable
      for (int n=0; n<nn; n++) {
        ppps[n][p] = ppsn[n];
      }
    }

    return likelihood;
  }


  // density

  /**
   * The method calculates the Gaussian mixture density at the given <code>valsp</code> value.
   *
   * @param valsp  The current (m-dimensional) value (double[]).
   * @param ppsn   Array to receive the probabilities for each of the 
   *               clusters (double[]) or <code>null</code> to only calculate the density value.
   * @return The method returns the density for this value over all clusters.
   */
  public double density(double[] valsp, double[] ppsn) {
    double result = 0;

    // calculate ppsn and return likelihood value
    double totalppsn = 0;
    // When ppsn is given it receives each cluster's share of the mixture density, normalized so
    // that the shares sum to 1.
    if (ppsn != null) {

      // optimized univariate density routine
      if (mm == 1) {
        // The scalar density formula avoids the matrix determinant, inversion and multiplications
        // for one-dimensional data.
        for (int n=0; n<nn; n++) {
          double cluspp = weights[n] * densityOfGaussian(valsp[0], mues[n][0], vars[n][0][0]);
          ppsn[n] = cluspp;
          totalppsn += cluspp;
        }
      }
      // multivariate density without pre-calculation
      else {
        for (int n=0; n<nn; n++) {
          double cluspp = weights[n] * densityOfGaussian(valsp, mues[n], vars[n]);
          ppsn[n] = cluspp;
          totalppsn += cluspp;
        }
      }
      // normalize and correct for density ppsn
      for (int n=0; n<nn; n++) {
        // If totalppsn is 0, these entries become NaN. run() skips NaN entries when assigning
        // clusters.
        ppsn[n] = ppsn[n] / totalppsn;
      }
    } else {
      // optimized univariate density routine
      if (mm == 1) {
        for (int n=0; n<nn; n++) {
          totalppsn += weights[n] * densityOfGaussian(valsp[0], mues[n][0], vars[n][0][0]);
        }
      }
      // multivariate density without pre-calculation
      else {
        for (int n=0; n<nn; n++) {
          totalppsn += weights[n] * densityOfGaussian(valsp, mues[n], vars[n]);
        }
      }
    }

    // mixture density over all clusters
    result = totalppsn;

    return result;
  }


  // densityOfGaussian

  /**
   * The method calculates the univariate Gaussian probability density for one value v
   * by the formula p(v)=1/sqrt(2*PI*var)*exp(-(v-mu)^2/(2.0*var)).
   *
   * @param v  The current value.
   * @param mu  The mean of this univariate Gaussian distribution.
   * @param var  The variance of this Gaussian distribution.
   * @return The method returns the density for this value.
   */
  public static double densityOfGaussian(double v, double mu, double var) {

   // var must be greater than 0. A zero variance gives infinity or NaN.
   double y = 1.0 / Math.sqrt(2*Math.PI*var) * Math.exp(-(v - mu) * (v - mu) / (2.0 * var));
   return y;
  }

  /**
   * The method calculates the multivariate Gaussian probability density for one value v
   * by the formula
   * 1/((sqrt(2PI)^k*sqrt(det(var))))exp(-1/2*(v-mu)'*inv(var)*(v-mu))
   *
   * @param v  The current (k-dimensional) value.
   * @param mu  The mean vector of this multivariate Gaussian distribution.
   * @param var  The k x k covariance matrix of this distribution.
   * @return The method returns the density for this value.
   */
  public static double densityOfGaussian(double[] v, double[] mu, double[][] var) {

    // Calculate determinant
    double detVar = determinant(var);
    int n = v.length;

    // 1) difference of value and mean
    double[][] valsvec = subtract(new double[][] {v},  new double[][] {mu});

    // 2) quadratic form (v-mu) * inv(var) * (v-mu)'
    double[][] var_1 = invert(var);
    double[][] valsvec_s = transpose(valsvec);
    var_1 = multiply(var_1, valsvec_s);
    double[][] xm = multiply(valsvec, var_1);

    // 3) density value
    double det = Math.pow(2 * Math.PI, n / 2.0) * Math.sqrt(detVar);
    double y = 1 / det * Math.exp(-(xm[0][0] / 2.0));

    return y;
  }

  // generateRandomPoints

  /**
   * Creates a list of randomly generated cluster centers and fills them with 
   * a Gaussian distribution.
   *
   * @param   pp  The number of values to be created.
   * @param   mm  The number of dimensions to be used.
   * @param   nn  The number of clusters to be created.
   * @param maxrange  The max. value for random mean generation.
   * @param maxvar The max. value for random variance generation.
   * @param   doLog  Flag to log the generated means and variances.
   */
  public void generateRandomPoints (int pp, int mm, int nn, double maxrange, double maxvar, 
                                    boolean doLog) {
    this.pp = pp;
    this.mm = mm;
    this.nn = nn;

    // create random cluster centers in n-dimensions assigned to mues variable
    Random rndvalue = new Random();
    double[][] mues = new double[nn][mm];
    for (int n=0; n<nn; n++)
    for (int m=0; m<mm; m++)
    {
      mues[n][m] = maxrange * rndvalue.nextDouble();
    }

    // create random error matrix for clusters in n-dimensions
    double[][] vars = new double[nn][mm];
    for (int n=0; n<nn; n++)
    for (int m=0; m<mm; m++)
    {
      vars[n][m] = maxvar * rndvalue.nextDouble();
    }

    // create random weight vector for clusters (n-dimensions)
    double[] weights = new double[nn];
    for (int n=0; n<nn; n++) {
      weights[n] = rndvalue.nextDouble();
    }

    // log: log mue and varMatrix
    if (doLog) {
      for (int n=0; n<nn; n++) {
        String line = xFormat.sprintf("mean %3d:  ", new xParam().put(n));
        for (int m=0; m<mm; m++) {
          line += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[n][m]).put(vars[n][m]));
        }
        ps.println(line.trim());
      }
      ps.println();
    }

    // normalize weights
    double[] cumsum = new double[nn];
    double sum = 0;
    for (int n=0; n<nn; n++) sum += weights[n];
    for (int n=0; n<nn; n++) weights[n] /= sum;
    sum = 0;
    for (int n=0; n<nn; n++) {
      sum += weights[n];
      cumsum[n] = sum;
    }

    // create Random Points according to weight and variance
    vals = new double[mm][pp];
    for (int p=0; p<pp; p++) {
      double rpp = rndvalue.nextDouble();
      int n = 0;
      // Picks the first cluster whose cumulative weight reaches rpp. The n<nn-1 bound falls back
      // to the last cluster if rounding leaves cumsum[nn-1] slightly below 1.
      for (n=0; cumsum[n] < rpp && n<nn-1; n++) {
        // go on
      }
      for (int m=0; m<mm; m++) {
        // vars here holds one variance per dimension with no cross terms. Its square root is the
        // standard deviation of the Gaussian noise.
        vals[m][p] = mues[n][m] + rndvalue.nextGaussian() * Math.sqrt(vars[n][m]);
      }
    }
  }


  // plotVals1D

  /**
   * Plot of the cluster assignments of the first dimension as a stacked histogram.
   *
   *<DL>
   *<DT>Note (internally):
   *<DD>   vals[mm][pp]
   *<DD>   mues[nn][mm]
   *<DD>   vars[nn][mm][mm]
   *</DL>
   * @param totalBins The number of bins.
   */
  public void plotVals1D(int totalBins) {
    
    // extract values related to first dimension
    double minVal = Double.MAX_VALUE;
    double maxVal = -Double.MAX_VALUE;
    for (int p=0; p<pp; p++) {  
       minVal = (vals[0][p] < minVal) ? vals[0][p] : minVal;
       maxVal = (vals[0][p] > maxVal) ? vals[0][p] : maxVal;
    }

    // build bins with values for: total count + nn classes
    double vv[][] = new double[totalBins][nn+1];
    double xx[][] = new double[totalBins][nn+1];

    for (int b=0; b<totalBins; b++)
    for (int n=0; n<nn+1; n++) {
      vv[b][n] = minVal + b * (maxVal - minVal) / totalBins;
    }

    for (int p=0; p<pp; p++) {
      // Maps minVal to bin 0 and maxVal to bin totalBins-1 by rounding. For example, with 128 bins
      // the midpoint maps to round(63.5) = 64.
      int b = (int) Math.round((totalBins-1) * (vals[0][p] - minVal) / (maxVal - minVal));
      // Column 0 holds the total count and column 1+n holds cluster n, so a clind entry of -1
      // would land in the total column.
      xx[b][1+clind[p]]++;
      xx[b][0]++;
    }

    // normalize 0 boxes
    for (int b=0; b<totalBins; b++) {
      double sumr = 0;
      for (int n=1; n<=nn; n++) sumr += xx[b][n];
      // After subtracting the per-cluster counts, the total column should be 0. This works as a
      // consistency check.
      xx[b][0] -= sumr;
      // assert
      if (xx[b][0] != 0) ps.println("wrong at " + b + ": " + xx[b][0]);
    }

    // plot distribution
    xPlot xpt = new xPlot("EM clustering");
      xpt.unitX = "x";
      xpt.unitY = "y";
      xpt.labels = null;
      xpt.labPos = -1;
      xpt.doGrid = true;
      xpt.plotBullets = false;
      xpt.frame.setThick(2);
      xpt.plotVals (vv, xx);
      xpt.frame.setSize(700, 700);
      xpt.frame.exitOnClose = true;
    // place the frame repeatedly
    int count = 0;
    while (count++ < 1000) xpt.frame.setLocation(20, 20);
  }


  // plotVals2D

  /**
   * Scatter plot of the first two dimensions, one series per cluster.
   *
   *<DL>
   *<DT>Note (internally):
   *<DD>   vals[mm][pp]
   *<DD>   mues[nn][mm]
   *<DD>   vars[nn][mm][mm]
   *</DL>
   */
   public void plotVals2D() {

    // one column per cluster
    double xx[][] = new double[pp][nn+1];
    double yy[][] = new double[pp][nn+1];

    for (int p=0; p<pp; p++) {
      // Only the column of the value's own cluster is filled. The other cluster columns stay 0 for
      // that point.
      xx[p][1+clind[p]] = vals[0][p];
      yy[p][1+clind[p]] = vals[1][p];
    }

    // plot distribution
    xPlot xpt = new xPlot("EM clustering");
      xpt.unitX = "x";
      xpt.unitY = "y";
      xpt.labels = null;
      xpt.labPos = -1;
      xpt.doGrid = true;
      xpt.plotBullets = true;
      xpt.frame.setThick(5);
      xpt.plotVals (xx, yy);
      xpt.frame.setSize(700, 700);
      xpt.frame.exitOnClose = true;
    // place the frame repeatedly
    int count = 0;
    while (count++ < 1000) xpt.frame.setLocation(20, 20);
  }

  /**
   * Prints the weights, mean values and covariances to ps.
   *
   * @param unNormalize  Flag to scale the values back from the normalized range.
   */
  public void printMueVarVals(boolean unNormalize) {
      double minmean = 0.0;
      double maxmean = 1.0;
      double ns      = 1.0;

    // A missing minmax leaves the defaults min 0 and max 1 in place, so no rescaling is applied.
    if (minmax != null && unNormalize) {
      minmean = minmax[0];
      maxmean = minmax[1];
      ns      = normValue;
    }

    if (mm == 1) {
      for (int n=0; n<nn; n++) {
         String s = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n",
                                    new xParam().put(weights[n]).put(mues[n][0]/ns *
                                                 (maxmean-minmean) + minmean).put(
                                                 vars[n][0][0] *
                                                 Math.pow((maxmean-minmean)/ns, 2)));
         ps.print(s);

      }
    } else {
      for (int n=0; n<nn; n++) {
        double[] v = new double[mm];
        for (int m=0; m<mm; m++) v[m] = mues[n][m]/ns * (maxmean-minmean) + minmean;

        String s = xFormat.sprintf("Weight = %9.6f mue = %s var = ", 
                                   new xParam().put(weights[n]).put(toString(v)));
        ps.print(s);
        // The width of the prefix is used to indent the following covariance rows under the first
        // one.
        int len = s.length();

        s = "";
        for (int len1 = 0; len1<len; len1++) s = s + " ";

        for (int m=0; m<mm; m++) {
          for (int m1=0; m1<mm; m1++) {
            v[m1] = vars[n][m][m1] * Math.pow((maxmean-minmean)/ns, 2);
          }
          // print for each dimension a line of vari values
          if (m == 0) {
            ps.print(xFormat.sprintf("%s\n", new xParam().put(toString(v))));
          } else {
            ps.print(xFormat.sprintf("%s%s\n", new xParam().put(s).put(toString(v))));
          }
        }
      }
    }
  }

  /**
   * Utility String dump method for a one dimensional array
   * to use when debugging.
   *
   * @param a  The one dimensional array of double values (double[]).
   * @return The method returns String comma separated dump of the array.
   */
  public static String toString(double[] a) {
    String s = "";
    int n = a.length;
    for (int i=0; i<n; i++) {
      s += xFormat.sprintf("%9.6f, ", new xParam().put(a[i]));
    }
    // Strips the trailing ", ". An empty array makes substring(0,-2) throw.
    return s.substring(0,s.length()-2);
  }

  /**
   * Utility String dump method for a two dimensional array
   * to use when debugging.
   *
   * @param a  The two dimensional array of double values (double[][]).
   * @return The method returns String dump with one comma separated line per row.
   */
  public static String toString(double[][] a) {
    int m = a[0].length;
    int n = a.length;
    String s = "";
    for (int i=0; i<n; i++) {
      for (int j=0; j<m; j++) {
        s += xFormat.sprintf("%9.6f, ", new xParam().put(a[i][j]));
      }
      s = s.substring(0,s.length()-2) + "\n";
    }
    // Drops the final newline.
    return s.substring(0, s.length()-1);
  }


  /**
   * Calculates the mean values and the covariance matrix for a n x m values matrix.
   *
   * @param vals n x m array of values (double[][]).
   * @return The method returns Object array containing the mean values of each dimension and the n x n covariance matrix.
   */
  public static Object[] covar(double[][] vals) {
    int m = vals[0].length;
    int n = vals.length;
    double[] means = new double[n];

    // check matrix
    if (n != vals.length) {
       throw new IllegalArgumentException("illegal matrix dimensions " + vals.length + " instead of " + n);
    }
    for (int i=0; i<n; i++) {
      if (m != vals[i].length) {
        throw new IllegalArgumentException("illegal matrix dimensions " + vals[i].length + " instead of " + m);
      }
    }

    // get mean
    for (int i=0; i<n; i++) {
      double sum = 0;
      for (int i1=0; i1<m; i1++) {
         sum += vals[i][i1];
      }
      means[i] = sum / m;
    }

    double[][] matrix = new double[n][n];
    // get covariance matrix (assuming that X from given matrix is normally distributed)
    for (int i=0; i<n; i++) {
      for (int j=0; j<n; j++) {
        double sum = 0;
        for (int k=0; k<m; k++) {
          sum += (vals[j][k] - means[j]) * (vals[i][k] - means[i]);
        }
        // Sample covariance with divisor m-1. A single column (m=1) divides by zero.
        matrix[i][j] = sum / (m-1);
      }
    }

    return new Object[] {means, matrix};
  }


  /**
   * Calculates the weighted mean values and covariance matrix for a n x p values matrix 
   * and a weight vector of length p.
   * Returns a Object array of Object[0] (a n-vector of means), Object[1] (a n x n covariance matrix) 
   * Object[2] (the sum of all weights).
   *
   * @param vals  The n x p array of values (double[][]).
   * @param ppps The array containing the p single weight values (double[]).
   * @return The method returns Object array containing mean values, covariance matrix and sum of 
   *                the weights.
   * @see xnExpectationMaximizatRev#covar
   */
  public static Object[] covar(double[][] vals, double[] ppps) {
    int m = vals[0].length;
    int n = vals.length;
    double[] means = new double[n];

    // check matrix
    if (n != vals.length) {
       throw new IllegalArgumentException("illegal matrix dimensions " + vals.length + " instead of " + n);
    }
    for (int i=0; i<n; i++) {
      if (m != vals[i].length) {
        throw new IllegalArgumentException("illegal matrix dimensions " + vals[i].length + " instead of " + m);
      }
    }

    // sum up
    double sumppps = 0;
    // The weights sum over all m columns. Means and covariance are divided by this sum, so an
    // all-zero weight vector gives NaN.
    for (int i=0; i<m; i++) {
      sumppps += ppps[i];
    }

    // get weighted mean
    for (int i=0; i<n; i++) {
      double sum = 0;
      for (int i1=0; i1<m; i1++) {
         sum += ppps[i1] * vals[i][i1];
      }
      means[i] = sum / sumppps;
    }

    double[][] matrix = new double[n][n];
    // get weighted covariance matrix
    for (int i=0; i<n; i++) {
      for (int j=0; j<n; j++) {
        double sum = 0;
        for (int k=0; k<m; k++) {
          sum += ppps[k] * (vals[j][k] - means[j]) * (vals[i][k] - means[i]);
        }
        // Divides by the weight sum without a bias correction, unlike the unweighted covar.
        matrix[i][j] = sum / sumppps;
      }
    }

    // Returns the weight sum too, so that run() can derive the cluster weight from it.
    return new Object[] {means, matrix, new Double(sumppps)};
  }

  /**
   * Generate Unity n x n Matrix
   *
   * @param p  The dimension of the matrix to be created.
   * @return The method returns unity matrix values (double[][])
   */
  public static double[][] unity(int p) {
    double[][] matrix = new double[p][p];
    for (int i=0; i<p; i++) matrix[i][i] = 1.0;
    return matrix;
  }


  // subtract
  /**
   * Calculates <code>vals - valsM</code> and returns the new nxm matrix.
   *
   * @param vals  The nxm matrix (double[][]).
   * @param valsM  The nxm matrix to subtract (double[][]).
   * @return The method returns nxm matrix of subtracted values
   */
  public static double[][] subtract(double[][] vals, double[][] valsM) {

    int ncols = vals[0].length;
    int nrows = vals.length;
    int mcols = valsM[0].length;
    int mrows = valsM.length;

    if (ncols != mcols) {
      throw new IllegalArgumentException("illegal horizontal matrix dimensions " + ncols + " != " + mcols);
    }
    if (nrows != mrows) {
      throw new IllegalArgumentException("illegal vertical matrix dimensions " + nrows + " != " + mrows);
    }

    double[][] result = new double[nrows][ncols];

    for (int j=0; j<nrows; j++)
    for (int i=0; i<mcols; i++)
    {
      result[j][i] = vals[j][i] - valsM[j][i];
    }

    return result;
  }


  // multiply
  /**
   * Calculates <code>vals * valsM</code> and returns the new nxp matrix.
   *
   * @param vals  The nxm matrix  (double[][]).
   * @param valsM  The mxp matrix (double[][]).
   * @return The method returns nxp matrix of multiplied values
   */
  public static double[][] multiply(double[][] vals, double[][] valsM) {

    int mcols = vals[0].length;
    int mrows = vals.length;
    int nrows = valsM.length;
    int ncols = valsM[0].length;
    int ocols = ncols;
    int orows = mrows;

    if (mcols != nrows) {
    throw new IllegalArgumentException("illegal matrix dimensions");
    }

    double[][] result = new double[orows][ocols];

    for (int i=0; i<mrows; i++)
    for (int j=0; j<ncols; j++)
    {
      double sum = 0;
      for (int n=0; n<mcols; n++)
      {
        sum += vals[i][n] * valsM[n][j];
      }
      result[i][j] = sum;
    }

    return result;

  }

  // transpose

  /**
   * Transposes a vector (or matrix) and returns the transposed matrix.
   *
   * @param vals  The nxm matrix  (double[][]).
   * @return The method returns mxn matrix.
   */
  public static double[][] transpose(double[][] vals) {
    int ncols = vals[0].length;
    int nrows = vals.length;
    double[][] result = new double[ncols][nrows];

    for (int i=0; i<nrows; i++)
    for (int j=0; j<ncols; j++) {
      result[j][i] = vals[i][j];
    }

    return result;
  }


  /**
   * Calculate determinant of a matrix by using its definition
   * (Laplace expansion along the first column).
   *
   * @param vals  The nxn matrix to be calculated (double[][]).
   * @return The method returns the value of it's determinant.
   */
  public static double determinant(double[][] vals) {

    int n = vals[0].length;
    int rank = vals.length;

    // The recursion ends at a 1x1 matrix. An empty matrix would fail on vals[0].
    if ((n == 1) && (rank == 1)) {
    /* bail condition */
      return vals[0][0];
    }
    double det = 0;
    int sign = 1;
    for (int i=0; i<rank; i++) {
      double[][] subVal = getSubmatrix(vals, i);
      // Expands along column 0 with alternating signs. For [[a,b],[c,d]] this gives a*d - c*b.
      det = det + sign * vals[i][0] * determinant(subVal);
      sign *= -1;
    }
    return det;
  }


  // getSubmatrix

  /**
   * Gets a subset of the vals matrix. The subset is
   * determined by the <code>remove</code> parameter
   * ( <code>remove</code> shows which row is to be removed from the
   * original matrix).
   *
   * @param vals  The nxn matrix (double[][]).
   * @param remove  The index of the row to remove.
   * @return The method returns reduced matrix having its first column and the remove'th row removed
   */
  public static double[][] getSubmatrix(double[][] vals, int remove) {

    int n = vals[0].length;
    int rank = vals.length;

    // Drops row 'remove' and column 0. Rows before 'remove' keep their index and later rows move
    // up by one.
    double[][] subMat = new double[rank-1][n-1];

    for (int i=0; i<remove; i++) {
      for (int j=0; j<n-1; j++) {
        subMat[i][j] = vals[i][j+1];
      }
    }
    for (int i=remove; i<rank-1; i++) {
      for (int j=0; j<n-1; j++) {
        subMat[i][j] = vals[i+1][j+1];
      }
    }
    return subMat;
  }


  /**
   * Use the Gauß-Jordan algorithm for calculating the inverse matrix of a matrix vals.
   * Method for columns == rows only.
   *
   * @param  vals  The nxn matrix  (double[][]).
   * @return The method returns the inverse matrix  (double[][]).
   */
  public static double[][] invert(double[][] vals) {

    int columns = vals[0].length;
    int rows = vals.length;

    if(columns!= rows) {
      throw new IllegalArgumentException("illegal matrix dimensions (" + columns + ", " + rows + ")");
    }

    double[][] matInv = new double[rows][columns];

    int n=0;
    if (columns < rows) n = columns;
    else                n = rows;

    for(int a=0; a<rows; a++)
      for(int b=0; b<columns; b++) {
        matInv[a][b] = vals[a][b];
      }

    // colPivot[c]  (1-based) pivot step that used column c, 0 if unused
    // rowPivot[a]  column of the pivot chosen in step a
    int[] colPivot = new int[n];
    int[] rowPivot = new int[n];

    for(int a=0; a<n; a++) {
      colPivot[a] = 0;
      rowPivot[a] = 0;
    }

    for(int a=0; a<n; a++) {
      int row = a;
      int col;
      // first unused column with a non-zero element in this row
      for(col=0; col<columns && (colPivot[col] != 0 || Math.abs(matInv[row][col]) < 1e-9); col++) { }
      // No usable column remains in this row, so the matrix is treated as singular.
      if(col == n) {
        throw new IllegalArgumentException("matrix is not invertable\n" + toString(vals));
      }
      // Records the pivot step 1-based so that 0 can mean the column is still unused.
      colPivot[col] = a + 1;
      rowPivot[a] = col;
      // In-place Gauss-Jordan step. The pivot element is replaced by its reciprocal, the pivot row
      // is scaled, the other entries are eliminated, then the pivot column is scaled.
      matInv[row][col] = 1.0 / matInv[row][col];
      for(int b=0; b<columns; b++) {
        if(b!=col) {
          matInv[row][b] = -matInv[row][b] * matInv[row][col];
        }
      }
      for(int d=0; d<rows; d++) {
        for(int e=0; e<columns; e++) {
          if(e!=col && d!=row) {
            matInv[d][e] = matInv[d][e] + matInv[row][e] * matInv[d][col];
          }
        }
      }
      for(int f=0; f<rows; f++) {
        if(f!=row) {
          matInv[f][col] = matInv[f][col] * matInv[row][col];
        }
      }
    }

    for(int a=0; a<columns; a++) {
      // Converts the step numbers to 0-based so that colPivot[c] is the step that used column c.
      colPivot[a]--;
    }

    // undo the permutation of the rows
    for(int i=0; i<rows; i++) {
      if(colPivot[i]!=i) {
        int j=0;
        // Looks for the pivot step that moved row i; the loop relies on such a later entry
        // existing.
        for(j=i+1; colPivot[j]!=i; j++) { }
        for(int k=0; k<columns; k++) {
          double dum = matInv[i][k];
          matInv[i][k] = matInv[colPivot[i]][k];
          matInv[colPivot[i]][k] = dum;
        }
        int tmp = colPivot[i];
        colPivot[i] = colPivot[j];
        colPivot[j] = tmp;
      }
    }

    // undo the permutation of the columns
    for(int m=0; m<columns; m++) {
      if(rowPivot[m]!=m) {
        int l = 0;
        for(l=m+1; rowPivot[l]!=m; l++) { }
        for(int k=0; k<rows; k++) {
          double dum = matInv[k][m];
          matInv[k][m] = matInv[k][rowPivot[m]];
          matInv[k][rowPivot[m]] = dum;
        }
        int tmp = rowPivot[m];
        rowPivot[m] = rowPivot[l];
        rowPivot[l] = tmp;
      }
    }

    return matInv;

  }

}
