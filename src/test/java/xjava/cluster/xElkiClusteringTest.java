/*
 * Checks xElkiClustering end to end through main. One test writes gray, RGB and mask TIFFs into a
 * temporary folder, clusters them with ELKI k-means and reads back the label image to check that
 * each stripe of the masked-in half gets one distinct colour. The other test leaves out k and
 * expects no output file.
 */
package xjava.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xElkiClusteringTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * With 24 columns, (i % MX)/8 gives three stripes of 8 columns each: 0, 1 and 2.
	 */
	static final int MX = 24, MY = 12;

	/**
	 * A gray and an RGB image of three stripes are clustered by ELKI in a child process;
	 * each stripe of the upper (masked-in) half gets its own colour, the lower half stays black.
	 */
	@Test
	public void grayAndRgbImagesWithMask() throws Exception {
		ByteProcessor gray = new ByteProcessor(MX, MY), mask = new ByteProcessor(MX, MY);
		ColorProcessor rgb = new ColorProcessor(MX, MY);
		for (int i = 0; i < MX*MY; i++) {
			int stripe = (i % MX)/8;
			// Gray levels 40, 120 and 200, plus noise of 0 to 4, keep the stripes far apart.
			gray.set(i, 40 + 80*stripe + i % 5);
			rgb.set(i, stripe == 0 ? 0xc81e1e : stripe == 1 ? 0x1ec81e + i % 5 : 0x1e1ec8);
			// MX*MY/2 is 144, so the mask keeps rows 0 to 5.
			mask.set(i, i < MX*MY/2 ? 255 : 0);
		}
		String g = new File(tmp.getRoot(), "g.tif").getPath(), c = new File(tmp.getRoot(), "c.tif").getPath();
		String m = new File(tmp.getRoot(), "m.tif").getPath(), out = new File(tmp.getRoot(), "out/elki.tif").getPath();
		new FileSaver(new ImagePlus("g", gray)).saveAsTiff(g);
		new FileSaver(new ImagePlus("c", rgb)).saveAsTiff(c);
		new FileSaver(new ImagePlus("m", mask)).saveAsTiff(m);

		xElkiClustering.main(new String[] {"-i", g, c, "-o", out, "-n", m,
			"-e", "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 3 -kmeans.seed 1"});

		// The cast to int[] needs an RGB label image; the & 0xffffff drops the alpha byte.
		int[] lab = (int[]) IJ.openImage(out).getProcessor().getPixels();
		Map<Integer, Integer> stripeOf = new HashMap<Integer, Integer>();
		for (int i = 0; i < MX*MY; i++) {
			int col = lab[i] & 0xffffff;
			if (i >= MX*MY/2) {
				assertEquals("masked-out pixel " + i, 0, col);
				continue;
			}
			assertNotEquals("pixel " + i, 0, col);
			// put returns the stripe this colour had before, so a different stripe would mean two
			// stripes share one colour; with three entries at the end, the stripes and colours
			// match one to one.
			Integer s = stripeOf.put(col, (i % MX)/8);
			assertTrue("pixel " + i, s == null || s == (i % MX)/8);
		}
		assertEquals(3, stripeOf.size());
	}

	/** A child process that fails (k missing) gives no labels: no image is written, nothing throws. */
	@Test
	public void failedElkiRunWritesNothing() throws Exception {
		String g = new File(tmp.getRoot(), "g.tif").getPath(), out = new File(tmp.getRoot(), "out/elki.tif").getPath();
		ByteProcessor gray = new ByteProcessor(MX, MY);
		for (int i = 0; i < MX*MY; i++) gray.set(i, 40*((i % MX)/8));
		new FileSaver(new ImagePlus("g", gray)).saveAsTiff(g);
		xElkiClustering.main(new String[] {"-i", g, "-o", out, "-e", "-algorithm clustering.kmeans.KMeansLloyd"});
		assertFalse(new File(out).exists());
	}
}
