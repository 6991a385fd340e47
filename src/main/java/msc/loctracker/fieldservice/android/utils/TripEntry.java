package msc.loctracker.fieldservice.android.utils;

import msc.loctracker.config.AuditLogEntry;

/**
 * Holds an audit log entry and whether it is throttled; neither changes after construction.
 */
public class TripEntry {

    private AuditLogEntry entry;
    private boolean throttled;

    public TripEntry(final AuditLogEntry entry, final boolean throttled) {
        this.entry = entry;
        this.throttled = throttled;
    }

    public AuditLogEntry getEntry() {
        return entry;
    }

    public boolean isThrottled() {
        return throttled;
    }
}
