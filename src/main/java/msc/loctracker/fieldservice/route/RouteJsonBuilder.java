/*
 * Builds route JSON from a list of points and helpers that pick which point indices to use as
 * waypoints. buildWaypointIndices() and buildWaypointIndicesWithNext() produce a start index, the
 * key points after it and the last index. buildRouteJson() turns each pair of consecutive indices
 * into a route part with scaled coordinates and an encoded polyline. findReachableIndex() and
 * findLastWithinDistance() estimate how far along the route a position can reach within a given
 * range.
 */
package msc.loctracker.fieldservice.route;

import java.util.ArrayList;
import java.util.List;

import app.geo.GeoPoint;
import app.geo.GeoUtils;
import app.geo.PolylineEncoder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RouteJsonBuilder {

    /**
     * Returns null for no points. With fewer than two key points, the object is still returned but
     * with an empty routeParts array.
     */
    public static JSONObject buildRouteJson(List<GeoPoint> routePoints, List<Integer> keyPoints, String name, JSONObject directives) {
        if(routePoints == null || routePoints.size() == 0) {
            return null;
        }
        JSONArray parts = new JSONArray();
        if(keyPoints != null) {
            for (int k = 0; k < keyPoints.size() - 1; k++) {
                int waypointFromIndex = keyPoints.get(k);
                int waypointToIndex = keyPoints.get(k + 1);

                GeoPoint geoFrom = routePoints.get(waypointFromIndex);
                GeoPoint geoTo = routePoints.get(waypointToIndex);

                // The first part starts at "start" and the last part ends at "finish"; every other
                // endpoint is "via". For example, key points [0, 4, 9] give the parts start→via
                // and via→finish.
                String fromType = k != 0 ? "via" : "start";
                String toType = k != keyPoints.size() - 1 - 1 ? "via" : "finish";

                // Degrees are scaled by 1e5 and truncated, so 12.345678 becomes 1234567.
                int latFrom = (int) (geoFrom.getLatitude() * 1e5);
                int lonFrom = (int) (geoFrom.getLongitude() * 1e5);
                int latTo = (int) (geoTo.getLatitude() * 1e5);
                int lonTo = (int) (geoTo.getLongitude() * 1e5);

                JSONObject waypointFrom = new JSONObject();
                waypointFrom.put("lat", latFrom);
                waypointFrom.put("lon", lonFrom);
                waypointFrom.put("type", fromType);
                JSONObject waypointTo = new JSONObject();
                waypointTo.put("lat", latTo);
                waypointTo.put("lon", lonTo);
                waypointTo.put("type", toType);


                // subList's end index is exclusive, so the +1 keeps the end waypoint. Next to each
                // other, parts share their boundary point, for example points 0..4 and 4..9.
                String polyline = PolylineEncoder.encodePoints(routePoints.subList(waypointFromIndex, waypointToIndex + 1));
                JSONArray roads = new JSONArray();
                JSONObject road = new JSONObject();
                road.put("polyline", polyline);
                roads.add(road);


                JSONObject routePart = new JSONObject();
                routePart.put("waypointFrom", waypointFrom);
                routePart.put("waypointTo", waypointTo);
                routePart.put("roads", roads);
                parts.add(routePart);
            }
        }

        JSONObject json = new JSONObject();
        json.put("status", "OK");
        json.put("version", "2.2");
        json.put("copyright", "\u00A9 2018 Sygic a.s.");
        json.put("name", "default");
        if(name != null) {
            json.put("name", name);
        }
        if(directives != null) {
            json.put("directives", directives);
        }
        json.put("routeParts", parts);

        return json;
    }

    public static List<Integer> buildWaypointIndices(List<GeoPoint> routePoints, List<Integer> keyPointsIndices, int routeLeftToCover) {
        List<Integer> waypointIndices = new ArrayList<>();
        // Returns null when there are no points or the start is past the last index. A negative
        // start is clamped to 0.
        if(routePoints == null || routePoints.size() == 0 || routeLeftToCover >= routePoints.size()) {
            return null;
        }
        if(routeLeftToCover < 0) {
            routeLeftToCover = 0;
        }
        waypointIndices.add(routeLeftToCover);
        waypointIndices.addAll(filterIndicesAfter(keyPointsIndices,routeLeftToCover));

        // The last index is appended unless a key point already covers it. When only the start is
        // in the list it is appended anyway. For example, 10 points, key points [2, 5] and start 3
        // give [3, 5, 9], while start 9 gives [9, 9].
        if(!waypointIndices.contains(routePoints.size() - 1) || waypointIndices.size() == 1) {
            waypointIndices.add(routePoints.size() - 1);
        }

        return waypointIndices;
    }

    public static List<Integer> buildWaypointIndicesWithNext(List<GeoPoint> routePoints, List<Integer> keyPointsIndices, int nextPointIndex, boolean addNext) {
        List<Integer> indices = buildWaypointIndices(routePoints, keyPointsIndices, nextPointIndex);

        if(addNext && indices != null && indices.size() > 0) {
            int nextStart = indices.get(0);
            // The next point is capped at the last index. With [3, 5, 9] it inserts 4, giving [3,
            // 4, 5, 9]. Nothing is added if that index is already in the list or if its point
            // equals the start point.
            int nextEnd = Math.min(nextStart + 1, routePoints.size() - 1);
            boolean identicalPoints = routePoints.get(nextStart).equals(routePoints.get(nextEnd));
            if (!indices.contains(nextEnd) && !identicalPoints) {
                indices.add(1, nextEnd);
            }
        }

        return indices;
    }

    /**
     * Keeps the input order and drops indices equal to the covered one. A null list gives an empty
     * list.
     */
    public static List<Integer> filterIndicesAfter(List<Integer> indices, int coveredIndex) {
        List<Integer> toReturn = new ArrayList<>();
        if(indices != null) {
            for(Integer i : indices) {
                if(i > coveredIndex) {
                    toReturn.add(i);
                }
            }
        }
        return toReturn;
    }

    public static int findReachableIndex(List<GeoPoint> routePoints, GeoPoint pnt, int currentRouteIndex, double remainingRange) {
        // An out-of-range current index is returned unchanged.
        if(routePoints == null || currentRouteIndex < 0 || currentRouteIndex >=routePoints.size()) {
            return currentRouteIndex;
        }
        // A range above 200000 counts as reaching the end of the route without measuring.
        if(remainingRange > 200000) {
            return routePoints.size() - 1;
        }
        double distanceFromRouteBuffer = 5000;
        double estimatedDriveBuffer = Math.sqrt(5);
        // The search radius widens the range by fixed margins. For a range of 10000 it is (10000 +
        // 5000) * √5 + 5000 ≈ 38541, in the units of GeoUtils.distance.
        int matchingRouteIndex = findLastWithinDistance(routePoints, currentRouteIndex, pnt, (remainingRange + distanceFromRouteBuffer) * estimatedDriveBuffer + distanceFromRouteBuffer);
        double remainingDistance = GeoUtils.distance(routePoints.get(matchingRouteIndex), routePoints.get(routePoints.size() - 1));

        // If the straight-line distance from the match to the route's end is less than the range,
        // the end is returned instead of the match.
        return remainingDistance < remainingRange ? routePoints.size() - 1 : matchingRouteIndex;
    }

    public static int findLastWithinDistance(List<GeoPoint> routePoint, int currentIndex, GeoPoint pnt, double maxDistance) {
        if(routePoint == null || currentIndex < 0 || currentIndex >=routePoint.size()) {
            return currentIndex;
        }
        int lastWithinIndex = currentIndex;
        // The scan runs backwards from the end, so the first hit is the highest index within
        // range. If no point qualifies, currentIndex is returned.
        for(int i = routePoint.size() - 1; i >= currentIndex; i--) {
            double routePointDistance = GeoUtils.distance(pnt, routePoint.get(i));
            if(routePointDistance <= maxDistance) {
                lastWithinIndex = i;
                break;
            }
        }
        return lastWithinIndex;
    }
}
