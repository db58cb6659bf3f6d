package xjava.cluster;

import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.io.FileSaver;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import xjava.printf.xFormat;
import xjava.printf.xParam;

/**
 *  Chemical patterns of substances and the closest substances to measured patterns.
 *  <p>
 *  The molar weights file lists each element's symbol and molar weight, one element a line
 *  ('#' starts a comment). The substance file lists substances, one a line: a label and its
 *  chemical formula (e.g. "Albite NaAlSi3O8"). The pattern of a substance over the considered
 *  elements holds the weight percent n*M / sum(n*M) * 100 of each considered element (the sum
 *  runs over all elements of the formula), or with "atomic ratio only" the element counts n.
 *  <p>
 *  Measured patterns (e.g. the cluster centres printed by xClusterImage -hh) are compared with
 *  every substance pattern by the distance of xClusterImage.clusterMinDist: the substance
 *  pattern c is scaled by the least-squares factor &lt;c,x&gt;/&lt;c,c&gt; (factor correction)
 *  and shifted by the mean difference (offset correction); the distance is the sum of squared
 *  differences.
 */
public class xClosestToCluster {
	/** the output stream for messages and errors */
	public static PrintStream ps = System.out;
	/** closing a displayed plot ends the program (false inside ImageJ) */
	public static boolean exitOnClose = false;

