package xjava.file;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A text file written line by line.
 */
public class xFile {

    /**
     * Lines sit in this buffer until close() flushes it, so a file never closed may lack its last
     * lines.
     */
    private BufferedWriter writer;

    /**
     * Opens a file: mode "W" opens it for writing (an existing file is replaced).
     */
    public xFile(String mode, String path) {
        // The mode is matched ignoring case, so "w" also works; null or any other mode throws.
        if (!"W".equalsIgnoreCase(mode))
            throw new IllegalArgumentException("xFile: unknown mode \"" + mode + "\"");
        try {
            // FileWriter empties an existing file at once.
            writer = new BufferedWriter(new FileWriter(path));
        } catch (IOException e) {
            throw new RuntimeException("can't open \"" + path + "\" for writing: " + e.getMessage(), e);
        }
    }

    /**
     * Writes one line followed by a line break.
     */
    public void write(String line) {
        try {
            writer.write(line);
            // newLine writes the platform's line separator.
            writer.newLine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the file.
     */
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
