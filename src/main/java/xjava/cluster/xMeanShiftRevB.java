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
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSort;
import xjava.utilities.xTimer;

//
// 
// class description:  class that provides mean shift clustering
// 
//



//-----------------------------------------------------------------------------------------------------
public class xMeanShiftRevB
//#######################
   implements Runnable
//-------------------
//===========================================================================================================
{
//-----------------------------------------------------------------------------------------------------
public static final int DEBUG = 0;
public static final boolean DEBUG_PROC = false;
public boolean doLog = false;

  // clustering type:
public char clMode = 'd';

  // information about coordinate points:
public int ndim;
public xBigArrDouble[] coordinates;
/**
 * mean shift radius
 */
public double radius;
public int maxIterations;
public int totiter;
public int maxiter;
public int nmeanCalc;
public double percent;

  // clustering results:
/**
 * cluster affiliations of the coordinate points
 */
public xBigArrInt clusterID;
public int numClust;
/**
 * Number of points of each cluster
 */
public long[] clusterAnz;
/**
 * Way points of each cluster
 */
public double[][] clusterPnts;

/**
 * mean shift buffer
 */
public double[][] meaSh;
public double meaBufFkt = 1;
public int meaBufSiz = 0;
public int[] gridDim;
public int[] gridMin;
public double[][] gridMinMax;


//=======
// frame
//=======
public xGeomView frame;

public static PrintStream ps = System.out;


//-----------------------------------------------------------------------------------------------------
public static void main(String[] argv)
//#######################
{
//-------------------------------------------------------------------------------------------------
String[] xInputs = null;
String outPath = null;
String preamble = "x";
double bandWidth = 2.0;
long seed = 0;
int mode = 0;
int maskedValue = Integer.MIN_VALUE;
boolean dispIma = false;
boolean verbose = false;

String inputs = "xjava.cluster.xMeanShiftRevB";
String outputs = "This program provides mean shift clustering " +
      "on one or more gray level or RGB images and volumes.";
// No arguments prints the usage via the "-u" option.
if (argv.length == 0)
   {
   argv = new String[] {"-u"};
   }
Object[] results = xArgs.getArgs(argv, inputs, outputs,
                new xArgs()
                .put("-i  <inputPath>", 's', "Input image path (more than one is possible).  " +
                                                               "(Default: '" + xInputs + "')", 0)
                .put("-o  <outPath>", 's',
      "Path for output image (folder, or file name if multiple image mode is selected).  " +
                                                               "(Default: '" + outPath + "')")
                .put("-p  <preamble>", 's', "Preamble for the output image name.  " +
                                               "(Default: '" + preamble + "')")
                .put("-b  <bandWidth>", 'd', "Bandwidth parameter.  " +
                                                             "(Default: '" + bandWidth + "')")
                .put("-s  <seed>", 'i', "Seed for random number.  " +
                                                             "(Default: '" + seed + "')")
                .put("-a  <mode>", 'i', "Clustering mode: " +
                                "\n0: cluster each image separately" +
                                "\n 1: all images of the set are supposed to be images of the same " +
                                          "location, so they hold information for one single clustering process" +
                                "\n 2: 3D volumes where clustering is performed\n  " +
                                                             "(Default: '" + mode + "')")
                .put("-k  <value>", 'i',
      "Image value for masking out \nall regions that should not be considered.  " +
                                                             "(Default: '" + maskedValue + "')")
                .put("-d", 'b', "Display images?  " +
                                                             "(Default: '" + dispIma + "')")
                .put("-v", 'b', "Verbose?  " +
                                                             "(Default: '" + verbose + "')")
                );

int idx = 0;
// Results come back in the order the options were declared, so idx must advance in the same order
// as the put calls above.
if (results[idx++] != null)
{
   xInputs = (String[]) results[idx - 1];
   for (int i = 0; i < xInputs.length; i++)
      xInputs[i] = xInputs[i].replace('\\', '/');
}
if (results[idx++] != null)
   outPath = ((String) results[idx - 1]).replace('\\', '/');
if (results[idx++] != null)
   preamble = (String) results[idx - 1];
if (results[idx++] != null)
   bandWidth = (Double) results[idx - 1];
if (results[idx++] != null)
   seed = (Integer) results[idx - 1];
if (results[idx++] != null)
   mode = (Integer) results[idx - 1];
if (results[idx++] != null)
   maskedValue = (Integer) results[idx - 1];
// Flags toggle their default when present.
if (results[idx++] != null)
   dispIma = ! dispIma;
if (results[idx++] != null)
   verbose = ! verbose;


if (verbose)
   {
   System.out.println("File paths for clustering:");
   System.out.println("--------------------------");
   for (int i = 0; i < xInputs.length; i++)
      System.out.println(i + ": " + xInputs[i]);
   System.out.println();
   }

String[] imgfiles = xList.listFiles(xInputs, new xImFileFiltMeanShift(), false);

long currtf = System.currentTimeMillis();

if (verbose)
   System.out.println("Start at " + Calendar.getInstance().getTime());

if (mode == 0)
   {
   if (verbose)
      System.out.println("cluster each image separately...");
   meanShiftRGBfiles(imgfiles, outPath, preamble, bandWidth, 
                     maskedValue, seed, verbose, dispIma);
   }
else if (mode == 1)
   {
   if (verbose)
      {
      System.out.println("all images of the set are supposed to be images of the same location, ");
      System.out.println("so they hold information for one single clustering process...");
      }
   meanShiftMultiFiles(imgfiles, outPath, preamble, bandWidth, 
                       maskedValue, seed, verbose, dispIma);
   }
else if (mode == 2)
   {
   if (verbose)
      System.out.println("3D volumes where clustering is performed...");
   meanShift3Dvols(xInputs, outPath, preamble, bandWidth, 
                   maskedValue, seed, verbose, dispIma);
   }
else
   System.out.println("******** error xMeanShiftRevB: wrong clustering mode " + mode + " ********");

if (verbose)
   System.out.println("total processing time: " + 
                      xTimer.calcDHMS(System.currentTimeMillis() - currtf));
}


// meanShiftRGBfiles:
/**
 * Clusters each image file separately.
 */
//----------------------------------------------------------------------------------
public static void meanShiftRGBfiles(String file[], String saveFile, String preamble,
                                     double cluSize, int masked, long seed, 
                                     boolean verbose, boolean display)
//################
//----------------------------------------------------------------------------------
{
int[][] resu;
int[] img;
int mx, my, numBits, numBands;
String outpath;
int[] clImg;


   // read images:
   // ------------
for (int frmNo = 0; frmNo < file.length; frmNo++)
   {
   file[frmNo] = file[frmNo].replace('\\', '/');
   if (verbose)
      System.out.println("read image " + file[frmNo]);
   resu = xImageVolIO.readIma(file[frmNo]);
   img = resu[0];
   mx = resu[1][0];
   my = resu[1][1];
   numBits = resu[2][0]; // number of bits
   numBands = resu[2][1]; // number of data bands

   if (verbose)
      {
      System.out.println("mx, my: (" + mx + ", " + my + ")");
      System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
      }

   System.gc();

      // show picture:
      // -------------
   if (display)
      {
      if (numBands == 3)
         xDisplay.DispRgbIma(mx, my, img, "original image", true);
      else
         xDisplay.DispIma(mx, my, img, "original image", true, 2);
      }
   System.out.println("mean shift clustering start...");
   clImg = meanShiftImage(img, (numBands == 3), cluSize, masked, seed, verbose);
   System.out.println("...mean shift clustering end");
   if (clImg == null)
      System.out.println("******** Error xMeanShiftRevB: clustering failed!!!  Try to increase memory. ********");
   else
      {
      if (display)
         xDisplay.DispRgbIma(mx, my, clImg, "clustered image", true);
   
      outpath = null;
      if (saveFile != null)
         {
         String fileshort = file[frmNo];
         if (file[frmNo].indexOf('/') >= 0)
            fileshort = file[frmNo].substring(file[frmNo].lastIndexOf('/') + 1);
         outpath = saveFile + "/" + preamble + fileshort;
         // When saveFile is not a directory it is used as the file name itself, so every image
         // overwrites the same file.
         if (! new File(saveFile).isDirectory())
            outpath = saveFile;
         if (verbose)
            System.out.println("write image to " + outpath);
         xImageVolIO.writeRgbIma(outpath, clImg, mx, my);
         }
      }
   }
}


// meanShiftMultiFiles:
/**
 * Clusters a set of images of the same location in one single clustering process.
 */
//----------------------------------------------------------------------------------
public static void meanShiftMultiFiles(String file[], String saveFile, String preamble,
                                       double cluSize, int masked, long seed, 
                                       boolean verbose, boolean display)
//################
//----------------------------------------------------------------------------------
{
int idx = 0;
int[][] resu;
int mx = 0, my = 0, wmx, wmy, numBits, numBands;
String outpath;
int[] clImg;
int[][] cols;


// read images:
// ------------
cols = new int[3 * file.length][];
for (int frmNo = 0; frmNo < file.length; frmNo++)
   {
   file[frmNo] = file[frmNo].replace('\\', '/');
   if (verbose)
      System.out.println("read image " + file[frmNo]);
   resu = xImageVolIO.readIma(file[frmNo]);
   cols[idx] = resu[0];
   wmx = resu[1][0];
   wmy = resu[1][1];
   // Each image must have the size of the first one; on the first image mx and my are still 0, so
   // the check is skipped.
   if ((mx > 0 && wmx != mx) || (my > 0 && wmy != my))
      {
      System.out.println("Error xMeanShiftRevB: images don't have equivalent dimensions!!!");
      return;
      }
   mx = wmx;
   my = wmy;
   numBits = resu[2][0]; // number of bits
   numBands = resu[2][1]; // number of data bands

   if (verbose)
      {
      System.out.println("mx, my: (" + mx + ", " + my + ")");
      System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
      }

   // Gray images add one band and RGB images add three. Any other band count adds nothing, and the
   // array is overwritten by the next file.
   if (numBands == 1)
      idx++;
   else if (numBands == 3)
      {
      cols[idx + 1] = new int[cols[idx].length];
      cols[idx + 2] = new int[cols[idx].length];
      for (int i = 0; i < cols[idx].length; i++)
         {
         Color th = new Color(cols[idx][i]);
         cols[idx + 2][i] = th.getBlue();
         cols[idx + 1][i] = th.getGreen();
         cols[idx + 0][i] = th.getRed();
         }
      idx += 3;
      }
   }
// Trims the band array to the slots actually filled.
int[][] usecols = new int[idx][];
System.arraycopy(cols, 0, usecols, 0, idx);
cols = usecols;
System.gc();

   // show picture:
   // -------------
int mx_d = 1024;
int my_d = 1024;
int disfkt = 2;
if (display)
   xDisplay.DispVol(mx, my, mx_d, my_d, disfkt, cols, "original volume", true, 2);
System.out.println("mean shift clustering start...");
clImg = meanShiftImages(cols, cluSize, masked, seed, verbose);
System.out.println("...mean shift clustering end");
if (clImg == null)
   System.out.println("******** Error xMeanShiftRevB: clustering failed!!!  Try to increase memory. ********");

if (display)
   xDisplay.DispRgbIma(mx, my, clImg, "clustered image", true);

if (saveFile != null)
   {
   saveFile = saveFile.replace('\\', '/');
   if (new File(saveFile).isDirectory())
      {
      outpath = file[0];
      outpath = outpath.replace('\\', '/');
      if (outpath.indexOf('/') >= 0)
         outpath = outpath.substring(outpath.lastIndexOf('/') + 1);
      outpath = saveFile + "/" + preamble + outpath;
      }
   else
      outpath = saveFile;
   // Collapses repeated slashes left by joining saveFile and the file name.
   while(outpath.indexOf("//") >= 0)
      outpath = outpath.substring(0, outpath.indexOf("//")) +
                outpath.substring(outpath.indexOf("//") + 1);

   if (verbose)
      System.out.println("write image to " + outpath);
   xImageVolIO.writeRgbIma(outpath, clImg, mx, my);
   }
}


// meanShift3Dvols:
/**
 * Clusters a set of 3D volumes in one single clustering process.
 */
//----------------------------------------------------------------------------------
public static void meanShift3Dvols(String file[], String saveFile, String preamble,
                                   double cluSize, int masked, long seed, 
                                   boolean verbose, boolean display)
//################
//----------------------------------------------------------------------------------
{
int idx = 0;
Object[] resu;
int wmx, wmy, wmz;
int mx = 0, my = 0, mz = 0;
int numBits = 8;
int numBands = 1;
int[] clVol;
int[][] cols;


// read images:
// ------------
cols = new int[3 * file.length][];
for (int frmNo = 0; frmNo < file.length; frmNo++)
   {
   resu = xImageVolIO.readVol(file[frmNo], 'i', false);
   wmx = (Integer) resu[0];
   wmy = (Integer) resu[1];
   wmz = (Integer) resu[2];
   // Each volume must match the dimensions of the first one.
   if ((mx > 0 && wmx != mx) || (my > 0 && wmy != my) || (mz > 0 && wmz != mz))
      {
      System.out.println("Error xMeanShiftRevB: volumes don't have equivalent dimensions!!!");
      return;
      }
   mx = wmx;
   my = wmy;
   mz = wmz;
   cols[idx] = (int[]) resu[3];
   // Header layout depends on the length of the result array: with 10 or more entries, bits and
   // bands are read from positions 10 and 11.
   if (resu.length >= 10)
      {
      numBits = (Integer) resu[10]; // number of bits
      numBands = (Integer) resu[11]; // number of data bands
      }
   else
      {
      numBits = (Integer) resu[7]; // number of bits
      numBands = (Integer) resu[8]; // number of data bands
      }

   if (verbose)
      {
      System.out.println("Image volume: " + file[frmNo]);
      System.out.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
      System.out.println("numBits, numBands: (" + numBits + ", " + numBands + ")");
      }

   if (numBands == 1)
      idx++;
   else if (numBands == 3)
      {
      cols[idx + 1] = new int[cols[idx].length];
      cols[idx + 2] = new int[cols[idx].length];
      for (int i = 0; i < cols[idx].length; i++)
         {
         Color th = new Color(cols[idx][i]);
         cols[idx + 2][i] = th.getBlue();
         cols[idx + 1][i] = th.getGreen();
         cols[idx + 0][i] = th.getRed();
         }
      idx += 3;
      }
   }
int[][] usecols = new int[idx][];
System.arraycopy(cols, 0, usecols, 0, idx);
cols = usecols;
System.gc();

   // show picture:
   // -------------
int mx_d = 1024;
int my_d = 1024;
int disfkt = 2;
if (display)
   {
   for (int i = 0; i < cols.length; i++)
      xDisplay.DispVol(mx, my, mz, mx_d, my_d, disfkt, cols[i], "original volume " + i, true, 2);
   }
System.out.println("mean shift clustering start...");
clVol = meanShiftImages(cols, cluSize, masked, seed, verbose);
System.out.println("...mean shift clustering end");
if (clVol == null)
   System.out.println("******** Error xMeanShiftRevB: clustering failed!!!  Try to increase memory. ********");

if (display)
   xDisplay.DispRgbVol(mx, my, mz, mx_d, my_d, disfkt, clVol, "original volume", true);

if (saveFile != null)
   {
   if (verbose)
      System.out.println("write image to " + saveFile);
   xImageVolIO.writeVolRGB(saveFile, preamble, clVol, 
                          new int[] {mx, my, mz}, null);
   }
}


// meanShiftImage:
/**
 * Clusters a single gray level or RGB image and returns the colorized cluster labels.
 */
//----------------------------------------------------------------------------------
public static int[] meanShiftImage(int[] img, boolean isRGB, double clusterSize, 
                                   int maskedVal, long seed, boolean verbose)
//################
//----------------------------------------------------------------------------------
{
xBigArrDouble[] pnts;
// Masked pixels are skipped; pos keeps the pixel position of each point.
int[] pos = new int[img.length];
if (! isRGB)
   {
   pnts = new xBigArrDouble[] {new xBigArrDouble(img.length)};

   int idx = 0;
   for (int i = 0; i < img.length; i++)
      {
      if (img[i] != maskedVal)
         {
         pos[idx] = i;
         pnts[0].set(idx++, img[i]);
         }
      }
   pnts[0].redim(idx);
   }
else
   {
   pnts = new xBigArrDouble[3];
   for (int b = 0; b < 3; b++)
      pnts[b] = new xBigArrDouble(img.length);

   Color colval;
   int idx = 0;
   for (int i = 0; i < img.length; i++)
      {
      colval = new Color(img[i]);
      // For RGB the packed pixel value is compared with maskedVal, not the individual channels.
      if (img[i] != maskedVal)
         {
         pos[idx] = i;
         pnts[0].set(idx, colval.getRed());
         pnts[1].set(idx, colval.getGreen());
         pnts[2].set(idx++, colval.getBlue());
         }
      }
   for (int b = 0; b < 3; b++)
      pnts[b].redim(idx);
   }
System.gc();
Object[] resu = meanShiftCluster(pnts, clusterSize, seed);
double[][] pntsClus = (double[][]) resu[0];
xBigArrInt markClus = (xBigArrInt) resu[1];
xBigArrLong[] members = (xBigArrLong[]) resu[2];
int[][] clus = new int[members.length][];
for (int i = 0; i < members.length; i++)
   {
   clus[i] = new int[(int) members[i].length];
   for (int j = 0; j < clus[i].length; j++)
      clus[i][j] = pos[(int) members[i].get(j)];
   }

// Clusters are reordered by ascending mean image value, so label 0 is the darkest cluster. For RGB
// this mean is taken over the packed int values.
double[] mv = new double[clus.length];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   int[] group = clus[i];
   double ps = 0;
   for (int j = 0; j < group.length; j++)
      ps += (double) img[group[j]];
   // Always-empty groups would divide by zero here, but every reported cluster comes from a
   // non-empty count array.
   mv[i] = ps / (double) group.length;
   }
int[] mi = xSort.sort(mv);
int[][] clu = new int[clus.length][];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   clu[i] = clus[mi[i]];
   }
