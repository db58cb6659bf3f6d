package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter of {@link xList} accepting image files by their extension, and folders.
 */
public class xListFileFilter implements FileFilter {
	public boolean accept(File f) {
		String name = f.getName().toLowerCase();
		// Lowercasing makes the extension test case-insensitive. Folders always pass, whatever
		// their name.
		return f.isDirectory() || name.endsWith(".tif") || name.endsWith(".tiff") || name.endsWith(".png")
			|| name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".bmp");
	}
}
