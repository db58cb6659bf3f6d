/*
 * Stand-in for com.sun.media.jai.codecimpl.util.RasterFactory of Java Advanced Imaging (JAI),
 * which no package registry serves. It holds only the members xjava.cluster.xFuzzyCMeansClusteringB
 * calls, done with java.awt.image.
 */
package com.sun.media.jai.codecimpl.util;

import java.awt.Point;
import java.awt.image.BandedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * Creates sample models and rasters.
 */
public class RasterFactory
{
	/** Sample model that keeps each of numBands bands in its own bank of dataType */
	public static SampleModel createBandedSampleModel(int dataType, int width, int height, int numBands)
	{
		return new BandedSampleModel(dataType, width, height, numBands);
	}

	/** Writable raster laid out by sampleModel with its upper left corner at location */
	public static WritableRaster createWritableRaster(SampleModel sampleModel, Point location)
	{
		return Raster.createWritableRaster(sampleModel, location);
	}
}
