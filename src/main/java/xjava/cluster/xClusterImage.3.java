package xjava.cluster;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.utilities.xBigArrs;
import xjava.volimag.xVolImag;

/**
 * Turns clustering results into image files or on-screen displays, reconciles center-table columns
 * with image captions, and reads cluster centers from a text file.
 */
public class xClusterImage implements KMeansListener, KMeansListenerB {

	public static PrintStream ps = System.out;

	/**
	 * Writes colors as a 2D image, a survey slice image of a volume (size != 0) or a full volume
	 * (size == 0). colors must be double[], double[][], int[] or int[][]; any other type writes
	 * nothing. Nothing happens when path is null.
	 */
	public static void writeClustered(String path, String file_name, boolean overwrite, int size, Object colors, int[] dim, double[] gran, int nBits, double[] survey, String[] names, boolean verbose) {

		int nx = dim[0];
		int ny = dim[1];
		int nz = dim[2];

		if (path != null) {

			// collapse double slashes into single ones

			while (path.indexOf("//") >= 0) {
				// Removes one slash of each pair and repeats, so "a///b" becomes "a/b".
				path = path.substring(0, path.indexOf("//")) + path.substring(path.indexOf("//")+1);
			}

			if (verbose) ps.println("");

			if (verbose) ps.println("write clustered " + nBits + "-bit images to \"" + path + "\" ...");

			String path1 = "";
			Object obj = null;

			boolean path_directory_exists = false;

			// ------------------------------------------------------------------------------------ create destination path -----------

			if (path.indexOf('/') >= 0) {

				String path_low = path.replace('\\','/');

				path1 = path_low.substring(0, path_low.lastIndexOf('/')).trim();
				File file1 = new File(path1);

				if (!file1.exists()) {
					file1.mkdirs();
				} else {
					path_directory_exists = true;
				}

			}

			// ------------------------------------------------------------------------------------------ 3D volumes -----------


			if (nz>1) {

				// ===========================================================================================================================
				// size != 0: survey image of all slices
				// ===========================================================================================================================

				if (size!=0) {

					// ---------------------------------------------------------------------------------------------------------------------

					String path_slices = path;
					// A path not ending in ".tif" is taken as a folder and gets names[0] as the
					// file name, so names must be non-empty here.
					if (!path_slices.toLowerCase().endsWith(".tif")) path_slices += "/" + names[0];
					if (!path_slices.toLowerCase().endsWith(".tif")) path_slices += ".tif";

					// ---------------------------------------------------------------------------------------------------------------------

					int image_writed = 0;

					File file1 = new File(path_slices);
					boolean file_nz_exists = file1.exists();

					if (file1.isDirectory()) {
						if (!overwrite) {
							if (verbose) ps.println("******** warning: \"" + path_slices + "\" is an already existing folder and cannot be overwritten by an image.");
							// An existing folder at the target forces overwrite mode, so the
							// numbered-name search below runs and the folder is never replaced.
							overwrite = true;		// already exists !!
						}
					}

					// existing file: pick a free numbered file name

					if (file_nz_exists && overwrite) {

						String path_slices_next = path_slices;

						// With overwrite, an existing file is never replaced: a free name such as
						// "a_0.tif" or "a_1.tif" is chosen instead.
						if (true) {

							// Only an extension of up to five characters after the dot is
							// renumbered; otherwise the existing path is used as it stands.
							if ((path_slices.lastIndexOf('.') >= (path_slices.length() - 6))) {

								String path_org = path_slices;

								String ext = path_slices_next.substring(path_slices_next.lastIndexOf('.'));			// ext begins with '.'

								int file_count = 0;
								do {
									path_slices_next = path_org.substring(0, path_org.lastIndexOf('.'));		// always from original
									path_slices_next += "_" + file_count++;
									path_slices_next += ext;
									file1 = new File(path_slices_next);
								} while (file1.exists());

								path_slices = path_slices_next;


							}
						}

					}

					// width, height

					int width=0,height=0;
					if (size>0) {
						width = size;
						height = width;										// square slice
					} else {

						// size is negative then create slice for maximum screen dimension

						Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
						// A negative size sizes the survey image to the screen, which needs a
						// display and fails in a headless environment.
						width  = (int) d.getWidth();
						height = (int) d.getHeight();
					}

					// -----------------------------------------------------------
					// make 2D slices
					// -----------------------------------------------------------

					int side = 2;

					if (colors instanceof double[]) {

						double[] data  = (double[]) colors;
						double[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, nz, width, height);

						if (nBits==32) {
							xImageVolIO.writeIma32(path_slices, buffer, width, height);
						} else if (nBits==16) {
							xImageVolIO.writeIma16(path_slices, buffer, width, height);
						} else {
							xImageVolIO.writeIma(path_slices, buffer, width, height, false);
						}
					} else if (colors instanceof double[][]) {

						double[][] data  = (double[][]) colors;
						double[]  buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, width, height);

						if (nBits==32) {
							xImageVolIO.writeIma32(path_slices, buffer, width, height);
						} else if (nBits==16) {
							xImageVolIO.writeIma16(path_slices, buffer, width, height);
						} else {
							xImageVolIO.writeIma(path_slices, buffer, width, height, false);
						}
					} else if (colors instanceof int[]) {

						int[] data = (int[]) colors;

						int[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, nz, width, height);

						xImageVolIO.writeRgbIma(path_slices, buffer, width, height);
					} else if (colors instanceof int[][]) {

						int[][] data = (int[][]) colors;

						int[] buffer = xVolImag.make2Dfrom3Dbord(data, side, nx, ny, width, height);

						xImageVolIO.writeRgbIma(path_slices, buffer, width, height);
					}

					if (survey != null) {

						double[] buffer = xVolImag.make2Dfrom3Dbord(survey, side, nx, ny, nz, width, height);
						// The survey image goes to the same path as the colors image, so it
						// replaces that file.
						xImageVolIO.writeIma(path_slices, buffer, width, height, false);
					}

					if (verbose) System.out.println("...write survey image to \"" + path_slices + "\" done");

				} else {

					// ===========================================================================================================================
					// size == 0: write the whole volume
					// ===========================================================================================================================

					File file1 = new File(path);

					// A path that does not yet exist is created as a folder, and the volume files
					// go into it.
					if ((file1 != null) && (!file1.exists())) {

						file1.mkdirs();

					} else if (path_directory_exists && overwrite) {

						String path_org = path;
						if (path_org.charAt(path_org.length()-1)=='/') path_org = path_org.substring(0, path_org.length()-1);

						path1 = path_org;

						int count=0;
						do {
							// Numbers are appended without a separator, such as "out0" and "out1",
							// starting at 0.
							path1 = path_org + (count++);
							file1 = new File(path1);
						} while (file1.exists());

						file1.mkdirs();

						path = path1 + "/";
					}

					if (colors instanceof double[]) {

						if (nBits==32) {
							xImageVolIO.writeVol32(path, file_name, (double[]) colors, new int[] {nx,ny,nz}, gran);
						} else {
							xImageVolIO.writeVol(path, file_name, false, (nBits==16), (double[]) colors, new int[] {nx,ny,nz}, gran);
						}

					} else if (colors instanceof double[][]) {

						if (nBits==32) {
							xImageVolIO.writeVol32(path, file_name, (double[][]) colors, new int[] {nx,ny,nz}, gran);
						} else {
							xImageVolIO.writeVol(path, file_name, false, (nBits==16), (double[][]) colors, new int[] {nx,ny,nz}, gran);
						}

					} else if (colors instanceof int[]) {
						xImageVolIO.writeVolRGB(path, file_name, (int[]) colors, new int[] {nx,ny,nz}, gran);
					} else if (colors instanceof int[][]) {
						xImageVolIO.writeVolRGB(path, file_name, (int[][]) colors, new int[] {nx,ny,nz}, gran);
					}

					if (survey != null) {
						// The survey volume reuses file_name, so it is written over the colors
						// volume.
						xImageVolIO.writeVol(path, file_name, (double[]) survey, new int[] {nx,ny,nz}, gran);
					}

					if (verbose) System.out.println("...write to \"" + path + "\" done");
				}


			} else {

				// ===========================================================================================================================
				// 2D images here
				// ===========================================================================================================================

				String path_image = path;

				if (!path_image.toLowerCase().endsWith(".tif")) path_image += "/" + names[0];
				if (!path_image.toLowerCase().endsWith(".tif")) path_image += ".tif";

				// ---------------------------------------------------------------------------------------------------------------------

				int image_writed = 0;

				File file1 = new File(path_image);
				boolean file_ima_exists = file1.exists();

				if (file1.isDirectory()) {
					if (!overwrite) {
						if (verbose) ps.println("******** warning: \"" + path_image + "\" is an already existing folder and cannot be overwritten by an image.");
						overwrite = true;		// already exists !!
					}
				}

				// path_image   "image.tif"   or (with overwrite) "image_0.tif"

				if (file_ima_exists && overwrite) {

					String path_image_org = path_image;

					if (true) {

						if ((path_image.lastIndexOf('.') >= (path_image.length() - 6))) {

							// existing file: pick a free numbered file name

							String path_org = path_image;
							String path_image_next = path_image;

							String ext = path_image_next.substring(path_image_next.lastIndexOf('.'));			// ext begins with '.'

							int file_count = 0;
							do {
								path_image_next = path_image_org.substring(0, path_image_org.lastIndexOf('.'));		// always from original
								path_image_next += "_" + file_count++;
								path_image_next += ext;
								file1 = new File(path_image_next);
							} while (file1.exists());

							path_image = path_image_next;


						}
					}

				}

				// ---------------------------------------------------------------------------------------------------------------------

				if (colors instanceof double[]) {
					if (nBits==32) {
						xImageVolIO.writeIma32(path_image, (double[]) colors, nx, ny);
					} else if (nBits==16) {
						xImageVolIO.writeIma16(path_image, (double[]) colors, nx, ny);
					} else {
						xImageVolIO.writeIma(path_image, (double[]) colors, nx, ny, false);
					}
				} else if (colors instanceof double[][]) {
					if (nBits==32) {
						// A 2D image uses only the first channel of a multi-channel array.
						xImageVolIO.writeIma32(path_image, ((double[][]) colors)[0], nx, ny);
					} else if (nBits==16) {
						xImageVolIO.writeIma16(path_image, ((double[][]) colors)[0], nx, ny);
					} else {
						xImageVolIO.writeIma(path_image, ((double[][]) colors)[0], nx, ny, false);
					}
				} else if (colors instanceof int[]) {
					xImageVolIO.writeRgbIma(path_image, (int[]) colors, nx, ny);
				} else if (colors instanceof int[][]) {
					xImageVolIO.writeRgbIma(path_image, ((int[][]) colors)[0], nx, ny);
				}

				if (survey != null) {
					xImageVolIO.writeIma(path_image, (double[]) survey, nx, ny, false);
				}

				if (verbose) System.out.println("...write to \"" + path_image + "\" done");
			}

		} // if (path != null)

	}


	public static void displayClustered(int[] dim, Object colors, String path, double[] survey) {

		int nx = dim[0];
		int ny = dim[1];
		int nz = dim[2];

		// -----------------------------------------------------------
		// 3D
		// -----------------------------------------------------------

		if (nz>1) {

			if ((colors instanceof double[]) || (colors instanceof double[][])) {

				// The display size is fixed at 1024 x 1024 whatever the volume size.
				xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, colors, "clustered volume " + path, true, 2);

			} else if (colors instanceof int[]) {

				int[] data = (int[]) colors;

				xDisplay.DispRgbVol(nx, ny, nz, 1024, 1024, 2, data, "clustered volume " + path, true);

			} else if (colors instanceof int[][]) {

				int[][] data = (int[][]) colors;

				xDisplay.DispRgbVol(nx, ny, 1024, 1024, 2, data, "clustered volume " + path, true);

			}

			if (survey != null) {
				xDisplay.DispVol(nx, ny, nz, 1024, 1024, 2, survey, "membership function " + path, true, 2);
			}

		// -----------------------------------------------------------
		// 2D
		// -----------------------------------------------------------

		} else {

			if (colors instanceof double[]) {
				xDisplay.DispIma(nx, ny, colors, "clustered image " + path, true, 2);
			} else if (colors instanceof double[][]) {
				xDisplay.DispIma(nx, ny, ((double[][]) colors)[0], "clustered image " + path, true, 2);
			} else if (colors instanceof int[]) {
				xDisplay.DispRgbIma(nx, ny, (int[]) colors, "clustered image " + path, true);
			} else if (colors instanceof int[][]) {
				xDisplay.DispRgbIma(nx, ny, ((int[][]) colors)[0], "clustered image " + path, true);
			}

			if (survey != null) {
				xDisplay.DispIma(nx, ny, survey, "membership function " + path, true, 2);
			}
		}

	}


	/**
	 * Reorders the columns of table so that each name lands at its index in caption_names; names
	 * absent from the captions are dropped, and the result is {names, table} trimmed to the kept
	 * columns.
	 */
	public static Object[] adjustComponents(String[] caption_names, String[] names, double[][] table, String path, boolean verbose) {

		// only the file name of the path is used in messages

		String path_low = path.replace('\\','/');
		if (path_low.indexOf('/') >= 0) path_low = path_low.substring(path_low.lastIndexOf('/') + 1);

		// every caption name must be present in the names of the text file

		for (int i=0; i < caption_names.length; ++i) {

			int name_index = -1;
			for (int j=0; j < names.length; ++j) {
				if (caption_names[i].equals(names[j])) name_index = j;
			}

			if (name_index==-1) {
				ps.println("******** Error: element '" + caption_names[i] + "' is missing in " + "the text file '" + path_low + "'! ********");
				// Any caption missing from the file ends the whole process with exit status 0, so
				// a caller never gets a partial result.
				System.exit(0);
			}

		}


		String[] adjustedNames = new String[names.length];
		// Assumes table has at least one row; an empty table fails here with an index error.
		double[][] adjustedTable = new double[table.length][table[0].length];

		int k = 0;

		// get index

		for (int i=0; i < names.length; ++i) {

			int index = -1;
			for (int j=0; j < caption_names.length; ++j) {
				// If a caption occurs more than once, the last match wins, so two names can map to
				// the same index and one column overwrites another.
				if (names[i].equals(caption_names[j])) index = j;
			}

			if (index==-1) {
				if (verbose) ps.println("******** Warning: component '" + names[i] + "' which is available in text file '" + path_low + "' is missing in list of image captures! ********");
				continue;
			} else {
				if (k!=index) {
					// This warning prints names[k], not names[i], so after a skipped name the
					// reported component differs from the one being placed.
					if (verbose) ps.println("******** Warning: component '" + names[k] + "' in '" + path_low + "' has index " + k + " instead of " + index + " in captures list! ********");
				}
			}

			adjustedNames[index] = names[i];

			// Just reshuffle each column of each row

			for (int ii=0; ii < table.length; ++ii) {
				adjustedTable[ii][index] = table[ii][i];
			}

			++k;

		}

		// result
		// ------

		String[] trimmedNames = adjustedNames;
		double[][] trimmedTable = adjustedTable;

		// Trimming keeps the first k slots, which are filled only when every kept name has a
		// caption index below k; otherwise null names and zero columns remain.
		if (k != adjustedNames.length) {

			trimmedNames = new String[k];
			System.arraycopy(adjustedNames, 0, trimmedNames, 0, k);

			trimmedTable = new double[adjustedTable.length][k];
			for (int i=0; i < adjustedTable.length; ++i) {
				System.arraycopy(adjustedTable[i], 0, trimmedTable[i], 0, k);
			}

		}

		// --------------
		// final result
		// --------------

		return new Object[] {trimmedNames, trimmedTable};
	}


	/**
	 * Returns {row names, column names, values}. The first non-comment line holds the column
	 * names, and each later line holds a row name followed by one number per column.
	 */
	public static Object[] readCenters(String path, boolean verbose) {

		Object[] names = null;
		String[] names_nms = null;

		Object[] table = null;
		double[][] table_nmx = null;

		String[] dat_data = null;


		// file layout ('#' starts a comment line):
		//    x        y
		// A  4.18208  17.6721
		// B  4.94897  11.2602
		// C  9.31839  5.58827

		// read file

		table = xTextFileReader.readData(path, "%s", "#");
		dat_data = (String[]) table[0];

		// number of components

		String dat_data_nms = dat_data[0].trim();
		// Counts columns as the number of spaces between tokens plus one; for "x        y", trim
		// and re-trim skip the run of spaces, giving 2.
		int nc = 0;
		while (true) {
			if (dat_data_nms.length() == 0) break;
			if (dat_data_nms.indexOf(' ') < 0) break;
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim();
			++nc;
		}
		// Still reaches 1 for a blank header line, so names_nms always has room for the final
		// assignment below.
		++nc;		// no more space, just the last column
		names_nms = new String[nc];

		// names

		dat_data_nms = dat_data[0].trim();
		nc = 0;
		while (true) {

			if (dat_data_nms.length() == 0) break;
			if (dat_data_nms.indexOf(' ') < 0) break;

			names_nms[nc++] = dat_data_nms.substring(0, dat_data_nms.indexOf(' ')).trim();
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim();

		}

		// For a blank header line this stores an empty name, so there is one column with an empty
		// name.
		names_nms[nc++] = dat_data_nms.trim();		// no more space, just the last column
		// ----------------------------

		int nr = (dat_data.length - 1);

		String[] row_names_nms = new String[nr];
		table_nmx = new double[nr][nc];

		for (int r=0; r < nr; ++r) {

			dat_data_nms = dat_data[r+1].trim();

			// Each data row needs at least one space after its name; a row holding only a name
			// throws here.
			row_names_nms[r] = dat_data_nms.substring(0, dat_data_nms.indexOf(' ')).trim();

			// The appended space makes the last value end in a space, so the same indexOf(' ') cut
			// works for every column.
			dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim() + " ";

			for (int c=0; c < nc; ++c) {
				// A row with fewer values than columns throws once its remaining text runs out,
				// and a non-numeric value throws NumberFormatException.
				table_nmx[r][c] = new Double(dat_data_nms.substring(0, dat_data_nms.indexOf(' '))).doubleValue();
				dat_data_nms = dat_data_nms.substring(dat_data_nms.indexOf(' ')).trim() + " ";
			}

		}

		// ---------------

		return new Object[] {row_names_nms, names_nms, table_nmx};
	}


	public static Object[] imageVals2Coords(int[] masks, int[] bits, Object[] values, Object[] coords, int numberOfBits, double[] tolerance, boolean byRows, boolean useLists) {
		// byRows maps to dominantDirection 2, otherwise 0; weights stay null and neither
		// downsampling nor raw values are kept.
		return imageVals2Coords(masks, bits, values, coords, null, numberOfBits, tolerance, false, false, (byRows ? 2 : 0), useLists);
	}

	/**
	 * Returns null when values is null or empty; otherwise the first element alone decides between
	 * the big-array and the plain-array path.
	 */
	public static Object[] imageVals2Coords(int[] masks, int[] bits, Object[] values, Object[] coords, double[] weights, int numberOfBits, double[] tolerance, boolean downSample, boolean keepRaw, int dominantDirection, boolean useLists) {

		Object[] result = null;

		if ((values != null))
		if (values.length >= 1) {

			// big arrays are handled by the B variant

			if ((values[0] instanceof xBigArrs) || (values[0] instanceof xBigArrs[])) {

				result = imageVals2CoordsB(masks, bits, values, coords, weights, numberOfBits, tolerance, downSample, keepRaw, dominantDirection, useLists);

			} else {

				result = imageVals2CoordsA(masks, bits, values, coords, weights, numberOfBits, tolerance, downSample, keepRaw, dominantDirection, useLists);
			}
		}								// if ((values != null) && (values.length >= 1))

		return result;
	}


}