	/**
	 * Splits a list of chemical elements (or labels) separated by blanks or commas.
	 * @param elements e.g. "Si O, Al"
	 * @return the entries, without empty ones
	 */
	public static String[] parseEl(String elements) {
		// null gives an empty array. Trimming first keeps split from giving a leading empty entry,
		// e.g. " Si O, Al" gives Si, O, Al.
		ArrayList<String> list = new ArrayList<String>();
		if (elements != null)
			for (String s : elements.trim().split("[\\s,]+"))
				if (s.length() > 0) list.add(s);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Reports the molar weights of the elements of one chemical formula: count, molar weight,
	 * weight and weight percent of each element, and the molar mass; with atomRatOnly the
	 * atomic percent instead of the weight percent. The other arguments, those of
	 * generateMolarMatch, are not used here: the patterns and plots are made by generateMolarMatch.
	 * @return the report, or null on error (printed to ps)
	 */
	public static String generateMolarWeights(String formula, String molFile, String elements, double[] corr,
			String plotPath, int[] wh, boolean arff, boolean atomRatOnly, boolean disp) {
		// Example, with H 1.008 and O 15.999: H2O has molar mass 18.015, H weight percent
		// 2*1.008/18.015*100 = 11.19 and atomic percent 2/3*100 = 66.67.
		try {
			Map<String, Double> molw = readMolarWeights(molFile);
			Map<String, Double> counts = parseFormula(formula, molw);
			double sumW = 0, sumN = 0;
			for (Map.Entry<String, Double> en : counts.entrySet()) {
				// get cannot return null here, as parseFormula rejects elements missing from molw.
				sumW += en.getValue() * molw.get(en.getKey());
				sumN += en.getValue();
			}
			String sts = xFormat.sprintf("# formula %s: molar mass %.4f g/mol\n", new xParam().put(formula).put(sumW));
			sts += "# element       count  molar weight        weight  " + (atomRatOnly ? "atomic percent" : "weight percent") + "\n";
			for (Map.Entry<String, Double> en : counts.entrySet()) {
				double n = en.getValue(), m = molw.get(en.getKey());
				sts += pad(en.getKey(), 8) + xFormat.sprintf(" %12.4f  %12.4f  %12.4f  %12.4f\n",
					new xParam().put(n).put(m).put(n * m).put(atomRatOnly ? 100. * n / sumN : 100. * n * m / sumW));
			}
			return sts;
		}
		catch (Exception e) {
			// Errors are printed rather than thrown; callers test for null.
			ps.println("Error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Generates the chemical patterns of substances (doPatt), or finds the closest substances to
	 * measured patterns.
	 * @param substFile the substance file (label and formula a line), or null if formula is given
	 * @param pattFile the measured patterns (xClusterImage -hh output), used if vals is null
	 * @param vals the values of one measured pattern, one per considered element, or null
	 * @param labels labels of the substances to take from substFile (blank or comma separated), empty: all
	 * @param formula a single substance instead of substFile (null or empty: none)
	 * @param molFile the molar weights file
	 * @param elements the considered elements (blank or comma separated)
	 * @param corr not used (the plugin passes null)
	 * @param plotPath a PNG file to plot measured against best candidate patterns to (null or empty: none)
	 * @param wh the plot width and height
	 * @param cntMatch the number of first ranked candidates kept (0: all)
	 * @param maxMatch the maximal distance a kept candidate may lie above the first (negative: no limit)
	 * @param fktCorr factor correction
	 * @param offCorr offset correction
	 * @param arff not used (the plugin passes false)
	 * @param doPatt generate the chemical patterns of the substances
	 * @param atomRatOnly element counts instead of weight percent
	 * @param doRel not used (the plugin passes false)
	 * @param disp display the plot
	 * @param doFirst add a summary with the closest substance of each measured pattern
	 * @return {report or null on error, warnings (empty if none), message (empty if none)}
	 */
	public static Object[] generateMolarMatch(String substFile, String pattFile, double[] vals, String labels,
			String formula, String molFile, String elements, double[] corr, String plotPath, int[] wh,
			int cntMatch, double maxMatch, boolean fktCorr, boolean offCorr, boolean arff, boolean doPatt,
			boolean atomRatOnly, boolean doRel, boolean disp, boolean doFirst) {
		// Warnings build up through the whole call and are returned on success and on error alike.
		String warn = "";
		try {
			Map<String, Double> molw = readMolarWeights(molFile);
			String[] els = parseEl(elements);
			if (els.length == 0)
				throw new Exception("No considered chemical elements given");
			for (String el : els)
				if (!molw.containsKey(el))
					throw new Exception("Element '" + el + "' is not in the molar weights file " + molFile);

			// the substances: the formula alone, or the (selected) entries of the substance file
			String[] subLab, subForm;
			if (formula != null && formula.trim().length() > 0) {
				// A lone formula serves as its own label, with blanks removed.
				subLab = new String[] {formula.trim().replace(" ", "")};
				subForm = new String[] {formula.trim()};
			}
			else {
				if (substFile == null)
					throw new Exception("No chemical formula and no file containing chemical patterns given");
				String[][] sub = readSubstances(substFile);
				subLab = sub[0];
				subForm = sub[1];
				String[] sel = parseEl(labels);
				if (sel.length > 0) {
					ArrayList<Integer> idx = new ArrayList<Integer>();
					for (String s : sel) {
						// If labels repeat in the file, the first entry with that label is taken.
						int i = Arrays.asList(subLab).indexOf(s);
						// An unknown label only warns; the call fails only if no substance is
						// left.
						if (i < 0)
							warn += "Substance '" + s + "' is not in " + substFile + "\n";
						else
							idx.add(i);
					}
					String[] lab = new String[idx.size()], form = new String[idx.size()];
					for (int i = 0; i < lab.length; i++) {
						lab[i] = subLab[idx.get(i)];
						form[i] = subForm[idx.get(i)];
					}
					subLab = lab;
					subForm = form;
				}
				if (subLab.length == 0)
					throw new Exception("No substances selected");
			}
			double[][] cent = new double[subLab.length][];
			for (int i = 0; i < cent.length; i++) {
				try {
					cent[i] = pattern(parseFormula(subForm[i], molw), els, molw, atomRatOnly);
				}
				catch (Exception e) {
					// The message names the substance so that a bad file line can be found.
					throw new Exception("Substance " + subLab[i] + ": " + e.getMessage());
				}
			}
			// The label column is at least 8 wide and fits the longest label.
			int lw = 8;
			for (String s : subLab) lw = Math.max(lw, s.length());

			// Patterns alone are returned before any measured data are read, so pattFile and vals
			// may be missing.
			if (doPatt)
				return new Object[] {patternReport(subLab, cent, els, lw), warn, warn};

			// the measured patterns: the typed values or the pattern data file
			String[] meaLab;
			double[][] mea;
			// An empty vals array counts as absent, and the pattern file is read instead.
			if (vals != null && vals.length > 0) {
				if (vals.length != els.length)
					throw new Exception("Number of values (" + vals.length + ") does not match number of elements (" + els.length + ")");
				meaLab = new String[] {"values"};
				mea = new double[][] {vals.clone()};
			}
			else {
				if (pattFile == null)
					throw new Exception("No values for one single pattern data point and no pattern data file given");
				Object[] res = readPatterns(pattFile, els);
				meaLab = (String[])res[0];
				mea = (double[][])res[1];
				if (mea.length == 0)
					throw new Exception("No pattern data in " + pattFile);
			}
			for (String s : meaLab) lw = Math.max(lw, s.length());

			String sts = "", summ = "# closest substances\n";
			double[][] best = new double[mea.length][];
			String[] bestLab = new String[mea.length];
			for (int p = 0; p < mea.length; p++) {
				// distance, factor and offset of each candidate, as in xClusterImage.clusterMinDist
				final double[] norm = new double[cent.length];
				double[] fkt = new double[cent.length], off = new double[cent.length];
				Integer[] rank = new Integer[cent.length];
				for (int c = 0; c < cent.length; c++) {
					double sk = 1.;
					// Least-squares factor <c,x>/<c,c>, e.g. c=(1,2), x=(2,4) gives 10/5 = 2. A
					// substance with none of the considered elements divides by 0, so its distance
					// is NaN.
					if (fktCorr) {
						double top = 0, bottom = 0;
						for (int j = 0; j < els.length; j++) {
							top += cent[c][j] * mea[p][j];
							bottom += cent[c][j] * cent[c][j];
						}
						sk = top / bottom;
					}
					double dk = 0.;
					if (offCorr) {
						// dk is the mean of c*sk - x. Example without factor: c=(1,3), x=(2,4)
						// gives dk=-1, distance 0 and reported offset +1.
						for (int j = 0; j < els.length; j++) dk += cent[c][j] * sk - mea[p][j];
						dk /= els.length;
					}
					for (int j = 0; j < els.length; j++) norm[c] += Math.pow(mea[p][j] - cent[c][j] * sk + dk, 2);
					fkt[c] = sk;
					off[c] = -dk;
					rank[c] = c;
				}
				// stable sort: equal distances keep the order of the substances, NaN goes last
				Arrays.sort(rank, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) { return Double.compare(norm[a], norm[b]); }
				});
				sts += "# measured pattern " + meaLab[p] + "\n";
				sts += header(els, lw) + "\n" + row(meaLab[p], mea[p], lw) + "\n";
				sts += "# rank  " + pad("substance", lw) + "        distance          factor          offset\n";
				for (int r = 0; r < rank.length; r++) {
					int c = rank[r];
					// The first ranked candidate is always listed. cntMatch and maxMatch only cut
					// the ones after it.
					if (cntMatch > 0 && r >= cntMatch) break;
					// Written as !(<=) so that a NaN distance also ends the list.
					if (maxMatch >= 0 && r > 0 && !(norm[c] - norm[rank[0]] <= maxMatch)) break;
					sts += xFormat.sprintf("  %4d  ", new xParam().put(r + 1)) + pad(subLab[c], lw) +
						xFormat.sprintf("  %14.6f  %14.6f  %14.6f\n", new xParam().put(norm[c]).put(fkt[c]).put(off[c]));
				}
				sts += "\n";
				// The summary and the plot use the first rank, whatever the limits above cut.
				int c = rank[0];
				bestLab[p] = subLab[c];
				best[p] = new double[els.length];
				// The fitted candidate, cent*factor + offset, which is the line drawn in the plot.
				for (int j = 0; j < els.length; j++) best[p][j] = cent[c][j] * fkt[c] + off[c];
				summ += pad(meaLab[p], lw) + "  " + pad(subLab[c], lw) + xFormat.sprintf("  %14.6f\n", new xParam().put(norm[c]));
			}
			if (doFirst)
				sts += summ;
			if (disp || (plotPath != null && plotPath.trim().length() > 0))
				warn += plot(els, meaLab, mea, bestLab, best, plotPath, wh, disp);
			// On success the warnings are returned again in the message slot.
			return new Object[] {sts, warn, warn};
		}
		catch (Exception e) {
			ps.println("Error: " + e.getMessage());
			// A null report tells the caller that the call failed.
			return new Object[] {null, warn, e.getMessage()};
		}
	}

	/* the header line of a pattern table: the element names aligned to the value columns */
	private static String header(String[] els, int lw) {
		// Names are right-aligned to the 12-wide values after two blanks. Names longer than 12
		// shift the columns.
		String sts = pad("", lw);
		for (String el : els) sts += "  " + pad("", 12 - el.length()) + el;
		return sts;
	}

	/* the text filled up with blanks to the given width */
	private static String pad(String s, int w) {
		while (s.length() < w) s += " ";
		return s;
	}

	/* one row of a pattern table: the label and the values */
	private static String row(String label, double[] v, int lw) {
		String sts = pad(label, lw);
		for (double d : v) sts += xFormat.sprintf("  %12.6f", new xParam().put(d));
		return sts;
	}

	/* the patterns as centres table (first line the element names, then "label v1 ... vN"),
		the layout xClusterImage reads with -t 4 -cf */
	private static String patternReport(String[] lab, double[][] cent, String[] els, int lw) {
		String sts = header(els, lw) + "\n";
		for (int i = 0; i < lab.length; i++) sts += row(lab[i], cent[i], lw) + "\n";
		return sts;
	}

	/* the pattern of a substance over the considered elements */
	private static double[] pattern(Map<String, Double> counts, String[] els, Map<String, Double> molw,
			boolean atomRatOnly) {
		// The sum runs over all elements of the formula, so the considered percentages may add up
		// to less than 100. For example, H2O with only O considered gives 88.81.
		double sum = 0;
		for (Map.Entry<String, Double> en : counts.entrySet()) sum += en.getValue() * molw.get(en.getKey());
		double[] v = new double[els.length];
		for (int j = 0; j < els.length; j++) {
			Double n = counts.get(els[j]);
			// A considered element that is not in the formula stays 0.
			if (n != null) v[j] = atomRatOnly ? n : n * molw.get(els[j]) / sum * 100.;
		}
		return v;
	}

	/* the lines of a text file without comments ('#') and blank lines, each split into its
		blank-separated words */
	private static ArrayList<String[]> readLines(String path, String what) throws Exception {
		ArrayList<String[]> lines = new ArrayList<String[]>();
		BufferedReader br;
		try {
			// Opened outside the try, so close runs only on a reader that exists.
			br = new BufferedReader(new FileReader(path));
		}
		catch (Exception e) {
			throw new Exception("File containing " + what + " \"" + path + "\" cannot be read");
		}
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Only lines whose first non-blank character is '#' are comments; a '#' later in a
				// line is kept.
				if (line.length() == 0 || line.charAt(0) == '#') continue;
				lines.add(line.split("\\s+"));
			}
		}
		finally {
			br.close();
		}
		return lines;
	}

