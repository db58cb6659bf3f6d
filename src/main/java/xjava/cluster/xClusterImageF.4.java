package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrShort;

/**
 * Converts sets of images into a float coordinate matrix for k-means clustering; the listener
 * interfaces tie it to the clustering callbacks.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
	public static PrintStream	ps=System.out;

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

}
