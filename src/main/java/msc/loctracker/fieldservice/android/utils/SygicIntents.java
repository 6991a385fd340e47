/*
 * Builds deep-link URI strings that ask a navigation app to drive to, or show, a coordinate.
 */
package msc.loctracker.fieldservice.android.utils;

import java.util.Locale;

public class SygicIntents {
    public static String driveUri(double latitude, double longitude) {
        String target = "com.sygic.aura://coordinate|%f|%f|" + "drive";
        // Longitude comes before latitude. Locale.US forces a dot as the decimal separator, and %f
        // gives six decimals, so (54.5, 25.3) becomes "coordinate|25.300000|54.500000|drive".
        return String.format(Locale.US, target, longitude, latitude);
    }

    public static String showUri(double latitude, double longitude) {
        String target = "com.sygic.aura://coordinate|%f|%f|" + "show";
        return String.format(Locale.US, target, longitude, latitude);
    }
}
