package xjava.utilities;

/**
 * Conversion of numbers between bases.
 */
public class xConvertBase {

    /**
     * Converts a whole number written in base fromBase to base toBase (digits above 9 in lower
     * case), e.g. xConvertBaseN("255", 10, 16) gives "ff".
     */
    public static String xConvertBaseN(String number, int fromBase, int toBase) {
        // The value must fit a long, and a sign carries through: "-255" gives "-ff".
        return Long.toString(Long.parseLong(number.trim(), fromBase), toBase);
    }
}
