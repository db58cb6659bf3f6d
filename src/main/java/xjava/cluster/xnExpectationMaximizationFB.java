package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

/** Expectation-Maximization (EM) clustering.
 * @see KMeansFB
 */
public class xnExpectationMaximizationFB
{    
   /**
    * Default for maxerr, and also the magnitude below which invert rejects a candidate pivot as
    * zero.
    */
   public static final double MAXERR = 1e-7;      // convergence error
   
   /** specify debug mode (0: no, otherwise: yes). */
   public static int debug = 0;
   /**
    * 1 computes the E-step in the calling thread; any other value goes through logLikelihood(int),
    * where 0 or less is replaced by the number of available processors.
    */
   public int anzThr = 1;            // anzThr == 1: no threading
   
   /**
    * initialize and run both reset this from vals.length, so a value set by hand does not change
    * the clustering.
    */
   public long pp;                   // number of vals points
   /**
    * Reset from the first point's length by initialize and run.
    */
   public int mm;                    // number of component dimensions
   /**
    * May change in initialize: it becomes the count of initmeans when those are given, and it
    * shrinks if k-means yields fewer clusters; run then takes it from weights.length.
    */
   public int nn;                    // number of Gaussians
   /**
    * Values above 0 map every component into [0, normValue] with a single minimum and maximum over
    * all values, not one per dimension; run maps means and covariances back afterwards.
    */
   public double normValue = 1;      // normalization range of data values: 0: don't normalize
   public int maxiter = 1024;        // maximum number of iterations
   public int iter;                  // current number of iteration
   /**
    * Any value above 0 makes k-means the initializer even when initmeans is set; 0 or less falls
    * back to initmeans or to random points.
    */
   public int doKmeansMaxIter = 1024; // do k-means clustering up to maxiter iterations (-1: no k-means clustering)
   /**
    * Iteration stops once |(L - Lold) / Lold| of the summed mixture densities is no longer above
    * this value.
    */
   public double maxerr = MAXERR;    // relative convergence error
   public long randomSeed = 0;       // random seed for k-means and random initialization
   /**
    * Above 0, the current sum is printed every doLog passes, and initialization steps and result
    * summaries are printed as well.
    */
   public int doLog = 10;            // log interval in iterations: 0: no
   
   /**
    * When normValue > 0, initialize replaces this reference with a normalized copy, so after
    * cluster() it holds values in [0, normValue], not the caller's data.
    */
   public xBigArrFloat2  vals = null;           // pp x mm single points
   /**
    * Given in original data units; initialize rescales them like the data, and their count sets
    * nn.
    */
   public double[][]    initmeans = null;      // previous mean values (if != null)
   
   /**
    * Rows are rebuilt by each E-step; density() leaves each row holding the weighted component
    * densities divided by their sum, so a row sums to 1 unless that sum was 0.
    */
   public xBigArrFloat2 ppps;  // pp x nn probabilities, that point pp belongs to Gaussian nn

   // clustering result:
   public double[][]    mues;         // nn x mm end result: means
   /**
    * One full mm x mm covariance matrix per component.
    */
   public double[][][]  vars;         // nn x mm x mm end result: variances
   /**
    * After an M-step, each weight is the component's responsibility sum divided by pp.
    */
   public double[]      weights;      // nn weights of gaussians
   /**
    * Holds {min, max} over all values of all points, or null when the data was not normalized;
    * null also tells run and printMueVarVals to skip back-mapping.
    */
   public double[]      minmax;       // minimum, maximum of vals data (if normalized)
   /**
    * For each point, the component with the highest responsibility; -1 when every responsibility
    * of that point is NaN.
    */
   public xBigArrInt    clind;        // cluster indices corresponding to vals points
   // same as above but array of long index arrays:
   public xBigArrLong[] clustInd;
   
   // output stream for diagnostic log
   public static PrintStream ps = System.out;
   
   
   //===============================================================================
   // debugging main method:
   public static void main(String[] args)
   {
      // A single argument selects the debugging case; a non-numeric argument leaves debug at 0,
      // and then neither case runs.
      if      (args.length == 1)
      {
         try
         {
            debug = Integer.parseInt(args[0]);
         }
         catch (Exception ex)
         {
         }
      }
      
      // debugging:
      if      (debug == 1) // 1D case
      {   
         xnExpectationMaximizationFB xem = new xnExpectationMaximizationFB();
         
         ps.println("debug multivariate EM, 1D:");
         ps.println("--------------------------");
         
         int     iseed = 0; int maxiter = 1024; int doLog = 10;
         // initialize resets pp to the number of rows read, so this value only decides whether the
         // points are listed below.
         int nn = 4;   xem.pp = 1024*4;   xem.mm = 1;
         float[][] vals1 = xTextFileReader.readDataF("E:/Data/user/xjava/cluster/Tables/xPoints2.txt");
         if (xem.pp <= 64)
         {
            for (int p=0; p<xem.pp; p++)
            {
                  ps.print(xFormat.sprintf("%8d:  %10f\n", new xParam().put(p).put(vals1[p][0])));
            }
         }
         // Wraps the rows read from the text file; cluster() then runs with default fields apart
         // from nn, initmeans and maxerr, so k-means initialization is used.
         xem.vals = new xBigArrFloat2 (vals1);
         // initialize by random points, by kmeans followed by em or by provided values
         double[][] initmeans1 = null; double[][] means = initmeans1;

         double normValue = 100; double maxerr = MAXERR;
         
         xem.initmeans = means; xem.maxerr = maxerr;  xem.nn = nn;    

         int plotBins = 128;
         // The histogram reads clind, so the plot has to follow a completed cluster().
         xem.cluster();
         xem.plotVals1D(plotBins);
      }
      else if (debug == 2) // 2D case
      {   
         xnExpectationMaximizationFB xem = new xnExpectationMaximizationFB();
         
         ps.println("debug multivariate EM, 2D:");
         ps.println("--------------------------");
         
         int     iseed = 0; int maxiter = 1024; int doLog = 10;
         int nn = 4;   xem.pp = 1024;      xem.mm = 2;
         float[][] vals2 = xTextFileReader.readDataF("E:/Data/user/xjava/cluster/Tables/xPoints1.txt");
         // Here pp follows the file length, so a small file gets listed point by point.
         if (vals2 != null) xem.pp = vals2.length;
         if (xem.pp <= 64)
         {
            for (int p=0; p<xem.pp; p++)
            {
                  String line = xFormat.sprintf("%8d:  ", new xParam().put(p));
                  for (int k=0; k<xem.mm; k++)
                  {
                     line += xFormat.sprintf("%10f  ", new xParam().put(vals2[p][k]));
                  }
                  ps.println(line);
            }
         }
         xem.vals = new xBigArrFloat2 (vals2);
         double[][] initmeans2 = null; double[][] means = initmeans2;

         double normValue = 100; double maxerr = MAXERR;
         
         xem.initmeans = means; xem.maxerr = maxerr;  xem.nn = nn;    

         xem.cluster();
         
         int[] clsMult = xem.clind.get()[0];

         // Plots the first two components of each point, grouped by its cluster index.
         xem.plotVals2D();
      }
   }
   
