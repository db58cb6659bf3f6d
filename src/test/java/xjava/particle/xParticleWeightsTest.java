/*
 * Writes small 8-bit TIFF images, and optionally masks, into a temporary folder, then runs the
 * particle program's main on them. It collects the five-number particle lines the program prints
 * and compares them with values worked out by hand. The tests cover labelling in 2D, images that
 * are already labelled, and volumes made from a folder of slices. The expected tables also show
 * that particle indices follow the row-major order in which each particle's first pixel is met.
 */
package xjava.particle;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import xjava.printf.xFormat;

public class xParticleWeightsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 8-bit image of mx x my from rows of pixel values */
	private static void save(File f, int[][] rows) {
		// The width comes from the first row and the height from the number of rows, so every row
		// must be as long as the first.
		ByteProcessor ip = new ByteProcessor(rows[0].length, rows.length);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[0].length; x++)
				ip.set(x, y, rows[y][x]);
		// The parent folders, such as img/ or mask/, must exist before FileSaver writes into them.
		f.getParentFile().mkdirs();
		new FileSaver(new ImagePlus(f.getName(), ip)).saveAsTiff(f.getPath());
	}

	/** runs main and returns its particle lines {index, pixels, size, value, inside} */
	private static List<double[]> run(String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The program prints through xFormat.ps as well as System.out, so both are pointed at the
		// capture and restored in finally, even if main throws.
		PrintStream out = System.out, fps = xFormat.ps, capture = new PrintStream(bytes, true);
		System.setOut(capture);
		xFormat.ps = capture;
		try {
			xParticleWeights.main(args);
		} finally {
			System.setOut(out);
			xFormat.ps = fps;
		}
		List<double[]> lines = new ArrayList<double[]>();
		for (String line : bytes.toString().split("\n")) {
			String[] t = line.trim().split("\\s+");
			// Only lines of exactly five tokens that start with an integer index are particle
			// lines; headers and other output are skipped.
			if (t.length == 5 && t[0].matches("\\d+")) {
				double[] v = new double[5];
				for (int i = 0; i < 5; i++) v[i] = Double.parseDouble(t[i]);
				lines.add(v);
			}
		}
		return lines;
	}

	private static final int[][] IMAGE = {
		{  0,  0,  0,   0,   0,   0,   0, 0},
		{  0, 50, 50, 120, 120,   0,   0, 0},
		{  0, 50, 50, 120, 120,   0,   0, 0},
		{  0, 50, 50,   0,   0,   0,   0, 0},
		{  0,  0,  0,   0, 200,   0,   0, 0},
		{  0,  0,  0,   0,   0, 200, 200, 0},
		{ 50,  0,  0,   0,   0,   0,   0, 0}};
	private static final int[][] MASK = {
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0},
		{255, 255, 255, 255, 0, 0, 0, 0}};

	/** touching particles of other values stay apart, diagonal neighbours join, sizes take dx*dy */
	@Test
	public void image2D() {
		File root = tmp.getRoot();
		save(new File(root, "img/p.tif"), IMAGE);
		save(new File(root, "mask/p.tif"), MASK);
		List<double[]> p = run("-i", root + "/img", "-m", root + "/mask", "-o", root + "/out", "-d", "0.5", "-v");

		// With -d 0.5, each pixel counts 0.25, so the six 50-pixels give size 1.5. Inside counts
		// pixels where the mask is nonzero, which is columns 0 to 3. The 120 block lies in columns
		// 3 and 4, so 2 of its pixels are inside. The diagonal 200 chain (4,4), (5,5), (6,5) has
		// none inside, and the lone 50 at (0,6) is a separate particle.
		double[][] expected = { {0, 6, 1.5, 50, 6}, {1, 4, 1.0, 120, 2}, {2, 3, 0.75, 200, 0}, {3, 1, 0.25, 50, 1} };
		assertEquals(expected.length, p.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], p.get(i), 1e-9);

		ImagePlus out = IJ.openImage(root + "/out/xp.tif");
		assertEquals(ImagePlus.COLOR_RGB, out.getType());
		ImageProcessor ip = out.getProcessor();
		// (1,1) and (2,3) are in the same 50 block, and (4,4) and (6,5) are joined only through a
		// diagonal step, so each pair shares a colour.
		assertEquals(ip.get(1, 1), ip.get(2, 3));
		assertEquals(ip.get(4, 4), ip.get(6, 5));
		assertNotEquals(ip.get(1, 1), ip.get(3, 1));
		assertNotEquals(ip.get(1, 1), ip.get(0, 6));
		assertEquals("black background", 0, ip.get(0, 0) & 0xFFFFFF);
	}

	/** -l: the image is taken as labelled already, so equal values form one particle */
	@Test
	public void alreadyLabelled() {
		File root = tmp.getRoot();
		save(new File(root, "img/p.tif"), IMAGE);
		List<double[]> p = run("-i", root + "/img", "-l", "-v");

		// With no -d each pixel counts 1, and with no mask every pixel counts as inside. The two
		// separate 50 regions merge into 7 pixels.
		double[][] expected = { {0, 7, 7, 50, 7}, {1, 4, 4, 120, 4}, {2, 3, 3, 200, 3} };
		assertEquals(expected.length, p.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], p.get(i), 1e-9);
	}

	/** -z: a folder of slices; particles join across slices, also at corners */
	@Test
	public void volume3D() {
		File root = tmp.getRoot();
		int[][] zero = new int[4][4], full = new int[4][4];
		for (int[] row : full) java.util.Arrays.fill(row, 255);
		save(new File(root, "vol/s0000.tif"), new int[][] { {50, 50, 0, 0}, {50, 50, 0, 0}, {0, 0, 0, 0}, {0, 0, 200, 0} });
		save(new File(root, "vol/s0001.tif"), new int[][] { {50, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 200}, {0, 0, 0, 0} });
		save(new File(root, "vol/s0002.tif"), new int[][] { {0, 0, 0, 200}, {0, 0, 0, 0}, {0, 0, 0, 0}, {120, 120, 0, 0} });
		save(new File(root, "mask/m0000.tif"), full);
		save(new File(root, "mask/m0001.tif"), zero);
		save(new File(root, "mask/m0002.tif"), zero);
		List<double[]> p = run("-i", root + "/vol", "-m", root + "/mask", "-o", root + "/out", "-z", "-d", "1", "1", "2", "-v");

		// Voxels count 1*1*2 = 2. The 50 particle has 4 voxels in slice 0 plus (0,0) in slice 1,
		// and only the 4 in slice 0 fall under a nonzero mask. The 200 at (2,3) in slice 0 joins
		// (3,2) in slice 1 at a corner. The 200 at (3,0) in slice 2 is two rows away from (3,2),
		// so it stays apart.
		double[][] expected = { {0, 5, 10, 50, 4}, {1, 2, 4, 200, 1}, {2, 1, 2, 200, 0}, {3, 2, 4, 120, 0} };
		assertEquals(expected.length, p.size());
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], p.get(i), 1e-9);
		// Each of the three input slices gets one output file.
		assertEquals(3, new File(root, "out").list().length);
	}
}
