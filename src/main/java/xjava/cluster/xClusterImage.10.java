package xjava.cluster;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xConvertArr;
import xjava.utilities.xStatistics;

public class xClusterImage  implements KMeansListener, KMeansListenerB {


	/** Klassifiziere Bild aus file-Name */
	public static Object[] clusterFromFiles(String sFileName, boolean[][] aMask, int[] aBildDim){
		// A directory is read as a volume, one row per slice; any other path is read as a single
		// 2D image.
		if(new File(sFileName).isDirectory()){
			Object[] oGet = xImageVolIO.nreadVolX(sFileName);
			int[][] iObj = null;
			xBigArrInt xba = null;
	        // Only int and float data are converted; any other type leaves iObj null and the mask
	        // check below fails on it.
	        if(oGet[0] instanceof int[][]){
	        	iObj  = (int[][]) oGet[0];
	        }else if(oGet[0] instanceof float[][]){
	        	iObj = xConvertArr.arr22int((float[][])oGet[0]);
	        }
	        // The header in oGet[1] gives the size as x, y, z.
	        int iLenX = ((int[])oGet[1])[0];
	        int iLenY = ((int[])oGet[1])[1];
	        int iLenZ = ((int[])oGet[1])[2];
	        
	        // Passen Dimensionen der File zusammen?
	        if(aBildDim != null){
				// The cluster volume has to match the map size exactly in all three axes.
				if (iLenX != aBildDim[0] || iLenY != aBildDim[1]	|| iLenZ != aBildDim[2]){
					throw new IllegalArgumentException("******** Error clustering: predefined cluster volume with other size"  
							+ " (" + iLenX + ", " + iLenY +  ", " + iLenZ+ ") than maps" 
							+ " (" + aBildDim[0] + ", " + aBildDim[1] +  ", " + aBildDim[2] + ")"
							+ "********");  
				}        	
	        }
	        
	        // Wenn Maske benutzt wird, dann reduziere Daten um gemaskte Bildpunkte
	        if (aMask != null && (aMask.length==0 || aMask[0] != null) ){
			    // check dimension of mask
				if(aMask.length != iObj.length || (aMask.length>0 && aMask[0].length != iObj[0].length)  ){
					// The two messages differ only because aMask[0] cannot be read when the mask
					// has no rows.
					if(aMask.length>0){
						throw new IllegalArgumentException(	"******** Error clustering: mask (" + aMask.length + ", " + aMask[0].length 
								+ ") has not " + "the same length as images (" 
								+ iObj.length + ", " + iObj[0].length + ") ********"  );
					}else{
						throw new IllegalArgumentException("******** Error clustering: mask "	+ aMask.length 
								+ " has " + "not the same length as images " + iObj.length + " ********");  
					}
				}
		        // Große Volumenmatrix verkleinern 
				xba = new xBigArrInt((long) iObj.length * iObj[0].length);
				long zi = 0; 
				// Keeps voxels row by row in mask order, so index zi in the reduced array is the
				// running count of true entries before it; for example, a 2x2 mask
				// {true,false},{false,true} keeps iObj[0][0] as 0 and iObj[1][1] as 1.
				for(int k=0; k<aMask.length;k++)for(int m=0; m<aMask[k].length;m++){
					if(aMask[k][m] == true)xba.set(zi++, iObj[k][m]);				
				}
				// Trims the array to the number of kept voxels, so later code sees only masked
				// data.
				xba.redim(zi);
	        }
	        
	        // xba is set only inside the mask branch, so a null or unusable mask passes null here.
	        return xClusterImageF.transformToIndicesB(xba);
						
		}else{
			int[] iImages = null;
			
			Object[] oGet = xImageVolIO.readImaX(sFileName);
	        if(oGet[0] instanceof int[]){
	        	iImages = (int[]) oGet[0];
	        }else if(oGet[0] instanceof float[]){
	        	iImages = xConvertArr.arr2int((int[]) oGet[0]);
	        }
	        int iLenX = ((int[])oGet[1])[0];
	        int iLenY = ((int[])oGet[1])[1];
	        // The depth comes from the second header entry, oGet[2], not oGet[1] as in the
	        // directory branch; the dimension check below compares the file against a depth of
	        // exactly 1.
	        int iLenZ = ((int[])oGet[2])[1];
	        
	        // Passen Dimensionen der File zusammen?
	        if(aBildDim != null){
				if (iLenX != aBildDim[0] || iLenY != aBildDim[1]	|| 1 != aBildDim[2]){
					throw new IllegalArgumentException("******** Error clustering: predefined cluster image \"" + sFileName + "\" with other size" 
							+ " (" + iLenX + ", " + iLenY + ") than " + "maps" 
							+ " (" + aBildDim[0] + ", " + aBildDim[1] + ")" + "********");  
				}        	
	        }
	        
	        // Wenn Maske benutzt wird, dann reduziere Daten um gemaskte Bildpunkte
	        if (aMask != null){
			    // check dimension of mask 
				if (aMask.length != iImages.length){ 
					throw new IllegalArgumentException("******** Error clustering: mask "	+ aMask.length 
							+ "has " + "not the same length as " + "images " + iImages.length + " ********");  
				}
		        // Große Volumenmatrix verkleinern 
				int[] iImages2ImagesRed = new int[iImages.length];
				int nImagesRed = 0;
				// Only the first mask row is read, so a 2D image mask is expected as a single row
				// whose length matches the pixel count; the outer length check tests aMask.length
				// against iImages.length, not this row.
				for(int i=0; i<aMask[0].length; i++){
					if(aMask[0][i] == true){
						iImages2ImagesRed[nImagesRed] = iImages[i];
						nImagesRed++;
					}
	
				}
				// Shrinks to the kept pixels in mask order; with an all-false mask row the result
				// is empty and still goes to transformToIndicesB.
				iImages = new int[nImagesRed]; // iImages natürlich verkleinern
				for(int i=0; i<iImages.length; i++) iImages[i] = iImages2ImagesRed[i];
				
		        
	        }

	        return xClusterImageF.transformToIndicesB(new xBigArrInt(iImages));
		}
		
				
	}

