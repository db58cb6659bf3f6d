package xjava.utilities;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs external processes.
 */
public class xProcess {

    /**
     * Runs a command line (split at blanks), writes stdin to the process when not null and waits
     * for it to end.  Standard error is read apart and copied to System.err, so it is not mixed into
     * the result.
     *
     * @return the process's standard output; "" if the process could not be run
     */
    public static String runProcess(String commandLine, String stdin) {
        try {
            // No shell is involved: quotes, pipes and arguments containing blanks are not
            // supported.
            final Process p = Runtime.getRuntime().exec(commandLine.trim().split("\\s+"));
            // Standard error is drained on its own thread, so the process cannot stall on a full
            // error pipe while standard output is read here.
            Thread err = new Thread() {
                public void run() {
                    try { copy(p.getErrorStream(), System.err); } catch (Exception e) { }
                }
            };
            err.start();
            OutputStream os = p.getOutputStream();
            try {
                if (stdin != null) os.write(stdin.getBytes());
            } catch (Exception e) {
                // the process doesn't read its input
            } finally {
                // Closed even when stdin is null, so the process sees end of input.
                try { os.close(); } catch (Exception e) { }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(p.getInputStream(), out);
            // Waits only after standard output has been read to its end.
            p.waitFor();
            // Joining ensures all of standard error has been copied before returning.
            err.join();
            return out.toString();
        } catch (Exception e) {
            System.err.println("******** error running \"" + commandLine + "\": " + e);
            // The same "" is returned for a failure as for a process with empty output.
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.flush();
    }
}
