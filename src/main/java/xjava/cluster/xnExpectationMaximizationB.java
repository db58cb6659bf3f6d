/*
 * Fits a Gaussian mixture to pp points of mm dimensions by expectation-maximization and gives each
 * point the index of its most probable component. Callers set public fields, use a constructor or
 * a static cluster() helper, then call cluster(), which runs initialize() and then run(); run()
 * needs the weights, mues and vars arrays that initialize() allocates. initialize() may scale the
 * points to [0, normValue] and seeds the components from k-means, from given means or from
 * distinct random points. run() alternates density() responsibilities with covar() re-estimation
 * until the summed density settles, then fills clind and clustInd and maps means and covariances
 * back to user units. The static matrix helpers serve densityOfGaussian(), and the plotting and
 * printing methods read the same instance fields.
 */
package xjava.cluster;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;
import static xjava.printf.xFormat.sprintf;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 * Inputs are read by initialize() from the public fields, and the results ppps, mues, vars,
 * weights, clind and clustInd are written into fields of the same instance by initialize() and
 * run().
 */
public class xnExpectationMaximizationB {

  // default convergence threshold, also used as pivot threshold in the matrix inversion
  public static final double MAXERR = 1.e-9;

  /**
   * Selects the self-test in main(): 1 runs a one-dimensional case, 2 a two-dimensional case, and
   * any other value does nothing.
   */
  public static int debug = 0;

  // Number of threads used for the log-likelihood computation, <= 0 = all available processors
  public int anzThr = 1;

  // Number of data points.
  public long pp;

  // Dimension of each data point.
  public int mm;
  
  // The number of Gaussian clusters
  public int nn;
  
  // value to normalize the input range to, 0 = no normalization
  public double normValue = 1;

  // limitation of iterations in the EM runs
  public int maxiter = 1024;

  // number of iterations after {@link #run() }
  public int iter;

  // number of iterations for the initial k-means clustering, 0 = no k-means
  public int doKmeansMaxIter = 1024;

  // maximum allowed relative change of the log-likelihood after an EM iteration
  public double maxerr = MAXERR;
  
  // initialization seed for random mean values
  public long randomSeed = 0;
  
  // print initialization process every 'doLog'-th iteration, 0 = don't print
  public int doLog = 10;
  
  // Data points in pp rows by mm columns.
  public xBigArrDouble2 vals = null;

  // optional initial mean values,
  // the number of rows sets the number of clusters 'nn'
  // values are ('mm' dimensional) data values.
  public double[][] initmeans = null;
  
  // calculated nn gaussian probabilities for each of the pp data points.
  public xBigArrDouble2 ppps;
  
  // calculated mean(s) of each cluster
  public double[][] mues;
  
  // calculated covariance matrix of each cluster
  public double[][][] vars;
  
  // calculated weight of each cluster (size nn)
  public double[] weights;
  
  // min and max values of all data points in all dimensions 
  public double[] minmax;

  // The index of clustering 'class' assignments
  public xBigArrInt clind;
  /**
   * Per-cluster lists of point indices, built from clind by clind2clustind() at the end of run();
   * points whose index is -1 appear in no list.
   */
  public xBigArrLong[] clustInd;
  
  // print stream to System.out
  public static  PrintStream ps = System.out;

  /**
   * unit testing
   */
  public static void main( String[] args){
    // A single argument that parses as an integer chooses the test; a non-numeric argument leaves
    // debug unchanged.
    if(args.length == 1){
      try{ debug = Integer.parseInt(args[0]); }
      catch(Exception e){}
    }
    if(debug == 1){
      xnExpectationMaximizationB em = new xnExpectationMaximizationB();
      ps.println("debug multivariate EM, 1D:");
      ps.println("--------------------------");
      em.pp = 4096;
      em.mm = 1;
      int 
        nn = 4, // number of clusters
        anz = 128; // number of bins for the 1D plot
      double 
        min    = 100,
        max    = 100,
        scale  = 1;
      int offset = -1;
      long randomSeed = 0;
      
      int maxiter = 1024;
      int doLog = 10;
      // Loads the one-dimensional test points from a text table; the listing below prints only
      // when at most 64 points are configured.
      double[][] vals = xTextFileReader.readData("E:/Data/Kim/xjava/cluster/Tables/xPoints2.txt");
      
      if(em.pp <= 64)
      for(int pp=0; pp<em.pp; pp++){
        String zeile = sprintf("%8d:  %10f\n",
          new xParam().put(pp).put(vals[pp][0]));
        ps.print(zeile);
      }
      em.vals = new xBigArrDouble2(vals);
      
      em.initmeans = null;

      em.maxerr = 1.e-9;
      em.nn = nn;
      // cluster() resets pp and mm from the loaded points, so the earlier pp value only gates the
      // listing above.
      em.cluster();
      
      // Draws a 128-bin histogram of the points, split by assigned cluster.
      em.plotVals1D(anz);
    }
    else if( debug == 2 ){
      xnExpectationMaximizationB em = new xnExpectationMaximizationB();
      ps.println("debug multivariate EM, 2D:");
      ps.println("--------------------------");
      em.pp = 1024;
      em.mm = 2;
      
      int 
        nn = 4; // number of clusters
      double 
        min    = 100,
        max    = 1000,
        scale  = 1;
      int offset = -1;
      long randomSeed = 0;
      
      int maxiter = 1024;
      int doLog = 10;
      double[][] vals = xTextFileReader.readData("E:/Data/Kim/xjava/cluster/Tables/xPoints1.txt");
      // pp follows the number of rows actually read, so the listing loop stays in range.
      if( vals != null )
        em.pp = vals.length;
      
      if(em.pp <= 64)
      for(int pp=0; pp<em.pp; pp++){
        String zeile = sprintf("%8d:  ", new xParam().put(pp));
        for(int mm=0; mm<em.mm; mm++){
          zeile += sprintf("%10f  ", new xParam().put(vals[pp][mm]));
        }
        ps.println(zeile);
      }
      em.vals = new xBigArrDouble2(vals);
      
      em.initmeans = null;

      em.maxerr = 1.e-9;
      em.nn = nn;
      em.cluster();
      
      int[] clind = em.clind.get()[0];
      
      // Scatter plot of the two coordinates, one series per cluster index.
      em.plotVals2D();
    }
  }

  /**
   * Leaves every field at its default; vals and nn must be set before cluster().
   */
  public xnExpectationMaximizationB() {}
  
  public xnExpectationMaximizationB(
      xBigArrDouble2 vals,
      int nn
      ) {
    this.vals = vals;
    this.nn = nn;
  }
  /**
   * Float input is widened to double up front, because all computation works on xBigArrDouble2.
   */
  public xnExpectationMaximizationB(
      xBigArrFloat2 xbaf,
      int nn
      ) {
    this.vals = float2double( xbaf );
    this.nn = nn;
  }
  
  public xnExpectationMaximizationB(
      xBigArrDouble2 vals,
      int nn,
      int anzThr
      ) {
    this.vals = vals;
    this.nn = nn;
    this.anzThr = anzThr;
  }
  public xnExpectationMaximizationB(
      xBigArrFloat2 xbaf,
      int nn,
      int anzThr
      ) {
    this.vals = float2double( xbaf );
    this.nn = nn;
    this.anzThr = anzThr;
  }
  
