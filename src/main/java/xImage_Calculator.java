/*
 * Runs a user-typed Java expression or code snippet on the open images and shows the result as a
 * new image or stack, compiling the text at run time with Janino. setup records each open image's
 * size and type and opens the dialog, and dialogItemChanged copies the dialog fields into the
 * static parameters. On its first call, run loads the images the text refers to (imageInput). It
 * then evaluates either pixel by pixel (operationPixel, when the text has no '[') or as one
 * compiled static method over whole arrays (operationFull), and builds the output processors
 * (imageOutput). While this runs, a Swing timer calls actionPerformed to turn stageCounter into a
 * progress value. The per-image arrays are indexed by position in the WindowManager ID list, so
 * variable iN stands for the N-th open image.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.lang.reflect.Method;

import javax.swing.Timer;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.ExpressionEvaluator;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xNonBlockingGenericDialog;

//==================================================
//xImage_Calculator
//
// Image calculator evaluating java expressions or java code snippets
// on the open images.
//==================================================

public class xImage_Calculator
implements PlugInFilter,
           DialogListener,
           ActionListener
{
	// Paramters
	private static boolean oneArray = false;
	/**
	 * Kept across runs because it is static. When false, run treats every image as a single slice,
	 * so only the current slice is read and the output is 2D.
	 */
	private static boolean processStack = false;
	/**
	 * One label per open image, listed next to its variable name in the dialog.
	 */
	private static String[] sourcesList = new String[] {};
	/**
	 * The user text, which also picks the mode. Any '[' selects full-array mode, and "][" selects
	 * per-slice arrays. Any occurrence of "iN", even inside a comment, marks image N as used.
	 */
	private static String operations = "";
	/**
	 * Choice labels for the output format. The matching entry of numbitsBidI below is the kind
	 * imageOutput builds: 0 byte, 1 short, 2 float, 4 RGB.
	 */
	private static String[] numbitsBid =  new String[] {"byte gray", "short gray", "float gray", "int color", "int color, per channel"};
	/**
	 * Both color choices map to 4. operationPixel tells them apart by numbitsBidIndex, 3 for one
	 * expression on packed colors and 4 for one expression per channel.
	 */
	private static int[] numbitsBidI =    new int[]    {      0    ,       1      ,      2       ,    4        ,  4                 };
	/**
	 * Index into both numbitsBid and numbitsBidI, set from the dialog choice.
	 */
	private static int numbitsBidIndex = 0;
	
	// Dialog related parameters
	private GenericDialog gd;
	/**
	 * True when at least one open image has more than one slice; set in setup.
	 */
	private boolean stackAvailable;
	
	// Processing parameters
	private int stackID = 0;
	/**
	 * Collects output slices in stack mode. It is created with the first output slice and shown
	 * after the last one.
	 */
	private ImageStack nstack = null;
	/**
	 * WindowManager IDs of the open images. A position in this array is the N of variable iN and
	 * the index into mxyz, typs, gmas and imas.
	 */
	private int[] openImaList;
	private String[] selectedLabels = null;
	/**
	 * Width, height and slice count per image. run sets an entry to null when its variable is not
	 * mentioned, which leaves that image out of input and evaluation.
	 */
	private int[][] mxyz = null;      // [nimages][3];
	/**
	 * ImagePlus type constant per image; decides whether its data lives in gmas or imas.
	 */
	private int[] typs = null;        // [nimages];
	/**
	 * Gray images converted to float, one array per slice. The entry stays null for RGB and unused
	 * images.
	 */
	private float[][][] gmas;         // [nimages][nslices][x*y];
	/**
	 * RGB images as packed ints, one array per slice. The entry stays null for gray and unused
	 * images.
	 */
	private int[][][] imas;           // [nimages][nslices][x*y];
	/**
	 * Set when evaluation failed or produced nothing, so the remaining per-slice calls of run
	 * return at once.
	 */
	private boolean abbruch = false;
	/**
	 * Output width, height and slices. It starts as the element-wise maximum over the used inputs,
	 * and in full mode a size returned by the script replaces it.
	 */
	private int[] omxyz = null;       // [3];
	/**
	 * Gray output, one float array per slice; filled for byte, short and float formats.
	 */
	private float[][] ogima = null;   // [nslices][x*y];
	/**
	 * Color output, one packed-RGB array per slice.
	 */
	private int[][] oiima = null;     // [nslices][x*y];
	private String title = "Image Calculator";
	/**
	 * Fires every 100 ms during a calculation and calls actionPerformed to update the progress
	 * bar.
	 */
	private Timer monitor;
	/**
	 * Progress measured in rows. Pixel mode adds one per output row, so omxyz[1] * omxyz[2] means
	 * 100 percent; full mode sets fixed fractions of that total.
	 */
	private int stageCounter = 0;
	private String imageTitle = null;
	private xImageJhelp hlp;
	/**
	 * Help text shown by the dialog's help button. Its "// i0" examples work because any mention
	 * of i0, comments included, marks image 0 as used and so fixes the output size.
	 */
	private String hlpText = 
		"This program provides an extended image calculator for 2D or 3D images.  \n" +
		"Instead of a few restricted operations, this program allows an unlimited \n" +
		"number of numerical expressions on a subset of the open images or \n" +
		"stacks.  Regular java expressions can be provided as expressions for \n" +
		"calculation of the resulting pixel values from the original pixel \n" +
		"valuse.  Alternatively, java program snippets can be specified for \n" +
		"assessing and changing the full image variables.  The advantage of this \n" +
		"mode is that the pixel values can be optionally combined at arbitrary \n" +
		"positions.  \n" +
		"\n" +
		"The plugin also allows correct processing for data volumes larger \n" +
		"than 2^31 voxels (i.e. data larger than the array size limit of java).  \n" +
		"\n" +
		"The following arguments are available:\n" +
		"1 - Operations for the image calculator (java syntax): this field \n" +
		"    specifies the operations to be performed on the image(s).  Regular \n" +
		"    java expressions must be specified.  A variable is assigned for each \n" +
		"    open image or image stack.  The valid variable names i0, i1,... are \n" +
		"    listed above the field provided for the operations.  The variables \n" +
		"    i0, i1,...  possess \"float\" format for gray level images and \n" +
		"    \"int\" format for color images.  In addition, the voxel position \n" +
		"    at (x, y, z) is given by integer variables named x, y, z.\n" +
		"    \n" +
		"    For instance, the operation \n" +
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(i0 + i1) / 2"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    yields the mean value of image i0 and image i1.  The operation \n" +  
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(i0 > 170)? "+'\n'+
		"    java.awt.Color.red.getRGB() : java.awt.Color.black.getRGB()"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    displays a mask where regions higher than 170 are red.  The operation \n" +  
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(i0==255)? -16711936 : "+'\n'+
		"    ((i1==255)? -16776961 : ((i2==255)? -16777216 : -65536))"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    takes three binary images i0, i1, i2 and creates a colored mask "+'\n'+
		"    out of it.  The operation \n" +  
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"Math.pow(i0, 2.)"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    yields the power of two of the image i0.  Or the operation \n" +  
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"i0 + x"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates a copy of the image i0 overlayed by a ramp.  And \n" +  
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"x // i0"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates the ramp only.  In this case, instead of a simple command "+'\n'+
		"    \"x\" (which would create no image), a comment \"i0\" is attached "+'\n'+
		"    to the command (\"//\" means a comment in java).  The reason for \n" +  
		"    why this is necessary is to provide a clue about the size of the "+'\n'+
		"    resulting image which now turns out to be equal to the size of "+'\n'+
		"    image i0."+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"Math.sqrt(Math.pow(100 - x, 2) + Math.pow(200 - y, 2)) // i0"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates an image of the same size as i0 containing a halo with \n" +  
		"    the center of (100, 200)."+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(Math.sqrt(Math.pow(150 - x, 2) + "+'\n'+
		" Math.pow(200 - y, 2)) < 100)? 255 : 0 // i0"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates an image of the same size as i0 containing a circular mask "+'\n'+
		"    around point (100, 200).  The comment \"// i0\" is necessary for the "+'\n'+
		"    definition of the image size to the size of i0."+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(Math.sqrt(Math.pow(mx / 2 - x, 2) + "+'\n'+
		" Math.pow(my / 2 - y, 2)) < mx / 2)? i3 : 0"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    takes the content of the image and uses the variables mx and my "+'\n'+
		"    holding the image size.  Finally, "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"(((int)i0 ^ (int)i1) > 0)? 255 : 0"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    performs an exclusive OR operation of image i0 and image i1. "+'\n'+
		"    \n" + 
		"    \n" + 
		"    Instead of working pixelwise, the full images can also be modified \n" +  
		"    by java program snippets.  Full image mode is assumed as soon as "+'\n'+
		"    square brackets can be found in the command lines.  In this case "+'\n'+
		"    in addition to the variable names i0, i1,..., the image sizes are "+'\n'+
		"    given by int[] variables m0, m1,... of length 3 containing the "+'\n'+
		"    number of voxels of the open images x, y, z.  As return value, an "+'\n'+
		"    array of objects must be provided containing an int[] array with "+'\n'+
		"    the size of the output image and either a float[] (for gray level "+'\n'+
		"    images) or an int[] (for color images) array containing the output "+'\n'+
		"    image itself.  For instance, "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"float[] out = new float[i0.length];"+'\n'+
		"for (int ii = 0; ii < out.length; ii++) "+'\n'+
		"    out[ii] = (i0[ii] + i1[ii]) / 2f;"+'\n'+
		"return new Object[] { m0, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    performs the same operation as the pixelwise operation (i0 + i1) / 2 "+'\n'+
		"    above."+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"long anz = 0;"+'\n'+
		"double sum = 0;"+'\n'+
		"for (int jj = 0; jj < i0.length; jj++) "+'\n'+
		"    for (int ii = 0; ii < i0[jj].length; ii++) {"+'\n'+
		"        anz++;"+'\n'+
		"        sum += i0[jj][ii];"+'\n'+
	    "    }"+'\n'+
		"IJ.showMessage(\" \", \"Number of voxels: \" + anz + \", Sum: \" + sum);"+'\n'+
		"return new Object[] { m0, null };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    Returns the number of voxels (or pixels) and the sum of all "+'\n'+
		"    values  in an image volume (or image).  The volume might "+'\n'+
		"    eventually contain more than 2^31 voxels.  "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"float value = 10f;"+'\n'+
		"int[] mm = m0;"+'\n'+
		"int anz = 0;"+'\n'+
		"for (int ii = 0; ii < i0.length; ii++) "+'\n'+
		"    if (i0[ii] >= value) anz++;"+'\n'+
		"IJ.showMessage(\" \", \"Number of pixels: \" + anz);"+'\n'+
		"return new Object[] { mm, null };"+'\n'+
		"    \n" + 
		"    Counts all pixels (or voxels) in the image (or volume) with a value "+'\n'+
		"    larger or equal 10.  Or"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int offx = (m3[0] - m5[0]) / 2;"+'\n'+
		"int offy = (m3[1] - m5[1]) / 2;"+'\n'+
		"float[] out = (float[])i3.clone();"+'\n'+
		"for (int jj = 0; jj < m5[1]; jj++) "+'\n'+
		"    for (int ii = 0; ii < m5[0]; ii++) "+'\n'+
	    "\tout[ii + offx + (jj + offy) * m3[0]] = "+'\n'+ 
	    "\t    (i3[ii+offx + (jj+offy) * m3[0]] + "+'\n'+ 
		"\t     i5[ii + jj * m5[0]]) / 2f;"+'\n'+
		"return new Object[] { m3, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    takes the smaller image i5 and puts it into the center of the "+'\n'+
		"    larger image i3."+'\n'+
		"    \n" + 
		"    Or it is even possible to create your own images:"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int mx = 256;"+'\n'+
		"int my = 200;"+'\n'+
		"float[] out = new float[mx * my];"+'\n'+
		"for (int jj = 0; jj < my; jj++) "+'\n'+
		"    for (int ii = 0; ii < mx; ii++) out[ii + jj * mx] = ii;"+'\n'+
		"return new Object[] { new int[] { mx, my }, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates an image containing a ramp, or"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int mx = 256;"+'\n'+
		"int my = 200;"+'\n'+
		"float[] out = new float[mx * my];"+'\n'+
		"for (int jj = 0; jj < my; jj++) "+'\n'+
		"    for (int ii = 0; ii < mx; ii++) {"+'\n'+
		"        if (Math.sqrt(Math.pow(ii - mx / 2, 2) + "+'\n'+
		"                      Math.pow(jj - my / 2, 2)) < 80) "+'\n'+
		"            out[ii + jj * mx] = 255;"+'\n'+
		"    }"+'\n'+
		"return new Object[] { new int[] { mx, my }, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates an image containing a circle mask in the center, or"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"// switch colors 1 and 2"+'\n'+
		"int rr1 = 0;"+'\n'+
		"int gg1 = 64;"+'\n'+
		"int bb1 = 0;"+'\n'+
		"int rr2 = 255;"+'\n'+
		"int gg2 = 139;"+'\n'+
		"int bb2 = 245;"+'\n'+
		"int[] out = new int[i0.length];"+'\n'+
		"for (int ii = 0; ii < out.length; ii++) {"+'\n'+
		"    Color col = new Color(i0[ii]);"+'\n'+
		"    int rr = col.getRed();"+'\n'+
		"    int gg = col.getGreen();"+'\n'+
		"    int bb = col.getBlue();"+'\n'+
		"    if (rr == rr1 && gg == gg1 && bb == bb1) {"+'\n'+
		"        rr = rr2;"+'\n'+
		"        gg = gg2;"+'\n'+
		"        bb = bb2;"+'\n'+
		"    } else if (rr == rr2 && gg == gg2 && bb == bb2) {"+'\n'+
		"        rr = rr1;"+'\n'+
		"        gg = gg1;"+'\n'+
		"        bb = bb1;"+'\n'+
		"    }"+'\n'+
		"    out[ii] = new Color(rr, gg, bb).getRGB();"+'\n'+
		"}"+'\n'+
		"return new Object[] { m0, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    takes a color image and changes dark green (0,64,0) to "+'\n'+
		"    pink (255,139,245), or"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int[] mm = m0;"+'\n'+
		"float[] inBW = i0;"+'\n'+
		"int[] inRGB = i1;"+'\n'+
		"float[] out = new float[inRGB.length];"+'\n'+
		"int[] uni = xjava.utilities.xUnique.getUnique(inRGB);"+'\n'+
		"String str = \"\";"+'\n'+
		"float[] means = new float[uni.length];"+'\n'+
		"for (int jj = 0; jj < uni.length; jj++) {"+'\n'+
		"    int anz = 0;"+'\n'+
		"    for (int ii = 0; ii < inBW.length; ii++) "+'\n'+
		"        if (inRGB[ii] == uni[jj]) {"+'\n'+
		"            means[jj] += inBW[ii];"+'\n'+
		"            anz++;"+'\n'+
		"        }"+'\n'+
		"    means[jj] /= anz;"+'\n'+
		"}"+'\n'+
		"for (int jj = 0; jj < uni.length; jj++) {"+'\n'+
		"    str += \"RGB: \" + uni[jj] + \", BW: \" + means[jj] + \"\\n\";"+'\n'+
		"    for (int ii = 0; ii < inBW.length; ii++) "+'\n'+
		"        if (inRGB[ii] == uni[jj]) "+'\n'+
		"            out[ii] = means[jj];"+'\n'+
		"}"+'\n'+
		"IJ.showMessage(\"Unique values\", str);"+'\n'+
		"return new Object[] { mm, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    takes a gray level image i0 and a color image i1 showing regions "+'\n'+
		"    of segmented phases.  From those images, it calculates and displays "+'\n'+
		"    the mean values for each phase and builds a new image containing "+'\n'+
		"    the phases from i1 with the mean values from i0.  Or "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int max = 255;"+'\n'+
		"int mx = 256;"+'\n'+
		"int my = 200;"+'\n'+
		"float[] out = new float[mx * my];"+'\n'+
		"for (int jj = 0; jj < my; jj++) "+'\n'+
		"    for (int ii = 0; ii < mx; ii++) {"+'\n'+
		"        double px = -2. + (double)ii / 100.;"+'\n'+
		"        double py = -1. + (double)jj / 100.;"+'\n'+
		"    "+'\n'+
		"        double zx = 0.0, zy = 0.0;"+'\n'+
		"        double zx2 = 0.0, zy2 = 0.0;"+'\n'+
		"        int value = 0;"+'\n'+
		"        while (value < max && zx2 + zy2 < 4.0) {"+'\n'+
		"            zy = 2.0 * zx * zy + py;"+'\n'+
		"            zx = zx2 - zy2 + px;"+'\n'+
		"            zx2 = zx * zx;"+'\n'+
		"            zy2 = zy * zy;"+'\n'+
		"            value++;"+'\n'+
		"        }"+'\n'+
		"        out[ii + jj * mx] = 50f * (float)Math.log(value);"+'\n'+
		"    }"+'\n'+
		"return new Object[] { new int[] { mx, my }, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates the famous Mandelbrot fractal!"+'\n'+
		"    \n" + 
		"    The tool also allows to evaluate 3D image volumes. For instance, "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"int mx = 128;"+'\n'+
		"int my = 128;"+'\n'+
		"int mz = 128;"+'\n'+
		"float[] out = new float[mx * my * mz];"+'\n'+
		"for (int kk = 0; kk < mz; kk++) "+'\n'+
		"    for (int jj = 0; jj < my; jj++) "+'\n'+
		"        for (int ii = 0; ii < mx; ii++) {"+'\n'+
		"            if (Math.sqrt(Math.pow(ii - mx / 2, 2) + "+'\n'+
		"                          Math.pow(jj - my / 2, 2) + "+'\n'+
		"                          Math.pow(kk - mz / 2, 2)) < 50) "+'\n'+
		"                out[ii + jj * mx + kk * mx * my] = 255;"+'\n'+
		"        }"+'\n'+
		"return new Object[] { new int[] { mx, my, mz }, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    creates an image containing a spheric mask in the center "+'\n'+
		"    (make sure to check the \"Process entire stack?\" flag).  "+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"float[] out = new float[m0[0] * m0[1] * m0[2]];"+'\n'+
		"int ind = 0;"+'\n'+
		"for (int kk = 0; kk < m0[2]; kk++) "+'\n'+
		"    for (int jj = 0; jj < m0[1]; jj++) "+'\n'+
		"        for (int ii = 0; ii < m0[0]; ii++) {"+'\n'+
		"            if (Math.sqrt(Math.pow(ii - m0[0] / 2, 2) + "+'\n'+
		"                          Math.pow(jj - m0[1] / 2, 2) + "+'\n'+
		"                          Math.pow(kk - m0[2] / 2, 2)) < "+'\n'+
		"                          m0[0] / 2) "+'\n'+
		"                out[ind] = i0[ind];"+'\n'+
		"            ind++;"+'\n'+
		"        }"+'\n'+
		"return new Object[] { m0, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    Takes the image volume i0 and masks out a spheric region around the "+'\n'+
		"    volume center by setting zero in the remaining areas."+'\n'+
		"    \n" + 
		"    For very large image volumes, there is the very nasty and ugly java "+'\n'+
		"    intrinsic problem of allowing maximal array sizes of 2^31 only.  So "+'\n'+
		"    for large volume sizes mx, my, mz one single array might exceed "+'\n'+
		"    2^31.  In order to override this problem, the plugin allows to store "+'\n'+
		"    volumes in an array of arrays instead.  Thus instead of "+'\n'+
		"    vol[mx * my * mz], the volume can be stored in vol[mz][mx * my].  As "+'\n'+
		"    soon as the plugin detects a sequence \"][\" within the code, is "+'\n'+
		"    assumes this storing mode where the code is probably slightly "+'\n'+
		"    embarrassing, but free of "+'\n'+
		"    the 2^31 problem."+'\n'+
		"    \n" + 
		"    The code with the same functionality as the previous example then "+'\n'+
		"    looks like this:"+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"float[][] out = new float[m0[2]][m0[0] * m0[1]];"+'\n'+
		"for (int kk = 0; kk < m0[2]; kk++) {"+'\n'+
		"    int ind = 0;"+'\n'+
		"    for (int jj = 0; jj < m0[1]; jj++) "+'\n'+
		"        for (int ii = 0; ii < m0[0]; ii++) {"+'\n'+
		"            if (Math.sqrt(Math.pow(ii - m0[0] / 2, 2) + "+'\n'+
		"                          Math.pow(jj - m0[1] / 2, 2) + "+'\n'+
		"                          Math.pow(kk - m0[2] / 2, 2)) < "+'\n'+
		"                          m0[0] / 2) "+'\n'+
		"                out[kk][ind] = i0[kk][ind];"+'\n'+
		"            ind++;"+'\n'+
		"        }"+'\n'+
		"}"+'\n'+
		"return new Object[] { m0, out };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    This example performs the same operations as the script before, but "+'\n'+
		"    by representing the volume in a [mz][mx*my] array instead of a "+'\n'+
		"    [mx*my*mz] array."+'\n'+
		"    \n" + 
		"---------------------------------------------------------------------------------------------"+'\n'+
		"String result = \"\";"+'\n'+
		   "int ind = 0;"+'\n'+
		   "for (int jj = 0; jj < m0[0]; jj++) {"+'\n'+
		   "    int num = 0;"+'\n'+
		   "    for (int ii = 0; ii < m0[1]; ii++) if (i0[ind++] > 127) num++;"+'\n'+
		   "    result += (float)num / m0[1] + \"\\n\";"+'\n'+
		   "}"+'\n'+
		   "ij.text.TextWindow tw = "+'\n'+
		   "    new ij.text.TextWindow(\"title\", result, 100, 500);"+'\n'+
		   "return new Object[] { m0, null };"+'\n'+
		"---------------------------------------------------------------------------------------------"+'\n'+
		"    \n" + 
		"    Assumes a binary pore mask image.  It then calculates the porosity "+'\n'+
		"    along the horizontal axis and returns it in a text window."+'\n'+
		"    \n" + 
		"2 - Format for output image: the format of the output image(s) can be "+'\n'+
		"    selected here."+'\n'+
		"3 - Process image data in one single array ([mx*my*mz] instead of "+'\n'+
		"    [mz][mx*my])? usually this parameter is selected automatically and "+'\n'+
		"    defines the mode the image volumes are processed in (if checked "+'\n'+
		"    [mx*my*mz], otherwise [mz][mx*my], for volumes only)."+'\n'+
		"4 - Entire stack processing? valid if operation is to be performed on one "+'\n'+
		"    or more image stacks."+'\n';
	
	/**
	 * ImageJ calls this before run. It records the open images and shows the dialog. Returning
	 * DONE keeps ImageJ from calling run; otherwise the flags declare that the source images are
	 * left unchanged.
	 */
	public int setup(
		String arg, 
		ImagePlus imp)
	{
		// Kept only as a record of the image ImageJ passed in; imp is null when no image is open.
		if (imp != null) imageTitle = imp.getTitle();
		// getIDList returns null when no image is open; an empty array lets the loops below run
		// zero times.
		openImaList = WindowManager.getIDList();
		if (openImaList == null) openImaList = new int[] {};
		
		// All per-image arrays have one slot per ID. Slots for IDs whose image no longer resolves
		// stay null.
		sourcesList = new String[openImaList.length];
		mxyz = new int[openImaList.length][];
		typs = new int[openImaList.length];
		gmas = new float[openImaList.length][][];
		imas = new int[openImaList.length][][];
		stackAvailable = false;
		int cnt = 0;
		for (int ii = 0; ii < openImaList.length; ii++) {
			ImagePlus ima = WindowManager.getImage(openImaList[ii]);
			if (ima != null) {
				// The label is what the dialog shows after the variable name iN.
				sourcesList[cnt++] = getLabel(ima);
				mxyz[ii] = new int[3];
				mxyz[ii][0] = ima.getWidth();
				mxyz[ii][1] = ima.getHeight();
				// getNSlices counts z-slices only, so channels and frames do not enlarge the
				// volume.
				mxyz[ii][2] = ima.getNSlices();
				typs[ii] = ima.getType();
				// Any multi-slice image makes stack processing meaningful.
				if (mxyz[ii][2] > 1) stackAvailable = true;
			}
		}
		if (sourcesList.length == 0) sourcesList = new String[] {};
		
		// A cancelled dialog, a bad number or the no-image case, where showDialog has already run
		// the calculation itself, all end the filter here.
		if (!showDialog(imp)) return DONE;
		// DOES_STACKS, added below, makes ImageJ call run once per slice; run computes only on the
		// first call.
		int flags = NO_CHANGES + NO_UNDO + DOES_ALL;
		return processStack ? flags + DOES_STACKS : flags;
	} // setup

	/** Returns a label for the image: directory and title, or title and image properties. */
	private static String getLabel(
		ImagePlus image)
	{
		// A null image gives a null label instead of a string.
		if (image == null) return null;
		String label = "";
		// Images read from disk are labelled with their directory (backslashes turned into
		// slashes) followed by the title, e.g. "C:\data\" and "a.tif" give "C:/data/a.tif".
		if (image.getOriginalFileInfo() != null) {
			if (image.getOriginalFileInfo() != null && image.getOriginalFileInfo().directory != null) {
				label += image.getOriginalFileInfo().directory.replace('\\', '/');
			}
			// The title is appended only when the path does not already contain it or the path is
			// blank.
			if (label.indexOf(image.getTitle()) < 0 || label.trim().length() == 0) {
				label += image.getTitle();
			}
		} else if (image.getImage() == null || image.getFileInfo() == null) {
			// Images without pixel data or file info get title, size, type, channel and frame
			// counts, e.g. "blobs 256 x 254 x 1, 0, 1, 1".
			label += image.getTitle() + " " + image.getWidth() + " x " + 
			image.getHeight() + " x " + image.getNSlices() + ", " + 
			image.getType() + ", " + image.getNChannels() + ", " + 
			image.getNFrames();
		} else {
			// Otherwise the current file info supplies the directory, with the same title rule as
			// above.
			if (image.getFileInfo().directory != null) {
				label += image.getFileInfo().directory.replace('\\', '/');
			}
			if (label.indexOf(image.getTitle()) < 0 || label.trim().length() == 0) {
				label += image.getTitle();
			}
		}
		return label;
	} // getLabel
	
	// Processing, run() is called for each slice; the calculation is done on the first call.
	public void run(
		ImageProcessor ip)
	{
		// Input release (or just leave with the stack already calculated)
		if (abbruch) return;
		
		// The timer's ticks arrive on the Swing event thread while the calculation continues here.
		monitor = new Timer(100, this);
		monitor.start();
		
		// Forcing one slice per image makes imageInput read only the current slice and keeps
		// omxyz[2] at 1.
		if (!processStack) {
			for (int ii = 0; ii < mxyz.length; ii++) mxyz[ii][2] = 1;
		}
		// stackID is 0 only on the first call. The whole stack is computed then, and later
		// per-slice calls skip to the counter.
		if (stackID == 0) {
			// Input

			IJ.showStatus("Image calculator...");
			// Progress starts at 0 and reaches 10 once the input arrays are filled.
			IJ.showProgress(0, 100);
			// Element-wise maximum over used images, e.g. 512x512x1 and 256x600x1 give 512x600x1.
			omxyz = new int[3];
			for (int ii = 0; ii < mxyz.length; ii++) {
				// Plain substring search, so mentioning i10 also counts as mentioning i1. An image
				// whose name is absent gets a null size and is skipped from here on.
				if (operations.indexOf("i" + ii) < 0) {
					mxyz[ii] = null;
				} else {
					for (int jj = 0; jj < 3; jj++) {
						if (mxyz[ii][jj] > omxyz[jj]) omxyz[jj] = mxyz[ii][jj];
					}
				}
			}
			// Must follow the nulling above, since imageInput reads only images whose mxyz entry
			// is still set.
			imageInput();
			IJ.showProgress(10, 100);
			
			// Operation
			boolean chyb = 
				(operations.indexOf('[') < 0) ?
				operationPixel() :
				operationFull();
			// Stops on a reported error, or when the script returned no pixel array, e.g. a script
			// that only shows a message and returns {m0, null}.
			if (chyb || (ogima == null && oiima == null)) {
				monitor.stop();
				IJ.showProgress(100, 100);
				// The per-slice calls that follow return at their first line.
				abbruch = true;
				return;
			}
			
			// Output
			imageOutput();
			IJ.showStatus("");
			IJ.showProgress(100, 100);
		}
		// Counts the calls so only the first one computes.
		stackID++;
		
		monitor.stop();
	} // run

	// Enables or disables the single array checkbox depending on stack processing
	private static class EnableDisableThread
	extends Thread
	{
		/**
		 * Copies of the dialog state taken in the constructor. run reads these, not the
		 * calculator's fields.
		 */
		private boolean stackAvailable = false;
		private boolean processStack = false;
		private GenericDialog gd;
		private final xImage_Calculator calculator;
		public EnableDisableThread(
			xImage_Calculator calculator,
			boolean stackAvailable, 
			boolean processStack, 
			GenericDialog gd)
		{
			this.calculator = calculator;
			this.stackAvailable = stackAvailable;
			this.processStack = processStack;
			this.gd = gd;
		}
		public void run() {
			// Checkbox 0 is the single-array box, the first checkbox added in showDialog.
			java.util.Vector checkboxes = gd.getCheckboxes();
			// Nothing changes when no open image is a stack.
			if (stackAvailable) {
				// The single-array box is enabled only while stack processing is on. Otherwise it
				// is unchecked, unless a macro runs, and then disabled.
				if (processStack) {
					((java.awt.Checkbox)checkboxes.elementAt(0)).setEnabled(true);
				} else {
					// Deactivate
					if (!ij.IJ.macroRunning()) 
							((java.awt.Checkbox)checkboxes.elementAt(0)).setState(false);
					((java.awt.Checkbox)checkboxes.elementAt(0)).setEnabled(false);
				}
			}
		} // run
	} // class EnableDisableThread

	/**
	 * Loads every used image into gmas (gray) or imas (RGB), with one array of width*height values
	 * per slice, in stack order.
	 */
	public void imageInput()
	{
		for (int ii = 0; ii < openImaList.length; ii++) {
			ImagePlus ima = WindowManager.getImage(openImaList[ii]);
			// Skips closed images and those run marked as unused.
			if (ima != null && mxyz[ii] != null) {
				int typ = ima.getType();
				int channels = ima.getProcessor().getNChannels();
				// Without stack processing, the slice currently shown is the one read.
				int stacknumb = ima.getCurrentSlice();
				// Pixels per slice for this image, as recorded in setup.
				int len = mxyz[ii][0] * mxyz[ii][1];

				// Create output arrays
				if (typ != ImagePlus.COLOR_RGB) {
					gmas[ii] = new float[mxyz[ii][2]][len];
				} else {
					imas[ii] = new int[mxyz[ii][2]][len];
				}
				
				for (int jj = 0; jj < mxyz[ii][2]; jj++) {
					ImageProcessor ip;
					if (processStack) {
						// ImageStack slices are numbered from 1, so slice jj of the array is stack
						// slice jj + 1.
						ip = ima.getStack().getProcessor(jj + 1);
					} else {
						ip = ima.getStack().getProcessor(stacknumb);
					}
					// crop() returns a new processor limited to the ROI rectangle; without an ROI
					// this is the whole slice.
					ip = ip.crop();
					
					// Copying arrays
					switch (typ) {
					// Java bytes are signed, so -128..-1 is shifted by 256, e.g. byte -1 becomes
					// 255. Indexed-color images are read as palette indices.
					case ImagePlus.GRAY8: // byte -128..127 replaced by 0..255
					case ImagePlus.COLOR_256: // byte -128..127 replaced by 0..255
						byte[] by = (byte[])ip.getPixelsCopy();
						for (int kk = 0; kk < len; kk++) {
							float val;
							if (by[kk] >= 0) val = by[kk];
							else val = 256 + by[kk];
							gmas[ii][jj][kk] = val;
						}
						break;
					// Same unsigned mapping for 16 bit: short -1 becomes 65535.
					case ImagePlus.GRAY16: // short -32768..32767 replaced by 0..65535
						short[] sh = (short[])ip.getPixelsCopy();
						for (int kk = 0; kk < len; kk++) {
							float val = sh[kk];
							if (val < 0) val = 65536f + val;
							gmas[ii][jj][kk] = val;
						}
						break;
					case ImagePlus.GRAY32:
						float[] fl = (float[])ip.getPixelsCopy();
						// Float pixels need no conversion; the copied array is kept as the slice.
						gmas[ii][jj] = fl;
						break;
					case ImagePlus.COLOR_RGB:
						// Packed RGB ints, alpha included, copied value by value.
						int[] in = (int[])ip.getPixelsCopy();
						for (int kk = 0; kk < len; kk++) imas[ii][jj][kk] = in[kk];
						break;
					} // switch
				} // for jj
			}
		} // for ii
	} // imageInput

	// Pixelwise operation
	private boolean operationPixel()
	{
		// Variable names: iN for each used image in index order, then x, y, z, mx, my, mz. Every
		// argument array passed to evaluate must follow exactly this order.
		String[] tops = new String[mxyz.length];
		int cnt = 0;
		for (int ii = 0; ii < mxyz.length; ii++) {
			if (mxyz[ii] != null) tops[cnt++] = "i" + ii;
		}
		String[] var = new String[cnt + 6];
		System.arraycopy(tops, 0, var, 0, cnt);
		var[cnt + 0] = "x";
		var[cnt + 1] = "y";
		var[cnt + 2] = "z";
		var[cnt + 3] = "mx";
		var[cnt + 4] = "my";
		var[cnt + 5] = "mz";
		Class[] typ = new Class[cnt + 6];
		// Image values reach the expression as double; coordinates and sizes as int.
		for (int ii = 0; ii < cnt; ii++) typ[ii] = double.class;
		for (int ii = cnt; ii < cnt + 6; ii++) typ[ii] = int.class;
		ExpressionEvaluator ee = null;
		try {
			// Janino compiles the expression once into a method returning double. A syntax error
			// is reported here, and true tells run to stop.
			ee = new ExpressionEvaluator(operations, double.class, var, typ, new Class[0], getClass().getClassLoader());
		} catch (Exception e) {
			IJ.showMessage("Operation Error", "Problem in operation string\n" + operations + "\n" + e);
			return true;
		}
		
		try {
			// Gray output (byte, short or float format): each pixel's result is stored as float,
			// and imageOutput clamps it later.
			if (numbitsBidI[numbitsBidIndex] != 4) {
				// Floats as output?
				Object[] arr = new Object[cnt + 6];
				ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
				// The size variables mx, my, mz are constant for the run, so they are boxed once;
				// x, y, z are replaced at each loop level.
				arr[cnt + 3] = new Integer(omxyz[0]);
				arr[cnt + 4] = new Integer(omxyz[1]);
				arr[cnt + 5] = new Integer(omxyz[2]);
				for (int kk = 0; kk < omxyz[2]; kk++) {
					int pix = 0;
					arr[cnt + 2] = new Integer(kk);
					for (int jj = 0; jj < omxyz[1]; jj++) {
						// One tick per output row for the progress display.
						stageCounter++;
						arr[cnt + 1] = new Integer(jj);
						for (int ii = 0; ii < omxyz[0]; ii++) {
							arr[cnt + 0] = new Integer(ii);
							int pos = 0;
							for (int ll = 0; ll < mxyz.length; ll++) {
								if (mxyz[ll] != null) {
									// An image smaller than the output contributes 0 outside its
									// own extent.
									if (ii < mxyz[ll][0] && jj < mxyz[ll][1] && kk < mxyz[ll][2]) {
										// Index within one slice of this image, using the image's
										// own width, not the output width.
										int ind = ii + jj * mxyz[ll][0];
										if (typs[ll] != ImagePlus.COLOR_RGB) {
											arr[pos++] = new Double((double)gmas[ll][kk][ind]);
										} else {
											// An RGB input in gray mode becomes its HSB brightness
											// times 255, which is the largest channel, e.g. (255,
											// 0, 0) gives 255.
											Color col = new Color(imas[ll][kk][ind]);
											float[] col2 = Color.RGBtoHSB(col.getRed(), col.getGreen(), col.getBlue(), null);
											arr[pos++] = new Double(255. * col2[2]);
										}
									} else {
										arr[pos++] = new Double(0.);
									}
								}
							} // for ll
							// Result cast to float without clamping; the range is handled in
							// imageOutput.
							ogima[kk][pix++] = (float)((Double)ee.evaluate(arr)).doubleValue();
						} // for ii
					} // for jj
				} // for kk
			} else {
				// Choice 3: one expression sees packed RGB ints for color inputs and rounded
				// values for gray inputs. Its rounded result is taken as a packed color, e.g.
				// Color.red.getRGB() is -65536.
				if (numbitsBidIndex == 3) {
					// Ints as output (same operation for r, g, b)
					Object[] arr = new Object[cnt + 6];
					oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
					arr[cnt + 3] = new Integer(omxyz[0]);
					arr[cnt + 4] = new Integer(omxyz[1]);
					arr[cnt + 5] = new Integer(omxyz[2]);
					for (int kk = 0; kk < omxyz[2]; kk++) {
						int pix = 0;
						arr[cnt + 2] = new Integer(kk);
						for (int jj = 0; jj < omxyz[1]; jj++) {
							stageCounter++;
							arr[cnt + 1] = new Integer(jj);
							for (int ii = 0; ii < omxyz[0]; ii++) {
								arr[cnt + 0] = new Integer(ii);
								int pos = 0;
								for (int ll = 0; ll < mxyz.length; ll++) {
									if (mxyz[ll] != null) {
										double val;
										if (ii < mxyz[ll][0] && jj < mxyz[ll][1] && kk < mxyz[ll][2]) {
											int ind = ii + jj * mxyz[ll][0];
											if (typs[ll] != ImagePlus.COLOR_RGB) {
												val = Math.round(gmas[ll][kk][ind]); // gray values
											} else {
												// The packed value includes alpha, so opaque pure
												// red arrives as -65536.0.
												val = imas[ll][kk][ind]; // colors
											}
										} else {
											val = 0.;
										}
										arr[pos++] = new Double(val);
									}
								} // for ll
								// Rounded to the nearest int and stored as the pixel's packed
								// color.
								oiima[kk][pix++] = (int)Math.round(((Double)ee.evaluate(arr)).doubleValue());
							} // for ii
						} // for jj
					} // for kk
				} else if (numbitsBidIndex == 4) {
					// Ints as output (separate operation for r, g, b)
					Object[] armr = new Object[cnt + 6];
					Object[] armg = new Object[cnt + 6];
					Object[] armb = new Object[cnt + 6];
					oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
					armr[cnt + 3] = new Integer(omxyz[0]);
					armr[cnt + 4] = new Integer(omxyz[1]);
					armr[cnt + 5] = new Integer(omxyz[2]);
					armg[cnt + 3] = new Integer(omxyz[0]);
					armg[cnt + 4] = new Integer(omxyz[1]);
					armg[cnt + 5] = new Integer(omxyz[2]);
					armb[cnt + 3] = new Integer(omxyz[0]);
					armb[cnt + 4] = new Integer(omxyz[1]);
					armb[cnt + 5] = new Integer(omxyz[2]);
					for (int kk = 0; kk < omxyz[2]; kk++) {
						int pix = 0;
						// One boxed coordinate is shared by the three argument arrays, since only
						// the image values differ between them.
						Integer num = new Integer(kk);
						armr[cnt + 2] = num;
						armg[cnt + 2] = num;
						armb[cnt + 2] = num;
						for (int jj = 0; jj < omxyz[1]; jj++) {
							stageCounter++;
							num = new Integer(jj);
							armr[cnt + 1] = num;
							armg[cnt + 1] = num;
							armb[cnt + 1] = num;
							for (int ii = 0; ii < omxyz[0]; ii++) {
								num = new Integer(ii);
								armr[cnt + 0] = num;
								armg[cnt + 0] = num;
								armb[cnt + 0] = num;
								int pos = 0;
								for (int ll = 0; ll < mxyz.length; ll++) {
									if (mxyz[ll] != null) {
										double red, green, blue;
										if (ii < mxyz[ll][0] && jj < mxyz[ll][1] && kk < mxyz[ll][2]) {
											int ind = ii + jj * mxyz[ll][0];
											if (typs[ll] != ImagePlus.COLOR_RGB) {
												red = green = blue = Math.round(gmas[ll][kk][ind]); // gray values
											} else {
												Color zb = new Color(imas[ll][kk][ind]); // colors
												red = zb.getRed();
												green = zb.getGreen();
												blue = zb.getBlue();
											}
										} else {
											red = green = blue = 0.;
										}
										// All three arrays use the same position pos, so iN lines
										// up across channels.
										armr[pos] = new Double(red);
										armg[pos] = new Double(green);
										armb[pos++] = new Double(blue);
									} // mxyz[ll] != null
								} // for ll
								// Each channel result is rounded and clamped to 0..255, e.g. 300
								// becomes 255 and -5 becomes 0, before packing with Color.
								int red = (int)Math.round(((Double)ee.evaluate(armr)).doubleValue());
								if (red < 0) red = 0;
								if (red > 255) red = 255;
								int green = (int)Math.round(((Double)ee.evaluate(armg)).doubleValue());
								if (green < 0) green = 0;
								if (green > 255) green = 255;
								int blue = (int)Math.round(((Double)ee.evaluate(armb)).doubleValue());
								if (blue < 0) blue = 0;
								if (blue > 255) blue = 255;
								oiima[kk][pix++] = new Color(red, green, blue).getRGB();
							} // for ii
						} // for jj
					} // for kk
				} // numbitsBidIndex
			} // else
		} catch (Exception e) {
			// Exceptions thrown while evaluating, such as an array index out of range in the
			// expression, are reported, and true stops run.
			IJ.showMessage("Operation Error", "Problem in operation string\n" + operations + ":\n" + e);
			return true;
		} // try/catch
		// False means the output array is filled.
		return false;
	} // operationPixel

	private boolean operationFull()
	{
		// Check for array of arrays (2^31 is too large)
		if (operations.indexOf("][") < 0) {
			// Without "][" in the code the user script expects flat arrays. Every multi-slice
			// input is joined into one array in slice order, index x + y*mx + z*mx*my. With "]["
			// it expects one array per slice. The static flag keeps this choice for the next dialog.
			oneArray = true;
			if (gmas != null) {
				// Copying arrays
				for (int ii = 0; ii < gmas.length; ii++) {
					// Only multi-slice inputs need joining; a single slice is already the flat
					// array at gmas[ii][0].
					if (gmas[ii] != null && gmas[ii].length > 1) {
						// The size is computed in long so a volume beyond the int array limit can
						// be detected, e.g. 2048x2048x600 gives 2,516,582,400.
						long l = (long)mxyz[ii][0] * mxyz[ii][1] * mxyz[ii][2];
						if (l >= Integer.MAX_VALUE)
								IJ.showMessage("Operation Error", "error operationFull:\n array too large, change \n" +
								"single array to an array of arrays \n" +
								"([mz][mx*my] instead of [mx*my*mz]) " + l);
						// The flat array is filled slice by slice, so voxel (x, y, z) lands at x +
						// y*mx + z*mx*my.
						float[] copy = new float[mxyz[ii][0] * mxyz[ii][1] * mxyz[ii][2]];
						int kk = 0;
						for (int jj = 0; jj < gmas[ii].length; jj++) {
							for (int nn = 0; nn < gmas[ii][jj].length; nn++) {
								copy[kk++] = gmas[ii][jj][nn];
							}
						}
						// A one-element wrapper keeps the float[][] type, so gmas[ii][0] is the
						// whole volume.
						gmas[ii] = new float[][] { copy };
					}
				} // for ii
			} // gmas != null
			
			if (imas != null) {
				// Copying arrays
				for (int ii = 0; ii < imas.length; ii++) {
					// Same joining for RGB inputs.
					if (imas[ii] != null && imas[ii].length > 1) {
						long l = (long)mxyz[ii][0] * mxyz[ii][1] * mxyz[ii][2];
						if (l >= Integer.MAX_VALUE)
								IJ.showMessage("Operation Error", "error operationFull:\n array too large, change \n" +
								"single array to an array of arrays \n" +
								"([mz][mx*my] instead of [mx*my*mz]) " + l);
						int[] copy = new int[mxyz[ii][0] * mxyz[ii][1] * mxyz[ii][2]];
						int kk = 0;
						for (int jj = 0; jj < imas[ii].length; jj++) {
							for (int nn = 0; nn < imas[ii][jj].length; nn++) {
								copy[kk++] = imas[ii][jj][nn];
							}
						}
						imas[ii] = new int[][] { copy };
					}
				} // for ii
			} // imas != null
		} else oneArray = false;
		
		// om2 is the slice count, defaulting to 1, used only in the progress denominator.
		int om2 = 1;
		if (omxyz.length > 2) om2 = omxyz[2];
		// Progress is set to 10 percent of the same rows-times-slices total that actionPerformed
		// divides by, e.g. 0.1 * 600 * 1 = 60.
		stageCounter = (int)Math.round(0.1 * (omxyz[1] * om2));
		
		// Arguments are collected in pairs, size mN then pixels iN, for each used image. Their
		// types feed getMethod, and their declarations build the parameter list text.
		Object[] argv = new Object[2 * mxyz.length];
		Class[] typ = new Class[2 * mxyz.length];
		String text = "";
		int cnt = 0;
		for (int ii = 0; ii < mxyz.length; ii++) {
			if (mxyz[ii] != null) {
				argv[cnt] = mxyz[ii];
				typ[cnt++] = int[].class;
				text += "int[] m" + ii + ", ";
				// Gray images are passed as float arrays, RGB as int arrays, flat or per slice
				// according to oneArray, e.g. "int[] m0, float[] i0, int[] m2, int[][] i2".
				if (gmas[ii] != null) {
					if (oneArray) {
						argv[cnt] = gmas[ii][0];
						typ[cnt++] = float[].class;
						text += "float[] i" + ii + ", ";
					} else {
						argv[cnt] = gmas[ii];
						typ[cnt++] = float[][].class;
						text += "float[][] i" + ii + ", ";
					}
				} else if (imas[ii] != null) {
					if (oneArray) {
						argv[cnt] = imas[ii][0];
						typ[cnt++] = int[].class;
						text += "int[] i" + ii + ", ";
					} else {
						argv[cnt] = imas[ii];
						typ[cnt++] = int[][].class;
						text += "int[][] i" + ii + ", ";
					}
				}
			}
		}
		// Trimmed to the filled length so getMethod receives exactly one class per declared
		// parameter.
		Object[] argu = new Object[cnt];
		System.arraycopy(argv, 0, argu, 0, cnt);
		argv = argu;
		Class[] arty = new Class[cnt];
		System.arraycopy(typ, 0, arty, 0, cnt);
		typ = arty;
		// Drops the trailing ", " of the last declaration.
		if (text.length() > 2) text = text.substring(0, text.length() - 2);
		
		// A class body with imports for Color and IJ and one public static eval method. The user
		// text is its body and must return Object[] {size, pixels}.
		String body = 
				"import java.awt.Color;"+'\n'+
				"import ij.IJ;"+'\n'+
				"public static Object[] eval(" + text.trim() + ") {"+'\n'+ 
				operations +
				"} // eval";
				
		// 30 percent once the source is assembled.
		stageCounter = (int)Math.round(0.3 * (omxyz[1] * om2));
		String message = "";
		try {
			// Names the current step for the error dialog below.
			message = "instanciating ClassBodyEvaluator";
			// Janino compiles the class body and loads it with this plugin's class loader, so
			// ImageJ classes in the script resolve.
			ClassBodyEvaluator cbe = new ClassBodyEvaluator(new org.codehaus.janino.Scanner(null, new java.io.StringReader(body)), getClass().getClassLoader());
			Class cls = cbe.getClazz();
			
			message = "in getMethod(...)";
			// Looked up by exact parameter types, matching the declarations written into the body.
			Method m = cls.getMethod("eval", typ);
			
			message = "in invoking method with invoke(...)";
			// eval is static, so the receiver is null.
			Object[] result = (Object[])m.invoke(null, argv);

			message = "in evaluating function output";
			if (result != null) {
				// A returned size replaces omxyz, which lets scripts create images of any size
				// with no inputs. A null size keeps the input maximum.
				if (result[0] != null) omxyz = (int[])result[0];
				if (result[1] != null) {
					// A float[][] with one row per slice is used as is. Otherwise its first row is
					// read sequentially into omxyz[2] slices, e.g. {float[1][mx*my*mz]}.
					if (result[1] instanceof float[][]) {
						if (((float[][])result[1]).length == omxyz[2]) {
							ogima = (float[][])result[1];
						} else {
							// Copying arrays
							ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
							int kk = 0;
							for (int jj = 0; jj < omxyz[2]; jj++) {
								for (int nn = 0; nn < omxyz[0] * omxyz[1]; nn++) {
									ogima[jj][nn] = ((float[][])result[1])[0][kk++];
								}
							}
						}
					} else if (result[1] instanceof float[]) {
						// A flat float array with a three-element size is used directly for one
						// slice, or cut into omxyz[2] slices of omxyz[0]*omxyz[1] values.
						if (omxyz.length > 2) {
							if (omxyz[2] == 1) {
								ogima = new float[][] { (float[])result[1] };
							} else {
								// Copying arrays
								ogima = new float[omxyz[2]][omxyz[0] * omxyz[1]];
								int kk = 0;
								for (int jj = 0; jj < omxyz[2]; jj++) {
									for (int nn = 0; nn < omxyz[0] * omxyz[1]; nn++) {
										ogima[jj][nn] = ((float[])result[1])[kk++];
									}
								}
							}
						} else {
							// A two-element size such as {256, 200} means one 2D slice.
							ogima = new float[][] { (float[])result[1] };
						}
					} else if (result[1] instanceof int[][]) {
						// RGB results follow the same rules as the float cases above.
						if (((int[][])result[1]).length == omxyz[2]) {
							oiima = (int[][])result[1];
						} else {
							// Copying arrays
							oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
							int kk = 0;
							for (int jj = 0; jj < omxyz[2]; jj++) {
								for (int nn = 0; nn < omxyz[0] * omxyz[1]; nn++) {
									oiima[jj][nn] = ((int[][])result[1])[0][kk++];
								}
							}
						}
					} else if (result[1] instanceof int[]) {
						// Flat int results are split into slices exactly like flat floats.
						if (omxyz.length > 2) {
							if (omxyz[2] == 1) {
								oiima = new int[][] { (int[])result[1] };
							} else {
								// Copying arrays
								oiima = new int[omxyz[2]][omxyz[0] * omxyz[1]];
								int kk = 0;
								for (int jj = 0; jj < omxyz[2]; jj++) {
									for (int nn = 0; nn < omxyz[0] * omxyz[1]; nn++) {
										oiima[jj][nn] = ((int[])result[1])[kk++];
									}
								}
							}
						} else {
							oiima = new int[][] { (int[])result[1] };
						}
					}
				}
			}
		} catch (Exception e) { 
			// Number the lines of the operation string for the error message
			int ziff = 2;
			// Each user line gets a running number plus eight spaces, starting at 2, e.g. "a;\nb;"
			// becomes "2        a;\n3        b;".
			String numb = (ziff++) + "        ";
			String ops = operations;
			while (ops.indexOf("\n") >= 0) {
				numb += (ops.substring(0, ops.indexOf("\n") + 1) + ((ziff++) + "        "));
				ops = ops.substring(ops.indexOf("\n") + 1);
			}
			if (ops.trim().length() > 0) {
				numb += ops;
			} else {
				// When the text ends with a newline, the number already appended after it is cut
				// off again, e.g. "a;\n" gives "2        a;\n".
				numb = numb.substring(0, numb.length() - new String("" + (ziff - 1) + "        ").length());
			}
					
			// Wrap the exception message about every 100 characters
			String msg = "" + e;
			// Every 100 characters, a newline is inserted before the next space. po counts in the
			// string that already holds the earlier newlines.
			int po = 100;
			int ka;
			while (po < msg.length()) {
				ka = msg.substring(po).indexOf(' ');
				msg = msg.substring(0, po + ka) + "\n" + msg.substring(po + ka);
				po += 100;
			}
			// The dialog names the failed step, the numbered script and the wrapped exception.
			IJ.showMessage("Operation Error", "Problem " + message + "\n" + 
					"for operation string\n" + " \n" + 
					numb + "\n \n" + "Message:\n" + msg);
		}
		
		// 90 percent once the script has returned.
		stageCounter = (int)Math.round(0.9 * (omxyz[1] * om2));
		// Errors are shown here by dialog; run then stops because the output arrays stay null.
		return false;
	} // operationFull
	
	/**
	 * Builds one processor per output slice in the chosen format and shows a stack or one window
	 * per slice.
	 */
	public void imageOutput() {
		int cnt = 0;
		// The slice count comes from the array that matches the chosen format. If a script
		// returned int[] while a gray format is chosen, cnt stays 0 and nothing is shown.
		if (numbitsBidI[numbitsBidIndex] != 4 && ogima != null) {
			cnt = ogima.length;
		} else if (numbitsBidI[numbitsBidIndex] == 4 && oiima != null) {
			cnt = oiima.length;
		}
		// Set standard color model.
		ColorModel cm = makeDefaultColorModel();
		// Pixels per output slice; every slice array must be this long.
		int len = omxyz[0] * omxyz[1];
		for (int kk = 0; kk < cnt; kk++) {
			ImageProcessor ip = null;
			// Creating image
			switch (numbitsBidI[numbitsBidIndex]) {
			case 0:
				byte[] by = new byte[len];
				for (int jj = 0; jj < len; jj++) {
					// Rounded and clamped to 0..255, then stored signed, e.g. 200 becomes -56,
					// which ImageJ reads as 200.
					double val =  Math.round(ogima[kk][jj]);
					if (val < 0) val = 0;
					else if (val > 255) val = 255;
					if (val >= 128) val = -256 + val;
					by[jj] = (byte)val;
				}
				ip = new ByteProcessor(omxyz[0], omxyz[1], by, cm);
				break;
			case 1:
				short[] sh = new short[len];
				for (int jj = 0; jj < len; jj++) {
					double val =  Math.round(ogima[kk][jj]);
					if (val < 0) val = 0;
					else if (val > 65535) val = 65535;
					// After clamping to 0..65535, values above 32767 are stored as their signed
					// form, so 40000 becomes -25536.
					if (val > 32767) val = -65536 + val;
					sh[jj] = (short)val;
				}
				// The stored negatives are read back as unsigned 16-bit values.
				ip = new ShortProcessor(omxyz[0], omxyz[1], sh, cm);
				break;
			case 2:
				float[] fl = new float[len];
				// The slice array itself becomes the processor's pixels, so float output keeps its
				// values with no rounding or clamping.
				fl = ogima[kk];
				ip = new FloatProcessor(omxyz[0], omxyz[1], fl, cm);
				break;
			case 4:
				int[] in = new int[len];
				in = oiima[kk];
				// Packed RGB values are used as they are; ColorProcessor takes no color model.
				ip = new ColorProcessor(omxyz[0], omxyz[1], in);
				break;
			} // switch typ
				
			// Both titles are lowercased and numbered so they differ from open windows.
			String ttl = checkForImageName("Image Calculator");
			String ttl2 = checkForImageName(title);
			ImagePlus ima = WindowManager.getCurrentImage();
			// In stack mode, slices are collected as calc0, calc1, ... and shown together after
			// the last one.
			if (processStack) {
				if (nstack == null) {
					// The stack takes the color model of the first slice's processor.
					nstack = new ImageStack(omxyz[0], omxyz[1], ip.getColorModel());
				}
				String slice = "calc" + kk;
				nstack.addSlice(slice, ip);
				if (kk + 1 == cnt) {
					ImageProcessor ip2 = null;
					switch (numbitsBidI[numbitsBidIndex]) {
					case 0: ip2 = new ByteProcessor(omxyz[0], omxyz[1]);
						break;
					case 1: ip2 = new ShortProcessor(omxyz[0], omxyz[1]);
						break;
					case 2: ip2 = new FloatProcessor(omxyz[0], omxyz[1]);
						break;
					case 4: ip2 = new ColorProcessor(omxyz[0], omxyz[1]);
						break;
					} // switch typ
					// A blank processor of the output type creates the ImagePlus; setStack then
					// replaces its content and title with the collected stack.
					ImagePlus nima = new ImagePlus(ttl, ip2);
					nima.setStack(ttl2, nstack);
					nima.show();
				}
			} else {
				// Without stack processing, each output slice opens its own window.
				ImagePlus nima = new ImagePlus(ttl2, ip);
				nima.show();
			}
		} // for kk
	} // imageOutput

    /**
     * Returns the lowercased name, with a number appended when open titles start with it. Each
     * matching title adds one to the count. A purely numeric suffix first raises the count to that
     * number, e.g. "image calculator5" gives "image calculator 6".
     */
    private static String checkForImageName(String in){
        in = in.toLowerCase();
        int[] nummerS = WindowManager.getIDList();
        int num = 0;
        
        if (nummerS!=null) {
            for (int jj = 0; jj<nummerS.length; jj++){
                ImagePlus ima = WindowManager.getImage(nummerS[jj]);
                // The comparison ignores case because both sides are lowercased.
                String str = ima.getTitle().toLowerCase();
                if (str.indexOf(in) == 0) {
                    str = str.substring(in.length());
                    if (str.length()>0) {
                        try {
                            // Suffixes that are not a plain integer throw and are ignored, but
                            // still count through num++ below.
                            Integer inte = new Integer(str);
                            int anz = inte.intValue();
                            num = anz > num ? anz : num;
                        } catch (Exception e) {};
                    }
                    num++;
                }
            }
        }
        // With no matching title the lowercased name is returned unnumbered.
        if (num <= 0) return in;
        else return in + " " + num;
    } // checkForImageName

    /**
     * Identity gray table: index i maps to (i, i, i) for all 256 entries.
     */
    private static ColorModel makeDefaultColorModel()
    {
        byte[] reds = new byte[256];
        byte[] greens = new byte[256];
        byte[] blues = new byte[256];
        // The byte cast wraps 128..255 to negative values, which IndexColorModel reads as
        // unsigned.
        for (int i=0; i<256; i++) reds[i]=greens[i]=blues[i]=(byte)i;
        return new IndexColorModel(8, 256, reds, greens, blues);
    }
    
    private boolean showDialog(
		ImagePlus imp)
	{
		String title = "Image calculator";
		// Interactive use gets the plugin's non-blocking dialog. While the macro recorder is on or
		// a macro runs, a standard GenericDialog is used.
		if (!(Recorder.record || IJ.macroRunning())){
			gd = new xNonBlockingGenericDialog(title);
			} else{
        		gd = new GenericDialog(title);}
		gd.addMessage("Possible variables for operations on any open images:");
		String text = "";
		// One line per open image pairs the variable name iN with its label.
		for (int ii = 0; ii < sourcesList.length; ii++) {
			text += "i" + ii + "    " + sourcesList[ii] + "\n";
		}
		gd.addMessage(text);
		gd.addMessage("Operations for the image calculator (java syntax):");
		// The text area starts with the static operations from the last run.
		gd.addTextAreas(operations, null, 30, 60);
		gd.addChoice("Format for output image", numbitsBid, numbitsBid[numbitsBidIndex]);
		// Checkbox 0, disabled at first; operationFull also sets its value from the presence of
		// "][".
		gd.addCheckbox("Process image data in one single array ([mx*my*mz] instead of [mz][mx*my])?", oneArray);
		java.util.Vector checkboxes = gd.getCheckboxes();
		((java.awt.Checkbox)checkboxes.
			elementAt(0)).setEnabled(false);

		java.util.Vector fields = gd.getNumericFields();
		// Checkbox 1; dialogItemChanged enables checkbox 0 only while this one is checked.
		gd.addCheckbox("Entire stack processing?", processStack);
		// Help
		hlp = new xImageJhelp(gd, hlpText);
		hlp.createHelpButton();
	
		// Parameters are read back only in dialogItemChanged, not after showDialog returns.
		gd.addDialogListener(this);
		gd.showDialog();
		if (gd.wasCanceled()) return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		// Registering the class keeps ImageJ from reloading it, so the static parameters survive
		// to the next call.
		IJ.register(this.getClass());
		// With no image open, run is called here so scripts can create images. Returning false
		// then makes setup return DONE.
		if (openImaList.length == 0) {
			run(null);
			return false;
		}

		return true;
	} // showDialog

    /**
     * GenericDialog returns values in the order they were added within each kind: checkboxes
     * (single array, then stack), then the text area, then the choice.
     */
    public boolean dialogItemChanged(
		GenericDialog gd, 
		java.awt.AWTEvent e) 
	{
		oneArray = gd.getNextBoolean();
		processStack = gd.getNextBoolean();
		operations = gd.getNextText();
		numbitsBidIndex = gd.getNextChoiceIndex();

		// Only a change of the stack checkbox (checkbox 1) toggles whether the single-array
		// checkbox can be used; macros skip this.
		if (e != null && !IJ.macroRunning()) {
			java.util.Vector checkboxes = gd.getCheckboxes();
			if (e.getID() == java.awt.event.ItemEvent.ITEM_STATE_CHANGED && 
					(java.awt.Checkbox)checkboxes.elementAt(1) == e.getSource()) {
				if (processStack) {
					((java.awt.Checkbox)checkboxes.
							elementAt(0)).setEnabled(true);
				} else {
					// Deactivate
					((java.awt.Checkbox)checkboxes.
							elementAt(0)).setEnabled(false);
				}
			}
		}
		// True accepts every input; errors in the operations text surface only when it is
		// compiled.
		return true;
	} // dialogItemChanged
	
	/**
	 * Progress in percent is 100 * stageCounter / (rows * slices), e.g. 300 rows done of a
	 * 512x600x1 output gives 50.
	 */
	public void actionPerformed(
		ActionEvent e) 
	{
		// Only the progress timer's events are handled.
		if (e.getSource() == monitor) {
			String msg = "";
			int om2 = 1;
			// om2 falls back to 1 so the denominator covers 2D output.
			if (omxyz.length > 2) om2 = omxyz[2];
			int proz = (int)Math.round(100. * stageCounter / 
				(omxyz[1] * om2));
			IJ.showStatus(xFormat.sprintf("calculator %6.2f%% done", 
				new xParam().put(proz)));
			IJ.showProgress(proz, 100);
		}
	} // actionPerformed
} // xImage_Calculator
