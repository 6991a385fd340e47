package navapp;

import android.os.Bundle;
import android.os.RemoteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import app.geo.GeoPoint;
import app.geo.GeoUtils;
import app.geo.PathUtils;
import app.geo.PolylineDecoder;
import app.remote.aidl.RemoteCallback;
import app.remote.aidl.RemoteService;
import app.remote.client.model.RouteOptions;

/**
 * A stand-in for the navigation app (Sygic) behind app.remote.aidl.RemoteService, which can't be
 * had in tests: an in-process RemoteService.Stub that does the work the app's calls expect. It
 * starts when asked (setFlagValue) and tells the registered callbacks with event EVENT_STARTED,
 * keeps itineraries by name (points from sendItems, or the route JSON of RouteJsonBuilder from
 * sendStrings), routes the one named in sendIndexed and answers queryString with that route's
 * status JSON (waypoints with realtimeStatus.distanceRemaining measured along the legs: straight
 * lines between points, or the roads' polylines), reports the position set with setPosition, and
 * stores the route options fetchConfig sends (values below 0 leave an option as it is). Errors come
 * back as an int code under "exception", answers under "value".
 *
 * Use under Robolectric: shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 * new Intent("com.sygic.intent.action.BIND_REMOTE").setClassName(pkg, cls), new ComponentName(pkg,
 * cls), new NavAppStub(false)) before RemoteApi.connect(), then idle the main looper.
 */
public class NavAppStub extends RemoteService.Stub {
    /** Event sent to callbacks when setFlagValue starts the app. */
    public static final int EVENT_STARTED = 1;
    public static final int ERROR_NOT_RUNNING = 1;
    public static final int ERROR_BAD_ITINERARY = 2;
    public static final int ERROR_NO_ITINERARY = 3;
    public static final int ERROR_NO_POSITION = 4;
    // Driving speed the time estimates assume, in m/s (about 50 km/h).
    private static final double SPEED = 50 / 3.6;

    /** Every call received, "name arguments", for assertions. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private boolean running;
    private GeoPoint position;
    private final List<RemoteCallback> callbacks = new ArrayList<>();
    private final Map<String, Route> itineraries = new HashMap<>();
    private Route activeRoute;
    private final Bundle options = RouteOptions.toBundle(new RouteOptions());

    /** Points of an itinerary and the length in metres of each leg between them. */
    private static class Route {
        final List<GeoPoint> points = new ArrayList<>();
        final List<Boolean> visited = new ArrayList<>();
        final List<Double> legs = new ArrayList<>();
    }

    public NavAppStub(boolean running) {
        this.running = running;
    }

    public synchronized void setPosition(double latitude, double longitude) {
        position = new GeoPoint(latitude, longitude);
    }

    public synchronized boolean isRunning() {
        return running;
    }

    private static Bundle error(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("exception", code);
        return bundle;
    }

    @Override
    public synchronized void registerCallback(RemoteCallback callback) {
        calls.add("registerCallback");
        callbacks.add(callback);
    }

