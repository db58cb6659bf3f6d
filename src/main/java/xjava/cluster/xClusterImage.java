package xjava.cluster;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import xjava.display.xDisplay;
import xjava.display.xPlot;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xBigArrShort;
import xjava.utilities.xBigArrs;
import xjava.utilities.xConvertArr;
import xjava.utilities.xConvertBase;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xStatistics;
import xjava.utilities.xTimer;
import xjava.volimag.xVolImag;

/**
 * Command-line front end for image clustering. It parses the options, prints them when verbose,
 * and hands everything to cluster(). It also serves as a listener for both KMeans variants.
 */
public class xClusterImage implements KMeansListener, KMeansListenerB {

	/**
	 * All progress and verbose output goes through this stream. It is static so that main and the
	 * listener callbacks share it.
	 */
	public static PrintStream ps = System.out;
	private KMeans mKMeans;
	private KMeansB mKMeansB;
	private boolean doLog;

	/**
	 * Parses argv with xArgs and runs one clustering job. It returns early, printing an error but
	 * throwing nothing, when no input path was given.
	 */
	public static void main(String[] argv)
	{

		// some default values

		String[] inputPaths          = null;                                  // input image path or image folder
		String outPath               = null;                                  // path for output images
		boolean noOverwrite          = false;                                 // if true, already existing output images are not overwritten
		int surveySize               = 0;                                     // dimension of xyz parts of survey image
		String preamble              = "x";                                   // preamble for output images
		String maskPath              = null;                                  // path to mask image: if defined, clustering takes place at the masked region only
		String clustImaPath          = null;                                  // path to already clustered image
		String centersPath           = null;                                  // path for cluster centers
		int clusterMode              = 0;                                     // cluster mode (0-3)
		int clusterType              = 0;                                     // cluster type (0-7)
		double[] weights             = null;                                  // optional individual weights
		int numBins                  = 0;                                     // number of bins (0: don't use this feature)
		double minVal                = Double.NaN;                            // minimal value
		double maxVal                = Double.NaN;                            // maximal value
		int numClusters              = 2;                                     // number of clusters
		long seed                    = 0L;                                    // seed value for number generation
		String elkiParams            = null;                                  // parameters for Elki clustering
		int maxIter                  = 100;                                   // maximal number of iterations
		double bandWidth             = 2;                                     // kernel radius for mean shift clustering
		double fuzziness             = 2;                                     // coefficient for fuzzy C-means clustering
		double epsilon               = 0.0;                                   // epsilon for fuzzy C-means or OPTICS clustering
        int numProcesses             = 1;                                     // number of parallel threads
        boolean calcMembership       = false;                                 // calculate membership function in case of C-means clustering
        double emNormFactor          = 1;                                     // normalization factor for expectation-maximization clustering
        double emErrorLimit          = 1e-9;                                  // maximal error limit for expectation-maximization clustering
        int emKMeansIter             = maxIter;                               // k-means iterations for EM clustering (if > 0)
        boolean factorCorrection     = true;                                  // optimization with factor correction
        boolean offsetCorrection     = false;                                 // optimization with offset correction
		boolean grayLevel            = false;                                 // if true, gray level images are produced rather than color images
		String sortMode              = "s";                                   // sort clusters according to mean value ("m") of main image, by cluster size ("s"), no sorting ("n") or by an index list
		boolean normalizeMean        = false;                                 // normalize mean values to 100%?
		boolean normalizeImages      = false;                                 // normalize original images to [0-100] range?
		int infoType                 = 0;                                     // level of cluster information (0: none)
		boolean printClusterInfo     = false;                                 // print cluster information in a format that is readable for program xClosestToCluster
		int[] phaseColors            = null;                                  // predefined phase colors (unpacked)
		String[] captures            = null;                                  // predefined captures for plot
		String plotPath              = null;                                  // optional path for graph plot of clusters (null for graph display)
		int[] plotSize               = {1024, 1024};                          // plot size
        double limitMinDiffTot       = 0;                                     // limit for: minimum total distance to the closest cluster (0: no limits)
        double limitMinDiffMax       = 0;                                     // limit for: minimum distance to the neighbour cluster (0: no limits)
        int limitClustPix            = 0;                                     // limit for: minimum number of pixels in a cluster (0: no limits)
        double limitRatSurf          = Double.POSITIVE_INFINITY;              // limit for: maximum ratio of cluster surface pixels (infinity: no limits)
        int numDigits                = -1;                                    // number of digits after comma (<0: automatic determination)
        boolean reverseIdx           = false;                                 // reverse indices for coordinates?
        boolean doubleBuffers        = false;                                 // create [][] buffers rather than [] buffers for clustering?
        int displayMode              = 0;                                     // display mode (0: no, 1: only results, 2: all)
		int[] displayModeArr         = {displayMode};                         // optional display mode as array
		boolean verbose              = false;

		// With no arguments at all, a lone "-u" is passed to xArgs instead, so the call still goes
		// through the usual xArgs handling.
		if (argv.length == 0)
			argv = new String[] {"-u"};

		// xArgs returns one slot per option, in the order the options are put below, and a slot is
		// null when that option was absent. The reading block after this call walks the slots by
		// position. Adding, removing or reordering any put() here must therefore be mirrored
		// there, or every later value is read into the wrong variable or fails its cast.
		Object[] args = xArgs.getArgs(argv,
			"xjava.cluster.xClusterImage",
			"This program provides clustering on one or more gray level or RGB images and"+
			" / or volumes.  The first image or image volume specified in the list of input"+
			" images (option '-i') is always considered as the main image or"+
			" image volume.  The clustered output image or image volume always refers to this"+
			" main image data.\n\n"+
			"Clustering of images means \"clustering of the image data values\" and does not" +
			" mean clustering of information about the spatial pixel or voxel locations." +
			"  If spatial information should be included to the clustering process, this goal can be achieved by adding " +
			"filtered image versions prior to clustering.  Like this, filtered versions of the original image are supposed to expand "+
			"the clustering dimensionality.  In general, all additional image dimensions should be registered to the same spatial locations." +
			"  A good example for multi-dimensional clustering are energy dispersive "+
			"spectroscopy (EDS) maps at equivalend 2D or 3D location.  If maps of N chemical elements are available at the same position," +
			" N-dimensional clustering including all N elemental maps can be achieved." +
			"\n\n"+
			"Thus, if clustering takes place on just one image or image volume, the image forms an 1D featur space that is entered the clustering process.  " +
			"If more than one, i.e. a number N of images or image volumes exist at the same local position," +
			" they form an N-dimensional feature space that will be forwarded to the clustering process.  " +
			"Color images for instance are typically divided into 3 separate channels for red, green and blue" +
			" and therefor always provide three clustering dimensions.\n\n" +
			"There are different basic clustering modes available (see option '-a'):\n" +
			"- separate clustering of each individual image defined in the input path\n" +
			"- the N input images form an N-dimensional clustering space\n" +
			"- 3D volume where 3D clustering is performed\n" +
			"- 3D volumes where slicewise clustering is performed\n\n" +
			"There are many different ways for calculating cluster analysis.  This program supports the following algorithms:\n" +
			"- K-means clustering: minimization of the sum of squares of the euclidian distances of the data vectors to their closest cluster center, very fast\n" +
			"- fuzzy C-means clustering: for each data vector, probabilities of membership to the cluster centers are determined iteratively; soft cluster assignment\n" +
			"- mean shift clustering: using a kernel radius and assuming the data to be a mountain landscape, the algorithm finds the basins of attraction where the data vectors are supposed to move to\n" +
			"- expectation-maximization clustering: the clusters are modeled as N multivariate normal distributions with parameters mu_i and sigma_i; soft cluster assignment\n" +
			"- predefined cluster centers: cluster centers are already precalculated by some external process; useful for the chemical clustering of EDS images\n"+
			"- no clustering: the images are supposed to represent already clustered images; useful for the determination of mean values within image regions when segmented phase images already esist\n" +
			"- K-means clustering parallel processing: parallelized version of K-means, therefore considerably faster\n" +
			"- ELKI clustering: runs clustering from the data mining project initiated by Elke Achtert, see https://en.wikipedia.org/wiki/ELKI and https://elki-project.github.io/tutorial/\n\n"+

			"The program uses 4 different ways cluster data is being stored.  Originally, it was stored to an array " +
			"of arrays 'coord[M][D]' where the first array dimension 'M' has the length of the total number of pixels " +
			"or voxels, while the seconnd array dimension 'D' has the length of the number of cluster dimensions.  For one single" +
			" image for example, 'D' is equal to one.  Such array uses an extremely large overhead of addressing memory.  In order to " +
			"reduce this amount, a second mode has been created where the array dimensions are being inversed, i.e. 'coord[D][M]'.  Thereby, " +
			"the overhead of the addressing memory can be considerably decreased.  In order to address this mode, select the option '-cv'.\n" +
            "Secondly due to restrictions of the array length to 2^31 in the java programming language, image volumes with more than 2^31" +
            " voxels fail by only using a one-dimensional array for storage.  For image volumes, using arrays of arrays is a simple solution for" +
            " remedying this problem.  However for clustering problems where arrays of variable lengths are being used, the remedy is more" +
            " severe.  It has been solved by implementing a class allowing huge array sizes.  The respective running mode can be switched on " +
            "by selecting the option '-cd'.  Thus for huge volumes, don't forget to choose this option.",

			new xArgs()
				.put("-i  <inputPath>", 's', "Input image path (more than one is possible, space separated).  (Default: '"+inputPaths+"')", 0)
				.put("-o  <outPath>",   's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')")
				.put("-ov",             'b', "Don't overwrite output images in case they are already existing?  (Default: '"+noOverwrite+"')")
				.put("-os <[size]>",    'i', "In case of volumetric output, write 2D survey image rather than full 3D image volume?  A display size might be provided.  (Default: '"+surveySize+"')", 0)
				.put("-p  <preamble>",  's', "Preamble for the output image name (in case of image volumes).  (Default: '"+preamble+"')")
				.put("-n  <maskPath>",  's', "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: '"+maskPath+"')")
				.put("-cl  <clustImaPath>",   's', "Image path to already clustered image or image volume (optional, e.g. in combination with the calculation of the cluster information for program 'xClosestToCluster' by using option -hh).  (Default: '"+clustImaPath+"')")
				.put("-cf  <filPath>",  's', "Path to text file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 3.  (Default: '"+centersPath+"')")
				.put("-a  <mode>",      'i', "Clustering mode: \n"+
						"0: cluster each image separately\n "+
						"1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n " +
						"2: 3D volumes where 3D clustering is performed\n  " +
						"3: 3D volumes where slicewise clustering is performed\n  "+
						"(Default: '"+clusterMode+"')")
				.put("-t  <type>",      'i', "Clustering type: \n"+
						"0: K-means clustering\n "+
						"1: fuzzy C-means clustering\n " +
						"2: mean shift clustering\n " +
						"3: expectation-maximization clustering\n " +
						"4: predefined cluster centers\n  " +
						"5: no clustering\n  " +
                        "6: K-means clustering parallel processing\n  " +
                        "7: ELKI clustering\n  " +
						"(Default: '"+clusterType+"')")
				.put("-wt  <weight0 weight1...>", 'd', "Optional weights for preferring or putting back the selected images.  Per default," +
						" the weights are all 1.  (Default: '"+weights+"')", 0)
				.put("-q  <anzbin>",    'i', "Number of bins for the image data value containers sent to clusterization (<= 0 means: take original, non-binned image data).  (Default: '"+numBins+"')")
				.put("-x  <minval>",    'd', "Limit image values to this minimal value.  (Default: '"+minVal+"')")
				.put("-y  <maxval>",    'd', "Limit image values to this maximal value.  (Default: '"+maxVal+"')")
				.put("-c  <cluster>",   'i', "Number of clusters required.  (Default: '"+numClusters+"')")
				.put("-s  <seed>",      'i', "Seed for random number.  (Default: '"+seed+"')")
				.put("-ep <params>",    's', "Parameters for ELKI clustering (e.g. \"-algorithm clustering.em.EM -em.k 7\").  (Default: '"+elkiParams+"')")
				.put("-m  <maxIter>",   'i', "Maximal number of iterations.  (Default: '"+maxIter+"')")
				.put("-b  <bandWidth>", 'd', "Kernel radius for mean shift clustering.  (Default: '"+bandWidth+"')")
				.put("-f  <fuzziness>", 'd', "Fuzziness for C-Means clustering.  (Default: '"+fuzziness+"')")
				.put("-e  <epsilon>", 'd', "Epsilon for C-Means and OPTICS clustering: small value, if the difference of the cluster \"quality\" does not change beyond this value, the clustering is considered to be converged.  (Default: '"+epsilon+"')")
				.put("-qq <#process>",  'i', "Number of parallel processes (K-means only).  If <= 0, the number of parallel threads is set to the number of available processors.  (Default: '"+numProcesses+"')")
				.put("-r",              'b', "For C-Means clustering: calculate membership function?  (Default: '"+calcMembership+"')")
				.put("-en",             'd', "Normalization factor for data prior to EM-clustering.  (Default: '"+emNormFactor+"')")
				.put("-er",             'd', "Maximal error limit for EM-clustering.  (Default: '"+emErrorLimit+"')")
				.put("-ek",             'i', "Initialize EM-clustering by using k-means (if > 0) and provide maximal number of iterations for k-means clustering.  (Default: '"+emKMeansIter+"')")
				.put("-ca",             'b', "For predefined cluster centers: perform optimization with factor correction (default and recommended)?  (Default: "+factorCorrection+")")
				.put("-cb",             'b', "For predefined cluster centers: perform optimization with offset correction (not default and questionable)?  (Default: "+offsetCorrection+")")
				.put("-g",              'b', "Create gray level instead of RGB clustering images?  (Default: '"+grayLevel+"')")
				.put("-l  <mode>",   's', "Sort clusters indices according to mean value of main image (\"m\"), cluster sizes (\"s\"), or no sorting (\"n\"), "+
						"or an index list in Matlab notation (e.g. \"1:3,5,4,6:7\").  (Default: '"+sortMode+"')")
				.put("-j",              'b', "Normalize mean and standard deviation values to 100% per phase.  (Default: "+normalizeMean+")")
				.put("-k",              'b', "Normalize each original image to a range of [0-100].  (Default: "+normalizeImages+")")
				.put("-h  <type>",      'i', "Provide information about clusters: \n"+
						"0: none\n"+
						"1: text only\n"+
						"2: text, linear graph, no sdt.dev. bars, all in one\n"+
						"3: text, linear graph with sdt.dev. bars, all in one\n"+
						"4: text, Gaussian graph, no sdt.dev. bars, all in one\n"+
						"5: text, Gaussian graph with sdt.dev. bars, all in one\n"+
						"6: text, linear graph, no sdt.dev. bars, separated\n"+
						"7: text, linear graph with sdt.dev. bars, separated\n"+
						"8: text, Gaussian graph, no sdt.dev. bars, separated\n"+
						"9: text, Gaussian graph with sdt.dev. bars, separated\n"+
						"(Default: '"+infoType+"')")
				.put("-hh",      		'b', "Print cluster information in a format that is readable for the program 'xClosestToCluster' for seeking the chemical pattern of the clusters?  (Default: '"+printClusterInfo+"')")
				.put("-co  <Rval0 Gval0 Bval0 Rval1...>",    'i', "Colors of phases (R, G, B).  (Default: "+phaseColors+")", 0)
				.put("-cp  <cap0 cap1...>", 's', "Optional captures for plot of x-axis.  If zero arguments are specified, the file names of the input images are taken as captures.  (Default: '"+captures+"')", 0)
				.put("-z  <plotFilepath>", 's', "Plot graph to file instead of displaying it (.png or .eps files).  (Default: "+plotPath+")")
				.put("-w  <widx [widy]>", 'i', "Plot size in x and y.  (Default: "+plotSize[0]+", "+plotSize[1]+")", 2)
                .put("-lt  <limitMinDiffTot>", 'd', "Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '"+limitMinDiffTot+"')")
                .put("-lm  <limitMinDiffMax>", 'd', "Minimally required distance of each cluster to closest neighbour cluster (0 for no restrictions).  (Default: '"+limitMinDiffMax+"')")
                .put("-ln  <limitClustPix>", 'i', "Minimally required number of pixels or voxels in a cluster (0 for no restrictions).  (Default: '"+limitClustPix+"')")
                .put("-ls  <limitRatSurf>", 'd', "Maximally allowed ratio of surface pixels in percent [0..100] (infinity for no restrictions).  (Default: '"+limitRatSurf+"')")
				.put("-zd  <numDigits>", 'i', "Number of digits after comma for floating point values (if < 0, automatic determination is achieved).  (Default: "+numDigits+")")
                .put("-cv",             'b', "Reverse indices for clustering coordinates ([M][P] instead of [P][M] for considerably lowering the memory requirements and speeding up the task)?  (Default: "+reverseIdx+")")
                .put("-cd",             'b', "Run clustering of [][] buffers (for large data sets) instead of [] buffers?  (Default: "+doubleBuffers+")")
				.put("-d  <[doDisp]>",  'i', "Display images (0: no, 1: only results, 2: all images).  (Default: '"+displayModeArr[0]+"')", 0)
				.put("-v",              'b', "Verbose?  (Default: '"+verbose+"')"));

		// Running index into args. Each test uses argIdx++ and then reads args[argIdx-1], so the
		// index advances exactly once per option whether or not that option was set.
		int argIdx = 0;

		// The main image is inputPaths[0]. Backslashes become forward slashes so Windows-style
		// paths are handled the same way as the other paths normalised below.
		if (args[argIdx++] != null) {   // image path
			inputPaths = (String[])args[argIdx-1];
			for (int k = 0; k < inputPaths.length; k++)
				inputPaths[k] = inputPaths[k].replace('\\', '/');
		}
		if (args[argIdx++] != null)     // output path
			outPath = ((String)args[argIdx-1]).replace('\\', '/');
		// Boolean options carry no value. Their presence inverts the default, so each flag means
		// "the opposite of the default". Changing a default silently changes what the flag does.
		if (args[argIdx++] != null)     // don't overwrite output images
			noOverwrite = !noOverwrite;
		// "-os" given without a size still switches survey output on, with -1 as the size. An
		// explicit first value replaces that -1. Only 0, the default, leaves it off.
		if (args[argIdx++] != null) { // write survey image
			int[] intVals = (int[])args[argIdx-1];
			surveySize = -1;
			if (intVals.length >= 1)
				surveySize = intVals[0];
		}
		if (args[argIdx++] != null)     // preamble
			preamble = ((String)args[argIdx-1]);
		if (args[argIdx++] != null)     // mask path
			maskPath = ((String)args[argIdx-1]).replace('\\', '/');
		if (args[argIdx++] != null)     // clustered image
			clustImaPath = ((String)args[argIdx-1]).replace('\\', '/');
		// Unlike the other paths, the centers path and the preamble are taken verbatim, with no
		// backslash conversion.
		if (args[argIdx++] != null)     // cluster centers path
			centersPath = ((String)args[argIdx-1]);
		if (args[argIdx++] != null)     // cluster mode
			clusterMode = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // cluster type
			clusterType = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // weights
			weights = (double[])args[argIdx-1];
		if (args[argIdx++] != null)     // number of bins
			numBins = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // minimum value
			minVal = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // maximum value
			maxVal = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // number of clusters
			numClusters = (Integer)args[argIdx-1];
		// The seed option is parsed as an int and widened to long. Seeds outside the int range
		// cannot be given on the command line.
		if (args[argIdx++] != null)     // seed
			seed = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // Elki parameters
			elkiParams = (String)args[argIdx-1];
		if (args[argIdx++] != null)     // maximum number of iterations
			maxIter = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // kernel radius for mean shift clustering
			bandWidth = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // fuzziness
			fuzziness = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // epsilon
			epsilon = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // number of parallel processes
			numProcesses = (Integer)args[argIdx-1];
        // As with the other switches, "-r" only inverts calcMembership's default of false.
        if (args[argIdx++] != null)     // calculate membership function for C-Means clustering
            calcMembership = !calcMembership;
		if (args[argIdx++] != null)     // EM normalization factor
			emNormFactor = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // EM error limit
			emErrorLimit = (Double)args[argIdx-1];
		// The default for emKMeansIter was copied from maxIter when it was declared, that is, 100.
		// A later "-m" does not change it, so only "-ek" sets this value.
		if (args[argIdx++] != null)     // EM initialize with k-means
			emKMeansIter = (Integer)args[argIdx-1];
        // factorCorrection defaults to true, so "-ca" turns factor correction off, not on.
        if (args[argIdx++] != null)     // correct with additional factor
            factorCorrection = !factorCorrection;
        if (args[argIdx++] != null)     // correct with additional offset
            offsetCorrection = !offsetCorrection;
		if (args[argIdx++] != null)     // gray level images
			grayLevel = !grayLevel;
		// The sort mode is trimmed and lowercased before use. "M" and " m " both select sorting by
		// mean, and an index list such as "1:3,5" passes through unchanged apart from case.
		if (args[argIdx++] != null)     // sorting mode
			sortMode = ((String)args[argIdx-1]).trim().toLowerCase();
		if (args[argIdx++] != null)     // normalize mean values
			normalizeMean = !normalizeMean;
		if (args[argIdx++] != null)     // normalize original images
			normalizeImages = !normalizeImages;
		if (args[argIdx++] != null)     // level of cluster information
			infoType = (Integer)args[argIdx-1];
		if (args[argIdx++] != null)     // print ClosestToCluster info
			printClusterInfo = !printClusterInfo;
        // Phase colours may mix two notations in one list. A non-negative value with at least two
        // more values after it starts an R,G,B triple, which is packed with Color.getRGB(). Any
        // other value, such as a negative already-packed ARGB int or a trailing leftover, is
        // copied through unchanged as one colour. For example, "255 0 0 -16776961" yields two
        // colours: red packed from the triple, and then the raw value.
        if (args[argIdx++] != null) {     // phase colors
            int[] intVals = (int[]) args[argIdx - 1];
            int len = intVals.length;
            int k = 0;
            // The buffer is sized to the input length, the most colours possible (one per value).
            // It is trimmed to the real count afterwards.
            int[] rgbVals = new int[len];
            int rgbCount = 0;
            while (k < len) {
                // len - k >= 3 ensures k+1 and k+2 exist. Without it, a short tail such as "10 20"
                // would index past the array.
                if (intVals[k] >= 0 && len - k >= 3) {
                    // new Color checks each component against 0..255. A triple with a component
                    // above 255 makes this throw instead of wrapping.
                    rgbVals[rgbCount++] = new Color(intVals[k + 0],
                            intVals[k + 1], intVals[k + 2]).getRGB();
                    k += 3;
                } else {
                    rgbVals[rgbCount++] = intVals[k + 0];
                    k++;
                }
            }
            // Copies only the rgbCount colours actually produced, so phaseColors.length equals the
            // number of colours, not the number of values typed.
            phaseColors = new int[rgbCount];
            System.arraycopy(rgbVals, 0, phaseColors, 0, rgbCount);
        }
		if (args[argIdx++] != null)     // optional captions
			captures = (String[])args[argIdx-1];
		if (args[argIdx++] != null)     // graph plot filepath
			plotPath = ((String)args[argIdx-1]).replace('\\', '/');
		// One value gives a square plot ("-w 800" becomes 800 x 800). Two or more values are used
		// as given, and only the first two are read. The option was registered with 2 as its last
		// put() argument.
		if (args[argIdx++] != null) {     // plot size
			int[] intVals = (int[])args[argIdx-1];
			if (intVals.length >= 2)
				plotSize = intVals;
			else if (intVals.length >= 1)
				plotSize = new int[]{intVals[0],intVals[0]};
		}
		if (args[argIdx++] != null)     // total difference treshold to closest cluster
			limitMinDiffTot = (Double)args[argIdx-1];
        if (args[argIdx++] != null)     // maximum difference treshold to closest cluster
            limitMinDiffMax = (Double)args[argIdx-1];
		if (args[argIdx++] != null)     // pixel number treshold of clusters
			limitClustPix = (Integer)args[argIdx-1];
		// The option is entered as a percentage and stored as a fraction, so "-ls 25" gives 0.25.
		// The infinite default is left undivided and still means no limit.
		if (args[argIdx++] != null)     // surface ratio treshold of clusters (relative to total number of cluster pixels)
			limitRatSurf = (Double)args[argIdx-1] / 100;
		if (args[argIdx++] != null)     // number of digits after comma
			numDigits = (Integer)args[argIdx-1];
        if (args[argIdx++] != null)     // reverse indices for coord
            reverseIdx = !reverseIdx;
        if (args[argIdx++] != null)     // use double buffers for clustering
            doubleBuffers = !doubleBuffers;
		// "-d" without a value means display mode 1 (results only). An explicit value overrides
		// it.
		if (args[argIdx++] != null) {   // display mode
			int[] intVals = (int[])args[argIdx-1];
			displayMode = 1;
			if (intVals.length >= 1)
				displayMode = intVals[0];
		}
		if (args[argIdx++] != null)     // verbose
			verbose = !verbose;

		// The command line is echoed as received. When the program was started with no arguments,
		// this shows the substituted "-u".
		if (verbose) {
			String cmdLine = "java xjava.cluster.xClusterImage";
			for (int k = 0; k < argv.length; k++)
				cmdLine += " " + argv[k];
			ps.println("Call: " + cmdLine);
			ps.println("Start at " + Calendar.getInstance().getTime());
			ps.println();
		}

		// choose number of parallel threads automatically if not explicitly defined
		if (numProcesses <= 0)
			numProcesses = Runtime.getRuntime().availableProcessors();

		// The verbose listing also acts as a check. An out-of-range clusterMode throws here, and
		// typeNames and infoNames are indexed directly, so out-of-range type or info values fail
		// here too. None of these checks run without "-v".
		if (verbose) {
			ps.println("File paths for clustering:");
			ps.println("--------------------------");
			if (inputPaths != null) {
				// When weights are given, one weight is printed per input path. This indexing
				// expects at least as many weights as input paths.
				if (weights == null) {
					for (int k = 0; k < inputPaths.length; k++)
						ps.println(k+": "+inputPaths[k]);
				} else {
					for (int k = 0; k < inputPaths.length; k++)
						ps.println(k+": "+inputPaths[k]+", weight "+weights[k]);
				}
			}
			ps.println();
			ps.println("Output path: "+outPath);
			ps.println("Don't overwrite existing output images: "+noOverwrite);
			ps.println("Survey 2D image for volumetric images: "+surveySize);
			ps.println("Preamble: "+preamble);
			ps.println("Mask path: "+maskPath);
			ps.println("Path to already clustered image: "+clustImaPath);
			// This prints centersPath under cluster type 3, which is the EM entry of typeNames.
			// The centers file is described for type 4.
			if (clusterType == 3)
				ps.println("Cluster centers: "+centersPath);
			String[] modeNames = new String[]{"cluster each image separately", "one single set at the same location", "3D clustering on 3D volume", "slicewise clustering on 3D volume"};
			// Only the upper bound is checked before indexing modeNames. A negative mode would
			// fail on the array access itself.
			if (clusterMode >= modeNames.length)
				throw new IllegalArgumentException("******** Error xClusterImageF: invalid clustering mode "+clusterMode+", should be lower than "+modeNames.length+" ********");
			ps.println("Clustering mode: "+modeNames[clusterMode]);
			String[] typeNames = new String[]{"K-means clustering", "fuzzy C-means clustering",
				"mean shift clustering", "expectation-maximization clustering", "predefined cluster centers", "no clustering"
                , "K-means clustering parallel", "ELKI clustering"};
			ps.println("Clustering type: "+typeNames[clusterType]);
			ps.println("Number of container bins: "+numBins);
			ps.println("Constrict to minimal value: "+minVal);
			ps.println("Constrict to maximal value: "+maxVal);
			// Each case prints only the parameters relevant to that cluster type. Type 5 (no
			// clustering) has none, and any value not listed prints nothing.
			switch (clusterType) {
				case 0:
					ps.println("Number of clusters: "+numClusters);
					ps.println("Seed for random number: "+seed);
					ps.println("Maximal number of iterations: "+maxIter);
					break;
				case 1:
					ps.println("Number of clusters: "+numClusters);
					ps.println("Seed for random number: "+seed);
					ps.println("Maximal number of iterations: "+maxIter);
                    ps.println("Fuzziness: "+fuzziness);
                    ps.println("Epsilon: "+epsilon);
                    ps.println("Calculate membership function? "+calcMembership);
					break;
				case 2:
					ps.println("Seed for random number: "+seed);
					ps.println("Maximal number of iterations: "+maxIter);
					if (clusterType == 2)
						ps.println("Kernel radius: "+bandWidth);
					break;
				case 3:
					ps.println("Number of clusters: "+numClusters);
					ps.println("Seed for random number: "+seed);
					ps.println("Maximal number of iterations: "+maxIter);
					ps.println("Normalization factor for data: "+emNormFactor);
					ps.println("Maximal error limit: "+emErrorLimit);
					ps.println("K-means initialization iterations: "+emKMeansIter);
					break;
				case 4:
					ps.println("Number of clusters: "+numClusters);
					ps.println("Optimization with factor correction? "+factorCorrection);
					ps.println("Optimization with offset correction? "+offsetCorrection);
					break;
				case 6:
                    ps.println("Number of clusters: "+numClusters);
                    ps.println("Seed for random number: "+seed);
                    ps.println("Maximal number of iterations: "+maxIter);
                    break;
				case 7:
                    ps.println("Parameters for ELKI clustering: "+elkiParams);
                    break;
				case 5:
					break;
			}
            ps.println("Number of parallel processes: "+numProcesses);
			ps.println("Create gray level clustering images? "+grayLevel);
			ps.println("Sort clusters according to what: \""+sortMode+"\"");
			ps.println("Normalize mean values to 100%? "+normalizeMean);
			ps.println("Normalize images to [0-100]? "+normalizeImages);
			String[] infoNames = new String[]{"0: none", "1: text only",
					"2: text, linear graph, no sdt.dev. bars, all in one",
					"3: text, linear graph with sdt.dev. bars, all in one",
					"4: text, Gaussian graph, no sdt.dev. bars, all in one",
					"5: text, Gaussian graph with sdt.dev. bars, all in one",
					"6: text, linear graph, no sdt.dev. bars, separated",
					"7: text, linear graph with sdt.dev. bars, separated",
					"8: text, Gaussian graph, no sdt.dev. bars, separated",
					"9: text, Gaussian graph with sdt.dev. bars, separated"};
			ps.println("Provide information: "+infoNames[infoType]);
			ps.println("Print format readable for 'xClosestToCluster'? "+printClusterInfo);
			if (phaseColors != null) {
                ps.println("Phase colors: ");
				for (int k = 0; k < phaseColors.length; k++)
					ps.print(phaseColors[k] + " ");
                ps.println();
            }
			if (captures != null)
				ps.println("Number of given captures: "+captures.length);
			ps.println("Plot graph to file: "+plotPath);
			ps.println("Plot size in x and y: "+plotSize[0]+", "+plotSize[1]);
			ps.println("Required total distance to closest cluster: "+limitMinDiffTot);
            ps.println("Required maximal distance to closest cluster: "+limitMinDiffMax);
			ps.println("Required number of cluster pixels: "+limitClustPix);
			ps.println("Maximally allowed ratio of surface pixels: "+limitRatSurf);
			ps.println("Number of digits after comma for float output: "+numDigits);
            ps.println("Reverse indices for coordinates? "+reverseIdx);
			ps.println("[][] instead of [] buffers? "+doubleBuffers);
			ps.println("Display images: "+displayMode);
			ps.println("Verbose? "+verbose);
			ps.println();
		}

		// This check runs after the verbose listing, so a call without "-i" still prints all
		// settings before the error.
		if (inputPaths == null) {
			ps.println("******** error: no input images are defined!");
			return;
		}

        // minVal and maxVal travel together as a two-element array. Their NaN defaults are passed
        // through as they are.
        double[] rangeLimits = {minVal, maxVal};
        // Timing starts just before the clustering call, so the reported total covers cluster()
        // only and not argument parsing.
        long startMillis = System.currentTimeMillis();
        if (verbose)
            ps.println("Start at " + Calendar.getInstance().getTime());
        // The argument order must match cluster()'s parameter list exactly. Several neighbouring
        // parameters share a type, such as the doubles for fuzziness, epsilon and bandWidth or the
        // two plot-size ints, so a swap would still compile.
        cluster(clusterMode, inputPaths, maskPath, centersPath,
                weights, clusterType, numClusters, maxIter,
                fuzziness, epsilon, calcMembership, bandWidth, seed,
                elkiParams, emNormFactor, emErrorLimit, emKMeansIter,
                factorCorrection, offsetCorrection, grayLevel,
                phaseColors, sortMode,
                normalizeMean, normalizeImages, outPath, noOverwrite,
                surveySize, preamble, numBins, rangeLimits, infoType,
                printClusterInfo, plotPath, plotSize[0], plotSize[1], numProcesses,
                limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, numDigits,
                captures, clustImaPath, reverseIdx, doubleBuffers, displayMode, verbose);
        // xTimer.calcDHMS formats the elapsed milliseconds for this closing message.
        if (verbose)
            ps.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis() - startMillis));
	}

    
    
    public static void cluster(
        int mode, // 0: each image separately, 1: all images together,
            // 2: 3D volume, 3: each slice separately, joined to a volume
        String[] inputName, // file name list for image(s)
        String maskName, // file name of mask image, null if not used
        String centersName, // file name of file containing cluster centers
        double[] imageWeights, // weights of the images, 1.0 if missing
        int clusterType,
        int numClusters, // given number of clusters
        int maxIter,
        double fuzziness,
        double epsilon,
        boolean calcMembership,
        double bandWidth,
        long seed,
        String elkiParams,
        double emNormFactor,
        double emErrorLimit,
        int emKMeansIter,
        boolean factorCorrection,
        boolean offsetCorrection,
        boolean grayLevel,
        int[] phaseColors,
        String sortMode,
        boolean showPercentages, // scale the cluster values to percentages
        boolean normalizeImages,
        // arguments for writing and displaying the clustered image:
        String vOutName,
        boolean noOverwrite,
        int surveySize,
        String appendName,
        int numBins,
        double[] rangeLimits,
        // arguments for plots:
        int plotMode, // 0: no output, 1: statistics only, > 1: also plots
        boolean ordered,
        String plotName,
        int plotWidth,
        int plotHeight,
        // arguments to control the process of kmeans:
        int numProcesses,
        double limitMinDiffTot,
        double limitMinDiffMax,
        int limitClustPix,
        double limitRatSurf,
        int numPrec,
        String[] xLabels, // "@" or empty: use the image file names
        String clustImaPath,
        boolean transposed, // whether the coordinates array holds the
            // components in its first dimension
        boolean doubleBuffers,
        int use3D, // > 0: display the clustered image(s)
        boolean verbose
       ) {
        String[][] iNA = null;        
        boolean join = false; 
        
        String[] mainNames = xList.listFiles(inputName,join); 
        // get list of files

        if (mainNames.length == 0) {
           String listStr = "";
           for (int f=0; f<inputName.length; f++) {
               listStr += inputName[f]+", ";
           }
           // Strips the trailing ", " of the last name; an empty input list leaves the string
           // empty.
           if (listStr.length() > 1) {
               listStr = listStr.substring(0,listStr.length()-2);
           }
           throw new IllegalArgumentException(
               "******** Error cluster: no images found, check whether "+
               "there are images in the path(s) \""+listStr+"\"! ********");
        }
        
        if (maskName != null) {
            // A mask path that matches no files is rejected before any image is read, so the run
            // fails early.
            if (xList.listFiles(maskName,join).length == 0) {
                throw new IllegalArgumentException(
                    "******** Error cluster: no mask found, check whether "+
                    "there are mask images in the path(s) \""+maskName+
                    "\"! ********");
            }
        }
        
        if (verbose) {
            for (int i=0; i<mainNames.length; i++) {
                ps.println("image "+i+": "+ mainNames[i]);
            }
        }
        
        // Modes 0 and 3 give one cycle per file; mode 1 gives a single cycle over all files.
        if ((mode == 0) || (mode == 3)) { 
            if (verbose) ps.println("cluster each image separately...");
            iNA = new String[mainNames.length][];
            for (int i=0; i<mainNames.length; i++) {
                iNA[i] = new String[] {mainNames[i]};
            }
        } else if (mode == 1) {
            if (verbose) {
                ps.println(
                    "all images of the set are supposed to be images " +
                    "of the same location, ");
                ps.println("so they hold information for one " +
                    "single clustering process...");
            }
            iNA = new String[][] {mainNames}; 
            // 1 clustering for all images
        } else if (mode == 2) {
            if (verbose) {
        ps.println("3D volumes where 3D clustering is performed...");
            }
            // Mode 2 passes the original input names, not the expanded file list, so one
            // clustering covers the whole volume.
            iNA = new String[][] {inputName};
        } else {
            ps.println("******** error xClusterImage: invalid clustering mode "
                + mode + " ********");
            // An invalid mode only prints a message and returns without writing anything.
            return;
        }
        
        Object dotMatrix = null; 
            // final result, joined over all cycles for mode 3
        Object spareMatrix = null;
        Object origMatrix = null; // original values, joined for mode 3
        double[] sizes = null;
        int[] sizeDims = null;
        double[] scales = null;
        String[] mPrintNames = null;
        String allCompStr = "";
        int depth = 8;
        for (int cycle=0; cycle<iNA.length; cycle++) {
            if (verbose) {
                ps.println(
                "read images / image volumes, convert image values to "+
                "coordinates array"); 
            } 
            Object cycleMatrix = null;
            double[] relWts = null;
            if (imageWeights == null) {
                relWts = new double[iNA[cycle].length];
                Arrays.fill(relWts,1.0);
            } else {
                relWts = new double[imageWeights.length];
                for (int i=0; i<relWts.length; i++) {
                    relWts[i] = imageWeights[i];
                }
                // Missing weights are padded with 1.0, so three images with weights {2.0} get
                // {2.0, 1.0, 1.0}; extra weights beyond the image count are kept.
                if (relWts.length < iNA[cycle].length) {
                    double[] dummy = new double[iNA[cycle].length];
                    Arrays.fill(dummy,1.0);
                    System.arraycopy(relWts,0,dummy,0,relWts.length);
                    relWts = dummy;
                }
            }
            int displayMode = use3D;
            // When slices are later joined to a volume, single slices are not displayed; only the
            // joined volume is shown at the end.
            if (mode == 3 && iNA.length > 1) {
                displayMode = 0;
            }
            
            Object[] imageArray= imageVals2Coords(
                iNA[cycle], maskName, relWts, 
                numBins, rangeLimits, 
                normalizeImages, doubleBuffers, transposed, displayMode, verbose);
            
            Object imageMatrix = imageArray[0];
            double[][] m = null;
            if (imageMatrix instanceof double[][]) {
                m = (double[][]) imageMatrix;
            }
            xBigArrDouble2 m2 = null;
            if (imageMatrix instanceof xBigArrDouble2) 
                m2 = (xBigArrDouble2) imageMatrix;
            xBigArrDouble[] m1 = null;
            if (imageMatrix instanceof xBigArrDouble[]) 
                m1 = (xBigArrDouble[]) imageMatrix;            
            Object mask = imageArray[1];
            int nx = ((int[]) imageArray[2])[0];
            int ny = ((int[]) imageArray[2])[1];
            int nz = ((int[]) imageArray[2])[2];
            sizeDims = new int[] {nx, ny, nz};
            depth = ((int[]) imageArray[2])[3];
            scales = (double[]) imageArray[3];
            int colorMode = ((Integer) imageArray[4]).intValue();
            String[] components = (String[]) imageArray[5];
            boolean[] colorFlags = (boolean[]) imageArray[6];
            Object originalMatrix = imageArray[7];
            mPrintNames = components;

            // An empty label list or one starting with "@" is replaced by this cycle's image
            // names, which also name the components of the centres when no labels are given.
            String[] labels = xLabels;
            String[] imageLabels = null;
            if ((xLabels == null) || (xLabels.length == 0) || (xLabels[0].trim().equals("@"))) {
                imageLabels = new String[iNA[cycle].length];
                // use the image file names without path and extension
                for (int i=0; i<imageLabels.length; i++) {
                    imageLabels[i] = iNA[cycle][i].replace('\\','/');
                    // Backslashes are turned into slashes first so Windows paths are cut at the
                    // last separator too.
                    if (imageLabels[i].indexOf('/') >= 0) {
                        imageLabels[i] = imageLabels[i].substring(
                    imageLabels[i].lastIndexOf('/')+1);
                    }
                    // Only the text after the last dot is removed, so "a.b.tif" becomes "a.b".
                    if (imageLabels[i].indexOf('.') >= 0) {
                        imageLabels[i] = imageLabels[i].substring(
                    0,imageLabels[i].lastIndexOf('.'));
                    }
                }
                if (xLabels != null) labels = imageLabels;
            }
            
            String[] centerNames = null;
            String[] centerComps = null;
            double[][] centers = null;
            if (centersName != null) {
                
                if (verbose)
                    ps.println("read cluster centers...");
                
                Object[] centerArray =
                        readCenters(centersName, verbose);
                        
                centerNames = (String[]) centerArray[0];
                centerComps = (String[]) centerArray[1];
                centers = (double[][]) centerArray[2];

               Object[] adaptedCenters = adjustComponents
                       ((labels != null) ? labels : imageLabels, centerComps, centers, centersName, verbose);

               centerComps = (String[]) adaptedCenters[0];
               centers = (double[][]) adaptedCenters[1];
            }

            if (imageMatrix instanceof double[][]) {
                // An empty coordinates array ends the whole method, also skipping the cycles still
                // to come and the final write.
                if ((m == null) || (m.length < 1) || (m[0] == null) ||
                (m[0].length < 1)) return;
        if (verbose) {
            if (!transposed)
                ps.println("cluster an array of "+m[0].length+
                "-dimensional coordinates...");
            else
                ps.println("cluster an array of "+m.length+
                "-dimensional coordinates...");
        }
            } else if (imageMatrix instanceof xBigArrDouble2) {
                if ((m2 == null) || (m2.length < 1L) || (m2.get(0L) == null) ||
                (m2.get(0L).length < 1)) return;
        if (verbose) {
            if (!transposed)
                ps.println("cluster an array of "+m2.get(0L).length+
                "-dimensional coordinates...");
            else
                ps.println("cluster an array of "+m2.length+
                "-dimensional coordinates...");
        }
            } else if (imageMatrix instanceof xBigArrDouble[]) {
                if ((m1 == null) || (m1.length < 1) || (m1[0] == null) ||
                (m1[0].length < 1L)) return;
        if (verbose) {
            if (!transposed)
                ps.println("cluster an array of "+m1[0].length+
                "-dimensional coordinates...");
            else
                ps.println("cluster an array of "+m1.length+
                "-dimensional coordinates...");
        }
            }
            Object[] results =
            clustering(
                imageMatrix, mask, transposed, clusterType, colorMode, 0, numClusters, 
                maxIter, fuzziness, epsilon, calcMembership, bandWidth,
                seed, elkiParams, emNormFactor, emErrorLimit, emKMeansIter, factorCorrection, offsetCorrection,
                centersName, centerNames, centerComps, centers, grayLevel, phaseColors, 
                sortMode, verbose, numProcesses, limitMinDiffTot, limitMinDiffMax, 
                limitClustPix, limitRatSurf, new int[] {nx, ny, nz}, clustImaPath);
            Object labelMatrix = results[0];
            double[] membership = (double[]) results[1];
            Object counts = results[2];
            double[] ratSurf = (double[]) results[3];
            double[][] means = (double[][]) results[4];
            double[][] stdDevs = (double[][]) results[5];
            double[] minDiffTot = (double[]) results[6];
            int[] minDiffTotClust = (int[]) results[7];
            double[] minDiffMax = (double[]) results[8];
            int[] minDiffMaxClust = (int[]) results[9];
            int[] minDiffMaxImage = (int[]) results[10];
            String method = (String) results[11];
            allCompStr += method;
            int[] clusterColors = (int[]) results[12];
            int[] centerIndex = (int[]) results[13];
            // The number of clusters is taken from the result, since the clustering may return
            // fewer or more clusters than requested; later cycles start from this value.
            numClusters = means.length;

            // Each cluster row is rescaled so its components in means sum to 100, e.g. {1, 3}
            // becomes {25, 75}; stdDevs is scaled by the same factor. A row summing to zero gives
            // infinite or NaN values.
            if (showPercentages) {
                
                double[] sum = new double[means.length];                
                for (int cl = 0; cl < means.length; cl++) {
                    for (int co=0; co<means[cl].length; co++) {
                        sum[cl] += means[cl][co];
                    }
                } 
                for (int cl=0; cl<means.length; cl++) { 
                    for (int col=0; col < means[cl].length; col++) {
                        means[cl][col]*=(100.0/sum[cl]);
                        stdDevs[cl][col]*=(100.0/sum[cl]);
                    }
                }
            }
            
            String[] vorNotationen = null;

            // names of the read centers in the order of the clusters
            if ((centerNames != null) && (centerIndex != null)) {
                vorNotationen = new String[numClusters];
                for (int i=0; i<numClusters; i++) {
                    vorNotationen[i] = centerNames[centerIndex[i]];
                }
            }
            if (verbose) {
                ps.println("clustering information:");
                ps.println("");
            }
            boolean is3D = nz > 1;
            int indent = 0;

	    // flagged components take three caption columns
	    int nx0 = 0;
	    // A flagged component spans three columns, so two flagged and one plain component give 7
	    // captions.
	    for (int x=0; x<colorFlags.length; x++) {
		nx0 += colorFlags[x] ? 3 : 1;
	    }
	    String[] mcapt = new String[nx0];
	    for (int x=0, i=0; i<colorFlags.length; i++) {
		if (colorFlags[i]) {
		    mcapt[x++] = components[i];
		    mcapt[x++] = "";
		    mcapt[x++] = "";
		} else {
		    mcapt[x++] = components[i];
		}
	    }
            String str = infoStr(
                is3D, counts, ratSurf, 
                means, stdDevs, mcapt, relWts, indent, 
                minDiffTot, minDiffTotClust, minDiffMax, minDiffMaxClust, minDiffMaxImage, method, vorNotationen,
                labels, clusterColors, numPrec, ordered);
            
            if (verbose || (plotMode > 0)) ps.print(str);
            
            // The blank line is skipped for ordered output.
            if (verbose || ((plotMode > 0) && (!ordered))) ps.println("");
            
            if (plotMode > 1) {
                int nModes = 0;
                if ((means != null) && (means.length > 0)) nModes = means[0].length;
                String[] captions = null;
                if (labels != null) {
                    captions = new String[mcapt.length];
                    int counter = 0;
                    // Only non-empty captions consume a label; the two blank columns of a flagged
                    // component get a space, and once the labels run out the column index is used.
                    for (int h=0; h<mcapt.length; h++) {
                        if ((mcapt[h].length() > 0) && 
                          (counter < labels.length)) {
                            captions[h] = labels[counter++];
                        } else if (counter < labels.length) {
                            captions[h] = " ";
                        } else {
                            captions[h] = h+""; 
                        }
                    }
                }
                plots(plotMode, plotName, method, vorNotationen, 
                plotWidth, plotHeight, nModes, 
                numClusters, clusterColors, counts, means, stdDevs, captions, false);
            }
            
            // In mode 0 each image is written and displayed on its own in its cycle, and no final
            // volume is written.
            if (mode==0) {
            writeClustered(
                vOutName, appendName, noOverwrite, surveySize, labelMatrix, 
                sizeDims, scales, depth, membership, components, verbose);
            dotMatrix = labelMatrix;  
            if (use3D > 0) 
            displayClustered (
            sizeDims, labelMatrix, 
        method, membership);
            }
           else if ((mode == 3) && (iNA.length > 1)) {
                // join the clustered slices to a volume
                int groupSize = nx*ny;
                // Each slice occupies nx*ny consecutive entries of the flat volume, so slice 2 of
                // a 100x80 image starts at 2*8000 = 16000; every slice is assumed to have the same
                // nx and ny as the current one.
                int gShift = cycle*groupSize;
                if (labelMatrix instanceof double[]) {
                    // The joined volume is allocated on the first slice only, with the type of
                    // that slice's labels; a later slice with another label type is not copied
                    // into it.
                    if (cycle == 0) {
                        dotMatrix = new double[iNA.length*groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((double[]) dotMatrix)[gShift++] = ((double[]) labelMatrix)[i];
                    }
                } else if (labelMatrix instanceof double[][]) {
                    if (cycle == 0) {
                        dotMatrix = new double[iNA.length][groupSize];
                    }
                    // For two-dimensional label arrays only row 0 of each slice is copied, into
                    // row "cycle" of the joined array.
                    for (int i=0; i<groupSize; i++) {
                        ((double[][]) dotMatrix)[cycle][i] = ((double[][]) labelMatrix)[0][i];
                    }
                } else if (labelMatrix instanceof int[]) {
                    if (cycle == 0) {
                        dotMatrix = new int[iNA.length*groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((int[]) dotMatrix)[gShift++] = ((int[]) labelMatrix)[i];
                    }
                } else if (labelMatrix instanceof int[][]) {
                    if (cycle == 0) {
                        dotMatrix = new int[iNA.length][groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((int[][]) dotMatrix)[cycle][i] = ((int[][]) labelMatrix)[0][i];
                    }
                }
                // join the memberships of the slices
                if (membership != null) {
                    if (cycle == 0) {
                        sizes = new double[iNA.length*groupSize];
                    }
                    System.arraycopy(membership, 0, sizes, cycle*groupSize, groupSize);
                }
                // join the original slices the same way
                int oShift = cycle*groupSize;
                if (originalMatrix instanceof double[]) {
                    if (cycle == 0) {
                        origMatrix = new double[iNA.length*groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((double[]) origMatrix)[oShift++] = ((double[]) originalMatrix)[i];
                    }
                } else if (originalMatrix instanceof double[][]) {
                    if (cycle == 0) {
                        origMatrix = new double[iNA.length][groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((double[][]) origMatrix)[cycle][i] = ((double[][]) originalMatrix)[0][i];
                    }
                } else if (originalMatrix instanceof int[]) {
                    if (cycle == 0) {
                        origMatrix = new int[iNA.length*groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((int[]) origMatrix)[oShift++] = ((int[]) originalMatrix)[i];
                    }
                } else if (originalMatrix instanceof int[][]) {
                    if (cycle == 0) {
                        origMatrix = new int[iNA.length][groupSize];
                    }
                    for (int i=0; i<groupSize; i++) {
                        ((int[][]) origMatrix)[cycle][i] = ((int[][]) originalMatrix)[0][i];
                    }
                }
            } else {
                dotMatrix = labelMatrix;
                sizes = membership;
            }
        } 
    // The final write uses the memberships (sizes, null without -r) and the names of the last set.
    if (mode > 0) {
        // write for the complete volume
            sizeDims[2] = (iNA.length > sizeDims[2]) ? iNA.length : sizeDims[2];
        
            writeClustered(
                vOutName, appendName, noOverwrite, 
                surveySize, dotMatrix, 
                sizeDims, scales, depth,
                sizes, mPrintNames, verbose);
            if (use3D > 0) {
                // In mode 3 the joined original volume is displayed before the clustered one.
                if ((mode == 3) && (iNA.length > 1)) {
                    displayClustered (
                    sizeDims, origMatrix,
                "original volume", sizes);
                }
                displayClustered (
                sizeDims, dotMatrix,
            allCompStr, sizes);
            }
    }
    }
    


	/**
	 * Writes colors as a 2D image, a survey slice image of a volume (size != 0) or a full volume
	 * (size == 0). colors must be double[], double[][], int[] or int[][]; any other type writes
	 * nothing. Nothing happens when path is null.
	 */
	public static void writeClustered(String path, String file_name, boolean noOverwrite, int size, Object colors, int[] dim, double[] gran, int nBits, double[] membership, String[] names, boolean verbose) {

		int nx = dim[0];
		int ny = dim[1];
		int nz = dim[2];

		if (path != null) {

			// collapse double slashes into single ones

			while (path.indexOf("//") >= 0) {
				// Removes one slash of each pair and repeats, so "a///b" becomes "a/b".
				path = path.substring(0, path.indexOf("//")) + path.substring(path.indexOf("//")+1);
			}

			if (verbose) ps.println("");

			if (verbose) ps.println("write clustered " + nBits + "-bit images to \"" + path + "\" ...");

			String path1 = "";
			Object obj = null;

			boolean path_directory_exists = false;

			// ------------------------------------------------------------------------------------ create destination path -----------

			if (path.indexOf('/') >= 0) {

				String path_low = path.replace('\\','/');

				path1 = path_low.substring(0, path_low.lastIndexOf('/')).trim();
				File file1 = new File(path1);

				if (!file1.exists()) {
					file1.mkdirs();
				} else {
					path_directory_exists = true;
				}

			}

			// ------------------------------------------------------------------------------------------ 3D volumes -----------


			if (nz>1) {

				// ===========================================================================================================================
				// size != 0: survey image of all slices
				// ===========================================================================================================================

				if (size!=0) {

					// ---------------------------------------------------------------------------------------------------------------------

					String path_slices = path;
					// A path not ending in ".tif" is taken as a folder and gets names[0] as the
					// file name, so names must be non-empty here.
					if (!path_slices.toLowerCase().endsWith(".tif")) path_slices += "/" + names[0];
					if (!path_slices.toLowerCase().endsWith(".tif")) path_slices += ".tif";

					// ---------------------------------------------------------------------------------------------------------------------

					int image_writed = 0;

					File file1 = new File(path_slices);
					boolean file_nz_exists = file1.exists();

					if (file1.isDirectory()) {
						if (!noOverwrite) {
							if (verbose) ps.println("******** warning: \"" + path_slices + "\" is an already existing folder and cannot be overwritten by an image.");
							// An existing folder at the target sets noOverwrite, so the
							// numbered-name search below runs and the folder is never replaced.
							noOverwrite = true;		// already exists !!
						}
					}

					// existing file: pick a free numbered file name

					if (file_nz_exists && noOverwrite) {

						String path_slices_next = path_slices;

						// With noOverwrite, an existing file is never replaced: a free name such as
						// "a_0.tif" or "a_1.tif" is chosen instead.
						if (true) {

							// Only an extension of up to five characters after the dot is
							// renumbered; otherwise the existing path is used as it stands.
							if ((path_slices.lastIndexOf('.') >= (path_slices.length() - 6))) {

								String path_org = path_slices;

								String ext = path_slices_next.substring(path_slices_next.lastIndexOf('.'));			// ext begins with '.'

								int file_count = 0;
								do {
									path_slices_next = path_org.substring(0, path_org.lastIndexOf('.'));		// always from original
									path_slices_next += "_" + file_count++;
									path_slices_next += ext;
									file1 = new File(path_slices_next);
								} while (file1.exists());

								path_slices = path_slices_next;


							}
						}

					}

					// width, height

					int width=0,height=0;
					if (size>0) {
						width = size;
						height = width;										// square slice
					} else {

						// size is negative then create slice for maximum screen dimension

						Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
						// A negative size sizes the survey image to the screen, which needs a
						// display and fails in a headless environment.
						width  = (int) d.getWidth();
						height = (int) d.getHeight();
					}

					// -----------------------------------------------------------
					// make 2D slices
					// -----------------------------------------------------------

					int side = 2;

					if (colors instanceof double[]) {

						double[] data  = (double[]) colors;
						double[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, nz, width, height);

						if (nBits==32) {
							xImageVolIO.writeIma32(path_slices, buffer, width, height);
						} else if (nBits==16) {
							xImageVolIO.writeIma16(path_slices, buffer, width, height);
						} else {
							xImageVolIO.writeIma(path_slices, buffer, width, height, false);
						}
					} else if (colors instanceof double[][]) {

						double[][] data  = (double[][]) colors;
						double[]  buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, width, height);

						if (nBits==32) {
							xImageVolIO.writeIma32(path_slices, buffer, width, height);
						} else if (nBits==16) {
							xImageVolIO.writeIma16(path_slices, buffer, width, height);
						} else {
							xImageVolIO.writeIma(path_slices, buffer, width, height, false);
						}
					} else if (colors instanceof int[]) {

						int[] data = (int[]) colors;

						int[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, nz, width, height);

						xImageVolIO.writeRgbIma(path_slices, buffer, width, height);
					} else if (colors instanceof int[][]) {

						int[][] data = (int[][]) colors;

						int[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, width, height);

						xImageVolIO.writeRgbIma(path_slices, buffer, width, height);
					}

					if (membership != null) {

						double[] buffer = xVolImag.make2Dfrom3Dbord(membership, side, nx, ny, nz, width, height);
						// The membership image goes to the same path as the colors image, so it
						// replaces that file.
						xImageVolIO.writeIma(path_slices, buffer, width, height, false);
					}

					if (verbose) System.out.println("...write survey image to \"" + path_slices + "\" done");

				} else {

					// ===========================================================================================================================
					// size == 0: write the whole volume
					// ===========================================================================================================================

					File file1 = new File(path);

					// A path that does not yet exist is created as a folder, and the volume files
					// go into it.
					if ((file1 != null) && (!file1.exists())) {

						file1.mkdirs();

					} else if (path_directory_exists && noOverwrite) {

						String path_org = path;
						if (path_org.charAt(path_org.length()-1)=='/') path_org = path_org.substring(0, path_org.length()-1);

						path1 = path_org;

						int count=0;
						do {
							// Numbers are appended without a separator, such as "out0" and "out1",
							// starting at 0.
							path1 = path_org + (count++);
							file1 = new File(path1);
						} while (file1.exists());

						file1.mkdirs();

						path = path1 + "/";
					}

					if (colors instanceof double[]) {

						if (nBits==32) {
							xImageVolIO.writeVol32(path, file_name, (double[]) colors, new int[] {nx,ny,nz}, gran);
						} else {
							xImageVolIO.writeVol(path, file_name, false, (nBits==16), (double[]) colors, new int[] {nx,ny,nz}, gran);
						}

					} else if (colors instanceof double[][]) {

						if (nBits==32) {
							xImageVolIO.writeVol32(path, file_name, (double[][]) colors, new int[] {nx,ny,nz}, gran);
						} else {
							xImageVolIO.writeVol(path, file_name, false, (nBits==16), (double[][]) colors, new int[] {nx,ny,nz}, gran);
						}

					} else if (colors instanceof int[]) {
						xImageVolIO.writeVolRGB(path, file_name, (int[]) colors, new int[] {nx,ny,nz}, gran);
					} else if (colors instanceof int[][]) {
						xImageVolIO.writeVolRGB(path, file_name, (int[][]) colors, new int[] {nx,ny,nz}, gran);
					}

					if (membership != null) {
						// The membership volume reuses file_name, so it is written over the colors
						// volume.
						xImageVolIO.writeVol(path, file_name, (double[]) membership, new int[] {nx,ny,nz}, gran);
					}

					if (verbose) System.out.println("...write to \"" + path + "\" done");
				}


			} else {

				// ===========================================================================================================================
				// 2D images here
				// ===========================================================================================================================

				String path_image = path;

				if (!path_image.toLowerCase().endsWith(".tif")) path_image += "/" + names[0];
				if (!path_image.toLowerCase().endsWith(".tif")) path_image += ".tif";

				// ---------------------------------------------------------------------------------------------------------------------

				int image_writed = 0;

				File file1 = new File(path_image);
				boolean file_ima_exists = file1.exists();

				if (file1.isDirectory()) {
					if (!noOverwrite) {
						if (verbose) ps.println("******** warning: \"" + path_image + "\" is an already existing folder and cannot be overwritten by an image.");
						noOverwrite = true;		// already exists !!
					}
				}

				// path_image   "image.tif"   or (with noOverwrite) "image_0.tif"

				if (file_ima_exists && noOverwrite) {

					String path_image_org = path_image;

					if (true) {

						if ((path_image.lastIndexOf('.') >= (path_image.length() - 6))) {

							// existing file: pick a free numbered file name

							String path_org = path_image;
							String path_image_next = path_image;

							String ext = path_image_next.substring(path_image_next.lastIndexOf('.'));			// ext begins with '.'

							int file_count = 0;
							do {
								path_image_next = path_image_org.substring(0, path_image_org.lastIndexOf('.'));		// always from original
								path_image_next += "_" + file_count++;
								path_image_next += ext;
								file1 = new File(path_image_next);
							} while (file1.exists());

							path_image = path_image_next;


						}
					}

				}

				// ---------------------------------------------------------------------------------------------------------------------

				if (colors instanceof double[]) {
					if (nBits==32) {
						xImageVolIO.writeIma32(path_image, (double[]) colors, nx, ny);
					} else if (nBits==16) {
						xImageVolIO.writeIma16(path_image, (double[]) colors, nx, ny);
					} else {
						xImageVolIO.writeIma(path_image, (double[]) colors, nx, ny, false);
					}
				} else if (colors instanceof double[][]) {
					if (nBits==32) {
						// A 2D image uses only the first channel of a multi-channel array.
						xImageVolIO.writeIma32(path_image, ((double[][]) colors)[0], nx, ny);
					} else if (nBits==16) {
						xImageVolIO.writeIma16(path_image, ((double[][]) colors)[0], nx, ny);
					} else {
						xImageVolIO.writeIma(path_image, ((double[][]) colors)[0], nx, ny, false);
					}
				} else if (colors instanceof int[]) {
					xImageVolIO.writeRgbIma(path_image, (int[]) colors, nx, ny);
				} else if (colors instanceof int[][]) {
					xImageVolIO.writeRgbIma(path_image, ((int[][]) colors)[0], nx, ny);
				}

				if (membership != null) {
					xImageVolIO.writeIma(path_image, (double[]) membership, nx, ny, false);
				}

				if (verbose) System.out.println("...write to \"" + path_image + "\" done");
			}

		} // if (path != null)

	}


	public static void displayClustered(int[] dim, Object colors, String title, double[] survey) {

		int nx = dim[0];
		int ny = dim[1];
		int nz = dim[2];

		// -----------------------------------------------------------
		// 3D
		// -----------------------------------------------------------

		if (nz>1) {

			if ((colors instanceof double[]) || (colors instanceof double[][])) {

				// The display size is fixed at 1024 x 1024 whatever the volume size.
				xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, colors, "clustered volume " + title, true, 2);

			} else if (colors instanceof int[]) {

				int[] data = (int[]) colors;

				xDisplay.DispRgbVol(nx, ny, nz, 1024, 1024, 2, data, "clustered volume " + title, true);

			} else if (colors instanceof int[][]) {

				int[][] data = (int[][]) colors;

				xDisplay.DispRgbVol(nx, ny, 1024, 1024, 2, data, "clustered volume " + title, true);

			}

			if (survey != null) {
				xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, survey, "membership function " + title, true, 2);
			}

		// -----------------------------------------------------------
		// 2D
		// -----------------------------------------------------------

		} else {

			if (colors instanceof double[]) {
				xDisplay.DispIma(nx, ny, colors, "clustered image " + title, true, 2);
			} else if (colors instanceof double[][]) {
				xDisplay.DispIma(nx, ny, ((double[][]) colors)[0], "clustered image " + title, true, 2);
			} else if (colors instanceof int[]) {
				xDisplay.DispRgbIma(nx, ny, (int[]) colors, "clustered image " + title, true);
			} else if (colors instanceof int[][]) {
				xDisplay.DispRgbIma(nx, ny, ((int[][]) colors)[0], "clustered image " + title, true);
			}

			if (survey != null) {
				xDisplay.DispIma(nx, ny, survey, "membership function " + title, true, 2);
			}
		}

	}


	/**
	 * Reorders the columns of table so that each name lands at its index in caption_names; names
	 * absent from the captions are dropped, and the result is {names, table} trimmed to the kept
	 * columns.
	 */
	public static Object[] adjustComponents(String[] caption_names, String[] names, double[][] table, String path, boolean verbose) {

		// only the file name of the path is used in messages

		String path_low = path.replace('\\','/');
		if (path_low.indexOf('/') >= 0) path_low = path_low.substring(path_low.lastIndexOf('/') + 1);

		// every caption name must be present in the names of the text file

		for (int i=0; i < caption_names.length; ++i) {

			int name_index = -1;
			for (int j=0; j < names.length; ++j) {
				if (caption_names[i].equals(names[j])) name_index = j;
			}

			if (name_index==-1) {
				ps.println("******** Error: element '" + caption_names[i] + "' is missing in " + "the text file '" + path_low + "'! ********");
				// Any caption missing from the file ends the whole process with exit status 0, so
				// a caller never gets a partial result.
				System.exit(0);
			}

		}


		String[] adjustedNames = new String[names.length];
		// Assumes table has at least one row; an empty table fails here with an index error.
		double[][] adjustedTable = new double[table.length][table[0].length];

		int k = 0;

		// get index

		for (int i=0; i < names.length; ++i) {

			int index = -1;
			for (int j=0; j < caption_names.length; ++j) {
				// If a caption occurs more than once, the last match wins, so two names can map to
				// the same index and one column overwrites another.
				if (names[i].equals(caption_names[j])) index = j;
			}

			if (index==-1) {
				if (verbose) ps.println("******** Warning: component '" + names[i] + "' which is available in text file '" + path_low + "' is missing in list of image captures! ********");
				continue;
			} else {
				if (k!=index) {
					// This warning prints names[k], not names[i], so after a skipped name the
					// reported component differs from the one being placed.
					if (verbose) ps.println("******** Warning: component '" + names[k] + "' in '" + path_low + "' has index " + k + " instead of " + index + " in captures list! ********");
				}
			}

			adjustedNames[index] = names[i];

			// Just reshuffle each column of each row

			for (int ii=0; ii < table.length; ++ii) {
				adjustedTable[ii][index] = table[ii][i];
			}

			++k;

		}

		// result
		// ------

		String[] trimmedNames = adjustedNames;
		double[][] trimmedTable = adjustedTable;

		// Trimming keeps the first k slots, which are filled only when every kept name has a
		// caption index below k; otherwise null names and zero columns remain.
		if (k != adjustedNames.length) {

			trimmedNames = new String[k];
			System.arraycopy(adjustedNames, 0, trimmedNames, 0, k);

			trimmedTable = new double[adjustedTable.length][k];
			for (int i=0; i < adjustedTable.length; ++i) {
				System.arraycopy(adjustedTable[i], 0, trimmedTable[i], 0, k);
			}

		}

		// --------------
		// final result
		// --------------

		return new Object[] {trimmedNames, trimmedTable};
	}


	/**
	 * Returns {row names, column names, values}. The first non-comment line holds the column
	 * names, and each later line holds a row name followed by one number per column.
	 */
	public static Object[] readCenters(String path, boolean verbose) {

		Object[] names = null;
		String[] names_nms = null;

		Object[] table = null;
		double[][] table_nmx = null;

		String[] dat_data = null;


		// file layout ('#' starts a comment line):
		//    x        y
		// A  4.18208  17.6721
		// B  4.94897  11.2602
		// C  9.31839  5.58827

		// read file

		table = xTextFileReader.readData(path, "%s", "#");
		dat_data = (String[]) table[0];

		// number of components

		String dat_data_nms = dat_data[0].trim();
		// Counts columns as the number of spaces between tokens plus one; for "x        y", trim
		// and re-trim skip the run of spaces, giving 2.
		int nc = 0;
		while (true) {
			if (dat_data_nms.length() == 0) break;
			if (dat_data_nms.indexOf(' ') < 0) break;
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim();
			++nc;
		}
		// Still reaches 1 for a blank header line, so names_nms always has room for the final
		// assignment below.
		++nc;		// no more space, just the last column
		names_nms = new String[nc];

		// names

		dat_data_nms = dat_data[0].trim();
		nc = 0;
		while (true) {

			if (dat_data_nms.length() == 0) break;
			if (dat_data_nms.indexOf(' ') < 0) break;

			names_nms[nc++] = dat_data_nms.substring(0, dat_data_nms.indexOf(' ')).trim();
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim();

		}

		// For a blank header line this stores an empty name, so there is one column with an empty
		// name.
		names_nms[nc++] = dat_data_nms.trim();		// no more space, just the last column
		// ----------------------------

		int nr = (dat_data.length - 1);

		String[] row_names_nms = new String[nr];
		table_nmx = new double[nr][nc];

		for (int r=0; r < nr; ++r) {

			dat_data_nms = dat_data[r+1].trim();

			// Each data row needs at least one space after its name; a row holding only a name
			// throws here.
			row_names_nms[r] = dat_data_nms.substring(0, dat_data_nms.indexOf(' ')).trim();

			// The appended space makes the last value end in a space, so the same indexOf(' ') cut
			// works for every column.
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim() + " ";

			for (int c=0; c < nc; ++c) {
				// A row with fewer values than columns throws once its remaining text runs out,
				// and a non-numeric value throws NumberFormatException.
				table_nmx[r][c] = new Double(dat_data_nms.substring(0, dat_data_nms.indexOf(' '))).doubleValue();
				dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim() + " ";
			}

		}

		// ---------------

		return new Object[] {row_names_nms, names_nms, table_nmx};
	}


	public static Object[] imageVals2Coords(int[] dims, int[] bands, Object[] images, Object[] masks, int numBins, double[] limits, boolean display, boolean verbose) {
		// display maps to displayLevel 2, otherwise 0; weights stay null and normalize and
		// transposed are false.
		return imageVals2Coords(dims, bands, images, masks, null, numBins, limits, false, false, (display ? 2 : 0), verbose);
	}

	/**
	 * Returns null when images is null or empty; otherwise the first element alone decides between
	 * the big-array and the plain-array path.
	 */
	public static Object[] imageVals2Coords(int[] dims, int[] bands, Object[] images, Object[] masks, double[] weights, int numBins, double[] limits, boolean normalize, boolean transposed, int displayLevel, boolean verbose) {

		Object[] result = null;

		if ((images != null))
		if (images.length >= 1) {

			// big arrays are handled by the B variant

			if ((images[0] instanceof xBigArrs) || (images[0] instanceof xBigArrs[])) {

				result = imageVals2CoordsB(dims, bands, images, masks, weights, numBins, limits, normalize, transposed, displayLevel, verbose);

			} else {

				result = imageVals2CoordsA(dims, bands, images, masks, weights, numBins, limits, normalize, transposed, displayLevel, verbose);
			}
		}								// if ((images != null) && (images.length >= 1))

		return result;
	}


	

	/**
	 * Convert images into a dataset for clustering
	 * @param dim - dimensions of the input image(s)
	 * @param bnd - number of bands of input image(s)
	 * @param ima - input images
	 * @param msk - mask(s) or null if no masking applies
	 * @param w - weight array or null if all or all remaining images have equal weight 1
	 * @param quant - number of bins per feature for quantization of the coordinates, 0 if no quantization desired
	 * @param bnds - lower and upper bound for truncation of the coordinates, NaN to skip a bound
	 * @param norm - intensity normalization, true=0 to 255 ; false=no normalization
	 * @param T - transpose flag for switching between A(m,n) and A(n,m)
	 * @param d - display level, values above 1 show the input images and masks
	 * @param verbose - print progress information
	 * @return array holding the dataset for clustering and the feature flag (2, or 4 if the first image is a color image)
	 */
	public static Object[] imageVals2CoordsA(int[] dim, int[] bnd, Object[] ima, Object[] msk,double[] w,int quant,double[] bnds,boolean norm,boolean T,int d, boolean verbose)
	{
		
		// Slot 0 receives coords as double[][] and slot 1 receives the feature flag as an Integer.
		Object[] res= new Object[2]; //retarray
		// Stays 2 unless the first image is classified as colour.
		Integer features= new Integer(2); //2, or 4 if the first image is a color image
		
		// lbl is allocated per image but is not filled in this method.
		String[] lbl= new String[ima.length];
		
		//image parameter dimensions
		int w0=dim[0]; //width
		int h0=dim[1]; //height
		int d0=1; //depth
		if (dim.length> 2) d0=dim[2]; 
		
		// nc is the width of each point: 3 for every colour image plus 1 for every other image. It
		// fixes the size of the second index of coords.
		int nc=0; //number of coordinates per point, 3 per color image and 1 per gray image
		double[][] coords= (double[][]) null;
		int n=0; //number of pixels under a mask
		boolean[]iscol= new boolean[ima.length];
		// The volume flag only affects how the images are displayed, not how coordinates are
		// filled.
		boolean isvol=(d0 > 1)?true :false; //check for volume
	
		// A non-positive width or height skips all the work and ends in the exception at the
		// bottom. Depth defaults to 1 when dim has only two entries.
		if ( (w0 > 0) && (h0> 0)) {
			if (verbose) ps.println("check input data");
			for (int a=0;a <ima.length;a++)
			{
				// Only images with 3 bands stored as packed int data count as colour. A 3-band
				// image of any other type triggers the printed message; it adds no coordinate
				// column and stays flagged as non-colour.
				if (bnd[a]==3)
					if ((ima[a] instanceof int[]) || (ima[a] instanceof int[][]) || (ima[a] instanceof xBigArrInt))
						{
							iscol[a]=true;
							nc+=3;
							// The feature flag depends only on the first image. Later colour
							// images still add 3 columns each, but they do not change the flag.
							if (a==0) features=new Integer(4);
						}
					else ps.println("******** error imageVals2CoordsA: number of bands is 3 but the image is not a color image!");
				else {
					iscol[a]=false; 
					nc++;
				}
			}
			
			//determine number of pixel under the mask
			if (msk!=null) {
				if (verbose) ps.println("provide image masks");
				// n is summed over the true entries of every mask, not taken per image. It sizes
				// the point dimension of coords, so every image must select exactly n points to
				// fill it.
				for (int a=0;a < msk.length;a++)
					if (msk[a] instanceof boolean[])
					{
						for (int i=0; i< ((boolean[])msk[a]).length;i++)
							if(((boolean[])msk[a])[i]) n++;
						// Masks are shown only when the display level is above 1. Flat masks are
						// shown as an image or as a volume depending on depth.
						if (d> 1)
						{
							//display mask
							if (d0==1) xjava.display.xDisplay.DispIma(w0,h0,(boolean[])msk[a],"mask image "+a,false);
							else xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(boolean[])msk[a],"mask volume "+a,false);
						}
					}
					else if (msk[a] instanceof boolean[][]) {
						for (int y=0;y<((boolean[][])msk[a]).length;y++)
							for (int x=0;x<((boolean[][])msk[a])[y].length;x++)
								if (((boolean[][])msk[a])[y][x]) n++;
						if (d> 1) {
							//display mask
							xDisplay.DispVol(w0,h0,1024,1024,2,(boolean[][])msk[a],"mask volume "+a,false);
						}
					}
				// An all-false set of masks is rejected before allocation, so coords is never
				// created with zero points when masks are given.
				if (n==0) throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering mask ********");
			}
			else n=h0*w0*d0;
			
			//create set of points for clustering
			if (verbose) ps.println("fill in coordinates for clustering");
			// When T is false, coords is point-major, with n rows of nc features. When T is true,
			// it is feature-major, with nc rows of n points. Every later loop indexes according to
			// this choice.
			if (T==false) coords= new double[n][nc]; 
			else coords= new double[nc][n];
			// A missing weight array means weight 1 for every image. A shorter array is padded
			// with 1: for example, {2} with three images becomes {2,1,1}. Entries beyond the
			// number of images are kept but not used.
			if (w==null) {w= new double[ima.length]; Arrays.fill(w,1d);}
			else if (w.length < (ima.length)) {
				double[] arr= new double[ima.length];
				Arrays.fill(arr,1d);
				System.arraycopy(w,0,arr,0,w.length);
				w=arr;
			}
			// y is the running column offset (the row offset when T is true) at which the current
			// image writes its features. It advances by 3 for colour images and by 1 for gray
			// images, so columns follow the order of ima.
			int y=0;
			
			for (int a=0;a < ima.length;a++) {
				//display original
				if (d >1)
				{
					if (isvol){
						if (iscol[a])
						{
							// Colour display covers only packed int input. An int[][] colour image
							// is not shown when it is a single 2D image.
							if (ima[a] instanceof int[]) xjava.display.xDisplay.DispRgbVol(w0,h0,d0,1024,1024,2,(int[])ima[a],"original volume "+a,false);
							else if (ima[a] instanceof int[][]) xjava.display.xDisplay.DispRgbVol(w0,h0,1024,1024,2,(int[][])ima[a],"original volume "+a,false);
						}
						else
						{
							if (ima[a] instanceof byte[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(byte[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof short[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(short[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof int[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(int[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof float[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(float[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof double[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(double[])ima[a],"original volume "+a,false,2);
						}
					}
					else {
						if (iscol[a])
						{
							if (ima[a] instanceof int[]) xjava.display.xDisplay.DispRgbIma(w0,h0,(int[])ima[a],"original image "+a,false);
						}
						else xjava.display.xDisplay.DispIma(w0,h0,ima[a],"original image "+a,false,2);
					}
				}
					
				if (iscol[a]) {
					// cnt restarts at 0 for every image. Point k therefore refers to the k-th
					// selected pixel of each image, and the images line up column-wise in the same
					// point row.
					int cnt=0; //point index within the current image
					//color images are packed RGB values of type int[] or int[][]
					if (ima[a] instanceof int[])
					{
						// The shape of the mask picks the loop variant. A flat boolean[] is
						// indexed like the flattened volume, while boolean[][] is indexed by slice
						// and then in-slice position. With no mask, the first variant is always
						// taken.
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true) //normalize
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								// Float.MIN_VALUE is the smallest positive float, not the most
								// negative one. The running maximum therefore starts just above
								// zero.
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									// Color built from a single int reads packed RGB and ignores
									// alpha, so every channel lies in 0..255 before weighting.
									Color c= new Color (((int[])ima[a])[i]);
									if ((msk==null) || ((boolean[])msk[a])[i]) 
									{	
										//get minima
										mR=(c.getRed()<mR)?c.getRed():mR;
										mG=(c.getGreen()<mG)?c.getGreen():mG;
										mB=(c.getBlue()<mB)?c.getBlue():mB;
										
										//get maxima
										MR=(c.getRed()>MR)?c.getRed():MR;
										MG=(c.getGreen()>MG)?c.getGreen():MG;
										MB=(c.getBlue()>MB)?c.getBlue():MB;										
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// The min/max rescale maps the masked range of each
											// channel to 0..w[a]*255. For example, min 10, max 60
											// and value 35 give 127.5 when the weight is 1. A
											// channel that is constant under the mask divides by
											// zero, giving NaN or infinity.
											coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
											coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
											coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
											coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
											coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);										
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// Without normalization, each channel is only scaled
											// by the image's weight. A weight of 0 therefore adds
											// a constant zero column.
											coords[cnt][y+0]= (c.getRed()*w[a]); //R
											coords[cnt][y+1]= (c.getGreen()*w[a]); //G
											coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);										
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y+0][cnt]= (c.getRed()*w[a]); //R
											coords[y+1][cnt]= (c.getGreen()*w[a]); //G
											coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
										}
									}	
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][]))
						{
							if (norm==true) //normalize
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										// In this variant the packed array is read per slice
										// through an offset of j*w0, while the mask is read per
										// slice j.
										Color c= new Color (((int[])ima[a])[i+j*w0]);
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) 
										{	
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}	
							}
						}
					}
					else if (ima[a] instanceof int[][]) {
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										// The data is sliced as [slice][pixel] here, while the
										// flat mask is addressed at i+j*w0.
										Color c= new Color (((int[][])ima[a])[j][i]);
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}	
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										Color c= new Color (((int[][])ima[a])[j][i]);
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}
							}
						}
					}
					// A colour image occupies three consecutive feature positions, in R, G, B
					// order.
					y+=3; //increase index by 3 to skip to next channel
				} //iscol
				else { //handle grayvalues that have not been defined as color
					int cnt=0; //point index within the current image
					if (ima[a] instanceof byte[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((byte[])ima[a])[i]<m)?((byte[])ima[a])[i]:m;
										//get maxima
										M=(((byte[])ima[a])[i]>M)?((byte[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// Gray values get the same min/max rescale as colour
											// channels, weighted by w[a]. Byte and short values
											// are signed, so the minimum can be negative.
											coords[cnt++][y]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((byte[])ima[a])[i]<m)?((byte[])ima[a])[i]:m;
											//get maxima
											M=(((byte[])ima[a])[i]>M)?((byte[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //byte
					else if (ima[a] instanceof byte[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((byte[][])ima[a])[j][i]<m)?((byte[][])ima[a])[j][i]:m;
											//get maxima
											M=(((byte[][])ima[a])[j][i]>M)?((byte[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((byte[][])ima[a])[j][i]<m)?((byte[][])ima[a])[j][i]:m;
											//get maxima
											M=(((byte[][])ima[a])[j][i]>M)?((byte[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //byte[][]
					else if (ima[a] instanceof short[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((short[])ima[a])[i]<m)?((short[])ima[a])[i]:m;
										//get maxima
										M=(((short[])ima[a])[i]>M)?((short[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((short[])ima[a])[i]<m)?((short[])ima[a])[i]:m;
											//get maxima
											M=(((short[])ima[a])[i]>M)?((short[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //short
					else if (ima[a] instanceof short[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((short[][])ima[a])[j][i]<m)?((short[][])ima[a])[j][i]:m;
											//get maxima
											M=(((short[][])ima[a])[j][i]>M)?((short[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((short[][])ima[a])[j][i]<m)?((short[][])ima[a])[j][i]:m;
											//get maxima
											M=(((short[][])ima[a])[j][i]>M)?((short[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //short[][]
					else if (ima[a] instanceof int[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((int[])ima[a])[i]<m)?((int[])ima[a])[i]:m;
										//get maxima
										M=(((int[])ima[a])[i]>M)?((int[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((int[])ima[a])[i]<m)?((int[])ima[a])[i]:m;
											//get maxima
											M=(((int[])ima[a])[i]>M)?((int[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //int
					else if (ima[a] instanceof int[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((int[][])ima[a])[j][i]<m)?((int[][])ima[a])[j][i]:m;
											//get maxima
											M=(((int[][])ima[a])[j][i]>M)?((int[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((int[][])ima[a])[j][i]<m)?((int[][])ima[a])[j][i]:m;
											//get maxima
											M=(((int[][])ima[a])[j][i]>M)?((int[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //int[][]
					else if (ima[a] instanceof float[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((float[])ima[a])[i]<m)?((float[])ima[a])[i]:m;
										//get maxima
										M=(((float[])ima[a])[i]>M)?((float[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((float[])ima[a])[i]<m)?((float[])ima[a])[i]:m;
											//get maxima
											M=(((float[])ima[a])[i]>M)?((float[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //float
					else if (ima[a] instanceof float[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((float[][])ima[a])[j][i]<m)?((float[][])ima[a])[j][i]:m;
											//get maxima
											M=(((float[][])ima[a])[j][i]>M)?((float[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((float[][])ima[a])[j][i]<m)?((float[][])ima[a])[j][i]:m;
											//get maxima
											M=(((float[][])ima[a])[j][i]>M)?((float[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //float[][]
					else if (ima[a] instanceof double[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((double[])ima[a])[i]<m)?((double[])ima[a])[i]:m;
										//get maxima
										M=(((double[])ima[a])[i]>M)?((double[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((double[])ima[a])[i]<m)?((double[])ima[a])[i]:m;
											//get maxima
											M=(((double[])ima[a])[i]>M)?((double[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //double
					else if (ima[a] instanceof double[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((double[][])ima[a])[j][i]<m)?((double[][])ima[a])[j][i]:m;
											//get maxima
											M=(((double[][])ima[a])[j][i]>M)?((double[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((double[][])ima[a])[j][i]<m)?((double[][])ima[a])[j][i]:m;
											//get maxima
											M=(((double[][])ima[a])[j][i]>M)?((double[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //double[][]
					// A gray image occupies one feature position.
					y++;//increase index for gray images
				} //else {grayimages
			} //for (a)
			// Any zero-size point set is rejected here, before truncation and binning run. In the
			// default layout that means images that produced no coordinate columns; in the
			// transposed layout it means no feature rows.
			if (((T==false)&&(!(coords[0].length > 0))) || ((T==true)&&(!(coords.length > 0))))
				throw new IllegalArgumentException("******** Error imageVals2CoordsA: zero image dimensions for clustering ********");
			
			//truncate image data?
			if (!(new Double(bnds[0])).isNaN()) //truncation of lower values?
			{
				double m= bnds[0];
				for (int b=0;b< coords.length;b++)
					for (int c=0;c< coords[b].length;c++)
						coords[b][c]=(coords[b][c]>=m)?coords[b][c]:m;
			}
			// Values above the upper bound are replaced by it. Clamping happens before binning, so
			// the binning range afterwards lies within the bounds.
			if (!(new Double(bnds[1])).isNaN()) //truncation of higher values?
			{
				double m= bnds[1];
				for (int b=0;b< coords.length;b++)
					for (int c=0;c< coords[b].length;c++)
						coords[b][c]=(coords[b][c]<=m)?coords[b][c]:m;
			}
					
			//perform simple quantization of the coordinates
			if (verbose) if (quant>0) ps.println("bin data...");
			// Quantization works per feature, over every point. The bin width is (max-min)/quant.
			// For example, min 0, max 255 and quant 5 give a width of 51, and a value of 130
			// becomes round(130/51)=3 bins, so 153. A feature that is constant makes the width 0,
			// and the division then yields NaN. When quant is 0 the width is infinite, but it is
			// only printed, never applied.
			if (T==false) {//perform quantization on each feature 
				for (int fe=0;fe<coords[0].length;fe++) //loop over all features
				{
					//find min and max for binning
					double m=Double.MAX_VALUE;
					// The search for the maximum starts at the most negative double, so features
					// that are entirely negative still get a correct maximum.
					double M=-Double.MAX_VALUE;
					for (int c=0;c< coords.length;c++)
					{
						m=(coords[c][fe]<m)?coords[c][fe]:m;
						M=(coords[c][fe]>M)?coords[c][fe]:M;
					}
					// The bin width is derived from the extremes that remain after truncation.
					double br=(M-m)/quant; //bin range
					if (verbose) {
						if (quant>0) ps.println("image group No."+fe+": mini="+m+", maxi="+M+", binrange="+br);
						else ps.println("image group No."+fe+": mini="+m+", maxi="+M);
					}
					
					if (quant>0) {
						//calculate binned values
						for (int c=0;c< coords.length;c++)
							coords[c][fe]=(Math.round((coords[c][fe]-m)/br) * br)+m;
					}
				}
			}
			else //T=true!
			{
				//perform quantization on each feature 
				for (int fe=0;fe<coords.length;fe++) //loop over all features
				{
					//find min and max for binning
					double m=Double.MAX_VALUE;
					double M=-Double.MAX_VALUE;
					for (int c=0;c< coords[fe].length;c++)
					{
						m=(coords[fe][c]<m)?coords[fe][c]:m;
						M=(coords[fe][c]>M)?coords[fe][c]:M;
					}
					double br=(M-m)/quant; //bin range
					if (verbose) {
						if (quant>0) ps.println("image group No."+fe+": mini="+m+", maxi="+M+", binrange="+br);
						else ps.println("image group No."+fe+": mini="+m+", maxi="+M);
					}
					if (quant>0) {
						//calculate binned values
						for (int c=0;c< coords[fe].length;c++)
							coords[fe][c]=(Math.round((coords[fe][c]-m)/br) * br)+m;
					}
				}	
			}
			
			//return array
			res[0]=coords;
			// The caller reads the flag to know whether the leading image contributed 3 colour
			// features or a single gray value.
			res[1]=features;
		}
		else 
			throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty image, check path! ********");
		// The result is reached only on the valid-dimension path; otherwise an exception is
		// thrown.
		return res;
	}



  /**
   * Converts image data into clustering coordinates with the specified format.
   *
   * @param dims image or volume size
   * @param bands number of bands of each input image
   * @param images input images
   * @param masks clustering masks
   * @param bandWeights weights for each input image
   * @param numBins number of bins for data binning, no binning if not positive
   * @param limits min/max values for clipping the data to be clustered
   * @param normalize normalise pixel values to range 0-255
   * @param perBand place each image band in a separate 1D xBigArr
   * @param displayLevel inputs and masks are displayed if greater than 1
   * @param verbose verbosity of function comments
   *
   * @return clustering coordinates and mode, Object[xBigArrDouble2 or xBigArrDouble[],Integer]
   */
  public static Object[] imageVals2CoordsB(int[] dims, int[] bands,
                                           Object[] images, Object[] masks,
                                           double[] bandWeights,
                                           int numBins, double[] limits,
                                           boolean normalize,
                                           boolean perBand, int displayLevel, boolean verbose) {

    // Defaults to mode 2 and switches to mode 4 only when the first image is a colour image. The
    // mode returned therefore depends on the order of the images, not only on their content.
    Integer CLUSTERING_MODE = new Integer(2);

    String[] IMAGE_TAGS = new String[images.length];

    int w = dims[0];
    int h = dims[1];
    int d = 1;

    if(dims.length > 2) d = dims[2];

    int nCImages = 0;
    boolean[] isImageColor = new boolean[images.length];
    boolean isVolume = (d > 1);

    // A non-positive width or height means there is no image data, and the method throws at the
    // end instead of returning.
    if(w > 0 && h > 0) {// pre-processing and data check
      // check input data
      if(verbose) ps.println("check input data");
      for(int iImage = 0; iImage < images.length; iImage++) {
        // A band count of 3 is accepted only for packed integer pixels, which are later split into
        // red, green and blue through java.awt.Color. Other types with 3 bands print an error and
        // contribute no columns, so nCImages does not count them.
        if(bands[iImage] == 3) {
          if(images[iImage] instanceof int[] ||
             images[iImage] instanceof int[][] ||
             images[iImage] instanceof xBigArrInt) {
            isImageColor[iImage] = true;
            nCImages += 3;
            // Only image 0 can change the mode. A colour image at a later position adds three
            // columns but leaves the mode as it is.
            if(iImage == 0) CLUSTERING_MODE = new Integer(4);
          }
          else ps.println(
              "******** error imageVals2CoordsB: number of bands is 3 but the image is not a color image!");
        }
        else {
          isImageColor[iImage] = false;
          nCImages++;
        }
      }
      // check binning mask and count elements
      long nBinElts = 0;
      if(masks != null) {
        if(verbose) ps.println("provide image masks");
        for(int zi = 0; zi < masks.length; zi++) {
          if(masks[zi] instanceof boolean[]) {
            // Each true entry of a mask adds one row to the coordinates. The masks are counted
            // over all entries, not per image.
            for(int yi = 0; yi < ( (boolean[]) masks[zi]).length; yi++) {
              if( ( (boolean[]) masks[zi])[yi]) {
                nBinElts++;
              }
            }
            if(displayLevel > 1) {
              if(d == 1) {
                xDisplay.DispIma(w, h, (boolean[]) masks[zi], "mask image " + zi, false);
              }
              else {
                xDisplay.DispVol(w, h, d, 1024, 1024, 2, (boolean[]) masks[zi],
                        "mask volume " + zi, false);
              }
            }
          }
          else if(masks[zi] instanceof boolean[][]) {
            for(int yi = 0; yi < ( (boolean[][]) masks[zi]).length; yi++) {
              for(int xi = 0; xi < ( (boolean[][]) masks[zi])[yi].length; xi++) {
                if( ( (boolean[][]) masks[zi])[yi][xi]) {
                  nBinElts++;
                }
              }
            }
            if(displayLevel > 1)
              xDisplay.DispVol(w, h, 1024, 1024, 2,
                      (boolean[][]) masks[zi], "mask volume " + zi, false);
          }
        }
        // A mask set that selects nothing would give zero rows to cluster, so it is rejected
        // before any storage is allocated.
        if(nBinElts == 0) {
          throw new IllegalArgumentException(
              "******** Error imageVals2CoordsB: empty clustering mask ********");
        }
      }
      else {
        // Without masks every voxel becomes one clustering element. The casts to long keep the
        // product exact, for example 2048*2048*1024 = 2^32 would overflow an int.
        nBinElts = (long)w * (long)h * (long)d;
      }
      if(verbose) ps.println("fill in coordinates for clustering");
      // convert input image/volume data to clustering coordinates
      // Be careful, the normalization is only done upon a mask
      xBigArrDouble2 coords = null;
      xBigArrDouble[] coordsB = null;
      // One row per clustering element and one column per band, with three columns for each colour
      // image.
      if(!perBand) coords = new xBigArrDouble2(nBinElts, nCImages);
      else {
        coordsB = new xBigArrDouble[nCImages];
        for(int i = 0; i < nCImages; i++) {
          coordsB[i] = new xBigArrDouble(nBinElts);
        }
      }

      // With no weights given, every image has weight 1.0, so values pass through unscaled.
      if(bandWeights == null) {
        bandWeights = new double[images.length];
        Arrays.fill(bandWeights, 1.0);
      }
      else {
        // A weight array shorter than the image list is padded with 1.0. For example, weights
        // {2.0} with three images become {2.0, 1.0, 1.0}.
        if(bandWeights.length < images.length) {
          double[] tempWeights = new double[images.length];
          Arrays.fill(tempWeights, 1.0);
          System.arraycopy(bandWeights, 0, tempWeights, 0, bandWeights.length);
          bandWeights = tempWeights;
        }
      }

      // co is the next free output column. It advances by 3 for a colour image and by 1 otherwise,
      // even when a pixel type is not filled below, so column positions always match the order of
      // the images.
      int co = 0;
      for(int ci = 0; ci < images.length; ci++) {
        // Display is for inspection only and does not affect the coordinates.
        if(displayLevel > 1) { // display input
          if(!isVolume) { // 2D case
            if(isImageColor[ci]) {
              // display RGB image
              if(images[ci] instanceof int[])
                xDisplay.DispRgbIma(w, h, (int[]) images[ci],
                           "original image " + ci, false);
            }
            else { // or any other type of image in Xjava
              xDisplay.DispIma(w, h, images[ci], "original image " + ci, false,
                      2);
            }
          }
          else { // 3D case
            if(isImageColor[ci]) {
              // display 3D RGB image
              if(images[ci] instanceof xBigArrInt)
                xDisplay.DispRgbVol(w, h, d, 1024, 1024, 2,
                           (xBigArrInt) images[ci],
                           "original volume " + ci, false);
            }
            else {
              // display gray level volume
              if(images[ci] instanceof xBigArrByte)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrByte) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrShort)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrShort) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrInt)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrInt) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrFloat)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrFloat) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrDouble)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrDouble) images[ci],
                        "original volume " + ci, false, 2);
            }
          }
        }
        if(isImageColor[ci]) {
          long index = 0;
          // Colour data is filled only from xBigArrInt pixels, and only with no masks or with
          // xBigArrBoolean masks. Other combinations leave their three columns unwritten.
          if(images[ci] instanceof xBigArrInt && (masks == null ||
                                                  masks[ci] instanceof
                                                  xBigArrBoolean)) {
            if(normalize) {
              float rmini = Float.MAX_VALUE;
              float gmini = Float.MAX_VALUE;
              float bmini = Float.MAX_VALUE;
              float rmaxi = Float.MIN_VALUE;
              float gmaxi = Float.MIN_VALUE;
              float bmaxi = Float.MIN_VALUE;
              // The extremes are taken only over pixels inside the mask, so the normalization
              // range reflects the masked region alone.
              for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                  rmini = ( ( (float) c.getRed()) < rmini) ? c.getRed() : rmini;
                  gmini = ( ( (float) c.getGreen()) < gmini) ? c.getGreen() :
                      gmini;
                  bmini = ( ( (float) c.getBlue()) < bmini) ? c.getBlue() :
                      bmini;
                  rmaxi = ( ( (float) c.getRed()) > rmaxi) ? c.getRed() : rmaxi;
                  gmaxi = ( ( (float) c.getGreen()) > gmaxi) ?
                      c.getGreen() : gmaxi;
                  bmaxi = ( ( (float) c.getBlue()) > bmaxi) ?
                      c.getBlue() : bmaxi;
                }
              }
              if(!perBand) {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // Worked example for one channel: red 50, minimum 10, maximum 210, weight 1
                    // gives 255*(50-10)/200 = 51.
                    coords.set(index, co + 0,
                               bandWeights[ci] * 255. * (c.getRed() - rmini) /
                               (rmaxi - rmini));
                    coords.set(index, co + 1,
                               bandWeights[ci] * 255. *
                               (c.getGreen() - gmini) / (gmaxi - gmini));
                    // index advances only after the third channel, so red, green and blue of one
                    // pixel share a single row.
                    coords.set(index++, co + 2,
                               bandWeights[ci] * 255. *
                               (c.getBlue() - bmini) / (bmaxi - bmini));
                  }
                }
              }
              else {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    coordsB[co + 0].set(index,
                                        bandWeights[ci] * 255. *
                                        (c.getRed() - rmini) /
                                        (rmaxi - rmini));
                    coordsB[co + 1].set(index,
                                        bandWeights[ci] * 255. *
                                        (c.getGreen() - gmini) /
                                        (gmaxi - gmini));
                    coordsB[co + 2].set(index++,
                                        bandWeights[ci] * 255. *
                                        (c.getBlue() - bmini) /
                                        (bmaxi - bmini));
                  }
                }
              }
            }
            else {
              if(!perBand) {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // xy->(R,G,B)
                    coords.set(index, co + 0, bandWeights[ci] * c.getRed());
                    coords.set(index, co + 1, bandWeights[ci] * c.getGreen());
                    coords.set(index++, co + 2, bandWeights[ci] * c.getBlue());
                  }
                }
              }
              else {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // xy->(R,G,B)
                    coordsB[co + 0].set(index, bandWeights[ci] * c.getRed());
                    coordsB[co + 1].set(index, bandWeights[ci] * c.getGreen());
                    coordsB[co + 2].set(index++, bandWeights[ci] * c.getBlue());
                  }
                }
              }
            }
          }
          // Colour images always take three columns, whether or not their data was written.
          co += 3;
        }
        else {
          // index restarts at 0 for every image, so each band fills the rows from the first one.
          // The same mask order therefore yields the same row for the same pixel across bands.
          int index = 0;
          if(images[ci] instanceof xBigArrByte) {
            // Grey-level data is written only with no masks or with xBigArrBoolean masks. In any
            // other case this column is left unwritten.
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrByte) images[ci]).get(pi) < mini) ?
                        ( (xBigArrByte) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrByte) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrByte) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      // Normalized value is weight*255*(v-min)/(max-min). For example, v=30,
                      // min=20, max=120 gives 255*10/100 = 25.5 with weight 1.
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrByte) images[ci]).get(pi) - mini) /
                                 (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrByte) images[ci]).get(pi) -
                                       mini) /
                                      (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrByte) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrByte) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrShort) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrShort) images[ci]).get(pi) < mini) ?
                        ( (xBigArrShort) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrShort) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrShort) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrShort) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrShort) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrShort) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrShort) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrInt) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrInt) images[ci]).get(pi) < mini) ?
                        ( (xBigArrInt) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrInt) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrInt) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrInt) images[ci]).get(pi) - mini) /
                                 (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrInt) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrInt) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrInt) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrFloat) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrFloat) images[ci]).get(pi) < mini) ?
                        ( (xBigArrFloat) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrFloat) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrFloat) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrFloat) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrFloat) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrFloat) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrFloat) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrDouble) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                // Double data keeps its minimum and maximum in double precision. The other pixel
                // types use float extremes.
                double mini = Double.MAX_VALUE;
                double maxi = Double.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrDouble) images[ci]).get(pi) < mini) ?
                        ( (xBigArrDouble) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrDouble) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrDouble) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrDouble) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrDouble) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrDouble) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrDouble) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          // Single-band images take exactly one column.
          co++;
        }
      }
      // Reached only when the band count is zero, that is, when no image produced a column.
      if( (!perBand && coords.get(0L).length == 0) ||
         (perBand && coordsB.length == 0)) {
        throw new IllegalArgumentException(
            "******** Error imageVals2CoordsB: zero image dimensions for clustering ********");
      }

      // value clipping according to the input ranges
      if(!perBand)
        coords.constrain(limits);
      else {
        // Clipping happens before binning, so the bin range below is computed from the clipped
        // values.
        for(int c = 0; c < coordsB.length; c++) {
          coordsB[c].constrain(limits);
        }
      }

      if(verbose && numBins > 0) ps.println("bin data...");
      // data binning
      if(!perBand) {
        for(int cc = 0; cc < coords.get(0L).length; cc++) {
          double minval = Double.MAX_VALUE;
          // -Double.MAX_VALUE is the lowest finite double. Any element therefore replaces it.
          double maxval = -Double.MAX_VALUE;
          for(long ek = 0; ek < coords.length; ek++) {
            minval = ( (coords.get(ek, cc) < minval)) ?
                coords.get(ek, cc) : minval;
            maxval = ( (coords.get(ek, cc) > maxval)) ?
                coords.get(ek, cc) : maxval;
          }
          // The bin width is the column range split into numBins steps. For example, min 0,
          // max 255 and numBins 5 give 51.
          double binres = (maxval - minval) / (double) numBins;
          if(verbose) {
            if(numBins > 0)
              ps.println("image group No." + cc + ": mini=" + minval +
                         ", maxi=" + maxval + ", binrange=" + binres);
            else ps.println("image group No." + cc + ": mini=" + minval +
                            ", maxi=" + maxval);
          }
          // Each value snaps to the nearest bin edge. With the example above, 130 becomes
          // round(2.549)=3, so 3*51+0 = 153. When numBins is not positive, values stay
          // unchanged and the width is only printed.
          if(numBins > 0) {
            for(long ek = 0; ek < coords.length; ek++) {
              coords.set(ek, cc,
                         ( (double) Math.round( (coords.get(ek, cc) - minval) /
                                               binres) *
                          binres + minval));
            }
          }
        }
        // Returns the combined two-dimensional array and the mode.
        return new Object[] {
            coords, CLUSTERING_MODE};
      }
      else { // data binning
        // Per-band binning uses its own range for each band, just like the columns in the combined
        // layout.
        for(int cc = 0; cc < coordsB.length; cc++) {
          double minval = Double.MAX_VALUE;
          double maxval = -Double.MAX_VALUE;
          for(long ek = 0; ek < coordsB[cc].length; ek++) {
            minval = ( (coordsB[cc].get(ek) < minval)) ?
                coordsB[cc].get(ek) : minval;
            maxval = ( (coordsB[cc].get(ek) > maxval)) ?
                coordsB[cc].get(ek) : maxval;
          }
          double binres = (maxval - minval) / (double) numBins;
          if(verbose) {
            if(numBins > 0)
              ps.println("image group No." + cc + ": mini=" + minval +
                         ", maxi=" + maxval + ", binrange=" + binres);
            else ps.println("image group No." + cc + ": mini=" + minval +
                            ", maxi=" + maxval);
          }
          if(numBins > 0) {
            for(long ek = 0; ek < coordsB[cc].length; ek++) {
              coordsB[cc].set(ek,
                              ( (double) Math.round( (coordsB[cc].get(ek) -
                  minval) / binres) *
                               binres + minval));
            }
          }
        }
        // Returns one array per band together with the mode.
        return new Object[] {
            coordsB, CLUSTERING_MODE};
      }
    }
    else throw new IllegalArgumentException(
        "******** Error imageVals2CoordsB: empty image, check path! ********");
  }




