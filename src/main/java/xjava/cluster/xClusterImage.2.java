package xjava.cluster;
import java.io.PrintStream;
import java.util.Arrays;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xList;

public class xClusterImage implements KMeansListener, KMeansListenerB {
    
    public static PrintStream ps = System.out;
    
    public static void cluster(
        int mode, // 0: each image separately, 1: all images together,
            // 2: 3D volume, 3: each slice separately, joined to a volume
        String[] inputName, // file name list for image(s)
        String maskName, // file name of mask image, null if not used
        String centersName, // file name of file containing cluster centers
        double[] imageWeights, // weights of the images, 1.0 if missing
        int init,
        int numClusters, // given number of clusters
        int kmeansRepetitions,
        double tolerance,
        double minChange,
        boolean useSquare,
        double massOffset,
        long seed,
        String saveName,
        double minV,
        double maxV,
        int nBins,
        boolean isBinary,
        boolean verboseIO,
        boolean useMask,
        int[] hashcode,
        String compNames,
        boolean showPercentages, // scale the cluster values to percentages
        boolean useCoordinates,
        // arguments for writing and displaying the clustered image:
        String vOutName,
        String appendName,
        boolean append,
        int startCounter,
        int appendNumber,
        double[] coordsScaleFactors,
        // arguments for plots:
        int plotMode, // 0: no output, 1: statistics only, > 1: also plots
        boolean ordered,
        String plotName,
        int plotWidth,
        int plotHeight,
        // arguments to control the process of kmeans:
        int maxIter,
        double lowerBoundRGB,
        double upperBoundRGB,
        int numThreads,
        double error,
        int numPrec,
        String[] xLabels, // "@" or empty: use the image file names
        String selectors,
        boolean transposed, // whether the coordinates array holds the
            // components in its first dimension
        boolean useCoords3D,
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
                appendNumber, coordsScaleFactors, 
                useCoordinates, useCoords3D, transposed, displayMode, verbose);
            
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
            Object xDcodes = imageArray[1];
            int nx = ((int[]) imageArray[2])[0];
            int ny = ((int[]) imageArray[2])[1];
            int nz = ((int[]) imageArray[2])[2];
            sizeDims = new int[] {nx, ny, nz};
            depth = ((int[]) imageArray[2])[3];
            scales = (double[]) imageArray[3];
            int len = ((Integer) imageArray[4]).intValue();
            String[] components = (String[]) imageArray[5];
            boolean[] colorFlags = (boolean[]) imageArray[6];
            Object originalMatrix = imageArray[7];
            
            String[] mNotN = null;
            String[] mCNK = null;
            double[][] centers = null;
            if (centersName != null) {
                
                if (verbose)
                    ps.println("read cluster centers...");
                
                Object[] centerArray =
                        readCenters(centersName, verbose);
                        
                mNotN = (String[]) centerArray[0];
                mCNK = (String[]) centerArray[1];
                centers = (double[][]) centerArray[2];

               Object[] adaptedCenters = adjustComponents
                       (xLabels, mCNK, centers, centersName, verbose);

               mCNK = (String[]) adaptedCenters[0];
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
                imageMatrix, xDcodes, transposed, init, len, 0, numClusters, 
                kmeansRepetitions, tolerance, minChange, useSquare, massOffset,
                seed, saveName, minV, maxV, nBins, isBinary, verboseIO,
                centersName, mNotN, mCNK, centers, useMask, hashcode, 
                compNames, verbose, maxIter, lowerBoundRGB, upperBoundRGB, 
                numThreads, error, new int[] {nx, ny, nz}, selectors);
            Object labelMatrix = results[0];
            double[] clusterSizes = (double[]) results[1];
            Object centerMatrix = results[2];
            double[] centerSizes = (double[]) results[3];
            double[][] dmr1 = (double[][]) results[4];
            double[][] dmr2 = (double[][]) results[5];
            double[] distances = (double[]) results[6];
            int[] catD = (int[]) results[7];
            double[] dF = (double[]) results[8];
            int[] frequencies = (int[]) results[9];
            int[] coords = (int[]) results[10];
            String allComps = (String) results[11];
            allCompStr += allComps;
            int[] cNumbers = (int[]) results[12];
            int[] centerIndex = (int[]) results[13];
            // The number of clusters is taken from the result, since the clustering may return
            // fewer or more clusters than requested; later cycles start from this value.
            numClusters = dmr1.length;

