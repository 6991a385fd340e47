/*
 * Turns trip tasks and route results into Itinerary objects. createStopOffPoints walks the
 * selected tasks in order and collects, in parallel lists, a starting point, each task's waypoints
 * and its end point, dropping waypoints the car has passed on the first task and gathering leg
 * distances from stored values or the task's path; toItineraryPoints packs those lists into
 * ItemWrapper points. parseRouteResult and buildItinerary do the same for a route JSON object. The
 * other helpers read task system params, turn route-detail JSON into segment distances or a
 * summary, and compare distances.
 */
package msc.loctracker.fieldservice.orders;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import app.remote.client.model.ItemWrapper;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.config.DetailedTripTask;
import app.geo.GeoPoint;
import app.geo.GeoUtils;
import app.geo.PathUtils;
import app.geo.PolylineDecoder;

public class RouteStopBuilder {

    private static final String TAG = RouteStopBuilder.class.getName();
    
    /**
     * Each added point appends one entry to lats, lons, canPass, canStop and the caller's
     * debugSources, tagged gps, car, task or wp, so those lists stay index-aligned. wpDistances
     * gets leg lengths only for tasks that have distances, and may hold nulls. When currentLoc is
     * given the first task is trimmed against it; otherwise a starting point comes from the
     * planned-from-car location or the last completed task.
     */
    public static Itinerary createStopOffPoints(ArrayList<DetailedTripTask> selectedTasks, DetailedTripTask lastCompletedTask, GeoPoint currentLoc, List<String> debugSources )
    {              
    	Log.d(TAG, "createStopOffPoints - selected tasks: " + selectedTasks.size() + " has last completed: " + (lastCompletedTask != null) + " current location: " + (currentLoc ));
    	
        // When currentLoc is non-null, only the first task takes the car-position branch; every
        // later task takes the else branch.
        boolean first = true;


    	ArrayList<Double> lats = new ArrayList<Double>();
        ArrayList<Double> lons = new ArrayList<Double>();
        ArrayList<Boolean> canPass = new ArrayList<Boolean>();
        ArrayList<Boolean> canStop = new ArrayList<Boolean>();
    	ArrayList<Double> wpDistances = new ArrayList<Double>();
    	
        for( DetailedTripTask dtt : selectedTasks )
        {       
            ArrayList<GeoPoint> waypoints = getWaypoints(dtt);
            // Null when the task stores no wpDistances; filled from the decoded path below when
            // one exists.
            ArrayList<Double> pathTaskDistances = getWaypointDistances(dtt);

            Log.d(TAG, "wp: " + waypoints );
            Log.d(TAG, "wp distances: " + pathTaskDistances );

            ArrayList<GeoPoint> path = new ArrayList<GeoPoint>();
            ArrayList<Integer> path_indexes = new ArrayList<Integer>();

            if( dtt.getCustomKey() != null )
            {
                // customKey is decoded as the task's path polyline; without it no path-based
                // trimming or remaining distance is possible.
                path = PolylineDecoder.decode( dtt.getCustomKey() );
                // For each waypoint, the index of the closest point on the decoded path, used
                // below to order waypoints along the path.
                path_indexes = PathUtils.nearestIndices( path, waypoints );

                if( pathTaskDistances == null )
                {
                    // With n waypoints this gives n+1 legs, from path start to the first waypoint
                    // through to the last waypoint and on to the path end, so index i+1 is the leg
                    // leaving waypoint i.
                    pathTaskDistances = computePathDistances( path, path_indexes );
                }
            }

            // The car becomes the starting point, and the first task's waypoints it has already
            // passed are dropped.
            if( (currentLoc != null) && first )
            {
                first = false;

                // Add car as starting point for first task
                lats.add(currentLoc.getLatitude());
                lons.add(currentLoc.getLongitude());
                canPass.add(true);
                canStop.add(true);
                debugSources.add("gps");


                // Filter waypoints
                // Find nearest waypoint to car
                // Check if start point ( from last completed or from car )
                //   is closer than the nearest waypoint
                //   if it is, use all waypoints. if not use the ones after the nearest

                int nearestWPIndex = PathUtils.nearestIndex( waypoints, currentLoc );

                Log.d(TAG, "nearest waypoint to car: " + currentLoc + " " + nearestWPIndex + " waypoints: " + waypoints.size() );

                // -1 means none of this task's waypoints are used, and the route runs from the car
                // straight to the task end point.
                int from_index = -1;
                if( nearestWPIndex >= 0 )
                {
                    double car_end_distance = GeoUtils.distance( currentLoc, getEndPoint( dtt ) );
                    Log.d(TAG, "distance from car to end point: " + car_end_distance );

                    double car_wp_distance = GeoUtils.distance( currentLoc, waypoints.get( nearestWPIndex ) );
                    Log.d(TAG, "distance from car to waypoint: " + car_wp_distance );

                    GeoPoint startLocation = null;
                    if( dtt.isPlannedFromCar() )
                    {
                        startLocation = getPlannedFromCarLocation( dtt );
                    }
                    else if( lastCompletedTask != null ) startLocation = getEndPoint( lastCompletedTask );
                    if( startLocation != null )
                    {
                        double car_start_distance = GeoUtils.distance( currentLoc, startLocation );
                        Log.d(TAG, "distance from car to start point: " + car_start_distance );
                    }

                    // The car is nearer its nearest waypoint than the end point, so waypoints up
                    // to that one count as passed. Example: car 5000 from the end and 2000 from
                    // waypoint 3 of 6 gives from_index 4; at waypoint 5 of 6 the index would run
                    // past the list and becomes -1.
                    if( car_end_distance > car_wp_distance )
                    {
                        from_index = nearestWPIndex + 1;                        
                        if( from_index >= waypoints.size() )
                        {
                            from_index = -1;
                        }

                        // The car is no farther from its start location than from that waypoint,
                        // so it has not set out yet and every waypoint is kept.
                        if( startLocation != null && GeoUtils.distance( currentLoc, startLocation ) <= car_wp_distance )
                        {
                            Log.d(TAG, "start point is closer to car than wp, use all wp");
                            from_index = 0;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "end point is closer to car than wp, don't use wp");
                    }
                }

                if( dtt.getCustomKey() != null )
                {
                    int nearest_path_index = PathUtils.nearestIndex( path, currentLoc );
                    if( nearest_path_index >= 0 )
                    {
                        GeoPoint nearest_path_point = path.get( nearest_path_index );
                        double nearest_path_distance = GeoUtils.distance( currentLoc, nearest_path_point );
                        // Farther than 1000 in GeoUtils.distance units, the car counts as off the
                        // path and no remaining distance is measured.
                        boolean onPath = nearest_path_distance < 1000;
                        Log.d(TAG, "nearestPathPointIndex: " + nearest_path_index + " " + nearest_path_point + " " + nearest_path_distance + " on path: " + onPath );

                        // Use the first waypoint that lies ahead of the car's position on the path
                        boolean no_suitable_waypoint_after_nearest_path_point = true;
                        // This replaces the choice made above: the scan starts at the nearest
                        // waypoint and picks the first one whose path index lies beyond the car's
                        // path index, so a from_index of 0 set above becomes at least
                        // nearestWPIndex.
                        if( nearestWPIndex >= 0 && from_index >= 0 )
                        {
                            for( int i = nearestWPIndex; i < waypoints.size(); ++i )
                            {
                                if( nearest_path_index >= path_indexes.get(i) )
                                {
                                    continue;
                                }
                                from_index = i;
                                no_suitable_waypoint_after_nearest_path_point = false;
                                break;
                            }
                        }

                        // If the scan found nothing ahead of the car, or the filtering above had
                        // already rejected the waypoints, none are used.
                        if( from_index < 0 || no_suitable_waypoint_after_nearest_path_point )
                        {
                            from_index = -1;
                        }


                        // Stays null when the car is off the path; otherwise it is the path length
                        // from the car's nearest path point to the first used waypoint's path
                        // point, or to the path end.
                        Double remainingDistance = null;
                        if( onPath )
                        {
                            if( from_index >= 0 )
                            {
                                int distance_end_index = path_indexes.get(from_index).intValue();
                                remainingDistance = PathUtils.pathLength( path, nearest_path_index, distance_end_index );
                                Log.d(TAG, "(use next wp after nearest wp: " + from_index + " " + (distance_end_index) + ") remaining distance: " + remainingDistance );
                            }
                            else
                            {                                
                                remainingDistance = PathUtils.pathLength( path, nearest_path_index, path.size()-1 );
                                Log.d(TAG, "(use end point) remaining distance: " + remainingDistance );
                            }
                        }
                        if( pathTaskDistances != null )
                        {
                            // This is the car's leg; it is added only when the task has distances,
                            // keeping wpDistances in step with the legs that follow.
                            wpDistances.add(remainingDistance);
                        }
                    }
                }
                else if( pathTaskDistances != null )
                {
                    // There is no path to measure on, so the car's leg gets a null placeholder.
                    wpDistances.add(null);
                }

                Log.d(TAG, "using waypoints from index: " + from_index + " nearest index: " + nearestWPIndex );

                if( from_index != -1 )
                {
                    int total_added = 0;
                    for( int i = from_index; i < waypoints.size() ; ++i )
                    {
                        GeoPoint wp = waypoints.get(i);

                        lats.add(wp.getLatitude() );
                        lons.add(wp.getLongitude() );
                        canPass.add(true);

                        // Waypoints are pass-through points and are never stops.
                        canStop.add(false);

                        debugSources.add("wp");

                        total_added++;

                        if( pathTaskDistances != null )
                        {
                            // Index i+1 is the leg leaving waypoint i. Example: 3 waypoints give
                            // legs d0 to d3; from_index 1 adds d2 and d3, which after the car leg
                            // cover car to wp1, wp1 to wp2 and wp2 to the end.
                            wpDistances.add( pathTaskDistances.get(i+1));
                        }
                    }

                    Log.d(TAG, "used waypoints: " + total_added + " total waypoints: " + waypoints.size() + " " );
                }
            }
            else
            {
                // A starting point is added only while nothing is in the route yet; the
                // planned-from-car location takes precedence over the last completed task's end,
                // and a null location adds nothing.
                if( canPass.size() == 0 )
                {
                    if( dtt.isPlannedFromCar()  )
                    {
                        GeoPoint loc = getPlannedFromCarLocation( dtt );
                        Log.d(TAG, "include from car: " + dtt.toString() + " " + loc );
                        if( loc != null )
                        {
                            lats.add(loc.getLatitude());
                            lons.add(loc.getLongitude());
                            canPass.add(true);
                            canStop.add(true);
                            debugSources.add("car");
                        }
                    }
                    else
                    {
                        if( lastCompletedTask != null )
                        {
                            GeoPoint loc = getEndPoint( lastCompletedTask );
                            Log.d(TAG, "include last completed: " + lastCompletedTask.toString() + " " + loc );
                            if( loc != null )
                            {
                                lats.add(loc.getLatitude());
                                lons.add(loc.getLongitude());
                                canPass.add(true);
                                canStop.add(true);

                                debugSources.add("task");
                            }
                        }
                    }
                }

                for (GeoPoint wp : waypoints) {
                    lats.add(wp.getLatitude());
                    lons.add(wp.getLongitude());
                    canPass.add(true);

                    canStop.add(false);

                    debugSources.add("wp");

                }

                if( pathTaskDistances != null )
                {
                    // All of the task's legs are taken here, including the one into the first
                    // waypoint, since no waypoint was dropped.
                    wpDistances.addAll(pathTaskDistances);
                }
            }

            // Every task ends with its own end point; unlike the starting points it is marked
            // canStop false.
            GeoPoint loc = getEndPoint( dtt );
            lats.add(loc.getLatitude());
            lons.add(loc.getLongitude());            
            canPass.add(true);
            canStop.add(false);

            debugSources.add("task");
        }

    	ArrayList<ItemWrapper> list = toItineraryPoints( lats, lons, canPass, canStop);
    	return new Itinerary( list, wpDistances );
    }

