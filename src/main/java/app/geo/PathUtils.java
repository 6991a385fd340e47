/*
 * Measures and searches polylines given as lists of GeoPoint, using GeoUtils for distances.
 * pathLength sums consecutive point distances over an inclusive index range, and segmentLengths
 * applies it between successive break indices. The nearest searches compute the target's latitude
 * sine and cosine once, then scan with GeoUtils.distanceFromPrecomputed against vertices or
 * against clamped segment projections. Out-of-range indices yield 0, an empty list, -1 or null.
 */
package app.geo;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {

    /**
     * Both indices are inclusive, so indices 2 to 4 sum d(2,3) + d(3,4). Equal indices give 0, and
     * so does an invalid range.
     */
    public static double pathLength(List<GeoPoint> polyLine, int firstPointIndex, int lastPointIndex) {
        double res = 0;
        if (polyLine != null && firstPointIndex >= 0 && firstPointIndex <= lastPointIndex && lastPointIndex < polyLine.size()) {
            for (int i = firstPointIndex; i <= lastPointIndex - 1; ++i) {
                double dist = GeoUtils.distance(polyLine.get(i), polyLine.get(i + 1));
                res += dist;
            }
        }
        return (res);
    }
    /**
     * n break indices give n - 1 lengths, so [0, 3, 5] yields the lengths of points 0..3 and 3..5.
     * Fewer than two indices give an empty list.
     */
    public static ArrayList<Double> segmentLengths(List<GeoPoint> path, List<Integer> breakPoints) {
        ArrayList<Double> out = new ArrayList<Double>();
        if (path != null && breakPoints !=null) {
            for (int i = 0; i < breakPoints.size() - 1; ++i) {
                out.add(pathLength(path, breakPoints.get(i), breakPoints.get(i + 1)));
            }
        }
        return (out);
    }

	/**
	 * Find the index of the point in the polyLine that is closest to the GeoPoint
	 * 
	 * @param polyLine a polyLine: list of GeoPoints
	 * 
	 * @return the index of the point that is the closest to the target 
	 */
	public static int nearestIndex(List<GeoPoint> polyLine, GeoPoint target) {
		return nearestIndexFrom(polyLine,target,-1);
	}

    /**
     * A negative start is treated as 0. The strict comparison keeps the earliest index when
     * distances tie.
     */
    public static int nearestIndexFrom(List<GeoPoint> polyLine, GeoPoint target, int startingIndex) {
        if(startingIndex<0) {
            startingIndex=0;
        }
        if (polyLine.size() > 0 && target != null && startingIndex<polyLine.size()) {
            int nearestIndex = startingIndex;
            double minDist = Double.MAX_VALUE;
            double sinLat = Math.sin(GeoUtils.toRadians(target.getLatitude()));
            double cosLat = Math.cos(GeoUtils.toRadians(target.getLatitude()));

            for (int i = startingIndex; i < polyLine.size(); ++i) {
                double dist = GeoUtils.distanceFromPrecomputed(target, sinLat, cosLat, polyLine.get(i));
                if (minDist > dist) {
                    minDist = dist;
                    nearestIndex = i;
                }
            }
            return (nearestIndex);
        }
        return(-1);
    }

    public static int nearestIndexOfPath(List<GeoPoint> polyLine, GeoPoint target) {
        return nearestSegmentInRange(polyLine,target,-1,-1);
    }

    /**
     * Returns the index of the first point of the nearest segment. end is an exclusive point bound
     * that defaults to the list size, so segments start from start up to end - 2. With start = end
     * - 1 no segment is measured and start is returned.
     */
    public static int nearestSegmentInRange(List<GeoPoint> polyLine, GeoPoint target, int start, int end) {
        if(start<0) {
            start=0;
        }
        if(end<0) {
            end=polyLine.size();
        }
        if (polyLine.size() > 0 && target != null && start<polyLine.size() && end<=polyLine.size() && start < end) {
            int nearestIndex = start;
            double minDist = Double.MAX_VALUE;
            double sinLat = Math.sin(GeoUtils.toRadians(target.getLatitude()));
            double cosLat = Math.cos(GeoUtils.toRadians(target.getLatitude()));

            for (int i = start; i < end -1; ++i) {
                double dist = GeoUtils.distanceFromPrecomputed(target, sinLat, cosLat, GeoUtils.projectOntoSegment(polyLine.get(i),polyLine.get(i+1),target));
                if (minDist > dist) {
                    minDist = dist;
                    nearestIndex = i;
                }
            }
            return (nearestIndex);
        }
        return(-1);
    }

    public static GeoPoint projectToSegment(List<GeoPoint> path, int segmentIndex, GeoPoint x) {
        GeoPoint res=null;
        if (path != null && x !=null && segmentIndex>=0 && segmentIndex < path.size()) {
            GeoPoint p1=path.get(segmentIndex);
            GeoPoint p2=p1;
            // The last point has no successor, so the segment collapses to that point and that
            // point is returned.
            if (segmentIndex+1 < path.size()){
                p2=path.get(segmentIndex+1);
            }
            res=GeoUtils.projectOntoSegment(p1,p2,x);
        }
        return(res);
    }

	/**
	 * Each search starts where the previous match was found, so results never decrease while
	 * matches succeed. A -1 result, from a null target or an empty polyline, is stored and makes
	 * the next search restart at 0.
	 */
	public static ArrayList<Integer> nearestIndices(List<GeoPoint> polyLine, List<GeoPoint> targets) {
        ArrayList<Integer> res=new ArrayList<Integer>();
		if (targets != null && polyLine !=null) {
            int start = 0;
            for(GeoPoint target : targets) {
                start = nearestIndexFrom(polyLine, target, start);
                res.add(start);
            }
		}
		return(res);
	}
}
