/*
 * Checks UnitConverter in both directions for miles, Fahrenheit, kilometres and hertz.
 */
package msc.loctracker.fieldservice.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import msc.loctracker.preferences.MeasurementUnit;

public class UnitConverterTest {

	@Test
	public void distancesTemperaturesVolumesAndRotationSpeedsConvertBothWays() {
		// Ten kilometres give 6.2137 miles, within 1e-4.
		assertEquals(6.2137, UnitConverter.fromKilometres(10, MeasurementUnit.MILE), 1e-4);
		assertEquals(10, UnitConverter.toKilometres(6.2137119, MeasurementUnit.MILE), 1e-4);
		// 20 °C times 9/5 plus 32 gives 68 °F.
		assertEquals(68, UnitConverter.fromCelsius(20, MeasurementUnit.FAHRENHEIT), 1e-9);
		assertEquals(20, UnitConverter.toCelsius(68, MeasurementUnit.FAHRENHEIT), 1e-9);
		assertEquals(100, UnitConverter.fromKilometres(100, MeasurementUnit.KILOMETRE), 1e-9);
		// Dividing 120 rpm by 60 gives 2 Hz.
		assertEquals(2, UnitConverter.fromRpm(120, MeasurementUnit.HERTZ), 1e-9);
		assertEquals(120, UnitConverter.toRpm(2, MeasurementUnit.HERTZ), 1e-9);
	}
}
