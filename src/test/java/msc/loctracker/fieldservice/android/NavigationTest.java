package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import app.geo.GeoPoint;
import app.geo.PolylineDecoder;
import app.geo.PolylineEncoder;
import app.remote.client.RemoteApi;
import app.remote.client.model.ItemWrapper;
import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TripTask;
import msc.loctracker.fieldservice.orders.Itinerary;
import msc.loctracker.fieldservice.orders.RouteCalculation;
import msc.loctracker.fieldservice.orders.RouteLocation;
import msc.loctracker.fieldservice.orders.RouteStopBuilder;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.json.JsonParams;
import msc.loctracker.fieldservice.orders.TripOrderSync;
import msc.loctracker.fieldservice.route.RouteJsonBuilder;
import navapp.NavAppStub;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The jobs that drive the navigation app: its stand-in (stubs/navapp/NavAppStub) is installed as
 * com.sygic.fleet 13.8.0 and bound where the app binds it; the routes come from the back end.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    // 0.01 degree of longitude at 54 N is about 654 m, 0.01 degree of latitude about 1112 m
    static final String POLYLINE = PolylineEncoder.encodePoints(Arrays.asList(
            new GeoPoint(54.0, 25.0), new GeoPoint(54.0, 25.01), new GeoPoint(54.01, 25.01)));
    static final String PATH = "{\"path\":\"" + POLYLINE + "\",\"distances\":[654,1112],\"pointStatus\":\"222\","
            + "\"sygic\":{\"fromPointIndex\":0,\"onPath\":true,\"nearestSegmentIndex\":0,\"nearestSegmentDist\":0.0}}";

    /**
     * The navigation app's stand-in, installed, and its binder handed to the connection the app
     * opened to it at start (as AppRun does for CommService); external storage (for path files)
     * mounted.
     */
    static NavAppStub navApp(boolean running) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplicationContextHandler app = ApplicationContextHandler.getInstance();
        PackageInfo info = new PackageInfo();
        info.packageName = app.getString(R.string.navigation_package);
        info.versionName = "13.8.0";
        shadowOf(app.getPackageManager()).installPackage(info);
        NavAppStub stub = new NavAppStub(running);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == RemoteApi.class) {
                connection.onServiceConnected(new ComponentName(info.packageName, app.getString(R.string.navigation_service)), stub);
            }
        }
        return stub;
    }

    /**
     * The remaining route of a task goes to the navigation app, which measures it, and
     * the result goes back to the server in the task's navigation history. A task with route data
     * sends the path file's route with the server's snap (withRemoteSygic); one without sends the
     * server's plan as an itinerary (withRemotePlan).
     */
    @Test
    public void plannedRouteGoesToTheNavigationApp() throws Exception {
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString("{\"id\":7,\"config\":{\"menuItems\":[\"ORDERS\"],"
                + "\"tasksContextMenuItems\":[\"SHOW_PLANNED_ROUTE_ON_MAP\"],\"mapsType\":\"SYGIC\"}}"));
        String trip = "{\"si\":5,\"to\":\"Trip 5\",\"tsr\":0,\"tor\":[],\"ta\":[{\"ois\":501,\"ty\":1,\"os\":0,\"gpk\":\"p1\","
                + "\"op\":{\"locationInfo\":{\"latitude\":54.01,\"longitude\":25.01},\"waypointsIndexes\":[2]}},"
                + "{\"ois\":502,\"ty\":1,\"os\":1,\"op\":{\"locationInfo\":{\"latitude\":54.02,\"longitude\":25.01}}}]}";
        try (AppRun run = new AppRun("{\"trip\":" + trip + ",\"path\":" + PATH + "}")) {
            NavAppStub nav = navApp(true);
            nav.setPosition(54.0, 25.0);
            Files.write(new File(run.files, "path:p1").toPath(), POLYLINE.getBytes(StandardCharsets.UTF_8));
            run.until(() -> run.app.isCommConnected());
            run.backend.sendTrigger(3);
            run.until(() -> TripOrderSync.loadPathFromFile("p1") != null);

            MainActivityTabbed main = AppRun.launch("ORDERS");
            OrdersFragment orders = (OrdersFragment) main.getFragmentManager().findFragmentById(R.id.main_tab_content);
            for (long task : new long[]{501, 502}) {
                String source = task == 501 ? "withRemoteSygic" : "withRemotePlan";
                orders.executeAction(TaskContextMenu.TaskContextMenuItem.SHOW_PLANNED_ROUTE_ON_MAP,
                        TaskManager.getInstance().getTaskByServerId(task), TaskManager.getInstance().getTrip());
                run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("trips ") && r.contains(source)));
            }
            assertTrue(nav.calls.toString(), nav.calls.contains("sendIndexed CustomItinerarySygic 32") && nav.calls.contains("sendIndexed CustomItinerary 0"));
            String request = run.backend.requests.stream().filter(r -> r.startsWith("path/path")).findFirst().get();
            assertTrue(request, request.contains("\"algType\":\"sygic\"") && request.contains("\"taskSyncId\":501")
                    && request.contains("\"ll\":\"54.0,25.0\""));
        }
    }

    /**
     * The server's pathEvaluate command opens the emulator in evaluation mode with the
     * saved path; it runs in the navigation app and the measured distances go back to the server.
     */
    @Test
    public void pathEvaluationRunsInTheNavigationAppAndReportsItsDistances() throws Exception {
        try (AppRun run = new AppRun("{\"path\":" + PATH + "}")) {
            NavAppStub nav = navApp(true);
            run.until(() -> run.app.isCommConnected());
            run.backend.sendCommand("pathEvaluate");
            run.until(() -> shadowOf(run.app).peekNextStartedActivity() != null);
            Intent evaluation = shadowOf(run.app).getNextStartedActivity();
            assertEquals(SygicEmulatorActivity.class.getName(), evaluation.getComponent().getClassName());
            Robolectric.buildActivity(SygicEmulatorActivity.class, evaluation).setup();

            run.until(() -> run.backend.pushed.containsKey("path/eval/tabletResult"));
            assertTrue(nav.calls.toString(), nav.calls.contains("sendIndexed CustomItinerary 0"));
            JSONObject result = run.backend.pushed.get("path/eval/tabletResult");
            assertEquals(run.backend.deviceId, result.get("imei"));
            JSONObject navigation = (JSONObject) result.get("driver_navigation");
            assertEquals(POLYLINE, navigation.get("path"));
            JSONArray distances = (JSONArray) navigation.get("sygicDistances");
            assertEquals(654, (Long) distances.get(0), 10);
            assertEquals(1112, (Long) distances.get(1), 10);
        }
    }

    /** The rules the route jobs rest on: the server's plan, the app's distances, the route's waypoints, the calculation. */
    @Test
    public void routeBuildingRules() {
        // first point starts, last ends; a middle point not marked '2' is only passed when strict
        JSONObject plan = (JSONObject) JSONValue.parse("{\"path\":\"" + POLYLINE + "\",\"distances\":[654,1112],\"pointStatus\":\"212\"}");
        Itinerary itinerary = RouteStopBuilder.parseRouteResult(plan, false);
        assertEquals(Arrays.asList(3, 4, 2), itinerary.getPoints().stream().map(ItemWrapper::getType).collect(Collectors.toList()));
        assertEquals(1, RouteStopBuilder.parseRouteResult(plan, true).getPoints().get(1).getType());
        assertEquals(Arrays.asList(654.0, 1112.0), itinerary.getDistances());
        plan.remove("distances");
        assertNull(RouteStopBuilder.parseRouteResult(plan, true));

        // remaining distances become legs; the strict reading gives up on a waypoint without one
        String status = "{\"waypoints\":[{\"realtimeStatus\":{\"distanceRemaining\":4000}},"
                + "{\"realtimeStatus\":{\"distanceRemaining\":9000}},{\"realtimeStatus\":{}}]}";
        assertEquals(Arrays.asList(5000L, -9000L), RouteStopBuilder.getSegmentDistances(status));
        assertNull(RouteStopBuilder.getSegmentDistancesStrict(status));
        assertEquals(Arrays.asList(true, false, null), Arrays.asList(RouteStopBuilder.checkDistanceDeviation(10000, 11500),
                RouteStopBuilder.checkDistanceDeviation(10000, 13000), RouteStopBuilder.checkDistanceDeviation(1500, 1500)));

        // with the task's own path, the car just past the first waypoint drives on to the second
        TripTask stored = new TripTask();
        stored.setSystemParams(JsonParams.parseOrEmpty("{\"locationInfo\":{\"latitude\":54.0,\"longitude\":25.03},\"wpEnc\":\""
                + PolylineEncoder.encodePoints(Arrays.asList(new GeoPoint(54.0, 25.01), new GeoPoint(54.0, 25.02))) + "\"}"));
        DetailedTripTask task = new DetailedTripTask(stored);
        task.setCustomKey(PolylineEncoder.encodePoints(Arrays.asList(new GeoPoint(54.0, 25.0), new GeoPoint(54.0, 25.01),
                new GeoPoint(54.0, 25.02), new GeoPoint(54.0, 25.03))));
        Itinerary ahead = RouteStopBuilder.createStopOffPoints(new ArrayList<>(Arrays.asList(task)), null,
                new GeoPoint(54.0, 25.011), new ArrayList<>());
        assertEquals(3, ahead.getPoints().size());
        assertEquals(654, ahead.getDistances().get(0), 10);

        // route waypoints: the start, key points after it, the end; off the path also the next point
        List<GeoPoint> path = PolylineDecoder.decode(POLYLINE);
        assertEquals(Arrays.asList(1, 2), RouteJsonBuilder.buildWaypointIndicesWithNext(path, Arrays.asList(0, 2), 1, false));
        assertEquals(Arrays.asList(0, 1, 2), RouteJsonBuilder.buildWaypointIndicesWithNext(path, Arrays.asList(2), 0, true));

        // one report, once both position and path are in; the remote method needs the server's snap
        List<String> reports = new ArrayList<>();
        RouteCalculation remote = calculation(OrdersFragment.NavigationMethod.WITH_REMOTE_SIF, reports);
        remote.setPositionAndPath(null, POLYLINE);
        remote.setPosition(path.get(0));
        RouteCalculation local = calculation(OrdersFragment.NavigationMethod.WITH_LOCAL_SIF, reports);
        local.setPosition(path.get(0));
        local.setPath(POLYLINE);
        local.setPath(POLYLINE);
        RouteCalculation late = calculation(OrdersFragment.NavigationMethod.WITH_LOCAL_SIF, reports);
        late.timeOut();
        late.setPositionAndPath(path.get(0), POLYLINE);
        assertEquals(Arrays.asList("NO_REMOTE_SYGIC_INFO", "result", "timeout"), reports);
    }

    static RouteCalculation calculation(OrdersFragment.NavigationMethod method, List<String> reports) {
        return new RouteCalculation(null, method) {
            public void onResult(RouteLocation result) { reports.add("result"); }
            public void onFailure(FailureReason reason, RouteLocation result) { reports.add(reason.name()); }
            public void onFinished(RouteCalculation result) { reports.add("timeout"); }
        };
    }
}
