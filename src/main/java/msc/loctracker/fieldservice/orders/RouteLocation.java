/*
 * A labelled point on a route with the navigation method it came from, optional snap details and
 * an itinerary assigned later through setPath. SnapDetails is parsed from a JSON object, and each
 * field takes whatever JsonParams reads for its key.
 */
package msc.loctracker.fieldservice.orders;

import java.util.List;

import app.geo.GeoPoint;
import app.json.JsonLists;
import msc.loctracker.fieldservice.android.OrdersFragment.NavigationMethod;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONObject;

public class RouteLocation {

	private String label;
	private GeoPoint point;
	private NavigationMethod source;
	private SnapDetails snap;

	private Itinerary path;

	public RouteLocation(String label, GeoPoint point, SnapDetails snap, NavigationMethod source) {
		this.label = label;
		this.point = point;
		this.source = source;
		this.snap = snap;
	}
	
	public String getLabel() {
		return label;
	}
	
	public GeoPoint getPoint() {
		return point;
	}
	
	public NavigationMethod getSource() {
		return source;
	}

	/**
	 * Also true when SnapDetails.fromJson was given null, because that returns null.
	 */
	public boolean isUnsnapped() {
		return snap == null;
	}

	public SnapDetails getSnap() {
		return snap;
	}

	public Itinerary getPath() {
		return path;
	}

	public void setPath(Itinerary path) {
		this.path = path;
	}

	public static class SnapDetails {
		Double nearestSegmentDist;
		Integer nearestSegmentIndex;
		List<Integer> indexes;
		Boolean onPath;
		Integer fromPointIndex;

		/**
		 * Returns null for a null object. Otherwise each field holds whatever JsonParams reads for
		 * its key, so absent keys may leave fields empty.
		 */
		public static SnapDetails fromJson(JSONObject snap) {
			if (snap == null) {
				return null;
			}

			JsonParams params = new JsonParams(snap);
			SnapDetails result = new SnapDetails();

			result.nearestSegmentDist = params.readDouble("nearestSegmentDist");
			result.nearestSegmentIndex = params.readInteger("nearestSegmentIndex");
			result.onPath = params.getBoolean("onPath", (Boolean) null);
			result.fromPointIndex = params.readInteger("fromPointIndex");
			// If the indexes array cannot be converted, indexes stays null while the other parsed
			// fields are kept.
			try {
				result.indexes = params.readArray("indexes") == null ? null : JsonLists.toIntegerList(params.readArray("indexes"));
			} catch (Exception e) {
				// malformed indexes are ignored, the rest of the snap is still used
			}

			return result;
		}
	}

}
