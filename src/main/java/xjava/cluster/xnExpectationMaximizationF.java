package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

/** 
 * <p>Title: xnExpectationMaximizationF</p>
 * <p>Description: xjava class for Expectation Maximization clustering
 * of multivariate float data. The clusters are initialized by k-means,
 * by provided mean values or by random points.</p>
 */

public class xnExpectationMaximizationF
{
   public static final double MAXERR = 1.e-7;
   public static int debug = 0;
   public int anzThr = 1;
   
   // number of points, dimensions and clusters, and the normalization range
   public int pp;
   public int mm;
   public int nn;
   public double normValue = 1;
   
   // iteration limit and iterations needed
   public int maxiter = 1024;
   public int iter;
   
   // k-means initialization, convergence limit and random seed
   public int doKmeansMaxIter = 1024;
   public double maxerr = MAXERR;
   public long randomSeed = 0;

   // these are the input for the clustering
   public int doLog = 10; // 0 stops all output, otherwise log every doLog iterations

   // the multivariate values (points)
   public float[][] vals = null;

   // initial cluster centers (means)
   public double[][] initmeans = null;

   // these are the output of the clustering
   public float[][] ppps; // updated for every point
   public double[][] mues; // updated for every cluster
   public double[][][] vars; // updated for every cluster
   public double[] weights; // updated for every cluster
   public double[] minmax;
   public int[] clind;
   public int[][] clustInd; // cluster-indices for each cluster
   
   public static PrintStream ps = System.out;

