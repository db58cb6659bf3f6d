/*
 * Clusters the pixels of one or more equally sized images or image volumes by their values with
 * ELKI, then writes a color-coded label image or volume. main calls imageVals2Coords to turn every
 * pixel (or only the nonzero pixels of an optional mask) into one row of gray or RGB values. It
 * then calls clusterByElki, which writes those rows to a temporary text file with writeCoords,
 * locates the ELKI jar with findElki, and runs ELKI in a separate Java process whose printed
 * labels it parses. main then maps each label to a color, puts the colors back into the full pixel
 * grid, and displays or saves the result. All messages go to the shared static stream ps.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;

import xjava.display.xDisplay;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrs;
import xjava.utilities.xList;
import xjava.utilities.xListImageFilter;
import xjava.utilities.xProcess;
import xjava.utilities.xRandomRGB;
import xjava.utilities.xSystem;
import xjava.utilities.xTimer;
import xjava.utilities.xUnique;

/*******************************************************************************
	xElkiClustering provides clustering by using ELKI on one or more gray
	level or RGB images and volumes.  The first image or image volume specified
	is considered as the main image or image volume.  The clustered output image
	or image volume refers to this main data.
*******************************************************************************/
public class xElkiClustering
{
	/*
	 *	Creates a clustered image based on one or more input images.
	 *
	 *  @param 	arguments : input arguments (use -u for help)
	 */
	public static void main( String[] arguments )
	{
		// Declare arguments
        	String[] inputPaths = null;							// input image path (more than one is possible)
		String outPath = null;								// path for output image (folder, or file name if multiple image mode is selected)
		String preamble = "x";								// preamble for the output image name (in case of image volumes)
		String maskPath = null;								// mask image path (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only
		String elkiParams = null;							// ELKI parameters
		// The three flags below start false and are only switched on by the presence of their
		// options further down.
		boolean fastColorizer = false;
		boolean display = false;
		boolean verbose = false;

	    	// Main parameters
		if( arguments.length == 0 )
			arguments = new String[]{"-u"};
		// The code below reads pVals by position, in the same order as the put calls, so adding or
		// reordering an option means changing both places.
		Object[] pVals = xArgs.getArgs( arguments, "xjava.cluster.xElkiClustering",
					    "This program provides clustering by using ELKI on " +
					    "one or more gray level or RGB images and volumes.  " +
					    "The first image or image volume specified is considered " +
					    "as the main image or image volume.  The clustered output " +
					    "image or image volume refers to this main data.",
					    new xArgs().
					    put( "-i  <inputPath>", 's', "Input image path (more than one is possible).  (Default: '"+inputPaths+"')", 0 ).
					    put( "-o  <outPath>", 's', "Path for output image (folder, or file name if multiple image mode is selected).  (Default: '"+outPath+"')" ).
					    put( "-p  <preamble>", 's', "Preamble for the output image name (in case of image volumes).  (Default: '"+preamble+"')" ).
					    put( "-n  <maskPath>", 's', "Path for mask image (folder, or file name if multiple image mode is selected): if a mask image is defined, the clustering is determined at the masked regions only.  (Default: '"+maskPath+"')" ).
					    put( "-e  <params>", 's', "ELKI parameters.  (Default: '"+elkiParams+"')" ).
					    put( "-f", 'b', "Fast colorizer?  (Default: '"+fastColorizer+"')" ).
					    put( "-d  <[doDisp]>", 'i', "Display images (0: no, 1: only results, 2: all images).  (Default: '"+display+"')", 0 ).
					    put( "-v", 'b', "Verbose?  (Default: '"+verbose+"')" ) );

		// pos is incremented inside each test, so pVals[pos-1] is the value that was just checked.
		int pos = 0;
		if( pVals[pos++] != null ) {
			inputPaths = (String[])pVals[pos-1];
			for( int i=0; i<inputPaths.length; i++ )
				inputPaths[i] = inputPaths[i].replace( '\\', '/' );
		}
		if( pVals[pos++] != null ) {
			outPath = ((String)pVals[pos-1]).replace( '\\', '/' );;
		}
		if( pVals[pos++] != null )
			preamble = ((String)pVals[pos-1]);
		if( pVals[pos++] != null ) {
			maskPath = ((String)pVals[pos-1]).replace( '\\', '/' );;
		}
		if( pVals[pos++] != null )
			elkiParams = ((String)pVals[pos-1]);
		// The flags are toggled from their defaults. For -d, the presence of the option alone
		// switches display on, and its numeric level is not read here.
		if( pVals[pos++] != null )
			fastColorizer = !fastColorizer;
		if( pVals[pos++] != null )
			display = !display;	
		if( pVals[pos++] != null )
			verbose = !verbose;	

	    	// Input arguments
		if( verbose )
		{
			// Rebuilds the command line from the raw arguments so the exact call appears in the
			// verbose log.
			String arglist = "java xjava.cluster.xElkiClustering";
			for( int i=0; i<arguments.length; i++ )
				arglist = arglist + " " + arguments[i];
			ps.println( "Call: " + arglist);
			ps.println();
		}

		// Info on input files
		if( verbose )
		{		
			ps.println( "File paths for clustering:" );
			ps.println( "--------------------------" );
			if( inputPaths != null )
			{
				for( int i=0; i<inputPaths.length; i++ )
					ps.println( i + ": " + inputPaths[i] );
			}
			ps.println();
			ps.println( "Output path: " + outPath );
			ps.println( "Preamble: " + preamble );
			ps.println( "Mask path: " + maskPath );
			ps.println( "ELKI parameters: " + elkiParams );
			ps.println( "Display images? " + display );
			ps.println( "Verbose? " + verbose );
			ps.println();
		}

		// Check error
		if( inputPaths == null )
		{
			// Nothing can be clustered without input, so the run stops here before any file is
			// read.
			ps.println( "******** error: no input images are defined!" );
			return;
		}

		// Expand input path names
		inputPaths = xList.listFiles( inputPaths, false );
		// Expansion by xList.listFiles may change the number of entries, so the list is printed
		// again after it.
		if( verbose ) for( int i=0; i<inputPaths.length; i++ )
			ps.println( "image " + i + ": " + inputPaths[i] );

		// Use timer
		long t0 = System.currentTimeMillis();

		// make coords array from input images
		if( verbose )
			ps.println( "Start at " + Calendar.getInstance().getTime() );
		// Unpacks the result array by the fixed slot order of imageVals2Coords: coords, mask,
		// dimensions with bit depth, voxel size, color code, image names and RGB flags.
		Object[] result = imageVals2Coords( inputPaths, maskPath, display, verbose );
		double[][] coords = (double[][])result[0];
		boolean[] mask = (boolean[])result[1];
		int mx = ((int[])result[2])[0];
		int my = ((int[])result[2])[1];
		int mz = ((int[])result[2])[2];
		int numBits = ((int[])result[2])[3];
		double voxel[] = (double[])result[3];
		int colorCode = (Integer)result[4];
		String imageNames[] = (String[])result[5];
		boolean isRgb[] = (boolean[])result[6];

		// run elki
		int[] labels0 = (int[])clusterByElki( coords, elkiParams, verbose );

		// Check error
		if( labels0 == null || labels0.length < coords.length )
		{
			// Failure covers a null result (ELKI not found) and a result with fewer labels than
			// coordinate rows (for example an empty process output, which yields int[0]), since
			// each row needs its own label.
			if( verbose )
				System.out.println( "******** clustering failed ********" );
			return;
		}

		// Translate labels to begin from 1
		for( int i=0; i<labels0.length; i++ )
			labels0[i]++;
		
		final int[] labels = labels0;

		// get unique clusters
		int[] ul = xUnique.getUnique( labels );

		// coloring
		if( verbose )
			ps.println( "colorize " + ul.length + " labels at " + Calendar.getInstance().getTime() );
		// ul holds the distinct labels, so its length is the number of colors needed. The fast
		// colorizer always uses ncolorTable, more than 255 labels use ncolorTable with 0.3, and
		// otherwise colorTable with 20.0 and 95.0 is used.
		int[] colors = null;
		if( fastColorizer )
			colors = xRandomRGB.ncolorTable( ul.length );
		else if( ul.length > 255 )
			colors = xRandomRGB.ncolorTable( ul.length, 0.3 );
		else
			colors = xRandomRGB.colorTable( ul.length, 20.0, 95.0 );
		// ima0 holds one packed RGB color per coordinate row, in the same order as the rows.
		int[] ima0 = xRandomRGB.colorizeLabels( labels, ul, colors );

		// if a mask was defined, take the resulting pixel in
		if( mask != null )
		{
			// Rows were built only for true mask pixels, in pixel order, so the p-th color belongs
			// to the p-th true pixel. All other pixels get -16777216 (0xFF000000, opaque black).
			// For example, mask [F,T,T,F] and colors [c0,c1] give [black,c0,c1,black].
			int[] ima1 = new int[mx*my*mz];
			int p = 0;
			for( int i=0; i<mask.length; i++ )
			{
				if( mask[i] == true && p < ima0.length )
					ima1[i] = ima0[p++];
				else
					ima1[i] = -16777216;
			}
			ima0 = ima1;
		}

		// display segmentation result
		if( display )
		{
			// A single slice is shown as a 2D image, while more slices open the volume viewer.
			if( mz == 1 )
				xDisplay.DispRgbIma( mx, my, ima0, "clustered image", true );
			else
				xDisplay.DispRgbVol( mx, my, mz, 1024, 1024, 2, ima0, "clustered volume", true );
		}

		// save results
		final Object out = ima0;
		// Without -o the result is only computed and optionally displayed.
		if( outPath != null )
		{
			if( verbose )
			{
				ps.println( "" );
				ps.println( "write clustered " + numBits + "-bit images to " + outPath + "..." );
			}

			// Make directory
			if( outPath.indexOf('/') >= 0 )
			{
				// Creates the parent folder of the output path, so "out/seg.tif" creates "out"
				// when it is missing.
				outPath = outPath.replace('\\', '/');					
				String dirPath = outPath.substring( 0, outPath.lastIndexOf('/') ).trim();
				File dirName = new File( dirPath );
				if( dirName.exists() == false )
					dirName.mkdirs();
			}

			// Save segmentation volume
			if( mz > 1 )
			{
				if( out instanceof double[] )
				{
					if( numBits == 32 )
						xImageVolIO.writeVol32( outPath, preamble, (double[])out, new int[]{ mx, my, mz }, voxel );
					else
						xImageVolIO.writeVol( outPath, preamble, false, numBits == 16, (double[])out, new int[]{ mx, my, mz }, voxel );
				}
				else
					xImageVolIO.writeVolRGB( outPath, preamble, (int[])out, new int[]{ mx, my, mz }, voxel );
			}
			else
			{
				// A path not ending in ".tif" is treated as a folder and gets the first image's
				// name appended, then ".tif" is appended if still missing. For example, "res" with
				// image "a.png" gives "res/a.png.tif".
				String outName = outPath;
				if( outName.toLowerCase().endsWith(".tif") == false )
					outName = outName + "/" + imageNames[0];
				if( outName.toLowerCase().endsWith(".tif") == false )
					outName = outName + ".tif";
				if( out instanceof double[] )
				{
					if( numBits == 32 )
						xImageVolIO.writeIma32( outName, (double[])out, mx, my );
					else if( numBits == 16 )
						xImageVolIO.writeIma16( outName, (double[])out, mx, my );
					else
						xImageVolIO.writeIma( outName, (double[])out, mx, my, false );
				}
				else
					xImageVolIO.writeRgbIma( outName, (int[])out, mx, my );
			}
		}

		// Done
		if( verbose )
			ps.println( "total processing time: " + xTimer.calcDHMS( System.currentTimeMillis()-t0 ) );
	}

