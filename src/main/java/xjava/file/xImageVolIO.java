package xjava.file;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.File;

import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;

/**
 * Reads and writes images and image volumes (done by ImageJ).
 * <p>
 * An image is one file. A volume is a folder of slice images, listed in plain string order by
 * {@link xjava.utilities.xList#listFiles(String, java.io.FileFilter, boolean) xList.listFiles} with a
 * {@link xjava.utilities.xListImageFilter xListImageFilter}. The volume writers put the slices into the
 * folder as TIFF files named preamble + zero-padded slice number, so that the string order is the slice order.
 * <p>
 * Gray values come as they are stored (8, 16 or 32 bits); RGB pixels are packed ints with alpha 0xFF000000.
 */
public class xImageVolIO {

	// ------------------------------------------------------------------------------------------
	// reading
	// ------------------------------------------------------------------------------------------

	/**
	 * Reads an image with integer pixels (32-bit float values are cut to int).
	 *
	 * @param path  image file
	 * @return {pixels, {width, height}, {bits, bands}}; bands is 3 for RGB (packed pixels), else 1
	 */
	public static int[][] readIma(String path) {
		// 32-bit images give float[]; every other depth already gives int[].
		Object[] o = readImaX(path);
		int[] pix;
		if (o[0] instanceof float[]) {
			float[] f = (float[]) o[0];
			pix = new int[f.length];
			// The cast cuts toward zero (-2.7 gives -2). NaN gives 0, and values beyond the int
			// range stick at Integer.MIN_VALUE or MAX_VALUE.
			for (int i=0; i<f.length; i++) pix[i] = (int) f[i];
		} else {
			pix = (int[]) o[0];
		}
		return new int[][] {pix, (int[]) o[1], (int[]) o[2]};
	}

	/**
	 * Reads an image, keeping 32-bit values as float.
	 *
	 * @param path  image file
	 * @return {int[] (8, 16 bits, RGB) or float[] (32 bits), {width, height}, {bits, bands}}
	 */
	public static Object[] readImaX(String path) {
		ImagePlus imp = open(path);
		// pixels() copies, so the returned array does not share memory with the ImagePlus.
		return new Object[] {pixels(imp.getProcessor()), new int[] {imp.getWidth(), imp.getHeight()}, bitsBands(imp)};
	}

	/**
	 * Reads an image as double values.
	 *
	 * @param path  image file
	 * @return {double[], {width, height}, {bits, bands}}
	 */
	public static Object[] readImaD(String path) {
		Object[] o = readImaX(path);
		// The array is replaced in place; size and bits/bands stay as read.
		o[0] = toDouble(o[0]);
		return o;
	}

	/**
	 * Reads a volume (folder of slices) into one array, slice after slice.
	 *
	 * @param dir  folder of the slice images
	 * @return {int[] or float[] of mx*my*mz, {mx, my, mz}, {bits, bands}}
	 */
	public static Object[] readVolX(String dir) {
		Object[] o = nreadVolX(dir);
		int[] dims = (int[]) o[1];
		// Slice z starts at z*n. For 256 x 256 slices n is 65536, so slice 2 starts at 131072. A
		// Java array holds at most about 2^31 elements, so mx*my*mz must stay below that.
		int n = dims[0]*dims[1];
		Object flat;
		if (o[0] instanceof float[][]) {
			float[][] s = (float[][]) o[0];
			float[] f = new float[n*s.length];
			for (int z=0; z<s.length; z++) System.arraycopy(s[z], 0, f, z*n, n);
			flat = f;
		} else {
			int[][] s = (int[][]) o[0];
			int[] f = new int[n*s.length];
			for (int z=0; z<s.length; z++) System.arraycopy(s[z], 0, f, z*n, n);
			flat = f;
		}
		return new Object[] {flat, dims, o[2]};
	}

