package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the image files the image reader opens: .tif, .tiff, .png, .jpg, .gif and .bmp, in any
 * case.  Directories are not accepted.
 */
public class xListImageFilter implements FileFilter {

    public boolean accept(File f) {
        // Folders are rejected even when their name ends in an image extension.
        if (f.isDirectory()) return false;
        String name = f.getName().toLowerCase();
        // Lowercasing lets any case of the extension pass.
        return name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".png")
            || name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".bmp");
    }
}
