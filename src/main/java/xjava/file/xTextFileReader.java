package xjava.file;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reading of text tables.
 */
public class xTextFileReader {

    /**
     * Reads a table of numbers: one row per line, values separated by blanks, tabs or commas;
     * blank lines and lines starting with '#' are skipped.
     *
     * @return values[row][column], or null if the file can't be read or holds a non-number
     */
    public static double[][] readData(String file) {
        ArrayList<String> lines = readLines(file, "#");
        // A file that can't be opened gives null. An empty file gives a zero-row array.
        if (lines == null) return null;
        double[][] data = new double[lines.size()][];
        try {
            for (int r = 0; r < data.length; r++) {
                // trim comes first; otherwise leading blanks would yield an empty first token. "+"
                // merges runs of separators, so "1,,2" gives two values. Rows may differ in
                // length.
                String[] t = lines.get(r).trim().split("[\\s,]+");
                data[r] = new double[t.length];
                // parseDouble also accepts forms like "1e3", "NaN" and "Infinity".
                for (int c = 0; c < t.length; c++) data[r][c] = Double.parseDouble(t[c]);
            }
        } catch (NumberFormatException e) {
            System.err.println("******** error reading \"" + file + "\": " + e.getMessage());
            return null;
        }
        return data;
    }

    /**
     * Single precision version of {@link #readData(String)}.
     */
    public static float[][] readDataF(String file) {
        double[][] d = readData(file);
        if (d == null) return null;
        float[][] data = new float[d.length][];
        for (int r = 0; r < d.length; r++) {
            data[r] = new float[d[r].length];
            for (int c = 0; c < d[r].length; c++) data[r][c] = (float) d[r][c];
        }
        return data;
    }

    /**
     * Reads the lines of a text file, skipping blank lines and lines starting with comment.
     * Only the format "%s" (one whole line per entry) is supported.
     *
     * @return {String[] lines}, or null if the file can't be read
     */
    public static Object[] readData(String file, String format, String comment) {
        // format must not be null. Surrounding blanks are allowed.
        if (!"%s".equals(format.trim()))
            throw new IllegalArgumentException("xTextFileReader: unsupported format \"" + format + "\"");
        ArrayList<String> lines = readLines(file, comment);
        if (lines == null) return null;
        return new Object[] { lines.toArray(new String[lines.size()]) };
    }

    private static ArrayList<String> readLines(String file, String comment) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.length() == 0) continue;
                // Comments count only at the start of a line, after leading blanks. An empty or
                // null comment skips nothing.
                if (comment != null && comment.length() > 0 && t.startsWith(comment)) continue;
                // The untrimmed line is kept, so returned lines keep their own leading and
                // trailing whitespace.
                lines.add(line);
            }
        } catch (IOException e) {
            System.err.println("******** error reading \"" + file + "\": " + e.getMessage());
            // The finally block still closes the reader before null is returned.
            return null;
        } finally {
            // An error on close is ignored, since all lines have been read by then.
            if (in != null) try { in.close(); } catch (IOException e) { }
        }
        return lines;
    }
}
