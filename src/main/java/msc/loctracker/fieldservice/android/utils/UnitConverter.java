/*
 * Converts measurements between fixed base units (kilometres, litres, Celsius, kilograms, litres
 * per 100 km, revolutions per minute) and the units chosen in a MeasurementUnitPreference.
 * convertFromSi and convertToSi pick a from or to method by numeric signal class, and each
 * preference overload reads the matching unit and calls its MeasurementUnit overload. Distance,
 * volume, temperature and weight map the unit to a javax.measure Unit through getUnit and let the
 * library convert. Fuel consumption and rotation speed use hand-written formulas in
 * convertFuelEconomy and convertRpm.
 */
package msc.loctracker.fieldservice.android.utils;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import msc.loctracker.preferences.MeasurementUnit;
import msc.loctracker.preferences.MeasurementUnitPreference;

public class UnitConverter
{
	/**
	 * Converts a value of the given signal class from its base unit into the preferred unit.
	 * Signal classes: 1 distance, 2 volume, 3 temperature, 4 weight, 5 fuel consumption, 6 rotation speed.
	 */
	public static double convertFromSi(int signalClass, double value, MeasurementUnitPreference unitPreferences) {
		// A signal class without a case here, such as 0 or 7, returns the value unchanged.
		switch (signalClass) {
			case 1:
				return fromKilometres(value, unitPreferences);
			case 2:
				return fromLitres(value, unitPreferences);
			case 3:
				return fromCelsius(value, unitPreferences);
			case 5:
				return fromLitresPer100Km(value, unitPreferences);
			case 6:
				return fromRpm(value, unitPreferences);
			case 4:
				return fromKilograms(value, unitPreferences);
		}

		return value;
	}

	/**
	 * Converts a value of the given signal class from the preferred unit into its base unit.
	 * Signal classes: 1 distance, 2 volume, 3 temperature, 4 weight, 5 fuel consumption, 6 rotation speed.
	 */
	public static double convertToSi(int signalClass, double value, MeasurementUnitPreference unitPreferences) {
		switch (signalClass) {
			case 1:
				return toKilometres(value, unitPreferences);
			case 2:
				return toLitres(value, unitPreferences);
			case 3:
				return toCelsius(value, unitPreferences);
			case 5:
				return toLitresPer100Km(value, unitPreferences);
			case 6:
				return toRpm(value, unitPreferences);
			case 4:
				return toKilograms(value, unitPreferences);
		}

		return value;
	}

	/**
	 * Returns null for null units, for units flagged by getRate and for any unit not listed below;
	 * the callers then return their input unchanged.
	 */
	private static Unit<?> getUnit(MeasurementUnit unit) {
		if (unit == null || unit.getRate())
			return null;

		switch (unit) {
			case CELSIUS:
				return SI.CELSIUS;
			case FAHRENHEIT:
				return NonSI.FAHRENHEIT;
			case KILOMETRE:
				return SI.KILOMETRE;
			case KILOMETRES_PER_HOUR:
				return NonSI.KILOMETRES_PER_HOUR;
			case MILE:
				return NonSI.MILE;
			case MILES_PER_HOUR:
				return NonSI.MILES_PER_HOUR;
			case LITRE:
				return NonSI.LITRE;
			case GALLON_UK:
				return NonSI.GALLON_UK;
			case GALLON_LIQUID_US:
				return NonSI.GALLON_LIQUID_US;
			case POUND:
				return NonSI.POUND;
			case KILOGRAM:
				return SI.KILOGRAM;
			case METER:
				return SI.METER;
			case FOOT:
				return NonSI.FOOT;
			case HERTZ:
				return SI.HERTZ;
		}

		return null;
	}

	public static double fromRpm(double input, MeasurementUnitPreference unitPreferences) {
		return fromRpm(input, unitPreferences.getRotationSpeedUnits());
	}

