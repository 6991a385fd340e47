/*
 * Computes distances in meters between latitude/longitude points on a sphere, using the spherical
 * cosine formula with a hand-written arc cosine, and clamps a point onto a segment. Both distance
 * overloads end in haversine. distanceFromPrecomputed feeds distanceFromTrig, so a caller can
 * compute one point's latitude sine and cosine once and reuse them over many comparisons, as
 * PathUtils does.
 */
package app.geo;

public class GeoUtils {

    public static int TILE_SIZE = 256;
	
	public static double distance(final GeoPoint obj1, final GeoPoint obj2) {
		return distance(obj1.getLatitude(), obj1.getLongitude(), obj2.getLatitude(), obj2.getLongitude());
	}

	public static double distance(final double _lat1, final double _lng1,
			final double _lat2, final double _lng2) {
		return haversine(_lat1, _lng1, _lat2, _lng2);
	}

    // Spherical law of cosines; the result is in meters
    public static final double haversine(final double lat1, final double lng1,
                                         final double lat2, final double lng2) {
        final double lat1Rad = toRadians(lat1);
        final double lat2Rad = toRadians(lat2);
        final double dLngRad = toRadians(lng1 - lng2);

        // x is the cosine of the central angle. Floating-point error can push it just above 1 for
        // equal or very close points, so it is capped at 1 to keep arcCos from returning NaN.
        final double x = Math.sin(lat1Rad) * Math.sin(lat2Rad) + Math.cos(lat1Rad) * Math.cos(lat2Rad)
                * Math.cos(dLngRad);
        final double v = arcCos((x <= 1) ? x : 1);
        // Degrees of arc times 60 gives nautical miles, which are then turned into statute miles,
        // kilometers and meters. Two equator points one degree of longitude apart give about
        // 111,190 m.
        return toDegrees(v) * 60 * 1.1515 * 1.609344 * 1000;
    }

    public static final double distanceFromTrig(final double dtg, final double sinlt1, final double coslt1, final double sinlt2, final double coslt2) {

        final double x = (sinlt1 * sinlt2) + (coslt1 * coslt2 * dtg);
        final double g = arcCos((x <= 1) ? x : 1);
        final double l = toDegrees(g) * 60 * 1.1515 * 1.609344 * 1000; // meters

        return l;
    }
    /**
     * sLt and cLt must be the sine and cosine of obj1's latitude in radians; obj1 supplies only
     * its longitude.
     */
    public static double distanceFromPrecomputed(GeoPoint obj1, final double sLt,
                                                 final double cLt, GeoPoint obj2) {
        final double sLt2 = Math.sin(toRadians(obj2.getLatitude()));
        final double cLt2 = Math.cos(toRadians(obj2.getLatitude()));
        final double dtg = Math.cos(toRadians(obj1.getLongitude() - obj2.getLongitude()));
        return distanceFromTrig(dtg, sLt, cLt, sLt2, cLt2);
    }
    public static final double toDegrees(final double a) {
        return a * (180 / Math.PI);
    }

	public static final double toRadians(final double a) {
		return a * (Math.PI / 180);
	}

    /**
     * Builds acos from atan(sqrt(1 - a²) / a), with exact results at -1, 0 and 1 and a π - atan
     * branch for negatives. For a = -0.5 this gives π - π/3 = 2π/3, and NaN or inputs outside [-1,
     * 1] give NaN.
     */
    public static final double arcCos(double a) {
        if (Double.isNaN(a)) {
            return Double.NaN;

        } else if (a > 1 || a < -1) {
            return Double.NaN;
        }
        if (a == -1) {
            return Math.PI;
        } else if (a == 1) {
            return 0;
        } else if (a == 0) {
            return Math.PI / 2;
        } else if (a < 0) {
            return Math.PI - Math.atan(Math.sqrt(1 - (a * a)) / a * -1);
        }

        return Math.atan(Math.sqrt(1 - (a * a)) / a);
    }
    /**
     * Treats latitude and longitude as flat x/y coordinates: u is the position of x's
     * perpendicular foot along p1→p2, clamped to the endpoints, which are returned as the same
     * instances. For p1 (0,0), p2 (0,2) and x (1,1), u = 0.5 and the result is (0,1).
     */
    public static GeoPoint projectOntoSegment(GeoPoint p1, GeoPoint p2, GeoPoint x){
        if ((p1.getLatitude()==p2.getLatitude()) && (p1.getLongitude()==p2.getLongitude())) {
            return(p1) ;
        }
        double xLat = Math.toRadians(x.getLatitude());
        double xLng = Math.toRadians(x.getLongitude());

        double p1Lat = Math.toRadians(p1.getLatitude());
        double p1Lng = Math.toRadians(p1.getLongitude());

        double p2Lat = Math.toRadians(p2.getLatitude());
        double p2Lng = Math.toRadians(p2.getLongitude());

        double dx = p2Lat - p1Lat ;
        double dy = p2Lng - p1Lng ;

        double u = ( (xLat - p1Lat) * dx + (xLng - p1Lng) * dy ) / (dx*dx + dy*dy) ;

        if (u <= 0) {
            return(p1);
        }
        if (u >= 1) {
            return(p2);
        }

        double latProjection = p1.getLatitude() + (p2.getLatitude() - p1.getLatitude())*u;
        double lngProjection = p1.getLongitude() + u*(p2.getLongitude() - p1.getLongitude());
        return(new GeoPoint(latProjection,lngProjection)) ;
    }
}
