package xjava.cluster;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import xjava.display.xDisplay;
import xjava.display.xGeomView;
import xjava.file.xImageVolIO;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

public class xMeanShiftRev implements Runnable {
	public static final int     DEBUG = 0;

	public static
	final boolean DEBUG_PROC = false;

	public 
	       boolean doLog          = false;

	public char  clMode           = 'd' ;	// 'd':  clustering using cluster data (all coordinates), 
											// 'i':  clustering using cluster buffer (coordinates use integer after transforming to a grid)

	public int   ndim                 ;	// dimension of data space
	public double[][] coordinates        ;	// data coordinates coordinates[dim][point]
	public double    radius              ;	// trial radius
	public int       maxIterations       ;	// maximum number of iterations
	public int       totiter             ; 
	public int       maxiter             ;   
	public int		 nmeanCalc           ;
	// for logging
	public
	       double    percent             ;
	
	// results:
	public int[]         clusterID          ;
	public int[]         clusterAnz         ;
	public double[][]    clusterPnts        ;
	
	// buffer for mean shift vectors
	public double[][]  meaSh               ;
	public double      meaBufFkt = 1.0     ;
	public int         meaBufSiz = 0       ;    // approximate buffer size. If > 0, meaBufFkt is derived from it
	public int[]       gridDim             ;
	public int[]       gridMin             ;
	public double[][]  gridMinMax          ;
	
	// display
	public xGeomView frame         ;
	public static PrintStream ps   = System.out      ;

	
	public static void main(String argv[]) {
		
		String[] inputPaths = null;
		String outPath  = null;

		String preamble = "x";
		double bandWidth = 2.0;
		long   seed     = 0 ;
		int    mode     = 0 ;
		int    maskValue= Integer.MIN_VALUE ;
		boolean display = false;
		boolean verbose = false;

		// With no arguments the usage text is requested.
		if (argv.length == 0)
			argv = new String[] {"-u"};
		
		Object[] o = xArgs.getArgs(argv,
				"xjava.cluster.xMeanShiftRev",
				"This program provides mean shift clustering on one or more gray level or RGB images and volumes.", new xArgs()
						.put("-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '" + inputPaths + "')", 0)
						.put("-o  <outPath>" ,  's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '" + outPath + "')")
						.put("-p  <preamble>",  's', "Preamble for the output image name.  (Default: '" + preamble + "')")
						.put("-b  <bandWidth>", 'd', "Bandwidth parameter.  (Default: '" + bandWidth + "')")
						.put("-s  <seed>"    ,  'i', "Seed for random number.  (Default: '" + seed + "')")
						.put("-a  <mode>"    ,  'i', "Clustering mode: \n"  + "" 
								+ "0: cluster each image separately\n" 
								+ " 1: all images of the set are supposed to be images of the same location, so they hold information for one single clustering process\n"
								+ " 2: 3D volumes where clustering is performed\n"
								+  "  (Default: '" + mode + "')")
						.put("-k  <value>"   ,  'i', "Image value for masking out \nall regions that should not be considered."  + "  (Default: '" + maskValue + "')")
						.put("-d"            ,  'b', "Display images?" + "  (Default: '" + display + "')")
						.put("-v"            ,  'b', "Verbose?"                + "  (Default: '" + verbose + "')")
				);
			int i=0;
			// Results come back in the same order as the options were declared; i must follow that
			// order exactly.
			if (o[i++] != null) {
				inputPaths = (String[])o[i-1];
				for (int j=0; j<inputPaths.length; j++) {
					inputPaths[j] = inputPaths[j].replace('\\', '/');
				}
			}
			if (o[i++] != null) 
				outPath  = ((String)o[i-1]).replace('\\', '/');
			if (o[i++] != null) 
				preamble = ((String)o[i-1])            ;
			if (o[i++] != null) 
				bandWidth= ((Double)o[i-1]).doubleValue() ;
			if (o[i++] != null) 
				seed     = ((Integer)o[i-1]).intValue();
			if (o[i++] != null) 
				mode     = ((Integer)o[i-1]).intValue();
			if (o[i++] != null) 
				maskValue= ((Integer)o[i-1]).intValue();
			// Flags toggle the default, so giving a flag sets it to the opposite of its default.
			if (o[i++] != null) 
				display  = !display;
			if (o[i++] != null) 
				verbose  = !verbose;
			
		if (verbose) {
			System.out.println("File paths for clustering:");
			System.out.println("--------------------------");
			// Throws a NullPointerException in verbose mode when no -i option was given.
			for (int j=0; j<inputPaths.length; j++) {
				System.out.println(j + ": " + inputPaths[j]);
			}
			System.out.println();
		}
			
		// list image files matching xImFileFiltMeanShift
		String[] files = xList.listFiles(inputPaths, new xImFileFiltMeanShift(), false);
		long startTime = System.currentTimeMillis();
		if (verbose) {
			System.out.println("Start at " + Calendar.getInstance().getTime());
		}
		
		if (mode == 0) {
			if (verbose)
				System.out.println("cluster each image separately...");
			meanShiftRGBfiles(files, outPath, preamble, bandWidth, maskValue,
					seed, verbose, display);
		} else if (mode == 1) {
			if (verbose) {
				System.out.println("all images of the set are supposed to be images of the same location, ");
				System.out.println("so they hold information for one single clustering process...");
			}
			meanShiftMultiFiles(files, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
		} else if (mode == 2) {
			if (verbose)
				System.out.println("3D volumes where clustering is performed...");
			// Volume mode uses the raw input paths, without the file-list filtering used by the
			// other modes.
			meanShift3Dvols(inputPaths, outPath, preamble, bandWidth, maskValue, seed, verbose, display);
		} else {			
			System.out.println("******** error xMeanShiftRev: wrong clustering mode " + mode + " ********");
		}
		
		if (verbose) {
			System.out.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-startTime));
		}

	}
	
	/**
	 * mean shift clustering for a set of gray level or RGB images
	 * each image is clustered separately
	 * 
	 * @param paths       array with full path names of the images
	 * @param outPath     output path (folder or file)
	 * @param preamble    preamble for output image names
	 * @param bandWidth   bandwidth parameter
	 * @param maskValue   image value for masking out all regions that should not be considered
	 * @param seed        seed for random number generator
	 * @param verbose     mode for logging
	 * @param display     mode for displaying images
	 */
	public static void meanShiftRGBfiles(String[] paths, String outPath, String preamble, double bandWidth, int maskValue,
			long seed, boolean verbose, boolean display) {
		for (int l=0; l<paths.length; l++) {
			paths[l] = paths[l].replace('\\', '/');
			if (verbose)
				System.out.println("read image " + paths[l]);
			int[][] ima = xImageVolIO.readIma(paths[l]);
			int[] image   = ima[0];
			int   mx      = ima[1][0];
			int   my      = ima[1][1];
			int   numBits = ima[2][0];
			int   numBand = ima[2][1];
			if (verbose) {
				System.out.println("mx, my: (" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBand + ")");
			}
			System.gc();
			
			// display image
			if (display) {
				if (numBand == 3) {
					xDisplay.DispRgbIma(mx, my, image, "original image", true);
				} else {
					xDisplay.DispIma(mx, my, image, "original image", true, 2);
				}
			}
			
			System.out.println("mean shift clustering start...");
			int[] image2 = meanShiftImage(image, numBand == 3, bandWidth, 
					maskValue, seed, verbose);
			System.out.println("...mean shift clustering end");
			if (image2 == null) {
				System.out.println("******** Error xMeanShiftRev: clustering failed!!!  Try to increase memory. ********");
			} else {
			
				// display clustered image
				if (display) {
					xDisplay.DispRgbIma(mx, my, image2, "clustered image", true);
				}
			
				// write image to output path
				String outPathL = null;
				if (outPath != null) {
					String fileName = paths[l];
					
					// cut filename, if it contains a path separator
					if (paths[l].indexOf('/') >= 0) {
						fileName = paths[l].substring(paths[l].lastIndexOf('/')+1);
					}
					outPathL = outPath + "/" + preamble + fileName;
					// A non-directory outPath is used as the file name itself, so several input
					// images overwrite the same file.
					if (!(new File(outPath)).isDirectory()) {
						outPathL = outPath;
					}
					if (verbose) {
						System.out.println("write image to " + outPathL);
					}
					xImageVolIO.writeRgbIma(outPathL, image2, mx, my);
				}
			}
		}
	}
	