    /**
     * Brackets a copy of path_indexes with 0 and the last path index, so the caller's waypoint
     * indexes stay as they are. The lengths then run from path start to the first waypoint, from
     * each waypoint to the next, and from the last waypoint to the path end. An empty path adds no
     * bounds.
     */
    private static ArrayList<Double> computePathDistances( ArrayList<GeoPoint> path, ArrayList<Integer> path_indexes )
    {
        ArrayList<Double> wpDistances;
        path_indexes = new ArrayList<Integer>( path_indexes );
        // Add 0 and path last index to compute distances ( distances between 0 and nearest path point )
        if( path.size() > 0 )
        {
            path_indexes.add(path.size()-1);
            path_indexes.add(0, 0);
        }

        wpDistances = PathUtils.segmentLengths(path, path_indexes);

        // debug info
        double total = 0;
        // Summed only for the log line below.
        for( Double d : wpDistances ) total += d;

        Log.d( TAG, "indexes: " + path_indexes.toString() );
        Log.d( TAG, "distances: " + wpDistances.toString() );
        Log.d( TAG, "total path distance: " + (int)total );

        return wpDistances;
    }

    /**
     * Reads the encoded polyline under wpEnc; an absent value gives an empty list, not null.
     */
    static public ArrayList<GeoPoint> getEncodedWaypoints( DetailedTripTask task )
    {
    	ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
    	String encodedWaypoints = task.getSystemParams().readString("wpEnc");
    	if( encodedWaypoints != null )
    	{
    		waypoints = PolylineDecoder.decode(encodedWaypoints);	
    	} 	
    	return waypoints;
    }
    
