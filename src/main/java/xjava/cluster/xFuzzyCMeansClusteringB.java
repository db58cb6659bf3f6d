/*
 * Fuzzy c-means clustering of image pixels or feature vectors: each constructor copies its input
 * into a points-by-bands double table. run, the thread body, starts from random normalised
 * memberships and alternates center and membership updates until the objective changes by less
 * than epsilon or maxIterations passes end. Results are then read from the membership table and
 * cluster centers by rank, meaning the cluster with a point's rank-th highest membership, as index
 * lists, data copies, images or validity indices. position counts work done inside the loops, so
 * another thread can poll getPosition against getSize. The query methods need run to have
 * finished, as membership, clusterCenters and aPixel are created only there.
 */
package xjava.cluster;

import com.sun.media.jai.codecimpl.util.RasterFactory;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Random;

import javax.media.jai.PlanarImage;
import javax.media.jai.TiledImage;

import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrDouble2;
import xjava.utilities.xBigArrFloat2;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;

public class xFuzzyCMeansClusteringB extends java.lang.Thread
{
	public static void main(String[] args)
	{
	}

	// attributes
	private PlanarImage pInput;
	/**
	 * numPnts is the number of points (pixels or feature rows); numBands is the number of values
	 * per point.
	 */
	private long numPnts;
	private int numBands;

	private int maxIterations;
	private int numClusters;
	private double fuzziness;
	/**
	 * -1 means no seed was set, so run uses an unseeded Random; any other value makes the starting
	 * memberships repeatable.
	 */
	private long randomSeed = -1;

	/**
	 * Indexed [point][cluster] and created afresh by run, so a second run discards the previous
	 * result.
	 */
	private xBigArrDouble2 membership;

	private int iteration;
	/**
	 * Objective value of the last completed iteration; it stays at MAX_VALUE until the first
	 * iteration ends.
	 */
	private double jQuali = Double.MAX_VALUE;
	private double epsilon;
	private boolean hasFinished = false;
	/**
	 * Progress units added by the three per-iteration methods, compared with getSize.
	 */
	private long position;

	// temporary data
	private double[][] clusterCenters;
	private xBigArrDouble2 inputData; // [numpnts][numbands] 
	/**
	 * Scratch row reused to hold one point's bands; it is created in run and shared by several
	 * methods.
	 */
	private double[] aPixel;

	
	/** Constructor */
	public xFuzzyCMeansClusteringB(PlanarImage pInput, int numClusters, int maxIterations, double fuzziness, double epsilon) 
	{
		this.pInput = pInput;
		int width = (int) pInput.getWidth();
		int height = (int) pInput.getHeight();
		numPnts = width * height;
		numBands = pInput.getSampleModel().getNumBands();
		this.numClusters = numClusters;
		this.maxIterations = maxIterations;
		this.fuzziness = fuzziness;
		this.epsilon = epsilon;
		
		// getPixels returns pixel-interleaved samples, so with 3 bands pixel 2, band 1 sits at
		// index 1 + 2 * 3 = 7.
		Raster data = pInput.getData();
		inputData = new xBigArrDouble2(numPnts, numBands);
		int[] pixels = new int[(int) numPnts * numBands];
		data.getPixels(0, 0, width, height, pixels);
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			for (int band=0; band<numBands; band++)
			{
				inputData.set(pnt, band, pixels[band + ((int) pnt) * numBands]);
			}
		}
		