	////////////////////////////////////////////////////////////////////////////////
	//	clusterByElki:
	//	Performs clustering by the ELKI java library.
	//	@param coords : coordinates for the clustering (can either be double|float 2D array, or xBigArr)
	//	@param elkiParams : parameters for ELKI, see ELKI manual
	//	@param revOrd : reverses order in coordinates array
	//	@output clustered coordinates as java int array
	////////////////////////////////////////////////////////////////////////////////
	public static Object clusterByElki( Object coords, String elkiParams, boolean verbose )
	{
		// Delegates with revOrd false, which means each row of coords is one point.
		return clusterByElki( coords, elkiParams, false, verbose );
	}
	/**
	 * Runs ELKI on coords and returns its labels as int[], or as xBigArrInt when coords is an
	 * xBigArrs or an xBigArrs[]. It returns null when ELKI cannot be found.
	 */
	public static Object clusterByElki( Object coords, String elkiParams, boolean revOrd, boolean verbose )
	{
		// write coordinates file
		if( verbose )
			ps.println( "create file with text output at " + Calendar.getInstance().getTime() );
		// The temporary file is written before ELKI is looked for, and it is not deleted on the
		// early return below.
		String file = writeCoords( coords, revOrd );

		// get Elki path
		String Elki = findElki();
		if( Elki == null )
		{
			if( verbose )
				ps.println( "******** error ELKI application could not be found! ********" );
			return null;
		}

		// elki params
		if( verbose )
			ps.println( "run ELKI clustering at " + Calendar.getInstance().getTime() );
		// No standard input is fed to the ELKI process.
		String stdin = null;

		// Set default ELKI parameters
		if( elkiParams == null )
			elkiParams = "-algorithm clustering.kmeans.KMeansLloyd -kmeans.k 7 -projhistogram.curves -parallel.clusteroutline.straight";

		// Add clustering vector dump result handler
        	String elkiParams2 = elkiParams;
		// ELKI must dump the labels through ClusteringVectorDumper, so any user result handler is
		// cut out and appended again with that dumper in front. The handler value is taken from
		// after "-resulthandler" (14 characters) up to the next "-".
		if( elkiParams2.indexOf("-resulthandler") >= 0 )
		{
			// Extract the result handler
            		String resHand = elkiParams2.substring( elkiParams2.indexOf("-resulthandler")+14 );
			// For example, "-algorithm X -resulthandler ResultWriter -kmeans.k 3" becomes
			// "-algorithm X -kmeans.k 3 -resulthandler ClusteringVectorDumper,ResultWriter".
			if( resHand.indexOf("-") >= 0 )
			{
	            		resHand = resHand.substring( 0, resHand.indexOf("-")  );
				elkiParams2 = elkiParams2.substring( 0, elkiParams2.indexOf("-resulthandler") ) +
					      elkiParams2.substring( elkiParams2.indexOf("-resulthandler")+14+resHand.length()  );
			}
			else
			{
				// With no "-" after the handler it is the last option, so everything from
				// "-resulthandler" to the end is cut off.
				elkiParams2 = elkiParams2.substring( 0, elkiParams2.indexOf("-resulthandler") );
			}
			resHand = resHand.trim();
			
			// Append vector dump handler
			if( resHand.indexOf("ClusteringVectorDumper") >= 0 )
				elkiParams2 = elkiParams2 + " -resulthandler " + resHand;
			else
				elkiParams2 = elkiParams2 + " -resulthandler ClusteringVectorDumper," + resHand;
			
		}
		else
			elkiParams2 = elkiParams2 + " -resulthandler ClusteringVectorDumper";

		// run elki
		String proc = "java -cp " + System.getProperty( "java.class.path" ) + File.pathSeparator + Elki + " de.lmu.ifi.dbs.elki.application.KDDCLIApplication ";
		// The child JVM gets this program's class path plus the ELKI jar path, and reads the
		// points from the temporary file.
		proc += "-dbc.in " + file + " ";
		proc += elkiParams2;
		if( verbose )
			ps.println( "run ELKI: " + proc );
		// The process output is taken as the text to parse for labels.
		String processOutput = xProcess.runProcess( proc, stdin );

		// clean up
		(new File(file)).delete();

		// parse output
		if( processOutput.length() == 0 )
			return new int[0];
		else
		{				
			// Tokens are split on single spaces, and any token that is not an integer is skipped.
			// p counts the labels kept, so "0 1 x 2" yields [0,1,2].
			String[] list = processOutput.split(" ");
			if( (coords instanceof xBigArrs) || (coords instanceof xBigArrs[]) )
			{
				xBigArrInt l = new xBigArrInt( list.length );
				int p = 0;
				for( int i=0; i<list.length; i++ )
				{
					try {
						l.set( p, Integer.parseInt( list[i] ) );
						p++;
					} 
					catch(Exception e) {}
				}
				// The big array is shrunk to the number of labels actually parsed.
				if( p < list.length )
					l.redim( p );
				return l;
			}
			else
			{
				// Create array
				int l[] = new int[list.length];
				int p = 0;
				for( int i=0; i<list.length; i++ )
				{
					try {
						l[p] = Integer.parseInt( list[i] );
						p++;
					} 
					catch(Exception e) {}
				}
				// Copies the parsed labels into an array of exact length, since callers compare
				// that length with the number of points.
				if( p < list.length )
				{
					int newList[] = new int[p];
					for( int i=0; i<p; i++ )
						newList[i] = l[i];
					l = newList;
				}
				return l;
			}
		}		
	}

