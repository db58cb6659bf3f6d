package xjava.utilities;

import static org.junit.Assert.*;

import org.junit.Test;

public class xBigArrTest {

	@Test
	public void oneDimensionalRedimCloneSort() {
		for (long n = 0; n < 30; n++) for (int d = -12; d < 12; d++) {
			// Negative lengths are skipped; d from -12 to 11 covers shrinking, no change and
			// growing.
			if (n+d < 0) continue;
			xBigArrDouble a = new xBigArrDouble(n);
			// Index i holds n-i, e.g. n = 3 gives 3, 2, 1.
			for (long i = 0; i < n; i++) a.set(n-1-i, i+1);
			xBigArrDouble b = (xBigArrDouble)a.clone();
			assertTrue(a.isequal(b));
			a.redim(n+d);
			b.redim0(n+d);
			assertEquals(n+d, a.length);
			assertTrue("n=" + n + " d=" + d, a.isequal(b));
			for (long i = 0; i < Math.min(n, n+d); i++) assertEquals(n-i, a.get(i), 0);
			// Grown elements must be 0 for both redim and redim0.
			for (long i = n; i < n+d; i++) assertEquals(0, a.get(i), 0);
			a.sort();
			for (long i = 1; i < a.length; i++) assertTrue(a.get(i-1) <= a.get(i));
		}
		// many equal values are split over both sides of the pivot, so the recursion stays shallow
		xBigArrDouble z = new xBigArrDouble(100000);
		z.set(7, -1);
		z.sort();
		assertEquals(-1, z.get(0), 0);
		assertEquals(0, z.get(99999), 0);
	}

	@Test
	public void twoDimensionalRowsRedimClone() {
		xBigArrInt2 a = new xBigArrInt2(10);
		for (long i = 0; i < 10; i++) a.set(i, new int[] {(int)i, (int)(2*i)});
		xBigArrInt2 b = (xBigArrInt2)a.clone();
		assertTrue(a.isequal(b));
		b.set(3, 1, 7);
		// b's rows are copies, so changing b leaves a's row 3 at {3, 6}.
		assertEquals(6, a.get(3, 1));
		b.redim(13);
		assertEquals(13, b.length);
		assertArrayEquals(new int[] {9, 18}, b.get(9));
		// Rows added by redim are null.
		assertNull(b.get(12));
		// a null row equals only a null row, a longer row differs; fill passes null rows by
		assertTrue(b.isequal((xBigArrInt2)b.clone()));
		xBigArrInt2 c = (xBigArrInt2)b.clone();
		c.set(0, new int[] {0, 0, 0});
		assertFalse(b.isequal(c));
		b.fill(4);
		assertArrayEquals(new int[] {4, 4}, b.get(9));
		// Keeps rows {0,0}, {1,2}, {2,4}, {3,6}: sum 18 over 8 values gives mean 2.25, and the
		// squared deviations sum to 29.5, divided by n-1 = 7.
		a.redim(4);
		assertEquals(4, a.length);
		assertArrayEquals(new int[] {3, 6}, a.get(3));
		// mean and standard deviation over all 8 values, not over the 4 rows
		assertArrayEquals(new double[] {2.25, Math.sqrt(29.5/7)}, a.meanStdDev(), 1e-9);
	}

	@Test
	public void booleanFlags() {
		xBigArrBoolean f = new xBigArrBoolean(25);
		assertEquals(25, f.length);
		for (long i = 0; i < 25; i += 3) f.set(i, true);
		for (long i = 0; i < 25; i++) assertEquals(i % 3 == 0, f.get(i));
	}
}
