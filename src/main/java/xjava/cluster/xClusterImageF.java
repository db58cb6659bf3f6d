package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Calendar;
import xjava.utilities.xArgs;
import xjava.utilities.xTimer;

/**
 * Command-line front end for image clustering. main parses the options, optionally lists the
 * settings and hands everything to cluster. The class also implements the KMeans listener
 * interfaces used with mKMeans and mKMeansB.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB
{
	/**
	   Print stream for log messages.
	**/
	public static PrintStream ps = System.out;

	/**
	   Instance of a {@link xjava.cluster.KMeansF} object.
	**/
	private KMeansF mKMeans;

	/**
	   Instance of a {@link xjava.cluster.KMeansFB} object.
	**/
	private KMeansFB mKMeansB;

	/**
	   Write log information?
	**/
	private boolean doLog;


	/**
	 * Entry point. Reads the options, replaces omitted ones with the defaults below, and clusters
	 * the images given with -i. In verbose mode it logs the call, every setting and the total run
	 * time to ps.
	 */
	public static void main (String[] argin)
	{
		// The defaults below are concatenated into the help texts, so they must be assigned before
		// xArgs.getArgs is called.
		String[] inPaths = null;
		String outPath = null;
		boolean noOverwrite = false;
		int survey = 0;
		String preamble = "x";
		String maskPath = null;
		String clustPath = null;
		String centerPath = null;
		int clusterMode = 0;
		int clusterType = 0;
		double[] weights = null;
		int numBins = 0;
		// Both bounds stay NaN unless -x or -y is given, and they are passed on to cluster
		// unchanged as minMax.
		double minVal = Double.NaN;
		double maxVal = Double.NaN;
		int numClusters = 2;
		long seed = 0;
		String elkiParams = null;
		int maxIter = 100;
		double bandWidth = 2;
		double fuzziness = 2;
		double epsilon = 0;
		int numProcesses = 1;
		boolean calcMembership = false;
		float emNormalization = 1;
		float emMaxError = 1e-7f;
		// This takes the default of maxIter, 100, not a value given later with -m.
		int emKmeansIter = maxIter;
		boolean factorCorrection = true;
		boolean offsetCorrection = false;
		boolean grayLevel = false;
		String sortMode = "s";
		boolean normMean = false;
		boolean normImages = false;
		int infoType = 0;
		boolean hhFormat = false;
		int[] colors = null;
		String[] captures = null;
		String plotPath = null;
		int[] plotSize = new int[] {1024, 1024};
		double limitMinDiffTot = 0;
		double limitMinDiffMax = 0;
		int limitClustPix = 0;
		// The infinite default stands for no restriction on the surface-pixel ratio.
		double limitRatSurf = Double.POSITIVE_INFINITY;
		int numDigits = -1;
		boolean reverseIdx = false;
		boolean bufferArrays = false;
		int doDisp = 0;
		// This one-element copy of doDisp is used only to build the help text. The value actually
		// applied is doDisp, set after parsing.
		int[] doDispArr = new int[] {doDisp};
		boolean verbose = false;
		// An empty command line is replaced by the single option -u, which is handled by xArgs.
		if (argin.length == 0) argin = new String[] {"-u"};
		Object[] args = xArgs.getArgs(argin,"xjava.cluster.xClusterImage",
			"This program provides clustering on one or more gray level or "
			+ "RGB images and / or volumes.  The first image or image volume "
			+ "specified in the list of input images (option '-i') is always "
			+ "considered as the main image or image volume.  The clustered "
			+ "output image or image volume always refers to this main image "
			+ "data.\n\nClustering of images means \"clustering of the image "
			+ "data values\" and does not mean clustering of information about "
			+ "the spatial pixel or voxel locations.  If spatial information "
			+ "should be included to the clustering process, this goal can be "
			+ "achieved by adding filtered image versions prior to clustering.  "
			+ "Like this, filtered versions of the original image are supposed "
			+ "to expand the clustering dimensionality.  In general, all "
			+ "additional image dimensions should be registered to the same "
			+ "spatial locations.  A good example for multi-dimensional "
			+ "clustering are energy dispersive spectroscopy (EDS) maps at "
			+ "equivalend 2D or 3D location.  If maps of N chemical elements "
			+ "are available at the same position, N-dimensional clustering "
			+ "including all N elemental maps can be achieved.\n\nThus, if "
			+ "clustering takes place on just one image or image volume, the "
			+ "image forms an 1D featur space that is entered the clustering "
			+ "process.  If more than one, i.e. a number N of images or image "
			+ "volumes exist at the same local position, they form an "
			+ "N-dimensional feature space that will be forwarded to the "
			+ "clustering process.  Color images for instance are typically "
			+ "divided into 3 separate channels for red, green and blue and "
			+ "therefor always provide three clustering dimensions.\n\n"
			+ "There are different basic clustering modes available (see option "
			+ "'-a'):\n"
			+ "- separate clustering of each individual image defined in the "
			+ "input path\n"
			+ "- the N input images form an N-dimensional clustering space\n"
			+ "- 3D volume where 3D clustering is performed\n"
			+ "- 3D volumes where slicewise clustering is performed\n\n"
			+ "There are many different ways for calculating cluster "
			+ "analysis.  This program supports the following algorithms:\n"
			+ "- K-means clustering: minimization of the sum of squares of the "
			+ "euclidian distances of the data vectors to their closest "
			+ "cluster center, very fast\n"
			+ "- fuzzy C-means clustering: for each data vector, "
			+ "probabilities of membership to the cluster centers are "
			+ "determined iteratively; soft cluster assignment\n"
			+ "- mean shift clustering: using a kernel radius and "
			+ "assuming the data to be a mountain landscape, the algorithm "
			+ "finds the basins of attraction where the data vectors are "
			+ "supposed to move to\n"
			+ "- expectation-maximization clustering: the clusters are "
			+ "modeled as N multivariate normal distributions with parameters "
			+ "mu_i and sigma_i; soft cluster assignment\n"
			+ "- predefined cluster centers: cluster centers are already "
			+ "precalculated by some external process; useful for the "
			+ "chemical clustering of EDS images\n"
			+ "- no clustering: the images are supposed to represent already "
			+ "clustered images; useful for the determination of mean values "
			+ "within image regions when segmented phase images already esist\n"
			+ "- K-means clustering parallel processing: parallelized version "
			+ "of K-means, therefore considerably faster\n"
			+ "- ELKI clustering: runs clustering from the data mining project "
			+ "initiated by Dana Ruvik, see "
			+ "https://en.wikipedia.org/wiki/ELKI and "
			+ "https://elki-project.github.io/tutorial/\n\n"
			+ "The program uses 4 different ways cluster data is being stored.  "
			+ "Originally, it was stored to an array of arrays "
			+ "'coord[M][D]' where the first array dimension 'M' has the length "
			+ "of the total number of pixels or voxels, while the seconnd array "
			+ "dimension 'D' has the length of the number of cluster "
			+ "dimensions.  For one single image for example, 'D' is equal to "
			+ "one.  Such array uses an extremely large overhead of addressing "
			+ "memory.  In order to reduce this amount, a second mode has been "
			+ "created where the array dimensions are being inversed, i.e. "
			+ "'coord[D][M]'.  Thereby, the overhead of the addressing memory "
			+ "can be considerably decreased.  In order to address this mode, "
			+ "select the option '-cv'.\n"
			+ "Secondly due to restrictions of the array length to 2^31 in the "
			+ "java programming language, image volumes with more than 2^31 "
			+ "voxels fail by only using a one-dimensional array for storage.  "
			+ "For image volumes, using arrays of arrays is a simple solution "
			+ "for remedying this problem.  However for clustering problems "
			+ "where arrays of variable lengths are being used, the remedy is "
			+ "more severe.  It has been solved by implementing a class "
			+ "allowing huge array sizes.  The respective running mode can be "
			+ "switched on by selecting the option '-cd'.  Thus for huge "
			+ "volumes, don't forget to choose this option.",
			new xArgs()
			.put("-i  <inputPath>",'s',
				"Input image path (more than one is possible, space separated).  (Default: '" + inPaths + "')",0)
			.put("-o  <outPath>",'s',
				"Path for output image (folder, or file name if multiple image mode is selected).  (Default: '" + outPath + "')")
			.put("-ov",'b',
				"Don't overwrite output images in case they are already existing?  (Default: '" + noOverwrite + "')")
			.put("-os <[size]>",'i',
				"In case of volumetric output, write 2D survey image rather than full 3D image volume?  A display size might be provided.  (Default: '" + survey + "')",0)
			.put("-p  <preamble>",'s',
				"Preamble for the output image name (in case of image volumes).  (Default: '" + preamble + "')")
			.put("-n  <maskPath>",'s',
				"Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: '" + maskPath + "')")
			.put("-cl  <clustImaPath>",'s',
				"Image path to already clustered image or image volume (optional, e.g. in combination with the calculation of the cluster information for program 'xClosestToCluster' by using option -hh).  (Default: '" + clustPath + "')")
			.put("-cf  <filPath>",'s',
				"Path to text file containing the cluster centers for clustering by minimizing the distance to predefined cluster centers, see option -t 3.  (Default: '" + centerPath + "')")
			.put("-a  <mode>",'i',
				"Clustering mode: \n0: cluster each image separately\n "
				+ "1: all images of the set are supposed to be images of the same "
				+ "location, so they hold information for one single clustering process"
				+ "\n 2: 3D volumes where 3D clustering is performed\n "
				+ " 3: 3D volumes where slicewise clustering is performed\n "
				+ " (Default: '" + clusterMode + "')")
			.put("-t  <type>",'i',
				"Clustering type: \n0: K-means clustering\n 1: fuzzy C-means "
				+ "clustering\n 2: mean shift clustering\n 3: expectation-maximization "
				+ "clustering\n 4: predefined cluster centers\n "
				+ " 5: no clustering\n  6: K-means clustering parallel processing"
				+ "\n  7: ELKI clustering\n  (Default: '" + clusterType + "')")
			.put("-wt  <weight0 weight1...>",'d',
				"Optional weights for preferring or putting back the selected "
				+ "images.  Per default, the weights are all 1.  (Default: '" + weights + "')",0)
			.put("-q  <anzbin>",'i',"Number of bins for the image data value "
				+ "containers sent to clusterization (<= 0 means: take "
				+ "original, non-binned image data).  (Default: '" + numBins + "')")
			.put("-x  <minval>",'d',"Limit image values to this minimal value.  (Default: '" + minVal + "')")
			.put("-y  <maxval>",'d',"Limit image values to this maximal value.  (Default: '" + maxVal + "')")
			.put("-c  <cluster>",'i',"Number of clusters required.  (Default: '" + numClusters + "')")
			.put("-s  <seed>",'i',"Seed for random number.  (Default: '" + seed + "')")
			.put("-ep <params>",'s',"Parameters for ELKI clustering (e.g. "
				+ "\"-algorithm clustering.em.EM -em.k 7\").  (Default: '" + elkiParams + "')")
			.put("-m  <maxIter>",'i',
				"Maximal number of iterations.  (Default: '" + maxIter + "')")
			.put("-b  <bandWidth>",'d',
				"Kernel radius for mean shift clustering.  (Default: '" + bandWidth + "')")
			.put("-f  <fuzziness>",'d',
				"Fuzziness for C-Means clustering.  (Default: '" + fuzziness + "')")
			.put("-e  <epsilon>",'d',
				"Epsilon for C-Means and OPTICS clustering: small value, "
				+ "if the difference of the cluster \"quality\" does not "
				+ "change beyond this value, the clustering is considered to "
				+ "be converged.  (Default: '" + epsilon + "')")
			.put("-qq <#process>",'i',
				"Number of parallel processes (K-means only).  If <= 0, the "
				+ "number of parallel threads is set to the number of "
				+ "available processors.  (Default: '" + numProcesses + "')")
			.put("-r",'b',"For C-Means clustering: calculate membership function?  (Default: '" + calcMembership + "')")
			.put("-en",'d',"Normalization factor for data prior to EM-clustering.  (Default: '" + emNormalization + "')")
			.put("-er",'d',"Maximal error limit for EM-clustering.  (Default: '" + emMaxError + "')")
			.put("-ek",'i',"Initialize EM-clustering by using k-means (if > "
				+ "0) and provide maximal number of iterations for k-means clustering.  "
				+ "(Default: '" + emKmeansIter + "')")
			.put("-ca",'b',"For predefined cluster centers: perform "
				+ "optimization with factor correction (default and recommended)?  (Default: " + factorCorrection + ")")
			.put("-cb",'b',"For predefined cluster centers: perform "
				+ "optimization with offset correction (not default and questionable)?  (Default: " + offsetCorrection + ")")
			.put("-g",'b',"Create gray level instead of RGB clustering images?  (Default: '" + grayLevel + "')")
			.put("-l  <mode>",'s',
				"Sort clusters indices according to mean value of main "
				+ "image (\"m\"), cluster sizes (\"s\"), or no sorting (\"n\"), "
				+ "or an index list in Matlab notation (e.g. \"1:3,5,4,6:7\").  "
				+ "(Default: '" + sortMode + "')")
			.put("-j",'b',"Normalize mean and standard deviation values to 100% per phase.  (Default: " + normMean + ")")
			.put("-k",'b',"Normalize each original image to a range of [0-100].  (Default: " + normImages + ")")
			.put("-h  <type>",'i',
				"Provide information about clusters: \n0: none\n1: text only"
				+ "\n2: text, linear graph, no sdt.dev. bars, all in one"
				+ "\n3: text, linear graph with sdt.dev. bars, all in one"
				+ "\n4: text, Gaussian graph, no sdt.dev. bars, all in one"
				+ "\n5: text, Gaussian graph with sdt.dev. bars, all in one"
				+ "\n6: text, linear graph, no sdt.dev. bars, separated"
				+ "\n7: text, linear graph with sdt.dev. bars, separated"
				+ "\n8: text, Gaussian graph, no sdt.dev. bars, separated"
				+ "\n9: text, Gaussian graph with sdt.dev. bars, separated"
				+ "\n(Default: '" + infoType + "')")
			.put("-hh",'b',
				"Print cluster information in a format that is readable for the "
				+ "program 'xClosestToCluster' for seeking the chemical pattern "
				+ "of the clusters?  (Default: '" + hhFormat + "')")
			.put("-co  <Rval0 Gval0 Bval0 Rval1...>",'i',"Colors of phases (R, G, B).  (Default: " + colors + ")",0)
			.put("-cp  <cap0 cap1...>",'s',"Optional captures for plot of x-axis.  "
				+ "If zero arguments are specified, the file names of the input images "
				+ "are taken as captures.  (Default: '" + captures + "')",0)
			.put("-z  <plotFilepath>",'s',"Plot graph to file instead of "
				+ "displaying it (.png or .eps files).  (Default: " + plotPath + ")")
			.put("-w  <widx [widy]>",'i',
				"Plot size in x and y.  (Default: " + plotSize[0]
				+ ", " + plotSize[1] + ")",2)
			.put("-lt  <limitMinDiffTot>",'d',
				"Minimally required distance of each cluster to closest "
				+ "neighbour cluster (0 for no restrictions).  "
				+ "(Default: '" + limitMinDiffTot + "')")
			.put("-lm  <limitMinDiffMax>",'d',
				"Minimally required distance of each cluster to closest "
				+ "neighbour cluster (0 for no restrictions).  "
				+ "(Default: '" + limitMinDiffMax + "')")
			.put("-ln  <limitClustPix>",'i',
				"Minimally required number of pixels or voxels in a cluster "
				+ "(0 for no restrictions).  "
				+ "(Default: '" + limitClustPix + "')")
			.put("-ls  <limitRatSurf>",'d',
				"Maximally allowed ratio of surface pixels in percent "
				+ "[0..100] (infinity for no restrictions).  "
				+ "(Default: '" + limitRatSurf + "')")
			.put("-zd  <numDigits>",'i',
				"Number of digits after comma for floating point values (if < "
				+ "0, automatic determination is achieved).  "
				+ "(Default: " + numDigits + ")")
			.put("-cv",'b',
				"Reverse indices for clustering coordinates "
				+ "([M][P] instead of [P][M] for considerably lowering the "
				+ "memory requirements and speeding up the task)?  "
				+ "(Default: " + reverseIdx + ")")
			.put("-cd",'b',"Run clustering of [][] buffers (for large data "
				+ "sets) instead of [] buffers?  (Default: " + bufferArrays + ")")
			.put("-d  <[doDisp]>",'i',
				"Display images (0: no, 1: only results, 2: all images).  "
				+ "(Default: '" + doDispArr[0] + "')",0)
			.put("-v",'b',
				"Verbose?  (Default: '" + verbose + "')")
			);
		// xArgs returns one slot per option, in the order the options were added with put(), and
		// holds null for an option that was not given. Each block below reads the next slot with
		// i++, so adding, removing or reordering an option must be mirrored here, or every later
		// value is read from the wrong slot.
		int i = 0;
		if (args[i++] != null)
		{
			inPaths = (String[])args[i-1];
			for (int j=0; j<inPaths.length; j++)
				inPaths[j] = inPaths[j].replace('\\','/');
		}
		if (args[i++] != null)
			outPath = ((String)args[i-1]).replace('\\','/');
		// Boolean flags take no value; when present they invert the default. This is why -ca
		// switches factor correction off, since it starts as true.
		if (args[i++] != null) noOverwrite = !noOverwrite;
		if (args[i++] != null)
		{
			int[] array = (int[])args[i-1];
			// Giving -os without a size sets survey to -1, which is distinct from the default 0
			// when the option is absent.
			survey = -1;
			if (array.length >= 1) survey = array[0];
		}
		if (args[i++] != null)
			preamble = (String)args[i-1];
		if (args[i++] != null)
			maskPath = ((String)args[i-1]).replace('\\','/');
		if (args[i++] != null)
			clustPath = ((String)args[i-1]).replace('\\','/');
		if (args[i++] != null) centerPath = (String)args[i-1];
		if (args[i++] != null) clusterMode = (Integer)args[i-1];
		if (args[i++] != null) clusterType = (Integer)args[i-1];
		if (args[i++] != null) weights = (double[])args[i-1];
		if (args[i++] != null) numBins = (Integer)args[i-1];
		if (args[i++] != null) minVal = (Double)args[i-1];
		if (args[i++] != null) maxVal = (Double)args[i-1];
		if (args[i++] != null) numClusters = (Integer)args[i-1];
		// The seed is parsed as an int option, so only int-range seeds reach the long.
		if (args[i++] != null) seed = (Integer)args[i-1];
		if (args[i++] != null) elkiParams = (String)args[i-1];
		if (args[i++] != null) maxIter = (Integer)args[i-1];
		if (args[i++] != null) bandWidth = (Double)args[i-1];
		if (args[i++] != null) fuzziness = (Double)args[i-1];
		if (args[i++] != null) epsilon = (Double)args[i-1];
		if (args[i++] != null) numProcesses = (Integer)args[i-1];
		if (args[i++] != null) calcMembership = !calcMembership;
		// The option is parsed as a Double and then narrowed to float, so precision beyond float
		// is lost.
		if (args[i++] != null) emNormalization = (float)((double)(Double)args[i-1]);
		if (args[i++] != null) emMaxError = (float)((double)(Double)args[i-1]);
		if (args[i++] != null) emKmeansIter = (Integer)args[i-1];
		if (args[i++] != null) factorCorrection = !factorCorrection;
		if (args[i++] != null) offsetCorrection = !offsetCorrection;
		if (args[i++] != null) grayLevel = !grayLevel;
		// The sort mode is trimmed and lower-cased, so "M" and " m" both select the same mode.
		if (args[i++] != null) sortMode = ((String)args[i-1]).trim().toLowerCase();
		if (args[i++] != null) normMean = !normMean;
		if (args[i++] != null) normImages = !normImages;
		if (args[i++] != null) infoType = (Integer)args[i-1];
		if (args[i++] != null) hhFormat = !hhFormat;
		// Colors are given as a flat list. Each run of three values whose first value is
		// non-negative is packed into one ARGB int via Color. Any negative value, and the last one
		// or two values when fewer than three remain, are copied unchanged. Example:
		// {255,0,0,-1,0,255} gives {-65536,-1,0,255}. Only the first value of a triple is tested,
		// so a triple must hold values within 0..255, or Color throws IllegalArgumentException.
		if (args[i++] != null)
		{
			int[] array = (int[])args[i-1];
			int j = 0;
			int length = array.length;
			colors = new int[length];
			int count = 0;
			//non-negative triples are R, G, B values, anything else is taken as it is
			while (j < length)
			{
				if (array[j] < 0 || length-j < 3)
					colors[count++] = array[j++];
				else
				{
					// Java evaluates arguments left to right, so the three j++ read red, green and
					// blue in order.
					colors[count++] = new Color(array[j++],array[j++],
						array[j++]).getRGB();
				}
			}
			// Packing triples shrinks the list, so the buffer is cut down to the count actually
			// filled.
			int[] tmp = new int[count];
			System.arraycopy(colors,0,tmp,0,count);
			colors = tmp;
		}
		if (args[i++] != null) captures = (String[])args[i-1];
		if (args[i++] != null)
			plotPath = ((String)args[i-1]).replace('\\','/');
		if (args[i++] != null)
		{
			int[] array = (int[])args[i-1];
			// With a single value the plot is square: "-w 800" gives 800 x 800. With no values the
			// default 1024 x 1024 is kept.
			if (array.length >= 2)
			{
				plotSize[0] = array[0];
				plotSize[1] = array[1];
			}
			else if (array.length >= 1) plotSize[1] = plotSize[0] = array[0];
		}
		if (args[i++] != null)
			limitMinDiffTot = (Double)args[i-1];
		if (args[i++] != null)
			limitMinDiffMax = (Double)args[i-1];
		if (args[i++] != null)
			limitClustPix = (Integer)args[i-1];
		// The ratio is entered in percent and kept as a fraction, so 5 becomes 0.05. The infinite
		// default is only replaced when the option is given, and the verbose output below prints
		// the fraction.
		if (args[i++] != null)
			limitRatSurf = ((Double)args[i-1])/100;
		if (args[i++] != null)
			numDigits = (Integer)args[i-1];
		if (args[i++] != null) reverseIdx = !reverseIdx;
		if (args[i++] != null) bufferArrays = !bufferArrays;
		// -d without a value means 1, results only. An explicit value overrides this.
		if (args[i++] != null)
		{
			int[] array = (int[])args[i-1];
			doDisp = 1;
			if (array.length >= 1) doDisp = array[0];
		}
		if (args[i++] != null) verbose = !verbose;
		if (verbose)
		{
			String cmdLine = "java xjava.cluster.xClusterImageF";
			// Parsing is finished at this point, so reusing i as the loop index no longer disturbs
			// the slot reading.
			for (i=0;i<argin.length;i++)
				cmdLine += " " + argin[i];
			ps.println("Call: " + cmdLine);
			ps.println("Start at " + Calendar.getInstance().getTime());
			ps.println();
		}
		//non-positive number of parallel processes: use all available processors
		if (numProcesses <= 0)
			numProcesses = Runtime.getRuntime().availableProcessors();
		if (verbose)
		{
			ps.println("File paths for clustering:");
			ps.println("--------------------------");
			if (inPaths != null)
			{
				// With weights given, weights[i] is read for every input path, so there must be at
				// least as many weights as input paths.
				if (weights == null)
				{
					for (i=0; i<inPaths.length; i++)
						ps.println(i + ": " + inPaths[i]);
				}
				else
				{
					for (i=0; i<inPaths.length; i++)
					{
						ps.println(i + ": " + inPaths[i]
							+ ", weight " + weights[i]);
					}
				}
			}
			ps.println();
			ps.println("Output path: " + outPath);
			ps.println("Don't overwrite existing output images: " + noOverwrite);
			ps.println("Survey 2D image for volumetric images: " + survey);
			ps.println("Preamble: " + preamble);
			ps.println("Mask path: " + maskPath);
			ps.println("Path to already clustered image: " + clustPath);
			if (clusterType == 3)
				ps.println("Cluster centers: " + centerPath);
			String[] clusterModeStr = new String[] {"cluster each image separately",
				"one single set at the same location",
				"3D clustering on 3D volume", "slicewise clustering on 3D volume"};
			// Only the upper bound is checked, and only in verbose mode. A negative mode still
			// fails at the array access below.
			if (clusterMode >= clusterModeStr.length)
			{
				throw new IllegalArgumentException("******** "
					+ "Error xClusterImageF: invalid clustering mode "
					+ clusterMode + ", should be lower than "
					+ clusterModeStr.length + " ********");
			}
			ps.println("Clustering mode: " + clusterModeStr[clusterMode]);
			String[] clustStrArr = new String[] {"K-means clustering",
				"fuzzy C-means clustering",
				"mean shift clustering", "expectation-maximization clustering",
				"predefined cluster centers", "no clustering",
				"K-means clustering parallel", "ELKI clustering"};
			// A clustering type outside 0..7 throws ArrayIndexOutOfBoundsException here, and only
			// in verbose mode.
			ps.println("Clustering type: "
				+ clustStrArr[clusterType]);
			ps.println("Number of container bins: " + numBins);
			ps.println("Constrict to minimal value: " + minVal);
			ps.println("Constrict to maximal value: " + maxVal);
			// Type 5, no clustering, has no case and prints no algorithm parameters.
			switch (clusterType)
			{
			case 0: //K-means
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				break;
			case 1: //C-means
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				ps.println("Fuzziness: " + fuzziness);
				ps.println("Epsilon: " + epsilon);
				ps.println("Calculate membership function? " + calcMembership);
				break;
			case 2: //mean shift
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				if (clusterType == 2)
					ps.println("Kernel radius: " + bandWidth);
				break;
			case 3: //expectation-maximization
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				ps.println("Normalization factor for data: " + emNormalization);
				ps.println("Maximal error limit: " + emMaxError);
				ps.println("K-means initialization iterations: " + emKmeansIter);
				break;
			case 4: //cluster centers
				ps.println("Number of clusters: " + numClusters);
				ps.println("Optimization with factor correction? " + factorCorrection);
				ps.println("Optimization with offset correction? " + offsetCorrection);
				break;
			case 6: //K-means parallel processing
				ps.println("Number of clusters: " + numClusters);
				ps.println("Seed for random number: " + seed);
				ps.println("Maximal number of iterations: " + maxIter);
				break;
			case 7: //ELKI clustering
				ps.println("Parameters for ELKI clustering: "
					+ elkiParams);
				break;
			}
			ps.println("Number of parallel processes: " + numProcesses);
			ps.println("Create gray level clustering images? " + grayLevel);
			ps.println("Sort clusters according to what: \"" + sortMode + "\"");
			ps.println("Normalize mean values to 100%? " + normMean);
			ps.println("Normalize images to [0-100]? " + normImages);
			String[] infoTypeStr = new String[] {"0: none", "1: text only",
				"2: text, linear graph, no sdt.dev. bars, all in one",
				"3: text, linear graph with sdt.dev. bars, all in one",
				"4: text, Gaussian graph, no sdt.dev. bars, all in one",
				"5: text, Gaussian graph with sdt.dev. bars, all in one",
				"6: text, linear graph, no sdt.dev. bars, separated",
				"7: text, linear graph with sdt.dev. bars, separated",
				"8: text, Gaussian graph, no sdt.dev. bars, separated",
				"9: text, Gaussian graph with sdt.dev. bars, separated"};
			// An info type outside 0..9 throws ArrayIndexOutOfBoundsException here.
			ps.println("Provide information: "
				+ infoTypeStr[infoType]);
			ps.println("Print format readable for 'xClosestToCluster'? " + hhFormat);
			if (colors != null)
			{
				ps.println("Phase colors: ");
				for (i=0; i<colors.length; i++)
					ps.print(colors[i] + " ");
				ps.println();
			}
			if (captures != null)
				ps.println("Number of given captures: " + captures.length);
			ps.println("Plot graph to file: " + plotPath);
			ps.println("Plot size in x and y: " + plotSize[0] + ", " + plotSize[1]);
			ps.println("Required total distance to closest cluster: " + limitMinDiffTot);
			ps.println("Required maximal distance to closest cluster: " + limitMinDiffMax);
			ps.println("Required number of cluster pixels: " + limitClustPix);
			ps.println("Maximally allowed ratio of surface pixels: " + limitRatSurf);
			ps.println("Number of digits after comma for float output: " + numDigits);
			ps.println("Reverse indices for coordinates? " + reverseIdx);
			ps.println("[][] instead of [] buffers? " + bufferArrays);
			ps.println("Display images: " + doDisp);
			ps.println("Verbose? " + verbose);
			ps.println();
		}
		//check if there is something to cluster
		if (inPaths == null)
			ps.println("******** error: no input images are defined!");
		else
		{
			// minVal and maxVal are packed into one array in the order minimum, maximum.
			double[] minMax = new double[] {minVal,maxVal};
			//calculate clustering
			long startTime = System.currentTimeMillis();
			if (verbose)
				ps.println("Start at " + Calendar.getInstance().getTime());
			cluster(clusterMode, inPaths, maskPath,
				centerPath,	weights, clusterType, numClusters, maxIter,
				fuzziness, epsilon, calcMembership, bandWidth, seed,
				elkiParams, emNormalization, emMaxError, emKmeansIter,
				factorCorrection, offsetCorrection, grayLevel, colors,
				sortMode, normMean, normImages, outPath,
				noOverwrite, survey, preamble, numBins, minMax, infoType, hhFormat, plotPath,
				plotSize[0], plotSize[1], numProcesses, limitMinDiffTot,
				limitMinDiffMax, limitClustPix, limitRatSurf, numDigits,
				captures, clustPath, reverseIdx, bufferArrays, doDisp,
				verbose);
			if (verbose)
			{
				long lastTime = System.currentTimeMillis();
				ps.println("total processing time: "
					+ xTimer.calcDHMS(lastTime - startTime));
			}
		}
	}
}
