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
import xjava.utilities.xBigArrFloat2;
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
import xjava.utilities.xUnique;
import xjava.volimag.xVolImag;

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
		Object[] args = xArgs.getArgs(argin,"xjava.cluster.xClusterImageF",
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

	/**
	 * Clusters the images of inPaths in the given mode (0: each image separately, 1: all images as
	 * one set, 2: the images or folders as one 3D volume, 3: slice by slice, joined to a volume) and
	 * writes the labels to outPath, prints the cluster information, plots and displays it. The
	 * parameters are main's options in main's order. Missing weights are taken as 1.
	 */
	public static void cluster(int clusterMode, String[] inPaths, String maskPath,
		String centerPath, double[] weights, int clusterType, int numClusters, int maxIter,
		double fuzziness, double epsilon, boolean calcMembership, double bandWidth, long seed,
		String elkiParams, float emNormalization, float emMaxError, int emKmeansIter,
		boolean factorCorrection, boolean offsetCorrection, boolean grayLevel, int[] colors,
		String sortMode, boolean normMean, boolean normImages, String outPath,
		boolean noOverwrite, int survey, String preamble, int numBins, double[] minMax,
		int infoType, boolean hhFormat, String plotPath, int plotWidth, int plotHeight,
		int numProcesses, double limitMinDiffTot, double limitMinDiffMax, int limitClustPix,
		double limitRatSurf, int numDigits, String[] captures, String clustPath,
		boolean reverseIdx, boolean bufferArrays, int doDisp, boolean verbose)
	{
		String[] fileNames = xList.listFiles(inPaths, false);
		if (fileNames.length == 0)
		{
			String listStr = "";
			for (int f=0; f<inPaths.length; f++)
				listStr += inPaths[f] + ", ";
			if (listStr.length() > 1)
				listStr = listStr.substring(0, listStr.length()-2);
			throw new IllegalArgumentException("******** Error cluster: no images found, check "
				+ "whether there are images in the path(s) \"" + listStr + "\"! ********");
		}
		// A mask path that matches no files is rejected before any image is read.
		if (maskPath != null && xList.listFiles(maskPath, false).length == 0)
		{
			throw new IllegalArgumentException("******** Error cluster: no mask found, check "
				+ "whether there are mask images in the path(s) \"" + maskPath + "\"! ********");
		}
		if (verbose)
		{
			for (int i=0; i<fileNames.length; i++)
				ps.println("image " + i + ": " + fileNames[i]);
		}
		// One set of images per clustering cycle: modes 0 and 3 take each file alone, mode 1 all
		// files together, mode 2 the input paths (slice folders) as one volume.
		String[][] imageSets = null;
		if (clusterMode == 0 || clusterMode == 3)
		{
			if (verbose) ps.println("cluster each image separately...");
			imageSets = new String[fileNames.length][];
			for (int i=0; i<fileNames.length; i++)
				imageSets[i] = new String[] {fileNames[i]};
		}
		else if (clusterMode == 1)
		{
			if (verbose)
			{
				ps.println("all images of the set are supposed to be images of the same location, ");
				ps.println("so they hold information for one single clustering process...");
			}
			imageSets = new String[][] {fileNames};
		}
		else if (clusterMode == 2)
		{
			if (verbose) ps.println("3D volumes where 3D clustering is performed...");
			imageSets = new String[][] {inPaths};
		}
		else
		{
			ps.println("******** error xClusterImageF: invalid clustering mode " + clusterMode + " ********");
			return;
		}

		Object joined = null;		// labels of the last set, or of all slices joined in mode 3
		Object joinedOrig = null;	// original slices joined in mode 3
		int[] dims = null;
		double[] voxSize = null;
		String[] lastNames = null;
		float[] joinedMembership = null;	// memberships of the last set, or of all slices joined in mode 3
		String allInfo = "";
		int numBits = 8;
		for (int set=0; set<imageSets.length; set++)
		{
			if (verbose) ps.println("read images / image volumes, convert image values to coordinates array");
			float[] relWeights = new float[imageSets[set].length];
			Arrays.fill(relWeights, 1f);
			if (weights != null)
			{
				if (weights.length > relWeights.length) relWeights = new float[weights.length];
				for (int i=0; i<weights.length; i++)
					relWeights[i] = (float) weights[i];
			}
			// Single slices of mode 3 are not displayed, only the joined volume at the end.
			int displayLevel = doDisp;
			if (clusterMode == 3 && imageSets.length > 1) displayLevel = 0;
			Object[] imageArray = imageVals2Coords(imageSets[set], maskPath, relWeights, numBins,
				minMax, normImages, bufferArrays, reverseIdx, displayLevel, verbose);
			Object coords = imageArray[0];
			Object mask = imageArray[1];
			int nx = ((int[]) imageArray[2])[0];
			int ny = ((int[]) imageArray[2])[1];
			int nz = ((int[]) imageArray[2])[2];
			dims = new int[] {nx, ny, nz};
			numBits = ((int[]) imageArray[2])[3];
			voxSize = (double[]) imageArray[3];
			int colorMode = ((Integer) imageArray[4]).intValue();
			String[] names = (String[]) imageArray[5];
			boolean[] isRgb = (boolean[]) imageArray[6];
			Object original = imageArray[7];
			lastNames = names;

			// An empty caption list or one starting with "@" is replaced by this set's image names
			// without path and extension, which also name the centres' components without captions.
			String[] setCaptions = captures;
			String[] imageNames = null;
			if (captures == null || captures.length == 0 || captures[0].trim().equals("@"))
			{
				imageNames = new String[imageSets[set].length];
				for (int i=0; i<imageNames.length; i++)
				{
					imageNames[i] = imageSets[set][i].replace('\\','/');
					if (imageNames[i].indexOf('/') >= 0)
						imageNames[i] = imageNames[i].substring(imageNames[i].lastIndexOf('/')+1);
					if (imageNames[i].indexOf('.') >= 0)
						imageNames[i] = imageNames[i].substring(0, imageNames[i].lastIndexOf('.'));
				}
				if (captures != null) setCaptions = imageNames;
			}

			String[] centerNames = null;
			String[] centerComps = null;
			double[][] centers = null;
			if (centerPath != null)
			{
				if (verbose) ps.println("read cluster centers...");
				Object[] centerArray = readCenters(centerPath, verbose);
				centerNames = (String[]) centerArray[0];
				centerComps = (String[]) centerArray[1];
				centers = (double[][]) centerArray[2];
				Object[] adjusted = adjustComponents(setCaptions != null ? setCaptions : imageNames, centerComps, centers, centerPath, verbose);
				centerComps = (String[]) adjusted[0];
				centers = (double[][]) adjusted[1];
			}

			// An empty coordinates array ends the whole method.
			int numDims = 0;
			if (coords instanceof float[][])
			{
				float[][] m = (float[][]) coords;
				if (m.length < 1 || m[0] == null || m[0].length < 1) return;
				numDims = reverseIdx ? m.length : m[0].length;
			}
			else if (coords instanceof xBigArrFloat2)
			{
				xBigArrFloat2 m = (xBigArrFloat2) coords;
				if (m.length < 1L || m.get(0L) == null || m.get(0L).length < 1) return;
				numDims = m.get(0L).length;
			}
			else if (coords instanceof xBigArrFloat[])
			{
				xBigArrFloat[] m = (xBigArrFloat[]) coords;
				if (m.length < 1 || m[0] == null || m[0].length < 1L) return;
				numDims = m.length;
			}
			if (verbose) ps.println("cluster an array of " + numDims + "-dimensional coordinates...");
			Object[] results = clustering(coords, mask, reverseIdx, clusterType, colorMode, 0,
				numClusters, maxIter, fuzziness, epsilon, calcMembership, bandWidth, seed,
				elkiParams, emNormalization, emMaxError, emKmeansIter, factorCorrection,
				offsetCorrection, centerPath, centerNames, centerComps, centers, grayLevel,
				colors, sortMode, verbose, numProcesses, limitMinDiffTot, limitMinDiffMax,
				limitClustPix, limitRatSurf, new int[] {nx, ny, nz}, clustPath);
			Object labels = results[0];
			// The big-array path hands the memberships over as an xBigArrFloat.
			float[] membership = null;
			if (results[1] instanceof float[])
				membership = (float[]) results[1];
			else if (results[1] instanceof xBigArrFloat)
				membership = ((xBigArrFloat) results[1]).get(0L, (int) ((xBigArrFloat) results[1]).length);
			Object counts = results[2];
			double[] ratSurf = (double[]) results[3];
			float[][] means = (float[][]) results[4];
			float[][] stdDevs = (float[][]) results[5];
			double[] minDiffTot = (double[]) results[6];
			int[] minDiffTotClust = (int[]) results[7];
			double[] minDiffMax = (double[]) results[8];
			int[] minDiffMaxClust = (int[]) results[9];
			int[] minDiffMaxImage = (int[]) results[10];
			String method = (String) results[11];
			allInfo += method;
			int[] clusterColors = (int[]) results[12];
			int[] centerIndex = (int[]) results[13];
			numClusters = means.length;

			// -j: each cluster's means are scaled to sum up to 100, the deviations alike.
			if (normMean)
			{
				for (int cl=0; cl<means.length; cl++)
				{
					float sum = 0;
					for (int co=0; co<means[cl].length; co++)
						sum += means[cl][co];
					for (int co=0; co<means[cl].length; co++)
					{
						means[cl][co] *= 100f/sum;
						stdDevs[cl][co] *= 100f/sum;
					}
				}
			}
			// names of the read centers in the order of the clusters
			String[] clusterNames = null;
			if (centerNames != null && centerIndex != null)
			{
				clusterNames = new String[numClusters];
				for (int i=0; i<numClusters; i++)
					clusterNames[i] = centerNames[centerIndex[i]];
			}
			if (verbose)
			{
				ps.println("clustering information:");
				ps.println("");
			}
			// an RGB image takes three columns, the name in the first
			int numCols = 0;
			for (int i=0; i<isRgb.length; i++)
				numCols += isRgb[i] ? 3 : 1;
			String[] colNames = new String[numCols];
			for (int c=0, i=0; i<isRgb.length; i++)
			{
				colNames[c++] = names[i];
				if (isRgb[i])
				{
					colNames[c++] = "";
					colNames[c++] = "";
				}
			}
			String str = infoStr(nz > 1, counts, ratSurf, means, stdDevs, colNames, relWeights, 0,
				minDiffTot, minDiffTotClust, minDiffMax, minDiffMaxClust, minDiffMaxImage, method,
				clusterNames, setCaptions, clusterColors, numDigits, hhFormat);
			if (verbose || infoType > 0) ps.print(str);
			if (verbose || (infoType > 0 && !hhFormat)) ps.println("");
			if (infoType > 1)
			{
				int numValues = 0;
				if (means.length > 0) numValues = means[0].length;
				String[] plotCaps = null;
				if (setCaptions != null)
				{
					plotCaps = new String[colNames.length];
					int counter = 0;
					for (int h=0; h<colNames.length; h++)
					{
						if (colNames[h].length() > 0 && counter < setCaptions.length)
							plotCaps[h] = setCaptions[counter++];
						else if (counter < setCaptions.length)
							plotCaps[h] = " ";
						else
							plotCaps[h] = h + "";
					}
				}
				plots(infoType, plotPath, method, clusterNames, plotWidth, plotHeight, numValues,
					numClusters, clusterColors, counts, means, stdDevs, plotCaps, false);
			}

			if (clusterMode == 0)
			{
				writeClustered(outPath, preamble, noOverwrite, survey, labels, dims, voxSize,
					numBits, membership, names, verbose);
				joined = labels;
				if (doDisp > 0) displayClustered(dims, labels, method, membership);
			}
			else if (clusterMode == 3 && imageSets.length > 1)
			{
				// join the clustered slices to a volume; all slices have the size of this one
				int sliceSize = nx*ny;
				int shift = set*sliceSize;
				if (labels instanceof float[])
				{
					if (set == 0) joined = new float[imageSets.length*sliceSize];
					System.arraycopy((float[]) labels, 0, (float[]) joined, shift, sliceSize);
				}
				else if (labels instanceof float[][])
				{
					if (set == 0) joined = new float[imageSets.length][];
					((float[][]) joined)[set] = ((float[][]) labels)[0];
				}
				else if (labels instanceof int[])
				{
					if (set == 0) joined = new int[imageSets.length*sliceSize];
					System.arraycopy((int[]) labels, 0, (int[]) joined, shift, sliceSize);
				}
				else if (labels instanceof int[][])
				{
					if (set == 0) joined = new int[imageSets.length][];
					((int[][]) joined)[set] = ((int[][]) labels)[0];
				}
				// join the memberships of the slices
				if (membership != null)
				{
					if (set == 0) joinedMembership = new float[imageSets.length*sliceSize];
					System.arraycopy(membership, 0, joinedMembership, shift, sliceSize);
				}
				// join the original slices the same way
				if (original instanceof float[])
				{
					if (set == 0) joinedOrig = new float[imageSets.length*sliceSize];
					System.arraycopy((float[]) original, 0, (float[]) joinedOrig, shift, sliceSize);
				}
				else if (original instanceof float[][])
				{
					if (set == 0) joinedOrig = new float[imageSets.length][];
					((float[][]) joinedOrig)[set] = ((float[][]) original)[0];
				}
				else if (original instanceof int[])
				{
					if (set == 0) joinedOrig = new int[imageSets.length*sliceSize];
					System.arraycopy((int[]) original, 0, (int[]) joinedOrig, shift, sliceSize);
				}
				else if (original instanceof int[][])
				{
					if (set == 0) joinedOrig = new int[imageSets.length][];
					((int[][]) joinedOrig)[set] = ((int[][]) original)[0];
				}
			}
			else
			{
				joined = labels;
				joinedMembership = membership;
			}
		}
		// write the set, volume or joined slices once more as a whole, named after the last set
		if (clusterMode > 0)
		{
			if (imageSets.length > dims[2]) dims[2] = imageSets.length;
			writeClustered(outPath, preamble, noOverwrite, survey, joined, dims, voxSize, numBits,
				joinedMembership, lastNames, verbose);
			if (doDisp > 0)
			{
				if (clusterMode == 3 && imageSets.length > 1)
					displayClustered(dims, joinedOrig, "original volume", null);
				displayClustered(dims, joined, allInfo, joinedMembership);
			}
		}
	}

    /**
     *  writes clustered image or volume to file(s)
     *
     *  @param  outname     name(s) of output file(s) may be directory or file name
     *  @param  preamble	start of the slice names of a written volume
     *  @param  noOverwrite true keeps an existing file or folder and picks a free numbered name
     *  @param  surveySize  for volumes: 0 writes the volume, otherwise a survey image of this size
     *                      is written (screen size if negative)
     *  @param  clusters    clustered data data[comp][elem]
     *  @param  dims        width, height and depth of image or volume
     *  @param  vsiz        width, height and depth of voxel
     *  @param  bitspop     number of bits per component by write
     *  @param  membLabel   fuzz membership containing the labels of each element
     *  @param  labels	    names of components used for filename
     *  @param  infoflg		print out info if = true
     */
    public static void writeClustered(String outname,String preamble, boolean noOverwrite, 
                        int surveySize, Object clusters, int[] dims, double[] vsiz 
                        ,int bitspop, float[] membLabel, String[] labels, boolean infoflg){
      // dims must hold at least three entries. A depth greater than 1 selects the volume output
      // below.
      int dimx=dims[0],dimy=dims[1],dimz=dims[2];
      // export labeled membership clustered image to tiff file (images) or volume files
      if(outname != null) {
        while(outname.indexOf("//")>=0) outname=outname.substring(0,outname.indexOf("//"))+outname.substring(outname.indexOf("//")+1);	
		if(infoflg) ps.println("");
		if(infoflg) ps.println("write clustered "+bitspop+"-bit images to \""+outname+"\" ...");
		// create the parent folder if it does not exist yet
		boolean direxi=false;
		if(outname.indexOf('/')>=0) { // assume name is path (prefilename)
			String dirn=outname.replace('\\','/');
			dirn=dirn.substring(0,dirn.lastIndexOf('/')).trim();
			File fp=new File(dirn);
			// direxi is true only if the parent folder existed before this call. It later decides
			// whether an existing volume folder gets a numbered name.
			if(!fp.exists()) fp.mkdirs(); else direxi=true;
		}
		if(dimz>1) { // volume
		  if(surveySize!=0) { // survey image of the volume
			String fname=outname;
            // A name not ending in ".tif" is treated as a folder, and labels[0] becomes the file
            // name, for example "out" gives "out/a.tif". In that case labels must be non-null and
            // non-empty.
            if(!fname.toLowerCase().endsWith(".tif"))fname+="/"+labels[0];
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+".tif";
            File fpB=new File(fname);
			boolean filexisB=false;
			if(fpB.exists()) filexisB=true;
			// An existing folder at the image path sets noOverwrite. The block below then picks
			// a new numbered file name instead of writing onto the folder.
			if(fpB.isDirectory() && !noOverwrite) {
				if(infoflg) { 
					ps.println("******** warning: \""+fname+"\" is an already existing folder and "+ 
														"cannot be overwritten by an image.");
				}
				noOverwrite=true;
			} 
			// With noOverwrite set, an existing file is not replaced. A free name is searched, for
			// example "res/a.tif" becomes "res/a_0.tif", then "res/a_1.tif" and so on. Without
			// noOverwrite, the existing file is written over.
			if(filexisB && noOverwrite) { 
				// The renaming happens only if the last '.' lies within the last six characters,
				// so the extension counts as a short file suffix.
				if(fname.lastIndexOf('.')>=fname.length()-6) {
					String extens=fname.substring(fname.lastIndexOf('.'));
					String basisname=fname.substring(0,fname.lastIndexOf('.'));
					String newname;
					int i=0;
					do {
						newname=basisname+"_"+(i++)+extens;
					} while (new File(newname).exists());
					fname=newname;
				}
			}
			int survW, survH;
			// A positive surveySize gives a square survey of surveySize by surveySize pixels. A negative value
			// takes the width and height of the current screen.
			if(surveySize>0) {
				survH=surveySize;
				survW=surveySize;
			}
			else { // use the screen size
				Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
				survW=(int) screenSize.getWidth();
				survH=(int) screenSize.getHeight();
			}
			int border=2;
			if(clusters instanceof float[]) {
				float[] survey=xVolImag.make2Dfrom3Dbord((float[]) clusters,border,dimx,dimy,dimz,survW,survH);
                if(bitspop==32) xImageVolIO.writeIma32(fname,survey,survW,survH);
                else if(bitspop==16) xImageVolIO.writeIma16(fname,survey,survW,survH);
                else xImageVolIO.writeIma(fname,survey,survW,survH,false);
			}
			else if(clusters instanceof float[][]) { // multi-dim grey
				float[] survey=xVolImag.make2Dfrom3Dbord((float[][]) clusters,border,dimx,dimy,survW,survH);
                if(bitspop==32) xImageVolIO.writeIma32(fname,survey,survW,survH);
                else if(bitspop==16) xImageVolIO.writeIma16(fname,survey,survW,survH);
                else xImageVolIO.writeIma(fname,survey,survW,survH,false);
			}
			else if(clusters instanceof int[]) // rgb
				xImageVolIO.writeRgbIma(fname,xVolImag.make2Dfrom3Dbord((int[]) clusters,border,dimx,dimy,dimz,survW,survH),survW,survH);
			else if(clusters instanceof int[][]) // multi-dim rgb
				xImageVolIO.writeRgbIma(fname,xVolImag.make2Dfrom3Dbord((int[][]) clusters,border,dimx,dimy,survW,survH),survW,survH);
			if(membLabel!=null) {
				xImageVolIO.writeIma(fname,xVolImag.make2Dfrom3Dbord(membLabel,border,dimx,dimy,dimz,survW,survH),survW,survH,false);
			}
			if(infoflg) System.out.println("...write survey image to \""+fname+"\" done");
		  }
		  else {
			File fp=new File(outname);
			if(fp!=null && !fp.exists()) fp.mkdirs();
			else if(direxi && noOverwrite) {
				if(outname.charAt(outname.length()-1)=='/') outname=outname.substring(0,outname.length()-1); 
				String basisname=outname;
				int i=0;
				do {
					outname=basisname+(i++);
					fp=new File(outname);
				} while (fp.exists());
				fp.mkdirs();
				// The trailing '/' is restored so the name is again used as a folder prefix by the
				// volume writers.
				outname=outname+"/";
			}
            // Exactly 32 bits selects the 32-bit writer. Otherwise the 16-bit flag is passed only
            // when bitspop is 16.
            if(clusters instanceof float[])
                if(bitspop==32) xImageVolIO.writeVol32(outname,preamble,(float[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
                else xImageVolIO.writeVol(outname,preamble,false,bitspop==16,(float[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof float[][]) // multi-dim grey
                if(bitspop==32) xImageVolIO.writeVol32(outname,preamble,(float[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
                else xImageVolIO.writeVol(outname,preamble,false,bitspop==16,(float[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof int[]) // rgb
                xImageVolIO.writeVolRGB(outname,preamble,(int[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof int[][]) { // multi-dim rgb
                xImageVolIO.writeVolRGB(outname,preamble,(int[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            }
			if(membLabel!=null) {
                xImageVolIO.writeVol(outname,preamble,membLabel,new int[]{dimx,dimy,dimz},vsiz);
			}
			if(infoflg) System.out.println("...write to \""+outname+"\" done");
		  } // end export volume
		}
        else { // tiff image
			String fname=outname;
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+"/"+labels[0];
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+".tif";
			File fpB=new File(fname);
			boolean filexisB=false;
			if(fpB.exists()) filexisB=true;
			if(fpB.isDirectory() && !noOverwrite) {
				if(infoflg) { 
					ps.println("******** warning: \""+fname+"\" is an already existing folder and "+ 
														"cannot be overwritten by an image.");
				}
				noOverwrite=true;
			} 
			if(filexisB && noOverwrite) { 
				if(fname.lastIndexOf('.')>=fname.length()-6) {
					String extens=fname.substring(fname.lastIndexOf('.'));
					String basisname=fname.substring(0,fname.lastIndexOf('.'));
					String newname;
					int i=0;
					do {
						newname=basisname+"_"+(i++)+extens;
					} while (new File(newname).exists());
					fname=newname;
				}
			}
            if(clusters instanceof float[]) {
			    if(bitspop==32) xImageVolIO.writeIma32(fname,(float[])clusters,dims[0],dims[1]);
			    else if(bitspop==16) xImageVolIO.writeIma16(fname,(float[]) clusters,dims[0],dims[1]);
			    else xImageVolIO.writeIma(fname,(float[]) clusters,dims[0],dims[1],false);
            } else if(clusters instanceof float[][]) {
              // For a 2D image with several components, only component 0 is written.
              if(bitspop==32) xImageVolIO.writeIma32(fname,((float[][]) clusters)[0],dims[0],dims[1]);
              else if(bitspop==16) xImageVolIO.writeIma16(fname,((float[][]) clusters)[0],dims[0],dims[1]);
              else xImageVolIO.writeIma(fname,((float[][]) clusters)[0],dims[0],dims[1],false);
            } else if(clusters instanceof int[]) 
                xImageVolIO.writeRgbIma(fname,(int[]) clusters,dims[0],dims[1]);
            else if(clusters instanceof int[][]) 
                xImageVolIO.writeRgbIma(fname,((int[][]) clusters)[0],dims[0],dims[1]);
			if(membLabel!=null) {
				xImageVolIO.writeIma(fname,membLabel,dims[0],dims[1],false);
			}
			if(infoflg) System.out.println("...write to \""+fname+"\" done");
		}
				
	  } // end write clustered labels image
	}

    /**
      *  displays clustered image or volume
      *
      *  @param  dims    width, height and depth of image or volume
      *  @param  clusters    clustered data data[comp][elem]
      *  @param  dispName    name of the volume or the image
      *  @param  membLabel   fuzz membership containing the labels of each element
      */
    public static void displayClustered(int[] dims, Object clusters, String dispName, float[] membLabel){ 
		     int dimx=dims[0],dimy=dims[1],dimz=dims[2];  
		     if(dimz>1) {
        if(clusters instanceof float[]||clusters instanceof float[][]) { 
          // Volumes are shown in a fixed 1024 by 1024 window.
          xDisplay.DispVol(dimx,dimy,dimz,1024,1024,2,clusters
              ,"clustered volume "+dispName,true,2);} 
        else if(clusters instanceof int[]) {
           xDisplay.DispRgbVol(dimx,dimy,dimz,1024,1024,2,
              (int[]) clusters,"clustered volume "+dispName,true);
        }
        else if(clusters instanceof int[][]) {
           xDisplay.DispRgbVol(dimx,dimy,1024,1024,2,
              (int[][]) clusters,"clustered volume "+dispName,true);
         }
        if(membLabel!=null) { 
          xDisplay.DispVol(dimx,dimy,dimz,1024,1024,2, membLabel,"membership function "+dispName,true
          ,2);}
	      } else {
            if(clusters instanceof float[]) 
                xDisplay.DispIma(dimx,dimy,clusters,"clustered image "+dispName,true,2);
            else if(clusters instanceof float[][]) 
                xDisplay.DispIma(dimx,dimy,((float[][]) clusters)[0],"clustered image "+dispName,true,2);                
            else if(clusters instanceof int[]) 
                xDisplay.DispRgbIma(dimx,dimy,(int[]) clusters,"clustered image "+dispName,true);                
           else if(clusters instanceof int[][]) 
                xDisplay.DispRgbIma(dimx,dimy,((int[][]) clusters)[0],"clustered image "+dispName,true);                
           if(membLabel!=null) { 
		      xDisplay.DispIma(dimx,dimy, membLabel,"membership function "+dispName,
			    true,2);											
          }
	}
    }

    /** 
      * adjusts the components of clusters elements and text inputs
      *
      * @param   compsIn	components of cluster elements
      * @param   compsTxt	components of text input
      * @param   valsTxt	values of text input
      * @param   txtFname	text file name for printout
      * @param   verbose	if output of warnings
      */
    public static Object[] adjustComponents(String[] compsIn, String[] compsTxt, double[][] valsTxt
        , String txtFname, boolean verbose) { 
        // The short file name is used only in messages.
        String txtShort=txtFname.replace('\\','/');

		if(txtShort.indexOf('/')>=0) { // assume name is path (prefilename)
			txtShort=txtShort.substring(txtShort.lastIndexOf('/')+1);	
		}
		// check for each component of cluster element whether this component can be found in txt file name
		for(int icmp=0; icmp<compsIn.length; icmp++) { // do for all components of cluster elements
			int ist=-1; // index of corresponding component inside txt cluster elements 
			for(int i=0; i<compsTxt.length; i++) { // go through all txt components
				// There is no break, so if a name occurs twice, the last matching index wins.
				if(compsIn[icmp].equals(compsTxt[i])) { // if elements contain component as parameter
					ist=i;
				}
			} // end for all compsTxt
			if(ist==-1) {
				ps.println("******** Error: element '"+compsIn[icmp]+"' is missing in "+
					"the text file '"+txtShort+"'! ********");
				System.exit(0);
			} 
		} // end for components of cluster elements

		String[] newcompsTxt=new String[compsTxt.length];
		// At least one value row is required, because the column count is taken from valsTxt[0].
		double[][] newValsTxt=new double[valsTxt.length][valsTxt[0].length];
		int pos=0;
		// Text columns are moved to the index of the matching name in compsIn, and unmatched
		// columns are dropped. Example: compsIn {"a","b"} and compsTxt {"b","c","a"} give
		// newcompsTxt {"a","b",null} with pos=2, which is then trimmed to {"a","b"}.
		for(int istxt=0; istxt<compsTxt.length; istxt++) {
			int ist=-1; // index of corresponding component inside cluster elements 
			for(int i=0; i<compsIn.length; i++) { // go through all cluster element components
				if(compsTxt[istxt].equals(compsIn[i])) { // if elements contain component as parameter
					ist=i;
				}
			} // end for all compsIn
			if(ist==-1) {
				if(verbose) ps.println("******** Warning: component '"+compsTxt[istxt]+"' which is available in "+
					"text file '"+txtShort+"' is missing in list of image captures! ********");
			} 
			else { // else correct component is found
				if(pos!=ist && verbose) ps.println("******** Warning: component '"+compsTxt[pos]+"' in '"
					+txtShort+"' has index "+pos+" instead of "+ist+" in captures list! ********");
				newcompsTxt[ist]=compsTxt[istxt];
				for(int j=0; j<valsTxt.length; j++) newValsTxt[j][ist]=valsTxt[j][istxt];
				pos++;
			}
		}
		String[] newcompsTxt2=newcompsTxt;
		double[][] newValsTxt2=newValsTxt;
		// Trimming to pos keeps only the leading slots. These are the ones filled by matched text
		// columns, since the first loop ensured every compsIn name has a match.
		if(pos!=newcompsTxt.length) {
			newcompsTxt2=new String[pos];
			System.arraycopy(newcompsTxt,0,newcompsTxt2,0,pos); 
			newValsTxt2=new double[newValsTxt.length][pos];
			for(int i=0; i<newValsTxt.length; i++) System.arraycopy(newValsTxt[i],0,newValsTxt2[i],0,pos); 
		}

        return new Object[] {newcompsTxt2, newValsTxt2};
    }
    /**
        *  reads cluster centres and their mapping from a text file
        *
        *  @param  filename		name of the text file
        *   @param  verbose	 		not used
        *   @return Object[] where object[0] holds the names in the first column of each data line,
        *   object[1] the component names of the header line and object[2] is coordDist[m][n] cluster 	
        *   coordinates for n components and m classes
        *  
        */

    public static Object[] readCenters(String filename, boolean verbose) {
        // Only the first string column of each line is used, as a whole line of text.
        String[] textA=(String[]) xTextFileReader.readData(filename,"%s","#")[0];	
        String[] componentNames=null;	// names of the components of the text file
        double coordDist[][]=(double[][]) null;	// text coordinates [m][n] m membership function indices, n components
        // The header line holds only component names, separated by blanks, and it has no entry for
        // the row-name column. Repeated blanks count once because each rest is trimmed. Example:
        // "r g b" gives k=2 separators and three names.
        String lineNow=textA[0].trim(); // first line
		int k=0;
		while(lineNow.length()>0 && lineNow.indexOf(' ')>=0) { // count blanks to determine number of components
			lineNow=lineNow.substring(lineNow.indexOf(' ')).trim();
			k++;
		}
		componentNames=new String[k+1];
		k=0;
		lineNow=textA[0].trim();
		while(lineNow.length()>0 && lineNow.indexOf(' ')>=0) { 
			componentNames[k++]=lineNow.substring(0,lineNow.indexOf(' ')).trim();
			lineNow=lineNow.substring(lineNow.indexOf(' ')).trim();
		}
		componentNames[k++]=lineNow.trim(); // also residuum
		// Every line after the header is one cluster center: a row name followed by one number per
		// header name. For example, "c1 0.1 0.2 0.3" under "r g b".
		String[] rowNames=new String[textA.length-1]; // first column of each data line
		coordDist=new double[textA.length-1][k];			
		for(int i=0; i<textA.length-1; i++) { // go through all lines (cluster elements) 
			lineNow=textA[i+1].trim();
			rowNames[i]=lineNow.substring(0,lineNow.indexOf(' ')).trim();
			// A blank is appended so that the last number also ends at a blank. A line with fewer
			// numbers than header names makes indexOf return -1, and substring throws.
			String tmp=lineNow.substring(lineNow.indexOf(' ')).trim()+" ";
			for(int j=0; j<k; j++) {
				// A token that is not a number throws NumberFormatException.
				coordDist[i][j]=(new Double(tmp.substring(0,tmp.indexOf(' ')))).doubleValue();
				tmp=(tmp.substring(tmp.indexOf(' ')).trim())+" ";
			}
		}
        return new Object[] {rowNames, componentNames, coordDist};
    }

    /** 
      * converts image values to coordinates without weights
      *
      *  @param	  limits		lower and upper bound for clipping the values, NaN to skip a bound
      *  @param	  display			selects display level 2 if true, else 0
      */
    public static Object[] imageVals2Coords(int[] dims, int[] bands, Object[] images,
        Object[] masks, int bins, double[] limits, boolean display,
        boolean verbose) {
        // This overload passes no weights and normalize and transposed as false. display selects
        // display level 2 when true, else 0.
        return imageVals2Coords(dims, bands, images, masks, null, bins, limits, false, 
            false, display ?2 : 0, verbose);
    }
    
    /**
      *  forwards to imageVals2CoordsA, or to imageVals2CoordsB for big arrays
      *  @param  dims           width, height, depth  of image or volume
      *  @param  bands		     number of bands of each input image
      *  @param  images       image data values[comp][elem]
      *  @param  masks   clustering masks, or null
      *  @param  weights   weights of the images, or null
      *  @param	 bins			number of bins, no binning if not positive
      *  @param  limits			lower and upper bound for clipping the values, NaN to skip a bound
      *  @param  normalize		scale each image's values to 0..255 by their minimum and maximum
      *  @param  transposed         A: coordinates first, B: the data in band groups
      *  @param  displayLevel   display masks and input images if greater than 1
      *  @return null if no image values are given
       */
    public static Object[] imageVals2Coords(int[] dims, int[] bands, Object[] images,
        Object[] masks, float[] weights, int bins, double[] limits, boolean normalize, 
        boolean transposed, int displayLevel, boolean verbose) {
        // No image values, or an empty array, returns null.
        if(images==null || images.length<1) return null;
        // big arrays are handled separately
        if(!(images[0] instanceof xBigArrs) && !(images[0] instanceof xBigArrs[])) 
            return imageVals2CoordsA(dims,bands,images,masks,weights,bins,limits,normalize,transposed,displayLevel, 
                verbose);
        return imageVals2CoordsB(dims,bands,images,masks,weights,bins,limits,normalize,transposed,displayLevel, 
                verbose);
	}

	/*
	*************** TRANSFORM colors / images to clustering coords
	*/
	public static Object[] imageVals2CoordsA ( final int[] dims, final int[] bands, final Object[] images, final Object[] masks,
			 final float[] weights, final int bins, final double[] range,
	                                 final boolean normalize, final boolean transposed,
	                                 final int displayLevel, final boolean verbose )
	{
		// Turns the pixel values of one or more images into a point list for clustering. Each
		// selected voxel becomes one point. Each gray image adds one coordinate and each 3-band
		// int RGB image adds three (red, green, blue), in the order of images[]. The result is
		// {coord, dim}. coord is float[points][coords], or float[coords][points] when transposed
		// is set; dim is an Integer display dimension. An IllegalArgumentException is thrown for a
		// width or height of 0 or less, an all-false mask, or an empty coordinate array. range
		// must hold two entries; NaN in either entry switches that bound off.
		String [] names = new String[images.length];
		// dims needs at least width and height. A third entry gives the slice count; without it
		// the data are treated as a single slice.
		int width = dims[0];			// image width
		int height = dims[1];			// image height
		int zDim = 1;
		if ( dims.length > 2 ) zDim = dims[2];	// image depths (image slice count)
		int coord_No = 0;			// number of accumulated coord values (colors or images)
		boolean[] color_flags = new boolean[images.length];
		// dim stays 2 unless the first image is an RGB image, in which case it becomes 4; later
		// images never change it.
		Integer dim = new Integer(2);		// clustered image display dimension =2
		boolean volume = false;
		// volume is set only when a slice count above 1 is given, and it only selects which
		// display calls are used.
		if ( zDim > 1 ) volume = true;

		// Checks
   	if ( width <= 0 || height <= 0 ) throw ( new IllegalArgumentException ( "******** Error imageVals2CoordsA: empty image, check path! ********" ) );



   	// Check image inputs
		if ( verbose ) ps.println ( "check input data" );
   	// An image counts as RGB only when its bands entry is exactly 3 and it holds int pixels
   	// (int[], int[][] or xBigArrInt). Any other band count is read as one gray coordinate.
   	// Example: a gray image, an RGB image and a second gray image give 1+3+1 = 5 coordinates per
   	// point.
   	for ( int img = 0; img < images.length; img++ ) {
			if ( bands[img] == 3 ) {
				if ( images[img] instanceof int[] || images[img] instanceof int[][] ||
					images[img] instanceof xBigArrInt )
				{
					color_flags[img] = true;
					coord_No += 3;
					if ( img == 0 ) dim = new Integer(4);
				} else {
					// A 3-band image of another type is only reported on ps. No exception is
					// raised and no coordinate is counted for it.
					ps.println ( "******** error imageVals2CoordsA: number of bands is 3 but the image is not a color image!" );
				}
			} else {
				color_flags[img] = false;
				coord_No++;
			}
		}



   	// Include image masks of type boolean
		// single masks -------------------------------------
		int pixel_masked = 0;
		// The point count is the number of true entries summed over every mask given. boolean[]
		// masks are flat over all voxels; boolean[][] masks are indexed by slice, then by pixel
		// within the slice. masks[img] is read for each image, so the masks array needs one entry
		// per image.
		if ( masks != null ) {
			if ( verbose ) ps.println ( "provide image masks" );
   		for ( int msk=0; msk<masks.length; msk++ ) {

				// 1D/2D arrays
				if ( masks[msk] instanceof boolean[] ) {
					for ( int px = 0; px < ((boolean[])masks[msk]).length; px++ ) {
						if ( ((boolean[])masks[msk])[px] ) pixel_masked++;
					}
					// display mask
					if ( displayLevel > 1 ) {
						if ( zDim == 1 ) {
							xDisplay.DispIma   ( width,height,(boolean[])masks[msk],"mask image "+msk,false );
						} else {
							xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (boolean[])masks[msk],"mask volume "+msk,false );
						}
					}
				}

				// 3D arrays
				else if ( masks[msk] instanceof boolean[][] ) {
					// boolean[][] masks are counted slice by slice, using each slice's own length.
					for ( int slc=0; slc<((boolean[][])masks[msk]).length; slc++ ) {
   					for ( int px=0; px<((boolean[][])masks[msk])[slc].length; px++ ) {
							if ( ((boolean[][])masks[msk])[slc][px] ) pixel_masked++;
						}
					}
					// display mask
					if ( displayLevel > 1 ) xDisplay.DispVol   ( width,height, 1024,1024,2, (boolean[][])masks[msk], "mask volume "+msk,false );
				}
			}
			// An all-false mask is rejected here, before any coordinate array is allocated.
			if ( pixel_masked == 0 ) throw ( new IllegalArgumentException ( "******** Error imageVals2CoordsA: empty clustering mask ********" ) );
		} else {
			// Without masks every voxel becomes a point, e.g. 256 x 256 x 10 gives 655360 points.
			pixel_masked = width * height * zDim;
		}



		// volume inputs ------------------------------------
		if ( verbose ) ps.println ( "fill in coordinates for clustering" );
   	// serial is the first coordinate slot of the current image. It advances by 3 after an RGB
   	// image and by 1 after a gray image, so coordinates keep the order of images[].
   	int serial = 0;
		float[][] coord = null;
		// Without transposed, rows are points and columns are coordinates; transposed swaps the
		// two. Every fill loop below writes with the matching index order.
		if ( ! transposed ) coord = new float[pixel_masked][coord_No];
		else                coord = new float[coord_No][pixel_masked];

		// create dummy weights
		float[] weights0 =  weights;
		// Weights default to 1 for each image. A short weights array is padded with 1, e.g. {2}
		// for three images becomes {2,1,1}. Entries beyond the image count are never read. A
		// weight multiplies every coordinate of its image after normalization, so it scales that
		// image's share of each distance.
		if ( weights0 == null )  {
			 weights0 = new float[images.length];
			 Arrays.fill ( weights0,1.f );
		} else if ( weights0.length < images.length ) {
			 weights0 = new float[images.length];
			 Arrays.fill ( weights0,1.f );
			 System.arraycopy ( weights, 0, weights0, 0, weights.length );
		}



		// Process different image types
		int color_idx = 0;
		for ( int img=0; img<images.length; img++ ) {

			// display image separate
			if ( displayLevel > 1 ) {
				if ( volume ) {
					if ( color_flags[img] ) {
						if      ( images[img] instanceof int[]   ) xDisplay.DispRgbVol   ( width,height,zDim, 1024,1024,2, (int[])images[img],   "original volume "+img,false );
						else if ( images[img] instanceof int[][] ) xDisplay.DispRgbVol   ( width,height, 1024,1024,2, (int[][])images[img], "original volume "+img,false );
					} else {
						if      ( images[img] instanceof byte[]  ) xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (byte[])images[img], "original volume "+img,false,2 );
						else if ( images[img] instanceof short[] ) xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (short[])images[img],"original volume "+img,false,2 );
						else if ( images[img] instanceof int[]   ) xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (int[])images[img],  "original volume "+img,false,2 );
						else if ( images[img] instanceof float[] ) xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (float[])images[img],"original volume "+img,false,2 );
						else if ( images[img] instanceof double[]) xDisplay.DispVol   ( width,height,zDim, 1024,1024,2, (double[])images[img],"original volume "+img,false,2 );
					}
				} else {
					if ( color_flags[img] ) {
						if      ( images[img] instanceof int[]   ) xDisplay.DispRgbIma   ( width, height, (int[])images[img],"original image "+img,false );
					} else {
						xDisplay.DispIma   ( width, height, images[img],"original image "+img,false,2 );
					}
				}
			}

			// color_idx counts points. It restarts at 0 for each image so that every image writes
			// into the same point rows, one row per selected voxel in scan order.
			if ( color_flags[img] ) {
				// fill in pixel grey values of returned clustering image
				color_idx = 0;

				// 1D arrays with/out mask
				if ( images[img] instanceof int[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						// The slice-wise path is taken only when this image's mask entry is
						// boolean[][]. A boolean[] entry, or no masks at all, goes to the flat
						// path below. Any other entry, including null, takes neither path and
						// leaves this image's coordinates at 0.
						if ( masks == null || masks[img] instanceof boolean[][]   ) {

							// normalize color data
							if ( normalize ) {
								// Minimum and maximum are taken per channel over the selected
								// voxels only, so masked-out pixels do not widen the normalization
								// range.
								float iR_min = Float.MAX_VALUE; float iG_min = Float.MAX_VALUE; float iB_min = Float.MAX_VALUE;
								float iR_max = Float.MIN_VALUE; float iG_max = Float.MIN_VALUE; float iB_max = Float.MIN_VALUE;
								// find min amd max of color image RGBs
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										// java.awt.Color(int) reads bits 16-23 as red, 8-15 as
										// green and 0-7 as blue, and ignores the top byte.
										final Color c = new Color ( ((int[])images[img])[ px+slc*width    ] );
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											iR_min = c.getRed()   < iR_min ? c.getRed()   : iR_min;
											iG_min = c.getGreen() < iG_min ? c.getGreen() : iG_min;
											iB_min = c.getBlue()  < iB_min ? c.getBlue()  : iB_min;
											iR_max = c.getRed()   > iR_max ? c.getRed()   : iR_max;
											iG_max = c.getGreen() > iG_max ? c.getGreen() : iG_max;
											iB_max = c.getBlue()  > iB_max ? c.getBlue()  : iB_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[])images[img])[ px+slc*width    ] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												// Normalization stretches each channel to 0..255
												// over the selected voxels, then applies the weight.
												// Example: red spanning 20 to 220 and a pixel red of
												// 120 give 255*100/200 = 127.5, times the image
												// weight.
												coord[color_idx][serial+0] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
												coord[color_idx][serial+1] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
												// The point counter advances once per point, after
												// all three channels are written.
												coord[color_idx++][serial+2] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
											}
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[])images[img])[ px+slc*width    ] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[serial+0][color_idx] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
												coord[serial+1][color_idx] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
												coord[serial+2][color_idx++] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
											}
										}
									}
								}
							}
							// unnormalized color data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[])images[img])[ px+slc*width ] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												// Without normalization the raw 0..255 channel
												// values are only multiplied by the weight.
												coord[color_idx][serial+0] = weights0[img] * c.getRed();
												coord[color_idx][serial+1] = weights0[img] * c.getGreen();
												coord[color_idx++][serial+2] = weights0[img] * c.getBlue();
											}
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[])images[img])[ px+slc*width ] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[serial+0][color_idx] = weights0[img] * c.getRed();
												coord[serial+1][color_idx] = weights0[img] * c.getGreen();
												coord[serial+2][color_idx++] = weights0[img] * c.getBlue();
											}
										}
									}
								}
							}
						}
					}

					// no mask or single 1D mask: normalize color data
					else if ( normalize ) {
						// Flat path: a mask, when present, is a boolean[] with one entry per
						// voxel, indexed exactly like the int[] image.
						float iR_min = Float.MAX_VALUE; float iG_min = Float.MAX_VALUE; float iB_min = Float.MAX_VALUE;
						float iR_max = Float.MIN_VALUE; float iG_max = Float.MIN_VALUE; float iB_max = Float.MIN_VALUE;
						// find min amd max of color image RGBs
						for ( int px=0; px<width*height*zDim; px++ ) {
							final Color c = new Color ( ((int[])images[img])[ px ] );
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								iR_min = c.getRed()   < iR_min ? c.getRed()   : iR_min;
								iG_min = c.getGreen() < iG_min ? c.getGreen() : iG_min;
								iB_min = c.getBlue()  < iB_min ? c.getBlue()  : iB_min;
								iR_max = c.getRed()   > iR_max ? c.getRed()   : iR_max;
								iG_max = c.getGreen() > iG_max ? c.getGreen() : iG_max;
								iB_max = c.getBlue()  > iB_max ? c.getBlue()  : iB_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								final Color c = new Color( ((int[])images[img])[ px ] );
								if ( masks == null || ((boolean[])masks[img])[px] ) {
									coord[color_idx][serial+0] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
									coord[color_idx][serial+1] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
									coord[color_idx++][serial+2] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
								}
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								final Color c = new Color( ((int[])images[img])[ px ] );
								if ( masks == null || ((boolean[])masks[img])[px] ) {
									coord[serial+0][color_idx] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
									coord[serial+1][color_idx] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
									coord[serial+2][color_idx++] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
								}
							}
						}
					}
					// unnormalized color data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								final Color c = new Color( ((int[])images[img])[ px ] );
								if ( masks == null || ((boolean[])masks[img])[px] ) {
									coord[color_idx][serial+0] = weights0[img] * c.getRed();
									coord[color_idx][serial+1] = weights0[img] * c.getGreen();
									coord[color_idx++][serial+2] = weights0[img] * c.getBlue();
								}
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								final Color c = new Color( ((int[])images[img])[ px ] );
								if ( masks == null || ((boolean[])masks[img])[px] ) {
									coord[serial+0][color_idx] = weights0[img] * c.getRed();
									coord[serial+1][color_idx] = weights0[img] * c.getGreen();
									coord[serial+2][color_idx++] = weights0[img] * c.getBlue();
								}
							}
						}
					}

				}


				// 2D arrays with/out mask
				else if ( images[img] instanceof int[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[]) ) {
						if ( masks == null || masks[img] instanceof boolean[][]  ) {
							// normalize color data
							if ( normalize ) {
								float iR_min = Float.MAX_VALUE; float iG_min = Float.MAX_VALUE; float iB_min = Float.MAX_VALUE;
								float iR_max = Float.MIN_VALUE; float iG_max = Float.MIN_VALUE; float iB_max = Float.MIN_VALUE;
								// find min amd max of color image RGBs
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										final Color c = new Color ( ((int[][])images[img])[slc][px] );
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											iR_min = c.getRed()   < iR_min ? c.getRed()   : iR_min;
											iG_min = c.getGreen() < iG_min ? c.getGreen() : iG_min;
											iB_min = c.getBlue()  < iB_min ? c.getBlue()  : iB_min;
											iR_max = c.getRed()   > iR_max ? c.getRed()   : iR_max;
											iG_max = c.getGreen() > iG_max ? c.getGreen() : iG_max;
											iB_max = c.getBlue()  > iB_max ? c.getBlue()  : iB_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[][])images[img])[slc][px] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[color_idx][serial+0] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
												coord[color_idx][serial+1] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
												coord[color_idx][serial+2] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
												color_idx++;
											}
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[][])images[img])[slc][px] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[serial+0][color_idx] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
												coord[serial+1][color_idx] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
												coord[serial+2][color_idx] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
												color_idx++;
											}
										}
									}
								}
							}
							// unnormalized color data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[][])images[img])[slc][px] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[color_idx][serial+0] = weights0[img] * c.getRed();
												coord[color_idx][serial+1] = weights0[img] * c.getGreen();
												coord[color_idx++][serial+2] = weights0[img] * c.getBlue();
											}
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
											final Color c = new Color( ((int[][])images[img])[slc][px] );
											if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
												coord[serial+0][color_idx] = weights0[img] * c.getRed();
												coord[serial+1][color_idx] = weights0[img] * c.getGreen();
												coord[serial+2][color_idx++] = weights0[img] * c.getBlue();
											}
										}
									}
								}
							}
						}
					}

					// no mask or single 1D mask: normalize color data
					else if ( normalize ) {
						float iR_min = Float.MAX_VALUE; float iG_min = Float.MAX_VALUE; float iB_min = Float.MAX_VALUE;
						float iR_max = Float.MIN_VALUE; float iG_max = Float.MIN_VALUE; float iB_max = Float.MIN_VALUE;
						// find min amd max of color image RGBs
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								final Color c = new Color ( ((int[][])images[img])[slc][px] );
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									iR_min = c.getRed()   < iR_min ? c.getRed()   : iR_min;
									iG_min = c.getGreen() < iG_min ? c.getGreen() : iG_min;
									iB_min = c.getBlue()  < iB_min ? c.getBlue()  : iB_min;
									iR_max = c.getRed()   > iR_max ? c.getRed()   : iR_max;
									iG_max = c.getGreen() > iG_max ? c.getGreen() : iG_max;
									iB_max = c.getBlue()  > iB_max ? c.getBlue()  : iB_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
									final Color c = new Color( ((int[][])images[img])[slc][px] );
									if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
										coord[color_idx][serial+0] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
										coord[color_idx][serial+1] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
										coord[color_idx][serial+2] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
										color_idx++;
									}
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
									final Color c = new Color( ((int[][])images[img])[slc][px] );
									if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
										coord[serial+0][color_idx] = weights0[img] * 255.f * (c.getRed()- iR_min) / (iR_max - iR_min);
										coord[serial+1][color_idx] = weights0[img] * 255.f * (c.getGreen()- iG_min) / (iG_max - iG_min);
										coord[serial+2][color_idx] = weights0[img] * 255.f * (c.getBlue()- iB_min) / (iB_max - iB_min);
										color_idx++;
									}
								}
							}
						}
					}
					// unnormalized color data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
									final Color c = new Color( ((int[][])images[img])[slc][px] );
									if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
										coord[color_idx][serial+0] = weights0[img] * c.getRed();
										coord[color_idx][serial+1] = weights0[img] * c.getGreen();
										coord[color_idx++][serial+2] = weights0[img] * c.getBlue();
									}
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
									final Color c = new Color( ((int[][])images[img])[slc][px] );
									if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
										coord[serial+0][color_idx] = weights0[img] * c.getRed();
										coord[serial+1][color_idx] = weights0[img] * c.getGreen();
										coord[serial+2][color_idx++] = weights0[img] * c.getBlue();
									}
								}
							}
						}
					}
				}
				// This RGB image has used three coordinate slots.
				serial += 3;
			} else {
				// fill in pixel grey values of returned clustering image
				color_idx = 0;

				// 1D arrays
				if ( images[img] instanceof byte[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						// Gray images use the same mask dispatch as RGB images: only a boolean[][]
						// entry takes the slice-wise path.
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((byte[])images[img])[ px ] < i_min ? ((byte[])images[img])[ px ] : i_min;
											i_max = ((byte[])images[img])[ px ] > i_max ? ((byte[])images[img])[ px ] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					// Gray normalization maps the selected min..max to 0..255
		        					// before weighting. Example: values spanning 10 to 60 put 35
		        					// at 127.5.
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((byte[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((byte[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((byte[])images[img])[ px ];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((byte[])images[img])[ px ];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int px=0; px<width*height*zDim; px++ ) {
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								i_min = ((byte[])images[img])[ px ] < i_min ? ((byte[])images[img])[ px ] : i_min;
								i_max = ((byte[])images[img])[ px ] > i_max ? ((byte[])images[img])[ px ] : i_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((byte[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((byte[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								// Java bytes are signed, so stored values 128..255 arrive here as
								// -128..-1. The normalized path works on the same signed values.
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * ((byte[])images[img])[ px ];
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * ((byte[])images[img])[ px ];
							}
						}
					}
				}

				// 2D arrays
				else if ( images[img] instanceof byte[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((byte[][])images[img])[slc][px] < i_min ? ((byte[][])images[img])[slc][px] : i_min;
											i_max = ((byte[][])images[img])[slc][px] > i_max ? ((byte[][])images[img])[slc][px] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((byte[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((byte[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((byte[][])images[img])[slc][px];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((byte[][])images[img])[slc][px];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									i_min = ((byte[][])images[img])[slc][px] < i_min ? ((byte[][])images[img])[slc][px] : i_min;
									i_max = ((byte[][])images[img])[slc][px] > i_max ? ((byte[][])images[img])[slc][px] : i_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((byte[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((byte[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * ((byte[][])images[img])[slc][px];
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * ((byte[][])images[img])[slc][px];
								}
							}
						}
					}
				}

				// 1D arrays
				else if ( images[img] instanceof short[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((short[])images[img])[ px ] < i_min ? ((short[])images[img])[ px ] : i_min;
											i_max = ((short[])images[img])[ px ] > i_max ? ((short[])images[img])[ px ] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((short[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((short[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((short[])images[img])[ px ];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((short[])images[img])[ px ];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int px=0; px<width*height*zDim; px++ ) {
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								i_min = ((short[])images[img])[ px ] < i_min ? ((short[])images[img])[ px ] : i_min;
								i_max = ((short[])images[img])[ px ] > i_max ? ((short[])images[img])[ px ] : i_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((short[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((short[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * ((short[])images[img])[ px ];
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * ((short[])images[img])[ px ];
							}
						}
					}
				}

				// 2D arrays
				else if ( images[img] instanceof short[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((short[][])images[img])[slc][px] < i_min ? ((short[][])images[img])[slc][px] : i_min;
											i_max = ((short[][])images[img])[slc][px] > i_max ? ((short[][])images[img])[slc][px] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((short[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((short[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((short[][])images[img])[slc][px];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((short[][])images[img])[slc][px];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									i_min = ((short[][])images[img])[slc][px] < i_min ? ((short[][])images[img])[slc][px] : i_min;
									i_max = ((short[][])images[img])[slc][px] > i_max ? ((short[][])images[img])[slc][px] : i_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((short[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((short[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * ((short[][])images[img])[slc][px];
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * ((short[][])images[img])[slc][px];
								}
							}
						}
					}
				}

				// 1D arrays
				else if ( images[img] instanceof int[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						// An int[] image reaches this gray branch only when its bands entry is not
						// 3. Its values are then taken as plain intensities, not packed RGB.
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((int[])images[img])[ px ] < i_min ? ((int[])images[img])[ px ] : i_min;
											i_max = ((int[])images[img])[ px ] > i_max ? ((int[])images[img])[ px ] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((int[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((int[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((int[])images[img])[ px ];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((int[])images[img])[ px ];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int px=0; px<width*height*zDim; px++ ) {
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								i_min = ((int[])images[img])[ px ] < i_min ? ((int[])images[img])[ px ] : i_min;
								i_max = ((int[])images[img])[ px ] > i_max ? ((int[])images[img])[ px ] : i_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((int[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((int[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * ((int[])images[img])[ px ];
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * ((int[])images[img])[ px ];
							}
						}
					}
				}

				// 2D arrays
				else if ( images[img] instanceof int[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((int[][])images[img])[slc][px] < i_min ? ((int[][])images[img])[slc][px] : i_min;
											i_max = ((int[][])images[img])[slc][px] > i_max ? ((int[][])images[img])[slc][px] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((int[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((int[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((int[][])images[img])[slc][px];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((int[][])images[img])[slc][px];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									i_min = ((int[][])images[img])[slc][px] < i_min ? ((int[][])images[img])[slc][px] : i_min;
									i_max = ((int[][])images[img])[slc][px] > i_max ? ((int[][])images[img])[slc][px] : i_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((int[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((int[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * ((int[][])images[img])[slc][px];
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * ((int[][])images[img])[slc][px];
								}
							}
						}
					}
				}

				// 1D arrays
				else if ( images[img] instanceof float[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((float[])images[img])[ px ] < i_min ? ((float[])images[img])[ px ] : i_min;
											i_max = ((float[])images[img])[ px ] > i_max ? ((float[])images[img])[ px ] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((float[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((float[])images[img])[ px ] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((float[])images[img])[ px ];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((float[])images[img])[ px ];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int px=0; px<width*height*zDim; px++ ) {
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								i_min = ((float[])images[img])[ px ] < i_min ? ((float[])images[img])[ px ] : i_min;
								i_max = ((float[])images[img])[ px ] > i_max ? ((float[])images[img])[ px ] : i_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((float[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((float[])images[img])[ px ] - i_min) / (i_max - i_min);
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * ((float[])images[img])[ px ];
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * ((float[])images[img])[ px ];
							}
						}
					}
				}

				// 2D arrays
				else if ( images[img] instanceof float[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								float i_min = Float.MAX_VALUE;
								float i_max = Float.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											i_min = ((float[][])images[img])[slc][px] < i_min ? ((float[][])images[img])[slc][px] : i_min;
											i_max = ((float[][])images[img])[slc][px] > i_max ? ((float[][])images[img])[slc][px] : i_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((float[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((float[][])images[img])[slc][px] - i_min) / (i_max - i_min);
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * ((float[][])images[img])[slc][px];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * ((float[][])images[img])[slc][px];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						float i_min = Float.MAX_VALUE;
						float i_max = Float.MIN_VALUE;
						// find min and max of image
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									i_min = ((float[][])images[img])[slc][px] < i_min ? ((float[][])images[img])[slc][px] : i_min;
									i_max = ((float[][])images[img])[slc][px] > i_max ? ((float[][])images[img])[slc][px] : i_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * 255.f * (((float[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * 255.f * (((float[][])images[img])[slc][px] - i_min) / (i_max - i_min);
								}
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * ((float[][])images[img])[slc][px];
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * ((float[][])images[img])[slc][px];
								}
							}
						}
					}
				}

				// 1D arrays
				else if ( images[img] instanceof double[] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								// Minimum and maximum of double images stay in double. The scaled
								// result is narrowed to float only once, at the end.
								double d_min = Double.MAX_VALUE;
								double d_max = Double.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											d_min = ((double[])images[img])[ px ] < d_min ? ((double[])images[img])[ px ] : d_min;
											d_max = ((double[])images[img])[ px ] > d_max ? ((double[])images[img])[ px ] : d_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					// The factor 255 and the division are computed in double
		        					// before the cast to float.
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * (float) (255 * (((double[])images[img])[ px ] - d_min) / (d_max - d_min));
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * (float) (255 * (((double[])images[img])[ px ] - d_min) / (d_max - d_min));
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					// Unnormalized double values are narrowed to float before
		        					// weighting; values beyond the float range become infinite.
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * (float) ((double[])images[img])[ px ];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * (float) ((double[])images[img])[ px ];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						double d_min = Double.MAX_VALUE;
						double d_max = Double.MIN_VALUE;
						// find min and max of image
						for ( int px=0; px<width*height*zDim; px++ ) {
							if ( masks == null || ((boolean[])masks[img])[px] ) {
								d_min = ((double[])images[img])[ px ] < d_min ? ((double[])images[img])[ px ] : d_min;
								d_max = ((double[])images[img])[ px ] > d_max ? ((double[])images[img])[ px ] : d_max;
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * (float) (255 * (((double[])images[img])[ px ] - d_min) / (d_max - d_min));
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * (float) (255 * (((double[])images[img])[ px ] - d_min) / (d_max - d_min));
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[color_idx++][serial] = weights0[img] * (float) ((double[])images[img])[ px ];
							}
						} else {
							for ( int px=0; px<width*height*zDim; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px] ) coord[serial][color_idx++] = weights0[img] * (float) ((double[])images[img])[ px ];
							}
						}
					}
				}

				// 2D arrays
				else if ( images[img] instanceof double[][] ) {
					// slice-wise masks
					if ( masks != null && ! (masks[img] instanceof boolean[])  ) {
						if ( masks == null || masks[img] instanceof boolean[][]   ) {
							if ( normalize ) {
								double d_min = Double.MAX_VALUE;
								double d_max = Double.MIN_VALUE;
								// find min and max of image
								for ( int slc=0; slc<zDim; slc++ ) {
		      				for ( int px=0; px<width*height; px++ ) {
										if ( masks == null || ((boolean[][])masks[img])[slc][px] ) {
											d_min = ((double[][])images[img])[slc][px] < d_min ? ((double[][])images[img])[slc][px] : d_min;
											d_max = ((double[][])images[img])[slc][px] > d_max ? ((double[][])images[img])[slc][px] : d_max;
										}
									}
								}
								// fill in normalized data
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * (float) (255 * (((double[][])images[img])[slc][px] - d_min) / (d_max - d_min));
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * (float) (255 * (((double[][])images[img])[slc][px] - d_min) / (d_max - d_min));
										}
									}
								}
							}
							// unnormalized data
							else {
								if ( ! transposed ) {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[color_idx++][serial] = weights0[img] * (float) ((double[][])images[img])[slc][px];
										}
									}
								} else {
									for ( int slc=0; slc<zDim; slc++ ) {
		      					for ( int px=0; px<width*height; px++ ) {
		        					if ( masks == null || ((boolean[][])masks[img])[slc][px] ) coord[serial][color_idx++] = weights0[img] * (float) ((double[][])images[img])[slc][px];
										}
									}
								}
							}
						}
					}
					// no mask or single 1D mask
					else if ( normalize ) {
						double d_min = Double.MAX_VALUE;
						double d_max = Double.MIN_VALUE;
						// find min and max of image
						for ( int slc=0; slc<zDim; slc++ ) {
      				for ( int px=0; px<width*height; px++ ) {
								if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) {
									d_min = ((double[][])images[img])[slc][px] < d_min ? ((double[][])images[img])[slc][px] : d_min;
									d_max = ((double[][])images[img])[slc][px] > d_max ? ((double[][])images[img])[slc][px] : d_max;
								}
							}
						}
						// fill in normalized data
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * (float) (255 * (((double[][])images[img])[slc][px] - d_min) / (d_max - d_min));
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * (float) (255 * (((double[][])images[img])[slc][px] - d_min) / (d_max - d_min));
								}
							}
						}
					}
					// unnormalized data
					else {
						if ( ! transposed ) {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[color_idx++][serial] = weights0[img] * (float) ((double[][])images[img])[slc][px];
								}
							}
						} else {
							for ( int slc=0; slc<zDim; slc++ ) {
      					for ( int px=0; px<width*height; px++ ) {
        					if ( masks == null || ((boolean[])masks[img])[px+slc*width] ) coord[serial][color_idx++] = weights0[img] * (float) ((double[][])images[img])[slc][px];
								}
							}
						}
					}
				}

				// This gray image has used one coordinate slot.
				serial++;
			}
		}

		// error checking
   	if ( ! transposed && coord[0].length == 0 || transposed && coord.length == 0 ) throw ( new IllegalArgumentException ( "******** Error imageVals2CoordsA: zero image dimensions for clustering ********" ) );

   	// check range of coords
		if ( ! new Double(range[0]).isNaN() ) {
			// ... shorten coordinates to minimum
			float mini = (float)range[0];
   		// Clamping runs on the final weighted and normalized values of every coordinate at once,
   		// whatever the layout. A NaN in range[0] skips this lower bound. Example: range {0, NaN}
   		// raises every negative coordinate to 0 and leaves the top open.
   		for ( int c=0; c<coord.length; c++ ) {
				for ( int i=0; i<coord[c].length; i++ ) {
					coord[c][i] = coord[c][i] >= mini ? coord[c][i] : mini;
				}
			}
		}
		// The upper bound works the same way: range {NaN, 255} only pulls values above 255 down to
		// 255.
		if ( ! new Double(range[1]).isNaN() ) {
			// ... shorten coordinates to maximum
			float maxi = (float)range[1];
   		for ( int c=0; c<coord.length; c++ ) {
				for ( int i=0; i<coord[c].length; i++ ) {
					coord[c][i] = coord[c][i] <= maxi ? coord[c][i] : maxi;
				}
			}
		}

		// Bin images data according to input parameter "bins"
		if ( verbose && bins > 0 ) ps.println ( "bin data..." );
   	// Binning works on one coordinate column at a time, so each gray image and each RGB channel
   	// gets its own min, max and step. A value snaps to the nearest of bins+1 evenly spaced levels
   	// between that column's min and max. Example: min 0, max 255 and bins 16 give a step of
   	// 15.9375; a value of 100 is round(6.27) = 6 steps, i.e. 95.625. Binning runs after clamping,
   	// so the range bounds set the column's min and max whenever they cut in.
   	if ( ! transposed ) {
   		// The loop index runs over coordinate columns, not over input images; an RGB image owns
   		// three neighbouring columns.
   		for ( int img=0; img<coord[0].length; img++ ) {
				// ... find min and max for binning
				  		float mini = Float.MAX_VALUE;
				  		// The maximum starts at the most negative float, so a column holding only
				  		// negative values still reports its true maximum.
				  		float maxi = -Float.MAX_VALUE;
			  		for ( int d=0; d<coord.length; d++ ) {
								mini = coord[d][img] < mini ? coord[d][img] : mini;
								maxi = coord[d][img] > maxi ? coord[d][img] : maxi;
							}
			  		// Float division by a zero or negative bin count does not throw. Those values
			  		// are only kept: the step is used only when bins is above 0, and the data are
			  		// then left unbinned.
			  		float binrange = (maxi - mini) / bins;
			  		// At verbose level each coordinate column reports its min and max, plus the
			  		// step size when binning is on.
			  		if ( verbose ) {
				  		if ( bins > 0 ) ps.println ( "image group No."+img+": mini="+mini+", maxi="+maxi+", binrange="+binrange );
				  		else            ps.println ( "image group No."+img+": mini="+mini+", maxi="+maxi );
			  		}

			  		// ... bin area for each coord component individually
			  		if ( bins > 0 ) {
			  			for ( int d=0; d<coord.length; d++ ) {
					  		// Math.round on a float gives an int step count. Multiplying back by
					  		// the step and adding min puts the value back on the column's own
					  		// scale.
					  		coord[d][img] = Math.round((coord[d][img]-mini)/binrange)*binrange + mini;
							}
						}
				}
   	} else {
   		// In the transposed layout each row is one coordinate, so the same per-coordinate binning
   		// runs along rows.
   		for ( int img=0; img<coord.length; img++ ) {
				// ... find min and max for binning
				  		float mini = Float.MAX_VALUE;
				  		float maxi = -Float.MAX_VALUE;
			  		for ( int d=0; d<coord[img].length; d++ ) {
								mini = coord[img][d] < mini ? coord[img][d] : mini;
								maxi = coord[img][d] > maxi ? coord[img][d] : maxi;
							}
			  		float binrange = (maxi - mini) / bins;
			  		if ( verbose ) {
				  		if ( bins > 0 ) ps.println ( "image group No."+img+": mini="+mini+", maxi="+maxi+", binrange="+binrange );
				  		else            ps.println ( "image group No."+img+": mini="+mini+", maxi="+maxi );
			  		}

			  		// ... bin area for each coord component individually
			  		if ( bins > 0 ) {
			  			for ( int d=0; d<coord[img].length; d++ ) {
					  		coord[img][d] = Math.round((coord[img][d]-mini)/binrange)*binrange + mini;
							}
						}
				}
   	}

		// coord is returned in the layout chosen by transposed, and dim is returned as an Integer.
		return (Object[]) new Object[] { coord, dim };
	}

    /*************************************************************************

      Method imageVals2CoordsB
      check the format of the input image arrays, convert image arrays
      to one coordinates matrix. The data type of the output matrix
      is set to float, the band number of the output matrix is
      defined by summing the band numbers of all the input images.
	  
	  Parameters:	dims:	dimensions of input images
	  				bandCounts: number of bands of input images
	  				imageVals: input images
	  				masks: binary clustering masks at the dimensions of the input images, can be null
	  				scales: scaling of bands, may be null
	  				binCount:	number of bins for clustering
	  				bounds:		pixel value bounds for clustering
	  				normalize:	whether each image's pixel values are scaled to 0..255 by their minimum and maximum
	  				splitGroups: return the clustering data in band groups
	  				displayLevel:	display masks and input images if greater than 1
	  				verbose:	control messaging


    return:		array	[0] = coordinate array xBigArrFloat2 or xBigArrFloat[] if splitGroups is true
    					coordinates are all in the range of [bounds]
    				[1] = image mode (4 if the first image is a color image, else 2)
    	 *************************************************************************/
	public static Object[]		imageVals2CoordsB(int[] dims, int[] bandCounts, Object[] imageVals, 
							Object[] masks, float[] scales, 
							int binCount, double[] bounds, boolean normalize, boolean splitGroups,
							int displayLevel, boolean verbose) {
		Object[]	coordinateObjects;
		Integer	imageMode=new Integer(2);
		String[]	imageModes=new String[imageVals.length];
		// Two-element dims describe a 2D image with depth 1.
		int	w=0, h=0, d=1;
		boolean	el;
		long	maskLen=0;

		// scan dimensions
		w=dims[0];
		h=dims[1];
		if (dims.length>2) {
			d=dims[2];
		}

		// check dimensions, number of bands versus image mode
		int		b, c, band, pcount=0;
		// pcount ends as the total output column count: 3 per color image, 1 per other image.
		boolean[]	isColor=new boolean[imageVals.length];
		boolean	is3D;
		long	p;
		Color	col=null;

		// is3D only selects volume or image display; the filling below is identical for both.
		is3D=d>1;
		// Zero or negative width or height skips all work and ends in the exception at the bottom.
		if (w>0 && h>0) {
			if (verbose) ps.println("check input data");
			// check number of bands versus image mode
			for (b=0; b<imageVals.length; b++) {
				// A 3-band image counts as color only when stored as int[], int[][] or xBigArrInt.
				// Otherwise it adds no column to pcount and is not marked color.
				if (bandCounts[b]==3) {
					el=false;
					if ((imageVals[b] instanceof int[]) ||
						(imageVals[b] instanceof int[][]) ||
						(imageVals[b] instanceof xBigArrInt)) ;
					else					el=true;
					if (el)				ps.println("******** error imageVals2CoordsB: number of bands is 3 but the image is not a color image!");
					else				{
						isColor[b]=true;
						pcount+=3;
						// The returned image mode depends on the first image alone.
						if (b==0)			imageMode=new Integer(4);
					}
				}
				else {
					isColor[b]=false;
					pcount++;
				}
			}
			// determine whether user provides image mask(s) as well
			if (masks!=null)	{
				if (verbose) ps.println("provide image masks");
				// maskLen is the total of set entries over all masks and becomes the row count of
				// the output. Only boolean[] and boolean[][] masks are counted here.
				maskLen=0;
				for (c=0; c<masks.length; c++) {
					if (masks[c] instanceof boolean[]) {
						for (int c2=0; c2<((boolean[])masks[c]).length; c2++) {
							if (((boolean[])masks[c])[c2])		maskLen++;
						}
						if (displayLevel>1) {
							if (d==1)		xDisplay.DispIma(w, h, ((boolean[])masks[c]), "mask image "+c, false);
							else					xDisplay.DispVol(w, h, d, 1024, 1024, 2, ((boolean[])masks[c]),	"mask volume "+c, false);
						}
					}
					else if (masks[c] instanceof boolean[][]) {
						for (int c2=0; c2<((boolean[][])masks[c]).length; c2++) {
							for (int c3=0; c3<((boolean[][])masks[c])[c2].length; c3++) {
								if (((boolean[][])masks[c])[c2][c3])		maskLen++;
							}
						}
						if (displayLevel>1) 	xDisplay.DispVol(w, h, 1024, 1024, 2, ((boolean[][])masks[c]),	"mask volume "+c, false);
					}
				}
				// A mask set with no selected pixel would give zero rows, so it is rejected here.
				if (maskLen==0)		throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering mask ********");
			}
			else			maskLen=(long)w*h*d;

			// fill in all the expected image pixels
			if (verbose) ps.println("fill in coordinates for clustering");
			// prepare a huge array for the dissociated image pixels
			xBigArrFloat2			coordinatesB=null;
			xBigArrFloat[]		coordinatesBv=null;
			if (splitGroups==false)	{
				// One row per clustered pixel, one column per band, all images side by side.
				coordinatesB=new xBigArrFloat2(maskLen, pcount);
			}
			else {
				// Split layout: one float array per band, each maskLen long, instead of one
				// row-major matrix.
				coordinatesBv=new xBigArrFloat[pcount];
				for (c=0; c<pcount; c++) {
					coordinatesBv[c]=new xBigArrFloat(maskLen);
				}
			}
			// Missing scales default to 1. A short array is padded with 1, so {2} for three images
			// becomes {2,1,1}.
			if (scales==null)		{
				scales=new float[imageVals.length];
				Arrays.fill(scales, 1.0f);
			}
			else if (scales.length<imageVals.length)		{
				float[]	xms=new float[imageVals.length];
				Arrays.fill(xms, 1.0f);
				System.arraycopy(scales, 0, xms, 0, scales.length);
				scales=xms;
			}
			// band is the first output band of the current image
			band=0;
			for (b=0; b<imageVals.length; b++) {
				if (displayLevel>1)	{
					if (is3D==true) {
						if (isColor[b]==true) {
							if (imageVals[b] instanceof xBigArrInt)
								xDisplay.DispRgbVol(w, h, d, 1024, 1024, 2, (xBigArrInt)imageVals[b], "original volume "+b, false);
						}
						else {
							if (imageVals[b] instanceof xBigArrByte)
								xDisplay.DispVol(w, h, d, 1024, 1024, 2, (xBigArrByte)imageVals[b], "original volume "+b, false, 2);
							else if (imageVals[b] instanceof xBigArrShort)
								xDisplay.DispVol(w, h, d, 1024, 1024, 2, (xBigArrShort)imageVals[b], "original volume "+b, false, 2);
							else if (imageVals[b] instanceof xBigArrInt)
								xDisplay.DispVol(w, h, d, 1024, 1024, 2, (xBigArrInt)imageVals[b], "original volume "+b, false, 2);
							else if (imageVals[b] instanceof xBigArrFloat)
								xDisplay.DispVol(w, h, d, 1024, 1024, 2, (xBigArrFloat)imageVals[b], "original volume "+b, false, 2);
							else if (imageVals[b] instanceof xBigArrDouble)
								xDisplay.DispVol(w, h, d, 1024, 1024, 2, (xBigArrDouble)imageVals[b], "original volume "+b, false, 2);
						}
					}
					else {
						if (isColor[b]==true) {
							if (imageVals[b] instanceof int[])
								xDisplay.DispRgbIma(w, h, (int[])imageVals[b], "original image "+b, false);
						}
						else {
							xDisplay.DispIma(w, h, imageVals[b], "original image "+b, false, 2);
						}
					}
				}
				if (isColor[b]==true) {
					// p2 is the output row. It advances only for pixels inside the mask, so rows
					// hold the selected pixels packed in scan order, and the same row index is
					// shared by every image.
					long	p2=0;
					// Color pixels are written only when stored as xBigArrInt and the mask is
					// absent or an xBigArrBoolean; otherwise these three columns are not written.
					if ((imageVals[b] instanceof xBigArrInt) && (masks==null || masks[b] instanceof xBigArrBoolean)) {
						if (normalize==true) {	// scan min and max values first
							float	minr=Float.MAX_VALUE, ming=Float.MAX_VALUE, minb=Float.MAX_VALUE, 
								maxr=Float.MIN_VALUE, maxg=Float.MIN_VALUE, maxb=Float.MIN_VALUE;
							for (p=0; p<(long)w*h*d; p++) {
								// Color(int) reads red from bits 16-23, green from bits 8-15 and
								// blue from bits 0-7 of the packed value, ignoring alpha.
								col=new Color(((xBigArrInt)imageVals[b]).get(p));
								if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
									minr=col.getRed()<minr?col.getRed():minr;
									ming=col.getGreen()<ming?col.getGreen():ming;
									minb=col.getBlue()<minb?col.getBlue():minb;
									maxr=col.getRed()>maxr?col.getRed():maxr;
									maxg=col.getGreen()>maxg?col.getGreen():maxg;
									maxb=col.getBlue()>maxb?col.getBlue():maxb;
								}
							}
							if (splitGroups==false)	{
								for (p=0; p<(long)w*h*d; p+=1) {
									col=new Color(((xBigArrInt)imageVals[b]).get(p));
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
										// Min-max scaling maps each channel to 0..255 before
										// applying the band scale. Example: red 70 with minr 20,
										// maxr 120 and scale 1 gives 255*50/100 = 127.5.
										coordinatesB.set(p2, band+0, scales[b]*255.0f*(col.getRed()-minr)/(maxr-minr));
										coordinatesB.set(p2, band+1, scales[b]*255.0f*(col.getGreen()-ming)/(maxg-ming));
										// p2 is incremented only on the blue write, so red, green
										// and blue of one pixel land in the same row in columns
										// band, band+1, band+2.
										coordinatesB.set(p2++, band+2, scales[b]*255.0f*(col.getBlue()-minb)/(maxb-minb));
									}
								}
							}
							else {
								for (p=0; p<(long)w*h*d; p+=1) {
									col=new Color(((xBigArrInt)imageVals[b]).get(p));
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
										coordinatesBv[band+0].set(p2, scales[b]*255.0f*(col.getRed()-minr)/(maxr-minr));
										coordinatesBv[band+1].set(p2, scales[b]*255.0f*(col.getGreen()-ming)/(maxg-ming));
										coordinatesBv[band+2].set(p2++, scales[b]*255.0f*(col.getBlue()-minb)/(maxb-minb));
									}
								}
							}
						}
						else {
							if (splitGroups==false)	{
								for (p=0; p<(long)w*h*d; p+=1) {
									col=new Color(((xBigArrInt)imageVals[b]).get(p));
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
										coordinatesB.set(p2, band+0, scales[b]*col.getRed());
										coordinatesB.set(p2, band+1, scales[b]*col.getGreen());
										coordinatesB.set(p2++, band+2, scales[b]*col.getBlue());
									}
								}
							}
							else    for (p=0; p<(long)w*h*d; p+=1) {
								col=new Color(((xBigArrInt)imageVals[b]).get(p));
								if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
									coordinatesBv[band+0].set(p2, scales[b]*col.getRed());
									coordinatesBv[band+1].set(p2, scales[b]*col.getGreen());
									coordinatesBv[band+2].set(p2++, scales[b]*col.getBlue());
								}
							}
						}
					}
					// band advances by 3 even when nothing was written above, so each image keeps
					// the column positions that pcount reserved for it.
					band+=3;
				}
				else {
					int	p2=0;
					// Non-color images are filled only for the xBigArr storage types below; other
					// storage leaves this column unwritten.
					if (imageVals[b] instanceof xBigArrByte) {
						if (masks==null || masks[b] instanceof xBigArrBoolean) {
							if (normalize==true) {	// scan min and max values first
								float	mi=Float.MAX_VALUE, ma=Float.MIN_VALUE;
								for (p=0; p<(long)w*h*d; p++) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
										mi=((xBigArrByte)imageVals[b]).get(p)<mi?((xBigArrByte)imageVals[b]).get(p):mi;
										ma=((xBigArrByte)imageVals[b]).get(p)>ma?((xBigArrByte)imageVals[b]).get(p):ma;
									}
								}
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesB.set(p2++, band, scales[b]*255.0f*(((xBigArrByte)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
								else {
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesBv[band].set(p2++, scales[b]*255.0f*(((xBigArrByte)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
							}
							else {
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
											coordinatesB.set(p2++, band, scales[b]*((xBigArrByte)imageVals[b]).get(p));
										}
									}
								}
								else    for (p=0; p<(long)w*h*d; p+=1) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
										coordinatesBv[band].set(p2++, scales[b]*((xBigArrByte)imageVals[b]).get(p));
									}
								}
							}
						}
					}
					else if (imageVals[b] instanceof xBigArrShort) {
						if (masks==null || masks[b] instanceof xBigArrBoolean) {
							if (normalize==true) {	// scan min and max values first
								float	mi=Float.MAX_VALUE, ma=Float.MIN_VALUE;
								for (p=0; p<(long)w*h*d; p++) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
										mi=((xBigArrShort)imageVals[b]).get(p)<mi?((xBigArrShort)imageVals[b]).get(p):mi;
										ma=((xBigArrShort)imageVals[b]).get(p)>ma?((xBigArrShort)imageVals[b]).get(p):
										ma;
									}
								}
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesB.set(p2++, band, scales[b]*255.0f*(((xBigArrShort)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
								else {
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesBv[band].set(p2++, scales[b]*255.0f*(((xBigArrShort)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
							}
							else {
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
											coordinatesB.set(p2++, band, scales[b]*((xBigArrShort)imageVals[b]).get(p));
										}
									}
								}
								else    for (p=0; p<(long)w*h*d; p+=1) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
										coordinatesBv[band].set(p2++, scales[b]*((xBigArrShort)imageVals[b]).get(p));
									}
								}
							}
						}
					}
					else if (imageVals[b] instanceof xBigArrInt) {
						if (masks==null || masks[b] instanceof xBigArrBoolean) {
							if (normalize==true) {	// scan min and max values first
								float	mi=Float.MAX_VALUE, ma=Float.MIN_VALUE;
								for (p=0; p<(long)w*h*d; p++) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
										mi=((xBigArrInt)imageVals[b]).get(p)<mi?((xBigArrInt)imageVals[b]).get(p):mi;
										ma=((xBigArrInt)imageVals[b]).get(p)>ma?((xBigArrInt)imageVals[b]).get(p):
										ma;
									}
								}
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesB.set(p2++, band, scales[b]*255.0f*(((xBigArrInt)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
								else {
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{
											coordinatesBv[band].set(p2++, scales[b]*255.0f*(((xBigArrInt)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
							}
							else {
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
											coordinatesB.set(p2++, band, scales[b]*((xBigArrInt)imageVals[b]).get(p));
										}
									}
								}
								else    for (p=0; p<(long)w*h*d; p+=1) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p))	{					
										coordinatesBv[band].set(p2++, scales[b]*((xBigArrInt)imageVals[b]).get(p));
									}
								}
							}
						}
					}
					else if (imageVals[b] instanceof xBigArrFloat) {
						if (masks==null || masks[b] instanceof xBigArrBoolean) {
							if (normalize==true) {	// scan min and max values first
								float	mi=Float.MAX_VALUE, ma=Float.MIN_VALUE;
								for (p=0; p<(long)w*h*d; p++) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
										mi=((xBigArrFloat)imageVals[b]).get(p)<mi?((xBigArrFloat)imageVals[b]).get(p):mi;
										ma=((xBigArrFloat)imageVals[b]).get(p)>ma?((xBigArrFloat)imageVals[b]).get(p):
										ma;
									}
								}
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
											coordinatesB.set(p2++, band, scales[b]*255.0f*(((xBigArrFloat)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
								else {
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
											coordinatesBv[band].set(p2++, scales[b]*255.0f*(((xBigArrFloat)imageVals[b]).get(p)-mi)/(ma-mi));
										}
									}
								}
							}
							else {
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {					
											coordinatesB.set(p2++, band, scales[b]*((xBigArrFloat)imageVals[b]).get(p));
										}
									}
								}
								else    for (p=0; p<(long)w*h*d; p+=1) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {					
										coordinatesBv[band].set(p2++, scales[b]*((xBigArrFloat)imageVals[b]).get(p));
									}
								}
							}
						}
					}
					else if (imageVals[b] instanceof xBigArrDouble) {
						if (masks==null || masks[b] instanceof xBigArrBoolean) {
							if (normalize==true) {	// scan min and max values first
								// The double path scales in double and casts to float only at the
								// store.
								double	mi=Double.MAX_VALUE, ma=Double.MIN_VALUE;
								for (p=0; p<(long)w*h*d; p++) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
										mi=((xBigArrDouble)imageVals[b]).get(p)<mi?((xBigArrDouble)imageVals[b]).get(p):mi;
										ma=((xBigArrDouble)imageVals[b]).get(p)>ma?((xBigArrDouble)imageVals[b]).get(p):
										ma;
									}
								}
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
											// Scaling is done in double precision, then narrowed
											// to float before the band scale is applied.
											coordinatesB.set(p2++, band, scales[b]*(float)(255.0*
												(((xBigArrDouble)imageVals[b]).get(p)-mi)/(ma-mi)));
										}
									}
								}
								else {
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {
											coordinatesBv[band].set(p2++, scales[b]*(float)(255.0*
												(((xBigArrDouble)imageVals[b]).get(p)-mi)/(ma-mi)));
										}
									}
								}
							}
							else {
								if (splitGroups==false)	{
									for (p=0; p<(long)w*h*d; p+=1) {
										if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {					
											coordinatesB.set(p2++, band, scales[b]*(float)((xBigArrDouble)imageVals[b]).get(p));
										}
									}
								}
								else    for (p=0; p<(long)w*h*d; p+=1) {
									if (masks==null || ((xBigArrBoolean)masks[b]).get(p)) {					
										coordinatesBv[band].set(p2++, scales[b]*(float)((xBigArrDouble)imageVals[b]).get(p));
									}
								}
							}
						}
					}
					// One column per non-color image, advanced whether or not its storage type
					// matched one of the branches below.
					band++;
				}
			}
			// Row 0's width equals pcount, so this detects the case where no image contributed any
			// band.
			if ((splitGroups==false && coordinatesB.get(0L).length==0) || 
				(splitGroups==true && coordinatesBv.length==0))	throw new IllegalArgumentException("******** Error imageVals2CoordsB: zero image dimensions for clustering ********");
			// normalize between given boundaries
			float[]	constrainBounds=new float[]{(float)(bounds[0]), (float)(bounds[1])};
			if (splitGroups==false)	coordinatesB.constrain(constrainBounds);
			else						{
				for (c=0; c<coordinatesBv.length; c++) {
					coordinatesBv[c].constrain(constrainBounds);
				}
			}
			// get minimal and maximal pixel value for different bands
			if (verbose && binCount>0) ps.println("bin data...");
			if (splitGroups==false)	{
				for (c=0; c<coordinatesB.get(0L).length; c++) {
					float	mi=Float.MAX_VALUE;
					// -Float.MAX_VALUE is the lowest finite float and serves as the starting
					// maximum.
					float	ma=-Float.MAX_VALUE;
					for (p=0; p<coordinatesB.length; p++) {
						mi=coordinatesB.get(p, c)<mi?coordinatesB.get(p, c):mi;
						ma=coordinatesB.get(p, c)>ma?coordinatesB.get(p, c):ma;
					}
					// With binCount 0 or less this float division yields Infinity or NaN without
					// throwing. The value is then only printed in the min/max message without it
					// and never used for binning.
					float	binrange=(ma-mi)/binCount;
					if (verbose) {
						if (binCount>0) ps.println("image group No."+c+": mini="+mi+", maxi="+ma+", binrange="+binrange);
						else		ps.println("image group No."+c+": mini="+mi+", maxi="+ma);
					}
					// pretreatment: bin the data regularly, if required
					if (binCount>0) {
						for (p=0; p<coordinatesB.length; p++) {
							// Math.round puts each value on the nearest of binCount+1 levels
							// starting at mi. Example: mi=0, ma=255, binCount=5 gives binrange 51,
							// so 130 becomes round(2.55)=3, then 3*51=153. When ma equals mi, 0/0
							// is NaN, Math.round(NaN) is 0, and every value stays at mi.
							coordinatesB.set(p, c, Math.round((coordinatesB.get(p, c)-mi)/binrange)*binrange+mi);
						}
					}
				}
				// Element 0 is the coordinate matrix, element 1 the image mode (4 or 2).
				coordinateObjects=new Object[] {coordinatesB, imageMode};
			}
			else {
				for (c=0; c<coordinatesBv.length; c++) {
					float	mi=Float.MAX_VALUE;
					float	ma=-Float.MAX_VALUE;
					for (p=0; p<coordinatesBv[c].length; p++) {
						mi=coordinatesBv[c].get(p)<mi?coordinatesBv[c].get(p):mi;
						ma=coordinatesBv[c].get(p)>ma?coordinatesBv[c].get(p):ma;
					}
					float	binrange=(ma-mi)/binCount;
					if (verbose) {
						if (binCount>0) ps.println("image group No."+c+": mini="+mi+", maxi="+ma+", binrange="+binrange);
						else		ps.println("image group No."+c+": mini="+mi+", maxi="+ma);
					}
					// pretreatment: bin the data regularly, if required
					if (binCount>0) {
						for (p=0; p<coordinatesBv[c].length; p++) {
							coordinatesBv[c].set(p, Math.round((coordinatesBv[c].get(p)-mi)/binrange)*binrange+mi);
						}
					}
				}
				// Element 0 is the per-band array of coordinate vectors, element 1 the image mode.
				coordinateObjects=new Object[] {coordinatesBv, imageMode};
			}
		}
		else		throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty image, check path! ********");
		return coordinateObjects;
	}

  /************************************************************
   * converting images to image-based data samples/vars coordinates
   */
  public static Object[] imageVals2Coords(
    String[] inFILs,             // define observation set and dimensions
    String oneFIL,               // mask image
    float[] weight,              // weights for each image
    int toNBIN,                  // > 0: number of bins per image
    double[] toTHRE,             // values are clamped to [toTHRE[0],toTHRE[1]]; a NaN bound is ignored
    boolean toNORI,              // true = normalization value range of each image to 0-255 (each channel seperately if RGB)
    boolean toCab,               // method A/B
    boolean doTRT,               // transpose?
    int vb,                      // > 1: display input and mask images
    boolean verbo) {             // true = print progress infos
    
    // toCab false selects method A, true selects method B. Both receive the same arguments.
    if (! toCab)
      return imageVals2CoordsA(inFILs,oneFIL,weight,toNBIN,toTHRE,toNORI,doTRT,vb,verbo);
    else
      return imageVals2CoordsB(inFILs,oneFIL,weight,toNBIN,toTHRE,toNORI,doTRT,vb,verbo);
    
  }
  
  /** method A
   *
   */
  public static Object[] imageVals2CoordsA(
    String[] inFILs,             // define observation set and dimensions
    String oneFIL,               // mask image
    // weight == null means equal weight of 1
    // applied over the different images = the different sets of coordinates
    // weight.length < inFILs.length is OK -> remaining weight values are 1
    float[] weight,              // weights for each image
            
    int toNBIN,                  // > 0: number of bins per image
    double[] toTHRE,             // values are clamped to [toTHRE[0],toTHRE[1]]; a NaN bound is ignored
    boolean toNORI,              // true = normalization value range of each image to 0-255 (each channel seperately if RGB)
            
    boolean doTRT,               // transpose?
    int vb,                      // > 1: display input and mask images
    boolean verbo) {             // true = print progress infos
            
    // Only the first image decides this value; later RGB images do not change it.
    Integer ourchannel = new Integer(2); // 4 if the first image is RGB, else 2
    int i, j, p;
    String[] ims = new String[inFILs.length]; // short names without paths
    float[][] out;             // return data samples/vars coordinates
    int[] pix = null;          // original pixels
    float[] gar = null;        // original gray levels
    int mx=-1,my=-1,mz=-1;     // image dimensions
    int nbits=-1;              // number of bits
    double[] mvoxSiz = {1.0,1.0,1.0}; // voxel size
    int nChanels = 0;          // number of output dimensions
    boolean[] isRGBS = new boolean[inFILs.length]; // true = RGB image
    boolean[] isVOLS = new boolean[inFILs.length]; // true = volume of slices
            
    String[] fils;
    float maxi;
    float mini;
    Color pix_col;
            
    if (verbo)
      ps.println("check input images");
    // The first pass reads only the header of each image (the first slice of a volume) to fix mx,
    // my, mz and count output dimensions. This lets out be allocated once before any pixel data is
    // read. RGB adds 3 dimensions and anything else adds 1.
    for (i = 0; i < inFILs.length; i++) {
      if (inFILs[i].replace('\\','/').endsWith("/"))
        inFILs[i] = inFILs[i].substring(0,inFILs[i].length()-1); // remove trailing /
      isVOLS[i] = (new File(inFILs[i])).isDirectory();
      if (isVOLS[i]) {
        // The voxel size is overwritten per volume, so the last volume listed decides the returned
        // mvoxSiz.
        mvoxSiz = xImageVolIO.readVoxSiz(inFILs[i]);
        fils = xList.listFiles(inFILs[i],new xListImageFilter(),false); // 2D slices of 3D image volume
        if (mz < 0)
          mz = fils.length;
        else if (mz != fils.length)
          throw new IllegalArgumentException(
            "******** Error # slices ("+mz+", "+fils.length+
            ") must agree in all volumes!");
        Object[] iax = xImageVolIO.readImaX(fils[0]);
        int mx_i = ((int[]) iax[1])[0];
        if (mx < 0)
          mx = mx_i;
        else if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + mx_i + ") must agree in all volumes!");
        int my_i = ((int[]) iax[1])[1];
        if (my < 0)
          my = my_i;
        else if (my != my_i)
          throw new IllegalArgumentException("******** Error my (" + my + ", " + my_i + ") must agree in all volumes!");
        nbits = ((int[]) iax[2])[0];
        int nchannels = ((int[]) iax[2])[1];
        if (verbo) ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
        if (verbo) ps.println("numBits, numBands: (" + nbits + ", " + nchannels + ")");
        if (nchannels == 3) {
          isRGBS[i] = true;
          nChanels += 3;
        } else {
          isRGBS[i] = false;
          nChanels += 1;
        }
        if (i == 0 && nchannels == 3) ourchannel = new Integer(4);
      }
      else {
        Object[] iax = xImageVolIO.readImaX(inFILs[i]);
        int mx_i = ((int[]) iax[1])[0];
        if (mx < 0)
          mx = mx_i;
        else if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + mx_i + ") must agree in all images!");
        int my_i = ((int[]) iax[1])[1];
        if (my < 0)
          my = my_i;
        else if (my != my_i)
          throw new IllegalArgumentException("******** Error my (" + my + ", " + my_i + ") must agree in all images!");
        // A single image sets mz to 1, so any volume listed after it must have exactly one slice
        // or the slice check throws.
        mz = 1;
        nbits = ((int[]) iax[2])[0];
        int nchannels = ((int[]) iax[2])[1];
        if (verbo) ps.println("mx, my: (" + mx + ", " + my + ")");
        if (verbo) ps.println("numBits, numBands: (" + nbits + ", " + nchannels + ")");
        if (nchannels == 3) {
          isRGBS[i] = true;
          nChanels += 3;
        } else {
          isRGBS[i] = false;
          nChanels += 1;
        }
        if (i == 0 && nchannels == 3) ourchannel = new Integer(4);
      }
      ims[i] = inFILs[i].replace('\\','/'); // unify path separators
      // paths of sub-folders won't be displayed in the final output
      if (ims[i].indexOf('/') >= 0)
        ims[i] = ims[i].substring(ims[i].lastIndexOf('/')+1);
    }
    
    // This catches the case where no dimensions were read, e.g. an empty inFILs.
    if (mx <= 0 || my <= 0 || mz <= 0)
      throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty image, check path! ********");
    
    // read mask image
    int maxxx = 0;
    boolean[] oneima = null;
    if (oneFIL != null) {
      if (verbo)
        ps.println("read image mask");
      boolean isVOLA = (new File(oneFIL)).isDirectory();
      int nchannels;
      
      if (isVOLA) {
        Object[] maskData = xImageVolIO.readVolX(oneFIL);
        
        if (maskData[0] instanceof int[]) pix = (int[]) maskData[0];
        else if (maskData[0] instanceof float[]) gar = (float[]) maskData[0];
        
        int mx_i = ((int[]) maskData[1])[0];
        int my_i = ((int[]) maskData[1])[1];
        int mz_i = ((int[]) maskData[1])[2];
        nchannels = ((int[]) maskData[2])[1];
        if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx of mask (" + mx_i + ") must agree with mx of volume (" + mx + ")!");
        if (my != my_i)
          throw new IllegalArgumentException("******** Error my of mask (" + my_i + ") must agree with my of volume (" + my + ")!");
        // When the mask has a different slice count than the inputs, it is fitted to mz. A longer
        // mask is cut to its first mz slices. A shorter one is repeated whole mz/mz_i times, e.g.
        // mz=10, mz_i=4 gives two copies over slices 0-7, and slices 8-9 stay 0 and so fall
        // outside the mask.
        if (mz != mz_i) {
          if (verbo) ps.println("warning: mz of mask (" + mz_i + ") is being adjusted to mz of volume (" + mz + ")");
          if (pix != null) {
            int[] pix1 = new int[mx * my * mz];
            if (mz < mz_i) for (i = 0; i < mx * my * mz; i++) pix1[i] = pix[i];
            else for (i = 0; i < mz / mz_i; i++) for (j = 0; j < mx * my * mz_i; j++) pix1[j + i * mx * my * mz_i] = pix[j];
            pix = pix1;
          } else if (gar != null) {
            float[] gar1 = new float[mx * my * mz];
            if (mz < mz_i) for (i = 0; i < mx * my * mz; i++) gar1[i] = gar[i];
            else for (i = 0; i < mz / mz_i; i++) for (j = 0; j < mx * my * mz_i; j++) gar1[j + i * mx * my * mz_i] = gar[j];
            gar = gar1;
          }
        }
      } else {
        Object[] maskData = xImageVolIO.readImaX(oneFIL);
        
        if (maskData[0] instanceof int[]) pix = (int[]) maskData[0];
        else if (maskData[0] instanceof float[]) gar = (float[]) maskData[0];
        
        int mx_i = ((int[]) maskData[1])[0];
        int my_i = ((int[]) maskData[1])[1];
        nchannels = ((int[]) maskData[2])[1];
        if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx of mask (" + mx_i + ") must agree with mx of image (" + mx + ")!");
        if (my != my_i)
          throw new IllegalArgumentException("******** Error my of mask (" + my_i + ") must agree with my of image (" + my + ")!");
      }
      
      if (verbo)
        ps.println("fill mask");
      // A voxel belongs to the mask when it is nonzero (single channel), not opaque black (multi
      // channel), or nonzero and not NaN (float data). maxxx counts these voxels and becomes the
      // number of samples.
      if (pix != null) {
        oneima = new boolean[pix.length];
        if (nchannels == 1)
          for (i = 0; i < pix.length; i++) {
            if (pix[i] != 0) {
              maxxx++;
              oneima[i] = true;
            }
          }
        else
          for (i = 0; i < pix.length; i++) {
            if (pix[i] != -16777216) { // opaque black
              maxxx++;
              oneima[i] = true;
            }
          }
      } else if (gar != null) {
        oneima = new boolean[gar.length];
        for (i = 0; i < gar.length; i++) {
          if (gar[i] != 0 && ! Float.isNaN(gar[i])) {
            maxxx++;
            oneima[i] = true;
          }
        }
      }
      
      if (vb > 1) {
        if (mz == 1) xDisplay.DispIma(mx, my, oneima, "mask image", false);
        else xDisplay.DispVol(mx,my,mz,1024,1024,2,oneima,"mask volume",false);
      }
      
      // These emptiness checks run only when a mask is given.
      if (maxxx <= 0)
        throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering mask " + maxxx + "********");
      if (nChanels <= 0)
        throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering dimension " + nChanels + "********");
      
    } // if oneFIL != null
    else {
      // Without a mask every voxel of the mx*my*mz grid is a sample.
      maxxx = mx * my * mz;
    }
    
    if (verbo)
      ps.println("fill in coordinates for clustering");
    // fill in coordinates
    if (! doTRT) {
      // doTRT false gives out[sample][dimension]; true gives out[dimension][sample]. Every later
      // loop indexes according to this choice.
      out = new float[maxxx][nChanels];
    } else {
      out = new float[nChanels][maxxx];
    }
    // fill out and display images
    if (weight == null) {
      weight = new float[inFILs.length];
      Arrays.fill(weight,1.0f);
    } else if (weight.length < inFILs.length) {
      float[] w1 = new float[inFILs.length];
      Arrays.fill(w1,1.0f);
      System.arraycopy(weight,0,w1,0,weight.length);
      weight = w1;
    }
    Object ima = null;
    int channeN = 0; // first output dimension of the current image
    // This is the second pass, which reads the full data. topos restarts at 0 for every image, so
    // sample k refers to the same voxel in every image, taken in scan order over the voxels the
    // mask keeps. channeN is the image's first column, e.g. RGB, gray, gray uses columns 0-2, 3
    // and 4.
    for (i = 0; i < inFILs.length; i++) {
      pix = null;
      gar = null;
      // RGB data stays as packed int pixels. Gray data is turned into float so one code path
      // serves int and float images.
      if (isVOLS[i]) {
        if (isRGBS[i]) {
          pix = ((int[])((xImageVolIO.readVolX(inFILs[i]))[0]));
          ima = pix;
          if (vb > 1) xDisplay.DispRgbVol(mx,my,mz,1024,1024,2,pix,"original volume "+i,false);
        } else {
          Object[] iax = xImageVolIO.readVolX(inFILs[i]);
          if (iax[0] instanceof int[])
            ima = gar = xConvertArr.arr2float((int[])iax[0]);
          else if (iax[0] instanceof float[])
            ima = gar = (float[])iax[0];
          if (vb > 1) xDisplay.DispVol(mx,my,mz,1024,1024,2,ima,"original volume "+i,false,2);
        }
      }
      else {
        if (isRGBS[i]) {
          pix = ((int[])((xImageVolIO.readImaX(inFILs[i]))[0]));
          ima = pix;
          if (vb > 1) xDisplay.DispRgbIma(mx,my,pix,"original image "+i,false);
        } else {
          Object[] iax = xImageVolIO.readImaX(inFILs[i]);
          if (iax[0] instanceof int[])
            ima = gar = xConvertArr.arr2float((int[])iax[0]);
          else if (iax[0] instanceof float[])
            ima = gar = (float[])iax[0];
          if (vb > 1) xDisplay.DispIma(mx,my,ima,"original image "+i,false,2);
          
        }
      }
      
      if (isRGBS[i]) {
        int topos = 0; // sample counter
        // Per-channel normalization uses min and max taken only over masked voxels, then scales by
        // the image weight. Example: min 10, max 60, value 35 gives 255*25/50 = 127.5 before
        // weighting.
        if (toNORI) {
          // maxi, mini per channel
          float[] maxis = {
            java.lang.Float.MIN_VALUE,
            java.lang.Float.MIN_VALUE,
            java.lang.Float.MIN_VALUE
          };
          float[] minis = {
            java.lang.Float.MAX_VALUE,
            java.lang.Float.MAX_VALUE,
            java.lang.Float.MAX_VALUE
          };
          for (p = 0; p < mx*my*mz; p++) {
            if (oneima == null || oneima[p]) {
              // Color(int) takes the packed value as RGB and ignores alpha, so each component is
              // in 0-255.
              pix_col = new Color(pix[p]);
              minis[0] = pix_col.getRed() < minis[0] ? pix_col.getRed() : minis[0];
              minis[1] = pix_col.getGreen() < minis[1] ? pix_col.getGreen() : minis[1];
              minis[2] = pix_col.getBlue() < minis[2] ? pix_col.getBlue() : minis[2];
              maxis[0] = pix_col.getRed() > maxis[0] ? pix_col.getRed() : maxis[0];
              maxis[1] = pix_col.getGreen() > maxis[1] ? pix_col.getGreen() : maxis[1];
              maxis[2] = pix_col.getBlue() > maxis[2] ? pix_col.getBlue() : maxis[2];
            }
          }
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[topos][channeN+0] = weight[i]*255f*(pix_col.getRed()-minis[0])/(maxis[0]-minis[0]);
                out[topos][channeN+1] = weight[i]*255f*(pix_col.getGreen()-minis[1])/(maxis[1]-minis[1]);
                out[topos++][channeN+2] = weight[i]*255f*(pix_col.getBlue()-minis[2])/(maxis[2]-minis[2]);
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[channeN+0][topos] = weight[i]*255f*(pix_col.getRed()-minis[0])/(maxis[0]-minis[0]);
                out[channeN+1][topos] = weight[i]*255f*(pix_col.getGreen()-minis[1])/(maxis[1]-minis[1]);
                out[channeN+2][topos++] = weight[i]*255f*(pix_col.getBlue()-minis[2])/(maxis[2]-minis[2]);
              }
            }
          }
        } else {
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[topos][channeN+0] = weight[i]*pix_col.getRed();
                out[topos][channeN+1] = weight[i]*pix_col.getGreen();
                out[topos++][channeN+2] = weight[i]*pix_col.getBlue();
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[channeN+0][topos] = weight[i]*pix_col.getRed();
                out[channeN+1][topos] = weight[i]*pix_col.getGreen();
                out[channeN+2][topos++] = weight[i]*pix_col.getBlue();
              }
            }
          }
        }
        channeN += 3;
      }
      else { // i.e. gray-valued images
        int topos = 0; // sample counter
        if (toNORI) {
          // maxi, mini of the gray values
          maxi = java.lang.Float.MIN_VALUE;
          mini = java.lang.Float.MAX_VALUE;
          for (p = 0; p < mx*my*mz; p++) {
            if (oneima == null || oneima[p]) {
              mini = gar[p] < mini ? gar[p] : mini;
              maxi = gar[p] > maxi ? gar[p] : maxi;
            }
          }
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[topos++][channeN] = weight[i]*255f*(gar[p]-mini)/(maxi-mini);
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[channeN][topos++] = weight[i]*255f*(gar[p]-mini)/(maxi-mini);
              }
            }
          }
        } else {
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[topos++][channeN] = weight[i]*gar[p];
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[channeN][topos++] = weight[i]*gar[p];
              }
            }
          }
        }
        channeN += 1;
      }
      
    } // for
    
    // This rejects an output with no dimensions or no samples before the clamping and binning
    // loops index out[0].
    if ((! doTRT && out[0].length == 0) || (doTRT && out.length == 0))
      throw new IllegalArgumentException("******** Error imageVals2CoordsA: zero image dimensions for clustering ********");
    
    // Clamping runs after weighting and normalization, so both bounds are in output units. toTHRE
    // must hold two entries, and a NaN entry skips that bound.
    if (! (new Double(toTHRE[0])).isNaN()) { // NaN == NaN -> false, always!
      float fl = (float) toTHRE[0];
      for (i = 0; i < out.length; i++)
        for (j = 0; j < out[i].length; j++)
          out[i][j] = out[i][j] >= fl ? out[i][j] : fl;
    }
    if (! (new Double(toTHRE[1])).isNaN()) { // NaN == NaN -> false, always!
      float fh = (float) toTHRE[1];
      for (i = 0; i < out.length; i++)
        for (j = 0; j < out[i].length; j++)
          out[i][j] = out[i][j] <= fh ? out[i][j] : fh;
    }
    
    /// binning
    if (verbo && toNBIN > 0)
      ps.println("bin data...");
    // Binning quantizes each output dimension to toNBIN steps between its own min and max.
    // Example: mini=0, maxi=100, toNBIN=4 gives step 25, so 37 becomes 25 and 90 becomes 100, i.e.
    // toNBIN+1 levels. With toNBIN <= 0 real_range is computed but never applied, and only the
    // range is printed.
    if (! doTRT) {
      for (i = 0; i < out[0].length; i++) {
        // get maximal and minimal values
        mini = java.lang.Float.MAX_VALUE;
        maxi = - java.lang.Float.MAX_VALUE;
        for (j = 0; j < out.length; j++) {
          mini = out[j][i] < mini ? out[j][i] : mini;
          maxi = out[j][i] > maxi ? out[j][i] : maxi;
        }
        float real_range = (maxi-mini) / toNBIN;
        if (verbo) {
          if (toNBIN > 0) {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi + ", binrange="+real_range);
          }
          else {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi);
          }
        }
        // quantize data
        if (toNBIN > 0) {
          for (j = 0; j < out.length; j++) {
            out[j][i] = Math.round((out[j][i] - mini)/real_range) * real_range + mini;
          }
        }
      }
    } else {
      for (i = 0; i < out.length; i++) {
        // get maximal and minimal values
        mini = java.lang.Float.MAX_VALUE;
        maxi = -java.lang.Float.MAX_VALUE;
        for (j = 0; j < out[i].length; j++) {
          mini = out[i][j] < mini ? out[i][j] : mini;
          maxi = out[i][j] > maxi ? out[i][j] : maxi;
        }
        float real_range = (maxi-mini) / toNBIN;
        if (verbo) {
          if (toNBIN > 0) {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi + ", binrange="+real_range);
          }
          else {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi);
          }
        }
        // quantize data
        if (toNBIN > 0) {
          for (j = 0; j < out[i].length; j++) {
            out[i][j] = Math.round((out[i][j] - mini)/real_range) * real_range + mini;
          }
        }
      }
    }
    
    // Result layout: [0] coordinates, [1] mask or null, [2] {mx,my,mz,nbits}, [3] voxel size, [4]
    // ourchannel, [5] short names, [6] RGB flags, [7] pixel data of the last image read.
    return (new Object[] { out, oneima, new int[]{mx,my,mz,nbits}, mvoxSiz, ourchannel, ims, isRGBS, ima });
    
  } // convert original images to coordinates

	/**
	 * Reads the images or slice folders, keeps the voxels inside the mask and lays out one
	 * clustering dimension per gray input and three per RGB input, in input order. The result is
	 * [coords (xBigArrFloat2, or xBigArrFloat[] when splitArrays), mask or null,
	 * {mx,my,mz,numBits}, voxSiz, colorMode, shortNames, isRgb, last image read]. Entries of
	 * imageNames with a trailing slash are shortened in place.
	 */
	public static 
	Object[] imageVals2CoordsB(String[] imageNames, // single/multiple image(s) or subfolder(s) of image slice(s) 
							   String maskPath, // null or image that contains 0 and non-0 value 
							   float[] weights, // null or image weights, padded with 1 when shorter than imageNames
							   int numBins, // number of bins for histo equalization 
							   double[] clipRange, // lower and upper bound for clipping, NaN leaves that side open
							   boolean normalize, // rescale each channel to 0~255 within the mask
							   boolean splitArrays, // true= use splited groups of arrays
							   int displayLevel, // debugging level -- display at least originals
							   boolean verbose)
	{
		Integer colorMode=new Integer(2); // default
		String[] shortNames=new String[imageNames.length];
		
		// -1 marks a size that is not set yet. The first input fixes mx, my and mz, and every
		// later input must match them.
		int mx=-1,my=-1,mz=-1;int numBits=-1,spare=-1;double[] voxSiz={1,1,1};
		int dimCount=0;
		boolean[] isRgb=new boolean[imageNames.length];
		boolean[] isDir=new boolean[imageNames.length];


		// --------------------------------- check input images dimensions -------------------------------
		if(verbose)ps.println("check input images");

		for(int n=0;n<imageNames.length;n++){ // image or folder of images

			// Without the trailing slash, the short name taken after the last '/' is the folder
			// name and not empty.
			if(imageNames[n].replace('\\','/').endsWith("/"))imageNames[n]=imageNames[n].substring(0,imageNames[n].length()-1);

			isDir[n]=new File(imageNames[n]).isDirectory(); 

			if(isDir[n]){ // subfolder of slices

				// Each folder overwrites voxSiz, so the value returned comes from the last folder.
				// It stays {1,1,1} when only single images are given.
				voxSiz=xImageVolIO.readVoxSiz(imageNames[n]);

				String[] sliceNames=xList.listFiles(imageNames[n],new xListImageFilter(),false);

				if(mz<0)mz=sliceNames.length;
				else if(mz!=sliceNames.length)throw new IllegalArgumentException("******** Error # slices ("+mz+", "+sliceNames.length+") must agree in all volumes!");

				Object[] info=xImageVolIO.readImaX(sliceNames[0]);

				int mxImg=((int[])info[1])[0];
				if(mx<0)mx=mxImg;
				else if(mx!=mxImg)throw new IllegalArgumentException("******** Error mx ("+mx+", "+mxImg+") must agree in all volumes!");

				int myImg=((int[])info[1])[1];
				if(my<0)my=myImg;
				else if(my!=myImg)throw new IllegalArgumentException("******** Error my ("+my+", "+myImg+") must agree in all volumes!");

				// numBits is overwritten by every input, so the last one is returned.
				numBits=((int[])info[2])[0];
				int numBands=((int[])info[2])[1];
				
				if(verbose)ps.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
				if(verbose)ps.println("numBits, numBands: ("+numBits+", "+numBands+")");

				if(numBands==3){
					isRgb[n]=true;
					dimCount+=3;
				}else{
					isRgb[n]=false;
					dimCount++;
				}

				// colorMode becomes 4 only when the first input is RGB. Later RGB inputs leave it
				// at 2.
				if(n==0 && numBands==3)colorMode=new Integer(4);
			}else{ // single image

				Object[] info=xImageVolIO.readImaX(imageNames[n]);

				int mxImg=((int[])info[1])[0];
				if(mx<0)mx=mxImg;
				else if(mx!=mxImg)throw new IllegalArgumentException("******** Error mx ("+mx+", "+mxImg+") must agree in all images!");

				int myImg=((int[])info[1])[1];
				if(my<0)my=myImg;
				else if(my!=myImg)throw new IllegalArgumentException("******** Error my ("+my+", "+myImg+") must agree in all images!");

				mz=1; // single slice

				numBits=((int[])info[2])[0];
				int numBands=((int[])info[2])[1];

				if(verbose)ps.println("mx, my: ("+mx+", "+my+")");
				if(verbose)ps.println("numBits, numBands: ("+numBits+", "+numBands+")");

				if(numBands==3){
					isRgb[n]=true;
					dimCount+=3;
				}else{
					isRgb[n]=false;
					dimCount++;
				}

				if(n==0 && numBands==3)colorMode=new Integer(4);
			}
			
			// prepare shortname
			
			shortNames[n]=imageNames[n].replace('\\','/');

			if(shortNames[n].indexOf('/')>=0)shortNames[n]=shortNames[n].substring(shortNames[n].lastIndexOf('/')+1); // wipe out folder
		}
		if(mx<=0 || my<=0 || mz<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty image, check path! ********");

		// --------------------------------- make image mask -------------------------------
		long count=0;boolean[][] mask=null;

		if(maskPath!=null){

			if(verbose)ps.println("read image mask");

			boolean msk_isDir=new File(maskPath).isDirectory();

			float[][] arr2float=null;int[][] arr2int=null;int msk_nBands;

			if(msk_isDir){

				Object[] info=xImageVolIO.nreadVolX(maskPath);

				if(info[0] instanceof int[][])arr2int=(int[][])info[0];
				else if(info[0] instanceof float[][])arr2float=(float[][])info[0];

				int msk_mx=((int[])info[1])[0];
				int msk_my=((int[])info[1])[1];
				int msk_mz=((int[])info[1])[2];

				msk_nBands=((int[])info[2])[1];

				if(mx!=msk_mx) throw new IllegalArgumentException("******** Error mx of mask ("+msk_mx+") must agree with mx of volume ("+mx+")!"); 
				if(my!=msk_my) throw new IllegalArgumentException("******** Error my of mask ("+msk_my+") must agree with my of volume ("+my+")!"); 
				// A mask with more slices is cut to mz. One with fewer slices is repeated.
				if(mz!=msk_mz){ // truncate or repeat mask slices
					if(verbose)ps.println("warning: mz of mask ("+msk_mz+") is being adjusted to mz of volume ("+mz+")");

					if(arr2int!=null){
						int[][] arr2int_tmp=new int[mz][mx*my];
						if(mz<msk_mz){
							for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++) arr2int_tmp[i][j]=arr2int[i][j];
						}else{
							// Tiles whole copies of the mask along z. When mz is not a multiple of
							// msk_mz, the trailing slices stay 0 and fall outside the mask. For
							// example, mz=5 and msk_mz=2 fill slices 0 to 3, and slice 4 stays
							// empty.
							for(int i=0;i<mz/msk_mz;i++)
								for(int m=0;m<msk_mz;m++)
									for(int j=0;j<mx*my;j++) arr2int_tmp[m+i*msk_mz][j]=arr2int[m][j];
						}
						arr2int=arr2int_tmp;
					}else{
						float[][] arr2float_tmp=new float[mz][mx*my];
						if(mz<msk_mz){
							for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++) arr2float_tmp[i][j]=arr2float[i][j];
						}else{
							for(int i=0;i<mz/msk_mz;i++)
								for(int m=0;m<msk_mz;m++)
									for(int j=0;j<mx*my;j++) arr2float_tmp[m+i*msk_mz][j]=arr2float[m][j];
						}
						arr2float=arr2float_tmp;
					}
				}

			}else{
				Object[] info=xImageVolIO.readImaX(maskPath);

				if(info[0] instanceof int[])arr2int=new int[][]{(int[])info[0]};
				else if(info[0] instanceof float[])arr2float=new float[][]{(float[])info[0]};

				int msk_mx=((int[])info[1])[0];
				int msk_my=((int[])info[1])[1];

				msk_nBands=((int[])info[2])[1];

				if(mx!=msk_mx) throw new IllegalArgumentException("******** Error mx of mask ("+msk_mx+") must agree with mx of image ("+mx+")!"); 
				if(my!=msk_my) throw new IllegalArgumentException("******** Error my of mask ("+msk_my+") must agree with my of image ("+my+")!");
			}


			// put pixel values

			if(verbose)ps.println("fill mask");

			if(arr2int!=null){

				mask=new boolean[arr2int.length][arr2int[0].length];

				if(msk_nBands==1){ // single band: non-0 is inside
					for(int r=0;r<arr2int.length;r++)for(int c=0;c<arr2int[r].length;c++){
						if (arr2int[r][c]!=0) {
							count++;
							mask[r][c]=true; 
						}
					}
				}
				else { // RGB: non-black is inside
					for(int r=0;r<arr2int.length;r++)for(int c=0;c<arr2int[r].length;c++){
						// -0x1000000 is the packed ARGB int 0xFF000000, which is opaque black.
						// Only that exact value counts as outside the mask.
						if(arr2int[r][c]!=-0x1000000){count++;mask[r][c]=true;}
					}
				}

			}else if(arr2float!=null){
				mask=new boolean[arr2float.length][arr2float[0].length];
				for(int r=0;r<arr2float.length;r++)for(int c=0;c<arr2float[r].length;c++){
					// NaN is tested separately because NaN!=0 is true and would otherwise put the
					// voxel inside the mask.
					if(arr2float[r][c]!=0 && !Float.isNaN(arr2float[r][c])){count++;mask[r][c]=true;}
				}
			}

			if(displayLevel>1){
				if(mz==1) xDisplay.DispIma(mx,my,mask[0],"mask image",false);
				else xDisplay.DispVol(mx,my,1024,1024,2,mask,"mask volume",false);
			}

			// The coordinate arrays are sized from count, so a mask with no voxel inside is
			// rejected here.
			if(count<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering mask "+count+"********");
			if(dimCount<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering dimension "+dimCount+"********");

		}else  count=(long)mx*my*mz; // no mask


		// --------------------------------- make coordinate array -------------------------------
		if(verbose)ps.println("fill in coordinates for clustering");

		xBigArrFloat2 xbaf=null;xBigArrFloat[] xbafs=null;

		// Coordinate storage holds one row per voxel inside the mask. Every image fills its rows
		// in the same slice then pixel order under the same mask, so row r means the same voxel in
		// every dimension.
		if(!splitArrays)xbaf=new xBigArrFloat2(count,dimCount);
		else{
			xbafs=new xBigArrFloat[dimCount];
			for(int n=0;n<dimCount;n++)xbafs[n]=new xBigArrFloat(count);
		}

		if(weights==null){
			weights=new float[imageNames.length];
			Arrays.fill(weights,1);
		}else if(weights.length<imageNames.length){ // append with 1
			float[] tmp1=new float[imageNames.length];for(int i=0;i<tmp1.length;i++)tmp1[i]=1;
			System.arraycopy(weights, 0, tmp1, 0, weights.length);
			weights=tmp1;
		}

		// Only the last input's pixels are kept and returned.
		Object[] images=null; // stores the last original image read

		// --------------------------------- read in separate images -------------------------------

		int countDim=0; // current starting dimension

		for(int n=0;n<imageNames.length;n++){ // for each image

			float[][] arr2float=null;int[][] arr2int=null;

			if(isDir[n])		{
				if(isRgb[n])	{
					arr2int=(int[][])xImageVolIO.nreadVolX(imageNames[n])[0];
					images=arr2int;
					if(displayLevel>1) xDisplay.DispRgbVol(mx,my,1024,1024,2, arr2int,"original volume "+n,false);
				}else{
					Object[] info=xImageVolIO.nreadVolX(imageNames[n]);

					if(info[0] instanceof int[][])images=arr2float=xConvertArr.arr22float((int[][])info[0]);
					else if(info[0] instanceof float[][])images=arr2float=xConvertArr.arr22float((float[][])info[0]);

					if(displayLevel>1) xDisplay.DispVol(mx,my,mz,1024,1024,2,images,"original volume "+n,false,2);
				}

			}else {
				if(isRgb[n])	{
					arr2int=new int[][]{(int[])xImageVolIO.readImaX(imageNames[n])[0]};
					images=arr2int;
					if(displayLevel>1) xDisplay.DispRgbIma(mx,my,arr2int[0],"original image "+n,false);
				}else{
					Object[] info=xImageVolIO.readImaX(imageNames[n]);
					if(info[0] instanceof int[])images=arr2float=new float[][]{xConvertArr.arr2float((int[])info[0])};
					else if(info[0] instanceof float[])images=arr2float=new float[][]{xConvertArr.arr2float((float[])info[0])};

					if(displayLevel>1) xDisplay.DispIma(mx,my, arr2float[0],"original image "+n,false,2);
				}
			}


			if(isRgb[n]){ // split an RGB image into 3 channels
				long arrCount=0;

				if(normalize){

					float red_min=Float.MAX_VALUE,green_min=Float.MAX_VALUE,blue_min=Float.MAX_VALUE;
					float red_max=Float.MIN_VALUE,green_max=Float.MIN_VALUE,blue_max=Float.MIN_VALUE;

					for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
						// Color(int) reads red, green and blue from bits 16-23, 8-15 and 0-7 and
						// ignores alpha.
						Color col=new Color(arr2int[i][j]);

						if(mask==null || mask[i][j]){
							red_min=col.getRed()<red_min?col.getRed():red_min;
							green_min=col.getGreen()<green_min?col.getGreen():green_min;
							blue_min=col.getBlue()<blue_min?col.getBlue():blue_min;
							red_max=col.getRed()>red_max?col.getRed():red_max;
							green_max=col.getGreen()>green_max?col.getGreen():green_max;
							blue_max=col.getBlue()>blue_max?col.getBlue():blue_max;
						}
					}

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								// Scales each channel to 0~255 over the masked voxels, then
								// applies the weight. For example, min=10, max=60 and a value of
								// 35 give 255*25/50 = 127.5.
								xbaf.set(arrCount,countDim+0,weights[n]* 255*(col.getRed()-red_min)/(red_max-red_min));
								xbaf.set(arrCount,countDim+1,weights[n]* 255*(col.getGreen()-green_min)/(green_max-green_min));
								xbaf.set(arrCount++,countDim+2,weights[n]* 255*(col.getBlue()-blue_min)/(blue_max-blue_min));
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								xbafs[countDim+0].set(arrCount,weights[n]* 255*(col.getRed()-red_min)/(red_max-red_min));
								xbafs[countDim+1].set(arrCount,weights[n]* 255*(col.getGreen()-green_min)/(green_max-green_min));
								xbafs[countDim+2].set(arrCount++,weights[n]* 255*(col.getBlue()-blue_min)/(blue_max-blue_min));
							}
						}
					}
				}else{ // place RGB channels only

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);

							if(mask==null || mask[i][j]){
								xbaf.set(arrCount,countDim+0,weights[n]* col.getRed());
								xbaf.set(arrCount,countDim+1,weights[n]* col.getGreen());
								xbaf.set(arrCount++,countDim+2,weights[n]* col.getBlue());
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								xbafs[countDim+0].set(arrCount,weights[n]* col.getRed());
								xbafs[countDim+1].set(arrCount,weights[n]* col.getGreen());
								xbafs[countDim+2].set(arrCount++,weights[n]* col.getBlue());
							}
						}
					}
				}

				countDim+=3;

			}else{ // single-channel data

				long arrCount=0;

				if(normalize){

					float min=Float.MAX_VALUE,max=Float.MIN_VALUE;
					// Min and max come only from voxels inside the mask. Voxels outside it are
					// never written.
					for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++)if(mask==null || mask[i][j]){
						min=arr2float[i][j]<min?arr2float[i][j]:min;
						max=arr2float[i][j]>max?arr2float[i][j]:max;
					}

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbaf.set(arrCount++,countDim,weights[n]* 255*(arr2float[i][j]-min)/(max-min));
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbafs[countDim].set(arrCount++,weights[n]* 255*(arr2float[i][j]-min)/(max-min));
							}
						}
					}

				}else{ // normalize==false

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbaf.set(arrCount++,countDim, weights[n]* arr2float[i][j]);
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbafs[countDim].set(arrCount++, weights[n]* arr2float[i][j]);
							}
						}
					}
				}

				countDim++;
			}
		}

		if((!splitArrays && xbaf.get(0).length==0) || (splitArrays && xbafs.length==0)) throw new IllegalArgumentException("******** Error imageVals2CoordsB: zero image dimensions for clustering ********");

		// clipRange needs at least two entries: the lower and upper bound passed to constrain().
		float[] clipBounds={(float)clipRange[0],(float)clipRange[1]};
		
		if(!splitArrays)xbaf.constrain(clipBounds); 
		else for(int m=0;m<xbafs.length;m++)xbafs[m].constrain(clipBounds); 

		// ----------------------------- bin each dimension ---------------------------------

		if(verbose && numBins>0)ps.println("bin data...");


		if(!splitArrays){

			for(int m=0;m<xbaf.get(0).length;m++){
				// -Float.MAX_VALUE is the most negative float, so maxi starts below any value.
				float mini=Float.MAX_VALUE,maxi=-Float.MAX_VALUE;

				for(long r=0;r<xbaf.length;r++) {
					mini=xbaf.get(r,m)<mini? xbaf.get(r,m):mini;
					maxi=xbaf.get(r,m)>maxi? xbaf.get(r,m):maxi;
				}

				float binrange=(maxi-mini)/numBins;

				if(verbose){
					if(numBins>0)
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
					else
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi);
				}

				// equalization
				if(numBins>0)
					for(long r=0;r<xbaf.length;r++) {
						// Snaps each value to the nearest of mini, mini+binrange, mini+2*binrange
						// and so on. For example, mini=0, maxi=255 and numBins=5 give binrange=51,
						// so 130 becomes round(2.55)*51 = 153. With numBins<=0 the values are left
						// as they are.
						xbaf.set(r,m,binrange * Math.round((xbaf.get(r,m)-mini)/binrange)+mini);
					}
			}
			return new Object[]{xbaf,mask,new int[]{mx,my,mz,numBits},voxSiz,colorMode,shortNames,isRgb,images};

		}else{

			for(int m=0;m<xbafs.length;m++){
				float mini=Float.MAX_VALUE,maxi=-Float.MAX_VALUE;

				for(long r=0;r<xbafs[m].length;r++){
					mini=xbafs[m].get(r)<mini? xbafs[m].get(r):mini;
					maxi=xbafs[m].get(r)>maxi? xbafs[m].get(r):maxi;
				}

				float binrange=(maxi-mini)/numBins;

				if(verbose){
					if(numBins>0)
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
					else
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi);
				}

				// equalization
				if(numBins>0)
					for(long r=0;r<xbafs[m].length;r++) {
						xbafs[m].set(r, binrange * Math.round((xbafs[m].get(r)-mini)/binrange)+mini);
					}
			}
			return new Object[]{xbafs,mask,new int[]{mx,my,mz,numBits},voxSiz,colorMode,shortNames,isRgb,images};
		}
	}

