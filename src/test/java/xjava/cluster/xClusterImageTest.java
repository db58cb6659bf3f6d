package xjava.cluster;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Runs xClusterImage through its main on two co-registered 12x12 images made of three bands of
 * four rows (a: 50, 120, 200; b: 180, 100, 30; plus noise of +-2) and checks the label image and
 * the printed cluster means and sizes.
 */
public class xClusterImageTest {

	/**
	 * A static rule, because the images are built once for the whole class. Tests must write to
	 * their own output names and never overwrite the inputs.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String dir;

	@BeforeClass
	public static void makeImages() throws Exception {
		dir = tmp.getRoot().getPath() + "/";
		// A fixed seed. nextInt(5) - 2 gives noise of -2..2, far smaller than the gaps between
		// bands.
		Random r = new Random(1);
		int[] va = {50, 120, 200}, vb = {180, 100, 30};
		ByteProcessor a = new ByteProcessor(12, 12), b = new ByteProcessor(12, 12);
		ByteProcessor lab = new ByteProcessor(12, 12), mask = new ByteProcessor(12, 12);
		FloatProcessor lab32 = new FloatProcessor(12, 12);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++) {
				a.set(x, y, va[y / 4] + r.nextInt(5) - 2);
				b.set(x, y, vb[y / 4] + r.nextInt(5) - 2);
				lab.set(x, y, y / 4 + 1);
				lab32.setf(x, y, y / 4 + 1);
				mask.set(x, y, x < 9 ? 255 : 0);
			}
		save(a, "a.tif");
		save(b, "b.tif");
		save(lab, "labels.tif");
		save(lab32, "labels32.tif");
		save(mask, "mask.tif");
		new File(dir + "vol").mkdir();
		new File(dir + "labvol").mkdir();
		// Three identical slices of a and of the labels, so each cluster of the volume has 3*48 =
		// 144 pixels.
		for (int z = 0; z < 3; z++) {
			save(a, "vol/s" + z + ".tif");
			save(lab, "labvol/l" + z + ".tif");
		}
		PrintWriter w = new PrintWriter(dir + "centres.txt");
		w.println("a b");
		w.println("low 50 180");
		w.println("mid 120 100");
		w.println("high 200 30");
		w.close();
	}

	static void save(ImageProcessor ip, String name) {
		new FileSaver(new ImagePlus(name, ip)).saveAsTiff(dir + name);
	}

	/** Runs main and returns what it printed. */
	static String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = xClusterImage.ps;
		xClusterImage.ps = new PrintStream(out, true);
		try {
			xClusterImage.main(args);
		} finally {
			xClusterImage.ps = old;
		}
		return out.toString();
	}

	/** Runs main on a.tif and b.tif (mode 1, 3 clusters) with the given options, output out. */
	static String runAB(String out, String... opts) {
		List<String> args = new ArrayList<String>(Arrays.asList("-i", dir + "a.tif", dir + "b.tif",
				"-a", "1", "-c", "3", "-s", "1", "-o", dir + out, "-h", "1"));
		args.addAll(Arrays.asList(opts));
		return run(args.toArray(new String[0]));
	}

	/** Each band of 4 rows has one value (0 outside the mask columns if masked), and the 3 values differ. */
	static void assertBandsSeparated(String path, boolean masked) {
		ImagePlus im = IJ.openImage(dir + path);
		assertNotNull(path, im);
		ImageProcessor ip = im.getProcessor();
		int[] v = new int[3];
		for (int band = 0; band < 3; band++) {
			// Only the low 24 bits are compared, so colour label images and gray label images are
			// checked alike, without their alpha bits.
			v[band] = ip.getPixel(0, band * 4) & 0xffffff;
			for (int y = band * 4; y < band * 4 + 4; y++)
				for (int x = 0; x < 12; x++)
					assertEquals(path + " at " + x + "," + y, masked && x >= 9 ? 0 : v[band], ip.getPixel(x, y) & 0xffffff);
		}
		assertTrue(path, v[0] != v[1] && v[1] != v[2] && v[0] != v[2]);
	}

	/**
	 * Captures the mean of a, the mean of b, the pixel count and minDiffTot; the two std values
	 * are matched but not kept.
	 */
	static final Pattern ROW = Pattern.compile("mean \\(std\\):\\s*([-\\d.]+) \\(\\s*[\\d.]+\\)\\s*([-\\d.]+) \\(\\s*[\\d.]+\\)\\s*# pixels:\\s*(\\d+).*?minDiffTot:\\s*([\\d.]+)");

	/** The printed clusters are the three bands: their means (a, b), sizes and distances to the nearest one. */
	static void assertBandClusters(String text, int size) {
		Matcher m = ROW.matcher(text);
		List<double[]> rows = new ArrayList<double[]>();
		while (m.find())
			rows.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
					Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))});
		assertEquals(text, 3, rows.size());
		// Cluster order is arbitrary, so the rows are sorted by the mean of a to line them up with
		// expected.
		Collections.sort(rows, (p, q) -> Double.compare(p[0], q[0]));
		double[][] expected = {{50, 180}, {120, 100}, {200, 30}};
		for (int c = 0; c < 3; c++) {
			assertEquals(expected[c][0], rows.get(c)[0], 1);
			assertEquals(expected[c][1], rows.get(c)[1], 1);
			// 48 = 4 rows * 12 columns, and the count must be exact.
			assertEquals(size, rows.get(c)[2], 0);
			// nearest other cluster mean: |(120,100) - (50,180)| = 106.3
			assertEquals(106.3, rows.get(c)[3], 0.5);
		}
	}

	@Test
	public void typeKMeans() {
		assertBandClusters(runAB("t0.tif", "-t", "0"), 48);
		assertBandsSeparated("t0.tif", false);
	}

	@Test
	public void typeFuzzyCMeans() {
		assertBandClusters(runAB("t1.tif", "-t", "1"), 48);
		assertBandsSeparated("t1.tif", false);
	}

	@Test
	public void typeMeanShift() {
		assertBandClusters(runAB("t2.tif", "-t", "2", "-b", "20"), 48);
		assertBandsSeparated("t2.tif", false);
	}

	@Test
	public void typeExpectationMaximization() {
		assertBandClusters(runAB("t3.tif", "-t", "3"), 48);
		assertBandsSeparated("t3.tif", false);
	}

	@Test
	public void typePredefinedCentres() {
		String text = runAB("t4.tif", "-t", "4", "-cf", dir + "centres.txt", "-cp", "a", "b");
		assertBandClusters(text, 48);
		assertTrue(text, text.contains("low") && text.contains("mid") && text.contains("high"));
		assertBandsSeparated("t4.tif", false);
	}

	@Test
	public void typeNoClusteringWithLabelImage() {
		assertBandClusters(runAB("t5.tif", "-t", "5", "-cl", dir + "labels.tif"), 48);
		assertBandsSeparated("t5.tif", false);
	}

	@Test
	public void typeParallelKMeans() {
		assertBandClusters(runAB("t6.tif", "-t", "6"), 48);
		assertBandsSeparated("t6.tif", false);
	}

	@Test
	public void typeElki() {
		assertBandClusters(runAB("t7.tif", "-t", "7", "-ep",
				"-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 1"), 48);
		assertBandsSeparated("t7.tif", false);
	}

	@Test
	public void layoutTransposed() {
		assertBandClusters(runAB("cv.tif", "-t", "0", "-cv"), 48);
		assertBandsSeparated("cv.tif", false);
	}

	@Test
	public void layoutBigArrays() {
		assertBandClusters(runAB("cd.tif", "-t", "0", "-cd"), 48);
		assertBandsSeparated("cd.tif", false);
	}

	@Test
	public void layoutBigArraysTransposed() {
		assertBandClusters(runAB("cdcv.tif", "-t", "0", "-cd", "-cv"), 48);
		assertBandsSeparated("cdcv.tif", false);
	}

	/** Mode 2: the folder of slices is one volume, written slice by slice into the output folder. */
	@Test
	public void volumeMode() {
		String text = run("-i", dir + "vol", "-a", "2", "-t", "0", "-c", "3", "-s", "1", "-o", dir + "outvol", "-h", "1");
		// 144 = 48 pixels per band per slice times 3 slices.
		assertTrue(text, text.contains("# pixels: 144"));
		String[] slices = new File(dir + "outvol").list();
		Arrays.sort(slices);
		assertEquals(3, slices.length);
		for (String s : slices)
			assertBandsSeparated("outvol/" + s, false);
	}

	@Test
	public void noInputIsReported() {
		assertTrue(run("-c", "3").contains("no input images are defined"));
	}

	/** The labels of -cl come from an 8-bit image with a mask, from a 32-bit image, and from a volume without mask. */
	@Test
	public void labelsFromFiles() {
		String text = runAB("cl.tif", "-t", "5", "-cl", dir + "labels.tif", "-n", dir + "mask.tif");
		// Under the mask each band has 4 rows * 9 columns = 36 pixels.
		assertTrue(text, text.contains("# pixels: 36"));
		assertBandsSeparated("cl.tif", true);
		assertBandClusters(runAB("cl32.tif", "-t", "5", "-cl", dir + "labels32.tif"), 48);
		assertBandsSeparated("cl32.tif", false);
		run("-i", dir + "vol", "-a", "2", "-t", "5", "-cl", dir + "labvol", "-o", dir + "clvol");
		// Only the first written slice is checked; all slices are identical.
		assertBandsSeparated("clvol/" + new File(dir + "clvol").list()[0], false);
	}

	/** -r writes the memberships (255 for a sure member) in place of the labels, 0 outside a mask. */
	static void assertMembership(String path, boolean masked) {
		ImagePlus im = IJ.openImage(dir + path);
		// The membership image is 8-bit whatever the label image would have been.
		assertEquals(path, ImagePlus.GRAY8, im.getType());
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 12; x++)
				if (masked && x >= 9)
					assertEquals(path + " at " + x + "," + y, 0, im.getProcessor().getPixel(x, y));
				else
					assertTrue(path + " at " + x + "," + y, im.getProcessor().getPixel(x, y) > 200);
	}

	/** Mode 1 with -r writes the memberships, in the big-array layout too. */
	@Test
	public void fuzzyMembershipInModeOne() {
		assertBandClusters(runAB("r.tif", "-t", "1", "-r", "-cd"), 48);
		assertMembership("r.tif", false);
	}

	/** Mode 0 with -r and a mask spreads the memberships of the masked-in pixels onto the image. */
	@Test
	public void fuzzyMembershipUnderMask() {
		run("-i", dir + "a.tif", "-a", "0", "-t", "1", "-c", "3", "-s", "1", "-r", "-n", dir + "mask.tif", "-o", dir + "rn.tif");
		assertMembership("rn.tif", true);
	}

	/** Under the mask (9 of 12 columns) each band's surface is its rows next to another band and its last column: 12, 20, 12 of 36 pixels. */
	@Test
	public void surfaceRatioUnderMask() {
		String text = runAB("sn.tif", "-t", "5", "-cl", dir + "labels.tif", "-n", dir + "mask.tif");
		// The surfaces are 12, 20 and 12 of 36 pixels: 12/36 = 33.33333 %, 20/36 = 55.55556 %.
		assertEquals(text, 2, text.split("ratSurfProc: 33.33333").length - 1);
		assertEquals(text, 1, text.split("ratSurfProc: 55.55556").length - 1);
	}

	/** Without -cp names, the image names caption the centres' columns, and in mode 0 each image's -hh table. */
	@Test
	public void capturesDefaultToImageNames() {
		assertBandClusters(runAB("t4n.tif", "-t", "4", "-cf", dir + "centres.txt"), 48);
		assertBandClusters(runAB("t4e.tif", "-t", "4", "-cf", dir + "centres.txt", "-cp"), 48);
		String text = run("-i", dir + "a.tif", dir + "b.tif", "-a", "0", "-c", "3", "-s", "1", "-o", dir + "hh", "-h", "1", "-hh", "-cp");
		assertTrue(text, Pattern.compile("(?m)^#\\s+a\\s*$").matcher(text).find());
		assertTrue(text, Pattern.compile("(?m)^#\\s+b\\s*$").matcher(text).find());
	}

	/** An output folder in mode 1 gets the image named after the main input. */
	@Test
	public void modeOneIntoFolder() {
		// An output name without an extension is taken as a folder. The image inside it is named
		// a.tif, after the first input.
		runAB("outdir", "-t", "0");
		assertBandsSeparated("outdir/a.tif", false);
	}

	/** ELKI on the transposed layout without -v. */
	@Test
	public void elkiTransposedQuiet() {
		assertBandClusters(runAB("t7cv.tif", "-t", "7", "-cv", "-ep",
				"-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 1"), 48);
	}
}
