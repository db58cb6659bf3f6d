package xjava.particle;

import java.io.File;
import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.morph.xnLabeln;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xRandomRGB;

/**
 * Reads in a set of images (or an image volume) and, if given, binary masks.
 *
 * For each particle the number of pixels / voxels, its size, its value and
 * the number of its pixels / voxels inside of the mask are calculated.
 */
public class xParticleWeights {

    // ___________________________________________________________________
    // STATIC VARIABLE(S)
    /**
     * Print stream
     */
    public static PrintStream ps = System.out;


    // ___________________________________________________________________
    // METHODS


    // ___________________________________________________________________
    /**
     * The main method. Manages the parameters and calls calculate().
     *
     * @param argv The command line array of arguments.
     */
    public static void  main(String argv[]){

        // parameters
        String inputPath = null;
        String binaryPath = null;
        String outputPath = null;

        String preamble = "x";
        boolean dim3 = false;
        int background = -1;
        double[] pixelSize = new double[] { -1.0, -1.0, -1.0 };
        boolean isLabeled = true;
        boolean display = false;
        boolean verbose = false;

        // ---------------------------------------------
        // get the arguments

        if (argv.length == 0){
            // print the usage
            argv = new String[] { "-u" };
         }

        // object that get the arguments and a usage for how to use the program.
        Object[] objArray = xArgs.getArgs(argv, "xjava.particle.xParticleWeights",
            "Calculate weights of particles in an image or image volume.  "
                + "The weights are calculated according to a binary mask.  "
                + "They represent the ratio of number of pixels / voxels "
                + "inside of the mask relativ to the total number of pixels / voxels per particle.",
         new xArgs()
            .put("-i  <inputPath>", 's', "Input path for image(s).  (Default: "     + inputPath + ")" )
            .put("-m  <inputPath>", 's', "Input path for mask(s).  (Default: "      + binaryPath + ")" )
            .put("-o  <inputPath>", 's', "Output path for image(s).  (Default: "    + outputPath + ")" )
            .put("-p  <preamble>",  's', "Preamble for the output image name.  (Default: '" + preamble + "')" )
            .put("-z",              'b', "Volumetric 3D labeling?  (Default: '"     + dim3 + "')" )
            .put("-b  <backgroundVal>", 'i', "Background value for image (if -1: take image value at (0, 0)).  (Default: " + background + ")" )
            .put("-d  <dx dy [dz]>",    'd', "Pixel size.  (Default: " + pixelSize[0] + ", " + pixelSize[1] + ", " + pixelSize[2] + ")", 0 )
            .put("-l",              'b', "Label images (or assume that they are already labeled)?  (Default: " + isLabeled + ")" )
            .put("-j",              'b', "Display images?  (Default: "                          + display + ")" )
            .put("-v",              'b', "Verbose?  (Default: " + verbose + ")" )
        );

        // get the arguments and set to the specific variables
        int ind = 0;
        // ind walks through objArray in the same order as the put calls above, so adding an option
        // means inserting its read at the matching position.
        if (objArray[ind++] != null){
            inputPath = ((String)objArray[ind-1]).replace('\\', '/');
        }
        if (objArray[ind++] != null){
            binaryPath = ((String)objArray[ind-1]).replace('\\', '/');
        }
        if (objArray[ind++] != null){
            outputPath = ((String)objArray[ind-1]).replace('\\', '/');
        }
        if (objArray[ind++] != null){
            preamble = ((String)objArray[ind-1]);
        }
        if (objArray[ind++] != null){
            // Flags toggle their defaults, so -z turns 3D on and -l turns labeling off, because
            // isLabeled starts as true.
            dim3 = !dim3;
        }
        if (objArray[ind++] != null){
            background = ((Integer)objArray[ind-1]).intValue();
        }
        if (objArray[ind++] != null){
            double[]  array = (double[])objArray[ind-1];
            // One value sets dx = dy, two set dx and dy, and three or more are used as given. In
            // the one- and two-value cases dz is set to 1, so 3D gets 1 for dz.
            if (array.length >= 3){
                pixelSize = array;
            } else if (array.length >= 2){
                pixelSize = new double[] { array[0], array[1], 1 };
            } else if (array.length >= 1){
                pixelSize = new double[] { array[0], array[0], 1 };
            }
        }
        if (objArray[ind++] != null){
            isLabeled = !isLabeled;
        }
        if (objArray[ind++] != null){
            display = !display;
        }
        if (objArray[ind++] != null){
            verbose = !verbose;
        }

        String line = "java xjava.particle.xParticleWeights";
        for (int i=0; i<argv.length; i++){
            line += (" " + argv[i]);
        }
        if (verbose){
            System.out.println("Call: " + line);
        }

        // ---------------------------------------------
        // implementation
        xParticleWeights.calculate(inputPath, binaryPath, outputPath, preamble,
            dim3, background, pixelSize, isLabeled, display, verbose);
    }


