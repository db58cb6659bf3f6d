package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.utilities.xBigArrInt;

/**
 * <p><b>Clustering of image grayvalues.</b> Image arrays must be passed pixel-wise as to clustering parameters. Pixel-values
 * can be normalized or binned to preprocess data for clustering. Also, clustering can be visualized using image displays.</p>
 * <p><b>Synopsis Clustering:</b>
 * <p><ul>
 * <li>cluster an image into <i>nr_class</i> classes
 * <li>provide intensity images of size [<i>width</i>,<i>height</i>] or image volumes of size [xDim,yDim,zDim] as [1D],[2D] or [3D] arrays (byte, short, int or float values) in the
 * <i>images[]</i> parameter array (note that only one image shape is allowed at a time!) or color images [<i>width</i>,<i>height</i>] or [xDim,yDim,zDim] as [1D],[2D] or [3D] arrays (int RGB pixels) in the
 * <i>images[]</i> parameter array (note that only one image shape is allowed at a time!)
 * <li>provide optional masks of type boolean as [1D],[2D] or [3D] arrays in the <i>masks[]</i> array (note that only one mask array is allowed at a time!)
 * <li>provide true image dimensions in <i>dims[]</i>, [<i>width</i>,<i>height</i>] is enough for single images, [xDim,yDim,zDim] dimensions for image volumes
 * <li>provide desired cluster seeds are <i>means[]</i>, [seed_no][coords_per_seed] for [2D] arrays, [seed_no*coords_per_seed] for [1D] arrays
 * <li>choose <i>normalize</i>=true to normalize image values before clustering and <i>pixel_binning</i>=16 to reduce amount of pixel values to be considered to 16
 * <li>choose <i>displayLevel</i> 0:no display,1:final clustering display,2:detail clustering display
 * <li>choose <i>verbose</i>=true for printing diagnostic messages
 * </ul>
 * <p><b>Synopsis Visualization:</b> <ul>
 * <li>Visualize <i>clustered</i> image in the displays <i>orgDisplay</i> (the grayvalues or RGB colors of the original image are displayed according
 * to the according cluster) and <i>labelDisplay</i> (every cluster is colored according the <i>cluster_colors[]</i> array)
 * <li>provide original intensity or color images of size [<i>width</i>,<i>height</i>] or image volumes of size [xDim,yDim,zDim] as [1D],[2D] or [3D] arrays (int, float or byte values) in the <i>images[]</i> parameter array (note that only one image shape is allowed at a time!),<i>color_image</i>=false (defines
 * whether cluster labels are displayed colored)
 * <li>choose pointers to image displays <i>orgDisplay</i> and <i>labelDisplay</i> or instances of {@link xjava.display.xDisplay xDisplay} to provide enlarged or moved displays (set <i>orgDisplay</i> or <i>labelDisplay</i> to null if not desired,
 * no display of original images/labels)
 * <li>provide clustered image object <i>clustered</i> that was returned from {@link xjava.cluster.xClusterImageF#cluster cluster} or prior instances of {@link xjava.display.xDisplay#DispIma(int,int,Object,String,boolean) xDisplay.DispIma()} and {@link xjava.display.xDisplay#DispRgbIma(int,int,int[],String,boolean) xDisplay.DispRgbIma()}
 * <li>provide <i>class_no</i> that was the used class number for clustering the displayed image in order to display classmax images correctly
 * </ul>
 *
 * @see xjava.cluster.xClusterImageF
 * @see xjava.analyze.xMeasureFloat
 * @see xjava.display.xDisplay
 *
 */


public class xClusterImageF implements KMeansListenerF, KMeansListenerFB
{
	/**
	 * All diagnostic and error messages of this class go to ps. The field is static and shared, so
	 * reassigning it redirects the messages for every caller.
	 */
	public static PrintStream ps = System.out;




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







}
