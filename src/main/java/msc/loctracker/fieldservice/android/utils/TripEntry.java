package msc.loctracker.fieldservice.android.utils;

import msc.loctracker.config.AuditLogEntry;

/**
 * Holds an audit log trip entry and its active flag; neither changes after construction.
 */
public class TripEntry {

    private AuditLogEntry trip;
    private boolean active;

    public TripEntry(final AuditLogEntry trip, final boolean active) {
        this.trip = trip;
        this.active = active;
    }

    public AuditLogEntry getTrip() {
        return trip;
    }

    public boolean isActive() {
        return active;
    }
}
