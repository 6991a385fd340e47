/*
 * Kinds of task location, each with a fixed integer code.
 */
package msc.loctracker.config;

public enum LocationType {

	ADDRESS(0),
	CLIENT(1),
	POI(2),
	PLACE(3);
	
	public final int code;

	private LocationType(int code) {
		this.code = code;
	}
	
	public static LocationType fromName(String name)
	{
		try
		{
			// A null or unrecognised name lands in the catch and yields null.
			return valueOf(name.toUpperCase());
		} catch(Exception ex)
		{
			//unknown type
			return null;
		}
	}
}
