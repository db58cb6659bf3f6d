/*
 * Fits a Gaussian mixture to point data by expectation maximization and labels each point with its
 * most probable component. Data come as one big array per dimension (vals[dim][point]). initialize
 * may rescale them to [0, normValue], then seeds means, covariances and equal weights from
 * k-means, from caller-given means, or from randomly picked points. run then alternates an E-step,
 * which fills the posteriors ppps through density (serially or in threads), with an M-step that
 * refits each component through the weighted covar, and finally stores labels in clind and
 * clustInd and maps parameters back to the raw range. The static cluster methods wrap this
 * sequence and return the results in an Object array.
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

// Expectation maximization clustering with a mixture of Gaussians
public class xnExpectationMaximizatRevB 
{
 /**
  * Default for maxerr, and also the smallest absolute value invert accepts as a pivot.
  */
 public static final double MAXERR = 1e-9;
 /**
  * Set from main's single argument: 1 runs the one-dimensional demo, 2 the two-dimensional one.
  */
 public static int debug = 0;

 
 /**
  * 1 evaluates the E-step in the calling thread; any other value goes through logLikelihood(int),
  * where 0 or less is replaced by the processor count.
  */
 public int anzThr = 1;
 
 /**
  * pp (points) and mm (dimensions) are reset from vals by initialize and run; nn (components) must
  * be set before cluster and may shrink during initialize.
  */
 public long  pp;
 public int   mm;
 public int   nn;
 /**
  * When > 0, initialize rescales all data into [0, normValue] and run maps means and covariances
  * back at the end; 0 or less keeps the data as given.
  */
 public double normValue = 1;
 public int    maxiter = 1024;
 /**
  * Number of passes run made; the static cluster methods return it as the last result element.
  */
 public int    iter;
 public int    doKmeansMaxIter = 1024;         // if 0, do not use k-means, else max. iterations of k-means
 /**
  * Stop threshold on the relative change of the summed density between two passes.
  */
 public double maxerr = MAXERR;
 /**
  * Passed to the k-means start and to uniqueVals, so equal seeds give equal random starts.
  */
 public long   randomSeed = 0;
 public int    doLog = 10; // 0: no log at all, else log every doLog-th iteration
 public xBigArrDouble vals[] = null;  // measured data [dims][pp]
 public double initmeans[][] = null;  // user given mean values

 public xBigArrDouble ppps[];     // posteriori probabilities [nn][pp]
 public double mues   [][];       // Means [nn][dims]
 public double vars   [][][];     // Variances or covariance matrix [nn][dims][dims]
 public double weights[];         // a priori probabilities, weights [nn]
 /**
  * {min, max} over all raw values when the data were normalized, null otherwise; every
  * back-mapping to raw units is switched by it.
  */
 public double minmax[];
 /**
  * Per point, the index of the component with the largest posterior, or -1.
  */
 public xBigArrInt clind;
 /**
  * For each label, the indices of the points that carry it.
  */
 public xBigArrLong clustInd[];
 /**
  * Static, so every instance logs to the same stream.
  */
 public static PrintStream ps = System.out;

 /**
  * Demo driver: reads a table whose rows are points and whose columns are dimensions, clusters it
  * into 4 components and plots the labels.
  */
 public static void main (String args[])
 { if (args.length == 1) try { debug = Integer.parseInt (args[0]); } catch (Exception ex) {}

   if (debug == 1)
   { xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
     double values[][];
     ps.println ("debug multivariate EM, 1D:");
     ps.println ("--------------------------");
     em.pp     = 1024*4;
     em.mm     = 1;        // dimensions
     int nn     = 4;
     int bins = 128;
     double Contrast = 100;
     double maxIterR = 100;
     double ContrastFact  = 1;
     int filId            = -1;
     long randomSeed      = 0;
     int maxiter = 1024;
     int doKmeansMaxIter = 10;
     values = xTextFileReader.readData ("E:/Data/Kim/xjava/cluster/Tables/xPoints2.txt");
     if (em.pp <= 64)
       for (int ii=0; ii<em.pp; ii++) 
       { ps.print (xFormat.sprintf ("%8d:  %10f\n", new xParam().put (ii).put (values[ii][0])));
       }

     // Transposes the table so that gm[d] holds column d, the vals[dim][point] layout cluster
     // expects.
     xBigArrDouble gm[] = new xBigArrDouble[values[0].length];
     for (int ii=0; ii<values[0].length; ii++)
     { gm[ii] = new xBigArrDouble (values.length);
       for (int jj=0;jj<values.length; jj++)  gm[ii].set (jj, values[jj][ii]);
     }
     em.vals    = gm;
     em.initmeans = null;
     em.maxerr    = MAXERR;
     em.nn      = nn;
     // The pp set above only guards the printout; initialize resets pp from the data.
     em.cluster ();
     em.plotVals1D (bins);
   }
 
   else if (debug == 2)
   { xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
     double values[][];
     ps.println ("debug multivariate EM, 2D:");
     ps.println ("--------------------------");
     em.pp     = 1024*1;
     em.mm     = 2;
     int nn     = 4;
     double Contrast = 100;
     double maxIterR = 1000;
     double ContrastFact  = 1;
     int filId            = -1;
     long randomSeed      = 0;
     int maxiter = 1024;
     int doKmeansMaxIter = 10;
     values = xTextFileReader.readData ("E:/Data/Kim/xjava/cluster/Tables/xPoints1.txt");
     // Takes the real point count so the printout check uses it.
     if (values != null)  em.pp = values.length;
     if (em.pp <= 64)
     { for (int ii=0; ii<em.pp; ii++)
       { String line = xFormat.sprintf ("%8d:  ", new xParam().put (ii));
         for (int jj=0; jj<em.mm; jj++) line += xFormat.sprintf ("%10f  ", new xParam().put (values[ii][jj]));
         ps.println (line);
       }
     }

     xBigArrDouble gm[] = new xBigArrDouble[values[0].length];
     for (int ii=0; ii<values[0].length; ii++)
     { gm[ii] = new xBigArrDouble (values.length);
       for (int jj=0;jj<values.length; jj++)  gm[ii].set (jj, values[jj][ii]);
     }
     em.vals      = gm;
     em.initmeans = null;
     em.maxerr    = MAXERR;
     em.nn        = nn;
     em.cluster ();
     int ind[] = em.clind.get ()[0];
     em.plotVals2D ();
   }
 }

 public xnExpectationMaximizatRevB () { }

 /**
  * Only data and component count are set; everything else keeps the field defaults (normalize to
  * 1, k-means start, up to 1024 passes, log every 10th).
  */
 public xnExpectationMaximizatRevB (xBigArrDouble vals[], int nn)
 { this.vals = vals;
   this.nn = nn;
 }
 /**
  * Float data are converted element by element into new double arrays.
  */
 public xnExpectationMaximizatRevB (xBigArrFloat vals[], int nn) { this.vals = float2double (vals); this.nn = nn; }
 public xnExpectationMaximizatRevB (xBigArrDouble vals[], int nn, int anzThr)
 { this.vals = vals;
   this.nn = nn;
   this.anzThr = anzThr;
 }

 public xnExpectationMaximizatRevB (xBigArrFloat vals[], int nn, int anzThr) { this.vals = float2double (vals); this.nn = nn; this.anzThr=anzThr; }
 public xnExpectationMaximizatRevB (xBigArrDouble vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
 { this.vals    = vals;
   this.nn          = nn;
   this.normValue   = (float)normValue;
   this.initmeans   = initmeans;
   this.doKmeansMaxIter = doKmeansMaxIter;
   this.randomSeed  = randomSeed;
   this.maxiter     = maxiter;
   this.maxerr      = maxerr;
   this.doLog       = doLog;
 }
 public xnExpectationMaximizatRevB (xBigArrFloat vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
 { this.vals    = float2double (vals);
   this.nn          = nn;
   this.normValue   = normValue;
   this.initmeans   = initmeans;
   this.doKmeansMaxIter = doKmeansMaxIter;
   this.randomSeed  = randomSeed;
   this.maxiter     = maxiter;
   this.maxerr      = maxerr;
   this.doLog       = doLog;
 }
 public xnExpectationMaximizatRevB (xBigArrDouble vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { this.vals    = vals;
   this.nn          = nn;
   this.normValue   = normValue;
   this.initmeans   = initmeans;
   this.doKmeansMaxIter = doKmeansMaxIter;
   this.randomSeed  = randomSeed;
   this.maxiter     = maxiter;
   this.maxerr      = maxerr;
   this.doLog       = doLog;
   this.anzThr      = anzThr;
 }
 public xnExpectationMaximizatRevB (xBigArrFloat vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { this.vals    = float2double (vals);
   this.nn          = nn;
   this.normValue   = normValue;
   this.initmeans   = initmeans;
   this.doKmeansMaxIter = doKmeansMaxIter;
   this.randomSeed  = randomSeed;
   this.maxiter     = maxiter;
   this.maxerr      = maxerr;
   this.doLog       = doLog;
   this.anzThr      = anzThr;
 }

 /**
  * Both the data and the initial means are converted from float.
  */
 public xnExpectationMaximizatRevB (xBigArrFloat vals[], int nn, double normValue, float initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { xBigArrDouble gm[] = float2double (vals);
   double gf[][] = float2double (initmeans);
   this.vals = gm;
   this.nn          = nn;
   this.normValue   = normValue;
   this.initmeans   = gf;
   this.doKmeansMaxIter = doKmeansMaxIter;
   this.randomSeed  = randomSeed;
   this.maxiter     = maxiter;
   this.maxerr      = maxerr;
   this.doLog       = doLog;
   this.anzThr      = anzThr;
 }

 /**
  * Runs a complete clustering on a new instance and returns {clind, ppps, mues, vars, weights,
  * iter}; anzThr keeps its default 1, so the E-step runs serially.
  */
 public static Object[] cluster (xBigArrDouble vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
 { xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
   em.vals    = vals;
   em.nn          = nn;
   em.normValue   = normValue;
   em.initmeans   = initmeans;
   em.doKmeansMaxIter = doKmeansMaxIter;
   em.randomSeed  = randomSeed;
   em.maxiter     = maxiter;
   em.maxerr      = maxerr;
   em.doLog       = doLog;
   em.cluster ();
   return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
 }

 public static Object[] cluster (xBigArrFloat vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { xBigArrDouble gm[] = float2double (vals);
   xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
   em.vals    = gm;
   em.nn          = nn;
   em.normValue   = normValue;
   em.initmeans   = initmeans;
   em.doKmeansMaxIter = doKmeansMaxIter;
   em.randomSeed  = randomSeed;
   em.maxiter     = maxiter;
   em.maxerr      = maxerr;
   em.doLog       = doLog;
   em.anzThr      = anzThr;
   em.cluster ();
   return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
 }
 public static Object[] cluster (xBigArrFloat vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog)
 { xBigArrDouble gm[] = float2double (vals);
   xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
   em.vals    = gm;
   em.nn          = nn;
   em.normValue   = normValue;
   em.initmeans   = initmeans;
   em.doKmeansMaxIter = doKmeansMaxIter;
   em.randomSeed  = randomSeed;
   em.maxiter     = maxiter;
   em.doLog       = doLog;
   em.maxerr      = maxerr;
   em.cluster ();
   return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
 }

 /**
  * Each output row is sized from the first input row, so rows are expected to be equally long;
  * null in gives null out.
  */
 public static float[][] double2float (double vals[][])
 { float ret[][] = null;
   if (vals != null)
   { ret = new float[vals.length][];
     for (int ii=0; ii<vals.length; ii++)
     { ret[ii] = new float[vals[0].length]; 
       for (int jj=0; jj<vals[ii].length; jj++) ret[ii][jj] = (float)vals[ii][jj];
     }
   }
   return ret;
 }

 public static double[][] float2double (float vals[][])
 { double ret[][] = null;
   if (vals != null)
   { ret = new double[vals.length][];
     for (int ii=0; ii<vals.length; ii++)
     { ret[ii] = new double[vals[0].length]; 
       for (int jj=0; jj<vals[ii].length; jj++) ret[ii][jj] = vals[ii][jj];
     }
   }
   return ret;
 }

 /**
  * One output array per dimension, converted element by element; null in gives null out.
  */
 public static xBigArrFloat[] double2float (xBigArrDouble vals[])
 { xBigArrFloat ret[] = null;
   if (vals != null)
   { ret = new xBigArrFloat[vals.length];
     for (int ii=0; ii<vals.length; ii++)
     { ret[ii] = new xBigArrFloat (vals[ii].length); 
       for (long jj=0; jj<vals[ii].length; jj++) ret[ii].set (jj, (float)vals[ii].get (jj));
     }
   }
   return ret;
 }

 public static xBigArrDouble[] float2double (xBigArrFloat vals[])
 { xBigArrDouble ret[] = null;
   if (vals != null)
   { ret = new xBigArrDouble[vals.length];
     for (int ii=0; ii<vals.length; ii++)
     { ret[ii] = new xBigArrDouble (vals[ii].length); 
       for (long jj=0; jj<vals[ii].length; jj++) ret[ii].set (jj, vals[ii].get (jj));
     }
   }
   return ret;
 }

 /**
  * Each dimension's array is cloned before it is handed to the instance.
  */
 public static Object[] cluster (xBigArrDouble vals[], int nn, double normValue, double initmeans[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { xBigArrDouble gm[] = new xBigArrDouble[vals.length];
   for (int ii=0; ii<vals.length; ii++) gm[ii] = (xBigArrDouble)vals[ii].clone ();

   xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
   em.vals    = gm;
   em.nn          = nn;
   em.normValue   = normValue;
   em.initmeans   = initmeans;
   em.doKmeansMaxIter = doKmeansMaxIter;
   em.randomSeed  = randomSeed;
   em.maxiter     = maxiter;
   em.doLog       = doLog;
   em.maxerr      = maxerr;
   em.anzThr      = anzThr;
   em.cluster ();
   return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
 }
 /**
  * Copies the data element by element and initmeans2 into new arrays, so the instance works on its
  * own data and means.
  */
 public static Object[] clusterCop (xBigArrDouble vals[], int nn, double normValue, double initmeans2[][], int doKmeansMaxIter, long randomSeed, int maxiter, double maxerr, int doLog, int anzThr)
 { xBigArrDouble gm[] = new xBigArrDouble[vals.length];
   for (int ii=0; ii<vals.length; ii++)
   { gm[ii] = new xBigArrDouble (vals[ii].length);
     for (long jj=0; jj<vals[ii].length; jj++) gm[ii].set (jj, vals[ii].get (jj));
   }
   double initmeans[][] = null;
   if (initmeans2 != null) 
   { initmeans = new double[initmeans2.length][initmeans2[0].length];
     for (int ii=0; ii<initmeans2.length; ii++)
       for (int jj=0; jj<initmeans2[ii].length; jj++)
         initmeans[ii][jj] = initmeans2[ii][jj];
   }
   xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB ();
   em.vals    = gm;
   em.nn          = nn;
   em.normValue   = normValue;
   em.initmeans   = initmeans;
   em.doKmeansMaxIter = doKmeansMaxIter;
   em.randomSeed  = randomSeed;
   em.maxiter     = maxiter;
   em.doLog       = doLog;
   em.maxerr      = maxerr;
   em.anzThr      = anzThr;
   em.cluster ();
   return new Object[] {em.clind, em.ppps, em.mues, em.vars, em.weights, new Integer(em.iter)};
 }

 /**
  * Runs initialize and then run. An IllegalArgumentException from run, for example from invert on
  * a covariance with no usable pivot, is printed and ends the call before new labels are made;
  * exceptions from initialize are not caught here.
  */
 public void cluster ()
 { initialize ();
   if (doLog > 0)
   { ps.println ("initialize:");
     // true, because the parameters are still in normalized units at this point.
     printMueVarVals (true);
   }
   try { run (); }
   catch (IllegalArgumentException ex)
   { ps.println ("******** sorry, clustering failed... ******** " + ex);
     return;
   }

   // The per-point dump is printed only for at most 64 points.
   if (doLog > 0 && pp <= 64)
   { for (long ii=0; ii<pp; ii++)
     { String line = xFormat.sprintf ("ID%4d:%4d    pp: (", new xParam().put (ii).put (clind.get (ii)));
       ps.print (line); line = "";
       for (int jj=0; jj<nn; jj++) line += xFormat.sprintf ("%12e, ", new xParam().put (ppps[jj].get (ii)));
       ps.println (line.substring (0, line.length()-2) + " )");
     }
   }
   if (doLog > 0)
   { ps.println ("run:");
     // false, because run has already mapped the parameters back to raw units.
     printMueVarVals (false);
     ps.println ("iterations: " + iter);
   }
 }

 /**
  * Sets pp and mm from vals, fixes nn, allocates mues, vars and weights, normalizes if asked, then
  * seeds the parameters by the first case that applies: k-means when doKmeansMaxIter > 0, then
  * supplied means, then random points. k-means wins even when initmeans is given, though nn has
  * already been set to their count.
  */
 public void initialize ()
 { pp = vals[0].length;
   mm = vals.length;
   if (initmeans != null && initmeans.length < nn) nn = initmeans.length;
   // Supplied means fix nn to their count and must each have mm coordinates.
   if (initmeans != null)
   { nn = initmeans.length;
     if (mm != initmeans[0].length) throw new IllegalArgumentException ("illegal mean value dimensions " + initmeans[0].length + " instead of " + mm);
   }
   mues    = new double[nn][mm];
   vars    = new double[nn][mm][mm];
   weights = new double[nn];
   minmax  = null;
   // normalize builds new arrays, so from here on vals refers to the rescaled copies.
   if (normValue > 0)
   { if (doLog > 0) ps.println ("normalize data values");
     Object res[] = normalize (vals, normValue);
     minmax = (double[])res[0];
     vals = (xBigArrDouble[])res[1];
     minmax = new double[] {minmax[0], minmax[1]};
   }
   if (doKmeansMaxIter > 0)
   { if (doLog > 0) ps.println ("initialize EM by k-means clustering");
     // k-means with nn clusters, at most doKmeansMaxIter iterations and the same seed; its
     // clusters provide member index lists.
     KMeansB km = new xBenchmarkedKMeansRevB (vals, nn, doKmeansMaxIter, randomSeed);
     km.run ();
     ClusterB cl[] = km.getClusters ();
     xBigArrLong index[] = new xBigArrLong[cl.length];
     for (int ii=0; ii<index.length; ii++) index[ii] = cl[ii].getMemberIndexes ();
     // When k-means returns fewer clusters than nn, nn shrinks and the parameter arrays are
     // reallocated; clusters beyond nn are not used.
     int nnn = (index.length < nn) ? index.length : nn;
     if (nnn < nn)
     { nn = nnn;
       mues    = new double[nn][mm];
       vars    = new double[nn][mm][mm];
       weights = new double[nn];
     }
     for (int ii=0; ii<nn; ii++)
     { xBigArrDouble rvals[] = new xBigArrDouble[mm];
       for (int jj=0; jj<mm; jj++)
       { rvals[jj] = new xBigArrDouble (index[ii].length);
         for (long kk=0; kk<index[ii].length; kk++)
         { rvals[jj].set (kk, vals[jj].get (index[ii].get (kk)));
         }
       }
       Object res[] = covar (rvals);
       // Every k-means cluster starts with equal weight, with the mean and sample covariance of
       // its own members; a single member has no sample covariance and starts with a unit one.
       weights[ii] = 1.0/nn;
       mues[ii]    = (double[])res[0];
       vars[ii]    = index[ii].length > 1 ? (double[][])res[1] : unity (mm);
     }
   }
   else if (initmeans != null)
   { if (doLog > 0) ps.println ("initialize EM by provided mean values");
     // Maps each supplied coordinate like the data, e.g. min 2, max 12, normValue 1 turns 7 into
     // 0.5.
     for (int ii=0; ii<nn; ii++) 
       for (int jj=0; jj<mm; jj++) 
         mues[ii][jj] = minmax != null ? normValue*(initmeans[ii][jj]-minmax[0])/(minmax[1]-minmax[0]) : initmeans[ii][jj];
     for (int ii=0; ii<nn; ii++)
     { weights[ii] = 1.0/nn;
       long pos         = 0;
       double nearest   = Double.MAX_VALUE;
       // Nearest data point by squared Euclidean distance; ties keep the earliest point, and pos
       // starts at 0.
       for (long jj=0; jj<pp; jj++)
       { double dist = 0;
         // Each supplied mean, normalized like the data whenever normValue > 0, is compared with
         // the data.
         for (int kk=0;kk<mm; kk++) dist += (vals[kk].get (jj)-mues[ii][kk])*(vals[kk].get (jj)-mues[ii][kk]);
         if (dist < nearest)
         { nearest = dist;
           pos = jj;
         }
       }
       // The mean is moved onto that point, so every supplied mean starts on actual data with a
       // unit covariance.
       for (int jj=0; jj<mm; jj++) mues[ii][jj] = vals[jj].get (pos);
       vars[ii]    = unity (mm);
     }
   }
   else
   { if (doLog > 0) ps.println ("initialize EM by random mean values");
     // nn distinct point indices, each chosen point becomes one mean.
     long uvals[] = uniqueVals (nn, pp, randomSeed);
     for (int ii=0; ii<nn; ii++)
     { weights[ii] = 1.0/nn;
       for (int jj=0; jj<mm; jj++)
         mues[ii][jj] = vals[jj].get (uvals[ii]);
       vars[ii]    = unity (mm);
     }
   }
 }
 
 /**
  * EM loop. LL holds the sum over points of the mixture density returned by density. It starts at
  * Double.MAX_VALUE, so on the first pass err is close to 1 and, with maxiter > 0, at least one
  * M-step runs. Each pass first recomputes LL and ppps from the current parameters, then refits
  * the parameters if the loop continues.
  */
 public void run ()
 { pp = vals[0].length;
   mm = vals.length;
   nn = weights.length;
   iter = 0;
   // Allocated here for the serial path; the threaded path replaces these arrays on each pass.
   ppps         = new xBigArrDouble[nn];
   for (int ii=0; ii<ppps.length; ii++) ppps[ii] = new xBigArrDouble (pp);
   double LL    = Double.MAX_VALUE;
   double oldLL = -LL;
   double err = maxerr;
   do 
   { if ((doLog > 0) && (iter%doLog == 0 ))
       { String line = xFormat.sprintf ("Iteration %2d: LL = %12.6f\n", new xParam().put (iter).put (LL));
         ps.print (line);
       }
     oldLL  = LL;
     if (anzThr == 1) LL = logLikelihood ();
     else             LL = logLikelihood (anzThr);
     // Relative change, e.g. oldLL 200 and LL 200.0001 give 5e-7, above the default 1e-9, so the
     // loop goes on.
     err    = Math.abs ((LL - oldLL)/oldLL);
     // The M-step runs only when the loop continues. When the loop ends through maxiter, this step
     // has already refitted the parameters, so ppps belong to the parameters before it.
     if (err > maxerr && iter < maxiter)
     { // Calculate parameters for the new model:
       for (int ii=0; ii<nn; ii++)
       { xBigArrDouble Pi = ppps[ii];
         // calculate mean and covariance:
         Object res[] = covar (vals, Pi);
         mues [ii] = (double[])      res[0];
         vars [ii] = (double[][])    res[1];
         double pii = ((Double)res[2]).doubleValue ();        // pii : normalization, i.e. sum over posteriori-probability
         // Weight is the expected share of points, e.g. posteriors summing to 250 over 1000 points
         // give 0.25.
         weights[ii]  = pii/pp;
       }
     } 
     iter ++;
   }
   while (err > maxerr && iter < maxiter);

   // max starts at -1, so any non-NaN posterior wins, since posteriors are never negative; NaN
   // posteriors, which density yields when every component term is 0, are skipped.
   clind = new xBigArrInt (pp);
   double max;
   for (long ii=0; ii<pp; ii += 1)
   { max = -1;
     clind.set (ii, -1);
     for (int jj=0; jj<nn; jj++)
     { if (!new Double (ppps[jj].get (ii)).isNaN () && ppps[jj].get (ii) > max)
       { max = ppps[jj].get (ii);
         clind.set (ii, jj);
       }
     }
   }
   // clind2clustind indexes arrays directly with the label; a point left at -1 above is left out
   // of every cluster index array.
   clustInd = clind2clustind (clind);

   // Example with min 2, max 12, normValue 1: mean 0.5 becomes 7 and variance 0.01 becomes
   // 0.01*10*10 = 1.
   if (minmax != null)
   { // change values back into the non-normalized data range:
     double min = minmax[0];
     double max2 = minmax[1];
     double norm = normValue;
     for (int ii=0; ii<nn; ii++)
       for (int jj=0; jj<mm; jj++)
       { mues[ii][jj] = (mues[ii][jj]/norm)*(max2-min) + min;
         for (int kk=0; kk<mm; kk++)
         { double dd = (max2-min)/norm;
           vars[ii][jj][kk] = vars[ii][jj][kk]*dd*dd;
         }
       }
   }
 }

 /**
  * Counts the points per label to size the arrays, then fills each with point indices in ascending
  * order. The number of arrays is the largest label plus one, and at least one, since found starts
  * at 0. Example: labels 0, 2, 0 give three arrays {0, 2}, {} and {1}.
  */
 public static xBigArrLong[] clind2clustind (xBigArrInt clind)
 { long anz[];
   xBigArrLong clustind[];
   int found = 0;
   for (long ii=0; ii<clind.length; ii+=1)
     if (clind.get (ii) > found) found = clind.get (ii);
   found ++;
   anz = new long[found];
   for (long ii=0; ii<clind.length; ii+=1) if (clind.get (ii) >= 0) anz[clind.get (ii)] ++;
   clustind = new xBigArrLong[found];
   for (int ii=0; ii<found; ii++) clustind[ii] = new xBigArrLong (anz[ii]);
   long pos[] = new long[found];
   for (long ii=0; ii<clind.length; ii+=1)
   { if (clind.get (ii) >= 0) clustind[clind.get (ii)].set (pos[clind.get (ii)] ++, ii);
   }
   return clustind;
 }

 /**
  * Uses one min and max over all dimensions, so the relative scale between dimensions is kept;
  * e.g. min 2, max 12 and norm 1 map 7 to 0.5. If all values are equal, max-min is 0 and each
  * result is 0/0 = NaN.
  */
 public static Object[] normalize (xBigArrDouble vals[], double norm)
 { double min, max;
   min  =  Double.MAX_VALUE;
   max  = -Double.MAX_VALUE;
   for (int ii=0; ii<vals.length; ii++)
     for (long jj=0; jj<vals[ii].length; jj ++)
     { min  = (vals[ii].get (jj) < min) ? vals[ii].get (jj) : min;
       max  = (vals[ii].get (jj) > max) ? vals[ii].get (jj) : max;
     }
   xBigArrDouble ret[] = new xBigArrDouble[vals.length];
   for (int ii=0; ii<vals.length; ii++)
   { ret[ii] = new xBigArrDouble (vals[ii].length);
     for (long jj=0; jj<vals[ii].length; jj ++)
     { ret[ii].set (jj, norm*(vals[ii].get (jj)-min)/(max-min));
     }
   } 
   return new Object[] {new double[] {min, max}, ret};
 }

 /**
  * Draws anz distinct values in [0, range) from a Random seeded with randomSeed, redrawing a value
  * on collision; anz must not exceed range, otherwise no unused value remains to draw.
  */
 public static final long[] uniqueVals (int anz, long range, long randomSeed)
 { Random rand = new Random (randomSeed);
   long ret[]  = new long[anz];
   long found;
   boolean cont = true;
   for (int ii=0; ii<anz; ii++)
   { do
     { cont = true;
       // Ranges beyond the int limit scale nextDouble instead; the clamp below keeps the result
       // below range.
       if (range <= Integer.MAX_VALUE) found = rand.nextInt ((int)range);
       else                            found = (long)(range*rand.nextDouble ()); 
       if (found >= range) found = range - 1;
       for (int jj=0; jj<ii && cont; jj++)
         if (ret[jj] == found)
         { cont = false;
         }
       if (cont)
       { ret[ii] = found;
       }
     }
     while (!cont);
   }
   return ret;
 }

 // ************************************************************
 // parallelized log-likelihood
 // ************************************************************
 private class LogLikelihoodThread extends Thread
 { public long   pp;
   /**
    * Worker for the threaded E-step: it handles points startEnd[0] to startEnd[1]-1, writes their
    * posteriors into the shared ppps and leaves their summed density in likelihood. The slices
    * handed out by logLikelihood(int) don't overlap, so no two threads write the same ppps entry.
    */
   public int    mm;
   public int    nn;
   public xBigArrDouble vals[];  // measured data [dims][pp]
   public xBigArrDouble ppps[];     // posteriori probabilities [nn][pp]
   public double mues   [][];       // Means [nn][dims]
   public double vars   [][][];     // Variances or covariance matrix [nn][dims][dims]
   public double weights[];         // a priori probabilities, weights [nn]
   public long   startEnd[];        // the start (this.startEnd[0]) and the stop just after (this.startEnd[1]) value
   public double likelihood;        

   public LogLikelihoodThread (xBigArrDouble vals[], xBigArrDouble ppps[], double mues[][], double vars[][][], double weights[], long startEnd[])
   { pp   = vals[0].length;
     mm   = vals.length;
     this.nn = weights.length;
     this.vals = vals;
     this.ppps     = ppps;
     this.mues     = mues;
     this.vars     = vars;
     this.weights  = weights;
     this.startEnd = startEnd;
   }

   public void run ()
   { this.likelihood += logLikelihood ();
   }
   
   private double logLikelihood ()
   { double LL = 0;
     double vals[] = new double[mm];
     double posteriori[] = new double[nn];
     for (long ii = startEnd[0]; ii < startEnd[1]; ii += 1)
     { for (int jj = 0; jj<mm; jj++) vals[jj] = this.vals[jj].get (ii);
       // Get density under current model:
       LL += density (vals, posteriori);
       for (int jj = 0; jj<nn; jj++) this.ppps[jj].set (ii, posteriori[jj]);
     }
     return LL;
   }

   /**
    * Same computation as the outer density, on the references given to this thread.
    */
   public double density (double X[], double P[])  // P receives the posteriori probabilities
   { double density = 0;
     if (P != null)
     { if (mm == 1)
         for (int j=0; j<nn; j++)
         { double value = weights[j]*densityOfGaussian (X[0], mues[j][0], vars[j][0][0]);
           P[j] = value;
           density += value;
         }
       else
         for (int j=0; j<nn; j++)
         { double value = weights[j]*densityOfGaussian (X, mues[j], vars[j]);
           P[j] = value;
           density += value;
         }
       for (int j=0; j<nn; j++) P[j] /= density;
     }
     else
     { if (mm == 1)
         for (int j=0; j<nn; j++) density += weights[j]*densityOfGaussian (X[0], mues[j][0], vars[j][0][0]);
       else
         for (int j=0; j<nn; j++) density += weights[j]*densityOfGaussian (X, mues[j], vars[j]);
     }
     return density;
   }
 }


 /**
  * Splits the points into anzThr contiguous slices, e.g. pp 10 and 3 threads give [0,3), [3,6),
  * [6,10); all threads are joined before their sums are added. A value of 0 or less is replaced by
  * the processor count and stored back in anzThr.
  */
 private double logLikelihood (int anzThr)
 { // log-likelihood
   this.anzThr = anzThr;
   if (this.anzThr <= 0) this.anzThr = Runtime.getRuntime ().availableProcessors ();
   LogLikelihoodThread lthreads[] = new LogLikelihoodThread[this.anzThr];
   double LL = 0;
   // New posterior arrays on every call; the threads get these references and run keeps them.
   ppps  = new xBigArrDouble[nn];
   for (int ii=0; ii<ppps.length; ii++) ppps[ii] = new xBigArrDouble (pp);
   for (int ii=0; ii<this.anzThr; ii++)
   { long startEnd[] = new long[] {(pp*ii)/this.anzThr,(pp*(ii+1))/this.anzThr};
     lthreads[ii] = new LogLikelihoodThread (vals, ppps, mues, vars, weights, startEnd);
     lthreads[ii].start ();
   }
   try { for (int ii=0; ii<this.anzThr; ii++) lthreads[ii].join (); }
   catch (InterruptedException ex)  {}
   for (int ii=0; ii<this.anzThr; ii++) LL += lthreads[ii].likelihood;
   
   return LL;
 }

 /**
  * Serial E-step: for each point, sums its mixture density into LL and stores its posteriors in
  * ppps.
  */
 private double logLikelihood ()
 { // Calculate log-likelihood
   double LL = 0;
   double vals[] = new double[mm];
   double posteriori[] = new double[nn];
   for (long ii = 0; ii < pp; ii += 1)
   { for (int jj = 0; jj<mm; jj++) vals[jj] = this.vals[jj].get (ii);
     // Get density under current model:
     LL += density (vals, posteriori);
     for (int jj = 0; jj<nn; jj++) ppps[jj].set (ii, posteriori[jj]);
   }
   return LL;
 }

 /**
  * Adds weight times Gaussian density over the components and returns the sum. When P is given, it
  * receives each term divided by that sum, so the posteriors add up to 1; a sum of 0 makes every
  * entry NaN. With one dimension the scalar overload avoids the matrix work.
  */
 public double density (double X[], double P[])  // P receives the posteriori probabilities
 { double density = 0;
   if (P != null)
   { if (mm == 1)
       for (int j=0; j<nn; j++)
       { double value = weights[j]*densityOfGaussian (X[0], mues[j][0], vars[j][0][0]);
         P[j] = value;
         density += value;
       }
     else
       for (int j=0; j<nn; j++)
       { double value = weights[j]*densityOfGaussian (X, mues[j], vars[j]);
         P[j] = value;
         density += value;
       }
     for (int j=0; j<nn; j++) P[j] /= density;
   }
   else
   { if (mm == 1)
       for (int j=0; j<nn; j++) density += weights[j]*densityOfGaussian (X[0], mues[j][0], vars[j][0][0]);
     else
       for (int j=0; j<nn; j++) density += weights[j]*densityOfGaussian (X, mues[j], vars[j]);
   }
   return density;
 }

 public static double densityOfGaussian (double x, double mu, double var)
 { // Uses one-dimensional normal with mean mu and variance var
   // Example: x equal to mu with var 1 gives 1/sqrt(2*pi), about 0.3989.
   return (1/Math.sqrt (2*Math.PI*var))*Math.exp (-((x-mu)*(x-mu))/(2*var));
 }

 public static double densityOfGaussian (double X[], double Mu[], final double Var[][])
 { // Uses multi-variate normal with mean vector Mu and covariance matrix Var 
   // Example with K = 2, identity covariance and X-Mu = (1, 1): determinant 1, quadratic form 2,
   // result exp(-1)/(2*pi).
   double detVar = determinant (Var);
   int K = X.length;
   double[][] buff1 = subtract (new double[][] {X},new double[][] {Mu});
   // buff1 is the 1 x K row X-Mu, so the product is the 1 x 1 quadratic form; invert throws on a
   // covariance with no usable pivot, which cluster catches.
   double[][] buff0 = multiply (buff1, multiply (invert (Var), transpose (buff1)));
   return (1/(Math.pow (2*Math.PI,(((double)K)/2))*Math.sqrt (detVar)))*Math.exp (-buff0[0][0]/2);
 }

 public void generateRandomPoints (int anzValues, int dims, int nOfG, double limit1, double limit2, boolean verb)
 { // generate some random points in dims dimensions, with nOfG Gaussian distributed clusters.
   pp = anzValues;
   mm = dims;
   nn  = nOfG;
   // Unseeded, so every call produces different points.
   Random random = new Random ();
   double mues[][] = new double[nOfG][dims];
   for (int ii=0; ii<nOfG; ii++)
     for (int jj=0; jj<dims; jj++)
     { mues[ii][jj] = limit1*random.nextDouble ();
     }
   double vars[][] = new double[nOfG][dims];
   for (int ii=0; ii<nOfG; ii++)
     for (int jj=0; jj<dims; jj++)
     { vars[ii][jj] = limit2*random.nextDouble ();
     }
   // Raw component weights, normalized to sum 1 below.
   double weis[] = new double[nOfG];
   for (int ii=0; ii<nOfG; ii++)
   { weis[ii] = random.nextDouble ();
   }

   if (verb)
   { for (int ii=0; ii<nOfG; ii++)
     { String line = xFormat.sprintf ("mean %3d:  ", new xParam().put (ii));
       for (int jj=0; jj<dims; jj++)
       { line += xFormat.sprintf ("%10f (%10f )  ", new xParam().put (mues[ii][jj]).put (vars[ii][jj]));
       }
       ps.println (line.trim());
     }
     ps.println ();
   }
   double accumulatedP[] = new double[nOfG];
   int pos;
   int ii;
   int jj;
   double sum = 0;
   for (ii=0; ii<nOfG; ii++)
   { sum += weis[ii];
   }
   for (ii=0; ii<nOfG; ii++)
   { weis[ii] = weis[ii]/sum;
   }
   sum = 0;
   // now we have that weis[]  distribution.
   for (ii=0; ii<nOfG; ii++)
   { sum += weis[ii];
     accumulatedP[ii] = sum;
   }
   // Replaces vals and sets pp, mm and nn, so a following cluster() works on these points.
   vals = new xBigArrDouble[dims];
   for (ii=0; ii<dims; ii++)
     vals[ii] = new xBigArrDouble (anzValues);
   for (long ll=0; ll<anzValues; ll++)
   { double val = random.nextDouble ();
     // Inverse-CDF choice, e.g. weights 0.2, 0.5, 0.3 give cumulative 0.2, 0.7, 1.0 and a draw of
     // 0.65 picks component 1; pos stops at the last component in case rounding leaves the last
     // sum below val.
     for (pos=0; accumulatedP[pos]<val && pos<nOfG-1; pos++);
     for (jj=0; jj<dims; jj ++)
     { vals[jj].set (ll, mues[pos][jj]+random.nextGaussian ()*Math.sqrt (vars[pos][jj]));
     }
   }
 }
 
 /**
  * Histogram of the first dimension after clustering: column 0 counts all points per bin and
  * column kk the points labeled kk-1, so it needs clind from run.
  */
 public void plotVals1D (int bins)
 { double min, max;
   min  =  Double.MAX_VALUE;
   max  = -Double.MAX_VALUE;
   for (long ii=0; ii<pp; ii ++)
   { min  = (vals[0].get (ii) < min) ? vals[0].get (ii) : min;
     max  = (vals[0].get (ii) > max) ? vals[0].get (ii) : max;
   }
   // Every column of a row holds that bin's left edge, min + (max-min)*jj/bins.
   double values[][] = new double[bins][nn+1];
   double anz   [][] = new double[bins][nn+1];
   for (int jj=0; jj<bins; jj++)
     for (int kk=0; kk<nn+1; kk++)
       values[jj][kk] = min + (((max-min)*jj)/bins);
   int pos;
   for (long ii=0; ii<pp; ii ++)
   { pos = (int)Math.round ((bins-1)*(vals[0].get (ii) - min)/(max - min));
     anz[pos][clind.get (ii)+1]++;
     anz[pos][0]++;
   }
   double sum;
   for (int jj=0; jj<bins; jj++)
   { sum = 0;
     for (int kk=1; kk<=nn; kk++)
     { sum += anz[jj][kk];
     }
     // Column 0 minus the per-label columns; a point labeled -1 is counted into column 0 twice, so
     // its bin is reported.
     anz[jj][0] = (anz[jj][0]-sum);
     if (anz[jj][0] != 0)
       ps.println ("wrong at " + jj + ": " + anz[jj][0]);
   }
   xPlot plot = new xPlot ("EM clustering");
   plot.unitX = "x";
   plot.unitY = "y";
   plot.labels = null;
   plot.labPos = -1;
   plot.doGrid = true;
   plot.plotBullets = false;
   plot.frame.setThick (2);
   plot.plotVals (values, anz);
   plot.frame.setSize (700,700);

   plot.frame.exitOnClose = true;
   for (int ii=0; ii<1000; ii++) plot.frame.setLocation (20, 20);
 }

 /**
  * Scatter plot of the first two dimensions: each point goes into column label+1, so unlabeled
  * points land in column 0; it needs mm of at least 2 and clind from run.
  */
 public void plotVals2D ()
 { xBigArrDouble2 xvals = new xBigArrDouble2 (pp, nn+1);
   xBigArrDouble2 yvals = new xBigArrDouble2 (pp, nn+1);
   for (long ii=0; ii<pp; ii ++)
   { xvals.set (ii, clind.get (ii)+1, vals[0].get (ii));
     yvals.set (ii, clind.get (ii)+1, vals[1].get (ii));
   }
   xPlot plot = new xPlot ("EM clustering");
   plot.unitX = "x";
   plot.unitY = "y";
   plot.labels = null;
   plot.labPos = -1;
   plot.doGrid = true;
   plot.plotBullets = true;
   plot.frame.setThick (5);
   for (int ii=0; ii<xvals.arr.length; ii++)
     plot.plotVals (xvals.arr[ii], yvals.arr[ii]);
   plot.frame.setSize (700,700);

   plot.frame.exitOnClose = true;
   for (int ii=0; ii<1000; ii++) plot.frame.setLocation (20, 20);
 }

 /**
  * With normed true and data normalized, values are mapped back like in run: means by
  * (v/norm)*(max-min)+min and covariances by the square of (max-min)/norm; otherwise they print
  * unchanged.
  */
 public void printMueVarVals (boolean normed)
 { double min = 0;
   double max = 1;
   double norm = 1;
   // When the data was not normalized, minmax stays null and printing maps values unchanged.
   if (minmax != null && normed)
   { min  = minmax[0];
     max  = minmax[1];
     norm = normValue;
   }
   if (mm == 1)
   { for (int ii=0; ii<nn; ii++)
     { String line = xFormat.sprintf ("Weight = %9.6f mue = %9.6f var = %9.6f\n", 
                     new xParam().put (weights[ii]).put ((mues[ii][0]/norm)*(max-min)+min).put (vars[ii][0][0]*Math.pow ((max-min)/norm, 2)));
       ps.print (line);
     }
   }
   else
   { for (int ii=0; ii<nn; ii++)
     { double mue[] = new double[mm];
       for (int jj=0; jj<mm; jj++) mue[jj] = (mues[ii][jj]/norm)*(max-min) + min;
       String line = xFormat.sprintf ("Weight = %9.6f mue = %s var = ", new xParam().put (weights[ii]).put (toString (mue)));
       ps.print (line);
       // Later covariance rows are indented by this length to line up under the first.
       int len = line.length ();
       String txt = "";
       for (int jj=0; jj<len; jj++) txt += " ";
       for (int jj=0; jj<mm; jj++)
       { for (int kk=0; kk<mm; kk++)
         { mue[kk] = vars[ii][jj][kk]*Math.pow ((max-min)/norm, 2);
         }
         if (jj==0) line = xFormat.sprintf ("%s\n", new xParam().put (toString (mue)));
         else       line = xFormat.sprintf ("%s%s\n", new xParam().put (txt).put (toString (mue)));
         ps.print (line);
       }
     }
   }
 }

 /**
  * Joins the values with ", " and cuts the last separator, so the array needs at least one
  * element.
  */
 public static String toString (double vars[])
 { int dims = vars.length;
   String line = "";
   for (int jj=0; jj<dims; jj++) line += xFormat.sprintf ("%9.6f, ", new xParam().put (vars[jj]));
   line = line.substring (0, line.length() - 2);
   return line;
 }
 /**
  * One matrix row per line; the final newline is removed.
  */
 public static String toString (double vars[][])
 { int dims = vars[0].length;
   int len = vars.length;
   String line = "";
   for (int ii=0; ii<len; ii++)
   { for (int jj=0; jj<dims; jj++) line += xFormat.sprintf ("%9.6f, ", new xParam().put (vars[ii][jj]));
     line = line.substring (0, line.length() - 2) + "\n";
   }
   int pos = line.length () - 1;
   line = line.substring (0, pos);

   return line;
 }

 /**
  * Mean and sample covariance with divisor length-1, e.g. values 1, 2, 3 give mean 2 and variance
  * 2/2 = 1. A single member makes the divisor 0, which is why initialize uses a unit covariance
  * then. Every dimension must have the same length.
  */
 public static Object[] covar (xBigArrDouble vals[])   // mean, cov
 { long length = vals[0].length;
   int dims = vals.length;
   double mean[];
   mean = new double[dims];
   if (dims != vals.length)  throw new IllegalArgumentException ("illegal matrix dimensions " + vals.length + " instead of " + dims);
   for (int ii=0; ii<dims; ii++)
   { if (length != vals[ii].length)  throw new IllegalArgumentException ("illegal matrix dimensions " + vals[ii].length + " instead of " + length);
   }

   for (int jj=0; jj<dims; jj++)
   { double sum = 0;
     for (long kk=0; kk<length; kk++)
       sum += vals[jj].get (kk);
     mean[jj] = sum/length;
   }

   double cov[][] = new double[dims][dims];
   for (int ii=0; ii<dims; ii++)
     for (int jj=0; jj<dims; jj++)
     { double sum = 0;
       for (long kk=0; kk<length;kk++)
         sum += (vals[jj].get (kk)-mean[jj])*(vals[ii].get (kk)-mean[ii]);
       cov[ii][jj] = sum/(length-1);
     }
   return new Object[] {mean, cov};
 }

 /**
  * Posterior-weighted mean and covariance with divisor pii, the sum of weights. Example: weights
  * 1, 1, 0 on values 1, 3, 5 give pii 2, mean 2 and variance (1+1)/2 = 1. pii is returned so run
  * can set the component weight to pii/pp.
  */
 public static Object[] covar (xBigArrDouble vals[], xBigArrDouble Pi)   // weighted mean, cov, sum of weights
 { long length = vals[0].length;
   int dims = vals.length;
   double mean[];
   mean = new double[dims];
   if (dims != vals.length)  throw new IllegalArgumentException ("illegal matrix dimensions " + vals.length + " instead of " + dims);
   for (int ii=0; ii<dims; ii++)
   { if (length != vals[ii].length)  throw new IllegalArgumentException ("illegal matrix dimensions " + vals[ii].length + " instead of " + length);
   }

   double pii = 0;
   for (long ii = 0;ii < length;ii += 1) pii += Pi.get (ii);
   for (int jj=0; jj<dims; jj++)
   { double sum = 0;
     for (long kk=0; kk<length; kk++)
       sum += Pi.get (kk)*vals[jj].get (kk);
     mean[jj] = sum/pii;
   }

   double cov[][] = new double[dims][dims];
   for (int ii=0; ii<dims; ii++)
     for (int jj=0; jj<dims; jj++)
     { double sum = 0;
       for (long kk=0; kk<length; kk++)
         sum += Pi.get (kk)*(vals[jj].get (kk)-mean[jj])*(vals[ii].get (kk)-mean[ii]);
       cov[ii][jj] = sum/pii;
     }
   return new Object[] {mean, cov, new Double (pii)};
 }


 public static double[][] unity (int dims)
 { // returns a dims x dims matrix that is the unity matrix.
   double values[][] = new double[dims][dims];
   for (int ii=0; ii<dims; ii++)
     values[ii][ii] = 1;
   return values;
 }

 /**
  * Both matrices must have the same shape, otherwise IllegalArgumentException.
  */
 public static double[][] subtract (double a[][], double b[][])
 { int k = a[0].length;
   int l = a.length;
   int k1 = b[0].length;
   int l1 = b.length;
   if (k != k1) throw new IllegalArgumentException ("illegal horizontal matrix dimensions " + k + " != " + k1);
   if (l != l1) throw new IllegalArgumentException ("illegal vertical matrix dimensions " + l + " != " + l1);
   double values[][] = new double[l][k];
   for (int ii=0; ii<l; ii++)
     for (int jj=0; jj<k1; jj++)
       values[ii][jj] = a[ii][jj] - b[ii][jj];
   return values;
 }

 /**
  * An l x k matrix times a k x k1 one gives l x k1; differing inner sizes throw.
  */
 public static double[][] multiply (double a[][], double b[][])
 { int k = a[0].length;
   int l = a.length;
   int k1 = b[0].length;
   int l1 = b.length;
   int i1 = k1;
   int j1 = l;
   if (k != l1) throw new IllegalArgumentException ("illegal matrix dimensions");
   double values[][] = new double[j1][i1];
   for (int ii=0; ii<l; ii++)
   { for (int jj=0; jj<k1; jj++)
     { double value = 0;
       for (int kk=0; kk<k; kk++)
         value += a[ii][kk]*b[kk][jj];
       values[ii][jj] = value;
     }
   }
   return values;
 }

 public static double[][] transpose (double a[][])
 { int k = a[0].length;
   int l = a.length;
   double values[][] = new double[k][l];
   for (int ii=0; ii<l; ii++)
   { for (int jj=0; jj<k; jj++)
     { values[jj][ii] = a[ii][jj];
     }
   }
   return values;
 }

 /**
  * Laplace expansion along column 0, recursing on the minors; e.g. for [[a,b],[c,d]] it sums a*d
  * and -c*b. The work grows factorially with size and runs once per component and point in
  * densityOfGaussian.
  */
 public static double determinant (double a[][])
 { int k = a[0].length;
   int l = a.length;
   double determinant = 0;
   if (k == 1 && l == 1) return a[0][0];
   int sign = 1;
   for (int i=0; i<l; i++)
   { double subMatrix[][] = getSubmatrix (a, i);
     determinant += sign*a[i][0]*determinant (subMatrix);
     sign = -sign;
   }
   return determinant;
 }

 /**
  * Example: index 1 on a 3 x 3 matrix keeps rows 0 and 2 with columns 1 and 2.
  */
 public static double[][] getSubmatrix (double a[][], int index)
 { // Get submatrix of matrix A when removing column 0 and row 'index'.
   int k = a[0].length;
   int l = a.length;
   double values[][] = new double[l-1][k-1];
   for (int ii=0; ii<index; ii++)
   { for (int jj=0; jj<k-1; jj++)
     { values[ii][jj] = a[ii][jj+1];
     }
   }
   for (int ii=index; ii<l-1; ii++)
   { for (int jj=0; jj<k-1; jj++)
     { values[ii][jj] = a[ii+1][jj+1];
     }
   }
   return values;
 }

 public static double[][] invert (double a[][])
 { // Gauss-Jordan inversion of the square matrix a, returned as a new matrix.

   int n = a[0].length;
   int m = a.length;
   if (m!=n) throw new IllegalArgumentException ("illegal matrix dimensions (" + n + ", " + m + ")");

   double output[][] = new double[m][n];

   int s = (n < m) ? n : m;

   int i,j,k,p,q;
   double Y;
   int pivot_i[],pivot_j[];

   for (i=0; i<m; i++)
     for (j=0; j<n; j++)
       output[i][j] = a[i][j];
   
   pivot_i = new int[s];
   pivot_j = new int[s];
   // pivot_i[j] will hold the pivot step k+1 that used column j, so 0 marks a column still free.
   for (k=0; k<s; k++)                      // clear pivot's indices...
   { pivot_i[k] = pivot_j[k] = 0;
   }
   for (k=0; k<s; k++)
   { i = k;                                 // pivot row is k, find a pivot column:
     // For row k, takes the first free column whose value is at least MAXERR in magnitude.
     for (j=0; j<n && (pivot_i[j]!=0 || Math.abs (output[i][j])<MAXERR); j++);
     // No usable column in this row means no pivot, and the matrix is reported as not invertible.
     if (j == s)
       throw new IllegalArgumentException ("matrix is not invertable\n" + toString (a));
     pivot_i[j] = k+1;
     pivot_j[k] = j;
     // In-place Gauss-Jordan step: the pivot becomes its reciprocal, then its row, the other
     // entries and its column are updated in that order, each update reading the ones before.
     output[i][j] = 1.0/output[i][j];
     for (q=0;  q<n;  q++)                  // calc i-th row
       if (q != j) { output[i][q] = -output[i][q]*output[i][j]; }
     for (p=0;  p<m;  p++)                  // update the rest
       for (q=0;  q<n;  q++)
         if (q!=j && p!=i) { output[p][q] = output[p][q] + output[i][q]*output[p][j]; }
     for (p=0;  p<m;  p++)			// calc j-th col
       if (p!=i) { output[p][j] = output[p][j]*output[i][j]; }
   }
   // Back to 0-based positions: pivot_i[j] is now the row whose pivot lay in column j.
   for (i=0;  i<n;  i++) pivot_i[i] -= 1;	// correct pivot's indices...
   // Swaps rows until each pivot_i entry equals its index, undoing the column order the pivots
   // were taken in.
   for (i=0;  i<m;  i++)
     if (pivot_i[i] != i)
     { p = i+1;
       while (pivot_i[p]!=i) p++;
       for (q=0; q<n; q++)
       { Y = output[i][q];
         output[i][q] = output[pivot_i[i]][q];
         output[pivot_i[i]][q] = Y;
       }
       k = pivot_i[i];
       pivot_i[i] = pivot_i[p];
       pivot_i[p] = k;
     }
   // Same undo for columns via pivot_j, which maps each row to its pivot column.
   for (i=0;  i<n;  i++)
     if (pivot_j[i] != i)
     { p = i+1;
       while (pivot_j[p]!=i) p++;
       for (q=0; q<m; q++)
       { Y = output[q][i];
         output[q][i] = output[q][pivot_j[i]];
         output[q][pivot_j[i]] = Y;
       }
       k = pivot_j[i];
       pivot_j[i] = pivot_j[p];
       pivot_j[p] = k;
     }
   return output;
 }
}
