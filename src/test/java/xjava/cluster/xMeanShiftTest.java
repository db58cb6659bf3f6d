package xjava.cluster;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;

public class xMeanShiftTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * MX = 24 gives three stripes 8 columns wide, so (i % MX)/8 is 0, 1 or 2.
	 */
	static final int MX = 24, MY = 12;
	static final int[] LEVEL = {40, 120, 200};

	/** gray image of three stripes, pixels where masked(i) holds set to 0 */
	ByteProcessor stripes(boolean withMask, int z) {
		ByteProcessor bp = new ByteProcessor(MX, MY);
		// Stripe values are LEVEL + 0..4 (e.g. 40..44), 80 apart and never 0. z shifts this noise
		// per slice. With the mask, i % 5 == 2 hits 58 of the 288 pixels (i = 2, 7, ..., 287).
		for (int i = 0; i < MX*MY; i++)
			bp.set(i, withMask && i % 5 == 2 ? 0 : LEVEL[(i % MX)/8] + (i + z) % 5);
		return bp;
	}

	/** every label belongs to one stripe only, and each stripe has its own */
	void assertStripes(int[] lab, boolean withMask) {
		Map<Integer, Integer> stripeOf = new HashMap<Integer, Integer>();
		for (int i = 0; i < lab.length; i++) {
			// Masked pixels are skipped, so their labels are not checked.
			if (withMask && i % 5 == 2) continue;
			int stripe = (i % MX)/8;
			// put returns the stripe this label was seen in before, and a different one means the
			// label spans two stripes.
			Integer s = stripeOf.put(lab[i], stripe);
			assertTrue("pixel " + i, s == null || s == stripe);
		}
		// Every stripe has pixels, so three labels, each in one stripe only, means exactly one
		// label per stripe.
		assertEquals(3, stripeOf.size());
	}

	/** Masked pixels (-k) are left out of the clustering without shifting the labels. */
	@Test
	public void maskedGrayImage() throws Exception {
		File in = new File(tmp.getRoot(), "g8.tif");
		new FileSaver(new ImagePlus("g8", stripes(true, 0))).saveAsTiff(in.getPath());
		File out = tmp.newFolder("out");

		xMeanShiftB.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-b", "20", "-a", "0", "-k", "0"});

		// main writes the labels under the input name with an x in front. The pixels come back as
		// int[].
		assertStripes((int[]) IJ.openImage(new File(out, "xg8.tif").getPath()).getProcessor().getPixels(), true);
	}

	/** A folder of slices is clustered as one volume and written as a folder of label slices. */
	@Test
	public void volumeFolder() throws Exception {
		File vol = tmp.newFolder("vol");
		for (int z = 0; z < 3; z++)
			new FileSaver(new ImagePlus("s", stripes(false, z))).saveAsTiff(new File(vol, "s" + z + ".tif").getPath());
		// The folder is not made here, so out.list() only finds slices if main creates it.
		File out = new File(tmp.getRoot(), "out");

		xMeanShiftB.main(new String[] {"-i", vol.getPath(), "-o", out.getPath(), "-b", "20", "-a", "2"});

		String[] slices = out.list();
		// File.list gives no fixed order, and the slices have to be in z order.
		java.util.Arrays.sort(slices);
		assertEquals(3, slices.length);
		int[] lab = new int[3*MX*MY];
		for (int z = 0; z < 3; z++) {
			int[] s = (int[]) IJ.openImage(new File(out, slices[z]).getPath()).getProcessor().getPixels();
			// Slice z fills lab from z*MX*MY on. Since MX*MY is a multiple of MX, (i % MX)/8 in
			// assertStripes still gives the stripe.
			System.arraycopy(s, 0, lab, z*MX*MY, MX*MY);
		}
		assertStripes(lab, false);
	}

	/** xMeanShiftRev on a 16-bit image of three stripes with every 5th pixel masked (value 0). */
	@Test
	public void maskedGray16Image() throws Exception {
		ShortProcessor sp = new ShortProcessor(MX, MY);
		// Values 2000..2006, 4000..4006 and 6000..6006 keep the stripes 2000 apart. Masked pixels
		// are 0.
		for (int i = 0; i < MX*MY; i++)
			sp.set(i, i % 5 == 2 ? 0 : 1000 + 25*LEVEL[(i % MX)/8] + i % 7);
		File in = new File(tmp.getRoot(), "g16.tif");
		new FileSaver(new ImagePlus("g16", sp)).saveAsTiff(in.getPath());
		File out = tmp.newFolder("out");

		xMeanShiftRev.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-b", "100", "-a", "0", "-k", "0"});

		assertStripes((int[]) IJ.openImage(new File(out, "xg16.tif").getPath()).getProcessor().getPixels(), true);
	}

	/** xMeanShiftRevB on an RGB image of three coloured stripes with every 5th pixel masked (black). */
	@Test
	public void maskedRgbImage() throws Exception {
		int[] colour = {0xC81E1E, 0x1EC81E, 0x1E1EC8};
		ColorProcessor cp = new ColorProcessor(MX, MY);
		// (i % 3)*0x010101 adds 0..2 to each of red, green and blue.
		for (int i = 0; i < MX*MY; i++)
			cp.set(i, i % 5 == 2 ? 0 : colour[(i % MX)/8] + (i % 3)*0x010101);
		File in = new File(tmp.getRoot(), "rgb.tif");
		new FileSaver(new ImagePlus("rgb", cp)).saveAsTiff(in.getPath());
		File out = new File(tmp.getRoot(), "labels.tif");

		// 0xFF000000 is an int literal, so the key is passed as -16777216.
		xMeanShiftRevB.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-b", "20", "-a", "0", "-k", "" + 0xFF000000});

		assertStripes((int[]) IJ.openImage(out.getPath()).getProcessor().getPixels(), true);
	}

	/** -v prints each centre beside its own members: stripes of 48, 96 and 144 pixels, each
	 *  program, one image and two images as channels */
	@Test
	public void verboseCentres() throws Exception {
		ByteProcessor bp = new ByteProcessor(MX, MY);
		// Columns 0..3, 4..11 and 12..23 times MY = 12 rows give stripes of 48, 96 and 144 pixels
		// at levels 40, 120 and 200 plus 0..2.
		for (int i = 0; i < MX*MY; i++)
			bp.set(i, LEVEL[i % MX < 4 ? 0 : i % MX < 12 ? 1 : 2] + i % 3);
		String in = new File(tmp.getRoot(), "u.tif").getPath(), o = new File(tmp.getRoot(), "o").getPath();
		new FileSaver(new ImagePlus("u", bp)).saveAsTiff(in);
		// The second argument set gives the same image twice, as two channels.
		for (String prog : new String[] {"xMeanShiftRev", "xMeanShiftB", "xMeanShiftRevB"})
			for (String[] args : new String[][] {{"-i", in, "-o", o + "0.tif", "-b", "20", "-a", "0", "-v"},
					{"-i", in, in, "-o", o + "1.tif", "-b", "20", "-a", "1", "-v"}}) {
				// The first centre value and the pixel count are read from the same printed line.
				Matcher m = Pattern.compile("center: +(\\S+).*# pixels: (\\d+)").matcher(printed(prog, args));
				int n = 0;
				// centre/80 gives 0, 1 or 2 for the three levels (e.g. 120/80 = 1), so the count
				// must be 48, 96 or 144 respectively.
				for (; m.find(); n++)
					assertEquals(prog + " " + m.group(), 48*((int) (Double.parseDouble(m.group(1))/80) + 1), Integer.parseInt(m.group(2)));
				assertEquals(3, n);
			}
	}

	/** run() moves each point onto the mean of its neighbours: {0, 1} and {10, 11} give 0.5 and 10.5 */
	@Test
	public void shiftCentres() {
		double[] v = {0, 1, 10, 11};
		xBigArrDouble x = new xBigArrDouble(4);
		xBigArrDouble2 x2 = new xBigArrDouble2(4, 1);
		for (int i = 0; i < 4; i++) { x.set(i, v[i]); x2.set(i, 0, v[i]); }
		// With 1.5, points 1 apart merge while the gap of 9 between 1 and 10 keeps two clusters.
		xMeanShiftB b = new xMeanShiftB(x2, 1.5, 100);
		// xMeanShiftRev and xMeanShiftRevB take [dim][point], one row of 4 values here.
		// xMeanShiftB takes 4 points of 1 dim.
		xMeanShiftRev r = new xMeanShiftRev(new double[][] {v}, 1.5, 100);
		xMeanShiftRevB rb = new xMeanShiftRevB(new xBigArrDouble[] {x}, 1.5, 100);
		b.run(); r.run(); rb.run();
		// xMeanShiftB returns centres as [cluster][dim], the Rev classes as [dim][cluster].
		assertArrayEquals(new double[] {0.5, 10.5}, new double[] {b.getClusterCenters()[0][0], b.getClusterCenters()[1][0]}, 1e-9);
		assertArrayEquals(new double[] {0.5, 10.5}, r.getClusterCenters()[0], 1e-9);
		assertArrayEquals(new double[] {0.5, 10.5}, rb.getClusterCenters()[0], 1e-9);
	}

	/** With images as channels (-a 1) masked pixels (-k) join no cluster: the clusters hold the 230 unmasked pixels */
	@Test
	public void maskedChannels() throws Exception {
		String in = new File(tmp.getRoot(), "m.tif").getPath();
		new FileSaver(new ImagePlus("m", stripes(true, 0))).saveAsTiff(in);
		for (String prog : new String[] {"xMeanShiftRev", "xMeanShiftB", "xMeanShiftRevB"}) {
			Matcher m = Pattern.compile("# pixels: (\\d+)").matcher(printed(prog, new String[] {
					"-i", in, in, "-o", new File(tmp.getRoot(), prog + ".tif").getPath(), "-b", "20", "-a", "1", "-k", "0", "-v"}));
			int n = 0;
			while (m.find()) n += Integer.parseInt(m.group(1));
			// 288 pixels less the 58 with i % 5 == 2 leaves 230.
			assertEquals(prog, 230, n);
		}
	}

	/** runs a program's main and returns what it printed */
	String printed(String prog, String[] args) throws Exception {
		// Restored in finally so a throwing main does not leave later output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			// The cast passes args as the single String[] parameter instead of spreading it as
			// varargs.
			Class.forName("xjava.cluster." + prog).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