	//////////////////////////
	//	Write coords into ascii file
	//	Arguments: coords
	//	Output: file name
	//////////////////////////
	public static String writeCoords( Object coords, boolean revOrd )
	{
		// get temporary path
		String tmpPath = xSystem.getTmpPath();

		// Create directory
		File dirName = new File( tmpPath );
		// Creates the temporary folder when it does not yet exist.
		if( dirName.exists() == false )
			dirName.mkdirs();

		// open file
		String file = tmpPath + "/x" + System.currentTimeMillis() + ".txt";
		// The file name is built from the current time in milliseconds and opened for writing.
		// Each point becomes one line of space-separated values.
		xFile xf = new xFile( "W", file );

		// write file
		if( (coords instanceof float[][]) && revOrd == false )
		{
			// Each l[p] is one point, so each row is written as one line.
			float[][] l = (float[][])coords;
			for( int p=0; p<l.length; p++ )
			{
				String outL = "" + l[p][0];
				for( int q=1; q<l[p].length; q++ )
					outL = outL + " " + l[p][q];
				xf.write( outL );
			}
		}
		else if( (coords instanceof double[][]) && revOrd == false )
		{
			double[][] l = (double[][])coords;
			for( int p=0; p<l.length; p++ )
			{
				String outL = "" + l[p][0];
				for( int q=1; q<l[p].length; q++ )
					outL = outL + " " + l[p][q];
				xf.write( outL );
			}
		}
		else if( (coords instanceof float[][]) && revOrd == true )
		{
			// With revOrd, each l[q] holds dimension q of all points, so the data is transposed.
			// For example, {{1,2,3},{4,5,6}} gives the lines "1.0 4.0", "2.0 5.0" and "3.0 6.0".
			float[][] l = (float[][])coords;
			for( int p=0; p<l[0].length; p++ )
			{
				String outL = "" + l[0][p];
				for( int q=1; q<l.length; q++ )
					outL = outL + " " + l[q][p];
				xf.write( outL );
			}
		}
		else if( (coords instanceof double[][]) && revOrd == true )
		{
			double[][] l = (double[][])coords;
			for( int p=0; p<l[0].length; p++ )
			{
				String outL = "" + l[0][p];
				for( int q=1; q<l.length; q++ )
					outL = outL + " " + l[q][p];
				xf.write( outL );
			}
		}
		else if( (coords instanceof xBigArrFloat2) && revOrd == false )
		{
			// This is the same row-wise layout as above, but with long indices, so the number of
			// points may exceed the int range.
			xBigArrFloat2 l = (xBigArrFloat2)coords;
			for( long p=0; p<l.length; p++ )
			{
				String outL = "" + l.get(p,0);
				for( int q=1; q<l.get(p).length; q++ )
					outL = outL + " " + l.get(p,q);
				xf.write( outL );
			}
		}
		else if( (coords instanceof xBigArrDouble2) && revOrd == false )
		{
			xBigArrDouble2 l = (xBigArrDouble2)coords;
			for( long p=0; p<l.length; p++ )
			{
				String outL = "" + l.get(p,0);
				for( int q=1; q<l.get(p).length; q++ )
					outL = outL + " " + l.get(p,q);
				xf.write( outL );
			}
		}
		else if( (coords instanceof xBigArrFloat[]) && revOrd == true )
		{
			// This is the column-wise layout for arrays of big arrays: l[q] is dimension q, and
			// line p combines element p of each array.
			xBigArrFloat[] l = (xBigArrFloat[])coords;
			for( long p=0; p<l[0].length; p++ )
			{
				String outL = "" + l[0].get(p);
				for( int q=1; q<l.length; q++ )
					outL = outL + " " + l[q].get(p);
				xf.write( outL );
			}
		}
		else if( (coords instanceof xBigArrDouble[]) && revOrd == true )
		{
			xBigArrDouble[] l = (xBigArrDouble[])coords;
			for( long p=0; p<l[0].length; p++ )
			{
				String outL = "" + l[0].get(p);
				for( int q=1; q<l.length; q++ )
					outL = outL + " " + l[q].get(p);
				xf.write( outL );
			}
		}
		else
			ps.println( "coords at revOrd=" + revOrd + " has a format that is not supported" );
		// The file is closed in every case, so a coords type not listed above leaves an empty file
		// whose name is still returned.
		xf.close();

		// return names
		return file;
	}

