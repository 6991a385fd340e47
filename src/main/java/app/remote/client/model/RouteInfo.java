package app.remote.client.model;

import android.os.Bundle;

/**
 * A position as the service reports it: latitude and longitude in degrees multiplied by 100000.
 * Also the location of an {@link ItemWrapper}.
 */
public class RouteInfo {

    private int latitudeE5;
    private int longitudeE5;

    public RouteInfo() {
    }

    public RouteInfo(int latitudeE5, int longitudeE5) {
        this.latitudeE5 = latitudeE5;
        this.longitudeE5 = longitudeE5;
    }

    public int getLatitudeE5() {
        return latitudeE5;
    }

    public int getLongitudeE5() {
        return longitudeE5;
    }

    /**
     * Null for a null bundle, so a reply without "value" gives no position.
     */
    public static RouteInfo fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        return new RouteInfo(bundle.getInt("lat"), bundle.getInt("lon"));
    }

    @Override
    public String toString() {
        return "lat=" + latitudeE5 + " lon=" + longitudeE5;
    }
}
