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

/**
 * Turns sets of images into sample/dimension coordinate arrays for clustering.
 */
public class xClusterImageF implements KMeansListenerF,KMeansListenerFB {
  
  /**
   * Progress and warning messages go here and can be redirected by assigning another stream.
   */
  public static PrintStream ps = System.out;
  
  /************************************************************
   * converting images to image-based data samples/vars coordinates
   */
  public static Object[] imageVals2Coords(
    String[] inFILs,             // define observation set and dimensions
    String oneFIL,               // mask image
    float[] weight,              // weights for each image
    int toNBIN,                  // > 0: number of bins per image
    double[] toTHRE,             // values are clamped to [toTHRE[0],toTHRE[1]]; a NaN bound is ignored
    boolean toNORI,              // true = normalization value range of each image to 0-255 (each channel seperately if RGB)
    boolean toCab,               // method A/B
    boolean doTRT,               // transpose?
    int vb,                      // > 1: display input and mask images
    boolean verbo) {             // true = print progress infos
    
    // toCab false selects method A, true selects method B. Both receive the same arguments.
    if (! toCab)
      return imageVals2CoordsA(inFILs,oneFIL,weight,toNBIN,toTHRE,toNORI,doTRT,vb,verbo);
    else
      return imageVals2CoordsB(inFILs,oneFIL,weight,toNBIN,toTHRE,toNORI,doTRT,vb,verbo);
    
  }
  
