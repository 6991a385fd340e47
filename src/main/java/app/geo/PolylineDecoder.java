/*
 * Decodes an encoded polyline string into GeoPoints. Each point is a latitude delta then a
 * longitude delta, added to running integer totals and scaled by 1e-5 degrees.
 */
package app.geo;

import java.util.ArrayList;

public class PolylineDecoder {
	/**
	 * Decodes the given encoded polyline string into a list of points.
	 * 
	 * @param encodedString The string to decode.
	 */
	public static ArrayList<GeoPoint> decode(final String encodedString) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
	    int index = 0;
	    int lat = 0, lng = 0;

	    while (index < encodedString.length()) {
	     int b, shift = 0, result = 0;
	     do {
	      // Each character minus 63 carries 5 data bits, low group first, and a value of 0x20 or
	      // more means another character follows. A string ending inside a value makes charAt
	      // throw StringIndexOutOfBoundsException.
	      b = encodedString.charAt(index++) - 63;
	      result |= (b & 0x1f) << shift;
	      shift += 5;
	     } while (b >= 0x20);
	     // An odd result is negative: 3 decodes to ~1 = -2, while 2 decodes to 1.
	     int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	     lat += dlat;

	     shift = 0;
	     result = 0;
	     do {
	      b = encodedString.charAt(index++) - 63;
	      result |= (b & 0x1f) << shift;
	      shift += 5;
	     } while (b >= 0x20);
	     int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	     lng += dlng;

	     double latitude =  ((double) lat * 1E-5) ;
	     double longitude = ((double) lng * 1E-5) ;
	     GeoPoint p = new GeoPoint( latitude, longitude );
	     points.add( p );
	    }

	    return (points);
	}
}
