/*
 * Tracks one throttle key's creation time and how many repeats were suppressed since then, for
 * AuditLogger's filter.
 */
package msc.loctracker.fieldservice.android.utils;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

public class ThrottleEntry {
    private AtomicInteger hitCount=new AtomicInteger(0);
    private long lastHitTime;
    private long createdTime;
    private String key;

    public ThrottleEntry(String key) {
        this.key=key;
        this.createdTime=SystemClock.elapsedRealtime();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Called for each suppressed repeat; the count is later reported as sCnt.
     */
    public void recordHit(){
        hitCount.incrementAndGet();
        lastHitTime=SystemClock.elapsedRealtime();
    }

    public int getHitCount() {
        return hitCount.intValue();
    }
}