clus = clu;

int[] clImg = new int[img.length];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   int[] group = clus[i];
   double[] pnt = new double[pntsClus.length];
   for (int d = 0; d < pntsClus.length; d++)
      pnt[d] = pntsClus[d][mi[i]];

   if (verbose)
      {
      System.out.print("cluster No.: " + i + "    center: ");
      String wt = "";
      for (int d = 0; d < pnt.length; d++)
         wt += (xFormat.sprintf("%8.4f  ", new xParam().put(pnt[d])));
      wt += ("    # pixels: " + group.length);
      System.out.println(wt);
      }

   for (int j = 0; j < group.length; j++)
      clImg[group[j]] = i;
   }

// Labels are turned into random colors from the same seed, so repeated runs give the same
// coloring.
return xRandomRGB.colorizeLabels(clImg, clus.length, seed, false, 0, 0);
}


// meanShiftImages:
/**
 * Clusters several bands of the same size in one process and returns the colorized cluster labels.
 */
//----------------------------------------------------------------------------------
public static int[] meanShiftImages(int[][] img, double clusterSize,
                                    int maskedVal, long seed, boolean verbose)
//################
//----------------------------------------------------------------------------------
{
xBigArrDouble[] pnts;

pnts = new xBigArrDouble[img.length];
for (int b = 0; b < pnts.length; b++)
   pnts[b] = new xBigArrDouble(img[0].length);

// Only band 0 is tested against the mask. Masked pixels are skipped; pos keeps the pixel position
// of each point.
int[] pos = new int[img[0].length];
int idx = 0;
for (int i = 0; i < img[0].length; i++)
   {
   if (img[0][i] != maskedVal)
      {
      pos[idx] = i;
      for (int b = 0; b < pnts.length; b++)
         {
         pnts[b].set(idx, img[b][i]);
         }
      idx++;
      }
   }
for (int b = 0; b < pnts.length; b++)
   pnts[b].redim(idx);
System.gc();
Object[] resu = meanShiftCluster(pnts, clusterSize, seed);
double[][] pntsClus = (double[][]) resu[0];
xBigArrInt markClus = (xBigArrInt) resu[1];
xBigArrLong[] members = (xBigArrLong[]) resu[2];
int[][] clus = new int[members.length][];
for (int i = 0; i < members.length; i++)
   {
   clus[i] = new int[(int) members[i].length];
   for (int j = 0; j < clus[i].length; j++)
      clus[i][j] = pos[(int) members[i].get(j)];
   }

double[] mv = new double[clus.length];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   int[] group = clus[i];
   double ps = 0;
   for (int j = 0; j < group.length; j++)
      ps += (double) img[0][group[j]];
   mv[i] = ps / (double) group.length;
   }
