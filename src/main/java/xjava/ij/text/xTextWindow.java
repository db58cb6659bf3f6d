package xjava.ij.text;

import ij.text.TextWindow;

/**
 *  A text window of ImageJ showing a report or a text file for editing.
 */
public class xTextWindow extends TextWindow {

	/**
	 * Opens a text window.
	 * @param title the window title
	 * @param text the text shown, lines separated by '\n'
	 * @param w the window width
	 * @param h the window height
	 */
	public xTextWindow(String title, String text, int w, int h) {
		// All behaviour comes from ImageJ's TextWindow; this class adds no state of its own.
		super(title, text, w, h);
	}
}
