/*
 * Requests GPS fixes and reports the first non-null location, an optional timeout, provider on/off
 * changes and a stop notice through LocationCallback. requestLocation first clears any earlier
 * request, then posts the timeout and registers a listener. Both the fix and the timeout go
 * through clearPending, which drops every posted callback and unregisters the listener, so
 * whichever comes first cancels the other. onStopped fires inside clearPending, before onLocation
 * or onTimeout.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;

public class LocationRequester {

    private LocationCallback callback;
    private LocationListener locationListener = null;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this object, and the timeout runs on that thread.
     */
    private Handler handler = new Handler();

    public LocationRequester(LocationCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        clearPending();
    }

    /**
     * A null timeout posts nothing, so the request then ends only on a fix or stop(). Updates are
     * asked for every 5000 ms with no minimum distance. If registration throws, the listener is
     * nulled and no onStopped fires, but a posted timeout still calls onTimeout.
     */
    public void requestLocation(Long timeout) {
        clearPending();
        if (timeout != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        clearPending();
                    }
                    // This runs even when the listener is already null, for example after a failed
                    // registration.
                    callback.onTimeout();
                }
            }, timeout);
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    clearPending();
                    callback.onLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onProviderStateChanged(provider, true);
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onProviderStateChanged(provider, false);
            }
        };
        LocationManager lm = (LocationManager) ApplicationContextHandler.getInstance().getSystemService(Context.LOCATION_SERVICE);
        try {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0f, locationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            locationListener = null;
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "requestForSingleLocation", "exception while registering listener " + e);
        }

    }

    private void clearPending() {
        handler.removeCallbacksAndMessages(null);
        unregisterListener();
    }


    private void unregisterListener() {
        if (locationListener != null) {
            LocationManager lm = (LocationManager) ApplicationContextHandler.getInstance().getSystemService(Context.LOCATION_SERVICE);
            lm.removeUpdates(locationListener);
            locationListener = null;
            callback.onStopped();
        }
    }

    public interface LocationCallback {
        void onLocation(Location location);
        void onProviderStateChanged(String provider, boolean state);

        void onTimeout();

        void onStopped();
    }
}
