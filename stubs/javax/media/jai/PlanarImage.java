/*
 * Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging (JAI), which no package
 * registry serves. It holds only the members xjava.cluster.xFuzzyCMeansClusteringB calls and keeps
 * its pixels in a java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

/**
 * An image of width x height pixels with the bands of its sample model.
 */
public abstract class PlanarImage
{
	/** The pixels of this image */
	protected BufferedImage image;

	/** Width in pixels */
	public int getWidth()
	{
		return image.getWidth();
	}

	/** Height in pixels */
	public int getHeight()
	{
		return image.getHeight();
	}

	/** Layout of the pixels */
	public SampleModel getSampleModel()
	{
		return image.getSampleModel();
	}

	/** A copy of all pixels */
	public Raster getData()
	{
		return image.getData();
	}

	/**
	 * Component colour model for a sample model of 1 to 4 bands: gray, gray + alpha, RGB or
	 * RGB + alpha, each band with the bits of the data type; null for other band counts.
	 */
	public static ColorModel createColorModel(SampleModel sm)
	{
		int numBands = sm.getNumBands();
		if (numBands < 1 || numBands > 4) return null;
		boolean hasAlpha = numBands == 2 || numBands == 4;
		ColorSpace colorSpace = ColorSpace.getInstance(numBands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
		int[] bits = new int[numBands];
		for (int band=0; band<numBands; band++) bits[band] = DataBuffer.getDataTypeSize(sm.getDataType());
		return new ComponentColorModel(colorSpace, bits, hasAlpha, false,
				hasAlpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
	}
}
