import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.io.OpenDialog;
import ij.plugin.filter.PlugInFilter;
import ij.plugin.frame.Recorder;
import ij.process.ImageProcessor;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.swing.Timer;

import xjava.cluster.xClosestToCluster;
import xjava.ij.text.xTextWindow;
import xjava.utilities.xIJprintln;
import xjava.utilities.xImageJhelp;
import xjava.utilities.xInputArgs;
import xjava.utilities.xNonBlockingGenericDialog;

/**	ImageJ main class
	This class provides an ImageJ plugin to find the closest cluster centers (chemical patterns) for given data vectors,
	or to generate the chemical patterns from a list of substances.
 */
public class xClosest_Cluster implements PlugInFilter, DialogListener, ActionListener {
	static private String[] doWhat = {"Chemical patterns from substance list",	"Closest substances from chemical pattern list"};
	static private int doWhatIndex = 0;
	static private String molweiFile = "";
	static private String elements = "";
	static private Button editMolButton;
	static private xTextWindow twMol;
	static private String chemFile = "";
	static private Button editChemButton;
	static private xTextWindow twChem;
	static private String chemLabel = "";
	static private String chemForm = "";
	static private String pattFile = "";
	static private Button editPattButton;
	static private xTextWindow twPatt;
	static private String spatt = "";
	static private double[] patt = null;
	static private double maxMatch = -1;
	static private int cntMatch = 0;
	static private boolean doAtomRatOnly = false;
	static private boolean doFktCorr = true;
	static private boolean doOffCorr = false;
	static private boolean doDisp = false;
	static private String plotFilPath = "";
	private GenericDialog gd;
	private Timer monitor;
	/** an output print stream for messages */
	private xIJprintln ijps = null;
	/// the help/about message
	private xImageJhelp
		hlp;
	private String
		hlpText =
			"This plugin provides an engine for finding the closest vector from \n"+
			"a set of N-dimensional vectors (i.e. cluster centers from training \n"+
			"vectors) to a candidate vector.  Thus given a set of cluster centers, \n"+
			"the program provides the most probable cluster membership.\n"+
			"\n"+
			"The following arguments are available:\n"+
			" 1 - Find what: either calculate closest substances from a list of \n"+
			"     chemical data patterns, or calculate the chemical model patterns \n"+
			"     from a list of given substances.\n"+
			" 2 - Molar weights file: path to text file containing a list of molar \n"+
			"     weights of all elements.\n"+
			" 3 - Considered chemical elements (space separated): chemical elements \n"+
			"     that are being considered for the proposed phase (separated by \n"+
			"     spaces).\n"+
			" 4 - Chemical pattern file: path to text file containing a list of \n"+
			"     chemical pattern phases.\n"+
			" 5 - Labels for chemical substances, space separated: chemical labels, \n"+
			"     space separated (e.g. \"Albite Quartz\").\n"+
			" 6 - Formula for chemical substance: some given chemical formula.\n"+
			" 7 - Pattern data file: path to text file containing a list of data \n"+
			"     values of given pattern data.\n"+
			" 8 - Values for one single pattern data point, comma separated: \n"+
			"     template data (e.g. EDX) values for one single point (for seeking \n"+
			"     the most closely located chemical phases).\n"+
			" 9 - Maximal error distance from the first ranked candidate: maximal \n"+
			"     error distance any serious candiate is allowed deviate from the \n"+
			"     first ranked candidate after matching.\n"+
			"10 - Number of first templates considered as candidates: count of first \n"+
			"     templates that are being considered as serious candidates after \n"+
			"     matching.\n"+
			"11 - Instead of molar weights, consider atomic ratio only? usually, the \n"+
			"     matches and the generation of training vectors assume data \n"+
			"     representing molar weights.  If this option is checked, just the \n"+
			"     atomic ratio (i.e. the element counts) is being considered only.\n"+
			"12 - Factor correction prior to optimization (default and recommended)? \n"+
			"     perform multiplication of the data values by the optimal factor \n"+
			"     prior to pattern matching.\n"+
			"13 - Offset correction prior to optimization (not default and \n"+
			"     questionable)? perform addition of the optimal offset to the data \n"+
			"     values prior to pattern matching.\n"+
			"14 - Display plots? display graphics plots.\n"+
			"15 - Plot graphics to this file (extension .png or .eps): path to file \n"+
			"     if display should be redirected to a PNG or EPS plot, respectively.\n";