	/* the molar weight of each element symbol */
	private static Map<String, Double> readMolarWeights(String molFile) throws Exception {
		Map<String, Double> molw = new LinkedHashMap<String, Double>();
		for (String[] w : readLines(molFile, "molecular weights")) {
			try {
				// A missing or non-numeric weight throws and is reported below. Extra words are
				// ignored, and a repeated symbol keeps the last weight.
				molw.put(w[0], Double.valueOf(w[1]));
			}
			catch (Exception e) {
				throw new Exception("Invalid line in molar weights file " + molFile + ": " + String.join(" ", w));
			}
		}
		if (molw.isEmpty())
			throw new Exception("No molar weights in " + molFile);
		return molw;
	}

	/* the labels and formulas of the substance file */
	private static String[][] readSubstances(String file) throws Exception {
		ArrayList<String[]> lines = readLines(file, "chemical pattern phases");
		String[][] sub = new String[2][lines.size()];
		for (int i = 0; i < sub[0].length; i++) {
			String[] w = lines.get(i);
			if (w.length < 2)
				throw new Exception("No formula for substance " + w[0] + " in " + file);
			sub[0][i] = w[0];
			// The formula words are joined, so "Na Al Si3 O8" becomes NaAlSi3O8.
			sub[1][i] = String.join("", Arrays.copyOfRange(w, 1, w.length));
		}
		return sub;
	}

