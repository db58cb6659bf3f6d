/*
 * Fits a mixture of Gaussian distributions to points stored column-wise, with one float big array
 * per dimension, using an expectation-maximization loop. cluster() first calls initialize(), which
 * can rescale all values into [0, normValue] and then seeds weights, means and covariances from
 * k-means clusters, from given means snapped to their nearest points, or from randomly chosen
 * distinct points. run() then alternates a density step, which fills ppps with each point's share
 * per component, with covar-based parameter updates, until the relative change of the summed
 * density drops to maxerr or maxiter is reached. Afterwards each point gets the label of its
 * largest share, labels become index lists, and means and covariances are mapped back to the input
 * scale. The density step can be split over threads that each write a disjoint range of ppps, and
 * small dense-matrix helpers serve the multivariate density.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/**
 *
 * Class implements the <i>expectation maximization framework</i> for
 * <i>multivariate</i> <i>gaussian mixtures</i>. The likelihood step
 * can be processed concurrently.
 *
 **/
public class xnExpectationMaximizatRevFB {
  /**
   * Default convergence tolerance for maxerr, and also the smallest pivot magnitude that invert
   * accepts.
   */
  public static final double   MAXERR    = 1.e-7D;
  /**
   * Picks the demo in main: 1 runs the one-dimensional case and 2 the two-dimensional case; any
   * other value does nothing.
   */
  public static       int      debug     = 0;
  /**
   * Thread count for the density step; 1 takes the single-threaded path in run, and zero or less
   * makes logLikelihood(int) use one thread per available processor.
   */
  public              int      anzThr    = 1;
  /**
   * Point count, taken from the length of vals[0] by initialize and run.
   */
  public              long     pp;
  /**
   * Dimension count, equal to vals.length once initialize or run has run.
   */
  public              int      mm;
  /**
   * Component count; initialize lowers it to the number of given means or to the number of
   * clusters k-means returns.
   */
  public              int      nn;
  /**
   * A value above zero rescales the data into [0, normValue] before fitting and scales results
   * back afterwards; zero or less keeps raw values.
   */
  public              double   normValue = 1.d;
  public              int      maxiter   = 1024;
  public              int      iter;
  /**
   * Above zero, components are seeded from a k-means run limited to this many iterations, taking
   * precedence over initmeans.
   */
  public              int      doKmeansMaxIter                   = 1024;
  /**
   * Iteration stops once the relative change of the summed density is at or below this value.
   */
  public              double   maxerr               = MAXERR;
  /**
   * Seed for both the k-means run and the random choice of starting points, so equal seeds repeat
   * a fit.
   */
  public              long     randomSeed                             = 0;
  /**
   * Zero or less silences output; otherwise progress is printed every doLog iterations, together
   * with start and end summaries.
   */
  public              int      doLog               = 10;
  /**
   * One array per dimension, each holding one value per point; initialize replaces it with a
   * normalized copy when normValue is above zero.
   */
  public              xBigArrFloat[] vals     = null;
  /**
   * Optional starting means as [nn][mm] in the input scale; initialize maps them into the
   * normalized range.
   */
  public              double[][]        initmeans = (double[][])null;
  /**
   * Membership shares as [nn][pp]: for each point the entries over all components add up to one,
   * or are NaN when the mixture density there is zero.
   */
  public              xBigArrFloat[] ppps;
  /**
   * Component means [nn][mm]; after run they are in the input scale.
   */
  public              double[][]        mues;
  /**
   * Component covariance matrices [nn][mm][mm], scaled back like the means after run.
   */
  public              double[][][]      vars;
  /**
   * Mixing weights, starting at 1/nn and replaced by each component's mean share during the fit.
   */
  public              double[]          weights;
  /**
   * Global minimum and maximum used for normalization, or null when the data were left unscaled.
   */
  public              double[]          minmax;
  /**
   * Per point, the component with the largest share, or -1 when every share is NaN.
   */
  public              xBigArrInt          clind;
  /**
   * Per label, the ascending indexes of the points carrying that label.
   */
  public              xBigArrLong[]        clustInd;
  /**
   * Stream that receives all log and demo output.
   */
  public static       PrintStream    ps = System.out;

  /**
   * to test class xnExpectationMaximizatRevFB
   **/
  public static void main (String[] args) {
    // A single argument sets debug; a non-numeric argument is ignored and leaves debug at 0, which
    // runs no demo.
    if ((args.length == 1)){
      try {
        debug = Integer.parseInt(args[0]);
      } catch(Exception ex) {
      }
    }

    if (debug == 1) {
      xnExpectationMaximizatRevFB xemf = new xnExpectationMaximizatRevFB();
      ps.println("debug multivariate EM, 1D:");
      ps.println("--------------------------");
      xemf.pp = 4096*1;
      xemf.mm = 1;
      int nn = 4;
      int nbin = 128;

      double m2 = 100.d;
      double m1W = m2;
      double s1W = 1.d;
      
      int seedU = -1;
      long seedR = 0;
      
      int maxiter = 1024;
      int maxerr = 10;
      String folder = "E:/Data/Jonas/xjava/cluster/Tables/";
      String name = folder + "xPoints2.txt";
      float[][] vals3xm = xTextFileReader.readDataF(name);
      // The 1D demo fixes pp at 4096 and does not take it from the file, so this listing is
      // skipped there; initialize later replaces pp with the real row count.
      if (xemf.pp <= 64)
      for(int i = 0; i<xemf.pp; i++) {
        String msg = xFormat.sprintf("%8d:  %10f\n", (new xParam().put(i)).put(vals3xm[i][0]));
        ps.print(msg);
      }
      // Transposes the row-per-point table into one big array per dimension, which is the layout
      // vals requires.
      xBigArrFloat[] vals = new xBigArrFloat[vals3xm[0].length];
      for(int i = 0;i<vals3xm[0].length; i++) {
        vals[i] = new xBigArrFloat(vals3xm.length);
        for(int j = 0; j<vals3xm.length; j++) 
          vals[i].set(j, vals3xm[j][i]);
      }
      xemf.vals = vals;
      
      // With initmeans null and doKmeansMaxIter still at its default of 1024, the fit is seeded by
      // k-means.
      xemf.initmeans = null;
      xemf.maxerr = MAXERR;
      xemf.nn = nn;
      xemf.cluster();
      
      // Histogram plotting reads clind, so it only works after cluster() has set it.
      xemf.plotVals1D(nbin);
    } else if (debug == 2) {
      xnExpectationMaximizatRevFB xemf = new xnExpectationMaximizatRevFB();
      ps.println("debug multivariate EM, 2D:");
      ps.println("--------------------------");
      xemf.pp = 1024;
      xemf.mm = 2;
      int nn = 4;
      
      double m1 = 100.d;
      double m2 = m1*10;
      double s1W = 1.d;
      
      int seedU = -1;
      long seedR = 0;
      
      int maxiter = 1024;
      int maxerr = 10;
      String folder = "E:/Data/Jonas/xjava/cluster/Tables/";
      String name = folder + "xPoints1.txt";
      float[][] vals3xm = xTextFileReader.readDataF(name);
      // The 2D demo takes the point count from the file's row count.
      if (vals3xm != null) xemf.pp = vals3xm.length;
      
      if (xemf.pp <= 64) {
        for(int i = 0; i<xemf.pp; i++) {
          String msg = xFormat.sprintf("%8d:  ", (new xParam().put(i)));
          for(int im = 0; im <xemf.mm; im++) 
            msg += xFormat.sprintf("%10f  ", (new xParam().put(vals3xm[i][im])));
          ps.println(msg);
        }
      }
      
      xBigArrFloat[] vals = new xBigArrFloat[vals3xm[0].length];
      for(int i = 0;i<vals3xm[0].length; i++) {
        vals[i] = new xBigArrFloat(vals3xm.length);
        for(int j = 0; j<vals3xm.length; j++) 
          vals[i].set(j, vals3xm[j][i]);
      }
      xemf.vals = vals;
      
      xemf.initmeans = null;
      xemf.maxerr = MAXERR;
      xemf.nn = nn;
      xemf.cluster();
      int[] clind = xemf.clind.get()[0];
      
      // The scatter plot uses the first two dimensions and clind, so it must follow cluster().
      xemf.plotVals2D();
    }
    
  }
  
