package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xConvertArr;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

public class xClusterImage implements KMeansListener, KMeansListenerB {

public static PrintStream ps= System.out;


/**
 * Dispatches to variant A or B on the alternate flag; both take the same arguments apart from that
 * flag.
 */
public static Object[] imageVals2Coords( String[] imagePaths, String maskPath, double[] weights, int bins, double[] clipRange, boolean sortInImageGroups, boolean alternate, boolean transposed, int displayLevel, boolean verbose ) {
   Object[] results;

   if ( !alternate )
      results= imageVals2CoordsA( imagePaths, maskPath, weights, bins, clipRange, sortInImageGroups, transposed, displayLevel, verbose );
   else
      results= imageVals2CoordsB( imagePaths, maskPath, weights, bins, clipRange, sortInImageGroups, transposed, displayLevel, verbose );

   return( results );
   }

   /**
    * Reads every source image or volume, checks that sizes agree, and gathers masked voxel values
    * into a coordinate matrix. The values can then be normalised, clipped and binned. The result
    * holds, in order: coords, the mask (null when none was given), {mx,my,mz,numBits}, voxSize,
    * dataType, sourceNames, sourceRgb, and the last source array read.
    */
   public static Object[] imageVals2CoordsA( String[] imagePaths, String maskPath, double[] weights, int bins, double[] clipRange, boolean sortInImageGroups, boolean transposed, int displayLevel, boolean verbose ) {


      int mx= ( int )-1;
      int my= ( int )-1;
      int mz= ( int )-1;
      int numBits= ( int )-1;
      int bands= ( int )-1;
      double[] voxSize= new double[]{ 1.0, 1.0, 1.0 };
   
      int[]  intData= null;
      float[] floatData= null;
      int j= 0;  // number of clustering dimensions (3 per RGB source, 1 otherwise)
      boolean[] imaskdata= null;


      Integer dataType= new Integer( 2 );

      //
      // check input images
      //====

      String[] sourceNames= new String[imagePaths.length];
      boolean[] sourceRgb= new boolean[imagePaths.length];
      boolean[] sourceVol= new boolean[imagePaths.length];

      if ( verbose ) ps.println( "check input images" );
      for ( int k= 0; k < imagePaths.length; k++ ) {

	 // A trailing separator is removed so isDirectory and the basename taken below see a plain
	 // path.
	 if ( imagePaths[k].replace( '\\','/' ).endsWith( "/" ) )
	    imagePaths[k]= imagePaths[k].substring( 0, imagePaths[k].length()-1 );

	 // A directory is read as a volume of slice files. A plain file is read as a single image with
	 // mz=1.
	 sourceVol[k]= (new File( imagePaths[k] )).isDirectory();

	 if ( sourceVol[k] ) {

	    // voxSize ends up holding the value of the last volume read; single images leave it at
	    // 1.0.
	    voxSize= xImageVolIO.readVoxSiz( imagePaths[k] );

            String[] filenames= xList.listFiles( imagePaths[k], new xListImageFilter(), false );

	    // The first volume sets the slice count. Every later volume must match it, or the call
	    // fails.
	    if ( mz < 0 ) mz= ( int )filenames.length;
	    else
	    if ( mz != filenames.length )
	       throw new IllegalArgumentException( "******** "+"Error "+"# slices ("+mz+", "+filenames.length+") must agree in all volumes!" );

	    // The dimensions and bit depth of a volume are taken from its first slice only.
	    Object[] imaXData= xImageVolIO.readImaX( filenames[0] );
	    int mXi= ((int[])imaXData[1])[0];
	    if ( mx < 0 ) mx= mXi;
	    else
	    if ( mx != mXi )
	       throw new IllegalArgumentException( "******** "+"Error "+"mx ("+mx+", "+mXi+") must agree in all volumes!" );
	    int mYi= ((int[])imaXData[1])[1];
	    if ( my < 0 ) my= mYi;
	    else
	    if ( my != mYi )
	       throw new IllegalArgumentException( "******** "+"Error "+"my ("+my+", "+mYi+") must agree in all volumes!" );
	    // numBits and bands are overwritten per source, so the returned numBits belongs to the
	    // last source.
	    numBits= ((int[])imaXData[2])[0];
	    bands= ((int[])imaXData[2])[1];

	    if ( verbose ) ps.println( "mx, my, mz: ("+mx+", "+my+", "+mz+")" );
	    if ( verbose ) ps.println( "numBits, numBands: ("+numBits+", "+bands+")" );

	    sourceRgb[k]= (bands == 3) ? true : false;
	    // An RGB source contributes three clustering dimensions and any other source contributes
	    // one.
	    j= (sourceRgb[k]) ? j+3 : j+1;

	    // Only the first source decides dataType: 4 when it is RGB, 2 otherwise.
	    if ( k == 0 ) {
	       if ( bands == 3 ) dataType= new Integer( 4 );
	       }
	    }
	 else {

	    Object[] imaXData= xImageVolIO.readImaX( imagePaths[k] );
	    int mXi= ((int[])imaXData[1])[0];
	    if ( mx < 0 ) mx= mXi;
	    else
	    if ( mx != mXi )
	       throw new IllegalArgumentException( "******** "+"Error "+"mx ("+mx+", "+mXi+") must agree in all images!" );
	    int mYi= ((int[])imaXData[1])[1];
	    if ( my < 0 ) my= mYi;
	    else
	    if ( my != mYi )
	       throw new IllegalArgumentException( "******** "+"Error "+"my ("+my+", "+mYi+") must agree in all images!" );
	    mz= 1;
	    numBits= ((int[])imaXData[2])[0];
	    bands= ((int[])imaXData[2])[1];

	    if ( verbose ) ps.println( "mx, my: ("+mx+", "+my+")" );
	    if ( verbose ) ps.println( "numBits, numBands: ("+numBits+", "+bands+")" );

	    sourceRgb[k]= (bands == 3) ? true : false;
	    j= (sourceRgb[k]) ? j+3 : j+1;

	    if ( k == 0 ) {
	       if ( bands == 3 ) dataType= new Integer( 4 );
	       }

	    }

         // sourceNames keeps only the basename, after normalising backslashes.
         sourceNames[k]= imagePaths[k].replace( '\\', '/' );
         if ( sourceNames[k].indexOf( '/' ) >= 0 )
            sourceNames[k]= sourceNames[k].substring( sourceNames[k].lastIndexOf( '/' )+1 );
         }



      // mx, my or mz stay at -1 when no source was read, which leads to the "empty image"
      // exception.
      if ( mx > 0 && my > 0 && mz > 0 ) {

	 //
	 // check clustering mask image
	 //====

	 int maskcount= 0;

	 if ( maskPath != null ) {

	    if ( verbose ) ps.println( "read image mask" );

	    boolean maskVol= (new File( maskPath )).isDirectory();
	    int bands2;

	    if ( maskVol ) {

	       Object[] voliData= null;
	       voliData= xImageVolIO.readVolX( maskPath );

	       if ( voliData[0] instanceof int[] )
		  intData= ( int[] )voliData[0];
	       else if ( voliData[0] instanceof float[] ) 
		  floatData= ( float[] )voliData[0];

	       int mXi= ((int[])voliData[1])[0];
	       int mYi= ((int[])voliData[1])[1];
	       int mZi= ((int[])voliData[1])[2];
	       bands2= ((int[])voliData[2])[1];
	       if ( mx != mXi )
		  throw new IllegalArgumentException( "******** "+"Error "+"mx of mask ("+mXi+") must agree with mx of volume ("+mx+")!" );
	       if ( my != mYi )
		  throw new IllegalArgumentException( "******** "+"Error "+"my of mask ("+mYi+") must agree with my of volume ("+my+")!" );
	       // Only a differing slice count is tolerated. A mismatch in mx or my has already been
	       // rejected above.
	       if ( mz != mZi ) {

		  if ( verbose ) ps.println( "warning: "+"mz of mask ("+mZi+") is being adjusted to mz of volume ("+mz+")" );

		  if ( intData != null ) {

		     int[] newIntData= new int[mx*my*mz];

		     // The mask depth is fitted to the image depth. Extra mask slices are dropped, and a
		     // shorter mask is tiled; for example, mz=6 with mZi=2 repeats the mask three times.
		     if ( mz < mZi ) // slices in volume < slices in mask:  take first mz slices from mask 
			for ( int k3= 0; k3 < mx*my*mz; k3++ ) newIntData[k3]= intData[k3];
		     else            // slices in volume > slices in mask:  reuse mask repeatedly, as often as needed
			for ( int k1= 0; k1 < mz/mZi; k1++ )
			   for ( int k2= 0; k2 < mx*my*mZi; k2++ ) newIntData[k2+k1*mx*my*mZi]= intData[k2];

		     intData= newIntData;
		     }
		  else if ( floatData != null ) {

		     float[] newFloatData= new float[mx*my*mz];

		     if ( mz < mZi ) // slices in volume < slices in mask:  take first mz slices from mask 
			for ( int k3= 0; k3 < mx*my*mz; k3++ ) newFloatData[k3]= floatData[k3];
		     else            // slices in volume > slices in mask:  reuse mask repeatedly, as often as needed
			for ( int k1= 0; k1 < mz/mZi; k1++ )
			   for ( int k2= 0; k2 < mx*my*mZi; k2++ ) newFloatData[k2+k1*mx*my*mZi]= floatData[k2];

		     floatData= newFloatData;
		     }

		  }
	       }
	    else {

	       Object[] maskXData= xImageVolIO.readImaX( maskPath );

	       if ( maskXData[0] instanceof int[] )
		  intData= ( int[] )maskXData[0];
	       else if ( maskXData[0] instanceof float[] ) 
		  floatData= ( float[] )maskXData[0];

	       int mXi= ((int[])maskXData[1])[0];
	       int mYi= ((int[])maskXData[1])[1];
	       bands2= ((int[])maskXData[2])[1];
	       if ( mx != mXi )
		  throw new IllegalArgumentException( "******** "+"Error "+"mx of mask ("+mXi+") must agree with mx of image ("+mx+")!" );
	       if ( my != mYi )
		  throw new IllegalArgumentException( "******** "+"Error "+"my of mask ("+mYi+") must agree with my of image ("+my+")!" );
	       }

	    //
	    // fill image mask
	    //====

	    if ( verbose ) ps.println( "fill mask" );
	    if ( intData != null ) {
	       imaskdata= new boolean[intData.length];

	       // For a single-band mask any nonzero value selects a voxel. For multi-band masks,
	       // opaque black (0xFF000000) means "not selected".
	       if ( bands2 == 1 ) {
		  for ( int k= 0; k < intData.length; k++ )
		     if ( intData[k] != 0 ) {
			maskcount++;
			imaskdata[k]= true;
			}
		  }
	       else {
		  for ( int k= 0; k < intData.length; k++ ) 
		     if ( intData[k] != 0xFF000000 ) {
			maskcount++;
			imaskdata[k]= true;
			}
		  }
	       }
	    else if ( floatData != null ) {
	       imaskdata= new boolean[floatData.length];
	       for ( int k= 0; k < floatData.length; k++ )
		  if ( floatData[k] != 0.0f && !Float.isNaN( floatData[k] ) ) {
		     maskcount++;
		     imaskdata[k]= true;
		     }
	       }

	    if ( displayLevel > 1 ) {
	       if ( mz == 1 ) xDisplay.DispIma( mx, my, imaskdata, "mask image", false );
	       else           
		  xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, imaskdata, "mask volume", false );
	       }

	    if ( maskcount <= 0 )
	       throw new IllegalArgumentException( "******** "+"Error "+"imageVals2CoordsA: empty clustering mask "+maskcount+"********" );
	    if ( j <= 0 )
	       throw new IllegalArgumentException( "******** "+"Error "+"imageVals2CoordsA: empty clustering dimension "+j+"********" );
	    }
	 else {

	    // Without a mask every voxel takes part, and imaskdata stays null. The loops below treat
	    // null as "all voxels in".
	    maskcount= mx*my*mz;
	    }

	 //
	 // fill in coordinates for clustering process
	 //====
	 
	 if ( verbose ) ps.println( "fill in coordinates for clustering" );
	 // Row-major layout is one row per voxel and one column per dimension. Transposed layout swaps
	 // this, so later code must branch on transposed everywhere.
	 double[][] coords;
	 if ( ! transposed )
	    coords= new double[maskcount][j];
	 else
	    coords= new double[j][maskcount];

	 // Missing weights default to 1.0. A shorter array is padded with 1.0 for the trailing
	 // sources, and extra entries beyond the source count are ignored.
	 if ( weights == null ) {
	    weights= new double[imagePaths.length];
	    Arrays.fill( weights, 1.0 );
	    }
	 else if ( weights.length < imagePaths.length ) {
	    double[] moreweights= new double[imagePaths.length];	
	    Arrays.fill( moreweights, 1.0 );
	    System.arraycopy( weights, 0, moreweights, 0, weights.length );
	    weights= moreweights;
	    }

	 int l= 0;

	 Object source= null;

	 for ( int k= 0; k < imagePaths.length; k++ ) {

	    // The mask arrays intData and floatData are reused here for source data. The mask itself
	    // survives only as imaskdata.
	    Object[] voliData;
	    intData= null;
	    floatData= null;

	    if ( sourceVol[k] )
	       if ( sourceRgb[k] ) {
		  voliData= xImageVolIO.readVolX( imagePaths[k] );
		  source= intData= (int[])voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispRgbVol( mx, my, mz, 1024, 1024, 2, (int[])source, "original volume "+k, false );
		  }
	       else {
		  voliData= xImageVolIO.readVolX( imagePaths[k] );
		  if ( voliData[0] instanceof int[] )
		     source= floatData= xConvertArr.arr2float((int[] )voliData[0] );
		  else if ( voliData[0] instanceof float[] ) 
		     source= floatData= (float[] )voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, source, "original volume "+k, false, 2 );
		  }
	    else
	       if ( sourceRgb[k] ) {
		  voliData= xImageVolIO.readImaX( imagePaths[k] );
		  source= intData= (int[])voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispRgbIma( mx,my,intData, "original image "+k, false );
		  }
	       else {
		  voliData= xImageVolIO.readImaX( imagePaths[k] );
		  if ( voliData[0] instanceof int[] )
		     source= floatData= xConvertArr.arr2float((int[] )voliData[0] );
		  else if ( voliData[0] instanceof float[] ) 
		     source= floatData= (float[] )voliData[0];

		  if ( displayLevel > 1 ) xDisplay.DispIma(mx, my, source, "original image "+k, false, 2 );
		  }

	    if ( sourceRgb[k] ) {

	       int m= 0;

	       if ( sortInImageGroups ) {
		  float rMini= Float.MAX_VALUE;  //  R limits
		  float gMini= Float.MAX_VALUE;  //  G limits
		  float bMini= Float.MAX_VALUE;  //  B limits
		  float rMaxi= Float.MIN_VALUE;  //  R limits
		  float gMaxi= Float.MIN_VALUE;  //  G limits
		  float bMaxi= Float.MIN_VALUE;  //  B limits
		  for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

		     Color c= new Color( intData[k2] );
		     if ( imaskdata == null || imaskdata[k2] ) {
			rMini= (c.getRed() < rMini) ? c.getRed() : rMini;
			gMini= (c.getGreen() < gMini) ? c.getGreen() : gMini;
			bMini= (c.getBlue() < bMini) ? c.getBlue() : bMini;
			rMaxi= (c.getRed() > rMaxi) ? c.getRed() : rMaxi;
			gMaxi= (c.getGreen() > gMaxi) ? c.getGreen() : gMaxi;
			bMaxi= (c.getBlue() > bMaxi) ? c.getBlue() : bMaxi;
			}
		     }

		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   // The R, G and B channels are each stretched to 0..255 over their own masked range,
			   // then scaled by the source weight. With rMini=40 and rMaxi=200, a red of 120 maps
			   // to 127.5 before weighting.
			   coords[m][l+0]= weights[k] * 255.0*(c.getRed()-rMini)/(rMaxi-rMini);
			   coords[m][l+1]= weights[k] * 255.0*(c.getGreen()-gMini)/(gMaxi-gMini);
			   coords[m++][l+2]= weights[k] * 255.0*(c.getBlue()-bMini)/(bMaxi-bMini);
			   }
			}
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {

			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[l+0][m]= weights[k] * 255.0*(c.getRed()-rMini)/(rMaxi-rMini);
			   coords[l+1][m]= weights[k] * 255.0*(c.getGreen()-gMini)/(gMaxi-gMini);
			   coords[l+2][m++]= weights[k] * 255.0*(c.getBlue()-bMini)/(bMaxi-bMini);
			   }
			}
		     }
		  }
	       else {
		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[m][l+0]= weights[k] * c.getRed();
			   coords[m][l+1]= weights[k] * c.getGreen();
			   coords[m++][l+2]= weights[k] * c.getBlue();
			   }
			}
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
			Color c= new Color( intData[k2] );
			if ( imaskdata == null || imaskdata[k2] ) {
			   coords[l+0][m]= weights[k] * c.getRed();
			   coords[l+1][m]= weights[k] * c.getGreen();
			   coords[l+2][m++]= weights[k] * c.getBlue();
			   }
			}
		     }
		  }

	       // Each RGB source takes three consecutive columns (rows when transposed), so l ends at
	       // j once every source is done.
	       l+= 3;
	       }
	    else {

	       int m= 0;

	       if ( sortInImageGroups ) {

		  // The limits come only from masked voxels, so values outside the mask do not widen the
		  // stretch.
		  double mini= Double.MAX_VALUE;  //  B&W limits
		  double maxi= -Double.MAX_VALUE;  //  B&W limits
		  for ( int k2= 0; k2 < mx*my*mz; k2++ ) {
		     if ( imaskdata == null || imaskdata[k2] ) {
			mini= ( (double)floatData[k2] < mini ) ? (double)floatData[k2] : mini;
			maxi= ( (double)floatData[k2] > maxi ) ? (double)floatData[k2] : maxi;
			}
		     }

		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[m++][l]= weights[k] * 255.0 * ( (double)floatData[k2] - mini ) / ( maxi - mini );
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[l][m++]= weights[k] * 255.0 * ( (double)floatData[k2] - mini ) / ( maxi - mini );
		     }

		  }
	       else {
		  if ( ! transposed ) {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[m++][l]= weights[k] * (double)floatData[k2];
		     }
		  else {
		     for ( int k2= 0; k2 < mx*my*mz; k2++ )
			if ( imaskdata == null || imaskdata[k2] )
			   coords[l][m++]= weights[k] * (double)floatData[k2];
		     }
		  }

	       l++;
	       }
	    }
	 
	 // Catches the case where no dimension was produced, for example when no source paths were
	 // given.
	 if ( ( ! transposed && coords[0].length == 0 ) || ( transposed && coords.length == 0 ) )
	    throw new IllegalArgumentException( "******** Error imageVals2CoordsA: zero image dimensions for clustering ********" );

	 // A NaN bound leaves that side unclipped. The lower bound is applied before the upper one, so
	 // if the lower bound exceeds the upper, every value ends up at the upper bound.
	 if ( ! (new Double( clipRange[0] )).isNaN() ) {
	    double clip= clipRange[0];
	    for ( int k= 0; k < coords.length; k++ )
	       for ( int k2= 0; k2 < coords[k].length; k2++ )
		  coords[k][k2]= ( coords[k][k2] >= clip ) ? coords[k][k2] : clip;
	    }
	 if ( ! (new Double( clipRange[1] )).isNaN() ) {
	    double clip= clipRange[1];
	    for ( int k= 0; k < coords.length; k++ )
	       for ( int k2= 0; k2 < coords[k].length; k2++ )
		  coords[k][k2]= ( coords[k][k2] <= clip ) ? coords[k][k2] : clip;
	    }

	 //
	 // bin data
	 //====

	 if ( verbose && bins > 0 ) ps.println( "bin data..." );
	 if ( ! transposed )
	    for ( int k2= 0; k2 < coords[0].length; k2++ ) {
	       double mini= Double.MAX_VALUE;
	       double maxi= -Double.MAX_VALUE;
	       for ( int k= 0; k < coords.length; k++ ) {
		  mini= (coords[k][k2] < mini) ? coords[k][k2] : mini;
		  maxi= (coords[k][k2] > maxi) ? coords[k][k2] : maxi;
		  }
	       // The range is taken after clipping, so binning spans only the clipped values of this
	       // clustering dimension.
	       double binrange= (maxi-mini)/bins;
	       if ( verbose )
	          if ( bins > 0 ) ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi+", binrange="+binrange );
	          else ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi );
	       if ( bins > 0 )
		  for ( int k= 0; k < coords.length; k++ )
		     coords[k][k2]= binrange*Math.round((coords[k][k2]-mini)/binrange)+mini;
	       }
	 else
	    for ( int k2= 0; k2 < coords.length; k2++ ) {
	       double mini= Double.MAX_VALUE;
	       double maxi= -Double.MAX_VALUE;
	       for ( int k= 0; k < coords[k2].length; k++ ) {
		  mini= (coords[k2][k] < mini) ? coords[k2][k] : mini;
		  maxi= (coords[k2][k] > maxi) ? coords[k2][k] : maxi;
		  }
	       double binrange= (maxi-mini)/bins;
	       if ( verbose )
	          if ( bins > 0 ) ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi+", binrange="+binrange );
	          else ps.println( "image group No."+k2+":"+" mini="+mini+", maxi="+maxi );
	       if ( bins > 0 )
		  for ( int k= 0; k < coords[k2].length; k++ )
		     coords[k2][k]= binrange*Math.round((coords[k2][k]-mini)/binrange)+mini;
	       }

	 // Only the last source array read is returned as source.
	 return( new Object[]{ coords, imaskdata, new int[]{ mx, my, mz, numBits }, voxSize, dataType, sourceNames, sourceRgb, source } );
	 }
      else
	 throw new IllegalArgumentException( "******** Error imageVals2CoordsA: empty image, check path! ********" );
      }
}
