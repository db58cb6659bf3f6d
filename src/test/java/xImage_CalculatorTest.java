import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ByteProcessor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** xImage_Calculator run as ImageJ runs it from a macro: IJ.run with the macro options (needs a display, e.g. xvfb-run). */
public class xImage_CalculatorTest {

	@BeforeClass
	public static void plugins() throws Exception {
		xPluginsDir.install();
	}

	@After
	public void closeImages() {
		// changes = false lets close() skip the save dialog.
		int[] ids = WindowManager.getIDList();
		if (ids != null) for (int id : ids) {
			ImagePlus imp = WindowManager.getImage(id);
			imp.changes = false;
			imp.close();
		}
	}

	/** opens a 8 x 4 image with pixel value x*32 + add, or a stack whose slice z adds z */
	static ImagePlus open(String title, int add, int slices) {
		ImageStack st = new ImageStack(8, 4);
		for (int z = 0; z < slices; z++) {
			ByteProcessor bp = new ByteProcessor(8, 4);
			// Pixels are numbered row by row, so x = i % 8. Pixel (7, y) holds 224 + add + z.
			for (int i = 0; i < 32; i++) bp.set(i, (i % 8) * 32 + add + z);
			st.addSlice(bp);
		}
		ImagePlus imp = new ImagePlus(title, st);
		imp.show();
		return imp;
	}

	static ImagePlus calc(String code, String format, String flags) {
		IJ.run("xImage Calculator", "text1=[" + code + "] format=[" + format + "] " + flags);
		return WindowManager.getCurrentImage();
	}

	/** A pixel expression on two open images, in each output format; 8 and 16 bit are clamped. */
	@Test
	public void pixelExpressionInEachFormat() {
		open("a", 0, 1);
		open("b", 10, 1);
		ImagePlus r = calc("i0+i1", "float gray", "");
		assertEquals(32, r.getBitDepth());
		// At (7, 3): a = 224, b = 234, sum 458.
		assertEquals(10f + 2 * 224, r.getProcessor().getf(7, 3), 0);
		r = calc("i0+i1", "byte gray", "");
		assertEquals(8, r.getBitDepth());
		// (1, 0): 32 + 42 = 74. (7, 0): 458 is clamped to 255.
		assertEquals(74, r.getProcessor().get(1, 0));
		assertEquals(255, r.getProcessor().get(7, 0));
		r = calc("i1*300", "short gray", "");
		assertEquals(16, r.getBitDepth());
		assertEquals(3000, r.getProcessor().get(0, 0));
		// 234 * 300 = 70200 is clamped to 65535. Below, -10 is clamped to 0.
		assertEquals(65535, r.getProcessor().get(7, 0));
		assertEquals(0, calc("-i1", "short gray", "").getProcessor().get(0, 0));
		r = calc("(i0 > 100)? java.awt.Color.red.getRGB() : java.awt.Color.blue.getRGB()", "int color", "");
		assertEquals(24, r.getBitDepth());
		// i0 is 0 at x = 0 (blue) and 224 at x = 7 (red).
		assertEquals(0x0000ff, r.getProcessor().get(0, 0) & 0xffffff);
		assertEquals(0xff0000, r.getProcessor().get(7, 0) & 0xffffff);
		r = calc("i1/2", "int color, per channel", "");
		// b at (0, 0) is 10, and 10 / 2 = 5 lands in each of the three channels.
		assertEquals(0x050505, r.getProcessor().get(0, 0) & 0xffffff);
	}

	/** Full-array code and pixel expressions may use the project's classes although the thread's
	 *  context class loader (as inside ImageJ) does not know them. */
	@Test
	public void operationsSeeProjectClasses() {
		open("a", 0, 1);
		Thread th = Thread.currentThread();
		ClassLoader ctx = th.getContextClassLoader();
		// A loader with a null parent sees only the platform classes, not the project's. It is
		// restored in finally, so later tests keep the normal loader.
		th.setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			// "%3d" of 7 is "  7", so out[1] should be 3.
			ImagePlus r = calc("float[] out = new float[i0.length];\nout[1] = xjava.printf.xFormat.sprintf(\"%3d\", new xjava.printf.xParam().put(7)).length();\n"
				+ "return new Object[] { m0, out };", "float gray", "");
			assertEquals(3f, r.getProcessor().getf(1, 0), 0);
			r = calc("xjava.printf.xFormat.sprintf(\"%4d\", new xjava.printf.xParam().put(7)).length() + i0", "float gray", "");
			// "%4d" gives length 4, plus i0 at (1, 0), which is 32.
			assertEquals(36f, r.getProcessor().getf(1, 0), 0);
		}
		finally {
			th.setContextClassLoader(ctx);
		}
	}

	/** A pixel expression over a stack uses z; code with "][" gets one array per slice, even
	 *  with the single-array box checked or after a flat-array run. */
	@Test
	public void stackByPixelAndBySlices() {
		open("s", 0, 3);
		ImagePlus r = calc("i0+10*z", "float gray", "entire");
		assertEquals(3, r.getStackSize());
		// Slice 3 has z = 2 in the expression, so z counts from 0: 224 + 2 + 20.
		assertEquals(224f + 2 + 20, r.getStack().getProcessor(3).getf(7, 0), 0);
		// A flat-array run first, so the per-slice run below must not take over its layout.
		calc("return new Object[] { m0, i0 };", "float gray", "entire");
		// m0 gives width, height and slice count. With "][" in the code, i0[kk] is slice kk.
		r = calc("float[][] out = new float[m0[2]][m0[0] * m0[1]];\n"
			+ "for (int kk = 0; kk < m0[2]; kk++) for (int ii = 0; ii < out[kk].length; ii++) out[kk][ii] = i0[kk][ii] * 2;\n"
			+ "return new Object[] { m0, out };", "float gray", "process entire");
		assertEquals(3, r.getStackSize());
		assertEquals(2f * (224 + 2), r.getStack().getProcessor(3).getf(7, 0), 0);
	}

	/** An expression that does not compile gives the error listing and no image. */
	@Test
	public void expressionThatDoesNotCompile() {
		open("a", 0, 1);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush, so the listing is in buf when it is read. System.out is restored in finally
		// even if calc throws.
		System.setOut(new PrintStream(buf, true));
		try {
			calc("i0 +* 2", "float gray", "");
		}
		finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("Problem in operation string\ni0 +* 2"));
		assertTrue(buf.toString(), buf.toString().contains("CompileException"));
		// Only the input image is open, so no result image was made.
		assertEquals(1, WindowManager.getImageCount());
	}
}
