package xjava.cluster;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import xjava.display.xPlot;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xTimer;

public class xKmeansRev {

  public static int debug = 0;
  public static boolean doCalcIndClust = true;  // compute clustInd after each run
  public int anzThr = 1;     // number of threads 
  public int pp;             // number of clustering points 
  public int mm;             // ... number of dimensions in feature space 
  public int nn;             // ... number of clusters 
  public int nnn;            // ... number of non empty clusters
  public int maxiter = 1024;
  public int iter;
  public int maxtrial = 256;
  public int anztrial;
  public long randomSeed = 0;
  public int doLog = 1;

  public double vals[][] = null;    // the coordinates to cluster 
  public double mues[][];           // the centroids, set by initial values or initialized randomly from uniqueVals

  public int  [] anzvals;           // the number of assigned points to each cluster 
  public int  [] clind;             // the result: the association of each point to the centroid index 
  public int  [][] clustInd;        // indices  of clustered values 

  public static PrintStream ps  = System.out;


  /**
   * Test method of multivariate k-means.
   * 
   * @param args 1 for 1D, 2 for 2D debug mode
   */
  public static void main(String[] args) {
    
    if (args.length==1)
      try { debug = Integer.parseInt(args[0]); } catch(Exception e){} 
    
    if (debug == 1) { // multivariate k-means, debug, 1D

      xKmeansRev km = new xKmeansRev();

      ps.println("debug multivariate k-means, 1D:"); 
      ps.println("-------------------------------");

      km.pp = 4096; km.mm = 1;  int nn = 4;
      int    nbins = 128;
      double mmin  = 100., mmax = 1000.;
      long   seed  = 0;
      int    iter  = 1024;
      km.generateRandomPoints(km.pp, km.mm, nn, mmin, mmax, true);
      String fn = "E:/Data/Sample/xjava/cluster/Tables/xPoints2.txt";   
      if (km.pp<=64) {
        for(int i=0; i<km.vals[0].length; i++) {
          String s = xFormat.sprintf("%8d:  %10f", new xParam().put(i).put(km.vals[0][i]));
          ps.println(s);
        }
      }
      
      km.nn = nn;

      km.cluster();
      
      km.plotVals1D(nbins);
      
    }

    else if (debug == 2) { // multivariate k-means, debug, 2D

      xKmeansRev km = new xKmeansRev();

      ps.println("debug multivariate k-means, 2D:"); 
      ps.println("-------------------------------");

      km.pp = 1024; km.mm = 2;  int nn = 4;
      double mmin  = 100., mmax = 1000.;
      long   seed  = 0;
      int    iter  = 1024;
      km.generateRandomPoints(km.pp, km.mm, nn, mmin, mmax, true);
      String fn = "E:/Data/Sample/xjava/cluster/Tables/xPoints1.txt";   
      if (km.vals != null ) km.pp = km.vals[0].length;
      if (km.pp<=64) {
        for(int i=0; i<km.pp; i++) {
          String s = xFormat.sprintf("%8d:  ", new xParam().put(i));
          for(int j=0; j<km.mm; j++) s = s + xFormat.sprintf("%10f  ", new xParam().put(km.vals[j][i]));
          ps.println(s);
        }
      }
      km.nn = nn;
      
      km.cluster();
      int clind[] = km.clind;
      
      km.plotVals2D();

    }
    
  }
  /**
   * Simple constructor 
   */
  public xKmeansRev() {
    super();
  }
  /**
   * Prepares a K means clustering with preset number of clusters nn of multi dimensional points given in vals. 
   * 
   * @param vals
   * @param nn number of clusters
   */
  public xKmeansRev(double[][] vals, int nn) {
    super();
    this.vals = vals;
    this.nn = nn;
  }
  public xKmeansRev(float[][] vals, int nn) {
    super();
    this.vals = float2double(vals);
    this.nn = nn;
  }
  public xKmeansRev(double[][] vals, int nn, int anzThr) {
    super();
    this.vals = vals;
    this.nn = nn;
    this.anzThr = anzThr;
  }
  public xKmeansRev(float[][] vals, int nn, int anzThr) {
    super();
    this.vals = float2double(vals);
    this.nn = nn;
    this.anzThr = anzThr;
  }
  public xKmeansRev(double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog) {
    super();
    this.vals = vals;
    this.nn = nn;
    this.mues = mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter; 
    this.doLog = doLog;
  }
  public xKmeansRev(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog) {
    super();
    double[][] dvals = xKmeansRev.float2double(vals), dmues = xKmeansRev.float2double(mues);
    this.vals = dvals;
    this.nn = nn;
    this.mues = dmues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter; 
    this.doLog = doLog;
  }
  public xKmeansRev(double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    super();
    this.vals = vals;
    this.nn = nn;
    this.mues = mues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter; 
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  public xKmeansRev(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    super();
    double[][] dvals = xKmeansRev.float2double(vals), dmues = xKmeansRev.float2double(mues);
    this.vals = dvals;
    this.nn = nn;
    this.mues = dmues;
    this.randomSeed = randomSeed;
    this.maxiter = maxiter; 
    this.doLog = doLog;
    this.anzThr = anzThr;
  }
  /**
   * Performs a K means clustering with preset number of clusters nn of multi dimensional points given in vals. 
   * 
   * @param vals multi dimensional points to cluster
   * @param nn number of clusters
   * @param mues initial mean values of clusters 
   * @param randomSeed random seed if mues is null 
   * @param maxiter max. number of iterations
   * @param doLog 0 no, else print every doLog iterations the number of shifted points 
   * @return array of
   *         <ol><li type="number">association of elements to cluster indices
   *             <li type="number">centroids per cluster and dimension
   *             <li type="number">number of iterations
   *         </ol>
   */
  public static Object[] cluster(double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog) {
    xKmeansRev km = new xKmeansRev();
    km.vals = vals;
    km.nn = nn;
    km.mues = mues; 
    km.randomSeed = randomSeed; km.maxiter = maxiter; km.doLog = doLog;
    // Static flag: clustInd is switched off for this run and its former setting restored
    // afterwards.
    boolean calcInd = doCalcIndClust;
    doCalcIndClust = false; 
    km.cluster();
    doCalcIndClust = calcInd;
    // iter is wrapped as an Integer object so it can sit in the Object[] beside the arrays; clind
    // and mues are returned as the instance holds them.
    Object[] o = {km.clind, km.mues, new Integer(km.iter)};
    return o;
  }
  public static Object[] cluster(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    double[][] dvals = xKmeansRev.float2double(vals), dmues = xKmeansRev.float2double(mues);
    xKmeansRev km = new xKmeansRev();
    km.vals = dvals;
    km.nn = nn;
    km.mues = dmues; 
    km.randomSeed = randomSeed; km.maxiter = maxiter; km.doLog = doLog; km.anzThr = anzThr;
    boolean calcInd = doCalcIndClust;
    doCalcIndClust = false; 
    km.cluster();
    doCalcIndClust = calcInd;
    Object[] o = {km.clind, km.mues, new Integer(km.iter)};
    return o;
  }
  public static Object[] cluster(double[][] vals, int nn, double[][] mues, long randomSeed, int maxiter, int doLog, int anzThr) {
    xKmeansRev km = new xKmeansRev();
    km.vals = vals;
    km.nn = nn;
    km.mues = mues; 
    km.randomSeed = randomSeed; km.maxiter = maxiter; km.doLog = doLog; km.anzThr = anzThr;
    boolean calcInd = doCalcIndClust;
    doCalcIndClust = false; 
    km.cluster();
    doCalcIndClust = calcInd;
    Object[] o = {km.clind, km.mues, new Integer(km.iter)};
    return o;
  }
  public static Object[] cluster(float[][] vals, int nn, float[][] mues, long randomSeed, int maxiter, int doLog) {
    double[][] dvals = xKmeansRev.float2double(vals), dmues = xKmeansRev.float2double(mues);
    xKmeansRev km = new xKmeansRev();
    km.vals = dvals;
    km.nn = nn;
    km.mues = dmues; 
    km.randomSeed = randomSeed; km.maxiter = maxiter; km.doLog = doLog;
    boolean calcInd = doCalcIndClust;
    doCalcIndClust = false; 
    km.cluster();
    doCalcIndClust = calcInd;
    Object[] o = {km.clind, km.mues, new Integer(km.iter)};
    return o;
  }
  public static float[][] double2float(double[][] d) {
    float[][] f = null;
    if (d != null) {
      f = new float[d.length][];
      for(int i=0; i<d.length; i++) {
        // Each row is sized from the length of row 0, so rows must all be the same length. A
        // shorter later row leaves zeros at the end, and a longer one throws.
        f[i] = new float[d[0].length];
        for(int j=0; j<d[i].length; j++) f[i][j] = (float)d[i][j];
      }
    }
    return f;
  }
  public static double[][] float2double(float[][] f) {
    double[][] d = null;
    if (f != null) {
      d = new double[f.length][];
      for(int i=0; i<f.length; i++) {
        d[i] = new double[f[0].length];
        for(int j=0; j<f[i].length; j++) d[i][j] = f[i][j];
      }
    }
    return d;
  }
  /**
   * Main procedure to cluster multi dimensional points given in vals into nn clusters. 
   * Re-tries with incremented random seed up to maxtrial times if fewer than nn clusters are achieved.
   */
  public void cluster() {
    anztrial = 0;
    int nnnmax = 0; long randomSeedMax = 0;
    do {
      anztrial++;
      initialize();
      if (doLog > 0) { ps.println("initialize:"); printMueVals(); }
      // run() can throw IllegalArgumentException only through the dimension check in initialize();
      // in that case cluster() returns early and leaves clind as it was.
      try { run(); }
      catch (IllegalArgumentException e) { ps.println("******** sorry, clustering failed... ******** " + e); return; }
      // When fewer than nn clusters are non-empty, the seed is bumped and mues is cleared so that
      // initialize() draws new random centroids. The seed that gave the most non-empty clusters is
      // remembered, and on the last trial randomSeed is reset to it. That seed is not rerun, so
      // the result kept is the last trial's.
      if (nnn != nn && anztrial <= maxtrial) {
        if (nnn > nnnmax) { nnnmax  = nnn; randomSeedMax = randomSeed; } 
        if (anztrial<maxtrial) {
          randomSeed++;
          if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, try at random seed " + randomSeed);            
        }
        else {
          if (doLog > 0) ps.println("only " + nnn + " instead of " + nn + " clusters achieved, surrender at K="+nnnmax + "...");
          randomSeed = randomSeedMax;
        }
        // Setting mues to null is the only way the do-while repeats; a run with nnn == nn leaves
        // mues set and ends the loop.
        mues = null;
      }
    } while (mues==null);
    if (doLog > 0 && pp <= 64) for(int i=0; i<pp; i++) { String s = xFormat.sprintf("ID%4d:%4d", new xParam().put(i).put(clind[i]));  ps.print(s); }
    if (doLog > 0) {ps.println("run:"); printMueVals(); }
    if (doLog > 0) ps.println("iterations: " + iter);
  }
  public void initialize() {
    // vals is laid out as [dimension][point]: vals.length is mm and vals[0].length is pp.
    pp = vals[0].length;
    mm = vals.length;
    // Given mues with fewer rows than nn lowers nn to match; surplus rows beyond nn are dropped,
    // as run() sets nn to mues.length.
    if (mues != null && mues.length < nn) nn = mues.length;
    else if (mues != null && mues.length > nn) mues = Arrays.copyOf(mues, nn);
    if (mues != null && mm != mues[0].length ) throw new IllegalArgumentException("illegal mean value dimensions " + mues[0].length + " instead of " + mm);
    if (mues != null) {
      if (doLog  > 0) { ps.println("initialize k-means by provided mean values"); }
      // Each given mean is snapped to the coordinates of its nearest data point, so every initial
      // centroid lies on a real point. Two means that are nearest to the same point become
      // identical centroids, and one of them may end up empty.
      for (int k = 0; k < nn; k++) {
        int num=0; double min=Double.MAX_VALUE;
        for (int j = 0; j < pp; j++) {
          double dist=0.;
          for(int i=0; i<mm; i++) { double diff = vals[i][j]-mues[k][i]; dist += diff*diff; }
          if (dist < min) { num = j; min = dist; }
        }
        for(int i=0; i<mm; i++) mues[k][i]=vals[i][num];
      } 
    }
    else {
      if (doLog > 0)  ps.println("initialize k-means by random mean values"); 
      // Requires nn <= pp; otherwise uniqueVals can never find enough distinct indices and loops
      // forever.
      int[] inds = uniqueVals(nn,pp,randomSeed);             // new random indices from 0 to pp-1
      mues = new double[nn][mm];                            // multi dimensional centroid coordinates per cluster 
      for (int k = 0; k < nn; k++)                          // initialization of centroid coordinates by random element
        for(int i = 0; i < mm; i++) mues[k][i] = vals[i][inds[k]];            
    }
    clind = null;
  }
  public void run() { // here we go... 
    pp = vals[0].length;
    mm = vals.length;
    nn = mues.length;
    iter=0;
    int shifted;
    long ltime = System.currentTimeMillis();
    do {
      // Every pass repeats assignment then centroid update; the loop ends when no point
      // changes cluster or after maxiter passes.
      if ( anzThr == 1 ) shifted = assoc2NearestMean();                // association of all points to each nearest mean, regarding the number of dimensions mm
               else      shifted = assoc2NearestMean( anzThr );      // association of all points to each nearest mean, regarding the number of dimensions mm
      if ( anzThr == 1 ) calcCentroids();                              // calculation of centroids, regarding the number of dimensions mm
                   else  calcCentroids( anzThr );                      // calculation of centroids, regarding the number of dimensions mm
      nnn = 0;
      // nnn counts the clusters that have at least one point; cluster() compares it with nn to
      // decide whether to retry.
      for (int j=0; j<nn; j++) if (anzvals[j] != 0) ++nnn;
      if (doLog > 0 && iter % doLog == 0) { 
        String s = xFormat.sprintf("iteration %2d: shifted = %12d", new xParam().put(iter).put(shifted));
        ps.println(s);
      }
      iter++;
    } while(shifted > 0 && iter < maxiter);
    ltime = System.currentTimeMillis() - ltime;
    ps.println("iteration time: " + xTimer.calcDHMS(ltime));

    if (doCalcIndClust) clustInd = clind2clustind( clind );
  }
  /**
   * Calculates the nearest mean value per point and saves the result in clind.
   * @return the number of points whose associated mean value has been changed over 
   * the last assoc2NearestMean() procedure.
   */
  public int assoc2NearestMean() {
    int inds=0, shifted=0; 
    // On the first pass clind is freshly allocated and filled with 0, so every point counts as
    // shifted even when its nearest mean is cluster 0; this keeps the first iteration from ending
    // the loop too early.
    if (clind==null) { clind = new int[pp]; inds=1; } 
    for (int i=0; i<pp; i++) {      // i runs over all points 
      int old = clind[i];           // former association
      double min=Double.MAX_VALUE;  // new minimal distance 
      int ind = -1;                 // new association
      for (int j = 0; j < nn; j++ ) {   // j runs over all clusters nn  
        double dist=0.;                 // distances dist as squares    
        for(int k=0; k<mm; k++) { double diff = mues[j][k]-vals[k][i]; dist += diff*diff; }  // ...  regarding all dimensions mm
        if ( dist < min ) {          // detect minimal distance throughout the cluster the point belongs to   
          min = dist;
          ind = j;
        }
      } 
      // A point moves only on a strictly smaller distance, so ties keep the lower cluster index
      // because j counts upward.
      if ( old != ind ) {
        clind[i] = ind;
        shifted++;
      } 
      else if (inds!=0) shifted++;
    }
    return shifted;
  }
  /**
   * Calculates the new centroids of every cluster, regarding new clustering association per point.
   */
  public void calcCentroids() { // feature space, regarding all dimensions
    double[][] m = new double[nn][mm]; 
    anzvals = new int[nn];
    for(int i=0; i<pp; i++) {
      int c = clind[i];
      for(int j=0; j<mm; j++) m[c][j] += vals[j][i];
      anzvals[c]++;
    }
    // A cluster with no assigned points divides 0 by 0 here and its centroid becomes NaN. Every
    // later distance to a NaN centroid fails the dist < min test, so that cluster stays empty.
    for(int i=0; i<nn; i++) for(int j=0; j<mm; j++) mues[i][j] = m[i][j]/anzvals[i];
  }
  /**
   * Calculates the nearest mean value per point in parallel and saves the result in clind.
   * @param anzthr number of threads, all available processors if <= 0
   * @return the number of points whose associated mean value has been changed over 
   * the last assoc2NearestMean() procedure.
   */
  public int assoc2NearestMean( int anzthr ) {
    anzThr = anzthr;
    if ( anzThr <= 0 ) anzThr = Runtime.getRuntime().availableProcessors();
    Assoc2NearestMeanThread[] am = new Assoc2NearestMeanThread[anzThr];
    int anzShifted = 0;
    int[][] startEnd = new int[anzThr][]; 
    for(int i=0; i<anzThr; i++) {
      // Point ranges are split as pp*i/anzThr in long arithmetic to avoid int overflow. Example:
      // pp=10 with 3 threads gives [0,3), [3,6), [6,10). Together the ranges cover every point
      // exactly once.
      startEnd[i] = new int[]{ (int)(((long)pp*i)/anzThr), (int)(((long)pp*(i+1))/anzThr) }; 
      // All threads share the same clind array, but each writes only inside its own range, so the
      // writes never overlap.
      am[i] = new Assoc2NearestMeanThread(this, vals, mues, clind, startEnd[i]); 
      am[i].start();
    }
    try {for(int i=0; i<anzThr; i++) am[i].join();} 
    catch(InterruptedException e) {}
    // The result is copied range by range into a fresh array; every index is covered by exactly
    // one thread.
    clind = new int[pp];
    for(int i=0; i<anzThr; i++) {
      anzShifted += am[i].anzShifted;
      for(int ip=startEnd[i][0]; ip<startEnd[i][1]; ip++) clind[ip] = am[i].clind[ip]; 
    }
    return anzShifted;
  }
  /*
   * inner class for multi threaded nearest mean calculation
   * 
   */
  private static class Assoc2NearestMeanThread extends Thread {
    public int pp;             // number of clustering points 
    public int mm;             // number of dimensions in feature space 
    public int nn;             // number of clusters 
    public double vals[][];    // the coordinates to cluster 
    public double mues[][];    // the centroids
    public int  [] clind;      // the result: the association of each point to the centroid index 
    public int startEnd[];     // start and end of the point range handled by this thread 
    public int anzShifted;     // the result: number of shifted points since last associate 
    private final xKmeansRev owner;
    public Assoc2NearestMeanThread(xKmeansRev owner, double vals[][], double mues[][], int clind[], int startEnd[]) {
      super();
      this.owner = owner;
      this.pp = vals[0].length;
      this.mm = vals.length;
      this.nn = mues.length;
      this.vals = vals;
      this.mues = mues;
      this.clind = clind;
      this.startEnd = startEnd;
    }
    @Override
    public void run() {
      // anzShifted starts at 0 and run() executes once per thread object, so this amounts to a
      // plain assignment.
      anzShifted += assoc2NearestMean();
    }
    public int assoc2NearestMean() {
      int inds=0, shifted=0; 
      // Mirrors the serial method: when clind is null on the first pass, every point in the range
      // counts as shifted. Each thread then allocates its own array of pp entries and fills only
      // its own range, which the merge reads back.
      if (clind==null) { clind = new int[pp]; inds=1; } 
      for (int i=startEnd[0]; i<startEnd[1]; i++) {      // i runs over the points of this range 
        int old = clind[i];           // former association
        double min=Double.MAX_VALUE;  // new minimal distance 
        int ind = -1;                 // new association
        for (int j = 0; j < nn; j++ ) {   // j runs over all clusters nn  
          double dist=0.;                 // distances dist as squares    
          for(int k=0; k<mm; k++) { double diff = mues[j][k]-vals[k][i]; dist += diff*diff; }  // ...  regarding all dimensions mm
          if ( dist < min ) {          // detect minimal distance throughout the cluster the point belongs to   
            min = dist;
            ind = j;
          }
        } 
        if ( old != ind ) {
          clind[i] = ind;
          shifted++;
        } 
        else if (inds!=0) shifted++;
      }
      return shifted;
    }
  }
  /**
   * Calculates in parallel the new centroids of every cluster, regarding new clustering association per point.
   * @return always 0
   */
  public int calcCentroids( int anzthr ) {
    anzThr = anzthr;
    if ( anzThr <= 0 ) anzThr = Runtime.getRuntime().availableProcessors();
    CalcCentroidsThread[] mt = new CalcCentroidsThread[anzThr];
    int anzMoved = 0;
    int[][] startEnd = new int[anzThr][]; 
    for(int i=0; i<anzThr; i++) {
      startEnd[i] = new int[]{ (int)(((long)pp*i)/anzThr), (int)(((long)pp*(i+1))/anzThr) }; 
      mt[i] = new CalcCentroidsThread(this, nn, vals, clind, startEnd[i]); 
      mt[i].start();
    }
    try {for(int i=0; i<anzThr; i++) mt[i].join();} 
    catch(InterruptedException e) {}
    // Partial sums and counts from each thread are added per cluster before dividing. An empty
    // cluster gives NaN here, just as in the serial method.
    anzvals = new int[nn];
    for(int ic=0; ic<nn; ic++) 
      for(int t=0; t<anzThr; t++) anzvals[ic] += mt[t].anzvals[ic];
    double[][] m = new double[nn][mm]; 
    for(int ic=0; ic<nn; ic++) 
      for(int im=0; im<mm; im++) { 
        m[ic][im]=0.;
        for(int t=0; t<anzThr; t++) m[ic][im] += mt[t].mues[ic][im];
        mues[ic][im] = m[ic][im]/anzvals[ic];
      }
    return anzMoved;
  }
  /*
   * inner class for multi threaded centroid calculation
   * 
   */
  private static class CalcCentroidsThread extends Thread {
    public int mm;             // number of dimensions in feature space 
    public int nn;             // number of clusters 
    public double vals[][];    // the coordinates to cluster 
    public int  [] clind;      // the association of each point to the centroid index 
    public int startEnd[];     // start and end for summing up
    public double mues[][];    // the calculated centroids, unnormalized 
    public int  [] anzvals;    // the number of assigned points to each cluster 
    private final xKmeansRev owner;
    public CalcCentroidsThread(xKmeansRev owner, int nn, double vals[][], int clind[], int startEnd[]) {
      super();
      this.owner = owner;
      this.nn = nn;
      this.mm = vals.length;
      this.vals = vals;
      this.clind = clind;
      this.startEnd = startEnd;
    }
    @Override
    public void run() {
      calcCentroids();
    }
    public void calcCentroids() {
      // Holds unnormalized per-range sums, not means; the owner divides them by the total counts.
      mues = new double[nn][mm]; 
      anzvals = new int[nn];
      for(int i=startEnd[0]; i < startEnd[1]; i++) {
        int c = clind[i];
        for(int j=0; j<mm; j++) mues[c][j] += vals[j][i];
        anzvals[c]++;
      }
    }
  }
  public static int[][] clind2clustind(int[] clind) {
    int n = 0;
    // The number of groups is the largest index plus one, so indices that are never used give
    // empty arrays. Indices must be >= 0, and the method throws on a -1, which appears only when
    // every distance is NaN.
    for(int p=0; p<clind.length; p++) if (clind[p] > n) n = clind[p];
    ++n;
    int[] cnt = new int[n];
    for(int p=0; p<clind.length; p++) ++cnt[clind[p]];
    int[][] clust = new int[n][];
    for(int p=0; p<n; p++) clust[p] = new int[cnt[p]];
    int[] cnt2 = new int[n];
    // cnt2 acts as a per-cluster write cursor, so point indices land in ascending order within
    // each cluster.
    for (int p=0; p<clind.length; p++) clust[clind[p]][cnt2[clind[p]]++] = p; 
    return clust;
  }
  /**
   * Produces a given number of unique (no twice) integer values.
   * 
   * @param anz count of different numbers wanted
   * @param max maximal value (exclusive), produced values are from 0 to max-1
   * @param randomSeed random seed
   * @return the int[anz] array with unique values 
   */
  public static final int[] uniqueVals(int anz, int max, long randomSeed) {
    Random r = new Random(randomSeed);
    int[] uintVals = new int[anz];
    for (int i = 0; i < anz; i++) { 
      boolean checkIt = true;
      do {
        checkIt = true;
        int val = r.nextInt(max);
        // Rejection sampling: a drawn value that is already taken is redrawn, so the cost grows as
        // anz approaches max.
        for(int j = 0; checkIt && j < i; j++) if (uintVals[j] == val) checkIt = false;
        if (checkIt) uintVals[i] = val;
      } while (!checkIt);
    }
    return uintVals;
  }
  /**
   * Generates pp random points in mm dimensions from nn gaussian clusters.
   * 
   * @param meanRange cluster means are drawn uniformly from 0 to meanRange
   * @param varRange cluster variances are drawn uniformly from 0 to varRange
   * @param doSay print the generated means and variances
   */
  public void generateRandomPoints(int pp, int mm, int nn, double meanRange, double varRange, boolean doSay) {
    this.pp = pp;
    this.mm = mm;
    this.nn = nn;
    Random r = new Random();
    double[][] means = new double[nn][mm];
    for (int i = 0; i < nn; i++)
      for (int j = 0; j < mm; j++) means[i][j] = meanRange * r.nextDouble();
    double[][] vars = new double[nn][mm];
    for (int i = 0; i < nn; i++)
      for (int j = 0; j < mm; j++) vars[i][j] = varRange * r.nextDouble();

    double[] coins = new double[nn];
    for (int i = 0; i < nn; i++) coins[i] = r.nextDouble();

    if (doSay) {
      for (int k = 0; k < nn; k++) {
        String s = xFormat.sprintf("mean %3d:  ", new xParam().put(k));
        for (int j=0; j<mm; j++)
          s += xFormat.sprintf("%10f (%10f )  ", new xParam().put(means[k][j]).put(vars[k][j]));
        ps.println(s.trim());
      }
      ps.println();            
    }
    
    double[] coinsCumul = new double[nn]; 
    double coinsSum = 0;
    for (int i = 0; i < nn; i++) coinsSum += coins[i];
    // Weights are normalized so the running sum reaches about 1. The loop bound below ind < nn - 1
    // covers rounding so the sum falls just short of rand. Example weights .2, .3, .5 give the
    // cumulative values .2, .5, 1.0.
    for (int i = 0; i < nn; i++) coins[i] /= coinsSum;
    double cumul = 0;
    for (int i = 0; i < nn; i++) coinsCumul[i] = cumul += coins[i];
    vals = new double[mm][pp];
    for (int i = 0; i < pp; i++) {
      double rand = r.nextDouble();
      int ind = 0;
      while (coinsCumul[ind] < rand && ind < nn - 1) ind++; 
      // vars holds variances, so the square root turns them into the standard deviations that
      // scale the Gaussian noise.
      for(int j=0; j<mm; j++) vals[j][i] = means[ind][j] + r.nextGaussian() * Math.sqrt(vars[ind][j]);       
    }
  }
  public void plotVals1D(int nbins) {
    double mmin = Double.MAX_VALUE, mmax = -Double.MAX_VALUE;        
    for (int i = 0; i < pp; i++) {
      mmin = vals[0][i] < mmin ? vals[0][i] : mmin; 
      mmax = vals[0][i] > mmax ? vals[0][i] : mmax; 
    }
    double[][] valsx = new double[nbins][nn+1];
    double[][] valsy = new double[nbins][nn+1];
    
    for (int k = 0; k < nbins; k++) {
      for (int j = 0; j < nn+1; j++) {
        // Bin k holds the values rounded to mmin + (mmax - mmin)*k/(nbins-1), see below.
        valsx[k][j] = mmin + (mmax - mmin) * k / (nbins - 1);
      }
    }

    for(int i=0; i<pp; i++) {
      // Maps each value to a bin from 0 to nbins-1. If all values are equal, mmax - mmin is 0 and
      // the division yields NaN, which the int cast turns into bin 0.
      int ind = (int)Math.round((nbins-1)*(vals[0][i]-mmin)/(mmax-mmin));
      // Column 0 holds the total count per bin and columns 1 to nn hold per-cluster counts. The
      // loop below subtracts the per-cluster counts and reports any bin where they don't add up.
      ++valsy[ind][clind[i]+1];
      ++valsy[ind][0];
    }
    
    for (int k = 0; k < nbins; k++) {
      double s = 0;
      for (int j = 1; j <= nn; j++) s += valsy[k][j];
      valsy[k][0] -= s;
      if (valsy[k][0] != 0) ps.println("wrong at " + k + ": " + valsy[k][0]);
    }
    
    xPlot plot = new xPlot("k-means clustering");
    plot.unitX = "x"; plot.unitY = "y"; plot.labels = null; plot.labPos = -1; plot.doGrid  = true; plot.plotBullets  = false;
    plot.frame.setThick(2); 
    plot.plotVals(valsx, valsy);
    plot.frame.setSize(700, 700);
    plot.frame.exitOnClose = true;
    for(int i=0; i<1000; i++) plot.frame.setLocation(20,20);  
  }
  public void plotVals2D() {
    double[][] valsx = new double[pp][nn+1];
    double[][] valsy = new double[pp][nn+1];
    
    for(int i=0; i<pp; i++) {
      // Each point sets only its own cluster's column; the other columns of that row stay 0 and
      // are plotted as points at the origin.
      valsx[i][clind[i]+1] = vals[0][i];
      valsy[i][clind[i]+1] = vals[1][i];
    }
        
    xPlot plot = new xPlot("k-means clustering");
    plot.unitX = "x"; plot.unitY = "y"; plot.labels = null; plot.labPos = -1; plot.doGrid  = true; plot.plotBullets  = true;
    plot.frame.setThick(5); 
    plot.plotVals(valsx, valsy);
    plot.frame.setSize(700, 700);
    plot.frame.exitOnClose = true;
    for(int i=0; i<1000; i++) plot.frame.setLocation(20,20);  
  }
  public void printMueVals() {
    for (int k = 0; k < nn; k++) {
      String s = xFormat.sprintf("cluster %d:   mue = (%s", new xParam().put(k).put(toString(mues[k])));
      ps.println(s + " )");
    }
  } 
  public static String toString(double[] vals) {
    String s = "";
    for(int i=0; i<vals.length; i++) 
      s += xFormat.sprintf("%9.6f, ", new xParam().put(vals[i]));
    // Drops the trailing ", ". An empty array throws, because substring gets a negative end.
    return s.substring(0,s.length()-2);
  }
  public static String toString(double[][] vals) {
    String s = "";
    for(int i=0; i<vals.length; i++) {
      for(int j=0; j<vals[0].length; j++) 
        s += xFormat.sprintf("%9.6f, ", new xParam().put(vals[i][j]));
      s = s.substring(0,s.length()-2) + "\n";
    }
    // Removes the final newline; empty input throws here.
    return s.substring(0,s.length()-1);
  }
  
}