	//////////////////////////
	//	Find Elki app
	//	Arguments: -
	//	Output: Elki application (string)
	//////////////////////////
	public static String findElki()
	{
		// Find JAR path
		String Elki = null;
		// Looks for the ELKI launcher class on the class path to find the jar that contains it.
		String pack = "de/lmu/ifi/dbs/elki/application/ELKILauncher.class";
		try {
			// Every match overwrites Elki, so the last resource found wins. A jar URL path such as
			// "file:/opt/lib/elki.jar!/de/..." is cut down to "/opt/lib/elki.jar", while other
			// protocols keep the raw URL path.
			for( Enumeration<URL> e = xElkiClustering.class.getClassLoader().getResources( pack ) ; e.hasMoreElements() ; )
			{
				URL url = e.nextElement();
				String protocol = url.getProtocol();
				Elki = url.getPath();
				if( protocol.equals("jar") )
				{
					if( Elki.indexOf("file:") >= 0 )
						Elki = Elki.substring( Elki.indexOf("file:")+(new String("file:")).length() );
					if( Elki.indexOf(".jar!") >= 0 ) 
						Elki = Elki.substring( 0, Elki.indexOf(".jar!")+4 );
				}
			}
		} catch( Exception e ) {}
		// As a fallback, the code finds the jar holding this class and takes the first elki*.jar
		// in that jar's folder.
		if( Elki == null )
		{
			String pack2 = "xjava/cluster/xElkiClustering.class";
			try {
				for( Enumeration<URL> e2 = xElkiClustering.class.getClassLoader().getResources( pack2 ) ; e2.hasMoreElements() ; )
				{
					URL url = e2.nextElement();
					String protocol = url.getProtocol();
					String ownJarDir = url.getPath();
					if( protocol.equals("jar") )
					{
						if( ownJarDir.indexOf("file:") >= 0 )
							ownJarDir = ownJarDir.substring( ownJarDir.indexOf("file:")+(new String("file:")).length() );
						if( ownJarDir.indexOf(".jar!") >= 0 )
						{	
							ownJarDir = ownJarDir.substring( 0, ownJarDir.indexOf(".jar!")+4 );
							// Drops the jar file name to keep its folder, so "/opt/app/x.jar"
							// becomes "/opt/app".
							if( ownJarDir.indexOf("/") >= 0 )
								ownJarDir = ownJarDir.substring( 0, ownJarDir.lastIndexOf("/") );
							String[] names = xList.listWildFiles( ownJarDir + "/elki*.jar" );
							if( names != null && names.length > 0 )
								Elki = names[0];
						}
					}
				}
			} catch( Exception e ) {}
		}
		// Returns null when neither search finds anything, which clusterByElki treats as failure.
		return Elki;
	}

