/*
 * Turns the unit preferences held in MeasurementUnitPreference into localized labels. Most labels
 * come from a string resource looked up by name, "measurement_unit_" plus the preference value.
 * The rpm label uses a fixed resource instead.
 */
package msc.loctracker.fieldservice.android.utils;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.preferences.MeasurementUnitPreference;

/**
 * Localizes and formats measurement unit labels.
 */
public class MeasurementUnitFormatter {
    private MeasurementUnitPreference measurementSettings;
    public MeasurementUnitFormatter(MeasurementUnitPreference measurementSettings){
        this.measurementSettings = measurementSettings;
    }

    /**
     * Type codes: 1 distance, 2 volume, 3 temperature, 4 weight, 5 fuel consumption, 6 rpm. Any
     * other value gives null. Types 4 and 6 already come wrapped, so inParentheses does not wrap
     * them again.
     */
    public String unitLabel(int type, boolean inParentheses) {
        String ret = null;
        switch (type) {
            case 1:
                ret = distanceUnit();
                break;
            case 2:
                ret = volumeUnit();
                break;
            case 3:
                ret = temperatureUnit();
                break;
            case 4:
                ret = weightUnit();
                break;
            case 5:
                ret = fuelConsumptionUnit();
                break;
            case 6:
                ret = rpmUnit();
                break;
        }
        // Example: with inParentheses, a distance label L becomes " (L)". Weight and rpm labels
        // are returned as " (L)" whether or not inParentheses is set.
        if (ret != null && inParentheses && type != 4 && type != 6)
            return parenthesize(ret);
        return ret;
    }

    public String rpmUnit() {
        return parenthesize(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_REVOLUTIONS_PER_MINUTE));
    }

    public String volumeUnit() {
        return SystemUtils.getStringByName("measurement_unit_"+ measurementSettings.getVolumeUnits());
    }

    public String temperatureUnit() {
        return SystemUtils.getStringByName("measurement_unit_"+ measurementSettings.getTemperatureUnits());
    }

    public String distanceUnit() {
        return SystemUtils.getStringByName("measurement_unit_"+ measurementSettings.getDistanceUnits());
    }

    public String weightUnit() {
        return parenthesize(SystemUtils.getStringByName("measurement_unit_"+ measurementSettings.getWeightUnits()));
    }

    public String fuelConsumptionUnit() {
        return SystemUtils.getStringByName("measurement_unit_"+ measurementSettings.getFuelConsumptionUnits());
    }

    /**
     * The leading space lets the result go straight after a quantity name. A null str gives "
     * (null)".
     */
    public static String parenthesize(String str) {
        return " ("+str+")";
    }
}
