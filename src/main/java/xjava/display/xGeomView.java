package xjava.display;

/**
 * Type of the mean-shift classes' application frame field; nothing reads or sets it.
 */
public class xGeomView {
}