  public xnExpectationMaximizationB(
      xBigArrDouble2 vals,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr, // run minimization until the relative error is below threshold.
      int doLog // print iteration process every 'doLog'-th iteration, 0 = don't print.
      ) {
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
  public xnExpectationMaximizationB(
      xBigArrFloat2 xbaf,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr, // run minimization until the relative error is below threshold.
      int doLog // print iteration process every 'doLog'-th iteration, 0 = don't print.
      ) {
    this.vals = float2double( xbaf );
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
  }
  public xnExpectationMaximizationB(
      xBigArrDouble2 vals,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr, // run minimization until the relative error is below threshold.
      int doLog, // print iteration process every 'doLog'-th iteration, 0 = don't print.
      int anzThr
      ) {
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
  public xnExpectationMaximizationB(
      xBigArrFloat2 xbaf,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr, // run minimization until the relative error is below threshold.
      int doLog, // print iteration process every 'doLog'-th iteration, 0 = don't print.
      int anzThr
      ) {
    this.vals = float2double( xbaf );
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
   * Both the points and the initial means arrive as float and are widened; a null initFloat stays
   * null, which leads to k-means or random seeding.
   */
  public xnExpectationMaximizationB(
      xBigArrFloat2 xbaf,
      int nn,
      double normValue, // value to normalize the input range to
      float[][] initFloat,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr, // run minimization until the relative error is below threshold.
      int doLog, // print iteration process every 'doLog'-th iteration, 0 = don't print.
      int anzThr
      ) {
    xBigArrDouble2 xbad       = float2double(xbaf);
    double[][] initDouble     = float2double(initFloat);
    this.vals = xbad;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = initDouble;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  
  /**
   * Configures a fresh instance, runs cluster() and returns {clind, ppps, mues, vars, weights,
   * iter}. anzThr stays at 1, so the density sum is computed on one thread. When normalization is
   * on, initialize() rescales the caller's initmeans array in place.
   */
  public static Object[] cluster(
      xBigArrDouble2 vals,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means)
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr,
      int doLog // print iteration process every 'doLog'-th iteration, 0 = don't print.
  ){
    xnExpectationMaximizationB em = new xnExpectationMaximizationB();
    em.vals        = vals;
    em.nn          = nn;
    em.normValue   = (float)normValue;
    em.initmeans   = initmeans;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed  = randomSeed;
    em.maxiter     = maxiter;
    em.maxerr      = maxerr;
    em.doLog       = doLog;
    em.cluster();
    return new Object[]{em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  public static Object[] cluster(
      xBigArrFloat2 xbaf,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means)
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr,
      int doLog, // print iteration process every 'doLog'-th iteration, 0 = don't print.
      int anzThr
  ){
    xBigArrDouble2 xbad       = float2double(xbaf); 
    xnExpectationMaximizationB em = new xnExpectationMaximizationB();
    em.vals        = xbad; 
    em.nn          = nn;
    em.normValue   = (float)normValue;
    em.initmeans   = initmeans;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed  = randomSeed;
    em.maxiter     = maxiter;
    em.maxerr      = maxerr;
    em.doLog       = doLog;
    em.anzThr      = anzThr;
    em.cluster();
    return new Object[]{em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  public static Object[] cluster(
      xBigArrFloat2 xbaf,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means)
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr,
      int doLog // print iteration process every 'doLog'-th iteration, 0 = don't print.
  ){
    xBigArrDouble2 xbad       = float2double(xbaf); 
    xnExpectationMaximizationB em = new xnExpectationMaximizationB();
    em.vals        = xbad; 
    em.nn          = nn;
    em.normValue   = normValue;
    em.initmeans   = initmeans;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed  = randomSeed;
    em.maxiter     = maxiter;
    em.maxerr      = maxerr;
    em.doLog       = doLog;
    em.cluster();
    return new Object[]{em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  /**
   * Each row is allocated with the first row's length, so all rows are expected to match it; null
   * input returns null.
   */
  public static float[][] double2float( double[][] a_double ){
    float[][] a_float = null;
    if( a_double != null ){
      a_float = new float[a_double.length][];
      for(int pp=0; pp<a_double.length; pp++){
        a_float[pp] = new float[a_double[0].length];
        for(int mm=0; mm<a_double[pp].length; mm++){
          a_float[pp][mm] = (float)a_double[pp][mm];
        }
      }
    }
    return a_float;
  }
  public static double[][] float2double( float[][] a_float ){
    double[][] a_double = null;
    if( a_float != null ){
      a_double = new double[a_float.length][];
      for(int pp=0; pp<a_float.length; pp++){
        a_double[pp] = new double[a_float[0].length];
        for(int mm=0; mm<a_float[pp].length; mm++){
          a_double[pp][mm] = (double)a_float[pp][mm];
        }
      }
    }
    return a_double;
  }
  /**
   * Unlike the plain-array variant, each row here gets its own length.
   */
  public static xBigArrFloat2 double2float( xBigArrDouble2 xbad_3 ){
    xBigArrFloat2 xbaf_3 = null;
    if( xbad_3 != null ){
      xbaf_3 = new xBigArrFloat2( xbad_3.length );
      for(long pp=0; pp<xbad_3.length; pp++){
        xbaf_3.set(pp, new float[xbad_3.get(pp).length] );
        for(int mm=0; mm<xbad_3.get(pp).length; mm++){
          xbaf_3.set(pp, mm, (float)xbad_3.get(pp,mm)); 
        }
      }
    }
    return xbaf_3;
  }
  public static xBigArrDouble2 float2double( xBigArrFloat2 xbaf_3 ){
    xBigArrDouble2 xbad_3 = null;
    if( xbaf_3 != null ){
      xbad_3 = new xBigArrDouble2( xbaf_3.length );
      for(long pp=0; pp<xbaf_3.length; pp++){
        xbad_3.set(pp, new double[xbaf_3.get(pp).length] );
        for(int mm=0; mm<xbaf_3.get(pp).length; mm++){
          xbad_3.set(pp, mm, (double)xbaf_3.get(pp,mm)); 
        }
      }
    }
    return xbad_3;
  }

  /**
   * Deep-copies the points and the initial means before clustering, so neither normalization nor
   * the in-place rescaling of initmeans in initialize() touches the caller's arrays. All rows of
   * unnormalized_vals are expected to have the first row's length.
   */
  public static Object[] cluster(
      xBigArrDouble2 unnormalized_vals,
      int nn,
      double normValue, // value to normalize the input range to
      double[][] unnormalized_initmeans,
      int doKmeansMaxIter, // number of iterations for the initial k-means clustering, 0 = no k-means)
      long randomSeed, // initialization seed for random mean values
      int maxiter, 
      double maxerr,
      int doLog, // print iteration process every 'doLog'-th iteration, 0 = don't print.
      int anzThr
  ){
    xBigArrDouble2 vals       = new xBigArrDouble2(unnormalized_vals.length, unnormalized_vals.get(0L).length);
    for(long pp=0; pp<unnormalized_vals.length; pp++){
      for(int mm=0; mm<unnormalized_vals.get(pp).length; mm++){
        vals.set(pp, mm, unnormalized_vals.get(pp,mm)); 
      }
    }
    double[][] initmeans           = null;
    if(unnormalized_initmeans != null){
      initmeans                    = new double[unnormalized_initmeans.length][unnormalized_initmeans[0].length];
      for(int idx_nn=0; idx_nn<unnormalized_initmeans.length; idx_nn++){
        for(int mm=0; mm<unnormalized_initmeans[idx_nn].length; mm++){
          initmeans[idx_nn][mm]  = unnormalized_initmeans[idx_nn][mm];
        }
      }
    }
    xnExpectationMaximizationB em = new xnExpectationMaximizationB();
    em.vals        = vals; 
    em.nn          = nn;
    em.normValue   = normValue;
    em.initmeans   = initmeans;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed  = randomSeed;
    em.maxiter     = maxiter;
    em.doLog       = doLog;
    em.maxerr      = maxerr;
    em.anzThr      = anzThr;
    em.cluster();
    return new Object[]{em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }

  /**
   * initialize() must come before run(), which reads the sizes of weights and mues. With doLog on,
   * the initial parameters are printed in user units and the final ones as run() leaves them.
   */
  public void cluster(){
    
    initialize();
    if( doLog > 0 ){
      ps.println("initialize:");
      printMueVarVals(true);
    }
    
    try{
      run();
    }
    catch( IllegalArgumentException iae ){
      // An IllegalArgumentException from run(), for example from mismatched matrix sizes or a
      // covariance in which invert() finds no pivot, ends clustering with a message; clind and
      // clustInd are not updated in that case. Exceptions thrown by initialize() are not caught
      // here.
      ps.println("******** sorry, clustering failed... ******** "+iae);
      return;
    }

    // Per-point responsibilities are listed only when there are at most 64 points.
    if( doLog > 0 )
    if( pp <= 64 )
    for(long pp=0; pp<this.pp; pp++){
      String zeile = sprintf("ID%4d:%4d    pp: (", new xParam().put(pp).put(clind.get(pp)));
      ps.print(zeile);
      String help1 = "";
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        help1 += sprintf("%12e, ", new xParam().put(ppps.get(pp,idx_nn)));
      }
      // Drops the trailing separator left by the loop.
      ps.println(help1.substring(0,help1.length()-2)+" )");
    }
    if( doLog > 0 ){
      ps.println("run:");
      printMueVarVals(false);
      ps.println("iterations: "+iter);
    }
  }
  
  /**
   * Derives pp and mm from vals, fixes nn, allocates mues, vars and weights, optionally normalizes
   * vals, and then seeds the mixture by one of three strategies. k-means is used when
   * doKmeansMaxIter > 0, otherwise the provided initmeans, otherwise nn distinct random points.
   * Throws IllegalArgumentException when the initmeans columns differ from mm.
   */
  public void initialize(){
    pp = vals.length;
    mm = (int)(vals.get(0L).length);
    
    if( initmeans != null )
    if( initmeans.length < nn )
      nn = initmeans.length;
    
    // Whenever initmeans is given, its row count replaces nn, whether that count is smaller or
    // larger than the requested value.
    if( initmeans != null ){
      nn = (int)(initmeans.length);
      if( mm != initmeans[0].length ) throw new IllegalArgumentException("illegal mean value dimensions "+initmeans[0].length+" instead of "+mm);
    }
    mues    = new double[nn][mm];
    vars    = new double[nn][mm][mm];
    weights = new double[nn];
    minmax  = null;
    // vals is replaced by a normalized copy scaled to [0, normValue] using one global min and max
    // over all dimensions. minmax keeps those two bounds so run() and printMueVarVals() can map
    // the results back.
    if( normValue > 0.f ){
      if( doLog > 0 ){
        ps.println("normalize data values");
      }
      Object[] minmax_valsNormalized = normalize(vals, normValue);
      minmax    = (double[])minmax_valsNormalized[0] ;
      vals      = (xBigArrDouble2)minmax_valsNormalized[1];
      minmax    = new double[]{ (double)minmax[0], (double)minmax[1] };
    }
    if (doKmeansMaxIter > 0) {
      if( doLog > 0 ){
        ps.println("initialize EM by k-means clustering");
      }
      // k-means runs on the already normalized points, with the same random seed.
      KMeansB kmeans = new xBenchmarkedKMeansB(vals, nn, doKmeansMaxIter, randomSeed);
      kmeans.run();
      ClusterB[] clusters = kmeans.getClusters();
      xBigArrLong[] xIndActivation = new xBigArrLong[clusters.length];
      for(int idx=0; idx<xIndActivation.length; idx++){
        xIndActivation[idx] = clusters[idx].getMemberIndexes();
      }
      // If k-means returns fewer clusters than requested, nn shrinks and the parameter arrays are
      // reallocated to the new size.
      int 
        nFiltered = xIndActivation.length < nn ? xIndActivation.length : (int)(nn);
      if( nFiltered < nn ){
        nn = (int)(nFiltered);
        mues    = new double[nn][mm];
        vars    = new double[nn][mm][mm];
        weights = new double[nn];
      }
      for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
        // Gathers the member rows of this cluster into a dense table so covar() can compute their
        // mean and sample covariance.
        xBigArrDouble2 vals = new xBigArrDouble2((long)xIndActivation[idx_nn].length, (int)(mm));
        for(long pp=0; pp<xIndActivation[idx_nn].length; pp++){
          for(int mm=0; mm<this.mm; mm++){
            vals.set(pp, mm, this.vals.get(xIndActivation[idx_nn].get(pp), mm));
          }
        }
        Object[] pack   = covar(vals);
        // All clusters start with equal weight; a single member has no sample covariance and
        // starts with the identity.
        weights[idx_nn] = 1.0/nn;
        mues[idx_nn]    = (double[] ) pack[0];
        vars[idx_nn]    = xIndActivation[idx_nn].length > 1 ? (double[][])pack[1] : unity(mm);
      }
      
    } else if (initmeans != null) {
      if( doLog > 0 ){
        ps.println("initialize EM by provided mean values");
      }
      // bring the provided means into the range of the normalized data values
      if( minmax != null )
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        for(int mm=0; mm<this.mm; mm++){ 
          // Maps a user-unit mean into normalized units with the same linear map as normalize():
          // with min 100, max 1100 and normValue 1, a mean of 600 becomes 0.5. The initmeans array
          // itself is overwritten.
          initmeans[idx_nn][mm] = normValue * (initmeans[idx_nn][mm]-minmax[0])/(minmax[1]-minmax[0]);
        }
      }
      // Each provided mean is snapped to the nearest data point by squared Euclidean distance, and
      // its covariance starts as the identity; on equal distances the earlier point wins.
      for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
        weights[idx_nn] = 1.0/nn;
        double     bestVal = Double.MAX_VALUE;
        long bestPos = 0;
        for(long pp=0; pp<this.pp; pp++){
          double val = 0;
          for(int idx_mm=0; idx_mm<mm; idx_mm++){
            val += (vals.get(pp, idx_mm)-initmeans[idx_nn][idx_mm])
                  *(vals.get(pp, idx_mm)-initmeans[idx_nn][idx_mm]);
          }
          if( val < bestVal ){
            bestVal  = val;
            bestPos  = pp;
          }
        }
        for(int idx_mm=0; idx_mm<mm; idx_mm++){
          mues[idx_nn][idx_mm] = vals.get(bestPos, idx_mm);
        }
        vars[idx_nn] = unity(mm);
      }
      
    } else {
      if( doLog > 0 ){
        ps.println("initialize EM by random mean values");
      }
      // The indices are distinct, so no two components start on the same row; this needs nn <= pp.
      long[] ind = uniqueVals(nn, pp, randomSeed);
      for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
        weights[idx_nn] = 1.0/nn;
        for(int idx_mm=0; idx_mm<mm; idx_mm++){
          mues[idx_nn][idx_mm] = vals.get(ind[idx_nn], idx_mm);
        }
        vars[idx_nn] = unity(mm);
      }
    }
  }

  /**
   * Alternates the E-step and the M-step. Each pass computes responsibilities in ppps and the
   * summed mixture density. While the relative change stays above maxerr and iter < maxiter, each
   * component's mean, covariance and weight are then re-estimated from its responsibilities. The
   * last pass skips the M-step, so ppps match the returned parameters.
   */
  public void run(){
    pp = vals.length;
    mm = (int)(vals.get(0L).length);
    // nn follows weights, so it reflects any reduction made by initialize().
    nn = (int)(weights.length);
    iter = 0;
    ppps     = new xBigArrDouble2(pp, nn);

    // On the first pass ll becomes Double.MAX_VALUE, so err = |(L - MAX)/MAX| is about 1 for any
    // ordinary L. At least one M-step therefore runs unless maxiter is 0.
    double llNew  = Double.MAX_VALUE;
    double ll     = -llNew;

    // The relative change of the log-likelihood from the previous value.
    // Until it becomes less than what you set in 'maxerr',
    // the clustering continues.
    double err = maxerr;

    do {
      if ( doLog > 0 )
      if ( iter % doLog == 0 ) {
        String text = sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(iter).put(llNew));
        ps.print(text);
      }
      ll     = llNew;
      // Any anzThr other than 1 uses the threaded variant; 0 or a negative value means all
      // processors.
      if( anzThr == 1 ){
        llNew = logLikelihood();
      }
      else{
        llNew = logLikelihood(anzThr);
      }
      // The error is relative to the previous value. A change from 100.0 to 100.0000001 gives
      // 1e-9, which does not exceed the default maxerr, so the loop stops.
      err = abs( (llNew-ll) / ll );
      if (err > maxerr && iter < maxiter) {
        for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
          // Copies column idx_nn of ppps into a vector of this component's responsibilities, which
          // covar(m, p) uses as weights.
          xBigArrDouble temp = new xBigArrDouble(pp);
          for(long pp=0; pp<this.pp; pp++){
            temp.set(pp, ppps.get(pp, idx_nn));
          }
          Object[] temp1       = covar(vals, temp);
          mues[idx_nn]         = (double[] ) temp1[0];
          vars[idx_nn]         = (double[][])temp1[1];
          double temp2         = ((Double)temp1[2]).doubleValue();
          // The weight is the component's share of the total responsibility: responsibilities
          // summing to 250 over 1000 points give 0.25.
          weights[idx_nn]      = temp2 / pp;
        }
      }
      iter++;

    } while (err > maxerr && iter < maxiter);
    
    // Hard assignment gives each point the component with the largest responsibility. Starting
    // bestVal at -1 lets any non-negative value win. NaN entries, which appear when all component
    // densities of a point are zero, are skipped, and a point with only NaN entries keeps index
    // -1.
    clind = new xBigArrInt(pp);
    for(long pp=0; pp<this.pp; pp++){
      double bestVal = -1;
      clind.set(pp, -1);
      for(int idx=0; idx<nn; idx++){
        if( !new Double(ppps.get(pp,idx)).isNaN() )
        if( ppps.get(pp,idx) > bestVal ){
          bestVal = ppps.get(pp,idx);
          clind.set(pp, idx);
        }
      }
    }
    clustInd = clind2clustind( clind );
    // Maps the results back to user units: mean = mean/normValue*(max-min)+min, and each
    // covariance entry is scaled by ((max-min)/normValue)^2. With min 100, max 1100 and normValue
    // 1, a mean of 0.5 becomes 600 and a variance of 0.01 becomes 10000. ppps are unitless and
    // stay unchanged.
    if( minmax != null ){
      double 
        min = minmax[0],
        max = minmax[1],
        unity = normValue; 
      for(int idx_nn=0; idx_nn<nn; idx_nn++)
      for(int mm=0; mm<this.mm; mm++){
        mues[idx_nn][mm] = (mues[idx_nn][mm]/unity)*(max-min)+min;
        for(int mm1=0; mm1<this.mm; mm1++){
          double scale = (max-min)/unity;
          vars[idx_nn][mm][mm1] = vars[idx_nn][mm][mm1]*scale*scale;
        }
      }
    }
  }

  /**
   * Convert 
   * gon-clustering index array {0, 2, 1, 0, 1}
   * into
   * clustering index array
   * clustInd[0] = {0, 3},
   * clustInd[1] = {2, 4},
   * clustInd[2] = {1},
   * @param clInd clustering index array
   * @return clustering index array
   */
  public static xBigArrLong[] clind2clustind( xBigArrInt clInd ){
    // The cluster count is the largest index plus one; if every entry is -1 this yields one empty
    // list.
    int nClusters = 0, i;
    for(long pp=0; pp<clInd.length; pp++)
      if( (i=clInd.get(pp)) > nClusters )
        nClusters = i;
    nClusters++;
    long[] lengths = new long[nClusters];
    // The first pass counts the members of each cluster to size its list. The second pass fills
    // the lists in point order, using one write cursor per cluster.
    for(long pp=0; pp<clInd.length; pp++)
      if( clInd.get(pp) >= 0 )
        lengths[ clInd.get(pp) ]++;
    xBigArrLong[] clustInd = new xBigArrLong[nClusters];
    for(int cc=0; cc<nClusters; cc++)
      clustInd[cc] = new xBigArrLong( lengths[cc] );
    long[] index = new long[nClusters];
    for(long pp=0; pp<clInd.length; pp++){
      int cc = clInd.get(pp); 
      if( cc < 0 ) continue;
      clustInd[cc].set(index[cc]++, pp);
    }
    return clustInd;
  }

  /**
   * Returns {double[]{min, max}, normalized copy} and only reads the input. A single min and max
   * is taken over all dimensions together, so the relative scale between dimensions is kept. When
   * all values are equal, max-min is zero and the division yields NaN.
   */
  public static Object[] normalize(xBigArrDouble2 vals, double normValue){
    // search for min and max
    double min= Double.MAX_VALUE;
    double max=-Double.MAX_VALUE;
    for(long pp=0; pp<vals.length; pp++)
      for(int mm=0; mm<vals.get(pp).length; mm++){
        min = vals.get(pp)[mm] < min ? vals.get(pp)[mm] : min;
        max = vals.get(pp)[mm] > max ? vals.get(pp)[mm] : max;
      }
    
    // normalize range of values to range: [0 : 'normValue']
    xBigArrDouble2 vals_new = new xBigArrDouble2(vals.length);
    for(long pp=0; pp<vals.length; pp++){
      double[] temp = new double[vals.get(pp).length];
      for(int mm=0; mm<vals.get(pp).length; mm++){
        // With min 100, max 1100 and normValue 1, a value of 350 maps to 0.25.
        temp[mm] = (double) (normValue * (vals.get(pp, mm)-min) / (max-min));
      }
      vals_new.set(pp, temp);
    }
    double[] minMax_backInfo = new double[]{ (double)min, (double)max };
    return new Object[]{minMax_backInfo, vals_new};
  }

  /**
   * method produces <code>size</code> number of unique values in the range from
   * <code>0</code> to <code>range</code> where the seed is provided by the
   * caller.
   *
   * @param size
   *            the amount of values to be produced
   * @param range
   *            max range
   * @param seed
   *            specifies the seed for random no generator
   * @return the array containing unique values
   */
  public final static long[] uniqueVals(int size, long range, long seed) {
    // Each value is redrawn until it differs from all earlier ones, so size must not exceed range
    // for the loop to finish. The same seed always yields the same sequence.
    Random rand = new Random(seed);
    long[] vec = new long[size];
    for (int i = 0; i < size; i++) {
      inner: while (true) {
        boolean diff = true;
        long val;
        // nextInt covers ranges that fit in an int; larger ranges scale a uniform double, and the
        // clamp below keeps a rounded result inside [0, range).
        if (range <= Integer.MAX_VALUE)
          val = rand.nextInt( (int)(range) );
        else
          val = (long)(range * rand.nextDouble() );
        if( val >= range ) val = range-1;
        for (int j = 0; (j < i) && diff; j++)
          if (vec[j] == val) diff = false;
        if (diff) {
          vec[i] = val;
          break inner;
        }
      }
    }
    return vec;
  }

  /**
   * Splits the points into anzThr contiguous slices, and each LogLikelihoodThread fills its rows
   * of a fresh ppps and sums its densities. The per-thread sums are added after all threads are
   * joined. A non-positive anzThr is replaced in the field by the processor count, so later passes
   * reuse that count.
   */
  private double logLikelihood(final int anzThr){
    this.anzThr = anzThr;
    if( this.anzThr <= 0 )
      this.anzThr = Runtime.getRuntime().availableProcessors();
    LogLikelihoodThread[] llThreads = new LogLikelihoodThread[this.anzThr];
    // multi threading...
    long[] startEnd;
    double logLikelihood = 0;

    // ppps is recreated with pp empty rows, and each thread sets only its own rows.
    ppps = new xBigArrDouble2(pp);

    // The slice bounds are pp*t/T and pp*(t+1)/T, so the slices touch without gaps: pp = 10 with 3
    // threads gives [0,3), [3,6) and [6,10).
    for( int idx_thread=0; idx_thread<this.anzThr; idx_thread++ ){
      startEnd = new long[]{
        (pp * idx_thread   ) / this.anzThr,
        (pp * (idx_thread+1)) / this.anzThr
      };
      // All threads share one ppps table but write disjoint rows, and they only read the current
      // mues, vars and weights.
      llThreads[idx_thread] = new LogLikelihoodThread(this, vals, ppps, mues, vars, weights, startEnd);
      llThreads[idx_thread].start();
    }
    // The summation below reads each thread's likelihood only after that thread has been joined.
    try{
      for( int idx_thread=0; idx_thread<this.anzThr; idx_thread++ )
        llThreads[idx_thread].join();
    }
    catch(InterruptedException ie){}
    for( int idx_thread=0; idx_thread<this.anzThr; idx_thread++ )
      logLikelihood += llThreads[idx_thread].likelihood;
    
    return logLikelihood;
  }
  
  /**
   * Worker that evaluates density() for rows from startEnd[0] up to, but not including,
   * startEnd[1]. It stores the normalized responsibilities in the shared ppps and accumulates the
   * plain density sum in likelihood.
   */
  private static class LogLikelihoodThread extends Thread {

    public long       pp;
    public int          mm, 
                      nn;
    public xBigArrDouble2 vals;
    public xBigArrDouble2 ppps;
    public double[][] mues;
    public double[][][] vars;
    public double[] weights;
    public long[] startEnd;
    
    public double likelihood;
    
    private final xnExpectationMaximizationB owner;
    public LogLikelihoodThread( 
        xnExpectationMaximizationB owner,
        xBigArrDouble2 vals, 
        xBigArrDouble2 ppps, 
        double[][] mues,
        double[][][] vars, 
        double[] weights,
        long[] startEnd) {
      this.owner   = owner;
      // pp, mm and nn are taken from the arrays themselves rather than from the owner's fields.
      pp       = (long)vals.length;
      mm       = (int) (vals.get(0L).length);
      nn       = (int) (weights.length);
      this.vals = vals;
      this.ppps = ppps;
      this.mues = mues;
      this.vars = vars;
      this.weights = weights;
      this.startEnd = startEnd;
    }
    
    public void run() {
      likelihood += logLikelihood(); 
    }

    private double logLikelihood(){
      double logLikelihood = 0;
      // Each row gets a fresh nn-element array before density() fills it.
      for(long pp=startEnd[0]; pp<startEnd[1]; pp++){
        ppps.set(pp, new double[nn]);
        logLikelihood += density(vals.get(pp), ppps.get(pp));
      }
      return logLikelihood;
    }

    /**
     * Same computation as the outer density(), but using this thread's references to the
     * parameters.
     */
    public double density(double[] val, double[] ppps){
      double val_sum = 0, val_ = 0;
      if( ppps != null ){
        if( mm == 1 ){
          for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
            val_ =  weights[idx_nn] * 
              xnExpectationMaximizationB.densityOfGaussian(val[0], mues[idx_nn][0], vars[idx_nn][0][0]);
            ppps[idx_nn] = val_;
            val_sum += val_;
          }
        } else {
          for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
            val_ =  weights[idx_nn] * 
              xnExpectationMaximizationB.densityOfGaussian(val, mues[idx_nn], vars[idx_nn]);
            ppps[idx_nn] = val_;
            val_sum += val_;
          }
        }
        for(int idx_nn=0; idx_nn<nn; idx_nn++){
          ppps[idx_nn] /= val_sum;
        }
        return val_sum;
      } else {
        if( mm == 1 ){
          for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
            val_ =  weights[idx_nn] * 
              xnExpectationMaximizationB.densityOfGaussian(val[0], mues[idx_nn][0], vars[idx_nn][0][0]);
            val_sum += val_;
          }
        } else {
          for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
            val_ =  weights[idx_nn] * 
              xnExpectationMaximizationB.densityOfGaussian(val, mues[idx_nn], vars[idx_nn]);
            val_sum += val_;
          }
        }
        return val_sum;
      }
    }

  }
  /**
   * Single-threaded E-step: allocates a new ppps, fills each row with normalized responsibilities,
   * and returns the sum over all points of the weighted mixture density, which run() uses for its
   * convergence test.
   */
  private double logLikelihood(){
    double logLikelihood = 0;
    ppps = new xBigArrDouble2(pp);
    for(long pp=0; pp<this.pp; pp++){
      ppps.set(pp, new double[nn]);
      logLikelihood += density(vals.get(pp), ppps.get(pp));
    }
    return logLikelihood;
  }

  /**
   * Computes weight times component density for each of the nn components and returns their sum.
   * When ppps is given, it receives each term divided by that sum, which are the responsibilities
   * and add up to 1; a sum of zero leaves NaN there. For mm == 1 the scalar formula is used with
   * the variance vars[k][0][0], so no matrix inversion is needed.
   */
  public double density(double[] val, double[] ppps){
    double val_sum = 0, val_ = 0;
    if( ppps != null ){
      if( mm == 1 ){
        for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
          val_ =  weights[idx_nn] * 
            densityOfGaussian(val[0], mues[idx_nn][0], vars[idx_nn][0][0]);
          ppps[idx_nn] = val_;
          val_sum += val_;
        }
      } else {
        for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
          val_ =  weights[idx_nn] * 
            densityOfGaussian(val, mues[idx_nn], vars[idx_nn]);
          ppps[idx_nn] = val_;
          val_sum += val_;
        }
      }
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        ppps[idx_nn] /= val_sum;
      }
      return val_sum;
    } else {
      if( mm == 1 ){
        for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
          val_ =  weights[idx_nn] * 
            densityOfGaussian(val[0], mues[idx_nn][0], vars[idx_nn][0][0]);
          val_sum += val_;
        }
      } else {
        for (int idx_nn = 0; idx_nn < nn; idx_nn++) {
          val_ =  weights[idx_nn] * 
            densityOfGaussian(val, mues[idx_nn], vars[idx_nn]);
          val_sum += val_;
        }
      }
      return val_sum;
    }
  }

  // val = point / sample to be tested
  // mue[mm] = basically the mean of the cluster
  // sigma[mm][mm] = Covariance of the cluster

  public static double densityOfGaussian(double val, double mue, double sigma){
    // sigma here is the variance, not the standard deviation: at val == mue with sigma 1, the
    // result is 1/sqrt(2*PI), about 0.3989.
    return 1 / sqrt(2*PI*sigma) * exp(-(val-mue)*(val-mue)/(2*sigma));
  }
  /**
   * Multivariate normal density. The quadratic form (x-mue) inv(sigma) (x-mue)^T is built from a 1
   * x dim row and its transpose, and the normalizer is (2*PI)^(dim/2) * sqrt(det sigma). invert()
   * throws IllegalArgumentException for a covariance without usable pivots, which ends run().
   */
  public static double densityOfGaussian(double[] val, double[] mue, double[][] sigma) {
    double sigmaDet = determinant(sigma);
    int    dim      = val.length;
    double[][] 
      valX     = new double[][] {val},
      mueX     = new double[][] {mue},
      valSubM  = subtract(valX, mueX),
      valSubMT = transpose(valSubM),
      invSigma = invert(sigma),
      a        = multiply(invSigma, valSubMT),
      b        = multiply(valSubM, a);
    // b is a 1 x 1 matrix that holds the squared Mahalanobis distance.
    return  1 / (pow(2*PI,dim/2.0) * sqrt(sigmaDet)) * Math.exp(-b[0][0]/2);
  }

  /**
   * Fills vals with pp synthetic points from nn axis-aligned Gaussians. Means are uniform in [0,
   * range), per-dimension variances uniform in [0, maxVar), and the weights are normalized to sum
   * to 1. With lists true, the means and variances are printed before sampling. The Random is
   * unseeded, so results differ between calls.
   */
  public void generateRandomPoints(int pp, int mm, int nn, double range, double maxVar, boolean lists){
    this.pp = pp;
    this.mm = mm;
    this.nn = nn;
    
    Random rand = new Random();
    double[][] 
      mues  = new double[nn][mm];
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      for(int idx_mm=0; idx_mm<mm; idx_mm++){
        mues[idx_nn][idx_mm] = range * rand.nextDouble();
      }
    }
    double[][] 
      vars  = new double[nn][mm];
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      for(int idx_mm=0; idx_mm<mm; idx_mm++){
        vars[idx_nn][idx_mm] = maxVar * rand.nextDouble();
      }
    }
    double[] weights = new double[nn];
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      weights[idx_nn] = rand.nextDouble();
    }
    if(lists){
      String help = "";
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        help = sprintf("mean %3d:  ", new xParam().put(idx_nn));
        for(int idx_mm=0; idx_mm<mm; idx_mm++){
          help += sprintf("%10f (%10f )  ", new xParam().put(mues[idx_nn][idx_mm]).put(vars[idx_nn][idx_mm]) );
        }
        ps.println(help.trim());
      }
      ps.println();
    }
    // Cumulative weights let one uniform draw pick a component: weights 0.2, 0.5 and 0.3 give 0.2,
    // 0.7 and 1.0, and a draw of 0.65 selects component 1.
    double[] cuweights = new double[nn];
    double weightSum =0;
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      weightSum += weights[idx_nn];
    }
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      weights[idx_nn] = weights[idx_nn] / weightSum;
    }
    double weightSum1 =0;
    for(int idx_nn=0; idx_nn<nn; idx_nn++){
      weightSum1 += weights[idx_nn];
      cuweights[idx_nn] = weightSum1;
    }
    vals = new xBigArrDouble2(pp);
    for(int i=0; i<pp; i++){
      double nextRand = rand.nextDouble();
      int idx_nn = 0;
      // The idx_nn < nn-1 guard falls back to the last component when rounding leaves the final
      // cumulative weight below the draw.
      while( cuweights[idx_nn] < nextRand && idx_nn < nn-1 ){
        idx_nn++;
      }
      double[] values = new double[mm];
      for(int idx_mm=0; idx_mm<mm; idx_mm++){
        // Only a diagonal covariance is sampled: each coordinate gets independent noise with its
        // component's standard deviation.
        values[idx_mm] = mues[idx_nn][idx_mm] + rand.nextGaussian() * sqrt(vars[idx_nn][idx_mm]);
      }
      vals.set(i, values);
    }
  }
  /**
   * Builds a zr-bin histogram of the first coordinate, using clind from run(). Column 0 counts all
   * points in a bin and columns 1..nn count the points of each cluster. After the cluster counts
   * are subtracted, any nonzero column 0 is reported.
   */
  public void plotVals1D(int zr){
    double min= +Double.MAX_VALUE;
    double max= -Double.MAX_VALUE;
    for(long pp=0; pp<this.pp; pp++){
      min = vals.get(pp,0) < min ? vals.get(pp,0) : min;
      max = vals.get(pp,0) > max ? vals.get(pp,0) : max;
    }
    double[][] 
      x = new double[zr][nn+1],
      y = new double[zr][nn+1];
    for(int r=0; r<zr; r++){
      for(int c=0; c<nn+1; c++)
        x[r][c] = min+(max-min)*r/zr;
    }
    for(long pp=0; pp<this.pp; pp++){
      // The smallest value maps to bin 0 and the largest to bin zr-1; with zr = 128, a value
      // halfway between min and max lands in bin round(63.5) = 64.
      int r = (int)round( (zr-1)*(vals.get(pp,0)-min)/(max-min) );
      y[r][clind.get(pp)+1]++;
      y[r][0]++;
    }
    for(int r=0; r<zr; r++){
      double help = 0;
      for(int c=1; c<=nn; c++)
        help += y[r][c];
      y[r][0] -= help;
      if( y[r][0] != 0 ) ps.println("wrong at "+r+": "+y[r][0]);
    }
    xPlot xPlot_ = new xPlot("EM clustering");
    xPlot_.unitX = "x";
    xPlot_.unitY = "y";
    xPlot_.labels = null;
    xPlot_.labPos = -1;
    xPlot_.doGrid = true;
    xPlot_.plotBullets = false;
    xPlot_.frame.setThick(2);
    xPlot_.plotVals(x,y);
    xPlot_.frame.setSize(700, 700);
    xPlot_.frame.exitOnClose = true;
    for(int ii=0; ii<1000; ii++)
    xPlot_.frame.setLocation(20, 20);
  }
  /**
   * Places each point's two coordinates into column clind+1 of its row, leaving the other columns
   * zero, and hands the rows to xPlot for a bullet plot.
   */
  public void plotVals2D(){
    xBigArrDouble2 x = new xBigArrDouble2(pp, nn+1);
    xBigArrDouble2 y = new xBigArrDouble2(pp, nn+1);
    for(long pp=0; pp<this.pp; pp++){
      x.set(pp, clind.get(pp)+1, vals.get(pp,0));
      y.set(pp, clind.get(pp)+1, vals.get(pp,1));
    }
    xPlot xPlot_ = new xPlot("EM clustering");
    xPlot_.unitX = "x";
    xPlot_.unitY = "y";
    xPlot_.labels = null;
    xPlot_.labPos = -1;
    xPlot_.doGrid = true;
    xPlot_.plotBullets = true;
    xPlot_.frame.setThick(5);
    for(int idx_nn=0; idx_nn<x.arr.length; idx_nn++)
      xPlot_.plotVals( x.arr[idx_nn], y.arr[idx_nn]);
    xPlot_.frame.setSize(700, 700);
    xPlot_.frame.exitOnClose = true;
    for(int ii=0; ii<1000; ii++)
    xPlot_.frame.setLocation(20, 20);
  }

  /**
   * With inUserUnit set and normalization active, converts the normalized means and covariances to
   * user units by the same map as the end of run(); otherwise it prints the stored values as they
   * are. cluster() passes true right after initialize() and false after run(), which has already
   * converted them.
   */
  public void printMueVarVals(boolean inUserUnit){
    double min = 0, max = 1, unity = 1;
    if( minmax != null && inUserUnit ){
      min = minmax[0];
      max = minmax[1];
      unity = normValue;
    }
    if( mm == 1 ){
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        String zeile = sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n", new xParam().put(weights[idx_nn])
          .put((mues[idx_nn][0]/unity)*(max-min)+min)
          .put(vars[idx_nn][0][0]*pow((max-min)/unity,2))
        );
        ps.print(zeile);
      }
    } else {
      for(int idx_nn=0; idx_nn<nn; idx_nn++){
        double[] mues1 = new double[mm];
        for(int mm=0; mm<this.mm; mm++){
          mues1[mm] = (mues[idx_nn][mm]/unity)*(max-min)+min;
        }
        String zeile = sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(weights[idx_nn]).put(toString(mues1)));
        ps.print(zeile);
        // Covariance rows after the first are indented by the width of the prefix so the matrix
        // lines up.
        int len = zeile.length();
        String spaces = "";
        for(int ii=0; ii<len; ii++) spaces+=" ";
        for(int mm=0; mm<this.mm; mm++){
          for(int mm1=0; mm1<this.mm; mm1++){
            mues1[mm1] = vars[idx_nn][mm][mm1]*pow((max-min)/unity,2);
          }
          if( mm == 0 )
            zeile = sprintf("%s\n", new xParam().put(toString(mues1)));
          else
            zeile = sprintf("%s%s\n", new xParam().put(spaces).put(toString(mues1)));
          ps.print(zeile);
        }
      }
    }
  }
  /**
   * Formats each value with %9.6f and joins them with ", "; at least one element is expected.
   */
  public static String toString(double[] a_in){
    int pp = a_in.length;
    String help = "";
    for(int i=0; i<pp; i++){
      help += sprintf("%9.6f, ", new xParam().put(a_in[i]));
    }
    return help.substring(0,help.length()-2);
  }
  /**
   * One line per row, with values formatted as in toString(double[]) and the final newline
   * removed.
   */
  public static String toString(double[][] a_in){
    int r = a_in[0].length;
    int c = a_in.length;
    String help = "";
    for(int j=0; j<c; j++){
      for(int i=0; i<r; i++){
        help += sprintf("%9.6f, ", new xParam().put(a_in[j][i]));
      }
      help = help.substring(0,help.length()-2)+"\n";
    }
    help = help.substring(0,help.length()-1);
    return help;
  }

  
  // <editor-fold defaultstate="collapsed" desc="math">
  public static Object[] covar(xBigArrDouble2 m){
    // Unweighted mean and sample covariance of the rows, dividing by pp - 1; a single row divides
    // by zero, which initialize() sidesteps by using the identity. Throws IllegalArgumentException
    // on rows of unequal length and returns {mean, covariance}.
    long pp = m.length;
    int mm = m.get(0L).length;
    double[] mue = new double[mm];
    for(long idx_pp=0; idx_pp<pp; idx_pp++){
      if(mm != m.get(idx_pp).length) throw new IllegalArgumentException(
        "illegal matrix dimensions "+m.get(idx_pp).length+" instead of "+mm);
    }
    for (int idx_mm = 0; idx_mm < mm; idx_mm++) {
      double temp = 0;
      for (long idx_pp = 0; idx_pp < pp; idx_pp++) {
          temp += m.get(idx_pp, idx_mm);
      }
      mue[idx_mm] = temp / pp;
    }
    double[][] sigma = new double[mm][mm];
    for (int idx_mm = 0; idx_mm < mm; idx_mm++)
    for (int idx_mm1 = 0; idx_mm1 < mm; idx_mm1++) {
      double temp = 0;
      for (long k = 0; k < pp; k++) {
          temp += (m.get(k, idx_mm1) - mue[idx_mm1])
                * (m.get(k, idx_mm ) - mue[idx_mm]);
      }
      sigma[idx_mm][idx_mm1] = temp / (pp - 1);
    }
    return new Object[]{mue, sigma};
  }

  /**
   * Weighted mean and covariance with weights p, both divided by the weight sum. Returns {mean,
   * covariance, weight sum} so run() can derive the component weight. Points 0 and 2 with weights
   * 1 and 3 give mean (0*1+2*3)/4 = 1.5 and variance (1*2.25+3*0.25)/4 = 0.75.
   */
  public static Object[] covar(xBigArrDouble2 m, xBigArrDouble p){
    long pp = m.length;
    int mm = m.get(0L).length;
    double[] mue = new double[mm];
    for(long idx_pp=0; idx_pp<pp; idx_pp++){
      if(mm != m.get(idx_pp).length) throw new IllegalArgumentException(
        "illegal matrix dimensions "+m.get(idx_pp).length+" instead of "+mm);
    }
    double p_sum = 0;
    for(long idx_pp=0; idx_pp<pp; idx_pp++)
      p_sum += p.get(idx_pp);
    for (int idx_mm = 0; idx_mm < mm; idx_mm++) {
      double temp = 0;
      for (long idx_pp = 0; idx_pp < pp; idx_pp++) {
        temp += p.get(idx_pp) * m.get(idx_pp, idx_mm);
      }
      mue[idx_mm] = temp / p_sum;
    }
    double[][] sigma = new double[mm][mm];
    for (int idx_mm = 0; idx_mm < mm; idx_mm++)
    for (int idx_mm1 = 0; idx_mm1 < mm; idx_mm1++) {
      double temp = 0;
      for (long k = 0; k < pp; k++) {
        temp += p.get(k) * (m.get(k, idx_mm1) - mue[idx_mm1])
          * (m.get(k, idx_mm) - mue[idx_mm]);
      }
      sigma[idx_mm][idx_mm1] = temp / p_sum;
    }
    return new Object[]{mue, sigma, new Double(p_sum)};
  }

  /**
   * Identity matrix, used as a starting covariance.
   */
  public static double[][] unity(int mm) {
    double[][] a = new double[mm][mm];
    for (int i = 0; i < mm; i++)
        a[i][i] = 1;
    return a;
  }

  /**
   * Element-wise m - n; both must have equal row and column counts, otherwise
   * IllegalArgumentException is thrown.
   */
  public static double[][] subtract(double[][] m, double[][] n) {
    int c_m = m[0].length,
        r_m = m.length,
        c_n = n[0].length,
        r_n = n.length;
    if( c_m != c_n )
      throw new IllegalArgumentException("illegal horizontal matrix dimensions "+c_m+" != "+c_n);
    if( r_m != r_n )
      throw new IllegalArgumentException("illegal vertical matrix dimensions "+r_m+" != "+r_n);
    double[][] b = new double[r_m][c_m];
    for (int idx_mm = 0; idx_mm < r_m; idx_mm++) {
      for (int mm1 = 0; mm1 < c_n; mm1++) {
        b[idx_mm][mm1] = m[idx_mm][mm1] - n[idx_mm][mm1];
      }
    }
    return b;
  }

  /**
   * Matrix product of an r_m x c_m and an r_n x c_n matrix, requiring c_m == r_n; the result is
   * r_m x c_n.
   */
  public static double[][] multiply(double[][] m, double[][] n) {
    int c_m = m[0].length,
        r_m = m.length,
        c_n = n[0].length,
        r_n = n.length;
    int c_b = c_n, r_b = r_m;
    if( c_m != r_n ) throw new IllegalArgumentException("illegal matrix dimensions");
    double[][] b = new double[r_b][c_b];
    for (int idx_mm = 0; idx_mm < r_m; idx_mm++) {
      for (int mm1 = 0; mm1 < c_n; mm1++) {
        double temp = 0;
        for (int mm2 = 0; mm2 < c_m; mm2++) {
            temp += m[idx_mm][mm2] * n[mm2][mm1];
        }
        b[idx_mm][mm1] = temp;
      }
    }
    return b;
  }

  /**
   * Swaps rows and columns, so the 1 x d row in densityOfGaussian() becomes the d x 1 column it
   * needs.
   */
  public static double[][] transpose(double[][] m) {
    int c_m = m[0].length,
        r_m = m.length,
        c_b = r_m, r_b = c_m;
    double[][] b = new double[r_b][c_b];
    for (int idx_mm = 0; idx_mm < r_m; idx_mm++) {
      for (int mm = 0; mm < c_m; mm++) {
          b[mm][idx_mm] = m[idx_mm][mm];
      }
    }
    return b;
  }

  /**
   * Laplace expansion along the first column, recursing on the minors from getSubmatrix(); the
   * cost grows factorially with dimension. For [[a,b],[c,d]] it yields a*d - c*b.
   */
  public static double determinant(double[][] m) {
    int c_m = m[0].length,
        r_m = m.length;
    double result = 0;
    if (c_m == 1 && r_m == 1) {
        result = m[0][0];
    } else {
        int sign = +1;
        for (int idx_mm = 0; idx_mm < r_m; idx_mm++) {
            double[][] minor = getSubmatrix(m, idx_mm);
            result += sign * m[idx_mm][0] * determinant(minor);
            sign *= -1;
        }
    }
    return result;
  }

  /**
   * Minor of m without the given row and without column 0, matching the first-column expansion in
   * determinant(). Rows above row keep their index, and rows below move up by one.
   */
  public static double[][] getSubmatrix(double[][] m, int row) {
    int     c_m = m[0].length,
            r_m = m.length,
            c_b = c_m - 1,
            r_b = r_m - 1;
    double[][] b = new double[r_b][c_b];
    for (int mm = 0; mm < row; mm++) {
      for (int idx_mm1 = 0; idx_mm1 < c_m-1; idx_mm1++) {
        b[mm][idx_mm1] = m[mm][idx_mm1+1];
      }
    }
    for (int mm = row; mm < r_m-1; mm++) {
      for (int idx_mm1 = 0; idx_mm1 < c_m-1; idx_mm1++) {
          b[mm][idx_mm1] = m[mm+1][idx_mm1+1];
      }
    }
    return b;
  }
  /**
   * In-place Gauss-Jordan inversion on a copy of a square matrix. Step k pivots on row k, choosing
   * the first unused column whose entry is at least MAXERR in magnitude. ik marks used columns
   * with step+1, and jk records each step's column. These positions are later used to permute rows
   * and columns back. Throws IllegalArgumentException when a step finds no pivot.
   */
  public static double[][] invert(double[][] in_a){
      int c = in_a[0].length,
          r = in_a.length;
      if( c != r )
        throw new IllegalArgumentException("illegal matrix dimensions ("+c+", "+r+")");
      double[][] out_a = new double[r][c];
      int n = c < r ? c : r;
      
      for(int pp=0; pp<r; pp++)
      for(int mm=0; mm<c; mm++)
        out_a[pp][mm] = in_a[pp][mm];
    
      int[] ik   = new int[n];
      int[] jk   = new int[n];
      for (int mm = 0; mm < n; mm++) {
          ik[mm] = 0;
          jk[mm] = 0;
      }

      for (int k = 0; k < n; k++) {
          // find the first unused column of row k with a non-vanishing pivot
          int i = k;
          int j;
          // Empty loop body: j stops at the first column that is unused and large enough, or at c
          // if there is none.
          for (j = 0; j < c && (ik[j] != 0 || Math.abs(out_a[i][j]) < MAXERR); j++);
          // Since c == r, n equals c here, so j == n means the scan found no pivot.
          if( j == n )
            throw new IllegalArgumentException("matrix is not invertable\n"+xnExpectationMaximizationB.toString(in_a));
          else {
              ik[j] = k + 1;
              jk[k] = j;
              // The pivot is replaced by its reciprocal, then the pivot row, the other rows and
              // the pivot column are updated. For diag(2, 4), steps 0 and 1 pivot on their own
              // columns and leave diag(0.5, 0.25).
              out_a[i][j] = 1.0 / out_a[i][j];
              for (int h = 0; h < c; h++) {
                  if (h != j) {
                      out_a[i][h] = -out_a[i][h] * out_a[i][j];
                  }
              }
              for (i = 0; i < r; i++) {
                  for (int h = 0; h < c; h++) {
                      if ((h != j) && (i != k)) {
                          out_a[i][h] = out_a[i][h] + out_a[k][h] * out_a[i][j];
                      }
                  }
              }
              for (i = 0; i < r; i++) {
                  if (i != k) {
                      out_a[i][j] = out_a[i][j] * out_a[k][j];
                  }
              }
          }
      }

      // Swap the rows
      for (int h = 0; h < c; h++) {
          // Turns the 1-based step marks into 0-based step indices per column; with diagonal
          // pivots, as for diag(2, 4), ik becomes 0, 1, ... and no rows are swapped.
          ik[h]--;
      }
      // Where a mark differs from its position, row i is exchanged with row ik[i]. The search for
      // h finds the entry that refers to i, and the two ik entries are swapped along with the
      // rows.
      for (int i = 0; i < r; i++) {
          if (ik[i] != i) {
              int h;
              for (h = i + 1; ik[h] != i; h++);
              for (int col = 0; col < c; col++) {
                  double saved = out_a[i][col];
                  out_a[i][col] = out_a[ik[i]][col];
                  out_a[ik[i]][col] = saved;
              }
              int j = ik[i];
              ik[i] = ik[h];
              ik[h] = j;
          }
      }

      // swap the columns
      for (int j = 0; j < c; j++) {
          // Same procedure for columns, driven by jk.
          if (jk[j] != j) {
              int h;
              for (h = j + 1; jk[h] != j; h++);
              for (int i = 0; i < r; i++) {
                  double saved = out_a[i][j];
                  out_a[i][j] = out_a[i][jk[j]];
                  out_a[i][jk[j]] = saved;
              }
              int k = jk[j];
              jk[j] = jk[h];
              jk[h] = k;
          }
      }
      return out_a;
  }
  // </editor-fold>

}
