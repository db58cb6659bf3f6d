package xjava.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xMeanShiftRevTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 16-bit image of three stripes with every 5th pixel masked (value 0): each stripe gets
	 * its own label, masked pixels left out of the clustering don't shift the labels.
	 */
	@Test
	public void maskedGrayImage() throws Exception {
		int mx = 24, my = 12;
		int[] level = {1000, 3000, 6000};
		ShortProcessor sp = new ShortProcessor(mx, my);
		for (int i = 0; i < mx*my; i++)
			sp.set(i, i % 5 == 2 ? 0 : level[(i % mx)/8] + i % 7);
		File in = new File(tmp.getRoot(), "g16.tif");
		new FileSaver(new ImagePlus("g16", sp)).saveAsTiff(in.getPath());
		File out = tmp.newFolder("out");

		xMeanShiftRev.main(new String[] {"-i", in.getPath(), "-o", out.getPath(), "-b", "100", "-a", "0", "-k", "0"});

		int[] lab = (int[]) IJ.openImage(new File(out, "xg16.tif").getPath()).getProcessor().getPixels();
		Map<Integer, Integer> stripeOf = new HashMap<Integer, Integer>();
		for (int i = 0; i < mx*my; i++) {
			if (i % 5 == 2) continue;
			Integer s = stripeOf.put(lab[i], (i % mx)/8);
			assertTrue("pixel " + i, s == null || s == (i % mx)/8);
		}
		assertEquals(3, stripeOf.size());
	}
}
