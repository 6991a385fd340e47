/*
 * Connects the orders screen to an external navigation app through a RemoteApi handle taken from
 * ApplicationContextHandler. Routes reach the app by three paths: showPlannedRoute builds stop
 * points from the trip's incomplete tasks, showInSygicWithPlan sends a prepared Itinerary, and
 * buildNavigationModel decodes an encoded path and hands JSON to showRouteFromJson. Each path
 * first checks that the API exists and getFlag() is true, sends the itinerary, makes an indexed
 * call, then reads a result string to get per-segment distances. Outcomes go to the audit log and
 * to trackEvent counters, and for a current task into NavigationHistory, followed by a local
 * broadcast for a trip push. Other members read and write truck routing options, converting
 * between RouteOptions and TruckRestrictions through a hazard bit mask, and launch map or drive
 * intents.
 */
package msc.loctracker.fieldservice.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.geo.GeoPoint;
import app.geo.GeoUtils;
import app.geo.PathUtils;
import app.geo.PolylineDecoder;
import app.remote.client.ObjectQueries;
import app.remote.client.RemoteApi;
import app.remote.client.RemoteCalls;
import app.remote.client.ResultQueries;
import app.remote.client.exception.RemoteApiException;
import app.remote.client.exception.RemoteValueException;
import app.remote.client.model.ItemWrapper;
import app.remote.client.model.RouteInfo;
import app.remote.client.model.RouteOptions;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.MapsType;
import msc.loctracker.config.NavigationHistory;
import msc.loctracker.config.TruckRestrictions;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.OrdersFragment;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.JsonConverter;
import msc.loctracker.fieldservice.android.utils.SygicIntents;
import msc.loctracker.fieldservice.comm.CommStatus;
import msc.loctracker.fieldservice.reports.FieldReportSync;
import msc.loctracker.fieldservice.route.RouteJsonBuilder;
import msc.loctracker.json.JsonParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * All members are static and the only field is the log tag, so calls share state only through
 * ApplicationContextHandler, TaskManager and the remote app.
 */
public class SygicNavigator {
    /**
     * Log tag for every Log call here except the position error in getCurrentGpsPosition, which
     * uses GpsPosition as its tag.
     */
    private static final String TAG = "msc.loctracker.fieldservice.orders.o";


    /**
     * Parses json as a JSON object and turns it into an Itinerary via
     * RouteStopBuilder.parseRouteResult with true as its flag. A null input or a parse error
     * yields null, and the parse error is logged together with the raw text.
     */
    public static Itinerary parseTripJson(String json) {
        JSONObject model = null;
        try {
            if (json != null) {
                model = (JSONObject) JSONValue.parseWithException(json);
            }
        } catch (ParseException e) {
            Log.e(TAG, "json parse exception: " + json, e);
        }

        return model != null ? RouteStopBuilder.parseRouteResult(model, true) : null;
    }

    /**
     * Turns the encoded path in info.getLabel() and the task's waypoint indexes into a route sent
     * to the navigation app, then fills the returned result with plan metrics and logs it. A
     * validation failure returns a result carrying only the error text and sends nothing. The
     * start index marks where the remaining plan begins: it comes from the remote snap when the
     * source is WITH_REMOTE_SIF, and is computed on the device otherwise.
     */
    public static RouteDistanceResult buildNavigationModel(RouteLocation info, DetailedTripTask currentTask) {
        // The elapsed-realtime clock is monotonic, so the measured duration is not affected by
        // wall-clock changes.
        long totalTimeStart = SystemClock.elapsedRealtime();
        // Validation decodes the path on its own, and the decode below repeats that work. The
        // second decode relies on validation having already rejected an empty or undecodable
        // label.
        String error = validateSygicRequest(info, currentTask);
        if (error != null) {
            return new RouteDistanceResult(error);
        }

        ArrayList<GeoPoint> sygicPath = PolylineDecoder.decode(info.getLabel());
        // Null entries in the task's JSON array survive as null Integers.
        List<Integer> planWps = toIntegerList(currentTask.getWaypointsIndexes());

        int startIndex = 0;
        Integer nearestSegment = null;
        Double nearestSegmentDist = null;
        boolean onPath = false;

        // Validation checked only fromPointIndex and onPath for null. nearestSegmentDist and
        // nearestSegmentIndex are copied as they are and may be null.
        if (info.getSource() == OrdersFragment.NavigationMethod.WITH_REMOTE_SIF) {
            startIndex = info.getSnap().fromPointIndex;
            onPath = info.getSnap().onPath;
            nearestSegmentDist = info.getSnap().nearestSegmentDist;
            nearestSegment = info.getSnap().nearestSegmentIndex;
        } else {
            // On the local path, the segment of the decoded path nearest the current point becomes
            // the provisional start.
            nearestSegment = PathUtils.nearestIndexOfPath(sygicPath, info.getPoint());
            startIndex = nearestSegment;
            GeoPoint nearestPoint = PathUtils.projectToSegment(sygicPath, nearestSegment, info.getPoint());
            if (nearestPoint != null) {
                nearestSegmentDist = GeoUtils.distance(nearestPoint, info.getPoint());
                // A projection closer than 5000, in GeoUtils.distance units, counts as on the
                // path. For example, 1200 away keeps the nearest segment as the start, while 8000
                // away asks RouteJsonBuilder.findReachableIndex for another start index.
                onPath = nearestSegmentDist < 5000.0;
                if (!onPath) {
                    startIndex = RouteJsonBuilder.findReachableIndex(sygicPath, info.getPoint(), startIndex, nearestSegmentDist);
                }
            } else {
                // When no projection point can be computed, the position is treated as on the path
                // and the nearest segment stays the start.
                onPath = true;
            }
        }

        // The last argument is true only when the position is off the path.
        List<Integer> wpIndexes = RouteJsonBuilder.buildWaypointIndicesWithNext(sygicPath, planWps, startIndex, !onPath);

        // build route using all waypoints:
        String pointsJson = RouteJsonBuilder.buildRouteJson(sygicPath, wpIndexes, "CustomItinerarySygic", null).toJSONString();
        // If the app is unavailable, the returned result carries the warning text and null
        // distances. The plan fields below are still filled in on it.
        RouteDistanceResult result = showRouteFromJson(pointsJson);
        result.indexes = wpIndexes;
        // Plan distances come from PathUtils.segmentLengths over the chosen waypoint indexes on
        // the decoded path.
        result.planDistances = PathUtils.segmentLengths(sygicPath, wpIndexes);
        // The total covers the path only from the start index to the final point, not the part
        // before it.
        result.totalPlanDistance = PathUtils.pathLength(sygicPath, startIndex, sygicPath.size() - 1);
        result.nearestSegmentIndex = nearestSegment;
        // Measures from the current point to the path point at the start index. When the off-path
        // search moved the start, this differs from nearestSegmentDist.
        result.startDist = GeoUtils.distance(info.getPoint(), sygicPath.get(startIndex));
        result.fromPointIndex = startIndex;
        result.nearestSegmentDist = nearestSegmentDist;
        result.onPath = onPath;
        // Position is the input point itself, not its projection onto the path.
        result.position = JsonConverter.latLngToJson(info.getPoint());
        result.positionIsLocal = info.isUnsnapped();
        long totalTimeEnd = SystemClock.elapsedRealtime();
        result.time = totalTimeEnd - totalTimeStart;

        // Flags the case where the position is off the path and the start index is already the
        // final path point. For example, a 200-point path with fromPointIndex 199 sets it.
        result.offPathOnTripEnd = !result.onPath && (result.fromPointIndex == sygicPath.size() - 1);

        result.replanned = false;
        // Marks a replan when the app's total differs from the plan total by more than 5000. For
        // example, plan 120000 against 126500 gives 6500 and sets replanned; a missing total on
        // either side leaves it false.
        if (result.totalPlanDistance != null && result.totalSygicDistance != null && Math.abs(result.totalSygicDistance - result.totalPlanDistance) > 5000) {
            result.replanned = true;
        }

        // Logs the app's current routing options as a separate audit entry, before the result
        // entry below.
        auditCurrentSygicOptions();

        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithJSONResult", result.toJson());
        return result;
    }

