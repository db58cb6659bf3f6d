package xjava.cluster;

import java.io.PrintStream;
import java.util.Random;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;

//=====================================================================================
/// Class for clustering points using the multivariate 'Expectation-Maximization algorithm'
/** The multivariate no. of dimensions is arbitrary, but the dims of all points must be equal.
The no. of clusters must be predefined.
The EM algorithm can be initialized with 1) random values, 2) data values from the input points,
or 3) by k-means clustering. By default the likelihood is calculated in a single thread;
multiple threads are used by setting anzThr to another value (values <= 0 use all available processors).
 */
 //=====================================================================================
public class xnExpectationMaximization {

    /** max. error for convergence                   */              public  static final double MAXERR = 1e-9;
    /** do debug 1 */                                              public  static int debug = 0; // 1, 2

    /** no. of used threads                          */              public  int anzThr = 1;
    /** no. of points, dimensions, clusters          */              public  int pp, mm, nn;
    /** value for normalization                      */              public  double normValue = 1d; //
    /** maximal no. of iterations                    */              public  int maxiter = 1024;
    /** current no. of iterations                    */              public  int iter;
    /** no. of iterations for initialization by kmeans (0 if not used)*/ public  int doKmeansMaxIter = 1024;
    /** max. error for convergence                   */              public  double maxerr = MAXERR;
    /** seed for random generator of initialization  */              public  long randomSeed = 0L;
    /** show detailed information during calculating */              public  int doLog = 10; // 0 none, >0 iterations between logging

    /** points to cluster                            */              public  double[][] vals = null;
    /** mean values for initialization (may be null) */              public  double[][] initmeans  = null;
    /** probabilities for points                     */              public  double[][] ppps; // output
    /** estimated mues (mean values) for the data    */              public  double[][] mues; // output
    /** estimated variances for the data             */              public  double[][][] vars; // output
    /** estimated weights for the data               */              public  double[] weights; // output
    /** min max values of original point values (used for denormalization) */
                                                                     public  double[] minmax;   // output
    /** cluster no. for each point                   */              public  int[] clind;        // output
    /** cluster point indexes for clusters of each point */          public  int[][] clustInd; // output