   // constructors and cluster methods:
   //===================================================================        
    public xnExpectationMaximizationFB() {}
    /**
     * The xBigArrDouble2 constructors store a float copy made by double2float; the xBigArrFloat2
     * ones keep the caller's reference, which initialize replaces with a normalized copy when
     * normValue > 0.
     */
    public xnExpectationMaximizationFB (xBigArrDouble2 vals, int nn)                                              {this.vals  = double2float (vals);  this.nn = nn;}
    public xnExpectationMaximizationFB (xBigArrFloat2  vals, int nn)                                                 {this.vals  = vals;                 this.nn = nn;}
    public xnExpectationMaximizationFB (xBigArrDouble2 vals, int nn, int anzThr)                                  {this.vals  = double2float (vals);  this.nn = nn; this.anzThr = anzThr;}
    public xnExpectationMaximizationFB (xBigArrFloat2  vals, int nn, int anzThr)                                     {this.vals  = vals;                 this.nn = nn; this.anzThr = anzThr;}
    public xnExpectationMaximizationFB (xBigArrDouble2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
                                           {this.vals  = double2float (vals);  this.nn = nn; this.normValue = normValue; this.initmeans = initmeans; this.doKmeansMaxIter = doKmeansMaxIter; this.randomSeed = randomSeed; this.maxiter = maxiter; this.maxerr = maxerr; this.doLog = doLog;}
    public xnExpectationMaximizationFB (xBigArrFloat2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
                                           {this.vals     = vals;              this.nn = nn; this.normValue = normValue; this.initmeans = initmeans; this.doKmeansMaxIter = doKmeansMaxIter; this.randomSeed = randomSeed; this.maxiter = maxiter; this.maxerr = maxerr; this.doLog = doLog;}
    public xnExpectationMaximizationFB (xBigArrDouble2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
                                           {this.vals  = double2float (vals);  this.nn = nn; this.normValue = normValue; this.initmeans = initmeans; this.doKmeansMaxIter = doKmeansMaxIter; this.randomSeed = randomSeed; this.maxiter = maxiter; this.maxerr = maxerr; this.doLog = doLog; this.anzThr = anzThr;}
    public xnExpectationMaximizationFB (xBigArrFloat2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
                                           {this.vals     = vals;              this.nn = nn; this.normValue = normValue; this.initmeans = initmeans; this.doKmeansMaxIter = doKmeansMaxIter; this.randomSeed = randomSeed; this.maxiter = maxiter; this.maxerr = maxerr; this.doLog = doLog; this.anzThr = anzThr;}
    /**
     * Float initial means are widened to doubles so the rest of the class works on one type.
     */
    public xnExpectationMaximizationFB (xBigArrFloat2 vals, int nn, double normValue, float[][] initmeans , int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
                                           {double[][] initmeansd = float2double (initmeans); this.vals = vals; this.nn = nn; this.normValue = normValue; this.initmeans = initmeansd; this.doKmeansMaxIter = doKmeansMaxIter; this.randomSeed = randomSeed; this.maxiter = maxiter; this.maxerr = maxerr; this.doLog = doLog; this.anzThr = anzThr;}

    // cluster: clustering in one step
    //===================================================================================================================
    public static Object[] cluster(xBigArrDouble2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
    {
       xBigArrFloat2 valsf = double2float (vals);
       xnExpectationMaximizationFB xEM = new xnExpectationMaximizationFB();
       // normValue passes through a float cast here, so in this helper it is rounded to float
       // precision.
       xEM.vals = valsf; xEM.nn = nn; xEM.normValue = (float)normValue; xEM.initmeans = initmeans;
       xEM.doKmeansMaxIter = doKmeansMaxIter; xEM.randomSeed = randomSeed; xEM.maxiter = maxiter;
       xEM.maxerr   = maxerr; xEM.doLog    = doLog;
       xEM.cluster();

       // Result order is clind, ppps, mues, vars, weights, iteration count; if run() threw inside
       // cluster(), clind is still null on this fresh instance.
       return (new Object[] {xEM.clind,      // clusters indices for all data points
                             xEM.ppps,       // [p][i]: probabilities for datapoint p to belong to cluster i
                             xEM.mues,       // means of the clusters
                             xEM.vars,       // variances of the clusters
                             xEM.weights,    // weights of gaussians
                             new Integer (xEM.iter)});
    }
    public static Object[] cluster(xBigArrDouble2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
    {
       xBigArrFloat2 valsf = double2float (vals);
       xnExpectationMaximizationFB xEM = new xnExpectationMaximizationFB();
       xEM.vals = valsf; xEM.nn = nn; xEM.normValue = (float)normValue; xEM.initmeans = initmeans;
       xEM.doKmeansMaxIter = doKmeansMaxIter; xEM.randomSeed = randomSeed; xEM.maxiter = maxiter;
       xEM.maxerr   = maxerr; xEM.doLog = doLog; xEM.anzThr = anzThr;
       xEM.cluster();

       return (new Object[] {xEM.clind,      // clusters indices for all data points
                             xEM.ppps,       // [p][i]: probabilities for datapoint p to belong to cluster i
                             xEM.mues,       // means of the clusters
                             xEM.vars,       // variances of the clusters
                             xEM.weights,    // weights of gaussians
                             new Integer (xEM.iter)});
    }
    public static Object[] cluster(xBigArrFloat2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
    {
       xnExpectationMaximizationFB xEM = new xnExpectationMaximizationFB();
       xEM.vals = vals; xEM.nn = nn; xEM.normValue = normValue; xEM.initmeans = initmeans;
       xEM.doKmeansMaxIter = doKmeansMaxIter; xEM.randomSeed = randomSeed; xEM.maxiter = maxiter;
       xEM.doLog  = doLog; xEM.maxerr  = maxerr;
       xEM.cluster();

       return (new Object[] {xEM.clind,      // clusters indices for all data points
                             xEM.ppps,       // [p][i]: probabilities for datapoint p to belong to cluster i
                             xEM.mues,       // means of the clusters
                             xEM.vars,       // variances of the clusters
                             xEM.weights,    // weights of gaussians
                             new Integer (xEM.iter)});
    }
    /**
     * Returns null for null input.
     */
    public static float[][] double2float (double[][] vals)
    {
       float[][] valsf = null;
       if (vals != null)
       {
          valsf = new float[vals.length][];
          for (int i=0; i<vals.length; i++)
          {
             // Each row is sized from the first row while the copy loop uses its own length, so
             // all rows are expected to share one length.
             valsf[i] = new float[vals[0].length];
             for (int j=0; j<vals[i].length; j++) valsf[i][j] = (float)vals[i][j];
          }
       }
       return valsf;
    }
    public static double[][] float2double (float[][] vals)
    {
       double[][] valsd = null;
       if (vals != null)
       {
          valsd = new double[vals.length][];
          for (int i=0; i<vals.length; i++)
          {
             valsd[i] = new double[vals[0].length];
             for (int j=0; j<vals[i].length; j++) valsd[i][j] = vals[i][j];
          }
       }
       return valsd;
    }
    /**
     * Here each row's length follows its source row.
     */
    public static xBigArrFloat2 double2float (xBigArrDouble2 vals)
    {
       xBigArrFloat2 valsf = null;
       if (vals != null)
       {
          valsf = new xBigArrFloat2 (vals.length);
          for (long i=0; i<vals.length; i++)
          {
             valsf.set(i, new float[vals.get(i).length]);
             for (int j=0; j<vals.get(i).length; j++) valsf.set(i, j, (float)vals.get(i, j));
          }
       }
       return valsf;
    }
    public static xBigArrDouble2 float2double (xBigArrFloat2 vals)
    {
       xBigArrDouble2 valsd = null;
       if (vals != null)
       {
          valsd = new xBigArrDouble2 (vals.length);
          for (long i=0; i<vals.length; i++)
          {
             valsd.set (i, new double[vals.get(i).length]);
             for (int j=0; j<vals.get(i).length; j++) valsd.set (i, j, (double)vals.get(i, j));
          }
       }
       return valsd;
    }
    /**
     * Unlike the other static helpers, this one clusters copies of the points and initial means
     * rather than the caller's arrays.
     */
    public static Object[] cluster(xBigArrFloat2 vals, int nn, double normValue, double[][] initmeans, int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
    {
       // clone arguments
       ////////////////
       xBigArrFloat2   vals1 = new xBigArrFloat2  (vals.length, vals.get (0).length);   for (long i=0; i<vals.length; i++)
       {
          for (int k=0; k<vals.get (i).length; k++)
          {
             vals1.set (i, k, vals.get (i,k));
          }
       }
       
       double[][] means = null;
       if (initmeans != null)
       {
          means = new double[initmeans.length][initmeans[0].length];
          for (int i=0; i<initmeans.length; i++)
          {
             for (int k=0; k<initmeans[i].length; k++) means[i][k] = initmeans[i][k];
          }
       }   

       xnExpectationMaximizationFB xEM = new xnExpectationMaximizationFB();
       xEM.vals = vals1; xEM.nn = nn; xEM.normValue = normValue; xEM.initmeans = means;
       xEM.doKmeansMaxIter = doKmeansMaxIter; xEM.randomSeed = randomSeed; xEM.maxiter = maxiter;
       xEM.doLog  = doLog;
       xEM.maxerr   = maxerr; xEM.anzThr = anzThr;
       xEM.cluster();

       return (new Object[] {xEM.clind,      // clusters indices for all data points
                             xEM.ppps,       // [p][i]: probabilities for datapoint p to belong to cluster i
                             xEM.mues,       // means of the clusters
                             xEM.vars,       // variances of the clusters
                             xEM.weights,    // weights of gaussians
                             new Integer (xEM.iter)});
    }
    
    /**
     * Runs initialize() and then run(). An IllegalArgumentException from run(), for example a
     * singular covariance in invert, ends clustering with a printed message instead of
     * propagating; exceptions from initialize() are not caught.
     */
    public void cluster()
    {

      initialize();      
      if (doLog > 0)
      {
         ps.println ("initialize:");
         // Means are still in normalized units at this point, so they are mapped back for
         // printing.
         printMueVarVals (true);     // true: map normalized values back for printing
      } 
      
      try
      {
         run();
      }
      catch (IllegalArgumentException ex)
      {
          // determinant of variance matrix = 0:
          ps.println ("******** sorry, clustering failed... ******** " + ex);
          
          // Returning leaves mues, vars and weights as the last M-step made them, while clind and
          // clustInd are not set by this call.
          return;
      }
      // Per-point listings are limited to data sets of at most 64 points.
      if (doLog > 0 && pp <= 64)
      {
         for (long i=0; i<pp; i++)
         {
            String line = xFormat.sprintf ("ID%4d:%4d    pp: (", new xParam().put(i).put (clind.get(i)));
            ps.print (line);
            String probs = "";
            for (int j=0; j<nn; j++)
            {
               probs += xFormat.sprintf ("%12e, ", new xParam().put (ppps.get (i, j)));
            }
            ps.println (probs.substring(0, probs.length()-2) + " )");
         }
      }
      if (doLog > 0)
      {
         ps.println ("run:");
         printMueVarVals (false);     // false: values are already mapped back
         ps.println ("iterations: " + iter);
      }
    }
    
    // initialize:
    //====================================================
    public void initialize()
    {
        // Must run before run(): it sizes the result arrays and sets vals, nn and minmax, which
        // run() reads.
        pp = vals.length;
        mm = vals.get (0).length;
        if (initmeans != null)
        {
           if (initmeans.length < nn)
           {
              nn = initmeans.length;
           }
        }
        // With initial means given, nn becomes their count whether it was larger or smaller, and
        // their dimension must equal mm.
        if (initmeans != null)
        {
           nn = initmeans.length;
           if (mm != initmeans[0].length) throw new IllegalArgumentException ("illegal mean value dimensions " + initmeans[0].length + " instead of "+   mm);
        }
  	     // results:
        mues    = new double[nn][mm];
        vars    = new double[nn][mm][mm];
        weights = new double[nn];
        minmax  = null;
        
        if (normValue > 0.0)
        {
           // normalize:
           if (doLog > 0) ps.println ("normalize data values");
           Object[] result = normalize (vals, normValue);
           minmax = (double[])result[0]; vals = (xBigArrFloat2)result[1];
           // Keeps a separate two-element copy of the range for later back-mapping.
           minmax = new double[] {minmax[0], minmax[1]};
        }
        
        // k-means takes precedence over provided means; it runs on the already normalized vals.
        if (doKmeansMaxIter > 0) // kmeans clustering up to maxiter iterations
        {
           if (doLog > 0) ps.println ("initialize EM by k-means clustering");
           
           // use kmeans clustering to assign initial covariance values and initial means and weights:
           KMeansFB kmeans = new xBenchmarkedKMeansFB (vals, nn, doKmeansMaxIter, randomSeed);
           kmeans.run();
          
           ClusterFB[] clusters = kmeans.getClusters();
           xBigArrLong[] clustind = new xBigArrLong[clusters.length];
           for (int i=0; i<clustind.length; i++)
           {
              clustind[i]  = clusters[i].getMemberIndexes();
           }
          
           // nn shrinks to the number of clusters returned when that is smaller, and the result
           // arrays are reallocated to match.
           int nnn = clustind.length; nnn = nnn < nn ? nnn : nn;
           if (nnn < nn)
           {
              nn = nnn;
              mues = new double[nnn][mm];
              vars = new double[nnn][mm][mm];
              weights = new double[nnn];
           }

           // use kmeans results:
           for (int i=0; i<nn; i++)
           {
              // Gathers the member points of cluster i from vals, using the member indexes
              // reported by k-means.
              xBigArrFloat2 clustvalsf  = new xBigArrFloat2 (clustind[i].length, mm);
              for (long j=0; j<clustind[i].length; j++)
              {
                 for (int k=0; k<mm; k++) clustvalsf.set (j, k, vals.get (clustind[i].get (j), k));
              }

              // Unweighted sample covariance, divided by n-1. A cluster with one member starts
              // with the unit matrix instead, and an empty cluster throws.
              Object res[] = covar (clustvalsf);

              // Every component starts with the same weight 1/nn, whatever its cluster size.
              weights[i] = (1.0)/(double)nn;

              mues[i]    = (double[])      res[0];
              vars[i]    = clustind[i].length > 1 ? (double[][]) res[1] : unity (mm);
           }
        }
        else if (initmeans != null)
        {
           if (doLog > 0) ps.println ("initialize EM by provided mean values");
           // use provided mean values:
           ///////////////////////////
           // normalize initial means:
           double minv = minmax == null ? 0.0 : minmax[0];
           double maxv = minmax == null ? 1.0 : minmax[1];
           for (int i=0; i<nn; i++)
           {
              for (int k=0; k<mm; k++)
              {
                 // Maps the provided means into the same [0, normValue] range as the data (kept as
                 // given if the data is not normalized), so distances can be compared.
                 mues[i][k] = minmax == null ? initmeans[i][k] : normValue * (initmeans[i][k]-minv)/(maxv-minv);
              }
           }
           
           // Each mean is then replaced by its nearest data point by squared Euclidean distance
           // and starts with a unit covariance; on ties the lowest point index wins because of the
           // strict comparison.
           for (int i=0; i<nn; i++)
           {
              weights[i] = (1.0)/(double)nn;

              // search closest point pos. to i. mean
              long iclose = 0;
              double dclose = Double.MAX_VALUE;
              for (long p=0; p<pp; p++)
              {
                 double d = 0.0;
                 for (int k=0; k<mm; k++)
                 {
                    d += (vals.get(p, k)-mues[i][k])*(vals.get(p, k)-mues[i][k]);
                 }
                 if (d < dclose)
                 {
                    iclose = p;
                    dclose = d;
                 }
              }
              for (int k=0; k<mm; k++) mues[i][k] = vals.get(iclose, k);
              vars[i]   = unity (mm);
           }
        }
        else
        {
           if (doLog > 0) ps.println ("initialize EM by random mean values");
           
           // assign nn random vector values as initial mean values:
           long[] ip = uniqueVals (nn, pp, randomSeed);
           // Picks nn distinct point indices from randomSeed, so the same seed gives the same
           // start; this needs nn <= pp.
           for (int i=0; i<nn; i++)
           {
              weights[i] = (1.0)/(double)nn;
              for (int k=0; k<mm; k++) mues[i][k] = vals.get (ip[i], k);
              vars[i]   = unity (mm);
           }
        }
    }

    //======================================================================================
    // run:
    public void run()
    {
        // Takes all sizes from the current arrays, so it expects initialize() or equally filled
        // fields beforehand; nn follows weights.length.
        pp = vals.length;
        mm = vals.get (0).length;
        nn = weights.length;

        iter = 0;
        ppps = new xBigArrFloat2 (pp, nn);
        // Starting from Double.MAX_VALUE makes the first relative change about 1, so at least one
        // M-step runs unless maxerr is about 1 or more, or maxiter is 0.
        double logLL = Double.MAX_VALUE; double logll, oldLogLL = -logLL; double maxerr = this.maxerr;
        do
        {
           if (doLog > 0)
           {
              if (iter%doLog == 0)
              {
                 // At iteration 0 the printed value is the starting Double.MAX_VALUE, because the
                 // sum is only computed below.
                 String line = xFormat.sprintf ("Iteration %2d: LL = %12.6f\n", new xParam().put(iter).put (logLL));
                 ps.print (line);
              }
           }
           oldLogLL = logLL;
           // E-step: fills ppps and returns the sum of all points' mixture densities.
           if (anzThr == 1) logLL = logLikelihood();
           else             logLL = logLikelihood (anzThr); // multithreading
           // relative convergence:
           logll = Math.abs ((logLL - oldLogLL) / oldLogLL);
           // The loop ends on this same test, so the final pass runs only the E-step and ppps then
           // matches the final parameters. Example: a previous sum of 200 and a new one of
           // 200.00001 give 5e-8, below the default 1e-7, so no update follows and the loop ends.
           if (logll > maxerr && iter < maxiter)
           {
             // M-step: refits each component from all points, weighted by that component's
             // responsibility column.
             for (int i=0; i<nn; i++)
             {
                xBigArrFloat ppi = new xBigArrFloat (pp);
                for (long j=0; j<pp; j++) ppi.set (j, ppps.get (j, i));
                Object[] res = covar (vals, ppi);
                mues[i] = (double[])      res[0];
                vars[i] = (double[][])    res[1];
                // The weighted covar returns the responsibility sum as its third entry; dividing
                // it by pp gives the component's share of the points.
                weights[i] = ((Double)res[2]).doubleValue() / (double)pp;
             }
           }
           // iter counts every pass, including the final E-step-only pass; with maxiter 0 the loop
           // runs once and iter becomes 1.
           iter++;
        }
        while (logll > maxerr && iter < maxiter);
        
        clind = new xBigArrInt (pp);
        for (long j=0; j<pp; j++)
        {
           // Starting below any probability lets the first non-NaN entry win; if all entries are
           // NaN, the point stays at -1.
           double probmax = -1; clind.set (j, -1);
           for (int i=0; i<nn; i++)
           {
              // ignore NaN:
              if (new Double (ppps.get (j, i)).isNaN()) continue;
              // Strict > keeps the lower component index on ties.
              if (ppps.get (j, i) > probmax)
              {
                 probmax = ppps.get (j, i); clind.set (j, i);
              }
           }
        }
        // clind2clustind leaves clind entries below 0 out of every cluster, because it uses them as
        // array indices.
        clustInd = clind2clustind (clind);

        // Maps means back with x / normValue * (max - min) + min. Example: normValue 100, range
        // [10, 30] and stored mean 50 give 20.
        if (minmax != null)
        {
           double minv = minmax[0];
           double maxv = minmax[1];
           double norm = normValue;
           for (int i=0; i<nn; i++)
           {
              for (int k=0; k<mm; k++)
              {
                 mues[i][k] = mues[i][k]/norm*(maxv-minv) + minv;
                 for (int l=0; l<mm; l++)
                 {
                    // Each covariance entry scales with the square of the value scale.
                    // Example: normValue 100, range [10, 30], stored variance 25 gives
                    // 25*(20/100)^2 = 1.
                    double varkl = (maxv-minv)/norm;
                    vars[i][k][l] = vars[i][k][l]*varkl*varkl;
                 }
              }
           }
        }
    }
    
    // clind2clustind:
    public static xBigArrLong[] clind2clustind (xBigArrInt clind)
    {
       // find number of different indices
       int nindclind = 0;
       // The group count is the largest index plus one, so indices that never occur still get an
       // empty group. Example: clind {1, 0, 1, -1} gives two groups, {1} and {0, 2}.
       for (long i=0; i<clind.length; i++)
       {
          int clind_i;
          if ((clind_i = clind.get(i)) > nindclind) nindclind = clind_i;
       }
       nindclind++;
       
       // count
       long[] clusterSizes = new long[nindclind];
       for (long i=0; i<clind.length; i++)
       {
          // A negative entry, such as an unassigned -1 from run, is left out of every cluster.
          if (clind.get(i) >= 0) clusterSizes[clind.get(i)]++;
       }
       
       xBigArrLong[] clustind = new xBigArrLong[nindclind];
       // Groups are sized from the counts, so each slot is filled exactly once below.
       for (int i=0; i<nindclind; i++) clustind[i] = new xBigArrLong (clusterSizes[i]);

       long[] clusterIndices = new long[nindclind];
       for (long i=0; i<clind.length; i++)
       {
          int ind = clind.get(i);
          if (ind < 0) continue;
          // clusterIndices tracks the next free slot of each group, so members stay in ascending
          // point order.
          clustind[ind].set (clusterIndices[ind]++, i);
       }
       return clustind;
    }
    
    /**
     * Maps all values linearly into [0, normValue] with one global min and max and returns
     * {double[]{min, max}, normalized copy}, leaving the input unchanged. Example: range [10, 30],
     * normValue 100 and value 15 give 25.
     */
    public static Object[] normalize (xBigArrFloat2 vals, double normValue)
    {
       double minv = Double.MAX_VALUE; double maxv = -Double.MAX_VALUE;
       for (long i=0; i<vals.length; i++)
       {
          float[] vali = (float[])vals.get (i);
          for (int j=0; j<vali.length; j++)
          {
             minv = vali[j] < minv ? vali[j] : minv;
             maxv = vali[j] > maxv ? vali[j] : maxv;
          }
       }
       
       xBigArrFloat2 valsnorm = new xBigArrFloat2 (vals.length);
       for (long i=0; i<vals.length; i++)
       {
          float[] valsnormi = new float[vals.get(i).length];
          for (int j=0; j<vals.get(i).length; j++)
          {
             valsnormi[j] = (float)((normValue * (vals.get(i, j) - minv)) / (maxv - minv));
          }
          valsnorm.set(i, valsnormi);
       }
       
       return (new Object[]  {(new double[] {minv, maxv}),
                              valsnorm});
    }
    
   // uniqueVals: return n unique random non-negative long values lower than maxval
   //===================================================================
   public final static long[] uniqueVals (int n, long maxval, long seed)
   {
      // Rejection sampling: each draw is retried until it differs from all earlier picks, so n
      // must not exceed maxval or the loop cannot finish.
      Random rangen = new Random (seed);
      long[] ip = new long[n];
      for (int i=0; i<n; i++)
      {
         boolean ok;
         do
         {
            ok = true; long ri;
            // nextInt covers ranges that fit in an int; larger ranges scale nextDouble instead.
            if (maxval <= Integer.MAX_VALUE) ri = rangen.nextInt ((int) maxval);
            else                             ri = (long)(maxval * rangen.nextDouble());
            // Keeps the scaled double draw below maxval.
            if (ri >= maxval) ri = maxval - 1;
            int j = 0;
            // Linear scan over earlier picks, so the total cost grows with the square of n.
            while (j < i && ok)
            {
               if (ip[j++] == ri) ok = false;
            }
            if (ok) ip[i] = ri;
         }
         while (!ok);
      }
      return ip;
   }

   
   // logLikelihood with threads:
   //===============================================================
    private double logLikelihood (int anzThr)
    {
       // Stores the resolved thread count in the field, so later calls reuse it.
       this.anzThr = anzThr;
       
       if (this.anzThr <= 0) this.anzThr = Runtime.getRuntime ().availableProcessors();
       
       LogLikelihoodThread[] thr = new LogLikelihoodThread[this.anzThr];
       double loglik = 0.0;
       long[] startEnd = null;
       // Rows stay null until each worker sets the rows of its own range.
       ppps = new xBigArrFloat2 (pp);
       for (int i=0; i<this.anzThr; i++)
       {
          // Splits [0, pp) into contiguous ranges with integer division. Example: pp 10 with 3
          // threads gives [0,3), [3,6), [6,10), so each point falls in exactly one range.
          startEnd = new long[] {i*pp/this.anzThr, (i+1)*pp/this.anzThr};
          thr[i] = new LogLikelihoodThread (this, vals, ppps, mues, vars, weights, startEnd);
          thr[i].start();
       }
       try
       {
          // Partial sums are read only after every worker has finished.
          for (int i=0; i<this.anzThr; i++) thr[i].join();
       }
       catch (InterruptedException ex)
       {}
       for (int i=0; i<this.anzThr; i++)
       {
          // Adds the partial sums in thread order.
          loglik += thr[i].likelihood;
       }
       return loglik;
    }

   //===============================================================
   // private loglikelihood thread:
   private static class LogLikelihoodThread extends Thread
   {
     private final xnExpectationMaximizationFB owner;
     /**
      * Sizes come from the arrays passed in, as in the outer class.
      */
     public long pp;
     public int mm;
     public int nn;
     public xBigArrFloat2   vals;
     public xBigArrFloat2   ppps;
     public double[][]      mues;
     public double[][][]    vars;
     public double[]        weights;
     public long[]          startEnd;

     /**
      * Partial sum of mixture densities over this thread's range, read by the caller after join.
      */
     public double          likelihood;
     
     // constructor
     public LogLikelihoodThread (xnExpectationMaximizationFB xem, xBigArrFloat2 vals, xBigArrFloat2 ppps, double[][] mues, double[][][] vars, double[] weights, long[] startEnd)
     {
        owner = xem;
        
        pp = vals.length;
        mm = vals.get (0).length;
        nn = weights.length;
        this.vals = vals;
        // These fields hold the caller's array references, so the thread reads the current
        // parameters and writes into the shared ppps.
        this.ppps = ppps;
        this.mues = mues;
        this.vars = vars;
        this.weights = weights;
        this.startEnd = startEnd;
     }
     
     // start
     public void run()
     {
        likelihood += logLikelihood();
     }
     
     private double logLikelihood()
     {
         double loglik = 0.0;
         for (long i=startEnd[0]; i<startEnd[1]; i++)
         {
            // Gives each point of the range a fresh row for density to fill.
            ppps.set (i, new float[nn]);
            loglik += density (vals.get (i), ppps.get (i));
         }
         return loglik;
     }
    

    //=========================================================================================
    // mixture gaussian density of data from several gaussian functions, return sum:
    //========================================================================================
    public double density (float[] data, float[] ppsi)
    {
       // Same computation as the outer density, but on the references captured at construction.
       double plx = 0.0;
       if (ppsi != null)
       {
          double[] ppara = new double[nn];

          // mult. var.:
          if (mm == 1)
          {
             for (int i=0; i<nn; i++)
             {
                ppara[i] = weights[i]*densityOfGaussian (data[0], mues[i][0], vars[i][0][0]);
                ppsi[i] = (float)ppara[i];      // & return in ppsi
                plx      += ppara[i];
             }
          }
          else
          {
             for (int i=0; i<nn; i++)
             {
                ppara[i] = weights[i]*densityOfGaussian (data, mues[i], vars[i]);
                ppsi[i] = (float)ppara[i];      // & return in ppsi
                plx      += ppara[i];
             }
          }

          for (int i=0; i<nn; i++)    // normalize ppps densities for each p summing up to 1
          {
             ppsi[i] = (float)(ppsi[i] / plx);
          }
       }
       else
       {
          // mult. var., return plx without saving ppsi:
          if (mm == 1)
          {
             for (int i=0; i<nn; i++) plx += weights[i]*densityOfGaussian (data[0], mues[i][0], vars[i][0][0]);
          }
          else
          {
             for (int i=0; i<nn; i++) plx += weights[i]*densityOfGaussian (data, mues[i], vars[i]);
          }
       }
      return plx;
    }

   }
    
    /**
     * Single-threaded E-step: gives every point a new responsibility row and adds up the mixture
     * densities returned by density.
     */
    private double logLikelihood()
    {
        double loglik = 0.0;
        ppps = new xBigArrFloat2 (pp);
        for (long i=0; i<pp; i++)
        {
           ppps.set (i, new float[nn]);
           loglik += density (vals.get (i), ppps.get(i));
        }
        return loglik;
    }

    //=========================================================================================
    // mixture gaussian density of data from several gaussian functions, return sum:
    //========================================================================================
    public double density (float[] data, float[] ppsi)
    {
       // Returns the point's mixture density, the sum over i of weights[i] times the component
       // density; when a row is given, it also stores each component's share of that sum in the
       // row.
       double plx = 0.0;
       if (ppsi != null)
       {
          double[] ppara = new double[nn];

          // mult. var.:
          if (mm == 1)
          {
             // With one dimension the scalar formula is used instead of the matrix route.
             for (int i=0; i<nn; i++)
             {
                ppara[i] = weights[i]*densityOfGaussian (data[0], mues[i][0], vars[i][0][0]);
                ppsi[i] = (float)ppara[i];      // & return in ppsi
                plx      += ppara[i];
             }
          }
          else
          {
             for (int i=0; i<nn; i++)
             {
                ppara[i] = weights[i]*densityOfGaussian (data, mues[i], vars[i]);
                ppsi[i] = (float)ppara[i];      // & return in ppsi
                plx      += ppara[i];
             }
          }

          for (int i=0; i<nn; i++)    // normalize ppps densities for each p summing up to 1
          {
             // If every weighted density is 0, each entry becomes 0/0, which is NaN; run skips NaN
             // entries when choosing clind.
             ppsi[i] = (float)(ppsi[i] / plx);
          }
       }
       else
       {
          // mult. var., return plx without saving ppsi:
          if (mm == 1)
          {
             // Without a row, only the sum is returned.
             for (int i=0; i<nn; i++) plx += weights[i]*densityOfGaussian (data[0], mues[i][0], vars[i][0][0]);
          }
          else
          {
             for (int i=0; i<nn; i++) plx += weights[i]*densityOfGaussian (data, mues[i], vars[i]);
          }
       }
      return plx;
    }

   //==============================================================================
   // 1D densityOfGaussian for given data point with mean mue and variance var
   //==============================================================================
   public static double densityOfGaussian (float data, double mue, double var)
   {
     // Normal density exp(-(x - mue)^2 / (2 var)) / sqrt(2 pi var); example: x equal to mue with
     // var 1 gives about 0.3989.
     return((1.0/(Math.sqrt(2.0*Math.PI*var)))*Math.exp(-1.0*(data-mue)*(data-mue)/(2.0*var)));
   }
    
   //==============================================================================
   // mm-float densityOfGaussian for given mm-d data point data[mm] from gaussian i (0,...,N-1)
   // defined by parameters mue[mm] and var[mm][mm]
   //==============================================================================
   public static double densityOfGaussian (float[] data, double[] mue, double[][] var)
   {
      //                (1.0/                 ((twoPi                       )^(mm/2.0)* Sqr(Det[var])))*Exp[                                  -1/2*(data - mue).Inverse[var].(data - mue)];
      double det = determinant (var);
      // Multivariate normal density; a var with no usable pivot makes invert throw
      // IllegalArgumentException, which reaches cluster().
      int mm = data.length;
      // The point is wrapped as a 1 x mm row so the matrix helpers apply; the quadratic form below
      // then comes out as a 1 x 1 matrix.
      double[][] dsmu = subtract (new float[][] {data}, new double[][] {mue});
      double[][] logl = multiply (dsmu,
                                  multiply (invert (var),
                                            transpose (dsmu)
                                            ));              //  (1x2)(2x2)(2x1) = (1x1)
       // Normalizes by (2 pi)^(mm/2) times the square root of the cofactor determinant.
       return (1.0 / (Math.pow (2.0*Math.PI, mm/2.0) * Math.sqrt (det)))
                   * Math.exp (-logl[0][0]/2.0);
   }
    
    // generate pp random points from nn random gaussians
    //   means in [0,ma), variances in [0,sa), random weights
    //==================================================================      
    public void generateRandomPoints( int pp, int mm, int nn, double ma, double sa, boolean doLog)
    {
        // Replaces pp, mm, nn and vals with synthetic data from a fresh unseeded Random, so each
        // call differs; covariances are diagonal, with one variance per dimension.
        this.pp = pp;
        this.mm = mm;
        this.nn = nn;

        Random rangen = new Random();
        double mue[][] = new double[nn][mm];
        for (int i=0; i<nn; i++)
        {
           for (int k=0; k<mm; k++) mue[i][k] = ma * rangen.nextDouble();
        }
        double var[][] = new double[nn][mm];
        for (int i=0; i<nn; i++)
        {
           for (int k=0; k<mm; k++) var[i][k] = sa * rangen.nextDouble();
        }
        double weight[] = new double[nn];

        for (int i=0; i<nn; i++)
        {
           weight[i] = rangen.nextDouble();
        }

        if (doLog)
        {
           for (int i=0; i<nn; i++)
           {
              String line = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
              for (int k=0;k<mm; k++)
              {
                 line += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mue[i][k]).put(var[i][k]));
              }
              ps.println (line.trim());
           }
           ps.println();
        }

        // Normalizes the weights to sum to 1 and builds their running totals for sampling.
        double[] wcum = new double[nn];
        double wsum = 0.0;   for (int i=0; i<nn; i++) wsum += weight[i];
        for (int i=0; i<nn; i++) weight[i] /= wsum;
        double wsumi = 0.0;  for (int i=0; i<nn; i++) {wsumi += weight[i]; wcum[i] = wsumi;}
        vals = new xBigArrFloat2 (pp);
        // Example: weights 0.2, 0.5 and 0.3 give totals 0.2, 0.7 and 1.0, so a draw of 0.65 stops
        // at i = 1. The i < nn-1 bound keeps i in range if rounding leaves the last total just
        // below the draw.
        for (long p=0; p<pp; p++)
        {
            // select randomly i weighted by
            double rand01 = rangen.nextDouble();
            // use wcum in [0,1):
            int i = 0;
            while (wcum[i] < rand01 && i < nn-1) i++;

            float[] data = new float[mm];
            for (int k=0; k<mm; k++)
            {
               // Each dimension is drawn independently, with standard deviation sqrt(var).
               data[k] = (float)(mue[i][k] + rangen.nextGaussian() * Math.sqrt(var[i][k]));
            }
            vals.set(p, data);
        }

    }

   //==========================================================================================================================
    public void plotVals1D (int bins)
    {
       // find lowest and highest value:
       double hmin = (double)Double.MAX_VALUE; double hmax = -(double)Double.MAX_VALUE;
       // The range comes from vals, which holds normalized values after cluster() when normValue >
       // 0.
       for (long j=0; j<pp; j++)
       {
          hmin = vals.get(j, 0) < hmin ? vals.get (j, 0) : hmin;
          hmax = vals.get(j, 0) > hmax ? vals.get (j, 0) : hmax;
       }
       
       // Column 0 holds the total count of a bin and column k+1 the count of cluster k.
       double[][] xbval = new double[bins][nn+1];
       double[][] yhist = new double[bins][nn+1];
     
       // set x-values:
       for (int j=0; j<bins; j++)
       {
          // Bin positions step by (hmax-hmin)/bins, starting at hmin.
          for (int k=0; k<nn+1; k++) xbval[j][k] = hmin+j*(hmax-hmin)/(double)(bins);
       }
       
       for (long j=0; j<pp; j++)
       {
          // Maps the range onto bins 0..bins-1 by rounding. Example: 128 bins, range [0, 10] and
          // value 5 give round(63.5) = 64.
          int index = (int)Math.round((double)(bins-1)*(vals.get(j, 0)-hmin)/(double)(hmax-hmin));
          // [bin][n+2]: [0]: total accumulation, [1]: cluster 1, [2]: cluster 2,...
          yhist[index][clind.get (j)+1]++;  // store in cluster + 1
          yhist[index][0]++;                // count total
       }

       // Checks that the per-cluster counts add up to the total; a point with clind -1 is counted
       // in column 0 twice, so its bin is reported.
       for (int j=0; j<bins; j++)
       {
          double sum = 0.0;
          for (int k=1; k<=nn; k++) sum += yhist[j][k];
          // check sum:
          yhist[j][0] -= sum;
          if (yhist[j][0] != 0.0) ps.println ("wrong at " + j + ": " + yhist[j][0]);
       }

       xPlot plt = new xPlot ("EM clustering");
       plt.unitX = "x";  plt.unitY = "y";  plt.labels = null;  plt.labPos = -1;
       plt.doGrid = true; plt.plotBullets = false;
       plt.frame.setThick (2);

       // multihisto:
       plt.plotVals (xbval, yhist);

       plt.frame.setSize (700, 700);
       plt.frame.exitOnClose = true;
       for (int i=0; i<1000; i++) plt.frame.setLocation (20, 20);
    }
    
   // plotVals2D
    //====================================================
    public void plotVals2D()
    {
       // Each row stores the point's coordinate in column clind + 1, grouping points by cluster
       // for plotting; clind -1 uses column 0.
       xBigArrDouble2 xbad1 = new xBigArrDouble2 (pp, nn+1);
       xBigArrDouble2 xbad2 = new xBigArrDouble2 (pp, nn+1);
       for (long i=0; i<pp; i++)
       {
          xbad1.set (i, clind.get (i)+1, vals.get (i, 0));
          xbad2.set (i, clind.get (i)+1, vals.get (i, 1));
       }
       
       xPlot plt = new xPlot ("EM clustering");
       plt.unitX = "x";  plt.unitY = "y";  plt.labels = null;  plt.labPos = -1;
       plt.doGrid = true; plt.plotBullets = true;
       plt.frame.setThick (5);

       for (int i=0; i<xbad1.arr.length; i++) plt.plotVals (xbad1.arr[i], xbad2.arr[i]);

       plt.frame.setSize (700, 700);
       plt.frame.exitOnClose = true;
       for (int i=0; i<1000; i++) plt.frame.setLocation (20, 20);
    }
    
   // printMueVarVals
   //====================================================
   public void printMueVarVals (boolean normalized)
   {
      // With normalized true, stored values are mapped back using minmax; with false, they are
      // printed unchanged.
      double minv = 0.0;
      double maxv = 1.0;
      double norm = 1.0;
      // With no normalization, the defaults {0, 1} leave the values unscaled.
      if (minmax != null && normalized)
      {
         minv = minmax[0];
         maxv = minmax[1];
         norm = normValue;
      }              

      if (mm == 1)
      {
         for (int i=0; i<nn; i++)
         {
            String line = xFormat.sprintf ("Weight = %9.6f mue = %9.6f var = %9.6f\n",
                                       new xParam().put (weights[i])
                                                   .put (mues[i][0]/norm*(maxv-minv)+minv)
                                                   .put (vars[i][0][0]*Math.pow ((maxv-minv)/norm,2))    );
            ps.print (line);
         }
      }
      else
      {
         for (int i=0; i<nn; i++)
         {
            double[] mue = new double[mm];
            for (int k=0; k<mm; k++)
               mue[k] = mues[i][k]/norm*(maxv-minv)+minv;
            String line = xFormat.sprintf ("Weight = %9.6f mue = %s var = ", new xParam().put (weights[i]).put (toString (mue)));
            ps.print (line);

            // The padding lines up the later covariance rows under the first one.
            int plen = line.length();
            String pad = "";
            for (int k=0; k<plen; k++)
            {
               pad += " ";
            }

            double[] var = new double[mm];
            for (int r=0; r<mm; r++)
            {
               for (int k=0; k<mm; k++)
               {
                  // The same scaling as in run.
                  var[k] = vars[i][r][k]*Math.pow ((maxv-minv)/norm,2);
               }
               if (r == 0) line = xFormat.sprintf ("%s\n", new xParam().put (toString (var)));
               else        line = xFormat.sprintf ("%s%s\n", new xParam().put (pad).put (toString (var)));

               ps.print (line);
            }
         }
      }
   }
   
    /**
     * Joins the values as %9.6f with ", " between them; it needs at least one value, because the
     * trailing separator is cut off with substring.
     */
    public static String toString (double[] vals)
    {
        int siz = vals.length;
        String values = "";
        for (int i=0; i<siz; i++)
        {
           values += xFormat.sprintf ("%9.6f, ", new xParam().put(vals[i]));
        }
        return values.substring (0, values.length()-2);
    }

    /**
     * One line per row, with the last newline removed.
     */
    public static String toString (double[][] vals)
    {
        int m1 = vals[0].length;
        int m = vals.length;
        String values = "";
        for (int i=0; i<m; i++)
        {
           for (int j=0; j<m1; j++)
           {
              values += xFormat.sprintf ("%9.6f, ", new xParam().put(vals[i][j]));
           }
           values = values.substring (0, values.length()-2) + "\n";
        }
        return values.substring (0, values.length()-1);
    }
    
   // cov: return mue value in double[mm], variance covariances in double[][]
   //==========================================================================
   public static Object[] covar (xBigArrFloat2 vals)
   {
	  // Unweighted mean and sample covariance: means divide by n, covariances by n - 1. Example:
	  // values 1 and 3 give mean 2 and variance ((1-2)^2 + (3-2)^2) / 1 = 2.
	  long n = vals.length;
	  int m = (int)vals.get (0).length;

      // mue:
      double[] means = new double[m];
      for (long i=0; i<n; i++)
      {
         // Every row must have the first row's width.
         if (m != vals.get (i).length) throw new IllegalArgumentException ("illegal matrix dimensions " + vals.get (i).length + " instead of "+   m);
      }
      for (int j=0; j<m; j++)
      {
	     double sum = 0.0;
	     for (long i=0; i<n; i++)
	     {
	        sum += vals.get(i, j);
	     }
		  means[j] = sum/(double)n;
      }

	 // var:
      double[][] vari = new double[m][m];
      for (int j=0; j<m; j++)
      {
         for (int k=0; k<m; k++)
         {
            double sum = 0.0;
            for (long i=0; i<n; i++)
            {
               sum += (vals.get(i, k)-means[k])*(vals.get(i, j)-means[j]);
            }
            vari[j][k] = sum/(double)(n-1);
         }
      }
      return new Object[] {means, vari};
   }
   
   // weighted cov: return mue value in double[mm], variance covariances in double[][] and the weight sum
   //==========================================================================
   public static Object[] covar (xBigArrFloat2 vals, xBigArrFloat weights)
   {
      // Weighted mean and covariance, both divided by the weight sum, which is also returned as a
      // Double third entry. Example: points 0 and 4 with weights 1 and 3 give sum 4, mean 12/4 = 3
      // and variance (1*9 + 3*1) / 4 = 3.
      long n = vals.length;
      int m = (int)vals.get (0).length;

      // mue:
      double[] means = new double[m];
      for (long i=0; i<n; i++)
      {
         if (m != vals.get (i).length) throw new IllegalArgumentException ("illegal matrix dimensions " + vals.get (i).length + " instead of "+   m);
      }
      double weightsum = 0.0;
      for (long i=0; i<n; i++)
      {
         weightsum += weights.get (i);
      }

      for (int j=0; j<m; j++)
      {
         double sum = 0.0;
         for (long i=0; i<n; i++)
         {
            sum += (double)(vals.get(i, j)*weights.get (i));
         }
         means[j] = sum/weightsum;
      }

      // var:
      double[][] vari = new double[m][m];
      for (int j=0; j<m; j++)
      {
         for (int k=0; k<m; k++)
         {
            double sum = 0.0;
            for (long i=0; i<n; i++)
            {
               sum += weights.get (i)*(vals.get(i, k)-means[k])*(vals.get(i, j)-means[j]);
            }
            // Dividing by the weight sum rather than the sum minus one gives the
            // maximum-likelihood form used in the M-step.
            vari[j][k] = sum/weightsum;
         }
      }
      return new Object[] {means, vari, new Double (weightsum)};
   }
   
    // unity: unit matrix for k x k
    //===================================================================      
   public static double[][] unity (int k)
   {
      // Unit matrix, used as the starting covariance when no spread can be measured.
      double[][] unitv = new double[k][k];
      for (int i=0; i<k; i++) unitv[i][i] = 1.;
      
      return unitv;
   }
   
   // subtract: returns result = matrix1 - matrix2
   //===================================================================      
    public static double[][] subtract (float[][] matrix1, double[][] matrix2)
    {    
        // Element-wise difference; both matrices must have equal row counts and equal column
        // counts, the latter taken from their first rows.
        int m1 = matrix1[0].length;
        int n1 = matrix1.length;
        int m2 = matrix2[0].length;
        int n2 = matrix2.length;

        if (m1 != m2)
           throw new IllegalArgumentException ("illegal horizontal matrix dimensions " + m1 + " != "+m2);
        if (n1 != n2)
           throw new IllegalArgumentException ("illegal vertical matrix dimensions " + n1 + " != "+ n2);
      
        double[][] result = new double[n1][m1];
        for (int i=0; i<n1; i++)
        {
            for (int j=0; j<m2; j++)
            {
                result[i][j] = matrix1[i][j] - matrix2[i][j];
            }
        }
        return result;
    }
       
   // multiply: returns result = matrix1 * matrix2
   //===================================================================      
    public static double[][] multiply (double[][] matrix1, double[][] matrix2)
    {    
        // Row-by-column product: the column count of matrix1 must equal the row count of matrix2,
        // giving an n1 x m2 result.
        int m1 = matrix1[0].length;
        int n1 = matrix1.length;
        int m2 = matrix2[0].length;
        int n2 = matrix2.length;

        int mres    = m2;
        int         nres = n1;
        if (m1 != n2)
           throw new IllegalArgumentException ("illegal matrix dimensions");
      
        double[][] result = new double[nres][mres];
        for (int i=0; i<n1; i++)
        {
            for (int j=0; j<m2; j++)
            {
                double sum = 0.0;
                for (int k=0; k<m1; k++)
                {
                    sum += matrix1[i][k] * matrix2[k][j];
                }
                result[i][j] = sum;
            }
        }
        return result;
    }
    
    // transpose of matrix:
    //======================================      
    public static double[][] transpose (double[][] matrix)
    {       
        // Swaps indices, turning n x m into m x n; the density uses it to make a column vector.
        int m = matrix[0].length;
        int n = matrix.length;

        double[][] result = new double[m][n];
        for (int i=0; i<n; i++)
        {
            for (int j=0; j<m; j++)
            {
                result[j][i] = matrix[i][j];

            }
        }
        return result;
    }

    //==========================       
    // determinant of array matrix
    //==========================    
    public static double determinant (double[][] matrix) 
    {
        // Laplace expansion down the first column with alternating signs, recursing to 1 x 1, so
        // the cost grows factorially with size. Example: [[a, b], [c, d]] gives a*d - c*b.
        int m = matrix[0].length;   int n = matrix.length;
        double match=0;  int sign=1; 
       
        if (m == 1 && n == 1)
        {
            match = matrix[0][0];
        }
        else
        {
            sign=1;
            for( int j=0; j<n; j++)
            {
                // Minor without row j and column 0.
                double[][] new_mat = getSubmatrix (matrix, j);
                match += sign * matrix[j][0] * determinant (new_mat);
                sign  *= -1; 
            }           
        }
        return match;
    }

    //==========================================================       
    // returns the (m-1)x(n-1) submatrix without the given row and the first column
    //========================================================== 
    public static double[][] getSubmatrix (double[][] matrix, int row) 
    {
        // Rows before the removed one keep their index and later rows move up by one; column 0 is
        // always dropped.
        int m = matrix[0].length;       int n = matrix.length;
        // (m,n) => (m-1, n-1):
        double[][] new_mat = new double[n-1][m-1];
       
        // jump the row specified by the second argument  
        for (int i=0; i<row; i++)
        {
            for (int j=0; j<m-1; j++)
            {
                new_mat[i][j] = matrix[i][j+1];
            }
        }
        // get the lower rectangle (bottom part of the matrix):
        for (int i=row; i<n-1; i++)
        {
            for (int j=0; j<m-1; j++)
            {
                new_mat[i][j] = matrix[i+1][j+1];
            }
        }
        return new_mat;        
    }  

    //==========================================================       
    // invert of matrix
    //==========================================================
    // Inverts a square matrix
    public static double[][] invert (double[][] matrix) 
    {
        // Inverts a copy in place by exchange steps in Gauss-Jordan style: each step replaces one
        // pivot with its reciprocal and updates the pivot row, the other entries and the pivot
        // column; rows and columns are then permuted back.
        int m = matrix[0].length;       int n = matrix.length;
        if (m != n)
           throw new IllegalArgumentException ("illegal matrix dimensions (" + m + ", " + n + ")");
        double[][] eps = new double[n][m]; for (int i=0; i<n; i++)
        {
            for (int j=0; j<m; j++)
            {
                eps[i][j] = matrix[i][j];
            }
        }   
               
        int smin = m < n ? m : n;
        // indr is indexed by column and records step + 1 when that column becomes a pivot, with 0
        // meaning unused; indc records the pivot column chosen at each step.
        int[] indr = new int[smin];
        int[] indc = new int[smin];
        for (int j=0;j<smin;j++) {indr[j]=0; indc[j]=0;}
        for (int i=0; i<smin; i++)
        {
            int row = i;
            boolean rank = false;
            int j=0;  
            int wahl = 0;
            // pivot search: first unused column with a non zero element in this row
            for (j=0; j<m; j++)
            {
                // The pivot is the first unused column whose entry in row i is at least MAXERR in
                // magnitude; if none exists, the matrix counts as not invertible and the exception
                // propagates to the caller.
                if (indr[j] != 0 || Math.abs (eps[row][j]) < MAXERR) continue;
                rank = true; wahl = j;
                break;
            }
            if (!rank) 
              throw new IllegalArgumentException ("matrix is not invertable\n" + toString (matrix));
            // remember pivot column of this step:
            indr[wahl] = i+1; indc[i] = wahl;
            // Example: a 1 x 1 matrix [[4]] becomes [[0.25]] at this step, which is its inverse.
            eps[row][wahl] = 1./eps[row][wahl];
           
           // update pivot row:
           for (j=0; j<m; j++)
           {
              if (j == wahl) continue;
              // Pivot row entries become -a / p, using the reciprocal stored above.
              eps[row][j] = -eps[row][j]*eps[row][wahl];
           }
           // update remaining rows:
           for (int k=0; k<n; k++)
           {
              for (int r=0; r<m; r++)
              {
                 if (r == wahl || k == row) continue;
                 // Uses the already updated pivot row, which carries the factor -1/p.
                 eps[k][r] = eps[k][r] + eps[row][r]*eps[k][wahl];
              }
           }

           // update pivot column:
           for (j=0; j< n; j++)
           {
              // Pivot column entries are divided by the pivot through the stored reciprocal.
              if (j != row) eps[j][wahl] = eps[j][wahl]*eps[row][wahl];
           }
        }
        // Turns the step + 1 markers into step indices.
        for (int k=0; k<m; k++) indr[k]--;

        // permute rows back to original order:
        for (int k=0; k<n; k++)
        {
            // Swaps rows to undo the pivot order, updating indr after each swap so that later
            // lookups stay correct.
            if (indr[k] == k) continue;
            int j = k+1;
            while (indr[j] != k) j++;
            for (int l=0; l<m; l++)
            {
               double serv        = eps[k][l];
               eps[k][l]          = eps[indr[k]][l];
               eps[indr[k]][l]    = serv;
            }
            int kk = indr[k];
            indr[k] = indr[j];
            indr[j] = kk;
        }

        // permute columns back to original order:
        for (int k=0; k<m; k++)
        {
           // Columns are restored the same way, using the pivot column recorded for each step in
           // indc.
           if (indc[k] == k) continue;
            int j = k+1;
            while (true)
            {
                if (indc[j] != k) j++;
                else   break;
            }
            for (int l=0; l<n; l++)
            {
                double serv      = eps[l][k];
                eps[l][k]      = eps[l][indc[k]];
                eps[l][indc[k]]   = serv;
            }
            indc[j]  = indc[k];
            indc[k] = k;  
        }
       
        return eps;     
    }
   
}