		Object o = null;

	}
	
	/** Constructor */
	public xFuzzyCMeansClusteringB(int width, int height, xBigArrInt pixels, int numBands, int numClusters, int maxIterations, double fuzziness, double epsilon) 
	{
		// Each int is treated as packed RGB when numBands is 3, so 0x102030 becomes red 16, green
		// 32, blue 48; otherwise only band 0 receives the raw value.
		numPnts = width * height;
		this.numBands = numBands;
		this.numClusters = numClusters;
		this.maxIterations = maxIterations;
		this.fuzziness = fuzziness;
		this.epsilon = epsilon;
		
		inputData = new xBigArrDouble2(numPnts, this.numBands);
		
		if (this.numBands == 3)
		{
			for (long pnt=0; pnt<numPnts; pnt++)
			{
				java.awt.Color color = new java.awt.Color(pixels.get(pnt));
				inputData.set(pnt, 0, color.getRed());
				inputData.set(pnt, 1, color.getGreen());
				inputData.set(pnt, 2, color.getBlue());
			}
		}
		else
		{
			for (long pnt=0; pnt<numPnts; pnt++)
			{
				inputData.set(pnt, 0, pixels.get(pnt));
			}
		}
	}

	/** Constructor */
	public xFuzzyCMeansClusteringB(xBigArrDouble2 inputData, int numClusters, int maxIterations, double fuzziness, double epsilon) 
	{
		// The given table becomes inputData itself, and the band count is taken from row 0, so
		// every row is expected to have that length.
		numPnts = inputData.length;
		numBands = inputData.get(0L).length;
		this.numClusters = numClusters;
		this.maxIterations = maxIterations;
		this.fuzziness = fuzziness;
		this.epsilon = epsilon;
		this.inputData = inputData;
	}
	
	/** Constructor */
	public xFuzzyCMeansClusteringB(xBigArrFloat2 features, int numClusters, int maxIterations, double fuzziness, double epsilon) 
	{
		// Float features are widened into a new double table; the band count comes from row 0,
		// while the copy loop uses each row's own length.
		numPnts = features.length;
		numBands = features.get(0L).length;
		this.numClusters = numClusters;
		this.maxIterations = maxIterations;
		this.fuzziness = fuzziness;
		this.epsilon = epsilon;
		
		inputData = new xBigArrDouble2(features.length, features.get(0L).length);
		for (long pnt=0; pnt<features.length; pnt++)
		{
			for (int band=0; band<features.get(pnt).length; band++)
			{
				inputData.set(pnt, band, features.get(pnt, band));
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////
	// public methods
	/** Set seed for the random initial membership values */
	public void setRandomSeed(long randomSeed)
	{
		this.randomSeed = randomSeed;
	}


	/** Run the clustering. Updates position for progress information. */
	public void run() 
	{
		iteration = 0;
		// ----- initialisation -----
		// an array for cluster centers
		clusterCenters = new double[numClusters][numBands];

		membership = new xBigArrDouble2(numPnts, numClusters);
		
		aPixel = new double[numBands];

		// calculate normalised random input MF values
		Random random;
		if (randomSeed == -1) random = new Random();
		else random = new Random(randomSeed);

		// Each value is about 0.01 plus a uniform draw, then divided by the row sum; draws 0.29
		// and 0.69 give 0.30 and 0.70, sum 1.0, memberships 0.3 and 0.7. The offset keeps every
		// membership above zero.
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			double sum = 0;
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				membership.set(pnt, cluster, 0.01f+random.nextDouble());
				sum += membership.get(pnt, cluster);
			}
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				membership.set(pnt, cluster,  membership.get(pnt, cluster) / sum);
			}
		}

		// first objective function
		position = 0;
		// clusterCenters are still all zeros here, so this baseline objective is measured against
		// the origin.
		double previousObjective = calculateObjectiveFunction();

		// iterations
		for (iteration=0; iteration<maxIterations; iteration++)
		{
			// calculate new cluster centers based on MFs
			calculateClusterCentersFromMFs();

			// calculate new MFs from cluster centres
			calculateMFsFromClusterCenters();

			// calculate objective function
			jQuali = calculateObjectiveFunction();

			// Stops once the objective moves by less than epsilon; otherwise the new value becomes
			// the reference for the next pass.
			if (Math.abs(previousObjective-jQuali) < epsilon) break;
			previousObjective = jQuali;
		}

		hasFinished = true;
		// Assigning getSize here is what makes isFinished report true.
		position = getSize(); //TODO test, if this is right
	}


	/** Calculate new cluster center */
	private void calculateClusterCentersFromMFs()
	{
		// Each center band is a weighted mean with weights u^fuzziness. For values 0 and 10,
		// memberships 0.8 and 0.2 and fuzziness 2, the weights are 0.64 and 0.04, so the center is
		// 0.4 / 0.68, about 0.588.
		for (int band=0; band<numBands; band++)
		{
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				double denominator = 0;
				double numerator = 0;
				for (long pnt=0; pnt<numPnts; pnt++)
				{
					numerator += Math.pow(membership.get(pnt, cluster), fuzziness) * inputData.get(pnt, band);
					denominator += Math.pow(membership.get(pnt, cluster), fuzziness);
				}
				clusterCenters[cluster][band] = numerator / denominator;
				position += numPnts;
			}
		}
	}


	/** Calculate new membership functions */
	private void calculateMFsFromClusterCenters()
	{
		// Membership is 1 over the sum of (d_own / d_other)^(2/(fuzziness-1)) across all clusters.
		// With fuzziness 2 and distances 1 and 3, the near cluster gets 1/(1 + 1/9) = 0.9 and the
		// far one 1/(9 + 1) = 0.1. fuzziness must exceed 1, or the exponent divides by zero.
		for (int cluster=0; cluster<numClusters; cluster++)
		{
			for (long pnt=0; pnt<numPnts; pnt++)
			{
				for (int band=0; band<numBands; band++)
				{
					aPixel[band] = inputData.get(pnt, band);
				}
				double calcDistance = calcDistance(aPixel, clusterCenters[cluster]);
				double sum = 0;
				for (int other=0; other<numClusters; other++)
				{
					double otherDistance = calcDistance(aPixel, clusterCenters[other]);
					sum += Math.pow( calcDistance / otherDistance, 2 / (fuzziness - 1) );
				}
				// A point on this centre belongs wholly to it (its ratio would be 0/0).
				membership.set(pnt, cluster, calcDistance == 0 ? 1 : 1 / sum);
				// Counts one unit per band read plus one per cluster compared.
				position += numBands + numClusters;
			}
		}
	}


	/** Calculate objective function */
	private double calculateObjectiveFunction()
	{
		// Sums membership^fuzziness times the plain Euclidean distance, not its square, over every
		// point and cluster.
		double sum = 0;
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				for (int band=0; band<numBands; band++)
				{
					aPixel[band] = inputData.get(pnt, band);
				}
				sum += calcDistance(aPixel, clusterCenters[cluster]) * Math.pow(membership.get(pnt, cluster), fuzziness);
				position += 2 * numBands;
			}
		}
		return sum;
	}


	/** Calculate distance between two vectors */
	private double calcDistance(double[] a, double[] b)
	{
		// Runs over a's length, so b must be at least as long.
		double sum = 0;
		for (int i=0; i<a.length; i++)
		{
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return Math.sqrt(sum);
	}

	/** Get size of runtime data for progress information */
	public long getSize()
	{
		// Per-iteration units times maxIterations. For 100 points, 3 clusters and 2 bands this is
		// 1200 + 600 + 1500 + 1200 = 4500 per iteration.
		return maxIterations * (
				numPnts * numClusters * 2 * numBands + // calculateObjectiveFunction
				numPnts * numBands * numClusters + // calculateClusterCentersFromMFs
				numPnts * numClusters * (numBands + numClusters) + // calculateMFsFromClusterCenters
				numPnts * numClusters * 2 * numBands );
	}

	/** Return current position for progress information */
	public long getPosition()
	{
		return position;
	}


	/** Return true, if is has finished calculation */
	public boolean isFinished()
	{
		return position == getSize();
	}


	/** Get membership */
	public xBigArrDouble2 getMembership()
	{
		return membership;
	}
	

	//TODO enable non-ranked version
	/** Get indices for single clusters by ranking their membership. */
	public xBigArrInt getClusterIndices(int rank)
	{
		// Rank 0 gives each point's highest-membership cluster, rank 1 the second highest; rank
		// must lie in 0..numClusters-1.
		xBigArrInt indices = new xBigArrInt(numPnts);
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			indices.set(pnt, getRankedIndex(membership.get(pnt), rank));
		}
		return indices;
	}


	//TODO enable non-ranked version
	/** Get indices for single clusters by ranking their membership. */
	public xBigArrLong getMemberIndices(int cluster, int rank)
	{
		xBigArrInt clusterIndices = getClusterIndices(rank);

		// Sized for every point, then shrunk by redim to the matches found, which stay in
		// ascending point order.
		xBigArrLong members = new xBigArrLong(numPnts);
		long count = 0;
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			if (clusterIndices.get(pnt) == cluster)
			{
				members.set(count++,  pnt);
			}		
		}
		members.redim(count);
		return members;
	}

	/** Get indices for all clusters by ranking their membership. */
	public xBigArrLong[] getAllMemberIndices(int rank)
	{
		// Ranks are computed once and then scanned once per cluster, rather than once per call as
		// in getMemberIndices.
		xBigArrInt clusterIndices = getClusterIndices(rank);
		xBigArrLong[] allMembers = new xBigArrLong[numClusters];
		for (int cluster=0; cluster<numClusters; cluster++)
		{
			xBigArrLong members = new xBigArrLong(numPnts);
			long count = 0;
			for (long pnt=0; pnt<numPnts; pnt++)
			{
				if (clusterIndices.get(pnt) == cluster)
				{
					members.set(count++,  pnt);
				}		
			}
			members.redim(count);
			allMembers[cluster] = members;
		}
		return allMembers;
	}

	
	//TODO image-stuff should be outside
	/** Get classified image gained from all ranks. */
	public TiledImage getRankedImage(int rank)
	{
		// Only usable after the PlanarImage constructor, since pInput supplies the size and
		// layout. Each pixel is painted with its ranked cluster center truncated to int and placed
		// row-major at (pnt % width, pnt / width).
		int width = (int) pInput.getWidth();
		WritableRaster raster = RasterFactory.createWritableRaster(RasterFactory.createBandedSampleModel(
				DataBuffer.TYPE_INT, width, (int) pInput.getHeight(), numBands), new Point(0, 0));
		int[] pixel = new int[numBands];
		for (int pnt=0; pnt<numPnts; pnt++)
		{
			int rankedIndex = getRankedIndex(membership.get(pnt), rank);
			for (int band=0; band<numBands; band++)
			{
				pixel[band] = (int) clusterCenters[rankedIndex][band];
			}
			raster.setPixel(pnt % width, pnt / width, pixel);
		}
		// The new image copies pInput's layout, and setData then replaces its pixels with the
		// painted raster.
		TiledImage image = new TiledImage(pInput, false);
		image.setData(raster);
		return image;
	}


	/** Get ranked membership images for given rank. */
	public TiledImage getRankedMFImage(int rank)
	{
		return getRankedMFImage(rank, (int) pInput.getWidth(), (int) pInput.getHeight());
	}


	/** Get ranked membership images for given rank. */
	public TiledImage getRankedMFImage(int rank, int width, int height)
	{
		// One byte band holding membership scaled by 255; 0.5 becomes 127 because the cast
		// truncates 127.5.
		SampleModel model = RasterFactory.createBandedSampleModel(DataBuffer.TYPE_BYTE, width, height, 1);
		java.awt.image.ColorModel colorModel = PlanarImage.createColorModel(model);
		WritableRaster raster = RasterFactory.createWritableRaster(model, new Point(0, 0));
		for (int pnt=0; pnt<numPnts; pnt++)
		{
			int value = (int) (255 * getRankedMF(membership.get(pnt), rank));
			raster.setPixel(pnt % width, pnt / width, new int[] {value});
		}
		// Points are laid row-major using the given width, so width times height should cover
		// numPnts.
		TiledImage image = new TiledImage(0, 0, width, height, 0, 0, model, colorModel);
		image.setData(raster);
		return image;
	}

	
	//TODO separate rank-method
	/** Gets data handled by this class. Values depend on rank. */
	public xBigArrDouble2 getRankedData(int rank)
	{
		// Replaces every point by the center of its ranked cluster, giving the same values as
		// getRankedImage but as doubles.
		xBigArrDouble2 rankedData = new xBigArrDouble2(numPnts, numBands);
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			int rankedIndex = getRankedIndex(membership.get(pnt), rank);
			for (int band=0; band<numBands; band++)
			{
				rankedData.set(pnt, band, clusterCenters[rankedIndex][band]);
			}
		}
		return rankedData;
	}


	/** Gets ranked membership value of given class. */
	public xBigArrDouble getRankedMFData(int rank)
	{
		// Holds, for each point, its rank-th highest membership value.
		xBigArrDouble rankedData = new xBigArrDouble(numPnts);
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			rankedData.set(pnt, getRankedMF(membership.get(pnt), rank));
		}
		return rankedData;
	}


	///////////////////////////////////////////////////////////////////////
	// private methods
	// returns class Index
	//TODO rename to getRankedClusterCenterIndex
	private int getRankedIndex(double[] values, int rank)
	{
		// Sorts a copy descending while carrying the original indices along, then returns the
		// index at position rank. {0.2, 0.5, 0.3} sorts to indices {1, 2, 0}, so rank 0 gives 1
		// and rank 1 gives 2. Equal values are never swapped because the comparison is strict.
		int[] indices = new int[values.length];
		double[] sortedValues = new double[values.length];
		for (int i=0; i<indices.length; i++)
		{
			indices[i] = i;
			sortedValues[i] = values[i];
		}

		// Bubble-Sort
		for (int one=0; one<indices.length-1; one++)
		{
			for (int two=one; two<indices.length; two++)
			{
				if (sortedValues[one] < sortedValues[two])
				{
					int tmpIndex = indices[one];
					indices[one] = indices[two];
					indices[two] = tmpIndex;
					double tmp = sortedValues[one];
					sortedValues[one] = sortedValues[two];
					sortedValues[two] = tmp;
				}
			}
		}
		return indices[rank];
	}


	// returns double between 0 and 1
	private double getRankedMF(double[] values, int rank)
	{
		// Uses the same descending sort as getRankedIndex but returns the sorted value itself, not
		// its cluster index.
		int[] indices = new int[values.length];
		double[] sortedValues = new double[values.length];
		for (int i=0; i<indices.length; i++)
		{
			indices[i] = i;
			sortedValues[i] = values[i];
		}

		// Bubble-Sort
		for (int one=0; one<indices.length-1; one++)
		{
			for (int two=one; two<indices.length; two++)
			{
				if (sortedValues[one] < sortedValues[two])
				{
					int tmpIndex = indices[one];
					indices[one] = indices[two];
					indices[two] = tmpIndex;
					double tmp = sortedValues[one];
					sortedValues[one] = sortedValues[two];
					sortedValues[two] = tmp;
				}
			}
		}
		return sortedValues[rank];
	}


	/** Calculates and returns Partition Coefficient. */
	public double getPartitionCoefficient()
	{
		// Mean over points of the summed squared memberships; a crisp split gives 1, and two
		// clusters at 0.5 each give 0.5.
		double sum = 0;
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				sum += membership.get(pnt, cluster) * membership.get(pnt, cluster);
			}
		}
		return sum / numPnts;
	}


	/** Calculates and returns Partition Entropy. */
	public double getPartitionEntropy()
	{
		// Negated mean of u·ln(u); a crisp split gives 0, and two clusters at 0.5 each give ln 2,
		// about 0.693.
		double sum = 0;
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				sum += membership.get(pnt, cluster) * Math.log(membership.get(pnt, cluster));
			}
		}
		return -sum / numPnts;
	}


	/** Calculates and returns index to optimize number of clusters. */
	public double getCompactnessAndSeparation()
	{
		// Compactness is the mean over points of u² times the squared distance squared, i.e. the
		// fourth power of the distance. It is divided by the square of the smallest squared
		// distance between centers, so lower results mean tighter, better separated clusters.
		double sum = 0;
		for (long pnt=0; pnt<numPnts; pnt++)
		{
			for (int band=0; band<numBands; band++)
			{
				aPixel[band] = inputData.get(pnt, band);
			}
			for (int cluster=0; cluster<numClusters; cluster++)
			{
				double squaredDistance = calcSquaredDistance(aPixel, clusterCenters[cluster]);

				sum += membership.get(pnt, cluster) * membership.get(pnt, cluster) * 
				squaredDistance * squaredDistance;
			}
		}
		double compactness = sum / numPnts;

		// calculate separation
		double minSeparation = Double.MAX_VALUE;
		// Visits each unordered pair of centers once; with a single cluster no pair exists and
		// minSeparation stays at MAX_VALUE.
		for (int one=0; one<numClusters-1; one++)
		{
			for (int two=one+1; two<numClusters; two++)
			{
				minSeparation = Math.min(minSeparation, calcSquaredDistance(clusterCenters[one], clusterCenters[two]));
			}
		}

		return compactness / (minSeparation * minSeparation);
	}


	/** Calculate squared distance between two vectors */
	private double calcSquaredDistance(float[] a, double[] b)
	{
		// Same sum as calcDistance without the square root, here for a float first vector.
		double sum = 0;
		for (int i=0; i<a.length; i++)
		{
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return sum;
	}


	/** Calculate squared distance between two vectors */
	private double calcSquaredDistance(double[] a, double[] b)
	{
		double sum = 0;
		for (int i=0; i<a.length; i++)
		{
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return sum;
	}
}
