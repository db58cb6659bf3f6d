package xjava.utilities;

import ij.IJ;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 *  A print stream whose lines go to ImageJ's Log window, each with a prefix in front.
 */
public class xIJprintln extends PrintStream {

	/**
	 * @param prefix the text put in front of each line
	 */
	public xIJprintln(final String prefix) {
		super(new OutputStream() {
			/** the bytes of the line not yet ended */
			private ByteArrayOutputStream line = new ByteArrayOutputStream();

			public void write(int b) {
				if (b == '\n') {
					// The whole line is decoded at once, so multi-byte characters split across
					// write calls come out whole.
					String s = new String(line.toByteArray());
					// Drops the CR of CRLF line ends. Text not yet ended by '\n' is never logged.
					if (s.endsWith("\r")) s = s.substring(0, s.length() - 1);
					IJ.log(prefix + s);
					line.reset();
				}
				else
					line.write(b);
			}
		}, true);
	}
}
