package xjava.display;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.plugin.Zoom;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrShort;

/**
 * Shows images and image volumes in ImageJ windows (needs a display).
 * <p>
 * Gray data may be boolean[] (masks), byte[], short[] (both unsigned), int[], long[], float[], double[]
 * or, for volumes, one of the xBigArr types; a volume is either one such array of mx*my*mz values,
 * slice after slice, or an array of slices ([slice][pixel]). RGB data are packed ints. Gray windows
 * show the range min..max of the data.
 * <p>
 * The boolean <i>flag</i> and the int <i>mode</i> of the gray displays are passed by the callers as they
 * are; the windows do not depend on them.
 */
public class xDisplay {

	/**
	 * Shows a gray image.
	 *
	 * @param mx     width
	 * @param my     height
	 * @param data   gray values (boolean[], byte[], short[], int[], long[], float[] or double[])
	 * @param title  window title
	 * @param flag   as the callers pass it
	 * @param mode   as the callers pass it
	 */
	public static void DispIma(int mx, int my, Object data, String title, boolean flag, int mode) {
		DispIma(mx, my, data, title, flag);
	}

	/** Shows a gray image, see {@link #DispIma(int, int, Object, String, boolean, int)}. */
	public static void DispIma(int mx, int my, Object data, String title, boolean flag) {
		ImageProcessor ip = gray(mx, my, data, 0);
		// The display range is set to the data's own min..max, so the window is never all black or
		// all white.
		ip.resetMinAndMax();
		new ImagePlus(title, ip).show();
	}

	/**
	 * Shows an RGB image.
	 *
	 * @param mx     width
	 * @param my     height
	 * @param data   packed RGB pixels
	 * @param title  window title
	 * @param flag   as the callers pass it
	 */
	public static void DispRgbIma(int mx, int my, int[] data, String title, boolean flag) {
		new ImagePlus(title, rgb(mx, my, data, 0)).show();
	}