	/**
	 * Reads a volume (folder of slices), one array per slice.
	 *
	 * @param dir  folder of the slice images
	 * @return {int[][] or float[][] [slice][pixel], {mx, my, mz}, {bits, bands}}
	 */
	public static Object[] nreadVolX(String dir) {
		String[] files = slices(dir);
		// The first slice fixes the width, height and array type that all later slices must match.
		Object[] first = readImaX(files[0]);
		int[] dims = (int[]) first[1];
		// The array type follows the first slice, so readVolX can tell float from int volumes with
		// instanceof.
		Object[] data = (first[0] instanceof float[]) ? new float[files.length][] : new int[files.length][];
		data[0] = first[0];
		for (int z=1; z<files.length; z++) {
			Object[] o = readImaX(files[z]);
			int[] d = (int[]) o[1];
			// The check compares array classes only. 8-bit, 16-bit and RGB slices all give int[]
			// and pass. The bits and bands returned are those of the first slice.
			if (d[0] != dims[0] || d[1] != dims[1] || o[0].getClass() != first[0].getClass())
				throw new IllegalArgumentException("******** Error xImageVolIO: slice \"" + files[z] + "\" differs in size or type from \"" + files[0] + "\" ********");
			data[z] = o[0];
		}
		return new Object[] {data, new int[] {dims[0], dims[1], files.length}, first[2]};
	}

	/**
	 * Reads a volume (folder of slices) with its voxel size.
	 *
	 * @param dir      folder of the slice images
	 * @param type     'i': int data (32-bit values cut to int), 'd': double data
	 * @param verbose  print what is read
	 * @return {Integer mx, my, mz, data (int[] or double[]), Double dx, dy, dz, Double x, y, z origin,
	 *         Integer bits, Integer bands}
	 */
	public static Object[] readVol(String dir, char type, boolean verbose) {
		Object[] o = readVolX(dir);
		int[] dims = (int[]) o[1];
		int[] bb   = (int[]) o[2];
		Object data;
		// Any type other than 'd' gives int data, not only 'i'.
		if (type == 'd') {
			data = toDouble(o[0]);
		} else if (o[0] instanceof float[]) {
			float[] f = (float[]) o[0];
			int[] a = new int[f.length];
			for (int i=0; i<f.length; i++) a[i] = (int) f[i];
			data = a;
		} else {
			data = o[0];
		}
		// Reopens the first slice, since readVolX does not return the calibration.
		Calibration cal = calibration(slices(dir)[0]);
		if (verbose)
			System.out.println("read volume " + dir + ": " + dims[0] + " x " + dims[1] + " x " + dims[2] + ", " + bb[0] + " bits, " + bb[1] + " bands");
		// The numbers are autoboxed into Integer and Double to fit the Object[] layout.
		return new Object[] {dims[0], dims[1], dims[2], data,
				cal.pixelWidth, cal.pixelHeight, cal.pixelDepth, cal.xOrigin, cal.yOrigin, cal.zOrigin,
				bb[0], bb[1]};
	}

	/**
	 * Reads the voxel size of a volume (folder of slices) from its first slice.
	 *
	 * @param dir  folder of the slice images
	 * @return {dx, dy, dz}
	 */
	public static double[] readVoxSiz(String dir) {
		// Only the first slice is read. The other slices are assumed to share its calibration.
		Calibration cal = calibration(slices(dir)[0]);
		return new double[] {cal.pixelWidth, cal.pixelHeight, cal.pixelDepth};
	}

	// ------------------------------------------------------------------------------------------
	// writing images
	// ------------------------------------------------------------------------------------------

	/**
	 * Writes an 8-bit image.
	 *
	 * @param path   TIFF file
	 * @param data   gray values
	 * @param mx     width
	 * @param my     height
	 * @param scale  true: min..max is scaled to 0..255; false: values are rounded and clipped to 0..255
	 */
	public static void writeIma(String path, double[] data, int mx, int my, boolean scale) {
		save(path, gray8(data, 0, mx, my, scale), null);
	}

	/** Writes an 8-bit image, see {@link #writeIma(String, double[], int, int, boolean)}. */
	public static void writeIma(String path, float[] data, int mx, int my, boolean scale) {
		save(path, gray8(data, 0, mx, my, scale), null);
	}

	/** Writes a 16-bit image; values are rounded and clipped to 0..65535. */
	public static void writeIma16(String path, double[] data, int mx, int my) {
		save(path, gray16(data, 0, mx, my), null);
	}