            // Each cluster row is rescaled so its components in dmr1 sum to 100, e.g. {1, 3}
            // becomes {25, 75}; dmr2 is scaled by the same factor. A row summing to zero gives
            // infinite or NaN values.
            if (showPercentages) {
                
                double[] sum = new double[dmr1.length];                
                for (int cl = 0; cl < dmr1.length; cl++) {
                    for (int co=0; co<dmr1[cl].length; co++) {
                        sum[cl] += dmr1[cl][co];
                    }
                } 
                for (int cl=0; cl<dmr1.length; cl++) { 
                    for (int col=0; col < dmr1[cl].length; col++) {
                        dmr1[cl][col]*=(100.0/sum[cl]);
                        dmr2[cl][col]*=(100.0/sum[cl]);
                    }
                }
            }
            
            String[] vorNotationen = null;

            // names of the read centers in the order of the clusters
            if ((mNotN != null) && (centerIndex != null)) {
                vorNotationen = new String[numClusters];
                for (int i=0; i<numClusters; i++) {
                    vorNotationen[i] = mNotN[centerIndex[i]];
                }
            }
            // An empty label list or one starting with "@" is replaced by the image names; once
            // replaced, later cycles keep the names of the first cycle.
            if ((xLabels != null) && (
                (xLabels.length == 0) || 
	            (xLabels[0].trim().equals("@"))
            )) {
                // use the image file names without path and extension
                xLabels = new String[iNA[cycle].length];
                for (int i=0; i<xLabels.length; i++) {
                    xLabels[i] = iNA[cycle][i].replace('\\','/');
                    // Backslashes are turned into slashes first so Windows paths are cut at the
                    // last separator too.
                    if (xLabels[i].indexOf('/') >= 0) {
                        xLabels[i] = xLabels[i].substring(
                    xLabels[i].lastIndexOf('/')+1);
                    }
                    // Only the text after the last dot is removed, so "a.b.tif" becomes "a.b".
                    if (xLabels[i].indexOf('.') >= 0) {
                        xLabels[i] = xLabels[i].substring(
                    0,xLabels[i].lastIndexOf('.'));
                    }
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
                is3D, centerMatrix, centerSizes, 
                dmr1, dmr2, mcapt, relWts, indent, 
                distances, catD, dF, frequencies, coords, allComps, vorNotationen,
                xLabels, cNumbers, numPrec, ordered);
            
            if (verbose || (plotMode > 0)) ps.print(str);
            
            // The blank line is skipped for ordered output.
            if (verbose || ((plotMode > 0) && (!ordered))) ps.println("");
            
            if (plotMode > 1) {
                int nModes = 0;
                if ((dmr1 != null) && (dmr1.length > 0)) nModes = dmr1[0].length;
                String[] captions = null;
                if (xLabels != null) {
                    captions = new String[mcapt.length];
                    int counter = 0;
                    // Only non-empty captions consume a label; the two blank columns of a flagged
                    // component get a space, and once the labels run out the column index is used.
                    for (int h=0; h<mcapt.length; h++) {
                        if ((mcapt[h].length() > 0) && 
                          (counter < xLabels.length)) {
                            captions[h] = xLabels[counter++];
                        } else if (counter < xLabels.length) {
                            captions[h] = " ";
                        } else {
                            captions[h] = h+""; 
                        }
                    }
                }
                plots(plotMode, plotName, allComps, vorNotationen, 
                plotWidth, plotHeight, nModes, 
                numClusters, cNumbers, centerMatrix, dmr1, dmr2, captions, false);
            }
            
            // In mode 0 each image is written and displayed on its own in its cycle, and no final
            // volume is written.
            if (mode==0) {
            writeClustered(
                vOutName, appendName, append, startCounter, labelMatrix, 
                sizeDims, scales, depth, clusterSizes, components, verbose);
            dotMatrix = labelMatrix;  
            if (use3D > 0) 
            displayClustered (
            sizeDims, labelMatrix, 
        allComps, clusterSizes);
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
            }
        } 
    // The final write uses sizes and mPrintNames, which stay null throughout this method.
    if (mode > 0) {
        // write for the complete volume
            sizeDims[2] = (iNA.length > sizeDims[2]) ? iNA.length : sizeDims[2];
        
            writeClustered(
                vOutName, appendName, append, 
                startCounter, dotMatrix, 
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
    
}
