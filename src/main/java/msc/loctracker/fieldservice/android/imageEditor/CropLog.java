/*
 * Writes an error message and its throwable to the Android error log under the tag "android-crop".
 */
package msc.loctracker.fieldservice.android.imageEditor;

import android.util.Log;

class CropLog {

    public static void logError(String message, Throwable e) {
        Log.e("android-crop", message, e);
    }
}
