/*
 * Synchronization states with fixed numeric codes; fromCode scans the constants and returns null
 * for an unknown code.
 */
package msc.loctracker.config;

public enum SyncStatus {

	SYNCHRONIZED(0),
	NOT_SYNCHRONIZED(1),
	SYNCHRONIZATION_FAILED(2)
	;
	
	public final int code;
	private SyncStatus(int code) {
		this.code = code;
	}
	
	public static SyncStatus fromCode(int code) {
		for(SyncStatus el: SyncStatus.values()) {
			if(el.code == code) {
				return el;
			}
		}
		return null;
	}

}
