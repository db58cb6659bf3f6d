package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xConvertArr;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

/**
 * Reads a set of same-sized images or slice volumes, optionally masked, and turns them into
 * clustering points with one coordinate per grey band or three per RGB image.
 */
public class xClusterImage implements KMeansListener, KMeansListenerB {

  /**
   * system output stream (console)
   */
  public static PrintStream ps = System.out;

  /**
   * Returns {coords or per-dimension arrays, mask, {mx, my, mz, numBits}, voxelSize, imageType,
   * fileNames, isRgb, data}. Here data is only the pixels of the last input read. Throws
   * IllegalArgumentException when sizes disagree, the mask is empty or no size was found.
   */
  public static Object[] imageVals2CoordsB(String[] imagePaths, String maskPath, double[] weights, int numBins, double[] constraints, boolean normalize, boolean separateArrays, int displayLevel, boolean verbose) {
    // Type 2 is the default. It becomes 4 only when the first input has three bands; the bands of
    // later inputs never change it.
    Integer imageType = new Integer(2);
    String[] fileNames = new String[imagePaths.length];
    int mx = -1;
    int my = -1;
    int mz = -1;

    int numBits = -1;
    int numBands = -1;
    double[] voxelSize = {1.0, 1.0, 1.0};
    int numDims = 0;
    boolean[] isRgb = new boolean[imagePaths.length];
    boolean[] isVolume = new boolean[imagePaths.length];

    if (verbose) {
      ps.println("check input images");
    }
    for (int k = 0; k < imagePaths.length; k++) {
      // A trailing slash is stripped so that the file name taken later, after the last '/', is not
      // empty.
      if (imagePaths[k].replace('\\', '/').endsWith("/")) {
        imagePaths[k] = imagePaths[k].substring(0, imagePaths[k].length() - 1);
      }
      isVolume[k] = new File(imagePaths[k]).isDirectory();
      if (isVolume[k]) {
        // Each volume overwrites voxelSize, so the last volume's values are the ones returned. A
        // run of plain images keeps the {1, 1, 1} default.
        voxelSize = xImageVolIO.readVoxSiz(imagePaths[k]);
        String[] sliceFiles = xList.listFiles(imagePaths[k], new xListImageFilter(), false);
        //mz
        if (mz < 0) {
          mz = sliceFiles.length;
        } else if (mz != sliceFiles.length) {
          throw new IllegalArgumentException("******** Error # slices (" + mz + ", " + sliceFiles.length + ") must agree in all volumes!");
        }

        // Only the first slice is read here, so mx, my, bits and bands are taken as true for every
        // slice of the volume.
        Object[] slice = xImageVolIO.readImaX(sliceFiles[0]);
        //mx
        int sliceMx = ((int[]) slice[1])[0];
        if (mx < 0) {
          mx = sliceMx;
        } else if (mx != sliceMx) {
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + sliceMx + ") must agree in all volumes!");
        }
        //my
        int sliceMy = ((int[]) slice[1])[1];
        if (my < 0) {
          my = sliceMy;
        } else if (my != sliceMy) {
          throw new IllegalArgumentException("******** Error my (" + my + ", " + sliceMy + ") must agree in all volumes!");
        }
        //numBits,numBands
        numBits = ((int[]) slice[2])[0];
        int bands = ((int[]) slice[2])[1];

        if (verbose) {
          ps.println("mx, my, mz: (" + mx + ", " + my + ", " + mz + ")");
        }
        if (verbose) {
          ps.println("numBits, numBands: (" + numBits + ", " + bands + ")");
        }
        if (bands == 3) {
          isRgb[k] = true;
          numDims += 3;
        } else {
          isRgb[k] = false;
          numDims++;
        }
        if ((k == 0) && (bands == 3)) {
          imageType = new Integer(4);
        }
      } else {//read images
        Object[] image = xImageVolIO.readImaX(imagePaths[k]);
        //mx
        int imageMx = ((int[]) image[1])[0];
        if (mx < 0) {
          mx = imageMx;
        } else if (mx != imageMx) {
          throw new IllegalArgumentException("******** Error mx (" + mx + ", " + imageMx + ") must agree in all images!");
        }
        //my
        int imageMy = ((int[]) image[1])[1];
        if (my < 0) {
          my = imageMy;
        } else if (my != imageMy) {
          throw new IllegalArgumentException("******** Error my (" + my + ", " + imageMy + ") must agree in all images!");
        }
        // A plain image sets mz to 1 without a check. Mixing images with volumes, in either order,
        // leaves mz at 1.
        mz = 1;
        numBits = ((int[]) image[2])[0];
        int bands = ((int[]) image[2])[1];
        if (verbose) {
          ps.println("mx, my: (" + mx + ", " + my + ")");
        }
        if (verbose) {
          ps.println("numBits, numBands: (" + numBits + ", " + bands + ")");
        }
        if (bands == 3) {
          isRgb[k] = true;
          numDims += 3;
        } else {
          isRgb[k] = false;
          numDims++;
        }
        if ((k == 0) && (bands == 3)) {
          imageType = new Integer(4);
        }
      }
      fileNames[k] = imagePaths[k].replace('\\', '/');
      if (fileNames[k].indexOf('/') >= 0) {
        fileNames[k] = fileNames[k].substring(fileNames[k].lastIndexOf('/') + 1);
      }
    }