   public static void main(String[] argv)
   {
      if (argv.length == 1) try { debug = Integer.parseInt(argv[0]); } catch (Exception _ex) {  }
      if (debug == 1) {
         // create multivariate EM object
         xnExpectationMaximizationF emp = new xnExpectationMaximizationF();
         ps.println("debug multivariate EM, 1D:");
         ps.println("--------------------------");

         emp.pp = 4096;
         emp.mm = 1;
         int nn = 4;
         int wid = 128;
         double rng[] = { 100, 100 };
         double scl = 1;
         int nul = -1;
         long rand = 0;
         int maxiter = 1024;
         int dolog = 10;
         
         emp.vals = xTextFileReader.readDataF("E:/Data/user/xjava/cluster/Tables/xPoints2.txt");

         // print out points:
         if (emp.pp <= 64) {
            for (int i = 0; i < emp.pp; i++) {
               String str = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(emp.vals[i][0]));
               ps.print(str);
            }
         }
         
         emp.initmeans = null;

         emp.maxerr = MAXERR;
         emp.nn = nn;
         emp.cluster();
         emp.plotVals1D(wid);
      } else if (debug == 2) {
         // create multivariate EM object
         xnExpectationMaximizationF emp = new xnExpectationMaximizationF();
         ps.println("debug multivariate EM, 2D:");
         ps.println("--------------------------");

         emp.pp = 1024;
         emp.mm = 2;
         int nn = 4;
         double rng[] = { 100, 1000 };
         double scl = 1;
         int nul = -1;
         long rand = 0;
         int maxiter = 1024;
         int dolog = 10;
         
         emp.vals = xTextFileReader.readDataF("E:/Data/user/xjava/cluster/Tables/xPoints1.txt");
         if (emp.vals != null) emp.pp = emp.vals.length;

         // print out points:
         if (emp.pp <= 64) {
            for (int i = 0; i < emp.pp; i++) {
               String str = xFormat.sprintf("%8d:  ", new xParam().put(i));
               for (int j = 0; j < emp.mm; j++) str += xFormat.sprintf("%10f  ", new xParam().put(emp.vals[i][j]));
               ps.println(str);
            }
         }
         
         emp.initmeans = null;

         emp.maxerr = MAXERR;
         emp.nn = nn;
         emp.cluster();
         int clind[] = emp.clind;
         emp.plotVals2D();
      }
   }
   

   /** Default constructor, fields are set directly */
   public xnExpectationMaximizationF()
   {
   }

   /** Constructor with a data set and number of clusters */
   public xnExpectationMaximizationF(double vals[][], int nn)
   {
      this.vals = double2float(vals);
      this.nn = nn;
   }
   
   /** Constructor with a data set and number of clusters */
   public xnExpectationMaximizationF(float vals[][], int nn)
   {
      this.vals = vals;
      this.nn = nn;
   }

   /** Constructor with a data set and number of clusters and threads */
   public xnExpectationMaximizationF(double vals[][], int nn, int anzThr)
   {
      this.vals = double2float(vals);
      this.nn = nn;
      this.anzThr = anzThr;
   }

   /** Constructor with a data set and number of clusters and threads */
   public xnExpectationMaximizationF(float vals[][], int nn, int anzThr)
   {
      this.vals = vals;
      this.nn = nn;
      this.anzThr = anzThr;
   }

   /** Constructor with a data set and number of clusters and parameters */
   public xnExpectationMaximizationF(double vals[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
   {
      this.vals = double2float(vals);
      this.nn = nn;
      this.normValue = normValue;
      this.initmeans = initmeans;
      this.doKmeansMaxIter = doKmeansMaxIter;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.maxerr = maxerr;
      this.doLog = doLog;
   }

   public xnExpectationMaximizationF(float vals[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
   {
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

   // Konstruktor mit mehreren Threads
   public xnExpectationMaximizationF(double vals[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
   {
      this.vals = double2float(vals);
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

   // Konstruktor mit mehreren Threads
   public xnExpectationMaximizationF(float vals[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
   {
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
   
   // Konstruktor mit mehreren Threads
   public xnExpectationMaximizationF(float vals[][], int nn, double normValue, float initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
   {
      double dinitmeans[][] = float2double(initmeans);

      this.vals = vals;
      this.nn = nn;
      this.normValue = normValue;
      this.initmeans = dinitmeans;
      this.doKmeansMaxIter = doKmeansMaxIter;
      this.randomSeed = randomSeed;
      this.maxiter = maxiter;
      this.maxerr = maxerr;
      this.doLog = doLog;
      this.anzThr = anzThr;
   }
   
   



   // begin definition of static functions
   
   /** static function for clustering
    *  ret[0] -  clind, cluster indices, 0 ... nn-1
    *  ret[1] -  ppps, posterior probabilities
    *  ret[2] -  mues, mean values in each cluster nn x dim
    *  ret[3] -  vars, variance matrix nn x dim x dim
    *  ret[4] -  weights, relative weight of cluster size
    *  ret[5] -  iter, iterations needed for clustering
    */
   public static Object[] cluster(double x[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
   {
      // convert x[][] to float
      float fvals[][] = double2float(x);

      // start the clustering
      xnExpectationMaximizationF em = new xnExpectationMaximizationF();
      //the multivariate values (points)
      em.vals = fvals;
      em.nn = nn;
      em.normValue = (float)normValue;
      em.initmeans = initmeans;
      em.doKmeansMaxIter = doKmeansMaxIter;
      em.randomSeed = randomSeed;
      em.maxiter = maxiter;
      em.maxerr = maxerr;
      em.doLog = doLog;
      
      em.cluster();
      
      return new Object[]{ em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter) };
   }
   
   
   /** static function for clustering. Multithreaded version
    *  ret[0] -  clind, cluster indices, 0 ... nn-1
    *  ret[1] -  ppps, posterior probabilities
    *  ret[2] -  mues, mean values in each cluster nn x dim
    *  ret[3] -  vars, variance matrix nn x dim x dim
    *  ret[4] -  weights, relative weight of cluster size
    *  ret[5] -  iter, iterations needed for clustering
    */
   public static Object[] cluster(double x[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
   {
      // convert x[][] to float
      float fvals[][] = double2float(x);

      // start the clustering
      xnExpectationMaximizationF em = new xnExpectationMaximizationF();
      //the multivariate values (points)
      em.vals = fvals;
      em.nn = nn;
      em.normValue = (float)normValue;
      em.initmeans = initmeans;
      em.doKmeansMaxIter = doKmeansMaxIter;
      em.randomSeed = randomSeed;
      em.maxiter = maxiter;
      em.maxerr = maxerr;
      em.doLog = doLog;
      em.anzThr = anzThr;
      
      em.cluster();
      
      return new Object[]{ em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter) };
   }
   
   

   /** static function for clustering
    *  ret[0] -  clind, cluster indices, 0 ... nn-1
    *  ret[1] -  ppps, posterior probabilities
    *  ret[2] -  mues, mean values in each cluster nn x dim
    *  ret[3] -  vars, variance matrix nn x dim x dim
    *  ret[4] -  weights, relative weight of cluster size
    *  ret[5] -  iter, iterations needed for clustering
    */
   public static Object[] cluster(float x[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
   {
      // start the clustering
      xnExpectationMaximizationF em = new xnExpectationMaximizationF();
      //the multivariate values (points)
      em.vals = x;
      em.nn = nn;
      em.normValue = normValue;
      em.initmeans = initmeans;
      em.doKmeansMaxIter = doKmeansMaxIter;
      em.randomSeed = randomSeed;
      em.maxiter = maxiter;
      em.doLog = doLog;
      em.maxerr = maxerr;
      
      em.cluster();
      
      return new Object[]{ em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter) };
   }
   
   
   /** helper function for clustering
    */
   public static float[][] double2float(double x[][])
   {
      // convert x[][] to float
      float fvals[][] = null;
      if (x != null) {
         fvals = new float[x.length][];
         for (int i = 0; i < x.length; i++) {
            fvals[i] = new float[x[0].length];
            for (int j = 0; j < x[i].length; j++) fvals[i][j] = (float)x[i][j];
         }
      }
      return fvals;
   }
   
   /** helper function for clustering
    */
   public static double[][] float2double(float x[][])
   {
      // convert x[][] to double
      double dvals[][] = null;
      if (x != null) {
         dvals = new double[x.length][];
         for (int i = 0; i < x.length; i++){
            dvals[i] = new double[x[0].length];
            for (int j = 0; j < x[i].length; j++) dvals[i][j] = (double)x[i][j];
         }
      }
      return dvals;
   }

   /** static function for clustering
    *  ret[0] -  clind, cluster indices, 0 ... nn-1
    *  ret[1] -  ppps, posterior probabilities
    *  ret[2] -  mues, mean values in each cluster nn x dim
    *  ret[3] -  vars, variance matrix nn x dim x dim
    *  ret[4] -  weights, relative weight of cluster size
    *  ret[5] -  iter, iterations needed for clustering
    */
   //parallele Version
   public static Object[] cluster(float x[][], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
   {
      // copy x[][]
      float fvals[][] = new float[x.length][x[0].length];

      for (int i = 0; i < x.length; i++){
         for (int j = 0; j < x[i].length; j++)
            fvals[i][j] = x[i][j];
      }
      
      double dvals[][] = null;
      if (initmeans != null){
         dvals = new double[initmeans.length][initmeans[0].length];
         for (int i = 0; i < initmeans.length; i++){
            for (int j = 0; j < initmeans[i].length; j++)
               dvals[i][j] = initmeans[i][j];
         }
      }

      // start the clustering
      xnExpectationMaximizationF em = new xnExpectationMaximizationF();
      //the multivariate values (points)
      em.vals = fvals;
      em.nn = nn;
      em.normValue = normValue;
      em.initmeans = dvals;
      em.doKmeansMaxIter = doKmeansMaxIter;
      em.randomSeed = randomSeed;
      em.maxiter = maxiter;
      em.doLog = doLog;
      em.maxerr = maxerr;
      em.anzThr = anzThr;
      
      em.cluster();
      
      return new Object[]{ em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter) };
   }

   
   // begin definition of dynamic functions
   
   /** dynamic function for clustering
    */
   public void cluster()
   {
      // init our data for EM clustering
      initialize();
      if (doLog > 0) {
         ps.println("initialize:");
         printMueVarVals(true);
      }
      try {
         // run EM clustering
         run();
      } catch (IllegalArgumentException e) {
         ps.println("******** sorry, clustering failed... ******** " + e);
         return;
      }

      if (doLog > 0) {
         if (pp <= 64) {
            for (int i = 0; i < pp; i++) {
               // print cluster index
               String str0 = xFormat.sprintf("ID%4d:%4d    pp: (", new xParam().put(i).put(clind[i]));
               // print all cluster probabilities
               ps.print(str0);       
               String str = "";
               for (int j = 0; j < nn; j++) str += xFormat.sprintf("%12e, ", new xParam().put(ppps[i][j]));
               ps.println( str.substring(0, str.length() - 2) + " )");
            }
         }
         ps.println("run:");
         printMueVarVals(false);
         ps.println("iterations: " + iter);
      }
   }

   /** dynamic function for clustering
    */
   public void initialize()
   {
      // Number of points and dimensions
      pp = vals.length;
      mm = vals[0].length;
      // Provided means cap the cluster count. Line 475 then sets nn to initmeans.length in every
      // case, so more means than nn also raise it.
      if ((this.initmeans != null) && (this.initmeans.length < nn)) nn = this.initmeans.length;

      // initial clusters come from k-means, from provided mean values or from random points

      if (this.initmeans != null) {
         nn = this.initmeans.length;
         if (mm != this.initmeans[0].length) throw new IllegalArgumentException("illegal mean value dimensions " + this.initmeans[0].length + " instead of " + mm);
      }

      mues = new double[nn][mm];
      vars = new double[nn][mm][mm];
      weights = new double[nn];

      // normalisiere Messwerte zwischen 0 und normValue
      minmax = null;
      // Normalisation replaces vals with a new array scaled to 0..normValue. After cluster(), vals
      // therefore holds normalised points, not the caller's data. If all values are equal, max-min
      // is 0 and the division gives NaN.
      if (this.normValue > 0) {
         if (doLog > 0) ps.println("normalize data values");
         Object normalisiert[] = normalize(vals, this.normValue);
         minmax = (double[])normalisiert[0];
         vals = (float[][])normalisiert[1];
         minmax = new double[]{ minmax[0], minmax[1] };
      }

      // run standard k-means clustering if asked
      if (doKmeansMaxIter > 0) {
         if (doLog > 0) ps.println("initialize EM by k-means clustering");
         // k-means may return fewer clusters than asked, in which case nn and the output arrays
         // are shrunk to match.
         KMeansF kmeans = new xBenchmarkedKMeansF(vals, nn, doKmeansMaxIter, randomSeed);
         kmeans.run();
         ClusterF[] membss = kmeans.getClusters();
         // convert membss to clustind
         int clustind[][] = new int[membss.length][];
         for (int i = 0; i < clustind.length; i++) clustind[i] = membss[i].getMemberIndexes();

         // Anzahl der Cluster ermitteln
         int cnt = (clustind.length < nn ? clustind.length : nn);
         // nn Cluster erzeugen
         if (cnt < nn) {
            nn = cnt;
            mues = new double[nn][mm];
            vars = new double[nn][mm][mm];
            weights = new double[nn];
         }
         // mean and covariance of each k-means cluster
         for (int i = 0; i < nn; i++) {
            // this cluster
            float tmpvals[][] = new float[clustind[i].length][mm];
            for (int j = 0; j < clustind[i].length; j++) {
               for (int k = 0; k < mm; k++) { tmpvals[j][k] = vals[clustind[i][j]][k]; }
            }
            // The unweighted covariance divides by (n-1). A k-means cluster with one member
            // starts with the unity matrix instead, and an empty one gives a NaN mean.
            Object ret[] = covar(tmpvals);
            weights[i] = (double)1.0 / (double)nn;
            mues[i] = (double[])ret[0];
            vars[i] = clustind[i].length > 1 ? (double[][])ret[1] : unity(mm);
         }
      } else if (this.initmeans != null) {
         if (doLog > 0) ps.println("initialize EM by provided mean values");
         // Messwerte zwischen 0 und normValue
         for (int i = 0; i < nn; i++) {
            for (int j = 0; j < mm; j++) {
               mues[i][j] = minmax != null ? this.normValue * (this.initmeans[i][j] - minmax[0]) / (minmax[1] - minmax[0]) : this.initmeans[i][j];
            }
         }
         // start each cluster at the point nearest to its provided mean value
         for (int i = 0; i < nn; i++) {
            // this cluster
            weights[i] = (double)1.0 / (double)nn;
            int clInd = 0;
            double mindist = Double.MAX_VALUE;
            for (int k = 0; k < pp; k++) {
               double dist = 0;
               for (int j = 0; j < mm; j++) dist += (vals[k][j] - mues[i][j]) * (vals[k][j] - mues[i][j]);
               if (dist < mindist) {
                  clInd = k;
                  mindist = dist;
               }
            }
            for (int j = 0; j < mm; j++) mues[i][j] = vals[clInd][j];
            vars[i] = unity(mm);
         }
      } else {
         if (doLog > 0) ps.println("initialize EM by random mean values");
         // random cluster indices
         int clInds[] = uniqueVals(nn, pp, randomSeed);
         // and initialize the clusters
         for (int i = 0; i < nn; i++) {
            // this cluster
            weights[i] = 1. / nn;
            for (int j = 0; j < mm; j++) mues[i][j] = vals[clInds[i]][j];
            vars[i] = unity(mm);
         }
      }
   }

   /** dynamic function for clustering
    */
   public void run()
   {
      // Sizes are re-read from the arrays, so run() follows whatever initialize() left behind,
      // including a reduced nn.
      pp = vals.length;
      mm = vals[0].length;
      nn = weights.length;
      iter = 0;
      ppps = new float[pp][nn];
      double maxll = Double.MAX_VALUE;
      double minll = -maxll;
      boolean stop = false;
      double maxer = maxerr;
      do {
         if (doLog > 0) {
            if (iter % doLog == 0) {
               String str = xFormat.sprintf("Iteration %2d: LL = %12.6f\n", new xParam().put(iter).put(maxll)); 
               ps.print(str); 
            }
         }
         // inits
         double oldmaxll = maxll;
         // calculate likelihood with current values and update ppps
         if (anzThr == 1) {
            
            // The value returned is the sum over points of the mixture density, not a sum of
            // logarithms. It is only used for the relative-change test and for the log line.
            maxll = logLikelihood();
         } else {
            
            maxll = logLikelihood(anzThr);
         }
         
         // Relative change of the summed mixture density between two passes. On the first pass
         // oldmaxll is Double.MAX_VALUE, so rel is about 1 and the loop always runs at least one
         // update unless maxiter is 0.
         double rel = Math.abs((maxll - oldmaxll) / oldmaxll);
         // continue only while the relative change is above the limit (NaN stops)
         stop = !((rel > maxer) && (iter < maxiter));
         // calculate new cluster attributes
         if (! stop) {
            // M-step. Each cluster's mean, covariance and weight come from the posteriors of the
            // E-step just run, so this must follow the likelihood call. The weight is the
            // posterior sum divided by pp; for example, a sum of 256 over 1024 points gives 0.25.
            for (int i = 0; i < nn; i++) {
               // this cluster
               float ppps0[] = new float[pp];
         	// Verwende von allen Punkten nur die Likelihoods
               for (int k = 0; k < pp; k++) ppps0[k] = ppps[k][i];
         	// Neue mue und vars augrund der aktuellen Likelihoods
               Object ret[] = covar(vals, ppps0);
               mues[i] = (double[])ret[0];
               vars[i] = (double[][])ret[1];
               double sum = ((Double)ret[2]).doubleValue(); 
               weights[i] = (double)sum / (double)pp;    
            }
         }
         iter++;
      } while (! stop);
      // determine eventually hard cluster assignments for each point clind[pp]
      this.clind = new int[pp];
      // Hard assignment picks the largest non-NaN posterior. If every posterior of a point is NaN,
      // clind stays -1, and clind2clustind leaves the point out of every cluster.
      for (int i = 0; i < pp; i++) {
         double maxp = -1;
         clind[i] = -1;
         for (int j = 0; j < nn; j++) {
            if (! (new Double(ppps[i][j])).isNaN()) {
               if (ppps[i][j] > maxp) {
                  maxp = ppps[i][j];
                  clind[i] = j;
               }
            }
         }
      }
      this.clustInd = clind2clustind(clind);
      // Maps the means back from the 0..normValue range to the data range: mue*(max-min)/normValue
      // + min. Covariance entries scale by ((max-min)/normValue)^2. With min=10, max=110 and
      // normValue=1, a mean of 0.5 becomes 60 and a variance of 0.01 becomes 100.
      if (this.minmax != null) {
         double min = this.minmax[0];
         double max = this.minmax[1];
         double vmx = this.normValue; 
         for (int j = 0; j < nn; j++) {
            for (int k = 0; k < mm; k++) {
               mues[j][k] = (double)(mues[j][k] / vmx) * (double)(max - min) + min;
               for (int l = 0; l < mm; l++) {
                  double v = (double)(max - min) / vmx; 
                  vars[j][k][l] = vars[j][k][l] * v * v;
               }
            }
         }
      }
   }
   
     
   /** convert cluster indices for each point clind0 => clustind0 
    *       clustind0 - [i]dices in array for [c]luster
    */    
   public static int[][] clind2clustind(int clind0[])
   {
      // The cluster count is the largest index plus one. Indices with no points get zero-length
      // rows, and a negative index is left out of every row.
      int cnt = 0;
      for (int i = 0; i < clind0.length; i++) if (clind0[i] > cnt) cnt = clind0[i]; 
      cnt++;
      int cnts[] = new int[cnt];
      for (int i = 0; i < clind0.length; i++) if (clind0[i] >= 0) cnts[clind0[i]]++;
      int clustind0[][] = new int[cnt][];
      for (int i = 0; i < cnt; i++) clustind0[i] = new int[cnts[i]];
      int cnts0[] = new int[cnt];
      for (int i = 0; i < clind0.length; i++) {
         if (clind0[i] >= 0) clustind0[clind0[i]][cnts0[clind0[i]]++] = i;
      }
      return clustind0;
   }

   /** normalizes the difference between min and max values to 1 (times <normValue>).
    *   @param vals[pp][mm] initial values. The output is in range 0 ... normValue  
    *   @return ret[0]: double [2] {min, max}, ret[1]: float [pp][mm] a new array with the transformed data
    */
   public static Object[] normalize(float[][] vals, double normValue)
   {
      double v0 = Double.MAX_VALUE;
      double v1 = -Double.MAX_VALUE;
      for (int i = 0; i < vals.length; i++) {
         for (int j = 0; j < vals[i].length; j++) {
            v0 = (vals[i][j] < v0 ? vals[i][j] : v0);
            v1 = (vals[i][j] > v1 ? vals[i][j] : v1);
         }
      }
      float[][] vals0 = new float[vals.length][];
      for (int i = 0; i < vals.length; i++) {
         vals0[i] = new float[vals[i].length];
         for (int j = 0; j < vals[i].length; j++) {
            // Uses one global min and max over all dimensions, so relative scales between
            // dimensions are kept. For example, with values in 20..70 and normValue 1, 45 maps to
            // 0.5.
            vals0[i][j] = (float)(normValue * (vals[i][j] - v0) / (double)(v1 - v0));
         }
      }
      return new Object[]{ new double[] { (double)v0, (double)v1 }, vals0 };
   }

   /**
    * Ermittel n zuf"allige Werte aus dem Bereich [0,anz-1].
    * Dieses Werte sind dann alle unterschiedlich.
    * @param n Anzahl der Werte
    * @param anz Maximaler Wert + 1
    */
   public final static int[] uniqueVals(int n, int anz, long randomSeed)
   {
      // A fixed seed gives the same initial points every time. The same seed is also passed to
      // k-means.
      Random r = new Random(randomSeed);
      int ergebnis[] = new int[n];

      // draw again until the value differs from all previous ones
      cache:
	  {
	      guess:
	      for( int i = 0; i<n; ++i) 
		  {
		      ergebnis[i] = r.nextInt(anz);
		      for(int j=0; j<i; ++j) {
			  // On a repeat, i is stepped back so the same slot is drawn again. The loop only ends
			  // if anz >= n.
			  if ( ergebnis[i] == ergebnis[j] ) { --i; continue guess; }
		      }
		  }
	      break cache;
	  }
	
      return ergebnis;
   }

   // begin definition of functions for Expectation Maximization clustering
   
   private class LogLikelihoodThread extends Thread
   { 
      public int pp;
      public int mm;
      public int nn;
      public float[][] vals;
      public float[][] ppps;
      public double[][] mues;
      public double[][][] vars;
      public double[] weights;    
      public int[] startEnd;
      public double likelihood;

      public LogLikelihoodThread(float[][] vals, float[][] ppps, double[][] mues, double[][][] vars,
    		                         double[] weights, int[] startEnd)
      {
         super();
         this.pp = vals.length;
         this.mm = vals[0].length;
         this.nn = weights.length;
         this.vals = vals;
         this.ppps = ppps;
         this.mues = mues;
         this.vars = vars;
         this.weights = weights; 
         this.startEnd = startEnd;
      }

      public void run()
      {  
         // calculate likelihood with current values and update ppps
         this.likelihood += logLikelihood();
      }
      
      // parallel version for the points startEnd[0] ... startEnd[1]-1
      private double logLikelihood()
      {
         double res = 0;  
         for (int i = startEnd[0]; i < startEnd[1]; i++) {
            // Each thread writes only rows startEnd[0]..startEnd[1]-1 of the shared ppps array, so
            // threads never touch the same row.
            ppps[i] = new float[nn];
            res += density(vals[i], ppps[i]);
         }
         return res;   
      }
      
      // public for easier code testing
      public double density(float[] val, float ppps[])
      {
         double value = 0;
         if (ppps != null) {
            if (mm == 1) {
               for (int i = 0; i < nn; i++) {
                  // this cluster
                  double h = weights[i] * densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
                  ppps[i] = (float)h;
                  value += h;
               }
            } else {
               for (int i = 0; i < nn; i++) {
                  // this cluster
                  double h = weights[i] * densityOfGaussian(val, mues[i], vars[i]);
                  ppps[i] = (float)h;
                  value += h;
               }
            }
            // Turns the weighted densities into posteriors that sum to 1. If all densities
            // underflow to 0, value is 0 and every posterior becomes NaN.
            for (int i = 0; i < nn; i++) ppps[i] /= value;
         } else {
            if (mm == 1) {
               for (int i = 0; i < nn; i++) {
                  // this cluster
                  value += weights[i] * densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
               }
            } else {
               for (int i = 0; i < nn; i++) {
                  // this cluster
                  value += weights[i] * densityOfGaussian(val, mues[i], vars[i]);
               }
            }
         }
         return value;
      }
   }
   
   
   /** provide the posterior probabilities for Expectation Maximization clustering */
   private double logLikelihood(int anzThr)
   {
      
	this.anzThr = anzThr;
         
      if(this.anzThr <= 0){
      	// A thread count of 0 or less means one thread per available processor. The result is also
      	// written back to the field.
      	this.anzThr = Runtime.getRuntime().availableProcessors();
      	}
         
      LogLikelihoodThread[] threads = new LogLikelihoodThread[this.anzThr];
      double result = 0.0;

      ppps = new float[pp][];
       
      for(int i = 0; i < this.anzThr; i++){
      	// Splits pp points into contiguous ranges. The long cast keeps pp*i from overflowing; for
      	// example, pp=10 with 3 threads gives 0-3, 3-6 and 6-10.
      	int[] startEnd = new int[] {(int)(pp*((long)i)/this.anzThr),(int)(pp*((long)i+1)/this.anzThr)};
      	threads[i] = new LogLikelihoodThread(vals,ppps,mues,vars,weights,startEnd);
      	threads[i].start();
         }
     
      try{        
         // All threads must have finished before their partial sums are read. An interrupt is
         // ignored, so the sum may then be incomplete.
         for(int i = 0; i < this.anzThr; i++) threads[i].join();
         }  catch(InterruptedException e){}                            
         
      for(int i = 0; i < this.anzThr; i++) result += threads[i].likelihood;
      
      return result;   
   }
   
   /** provide the posterior probabilities for EM clustering */
   private double logLikelihood()
   {
      double res = 0;
      
      ppps = new float[pp][];
         
      for (int i = 0; i < pp; i++) {
         ppps[i] = new float[nn];
         res += density(vals[i], ppps[i]);
      }
      return res;
   }
   
      
   // public for easier code testing
   public double density(float[] val, float[] ppps)
   {
      double value = 0;
      if (ppps != null) {
         if (mm == 1) {
            for (int i = 0; i < nn; i++) {
               // this cluster
               double h = weights[i] * densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
               ppps[i] = (float)h;
               value += h;
            }
         } else {
            for (int i = 0; i < nn; i++) {
               // this cluster
               double h = weights[i] * densityOfGaussian(val, mues[i], vars[i]);
               ppps[i] = (float)h;
               value += h;
            }
         }
         // Posteriors sum to 1 per point. A zero total density yields NaN, which the hard
         // assignment later skips.
         for (int i = 0; i < nn; i++) ppps[i] /= value;
      } else {
         if (mm == 1) {
            for (int i = 0; i < nn; i++) {
               // this cluster
               value += weights[i] * densityOfGaussian(val[0], mues[i][0], vars[i][0][0]);
            }
         } else {
            for (int i = 0; i < nn; i++) {
               // this cluster
               value += weights[i] * densityOfGaussian(val, mues[i], vars[i]);
            }
         }
      }
      return value;
   }

   public static double densityOfGaussian(float y, double mue, double var)
   {
      double den = 1;
      // The one-dimensional normal density. A variance of 0 or less gives infinity or NaN.
      double norm = Math.sqrt(2 * Math.PI * var);
      den = den / norm * Math.exp(- (double)(y - mue) * (y - mue) / (double)(2 * var));
      return den;
   }

   public static double densityOfGaussian(float[] val, double[] mue, double[][] var)
   {
      double den = determinant(var);
      // dim is dimension of this.vars[0]'
      int dim = val.length;
      // Normaliser (2*pi)^(d/2)*sqrt(det). A non-positive determinant gives NaN or infinity.
      double dnom = Math.pow(2 * Math.PI, (double)dim / 2.) * Math.sqrt(den);
      // Die beiden (net geclonten) inputs werden gleich transformiert:
      // 1. float val[] in double val[][], eindimensional
      // 2. double mue[] in double mue[][], eindimensional
      double exp[][] = multiply(subtract(new float[][]{val}, new double[][]{mue}), multiply(invert(var), transpose(subtract(new float[][]{val}, new double[][]{mue}))));
      double expo = exp[0][0];
      double nomi = Math.exp(- expo / 2.);
      return (double)1. / dnom * nomi;
   }

   
   public void generateRandomPoints(int pp, int mm, int anz, double mm_max, double var_max, boolean test)
   {
      this.pp = pp;
      this.mm = mm;
      this.nn = anz;
      Random r = new Random();
      double meansTest[][] = new double[anz][mm];
      for (int i = 0; i < anz; i++) for (int j = 0; j < mm; j++) {
         meansTest[i][j] = mm_max * r.nextDouble();
      }
      double varsTest[][] = new double[anz][mm];
      for (int i = 0; i < anz; i++) for (int j = 0; j < mm; j++) {
         varsTest[i][j] = var_max * r.nextDouble();
      }
      double weightsTest[] = new double[anz];
      for (int i = 0; i < anz; i++) weightsTest[i] = r.nextDouble();
      if (test) for (int i = 0; i < anz; i++) {
         String str0 = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
         for (int j = 0; j < mm; j++) {
            str0 += xFormat.sprintf("%10f (%10f )  ", new xParam().put(meansTest[i][j]).put(varsTest[i][j]));
         }
         ps.println(str0.trim());
      }
      if (test) ps.println();
      double probsTest[] = new double[anz];
      double eins = 0;
      for (int i = 0; i < anz; i++) eins += weightsTest[i];
      for (int i = 0; i < anz; i++) weightsTest[i] /= eins;
      double weightsSum = 0;
      for (int i = 0; i < anz; i++) {
         weightsSum += weightsTest[i];
         probsTest[i] = weightsSum;
      }
      // this will contain some testvals
      this.vals = new float[pp][mm];
      for (int i = 0; i < this.vals.length; i++) {
         // check which cluster point belongs to
         double v = r.nextDouble();
         int j;
         // Picks the first cluster whose cumulative weight reaches v. The j < anz-1 bound keeps
         // rounding from running past the last cluster.
         for (j = 0; (probsTest[j] < v && j < anz - 1); j++) {}
         // found cluster (v < probsTest[j])
         for (int k = 0; k < mm; k++) {
            this.vals[i][k] = (float)(meansTest[j][k] + r.nextGaussian() * Math.sqrt(varsTest[j][k]));
         }
      }
   }

   public void plotVals1D(int wid)
   {
      // minimum, maximum, number of points and number of intervals
      double minval = Double.MAX_VALUE;
      double maxval = -Double.MAX_VALUE;
      // findminimum, maximum
      for (int i = 0; i < pp; i++) {
         minval = (vals[i][0] < minval ? vals[i][0] : minval);
         maxval = (vals[i][0] > maxval ? vals[i][0] : maxval);
      }
      // Feld for ploting results
      double xval[][] = new double[wid][nn + 1];
      double yval[][] = new double[wid][nn + 1];
      for (int i = 0; i < wid; i++) {
         for (int j = 0; j < nn + 1; j++) xval[i][j] = minval + (double)i * (maxval - minval) / (double)wid;
      }
      for (int i = 0; i < pp; i++) {
         // Maps each value to one of wid bins. Equal min and max give a 0/0 index.
         int ind = (int)Math.round((double)(wid - 1) * (vals[i][0] - minval) / (maxval - minval));
         yval[ind][clind[i] + 1]++;
         yval[ind][0]++;
      }
      for (int i = 0; i < wid; i++) {
         double summe = 0;
         for (int j = 1; j <= nn; j++) summe += yval[i][j];
         // Column 0 counted all points and columns 1..nn counted per cluster, so any remainder
         // means some clind value fell outside 0..nn-1.
         yval[i][0] -= summe;
         if (yval[i][0] != 0) ps.println("wrong at " + i + ": " + yval[i][0]);
      }

      // plot results
      /////////////////////////////////////////////////////////////////////////////
      // allgemeine Parameter
      xPlot plot = new xPlot("EM clustering");
      plot.unitX = "x";
      plot.unitY = "y";
      plot.labels = null;
      plot.labPos = -1; // no labels bei Datenpunkten
      plot.doGrid = true;
      plot.plotBullets = false;
      plot.frame.setThick(2);
      plot.plotVals(xval, yval);
      // weiter Parameter
      plot.frame.setSize(700, 700);
      plot.frame.exitOnClose = true;
      for (int i = 0; i < 1000; i++) {
         plot.frame.setLocation(20, 20);
      }
   }

   public void plotVals2D()
   {
      // Feld for ploting results
      double xval[][] = new double[pp][nn + 1];
      double yval[][] = new double[pp][nn + 1];
      for (int i = 0; i < pp; i++) {
         // Each point goes into the column of its cluster, so every cluster is drawn as its own
         // series.
         xval[i][clind[i] + 1] = vals[i][0];
         yval[i][clind[i] + 1] = vals[i][1];
      }
      // plot results
      /////////////////////////////////////////////////////////////////////////////
      // allgemeine Parameter
      xPlot plot = new xPlot("EM clustering");
      plot.unitX = "x";
      plot.unitY = "y";
      plot.labels = null;
      plot.labPos = -1; // no labels bei Datenpunkten
      plot.doGrid = true;
      plot.plotBullets = true;
      plot.frame.setThick(5);
      plot.plotVals(xval, yval);
      // weiter Parameter
      plot.frame.setSize(700, 700);
      plot.frame.exitOnClose = true;
      for (int i = 0; i < 1000; i++) {
         plot.frame.setLocation(20, 20);
      }
   }

   public void printMueVarVals(boolean normal)
   {
      double gmin = 0;
      double gmax = 1;
      double nval = 1;
      // Without normalisation, minmax stays null and the printed values are not rescaled.
      if (minmax != null && normal) {
         gmin = minmax[0];
         gmax = minmax[1];
         nval = this.normValue;
      }
      // print results
      if (mm == 1) {
         for (int i = 0; i < nn; i++) {
            // this cluster
            String str = xFormat.sprintf("Weight = %9.6f mue = %9.6f var = %9.6f\n", new xParam().put(weights[i]).put(mues[i][0] / (double)nval * (double)(gmax - gmin) + gmin).put(vars[i][0][0] * Math.pow((double)(gmax - gmin) / (double)nval, 2.))); 
            ps.print(str); 
         }
      } else {
         for (int i = 0; i < nn; i++) {
            // this cluster
            double mues0[] = new double[mm];
            for (int j = 0; j < mm; j++) mues0[j] = mues[i][j] / (double)nval * (double)(gmax - gmin) + gmin;
            String str = xFormat.sprintf("Weight = %9.6f mue = %s var = ", new xParam().put(weights[i]).put(toString(mues0)));
            ps.print(str);
            // generate blanks for 2nd line
            int len = str.length();
            str = "";
            for (int j = 0; j < len; j++) str += " ";
            for (int j = 0; j < mm; j++) {
               for (int k = 0; k < mm; k++) {
                  mues0[k] = vars[i][j][k] * Math.pow((double)(gmax - gmin) / (double)nval, 2.);
               }
               if (j == 0) {
                  String str0 = xFormat.sprintf("%s\n", new xParam().put(toString(mues0)));
                  ps.print(str0); 
               } else {
                  String str0 = xFormat.sprintf("%s%s\n", new xParam().put(str).put(toString(mues0)));
                  ps.print(str0); 
               }
            }
         }
      }
   }

   /** this function provides a matrix display */
   public static String toString(double mat0[])
   {
      int mm = mat0.length;
      String str = "";
      for (int i = 0; i < mm; i++) str += xFormat.sprintf("%9.6f, ", new xParam().put(mat0[i]));
      return str.substring(0, str.length() - 2); 
   }

   /** this function provides a matrix display */
   public static String toString(double mat0[][])
   {
      int mm = mat0[0].length;
      int pp = mat0.length;
      String str = "";
      for (int i = 0; i < pp; i++) {
         for (int j = 0; j < mm; j++) str += xFormat.sprintf("%9.6f, ", new xParam().put(mat0[i][j]));
         str = str.substring(0, str.length() - 2) + "\n";
      }
      return str.substring(0, str.length() - 1);
   }

   /** calculates covariance matrix of an multivariate dataset. 
    *  ret[0] - d (mean vector), 
    *  ret[1] - var covariance matrix 
    *  vals [pp][mm] = 
    *     val_00        val_01      val_02    ....
    *     val_10        val_11      val_12    ....
    *     ...           ...         ...       ...
    */
   public static Object[] covar(float vals0[][])
   {
      int mm = vals0[0].length;
      int pp = vals0.length;
      double mue[] = new double[mm];
      for (int i = 0; i < pp; i++) {
         if (mm != vals0[i].length) throw new IllegalArgumentException("illegal matrix dimensions " + vals0[i].length + " instead of " + mm);
      }
      // calculate d
      for (int i = 0; i < mm; i++) {
         double val = 0;
         for (int j = 0; j < pp; j++) val += (double)vals0[j][i];
         mue[i] = val / (double)pp;
      }
      // calculate var
      double var[][] = new double[mm][mm];
      for (int i = 0; i < mm; i++) for (int j = 0; j < mm; j++) {
         double h = 0;
         for (int k = 0; k < pp; k++) h += (vals0[k][j] - mue[j]) * (vals0[k][i] - mue[i]);
         // Sample covariance with divisor pp-1. A single point divides by zero.
         h = h / (double)(pp - 1);
         var[i][j] = h;
      }
      return new Object[]{ mue, var };
   }

   /** calculates covariance matrix of an multivariate dataset. 
    *  ret[0] - d (mean vector), 
    *  ret[1] - var covariance matrix,
    *  ret[2] - sum of probabilities
    *  vals [pp][mm] = 
    *     val_00        val_01      val_02    ....
    *     val_10        val_11      val_12    ....
    *     ...           ...         ...       ...
    */
   public static Object[] covar(float vals0[][], float ppps[])
   {
      int mm = vals0[0].length;
      int pp = vals0.length;
      double mue[] = new double[mm];
      for (int i = 0; i < pp; i++) {
         if (mm != vals0[i].length) throw new IllegalArgumentException("illegal matrix dimensions " + vals0[i].length + " instead of " + mm);
      }
      // calculate sum of way probs
      double summe = 0;
      for (int i = 0; i < pp; i++) summe += ppps[i];
      // calculate d
      for (int i = 0; i < mm; i++) {
         double val = 0;
         for (int j = 0; j < pp; j++) val += (double)(ppps[j] * vals0[j][i]);
         // Weighted mean over all points. If a cluster's posteriors sum to 0, the mean and
         // covariance become NaN.
         mue[i] = val / summe;
      }
      // calculate var
      double var[][] = new double[mm][mm];
      for (int i = 0; i < mm; i++) for (int j = 0; j < mm; j++) {
         double h = 0;
         for (int k = 0; k < pp; k++) h += (double)ppps[k] * (vals0[k][j] - mue[j]) * (vals0[k][i] - mue[i]);
         // Divides by the posterior sum, not the sum minus 1: the maximum-likelihood weighted
         // covariance.
         h = h / summe;
         var[i][j] = h;
      }
      return new Object[]{ mue, var, new Double(summe) };
   }

   public static double[][] unity(int mm)
   {
      double ret[][] = new double[mm][mm];
      for (int i = 0; i < mm; i++) ret[i][i] = 1;
      return ret;
   }

   public static double[][] subtract(float[][] mat, double[][] sub)
   {
      int mym = mat[0].length;
      int myp = mat.length;
      int reqm = sub[0].length;
      int reqp = sub.length;
      if (mym != reqm) throw new IllegalArgumentException("illegal horizontal matrix dimensions " + mym + " != " + reqm);
      if (myp != reqp) throw new IllegalArgumentException("illegal vertical matrix dimensions " + myp + " != " + reqp);
      double ret[][] = new double[myp][mym];
      for (int i = 0; i < myp; i++) for (int j = 0; j < reqm; j++) {
         ret[i][j] = mat[i][j] - sub[i][j];
      }
      return ret;
   }

   public static double[][] multiply(double[][] mat0, double[][] mat1)
   {
      int mym = mat0[0].length;
      int myp = mat0.length;
      int reqm = mat1[0].length;
      int reqp = mat1.length;
      int retm = reqm;
      int retp = myp;
      if (mym != reqp) throw new IllegalArgumentException("illegal matrix dimensions");
      double ret[][] = new double[retp][retm];
      for (int i = 0; i < myp; i++) {
         // this is retp
         for (int j = 0; j < reqm; j++) {
            // this is retm
            double sum = 0;
            for (int k = 0; k < mym; k++) { sum += mat0[i][k] * mat1[k][j]; }
            ret[i][j] = sum;  
         }
      }
      return ret;
   }

   public static double[][] transpose(double[][] mat)
   {
      int mym = mat[0].length;
      int myp = mat.length;
      int retm = myp;
      int retp = mym;
      double ret[][] = new double[retp][retm];
      for (int i = 0; i < myp; i++) for (int j = 0; j < mym; j++) {
         ret[j][i] = mat[i][j];
      }
      return ret;
   }

   public static double determinant(double[][] mat)
   {
      int mym = mat[0].length;
      int myp = mat.length;
      double ret = 0.;
      if (mym == 1 && myp == 1) {
         return mat[0][0];
      } else {
         int sign = 1;
         for (int i = 0; i < myp; i++) {
         	double subm[][] = getSubmatrix(mat, i);
            // Laplace expansion along the first column with alternating signs. The cost grows
            // factorially with the dimension.
            ret += (double)(sign * mat[i][0] * determinant(subm));
            sign *= -1;
         }
      }
      return ret;
   }

   public static double[][] getSubmatrix(double[][] mat, int el)
   {
      int mym = mat[0].length;
      int myp = mat.length;
      // Removes row el and column 0 for the expansion in determinant.
      double ret[][] = new double[myp - 1][mym - 1];
      for (int i = 0; i < el; i++) for (int j = 0; j < mym - 1; j++) {
         ret[i][j] = mat[i][j + 1];
      }
      for (int i = el; i < myp - 1; i++) for (int j = 0; j < mym - 1; j++) {
         ret[i][j] = mat[i + 1][j + 1];
      }
      return ret;
   }

   public static double[][] invert(double[][] muat)
   {
      int mym = muat[0].length;
      int myp = muat.length;
      if (mym != myp) throw new IllegalArgumentException("illegal matrix dimensions (" + mym + ", " + myp + ")");
      // input and return value
      double mat[][] = new double[myp][mym];
      // auxiliaries
      int minmuat = (mym < myp ? mym : myp);
      for (int i = 0; i < myp; i++) for (int j = 0; j < mym; j++) mat[i][j] = muat[i][j];      
      int pvt[] = new int[minmuat];
      int ipiv[] = new int[minmuat];
      for (int i = 0; i < minmuat; i++) {
         pvt[i] = 0;
         ipiv[i] = 0;
      }
      // Gauss-Jordan elimination with pivot search in each row
      for (int i = 0; i < minmuat; i++) {
         int jj;
         for (jj = 0; jj < mym; jj++) {
            if (pvt[jj] != 0) continue;
            // The pivot is the first unused column in row i whose absolute value is at least
            // MAXERR (1e-7). Smaller entries count as zero.
            if (Math.abs(mat[i][jj]) >= MAXERR) break;
         }
         // No usable pivot in this row means the matrix is treated as singular. cluster() catches
         // this and prints a failure message.
         if (jj == minmuat) throw new IllegalArgumentException("matrix is not invertable\n" + toString(muat));
         pvt[jj] = i + 1;
         ipiv[i] = jj;
         mat[i][jj] = 1. / mat[i][jj];
         for (int j = 0; j < mym; j++) if (j != jj) mat[i][j] = - mat[i][j] * mat[i][jj];
         for (int j = 0; j < myp; j++) for (int k = 0; k < mym; k++) if (k != jj && j != i) mat[j][k] = mat[j][k] + mat[i][k] * mat[j][jj];
         for (int j = 0; j < myp; j++) if (j != i) mat[j][jj] = mat[j][jj] * mat[i][jj];
      }
      // run backwards
      for (int j = 0; j < mym; j++) { pvt[j]--; }
      for (int i = 0; i < myp; i++) {
         if (pvt[i] == i) continue;
         int j;
         for (j = i + 1; pvt[j] != i; j++) {}
         for (int k = 0; k < mym; k++) {
            double hold = mat[i][k];
            mat[i][k] = mat[pvt[i]][k];
            mat[pvt[i]][k] = hold;
         }
         int swap = pvt[i];
         pvt[i] = pvt[j];
         pvt[j] = swap;
      }
      for (int jj = 0; jj < mym; jj++) {
         if (ipiv[jj] == jj) continue;
         int j;
         for (j = jj + 1; ipiv[j] != jj; j++) {}
         for (int i = 0; i < myp; i++) {
            double hold = mat[i][jj];
            mat[i][jj] = mat[i][ipiv[jj]];
            mat[i][ipiv[jj]] = hold;
         }
         int swap = ipiv[jj];
         ipiv[jj] = ipiv[j];
         ipiv[j] = swap;
      }
      return mat;
   }

}
