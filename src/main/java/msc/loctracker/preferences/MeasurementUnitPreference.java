/*
 * Holds one selected unit for each of seven quantities: speed, distance, volume, temperature,
 * weight, fuel consumption and rotation speed. forUnitSystem picks one of three presets. Each
 * preset starts from a new instance with all fields null and sets all seven fields through the
 * setters. equals and hashCode compare these same seven fields, so two instances built by the same
 * preset are equal.
 */
package msc.loctracker.preferences;

/**
 * Measure unit defined per physical quantity
 *
 */
public class MeasurementUnitPreference {
	/**
	 * Every field starts null; an instance not built by a preset keeps null until set, and equals
	 * and hashCode treat null as an ordinary value.
	 */
	private MeasurementUnit speedUnits;
	
	private MeasurementUnit distanceUnits;
	
	private MeasurementUnit volumeUnits;
	
	private MeasurementUnit temperatureUnits;
	
	private MeasurementUnit weightUnits;
	
	private MeasurementUnit fuelConsumptionUnits;
	
	private MeasurementUnit rotationSpeedUnits;

	@Override
	public String toString() {
		return "MeasurementUnitPreference [speedUnits=" + speedUnits + ", distanceUnits=" + distanceUnits + ", volumeUnits="
				+ volumeUnits + ", temperatureUnits=" + temperatureUnits + ", weightUnits=" + weightUnits + ", fuelConsumptionUnits="
				+ fuelConsumptionUnits + ", rotationSpeedUnits=" + rotationSpeedUnits + "]";
	}

	public void setSpeedUnits(MeasurementUnit speedUnits) {
		this.speedUnits = speedUnits;
	}

	public MeasurementUnit getDistanceUnits() {
		return distanceUnits;
	}