	/**
	 * A null target leaves the rpm value as is; a target other than REVOLUTIONS_PER_MINUTE or
	 * HERTZ makes convertRpm throw.
	 */
	public static double fromRpm(double input, MeasurementUnit dst) {
		if (dst != null) {
			return convertRpm(input, MeasurementUnit.REVOLUTIONS_PER_MINUTE, dst);
		}

		return input;
	}

	private static double convertRpm(double input, MeasurementUnit src, MeasurementUnit dst) {
		// If the source and target units are the same, no conversion is necessary.
		if (src == dst) {
			return input;
		}

		if (dst == MeasurementUnit.REVOLUTIONS_PER_MINUTE && src == MeasurementUnit.REVOLUTIONS_PER_MINUTE) {
			return input;
		}

		if (src == MeasurementUnit.REVOLUTIONS_PER_MINUTE && dst == MeasurementUnit.HERTZ) {
			// Example: 3000 rpm / 60 = 50 Hz.
			return input / 60;
		}

		if (src == MeasurementUnit.HERTZ && dst == MeasurementUnit.REVOLUTIONS_PER_MINUTE) {
			return input * 60;
		}

		throw new UnsupportedOperationException();
	}

	public static double fromLitresPer100Km(double input, MeasurementUnitPreference unitPreferences) {
		return fromLitresPer100Km(input, unitPreferences.getFuelConsumptionUnits());
	}

	public static double fromLitresPer100Km(double input, MeasurementUnit dst) {
		// Only rate units are converted; a null or non-rate target returns the value still in
		// litres per 100 km.
		if (dst != null && dst.getRate()) {
			return convertFuelEconomy(input, MeasurementUnit.LITRES_PER_100_KM, dst);
		}

		return input;
	}

	private static double convertFuelEconomy(double input, MeasurementUnit src, MeasurementUnit dst) {
		// If the source and target units are the same, no conversion is necessary.
		if (src == dst) {
			return input;
		}

		// Zero is returned as is because both formulas below divide by the input, so 0 L/100 km
		// stays 0 rather than becoming infinite.
		if (input == 0.0) {
			return input;
		}

		if (src == MeasurementUnit.LITRES_PER_100_KM) {
			if (dst == MeasurementUnit.LITRES_PER_100_KM) {
				return input;
			}

			if (dst == MeasurementUnit.MILES_PER_GALON_US) {
				// The relation is reciprocal, so one constant serves both directions: 235 / 5
				// L/100 km = 47 mpg (US), and 235 / 47 = 5.
				return 235 / input;
			}

			if (dst == MeasurementUnit.MILES_PER_GALON_UK) {
				// Example: 282 / 6 L/100 km = 47 mpg (UK).
				return 282 / input;
			}
		}
		else {
			// Starting from a miles-per-gallon unit, litres per 100 km is the only allowed target.
			if (dst != MeasurementUnit.LITRES_PER_100_KM) {
				throw new UnsupportedOperationException();
			}

			if (src == MeasurementUnit.LITRES_PER_100_KM) {
				return input;
			}

			if (src == MeasurementUnit.MILES_PER_GALON_US) {
				return 235 / input;
			}

			if (src == MeasurementUnit.MILES_PER_GALON_UK) {
				return 282 / input;
			}
		}
		// A rate unit not matched above returns the input unchanged.
		return input;
	}

	public static double fromKilometres(double kilometres, MeasurementUnitPreference unitPreferences) {
		return fromKilometres(kilometres, unitPreferences.getDistanceUnits());
	}

	public static double fromKilometres(double kilometres, MeasurementUnit dst) {
		Unit<?> unit = getUnit(dst);
		if (unit != null) {
			return convertUnits(kilometres, SI.KILOMETRE, unit);
		}

		return kilometres;
	}

	/**
	 * Units are compared by reference; otherwise the library converter applies, for example 20 °C
	 * to FAHRENHEIT gives 68, and 10 km to MILE about 6.214.
	 */
	private static double convertUnits(double input, Unit<?> src, Unit<?> dst) {
		// If the source and target units are the same, no conversion is necessary.
		if (src == dst) {
			return input;
		}

		// Convert from src to dst, and return the value.
		return src.getConverterTo(dst).convert(input);
	}

