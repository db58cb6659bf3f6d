/*
 * Creates four empty files in a temporary folder, one of them in a sub folder, and checks which
 * absolute paths each xList lister returns. The cases are a bare folder, wildcards in the file and
 * folder parts, recursion, and image files only. Every expected array is in sorted order with
 * forward slashes.
 */
package xjava.utilities;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class xListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wildcardsFoldersRecursion() throws Exception {
		File root = tmp.getRoot();
		new File(root, "sub").mkdir();
		for (String n : new String[] {"a1.tif", "a2.txt", "b1.tif", "sub/a3.tif"}) new File(root, n).createNewFile();
		// The expected paths use forward slashes, so on Windows the backslashes of the root are
		// replaced.
		String r = root.getAbsolutePath().replace('\\', '/');

		// A trailing slash lists the folder's own files without recursing, so sub/a3.tif is not
		// listed.
		assertArrayEquals(new String[] {r+"/a1.tif", r+"/a2.txt", r+"/b1.tif"}, xList.listFilesW(r+"/", false));
		assertArrayEquals(new String[] {r+"/a1.tif", r+"/a2.txt"}, xList.listFilesW(r+"/a*", false));
		// A wildcard in the folder part matches sub, and ? matches the single character 3.
		assertArrayEquals(new String[] {r+"/sub/a3.tif"}, xList.listFilesW(r+"/*/a?.tif", false));
		assertArrayEquals(new String[] {r+"/a1.tif", r+"/b1.tif"}, xList.listWildFiles(r+"/*.tif"));
		assertArrayEquals(new String[] {r+"/sub/a3.tif"}, xList.listWildFiles(r+"/*/a*.tif"));
		assertArrayEquals(new String[] {r+"/sub/a3.tif"}, xList.listWildFiles(r+"/s*/a?.tif"));
		// a pattern without a folder is matched in the working folder
		assertArrayEquals(new String[] {new File("pom.xml").getAbsolutePath().replace('\\', '/')}, xList.listWildFiles("pom*.xml"));
		assertArrayEquals(new String[] {r+"/a1.tif", r+"/a2.txt", r+"/b1.tif", r+"/sub/a3.tif"}, xList.listFiles(r, true));
		// The image lister drops a2.txt but recurses into sub.
		assertArrayEquals(new String[] {r+"/a1.tif", r+"/b1.tif", r+"/sub/a3.tif"}, xList.listImaFiles(r, true));
	}
}
