package xjava.utilities;

import ij.gui.NonBlockingGenericDialog;

/**
 *  A generic dialog of ImageJ that does not block: the user may work with images and
 *  other windows while it is open.
 */
public class xNonBlockingGenericDialog extends NonBlockingGenericDialog {

	/**
	 * Creates the dialog.
	 * @param title the dialog title
	 */
	public xNonBlockingGenericDialog(String title) {
		// The non-blocking behaviour comes entirely from ImageJ's NonBlockingGenericDialog.
		super(title);
	}
}
