package xjava.utilities;

/**
 * Timing helpers.
 */
public class xTimer {

    /**
     * Formats an elapsed time as days, hours, minutes and seconds, e.g. 3723456 ms gives
     * "1 h 2 min 3.456 s".  Leading zero units are left out.
     *
     * @param ms  elapsed time in milliseconds
     */
    public static String calcDHMS(long ms) {
        // The sign is written once in front, and the parts are computed from the absolute value.
        String sign = ms < 0 ? "-" : "";
        ms = Math.abs(ms);
        long d = ms / 86400000L;
        long h = (ms / 3600000L) % 24;
        long m = (ms / 60000L) % 60;
        long s = (ms / 1000L) % 60;
        long f = ms % 1000;
        String out = "";
        if (d > 0) out += d + " d ";
        // Once a larger unit is shown, the smaller ones are shown even when zero: 3600000 ms gives
        // "1 h 0 min 0.000 s".
        if (d > 0 || h > 0) out += h + " h ";
        if (d > 0 || h > 0 || m > 0) out += m + " min ";
        // Milliseconds are padded to three digits: 5 ms gives "0.005 s".
        out += s + "." + (f < 10 ? "00" : f < 100 ? "0" : "") + f + " s";
        return sign + out;
    }
}