    /**
     * The encoded form wins; the JSON waypoints are read only when it yields no points.
     */
    static public ArrayList<GeoPoint> getWaypoints( DetailedTripTask task )
    {
    	ArrayList<GeoPoint> waypoints = getEncodedWaypoints(task);
    	if( waypoints.size() == 0 )
    	{
    		waypoints = getJsonWaypoints(task);
    	}
    	return waypoints;
    }

    /**
     * Returns null when wpDistances is absent, and an empty list for an empty array. Each element
     * must be an integral JSON number: json-simple parses those as Long, and a fractional value
     * fails the cast.
     */
    static public ArrayList<Double> getWaypointDistances( DetailedTripTask task )
    {
        ArrayList<Double> distances = null;

        org.json.simple.JSONArray json_arr = task.getSystemParams().readArray("wpDistances");

        if( json_arr != null )
        {
            distances = new ArrayList<Double>();
            distances.ensureCapacity(json_arr.size());
            for( int i = 0; i < json_arr.size(); ++i )
            {
                distances.add( (double)(long)(Long)json_arr.get(i) );
            }
        }
        return distances;
    }

    /**
     * Entries missing lat or lng are skipped. Both must be decimal values, since json-simple
     * yields Long for a whole-number literal and the Double cast would then fail.
     */
    static public ArrayList<GeoPoint> getJsonWaypoints( DetailedTripTask task )
    {
    	ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
		org.json.simple.JSONArray waypointArray = task.getSystemParams().readArray("waypoints");
		
		if( waypointArray != null )
    	{
			waypoints.ensureCapacity(waypointArray.size());
	    	for( int i = 0 ; i < waypointArray.size() ; i++ )
	    	{
	    		org.json.simple.JSONObject o = (org.json.simple.JSONObject)waypointArray.get(i);
	    		Double lat = (Double)o.get("lat");
	    		Double lng = (Double)o.get("lng");
	    		if( lat != null && lng != null )
	    		{
	    			waypoints.add( new GeoPoint( lat, lng ) );
	    		}
	    	}
    	}
		
		return waypoints;
	}

