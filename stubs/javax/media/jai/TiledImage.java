/*
 * Stand-in for javax.media.jai.TiledImage of Java Advanced Imaging (JAI), which no package
 * registry serves. It holds only the members xjava.cluster.xFuzzyCMeansClusteringB calls: one
 * writable image in a java.awt.image.BufferedImage, not split into tiles.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

/**
 * A writable image.
 */
public class TiledImage extends PlanarImage
{
	/**
	 * An image with the layout and pixels of source; with areBuffersShared the two share the
	 * pixels, otherwise they are copied.
	 */
	public TiledImage(PlanarImage source, boolean areBuffersShared)
	{
		if (areBuffersShared) image = source.image;
		else image = new BufferedImage(source.image.getColorModel(), source.image.copyData(null),
				source.image.isAlphaPremultiplied(), null);
	}

	/**
	 * An empty image of width x height pixels laid out by sampleModel and coloured by colorModel.
	 * The tile grid offsets are not used; minX and minY must be 0.
	 */
	public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
			SampleModel sampleModel, ColorModel colorModel)
	{
		// Nonzero minX or minY makes BufferedImage throw; JAI's TiledImage accepts any origin.
		image = new BufferedImage(colorModel, Raster.createWritableRaster(
				sampleModel.createCompatibleSampleModel(width, height), new Point(minX, minY)), false, null);
	}

	/** Copies the pixels of raster into the area of this image it covers */
	public void setData(Raster raster)
	{
		image.setData(raster);
	}
}
