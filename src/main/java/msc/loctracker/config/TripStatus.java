/*
 * Trip states with fixed integer codes; fromCode gives null when no constant has the code.
 */
package msc.loctracker.config;

public enum TripStatus {
	IN_PROGRESS(0),
	COMPLETED(1),
	NEW(2),
	PENDING(3);
	
	public final int code;

	private TripStatus(int code) {
		this.code = code;
	}
	
	public static TripStatus fromCode(int status)
	{
		for(TripStatus ts: values())
			if(ts.code == status)
				return ts;
		return null;
	}
	
}
