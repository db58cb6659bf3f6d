package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xConvertBase;

/**
 * Prints a summary when a KMeans run finishes and detaches itself from that run. It handles both
 * cluster result types.
 */
public class xClusterImage implements KMeansListener, KMeansListenerB
{
    /**
     * All output from every instance goes to this shared stream, so reassigning it redirects every
     * log and error message.
     */
    public static PrintStream ps = System.out;
    
    //Current KMeans run, or null when none is attached
    private KMeans mKMeans;
    
    private boolean doLog;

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
}