	/**
	 * mean shift clustering for a set of RGB images
	 * all images are supposed to be images of the same location, so they hold information 
	 * for the same clustering process -> several 2D images for one common cluster process
	 * 
	 * @param paths       array with full path names of the images
	 * @param outPath     output path (folder or file)
	 * @param preamble    preamble for output image names
	 * @param bandWidth   bandwidth parameter
	 * @param maskValue   image value for masking out all regions that should not be considered
	 * @param seed        seed for random number generator
	 * @param verbose     mode for logging
	 * @param display     mode for displaying images
	 */
	public static void meanShiftMultiFiles(String[] paths, String outPath, String preamble, double bandWidth, int maskValue,
			long seed, boolean verbose, boolean display) {
		
		// temporary image volume for clustering all images simultaneously
		// each grayvalue-layer of a color image is used as a single layer
		int[][] v_int = new int[3*paths.length][];
		// lNum counts the layers filled so far; gray images add 1 and RGB images add 3, so
		// 3*paths.length is the largest possible need.
		int lNum = 0;
		
		// image dimensions
		int mx = 0;
		int my = 0; 

		// read image files
		for (int l=0; l<paths.length; l++) {
			paths[l] = paths[l].replace('\\', '/');
			if (verbose)
				System.out.println("read image " + paths[l]);
			int[][] ima = xImageVolIO.readIma(paths[l]);
			
			v_int[lNum] = ima[0];
			
			// check image dimensions
			int mx_tmp = ima[1][0];
			int my_tmp = ima[1][1];
			// Sizes are compared only after the first image has set mx and my; a mismatch aborts
			// without writing output.
			if ((mx > 0 && mx_tmp != mx) || (my > 0 && my_tmp != my)) {
				System.out.println("Error xMeanShiftRev: images don't have equivalent dimensions!!!");
				return;
			}
			mx = mx_tmp;
			my = my_tmp;
			int numBits = ima[2][0];
			int numBand = ima[2][1];
			if (verbose) {
				System.out.println("mx, my: (" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBand + ")");
			}
			
			// standard gray image
			if (numBand == 1) {
				lNum++;
				
			// RGB image: separate red, green, blue channels and treat as gray value images for clustering
			} else if (numBand == 3) {				
				
				// create additional layer for green and blue channel
				v_int[lNum+1] = new int[v_int[lNum].length];
				v_int[lNum+2] = new int[v_int[lNum].length];
				
				// The red channel replaces the packed pixel last, because green and blue are read
				// from the packed values first.
				for (int p=0; p<v_int[lNum].length; p++) {
					java.awt.Color col = new java.awt.Color(v_int[lNum][p]);
					v_int[lNum+2][p] = col.getBlue();
					v_int[lNum+1][p] = col.getGreen();
					v_int[lNum+0][p] = col.getRed();
				}
				lNum += 3; 
			}
		}
		
		// cut array
		int[][] v_int2 = new int[lNum][];
		System.arraycopy(v_int,  0,  v_int2,  0,  lNum);
		v_int = v_int2;
		
		System.gc();
		
		// display original images
		int maxSlices = 1024;
		int maxLines  = 1024;
		int scale     = 2;
		if (display) {
			xDisplay.DispVol(mx, my, maxSlices, maxLines, scale, v_int, "original volume", true, 2);
		}
	
		System.out.println("mean shift clustering start...");
		int[] image2 = meanShiftImages(v_int, bandWidth, 
				maskValue, seed, verbose);
		System.out.println("...mean shift clustering end");
		// The null case is only reported; the display and write steps below still run with a null
		// image.
		if (image2 == null) {
			System.out.println("******** Error xMeanShiftRev: clustering failed!!!  Try to increase memory. ********");
		}

		// display clustered image
		if (display) {
			xDisplay.DispRgbIma(mx, my, image2, "clustered image", true);
		}
	
		// write image to output path
		String outPathL = null;
		if (outPath != null) {
			outPathL = outPath.replace('\\', '/');
			if (new File(outPathL).isDirectory()) {
				String fileName = paths[0].replace('\\', '/');
				
				// cut filename, if it contains a path separator
				if (fileName.indexOf('/') >= 0) {
					fileName = fileName.substring(fileName.lastIndexOf('/')+1);
				}
				outPathL = outPathL + "/" + preamble + fileName;
			}
			// Collapses doubled separators that arise when outPath already ends with '/'.
			while (outPathL.indexOf("//") >= 0) {
				outPathL = outPathL.substring(0,outPathL.indexOf("//")) + outPathL.substring(outPathL.indexOf("//")+1);  
			}
			if (verbose) {
				System.out.println("write image to " + outPathL);
			}
			xImageVolIO.writeRgbIma(outPathL, image2, mx, my);
		}		
	}

	/**
	 * mean shift clustering for a set of 3D volumes
	 * 
	 * @param paths       array with full path names of the images
	 * @param outPath     output path (folder or file)
	 * @param preamble    preamble for output image names
	 * @param bandWidth   bandwidth parameter
	 * @param maskValue   image value for masking out all regions that should not be considered
	 * @param seed        seed for random number generator
	 * @param verbose     mode for logging
	 * @param display     mode for displaying images
	 */
	public static void meanShift3Dvols(String[] paths, String outPath, String preamble, double bandWidth, int maskValue,
			long seed, boolean verbose, boolean display) {
		
		// temporary image volume for clustering all images simultaneously
		// each grayvalue-layer of a color image is used as a single layer
		int[][] v_int = new int[3*paths.length][];
		int lNum = 0;
		
		// image dimensions
		int mx = 0;
		int my = 0; 
		int mz = 0;

		// read volume files
		for (int l=0; l<paths.length; l++) {
			
			Object[] vol = xImageVolIO.readVol(paths[l], 'i', false);
			int mx_tmp = (Integer) vol[ 0];
			int my_tmp = (Integer) vol[ 1];
			int mz_tmp = (Integer) vol[ 2];
			
			// check image dimensions
			if ((mx > 0 && mx_tmp != mx) || (my > 0 && my_tmp != my) || (mz > 0 && mz_tmp != mz)) {
				System.out.println("Error xMeanShiftRev: volumes don't have equivalent dimensions!!!");
				return;
			}
			mx = mx_tmp;
			my = my_tmp;
			mz = mz_tmp;
			v_int[lNum] = (int[]) vol[ 3];
			
			int numBits = 8;
			int numBand = 1;

			// The band information sits at indices 10/11 or 7/8 depending on the length of the
			// array returned by readVol; the check tests for at least 10 entries but then reads
			// index 11.
			if (vol.length >= 10) {
				numBits = (Integer) vol[10];
				numBand = (Integer) vol[11];
			} else {
				numBits = (Integer) vol[7];
				numBand = (Integer) vol[8];
			}

			if (verbose) {
				System.out.println("Image volume: " + paths[l]);
				System.out.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBand + ")");
			}
			
			// standard gray image
			if (numBand == 1) {
				lNum++;
				
			// RGB image: separate red, green, blue channels and treat as gray value images for clustering
			} else if (numBand == 3) {				
				
				// create additional layer for green and blue channel
				v_int[lNum+1] = new int[v_int[lNum].length];
				v_int[lNum+2] = new int[v_int[lNum].length];
				
				for (int p=0; p<v_int[lNum].length; p++) {
					java.awt.Color col = new java.awt.Color(v_int[lNum][p]);
					v_int[lNum+2][p] = col.getBlue();
					v_int[lNum+1][p] = col.getGreen();
					v_int[lNum+0][p] = col.getRed();
				}
				lNum += 3; 
			}
		}
		
		// cut array
		int[][] v_int2 = new int[lNum][];
		System.arraycopy(v_int,  0,  v_int2,  0,  lNum);
		v_int = v_int2;
		
		System.gc();
		
		// display original images
		int maxSlices = 1024;
		int maxLines  = 1024;
		int scale     = 2;
		if (display) {
			for (int l=0; l<v_int.length; l++) {
				xDisplay.DispVol(mx, my, mz, maxSlices, maxLines, scale, v_int[l], "original volume " + l, true, 2);
			}
		}
	
		System.out.println("mean shift clustering start...");
		int[] image2 = meanShiftImages(v_int, bandWidth, 
				maskValue, seed, verbose);
		System.out.println("...mean shift clustering end");
		// Only reported; display and writing still receive the null result.
		if (image2 == null) {
			System.out.println("******** Error xMeanShiftRev: clustering failed!!!  Try to increase memory. ********");
		}

		// display clustered image
		if (display) {
			xDisplay.DispRgbVol(mx, my, mz, maxSlices, maxLines, scale, image2, "original volume", true);
		}
	
