package xjava.cluster;
import java.io.File;
import java.io.PrintStream;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xConvertArr;
import xjava.utilities.xUnique;

/**
 * Static helpers that turn a KMeans result, per-variable value combinations, or a cluster image
 * into lists of coordinate indices per cluster.
 */
public class xClusterImageF implements KMeansListenerF, KMeansListenerFB {
	/**
	 * Shared by every static method here for progress messages; reassigning it redirects all of
	 * them.
	 */
	public static PrintStream ps = System.out;
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (coordinates x variables) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: int[][] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDist(float[][] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		// A name equal to its predecessor joins that cluster, so only adjacent duplicates merge;
		// equal names separated by another name stay apart. Example: {"a","a","b","c","c"} gives
		// clusterInd {0,0,1,2,2} and clusterStart {0,2,3}. An empty ind fails on
		// clusterStart_tmp[0].
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			// clusterInd[0] keeps its default 0, the first cluster.
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		// Starting guess of data.length/clusterCountN slots per cluster. Rows are doubled on
		// demand below and trimmed after the loop.
		int[][] index_ref = new int[clusterCountN][data.length/clusterCountN];  // assume equal number of elements for each cluster
		int[] index_ref_count = new int[clusterCountN];
		for(int i=0; i < data.length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*data[i][k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					// This is the factor s that minimises the sum of (x_k - s*c_k)^2, so each
					// center is stretched to best fit the point before the distance is taken. An
					// all-zero center gives 0/0, then NaN * 0 in the distance, so its distance is
					// NaN.
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - data[i][k];
					}
					// Mean of (s*c_k - x_k) over the variables. Adding it in the distance loop
					// subtracts the mean residual, so dist becomes the squared spread of x_k -
					// s*c_k around its own mean. Example: residuals (1, 3) have mean 2, giving
					// dist (1-2)^2 + (3-2)^2 = 2.
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				// The loop runs over clusterRows[j].length, so each data row needs at least that
				// many variables; extra data columns are ignored.
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(data[i][k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				// Strict < keeps the first of several equally near centers. A NaN distance never
				// passes this test, so if every distance is NaN center 0 stays chosen.
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			// Prints every 10000th coordinate with the Euclidean distance, the square root of the
			// summed squares.
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			// clusterInd is indexed by center, so when ind is given it needs at least
			// clusterRows.length entries. Merged centers then share one output row.
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			// Grows one slot before the row is full. Example: a row of length 4 is doubled to 8
			// when its count reaches 3.
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				int[] index_ref_tmp = new int[2*index_ref[clusterIndex_min].length];  // enlarge array
				for (int j=0; j < index_ref[clusterIndex_min].length; j++) 	index_ref_tmp[j] = index_ref[clusterIndex_min][j];
				index_ref[clusterIndex_min] = index_ref_tmp;
			}
			index_ref[clusterIndex_min][index_ref_count[clusterIndex_min]++] = i;
		}
	
		// Trims each row to its count, so row length equals the number of coordinates assigned. A
		// cluster that won no coordinate gets an empty row.
		for (int i=0; i < index_ref.length; i++) {
			int[] tmp = new int[index_ref_count[i]];
			for (int j=0; j < index_ref_count[i]; j++) tmp[j] = index_ref[i][j];
			index_ref[i] = tmp;
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (variables x coordinates) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: int[][] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDist2(float[][] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same grouping, distance and trimming as clusterMinDist, but the data is read column-wise
		// as data[k][i].
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		int[][] index_ref = new int[clusterCountN][data[0].length/clusterCountN];  // assume equal number of elements for each cluster
		int[] index_ref_count = new int[clusterCountN];
		// Coordinates run along data[0], so every data[k] used must be at least as long as
		// data[0].
		for(int i=0; i < data[0].length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*data[k][i];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - data[k][i];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(data[k][i] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				int[] index_ref_tmp = new int[2*index_ref[clusterIndex_min].length];  // enlarge array
				for (int j=0; j < index_ref[clusterIndex_min].length; j++) 	index_ref_tmp[j] = index_ref[clusterIndex_min][j];
				index_ref[clusterIndex_min] = index_ref_tmp;
			}
			index_ref[clusterIndex_min][index_ref_count[clusterIndex_min]++] = i;
		}
	
		for (int i=0; i < index_ref.length; i++) {
			int[] tmp = new int[index_ref_count[i]];
			for (int j=0; j < index_ref_count[i]; j++) tmp[j] = index_ref[i][j];
			index_ref[i] = tmp;
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (coordinates x variables) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: xBigArrLong[] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDistB(xBigArrFloat2 data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same as clusterMinDist, but coordinates are counted with long indices and member lists
		// are xBigArrLong.
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		xBigArrLong[] index_ref = new xBigArrLong[clusterCountN];
		for (int i=0; i < clusterCountN; i++)
			index_ref[i] = new xBigArrLong(data.length/clusterCountN);  // assume equal number of elements for each cluster
		long[] index_ref_count = new long[clusterCountN];
		for(long i=0; i < data.length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			// Fetched once per coordinate and reused for every center.
			float[] dataRow = data.get(i);
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*dataRow[k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - dataRow[k];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(dataRow[k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				// Same growth rule as the int version, one slot before full.
				index_ref[clusterIndex_min].redim(2*index_ref[clusterIndex_min].length);  // enlarge array
			}
			index_ref[clusterIndex_min].set(index_ref_count[clusterIndex_min]++, i);
		}
	
		for (int i=0; i < index_ref.length; i++) {
			// Each list is redimensioned to its count, matching the trim in clusterMinDist.
			index_ref[i].redim(index_ref_count[i]);
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * after calculating a clustering, this method reassigns image coordinates to their minimum distance cluster.
	 * @param data input data (variables x coordinates) to which KMeans clustering was applied to
	 * @param ind sorted names of the cluster centers; consecutive centers with equal names are merged into one cluster (may be null)
	 * @param clusterRows a cluster x objects matrix representing the cluster centers of the k clusters
	 * @param scaleSimilar indication whether cluster centers need to be scaled up or down for minimum distance classification.
	 *        This option is important, if one has the option to scale the data with the scale option.
	 *        Then, either the data or the cluster centers need to be scaled up or down in order to get identical result to the
	 *        clustering process itself.
	 * @param scaleCenter an indication to additionally subtract the location of the cluster center from each data point
	 * @param printout whether progress messages are printed to ps
	 * @return Object[2]: xBigArrLong[] index_ref: indices for each reference for the respective clusters; int[] clusterStart (null if ind is null).
	 */
	public static Object[] clusterMinDistB2(xBigArrFloat[] data, String[] ind, double[][] clusterRows, 
			boolean scaleSimilar, boolean scaleCenter, boolean printout) {
		// Same as clusterMinDistB, with variables as separate arrays and coordinates along each
		// array.
		if (printout) ps.println("extract unique cluster names");
		int[] clusterInd = null;
		int[] clusterStart = null;
		int clusterCountN = clusterRows.length;
		if (ind != null) {
			clusterInd = new int[ind.length];   // cluster index (in sorted non redundant list
			int[] clusterStart_tmp = new int[ind.length];  // start of a new cluster (index within ind)
			clusterCountN = 1;
			clusterStart_tmp[0] = 0;
			for (int i=1; i < ind.length; i++) {
				if (!ind[i].equals(ind[i-1])) {
					clusterStart_tmp[clusterCountN++] = i;
				}
				clusterInd[i] = clusterCountN - 1;  // clusterCountN has already been incremented; -1 for indexing
			}
			clusterStart = new int[clusterCountN];
			System.arraycopy(clusterStart_tmp, 0, clusterStart, 0, clusterCountN);
		}
		
		// classify each coordinate: find the center of the cluster with the smallest distance
		if (printout) ps.println("assign coordinates to their closest cluster");
		xBigArrLong[] index_ref = new xBigArrLong[clusterCountN];
		for (int i=0; i < clusterCountN; i++)
			index_ref[i] = new xBigArrLong(data[0].length/clusterCountN);  // assume equal number of elements for each cluster
		long[] index_ref_count = new long[clusterCountN];
		for(long i=0; i < data[0].length; i++) {
			double mindist = Double.MAX_VALUE;
			int clusterIndex_min = 0;
			// A fresh row per coordinate collects one value from each variable array. Centers must
			// not have more entries than data has arrays.
			float[] dataRow = new float[data.length];
			for (int k=0; k < data.length; k++) dataRow[k] = data[k].get(i);
			for (int j = 0; j < clusterRows.length; j++) {
				double scaleCluster = 1;
				if (scaleSimilar) {  // Scaled Correlation with uncentered correlation (=cosine)
					scaleCluster = 0;
					double clusterCenterSq = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						scaleCluster += clusterRows[j][k]*dataRow[k];  // could be weighted
						clusterCenterSq += Math.pow(clusterRows[j][k], 2);
					}
					scaleCluster /= clusterCenterSq;
				}
				
				double subtractCenter = 0;
				if (scaleCenter) {  // correlation: we need to subtract a global center individual for each data point
					subtractCenter = 0;
					for (int k=0; k < clusterRows[j].length; k++) {
						subtractCenter += clusterRows[j][k]*scaleCluster - dataRow[k];
					}
					subtractCenter /= clusterRows[j].length;
				}
				
				double dist = 0;
				for (int k=0; k < clusterRows[j].length; k++) {
					dist += Math.pow(dataRow[k] - clusterRows[j][k]*scaleCluster + subtractCenter, 2);
				} 
				if (dist < mindist) {
					mindist = dist;
					clusterIndex_min = j;
				}
			}
			if (printout && i % 10000 == 0) {
				ps.println("pixel No. " + i + ": mindist = " + Math.sqrt(mindist));
			}
			if (ind != null) clusterIndex_min = clusterInd[clusterIndex_min];  // transform to internal cluster index, e.g. in case of multiple minima
			if (index_ref_count[clusterIndex_min] >= index_ref[clusterIndex_min].length-1) {
				index_ref[clusterIndex_min].redim(2*index_ref[clusterIndex_min].length);  // enlarge array
			}
			index_ref[clusterIndex_min].set(index_ref_count[clusterIndex_min]++, i);
		}
	
		for (int i=0; i < index_ref.length; i++) {
			index_ref[i].redim(index_ref_count[i]);
		}
		
		return new Object[] {index_ref, clusterStart};
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (coordinates x variables)
	 * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClustering(float[][] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// f[i] holds, for each coordinate, the index that xUnique.getUniqueInd assigned to its
		// value of variable i.
		int[][] f = new int[data[0].length][];
		for (int i=0; i < data[0].length; i++) {
			float[] _data = new float[data.length];
			for (int j=0; j < data.length; j++) _data[j] = data[j][i];
			Object[] unique_i = xUnique.getUniqueInd(_data);
			float[] uValues = (float[]) unique_i[0];
			f[i] = (int[]) unique_i[1];
			// The largest unique-value count over all variables becomes one common radix for the
			// combined code below.
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		int[] clustering = new int[data.length];
		for (int i=0; i < data[0].length; i++) {
			// Multiplying before adding gives the first variable the weight maxIndFactors rather
			// than 1, so each code is the sum of f[i][j]*maxIndFactors^(i+1). Example with
			// maxIndFactors 3 and factors (2, 1): 2*3 + 1*9 = 15. Combinations get distinct codes
			// while every factor is below maxIndFactors. Once maxIndFactors to the power of the
			// variable count passes Integer.MAX_VALUE, the int product wraps and codes may
			// coincide.
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data[0].length at last)
			for(int j=0; j < data.length; j++) {
				clustering[j] += f[i][j]*clusterCount;
			}
		}
		
		return transformToIndices(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (variables x coordinates)
	 * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClustering2(float[][] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// Same encoding as noClustering, with one array per variable, so f is indexed by
		// data.length.
		int[][] f = new int[data.length][];
		for (int i=0; i < data.length; i++) {
			float[] _data = new float[data[i].length];
			for (int j=0; j < data[i].length; j++) _data[j] = data[i][j];
			Object[] unique_i = xUnique.getUniqueInd(_data);
			float[] uValues = (float[]) unique_i[0];
			f[i] = (int[]) unique_i[1];
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		int[] clustering = new int[data[0].length];
		for (int i=0; i < data.length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data.length at last)
			for(int j=0; j < data[i].length; j++) {
				clustering[j] += f[i][j]*clusterCount;
			}
		}
		
		return transformToIndices(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (coordinates x variables)
	 * @return Object[2]: xBigArrLong[] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClusteringB(xBigArrFloat2 data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// The variable count is taken from the first row, so all rows must be at least that long.
		xBigArrInt[] f = new xBigArrInt[data.get(0l).length];
		for (int i=0; i < data.get(0l).length; i++) {
			xBigArrFloat _data = new xBigArrFloat(data.length);
			for (long j=0; j < data.length; j++) _data.set(j, data.get(j,i));
			Object[] unique_i = xUnique.getUniqueInd(_data.get());
			float[] uValues = (float[]) unique_i[0];
			// The blocked call returns int[][] indices, which are wrapped into an xBigArrInt so
			// they can be read by long position.
			f[i] = new xBigArrInt((int[][]) unique_i[1]);
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		xBigArrInt clustering = new xBigArrInt(data.length);
		for (int i=0; i < data.get(0l).length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data[0].length at last)
			for(long j=0; j < data.length; j++) {
				clustering.set(j, clustering.get(j) + f[i].get(j)*clusterCount);
			}
		}
		
		return transformToIndicesB(clustering);
	}
	
	/**
	 * to avoid a crash when no clustering parameter is given but image can not be visualized with all data points
	 * @param data input data (variables x coordinates)
	 * @return Object[2]: xBigArrLong[] indices of the coordinates for each cluster; int[] unique cluster codes
	 */
	public static Object[] noClusteringB2(xBigArrFloat[] data) {		
		// determine the number of unique values for each variable
		int maxIndFactors = 0;
		// Same encoding as noClusteringB, with one xBigArrFloat per variable.
		xBigArrInt[] f = new xBigArrInt[data.length];
		for (int i=0; i < data.length; i++) {
			Object[] unique_i = xUnique.getUniqueInd(data[i].get());
			float[] uValues = (float[]) unique_i[0];
			f[i] = new xBigArrInt((int[][]) unique_i[1]);
			maxIndFactors = (uValues.length>maxIndFactors ? uValues.length : maxIndFactors);
		}
			
		// remake clusters: each unique combination of variable gets one cluster
		int clusterCount = 1;
		xBigArrInt clustering = new xBigArrInt(data[0].length);
		for (int i=0; i < data.length; i++) {
			clusterCount *= maxIndFactors;  // clusterCount = maxIndFactors^(i+1) (=maxIndFactors^data.length at last)
			for(long j=0; j < data[i].length; j++) {
				clustering.set(j, clustering.get(j) + f[i].get(j)*clusterCount);
			}
		}
		
		return transformToIndicesB(clustering);
	}

	/**
	 * Groups positions by code: index[i] lists, in ascending order, every position whose unique
	 * index is i. Example: if {7,3,7} yields unique codes {3,7}, index is {{1},{0,2}}. Each unique
	 * code scans all positions, so time grows with codes times positions.
	 */
	public static Object[] transformToIndices(int[] clustering) {
		Object[] unique_obj = xUnique.getUniqueInd(clustering);
		int[] uClustering = (int[]) unique_obj[0];
		int[] cInd = (int[]) unique_obj[1];
		int[][] index = new int[uClustering.length][];
		for (int i=0; i < uClustering.length; i++) {
			// Sized for the case where every position has this code, then cut to iIndCount.
			index[i] = new int[cInd.length];
			int iIndCount = 0;
			for (int j=0; j < cInd.length; j++) {
				if (cInd[j] == i) index[i][iIndCount++] = j;
			}
			int[] indTmp = new int[iIndCount];
			System.arraycopy(index[i], 0, indTmp, 0, iIndCount);
			index[i] = indTmp;
		}
	
		return new Object[] {index, uClustering};
	}
	
	/**
	 * Long-indexed counterpart of transformToIndices; the index lists are xBigArrLong and the
	 * codes stay int.
	 */
	public static Object[] transformToIndicesB(xBigArrInt clustering) {
		Object[] unique_obj = xUnique.getUniqueInd(clustering.get());
		int[] uClustering = (int[]) unique_obj[0];
		xBigArrInt cInd = new xBigArrInt((int[][]) unique_obj[1]);
		xBigArrLong[] index = new xBigArrLong[uClustering.length];
		for (int i=0; i < uClustering.length; i++) {
			// Sized to all positions, then redimensioned to iIndCount.
			index[i] = new xBigArrLong(cInd.length);
			long iIndCount = 0;
			for (long j=0; j < cInd.length; j++) {
				if (cInd.get(j) == i) index[i].set(iIndCount++, j);
			}
			index[i].redim(iIndCount);
		}
	
		return new Object[] {index, uClustering};
	}
	//--------------------------------------------------------------------------------------------------------------------

    /*******************************************************************************************************************
     * read a predefined clustering volume (directory) or image (file)
     * 
     * @param file String, name of the cluster volume directory or image file
     * @param mask boolean[]: if not null, only the coordinates marked true are kept
     * @param size int[3]: to test whether the size equals the size of the toMap volumes
     * @return Object[2]: int[][] indices of the coordinates for each cluster; int[] unique cluster values
     * 
     ********************************************************************************************************************/
	public static Object[] clusterFromFiles(String file, boolean[] mask, int[] size) {
		int[] image3d = null;
		// A directory is read as a volume and checked against all three sizes. Anything else is
		// read as a single image, which only matches maps with one slice (size[2] == 1). A null
		// size skips both checks.
		if (new File(file).isDirectory()) {
			Object[] clusterVol = xImageVolIO.readVolX(file);
			if (clusterVol[0] instanceof int[]) {
				image3d = (int[]) clusterVol[0];
			} else if (clusterVol[0] instanceof float[]) {
				// Float values are converted to int codes, so values that convert to the same int
				// share a cluster.
				image3d = xConvertArr.arr2int((float[]) clusterVol[0]);
			}
			int x = ((int[]) clusterVol[1])[0];
			int y = ((int[]) clusterVol[1])[1];
			int z = ((int[]) clusterVol[1])[2];
			if (size != null && (x !=  size[0] || y != size[1] || z != size[2])) {
				throw new IllegalArgumentException(
						"******** Error clustering: predefined cluster volume with other size ("+x+", "+y+", "+z+") "
						+"than maps ("+size[0]+", "+size[1]+", "+size[2]+")********");
			}
		} else {
			Object[] clusterImage = xImageVolIO.readImaX(file);
			if (clusterImage[0] instanceof int[]) {
				image3d = (int[]) clusterImage[0];
			} else if (clusterImage[0] instanceof float[]) {
				image3d = xConvertArr.arr2int((float[]) clusterImage[0]);
			}
			int x = ((int[]) clusterImage[1])[0];
			int y = ((int[]) clusterImage[1])[1];
			int z = ((int[]) clusterImage[2])[1];
			if (size != null && (x !=  size[0] || y != size[1] || 1 != size[2])) {
				throw new IllegalArgumentException(
						"******** Error clustering: predefined cluster image \""+file+"\" with other size"
						+" ("+x+", "+y+") "
						+"than maps ("+size[0]+", "+size[1]+")********");
			}
		}
		
		// mask data if necessary
		if (mask != null) {
			// The mask must have one entry per voxel. Kept values stay in voxel order, so the
			// returned indices count positions among the masked coordinates, not voxels.
			if (mask.length != image3d.length) 
				throw new IllegalArgumentException("******** Error clustering: mask "+mask.length+"has not "
						+"the same length as images "+image3d.length+" ********");
			int[] data_masked = new int[image3d.length];
			int k = 0;
			for (int i=0; i < mask.length; i++) {
				if (mask[i]) data_masked[k++] = image3d[i];
			}
			image3d = new int[k];
			for (int i=0; i < image3d.length; i++) image3d[i] = data_masked[i];
		}
		
		return transformToIndices(image3d);
	}
}