    // All three sizes stay at -1 only if no input was read. An empty imagePaths therefore ends in
    // the exception at the bottom.
    if ((mx > 0) && (my > 0) && (mz > 0)) {
      //read in image mask
      long numPoints = 0;
      boolean[][] mask = null;
      if (maskPath != null) {
        if (verbose) {
          ps.println("read image mask");
        }
        boolean maskIsVolume = new File(maskPath).isDirectory();
        Object[] maskData = null;
        float[][] maskFloat = null;
        int[][] maskInt = null;
        int maskBands;

        if (maskIsVolume) {//image volume
          maskData = xImageVolIO.nreadVolX(maskPath);
          if (maskData[0] instanceof int[][]) {
            maskInt = (int[][]) maskData[0];
          } else if (maskData[0] instanceof float[][]) {
            maskFloat = (float[][]) maskData[0];
          }
          int maskMx = ((int[]) maskData[1])[0];
          int maskMy = ((int[]) maskData[1])[1];
          int maskMz = ((int[]) maskData[1])[2];

          maskBands = ((int[]) maskData[2])[1];
          if (mx != maskMx) {
            throw new IllegalArgumentException("******** Error mx of mask (" + maskMx + ") must agree with mx of volume (" + mx + ")!");
          } else if (my != maskMy) {
            throw new IllegalArgumentException("******** Error my of mask (" + maskMy + ") must agree with my of volume (" + my + ")!");
          } else if (mz != maskMz) {
            // A mask with a different slice count is cut down or repeated to match, rather than
            // rejected.
            if (verbose) {
              ps.println("warning: mz of mask (" + maskMz + ") is being adjusted to mz of volume (" + mz + ")");
            }
            if (maskInt != null) {
              int[][] adjusted = new int[mz][mx * my];
              if (mz < maskMz) {
                for (int s = 0; s < mz; s++) {
                  for (int p = 0; p < mx * my; p++) {
                    adjusted[s][p] = maskInt[s][p];
                  }
                }
              } else {
                // repeat the mask slices to fill the volume
                for (int r = 0; r < mz / maskMz; r++) {
                  for (int s = 0; s < maskMz; s++) {
                    for (int p = 0; p < mx * my; p++) {
                      adjusted[s + (r * maskMz)][p] = maskInt[s][p];
                    }
                  }
                }
              }
              maskInt = adjusted;
            } else {
              float[][] adjusted = new float[mz][mx * my];
              if (mz < maskMz) {
                for (int s = 0; s < mz; s++) {
                  for (int p = 0; p < mx * my; p++) {
                    adjusted[s][p] = maskFloat[s][p];
                  }
                }
              } else {
                // repeat the mask slices to fill the volume
                for (int r = 0; r < mz / maskMz; r++) {
                  for (int s = 0; s < maskMz; s++) {
                    for (int p = 0; p < mx * my; p++) {
                      adjusted[s + (r * maskMz)][p] = maskFloat[s][p];
                    }
                  }
                }
              }
              maskFloat = adjusted;
            }
          }
        } else {//image file
          maskData = xImageVolIO.readImaX(maskPath);
          if (maskData[0] instanceof int[]) {
            maskInt = new int[][]{(int[]) maskData[0]};
          } else if (maskData[0] instanceof float[]) {
            maskFloat = new float[][]{(float[]) maskData[0]};
          }
          int maskMx = ((int[]) maskData[1])[0];
          int maskMy = ((int[]) maskData[1])[1];

          maskBands = ((int[]) maskData[2])[1];
          if (mx != maskMx) {
            throw new IllegalArgumentException("******** Error mx of mask (" + maskMx + ") must agree with mx of image (" + mx + ")!");
          } else if (my != maskMy) {
            throw new IllegalArgumentException("******** Error my of mask (" + maskMy + ") must agree with my of image (" + my + ")!");
          }
        }
        //fill mask
        if (verbose) {
          ps.println("fill mask");
        }
        if (maskInt != null) {
          mask = new boolean[maskInt.length][maskInt[0].length];
          // For a one-band mask, any nonzero value is inside. For a multi-band mask, the ARGB
          // value is compared as a whole.
          if (maskBands == 1) {
            for (int s = 0; s < maskInt.length; s++) {
              for (int p = 0; p < maskInt[s].length; p++) {
                if (maskInt[s][p] != 0) {
                  numPoints++;
                  mask[s][p] = true;
                }
              }
            }
          } else {
            // opaque black counts as outside the mask
            for (int s = 0; s < maskInt.length; s++) {
              for (int p = 0; p < maskInt[s].length; p++) {
                if (maskInt[s][p] != 0xFF000000) {
                  numPoints++;
                  mask[s][p] = true;
                }
              }
            }
          }
        } else if (maskFloat != null) {
          mask = new boolean[maskFloat.length][maskFloat[0].length];
          for (int s = 0; s < maskFloat.length; s++) {
            for (int p = 0; p < maskFloat[s].length; p++) {
              // NaN counts as outside, the same as zero.
              if ((maskFloat[s][p] != 0.0f) && (!Float.isNaN(maskFloat[s][p]))) {
                numPoints++;
                mask[s][p] = true;
              }
            }
          }
        }
        //display mask
        if (displayLevel > 1) {
          if (mz == 1) {
            // This display reads only mask[0]. In the single-image case that is the whole mask.
            xDisplay.DispIma(mx, my, mask[0], "mask image", false);
          } else {
            xDisplay.DispVol(mx, my, 1024, 1024, 2, mask, "mask volume", false);
          }
        }

        if (numPoints <= 0) {
          throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering mask " + numPoints + "********");
        } else if (numDims <= 0) {
          throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty clustering dimension " + numDims + "********");
        }
      } else {
        // With no mask, every voxel is a point. The long cast keeps large volumes from overflowing
        // int.
        numPoints = (long) mx * my * mz;
      }

      //fill in coordinates
      if (verbose) {
        ps.println("fill in coordinates for clustering");
      }
      xBigArrDouble2 coords = null;
      xBigArrDouble[] coordArrays = null;
      if (!separateArrays) {
        coords = new xBigArrDouble2(numPoints, numDims);
      } else {
        coordArrays = new xBigArrDouble[numDims];
        for (int d = 0; d < numDims; d++) {
          coordArrays[d] = new xBigArrDouble(numPoints);
        }
      }

      // Missing weights default to 1. A short array is padded with 1 for the remaining inputs, and
      // extra entries are ignored.
      if (weights == null) {
        weights = new double[imagePaths.length];
        Arrays.fill(weights, 1);
      } else if (weights.length < imagePaths.length) {
        double[] padded = new double[imagePaths.length];
        Arrays.fill(padded, 1);
        System.arraycopy(weights, 0, padded, 0, weights.length);
        weights = padded;
      }
      Object[] data = null;

      // dim is the first coordinate column of input k. It moves by 3 for RGB and by 1 otherwise,
      // so column order follows input order.
      for (int k = 0, dim = 0; k < imagePaths.length; k++) {
        double[][] values = null;
        int[][] rgb = null;
        if (isVolume[k]) {
          if (isRgb[k]) {
            data = rgb = (int[][]) xImageVolIO.nreadVolX(imagePaths[k])[0];

            if (displayLevel > 1) {
              xDisplay.DispRgbVol(mx, my, 1024, 1024, 2, rgb, "original volume " + k, false);
            }
          } else {
            Object[] volume = xImageVolIO.nreadVolX(imagePaths[k]);
            if (volume[0] instanceof int[][]) {
              data = values = xConvertArr.arr22double((int[][]) volume[0]);
            } else if (volume[0] instanceof float[][]) {
              data = values = xConvertArr.arr22double((float[][]) volume[0]);
            }
            if (displayLevel > 1) {
              xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, data, "original volume " + k, false, 2);
            }
          }
        } else {
          if (isRgb[k]) {
            Object[] image = xImageVolIO.readImaX(imagePaths[k]);
            data = rgb = new int[][]{(int[]) image[0]};
            if (displayLevel > 1) {
              xDisplay.DispRgbIma(mx, my, rgb[0], "original image " + k, false);
            }
          } else {
            Object[] image = xImageVolIO.readImaX(imagePaths[k]);
            if (image[0] instanceof int[]) {
              data = values = new double[][]{xConvertArr.arr2double((int[]) image[0])};
            } else if (image[0] instanceof float[]) {
              data = values = new double[][]{xConvertArr.arr2double((float[]) image[0])};
            }
            if (displayLevel > 1) {
              xDisplay.DispIma(mx, my, values[0], "original image " + k, false, 2);
            }
          }
        }

        // point restarts at 0 for each input. Because every input walks the same mask in the same
        // slice and pixel order, row n means the same voxel in every column.
        if (isRgb[k]) {
          //rgb
          long point = 0;

          if (normalize) {//normalized
            float minRed = Float.MAX_VALUE;
            float minGreen = Float.MAX_VALUE;
            float minBlue = Float.MAX_VALUE;
            // Float.MIN_VALUE is the smallest positive float, not the most negative one. Channel
            // values are at least 0, so a channel that is 0 everywhere keeps max equal to
            // MIN_VALUE.
            float maxRed = Float.MIN_VALUE;
            float maxGreen = Float.MIN_VALUE;
            float maxBlue = Float.MIN_VALUE;

            for (int s = 0; s < mz; s++) {
              for (int p = 0; p < mx * my; p++) {
                Color color = new Color(rgb[s][p]);

                if ((mask == null) || (mask[s][p])) {
                  minRed = color.getRed() < minRed ? color.getRed() : minRed;
                  minGreen = color.getGreen() < minGreen ? color.getGreen() : minGreen;
                  minBlue = color.getBlue() < minBlue ? color.getBlue() : minBlue;

                  maxRed = color.getRed() > maxRed ? color.getRed() : maxRed;
                  maxGreen = color.getGreen() > maxGreen ? color.getGreen() : maxGreen;
                  maxBlue = color.getBlue() > maxBlue ? color.getBlue() : maxBlue;
                }
              }
            }
            if (!separateArrays) {//not separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);

                  if ((mask == null) || (mask[s][p])) {
                    // Each channel is scaled to 0..255 times the weight. For example, red 100 with
                    // a range of 50..150 and weight 2 gives 255*2*50/100 = 255. If a channel is
                    // constant inside the mask, then max - min is 0 and the result is NaN.
                    coords.set(point, 0 + dim, 255.0d * weights[k] * (color.getRed() - minRed) / (maxRed - minRed));
                    coords.set(point, 1 + dim, 255.0d * weights[k] * (color.getGreen() - minGreen) / (maxGreen - minGreen));
                    coords.set(point++, 2 + dim, 255.0d * weights[k] * (color.getBlue() - minBlue) / (maxBlue - minBlue));
                  }
                }
              }
            } else {//separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[0 + dim].set(point, 255.0d * weights[k] * (color.getRed() - minRed) / (maxRed - minRed));
                    coordArrays[1 + dim].set(point, 255.0d * weights[k] * (color.getGreen() - minGreen) / (maxGreen - minGreen));
                    coordArrays[2 + dim].set(point++, 255.0d * weights[k] * (color.getBlue() - minBlue) / (maxBlue - minBlue));
                  }
                }
              }
            }
          } else {//not normalized
            if (!separateArrays) {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);

                  if ((mask == null) || (mask[s][p])) {
                    // Without normalization, the raw 0..255 channel is multiplied by the weight.
                    coords.set(point, 0 + dim, weights[k] * color.getRed());
                    coords.set(point, 1 + dim, weights[k] * color.getGreen());
                    coords.set(point++, 2 + dim, weights[k] * color.getBlue());
                  }
                }
              }
            } else {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  Color color = new Color(rgb[s][p]);
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[0 + dim].set(point, weights[k] * color.getRed());
                    coordArrays[1 + dim].set(point, weights[k] * color.getGreen());
                    coordArrays[2 + dim].set(point++, weights[k] * color.getBlue());
                  }
                }
              }
            }
          }
          dim += 3;
        } else {
          //not rgb
          long point = 0;

          if (normalize) {//normalized
            double min = Double.MAX_VALUE;
            // -MAX_VALUE is used here rather than MIN_VALUE so that negative grey values are
            // tracked correctly.
            double max = -Double.MAX_VALUE;

            for (int s = 0; s < mz; s++) {
              for (int p = 0; p < mx * my; p++) {
                if ((mask == null) || (mask[s][p])) {
                  min = values[s][p] < min ? values[s][p] : min;
                  max = values[s][p] > max ? values[s][p] : max;
                }
              }
            }
            if (!separateArrays) {//not read into separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    // Grey values are scaled the same way. For example, a value of 30 in a range
                    // of 10..50 with weight 1 gives 255*20/40 = 127.5. A constant image gives NaN.
                    coords.set(point++, dim, 255.0d * weights[k] * (values[s][p] - min) / (max - min));
                  }
                }
              }
            } else {//read into separate arrays
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[dim].set(point++, 255.0d * weights[k] * (values[s][p] - min) / (max - min));
                  }
                }
              }
            }
          } else {//not normalized
            if (!separateArrays) {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coords.set(point++, dim, weights[k] * values[s][p]);
                  }
                }
              }
            } else {
              for (int s = 0; s < mz; s++) {
                for (int p = 0; p < mx * my; p++) {
                  if ((mask == null) || (mask[s][p])) {
                    coordArrays[dim].set(point++, weights[k] * values[s][p]);
                  }
                }
              }
            }
          }
          dim++;
        } //!read rgb
      } //read data
      // This check is never reached with zero points, because an empty mask is already rejected.
      // With no mask it catches numDims 0, where the coordinate arrays have no columns.
      if (((!separateArrays) && (coords.get(0L).length == 0)) || ((separateArrays) && (coordArrays.length == 0))) {
        throw new IllegalArgumentException("******** Error imageVals2CoordsB: zero image dimensions for clustering ********");
      }

      //constraints
      if (!separateArrays) {
        // Constraints are applied after weighting and normalizing, so their bounds are in scaled
        // units.
        coords.constrain(constraints);
      } else {
        for (int d = 0; d < coordArrays.length; d++) {
          coordArrays[d].constrain(constraints);
        }
      }

      //first bin data
      if (verbose) {
        if (numBins > 0) {
          ps.println("bin data...");
        }
      }
      if (!separateArrays) {//don't read into separate arrays
        // Binning is done per column, over all points, after constraints. The min and max are
        // recomputed here, so they reflect the constrained values.
        for (int d = 0; d < coords.get(0L).length; d++) {
          double min = Double.MAX_VALUE;
          double max = -Double.MAX_VALUE;

          for (long n = 0L; n < coords.length; n += 1L) {
            min = coords.get(n, d) < min ? coords.get(n, d) : min;
            max = coords.get(n, d) > max ? coords.get(n, d) : max;
          }
          // When numBins is 0 or less, binRange is infinite or negative. It is only used for the
          // message when numBins is greater than 0.
          double binRange = (max - min) / numBins;

          if (verbose) {
            if (numBins > 0) {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max + ", " + "binrange=" + binRange);
            } else {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max);
            }
          }

          if (numBins > 0) {
            for (long n = 0L; n < coords.length; n += 1L) {
              // Each value snaps to the nearest of numBins + 1 levels from min to max. For
              // example, with min 0, max 10 and 4 bins, binRange is 2.5, and 3.7 becomes 2.5. If
              // max equals min, binRange is 0 and the result is NaN.
              coords.set(n, d, (Math.round((coords.get(n, d) - min) / binRange) * binRange) + min);
            }
          }
        }
        return new Object[]{coords, mask, new int[]{mx, my, mz, numBits}, voxelSize, imageType, fileNames, isRgb, data};
      } else {//read in separate arrays
        for (int d = 0; d < coordArrays.length; d++) {
          double min = Double.MAX_VALUE;
          double max = -Double.MAX_VALUE;

          for (long n = 0L; n < coordArrays[d].length; n += 1L) {
            min = coordArrays[d].get(n) < min ? coordArrays[d].get(n) : min;
            max = coordArrays[d].get(n) > max ? coordArrays[d].get(n) : max;
          }
          double binRange = (max - min) / numBins;

          if (verbose) {//verbose
            if (numBins > 0) {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max + ", " + "binrange=" + binRange);
            } else {
              ps.println("image group No." + d + ": " + "mini=" + min + ", " + "maxi=" + max);
            }
          }

          if (numBins > 0) {
            for (long n = 0L; n < coordArrays[d].length; n += 1L) {
              // The same snapping is applied to each separate per-dimension array.
              coordArrays[d].set(n, (Math.round((coordArrays[d].get(n) - min) / binRange) * binRange) + min);
            }
          }
        }
        return new Object[]{coordArrays, mask, new int[]{mx, my, mz, numBits}, voxelSize, imageType, fileNames, isRgb, data};
      }
    } else {
      throw new IllegalArgumentException("******** Error imageVals2CoordsB: empty image, check path! ********");
    }
  }

}
