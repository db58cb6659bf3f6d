package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * File filter of {@link xList} accepting the files whose absolute path matches a pattern
 * with the wildcards '*' (any characters) and '?' (one character) within one path element.
 * Paths are compared with '/' as separator and without "/./"; folders pass when recursive,
 * so that xList can descend into them.
 */
public class xListFileFilterWildcard implements FileFilter {
	private Pattern pattern;
	private boolean recursive;

	/**
	 * @param absPattern  absolute path with wildcards
	 * @param recursive  accept folders as well
	 */
	public xListFileFilterWildcard(String absPattern, boolean recursive) {
		String p = normalize(absPattern);
		StringBuilder regex = new StringBuilder();
		int start = 0;
		for (int i = 0; i < p.length(); i++) {
			char c = p.charAt(i);
			if (c == '*' || c == '?') {
				// Literal text is quoted, so characters like '.' match only themselves.
				if (i > start) regex.append(Pattern.quote(p.substring(start, i)));
				// '*' and '?' never match '/', which keeps each wildcard within one path element.
				regex.append(c == '*' ? "[^/]*" : "[^/]");
				start = i+1;
			}
		}
		if (p.length() > start) regex.append(Pattern.quote(p.substring(start)));
		this.pattern = Pattern.compile(regex.toString());
		this.recursive = recursive;
	}

	private static String normalize(String path) {
		path = path.replace('\\', '/');
		while (path.indexOf("/./") >= 0) path = path.replace("/./", "/");
		return path;
	}

	public boolean accept(File f) {
		if (f.isDirectory() && recursive) return true;
		// The whole path must match, after the same normalizing as the pattern; case counts.
		return pattern.matcher(normalize(f.getAbsolutePath())).matches();
	}
}
