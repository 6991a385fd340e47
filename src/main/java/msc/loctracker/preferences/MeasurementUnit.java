/*
 * Lists the units that can be chosen for a measured quantity; each constant carries a flag that is
 * true only for the fuel-consumption units and revolutions per minute.
 */
package msc.loctracker.preferences;

/**
 * Selectable measure unit
 *
 */
public enum MeasurementUnit {
	MILES_PER_HOUR(false), KILOMETRES_PER_HOUR(false), MILE(false), KILOMETRE(false), METER(false), FOOT(false), 
	CELSIUS(false), FAHRENHEIT(false), POUND(false), KILOGRAM(false), LITRE(false), GALLON_UK(false), GALLON_LIQUID_US(false), 
	LITRES_PER_100_KM(true), MILES_PER_GALON_UK(true), MILES_PER_GALON_US(true), REVOLUTIONS_PER_MINUTE(true),
	HERTZ(false);
	
	private final boolean rate;
	
	private MeasurementUnit(boolean rate) {
		this.rate = rate;
	}

	public boolean getRate() {
		return rate;
	}	
}