/**
 * Dispatches to variant A or B on the alternate flag; both take the same arguments apart from that
 * flag.
 */
public static Object[] imageVals2Coords( String[] imagePaths, String maskPath, double[] weights, int bins, double[] clipRange, boolean normalize, boolean alternate, boolean transposed, int displayLevel, boolean verbose ) {
   Object[] results;

   if ( !alternate )
      results= imageVals2CoordsA( imagePaths, maskPath, weights, bins, clipRange, normalize, transposed, displayLevel, verbose );
   else
      results= imageVals2CoordsB( imagePaths, maskPath, weights, bins, clipRange, normalize, transposed, displayLevel, verbose );

   return( results );
   }

   /**
    * Reads every source image or volume, checks that sizes agree, and gathers masked voxel values
    * into a coordinate matrix. The values can then be normalised, clipped and binned. The result
    * holds, in order: coords, the mask (null when none was given), {mx,my,mz,numBits}, voxSize,
    * dataType, sourceNames, sourceRgb, and the last source array read.
    */
   public static Object[] imageVals2CoordsA( String[] imagePaths, String maskPath, double[] weights, int bins, double[] clipRange, boolean normalize, boolean transposed, int displayLevel, boolean verbose ) {


      int mx= ( int )-1;
      int my= ( int )-1;
      int mz= ( int )-1;
      int numBits= ( int )-1;
      int bands= ( int )-1;
      double[] voxSize= new double[]{ 1.0, 1.0, 1.0 };
   
      int[]  intData= null;
      float[] floatData= null;
      int j= 0;  // number of clustering dimensions (3 per RGB source, 1 otherwise)
      boolean[] imaskdata= null;


      Integer dataType= new Integer( 2 );

      //
      // check input images
      //====

      String[] sourceNames= new String[imagePaths.length];
      boolean[] sourceRgb= new boolean[imagePaths.length];
      boolean[] sourceVol= new boolean[imagePaths.length];

      if ( verbose ) ps.println( "check input images" );
      for ( int k= 0; k < imagePaths.length; k++ ) {

	 // A trailing separator is removed so isDirectory and the basename taken below see a plain
	 // path.
	 if ( imagePaths[k].replace( '\\','/' ).endsWith( "/" ) )
	    imagePaths[k]= imagePaths[k].substring( 0, imagePaths[k].length()-1 );

	 // A directory is read as a volume of slice files. A plain file is read as a single image with
	 // mz=1.
	 sourceVol[k]= (new File( imagePaths[k] )).isDirectory();

	 if ( sourceVol[k] ) {

	    // voxSize ends up holding the value of the last volume read; single images leave it at
	    // 1.0.
	    voxSize= xImageVolIO.readVoxSiz( imagePaths[k] );

            String[] filenames= xList.listFiles( imagePaths[k], new xListImageFilter(), false );

	    // The first volume sets the slice count. Every later volume must match it, or the call
	    // fails.
	    if ( mz < 0 ) mz= ( int )filenames.length;
	    else
	    if ( mz != filenames.length )
	       throw new IllegalArgumentException( "******** "+"Error "+"# slices ("+mz+", "+filenames.length+") must agree in all volumes!" );

	    // The dimensions and bit depth of a volume are taken from its first slice only.
	    Object[] imaXData= xImageVolIO.readImaX( filenames[0] );
	    int mXi= ((int[])imaXData[1])[0];
	    if ( mx < 0 ) mx= mXi;
	    else
	    if ( mx != mXi )
	       throw new IllegalArgumentException( "******** "+"Error "+"mx ("+mx+", "+mXi+") must agree in all volumes!" );
	    int mYi= ((int[])imaXData[1])[1];
	    if ( my < 0 ) my= mYi;
	    else
	    if ( my != mYi )
	       throw new IllegalArgumentException( "******** "+"Error "+"my ("+my+", "+mYi+") must agree in all volumes!" );
	    // numBits and bands are overwritten per source, so the returned numBits belongs to the
	    // last source.
	    numBits= ((int[])imaXData[2])[0];
	    bands= ((int[])imaXData[2])[1];

	    if ( verbose ) ps.println( "mx, my, mz: ("+mx+", "+my+", "+mz+")" );
	    if ( verbose ) ps.println( "numBits, numBands: ("+numBits+", "+bands+")" );

	    sourceRgb[k]= (bands == 3) ? true : false;
	    // An RGB source contributes three clustering dimensions and any other source contributes
	    // one.
	    j= (sourceRgb[k]) ? j+3 : j+1;

	    // Only the first source decides dataType: 4 when it is RGB, 2 otherwise.
	    if ( k == 0 ) {
	       if ( bands == 3 ) dataType= new Integer( 4 );
	       }
	    }
	 else {

	    Object[] imaXData= xImageVolIO.readImaX( imagePaths[k] );
	    int mXi= ((int[])imaXData[1])[0];
	    if ( mx < 0 ) mx= mXi;
	    else
	    if ( mx != mXi )
	       throw new IllegalArgumentException( "******** "+"Error "+"mx ("+mx+", "+mXi+") must agree in all images!" );
	    int mYi= ((int[])imaXData[1])[1];
	    if ( my < 0 ) my= mYi;
	    else
	    if ( my != mYi )
	       throw new IllegalArgumentException( "******** "+"Error "+"my ("+my+", "+mYi+") must agree in all images!" );
	    mz= 1;
	    numBits= ((int[])imaXData[2])[0];
	    bands= ((int[])imaXData[2])[1];

	    if ( verbose ) ps.println( "mx, my: ("+mx+", "+my+")" );
	    if ( verbose ) ps.println( "numBits, numBands: ("+numBits+", "+bands+")" );

	    sourceRgb[k]= (bands == 3) ? true : false;
	    j= (sourceRgb[k]) ? j+3 : j+1;

	    if ( k == 0 ) {
	       if ( bands == 3 ) dataType= new Integer( 4 );
	       }

	    }

         // sourceNames keeps only the basename, after normalising backslashes.
         sourceNames[k]= imagePaths[k].replace( '\\', '/' );
         if ( sourceNames[k].indexOf( '/' ) >= 0 )
            sourceNames[k]= sourceNames[k].substring( sourceNames[k].lastIndexOf( '/' )+1 );
         }



      // mx, my or mz stay at -1 when no source was read, which leads to the "empty image"
      // exception.
      if ( mx > 0 && my > 0 && mz > 0 ) {

	 //
	 // check clustering mask image
	 //====

	 int maskcount= 0;

	 if ( maskPath != null ) {

	    if ( verbose ) ps.println( "read image mask" );

	    boolean maskVol= (new File( maskPath )).isDirectory();
	    int bands2;

	    if ( maskVol ) {

	       Object[] voliData= null;
	       voliData= xImageVolIO.readVolX( maskPath );

	       if ( voliData[0] instanceof int[] )
		  intData= ( int[] )voliData[0];
	       else if ( voliData[0] instanceof float[] ) 
		  floatData= ( float[] )voliData[0];

	       int mXi= ((int[])voliData[1])[0];
	       int mYi= ((int[])voliData[1])[1];
	       int mZi= ((int[])voliData[1])[2];
	       bands2= ((int[])voliData[2])[1];
	       if ( mx != mXi )
		  throw new IllegalArgumentException( "******** "+"Error "+"mx of mask ("+mXi+") must agree with mx of volume ("+mx+")!" );
	       if ( my != mYi )
		  throw new IllegalArgumentException( "******** "+"Error "+"my of mask ("+mYi+") must agree with my of volume ("+my+")!" );
	       // Only a differing slice count is tolerated. A mismatch in mx or my has already been
	       // rejected above.
	       if ( mz != mZi ) {

		  if ( verbose ) ps.println( "warning: "+"mz of mask ("+mZi+") is being adjusted to mz of volume ("+mz+")" );

		  if ( intData != null ) {

		     int[] newIntData= new int[mx*my*mz];

		     // The mask depth is fitted to the image depth. Extra mask slices are dropped, and a
		     // shorter mask is tiled; for example, mz=6 with mZi=2 repeats the mask three times.
		     if ( mz < mZi ) // slices in volume < slices in mask:  take first mz slices from mask 
			for ( int k3= 0; k3 < mx*my*mz; k3++ ) newIntData[k3]= intData[k3];
		     else            // slices in volume > slices in mask:  reuse mask repeatedly, as often as needed
			for ( int k1= 0; k1 < mz/mZi; k1++ )
			   for ( int k2= 0; k2 < mx*my*mZi; k2++ ) newIntData[k2+k1*mx*my*mZi]= intData[k2];

		     intData= newIntData;
		     }
		  else if ( floatData != null ) {

		     float[] newFloatData= new float[mx*my*mz];

		     if ( mz < mZi ) // slices in volume < slices in mask:  take first mz slices from mask 
			for ( int k3= 0; k3 < mx*my*mz; k3++ ) newFloatData[k3]= floatData[k3];
		     else            // slices in volume > slices in mask:  reuse mask repeatedly, as often as needed
			for ( int k1= 0; k1 < mz/mZi; k1++ )
			   for ( int k2= 0; k2 < mx*my*mZi; k2++ ) newFloatData[k2+k1*mx*my*mZi]= floatData[k2];

		     floatData= newFloatData;
		     }

		  }
	       }
	    else {

	       Object[] maskXData= xImageVolIO.readImaX( maskPath );

	       if ( maskXData[0] instanceof int[] )
		  intData= ( int[] )maskXData[0];
	       else if ( maskXData[0] instanceof float[] ) 
		  floatData= ( float[] )maskXData[0];

	       int mXi= ((int[])maskXData[1])[0];
	       int mYi= ((int[])maskXData[1])[1];
	       bands2= ((int[])maskXData[2])[1];
	       if ( mx != mXi )
		  throw new IllegalArgumentException( "******** "+"Error "+"mx of mask ("+mXi+") must agree with mx of image ("+mx+")!" );
	       if ( my != mYi )
		  throw new IllegalArgumentException( "******** "+"Error "+"my of mask ("+mYi+") must agree with my of image ("+my+")!" );
	       }

	    //
	    // fill image mask
	    //====

	    if ( verbose ) ps.println( "fill mask" );
	    if ( intData != null ) {
	       imaskdata= new boolean[intData.length];

	       // For a single-band mask any nonzero value selects a voxel. For multi-band masks,
	       // opaque black (0xFF000000) means "not selected".
	       if ( bands2 == 1 ) {
		  for ( int k= 0; k < intData.length; k++ )
		     if ( intData[k] != 0 ) {
			maskcount++;
			imaskdata[k]= true;
			}
		  }
	       else {
		  for ( int k= 0; k < intData.length; k++ ) 
		     if ( intData[k] != 0xFF000000 ) {
			maskcount++;
			imaskdata[k]= true;
			}
		  }
	       }
	    else if ( floatData != null ) {
	       imaskdata= new boolean[floatData.length];
	       for ( int k= 0; k < floatData.length; k++ )
		  if ( floatData[k] != 0.0f && !Float.isNaN( floatData[k] ) ) {
		     maskcount++;
		     imaskdata[k]= true;
		     }
	       }

	    if ( displayLevel > 1 ) {
	       if ( mz == 1 ) xDisplay.DispIma( mx, my, imaskdata, "mask image", false );
	       else           
		  xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, imaskdata, "mask volume", false );
	       }

	    if ( maskcount <= 0 )
	       throw new IllegalArgumentException( "******** "+"Error "+"imageVals2CoordsA: empty clustering mask "+maskcount+"********" );
	    if ( j <= 0 )
	       throw new IllegalArgumentException( "******** "+"Error "+"imageVals2CoordsA: empty clustering dimension "+j+"********" );
	    }
	 else {

	    // Without a mask every voxel takes part, and imaskdata stays null. The loops below treat
	    // null as "all voxels in".
	    maskcount= mx*my*mz;
	    }

	 //
	 // fill in coordinates for clustering process
	 //====
	 
	 if ( verbose ) ps.println( "fill in coordinates for clustering" );
	 // Row-major layout is one row per voxel and one column per dimension. Transposed layout swaps
	 // this, so later code must branch on transposed everywhere.
	 double[][] coords;
	 if ( ! transposed )
	    coords= new double[maskcount][j];
	 else
	    coords= new double[j][maskcount];

	 // Missing weights default to 1.0. A shorter array is padded with 1.0 for the trailing
	 // sources, and extra entries beyond the source count are ignored.
	 if ( weights == null ) {
	    weights= new double[imagePaths.length];
	    Arrays.fill( weights, 1.0 );
	    }
	 else if ( weights.length < imagePaths.length ) {
	    double[] moreweights= new double[imagePaths.length];	
	    Arrays.fill( moreweights, 1.0 );
	    System.arraycopy( weights, 0, moreweights, 0, weights.length );
	    weights= moreweights;
	    }

	 int l= 0;

	 Object source= null;

	 for ( int k= 0; k < imagePaths.length; k++ ) {

	    // The mask arrays intData and floatData are reused here for source data. The mask itself
	    // survives only as imaskdata.
	    Object[] voliData;
	    intData= null;
	    floatData= null;

	    if ( sourceVol[k] )
	       if ( sourceRgb[k] ) {
		  voliData= xImageVolIO.readVolX( imagePaths[k] );
		  source= intData= (int[])voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispRgbVol( mx, my, mz, 1024, 1024, 2, (int[])source, "original volume "+k, false );
		  }
	       else {
		  voliData= xImageVolIO.readVolX( imagePaths[k] );
		  if ( voliData[0] instanceof int[] )
		     source= floatData= xConvertArr.arr2float((int[] )voliData[0] );
		  else if ( voliData[0] instanceof float[] ) 
		     source= floatData= (float[] )voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, source, "original volume "+k, false, 2 );
		  }
	    else
	       if ( sourceRgb[k] ) {
		  voliData= xImageVolIO.readImaX( imagePaths[k] );
		  source= intData= (int[])voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispRgbIma( mx,my,intData, "original image "+k, false );
		  }
	       else {
		  voliData= xImageVolIO.readImaX( imagePaths[k] );
		  if ( voliData[0] instanceof int[] )
		     source= floatData= xConvertArr.arr2float((int[] )voliData[0] );
		  else if ( voliData[0] instanceof float[] ) 
		     source= floatData= (float[] )voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispIma(mx, my, source, "original image "+k, false, 2 );
		  }

	    if ( sourceRgb[k] ) {

	       int m= 0;

	       if ( normalize ) {
		  float rMini= Float.MAX_VALUE;  //  R limits
		  float gMini= Float.MAX_VALUE;  //  G limits
		  float bMini= Float.MAX_VALUE;  //  B limits
		  float rMaxi= Float.MIN_VALUE;  //  R limits
		  float gMaxi= Float.MIN_VALUE;  //  G limits
		  float bMaxi= Float.MIN_VALUE;  //  B limits
		  for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

		     Color c= new Color( intData[k2] );
		     if ( imaskdata == null || imaskdata[k2] ) {
			rMini= (c.getRed() < rMini) ? c.getRed() : rMini;
			gMini= (c.getGreen() < gMini) ? c.getGreen() : gMini;
			bMini= (c.getBlue() < bMini) ? c.getBlue() : bMini;
			rMaxi= (c.getRed() > rMaxi) ? c.getRed() : rMaxi;
			gMaxi= (c.getGreen() > gMaxi) ? c.getGreen() : gMaxi;
			bMaxi= (c.getBlue() > bMaxi) ? c.getBlue() : bMaxi;
			}
		     }

		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   // The R, G and B channels are each stretched to 0..255 over their own masked range,
			   // then scaled by the source weight. With rMini=40 and rMaxi=200, a red of 120 maps
			   // to 127.5 before weighting.
			   coords[m][l+0]= weights[k] * 255.0*(c.getRed()-rMini)/(rMaxi-rMini);
			   coords[m][l+1]= weights[k] * 255.0*(c.getGreen()-gMini)/(gMaxi-gMini);
			   coords[m++][l+2]= weights[k] * 255.0*(c.getBlue()-bMini)/(bMaxi-bMini);
			   }
			}
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[l+0][m]= weights[k] * 255.0*(c.getRed()-rMini)/(rMaxi-rMini);
			   coords[l+1][m]= weights[k] * 255.0*(c.getGreen()-gMini)/(gMaxi-gMini);
			   coords[l+2][m++]= weights[k] * 255.0*(c.getBlue()-bMini)/(bMaxi-bMini);
			   }
			}
		     }
		  }
	       else {
		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[m][l+0]= weights[k] * c.getRed();
			   coords[m][l+1]= weights[k] * c.getGreen();
			   coords[m++][l+2]= weights[k] * c.getBlue();
			   }
			}
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[l+0][m]= weights[k] * c.getRed();
			   coords[l+1][m]= weights[k] * c.getGreen();
			   coords[l+2][m++]= weights[k] * c.getBlue();
			   }
			}
		     }
		  }

	       // Each RGB source takes three consecutive columns (rows when transposed), so l ends at
	       // j once every source is done.
	       l+= 3;
	       }
	    else {

	       int m= 0;

	       if ( normalize ) {

		  // The limits come only from masked voxels, so values outside the mask do not widen the
		  // stretch.
		  double mini= Double.MAX_VALUE;  //  B&W limits
		  double maxi= -Double.MAX_VALUE;  //  B&W limits
		  for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
		     if ( imaskdata == null || imaskdata[k2] ) {
			mini= ( (double)floatData[k2] < mini ) ? (double)floatData[k2] : mini;
			maxi= ( (double)floatData[k2] > maxi ) ? (double)floatData[k2] : maxi;
			}
		     }

		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[m++][l]= weights[k] * 255.0 * ( (double)floatData[k2] - mini ) / ( maxi - mini );
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[l][m++]= weights[k] * 255.0 * ( (double)floatData[k2] - mini ) / ( maxi - mini );
		     }

		  }
	       else {
		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[m++][l]= weights[k] * (double)floatData[k2];
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[l][m++]= weights[k] * (double)floatData[k2];
		     }
		  }

	       l++;
	       }
	    }
	 
	 // Catches the case where no dimension was produced, for example when no source paths were
	 // given.
	 if ( ( ! transposed && coords[0].length == 0 ) || ( transposed && coords.length == 0 ) )
	    throw new IllegalArgumentException( "******** Error imageVals2CoordsA: zero image dimensions for clustering ********" );

	 // A NaN bound leaves that side unclipped. The lower bound is applied before the upper one, so
	 // if the lower bound exceeds the upper, every value ends up at the upper bound.
	 if ( ! (new Double( clipRange[0] )).isNaN() ) {
	    double clip= clipRange[0];
	    for ( int k= 0; k < coords.length; k++ )
	       for ( int k2= 0; k2 < coords[k].length; k2++ )
		  coords[k][k2]= ( coords[k][k2] >= clip ) ? coords[k][k2] : clip;
	    }
	 if ( ! (new Double( clipRange[1] )).isNaN() ) {
	    double clip= clipRange[1];
	    for ( int k= 0; k < coords.length; k++ )
	       for ( int k2= 0; k2 < coords[k].length; k2++ )
		  coords[k][k2]= ( coords[k][k2] <= clip ) ? coords[k][k2] : clip;
	    }

	 //
	 // bin data
	 //====

	 if ( verbose && bins > 0 ) ps.println( "bin data..." );
	 if ( ! transposed )
	    for ( int k2= 0; k2 < coords[0].length; k2++ ) {
	       double mini= Double.MAX_VALUE;
	       double maxi= -Double.MAX_VALUE;
	       for ( int k= 0; k < coords.length; k++ ) {
		  mini= (coords[k][k2] < mini) ? coords[k][k2] : mini;
		  maxi= (coords[k][k2] > maxi) ? coords[k][k2] : maxi;
		  }
	       // The range is taken after clipping, so binning spans only the clipped values of this
	       // clustering dimension.
	       double binrange= (maxi-mini)/bins;
	       if ( verbose )
	          if ( bins > 0 ) ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi+", binrange="+binrange );
	          else ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi );
	       if ( bins > 0 )
		  for ( int k= 0; k < coords.length; k++ )
		     coords[k][k2]= binrange*Math.round((coords[k][k2]-mini)/binrange)+mini;
	       }
	 else
	    for ( int k2= 0; k2 < coords.length; k2++ ) {
	       double mini= Double.MAX_VALUE;
	       double maxi= -Double.MAX_VALUE;
	       for ( int k= 0; k < coords[k2].length; k++ ) {
		  mini= (coords[k2][k] < mini) ? coords[k2][k] : mini;
		  maxi= (coords[k2][k] > maxi) ? coords[k2][k] : maxi;
		  }
	       double binrange= (maxi-mini)/bins;
	       if ( verbose )
	          if ( bins > 0 ) ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi+", binrange="+binrange );
	          else ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi );
	       if ( bins > 0 )
		  for ( int k= 0; k < coords[k2].length; k++ )
		     coords[k2][k]= binrange*Math.round((coords[k2][k]-mini)/binrange)+mini;
	       }

	 // Only the last source array read is returned as source.
	 return( new Object[]{ coords, imaskdata, new int[]{ mx, my, mz, numBits }, voxSize, dataType, sourceNames, sourceRgb, source } );
	 }
      else
	 throw new IllegalArgumentException( "******** Error imageVals2CoordsA: empty image, check path! ********" );
      }


  /**
   * Returns {coords or per-dimension arrays, mask, {mx, my, mz, numBits}, voxelSize, imageType,
   * fileNames, isRgb, data}. Here data is only the pixels of the last input read. Throws
   * IllegalArgumentException when sizes disagree, the mask is empty or no size was found.
   */
  public static Object[] imageVals2CoordsB(String[] imagePaths, String maskPath, double[] weights, int numBins, double[] constraints, boolean normalize, boolean separateArrays, int displayLevel, boolean verbose) {
    // Type 2 is the default. It becomes 4 only when the first input has three bands; the bands of
    // later inputs never change it.
    Integer imageType = new Integer(2);
    String[] fileNames = new String[imagePaths.length];
    int mx = -1;
    int my = -1;
    int mz = -1;

    int numBits = -1;
    int numBands = -1;
    double[] voxelSize = {1.0, 1.0, 1.0};
    int numDims = 0;
    boolean[] isRgb = new boolean[imagePaths.length];
    boolean[] isVolume = new boolean[imagePaths.length];

    if (verbose) {
      ps.println("check input images");
    }
    for (int k = 0; k < imagePaths.length; k++) {
      // A trailing slash is stripped so that the file name taken later, after the last '/', is not
      // empty.
      if (imagePaths[k].replace('\\', '/').endsWith("/")) {
        imagePaths[k] = imagePaths[k].substring(0, imagePaths[k].length() - 1);
      }
      isVolume[k] = new File(imagePaths[k]).isDirectory();
      if (isVolume[k]) {
        // Each volume overwrites voxelSize, so the last volume's values are the ones returned. A
        // run of plain images keeps the {1, 1, 1} default.
        voxelSize = xImageVolIO.readVoxSiz(imagePaths[k]);
        String[] sliceFiles = xList.listFiles(imagePaths[k], new xListImageFilter(), false);
        //mz
        if (mz < 0) {
          mz = sliceFiles.length;
        } else if (mz != sliceFiles.length) {
          throw new IllegalArgumentException("******** Error # slices (" + mz + ", " + sliceFiles.length + ") must agree in all volumes!");
        }

        // Only the first slice is read here, so mx, my, bits and bands are taken as true for every
        // slice of the volume.
        Object[] slice = xImageVolIO.readImaX(sliceFiles[0]);
        //mx
        int sliceMx = ((int[]) slice[1])[0];
        if (mx < 0) {
          mx = sliceMx;
        } else if (mx != sliceMx) {
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + sliceMx + ") must agree in all volumes!");
        }
        //my
        int sliceMy = ((int[]) slice[1])[1];
        if (my < 0) {
          my = sliceMy;
        } else if (my != sliceMy) {
          throw new IllegalArgumentException("******** Error my (" + my + ", " + sliceMy + ") must agree in all volumes!");
        }
        //numBits,numBands
        numBits = ((int[]) slice[2])[0];
        int bands = ((int[]) slice[2])[1];

        if (verbose) {
          ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
        }
        if (verbose) {
          ps.println("numBits, numBands: (" + numBits + ", " + bands + ")");
        }
        if (bands == 3) {
          isRgb[k] = true;
          numDims += 3;
        } else {
          isRgb[k] = false;
          numDims++;
        }
        if ((k == 0) && (bands == 3)) {
          imageType = new Integer(4);
        }
      } else {//read images
        Object[] image = xImageVolIO.readImaX(imagePaths[k]);
        //mx
        int imageMx = ((int[]) image[1])[0];
        if (mx < 0) {
          mx = imageMx;
        } else if (mx != imageMx) {
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + imageMx + ") must agree in all images!");
        }
        //my
        int imageMy = ((int[]) image[1])[1];
        if (my < 0) {
          my = imageMy;
        } else if (my != imageMy) {
          throw new IllegalArgumentException("******** Error my (" + my + ", " + imageMy + ") must agree in all images!");
        }
        // A plain image sets mz to 1 without a check. Mixing images with volumes, in either order,
        // leaves mz at 1.
        mz = 1;
        numBits = ((int[]) image[2])[0];
        int bands = ((int[]) image[2])[1];
        if (verbose) {
          ps.println("mx, my: (" + mx + ", " + my + ")");
        }
        if (verbose) {
          ps.println("numBits, numBands: (" + numBits + ", " + bands + ")");
        }
        if (bands == 3) {
          isRgb[k] = true;
          numDims += 3;
        } else {
          isRgb[k] = false;
          numDims++;
        }
        if ((k == 0) && (bands == 3)) {
          imageType = new Integer(4);
        }
      }
      fileNames[k] = imagePaths[k].replace('\\', '/');
      if (fileNames[k].indexOf('/') >= 0) {
        fileNames[k] = fileNames[k].substring(fileNames[k].lastIndexOf('/') + 1);
      }
    }

    // All three sizes stay at -1 only if no input was read. An empty imagePaths therefore ends in
    // the exception at the bottom.
    if ((mx > 0) && (my > 0) && (mz > 0)) {
      //read in image mask
      long numPoints = 0;
      boolean[][] mask = null;
      if (maskPath != null) {
        if (verbose) {
          ps.println("read image mask");
        }
        boolean maskIsVolume = new File(maskPath).isDirectory();
        Object[] maskData = null;
        float[][] maskFloat = null;
        int[][] maskInt = null;
        int maskBands;

        if (maskIsVolume) {//image volume
          maskData = xImageVolIO.nreadVolX(maskPath);
          if (maskData[0] instanceof int[][]) {
            maskInt = (int[][]) maskData[0];
          } else if (maskData[0] instanceof float[][]) {
            maskFloat = (float[][]) maskData[0];
          }
          int maskMx = ((int[]) maskData[1])[0];
          int maskMy = ((int[]) maskData[1])[1];
          int maskMz = ((int[]) maskData[1])[2];

          maskBands = ((int[]) maskData[2])[1];
          if (mx != maskMx) {
            throw new IllegalArgumentException("******** Error mx of mask (" + maskMx + ") must agree with mx of volume (" + mx + ")!");
          } else if (my != maskMy) {
            throw new IllegalArgumentException("******** Error my of mask (" + maskMy + ") must agree with my of volume (" + my + ")!");
          } else if (mz != maskMz) {
            // A mask with a different slice count is cut down or repeated to match, rather than
            // rejected.
            if (verbose) {
              ps.println("warning: mz of mask (" + maskMz + ") is being adjusted to mz of volume (" + mz + ")");
            }
            if (maskInt != null) {
              int[][] adjusted = new int[mz][mx * my];
              if (mz < maskMz) {
                for (int s = 0; s < mz; s++) {
                  for (int p = 0; p < mx * my; p++) {
                    adjusted[s][p] = maskInt[s][p];
                  }
                }
              } else {
                // repeat the mask slices to fill the volume
                for (int r = 0; r < mz / maskMz; r++) {
                  for (int s = 0; s < maskMz; s++) {
                    for (int p = 0; p < mx * my; p++) {
                      adjusted[s + (r * maskMz)][p] = maskInt[s][p];
                    }
                  }
                }
              }
              maskInt = adjusted;
            } else {
              float[][] adjusted = new float[mz][mx * my];
              if (mz < maskMz) {
                for (int s = 0; s < mz; s++) {
                  for (int p = 0; p < mx * my; p++) {
                    adjusted[s][p] = maskFloat[s][p];
                  }
                }
              } else {
                // repeat the mask slices to fill the volume
                for (int r = 0; r < mz / maskMz; r++) {
                  for (int s = 0; s < maskMz; s++) {
                    for (int p = 0; p < mx * my; p++) {
                      adjusted[s + (r * maskMz)][p] = maskFloat[s][p];
                    }
                  }
                }
              }
              maskFloat = adjusted;
            }
          }
        } else {//image file
          maskData = xImageVolIO.readImaX(maskPath);
          if (maskData[0] instanceof int[]) {
            maskInt = new int[][]{(int[]) maskData[0]};
          } else if (maskData[0] instanceof float[]) {
            maskFloat = new float[][]{(float[]) maskData[0]};
          }
          int maskMx = ((int[]) maskData[1])[0];
          int maskMy = ((int[]) maskData[1])[1];

          maskBands = ((int[]) maskData[2])[1];
          if (mx != maskMx) {
            throw new IllegalArgumentException("******** Error mx of mask (" + maskMx + ") must agree with mx of image (" + mx + ")!");
          } else if (my != maskMy) {
            throw new IllegalArgumentException("******** Error my of mask (" + maskMy + ") must agree with my of image (" + my + ")!");
          }
        }
        //fill mask
        if (verbose) {
          ps.println("fill mask");
        }
        if (maskInt != null) {
          mask = new boolean[maskInt.length][maskInt[0].length];
          // For a one-band mask, any nonzero value is inside. For a multi-band mask, the ARGB
          // value is compared as a whole.
          if (maskBands == 1) {
            for (int s = 0; s < maskInt.length; s++) {
              for (int p = 0; p < maskInt[s].length; p++) {
                if (maskInt[s][p] != 0) {
                  numPoints++;
                  mask[s][p] = true;
                }
              }
            }
          } else {
            // opaque black counts as outside the mask
            for (int s = 0; s < maskInt.length; s++) {
              for (int p = 0; p < maskInt[s].length; p++) {
                if (maskInt[s][p] != 0xFF000000) {
                  numPoints++;
                  mask[s][p] = true;
                }
              }
            }
          }
        } else if (maskFloat != null) {
          mask = new boolean[maskFloat.length][maskFloat[0].length];
          for (int s = 0; s < maskFloat.length; s++) {
            for (int p = 0; p < maskFloat[s].length; p++) {
              // NaN counts as outside, the same as zero.
              if ((maskFloat[s][p] != 0.0f) && (!Float.isNaN(maskFloat[s][p]))) {
                numPoints++;
                mask[s][p] = true;
              }
            }
          }
        }
        //display mask
        if (displayLevel > 1) {
          if (mz == 1) {
            // This display reads only mask[0]. In the single-image case that is the whole mask.
            xDisplay.DispIma(mx, my, mask[0], "mask image", false);
          } else {
            xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "mask volume", false);
          }
        }

        if (numPoints <= 0) {
          throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering mask " + numPoints + "********");
        } else if (numDims <= 0) {
          throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering dimension " + numDims + "********");
        }
      } else {
        // With no mask, every voxel is a point. The long cast keeps large volumes from overflowing
        // int.
        numPoints = (long) mx * my * mz;
      }

      //fill in coordinates
      if (verbose) {
        ps.println("fill in coordinates for clustering");
      }
      xBigArrDouble2 coords = null;
      xBigArrDouble[] coordArrays = null;
      if (!separateArrays) {
        coords = new xBigArrDouble2(numPoints, numDims);
      } else {
        coordArrays = new xBigArrDouble[numDims];
        for (int d = 0; d < numDims; d++) {
          coordArrays[d] = new xBigArrDouble(numPoints);
        }
      }

      // Missing weights default to 1. A short array is padded with 1 for the remaining inputs, and
      // extra entries are ignored.
      if (weights == null) {
        weights = new double[imagePaths.length];
        Arrays.fill(weights, 1);
      } else if (weights.length < imagePaths.length) {
        double[] padded = new double[imagePaths.length];
        Arrays.fill(padded, 1);
        System.arraycopy(weights, 0, padded, 0, weights.length);
        weights = padded;
      }
      Object[] data = null;

      // dim is the first coordinate column of input k. It moves by 3 for RGB and by 1 otherwise,
      // so column order follows input order.
      for (int k = 0, dim = 0; k < imagePaths.length; k++) {
        double[][] values = null;
        int[][] rgb = null;
        if (isVolume[k]) {
          if (isRgb[k]) {
            data = rgb = (int[][]) xImageVolIO.nreadVolX(imagePaths[k])[0];

            if (displayLevel > 1) {
              xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, rgb, "original volume " + k, false);
            }
          } else {
            Object[] volume = xImageVolIO.nreadVolX(imagePaths[k]);
            if (volume[0] instanceof int[][]) {
              data = values = xConvertArr.arr22double((int[][]) volume[0]);
            } else if (volume[0] instanceof float[][]) {
              data = values = xConvertArr.arr22double((float[][]) volume[0]);
            }
            if (displayLevel > 1) {
              xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, data, "original volume " + k, false, 2);
            }
          }
        } else {
          if (isRgb[k]) {
            Object[] image = xImageVolIO.readImaX(imagePaths[k]);
            data = rgb = new int[][]{(int[]) image[0]};
            if (displayLevel > 1) {
              xDisplay.DispRgbIma(mx, my, rgb[0], "original image " + k, false);
            }
          } else {
            Object[] image = xImageVolIO.readImaX(imagePaths[k]);
            if (image[0] instanceof int[]) {
              data = values = new double[][]{xConvertArr.arr2double((int[]) image[0])};
            } else if (image[0] instanceof float[]) {
              data = values = new double[][]{xConvertArr.arr2double((float[]) image[0])};
            }
            if (displayLevel > 1) {
              xDisplay.DispIma(mx, my, values[0], "original image " + k, false, 2);
            }
          }
        }

        // point restarts at 0 for each input. Because every input walks the same mask in the same
        // slice and pixel order, row n means the same voxel in every column.
        if (isRgb[k]) {
          //rgb
          long point = 0;

          if (normalize) {//normalized
            float minRed = Float.MAX_VALUE;
            float minGreen = Float.MAX_VALUE;
            float minBlue = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, not the most negative one. Channel
            // values are at least 0, so a channel that is 0 everywhere keeps max equal to
            // MIN_VALUE.
            float maxRed = Float.MIN_VALUE;
            float maxGreen = Float.MIN_VALUE;
            float maxBlue = Float.MIN_VALUE;

            for (int s = 0; s < mz; s++) {
              for (int p = 0; p < mx * my; p++) {
                Color color = new Color(rgb[s][p]);

                if ((mask == null) || (mask[s][p])) {
                  minRed = color.getRed() < minRed ? color.getRed() : minRed;
                  minGreen = color.getGreen() < minGreen ? color.getGreen() : minGreen;
                  minBlue = color.getBlue() < minBlue ? color.getBlue() : minBlue;

                  maxRed = color.getRed() > maxRed ? color.getRed() : maxRed;
                  maxGreen = color.getGreen() > maxGreen ? color.getGreen() : maxGreen;
                  maxBlue = color.getBlue() > maxBlue ? color.getBlue() : maxBlue;
                }
              }
            }
            if (!separateArrays) {//not separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);

                  if ((mask == null) || (mask[s][p])) {
                    // Each channel is scaled to 0..255 times the weight. For example, red 100 with
                    // a range of 50..150 and weight 2 gives 255*2*50/100 = 255. If a channel is
                    // constant inside the mask, then max - min is 0 and the result is NaN.
                    coords.set(point, 0 + dim, 255.0d * weights[k] * (color.getRed() - minRed) / (maxRed - minRed));
                    coords.set(point, 1 + dim, 255.0d * weights[k] * (color.getGreen() - minGreen) / (maxGreen - minGreen));
                    coords.set(point++, 2 + dim, 255.0d * weights[k] * (color.getBlue() - minBlue) / (maxBlue - minBlue));
                  }
                }
              }
            } else {//separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[0 + dim].set(point, 255.0d * weights[k] * (color.getRed() - minRed) / (maxRed - minRed));
                    coordArrays[1 + dim].set(point, 255.0d * weights[k] * (color.getGreen() - minGreen) / (maxGreen - minGreen));
                    coordArrays[2 + dim].set(point++, 255.0d * weights[k] * (color.getBlue() - minBlue) / (maxBlue - minBlue));
                  }
                }
              }
            }
          } else {//not normalized
            if (!separateArrays) {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);

                  if ((mask == null) || (mask[s][p])) {
                    // Without normalization, the raw 0..255 channel is multiplied by the weight.
                    coords.set(point, 0 + dim, weights[k] * color.getRed());
                    coords.set(point, 1 + dim, weights[k] * color.getGreen());
                    coords.set(point++, 2 + dim, weights[k] * color.getBlue());
                  }
                }
              }
            } else {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[0 + dim].set(point, weights[k] * color.getRed());
                    coordArrays[1 + dim].set(point, weights[k] * color.getGreen());
                    coordArrays[2 + dim].set(point++, weights[k] * color.getBlue());
                  }
                }
              }
            }
          }
          dim += 3;
        } else {
          //not rgb
          long point = 0;

          if (normalize) {//normalized
            double min = Double.MAX_VALUE;
            // -MAX_VALUE is used here rather than MIN_VALUE so that negative grey values are
            // tracked correctly.
            double max = -Double.MAX_VALUE;

            for (int s = 0; s < mz; s++) {
              for (int p = 0; p < mx * my; p++) {
                if ((mask == null) || (mask[s][p])) {
                  min = values[s][p] < min ? values[s][p] : min;
                  max = values[s][p] > max ? values[s][p] : max;
                }
              }
            }
            if (!separateArrays) {//not read into separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    // Grey values are scaled the same way. For example, a value of 30 in a range
                    // of 10..50 with weight 1 gives 255*20/40 = 127.5. A constant image gives NaN.
                    coords.set(point++, dim, 255.0d * weights[k] * (values[s][p] - min) / (max - min));
                  }
                }
              }
            } else {//read into separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[dim].set(point++, 255.0d * weights[k] * (values[s][p] - min) / (max - min));
                  }
                }
              }
            }
          } else {//not normalized
            if (!separateArrays) {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coords.set(point++, dim, weights[k] * values[s][p]);
                  }
                }
              }
            } else {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[dim].set(point++, weights[k] * values[s][p]);
                  }
                }
              }
            }
          }
          dim++;
        } //!read rgb
      } //read data
      // This check is never reached with zero points, because an empty mask is already rejected.
      // With no mask it catches numDims 0, where the coordinate arrays have no columns.
      if (((!separateArrays) && (coords.get(0L).length == 0)) || ((separateArrays) && (coordArrays.length == 0))) {
        throw new IllegalArgumentException("******** Error imageVals2CoordsB: zero image dimensions for clustering ********");
      }

      //constraints
      if (!separateArrays) {
        // Constraints are applied after weighting and normalizing, so their bounds are in scaled
        // units.
        coords.constrain(constraints);
      } else {
        for (int d = 0; d < coordArrays.length; d++) {
          coordArrays[d].constrain(constraints);
        }
      }

      //first bin data
      if (verbose) {
        if (numBins > 0) {
          ps.println("bin data...");
        }
      }
      if (!separateArrays) {//don't read into separate arrays
        // Binning is done per column, over all points, after constraints. The min and max are
        // recomputed here, so they reflect the constrained values.
        for (int d = 0; d < coords.get(0L).length; d++) {
          double min = Double.MAX_VALUE;
          double max = -Double.MAX_VALUE;

          for (long n = 0L; n < coords.length; n += 1L) {
            min = coords.get(n, d) < min ? coords.get(n, d) : min;
            max = coords.get(n, d) > max ? coords.get(n, d) : max;
          }
          // When numBins is 0 or less, binRange is infinite or negative. It is only used for the
          // message when numBins is greater than 0.
          double binRange = (max - min) / numBins;

          if (verbose) {
            if (numBins > 0) {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max + ", " + "binrange=" + binRange);
            } else {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max);
            }
          }

          if (numBins > 0) {
            for (long n = 0L; n < coords.length; n += 1L) {
              // Each value snaps to the nearest of numBins + 1 levels from min to max. For
              // example, with min 0, max 10 and 4 bins, binRange is 2.5, and 3.7 becomes 2.5. If
              // max equals min, binRange is 0 and the result is NaN.
              coords.set(n, d, (Math.round((coords.get(n, d) - min) / binRange) * binRange) + min);
            }
          }
        }
        return new Object[]{coords, mask, new int[]{mx, my, mz, numBits}, voxelSize, imageType, fileNames, isRgb, data};
      } else {//read in separate arrays
        for (int d = 0; d < coordArrays.length; d++) {
          double min = Double.MAX_VALUE;
          double max = -Double.MAX_VALUE;

          for (long n = 0L; n < coordArrays[d].length; n += 1L) {
            min = coordArrays[d].get(n) < min ? coordArrays[d].get(n) : min;
            max = coordArrays[d].get(n) > max ? coordArrays[d].get(n) : max;
          }
          double binRange = (max - min) / numBins;

          if (verbose) {//verbose
            if (numBins > 0) {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max + ", " + "binrange=" + binRange);
            } else {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max);
            }
          }

          if (numBins > 0) {
            for (long n = 0L; n < coordArrays[d].length; n += 1L) {
              // The same snapping is applied to each separate per-dimension array.
              coordArrays[d].set(n, (Math.round((coordArrays[d].get(n) - min) / binRange) * binRange) + min);
            }
          }
        }
        return new Object[]{coordArrays, mask, new int[]{mx, my, mz, numBits}, voxelSize, imageType, fileNames, isRgb, data};
      }
    } else {
      throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty image, check path! ********");
    }
  }


  //-------------------------------------------------------------------------
  /***
   * runs clusteringB on the data of any layout: double[][] data (one row per pixel, or one row
   * per dimension if revData is set) is wrapped as xBigArrDouble2 (xBigArrDouble[]), a boolean[]
   * mask is split into one row per frame; the fuzzy membership data (result 1) is returned as
   * double[]
   * @param data     double[][], xBigArrDouble2 or xBigArrDouble[]
   * @param noData   mask of valid pixels as boolean[] or boolean[][], or null
   * @return the results of clusteringB
   */
  public static Object[] clustering(Object data, Object noData, boolean revData, int method,
                                    int statMode, int statComponent, int numClusters, int maxIters,
                                    double fuzziness, double epsilon, boolean fzMap, double meanShiftRadius,
                                    long seed, String elkiParams, double emNormFactor, double emErrorLimit, int emKMeansIter,
                                    boolean factorCorrection, boolean offsetCorrection, String centersFile,
                                    String[] componentNames, String[] labels, double[][] clusterCenters,
                                    boolean returnStats, int[] presetColors, String sortSpec,
                                    boolean doLog, int nThreads, double limitMinDiffTot, double limitMinDiffMax,
                                    int limitClustPix, double limitRatSurf, int[] dims, String clusterImagesPath)
  {
    if (data instanceof double[][] && !revData)
      data = new xBigArrDouble2((double[][]) data);
    else if (data instanceof double[][])
    { xBigArrDouble[] dataRev = new xBigArrDouble[((double[][]) data).length];
      for (int d = 0; d < dataRev.length; d++)
        dataRev[d] = new xBigArrDouble(((double[][]) data)[d]);
      data = dataRev;
    }
    boolean[][] noDataB = null;
    if (noData instanceof boolean[])
    { int pixPerFrame = dims[0] * dims[1];
      noDataB = new boolean[dims[2]][pixPerFrame];
      for (int f = 0; f < dims[2]; f++)
        System.arraycopy((boolean[]) noData, f * pixPerFrame, noDataB[f], 0, pixPerFrame);
    }
    else
      noDataB = (boolean[][]) noData;
    Object[] res = clusteringB(data, noDataB, revData, method, statMode, statComponent, numClusters, maxIters,
                               fuzziness, epsilon, fzMap, meanShiftRadius, seed, elkiParams, emNormFactor, emErrorLimit,
                               emKMeansIter, factorCorrection, offsetCorrection, centersFile, componentNames, labels,
                               clusterCenters, returnStats, presetColors, sortSpec, doLog, nThreads,
                               limitMinDiffTot, limitMinDiffMax, limitClustPix, limitRatSurf, dims,
                               clusterImagesPath);
    if (res[1] != null)
      res[1] = ((xBigArrDouble) res[1]).get(0L, (int) ((xBigArrDouble) res[1]).length);
    return res;
  }


  //-------------------------------------------------------------------------
  /***
   * runs the selected clustering method, joins clusters that fall below the given
   * limits, sorts the resulting clusters and builds the cluster label image
   * (colorized, or as statistic values if returnStats is set)
   * @param data     input data as xBigArrDouble2, or as xBigArrDouble[] if revData is set
   * @param noDataB  mask of valid pixels per frame, or null
   * @param method   0: k-means, 1: fuzzy C-means, 2: mean shift, 3: expectation-maximization,
   *                 4: minimal distance to predefined cluster centers, 5: already clustered,
   *                 6: k-means2, 7: ELKI
   * @return object array: label image, ranked fuzzy membership data, cluster sizes and the
   *         sorted cluster statistics, the parameter string, the color table (or statistic
   *         indices), and the number of clusters before joining
   */
  public static Object[] clusteringB(Object data, boolean[][] noDataB, boolean revData, int method,
                                     int statMode, int statComponent, int numClusters, int maxIters,
                                     double fuzziness, double epsilon, boolean fzMap, double meanShiftRadius,
                                     long seed, String elkiParams, double emNormFactor, double emErrorLimit, int emKMeansIter,
                                     boolean factorCorrection, boolean offsetCorrection, String centersFile,
                                     String[] componentNames, String[] labels, double[][] clusterCenters,
                                     boolean returnStats, int[] presetColors, String sortSpec,
                                     boolean doLog, int nThreads, double limitMinDiffTot, double limitMinDiffMax,
                                     int limitClustPix, double limitRatSurf, int[] dims, String clusterImagesPath)
  {
    xBigArrLong[] clustind = null;
    int[] compIndex = null;
    xBigArrDouble rankedMF = null;
    String clustPar = "";
    long startTime = System.currentTimeMillis();
    xBigArrDouble2 data2 = null;
    xBigArrDouble[] dataRev = null;
    // Only two input forms are accepted: xBigArrDouble2 with revData false, or xBigArrDouble[]
    // with revData true. Any other combination throws.
    if (!revData && data instanceof xBigArrDouble2)
    { data2 = (xBigArrDouble2) data;
    }
    else
    { if (!revData || !(data instanceof xBigArrDouble[]))
        throw new IllegalArgumentException("******** Error xClusterImage clustering: wrong data format");
      dataRev = (xBigArrDouble[]) data;
    }

    switch (method)
    { case 0: // k-means
      { clustPar = "K-means #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        KMeansB kMeans;
        if (!revData)
          kMeans = new xBenchmarkedKMeansB(data2, numClusters, maxIters, seed);
        else
          kMeans = new xBenchmarkedKMeansRevB(dataRev, numClusters, maxIters, seed);
        // The listener is a fresh instance bound to this run's KMeansB, so concurrent runs do not
        // share that state.
        xClusterImage listener = new xClusterImage();
        listener.mKMeansB = kMeans;
        listener.doLog = doLog;
        kMeans.addKMeansListener(listener);
        if (kMeans == null)
          throw new IllegalArgumentException("******** Error BenchmarkedKMeans failed");
        kMeans.run();
        ClusterB[] clusters = kMeans.getClusters();
        if (clusters == null)
          throw new IllegalArgumentException("******** Error getting clusters in KMeans failed");
        clustind = new xBigArrLong[clusters.length];
        for (int c = 0; c < clustind.length; c++)
          clustind[c] = clusters[c].getMemberIndexes();
        break;
      }
      case 1: // fuzzy C-means
      { clustPar = "fuzzy C-means #" + numClusters + ", fz=" + fuzziness + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        if (!revData)
        { xFuzzyCMeansClusteringB fcm = new xFuzzyCMeansClusteringB(data2, numClusters, maxIters, fuzziness, epsilon);
          fcm.setRandomSeed(seed);
          fcm.run();
          clustind = fcm.getAllMemberIndices(0);
          if (fzMap)
          { rankedMF = fcm.getRankedMFData(0);
            // Membership values are scaled by 255, so a full membership of 1.0 becomes 255.
            for (long k = 0L; k < rankedMF.length; k++)
              rankedMF.set(k, 255.0 * rankedMF.get(k));
          }
          break;
        }
        xFuzzyCMeansClusterRevB fcm = new xFuzzyCMeansClusterRevB(dataRev, numClusters, maxIters, fuzziness, epsilon);
        fcm.setRandomSeed(seed);
        fcm.run();
        clustind = fcm.getAllMemberIndices(0);
        if (fzMap)
        { rankedMF = fcm.getRankedMFData(0);
          for (long k = 0L; k < rankedMF.length; k++)
            rankedMF.set(k, 255.0 * rankedMF.get(k));
        }
        break;
      }
      case 2: // mean shift
      { clustPar = "mean shift r=" + meanShiftRadius + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        Object[] res;
        if (!revData)
          res = new xMeanShiftB().meanShiftClusterPercent(data2, meanShiftRadius, seed);
        else
          res = new xMeanShiftRevB().meanShiftClusterPercent(dataRev, meanShiftRadius, seed);
        clustind = (xBigArrLong[]) res[2];
        break;
      }
      case 3: // expectation-maximization
      { clustPar = "expectation-maximization #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        double[][] initCenters = (double[][]) null;
        int verbosity = -1;
        if (doLog)
          verbosity = 10;
        xBigArrInt clind;
        if (!revData)
        { xnExpectationMaximizationB.ps = ps;
          xnExpectationMaximizationB em = new xnExpectationMaximizationB(data2, numClusters, emNormFactor, initCenters,
                                            emKMeansIter, seed, maxIters, emErrorLimit, verbosity, nThreads);
          em.cluster();
          clind = em.clind;
          xBigArrDouble2 ppps = em.ppps;
          double[][] mues = em.mues;
          double[][][] vars = em.vars;
          double[] weights = em.weights;
          int iter = em.iter;
        }
        else
        { xnExpectationMaximizatRevB.ps = ps;
          xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB(dataRev, numClusters, emNormFactor, initCenters,
                                            emKMeansIter, seed, maxIters, emErrorLimit, verbosity, nThreads);
          em.cluster();
          clind = em.clind;
          xBigArrDouble[] ppps = em.ppps;
          double[][] mues = em.mues;
          double[][][] vars = em.vars;
          double[] weights = em.weights;
          int iter = em.iter;
        }
        // This turns one label per data element into one index list per cluster.
        clustind = xnExpectationMaximizationB.clind2clustind(clind);
        break;
      }
      case 4: // minimal distance to predefined cluster centers
      { clustPar = "minimizing the distance to cluster centers predefined in \"" + centersFile + "\"";
        if (doLog)
          ps.println(clustPar);
        if (clusterCenters == null)
          throw new IllegalArgumentException("******** Error missing cluster centers, please consider option '-cf'");
        Object[] res;
        if (!revData)
        { if (data2.get(0L).length != clusterCenters[0].length)
            throw new IllegalArgumentException("******** Error vector the number of source images for clustering "
                                               + data2.get(0L).length + " is not the "
                                               + "same as the vector dimension of " + "the cluster centers "
                                               + clusterCenters[0].length);
          res = clusterMinDistB(data2, componentNames, clusterCenters, factorCorrection, offsetCorrection, doLog);
        }
        else
        { if (dataRev.length != clusterCenters[0].length)
            throw new IllegalArgumentException("******** Error vector the number of source images for clustering "
                                               + dataRev.length + " is not the "
                                               + "same as the vector dimension of " + "the cluster centers "
                                               + clusterCenters[0].length);
          res = clusterMinDistB2(dataRev, componentNames, clusterCenters, factorCorrection, offsetCorrection, doLog);
        }
        clustind = (xBigArrLong[]) res[0];
        compIndex = (int[]) res[1];
        if (doLog && componentNames != null)
        { ps.println();
          ps.println("components:");
          ps.println("-----------");
          for (int c = 0; c < compIndex.length; c++)
            ps.println(componentNames[compIndex[c]]);
          ps.println();
        }
        break;
      }
      case 5: // images already clustered
      { clustPar = "assuming images to be already clustered";
        if (doLog)
          ps.println(clustPar);
        Object[] res;
        if (clusterImagesPath == null)
        { if (doLog)
            ps.println("read cluster just from coordinates");
          if (!revData)
            res = noClusteringB(data2);
          else
            res = noClusteringB2(dataRev);
        }
        else
        { if (doLog)
            ps.println("read cluster from external images");
          res = clusterFromFiles(clusterImagesPath, noDataB, dims);
        }
        clustind = (xBigArrLong[]) res[0];
        break;
      }
      case 6: // k-means2
      { clustPar = "k-means2 #" + numClusters + ", max=" + maxIters;
        if (doLog)
          ps.println("clustering " + clustPar);
        double[][] initCenters = (double[][]) null;
        int verbosity = -1;
        if (doLog)
          verbosity = 1;
        Object[] res;
        if (!revData)
        { xKmeansB.ps = ps;
          res = xKmeansB.cluster(data2, numClusters, initCenters, seed, maxIters, verbosity, nThreads);
        }
        else
        { xKmeansRevB.ps = ps;
          res = xKmeansRevB.cluster(dataRev, numClusters, initCenters, seed, maxIters, verbosity, nThreads);
        }
        xBigArrInt clind = (xBigArrInt) res[0];
        double[][] centers = (double[][]) res[1];
        int iterations = ((Integer) res[2]).intValue();
        clustind = xnExpectationMaximizationB.clind2clustind(clind);
        break;
      }
      case 7: // ELKI
      { clustPar = "ELKI clustering parameters \"" + elkiParams + "\"";
        if (doLog)
          ps.println(clustPar);
        xBigArrInt clind;
        if (!revData)
          clind = (xBigArrInt) xElkiClustering.clusterByElki(data2, elkiParams, doLog);
        else
          clind = (xBigArrInt) xElkiClustering.clusterByElki(dataRev, elkiParams, true, doLog);
        clustind = (xBigArrLong[]) transformToIndicesB(clind)[0];
        break;
      }
      default:
        break;
    }

    Object clusterData;
    if (!revData)
      clusterData = data2;
    else
      clusterData = dataRev;
    if (doLog)
      ps.println("clustering time: " + xTimer.calcDHMS(System.currentTimeMillis() - startTime));
    // This is the cluster count before any joins. It sets the log width and is returned as the
    // last result element.
    int numInitial = clustind.length;
    String params = clustPar + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax=" + limitMinDiffMax
                    + ", limitClustPix=" + limitClustPix + ", limitRatSurf=" + limitRatSurf;
    if (doLog)
    { ps.println("# clusters: " + clustind.length);
      ps.println("calculate mean values and standard deviations at " + Calendar.getInstance().getTime());
    }

    // Pixel indices are frame-major. With a 100 x 50 frame, pixel 12345 lies in frame 2 at offset
    // 2345.
    int pixPerFrame = dims[0] * dims[1];
    // maps data indices to pixel indices when only unmasked pixels were clustered
    xBigArrLong maskIndex = null;
    // Data element n is the n-th pixel marked true in noDataB, counting frame by frame and then
    // pixel by pixel. This table maps it back to the full pixel index. The scan order must match
    // the order in which the data were built.
    if (noDataB != null)
    { if (!revData)
        maskIndex = new xBigArrLong(data2.length);
      else
        maskIndex = new xBigArrLong(dataRev[0].length);
      long pos = 0L;
      for (int f = 0; f < noDataB.length; f++)
        for (int p = 0; p < noDataB[f].length; p++)
          if (noDataB[f][p])
            maskIndex.set(pos++, p + f * pixPerFrame);
    }

    // repeatedly join the cluster that violates a limit most with its nearest neighbor
    double[] ratSurf = null;
    int joinCount = 0;
    double[][] means;
    double[][] sdevs;
    int joinFrom;
    do
    { Object[] devs = calcMinDeviationsB(clusterData, revData, clustind, statMode, statComponent, returnStats, dims, ratSurf, maskIndex);
      means = (double[][]) devs[0];
      sdevs = (double[][]) devs[1];
      double[] minDiffTot = (double[]) devs[2];
      int[] nearestTot = (int[]) devs[3];
      double[] minDiffMax = (double[]) devs[4];
      int[] nearestMax = (int[]) devs[5];
      int[] devIndA = (int[]) devs[6];
      int[] devIndB = (int[]) devs[7];
      long[] sizes = (long[]) devs[8];
      ratSurf = (double[]) devs[9];
      // On the first pass no surface ratios exist yet. Zeros never exceed a non-negative
      // limitRatSurf, so they cannot trigger a join.
      if (ratSurf == null)
        ratSurf = new double[clustind.length];
      // The deviation step may return a changed cluster list, so it replaces clustind before any
      // index into it is used.
      clustind = (xBigArrLong[]) devs[10];
      double bestTot = Double.MAX_VALUE;
      double bestMax = Double.MAX_VALUE;
      long bestSize = Long.MAX_VALUE;
      double bestRat = 0.0;
      joinFrom = -1;
      int joinTo = -1;
      // Letters stored as ints record why a join was chosen: 's' surface ratio, 'n' pixel count,
      // 't' total difference, 'm' maximum difference.
      int joinReason = ' ';
      // Each criterion keeps its own best value, but they all write the same joinFrom and joinTo.
      // The last assignment made in the scan wins. A later cluster, or a later test on the same
      // cluster, replaces an earlier choice.
      for (int c = 0; c < clustind.length; c++)
      { if (ratSurf[c] > limitRatSurf && ratSurf[c] > bestRat)
        { bestRat = ratSurf[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 's';
        }
        if (sizes[c] < limitClustPix && sizes[c] < bestSize)
        { bestSize = sizes[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 'n';
        }
        if (minDiffTot[c] < limitMinDiffTot && minDiffTot[c] < bestTot)
        { bestTot = minDiffTot[c];
          joinFrom = c;
          joinTo = nearestTot[c];
          joinReason = 't';
        }
        if (minDiffMax[c] < limitMinDiffMax && minDiffMax[c] < bestMax)
        { bestMax = minDiffMax[c];
          joinFrom = c;
          // Only the maximum-difference criterion joins to nearestMax. All the others join to
          // nearestTot.
          joinTo = nearestMax[c];
          joinReason = 'm';
        }
      }
      // One pair is merged per pass. The statistics are then recomputed from scratch, because the
      // cluster indices have shifted. The loop ends on the first pass where no cluster violates
      // any limit.
      if (joinFrom >= 0)
      { joinCount++;
        if (doLog)
        { int width = (int) Math.ceil(Math.log(numInitial + 0.0001) / Math.log(10.0));
          // The log prints eight joins per line, with a header before the first.
          if (joinCount == 1)
            xFormat.printf("join clusters:\n%" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else if (joinCount % 8 == 0)
            xFormat.printf(", %" + width + "d - %" + width + "d (%s)\n",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else if (joinCount % 8 == 1)
            xFormat.printf("%" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
          else
            xFormat.printf(", %" + width + "d - %" + width + "d (%s)",
                           new xParam().put(joinFrom).put(joinTo).put((char) joinReason));
        }
        // The merged cluster holds the members of joinFrom followed by the members of joinTo.
        // Member order is not otherwise kept.
        xBigArrLong merged = new xBigArrLong(clustind[joinFrom].length + clustind[joinTo].length);
        long pos = 0L;
        for (long k = 0L; k < clustind[joinFrom].length; k++)
          merged.set(pos++, clustind[joinFrom].get(k));
        for (long k = 0L; k < clustind[joinTo].length; k++)
          merged.set(pos++, clustind[joinTo].get(k));
        xBigArrLong[] joined = new xBigArrLong[clustind.length - 1];
        double[] joinedRat = new double[clustind.length - 1];
        int[] joinedComp = new int[clustind.length - 1];
        int n = 0;
        for (int c = 0; c < clustind.length; c++)
        { if (c != joinFrom && c != joinTo)
          { joined[n] = clustind[c];
            joinedRat[n] = ratSurf[c];
            if (compIndex != null)
              joinedComp[n] = compIndex[c];
            n++;
          }
        }
        // The merged cluster always goes last, so every cluster after the removed pair moves down
        // by one or two positions.
        joined[n] = merged;
        clustind = joined;
        ratSurf = joinedRat;
        if (compIndex != null)
        { joinedComp[n] = compIndex[joinTo];
          compIndex = joinedComp;
        }
      }
    } while (joinFrom >= 0);
    if (doLog && joinCount > 0)
      ps.println();

    // Sorting reorders every per-cluster array together, so index c means the same cluster in all
    // sorted results.
    Object[] sorted = sortClustDataB(sortSpec, means, sdevs, ratSurf, compIndex, clustind, clusterData, revData,
                                     returnStats, statMode, statComponent);
    int[] sortOrder = (int[]) sorted[0];
    double[][] sortedMeans = (double[][]) sorted[1];
    double[][] sortedSdevs = (double[][]) sorted[2];
    double[] sortedVal3 = (double[]) sorted[3];
    int[] sortedInd4 = (int[]) sorted[4];
    double[] sortedVal5 = (double[]) sorted[5];
    int[] sortedInd6 = (int[]) sorted[6];
    int[] sortedInd7 = (int[]) sorted[7];
    int[] sortedComp = (int[]) sorted[8];
    long[] sortedSizes = (long[]) sorted[9];
    double[] sortedRatSurf = (double[]) sorted[10];
    int[] sortedInd11 = (int[]) sorted[11];
    xBigArrLong[] sortedClustind = (xBigArrLong[]) sorted[12];

    // The memberships cover the clustered pixels only; masked-out pixels get 0.
    if (rankedMF != null && maskIndex != null)
    { xBigArrDouble gridMF = new xBigArrDouble((long) dims[2] * pixPerFrame);
      for (long k = 0L; k < maskIndex.length; k++)
        gridMF.set(maskIndex.get(k), rankedMF.get(k));
      rankedMF = gridMF;
    }
    int[][] labelMap = new int[dims[2]][pixPerFrame];
    for (int c = 0; c < sortedClustind.length; c++)
    { xBigArrLong members = sortedClustind[c];
      if (noDataB == null)
      { for (long k = 0L; k < members.length; k++)
        { long pix = members.get(k);
          // Labels start at 1, so 0 is left for pixels that belong to no cluster.
          labelMap[(int) (pix / pixPerFrame)][(int) (pix % pixPerFrame)] = c + 1;
        }
      }
      else
      { for (long k = 0L; k < members.length; k++)
        { long pix = maskIndex.get(members.get(k));
          // With a mask, member indices count only valid pixels and must be translated first.
          labelMap[(int) (pix / pixPerFrame)][(int) (pix % pixPerFrame)] = c + 1;
        }
      }
    }

    if (returnStats)
    { if (statMode != 4)
      { int[] statIndex = new int[sortedMeans.length];
        for (int c = 0; c < statIndex.length; c++)
          statIndex[c] = (int) sortedMeans[c][0];
        double[][] statMap = new double[labelMap.length][labelMap[0].length];
        for (int f = 0; f < labelMap.length; f++)
          for (int p = 0; p < labelMap[f].length; p++)
            if (noDataB == null || noDataB[f][p])
              statMap[f][p] = sortedMeans[labelMap[f][p] - 1][statComponent];
        return new Object[] {statMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                             sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, statIndex, sortedInd11,
                             new Integer(numInitial)};
      }
      // Statistic mode 4 maps each pixel to the component index of its cluster instead of a mean
      // value.
      int[][] compMap = new int[labelMap.length][labelMap[0].length];
      for (int f = 0; f < labelMap.length; f++)
        for (int p = 0; p < labelMap[f].length; p++)
          if (noDataB == null || noDataB[f][p])
            compMap[f][p] = sortedComp[labelMap[f][p] - 1];
      return new Object[] {compMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                           sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, sortedComp, sortedInd11,
                           new Integer(numInitial)};
    }

    int[] colorTable;
    // Above 255 clusters a different color generator is used.
    if (sortedClustind.length > 255)
      colorTable = xRandomRGB.ncolorTable(sortedClustind.length, 0.3);
    else
      colorTable = xRandomRGB.colorTable(sortedClustind.length, 20.0, 95.0);
    int[] colors = new int[sortedClustind.length];
    System.arraycopy(colorTable, 0, colors, 0, colors.length);
    // Preset colors replace the leading entries only. Extra presets beyond the cluster count are
    // ignored, and missing ones keep the generated colors.
    if (presetColors != null)
      System.arraycopy(presetColors, 0, colors, 0,
                       presetColors.length < sortedClustind.length ? presetColors.length : sortedClustind.length);
    int[][] rgbMap = xRandomRGB.colorizeLabels(labelMap, colors);
    return new Object[] {rgbMap, rankedMF, sortedSizes, sortedRatSurf, sortedMeans, sortedSdevs, sortedVal3,
                         sortedInd4, sortedVal5, sortedInd6, sortedInd7, params, colors, sortedInd11,
                         new Integer(numInitial)};
  }



    /**
     * Assigns each row of arr (one point per row, one value per column) to the centroid in cent
     * with the smallest squared distance. Returns {int[][] point indices per cluster, int[]
     * clnames or null}; every point lands in exactly one list, in ascending order.
     */
    public static Object[] clusterMinDist(double[][] arr, String[] pgr, double[][] cent, boolean scl,
                                          boolean is_cent,
                                          boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        // pgr labels the centroids; consecutive equal labels merge into one output cluster, so it
        // must be grouped (equal names adjacent) and as long as cent. Example: {"a","a","b"} gives
        // clcount 2, pgr2cl_id {0,0,1}, clnames {0,2}.
        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            // clnames holds, per merged cluster, the index of its first centroid in cent, not the
            // label string itself.
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        // Initial capacity is an even share of the points; lists grow on demand below. With more
        // clusters than points this is zero-length, which the doubling cannot grow.
        int[][] clust_p = new int[clcount][arr.length / clcount];
        int[] ii = new int[clcount];
        for(int p=0; p < arr.length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;	

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                // With scl the centroid is first fitted to the point by least-squares scale sk =
                // <c,x>/<c,c>, so only the shape counts. An all-zero centroid gives 0/0 = NaN and
                // then never wins, since NaN < minnorm is false.
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * arr[p][j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                // With is_cent the mean offset between scaled centroid and point is removed too.
                // Example: c={1,1}, x={3,5}, sk=4, dk=(1-1)/2=0... with scl off, sk=1,
                // dk=((1-3)+(1-5))/2=-3, residuals {3-1-3, 5-1-3} = {-1,1}, norm 2.
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - arr[p][j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(arr[p][j] - cent[c][j] * sk + dk, 2);
                }

                // Strict comparison keeps the lowest centroid index on ties; if every norm is NaN
                // the point falls to centroid 0.
                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            // Maps the centroid index to its merged cluster; must happen before the list is
            // chosen, since clust_p has clcount slots, not cent.length.
            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                int la = 2 * clust_p[mini].length;
                if (la > Integer.MAX_VALUE) la = Integer.MAX_VALUE;
                int[] tp = new int[la];
                for (int i=0; i < clust_p[mini].length; i++) tp[i] = clust_p[mini][i];
                clust_p[mini] = tp;
            }
            clust_p[mini][ii[mini]++] = p;
        }

        // Trims each list to its used length so the caller can use .length as the member count.
        for (int i=0; i < clust_p.length; i++) {
            int[] tp = new int[ii[i]];
            for (int j=0; j < ii[i]; j++) tp[j] = clust_p[i][j];
            clust_p[i] = tp;
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDist




    /**
     * Same as clusterMinDist, but arr is transposed: arr[j][p] is dimension j of point p, so the
     * point count is arr[0].length.
     */
    public static Object[] clusterMinDist2(double[][] arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        int[][] clust_p = new int[clcount][arr[0].length / clcount];
        int[] ii = new int[clcount];
        for(int p=0; p < arr[0].length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;	

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * arr[j][p];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - arr[j][p];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(arr[j][p] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                int la = 2 * clust_p[mini].length;
                if (la > Integer.MAX_VALUE) la = Integer.MAX_VALUE;
                int[] tp = new int[la];
                for (int i=0; i < clust_p[mini].length; i++) tp[i] = clust_p[mini][i];
                clust_p[mini] = tp;
            }
            clust_p[mini][ii[mini]++] = p;
        }

        for (int i=0; i < clust_p.length; i++) {
            int[] tp = new int[ii[i]];
            for (int j=0; j < ii[i]; j++) tp[j] = clust_p[i][j];
            clust_p[i] = tp;
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDist2




    /**
     * Same as clusterMinDist for an xBigArrDouble2 whose get(p) yields the whole point p, with
     * long point indices so counts may pass the int range. Returns {xBigArrLong[], clnames}.
     */
    public static Object[] clusterMinDistB(xjava.utilities.xBigArrDouble2 arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xjava.utilities.xBigArrLong[] clust_p = new xjava.utilities.xBigArrLong[clcount];
        for (int i=0; i<clust_p.length; i++) {
            clust_p[i] = new xjava.utilities.xBigArrLong(arr.length / clcount);
        }
        long[] ii = new long[clcount];
        for(long p=0; p < arr.length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;
            double[] a = arr.get(p);

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * a[j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - a[j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(a[j] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                // Doubling keeps the number of regrowths logarithmic in the list length.
                clust_p[mini].redim(2 * clust_p[mini].length);
            }
            clust_p[mini].set(ii[mini]++, p);
        }

        for (int i=0; i < clust_p.length; i++) {
            // Shrinks each list to its member count, mirroring the trimming in clusterMinDist.
            clust_p[i].redim(ii[i]);
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDistB




    /**
     * Long-index variant with one xBigArrDouble per dimension; point p is gathered across all
     * arr[i] before distances are taken, so all must be the same length.
     */
    public static Object[] clusterMinDistB2(xjava.utilities.xBigArrDouble[] arr, String[] pgr, double[][] cent, boolean scl,
                                         boolean is_cent,
                                         boolean verbose) {
        if (verbose) ps.println("extract unique cluster names");
        int[] pgr2cl_id = null;	
        int[] clnames = null;
        int clcount = cent.length;

        if (pgr != null) {
            pgr2cl_id = new int[pgr.length];
            int[] p2id = new int[pgr.length];
            clcount = 1; p2id[0] = 0;
            for (int i=1; i<pgr.length; i++) {
                if (!pgr[i].equals(pgr[i-1])) {
                    p2id[clcount++] = i;
                }
                pgr2cl_id[i] = clcount-1;
            }
            int[] clnm = new int[clcount];
            System.arraycopy(p2id, 0, clnm, 0, clcount);
            clnames = clnm;
        }
        if (verbose) ps.println("assign coordinates to their closest cluster");

        xjava.utilities.xBigArrLong[] clust_p = new xjava.utilities.xBigArrLong[clcount];
        for (int i=0; i<clust_p.length; i++) {
            clust_p[i] = new xjava.utilities.xBigArrLong(arr[0].length / clcount);
        }
        long[] ii = new long[clcount];
        for(long p=0; p < arr[0].length; p++) {
            double minnorm = Double.MAX_VALUE;
            int mini = 0;
            // Buffer is fresh per point, holding one value per dimension in arr.
            double[] a = new double[arr.length];
            for (int i=0; i<arr.length; i++) {
                a[i] = arr[i].get(p);
            }

            for (int c=0; c < cent.length; c++) {
                double sk = 1.;
                if (scl) {
                    double top = 0, bottom = 0;
                    for (int j=0; j < cent[c].length; j++) {
                        top += cent[c][j] * a[j];
                        bottom += Math.pow(cent[c][j], 2);
                    }
                    sk = top / bottom;
                }
                double dk = 0.;
                if (is_cent) {
                    for (int j=0; j < cent[c].length; j++) {
                        dk += cent[c][j] * sk - a[j];
                    }
                    dk /= cent[c].length;
                }
                double norm = 0.;
                for (int j=0; j < cent[c].length; j++) {
                    norm += Math.pow(a[j] - cent[c][j] * sk + dk, 2);
                }

                if (norm < minnorm) {
                    minnorm = norm;
                    mini = c;
                }
            }
            if (verbose && p % 10000 == 0) ps.println("pixel No. " + p + ": mindist = " + Math.sqrt(minnorm)
                                                     );

            if (pgr != null) mini = pgr2cl_id[mini];

            // redim if necessary
            if (ii[mini] >= clust_p[mini].length - 1) {
                clust_p[mini].redim(2 * clust_p[mini].length);
            }
            clust_p[mini].set(ii[mini]++, p);
        }

        for (int i=0; i < clust_p.length; i++) {
            clust_p[i].redim(ii[i]);
        }

        return new Object[] {clust_p, clnames};
    } // clusterMinDistB2




    /**
     * Groups points, one per row, by their exact combination of values across columns, with no
     * centroids. Returns the same {indices per group, codes} pair as transformToIndices.
     */
    public static Object[] noClustering(double[][] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        int[][] ii = new int[arr[0].length][];
        for (int i=0; i<ii.length; i++) {
            double[] a = new double[arr.length];
            for (int j=0; j<a.length; j++) {
                a[j] = arr[j][i];
            }
            // Per column, tmp[1] gives each value's index among that column's unique values.
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a);
            double[] ur = (double[])tmp[0];
            ii[i] = (int[])tmp[1];
            // ur2 is the largest unique count over all columns, used as a common radix so each
            // column gets its own digit.
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int[] cl = new int[arr.length];
        // Builds the code sum ii[i][k]*ur2^(i+1). Example: ur2=3, indices {2,1} give 2*3 + 1*9 =
        // 15. With many columns or values the int product can overflow and distinct combinations
        // may share a code.
        for (int i=0, j=1; i<ii.length; i++) {
            j *= ur2;
            for (int k=0; k<cl.length; k++) {
                cl[k] += ii[i][k] * j;
            }
        }

        return xClusterImageF.transformToIndices(cl);
    } // noClustering




    /**
     * Transposed form of noClustering: arr[i] is one dimension, arr[i][k] its value at point k.
     */
    public static Object[] noClustering2(double[][] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        int[][] ii = new int[arr.length][];
        for (int i=0; i<ii.length; i++) {
            double[] a = new double[arr[i].length];
            for (int j=0; j<a.length; j++) {
                a[j] = arr[i][j];
            }
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a);
            double[] ur = (double[])tmp[0];
            ii[i] = (int[])tmp[1];
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int[] cl = new int[arr[0].length];
        for (int i=0, j=1; i<ii.length; i++) {
            j *= ur2;
            for (int k=0; k<arr[i].length; k++) {
                cl[k] += ii[i][k] * j;
            }
        }

        return xClusterImageF.transformToIndices(cl);
    } // noClustering2




    /**
     * Long-index form of noClustering over an xBigArrDouble2; column count is taken from point 0,
     * so all points must have that width.
     */
    public static Object[] noClusteringB(xjava.utilities.xBigArrDouble2 arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        xjava.utilities.xBigArrInt[] ii = new xjava.utilities.xBigArrInt[arr.get(0l).length];
        for (int col=0; col<ii.length; col++) {
            xjava.utilities.xBigArrDouble a = new xjava.utilities.xBigArrDouble(arr.length);
            for (long row = 0; row<arr.length; row++) {
                a.set(row, arr.get(row, col));
            }
            // The unique-index result comes back as int[][] and is wrapped to keep long indexing.
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(a.get());

            double[] ur = (double[])tmp[0];
            ii[col] = new xjava.utilities.xBigArrInt((int[][])tmp[1]);
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        // Same radix coding as noClustering, with the same int overflow limit on j and the codes.
        int j = 1;
        xjava.utilities.xBigArrInt cl = new xjava.utilities.xBigArrInt(arr.length);
        for (int i=0; i<ii.length; i++) {
            j *= ur2;
            for (long k=0; k<arr.length; k++) {
                cl.set(k, cl.get(k) + ii[i].get(k) * j);
            }
        }

        return xClusterImageF.transformToIndicesB(cl);
    } // noClusteringB




    /**
     * Long-index form of noClustering2, one xBigArrDouble per dimension, all of equal length.
     */
    public static Object[] noClusteringB2(xjava.utilities.xBigArrDouble[] arr) {
        // extract unique fields and index per dim
        int ur2 = 0;
        xjava.utilities.xBigArrInt[] ii = new xjava.utilities.xBigArrInt[arr.length];
        for (int i=0; i<ii.length; i++) {
            Object[] tmp = xjava.utilities.xUnique.getUniqueInd(arr[i].get());
            double[] ur = (double[])tmp[0];
            ii[i] = new xjava.utilities.xBigArrInt((int[][])tmp[1]);
            ur2 = ur.length > ur2 ? ur.length : ur2;
        }

        int j = 1;
        xjava.utilities.xBigArrInt cl = new xjava.utilities.xBigArrInt(arr[0].length);
        for (int i=0; i<ii.length; i++) {
            j *= ur2;
            for (long k=0; k<arr[i].length; k++) {
                cl.set(k, cl.get(k) + ii[i].get(k) * j);
            }
        }

        return xClusterImageF.transformToIndicesB(cl);
    } // noClusteringB2




    /**
     * Turns a per-point code array into {int[][] point indices per distinct code, int[] distinct
     * codes}; cp[i] lists the points whose code is clreal[i], in ascending order.
     */
    public static Object[] transformToIndices(int[] cl) {
        // prepare cluster names and indices, used by several methods
        Object[] tmp = xjava.utilities.xUnique.getUniqueInd(cl);
        int[] clreal = (int[])tmp[0];
        int[] clind = (int[])tmp[1];

        int[][] cp = new int[clreal.length][];
        // One scan of all points per distinct code, so the cost is codes times points; each buffer
        // starts at full length and is trimmed to k.
        for (int i=0; i<clreal.length; i++) {
            cp[i] = new int[clind.length];
            int k = 0;
            for (int j=0; j<clind.length; j++) {
                if (clind[j] == i) cp[i][k++] = j;
            }
            int[] t = new int[k];
	            System.arraycopy(cp[i], 0, t, 0, k);
            cp[i] = t;
        }
        int tot = clreal.length;

        return new Object[] {cp, clreal};
    } // transformToIndices




    /**
     * Long-index form of transformToIndices, returning {xBigArrLong[], int[] codes}.
     */
    public static Object[] transformToIndicesB(xjava.utilities.xBigArrInt cl) {
        // prepare cluster names and indices, used by several methods
        Object[] tmp = xjava.utilities.xUnique.getUniqueInd(cl.get());
        int[] clreal = (int[])tmp[0];
        xjava.utilities.xBigArrInt clind = new xjava.utilities.xBigArrInt((int[][])tmp[1]);

        xjava.utilities.xBigArrLong[] cp = new xjava.utilities.xBigArrLong[clreal.length];
        for (int i=0; i<clreal.length; i++) {
            cp[i] = new xjava.utilities.xBigArrLong(clind.length);
            long k = 0;
            for (long j=0; j<clind.length; j++) {
                if (clind.get(j) == i) cp[i].set(k++, j);
            }
            // Shrinks to the members found, as the arraycopy trim does above.
            cp[i].redim(k);
        }
        int tot = clreal.length;

        return new Object[] {cp, clreal};
    } // transformToIndicesB




    /**
     * Loads a predefined cluster raster from clfile and groups its voxels by value via
     * transformToIndices. A directory is read as a volume, anything else as a single image.
     */
    public static Object[] clusterFromFiles(String clfile, boolean[] actp, int[] dims) {
        // load it
        // if predefined cluster file must have same structure
        int[] clrast = null;
        if (new File(clfile).isDirectory()) {
            Object[] oo = xjava.file.xImageVolIO.readVolX(clfile);
            // int data is used directly and float data converted; any other type leaves clrast
            // null and fails further on.
            if (oo[0] instanceof int[]) clrast = (int[])oo[0];
            else if (oo[0] instanceof float[]) clrast = xjava.utilities.xConvertArr.arr2int((float[])oo[0]);
            int dim0 = ((int[])oo[1])[0], dim1 = ((int[])oo[1])[1], dim2 = ((int[])oo[1])[2];
            // Sizes are checked only when dims is given; a mismatch throws rather than mixing
            // grids.
            if (dims != null && (dim0 != dims[0] || dim1 != dims[1] || dim2 != dims[2]))
                throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size ("
                                                   + dim0 + ", " + dim1 + ", " + dim2 + ") than maps ("
                                                   + dims[0] + ", " + dims[1] + ", " + dims[2] + ")********");
        }                                                                                                                    else {
            Object[] oo = xjava.file.xImageVolIO.readImaX(clfile);
            if (oo[0] instanceof int[]) clrast = (int[])oo[0];
            else if (oo[0] instanceof float[]) clrast = xjava.utilities.xConvertArr.arr2int((float[])oo[0]);
            // For a single image the size check expects dims[2] to be 1.
            int dim0 = ((int[])oo[1])[0], dim1 = ((int[])oo[1])[1], dim2 = ((int[])oo[2])[1];
            if (dims != null && (dim0 != dims[0] || dim1 != dims[1] || 1 != dims[2]))
                throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + clfile
                                                   + "\" with other size" 
                                                   + " (" + dim0 + ", " + dim1 + ") than "
                                                   + "maps (" + dims[0] + ", " + dims[1] + ")********");
        }

        // actp keeps only masked-in voxels, in order, so the returned indices count active voxels,
        // not raster positions; the mask must match the raster length.
        if (actp != null) {
            if (actp.length != clrast.length) throw new IllegalArgumentException("******** Error clustering: mask "
                                                                + actp.length + "has not the same length as images "
                                                                + clrast.length + " ********");
            int[] t = new int[clrast.length];
            int k = 0;
            for (int i=0; i<actp.length; i++) {
                if (actp[i]) t[k++] = clrast[i];
            }
            clrast = new int[k];
            System.arraycopy(t, 0, clrast, 0, clrast.length);
        }
        return transformToIndices(clrast);
    } // clusterFromFiles



	/** Klassifiziere Bild aus file-Name */
	public static Object[] clusterFromFiles(String sFileName, boolean[][] aMask, int[] aBildDim){
		// A directory is read as a volume, one row per slice; any other path is read as a single
		// 2D image.
		if(new File(sFileName).isDirectory()){
			Object[] oGet = xImageVolIO.nreadVolX(sFileName);
			int[][] iObj = null;
			xBigArrInt xba = null;
	        // Only int and float data are converted; any other type leaves iObj null and the mask
	        // check below fails on it.
	        if(oGet[0] instanceof int[][]){
	        	iObj  = (int[][]) oGet[0];
	        }else if(oGet[0] instanceof float[][]){
	        	iObj = xConvertArr.arr22int((float[][])oGet[0]);
	        }
	        // The header in oGet[1] gives the size as x, y, z.
	        int iLenX = ((int[])oGet[1])[0];
	        int iLenY = ((int[])oGet[1])[1];
	        int iLenZ = ((int[])oGet[1])[2];
	        
	        // Passen Dimensionen der File zusammen?
	        if(aBildDim != null){
				// The cluster volume has to match the map size exactly in all three axes.
				if (iLenX != aBildDim[0] || iLenY != aBildDim[1]	|| iLenZ != aBildDim[2]){
					throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size"  
							+ " (" + iLenX + ", " + iLenY +  ", " + iLenZ+ ") than maps" 
							+ " (" + aBildDim[0] + ", " + aBildDim[1] +  ", " + aBildDim[2] + ")"
							+ "********");  
				}        	
	        }
	        
	        // Wenn Maske benutzt wird, dann reduziere Daten um gemaskte Bildpunkte
	        if (aMask != null && (aMask.length==0 || aMask[0] != null) ){
			    // check dimension of mask
				if(aMask.length != iObj.length || (aMask.length>0 && aMask[0].length != iObj[0].length)  ){
					// The two messages differ only because aMask[0] cannot be read when the mask
					// has no rows.
					if(aMask.length>0){
						throw new IllegalArgumentException(	"******** Error clustering: mask (" + aMask.length + ", " + aMask[0].length 
								+ ") has not " + "the same length as images (" 
								+ iObj.length + ", " + iObj[0].length + ") ********"  );
					}else{
						throw new IllegalArgumentException("******** Error clustering: mask "	+ aMask.length 
								+ " has " + "not the same length as images " + iObj.length + " ********");  
					}
				}
		        // Große Volumenmatrix verkleinern 
				xba = new xBigArrInt((long) iObj.length * iObj[0].length);
				long zi = 0; 
				// Keeps voxels row by row in mask order, so index zi in the reduced array is the
				// running count of true entries before it; for example, a 2x2 mask
				// {true,false},{false,true} keeps iObj[0][0] as 0 and iObj[1][1] as 1.
				for(int k=0; k<aMask.length;k++)for(int m=0; m<aMask[k].length;m++){
					if(aMask[k][m] == true)xba.set(zi++, iObj[k][m]);				
				}
				// Trims the array to the number of kept voxels, so later code sees only masked
				// data.
				xba.redim(zi);
	        }
	        else xba = new xBigArrInt(iObj);
	        
	        return xClusterImageF.transformToIndicesB(xba);
						
		}else{
			int[] iImages = null;
			
			Object[] oGet = xImageVolIO.readImaX(sFileName);
	        if(oGet[0] instanceof int[]){
	        	iImages = (int[]) oGet[0];
	        }else if(oGet[0] instanceof float[]){
	        	iImages = xConvertArr.arr2int((float[]) oGet[0]);
	        }
	        int iLenX = ((int[])oGet[1])[0];
	        int iLenY = ((int[])oGet[1])[1];
	        // The depth comes from the second header entry, oGet[2], not oGet[1] as in the
	        // directory branch; the dimension check below compares the file against a depth of
	        // exactly 1.
	        int iLenZ = ((int[])oGet[2])[1];
	        
	        // Passen Dimensionen der File zusammen?
	        if(aBildDim != null){
				if (iLenX != aBildDim[0] || iLenY != aBildDim[1]	|| 1 != aBildDim[2]){
					throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + sFileName + "\" with other size" 
							+ " (" + iLenX + ", " + iLenY + ") than " + "maps" 
							+ " (" + aBildDim[0] + ", " + aBildDim[1] + ")" + "********");  
				}        	
	        }
	        
	        // Wenn Maske benutzt wird, dann reduziere Daten um gemaskte Bildpunkte
	        if (aMask != null){
			    // check dimension of mask 
				if (aMask[0].length != iImages.length){ 
					throw new IllegalArgumentException("******** Error clustering: mask "	+ aMask[0].length 
							+ "has " + "not the same length as " + "images " + iImages.length + " ********");  
				}
		        // Große Volumenmatrix verkleinern 
				int[] iImages2ImagesRed = new int[iImages.length];
				int nImagesRed = 0;
				// Only the first mask row is read, so a 2D image mask is expected as a single row
				// whose length matches the pixel count.
				for(int i=0; i<aMask[0].length; i++){
					if(aMask[0][i] == true){
						iImages2ImagesRed[nImagesRed] = iImages[i];
						nImagesRed++;
					}
	
				}
				// Shrinks to the kept pixels in mask order; with an all-false mask row the result
				// is empty and still goes to transformToIndicesB.
				iImages = new int[nImagesRed]; // iImages natürlich verkleinern
				for(int i=0; i<iImages.length; i++) iImages[i] = iImages2ImagesRed[i];
				
		        
	        }

	        return xClusterImageF.transformToIndicesB(new xBigArrInt(iImages));
		}
		
				
	}

	/** Berechnet die Mittelwerte der Gruppen und bestimmt die beiden naechsten Clusters 
	 * von jedem Cluster. Berechnet auch Farbe jedes Clusters.
	 *
	 * @param aObj      - 2 Dimensionale Matrix, auf der die Berechnung gemacht wird
	 * @param bTransposeaObj - Beeinflusst aObj; aObj ist transponiert.
	 * @param iGroups   - Array mit Clusterzugehoerigkeit.
	 * @param iFeatures - Anzahl Features; nur bei 4 werden die Farben berechnet
	 * @param nFeaturesOffset - Index des ersten Farb-Features (Rot) in aObj
	 * @param bCalcColorGroups - Flag. Wenn true werden auch die Farben berechnet.
	 * @param iBildDim - Bilddimensionen (x, y, z), oder null
	 * @param dRatioSurface1 - Surface Ratios; wenn null, werden sie fuer alle Cluster berechnet, sonst nur fuer den letzten
	 *
	 * Liefert ein Object []  mit folgendem Inhalt zurueck.: 
	 * Vektoren (Laenge = Anzahl Cluster) mit:
	 * 0. Mittelwerte aller Features, 
	 * 1. Standard Deviation aller Features, 
	 * 2. kuerzeste Distanz der Mittelwerte,
	 * 3. Index des Clusters mit kuerzester Distanz, 
	 * 4. kuerzester Abstand zwischen homogenen Features Bilder (Intensitaetwerte- nicht Distanzen !)
	 * 5. Indixces der Cluster mit kuerzester Distanz in den Homogenen Features Images,
	 * 6. Feature Nummer im Feauture Array, wird nur bei minimal homogeniem Feature verwendet!
	 * 7. Farbe aller Cluster
	 * 8. Groesse aller Cluster
	 * 9. Surface Ratio jedes Clusters
	 * 10. Groups aller Cluster
	 */
	public static Object[] calcMinDeviations(double[][] aObj, boolean bTransposeaObj, int[][] iGroups, int iFeatures, int nFeaturesOffset, 
			boolean bCalcColorGroups, int[] iBildDim, double[] dRatioSurface1){
		// With bTransposeaObj, aObj is indexed [feature][object]; otherwise it is
		// [object][feature] and the feature count is the row length of aObj[0], which needs at
		// least one row.
		int M = aObj.length;		// Anzahl Objekte in aObj == Anzahl Feature
		if(! bTransposeaObj) M = aObj[0].length;
		int N = iGroups.length;
		double [][] dMeanFeaturePerCluster  	= new double[N][M];
		double [][] dStandardDevPerFeature  	= new double[N][M];		
		double [] dShortestDistM = new double[N];
		// Starts at MAX_VALUE so the first other cluster always replaces it; with N == 1 it stays
		// at MAX_VALUE and the index stays 0.
		Arrays.fill(dShortestDistM, Double.MAX_VALUE);
		int [] iShortestDist_i = new int[N];
		double [] dHomFeatDistM = new double[N];
        Arrays.fill(dHomFeatDistM, Double.MAX_VALUE);
        int [] iHomFeatDist_i = new int[N];
        int [] iMinHomFeature_FeatureNumber = new int [N];
        int [] iClusterColorsRGB;
        int [] iGroupSize 			= new int[N];
		
		// Bestimme Mittelwert und Standard Derivation pro Gruppe
		if(!bTransposeaObj){
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				int[] iGroup_K = iGroups[i];
				double[] dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					// A fresh buffer for each feature holds this cluster's values for that feature
					// alone, so each mean and deviation covers one feature within one cluster.
					dMsg_K 	= new double[iGroup_K.length];							
					for(int k=0; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K[k] += aObj[iGroup_K[k]][h];
					}
					// An empty group gives a zero-length buffer here, and the result then depends
					// on how xStatistics handles no values.
					double [] dMeanStdDev = xStatistics.meanStdDev(dMsg_K);
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}else{	
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				int[] iGroup_K = iGroups[i];
				double[] dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new double[iGroup_K.length];							
					for(int k=0; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K[k] += aObj[h][iGroup_K[k]];
					}
					double [] dMeanStdDev = xStatistics.meanStdDev(dMsg_K);
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}
			
		// Bestimme den kleinsten Abstand zweier cluster, oder den grossten identischen Wert
		for(int i=0; i<N; i++){
			double [] dDist = new double[N];				// dDist[x] = Distanz zwischen Cluster i und Cluster x
			double [] dHomFeatDist = new double[N];	
	        double dDist_Pow1=0;
			int [] iMinHomFeature_FtNm = new int [N];
			
			for(int j=0; j<N; j++){						// wiederhole das Gleiche fuer jeden Cluster
				for(int k=0; k<dMeanFeaturePerCluster[i].length; k++){		// summiere alle quadrierte, gerichtete Komponenten auf
					dDist_Pow1 = dMeanFeaturePerCluster[i][k] - dMeanFeaturePerCluster[j][k];			
					// Squared differences are summed over all features; the root below gives the
					// Euclidean distance, e.g. means (0,0) and (3,4) give 5.
					dDist[j]	+= (Math.pow(dDist_Pow1,2));
					
					// Bestimme nebenbei, zwischen welchen beiden Clustern es am meisten homogene Mittelwerte pro Feature gibt 
					if(i != j && Math.abs(dDist_Pow1) > dHomFeatDist[j]){
						dHomFeatDist[j] = Math.abs(dDist_Pow1);
						iMinHomFeature_FtNm[j] = k;
					}
				}
				dDist[j] = (Math.sqrt(dDist[j]));					// Distanz zum Cluster i
			}	
		
			// Finde kuerzesten Abstand z. Clustern und gemeinsam homogensten Feature
			for(int k=0; k<N; k++){
				// Kuerzeste Distanz
				if(i!=k && dDist[k] < dShortestDistM[i]){
					dShortestDistM[i] = dDist[k]; 
					iShortestDist_i[i] = k;		
				}
				// Homogenstes Feature
				if(i!=k && dHomFeatDist[k] < dHomFeatDistM[i]){
					dHomFeatDistM[i] = dHomFeatDist[k]; 
					iHomFeatDist_i[i] = k;	
					iMinHomFeature_FeatureNumber[i] = iMinHomFeature_FtNm[k];
				}
			}	
		}

		// Bestimme Farbe eines Clusters 
		int kLen = iGroups.length;
		// Colors are worked out only for exactly four features; the three channels from
		// nFeaturesOffset are read as red, green and blue, and the fourth is left out.
		if (bCalcColorGroups && iFeatures == 4){
			iClusterColorsRGB 	= new int[N];
			// Berechne nur Clusterfarbe von Rot, Gruen und Blau, nicht Alpha 
						
			int n = kLen;
			if(! bTransposeaObj){
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					int [] iGroup = iGroups[i];
					float [] f0 = new float[iGroup.length];
					float [] f1 = new float[iGroup.length];
					float [] f2 = new float[iGroup.length];
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(int k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						// Values are cut to int before averaging, and the averages are cut again
						// for Color, which throws if a mean falls outside 0 to 255.
						f0[k] += (int) aObj[iGroup[k]][nFeaturesOffset+0];				
						f1[k] += (int) aObj[iGroup[k]][nFeaturesOffset+1];			
						f2[k] += (int) aObj[iGroup[k]][nFeaturesOffset+2];				
					}
					double[] dAvg0 = xStatistics.meanStdDev(f0);
					double[] dAvg1 = xStatistics.meanStdDev(f1);
					double[] dAvg2 = xStatistics.meanStdDev(f2);
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}
			}else{
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					int [] iGroup = iGroups[i];
					float [] f0 = new float[iGroup.length];
					float [] f1 = new float[iGroup.length];
					float [] f2 = new float[iGroup.length];
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(int k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						f0[k] += (int) aObj[nFeaturesOffset+0][iGroup[k]];				
						f1[k] += (int) aObj[nFeaturesOffset+1][iGroup[k]];			
						f2[k] += (int) aObj[nFeaturesOffset+2][iGroup[k]];				
					}
					double[] dAvg0 = xStatistics.meanStdDev(f0);
					double[] dAvg1 = xStatistics.meanStdDev(f1);
					double[] dAvg2 = xStatistics.meanStdDev(f2);
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}				
			}
		}else{	// wenn gar keine Farben ausgelesen werden koennen - oder sollen
			iClusterColorsRGB = null;
		}
		
		for(int i=0; i<N; i++){
			iGroupSize[i]= iGroups[i].length;
		}
			
		
		// Berechne surface Ratios for each Cluster
		int iStart_K = kLen-1; int iEnd_K = kLen-1;
		if(iBildDim != null){
		
			if(dRatioSurface1 == null){
				iStart_K = 0; iEnd_K = kLen-1;
				dRatioSurface1 = new double[kLen];
			}
			
			for(int k=iStart_K; k<=iEnd_K; k++){
					
				// Each entry of iGroups is taken as a flat voxel index into the x*y*z grid, so it
				// has to be below that product.
				boolean [] p = new boolean[iBildDim[0]*iBildDim[1]*iBildDim[2]];
				int [] iGroup = iGroups[k];
				for(int i=0; i<iGroup.length; i++){				
					p[iGroup[i]] = true;
				}
				// Each cluster is marked in its own fresh mask, so the ratio depends on that
				// cluster alone.
				dRatioSurface1[k] = ratioSurface(iBildDim[0],iBildDim[1],iBildDim[2], p);
			}
		}

		// Callers read results by position, so the order of this array must not change.
		Object[] oRet = new Object[]{		dMeanFeaturePerCluster, 		// 0 Vektoren mit Mittelwerte pro feature pro cluster 
				dStandardDevPerFeature,			// 1 dStandardDevPerFeature.
				dShortestDistM, 				// 2 kuerzesten Abstand zu anderen Clustern
				iShortestDist_i,				// 3 Cluster Index mit kuerzestem Abstand
				dHomFeatDistM,					// 4 minimaler Abstand der homogensten feautures
				iHomFeatDist_i,					// 5 Cluster Index mit minimalem Abstand in den homogensten features
				iMinHomFeature_FeatureNumber, 	// 6 Feature Nummer im Feauture Array, wird nur bei minimal homogen Feature verwendet!
				iClusterColorsRGB,				// 7 Color jeder Klasse
				iGroupSize,						// 8 Gruppengroesse
				dRatioSurface1,					// 9 dRatioSurface1, wenn iBildDim != null
				iGroups							// 10 iGroups
		}; 
		return oRet;
		
	}
	

	/** Berechnet die Mittelwerte der Gruppen und bestimmt die beiden naechsten Clusters 
	 * von jedem Cluster. Berechnet auch Farbe jedes Clusters.
	 *
	 * @param aObj      - 2 Dimensionale Grosse Matrix (xBigArrDouble2 oder xBigArrDouble[]), auf der die Berechnung gemacht wird
	 * @param bTransposeaObj - Beeinflusst aObj; aObj ist transponiert.
	 * @param iGroups   - xBigArrLong Array mit Clusterzugehoerigkeit.
	 * @param iFeatures - Anzahl Features; nur bei 4 werden die Farben berechnet
	 * @param nFeaturesOffset - Index des ersten Farb-Features (Rot) in aObj
	 * @param bCalcColorGroups - Flag. Wenn true werden auch die Farben berechnet.
	 * @param iBildDim - Bilddimensionen (x, y, z), oder null
	 * @param dRatioSurface - Surface Ratios; wenn null, werden sie fuer alle Cluster berechnet, sonst nur fuer den letzten
	 * @param iMaskIndex - Bildposition jedes Objekts, wenn nur die Pixel in der Maske geclustert wurden, sonst null
	 *
	 * Liefert ein Object []  mit folgendem Inhalt zurueck.: 
	 * Vektoren (Laenge = Anzahl Cluster) mit:
	 * 0. Mittelwerte aller Features, 
	 * 1. Standard Deviation aller Features, 
	 * 2. kuerzeste Distanz der Mittelwerte,
	 * 3. Index des Clusters mit kuerzester Distanz, 
	 * 4. kuerzester Abstand zwischen homogenen Features Bilder (Intensitaetwerte- nicht Distanzen !)
	 * 5. Indixces der Cluster mit kuerzester Distanz in den Homogenen Features Images,
	 * 6. Feature Nummer im Feauture Array, wird nur bei minimal homogeniem Feature verwendet!
	 * 7. Farbe aller Cluster
	 * 8. Groesse aller Cluster
	 * 9. Surface Ratio jedes Clusters
	 * 10. Groups aller Cluster
	 */
	public static Object[] calcMinDeviationsB(Object aObj, boolean bTransposeaObj, xBigArrLong[] iGroups, int iFeatures, int nFeaturesOffset, 
			boolean bCalcColorGroups, int[] iBildDim, double[] dRatioSurface, xBigArrLong iMaskIndex){
		xBigArrDouble2 yDouble = null;
		xBigArrDouble[] x22Obj = null;
		if(aObj instanceof xBigArrDouble2) 
			yDouble = (xBigArrDouble2) aObj;
		else if(aObj instanceof xBigArrDouble[]) 
			x22Obj = (xBigArrDouble[]) aObj;
		int M;		// Anzahl Objekte in aObj == Anzahl Feature
		// yDouble is set only when aObj is an xBigArrDouble2, and x22Obj only when it is an
		// xBigArrDouble array; the flag has to agree with the type or the other is null here.
		if(! bTransposeaObj) M = yDouble.get(0L).length;
		else M = x22Obj.length;
		int N = iGroups.length;
		double [][] dMeanFeaturePerCluster  	= new double[N][M];
		double [][] dStandardDevPerFeature  	= new double[N][M];		
		double [] dShortestDistM = new double[N];
		Arrays.fill(dShortestDistM, Double.MAX_VALUE);
		int [] iShortestDist_i = new int[N];
		double [] dHomFeatDistM = new double[N];
        Arrays.fill(dHomFeatDistM, Double.MAX_VALUE);
        int [] iHomFeatDist_i = new int[N];
        int [] iMinHomFeature_FeatureNumber = new int [N];
        int [] iClusterColorsRGB;
        // Sizes are long here because big-array groups may hold more than an int range of members.
        long [] iGroupSize 			= new long[N];
		
		// Bestimme Mittelwert und Standard Derivation pro Gruppe
		if(!bTransposeaObj){
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				xBigArrLong iGroup_K = iGroups[i];
				xBigArrDouble dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new xBigArrDouble(iGroup_K.length);							
					for(long k=0L; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						// Rows are addressed by long object index; h stays an int feature index.
						dMsg_K.plusgleich(k, yDouble.get(iGroup_K.get(k), h));
					}
					double [] dMeanStdDev = dMsg_K.meanStdDev();
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}else{	
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				xBigArrLong iGroup_K = iGroups[i];
				xBigArrDouble dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new xBigArrDouble(iGroup_K.length);							
					for(long k=0L; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K.plusgleich(k, x22Obj[h].get(iGroup_K.get(k)));
					}
					double [] dMeanStdDev = dMsg_K.meanStdDev();
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}
			
		// Bestimme den kleinsten Abstand zweier cluster, oder den grossten identischen Wert
		for(int i=0; i<N; i++){
			double [] dDist = new double[N];				// dDist[x] = Distanz zwischen Cluster i und Cluster x
			double [] dHomFeatDist = new double[N];	
	        double dDist_Pow1=0;
			int [] iMinHomFeature_FtNm = new int [N];
			
			for(int j=0; j<N; j++){						// wiederhole das Gleiche fuer jeden Cluster
				for(int k=0; k<dMeanFeaturePerCluster[i].length; k++){		// summiere alle quadrierte, gerichtete Komponenten auf
					dDist_Pow1 = dMeanFeaturePerCluster[i][k] - dMeanFeaturePerCluster[j][k];			
					dDist[j]	+= (Math.pow(dDist_Pow1,2));
					
					// Bestimme nebenbei, zwischen welchen beiden Clustern es am meisten homogene Mittelwerte pro Feature gibt 
					if(i != j && Math.abs(dDist_Pow1) > dHomFeatDist[j]){
						dHomFeatDist[j] = Math.abs(dDist_Pow1);
						iMinHomFeature_FtNm[j] = k;
					}
				}
				dDist[j] = (Math.sqrt(dDist[j]));					// Distanz zum Cluster i
			}	
		
			// Finde kuerzesten Abstand z. Clustern und gemeinsam homogensten Feature
			for(int k=0; k<N; k++){
				// Kuerzeste Distanz
				if(i!=k && dDist[k] < dShortestDistM[i]){
					dShortestDistM[i] = dDist[k]; 
					iShortestDist_i[i] = k;		
				}
				// Homogenstes Feature
				if(i!=k && dHomFeatDist[k] < dHomFeatDistM[i]){
					dHomFeatDistM[i] = dHomFeatDist[k]; 
					iHomFeatDist_i[i] = k;	
					iMinHomFeature_FeatureNumber[i] = iMinHomFeature_FtNm[k];
				}
			}	
		}

		// Bestimme Farbe eines Clusters 
		int kLen = iGroups.length;
		if (bCalcColorGroups && iFeatures == 4){
			iClusterColorsRGB 	= new int[N];
			// Berechne nur Clusterfarbe von Rot, Gruen und Blau, nicht Alpha 
						
			int n = kLen;
			if(! bTransposeaObj){
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					xBigArrLong  iGroup = iGroups[i];
					xBigArrFloat f0 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f1 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f2 = new xBigArrFloat(iGroup.length);
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(long k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						// Same cut to int and 0 to 255 limit for Color as in calcMinDeviations.
						f0.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+0));				
						f1.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+1));			
						f2.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+2));				
					}
					double[] dAvg0 = f0.meanStdDev();
					double[] dAvg1 = f1.meanStdDev();
					double[] dAvg2 = f2.meanStdDev();
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}
			}else{
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					xBigArrLong iGroup = iGroups[i];
					xBigArrFloat f0 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f1 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f2 = new xBigArrFloat(iGroup.length);
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(long k=0L; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						f0.plusgleich(k, (int) x22Obj[nFeaturesOffset+0].get(iGroup.get(k)));				
						f1.plusgleich(k, (int) x22Obj[nFeaturesOffset+1].get(iGroup.get(k)));			
						f2.plusgleich(k, (int) x22Obj[nFeaturesOffset+2].get(iGroup.get(k)));				
					}
					double[] dAvg0 = f0.meanStdDev();
					double[] dAvg1 = f1.meanStdDev();
					double[] dAvg2 = f2.meanStdDev();
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}				
			}
		}else{	// wenn gar keine Farben ausgelesen werden koennen - oder sollen
			iClusterColorsRGB = null;
		}
		
		for(int i=0; i<N; i++){
			iGroupSize[i]= iGroups[i].length;
		}
			
		
		// Berechne surface Ratios for each Cluster
		int iStart_K = kLen-1; int iEnd_K = kLen-1;
		if(iBildDim != null){
		
			if(dRatioSurface == null){
				iStart_K = 0; iEnd_K = kLen-1;
				dRatioSurface = new double[kLen];
			}
			
			for(int k=iStart_K; k<=iEnd_K; k++){
					
				// The product is cast to long before the multiply, so large volumes do not
				// overflow int, unlike the int-sized mask in calcMinDeviations.
				xBigArrBoolean p = new xBigArrBoolean((long) iBildDim[0]*iBildDim[1]*iBildDim[2]);
				xBigArrLong iGroup = iGroups[k];
				for(long i=0L; i<iGroup.length; i++){				
					p.set(iMaskIndex == null ? iGroup.get(i) : iMaskIndex.get(iGroup.get(i)), true);
				}
				dRatioSurface[k] = ratioSurfaceB(iBildDim[0],iBildDim[1],iBildDim[2], p);
			}
		}

		// The index layout matches calcMinDeviations except that entry 8 is long[] and entry 10 is
		// xBigArrLong[].
		Object[] oRet = new Object[]{		dMeanFeaturePerCluster, 		// 0 Vektoren mit Mittelwerte pro feature pro cluster 
				dStandardDevPerFeature,			// 1 dStandardDevPerFeature.
				dShortestDistM, 				// 2 kuerzesten Abstand zu anderen Clustern
				iShortestDist_i,				// 3 Cluster Index mit kuerzestem Abstand
				dHomFeatDistM,					// 4 minimaler Abstand der homogensten feautures
				iHomFeatDist_i,					// 5 Cluster Index mit minimalem Abstand in den homogensten features
				iMinHomFeature_FeatureNumber, 	// 6 Feature Nummer im Feauture Array, wird nur bei minimal homogen Feature verwendet!
				iClusterColorsRGB,				// 7 Color jeder Klasse
				iGroupSize,						// 8 Gruppengroesse
				dRatioSurface,					// 9 dRatioSurface, wenn iBildDim != null
				iGroups							// 10 iGroups
		}; 
		return oRet;
		
	}


	
	/**
	 * Reorders the clustering results and derives per-cluster neighbour distances, sizes and
	 * optional mean colours. The result layout is the one returned at the end.
	 */
	public static Object[] sortClustData(String sortBy,double[][] coords,double[][] coordsNormd, double[] errors, int[] labels,int[][] clusters, double[][] pixels, boolean isRGB_RowsInd,boolean createHexColours, int coordDepth, int colorChannel)
	{
		boolean isRGBB=createHexColours;
		int colr=colorChannel;
		double[] colOrder=new double[clusters.length];
		if (coordDepth==4) { //rgb
			// For RGB data colOrder is the Euclidean length of the three channels starting at
			// colorChannel. For example, a centroid of (3,4,0) gives 5. Otherwise it is the single
			// value at colorChannel.
			for (int k=0; k < clusters.length; k++) colOrder[k]=Math.sqrt(Math.pow(coords[k][colr+0], 2)+Math.pow(coords[k][colr+1], 2)+Math.pow(coords[k][colr+2], 2));
		}			
		else
			for (int k=0; k < clusters.length; k++) colOrder[k]=coords[k][colr];
		
		int[] clustersOrder=new int[clusters.length];
		for (int j = 0; j < clusters.length; j++) clustersOrder[j]=j; 
		
		if (sortBy!=null) {	
			try {	
				clustersOrder=xInputArgs.parseNvariablesInt(sortBy);	
			} catch (Exception e){
				// not a list of indices: keep the default order
			}
			// A parsed list shorter than the cluster count is padded with the identity tail. For
			// example, "2,0" with 4 clusters becomes {2,0,2,3}. An unparsable sortBy leaves the
			// identity order, which already has full length.
			if(clustersOrder.length<clusters.length) {
				int[] clusterOrder2=new int[clusters.length];
				System.arraycopy(clustersOrder, 0, clusterOrder2, 0, clustersOrder.length);
				for (int ind=clustersOrder.length;ind<clusters.length; ind++) clusterOrder2[ind]=ind;
				clustersOrder=clusterOrder2;
			}

			// A leading 'm' or 's' overrides any parsed list. 'm' orders clusters by colOrder, the
			// RGB centroid magnitude or the single channel value. 's' orders them by member count.
			if (sortBy.charAt(0)=='m')  clustersOrder=xSort.sort(colOrder	);
			else if (sortBy.charAt(0)=='s') {
				int[] colOrderS=new int[clusters.length];
				for (int k=0; k < clusters.length;k++) colOrderS[k]=clusters[k].length;
				colOrderS=xSort.sort(colOrderS);	
				clustersOrder=new int[colOrderS.length];
				// Reads the ascending sort result backwards, so the largest cluster comes first.
				for (int h=0; h< clustersOrder.length;h++) clustersOrder[h]=colOrderS[clustersOrder.length-1-h];
			}
		}
		// Runs on every path, including the default order, so each entry is below clusters.length
		// before it indexes the per-cluster arrays. Only too-large values are changed; duplicates
		// are kept, so one cluster may appear twice and another not at all.
		for (int j = 0; j < clusters.length; j++)if (clustersOrder[j]>=clusters.length) clustersOrder[j]=clusters.length-1; //clamp out-of-range indices to the last cluster

		
		// Every per-cluster array is reordered by the same clustersOrder. Row i of each output
		// then describes the same cluster. Rows are shared, not copied, so the caller's row arrays
		// are reused.
		int[][] clustersSorted=new int[clusters.length][];
		for(int i=0; i< clustersSorted.length;i++) clustersSorted[i]=clusters[clustersOrder[i]];
		clusters=clustersSorted;
		
		double[][] coordsSorted=new double[clusters.length][];
		for(int i=0; i< coordsSorted.length;i++) coordsSorted[i]=
												coords[clustersOrder[i]];
		coords=coordsSorted;
		
		double[][] coordsNormdSorted=new double[clusters.length][];
		for(int i=0; i< coordsNormdSorted.length;i++) coordsNormdSorted[i]=coordsNormd[clustersOrder[i]];
		coordsNormd=coordsNormdSorted;
		
		if (errors!=null) {
			double[] errorsSorted=new double[clusters.length];
			for(int i=0; i< errorsSorted.length;i++) errorsSorted[i]=errors[clustersOrder[i]];
			errors=errorsSorted;
		}
		
		if (labels!=null) {
		int[] nclasses=new int[clusters.length];
		for(int i=0; i< nclasses.length;i++) nclasses[i]=labels[clustersOrder[i]];
		labels=nclasses;
		}
		
		double[] distToNext=new double[clusters.length];
		Arrays.fill(distToNext, Double.MAX_VALUE);
		int[] indNext=new int[clusters.length];
		double[] distToMostDiffN=new double[clusters.length];
		Arrays.fill(distToMostDiffN, Double.MAX_VALUE);
		int[] indDiffN=new int[clusters.length];
		int[] dimDiffN=new int[clusters.length];
		// Runs in O(n²·d) over the reordered cluster means. distToNext/indNext hold the
		// Euclidean nearest other cluster. distToMostDiffN/indDiffN/dimDiffN hold the cluster
		// whose largest single-dimension gap is smallest, and that dimension. With one cluster the
		// MAX_VALUE fill stays and the index is 0.
		for(int i=0; i< distToNext.length;i++) { 
			double[] xd=new double[clusters.length];
			double[] xdDimMax=new double[clusters.length];
			int[] dimmax=new int[clusters.length];
			for (int ik=0; ik< xd.length;ik++) {
				for (int k=0; k < coords[i].length;k++) {
					double diff=coords[i][k]-coords[ik][k];
					xd[ik]+=Math.pow(diff,2);
					// The self pair is skipped here, and again in the minimum searches below, so a
					// cluster never counts as its own neighbour.
					if (i!=ik && Math.abs(diff)> xdDimMax[ik]) {
						xdDimMax[ik]=Math.abs(diff);
						dimmax[ik]=k;
					}
				}
				xd[ik]=Math.sqrt(xd[ik]);
			}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xd[ij]< distToNext[i])	{ distToNext[i]=xd[ij]; indNext[i]=ij;}
			// A strict < keeps the lowest index on ties. dimDiffN stays 0 when all gaps to that
			// cluster are zero.
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xdDimMax[ij]< distToMostDiffN[i])	{ distToMostDiffN[i]=xdDimMax[ij]; indDiffN[i]=ij; dimDiffN[i]=dimmax[ij]; }

		}
		
		int[] hexColrs=null;
		// Mean colours are built only for RGB data (coordDepth 4). When isRGB_RowsInd is false,
		// pixels is indexed [pixel][channel]; when true, it is indexed [channel][pixel]. Channel
		// values are truncated to int before averaging. The mean is truncated again for Color,
		// which needs 0–255 per channel.
		if (isRGBB && coordDepth==4) {
			hexColrs=new int[clusters.length];
			if (!isRGB_RowsInd){
				for (int ik=0; ik< hexColrs.length;ik++) {
					int[] clust=clusters[ik];
					float[] colourR=new float[clust.length]; float[] colourG=new float[clust.length]; float[] colourB=new float[clust.length];
					for (int k=0; k < clust.length;k++) {
						colourR[k]+=(int)pixels[clust[k]][colorChannel+0];
						colourG[k]+=(int)pixels[clust[k]][colorChannel+1];
						colourB[k]+=(int)pixels[clust[k]][colorChannel+2];
					}
					double[] ma=xStatistics.meanStdDev(colourR); double[] mb=xStatistics.meanStdDev(colourG); double[] mc=xStatistics.meanStdDev(colourB);
					Color color  = new Color((int)ma[0], (int)mb[0], (int)mc[0]);
					hexColrs[ik]=color.getRGB();
				}
			} else{
				for (int ik=0; ik< hexColrs.length;ik++) {
					int[] clust=clusters[ik];
					float[] colourR=new float[clust.length]; float[] colourG=new float[clust.length]; float[] colourB=new float[clust.length];
					for (int k=0; k < clust.length;k++) {
						colourR[k]+=(int)pixels[colorChannel+0][clust[k]];
						colourG[k]+=(int)pixels[colorChannel+1][clust[k]];
						colourB[k]+=(int)pixels[colorChannel+2][clust[k]];
					}
					double[] ma=xStatistics.meanStdDev(colourR); double[] mb=xStatistics.meanStdDev(colourG); double[] mc=xStatistics.meanStdDev(colourB);
					Color color  = new Color((int)ma[0], (int)mb[0], (int)mc[0]);
					hexColrs[ik]=color.getRGB();
				}
			}	
		}
		int[] csizes=new int[clusters.length];
		for(int i=0; i< csizes.length;i++) csizes[i]=clusters[i].length;

		// The positions in this array are the contract with the callers. hexColrs is null unless
		// RGB colours were requested; errors and labels are null when passed null.
		return new Object[] {clustersOrder	, coords, coordsNormd, distToNext	,indNext	, distToMostDiffN				,indDiffN	, dimDiffN , hexColrs, csizes ,errors, labels,clusters} ;
	}
	
	/**
	 * Same as sortClustData, for cluster members held in long-indexed arrays. pixels must be an
	 * xBigArrDouble2 for [pixel][channel] layout, or an xBigArrDouble[] for [channel][pixel]
	 * layout. Any other type leaves both views null.
	 */
	public static Object[] sortClustDataB(String sortBy,double[][] coords,double[][] coordsNormd, double[] errors, int[] labels,xBigArrLong[] clusters, Object pixels, boolean isRGB_RowsInd,boolean createHexColours, int coordDepth, int colorChannel)
	{
		xBigArrDouble2 pixels2D = null; xBigArrDouble[] pixels3D = null;
		if (pixels instanceof xBigArrDouble2) pixels2D=(xBigArrDouble2) pixels; else if (pixels instanceof xBigArrDouble[]) pixels3D=(xBigArrDouble[]) pixels; 
		boolean isRGBB=createHexColours;
		int colr=colorChannel;
		double[] colOrder=new double[clusters.length];
		if (coordDepth==4) { //rgb
			for (int k=0; k < clusters.length; k++) colOrder[k]=Math.sqrt(Math.pow(coords[k][colr+0], 2)+Math.pow(coords[k][colr+1], 2)+Math.pow(coords[k][colr+2], 2));
		}			
		else
			for (int k=0; k < clusters.length; k++) colOrder[k]=coords[k][colr];
		
		int[] clustersOrder=new int[clusters.length];
		for (int j = 0; j < clusters.length; j++) clustersOrder[j]=j; 
		
		if (sortBy!=null) {	
			try {	
				clustersOrder=xInputArgs.parseNvariablesInt(sortBy);	
			} catch (Exception e){
				// not a list of indices: keep the default order
			}
			if(clustersOrder.length<clusters.length) {
				int[] clusterOrder2=new int[clusters.length];
				System.arraycopy(clustersOrder, 0, clusterOrder2, 0, clustersOrder.length);
				for (int ind=clustersOrder.length;ind<clusters.length; ind++) clusterOrder2[ind]=ind;
				clustersOrder=clusterOrder2;
			}

			if (sortBy.charAt(0)=='m')  clustersOrder=xSort.sort(colOrder	);
			else if (sortBy.charAt(0)=='s') {
				long[] colOrderS=new long[clusters.length];
				for (int k=0; k < clusters.length;k++) colOrderS[k]=clusters[k].length;
				// Sizes are long here, so the long overload of the sort is used. Its result is
				// reversed below for descending order.
				int[] sortedInd=xSort.sort(colOrderS);	
				clustersOrder=new int[colOrderS.length];
				for (int h=0; h< clustersOrder.length;h++) clustersOrder[h]=sortedInd[clustersOrder.length-1-h];
			}
		}
		for (int j = 0; j < clusters.length; j++)if (clustersOrder[j]>=clusters.length) clustersOrder[j]=clusters.length-1; //clamp out-of-range indices to the last cluster

		
		xBigArrLong[] clustersSorted=new xBigArrLong[clusters.length];
		for(int i=0; i< clustersSorted.length;i++) clustersSorted[i]=clusters[clustersOrder[i]];
		clusters=clustersSorted;
		
		double[][] coordsSorted=new double[clusters.length][];
		for(int i=0; i< coordsSorted.length;i++) coordsSorted[i]=
												coords[clustersOrder[i]];
		coords=coordsSorted;
		
		double[][] coordsNormdSorted=new double[clusters.length][];
		for(int i=0; i< coordsNormdSorted.length;i++) coordsNormdSorted[i]=coordsNormd[clustersOrder[i]];
		coordsNormd=coordsNormdSorted;
		
		if (errors!=null) {
			double[] errorsSorted=new double[clusters.length];
			for(int i=0; i< errorsSorted.length;i++) errorsSorted[i]=errors[clustersOrder[i]];
			errors=errorsSorted;
		}
		
		if (labels!=null) {
		int[] nclasses=new int[clusters.length];
		for(int i=0; i< nclasses.length;i++) nclasses[i]=labels[clustersOrder[i]];
		labels=nclasses;
		}
		
		double[] distToNext=new double[clusters.length];
		Arrays.fill(distToNext, Double.MAX_VALUE);
		int[] indNext=new int[clusters.length];
		double[] distToMostDiffN=new double[clusters.length];
		Arrays.fill(distToMostDiffN, Double.MAX_VALUE);
		int[] indDiffN=new int[clusters.length];
		int[] dimDiffN=new int[clusters.length];
		for(int i=0; i< distToNext.length;i++) { 
			double[] xd=new double[clusters.length];
			double[] xdDimMax=new double[clusters.length];
			int[] dimmax=new int[clusters.length];
			for (int ik=0; ik< xd.length;ik++) {
				for (int k=0; k < coords[i].length;k++) {
					double diff=coords[i][k]-coords[ik][k];
					xd[ik]+=Math.pow(diff,2);
					if (i!=ik && Math.abs(diff)> xdDimMax[ik]) {
						xdDimMax[ik]=Math.abs(diff);
						dimmax[ik]=k;
					}
				}
				xd[ik]=Math.sqrt(xd[ik]);
			}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xd[ij]< distToNext[i])	{ distToNext[i]=xd[ij]; indNext[i]=ij;}
			for (int ij=0; ij< xd.length;ij++) if(i!=ij && xdDimMax[ij]< distToMostDiffN[i])	{ distToMostDiffN[i]=xdDimMax[ij]; indDiffN[i]=ij; dimDiffN[i]=dimmax[ij]; }

		}
		
		int[] hexColrs=null;
		if (isRGBB && coordDepth==4) {
			hexColrs=new int[clusters.length];
			if (!isRGB_RowsInd){
				for (int ik=0; ik< hexColrs.length;ik++) {
					xBigArrLong clust=clusters[ik];
					xBigArrFloat colourR=new xBigArrFloat(clust.length); xBigArrFloat colourG=new xBigArrFloat(clust.length); xBigArrFloat colourB=new xBigArrFloat(clust.length);
					for (long k=0; k < clust.length;k++) {
						colourR.set(k, colourR.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+0));
						colourG.set(k, colourG.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+1));
						colourB.set(k, colourB.get(k)+(int)pixels2D.get(clust.get(k),colorChannel+2));
					}
					double ma=colourR.mean(); double mb=colourG.mean(); double mc=colourB.mean();
					Color color  = new Color((int)ma, (int)mb, (int)mc);
					hexColrs[ik]=color.getRGB();
				}
			} else{
				for (int ik=0; ik< hexColrs.length;ik++) {
					xBigArrLong clust=clusters[ik];
					xBigArrFloat colourR=new xBigArrFloat(clust.length); xBigArrFloat colourG=new xBigArrFloat(clust.length); xBigArrFloat colourB=new xBigArrFloat(clust.length);
					for (long k=0; k < clust.length;k++) {
						colourR.set(k, colourR.get(k)+(int)pixels3D[colorChannel+0].get(clust.get(k)));
						colourG.set(k, colourG.get(k)+(int)pixels3D[colorChannel+1].get(clust.get(k)));
						colourB.set(k, colourB.get(k)+(int)pixels3D[colorChannel+2].get(clust.get(k)));
					}
					double ma=colourR.mean(); double mb=colourG.mean(); double mc=colourB.mean();
					Color color  = new Color((int)ma, (int)mb, (int)mc);
					hexColrs[ik]=color.getRGB();
				}
			}	
		}
		// Sizes stay long because a cluster may hold more members than an int can count.
		long[] csizes=new long[clusters.length];
		for(int i=0; i< csizes.length;i++) csizes[i]=clusters[i].length;

		return new Object[] {clustersOrder	, coords, coordsNormd, distToNext	,indNext	, distToMostDiffN				,indDiffN	, dimDiffN , hexColrs, csizes ,errors, labels,clusters} ;
	}
	
	/**
	 * Returns the fraction of mask voxels that have at least one 4-connected (2D) or 6-connected
	 * (3D) in-range neighbour outside the mask. The mask is flat and x-fastest, with length
	 * xsize*ysize*zsize. An empty mask gives 0/0, which is NaN.
	 */
	public static double ratioSurface(int xsize, int ysize,	int zsize, boolean[] binaryMask) {
		int[] crownbor = null;
		int surface = 0;
		int index = 0;
		int tot = 0;
		int[] xdiffs, ydiffs;
		int[] neighbors;
		boolean isInRegion;	
		if (zsize==1){
			Object[] nb = createNeighbours(xsize, ysize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2];
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					isInRegion = binaryMask[index];
					if (isInRegion) {
						tot++;
						// crownbor only acts as a stop flag. It is set on the first outside
						// neighbour, so each boundary voxel is counted once, and it is reset after
						// each voxel.
						for (int k = 0; crownbor==null && k < neighbors.length; k++) {
							// The coordinate check keeps a flat offset from wrapping onto the next
							// row or slice. Neighbours beyond the volume edge are ignored, so they
							// do not mark a voxel as boundary.
							boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
									&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize;
							if (inRange && !binaryMask[index + neighbors[k]])  {		//one neighbour outside the region is enough, so the search stops here
								crownbor = xdiffs;
								surface++;
							}
						}
						crownbor = null;
					}
					index++;
				}
			}

		} else{

			Object[] nb = createNeighbours(xsize,ysize, zsize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2]; int[] zdiffs=(int[])nb[3];
			
			for (int z = 0; z < zsize; z++) {
				for (int y = 0; y < ysize; y++) {
					for (int x = 0; x < xsize; x++) {
						isInRegion = binaryMask[index];
						if (isInRegion) {
							tot++;
							for (int k = 0; crownbor==null && k < neighbors.length; k++) {
								boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
										&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize
										&& 0 <= z + zdiffs[k] && z + zdiffs[k] < zsize;
								if (inRange && !binaryMask[index + neighbors[k]]) {		//one neighbour outside the region is enough, so the search stops here
									crownbor = xdiffs;
									surface++;
								}
							}
							crownbor = null;
						}
						index++;
					}
				}
			}
		}
		return (double) surface /tot;
	}
	
	
	/**
	 * Same as ratioSurface for a long-indexed mask. Counters stay int, so tot and surface count at
	 * most Integer.MAX_VALUE voxels.
	 */
	public static double ratioSurfaceB(int xsize, int ysize,	int zsize, xBigArrBoolean binaryMask) {
		int[] crownbor = null;
		int surface = 0;
		long index = 0;
		int tot = 0;
		int[] xdiffs, ydiffs;
		int[] neighbors;
		boolean isInRegion;	
		if (zsize==1){
			Object[] nb = createNeighbours(xsize, ysize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2];
			for (int y = 0; y < ysize; y++) {
				for (int x = 0; x < xsize; x++) {
					isInRegion = binaryMask.get(index);
					if (isInRegion) {
						tot++;
						for (int k = 0; crownbor==null && k < neighbors.length; k++) {
							boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
									&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize;
							if (inRange && !binaryMask.get( index + neighbors[k]))  {		//one neighbour outside the region is enough, so the search stops here
								crownbor = xdiffs;
								surface++;
							}
						}
						crownbor = null;
					}
					index++;
				}
			}

		} else{

			Object[] nb = createNeighbours(xsize,ysize, zsize);
			neighbors=(int[])nb[0]; xdiffs=(int[])nb[1]; ydiffs=(int[])nb[2]; int[] zdiffs=(int[])nb[3];
			
			for (int z = 0; z < zsize; z++) {
				for (int y = 0; y < ysize; y++) {
					for (int x = 0; x < xsize; x++) {
						isInRegion = binaryMask.get(index);
						if (isInRegion) {
							tot++;
							for (int k = 0; crownbor==null && k < neighbors.length; k++) {
								boolean inRange = 0 <= x + xdiffs[k] && x + xdiffs[k] < xsize
										&& 0 <= y + ydiffs[k] && y + ydiffs[k] < ysize
										&& 0 <= z + zdiffs[k] && z + zdiffs[k] < zsize;
								if (inRange && !binaryMask.get( index + neighbors[k])) {		//one neighbour outside the region is enough, so the search stops here
									crownbor = xdiffs;
									surface++;
								}
							}
							crownbor = null;
						}
						index++;
					}
				}
			}
		}
		return (double) surface /tot;
	}
	
	/**
	 * Builds the 4 edge neighbours in the order (0,-1), (-1,0), (1,0), (0,1). Flat offsets use the
	 * row step xsize; for xsize 10 the offsets are -10, -1, 1, 10. ysize is not used.
	 */
	public static Object[] createNeighbours(int xsize, int ysize) {
		int[] xdiffs = new int[4];
		int[] ydiffs = new int[4];
		int n = 0;
		for (int y = -1; y <= 1; y++) {
			for (int x = -1; x <= 1; x++) {
				if (Math.abs(x) + Math.abs(y) == 1) {
					xdiffs[n] = x;
					ydiffs[n] = y;
					n++;
				}
			}
		}

		int[] neighbors = new int[xdiffs.length];
		int vstep = xsize;
		for (int i = 0; i < neighbors.length; i++) {
			neighbors[i] = xdiffs[i] + ydiffs[i] * vstep;
		}
		return new Object[]{neighbors,xdiffs, ydiffs};
	}

	/**
	 * Builds the 6 face neighbours. Flat offset = dx + dy·xsize + dz·xsize·ysize; for a 10×20
	 * slice, dz=1 gives 200.
	 */
	public static Object[] createNeighbours(int xsize, int ysize,int zsize) {
		int[] xdiffs = new int[6];
		int[] ydiffs = new int[6];
		int[] zdiffs = new int[6];

		int n = 0;
		for (int z = -1; z <= 1; z++) {
			for (int y = -1; y <= 1; y++) {
				for (int x = -1; x <= 1; x++) {
					if (Math.abs(x) + Math.abs(y) + Math.abs(z) == 1) {
						xdiffs[n] = x;
						ydiffs[n] = y;
						zdiffs[n] = z;
						n++;
					}
				}
			}
		}

		int[] neighbors = new int[xdiffs.length];
		int vstep = xsize;
		int fstep = xsize * ysize;
		for (int i = 0; i < neighbors.length; i++) {
			neighbors[i] = xdiffs[i] + ydiffs[i] * vstep + zdiffs[i] * fstep;
		}
		return new Object[]{neighbors,xdiffs, ydiffs,zdiffs};
	}

	
	/**
	 * Messages are printed to ps only when doLog is set; otherwise they are dropped.
	 */
	public void kmeansMessage(String msg) {
		if (doLog) ps.println(msg);
	}
	
	
    
    

    public void kmeansComplete(Cluster[] clusters, long elapsedMs)
    {
        if (doLog) {
            ps.println("K-Means complete: processing time (ms) = " + elapsedMs);
            ps.println("Number of clusters: " + clusters.length);
        }

        cleanupAfterKMeans();
    }
    
    public void kmeansComplete(ClusterB[] clustersB, long elapsedMs)
    {
        if (doLog) {
            ps.println(
                "K-Means complete: processing time (ms) = " + elapsedMs);
            ps.println("Number of clusters: " + clustersB.length);
        }

        cleanupAfterKMeans();
    }
    
    /**
     * This is called on success and on error so the listener never stays registered on a finished
     * run and mKMeans never points to a stale run.
     */
    private void cleanupAfterKMeans()
    {
        //Detach from the finished KMeans run
        if (mKMeans != null) {
            mKMeans.removeKMeansListener(this);
            mKMeans = null;
        }
    }
    
    public void kmeansError(Throwable error)
	{
        // The listener detaches before reporting, so the run is released even if printing fails.
        cleanupAfterKMeans();

		if (error instanceof InsufficientMemoryException) {
            ps.println("K-Means aborted because of insufficient memory.");
            ps.println("Insufficient memory is available.  Try reducing the \nnumber of coordinates and/or the number of clusters.");
        }
		else {
			Throwable cause = error;
			StringWriter writer = new StringWriter();
			// The full stack trace is captured as text and then printed to ps, so it goes to the
			// same stream as the other messages instead of System.err.
			cause.printStackTrace(new PrintWriter(writer));
			ps.println(writer.toString());
		}
	}
    
    /**
     * Builds a text report of per-cluster statistics. It produces either an aligned human-readable
     * table or, when generateMatlabFileContents is set, a '#'-headed numeric table of means only.
     * Every column width is derived from the largest value it must hold.
     */
    public static String infoStr(boolean isVolume,
                                 Object pixArrayObj,
                                 double[] ratSurfProc,
                                 double[][] meanArray,
                                 double[][] stdArray,
                                 String[] kmeansImageNameElements,
                                 double[] weights,
                                 int displayNameIndex,
                                 double[] minDiffTot,
                                 int[] minDiffTotClusterNo,
                                 double[] minDiffMax,
                                 int[] minDiffMaxClusterNo,
                                 int[] minDiffMaxIndex,
                                 String methodName,
                                 String[] channelNames,
                                 String[] displayNames,
                                 int[] colorsTemp,
                                 int precision,
                                 boolean generateMatlabFileContents)
    {

        //Recast pix array, if necessary
        long pixArray[] = null;
        // pixArrayObj must be an int[] or a long[]; int counts are widened to long so one code
        // path formats both, and any other type leaves pixArray null.
        if (pixArrayObj instanceof int[]) {
            int pixArrayInt[] = (int[]) pixArrayObj;
            pixArray = new long[pixArrayInt.length];
            for (int i=0; i<pixArray.length; i++) {
                pixArray[i] = pixArrayInt[i];
            }
        }
        else if (pixArrayObj instanceof long[]) {
            pixArray = (long[]) pixArrayObj;
        }

        //Rescale ratSurfProc
        double[] ratSurfProcTemp = new double[ratSurfProc.length];
        // ratSurfProc is copied before scaling by 100, so the caller's array keeps its fractional
        // values and only this report shows percentages.
        System.arraycopy(ratSurfProc, 0, ratSurfProcTemp, 0, ratSurfProc.length);
        double[] ratSurfProc100 = ratSurfProcTemp;
        for (int i=0; i<ratSurfProc100.length; i++) {
            ratSurfProc100[i] *= 100;
        }

        //Find maximum expected values
        long pixMax = 1;
        double ratMax = 1;
        double minDiffTotMax = 1;
        int minDiffTotClusterNoMax = 1;
        double minDiffMaxMax = 1;
        int minDiffMaxClusterNoMax = 1;
        int minDiffMaxIndexMax = 1;
        double meanMax = 1;
        double stdMax = 1;
        // pixArray.length is the cluster count, so ratSurfProc, minDiffTot, minDiffTotClusterNo,
        // minDiffMax, minDiffMaxClusterNo, minDiffMaxIndex, meanArray and stdArray must each have
        // at least that many entries.
        for (int i=0; i<pixArray.length; i++) {
            pixMax = (pixArray[i] > pixMax) ? pixArray[i] : pixMax;
            ratMax = (ratSurfProc100[i] > ratMax) ? ratSurfProc100[i] : ratMax;
            minDiffTotMax = (minDiffTot[i] > minDiffTotMax) ? minDiffTot[i] : minDiffTotMax;
            minDiffTotClusterNoMax = (minDiffTotClusterNo[i] > minDiffTotClusterNoMax) ? minDiffTotClusterNo[i] : minDiffTotClusterNoMax;
            minDiffMaxMax = (minDiffMax[i] > minDiffMaxMax) ? minDiffMax[i] : minDiffMaxMax;
            minDiffMaxClusterNoMax = (minDiffMaxClusterNo[i] > minDiffMaxClusterNoMax) ? minDiffMaxClusterNo[i] : minDiffMaxClusterNoMax;
            minDiffMaxIndexMax = (minDiffMaxIndex[i] > minDiffMaxIndexMax) ? minDiffMaxIndex[i] : minDiffMaxIndexMax;
            for (int j=0; j<meanArray[i].length; j++) {
                // Absolute values are used so that negative means and deviations reserve the same
                // number of integer digits as positive ones.
                meanMax = (Math.abs(meanArray[i][j]) > meanMax) ? Math.abs(meanArray[i][j]) : meanMax;
                stdMax = (Math.abs(stdArray[i][j]) > stdMax) ? Math.abs(stdArray[i][j]) : stdMax;
            }
        }
        
        //Find field width to accommodate maximum values
        int pixArrayNumberWidth = (int) Math.ceil(Math.log(pixArray.length+0.0001)/Math.log(10)) + 1;
        int channelNamesLengthMax = 0;
        if (channelNames != null) {
            channelNamesLengthMax = 0;
            for (int i=0; i<channelNames.length; i++) {
                channelNamesLengthMax = (channelNames[i].length() > channelNamesLengthMax) ?
                                        channelNames[i].length() : channelNamesLengthMax;
            }
        }
        int pixMaxNumberWidth = (int) Math.ceil(Math.log(pixMax+0.0001)/Math.log(10)) + 1;
        int ratMaxNumberWidth = (int) Math.ceil(Math.log(ratMax+0.0001)/Math.log(10)) + 1;
        int minDiffTotMaxNumberWidth = (int) Math.ceil(Math.log(minDiffTotMax+0.0001)/Math.log(10)) + 1;
        int minDiffTotClusterNoMaxNumberWidth = (int) Math.ceil(Math.log(minDiffTotClusterNoMax+0.0001)/Math.log(10)) + 1;
        int minDiffMaxMaxNumberWidth = (int) Math.ceil(Math.log(minDiffMaxMax+0.0001)/Math.log(10)) + 1;
        int minDiffMaxClusterNoMaxNumberWidth = (int) Math.ceil(Math.log(minDiffMaxClusterNoMax+0.0001)/Math.log(10)) + 1;
        int minDiffMaxIndexMaxNumberWidth = (int) Math.ceil(Math.log(minDiffMaxIndexMax+0.0001)/Math.log(10)) + 1;
        int meanMaxNumberWidth = (int) Math.ceil(Math.log(meanMax+0.0001)/Math.log(10)) + 1;
        int stdMaxNumberWidth = (int) Math.ceil(Math.log(stdMax+0.0001)/Math.log(10)) + 1;
        
        //Remove empty entries from kmeansImageNameElements
        int lengthNew = 0;
        for (int i=0; i<kmeansImageNameElements.length; i++) {
            if (kmeansImageNameElements[i].length() > 0) lengthNew++;
        }
        String[] kmeansImageNameElementsNew = new String[lengthNew];
        for (int i=0, eltNo=0; i<kmeansImageNameElements.length; i++) {
            if (kmeansImageNameElements[i].length() > 0) {
                kmeansImageNameElementsNew[eltNo] = kmeansImageNameElements[i];
                eltNo++;
            }
        }

        String info = "";
        if (!generateMatlabFileContents) {
            //Write general information and write information under headers
            info += "Clustering with " + methodName + "\n\n";
            if (!isVolume) {
                info += "Single images:\n";
            }
            else {
                info += "Image volumes:\n";
            }
            info += kmeansImageNameElementsNew[displayNameIndex] + "\n";
            int kmeansImageNameElementsNumberWidth =
                (int) Math.ceil(Math.log(kmeansImageNameElementsNew.length+0.0001)/Math.log(10));
            for (int i=0; i<kmeansImageNameElementsNew.length; i++) {
                if (displayNames != null && i < displayNames.length) {
                    info +=
                        xFormat.sprintf(
                            "%0" + kmeansImageNameElementsNumberWidth + "d - %s - %s, weight %f\n",
                            new xParam().put(i).put(displayNames[i]).put(kmeansImageNameElementsNew[i]).put(
                                weights[i]));
                }
                else {
                    info +=
                        xFormat.sprintf(
                            "%0" + kmeansImageNameElementsNumberWidth + "d - %s, weight %f\n",
                            new xParam().put(i).put(kmeansImageNameElementsNew[i]).put(weights[i]));
                }
            }
            info += "\n";
            info += "Main data for clustering: ";
            info += kmeansImageNameElements[displayNameIndex] + "\n\n";
            String pixNumStrFormat;
            if (channelNames == null) {
                pixNumStrFormat = "No.%" + pixArrayNumberWidth + "d";
            }
            else {
                pixNumStrFormat = "No.%" + pixArrayNumberWidth + "d %" + channelNamesLengthMax + "s:";
            }
            pixNumStrFormat += "    mean (std):";
            String pixFormat = "    # pixels:%" + pixMaxNumberWidth + "d";

            String ratFormat, minDiffTotFormat, minDiffMaxFormat, meanFormat;
            // A negative precision selects a fixed total width of 9, with decimals equal to 8
            // minus the integer width. For example, a mean width of 3 gives "%9.5f". Otherwise the
            // width is the integer width plus the decimal point plus precision digits.
            if (precision < 0) {
                ratFormat =
                    "    ratSurfProc:%9." + (8-ratMaxNumberWidth) + "f";
                minDiffTotFormat =
                    "    minDiffTot:%9." + (8-minDiffTotMaxNumberWidth) + "f (@clust%"
                    + minDiffTotClusterNoMaxNumberWidth + "d)";
                minDiffMaxFormat =
                    "    minDiffMax:%9." + (8-minDiffMaxMaxNumberWidth) + "f (@clust%"
                    + minDiffMaxClusterNoMaxNumberWidth + "d, @ima%" + 
                    minDiffMaxIndexMaxNumberWidth + "d)";
                meanFormat =
                    "%9." + (8-meanMaxNumberWidth) + "f (%9." + (8-stdMaxNumberWidth) + "f)  ";
            }
            else {
                ratFormat =
                    "    ratSurfProc:%" + (ratMaxNumberWidth + 1 + precision) + "." + precision + "f";
                minDiffTotFormat =
                    "    minDiffTot:%" + (minDiffTotMaxNumberWidth + 1 + precision) + "." + precision + "f" +
                    " (@clust%" + minDiffTotClusterNoMaxNumberWidth + "d)";
                minDiffMaxFormat =
                    "    minDiffMax:%" + (minDiffMaxMaxNumberWidth + 1 + precision) + "." + precision + "f" +
                    " (@clust%" + minDiffMaxClusterNoMaxNumberWidth + "d, @ima%" + minDiffMaxIndexMaxNumberWidth + "d)";
                meanFormat =
                    "%" + (meanMaxNumberWidth + 1 + precision) + "." + precision + "f" +
                    " (%" + (stdMaxNumberWidth + 1 + precision) + "." + precision + "f)  ";
            }
            
            //Build header
            int pixNumStrLength;
            // The header must be as wide as one formatted line head, so a sample row is formatted
            // with index 0 and a one-space channel name and then measured.
            if (channelNames == null) {
                pixNumStrLength = 
                    xFormat.sprintf(pixNumStrFormat, new xParam().put(0)).length();
            }
            else {
                pixNumStrLength = 
                    xFormat.sprintf(pixNumStrFormat, new xParam().put(0).put(" ")).length();
            }
            // One sample mean/std cell is formatted to get the column width. This needs
            // meanArray[0] and stdArray[0] to exist and assumes every cell formats to the same
            // length.
            int meanFormatLength =
                xFormat.sprintf(meanFormat, new xParam().put(meanArray[0][0]).put(stdArray[0][0])).length();
            
            // The blank string is the upper bound on the line-head width, so pixNumStrLength must
            // not exceed its length or substring throws.
            String header = "                                                        ".substring(0, pixNumStrLength);
            if (displayNames != null) {
                // displayNames are consumed only for non-empty name elements, so the j-th display
                // name labels the j-th non-empty element while empty elements get a blank column.
                for (int i=0, j=0; i<kmeansImageNameElements.length; i++) {
                    if (j < displayNames.length && kmeansImageNameElements[i].length() > 0) {
                        // A leading space plus meanFormatLength - 1 characters equals one cell
                        // width, so labels line up with the values. Longer names are cut, and the
                        // 32-space padding limits a cell to 33 characters.
                        header += " " + (displayNames[j]  + "                                ").substring(0, meanFormatLength-1);
                        j++;
                    }
                    else {
                        header += " " + ("                                ".substring(0, meanFormatLength-1));
                    }
                }
            }
            else {
                for (int i=0; i<kmeansImageNameElements.length; i++) {
                    header += " " + (kmeansImageNameElements[i]  + "                                ").substring(0, meanFormatLength-1);
                }
            }

            info += header + "\n";
            
            //Generate file contents
            for (int i=0; i<pixArray.length; i++) {
                //Get line head
                String line = "";
                if (channelNames == null) {
                    line += xFormat.sprintf(pixNumStrFormat, new xParam().put(i));
                }
                else {
                    line += xFormat.sprintf(pixNumStrFormat, new xParam().put(i).put(channelNames[i]));
                }
                
                //Get means and standard deviations
                String s = "";
                for (int j=0; j<meanArray[i].length; j++) {
                    s += xFormat.sprintf(meanFormat, new xParam().put(meanArray[i][j]).put(stdArray[i][j]));
                }
                line += s;
                
                // Add to string
                line += xFormat.sprintf(pixFormat, new xParam().put(pixArray[i]));
                if (ratSurfProc100[i] == Double.MAX_VALUE) {
                    line += "    ratSurfProc: NaN";
                }
                else {
                    line += xFormat.sprintf(ratFormat, new xParam().put(ratSurfProc100[i]));
                }
                if (minDiffTot[i] == Double.MAX_VALUE) {
                    line += "    minDiffTot: NaN (@clust 0)";
                }
                else {
                    line +=
                        xFormat.sprintf(
                            minDiffTotFormat,
                            new xParam().put(minDiffTot[i]).put(minDiffTotClusterNo[i]));
                }
                if (minDiffMax[i] == Double.MAX_VALUE) {
                    line += "    minDiffMax: NaN (@clust 0)";
                }
                else {
                    line +=
                        xFormat.sprintf(
                            minDiffMaxFormat,
                            new xParam().put(minDiffMax[i]).put(minDiffMaxClusterNo[i]).put(minDiffMaxIndex[i]));
                }
                if (colorsTemp != null) {
                    // Color(int) reads only the low 24 bits as RGB, so any alpha bits in
                    // colorsTemp are ignored here.
                    Color color = new Color(colorsTemp[i]);
                    line +=
                        xFormat.sprintf(
                            "    color:%4d,%4d,%4d\n",
                            new xParam().put(color.getRed()).put(color.getGreen()).put(color.getBlue()));
                }
                
                info += line;
            }
        }
        else {
            //Create field and number (see xFormat class)
            String valueFormat;
            // This branch emits a whitespace-separated table suited to loading as a numeric file.
            // Each row is labelled with its channel name, or with its pixel count and, if colors
            // exist, a hex color.
            if (channelNames == null) {
                if (colorsTemp != null) {
                    valueFormat =
                        "pix%0" + (pixMaxNumberWidth-1) + "d_%s";
                }
                else {
                    valueFormat =
                        "pix%0" + (pixMaxNumberWidth-1) + "d";
                }
            }
            else {
                valueFormat =
                    "%" + channelNamesLengthMax + "s";
            }
            String meanFormat;
            if (precision < 0) {
                meanFormat =
                    "%9." + (8-meanMaxNumberWidth) + "f  ";
            }
            else {
                meanFormat =
                    "%" + (meanMaxNumberWidth + 1 + precision) + "." + precision + "f  ";
            }
            
            //Build header
            int valueFormatLength;
            if (channelNames == null) {
                if (colorsTemp == null) {
                    valueFormatLength = 
                        xFormat.sprintf(valueFormat, new xParam().put(pixMax)).length();
                }
                else {
                    // "000000" stands in for the six-digit hex color, and pixMax is the widest
                    // count, so the measured length covers every row.
                    valueFormatLength = 
                        xFormat.sprintf(valueFormat, new xParam().put(pixMax).put("000000")).length();
                }
            }
            else {
                valueFormatLength = 
                    xFormat.sprintf(valueFormat, new xParam().put(" ")).length();
            }
            int meanFormatLength =
                xFormat.sprintf(meanFormat, new xParam().put(meanArray[0][0])).length();

            // The leading '#' marks the header as a comment line. The extra 1 keeps the following
            // columns aligned with the row labels below it.
            String header = "#                                                        ".substring(0, valueFormatLength + 1);
            if (displayNames != null) {
                for (int i=0, j=0; i<kmeansImageNameElements.length; i++) {
                    if (j < displayNames.length && kmeansImageNameElements[i].length() > 0) {
                        header += " " + (displayNames[j]  + "                                ").substring(0, meanFormatLength-1);
                        j++;
                    }
                    else {
                        header += " " + ("                                ".substring(0, meanFormatLength-1));
                    }
                }
            }
            else {
                for (int i=0; i<kmeansImageNameElements.length; i++) {
                    header += " " + (kmeansImageNameElements[i]  + "                                ").substring(0, meanFormatLength-1);
                }
            }
            //Compact copy of the header with runs of spaces collapsed
            String headerCompact = header;
            // Each pass deletes one space from the first double-space run, so the loop ends only
            // when every run of spaces has become a single space.
            while (headerCompact.indexOf("  ") >= 0) {
                headerCompact = headerCompact.substring(0, headerCompact.indexOf("  ")) +
                                headerCompact.substring(headerCompact.indexOf("  ") + 1);
            }
            
            info += headerCompact + "\n";
            info += header + "\n";
            
            //Generate file contents
            for (int i=0; i<pixArray.length; i++) {
                //Get line head
                String line = "";
                if (channelNames == null) {
                    if (colorsTemp == null) {
                        line += xFormat.sprintf(valueFormat, new xParam().put(pixArray[i]));
                    }
                    else {
                        // Adding 2^24 before converting to hex maps both plain RGB and negative
                        // ARGB ints to a positive number whose last six hex digits are the RGB.
                        // For example, 0x00FF00 = 65280 becomes 0x100FF00, and -65536 (0xFFFF0000)
                        // becomes 0xFF0000.
                        String num = "" + ((int) Math.pow(2,24)+colorsTemp[i]);
                        String hexStr =
                            ("000000" + xConvertBase.xConvertBaseN(num, 10, 16));
                        // Left-padding with zeros and then keeping the last six digits always
                        // yields exactly six hex characters, dropping any seventh digit produced
                        // by the 2^24 offset.
                        hexStr = hexStr.substring(hexStr.length()-6);
                        line += xFormat.sprintf(valueFormat, new xParam().put(pixArray[i]).put(hexStr));
                    }
                }
                else {
                    line += xFormat.sprintf(valueFormat, new xParam().put(channelNames[i]));
                }
                
                //Get means and standard deviations
                String s = "";
                for (int j=0; j<meanArray[i].length; j++) {
                    s += xFormat.sprintf(meanFormat, new xParam().put(meanArray[i][j]));
                }
                line += s;
                
                //Add to string
                line += "\n";
                
                info += line;
            }
        }
        
        return info;
    }
    
    /** Plots a 2-dimensional list of clusters
     *@param type type of plot to make: 1 or less - nothing, 2 - all points, 3 - same with error bars, 4 - each as smooth line, 5 - smooth with error bars; 6 to 9 as 2 to 5, but each cluster on its own row.<br>
     *@param plotPath image file the plot is written to, null: shown in a window, separate rows stretched and shifted.
     *@param title appended to "cluster image " in the plot title.
     *@param caps Title for each image. If null, just number
     */
    public static void plots(int type, String plotPath, String title, String[] descrip, int plotWidth, int plotHeight, 
                             int numPoints, int numClust, int[] cols,
                             double[][] values, double[][] dists, String[] caps, boolean close){
        if (type>1) {
            // Clusters beyond the rows of values are dropped; cols, descrip and dists still need
            // at least numClust entries and each row of values and dists at least numPoints.
            if (values.length<numClust) numClust = values.length;
            xPlot plot1 = new xPlot("cluster image " + title , plotPath,  plotWidth, plotHeight);
            plot1.frame.fakty = 1 - (numClust-1) * 0.025;
            plot1.caps = caps;
            if (type>5) plot1.frame.setNumXY(1, numClust);
            plot1.unitX = "image";
            if (caps == null) plot1.unitX += " No.";
            plot1.unitY = "Value";	
            Color[] colors = new Color[cols.length];
            for (int c=0;c<cols.length;c++) colors[c] = new Color(cols[c]);
            plot1.cols = colors;
            // Types 4 and above, including 8 and 9, plot the smoothed curve, while the error bars
            // below always use the raw values at integer x.
            Object[] res = graphFunct(numPoints, numClust, values, type>=4);
            double[] points = (double[])res[0];
            double[][] vals2 = (double[][])res[1];
            if (descrip==null){
                descrip= new String[numClust];
                for(int i=0; i<numClust; i++)descrip[i]="c"+i;
            }
            plot1.labels = descrip;
            plot1.labPos = 2;
            plot1.doGrid = true;
            double[] maxvals = null;
            if (type>5) {
                maxvals = new double[numClust];
                for (int i=0;i<numClust;i++){
                    double[] vals1 = new double[vals2.length];
                    for(int p=0; p<vals2.length; p++){ 
                        vals1[p] = vals2[p][i];
                    }
                    Color[] one = new Color[1];
                    one[0] = new Color(cols[i]);
                    // Each row gets only its own colour and label, so plot1.cols and plot1.labels
                    // end up holding those of the last cluster.
                    plot1.cols = one;
                    String[] thisDesc = new String[1];
                    thisDesc[0] = descrip[i];
                    plot1.labels = thisDesc;
                    plot1.frame.setPosXY(0, i);
                    boolean isList = false;
                    for (int p=0;p<vals2.length;p++){
                        Double d = new Double(vals1[p]);
                        if (!d.isNaN()) isList = true;
                    }
                    if (isList) plot1.plotVals(points, vals1);
                    maxvals[i] = plot1.maxvalY;
                }                    
            } else {
                plot1.plotVals(points, vals2);
            }            
            if (type==3 || type==5 || type==7 || type==9) {
                for (int j=0; j<numClust; j++) {
                    if (type>5) {
                        plot1.frame.setPosXY(0, j);
                        plot1.maxvalY = maxvals[j];
                    }
                    for (int i=0; i<numPoints; i++) {
                        double inc = (j-numClust/2)*.01;
                        if (type>5) inc = 0;
                        double[] ptsx = new double[3];
                        double[] ptsy = new double[3];
                        ptsx[2] = i+inc;
                        ptsx[1] = i+inc;
                        ptsx[0] = i+inc;
                        ptsy[0] = values[j][i] - dists[j][i];
                        ptsy[1] = values[j][i];
                        ptsy[2] = values[j][i] + dists[j][i];
                        plot1.frame.setThick(2);
                        plot1.frame.setColor(colors[j]);
                        plot1.plotFunct(ptsx, ptsy);
                        // triangular caps at both ends of the error bar
                        double[][] endPts = new double[3][2]; 
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = values[j][i] - dists[j][i];
                        // The cap tip sits 1/50 of the y maximum above the lower end and the bar
                        // half-width is 1/100 of the x maximum, so cap size follows the axis
                        // ranges; a zero y maximum gives a flat cap.
                        endPts[2][1] = endPts[2][1] + plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = values[j][i] + dists[j][i];
                        // The upper cap points downward, mirroring the lower one.
                        endPts[2][1] = endPts[2][1] - plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                    }
                }
            }             
            // Only rows plotted without a plotPath are stretched and shifted.
            if (type>5 && plotPath==null){
                plot1.frame.stretch(0, 5, 0, 0);
                plot1.frame.shift(-30, 5);
            }
            plot1.frame.exitOnClose = close;
            plot1.frame.plotNow();
        }
    }
    
