/*
 * Logs each broadcast it receives together with its action; when the action is
 * MY_PACKAGE_REPLACED, it first sets the shared CommService.stopRequested flag to true.
 */
package msc.loctracker.fieldservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import msc.loctracker.fieldservice.comm.CommService;

public class BootAndUpdateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = BootAndUpdateBroadcastReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction().equals("android.intent.action.BOOT_COMPLETED");
        // Only the package-replaced action changes any state; boot and other actions are just
        // logged.
        if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // request the comm service to stop after the app was updated
            CommService.stopRequested.set(true);
        }
        String message = "Boot or update intent received: " + intent.getAction();
        Log.i(TAG, message);
    }
}
