package app.geo;

/**
 * A point on the Earth: latitude and longitude in degrees.
 */
public class GeoPoint {

	private final double latitude;
	private final double longitude;

	public GeoPoint(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