	public void setDistanceUnits(MeasurementUnit distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	public MeasurementUnit getVolumeUnits() {
		return volumeUnits;
	}

	public void setVolumeUnits(MeasurementUnit volumeUnits) {
		this.volumeUnits = volumeUnits;
	}

	public MeasurementUnit getTemperatureUnits() {
		return temperatureUnits;
	}

	public void setTemperatureUnits(MeasurementUnit temperatureUnits) {
		this.temperatureUnits = temperatureUnits;
	}

	public MeasurementUnit getWeightUnits() {
		return weightUnits;
	}

	public void setWeightUnits(MeasurementUnit weightUnits) {
		this.weightUnits = weightUnits;
	}

	public MeasurementUnit getFuelConsumptionUnits() {
		return fuelConsumptionUnits;
	}

	public void setFuelConsumptionUnits(MeasurementUnit fuelConsumptionUnits) {
		this.fuelConsumptionUnits = fuelConsumptionUnits;
	}
	
	public MeasurementUnit getRotationSpeedUnits() {
		return rotationSpeedUnits;
	}

	public void setRotationSpeedUnits(MeasurementUnit rotationSpeedUnits) {
		this.rotationSpeedUnits = rotationSpeedUnits;
	}

	/**
	 * A null system, or a constant with no branch here, falls through to the metric preset, so the
	 * result is never null. Each call returns a new instance.
	 */
	public static MeasurementUnitPreference forUnitSystem(UnitSystem unitSystem) {
		if (unitSystem != null) {
			if (unitSystem == UnitSystem.METRIC) {
				return MeasurementUnitPreference.metricPreset();
			} else
			if (unitSystem == UnitSystem.BRITISH) {
				return MeasurementUnitPreference.britishPreset();
			} else
			if (unitSystem == UnitSystem.AMERICAN) {
				return MeasurementUnitPreference.americanPreset();
			}
		}
		
		return MeasurementUnitPreference.metricPreset();
	}

	/**
	 * Starts from 1 and folds in each field as 31 * result + hash, using 0 for null, so instances
	 * that equals accepts get the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((distanceUnits == null) ? 0 : distanceUnits.hashCode());
		result = prime * result + ((fuelConsumptionUnits == null) ? 0 : fuelConsumptionUnits.hashCode());
		result = prime * result + ((rotationSpeedUnits == null) ? 0 : rotationSpeedUnits.hashCode());
		result = prime * result + ((speedUnits == null) ? 0 : speedUnits.hashCode());
		result = prime * result + ((temperatureUnits == null) ? 0 : temperatureUnits.hashCode());
		result = prime * result + ((volumeUnits == null) ? 0 : volumeUnits.hashCode());
		result = prime * result + ((weightUnits == null) ? 0 : weightUnits.hashCode());
		return result;
	}

	/**
	 * Compares each field with ==, which works for enum constants because each constant exists
	 * once. Using getClass instead of instanceof means an instance of a subclass is never equal to
	 * one of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MeasurementUnitPreference other = (MeasurementUnitPreference) obj;
		if (distanceUnits != other.distanceUnits)
			return false;
		if (fuelConsumptionUnits != other.fuelConsumptionUnits)
			return false;
		if (rotationSpeedUnits != other.rotationSpeedUnits)
			return false;
		if (speedUnits != other.speedUnits)
			return false;
		if (temperatureUnits != other.temperatureUnits)
			return false;
		if (volumeUnits != other.volumeUnits)
			return false;
		if (weightUnits != other.weightUnits)
			return false;
		return true;
	}
	
	/**
	 * Builds a new instance on each call, so a caller that changes the result does not affect
	 * later results.
	 */
	public static MeasurementUnitPreference metricPreset() {
		MeasurementUnitPreference mup = new MeasurementUnitPreference();
		mup.setSpeedUnits(MeasurementUnit.KILOMETRES_PER_HOUR);
		mup.setDistanceUnits(MeasurementUnit.KILOMETRE);
		mup.setTemperatureUnits(MeasurementUnit.CELSIUS);
		mup.setWeightUnits(MeasurementUnit.KILOGRAM);
		mup.setVolumeUnits(MeasurementUnit.LITRE);
		mup.setFuelConsumptionUnits(MeasurementUnit.LITRES_PER_100_KM);
		mup.setRotationSpeedUnits(MeasurementUnit.REVOLUTIONS_PER_MINUTE);
		
		return mup;
	}
	
	/**
	 * Shares only the rotation speed unit with the metric preset; every other quantity uses the US
	 * customary unit.
	 */
	public static MeasurementUnitPreference americanPreset() {
		MeasurementUnitPreference mup = new MeasurementUnitPreference();
		mup.setSpeedUnits(MeasurementUnit.MILES_PER_HOUR);
		mup.setDistanceUnits(MeasurementUnit.MILE);
		mup.setTemperatureUnits(MeasurementUnit.FAHRENHEIT);
		mup.setWeightUnits(MeasurementUnit.POUND);
		mup.setVolumeUnits(MeasurementUnit.GALLON_LIQUID_US);
		mup.setFuelConsumptionUnits(MeasurementUnit.MILES_PER_GALON_US);
		mup.setRotationSpeedUnits(MeasurementUnit.REVOLUTIONS_PER_MINUTE);
		
		return mup;
	}
	
	/**
	 * Mixes miles, pounds and UK gallons with Celsius; it differs from the American preset only in
	 * temperature, volume and fuel consumption.
	 */
	public static MeasurementUnitPreference britishPreset() {
		MeasurementUnitPreference mup = new MeasurementUnitPreference();
		mup.setSpeedUnits(MeasurementUnit.MILES_PER_HOUR);
		mup.setDistanceUnits(MeasurementUnit.MILE);
		mup.setTemperatureUnits(MeasurementUnit.CELSIUS);
		mup.setWeightUnits(MeasurementUnit.POUND);
		mup.setVolumeUnits(MeasurementUnit.GALLON_UK);
		mup.setFuelConsumptionUnits(MeasurementUnit.MILES_PER_GALON_UK);
		mup.setRotationSpeedUnits(MeasurementUnit.REVOLUTIONS_PER_MINUTE);
		
		return mup;
	}
}