    /**
     * Returns an error text for the caller to wrap, or null when the request can go ahead. The
     * label must decode to a non-empty path and the task must carry waypoint indexes. A
     * WITH_REMOTE_SIF request must also include a snap with fromPointIndex and onPath set. Each
     * failure is also written to the audit log.
     */
    private static String validateSygicRequest(RouteLocation info, DetailedTripTask currentTask) {
        ArrayList<GeoPoint> sygicPath = null;
        try {
            // Any exception from decoding becomes "invalid path", not only a parse error.
            sygicPath = PolylineDecoder.decode(info.getLabel());
        } catch (Exception e) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithJSON", e.getMessage());
            return "invalid path";
        }

        if (sygicPath == null || sygicPath.size() == 0) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithJSON", "invalid path size: " + sygicPath.size());
            return "invalid path";
        }

        List<Integer> planWpIndexes = null;
        // toIntegerList never returns null, so this guard on the raw array is the only way
        // planWpIndexes stays null.
        if (currentTask.getWaypointsIndexes() != null) {
            planWpIndexes = toIntegerList(currentTask.getWaypointsIndexes());
        }

        if (planWpIndexes == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithJSON", "wpIndexes null");
            return "invalid wp indexes";
        }

        if (info.getSource() == OrdersFragment.NavigationMethod.WITH_REMOTE_SIF) {
            if (info.getSnap() == null || info.getSnap().fromPointIndex == null || info.getSnap().onPath == null) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithJSON", "not expected invalid sygic remote info: " + sygicPath.size());
                return "invalid sygic info";
            }
        }
        return null;
    }

    /**
     * Sends an itinerary JSON to the navigation app under its itinerary name, asks it to compute
     * the route, and reads back per-segment distances. Returns a result holding the availability
     * warning when the app is missing or getFlag() is false. Otherwise the result's event is
     * routeFound, or an error event naming the failed step and its code.
     */
    public static RouteDistanceResult showRouteFromJson(String pointsJson) {
        String warning = checkSygicAvailable();
        if (warning != null) {
            return new RouteDistanceResult(warning);
        }

        RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
        try {
            // A failure here is only logged and counted; sending the itinerary still goes ahead.
            api.setFlag(false);
            Log.d(TAG, "sygic - map shown");
        } catch (RemoteException e) {
            Log.e(TAG, "sygic - error showing map");
            trackEvent("showPlannedRoute.sygicError.show");
        }
        String resultDetailsInfo = null;
        // Starts with no warning; the fields set after the try blocks are filled whether the
        // remote calls succeeded or failed.
        RouteDistanceResult result = new RouteDistanceResult(null);
        ArrayList<Long> sygicDist = null;
        int nullDistRetries = 0;

        String event = "";
        Integer errorCode = null;
        try {
            // A RemoteApiException here skips the route step and is reported as addItinerary with
            // its code.
            RemoteCalls.sendStrings(
                    pointsJson,
                    "CustomItinerarySygic",
                    0);

            try {
                // Makes an indexed call on the same itinerary name with 32 and 0 as arguments. Its
                // failure is reported as setRoute.
                RemoteCalls.sendIndexed(
                        "CustomItinerarySygic",
                        32,
                        0);


                String sygicResponse = ResultQueries.fetchString(0);
                // A null from the strict parser is what the polling loop below waits on.
                sygicDist = RouteStopBuilder.getSegmentDistancesStrict(sygicResponse);
                // the distances may not be ready yet, so poll a few times
                for (int i = 0; i < 10 && sygicDist == null; i++) {
                    try {
                        // The loop makes at most 10 extra fetches 300 ms apart, so a response that
                        // never parses adds about 3 seconds before distances are left null. An
                        // interrupt only cuts one sleep short, and Java clears the thread's
                        // interrupt status when the exception is thrown.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    sygicResponse = ResultQueries.fetchString(0);
                    sygicDist = RouteStopBuilder.getSegmentDistancesStrict(sygicResponse);
                    // Counts each extra fetch. For example, distances that first parse on the
                    // third extra fetch leave nullDistRetries at 3.
                    nullDistRetries++;
                }

                // Detail text comes from the last response fetched, even if its distances never
                // parsed.
                resultDetailsInfo = RouteStopBuilder.describeRouteDetails(sygicResponse);
                event = "routeFound";
                trackEvent("showPlannedRoute." + event);
            } catch (RemoteApiException e) {
                event = "sygicError.setRoute." + e.getCode();
                errorCode = e.getCode();
                trackEvent("showPlannedRoute." + event);
                Log.e(TAG, "error", e);
            }
        } catch (RemoteApiException e) {
            event = "sygicError.addItinerary." + e.getCode();
            errorCode = e.getCode();
            trackEvent("showPlannedRoute." + event);
            Log.e(TAG, "error", e);
        }

        // Zero retries are stored as null rather than as 0.
        result.nullDistRetries = nullDistRetries > 0 ? nullDistRetries : null;
        result.event = event;
        result.errorCode = errorCode;
        result.sygicDistances = sygicDist;
        // The total is the plain sum of the segment distances, or null when none were read.
        result.totalSygicDistance = sygicDist != null ? sumDistances(sygicDist) : null;
        result.sygicResultDetailInfo = resultDetailsInfo;

        return result;
    }

    /**
     * Converts a JSON array of numbers into Integers, truncating each with intValue; for example,
     * [3, 7.9, null] becomes [3, 7, null]. A null array yields an empty list. An element that is
     * not a Number throws ClassCastException.
     */
    public static List<Integer> toIntegerList(JSONArray jsonArray) {
        List<Integer> i = new ArrayList<>();
        if (jsonArray != null) {
            for (int k = 0; k < jsonArray.size(); k++) {
                Number num = ((Number) jsonArray.get(k));
                if (num != null) {
                    i.add(num.intValue());
                } else {
                    i.add(null);
                }
            }
        }
        return i;
    }

    /**
     * Sends a ready Itinerary to the navigation app, asks it to compute the route, then reads
     * per-segment distances and compares them with the itinerary's planned distances. Returns the
     * availability warning text, or null once the attempt has been recorded, whether it succeeded
     * or not. Recording means a plan update for currentTask when one is given, an options audit,
     * and a model JSON. That model also goes into statusJson under "data" when statusJson is
     * non-null.
     */
    public static String showInSygicWithPlan(Itinerary sygicTrip, DetailedTripTask currentTask, JSONObject statusJson) {
        long totalTimeStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "showInSygicWithPlan");
        // Points and planned distances are read before the availability check, so sygicTrip must
        // be non-null even when the app turns out to be unavailable.
        ArrayList<ItemWrapper> points = sygicTrip.getPoints();
        ArrayList<Double> plannedDistances = sygicTrip.getDistances();

        String warning = checkSygicAvailable();
        if (warning != null) {
            return warning;
        }

        RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
        try {
            api.setFlag(false);
            Log.d(TAG, "sygic - map shown");
        } catch (RemoteException e) {
            Log.e(TAG, "sygic - error showing map");
            trackEvent("showPlannedRoute.sygicError.show");
        }
        String resultDetailsInfo = null;
        ArrayList<Long> sygicDist = null;
        String event = "";
        Integer errorCode = null;
        try {

            // Only a failure at this step also calls api.legacyConnect(); a failed route call below does
            // not.
            RemoteCalls.sendItems(points, "CustomItinerary", 0);
            Log.d(TAG, "sygic - addItinerary");
            try {
                RemoteCalls.sendIndexed(
                        "CustomItinerary",
                        0,
                        0);

                Log.d(TAG, "sygic - route shown");

                String sygicResponse = ResultQueries.fetchString(0);
                // Unlike showRouteFromJson, the response is read once with the non-strict parser
                // and without polling.
                sygicDist = RouteStopBuilder.getSegmentDistances(sygicResponse);
                resultDetailsInfo = RouteStopBuilder.describeRouteDetails(sygicResponse);

                // Only logs and counts similarity. It returns early when either list is null or
                // their sizes differ.
                logDistanceComparison(plannedDistances, sygicDist);

                event = "routeFound";
                trackEvent("showPlannedRoute." + event);
            } catch (RemoteApiException e) {
                event = "sygicError.setRoute." + e.getCode();
                errorCode = e.getCode();
                trackEvent("showPlannedRoute." + event);
                Log.e(TAG, "sygic - Error code:" + e.getCode());
            }
        } catch (RemoteApiException e) {
            event = "sygicError.addItinerary." + e.getCode();
            errorCode = e.getCode();
            trackEvent("showPlannedRoute." + event);
            Log.e(TAG, "sygic - Error code:" + e.getCode());
            api.legacyConnect();
        }

        // The outcome is recorded against the task's server id even when a remote step failed.
        if (currentTask != null) {
            pushPlanUpdate(currentTask.getSynchId(), event, errorCode, plannedDistances, sygicDist, "withRemotePlan");
        }

        auditCurrentSygicOptions();

        JSONObject modelJson = new JSONObject();
        // lastCompletedTask and hints are null on this path, but the model keeps the same keys as
        // the one built in showPlannedRoute.
        modelJson.put("lastCompletedTask", null);
        // Car position is taken from OrdersFragment.pendingLocation; this path makes no position
        // query to the app.
        modelJson.put("carLatLng", JsonConverter.latLngToJson(OrdersFragment.pendingLocation));
        modelJson.put("sygicTrip", JsonConverter.pointsToJson(sygicTrip.getPoints()));
        modelJson.put("planDistances", JsonConverter.listToJson(plannedDistances));
        modelJson.put("sygicDistances", JsonConverter.listToJson(sygicDist));
        long totalTimeEnd = SystemClock.elapsedRealtime();
        modelJson.put("time", totalTimeEnd - totalTimeStart);
        modelJson.put("event", event);
        modelJson.put("hints", null);

        // The caller's status object receives the same model that goes to the audit log.
        if (statusJson != null) {
            statusJson.put("data", modelJson);
        }

        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithRemotePlan", modelJson);

        // Route detail text is logged as its own entry, and it is null when the route step failed.
        JSONObject detailsJson = new JSONObject();
        detailsJson.put("msgInfo", resultDetailsInfo);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygicWithRemotePlanDetailInfo", detailsJson);

        return null;
    }


    /**
     * Stores a finished navigation result against the task with the given server id. The task list
     * is refreshed before the lookup, and the current app options and the source tag are added to
     * the result's JSON without details. Plan and app distances then go to NavigationHistory with
     * server time, TripOrderSync.deleteTask is called for the task, and a local broadcast with
     * action data.transport.push.updates.trip is sent. Nothing happens when no task matches.
     */
    public static void pushNavigationUpdate(long dbId, RouteDistanceResult result, String source) {
        TaskManager.getInstance().refresh();
        DetailedTripTask t = TaskManager.getInstance().getTaskByServerId(dbId);
        if (t != null) {
            // The options object is null when they cannot be read, and it is stored as null.
            JSONObject sygicOpts = getSygicOptionsJson();

            JSONObject nModel = result.toJsonWithoutDetails();
            nModel.put("sygicOpts", sygicOpts);
            nModel.put("source", source);
            // Distances are written through listToLongJson here, while pushPlanUpdate uses
            // listToJson.
            NavigationHistory.recordPlan(t,
                    JsonConverter.listToLongJson(result.planDistances),
                    JsonConverter.listToLongJson(result.sygicDistances),
                    ApplicationContextHandler.getServerTime(),
                    nModel);

            TripOrderSync.deleteTask(TaskManager.getInstance().getTrip(), t);

            Intent intent = new Intent();
            intent.putExtra("source", "updateTaskWithNavigationModelAndPushToServer");
            intent.setAction("data.transport.push.updates.trip");
            LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Follows the same recording path as pushNavigationUpdate, but builds the model from an event,
     * an error code and the two distance lists instead of a RouteDistanceResult. Its broadcast
     * carries showInSygicWithPlan as the source extra.
     */
    public static void pushPlanUpdate(long dbId, String event, Integer errorCode, ArrayList<Double> dDist, ArrayList<Long> lDist, String source) {
        TaskManager.getInstance().refresh();
        DetailedTripTask t = TaskManager.getInstance().getTaskByServerId(dbId);
        if (t != null) {
            JSONObject sygicOpts = getSygicOptionsJson();

            JSONObject nModel = new JSONObject();
            nModel.put("errorCode", errorCode);
            nModel.put("event", event);
            nModel.put("sygicOpts", sygicOpts);
            nModel.put("source", source);
            NavigationHistory.recordPlan(t, JsonConverter.listToJson(dDist), JsonConverter.listToJson(lDist), ApplicationContextHandler.getServerTime(), nModel);

            TripOrderSync.deleteTask(TaskManager.getInstance().getTrip(), t);

            Intent intent = new Intent();
            intent.putExtra("source", "showInSygicWithPlan");
            intent.setAction("data.transport.push.updates.trip");
            LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Reads the app's current routing options by calling fetchConfig with null. Returns null when
     * the API is missing, getFlag() is false, or a RemoteApiException, IllegalStateException or
     * RemoteException occurs; only the IllegalStateException is logged.
     */
    public static final RouteOptions getSygicOptions() {
        try {
            RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
            if ((api != null ? 1 : 0) != 0 && api.getFlag()) {
                return ObjectQueries.fetchConfig(null, 5000);
            }
        } catch (RemoteApiException ex) {
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Exception in sygic option get/set" + ex.getMessage());
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Reads the current options, overwrites each field whose setting is non-null, and passes the
     * edited object back to fetchConfig, returning what that call returns. Fields with a null
     * setting keep the app's current value. Returns null for null settings, a missing API,
     * getFlag() false, or any of the three caught exceptions, and each of these is audit-logged.
     */
    public static final RouteOptions applySygicOptions(TruckRestrictions settings) {

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "changeCurrentSygicOptions", "changing sygic options to: " + settings);
        if (settings == null) {
            AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "changeCurrentSygicOptions", "trying to change sygic options with null settings params...");
            return null;
        }
        try {
            RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
            if ((api != null ? 1 : 0) != 0) {
                if (api.getFlag()) {
                    RouteOptions options = ObjectQueries.fetchConfig(null, 5000);
                    if (settings.getUseTruckAttr() != null)
                        options.nUseTruckAtrr = settings.getUseTruckAttr();

                    if (settings.getTruckWidth() != null)
                        options.nTruckWidth = settings.getTruckWidth();

                    if (settings.getTruckHeight() != null)
                        options.nTruckHeight = settings.getTruckHeight();

                    if (settings.getTruckLength() != null)
                        options.nTruckLenght = settings.getTruckLength();

                    if (settings.getTruckWeightTotal() != null)
                        options.nTruckWeightTotal = settings.getTruckWeightTotal();

                    if (settings.getPlanningSettings() != null)
                        options.nPlanningSettings = settings.getPlanningSettings();

                    if (settings.getTruckWeightAxle() != null)
                        options.nTruckWeightAxle = settings.getTruckWeightAxle();

                    if (settings.getAvoidTollRoads() != null)
                        options.nAvoidTollRoads = settings.getAvoidTollRoads();

                    if (settings.getAvoidFerries() != null)
                        options.nAvoidFerries = settings.getAvoidFerries();

                    // -1 means no hazard settings given, so the current ones are kept
                    int nLoadRestrictions = encodeHazardFlags(settings.getLoadRestrictions());
                    // A positive mask replaces the current one. A mask of 0, from restrictions
                    // with no flags and no recognised tunnel, clears the current mask only when it
                    // is positive, so a negative current value is left alone. For example, general
                    // hazard alone writes 0x400.
                    if (nLoadRestrictions != -1) {
                        if (nLoadRestrictions > 0)
                            options.nLoadRestrictions = nLoadRestrictions;
                        else if (options.nLoadRestrictions > 0)
                            options.nLoadRestrictions = 0;
                    }

                    // The second fetchConfig call receives the edited options, and its return
                    // value is the method's result.
                    return ObjectQueries.fetchConfig(options, 5000);
                } else {
                    //service not running
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "changeCurrentSygicOption", "not expected sygic app not running");
                }
            } else {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "changeCurrentSygicOption", "not expected sygic API is null");
            }
        } catch (RemoteApiException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "changeCurrentSygicOption", "sygic exception: " + ex);
        } catch (IllegalStateException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "changeCurrentSygicOption", "sygic exception: " + ex);
        } catch (RemoteException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "changeCurrentSygicOption", "sygic exception: " + ex);
        }
        return null;
    }

    /**
     * Builds a one-line summary of selected settings. Total weight, axle weight and height are
     * divided by 1000 and formatted in the app locale. An ADR marker with its tunnel code is added
     * when any hazard bit is set, and the avoid-ferries label when that value is 1. Returns null
     * for null settings or when nothing was appended.
     */
    public static final String createImportantSettingsMessage(TruckRestrictions settings) {

        if (settings == null) {
            AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "createImportantSettingsMessage", "trying to create important sygic options msg null settings params...");
            return null;
        }

        StringBuilder message = new StringBuilder();
        // Entries are separated by a single space, so the text stays on one line and ends with a
        // trailing space.
        final String eol = " ";
        final NumberFormat fmt = NumberFormat.getInstance(ApplicationContextHandler.getInstance().getAppLocale());
        // With the minimum fraction digits at 0, a trailing .0 is dropped: 40000 becomes 40 and
        // 7500 becomes 7.5 in an English locale. The formatter's default maximum of three fraction
        // digits still applies.
        fmt.setMinimumFractionDigits(0);

        if (settings.getTruckWeightTotal() != null) {
            message.append("W");
            message.append(":");
            message.append(fmt.format(settings.getTruckWeightTotal() / 1000.0));
            message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_TONNE));
            message.append(eol);
        }


        if (settings.getTruckWeightAxle() != null) {
            message.append("AxW");
            message.append(":");
            message.append(fmt.format(settings.getTruckWeightAxle() / 1000.0));
            message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_TONNE));
            message.append(eol);
        }

        if (settings.getTruckHeight() != null) {
            message.append("H");
            message.append(":");
            message.append(fmt.format(settings.getTruckHeight() / 1000.0));
            message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_METER));
            message.append(eol);
        }

        // Null restrictions give -1, which fails the test, so no ADR entry is added. A tunnel code
        // outside B to E with no hazard flags gives 0 and no entry either.
        int loadRestrictionsBitmask = encodeHazardFlags(settings.getLoadRestrictions());
        if (loadRestrictionsBitmask > 0) {
            message.append("ADR");

            // The tunnel text is printed as stored, so a lower-case code stays lower-case even
            // though encoding accepts either case.
            String tunnelCode = settings.getLoadRestrictions() != null ? settings.getLoadRestrictions().getTunnel() : null;
            if (tunnelCode != null) {
                message.append("-");
                message.append(tunnelCode);
            }
            message.append(eol);
        }

        if (settings.getAvoidFerries() != null && settings.getAvoidFerries() == 1) {
            message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_avoid_ferries) + " ");
        }

        if (message.length() > 0)
            return message.toString();

        return null;
    }

    /**
     * Compares each non-null setting with the app's current options and lists only those that
     * differ, as label, ": ", value. With newLine, each entry is preceded by <br/>; without it,
     * entries are separated only by their trailing space. Returns null when nothing differs, for
     * null settings, a missing API, getFlag() false, or a caught exception; the last three are
     * audit-logged.
     */
    public static final String createChangeableSettingsMessage(TruckRestrictions settings, boolean newLine) {

        if (settings == null) {
            AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "createChangableSygicSettingsMessage", "trying to get changeable sygic options msg null settings params...");
            return null;
        }

        StringBuilder message = new StringBuilder();

        try {
            RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
            if (api != null) {
                if (api.getFlag()) {

                    RouteOptions options = ObjectQueries.fetchConfig(null, 5000);
                    // Dimensions and weights below are printed as raw doubles after dividing by
                    // 1000, so a width of 2550 prints 2.55. This differs from the locale
                    // formatting in createImportantSettingsMessage.
                    String eol = newLine ? "<br/>" : " ";
                    String op = ": ";
                    if (settings.getUseTruckAttr() != null && options.nUseTruckAtrr != settings.getUseTruckAttr()) {
                        if (newLine) message.append(eol);
                        // Any positive value gets the true label; 0 or below gets the false label.
                        String value = settings.getUseTruckAttr() > 0 ? ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true) : ApplicationContextHandler.getInstance().getString(R.string.review_boolean_false);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_use_truck_params));
                        message.append(op);
                        message.append(value);
                        message.append(" ");
                    }

                    if (settings.getTruckWidth() != null && options.nTruckWidth != settings.getTruckWidth()) {
                        if (newLine) message.append(eol);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_width));
                        message.append(op);
                        message.append(settings.getTruckWidth() / 1000.0);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_METER));
                        message.append(" ");
                    }

                    if (settings.getTruckHeight() != null && options.nTruckHeight != settings.getTruckHeight()) {
                        if (newLine) message.append(eol);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_height));
                        message.append(op);
                        message.append(settings.getTruckHeight() / 1000.0);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_METER));
                        message.append(" ");
                    }

                    if (settings.getTruckLength() != null && options.nTruckLenght != settings.getTruckLength()) {
                        if (newLine) message.append(eol);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_length));
                        message.append(op);
                        message.append(settings.getTruckLength() / 1000.0);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_METER));
                        message.append(" ");
                    }

                    if (settings.getTruckWeightTotal() != null && options.nTruckWeightTotal != settings.getTruckWeightTotal()) {
                        if (newLine) message.append(eol);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_weight));
                        message.append(op);
                        message.append(settings.getTruckWeightTotal() / 1000.0);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_TONNE));
                        message.append(" ");
                    }

                    if (settings.getPlanningSettings() != null && options.nPlanningSettings != settings.getPlanningSettings()) {
                        if (newLine) message.append(eol);

                        // Values 1 to 3 get their own label, and any other value prints as its
                        // number, so 5 prints "5".
                        String strVal = "" + settings.getPlanningSettings();
                        if (settings.getPlanningSettings() == 1)
                            strVal = ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_planning_settings1);
                        else if (settings.getPlanningSettings() == 2)
                            strVal = ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_planning_settings2);
                        else if (settings.getPlanningSettings() == 3)
                            strVal = ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_planning_settings3);

                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_planning_settings));
                        message.append(op);
                        message.append(strVal);
                        message.append(" ");
                    }

                    if (settings.getTruckWeightAxle() != null && options.nTruckWeightAxle != settings.getTruckWeightAxle()) {
                        if (newLine) message.append(eol);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_weight_axle));
                        message.append(op);
                        message.append(settings.getTruckWeightAxle() / 1000.0);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_TONNE));
                        message.append(" ");
                    }

                    if ((settings.getAvoidTollRoads() != null && options.nAvoidTollRoads != settings.getAvoidTollRoads())) {
                        if (newLine) message.append(eol);

                        String value = settings.getAvoidTollRoads() < 1 ? ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true) : ApplicationContextHandler.getInstance().getString(R.string.review_boolean_false);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_avoid_tolls));
                        message.append(op);
                        message.append(value);
                        message.append(" ");
                    }

                    if (settings.getAvoidFerries() != null && options.nAvoidFerries != settings.getAvoidFerries()) {
                        if (newLine) message.append(eol);

                        String value = settings.getAvoidFerries() > 0 ? ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true) : ApplicationContextHandler.getInstance().getString(R.string.review_boolean_false);
                        message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_avoid_ferries));
                        message.append(op);
                        message.append(value);
                        message.append(" ");
                    }

                    // A negative current mask is treated as 0 before comparing, so it matches a
                    // request with no hazard flags. The tunnel code and the general and water
                    // flags are listed only when the two masks differ.
                    if (settings.getLoadRestrictions() != null) {
                        int currentRestrictions = options.nLoadRestrictions;
                        if (currentRestrictions < 0) currentRestrictions = 0;
                        int loadRestrictionsBitmask = encodeHazardFlags(settings.getLoadRestrictions());
                        if (loadRestrictionsBitmask < 0) loadRestrictionsBitmask = 0;

                        // For example, a current mask of 0x400 against a request for general
                        // hazard with tunnel C (0x200400) differs. The entry then shows true,
                        // followed by the tunnel C line and the general hazard line.
                        if (loadRestrictionsBitmask != currentRestrictions) {
                            if (newLine) message.append(eol);

                            String value = loadRestrictionsBitmask > 0 ? ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true) : ApplicationContextHandler.getInstance().getString(R.string.review_boolean_false);
                            message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_hazardous_load));
                            message.append(op);
                            message.append(value);
                            message.append(" ");

                            String tunnelCode = settings.getLoadRestrictions() != null ? settings.getLoadRestrictions().getTunnel() : null;
                            if (tunnelCode != null) {
                                if (newLine) message.append(eol);

                                message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_hazardous_load_tunnel_code));
                                message.append(op);
                                message.append(tunnelCode);
                                message.append(" ");
                            }

                            if (settings.getLoadRestrictions().isGeneralHazard()) {
                                if (newLine) message.append(eol);

                                message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_hazardous_load_general));
                                message.append(op);
                                message.append(ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true));
                                message.append(" ");
                            }

                            if (settings.getLoadRestrictions().isWaterHazard()) {
                                if (newLine) message.append(eol);

                                message.append(ApplicationContextHandler.getInstance().getString(R.string.navigation_settings_truck_hazardous_load_water));
                                message.append(op);
                                message.append(ApplicationContextHandler.getInstance().getString(R.string.review_boolean_true));
                                message.append(" ");
                            }
                        }
                    }

                    if (message.length() > 0)
                        return message.toString();

                    return null;
                } else {
                    //service not running
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "createChangableSygicSettingsMessage", "not expected sygic app not running");
                }
            } else {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "createChangableSygicSettingsMessage", "not expected sygic API is null");
            }
        } catch (RemoteApiException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "createChangableSygicSettingsMessage", "sygic exception: " + ex);
        } catch (IllegalStateException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "createChangableSygicSettingsMessage", "sygic exception: " + ex);
        } catch (RemoteException ex) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "createChangableSygicSettingsMessage", "sygic exception: " + ex);
        }

        return null;
    }

    /**
     * Decodes the nLoadRestrictions mask into hazard flags: 0x400 is general, 0x1000 is water, and
     * 0x100000, 0x200000, 0x400000 and 0x800000 are tunnel B, C, D and E. When several tunnel bits
     * are set, each later check overwrites the tunnel, so the highest letter is kept. A zero or
     * negative mask returns the new object as constructed.
     */
    public static TruckRestrictions.HazardRestrictions extractHazardFlags(RouteOptions options) {
        int bitmask = options.nLoadRestrictions;
        TruckRestrictions.HazardRestrictions result = new TruckRestrictions.HazardRestrictions();
        if (bitmask > 0) {
            result.setGeneralHazard((bitmask & 0x400) != 0);
            result.setWaterHazard((bitmask & 0x1000) != 0);
            if ((bitmask & 0x100000) != 0)
                result.setTunnel("B");

            if ((bitmask & 0x200000) != 0)
                result.setTunnel("C");

            if ((bitmask & 0x400000) != 0)
                result.setTunnel("D");

            if ((bitmask & 0x800000) != 0)
                result.setTunnel("E");
        }
        return result;
    }

    /**
     * Reverses extractHazardFlags: ORs in 0x400 for general hazard, 0x1000 for water hazard, and
     * one tunnel bit chosen case-insensitively from B to E. Returns -1 for null restrictions,
     * which callers treat as no request, and 0 when nothing is set; an unknown tunnel letter adds
     * no bit. For example, water hazard with tunnel "d" gives 0x1000 | 0x400000 = 0x401000.
     */
    public static int encodeHazardFlags(TruckRestrictions.HazardRestrictions restrictions) {
        if (restrictions == null)
            return -1;
        int value = 0;
        if (restrictions.isGeneralHazard())
            value = value | 0x400;

        if (restrictions.isWaterHazard())
            value = value | 0x1000;

        if (restrictions.getTunnel() != null) {
            if (restrictions.getTunnel().equalsIgnoreCase("B"))
                value = value | 0x100000;
            if (restrictions.getTunnel().equalsIgnoreCase("C"))
                value = value | 0x200000;
            if (restrictions.getTunnel().equalsIgnoreCase("D"))
                value = value | 0x400000;
            if (restrictions.getTunnel().equalsIgnoreCase("E"))
                value = value | 0x800000;
        }

        return value;
    }

    /**
     * Works like applySygicOptions but takes only width, height, length and total weight, from
     * JSON parameters read with -1 as the default. An absent key or a negative value therefore
     * leaves the current option unchanged. The key for length is spelt TruckLenght. Returns null
     * under the same conditions as getSygicOptions.
     */
    public static final RouteOptions applyTruckParams(JsonParams truckParams) {
        try {
            RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
            if ((api != null ? 1 : 0) != 0 && api.getFlag()) {
                RouteOptions options = ObjectQueries.fetchConfig(null, 5000);
                if (options != null) {
                    // Each key is read twice, once for the test and once for the value.
                    if (truckParams.getInteger("TruckWidth", -1) > -1)
                        options.nTruckWidth = truckParams.getInteger("TruckWidth", -1);

                    if (truckParams.getInteger("TruckHeight", -1) > -1)
                        options.nTruckHeight = truckParams.getInteger("TruckHeight", -1);

                    if (truckParams.getInteger("TruckLenght", -1) > -1)
                        options.nTruckLenght = truckParams.getInteger("TruckLenght", -1);

                    if (truckParams.getInteger("TruckWeightTotal", -1) > -1)
                        options.nTruckWeightTotal = truckParams.getInteger("TruckWeightTotal", -1);
                }
                // When the first read returned null, this call also receives null.
                return ObjectQueries.fetchConfig(options, 5000);
            }
        } catch (RemoteApiException ex) {
        } catch (IllegalStateException ex) {
            Log.d(TAG, "Exception in sygic option get/set" + ex.getMessage());
        } catch (RemoteException ex) {
        }
        return null;
    }

    /**
     * Writes a one-line summary of the app's current options to the audit log, or a notice when
     * they cannot be read. The dimension fields are listed only when nUseTruckAtrr is 1. A planning
     * value outside 1 to 3 leaves its label empty.
     */
    public static void auditCurrentSygicOptions() {
        // getSygicOptions returns null for every failure, so this branch covers a missing API,
        // getFlag() false and swallowed exceptions alike.
        RouteOptions options = SygicNavigator.getSygicOptions();
        if (options == null) {
            JSONObject msgJson = new JSONObject();
            msgJson.put("msgInfo", "current sygic options is null");
            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "auditCurrentSygicOptions", msgJson);
            return;
        }
        Log.i(TAG, options.toString());

        StringBuilder sb = new StringBuilder(1000);

        sb.append("useTruckAtrr=").append(options.nUseTruckAtrr);
        if (options.nUseTruckAtrr == 1) {
            sb.append(",TruckHeight=").append(options.nTruckHeight);
            sb.append(",TruckLenght=").append(options.nTruckLenght);
            sb.append(",TruckWidth=").append(options.nTruckWidth);
            sb.append(",TruckWeightTotal=").append(options.nTruckWeightTotal);
            sb.append(",TruckWeightAxle=").append(options.nTruckWeightAxle);
        }
        sb.append("|");
        sb.append("PlanningSettings=");
        if (options.nPlanningSettings == 1) sb.append("Fastest");
        if (options.nPlanningSettings == 2) sb.append("Shortest");
        if (options.nPlanningSettings == 3) sb.append("Economic");

        sb.append(",nAvoidTollRoads=").append(options.nAvoidTollRoads);
        sb.append(",AvoidFerries=").append(options.nAvoidFerries);

        sb.append(",nLoadRestrictions=").append(options.nLoadRestrictions);

        // Hazard details are decoded only for a positive mask, which is the only case
        // extractHazardFlags handles.
        if (options.nLoadRestrictions > 0) {
            TruckRestrictions.HazardRestrictions restrictions = extractHazardFlags(options);
            sb.append(",GeneralHazard=").append(restrictions.isGeneralHazard());
            sb.append(",WaterHazard=").append(restrictions.isWaterHazard());
            sb.append(",Tunnel=").append(restrictions.getTunnel());
        }

        JSONObject msgJson = new JSONObject();
        msgJson.put("msgInfo", sb.toString());
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "auditCurrentSygicOptions", msgJson);

    }

    /**
     * Copies each routing option one-to-one into a TruckRestrictions. The hazard mask is decoded
     * into a HazardRestrictions object rather than copied as a number.
     */
    public static TruckRestrictions toSettingsModel(RouteOptions options) {
        TruckRestrictions model = new TruckRestrictions();
        model.setUseTruckAttr(options.nUseTruckAtrr);
        model.setTruckHeight(options.nTruckHeight);
        model.setTruckLength(options.nTruckLenght);
        model.setTruckWidth(options.nTruckWidth);
        model.setTruckWeightTotal(options.nTruckWeightTotal);
        model.setTruckWeightAxle(options.nTruckWeightAxle);
        model.setPlanningSettings(options.nPlanningSettings);
        model.setAvoidTollRoads(options.nAvoidTollRoads);
        model.setAvoidFerries(options.nAvoidFerries);

        model.setLoadRestrictions(SygicNavigator.extractHazardFlags(options));
        return model;
    }

    /**
     * Gives the JSON form of the app's current options, used by both push methods; it is null when
     * the options cannot be read.
     */
    public static JSONObject getSygicOptionsJson() {
        RouteOptions options = SygicNavigator.getSygicOptions();
        if (options == null)
            return null;

        TruckRestrictions model = toSettingsModel(options);
        return model.toJson();
    }


    /**
     * Builds a route from the trip's incomplete tasks up to currentTask, seeded with the app's GPS
     * position, and shows it in the navigation app. Returns a warning text when the API is missing
     * or getFlag() is false, and null otherwise. A single stop point launches a drive intent to
     * currentTask instead of sending an itinerary. Each run records the event, the plan and app
     * distances for currentTask, and an audit model that includes the hints collected while
     * building stops.
     */
    public static String showPlannedRoute(DetailedTripTask currentTask) {
        MapsType mapsType = ApplicationContextHandler.getInstance().getServiceConfig().getMapsType();
        RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
        boolean connected = api != null;
        Log.d(TAG, "sygic - show route on map connected: " + connected + " mapsType: " + mapsType);
        Log.d(TAG, "sygic - task: " + currentTask);

        trackEvent("showPlannedRoute.clicked");

        List<DetailedTripTask> tripTasks = TaskManager.getInstance().getTrip().getTasks();
        DetailedTripTask lastCompletedTask = TaskListUtils.findLastCompleted(tripTasks);
        ArrayList<DetailedTripTask> incompleteMajorTasks = TaskListUtils.filterIncomplete(tripTasks);
        // The tasks to show are the incomplete tasks selected by TaskListUtils.tasksUpTo for
        // currentTask.
        ArrayList<DetailedTripTask> routeToShowTasks = TaskListUtils.tasksUpTo(incompleteMajorTasks, currentTask);

        // Counts whether the route covers a single task, all incomplete tasks, or a number in
        // between.
        if (routeToShowTasks.size() == 1)
            trackEvent("showPlannedRoute.showFirst");
        else if (routeToShowTasks.size() == incompleteMajorTasks.size())
            trackEvent("showPlannedRoute.showLast");
        else
            trackEvent("showPlannedRoute.showOther");

        CommStatus commStatus = ApplicationContextHandler.getInstance().getCommService().getSyncState();
        Log.d(TAG, commStatus.toString());
        // A positive commState is counted as internet available.
        if (commStatus.commState > 0)
            trackEvent("showPlannedRoute.internetAvailable");
        else
            trackEvent("showPlannedRoute.internetNotAvailable");

        // This check and the getFlag() check below repeat checkSygicAvailable inline.
        if (!connected) {

            String warning = ApplicationContextHandler.getInstance().getString(R.string.orders_no_sygic_map_not_installed_warning);
            Log.d(TAG, "sygic - map api not connected");

            trackEvent("showPlannedRoute.sygicNotInstalled");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - map api not connected");

            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
            return warning;
        }

        try {
            if (connected && !api.getFlag()) {

                Log.d(TAG, "sygic - connected, but app not running! ");
                String warning = ApplicationContextHandler.getInstance().getString(R.string.orders_no_sygic_map_not_running_warning);

                trackEvent("showPlannedRoute.sygicNotRunning");


                Log.d(TAG, "no map started");

                JSONObject msgJson = new JSONObject();
                msgJson.put("warning", "no map started");

                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);

                return warning;
            }
        } catch (IllegalStateException e) {
            // A failure in the getFlag() check is logged and counted but does not stop the method,
            // which then continues as if the app were running.
            Log.e(TAG, "sygic - error");
            e.printStackTrace();

            trackEvent("showPlannedRoute.sygicError.isAppRunning");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - error");

            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
        } catch (RemoteException e) {
            Log.e(TAG, "sygic - error");
            e.printStackTrace();

            trackEvent("showPlannedRoute.sygicError.isAppRunning");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - error1");
            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
        }

        if (connected) {
            // A null position is passed on to createStopOffPoints as null; it only changes which
            // event is counted here.
            GeoPoint gps = getCurrentGpsPosition();
            if (gps != null) {
                trackEvent("showPlannedRoute.locationAvailable");
            } else {
                trackEvent("showPlannedRoute.locationNotAvailable");
            }

            long totalTimeStart = SystemClock.elapsedRealtime();
            ArrayList<String> hints = new ArrayList<>();
            // hints is filled by createStopOffPoints and later logged in the audit model.
            Itinerary sygicTrip = RouteStopBuilder.createStopOffPoints(routeToShowTasks, lastCompletedTask, gps, hints);
            ArrayList<ItemWrapper> points = sygicTrip.getPoints();
            ArrayList<Double> plannedDistances = sygicTrip.getDistances();
            sygicTrip.logItinerary(TAG);
            long totalTimeEnd = SystemClock.elapsedRealtime();
            Log.d(TAG, "create sygic route time: " + (totalTimeEnd - totalTimeStart) + "ms");


            String event;
            Integer errorCode = null;
            String resultDetailsInfo = null;
            ArrayList<Long> sygicDist = null;
            // A single stop point skips the itinerary calls and starts a drive intent for
            // currentTask with FLAG_ACTIVITY_NEW_TASK from the application context. Its distances
            // stay null.
            if (points.size() == 1) {
                navigateTo(currentTask, null, true);
                Log.d(TAG, "sygic - only one point - navigate to it");
                JSONObject msgJson = new JSONObject();
                msgJson.put("msgInfo", "sygic - only one point - navigate to it");
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "directSygicNavUsed", msgJson);
                event = "directNavigateToPoint";
                trackEvent("showPlannedRoute." + event);
            } else {
                Log.d(TAG, "sygic - show planned route (" + points.size() + " points)");
                try {
                    api.setFlag(false);
                    Log.d(TAG, "sygic - map shown");
                } catch (RemoteException e) {
                    Log.e(TAG, "sygic - error showing map");
                    trackEvent("showPlannedRoute.sygicError.show");
                }

                try {

                    RemoteCalls.sendItems(points, "CustomItinerary", 0);

                    Log.d(TAG, "sygic - addItinerary");


                    try {

                        RemoteCalls.sendIndexed(
                                "CustomItinerary",
                                0,
                                0);


                        Log.d(TAG, "sygic - route shown");

                        String sygicResponse = ResultQueries.fetchString(0);
                        sygicDist = RouteStopBuilder.getSegmentDistances(sygicResponse);
                        resultDetailsInfo = RouteStopBuilder.describeRouteDetails(sygicResponse);

                        logDistanceComparison(plannedDistances, sygicDist);

                        event = "routeFound";
                        trackEvent("showPlannedRoute." + event);
                    } catch (RemoteApiException e) {
                        event = "sygicError.setRoute." + e.getCode();
                        errorCode = e.getCode();
                        trackEvent("showPlannedRoute." + event);
                        Log.e(TAG, "sygic - Error code:" + e.getCode());
                    }
                } catch (RemoteApiException e) {
                    event = "sygicError.addItinerary." + e.getCode();
                    errorCode = e.getCode();
                    trackEvent("showPlannedRoute." + event);
                    Log.e(TAG, "sygic - Error code:" + e.getCode());
                    // As in showInSygicWithPlan, only a failed itinerary send calls
                    // legacyConnect().
                    api.legacyConnect();
                }
            }
            if (currentTask != null) {
                // The source tag localPlan separates these records from the withRemotePlan ones.
                pushPlanUpdate(currentTask.getSynchId(), event, errorCode, plannedDistances, sygicDist, "localPlan");
            }
            auditCurrentSygicOptions();

            JSONObject modelJson = new JSONObject();
            // The last completed task, also passed to createStopOffPoints, is serialized with a
            // null reference argument.
            modelJson.put("lastCompletedTask", lastCompletedTask != null ? JsonConverter.taskWithReferenceToJson(lastCompletedTask, null) : null);
            modelJson.put("carLatLng", JsonConverter.latLngToJson(gps));
            modelJson.put("sygicTrip", JsonConverter.pointsToJson(sygicTrip.getPoints()));
            modelJson.put("planDistances", JsonConverter.listToJson(plannedDistances));
            modelJson.put("sygicDistances", JsonConverter.listToJson(sygicDist));
            totalTimeEnd = SystemClock.elapsedRealtime();
            modelJson.put("time", totalTimeEnd - totalTimeStart);
            modelJson.put("event", event);
            modelJson.put("hints", JsonConverter.listToJson(hints));

            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygicLocal", modelJson);

            JSONObject detailsJson = new JSONObject();
            detailsJson.put("msgInfo", resultDetailsInfo);
            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygicLocalDetailInfo", detailsJson);

        }

        return null;
    }

    /**
     * Returns the not-installed warning when the API is null and the not-running warning when
     * getFlag() is false, or null otherwise. Exceptions from getFlag() are logged and counted,
     * then treated as available, so null is returned.
     */
    private static String checkSygicAvailable() {
        RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
        boolean connected = api != null;

        if (!connected) {

            String warning = ApplicationContextHandler.getInstance().getString(R.string.orders_no_sygic_map_not_installed_warning);
            Log.d(TAG, "sygic - map api not connected");

            trackEvent("showPlannedRoute.sygicNotInstalled");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - map api not connected");

            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
            return warning;
        }

        try {
            if (connected && !api.getFlag()) {

                Log.d(TAG, "sygic - connected, but app not running! ");
                String warning = ApplicationContextHandler.getInstance().getString(R.string.orders_no_sygic_map_not_running_warning);

                trackEvent("showPlannedRoute.sygicNotRunning");


                Log.d(TAG, "no map started");

                JSONObject msgJson = new JSONObject();
                msgJson.put("warning", "no map started");
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
                return warning;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "sygic - error");
            e.printStackTrace();

            trackEvent("showPlannedRoute.sygicError.isAppRunning");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - error");

            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
        } catch (RemoteException e) {
            Log.e(TAG, "sygic - error");
            e.printStackTrace();

            trackEvent("showPlannedRoute.sygicError.isAppRunning");

            JSONObject msgJson = new JSONObject();
            msgJson.put("warning", "sygic - error1");
            AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showInSygic", msgJson);
        }
        return null;
    }

    /**
     * Logs planned and app distances side by side and counts similar and non-similar segments
     * through checkDistanceDeviation, then does the same for the totals. Segments with a null
     * planned distance are logged but left out of the totals and the counts. A null from
     * checkDistanceDeviation is counted as neither.
     */
    private static void logDistanceComparison(ArrayList<Double> plannedDistances, ArrayList<Long> sygicDist) {
        if (sygicDist == null || plannedDistances == null)
            return;

        String line = "planned vs sygic distances: " + plannedDistances.size() + " " + sygicDist.size();
        Log.d(TAG, line);

        // Lists of different length are not matched by index, so nothing beyond the size line is
        // logged.
        if (sygicDist.size() != plannedDistances.size()) {
            return;
        }

        double planTotal = 0;
        double sygicTotal = 0;
        int nonSimilar = 0;
        int similar = 0;
        for (int i = 0; i < sygicDist.size(); i++) {
            if (plannedDistances.get(i) != null) {
                planTotal += plannedDistances.get(i);
                sygicTotal += sygicDist.get(i);
                Boolean sim = RouteStopBuilder.checkDistanceDeviation(plannedDistances.get(i), sygicDist.get(i));
                if (sim != null) {
                    if (sim) similar++;
                    else nonSimilar++;
                }

                // Values are divided by 1000 and truncated for the log, so 15780 shows as 15.
                line = "planned: " + (int) (plannedDistances.get(i) / 1000) + " sygic: " + (int) (sygicDist.get(i) / 1000) + " similar: " + sim;
                Log.d(TAG, line);
            } else {
                line = "planned: null sygic: " + (int) (sygicDist.get(i) / 1000);
                Log.d(TAG, line);
            }
        }


        // Each count is added in a single call rather than once per segment.
        if (nonSimilar > 0)
            trackEventWithCount("showPlannedRoute.routePartNotSimilar", nonSimilar);
        if (similar > 0)
            trackEventWithCount("showPlannedRoute.routePartSimilar", similar);

        // The totals check may also return null, in which case no total event is counted and the
        // log shows null.
        Boolean sim = RouteStopBuilder.checkDistanceDeviation(planTotal, sygicTotal);
        if (sim != null) {
            if (sim) trackEvent("showPlannedRoute.routeTotalSimilar");
            else trackEvent("showPlannedRoute.routeTotalNotSimilar");
        }

        line = "totals planned: " + (int) (planTotal / 1000) + " sygic: " + (int) (sygicTotal / 1000) + " similar: " + sim;
        Log.d(TAG, line);
    }

    /**
     * Reads the app's current position through ResultQueries.fetchResult(true, 0) and returns it
     * as a GeoPoint. Returns null when there is no result or a RemoteValueException occurs; the
     * exception's code is appended to the tracked event name.
     */
    private static GeoPoint getCurrentGpsPosition() {
        Double lat = null;
        Double lng = null;
        try {
            RouteInfo info = new RouteInfo();
            info = ResultQueries.fetchResult(true, 0);
            if (info != null) {
                // coordinates come as degrees multiplied by 100000
                lat = info.getLatitudeE5() / 100000.0;
                // For example, 4812345 and -312345 become 48.12345 and -3.12345.
                lng = info.getLongitudeE5() / 100000.0;
            }
        } catch (RemoteValueException e) {
            Log.e("GpsPosition", "Error code:" + e.getCode());
            trackEvent("showPlannedRoute.sygicError.getActualGpsPosition." + e.getCode());
        }

        GeoPoint position = null;
        if (lat != null && lng != null) {
            position = new GeoPoint(lat, lng);
        }
        Log.d(TAG, "getCurrentPosition: " + position);
        return position;
    }

    /**
     * Queries the position only when the API exists and getFlag() is true. A RemoteException from
     * getFlag() is logged and null is returned.
     */
    public static GeoPoint getCurrentPosition() {
        GeoPoint position = null;
        RemoteApi api;
        api = ApplicationContextHandler.getInstance().getSygicApi();
        if ((api != null ? 1 : 0) != 0) {
            try {
                if (api.getFlag()) {
                    position = getCurrentGpsPosition();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "sygic - error isAppRunning");
            }
        } else {
            Log.d(TAG, "sygic - api is null");
        }
        return position;
    }

    /**
     * True when the task has both coordinates, its plan is not disabled, and it carries waypoint
     * indexes, which is the waypoint condition buildNavigationModel validates.
     */
    public static boolean hasRouteData(DetailedTripTask model) {
        return model.getCoordinates(false)[0] != null && model.getCoordinates(false)[1] != null && !model.isSygicPlanDisabled() && model.getWaypointsIndexes() != null;
    }

    /**
     * Compares the installed app's version name against a fixed minimum via
     * FieldReportSync.isVersionAtLeast. The version name is null when the package lookup fails.
     */
    public static boolean isSygicVersionSupported() {
        return FieldReportSync.isVersionAtLeast("13.8.0", getAppVersionName());
    }

    /**
     * Looks up the package named by ApplicationContextHandler.navigationPackage. Any exception,
     * such as PackageManager.NameNotFoundException for a missing package, is logged and gives
     * null.
     */
    public static String getAppVersionName() {
        try {
            PackageInfo sygicPInf = ApplicationContextHandler.getInstance().getBaseContext().getPackageManager().getPackageInfo(ApplicationContextHandler.getInstance().navigationPackage, 0);
            return sygicPInf != null ? sygicPInf.versionName : null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * Calls RemoteApi.queryBoolean(5000) directly rather than going through getSygicApi(). Any
     * exception is written synchronously to the audit log, and the result is then false.
     */
    public static boolean isSygicRunning() {
        boolean isAppRunning = false;
        try {
            isAppRunning = RemoteApi.queryBoolean(5000);
        } catch (Exception e) {
            String msg = e.getMessage() + " " + e.getCause();
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.NAVIGATION, "sygicIsRunning", msg, true);
        }
        return isAppRunning;
    }

    /**
     * Counts one occurrence of the event.
     */
    public static void trackEvent(String event) {
        trackEventWithCount(event, 1);
    }

    /**
     * Every event name gets the TabOrderFrragment. prefix before it is added to the application's
     * track events with the given count.
     */
    public static void trackEventWithCount(String event, int count) {
        ApplicationContextHandler.getInstance().addTrackEvent("TabOrderFrragment." + event, count);
    }

    /**
     * Opens the task in another navigation app through a view intent restricted to a single
     * package. The address is URL-encoded as UTF-8 and appended as the name parameter; an encoding
     * failure leaves it empty.
     */
    public static void openInCopilot(Activity activity, DetailedTripTask task) {
        String encodedName = "";
        try {
            String name = task.getFullAddress();
            if (name != null) {
                encodedName = URLEncoder.encode(name, "utf-8");
            }
        } catch (UnsupportedEncodingException ex) {
            Log.e(TAG, "unsuported encoding", ex);
        }

        // Coordinates come from getCoordinates(true), unlike the other launchers here, which pass
        // false.
        Double[] geo = task.getCoordinates(true);
        // Non-negative coordinates get an explicit +, and negative ones keep the minus from %f.
        // Locale.US forces a decimal point, so 48.1 and -3.5 become +48.100000 and -3.500000.
        String copilotUri = "http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&lat="
                + (geo[0] >= 0 ? "+" : "") + "%f&long="
                + (geo[1] >= 0 ? "+" : "") + "%f";
        Uri intentUri = Uri.parse(String.format(Locale.US, copilotUri, geo[0], geo[1]) + "&name=" + encodedName);
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
        intent.setPackage("com.alk.copilot");
        // Checking resolveActivity first avoids an ActivityNotFoundException when no app handles
        // the intent; the user then sees a toast instead.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "No Intent available to handle Copilot navigation action",
                    Toast.LENGTH_LONG).show();
            Log.d(TAG, "No Intent available to handle Copilot action navigate");
        }
    }

    /**
     * Starts a view intent built by driveUri for the task's coordinates. A null context falls back
     * to the application context. newTask adds FLAG_ACTIVITY_NEW_TASK, which Android requires when
     * starting an activity from a non-Activity context. The no-handler toast is shown only when
     * newTask is false.
     */
    public static void navigateTo(DetailedTripTask task, Context activity, boolean newTask) {
        ApplicationContextHandler.getInstance().getServiceConfig().getMapsType();
        if (activity == null) activity = ApplicationContextHandler.getInstance();
        Double[] geo = task.getCoordinates(false);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SygicIntents.driveUri(geo[0], geo[1])));
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            if (!newTask)
                Toast.makeText(activity, "No Intent available to handle navigation action", Toast.LENGTH_LONG).show();
            Log.d(TAG, "No Intent available to handle action navigate");
        }
    }

    /**
     * Starts a view intent built by showUri at the node's coordinates, with a toast and a log line
     * when no app can handle it. Unlike navigateTo, it adds no new-task flag.
     */
    public static void showOnMap(DetailedTripTask node, Context context) {
        Double[] geo = node.getCoordinates(false);

        ApplicationContextHandler.getInstance().getServiceConfig().getMapsType();

        PackageManager pm = context.getPackageManager();
        final Uri badUri = Uri.EMPTY;

        Uri intentUri = Uri.parse(SygicIntents.showUri(geo[0], geo[1]));
        Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);

        if (intent.resolveActivity(pm) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "No Intent available to handle show on map action", Toast.LENGTH_LONG).show();
            Log.d(TAG, "No Intent available to handle show on map action");
        }
    }

    /**
     * Adds the values as doubles; a null list gives null and an empty list gives 0.0. For example,
     * [1200, 3400] gives 4600.0.
     */
    public static Double sumDistances(List<? extends Number> distances) {
        if (distances == null)
            return null;

        double distance = 0.0;
        for (Number l : distances) {
            distance += l.doubleValue();
        }

        return distance;
    }
}