	//////////////////////////////////
	//	transform image and image volume data into a suitable format for clustering
	//	@param imagePaths (image folder path, or image volumes)
	//	@param maskImagePath (image path, or mask volume, optional, can be null)
	//	@return result 0: coords for clustering ([double[] x coord][photometric parameter dimension])
	//	@return result 1: mask as a boolean image
	//	@return result 2: dimensions [mx, my, mz, numBits]
	//	@return result 3: voxel size
	//	@return result 4: photometric information: 2: grey image / 4: RGB
	//	@return result 5: image names
	//	@return result 6: for each image: is->true / isn't->false rgb
	//////////////////////////////////
	public static Object[] imageVals2Coords( String[] imagePaths, String maskImagePath, boolean doDisp, boolean verbose )
	{
		// flags and parameter
		int q;
		int normalization = 0;		// 0: none / otherwise: scale each channel to 0..255

		// Info
		int mx = -1, my = -1, mz = -1, numBits = -1, numBands = -1;
		// numDim counts the columns of coords: 1 per gray input and 3 per RGB input.
		int numDim = 0, p;	
		int colorCode = 2;
		// Each volume read overwrites the voxel size, so the last volume read sets the returned
		// value.
		double voxel[] = new double[]{1.0,1.0,1.0};
		String imageNames[] = new String[imagePaths.length];
		boolean isRgb[] = new boolean[imagePaths.length];
		// A directory path marks a volume, whose slices are the image files inside it.
		boolean isVol[] = new boolean[imagePaths.length];

		// Check dimensions of all input images, count the dimensions
		if( verbose ) ps.println( "check input images" );
		// The first pass only checks sizes and counts dimensions. For volumes, only the first
		// slice is read here.
		for( p=0; p<imagePaths.length; p++ )
		{
			// Remove trailing tag
			if( imagePaths[p].replace('\\','/').endsWith("/") == true )
				imagePaths[p] = imagePaths[p].substring( 0, imagePaths[p].length()-1 );

			// get volume / image info
			isVol[p] = (new File( imagePaths[p] )).isDirectory();
			if( isVol[p] == true )
			{
				voxel = xImageVolIO.readVoxSiz( imagePaths[p] );
				String[] imList =  xList.listFiles( imagePaths[p], new xListImageFilter(), false );
				// The value -1 means "not yet seen": the first input sets mx, my and mz, and every
				// later input must match them or an exception is thrown.
				if( mz < 0 )
					mz = imList.length;
				else if( mz != imList.length )
					throw new IllegalArgumentException( "******** Error # slices must agree in all volumes!" );
				Object[] pr = xImageVolIO.readIma( imList[0] ); 
				int mxLoad = ((int[])pr[1])[0];
				if( mx < 0 )
					mx = mxLoad;
				else if( mx != mxLoad )
					throw new IllegalArgumentException( "******** Error mx must agree in all volumes!" );
				int myLoad = ((int[])pr[1])[1];
				if( my < 0 )
					my = myLoad;
				else if( my != myLoad )
					throw new IllegalArgumentException( "******** Error my must agree in all volumes!" );

				// number of bits, bands
				numBits = ((int[])pr[2])[0];
				int numBandsLoad = ((int[])pr[2])[1];
				if( verbose )
					ps.println( "mx, my, mz: (" + mx + ", " + my + ", " + mz + ")" );
				if( verbose )
					ps.println( "numBits, numBands: (" + numBits + ", " + numBandsLoad + ")" );
				// Three bands count as RGB and add three columns. For example, one gray image plus
				// one RGB image gives numDim 4.
				if( numBandsLoad == 3 )
				{
					isRgb[p] = true;
					numDim += 3;
				}
				else
				{
					isRgb[p] = false;
					numDim++;
				}

				// If the input image is RGB, clustering is in RGB
				if( p == 0 && numBandsLoad == 3 )
					colorCode = 4;								
			}
			else
			{
				Object[] pr = xImageVolIO.readIma( imagePaths[p] );
				int mxLoad = ((int[])pr[1])[0];
				if( mx < 0 )
					mx = mxLoad;
				else if( mx != mxLoad )
					throw new IllegalArgumentException( "******** Error mx must agree in all volumes!" );
				int myLoad = ((int[])pr[1])[1];
				if( my < 0 )
					my = myLoad;
				else if( my != myLoad )
					throw new IllegalArgumentException( "******** Error my must agree in all volumes!" );
				// Plain images always have a single slice.
				mz = 1;

				// number of bits, bands
				numBits = ((int[])pr[2])[0];
				int numBandsLoad = ((int[])pr[2])[1];
				if( verbose )
					ps.println( "mx, my, mz: (" + mx + ", " + my + ")" );
				if( verbose )
					ps.println( "numBits, numBands: (" + numBits + ", " + numBandsLoad + ")" );
				if( numBandsLoad == 3 )
				{
					isRgb[p] = true;
					numDim += 3;
				}
				else
				{
					isRgb[p] = false;
					numDim++;
				}

				// If the input image is RGB, clustering is in RGB
				if( p == 0 && numBandsLoad == 3 )
					colorCode = 4;								
			}

			// extract name
			imageNames[p] = imagePaths[p].replace('\\','/');
			// Keeps only the last path segment, which main uses to name the output file.
			if( imageNames[p].indexOf('/') >= 0 )
				imageNames[p] = imageNames[p].substring( imageNames[p].lastIndexOf('/')+1 );
		}

		// Load mask
		int anz = 0;
		// anz is the number of pixels to cluster, and so the number of coords rows: the count of
		// true mask pixels, or else every pixel.
		boolean mask[] = null;
		if( maskImagePath != null )
		{
			// Load mask image
			if( verbose )
				ps.println( "read image mask" );
			int maskMx, maskMy, maskMz, maskNumBands;
			int mskArr[];
			// A directory mask is read as a volume. Its band count comes from slot 11 when the
			// result has more than 9 entries, and from slot 8 otherwise.
			if( (new File( maskImagePath )).isDirectory() == true )
			{
				Object[] pr = xImageVolIO.readVol( maskImagePath, 'i', false );
				maskMx = (Integer)pr[0];
				maskMy = (Integer)pr[1];
				maskMz = (Integer)pr[2];
				mskArr = (int[])pr[3];
				if( pr.length > 9 )
					maskNumBands = (Integer)pr[11];
				else
					maskNumBands = (Integer)pr[8];
			
				// Check if image and mask dimension agree
				if( mx != maskMx )
					throw new IllegalArgumentException( "******** Error mx of mask must agree with mx of volume!" );
				if( my != maskMy )
					throw new IllegalArgumentException( "******** Error my of mask must agree with my of volume!" );
				if( mz != maskMz )
					throw new IllegalArgumentException( "******** Error mz of mask must agree with mz of volume!" );
			}
			else
			{
				Object[] pr = xImageVolIO.readIma( maskImagePath );
				mskArr = (int[])pr[0];
				maskMx = ((int[])pr[1])[0];
				maskMy = ((int[])pr[1])[1];
				maskNumBands = ((int[])pr[2])[1];

				// Check if image and mask dimension agree
				if( mx != maskMx )
					throw new IllegalArgumentException( "******** Error mx of mask must agree with mx of volume!" );
				if( my != maskMy )
					throw new IllegalArgumentException( "******** Error my of mask must agree with my of volume!" );
			}
		
			// Convert mask image array to boolean
			if( verbose )
				ps.println( "fill mask" );
			mask = new boolean[mskArr.length];
			// For a one-band mask any nonzero value selects the pixel. For other masks, any packed
			// color other than 0xff000000 selects it.
			if( maskNumBands == 1 )
			{
				for( q=0; q<mskArr.length; q++ )
				{
					if( mskArr[q] != 0 )
					{
						anz++;
						mask[q] = true;
					}
				}
			}
			else
			{
				for( q=0; q<mskArr.length; q++ )
				{
					if( mskArr[q] != 0xff000000 )
					{
						anz++;
						mask[q] = true;
					}
				}
			}

			// Display mask
			if( doDisp == true )
			{
				if( mz == 1 )
					xDisplay.DispIma( mx, my, mask, "mask image", true );
				else
					xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, mask, "mask volume", true );
			}
		}
		else
			anz = mx * my * mz;
		
