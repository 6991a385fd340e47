/*
 * Holds process-wide static throttling state. The state is a request count limited to two, a start
 * mark timed with SystemClock.elapsedRealtime that expires after five minutes, and two SyncCounter
 * timers that can be paused or restarted.
 */
package msc.loctracker.fieldservice.orders;

import android.os.SystemClock;

public class RequestThrottle {
	private static final int SHORT_INTERVAL = 1105;
	private static final int LONG_INTERVAL = 1106;
	// 5 minutes
	private static final int SHORT_INTERVAL_MILLIS = 5 * 60 * 1000;
	// 15 minutes
	private static final int LONG_INTERVAL_MILLIS = 15 * 60 * 1000;
	// 2 requests
	private static final int MAX_COUNT = 2;


	private static transient int count = 0;
	private static transient long startTime = -1;

	private static SyncCounter shortTimer = new SyncCounter(SHORT_INTERVAL, SHORT_INTERVAL_MILLIS);
	private static SyncCounter longTimer = new SyncCounter(LONG_INTERVAL, LONG_INTERVAL_MILLIS);

	public static synchronized void resetCount() {
		count = 0;
	}

	public static synchronized void incrementCount() {
		count++;
	}

	/**
	 * Becomes true after two increments since the last reset.
	 */
	public static synchronized boolean hasReachedLimit() {
		return count >= MAX_COUNT;
	}

	public static int getCount() {
		return count;
	}

	public static synchronized void markStart() {
		startTime = SystemClock.elapsedRealtime();
	}

	/**
	 * False until markStart has run. Expiry is strict: a mark at 1,000,000 ms expires from
	 * 1,300,001 ms onward.
	 */
	public static synchronized boolean isExpired() {
		return startTime != -1 && SystemClock.elapsedRealtime() - startTime > SHORT_INTERVAL_MILLIS;
	}

	public static synchronized void clearStart() {
		startTime = -1;
	}

	public static long getStartTime() {
		return startTime;
	}

	public static void toggleShortTimer(boolean pause) {
		shortTimer.setPaused(pause);
	}

	public static void triggerLongTimer() {
		longTimer.resetStartTime();
	}
}
