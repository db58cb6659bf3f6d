package xjava.cluster;

import java.awt.Color;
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
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

/**
 * <CODE>xMeanShiftB</CODE> computes a mean shift clustering, 
 * including a buffer for intermediate results.  <CODE>xMeanShift</CODE> calculates the same values, 
 * but without additional buffer.  For more details, see the description of the class <CODE>xMeanShift</CODE>.
 * 
 * reference: 
 * D.Comaniciu, P.Meer:
 * <I>"Mean Shift: A Robust Approach Toward Feature Space Analysis"</I>
 * IEEE Transactions on Pattern Analysis and Machine Intelligence, Vol. 24, No.5, pp.603-619, 2002
 *
 * @see xMeanShift
 */

@SuppressWarnings("deprecation")
public class  xMeanShiftB
	implements Runnable
{
	public static final int     DEBUG = 0;
	public static final boolean DEBUG_PROC = false;
	public boolean         doLog = false;         // output of processing information on standard output
	public char            clMode = 'd';          // define whether 'clusterBuffer' or 'cluster' is used ('i': clusterBuffer, 'd': cluster)
	public int             ndim;                  // number of dimensions
	public xBigArrDouble2  coordinates;           // coordinates 2d array
	public double          radius;                // radius in coordinate space
	public int             maxIterations;         // maximum number of iterations
	public int             totiter;               // sum of all iterations
	public int             maxiter;               // maximum number of iterations needed
	public int             nmeanCalc;             // number of mean shift vector calculations (without buffer)
	public double          percent;               // percentage of done operations
	public xBigArrInt      clusterID;             // clusterID of each element of 'coordinates'
	public int             numClust;              // number of clusters
	public long[]          clusterAnz;            // cluster sizes
	public double[][]      clusterPnts;           // points where the cluster centers were located
	public double[][]      meaSh;                 // mean shift buffer for intermediate results
	public double          meaBufFkt = 1;         // factor multiplied to coordinate when computing buffer position
	public int             meaBufSiz = 0;         // buffer size (0: keep meaBufFkt)
	public int[]           gridDim;               // grid dimensions
	public int[]           gridMin;               // grid minimum
	public double[][]      gridMinMax;            // bounding box of coordinates ([][0]: min, [][1]: max)
    public xGeomView       frame;                 // application frame

    public static PrintStream ps = System.out;

    public static void main(String[] args) {
		String[] fnam = null;
		String outfile = null;
		String addname = "x";
		double bandWidth = 2.0;
		long rseed = 0;
		int mode = 0;
		int maskValue = Integer.MIN_VALUE;
		boolean disp = false;
		boolean verb = false;
		// no arguments given: pass '-u'
		if(args.length == 0) {
			// With no arguments the program behaves as if '-u' was passed.
			args = new String[] {"-u"};
		}
		// load and check command line arguments
		Object[] argset = xArgs.getArgs(
			args, "xjava.cluster.xMeanShiftB", 
			"This program provides mean shift clustering on one or "
			+"more gray level or RGB images and volumes.", 
			new xArgs()
				.put("-i  <inputPath>", 's', 
						"Input image path (more than one is possible). "
						+" (Default: '"+fnam+"')",
						0)
				.put("-o  <outPath>", 's', 
						"Path for output image (folder, or file name if multiple "
						+"image mode is selected). "
						+" (Default: '"+outfile+"')")
				.put("-p  <preamble>", 's', 
						"Preamble for the output image name. "
						+" (Default: '"+addname+"')" )
				.put("-b  <bandWidth>", 'd', 
						"Bandwidth parameter. "
						+" (Default: '"+bandWidth+"')")
				.put("-s  <seed>", 'i', 
						"Seed for random number. "
						+" (Default: '"+rseed+"')")
				.put("-a  <mode>", 'i', 
						"Clustering mode: \n"
						+ "0: cluster each image separately\n "
						+ "1: all images of the set are supposed to be images of the same location, "
						+ "so they hold information for one single clustering process\n "
						+ "2: 3D volumes where clustering is performed\n "
						+ " (Default: '"+mode+"')" )
				.put("-k  <value>", 'i', 
						"Image value for masking out \n"
						+"all regions that should not be considered. "
						+" (Default: '"+maskValue+"')")
				.put("-d", 'b', 
						"Display images? "
						+" (Default: '"+disp+"')")
				.put("-v", 'b', 
						"Verbose? "
						+" (Default: '"+verb+"')")
		);
		// The order of the reads below must match the order of the options declared in getArgs.
		int ix = 0;
		if(argset[ix++] != null) { fnam = (String[])argset[ix-1]; 
			for(int i=0;i<fnam.length;i++) { fnam[i] = fnam[i].replace('\\', '/'); } } 
		if(argset[ix++] != null) { outfile = ((String)argset[ix-1]).replace('\\', '/'); }
		if(argset[ix++] != null) { addname = ((String)argset[ix-1]); }
		if(argset[ix++] != null) { bandWidth = (double)((Double)argset[ix-1]); }
		if(argset[ix++] != null) { rseed = (int)((Integer)argset[ix-1]); }
		if(argset[ix++] != null) { mode = ((Integer)argset[ix-1]).intValue(); }
		if(argset[ix++] != null) { maskValue = ((Integer)argset[ix-1]).intValue(); }
		// Flags toggle the default rather than set it to true.
		if(argset[ix++] != null) { disp = !disp; }
		if(argset[ix++] != null) { verb = !verb; }
        if(verb) {
        	System.out.println("File paths for clustering:");
        	System.out.println("--------------------------");
	        for(int i=0;i<fnam.length;i++) {
	        	System.out.println(i+": "+fnam[i]);
	        }
	        System.out.println();
        }
        // read input file list
        String[] infile = xList.listFiles(fnam, new xImFileFiltMeanShift(), false);
        // start procedure
		long t0 = System.currentTimeMillis();
		if(verb) {
			System.out.println("Start at "+Calendar.getInstance().getTime());
		}
		// case 1: cluster each image separately
        if(mode == 0) {
			if(verb) {
				System.out.println("cluster each image separately...");
			}
        	meanShiftRGBfiles(infile, outfile, addname, bandWidth, maskValue, rseed, verb, disp);
        // case 2: images of the same location
        } else if(mode == 1) {
			if(verb) {
				System.out.println("all images of the set are supposed to be images of the same location, ");
				System.out.println("so they hold information for one single clustering process...");
			}
        	meanShiftMultiFiles(infile, outfile, addname, bandWidth, maskValue, rseed, verb, disp);
        // case 3: 3D volumes
        } else if(mode == 2) {
			if(verb) {
				System.out.println("3D volumes where clustering is performed...");
			}
        	// Volume mode passes the raw path list, not the file list built from it.
        	meanShift3Dvols(fnam, outfile, addname, bandWidth, maskValue, rseed, verb, disp);
        // case else: error
        } else {
			System.out.println("******** error xMeanShiftB: wrong clustering mode "+mode+" ********");
        }
		if(verb) {
			System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-t0));
		}
    }
    
    // compute mean shift clustering for each RGB image file separately
    public static void meanShiftRGBfiles(
    		String[] infile, String outfile, String addname, 
    		double bandWidth, int maskValue, long rseed, boolean verb, boolean disp) {
        // read input image files
		for(int i=0;i<infile.length;i++) {
			infile[i] = infile[i].replace('\\', '/');
			if(verb) { System.out.println("read image "+infile[i]); }
			int[][] iset = xImageVolIO.readIma(infile[i]);
			// image data
			int[] data = iset[0];
			// image dimensions
			int mx = iset[1][0];
			int my = iset[1][1];
			// number of bits and bands
			int numBits = iset[2][0];
			int numBands = iset[2][1];
			// verbose
			if(verb) {
				System.out.println("mx, my: (" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
			}
			// free memory
			System.gc();
	        // display original image
			if(disp) {
				if(numBands == 3) { xDisplay.DispRgbIma(mx,my,data,"original image",true);
				} else            {  xDisplay.DispIma(mx,my,data,"original image",true,2); }
			}
	        // run mean shift clustering on image
			System.out.println("mean shift clustering start...");
			int[] clusIm = meanShiftImage(data, (numBands == 3), bandWidth, maskValue, rseed, verb);
			System.out.println("...mean shift clustering end");
			if(clusIm == null) {
				System.out.println("******** Error xMeanShiftB: clustering failed!!!  Try to increase memory. ********");
				continue;
			}
			// display clustered image
			if(disp) {  xDisplay.DispRgbIma(mx,my,clusIm,"clustered image",true);  }
			// write clustered image
			Object odum = null;
			if(outfile != null) {
				String fnam = infile[i];
				if(infile[i].indexOf('/') >= 0) {
					fnam = infile[i].substring(infile[i].lastIndexOf('/')+1);
				}
				String outfile2 = outfile+"/"+addname+fnam;
				// If the output path is not an existing folder it is used as a file name, so
				// several inputs overwrite the same file.
				if(! (new File(outfile)).isDirectory() ) {
					outfile2 = outfile;
				}
				if(verb) { System.out.println("write image to "+outfile2); }
				xImageVolIO.writeRgbIma(outfile2, clusIm, mx, my);
			}
		}
    }

    // compute mean shift clustering on a set of image files (same location) 
    // and colorize output image
    public static void meanShiftMultiFiles(
    		String[] infile, String outfile, String addname, 
    		double bandWidth, int maskValue, long rseed, boolean verb, boolean disp) {
        // read image files
		int[][] data = new int[3*infile.length][];
		int imx = 0, imy = 0, numBits = 0, numBands = 0, id = 0;
		for(int i=0;i<infile.length;i++) {
			infile[i] = infile[i].replace('\\', '/');
			if(verb) { System.out.println("read image "+infile[i]); }
			int[][] iset = xImageVolIO.readIma(infile[i]);
			// image data
			data[id] = iset[0];
			// image dimensions
			int mx = iset[1][0];
			int my = iset[1][1];
			// All images must share the first image's width and height; a mismatch aborts without
			// output.
			if(imx>0 && mx!=imx || imy>0 && my!=imy) {
				System.out.println("Error xMeanShiftB: images don't have equivalent dimensions!!!");
				return;
			}
			imx = mx;
			imy = my;
			// number of bits and bands
			numBits = iset[2][0];
			numBands = iset[2][1];
			// verbose
			if(verb) {
				System.out.println("mx, my: (" + mx + ", " + my + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
			}
			// Images with a band count other than 1 or 3 are skipped without warning.
			if(numBands == 1) {
				id++;
			} else if(numBands == 3) {
				// each RGB image will be interpreted as three 8-bit images
				data[id+1] = new int[data[id].length];
				data[id+2] = new int[data[id].length];
				for(int ii=0;ii<data[id].length;ii++) {
					Color c = new Color(data[id][ii]);
					data[id+2][ii] = c.getBlue();
					data[id+1][ii] = c.getGreen();
					data[id+0][ii] = c.getRed();
				}
				id += 3;
			}
		}
		// Trims the array to the channels actually filled.
		int[][] datset = new int[id][];
		System.arraycopy(data, 0, datset, 0, id);
		data = datset;
		// free memory
		System.gc();
        // display original image
		int nax = 1024, nay = 1024, naz = 2;
		if(disp) { xDisplay.DispVol(imx,imy,nax,nay,naz,data,"original volume",true,2); }
        // run mean shift clustering on image
		System.out.println("mean shift clustering start...");
		int[] clusIm = meanShiftImages(data, bandWidth, maskValue, rseed, verb);
		System.out.println("...mean shift clustering end");
		if(clusIm == null) {
			System.out.println("******** Error xMeanShiftB: clustering failed!!!  Try to increase memory. ********");
		}
		// display clustered image
		if(disp) {  xDisplay.DispRgbIma(imx,imy,clusIm,"clustered image",true);  }
		// write clustered image
		if(outfile != null) {
			String outfile2 = outfile.replace('\\', '/');
			if( (new File(outfile2)).isDirectory() ) {
				String fnam = infile[0].replace('\\', '/');
				if(fnam.indexOf('/') >= 0) {
					fnam = fnam.substring(fnam.lastIndexOf('/')+1);
				}
				outfile2 = outfile2+"/"+addname+fnam;
			}
			// Collapses repeated slashes, e.g. "a//b" becomes "a/b".
			while(outfile2.indexOf("//") >= 0) {
				outfile2 = outfile2.substring(0,outfile2.indexOf("//")) + outfile2.substring(outfile2.indexOf("//")+1);
			}
			if(verb) { System.out.println("write image to "+outfile2); }
			xImageVolIO.writeRgbIma(outfile2, clusIm, imx, imy);
		}
    }

    // compute mean shift clustering on a set of 3D volumes
    public static void meanShift3Dvols(
    		String[] infile, String outfile, String addname, 
    		double bandWidth, int maskValue, long rseed, boolean verb, boolean disp) {
        // read input image files
		int[][] data = new int[3*infile.length][];
		int imx = 0, imy = 0, imz = 0, numBits = 0, numBands = 0, id = 0;
		for(int i=0;i<infile.length;i++) {
			Object[] iset = xImageVolIO.readVol(infile[i], 'i', false);
			// image dimensions
			int mx = (Integer)iset[0];
			int my = (Integer)iset[1];
			int mz = (Integer)iset[2];
			if(imx>0 && mx!=imx || imy>0 && my!=imy || imz>0 && mz!=imz) {
				System.out.println("Error xMeanShiftB: volumes don't have equivalent dimensions!!!");
				return;
			}
			imx = mx;
			imy = my;
			imz = mz;
			// image data
			data[id] = (int[])iset[3];
			// number of bits and bands
			if(iset.length >= 10) {
				numBits = (Integer)iset[10];
				numBands = (Integer)iset[11];
			} else {
				numBits = (Integer)iset[7];
				numBands = (Integer)iset[8];
			}
			// verbose
			if(verb) {
				System.out.println("Image volume: "+infile[i]);
				System.out.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
				System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
			}
			if(numBands == 1) {
				id++;
			} else if(numBands == 3) {
				// each RGB image will be interpreted as three 8-bit images
				data[id+1] = new int[data[id].length];
				data[id+2] = new int[data[id].length];
				for(int ii=0;ii<data[id].length;ii++) {
					Color c = new Color(data[id][ii]);
					data[id+2][ii] = c.getBlue();
					data[id+1][ii] = c.getGreen();
					data[id+0][ii] = c.getRed();
				}
				id += 3;
			}
		}
		int[][] datset = new int[id][];
		System.arraycopy(data, 0, datset, 0, id);
		data = datset;
		// free memory
		System.gc();
        // display original volume
		int nax = 1024, nay = 1024, naz = 2;
		if(disp) {
			for(int i=0;i<data.length;i++) {
				xDisplay.DispVol(imx,imy,imz,nax,nay,naz,data[i],"original volume "+i,true,2);
			}
		}
        // run mean shift clustering on volume
		System.out.println("mean shift clustering start...");
		int[] clusIm = meanShiftImages(data, bandWidth, maskValue, rseed, verb);
		System.out.println("...mean shift clustering end");
		if(clusIm == null) {
			System.out.println("******** Error xMeanShiftB: clustering failed!!!  Try to increase memory. ********");
		}
		// display clustered volume
		if(disp) {  xDisplay.DispRgbVol(imx,imy,imz,nax,nay,naz,clusIm,"original volume",true);  }
		// write clustered volume
		if(outfile != null) {
			if(verb) { System.out.println("write image to "+outfile); }
			xImageVolIO.writeVolRGB(outfile, addname, clusIm, new int[] {imx,imy,imz}, null);
		}
    }
    
    // compute mean shift clustering for one image
    // clusters are sorted by their values and
    // centers are colorized in random colors
    public static int[] meanShiftImage(
    		int[] data, boolean isRGB, double bandWidth, int maskValue, 
    		long rseed, boolean verb) {
        // convert image data to coordinates
		xBigArrDouble2 coords = new xBigArrDouble2(data.length);
		// Points equal to maskValue are left out; pos keeps the image position of each point.
		int[] pos = new int[data.length];
		int np = 0;
		if(! isRGB) {
	        for(int i=0;i<data.length;i++) {
				if(data[i] != maskValue) {
			        double[] dum = new double[] {(double)data[i]};
			        pos[np] = i;
			        coords.set(np++, dum);
				}
	        }
		} else {
			for(int i=0;i<data.length;i++) {
				Color c = new Color(data[i]);
				if(data[i] != maskValue) {
			        // RGB pixels become 3D points of their red, green and blue values.
			        double[] dum = new double[] {(double)c.getRed(),(double)c.getGreen(),(double)c.getBlue()};
			        pos[np] = i;
			        coords.set(np++, dum);
				}
			}
		}
		coords.redim(np);
		// free pointer to image
		System.gc();
		// run mean shift clustering on image
		Object[] ores = meanShiftCluster(coords, bandWidth, rseed);
		double[][] center = (double[][])ores[0];
		xBigArrInt cindex = (xBigArrInt)ores[1];
		xBigArrLong[] clmem = (xBigArrLong[])ores[2];
		int[][]    clater = new int[clmem.length][];
		for(int ic=0;ic<clmem.length;ic++) {
			clater[ic] = new int[(int)clmem[ic].length];
			for(int j=0;j<clater[ic].length;j++) clater[ic][j] = pos[(int)clmem[ic].get(j)];
		}
		// sort cluster indices by their data values
		double[] meas = new double[clater.length];
		for(int ic=0;ic<clater.length;ic++) {
			int[] dum = clater[ic];
			double mean = 0;
			for(int j=0;j<dum.length;j++) {
				mean += (double)data[dum[j]];
			}
			// An empty member list would divide by zero and give NaN.
			mean /= dum.length;
			meas[ic] = mean;
		}
		int[] se = xSort.sort(meas);
		int[][] clatmp = new int[clater.length][];
		for(int ic=0;ic<clater.length;ic++) {
			clatmp[ic] = clater[se[ic]];
		}
		clater = clatmp;
		// visualize clustering result
		int[] clusIm = new int[data.length];
		for(int ic=0;ic<clater.length;ic++) {
			int[] dum = clater[ic];
			double[] cen3 = center[se[ic]];
			if(verb) {
				System.out.print("cluster No.: "+ic+"    center: ");
				String op = "";
				for(int j=0;j<cen3.length;j++) {
					op += xFormat.sprintf("%8.4f  ", new xParam().put(cen3[j]));
				}
				System.out.println(op+"    # pixels: "+dum.length);
			}
			for(int j=0;j<dum.length;j++) {
				clusIm[dum[j]] = ic;
			}
		}
		// Labels are mapped to random colours seeded by rseed, so equal seeds give equal colours.
		int[] clusImOut = xRandomRGB.colorizeLabels(
				clusIm,clater.length,rseed,false,0,0);
		return clusImOut;
	}


    // compute mean shift clustering for a stack of images
    // clusters are sorted by their values of the first input image and
    // centers are colorized in random colors
    public static int[] meanShiftImages(int[][] data, double bandWidth, int maskValue, long rseed, boolean verb) {
        // convert image data to coordinates
		xBigArrDouble2 coords = new xBigArrDouble2(data[0].length, data.length);
		int[] pos = new int[data[0].length];
		int np = 0;
        for(int i=0;i<data[0].length;i++) {
			// Masking uses only the first channel; a masked pixel gets no coordinates in any
			// channel.
			if(data[0][i] == maskValue) continue;
	        for(int j=0;j<data.length;j++) {
		        coords.set(np, j, (double)data[j][i]);
	        }
	        pos[np++] = i;
        }
		coords.redim(np);
		// free pointer to image
		System.gc();
		// run mean shift clustering on image
		Object[] ores = meanShiftCluster(coords, bandWidth, rseed);
		double[][] center = (double[][])ores[0];
		xBigArrInt cindex = (xBigArrInt)ores[1];
		xBigArrLong[] clmem = (xBigArrLong[])ores[2];
		int[][]    clater = new int[clmem.length][];
		for(int ic=0;ic<clmem.length;ic++) {
			clater[ic] = new int[(int)clmem[ic].length];
			for(int j=0;j<clater[ic].length;j++) clater[ic][j] = pos[(int)clmem[ic].get(j)];
		}
		// sort cluster indices by their data values of first image
		double[] meas = new double[clater.length];
		for(int ic=0;ic<clater.length;ic++) {
			int[] dum = clater[ic];
			double mean = 0;
			for(int j=0;j<dum.length;j++) {
				// Clusters are ordered by their mean value in the first channel only.
				mean += (double)data[0][dum[j]];
			}
			mean /= dum.length;
			meas[ic] = mean;
		}
		int[] se = xSort.sort(meas);
		int[][] clatmp = new int[clater.length][];
		for(int ic=0;ic<clater.length;ic++) {
			clatmp[ic] = clater[se[ic]];
		}
		clater = clatmp;
		// visualize clustering result
		int[] clusIm = new int[data[0].length];
		for(int ic=0;ic<clater.length;ic++) {
			int[] dum = clater[ic];
			double[] cen3 = center[se[ic]];
			if(verb) {
				System.out.print("cluster No.: "+ic+"    center: ");
				String op = "";
				for(int j=0;j<cen3.length;j++) {
					op += xFormat.sprintf("%8.4f  ", new xParam().put(cen3[j]));
				}
				System.out.println(op+"    # pixels: "+dum.length);
			}
			for(int j=0;j<dum.length;j++) {
				clusIm[dum[j]] = ic;
			}
		}
		int[] clusImOut = xRandomRGB.colorizeLabels(
				clusIm,clater.length,rseed,false,0,0);
		return clusImOut;
	}


/**  XMeanShiftB
*  @param c  
*  coordinates
*  @param r  
*  radius 
*  @param n  
*  maximum number of allowed iterations
*/

   public xMeanShiftB() {
   }

	public xMeanShiftB(xBigArrDouble2 c, double r, int n) {
		// An empty or null coordinate set leaves every field at its default, and clustering on
		// such an instance fails.
		if(c == null || c.length == 0) {
		} else {
			clMode = 'd';
			coordinates = c;
			radius = r;
			maxIterations = n;
			// The dimension is taken from the first point; all points are assumed to have that
			// length.
			ndim = coordinates.get(0).length;
			clusterID = new xBigArrInt(c.length);
			meaSh = null;
			gridDim = null;
			gridMin = null;
		}
	}

	public xMeanShiftB(Object c, double r, int n) {
		// A null argument returns before clMode is set, leaving the default 'd' and no
		// coordinates.
		if(c == null) return;
		if(c instanceof byte[][]) {
			byte[][] dum = (byte[][])c;
			if(dum.length == 0) return;
			// Input rows are dimensions and columns are points: dum[i][j] becomes coordinate i of
			// point j, so all rows need the length of row 0.
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, (double)dum[i][j]);
				}
			}
		} else if(c instanceof short[][]) {
			short[][] dum = (short[][])c;
			if(dum.length == 0) return;
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, (double)dum[i][j]);
				}
			}
		} else if(c instanceof int[][]) {
			int[][] dum = (int[][])c;
			if(dum.length == 0) return;
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, (double)dum[i][j]);
				}
			}
		} else if(c instanceof long[][]) {
			long[][] dum = (long[][])c;
			if(dum.length == 0) return;
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, (double)dum[i][j]);
				}
			}
		} else if(c instanceof float[][]) {
			float[][] dum = (float[][])c;
			if(dum.length == 0) return;
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, (double)dum[i][j]);
				}
			}
		} else if(c instanceof double[][]) {
			double[][] dum = (double[][])c;
			if(dum.length == 0) return;
			coordinates = new xBigArrDouble2(dum[0].length, dum.length);
			for(int i=0;i<dum.length;i++) {
				for(int j=0;j<dum[i].length;j++) {
					coordinates.set(j, i, dum[i][j]);
				}
			}
		}
		// An array type not listed above leaves coordinates null, and the next line then fails.
		clMode = 'i';
		radius = r;
		maxIterations = n;
		ndim = coordinates.get(0).length;
		clusterID = new xBigArrInt(coordinates.length);
		meaSh = null;
		gridDim = null;
		gridMin = null;
	}

	public int getIterationNum() {
		return totiter;
	}

	public int getMeanShiftCalcNum() {
		return nmeanCalc;
	}

	public xBigArrLong[] getClusterIndices() {
		// Each list is sized by its cluster count, so clusterID and clusterAnz must come from the
		// same run.
		xBigArrLong[] ci = new xBigArrLong[clusterAnz.length];
		for(int i=0;i<clusterAnz.length;i++) {
			ci[i] = new xBigArrLong(clusterAnz[i]);
		}
		int[] cov = new int[clusterAnz.length];
		for(int i=0;i<clusterID.length;i++) {
			int ix = clusterID.get(i);
			// cov[ix] is the next free slot of cluster ix; indices are added in ascending order.
			ci[ix].set(cov[ix]++, i);
		}
		return ci;
	}

	public xBigArrInt getClusterIDs() {
		return clusterID;
	}

	public long[] getClusterAnzs() {
		return clusterAnz;
	}
	
	public double[][] getClusterCenters() {
		return clusterPnts;
	}
	
	public void run() {
		// clMode 'd' was set by the xBigArrDouble2 constructor and 'i' by the generic one; any
		// other value does nothing.
		if(clMode == 'd') {
			cluster();
		} else if(clMode == 'i') {
			clusterBuffer();
		}
	}

   public void cluster() {
	   // time counting
	   long t0 = System.currentTimeMillis();
	   if(doLog) {
		   ps.println("Start at "+Calendar.getInstance().getTime());
	   }

	   clusterAnz = new long[0];
	   clusterPnts = new double[0][];
	   totiter = 0;
	   maxiter = 0;
	   nmeanCalc = 0;

	   for(long k=0; k<coordinates.length; k++) {
		   // display progess
		   double percent1 = 100
		   	   * (Math.pow(2, 32*(100.0*k/coordinates.length)/100) - 1) / (Math.pow(2, 32)-1);
		   // Prints only when progress moved by more than 0.001 percent, which limits output.
		   if(doLog && percent1-percent  > 0.001) {
			   percent = percent1;
			   String ostring = xFormat.sprintf("cluster: %5.1f%% done, %d clusters", new xParam()
					   .put(percent).put(clusterAnz.length));
			   ps.println(ostring);
		   }

		   double[] poi1 = new double[ndim];
		   for(int i=0; i<ndim; i++) {
			   poi1[i] = coordinates.get(k,i);
		   }
		   double[] poi2 = meanShift(poi1);

		   int clust = 0;
		   // A converged point joins the first existing cluster whose latest centre is within
		   // radius/2; otherwise it opens a new cluster.
		   double deltaClust = radius / 2;
		   int ncl = clusterPnts.length;
		   while(clust < ncl) {
			   double[] ps = calcDiff(clusterPnts[clust], poi2);
			   double distCl = calcLen2(ps);
			   if(distCl <= deltaClust*deltaClust) break;
			   clust++;
		   }

		   if(clust == ncl) {
			   double[][] poi3 = new double[clust+1][];
			   System.arraycopy(clusterPnts, 0, poi3, 0, clust);
			   clusterPnts = poi3;
			   long[] anz1 = new long[clust+1];
			   System.arraycopy(clusterAnz, 0, anz1, 0, clust);
			   clusterAnz = anz1;
		   }
		   // The cluster centre is overwritten with the newest converged point, not averaged, so
		   // later matches compare against the last member.
		   clusterPnts[clust] = poi2;
		   clusterAnz[clust] += 1;
		   clusterID.set(k, clust);
	   }
	   if(doLog) {
		   ps.println("total processing time: "
				   + xTimer.calcDHMS(System.currentTimeMillis()-t0));
	   }
   }

   // shifts a point iteratively towards the mean of its neighbourhood
   public double[] meanShift(double[] x0) {
	   double[] x1 = (double[])x0.clone();
	   int cnt = 0;
	   int dn = 2;
	   // Filled with ones only so the length test passes on the first loop; it is cleared
	   // before each sum.
	   double[] mv = new double[ndim]; // allows loop to start
	   Arrays.fill(mv, 1);
	   // Stops when at most one point is in range, after maxIterations, or when the squared shift
	   // falls to 1e-7 or less.
	   while(dn > 1 && cnt < maxIterations && calcLen2(mv) > 1.e-7) {
		   nmeanCalc++;
		   dn = 0;
		   Arrays.fill(mv, 0);
		   for(long k=0; k<coordinates.length; k++) {
			   // Strict test against radius squared; points exactly at the radius are excluded.
			   if(calcDist2(x1, coordinates.get(k)) < radius*radius) {
				   double[] xk = coordinates.get(k);
				   for(int l=0; l<ndim; l++) {
					   mv[l] += x1[l] - xk[l];
				   }
				   dn++;
			   }
		   }
		   for(int l=0; l<ndim; l++) {
			   // If no point is within the radius, dn is 0 and the division yields NaN or
			   // infinity, which then propagates into x1.
			   mv[l] /= dn;
			   // mv is the mean of x1 - xk, so subtracting it moves x1 onto the neighbourhood
			   // mean.
			   x1[l] -= mv[l];
		   }
		   cnt++;
	   }
	   totiter += cnt;
	   maxiter = cnt > maxiter ? cnt : maxiter;
	   return x1;
   }

   public void clusterBuffer() {
	   // time counting
	   long t0 = System.currentTimeMillis();
	   if(doLog) {
		   ps.println("Start at "+Calendar.getInstance().getTime());
	   }

	   clusterAnz = new long[0];
	   clusterPnts = new double[0][];
	   totiter = 0;
	   maxiter = 0;
	   nmeanCalc = 0;

	   // calculate gridDim
	   gridMinMax = new double[ndim][2];
	   for(int l=0; l<ndim; l++) {
		   // Start values assume coordinates lie within the int range; larger magnitudes would
		   // leave min or max unset.
		   gridMinMax[l][0] =  Integer.MAX_VALUE;
		   gridMinMax[l][1] = -Integer.MAX_VALUE-1;
		   for(long k=0; k<coordinates.length; k++) {
			   if(coordinates.get(k,l) < gridMinMax[l][0]) { gridMinMax[l][0] = coordinates.get(k,l); }
			   if(coordinates.get(k,l) > gridMinMax[l][1]) { gridMinMax[l][1] = coordinates.get(k,l); }
		   }
	   }
	   // calculate buffer factor for computing buffer position
	   if(meaBufSiz > 0) {
		   double averim = 0;
		   for(int l=0; l<ndim; l++) {
			   averim += gridMinMax[l][1] - gridMinMax[l][0];
		   }
		   averim /= ndim;
		   meaBufFkt = (double)meaBufSiz / averim;
	   }
	   // create grid
	   gridDim = new int[ndim];
	   gridMin = new int[ndim];
	   for(int l=0; l<ndim; l++) {
		   // One cell of margin below the minimum and two above the maximum keep rounded positions
		   // of points near the box edges inside the grid.
		   gridMin[l] = (int)Math.floor(gridMinMax[l][0]) - 1;
		   gridDim[l] = (int)Math.ceil(meaBufFkt * (gridMinMax[l][1] - gridMin[l] + 2));
	   }
	   long gridSize = 1;
	   for(int l=0; l<ndim; l++) {
		   // Product of all grid dimensions; it is computed in long because it easily exceeds the
		   // int range in several dimensions.
		   gridSize *= gridDim[l];
	   }
	   // limit grid size to avoid grid overflow
	   if(gridSize > Integer.MAX_VALUE-10) { gridSize = Integer.MAX_VALUE-10; }
	   // create array for buffer
	   meaSh = new double[(int)gridSize][];

	   if(doLog) {
		   for(int l=0; l<ndim; l++) {
			   ps.println("gridMinMax["+l+"]: "+gridMinMax[l][0]+", "+gridMinMax[l][1]);
		   }
	   }

	   for(long k=0; k<coordinates.length; k++) {
		   // display progess
		   double percent1 = 100
		   	   * (Math.pow(2, 32*(100.0*k/coordinates.length)/100) - 1) / (Math.pow(2, 32)-1);
		   if(doLog && percent1-percent  > 0.001) {
			   percent = percent1;
			   String ostring = xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters", new xParam()
					   .put(percent).put(clusterAnz.length));
			   ps.println(ostring);
		   }

		   double[] poi1 = new double[ndim];
		   for(int i=0; i<ndim; i++) {
			   poi1[i] = coordinates.get(k,i);
		   }
		   double[] poi2 = meanShiftBuffer(poi1);

		   int clust = 0;
		   // Cluster assignment follows the same rule as in cluster(): first centre within
		   // radius/2, centre replaced by the newest point.
		   double deltaClust = radius / 2;
		   int ncl = clusterPnts.length;
		   while(clust < ncl) {
			   double[] ps = calcDiff(clusterPnts[clust], poi2);
			   double distCl = calcLen2(ps);
			   if(distCl <= deltaClust*deltaClust) break;
			   clust++;
		   }

		   if(clust == ncl) {
			   double[][] poi3 = new double[clust+1][];
			   System.arraycopy(clusterPnts, 0, poi3, 0, clust);
			   clusterPnts = poi3;
			   long[] anz1 = new long[clust+1];
			   System.arraycopy(clusterAnz, 0, anz1, 0, clust);
			   clusterAnz = anz1;
		   }
		   clusterPnts[clust] = poi2;
		   clusterAnz[clust] += 1;
		   clusterID.set(k, clust);
	   }
	   if(doLog) {
		   ps.println("total processing time: "
				   + xTimer.calcDHMS(System.currentTimeMillis()-t0));
	   }
   }

   // mean shift using the buffer of already computed shift vectors
   public double[] meanShiftBuffer(double[] x0) {
	   double[] x1 = (double[])x0.clone();
	   int cnt = 0;
	   int dn = 2;
	   double[] mv = new double[ndim]; // allows loop to start
	   Arrays.fill(mv, 1);
	   // Loop limits match meanShift(); on a buffer hit dn keeps its previous value, so only a
	   // fresh computation can end the loop through dn.
	   while(dn > 1 && cnt < maxIterations && calcLen2(mv) > 1.e-7) {
		   // calculate buffer address
		   int bufAdr = 0;
		   int mul = 1;
		   for(int l=0; l<gridDim.length; l++) {
			   // Row-major cell index: dimension 0 varies fastest. Example: gridDim {10, 20},
			   // cells (3, 4) give 3 + 4*10 = 43.
			   bufAdr += (int)Math.round(meaBufFkt*(x1[l]-gridMin[l])) * mul;
			   mul *= gridDim[l];
		   }
		   // Any point rounding into the same cell reuses that cell's shift vector, so results
		   // depend on the cell size set by meaBufFkt.
		   if(bufAdr >= 0 && bufAdr < meaSh.length && meaSh[bufAdr] != null) {
			   // The buffered array is shared, not copied; it must not be modified after this
			   // point.
			   mv = meaSh[bufAdr];
		   } else {
			   nmeanCalc++;
			   mv = new double[ndim];
			   dn = 0;
			   for(long k=0; k<coordinates.length; k++) {
				   if(calcDist2(x1, coordinates.get(k)) < radius*radius) {
					   for(int l=0; l<ndim; l++) {
						   mv[l] += x1[l] - coordinates.get(k,l);
					   }
					   dn++;
				   }
			   }
			   for(int l=0; l<ndim; l++) {
				   // As in meanShift(), zero neighbours give dn = 0 and a NaN or infinite shift.
				   mv[l] /= dn;
			   }
			   // save result in buffer
			   if(bufAdr >= 0 && bufAdr < meaSh.length) {
				   meaSh[bufAdr] = mv;
			   }
		   }
		   for(int l=0; l<ndim; l++) {
			   x1[l] -= mv[l];
		   }
		   cnt++;
	   }
	   totiter += cnt;
	   maxiter = cnt > maxiter ? cnt : maxiter;
	   return x1;
   }

   // calculates a - b
   public static double[] calcDiff(double[] a, double[] b) {
	   double[] d = new double[a.length];
	   for(int i=0; i<a.length; i++) {
		   d[i] = a[i] - b[i];
	   }
	   return d;
   }

   // calculates (a - b)^2
   public static double calcDist2(double[] a, float[] b) {
	   double dum = 0;
	   for(int i=0; i<a.length; i++) {
		   // Only a.length components are compared, so b must have at least as many entries as a.
		   dum += Math.pow(a[i] - b[i], 2);
	   }
	   return dum;
   }

   // calculates (a - b)^2
   public static double calcDist2(double[] a, double[] b) {
	   double dum = 0;
	   for(int i=0; i<a.length; i++) {
		   dum += Math.pow(a[i] - b[i], 2);
	   }
	   return dum;
   }
   // calculates a^2
   public static double calcLen2(float[] a) {
	   double dum = 0;
	   for(int i=0; i<a.length; i++) {
		   dum += Math.pow(a[i], 2);
	   }
	   return dum;
   }

   // calculates a^2
   public static double calcLen2(double[] a) {
	   double dum = 0;
	   for(int i=0; i<a.length; i++) {
		   dum += Math.pow(a[i], 2);
	   }
	   return dum;
   }

   /** generateCoords
   *  generate coordinates for test issues having <I>'nnpoi'</I> 
   *  coordinate tuples and <I>'ndim'</I> dimensional coordinates. 
   *  The generated points group around a certain number (<I>'ngrav'</I>) 
   *  of gravity points. 
   *  @param nnpoi   
   *  number of coordinates
   *  @param ndim2   
   *  coordinate dimension
   *  @param ngrav   
   *  number of gravity points
   *  @param iseed   
   *  seed parameter for random numbers
   *  @return        coordinates 2d array
   *  @exception     InsufficientMemoryException
   */

   public static xBigArrDouble2 generateCoords(int nnpoi, int ndim2, int ngrav, long iseed) throws InsufficientMemoryException
   {
	   xBigArrDouble2 coords;
	   // create coordinates 2d array
	   System.gc();
	   coords = new xBigArrDouble2(nnpoi,ndim2);
	   double[][] gravis = new double[ngrav][ndim2];
	   // create gravity points, stochastic distribution in space
	   Random rgen = new Random(iseed);
	   for(int i=0;i<gravis.length;i++) {
		   for(int ix=0;ix<ndim2;ix++) {
			   // Gravity points are uniform in [0, 255) per dimension, matching the 8-bit value
			   // range.
			   gravis[i][ix] = 255*rgen.nextDouble();
		   }
	   }
	   // generate points around each gravity point with a Gaussian distribution
	   for(long l=0;l<coords.length;l++) {
		   double[] gra = gravis[rgen.nextInt(ngrav)];
		   double[] poi = coords.get(l);
		   for(int ix=0;ix<ndim2;ix++) {
			   // Points scatter around a randomly chosen gravity point with standard deviation 64,
			   // so neighbouring groups overlap strongly.
			   poi[ix] = gra[ix] + 64 * rgen.nextGaussian();
		   }
	   }
	   // return coordinate array
	   return coords;
   }
   
   /** meanShiftCluster
   *  run mean shift clustering on a specified coordinate set and bandwidth parameter
   *  @param c     coordinates
   *  @param h     bandwidth parameter
   *  @param rn    random number seed
   *  @return      Object[] array holding clusterCenters,  
   *  clusterLabels (xBigArrInt) and clusterMembers (xBigArrLong[])
   */
   public static Object[] meanShiftCluster(xBigArrFloat2 c, double h, long rn) {
	   Object[] ores;
	   int dim = c.get(0).length;
	   long npoi = c.length;
	   int numClust = 0;
	   double h2 = h * h;
	   // indices of points not yet visited
	   xBigArrLong pinds = new xBigArrLong(npoi);
	   for(long i=0; i<npoi; i++) {
		   pinds.set(i, i);
	   }
	   // bounding box diagonal
	   double diag = 0;
	   for(int i1=0; i1<dim; i1++) {
		   double mi = Double.MAX_VALUE;
		   double ma = -Double.MAX_VALUE;
		   for(long i0=0; i0<npoi; i0++) {
			   mi = c.get(i0,i1) < mi ? c.get(i0,i1) : mi;
			   ma = c.get(i0,i1) > ma ? c.get(i0,i1) : ma;
		   }
		   diag += Math.pow(ma - mi, 2);
	   }
	   diag = Math.sqrt(diag);
	   // cluster center array
	   xBigArrDouble2 cluster = new xBigArrDouble2(npoi);
	   // points under concern
	   xBigArrBoolean underCon = new xBigArrBoolean(npoi);
	   long npUC = npoi;
	   // votes of each cluster candidate for each point
	   xBigArrInt[] candInt = new xBigArrInt[1];
	   candInt[0] = new xBigArrInt(npoi);
	   // random generator for choosing cluster seeds
	   Random mt = new Random(rn);
	   // Seeds are drawn only from points no seed's band has covered yet; the loop ends once every
	   // point has been inside some band at least once.
	   while(npUC > 0) {
		   // generate start seed randomly
		   long r1 = (long)Math.ceil((npUC-1e-6)*mt.nextDouble());
		   // get seed
		   long seedInd = pinds.get(r1-1);
		   double[] seet = new double[dim];
		   for(int i=0;i<dim;i++) {
			   seet[i] = c.get(seedInd,i);
		   }
		   xBigArrLong initIndsB = new xBigArrLong(0);
		   xBigArrInt scInt = new xBigArrInt(npoi);
		   // Iterating
		   int fla = 0;
		   // fla is never set, so this loop only ends through the break after convergence.
		   while(fla == 0) {
			   // Find points within bandwidth
			   xBigArrDouble sqDiToNewCent = new xBigArrDouble(npoi);
			   for(long i0=0; i0<npoi; i0++) {
				   for(int i1=0; i1<dim; i1++) {
					   sqDiToNewCent.plusgleich(i0, 
							   Math.pow(seet[i1]-c.get(i0,i1), 2));
				   }
			   }
			   xBigArrLong inBandIndsB = new xBigArrLong(npoi);
			   long num = 0;
			   for(long i0=0; i0<npoi; i0++) {
				   // Strict comparison against the squared bandwidth: a point at exactly distance
				   // h is outside the band.
				   if(sqDiToNewCent.get(i0) < h2) {
					   inBandIndsB.set(num++, i0);
				   }
			   }
			   inBandIndsB.redim(num);
			   for(long i=0; i<inBandIndsB.length; i++) {
				   // scInt counts, per point, how many iterations of this seed had it in the band;
				   // these counts become the votes used for the final labels.
				   scInt.plusplus(inBandIndsB.get(i));
			   }
			   // Calculate cluster center of gravity
			   double[] oldSeed = seet;
			   seet = new double[dim];
			   for(long i=0; i<inBandIndsB.length; i++) {
				   for(int i1=0; i1<dim; i1++) {
					   seet[i1] += (double)c.get(inBandIndsB.get(i), i1);
				   }
			   }
			   for(int i=0; i<seet.length; i++) {
				   // The band always holds at least the point nearest the seed on the first pass
				   // only if that point lies within h; with h <= 0 the band is empty and this
				   // divides by zero.
				   seet[i] /= (double)inBandIndsB.length;
			   }
			   // collect points visited by this seed
			   initIndsB.redim(initIndsB.length + inBandIndsB.length);
			   // initIndsB keeps growing over iterations and may hold the same index many times;
			   // it only feeds the underCon marking below.
			   initIndsB.set(initIndsB.length-inBandIndsB.length, inBandIndsB, inBandIndsB.length);
			   // Mark points that are within bandwidth
			   for(long i=0; i<initIndsB.length; i++) {
				   underCon.set(initIndsB.get(i), true);
			   }

			   double dist = 0;
			   for(int i1=0; i1<dim; i1++) {
				   dist += Math.pow(seet[i1] - oldSeed[i1], 2);
			   }
			   // Converged when the centre moves less than a thousandth of the bandwidth, e.g. h =
			   // 2 stops once a step is under 0.002.
			   if(Math.sqrt(dist) < (0.001 * h)) { // When mean shift convergence
				   // See if there are cluster candidates to merge
				   int mergeWith = -1;
				   for(int i=0; i<numClust; i++) {
					   dist = 0;
					   for(int i1=0; i1<dim; i1++) {
						   dist += Math.pow(seet[i1] - cluster.get(i,i1), 2);
					   }
					   // Candidates closer than h/2 are treated as the same mode; the first match
					   // in creation order wins, not the nearest.
					   if(Math.sqrt(dist) < (h/2)) {
						   mergeWith = i;
						   break;
					   }
				   }
				   // Merge with cluster candidate
				   if(mergeWith >= 0) {
					   for(int i1=0; i1<dim; i1++) {
						   // Merging replaces the stored centre with the midpoint, so a candidate
						   // merged many times drifts towards the later seeds.
						   cluster.set(mergeWith, i1, 0.5 * (seet[i1] + cluster.get(mergeWith,i1)));
					   }
					   // add points to candInt
					   for(long l=0; l<npoi; l++) {
						   // Votes of the merged seed are added to the existing candidate, so
						   // well-visited regions accumulate larger counts.
						   candInt[mergeWith].plusgleich(l, scInt.get(l));
					   }
				   } else { // It is a new cluster candidate
					   cluster.set(numClust, seet);
					   numClust++;
					   xBigArrInt[] dimb = new xBigArrInt[numClust];
					   // candInt starts with one unused slot; on the first new cluster it is
					   // replaced by a one-element array holding scInt, so the initial entry is
					   // dropped.
					   System.arraycopy(candInt, 0, dimb, 0, numClust-1);
					   candInt = dimb;
					   dimb[numClust-1] = scInt;
				   }
				   break;
			   }
		   }
		   // collect points not yet visited
		   npUC = 0;
		   // Rebuilds the unvisited list from underCon rather than removing entries, so it stays
		   // in ascending index order for the next random pick.
		   for(long i=0; i<npoi; i++) {
			   if(! underCon.get(i)) {
				   pinds.set(npUC++, i);
			   }
		   }
		   pinds.redim(npUC);
	   }

	   // find which cluster centers have the most of a certain point, and assign it to that point
	   xBigArrInt clusterInt = new xBigArrInt(npoi);
	   xBigArrInt cLabels = new xBigArrInt(npoi);
	   for(long i0=0; i0<npoi; i0++) {
		   for(int i1=0; i1<numClust; i1++) {
			   // A point takes the candidate with the strictly highest vote; ties keep the earlier
			   // candidate, and a point with no votes keeps label 0.
			   if(candInt[i1].get(i0) > clusterInt.get(i0)) {
				   clusterInt.set(i0, candInt[i1].get(i0));
				   cLabels.set(i0, i1);
			   }
		   }
	   }
	   // get cluster members
	   xBigArrLong[] clusterMembers = new xBigArrLong[numClust];
	   for(int i1=0; i1<numClust; i1++) {
		   xBigArrLong tmp = new xBigArrLong(npoi);
		   int nel = 0;
		   for(long i0=0; i0<npoi; i0++) {
			   if(cLabels.get(i0) == i1) tmp.set(nel++, i0);
		   }
		   tmp.redim(nel);
		   clusterMembers[i1] = tmp;
	   }
	   cluster.redim(numClust);
	   // Returns the centre rows as a plain 2D array, the per-point labels and the member index
	   // lists, in that order.
	   ores = new Object[] {cluster.get()[0], cLabels, clusterMembers};
	   return ores;
   }

   /** meanShiftCluster
   *  run mean shift clustering on a specified coordinate set and bandwidth parameter
   *  @param c     coordinates
   *  @param h     bandwidth parameter
   *  @param rn    random number seed
   *  @return      Object[] array holding clusterCenters,  
   *  clusterLabels (xBigArrInt) and clusterMembers (xBigArrLong[])
   */

   public static Object[] meanShiftCluster(xBigArrDouble2 c, double h, long rn) {
	   Object[] ores;
	   int dim = c.get(0).length;
	   long npoi = c.length;
	   int numClust = 0;
	   double h2 = h * h;
	   // indices of points not yet visited
	   xBigArrLong pinds = new xBigArrLong(npoi);
	   for(long i=0; i<npoi; i++) {
		   pinds.set(i, i);
	   }
	   // bounding box diagonal
	   double diag = 0;
	   for(int i1=0; i1<dim; i1++) {
		   double mi = Double.MAX_VALUE;
		   double ma = -Double.MAX_VALUE;
		   for(long i0=0; i0<npoi; i0++) {
			   mi = c.get(i0,i1) < mi ? c.get(i0,i1) : mi;
			   ma = c.get(i0,i1) > ma ? c.get(i0,i1) : ma;
		   }
		   diag += Math.pow(ma - mi, 2);
	   }
	   diag = Math.sqrt(diag);
	   // cluster center array
	   xBigArrDouble2 cluster = new xBigArrDouble2(npoi);
	   // points under concern
	   xBigArrBoolean underCon = new xBigArrBoolean(npoi);
	   long npUC = npoi;
	   // votes of each cluster candidate for each point
	   xBigArrInt[] candInt = new xBigArrInt[1];
	   candInt[0] = new xBigArrInt(npoi);
	   // random generator for choosing cluster seeds
	   Random mt = new Random(rn);
	   // Same procedure as the float overload, on double coordinates.
	   while(npUC > 0) {
		   // generate start seed randomly
		   long r1 = (long)Math.ceil((npUC-1e-6)*mt.nextDouble());
		   // get seed
		   long seedInd = pinds.get(r1-1);
		   double[] seet = new double[dim];
		   for(int i=0;i<dim;i++) {
			   seet[i] = c.get(seedInd,i);
		   }
		   xBigArrLong initIndsB = new xBigArrLong(0);
		   xBigArrInt scInt = new xBigArrInt(npoi);
		   // Iterating
		   int fla = 0;
		   while(fla == 0) {
			   // Find points within bandwidth
			   xBigArrDouble sqDiToNewCent = new xBigArrDouble(npoi);
			   for(long i0=0; i0<npoi; i0++) {
				   for(int i1=0; i1<dim; i1++) {
					   sqDiToNewCent.plusgleich(i0, 
							   Math.pow((double)seet[i1]-c.get(i0,i1), 2));
				   }
			   }
			   xBigArrLong inBandIndsB = new xBigArrLong(npoi);
			   long num = 0;
			   for(long i0=0; i0<npoi; i0++) {
				   if(sqDiToNewCent.get(i0) < h2) {
					   inBandIndsB.set(num++, i0);
				   }
			   }
			   inBandIndsB.redim(num);
			   for(long i=0; i<inBandIndsB.length; i++) {
				   scInt.plusplus(inBandIndsB.get(i));
			   }
			   // Calculate cluster center of gravity
			   double[] oldSeed = seet;
			   seet = new double[dim];
			   for(long i=0; i<inBandIndsB.length; i++) {
				   for(int i1=0; i1<dim; i1++) {
					   seet[i1] += c.get(inBandIndsB.get(i), i1);
				   }
			   }
			   for(int i=0; i<seet.length; i++) {
				   seet[i] /= inBandIndsB.length;
			   }
			   // collect points visited by this seed
			   initIndsB.redim(initIndsB.length + inBandIndsB.length);
			   initIndsB.set(initIndsB.length-inBandIndsB.length, inBandIndsB, inBandIndsB.length);
			   // Mark points that are within bandwidth
			   for(long i=0; i<initIndsB.length; i++) {
				   underCon.set(initIndsB.get(i), true);
			   }

			   double dist = 0;
			   for(int i1=0; i1<dim; i1++) {
				   dist += Math.pow(seet[i1] - oldSeed[i1], 2);
			   }
			   if(Math.sqrt(dist) < (0.001 * h)) { // When mean shift convergence
				   // See if there are cluster candidates to merge
				   int mergeWith = -1;
				   for(int i=0; i<numClust; i++) {
					   dist = 0;
					   for(int i1=0; i1<dim; i1++) {
						   dist += Math.pow(seet[i1] - cluster.get(i,i1), 2);
					   }
					   if(Math.sqrt(dist) < (h/2)) {
						   mergeWith = i;
						   break;
					   }
				   }
				   // Merge with cluster candidate
				   if(mergeWith >= 0) {
					   for(int i1=0; i1<dim; i1++) {
						   cluster.set(mergeWith, i1, 0.5 * (seet[i1] + cluster.get(mergeWith,i1)));
					   }
					   // add points to candInt
					   for(long l=0; l<npoi; l++) {
						   candInt[mergeWith].plusgleich(l, scInt.get(l));
					   }
				   } else { // It is a new cluster candidate
					   cluster.set(numClust, seet);
					   numClust++;
					   xBigArrInt[] dimb = new xBigArrInt[numClust];
					   System.arraycopy(candInt, 0, dimb, 0, numClust-1);
					   candInt = dimb;
					   dimb[numClust-1] = scInt;
				   }
				   break;
			   }
		   }
		   // collect points not yet visited
		   npUC = 0;
		   for(long i=0; i<npoi; i++) {
			   if(! underCon.get(i)) {
				   pinds.set(npUC++, i);
			   }
		   }
		   pinds.redim(npUC);
	   }

	   // find which cluster centers have the most of a certain point, and assign it to that point
	   xBigArrInt clusterInt = new xBigArrInt(npoi);
	   xBigArrInt cLabels = new xBigArrInt(npoi);
	   for(long i0=0; i0<npoi; i0++) {
		   for(int i1=0; i1<numClust; i1++) {
			   // Strict greater-than: on equal votes the lower-numbered candidate keeps the point.
			   if(candInt[i1].get(i0) > clusterInt.get(i0)) {
				   clusterInt.set(i0, candInt[i1].get(i0));
				   cLabels.set(i0, i1);
			   }
		   }
	   }
	   // get cluster members
	   xBigArrLong[] clusterMembers = new xBigArrLong[numClust];
	   for(int i1=0; i1<numClust; i1++) {
		   xBigArrLong tmp = new xBigArrLong(npoi);
		   int nel = 0;
		   for(long i0=0; i0<npoi; i0++) {
			   if(cLabels.get(i0) == i1) tmp.set(nel++, i0);
		   }
		   tmp.redim(nel);
		   clusterMembers[i1] = tmp;
	   }
	   cluster.redim(numClust);
	   ores = new Object[] {cluster.get()[0], cLabels, clusterMembers};
	   return ores;
   }

   ///////////////////////////////////////////////////////////////////////////////////////


   /** meanShiftClusterPercent
   *  run mean shift clustering on a specified coordinate set and bandwidth parameter,
   *  updating the field 'percent' with the progress
   *  @param c     coordinates
   *  @param h     bandwidth parameter
   *  @param rn    random number seed
   *  @return      Object[] array holding clusterCenters,  
   *  clusterLabels (xBigArrInt) and clusterMembers (xBigArrLong[])
   */
   public Object[] meanShiftClusterPercent(xBigArrFloat2 c, double h, long rn) {
	   percent = 0;
	   Object[] ores;
	   int dim = c.get(0).length;
	   long npoi = c.length;
	   numClust = 0;
	   double h2 = h * h;
	   // indices of points not yet visited
	   xBigArrLong pinds = new xBigArrLong(npoi);
	   for(long i=0; i<npoi; i++) {
		   pinds.set(i, i);
	   }
	   // bounding box diagonal
	   double diag = 0;
	   for(int i1=0; i1<dim; i1++) {
		   double mi = Double.MAX_VALUE;
		   double ma = -Double.MAX_VALUE;
		   for(long i0=0; i0<npoi; i0++) {
			   mi = c.get(i0,i1) < mi ? c.get(i0,i1) : mi;
			   ma = c.get(i0,i1) > ma ? c.get(i0,i1) : ma;
		   }
		   diag += Math.pow(ma - mi, 2);
	   }
	   diag = Math.sqrt(diag);
	   // cluster center array
	   xBigArrFloat2 cluster = new xBigArrFloat2(npoi);
	   // points under concern
	   xBigArrBoolean underCon = new xBigArrBoolean(npoi);
	   long npUC = npoi;
	   // votes of each cluster candidate for each point
	   xBigArrInt[] candInt = new xBigArrInt[1];
	   candInt[0] = new xBigArrInt(npoi);
	   // random generator for choosing cluster seeds
	   Random mt = new Random(rn);
	   // Same algorithm as the static float overload, but numClust and percent are written to the
	   // instance so another thread can watch progress.
	   while(npUC > 0) {
		   // progress
		   xMeanShiftB.this.percent = 100
		   	   * (Math.pow(2, 32*(100.0*(c.length-npUC)/c.length)/100) - 1) / (Math.pow(2, 32)-1);

		   // generate start seed randomly
		   long r1 = (long)Math.ceil((npUC-1e-6)*mt.nextDouble());
		   // get seed
		   long seedInd = pinds.get(r1-1);
		   float[] seet = new float[dim];
		   for(int i=0;i<dim;i++) {
			   seet[i] = c.get(seedInd,i);
		   }
		   xBigArrLong initIndsB = new xBigArrLong(0);
		   xBigArrInt scInt = new xBigArrInt(npoi);
		   // Iterating
		   int fla = 0;
		   while(fla == 0) {
			   // Find points within bandwidth
			   xBigArrFloat sqDiToNewCent = new xBigArrFloat(npoi);
			   for(long i0=0; i0<npoi; i0++) {
				   for(int i1=0; i1<dim; i1++) {
					   // Distances and centres are held in float here, so near-boundary points may
					   // fall on a different side of h than in the double version.
					   sqDiToNewCent.plusgleich(i0, 
							   (float)Math.pow((float)seet[i1]-c.get(i0,i1), 2));
				   }
			   }
			   xBigArrLong inBandIndsB = new xBigArrLong(npoi);
			   long num = 0;
			   for(long i0=0; i0<npoi; i0++) {
				   if(sqDiToNewCent.get(i0) < h2) {
					   inBandIndsB.set(num++, i0);
				   }
			   }
			   inBandIndsB.redim(num);
			   for(long i=0; i<inBandIndsB.length; i++) {
				   scInt.plusplus(inBandIndsB.get(i));
			   }
			   // Calculate cluster center of gravity
			   float[] oldSeed = seet;
			   seet = new float[dim];
			   for(long i=0; i<inBandIndsB.length; i++) {
				   for(int i1=0; i1<dim; i1++) {
					   seet[i1] += c.get(inBandIndsB.get(i), i1);
				   }
			   }
			   for(int i=0; i<seet.length; i++) {
				   seet[i] /= (float)inBandIndsB.length;
			   }
			   // collect points visited by this seed
			   initIndsB.redim(initIndsB.length + inBandIndsB.length);
			   initIndsB.set(initIndsB.length-inBandIndsB.length, inBandIndsB, inBandIndsB.length);
			   // Mark points that are within bandwidth
			   for(long i=0; i<initIndsB.length; i++) {
				   underCon.set(initIndsB.get(i), true);
			   }

			   double dist = 0;
			   for(int i1=0; i1<dim; i1++) {
				   dist += Math.pow(seet[i1] - oldSeed[i1], 2);
			   }
			   if(Math.sqrt(dist) < (0.001 * h)) { // When mean shift convergence
				   // See if there are cluster candidates to merge
				   int mergeWith = -1;
				   for(int i=0; i<numClust; i++) {
					   dist = 0;
					   for(int i1=0; i1<dim; i1++) {
						   dist += Math.pow(seet[i1] - cluster.get(i,i1), 2);
					   }
					   if(Math.sqrt(dist) < (h/2)) {
						   mergeWith = i;
						   break;
					   }
				   }
				   // Merge with cluster candidate
				   if(mergeWith >= 0) {
					   for(int i1=0; i1<dim; i1++) {
						   cluster.set(mergeWith, i1, (float)(0.5 * (seet[i1] + cluster.get(mergeWith,i1))));
					   }
					   // add points to candInt
					   for(long l=0; l<npoi; l++) {
						   candInt[mergeWith].plusgleich(l, scInt.get(l));
					   }
				   } else { // It is a new cluster candidate
					   cluster.set(numClust, seet);
					   numClust++;
					   xBigArrInt[] dimb = new xBigArrInt[numClust];
					   System.arraycopy(candInt, 0, dimb, 0, numClust-1);
					   candInt = dimb;
					   dimb[numClust-1] = scInt;
				   }
				   break;
			   }
		   }
		   // collect points not yet visited
		   npUC = 0;
		   for(long i=0; i<npoi; i++) {
			   if(! underCon.get(i)) {
				   pinds.set(npUC++, i);
			   }
		   }
		   pinds.redim(npUC);
	   }

	   // find which cluster centers have the most of a certain point, and assign it to that point
	   xBigArrInt clusterInt = new xBigArrInt(npoi);
	   xBigArrInt cLabels = new xBigArrInt(npoi);
	   for(long i0=0; i0<npoi; i0++) {
		   for(int i1=0; i1<numClust; i1++) {
			   if(candInt[i1].get(i0) > clusterInt.get(i0)) {
				   clusterInt.set(i0, candInt[i1].get(i0));
				   cLabels.set(i0, i1);
			   }
		   }
	   }
	   // get cluster members
	   xBigArrLong[] clusterMembers = new xBigArrLong[numClust];
	   for(int i1=0; i1<numClust; i1++) {
		   xBigArrLong tmp = new xBigArrLong(npoi);
		   int nel = 0;
		   for(long i0=0; i0<npoi; i0++) {
			   if(cLabels.get(i0) == i1) tmp.set(nel++, i0);
		   }
		   tmp.redim(nel);
		   clusterMembers[i1] = tmp;
	   }
	   cluster.redim(numClust);
	   ores = new Object[] {cluster.get()[0], cLabels, clusterMembers};
	   return ores;
   }

   /** meanShiftClusterPercent
   *  run mean shift clustering on a specified coordinate set and bandwidth parameter,
   *  updating the field 'percent' with the progress
   *  @param c     coordinates
   *  @param h     bandwidth parameter
   *  @param rn    random number seed
   *  @return      Object[] array holding clusterCenters,  
   *  clusterLabels (xBigArrInt) and clusterMembers (xBigArrLong[])
   */
   public Object[] meanShiftClusterPercent(xBigArrDouble2 c, double h, long rn) {
	   Object[] ores;
	   percent = 0;
	   int dim = c.get(0).length;
	   long npoi = c.length;
	   numClust = 0;
	   double h2 = h * h;
	   // indices of points not yet visited
	   xBigArrLong pinds = new xBigArrLong(npoi);
	   for(long i=0; i<npoi; i++) {
		   pinds.set(i, i);
	   }
	   // bounding box diagonal
	   double diag = 0;
	   for(int i1=0; i1<dim; i1++) {
		   double mi = Double.MAX_VALUE;
		   double ma = -Double.MAX_VALUE;
		   for(long i0=0; i0<npoi; i0++) {
			   mi = c.get(i0,i1) < mi ? c.get(i0,i1) : mi;
			   ma = c.get(i0,i1) > ma ? c.get(i0,i1) : ma;
		   }
		   diag += Math.pow(ma - mi, 2);
	   }
	   diag = Math.sqrt(diag);
	   // cluster center array
	   xBigArrDouble2 cluster = new xBigArrDouble2(npoi);
	   // points under concern
	   xBigArrBoolean underCon = new xBigArrBoolean(npoi);
	   long npUC = npoi;
	   // votes of each cluster candidate for each point
	   xBigArrInt[] candInt = new xBigArrInt[1];
	   candInt[0] = new xBigArrInt(npoi);
	   // random generator for choosing cluster seeds
	   Random mt = new Random(rn);
	   // Double counterpart of the float progress overload.
	   while(npUC > 0) {
		   // progress
		   xMeanShiftB.this.percent = 100
		   	   * (Math.pow(2, 32*(100.0*(c.length-npUC)/c.length)/100) - 1) / (Math.pow(2, 32)-1);

		   // generate start seed randomly
		   long r1 = (long)Math.ceil((npUC-1e-6)*mt.nextDouble());
		   // get seed
		   long seedInd = pinds.get(r1-1);
		   double[] seet = new double[dim];
		   for(int i=0;i<dim;i++) {
			   seet[i] = c.get(seedInd,i);
		   }
		   xBigArrLong initIndsB = new xBigArrLong(0);
		   xBigArrInt scInt = new xBigArrInt(npoi);
		   // Iterating
		   int fla = 0;
		   while(fla == 0) {
			   // Find points within bandwidth
			   xBigArrDouble sqDiToNewCent = new xBigArrDouble(npoi);
			   for(long i0=0; i0<npoi; i0++) {
				   for(int i1=0; i1<dim; i1++) {
					   sqDiToNewCent.plusgleich(i0, 
							   Math.pow(seet[i1]-c.get(i0,i1), 2));
				   }
			   }
			   xBigArrLong inBandIndsB = new xBigArrLong(npoi);
			   long num = 0;
			   for(long i0=0; i0<npoi; i0++) {
				   if(sqDiToNewCent.get(i0) < h2) {
					   inBandIndsB.set(num++, i0);
				   }
			   }
			   inBandIndsB.redim(num);
			   for(long i=0; i<inBandIndsB.length; i++) {
				   scInt.plusplus(inBandIndsB.get(i));
			   }
			   // Calculate cluster center of gravity
			   double[] oldSeed = seet;
			   seet = new double[dim];
			   for(long i=0; i<inBandIndsB.length; i++) {
				   for(int i1=0; i1<dim; i1++) {
					   seet[i1] += c.get(inBandIndsB.get(i), i1);
				   }
			   }
			   for(int i=0; i<seet.length; i++) {
				   seet[i] /= inBandIndsB.length;
			   }
			   // collect points visited by this seed
			   initIndsB.redim(initIndsB.length + inBandIndsB.length);
			   initIndsB.set(initIndsB.length-inBandIndsB.length, inBandIndsB, inBandIndsB.length);
			   // Mark points that are within bandwidth
			   for(long i=0; i<initIndsB.length; i++) {
				   underCon.set(initIndsB.get(i), true);
			   }

			   double dist = 0;
			   for(int i1=0; i1<dim; i1++) {
				   dist += Math.pow(seet[i1] - oldSeed[i1], 2);
			   }
			   if(Math.sqrt(dist) < (0.001 * h)) { // When mean shift convergence
				   // See if there are cluster candidates to merge
				   int mergeWith = -1;
				   for(int i=0; i<numClust; i++) {
					   dist = 0;
					   for(int i1=0; i1<dim; i1++) {
						   dist += Math.pow(seet[i1] - cluster.get(i,i1), 2);
					   }
					   if(Math.sqrt(dist) < (h/2)) {
						   mergeWith = i;
						   break;
					   }
				   }
				   // Merge with cluster candidate
				   if(mergeWith >= 0) {
					   for(int i1=0; i1<dim; i1++) {
						   cluster.set(mergeWith, i1, 0.5 * (seet[i1] + cluster.get(mergeWith,i1)));
					   }
					   // add points to candInt
					   for(long l=0; l<npoi; l++) {
						   candInt[mergeWith].plusgleich(l, scInt.get(l));
					   }
				   } else { // It is a new cluster candidate
					   cluster.set(numClust, seet);
					   numClust++;
					   xBigArrInt[] dimb = new xBigArrInt[numClust];
					   System.arraycopy(candInt, 0, dimb, 0, numClust-1);
					   candInt = dimb;
					   dimb[numClust-1] = scInt;
				   }
				   break;
			   }
		   }
		   // collect points not yet visited
		   npUC = 0;
		   for(long i=0; i<npoi; i++) {
			   if(! underCon.get(i)) {
				   pinds.set(npUC++, i);
			   }
		   }
		   pinds.redim(npUC);
	   }

	   // find which cluster centers have the most of a certain point, and assign it to that point
	   xBigArrInt clusterInt = new xBigArrInt(npoi);
	   xBigArrInt cLabels = new xBigArrInt(npoi);
	   for(long i0=0; i0<npoi; i0++) {
		   for(int i1=0; i1<numClust; i1++) {
			   if(candInt[i1].get(i0) > clusterInt.get(i0)) {
				   clusterInt.set(i0, candInt[i1].get(i0));
				   cLabels.set(i0, i1);
			   }
		   }
	   }
	   // get cluster members
	   xBigArrLong[] clusterMembers = new xBigArrLong[numClust];
	   for(int i1=0; i1<numClust; i1++) {
		   xBigArrLong tmp = new xBigArrLong(npoi);
		   int nel = 0;
		   for(long i0=0; i0<npoi; i0++) {
			   if(cLabels.get(i0) == i1) tmp.set(nel++, i0);
		   }
		   tmp.redim(nel);
		   clusterMembers[i1] = tmp;
	   }
	   cluster.redim(numClust);
	   ores = new Object[] {cluster.get()[0], cLabels, clusterMembers};
	   return ores;
   }

}