	/**
	 * Returns null unless the task gives exactly two non-null coordinates, read as latitude then
	 * longitude.
	 */
	static public GeoPoint getEndPoint( DetailedTripTask task )
    {
    	GeoPoint loc = null;
    	Double[] coordinates = task.getCoordinates( false );
    	if( coordinates.length == 2 && coordinates[0] != null && coordinates[1] != null )
    	{    		
    		loc = new GeoPoint( coordinates[0], coordinates[1] );
    	}
    	return loc;
    }

	/**
	 * Returns null unless plannedFromCarLocation holds both latitude and longitude; as with the
	 * JSON waypoints, both must be decimal values.
	 */
	static public GeoPoint getPlannedFromCarLocation( DetailedTripTask task )
	{   		
		GeoPoint loc = null;    	
		org.json.simple.JSONObject plannedFromCarInfo = task.getSystemParams().readParams( "plannedFromCarLocation" );
        if( plannedFromCarInfo != null )
        {                
            Double latitude = (Double) plannedFromCarInfo.get("latitude");
            Double longitude = (Double) plannedFromCarInfo.get("longitude");
            if( latitude != null && longitude != null )
            {
            	loc = new GeoPoint(latitude, longitude);
            }
        }

        return loc;
	}
	
    /**
     * The four lists must be the same length, indexed by lats. Coordinates are scaled by 100000
     * and truncated toward zero, so latitude 48.1234567 becomes 4812345 and -0.000015 becomes -1.
     * The first point gets code 3 and the last code 2, and a one-point list gets only 3; middle
     * points get 1 when passable and 4 otherwise, and canStop passes through unchanged.
     */
    static public ArrayList<ItemWrapper> toItineraryPoints( ArrayList<Double> lats, ArrayList<Double> lons, ArrayList<Boolean> canPass, ArrayList<Boolean> canStop )
    {
    	ArrayList<ItemWrapper> list = new ArrayList<ItemWrapper>();
    	for( int i = 0; i < lats.size(); ++i )
        {
            double lat = lats.get(i);
            double lon = lons.get(i);

            boolean pass = canPass.get(i);
            boolean stop = canStop.get(i);

            int clon = (int )(lon*100000);
            int clat = (int )(lat*100000);
            if( i == 0 ) list.add( new ItemWrapper(false, stop, 3, clon, clat, -1, 0, "", "", "") );
            else if( i == (lats.size()-1) ) list.add( new ItemWrapper(false, stop, 2, clon, clat, -1, 0, "", "", "") );
            else
            {
                if( pass ) list.add( new ItemWrapper(false, stop, 1, clon, clat, -1, 0, "", "", "") );
                else list.add( new ItemWrapper(false, stop, 4, clon, clat, -1, 0, "", "", "" ) );
            }
        }
    	
    	return list;
    }

