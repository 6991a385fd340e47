/*
 * Checks the polyline decoder against a reference route, the encoder by a round trip, and the path
 * helpers on a small right-angled route.
 */
package app.geo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PolylineTest {

	// The reference route of the polyline format: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453).
	private static final String ENCODED = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

	@Test
	public void routePathDecodesToPointsAndEncodesBack() {
		List<GeoPoint> points = PolylineDecoder.decode(ENCODED);
		assertEquals(3, points.size());
		assertEquals(40.7, points.get(1).getLatitude(), 1e-5);
		assertEquals(-126.453, points.get(2).getLongitude(), 1e-5);

		List<GeoPoint> again = PolylineDecoder.decode(PolylineEncoder.encodePoints(points));
		for (int i = 0; i < points.size(); i++) {
			// A tolerance of 1.1e-5 allows one step of the 1e-5 grid that the encoder rounds to;
			// the 1e-9 check below would fail if 0.29 were truncated to 28999 units.
			assertEquals(points.get(i).getLatitude(), again.get(i).getLatitude(), 1.1e-5);
			assertEquals(points.get(i).getLongitude(), again.get(i).getLongitude(), 1.1e-5);
		}
		// 0.29 scales to 28999.999..., which is still 29000 units.
		assertEquals(0.29, PolylineDecoder.decode(PolylineEncoder.encodePoints(Arrays.asList(new GeoPoint(0.29, 0.57)))).get(0).getLatitude(), 1e-9);
	}

	@Test
	public void pathMeasuresAndFindsTheNearestPoint() {
		List<GeoPoint> path = Arrays.asList(new GeoPoint(54.0, 25.0), new GeoPoint(54.0, 25.01), new GeoPoint(54.01, 25.01));
		// 0.01 degree of longitude at 54 N is about 654 m, 0.01 degree of latitude about 1112 m.
		assertEquals(654 + 1112, PathUtils.pathLength(path, 0, 2), 10);
		// Index 2 at (54.01, 25.01) is about 250 m from the query point, while the other two
		// points are more than a kilometre away.
		assertEquals(2, PathUtils.nearestIndex(path, new GeoPoint(54.011, 25.012)));
	}
}