//=============================================================================================

//=============================================================================================
//=============================================================================================
/**
 * clustering method while segmenting the source images using some algorithm based on
 * <li>K-means
 * <li>Expectation-Maximization
 * <li>Minimum-Distance
 * <li>Fuzzy C-Means
 * <li>Mean Shift
 * <li>ELKI
 * The parameters differ depending on the used clustering method which can be set
 * by the parameter <I>method</I>.
 * Float arrays with a one-dimensional mask are handled directly, <I>xBigArrFloat</I>-arrays
 * with a two-dimensional mask are passed to <I>clusteringB()</I>.
 * <p>
 * The method returns an array of objects
 * containing <br>
 * <ul>
 *      <li> the cluster representing image (colored labels, or the statistical values
 *           of the clusters if <I>valueImage</I> is set)
 *      <li> the fuzzy membership data while using the fuzzy clustering method with
 *           <I>deFuzzy</I> set, otherwise <I>null</I>
 *      <li> the sorted statistical data of the clusters as returned by <I>sortClustData()</I>,
 *           among them the mean values and the standard deviations at each component
 *      <li> string describing the clustering and the limits for joining clusters
 *      <li> the color table, or with <I>valueImage</I> set the cluster order
 *           respectively the number of pixels of each cluster
 *      <li> number of clusters before joining.
 * </ul>
 * @param coords    the coordinates of the data vectors, a two-dimensional <I>float</I> array
 *                  or an <I>xBigArrFloat</I>-array
 * @param maskIm    the mask for the data points, <I>null</I> for no mask
 * @param reverse   the source images are vertical, not horizontal
 * @param method    integer defining the clustering method:
 *                  <br>0: K-means
 *                  <br>1: fuzzy c-means clustering
 *                  <br>2: mean shift using the search radius <I>radius</I>
 *                  <br>3: expectation maximization
 *                  <br>4: minimum distance segmentation based on comparison to
 *                         the cluster centers <I>centers</I>, see method <I>clusterMinDist()</I>
 *                  <br>5: just read the clusters from the coordinates or from external files
 *                  <br>6: k-means2
 *                  <br>7: ELKI, the parameter setting is performed by <I>elkiParams</I>
 * @param clusterMode   type of comparisons for single clusters; 4 means cluster sizes
 * @param column        the column according to which the cluster centers are compared
 * @param numClusters   number of clusters applied in classification
 * @param maxIter       maximum number of iterations
 * @param fuzziness     only for FCMeans: the fuzziness coefficient
 * @param fuzzyThreshold   lower limit for membership functions in the case of fuzzy clustering
 * @param deFuzzy       for FCM: return the membership data scaled to 255
 * @param radius        for MeanShift the radius of the searching sphere
 * @param seed          seed for the random generator
 * @param elkiParams    for ELKI the parameter setting
 * @param emNormalization    for EM the value the input range is normalized to
 * @param emMaxError     for EM the error limit
 * @param emKmeansIter       for EM the maximum number of k-means iterations of the start
 * @param factorCorrection         passed to the minimum distance comparison
 * @param offsetCorrection         passed to the minimum distance comparison
 * @param centersFile   name of the file the cluster centers are defined in
 * @param labels_       labels of the cluster centers
 * @param extraLabels   additional labels
 * @param centers       the cluster centers for the minimum distance comparison
 * @param valueImage    true: the result image contains the statistical values of the clusters,
 *                      false: the result image contains colored labels
 * @param colors        colors assigned to the clusters replacing those of the created color table
 * @param sortName      sort name of cluster names
 * @param doLog         write to <I>ps</I>
 * @param numThreads        for the methods 3 and 6 the number of threads
 * @param limitMinDiffTot   clusters with a total minimum difference lower this limit are joined
 * @param limitMinDiffMax   clusters with a minimum of the maximum distances lower this limit are joined
 * @param limitClustPix     clusters with less pixels than this limit are joined
 * @param limitRatSurf      clusters with a ratio of supports larger this limit are joined
 * @param dims      dimensions passed to reading the clusters from files and to the statistics
 * @param tempFiles         name of the external cluster files for <I>method</I> 5,
 *                          if null the clusters are read from the coordinates
 */