    // ___________________________________________________________________
    /**
     * Calculate the weights of all particles for the original image.
     *
     * @param inputPath  Path for the input image(s).
     * @param binaryPath Path for the binary image(s).
     * @param outputPath Path for the output image(s).
     * @param preamble   Preamble for the new image name.
     * @param dim3       Should the algorithm be volumetric?
     * @param background Background pixel that is neither counted for the weights nor colorized in the new image.
     * @param pixelSize  Pixel size: mcs per pixel in x, y (and z) direction.
     * @param isLabeled  Expects already labeled (possible colored) images.
     * @param display    Should the result be shown as an image?
     * @param verbose    Print information?
     */
    public static void  calculate(String inputPath, String binaryPath, String outputPath, String preamble,
        boolean dim3, int background, double[] pixelSize, boolean isLabeled, boolean display, boolean verbose){

        // ---------------------------------------------
        // pixel size
        double dx = pixelSize[0];
        double dy = pixelSize[1];
        double dz = -1;
        // dz stays -1 when only two sizes are given. It is used only in 3D, where -1 is replaced.
        if (pixelSize.length > 2){
            dz = pixelSize[2];
        }

        Object[] result = null;

        if (!dim3){
            // ---------------------------------------------
            // 2D 
            int[] originalBuffer = null;
            int mx = 0;
            int my = 0;
            int numBits = 0;
            int numBands = 0;

            // find names for 2D images
            String[] originalNames = null;
            int nOfOriginal = -1;
            if (inputPath != null){
                if (verbose){
                    System.out.println("list image files");
                }
                originalNames = xList.listFiles(inputPath, new xImageFileFilterWei());
                nOfOriginal = originalNames.length;
            }
            String[] binaryNames = null;
            int nOfBinary = -1;
            if (binaryPath != null){
                if (verbose){
                    System.out.println("list mask files");
                }
                binaryNames = xList.listFiles(binaryPath, new xImageFileFilterWei());
                nOfBinary = binaryNames.length;
                // A count mismatch is only reported. The loop still runs over nOfOriginal and
                // indexes binaryNames with the same ii, so the files are paired by list position.
                if (nOfOriginal != nOfBinary){
                    System.out.println("******** error: # images != # masks !!!");
                }
            }
            
            if (verbose){
                System.out.println("loop for all image names");
            }

            // loop for all image names
            for (int ii=0; ii<nOfOriginal; ii++){
                String imagePath = null;
                if (originalNames != null){
                    imagePath = originalNames[ii].replace('\\', '/');
                }
                String maskPath = null;
                if (binaryNames != null){
                    maskPath = binaryNames[ii].replace('\\', '/');
                }

                // ---------------------------------------------
                // read in the images

                mx = 0;
                my = 0;
                numBits = 0;
                numBands = 0;
                originalBuffer = null;
                boolean[] maskBuffer = null;

                if (inputPath != null){

                    // read an image
                    int[][] datain = xImageVolIO.readIma(imagePath);
                    originalBuffer = datain[0];
                    mx = datain[1][0];
                    my = datain[1][1];
                    numBits = datain[2][0];
                    numBands = datain[2][1];
                    
                    // negative pixel sizes are replaced by 1
                    if (dx < 0)  dx = 1;
                    if (dy < 0)  dy = 1;
                }

                if (binaryPath != null){

                    // read in the binary image
                    int[][] datain = xImageVolIO.readIma(maskPath);
                    int[] pixelBuffer = datain[0];

                    // The image and mask must share the same width and height, because the mask is
                    // indexed with image pixel indices. A mismatch is only reported.
                    if (mx != datain[1][0])   System.out.println("******** error: mx image != mx mask !!!");
                    if (my != datain[1][1])   System.out.println("******** error: my image != my mask !!!");

                    // binary mask
                    maskBuffer = new boolean[pixelBuffer.length];

                    // set values that are >= 128 to true
                    for (int i=0; i<pixelBuffer.length; i++){
                        if (pixelBuffer[i] >= 128){
                            maskBuffer[i] = true;
                        }
                    }
                }

                // This passes the size of the current file to the labeling.
                int[] imageSize = new int[] { mx, my };

                if (verbose){
                    if (imagePath != null){
                        System.out.println("Image file: " + imagePath);
                        if (binaryPath != null){
                            System.out.println("Mask file: " + maskPath);
                        }
                        System.out.println("numBits: " + numBits + ", numBands: " + numBands);
                    }
                    System.out.println("mx: " + mx + ", my: " + my + ", dx: " + dx + ", dy: " + dy);
                }
                
                if (display && originalBuffer != null){
                    if (numBands == 3){
                        xDisplay.DispRgbIma(mx, my, originalBuffer, "original image " + imagePath, false);                    
                    } else {
                        xDisplay.DispIma(mx, my, originalBuffer, "original image " + imagePath, false, 2);
                    }
                    if (maskBuffer != null){
                        xDisplay.DispIma(mx, my, originalBuffer, "original mask " + maskPath, false, 2);
                    }
                }

                // ---------------------------------------------
                // background value
                if (background == -1){
                    if (numBands == 3){
                        // With three bands the pixels are packed ARGB ints, so -16777216
                        // (0xFF000000) is opaque black. The value stays in background, so every
                        // later image in the loop uses it too.
                        background = -16777216;
                    } else {
                        background = 0;
                    }
                }
                
                // calculate the weights
                result = xParticleWeights.calcParticleWeights2D(originalBuffer, maskBuffer, imageSize, 
                    new double[] { dx, dy }, isLabeled, background, verbose);
                
                int[] nOfPixelsForImage = (int[])result[0];
                double[] weightForImage = (double[])result[1];
                int[] valueForImage = (int[])result[2];
                int[] count = (int[])result[3];
                if (verbose){
                    String format0 = xFormat.tightestFormat(new int[] { nOfPixelsForImage.length });
                    String format1 = xFormat.tightestFormat(nOfPixelsForImage);
                    String format2 = xFormat.tightestFormat(weightForImage);
                    String format3 = xFormat.tightestFormat(valueForImage);
                    String format4 = xFormat.tightestFormat(count);
        
                    System.out.println();
                    String line2 = format0 + " " + format1 + " " + format2 + " " + format3 + " " + format1 + "\n";
                    for (int i=0; i<nOfPixelsForImage.length; i++){
                        xFormat.printf(line2, new xParam().put(i).put(nOfPixelsForImage[i])
                            .put(weightForImage[i]).put(valueForImage[i])
                            .put(count[i]));
                    }
                    System.out.println();
                }

                // ---------------------------------------------
                // calculate an image with colored particles               

                // label buffer
                int[] labeledBuffer = null;
                // result[4] holds one index array per particle. The labeled buffer is allocated
                // only when the first entry is non-null. Label i+1 leaves 0 for pixels outside
                // every particle.
                if ((result != null) && (((int[][])result[4]).length > 0)){
                    // if the first particle exists
                    if (((int[][])result[4])[0] != null){
                        if (verbose){
                            System.out.println("construct labeled image");
                        }
                        labeledBuffer = new int[mx * my];
                    }
                    // set particles label
                    for (int i=0; i<((int[][])result[4]).length; i++){
                        int[] cur = ((int[][])result[4])[i];
                        if (cur != null){
                            for (int j=0; j<cur.length; j++){
                                // Label values start at 1 because 0 is the unlabeled value that
                                // colorizeLabels receives as its background.
                                labeledBuffer[cur[j]] = i + 1;
                            }
                        }
                    }
                }

                int nOfColor = 0;
                if (labeledBuffer != null){

                    if (verbose){
                        System.out.println("colorize 2D label image...");
                    }

                    // colorize it
                    nOfColor = ((int[][])result[4]).length + 1;
                    labeledBuffer = xRandomRGB.colorizeLabels(labeledBuffer, nOfColor, 0, verbose, 0, 0);
                }

                // ---------------------------------------------
                // write new image
                if ((outputPath != null) && (labeledBuffer != null)){

                    if (verbose){
                        System.out.println("write labeled 2D image...");
                    }

                    // remove path from image name
                    if (imagePath.indexOf('/') >= 0){
                        imagePath = imagePath.substring(imagePath.lastIndexOf('/')+1);
                    }
                    String name = outputPath + "/" + preamble + imagePath;
                    // mkdir creates only the last directory level, so the parent of outputPath
                    // must already exist.
                    if (!(new File(outputPath).isDirectory())){
                        new File(outputPath).mkdir();
                    }
                    if (verbose){
                        System.out.println("write image to " + name);
                    }

                    xImageVolIO.writeRgbIma(name, labeledBuffer, mx, my);
                }

                if (display && (labeledBuffer != null)){
                    xDisplay.DispRgbIma(mx, my, labeledBuffer, "new image", true);
                }
            }
        } else {

            // ---------------------------------------------
            // 3D 
            int[] originalBuffer = null;
            int mx = 0;
            int my = 0;
            int mz = 0;

            int numBits = 0;
            int numBands = 0;

            int mxBinary = 0;
            int myBinary = 0;
            int mzBinary = 0;
            boolean[] maskBuffer = null;

            if (inputPath != null){

                if (verbose){
                    System.out.println("read volume " + inputPath);
                }

                // use volumetric labeling
                // read in the volume
                Object[] results = xImageVolIO.readVol(inputPath, 'i', false);

                // get dimensions
                mx = ((Integer)results[0]).intValue();
                my = ((Integer)results[1]).intValue();
                mz = ((Integer)results[2]).intValue();
                originalBuffer = (int[])results[3];

                // pixel size
                if (dx < 0){
                    if (results.length >= 10){
                        dx = ((Double)results[4]).doubleValue();
                    } else {
                        dx = 1;
                    }
                }
                if (dy < 0){
                    if (results.length >= 10){
                        dy = ((Double)results[5]).doubleValue();
                    } else {
                        dy = 1;
                    }
                }
                if (dz < 0){
                    if (results.length >= 10){
                        dz = ((Double)results[6]).doubleValue();
                    } else {
                        dz = 1;
                    }
                }

                // The position of numBits and numBands in the read result depends on whether pixel
                // sizes are present in it.
                if (results.length >= 10){
                    numBits = ((Integer)results[10]).intValue();
                    numBands = ((Integer)results[11]).intValue();
                } else {
                    numBits = ((Integer)results[7]).intValue();
                    numBands = ((Integer)results[8]).intValue();
                }
            }

            if (binaryPath != null){
                // read in the mask volume
                Object[] results = xImageVolIO.readVol(binaryPath, 'i', false);
                
                // get dimensions
                mxBinary = ((Integer)results[0]).intValue();
                myBinary = ((Integer)results[1]).intValue();
                mzBinary = ((Integer)results[2]).intValue();
                int[] pixelBuffer = (int[])results[3];

                // The mask is indexed with image voxel indices, so all three dimensions must
                // match. A mismatch is only reported.
                if (mx != mxBinary)   System.out.println("******** error: mx image != mx mask !!!");
                if (my != myBinary)   System.out.println("******** error: my image != my mask !!!");
                if (mz != mzBinary)   System.out.println("******** error: mz image != mz mask !!!");

                // allocate the new buffer
                maskBuffer = new boolean[pixelBuffer.length];

                // set values that are >= 128 to true
                for (int i=0; i<pixelBuffer.length; i++){
                    if (pixelBuffer[i] >= 128){
                        maskBuffer[i] = true;
                    }
                }
            }

            int[] imageSize = new int[] { mx, my, mz };

            if (verbose){
                if (originalBuffer != null){
                    System.out.println("Image folder: " + inputPath);
                    if (binaryPath != null){
                        System.out.println("Mask folder: " + binaryPath);
                    }
                    System.out.println("numBits: " + numBits + ", numBands: " + numBands);
                }
                System.out.println("mx: " + mx + ", my: " + my + ", mz: " + mz + ", dx: " + dx + ", dy: " + dy + ", dz: " + dz);
            }

            if (display && (originalBuffer != null)){
                if (numBands == 3){
                    xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, originalBuffer, "original volume", false);
                } else {
                    xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, originalBuffer, "original volume", false, 2);
                }
                if (maskBuffer != null){
                    xDisplay.DispVol(mx, my, mz, 1024, 1024, 2, maskBuffer, "original mask volume", false, 2);
                }
            }