  public xnExpectationMaximizatRevFB() {
    
  }
  
  /**
   * Double input is converted into new float arrays, and those copies are what the fit later
   * normalizes.
   */
  public xnExpectationMaximizatRevFB (xBigArrDouble[] vals, int nn) {
    this.vals = double2float(vals);
    this.nn = nn;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrFloat[] vals, int nn) {
    this.vals = vals;
    this.nn = nn;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrDouble[] vals, int nn, int anzThr) {
    this.vals = double2float(vals);
    this.nn = nn;
    this.anzThr = anzThr;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrFloat[] vals, int nn, int anzThr) {
    this.vals = vals;
    this.nn = nn;
    this.anzThr = anzThr;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrDouble[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    this.vals = double2float(vals);
    this.nn = nn;
    // Here normValue is passed through float before it is stored; the other constructors keep the
    // double value.
    this.normValue = (float)normValue;
    this.initmeans = means;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrFloat[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    this.vals = vals;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = means;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrDouble[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    this.vals = double2float(vals);
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = means;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrFloat[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    this.vals = vals;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = means;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  
  public xnExpectationMaximizatRevFB (xBigArrFloat[] vals, int nn, double normValue, float[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    // Float starting means are widened to double because initmeans is held as double[][].
    double[][] dmeans = float2double(means);
    this.vals = vals;
    this.nn = nn;
    this.normValue = normValue;
    this.initmeans = dmeans;
    this.doKmeansMaxIter = doKmeansMaxIter;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter;
    this.maxerr = maxerr;
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  
  
  /**
   * Returns {clind, ppps, mues, vars, weights, Integer iteration count}; when normalization is on,
   * means and covariances come back in the input scale. If run throws IllegalArgumentException,
   * cluster() returns early and clind in the result is still null.
   */
  public static Object[] cluster(xBigArrDouble[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog) {
    xBigArrFloat[] fvals = double2float(vals);
    xnExpectationMaximizatRevFB em = new xnExpectationMaximizatRevFB();
    em.vals = fvals;
    em.nn = nn;
    em.normValue = normValue;
    em.initmeans = means;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed = randomSeed;
    em.maxiter = maxiter;
    em.maxerr = maxerr;
    em.doLog = doLog;
    em.cluster();
    return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  
  /**
   * Same as the previous overload, but also sets the thread count for the density step.
   */
  public static Object[] cluster(xBigArrDouble[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    xBigArrFloat[] fvals = double2float(vals);
    xnExpectationMaximizatRevFB em= new xnExpectationMaximizatRevFB();
    em.vals = fvals;
    em.nn = nn;
    em.normValue = normValue;
    em.initmeans = means;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed = randomSeed;
    em.maxiter = maxiter;
    em.maxerr = maxerr;
    em.doLog = doLog;
    em.anzThr = anzThr;
    em.cluster();
    return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  
  /**
   * The caller's arrays are only read here: normalization builds new arrays, and without
   * normalization they are used unchanged.
   */
  public static Object[] cluster(xBigArrFloat[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed,int maxiter, double maxerr, int doLog) {
    xnExpectationMaximizatRevFB em= new xnExpectationMaximizatRevFB();
    em.vals = vals;
    em.nn = nn;
    em.normValue = normValue;
    em.initmeans = means;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed = randomSeed;
    em.maxiter = maxiter;
    em.doLog = doLog;
    em.maxerr = maxerr;
    em.cluster();
    return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  
  /**
   * Returns null for null input; every row is allocated with the length of the first row, so rows
   * are expected to be equal in length.
   */
  public static float[][] double2float(double[][] val) {
    float[][] fval = (float[][])null;
    if (val != null) {
      fval = new float[val.length][];
      for(int m = 0; m<val.length; m++) {
        fval[m] = new float[val[0].length];
        for(int i = 0; i<val[m].length; i++)
          fval[m][i] = (float)val[m][i];
      }
    }
    return fval;
  }
  
  /**
   * Widens each value into a new matrix, allocating every row with the length of the first row;
   * null input gives null.
   */
  public static double[][] float2double(float[][] fval) {
    double[][] val = (double[][])null;
    if (fval != null) {
      val = new double[fval.length][];
      for(int m = 0; m<fval.length; m++) {
        val[m] = new double[fval[0].length];
        for(int i = 0; i<fval[m].length; i++)
          val[m][i] = fval[m][i];
      }
    }
    return val;
  }
  
  /**
   * Copies each dimension element by element with long indexes, so arrays longer than the int
   * range are covered.
   */
  public static xBigArrFloat[] double2float(xBigArrDouble[] val) {
    xBigArrFloat[] fval = null;
    if (val != null) {
      fval = new xBigArrFloat[val.length];
      for(int m = 0; m<val.length; m++) {
        fval[m] = new xBigArrFloat(val[m].length);
        for(long i = 0; i<val[m].length; i++)
          fval[m].set(i, (float)val[m].get(i));
      }
    }
    return fval;
  }
  
  /**
   * Widens each float big array into a new double big array of the same length; null input gives
   * null.
   */
  public static xBigArrDouble[] float2double(xBigArrFloat[] fval) {
    xBigArrDouble[] val = null;
    if (fval != null) {
      val = new xBigArrDouble[fval.length];
      for(int m = 0; m<fval.length; m++) {
        val[m] = new xBigArrDouble(fval[m].length);
        for(long i = 0; i<fval[m].length; i++)
          val[m].set(i, fval[m].get(i));
      }
    }
    return val;
  }
  
  /**
   * Float input with an explicit thread count; the result layout matches the other cluster
   * overloads.
   */
  public static Object[] cluster(xBigArrFloat[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    xnExpectationMaximizatRevFB em= new xnExpectationMaximizatRevFB();
    em.vals = vals;
    em.nn = nn;
    em.normValue = normValue;
    em.initmeans = means;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed = randomSeed;
    em.maxiter = maxiter;
    em.doLog = doLog;
    em.maxerr = maxerr;
    em.anzThr = anzThr;
    em.cluster();
    return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  
  /**
   * Copies the values and the starting means before fitting, so nothing the fit does can touch the
   * caller's arrays; the means copy assumes every row has the length of the first.
   */
  public static Object[] clusterCop(xBigArrFloat[] vals, int nn, double normValue, double[][] means, 
  int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr) {
    xBigArrFloat[] valsCop = new xBigArrFloat[vals.length];
    
    for(int i = 0; i<vals.length; i++) {
      valsCop[i] = new xBigArrFloat(vals[i].length);
      for(long j = 0; j<vals[i].length; j++)
        valsCop[i].set(j, vals[i].get(j));
    }
    double[][] meansCop = (double[][])null;
    if (means != null) {
      meansCop = new double[means.length][means[0].length];
      for(int i = 0; i<means.length; i++) {
        for(int j = 0; j<means[i].length; j++) {
          meansCop[i][j] = means[i][j];
        }
      }
    }
    
    xnExpectationMaximizatRevFB em= new xnExpectationMaximizatRevFB();
    em.vals = valsCop;
    em.nn = nn;
    em.normValue = normValue;
    em.initmeans = meansCop;
    em.doKmeansMaxIter = doKmeansMaxIter;
    em.randomSeed = randomSeed;
    em.maxiter = maxiter;
    em.doLog = doLog;
    em.maxerr = maxerr;
    em.anzThr = anzThr;
    em.cluster();
    return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
  }
  
  /**
   * initialize must run before run, because run takes nn from weights.length and works on the
   * normalized vals that initialize produces. The initial parameters are still normalized, so they
   * are printed with denormalization.
   */
  public void cluster() {
    initialize();
    if (doLog > 0) {
      ps.println("initialize:");
      printMueVarVals(true);//denormalized initial values
    }
    try {
      run();
    } catch(IllegalArgumentException ex) {
      ps.println("******** sorry, clustering failed... ******** "+ex);
      return;
    }
    
    // The per-point listing of labels and shares is only printed for at most 64 points.
    if (doLog > 0 && pp <= 64) {
      for(long i = 0; i<pp; i++) {
        String msg = xFormat.sprintf("ID%4d:%4d    pp: (", 
        (new xParam()).put(i).put(clind.get(i)));
        ps.print(msg);
        String msg1 = "";
        for(int in = 0; in < nn; in++) {
          msg1 += xFormat.sprintf("%12e, ",
          (new xParam()).put(ppps[in].get(i)));
        }
        ps.println(msg1.substring(0, msg1.length()-2)+" )");
      }
    }
    if (doLog > 0) {
      ps.println("run:");
      // Passes false because run has already mapped means and covariances back to the input scale.
      printMueVarVals(false);
      ps.println("iterations: "+iter);
    }
    
  }
  
  public void initialize() {
    pp = vals[0].length;
    mm = vals.length;
    // When means are given, nn always becomes their row count; the check below requires each mean
    // to have mm coordinates.
    if ((initmeans != null) && (initmeans.length<nn)) nn = initmeans.length;
    if (initmeans != null) {
      nn = initmeans.length;
      if (mm != initmeans[0].length) {
        throw new IllegalArgumentException("illegal mean value dimensions "+ initmeans[0].length+" instead of "+mm);
      }
    }

    mues = new double[nn][mm];
    vars = new double[nn][mm][mm];
    weights = new double[nn];
    // Cleared so that a range from an earlier call is not used if this call skips normalization.
    minmax = null;
    
    if (normValue > 0.) {
      if (doLog > 0) ps.println("normalize data values");
      // normalize returns {min and max pair, new arrays}; the data are replaced by the rescaled
      // copy.
      Object[] obj = normalize(vals, normValue);
      minmax = (double[])obj[0];
      vals = (xBigArrFloat[])obj[1];
      minmax = new double[]{minmax[0],minmax[1]};
    }
    
    if (doKmeansMaxIter > 0) {
      if (doLog > 0) ps.println("initialize EM by k-means clustering");
      // k-means runs on the normalized data; each returned cluster provides the indexes of its
      // member points.
      KMeansFB km = new xBenchmarkedKMeansRevFB(vals, nn, doKmeansMaxIter, randomSeed);
      km.run();
      ClusterFB[] cls = km.getClusters();
      xBigArrLong[] clusters = new xBigArrLong[cls.length];
      for(int i = 0; i<clusters.length; i++)
        clusters[i] = cls[i].getMemberIndexes();
      
      // When k-means returns fewer clusters than requested, nn shrinks and the parameter arrays
      // are reallocated to match.
      int ncl = clusters.length<nn?clusters.length:nn;
      if (ncl<nn) {
        nn = ncl;
        mues = new double[nn][mm];
        vars = new double[nn][mm][mm];
        weights = new double[nn];
      }
      for(int i = 0; i<nn; i++) {
        // Gathers the coordinates of cluster i's members into per-dimension arrays, which is the
        // form covar expects.
        xBigArrFloat[] vals1 = new xBigArrFloat[mm];
        for(int m = 0; m<mm; m++) {
          vals1[m] = new xBigArrFloat(clusters[i].length);
          for(long l = 0; l<clusters[i].length; l++) 
            vals1[m].set(l, vals[m].get(clusters[i].get(l)));
        }
        Object[] obj = covar(vals1);
        // Each k-means cluster starts with equal weight and with its own sample mean and
        // covariance; a single member has none and starts with the identity matrix.
        weights[i] = 1./nn;
        mues[i] = (double[])obj[0];
        vars[i] = clusters[i].length > 1 ? (double[][])obj[1] : unity(mm);
      }
    } else if (initmeans != null) {
      if (doLog > 0) ps.println("initialize EM by provided mean values");
      // bring the provided means into the range of the normalized data
      double[][] means = new double[nn][mm];
      for(int i = 0; i<nn; i++) {
        for(int m = 0; m<mm; m++) {
          // Example: with minmax {2, 12} and normValue 1, a given mean of 7 becomes 1*(7-2)/(12-2)
          // = 0.5.
          means[i][m] = minmax != null
            ? normValue * (initmeans[i][m] - minmax[0]) / (minmax[1] - minmax[0])
            : initmeans[i][m];
        }
      }
      // Each mapped mean is snapped to its nearest data point by squared Euclidean distance;
      // because the test is strict, the first of several equally near points is chosen.
      for(int i = 0; i<nn; i++) {
        weights[i] = 1./nn;
        long k = 0;
        double mindist = Double.MAX_VALUE;
        for(long p = 0; p<pp; p++) {
          double dist = 0.d;
          for(int m = 0; m<mm; m++)
            dist += (vals[m].get(p)-means[i][m])*(vals[m].get(p)-means[i][m]);
          if (dist < mindist) {
            k = p;
            mindist = dist;
          }
        }
        for(int m = 0; m<mm; m++)
          mues[i][m] = vals[m].get(k);
        // Starting covariances are identity matrices in the normalized scale.
        vars[i] = unity(mm);
      }
    } else {
      if (doLog > 0) ps.println("initialize EM by random mean values");
      // Chooses nn distinct point indexes as starting means; nn must not exceed pp, because
      // otherwise uniqueVals can never find enough distinct values.
      long[] val = uniqueVals(nn, pp, randomSeed);
      for(int i = 0; i<nn; i++) {
        weights[i] = 1./nn;
        for(int m = 0; m<mm; m++)
          mues[i][m] = vals[m].get(val[i]);
        vars[i] = unity(mm);
      }
    }
  }
  
  public void run() {
    pp = vals[0].length;
    mm = vals.length;
    // nn is reread from weights because initialize may have lowered it.
    nn = weights.length;
    iter = 0;
    ppps = new xBigArrFloat[nn];
    for(int i = 0; i<ppps.length; i++)
      ppps[i] = new xBigArrFloat(pp);
    
    // With llik starting at Double.MAX_VALUE, the first relative change is close to 1, so at least
    // one update runs whenever maxerr is below that.
    double llik = Double.MAX_VALUE;
    double llik0 = -llik;
    int maxiter = this.maxiter;
    double maxerr = this.maxerr;
    do {
      if (doLog > 0 && (iter % doLog == 0)) {
        String msg = 
        xFormat.sprintf("Iteration %2d: LL = %12.6f\n",
        (new xParam()).put(iter).put(llik));
        ps.print(msg);
      }
      
      llik0 = llik;
      // A thread count of exactly 1 takes the sequential path; any other value, including zero or
      // less, goes through the threaded version.
      if (anzThr == 1)
        llik = logLikelihood();
      else
        llik = logLikelihood(anzThr);
      
      // The density step has just refilled ppps from the current parameters; this measures the
      // relative change of the summed density against the previous pass.
      double err = Math.abs((llik-llik0)/llik0);
      // When the loop is about to stop, the update is skipped, so the ppps left at exit match the
      // returned parameters.
      if ((err > maxerr) && (iter<maxiter)) {  
        for(int i = 0; i<nn; i++) {
          xBigArrFloat ppp = ppps[i];
          // Each component gets a weighted mean and covariance using its shares as weights; its
          // new weight is the sum of those shares divided by pp. Example: shares adding up to 256
          // over 1024 points give a weight of 0.25.
          Object[] obj = covar(vals, ppp);
          mues[i] = (double[])obj[0];
          vars[i] = (double[][])obj[1];
          double sumppps = ((Double)obj[2]).doubleValue();
          weights[i] = (sumppps / pp);
        }
      }
      
      iter++;
    } while ((Math.abs((llik-llik0)/llik0) > maxerr) && (iter<maxiter));
    
    // Hard assignment: since max starts at -1 and shares are not negative, any share that is not
    // NaN beats it, and -1 remains only when every share of the point is NaN.
    clind = new xBigArrInt(pp);
    for(long j = 0; j<pp; j++) {
      double max = -1;
      clind.set(j, -1);
      for(int i = 0; i<nn; i++) {
        if( !(new Double(ppps[i].get(j))).isNaN() && (ppps[i].get(j)>max)) {
          max = ppps[i].get(j);
          clind.set(j, i);
        }
      }
    }
    
    clustInd = clind2clustind(clind);
    
    //denormalize values
    if (minmax != null) {
      double minval = minmax[0];
      double maxval = minmax[1];
      double normval = normValue;
      for(int i = 0; i<nn; i++) {
        for(int m = 0; m<mm; m++) {
          mues[i][m] = mues[i][m]/normval*(maxval - minval) + minval;
          for(int m1 = 0; m1<mm; m1++) {
            double val = (maxval - minval)/normval;
            vars[i][m][m1] = vars[i][m][m1]*val*val;
          }
        }
      }
    }
  }
  
  /** 
  * Converts the cluster label of every point into index lists per cluster:
  * [nClusters][nMembersOfCluster]
  ***/
  public static xBigArrLong[] clind2clustind(xBigArrInt clind) {
    // The cluster count is the largest label plus one. A label of -1 is left out of every
    // cluster.
    int nc = 0;
    // Finds the largest label; the number of lists becomes that label plus one. Example: labels
    // {1,-1,0,1} give two lists, [2] and [0,3]. If every label is -1, the result is one empty
    // list.
    for(long i = 0; i<clind.length; i++) {
      int ic;
      if ((ic = clind.get(i)) > nc) nc = ic;
    }
    nc++;
    long counts[] = new long[nc];
    // A first pass counts the members of each label so that each list can be allocated with its
    // exact size.
    for(long i = 0; i<clind.length; i++) if (clind.get(i) >= 0) counts[clind.get(i)]++;
    xBigArrLong[] clustInd = new xBigArrLong[nc];
    for(int i = 0; i<nc; i++)
      clustInd[i] = new xBigArrLong(counts[i]);
    // Holds the next free slot of each list; because points are visited in order, each list ends
    // up sorted ascending.
    long[] ll = new long[nc];
    for(long i = 0; i<clind.length; i++) {
      int iclind = clind.get(i);
      if (iclind >= 0) clustInd[iclind].set(ll[iclind]++, i);
    }
    return clustInd;
  }
  
  /**
   * Uses a single minimum and maximum across all dimensions, so every dimension is scaled by the
   * same factor and their relative spread is kept. If all values are equal, max-min is zero and
   * every result becomes 0/0, which is NaN.
   */
  public static Object[] normalize(xBigArrFloat[] vals, double normValue) {
    double minval = Double.MAX_VALUE;
    double d;
    double maxval = -Double.MAX_VALUE;
    for(int i = 0; i<vals.length; i++) {
      for(long j = 0; j<vals[i].length; j++) {
        minval = vals[i].get(j)<minval?vals[i].get(j):minval;
        maxval = vals[i].get(j)>maxval?vals[i].get(j):maxval;
      }
    }
    xBigArrFloat[] vals1 = new xBigArrFloat[vals.length];
    for(int i = 0; i<vals.length; i++) {
      vals1[i] = new xBigArrFloat(vals[i].length);
      for(long j = 0; j<vals[i].length; j++) {
        // Example: with values from 2 to 12 and normValue 1, the value 7 maps to 0.5.
        d = normValue*(vals[i].get(j) - minval)/(maxval - minval);
        vals1[i].set(j, (float)d);
      }
    }
    return (new Object[]{new double[]{minval,maxval},vals1});
  }
  
  /** Draws 'wanted' distinct random values out of the 'range'
  * @param wanted the number of elements to calculate
  * @param range the values to calculate in: [0:range-1]
  * @param seed the seed of the random generator
  * @return array [wanted] of distinct values
  */
  public static final long[] uniqueVals(int wanted, long range, long seed) {
    // Rejection sampling: a draw equal to an earlier accepted value is discarded and redrawn, and
    // the same seed always gives the same sequence.
    Random rand = new Random(seed);
    long ndouble;
    long [] values = new long[wanted];
    
    for(int ii = 0; ii < wanted; ++ii){
      for(boolean noval = true; noval;){
        noval = false;
        // Ranges that fit in an int use nextInt; larger ones scale nextDouble, and the clamp below
        // keeps the result under range.
        if (range <= Integer.MAX_VALUE)
          ndouble = rand.nextInt((int)range);
        else 
          ndouble = (long) ((double)range * rand.nextDouble());
        if( ndouble >=  range)
          ndouble = range - 1;
        for(int jj = 0; (jj < ii) && !noval; ) {
          if(values[jj++] == ndouble)
            noval = true;
        }
        if( !noval)
          values[ii] = ndouble;
      }
    }
    
    return values; 
  }
  
  /**
   * Stores the thread count on the instance, where zero or less is replaced by the processor
   * count, and builds a new ppps. It then splits [0,pp) into contiguous ranges with pp*i/anzThr.
   * Example: pp=10 and 3 threads give [0,3), [3,6) and [6,10). No two threads write the same ppps
   * index, and the partial sums are added up once all threads have joined.
   */
  private double logLikelihood(int anzThr) {
    this.anzThr = anzThr;
    if (this.anzThr<=0) this.anzThr = Runtime.getRuntime().availableProcessors();
    LogLikelihoodThread[] thr = new LogLikelihoodThread[this.anzThr];
    double likelihood = 0.d;
    ppps = new xBigArrFloat[nn];
    for(int i = 0; i<ppps.length; i++)
      ppps[i] = new xBigArrFloat(pp);
    for(int i = 0; i<this.anzThr; i++) {
      long[] startEnd = new long[]{pp*i/this.anzThr,pp*(i+1)/this.anzThr};
      thr[i] = new LogLikelihoodThread(this, vals, ppps, mues, vars, weights, startEnd);
      thr[i].start();
    }
    // An interrupt during join is swallowed, and the partial sums are added up anyway.
    try {
      for(int i = 0; i<this.anzThr; i++)
        thr[i].join();
    } catch (InterruptedException ex) {}
    for(int i = 0; i<this.anzThr; i++) likelihood += thr[i].likelihood;
    
    return likelihood;
  }
  
  /**
   * Worker that runs the density step over one index range; it shares the parameter arrays with
   * the owner by reference and only writes ppps within its own range.
   */
  private static class LogLikelihoodThread extends Thread {
    public  long pp;
    public  int mm;
    public  int nn;
    
    public  xBigArrFloat[] vals;
    public  xBigArrFloat[] ppps;
    public  double[][]        mues;
    public  double[][][]      vars;
    public  double[]          weights;
    
    public long[]             startEnd;
    public double             likelihood;
    private final xnExpectationMaximizatRevFB   owner;
    
    public LogLikelihoodThread(xnExpectationMaximizatRevFB owner, xBigArrFloat[] vals, xBigArrFloat[] ppps, double[][] mues,  double[][][] vars,         
    double[] weights, long[] startEnd) {
      this.owner = owner;
      this.pp = vals[0].length;
      this.mm = vals.length;
      nn = weights.length;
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
    
    /**
     * Sums the mixture density over the thread's range and stores each point's shares; the val and
     * ppp buffers are reused for every point.
     */
    private double logLikelihood() {
      double likelihood = 0.d;
      float[] val = new float[mm];
      float[] ppp = new float[nn];
      
      for(long i = startEnd[0]; i<startEnd[1]; i++) {
        for(int m = 0; m<mm; m++)
          val[m] = vals[m].get(i);
        double norm = density(val, ppp);
        likelihood += norm;
        for(int n = 0; n<nn; n++)
          ppps[n].set(i, ppp[n]);
      }
      return likelihood;
    }
    
    /** Returns the density of the mixture at 'val'; if 'ppp' is given,
     * it receives the share of each Gauss in that density.
     */
    public double density(float[] val, float[] ppp) {
      double norm = 0.;
      if (ppp != null) { 
        if (mm == 1) {
          //for 1D instead of matrix
          for(int n = 0; n<nn; n++) {
            double dens = densityOfGaussian(val[0], mues[n][0], vars[n][0][0])*weights[n];
            ppp[n] = (float)dens;
            norm += dens;
          }
        } else {
          for(int n = 0; n<nn; n++) {
            double dens = densityOfGaussian(val, mues[n], vars[n])*weights[n];
            ppp[n] = (float)dens;
            norm += dens;
          }
        }
        for(int n = 0; n<nn; n++) 
          ppp[n] = (float)(ppp[n]/norm);
      } else {
        if (mm == 1) {
          //for 1D instead of matrix
          for(int n = 0; n<nn; n++) {
            double dens = densityOfGaussian(val[0], mues[n][0], vars[n][0][0])*weights[n];
            norm += dens;
          }
        } else {
          for(int n = 0; n<nn; n++) {
            double dens = densityOfGaussian(val, mues[n], vars[n])*weights[n];
            norm += dens;
          }
        }
      }
      return norm;
    }
  
  } 
  
  /**
   * Sums the mixture density itself, with no logarithm, over all points and writes each point's
   * component shares into ppps; this sum is the value run uses for its convergence test.
   */
  private double logLikelihood() {
    double likelihood = 0.d;
    float[] val = new float[mm];
    float[] ppp = new float[nn];
    
    for(long i = 0; i<pp; i++) {
      for(int m = 0; m<mm; m++)
        val[m] = vals[m].get(i);
      double norm = density(val, ppp);
      likelihood += norm;
      for(int n = 0; n<nn; n++) ppps[n].set(i, ppp[n]);
    }
    return likelihood;
  }
  
  /** Returns the density of the mixture at 'val'; if 'ppp' is given,
   * it receives the share of each Gauss in that density.
   */
  public double density(float[] val, float[] ppp) {
    double norm = 0.;
    if (ppp != null) { 
      if (mm == 1) {
        //for 1D instead of matrix
        for(int n = 0; n<nn; n++) {
          double dens = densityOfGaussian(val[0], mues[n][0], vars[n][0][0])*weights[n];
          ppp[n] = (float)dens;
          norm += dens;
        }
      } else {
        for(int n = 0; n<nn; n++) {
          double dens = densityOfGaussian(val, mues[n], vars[n])*weights[n];
          ppp[n] = (float)dens;
          norm += dens;
        }
      }
      for(int n = 0; n<nn; n++) 
        ppp[n] = (float)(ppp[n]/norm);
    } else {
      if (mm == 1) {
        //for 1D instead of matrix
        for(int n = 0; n<nn; n++) {
          double dens = densityOfGaussian(val[0], mues[n][0], vars[n][0][0])*weights[n];
          norm += dens;
        }
      } else {
        for(int n = 0; n<nn; n++) {
          double dens = densityOfGaussian(val, mues[n], vars[n])*weights[n];
          norm += dens;
        }
      }
    }
    return norm;
  }
  
  /**
   * Returns p(x) where X ~ N(mu, sigma2)
   */
  public static double densityOfGaussian(float val, double mues, double vars) {
    // Normal density with variance vars. Example: at val equal to the mean and vars = 1, the
    // result is 1/sqrt(2π) ≈ 0.3989.
    return 1.d /Math.sqrt(2*Math.PI*vars)*Math.exp(-(val-mues)*(val-mues)/(2*vars));
  }
  
  
  /**
   * Returns the pdf of the multivariate Gaussian N(mues, vars) at val.
   */
  public static double densityOfGaussian(float[] val, double[] mues, double[][] vars) {
    double det = determinant(vars);
    int dim = val.length;
    float[][] vecWerte = new float[][]{val};
    double[][] vecMu = new double[][]{mues};
    double[][] wert  = subtract(vecWerte, vecMu);
    
    double[][] matInvSigma = invert(vars);
    double[][] matMprod   = multiply(matInvSigma, transpose(wert));
    double[][] matWert    = multiply(wert, matMprod);
    double n = Math.pow(2*Math.PI, dim/2.d) * Math.sqrt(det);
    double d = Math.exp(-0.5 * matWert[0][0]);
    
    return 1/n*d;
  }
  
  // generates random test data
  public void generateRandomPoints(int pp, int mm, int nn, double meanW, double varW, boolean log) {
    this.pp = pp;
    this.mm = mm;
    this.nn = nn;
    
    Random rand = new Random();
    double[][] mue = new double[nn][mm];
    for(int in = 0; in<nn; in++) {
      for(int im = 0; im<mm; im++) {
        mue[in][im] = meanW*rand.nextDouble();
      }
    }
    double[][] var = new double[nn][mm];
    for(int in = 0; in<nn; in++) {
      for(int im = 0; im<mm; im++) {
        var[in][im] = varW*rand.nextDouble();
      }
    }
    double[] ppW = new double[nn];
    for(int i = 0; i<ppW.length; i++) 
      ppW[i] = rand.nextDouble();
    
    if (log) {
      for(int in = 0; in<nn; in++) {
        String msg = xFormat.sprintf("mean %3d:  ", (new xParam()).put(in));
        for(int im = 0; im<mm; im++) {
          msg += xFormat.sprintf("%10f (%10f )  ", (new xParam()).put(mue[in][im]).put(var[in][im]));
        }
        ps.println(msg.trim());
      }
      ps.println();
    }
    
    double[] ppWs = new double[ppW.length];
    double sum = 0;
    for(int i = 0; i<nn; i++)
      sum += ppW[i];
    for(int i = 0; i<nn; i++)
      ppW[i] = ppW[i]/sum;
    sum = 0.;
    // Cumulative weights: for example, 0.2, 0.5 and 0.3 become 0.2, 0.7 and 1.0, so a uniform p of
    // 0.65 selects component 1.
    for(int i = 0; i<nn; i++) {
      sum += ppW[i];
      ppWs[i] = sum;
    }
    vals = new xBigArrFloat[mm];
    for(int m = 0; m<mm; m++) {
      vals[m] = new xBigArrFloat(pp);
    }
    for(long i = 0; i<pp; i++) {
      double p = rand.nextDouble();
      int n = 0;
      while ((ppWs[n] < p) && (n < nn-1)) n++;
      for(int m = 0; m<mm; m++)
        vals[m].set(i, (float)(mue[n][m] + rand.nextGaussian()*Math.sqrt(var[n][m])));
    }
  }
  
  /**
   * Histograms the first dimension over nbin equal bins between its minimum and maximum. Column 0
   * of binw counts every point and column label+1 counts each label, while bin holds each bin's
   * left edge once per series.
   */
  public void plotVals1D(int nbin) {
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    for(long i = 0; i<pp; i++) {
      min = vals[0].get(i)<min?vals[0].get(i):min;
      max = vals[0].get(i)>max?vals[0].get(i):max;
    }
    double[][] bin = new double[nbin][nn+1];
    for(int ii =  0; ii<nbin; ii++) {
      for(int i = 0; i<nn+1; i++) {
        bin[ii][i] = min + (max - min)*ii/nbin;
      }
    }
    double[][] binw = new double[nbin][nn+1];
    for(long i = 0; i<pp; i++) {
      // Rounding maps the minimum to bin 0 and the maximum to bin nbin-1.
      int il = (int)Math.round((nbin-1)*(vals[0].get(i) - min)/(max - min));
      // A point labelled -1 lands in column 0 again, so its bin fails the check below.
      binw[il][clind.get(i)+1]++;
      binw[il][0]++;
    }
    for(int ii = 0; ii<nbin; ii++) {
      double sum = 0;
      for(int in = 1; in<=nn; in++) {
        sum += binw[ii][in];
      }
      // Consistency check: a bin whose total differs from the sum of its label columns is
      // reported.
      binw[ii][0] = binw[ii][0] - sum;
      if (binw[ii][0] != 0.d) {
        ps.println("wrong at "+ii+": "+binw[ii][0]);
      }
    }
    String s = "EM clustering";
    xPlot xp = new xPlot(s);
    xp.unitX = "x";
    xp.unitY = "y";
    xp.labels = null;
    xp.labPos = -1;
    xp.doGrid = true;
    xp.plotBullets = false;
    xp.frame.setThick(2);
    xp.plotVals(bin, binw);
    xp.frame.setSize(700, 700);
    xp.frame.exitOnClose = true;
    for(int i = 0; i<1000; i++) xp.frame.setLocation(20, 20);
  }
  
  public void plotVals2D() {
    // Series index is label+1, so column 0 collects the points labelled -1.
    xBigArrDouble2 valsX = new xBigArrDouble2(pp, nn+1);
    xBigArrDouble2 valsY = new xBigArrDouble2(pp, nn+1);
    for(long i = 0; i<pp; i++) {
      valsX.set(i, clind.get(i)+1, vals[0].get(i));
      valsY.set(i, clind.get(i)+1, vals[1].get(i));
    }
    String s = "EM clustering";
    xPlot xp = new xPlot(s);
    xp.unitX = "x";
    xp.unitY = "y";
    xp.labels = null;
    xp.labPos = -1;
    xp.doGrid = true;
    xp.plotBullets = true;
    xp.frame.setThick(5);
    for(int i = 0; i<valsX.arr.length; i++)
      xp.plotVals(valsX.arr[i], valsY.arr[i]);
    xp.frame.setSize(700, 700);
    xp.frame.exitOnClose = true;
    for(int i = 0; i<1000; i++) xp.frame.setLocation(20, 20);
  }
  
  /** Prints weights, means and variances; 'den' denormalizes them with minmax. */
  public void printMueVarVals(boolean den) {
    double minval = 0;
    double maxval = 1;
    double normval = 1;
    
    if ((minmax != null) && den) {
      minval = minmax[0];
      maxval = minmax[1];
      normval = normValue;
    }
    if (mm == 1) {
      for(int i = 0; i<nn; i++) {
        String msg = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n",
        (new xParam()).put(weights[i]).put(mues[i][0]/normval*(maxval - minval) + minval)
        .put(vars[i][0][0]*Math.pow((maxval - minval)/normval,2)));
        ps.print(msg);
      }
    } else {
      for(int i = 0; i<nn; i++) {
        double[] mue = new double[mm];
        for(int m = 0; m<mm; m++)
          mue[m] = mues[i][m]/normval*(maxval - minval) + minval;
        String msg = xFormat.sprintf("Weight = %9.6f mue = %s var = ", 
        (new xParam()).put( weights[i]).put(toString(mue)));
        ps.print(msg);
        // The padding is as long as the first line's prefix, so later covariance rows line up
        // under the first.
        int len = msg.length();
        String pad = "";
        for(int k = 0; k<len; k++) pad += " ";
        for(int m = 0; m<mm; m++) {
          for(int m1 = 0; m1<mm; m1++) {
            // The mue buffer is reused to hold one scaled covariance row.
            mue[m1] = vars[i][m][m1]*Math.pow((maxval - minval)/normval,2);
          }
          if (m == 0) 
            msg = xFormat.sprintf("%s\n",(new xParam()).put(toString(mue)));
          else msg = xFormat.sprintf("%s%s\n",(new xParam()).put(pad).put(toString(mue)));
          ps.print(msg);
        }
      }
    }
  }
  
  /**
   * Joins the values with ", " and trims the final separator; the array must have at least one
   * element for the trim to work.
   */
  public static String toString(double[] mat) {
    int ny = mat.length;
    String s = "";
    for(int y = 0; y<ny; y++)
       s += xFormat.sprintf("%9.6f, ", (new xParam()).put(mat[y]));
    return s.substring(0, s.length()-2);
  }
  
  /**
   * One line per row with the same formatting, and the final newline is trimmed.
   */
  public static String toString(double[][] mat) {
    int nx = mat[0].length;
    int ny = mat.length;
    String s = "";
    for(int y = 0; y<ny; y++) {
      for(int x = 0; x <nx; x++)
        s += xFormat.sprintf("%9.6f, ", (new xParam()).put(mat[y][x]));
      s = s.substring(0, s.length()-2) + "\n";
    }
    return s.substring(0, s.length()-1);
  }
  
  
  /**
   * Unweighted sample mean and covariance, divided by pp-1; with a single point this divides by
   * zero, which is why initialize uses the identity matrix for one-member clusters.
   */
  public static Object[] covar(xBigArrFloat[] vals) {
    long pp = vals[0].length;
    int mm = vals.length;
    double[] mue = new double[mm];

    if (mm != vals.length) 
      throw new IllegalArgumentException("illegal matrix dimensions "+ vals.length+" instead of "+mm);
    // Every dimension must hold the same number of points.
    for(int i = 0; i<mm; i++)
      if (pp != vals[i].length) 
        throw new IllegalArgumentException("illegal matrix dimensions "+ vals[i].length+" instead of "+pp);
    //mean
    for(int i = 0; i<mm; i++) {
      double sum = 0.d;
      for(long j = 0; j<pp; j++) {
        sum += vals[i].get(j);
      }
      mue[i] = sum/pp;
    }
    double[][] var  = new double[mm][mm];
    for(int i = 0; i<mm; i++) {
      for(int i1 = 0; i1<mm; i1++) {
        double sum = 0.d;
        for(long j = 0; j<pp; j++) {
          sum += (vals[i1].get(j) - mue[i1])*(vals[i].get(j) - mue[i]);
        }
        var[i][i1] = sum / (pp - 1);
      }
    }
    return new Object[]{mue, var};
  }
  
  /**
   * Weighted mean and covariance, both divided by the total weight with no -1 correction. The
   * total weight is returned as a Double so that run can turn it into the component's mixing
   * weight.
   */
  public static Object[] covar(xBigArrFloat[] vals, xBigArrFloat weights) {
    long pp = vals[0].length;
    int mm = vals.length;
    double[] mue = new double[mm];

    if (mm != vals.length) 
      throw new IllegalArgumentException("illegal matrix dimensions "+ vals.length+" instead of "+mm);
    for(int i = 0; i<mm; i++)
      if (pp != vals[i].length) 
        throw new IllegalArgumentException("illegal matrix dimensions "+ vals[i].length+" instead of "+pp);
    //mean
    double sumWeight = 0;
    for(long i = 0; i<pp; i++)
      sumWeight += weights.get(i);
    for(int i = 0; i<mm; i++) {
      double sum = 0.d;
      for(long j = 0; j<pp; j++) {
        sum += weights.get(j)*vals[i].get(j);
      }
      mue[i] = sum/sumWeight;
    }
    double[][] var  = new double[mm][mm];
    for(int i = 0; i<mm; i++) {
      for(int i1 = 0; i1<mm; i1++) {
        double sum = 0.d;
        for(long j = 0; j<pp; j++) {
          sum += weights.get(j)*(vals[i1].get(j) - mue[i1])*(vals[i].get(j) - mue[i]);
        }
        var[i][i1] = sum / (sumWeight);
      }
    }
    return new Object[]{mue, var, new Double(sumWeight)};
  }
  
  /**
   * Identity matrix of size n, used as the starting covariance.
   */
  public static double[][] unity(int n) {
    double[][] unity = new double[n][n];
    for(int i = 0; i<n; i++) unity[i][i] = 1.d;
    return unity;
  }
  
  /**
   * Element-wise a - b; both matrices must have the same shape. In densityOfGaussian, each is a
   * single row.
   */
  public static double[][] subtract(float[][] a, double[][] b) {
    int am = a[0].length;
    int an = a.length;
    int bm = b[0].length;
    int bn = b.length;
    if (am != bm) 
       throw new IllegalArgumentException("illegal horizontal matrix dimensions "+ am+" != "+bm);
    if (an != bn) 
       throw new IllegalArgumentException("illegal vertical matrix dimensions "+ an+" != "+bn);
    
    double[][] mat  = new double[an][am];
    
    for(int i = 0; i<an; i++)
      for(int i1 = 0; i1<bm; i1++)
        mat[i][i1] = a[i][i1] - b[i][i1];
    return mat;
  }
  
  /**
   * Standard matrix product, which requires the column count of a to equal the row count of b; the
   * result has a's rows and b's columns.
   */
  public static double[][] multiply(double[][] a, double[][] b) {
    int am = a[0].length;
    int an = a.length;
    int bm = b[0].length;
    int bn = b.length;
    if (am != bn) 
       throw new IllegalArgumentException("illegal matrix dimensions");
    
    double[][] mat  = new double[an][bm];
    
    for(int i = 0; i<an; i++)
      for(int i1 = 0; i1<bm; i1++) {
        double sum = 0.d;
        for(int k = 0; k<am; k++)
          sum += a[i][k] * b[k][i1];
        mat[i][i1] = sum;
      }
    return mat;
  }
  
  /**
   * Swaps rows and columns; in densityOfGaussian, this turns the difference row into a column.
   */
  public static double[][] transpose(double[][] m) {
    int nx = m[0].length;
    int ny = m.length;
    
    double[][] mat  = new double[nx][ny];
    for(int y = 0; y<ny; y++)
      for(int x = 0; x<nx; x++)
        mat[x][y] = m[y][x];
    return mat;
  }
  
  /**
   * Recursive cofactor expansion, so the work grows factorially with size; this is fine for the
   * small covariance matrices used here. Example: for [[a,b],[c,d]], row 0 gives a*d and row 1
   * gives -c*b.
   */
  public static double determinant(double[][] m)
  {
    int nx = m[0].length;
    int ny = m.length;
    double det = 0;
    if (nx == 1 && ny == 1)
      return m[0][0] ;
    int sign = 1;
    // Laplace expansion along the first column
    for(int x = 0; x<ny; x++) {
    
      double[][] submatrix = getSubmatrix(m, x);
      det +=  sign * m[x][0] * determinant(submatrix);
      sign *= -1;
    }
    
    return det;
  }
  
  /**
   * Returns a copy of m without row x and without column 0, for the cofactor expansion.
   */
  public static double[][] getSubmatrix(double[][] m,int x) {
    int nx = m[0].length;
    int ny = m.length;
    double[][] mat = new double[ny-1][nx-1];
    for(int x0 = 0; x0<x; x0++)
      for(int y = 0; y<nx-1; y++)
        mat[x0][y] = m[x0][y+1];
    for(int x0 = x; x0<ny-1; x0++)
      for(int y = 0; y<nx-1; y++)
        mat[x0][y] = m[x0+1][y+1];
    return mat;
  }
  
  /**
   * Gauss-Jordan inversion in place on a copy. For row k, the first column not yet used whose
   * entry is at least MAXERR in magnitude becomes the pivot. iw marks used columns with k+1, where
   * 0 means unused, and jw records each row's pivot column. Once all rows are done, rows and then
   * columns are swapped back by those records.
   */
  public static double[][] invert(double[][] mat) {
    int nx = mat[0].length;
    int ny = mat.length;
    if (nx != ny) 
      throw new IllegalArgumentException("illegal matrix dimensions ("+ nx+", "+ny+")");

    double[][] mat1 = new double[ny][nx];
    int lu = nx < ny ? nx : ny;
    for(int i = 0; i<ny; i++)
      for(int i1 = 0; i1<nx; i1++)
        mat1[i][i1] = mat[i][i1];

    int[] iw = new int[lu];
    int[] jw = new int[lu];
    for(int k = 0; k<lu; k++) {
      iw[k] = 0;
      jw[k] = 0;
    }

    for(int k = 0; k<lu; k++) {
      int i1 = k;
      int j1;
      //search for the first usable pivot element in row i1
      for(j1 = 0; j1<nx && ((iw[j1] != 0) || (Math.abs(mat1[i1][j1]) < MAXERR)); j1++) ;
      // No usable pivot column was found, so the matrix is treated as singular and an exception is
      // thrown.
      if (j1 == lu) {
        throw new IllegalArgumentException("matrix is not invertable\n"+toString(mat));
      }
      iw[j1] = k+1;
      jw[k] = j1;

      // The pivot is replaced by its reciprocal, and the rest of its row is scaled by the negated
      // reciprocal, ready for elimination.
      mat1[i1][j1] = 1/mat1[i1][j1];
      for(int j = 0; j<nx; j++)
        if (j != j1)
          mat1[i1][j] = -mat1[i1][j]*mat1[i1][j1];

      //Elimination
      for(int i = 0; i<ny; i++)
        for(int k1 = 0; k1<nx; k1++) 
          if (k1 != j1 && i != i1)
            mat1[i][k1] = mat1[i][k1]+mat1[i1][k1]*mat1[i][j1];

      //Column divides by pivot element 
      for(int i0 = 0; i0<ny; i0++)
        if (i0 != i1) mat1[i0][j1] = mat1[i0][j1]*mat1[i1][j1];
    }

    //Change back rows and columns
    for(int k = 0; k<nx; k++)
      iw[k]--;
    // Turns iw from 1-based marks into 0-based row targets, then swaps rows until every row is in
    // place.
    for(int k = 0; k<ny; k++) {
      if (iw[k] != k) {
        int i;
        for(i = k+1; iw[i] != k; i++) ;
        for(int k1 = 0; k1<nx; k1++) {
          double zw = mat1[k][k1];
          mat1[k][k1] = mat1[iw[k]][k1];
          mat1[iw[k]][k1] = zw;
        }
        int zw = iw[k];
        iw[k] = iw[i];
        iw[i] = zw;
      }
    }
    // Swaps columns according to the recorded pivot columns, undoing the column order the pivot
    // search produced.
    for(int k = 0; k<nx; k++) {
      if (jw[k] != k) {
        int i;
        for(i = k+1; jw[i] != k; i++) ;
        for(int k1 = 0; k1<ny; k1++) {
          double zw = mat1[k1][k];
          mat1[k1][k] = mat1[k1][jw[k]];
          mat1[k1][jw[k]] = zw;
        }
        int zw = jw[k];
        jw[k] = jw[i];
        jw[i] = zw;
      }
    }
    return mat1;
  }

}