		// write image to output path
		if (outPath != null) {
			if (verbose) {
				System.out.println("write image to " + outPath);
			}
			xImageVolIO.writeVolRGB(outPath, preamble, image2, new int[] {mx, my, mz}, null);
		}		
	}

	/**
	 * mean shift clustering of a RGB image by combining the different gray value layers
	 * 
	 * @param image3      (3-channel) RGB image 
	 * @param bandWidth   bandwidth parameter
	 * @param maskValue   image value for masking out all regions that should not be considered
	 * @param seed        seed for random number generator
	 * @param verbose     mode for logging
	 * 
	 * @return  RGB version of color-coded array with cluster labels
	 */
	public static 
	int[] meanShiftImage(int[] image3, 
			boolean isRGB, 
			double bandWidth, 
			int maskValue,
			long seed,
			boolean verbose) {
		
		// create points field for mean shift clustering
		double[][] points = null;
		// Masked pixels are dropped; pos keeps the image position of each point.
		int[] pos = new int[image3.length];
		if (!isRGB) {
			double[][] pointsTemp = new double[1][image3.length];
			int n = 0;
			for (int p=0; p<image3.length; p++) {
				if (image3[p] == maskValue)
					continue;
				pos[n] = p;
				pointsTemp[0][n++] = image3[p];
			}
			double[][] points2 = new double[1][n];
			System.arraycopy(pointsTemp[0], 0, points2[0], 0, n);
			points = points2;
		} else {
			double[][] pointsTemp = new double[3][image3.length];
			int n = 0;
			for (int p=0; p<image3.length; p++) {
				// The mask test compares the packed pixel value, so a mask has to be given as a
				// full RGB int.
				java.awt.Color col = new java.awt.Color(image3[p]);
				if (image3[p] == maskValue)
					continue;
				pointsTemp[0][n] = col.getRed();
				pointsTemp[1][n] = col.getGreen();
				pointsTemp[2][n] = col.getBlue();
				pos[n] = p;
				n++;
			}
			double[][] points2 = new double[pointsTemp.length][n];
			for (int d=0; d<pointsTemp.length; d++) {
				System.arraycopy(pointsTemp[d], 0, points2[d], 0, n);
			}
			points = points2;
		}
		
		// clustering
		System.gc();
		Object[] result = meanShiftCluster(points, bandWidth, seed);
		double[][] cen = (double[][]) result[0];
		int   [] cluster = (int[]) result[1];
		int   [][] clPnt = (int[][]) result[2];
		for (int i=0; i<clPnt.length; i++) {
			for (int j=0; j<clPnt[i].length; j++) {
				clPnt[i][j] = pos[clPnt[i][j]];
			}
		}
		
		// compute average gray value for each cluster, used for sorting clusters
		double[] intensities1 = new double[clPnt.length];
		for (int i=0; i<clPnt.length; i++) {
			int[] globInd = clPnt[i];
			double mean = 0.0;
			for (int j=0; j<globInd.length; j++) {
				// Averages the packed pixel ints; for RGB images this sort key mixes channels by
				// bit position rather than brightness.
				mean += image3[globInd[j]];
			}
			// An empty cluster gives NaN here, which then affects its place in the sort.
			mean /= globInd.length;
			intensities1[i] = mean;
		}
		
		// sort clusters
		int[] sortID = xSort.sort(intensities1);
		int[][] clPnt2 = new int[clPnt.length][];
		for (int i=0; i<clPnt.length; i++) {
			clPnt2[i] = clPnt[sortID[i]];
			
		}
		clPnt = clPnt2;
		
		// transform cluster indices to int[] cluster
		int[] image3cl = new int[image3.length];
		for (int clust=0; clust<clPnt.length; clust++) {
			int[] globInd = clPnt[clust];
			double[] center = new double[cen.length];
			for (int id=0; id<cen.length; id++) {
				center[id] = cen[id][sortID[clust]];
			}
			if (verbose) {
				System.out.print("cluster No.: " + clust + "    center: ");
				String text = "";
				for (int id=0; id<center.length; id++) {
					text += xFormat.sprintf("%8.4f  ", new xParam().put(center[id]));
				}
				System.out.println(text + "    # pixels: " + globInd.length);
			}
			// masked pixels keep cluster 0
			for (int j=0; j<globInd.length; j++) {
				image3cl[globInd[j]] = clust; 
			}
		}
		
		int clNump = clPnt.length;
		
		// compute pseudocolor image
		return xRandomRGB.colorizeLabels(image3cl, clNump, seed, false, 0.0, 0.0);
	}
	
	/**
	 * mean shift clustering of an RGB image by combining the different gray value layers
	 * 
	 * @param v_int      input volume with one or more image layers
	 * @param bandWidth   bandwidth parameter
	 * @param maskValue   image value for masking out all regions that should not be considered
	 * @param seed        seed for random number generator
	 * @param verbose     mode for logging
	 * 
	 * @return  RGB version of color-coded array with cluster labels
	 */
	public static 
	int[] meanShiftImages(int[][] v_int, 
			double bandWidth, 
			int maskValue,
			long seed,
			boolean verbose) {
		
		// create points field for mean shift clustering
		double[][] points;
		
		// version with masking:
		points = new double[v_int.length][v_int[0].length];
		int[] pos = new int[v_int[0].length];
		int n = 0;
		for (int p=0; p<v_int[0].length; p++) {
			// Only layer 0 is checked against maskValue.
			if (v_int[0][p] == maskValue)
				continue;
			for (int d=0; d<v_int.length; d++) {
				points[d][n] = v_int[d][p];
			}
			pos[n++] = p;
		}
		double[][] points2 = new double[v_int.length][n];
		for (int d=0; d<v_int.length; d++) {
			System.arraycopy(points[d], 0, points2[d], 0, n);
		}
		points = points2;
		
		// clustering
		System.gc();
		Object[] result = meanShiftCluster(points, bandWidth, seed);
		double[][] cen = (double[][]) result[0];
		int   [] cluster = (int[]) result[1];
		int   [][] clPnt = (int[][]) result[2];
		
		// compute average gray value for each cluster, used for sorting clusters
		double[] intensities1 = new double[clPnt.length];
		for (int i=0; i<clPnt.length; i++) {
			int[] globInd = clPnt[i];
			double mean = 0.0;
			for (int j=0; j<globInd.length; j++) {
				globInd[j] = pos[globInd[j]];
				// Clusters are ordered by their mean value in layer 0, which for RGB input is the
				// red channel.
				mean += v_int[0][globInd[j]];
			}
			mean /= globInd.length;
			intensities1[i] = mean;
		}
		
		// sort clusters
		int[] sortID = xSort.sort(intensities1);
		int[][] clPnt2 = new int[clPnt.length][];
		for (int i=0; i<clPnt.length; i++) {
			clPnt2[i] = clPnt[sortID[i]];
			
		}
		clPnt = clPnt2;
		
		// transform cluster indices to int[] cluster
		int[] image3cl = new int[v_int[0].length];
		for (int clust=0; clust<clPnt.length; clust++) {
			int[] globInd = clPnt[clust];
			double[] center = new double[cen.length];
			for (int id=0; id<cen.length; id++) {
				center[id] = cen[id][sortID[clust]];
			}
			if (verbose) {
				System.out.print("cluster No.: " + clust + "    center: ");
				String text = "";
				for (int id=0; id<center.length; id++) {
					text += xFormat.sprintf("%8.4f  ", new xParam().put(center[id]));
				}
				System.out.println(text + "    # pixels: " + globInd.length);
			}
			for (int j=0; j<globInd.length; j++) {
				image3cl[globInd[j]] = clust; 
			}
		}
		
		int clNump = clPnt.length;
		
		// compute pseudocolor image
		return xRandomRGB.colorizeLabels(image3cl, clNump, seed, false, 0.0, 0.0);
	}
	
	/**
	 * constructor for clustering 
	 */
	public xMeanShiftRev() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param coordinates       data coordinates
	 * @param radius            trial radius
	 * @param maxIterations     maximum number of iterations for meanShift algorithm
	 */
	public xMeanShiftRev(double[][] coordinates, double radius, int maxIterations) {
		// Empty input leaves every field unset, so run() then fails on null coordinates.
		if (coordinates == null || coordinates.length == 0 || coordinates[0].length == 0)
			return;
		clMode = 'd';
		this.coordinates   = coordinates;
		this.radius        = radius     ;
		this.maxIterations = maxIterations;
		ndim = this.coordinates.length;
		clusterID = new int[coordinates[0].length];
		meaSh  = null;
		gridDim= null;
		gridMin= null;
	}
	
	/**
	 * Constructor
	 * 
	 * @param coordinates       data coordinates as various int point fields
	 * @param radius            trial radius
	 * @param maxIterations     maximum number of iterations for meanShift algorithm
	 */
	public xMeanShiftRev(Object coordinates, double radius, int maxIterations) {
		// Unsupported array types leave this.coordinates null, and the code after the type checks
		// then throws a NullPointerException.
		if (coordinates == null)
			return;
		if (coordinates instanceof byte[][]) {
			if (((byte[][])coordinates).length == 0)
				return;
			// Every row is sized from row 0, so ragged input either leaves zeros or throws an
			// index error.
			this.coordinates = new double[((byte[][])coordinates).length][((byte[][])coordinates)[0].length];
			for (int i=0; i<((byte[][])coordinates).length; i++) {
				for (int j=0; j<((byte[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((byte[][])coordinates)[i][j];
				}
			}
		} else if (coordinates instanceof short[][]) {
			if (((short[][])coordinates).length == 0)
				return;
			this.coordinates = new double[((short[][])coordinates).length][((short[][])coordinates)[0].length];
			for (int i=0; i<((short[][])coordinates).length; i++) {
				for (int j=0; j<((short[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((short[][])coordinates)[i][j];
				}
			}
		} else if (coordinates instanceof int[][]) {
			if (((int[][])coordinates).length == 0)
				return;
			this.coordinates = new double[((int[][])coordinates).length][((int[][])coordinates)[0].length];
			for (int i=0; i<((int[][])coordinates).length; i++) {
				for (int j=0; j<((int[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((int[][])coordinates)[i][j];
				}
			}
		} else if (coordinates instanceof long[][]) {
			if (((long[][])coordinates).length == 0)
				return;
			this.coordinates = new double[((long[][])coordinates).length][((long[][])coordinates)[0].length];
			for (int i=0; i<((long[][])coordinates).length; i++) {
				for (int j=0; j<((long[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((long[][])coordinates)[i][j];
				}
			}
		} else if (coordinates instanceof float[][]) {
			if (((float[][])coordinates).length == 0)
				return;
			this.coordinates = new double[((float[][])coordinates).length][((float[][])coordinates)[0].length];
			for (int i=0; i<((float[][])coordinates).length; i++) {
				for (int j=0; j<((float[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((float[][])coordinates)[i][j];
				}
			}
		} else if (coordinates instanceof double[][]) {
			if (((double[][])coordinates).length == 0)
				return;
			this.coordinates = new double[((double[][])coordinates).length][((double[][])coordinates)[0].length];
			for (int i=0; i<((double[][])coordinates).length; i++) {
				for (int j=0; j<((double[][])coordinates)[i].length; j++) {
					this.coordinates[i][j] = ((double[][])coordinates)[i][j];
				}
			}
		}
		// Integer-like input always selects the grid-buffered clustering, even for double[][]
		// passed as Object.
		clMode = 'i';
		this.radius        = radius     ;
		this.maxIterations = maxIterations;
		ndim = this.coordinates.length;
		clusterID = new int[this.coordinates[0].length];
		meaSh  = null;
		gridDim= null;
		gridMin= null;
	}
	
	public int getIterationNum() {
		return totiter;
	}
	
	public int getMeanShiftCalcNum() {
		return nmeanCalc;
	}
	
	/**
	 * 
	 * @return indices of grid points for clustering, grouped by their respective cluster IDs 
	 */
	public int[][] getClusterIndices() {
		// Assumes run() has completed; clusterAnz and clusterID must come from the same run.
		int[][] clusterInd = new int[clusterAnz.length][];
		for (int i=0; i<clusterAnz.length; i++) {
			clusterInd[i] = new int[clusterAnz[i]];
		}
		int[] index = new int[clusterAnz.length];
		
		// clusterInd: Indizes der Punkte, geordnet nach ClusterID        
		for (int i=0; i<clusterID.length; i++) {
			clusterInd[clusterID[i]][index[clusterID[i]]++] = i; 
		}
		return clusterInd;
	}
	
	/**
	 * 
	 * @return IDs of cluster closest to grid points for clustering
	 */
	public int[] getClusterIDs() {
		return clusterID;
	}
	
	/**
	 * 
	 * @return number of points per cluster 
	 */
	public int[] getClusterAnzs() {
		return clusterAnz;
	}
	
	/**
	 * 
	 * @return coordinates of cluster centers 
	 */
	public double[][] getClusterCenters() {
		return clusterPnts;
	}
	
	/**
	 * run procedure
	 */
	public void run() {
		// Any mode other than 'd' or 'i' does nothing.
		if (clMode == 'd') {
			cluster();
		} else if (clMode == 'i') {
			clusterBuffer();
		}
	}
	
	/**
	 * perform mean shift clustering using the coordinates data directly
	 * 
	 */
	public void cluster() {
		int i, j;
		long t0 = System.currentTimeMillis();
		if (doLog)
			ps.println("Start at " + Calendar.getInstance().getTime());
		clusterAnz  = new int[0];
		clusterPnts = new double[ndim][0];
		totiter = 0;
		maxiter = 0;
		nmeanCalc = 0;
		for (i=0; i<coordinates[0].length; i++) {
			
			double percentNewLin = 100.0*i/(double)coordinates[0].length;
			// Logging progress is mapped exponentially from the linear fraction: 0% gives 0 and
			// 100% gives 100.
			double percentNew = 100.0*(Math.pow(2, 32.0*percentNewLin/100.0)-1)/(Math.pow(2.0,32)-1);
			
			// percent is only updated inside the meanShiftClusterPercent methods, so during this
			// loop it keeps its last value.
			if (doLog && (percentNew - percent) > 0.001) {
				String s = xFormat.sprintf("cluster: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length));
				ps.println(s);
			}
			double[] x = new double[coordinates.length];
			for (j=0; j<coordinates.length; j++) {
				x[j] = (double)coordinates[j][i];
			}
			double[] m = meanShift(x);
			
			int c=0;
			// Two modes closer than radius/2 count as the same cluster; the stored center is
			// overwritten by the latest mode, not averaged.
			double radq = radius/2;
			
			// compute number of clusters and first cluster center
			int nc = clusterPnts[0].length;
			double[] clPnt = new double[ndim];
			if (nc > 0)
				for (int id=0; id<ndim; id++) clPnt[id] = clusterPnts[id][c];
			
			// alle Cluster durchlaufen, bis Abstand von einem Clusterpunkt <= radius/2
			while(c<nc && calcLen2(calcDiff(clPnt, m)) > radq*radq) {
				c++;
				if (c<nc)
					for (int id=0; id<ndim; id++) clPnt[id] = clusterPnts[id][c];
			}
	
			
			// No center matched, so all arrays grow by one slot; the arrays are reallocated per
			// new cluster, giving quadratic copying when there are many clusters.
			if (c == nc) {
				double[][] clusterPnts2 = new double[ndim][c+1];
				for (int id=0; id<ndim; id++) {
					for (int j1=0; j1<c; j1++) {
						clusterPnts2[id][j1] = clusterPnts[id][j1];
					}
				}
				clusterPnts = clusterPnts2;
				
				int[] clusterAnz2 = new int[c+1];
				System.arraycopy(clusterAnz, 0, clusterAnz2, 0, c);
				clusterAnz = clusterAnz2;
			}
			for (int id=0; id<ndim; id++) clusterPnts[id][c] = m[id];
			clusterAnz[c]++;
			clusterID[i] = c;
		}
		
		if (doLog)
			ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-t0));
	}
	
	/**
     * meanShift procedure, works with double access to "coordinates"
     * 
	 * @param start         starting vector of the meanShift vectors
	 * 
	 * @return     mean shift vector
	 */
	public double[] meanShift(double[] start) {
	   
	   double[] m = (double[])start.clone();
	   int iter;
	   int subCount;
	   int j;
	   double diff;
	   iter = 0;
	   double[] meavec = new double[ndim];
	   // meavec starts at 1.0 and subCount at 2 only so that the loop condition holds on the first
	   // pass.
	   Arrays.fill(meavec, 1.0);
	   subCount = 2;
	   // Stops when fewer than two neighbours remain, the iteration limit is reached, or the
	   // squared shift drops to 1e-7 or below.
	   while(subCount > 1 && iter < maxIterations && calcLen2(meavec) > 0.0000001) {
	      nmeanCalc++;
	      iter++;
	      subCount = 0;
	      Arrays.fill(meavec, 0.0);
	      for (j=0; j<coordinates[0].length; j++) {
	    	  double[] p = new double[coordinates.length];
	    	  for(int id=0; id<coordinates.length; id++) p[id] = coordinates[id][j];
	    	  diff = calcDist2(m, p);
	    	  if (diff < radius*radius) {
	    		  // meavec is reset at the start of each iteration and sums the offsets of this
	    		  // step only.
	    		  for (int id=0; id<ndim; id++) meavec[id] += m[id] - coordinates[id][j];
	    		  subCount++;
	       }
	      }
	      
	      // average shift over all neighbours within the radius
	      for (int id=0; id<ndim; id++) meavec[id] /= (double)subCount;
	      for (int id=0; id<ndim; id++) m[id] -= meavec[id];
	   }
	   totiter += iter;
	   maxiter = (iter > maxiter ? iter : maxiter);
	   return m;
	}
	
	/**
	 * perform mean shift clustering using the coordinates data after converting it 
	 * to a grid (double values are rounded to integer values)
	 * the grid resolution is given by meaBufFkt 
	 * 
	 */
	public void clusterBuffer() {
		int i;
		int p;
		long t0 = System.currentTimeMillis();
		if (doLog) {
			ps.println("Start at " + Calendar.getInstance().getTime());
		}
		clusterAnz  = new int[0];
		clusterPnts = new double[ndim][0];
		
		totiter = 0;
		maxiter = 0;
		nmeanCalc = 0;
		
	    // get minimum and maximum values of the coordinates fields  
		gridMinMax = new double[ndim][2];
		for (int dim=0; dim<ndim; dim++) {
			// Starts from the int range instead of the double range, so coordinates beyond the int
			// range do not set the bounds correctly.
			gridMinMax[dim][0] =  Integer.MAX_VALUE;
			gridMinMax[dim][1] = -Integer.MAX_VALUE-1;
			for (p=0; p<coordinates[dim].length; p++) {
				if (coordinates[dim][p] < gridMinMax[dim][0]) {
					gridMinMax[dim][0] = coordinates[dim][p];
				}
				if (coordinates[dim][p] > gridMinMax[dim][1]) {
					gridMinMax[dim][1] = coordinates[dim][p];
				}
			}
		}
		
		// compute MeaBufFkt for the case that meaBufSiz is used to define 
		// mean shift buffer size instead of directly set
		if (meaBufSiz > 0) {
			
			// compute non-squared average accross all dimensions
			double resid = 0;
			for (int dim=0; dim<ndim; dim++) {
				resid += gridMinMax[dim][1] - gridMinMax[dim][0];
			}
			// With ndim 0 this divides by zero; a zero mean extent gives an infinite factor.
			resid /= (double)ndim;
			meaBufFkt = meaBufSiz / resid;
		}
		
		// gridDim, gridMin: grid dimensions and grid position shift 
		gridDim = new int[ndim];
		gridMin = new int[ndim];
		for (int dim=0; dim<ndim; dim++) {
			// The grid starts one unit below the minimum and extends two units beyond the range,
			// so rounded positions near the edges stay inside.
			gridMin[dim] = (int)Math.floor(gridMinMax[dim][0])-1;	
			gridDim[dim] = (int)Math.ceil(meaBufFkt*(gridMinMax[dim][1] - gridMin[dim]+2));	
		}
		
		// allocate meaSh buffer for the new grid dimension
		long tempNum = 1;
		for (int dim=0; dim<ndim; dim++) {
			// The cell count is a long capped at Integer.MAX_VALUE-10, so it cannot overflow;
			// meaSh allocates one reference per cell.
			tempNum = Math.min(tempNum * gridDim[dim], Integer.MAX_VALUE-10);
		}
		meaSh = new double[(int)tempNum][];		
		if (doLog) {
			for (int dim=0; dim<ndim; dim++) {
				ps.println("gridMinMax[" + dim + "]: " + gridMinMax[dim][0] + ", " + gridMinMax[dim][1]);
			}
		}  
				
		
		// clustering
		for (i=0; i<coordinates[0].length; i++) {
			
	    	double percentNewLin = 100.0*i/(double)coordinates[0].length;
			double percentNew = 100.0*(Math.pow(2, 32.0*percentNewLin/100.0)-1)/(Math.pow(2.0,32)-1);
			
			if (doLog && (percentNew - percent) > 0.001) {
				String s = xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters", new xParam().put(percent).put(clusterAnz.length));
				ps.println(s);
			}
			double[] x = new double[coordinates.length];
			for (int dim=0; dim<coordinates.length; dim++) {
				x[dim] = (double)coordinates[dim][i];
			}
			double[] m = meanShiftBuffer(x);
			
			int c=0;
			// Same merge rule as in cluster(): modes within radius/2 share a cluster, and the
			// newest mode replaces the stored center.
			double radq = radius/2;
			
			// compute number of clusters and first cluster center
			int nc = clusterPnts[0].length;
			double[] clPnt = new double[ndim];
			if (nc > 0)
				for (int dim=0; dim<ndim; dim++)		clPnt[dim] = clusterPnts[dim][c];
			
			// alle Cluster durchlaufen, bis Abstand von einem Clusterpunkt <= radius/2
			while(c<nc && calcLen2(calcDiff(clPnt, m)) > radq*radq) {
				c++;
				if (c<nc)		for (int dim=0; dim<ndim; dim++) clPnt[dim] = clusterPnts[dim][c];
			}
	
			
			if (c == nc) {
				double[][] clusterPnts2 = new double[ndim][c+1];
				for (int dim=0; dim<ndim; dim++) {
					for (int j=0; j<c; j++) {
						clusterPnts2[dim][j] = clusterPnts[dim][j];
					}
				}
				clusterPnts = clusterPnts2;
				int[] clusterAnz2 = new int[c+1];
				System.arraycopy(clusterAnz, 0, clusterAnz2, 0, c);
				clusterAnz = clusterAnz2;
			}
			for (int dim=0; dim<ndim; dim++) {
				clusterPnts[dim][c] = m[dim];
			}
			clusterAnz[c]++;
			clusterID[i] = c;
		}

		if (doLog) {
			ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis()-t0));
		}
	}
	
	/**
     * meanShift procedure, works with rounded "coordinates" and precomputed meanshift values, saved in meaSh
     * 
	 * @param start         starting vector of the meanShift vectors
	 * 
	 * @return         mean shift vector
	 */
	public double[] meanShiftBuffer(double[] start) {
	   
	   double[] m = (double[])start.clone();
	   int iter;
	   int subCount;
	   int j;
	   double diff;
	   iter = 0;
	   double[] meavec = new double[ndim];
	   Arrays.fill(meavec, 1.0);
	   subCount = 2;
	   int tempInd;
	   while(subCount > 1 && iter < maxIterations && calcLen2(meavec) > 0.0000001) {
		   iter++;
		   
		   // get position in meaSh field
		   tempInd = 0;
		   int multInd = 1;
		   for (int d=0; d<gridDim.length; d++) {
			   // Linear grid index with the first dimension fastest, e.g. gridDim {10,20}, cells
			   // (3,4) give 3 + 4*10 = 43. Modes that land outside the grid fail the range check
			   // below and are always recomputed.
			   tempInd += (int)Math.round(meaBufFkt*(m[d] - gridMin[d])) * multInd;
			   multInd *= gridDim[d];
		   }
	   	      
		   // if computed meanshift vector is available, use precomputed value  
		   if (tempInd >= 0 && tempInd < meaSh.length && meaSh[tempInd] != null) {
			   // Reuses the stored array; a cached vector leaves subCount unchanged, so the loop
			   // keeps going until the shift is small or maxIterations is reached.
			   meavec = meaSh[tempInd]; 
			       
		   // compute new meanshift vector    
		   } else {
		      nmeanCalc++;
		      meavec = new double[ndim];
		      subCount = 0;
		      for (j=0; j<coordinates[0].length; j++) {
		    	  double[] p = new double[coordinates.length];
		    	  for(int id=0; id<coordinates.length; id++) p[id] = coordinates[id][j];
		    	  diff = calcDist2(m, p);
		    	  if (diff < radius*radius) {
		    		  for (int id=0; id<ndim; id++) meavec[id] += m[id] - coordinates[id][j];
		    		  subCount++;
		       }
		      }
		      
		      // average shift over all neighbours within the radius
		      for (int id=0; id<ndim; id++) meavec[id] /= (double)subCount;
		      // Positions outside the grid are computed but never cached.
		      if (tempInd >= 0 && tempInd < meaSh.length) {
		    	  meaSh[tempInd] = meavec;
		      }
		   }
	      
	      // new mean shift vector
	      for (int id=0; id<ndim; id++) m[id] -= meavec[id];
	   }
	   
	   totiter += iter;
	   maxiter = (iter > maxiter ? iter : maxiter);

	   return m;
	}
	
	public static double[] calcDiff(double[] p1, double[] p2) {
		double[] diff = new double[p1.length];
		for (int i=0; i<p1.length; i++) {
			diff[i] = (double)(p1[i]) - (double)(p2[i]);
		}
		return diff;
	}
	
	public static double calcDist2(double[] p1, float[] p2) {
		double sum = 0;
		for (int i=0; i<p1.length; i++) {
			sum += Math.pow((double)(p1[i]) - (double)(p2[i]), 2);
		}
		return sum;
	}
	
	public static double calcDist2(double[] p1, double[] p2) {
		double sum = 0;
		for (int i=0; i<p1.length; i++) {
			sum += Math.pow((double)(p1[i]) - (double)(p2[i]), 2);
		}
		return sum;
	}
	
	public static double calcLen2(float[] p1) {
		double sum = 0;
		for (int i=0; i<p1.length; i++) {
			sum += Math.pow((double)(p1[i]), 2);
		}
		return sum;
	}
	
	public static double calcLen2(double[] p1) {
		double sum = 0;
		for (int i=0; i<p1.length; i++) {
			sum += Math.pow((double)(p1[i]), 2);
		}
		return sum;
	}
	
	/**
	 * generate random points that are used for testing the mean shift clustering
	 * 
	 * @param n         number of points
	 * @param ndim      dimension of data space
	 * @param mcenter   number of cluster centers
	 * @param seed      seed for random number generation
	 * 
	 * @return  generated random data points  
	 */
	public static double[][] generateCoords(int n, int ndim, int mcenter, long seed) throws InsufficientMemoryException {
		System.gc();
		double[][] coordinates = new double[ndim][n];
		double[][] cluster  = new double[ndim][mcenter];
		
	    // Zufallsgenerator
		Random r = new Random(seed);

	    // Clusterzentren zufällig erzeugen
		for (int j=0; j<mcenter; j++) {
			for (int id=0; id<ndim; id++) cluster[id][j] = 255.0*r.nextDouble();
		}
		
		for (int i=0; i<n; i++) {
			int clTemp = r.nextInt(mcenter);
			
			double[] clCent = new double[ndim];
			for (int id=0; id<clCent.length; id++)	clCent[id] = cluster[id][clTemp];
			for (int id=0; id<ndim; id++) coordinates[id][i] = clCent[id] + 64.0*r.nextGaussian();
		}
		return coordinates;
	}
	
// Clustering Methode
	/**
	   * Perform clustering using mean shift, for float data type
	   * returns m vectors that can be used to determine cluster centers
	   * 
	   * @param  data    data points
	   * @param  bandWidth  bandwidth parameter
	   * @param  seed       seed for random number generator
	   */
		public static Object[] meanShiftCluster(float[][] data, double bandWidth, long seed) {
	  double dist, diff;
	  int dim      = data.length;
	  int nr       = data[0].length;
	  int nc       = 0;
	  double band2 = bandWidth*bandWidth;
	  int[] temp    = new int[nr];
	  for (int i=0; i<nr; i++) temp[i]    = i;
	  double xmin, xmax;
	  dist = 0;
	  for (int d=0; d<dim; d++) {
		  xmin =  Double.MAX_VALUE;
		  xmax = -Double.MAX_VALUE;
		  for (int i=0; i<nr; i++) {
			  xmin = (data[d][i] < xmin ? data[d][i] : xmin);
			  xmax = (data[d][i] > xmax ? data[d][i] : xmax);
		  }
		  dist += (xmax-xmin)*(xmax-xmin);
	  }
	  // dist (diagonal of the bounding box) is computed but does not enter the clustering.
	  dist = Math.sqrt(dist);
	  int nn;
	  // Convergence tolerance for the mean shift, e.g. bandWidth 2.0 gives 0.002.
	  double abst = 0.001 * bandWidth;
	  double[][] cluster = new double[dim][nr];
	  boolean[] vor      = new boolean[nr];
	  int cand      = nr;
	  double[] m;
	  double[] mn;
	  // gew[c][i] counts how often point i lay inside the window of a run that ended in cluster c;
	  // the single initial row is dropped when the first cluster is created, because nc-1 = 0 rows
	  // are copied.
	  int[][] gew    = new int[1][nr];
	  int[] gewt;
	  int sr, nn1;
	  Random r = new Random(seed);
	  while(cand > 0) {
		  // Picks a random index in [0, cand-1] from the unvisited list; the -0.000001 keeps ceil
		  // from reaching cand+1, e.g. cand=5, nextDouble()=0.9999999 gives ceil(4.9999985)=5,
		  // index 4.
		  sr = temp[(int)Math.ceil(((double)cand-0.000001)*r.nextDouble())-1];
		  m = new double[dim];
		  for (int d=0; d<dim; d++)  m[d] = data[d][sr];
		  int[] mpar = new int[0];
		  gewt = new int[nr];
		  int stop  = 0;
		  // stop is never set, so this loop ends only through the break once the mean moves less
		  // than abst per step; nInd always holds at least the seed point on the first pass, since
		  // its own distance is 0 < band2 for a positive bandwidth.
		  while (stop == 0) {
			  double[] rad = new double[nr];
			  for (int i=0; i<nr; i++) {
				  for (int d=0; d<dim; d++)  rad[i] += (m[d]-data[d][i])*(m[d]-data[d][i]);
			  }
			  nn = 0;
			  int[] temp3 = new int[nr];
			  for (int i=0; i<nr; i++)   if(rad[i] < band2)		  temp3[nn++] = i;
			  int[] nInd = new int[nn];
			  System.arraycopy(temp3, 0, nInd, 0, nn);
			  for (int i=0; i<nInd.length; i++)		  gewt[nInd[i]]++;
			  mn = m;
			  m = new double[dim];
			  for (int i=0; i<nInd.length; i++) {
				  for (int d=0; d<dim; d++)  m[d] += data[d][nInd[i]];
			  }
			  for (int d=0; d<dim; d++)  m[d] /= (double)(nInd.length);
			  nn1  = mpar.length;
			  int[] temp2 = new int[nn1 + nInd.length];
			  System.arraycopy(mpar, 0, temp2, 0, nn1    );
			  System.arraycopy(nInd,  0, temp2, nn1, nInd.length);
			  mpar = temp2;
			  // Every point ever inside this run's window is marked visited, so it is never chosen
			  // as a seed again; this is what makes cand shrink and ends the outer loop.
			  for (int i=0; i<mpar.length; i++) {
				  vor[mpar[i]] = true;
			  }
			  diff = 0;
			  for (int d=0; d<dim; d++)  diff += (m[d] - mn[d])*(m[d] - mn[d]);
			  // Converged: m is the mode of this run. A mode closer than bandWidth/2 to a known
			  // center is merged by halving the distance and adding this run's votes; otherwise it
			  // becomes a new cluster that takes over this run's vote array.
			  if (Math.sqrt(diff) < abst) {
				  int cind=-1;
				  for (int i=0; i<nc; i++) {
					  double dab = 0;
					  for (int d=0; d<dim; d++)  dab += (m[d] - cluster[d][i])*(m[d] - cluster[d][i]);
					  if (Math.sqrt(dab) < bandWidth/2) {
						  cind = i;
						  break;
					  }
				  }
				  
				  // merge with existing cluster or create new cluster
				  if (cind>=0) {
					  for (int d=0; d<dim; d++) {
						  cluster[d][cind] = 0.5*(m[d]+cluster[d][cind]);
					  }
					  for (int i=0; i<nr; i++) {
						  gew[cind][i] += gewt[i];  
					  }
				  } else {
					  for (int d=0; d<dim; d++) {
						  cluster[d][nc] = m[d]; 
					  }
					  nc++;
					  int[][] gewt2 = new int[nc][];
					  System.arraycopy(gew, 0, gewt2, 0, nc-1);
					  gewt2[nc-1] = gewt;
					  gew = gewt2;
				  }
				  break;
			  }
		  }
		  // Rebuilds the list of unvisited points for the next seed; cand is never larger than in
		  // the previous round, because the seed itself is always marked.
		  int vorzahl = 0;
		  for (int i=0; i<nr; i++)
			  if (vor[i] == false)
				  temp[vorzahl++] = i;
		  int[] temp2 = new int[vorzahl];
		  System.arraycopy(temp, 0, temp2, 0, vorzahl);
		  temp = temp2;
		  cand = vorzahl;
	  }
      // Each point goes to the cluster with the most votes; ties keep the lower cluster index, and
      // a point with no votes stays in cluster 0.
      int[] cind = new int[nr];
      int[] groe = new int[nr];
      for (int i=0; i<nr; i++) {
        for (int j=0; j<nc; j++) {
          if (gew[j][i] > groe[i]) {
            groe[i] = gew[j][i];
            cind[i] = j;
          }
        }
      }
      // clPnt[j] lists the point indices assigned to cluster j, in ascending order; a cluster can
      // end up empty when all of its points received more votes elsewhere.
      int[][] clPnt = new int[nc][];
      for (int j=0; j<nc; j++) {
        int[] temp3 = new int[nr];
        int nn2 = 0;
        for (int i=0; i<nr; i++)   if(cind[i] == j)		  temp3[nn2++] = i;
  		int[] temp2 = new int[nn2];
        System.arraycopy(temp3, 0, temp2, 0, nn2);
        clPnt[j] = temp2;
      }
      // Trims the center array from nr possible columns down to the nc clusters actually found.
      double[][] cluster2 = new double[dim][nc];
      for (int d=0; d<dim; d++) {
    	  for (int i=0; i<nc; i++) {
    		  cluster2[d][i] = cluster[d][i];
    	  }
      }
	  return new Object[] {cluster2, cind, clPnt};
	}

/**
  * Perform clustering using mean shift, for double data type
  * returns m vectors that can be used to determine cluster centers
  * 
  * @param  data    data points
  * @param  bandWidth  bandwidth parameter
  * @param  seed       seed for random number generator
  */
	public static Object[] meanShiftCluster(double[][] data, double bandWidth, long seed) {
  double dist, diff;
  int dim      = data.length;
  int nr       = data[0].length;
  int nc       = 0;
  double band2 = bandWidth*bandWidth;
  int[] temp    = new int[nr];
  for (int i=0; i<nr; i++) temp[i]    = i;
  double xmin, xmax;
  dist = 0;
  for (int d=0; d<dim; d++) {
	  xmin =  Double.MAX_VALUE;
	  xmax = -Double.MAX_VALUE;
	  for (int i=0; i<nr; i++) {
		  xmin = (data[d][i] < xmin ? data[d][i] : xmin);
		  xmax = (data[d][i] > xmax ? data[d][i] : xmax);
	  }
	  dist += (xmax-xmin)*(xmax-xmin);
  }
  dist = Math.sqrt(dist);
  int nn;
  double abst = 0.001 * bandWidth;
  double[][] cluster = new double[dim][nr];
  boolean[] vor      = new boolean[nr];
  int cand      = nr;
  double[] m;
  double[] mn;
  // gew[c][i] counts how often point i lay in the window of runs ending in cluster c; the
  // placeholder row is discarded when the first cluster is created.
  int[][] gew    = new int[1][nr];
  int[] gewt;
  int sr, nn1;
  Random r = new Random(seed);
  while(cand > 0) {
	  // Picks a random index in [0, cand-1] from the unvisited list; the -0.000001 keeps ceil from
	  // reaching cand+1 when nextDouble() is close to 1.
	  sr = temp[(int)Math.ceil(((double)cand-0.000001)*r.nextDouble())-1];
	  m = new double[dim];
	  for (int d=0; d<dim; d++)  m[d] = data[d][sr];
	  int[] mpar = new int[0];
	  gewt = new int[nr];
	  int stop  = 0;
	  // stop is never set; the loop ends only through the break once the mean moves less than abst
	  // (0.1% of the bandwidth) per step.
	  while (stop == 0) {
		  double[] rad = new double[nr];
		  for (int i=0; i<nr; i++) {
			  for (int d=0; d<dim; d++)  rad[i] += (m[d]-data[d][i])*(m[d]-data[d][i]);
		  }
		  nn = 0;
		  int[] temp3 = new int[nr];
		  for (int i=0; i<nr; i++)   if(rad[i] < band2)		  temp3[nn++] = i;
		  int[] nInd = new int[nn];
		  System.arraycopy(temp3, 0, nInd, 0, nn);
		  for (int i=0; i<nInd.length; i++)		  gewt[nInd[i]]++;
		  mn = m;
		  m = new double[dim];
		  for (int i=0; i<nInd.length; i++) {
			  for (int d=0; d<dim; d++)  m[d] += data[d][nInd[i]];
		  }
		  for (int d=0; d<dim; d++)  m[d] /= (double)(nInd.length);
		  nn1  = mpar.length;
		  int[] temp2 = new int[nn1 + nInd.length];
		  System.arraycopy(mpar, 0, temp2, 0, nn1    );
		  System.arraycopy(nInd,  0, temp2, nn1, nInd.length);
		  mpar = temp2;
		  // Marks every point visited by this run so it cannot seed a later run; the outer loop
		  // ends when no unvisited point remains.
		  for (int i=0; i<mpar.length; i++) {
			  vor[mpar[i]] = true;
		  }
		  diff = 0;
		  for (int d=0; d<dim; d++)  diff += (m[d] - mn[d])*(m[d] - mn[d]);
		  // Converged: merge into the first center closer than bandWidth/2 (center moves halfway
		  // towards m, votes are added) or open a new cluster owning gewt.
		  if (Math.sqrt(diff) < abst) {
			  int cind=-1;
			  for (int i=0; i<nc; i++) {
				  double dab = 0;
				  for (int d=0; d<dim; d++)  dab += (m[d] - cluster[d][i])*(m[d] - cluster[d][i]);
				  if (Math.sqrt(dab) < bandWidth/2) {
					  cind = i;
					  break;
				  }
			  }
			  
			  // merge with existing cluster or create new cluster
			  if (cind>=0) {
				  for (int d=0; d<dim; d++) {
					  cluster[d][cind] = 0.5*(m[d]+cluster[d][cind]);
				  }
				  for (int i=0; i<nr; i++) {
					  gew[cind][i] += gewt[i];  
				  }
			  } else {
				  for (int d=0; d<dim; d++) {
					  cluster[d][nc] = m[d]; 
				  }
				  nc++;
				  int[][] gewt2 = new int[nc][];
				  System.arraycopy(gew, 0, gewt2, 0, nc-1);
				  gewt2[nc-1] = gewt;
				  gew = gewt2;
			  }
			  break;
		  }
	  }
	  int vorzahl = 0;
	  for (int i=0; i<nr; i++)
		  if (vor[i] == false)
			  temp[vorzahl++] = i;
	  int[] temp2 = new int[vorzahl];
	  System.arraycopy(temp, 0, temp2, 0, vorzahl);
	  temp = temp2;
	  cand = vorzahl;
  }
        // Each point goes to the cluster with the most votes; ties keep the lower index, and a
        // point without votes defaults to cluster 0.
        int[] cind = new int[nr];
        int[] groe = new int[nr];
        for (int i=0; i<nr; i++) {
          for (int j=0; j<nc; j++) {
            if (gew[j][i] > groe[i]) {
              groe[i] = gew[j][i];
              cind[i] = j;
            }
          }
        }
        int[][] clPnt = new int[nc][];
        for (int j=0; j<nc; j++) {
          int[] temp3 = new int[nr];
          int nn2 = 0;
          for (int i=0; i<nr; i++)   if(cind[i] == j)		  temp3[nn2++] = i;
    		int[] temp2 = new int[nn2];
    		System.arraycopy(temp3, 0, temp2, 0, nn2);
    		clPnt[j] = temp2;
        }
        double[][] cluster2 = new double[dim][nc];
        for (int d=0; d<dim; d++) {
      	  for (int i=0; i<nc; i++) {
      		  cluster2[d][i] = cluster[d][i];
      	  }
        }
	  return new Object[] {cluster2, cind, clPnt};
	}
	

/**
 * Perform clustering using mean shift, for double data type
 * returns m vectors that can be used to determine cluster centers
 * @param  data    data points
 * @param  bandWidth  bandwidth parameter
 * @param  seed       seed for random number generator 
 */
	public Object[] meanShiftClusterPercent(double[][] data, double bandWidth, long seed) {
  // percent is an instance field, so it can be polled from another thread while this method runs.
  percent = 0;
  double dist, diff;
  int dim      = data.length;
  int nr       = data[0].length;
  int numClust       = 0;
  double band2 = bandWidth*bandWidth;
  int[] temp    = new int[nr];
  for (int i=0; i<nr; i++) temp[i]    = i;
  double xmin, xmax;
  dist = 0;
  for (int d=0; d<dim; d++) {
	  xmin =  Double.MAX_VALUE;
	  xmax = -Double.MAX_VALUE;
	  for (int i=0; i<nr; i++) {
		  xmin = (data[d][i] < xmin ? data[d][i] : xmin);
		  xmax = (data[d][i] > xmax ? data[d][i] : xmax);
	  }
	  dist += (xmax-xmin)*(xmax-xmin);
  }
  dist = Math.sqrt(dist);
  int nn;
  double abst = 0.001 * bandWidth;
  double[][] cluster = new double[dim][nr];
  boolean[] vor      = new boolean[nr];
  int cand      = nr;
  double[] m;
  double[] mn;
  int[][] gew    = new int[1][nr];
  int[] gewt;
  int sr, nn1;
  Random r = new Random(seed);
  while(cand > 0) {

	  // Progress counts the points already visited and is stretched exponentially, so the value
	  // stays near 0 for most of the run; e.g. 50% visited gives about 100*(2^16-1)/(2^32-1) ≈
	  // 0.0015%.
	  double percentNewLin = 100.0*(data[0].length - cand)/(double)data[0].length;
      percent = 100.0*(Math.pow(2, 32.0*percentNewLin/100.0)-1)/(Math.pow(2.0,32)-1);			

	  sr = temp[(int)Math.ceil(((double)cand-0.000001)*r.nextDouble())-1];
	  m = new double[dim];
	  for (int d=0; d<dim; d++)  m[d] = data[d][sr];
	  int[] mpar = new int[0];
	  gewt = new int[nr];
	  int stop  = 0;
	  while (stop == 0) {
		  double[] rad = new double[nr];
		  for (int i=0; i<nr; i++) {
			  for (int d=0; d<dim; d++)  rad[i] += (m[d]-data[d][i])*(m[d]-data[d][i]);
		  }
		  nn = 0;
		  int[] temp3 = new int[nr];
		  for (int i=0; i<nr; i++)   if(rad[i] < band2)		  temp3[nn++] = i;
		  int[] nInd = new int[nn];
		  System.arraycopy(temp3, 0, nInd, 0, nn);
		  for (int i=0; i<nInd.length; i++)		  gewt[nInd[i]]++;
		  mn = m;
		  m = new double[dim];
		  for (int i=0; i<nInd.length; i++) {
			  for (int d=0; d<dim; d++)  m[d] += data[d][nInd[i]];
		  }
		  for (int d=0; d<dim; d++)  m[d] /= (double)(nInd.length);
		  nn1  = mpar.length;
		  int[] temp2 = new int[nn1 + nInd.length];
		  System.arraycopy(mpar, 0, temp2, 0, nn1    );
		  System.arraycopy(nInd,  0, temp2, nn1, nInd.length);
		  mpar = temp2;
		  for (int i=0; i<mpar.length; i++) {
			  vor[mpar[i]] = true;
		  }
		  diff = 0;
		  for (int d=0; d<dim; d++)  diff += (m[d] - mn[d])*(m[d] - mn[d]);
		  if (Math.sqrt(diff) < abst) {
			  int cind=-1;
			  for (int i=0; i<numClust; i++) {
				  double dab = 0;
				  for (int d=0; d<dim; d++)  dab += (m[d] - cluster[d][i])*(m[d] - cluster[d][i]);
				  if (Math.sqrt(dab) < bandWidth/2) {
					  cind = i;
					  break;
				  }
			  }
			  
			  // merge with existing cluster or create new cluster
			  if (cind>=0) {
				  for (int d=0; d<dim; d++) {
					  cluster[d][cind] = 0.5*(m[d]+cluster[d][cind]);
				  }
				  for (int i=0; i<nr; i++) {
					  gew[cind][i] += gewt[i];  
				  }
			  } else {
				  for (int d=0; d<dim; d++) {
					  cluster[d][numClust] = m[d]; 
				  }
				  numClust++;
				  int[][] gewt2 = new int[numClust][];
				  System.arraycopy(gew, 0, gewt2, 0, numClust-1);
				  gewt2[numClust-1] = gewt;
				  gew = gewt2;
			  }
			  break;
		  }
	  }
	  int vorzahl = 0;
	  for (int i=0; i<nr; i++)
		  if (vor[i] == false)
			  temp[vorzahl++] = i;
	  int[] temp2 = new int[vorzahl];
	  System.arraycopy(temp, 0, temp2, 0, vorzahl);
	  temp = temp2;
	  cand = vorzahl;
  }
        // Each point goes to the cluster with the most votes; ties keep the lower index, and a
        // point without votes defaults to cluster 0.
        int[] cind = new int[nr];
        int[] groe = new int[nr];
        for (int i=0; i<nr; i++) {
          for (int j=0; j<numClust; j++) {
            if (gew[j][i] > groe[i]) {
              groe[i] = gew[j][i];
              cind[i] = j;
            }
          }
        }
        int[][] clPnt = new int[numClust][];
        for (int j=0; j<numClust; j++) {
          int[] temp3 = new int[nr];
          int nn2 = 0;
          for (int i=0; i<nr; i++)   if(cind[i] == j)		  temp3[nn2++] = i;
    		int[] temp2 = new int[nn2];
    		System.arraycopy(temp3, 0, temp2, 0, nn2);
    		clPnt[j] = temp2;
        }
        double[][] cluster2 = new double[dim][numClust];
        for (int d=0; d<dim; d++) {
      	  for (int i=0; i<numClust; i++) {
      		  cluster2[d][i] = cluster[d][i];
      	  }
        }
	  return new Object[] {cluster2, cind, clPnt};
	}

/**
 * Perform clustering using mean shift, for float data type
 * returns m vectors that can be used to determine cluster centers
 * @param  data    data points
 * @param  bandWidth  bandwidth parameter
 * @param  seed       seed for random number generator
 */
	public Object[] meanShiftClusterPercent(float[][] data, double bandWidth, long seed) {
  percent = 0;
  double dist, diff;
  int dim      = data.length;
  int nr       = data[0].length;
  int numClust       = 0;
  double band2 = bandWidth*bandWidth;
  int[] temp    = new int[nr];
  for (int i=0; i<nr; i++) temp[i]    = i;
  double xmin, xmax;
  dist = 0;
  for (int d=0; d<dim; d++) {
	  xmin =  Double.MAX_VALUE;
	  xmax = -Double.MAX_VALUE;
	  for (int i=0; i<nr; i++) {
		  xmin = (data[d][i] < xmin ? data[d][i] : xmin);
		  xmax = (data[d][i] > xmax ? data[d][i] : xmax);
	  }
	  dist += (xmax-xmin)*(xmax-xmin);
  }
  dist = Math.sqrt(dist);
  int nn;
  double abst = 0.001 * bandWidth;
  double[][] cluster = new double[dim][nr];
  boolean[] vor      = new boolean[nr];
  int cand      = nr;
  double[] m;
  double[] mn;
  int[][] gew    = new int[1][nr];
  int[] gewt;
  int sr, nn1;
  Random r = new Random(seed);
  while(cand > 0) {
	  // Same exponential progress mapping as in the double version; 100% visited maps to exactly
	  // 100.
	  double percentNewLin = 100.0*(data[0].length - cand)/(double)data[0].length;
      percent = 100.0*(Math.pow(2, 32.0*percentNewLin/100.0)-1)/(Math.pow(2.0,32)-1);			

	  sr = temp[(int)Math.ceil(((double)cand-0.000001)*r.nextDouble())-1];
	  m = new double[dim];
	  for (int d=0; d<dim; d++)  m[d] = data[d][sr];
	  int[] mpar = new int[0];
	  gewt = new int[nr];
	  int stop  = 0;
	  while (stop == 0) {
		  double[] rad = new double[nr];
		  for (int i=0; i<nr; i++) {
			  for (int d=0; d<dim; d++)  rad[i] += (m[d]-data[d][i])*(m[d]-data[d][i]);
		  }
		  nn = 0;
		  int[] temp3 = new int[nr];
		  for (int i=0; i<nr; i++)   if(rad[i] < band2)		  temp3[nn++] = i;
		  int[] nInd = new int[nn];
		  System.arraycopy(temp3, 0, nInd, 0, nn);
		  for (int i=0; i<nInd.length; i++)		  gewt[nInd[i]]++;
		  mn = m;
		  m = new double[dim];
		  for (int i=0; i<nInd.length; i++) {
			  for (int d=0; d<dim; d++)  m[d] += data[d][nInd[i]];
		  }
		  for (int d=0; d<dim; d++)  m[d] /= (double)(nInd.length);
		  nn1  = mpar.length;
		  int[] temp2 = new int[nn1 + nInd.length];
		  System.arraycopy(mpar, 0, temp2, 0, nn1    );
		  System.arraycopy(nInd,  0, temp2, nn1, nInd.length);
		  mpar = temp2;
		  for (int i=0; i<mpar.length; i++) {
			  vor[mpar[i]] = true;
		  }
		  diff = 0;
		  for (int d=0; d<dim; d++)  diff += (m[d] - mn[d])*(m[d] - mn[d]);
		  if (Math.sqrt(diff) < abst) {
			  int cind=-1;
			  for (int i=0; i<numClust; i++) {
				  double dab = 0;
				  for (int d=0; d<dim; d++)  dab += (m[d] - cluster[d][i])*(m[d] - cluster[d][i]);
				  if (Math.sqrt(dab) < bandWidth/2) {
					  cind = i;
					  break;
				  }
			  }
			  
			  // merge with existing cluster or create new cluster
			  if (cind>=0) {
				  for (int d=0; d<dim; d++) {
					  cluster[d][cind] = 0.5*(m[d]+cluster[d][cind]);
				  }
				  for (int i=0; i<nr; i++) {
					  gew[cind][i] += gewt[i];  
				  }
			  } else {
				  for (int d=0; d<dim; d++) {
					  cluster[d][numClust] = m[d]; 
				  }
				  numClust++;
				  int[][] gewt2 = new int[numClust][];
				  System.arraycopy(gew, 0, gewt2, 0, numClust-1);
				  gewt2[numClust-1] = gewt;
				  gew = gewt2;
			  }
			  break;
		  }
	  }
	  int vorzahl = 0;
	  for (int i=0; i<nr; i++)
		  if (vor[i] == false)
			  temp[vorzahl++] = i;
	  int[] temp2 = new int[vorzahl];
	  System.arraycopy(temp, 0, temp2, 0, vorzahl);
	  temp = temp2;
	  cand = vorzahl;
  }
        // Each point goes to the cluster with the most votes; ties keep the lower index, and a
        // point without votes defaults to cluster 0.
        int[] cind = new int[nr];
        int[] groe = new int[nr];
        for (int i=0; i<nr; i++) {
          for (int j=0; j<numClust; j++) {
            if (gew[j][i] > groe[i]) {
              groe[i] = gew[j][i];
              cind[i] = j;
            }
          }
        }
        int[][] clPnt = new int[numClust][];
        for (int j=0; j<numClust; j++) {
          int[] temp3 = new int[nr];
          int nn2 = 0;
          for (int i=0; i<nr; i++)   if(cind[i] == j)		  temp3[nn2++] = i;
    		int[] temp2 = new int[nn2];
    		System.arraycopy(temp3, 0, temp2, 0, nn2);
    		clPnt[j] = temp2;
        }
        double[][] cluster2 = new double[dim][numClust];
        for (int d=0; d<dim; d++) {
      	  for (int i=0; i<numClust; i++) {
      		  cluster2[d][i] = cluster[d][i];
      	  }
        }
	  return new Object[] {cluster2, cind, clPnt};
	}

}
