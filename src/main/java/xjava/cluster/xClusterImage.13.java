package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;
import xjava.display.xPlot;

public class xClusterImage implements KMeansListener, KMeansListenerB { 
    public static PrintStream ps = System.out;
    
    /** Plots a 2-dimensional list of clusters
     *@param type type of plot to make: 1 or less - nothing, 2 - all points, 3 - same with error bars, 4 - each as smooth line, 5 - smooth with error bars; 6 to 9 as 2 to 5, but each cluster on its own row.<br>
     *@param prefix second name passed to the plot; if null, separate rows are stretched and shifted.
     *@param title appended to "cluster image " in the plot title.
     *@param caps Title for each image. If null, just number
     */
    public static void plots(int type, String prefix, String title, String[] descrip, int plotWidth, int plotHeight, 
                             int numPoints, int numClust, int[] cols,
                             double[][] values, double[][] dists, String[] caps, boolean close){
        if (type>1) {
            // Clusters beyond the rows of values are dropped; cols, descrip and dists still need
            // at least numClust entries and each row of values and dists at least numPoints.
            if (values.length<numClust) numClust = values.length;
            xPlot plot1 = new xPlot("cluster image " + title , prefix,  plotWidth, plotHeight);
            plot1.frame.fakty = 1 - (numClust-1) * 0.025;
            plot1.caps = caps;
            if (type>5) plot1.frame.setNumXY(1, numClust);
            plot1.unitX = "image";
            if (caps == null) plot1.unitX += " No.";
            plot1.unitY = "Value";	
            Color[] colors = new Color[cols.length];
            for (int c=0;c<cols.length;c++) colors[c] = new Color(cols[c]);
            plot1.cols = colors;
            // Types 4 and above, including 8 and 9, plot the smoothed curve, while the error bars
            // below always use the raw values at integer x.
            Object[] res = graphFunct(numPoints, numClust, values, type>=4);
            double[] points = (double[])res[0];
            double[][] vals2 = (double[][])res[1];
            if (descrip==null){
                descrip= new String[numClust];
                for(int i=0; i<numClust; i++)descrip[i]="c"+i;
            }
            plot1.labels = descrip;
            plot1.labPos = 2;
            plot1.doGrid = true;
            double[] maxvals = null;
            if (type>5) {
                maxvals = new double[numClust];
                for (int i=0;i<numClust;i++){
                    double[] vals1 = new double[vals2.length];
                    for(int p=0; p<vals2.length; p++){ 
                        vals1[p] = vals2[p][i];
                    }
                    Color[] one = new Color[1];
                    one[0] = new Color(cols[i]);
                    // Each row gets only its own colour and label, so plot1.cols and plot1.labels
                    // end up holding those of the last cluster.
                    plot1.cols = one;
                    String[] thisDesc = new String[1];
                    thisDesc[0] = descrip[i];
                    plot1.labels = thisDesc;
                    plot1.frame.setPosXY(0, i);
                    boolean isList = false;
                    for (int p=0;p<vals2.length;p++){
                        Double d = new Double(vals1[p]);
                        if (!d.isNaN()) isList = true;
                    }
                    if (isList) plot1.plotVals(points, vals1);
                    maxvals[i] = plot1.maxvalY;
                }                    
            } else {
                plot1.plotVals(points, vals2);
            }            
            if (type==3 || type==5 || type==7 || type==9) {
                for (int j=0; j<numClust; j++) {
                    if (type>5) {
                        plot1.frame.setPosXY(0, j);
                        plot1.maxvalY = maxvals[j];
                    }
                    for (int i=0; i<numPoints; i++) {
                        double inc = (j-numClust/2)*.01;
                        if (type>5) inc = 0;
                        double[] ptsx = new double[3];
                        double[] ptsy = new double[3];
                        ptsx[2] = i+inc;
                        ptsx[1] = i+inc;
                        ptsx[0] = i+inc;
                        ptsy[0] = values[j][i] - dists[j][i];
                        ptsy[1] = values[j][i];
                        ptsy[2] = values[j][i] + dists[j][i];
                        plot1.frame.setThick(2);
                        plot1.frame.setColor(colors[j]);
                        plot1.plotFunct(ptsx, ptsy);
                        // triangular caps at both ends of the error bar
                        double[][] endPts = new double[3][2]; 
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = values[j][i] - dists[j][i];
                        // The cap tip sits 1/50 of the y maximum above the lower end and the bar
                        // half-width is 1/100 of the x maximum, so cap size follows the axis
                        // ranges; a zero y maximum gives a flat cap.
                        endPts[2][1] = endPts[2][1] + plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = values[j][i] + dists[j][i];
                        // The upper cap points downward, mirroring the lower one.
                        endPts[2][1] = endPts[2][1] - plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                    }
                }
            }             
            // Only rows plotted without a prefix are stretched and shifted.
            if (type>5 && prefix==null){
                plot1.frame.stretch(0, 5, 0, 0);
                plot1.frame.shift(-30, 5);
            }
            plot1.frame.exitOnClose = close;
            plot1.frame.plotNow();
        }
    }
    
/** Plots a list of values for clusters as above; clusters with a zero count in pos get no curve on their own row and a flat error bar at mid-height.<br>
 *@param type type of plot to make: 1 or less - nothing, 2 - all points, 3 - same with error bars, 4 - each as smooth line, 5 - smooth with error bars; 6 to 9 as 2 to 5, but each cluster on its own row.<br>
 *@param prefix second name passed to the plot; if null, separate rows are stretched and shifted.
 *@param title appended to "cluster image " in the plot title.
 *@param pos number of points in each cluster, as int[] or long[]
 *@param caps Title for each image. If null, just number
 */
    public static void plots(int type, String prefix, String title, String[] descrip, int plotWidth, int plotHeight, 
                             int numPoints, int numClust, int[] cols,
                             Object pos, double[][] values, double[][] dists, String[] caps, boolean close){
        // Accepts int or long counts and widens int[] into a new long[]; a long[] is used as
        // given, and any other type leaves numPos null.
        long[] numPos = null;
        if (pos instanceof int[]) {
            int[] tmp = (int[]) pos;
            numPos = new long[tmp.length];
            for (int i=0; i<numPos.length; i++) numPos[i] = tmp[i];
        } else if (pos instanceof long[]){ 
            numPos = (long[]) pos;            
        }
        if (type>1) {
            // Clusters beyond the rows of values are dropped; cols, descrip and dists still need
            // at least numClust entries and each row of values and dists at least numPoints.
            if (values.length<numClust) numClust = values.length;
            xPlot plot1 = new xPlot("cluster image " + title , prefix,  plotWidth, plotHeight);
            // Shrinks by 0.025 for each cluster after the first; 5 clusters give 0.9.
            plot1.frame.fakty = 1 - (numClust-1) * 0.025;
            plot1.caps = caps;
            if (type>5) plot1.frame.setNumXY(1, numClust);
            plot1.unitX = "image";
            if (caps == null) plot1.unitX += " No.";
            plot1.unitY = "Value";	
            Color[] colors = new Color[cols.length];
            for (int c=0;c<cols.length;c++) colors[c] = new Color(cols[c]);
            plot1.cols = colors;
            Object[] res = graphFunct(numPoints, numClust, values, type>=4);
            double[] points = (double[])res[0];
            double[][] vals2 = (double[][])res[1];
            if (descrip==null){
                descrip= new String[numClust];
                for(int i=0; i<numClust; i++)descrip[i]="c"+i;
            }
            plot1.labels = descrip;
            plot1.labPos = 2;
            plot1.doGrid = true;
            double[] maxvals = null;
            if (type>5) {
                maxvals = new double[numClust];
                for (int i=0;i<numClust;i++){
                    double[] vals1 = new double[vals2.length];
                    // An empty cluster, or any cluster when pos is neither int[] nor long[], keeps
                    // a row of zeros here; with numPos null the zero-count bar handling below is
                    // skipped as well.
                    if (numPos!=null && numPos[i]>0) for(int p=0; p<vals2.length; p++){ 
                        vals1[p] = vals2[p][i];
                    }
                    Color[] one = new Color[1];
                    one[0] = new Color(cols[i]);
                    plot1.cols = one;
                    String[] thisDesc = new String[1];
                    thisDesc[0] = descrip[i];
                    plot1.labels = thisDesc;
                    plot1.frame.setPosXY(0, i);
                    boolean isList = false;
                    // A row is drawn only if at least one value is not NaN, so a cluster whose
                    // values are all NaN keeps an empty row.
                    for (int p=0;p<vals2.length;p++){
                        Double d = new Double(vals1[p]);
                        if (!d.isNaN()) isList = true;
                    }
                    if (isList) plot1.plotVals(points, vals1);
                    // Read straight after this row's curve is drawn; for a row with no curve the
                    // value is whatever the previous plot left.
                    maxvals[i] = plot1.maxvalY;
                }                    
            } else {
                plot1.plotVals(points, vals2);
            }            
            if (type==3 || type==5 || type==7 || type==9) {
                for (int j=0; j<numClust; j++) {
                    if (type>5) {
                        plot1.frame.setPosXY(0, j);
                        // maxvals is filled only for types above 5, so the error-bar pass reads
                        // each row's own y range, which later plots overwrite in maxvalY.
                        plot1.maxvalY = maxvals[j];
                    }
                    for (int i=0; i<numPoints; i++) {
                        // Offsets each cluster's bars by 0.01 per cluster either side of the
                        // middle one so that bars at the same x stay apart; with 4 clusters the
                        // offsets are -0.02, -0.01, 0 and 0.01.
                        double inc = (j-numClust/2)*.01;
                        if (type>5) inc = 0;
                        double y  = values[j][i];
                        double dy = dists[j][i];
                        // A cluster with no members gets a zero-length bar at half the current y
                        // range, which keeps its row marked without implying a value.
                        if (numPos!=null && numPos[j]==0){                            
                            y = ((plot1.maxvalY - plot1.minvalY)/2);
                            dy = 0;
                        }
                        double[] ptsx = new double[3];
                        double[] ptsy = new double[3];
                        ptsx[2] = i+inc;
                        ptsx[1] = i+inc;
                        ptsx[0] = i+inc;
                        ptsy[0] = y - dy;
                        ptsy[1] = y;
                        ptsy[2] = y + dy;
                        plot1.frame.setThick(2);
                        plot1.frame.setColor(colors[j]);
                        plot1.plotFunct(ptsx, ptsy);
                        // triangular caps at both ends of the error bar
                        double[][] endPts = new double[3][2]; 
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = y - dy;
                        endPts[2][1] = endPts[2][1] + plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                        endPts[0][0] = i - plot1.maxvalX/100.0 +inc;
                        endPts[1][0] = i + plot1.maxvalX/100.0 +inc;
                        endPts[2][0] = i +inc;
                        endPts[0][1] = endPts[1][1] = endPts[2][1] = y + dy;
                        endPts[2][1] = endPts[2][1] - plot1.maxvalY/50.0;
                        plot1.frame.setColor(colors[j]);
                        plot1.plotShape(endPts, colors[j]);
                    }
                }
            }             
            if (type>5 && prefix==null){
                plot1.frame.stretch(0, 5, 0, 0);
                plot1.frame.shift(-30, 5);
            }
            plot1.frame.exitOnClose = close;
            plot1.frame.plotNow();
        }
    }
    
    
    /** Builds the x points and per-cluster values to plot, Gaussian-smoothed when isSmooth*/
    private static Object[] graphFunct(int numPoints, int numClust, double[][] values, boolean isSmooth) {
        Object[] res = null;
        double[] points = null;
        double[][] vals2 = (double[][]) null;
        
        
        
        if (!isSmooth) {
            points = new double[numPoints];
            // Transposed to [point][cluster], the row layout that plotVals takes for several
            // curves.
            vals2  = new double[numPoints][numClust]; 
            for(int p=0; p<numPoints; p++){
                points[p] = p;
                for (int i=0; i<numClust; i++) {
                    vals2[p][i] = values[i][p];
                }
            }
        } else {
            double smooth = 100;
            // With sigma 0.1 the weight has fallen to about exp(-50) one unit away, so
            // neighbouring points barely mix and each value shows as a narrow peak.
            double sigma = 0.10;
            // The grid has 100 samples per input point, spaced 0.01 apart; numPoints=5 gives 500
            // samples from 0.00 to 4.99, so nothing is sampled beyond the last position.
            points = new double[(int) smooth*numPoints];
            vals2  = new double[(int) smooth*numPoints][numClust]; 
            for (int i=0; i<numClust; i++){
                for(int p=0; p<smooth*numPoints; p++) {
                    points[p] = p/smooth;
                    vals2[p][i] = 0;
                    for (int j=0; j<numPoints; j++) {
                        // Each output sample is a sum of Gaussians centred on the integer
                        // positions, so values are added rather than interpolated; a point far
                        // from every centre tends to zero, and a single NaN input spreads NaN
                        // along the whole curve.
                        vals2[p][i] += values[i][j]*Math.exp(-Math.pow(points[p]-j,2)/(2*sigma*sigma));
                    }
                }
            }
            
            
            
        }
        res = new Object[] {points, vals2};
        return res;
    }
    
    /**
     * Prints each point as comma-separated coordinates, one per line; when nodes is given, only
     * the points it indexes are printed, grouped by node row, with the label and row number as a
     * heading when label is not null.
     */
    public static void printPointsList(double[][] points, int[][] nodes, String label) {
        if (nodes	!=null) {
            for (int j=0; j<nodes.length; j++) {
                if(nodes[j] !=null) {
                    if (label!=null) ps.println(label + " "+j+":");
                    for(int i=0; i<nodes[j].length; i++) {
                        // Negative indices are skipped, so -1 can fill unused slots.
                        if (nodes[j][i]>=0) {
                            for (int k=0; k<points[nodes[j][i]].length-1; k++){
                                ps.print(points[nodes[j][i]][k]+", ");
                            }
                            ps.println(points[nodes[j][i]][points[nodes[j][i]].length-1]);
                        }
                    }
                }
            }
        } else {
            for (int i=0; i<points.length; i++) {
                // Null points are skipped; an empty point array would fail on index -1.
                if(points[i] !=null) {
                    for (int k=0; k<points[i].length-1; k++){
                        ps.print(points[i][k]+", ");
                    }
                    ps.println(points[i][points[i].length-1]);
                }
            }
        }
    }
    
    
}