            // ---------------------------------------------
            // background value
            if (background == -1){
                if (numBands == 3){
                    // Packed ARGB opaque black (0xFF000000) for colour volumes. Otherwise zero is
                    // the background.
                    background = -16777216;
                } else {
                    background = 0;
                }
            }

            // calculate particle weights
            result = xParticleWeights.calcParticleWeights3D(originalBuffer, maskBuffer, imageSize, 
                new double[] { dx, dy, dz }, isLabeled, background, verbose);

            int[] nOfPixelsForVolume = (int[])result[0];
            double[] weightForVolume = (double[])result[1];
            int[] valueForVolume = (int[])result[2];
            int[] count = (int[])result[3];
            if (verbose){
                String format0 = xFormat.tightestFormat(new int[] { nOfPixelsForVolume.length });
                String format1 = xFormat.tightestFormat(nOfPixelsForVolume);
                String format2 = xFormat.tightestFormat(weightForVolume);
                String format3 = xFormat.tightestFormat(valueForVolume);
                String format4 = xFormat.tightestFormat(count);

                System.out.println();
                String line2 = format0 + " " + format1 + " " + format2 + " " + format3 + " " + format1 + "\n";
                for (int i=0; i<nOfPixelsForVolume.length; i++){
                    xFormat.printf(line2, new xParam().put(i).put(nOfPixelsForVolume[i])
                        .put(weightForVolume[i]).put(valueForVolume[i])
                        .put(count[i]));
                }

                System.out.println();
            }

