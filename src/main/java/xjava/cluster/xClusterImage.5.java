package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrShort;

public class xClusterImage
    implements KMeansListener, KMeansListenerB {

  /** Print stream. */
  public static PrintStream ps = System.out;

  /**
   * Converts image data into clustering coordinates with the specified format.
   *
   * @param dims image or volume size
   * @param bands number of bands of each input image
   * @param images input images
   * @param masks clustering masks
   * @param bandWeights weights for each input image
   * @param temperature number of bins for data binning, no binning if not positive
   * @param limits min/max values for clipping the data to be clustered
   * @param normalize normalise pixel values to range 0-255
   * @param perBand place each image band in a separate 1D xBigArr
   * @param displayLevel inputs and masks are displayed if greater than 1
   * @param verbose verbosity of function comments
   *
   * @return clustering coordinates and mode, Object[xBigArrDouble2 or xBigArrDouble[],Integer]
   */
  public static Object[] imageVals2CoordsB(int[] dims, int[] bands,
                                           Object[] images, Object[] masks,
                                           double[] bandWeights,
                                           int temperature, double[] limits,
                                           boolean normalize,
                                           boolean perBand, int displayLevel, boolean verbose) {

    // Defaults to mode 2 and switches to mode 4 only when the first image is a colour image. The
    // mode returned therefore depends on the order of the images, not only on their content.
    Integer CLUSTERING_MODE = new Integer(2);

    String[] IMAGE_TAGS = new String[images.length];

    int w = dims[0];
    int h = dims[1];
    int d = 1;

    if(dims.length > 2) d = dims[2];

    int nCImages = 0;
    boolean[] isImageColor = new boolean[images.length];
    boolean isVolume = (d > 1);

    // A non-positive width or height means there is no image data, and the method throws at the
    // end instead of returning.
    if(w > 0 && h > 0) {// pre-processing and data check
      // check input data
      if(verbose) ps.println("check input data");
      for(int iImage = 0; iImage < images.length; iImage++) {
        // A band count of 3 is accepted only for packed integer pixels, which are later split into
        // red, green and blue through java.awt.Color. Other types with 3 bands print an error and
        // contribute no columns, so nCImages does not count them.
        if(bands[iImage] == 3) {
          if(images[iImage] instanceof int[] ||
             images[iImage] instanceof int[][] ||
             images[iImage] instanceof xBigArrInt) {
            isImageColor[iImage] = true;
            nCImages += 3;
            // Only image 0 can change the mode. A colour image at a later position adds three
            // columns but leaves the mode as it is.
            if(iImage == 0) CLUSTERING_MODE = new Integer(4);
          }
          else ps.println(
              "******** error imageVals2CoordsB: number of bands is 3 but the image is not a color image!");
        }
        else {
          isImageColor[iImage] = false;
          nCImages++;
        }
      }
      // check binning mask and count elements
      long nBinElts = 0;
      if(masks != null) {
        if(verbose) ps.println("provide image masks");
        for(int zi = 0; zi < masks.length; zi++) {
          if(masks[zi] instanceof boolean[]) {
            // Each true entry of a mask adds one row to the coordinates. The masks are counted
            // over all entries, not per image.
            for(int yi = 0; yi < ( (boolean[]) masks[zi]).length; yi++) {
              if( ( (boolean[]) masks[zi])[yi]) {
                nBinElts++;
              }
            }
            if(displayLevel > 1) {
              if(d == 1) {
                xDisplay.DispIma(w, h, (boolean[]) masks[zi], "mask image " + zi, false);
              }
              else {
                xDisplay.DispVol(w, h, d, 1024, 1024, 2, (boolean[]) masks[zi],
                        "mask volume " + zi, false);
              }
            }
          }
          else if(masks[zi] instanceof boolean[][]) {
            for(int yi = 0; yi < ( (boolean[][]) masks[zi]).length; yi++) {
              for(int xi = 0; xi < ( (boolean[][]) masks[zi])[yi].length; xi++) {
                if( ( (boolean[][]) masks[zi])[yi][xi]) {
                  nBinElts++;
                }
              }
            }
            if(displayLevel > 1)
              xDisplay.DispVol(w, h, 1024, 1024, 2,
                      (boolean[][]) masks[zi], "mask volume " + zi, false);
          }
        }
        // A mask set that selects nothing would give zero rows to cluster, so it is rejected
        // before any storage is allocated.
        if(nBinElts == 0) {
          throw new IllegalArgumentException(
              "******** Error imageVals2CoordsB: empty clustering mask ********");
        }
      }
      else {
        // Without masks every voxel becomes one clustering element. The casts to long keep the
        // product exact, for example 2048*2048*1024 = 2^32 would overflow an int.
        nBinElts = (long)w * (long)h * (long)d;
      }
      if(verbose) ps.println("fill in coordinates for clustering");
      // convert input image/volume data to clustering coordinates
      // Be careful, the normalization is only done upon a mask
      xBigArrDouble2 coords = null;
      xBigArrDouble[] coordsB = null;
      // One row per clustering element and one column per band, with three columns for each colour
      // image.
      if(!perBand) coords = new xBigArrDouble2(nBinElts, nCImages);
      else {
        coordsB = new xBigArrDouble[nCImages];
        for(int i = 0; i < nCImages; i++) {
          coordsB[i] = new xBigArrDouble(nBinElts);
        }
      }

      // With no weights given, every image has weight 1.0, so values pass through unscaled.
      if(bandWeights == null) {
        bandWeights = new double[images.length];
        Arrays.fill(bandWeights, 1.0);
      }
      else {
        // A weight array shorter than the image list is padded with 1.0. For example, weights
        // {2.0} with three images become {2.0, 1.0, 1.0}.
        if(bandWeights.length < images.length) {
          double[] tempWeights = new double[images.length];
          Arrays.fill(tempWeights, 1.0);
          System.arraycopy(bandWeights, 0, tempWeights, 0, bandWeights.length);
          bandWeights = tempWeights;
        }
      }

      // co is the next free output column. It advances by 3 for a colour image and by 1 otherwise,
      // even when a pixel type is not filled below, so column positions always match the order of
      // the images.
      int co = 0;
      for(int ci = 0; ci < images.length; ci++) {
        // Display is for inspection only and does not affect the coordinates.
        if(displayLevel > 1) { // display input
          if(!isVolume) { // 2D case
            if(isImageColor[ci]) {
              // display RGB image
              if(images[ci] instanceof int[])
                xDisplay.DispRgbIma(w, h, (int[]) images[ci],
                           "original image " + ci, false);
            }
            else { // or any other type of image in Xjava
              xDisplay.DispIma(w, h, images[ci], "original image " + ci, false,
                      2);
            }
          }
          else { // 3D case
            if(isImageColor[ci]) {
              // display 3D RGB image
              if(images[ci] instanceof xBigArrInt)
                xDisplay.DispRgbVol(w, h, d, 1024, 1024, 2,
                           (xBigArrInt) images[ci],
                           "original volume " + ci, false);
            }
            else {
              // display gray level volume
              if(images[ci] instanceof xBigArrByte)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrByte) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrShort)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrShort) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrInt)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrInt) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrFloat)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrFloat) images[ci],
                        "original volume " + ci, false, 2);
              else if(images[ci] instanceof xBigArrDouble)
                xDisplay.DispVol(w, h, d, 1024, 1024, 2,
                        (xBigArrDouble) images[ci],
                        "original volume " + ci, false, 2);
            }
          }
        }
        if(isImageColor[ci]) {
          long index = 0;
          // Colour data is filled only from xBigArrInt pixels, and only with no masks or with
          // xBigArrBoolean masks. Other combinations leave their three columns unwritten.
          if(images[ci] instanceof xBigArrInt && (masks == null ||
                                                  masks[ci] instanceof
                                                  xBigArrBoolean)) {
            if(normalize) {
              float rmini = Float.MAX_VALUE;
              float gmini = Float.MAX_VALUE;
              float bmini = Float.MAX_VALUE;
              float rmaxi = Float.MIN_VALUE;
              float gmaxi = Float.MIN_VALUE;
              float bmaxi = Float.MIN_VALUE;
              // The extremes are taken only over pixels inside the mask, so the normalization
              // range reflects the masked region alone.
              for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                  rmini = ( ( (float) c.getRed()) < rmini) ? c.getRed() : rmini;
                  gmini = ( ( (float) c.getGreen()) < gmini) ? c.getGreen() :
                      gmini;
                  bmini = ( ( (float) c.getBlue()) < bmini) ? c.getBlue() :
                      bmini;
                  rmaxi = ( ( (float) c.getRed()) > rmaxi) ? c.getRed() : rmaxi;
                  gmaxi = ( ( (float) c.getGreen()) > gmaxi) ?
                      c.getGreen() : gmaxi;
                  bmaxi = ( ( (float) c.getBlue()) > bmaxi) ?
                      c.getBlue() : bmaxi;
                }
              }
              if(!perBand) {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // Worked example for one channel: red 50, minimum 10, maximum 210, weight 1
                    // gives 255*(50-10)/200 = 51.
                    coords.set(index, co + 0,
                               bandWeights[ci] * 255. * (c.getRed() - rmini) /
                               (rmaxi - rmini));
                    coords.set(index, co + 1,
                               bandWeights[ci] * 255. *
                               (c.getGreen() - gmini) / (gmaxi - gmini));
                    // index advances only after the third channel, so red, green and blue of one
                    // pixel share a single row.
                    coords.set(index++, co + 2,
                               bandWeights[ci] * 255. *
                               (c.getBlue() - bmini) / (bmaxi - bmini));
                  }
                }
              }
              else {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    coordsB[co + 0].set(index,
                                        bandWeights[ci] * 255. *
                                        (c.getRed() - rmini) /
                                        (rmaxi - rmini));
                    coordsB[co + 1].set(index,
                                        bandWeights[ci] * 255. *
                                        (c.getGreen() - gmini) /
                                        (gmaxi - gmini));
                    coordsB[co + 2].set(index++,
                                        bandWeights[ci] * 255. *
                                        (c.getBlue() - bmini) /
                                        (bmaxi - bmini));
                  }
                }
              }
            }
            else {
              if(!perBand) {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // xy->(R,G,B)
                    coords.set(index, co + 0, bandWeights[ci] * c.getRed());
                    coords.set(index, co + 1, bandWeights[ci] * c.getGreen());
                    coords.set(index++, co + 2, bandWeights[ci] * c.getBlue());
                  }
                }
              }
              else {
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  Color c = new Color( ( (xBigArrInt) images[ci]).get(pi));
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    // xy->(R,G,B)
                    coordsB[co + 0].set(index, bandWeights[ci] * c.getRed());
                    coordsB[co + 1].set(index, bandWeights[ci] * c.getGreen());
                    coordsB[co + 2].set(index++, bandWeights[ci] * c.getBlue());
                  }
                }
              }
            }
          }
          // Colour images always take three columns, whether or not their data was written.
          co += 3;
        }
        else {
          // index restarts at 0 for every image, so each band fills the rows from the first one.
          // The same mask order therefore yields the same row for the same pixel across bands.
          int index = 0;
          if(images[ci] instanceof xBigArrByte) {
            // Grey-level data is written only with no masks or with xBigArrBoolean masks. In any
            // other case this column is left unwritten.
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrByte) images[ci]).get(pi) < mini) ?
                        ( (xBigArrByte) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrByte) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrByte) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      // Normalized value is weight*255*(v-min)/(max-min). For example, v=30,
                      // min=20, max=120 gives 255*10/100 = 25.5 with weight 1.
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrByte) images[ci]).get(pi) - mini) /
                                 (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrByte) images[ci]).get(pi) -
                                       mini) /
                                      (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrByte) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrByte) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrShort) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrShort) images[ci]).get(pi) < mini) ?
                        ( (xBigArrShort) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrShort) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrShort) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrShort) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrShort) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrShort) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrShort) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrInt) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrInt) images[ci]).get(pi) < mini) ?
                        ( (xBigArrInt) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrInt) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrInt) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrInt) images[ci]).get(pi) - mini) /
                                 (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrInt) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrInt) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrInt) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrFloat) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                float mini = Float.MAX_VALUE;
                float maxi = Float.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrFloat) images[ci]).get(pi) < mini) ?
                        ( (xBigArrFloat) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrFloat) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrFloat) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrFloat) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrFloat) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrFloat) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrFloat) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          else if(images[ci] instanceof xBigArrDouble) {
            if(masks == null || masks[ci] instanceof xBigArrBoolean) {
              if(normalize) {
                // Double data keeps its minimum and maximum in double precision. The other pixel
                // types use float extremes.
                double mini = Double.MAX_VALUE;
                double maxi = Double.MIN_VALUE;
                for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                  if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                    mini = ( ( (xBigArrDouble) images[ci]).get(pi) < mini) ?
                        ( (xBigArrDouble) images[ci]).get(pi) : mini;
                    maxi = ( ( (xBigArrDouble) images[ci]).get(pi) > maxi) ?
                        ( (xBigArrDouble) images[ci]).get(pi) : maxi;
                  }
                }
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] * 255. *
                                 ( ( (xBigArrDouble) images[ci]).get(pi) -
                                  mini) / (maxi - mini));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] * 255. *
                                      ( ( (xBigArrDouble) images[ci]).get(pi) -
                                       mini) / (maxi - mini));
                    }
                  }
                }
              }
              else {
                if(!perBand) {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coords.set(index++, co,
                                 bandWeights[ci] *
                                 ( ( (xBigArrDouble) images[ci]).get(pi)));
                    }
                  }
                }
                else {
                  for(long pi = 0; pi < (long) w * (long) h * (long) d; pi++) {
                    if(masks == null || ( (xBigArrBoolean) masks[ci]).get(pi)) {
                      coordsB[co].set(index++,
                                      bandWeights[ci] *
                                      ( ( (xBigArrDouble) images[ci]).get(pi)));
                    }
                  }
                }
              }
            }
          }
          // Single-band images take exactly one column.
          co++;
        }
      }
      // Reached only when the band count is zero, that is, when no image produced a column.
      if( (!perBand && coords.get(0L).length == 0) ||
         (perBand && coordsB.length == 0)) {
        throw new IllegalArgumentException(
            "******** Error imageVals2CoordsB: zero image dimensions for clustering ********");
      }

      // value clipping according to the input ranges
      if(!perBand)
        coords.constrain(limits);
      else {
        // Clipping happens before binning, so the bin range below is computed from the clipped
        // values.
        for(int c = 0; c < coordsB.length; c++) {
          coordsB[c].constrain(limits);
        }
      }

      if(verbose && temperature > 0) ps.println("bin data...");
      // data binning
      if(!perBand) {
        for(int cc = 0; cc < coords.get(0L).length; cc++) {
          double minval = Double.MAX_VALUE;
          // -Double.MAX_VALUE is the lowest finite double. Any element therefore replaces it.
          double maxval = -Double.MAX_VALUE;
          for(long ek = 0; ek < coords.length; ek++) {
            minval = ( (coords.get(ek, cc) < minval)) ?
                coords.get(ek, cc) : minval;
            maxval = ( (coords.get(ek, cc) > maxval)) ?
                coords.get(ek, cc) : maxval;
          }
          // The bin width is the column range split into temperature steps. For example, min 0,
          // max 255 and temperature 5 give 51.
          double binres = (maxval - minval) / (double) temperature;
          if(verbose) {
            if(temperature > 0)
              ps.println("image group No." + cc + ": mini=" + minval +
                         ", maxi=" + maxval + ", binrange=" + binres);
            else ps.println("image group No." + cc + ": mini=" + minval +
                            ", maxi=" + maxval);
          }
          // Each value snaps to the nearest bin edge. With the example above, 130 becomes
          // round(2.549)=3, so 3*51+0 = 153. When temperature is not positive, values stay
          // unchanged and the width is only printed.
          if(temperature > 0) {
            for(long ek = 0; ek < coords.length; ek++) {
              coords.set(ek, cc,
                         ( (double) Math.round( (coords.get(ek, cc) - minval) /
                                               binres) *
                          binres + minval));
            }
          }
        }
        // Returns the combined two-dimensional array and the mode.
        return new Object[] {
            coords, CLUSTERING_MODE};
      }
      else { // data binning
        // Per-band binning uses its own range for each band, just like the columns in the combined
        // layout.
        for(int cc = 0; cc < coordsB.length; cc++) {
          double minval = Double.MAX_VALUE;
          double maxval = -Double.MAX_VALUE;
          for(long ek = 0; ek < coordsB[cc].length; ek++) {
            minval = ( (coordsB[cc].get(ek) < minval)) ?
                coordsB[cc].get(ek) : minval;
            maxval = ( (coordsB[cc].get(ek) > maxval)) ?
                coordsB[cc].get(ek) : maxval;
          }
          double binres = (maxval - minval) / (double) temperature;
          if(verbose) {
            if(temperature > 0)
              ps.println("image group No." + cc + ": mini=" + minval +
                         ", maxi=" + maxval + ", binrange=" + binres);
            else ps.println("image group No." + cc + ": mini=" + minval +
                            ", maxi=" + maxval);
          }
          if(temperature > 0) {
            for(long ek = 0; ek < coordsB[cc].length; ek++) {
              coordsB[cc].set(ek,
                              ( (double) Math.round( (coordsB[cc].get(ek) -
                  minval) / binres) *
                               binres + minval));
            }
          }
        }
        // Returns one array per band together with the mode.
        return new Object[] {
            coordsB, CLUSTERING_MODE};
      }
    }
    else throw new IllegalArgumentException(
        "******** Error imageVals2CoordsB: empty image, check path! ********");
  }

}
