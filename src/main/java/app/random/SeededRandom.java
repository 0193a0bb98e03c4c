package app.random;

import java.util.Random;

public class SeededRandom
	extends Random {

	public SeededRandom(long seed) {
		super(seed);
	}

	@Override
	public int nextInt(int n) {
		n++;
		return (int) ((long) Math.abs(nextInt()) * n >>> 31);
	}
}
