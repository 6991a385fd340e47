/*
 * Enumerates synchronization states with integer codes 0 to 3. fromCode returns the matching
 * constant or null.
 */
package msc.loctracker.json;

public enum SyncStatus {

    SYNCHRONIZED(0),
    NOT_COMPLETE(1),
    OUT_OF_SYNCH(2),
    FAILED_TO_SYNCH(3),
    
    ;

    public final int code;
    
    SyncStatus(int code) {
    	this.code = code;
    }

	public static SyncStatus fromCode(int code) {
        for (SyncStatus ss : SyncStatus.values()) {
            if (ss.code == code) return ss;
        }
        return null;
	}
}