            // ---------------------------------------------
            // calculate an image with colored particles                

            // label buffer
            int[] labeledBuffer = null;
            // Same construction as the 2D branch. Each particle's voxel indices are written as
            // label i+1 into an mx*my*mz buffer.
            if ((result != null) && (((int[][])result[4]).length > 0)){
                // if the first particle exists
                if (((int[][])result[4])[0] != null){
                    if (verbose){
                        System.out.println("construct labeled volume");
                    }
                    labeledBuffer = new int[mx * my * mz];
                }
                // set particles label
                for (int i=0; i<((int[][])result[4]).length; i++){
                    int[] cur = ((int[][])result[4])[i];
                    if (cur != null){
                        for (int j=0; j<cur.length; j++){
                            labeledBuffer[cur[j]] = i + 1;
                        }
                    }
                }
            }

            int nOfColor = 0;
            if (labeledBuffer != null){

                if (verbose){
                    System.out.println("colorize 3D label volume...");
                }

                // colorize it
                nOfColor = ((int[][])result[4]).length + 1;
                labeledBuffer = xRandomRGB.colorizeLabels(labeledBuffer, nOfColor, 0, verbose, 0, 0);
            }

            // ---------------------------------------------
            // write new volume                
            if ((outputPath != null) && (labeledBuffer != null)){

                if (verbose){
                    System.out.println("write image volume to " + outputPath);
                }

                if (!(new File(outputPath).isDirectory())){
                    new File(outputPath).mkdir();
                }

                // The whole labeled RGB volume is written under outputPath, with file names built
                // from the preamble.
                xImageVolIO.writeVolRGB(outputPath, preamble, labeledBuffer, new int[] { mx, my, mz }, null);
            }

