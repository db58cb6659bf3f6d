package xjava.utilities;

import java.util.ArrayList;

/**
 * Parsing of number lists entered as text.
 */
public class xInputArgs {

    /**
     * Expands an index list in Matlab notation, items separated by commas (or blanks), each item a
     * number "5", a range "1:3" (1, 2, 3) or a stepped range "7:-2:1" (7, 5, 3, 1); "1:3,5,4,6:7"
     * gives {1, 2, 3, 5, 4, 6, 7}.
     *
     * @exception NumberFormatException  for anything else, e.g. "s"
     */
    public static int[] parseNvariablesInt(String s) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String item : items(s)) {
            // The -1 keeps empty parts, so "1:" has two parts and fails in parseInt rather than
            // being read as "1".
            String[] p = item.split(":", -1);
            if (p.length == 1) {
                list.add(Integer.parseInt(p[0].trim()));
            } else if (p.length == 2 || p.length == 3) {
                int from = Integer.parseInt(p[0].trim());
                int step = p.length == 3 ? Integer.parseInt(p[1].trim()) : 1;
                int to = Integer.parseInt(p[p.length - 1].trim());
                if (step == 0) throw new NumberFormatException("zero step in \"" + item + "\"");
                // A long counter cannot wrap past the int range, so "2147483646:2147483647" ends.
                // A range pointing against its step, such as "5:1", adds nothing.
                for (long v = from; step > 0 ? v <= to : v >= to; v += step) list.add((int) v);
            } else {
                throw new NumberFormatException("invalid index range \"" + item + "\"");
            }
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    /**
     * Parses numbers separated by commas and/or blanks, e.g. "1.5, 2 3e-2".
     *
     * @exception NumberFormatException  on anything that is not a number
     */
    public static double[] parseNvariables(String s) {
        String[] it = items(s);
        double[] out = new double[it.length];
        for (int i = 0; i < it.length; i++) out[i] = Double.parseDouble(it[i]);
        return out;
    }

    private static String[] items(String s) {
        String t = s.trim();
        // Blank input throws instead of giving an empty array.
        if (t.length() == 0) throw new NumberFormatException("empty list");
        // A comma with optional blanks around it, or blanks alone, separate items. ",," leaves an
        // empty item, which fails to parse.
        return t.split("\\s*,\\s*|\\s+");
    }
}
