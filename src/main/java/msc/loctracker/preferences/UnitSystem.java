/*
 * Names three unit systems; parseOrNull maps null or an unknown name to null instead of throwing.
 */
package msc.loctracker.preferences;

public enum UnitSystem {
	METRIC, BRITISH, AMERICAN;
	
	public static UnitSystem parseOrNull(String name) {
		if (name != null) {
			try {
				return UnitSystem.valueOf(name);
			} catch(IllegalArgumentException iae) {
				return null;
			}
		}
		
		return null;
	}
	
}
