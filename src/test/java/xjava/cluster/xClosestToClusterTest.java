package xjava.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the xClosest Cluster plugin rests on: formulas, matching, error paths. */
public class xClosestToClusterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text into the temporary folder and returns its path, since generateMolarMatch
	 * reads its inputs from files.
	 */
	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	String mol() throws Exception {
		// Molar weights of exactly these five elements; Ca is left out on purpose, so the errors
		// test can hit an element without a weight.
		return file("molw.txt", "H 1.008\nO 15.999\nMg 24.305\nSi 28.085\nFe 55.845\n");
	}

	/**
	 * Index 0 of the result is the report, 1 the warnings and 2 the error message; a report is
	 * null when there is an error.
	 */
	Object[] patterns(String subst, String formula, String elements, boolean atomRatOnly) throws Exception {
		return xClosestToCluster.generateMolarMatch(subst, null, null, "", formula, mol(), elements, null, null, null,
			0, -1, true, false, false, true, atomRatOnly, false, false, true);
	}

	/** Brackets multiply their content, counts may be fractions, and elements add up. */
	@Test
	public void formulaCounts() throws Exception {
		String rep = (String)patterns(null, "Fe0.5Mg1.5[SiO4](OH)2H", "Fe Mg Si O H", true)[0];
		assertEquals("Fe0.5Mg1.5[SiO4](OH)2H 0.500000 1.500000 1.000000 6.000000 3.000000",
			rep.split("\n")[1].trim().replaceAll("\\s+", " "));
	}

	/** Measured 2 * c matches c with factor correction, c + 5 with offset correction; factor
	 *  and offset are reported, the others ranked behind. */
	@Test
	public void factorAndOffsetCorrection() throws Exception {
		String subst = file("s.txt", "Quartz SiO2\nForsterite Mg2SiO4\n");
		// 46.743671 and 53.256329 are the Si and O weight percents of SiO2 from the molar weights
		// above: 28.085/60.083 and 2*15.999/60.083. Doubled, they should give factor 2.
		Object[] res = xClosestToCluster.generateMolarMatch(subst, null, new double[] {2 * 46.743671, 2 * 53.256329, 0},
			"", "", mol(), "Si O Mg", null, null, null, 0, -1, true, false, false, false, false, false, false, true);
		String[] lines = ((String)res[0]).split("\n");
		assertEquals("1 Quartz 0.000000 2.000000 0.000000", lines[4].trim().replaceAll("\\s+", " "));
		assertTrue(lines[5], lines[5].trim().startsWith("2  Forsterite"));
		// Every substance is known, so there is no warning.
		assertEquals("", res[1]);
		// The offset 5 is added to every element, Mg included, so Mg is 0 + 5.
		res = xClosestToCluster.generateMolarMatch(subst, null, new double[] {46.743671 + 5, 53.256329 + 5, 5},
			"", "", mol(), "Si O Mg", null, null, null, 0, -1, false, true, false, false, false, false, false, true);
		assertEquals("1 Quartz 0.000000 1.000000 5.000000", ((String)res[0]).split("\n")[4].trim().replaceAll("\\s+", " "));
	}

	/** Errors give no report but a message: an element without molar weight, a pattern file whose
	 *  columns are not the considered elements; an unknown label is a warning. */
	@Test
	public void errors() throws Exception {
		Object[] res = patterns(null, "CaCO3", "Si O", false);
		assertNull(res[0]);
		assertTrue((String)res[2], ((String)res[2]).contains("'Ca'"));
		// The header names two columns but three elements are considered, so the pixel row cannot
		// match.
		String hh = file("hh.txt", "# Si O\npix01 1 2\n");
		res = xClosestToCluster.generateMolarMatch(null, hh, null, "", "SiO2", mol(), "Si O Mg", null, null, null,
			0, -1, true, false, false, false, false, false, false, true);
		assertNull(res[0]);
		assertTrue((String)res[2], ((String)res[2]).startsWith("Number of values of pix01"));
		// An unknown label is only a warning: the report is still made for Quartz.
		res = xClosestToCluster.generateMolarMatch(file("s.txt", "Quartz SiO2\n"), null, null, "Quartz, Opal", "", mol(), "Si O",
			null, null, null, 0, -1, true, false, false, true, false, false, false, true);
		assertNotNull(res[0]);
		assertTrue((String)res[1], ((String)res[1]).startsWith("Substance 'Opal' is not in"));
	}
}
