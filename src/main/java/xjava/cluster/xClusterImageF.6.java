package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xConvertArr;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

public class xClusterImageF implements KMeansListenerF,KMeansListenerFB {
	public static PrintStream ps=System.out;

	
	/**
	 * Reads the images or slice folders, keeps the voxels inside the mask and lays out one
	 * clustering dimension per gray input and three per RGB input, in input order. The result is
	 * [coords (xBigArrFloat2, or xBigArrFloat[] when splitArrays), mask or null,
	 * {mx,my,mz,numBits}, voxSiz, colorMode, shortNames, isRgb, last image read]. Entries of
	 * imageNames with a trailing slash are shortened in place.
	 */
	public static 
	Object[] imageVals2CoordsB(String[] imageNames, // single/multiple image(s) or subfolder(s) of image slice(s) 
							   String maskPath, // null or image that contains 0 and non-0 value 
							   float[] weights, // null or image weights, padded with 1 when shorter than imageNames
							   int numBins, // number of bins for histo equalization 
							   double[] voxelSizes, // x and y calibration
							   boolean normalize, // rescale each channel to 0~255 within the mask
							   boolean splitArrays, // true= use splited groups of arrays
							   int displayLevel, // debugging level -- display at least originals
							   boolean verbose)
	{
		Integer colorMode=new Integer(2); // default
		String[] shortNames=new String[imageNames.length];
		
		// -1 marks a size that is not set yet. The first input fixes mx, my and mz, and every
		// later input must match them.
		int mx=-1,my=-1,mz=-1;int numBits=-1,spare=-1;double[] voxSiz={1,1,1};
		int dimCount=0;
		boolean[] isRgb=new boolean[imageNames.length];
		boolean[] isDir=new boolean[imageNames.length];


		// --------------------------------- check input images dimensions -------------------------------
		if(verbose)ps.println("check input images");

		for(int n=0;n<imageNames.length;n++){ // image or folder of images

			// Without the trailing slash, the short name taken after the last '/' is the folder
			// name and not empty.
			if(imageNames[n].replace('\\','/').endsWith("/"))imageNames[n]=imageNames[n].substring(0,imageNames[n].length()-1);

			isDir[n]=new File(imageNames[n]).isDirectory(); 

			if(isDir[n]){ // subfolder of slices

				// Each folder overwrites voxSiz, so the value returned comes from the last folder.
				// It stays {1,1,1} when only single images are given.
				voxSiz=xImageVolIO.readVoxSiz(imageNames[n]);

				String[] sliceNames=xList.listFiles(imageNames[n],new xListImageFilter(),false);

				if(mz<0)mz=sliceNames.length;
				else if(mz!=sliceNames.length)throw new IllegalArgumentException("******** Error # slices ("+mz+", "+sliceNames.length+") must agree in all volumes!");

				Object[] info=xImageVolIO.readImaX(sliceNames[0]);

				int mxImg=((int[])info[1])[0];
				if(mx<0)mx=mxImg;
				else if(mx!=mxImg)throw new IllegalArgumentException("******** Error mx ("+mx+", "+mxImg+") must agree in all volumes!");

				int myImg=((int[])info[1])[1];
				if(my<0)my=myImg;
				else if(my!=myImg)throw new IllegalArgumentException("******** Error my ("+my+", "+myImg+") must agree in all volumes!");

				// numBits is overwritten by every input, so the last one is returned.
				numBits=((int[])info[2])[0];
				int numBands=((int[])info[2])[1];
				
				if(verbose)ps.println("mx, my, mz: ("+mx+", "+my+", "+mz+")");
				if(verbose)ps.println("numBits, numBands: ("+numBits+", "+numBands+")");

				if(numBands==3){
					isRgb[n]=true;
					dimCount+=3;
				}else{
					isRgb[n]=false;
					dimCount++;
				}

				// colorMode becomes 4 only when the first input is RGB. Later RGB inputs leave it
				// at 2.
				if(n==0 && numBands==3)colorMode=new Integer(4);
			}else{ // single image

				Object[] info=xImageVolIO.readImaX(imageNames[n]);

				int mxImg=((int[])info[1])[0];
				if(mx<0)mx=mxImg;
				else if(mx!=mxImg)throw new IllegalArgumentException("******** Error mx ("+mx+", "+mxImg+") must agree in all images!");

				int myImg=((int[])info[1])[1];
				if(my<0)my=myImg;
				else if(my!=myImg)throw new IllegalArgumentException("******** Error my ("+my+", "+myImg+") must agree in all images!");

				mz=1; // single slice

				numBits=((int[])info[2])[0];
				int numBands=((int[])info[2])[1];

				if(verbose)ps.println("mx, my: ("+mx+", "+my+")");
				if(verbose)ps.println("numBits, numBands: ("+numBits+", "+numBands+")");

				if(numBands==3){
					isRgb[n]=true;
					dimCount+=3;
				}else{
					isRgb[n]=false;
					dimCount++;
				}

				if(n==0 && numBands==3)colorMode=new Integer(4);
			}
			
			// prepare shortname
			
			shortNames[n]=imageNames[n].replace('\\','/');

			if(shortNames[n].indexOf('/')>=0)shortNames[n]=shortNames[n].substring(shortNames[n].lastIndexOf('/')+1); // wipe out folder
		}
		if(mx<=0 || my<=0 || mz<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty image, check path! ********");

		// --------------------------------- make image mask -------------------------------
		long count=0;boolean[][] mask=null;

		if(maskPath!=null){

			if(verbose)ps.println("read image mask");

			boolean msk_isDir=new File(maskPath).isDirectory();

			float[][] arr2float=null;int[][] arr2int=null;int msk_nBands;

			if(msk_isDir){

				Object[] info=xImageVolIO.nreadVolX(maskPath);

				if(info[0] instanceof int[][])arr2int=(int[][])info[0];
				else if(info[0] instanceof float[][])arr2float=(float[][])info[0];

				int msk_mx=((int[])info[1])[0];
				int msk_my=((int[])info[1])[1];
				int msk_mz=((int[])info[1])[2];

				msk_nBands=((int[])info[2])[1];

				if(mx!=msk_mx) throw new IllegalArgumentException("******** Error mx of mask ("+msk_mx+") must agree with mx of volume ("+mx+")!"); 
				if(my!=msk_my) throw new IllegalArgumentException("******** Error my of mask ("+msk_my+") must agree with my of volume ("+my+")!"); 
				// A mask with more slices is cut to mz. One with fewer slices is repeated.
				if(mz!=msk_mz){ // truncate or repeat mask slices
					if(verbose)ps.println("warning: mz of mask ("+msk_mz+") is being adjusted to mz of volume ("+mz+")");

					if(arr2int!=null){
						int[][] arr2int_tmp=new int[mz][mx*my];
						if(mz<msk_mz){
							for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++) arr2int_tmp[i][j]=arr2int[i][j];
						}else{
							// Tiles whole copies of the mask along z. When mz is not a multiple of
							// msk_mz, the trailing slices stay 0 and fall outside the mask. For
							// example, mz=5 and msk_mz=2 fill slices 0 to 3, and slice 4 stays
							// empty.
							for(int i=0;i<mz/msk_mz;i++)
								for(int m=0;m<msk_mz;m++)
									for(int j=0;j<mx*my;j++) arr2int_tmp[m+i*msk_mz][j]=arr2int[m][j];
						}
						arr2int=arr2int_tmp;
					}else{
						float[][] arr2float_tmp=new float[mz][mx*my];
						if(mz<msk_mz){
							for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++) arr2float_tmp[i][j]=arr2float[i][j];
						}else{
							for(int i=0;i<mz/msk_mz;i++)
								for(int m=0;m<msk_mz;m++)
									for(int j=0;j<mx*my;j++) arr2float_tmp[m+i*msk_mz][j]=arr2float[m][j];
						}
						arr2float=arr2float_tmp;
					}
				}

			}else{
				Object[] info=xImageVolIO.readImaX(maskPath);

				if(info[0] instanceof int[])arr2int=new int[][]{(int[])info[0]};
				else if(info[0] instanceof float[])arr2float=new float[][]{(float[])info[0]};

				int msk_mx=((int[])info[1])[0];
				int msk_my=((int[])info[1])[1];

				msk_nBands=((int[])info[2])[1];

				if(mx!=msk_mx) throw new IllegalArgumentException("******** Error mx of mask ("+msk_mx+") must agree with mx of image ("+mx+")!"); 
				if(my!=msk_my) throw new IllegalArgumentException("******** Error my of mask ("+msk_my+") must agree with my of image ("+my+")!");
			}


			// put pixel values

			if(verbose)ps.println("fill mask");

			if(arr2int!=null){

				mask=new boolean[arr2int.length][arr2int[0].length];

				if(msk_nBands==1){ // single band: non-0 is inside
					for(int r=0;r<arr2int.length;r++)for(int c=0;c<arr2int[r].length;c++){
						if (arr2int[r][c]!=0) {
							count++;
							mask[r][c]=true; 
						}
					}
				}
				else { // RGB: non-black is inside
					for(int r=0;r<arr2int.length;r++)for(int c=0;c<arr2int[r].length;c++){
						// -0x1000000 is the packed ARGB int 0xFF000000, which is opaque black.
						// Only that exact value counts as outside the mask.
						if(arr2int[r][c]!=-0x1000000){count++;mask[r][c]=true;}
					}
				}

			}else if(arr2float!=null){
				mask=new boolean[arr2float.length][arr2float[0].length];
				for(int r=0;r<arr2float.length;r++)for(int c=0;c<arr2float[r].length;c++){
					// NaN is tested separately because NaN!=0 is true and would otherwise put the
					// voxel inside the mask.
					if(arr2float[r][c]!=0 && !Float.isNaN(arr2float[r][c])){count++;mask[r][c]=true;}
				}
			}

			if(displayLevel>1){
				if(mz==1) xDisplay.DispIma(mx,my,mask[0],"mask image",false);
				else xDisplay.DispVol(mx,my,1024,1024,2,mask,"mask volume",false);
			}

			// The coordinate arrays are sized from count, so a mask with no voxel inside is
			// rejected here.
			if(count<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering mask "+count+"********");
			if(dimCount<=0)throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering dimension "+dimCount+"********");

		}else  count=(long)mx*my*mz; // no mask


		// --------------------------------- make coordinate array -------------------------------
		if(verbose)ps.println("fill in coordinates for clustering");

		xBigArrFloat2 xbaf=null;xBigArrFloat[] xbafs=null;

		// Coordinate storage holds one row per voxel inside the mask. Every image fills its rows
		// in the same slice then pixel order under the same mask, so row r means the same voxel in
		// every dimension.
		if(!splitArrays)xbaf=new xBigArrFloat2(count,dimCount);
		else{
			xbafs=new xBigArrFloat[dimCount];
			for(int n=0;n<dimCount;n++)xbafs[n]=new xBigArrFloat(count);
		}

		if(weights==null){
			weights=new float[imageNames.length];
			Arrays.fill(weights,1);
		}else if(weights.length<imageNames.length){ // append with 1
			float[] tmp1=new float[imageNames.length];for(int i=0;i<tmp1.length;i++)tmp1[i]=1;
			System.arraycopy(weights, 0, tmp1, 0, weights.length);
			weights=tmp1;
		}

		// Only the last input's pixels are kept and returned.
		Object[] images=null; // stores the last original image read

		// --------------------------------- read in separate images -------------------------------

		int countDim=0; // current starting dimension

		for(int n=0;n<imageNames.length;n++){ // for each image

			float[][] arr2float=null;int[][] arr2int=null;

			if(isDir[n])		{
				if(isRgb[n])	{
					arr2int=(int[][])xImageVolIO.nreadVolX(imageNames[n])[0];
					images=arr2int;
					if(displayLevel>1) xDisplay.DispRgbVol(mx,my,1024,1024,2, arr2int,"original volume "+n,false);
				}else{
					Object[] info=xImageVolIO.nreadVolX(imageNames[n]);

					if(info[0] instanceof int[][])images=arr2float=xConvertArr.arr22float((int[][])info[0]);
					else if(info[0] instanceof float[][])images=arr2float=xConvertArr.arr22float((float[][])info[0]);

					if(displayLevel>1) xDisplay.DispVol(mx,my,mz,1024,1024,2,images,"original volume "+n,false,2);
				}

			}else {
				if(isRgb[n])	{
					arr2int=new int[][]{(int[])xImageVolIO.readImaX(imageNames[n])[0]};
					images=arr2int;
					if(displayLevel>1) xDisplay.DispRgbIma(mx,my,arr2int[0],"original image "+n,false);
				}else{
					Object[] info=xImageVolIO.readImaX(imageNames[n]);
					if(info[0] instanceof int[])images=arr2float=new float[][]{xConvertArr.arr2float((int[])info[0])};
					else if(info[0] instanceof float[])images=arr2float=new float[][]{xConvertArr.arr2float((float[])info[0])};

					if(displayLevel>1) xDisplay.DispIma(mx,my, arr2float[0],"original image "+n,false,2);
				}
			}


			if(isRgb[n]){ // split an RGB image into 3 channels
				long arrCount=0;

				if(normalize){

					float red_min=Float.MAX_VALUE,green_min=Float.MAX_VALUE,blue_min=Float.MAX_VALUE;
					float red_max=Float.MIN_VALUE,green_max=Float.MIN_VALUE,blue_max=Float.MIN_VALUE;

					for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
						// Color(int) reads red, green and blue from bits 16-23, 8-15 and 0-7 and
						// ignores alpha.
						Color col=new Color(arr2int[i][j]);

						if(mask==null || mask[i][j]){
							red_min=col.getRed()<red_min?col.getRed():red_min;
							green_min=col.getGreen()<green_min?col.getGreen():green_min;
							blue_min=col.getBlue()<blue_min?col.getBlue():blue_min;
							red_max=col.getRed()>red_max?col.getRed():red_max;
							green_max=col.getGreen()>green_max?col.getGreen():green_max;
							blue_max=col.getBlue()>blue_max?col.getBlue():blue_max;
						}
					}

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								// Scales each channel to 0~255 over the masked voxels, then
								// applies the weight. For example, min=10, max=60 and a value of
								// 35 give 255*25/50 = 127.5.
								xbaf.set(arrCount,countDim+0,weights[n]* 255*(col.getRed()-red_min)/(red_max-red_min));
								xbaf.set(arrCount,countDim+1,weights[n]* 255*(col.getGreen()-green_min)/(green_max-green_min));
								xbaf.set(arrCount++,countDim+2,weights[n]* 255*(col.getBlue()-blue_min)/(blue_max-blue_min));
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								xbafs[countDim+0].set(arrCount,weights[n]* 255*(col.getRed()-red_min)/(red_max-red_min));
								xbafs[countDim+1].set(arrCount,weights[n]* 255*(col.getGreen()-green_min)/(green_max-green_min));
								xbafs[countDim+2].set(arrCount++,weights[n]* 255*(col.getBlue()-blue_min)/(blue_max-blue_min));
							}
						}
					}
				}else{ // place RGB channels only

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);

							if(mask==null || mask[i][j]){
								xbaf.set(arrCount,countDim+0,weights[n]* col.getRed());
								xbaf.set(arrCount,countDim+1,weights[n]* col.getGreen());
								xbaf.set(arrCount++,countDim+2,weights[n]* col.getBlue());
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							Color col=new Color(arr2int[i][j]);
							if(mask==null || mask[i][j]){
								xbafs[countDim+0].set(arrCount,weights[n]* col.getRed());
								xbafs[countDim+1].set(arrCount,weights[n]* col.getGreen());
								xbafs[countDim+2].set(arrCount++,weights[n]* col.getBlue());
							}
						}
					}
				}

				countDim+=3;

			}else{ // single-channel data

				long arrCount=0;

				if(normalize){

					float min=Float.MAX_VALUE,max=Float.MIN_VALUE;
					// Min and max come only from voxels inside the mask. Voxels outside it are
					// never written.
					for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++)if(mask==null || mask[i][j]){
						min=arr2float[i][j]<min?arr2float[i][j]:min;
						max=arr2float[i][j]>max?arr2float[i][j]:max;
					}

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbaf.set(arrCount++,countDim,weights[n]* 255*(arr2float[i][j]-min)/(max-min));
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbafs[countDim].set(arrCount++,weights[n]* 255*(arr2float[i][j]-min)/(max-min));
							}
						}
					}

				}else{ // normalize==false

					if(!splitArrays){
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbaf.set(arrCount++,countDim, weights[n]* arr2float[i][j]);
							}
						}
					}else{
						for(int i=0;i<mz;i++)for(int j=0;j<mx*my;j++){
							if(mask==null || mask[i][j]){
								xbafs[countDim].set(arrCount++, weights[n]* arr2float[i][j]);
							}
						}
					}
				}

				countDim++;
			}
		}

		if((!splitArrays && xbaf.get(0).length==0) || (splitArrays && xbafs.length==0)) throw new IllegalArgumentException("******** Error imageVals2CoordsB: zero image dimensions for clustering ********");

		// voxelSizes needs at least two entries. Only x and y are passed on.
		float[] x_y_calib={(float)voxelSizes[0],(float)voxelSizes[1]};
		
		if(!splitArrays)xbaf.constrain(x_y_calib); 
		else for(int m=0;m<xbafs.length;m++)xbafs[m].constrain(x_y_calib); 

		// ----------------------------- bin each dimension ---------------------------------

		if(verbose && numBins>0)ps.println("bin data...");


		if(!splitArrays){

			for(int m=0;m<xbaf.get(0).length;m++){
				// -Float.MAX_VALUE is the most negative float, so maxi starts below any value.
				float mini=Float.MAX_VALUE,maxi=-Float.MAX_VALUE;

				for(long r=0;r<xbaf.length;r++) {
					mini=xbaf.get(r,m)<mini? xbaf.get(r,m):mini;
					maxi=xbaf.get(r,m)>maxi? xbaf.get(r,m):maxi;
				}

				float binrange=(maxi-mini)/numBins;

				if(verbose){
					if(numBins>0)
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
					else
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi);
				}

				// equalization
				if(numBins>0)
					for(long r=0;r<xbaf.length;r++) {
						// Snaps each value to the nearest of mini, mini+binrange, mini+2*binrange
						// and so on. For example, mini=0, maxi=255 and numBins=5 give binrange=51,
						// so 130 becomes round(2.55)*51 = 153. With numBins<=0 the values are left
						// as they are.
						xbaf.set(r,m,binrange * Math.round((xbaf.get(r,m)-mini)/binrange)+mini);
					}
			}
			return new Object[]{xbaf,mask,new int[]{mx,my,mz,numBits},voxSiz,colorMode,shortNames,isRgb,images};

		}else{

			for(int m=0;m<xbafs.length;m++){
				float mini=Float.MAX_VALUE,maxi=-Float.MAX_VALUE;

				for(long r=0;r<xbafs[m].length;r++){
					mini=xbafs[m].get(r)<mini? xbafs[m].get(r):mini;
					maxi=xbafs[m].get(r)>maxi? xbafs[m].get(r):maxi;
				}

				float binrange=(maxi-mini)/numBins;

				if(verbose){
					if(numBins>0)
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi+", binrange="+binrange);
					else
						ps.println("image group No."+m+": mini="+mini+", maxi="+maxi);
				}

				// equalization
				if(numBins>0)
					for(long r=0;r<xbafs[m].length;r++) {
						xbafs[m].set(r, binrange * Math.round((xbafs[m].get(r)-mini)/binrange)+mini);
					}
			}
			return new Object[]{xbafs,mask,new int[]{mx,my,mz,numBits},voxSiz,colorMode,shortNames,isRgb,images};
		}
	}

}
