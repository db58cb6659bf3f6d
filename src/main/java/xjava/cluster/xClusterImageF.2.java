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

/***********************************************************************************/
/******************************** xClusterImageF ***********************************/
/***********************************************************************************/

/**
  *  Helpers that save clustered results as image files or volumes, show them on screen,
  *  match component names against text-file entries, read cluster centers, and convert
  *  image values into coordinates.
  */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {

    public static PrintStream ps=System.out;

    /**
     *  writes clustered image or volume to file(s)
     *
     *  @param  outname     name(s) of output file(s) may be directory or file name
     *  @param  withoutlab	if label name of component is already used in name of output directory
     *  @param  overwrite    flag if overwriting of existing file or folder is allowed
     *  @param  nclust      for volumes: 0 writes the volume, otherwise a survey image of this size
     *                      is written (screen size if negative)
     *  @param  clusters    clustered data data[comp][elem]
     *  @param  dims        width, height and depth of image or volume
     *  @param  vsiz        width, height and depth of voxel
     *  @param  bitspop     number of bits per component by write
     *  @param  membLabel   fuzz membership containing the labels of each element
     *  @param  labels	    names of components used for filename
     *  @param  infoflg		print out info if = true
     */
    public static void writeClustered(String outname,String withoutlab, boolean overwrite, 
                        int nclust, Object clusters, int[] dims, double[] vsiz 
                        ,int bitspop, float[] membLabel, String[] labels, boolean infoflg){
      // dims must hold at least three entries. A depth greater than 1 selects the volume output
      // below.
      int dimx=dims[0],dimy=dims[1],dimz=dims[2];
      // export labeled membership clustered image to tiff file (images) or volume files
      if(outname != null) {
        while(outname.indexOf("//")>=0) outname=outname.substring(0,outname.indexOf("//"))+outname.substring(outname.indexOf("//")+1);	
		if(infoflg) ps.println("");
		if(infoflg) ps.println("write clustered "+bitspop+"-bit images to \""+outname+"\" ...");
		// create the parent folder if it does not exist yet
		boolean direxi=false;
		if(outname.indexOf('/')>=0) { // assume name is path (prefilename)
			String dirn=outname.replace('\\','/');
			dirn=dirn.substring(0,dirn.lastIndexOf('/')).trim();
			File fp=new File(dirn);
			// direxi is true only if the parent folder existed before this call. It later decides
			// whether an existing volume folder gets a numbered name.
			if(!fp.exists()) fp.mkdirs(); else direxi=true;
		}
		if(dimz>1) { // volume
		  if(nclust!=0) { // survey image of the volume
			String fname=outname;
            // A name not ending in ".tif" is treated as a folder, and labels[0] becomes the file
            // name, for example "out" gives "out/a.tif". In that case labels must be non-null and
            // non-empty.
            if(!fname.toLowerCase().endsWith(".tif"))fname+="/"+labels[0];
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+".tif";
            File fpB=new File(fname);
			boolean filexisB=false;
			if(fpB.exists()) filexisB=true;
			// An existing folder at the image path forces overwrite on. The block below then picks
			// a new numbered file name instead of writing onto the folder.
			if(fpB.isDirectory() && !overwrite) {
				if(infoflg) { 
					ps.println("******** warning: \""+fname+"\" is an already existing folder and "+ 
														"cannot be overwritten by an image.");
				}
				overwrite=true;
			} 
			// With overwrite set, an existing file is not replaced. A free name is searched, for
			// example "res/a.tif" becomes "res/a_0.tif", then "res/a_1.tif" and so on. Without
			// overwrite, the existing file is written over.
			if(filexisB && overwrite) { 
				// The renaming happens only if the last '.' lies within the last six characters,
				// so the extension counts as a short file suffix.
				if(fname.lastIndexOf('.')>=fname.length()-6) {
					String extens=fname.substring(fname.lastIndexOf('.'));
					String basisname=fname.substring(0,fname.lastIndexOf('.'));
					String newname;
					int i=0;
					do {
						newname=basisname+"_"+(i++)+extens;
					} while (new File(newname).exists());
					fname=newname;
				}
			}
			int survW, survH;
			// A positive nclust gives a square survey of nclust by nclust pixels. A negative value
			// takes the width and height of the current screen.
			if(nclust>0) {
				survH=nclust;
				survW=nclust;
			}
			else { // use the screen size
				Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
				survW=(int) screenSize.getWidth();
				survH=(int) screenSize.getHeight();
			}
			int border=2;
			if(clusters instanceof float[]) {
				float[] survey=xVolImag.make2Dfrom3Dbord((float[]) clusters,border,dimx,dimy,dimz,survW,survH);
                if(bitspop==32) xImageVolIO.writeIma32(fname,survey,survW,survH);
                else if(bitspop==16) xImageVolIO.writeIma16(fname,survey,survW,survH);
                else xImageVolIO.writeIma(fname,survey,survW,survH,false);
			}
			else if(clusters instanceof float[][]) { // multi-dim grey
				float[] survey=xVolImag.make2Dfrom3Dbord((float[][]) clusters,border,dimx,dimy,survW,survH);
                if(bitspop==32) xImageVolIO.writeIma32(fname,survey,survW,survH);
                else if(bitspop==16) xImageVolIO.writeIma16(fname,survey,survW,survH);
                else xImageVolIO.writeIma(fname,survey,survW,survH,false);
			}
			else if(clusters instanceof int[]) // rgb
				xImageVolIO.writeRgbIma(fname,xVolImag.make2Dfrom3Dbord((int[]) clusters,border,dimx,dimy,dimz,survW,survH),survW,survH);
			else if(clusters instanceof int[][]) // multi-dim rgb
				xImageVolIO.writeRgbIma(fname,xVolImag.make2Dfrom3Dbord((int[][]) clusters,border,dimx,dimy,survW,survH),survW,survH);
			if(membLabel!=null) {
				xImageVolIO.writeIma(fname,xVolImag.make2Dfrom3Dbord(membLabel,border,dimx,dimy,dimz,survW,survH),survW,survH,false);
			}
			if(infoflg) System.out.println("...write survey image to \""+fname+"\" done");
		  }
		  else {
			File fp=new File(outname);
			if(fp!=null && !fp.exists()) fp.mkdirs();
			else if(direxi && overwrite) {
				if(outname.charAt(outname.length()-1)=='/') outname=outname.substring(0,outname.length()-1); 
				String basisname=outname;
				int i=0;
				do {
					outname=basisname+(i++);
					fp=new File(outname);
				} while (fp.exists());
				fp.mkdirs();
				// The trailing '/' is restored so the name is again used as a folder prefix by the
				// volume writers.
				outname=outname+"/";
			}
            // Exactly 32 bits selects the 32-bit writer. Otherwise the 16-bit flag is passed only
            // when bitspop is 16.
            if(clusters instanceof float[])
                if(bitspop==32) xImageVolIO.writeVol32(outname,withoutlab,(float[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
                else xImageVolIO.writeVol(outname,withoutlab,false,bitspop==16,(float[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof float[][]) // multi-dim grey
                if(bitspop==32) xImageVolIO.writeVol32(outname,withoutlab,(float[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
                else xImageVolIO.writeVol(outname,withoutlab,false,bitspop==16,(float[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof int[]) // rgb
                xImageVolIO.writeVolRGB(outname,withoutlab,(int[]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            else if(clusters instanceof int[][]) { // multi-dim rgb
                xImageVolIO.writeVolRGB(outname,withoutlab,(int[][]) clusters,new int[]{dimx,dimy,dimz},vsiz);
            }
			if(membLabel!=null) {
                xImageVolIO.writeVol(outname,withoutlab,membLabel,new int[]{dimx,dimy,dimz},vsiz);
			}
			if(infoflg) System.out.println("...write to \""+outname+"\" done");
		  } // end export volume
		}
        else { // tiff image
			String fname=outname;
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+"/"+labels[0];
            if(!fname.toLowerCase().endsWith(".tif")) 
				fname=fname+".tif";
			File fpB=new File(fname);
			boolean filexisB=false;
			if(fpB.exists()) filexisB=true;
			if(fpB.isDirectory() && !overwrite) {
				if(infoflg) { 
					ps.println("******** warning: \""+fname+"\" is an already existing folder and "+ 
														"cannot be overwritten by an image.");
				}
				overwrite=true;
			} 
			if(filexisB && overwrite) { 
				if(fname.lastIndexOf('.')>=fname.length()-6) {
					String extens=fname.substring(fname.lastIndexOf('.'));
					String basisname=fname.substring(0,fname.lastIndexOf('.'));
					String newname;
					int i=0;
					do {
						newname=basisname+"_"+(i++)+extens;
					} while (new File(newname).exists());
					fname=newname;
				}
			}
            if(clusters instanceof float[]) {
			    if(bitspop==32) xImageVolIO.writeIma32(fname,(float[])clusters,dims[0],dims[1]);
			    else if(bitspop==16) xImageVolIO.writeIma16(fname,(float[]) clusters,dims[0],dims[1]);
			    else xImageVolIO.writeIma(fname,(float[]) clusters,dims[0],dims[1],false);
            } else if(clusters instanceof float[][]) {
              // For a 2D image with several components, only component 0 is written.
              if(bitspop==32) xImageVolIO.writeIma32(fname,((float[][]) clusters)[0],dims[0],dims[1]);
              else if(bitspop==16) xImageVolIO.writeIma16(fname,((float[][]) clusters)[0],dims[0],dims[1]);
              else xImageVolIO.writeIma(fname,((float[][]) clusters)[0],dims[0],dims[1],false);
            } else if(clusters instanceof int[]) 
                xImageVolIO.writeRgbIma(fname,(int[]) clusters,dims[0],dims[1]);
            else if(clusters instanceof int[][]) 
                xImageVolIO.writeRgbIma(fname,((int[][]) clusters)[0],dims[0],dims[1]);
			if(membLabel!=null) {
				xImageVolIO.writeIma(fname,membLabel,dims[0],dims[1],false);
			}
			if(infoflg) System.out.println("...write to \""+fname+"\" done");
		}
				
	  } // end write clustered labels image
	}

    /**
      *  displays clustered image or volume
      *
      *  @param  dims    width, height and depth of image or volume
      *  @param  clusters    clustered data data[comp][elem]
      *  @param  dispName    name of the volume or the image
      *  @param  membLabel   fuzz membership containing the labels of each element
      */
    public static void displayClustered(int[] dims, Object clusters, String dispName, float[] membLabel){ 
		     int dimx=dims[0],dimy=dims[1],dimz=dims[2];  
		     if(dimz>1) {
        if(clusters instanceof float[]||clusters instanceof float[][]) { 
          // Volumes are shown in a fixed 1024 by 1024 window.
          xDisplay.DispVol(dimx,dimy,dimz,1024,1024,2,clusters
              ,"clustered volume "+dispName,true,2);} 
        else if(clusters instanceof int[]) {
           xDisplay.DispRgbVol(dimx,dimy,dimz,1024,1024,2,
              (int[]) clusters,"clustered volume "+dispName,true);
        }
        else if(clusters instanceof int[][]) {
           xDisplay.DispRgbVol(dimx,dimy,1024,1024,2,
              (int[][]) clusters,"clustered volume "+dispName,true);
         }
        if(membLabel!=null) { 
          xDisplay.DispVol(dimx,dimy,dimz,1024,1024,2, membLabel,"membership function "+dispName,true
          ,2);}
	      } else {
            if(clusters instanceof float[]) 
                xDisplay.DispIma(dimx,dimy,clusters,"clustered image "+dispName,true,2);
            else if(clusters instanceof float[][]) 
                xDisplay.DispIma(dimx,dimy,((float[][]) clusters)[0],"clustered image "+dispName,true,2);                
            else if(clusters instanceof int[]) 
                xDisplay.DispRgbIma(dimx,dimy,(int[]) clusters,"clustered image "+dispName,true);                
           else if(clusters instanceof int[][]) 
                xDisplay.DispRgbIma(dimx,dimy,((int[][]) clusters)[0],"clustered image "+dispName,true);                
           if(membLabel!=null) { 
		      xDisplay.DispIma(dimx,dimy, membLabel,"membership function "+dispName,
			    true,2);											
          }
	}
    }

    /** 
      * adjusts the components of clusters elements and text inputs
      *
      * @param   compsIn	components of cluster elements
      * @param   compsTxt	components of text input
      * @param   valsTxt	values of text input
      * @param   txtFname	text file name for printout
      * @param   verbose	if output of warnings
      */
    public static Object[] adjustComponents(String[] compsIn, String[] compsTxt, double[][] valsTxt
        , String txtFname, boolean verbose) { 
        // The short file name is used only in messages.
        String txtShort=txtFname.replace('\\','/');

		if(txtShort.indexOf('/')>=0) { // assume name is path (prefilename)
			txtShort=txtShort.substring(txtShort.lastIndexOf('/')+1);	
		}
		// check for each component of cluster element whether this component can be found in txt file name
		for(int icmp=0; icmp<compsIn.length; icmp++) { // do for all components of cluster elements
			int ist=-1; // index of corresponding component inside txt cluster elements 
			for(int i=0; i<compsTxt.length; i++) { // go through all txt components
				// There is no break, so if a name occurs twice, the last matching index wins.
				if(compsIn[icmp].equals(compsTxt[i])) { // if elements contain component as parameter
					ist=i;
				}
			} // end for all compsTxt
			if(ist==-1) {
				ps.println("******** Error: element '"+compsIn[icmp]+"' is missing in "+
					"the text file '"+txtShort+"'! ********");
				System.exit(0);
			} 
		} // end for components of cluster elements

		String[] newcompsTxt=new String[compsTxt.length];
		// At least one value row is required, because the column count is taken from valsTxt[0].
		double[][] newValsTxt=new double[valsTxt.length][valsTxt[0].length];
		int pos=0;
		// Text columns are moved to the index of the matching name in compsIn, and unmatched
		// columns are dropped. Example: compsIn {"a","b"} and compsTxt {"b","c","a"} give
		// newcompsTxt {"a","b",null} with pos=2, which is then trimmed to {"a","b"}.
		for(int istxt=0; istxt<compsTxt.length; istxt++) {
			int ist=-1; // index of corresponding component inside cluster elements 
			for(int i=0; i<compsIn.length; i++) { // go through all cluster element components
				if(compsTxt[istxt].equals(compsIn[i])) { // if elements contain component as parameter
					ist=i;
				}
			} // end for all compsIn
			if(ist==-1) {
				if(verbose) ps.println("******** Warning: component '"+compsTxt[istxt]+"' which is available in "+
					"text file '"+txtShort+"' is missing in list of image captures! ********");
			} 
			else { // else correct component is found
				if(pos!=ist && verbose) ps.println("******** Warning: component '"+compsTxt[pos]+"' in '"
					+txtShort+"' has index "+pos+" instead of "+ist+" in captures list! ********");
				newcompsTxt[ist]=compsTxt[istxt];
				for(int j=0; j<valsTxt.length; j++) newValsTxt[j][ist]=valsTxt[j][istxt];
				pos++;
			}
		}
		String[] newcompsTxt2=newcompsTxt;
		double[][] newValsTxt2=newValsTxt;
		// Trimming to pos keeps only the leading slots. These are the ones filled by matched text
		// columns, since the first loop ensured every compsIn name has a match.
		if(pos!=newcompsTxt.length) {
			newcompsTxt2=new String[pos];
			System.arraycopy(newcompsTxt,0,newcompsTxt2,0,pos); 
			newValsTxt2=new double[newValsTxt.length][pos];
			for(int i=0; i<newValsTxt.length; i++) System.arraycopy(newValsTxt[i],0,newValsTxt2[i],0,pos); 
		}

        return new Object[] {newcompsTxt2, newValsTxt2};
    }
    /**
        *  reads cluster centres and their mapping from a text file
        *
        *  @param  filename		name of the text file
        *   @param  verbose	 		not used
        *   @return Object[] where object[0] holds the names in the first column of each data line,
        *   object[1] the component names of the header line and object[2] is coordDist[m][n] cluster 	
        *   coordinates for n components and m classes
        *  
        */

    public static Object[] readCenters(String filename, boolean verbose) {
        // Only the first string column of each line is used, as a whole line of text.
        String[] textA=(String[]) xTextFileReader.readData(filename,"%s","#")[0];	
        String[] componentNames=null;	// names of the components of the text file
        double coordDist[][]=(double[][]) null;	// text coordinates [m][n] m membership function indices, n components
        // The header line holds only component names, separated by blanks, and it has no entry for
        // the row-name column. Repeated blanks count once because each rest is trimmed. Example:
        // "r g b" gives k=2 separators and three names.
        String lineNow=textA[0].trim(); // first line
		int k=0;
		while(lineNow.length()>0 && lineNow.indexOf(' ')>=0) { // count blanks to determine number of components
			lineNow=lineNow.substring(lineNow.indexOf(' ')).trim();
			k++;
		}
		componentNames=new String[k+1];
		k=0;
		lineNow=textA[0].trim();
		while(lineNow.length()>0 && lineNow.indexOf(' ')>=0) { 
			componentNames[k++]=lineNow.substring(0,lineNow.indexOf(' ')).trim();
			lineNow=lineNow.substring(lineNow.indexOf(' ')).trim();
		}
		componentNames[k++]=lineNow.trim(); // also residuum
		// Every line after the header is one cluster center: a row name followed by one number per
		// header name. For example, "c1 0.1 0.2 0.3" under "r g b".
		String[] rowNames=new String[textA.length-1]; // first column of each data line
		coordDist=new double[textA.length-1][k];			
		for(int i=0; i<textA.length-1; i++) { // go through all lines (cluster elements) 
			lineNow=textA[i+1].trim();
			rowNames[i]=lineNow.substring(0,lineNow.indexOf(' ')).trim();
			// A blank is appended so that the last number also ends at a blank. A line with fewer
			// numbers than header names makes indexOf return -1, and substring throws.
			String tmp=lineNow.substring(lineNow.indexOf(' ')).trim()+" ";
			for(int j=0; j<k; j++) {
				// A token that is not a number throws NumberFormatException.
				coordDist[i][j]=(new Double(tmp.substring(0,tmp.indexOf(' ')))).doubleValue();
				tmp=(tmp.substring(tmp.indexOf(' ')).trim())+" ";
			}
		}
        return new Object[] {rowNames, componentNames, coordDist};
    }

    /** 
      * converts image values to coordinates without membership labels
      *
      *  @param	  ranges		range to normalize values
      *  @param	  pairw			selects membership flag 2 if true, else 0
      */
    public static Object[] imageVals2Coords(int[] dims, int[] vsize, Object[] imaVals,
        Object[] componentsU, int index, double[] ranges, boolean pairw,
        boolean isOutAWTAppl) {
        // This overload passes no membership labels and turns info output off. pairw selects
        // membership flag 2 when true, else 0, and the pairw argument itself is passed as false.
        return imageVals2Coords(dims, vsize, imaVals, componentsU, null, index, ranges, false, 
            false, pairw ?2 : 0, isOutAWTAppl);
    }
    
    /**
      *  reads clustered image or volume converts it to coordinates of label
      *  @param  dims           width, height, depth  of image or volume
      *  @param  vsize		     width, height, depth  of second image or volume
      *  @param  imaVals       image data values[comp][elem]
      *  @param  componentsU   names of results components
      *  @param  membLabel   fuzz membership containing the labels of each element
      *  @param	 index			index of label concerned
      *  @param  ranges			ranges for normalizing of cartesian arguments   
      *  @param  pairw		
      *  @param  infoflg         print out info if = true
      *  @param  membershFlg   1:label, 2:cluster membsership function 0:else
      *  @return null if no image values are given
       */
    public static Object[] imageVals2Coords(int[] dims, int[] vsize, Object[] imaVals,
        Object[] componentsU, float[] membLabel, int index, double[] ranges, boolean pairw, 
        boolean infoflg, int membershFlg, boolean isOutAWTAppl) {
        // No image values, or an empty array, returns null.
        if(imaVals==null || imaVals.length<1) return null;
        // big arrays are handled separately
        if(!(imaVals[0] instanceof xBigArrs) && !(imaVals[0] instanceof xBigArrs[])) 
            return imageVals2CoordsA(dims,vsize,imaVals,componentsU,membLabel,index,ranges,pairw,infoflg,membershFlg, 
                isOutAWTAppl);
        return imageVals2CoordsB(dims,vsize,imaVals,componentsU,membLabel,index,ranges,pairw,infoflg,membershFlg, 
                isOutAWTAppl);
	}
	 
}
