// Stand-in for the outside org.ming.sample.util package, which cannot be had: a shared random source.
package org.ming.sample.util;

import java.util.concurrent.ThreadLocalRandom;

public final class Random {

	private Random() {
	}

	public static int nextInt(int bound) {
		return ThreadLocalRandom.current().nextInt(bound);
	}
}
