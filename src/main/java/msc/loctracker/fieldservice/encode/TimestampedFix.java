/*
 * Records a location fix time as a base time plus the boot-clock reading taken when the fix was
 * stored, so the current time can be projected forward with the monotonic elapsed-realtime clock.
 * Both numbers must be non-negative or the constructor throws. Each fix also carries a provider
 * name and a Source tag (GPS or SERVER).
 */
package msc.loctracker.fieldservice.encode;

import android.os.SystemClock;

public class TimestampedFix {
    private long timeSinceBoot;
    private String provider;
    private long timeBase;
    private Source source;

    public TimestampedFix(String provider, Source source, long timeBase, long timeSinceBoot) {
        if (timeBase < 0)
            throw new IllegalArgumentException("timeBase cannot be negative " + timeBase);
        if (timeSinceBoot < 0)
            throw new IllegalArgumentException("timeSinceBoot cannot be negative " + timeSinceBoot);
        this.provider = provider;
        this.timeBase = timeBase;
        this.source = source;
        this.timeSinceBoot = timeSinceBoot;
    }

    // base time advanced by the realtime elapsed since timeSinceBoot, never below zero
    public long getCurrentTime(){
        // Example: timeBase 1000, timeSinceBoot 500 and elapsedRealtime now 800 give 1000 + (800 -
        // 500) = 1300.
        long fixTime = timeBase + (SystemClock.elapsedRealtime() - timeSinceBoot);
        if (fixTime < 0L)
            fixTime = 0L;
        return fixTime;
    }

    public String getProvider() {
        return provider;
    }

    public static enum Source {
        GPS,
        SERVER
    }
}