	/** returns capabilities of the plugin */
    public int setup(String arg, ImagePlus imp) {
		// show dialog and exit on cancel
		if (!showDialog(imp))
			return DONE;
		return DOES_8G+DOES_8C+DOES_16+DOES_32+DOES_RGB+NO_CHANGES+NO_UNDO;
    }

	/** run method : calls closestCluster */
	public void run(ImageProcessor ip) {
		IJ.showStatus("closest cluster...");
		IJ.showProgress(0, 100);
		// init monitoring timer
		monitor = new Timer(2000, this);
		monitor.start();
		/// run the cluster analysis
		String
			res = closestCluster();
		// The timer must be stopped on every path out of this method, or it keeps posting status
		// updates.
		if (res == null || res.length() == 0) {
			monitor.stop();
			IJ.showStatus("");
			IJ.showProgress(100, 100);
			return;
		}
		// show report
		new xTextWindow("report info", res, 1200, 600);
		// show status
		monitor.stop();
		IJ.showStatus("");
		IJ.showProgress(100, 100);
	}

	/* generates the chemical patterns or finds the closest substances according to the dialog settings
		and returns the resulting report (or null on error) */
	private String closestCluster() {
		/* _____________ some validity checks first... _____________ */
		if (molweiFile.trim().length() == 0) {
			IJ.error("Error", "Please provide a file containing \n"+"a list of molar weights of all elements!");
			return null;
		} 
		else if (chemFile.trim().length() == 0 && chemForm.trim().length() == 0) {
			IJ.error("Error", "Please provide at least one chemical formula \n"+"or a file containing chemical patterns!");
			return null;
		} 
		String
			sts = "", fil, msg;
		double[] corr = null, vals;
		Object[] results;
		int
			wh[] = {1024, 1024};
		boolean
			isArff = false,
			doRel = false,
			doPatt = false,
			doFirst = true;
		// This is set before each analysis, together with the output stream used for messages,
		// because the library fields are static and shared.
		xClosestToCluster.exitOnClose = false;
		ijps = new xIJprintln("Predefined centers: ");
		xClosestToCluster.ps = ijps;
		// what is to be done?
		if (chemForm != null && chemForm.length() > 0) {
			IJ.showStatus("get molar weights of all elements in chemical formula");
			sts = xClosestToCluster.generateMolarWeights(chemForm,molweiFile,elements,corr,plotFilPath,wh,isArff,doAtomRatOnly,doDisp);
			if (sts == null)
				return null;
		} 
		// This block runs whenever a formula or a pattern-phase file is given. The formula case
		// above has already produced its own result, which this block then replaces.
		if (chemFile != null && chemFile.length() > 0 || (chemForm != null && chemForm.length() > 0)) {
			IJ.showStatus("get molar weights of all entries of the list of chemical pattern phases");
			fil = chemFile;
			if (fil.length() == 0)
				fil = null;
			// A given formula takes priority over the pattern-phase file, so no file is passed in
			// that case.
			if (chemForm.trim().length() > 0)
				fil = null;
			vals = patt;
			String
				cs = pattFile.trim();
			if (cs.length() == 0)
				cs = null;
			// Typed single-point values take priority over the pattern data file. When looking for
			// the closest substances, there must be exactly one value per considered element.
			if (patt != null && patt.length > 0) {
				cs = null;
				if (doWhatIndex == 1) {
					String
						ls[] = xClosestToCluster.parseEl(elements);
					if (patt.length != ls.length) {
						IJ.error("Error","Number of entries in values for one single data point ("+patt.length+") \n"+
							"does not match number of elements ("+ls.length+")!");
						return null;
					}
				}
			}
			// When generating patterns, all data input is ignored and pattern generation is
			// requested.
			if (doWhatIndex == 0) {
				cs = null;
				vals = null;
				doPatt = true;
			}
			results = xClosestToCluster.generateMolarMatch(fil,cs,vals,chemLabel,chemForm,molweiFile,elements,corr,plotFilPath,wh,cntMatch,maxMatch,doFktCorr,doOffCorr,isArff,doPatt,doAtomRatOnly,doRel,doDisp,doFirst);
			// results holds three entries: 0 the report, or null on failure; 1 a non-empty string
			// if warnings occurred; 2 the message text.
			msg = (String)results[2];
			// On failure, the file checks run only to give a more specific message than the
			// generic one at the end, starting with the input files in the order they were used.
			if (results[0] == null) {
				if (fil != null && !(new File(fil)).exists()) {
					IJ.error("Error","File containing chemical pattern phases \n"+"\""+fil+"\"\n does not exist!");
					return null;
				} 
				if (cs != null && !(new File(cs)).exists()) {
					IJ.error("Error","File containing clustering information \n"+"\""+cs+"\"\n does not exist!");
					return null;
				} 
				fil = molweiFile;
				if (!(new File(fil)).exists()) {
					IJ.error("Error","File containing molecular weights \n"+"\""+fil+"\"\n does not exist!");
					return null;
				} 
				IJ.error("Error",(String)results[2]+"!");
				return null;
			}
			// Message boxes are suppressed while a macro runs, so the macro is not stopped waiting
			// for user input.
			if (!IJ.macroRunning() && ((String)results[2]).length() > 0)
				IJ.showMessage((String)results[2]);
			sts = (String)results[0];
			// show possible warnings
			fil = (String)results[1];
			if (fil.length() > 0) // show error message
				IJ.error("Error",msg);
			if (sts == null)
				return null;
		} 
		return sts;
	}

