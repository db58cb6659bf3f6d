package xjava.utilities;

import java.io.File;

/**
 * System helpers.
 */
public class xSystem {

    /**
     * Path of the temporary folder (java.io.tmpdir) with '/' separators and without a trailing
     * slash.
     */
    public static String getTmpPath() {
        String path = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath().replace('\\', '/');
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }
}