public static Object[] clustering( Object coords, Object maskIm, boolean reverse,
                      int method, int clusterMode, int column,
                      int numClusters, int maxIter, double fuzziness,
                      double fuzzyThreshold, boolean deFuzzy, double radius,
                      long seed, String elkiParams, float emNormalization,
                      float emMaxError, int emKmeansIter, boolean factorCorrection,
                      boolean offsetCorrection,
                      String centersFile, String[] labels_, String [] extraLabels,
                      double[][] centers,
                      boolean valueImage,
                      int[] colors, String sortName, boolean doLog, int numThreads,
                      double limitMinDiffTot, double limitMinDiffMax,
                      int limitClustPix, double limitRatSurf, int [] dims,
                      String tempFiles )
{ if ( coords instanceof float[][] &&
       ( maskIm == null || maskIm instanceof boolean[] ) )
  return clustering( ( float[][] ) coords, ( boolean[] ) maskIm,
                     reverse, method,
                     clusterMode, column,
                     numClusters, maxIter, fuzziness,
                     fuzzyThreshold, deFuzzy, radius,
                     seed, elkiParams, emNormalization,
                     emMaxError, emKmeansIter, factorCorrection,
                     offsetCorrection, centersFile, labels_,
                     extraLabels, centers, valueImage,
                     colors, sortName, doLog, numThreads,
                     limitMinDiffTot, limitMinDiffMax,
                     limitClustPix, limitRatSurf,
                     dims, tempFiles );
  else if ( ( coords instanceof xBigArrFloat[] || coords instanceof xBigArrFloat2 )  &&
            ( maskIm == null || maskIm instanceof boolean[][] ) )
  return clusteringB( coords, ( boolean[][] ) maskIm,
                     reverse, method,
                     clusterMode, column,
                     numClusters, maxIter, fuzziness,
                     fuzzyThreshold, deFuzzy, radius,
                     seed, elkiParams, emNormalization, emMaxError, emKmeansIter, factorCorrection,
                     offsetCorrection, centersFile, labels_,
                     extraLabels, centers, valueImage,
                     colors, sortName, doLog, numThreads,
                     limitMinDiffTot, limitMinDiffMax, limitClustPix,
                     limitRatSurf, dims, tempFiles );
  else
  throw new IllegalArgumentException( "******** Error xClusterImageF clustering: wrong coordinates format "+coords );
}
//=============================================================================================
/**
 * similar method <I>clustering</I> but the remaining parameters get default values,
 * e.g. <I>factorCorrection</I> TRUE and <I>offsetCorrection</I> FALSE
 */
