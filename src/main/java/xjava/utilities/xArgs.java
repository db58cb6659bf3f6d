package xjava.utilities;

import java.util.ArrayList;

/**
 * Command-line options parser of the programs' main methods.  The options are declared with
 * {@link #put(String, char, String)} / {@link #put(String, char, String, int)}, then
 * {@link #getArgs(String[], String, String, xArgs)} returns one slot per declared option, in
 * declaration order, holding null when the option was not given.
 * <p>
 * The option key is the first word of the spec ("-i  &lt;inputPath&gt;" has the key "-i"), and a
 * command-line token counts as an option only if it equals a declared key (or "-u"), so values may
 * start with '-'.
 * <p>
 * Types: 's' String, 'i' Integer, 'd' Double, 'b' flag (Boolean.TRUE when given).  Options put
 * with a count n hold String[], int[] or double[]: n = 0 takes all following values up to the next
 * option (possibly none), n &gt; 0 takes at most n values.
 * <p>
 * "-u" prints the usage: class name, description and the help of every option.
 */
public class xArgs {

    private ArrayList<String> keys = new ArrayList<String>();    // option keys, e.g. "-i"
    private ArrayList<String> specs = new ArrayList<String>();   // full specs, e.g. "-i  <inputPath>"
    private ArrayList<Character> types = new ArrayList<Character>();
    private ArrayList<String> helps = new ArrayList<String>();
    private ArrayList<Integer> counts = new ArrayList<Integer>(); // -1: single value, else n

    /**
     * Declares an option taking one value (or none for type 'b').
     */
    public xArgs put(String spec, char type, String help) {
        return add(spec, type, help, -1);
    }

    /**
     * Declares an option taking a list of values: up to n values, or any number for n = 0.
     */
    public xArgs put(String spec, char type, String help, int n) {
        // A negative n is treated as 0, which means all following values.
        return add(spec, type, help, n < 0 ? 0 : n);
    }

    private xArgs add(String spec, char type, String help, int n) {
        // Unknown types are rejected when the option is declared, not while parsing.
        if ("sidb".indexOf(type) < 0)
            throw new IllegalArgumentException("xArgs: unknown option type '" + type + "' for \"" + spec + "\"");
        // Only the first word of the spec must match a command-line token. With duplicate keys,
        // indexOf finds the first one, so a later duplicate never gets a value.
        String key = spec.trim().split("\\s+")[0];
        keys.add(key);
        specs.add(spec.trim());
        types.add(type);
        helps.add(help);
        counts.add(n);
        return this;
    }

    private boolean isKey(String token) {
        // "-u" ends a value list even when it is not declared.
        return token.equals("-u") || keys.contains(token);
    }

    /**
     * Parses argv against the declared options.
     *
     * @param argv         command-line arguments
     * @param className    program name printed by the usage
     * @param description  program description printed by the usage
     * @param spec         the declared options
     * @return one slot per declared option, in declaration order; null where the option is absent
     */
    public static Object[] getArgs(String[] argv, String className, String description, xArgs spec) {
        Object[] result = new Object[spec.keys.size()];
        boolean usage = false;

        for (int i = 0; i < argv.length; i++) {
            String token = argv[i];
            // Tokens must equal a key exactly; "-i5" does not match "-i".
            int k = spec.keys.indexOf(token);
            if (k < 0) {
                if (token.equals("-u"))
                    usage = true;
                else
                    System.err.println("******** warning: unknown argument \"" + token + "\" ignored (-u prints the usage)");
                continue;
            }
            char type = spec.types.get(k);
            int n = spec.counts.get(k);

            // A flag takes no values, even if declared with a count; tokens after it are read as
            // further arguments.
            if (type == 'b') {
                result[k] = Boolean.TRUE;
            } else if (n < 0) {
                // With no value available the slot keeps its previous content: null, or the value
                // from an earlier occurrence of the option. A repeated option keeps its last
                // value.
                if (i + 1 >= argv.length || spec.isKey(argv[i + 1])) {
                    System.err.println("******** warning: option " + token + " needs a value; ignored");
                    continue;
                }
                // ++i consumes the value so the loop does not read it again as an option.
                result[k] = convert(token, type, argv[++i]);
            } else {
                ArrayList<String> vals = new ArrayList<String>();
                // Collection stops at the next key, at the end of argv, or after n values. Any
                // extra values are then warned about as unknown arguments.
                while (i + 1 < argv.length && !spec.isKey(argv[i + 1]) && (n == 0 || vals.size() < n))
                    vals.add(argv[++i]);
                if (type == 's') {
                    result[k] = vals.toArray(new String[vals.size()]);
                } else if (type == 'i') {
                    int[] a = new int[vals.size()];
                    for (int j = 0; j < a.length; j++)
                        a[j] = ((Integer) convert(token, type, vals.get(j))).intValue();
                    result[k] = a;
                } else {
                    double[] a = new double[vals.size()];
                    for (int j = 0; j < a.length; j++)
                        a[j] = ((Double) convert(token, type, vals.get(j))).doubleValue();
                    result[k] = a;
                }
            }
        }

        // Usage is printed after all tokens are parsed, and the parsed values are still returned.
        if (usage)
            spec.printUsage(className, description);

        return result;
    }

