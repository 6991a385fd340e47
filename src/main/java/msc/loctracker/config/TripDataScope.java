/*
 * Trip data scopes with fixed integer codes; fromCode gives null for an unmatched code.
 */
package msc.loctracker.config;

public enum TripDataScope {

	ORDERS(0),
	TRIP_DESTINATION_ALL_TIME(1);
	
	public final int code;

	private TripDataScope(int code) {
		this.code = code;
	}
	
	public static TripDataScope fromCode(int code)
	{
		for(TripDataScope ts: values())
			if(ts.code == code)
				return ts;
		return null;
	}
}