    @Override
    public synchronized void unregisterCallback(RemoteCallback callback) {
        calls.add("unregisterCallback");
        // The proxy a binder call brings may be a new object, so the binders are compared.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).asBinder() == callback.asBinder()) {
                callbacks.remove(i);
            }
        }
    }

    @Override
    public synchronized void setFlagValue(boolean value) {
        calls.add("setFlagValue " + value);
        if (!running) {
            running = true;
            for (RemoteCallback callback : new ArrayList<>(callbacks)) {
                try {
                    callback.onEvent(EVENT_STARTED, "started");
                } catch (RemoteException e) {
                    callbacks.remove(callback);
                }
            }
        }
    }

    @Override
    public synchronized boolean getFlagValue() {
        calls.add("getFlagValue");
        return running;
    }

    @Override
    public synchronized Bundle queryValue(int code) {
        calls.add("queryValue " + code);
        Bundle bundle = new Bundle();
        bundle.putBoolean("value", running);
        return bundle;
    }

    @Override
    public synchronized Bundle performAction(int action) {
        calls.add("performAction " + action);
        return running ? new Bundle() : error(ERROR_NOT_RUNNING);
    }

    @Override
    public synchronized Bundle sendItems(Bundle[] items, String name, int requestID) {
        calls.add("sendItems " + items.length + " " + name);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        if (items.length < 2) {
            return error(ERROR_BAD_ITINERARY);
        }
        Route route = new Route();
        for (Bundle item : items) {
            GeoPoint point = new GeoPoint(item.getInt("lat") / 100000.0, item.getInt("lon") / 100000.0);
            if (!route.points.isEmpty()) {
                route.legs.add(GeoUtils.distance(route.points.get(route.points.size() - 1), point));
            }
            route.points.add(point);
            route.visited.add(item.getBoolean("visited"));
        }
        itineraries.put(name, route);
        return new Bundle();
    }

    @Override
    public synchronized Bundle sendStrings(String json, String name, int resultCode) {
        calls.add("sendStrings " + name);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        Route route = new Route();
        try {
            JSONArray parts = (JSONArray) ((JSONObject) JSONValue.parseWithException(json)).get("routeParts");
            for (Object p : parts) {
                JSONObject part = (JSONObject) p;
                if (route.points.isEmpty()) {
                    route.points.add(toPoint((JSONObject) part.get("waypointFrom")));
                    route.visited.add(false);
                }
                double length = 0;
                for (Object road : (JSONArray) part.get("roads")) {
                    List<GeoPoint> line = PolylineDecoder.decode((String) ((JSONObject) road).get("polyline"));
                    length += PathUtils.pathLength(line, 0, line.size() - 1);
                }
                route.legs.add(length);
                route.points.add(toPoint((JSONObject) part.get("waypointTo")));
                route.visited.add(false);
            }
        } catch (Exception e) {
            return error(ERROR_BAD_ITINERARY);
        }
        if (route.points.size() < 2) {
            return error(ERROR_BAD_ITINERARY);
        }
        itineraries.put(name, route);
        return new Bundle();
    }

    private static GeoPoint toPoint(JSONObject waypoint) {
        return new GeoPoint(((Number) waypoint.get("lat")).intValue() / 100000.0, ((Number) waypoint.get("lon")).intValue() / 100000.0);
    }

    @Override
    public synchronized Bundle sendIndexed(String name, int flags, int resultCode) {
        calls.add("sendIndexed " + name + " " + flags);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        if (!itineraries.containsKey(name)) {
            return error(ERROR_NO_ITINERARY);
        }
        activeRoute = itineraries.get(name);
        return new Bundle();
    }

    @Override
    public synchronized Bundle fetchConfig(Bundle changes, int configCode) {
        calls.add("fetchConfig " + configCode);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        for (String key : options.keySet()) {
            int value = changes != null ? changes.getInt(key, -1) : -1;
            if (value >= 0) {
                options.putInt(key, value);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBundle("value", new Bundle(options));
        return bundle;
    }

    @Override
    public synchronized Bundle queryResult(boolean withGeometry, int detailsLevel) {
        calls.add("queryResult " + withGeometry + " " + detailsLevel);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        if (position == null) {
            return error(ERROR_NO_POSITION);
        }
        Bundle value = new Bundle();
        value.putInt("lat", (int) (position.getLatitude() * 100000));
        value.putInt("lon", (int) (position.getLongitude() * 100000));
        Bundle bundle = new Bundle();
        bundle.putBundle("value", value);
        return bundle;
    }

    /**
     * Status of the routed itinerary: per waypoint the distance from the route start, the time
     * to drive it and the arrival time.
     */
    @Override
    public synchronized Bundle queryString(int code) {
        calls.add("queryString " + code);
        if (!running) {
            return error(ERROR_NOT_RUNNING);
        }
        if (activeRoute == null) {
            return error(ERROR_NO_ITINERARY);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        JSONArray waypoints = new JSONArray();
        int visited = 0;
        double distance = 0;
        for (int i = 0; i < activeRoute.points.size(); i++) {
            if (i > 0) {
                distance += activeRoute.legs.get(i - 1);
            }
            long seconds = Math.round(distance / SPEED);
            JSONObject status = new JSONObject();
            status.put("status", activeRoute.visited.get(i) ? "visited" : "unvisited");
            status.put("distanceRemaining", Math.round(distance));
            status.put("timeRemaining", seconds);
            status.put("estimatedTimeArrival", iso.format(new Date(System.currentTimeMillis() + seconds * 1000)));
            JSONObject waypoint = new JSONObject();
            waypoint.put("waypointId", i);
            waypoint.put("realtimeStatus", status);
            waypoints.add(waypoint);
            if (activeRoute.visited.get(i)) {
                visited++;
            }
        }
        JSONObject json = new JSONObject();
        json.put("numVisited", visited);
        json.put("numUnvisited", activeRoute.points.size() - visited);
        // The itinerary carries no time windows, so no arrival counts as early or late.
        json.put("numPredictedLateArrivals", 0);
        json.put("numPredictedEarlyArrivals", 0);
        json.put("waypoints", waypoints);
        Bundle bundle = new Bundle();
        bundle.putString("value", json.toJSONString());
        return bundle;
    }
}
