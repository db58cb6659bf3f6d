package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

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

}