    public static PrintStream ps = System.out;

//-------------------------------------------------------------------------------------
/**  Constructor */
public xnExpectationMaximization() {
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals     points to cluster
@param nn       no. of clusters
*/
public xnExpectationMaximization(
			double[][] vals, int nn
){
	this.vals = vals;
	this.nn = nn;
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals     points to cluster
@param nn       no. of clusters
*/
public xnExpectationMaximization(
			float[][] vals, int nn
){
	this.vals = float2double(vals);
	this.nn = nn;
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals     points to cluster
@param nn       no. of clusters
@param anzThr   no. of threads
*/
public xnExpectationMaximization(
		  	double[][] vals, int nn, int anzThr
){
	this.vals = vals;
	this.nn = nn;
	this.anzThr = anzThr;
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals     points to cluster
@param nn       no. of clusters
@param anzThr   no. of threads
*/
public xnExpectationMaximization(
		  	float[][] vals, int nn, int anzThr
){
	this.vals = float2double(vals);
	this.nn = nn;
	this.anzThr = anzThr;
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals             points to cluster
@param nn               no. of clusters
@param normValue        value for normalization
@param initmeans        mean values for initialization (may be null)
@param doKmeansMaxIter  no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed       seed for random generator of initialization
@param maxiter          max. iterations
@param maxerr           max. error for convergence
@param doLog            0 (nothing printed), >0 (iterations between print)
*/
public xnExpectationMaximization(
	double[][] vals, int nn,
	double normValue, double[][] initmeans,
	int doKmeansMaxIter, long randomSeed,
	int maxiter, double maxerr, int doLog
){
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

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals             points to cluster
@param nn               no. of clusters
@param normValue        value for normalization
@param initmeans        mean values for initialization (may be null)
@param doKmeansMaxIter  no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed       seed for random generator of initialization
@param maxiter          max. iterations
@param maxerr           max. error for convergence
@param doLog            0 (nothing printed), >0 (iterations between print)
*/
public xnExpectationMaximization(
	float[][] vals, int nn,
	double normValue, float[][] initmeans,
	int doKmeansMaxIter, long randomSeed,
	int maxiter, double maxerr, int doLog
){
	double[][] valsd = float2double(vals);
	double[][] initmeansd = float2double(initmeans);
	this.vals = valsd;
	this.nn = nn;
	this.normValue = normValue;
	this.initmeans = initmeansd;
	this.doKmeansMaxIter = doKmeansMaxIter;
	this.randomSeed = randomSeed;
	this.maxiter = maxiter;
	this.maxerr = maxerr;
	this.doLog = doLog;
}

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals             points to cluster
@param nn               no. of clusters
@param normValue        value for normalization
@param initmeans        mean values for initialization (may be null)
@param doKmeansMaxIter  no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed       seed for random generator of initialization
@param maxiter          max. iterations
@param maxerr           max. error for convergence
@param doLog            0 (nothing printed), >0 (iterations between print)
@param anzThr           no. of threads
*/
public xnExpectationMaximization(
	double[][] vals, int nn,
	double normValue, double[][] initmeans,
	int doKmeansMaxIter, long randomSeed,
	int maxiter, double maxerr, int doLog, int anzThr
){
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

//-------------------------------------------------------------------------------------
/**  Constructs EM algorithm
@param vals             points to cluster
@param nn               no. of clusters
@param normValue        value for normalization
@param initmeans        mean values for initialization (may be null)
@param doKmeansMaxIter  no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed       seed for random generator of initialization
@param maxiter          max. iterations
@param maxerr           max. error for convergence
@param doLog            0 (nothing printed), >0 (iterations between print)
@param anzThr           no. of threads
*/
public xnExpectationMaximization(
	float[][] vals, int nn,
	double normValue, float[][] initmeans,
	int doKmeansMaxIter, long randomSeed,
	int maxiter, double maxerr, int doLog, int anzThr
){
	double[][] valsd = float2double(vals);
	double[][] initmeansd = float2double(initmeans);
	this.vals = valsd;
	this.nn = nn;
	this.normValue = normValue;
	this.initmeans = initmeansd;
	this.doKmeansMaxIter = doKmeansMaxIter;
	this.randomSeed = randomSeed;
	this.maxiter = maxiter;
	this.maxerr = maxerr;
	this.doLog = doLog;
	this.anzThr = anzThr;
}

//=====================================================================================
// static cluster methods to be called from general programs

//-------------------------------------------------------------------------------------
/** Clusters given point values using the multivariate 'Expectation-Maximization algorithm'.
return clind, ppps, mues, vars, weights, iterations
@param vals         points to cluster
@param nn           no. of clusters
@param normValue    value for normalization
@param initmeans    mean values for initialization (may be null)
@param doKmeansLimit no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed   seed for random generator of initialization
@param maxiter      max. iterations
@param maxerr       max. error for convergence
@param doLog        0 (nothing printed), >0 (iterations between print)
*/
public static Object[] cluster(
	double[][] vals,  int nn,
	double normValue, double[][] initmeans,
	int doKmeansLimit, long randomSeed,
	int maxiter, double maxerr, int doLog
){
	xnExpectationMaximization mog = new xnExpectationMaximization();
	mog.vals = vals;
	mog.nn = nn;
	mog.normValue = normValue;
	mog.initmeans = initmeans;
	mog.doKmeansMaxIter = doKmeansLimit;
	mog.randomSeed = randomSeed;
	mog.maxiter = maxiter;
	mog.maxerr = maxerr;
	mog.doLog = doLog;
	mog.cluster();
	return new Object[]{mog.clind, mog.ppps, mog.mues, mog.vars, mog.weights, new Integer( mog.iter )};
}

//-------------------------------------------------------------------------------------
/** Clusters given point values using the multivariate 'Expectation-Maximization algorithm'.
return clind, ppps, mues, vars, weights, iterations
@param vals         points to cluster
@param nn           no. of clusters
@param normValue    value for normalization
@param initmeans    mean values for initialization (may be null)
@param doKmeansLimit no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed   seed for random generator of initialization
@param maxiter      max. iterations
@param maxerr       max. error for convergence
@param doLog        0 (nothing printed), >0 (iterations between print)
@param anzThr           no. of threads
*/
public static Object[] cluster(
	double[][] vals,  int nn,
	double normValue, double[][] initmeans,
	int doKmeansLimit, long randomSeed,
	int maxiter, double maxerr, int doLog, int anzThr
){
	xnExpectationMaximization mog = new xnExpectationMaximization();
	mog.vals = vals;
	mog.nn = nn;
	mog.normValue = normValue;
	mog.initmeans = initmeans;
	mog.doKmeansMaxIter = doKmeansLimit;
	mog.randomSeed = randomSeed;
	mog.maxiter = maxiter;
	mog.maxerr = maxerr;
	mog.doLog = doLog;
	mog.anzThr = anzThr;
	mog.cluster();
	return new Object[]{mog.clind, mog.ppps, mog.mues, mog.vars, mog.weights, new Integer( mog.iter )};
}

//-------------------------------------------------------------------------------------
/** Clusters given point values using the multivariate 'Expectation-Maximization algorithm'.
return clind, ppps, mues, vars, weights, iterations
@param vals         points to cluster
@param nn           no. of clusters
@param normValue    value for normalization
@param initmeans    mean values for initialization (may be null)
@param doKmeansLimit no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed   seed for random generator of initialization
@param maxiter      max. iterations
@param maxerr       max. error for convergence
@param doLog        0 (nothing printed), >0 (iterations between print)
*/
public static Object[] cluster(
	float[][] vals,  int nn,
	double normValue, float[][] initmeans,
	int doKmeansLimit, long randomSeed,
	int maxiter, double maxerr, int doLog
){
	double[][] valsd = float2double(vals);
	double[][] initmeansd = float2double(initmeans);
	xnExpectationMaximization mog = new xnExpectationMaximization();
	mog.vals = valsd;
	mog.nn = nn;
	mog.normValue = normValue;
	mog.initmeans = initmeansd;
	mog.doKmeansMaxIter = doKmeansLimit;
	mog.randomSeed = randomSeed;
	mog.maxiter = maxiter;
	mog.doLog = doLog;
	mog.maxerr = maxerr;
	mog.cluster();
	return new Object[]{mog.clind, mog.ppps, mog.mues, mog.vars, mog.weights, new Integer( mog.iter )};
}

// convert the given values to double values
public static double[][] float2double(
   float[][] vals
) {
	double[][] valsd = null;
	if( vals != null ) {
		valsd = new double[vals.length][];
		for( int ii = 0; ii < vals.length; ii++ ) {
			// Every row gets the length of row 0. A shorter row leaves trailing zeros, and a
			// longer row throws an ArrayIndexOutOfBoundsException.
			valsd[ii] = new double[vals[0].length];

			for( int mm = 0; mm < vals[ii].length; mm++ )
				 valsd[ii][mm] = vals[ii][mm];
		}
	}
	// A null input gives a null result, which is how an absent initmeans passes through.
	return valsd;
}

//-------------------------------------------------------------------------------------
/** Clusters given point values using the multivariate 'Expectation-Maximization algorithm'.
return clind, ppps, mues, vars, weights, iterations
@param vals         points to cluster
@param nn           no. of clusters
@param normValue    value for normalization
@param initmeans    mean values for initialization (may be null)
@param doKmeansLimit no. of iterations for initialization by kmeans, 0 if not used
@param randomSeed   seed for random generator of initialization
@param maxiter      max. iterations
@param maxerr       max. error for convergence
@param doLog        0 (nothing printed), >0 (iterations between print)
@param anzThr           no. of threads
*/
public static Object[] cluster(
	float[][] vals,  int nn,
	double normValue, float[][] initmeans,
	int doKmeansLimit, long randomSeed,
	int maxiter, double maxerr, int doLog, int anzThr
){
    double[][] valsd = new double[vals.length][vals[0].length];
    for( int ii = 0; ii < vals.length; ii++ ) {
       for( int mm = 0; mm < vals[ii].length; mm++ )
          valsd[ii][mm] = vals[ii][mm];
    }

    double[][] initmeansd = null;
    // A null initmeans stays null, so initialize falls back to k-means or random starting means.
    if( initmeans != null ) {
       initmeansd = new double[initmeans.length][initmeans[0].length];
       for( int ii = 0; ii < initmeans.length; ii++ ) {
          for( int mm = 0; mm < initmeans[ii].length; mm++ )
             initmeansd[ii][mm] = initmeans[ii][mm];
       }
    }

	xnExpectationMaximization mog = new xnExpectationMaximization();
	mog.vals = valsd;
	mog.nn = nn;
	mog.normValue = normValue;
	mog.initmeans = initmeansd;
	mog.doKmeansMaxIter = doKmeansLimit;
	mog.randomSeed = randomSeed;
	mog.maxiter = maxiter;
	mog.doLog = doLog;
	mog.maxerr = maxerr;
	mog.anzThr = anzThr;
	mog.cluster();
	return new Object[]{mog.clind, mog.ppps, mog.mues, mog.vars, mog.weights, new Integer( mog.iter )};
}

//=====================================================================================

//-------------------------------------------------------------------------------------
/**  Clusters the point values using the multivariate 'Expectation-Maximization algorithm'. */
public void cluster(
){
	// initialize sets pp, mm and nn and may shrink nn, so it must run before printing or run().
	initialize(); // includes k-means
	if( doLog > 0 ) { ps.println( "initialize:" ); printMueVarVals( true ); }
	try {
		run();
	}
	catch( IllegalArgumentException ex ){
		ps.println( "******** sorry, clustering failed... ******** " + ex);
		return;
	}
	// The per-point dump is limited to 64 points to keep the output short.
	if( doLog > 0 && pp <= 64 ){
          String s;
      	  for( int ii = 0; ii < pp; ii++ ){
	  		s = xFormat.sprintf( "ID%4d:%4d    pp: (", new xParam().put( ii ).put( clind[ii] ) );
            ps.print( s );
            s = "";

            for( int jj = 0; jj < nn; jj++ )
             	s += xFormat.sprintf( "%12e, ", new xParam().put( ppps[ii][jj] ) );

         	ps.println( s.substring( 0, s.length()-2 ) + " )" );
    	  }
   	}
	if( doLog > 0 ) { ps.println( "run:" ); printMueVarVals( false ); ps.println( "iterations: " + iter ); }
}

//-------------------------------------------------------------------------------------
/**  Initializes EM algorithm */
public void initialize(
){
	pp=vals.length;
	mm=vals[0].length;
	// When initmeans is given, nn always becomes its length, so the requested cluster count is
	// ignored. The next test makes this line redundant.
	if( this.initmeans != null && initmeans.length < nn ) nn = initmeans.length;
	if( this.initmeans != null ) {
		nn = initmeans.length;
		// Only the first mean row is checked against the point dimension.
		if( mm != initmeans[0].length )
			throw new IllegalArgumentException( "illegal mean value dimensions " + initmeans[0].length + " instead of " + mm );
	}
	mues=new double[nn][mm];
	vars=new double[nn][mm][mm];
	weights=new double[nn];
	minmax = null;

	// normalize points
	if( normValue > 0d ) {
		if( doLog > 0 ) ps.println( "normalize data values" );
		Object[] res = normalize( vals, normValue );
		minmax = (double[]) res[0];
		vals = (double[][])res[1];
		// Only min and max are kept, and run and printMueVarVals use them to undo the scaling.
		minmax = new double[]{ minmax[0], minmax[1] };
	}

	// initialize weight, mean value and covariance of each cluster
	if( doKmeansMaxIter > 0 ) {
		if( doLog > 0 ) ps.println( "initialize EM by k-means clustering" );

		// k-means runs on the already normalized points and uses the same seed as the random
		// initialization.
		KMeans clusterer = new xBenchmarkedKMeans( vals, nn, doKmeansMaxIter, randomSeed );
		clusterer.run();
    	Cluster[] clusters = clusterer.getClusters();
    	int[][] kind = new int[clusters.length][];
     	for( int ii = 0; ii < kind.length; ii++ )
       		kind[ii] = clusters[ii].getMemberIndexes();

        // k-means may provide fewer clusters than requested
        if( kind.length < nn ){
        	nn = kind.length;
            mues = new double[nn][mm];
            vars = new double[nn][mm][mm];
            weights = new double[nn];
        }

		for( int ii = 0; ii < nn; ii++ ){
            double[][] avals = new double[kind[ii].length][mm];
            for( int jj = 0; jj < kind[ii].length; jj++ )
                for( int kk = 0; kk < mm; kk++ )
                    avals[jj][kk] = vals[kind[ii][jj]][kk];

			// The unweighted covariance divides by members-1, so a cluster with a single point
			// starts with the unity matrix instead.
			Object[] res = covar( avals );

    		weights[ii] = 1d / (double)nn;
    		mues[ii] = (double[])res[0];
    		vars[ii] = kind[ii].length > 1 ? (double[][])res[1] : unity( mm );
		}
	} // if k-means initialization: END
	else if( initmeans != null ) {
		if( doLog > 0 ) ps.println( "initialize EM by provided mean values" );

		// normalize mean values
		for( int ii = 0; ii < nn; ii++ ) {
			for( int jj = 0; jj < mm; jj++ )
				mues[ii][jj] = minmax != null ? normValue*(initmeans[ii][jj]-minmax[0])/(minmax[1]-minmax[0]) : initmeans[ii][jj];
		}

		for( int ii = 0; ii < nn; ii++ ){

			weights[ii] = 1d / (double)nn;

			// find the point closest to the provided mean value
			int cls = 0;
			double dist = java.lang.Double.MAX_VALUE;
			// The search finds the point nearest to the normalized mean mues[ii] by squared
			// Euclidean distance. Ties keep the lower index.
			for( int pp2 = 0; pp2 < pp; pp2++ ){
				double dist2 = 0d;
				for( int mm2 = 0; mm2 < mm; mm2++ )
					dist2 +=(vals[pp2][mm2]-mues[ii][mm2])*(vals[pp2][mm2]-mues[ii][mm2]);
				if( dist2 < dist ){
					cls = pp2;
					dist = dist2;
				}
			}

			// set the mues[i][] for all mm2 to that of vals[cls][]
			for( int mm2 = 0; mm2 < mm; mm2++ )
				mues[ii][mm2] = vals[cls][mm2];

			vars[ii] = unity( mm );
		}
	} // if provided mean values initialization: END
	else { // random initialization
		if( doLog > 0 ) ps.println( "initialize EM by random mean values" );
		// nn distinct point indexes are drawn. uniqueVals only returns when nn <= pp, and the same
		// seed always gives the same starting points.
		int[] uvals = uniqueVals( nn, pp, randomSeed );
		for( int ii = 0; ii < nn; ii++ ){
			weights[ii] = 1d / (double)nn;
			for( int jj = 0; jj < mm; jj++ )
				mues[ii][jj] = vals[uvals[ii]][jj];
			vars[ii] = unity( mm );
		}
	}
} // initialize

//-------------------------------------------------------------------------------------
/**  Runs EM algorithm */
public void run(
){
	pp = vals.length;
	mm=vals[0].length;
	nn=weights.length;
	iter=0;
	this.ppps = new double[pp][nn];
	double err = 1d;
	// Starting at Double.MAX_VALUE makes the first relative change about 1, so the first M step
	// always runs unless maxerr is at least that large or maxiter is 0.
	double likelihood = Double.MAX_VALUE;
	double likelihood2;
	double minerr = this.maxerr;

	do{
		// Logging happens before the E step, so the value printed at iteration k is the one from
		// step k-1. At iteration 0 it is the Double.MAX_VALUE start value.
		if( doLog > 0 && iter%doLog == 0 ) {
          String str = xFormat.sprintf( "Iteration %2d: LL = %12.6f\n", new xParam().put( iter ).put( likelihood ) );
          ps.print( str );
		}
		likelihood2 = likelihood;
		// E step:
		if( anzThr == 1 ) likelihood = logLikelihood();
		else              likelihood = logLikelihood( anzThr );
		// Convergence is measured as the relative change of the summed mixture density between two
		// E steps. For example, 200 then 200.0001 gives 5e-7, which is still above the default
		// 1e-9.
		err = Math.abs( ( likelihood-likelihood2 )/likelihood2 );
		// The same test guards the loop, so when it fails the M step is skipped and the loop ends
		// with ppps, mues and vars from the last E step.
		if( err > minerr && iter < maxiter ){
			// M step
			for( int ii = 0; ii < nn; ii++ ){
				// This column of ppps holds each point's responsibility for cluster ii. It serves
				// as the weight vector of the weighted mean and covariance.
				double[] datacol = new double[pp];
				for( int jj = 0; jj < pp; jj++ )
					datacol[jj] = ppps[jj][ii];

				Object[] vals2 = covar( vals, datacol );

				mues[ii] = (double[])vals2[0];
				vars[ii] = (double[][])vals2[1];
				double sc = ((Double)vals2[2]).doubleValue();
				// The new weight is the mean responsibility. For example, responsibilities summing
				// to 250 over 1000 points give 0.25, so the weights keep summing to 1 as long as
				// each ppps row does.
				weights[ii] = sc / (double)pp;
			}
		}

	    iter++;
	}
	while( err > minerr && iter < maxiter );

	// find cluster of each point
	clind = new int[pp];
	// Each point goes to the cluster with the largest responsibility, and NaN entries are ignored.
	// If all entries of a row are NaN, clind stays -1.
	for( int ii = 0; ii < pp; ii++ ){
		double max = -1.;
		clind[ii] = -1;
		for( int jj = 0; jj < nn; jj++ ) {
            if( ! ( new Double( ppps[ii][jj] ) ).isNaN() && ppps[ii][jj] > max ) {
               	max = ppps[ii][jj];
                clind[ii] = jj;
            }
        }
	}

	// fill clustInd
   	clustInd = clind2clustind( clind );

	// denormalize results
	if( minmax != null ){
		double min = minmax[0];
		double max = minmax[1];
		double norm = this.normValue;
		for( int ii = 0; ii < nn; ii++ ){
			for( int jj = 0; jj < mm; jj++ ){
				// correct mue values
				mues[ii][jj] = mues[ii][jj]/norm*(max-min)+min;

				// correct variances: a covariance scales with the square of the value scale
				for( int kk = 0; kk < mm; kk++  ) {
     				// For example, with norm 1, min 10 and max 30, an entry of 0.04 gives 16.
     				double v = (max-min)/norm;
    				vars[ii][jj][kk] = vars[ii][jj][kk]*v*v;
    			}
			}
		}
	}
}

//-------------------------------------------------------------------------------------
/** Computes the array cluster array from clind array */
public static int[][] clind2clustind(
	int[] clind
){
	// The number of clusters is the largest index plus 1. Indexes in between that no point uses
	// get empty arrays.
	int maxind = 0;
	for( int ii = 0; ii < clind.length; ii++ )
		if( clind[ii] > maxind ) maxind = clind[ii];
	maxind++;

	int[] cnt = new int[maxind];
	// This is a counting pass followed by a fill pass, so the point indexes within each cluster
	// stay in ascending order.
	for( int ii = 0; ii < clind.length; ii++) if( clind[ii] >= 0 ) cnt[clind[ii]]++;
	int[][] clustInd = new int[maxind][];
	for( int ii = 0; ii < maxind; ii++ ) clustInd[ii] = new int[cnt[ii]];
	int[] cnt2 = new int[maxind];
	for( int ii = 0; ii < clind.length; ii++) {
		int jj = clind[ii];
        if( jj >= 0 ) clustInd[jj][cnt2[jj]++] = ii;
    }

	return clustInd;
}

//-------------------------------------------------------------------------------------
/** Normalizes all values to the range [0, maxValue].
 The corresponding min and max values are returned as the first entry of the return object.
 @param vals         point values
 @param maxValue     maximal value for normalization
 @return min, max values and normalized point values
 */
public static Object[] normalize(
	double[][] vals, double maxValue
){
	double min = Double.MAX_VALUE;
	double max = -Double.MAX_VALUE;
	for( int i = 0; i < vals.length; i++ ) {
		for( int j = 0 ; j < vals[i].length; j++ ) {
			min = vals[i][j] < min ? vals[i][j] : min;
			max = vals[i][j] > max ? vals[i][j] : max;
		}
	}
	double[][] res = new double[vals.length][];
	for( int i = 0; i < vals.length; i++ ) {
		res[i] = new double[vals[i].length];
		for( int j = 0 ; j < vals[i].length; j++ )
			res[i][j] = (double)maxValue*(vals[i][j]-min)/(max-min);
	}
	return new Object[]{new double[]{min,max}, res};
}

//-------------------------------------------------------------------------------------
/** Provides no. of random numbers in the range of points without repetitions.
 @param n        no. of random numbers to provide
 @param pp       upper bound (exclusive) of the random numbers
 @param randomSeed seed for the random generator
 @return        random values
 */
public static final int[] uniqueVals(
	int n, int pp, long randomSeed
){
   Random rand = new Random( randomSeed );
   int[] uvals = new int[n];
   for( int i = 0; i < n; i++ ){
	  boolean unique;

      // The draw is repeated until the value differs from all earlier ones. If n exceeds pp the
      // loop never ends, and pp must be positive for Random.nextInt.
      do {
         unique = true;
         int val = rand.nextInt( pp );
         for( int j = 0; j < i && unique; j++ )
        	if( uvals[j] == val ) unique = false;

        if( unique ) uvals[i] = val;
      }
      while( unique == false );
   }
   return uvals;
}

//=====================================================================================
// multi-threaded calculation of log-likelihood:

//-------------------------------------------------------------------------------------
/**  Distributes logLikelihood-calculations to an array of threads */
private double logLikelihood(
	int anzThr
){
	// The assignment also stores the resolved count in the field. A value of 0 or less becomes the
	// processor count for this and every later call.
	if(( this.anzThr = anzThr ) <= 0 )
		this.anzThr = Runtime.getRuntime().availableProcessors();

	LogLikelihoodThread[] rt = new LogLikelihoodThread[this.anzThr];
	double returnValue = 0d;

	// rows of ppps are filled by the threads
	ppps = new double[pp][];

	// launch log-likelihood threads:
	for( int ii = 0; ii < this.anzThr; ii++ ) {
		// The multiplication is done in long so that pp*ii cannot overflow int. For example, pp=10
		// with 3 threads gives the ranges [0,3), [3,6) and [6,10), which are disjoint and cover
		// all points.
		int[] startEnd = new int[] { (int)((long)pp*ii/this.anzThr), (int)((long)pp*(ii+1)/this.anzThr) };
		// All threads share the one ppps array created above and each writes only its own rows, so
		// no locking is needed. That array must exist before any thread starts.
		rt[ii] = new LogLikelihoodThread( this, vals, ppps, mues, vars, weights, startEnd );
		rt[ii].start();
	}

	// wait for the threads and sum up their results:
	try {
		// Every thread is joined before its likelihood is read. An interrupt during join is
		// swallowed, so later threads may not be joined and their partial sums would be read
		// early.
		for( int ii = 0; ii < this.anzThr; ii++ )
			rt[ii].join();
	}
	catch( InterruptedException ex ) {}

	for( int ii = 0; ii < this.anzThr; ii++ )
		returnValue += rt[ii].likelihood;

	return returnValue;
}

//--------------------------------------------------------------------------------------------------------
/** Thread calculating the likelihood for a range of points */
private static class LogLikelihoodThread extends Thread {

 	public int pp, mm, nn;
   	public double[][] vals;
   	public double[][] ppps;
   	public double[][] mues;
	public double[][][] vars;
   	public double[] weights;
   	public int[] startEnd;
   	public double likelihood;

   	private final xnExpectationMaximization outer;

	//--------------------------------------------------------------------------------------------------------
	public LogLikelihoodThread(
		xnExpectationMaximization out,
		double[][] vals, double[][] ppps, double[][] mues, double[][][] vars, double[] weights,
		int[] startEnd
	){
		outer = out;
		this.pp=vals.length;
		this.mm=vals[0].length;
		this.nn=weights.length;
		this.vals = vals;
		this.ppps = ppps;
		this.mues = mues;
		this.vars = vars;
		this.weights = weights;
		this.startEnd = startEnd;
	}

	//--------------------------------------------------------------------------------------------------------
 	public void run(){
 		// The field starts at 0 and this runs once per thread, so it equals the sum over this
 		// thread's range.
 		likelihood += logLikelihood();
 	}

   	//--------------------------------------------------------------------------------------------------------
   	private double logLikelihood(
   	){
   	   	double likelihood = 0d;
      	for( int ii = startEnd[0]; ii < startEnd[1]; ii++ ) {
      		// A fresh row is allocated for every point, so the rows of the previous iteration are
      		// never reused.
      		ppps[ii] = new double[nn];
	  		likelihood += density( vals[ii], ppps[ii] );
      	}
     	return likelihood;
   	}

   	//--------------------------------------------------------------------------------------------------------
   	public  double density(
   		double[] val,
   		double[] p
   	){
      	double prob = 0d;
   		double prob2;
      	// With p null only the mixture density is returned and no responsibilities are stored.
      	if( p != null ) {
    		if( mm == 1 ) {
       			for( int ii = 0; ii < nn; ii++ ){
     	  			prob2 = weights[ii] * xnExpectationMaximization.densityOfGaussian( val[0], mues[ii][0], vars[ii][0][0] );
     	  			p[ii] = prob2;
     	  			prob += prob2;
	   			}
    		} else {
       			for( int ii = 0; ii < nn; ii++ ){
     	  			prob2 = weights[ii] * xnExpectationMaximization.densityOfGaussian( val, mues[ii], vars[ii] );
     	  			p[ii] = prob2;
     	  			prob += prob2;
	   			}
    		}
      		// Dividing by the total turns weighted densities into responsibilities that sum to 1.
      		// If every density underflows to 0, the division gives NaN entries, which the clind
      		// loop in run skips.
      		for( int ii = 0; ii < nn; ii++ )
      			p[ii] /= prob; // ensure that sum(p[]) = 1
      	} else {
    		if( mm == 1 ) {
       			for( int ii = 0; ii < nn; ii++ )
     	      		prob += weights[ii] * densityOfGaussian( val[0], mues[ii][0], vars[ii][0][0] );
    		} else {
       			for( int ii = 0; ii < nn; ii++ )
     	      		prob += weights[ii] * densityOfGaussian( val, mues[ii], vars[ii] );
    		}
      	}
      	return prob;
	}
} // class: LogLikelihoodThread

//-------------------------------------------------------------------------------------
/**  Provides likelihood of data to be contained in the Gaussian model (single-threaded) */
private double logLikelihood(
){
	double likelihood = 0d;
	// A fresh ppps is built on every call. The M step in run reads only the array from the latest
	// E step.
	ppps = new double[pp][];

	for( int ii = 0; ii < pp; ii++ ){
		ppps[ii] = new double[nn];
		likelihood += density( vals[ii], ppps[ii] );
	}
	return likelihood;
}

//-------------------------------------------------------------------------------------
/**  Provides prob density values for the given value based on the given mixture Gaussian model, and individual densities of the values */
public  double density(
	double[] val,
	double[] p
){
   double prob = 0.;
   double prob2;
   // With p null only the mixture density is returned and no responsibilities are stored. This
   // mirrors LogLikelihoodThread.density and should stay in step with it.
   if( p != null ) {
		if( mm == 1 ) {
			for( int ii = 0; ii < nn; ii++ ){
	  			prob2 = weights[ii] * densityOfGaussian( val[0], mues[ii][0], vars[ii][0][0] );
	  			p[ii] = prob2;
	  			prob += prob2;
   			}
		} else {
			for( int ii = 0; ii < nn; ii++ ){
	  			prob2 = weights[ii] * densityOfGaussian( val, mues[ii], vars[ii] );
	  			p[ii] = prob2;
	  			prob += prob2;
   			}
		}
   		// Dividing by the total turns weighted densities into responsibilities that sum to 1. A
   		// total of 0 yields NaN entries.
   		for( int ii = 0; ii < nn; ii++ )
   			p[ii] /= prob; // ensure that sum(p[]) = 1
   } else {
		if( mm == 1 ) {
			for( int ii = 0; ii < nn; ii++ )
	      		prob += weights[ii] * densityOfGaussian( val[0], mues[ii][0], vars[ii][0][0] );
		} else {
			for( int ii = 0; ii < nn; ii++ )
	      		prob += weights[ii] * densityOfGaussian( val, mues[ii], vars[ii] );
		}
   }
   return prob;
}

//-------------------------------------------------------------------------------------
/**  Provides probability of a value to be contained in a Gaussian with mean value mue and variance var) */
public static double densityOfGaussian(
	double val,
	double mue,
	double var
){
	// A var of 0 gives a division by zero. The result is then infinity or NaN, depending on
	// whether val equals mue.
	return ( 1d/Math.sqrt( 2*Math.PI*var )*Math.exp( -(val-mue)*(val-mue)/(2*var) ) );
}

//-------------------------------------------------------------------------------------
/**  Provides probability of a value to be contained in a multivariate Gaussian with mean value mue and variance var) */
public static double densityOfGaussian(
	double[] val,
	double[] mue,
	double[][] var
){
	// The determinant is taken of the unmodified covariance, so a singular covariance gives k =
	// infinity, or NaN for a negative determinant, before invert throws.
	double det = determinant( var );
	int mm = val.length;
	double[][] vals0 = { val };
	double[][] mues0 = { mue };
	// c is a 1 x mm row vector, so c * inv(var) * c^T below is a 1 x 1 matrix that holds the
	// Mahalanobis square.
	double[][] c = subtract( vals0, mues0 );
	double k = 1d / ( Math.pow( 2*Math.PI, (double)mm/2d ) * Math.sqrt( det ) );
	c = multiply( c, multiply( invert( var ), transpose( c ) ) );
	return ( k * Math.exp( -0.5 * c[0][0] ) );
}

//-------------------------------------------------------------------------------------
/**  Generates random points in the given no. of dimensions around given random mean values */
public void generateRandomPoints(
	int pp, int mm, int nn, double meanLimit, double variLimit, boolean print
){
	// preset
	this.pp = pp;
	this.mm = mm;
	this.nn = nn;

	Random rand = new Random();

	// Generate random mean values in [0, meanLimit)
	double[][] means=new double[nn][mm];
   	for( int ii = 0; ii < nn; ii++ ){
    	for( int jj = 0; jj < mm; jj++ )
       		means[ii][jj] = meanLimit*rand.nextFloat();
    }

	// Generate random variances in [0, variLimit)
	double[][] vars=new double[nn][mm];
   	for( int ii = 0; ii < nn; ii++ ){
    	for( int jj = 0; jj < mm; jj++ )
       		vars[ii][jj] = variLimit*rand.nextFloat();
    }

	// Generate random weights in [0, 1)
	double[] weights=new double[nn];
   	for( int ii = 0; ii < nn; ii++ ){
      	weights[ii] = rand.nextFloat();
    }

	// Print means and variances of data
	if( print ){
      	for( int ii = 0; ii < nn; ii++ ){
		    String str = xFormat.sprintf( "mean %3d:  ", new xParam().put( ii ) );
   	   		for( int jj = 0; jj < mm; jj++ )
        		str += xFormat.sprintf( "%10f (%10f )  ", new xParam().put( means[ii][jj] ).put( vars[ii][jj] ) );

     		ps.println( str.trim() );
    	}
     	ps.println();
    }

	// Generate cumulative weights
    double[] cumulativeweights = new double[nn];
    double sum = 0d;
    for( int ii = 0; ii < nn; ii++ )
    	sum += weights[ii];
    for( int ii = 0; ii < nn; ii++ )
    	weights[ii] /= sum;

    sum = 0d;
   	for( int ii = 0; ii < nn; ii++ ){
    	sum += weights[ii];
    	cumulativeweights[ii] = sum;
    }

    // Generate vals[][]
    vals = new double[pp][mm];
	for( int ii = 0; ii < pp; ii++ ){
		// find nn corresponding to percentile random number
		double r = rand.nextFloat();
		int cl = 0;
		while( cumulativeweights[cl] < r && cl < nn-1 ) cl++;

        // Get vals[ii] with mean means[cl] and variance vars[cl]
        for( int jj = 0; jj < mm; jj++ ){
        	// Each dimension is drawn independently, so the generated clusters have diagonal
        	// covariance.
        	vals[ii][jj] = means[cl][jj]+(rand.nextGaussian()*Math.sqrt( vars[cl][jj] ));
        }
	}
}

//-------------------------------------------------------------------------------------
/**  Plots point values and results of EM algorithm in the given no. of binDims */
public void plotVals1D(
	int binDims
){
    // find minmax values
	double min = Double.MAX_VALUE;
	double max = -Double.MAX_VALUE;
	for( int ii = 0; ii < pp; ii++ ) {
	    min = vals[ii][0] < min ? vals[ii][0] : min;
		max = vals[ii][0] > max ? vals[ii][0] : max;
	}
    // build histogram arrays [binDims][nn + 1]
   	double[][] x = new double[binDims][nn+1];
	double[][] y = new double[binDims][nn+1];

   	for( int ii = 0; ii < binDims; ii++ )
       	for( int jj = 0; jj < nn+1; jj++ )
   			x[ii][jj] = min + (max-min)*ii/binDims;

    // fill histogram arrays
   	for( int ii = 0; ii < pp; ii++ ) {
        // Values are mapped to bins 0 to binDims-1 by rounding. Column 0 counts all points and
        // column jj+1 counts cluster jj, so clind must not be -1.
        int val = (int)Math.round( (binDims-1)*(vals[ii][0]-min)/(max-min) );
        y[val][clind[ii]+1] +=1;
        y[val][0]+=1;
    }
    // check that total counts equal the sum of the cluster counts
    for( int ii = 0; ii < binDims; ii++ ) {
        float sum = 0;
        for( int jj = 1; jj <= nn; jj++ )
            sum += y[ii][jj];
        // After subtracting the cluster counts, column 0 should be 0. Any other value is printed.
        y[ii][0] -=sum;
        if( y[ii][0] != 0 ) ps.println( "wrong at " + ii + ": " + y[ii][0] );
    }

    // plot values
	xPlot plt = new xPlot( "EM clustering" );
	plt.unitX = "x";
	plt.unitY = "y";
	plt.labels = null;
	plt.labPos = -1;
	plt.doGrid = true;
	plt.plotBullets = false;
	plt.frame.setThick( 2 );
	plt.plotVals( x, y );
	plt.frame.setSize( 700, 700 );
	plt.frame.exitOnClose = true;
	// The loop repeats the window positioning 1000 times to give the window time to appear.
	for( int ii = 0; ii < 1000; ii++ ) // wait a while for the window to appear
		plt.frame.setLocation( 20, 20 );
}

//-------------------------------------------------------------------------------------
/**  Plots point values and results of EM algorithm */
public void plotVals2D(
){
    // build plot arrays [pp][nn + 1]
   	double[][] x = new double[pp][nn+1];
	double[][] y = new double[pp][nn+1];

    // fill plot arrays
   	for( int ii = 0; ii < pp; ii++ ) {
		// Each point appears only in the column of its cluster. Other columns stay 0.
		x[ii][clind[ii]+1] = vals[ii][0];
		y[ii][clind[ii]+1] = vals[ii][1];
	}


    // plot values
	xPlot plt = new xPlot( "EM clustering" );
	plt.unitX = "x";
	plt.unitY = "y";
	plt.labels = null;
	plt.labPos = -1;
	plt.doGrid = true;
	plt.plotBullets = true;
	plt.frame.setThick( 5 );
	plt.plotVals( x, y );
	plt.frame.setSize( 700, 700 );
	plt.frame.exitOnClose = true;
	for( int ii = 0; ii < 1000; ii++ ) // wait a while for the window to appear
		plt.frame.setLocation( 20, 20 );
}

//-------------------------------------------------------------------------------------
/**  Prints mue and variances */
public void printMueVarVals(
	boolean return2orginalRange
){
	double min = 0d;
	double max = 1d;
	double norm = 1d;

    // A null minmax leaves the defaults min 0 and max 1 in place, so no rescaling is applied.
    if( minmax != null && return2orginalRange ){
       	min = minmax[0];
       	max = minmax[1];
    	norm = normValue;
    }

	// one-dimensional:
	if( mm == 1 ) {
		String s;
      	for( int ii = 0; ii < nn; ii++ ) {
       		s = xFormat.sprintf( "Weight = %9.6f mue = %9.6f var = %9.6f\n"
       			, new xParam().put( weights[ii]
       			).put( mues[ii][0]/norm*(max-min)+min )
       			.put( vars[ii][0][0]*Math.pow( (max-min)/norm, 2 ) )
			);
       		ps.print( s );
		}
	} else {
	// multi-dimensional:
		for( int ii = 0; ii < nn; ii++ ) {
			// Denormalize mean value:
       		double[] mue = new double[mm];
       		for( int jj = 0; jj < mm; jj++ )
		   		mue[jj] = mues[ii][jj]/norm*(max-min)+min;
           	String s = xFormat.sprintf( "Weight = %9.6f mue = %s var = ", new xParam().put( weights[ii] ).put( toString( mue ) ) );
       		ps.print( s );
       		int len = s.length();
       		s = "";
        	// The padding matches the width of the header, so later covariance rows line up under
        	// the first one.
        	for( int kk = 0; kk < len; kk++ ) s +=" ";
           	for( int jj = 0; jj < mm; jj++ ) {
				// Denormalize variance value:
				for( int kk = 0; kk < mm; kk++  ) {
	   				// The mue buffer is reused to hold each covariance row, transformed the same
	   				// way as in run().
	   				mue[kk] = vars[ii][jj][kk]*Math.pow( (max-min)/norm, 2 );
	   			}
	   			String s2 = jj == 0 ? xFormat.sprintf( "%s\n", new xParam().put( toString( mue ) ) ) : xFormat.sprintf( "%s%s\n", new xParam().put( s ).put( toString( mue ) ) );
	       		ps.print( s2 );
			}
		}
   	}
}

//-------------------------------------------------------------------------------------
/**  Prints vector values */
public static String toString(
	double[] val
){
	int dim = val.length;
	String s = "";
    for( int ii = 0; ii < dim; ii++ )
		s += xFormat.sprintf( "%9.6f, ", new xParam().put( val[ii] ) );
	// The last two characters ", " are removed. An empty vector would make substring throw.
	return s.substring( 0, s.length()-2 );
}

//-------------------------------------------------------------------------------------
/**  Prints matrix values */
public static String toString(
	double[][] val
){
	int dim = val[0].length;
	int dim2= val.length;
	String s = "";
    for( int jj = 0; jj < dim2; jj++ ){
	    for( int ii = 0; ii < dim; ii++ )
			s += xFormat.sprintf( "%9.6f, ", new xParam().put( val[jj][ii] ) );
	    s = s.substring( 0, s.length()-2 ) + "\n";
	}
	// The final newline is removed.
	return s.substring( 0, s.length()-1 );
}

//-------------------------------------------------------------------------------------
/**  Provides mean value and covariance of multivariate data */
public static Object[] covar(
	double[][] vals
){
	int pp = vals.length;
	int mm = vals[0].length;
	double[] mue = new double[mm];
	for( int ii = 0; ii < pp; ii++ )
		if( mm != vals[ii].length )
			throw new IllegalArgumentException( "illegal matrix dimensions " + vals[ii].length + " instead of " + mm );

	// find mue vector = mean of each dimension by summing all values in that dimension
	for( int jj = 0; jj < mm; jj++ ) {
		double sum = 0.;
  		for( int ii = 0; ii < pp; ii++ )
    		sum += vals[ii][jj];
		mue[jj] = sum / (double)pp;
	}

    // find cov covariance matrix
    double[][] cov = new double[mm][mm];
	for( int ii = 0; ii < mm; ii++ ){
	   	for( int jj = 0; jj < mm; jj++ ){
  			double sum = 0.;
		  	for( int kk = 0; kk < pp; kk++ )
    			sum += (vals[kk][jj]-mue[jj]) * (vals[kk][ii]-mue[ii]);
  			// Dividing by pp-1 gives the sample covariance. With a single point this is a division
  			// by zero.
  			cov[ii][jj] = sum / (double)(pp-1);
	   	}
	}
	return new Object[]{ mue, cov };
}

//-------------------------------------------------------------------------------------
/**  Provides weighted mean value, covariance and sum of weights of multivariate data */
public static Object[] covar(
	double[][] vals,
	double[] coef
){
	int pp = vals.length;
	int mm = vals[0].length;
	double[] mue = new double[mm];
	for( int ii = 0; ii < pp; ii++ )
		if( mm != vals[ii].length )
			throw new IllegalArgumentException( "illegal matrix dimensions " + vals[ii].length + " instead of " + mm );

    // get sum of coef
    double coefsum = 0.;
  	for( int kk = 0; kk < pp; kk++ )
    	coefsum += coef[kk];

	// find mue vector = mean of each dimension by summing all values in that dimension and weighting corresponding to coef
	for( int jj = 0; jj < mm; jj++ ) {
		double sum = 0.;
  		for( int ii = 0; ii < pp; ii++ )
    		sum += (coef[ii] * vals[ii][jj]);
		// Means and covariance divide by the sum of the weights. A zero sum gives NaN.
		mue[jj] = sum / (double)coefsum;
	}

    // find cov covariance matrix
    double[][] cov = new double[mm][mm];
	for( int ii = 0; ii < mm; ii++ ){
	   	for( int jj = 0; jj < mm; jj++ ){
  			double sum = 0.;
		  	for( int kk = 0; kk < pp; kk++ )
    			sum += (coef[kk] * (vals[kk][jj]-mue[jj]) * (vals[kk][ii]-mue[ii]));
  			cov[ii][jj] = (double)sum / (double)coefsum;
	   	}
	}
	// The weight sum is returned third, and run() divides it by pp to get the cluster weight.
	return new Object[]{ mue, cov, new Double( coefsum ) };
}

//-------------------------------------------------------------------------------------
/**  Provides unity matrix */
public static double[][] unity(
	int dim
){
	double[][] res = new double[dim][dim];
	for( int ii = 0; ii < dim; ii++ )
		res[ii][ii] = 1.;
	return res;
}

//-------------------------------------------------------------------------------------
/**  Provides a matrix c = a - b */
public static double[][] subtract(
	double[][] a,
	double[][] b
){
	int dimx = a[0].length;
	int dimy = a.length;
	int dimx2 = b[0].length;
	int dimy2 = b.length;
	if( dimx != dimx2 )
		throw new IllegalArgumentException( "illegal horizontal matrix dimensions " + dimx + " != " + dimx2 );
	if( dimy != dimy2 )
		throw new IllegalArgumentException( "illegal vertical matrix dimensions "   + dimy + " != " + dimy2 );
	double[][] res = new double[dimy][dimx];

	for( int ii = 0; ii < dimy; ii++ )
		for( int jj = 0; jj < dimx2; jj++ )
			res[ii][jj] = a[ii][jj]-b[ii][jj];

	return res;
}

//-------------------------------------------------------------------------------------
/**  Multiplies the given matrices */
public static double[][] multiply(
	double[][] a,
	double[][] b
){
	int dimx = a[0].length;
	int dimy = a.length;
	int dimx2 = b[0].length;
	int dimy2 = b.length;
	int dimx3 = dimx2;
	int dimy3 = dimy;
	if( dimx != dimy2 )
		throw new IllegalArgumentException( "illegal matrix dimensions" );
	double[][] c = new double[dimy3][dimx3];

	for( int ii = 0; ii < dimy; ii++ ) {
		for( int jj = 0; jj < dimx2; jj++ ){
			double sum = 0;
	   		for( int kk = 0; kk < dimx; kk++ )
		  		sum += a[ii][kk]*b[kk][jj];
       		c[ii][jj] = sum;
		}
	}
   	return c;
}

//-------------------------------------------------------------------------------------
/**  Provides the transpose of the given matrix */
public static double[][] transpose(
	double[][] a
){
	int dimx = a[0].length;
	int dimy = a.length;
	int dimx2 = dimy;
	int dimy2 = dimx;
	double[][] b = new double[dimy2][dimx2];

	for( int ii = 0; ii < dimy; ii++ )
		for( int jj = 0; jj < dimx; jj++ )
			b[jj][ii] = a[ii][jj];

	return b;
}

//-------------------------------------------------------------------------------------
/**  Provide the determinant of a quadratic matrix */
public static double determinant(
	double[][] a
){
	int dimx = a[0].length;
	int dimy = a.length;
	double det = 0;
	if( dimx==1 && dimy==1 ) return a[0][0];
	// This is a cofactor expansion along column 0 with alternating signs. The recursion costs on
	// the order of mm! operations, which limits it to small dimensions.
	for( int ii = 0, pow = 1; ii < dimy; ii++, pow *= -1 ){
		double[][] r = getSubmatrix( a, ii );
		det += pow * a[ii][0] * determinant( r );
	}
	return det;
}

//-------------------------------------------------------------------------------------
/**  Provide a submatrix for a quadratic matrix */
public static double[][] getSubmatrix(
	double[][] a,
	int rem
){
	// The result drops row rem and column 0, which is the minor used by determinant's first-column
	// expansion.
	int dimx = a[0].length;
	int dimy = a.length;
	double[][] r = new double[dimy-1][dimx-1];
	for( int ii = 0; ii < rem; ii++ )
		for( int jj = 0; jj < dimx-1; jj++ )
			r[ii][jj] = a[ii][jj+1];
	for( int ii = rem; ii < dimy-1; ii++ )
		for( int jj = 0; jj < dimx-1; jj++ )
			r[ii][jj] = a[ii+1][jj+1];
	return r;
}

//-------------------------------------------------------------------------------------
/**  Inverts the given matrix. */
public static double[][] invert(
	final double[][] a
){
	int dimx = a[0].length;
	int dimy = a.length;
	if( dimx != dimy ) throw new IllegalArgumentException( "illegal matrix dimensions (" + dimx + ", " + dimy + ")" );
	double[][] inv = new double[dimy][dimx];
	int n = (int)(dimx<dimy ? dimx : dimy);

	for( int ii = 0; ii < dimy; ii++ ) {
		for( int jj = 0; jj < dimx; jj++ ) {
			inv[ii][jj] = a[ii][jj];
		}
	}

	// ipiv: 1-based elimination step of each pivot column (0 = unused), later the row permutation
	int[] ipiv = new int[n];
	// jcol: pivot column of each elimination step
	int[] jcol = new int[n];
	for( int ii = 0; ii < n; ii++ ) {
		ipiv[ii] = 0;
		jcol[ii] = 0;
	}

	for( int ii = 0; ii < n; ii++ ) {
		int irow1 = ii;

		// search first unused column with a non-vanishing value in the pivot row
		int icol;
		// In pivot row ii this takes the first column not yet used whose magnitude is at least
		// 1e-9. No row exchange is ever made, so a near-zero in every free column of that row
		// means failure even if another row could pivot.
		for( icol = 0; icol < dimx && ( ipiv[icol] != 0 || Math.abs( inv[irow1][icol] ) < 1e-9 ); icol++ );
		// This IllegalArgumentException is caught in cluster(), which prints a message and
		// returns. clind, clustInd and the denormalized outputs are then left unset.
		if( icol == n )
			throw new IllegalArgumentException( "matrix is not invertable\n" + toString( a ) );

		ipiv[icol] = ii + 1;
		jcol[ii]   = icol;
		// Gauss-Jordan in place: the pivot is replaced by its reciprocal, then the pivot row, the
		// other entries and the pivot column are updated in that order. Reordering these three
		// loops would use half-updated values.
		inv[irow1][icol] = 1 / inv[irow1][icol];
		for( int jj = 0; jj < dimx; jj++ ) {
		  	if( jj != icol )
		    	inv[irow1][jj] = -inv[irow1][jj] * inv[irow1][icol];
		}
		for( int kk = 0; kk < dimy; kk++ ) {
			for( int ll = 0; ll < dimx; ll++ ) {
		  		if( ll != icol && kk != irow1 )
					inv[kk][ll] = inv[kk][ll] + inv[irow1][ll] * inv[kk][icol];
			}
		}
		for( int kk = 0; kk < dimy; kk++ )
			if( kk != irow1 ) inv[kk][icol] = inv[kk][icol] * inv[irow1][icol];
	}

	// ipiv held the 1-based step of each pivot column. After this it is 0-based, and every entry
	// is set because all n steps succeeded.
	for( int ll = 0; ll < dimx; ll++ )
		ipiv[ll]--;

	// unscramble solution in view of row interchanges
	for( int ii = 0; ii < dimy; ii++ ) {
		// Rows are swapped back until ipiv is the identity, which undoes the pivot order chosen
		// per column.
		if( ipiv[ii] != ii ) {
			int ll;
			for( ll = ii+1; ipiv[ll] != ii; ll++ );
	    	for( int kk = 0; kk < dimx; kk++ )	{
				double dummy = inv[ii][kk];
		    	inv[ii][kk] = inv[ipiv[ii]][kk];
		    	inv[ipiv[ii]][kk] = dummy;
	    	}
      		int tmp = ipiv[ii];
      		ipiv[ii] = ipiv[ll];
      		ipiv[ll] = tmp;
      	}
	}
	// unscramble solution in view of column interchanges
	for( int kk = 0; kk < dimx; kk++ ) {
		// Columns are swapped back using jcol, the pivot column of each step, so the result is the
		// inverse in the original ordering.
		if( jcol[kk] != kk ) {
			int ll;
			for( ll = kk+1; jcol[ll] != kk; ll++ );
			for( int jj = 0; jj < dimy; jj++ ){
				double dummy = inv[jj][kk];
				inv[jj][kk] = inv[jj][jcol[kk]];
				inv[jj][jcol[kk]] = dummy;
			}
			int tmp = jcol[kk];
			jcol[kk] = jcol[ll];
			jcol[ll] = tmp;
		}
	}
   	return inv;
}

//=====================================================================================

//-------------------------------------------------------------------------------------
/**  NOTE: main only for demo purpose */
public static void main(
	String[] args
){
	// A single numeric argument selects the demo: 1 for 1D and 2 for 2D. Any other value does
	// nothing.
	if( args.length == 1 )
		try { debug = Integer.parseInt( args[0] ); }
		catch( Exception ex ){}
	if( debug == 1 ) {
		xnExpectationMaximization EM = new xnExpectationMaximization();
		ps.println( "debug multivariate EM, 1D:" );
		ps.println( "--------------------------" );

		// 1-dimensional test:
		// -------------------
		EM.pp = 4*1024;
		EM.mm = 1;
		int nn = 4;

        int binsanz = 128;
		double meanLimit = 100d;
		double variLimit = 100d;
		double normValue = 1;
		int maxiter = -1;

		long randomSeed = 0;
		int iter = 1024;
		int printDetails = 10;
		EM.vals = xTextFileReader.readData( "E:/Data/demo/xjava/cluster/Tables/xPoints2.txt" );
		if( EM.pp <= 64 )
			for( int ii = 0; ii < EM.pp; ii++ ) {
		   		String s = xFormat.sprintf( "%8d:  %10f\n", new xParam().put( ii ).put( EM.vals[ii][0] ) );
				ps.print( s );
			}
		EM.initmeans = null;
		EM.maxerr = MAXERR;
		EM.nn    = nn;

		EM.cluster();
		EM.plotVals1D( binsanz );

	}
	else if( debug == 2 ) {
	        xnExpectationMaximization EM = new xnExpectationMaximization();
	        ps.println( "debug multivariate EM, 2D:" );
	        ps.println( "--------------------------" );

	        // 2-dimensional test:
	        // -------------------
	        EM.pp = 1*1024;
	        EM.mm = 2;
	        int nn = 4;
	        double meanLimit = 100d;
	        double variLimit = 1000d;
	        double normValue = 1;
	        int maxiter = -1;
            long randomSeed = 0;
            int iter = 1024;
            int printDetails = 10;

			EM.vals = xTextFileReader.readData( "E:/Data/demo/xjava/cluster/Tables/xPoints1.txt" );
			// pp is taken from the file so that the loops match the data actually read.
			if( EM.vals != null ) EM.pp = EM.vals.length ;
			  if( EM.pp <= 64 ){
				for( int ii = 0; ii < EM.pp; ii++ ) {
						String s = xFormat.sprintf( "%8d:  ", new xParam().put( ii ) );
            			for ( int jj =0; jj < EM.mm; jj++ )
						s += xFormat.sprintf( "%10f  ", new xParam().put( EM.vals[ii][jj] ) );
						ps.println( s );
                	}
			}

	        EM.initmeans = null;
	        EM.maxerr = MAXERR;
	        EM.nn    = nn;


	        EM.cluster();
			int[] x = EM.clind;
	        EM.plotVals2D();
	}

}

} // class: xnExpectationMaximization
//=====================================================================================