	/** shows an options dialog */
	private boolean showDialog(ImagePlus imp) {
		// The non-blocking dialog is used only interactively. While recording or running a macro
		// the blocking dialog is used, so the field values are read and recorded in the usual way.
		if (!Recorder.record && !IJ.macroRunning()) { 
			gd = new xNonBlockingGenericDialog("Closest cluster");
		}
		else
			gd = new GenericDialog("Closest cluster");
		gd.addChoice("Find what",doWhat,doWhat[doWhatIndex]);
		Insets
			ins = new Insets(0,0,-34,0);
		Panel
			pnl;
		editMolButton = new Button("Edit");
		editMolButton.addActionListener(this);
		pnl = new Panel();
		editMolButton.setEnabled(true);
		pnl.add(editMolButton);
		gd.addPanel(pnl,GridBagConstraints.EAST,ins);
		gd.addStringField("Molar weights file: path to text file containing a list of molar weights of all elements",molweiFile.replace('\\', '/'),80);
		gd.addStringField("Considered chemical elements (space separated)",elements,80);
		editChemButton = new Button("Edit");
		editChemButton.addActionListener(this);
		pnl = new Panel();
		editChemButton.setEnabled(true);
		pnl.add(editChemButton);
		gd.addPanel(pnl,GridBagConstraints.EAST,ins);
		gd.addStringField("Chemical pattern file: path to text file containing a list of chemical pattern phases",chemFile.replace('\\', '/'),80);
		gd.addStringField("Labels for chemical substances, space separated",chemLabel,80);
		gd.addStringField("Formula for chemical substance",chemForm,80);
		editPattButton = new Button("Edit");
		editPattButton.addActionListener(this);
		pnl = new Panel();
		editPattButton.setEnabled(true);
		pnl.add(editPattButton);
		gd.addPanel(pnl,GridBagConstraints.EAST,ins);
		gd.addStringField("Pattern data file: path to text file containing a list of data values",pattFile.replace('\\', '/'),80);
		gd.addStringField("Values for one single pattern data point, comma separated",spatt,80);
		gd.addNumericField("Maximal error distance from the first ranked candidate",maxMatch,3,16,"");
		gd.addNumericField("Number of first templates considered as candidates",cntMatch,0,16,"");
		gd.addCheckbox("Instead of molar weights, consider atomic ratio only?",doAtomRatOnly);
		gd.addCheckbox("Factor correction prior to optimization (default and recommended)?",doFktCorr);
		gd.addCheckbox("Offset correction prior to optimization (not default and questionable)?",doOffCorr);
		gd.addCheckbox("Display plots?",doDisp);
		gd.addStringField("Plot graphics to this file (extension .png or .eps)"+"",plotFilPath,80);
		hlp = new xImageJhelp(gd,hlpText);
		hlp.createHelpButton();
		gd.addDialogListener(this);
		gd.showDialog();	// input by dialog
		if (gd.wasCanceled())
			return false;
		if (gd.invalidNumber()) {
			IJ.error("Error", "Invalid input number");
			return false;
		}
		IJ.register(getClass());
		// The analysis runs here, straight from the dialog. Returning false makes setup return
		// DONE, so ImageJ never calls run on the image itself.
		run(null);
		// do not run on original image (clustering results are generated)
		return false;
	}

