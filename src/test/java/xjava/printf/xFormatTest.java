/*
 * Checks xFormat.sprintf against fixed strings for width, zero padding, precision, %c, %s and %%.
 * It also checks a tightest format chosen from values and the reuse of one xParam list across two
 * calls.
 */
package xjava.printf;

import static org.junit.Assert.*;

import org.junit.Test;

public class xFormatTest {

	@Test
	public void conversions() {
		assertEquals("|    5456|", xFormat.sprintf("|%8d|", new xParam().put(5456)));
		assertEquals("|001234|", xFormat.sprintf("|%06d|", new xParam().put(1234)));
		// The integer 33 passed to %.4f is printed as a decimal, 33.0000.
		assertEquals("33.546 33.0000", xFormat.sprintf("%.3f %.4f", new xParam().put(33.54566767).put(33)));
		assertEquals("|   -1.2346|", xFormat.sprintf("|%10.4f|", new xParam().put(-1.23456789)));
		assertEquals("1.23456789E7", xFormat.sprintf("%12e", new xParam().put(1.23456789E7)));
		// %c given the string "abc" prints its first character, and %s given 77 prints the number.
		assertEquals("a:     012, 77%", xFormat.sprintf("%c:%8s, %s%%", new xParam().put("abc").put("012").put(77)));
	}

	/** the tightest format of values below 1 keeps all their decimals */
	@Test
	public void tightestFormat() {
		assertEquals("0.375", xFormat.sprintf(xFormat.tightestFormat(new double[] {0.375, 0.125}), new xParam().put(0.375)));
	}

	@Test
	public void reusedList() {
		xParam p = new xParam();
		// The same xParam is filled again after the first call, and the second call formats only
		// the values put since then.
		assertEquals("was ist das? 3.1415927", xFormat.sprintf("was %c%c%c das? %f", p.put('i').put('s').put('t').put(3.1415927f)));
		assertEquals("[7|2.50]", xFormat.sprintf("[%d|%.2f]", p.put(7).put(2.5)));
	}
}
