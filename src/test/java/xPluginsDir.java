import ij.Menus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test helper: a temporary ImageJ folder whose plugins/ holds a jar with the project's
 * plugins.config, so IJ.run finds the plugins by their menu commands as an installed ImageJ does.
 */
class xPluginsDir {

	/** sets plugins.dir once for all tests of this JVM and has ImageJ build its menus from it;
	 *  menus built before (by another test) get the commands of plugins.config added */
	static synchronized void install() throws Exception {
		// plugins.dir is set once per JVM, and later calls from other test classes return here.
		if (System.getProperty("plugins.dir") != null) return;
		File dir = Files.createTempDirectory("xjava_ij").toFile();
		File plugins = new File(dir, "plugins");
		plugins.mkdirs();
		File jar = new File(plugins, "xjava_test.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		InputStream in = xPluginsDir.class.getResourceAsStream("/plugins.config");
		out.putNextEntry(new JarEntry("plugins.config"));
		byte[] buf = new byte[4096];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		out.close();
		// deleteOnExit deletes in reverse order of registration, so the jar goes before its
		// folders, which must be empty by then.
		jar.deleteOnExit();
		plugins.deleteOnExit();
		dir.deleteOnExit();
		System.setProperty("plugins.dir", dir.getPath());
		// builds the menus from plugins.dir, unless they were built before
		if (Menus.getCommands().containsKey("xImage Calculator")) return;
		BufferedReader br = new BufferedReader(new InputStreamReader(xPluginsDir.class.getResourceAsStream("/plugins.config")));
		for (String line; (line = br.readLine()) != null; ) {
			// plugins.config lines are menu, "command", class. Comments and lines with more or
			// fewer fields are skipped.
			String[] w = line.split(",");
			// Maps the unquoted command name to its class, as the menus built by ImageJ would.
			if (!line.startsWith("#") && w.length == 3) Menus.getCommands().put(w[1].trim().replace("\"", ""), w[2].trim());
		}
		br.close();
	}
}