	/** Berechnet die Mittelwerte der Gruppen und bestimmt die beiden naechsten Clusters 
	 * von jedem Cluster. Berechnet auch Farbe jedes Clusters.
	 *
	 * @param aObj      - 2 Dimensionale Matrix, auf der die Berechnung gemacht wird
	 * @param bTransposeaObj - Beeinflusst aObj; aObj ist transponiert.
	 * @param iGroups   - Array mit Clusterzugehoerigkeit.
	 * @param iFeatures - Anzahl Features; nur bei 4 werden die Farben berechnet
	 * @param nFeaturesOffset - Index des ersten Farb-Features (Rot) in aObj
	 * @param bCalcColorGroups - Flag. Wenn true werden auch die Farben berechnet.
	 * @param iBildDim - Bilddimensionen (x, y, z), oder null
	 * @param dRatioSurface1 - Surface Ratios; wenn null, werden sie fuer alle Cluster berechnet, sonst nur fuer den letzten
	 *
	 * Liefert ein Object []  mit folgendem Inhalt zurueck.: 
	 * Vektoren (Laenge = Anzahl Cluster) mit:
	 * 0. Mittelwerte aller Features, 
	 * 1. Standard Deviation aller Features, 
	 * 2. kuerzeste Distanz der Mittelwerte,
	 * 3. Index des Clusters mit kuerzester Distanz, 
	 * 4. kuerzester Abstand zwischen homogenen Features Bilder (Intensitaetwerte- nicht Distanzen !)
	 * 5. Indixces der Cluster mit kuerzester Distanz in den Homogenen Features Images,
	 * 6. Feature Nummer im Feauture Array, wird nur bei minimal homogeniem Feature verwendet!
	 * 7. Farbe aller Cluster
	 * 8. Groesse aller Cluster
	 * 9. Surface Ratio jedes Clusters
	 * 10. Groups aller Cluster
	 */
	public static Object[] calcMinDeviations(double[][] aObj, boolean bTransposeaObj, int[][] iGroups, int iFeatures, int nFeaturesOffset, 
			boolean bCalcColorGroups, int[] iBildDim, double[] dRatioSurface1){
		// With bTransposeaObj, aObj is indexed [feature][object]; otherwise it is
		// [object][feature] and the feature count is the row length of aObj[0], which needs at
		// least one row.
		int M = aObj.length;		// Anzahl Objekte in aObj == Anzahl Feature
		if(! bTransposeaObj) M = aObj[0].length;
		int N = iGroups.length;
		double [][] dMeanFeaturePerCluster  	= new double[N][M];
		double [][] dStandardDevPerFeature  	= new double[N][M];		
		double [] dShortestDistM = new double[N];
		// Starts at MAX_VALUE so the first other cluster always replaces it; with N == 1 it stays
		// at MAX_VALUE and the index stays 0.
		Arrays.fill(dShortestDistM, Double.MAX_VALUE);
		int [] iShortestDist_i = new int[N];
		double [] dHomFeatDistM = new double[N];
        Arrays.fill(dHomFeatDistM, Double.MAX_VALUE);
        int [] iHomFeatDist_i = new int[N];
        int [] iMinHomFeature_FeatureNumber = new int [N];
        int [] iClusterColorsRGB;
        int [] iGroupSize 			= new int[N];
		
		// Bestimme Mittelwert und Standard Derivation pro Gruppe
		if(!bTransposeaObj){
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				int[] iGroup_K = iGroups[i];
				double[] dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					// A fresh buffer for each feature holds this cluster's values for that feature
					// alone, so each mean and deviation covers one feature within one cluster.
					dMsg_K 	= new double[iGroup_K.length];							
					for(int k=0; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K[k] += aObj[iGroup_K[k]][h];
					}
					// An empty group gives a zero-length buffer here, and the result then depends
					// on how xStatistics handles no values.
					double [] dMeanStdDev = xStatistics.meanStdDev(dMsg_K);
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}else{	
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				int[] iGroup_K = iGroups[i];
				double[] dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new double[iGroup_K.length];							
					for(int k=0; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K[k] += aObj[h][iGroup_K[k]];
					}
					double [] dMeanStdDev = xStatistics.meanStdDev(dMsg_K);
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}
			
		// Bestimme den kleinsten Abstand zweier cluster, oder den grossten identischen Wert
		for(int i=0; i<N; i++){
			double [] dDist = new double[N];				// dDist[x] = Distanz zwischen Cluster i und Cluster x
			double [] dHomFeatDist = new double[N];	
	        double dDist_Pow1=0;
			int [] iMinHomFeature_FtNm = new int [N];
			
			for(int j=0; j<N; j++){						// wiederhole das Gleiche fuer jeden Cluster
				for(int k=0; k<dMeanFeaturePerCluster[i].length; k++){		// summiere alle quadrierte, gerichtete Komponenten auf
					dDist_Pow1 = dMeanFeaturePerCluster[i][k] - dMeanFeaturePerCluster[j][k];			
					// Squared differences are summed over all features; the root below gives the
					// Euclidean distance, e.g. means (0,0) and (3,4) give 5.
					dDist[j]	+= (Math.pow(dDist_Pow1,2));
					
					// Bestimme nebenbei, zwischen welchen beiden Clustern es am meisten homogene Mittelwerte pro Feature gibt 
					if(i != j && Math.abs(dDist_Pow1) > dHomFeatDist[j]){
						dHomFeatDist[j] = Math.abs(dDist_Pow1);
						iMinHomFeature_FtNm[j] = k;
					}
				}
				dDist[j] = (Math.sqrt(dDist[j]));					// Distanz zum Cluster i
			}	
		
			// Finde kuerzesten Abstand z. Clustern und gemeinsam homogensten Feature
			for(int k=0; k<N; k++){
				// Kuerzeste Distanz
				if(i!=k && dDist[k] < dShortestDistM[i]){
					dShortestDistM[i] = dDist[k]; 
					iShortestDist_i[i] = k;		
				}
				// Homogenstes Feature
				if(i!=k && dHomFeatDist[k] < dHomFeatDistM[i]){
					dHomFeatDistM[i] = dHomFeatDist[k]; 
					iHomFeatDist_i[i] = k;	
					iMinHomFeature_FeatureNumber[i] = iMinHomFeature_FtNm[k];
				}
			}	
		}

		// Bestimme Farbe eines Clusters 
		int kLen = iGroups.length;
		// Colors are worked out only for exactly four features; the three channels from
		// nFeaturesOffset are read as red, green and blue, and the fourth is left out.
		if (bCalcColorGroups && iFeatures == 4){
			iClusterColorsRGB 	= new int[N];
			// Berechne nur Clusterfarbe von Rot, Gruen und Blau, nicht Alpha 
						
			int n = kLen;
			if(! bTransposeaObj){
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					int [] iGroup = iGroups[i];
					float [] f0 = new float[iGroup.length];
					float [] f1 = new float[iGroup.length];
					float [] f2 = new float[iGroup.length];
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(int k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						// Values are cut to int before averaging, and the averages are cut again
						// for Color, which throws if a mean falls outside 0 to 255.
						f0[k] += (int) aObj[iGroup[k]][nFeaturesOffset+0];				
						f1[k] += (int) aObj[iGroup[k]][nFeaturesOffset+1];			
						f2[k] += (int) aObj[iGroup[k]][nFeaturesOffset+2];				
					}
					double[] dAvg0 = xStatistics.meanStdDev(f0);
					double[] dAvg1 = xStatistics.meanStdDev(f1);
					double[] dAvg2 = xStatistics.meanStdDev(f2);
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}
			}else{
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					int [] iGroup = iGroups[i];
					float [] f0 = new float[iGroup.length];
					float [] f1 = new float[iGroup.length];
					float [] f2 = new float[iGroup.length];
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(int k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						f0[k] += (int) aObj[nFeaturesOffset+0][iGroup[k]];				
						f1[k] += (int) aObj[nFeaturesOffset+1][iGroup[k]];			
						f2[k] += (int) aObj[nFeaturesOffset+2][iGroup[k]];				
					}
					double[] dAvg0 = xStatistics.meanStdDev(f0);
					double[] dAvg1 = xStatistics.meanStdDev(f1);
					double[] dAvg2 = xStatistics.meanStdDev(f2);
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}				
			}
		}else{	// wenn gar keine Farben ausgelesen werden koennen - oder sollen
			iClusterColorsRGB = null;
		}
		
		for(int i=0; i<N; i++){
			iGroupSize[i]= iGroups[i].length;
		}
			
		
		// Berechne surface Ratios for each Cluster
		int iStart_K = kLen-1; int iEnd_K = kLen-1;
		if(iBildDim != null){
		
			if(dRatioSurface1 == null){
				iStart_K = 0; iEnd_K = kLen-1;
				dRatioSurface1 = new double[kLen];
			}
			
			for(int k=iStart_K; k<=iEnd_K; k++){
					
				// Each entry of iGroups is taken as a flat voxel index into the x*y*z grid, so it
				// has to be below that product.
				boolean [] p = new boolean[iBildDim[0]*iBildDim[1]*iBildDim[2]];
				int [] iGroup = iGroups[k];
				for(int i=0; i<iGroup.length; i++){				
					p[iGroup[i]] = true;
				}
				// Each cluster is marked in its own fresh mask, so the ratio depends on that
				// cluster alone.
				dRatioSurface1[k] = ratioSurface(iBildDim[0],iBildDim[1],iBildDim[2], p);
			}
		}

		// Callers read results by position, so the order of this array must not change.
		Object[] oRet = new Object[]{		dMeanFeaturePerCluster, 		// 0 Vektoren mit Mittelwerte pro feature pro cluster 
				dStandardDevPerFeature,			// 1 dStandardDevPerFeature.
				dShortestDistM, 				// 2 kuerzesten Abstand zu anderen Clustern
				iShortestDist_i,				// 3 Cluster Index mit kuerzestem Abstand
				dHomFeatDistM,					// 4 minimaler Abstand der homogensten feautures
				iHomFeatDist_i,					// 5 Cluster Index mit minimalem Abstand in den homogensten features
				iMinHomFeature_FeatureNumber, 	// 6 Feature Nummer im Feauture Array, wird nur bei minimal homogen Feature verwendet!
				iClusterColorsRGB,				// 7 Color jeder Klasse
				iGroupSize,						// 8 Gruppengroesse
				dRatioSurface1,					// 9 dRatioSurface1, wenn iBildDim != null
				iGroups							// 10 iGroups
		}; 
		return oRet;
		
	}
	

	/** Berechnet die Mittelwerte der Gruppen und bestimmt die beiden naechsten Clusters 
	 * von jedem Cluster. Berechnet auch Farbe jedes Clusters.
	 *
	 * @param aObj      - 2 Dimensionale Grosse Matrix (xBigArrDouble2 oder xBigArrDouble[]), auf der die Berechnung gemacht wird
	 * @param bTransposeaObj - Beeinflusst aObj; aObj ist transponiert.
	 * @param iGroups   - xBigArrLong Array mit Clusterzugehoerigkeit.
	 * @param iFeatures - Anzahl Features; nur bei 4 werden die Farben berechnet
	 * @param nFeaturesOffset - Index des ersten Farb-Features (Rot) in aObj
	 * @param bCalcColorGroups - Flag. Wenn true werden auch die Farben berechnet.
	 * @param iBildDim - Bilddimensionen (x, y, z), oder null
	 * @param dRatioSurface - Surface Ratios; wenn null, werden sie fuer alle Cluster berechnet, sonst nur fuer den letzten
	 *
	 * Liefert ein Object []  mit folgendem Inhalt zurueck.: 
	 * Vektoren (Laenge = Anzahl Cluster) mit:
	 * 0. Mittelwerte aller Features, 
	 * 1. Standard Deviation aller Features, 
	 * 2. kuerzeste Distanz der Mittelwerte,
	 * 3. Index des Clusters mit kuerzester Distanz, 
	 * 4. kuerzester Abstand zwischen homogenen Features Bilder (Intensitaetwerte- nicht Distanzen !)
	 * 5. Indixces der Cluster mit kuerzester Distanz in den Homogenen Features Images,
	 * 6. Feature Nummer im Feauture Array, wird nur bei minimal homogeniem Feature verwendet!
	 * 7. Farbe aller Cluster
	 * 8. Groesse aller Cluster
	 * 9. Surface Ratio jedes Clusters
	 * 10. Groups aller Cluster
	 */
	public static Object[] calcMinDeviationsB(Object aObj, boolean bTransposeaObj, xBigArrLong[] iGroups, int iFeatures, int nFeaturesOffset, 
			boolean bCalcColorGroups, int[] iBildDim, double[] dRatioSurface){
		xBigArrDouble2 yDouble = null;
		xBigArrDouble[] x22Obj = null;
		if(aObj instanceof xBigArrDouble2) 
			yDouble = (xBigArrDouble2) aObj;
		else if(aObj instanceof xBigArrDouble[]) 
			x22Obj = (xBigArrDouble[]) aObj;
		int M;		// Anzahl Objekte in aObj == Anzahl Feature
		// yDouble is set only when aObj is an xBigArrDouble2, and x22Obj only when it is an
		// xBigArrDouble array; the flag has to agree with the type or the other is null here.
		if(! bTransposeaObj) M = yDouble.get(0L).length;
		else M = x22Obj.length;
		int N = iGroups.length;
		double [][] dMeanFeaturePerCluster  	= new double[N][M];
		double [][] dStandardDevPerFeature  	= new double[N][M];		
		double [] dShortestDistM = new double[N];
		Arrays.fill(dShortestDistM, Double.MAX_VALUE);
		int [] iShortestDist_i = new int[N];
		double [] dHomFeatDistM = new double[N];
        Arrays.fill(dHomFeatDistM, Double.MAX_VALUE);
        int [] iHomFeatDist_i = new int[N];
        int [] iMinHomFeature_FeatureNumber = new int [N];
        int [] iClusterColorsRGB;
        // Sizes are long here because big-array groups may hold more than an int range of members.
        long [] iGroupSize 			= new long[N];
		
		// Bestimme Mittelwert und Standard Derivation pro Gruppe
		if(!bTransposeaObj){
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				xBigArrLong iGroup_K = iGroups[i];
				xBigArrDouble dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new xBigArrDouble(iGroup_K.length);							
					for(long k=0L; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						// Rows are addressed by long object index; h stays an int feature index.
						dMsg_K.plusgleich(k, yDouble.get(iGroup_K.get(k), h));
					}
					double [] dMeanStdDev = dMsg_K.meanStdDev();
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}else{	
			for(int i=0; i<N; i++){				// fuer jede Gruppe
				xBigArrLong iGroup_K = iGroups[i];
				xBigArrDouble dMsg_K = null;
				double dTemp=0;
				for(int h=0; h<M; h++){						// fuer jedes Feature
					dMsg_K 	= new xBigArrDouble(iGroup_K.length);							
					for(long k=0L; k<iGroup_K.length; k++){	// fuer jedes Objekt/Bild/Image
						dMsg_K.plusgleich(k, x22Obj[h].get(iGroup_K.get(k)));
					}
					double [] dMeanStdDev = dMsg_K.meanStdDev();
					dMeanFeaturePerCluster[i][h] 	= dMeanStdDev[0];
					dStandardDevPerFeature[i][h] 	= dMeanStdDev[1];				
				}
			}
		}
			
		// Bestimme den kleinsten Abstand zweier cluster, oder den grossten identischen Wert
		for(int i=0; i<N; i++){
			double [] dDist = new double[N];				// dDist[x] = Distanz zwischen Cluster i und Cluster x
			double [] dHomFeatDist = new double[N];	
	        double dDist_Pow1=0;
			int [] iMinHomFeature_FtNm = new int [N];
			
			for(int j=0; j<N; j++){						// wiederhole das Gleiche fuer jeden Cluster
				for(int k=0; k<dMeanFeaturePerCluster[i].length; k++){		// summiere alle quadrierte, gerichtete Komponenten auf
					dDist_Pow1 = dMeanFeaturePerCluster[i][k] - dMeanFeaturePerCluster[j][k];			
					dDist[j]	+= (Math.pow(dDist_Pow1,2));
					
					// Bestimme nebenbei, zwischen welchen beiden Clustern es am meisten homogene Mittelwerte pro Feature gibt 
					if(i != j && Math.abs(dDist_Pow1) > dHomFeatDist[j]){
						dHomFeatDist[j] = Math.abs(dDist_Pow1);
						iMinHomFeature_FtNm[j] = k;
					}
				}
				dDist[j] = (Math.sqrt(dDist[j]));					// Distanz zum Cluster i
			}	
		
			// Finde kuerzesten Abstand z. Clustern und gemeinsam homogensten Feature
			for(int k=0; k<N; k++){
				// Kuerzeste Distanz
				if(i!=k && dDist[k] < dShortestDistM[i]){
					dShortestDistM[i] = dDist[k]; 
					iShortestDist_i[i] = k;		
				}
				// Homogenstes Feature
				if(i!=k && dHomFeatDist[k] < dHomFeatDistM[i]){
					dHomFeatDistM[i] = dHomFeatDist[k]; 
					iHomFeatDist_i[i] = k;	
					iMinHomFeature_FeatureNumber[i] = iMinHomFeature_FtNm[k];
				}
			}	
		}

		// Bestimme Farbe eines Clusters 
		int kLen = iGroups.length;
		if (bCalcColorGroups && iFeatures == 4){
			iClusterColorsRGB 	= new int[N];
			// Berechne nur Clusterfarbe von Rot, Gruen und Blau, nicht Alpha 
						
			int n = kLen;
			if(! bTransposeaObj){
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					xBigArrLong  iGroup = iGroups[i];
					xBigArrFloat f0 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f1 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f2 = new xBigArrFloat(iGroup.length);
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(long k=0; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						// Same cut to int and 0 to 255 limit for Color as in calcMinDeviations.
						f0.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+0));				
						f1.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+1));			
						f2.plusgleich(k, (int) yDouble.get(iGroup.get(k), nFeaturesOffset+2));				
					}
					double[] dAvg0 = f0.meanStdDev();
					double[] dAvg1 = f1.meanStdDev();
					double[] dAvg2 = f2.meanStdDev();
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}
			}else{
				for(int i=0; i<n; i++){						// fuer jeden Cluster i 
					xBigArrLong iGroup = iGroups[i];
					xBigArrFloat f0 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f1 = new xBigArrFloat(iGroup.length);
					xBigArrFloat f2 = new xBigArrFloat(iGroup.length);
										
					// Rot, Gruen und Blau Farbwerte in jeweilige Vektoren rein
					for(long k=0L; k<iGroup.length; k++){		// fuer jede Image in diesem Cluster			
						f0.plusgleich(k, (int) x22Obj[nFeaturesOffset+0].get(iGroup.get(k)));				
						f1.plusgleich(k, (int) x22Obj[nFeaturesOffset+1].get(iGroup.get(k)));			
						f2.plusgleich(k, (int) x22Obj[nFeaturesOffset+2].get(iGroup.get(k)));				
					}
					double[] dAvg0 = f0.meanStdDev();
					double[] dAvg1 = f1.meanStdDev();
					double[] dAvg2 = f2.meanStdDev();
					Color c = new Color((int)dAvg0[0], (int)dAvg1[0], (int)dAvg2[0]);
					iClusterColorsRGB[i] = c.getRGB();	// gebe die Farbe als int zurueck
				}				
			}
		}else{	// wenn gar keine Farben ausgelesen werden koennen - oder sollen
			iClusterColorsRGB = null;
		}
		
		for(int i=0; i<N; i++){
			iGroupSize[i]= iGroups[i].length;
		}
			
		
		// Berechne surface Ratios for each Cluster
		int iStart_K = kLen-1; int iEnd_K = kLen-1;
		if(iBildDim != null){
		
			if(dRatioSurface == null){
				iStart_K = 0; iEnd_K = kLen-1;
				dRatioSurface = new double[kLen];
			}
			
			for(int k=iStart_K; k<=iEnd_K; k++){
					
				// The product is cast to long before the multiply, so large volumes do not
				// overflow int, unlike the int-sized mask in calcMinDeviations.
				xBigArrBoolean p = new xBigArrBoolean((long) iBildDim[0]*iBildDim[1]*iBildDim[2]);
				xBigArrLong iGroup = iGroups[k];
				for(long i=0L; i<iGroup.length; i++){				
					p.set(iGroup.get(i), true);						
				}
				dRatioSurface[k] = ratioSurfaceB(iBildDim[0],iBildDim[1],iBildDim[2], p);
			}
		}

		// The index layout matches calcMinDeviations except that entry 8 is long[] and entry 10 is
		// xBigArrLong[].
		Object[] oRet = new Object[]{		dMeanFeaturePerCluster, 		// 0 Vektoren mit Mittelwerte pro feature pro cluster 
				dStandardDevPerFeature,			// 1 dStandardDevPerFeature.
				dShortestDistM, 				// 2 kuerzesten Abstand zu anderen Clustern
				iShortestDist_i,				// 3 Cluster Index mit kuerzestem Abstand
				dHomFeatDistM,					// 4 minimaler Abstand der homogensten feautures
				iHomFeatDist_i,					// 5 Cluster Index mit minimalem Abstand in den homogensten features
				iMinHomFeature_FeatureNumber, 	// 6 Feature Nummer im Feauture Array, wird nur bei minimal homogen Feature verwendet!
				iClusterColorsRGB,				// 7 Color jeder Klasse
				iGroupSize,						// 8 Gruppengroesse
				dRatioSurface,					// 9 dRatioSurface, wenn iBildDim != null
				iGroups							// 10 iGroups
		}; 
		return oRet;
		
	}


}