	/**
	 * Shows a gray volume as an image stack.
	 *
	 * @param mx     width
	 * @param my     height
	 * @param mz     number of slices
	 * @param maxW   largest window width
	 * @param maxH   largest window height
	 * @param scale  zoom factor, lowered until the window fits into maxW x maxH
	 * @param data   gray values of all slices, slice after slice
	 * @param title  window title
	 * @param flag   as the callers pass it
	 * @param mode   as the callers pass it
	 */
	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int scale, Object data, String title, boolean flag, int mode) {
		DispVol(mx, my, mz, maxW, maxH, scale, data, title, flag);
	}

	/** Shows a gray volume, see {@link #DispVol(int, int, int, int, int, int, Object, String, boolean, int)}. */
	public static void DispVol(int mx, int my, int mz, int maxW, int maxH, int scale, Object data, String title, boolean flag) {
		ImageStack st = new ImageStack(mx, my);
		// The offset is computed in long: for 100 slices of 5000 x 5000 it reaches 2.5e9, beyond
		// the int range that xBigArr volumes can exceed.
		for (int z=0; z<mz; z++) st.addSlice(gray(mx, my, data, (long)z*mx*my));
		showGray(title, st, maxW, maxH, scale);
	}

	/**
	 * Shows a gray volume given as an array of slices.
	 *
	 * @param slices  [slice][pixel] array of gray values
	 * @see #DispVol(int, int, int, int, int, int, Object, String, boolean, int)
	 */
	public static void DispVol(int mx, int my, int maxW, int maxH, int scale, Object slices, String title, boolean flag, int mode) {
		DispVol(mx, my, maxW, maxH, scale, slices, title, flag);
	}

	/** Shows a gray volume given as an array of slices, see {@link #DispVol(int, int, int, int, int, Object, String, boolean, int)}. */
	public static void DispVol(int mx, int my, int maxW, int maxH, int scale, Object slices, String title, boolean flag) {
		// Each slice may be a different gray type; a slices object that is not an object array
		// throws ClassCastException.
		Object[] s = (Object[]) slices;
		ImageStack st = new ImageStack(mx, my);
		for (int z=0; z<s.length; z++) st.addSlice(gray(mx, my, s[z], 0));
		showGray(title, st, maxW, maxH, scale);
	}

	/**
	 * Shows an RGB volume as an image stack.
	 *
	 * @param data   packed RGB pixels of all slices, slice after slice (int[] or xBigArrInt)
	 * @see #DispVol(int, int, int, int, int, int, Object, String, boolean, int)
	 */
	public static void DispRgbVol(int mx, int my, int mz, int maxW, int maxH, int scale, Object data, String title, boolean flag) {
		ImageStack st = new ImageStack(mx, my);
		for (int z=0; z<mz; z++) st.addSlice(rgb(mx, my, data, (long)z*mx*my));
		show(new ImagePlus(title, st), maxW, maxH, scale);
	}

	/**
	 * Shows an RGB volume given as an array of slices.
	 *
	 * @param slices  [slice][pixel] packed RGB pixels
	 * @see #DispRgbVol(int, int, int, int, int, int, Object, String, boolean)
	 */
	public static void DispRgbVol(int mx, int my, int maxW, int maxH, int scale, Object slices, String title, boolean flag) {
		int[][] s = (int[][]) slices;
		ImageStack st = new ImageStack(mx, my);
		for (int z=0; z<s.length; z++) st.addSlice(rgb(mx, my, s[z], 0));
		show(new ImagePlus(title, st), maxW, maxH, scale);
	}

	// ------------------------------------------------------------------------------------------

	/** gray stack shown with the display range min..max of all slices */
	private static void showGray(String title, ImageStack st, int maxW, int maxH, int scale) {
		// One range for all slices keeps the gray values of different slices comparable; the start
		// values are overwritten by the first slice.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		// ImageStack slices are numbered from 1.
		for (int z=1; z<=st.getSize(); z++) {
			ImageProcessor ip = st.getProcessor(z);
			ip.resetMinAndMax();
			min = Math.min(min, ip.getMin());
			max = Math.max(max, ip.getMax());
		}
		ImagePlus imp = new ImagePlus(title, st);
		imp.setDisplayRange(min, max);
		show(imp, maxW, maxH, scale);
	}

	private static void show(ImagePlus imp, int maxW, int maxH, int scale) {
		// getWindow is null unless show opened a window, so the zoom is only applied to a shown
		// image.
		imp.show();
		ImageWindow win = imp.getWindow();
		int zoom = scale;
		while (zoom > 1 && (imp.getWidth()*zoom > maxW || imp.getHeight()*zoom > maxH)) zoom--;
		if (win != null && zoom > 1) Zoom.set(imp, zoom);
	}

	/** float image of mx*my gray values of data from position off on */
	private static ImageProcessor gray(int mx, int my, Object data, long off) {
		// The type is tested per pixel. byte and short are masked as unsigned, so byte -1 shows as
		// 255, and a boolean shows as 1 or 0. Long and int values above 2^24 lose precision as
		// floats.
		int n = mx*my;
		float[] f = new float[n];
		// The int offset is used only for plain arrays, which cannot exceed the int range; xBigArr
		// types use the long offset.
		int o = (int) off;
		for (int i=0; i<n; i++) {
			if      (data instanceof boolean[])     f[i] = ((boolean[]) data)[o+i] ? 1 : 0;
			else if (data instanceof byte[])        f[i] = ((byte[]) data)[o+i] & 0xff;
			else if (data instanceof short[])       f[i] = ((short[]) data)[o+i] & 0xffff;
			else if (data instanceof int[])         f[i] = ((int[]) data)[o+i];
			else if (data instanceof long[])        f[i] = ((long[]) data)[o+i];
			else if (data instanceof float[])       f[i] = ((float[]) data)[o+i];
			else if (data instanceof double[])      f[i] = (float) ((double[]) data)[o+i];
			else if (data instanceof xBigArrByte)   f[i] = ((xBigArrByte) data).get(off+i) & 0xff;
			else if (data instanceof xBigArrShort)  f[i] = ((xBigArrShort) data).get(off+i) & 0xffff;
			else if (data instanceof xBigArrInt)    f[i] = ((xBigArrInt) data).get(off+i);
			else if (data instanceof xBigArrFloat)  f[i] = ((xBigArrFloat) data).get(off+i);
			else if (data instanceof xBigArrDouble) f[i] = (float) ((xBigArrDouble) data).get(off+i);
			else throw new IllegalArgumentException("******** Error xDisplay: cannot display " + data + " ********");
		}
		// Without a colour table the float image is shown in gray.
		return new FloatProcessor(mx, my, f, null);
	}

	/** color image of mx*my packed pixels of data (int[] or xBigArrInt) from position off on */
	private static ImageProcessor rgb(int mx, int my, Object data, long off) {
		// Plain int arrays are copied in one block; xBigArrInt is read pixel by pixel through long
		// indices.
		int[] c = new int[mx*my];
		if (data instanceof xBigArrInt) {
			for (int i=0; i<c.length; i++) c[i] = ((xBigArrInt) data).get(off+i);
		} else {
			System.arraycopy((int[]) data, (int) off, c, 0, c.length);
		}
		return new ColorProcessor(mx, my, c);
	}
}