	public static double fromCelsius(double celsius, MeasurementUnitPreference unitPreferences) {
		return fromCelsius(celsius, unitPreferences.getTemperatureUnits());
	}

	public static double fromCelsius(double input, MeasurementUnit dst) {
		Unit<?> unit = getUnit(dst);
		if (unit != null) {
			return convertUnits(input, SI.CELSIUS, unit);
		}

		return input;
	}

	public static double fromKilograms(double input, MeasurementUnitPreference unitPreferences) {
		return fromKilograms(input, unitPreferences.getWeightUnits());
	}

	public static double fromKilograms(double input, MeasurementUnit dst) {
		Unit<?> unit = getUnit(dst);
		if (unit != null) {
			return convertUnits(input, SI.KILOGRAM, unit);
		}

		return input;
	}

	public static double fromLitres(double input, MeasurementUnitPreference unitPreferences) {
		return fromLitres(input, unitPreferences.getVolumeUnits());
	}

	public static double fromLitres(double input, MeasurementUnit dst) {
		Unit<?> unit = getUnit(dst);
		if (unit != null) {
			return convertUnits(input, NonSI.LITRE, unit);
		}

		return input;
	}

	public static double toKilometres(double value, MeasurementUnitPreference unitPreferences) {
		return toKilometres(value, unitPreferences.getDistanceUnits());
	}

	/**
	 * The unit parameter here is the preferred unit the value is given in, and the result is in
	 * kilometres.
	 */
	public static double toKilometres(double value, MeasurementUnit dst) {
		Unit<?> unit = getUnit(dst);
		if (unit != null) {
			return convertUnits(value, unit, SI.KILOMETRE);
		}

		return value;
	}

	public static double toCelsius(double value, MeasurementUnitPreference unitPreferences) {
		return toCelsius(value, unitPreferences.getTemperatureUnits());
	}

	public static double toCelsius(double value, MeasurementUnit src) {
		Unit<?> unit = getUnit(src);
		if (unit != null) {
			return convertUnits(value, unit, SI.CELSIUS);
		}

		return value;
	}

	public static double toKilograms(double value, MeasurementUnitPreference unitPreferences) {
		return toKilograms(value, unitPreferences.getWeightUnits());
	}

	public static double toKilograms(double value, MeasurementUnit src) {
		Unit<?> unit = getUnit(src);
		if (unit != null) {
			return convertUnits(value, unit, SI.KILOGRAM);
		}

		return value;
	}

	public static double toLitres(double value, MeasurementUnitPreference unitPreferences) {
		return toLitres(value, unitPreferences.getVolumeUnits());
	}

	public static double toLitres(double value, MeasurementUnit src) {
		Unit<?> unit = getUnit(src);
		if (unit != null) {
			return convertUnits(value, unit, NonSI.LITRE);
		}

		return value;
	}

	public static double toLitresPer100Km(double value, MeasurementUnitPreference unitPreferences) {
		return toLitresPer100Km(value, unitPreferences.getFuelConsumptionUnits());
	}


	/**
	 * A null src matches no branch in convertFuelEconomy, so the value comes back unchanged.
	 */
	public static double toLitresPer100Km(double value, MeasurementUnit src) {
		return convertFuelEconomy(value, src, MeasurementUnit.LITRES_PER_100_KM);
	}

	public static double toRpm(double value, MeasurementUnitPreference unitPreferences) {
		return toRpm(value, unitPreferences.getRotationSpeedUnits());
	}

	/**
	 * Unlike fromRpm, null is not guarded: a null src or any unit besides REVOLUTIONS_PER_MINUTE
	 * or HERTZ reaches the throw in convertRpm.
	 */
	public static double toRpm(double value, MeasurementUnit src) {
		return convertRpm(value, src, MeasurementUnit.REVOLUTIONS_PER_MINUTE);
	}
}
