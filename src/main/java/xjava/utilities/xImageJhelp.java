package xjava.utilities;

import ij.gui.GenericDialog;

/**
 *  The help of an ImageJ plugin: a Help button in the plugin's dialog that shows the help text.
 */
public class xImageJhelp {
	/** the dialog the button is added to */
	private GenericDialog gd;
	/** the help text (plain text, lines separated by '\n') */
	private String text;

	/**
	 * @param gd the plugin's dialog
	 * @param text the help text
	 */
	public xImageJhelp(GenericDialog gd, String text) {
		this.gd = gd;
		this.text = text;
	}

	/**
	 * Adds the Help button to the dialog; it shows the help text as preformatted HTML, so
	 * '&amp;', '&lt;' and '&gt;' are escaped.
	 */
	public void createHelpButton() {
		// '&' must be replaced first; otherwise the '&' of "&lt;" would turn into "&amp;lt;".
		String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// pre keeps the text's blanks and line breaks.
		gd.addHelp("<html><pre>" + html + "</pre></html>");
	}
}
