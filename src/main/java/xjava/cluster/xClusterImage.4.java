package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.utilities.xBigArrInt;

/**
 * Turns one or more co-registered images or volumes into a point set for k-means. Each selected
 * pixel becomes one point, with one coordinate per gray image and three per colour image.
 */
public class xClusterImage implements KMeansListener ,KMeansListenerB
{
	/**
	 * All progress and error text goes through this shared stream, and reassigning it redirects
	 * the output of every call.
	 */
	public static PrintStream ps= System.out;
	

	/**
	 * Convert images into a dataset for clustering
	 * @param dim - dimensions of the input image(s)
	 * @param bnd - number of bands of input image(s)
	 * @param ima - input images
	 * @param msk - mask(s) or null if no masking applies
	 * @param w - weight array or null if all or all remaining images have equal weight 1
	 * @param quant - number of bins per feature for quantization of the coordinates, 0 if no quantization desired
	 * @param bnds - lower and upper bound for truncation of the coordinates, NaN to skip a bound
	 * @param norm - intensity normalization, true=0 to 255 ; false=no normalization
	 * @param T - transpose flag for switching between A(m,n) and A(n,m)
	 * @param d - display level, values above 1 show the input images and masks
	 * @param verbose - print progress information
	 * @return array holding the dataset for clustering and the feature flag (2, or 4 if the first image is a color image)
	 */
	public static Object[] imageVals2CoordsA(int[] dim, int[] bnd, Object[] ima, Object[] msk,double[] w,int quant,double[] bnds,boolean norm,boolean T,int d, boolean verbose)
	{
		
		// Slot 0 receives coords as double[][] and slot 1 receives the feature flag as an Integer.
		Object[] res= new Object[2]; //retarray
		// Stays 2 unless the first image is classified as colour.
		Integer features= new Integer(2); //2, or 4 if the first image is a color image
		
		// lbl is allocated per image but is not filled in this method.
		String[] lbl= new String[ima.length];
		
		//image parameter dimensions
		int w0=dim[0]; //width
		int h0=dim[1]; //height
		int d0=1; //depth
		if (dim.length> 2) d0=dim[2]; 
		
		// nc is the width of each point: 3 for every colour image plus 1 for every other image. It
		// fixes the size of the second index of coords.
		int nc=0; //number of coordinates per point, 3 per color image and 1 per gray image
		double[][] coords= (double[][]) null;
		int n=0; //number of pixels under a mask
		boolean[]iscol= new boolean[ima.length];
		// The volume flag only affects how the images are displayed, not how coordinates are
		// filled.
		boolean isvol=(d0 > 1)?true :false; //check for volume
	
		// A non-positive width or height skips all the work and ends in the exception at the
		// bottom. Depth defaults to 1 when dim has only two entries.
		if ( (w0 > 0) && (h0> 0)) {
			if (verbose) ps.println("check input data");
			for (int a=0;a <ima.length;a++)
			{
				// Only images with 3 bands stored as packed int data count as colour. A 3-band
				// image of any other type triggers the printed message; it adds no coordinate
				// column and stays flagged as non-colour.
				if (bnd[a]==3)
					if ((ima[a] instanceof int[]) || (ima[a] instanceof int[][]) || (ima[a] instanceof xBigArrInt))
						{
							iscol[a]=true;
							nc+=3;
							// The feature flag depends only on the first image. Later colour
							// images still add 3 columns each, but they do not change the flag.
							if (a==0) features=new Integer(4);
						}
					else ps.println("******** error imageVals2CoordsA: number of bands is 3 but the image is not a color image!");
				else {
					iscol[a]=false; 
					nc++;
				}
			}
			
			//determine number of pixel under the mask
			if (msk!=null) {
				if (verbose) ps.println("provide image masks");
				// n is summed over the true entries of every mask, not taken per image. It sizes
				// the point dimension of coords, so every image must select exactly n points to
				// fill it.
				for (int a=0;a < msk.length;a++)
					if (msk[a] instanceof boolean[])
					{
						for (int i=0; i< ((boolean[])msk[a]).length;i++)
							if(((boolean[])msk[a])[i]) n++;
						// Masks are shown only when the display level is above 1. Flat masks are
						// shown as an image or as a volume depending on depth.
						if (d> 1)
						{
							//display mask
							if (d0==1) xjava.display.xDisplay.DispIma(w0,h0,(boolean[])msk[a],"mask image "+a,false);
							else xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(boolean[])msk[a],"mask volume "+a,false);
						}
					}
					else if (msk[a] instanceof boolean[][]) {
						for (int y=0;y<((boolean[][])msk[a]).length;y++)
							for (int x=0;x<((boolean[][])msk[a])[y].length;x++)
								if (((boolean[][])msk[a])[y][x]) n++;
						if (d> 1) {
							//display mask
							xDisplay.DispVol(w0,h0,1024,1024,2,(boolean[][])msk[a],"mask volume "+a,false);
						}
					}
				// An all-false set of masks is rejected before allocation, so coords is never
				// created with zero points when masks are given.
				if (n==0) throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering mask ********");
			}
			else n=h0*w0*d0;
			
			//create set of points for clustering
			if (verbose) ps.println("fill in coordinates for clustering");
			// When T is false, coords is point-major, with n rows of nc features. When T is true,
			// it is feature-major, with nc rows of n points. Every later loop indexes according to
			// this choice.
			if (T==false) coords= new double[n][nc]; 
			else coords= new double[nc][n];
			// A missing weight array means weight 1 for every image. A shorter array is padded
			// with 1: for example, {2} with three images becomes {2,1,1}. Entries beyond the
			// number of images are kept but not used.
			if (w==null) {w= new double[ima.length]; Arrays.fill(w,1d);}
			else if (w.length < (ima.length)) {
				double[] arr= new double[ima.length];
				Arrays.fill(arr,1d);
				System.arraycopy(w,0,arr,0,w.length);
				w=arr;
			}
			// y is the running column offset (the row offset when T is true) at which the current
			// image writes its features. It advances by 3 for colour images and by 1 for gray
			// images, so columns follow the order of ima.
			int y=0;
			
			for (int a=0;a < ima.length;a++) {
				//display original
				if (d >1)
				{
					if (isvol){
						if (iscol[a])
						{
							// Colour display covers only packed int input. An int[][] colour image
							// is not shown when it is a single 2D image.
							if (ima[a] instanceof int[]) xjava.display.xDisplay.DispRgbVol(w0,h0,d0,1024,1024,2,(int[])ima[a],"original volume "+a,false);
							else if (ima[a] instanceof int[][]) xjava.display.xDisplay.DispRgbVol(w0,h0,1024,1024,2,(int[][])ima[a],"original volume "+a,false);
						}
						else
						{
							if (ima[a] instanceof byte[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(byte[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof short[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(short[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof int[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(int[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof float[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(float[])ima[a],"original volume "+a,false,2);
							else if (ima[a] instanceof double[]) xjava.display.xDisplay.DispVol(w0,h0,d0,1024,1024,2,(double[])ima[a],"original volume "+a,false,2);
						}
					}
					else {
						if (iscol[a])
						{
							if (ima[a] instanceof int[]) xjava.display.xDisplay.DispRgbIma(w0,h0,(int[])ima[a],"original image "+a,false);
						}
						else xjava.display.xDisplay.DispIma(w0,h0,ima[a],"original image "+a,false,2);
					}
				}
					
				if (iscol[a]) {
					// cnt restarts at 0 for every image. Point k therefore refers to the k-th
					// selected pixel of each image, and the images line up column-wise in the same
					// point row.
					int cnt=0; //point index within the current image
					//color images are packed RGB values of type int[] or int[][]
					if (ima[a] instanceof int[])
					{
						// The shape of the mask picks the loop variant. A flat boolean[] is
						// indexed like the flattened volume, while boolean[][] is indexed by slice
						// and then in-slice position. With no mask, the first variant is always
						// taken.
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true) //normalize
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								// Float.MIN_VALUE is the smallest positive float, not the most
								// negative one. The running maximum therefore starts just above
								// zero.
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									// Color built from a single int reads packed RGB and ignores
									// alpha, so every channel lies in 0..255 before weighting.
									Color c= new Color (((int[])ima[a])[i]);
									if ((msk==null) || ((boolean[])msk[a])[i]) 
									{	
										//get minima
										mR=(c.getRed()<mR)?c.getRed():mR;
										mG=(c.getGreen()<mG)?c.getGreen():mG;
										mB=(c.getBlue()<mB)?c.getBlue():mB;
										
										//get maxima
										MR=(c.getRed()>MR)?c.getRed():MR;
										MG=(c.getGreen()>MG)?c.getGreen():MG;
										MB=(c.getBlue()>MB)?c.getBlue():MB;										
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// The min/max rescale maps the masked range of each
											// channel to 0..w[a]*255. For example, min 10, max 60
											// and value 35 give 127.5 when the weight is 1. A
											// channel that is constant under the mask divides by
											// zero, giving NaN or infinity.
											coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
											coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
											coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
											coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
											coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);										
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// Without normalization, each channel is only scaled
											// by the image's weight. A weight of 0 therefore adds
											// a constant zero column.
											coords[cnt][y+0]= (c.getRed()*w[a]); //R
											coords[cnt][y+1]= (c.getGreen()*w[a]); //G
											coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										Color c= new Color (((int[])ima[a])[i]);										
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y+0][cnt]= (c.getRed()*w[a]); //R
											coords[y+1][cnt]= (c.getGreen()*w[a]); //G
											coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
										}
									}	
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][]))
						{
							if (norm==true) //normalize
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										// In this variant the packed array is read per slice
										// through an offset of j*w0, while the mask is read per
										// slice j.
										Color c= new Color (((int[])ima[a])[i+j*w0]);
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) 
										{	
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[])ima[a])[i+j*w0]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}	
							}
						}
					}
					else if (ima[a] instanceof int[][]) {
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										// The data is sliced as [slice][pixel] here, while the
										// flat mask is addressed at i+j*w0.
										Color c= new Color (((int[][])ima[a])[j][i]);
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}	
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima of each channel
								float mR=Float.MAX_VALUE;
								float mG=Float.MAX_VALUE;
								float mB=Float.MAX_VALUE;
								float MR=Float.MIN_VALUE;
								float MG=Float.MIN_VALUE;
								float MB=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										Color c= new Color (((int[][])ima[a])[j][i]);
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											mR=(c.getRed()<mR)?c.getRed():mR;
											mG=(c.getGreen()<mG)?c.getGreen():mG;
											mB=(c.getBlue()<mB)?c.getBlue():mB;
											
											//get maxima
											MR=(c.getRed()>MR)?c.getRed():MR;
											MG=(c.getGreen()>MG)?c.getGreen():MG;
											MB=(c.getBlue()>MB)?c.getBlue():MB;										
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[cnt][y+1]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[cnt++][y+2]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= w[a]*255.0*(c.getRed()-mR)/(MR-mR); //R
												coords[y+1][cnt]= w[a]*255.0*(c.getGreen()-mG)/(MG-mG); //G
												coords[y+2][cnt++]= w[a]*255.0*(c.getBlue()-mB)/(MB-mB); //B
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt][y+0]= (c.getRed()*w[a]); //R
												coords[cnt][y+1]= (c.getGreen()*w[a]); //G
												coords[cnt++][y+2]= (c.getBlue()*w[a]); //B
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											Color c= new Color (((int[][])ima[a])[j][i]);										
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y+0][cnt]= (c.getRed()*w[a]); //R
												coords[y+1][cnt]= (c.getGreen()*w[a]); //G
												coords[y+2][cnt++]= (c.getBlue()*w[a]); //B
											}
										}
							}
						}
					}
					// A colour image occupies three consecutive feature positions, in R, G, B
					// order.
					y+=3; //increase index by 3 to skip to next channel
				} //iscol
				else { //handle grayvalues that have not been defined as color
					int cnt=0; //point index within the current image
					if (ima[a] instanceof byte[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((byte[])ima[a])[i]<m)?((byte[])ima[a])[i]:m;
										//get maxima
										M=(((byte[])ima[a])[i]>M)?((byte[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											// Gray values get the same min/max rescale as colour
											// channels, weighted by w[a]. Byte and short values
											// are signed, so the minimum can be negative.
											coords[cnt++][y]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((byte[])ima[a])[i]<m)?((byte[])ima[a])[i]:m;
											//get maxima
											M=(((byte[])ima[a])[i]>M)?((byte[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((byte[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //byte
					else if (ima[a] instanceof byte[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((byte[][])ima[a])[j][i]<m)?((byte[][])ima[a])[j][i]:m;
											//get maxima
											M=(((byte[][])ima[a])[j][i]>M)?((byte[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((byte[][])ima[a])[j][i]<m)?((byte[][])ima[a])[j][i]:m;
											//get maxima
											M=(((byte[][])ima[a])[j][i]>M)?((byte[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((byte[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((byte[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //byte[][]
					else if (ima[a] instanceof short[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((short[])ima[a])[i]<m)?((short[])ima[a])[i]:m;
										//get maxima
										M=(((short[])ima[a])[i]>M)?((short[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((short[])ima[a])[i]<m)?((short[])ima[a])[i]:m;
											//get maxima
											M=(((short[])ima[a])[i]>M)?((short[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((short[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((short[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //short
					else if (ima[a] instanceof short[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((short[][])ima[a])[j][i]<m)?((short[][])ima[a])[j][i]:m;
											//get maxima
											M=(((short[][])ima[a])[j][i]>M)?((short[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((short[][])ima[a])[j][i]<m)?((short[][])ima[a])[j][i]:m;
											//get maxima
											M=(((short[][])ima[a])[j][i]>M)?((short[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((short[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((short[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //short[][]
					else if (ima[a] instanceof int[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((int[])ima[a])[i]<m)?((int[])ima[a])[i]:m;
										//get maxima
										M=(((int[])ima[a])[i]>M)?((int[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((int[])ima[a])[i]<m)?((int[])ima[a])[i]:m;
											//get maxima
											M=(((int[])ima[a])[i]>M)?((int[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((int[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((int[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //int
					else if (ima[a] instanceof int[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((int[][])ima[a])[j][i]<m)?((int[][])ima[a])[j][i]:m;
											//get maxima
											M=(((int[][])ima[a])[j][i]>M)?((int[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((int[][])ima[a])[j][i]<m)?((int[][])ima[a])[j][i]:m;
											//get maxima
											M=(((int[][])ima[a])[j][i]>M)?((int[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((int[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((int[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //int[][]
					else if (ima[a] instanceof float[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((float[])ima[a])[i]<m)?((float[])ima[a])[i]:m;
										//get maxima
										M=(((float[])ima[a])[i]>M)?((float[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((float[])ima[a])[i]<m)?((float[])ima[a])[i]:m;
											//get maxima
											M=(((float[])ima[a])[i]>M)?((float[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((float[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((float[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //float
					else if (ima[a] instanceof float[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((float[][])ima[a])[j][i]<m)?((float[][])ima[a])[j][i]:m;
											//get maxima
											M=(((float[][])ima[a])[j][i]>M)?((float[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								float m=Float.MAX_VALUE;
								float M=Float.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((float[][])ima[a])[j][i]<m)?((float[][])ima[a])[j][i]:m;
											//get maxima
											M=(((float[][])ima[a])[j][i]>M)?((float[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((float[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((float[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //float[][]
					else if (ima[a] instanceof double[])
					{
						if ((msk==null)||(msk[a] instanceof boolean[])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int i=0;i< (h0*w0*d0);i++) {
									if ((msk==null) || ((boolean[])msk[a])[i]) {
										//get minima
										m=(((double[])ima[a])[i]<m)?((double[])ima[a])[i]:m;
										//get maxima
										M=(((double[])ima[a])[i]>M)?((double[])ima[a])[i]:M;
									}
								}
								
								//assign normalized values
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
										}
									}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[cnt++][y]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
								else
									for (int i=0;i< (h0*w0*d0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i]) {
											coords[y][cnt++]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
										}
									}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((double[])ima[a])[i]<m)?((double[])ima[a])[i]:m;
											//get maxima
											M=(((double[])ima[a])[i]>M)?((double[])ima[a])[i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((double[])ima[a])[i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((double[])ima[a])[i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //double
					else if (ima[a] instanceof double[][])
					{
						if ((msk==null)||(msk[a] instanceof boolean[]))
						{
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
											//get minima
											m=(((double[][])ima[a])[j][i]<m)?((double[][])ima[a])[j][i]:m;
											//get maxima
											M=(((double[][])ima[a])[j][i]>M)?((double[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[cnt++][y]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[])msk[a])[i+j*w0]) {
												coords[y][cnt++]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
						else if ((msk==null)||(msk[a] instanceof boolean[][])) {
							if (norm==true)
							{							
								//find minima and maxima
								double m=Double.MAX_VALUE;
								double M=Double.MIN_VALUE;
								for (int j=0;j<d0;j++)
									for (int i=0;i< (h0*w0);i++) {
										if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
											//get minima
											m=(((double[][])ima[a])[j][i]<m)?((double[][])ima[a])[j][i]:m;
											//get maxima
											M=(((double[][])ima[a])[j][i]>M)?((double[][])ima[a])[j][i]:M;
										}
									}
								
								//assign normalized values
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= w[a]*255.0*(((double[][])ima[a])[j][i]-m)/(M-m); //gray value at x,y
											}
										}
							}
							else {
								//assign values without normalization
								if (T==false)
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[cnt++][y]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
								else
									for (int j=0;j<d0;j++)
										for (int i=0;i< (h0*w0);i++) {
											if ((msk==null) || ((boolean[][])msk[a])[j][i]) {
												coords[y][cnt++]= ((double[][])ima[a])[j][i]*w[a]; //gray value at x,y
											}
										}
							}
						}
					} //double[][]
					// A gray image occupies one feature position.
					y++;//increase index for gray images
				} //else {grayimages
			} //for (a)
			// Any zero-size point set is rejected here, before truncation and binning run. In the
			// default layout that means images that produced no coordinate columns; in the
			// transposed layout it means no feature rows.
			if (((T==false)&&(!(coords[0].length > 0))) || ((T==true)&&(!(coords.length > 0))))
				throw new IllegalArgumentException("******** Error imageVals2CoordsA: zero image dimensions for clustering ********");
			
			//truncate image data?
			if (!(new Double(bnds[0])).isNaN()) //truncation of lower values?
			{
				double m= bnds[0];
				for (int b=0;b< coords.length;b++)
					for (int c=0;c< coords[b].length;c++)
						coords[b][c]=(coords[b][c]>=m)?coords[b][c]:m;
			}
			// Values above the upper bound are replaced by it. Clamping happens before binning, so
			// the binning range afterwards lies within the bounds.
			if (!(new Double(bnds[1])).isNaN()) //truncation of higher values?
			{
				double m= bnds[1];
				for (int b=0;b< coords.length;b++)
					for (int c=0;c< coords[b].length;c++)
						coords[b][c]=(coords[b][c]<=m)?coords[b][c]:m;
			}
					
			//perform simple quantization of the coordinates
			if (verbose) if (quant>0) ps.println("bin data...");
			// Quantization works per feature, over every point. The bin width is (max-min)/quant.
			// For example, min 0, max 255 and quant 5 give a width of 51, and a value of 130
			// becomes round(130/51)=3 bins, so 153. A feature that is constant makes the width 0,
			// and the division then yields NaN. When quant is 0 the width is infinite, but it is
			// only printed, never applied.
			if (T==false) {//perform quantization on each feature 
				for (int fe=0;fe<coords[0].length;fe++) //loop over all features
				{
					//find min and max for binning
					double m=Double.MAX_VALUE;
					// The search for the maximum starts at the most negative double, so features
					// that are entirely negative still get a correct maximum.
					double M=-Double.MAX_VALUE;
					for (int c=0;c< coords.length;c++)
					{
						m=(coords[c][fe]<m)?coords[c][fe]:m;
						M=(coords[c][fe]>M)?coords[c][fe]:M;
					}
					// The bin width is derived from the extremes that remain after truncation.
					double br=(M-m)/quant; //bin range
					if (verbose) {
						if (quant>0) ps.println("image group No."+fe+": mini="+m+", maxi="+M+", binrange="+br);
						else ps.println("image group No."+fe+": mini="+m+", maxi="+M);
					}
					
					if (quant>0) {
						//calculate binned values
						for (int c=0;c< coords.length;c++)
							coords[c][fe]=(Math.round((coords[c][fe]-m)/br) * br)+m;
					}
				}
			}
			else //T=true!
			{
				//perform quantization on each feature 
				for (int fe=0;fe<coords.length;fe++) //loop over all features
				{
					//find min and max for binning
					double m=Double.MAX_VALUE;
					double M=-Double.MAX_VALUE;
					for (int c=0;c< coords[fe].length;c++)
					{
						m=(coords[fe][c]<m)?coords[fe][c]:m;
						M=(coords[fe][c]>M)?coords[fe][c]:M;
					}
					double br=(M-m)/quant; //bin range
					if (verbose) {
						if (quant>0) ps.println("image group No."+fe+": mini="+m+", maxi="+M+", binrange="+br);
						else ps.println("image group No."+fe+": mini="+m+", maxi="+M);
					}
					if (quant>0) {
						//calculate binned values
						for (int c=0;c< coords[fe].length;c++)
							coords[fe][c]=(Math.round((coords[fe][c]-m)/br) * br)+m;
					}
				}	
			}
			
			//return array
			res[0]=coords;
			// The caller reads the flag to know whether the leading image contributed 3 colour
			// features or a single gray value.
			res[1]=features;
		}
		else 
			throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty image, check path! ********");
		// The result is reached only on the valid-dimension path; otherwise an exception is
		// thrown.
		return res;
	}

}