	/** Writes a 16-bit image; values are rounded and clipped to 0..65535. */
	public static void writeIma16(String path, float[] data, int mx, int my) {
		save(path, gray16(data, 0, mx, my), null);
	}

	/** Writes a 32-bit float image. */
	public static void writeIma32(String path, double[] data, int mx, int my) {
		save(path, gray32(data, 0, mx, my), null);
	}

	/** Writes a 32-bit float image. */
	public static void writeIma32(String path, float[] data, int mx, int my) {
		save(path, gray32(data, 0, mx, my), null);
	}

	/** Writes an RGB image of packed pixels. */
	public static void writeRgbIma(String path, int[] data, int mx, int my) {
		save(path, rgb(data, 0, mx, my), null);
	}

	// ------------------------------------------------------------------------------------------
	// writing volumes: data flat (slice after slice) or [slice][pixel]; dims {mx, my, mz};
	// vox {dx, dy, dz} or null
	// ------------------------------------------------------------------------------------------

	/** Writes an 8-bit volume, see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String dir, String preamble, double[] data, int[] dims, double[] vox) {
		writeVol(dir, preamble, false, false, data, dims, vox);
	}

	/** Writes an 8-bit volume, see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String dir, String preamble, float[] data, int[] dims, double[] vox) {
		writeVol(dir, preamble, false, false, data, dims, vox);
	}

	/**
	 * Writes a volume as a folder of 8- or 16-bit slices.
	 *
	 * @param dir       folder (created if missing)
	 * @param preamble  start of the slice names
	 * @param scale     8 bits: true scales min..max of each slice to 0..255, false rounds and clips
	 * @param is16      write 16-bit slices (rounded and clipped to 0..65535)
	 * @param data      gray values, slice after slice
	 * @param dims      {mx, my, mz}
	 * @param vox       voxel size {dx, dy, dz} or null
	 */
	public static void writeVol(String dir, String preamble, boolean scale, boolean is16, double[] data, int[] dims, double[] vox) {
		int n = dims[0]*dims[1];
		// In 8-bit mode with scale, each slice is scaled to its own min..max, so gray values are
		// not comparable across slices.
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), is16 ? gray16(data, z*n, dims[0], dims[1]) : gray8(data, z*n, dims[0], dims[1], scale), vox);
	}

	/** Writes a volume as a folder of 8- or 16-bit slices, see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String dir, String preamble, boolean scale, boolean is16, float[] data, int[] dims, double[] vox) {
		int n = dims[0]*dims[1];
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), is16 ? gray16(data, z*n, dims[0], dims[1]) : gray8(data, z*n, dims[0], dims[1], scale), vox);
	}

	/** Writes a volume given as [slice][pixel], see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String dir, String preamble, boolean scale, boolean is16, double[][] data, int[] dims, double[] vox) {
		// Each data[z] must hold at least mx*my values. Extra values are ignored.
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), is16 ? gray16(data[z], 0, dims[0], dims[1]) : gray8(data[z], 0, dims[0], dims[1], scale), vox);
	}

	/** Writes a volume given as [slice][pixel], see {@link #writeVol(String, String, boolean, boolean, double[], int[], double[])}. */
	public static void writeVol(String dir, String preamble, boolean scale, boolean is16, float[][] data, int[] dims, double[] vox) {
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), is16 ? gray16(data[z], 0, dims[0], dims[1]) : gray8(data[z], 0, dims[0], dims[1], scale), vox);
	}

	/** Writes a volume as a folder of 32-bit float slices. */
	public static void writeVol32(String dir, String preamble, double[] data, int[] dims, double[] vox) {
		int n = dims[0]*dims[1];
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), gray32(data, z*n, dims[0], dims[1]), vox);
	}

	/** Writes a volume as a folder of 32-bit float slices. */
	public static void writeVol32(String dir, String preamble, float[] data, int[] dims, double[] vox) {
		int n = dims[0]*dims[1];
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), gray32(data, z*n, dims[0], dims[1]), vox);
	}

	/** Writes a volume given as [slice][pixel] as a folder of 32-bit float slices. */
	public static void writeVol32(String dir, String preamble, double[][] data, int[] dims, double[] vox) {
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), gray32(data[z], 0, dims[0], dims[1]), vox);
	}

	/** Writes a volume given as [slice][pixel] as a folder of 32-bit float slices. */
	public static void writeVol32(String dir, String preamble, float[][] data, int[] dims, double[] vox) {
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), gray32(data[z], 0, dims[0], dims[1]), vox);
	}

	/** Writes a volume of packed RGB pixels as a folder of RGB slices. */
	public static void writeVolRGB(String dir, String preamble, int[] data, int[] dims, double[] vox) {
		int n = dims[0]*dims[1];
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), rgb(data, z*n, dims[0], dims[1]), vox);
	}

	/** Writes a volume of packed RGB pixels given as [slice][pixel] as a folder of RGB slices. */
	public static void writeVolRGB(String dir, String preamble, int[][] data, int[] dims, double[] vox) {
		for (int z=0; z<dims[2]; z++)
			save(slicePath(dir, preamble, z, dims[2]), rgb(data[z], 0, dims[0], dims[1]), vox);
	}

	// ------------------------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------------------------

	private static ImagePlus open(String path) {
		ImagePlus imp = IJ.openImage(path);
		if (imp == null)
			throw new IllegalArgumentException("******** Error xImageVolIO: cannot read image \"" + path + "\" ********");
		return imp;
	}

	/** calibration of an image; the slice distance comes from the "spacing" entry the volume writers store */
	private static Calibration calibration(String path) {
		ImagePlus imp = open(path);
		Calibration cal = imp.getCalibration();
		String spacing = imp.getProp("spacing");
		// The "spacing" entry, when present, overrides the depth from the calibration. Otherwise
		// the calibration's own depth is kept.
		if (spacing != null) cal.pixelDepth = Double.parseDouble(spacing);
		return cal;
	}

	/** slice files of a volume folder, in string order */
	private static String[] slices(String dir) {
		// Plain string order is the slice order only because the writers zero-pad the slice
		// numbers.
		String[] files = xList.listFiles(dir, new xListImageFilter(), false);
		// An empty folder is an error here, so callers never get a volume with mz = 0.
		if (files.length == 0)
			throw new IllegalArgumentException("******** Error xImageVolIO: no images in \"" + dir + "\" ********");
		return files;
	}

	private static int[] bitsBands(ImagePlus imp) {
		// ImageJ reports RGB as 24-bit depth. It is given here as 8 bits x 3 bands.
		return imp.getBitDepth() == 24 ? new int[] {8, 3} : new int[] {imp.getBitDepth(), 1};
	}

	/** int[] (8, 16 bits, RGB with alpha 0xFF000000) or float[] (32 bits) copy of the pixels */
	private static Object pixels(ImageProcessor ip) {
		Object p = ip.getPixels();
		// Cloned so later changes do not reach ImageJ's pixel buffer.
		if (p instanceof float[]) return ((float[]) p).clone();
		int n = ip.getWidth()*ip.getHeight();
		int[] a = new int[n];
		if (p instanceof byte[]) {
			byte[] b = (byte[]) p;
			// Java bytes are signed, so the mask is needed to get 0..255. For example, stored -56
			// reads as 200.
			for (int i=0; i<n; i++) a[i] = b[i] & 0xff;
		} else if (p instanceof short[]) {
			short[] s = (short[]) p;
			// Same for shorts: stored -25536 reads as 40000.
			for (int i=0; i<n; i++) a[i] = s[i] & 0xffff;
		} else {
			int[] c = (int[]) p;
			// Forces alpha to 0xFF in every packed pixel, whatever ImageJ stored there.
			for (int i=0; i<n; i++) a[i] = c[i] | 0xFF000000;
		}
		return a;
	}

	private static double[] toDouble(Object o) {
		double[] d;
		if (o instanceof float[]) {
			float[] f = (float[]) o;
			d = new double[f.length];
			for (int i=0; i<f.length; i++) d[i] = f[i];
		} else {
			int[] a = (int[]) o;
			d = new double[a.length];
			for (int i=0; i<a.length; i++) d[i] = a[i];
		}
		return d;
	}

	private static double get(Object data, int i) {
		// Data must be double[] or float[]. Anything else throws ClassCastException.
		return (data instanceof double[]) ? ((double[]) data)[i] : ((float[]) data)[i];
	}

	private static ImageProcessor gray8(Object data, int off, int mx, int my, boolean scale) {
		int n = mx*my;
		double min = 0, fkt = 1;
		if (scale) {
			double max = -Double.MAX_VALUE;
			min = Double.MAX_VALUE;
			for (int i=0; i<n; i++) {
				double v = get(data, off+i);
				if (v < min) min = v;
				if (v > max) max = v;
			}
			// min maps to 0 and max to 255. For example, min 10 and max 60 give fkt 5.1, so 35
			// becomes round(25*5.1) = 128. A constant slice keeps fkt 1, so every pixel becomes 0.
			fkt = (max > min) ? 255.0/(max-min) : 1;
		}
		byte[] b = new byte[n];
		for (int i=0; i<n; i++) {
			// Without scale, min is 0 and fkt is 1, so this only rounds. -3 becomes 0, and 300 is
			// clipped to 255. NaN rounds to 0.
			long v = Math.round((get(data, off+i)-min)*fkt);
			// Values 128..255 are stored as negative bytes. ImageJ reads them back unsigned.
			b[i] = (byte) Math.max(0, Math.min(255, v));
		}
		return new ByteProcessor(mx, my, b, null);
	}

	private static ImageProcessor gray16(Object data, int off, int mx, int my) {
		short[] s = new short[mx*my];
		for (int i=0; i<s.length; i++)
			s[i] = (short) Math.max(0, Math.min(65535, Math.round(get(data, off+i))));
		return new ShortProcessor(mx, my, s, null);
	}

	private static ImageProcessor gray32(Object data, int off, int mx, int my) {
		float[] f = new float[mx*my];
		// Narrowing to float keeps about 7 significant digits.
		for (int i=0; i<f.length; i++) f[i] = (float) get(data, off+i);
		return new FloatProcessor(mx, my, f, null);
	}

	private static ImageProcessor rgb(int[] data, int off, int mx, int my) {
		int[] c = new int[mx*my];
		// The slice is copied, so the image does not share the caller's array. data must hold off
		// + mx*my values.
		System.arraycopy(data, off, c, 0, c.length);
		return new ColorProcessor(mx, my, c);
	}

	/** dir/preamble + slice number with as many digits as the count needs (at least 4) + .tif */
	private static String slicePath(String dir, String preamble, int z, int mz) {
		// mz = 12000 needs 5 digits (11999), so slice 42 gets "00042". Up to 10000 slices use 4
		// digits.
		int digits = Math.max(4, String.valueOf(mz-1).length());
		// "/" is added only when dir does not already end in a separator. java.io.File accepts "/"
		// on every platform.
		String sep = (dir.endsWith("/") || dir.endsWith("\\")) ? "" : "/";
		return dir + sep + (preamble == null ? "" : preamble) + String.format("%0" + digits + "d", z) + ".tif";
	}

	/**
	 * saves one image as TIFF, creating its folder; vox {dx, dy, dz} sets the calibration (the slice
	 * distance as "spacing" in the image's info, since a single-image TIFF keeps no depth)
	 */
	private static void save(String path, ImageProcessor ip, double[] vox) {
		// Made absolute so a bare file name still gets a parent folder to check.
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		ImagePlus imp = new ImagePlus(new File(path).getName(), ip);
		if (vox != null) {
			Calibration cal = imp.getCalibration();
			cal.pixelWidth  = vox[0];
			cal.pixelHeight = vox[1];
			cal.pixelDepth  = vox[2];
			// This overwrites any other "Info" text of the image. calibration() reads the entry
			// back as "spacing".
			imp.setProperty("Info", "spacing=" + vox[2] + "\n");
		}
		// saveAsTiff reports failure by returning false rather than throwing.
		if (!new FileSaver(imp).saveAsTiff(path))
			throw new IllegalArgumentException("******** Error xImageVolIO: cannot write image \"" + path + "\" ********");
	}
}
