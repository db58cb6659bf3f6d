package xjava.utilities;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter of {@link xList} accepting every file and folder.
 */
public class xListFileFilterAll implements FileFilter {
	public boolean accept(File f) {
		// Every file and folder passes, hidden ones included.
		return true;
	}
}