  /** method A
   *
   */
  public static Object[] imageVals2CoordsA(
    String[] inFILs,             // define observation set and dimensions
    String oneFIL,               // mask image
    // weight == null means equal weight of 1
    // applied over the different images = the different sets of coordinates
    // weight.length < inFILs.length is OK -> remaining weight values are 1
    float[] weight,              // weights for each image
            
    int toNBIN,                  // > 0: number of bins per image
    double[] toTHRE,             // values are clamped to [toTHRE[0],toTHRE[1]]; a NaN bound is ignored
    boolean toNORI,              // true = normalization value range of each image to 0-255 (each channel seperately if RGB)
            
    boolean doTRT,               // transpose?
    int vb,                      // > 1: display input and mask images
    boolean verbo) {             // true = print progress infos
            
    // Only the first image decides this value; later RGB images do not change it.
    Integer ourchannel = new Integer(2); // 4 if the first image is RGB, else 2
    int i, j, p;
    String[] ims = new String[inFILs.length]; // short names without paths
    float[][] out;             // return data samples/vars coordinates
    int[] pix = null;          // original pixels
    float[] gar = null;        // original gray levels
    int mx=-1,my=-1,mz=-1;     // image dimensions
    int nbits=-1;              // number of bits
    double[] mvoxSiz = {1.0,1.0,1.0}; // voxel size
    int nChanels = 0;          // number of output dimensions
    boolean[] isRGBS = new boolean[inFILs.length]; // true = RGB image
    boolean[] isVOLS = new boolean[inFILs.length]; // true = volume of slices
            
    String[] fils;
    float maxi;
    float mini;
    Color pix_col;
            
    if (verbo)
      ps.println("check input images");
    // The first pass reads only the header of each image (the first slice of a volume) to fix mx,
    // my, mz and count output dimensions. This lets out be allocated once before any pixel data is
    // read. RGB adds 3 dimensions and anything else adds 1.
    for (i = 0; i < inFILs.length; i++) {
      if (inFILs[i].replace('\\','/').endsWith("/"))
        inFILs[i] = inFILs[i].substring(0,inFILs[i].length()-1); // remove trailing /
      isVOLS[i] = (new File(inFILs[i])).isDirectory();
      if (isVOLS[i]) {
        // The voxel size is overwritten per volume, so the last volume listed decides the returned
        // mvoxSiz.
        mvoxSiz = xImageVolIO.readVoxSiz(inFILs[i]);
        fils = xList.listFiles(inFILs[i],new xListImageFilter(),false); // 2D slices of 3D image volume
        if (mz < 0)
          mz = fils.length;
        else if (mz != fils.length)
          throw new IllegalArgumentException(
            "******** Error # slices ("+mz+", "+fils.length+
            ") must agree in all volumes!");
        Object[] iax = xImageVolIO.readImaX(fils[0]);
        int mx_i = ((int[]) iax[1])[0];
        if (mx < 0)
          mx = mx_i;
        else if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + mx_i + ") must agree in all volumes!");
        int my_i = ((int[]) iax[1])[1];
        if (my < 0)
          my = my_i;
        else if (my != my_i)
          throw new IllegalArgumentException("******** Error my (" + my + ", " + my_i + ") must agree in all volumes!");
        nbits = ((int[]) iax[2])[0];
        int nchannels = ((int[]) iax[2])[1];
        if (verbo) ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
        if (verbo) ps.println("numBits, numBands: (" + nbits + ", " + nchannels + ")");
        if (nchannels == 3) {
          isRGBS[i] = true;
          nChanels += 3;
        } else {
          isRGBS[i] = false;
          nChanels += 1;
        }
        if (i == 0 && nchannels == 3) ourchannel = new Integer(4);
      }
      else {
        Object[] iax = xImageVolIO.readImaX(inFILs[i]);
        int mx_i = ((int[]) iax[1])[0];
        if (mx < 0)
          mx = mx_i;
        else if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + mx_i + ") must agree in all images!");
        int my_i = ((int[]) iax[1])[1];
        if (my < 0)
          my = my_i;
        else if (my != my_i)
          throw new IllegalArgumentException("******** Error my (" + my + ", " + my_i + ") must agree in all images!");
        // A single image sets mz to 1, so any volume listed after it must have exactly one slice
        // or the slice check throws.
        mz = 1;
        nbits = ((int[]) iax[2])[0];
        int nchannels = ((int[]) iax[2])[1];
        if (verbo) ps.println("mx, my: (" + mx + ", " + my + ")");
        if (verbo) ps.println("numBits, numBands: (" + nbits + ", " + nchannels + ")");
        if (nchannels == 3) {
          isRGBS[i] = true;
          nChanels += 3;
        } else {
          isRGBS[i] = false;
          nChanels += 1;
        }
        if (i == 0 && nchannels == 3) ourchannel = new Integer(4);
      }
      ims[i] = inFILs[i].replace('\\','/'); // unify path separators
      // paths of sub-folders won't be displayed in the final output
      if (ims[i].indexOf('/') >= 0)
        ims[i] = ims[i].substring(ims[i].lastIndexOf('/')+1);
    }
    
    // This catches the case where no dimensions were read, e.g. an empty inFILs.
    if (mx <= 0 || my <= 0 || mz <= 0)
      throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty image, check path! ********");
    
    // read mask image
    int maxxx = 0;
    boolean[] oneima = null;
    if (oneFIL != null) {
      if (verbo)
        ps.println("read image mask");
      boolean isVOLA = (new File(oneFIL)).isDirectory();
      int nchannels;
      
      if (isVOLA) {
        Object[] obzx = xImageVolIO.readVolX(oneFIL);
        
        if (obzx[0] instanceof int[]) pix = (int[]) obzx[0];
        else if (obzx[0] instanceof float[]) gar = (float[]) obzx[0];
        
        int mx_i = ((int[]) obzx[1])[0];
        int my_i = ((int[]) obzx[1])[1];
        int mz_i = ((int[]) obzx[1])[2];
        nchannels = ((int[]) obzx[2])[1];
        if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx of mask (" + mx_i + ") must agree with mx of volume (" + mx + ")!");
        if (my != my_i)
          throw new IllegalArgumentException("******** Error my of mask (" + my_i + ") must agree with my of volume (" + my + ")!");
        // When the mask has a different slice count than the inputs, it is fitted to mz. A longer
        // mask is cut to its first mz slices. A shorter one is repeated whole mz/mz_i times, e.g.
        // mz=10, mz_i=4 gives two copies over slices 0-7, and slices 8-9 stay 0 and so fall
        // outside the mask.
        if (mz != mz_i) {
          if (verbo) ps.println("warning: mz of mask (" + mz_i + ") is being adjusted to mz of volume (" + mz + ")");
          if (pix != null) {
            int[] pix1 = new int[mx * my * mz];
            if (mz < mz_i) for (i = 0; i < mx * my * mz; i++) pix1[i] = pix[i];
            else for (i = 0; i < mz / mz_i; i++) for (j = 0; j < mx * my * mz_i; j++) pix1[j + i * mx * my * mz_i] = pix[j];
            pix = pix1;
          } else if (gar != null) {
            float[] gar1 = new float[mx * my * mz];
            if (mz < mz_i) for (i = 0; i < mx * my * mz; i++) gar1[i] = gar[i];
            else for (i = 0; i < mz / mz_i; i++) for (j = 0; j < mx * my * mz_i; j++) gar1[j + i * mx * my * mz_i] = gar[j];
            gar = gar1;
          }
        }
      } else {
        Object[] obzx = xImageVolIO.readImaX(oneFIL);
        
        if (obzx[0] instanceof int[]) pix = (int[]) obzx[0];
        else if (obzx[0] instanceof float[]) gar = (float[]) obzx[0];
        
        int mx_i = ((int[]) obzx[1])[0];
        int my_i = ((int[]) obzx[1])[1];
        nchannels = ((int[]) obzx[2])[1];
        if (mx != mx_i)
          throw new IllegalArgumentException("******** Error mx of mask (" + mx_i + ") must agree with mx of image (" + mx + ")!");
        if (my != my_i)
          throw new IllegalArgumentException("******** Error my of mask (" + my_i + ") must agree with my of image (" + my + ")!");
      }
      
      if (verbo)
        ps.println("fill mask");
      // A voxel belongs to the mask when it is nonzero (single channel), not opaque black (multi
      // channel), or nonzero and not NaN (float data). maxxx counts these voxels and becomes the
      // number of samples.
      if (pix != null) {
        oneima = new boolean[pix.length];
        if (nchannels == 1)
          for (i = 0; i < pix.length; i++) {
            if (pix[i] != 0) {
              maxxx++;
              oneima[i] = true;
            }
          }
        else
          for (i = 0; i < pix.length; i++) {
            if (pix[i] != -16777216) { // opaque black
              maxxx++;
              oneima[i] = true;
            }
          }
      } else if (gar != null) {
        oneima = new boolean[gar.length];
        for (i = 0; i < gar.length; i++) {
          if (gar[i] != 0 && ! Float.isNaN(gar[i])) {
            maxxx++;
            oneima[i] = true;
          }
        }
      }
      
      if (vb > 1) {
        if (mz == 1) xDisplay.DispIma(mx, my, oneima, "mask image", false);
        else xDisplay.DispVol(mx,my,mz,1024,1024,2,oneima,"mask volume",false);
      }
      
      // These emptiness checks run only when a mask is given.
      if (maxxx <= 0)
        throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering mask " + maxxx + "********");
      if (nChanels <= 0)
        throw new IllegalArgumentException("******** Error imageVals2CoordsA: empty clustering dimension " + nChanels + "********");
      
    } // if oneFIL != null
    else {
      // Without a mask every voxel of the mx*my*mz grid is a sample.
      maxxx = mx * my * mz;
    }
    
    if (verbo)
      ps.println("fill in coordinates for clustering");
    // fill in coordinates
    if (! doTRT) {
      // doTRT false gives out[sample][dimension]; true gives out[dimension][sample]. Every later
      // loop indexes according to this choice.
      out = new float[maxxx][nChanels];
    } else {
      out = new float[nChanels][maxxx];
    }
    // fill out and display images
    if (weight == null) {
      weight = new float[inFILs.length];
      Arrays.fill(weight,1.0f);
    } else if (weight.length < inFILs.length) {
      float[] w1 = new float[inFILs.length];
      Arrays.fill(w1,1.0f);
      System.arraycopy(weight,0,w1,0,weight.length);
      weight = w1;
    }
    Object ima = null;
    int channeN = 0; // first output dimension of the current image
    // This is the second pass, which reads the full data. topos restarts at 0 for every image, so
    // sample k refers to the same voxel in every image, taken in scan order over the voxels the
    // mask keeps. channeN is the image's first column, e.g. RGB, gray, gray uses columns 0-2, 3
    // and 4.
    for (i = 0; i < inFILs.length; i++) {
      pix = null;
      gar = null;
      // RGB data stays as packed int pixels. Gray data is turned into float so one code path
      // serves int and float images.
      if (isVOLS[i]) {
        if (isRGBS[i]) {
          pix = ((int[])((xImageVolIO.readVolX(inFILs[i]))[0]));
          ima = pix;
          if (vb > 1) xDisplay.DispRgbVol(mx,my,mz,1024,1024,2,pix,"original volume "+i,false);
        } else {
          Object[] iax = xImageVolIO.readVolX(inFILs[i]);
          if (iax[0] instanceof int[])
            ima = gar = xConvertArr.arr2float((int[])iax[0]);
          else if (iax[0] instanceof float[])
            ima = gar = (float[])iax[0];
          if (vb > 1) xDisplay.DispVol(mx,my,mz,1024,1024,2,ima,"original volume "+i,false,2);
        }
      }
      else {
        if (isRGBS[i]) {
          pix = ((int[])((xImageVolIO.readImaX(inFILs[i]))[0]));
          ima = pix;
          if (vb > 1) xDisplay.DispRgbIma(mx,my,pix,"original image "+i,false);
        } else {
          Object[] iax = xImageVolIO.readImaX(inFILs[i]);
          if (iax[0] instanceof int[])
            ima = gar = xConvertArr.arr2float((int[])iax[0]);
          else if (iax[0] instanceof float[])
            ima = gar = (float[])iax[0];
          if (vb > 1) xDisplay.DispIma(mx,my,ima,"original image "+i,false,2);
          
        }
      }
      
      if (isRGBS[i]) {
        int topos = 0; // sample counter
        // Per-channel normalization uses min and max taken only over masked voxels, then scales by
        // the image weight. Example: min 10, max 60, value 35 gives 255*25/50 = 127.5 before
        // weighting.
        if (toNORI) {
          // maxi, mini per channel
          float[] maxis = {
            java.lang.Float.MIN_VALUE,
            java.lang.Float.MIN_VALUE,
            java.lang.Float.MIN_VALUE
          };
          float[] minis = {
            java.lang.Float.MAX_VALUE,
            java.lang.Float.MAX_VALUE,
            java.lang.Float.MAX_VALUE
          };
          for (p = 0; p < mx*my*mz; p++) {
            if (oneima == null || oneima[p]) {
              // Color(int) takes the packed value as RGB and ignores alpha, so each component is
              // in 0-255.
              pix_col = new Color(pix[p]);
              minis[0] = pix_col.getRed() < minis[0] ? pix_col.getRed() : minis[0];
              minis[1] = pix_col.getGreen() < minis[1] ? pix_col.getGreen() : minis[1];
              minis[2] = pix_col.getBlue() < minis[2] ? pix_col.getBlue() : minis[2];
              maxis[0] = pix_col.getRed() > maxis[0] ? pix_col.getRed() : maxis[0];
              maxis[1] = pix_col.getGreen() > maxis[1] ? pix_col.getGreen() : maxis[1];
              maxis[2] = pix_col.getBlue() > maxis[2] ? pix_col.getBlue() : maxis[2];
            }
          }
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[topos][channeN+0] = weight[i]*255f*(pix_col.getRed()-minis[0])/(maxis[0]-minis[0]);
                out[topos][channeN+1] = weight[i]*255f*(pix_col.getGreen()-minis[1])/(maxis[1]-minis[1]);
                out[topos++][channeN+2] = weight[i]*255f*(pix_col.getBlue()-minis[2])/(maxis[2]-minis[2]);
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[channeN+0][topos] = weight[i]*255f*(pix_col.getRed()-minis[0])/(maxis[0]-minis[0]);
                out[channeN+1][topos] = weight[i]*255f*(pix_col.getGreen()-minis[1])/(maxis[1]-minis[1]);
                out[channeN+2][topos++] = weight[i]*255f*(pix_col.getBlue()-minis[2])/(maxis[2]-minis[2]);
              }
            }
          }
        } else {
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[topos][channeN+0] = weight[i]*pix_col.getRed();
                out[topos][channeN+1] = weight[i]*pix_col.getGreen();
                out[topos++][channeN+2] = weight[i]*pix_col.getBlue();
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                pix_col = new Color(pix[p]);
                out[channeN+0][topos] = weight[i]*pix_col.getRed();
                out[channeN+1][topos] = weight[i]*pix_col.getGreen();
                out[channeN+2][topos++] = weight[i]*pix_col.getBlue();
              }
            }
          }
        }
        channeN += 3;
      }
      else { // i.e. gray-valued images
        int topos = 0; // sample counter
        if (toNORI) {
          // maxi, mini of the gray values
          maxi = java.lang.Float.MIN_VALUE;
          mini = java.lang.Float.MAX_VALUE;
          for (p = 0; p < mx*my*mz; p++) {
            if (oneima == null || oneima[p]) {
              mini = gar[p] < mini ? gar[p] : mini;
              maxi = gar[p] > maxi ? gar[p] : maxi;
            }
          }
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[topos++][channeN] = weight[i]*255f*(gar[p]-mini)/(maxi-mini);
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[channeN][topos++] = weight[i]*255f*(gar[p]-mini)/(maxi-mini);
              }
            }
          }
        } else {
          if (! doTRT) {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[topos++][channeN] = weight[i]*gar[p];
              }
            }
          } else {
            for (p = 0; p < mx*my*mz; p++) {
              if (oneima == null || oneima[p]) {
                out[channeN][topos++] = weight[i]*gar[p];
              }
            }
          }
        }
        channeN += 1;
      }
      
    } // for
    
    // This rejects an output with no dimensions or no samples before the clamping and binning
    // loops index out[0].
    if ((! doTRT && out[0].length == 0) || (doTRT && out.length == 0))
      throw new IllegalArgumentException("******** Error imageVals2CoordsA: zero image dimensions for clustering ********");
    
    // Clamping runs after weighting and normalization, so both bounds are in output units. toTHRE
    // must hold two entries, and a NaN entry skips that bound.
    if (! (new Double(toTHRE[0])).isNaN()) { // NaN == NaN -> false, always!
      float fl = (float) toTHRE[0];
      for (i = 0; i < out.length; i++)
        for (j = 0; j < out[i].length; j++)
          out[i][j] = out[i][j] >= fl ? out[i][j] : fl;
    }
    if (! (new Double(toTHRE[1])).isNaN()) { // NaN == NaN -> false, always!
      float fh = (float) toTHRE[1];
      for (i = 0; i < out.length; i++)
        for (j = 0; j < out[i].length; j++)
          out[i][j] = out[i][j] <= fh ? out[i][j] : fh;
    }
    
    /// binning
    if (verbo && toNBIN > 0)
      ps.println("bin data...");
    // Binning quantizes each output dimension to toNBIN steps between its own min and max.
    // Example: mini=0, maxi=100, toNBIN=4 gives step 25, so 37 becomes 25 and 90 becomes 100, i.e.
    // toNBIN+1 levels. With toNBIN <= 0 real_range is computed but never applied, and only the
    // range is printed.
    if (! doTRT) {
      for (i = 0; i < out[0].length; i++) {
        // get maximal and minimal values
        mini = java.lang.Float.MAX_VALUE;
        maxi = - java.lang.Float.MAX_VALUE;
        for (j = 0; j < out.length; j++) {
          mini = out[j][i] < mini ? out[j][i] : mini;
          maxi = out[j][i] > maxi ? out[j][i] : maxi;
        }
        float real_range = (maxi-mini) / toNBIN;
        if (verbo) {
          if (toNBIN > 0) {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi + ", binrange="+real_range);
          }
          else {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi);
          }
        }
        // quantize data
        if (toNBIN > 0) {
          for (j = 0; j < out.length; j++) {
            out[j][i] = Math.round((out[j][i] - mini)/real_range) * real_range + mini;
          }
        }
      }
    } else {
      for (i = 0; i < out.length; i++) {
        // get maximal and minimal values
        mini = java.lang.Float.MAX_VALUE;
        maxi = -java.lang.Float.MAX_VALUE;
        for (j = 0; j < out[i].length; j++) {
          mini = out[i][j] < mini ? out[i][j] : mini;
          maxi = out[i][j] > maxi ? out[i][j] : maxi;
        }
        float real_range = (maxi-mini) / toNBIN;
        if (verbo) {
          if (toNBIN > 0) {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi + ", binrange="+real_range);
          }
          else {
            ps.println("image group No." + i + ": mini=" + mini + ", maxi=" + maxi);
          }
        }
        // quantize data
        if (toNBIN > 0) {
          for (j = 0; j < out[i].length; j++) {
            out[i][j] = Math.round((out[i][j] - mini)/real_range) * real_range + mini;
          }
        }
      }
    }
    
    // Result layout: [0] coordinates, [1] mask or null, [2] {mx,my,mz,nbits}, [3] voxel size, [4]
    // ourchannel, [5] short names, [6] RGB flags, [7] pixel data of the last image read.
    return (new Object[] { out, oneima, new int[]{mx,my,mz,nbits}, mvoxSiz, ourchannel, ims, isRGBS, ima });
    
  } // convert original images to coordinates
  
}
