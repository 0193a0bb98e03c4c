/*
 * A Random whose nextInt(n) scales a 31-bit draw by n, giving 0 to n-1.
 */
package app.random;

import java.util.Random;

public class SeededRandom
	extends Random {

	public SeededRandom(long seed) {
		super(seed);
	}

	@Override
	public int nextInt(int n) {
		return (int) ((long) (nextInt() >>> 1) * n >>> 31);
	}
}
