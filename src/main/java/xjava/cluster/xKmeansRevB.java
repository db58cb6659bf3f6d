/*
 * Groups points, stored one big array per coordinate, into nn clusters with Lloyd's k-means.
 * cluster() calls initialize() to seed the means and run() to alternate nearest-mean assignment
 * with centroid recomputation, and it retries with other random seeds when some clusters end up
 * empty. The assignment and centroid steps each have a single-thread form and a form that splits
 * the point range across worker threads and merges their partial results. The steps pass state
 * through instance fields: vals and mues feed clind, and clind feeds anzvals and new mues. Static
 * helpers wrap one run; a generator and two plots serve the test modes in main.
 */
package xjava.cluster;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xTimer;

public class xKmeansRevB
  { /* tests:
       java xjava.cluster.xKmeansRevB 1
       java xjava.cluster.xKmeansRevB 2
    */
    public static int debug = 0;
    /**
     * When true, run() also builds clustInd, the per-cluster lists of point indices; the static
     * cluster(...) helpers switch it off for their own run.
     */
    public static boolean doCalcIndClust = true;
    /**
     * Values of 0 or below are replaced by the processor count inside the threaded steps, and that
     * count is written back into this field.
     */
    public int anzThr = 1;  // anzahl an threads: 0 = auto-detect; 1 = non-threaded
    
    /**
     * Number of points, taken from vals[0].length in initialize() and run().
     */
    public long pp;
    /**
     * Dimension of each point, equal to vals.length.
     */
    public int mm;
    /**
     * Requested cluster count; initialize() lowers it when fewer starting means are supplied.
     */
    public int nn;
    /**
     * Number of clusters that still held at least one point after the last iteration; cluster()
     * compares it with nn to decide whether to retry.
     */
    public int nnn;
    public int maxiter = 1024;
    public int iter;
    /**
     * Upper bound on seed retries in cluster() before it falls back to the best seed seen.
     */
    public int maxtrial = 256;
    public int anztrial;
    public long randomSeed = 0;
    /**
     * Values above 0 enable console output, and run() prints an iteration line only when iter is a
     * multiple of this value (for example, 10 prints iterations 0, 10, 20 and so on).
     */
    public int doLog = 1;
    
    public xBigArrDouble vals[] = null; // generic vectors values [random variables] [points]
    public double mues[][] ;            // actual means [nn] [mm]
    public long anzvals[];              // number of values assigned to class [nn]
    public xBigArrInt clind;            // class index for each point [pp]
    public xBigArrLong clustInd[]; // cluster index
    
    public static PrintStream ps = System.out;
    
    public static void main(String args[])
      { if (args.length == 1)
          try { debug = Integer.parseInt(args[0]); } catch (Exception exc) {}
        
        // Mode 1 clusters 4096 synthetic 1D points into 4 groups and shows a histogram; mode 2
        // clusters 1024 2D points and shows a scatter plot.
        if (debug == 1)
          { xKmeansRevB km = new xKmeansRevB();
            ps.println("debug multivariate k-means, 1D:");
            ps.println("-------------------------------");
            km.pp = 1<<12;
            km.mm = 1;
            int mk1 = 4;
          int gray = 128;
          double mRg = 100;
            double vRg = 1000;
            long randomSeed = 0;
          int maxiter = 1 << 10;
          boolean printMeans = true;
          km.generateRandomPoints (km.pp, km.mm, mk1, mRg, vRg, printMeans);
          
          String fname = "E:/Data/Anna/xjava/cluster/Tables/xPoints2.txt";
          if (km.pp <= 1<<6)
            for (long i=0; i<km.vals.length; i++)
              { String s = xFormat.sprintf("%8d:  %10f\n", new xParam().put(i).put(km.vals[0].get(i)));
                ps.print(s);
              }
          km.nn = mk1;
          km.cluster();
          km.plotVals1D(gray);
        }
        else if (debug == 2)
          { xKmeansRevB km = new xKmeansRevB();
            ps.println("debug multivariate k-means, 2D:");
            ps.println("-------------------------------");
            km.pp = 1<<10;
            km.mm = 2;
            int mk1 = 4;
            double mRg = 100;
            double vRg = 1000;
            long randomSeed = 0;
          int maxiter = 1 << 10;
          boolean printMeans = true;
          km.generateRandomPoints (km.pp, km.mm, mk1, mRg, vRg, printMeans);
          
          String fname = "E:/Data/Anna/xjava/cluster/Tables/xPoints1.txt";
          // The point count is re-read from the generated data so that the printing loop below
          // matches what was actually stored.
          if (km.vals!=null) km.pp = km.vals[0].length;
          if (km.pp <= 1<<6)
            { for (long i=0; i<km.pp; i++)
                { String s = xFormat.sprintf("%8d:  ", new xParam().put(i));
                  for (int j=0; j<km.mm; j++)
                    s += xFormat.sprintf("%10f  ", new xParam().put(km.vals[j].get(i)));
                  ps.println(s);
                }  
            }
          km.nn = mk1;
          km.cluster();
          xBigArrInt clind = km.clind;
          km.plotVals2D();
        }
      }
    
    public xKmeansRevB () {}
    
    public xKmeansRevB (xBigArrDouble vals[], int nn)
      { this.vals = vals;
        this.nn = nn;
      }
    /**
     * Float input is copied into new double arrays, so later clustering never writes back to the
     * caller's float arrays.
     */
    public xKmeansRevB (xBigArrFloat vals[], int nn)
      { xBigArrDouble tmp[] = new xBigArrDouble[vals.length];
        for (int i=0; i<vals.length; i++)
          tmp[i] = float2double(vals[i]);
        this.vals = tmp;
        this.nn = nn;
      }
    public xKmeansRevB (xBigArrDouble vals[], int nn, int anzT)
      { this.vals = vals;
        this.nn = nn;
        this.anzThr = anzT;
      }
    public xKmeansRevB (xBigArrFloat vals[], int nn, int anzT)
      { xBigArrDouble tmp[] = new xBigArrDouble[vals.length];
        for (int i=0; i<vals.length; i++)
          tmp[i] = float2double(vals[i]);
        this.vals = tmp;
        this.nn = nn;
        this.anzThr = anzT;
      }
    
    /**
     * Supplied means are only a starting point: initialize() snaps each one to its nearest data
     * point and may shorten the array to nn rows.
     */
    public xKmeansRevB (xBigArrDouble vals[], int nn, double mues[][], long randomSeed, int maxiter, int doLog)
      { this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
      }
    public xKmeansRevB (xBigArrFloat fvals[], int nn, float fmues[][], long randomSeed, int maxiter, int doLog)
      { xBigArrDouble vals[] = new xBigArrDouble[fvals.length];
        for (int i=0; i<fvals.length; i++)
          vals[i] = float2double(fvals[i]);
        double mues[][] = float2double(fmues);
        this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
      }
    
    public xKmeansRevB (xBigArrDouble vals[], int nn, double mues[][], long randomSeed, int maxiter, int doLog, int anzT)
      { this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
        this.anzThr = anzT;
      }
    public xKmeansRevB (xBigArrFloat fvals[], int nn, float fmues[][], long randomSeed, int maxiter, int doLog, int anzT)
      { xBigArrDouble vals[] = new xBigArrDouble[fvals.length];
        for (int i=0; i<fvals.length; i++)
          vals[i] = float2double(fvals[i]);
        double mues[][] = float2double(fmues);
        this.vals = vals;
        this.nn = nn;
        this.mues = mues;
        this.randomSeed = randomSeed;
        this.maxiter = maxiter;
        this.doLog = doLog;
        this.anzThr = anzT;
      }
    
    /**
     * Returns {labels per point, final means, iteration count as Integer}. A null mues array makes
     * initialize() pick random data points as the starting means.
     */
    public static Object[] cluster (xBigArrDouble vals[], int nn, double mues[][], long randomSeed, int maxiter, int doLog)
      { xKmeansRevB km = new xKmeansRevB ();
        km.vals = vals;
        km.nn = nn;
        km.mues = mues;
        km.randomSeed = randomSeed;
        km.maxiter = maxiter;
        km.doLog = doLog;
        // This clears the shared static flag for this call and restores its former setting
        // afterwards.
        boolean calcInd = doCalcIndClust;
        doCalcIndClust = false;
        km.cluster();
        doCalcIndClust = calcInd;
        return new Object [] { km.clind, km.mues, new Integer (km.iter) };
      }
    
    public static Object[] cluster (xBigArrDouble vals[], int nn, double mues[][], long randomSeed, int maxiter, int doLog, int anzT)
      { xKmeansRevB km = new xKmeansRevB ();
        km.vals = vals;
        km.nn = nn;
        km.mues = mues;
        km.randomSeed = randomSeed;
        km.maxiter = maxiter;
        km.doLog = doLog;
        km.anzThr = anzT;
        boolean calcInd = doCalcIndClust;
        doCalcIndClust = false;
        km.cluster();
        doCalcIndClust = calcInd;
        return new Object [] { km.clind, km.mues, new Integer (km.iter) };
      }
    public static Object[] cluster (xBigArrFloat fvals[], int nn, float fmues[][], long randomSeed, int maxiter, int doLog)
      { xBigArrDouble vals[] = new xBigArrDouble[fvals.length];
        for (int i=0; i<fvals.length; i++)
          vals[i] = float2double(fvals[i]);
        double mues[][] = float2double(fmues);
        xKmeansRevB km = new xKmeansRevB ();
        km.vals = vals;
        km.nn = nn;
        km.mues = mues;
        km.randomSeed = randomSeed;
        km.maxiter = maxiter;
        km.doLog = doLog;
        boolean calcInd = doCalcIndClust;
        doCalcIndClust = false;
        km.cluster();
        doCalcIndClust = calcInd;
        return new Object [] { km.clind, km.mues, new Integer (km.iter) };
      }
    /**
     * Converts inline instead of through float2double, and a null fmues stays null so that random
     * seeding is used.
     */
    public static Object[] cluster (xBigArrFloat fvals[], int nn, float fmues[][], long randomSeed, int maxiter, int doLog, int anzT)
      { xBigArrDouble vals[] = new xBigArrDouble[fvals.length];
        for (int i=0; i<fvals.length; i++)
          { vals[i] = new xBigArrDouble (fvals[i].length);
            for (long j=0; j < fvals[i].length; j++)
              vals[i].set(j, fvals[i].get(j));
          }
        double mues[][] = null;
        if (fmues != null)
          { mues = new double [fmues.length][fmues[0].length];
            for (int i=0; i<fmues.length; i++)
              for (int j=0; j<fmues[i].length; j++)
                mues[i][j] = fmues[i][j];
          }
        xKmeansRevB km = new xKmeansRevB ();
        km.vals = vals;
        km.nn = nn;
        km.mues = mues;
        km.randomSeed = randomSeed;
        km.maxiter = maxiter;
        km.doLog = doLog;
        km.anzThr = anzT;
        boolean calcInd = doCalcIndClust;
        doCalcIndClust = false;
        km.cluster();
        doCalcIndClust = calcInd;
        return new Object [] { km.clind, km.mues, new Integer (km.iter) };
      }
    
    /**
     * Returns null for null input; each row is sized by the length of the first row.
     */
    public static float[][] double2float(double [][] vals)
      { float rtna[][] = null;
        if (vals != null)
          { rtna = new float[vals.length][];
            for (int i=0; i<vals.length; i++)
              { rtna[i] = new float[vals[0].length];
                for (int j=0; j<vals[i].length; j++)
                  rtna[i][j] = (float) vals[i][j];
              }
          }
        return rtna;
      }
    public static double[][] float2double(float[][] vals)
      { double rtna[][] = null;
        if (vals != null)
          { rtna = new double[vals.length][];
            for (int i=0; i<vals.length; i++)
              { rtna[i] = new double[vals[0].length];
                for (int j=0; j<vals[i].length; j++)
                  rtna[i][j] = vals[i][j];
              }
          }
        return rtna;
      }
    public static xBigArrFloat double2float(xBigArrDouble vals)
      { xBigArrFloat rtna = null;
        if (vals != null)
          { rtna = new xBigArrFloat(vals.length);
            for (long i=0; i<vals.length; i++)
              rtna.set(i, (float) vals.get(i));
          }
        return rtna;
      }
    /**
     * Element-by-element widening copy into a new big array of the same length; returns null for
     * null input.
     */
    public static xBigArrDouble float2double(xBigArrFloat vals)
      { xBigArrDouble rtna = null;
        if (vals != null)
          { rtna = new xBigArrDouble(vals.length);
            for (long i=0; i<vals.length; i++)
              rtna.set(i, vals.get(i));
          }
        return rtna;
      }
    
    /**
     * Retry trace with maxtrial 256: trials 1 to 255 that reach fewer than nn clusters each bump
     * randomSeed. At trial 256 the seed is reset to rand2, the seed that gave the most clusters,
     * and trial 257 reruns it. The loop then exits because anztrial exceeds maxtrial.
     */
    public void cluster()
      { anztrial = 0;
        // anzmax and rand2 track the best non-empty cluster count so far and the seed that
        // produced it.
        int anzmax = 0;
        long rand2 = 0;  
        while (true) 
          { anztrial++;
            initialize();
            if (doLog > 0)
              { ps.println ("xKmeansRevB cluster initialize:");
                printMueVals();
              }
            // A dimension mismatch thrown by initialize() escapes this try, whereas one raised by
            // run() ends clustering here and leaves clind as it was.
            try { run(); } catch (IllegalArgumentException exc)
              { ps.println("******** sorry, clustering failed... ******** " + exc);
                return;
          }
            if (nnn == nn  ||  anztrial > maxtrial) break;
            else
              { if (nnn > anzmax) 
                  { anzmax = nnn;  
                    rand2 = randomSeed;
                  }
                if (anztrial < maxtrial)
                  { randomSeed++;
                    if (doLog > 0) ps.println ("only "+nnn+" instead of "+nn+" clusters achieved, try at random seed "+randomSeed);
                  }
                else
                  { if (doLog > 0) ps.println ("only "+nnn+" instead of "+nn+" clusters achieved, surrender at K="+anzmax+"...");
                    randomSeed = rand2;
                  }
                // Dropping the means forces the next initialize() to seed randomly; supplied means
                // therefore shape only the first trial.
                mues = null;
              }
          }
        if (doLog > 0  &&  pp <= 1<<6)
          for (long i=0; i<pp; i++)
            { String s = xFormat.sprintf("ID%4d:%4d", new xParam().put(i).put(clind.get(i)));
              ps.print(s);
            }
        if (doLog > 0)
          { ps.println ("run:");
            printMueVals();
            ps.println ("iterations: "+iter);
          }
      }
    
    /**
     * Sets pp and mm from the data and fits mues to nn. With nn 4, three supplied means lower nn
     * to 3, and six supplied means are cut to the first 4.
     */
    public void initialize()
      { pp = vals[0].length;
        mm = vals.length;
        if (mues != null  &&  mues.length < nn) nn = mues.length;
        else if (mues != null  &&  mues.length > nn) mues = Arrays.copyOf(mues, nn);
        
        if (mues != null  &&  mm != mues[0].length)
          throw new IllegalArgumentException ("illegal mean value dimensions "+mues[0].length+" instead of "+mm);
        if (mues != null)
          { if (doLog>0) ps.println ("initialize k-means by provided mean values");
            // Each supplied mean is replaced by the coordinates of the data point at least squared
            // Euclidean distance; ties keep the earliest point index.
            for (int i=0; i<nn; i++)
              { long imin = 0;
                double dmin = Double.MAX_VALUE;
                for (long k=0; k<pp; k++)
                  { double d = 0;
                    for (int j=0; j<mm; j++)
                      d += (vals[j].get(k)-mues[i][j]) * (vals[j].get(k)-mues[i][j]);
                    if (d < dmin)
                      { imin = k;
                        dmin = d;
                      }
                  }
                for (int j=0; j<mm; j++)
                  mues[i][j] = vals[j].get(imin);
              }
          }
        else
          { if (doLog > 0) ps.println ("initialize k-means by random mean values");
            // Picks nn distinct point indices, so no two starting means come from the same point;
            // the same randomSeed gives the same choice.
            long[] is = uniqueVals(nn, pp, randomSeed);
            mues = new double[nn][mm];
            for (int i=0; i<nn; i++)
              for (int j=0; j<mm; j++)
                mues[i][j] = vals[j].get(is[i]);
          }
        // Clearing the labels makes the next assignment allocate a new array and count every point
        // as changed, so the first iteration never ends the loop on its own.
        clind = null;
      }
    
    /**
     * Each pass assigns labels and then recomputes means. The loop stops once a pass moves no
     * point or iter reaches maxiter, so iter ends as the number of passes performed.
     */
    public void run()
      { pp = vals[0].length;
        mm = vals.length;
        nn = mues.length;
        long chg;
        iter = 0;
        long t0 = System.currentTimeMillis();
        do
          { if (anzThr == 1) chg = assoc2NearestMean();
            else chg = assoc2NearestMean(anzThr);
            
            if (anzThr == 1) calcCentroids();
            else calcCentroids(anzThr);
            
            // Clusters left with no points are excluded from nnn, which lets cluster() detect
            // collapsed clusters.
            nnn = 0;
            for (int i=0; i<nn; i++)
              if (anzvals[i] != 0) nnn++;
            if (doLog > 0  &&  iter % doLog == 0)
              { String str = xFormat.sprintf("iteration %2d: shifted = %12d", new xParam().put(iter).put(chg));
                ps.println (str);
              }
            iter++;
          }
        while (chg > 0  &&  iter < maxiter);
        ps.println("iteration time: " + xTimer.calcDHMS(System.currentTimeMillis()-t0));
        // This is a static flag; the static cluster(...) helpers clear it only for their own run.
        if (doCalcIndClust)
          clustInd = clind2clustind(clind);
      }
    
    /**
     * Each point goes to the mean with the smallest squared distance; the strict comparison gives
     * ties to the lower cluster index. The return value counts points whose label changed, and on
     * a fresh array every point is counted.
     */
    public long assoc2NearestMean()
      { long rtn = 0;
        boolean new_allocation = false;
        if (clind == null) 
          { clind = new xBigArrInt(pp);
            new_allocation = true;
          }
        for (long i=0; i<pp; i++)
          { int ic = clind.get(i);
            // get index of nearest mean:
            double dmin = Double.MAX_VALUE;
            int imin = -1;
            for (int j=0; j<nn; j++)
              { double d2 = 0;
                for (int k=0; k<mm; k++)
                  d2 += (mues[j][k] - vals[k].get(i)) * (mues[j][k] - vals[k].get(i));
                if (d2 < dmin)
                  { dmin = d2;  imin = j;  }
              }
            if (ic != imin)
              { clind.set(i, imin);
                rtn++;
              }
            else if (new_allocation)
              rtn++;
          }
        return rtn;
      }
    
    /**
     * Sums each coordinate per cluster from the current labels and divides by the member count;
     * anzvals is rebuilt here and read by run() to compute nnn.
     */
    public void calcCentroids()
      { double sum[][] = new double[nn][mm];
        anzvals = new long[nn];
        for (long i=0; i<pp; i++)
          { int index = clind.get(i);
            for (int k=0; k<mm; k++)
              sum[index][k] += vals[k].get(i);
            anzvals[index]++;
          }
        for (int i=0; i<nn; i++)
          for (int j=0; j<mm; j++)
            mues[i][j] = sum[i][j] / anzvals[i];
      }
    
    /**
     * Splits the points into anzThr contiguous ranges; for pp 10 and three threads the ranges are
     * [0,3), [3,6) and [6,10). Multiplying before dividing keeps the range sizes within one of
     * each other.
     */
    public long assoc2NearestMean(int anzT)
      { anzThr = anzT;  if (anzThr <= 0) anzThr = Runtime.getRuntime().availableProcessors();
        Assoc2NearestMeanThread run[] = new Assoc2NearestMeanThread[anzThr];
        long rtn = 0;
        long sei[][] = new long[anzThr][];
        for (int i=0; i<anzThr; i++)
          { sei[i] = new long[] {(pp*i)/anzThr, (pp*(i+1))/anzThr};
            // All workers receive the same label array and means; each writes labels only inside
            // its own range, and the means are only read during this step.
            run[i] = new Assoc2NearestMeanThread(vals, mues, clind, sei[i]);
            run[i].start();
          }
        // The merge below must wait for every worker, because it reads each worker's label array
        // and shift count.
        try { for (int i=0; i<anzThr; i++) run[i].join(); }
        catch (InterruptedException exc) {}
        
        // Workers given a null array allocate their own, so the merged result is copied range by
        // range from each worker into a new array.
        clind = new xBigArrInt(pp);
        for (int i=0; i<anzThr; i++)
          { rtn += run[i].anzShifted;
            for (long p=sei[i][0]; p < sei[i][1]; p++)
              clind.set(p, run[i].clind.get(p));
          }
        return rtn;
      }
    /**
     * Workers return unnormalized per-cluster sums and counts over their own ranges; these are
     * added across workers and divided once, which yields the same means as the single-thread
     * version.
     */
    public long calcCentroids(int anzT)
      { anzThr = anzT;  if (anzThr <= 0) anzThr = Runtime.getRuntime().availableProcessors();
        CalcCentroidsThread run[] = new CalcCentroidsThread[anzThr];
        long rtn = 0;
        long sei[][] = new long[anzThr][];
        for (int i=0; i<anzThr; i++)
          { sei[i] = new long[] {(pp*i)/anzThr, (pp*(i+1))/anzThr};
            run[i] = new CalcCentroidsThread(nn, vals, clind, sei[i]);
            run[i].start();
          }
        try { for (int i=0; i<anzThr; i++) run[i].join(); }
        catch (InterruptedException exc) {}
        anzvals = new long[nn];
        for (int i=0; i<nn; i++)
          { anzvals[i] = 0;
            for (int no=0; no<anzThr; no++)
              anzvals[i] += run[no].anzvals[i];
          }
        double sum[][] = new double[nn][mm];
        for (int i=0; i<nn; i++)
          for (int k=0; k<mm; k++)
            { sum[i][k] = 0;
              for (int no=0; no<anzThr; no++)
                sum[i][k] += run[no].mues[i][k];
              mues[i][k] = sum[i][k] / anzvals[i];
            }
        
        return rtn;
      }
    
    /**
     * Worker that applies the nearest-mean rule to one half-open range [startEnd[0], startEnd[1])
     * of points and records how many labels it changed.
     */
    private static class Assoc2NearestMeanThread extends Thread
      { public long pp;
        public int mm;
        public int nn;
        public xBigArrDouble vals[];
        public double mues[][];
        public xBigArrInt clind;
        public long startEnd[];
        public long anzShifted;
        public Assoc2NearestMeanThread(xBigArrDouble vals[], double mues[][], xBigArrInt clind, long startEnd[])
          { pp = vals[0].length;
            mm = vals.length;
            nn = mues.length;
            this.vals = vals;
            this.mues = mues;
            this.clind = clind;
            this.startEnd = startEnd;
          }
        public void run() { anzShifted += assoc2NearestMean(); }
        public long assoc2NearestMean()
          { long rtn = 0;
            boolean new_allocation = false;
            // When no label array exists yet, this worker owns a private full-length array; the
            // caller later copies out only this worker's range.
            if (clind == null)
              { clind = new xBigArrInt(pp);
                new_allocation = true;
              }
            for (long i=startEnd[0]; i<startEnd[1]; i++)
              { int ic = clind.get(i);
                // get index of nearest mean:
                double dmin = Double.MAX_VALUE;
                int imin = -1;
                for (int j=0; j<nn; j++)
                  { double d2 = 0;
                    for (int k=0; k<mm; k++)
                      d2 += (mues[j][k] - vals[k].get(i)) * (mues[j][k] - vals[k].get(i));
                    if (d2 < dmin)
                      { dmin = d2;  imin = j;  }
                  }
                if (ic != imin)
                  { clind.set(i, imin);
                    rtn++;
                  }
                else if (new_allocation)
                  rtn++;
              }
            return rtn;
          }
      }
    
    /**
     * Worker that accumulates, over its point range, per-cluster coordinate sums in mues and
     * member counts in anzvals, without dividing.
     */
    private static class CalcCentroidsThread extends Thread
      { public int mm;
        public int nn;
        public xBigArrDouble vals[];
        public xBigArrInt clind;
        public long startEnd[];
        public double mues[][];
        public long anzvals[];
        public CalcCentroidsThread(int nclust, xBigArrDouble vals[], xBigArrInt clind, long startEnd[])
          { nn = nclust;
            mm = vals.length;
            this.vals = vals;
            this.clind = clind;
            this.startEnd = startEnd;
          }
        public void run() { calcCentroids(); }
        public void calcCentroids()
          { mues = new double[nn][mm];
            anzvals = new long[nn];
            for (long i=startEnd[0]; i<startEnd[1]; i++)
              { int index = clind.get(i);
                for (int k=0; k<mm; k++)
                  mues[index][k] += vals[k].get(i);
                anzvals[index]++;
              }
          }
      }
    
    /**
     * Inverts a label array into one index list per label in three passes: find the largest label,
     * count members per label, then fill each list in point order. For labels [1,0,1] it returns
     * {[1], [0,2]}. All labels must be non-negative.
     */
    public static xBigArrLong[] clind2clustind (xBigArrInt vik)
      { int cIndMax = 0;
        for (long i=0; i<vik.length; i++)
          { int t;
            if ((t = vik.get(i)) > cIndMax)
              cIndMax = t;
          }
        cIndMax++;
        
        long anzInClust[] = new long[cIndMax];
        for (long i=0; i<vik.length; i++)
          anzInClust[vik.get(i)]++;
        xBigArrLong vik2[] = new xBigArrLong[cIndMax];
        for (int i=0; i<cIndMax; i++)
          vik2[i] = new xBigArrLong(anzInClust[i]);
        long nextInd[] = new long[cIndMax];
        for (long i=0; i<vik.length; i++)
          { int c = vik.get(i);
            vik2[c].set(nextInd[c]++,i);
          }
        return vik2;
      }
    
    /**
     * Draws n distinct indices in [0, pp) by rejection: any repeat is redrawn. n must not exceed
     * pp, because otherwise no unused index remains for the draw.
     */
    public static final long[] uniqueVals (int n, long pp, long ir) 
      { Random rand = new Random(ir);
        long []ind = new long [n];
        for (int i=0; i<n; i++)
          { boolean okay;
            do { okay = true;
                 long r;
                 // nextInt covers ranges that fit in an int; larger ranges scale a uniform double,
                 // and the clamp below keeps that result at most pp-1.
                 if (pp<=Integer.MAX_VALUE) r = rand.nextInt((int)pp); else r = (long)(pp*rand.nextDouble());
                 if (r >= pp) r=pp-1;
                 for (int j=0; okay && j<i; j++)  if (ind[j]==r) okay = false;
                 if (okay) ind[i] = r;
               }
            while (!okay);
          }
        return ind;
      }
    
    /**
     * Builds a Gaussian mixture with an unseeded Random, so each call gives different data. Means
     * are drawn from [0, mRange) and per-axis variances from [0, vRange), and each component gets
     * a random weight.
     */
    public void generateRandomPoints (
            long pp, int mm, int nn,  // point number, dimension, and cluster number  
            double mRange, double vRange, 
            boolean plotMues) 
      { this.pp = pp;
        this.mm = mm;
        this.nn = nn;
        Random rand = new Random();
        double mues[][] = new double[nn][mm];
        for (int i = 0; i < nn; i++)
          for (int j = 0; j < mm; j++)
            mues[i][j] = mRange * rand.nextDouble();
        double vari[][] = new double[nn][mm];
        for (int i = 0; i < nn; i++)
          for (int j = 0; j < mm; j++)
            vari[i][j] = vRange * rand.nextDouble(); 
        double wm[] = new double[nn];
        for (int j = 0; j < nn; j++) wm[j] = rand.nextDouble();
        if (plotMues)
          { for (int i = 0; i < nn; i++)
              { String s = xFormat.sprintf("mean %3d:  ", new xParam().put(i));
                for (int j = 0; j < mm; j++)
                  s += xFormat.sprintf("%10f (%10f )  ", new xParam().put(mues[i][j]).put(vari[i][j]));
                ps.println(s.trim());
              }
            ps.println();
          }
        double cwm[] = new double[nn];
        double sum = 0;
        for (int i = 0; i < nn; i++) sum += wm[i];
        for (int i = 0; i < nn; i++) wm[i] = wm[i] / sum;
        sum = 0;
        // Turns the normalized weights into a running total; for weights 0.2, 0.3 and 0.5 the
        // totals are 0.2, 0.5 and 1.0.
        for (int i = 0; i < nn; i++) { sum += wm[i]; cwm[i] = sum; }
        this.vals = new xBigArrDouble[mm];
        for (int j = 0; j < mm; j++) vals[j] = new xBigArrDouble(pp);
        for (long i = 0; i < pp; i++) // make normal-distributed random point for each point i
          { double r = rand.nextDouble();
            int j = 0;
            while (cwm[j] < r && j < nn-1) j++;
            for (int k = 0; k < mm; k++) 
              vals[k].set(i, mues[j][k] + rand.nextGaussian() * Math.sqrt(vari[j][k]));
          }
      }
    
    /**
     * Draws a histogram of the first coordinate with gray bins: column 0 of f counts all points,
     * and columns 1 to nn count each cluster's points in that bin.
     */
    public void plotVals1D(int gray)
      { double valMin = Double.MAX_VALUE;
        double valMax = -Double.MAX_VALUE;
        for (long i=0; i<pp; i++)
          { valMin = vals[0].get(i) < valMin ? vals[0].get(i) : valMin;
            valMax = vals[0].get(i) > valMax ? vals[0].get(i) : valMax;
          }
        double t[][] = new double [gray][nn+1];
        double f[][] = new double [gray][nn+1];
        for (int i=0; i<gray; i++)
          { for (int j=0; j<nn+1; j++)
              t[i][j] = valMin + (valMax-valMin) * i / (gray-1);
          }
        for (long i=0; i<pp; i++)
          { int ig = (int) Math.round((gray-1) * (vals[0].get(i)-valMin)/(valMax-valMin));
            f[ig][clind.get(i)+1]++;
            f[ig][0]++;
          }
        for (int i=0; i<gray; i++)
          { double sum = 0;
            for (int j=1; j<=nn; j++) sum += f[i][j];
            // Subtracting the per-cluster counts should leave zero in column 0, since each point
            // adds to both its cluster column and the total column; any remainder is printed.
            f[i][0] -= sum;
            if (f[i][0] != 0) ps.println("wrong at "+i+": "+f[i][0]);
          }
        xPlot p = new xPlot ("k-means clustering");
        p.unitX = "x";  p.unitY = "y";
        p.labels = null;  p.labPos = -1;  p.doGrid = true;  p.plotBullets = false;
        p.frame.setThick(2);
        p.plotVals (t, f);
        p.frame.setSize(700,700);
        p.frame.exitOnClose = true;
        for (int i=0; i<1000; i++)
          p.frame.setLocation(20, 20);
      }
    
    /**
     * Places each point's coordinates in column label+1 of its row, so every column beyond the
     * first collects only one cluster's points for plotting.
     */
    public void plotVals2D()
      { xBigArrDouble2 X = new xBigArrDouble2(pp,nn+1);
        xBigArrDouble2 Y = new xBigArrDouble2(pp,nn+1);
        for (long i=0; i<pp; i++)
          { X.set(i, clind.get(i)+1, vals[0].get(i));
            Y.set(i, clind.get(i)+1, vals[1].get(i));
          }
        xPlot p = new xPlot ("k-means clustering");
        p.unitX = "x";  p.unitY = "y";
        p.labels = null;  p.labPos = -1;  p.doGrid = true;  p.plotBullets = true;
        p.frame.setThick(5);
        for (int i=0; i<X.arr.length; i++)
          p.plotVals (X.arr[i], Y.arr[i]);
        p.frame.setSize(700,700);
        p.frame.exitOnClose = true;
        for (int i=0; i<1000; i++)
          p.frame.setLocation(20, 20);
      }
    
    /**
     * Prints one line per cluster in the form "cluster 0:   mue = ( 1.000000, 2.000000 )".
     */
    public void printMueVals()
      { for (int i=0; i<nn; i++)
          { String s = xFormat.sprintf("cluster %d:   mue = (%s", new xParam().put(i).put(toString(mues[i])));
            ps.println (s + " )");
          }
      }
    
    /**
     * Joins values with ", " in %9.6f format and cuts off the final separator.
     */
    public static String toString(double d[])
      { String rtn = "";
        int cc = d.length;
        for (int i=0; i<cc; i++)
          rtn += xFormat.sprintf("%9.6f, ", new xParam().put(d[i]));
        return rtn.substring(0,rtn.length()-2);
      }
    /**
     * Builds one line per row of the matrix, cuts the separator at the end of each row, and drops
     * the final newline.
     */
    public static String toString(double d[][])
      { String rtn = "";
        int cc = d[0].length, rc = d.length;
        for (int i=0; i<rc; i++)
          { for (int j=0; j<cc; j++)
              rtn += xFormat.sprintf("%9.6f, ", new xParam().put(d[i][j]));
            rtn = rtn.substring(0,rtn.length()-2) + "\n";
          }
        return rtn.substring(0,rtn.length()-1);
      }
  }