int[] mi = xSort.sort(mv);
int[][] clu = new int[clus.length][];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   clu[i] = clus[mi[i]];
   }
clus = clu;

int[] clImg = new int[img[0].length];
for (int i = 0; i < clus.length; i++) // loop over all clusters
   {
   int[] group = clus[i];
   double[] pnt = new double[pntsClus.length];
   for (int d = 0; d < pntsClus.length; d++)
      pnt[d] = pntsClus[d][mi[i]];

   if (verbose)
      {
      System.out.print("cluster No.: " + i + "    center: ");
      String wt = "";
      for (int d = 0; d < pnt.length; d++)
         wt += (xFormat.sprintf("%8.4f  ", new xParam().put(pnt[d])));
      wt += ("    # pixels: " + group.length);
      System.out.println(wt);
      }

   for (int j = 0; j < group.length; j++)
      clImg[group[j]] = i;
   }

// Labels are turned into random colors from the same seed, so repeated runs give the same
// coloring.
return xRandomRGB.colorizeLabels(clImg, clus.length, seed, false, 0, 0);
}


//===================================================================================
//
//  Public Constructors
//
//===================================================================================
public xMeanShiftRevB()
{
}


//-----------------------------------------------------------------------------------------------------
public xMeanShiftRevB(xBigArrDouble[] coordinates, double radius, int maxIterations)
//#######################
//----------------------------------------------------------------------------------
{
// Empty or null input leaves every field unset; run() then still takes the 'd' branch and fails on
// coordinates.
if (coordinates == null || coordinates.length == 0 || coordinates[0].length == 0)
   return;
clMode = 'd';
this.coordinates = coordinates;
this.radius = radius;
this.maxIterations = maxIterations;
ndim = this.coordinates.length;
clusterID = new xBigArrInt(coordinates[0].length);
meaSh = null;
gridDim = null;
gridMin = null;
}