/** Plots a list of values for clusters as above; clusters with a zero count in pos get no curve on their own row and a flat error bar at mid-height.<br>
 *@param type type of plot to make: 1 or less - nothing, 2 - all points, 3 - same with error bars, 4 - each as smooth line, 5 - smooth with error bars; 6 to 9 as 2 to 5, but each cluster on its own row.<br>
 *@param plotPath image file the plot is written to, null: shown in a window, separate rows stretched and shifted.
 *@param title appended to "cluster image " in the plot title.
 *@param pos number of points in each cluster, as int[] or long[]
 *@param caps Title for each image. If null, just number
 */
    public static void plots(int type, String plotPath, String title, String[] descrip, int plotWidth, int plotHeight, 
                             int numPoints, int numClust, int[] cols,
                             Object pos, double[][] values, double[][] dists, String[] caps, boolean close){
        // Accepts int or long counts and widens int[] into a new long[]; a long[] is used as
        // given, and any other type leaves numPos null.
        long[] numPos = null;
        if (pos instanceof int[]) {
            int[] tmp = (int[]) pos;
            numPos = new long[tmp.length];
            for (int i=0; i<numPos.length; i++) numPos[i] = tmp[i];
        } else if (pos instanceof long[]){ 
            numPos = (long[]) pos;            
        }
        if (type>1) {
            // Clusters beyond the rows of values are dropped; cols, descrip and dists still need
            // at least numClust entries and each row of values and dists at least numPoints.
            if (values.length<numClust) numClust = values.length;
            xPlot plot1 = new xPlot("cluster image " + title , plotPath,  plotWidth, plotHeight);
            // Shrinks by 0.025 for each cluster after the first; 5 clusters give 0.9.
            plot1.frame.fakty = 1 - (numClust-1) * 0.025;
            plot1.caps = caps;
            if (type>5) plot1.frame.setNumXY(1, numClust);
            plot1.unitX = "image";
            if (caps == null) plot1.unitX += " No.";
            plot1.unitY = "Value";	
            Color[] colors = new Color[cols.length];
            for (int c=0;c<cols.length;c++) colors[c] = new Color(cols[c]);
            plot1.cols = colors;
            Object[] res = graphFunct(numPoints, numClust, values, type>=4);
            double[] points = (double[])res[0];
            double[][] vals2 = (double[][])res[1];
            if (descrip==null){
                descrip= new String[numClust];
                for(int i=0; i<numClust; i++)descrip[i]="c"+i;
            }
            plot1.labels = descrip;
            plot1.labPos = 2;
            plot1.doGrid = true;
            double[] maxvals = null;
            if (type>5) {
                maxvals = new double[numClust];
                for (int i=0;i<numClust;i++){
                    double[] vals1 = new double[vals2.length];
                    // An empty cluster, or any cluster when pos is neither int[] nor long[], keeps
                    // a row of zeros here; with numPos null the zero-count bar handling below is
                    // skipped as well.
                    if (numPos!=null && numPos[i]>0) for(int p=0; p<vals2.length; p++){ 
                        vals1[p] = vals2[p][i];
                    }
                    Color[] one = new Color[1];
                    one[0] = new Color(cols[i]);
                    plot1.cols = one;
                    String[] thisDesc = new String[1];
                    thisDesc[0] = descrip[i];
                    plot1.labels = thisDesc;
                    plot1.frame.setPosXY(0, i);
                    boolean isList = false;
                    // A row is drawn only if at least one value is not NaN, so a cluster whose
                    // values are all NaN keeps an empty row.
                    for (int p=0;p<vals2.length;p++){
                        Double d = new Double(vals1[p]);
                        if (!d.isNaN()) isList = true;
                    }
                    if (isList) plot1.plotVals(points, vals1);
                    // Read straight after this row's curve is drawn; for a row with no curve the
                    // value is whatever the previous plot left.
                    maxvals[i] = plot1.maxvalY;
                }                    
            } else {
                plot1.plotVals(points, vals2);
            }            
            if (type==3 || type==5 || type==7 || type==9) {
                for (int j=0; j<numClust; j++) {
                    if (type>5) {
                        plot1.frame.setPosXY(0, j);
                        // maxvals is filled only for types above 5, so the error-bar pass reads
                        // each row's own y range, which later plots overwrite in maxvalY.
                        plot1.maxvalY = maxvals[j];
                    }
                    for (int i=0; i<numPoints; i++) {
                        // Offsets each cluster's bars by 0.01 per cluster either side of the
                        // middle one so that bars at the same x stay apart; with 4 clusters the
                        // offsets are -0.02, -0.01, 0 and 0.01.
                        double inc = (j-numClust/2)*.01;
                        if (type>5) inc = 0;
                        double y  = values[j][i];
                        double dy = dists[j][i];
                        // A cluster with no members gets a zero-length bar at half the current y
                        // range, which keeps its row marked without implying a value.
                        if (numPos!=null && numPos[j]==0){                            
                            y = ((plot1.maxvalY - plot1.minvalY)/2);
                            dy = 0;
                        }
                        double[] ptsx = new double[3];
                        double[] ptsy = new double[3];
                        ptsx[2] = i+inc;
                        ptsx[1] = i+inc;
                        ptsx[0] = i+inc;
                        ptsy[0] = y - dy;
                        ptsy[1] = y;
                        ptsy[2] = y + dy;
                        plot1.frame.setThick(2);
                        plot1.frame.setColor(colors[j]);
                        plot1.plotFunct(ptsx, ptsy);
                        // triangular caps at both ends of the error bar
                        double[][] endPts = new double[3][2]; 
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = y - dy;
                        endPts[2][1] = endPts[2][1] + plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = y + dy;
                        endPts[2][1] = endPts[2][1] - plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                    }
                }
            }             
            if (type>5 && plotPath==null){
                plot1.frame.stretch(0, 5, 0, 0);
                plot1.frame.shift(-30, 5);
            }
            plot1.frame.exitOnClose = close;
            plot1.frame.plotNow();
        }
    }
    
    
    /** Builds the x points and per-cluster values to plot, Gaussian-smoothed when isSmooth*/
    private static Object[] graphFunct(int numPoints, int numClust, double[][] values, boolean isSmooth) {
        Object[] res = null;
        double[] points = null;
        double[][] vals2 = (double[][]) null;
        
        
        
        if (!isSmooth) {
            points = new double[numPoints];
            // Transposed to [point][cluster], the row layout that plotVals takes for several
            // curves.
            vals2  = new double[numPoints][numClust]; 
            for(int p=0; p<numPoints; p++){
                points[p] = p;
                for (int i=0; i<numClust; i++) {
                    vals2[p][i] = values[i][p];
                }
            }
        } else {
            double smooth = 100;
            // With sigma 0.1 the weight has fallen to about exp(-50) one unit away, so
            // neighbouring points barely mix and each value shows as a narrow peak.
            double sigma = 0.10;
            // The grid has 100 samples per input point, spaced 0.01 apart; numPoints=5 gives 500
            // samples from 0.00 to 4.99, so nothing is sampled beyond the last position.
            points = new double[(int) smooth*numPoints];
            vals2  = new double[(int) smooth*numPoints][numClust]; 
            for (int i=0; i<numClust; i++){
                for(int p=0; p<smooth*numPoints; p++) {
                    points[p] = p/smooth;
                    vals2[p][i] = 0;
                    for (int j=0; j<numPoints; j++) {
                        // Each output sample is a sum of Gaussians centred on the integer
                        // positions, so values are added rather than interpolated; a point far
                        // from every centre tends to zero, and a single NaN input spreads NaN
                        // along the whole curve.
                        vals2[p][i] += values[i][j]*Math.exp(-Math.pow(points[p]-j,2)/(2*sigma*sigma));
                    }
                }
            }
            
            
            
        }
        res = new Object[] {points, vals2};
        return res;
    }
    
    /**
     * Prints each point as comma-separated coordinates, one per line; when nodes is given, only
     * the points it indexes are printed, grouped by node row, with the label and row number as a
     * heading when label is not null.
     */
    public static void printPointsList(double[][] points, int[][] nodes, String label) {
        if (nodes	!=null) {
            for (int j=0; j<nodes.length; j++) {
                if(nodes[j] !=null) {
                    if (label!=null) ps.println(label + " "+j+":");
                    for(int i=0; i<nodes[j].length; i++) {
                        // Negative indices are skipped, so -1 can fill unused slots.
                        if (nodes[j][i]>=0) {
                            for (int k=0; k<points[nodes[j][i]].length-1; k++){
                                ps.print(points[nodes[j][i]][k]+", ");
                            }
                            ps.println(points[nodes[j][i]][points[nodes[j][i]].length-1]);
                        }
                    }
                }
            }
        } else {
            for (int i=0; i<points.length; i++) {
                // Null points are skipped; an empty point array would fail on index -1.
                if(points[i] !=null) {
                    for (int k=0; k<points[i].length-1; k++){
                        ps.print(points[i][k]+", ");
                    }
                    ps.println(points[i][points[i].length-1]);
                }
            }
        }
    }
    
    
}
