package xjava.cluster;

import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs xClusterImageF through main on three 12x12 images of three bands of rows (rows 0-3, 4-7,
 * 8-11) with slight noise: every clustering must give one label per band.
 */
public class xClusterImageFTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir;

	/**
	 * The level of image k in band y/4. The three images together give three well-separated
	 * points, one per band.
	 */
	private static final int[][] LEVELS = { {20, 120, 220}, {200, 100, 30}, {50, 150, 80} };

	private static void save(ImageProcessor ip, String path) {
		new FileSaver(new ImagePlus("x", ip)).saveAsTiff(path);
	}

	@Before
	public void makeImages() throws Exception {
		dir = tmp.getRoot().getPath().replace('\\', '/');
		// A fixed seed keeps the noise reproducible. nextInt(7) - 3 lies in -3..3, so all values
		// stay within 17..223 and far from the other bands.
		Random r = new Random(1);
		String[] names = {"a", "b", "c"};
		for (int k = 0; k < 3; k++) {
			ByteProcessor bp = new ByteProcessor(12, 12);
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					bp.set(x, y, LEVELS[k][y / 4] + r.nextInt(7) - 3);
			save(bp, dir + "/" + names[k] + ".tif");
		}
		ByteProcessor labels = new ByteProcessor(12, 12);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++)
				labels.set(x, y, y / 4 + 1);
		save(labels, dir + "/labels.tif");
		// A 32-bit copy of the same labels, for the -cl reading under -cd.
		save(labels.convertToFloat(), dir + "/labels32.tif");
		ByteProcessor mask = new ByteProcessor(12, 12);
		// Columns 0..8 are in the mask and 9..11 are out: 9 of 12 columns.
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 9; x++)
				mask.set(x, y, 255);
		save(mask, dir + "/mask.tif");
		// a volume of four slices, the bands shifted by one row band per slice
		new File(dir + "/vol").mkdirs();
		new File(dir + "/labvol").mkdirs();
		for (int z = 0; z < 4; z++) {
			ByteProcessor s = new ByteProcessor(12, 12);
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					s.set(x, y, LEVELS[0][(y / 4 + z) % 3] + r.nextInt(7) - 3);
			save(s, dir + "/vol/s0" + z + ".tif");
			ByteProcessor l = new ByteProcessor(12, 12);
			for (int y = 0; y < 12; y++)
				for (int x = 0; x < 12; x++)
					l.set(x, y, (y / 4 + z) % 3 + 1);
			save(l, dir + "/labvol/l0" + z + ".tif");
		}
		// The header names the images. Each row is a label followed by that band's level in a, b
		// and c, the same numbers as LEVELS.
		PrintWriter pw = new PrintWriter(dir + "/centres.txt");
		pw.println("a b c");
		pw.println("low 20 200 50");
		pw.println("mid 120 100 150");
		pw.println("high 220 30 80");
		pw.close();
	}

	/** runs main on a, b, c in mode 1 with 3 clusters and returns the label image written */
	private ImageProcessor run(String out, String... options) {
		// Options given by a test are appended after these, so they add to the base arguments.
		String[] base = {"-i", dir + "/a.tif", dir + "/b.tif", dir + "/c.tif", "-a", "1", "-c", "3",
			"-s", "1", "-o", dir + "/" + out};
		String[] args = new String[base.length + options.length];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(options, 0, args, base.length, options.length);
		xClusterImageF.main(args);
		ImagePlus imp = IJ.openImage(dir + "/" + out);
		assertNotNull(out + " not written", imp);
		return imp.getProcessor();
	}

	/** the rows of band b (b = 0, 1, 2) of slice z have band (b+shift)%3 */
	private static void assertBands(String what, ImageProcessor ip, int shift, int[] bandLabel) {
		// The first pixel met in a band fixes that band's label; every other pixel of the band
		// must equal it. Pass an array of MIN_VALUE so that nothing is fixed yet.
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++) {
				int band = (y / 4 + shift) % 3;
				if (bandLabel[band] == Integer.MIN_VALUE) bandLabel[band] = ip.getPixel(x, y);
				assertEquals(what + " at " + x + "," + y, bandLabel[band], ip.getPixel(x, y));
			}
	}

	private static void assertBands(String what, ImageProcessor ip) {
		int[] l = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
		assertBands(what, ip, 0, l);
		// Without this check, an image with a single label for all pixels would pass.
		assertTrue(what + ": bands share a label", l[0] != l[1] && l[1] != l[2] && l[0] != l[2]);
	}

	@Test
	public void eachTypeSeparatesTheBands() {
		String[][] types = {
			{"-t", "0"},
			{"-t", "1"},
			{"-t", "2", "-b", "30"},
			{"-t", "3"},
			{"-t", "4", "-cf", dir + "/centres.txt", "-cp", "a", "b", "c"},
			{"-t", "5", "-cl", dir + "/labels.tif"},
			{"-t", "6"},
			{"-t", "7", "-ep", "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 1"}};
		for (int t = 0; t < types.length; t++)
			assertBands("type " + t, run("t" + t + ".tif", types[t]));
	}

	/** -g writes the mean of image a per cluster: about 20, 120 and 220 in all four layouts */
	@Test
	public void eachLayoutGivesTheBandMeans() {
		String[][] layouts = { {}, {"-cv"}, {"-cd"}, {"-cd", "-cv"} };
		for (int l = 0; l < layouts.length; l++) {
			String[] opts = new String[layouts[l].length + 1];
			opts[0] = "-g";
			System.arraycopy(layouts[l], 0, opts, 1, layouts[l].length);
			ImageProcessor ip = run("l" + l + ".tif", opts);
			for (int y = 0; y < 12; y++)
				assertEquals("layout " + l + " row " + y, LEVELS[0][y / 4], ip.getPixel(5, y), 2);
		}
	}

	/** mode 2 clusters the folder as one volume; mode 3 slice by slice, joined to a volume */
	@Test
	public void volumeModesLabelEverySlice() {
		for (int mode = 2; mode <= 3; mode++) {
			String out = dir + "/v" + mode;
			xClusterImageF.main(new String[] {"-i", dir + "/vol", "-a", "" + mode, "-c", "3", "-s", "1",
				"-g", "-o", out});
			// One file is written per slice. File.list gives no order, so the names are sorted to
			// match slice z.
			String[] slices = new File(out).list();
			assertEquals("mode " + mode, 4, slices.length);
			java.util.Arrays.sort(slices);
			for (int z = 0; z < 4; z++) {
				ImageProcessor ip = IJ.openImage(out + "/" + slices[z]).getProcessor();
				for (int y = 0; y < 12; y++)
					assertEquals("mode " + mode + " slice " + z + " row " + y, LEVELS[0][(y / 4 + z) % 3],
						ip.getPixel(5, y), 2);
			}
		}
	}

	/** -cd reads predefined labels (-cl) of a 32-bit image under a 2-D mask, and of a volume without mask */
	@Test
	public void predefinedLabelsInBigArrays() {
		ImageProcessor ip = run("p.tif", "-t", "5", "-cd", "-g", "-cl", dir + "/labels32.tif", "-n", dir + "/mask.tif");
		for (int y = 0; y < 12; y++) {
			assertEquals("row " + y, LEVELS[0][y / 4], ip.getPixel(5, y), 2);
			// Column 10 lies outside the mask, so it must stay 0.
			assertEquals("outside the mask, row " + y, 0, ip.getPixel(10, y));
		}
		String out = dir + "/pv";
		xClusterImageF.main(new String[] {"-i", dir + "/vol", "-a", "2", "-t", "5", "-cd", "-g",
			"-cl", dir + "/labvol", "-o", out});
		String[] slices = new File(out).list();
		java.util.Arrays.sort(slices);
		for (int z = 0; z < 4; z++)
			for (int y = 0; y < 12; y++)
				assertEquals("slice " + z + " row " + y, LEVELS[0][(y / 4 + z) % 3],
					IJ.openImage(out + "/" + slices[z]).getProcessor().getPixel(5, y), 2);
	}

	/** -r writes the memberships (255 for a sure member) in place of the labels: in mode 1, and in mode 0 under a mask (0 outside) */
	@Test
	public void fuzzyMembershipIsWritten() {
		ImageProcessor m1 = run("r.tif", "-t", "1", "-r");
		xClusterImageF.main(new String[] {"-i", dir + "/a.tif", "-a", "0", "-t", "1", "-c", "3", "-s", "1", "-r",
			"-n", dir + "/mask.tif", "-o", dir + "/rn.tif"});
		ImageProcessor m0 = IJ.openImage(dir + "/rn.tif").getProcessor();
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++) {
				// Above 200 of 255, because the bands lie so far apart that every pixel is almost
				// surely in its cluster.
				assertTrue("mode 1 at " + x + "," + y, m1 instanceof ByteProcessor && m1.getPixel(x, y) > 200);
				assertTrue("mode 0 at " + x + "," + y, x < 9 ? m0.getPixel(x, y) > 200 : m0.getPixel(x, y) == 0);
			}
	}

	/** runs main with its output caught */
	private static String printed(String... args) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The output stream is restored in finally, so a failing main does not leave later tests
		// printing into this buffer.
		java.io.PrintStream old = xClusterImageF.ps;
		xClusterImageF.ps = new java.io.PrintStream(out, true);
		try {
			xClusterImageF.main(args);
		} finally {
			xClusterImageF.ps = old;
		}
		return out.toString();
	}

	/** under the mask (9 of 12 columns) the bands' surfaces are 12, 20 and 12 of 36 pixels */
	@Test
	public void surfaceRatioUnderMask() {
		String text = printed("-i", dir + "/a.tif", "-a", "1", "-t", "5", "-cl", dir + "/labels.tif",
			"-n", dir + "/mask.tif", "-o", dir + "/sn.tif", "-h", "1");
		// Counting by split: the number of matches is the number of pieces minus 1. Under the mask
		// a band is 4*9 = 36 pixels, so 12/36 = 33.33333 % for the two outer bands and 20/36 =
		// 55.55556 % for the middle band.
		assertEquals(text, 2, text.split("ratSurfProc: 33.33333").length - 1);
		assertEquals(text, 1, text.split("ratSurfProc: 55.55556").length - 1);
	}

	/** without -cp names the image names caption the centres' columns, and in mode 0 each image's -hh table */
	@Test
	public void capturesDefaultToImageNames() {
		assertBands("no -cp", run("t4n.tif", "-t", "4", "-cf", dir + "/centres.txt"));
		assertBands("-cp", run("t4e.tif", "-t", "4", "-cf", dir + "/centres.txt", "-cp"));
		String text = printed("-i", dir + "/a.tif", dir + "/b.tif", "-a", "0", "-c", "3", "-s", "1",
			"-o", dir + "/hh", "-h", "1", "-hh", "-cp");
		// The -hh table of image b must be captioned with its own name on a line "# b".
		assertTrue(text, java.util.regex.Pattern.compile("(?m)^#\\s+b\\s*$").matcher(text).find());
	}
}
