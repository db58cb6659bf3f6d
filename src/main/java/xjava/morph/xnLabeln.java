package xjava.morph;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Labels the particles of an image or volume given as a linear buffer (index x + mx*(y + my*z)):
 * a particle is a connected set of pixels / voxels of one value other than the background.
 */
public class xnLabeln {

    // ___________________________________________________________________
    /**
     * Labels the particles of a 2D image.
     *
     * @param mx           Image size in x direction.
     * @param my           Image size in y direction.
     * @param buf          Image buffer.
     * @param background   Background value; its pixels belong to no particle.
     * @param connectivity 4 (edge neighbours) or 8 (edge and corner neighbours).
     * @param verbose      Print the number of particles?
     *
     * @return One array of pixel indices (ascending) per particle, in the order of their first pixel.
     */
    public static int[][]  labelnBuf(int mx, int my, int[] buf, int background, int connectivity, boolean verbose){
        // With mz = 1 every z neighbour falls outside the volume, so 6 leaves the 4 edge
        // neighbours and 26 leaves the 8. Any value other than 4 gives 8.
        return labelnBuf(mx, my, 1, buf, background, connectivity == 4 ? 6 : 26, verbose);
    }


    // ___________________________________________________________________
    /**
     * Labels the particles of a volume.
     *
     * @param mx           Volume size in x direction.
     * @param my           Volume size in y direction.
     * @param mz           Volume size in z direction.
     * @param buf          Volume buffer.
     * @param background   Background value; its voxels belong to no particle.
     * @param connectivity 6 (face neighbours), 18 (face and edge neighbours) or 26 (all neighbours).
     * @param verbose      Print the number of particles?
     *
     * @return One array of voxel indices (ascending) per particle, in the order of their first voxel.
     */
    public static int[][]  labelnBuf(int mx, int my, int mz, int[] buf, int background, int connectivity, boolean verbose){

        // neighbours whose offsets add up to at most maxSteps in absolute value
        int maxSteps = (connectivity == 6) ? 1 : ((connectivity == 18) ? 2 : 3);

        // Holds only while mx*my*mz fits an int; buf must have at least n values.
        int n = mx * my * mz;
        boolean[] done = new boolean[n];
        // A queue of n entries always suffices, because each index is marked done when it is
        // queued and so enters the queue at most once.
        int[] queue = new int[n];
        // Starts with room for 16 particles and is doubled when full.
        int[][] particles = new int[16][];
        int nOfParticles = 0;

        for (int start=0; start<n; start++){
            // start is the first unvisited index of its particle, so particles come out ordered by
            // their lowest index.
            if (done[start] || buf[start] == background){
                continue;
            }
            // collect the particle of start breadth first
            int value = buf[start];
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            // Marking on enqueue rather than on dequeue keeps duplicates out of the queue.
            done[start] = true;
            while (head < tail){
                int cur = queue[head++];
                // Inverse of x + mx*(y + my*z). With mx = 4 and my = 3, cur = 17 gives x = 1, y =
                // 4 % 3 = 1, z = 17 / 12 = 1.
                int x = cur % mx;
                int y = (cur / mx) % my;
                int z = cur / (mx * my);
                for (int dz=-1; dz<=1; dz++){
                    for (int dy=-1; dy<=1; dy++){
                        for (int dx=-1; dx<=1; dx++){
                            // steps counts the axes that change: 1 for a face, 2 for an edge, 3
                            // for a corner neighbour. maxSteps 1, 2 and 3 therefore give 6, 18 and
                            // 26 neighbours.
                            int steps = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                            if (steps == 0 || steps > maxSteps){
                                continue;
                            }
                            int nx = x + dx;
                            int ny = y + dy;
                            int nz = z + dz;
                            if (nx < 0 || nx >= mx || ny < 0 || ny >= my || nz < 0 || nz >= mz){
                                continue;
                            }
                            int next = nx + mx * (ny + my * nz);
                            // The neighbour must have the start's value. Touching regions of two
                            // different non-background values become separate particles.
                            if (!done[next] && buf[next] == value){
                                done[next] = true;
                                queue[tail++] = next;
                            }
                        }
                    }
                }
            }
            // The queue holds the particle in breadth-first order, so it is copied and then sorted
            // ascending.
            int[] particle = Arrays.copyOf(queue, tail);
            Arrays.sort(particle);
            if (nOfParticles == particles.length){
                // nOfParticles is at least 16 here, so doubling always grows the array.
                particles = Arrays.copyOf(particles, 2 * nOfParticles);
            }
            particles[nOfParticles++] = particle;
        }

        if (verbose){
            System.out.println("xnLabeln: " + nOfParticles + " particles");
        }
        // Trimmed to the particles found; this is an empty array when every value is background.
        return Arrays.copyOf(particles, nOfParticles);
    }


    // ___________________________________________________________________
    /**
     * Groups the pixel / voxel indices of an already labeled buffer by their value.
     *
     * @param buf      Labeled buffer.
     * @param excluded Values that belong to no group (e.g. the background).
     *
     * @return One array of indices (ascending) per value, in ascending order of the values.
     */
    public static int[][]  mask2buf(int[] buf, int[] excluded){

        // number of pixels of each value
        TreeMap<Integer, int[]> counts = new TreeMap<Integer, int[]>();
        // TreeMap keeps the values ascending, which makes the group numbers follow the value
        // order.
        for (int i=0; i<buf.length; i++){
            int[] count = counts.get(buf[i]);
            if (count == null){
                counts.put(buf[i], new int[] { 1 });
            } else {
                count[0]++;
            }
        }
        // Excluded values that never occur in buf are simply not present, so removing them does
        // nothing.
        for (int i=0; i<excluded.length; i++){
            counts.remove(excluded[i]);
        }

        // group number of each value
        TreeMap<Integer, Integer> groups = new TreeMap<Integer, Integer>();
        int[][] result = new int[counts.size()][];
        for (Integer value : counts.keySet()){
            // groups.size() before the put is the next free group number. For values {0, 3, 7}
            // with 0 excluded, 3 becomes group 0 and 7 becomes group 1.
            result[groups.size()] = new int[counts.get(value)[0]];
            groups.put(value, groups.size());
        }

        int[] filled = new int[result.length];
        // Scanning i upward fills each group in ascending index order, and exactly to the size
        // counted above.
        for (int i=0; i<buf.length; i++){
            Integer group = groups.get(buf[i]);
            if (group != null){
                result[group][filled[group]++] = i;
            }
        }
        return result;
    }
}