            if (display && (labeledBuffer != null)){
                xDisplay.DispRgbVol(mx, my, mz, 1024, 1024, 2, labeledBuffer, "new volume", true);
            }
        }
    }


    // ___________________________________________________________________
    /**
     * Calculate the weights of all particles for a 2D original image.
     *
     * @param originalBuffer Original image buffer.
     * @param maskBuffer     The mask buffer respectively.
     * @param imageSize      The image size in x (and y) direction.
     * @param pixelSize      The pixel size in x (and y) direction.
     * @param isLabeled      Expects already labeled (possible colored) images.
     * @param background     The background pixel value.
     * @param verbose        Print information?
     *
     * @return Calculated weights for each particle.
     */
    public static Object[] calcParticleWeights2D(int[] originalBuffer, boolean[] maskBuffer,
        int[] imageSize, double[] pixelSize, boolean isLabeled, int background, boolean verbose){

        // image size
        int mx = 0;
        int my = 0;
        if (imageSize != null){
            mx = imageSize[0];
            my = imageSize[1];
        }

        // pixel size
        double dx = 1.0;
        double dy = 1.0;
        if (pixelSize != null){
            dx = pixelSize[0];
            dy = pixelSize[1];
        }

        int[][]    bufSort = null;

        if (isLabeled){
            // labeln the original image
            bufSort = xnLabeln.labelnBuf(mx, my, originalBuffer, background, 8, false);
        } else {
            // Without labeling, the pixel values are taken as existing labels. Pixels with the
            // background value are excluded.
            bufSort = xnLabeln.mask2buf(originalBuffer, new int[] { background });
        }

        // get the length
        int nOfImage = bufSort.length;

        // total length of each labeln
        int[]    nOfPixelsForOriginalImage = new int[nOfImage];
        double[] sizeNOriginalImage = new double[nOfImage];
        int[]    valueForOriginalImage = new int[nOfImage];

        // only pixel that have a particle decoration
        int[]    nOfPixelsForParticleImage = new int[nOfImage];

        // loop for all elements in the image
        for (int i=0; i<nOfImage; i++){

            // set length and particle size of current image
            nOfPixelsForOriginalImage[i] = bufSort[i].length;
            // The area in physical units is the pixel count times dx*dy. For example, 40 pixels at
            // 0.5 x 0.5 give 10.0.
            sizeNOriginalImage[i] = dx * dy * bufSort[i].length;

            // get original image pixel values
            valueForOriginalImage[i] = originalBuffer[bufSort[i][0]];

            // count the pixels of the particle that are inside of the mask
            for (int n=0; n<bufSort[i].length; n++){
                // Without a mask, every pixel counts as inside, so count equals the pixel count
                // and the ratio is 1.
                if ((maskBuffer == null) || maskBuffer[bufSort[i][n]])
                    nOfPixelsForParticleImage[i]++;
            }
        }

        // return the new image buffers
        return new Object[] {
            nOfPixelsForOriginalImage,
            sizeNOriginalImage,
            valueForOriginalImage,
            nOfPixelsForParticleImage,
            bufSort
        };
    }


    // ___________________________________________________________________
    /**
     * Calculate the weights of all particles for a volumetric original image.
     *
     * @param originalBuffer Original image buffer.
     * @param maskBuffer     The mask buffer respectively.
     * @param imageSize      The image size in x, y and z direction.
     * @param pixelSize      The pixel size in x, y and z direction.
     * @param isLabeled      Expects already labeled (possible colored) images.
     * @param background     The background pixel value.
     * @param verbose        Print information?
     *
     * @return Calculated weights for each particle.
     */
    public static Object[] calcParticleWeights3D(int[] originalBuffer, boolean[] maskBuffer,
        int[] imageSize, double[] pixelSize, boolean isLabeled, int background, boolean verbose){

        // image size
        int mx = 0;
        int my = 0;
        int mz = 0;
        if (imageSize != null){
            mx = imageSize[0];
            my = imageSize[1];
            mz = imageSize[2];
        }

        // pixel size
        double dx = 1.0;
        double dy = 1.0;
        double dz = 1.0;
        if (pixelSize != null){
            dx = pixelSize[0];
            dy = pixelSize[1];
            dz = pixelSize[2];
        }

        int[][]  bufSort = null;
        if (isLabeled){
            // labeln the original image
            bufSort = xnLabeln.labelnBuf(mx, my, mz, originalBuffer, background, 26, false);
        } else {
            // create list of particles
            bufSort = xnLabeln.mask2buf(originalBuffer, new int[] { background });
        }

        // get the length
        int nOfImage = bufSort.length;

        // total length of each labeln
        int[]    nOfPixelsForOriginalImage = new int[nOfImage];
        double[] sizeNOriginalImage = new double[nOfImage];
        int[]    valueForOriginalImage = new int[nOfImage];

        // only pixel that have a particle decoration
        int[]    nOfPixelsForParticleImage = new int[nOfImage];
        
        // loop for all elements in the image
        for (int i=0; i<nOfImage; i++){

            // set length and particle size of current image
            nOfPixelsForOriginalImage[i] = bufSort[i].length;
            // The volume is the voxel count times dx*dy*dz. For example, 8 voxels at 2 x 1 x 0.5
            // give 8.0.
            sizeNOriginalImage[i] = dx * dy * dz * bufSort[i].length;
            
            // get original image pixel values
            valueForOriginalImage[i] = originalBuffer[bufSort[i][0]];     
            
            // count the voxels of the particle that are inside of the mask
            for (int n=0; n<bufSort[i].length; n++){
                // A null mask counts every voxel as inside. Otherwise only voxels whose mask value
                // was at least 128 count.
                if ((maskBuffer == null) || maskBuffer[bufSort[i][n]])
                    nOfPixelsForParticleImage[i]++;
            }
        }

        // return the new image buffers
        return new Object[] {
            nOfPixelsForOriginalImage,
            sizeNOriginalImage,
            valueForOriginalImage,
            nOfPixelsForParticleImage,
            bufSort
        };
    }
}