		// Check error
		if( anz <= 0 )
			throw new IllegalArgumentException( "******** Error imageVals2Coords: empty clustering mask " + anz + "********" );
		// Both an empty mask and zero dimensions would give an unusable coords array, so both stop
		// the run.
		if( numDim <= 0 )
			throw new IllegalArgumentException( "******** Error imageVals2Coords: empty clustering dimension " + numDim + "********" );

		// Fill image points into coords
		if( verbose ) ps.println( "fill in coordinates for clustering" );
		// dims is the first column of coords that the current input fills.
		double[][] coords = new double[anz][numDim];
		int pt, dims = 0, i;
		// The second pass loads the full pixel data of each input and fills its columns.
		for( i=0; i<imagePaths.length; i++ )
		{
			// Load next image
			int[] imageRgb = null;
			double[] image = null;
			// RGB inputs are read as packed int colors, and gray inputs as doubles.
			if( isVol[i] == true )
			{
				if( isRgb[i] == true )
				{
					Object[] pr = xImageVolIO.readVol( imagePaths[i], 'i', false );
					imageRgb = (int[])pr[3];
					if( doDisp == true )
						xDisplay.DispRgbVol( mx, my, mz, 1024, 1024, 2, imageRgb, "original volume " + i, true );
				}
				else
				{
					Object[] pr = xImageVolIO.readVol( imagePaths[i], 'd', false );
					image = (double[])pr[3];
					if( doDisp == true )
						xDisplay.DispVol( mx, my, mz, 1024, 1024, 2, image, "original volume " + i, true, 2 );
				}
			}
			else
			{
				if( isRgb[i] == true )
				{
					Object[] pr = xImageVolIO.readIma( imagePaths[i] );
					imageRgb = (int[])pr[0];

					if( doDisp == true )
						xDisplay.DispRgbIma( mx, my, imageRgb, "original image " + i, true );
				}
				else
				{
					Object[] pr = xImageVolIO.readImaD( imagePaths[i] );
					image = (double[])pr[0];
					if( doDisp == true )
						xDisplay.DispIma( mx, my, image, "original image " + i, true, 2 );
				}
			}

			// Load image and volume
			if( isRgb[i] == true )
			{
				// Normalization
				pt = 0;
				if( normalization != 0 )
				{
					float mnR = Float.MAX_VALUE, mnG = Float.MAX_VALUE, mnB = Float.MAX_VALUE;
					float mxR = Float.MIN_VALUE, mxG = Float.MIN_VALUE, mxB = Float.MIN_VALUE;
					for( p=0; p<mx*my*mz; p++ )
					{
						// java.awt.Color splits the packed int into its red, green and blue parts.
						Color c = new Color( imageRgb[p] );
						if( mask == null || mask[p] == true )
						{
							mnR = c.getRed()<mnR?c.getRed():mnR;
							mnG = c.getGreen()<mnG?c.getGreen():mnG;
							mnB = c.getBlue()<mnB?c.getBlue():mnB;
							mxR = c.getRed()>mxR?c.getRed():mxR;
							mxG = c.getGreen()>mxG?c.getGreen():mxG;
							mxB = c.getBlue()>mxB?c.getBlue():mxB;
						}
					}
					for( p=0; p<mx*my*mz; p++ )
					{
						Color c = new Color( imageRgb[p] );
						if( mask == null || mask[p] == true )
						{
							coords[pt][dims+0] = 255.0 * (c.getRed()-mnR) / (mxR-mnR);
							coords[pt][dims+1] = 255.0 * (c.getGreen()-mnG) / (mxG-mnG);
							coords[pt++][dims+2] = 255.0 * (c.getBlue()-mnB) / (mxB-mnB);
						}
					}
				}
				else
				{
					// pt restarts at 0 for each input, and pixels are visited in the same order
					// with the same mask test. Row pt therefore refers to the same pixel in every
					// input, which main relies on when it puts the labels back.
					for( p=0; p<mx*my*mz; p++ )
					{
						Color c = new Color( imageRgb[p] );
						if( mask == null || mask[p] == true )
						{
							coords[pt][dims+0] = c.getRed();
							coords[pt][dims+1] = c.getGreen();
							coords[pt++][dims+2] = c.getBlue();
						}
					}
				}
				// The next input's columns start after these three.
				dims += 3;
			}
			else
			{
				// normalization
				pt = 0;
				if( normalization != 0 )
				{
					double mn = Double.MAX_VALUE, mxVal = Double.MIN_VALUE;
					for( p=0; p<mx*my*mz; p++ )
					{
						if( mask == null || mask[p] == true )
						{
							mn = image[p]<mn?image[p]:mn;
							mxVal = image[p]>mxVal?image[p]:mxVal;
						}
					}
					for( p=0; p<mx*my*mz; p++ )
					{				
						if( mask == null || mask[p] == true )
							coords[pt++][dims] = 255.0 * (image[p]-mn) / (mxVal-mn);
					}
				}
				else
				{
					// Gray values are copied as they are into the input's single column.
					for( p=0; p<mx*my*mz; p++ )
					{
						if( mask == null || mask[p] == true )
							coords[pt++][dims] = image[p];
					}
				}
				// The next input's columns start after this one column.
				dims++;
			}
		}

		// Check if coordinate creation and normalization worked (= coords[0].length > 0)
		if( coords[0].length == 0 )
			throw new IllegalArgumentException( "******** Error imageVals2Coords: no image points for clustering ********" );

		// Return results
		return new Object[]{ coords, mask, new int[]{ mx, my, mz, numBits}, voxel, colorCode, imageNames, isRgb };
	}

	/**
	 * Shared output stream for all messages. It can be replaced to redirect the log.
	 */
	public static PrintStream ps = System.out;
}