//-----------------------------------------------------------------------------------------------------
public xMeanShiftRevB(Object coords, double radius, int maxIterations)
//#######################
//----------------------------------------------------------------------------------
{
// Unsupported array types fall through without setting coordinates, and the access to coordinates
// below then fails.
if (coords == null)
   return;
else if (coords instanceof byte[][])
   {
   byte[][] pp = (byte[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      this.coordinates[j] = new xBigArrDouble(pp[j].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }
else if (coords instanceof short[][])
   {
   short[][] pp = (short[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      // Uses the length of the first row for every row, so a longer later row would overflow its
      // array.
      this.coordinates[j] = new xBigArrDouble(pp[0].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }
else if (coords instanceof int[][])
   {
   int[][] pp = (int[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      this.coordinates[j] = new xBigArrDouble(pp[j].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }
else if (coords instanceof long[][])
   {
   long[][] pp = (long[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      this.coordinates[j] = new xBigArrDouble(pp[j].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }
else if (coords instanceof float[][])
   {
   float[][] pp = (float[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      this.coordinates[j] = new xBigArrDouble(pp[j].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }
else if (coords instanceof double[][])
   {
   double[][] pp = (double[][]) coords;
   if (pp.length == 0)
      return;
   this.coordinates = new xBigArrDouble[pp.length];
   for (int j = 0; j < pp.length; j++)
      {
      this.coordinates[j] = new xBigArrDouble(pp[j].length);
      for (int i = 0; i < pp[j].length; i++)
         this.coordinates[j].set(i, pp[j][i]);
      }
   }

// Mode 'i' makes run() use the grid-buffered variant.
clMode = 'i';
this.radius = radius;
this.maxIterations = maxIterations;
ndim = coordinates.length;
clusterID = new xBigArrInt(coordinates[0].length);
meaSh = null;
gridDim = null;
gridMin = null;
}


//===================================================================================
//
//  Public Methods
//
//===================================================================================
/**
* Get total number of mean shift iterations
*/
//----------------------------------------------------------------------------------
public int getIterationNum()
//################
//----------------------------------------------------------------------------------
{
return totiter;
}


/**
* Get number of mean shift calculations
*/
//----------------------------------------------------------------------------------
public int getMeanShiftCalcNum()
//################
//----------------------------------------------------------------------------------
{
return nmeanCalc;
}


/**
* Get index points of each cluster
*/
//----------------------------------------------------------------------------------
public xBigArrLong[] getClusterIndices()
//##########################
//----------------------------------------------------------------------------------
{
xBigArrLong[] result = new xBigArrLong[clusterAnz.length];
for (int i = 0; i < clusterAnz.length; i++)
   {
   // Sized from clusterAnz, so this is only valid after cluster() or clusterBuffer() has run.
   result[i] = new xBigArrLong((long) clusterAnz[i]);
   }

int[] idx = new int[clusterAnz.length];
for (int i = 0; i < clusterID.length; i++)
   {
   // Labels come from clusterID in index order, so each result list is ascending.
   int c = (int) clusterID.get(i);
   result[c].set(idx[c]++, i);
   }
return result;
}


/**
* Get cluster affiliation of each point
*/
//----------------------------------------------------------------------------------
public xBigArrInt getClusterIDs()
//################
//----------------------------------------------------------------------------------
{
return clusterID;
}


/**
* Get number of points of each cluster
*/
//----------------------------------------------------------------------------------
public long[] getClusterAnzs()
//################
//----------------------------------------------------------------------------------
{
return clusterAnz;
}


/**
* Get way points of all clusters
*/
//----------------------------------------------------------------------------------
public double[][] getClusterCenters()
//################
//----------------------------------------------------------------------------------
{
return clusterPnts;
}


/**
* Clustering procedure
*/
//----------------------------------------------------------------------------------
public void run()
//############
//----------------------------------------------------------------------------------
{
if (clMode == 'd')
   cluster();
else if (clMode == 'i')
   clusterBuffer();
}


//-----------------------------------------------------------------------------------------------------
public void cluster()
//############
//----------------------------------------------------------------------------------
{
long currtf = System.currentTimeMillis();

if (doLog)
   ps.println("Start at " + Calendar.getInstance().getTime());

clusterAnz = new long[0];
clusterPnts = new double[ndim][0];
totiter = 0;
maxiter = 0;
nmeanCalc = 0;

for (long px = 0; px < coordinates[0].length; px++)
   {
   // Same exponential scale as the cluster progress: at half of the points this reports about
   // 0.0015 %. The field percent is not reset here, so a second run only logs once the previous
   // run's value is exceeded.
   double percent1 = 100 * ((Math.pow(2, 32 * (100.0 * px / coordinates[0].length) / 100.0) - 1) / (Math.pow(2, 32) - 1));
   if (doLog && (percent1 - percent > 0.001))
      {
      percent = percent1;
      String zeile = xFormat.sprintf("cluster: %5.1f%% done, %d clusters", 
                       new xParam().put(percent).put(clusterAnz.length));
      ps.println(zeile);
      }
   double[] pnt = new double[coordinates.length];
   for (int i = 0; i < coordinates.length; i++)
      pnt[i] = coordinates[i].get(px);
   double[] res = meanShift(pnt);

   // check for closest cluster:
   int c = 0;
   // Results closer than radius / 2 (compared squared) to an existing center join that cluster.
   // The stored center is then replaced by the latest result, not averaged.
   double smcluster = radius / 2.0;
   double sd = smcluster * smcluster;
   int ClustAnz = clusterPnts[0].length;
   double[] clpnt = new double[ndim];
   if (c < ClustAnz)
      {
      for (int d = 0; d < ndim; d++)
         clpnt[d] = clusterPnts[d][c];
      }
   while (c < ClustAnz && 
          xMeanShiftRevF.calcLen2(xMeanShiftRevF.calcDiff(clpnt, res)) > sd)
      {
      c++;
      if (c < ClustAnz)
         {
         for (int d = 0; d < ndim; d++)
            clpnt[d] = clusterPnts[d][c];
         }
      }
   // check for adding new cluster:
   if (c == ClustAnz)
      {
      // The arrays grow by exactly one per new cluster, which copies all existing centers each
      // time: quadratic in the number of clusters.
      double[][] th = new double[ndim][c + 1];
      for (int d = 0; d < ndim; d++)
         {
         for (int i = 0; i < c; i++)
            th[d][i] = clusterPnts[d][i];
         }
      clusterPnts = th;
      long[] ta = new long[c + 1];
      System.arraycopy(clusterAnz, 0, ta, 0, c);
      clusterAnz = ta;
      }
   for (int d = 0; d < ndim; d++)
      clusterPnts[d][c] = res[d];
   clusterAnz[c]++;
   clusterID.set(px, c);
   }

if (doLog)
   ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - currtf));
}


//----------------------------------------------------------------------------------
public double[] meanShift(double[] p)
//################
//----------------------------------------------------------------------------------
{
double[] newPoint = (double[]) p.clone(); // copy to working space
int termIter = 0;
double[] completeMean = new double[ndim];
// Start completeMean at 1 in every dimension so that the length test passes on the first pass. It
// is cleared at the start of each pass, so each sum holds only the current shift.
Arrays.fill(completeMean, 1);
int countNet = 2;

  // iterate to optimze cluster center:
  // ----------------------------------
while (countNet > 1 && termIter < maxIterations &&
       calcLen2(completeMean) > 0.0000001)
   {
   nmeanCalc++;
   countNet = 0;
   Arrays.fill(completeMean, 0);
   for (long j = 0; j < coordinates[0].length; j++)
      {
      double[] pnt = new double[coordinates.length];
      for (int z = 0; z < coordinates.length; z++)
         pnt[z] = coordinates[z].get(j);

         // if the sample is in the circle, then add to mean:
      double testRad = calcDist2(newPoint, pnt);
      if (testRad < (radius * radius))
         {
         for (int k = 0; k < ndim; k++)
             {
             double dif = newPoint[k] - (coordinates[k].get(j));
             // dif is center minus sample, so the averaged value points away from the mean. That
             // is why it is subtracted from the center below.
             completeMean[k] = completeMean[k] + dif;
             }
         countNet++; // counter for number of points that are in
         } // if distance < radius
      } // for all points

     // shift center towards mean value:
     // --------------------------------
   for (int k = 0; k < ndim; k++)
      {
      // countNet is at least 1 whenever the center sits on an input point; if no point is inside
      // the radius, the division gives NaN or infinity.
      completeMean[k] /= (double) countNet; // complete mean shift list
      newPoint[k] = newPoint[k] - completeMean[k]; // use center + mean shift
      }

   termIter++;
   } // while

totiter += termIter;
maxiter = termIter > maxiter ? termIter : maxiter;
return newPoint;
}


//----------------------------------------------------------------------------------
public void clusterBuffer()
//############
//----------------------------------------------------------------------------------
{
long currtf = System.currentTimeMillis();

if (doLog)
   ps.println("Start at " + Calendar.getInstance().getTime());

clusterAnz = new long[0];
clusterPnts = new double[ndim][0];
totiter = 0;
maxiter = 0;
nmeanCalc = 0;

gridMinMax = new double[ndim][2];
for (int d = 0; d < ndim; d++)
   {
   // Integer bounds are used as the starting extremes, so coordinates outside the int range give
   // wrong limits.
   gridMinMax[d][0] = Integer.MAX_VALUE;
   gridMinMax[d][1] = Integer.MIN_VALUE;
   for (long px = 0; px < coordinates[d].length; px++)
      {
      if (coordinates[d].get(px) < gridMinMax[d][0])
         gridMinMax[d][0] = coordinates[d].get(px);
      if (coordinates[d].get(px) > gridMinMax[d][1])
         gridMinMax[d][1] = coordinates[d].get(px);
      }
   }

if (meaBufSiz > 0)
   {
   double meaSum = 0;
   for (int d = 0; d < ndim; d++)
      meaSum += gridMinMax[d][1] - gridMinMax[d][0];
   meaSum /= ndim;
   // Scale factor chosen so that the average extent over all dimensions spans meaBufSiz cells. For
   // example, extents 100 and 300 with meaBufSiz 50 give a factor of 50 / 200 = 0.25.
   meaBufFkt = meaBufSiz / meaSum;
   }
gridDim = new int[ndim];
gridMin = new int[ndim];
for (int d = 0; d < ndim; d++)
   {
   // One cell of margin below the minimum and two above the maximum, so rounded positions near the
   // data edges still fall inside the grid.
   gridMin[d] = (int) Math.floor(gridMinMax[d][0]) - 1;
   gridDim[d] = (int) Math.ceil(meaBufFkt * (gridMinMax[d][1] - gridMin[d] + 2));
   }
// The cell count is a long, so it does not overflow before the clamp below. The clamp only
// limits the array length, while the index arithmetic still uses the full gridDim.
long meaShLen = 1;
for (int d = 0; d < ndim; d++)
   meaShLen *= gridDim[d];
if (meaShLen > Integer.MAX_VALUE - 10)
   meaShLen = Integer.MAX_VALUE - 10;
meaSh = new double[(int) meaShLen][];
if (doLog)
   {
   for (int d = 0; d < ndim; d++)
      ps.println("gridMinMax[" + d + "]: " + gridMinMax[d][0] + ", " + gridMinMax[d][1]);
   }

for (long px = 0; px < coordinates[0].length; px++)
   {
   // Same exponential progress scale; percent carries over from earlier runs because it is not
   // reset here.
   double percent1 = 100 * ((Math.pow(2, 32 * (100.0 * px / coordinates[0].length) / 100.0) - 1) / (Math.pow(2, 32) - 1));
   if (doLog && (percent1 - percent > 0.001))
      {
      percent = percent1;
      String zeile = xFormat.sprintf("clusterBuffer: %5.1f%% done, %d clusters", 
                       new xParam().put(percent).put(clusterAnz.length));
      ps.println(zeile);
      }
   double[] pnt = new double[coordinates.length];
   for (int d = 0; d < coordinates.length; d++)
      pnt[d] = coordinates[d].get(px);
   double[] res = meanShiftBuffer(pnt);

   // check for closest cluster:
   int c = 0;
   // Results within radius / 2 of an existing center join it, and the stored center is replaced by
   // the latest result.
   double smcluster = radius / 2.0;
   double sd = smcluster * smcluster;
   int ClustAnz = clusterPnts[0].length;
   double[] clpnt = new double[ndim];
   if (c < ClustAnz)
      {
      for (int d = 0; d < ndim; d++)
         clpnt[d] = clusterPnts[d][c];
      }
   while (c < ClustAnz && 
          xMeanShiftRev.calcLen2(xMeanShiftRev.calcDiff(clpnt, res)) > sd)
      {
      c++;
      if (c < ClustAnz)
         {
         for (int d = 0; d < ndim; d++)
            clpnt[d] = clusterPnts[d][c];
         }
      }
   // check for adding new cluster:
   if (c == ClustAnz)
      {
      // The arrays grow by one per new cluster, copying all existing centers each time.
      double[][] th = new double[ndim][c + 1];
      for (int d = 0; d < ndim; d++)
         {
         for (int i = 0; i < c; i++)
            th[d][i] = clusterPnts[d][i];
         }
      clusterPnts = th;
      long[] ta = new long[c + 1];
      System.arraycopy(clusterAnz, 0, ta, 0, c);
      clusterAnz = ta;
      }
   for (int d = 0; d < ndim; d++)
      clusterPnts[d][c] = res[d];
   clusterAnz[c]++;
   clusterID.set(px, c);
   }

if (doLog)
   ps.println("total processing time: " + xTimer.calcDHMS(System.currentTimeMillis() - currtf));
}


//----------------------------------------------------------------------------------
public double[] meanShiftBuffer(double[] p)
//################
//----------------------------------------------------------------------------------
{
double[] newPoint = (double[]) p.clone(); // copy to working space
int termIter = 0;
double[] completeMean = new double[ndim];
// Start at 1 in every dimension only to pass the first loop test; a fresh zero vector is allocated
// before any points are summed.
Arrays.fill(completeMean, 1);
int countNet = 2;

  // iterate to optimze cluster center:
  // ----------------------------------
while (countNet > 1 && termIter < maxIterations &&
       calcLen2(completeMean) > 0.0000001)
   {
      // index of the current position in the mean shift buffer grid:
   int meaIdx = 0;
   int mul = 1;
   for (int d = 0; d < gridDim.length; d++)
      {
      // Linear grid index built dimension by dimension, with dimension 0 varying fastest. For
      // example, with gridDim {10, 20} the cell (3, 4) maps to 3 + 4 * 10 = 43. Positions outside
      // the grid can wrap into a different cell, because only the total index is range-checked.
      meaIdx += (int) Math.round(meaBufFkt * (newPoint[d] - gridMin[d])) * mul;
      mul *= gridDim[d];
      }
   // A cell's mean shift is computed once and reused by every later trajectory passing through the
   // same cell; out-of-range positions are computed fresh and not stored.
   if (meaIdx < 0 || meaIdx >= meaSh.length || meaSh[meaIdx] == null)
      {
      nmeanCalc++;
      completeMean = new double[ndim];
      countNet = 0;
      for (long j = 0; j < coordinates[0].length; j++)
         {
         double[] pnt = new double[coordinates.length];
         for (int z = 0; z < coordinates.length; z++)
            pnt[z] = coordinates[z].get(j);

            // if the sample is in the circle, then add to mean:
         double testRad = xMeanShiftRev.calcDist2(newPoint, pnt);
         if (testRad < (radius * radius))
            {
            for (int k = 0; k < ndim; k++)
                {
                double dif = newPoint[k] - (coordinates[k].get(j));
                completeMean[k] = completeMean[k] + dif;
                }
            countNet++; // counter for number of points that are in
            } // if distance < radius
         } // for all points

      for (int k = 0; k < ndim; k++)
         {
         completeMean[k] /= (double) countNet; // complete mean shift list
         }
      // Only in-range cells are cached; the array itself is shared, so callers must not modify a
      // cached completeMean.
      if (meaIdx >= 0 && meaIdx < meaSh.length)
         meaSh[meaIdx] = completeMean;
      } // if not in buffer
   else
      {
      completeMean = meaSh[meaIdx];
      } // if in buffer

     // shift center towards mean value:
     // --------------------------------
   for (int k = 0; k < ndim; k++)
      newPoint[k] = newPoint[k] - completeMean[k]; // use center + mean shift

   termIter++;
   } // while

totiter += termIter;
maxiter = termIter > maxiter ? termIter : maxiter;
return newPoint;
}


//===================================================================================
//
//  Helper Methods
//
//===================================================================================
//----------------------------------------------------------------------------------
public static double[] calcDiff(double[] p1, double[] p2)
//################
//----------------------------------------------------------------------------------
{
double[] res = new double[p1.length];
for (int i = 0; i < p1.length; i++)
   res[i] = p1[i] - p2[i];
return res;
}


//----------------------------------------------------------------------------------
public static double calcDist2(double[] p1, float[] p2)
//################
//----------------------------------------------------------------------------------
{
double res = 0;
for (int i = 0; i < p1.length; i++)
   res += Math.pow(p1[i] - p2[i], 2);
return res;
}


//----------------------------------------------------------------------------------
public static double calcDist2(double[] p1, double[] p2)
//################
//----------------------------------------------------------------------------------
{
double res = 0;
for (int i = 0; i < p1.length; i++)
   res += Math.pow(p1[i] - p2[i], 2);
return res;
}


//----------------------------------------------------------------------------------
public static double calcLen2(float[] p1)
//################
//----------------------------------------------------------------------------------
{
double res = 0;
for (int i = 0; i < p1.length; i++)
   res += Math.pow(p1[i], 2);
return res;
}


//----------------------------------------------------------------------------------
public static double calcLen2(double[] p1)
//################
//----------------------------------------------------------------------------------
{
double res = 0;
for (int i = 0; i < p1.length; i++)
   res += Math.pow(p1[i], 2);
return res;
}


//----------------------------------------------------------------------------------
public static xBigArrDouble[] generateCoords(int numSamples, int numOfDims, int numClus, long seed) 
            throws InsufficientMemoryException
//################
//----------------------------------------------------------------------------------
{
System.gc();
xBigArrDouble[] pnts = new xBigArrDouble[numOfDims];
for (int d = 0; d < numOfDims; d++)
   pnts[d] = new xBigArrDouble(numSamples);
double[][] samples = new double[numOfDims][numClus];
Random rand = new Random(seed);
for (int i = 0; i < numClus; i++)
   {
   for (int d = 0; d < numOfDims; d++)
      {
      // Cluster means are drawn uniformly in [0, 255).
      samples[d][i] = 255 * rand.nextDouble();
      }
   }
for (long i = 0; i < numSamples; i++)
   {
   int cl = rand.nextInt(numClus);
   double[] mean = new double[numOfDims];
   for (int z = 0; z < mean.length; z++)
      mean[z] = samples[z][cl];
   for (int d = 0; d < numOfDims; d++)
      {
      // Samples get Gaussian noise with standard deviation 64 around their cluster mean, so
      // neighbouring clusters overlap strongly.
      pnts[d].set(i, mean[d] + 64 * rand.nextGaussian());
      }
   }
return pnts;
}


//----------------------------------------------------------------------------------
public static Object[] meanShiftCluster(xBigArrFloat[] pnts, double clusterSize, long seed)
//################
//----------------------------------------------------------------------------------
{
int ndim = pnts.length;
long np = pnts[0].length;
int nc = 0;

double gsigma = clusterSize;
double s2 = gsigma * gsigma;

// Make a list of all points not yet clustered.
// Pick a random point as a starting trial cluster center.  Find all points
// within gsigma of the trial center.  If the mean of those points
// is (nearly) the same as the trial center, then a cluster is formed.  If not,
// make the mean of those points the new trial cluster center, and repeat.
// Repeat this process until all the points are assigned to clusters.

   // Keep track of points not yet clustered:

xBigArrLong un = new xBigArrLong(np);
for (long j = 0; j < np; j++)
   un.set(j, j);
double Ppsq=0;
for (int d = 0; d<ndim; d++)
   {
   double min = Double.MAX_VALUE;
   double max = -Double.MAX_VALUE;
   for (long i = 0; i < np; i++)
      {
      min = pnts[d].get(i) < min ? pnts[d].get(i) : min;
      max = pnts[d].get(i) > max ? pnts[d].get(i) : max;
      }
   double aw = max - min;
   Ppsq += Math.pow(aw, 2);
   }
// The extent diagonal is computed but not used further.
Ppsq = Math.sqrt(Ppsq); // diagonal of the data extent (not used further)
double smcluster = 0.001 * clusterSize;

xBigArrDouble[] CPnt = new xBigArrDouble[ndim];
for (int d = 0; d<ndim; d++)
   CPnt[d] = new xBigArrDouble(np);
xBigArrBoolean flag = new xBigArrBoolean(np);
long nun = np;

// per cluster: how often each point was inside the search window
xBigArrInt[] bins = new xBigArrInt[1];
bins[0] = new xBigArrInt(np);

// Repeat until we've clustered everything:

Random rand = new Random(seed);
while (nun > 0)
   {
   // Pick a random starting trial center from among the non-clustered points:

   long jj = un.get((long) Math.ceil((nun - 0.000001) * rand.nextDouble()) - 1);
   double[] cp = new double[ndim];
   for (int d = 0; d<ndim; d++)
      cp[d] = pnts[d].get(jj);

   xBigArrLong clustao = new xBigArrLong(0);
   // Per-start visit counter: every pass of the inner loop adds 1 for each point inside the
   // window, so a point near the trajectory of this start can reach a count above 1. The counter
   // is either merged into an existing cluster's bins or becomes the bins of a new cluster.
   xBigArrInt th = new xBigArrInt(np);
   int notdone = 1;
   while (notdone==1)
      {
      // Find all the points within sigma of this center:
      xBigArrDouble dsq = new xBigArrDouble(np);
      for (long p = 0; p<np; p++)
         for (int d = 0; d<ndim; d++)
            dsq.plusgleich(p, Math.pow((cp[d] - pnts[d].get(p)), 2));

      xBigArrLong sub = new xBigArrLong(np);
      long is = 0;
      for (long p = 0; p<np; p++)
         {
         if (dsq.get(p) < s2)
            {
            sub.set(is++, p);
            }
         }
      sub.redim(is);

         // bin seeding guts:

      for (is=0;is<sub.length;is++)
         th.plusplus(sub.get(is));

      // calculate the shift:
      double[] cpold = cp;
      cp = new double[ndim];
      for (long s = 0; s<sub.length; s++)
         {
         for (int d = 0; d<ndim; d++)
            cp[d]+=(double)pnts[d].get(sub.get(s));
         }
      for (int d = 0; d<ndim; d++)
         {
         cp[d]/=(double)sub.length;
         }

      // We've changed the cluster center -- keep track of the points
      // in this cluster by "adding" this subset to the total list:

      clustao.redim(clustao.length+sub.length);
      clustao.set(clustao.length-sub.length,sub,sub.length);
      for (long p = 0; p<clustao.length; p++)
         flag.set(clustao.get(p),true);

      // Check to see whether the shift was smaller than smcluster:

      double Pndist = 0.0;
      for (int d = 0; d<ndim; d++)
         Pndist += Math.pow((cp[d] - cpold[d]), 2);

      // Convergence: the shift must be below 0.001 * clusterSize. For example, with clusterSize 2
      // the center must move less than 0.002 between passes.
      if (Math.sqrt(Pndist)<smcluster)
         {
         // We found a cluster!
         // See if it is the same as an existing cluster that has
         // already been found:

         int gotit = -1;
         for (int i = 0; i<nc; i++)
            {
            double Pesd = 0.0;
            for (int d = 0; d<ndim; d++)
               Pesd += Math.pow((cp[d] - CPnt[d].get(i)), 2);
            // Centers closer than half the window radius count as the same cluster. The stored
            // center then becomes the midpoint of the old and the new center, so it can drift as
            // more starts merge into it.
            if (Math.sqrt(Pesd)<clusterSize/2.0)
               {
               gotit = i;
               break;
               }
            }

         if (gotit >= 0)
            {
            // If this cluster is already known, then merge the centers and add these
            // counts to the existing cluster:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(gotit, 0.5 * (cp[d] + CPnt[d].get(gotit)));
            for (long p = 0; p<np; p++)
               bins[gotit].plusgleich(p, th.get(p));
            }
         else
            {
            // If this is a newly found cluster, then add it:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(nc,cp[d]);
            nc++;
            // bins starts with one slot so that it is never empty, but the first new cluster's
            // copy takes nc - 1 = 0 entries. That placeholder is therefore dropped, and bins[i]
            // always belongs to cluster i.
            xBigArrInt[] thh = new xBigArrInt[nc];
            System.arraycopy(bins, 0, thh, 0, nc - 1);
            thh[nc - 1] = th;
            bins = thh;
            }
         notdone = 0;
         } // if shift < smcluster
      }// while notdone

   // See if anything left to cluster:

   nun = 0;
   // Rebuilds the unclustered list from the flags, so every point that was inside any window of
   // any start is excluded from later starts. The outer loop ends once every point has been inside
   // at least one window.
   for (long p = 0; p<np; p++)
      if (!flag.get(p))
         un.set(nun++, p);
   un.redim(nun);
   } // clustered all points.

// Assign each point to the cluster that counted it most often:

xBigArrInt secondmcount = new xBigArrInt(np);
xBigArrInt secondtmp1 = new xBigArrInt(np);
// Final label is the cluster whose bins counted the point most often; the strict ">" keeps the
// lower cluster index on ties. A point with all counts zero keeps label 0 because secondtmp1
// starts at zero.
for (long p = 0; p <np;p++)
   for (int i = 0; i<nc; i++)
      if (bins[i].get(p) > secondmcount.get(p))
         {
         secondmcount.set(p, bins[i].get(p));
         secondtmp1.set(p, i);
         }

// Report each cluster:

xBigArrLong[] clus = new xBigArrLong[nc];
for (int i = 0; i<nc; i++)
   {
   xBigArrLong th = new xBigArrLong(np);
   int ict = 0;
   for (long p = 0; p<np; p++)
      {
      if (secondtmp1.get(p) == i)
         {
         th.set(ict++,p);
         }
      }
   th.redim(ict);
   clus[i] = th;
   }

double[][] pcc = new double[ndim][nc];
for (int d = 0; d<ndim; d++)
   for (int i = 0; i<nc;i++)
      pcc[d][i] = CPnt[d].get(i);

return new Object[]{pcc,secondtmp1,clus};
}

//----------------------------------------------------------------------------------
public static Object[] meanShiftCluster(xBigArrDouble[] pnts, double clusterSize, long seed)
//################
//----------------------------------------------------------------------------------
{
int ndim = pnts.length;
long np = pnts[0].length;
int nc = 0;

double gsigma = clusterSize;
double s2 = gsigma * gsigma;

// Make a list of all points not yet clustered.
// Pick a random point as a starting trial cluster center.  Find all points
// within gsigma of the trial center.  If the mean of those points
// is (nearly) the same as the trial center, then a cluster is formed.  If not,
// make the mean of those points the new trial cluster center, and repeat.
// Repeat this process until all the points are assigned to clusters.

   // Keep track of points not yet clustered:

xBigArrLong un = new xBigArrLong(np);
for (long j = 0; j < np; j++)
   un.set(j, j);
double Ppsq=0;
for (int d = 0; d<ndim; d++)
   {
   double min = Double.MAX_VALUE;
   double max = -Double.MAX_VALUE;
   for (long i = 0; i < np; i++)
      {
      min = pnts[d].get(i) < min ? pnts[d].get(i) : min;
      max = pnts[d].get(i) > max ? pnts[d].get(i) : max;
      }
   double aw = max - min;
   Ppsq += Math.pow(aw, 2);
   }
Ppsq = Math.sqrt(Ppsq); // diagonal of the data extent (not used further)
double smcluster = 0.001 * clusterSize;

xBigArrDouble[] CPnt = new xBigArrDouble[ndim];
for (int d = 0; d<ndim; d++)
   CPnt[d] = new xBigArrDouble(np);
xBigArrBoolean flag = new xBigArrBoolean(np);
long nun = np;

// per cluster: how often each point was inside the search window
xBigArrInt[] bins = new xBigArrInt[1];
bins[0] = new xBigArrInt(np);

// Repeat until we've clustered everything:

Random rand = new Random(seed);
while (nun > 0)
   {
   // Pick a random starting trial center from among the non-clustered points:

   long jj = un.get((long) Math.ceil((nun - 0.000001) * rand.nextDouble()) - 1);
   double[] cp = new double[ndim];
   for (int d = 0; d<ndim; d++)
      cp[d] = pnts[d].get(jj);

   xBigArrLong clustao = new xBigArrLong(0);
   // Per-start visit counter: every pass of the inner loop adds 1 for each point inside the
   // window, so a point near the trajectory of this start can reach a count above 1. The counter
   // is either merged into an existing cluster's bins or becomes the bins of a new cluster.
   xBigArrInt th = new xBigArrInt(np);
   int notdone = 1;
   while (notdone==1)
      {
      // Find all the points within sigma of this center:
      xBigArrDouble dsq = new xBigArrDouble(np);
      for (long p = 0; p<np; p++)
         for (int d = 0; d<ndim; d++)
            dsq.plusgleich(p, Math.pow((cp[d] - pnts[d].get(p)), 2));

      xBigArrLong sub = new xBigArrLong(np);
      long is = 0;
      for (long p = 0; p<np; p++)
         {
         if (dsq.get(p) < s2)
            {
            sub.set(is++, p);
            }
         }
      sub.redim(is);
   
         // bin seeding guts:
   
      for (is=0;is<sub.length;is++)
         th.plusplus(sub.get(is));
   
      // calculate the shift:
      double[] cpold = cp;
      cp = new double[ndim];
      for (long s = 0; s<sub.length; s++)
         {
         for (int d = 0; d<ndim; d++)
            cp[d]+=pnts[d].get(sub.get(s));
         }
      for (int d = 0; d<ndim; d++)
         {
         cp[d]/=(double)sub.length;
         }

      // We've changed the cluster center -- keep track of the points
      // in this cluster by "adding" this subset to the total list:

      clustao.redim(clustao.length+sub.length);
      clustao.set(clustao.length-sub.length, sub, sub.length);
      for (long p = 0; p<clustao.length; p++)
         flag.set(clustao.get(p), true);

      // Check to see whether the shift was smaller than smcluster:

      double Pndist = 0.0;
      for (int d = 0; d<ndim; d++)
         Pndist += Math.pow((cp[d] - cpold[d]), 2);

      // Convergence: the shift must be below 0.001 * clusterSize, e.g. less than 0.002 for
      // clusterSize 2.
      if (Math.sqrt(Pndist)<smcluster)
         {
         // We found a cluster!
         // See if it is the same as an existing cluster that has
         // already been found:

         int gotit = -1;
         for (int i = 0; i<nc; i++)
            {
            double Pesd = 0.0;
            for (int d = 0; d<ndim; d++)
               Pesd += Math.pow((cp[d] - CPnt[d].get(i)), 2);
            // Centers closer than half the window radius count as the same cluster; the stored
            // center becomes the midpoint of old and new, so it can drift with repeated merges.
            if (Math.sqrt(Pesd)<clusterSize/2.0)
               {
               gotit = i;
               break;
               }
            }

         if (gotit >= 0)
            {
            // If this cluster is already known, then merge the centers and add these
            // counts to the existing cluster:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(gotit, 0.5 * (cp[d] + CPnt[d].get(gotit)));
            for (long p = 0; p<np; p++)
               bins[gotit].plusgleich(p, th.get(p));
            }
         else
            {
            // If this is a newly found cluster, then add it:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(nc, cp[d]);
            nc++;
            // The single placeholder slot is dropped when the first cluster is added (nc - 1 = 0
            // entries are copied), so bins[i] always belongs to cluster i.
            xBigArrInt[] thh = new xBigArrInt[nc];
            System.arraycopy(bins, 0, thh, 0, nc - 1);
            thh[nc - 1] = th;
            bins = thh;
            }
         notdone = 0;
         } // if shift < smcluster
      }// while notdone

   // See if anything left to cluster:

   nun = 0;
   // Rebuilds the unclustered list from the flags; the outer loop ends once every point has been
   // inside at least one window.
   for (long p = 0; p<np; p++)
      if (!flag.get(p))
         un.set(nun++, p);
   un.redim(nun);
   } // clustered all points.

// Assign each point to the cluster that counted it most often:

xBigArrInt secondmcount = new xBigArrInt(np);
xBigArrInt secondtmp1 = new xBigArrInt(np);
// Final label is the cluster whose bins counted the point most often; the strict ">" keeps the
// lower cluster index on ties, and a point never counted keeps label 0.
for (long p = 0; p <np;p++)
   for (int i = 0; i<nc; i++)
      if (bins[i].get(p) > secondmcount.get(p))
         {
         secondmcount.set(p, bins[i].get(p));
         secondtmp1.set(p, i);
         }

// Report each cluster:

xBigArrLong[] clus = new xBigArrLong[nc];
for (int i = 0; i<nc; i++)
   {
   xBigArrLong th = new xBigArrLong(np);
   int ict = 0;
   for (long p = 0; p<np; p++)
      {
      if (secondtmp1.get(p) == i)
         {
         th.set(ict++, p);
         }
      }
   th.redim(ict);
   clus[i] = th;
   }

double[][] pcc = new double[ndim][nc];
for (int d = 0; d<ndim; d++)
   for (int i = 0; i<nc; i++)
      pcc[d][i] = CPnt[d].get(i);

return new Object[] {pcc, secondtmp1, clus};
}


//----------------------------------------------------------------------------------
public Object[] meanShiftClusterPercent(xBigArrFloat[] pnts, double clusterSize, long seed)
//################
//----------------------------------------------------------------------------------
{
percent = 0;
int ndim = pnts.length;
long np = pnts[0].length;
numClust = 0;

double gsigma = clusterSize;
double s2 = gsigma * gsigma;

// Make a list of all points not yet clustered.
// Pick a random point as a starting trial cluster center.  Find all points
// within gsigma of the trial center.  If the mean of those points
// is (nearly) the same as the trial center, then a cluster is formed.  If not,
// make the mean of those points the new trial cluster center, and repeat.
// Repeat this process until all the points are assigned to clusters.

   // Keep track of points not yet clustered:

xBigArrLong un = new xBigArrLong(np);
for (long j = 0; j < np; j++)
   un.set(j, j);
double Ppsq=0;
for (int d = 0; d<ndim; d++)
   {
   double min = Double.MAX_VALUE;
   double max = -Double.MAX_VALUE;
   for (long i = 0; i < np; i++)
      {
      min = pnts[d].get(i) < min ? pnts[d].get(i) : min;
      max = pnts[d].get(i) > max ? pnts[d].get(i) : max;
      }
   double aw = max - min;
   Ppsq += Math.pow(aw, 2);
   }
Ppsq = Math.sqrt(Ppsq); // diagonal of the data extent (not used further)
double smcluster = 0.001 * clusterSize;

xBigArrFloat[] CPnt = new xBigArrFloat[ndim];
for (int d = 0; d<ndim; d++)
   CPnt[d] = new xBigArrFloat(np);
xBigArrBoolean flag = new xBigArrBoolean(np);
long nun = np;

// per cluster: how often each point was inside the search window
xBigArrInt[] bins = new xBigArrInt[1];
bins[0] = new xBigArrInt(np);

// Repeat until we've clustered everything:

Random rand = new Random(seed);
while (nun > 0)
   {
   // Progress is mapped through 2^(32 * fraction), so it stays near 0 for most of the run and
   // rises steeply at the end. For example, a fraction of 0.5 gives about 100 * 2^16 / 2^32 ≈
   // 0.0015 %, while a fraction of 1 gives 100 %.
   percent = 100 * ((Math.pow(2, 32 * (100.0 * (pnts[0].length-nun) / pnts[0].length) / 100.0) - 1) / (Math.pow(2, 32) - 1));
   // Pick a random starting trial center from among the non-clustered points:

   long jj = un.get((long) Math.ceil((nun - 0.000001) * rand.nextDouble()) - 1);
   // Float center: distances and means are computed in single precision, so convergence below
   // smcluster can behave differently from the double version.
   float[] cp = new float[ndim];
   for (int d = 0; d<ndim; d++)
      cp[d] = pnts[d].get(jj);

   xBigArrLong clustao = new xBigArrLong(0);
   // Per-start visit counter, merged into an existing cluster's bins or kept as the bins of a new
   // cluster once this start converges.
   xBigArrInt th = new xBigArrInt(np);
   int notdone = 1;
   while (notdone==1)
      {
      // Find all the points within sigma of this center:
      xBigArrFloat dsq = new xBigArrFloat(np);
      for (long p = 0; p<np; p++)
         for (int d = 0; d<ndim; d++)
            dsq.plusgleich(p, (float)Math.pow((cp[d] - pnts[d].get(p)), 2));

      xBigArrLong sub = new xBigArrLong(np);
      long is = 0;
      for (long p = 0; p<np; p++)
         {
         if (dsq.get(p) < s2)
            {
            sub.set(is++, p);
            }
         }
      sub.redim(is);
   
         // bin seeding guts:
   
      for (is=0;is<sub.length;is++)
         th.plusplus(sub.get(is));
   
      // calculate the shift:
      float[] cpold = cp;
      cp = new float[ndim];
      for (long s = 0; s<sub.length; s++)
         {
         for (int d = 0; d<ndim; d++)
            {
            cp[d]+=pnts[d].get(sub.get(s));
            }
         }
      for (int d = 0; d<ndim; d++)
         {
         cp[d]/=(float)sub.length;
         }

      // We've changed the cluster center -- keep track of the points
      // in this cluster by "adding" this subset to the total list:

      clustao.redim(clustao.length+sub.length);
      clustao.set(clustao.length-sub.length,sub,sub.length);
      for (long p = 0; p<clustao.length; p++)
         flag.set(clustao.get(p),true);

      // Check to see whether the shift was smaller than smcluster:

      double Pndist = 0.0;
      for (int d = 0; d<ndim; d++)
         Pndist += Math.pow((cp[d] - cpold[d]), 2);

      if (Math.sqrt(Pndist)<smcluster)
         {
         // We found a cluster!
         // See if it is the same as an existing cluster that has
         // already been found:

         int gotit = -1;
         for (int i = 0; i<numClust; i++)
            {
            double Pesd = 0.0;
            for (int d = 0; d<ndim; d++)
               Pesd += Math.pow((cp[d] - CPnt[d].get(i)), 2);
            if (Math.sqrt(Pesd)<clusterSize/2.0)
               {
               gotit = i;
               break;
               }
            }

         if (gotit >= 0)
            {
            // If this cluster is already known, then merge the centers and add these
            // counts to the existing cluster:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(gotit, (float)(0.5 * (cp[d] + CPnt[d].get(gotit))));
            for (long p = 0; p<np; p++)
               bins[gotit].plusgleich(p, th.get(p));
            }
         else
            {
            // If this is a newly found cluster, then add it:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(numClust, cp[d]);
            numClust++;
            xBigArrInt[] thh = new xBigArrInt[numClust];
            System.arraycopy(bins, 0, thh, 0, numClust - 1);
            thh[numClust - 1] = th;
            bins = thh;
            }
         notdone = 0;
         } // if shift < smcluster
      }// while notdone

   // See if anything left to cluster:

   nun = 0;
   for (long p = 0; p<np; p++)
      if (!flag.get(p))
         un.set(nun++, p);
   un.redim(nun);
   } // clustered all points.

// Assign each point to the cluster that counted it most often:

xBigArrInt secondmcount = new xBigArrInt(np);
xBigArrInt secondtmp1 = new xBigArrInt(np);
// Strict ">" keeps the lower cluster index on ties; uncounted points stay at label 0.
for (long p = 0; p <np;p++)
   for (int i = 0; i<numClust; i++)
      if (bins[i].get(p) > secondmcount.get(p))
         {
         secondmcount.set(p, bins[i].get(p));
         secondtmp1.set(p, i);
         }

// Report each cluster:

xBigArrLong[] clus = new xBigArrLong[numClust];
for (int i = 0; i<numClust; i++)
   {
   xBigArrLong th = new xBigArrLong(np);
   int ict = 0;
   for (long p = 0; p<np; p++)
      {
      if (secondtmp1.get(p) == i)
         {
         th.set(ict++,p);
         }
      }
   th.redim(ict);
   clus[i] = th;
   }

double[][] pcc = new double[ndim][numClust];
for (int d = 0; d<ndim; d++)
   for (int i = 0; i<numClust;i++)
      pcc[d][i] = CPnt[d].get(i);

return new Object[]{pcc,secondtmp1,clus};
}


//----------------------------------------------------------------------------------
public Object[] meanShiftClusterPercent(xBigArrDouble[] pnts, double clusterSize, long seed)
//################
//----------------------------------------------------------------------------------
{
percent = 0;
int ndim = pnts.length;
long np = pnts[0].length;
numClust = 0;

double gsigma = clusterSize;
double s2 = gsigma * gsigma;

// Make a list of all points not yet clustered.
// Pick a random point as a starting trial cluster center.  Find all points
// within gsigma of the trial center.  If the mean of those points
// is (nearly) the same as the trial center, then a cluster is formed.  If not,
// make the mean of those points the new trial cluster center, and repeat.
// Repeat this process until all the points are assigned to clusters.

   // Keep track of points not yet clustered:

xBigArrLong un = new xBigArrLong(np);
for (long j = 0; j < np; j++)
   un.set(j, j);
double Ppsq=0;
for (int d = 0; d<ndim; d++)
   {
   double min = Double.MAX_VALUE;
   double max = -Double.MAX_VALUE;
   for (long i = 0; i < np; i++)
      {
      min = pnts[d].get(i) < min ? pnts[d].get(i) : min;
      max = pnts[d].get(i) > max ? pnts[d].get(i) : max;
      }
   double aw = max - min;
   Ppsq += Math.pow(aw, 2);
   }
Ppsq = Math.sqrt(Ppsq); // diagonal of the data extent (not used further)
double smcluster = 0.001 * clusterSize;

xBigArrDouble[] CPnt = new xBigArrDouble[ndim];
for (int d = 0; d<ndim; d++)
   CPnt[d] = new xBigArrDouble(np);
xBigArrBoolean flag = new xBigArrBoolean(np);
long nun = np;

// per cluster: how often each point was inside the search window
xBigArrInt[] bins = new xBigArrInt[1];
bins[0] = new xBigArrInt(np);

// Repeat until we've clustered everything:

Random rand = new Random(seed);
while (nun > 0)
   {
   // Exponential progress scale: a fraction of 0.5 gives about 0.0015 %, a fraction of 1 gives 100
   // %.
   percent = 100 * ((Math.pow(2, 32 * (100.0 * (pnts[0].length-nun)
                                         / pnts[0].length) / 100.0) - 1) / (Math.pow(2, 32) - 1));
   // Pick a random starting trial center from among the non-clustered points:

   long jj = un.get((long) Math.ceil((nun - 0.000001) * rand.nextDouble()) - 1);
   double[] cp = new double[ndim];
   for (int d = 0; d < ndim; d++)
      cp[d] = pnts[d].get(jj);

   xBigArrLong clustao = new xBigArrLong(0);
   // Per-start visit counter, merged into an existing cluster's bins or kept as the bins of a new
   // cluster once this start converges.
   xBigArrInt th = new xBigArrInt(np);
   int notdone = 1;
   while (notdone == 1)
      {
      // Find all the points within sigma of this center:
      xBigArrDouble dsq = new xBigArrDouble(np);
      for (long p = 0; p < np; p++)
         for (int d = 0; d < ndim; d++)
            dsq.plusgleich(p, Math.pow((cp[d] - pnts[d].get(p)), 2));

      xBigArrLong sub = new xBigArrLong(np);
      long is = 0;
      for (long p = 0; p < np; p++)
         {
         if (dsq.get(p) < s2)
            {
            sub.set(is++, p);
            }
         }
      sub.redim(is);
   
          // bin seeding guts:
   
      for (is = 0; is < sub.length; is++)
         th.plusplus(sub.get(is));
   
      // calculate the shift:
      double[] cpold = cp;
      cp = new double[ndim];
      for (long s = 0; s < sub.length; s++)
         {
         for (int d = 0; d < ndim; d++)
            {
            cp[d] += pnts[d].get(sub.get(s));
            }
         }
      for (int d = 0; d < ndim; d++)
         {
         cp[d] /= (double) sub.length;
         }

      // We've changed the cluster center -- keep track of the points
      // in this cluster by "adding" this subset to the total list:

      clustao.redim(clustao.length+sub.length);
      clustao.set(clustao.length-sub.length,sub,sub.length);
      for (long p = 0; p<clustao.length; p++)
         flag.set(clustao.get(p),true);

      // Check to see whether the shift was smaller than smcluster:

      double Pndist = 0.0;
      for (int d = 0; d<ndim; d++)
         Pndist += Math.pow((cp[d] - cpold[d]), 2);

      if (Math.sqrt(Pndist)<smcluster)
         {
        // We found a cluster!
        // See if it is the same as an existing cluster that has
        // already been found:

         int gotit = -1;
         for (int i = 0; i<numClust; i++)
            {
            double Pesd = 0.0;
            for (int d = 0; d<ndim; d++)
               Pesd += Math.pow((cp[d] - CPnt[d].get(i)), 2);
            if (Math.sqrt(Pesd)<clusterSize/2.0)
               {
               gotit = i;
               break;
               }
            }

         if (gotit >= 0)
            {
            // If this cluster is already known, then merge the centers and add these
            // counts to the existing cluster:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(gotit, 0.5 * (cp[d] + CPnt[d].get(gotit)));
            for (long p = 0; p<np; p++)
               bins[gotit].plusgleich(p, th.get(p));
            }
         else
            {
            // If this is a newly found cluster, then add it:
            for (int d = 0; d<ndim; d++)
               CPnt[d].set(numClust,cp[d]);
            numClust++;
            xBigArrInt[] thh = new xBigArrInt[numClust];
            System.arraycopy(bins, 0, thh, 0, numClust - 1);
            thh[numClust - 1] = th;
            bins = thh;
            }
         notdone = 0;
         } // if shift < smcluster
      }// while notdone

   // See if anything left to cluster:

   nun = 0;
   for (long p = 0; p<np; p++)
      if (!flag.get(p))
         un.set(nun++, p);
   un.redim(nun);
   } // clustered all points.

// Assign each point to the cluster that counted it most often:

xBigArrInt secondmcount = new xBigArrInt(np);
xBigArrInt secondtmp1 = new xBigArrInt(np);
// Strict ">" keeps the lower cluster index on ties; uncounted points stay at label 0.
for (long p = 0; p <np; p++)
   for (int i = 0; i < numClust; i++)
      if (bins[i].get(p) > secondmcount.get(p))
         {
         secondmcount.set(p, bins[i].get(p));
         secondtmp1.set(p, i);
         }

// Report each cluster:

xBigArrLong[] clus = new xBigArrLong[numClust];
for (int i = 0; i<numClust; i++)
   {
   xBigArrLong th = new xBigArrLong(np);
   int ict = 0;
   for (long p = 0; p<np; p++)
      {
      if (secondtmp1.get(p) == i)
         {
         th.set(ict++,p);
         }
      }
   th.redim(ict);
   clus[i] = th;
   }

double[][] pcc = new double[ndim][numClust];
for (int d = 0; d<ndim; d++)
   for (int i = 0; i<numClust;i++)
      pcc[d][i] = CPnt[d].get(i);

return new Object[]{pcc,secondtmp1,clus};
}


} // end class