    /**
     * Collects distanceRemaining for each waypoint, counting a missing value as 0, and returns the
     * differences between consecutive entries, so n waypoints give n-1 values. Example: 12000,
     * 8000, 3000 gives -4000 and -5000. Returns null for null input or JSON that fails to parse.
     */
    public static ArrayList<Long> getSegmentDistances( String routeDetailInfo )
    {
        ArrayList<Long> result = null;

        if( routeDetailInfo != null )
        {
            JSONParser jparser = new JSONParser();
            try
            {
                org.json.simple.JSONObject data_main = (org.json.simple.JSONObject)jparser.parse(routeDetailInfo);
                if( data_main != null )
                {
                    ArrayList<Long> distances = new ArrayList<Long>();
                    org.json.simple.JSONArray waypoints = (org.json.simple.JSONArray)data_main.get("waypoints");
                    for( int i = 0; i < waypoints.size(); ++i )
                    {
                        org.json.simple.JSONObject wp = (org.json.simple.JSONObject)waypoints.get(i);
                        org.json.simple.JSONObject status = (org.json.simple.JSONObject)wp.get("realtimeStatus");
                        Long distance = (Long) status.get("distanceRemaining");
                        if( distance != null )
                        {
                            distances.add(distance);
                        }
                        else distances.add(Long.valueOf(0L));
                    }

                    result = new ArrayList<Long>();
                    for( int i = 0; i < distances.size() - 1; ++i )
                    {
                        result.add(distances.get( i+1 )-distances.get(i) );
                    }
                }
            }
            catch( ParseException ex )
            {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static ArrayList<Long> getSegmentDistancesStrict( String routeDetailInfo )
    {
        ArrayList<Long> result = null;

        if( routeDetailInfo != null )
        {
            JSONParser jparser = new JSONParser();
            try
            {
                org.json.simple.JSONObject data_main = (org.json.simple.JSONObject)jparser.parse(routeDetailInfo);
                if( data_main != null )
                {
                    ArrayList<Long> distances = new ArrayList<Long>();
                    org.json.simple.JSONArray waypoints = (org.json.simple.JSONArray)data_main.get("waypoints");
                    for( int i = 0; i < waypoints.size(); ++i )
                    {
                        org.json.simple.JSONObject wp = (org.json.simple.JSONObject)waypoints.get(i);
                        org.json.simple.JSONObject status = (org.json.simple.JSONObject)wp.get("realtimeStatus");
                        Long distance = (Long) status.get("distanceRemaining");
                        if( distance != null )
                        {
                            distances.add(distance);
                        }
                        else return null;
                    }

                    result = new ArrayList<Long>();
                    for( int i = 0; i < distances.size() - 1; ++i )
                    {
                        result.add(distances.get( i+1 )-distances.get(i) );
                    }
                }
            }
            catch( ParseException ex )
            {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds a multi-line summary of the counters and each waypoint's status. Distance, time and
     * ETA are read only for unvisited waypoints, and reading stops at the first missing one,
     * leaving it and those after it at -1 or n/a. Any other missing field logs an audit event with
     * the error message and returns null, as does null input.
     */
    public static String describeRouteDetails( String json_route_info )
    {
        String route_info = null;
        try
        {
            if( json_route_info != null )
            {
                JSONObject json_main = new JSONObject( json_route_info );
                String num_visited = json_main.getString("numVisited");
                String num_unvisited = json_main.getString("numUnvisited");
                String num_predicted_late_arrivals   = json_main.getString("numPredictedLateArrivals");
                String num_predicted_early_arrivals  = json_main.getString("numPredictedEarlyArrivals");
                JSONArray route_points = json_main.getJSONArray("waypoints");

                route_info = "visited/unvisited/early/late:" + num_visited + "/" + num_unvisited + "/" + num_predicted_early_arrivals + "/" + num_predicted_late_arrivals +"\n";
                for( int i = 0 ; i< route_points.length() ; i++ )
                {
                    JSONObject route_elem = route_points.getJSONObject(i);
                    String waypoint_id = route_elem.getString("waypointId");
                    JSONObject realtime_status = route_elem.getJSONObject("realtimeStatus");
                    String status = realtime_status.getString("status");

                    String eta = "n/a";
                    int distance_remaining = -1;
                    int time_remaining = -1;
                    if( status.compareTo("unvisited") == 0 )
                    {
                        try
                        {
                            distance_remaining = realtime_status.getInt("distanceRemaining");
                            time_remaining = realtime_status.getInt("timeRemaining");
                            eta = realtime_status.getString("estimatedTimeArrival");
                        }
                        catch ( JSONException ex )
                        {
                        }
                    }
                    route_info = route_info + "waypointId=" + waypoint_id + ","
                            + "status=" + status + "\n"
                            + "eta=" + eta + "\n"
                            + "distanceRemaining=" + String.valueOf(distance_remaining)  + "\n"
                            + "timeRemaining=" + String.valueOf(time_remaining)  + "\n";
                }
                return route_info;
            }
        }
        catch( JSONException ex )
        {
            route_info = null;
            org.json.simple.JSONObject data = new org.json.simple.JSONObject();
            String message = ex.getMessage();
            data.put("msgError", message );
            AuditLogger.logBackgroundActionAsync( AuditLogger.EventCategory.NAVIGATION, "parseRouteDetailInfoFail", data );
        }

        return route_info;
    }

    /**
     * Null input gives null output; JSON nulls stay null elements, and a non-integral number fails
     * the Long cast.
     */
    private static ArrayList<Long> toLongList( org.json.simple.JSONArray json_arr )
    {
        ArrayList<Long> list = null;
        if( json_arr != null )
        {
            list = new ArrayList<Long>();
            for( int i = 0; i < json_arr.size(); ++i)
            {
                Long value = (Long)json_arr.get(i);
                list.add(value);
            }
        }

        return list;
    }

    /**
     * Returns null when route, path, distances or pointStatus is missing, so buildItinerary gets
     * non-null distances and status.
     */
    public static Itinerary parseRouteResult( org.json.simple.JSONObject route, boolean track_start_strict_check )
    {
        if( route == null ) return null;

        String path = (String)route.get("path");
        if( path == null ) return null;

        ArrayList<GeoPoint> points = PolylineDecoder.decode(path);

        if( route.get("distances") == null ) return null;

        ArrayList<Long> distances = RouteStopBuilder.toLongList((org.json.simple.JSONArray)route.get("distances"));

        String status = (String)route.get("pointStatus");
        if( status == null ) return null;

        return buildItinerary( track_start_strict_check, points, distances, status );
    }

    /**
     * Null distances are kept as null entries. Point i reads character i of status, so status must
     * be at least as long as the decoded path. A character other than 2 marks the point
     * impassable, code 4, unless track_start_strict_check is set, which keeps every point
     * passable. Only the first point gets stop true; the first and last points get codes 3 and 2,
     * as in toItineraryPoints.
     */
    private static Itinerary buildItinerary( boolean track_start_strict_check, ArrayList<GeoPoint> points, ArrayList<Long> supplied_distances, String status )
    {
        ArrayList<ItemWrapper> list = new ArrayList<ItemWrapper>();

        ArrayList<Double> distances = new ArrayList<Double>();
        for( int i = 0; i < supplied_distances.size(); ++i )
        {
            Long value = supplied_distances.get(i);
            if( value != null )
            {
                distances.add((double) (long) value);
            }
            else
            {
                distances.add(null);
            }
        }

        for( int i = 0; i < points.size(); ++i )
        {
            GeoPoint point = points.get(i);
            boolean can_pass = true;
            if( status != null )
            {
                int index = "2".indexOf(status.charAt(i));
                if( index == -1 )
                {
                    if( track_start_strict_check ) can_pass = true;
                    else can_pass = false;
                }
            }

            int clon = (int )(point.getLongitude()*100000);
            int clat = (int )(point.getLatitude()*100000);

            boolean stop = (i == 0);

            if( i == 0 )
            {
                list.add( new ItemWrapper(false, stop, 3, clon, clat, -1, 0, "", "", "") );
            }
            else if( i == (points.size()-1) )
            {
                // Last point
                list.add( new ItemWrapper(false, stop, 2, clon, clat, -1, 0, "", "", "") );
            }
            else
            {
                if( can_pass ) list.add( new ItemWrapper(false, stop, 1, clon, clat, -1, 0, "", "", "") );
                else list.add( new ItemWrapper(false, stop, 4, clon, clat, -1, 0, "", "", "") );
            }
        }

        return new Itinerary( list, distances );
    }

    /**
     * Returns null unless both distances exceed 2000; otherwise it returns true when supplied
     * differs from dflt by at most 20% of dflt. Example: dflt 10000 with supplied 11500 gives
     * 0.15, true; with 12500 it gives 0.25, false.
     */
    public static Boolean checkDistanceDeviation( double dflt, double supplied )
    {
        Boolean result = null;

        if( dflt > 2000 && supplied > 2000  )
        {
            double deviation = Math.abs(supplied - dflt)/dflt;
            result = (deviation > 0.2) ? false : true;
        }

        return result;
    }
}
