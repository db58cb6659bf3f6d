package xjava.math;

/**
 * Mathematical helpers.
 */
public class xMath {
	/**
	 * Sign of a value.
	 * @param x  the value
	 * @return  -1 for a negative value, else 1
	 */
	public static double sign(double x) {
		// Zero, -0.0 and NaN all give 1, since none of them compares less than 0.
		return x < 0 ? -1 : 1;
	}
}
