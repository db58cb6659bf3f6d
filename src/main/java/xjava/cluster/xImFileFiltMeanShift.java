package xjava.cluster;

/**
 * File filter of the mean-shift programs' input folders: the image files accepted by
 * xjava.particle.xImageFileFilterWei (.tif, .jpg).
 */
public class xImFileFiltMeanShift extends xjava.particle.xImageFileFilterWei {
}
