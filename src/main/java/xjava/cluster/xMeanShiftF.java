package xjava.cluster;

import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrLong;

/**
 * Mean shift clustering of float coordinates given as [point][dimension], done by the float
 * overload of <CODE>xMeanShiftB</CODE>.
 *
 * @see xMeanShiftB
 */
public class xMeanShiftF extends xMeanShiftB {

   /** meanShiftClusterPercent
   *  run mean shift clustering on a specified coordinate set and bandwidth parameter,
   *  updating the field 'percent' with the progress
   *  @param c     coordinates [point][dimension]
   *  @param h     bandwidth parameter
   *  @param rn    random number seed
   *  @return      Object[] array holding clusterCenters,  
   *  clusterLabels (xBigArrInt) and clusterMembers (int[][])
   */
   public Object[] meanShiftClusterPercent(float[][] c, double h, long rn) {
	   // Slot 2 of the big-array result holds xBigArrLong[] member lists; only that slot is
	   // converted and replaced by int[][].
	   Object[] ores = meanShiftClusterPercent(new xBigArrFloat2(c), h, rn);
	   xBigArrLong[] members = (xBigArrLong[]) ores[2];
	   int[][] clusterMembers = new int[members.length][];
	   for(int i1=0; i1<members.length; i1++) {
		   // The casts presume that member counts and point indices fit into an int, as a plain
		   // array requires.
		   clusterMembers[i1] = new int[(int) members[i1].length];
		   for(int i0=0; i0<clusterMembers[i1].length; i0++) {
			   clusterMembers[i1][i0] = (int) members[i1].get(i0);
		   }
	   }
	   ores[2] = clusterMembers;
	   return ores;
   }
}
