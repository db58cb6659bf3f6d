package xjava.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xMeanShiftRevBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An RGB image of three coloured stripes with every 5th pixel masked (black): each stripe gets
	 * its own label, masked pixels left out of the clustering don't shift the labels.
	 */
	@Test
	public void maskedRgbImage() throws Exception {
		int mx = 24, my = 12;
		int[] colour = {0xC81E1E, 0x1EC81E, 0x1E1EC8};
		ColorProcessor cp = new ColorProcessor(mx, my);
		for (int i = 0; i < mx*my; i++)
			cp.set(i, i % 5 == 2 ? 0 : colour[(i % mx)/8] + (i % 3)*0x010101);
		File in = new File(tmp.getRoot(), "rgb.tif");
		new FileSaver(new ImagePlus("rgb", cp)).saveAsTiff(in.getPath());
		File out = new File(tmp.getRoot(), "labels.tif");

		xMeanShiftRevB.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-b", "20", "-a", "0", "-k", "" + 0xFF000000});

		int[] lab = (int[]) IJ.openImage(out.getPath()).getProcessor().getPixels();
		Map<Integer, Integer> stripeOf = new HashMap<Integer, Integer>();
		for (int i = 0; i < mx*my; i++) {
			if (i % 5 == 2) continue;
			Integer s = stripeOf.put(lab[i], (i % mx)/8);
			assertTrue("pixel " + i, s == null || s == (i % mx)/8);
		}
		assertEquals(3, stripeOf.size());
	}
}
