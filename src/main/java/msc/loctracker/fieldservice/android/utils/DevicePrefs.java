/*
 * Reads the stored device password from the application's shared preferences.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.SharedPreferences;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;

public class DevicePrefs {

    private static long lastCheckTime;
    private static boolean checkPending;


    /**
     * Returns null when no "devicePass" value has been saved.
     */
    public static String getDevicePass() {
        SharedPreferences sp=ApplicationContextHandler.getInstance().getPreferences();
        return sp.getString("devicePass",null);
    }

}
