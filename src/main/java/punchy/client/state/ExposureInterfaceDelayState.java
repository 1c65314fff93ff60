/*
 * Holds one static deadline on the System.nanoTime clock. shouldBlockExposureInterface reports
 * true until that deadline passes or clear resets it.
 */
package punchy.client.state;

public final class ExposureInterfaceDelayState {
	private static long delayUntilNanos = 0L;

	private ExposureInterfaceDelayState() {
	}

	public static void schedule(float seconds) {
		if (seconds <= 0.0f) {
			return;
		}
		long delayNanos = (long)(seconds * 1_000_000_000.0f);
		// Max keeps the later deadline: scheduling 0.5 s while 2 s remain leaves the 2 s deadline
		// in place.
		delayUntilNanos = Math.max(delayUntilNanos, System.nanoTime() + delayNanos);
	}

	public static boolean shouldBlockExposureInterface() {
		return delayUntilNanos > 0L && System.nanoTime() < delayUntilNanos;
	}

	public static void clear() {
		delayUntilNanos = 0L;
	}
}