public static Object[] clustering( float[][] coords, boolean[] maskIm,
                                    int method, int clusterMode, int column,
                                    int numClusters, int maxIter, double fuzziness,
                                    double fuzzyThreshold, boolean deFuzzy, double radius,
                                    long seed, String elkiParams, boolean valueImage,
                                    boolean doLog, int numThreads, String tempFiles )
{ return clustering( coords, maskIm, false, method, clusterMode, column,
                           numClusters, maxIter, fuzziness, fuzzyThreshold, deFuzzy, radius, seed,
                           elkiParams, 1, 1e-7f, maxIter, true,
                           false, null, null, null,
                           ( double[][] ) null, valueImage,
                           null, null, doLog, numThreads, 0, 0, 0,
                           Double.POSITIVE_INFINITY, null, tempFiles );
}
//=============================================================================================
/**
 * method <I>clustering</I> for a two-dimensional <I>float</I> array with a one-dimensional mask
 */
public static Object[] clustering( float[][] coords, boolean[] maskIm,
                boolean reverse, int method, int clusterMode, int column,
                int numClusters, int maxIter, double fuzziness,
                double fuzzyThreshold, boolean deFuzzy, double radius,
                long seed, String elkiParams, float emNormalization,
                float emMaxError, int emKmeansIter, boolean factorCorrection,
                boolean offsetCorrection,
                String centersFile, String[] labels_, String[] extraLabels,
                double[][] centers,
                boolean valueImage,
                int[] colors, String sortName, boolean doLog,
                int numThreads, double limitMinDiffTot,
                double limitMinDiffMax, int limitClustPix, double limitRatSurf,
                int[] dims, String tempFiles )
{ int [][] clusters = null;
  // Only method 4 fills clusterInd, the center index of each cluster.
  int [] clusterInd = null;
  // fuzzyTh is only set by method 1 with deFuzzy; otherwise element 1 of the result is null.
  float[] fuzzyTh = null;
  float[][] initCoords = null;

  String whatDo = "";
  long time = System.currentTimeMillis();
  switch ( method )
  { case 0: //KMeans
    whatDo = "K-means #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    KMeansF kmeans = null;
    if ( !reverse )
    kmeans = new xBenchmarkedKMeansF( coords, numClusters, maxIter, seed );
    else
    kmeans = new xBenchmarkedKMeansRevF( coords, numClusters, maxIter, seed );
    // A new listener for each run carries the k-means object and the log flag for the callbacks.
    xClusterImageF listener = new xClusterImageF();
    listener.mKMeans = kmeans;
    listener.doLog = doLog;
    kmeans.addKMeansListener( listener );
    if ( kmeans == null )
    throw new IllegalArgumentException( "******** Error BenchmarkedKMeans failed" );
    kmeans.run( );
    //cluster centers
    ClusterF[] clusters_ = kmeans.getClusters( );
    if ( clusters_ == null )
    throw new IllegalArgumentException( "******** Error getting clusters in KMeans failed" );
    kmeans = null;
    clusters = new int[clusters_.length][];
    for ( int i=0; i<clusters.length; i++ )
    clusters[i] = clusters_[i].getMemberIndexes( );
    break;
    //=================================================================================
    case 1: //Fuzzy C-Means
    xFuzzyCMeansClusteringF cm = null;
    whatDo = "fuzzy C-means #"+numClusters+", fz="+fuzziness+
             ", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    if ( !reverse )
    { cm = new xFuzzyCMeansClusteringF( coords, numClusters, maxIter, (float) fuzziness, fuzzyThreshold );
      cm.setRandomSeed( seed );
      cm.run( );
      clusters = cm.getAllMemberIndices( 0 );
      if ( deFuzzy )
      { fuzzyTh = cm.getRankedMFData( 0 );
        // The membership values are multiplied by 255 in place in the array that getRankedMFData
        // returned.
        for ( int i=0; i<fuzzyTh.length; i++ ) fuzzyTh[i] *= 255;
      }
    }
    else
    { xFuzzyCMeansClusterRevF cmRev = new xFuzzyCMeansClusterRevF( coords, numClusters, maxIter, (float) fuzziness, fuzzyThreshold );
      cmRev.setRandomSeed( seed );
      cmRev.run( );
      clusters = cmRev.getAllMemberIndices( 0 );
      if ( deFuzzy )
      { fuzzyTh = cmRev.getRankedMFData( 0 );
        for ( int i=0; i<fuzzyTh.length; i++ ) fuzzyTh[i] *= 255;
      }
    }
    break;
    //=================================================================================
    case 2: //Mean shift
      whatDo = "mean shift r="+radius+", max="+maxIter;
      if ( doLog ) ps.println( "clustering "+whatDo );
      Object[] array_ = null;
      if ( !reverse )
      array_ = new xMeanShiftF( ).meanShiftClusterPercent( coords, radius, seed );
      else
      array_ = new xMeanShiftRevF( ).meanShiftClusterPercent( coords, radius, seed );
      clusters = ( int [][] ) array_[2];
    break;
    //=================================================================================
    case 3: //expectation maximization
    whatDo = "expectation-maximization #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    int[] clustLabels = null;
    initCoords = null;
    int dbg = -1;
    // dbg is -1 for silent runs and 10 for verbose ones.
    if ( doLog ) dbg = 10;
    Object[] array = null;
    if ( !reverse )
    { xnExpectationMaximization.ps = xClusterImage.ps;
      array = xnExpectationMaximization.cluster( coords, numClusters, emNormalization, initCoords,
                                     emKmeansIter, seed, maxIter, emMaxError, dbg, numThreads );
    }
    else
    { xnExpectationMaximizatRev.ps = xClusterImage.ps;
      array = xnExpectationMaximizatRev.cluster( coords, numClusters, emNormalization, initCoords,
                                     emKmeansIter, seed, maxIter, emMaxError, dbg,  numThreads );
    }
    clustLabels = ( int [] ) array[0];
    double [][] weights = ( double [][] ) array[1];
    double [][] meansD = ( double [][] ) array[2];
    double [][][] variances = ( double [][][] ) array[3];
    double [] priors = ( double [] ) array[4];
    int nReseeds = ( ( Integer ) array[5] ).intValue( );
    // Per-point labels are turned into one member-index list per cluster; k-means2 below does the
    // same.
    clusters = xnExpectationMaximization.clind2clustind( clustLabels );
    break;
    //=================================================================================
    case 4: //min distances
    whatDo = "minimizing the distance to cluster centers predefined in \""+centersFile+"\"";
    if ( doLog ) ps.println( whatDo );
    // centers must also have at least one row, since centers[0] gives the expected dimension.
    if ( centers == null )
    throw new IllegalArgumentException( "******** Error missing cluster centers, please consider option '-cf'" );
    Object[] dotClusters = null;
    // Without reverse, coords is indexed [point][component], so the vector dimension is
    // coords[0].length. With reverse it is [component][point], so the dimension is coords.length.
    // The point counts below follow the same rule.
    if ( !reverse )
    { if ( coords[0].length != centers[0].length )
      throw new IllegalArgumentException( "******** Error vector the number of source images for clustering "+
                                          coords[0].length+" is not the "+
                                          "same as the vector dimension of "+
                                          "the cluster centers "+centers[0].length );
      dotClusters = clusterMinDist( coords, labels_, centers, factorCorrection, offsetCorrection, doLog );
    }
    else
    { if ( coords.length != centers[0].length )
      throw new IllegalArgumentException( "******** Error vector the number of source images for clustering "+
                                          coords.length+" is not the "+
                                          "same as the vector dimension of "+
                                          "the cluster centers "+centers[0].length );
      dotClusters = clusterMinDist2( coords, labels_, centers, factorCorrection, offsetCorrection, doLog );
    }
    clusters = ( int[][] ) dotClusters[0];
    clusterInd = ( int[] ) dotClusters[1];
    if ( doLog && labels_ != null )
    { ps.println( );
      ps.println( "components:" );
      ps.println( "-----------" );
      // Each clusterInd entry indexes labels_, so labels_ needs an entry for every center that is
      // referenced.
      for ( int i=0; i<clusterInd.length; i++ )
      ps.println( labels_[clusterInd[i]] );
      ps.println( );
    }
    dotClusters = null;
    break;
    //=================================================================================
    case 5: //clusters already given
    whatDo = "assuming images to be already clustered";
    if ( doLog ) ps.println( whatDo );
    Object[] results = null;
    if ( tempFiles == null )
    { if ( doLog ) ps.println( "read cluster just from coordinates" );
      if ( !reverse )
      results = noClustering( coords );
      else
      results = noClustering2( coords );
    }
    else
    { if ( doLog ) ps.println( "read cluster from external images" );
      // The file path uses the mask and dims but neither coords nor reverse.
      results = clusterFromFiles( tempFiles, maskIm, dims );
    }
    clusters = ( int[][] ) results[0];
    results = null;
    break;
    //=================================================================================
    case 6: //modified k-means
    whatDo = "k-means2 #"+numClusters+", max="+maxIter;
    if ( doLog ) ps.println( "clustering "+whatDo );
    clustLabels = null;
    initCoords = null;
    dbg = -1;
    if ( doLog ) dbg = 1;
    Object[] arr = null;
    if ( !reverse )
    { xKmeans.ps = ps;
      arr = xKmeans.cluster( coords, numClusters, initCoords, seed, maxIter, dbg, numThreads );
    }
    else
    { xKmeansRev.ps = ps;
      arr = xKmeansRev.cluster( coords, numClusters, initCoords, seed, maxIter, dbg,  numThreads );
    }
    clustLabels = ( int [] ) arr[0];
    double [][] kmCenters = ( double [][] ) arr[1];
    int numIter = ( ( Integer ) arr[2] ).intValue( );
    clusters = xnExpectationMaximization.clind2clustind( clustLabels );
    break;
    //=================================================================================
    case 7: //ELKI
    whatDo = "ELKI clustering parameters \""+elkiParams+"\"";
    if ( doLog ) ps.println( whatDo );
    int[] elkiLabels = null;
    if ( !reverse )
    elkiLabels = ( int[] ) xElkiClustering.clusterByElki( coords, elkiParams, doLog );
    else
    elkiLabels = ( int[] ) xElkiClustering.clusterByElki( coords, elkiParams, true, doLog );
    // Element 0 of transformToIndices holds the member-index list of each cluster.
    clusters = ( int[][] ) xClusterImage.transformToIndices( elkiLabels )[0];
    break;
    default:
    break;
  }
  // The time covers only the clustering step, not the joining and sorting that follow.
  if ( doLog )
  ps.println( "clustering time: "+xTimer.calcDHMS(System.currentTimeMillis()-time) );
  //number of clusters before joining
  int p = clusters.length;
  //clustering criteria
  whatDo += ", limitMinDiffTot="+limitMinDiffTot+
            ", limitMinDiffMax="+limitMinDiffMax+
            ", limitClustPix="+limitClustPix +
            ", limitRatSurf="+limitRatSurf;
  //=============================================================================================
  if ( doLog )
  { ps.println( "# clusters: "+clusters.length );
    ps.println( "calculate mean values and standard deviations at "+
                Calendar.getInstance().getTime() );
  }
  float [][] means = null;
  float [][] stdDevs = null;
  //minimum sum of minimum differences
  double [] minimumDiffs = null;
  //clusters belonging to the minimum differences
  int [] minimumDiffNum = null;
  //minimum values of the maximum differences to other clusters
  double [] minimumMaxDiffs = null;
  //associated other clusters
  int [] minimumMaxDiffNum = null;
  //size of the respective cluster
  int [] lowestIndexPixels = null;
  //ratio of supports
  double [] surfaceRatios = null;
  //index to comparison vector
  //============================================================
  int [] indMask = null;
  if ( maskIm != null )
  { if ( doLog )
    ps.println( "translation table since mask is available at "+Calendar.getInstance().getTime() );
    // indMask is sized by the number of points, so the mask must not hold more true entries than
    // there are points.
    if ( !reverse )
    indMask = new int[coords.length];
    else
    indMask = new int[coords[0].length];
    int cnt = 0;
    // indMask maps the position of a point among the masked-in pixels to its pixel index in the
    // full image. Example: mask {F,T,T,F,T} gives indMask {1,2,4,...}.
    for ( int i=0; i<maskIm.length; i++ )
    if ( maskIm[i] ) indMask[cnt++] = i;
  }
  //number of joins
  int calcCycle = 0;
  //join clusters until no limit is violated
  while ( true )
  { Object[] objects_ = calcMinDeviations( coords, reverse,
                                            clusters,
                                            clusterMode, column, valueImage,
                                            dims, surfaceRatios, indMask );
    // Everything is recomputed on every pass because each join changes the membership and the
    // order of the clusters.
    means = ( float[][] ) objects_[0];
    stdDevs = ( float[][] ) objects_[1];
    minimumDiffs = ( double[] ) objects_[2];
    minimumDiffNum = ( int[] ) objects_[3];
    minimumMaxDiffs = ( double[] ) objects_[4];
    minimumMaxDiffNum = ( int[] ) objects_[5];
    int [] lowestIndexClust = ( int[] ) objects_[6];
    int [] highestIndexClust = ( int[] ) objects_[7];
    //number of pixels in each cluster
    lowestIndexPixels = ( int[] ) objects_[8];
    //ratio of supports of different clusters
    surfaceRatios = ( double[] ) objects_[9];
    // On the first pass surfaceRatios is still null when passed in. If calcMinDeviations returns
    // none, zeros are used, and the ratio test can then fire only for a negative limitRatSurf. The
    // short overload passes POSITIVE_INFINITY, which no ratio can exceed, so that test never fires
    // there.
    if ( surfaceRatios == null ) surfaceRatios = new double[clusters.length];
    //pixels of different clusters
    clusters = ( int[][] ) objects_[10];
    objects_ = null;
    //minimum of the total minimum differences
    double minDiff = Double.MAX_VALUE;
    //minimum of the maximum distances
    double minMaxDiff = Double.MAX_VALUE;
    //minimum number of pixels
    int minPixels = Integer.MAX_VALUE;
    //maximum of the ratios of supports of clusters
    double maxRatio = 0;
    // clustLow stays -1 when no criterion fired, which ends the join loop.
    int clustLow = -1, clustDiff = -1;
    // The join type is kept as a char code: ' ' for none, 's' for ratio, 'n' for pixel count, 't'
    // for total difference, 'm' for maximum difference.
    int joinType = ' ';
    //searching for the pair of clusters to be joined, later criteria take precedence
    for ( int i=0; i<clusters.length; i++ )
    {  //ratio of supports above the limit
       // Each criterion keeps its own running extreme, so the pair that wins is the last update
       // made during the scan, not simply the highest-ranked criterion. Within one cluster a later
       // test overrides an earlier one, but a later cluster can also override an earlier cluster's
       // hit. Example: cluster 2 sets 'm', then cluster 5 has a ratio of supports above the limit
       // and above every ratio seen so far, so the join becomes 5 with minimumDiffNum[5] and type
       // 's'.
       if ( surfaceRatios[i] > limitRatSurf )
       { if ( surfaceRatios[i] > maxRatio )
         { maxRatio = surfaceRatios[i];
           clustLow = i;
           // The types 's', 'n' and 't' join with the partner from minimumDiffNum; only 'm' uses
           // minimumMaxDiffNum.
           clustDiff = minimumDiffNum[i];
           joinType = 's';
         }
       }
       //too few pixels
       if ( lowestIndexPixels[i] < limitClustPix )
       { if ( lowestIndexPixels[i] < minPixels )
         { minPixels = lowestIndexPixels[i];
           clustLow = i;
           clustDiff = minimumDiffNum[i];
           joinType = 'n';
         }
       }
       //total minimum difference below the limit
       if ( minimumDiffs[i] < limitMinDiffTot )
       { if ( minimumDiffs[i] < minDiff )
         { minDiff = minimumDiffs[i];
           clustLow = i;
           clustDiff = minimumDiffNum[i];
           joinType = 't';
         }
       }
       //maximum distance below the limit
       if ( minimumMaxDiffs[i] < limitMinDiffMax )
       { if ( minimumMaxDiffs[i] < minMaxDiff )
         { minMaxDiff = minimumMaxDiffs[i];
           clustLow = i;
           clustDiff = minimumMaxDiffNum[i];
           joinType = 'm';
         }
       }
    }
    if ( clustLow >= 0 )
    { calcCycle++;
      if ( doLog )
      { int len = ( int ) Math.ceil( Math.log( p+0.0001 )/Math.log( 10 ) );
        // Pairs are logged eight per line. Cycle 1 prints the header, cycles 2 to 7 prepend a
        // comma, cycle 8 ends the line, and cycle 9 starts a new line without a comma.
        if ( calcCycle == 1 )
        xFormat.printf( "join clusters:\n%"+len+"d - %"+len+"d (%s)",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else if ( calcCycle % 8 == 0 )
        xFormat.printf( ", %"+len+"d - %"+len+"d (%s)\n",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else if ( calcCycle % 8 == 1 )
        xFormat.printf( "%"+len+"d - %"+len+"d (%s)",
                        new xParam( ).put(clustLow).
                                      put(clustDiff).
                                      put((char)joinType) );
        else
        xFormat.printf( ", %"+len+"d - %"+len+"d (%s)",
                      new xParam( ).put(clustLow).
                                    put(clustDiff).
                                    put((char)joinType) );
      }
      //two clusters need to be merged
      int [] pix_ = new int[clusters[clustLow].length + clusters[clustDiff].length];
      //joining both clusters
      int cnt = 0;
      // The merged member list holds the pixels of clustLow first, then those of clustDiff.
      for ( int i=0; i<clusters[clustLow].length; i++ ) pix_[cnt++] = clusters[clustLow][i];
      for ( int i=0; i<clusters[clustDiff].length; i++ ) pix_[cnt++] = clusters[clustDiff][i];
      //composition of the new array
      int [][] clusters_ = new int[clusters.length-1][];
      // The last slot, which belongs to the merged cluster, keeps the array default 0.0 as its
      // ratio of supports.
      double [] surfaceRatios_ = new double[clusters.length-1];
      int [] clusterInd_ = new int[clusters.length-1];
      cnt = 0;
      for ( int i=0; i<clusters.length; i++ )
      { if ( i != clustLow && i != clustDiff )
        { clusters_[cnt] = clusters[i];
          surfaceRatios_[cnt] = surfaceRatios[i];
          // clusterInd is only non-null after method 4, so only then is the center index carried
          // along with each cluster.
          if ( clusterInd != null ) clusterInd_[cnt] = clusterInd[i];
          cnt++;
        }
      }
      // The merged cluster always goes last, and the other clusters keep their relative order.
      // Indices after the two removed ones shift down by one, so clustLow and clustDiff have no
      // meaning in the next pass.
      clusters_[cnt] = pix_;
      clusters = clusters_;
      surfaceRatios = surfaceRatios_;
      if ( clusterInd != null )
      { clusterInd_[cnt] = clusterInd[clustDiff];
        clusterInd = clusterInd_;
      }
    }
    else
    { if ( calcCycle > 0 && doLog ) ps.println( );
      break;
    }
  }
  //cluster color table
  int [] colorTable = null;
  //sorting
  Object[] objects = sortClustData( sortName, means, stdDevs, surfaceRatios, clusterInd, clusters,
                                     coords, reverse, valueImage, clusterMode, column );
  // Everything unpacked from here is in sorted order, so label i+1 refers to the i-th sorted
  // cluster.
  int [] sortInds = ( int [] ) objects[0];
  float [][] means_ = ( float[][] ) objects[1];
  float [][] stdDevs_ = ( float[][] ) objects[2];
  double [] minimumDiffs_ = ( double[] ) objects[3];
  int [] minimumMaxDiffNum_ = ( int[] ) objects[4];
  double [] minimumMaxDiffs_ = ( double[] ) objects[5];
  int [] lowestIndexClust_ = ( int[] ) objects[6];
  int [] highestIndexClust_ = ( int[] ) objects[7];
  int [] lowestIndexPixels_ = ( int[] ) objects[8];
  int [] clusterSorts = ( int[] ) objects[9];
  double [] surfaceRatios_ = ( double[] ) objects[10];
  int [] fuzzyThMax_ = ( int[] ) objects[11];
  int [][] clusters_ = ( int[][] ) objects[12];
  //the memberships cover the masked-in pixels only; the others get 0
  if ( fuzzyTh != null && indMask != null )
  { float[] fuzzyGrid = new float[maskIm.length];
    for ( int i=0; i<indMask.length; i++ ) fuzzyGrid[indMask[i]] = fuzzyTh[i];
    fuzzyTh = fuzzyGrid;
  }
  //dimension of cluster index image
  int length_ = 0;
  // Without a mask the label image has one entry per point; with a mask it is as long as the mask.
  if ( !reverse ) length_ = coords.length;
  else length_ = coords[0].length;
  //remap to the new dimension, if mask exists
  if ( maskIm != null ) length_ = maskIm.length;
  //initialize cluster index image
  int [] statData = new int[length_];
  //for all clusters
  for ( int i=0; i<clusters_.length; i++ )
  { //all pixels of this cluster
    int [] curCluster = clusters_[i];
    //indices by mask
    if ( maskIm == null )
    { for ( int k=0; k<curCluster.length; k++ )
      statData[curCluster[k]] = i+1;
    }
    else
    { for ( int k=0; k<curCluster.length; k++ )
      statData[indMask[curCluster[k]]] = i+1;
    }
  }
  if ( valueImage )
  { if ( clusterMode != 4 )
    { int[] orderClusters = new int[means_.length];
      // Component 0 of each sorted mean is truncated to int.
      for ( int i=0; i<orderClusters.length; i++ ) orderClusters[i] = ( int ) means_[i][0];
      float[] result = new float[statData.length];
      for ( int kk=0; kk<statData.length; kk++ )
      if ( maskIm == null || maskIm[kk] ) //map back to original size
      result[kk] = means_[statData[kk]-1][column];
      // Result layout: 0 image, 1 fuzzy data, 2 clusterSorts, 3 ratios of supports, 4 means, 5
      // standard deviations, 6 minimum total differences, 7 and 8 partner and minimum of the
      // maximum differences, 9 and 10 lowest and highest index clusters, 11 description, 12 order,
      // counts or color table, 13 fuzzyThMax, 14 cluster count before joining.
      return new Object[] { result, fuzzyTh,
                            clusterSorts, surfaceRatios_,
                            means_, stdDevs_,
                            minimumDiffs_, minimumMaxDiffNum_,
                            minimumMaxDiffs_,
                            lowestIndexClust_, highestIndexClust_,
                            whatDo, orderClusters, fuzzyThMax_,
                            new Integer( p ) };
    }
    // For clusterMode 4 each pixel gets the pixel count of its cluster instead of a mean.
    int[] result = new int[statData.length];
    for ( int kk=0; kk<statData.length; kk++ )
    if ( maskIm == null || maskIm[kk] ) //map back to original size
    result[kk] = lowestIndexPixels_[statData[kk]-1];
    return new Object[] { result, fuzzyTh,
                          clusterSorts, surfaceRatios_,
                          means_, stdDevs_,
                          minimumDiffs_, minimumMaxDiffNum_,
                          minimumMaxDiffs_,
                          lowestIndexClust_, highestIndexClust_,
                          whatDo, lowestIndexPixels_, fuzzyThMax_,
                          new Integer( p ) };
  }
  //create the color table
  //===========================================================================================
  if ( clusters_.length > 255 )
  colorTable = xRandomRGB.ncolorTable( clusters_.length, 0.3 );
  else
  colorTable = xRandomRGB.colorTable( clusters_.length, 20.0, 95.0 );
  //produce a color look-up table
  //============================================================
  int[] colTable = new int[clusters_.length];
  // The generated table must have at least one entry per cluster; only that many entries are used.
  System.arraycopy( colorTable, 0, colTable, 0, colTable.length );
  // colTable2 is the same array as colTable, so the given colors overwrite it directly.
  int[] colTable2 = colTable;
  if ( colors != null )
  { //copy in the given values
    // At most one color per cluster is copied. Extra given colors are ignored, and clusters
    // without a given color keep the generated one.
    System.arraycopy( colors, 0, colTable2, 0, colors.length<clusters_.length?colors.length:clusters_.length );
  }
  //colorize the cluster labels
  //============================================================
  statData = xRandomRGB.colorizeLabels( statData, colTable2 );
  return new Object[] { statData, fuzzyTh,
                        clusterSorts, surfaceRatios_,
                        means_, stdDevs_,
                        minimumDiffs_, minimumMaxDiffNum_,
                        minimumMaxDiffs_,
                        lowestIndexClust_, highestIndexClust_,
                        whatDo, colTable2, fuzzyThMax_,
                        new Integer( p ) };
}
//=============================================================================================
//=============================================================================================

    /**
     * Dividing a natural log by this gives a base-10 log.
     */
    private static final double LOG10 = Math.log(10.0);








    /**
     * Runs the clustering method chosen by clusterMethod, merges clusters that break the limits,
     * sorts them and builds a per-pixel image. The method returns a fifteen-element Object array.
     */
    public static Object[] clusteringB(Object xbafOrg, boolean[][] flags, boolean doVector, int clusterMethod, int clusterMode, int column, int numClusters, int maxLoops, double fuzziness, double fuzzThresh, boolean rankFuzz, double r, long randomLong, String elkiParams, float emNormalization, float emMaxError, int emKmeansIter, boolean factorCorrection, boolean offsetCorrection, String clusterCenterFilename, String[] centerNames, String[] inputName, double[][] clusterCenters, boolean valueImage, int[] clusterColors, String sortName, boolean doLog, int numThreads, double limitMinDiffTot, double limitMinDiffMax, int limitClustPixel, double limitRatSurf, int[] wxhxc, String tempFiles) {

        // The timer covers only the clustering step. It is printed before merging starts.
        long t = System.currentTimeMillis();

        xBigArrFloat2 xbaf2 = null;
        xBigArrFloat[] xbaf = null;
        // doVector fixes the layout. When false, xbaf2 holds one coordinate vector per data point.
        // When true, xbaf holds one array per dimension, each as long as the number of points. Any
        // other combination is rejected.
        if (doVector == false && xbafOrg instanceof xBigArrFloat2) {
            xbaf2 = (xBigArrFloat2) xbafOrg;
        } else if (doVector == true && xbafOrg instanceof xBigArrFloat[]) {
            xbaf = (xBigArrFloat[]) xbafOrg;
        } else {
            throw new IllegalArgumentException("******** Error xClusterImageF clustering: wrong data format");
        }

        xBigArrLong[] xbaClustIdx = null;
        int[] components = null;
        xBigArrFloat xbaFuzzRanked = null;
        String clustInfo = "";

        // Only values 0 to 7 assign xbaClustIdx, which the code after the switch dereferences.
        // Every case must leave one list of data point indices per cluster.
        switch (clusterMethod) {

        case 0:
            clustInfo = "K-means #" + numClusters + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            KMeansFB mKMeansFB = null;
            if (doVector == false) {
                mKMeansFB = new xBenchmarkedKMeansFB(xbaf2, numClusters, maxLoops, randomLong);
            } else {
                mKMeansFB = new xBenchmarkedKMeansRevFB(xbaf, numClusters, maxLoops, randomLong);
            }
            xClusterImageF mKMCImage = new xClusterImageF();
            mKMCImage.mKMeansB = mKMeansFB;
            mKMCImage.doLog = doLog;

            mKMeansFB.addKMeansListener(mKMCImage);

            if (mKMeansFB == null) {
                throw new IllegalArgumentException("******** Error BenchmarkedKMeans failed");
            }

            mKMeansFB.run(); // run k-means

            ClusterFB[] clustersFB = mKMeansFB.getClusters();

            if (clustersFB == null) {
                throw new IllegalArgumentException("******** Error getting clusters in KMeans failed");
            }
            mKMeansFB = null;
            mKMCImage = null;
            // One index list per k-means cluster.
            xbaClustIdx = new xBigArrLong[clustersFB.length];
            for (int i = 0; i < xbaClustIdx.length; i++) {
                xbaClustIdx[i] = clustersFB[i].getMemberIndexes();
            }
            break;
        case 1:
            clustInfo = "fuzzy C-means #" + numClusters + ", fz=" + fuzziness + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            if (doVector == false) {
                xFuzzyCMeansClusteringFB fuzz = new xFuzzyCMeansClusteringFB(xbaf2, numClusters, maxLoops, (float) fuzziness, fuzzThresh);
                fuzz.setRandomSeed(randomLong);
                fuzz.run();

                xbaClustIdx = fuzz.getAllMemberIndices(0);
                if (rankFuzz == true) {
                    xbaFuzzRanked = fuzz.getRankedMFData(0);
                    for (long i = 0; i < xbaFuzzRanked.length; i++) {
                        // Memberships are scaled in place by 255, so 0.5 becomes 127.5.
                        xbaFuzzRanked.set(i, 255.f * xbaFuzzRanked.get(i));
                    }
                }
                fuzz = null;
            } else {
                xFuzzyCMeansClusterRevFB fuzz2 = new xFuzzyCMeansClusterRevFB(xbaf, numClusters, maxLoops, (float) fuzziness, fuzzThresh);
                fuzz2.setRandomSeed(randomLong);

                fuzz2.run();

                xbaClustIdx = fuzz2.getAllMemberIndices(0);
                if (rankFuzz == true) {
                    xbaFuzzRanked = fuzz2.getRankedMFData(0);
                    for (long i = 0; i < xbaFuzzRanked.length; i++) {
                        xbaFuzzRanked.set(i, 255.f * xbaFuzzRanked.get(i));
                    }
                }
                fuzz2 = null;
            }

            break;
        case 2:
            clustInfo = "mean shift r=" + r + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            Object[] data = null;
            if (doVector == false) {
                data = new xMeanShiftFB().meanShiftClusterPercent(xbaf2, r, randomLong);
            } else {
                data = new xMeanShiftRevFB().meanShiftClusterPercent(xbaf, r, randomLong);
            }
            xbaClustIdx = (xBigArrLong[]) data[2];

            break;
        case 3:
            clustInfo = "expectation-maximization #" + numClusters + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            double[/*clusterIndex*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/] mu ;
            double[/*clusterIndex*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/][/*p(xRed0, xGreen0, xBlue0, xRedStdDev, xGreenStdDev, xBlueStdDev)*/] var;
            double[/*clusterIndex*/] p;
            xBigArrDouble2 ppp;
            xBigArrInt xbaiClusterIndices;
            mu = null;
            var = null;
            p = null;
            ppp = null;
            xbaiClusterIndices = null;
            int debugLevel = -1;
            if (doLog == true) {
                debugLevel = 10;
            }
            if (doVector == false) {
                xnExpectationMaximizationB.ps = xClusterImage.ps;
                xnExpectationMaximizationB xnem = new xnExpectationMaximizationB(xbaf2, numClusters, emNormalization, mu, emKmeansIter, randomLong, maxLoops, emMaxError, debugLevel, numThreads);
                xnem.cluster();
                xbaiClusterIndices = xnem.clind;
                ppp = xnem.ppps;
                mu = xnem.mues;
                var = xnem.vars;
                p = xnem.weights;
                int iter = xnem.iter;
            } else {
                xnExpectationMaximizatRevB.ps = xClusterImage.ps;
                xnExpectationMaximizatRevB em = new xnExpectationMaximizatRevB(xbaf, numClusters, emNormalization, mu, emKmeansIter, randomLong, maxLoops, emMaxError, debugLevel, numThreads);
                em.cluster();
                xbaiClusterIndices = em.clind;
                mu = em.mues;
                var = em.vars;
                p = em.weights;
                int iter2 = em.iter;
            }

            // Converts the per-point labels into the same per-cluster index lists that the other
            // cases produce.
            xbaClustIdx = xnExpectationMaximizationB.clind2clustind(xbaiClusterIndices);
            break;
        case 4:
            clustInfo = "minimizing the distance to cluster centers predefined in \"" + clusterCenterFilename + "\"";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            if (clusterCenters == null) {
                throw new IllegalArgumentException("******** Error missing cluster centers, please consider option '-cf'");
            }
            Object[] data5;
            if (doVector == false) {
                // clusterCenters must be non-empty. The number of coordinates per point must equal
                // the dimension of the first center.
                if (xbaf2.get(0).length != clusterCenters[0].length) {
                    throw new IllegalArgumentException("******** Error vector the number of source images for clustering " + xbaf2.get(0).length + " is not the " + "same as the vector dimension of " + "the cluster centers " + clusterCenters[0].length);
                }
                data5 = clusterMinDistB(xbaf2, centerNames, clusterCenters, factorCorrection, offsetCorrection, doLog);
            } else {
                if (xbaf.length != clusterCenters[0].length) {
                    throw new IllegalArgumentException("******** Error vector the number of source images for clustering " + xbaf.length + " is not the " + "same as the vector dimension of " + "the cluster centers " + clusterCenters[0].length);
                }
                data5 = clusterMinDistB2(xbaf, centerNames, clusterCenters, factorCorrection, offsetCorrection, doLog);
            }
            xbaClustIdx = (xBigArrLong[]) data5[0];
            components = (int[]) data5[1];

            if (doLog == true && centerNames != null) {
                ps.println(); ps.println("components:"); ps.println("-----------");
                for (int i = 0; i < components.length; i++) {
                    // Each component is an index into centerNames.
                    ps.println(centerNames[components[i]]);
                }
                ps.println();
            }
            data5 = null;
            break;
        case 5:
            clustInfo = "assuming images to be already clustered";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            Object[] data6 = null;
            if (tempFiles == null) {
                if (doLog == true) {
                    ps.println("read cluster just from coordinates");
                }
                if (doVector == false) {
                    data6 = noClusteringB(xbaf2);
                } else {
                    data6 = noClusteringB2(xbaf);
                }
            } else {
                if (doLog == true) {
                    ps.println("read cluster from external images");
                }
                data6 = clusterFromFiles(tempFiles, flags, wxhxc);

            }
            xbaClustIdx = (xBigArrLong[]) data6[0];
            data6 = null;
            break;
        case 6:
            clustInfo = "k-means2 #" + numClusters + ", max=" + maxLoops;
            if (doLog == true) {
                ps.println("clustering " + clustInfo);
            }
            Object[] output2 = null;
            float[/*dimensionIndex*/][/*clusterIndex*/] meanCoord2 = null;
            int debugLevel2 = -1;
            if (doLog == true) {
                debugLevel2 = 1;
            }
            if (doVector == false) {
                xKmeansB.ps = ps;
                output2 = xKmeansB.cluster(xbaf2, numClusters, meanCoord2, randomLong, maxLoops, debugLevel2, numThreads);
            } else {
                xKmeansRevB.ps = ps;
                output2 = xKmeansRevB.cluster(xbaf, numClusters, meanCoord2, randomLong, maxLoops, debugLevel2, numThreads);
            }
            xBigArrInt xbaiMembersKM = (xBigArrInt) output2[0];
            double[/*clusterIndex*/][/*p(xRed[.]/-Green,-Blue)*/] clusterCoord = (double[/*clusterIndex*/][/*p(xRed[.]/-Green,-Blue)*/]) output2[1];
            int dataIndex = ((Integer) output2[2]).intValue();
            output2 = null;
            xbaClustIdx = xnExpectationMaximizationB.clind2clustind(xbaiMembersKM);
            break;
        case 7:
            clustInfo = "ELKI clustering parameters \"" + elkiParams + "\"";
            if (doLog == true) {
                ps.println(clustInfo);
            }
            xBigArrInt xbaiMembersELKI;
            if (doVector == false) {
                xbaiMembersELKI = (xBigArrInt) xElkiClustering.clusterByElki(xbaf2, elkiParams, doLog);
            } else {
                xbaiMembersELKI = (xBigArrInt) xElkiClustering.clusterByElki(xbaf, elkiParams, true, doLog);
            }
            Object[] output3 = xClusterImage.transformToIndicesB(xbaiMembersELKI);
            xbaClustIdx = (xBigArrLong[]) output3[0];

            output3 = null;
            break;
        }

        Object xbaMeasurements = null;
        if (doVector == false) {
            xbaMeasurements = xbaf2;
        } else {
            xbaMeasurements = xbaf;
        }


        if (doLog == true) { ps.println("clustering time: " + xTimer.calcDHMS(System.currentTimeMillis() - t)); }

        int nAllClusters = xbaClustIdx.length;

        String info = clustInfo + ", limitMinDiffTot=" + limitMinDiffTot + ", limitMinDiffMax=" + limitMinDiffMax + ", limitClustPix=" + limitClustPixel + ", limitRatSurf=" + limitRatSurf;

        if (doLog == true) {
            ps.println("# clusters: " + xbaClustIdx.length);
            ps.println("calculate mean values and standard deviations at " + Calendar.getInstance().getTime());
        }
        float[/*clusterIndex*/][/*dataIndex (float[i_cl]={float[dataIndex=0]=clusterIndex,float[dataIndex=1]=xMean_0,float[i_0]=xStdDev_0,float[i_1]=xMean_1,float[i_1]=xStdDev_1,.....}*/] meanCoord = null;
        float[/*clusterIndex*/][/*dataIndex (float[i_cl]={float[dataIndex=0]=clusterIndex,float[dataIndex=1]=xMean_0,float[i_0]=xStdDev_0,float[i_1]=xMean_1,float[i_1]=xStdDev_1,.....}*/] clusterCoord2 = null;
        double[/*clusterIndex*/] sumDeviationsTot = null;
        int[/*clusterIndex*/] totalDiffIndexCluster = null;
        double[/*clusterIndex*/] maxDeviations = null;
        int[/*clusterIndex*/] maxDiffIndexCluster = null;
        int[/*clusterIndex*/] maxDiffIndexCoord = null;
        int[/*clusterIndex*/] totalDiffIndexCoord = null;
        long[/*clusterIndex*/] nbrPixels = null;
        // wxhxc holds width, height and plane count. For 640x480x3, wImage is 307200 and clust has
        // 3 rows of 307200 entries. The int product must fit in an int.
        int wImage = wxhxc[0] * wxhxc[1];

        // maps the index of a masked data point to its pixel index
        xBigArrLong xbaMaskIdx = null;
        // Data point m lists only the flagged pixels, in row-major order over flags. The number of
        // true flags must equal the number of data points, and flags must have the same shape as
        // clust.
        if (flags != null) {
            if (doVector == false) {
                xbaMaskIdx = new xBigArrLong(xbaf2.length);
            } else {
                xbaMaskIdx = new xBigArrLong(xbaf[0].length);
            }
            long m = 0;
            for (int i1 = 0; i1 < flags.length; i1++) {
                for(int j1 = 0; j1 < flags[i1].length; j1++) {
                    if (flags[i1][j1]) {
                        xbaMaskIdx.set(m++, j1 + i1 * wImage);
                    }
                }
            }
        }
        double[/*clusterIndex*/] dSurfaceRatio = null;
        int iPriorityCluster = -1;
        int iPriorityCoord = -1;
        int nJoined = 0;
        // Each pass recomputes the statistics of the current clusters, merges at most one pair,
        // and repeats until no cluster breaks a limit. Every merge removes one cluster, so the
        // loop ends after at most one merge fewer than the starting cluster count.
        do {
            Object[] data2 = calcMinDeviationsB(xbaMeasurements, doVector, xbaClustIdx, clusterMode, column, valueImage, wxhxc, dSurfaceRatio, xbaMaskIdx);
            meanCoord = (float[][]) data2[0];
            clusterCoord2 = (float[][]) data2[1];
            sumDeviationsTot = (double[]) data2[2];
            totalDiffIndexCluster = (int[]) data2[3];
            maxDeviations = (double[]) data2[4];
            maxDiffIndexCluster = (int[]) data2[5];
            maxDiffIndexCoord = (int[]) data2[6];
            totalDiffIndexCoord = (int[]) data2[7];
            nbrPixels = (long[]) data2[8];
            dSurfaceRatio = (double[]) data2[9];
            // On the first pass dSurfaceRatio goes in as null. If it comes back null, all ratios
            // become 0.0, so the surface test never fires for a non-negative limitRatSurf.
            if (dSurfaceRatio == null) {
                dSurfaceRatio = new double[xbaClustIdx.length];
            }

            // The returned cluster list replaces the current one, because every per-cluster array
            // above is indexed against it.
            xbaClustIdx = (xBigArrLong[]) data2[10];
            double minSumDeviationsTot = Double.MAX_VALUE;
            double minMaxDeviations = Double.MAX_VALUE;
            long nMinPixels = Long.MAX_VALUE;
            double dMaxSurfaceRatio = 0.0;
            iPriorityCluster = -1;
            iPriorityCoord = -1;

            // 32 is a blank. The letters log why a cluster was chosen: 's' surface ratio, 'n'
            // pixel count, 't' total deviation, 'm' maximum deviation.
            int cClust = 32;
            // The four tests share iPriorityCluster, so the test that fires last wins. A later
            // cluster that sets a new extreme for any criterion replaces an earlier pick. Within
            // one cluster, 'm' overrides 't', which overrides 'n', which overrides 's'.
            for (int i_cl = 0; i_cl < xbaClustIdx.length; i_cl++) {
                if (dSurfaceRatio[i_cl] > limitRatSurf && dSurfaceRatio[i_cl] > dMaxSurfaceRatio) {
                    dMaxSurfaceRatio = dSurfaceRatio[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 's';
                }
                if (nbrPixels[i_cl] < limitClustPixel && nbrPixels[i_cl] < nMinPixels) {
                    nMinPixels = nbrPixels[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 'n';
                }
                if (sumDeviationsTot[i_cl] < limitMinDiffTot && sumDeviationsTot[i_cl] < minSumDeviationsTot) {
                    minSumDeviationsTot = sumDeviationsTot[i_cl];
                    iPriorityCluster = i_cl;
                    iPriorityCoord = totalDiffIndexCluster[i_cl];
                    cClust = (int) 't';

                }
                if (maxDeviations[i_cl] < limitMinDiffMax && maxDeviations[i_cl] < minMaxDeviations) {
                    minMaxDeviations = maxDeviations[i_cl];
                    iPriorityCluster = i_cl;
                    // Only the maximum-deviation test takes its partner from maxDiffIndexCluster.
                    // The other three tests use totalDiffIndexCluster.
                    iPriorityCoord = maxDiffIndexCluster[i_cl];
                    cClust = (int) 'm';
                }
            }

            if (0 <= iPriorityCluster) {
                nJoined++;
                if (doLog == true) {
                    // This is the digit width of the cluster count before merging. Examples: 100
                    // clusters gives ceil(2.0000004) = 3, 10 gives 2, and 9 gives 1.
                    int nCluster = (int) Math.ceil(Math.log(nAllClusters + 1.e-4) / LOG10);
                    // Eight pairs per line. The first pair opens with a header, and every eighth
                    // pair ends the line.
                    if (nJoined == 1) {
                        xFormat.printf("join clusters:\n%" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else if (nJoined % 8 == 0) {
                        xFormat.printf(", %" + nCluster + "d - %" + nCluster + "d (%s)\n", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else if (nJoined % 8 == 1) {
                        xFormat.printf("%" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    } else {
                        xFormat.printf(", %" + nCluster + "d - %" + nCluster + "d (%s)", new xParam().put(iPriorityCluster).put(iPriorityCoord).put((char) cClust));
                    }
                }
                xBigArrLong xba1 = new xBigArrLong(xbaClustIdx[iPriorityCluster].length + xbaClustIdx[iPriorityCoord].length);
                long j = 0;
                for (long i = 0; i < xbaClustIdx[iPriorityCluster].length; i++) {
                    xba1.set(j++, xbaClustIdx[iPriorityCluster].get(i));
                }
                for (long i = 0; i < xbaClustIdx[iPriorityCoord].length; i++) {
                    xba1.set(j++, xbaClustIdx[iPriorityCoord].get(i));
                }
                // The partner must differ from iPriorityCluster. The copy skips both indices and
                // puts the merged list in the last slot of an array that is one shorter.
                xBigArrLong[] xbail = new xBigArrLong[xbaClustIdx.length - 1];
                double[] dSurfaceRatio2 = new double[xbaClustIdx.length - 1];
                int[] components2 = new int[xbaClustIdx.length - 1];
                int k = 0;
                for (int i = 0; i < xbaClustIdx.length; i++) {
                    if (i == iPriorityCluster || i == iPriorityCoord) {
                        continue;
                    }
                    xbail[k] = xbaClustIdx[i];
                    dSurfaceRatio2[k] = dSurfaceRatio[i];
                    if (components != null) {
                        components2[k] = components[i];
                    }
                    k++;
                }
                // The merged cluster always moves to the end. Its surface ratio stays 0.0 until
                // the next calcMinDeviationsB pass, and it takes the partner's component.
                xbail[k] = xba1;
                xba1 = null;
                xbaClustIdx = xbail;
                dSurfaceRatio = dSurfaceRatio2;
                if (components != null) {
                    components2[k] = components[iPriorityCoord];
                    components = components2;
                }
                components2 = null;
            }
        } while (0 <= iPriorityCluster);
        if (doLog == true && nJoined > 0) {
            ps.println();
        }

        // Everything after this uses the sorted order. Cluster n of xbail2 becomes label n + 1 in
        // the output image.
        Object[] sortedData = sortClustDataB(sortName, meanCoord, clusterCoord2, dSurfaceRatio, components, xbaClustIdx, xbaMeasurements, doVector, valueImage, clusterMode, column);


        int[/*clusterIndex*/] sortIndex = (int[]) sortedData[0];
        meanCoord = (float[][]) sortedData[1];
        clusterCoord2 = (float[][]) sortedData[2];
        sumDeviationsTot = (double[]) sortedData[3];
        int[/*clusterIndex*/] clusterIndexTotal = (int[]) sortedData[4];
        double[/*clusterIndex*/] maxDeviations3 = (double[]) sortedData[5];
        int[/*clusterIndex*/] clusterIndexMax = (int[]) sortedData[6];
        int[/*clusterIndex*/] dataIndexMax = (int[]) sortedData[7];
        components = (int[]) sortedData[8];
        long[/*clusterIndex*/] nbrPixels2 = (long[]) sortedData[9];
        double[/*clusterIndex*/] dSurfaceRatio3 = (double[]) sortedData[10];
        int[/*clusterIndex*/] clusterIndexSurface = (int[]) sortedData[11];
        xBigArrLong[] xbail2 = (xBigArrLong[]) sortedData[12];
        sortedData = null;
        int height = 1;
        // the memberships cover the flagged pixels only; the others get 0
        if (xbaFuzzRanked != null && xbaMaskIdx != null) {
            xBigArrFloat xbaFuzzGrid = new xBigArrFloat((long) wxhxc[2] * wImage);
            for (long m = 0; m < xbaMaskIdx.length; m++) {
                xbaFuzzGrid.set(xbaMaskIdx.get(m), xbaFuzzRanked.get(m));
            }
            xbaFuzzRanked = xbaFuzzGrid;
        }

        height = wxhxc[2];

        int[][] clust = new int[height][wImage];

        for(int n = 0; n < xbail2.length; n++) {
            xBigArrLong xba3 = xbail2[n];
            if (flags == null) {
                for(long m = 0; m < xba3.length; m++) {
                    long index = xba3.get(m);
                    // A linear index splits into plane and pixel. With wImage = 307200, index
                    // 307205 is pixel 5 of plane 1.
                    int x = (int) (index % wImage);
                    int c = (int) (index / wImage);
                    // Labels start at 1, so 0 marks a pixel that no cluster covers.
                    clust[c][x] = n + 1;
                }
            } else {
                for (long m = 0; m < xba3.length; m++) {
                    long index = xbaMaskIdx.get(xba3.get(m));
                    int x = (int) (index % wImage);
                    int c = (int) (index / wImage);
                    clust[c][x] = n + 1;
                }
            }
        }
        Object o;

        if(valueImage == true)
        {
            // Method 4 writes component numbers instead of mean values, so sortedData must have
            // returned a non-null components array.
            if (clusterMode != 4) {
                int[] ida = new int[meanCoord.length];
                for (int i = 0; i < ida.length; i++) {
                    // Column 0 of meanCoord holds the cluster index.
                    ida[i] = (int) meanCoord[i][0];
                }
                float[][] clx = new float[clust.length][clust[0].length];
                for (int i = 0; i < clust.length; i++) {
                    for(int j = 0; j < clust[i].length; j++) {
                        if (flags == null || flags[i][j] == true) {
                            // Without flags, every pixel must belong to a cluster; otherwise the
                            // label 0 leads to row -1. The column of meanCoord picked by column
                            // gives the value written for each pixel.
                            clx[i][j] = meanCoord[clust[i][j] - 1][column];
                        }
                    }
                }
                // Result layout: 0 image, 1 ranked memberships (null unless fuzzy C-means with
                // rankFuzz), 2 pixel counts, 3 surface ratios, 4 and 5 coordinates, 6 to 10
                // deviation data, 11 info text, 12 cluster ids, components or colors, 13 surface
                // partner indices, 14 cluster count before merging.
                o = new Object[] { clx, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, ida, clusterIndexSurface, new Integer(nAllClusters) };
            } else {
                int[][] comp = new int[clust.length][clust[0].length];
                for (int i = 0; i < clust.length; i++) {
                    for(int j = 0; j < clust[i].length; j++) {
                        if (flags == null || flags[i][j] == true) {
                            comp[i][j] = components[clust[i][j] - 1];
                        }
                    }
                }
                o = new Object[] { comp, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, components, clusterIndexSurface, new Integer(nAllClusters) };
            }
            clust = null;
        }
        else
        {
            int[] c1;

            // Up to 255 clusters use colorTable; larger counts use ncolorTable.
            if (xbail2.length <= 255) {
                c1 = xRandomRGB.colorTable(xbail2.length, 20., 95.);
            } else {
                c1 = xRandomRGB.ncolorTable(xbail2.length, 0.3);
            }
            int[] c2 = new int[xbail2.length];
            // The table must have at least one color per cluster.
            System.arraycopy(c1, 0, c2, 0, c2.length);
            if(clusterColors != null) {
                // User colors replace the first entries only. Extra user colors are ignored, and
                // missing ones keep the generated colors.
                System.arraycopy(clusterColors, 0, c2, 0, clusterColors.length < xbail2.length ? clusterColors.length : xbail2.length);
            }

            clust = xRandomRGB.colorizeLabels(clust, c2);
            o = new Object[] {clust, xbaFuzzRanked, nbrPixels2, dSurfaceRatio3, meanCoord, clusterCoord2, sumDeviationsTot, clusterIndexTotal, maxDeviations3, clusterIndexMax, dataIndexMax, info, c2, clusterIndexSurface, new Integer(nAllClusters) };
            clust = null;
        }


        return (Object[]) o;
    }

	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (coordinates x variables) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: int[][] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDist(float[][] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		// A name equal to its predecessor joins that cluster, so only adjacent duplicates merge;
		// equal names separated by another name stay apart. Example: {"a","a","b","c","c"} gives
		// clusterInd {0,0,1,2,2} and clusterStart {0,2,3}. An empty ind fails on
		// clusterStart_tmp[0].
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			// clusterInd[0] keeps its default 0, the first cluster.
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		// Starting guess of data.length/clusterCountN slots per cluster. Rows are doubled on
		// demand below and trimmed after the loop.
		int[][] index_ref = new int[clusterCountN][data.length/clusterCountN];  // assume equal number of elements for each cluster
		int[] index_ref_count = new int[clusterCountN];
		for(int i=0; i < data.length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*data[i][k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					// This is the factor s that minimises the sum of (x_k - s*c_k)^2, so each
					// center is stretched to best fit the point before the distance is taken. An
					// all-zero center gives 0/0, then NaN * 0 in the distance, so its distance is
					// NaN.
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - data[i][k];
					}
					// Mean of (s*c_k - x_k) over the variables. Adding it in the distance loop
					// subtracts the mean residual, so dist becomes the squared spread of x_k -
					// s*c_k around its own mean. Example: residuals (1, 3) have mean 2, giving
					// dist (1-2)^2 + (3-2)^2 = 2.
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				// The loop runs over clusterRows[j].length, so each data row needs at least that
				// many variables; extra data columns are ignored.
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(data[i][k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				// Strict < keeps the first of several equally near centers. A NaN distance never
				// passes this test, so if every distance is NaN center 0 stays chosen.
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			// Prints every 10000th coordinate with the Euclidean distance, the square root of the
			// summed squares.
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			// clusterInd is indexed by center, so when ind is given it needs at least
			// clusterRows.length entries. Merged centers then share one output row.
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			// Grows one slot before the row is full. Example: a row of length 4 is doubled to 8
			// when its count reaches 3.
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				int[] index_ref_tmp = new int[2*index_ref[clusterIndex_min].length];  // enlarge array
				for (int j=0; j < index_ref[clusterIndex_min].length; j++) 	index_ref_tmp[j] = index_ref[clusterIndex_min][j];
				index_ref[clusterIndex_min] = index_ref_tmp;
			}
			index_ref[clusterIndex_min][index_ref_count[clusterIndex_min]++] = i;
		}
	
		// Trims each row to its count, so row length equals the number of coordinates assigned. A
		// cluster that won no coordinate gets an empty row.
		for (int i=0; i < index_ref.length; i++) {
			int[] tmp = new int[index_ref_count[i]];
			for (int j=0; j < index_ref_count[i]; j++) tmp[j] = index_ref[i][j];
			index_ref[i] = tmp;
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (variables x coordinates) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: int[][] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDist2(float[][] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same grouping, distance and trimming as clusterMinDist, but the data is read column-wise
		// as data[k][i].
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		int[][] index_ref = new int[clusterCountN][data[0].length/clusterCountN];  // assume equal number of elements for each cluster
		int[] index_ref_count = new int[clusterCountN];
		// Coordinates run along data[0], so every data[k] used must be at least as long as
		// data[0].
		for(int i=0; i < data[0].length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*data[k][i];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - data[k][i];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(data[k][i] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				int[] index_ref_tmp = new int[2*index_ref[clusterIndex_min].length];  // enlarge array
				for (int j=0; j < index_ref[clusterIndex_min].length; j++) 	index_ref_tmp[j] = index_ref[clusterIndex_min][j];
				index_ref[clusterIndex_min] = index_ref_tmp;
			}
			index_ref[clusterIndex_min][index_ref_count[clusterIndex_min]++] = i;
		}
	
		for (int i=0; i < index_ref.length; i++) {
			int[] tmp = new int[index_ref_count[i]];
			for (int j=0; j < index_ref_count[i]; j++) tmp[j] = index_ref[i][j];
			index_ref[i] = tmp;
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (coordinates x variables) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: xBigArrLong[] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDistB(xBigArrFloat2 data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same as clusterMinDist, but coordinates are counted with long indices and member lists
		// are xBigArrLong.
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		xBigArrLong[] index_ref = new xBigArrLong[clusterCountN];
		for (int i=0; i < clusterCountN; i++)
			index_ref[i] = new xBigArrLong(data.length/clusterCountN);  // assume equal number of elements for each cluster
		long[] index_ref_count = new long[clusterCountN];
		for(long i=0; i < data.length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			// Fetched once per coordinate and reused for every center.
			float[] dataRow = data.get(i);
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*dataRow[k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - dataRow[k];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(dataRow[k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				// Same growth rule as the int version, one slot before full.
				index_ref[clusterIndex_min].redim(2*index_ref[clusterIndex_min].length);  // enlarge array
			}
			index_ref[clusterIndex_min].set(index_ref_count[clusterIndex_min]++, i);
		}
	
		for (int i=0; i < index_ref.length; i++) {
			// Each list is redimensioned to its count, matching the trim in clusterMinDist.
			index_ref[i].redim(index_ref_count[i]);
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (variables x coordinates) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: xBigArrLong[] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDistB2(xBigArrFloat[] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same as clusterMinDistB, with variables as separate arrays and coordinates along each
		// array.
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		xBigArrLong[] index_ref = new xBigArrLong[clusterCountN];
		for (int i=0; i < clusterCountN; i++)
			index_ref[i] = new xBigArrLong(data[0].length/clusterCountN);  // assume equal number of elements for each cluster
		long[] index_ref_count = new long[clusterCountN];
		for(long i=0; i < data[0].length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			// A fresh row per coordinate collects one value from each variable array. Centers must
			// not have more entries than data has arrays.
			float[] dataRow = new float[data.length];
			for (int k=0; k < data.length; k++) dataRow[k] = data[k].get(i);
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*dataRow[k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - dataRow[k];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(dataRow[k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				index_ref[clusterIndex_min].redim(2*index_ref[clusterIndex_min].length);  // enlarge array
			}
			index_ref[clusterIndex_min].set(index_ref_count[clusterIndex_min]++, i);
		}
	
		for (int i=0; i < index_ref.length; i++) {
			index_ref[i].redim(index_ref_count[i]);
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (coordinates x variables)
	 * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClustering(float[][] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// f[i] holds, for each coordinate, the index that xUnique.getUniqueInd assigned to its
		// value of variable i.
		int[][] f = new int[data[0].length][];
		for (int i=0; i < data[0].length; i++) {
			float[] _data = new float[data.length];
			for (int j=0; j < data.length; j++) _data[j] = data[j][i];
			Object[] unique_i = xUnique.getUniqueInd(_data);
			float[] uValues = (float[]) unique_i[0];
			f[i] = (int[]) unique_i[1];
			// The largest unique-value count over all variables becomes one common radix for the
			// combined code below.
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		int[] clustering = new int[data.length];
		for (int i=0; i < data[0].length; i++) {
			// Multiplying before adding gives the first variable the weight maxIndFactors rather
			// than 1, so each code is the sum of f[i][j]*maxIndFactors^(i+1). Example with
			// maxIndFactors 3 and factors (2, 1): 2*3 + 1*9 = 15. Combinations get distinct codes
			// while every factor is below maxIndFactors. Once maxIndFactors to the power of the
			// variable count passes Integer.MAX_VALUE, the int product wraps and codes may
			// coincide.
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data[0].length at last)
			for(int j=0; j < data.length; j++) {
				clustering[j] += f[i][j]*clusterCount;
			}
		}
		
		return transformToIndices(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (variables x coordinates)
	 * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClustering2(float[][] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// Same encoding as noClustering, with one array per variable, so f is indexed by
		// data.length.
		int[][] f = new int[data.length][];
		for (int i=0; i < data.length; i++) {
			float[] _data = new float[data[i].length];
			for (int j=0; j < data[i].length; j++) _data[j] = data[i][j];
			Object[] unique_i = xUnique.getUniqueInd(_data);
			float[] uValues = (float[]) unique_i[0];
			f[i] = (int[]) unique_i[1];
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		int[] clustering = new int[data[0].length];
		for (int i=0; i < data.length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data.length at last)
			for(int j=0; j < data[i].length; j++) {
				clustering[j] += f[i][j]*clusterCount;
			}
		}
		
		return transformToIndices(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (coordinates x variables)
	 * @return Object[2]: xBigArrLong[] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClusteringB(xBigArrFloat2 data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// The variable count is taken from the first row, so all rows must be at least that long.
		xBigArrInt[] f = new xBigArrInt[data.get(0l).length];
		for (int i=0; i < data.get(0l).length; i++) {
			xBigArrFloat _data = new xBigArrFloat(data.length);
			for (long j=0; j < data.length; j++) _data.set(j, data.get(j,i));
			Object[] unique_i = xUnique.getUniqueInd(_data.get());
			float[] uValues = (float[]) unique_i[0];
			// The blocked call returns int[][] indices, which are wrapped into an xBigArrInt so
			// they can be read by long position.
			f[i] = new xBigArrInt((int[][]) unique_i[1]);
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		xBigArrInt clustering = new xBigArrInt(data.length);
		for (int i=0; i < data.get(0l).length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data[0].length at last)
			for(long j=0; j < data.length; j++) {
				clustering.set(j, clustering.get(j) + f[i].get(j)*clusterCount);
			}
		}
		
		return transformToIndicesB(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (variables x coordinates)
	 * @return Object[2]: xBigArrLong[] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClusteringB2(xBigArrFloat[] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// Same encoding as noClusteringB, with one xBigArrFloat per variable.
		xBigArrInt[] f = new xBigArrInt[data.length];
		for (int i=0; i < data.length; i++) {
			Object[] unique_i = xUnique.getUniqueInd(data[i].get());
			float[] uValues = (float[]) unique_i[0];
			f[i] = new xBigArrInt((int[][]) unique_i[1]);
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		xBigArrInt clustering = new xBigArrInt(data[0].length);
		for (int i=0; i < data.length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data.length at last)
			for(long j=0; j < data[i].length; j++) {
				clustering.set(j, clustering.get(j) + f[i].get(j)*clusterCount);
			}
		}
		
		return transformToIndicesB(clustering);
	}

	/**
	 * Groups positions by code: index[i] lists, in ascending order, every position whose unique
	 * index is i. Example: if {7,3,7} yields unique codes {3,7}, index is {{1},{0,2}}. Each unique
	 * code scans all positions, so time grows with codes times positions.
	 */
	public static Object[] transformToIndices(int[] clustering) {
		Object[] unique_obj = xUnique.getUniqueInd(clustering);
		int[] uClustering = (int[]) unique_obj[0];
		int[] cInd = (int[]) unique_obj[1];
		int[][] index = new int[uClustering.length][];
		for (int i=0; i < uClustering.length; i++) {
			// Sized for the case where every position has this code, then cut to iIndCount.
			index[i] = new int[cInd.length];
			int iIndCount = 0;
			for (int j=0; j < cInd.length; j++) {
				if (cInd[j] == i) index[i][iIndCount++] = j;
			}
			int[] indTmp = new int[iIndCount];
			System.arraycopy(index[i], 0, indTmp, 0, iIndCount);
			index[i] = indTmp;
		}
	
		return new Object[] {index, uClustering};
	}
	
	/**
	 * Long-indexed counterpart of transformToIndices; the index lists are xBigArrLong and the
	 * codes stay int.
	 */
	public static Object[] transformToIndicesB(xBigArrInt clustering) {
		Object[] unique_obj = xUnique.getUniqueInd(clustering.get());
		int[] uClustering = (int[]) unique_obj[0];
		xBigArrInt cInd = new xBigArrInt((int[][]) unique_obj[1]);
		xBigArrLong[] index = new xBigArrLong[uClustering.length];
		for (int i=0; i < uClustering.length; i++) {
			// Sized to all positions, then redimensioned to iIndCount.
			index[i] = new xBigArrLong(cInd.length);
			long iIndCount = 0;
			for (long j=0; j < cInd.length; j++) {
				if (cInd.get(j) == i) index[i].set(iIndCount++, j);
			}
			index[i].redim(iIndCount);
		}
	
		return new Object[] {index, uClustering};
	}
	//--------------------------------------------------------------------------------------------------------------------

    /*******************************************************************************************************************
     * read a predefined clustering volume (directory) or image (file)
     * 
     * @param file String, name of the cluster volume directory or image file
     * @param mask boolean[]: if not null, only the coordinates marked true are kept
     * @param size int[3]: to test whether the size equals the size of the toMap volumes
     * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster values
     * 
     ********************************************************************************************************************/
	public static Object[] clusterFromFiles(String file, boolean[] mask, int[] size) {
		int[] image3d = null;
		// A directory is read as a volume and checked against all three sizes. Anything else is
		// read as a single image, which only matches maps with one slice (size[2] == 1). A null
		// size skips both checks.
		if (new File(file).isDirectory()) {
			Object[] clusterVol = xImageVolIO.readVolX(file);
			if (clusterVol[0] instanceof int[]) {
				image3d = (int[]) clusterVol[0];
			} else if (clusterVol[0] instanceof float[]) {
				// Float values are converted to int codes, so values that convert to the same int
				// share a cluster.
				image3d = xConvertArr.arr2int((float[]) clusterVol[0]);
			}
			int x = ((int[]) clusterVol[1])[0];
			int y = ((int[]) clusterVol[1])[1];
			int z = ((int[]) clusterVol[1])[2];
			if (size != null && (x !=  size[0] || y != size[1] || z != size[2])) {
				throw new IllegalArgumentException(
						"******** Error clustering: predefined cluster volume with other size ("+x+", "+y+", "+z+") "
						+"than maps ("+size[0]+", "+size[1]+", "+size[2]+")********");
			}
		} else {
			Object[] clusterImage = xImageVolIO.readImaX(file);
			if (clusterImage[0] instanceof int[]) {
				image3d = (int[]) clusterImage[0];
			} else if (clusterImage[0] instanceof float[]) {
				image3d = xConvertArr.arr2int((float[]) clusterImage[0]);
			}
			int x = ((int[]) clusterImage[1])[0];
			int y = ((int[]) clusterImage[1])[1];
			int z = ((int[]) clusterImage[2])[1];
			if (size != null && (x !=  size[0] || y != size[1] || 1 != size[2])) {
				throw new IllegalArgumentException(
						"******** Error clustering: predefined cluster image \""+file+"\" with other size"
						+" ("+x+", "+y+") "
						+"than maps ("+size[0]+", "+size[1]+")********");
			}
		}
		
		// mask data if necessary
		if (mask != null) {
			// The mask must have one entry per voxel. Kept values stay in voxel order, so the
			// returned indices count positions among the masked coordinates, not voxels.
			if (mask.length != image3d.length) 
				throw new IllegalArgumentException("******** Error clustering: mask "+mask.length+"has not "
						+"the same length as images "+image3d.length+" ********");
			int[] data_masked = new int[image3d.length];
			int k = 0;
			for (int i=0; i < mask.length; i++) {
				if (mask[i]) data_masked[k++] = image3d[i];
			}
			image3d = new int[k];
			for (int i=0; i < image3d.length; i++) image3d[i] = data_masked[i];
		}
		
		return transformToIndices(image3d);
	}

	/******************************************
	 * clustering images from a file or a directory of files
	 * An optional mask selects the points that are used.
	 */	
	public static Object[] clusterFromFiles(String indexFile, boolean[][] mask, int[] dims){
		// A directory is read as a volume. Anything else is read as a single image.
		if( new File( indexFile ).isDirectory() ){
			int[][] maps=null;
			xBigArrInt maps_bai=null;
			Object[] indexData= xImageVolIO.nreadVolX( indexFile ) ; // dims: x,y,z		
			if ( indexData[0] instanceof int[][] )
				maps = (int[][]) indexData[0];
			else if ( indexData[0] instanceof float[][] )
				maps = xConvertArr.arr22int( (float[][]) indexData[0] );
			final int dimx= ((int[])indexData[1])[0];
			final int dimy= ((int[])indexData[1])[1];
			final int dimz= ((int[])indexData[1])[2];
			// When dims is null, no size check is made.
			if (dims != null && ( dimx != dims[0] || dimy != dims[1] || dimz != dims[2] ))
				throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size (" + dimx + ", " + dimy + ", " + dimz + ") than maps (" + dims[0] + ", " + dims[1] + ", " + dims[2] + ")********");
			
			// use points with mask
			if ( mask != null &&  !(mask.length!=0 && mask[0]==null) ){
				// The mask must match the maps in both the row count and the length of the first
				// row.
				if ( mask.length != maps.length || (mask.length > 0 && mask[0].length != maps[0].length) )
					if ( mask.length > 0 ){
						throw new IllegalArgumentException("******** Error clustering: mask (" + mask.length + ", " + mask[0].length + ") has not " +
								"the same length as images (" + maps.length + ", " + maps[0].length + ") ********");
					} else {
						throw new IllegalArgumentException("******** Error clustering: mask " + mask.length + " has not the same length as images " + maps.length + " ********");
					}
				// n counts the true mask entries. The buffer holds every point and is cut down to
				// n afterwards, so row-by-row order is kept. Example: mask {T,F},{T,T} gives 3
				// values.
				long n=0;
				// The size is built as a long before multiplying, so slice count times row length
				// can exceed the int range. All rows are taken to have the length of the first.
				maps_bai= new xBigArrInt( (long) maps.length * maps[0].length );
				for (int i=0; i<mask.length; i++)
					for (int j=0; j<mask[i].length; j++)
						if ( mask[i][j] )
							maps_bai.set(n++, maps[i][j]);
				maps_bai.redim(n);
			}
			else maps_bai= new xBigArrInt( maps );
			
			return transformToIndicesB( maps_bai );
		} else {
			int[] maps=null;
			Object[] indexData= xImageVolIO.readImaX( indexFile ) ; // dims: x,y,z		
			if ( indexData[0] instanceof int[] )
				maps = (int[]) indexData[0];
			else if ( indexData[0] instanceof float[] )
				maps = xConvertArr.arr2int( (float[]) indexData[0] );
			final int dimx= ((int[])indexData[1])[0];
			final int dimy= ((int[])indexData[1])[1];
			final int dimz= ((int[])indexData[2])[1];
			// A single image only fits dims whose third entry is 1.
			if (dims!= null && ( dimx != dims[0] || dimy != dims[1] || 1 != dims[2] ))
				throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + indexFile + "\" with other size" +
						" (" + dimx + ", " + dimy + ") than maps (" + dims[0] + ", " + dims[1] + ")********");
			
			// use points with mask
			if (mask != null){
				if (mask[0].length != maps.length )
					throw new IllegalArgumentException("******** Error clustering: mask " + mask[0].length + "has not " +
							"the same length as " + "images " + maps.length + " ********");
				// newmaps holds all points; only the first n are copied into an array of exact
				// size.
				int[] newmaps= new int[ maps.length ];
				int n=0;
				for (int i=0; i<mask[0].length; i++)
					if ( mask[0][i] )
						newmaps[n++]=maps[i];
				maps= new int[n];
				for (int i=0; i<maps.length; i++)
					maps[i]= newmaps[i];
			}
			
			return transformToIndicesB( new xBigArrInt( maps ) );
		}
	}
	
	/*
	 * For each group finds the group with the minimal deviation of the means.
	 * Returns means, std devs, nearest neighbours, max deviations, mean colours,
	 * group sizes, surface ratios and the groups.
	 */
	public static Object[] calcMinDeviations(float[][] data, boolean transpose, int[][] groups, int noDims, int noColorStart, boolean withMeanCol, int[] dims, double[] ratios, int[] maskIdx){
		// number of variables per element
		int nrVariables;
		// transpose false means data[element][variable]; true means data[variable][element].
		if (transpose==false)
			nrVariables=data[0].length;
		else
			nrVariables=data.length;
		float[][] mean = new float[groups.length][nrVariables];
		float[][] stdDev = new float[groups.length][nrVariables];
		// mean and std dev per group and variable
		if (transpose==false)
			for (int i=0; i<groups.length; i++){
				int[] f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					// A fresh array is made per variable, so += starts from zero and acts as a
					// plain copy.
					float[] stat_temp = new float[ f.length ];
					for (int ff=0; ff<f.length; ff++)
						stat_temp[ff]+= data[f[ff]][ii];
					double[] meanPixelPerFile=xStatistics.meanStdDev( stat_temp );
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		else
			for (int i=0; i<groups.length; i++){
				int[] f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					float[] stat_temp = new float[ f.length ];
					for (int ff=0; ff<f.length; ff++)
						stat_temp[ff]+= data[ii][f[ff]];
					double[] meanPixelPerFile=xStatistics.meanStdDev( stat_temp );
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		// use means -> neighbour
		double[] distNearestNeighbour = new double[ groups.length ];
		// Starting at MAX_VALUE lets any real distance replace it on the first comparison.
		Arrays.fill(distNearestNeighbour, Double.MAX_VALUE);
		int[] nearestNeighbour = new int[ groups.length ];
		double[] maxNextDevi = new double[ groups.length ];
		Arrays.fill(maxNextDevi, Double.MAX_VALUE);
		int[] maxNextDevGroup = new int[ groups.length ];
		int[] maxNextDevDim = new int[ groups.length ];
		
		// This costs groups² × variables. For every group j, each other group is compared on all
		// mean variables.
		for (int j=0; j<groups.length; j++){
			double[] distances= new double[groups.length];
			double[] maxDevPerFile= new double[groups.length];
			int[] maxDevDimPerFile= new int[groups.length];
			for (int i=0; i<groups.length; i++)
				for (int x=0; x<mean[j].length; x++){
					double diff= mean[j][x] - mean[i][x];
					distances[i] += Math.pow( diff, 2 );
					// j != i leaves the group itself out. maxDevPerFile[i] is the largest absolute
					// per-variable gap between the means of j and i. Example: means (1,5) and
					// (2,2) give gaps 1 and 3, so the value is 3 at dim 1 and the distance is
					// sqrt(1+9) = 3.16.
					if (j!=i && Math.abs(diff) > maxDevPerFile[i]){
						maxDevPerFile[i] = Math.abs(diff);
						maxDevDimPerFile[i] = x;
					}
				}
			// pythagoras for each variable deviation from mean
			for (int i=0; i<distances.length; i++)
				distances[i] = Math.sqrt( distances[i] );
			// find min distances
			for (int i=0; i<distances.length; i++){
				// The strict < keeps the lowest index on ties. With a single group, both minima
				// stay at MAX_VALUE and the indices stay 0.
				if (j!=i && distances[i] < distNearestNeighbour[j] ){
					distNearestNeighbour[j] = distances[i];
					nearestNeighbour[j] = i;
				}
				// get min maxDeviations per group
				if (j!=i && maxDevPerFile[i] < maxNextDevi[j]){
					maxNextDevi[j] = maxDevPerFile[i];
					maxNextDevGroup[j] = i;
					maxNextDevDim[j] = maxDevDimPerFile[i];
				}
			}
		}
		int[] colors=null;
		// mean colour for colour index
		if (withMeanCol == true && noDims == 4){
			colors = new int[groups.length];
			// calc mean of colours of groups
			if (transpose==false)
				for (int i=0; i<groups.length; i++){
					int[] f= groups[i];
					float[] stat_tempR = new float[ f.length ];
					float[] stat_tempG = new float[ f.length ];
					float[] stat_tempB = new float[ f.length ];
					for (int n=0; n<f.length; n++){
						// Each value is cut to int before averaging, so fractions are dropped.
						// java.awt.Color rejects a mean outside 0..255 with
						// IllegalArgumentException.
						stat_tempR[n] += (int) data[f[n]][noColorStart+0];
						stat_tempG[n] += (int) data[f[n]][noColorStart+1];
						stat_tempB[n] += (int) data[f[n]][noColorStart+2];
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=xStatistics.meanStdDev( stat_tempR );
					double[] meanTempG=xStatistics.meanStdDev( stat_tempG );
					double[] meanTempB=xStatistics.meanStdDev( stat_tempB );
					// getRGB packs the mean colour into one int with alpha 255.
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
			else
				for (int i=0; i<groups.length; i++){
					int[] f= groups[i];
					float[] stat_tempR = new float[ f.length ];
					float[] stat_tempG = new float[ f.length ];
					float[] stat_tempB = new float[ f.length ];
					for (int n=0; n<f.length; n++){
						stat_tempR[n] += (int) data[noColorStart+0][f[n]];
						stat_tempG[n] += (int) data[noColorStart+1][f[n]];
						stat_tempB[n] += (int) data[noColorStart+2][f[n]];
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=xStatistics.meanStdDev( stat_tempR );
					double[] meanTempG=xStatistics.meanStdDev( stat_tempG );
					double[] meanTempB=xStatistics.meanStdDev( stat_tempB );
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
		}
		// number of elements
		int[] noElements=new int[ groups.length ];
		for (int i=0; i<groups.length; i++)
			noElements[i] = groups[i].length;
		// surface ratio per group; with given ratios only the last group is computed
		if (dims != null){
			// Group entries (through maskIdx, when only masked-in pixels were clustered) are flat
			// indices into a dims[0] x dims[1] x dims[2] volume. A given ratios array is
			// changed in place and must hold at least groups.length entries.
			int from=0, to=groups.length-1;
			if (ratios==null)
				ratios=new double[ groups.length ];
			else
				from=to=groups.length-1;
			for( int i=from; i<=to; i++){
				boolean[] maski = new boolean[ dims[0]*dims[1]*dims[2] ];
				int[] f= groups[i];
				for (int ff=0; ff<f.length; ff++)
					maski[maskIdx == null ? f[ff] : maskIdx[f[ff]]]=true;
				ratios[i] = xClusterImageF.ratioSurface(dims[0], dims[1], dims[2], maski);
			}
		}
		
		// Callers read the result by position: 0 mean, 1 stdDev, 2 nearest distance, 3 nearest
		// group, 4 min max-deviation, 5 its group, 6 its dim, 7 colors, 8 sizes, 9 ratios, 10
		// groups.
		return new Object[] { mean, stdDev, distNearestNeighbour, nearestNeighbour, maxNextDevi, maxNextDevGroup, maxNextDevDim, colors, noElements, ratios, groups};
	}
	
	
	/*
	 * All Big arrays
	 * For each group finds the group with the minimal deviation of the means.
	 * Returns means, std devs, nearest neighbours, max deviations, mean colours,
	 * group sizes, surface ratios and the groups.
	 */
	public static Object[] calcMinDeviationsB(Object data, boolean transpose, xBigArrLong[] groups, int noDims, int noColorStart, boolean withMeanCol, int[] dims, double[] ratios, xBigArrLong maskIdx){
		// Precondition: data must be an xBigArrFloat2 when transpose is false and an
		// xBigArrFloat[] when transpose is true, because only the matching field is filled and the
		// other stays null.
		xBigArrFloat2 data_b2=null;
		xBigArrFloat[] data_b=null;
		if ( data instanceof xBigArrFloat2 )
			data_b2=(xBigArrFloat2) data;
		else if ( data instanceof xBigArrFloat[] )
			data_b=(xBigArrFloat[]) data;
		
		// number of variables per element
		int nrVariables;
		if (transpose==false)
			nrVariables=data_b2.get(0L).length;
		else
			nrVariables=data_b.length;
		float[][] mean = new float[groups.length][nrVariables];
		float[][] stdDev = new float[groups.length][nrVariables];
		// mean and std dev per group and variable
		if (transpose==false)
			for (int i=0; i<groups.length; i++){
				xBigArrLong f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					xBigArrFloat stat_temp = new xBigArrFloat( f.length );
					for (long ff=0; ff<f.length; ff++)
						stat_temp.plusgleich(ff, data_b2.get( f.get(ff) , ii));
					double[] meanPixelPerFile=stat_temp.meanStdDev();
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		else
			for (int i=0; i<groups.length; i++){
				xBigArrLong f= groups[i];
				for (int ii=0; ii<nrVariables; ii++){
					xBigArrFloat stat_temp = new xBigArrFloat( f.length );
					for (long ff=0; ff<f.length; ff++)
						stat_temp.plusgleich(ff, data_b[ii].get( f.get(ff) ) );
					double[] meanPixelPerFile=stat_temp.meanStdDev();
					mean[i][ii]= (float) meanPixelPerFile[0];
					stdDev[i][ii]= (float) meanPixelPerFile[1];
				}
			}
		// use means -> neighbour
		double[] distNearestNeighbour = new double[ groups.length ];
		Arrays.fill(distNearestNeighbour, Double.MAX_VALUE);
		int[] nearestNeighbour = new int[ groups.length ];
		double[] maxNextDevi = new double[ groups.length ];
		Arrays.fill(maxNextDevi, Double.MAX_VALUE);
		int[] maxNextDevGroup = new int[ groups.length ];
		int[] maxNextDevDim = new int[ groups.length ];
		
		for (int j=0; j<groups.length; j++){
			double[] distances= new double[groups.length];
			double[] maxDevPerFile= new double[groups.length];
			int[] maxDevDimPerFile= new int[groups.length];
			for (int i=0; i<groups.length; i++)
				for (int x=0; x<mean[j].length; x++){
					double diff= mean[j][x] - mean[i][x];
					distances[i] += Math.pow( diff, 2 );
					if (j!=i && Math.abs(diff) > maxDevPerFile[i]){
						maxDevPerFile[i] = Math.abs(diff);
						maxDevDimPerFile[i] = x;
					}
				}
			// pythagoras for each variable deviation from mean
			for (int i=0; i<distances.length; i++)
				distances[i] = Math.sqrt( distances[i] );
			// find min distances
			for (int i=0; i<distances.length; i++){
				if (j!=i && distances[i] < distNearestNeighbour[j] ){
					distNearestNeighbour[j] = distances[i];
					nearestNeighbour[j] = i;
				}
				// get min maxDeviations per group
				if (j!=i && maxDevPerFile[i] < maxNextDevi[j]){
					maxNextDevi[j] = maxDevPerFile[i];
					maxNextDevGroup[j] = i;
					maxNextDevDim[j] = maxDevDimPerFile[i];
				}
			}
		}
		int[] colors=null;
		// mean colour for colour index
		if (withMeanCol == true && noDims == 4){
			colors = new int[groups.length];
			// calc mean of colours of groups
			if (transpose==false)
				for (int i=0; i<groups.length; i++){
					xBigArrLong f= groups[i];
					xBigArrFloat stat_tempR = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempG = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempB = new xBigArrFloat( f.length );
					for (long n=0; n<f.length; n++){
						stat_tempR.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+0));
						stat_tempG.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+1));
						stat_tempB.plusgleich(n, (int) data_b2.get(f.get(n) , noColorStart+2));
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=stat_tempR.meanStdDev();
					double[] meanTempG=stat_tempG.meanStdDev();
					double[] meanTempB=stat_tempB.meanStdDev();
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
			else
				for (int i=0; i<groups.length; i++){
					xBigArrLong f= groups[i];
					xBigArrFloat stat_tempR = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempG = new xBigArrFloat( f.length );
					xBigArrFloat stat_tempB = new xBigArrFloat( f.length );
					for (long n=0; n<f.length; n++){
						stat_tempR.plusgleich(n, (int) data_b[noColorStart+0].get(f.get(n) ));
						stat_tempG.plusgleich(n, (int) data_b[noColorStart+1].get(f.get(n) ));
						stat_tempB.plusgleich(n, (int) data_b[noColorStart+2].get(f.get(n) ));
					}
					// RGB 8bit -> int
					// -> write RGB value in int array
					double[] meanTempR=stat_tempR.meanStdDev();
					double[] meanTempG=stat_tempG.meanStdDev();
					double[] meanTempB=stat_tempB.meanStdDev();
					colors[i] = new Color((int)meanTempR[0], (int)meanTempG[0], (int)meanTempB[0]).getRGB();
				}
		}
		// number of elements
		long[] noElements=new long[ groups.length ];
		for (int i=0; i<groups.length; i++)
			noElements[i] = groups[i].length;
		// surface ratio per group; with given ratios only the last group is computed
		if (dims != null){
			int from=0, to=groups.length-1;
			if (ratios==null)
				ratios=new double[ groups.length ];
			else
				from=to=groups.length-1;
			for( int i=from; i<=to; i++){
				// The cast makes the product of the three sizes a long.
				xBigArrBoolean maski = new xBigArrBoolean( (long) dims[0]*dims[1]*dims[2] );
				xBigArrLong f= groups[i];
				for (long ff=0; ff<f.length; ff++)
					maski.set(maskIdx == null ? f.get(ff) : maskIdx.get(f.get(ff)),true);
				ratios[i] = xClusterImageF.ratioSurfaceB(dims[0], dims[1], dims[2], maski);
			}
		}
		
		// Same layout as calcMinDeviations, except that position 8 holds long counts.
		return new Object[] { mean, stdDev, distNearestNeighbour, nearestNeighbour, maxNextDevi, maxNextDevGroup, maxNextDevDim, colors, noElements, ratios, groups};
	}

	/**
	 * Reorders cluster results by one permutation and adds neighbour and colour summaries. Callers
	 * read the result by position: 0 sortedCut, 1 C, 2 zC, 3 minNeigh, 4 minNeighIx, 5 minMaxDst,
	 * 6 minMaxDstIx, 7 minMaxDstDim, 8 avgCol, 9 clSize, 10 zAR, 11 zIN, 12 clus. Any change to
	 * that order must be made in both variants.
	 */
	public static Object[] sortClustData(String sortClusters, float[][] C, float[][] zC, double[] zAR, int[] zIN, int[][] clus, float[][] prArr, boolean isTP, boolean doColors, int colorMode, int channs) {
		float[] k1=new float[clus.length];
		// The sort key is the Euclidean length of the three centroid values starting at channs, so
		// (3,4,0) gives 5. Otherwise the key is the single value at channs.
		if (colorMode==4) {
			for (int c=0; c<clus.length; c++) {
				int ch=channs;
				k1[c]=(float)Math.sqrt(Math.pow(C[c][ch+0], 2)+Math.pow(C[c][ch+1], 2)+Math.pow(C[c][ch+2], 2));
			}
		} else {
			for (int c=0; c<clus.length; c++)
				k1[c]=(float)C[c][channs];
		}
		//default order is the cluster index, optionally overridden by sortClusters
		int[] sortedCut=new int[clus.length];
		for (int s=0; s<clus.length; s++)
			sortedCut[s]=s;
		if (sortClusters!=null) {
			// If parsing throws, the identity order is kept. Entries are not checked for
			// duplicates, and a shorter list is padded with identity indices, so "2,0" with four
			// clusters gives {2,0,2,3}.
			try {sortedCut=xInputArgs.parseNvariablesInt(sortClusters);}
			catch (Exception e) {}
			if (sortedCut.length<clus.length) {
				int[] sortedCut2=new int[clus.length];
				System.arraycopy(sortedCut, 0, sortedCut2, 0, sortedCut.length);
				for (int s2=sortedCut.length; s2<clus.length; s2++)
					sortedCut2[s2]=s2;
				sortedCut=sortedCut2;
			}
			if (sortClusters.charAt(0)=='m')//sort by mean
				sortedCut=xSort.sort(k1);
			else if (sortClusters.charAt(0)=='s')//sort by size
			{
				int[] sortedCut3=new int[clus.length];
				for (int ss=0; ss<clus.length; ss++)
					sortedCut3[ss]=clus[ss].length;
				// The same array first holds the sizes and is then overwritten by the order.
				sortedCut3=xSort.sort(sortedCut3);
				sortedCut=new int[sortedCut3.length];
				// This reverses the order returned by xSort.sort, so size mode runs opposite to
				// mean mode.
				for (int s4=0; s4<sortedCut.length; s4++)
					sortedCut[s4]=sortedCut3[sortedCut.length-1-s4];
			}
		}
		// Indices past the last cluster are clamped to it, and entries beyond clus.length are
		// ignored.
		for (int s3=0; s3<clus.length; s3++)
			if (sortedCut[s3]>=clus.length) sortedCut[s3]=clus.length-1;
		// Every parallel array is permuted with the same sortedCut, so index s names the same
		// cluster in all outputs. zC must be non-null. zAR and zIN are optional and come back null
		// when passed null.
		int[][] cluss=new int[clus.length][];
		for (int s6=0; s6<clus.length; s6++)
			cluss[s6]=clus[sortedCut[s6]];
		clus=cluss;
		float[][] cents1=new float[cluss.length][];
		for (int s7=0; s7<cluss.length; s7++)
			cents1[s7]=C[sortedCut[s7]];
		C=cents1;
		float[][] newZC=new float[cluss.length][];
		for (int cc=0; cc<cluss.length; cc++)
			newZC[cc]=zC[sortedCut[cc]];
		zC=newZC;
		if (zAR!=null) {
			double[] newAR=new double[cluss.length];
			for (int aa=0; aa<cluss.length; aa++)
				newAR[aa]=zAR[sortedCut[aa]];
			zAR=newAR;
		}
		if (zIN!=null) {
			int[] newIN=new int[cluss.length];
			for (int i2=0; i2<cluss.length; i2++)
				newIN[i2]=zIN[sortedCut[i2]];
			zIN=newIN;
		}
		double[] minNeigh=new double[cluss.length];
		// With a single cluster no other centroid exists, so minNeigh and minMaxDst stay
		// Double.MAX_VALUE and their index arrays stay 0.
		Arrays.fill(minNeigh, Double.MAX_VALUE);
		int[] minNeighIx=new int[cluss.length];
		double[] minMaxDst=new double[cluss.length];
		Arrays.fill(minMaxDst, Double.MAX_VALUE);
		int[] minMaxDstIx=new int[cluss.length];
		// For each cluster this keeps two nearest neighbours among the other centroids. minNeigh
		// holds the Euclidean distance; minMaxDst holds the smallest, over the other clusters, of
		// the largest single-coordinate gap. For example, with C0=(0,0), C1=(3,1) and C2=(1,5),
		// cluster 0 gets minNeigh=sqrt(10)≈3.16 with Ix 1, and minMaxDst=3 with Ix 1 and Dim 0.
		int[] minMaxDstDim=new int[C.length];
		for (int cc=0; cc<cluss.length; cc++) {
			double[] dsts=new double[cluss.length];
			double[] minMaxDst2=new double[cluss.length];
			int[] minMaxDstDim2=new int[cluss.length];
			for (int cc2=0; cc2<cluss.length; cc2++) {
				// Each centroid compared must have at least C[cc].length values.
				for (int cc3=0; cc3<C[cc].length; cc3++) {
					double diff=(C[cc][cc3]-C[cc2][cc3]);
					dsts[cc2]+=Math.pow(diff, 2);
					if (cc!=cc2 && Math.abs(diff)>minMaxDst2[cc2]) {
						minMaxDst2[cc2]=Math.abs(diff);
						minMaxDstDim2[cc2]=cc3;
					}
				}
				dsts[cc2]=Math.sqrt(dsts[cc2]);
			}
			for (int cc2=0; cc2<cluss.length; cc2++) {
				if (cc!=cc2 && dsts[cc2]<minNeigh[cc]) {
					minNeigh[cc]=dsts[cc2];
					minNeighIx[cc]=cc2;
				}
				if (cc!=cc2 && minMaxDst2[cc2]<minMaxDst[cc]) {
					minMaxDst[cc]=minMaxDst2[cc2];
					minMaxDstIx[cc]=cc2;
					minMaxDstDim[cc]=minMaxDstDim2[cc2];
				}
			}
		}
		int[] avgCol=null;
		// Colours are built only for three-channel data. In every other case avgCol is returned as
		// null.
		if (doColors && colorMode==4) {
			//extract average color of each cluster
			avgCol=new int[cluss.length];
			// When isTP is false, prArr is indexed [pixel][channel]. When it is true, prArr is
			// indexed [channel][pixel].
			if (!isTP) {
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					int[] clust=cluss[c];
					//for each site in that cluster
					float[] rs=new float[clust.length];
					float[] gs=new float[clust.length];
					float[] bs=new float[clust.length];
					for (int cl=0; cl<clust.length; cl++) {
						// Channel values are truncated to int before averaging, and the means are
						// truncated again. Color rejects components outside 0..255.
						rs[cl]+=(int)prArr[clust[cl]][channs+0];
						gs[cl]+=(int)prArr[clust[cl]][channs+1];
						bs[cl]+=(int)prArr[clust[cl]][channs+2];
					}
					double[] meanR=xStatistics.meanStdDev(rs);
					double[] meanG=xStatistics.meanStdDev(gs);
					double[] meanB=xStatistics.meanStdDev(bs);
					avgCol[c]=new Color((int)meanR[0], (int)meanG[0], (int)meanB[0]).getRGB();
				}
			} else
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					int[] clust=cluss[c];
					//for each site in that cluster
					float[] rs=new float[clust.length];
					float[] gs=new float[clust.length];
					float[] bs=new float[clust.length];
					for (int cl=0; cl<clust.length; cl++) {
						rs[cl]+=(int)prArr[channs+0][clust[cl]];
						gs[cl]+=(int)prArr[channs+1][clust[cl]];
						bs[cl]+=(int)prArr[channs+2][clust[cl]];
					}
					double[] meanR=xStatistics.meanStdDev(rs);
					double[] meanG=xStatistics.meanStdDev(gs);
					double[] meanB=xStatistics.meanStdDev(bs);
					avgCol[c]=new Color((int)meanR[0], (int)meanG[0], (int)meanB[0]).getRGB();
				}
		}
		int[] clSize=new int[cluss.length];
		for (int s=0; s<cluss.length; s++)
			clSize[s]=cluss[s].length;
		return new Object[] {sortedCut, C, zC, minNeigh, minNeighIx, minMaxDst, minMaxDstIx, minMaxDstDim, avgCol, clSize, zAR, zIN, clus};
	}
	/**
	 * This is the same contract as sortClustData, using long-indexed cluster members. clSize here
	 * is a long[].
	 */
	public static Object[] sortClustDataB(String sortClusters, float[][] C, float[][] zC, double[] zAR, int[] zIN, xBigArrLong[] clus, Object prArr, boolean isTP, boolean doColors, int colorMode, int channs) {
		xBigArrFloat2 prArr2=null;
		xBigArrFloat[] prArr3=null;
		// A non-TP call needs an xBigArrFloat2 and a TP call needs an xBigArrFloat[]. With any
		// other type the matching reference stays null.
		if (prArr instanceof xBigArrFloat2)
			prArr2=(xBigArrFloat2)prArr;
		else if (prArr instanceof xBigArrFloat[])
			prArr3=(xBigArrFloat[])prArr;
		float[] k1=new float[clus.length];
		if (colorMode==4) {
			for (int c=0; c<clus.length; c++) {
				int ch=channs;
				k1[c]=(float)Math.sqrt(Math.pow(C[c][ch+0], 2)+Math.pow(C[c][ch+1], 2)+Math.pow(C[c][ch+2], 2));
			}
		} else {
			for (int c=0; c<clus.length; c++)
				k1[c]=(float)C[c][channs];
		}
		//default order is the cluster index, optionally overridden by sortClusters
		int[] sortedCut=new int[clus.length];
		for (int s=0; s<clus.length; s++)
			sortedCut[s]=s;
		if (sortClusters!=null) {
			try {sortedCut=xInputArgs.parseNvariablesInt(sortClusters);}
			catch (Exception e) {}
			if (sortedCut.length<clus.length) {
				int[] sortedCut2=new int[clus.length];
				System.arraycopy(sortedCut, 0, sortedCut2, 0, sortedCut.length);
				for (int s2=sortedCut.length; s2<clus.length; s2++)
					sortedCut2[s2]=s2;
				sortedCut=sortedCut2;
			}
			if (sortClusters.charAt(0)=='m')//sort by mean
				sortedCut=xSort.sort(k1);
			else if (sortClusters.charAt(0)=='s')//sort by size
			{
				long[] sortedCut3=new long[clus.length];
				for (int ss=0; ss<clus.length; ss++)
					sortedCut3[ss]=clus[ss].length;
				int[] sortedCutI=xSort.sort(sortedCut3);
				sortedCut=new int[sortedCut3.length];
				for (int s4=0; s4<sortedCut.length; s4++)
					sortedCut[s4]=sortedCutI[sortedCut.length-1-s4];
			}
		}
		for (int s3=0; s3<clus.length; s3++)
			if (sortedCut[s3]>=clus.length) sortedCut[s3]=clus.length-1;
		xBigArrLong[] cluss=new xBigArrLong[clus.length];
		for (int s6=0; s6<clus.length; s6++)
			cluss[s6]=clus[sortedCut[s6]];
		clus=cluss;
		float[][] cents1=new float[cluss.length][];
		for (int s7=0; s7<cluss.length; s7++)
			cents1[s7]=C[sortedCut[s7]];
		C=cents1;
		float[][] newZC=new float[cluss.length][];
		for (int cc=0; cc<cluss.length; cc++)
			newZC[cc]=zC[sortedCut[cc]];
		zC=newZC;
		if (zAR!=null) {
			double[] newAR=new double[cluss.length];
			for (int aa=0; aa<cluss.length; aa++)
				newAR[aa]=zAR[sortedCut[aa]];
			zAR=newAR;
		}
		if (zIN!=null) {
			int[] newIN=new int[cluss.length];
			for (int i2=0; i2<cluss.length; i2++)
				newIN[i2]=zIN[sortedCut[i2]];
			zIN=newIN;
		}
		double[] minNeigh=new double[cluss.length];
		Arrays.fill(minNeigh, Double.MAX_VALUE);
		int[] minNeighIx=new int[cluss.length];
		double[] minMaxDst=new double[cluss.length];
		Arrays.fill(minMaxDst, Double.MAX_VALUE);
		int[] minMaxDstIx=new int[cluss.length];
		int[] minMaxDstDim=new int[C.length];
		for (int cc=0; cc<cluss.length; cc++) {
			double[] dsts=new double[cluss.length];
			double[] minMaxDst2=new double[cluss.length];
			int[] minMaxDstDim2=new int[cluss.length];
			for (int cc2=0; cc2<cluss.length; cc2++) {
				for (int cc3=0; cc3<C[cc].length; cc3++) {
					double diff=(C[cc][cc3]-C[cc2][cc3]);
					dsts[cc2]+=Math.pow(diff, 2);
					if (cc!=cc2 && Math.abs(diff)>minMaxDst2[cc2]) {
						minMaxDst2[cc2]=Math.abs(diff);
						minMaxDstDim2[cc2]=cc3;
					}
				}
				dsts[cc2]=Math.sqrt(dsts[cc2]);
			}
			for (int cc2=0; cc2<cluss.length; cc2++) {
				if (cc!=cc2 && dsts[cc2]<minNeigh[cc]) {
					minNeigh[cc]=dsts[cc2];
					minNeighIx[cc]=cc2;
				}
				if (cc!=cc2 && minMaxDst2[cc2]<minMaxDst[cc]) {
					minMaxDst[cc]=minMaxDst2[cc2];
					minMaxDstIx[cc]=cc2;
					minMaxDstDim[cc]=minMaxDstDim2[cc2];
				}
			}
		}
		int[] avgCol=null;
		if (doColors && colorMode==4) {
			//extract average color of each cluster
			avgCol=new int[cluss.length];
			if (!isTP) {
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					xBigArrLong bal=cluss[c];
					//for each site in that cluster
					xBigArrFloat rs=new xBigArrFloat(bal.length);
					xBigArrFloat gs=new xBigArrFloat(bal.length);
					xBigArrFloat bs=new xBigArrFloat(bal.length);
					for (long cl=0; cl<bal.length; cl++) {
						rs.set(cl, rs.get(cl)+(int)prArr2.get(bal.get(cl), channs+0));
						gs.set(cl, gs.get(cl)+(int)prArr2.get(bal.get(cl), channs+1));
						bs.set(cl, bs.get(cl)+(int)prArr2.get(bal.get(cl), channs+2));
					}
					double meanR=rs.mean();
					double meanG=gs.mean();
					double meanB=bs.mean();
					avgCol[c]=new Color((int)meanR, (int)meanG, (int)meanB).getRGB();
				}
			} else
				for (int c=0; c<cluss.length; c++) {//once for each cluster
					xBigArrLong bal=cluss[c];
					//for each site in that cluster
					xBigArrFloat rs=new xBigArrFloat(bal.length);
					xBigArrFloat gs=new xBigArrFloat(bal.length);
					xBigArrFloat bs=new xBigArrFloat(bal.length);
					for (long cl=0; cl<bal.length; cl++) {
						rs.set(cl, rs.get(cl)+(int)prArr3[channs+0].get(bal.get(cl)));
						gs.set(cl, gs.get(cl)+(int)prArr3[channs+1].get(bal.get(cl)));
						bs.set(cl, bs.get(cl)+(int)prArr3[channs+2].get(bal.get(cl)));
					}
					double meanR=rs.mean();
					double meanG=gs.mean();
					double meanB=bs.mean();
					avgCol[c]=new Color((int)meanR, (int)meanG, (int)meanB).getRGB();
				}
		}
		long[] clSize=new long[cluss.length];
		for (int s=0; s<cluss.length; s++)
			clSize[s]=cluss[s].length;
		return new Object[] {sortedCut, C, zC, minNeigh, minNeighIx, minMaxDst, minMaxDstIx, minMaxDstDim, avgCol, clSize, zAR, zIN, clus};
	}
	
	/**
	 * Returns the fraction of the region pixels which are exposed to the exterior.
	 */
	public static double ratioSurface(int imageWidth, int imageHeight, int slices, boolean[] whichRegPx) {
		//cluster surfaces
		int nr_rp=0;
		int exterior=0;
		if (slices==1) {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			for (int i=0, y=0; y<imageHeight; y++)
				for (int x=0; x<imageWidth; x++, i++)
					if (whichRegPx[i]) {//for all region pixels
						nr_rp++;
						boolean extProb=false;
						// The scan stops at the first outside neighbour, because one is enough to
						// count the pixel.
						for (int cn=0; !extProb && cn<neighbours.length; cn++) {
							// Without this bounds check, the flat offset would wrap to the
							// adjacent row; for example, x=0 with ne_x=-1 would read the last
							// pixel of the previous row.
							if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight) {//if the neighbour is in the image
								if (!whichRegPx[i+neighbours[cn]])
									extProb=true;
							}
						}
						if (extProb)
							exterior++;
					}
		} else {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight, slices);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			int[] ne_z=(int[])neigOF[3];
			for (int i=0, z=0; z<slices; z++)
				for (int y=0; y<imageHeight; y++)
					for (int x=0; x<imageWidth; x++, i++)
						if (whichRegPx[i]) {//for all region pixels
							nr_rp++;
							boolean extProb=false;
							for (int cn=0; !extProb && cn<neighbours.length; cn++) {
								if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight &&
										0<=z+ne_z[cn] && z+ne_z[cn]<slices) {//if the neighbour is in the image
									if (!whichRegPx[i+neighbours[cn]])
										extProb=true;
								}
							}
							if (extProb)
								exterior++;
						}
		}
		return (double)exterior/(double)nr_rp;
	}
	/**
	 * Returns the fraction of the region pixels which are exposed to the exterior.
	 */
	public static double ratioSurfaceB(int imageWidth, int imageHeight, int slices, xBigArrBoolean whichRegPx2) {
		//cluster surfaces
		int nr_rp=0;
		int exterior=0;
		if (slices==1) {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			for (long i=0, y=0; y<imageHeight; y++)
				for (long x=0; x<imageWidth; x++, i++)
					if (whichRegPx2.get(i)) {//for all region pixels
						nr_rp++;
						boolean extProb=false;
						for (int cn=0; !extProb && cn<neighbours.length; cn++) {
							if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight) {//if the neighbour is in the image
								if (!whichRegPx2.get(i+neighbours[cn]))
									extProb=true;
							}
						}
						if (extProb)
							exterior++;
					}
		} else {
			Object[] neigOF=createNeighbours(imageWidth, imageHeight, slices);
			int[] neighbours=(int[])neigOF[0];
			int[] ne_x=(int[])neigOF[1];
			int[] ne_y=(int[])neigOF[2];
			int[] ne_z=(int[])neigOF[3];
			for (long i=0, z=0; z<slices; z++)
				for (long y=0; y<imageHeight; y++)
					for (long x=0; x<imageWidth; x++, i++)
						if (whichRegPx2.get(i)) {//for all region pixels
							nr_rp++;
							boolean extProb=false;
							for (int cn=0; !extProb && cn<neighbours.length; cn++) {
								if (0<=x+ne_x[cn] && x+ne_x[cn]<imageWidth && 0<=y+ne_y[cn] && y+ne_y[cn]<imageHeight &&
										0<=z+ne_z[cn] && z+ne_z[cn]<slices) {//if the neighbour is in the image
									if (!whichRegPx2.get(i+neighbours[cn]))
										extProb=true;
								}
							}
							if (extProb)
								exterior++;
						}
		}
		return (double)exterior/(double)nr_rp;
	}
	
	/**
	 * Builds the 4-connected offsets in the order up, left, right, down. With width 10 the offsets
	 * are {-10,-1,1,10}.
	 */
	public static Object[] createNeighbours(int imageWidth, int imageHeight) {
		int[] ne_x=new int[4];
		int[] ne_y=new int[4];
		for (int i=0, nn=-1; nn<=1; nn++)
			for (int ne=-1; ne<=1; ne++)
				if (Math.abs(ne)+Math.abs(nn)==1) {//exclude the corner neighbours for regional surface detection
					ne_x[i]=ne;
					ne_y[i]=nn;
					i++;
				}
		int[] neighbours=new int[ne_x.length];
		for (int i=0; i<neighbours.length; i++)
			neighbours[i]=ne_x[i]+ne_y[i]*imageWidth;
		return new Object[] {neighbours, ne_x, ne_y};
	}
	/**
	 * Builds the 6 face neighbours. With width 10 and height 5 the offsets are
	 * {-50,-10,-1,1,10,50}.
	 */
	public static Object[] createNeighbours(int imageWidth, int imageHeight, int slices) {
		int[] ne_x=new int[6];
		int[] ne_y=new int[6];
		int[] ne_z=new int[6];
		for (int i=0, sl=-1; sl<=1; sl++)
			for (int nn=-1; nn<=1; nn++)
				for (int ne=-1; ne<=1; ne++)
					if (Math.abs(ne)+Math.abs(nn)+Math.abs(sl)==1) {//exclude the corner neighbours for regional surface detection
						ne_x[i]=ne;
						ne_y[i]=nn;
						ne_z[i]=sl;
						i++;
					}
		int[] neighbours=new int[ne_x.length];
		for (int i=0; i<neighbours.length; i++)
			neighbours[i]=ne_x[i]+ne_y[i]*imageWidth+ne_z[i]*imageWidth*imageHeight;
		return new Object[] {neighbours, ne_x, ne_y, ne_z};
	}
	public void kmeansMessage(String mess) {
		if (doLog)
			ps.println(mess);
	}

	////////////////////////////////////////////////////////////////////////
	//
	// KMEANSLISTENER
	//
	////////////////////////////////////////////////////////////////////////

	/**
	 *  Method called when the K-Means method completes successfully.
	 *  @param clustL the clusters as floats
	 *  @param processTime the processing time in ms
	 */
	public void kmeansComplete(ClusterF[] clustL, long processTime)
	{
		if(doLog) {
			ps.println("K-Means complete: processing time (ms) = "+processTime);
			ps.println("Number of clusters: "+clustL.length);
		}
		cleanupAfterKMeans();
	}
	/**
	 *  Method called when the K-Means method completes successfully.
	 *  @param clustL the clusters as bytes
	 *  @param processTime the processing time in ms
	 */
	public void kmeansComplete(ClusterFB[] clustL, long processTime)
	{
		if(doLog) {
			ps.println("K-Means complete: processing time (ms) = "+processTime);
			ps.println("Number of clusters: "+clustL.length);
		}
		cleanupAfterKMeans();
	}
	/**
	 *  Detaches from the K-Means object once it has finished.
	 */
	private void cleanupAfterKMeans()
	{
		//free up memory from the KMeans object
		if(mKMeans != null) {
			// The listener is removed before the reference is dropped, so the K-Means object no
			// longer calls back into this instance.
			mKMeans.removeKMeansListener(this);
			mKMeans = null;
		}
	}
	/**
	 *  Method called if an error occurs in the K-Means method.
	 *  @param t the error
	 */
	public void kmeansError(Throwable t)
	{
		// Detaches first, so the K-Means object is released even when the error output below
		// fails.
		cleanupAfterKMeans();

		//use a special message for insufficient memory
		if(t instanceof InsufficientMemoryException) {
			ps.println("K-Means aborted because of insufficient memory.");
			ps.println("Insufficient memory is available.  Try reducing the \n" +
							"number of coordinates and/or the number of clusters.");
		} else {
			//print stack trace for real errors
			Throwable t1 = t;
			StringWriter sw = new StringWriter();
			// The stack trace is captured into a string so it goes to ps rather than to standard
			// error.
			t1.printStackTrace(new PrintWriter(sw));
			ps.println(sw.toString());
		}
	}

	// Methods that produce information strings
	////////////////////////////////////////////////////////////////////////
	/**
	 * Method that can be called to get information as a large string
	 *
	 * @param surf_vol 		whether the clustering was done with image volumes instead of single images
	 * @param countsObj 	the counts for the clusters
	 * @param ratSurf   	the surface ratio for each cluster
	 * @param meanVals  	the mean values for each image in each cluster
	 * @param stdVals   	the std dev values for each image in each cluster
	 * @param imageNames 	the names of the images
	 * @param weights   	the weights for the images
	 * @param refImageNum 	the index of the main image for clustering
	 * @param minDiffTot 	the total minimun difference
	 * @param minDiffTotClust the cluster for the total minimun difference
	 * @param minDiffMax 	the maximum minimun difference
	 * @param minDiffMaxClust the cluster for the maximum minimun difference
	 * @param minDiffMaxImage the image for the maximum minimun difference
	 * @param kmethod 		the clustering method as a string
	 * @param clusterNames 	the names of the clusters
	 * @param groupNames 	the names for the groups of images
	 * @param colors the colors
	 * @param precision the precision to use when printing values
	 * @param cs whether to use the compact one line per cluster format
	 * @return the info string
	 */
	public static String infoStr(boolean surf_vol,
								 Object countsObj,
								 double[] ratSurf,
								 float[][] meanVals,
								 float[][] stdVals,
								 String[] imageNames,
								 float[] weights,
								 int refImageNum,
								 double[] minDiffTot,
								 int[] minDiffTotClust,
								 double[] minDiffMax,
								 int[] minDiffMaxClust,
								 int[] minDiffMaxImage,
								 String kmethod,
								 String[] clusterNames,
								 String[] groupNames,
								 int[] colors,
								 int precision,
								 boolean cs)
	{
		//get counts in a long array
		long[] countsL = null;
		// Counts must be an int[] or long[]. Int counts are widened to long so both share one
		// path.
		if(countsObj instanceof int[]) {
			int[] counts = (int[])countsObj;
			countsL = new long[counts.length];
			for(int i=0; i<countsL.length; i++) {
				countsL[i] = counts[i];
			}
		} else if(countsObj instanceof long[]) {
			countsL = (long[])countsObj;
		}

		//copy and scale ratSurf to percent
		double[] ratSurf2 = new double[ratSurf.length];
		// Works on a copy so scaling to percent leaves the caller's array unchanged.
		System.arraycopy(ratSurf, 0, ratSurf2, 0, ratSurf.length);
		ratSurf = ratSurf2;
		for(int i=0; i<ratSurf.length; i++) {
			ratSurf[i] *= 100;
		}

		//get max values to figure out how long numbers/strings are
		long counts_max = 1;
		double ratSurf_max = 1;
		double minDiffTot_max = 1;
		int minDiffTotClust_max = 1;
		double minDiffMax_max = 1;
		int minDiffMaxClust_max = 1;
		int minDiffMaxImage_max = 1;
		double meanVal_max = 1;
		double stdVal_max = 1;
		// Every per-cluster array is indexed up to the number of counts, so each must be at least
		// that long. stdVals[i] must be as long as meanVals[i].
		for(int i=0; i<countsL.length; i++) {
			counts_max = (countsL[i]>counts_max ? countsL[i] : counts_max);
			ratSurf_max = (ratSurf[i]>ratSurf_max ? ratSurf[i] : ratSurf_max);
			minDiffTot_max = (minDiffTot[i]>minDiffTot_max ? minDiffTot[i] : minDiffTot_max);
			minDiffTotClust_max = (minDiffTotClust[i]>minDiffTotClust_max ? minDiffTotClust[i] : minDiffTotClust_max);
			minDiffMax_max = (minDiffMax[i]>minDiffMax_max ? minDiffMax[i] : minDiffMax_max);
			minDiffMaxClust_max = (minDiffMaxClust[i]>minDiffMaxClust_max ? minDiffMaxClust[i] : minDiffMaxClust_max);
			minDiffMaxImage_max = (minDiffMaxImage[i]>minDiffMaxImage_max ? minDiffMaxImage[i] : minDiffMaxImage_max);

			for(int j=0; j<meanVals[i].length; j++) {
				meanVal_max = (Math.abs(meanVals[i][j])>meanVal_max ? Math.abs(meanVals[i][j]) : meanVal_max);
				stdVal_max = (Math.abs(stdVals[i][j])>stdVal_max ? Math.abs(stdVals[i][j]) : stdVal_max);
			}
		}

		//get the number of digits needed for the numbers
		int clusters_digits = (int)Math.ceil(Math.log(countsL.length+0.0001)/Math.log(10))+1;
		int clusters_len = 0;
		if(clusterNames != null) {
			for(int i=0; i<clusterNames.length; i++) {
				clusters_len = (clusterNames[i].length()>clusters_len ? clusterNames[i].length() : clusters_len);
			}
		}
		int counts_digits = (int)Math.ceil(Math.log(counts_max+0.0001)/Math.log(10))+1;
		int ratSurf_digits = (int)Math.ceil(Math.log(ratSurf_max+0.0001)/Math.log(10))+1;
		int minDiffTot_digits = (int)Math.ceil(Math.log(minDiffTot_max+0.0001)/Math.log(10))+1;
		int minDiffTotClust_digits = (int)Math.ceil(Math.log(minDiffTotClust_max+0.0001)/Math.log(10))+1;
		int minDiffMax_digits = (int)Math.ceil(Math.log(minDiffMax_max+0.0001)/Math.log(10))+1;
		int minDiffMaxClust_digits = (int)Math.ceil(Math.log(minDiffMaxClust_max+0.0001)/Math.log(10))+1;
		int minDiffMaxImage_digits = (int)Math.ceil(Math.log(minDiffMaxImage_max+0.0001)/Math.log(10))+1;
		int meanVal_digits = (int)Math.ceil(Math.log(meanVal_max+0.0001)/Math.log(10))+1;
		int stdVal_digits = (int)Math.ceil(Math.log(stdVal_max+0.0001)/Math.log(10))+1;

		//compute num images
		int numImages=0;
		// Empty image names are dropped. Weights and group names below are indexed by position
		// among the non-empty names, not by the original index.
		for(int i=0; i<imageNames.length; i++) {
			if(imageNames[i].length() > 0) {
				numImages++;
			}
		}
		String[] imageNames2 = new String[numImages];
		int ptr = 0;
		for(int i=0; i<imageNames.length; i++) {
			if(imageNames[i].length() > 0) {
				imageNames2[ptr++] = imageNames[i];
			}
		}

		//print it out in "multiple lines per cluster" format
		String infoStr = "";
		if(!cs) {
			infoStr += "Clustering with "+kmethod+"\n\n";
			if(!surf_vol) {
				infoStr += "Single images:\n";
			} else {
				infoStr += "Image volumes:\n";
			}
			infoStr += imageNames[refImageNum]+"\n";
			// Zero-pad width for image indices, with no extra margin digit. For example, 12 images
			// gives "%02d".
			int iiLen = (int)Math.ceil(Math.log(imageNames2.length+0.0001)/Math.log(10));
			for(int i=0; i<imageNames2.length; i++) {
				// Group names label only the first groupNames.length images. Later ones print
				// without a group.
				if(groupNames != null && i<groupNames.length) {
					infoStr += xFormat.sprintf("%0"+iiLen+"d - %s - %s, weight %f\n",
										new xParam().put(i).put(groupNames[i]).put(imageNames2[i]).put(weights[i]));
				} else {
					infoStr += xFormat.sprintf("%0"+iiLen+"d - %s, weight %f\n",
										new xParam().put(i).put(imageNames2[i]).put(weights[i]));
				}
			}
			infoStr += "\n";
			infoStr += "Main data for clustering: ";
			infoStr += imageNames[refImageNum]+"\n\n";

			String prtStr = "";
			if(clusterNames == null) { prtStr = "No.%"+clusters_digits+"d    mean (std):"; }
			else { prtStr = "No.%"+clusters_digits+"d %"+clusters_len+"s:    mean (std):"; }
			String prtStr3 = "    # pixels:%"+counts_digits+"d";
			String prtStr4 = "";
			String prtStr5 = "";
			String prtStr6 = "";
			if(precision < 0) {
				// With a negative precision, values use a fixed width of 9 and give the integer
				// part's digits back to the decimals. For example, ratSurf_max 45.3 gives 3
				// digits, so the format is "%9.5f".
				prtStr4 = "    ratSurfProc:%9."+(8-ratSurf_digits)+"f";
				prtStr5 = "    minDiffTot:%9."+(8-minDiffTot_digits)+"f (@clust%"+minDiffTotClust_digits+"d)";
				prtStr6 = "    minDiffMax:%9."+(8-minDiffMax_digits)+"f (@clust%"+minDiffMaxClust_digits+"d,"+" @ima%"+minDiffMaxImage_digits+"d)";
			} else {
				// Width is integer digits plus the point plus the decimals. For example, 3 digits
				// at precision 2 gives "%6.2f".
				prtStr4 = "    ratSurfProc:%"+(ratSurf_digits+1+precision)+"."+precision+"f";
				prtStr5 = "    minDiffTot:%"+(minDiffTot_digits+1+precision)+"."+precision+"f (@clust%"+minDiffTotClust_digits+"d)";
				prtStr6 = "    minDiffMax:%"+(minDiffMax_digits+1+precision)+"."+precision+"f (@clust%"+minDiffMaxClust_digits+"d,"+" @ima%"+minDiffMaxImage_digits+"d)";
			}

			String prtStr2 = "";
			if(precision < 0) {
				prtStr2 = "%9."+(8-meanVal_digits)+"f (%9."+(8-stdVal_digits)+"f)  ";
			} else {
				prtStr2 = "%"+(meanVal_digits+1+precision)+"."+precision+"f (%"+(stdVal_digits+1+precision)+"."+precision+"f)  ";
			}

			int clust_len = 0;
			// The cluster label width is measured on a sample so the header's leading blanks line
			// up with the rows.
			if(clusterNames == null) { clust_len = xFormat.sprintf(prtStr, new xParam().put(0)).length(); }
			else { clust_len = xFormat.sprintf(prtStr, new xParam().put(0).put(" ")).length(); }
			// Cell width is measured from the first cell, so at least one cluster with at least
			// one image value is required.
			int mean_std_len = xFormat.sprintf(prtStr2, new xParam().put(meanVals[0][0]).put(stdVals[0][0])).length();

			String blanks = "                                                        ";
			blanks = blanks.substring(0, clust_len);
			if(groupNames != null) {
				int iiGroup=0;
				for(int i=0; i<imageNames.length; i++) {
					// Each header cell is a space plus the name padded or cut to mean_std_len-1,
					// so it is exactly as wide as one formatted value column. The group index
					// advances only on non-empty image names.
					if(iiGroup < groupNames.length && imageNames[i].length() > 0) { blanks += " "+(groupNames[iiGroup++]+"                                ").substring(0, mean_std_len-1); }
					else { blanks += " "+"                                ".substring(0, mean_std_len-1); }
				}
			} else {
				for(int i=0; i<imageNames.length; i++) {
					blanks += " "+(imageNames[i]+"                                ").substring(0, mean_std_len-1);
				}
			}
			infoStr += blanks+"\n";

			for(int i=0; i<countsL.length; i++) {
				if(clusterNames == null) { infoStr += xFormat.sprintf(prtStr, new xParam().put(i)); }
				else { infoStr += xFormat.sprintf(prtStr, new xParam().put(i).put(clusterNames[i])); }
				String meansStr = "";
				for(int j=0; j<meanVals[i].length; j++) {
					meansStr += xFormat.sprintf(prtStr2, new xParam().put(meanVals[i][j]).put(stdVals[i][j]));
				}
				infoStr += meansStr + xFormat.sprintf(prtStr3, new xParam().put(countsL[i]));

				if(ratSurf[i] == Float.MAX_VALUE) { infoStr += "    ratSurfProc: NaN"; }
				else { infoStr += xFormat.sprintf(prtStr4, new xParam().put(ratSurf[i])); }
				// Double.MAX_VALUE marks a missing value. It is printed as NaN at cluster 0
				// instead of being formatted.
				if(minDiffTot[i] == Double.MAX_VALUE) { infoStr += "    minDiffTot: NaN (@clust 0)"; }
				else { infoStr += xFormat.sprintf(prtStr5, new xParam().put(minDiffTot[i]).put(minDiffTotClust[i])); }
				if(minDiffMax[i] == Double.MAX_VALUE) { infoStr += "    minDiffMax: NaN (@clust 0)"; }
				else { infoStr += xFormat.sprintf(prtStr6, new xParam().put(minDiffMax[i]).put(minDiffMaxClust[i]).put(minDiffMaxImage[i])); }
				if(colors != null) {
					Color c = new Color(colors[i]);
					String color_prt = "    color:%4d,%4d,%4d";
					infoStr += xFormat.sprintf(color_prt+"\n", new xParam().put(c.getRed()).put(c.getGreen()).put(c.getBlue()));
				}
			}

		//compact format, one line per cluster
		} else {
			String prtStr = "";
			if(clusterNames == null) {
				// counts_digits carries one extra digit of margin, so subtracting one zero-pads to
				// the count's own width. For example, counts_max 250 gives 4, so the format is
				// "%03d".
				if(colors != null) { prtStr = "pix%0"+(counts_digits-1)+"d_%s"; }
				else { prtStr = "pix%0"+(counts_digits-1)+"d"; }
			} else { prtStr =  "%"+clusters_len+"s"; }

			String prtStr2 = "";
			if(precision < 0) {
				prtStr2 = "%9."+(8-meanVal_digits)+"f  ";
			} else {
				prtStr2 = "%"+(meanVal_digits+1+precision)+"."+precision+"f  ";
			}

			int clust_len = 0;
			if(clusterNames == null) {
				if(colors == null) {
					clust_len = xFormat.sprintf(prtStr, new xParam().put(counts_max)).length();
				} else {
					// "000000" stands in for the six-digit hex color, so the measured width
					// matches the real rows.
					clust_len = xFormat.sprintf(prtStr, new xParam().put(counts_max).put("000000")).length();
				}
			} else {
				clust_len = xFormat.sprintf(prtStr, new xParam().put(" ")).length();
			}
			int mean_std_len = xFormat.sprintf(prtStr2, new xParam().put(meanVals[0][0])).length();

			// The header starts with '#', so it is one character longer than the cluster column.
			String blanks = "#                                                        ";
			blanks = blanks.substring(0, clust_len+1);
			if(groupNames != null) {
				int iiGroup=0;
				for(int i=0; i<imageNames.length; i++) {
					if(iiGroup < groupNames.length && imageNames[i].length() > 0) { blanks += " "+(groupNames[iiGroup++]+"                                ").substring(0, mean_std_len-1); }
					else { blanks += " "+"                                ".substring(0, mean_std_len-1); }
				}
			} else {
				for(int i=0; i<imageNames.length; i++) {
					blanks += " "+(imageNames[i]+"                                ").substring(0, mean_std_len-1);
				}
			}
			//collapse runs of spaces in the header line
			String blanks2 = blanks;
			// Runs of spaces are collapsed one at a time, giving a single-spaced list of names.
			// The aligned version follows on the next line.
			while(blanks2.indexOf("  ") >= 0) {
				blanks2 = blanks2.substring(0, blanks2.indexOf("  ")) + blanks2.substring(blanks2.indexOf("  ")+1);
			}
			infoStr += blanks2+"\n";
			infoStr += blanks+"\n";

			for(int i=0; i<countsL.length; i++) {
				if(clusterNames == null) {
					if(colors != null) {
						// An opaque color's ARGB int is RGB minus 2^24, so adding 2^24 gives the
						// plain RGB value as a non-negative decimal string for base conversion.
						// For example, opaque red (0xFFFF0000) becomes 16711680, which is ff0000.
						String str = ""+((int)Math.pow(2, 24)+colors[i]);
						// Padding with six zeros and keeping the last six hex digits yields a
						// fixed six-digit code. This also drops the seventh digit that appears
						// when the alpha bits are zero.
						str = "000000"+xConvertBase.xConvertBaseN(str, 10, 16);
						str = str.substring(str.length()-6);
						infoStr += xFormat.sprintf(prtStr, new xParam().put(countsL[i]).put(str));
					} else {
						infoStr += xFormat.sprintf(prtStr, new xParam().put(countsL[i]));
					}
				}
				else { infoStr += xFormat.sprintf(prtStr, new xParam().put(clusterNames[i])); }

				String meansStr = "";
				for(int j=0; j<meanVals[i].length; j++) {
					meansStr += xFormat.sprintf(prtStr2, new xParam().put(meanVals[i][j]));
				}
				infoStr += meansStr+"\n";
			}
		}
		return infoStr;
	}

// Draw cluster image; 1=no plot; 2=plain graph; 3=+devs; 4=smoothed graph; 5=+devs; 6=sep. panel/c; 7=+devs; 9=+devs
	public static void plots(int sh, String plotPath, String title, String[] caps, int W, int H,int nx,int kn,int[] cols, float[][] mn, float[][] var, String[] tits, boolean doex)
	{
		int i,j; double xx1[][],xx2[][];
		if (sh>1) {
			// Clamp so mn, var and cols are never read past the clusters present.
			if (mn.length<kn) kn=mn.length;
			xPlot Ip=new xPlot("cluster image "+title,plotPath,W,H);
			// kn=5 gives 0.9.
			Ip.frame.fakty=1-0.025*(kn-1);	Ip.caps=tits;
			if(sh>5) Ip.frame.setNumXY(1,kn);
			Ip.unitX="image"; if(tits==null) Ip.unitX+=" No.";
			Ip.unitY="Value";
			Color ccc[]=new Color[cols.length]; for (i=0;i<cols.length;i++) ccc[i]=new Color(cols[i]);	Ip.cols=ccc;
			Object[] gf=graphFunct(nx,kn,mn, sh>=4); double xx[]=(double[])gf[0]; double[][] mx=(double[][])gf[1];
			if (caps==null) {
				caps=new String[kn]; for (i=0;i<kn;i++) caps[i]="c"+i;
			}
			Ip.labels=caps; 
			Ip.labPos=2; Ip.doGrid=true; double[] grma=null;
			if(sh>5) {
				grma=new double[kn];
				for (i=0;i<kn;i++){
					double xx3[]=new double[mx.length];
					for(j=0;j<mx.length;j++) xx3[j]=mx[j][i];
					Color cc1[]=new Color[1]; cc1[0]=new Color(cols[i]); Ip.cols=cc1;
					String cp[]=new String[1]; cp[0]=caps[i]; Ip.labels=cp;
					Ip.frame.setPosXY(0,i);
					// Plots a panel only if some value is not NaN.
					boolean ex=false; for (j=0;j<mx.length;j++) if (!(new Double(xx3[j])).isNaN()) ex=true;
					if (ex) Ip.plotVals(xx,xx3);
					// Keeps each panel's y-maximum, because the deviation bars drawn later size
					// their end ticks by it.
					grma[i]=Ip.maxvalY;
				}
			} else Ip.plotVals(xx,mx);
			if (sh==3 || sh==5 || sh==7 || sh==9)
				for (i=0;i<kn;i++) { double adj=(i-kn/2)*0.01;
					if (sh>5) {
						Ip.frame.setPosXY(0,i); Ip.maxvalY=grma[i];
					}
					for (j=0;j<nx;j++) {
						if (sh>5) adj=0;
						xx1=new double[2][3]; xx1[0][0]=j+adj;xx1[0][1]=j+adj; xx1[1][1]=mn[i][j];	// var line
						xx1[0][2]=j+adj; xx1[1][0]=mn[i][j]-var[i][j]; xx1[1][2]=mn[i][j]+var[i][j];
						Ip.frame.setThick(2); Ip.frame.setColor(ccc[i]); Ip.plotFunct(xx1[0],xx1[1]);
						xx2=new double[3][2];	// var stop i
						// End ticks span maxvalX/50 and point inward by maxvalY/50.
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mn[i][j]-var[i][j]; xx2[2][1]=xx2[2][1]+Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mn[i][j]+var[i][j]; xx2[2][1]=xx2[2][1]-Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
					}
				}
			if(sh>5) {
				if (plotPath==null) {
					// Without a plotPath, separate panels are stretched and shifted to fill the
					// space.
					Ip.frame.stretch(0,5,0,0);
					Ip.frame.shift(-30,5);
				}
			}
			Ip.frame.exitOnClose=doex;
			Ip.frame.plotNow();
		}
	}
	public static void plots(int sh, String plotPath, String title, String[] caps, int W, int H,int nx,int kn,int[] cols, Object bsq, float[][] mn, float[][] var, String[] tits, boolean doex)
	{
		int i,j; double xx1[][],xx2[][]; long[] sq=null;
		// bsq may be int[] or long[] per-cluster counts; other types leave sq null.
		if (bsq instanceof int[]) { int ii[]=(int[])bsq; sq=new long[ii.length]; for (i=0;i<sq.length;i++) sq[i]=(long)ii[i];}
		else if (bsq instanceof long[]) sq=(long[])bsq;
		if (sh>1) {
			if (mn.length<kn) kn=mn.length;
			xPlot Ip=new xPlot("cluster image "+title,plotPath,W,H);
			Ip.frame.fakty=1-0.025*(kn-1);	Ip.caps=tits;
			if(sh>5) Ip.frame.setNumXY(1,kn);
			Ip.unitX="image"; if(tits==null) Ip.unitX+=" No.";
			Ip.unitY="Value";
			Color ccc[]=new Color[cols.length]; for (i=0;i<cols.length;i++) ccc[i]=new Color(cols[i]);	Ip.cols=ccc;
			Object[] gf=graphFunct(nx,kn,mn, sh>=4); double xx[]=(double[])gf[0]; double[][] mx=(double[][])gf[1];
			if (caps==null) {
				caps=new String[kn]; for (i=0;i<kn;i++) caps[i]="c"+i;
			}
			Ip.labels=caps; 
			Ip.labPos=2; Ip.doGrid=true; double[] grma=null;
			if(sh>5) {
				grma=new double[kn];
				for (i=0;i<kn;i++){
					double xx3[]=new double[mx.length];
					// xx3 is filled only when sq is given and sq[i]>0; otherwise it stays all
					// zeros.
					if(sq!=null && sq[i]>0)	for(j=0;j<mx.length;j++) xx3[j]=mx[j][i];
					Color cc1[]=new Color[1]; cc1[0]=new Color(cols[i]); Ip.cols=cc1;
					String cp[]=new String[1]; cp[0]=caps[i]; Ip.labels=cp;
					Ip.frame.setPosXY(0,i);
					boolean ex=false; for (j=0;j<mx.length;j++) if (!(new Double(xx3[j])).isNaN()) ex=true;
					if (ex) Ip.plotVals(xx,xx3);
					grma[i]=Ip.maxvalY;
				}
			} else Ip.plotVals(xx,mx);
			if (sh==3 || sh==5 || sh==7 || sh==9)
				for (i=0;i<kn;i++) { double adj=(i-kn/2)*0.01;
					if (sh>5) {
						Ip.frame.setPosXY(0,i); Ip.maxvalY=grma[i];
					}
					for (j=0;j<nx;j++) {
						if (sh>5) adj=0;
						float mnn=mn[i][j],vari=var[i][j];
						// An empty cluster gets a zero-width bar at half the y-range.
						if (sq!=null && sq[i]==0) { mnn=(float)(Ip.maxvalY-Ip.minvalY)/2f; vari=0;}
						xx1=new double[2][3]; xx1[0][0]=j+adj;xx1[0][1]=j+adj; xx1[1][1]=mnn;	// var line
						xx1[0][2]=j+adj; xx1[1][0]=mnn-vari; xx1[1][2]=mnn+vari;
						Ip.frame.setThick(2); Ip.frame.setColor(ccc[i]); Ip.plotFunct(xx1[0],xx1[1]);
						xx2=new double[3][2];	// var stop i
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mnn-vari; xx2[2][1]=xx2[2][1]+Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
						xx2[0][0]=j-Ip.maxvalX/100+adj;xx2[1][0]=j+Ip.maxvalX/100+adj;xx2[2][0]=j+adj;
						xx2[0][1]=xx2[1][1]=xx2[2][1]=mnn+vari; xx2[2][1]=xx2[2][1]-Ip.maxvalY/50;
						Ip.frame.setColor(ccc[i]); Ip.plotShape(xx2,ccc[i]);
					}
				}
			if(sh>5) {
				if (plotPath==null) {
					Ip.frame.stretch(0,5,0,0);
					Ip.frame.shift(-30,5);
				}
			}
			Ip.frame.exitOnClose=doex;
			Ip.frame.plotNow();
		}
	}
	
	private static Object[] graphFunct(int nx,int kn,float[][] mn,boolean sm) {
		Object[] xx=null; double[][] mx=null; int j; double[] xx2;
		if (!sm) {
			xx2=new double[nx]; mx=new double[nx][kn];
			for (int i=0;i<nx;i++) { xx2[i]=i;
				// Transposes from mn[cluster][image] to mx[image][cluster], the layout plotVals
				// takes.
				for (j=0;j<kn;j++) mx[i][j]=mn[j][i];
			}
		} else {
			// Gaussian-smoothed curve sampled nn times per image
			int nn=100; double dd=0.1;
			xx2=new double[nn*nx]; mx=new double[nn*nx][kn];
			for (j=0;j<kn;j++) 
				for (int i=0;i<nn*nx;i++) { xx2[i]=i/(double)nn;
				mx[i][j]=0;
					for (int ii=0;ii<nx;ii++)
						mx[i][j]+=mn[j][ii]*Math.exp(-Math.pow(xx2[i]-ii,2)/(2*dd*dd));
				}
		}
		xx=new Object[2]; xx[0]=xx2; xx[1]=mx; 
		return xx;
	}

	public static void printPointsList(float[][] pArr, int[][] ptList, String prnt)
	{
		// ptList holds, per cluster, indexes into pArr; null lists and negative indexes are
		// skipped.
		if (ptList!=null) {
			for (int jj=0;jj<ptList.length;jj++) {
				int[] cList=ptList[jj];
				if (cList!=null) {
					if (prnt!=null) ps.println(prnt+" "+jj+":");
					for (int i=0;i<cList.length;i++) {
						int cl=cList[i]; 
						if (cl >=0) {
							for (int j=0;j<pArr[cl].length-1;j++)
								ps.print(pArr[cl][j]+", ");
							ps.println(pArr[cl][pArr[cl].length-1]);
						}
					}
				}
			}
		} else {
			for (int tt=0;tt<pArr.length;tt++) {
				float[] vals=pArr[tt];
				if(vals!=null) {
					// Each printed row needs at least one value.
					for (int j=0;j<vals.length-1;j++)
						ps.print(vals[j]+", ");
					ps.println(vals[vals.length-1]);
				}
			}
		}
	}
}
