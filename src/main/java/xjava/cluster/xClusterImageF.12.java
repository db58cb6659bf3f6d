package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xConvertBase;

/**
 * Receives completion and error callbacks for float and byte K-Means runs. It also formats
 * per-cluster statistics as text.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
	/** Print stream for results and warnings. */
	public static PrintStream ps = System.out;

	/** K-Means object. */
	private KMeansF mKMeans;

	/** Whether to print in verbose mode. */
	private boolean doLog;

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
}