	/* the measured patterns of a pattern data file: {labels, values per considered element};
		the first comment line names the columns (xClusterImage -hh), which are matched to the
		considered elements by name (file extension ignored), else taken in their order */
	private static Object[] readPatterns(String file, String[] els) throws Exception {
		String[] names = null;
		ArrayList<String> lab = new ArrayList<String>();
		ArrayList<double[]> val = new ArrayList<double[]>();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(file));
		}
		catch (Exception e) {
			throw new Exception("File containing clustering information \"" + file + "\" cannot be read");
		}
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) continue;
				if (line.charAt(0) == '#') {
					// Only the first non-empty comment line names the columns; later comments are
					// skipped.
					if (names == null && line.substring(1).trim().length() > 0)
						names = line.substring(1).trim().split("\\s+");
					continue;
				}
				String[] w = line.split("\\s+");
				// The first word is the label, and every other word is a value.
				double[] v = new double[w.length - 1];
				try {
					for (int j = 0; j < v.length; j++) v[j] = Double.parseDouble(w[j + 1]);
				}
				catch (Exception e) {
					throw new Exception("Invalid line in pattern data file " + file + ": " + line);
				}
				lab.add(w[0]);
				val.add(v);
			}
		}
		finally {
			br.close();
		}
		int[] col = new int[els.length];
		boolean byName = names != null;
		// If any considered element has no matching column, all columns are taken by position
		// instead.
		for (int j = 0; j < els.length && byName; j++) {
			col[j] = -1;
			for (int k = 0; k < names.length; k++) {
				// image file names as column names (e.g. Si.tif) are matched without their extension
				String nm = names[k].lastIndexOf('.') > 0 ? names[k].substring(0, names[k].lastIndexOf('.')) : names[k];
				// If names repeat, the last matching column wins.
				if (names[k].equalsIgnoreCase(els[j]) || nm.equalsIgnoreCase(els[j])) col[j] = k;
			}
			byName = col[j] >= 0;
		}
		if (!byName)
			for (int j = 0; j < els.length; j++) col[j] = j;
		double[][] mea = new double[val.size()][els.length];
		for (int p = 0; p < mea.length; p++) {
			double[] v = val.get(p);
			// By name, each row needs one value per column name; by position, one per considered
			// element.
			if (!byName && v.length != els.length || byName && v.length != (names.length))
				throw new Exception("Number of values of " + lab.get(p) + " in " + file + " (" + v.length +
					") does not match number of " + (byName ? "columns (" + names.length : "elements (" + els.length) + ")");
			for (int j = 0; j < els.length; j++) mea[p][j] = v[col[j]];
		}
		return new Object[] {lab.toArray(new String[lab.size()]), mea};
	}

	/* the element counts of a chemical formula, e.g. Ca(OH)2 or Fe0.5Mg1.5SiO4, in order of
		appearance */
	private static Map<String, Double> parseFormula(String formula, Map<String, Double> molw) throws Exception {
		// A one-element array serves as a cursor that the recursive parseGroup calls advance.
		int[] pos = {0};
		Map<String, Double> counts = parseGroup(formula.replace(" ", ""), pos, molw);
		// Text left after parsing, e.g. a stray ')', and formulas with no element are rejected.
		if (pos[0] < formula.replace(" ", "").length() || counts.isEmpty())
			throw new Exception("Invalid chemical formula " + formula);
		return counts;
	}

	/* parses the formula from pos[0] up to a closing bracket or its end */
	private static Map<String, Double> parseGroup(String f, int[] pos, Map<String, Double> molw) throws Exception {
		Map<String, Double> counts = new LinkedHashMap<String, Double>();
		while (pos[0] < f.length()) {
			char ch = f.charAt(pos[0]);
			Map<String, Double> part;
			// Brackets nest and must close with the same kind, e.g. "(...]" is unbalanced.
			if (ch == '(' || ch == '[') {
				pos[0]++;
				part = parseGroup(f, pos, molw);
				if (pos[0] >= f.length() || f.charAt(pos[0]) != (ch == '(' ? ')' : ']'))
					throw new Exception("Unbalanced brackets in chemical formula " + f);
				pos[0]++;
			}
			else if (Character.isUpperCase(ch)) {
				// A symbol is one upper-case letter plus any lower-case letters, looked up exactly
				// as written.
				int e = pos[0] + 1;
				while (e < f.length() && Character.isLowerCase(f.charAt(e))) e++;
				String el = f.substring(pos[0], e);
				if (!molw.containsKey(el))
					throw new Exception("Element '" + el + "' of chemical formula " + f + " is not in the molar weights file");
				part = new LinkedHashMap<String, Double>();
				part.put(el, 1.);
				pos[0] = e;
			}
			else if (ch == ')' || ch == ']')
				break;
			else
				throw new Exception("Invalid character '" + ch + "' in chemical formula " + f);
			int e = pos[0];
			while (e < f.length() && (Character.isDigit(f.charAt(e)) || f.charAt(e) == '.')) e++;
			double n = e > pos[0] ? Double.parseDouble(f.substring(pos[0], e)) : 1.;
			pos[0] = e;
			for (Map.Entry<String, Double> en : part.entrySet()) {
				Double old = counts.get(en.getKey());
				// The count multiplies the whole group, and repeated elements add up. For example,
				// Ca(OH)2 gives Ca 1, O 2, H 2, and CH3CH3 gives C 2, H 6.
				counts.put(en.getKey(), (old == null ? 0 : old) + en.getValue() * n);
			}
		}
		return counts;
	}

	/* plots each measured pattern (points) and its best candidate (line) over the considered
		elements; returns warnings */
	private static String plot(String[] els, String[] meaLab, double[][] mea, String[] bestLab, double[][] best,
			String plotPath, int[] wh, boolean disp) {
		String warn = "";
		Color[] cols = {Color.blue, Color.red, new Color(0, 150, 0), Color.magenta, Color.orange, Color.cyan, Color.black};
		String xl = "element (";
		double[] x = new double[els.length];
		for (int j = 0; j < els.length; j++) {
			x[j] = j + 1;
			xl += (j > 0 ? ", " : "") + (j + 1) + " = " + els[j];
		}
		Plot plot = new Plot("closest substances", xl + ")", "value");
		if (wh != null) plot.setSize(wh[0], wh[1]);
		String legend = "";
		// Starting at 0 keeps 0 inside the y range. The limits are widened by 10 %.
		double min = 0, max = 0;
		for (int p = 0; p < mea.length; p++) {
			for (int j = 0; j < els.length; j++) {
				min = Math.min(min, Math.min(mea[p][j], best[p][j]));
				max = Math.max(max, Math.max(mea[p][j], best[p][j]));
			}
			// The colours repeat after 7 patterns.
			plot.setColor(cols[p % cols.length]);
			plot.addPoints(x, mea[p], Plot.CIRCLE);
			plot.addPoints(x, best[p], Plot.LINE);
			// There are two legend entries per pattern, in the order the points and the line are
			// added.
			legend += meaLab[p] + "\n" + meaLab[p] + ": " + bestLab[p] + "\n";
		}
		plot.setLimits(0.5, els.length + 0.5, min * 1.1, max * 1.1);
		plot.setColor(Color.black);
		plot.addLegend(legend);
		if (plotPath != null && plotPath.trim().length() > 0) {
			String path = plotPath.trim();
			// Other extensions are not replaced; .png is appended with a warning.
			if (!path.toLowerCase().endsWith(".png")) {
				path += ".png";
				warn += "Plots are written as PNG only: " + path + "\n";
			}
			if (!new FileSaver(plot.getImagePlus()).saveAsPng(path))
				warn += "Plot file " + path + " cannot be written\n";
		}
		if (disp) {
			try {
				PlotWindow pw = plot.show();
				// Exiting on close applies only to a shown window and only if exitOnClose is set.
				if (pw != null && exitOnClose)
					pw.addWindowListener(new WindowAdapter() {
						public void windowClosed(WindowEvent e) { System.exit(0); }
					});
			}
			catch (Exception e) {
				// A failed display turns into a warning, so the report is still returned.
				warn += "Plot cannot be displayed: " + e + "\n";
			}
		}
		return warn;
	}
}