    /**
     * Bad numbers throw IllegalArgumentException, and getArgs passes it on to the caller.
     */
    private static Object convert(String key, char type, String value) {
        try {
            if (type == 'i') return Integer.valueOf(value.trim());
            if (type == 'd') return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("option " + key + ": \"" + value + "\" is not "
                + (type == 'i' ? "an integer" : "a number"));
        }
        // Strings are returned untrimmed; only numbers are trimmed before parsing.
        return value;
    }

    /**
     * Prints the usage to System.out.
     */
    private void printUsage(String className, String description) {
        int col = 0;
        for (String s : specs) col = Math.max(col, s.length());
        // The help column is the longest spec, capped at 36, plus 4. Specs of up to 20 characters
        // give a column of 24.
        col = Math.min(col, 36) + 4;

        StringBuilder sb = new StringBuilder();
        sb.append("Usage: java ").append(className).append(" [options]\n\n");
        if (description != null) {
            for (String par : description.split("\n", -1))
                wrap(sb, par.trim(), "", "", 100);
            sb.append('\n');
        }
        sb.append("Options:\n");
        for (int k = 0; k < specs.size(); k++)
            appendOption(sb, specs.get(k), helps.get(k), col);
        appendOption(sb, "-u", "Print this usage.", col);
        System.out.print(sb.toString());
        System.out.flush();
    }

    private static void appendOption(StringBuilder sb, String spec, String help, int col) {
        String indent = spaces(col);
        String first = "  " + spec;
        // When the spec leaves fewer than 2 blanks before the column, it gets a line of its own
        // and the help starts on the next line.
        if (first.length() + 2 > col) {
            sb.append(first).append('\n');
            first = indent;
        } else {
            first = first + spaces(col - first.length());
        }
        // Splitting with -1 keeps trailing empty lines, so they print as blank lines.
        String[] lines = (help == null ? "" : help).split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            wrap(sb, lines[l].trim(), l == 0 ? first : indent, indent, 110);
        }
    }

    // appends text wrapped at width, the first line after prefix, further lines after indent
    private static void wrap(StringBuilder sb, String text, String prefix, String indent, int width) {
        StringBuilder line = new StringBuilder(prefix);
        int base = prefix.length();
        for (String word : text.split(" +")) {
            // Empty text yields a single empty word, which is skipped; the prefix alone is then
            // printed.
            if (word.length() == 0) continue;
            // A break happens only after at least one word, so a word longer than the width stands
            // on its own line instead of looping.
            if (line.length() > base && line.length() + 1 + word.length() > width) {
                sb.append(line).append('\n');
                line = new StringBuilder(indent);
                base = indent.length();
            }
            if (line.length() > base) line.append(' ');
            line.append(word);
        }
        sb.append(line).append('\n');
    }

    private static String spaces(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(' ');
        return sb.toString();
    }
}