	/** dialog listener to process selection event */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e) 
	{
		// process other events
		if (e != null && e.getID() == 900)
		{
			// character mapped control entered?
			Vector strWnd = this.gd.getStringFields();
			// String fields are indexed in the order they were added: 0 molar weights file, 1
			// elements, 2 pattern-phase file, 3 labels, 4 formula, 5 pattern data file, 6 single
			// pattern values, 7 plot file. Adding or reordering a string field shifts every index
			// used here, in EnableDisableThread and in the window listeners.
			if ((TextField)strWnd.elementAt(6) == e.getSource())
			{
				spatt = ((TextField)strWnd.elementAt(6)).getText().trim();
				// value with blanks ...?
				if (spatt.indexOf(' ') >= 0)
				{
					// Blanks become commas so the values parse as a comma list. For example "1.5 2
					// 3" becomes "1.5,2,,3", and collapsing the doubled comma gives "1.5,2,3". A
					// value that starts with a blank gives a leading comma, which the next step
					// strips.
					spatt = spatt.replace(' ', ',');
					// remove duplicate commas
					while (spatt.indexOf(",,") >= 0) spatt = spatt.substring(0, spatt.indexOf(",,")) + spatt.substring(spatt.indexOf(",,")+1);
					// remove leading comma (if any)
					if (spatt.charAt(0) == ',') spatt = spatt.substring(1);
					((TextField)strWnd.elementAt(6)).setText(spatt);
				}
			}
			// check number field content
			Vector numWnd = this.gd.getNumericFields();
			// Numeric field 0 is the maximal error distance and field 1 the candidate count. An
			// emptied field is reset to its default, -1 or 0, so the later getNextNumber calls
			// still read a valid number.
			for (int i = 0; i <= 1; i++) if ((TextField)numWnd.elementAt(i) == e.getSource())
				if (((TextField)numWnd.elementAt(i)).getText().trim().length() == 0)
					if (i == 0) ((TextField)numWnd.elementAt(i)).setText("-1");
					else if (i == 1) ((TextField)numWnd.elementAt(i)).setText("0");
		}

		// grab input parameters
		doWhatIndex = gd.getNextChoiceIndex();
		doAtomRatOnly = gd.getNextBoolean();
		doFktCorr = gd.getNextBoolean();
		doOffCorr = gd.getNextBoolean();
		doDisp = gd.getNextBoolean();
		molweiFile = gd.getNextString().replace('\\', '/');
		elements = gd.getNextString();
		chemFile = gd.getNextString().replace('\\', '/');
		chemLabel = gd.getNextString();
		chemForm = gd.getNextString();
		pattFile = gd.getNextString().replace('\\', '/');
		spatt = gd.getNextString();
		// parse pattern string if it's valid
		if (spatt.length() > 0)
			try {
				// If parsing fails, patt is cleared, so no values from an earlier parse are used.
				patt = xInputArgs.parseNvariables(spatt);
			} 
			catch (Exception e2) {
				patt = null;
				IJ.error("Error", "Invalid data format \""+spatt+"\"");
			}
		else
			patt = null;
		plotFilPath = gd.getNextString();
		maxMatch = gd.getNextNumber();
		cntMatch = (int)gd.getNextNumber();
		// check state with disabled/enabled
		(new EnableDisableThread(doWhatIndex, chemForm, pattFile, patt, plotFilPath, doDisp, this.gd)).start();
		return true;
	}

	/// thread that handles updating the dialog (enables/disables input fields for instance)
	private class EnableDisableThread extends Thread {
		/// the selected task
		private int
			doWhatIndex = 0;
		/// the chemical formula
		private String
			chemForm = "";
		/// the associated data file
		private String
			pattFile = "";
		/// the pattern values
		private double
			patt[] = null;
		/// the plot file path
		private String
			plotFilPath = "";
		/// the behavior when displaying plots
		private boolean
			doDisp = false;
		/// the reference to the dialog
		private GenericDialog
			gd;

		public EnableDisableThread(int idx, String form, String file, double vals[], String path, boolean disp, GenericDialog dialog) {
			doWhatIndex = idx;
			chemForm = form;
			pattFile = file;
			patt = vals;
			plotFilPath = path;
			doDisp = disp;
			gd = dialog;
		}
		
		public void run() {
			Vector chkWnd = gd.getCheckboxes();
			Vector numWnd = gd.getNumericFields();
			Vector strWnd = gd.getStringFields();
			// check chemical formula
			if (chemForm != null && chemForm.length() > 0) {
				((TextField) strWnd.elementAt(2)).setEnabled(false); // chemical pattern file
				editChemButton.setEnabled(false);
			} else {
				((TextField) strWnd.elementAt(2)).setEnabled(true); // chemical pattern file
				editChemButton.setEnabled(true);
			}
			// check the index
			if (doWhatIndex == 0) {
				editPattButton.setEnabled(false);
				if (chemForm != null && chemForm.length() > 0) {
					((TextField) strWnd.elementAt(3)).setEnabled(false); // chemical label
					editChemButton.setEnabled(false);
				} else {
					((TextField) strWnd.elementAt(3)).setEnabled(true); // chemical label
					editChemButton.setEnabled(true);
				}
				((TextField) strWnd.elementAt(4)).setEnabled(true); // chemical formula
				((TextField) strWnd.elementAt(5)).setEnabled(false); // pattern file
				((TextField) strWnd.elementAt(6)).setEnabled(false); // pattern string
				((TextField) strWnd.elementAt(7)).setEnabled(false); // output to set file for plotting
				((TextField) numWnd.elementAt(0)).setEnabled(false);
				((TextField) numWnd.elementAt(1)).setEnabled(false);
				((Checkbox) chkWnd.elementAt(1)).setEnabled(false);
				((Checkbox) chkWnd.elementAt(2)).setEnabled(false);
			} else if (doWhatIndex == 1) {
				((TextField) strWnd.elementAt(3)).setEnabled(false); // chemical label
				((TextField) strWnd.elementAt(4)).setEnabled(false); // chemical formula
				if (patt != null && patt.length > 0) {
					((TextField) strWnd.elementAt(5)).setEnabled(false); // pattern file (if pattern string is filled, do not use it)
					editPattButton.setEnabled(false);
				} else {
					((TextField) strWnd.elementAt(5)).setEnabled(true); // pattern file
					editPattButton.setEnabled(true);
				}
				((TextField) strWnd.elementAt(6)).setEnabled(true); // pattern string
				// The plot file field is only enabled when plots are displayed.
				if (doDisp)
					((TextField) strWnd.elementAt(7)).setEnabled(true); // display
				else
					((TextField) strWnd.elementAt(7)).setEnabled(false); // do not display
				((TextField) numWnd.elementAt(0)).setEnabled(true);
				((TextField) numWnd.elementAt(1)).setEnabled(true);
				((Checkbox) chkWnd.elementAt(1)).setEnabled(true); // factor correction
				((Checkbox) chkWnd.elementAt(2)).setEnabled(true); // offset correction
			}

		}

	}	// end of EnableDisableThread class

	/* lets the user select a text file, loads it into the given text window
		and returns the selected path */
	public String openFile(String sts, xTextWindow tw) {
		OpenDialog od = new OpenDialog("Open Text File...", sts);
		String
			directory = od.getDirectory();
		String
			name = od.getFileName();
		// Cancelling the file chooser returns an empty path, and the caller stores it. The close
		// listener then leaves the dialog field unchanged because the path is empty.
		if (name == null)
			return "";
		sts = (directory+name).replace('\\', '/').trim();
		IJ.showStatus("Opening: " + sts);
		// read the file into the prepared text window
		try {
			BufferedReader
				fis = new BufferedReader (new FileReader (directory+name));
			// (re-)read content
			tw.load(fis);
			fis.close();
		} 
		catch (Exception e) {
			IJ.error(e.getMessage());
			// Even when reading fails, the chosen path is returned, so the dialog can still refer
			// to that file.
			return sts;
		}
		// set file name as window title
		tw.getTextPanel().setTitle(name);
		tw.setTitle(name);
		IJ.showStatus("");
		return sts;
	}

	////////////////////////////////////////////////////////////////
	/// ActionListener implementation
	////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ev) {
		// edit the referred to molar weights file
		if (ev.getSource() == editMolButton) {
			twMol = new xTextWindow("Edit " + molweiFile, "", 800, 500);
			// show window at location shifted right and bottom...
			Point
				loc = twMol.getLocationOnScreen();
			// The editor opens 500 pixels to the right and 8 pixels below its default position, so
			// it does not cover the dialog.
			int
				x = (int)loc.getX()+500,
				y = (int)loc.getY()+8;
			twMol.setLocation(x, y);
			molweiFile = openFile(molweiFile, (xTextWindow)twMol);
			/// update the dialog field on closing the window
			twMol.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					// recall associated window
					Vector strWnd = gd.getStringFields();
					// load current/selected file name
					if (molweiFile.length() > 0)
						((TextField)strWnd.elementAt(0)).setText(molweiFile);
				}
			});
		// edit the referred to chemical substances file
		} else
		if (ev.getSource() == editChemButton) {
			twChem = new xTextWindow("Edit " + chemFile, "", 800, 500);
			// show window at location shifted right and bottom...
			Point
				loc = twChem.getLocationOnScreen();
			int
				x = (int)loc.getX()+500,
				y = (int)loc.getY()+8;
			twChem.setLocation(x, y);
			chemFile = openFile(chemFile, (xTextWindow)twChem);
			/// update the dialog field on closing the window
			twChem.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					// recall associated window
					Vector strWnd = gd.getStringFields();
					// load current/selected file name
					if (chemFile.length() > 0)
						((TextField)strWnd.elementAt(2)).setText(chemFile);
				}
			});
		// edit the referred to pattern data file
		} else
		if (ev.getSource() == editPattButton) {
			twPatt = new xTextWindow("Edit " + pattFile, "", 800, 500);
			// show window at location shifted right and bottom...
			Point
				loc = twPatt.getLocationOnScreen();
			int
				x = (int)loc.getX()+500,
				y = (int)loc.getY()+8;
			twPatt.setLocation(x, y);
			pattFile = openFile(pattFile, (xTextWindow)twPatt);
			/// update the dialog field on closing the window
			twPatt.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent ev) {
					// recall associated window
					Vector strWnd = gd.getStringFields();
					// load current/selected file name
					if (pattFile.length() > 0)
						((TextField)strWnd.elementAt(5)).setText(pattFile);
				}
			});
		}
		// This is not part of the else chain above, so timer ticks are told apart from button
		// clicks only by their source.
		if (ev.getSource() == monitor) {
			String
				sts = "";
			int prog = 0;
			// which state?
			switch(doWhatIndex) {
				case 0:
					sts = "chemical patterns from substance list";
					// Progress stays fixed at 50 % because the library reports no progress of its
					// own.
					prog = 50;
					break;
				case 1:
					sts = "closest substances from chemical pattern list";
					prog = 50;
					break;
			}
			if (sts.length() > 0)
				IJ.showStatus(sts);
			IJ.showProgress(prog, 100);
		}
	}

}
