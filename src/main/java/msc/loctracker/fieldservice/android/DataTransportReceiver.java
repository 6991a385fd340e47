/*
 * Relays each received broadcast to FieldServiceDataTransportService by starting that service with
 * an intent that copies the broadcast's action and extras. A null intent starts nothing and is
 * only logged.
 */
package msc.loctracker.fieldservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DataTransportReceiver extends BroadcastReceiver {

	static {
		TAG = "msc.loctracker.fieldservice.android.d";
	}

	private static final String TAG;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "GOT FieldServiceDataTransportBroadcastReceiver: " + intent); 
		
		if (intent != null) {
			Intent fsIntent = new Intent(context,
			        FieldServiceDataTransportService.class);
			// The service gets the same action string and every extra the broadcast carried.
			fsIntent.setAction(intent.getAction());
			fsIntent.putExtras(intent);
		    context.startService(fsIntent);
		} else {
			Log.e(TAG, "intent is null");
		}
	}
	
	private static int receiveCount;
}
