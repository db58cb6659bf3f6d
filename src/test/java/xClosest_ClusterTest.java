import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import ij.IJ;
import ij.WindowManager;
import ij.text.TextWindow;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xClosest_Cluster run as ImageJ runs it from a macro: IJ.run with the macro options (needs a display, e.g. xvfb-run). */
public class xClosest_ClusterTest {

	/**
	 * Gives a fresh folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void plugins() throws Exception {
		xPluginsDir.install();
	}

	String file(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/** runs the plugin and returns the text of its report window (null if none) */
	static String run(String options) {
		// Finds the plugin by its menu command, which needs the menus set up by
		// xPluginsDir.install.
		IJ.run("xClosest Cluster", options);
		TextWindow tw = (TextWindow)WindowManager.getWindow("report info");
		if (tw == null) return null;
		String text = tw.getTextPanel().getText();
		// Closed so that the next run's lookup of "report info" finds only its own window.
		tw.close(false);
		return text;
	}

	String options(String mode, String rest) throws Exception {
		// the given options come first: ImageJ takes the first value of a key
		return "find=[" + mode + "] " + rest + " molar=[" + file("molw.txt", "# symbol weight\nO 15.999\nNa 22.990\nAl 26.982\nSi 28.085\nK 39.098\nH 1.008\nCa 40.078\n")
			+ "] considered=[Si O Al] chemical=[" + file("subst.txt", "Quartz SiO2\nAlbite NaAlSi3O8\nOrthoclase KAlSi3O8\n")
			+ "] pattern=[] values=[] labels=[] formula=[] maximal=-1 number=0";
	}

	/** Mode 0: the weight percent patterns in the centres-file layout, by labels and by formula. */
	@Test
	public void patternsFromSubstanceList() throws Exception {
		String mode = "Chemical patterns from substance list";
		String rep = run(options(mode, "labels=[Albite Quartz]"));
		String[] lines = rep.split("\n");
		// A header line of the considered elements, then one line per label in the given order.
		assertEquals(3, lines.length);
		assertArrayEquals(new String[] {"Si", "O", "Al"}, lines[0].trim().split("\\s+"));
		// Weight percents of the considered elements only, so a row need not add up to 100.
		// Quartz: Si 28.085 / (28.085 + 2 * 15.999) = 46.7437 %.
		assertEquals("Albite 32.131539 48.811108 10.289872", lines[1].trim().replaceAll("\\s+", " "));
		assertEquals("Quartz 46.743671 53.256329 0.000000", lines[2].trim().replaceAll("\\s+", " "));
		rep = run(options(mode, "formula=[Ca(OH)2] instead"));
		// The expected O value, 2.000000, equals the number of O atoms in Ca(OH)2. Si and Al are
		// absent.
		assertEquals("Ca(OH)2 0.000000 2.000000 0.000000", rep.split("\n")[1].trim().replaceAll("\\s+", " "));
	}

	/** Mode 1: typed values and an xClusterImage -hh file, ranked by factor-corrected distance and
	 *  cut by the number of templates and the maximal error distance. */
	@Test
	public void closestSubstances() throws Exception {
		String mode = "Closest substances from chemical pattern list";
		String rep = run(options(mode, "values=[30.1,46.2,9.8] number=1 factor"));
		// number=1 allows a single ranked line, so a blank line follows Albite and Quartz must not
		// appear.
		assertTrue(rep, rep.matches("(?s).*\n\\s+1\\s+Albite\\s+0\\.0762\\d+\\s+0\\.9438\\d+\\s+0\\.000000\n\n.*"));
		assertFalse(rep, rep.contains("Quartz"));
		// Two comment lines (element order, column header), then one named row per pattern.
		String hh = file("hh.txt", "# Si O Al\n#           Si         O        Al\n"
			+ "pix0000120_ff0000   31.500000   49.200000   10.100000\npix0000080_00ff00   46.000000   53.900000    0.200000\n");
		rep = run(options(mode, "pattern=[" + hh + "] maximal=0.5 factor"));
		String[] lines = rep.split("\n");
		assertTrue(rep, lines[4].trim().startsWith("1  Albite"));
		assertTrue(rep, lines[5].trim().startsWith("2  Orthoclase"));
		assertTrue(rep, lines[6].isEmpty());
		assertTrue(rep, rep.contains("pix0000080_00ff00  Quartz"));
	}

	/** An empty molar weights field stops with the plugin's own message and no report. */
	@Test
	public void missingMolarWeightsFile() throws Exception {
		IJ.getErrorMessage();
		String rep = run(options("Chemical patterns from substance list", "molar=[]"));
		assertNull(rep);
		assertTrue(IJ.getErrorMessage().startsWith("Please provide a file containing"));
	}
}
