package app.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.geo.GeoPoint;
import app.remote.aidl.RemoteCallback;
import app.remote.aidl.RemoteService;
import app.remote.client.ObjectQueries;
import app.remote.client.RemoteApi;
import app.remote.client.RemoteCalls;
import app.remote.client.ResultQueries;
import app.remote.client.ServiceListener;
import app.remote.client.exception.RemoteCallException;
import app.remote.client.exception.RemoteValueException;
import app.remote.client.model.ItemWrapper;
import app.remote.client.model.RouteInfo;
import app.remote.client.model.RouteOptions;
import msc.loctracker.fieldservice.route.RouteJsonBuilder;
import navapp.NavAppStub;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The remote API client against the navigation app stand-in (stubs/navapp/NavAppStub), in process
 * through RemoteApi's binding and, once, through the Parcel-marshalling Proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class RemoteApiStubTest {
    final List<String> events = new ArrayList<>();

    RemoteApi connect(NavAppStub stub) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.sygic.intent.action.BIND_REMOTE").setClassName("com.sygic.fleet", "com.sygic.remote.Svc");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.sygic.fleet", "com.sygic.remote.Svc"), stub);
        RemoteApi api = RemoteApi.init(app, "com.sygic.fleet", "com.sygic.remote.Svc", new ServiceListener() {
            public void onConnected() { events.add("connected"); }
            public void onRemoteEvent(int c, String m) { events.add(c + ":" + m); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        api.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return api;
    }

    @Test
    public void itineraryRoundTrip() throws Exception {
        NavAppStub stub = new NavAppStub(false);
        RemoteApi api = connect(stub);
        assertEquals(Arrays.asList("connected"), events);
        assertFalse(api.getFlag());
        assertFalse(RemoteApi.queryBoolean(5000));
        api.setFlag(true);
        assertEquals("1:started", events.get(1));
        assertTrue(api.getFlag());
        assertTrue(RemoteApi.queryBoolean(5000));

        ArrayList<ItemWrapper> items = new ArrayList<>();
        items.add(new ItemWrapper(false, true, 3, 2500000, 5400000, -1, 0, "", "", ""));
        items.add(new ItemWrapper(false, false, 1, 2501000, 5400000, -1, 0, "", "", ""));
        items.add(new ItemWrapper(false, false, 2, 2501000, 5401000, -1, 0, "", "", ""));
        RemoteCalls.sendItems(items, "CustomItinerary", 0);
        try {
            RemoteCalls.sendIndexed("Other", 0, 0);
            fail();
        } catch (RemoteCallException e) {
            assertEquals(NavAppStub.ERROR_NO_ITINERARY, e.getCode());
        }
        RemoteCalls.sendIndexed("CustomItinerary", 0, 0);
        String status = ResultQueries.fetchString(0);
        JSONObject json = (JSONObject) JSONValue.parse(status);
        JSONArray wps = (JSONArray) json.get("waypoints");
        assertEquals(3, wps.size());
        long d1 = (Long) ((JSONObject) ((JSONObject) wps.get(1)).get("realtimeStatus")).get("distanceRemaining");
        long d2 = (Long) ((JSONObject) ((JSONObject) wps.get(2)).get("realtimeStatus")).get("distanceRemaining");
        assertEquals(654, d1, 10);
        assertEquals(654 + 1112, d2, 10);
        assertEquals(1L, json.get("numVisited"));

        // The route JSON of RouteJsonBuilder is measured along its polylines.
        List<GeoPoint> path = Arrays.asList(new GeoPoint(54.0, 25.0), new GeoPoint(54.0, 25.01), new GeoPoint(54.01, 25.01));
        String routeJson = RouteJsonBuilder.buildRouteJson(path, Arrays.asList(0, 2), "CustomItinerarySygic", null).toJSONString();
        RemoteCalls.sendStrings(routeJson, "CustomItinerarySygic", 0);
        RemoteCalls.sendIndexed("CustomItinerarySygic", 32, 0);
        json = (JSONObject) JSONValue.parse(ResultQueries.fetchString(0));
        wps = (JSONArray) json.get("waypoints");
        assertEquals(2, wps.size());
        assertEquals(654 + 1112, (Long) ((JSONObject) ((JSONObject) wps.get(1)).get("realtimeStatus")).get("distanceRemaining"), 10);
    }

    @Test
    public void optionsAndPosition() throws Exception {
        NavAppStub stub = new NavAppStub(true);
        connect(stub);
        RouteOptions o = ObjectQueries.fetchConfig(null, 5000);
        assertEquals(-1, o.nTruckLenght);
        o.nTruckLenght = 12000;
        o.nLoadRestrictions = 0;
        RouteOptions w = ObjectQueries.fetchConfig(o, 5000);
        assertEquals(12000, w.nTruckLenght);
        RouteOptions r = ObjectQueries.fetchConfig(null, 5000);
        assertEquals(12000, r.nTruckLenght);
        assertEquals(0, r.nLoadRestrictions);
        assertEquals(-1, r.nTruckWidth);
        try {
            ResultQueries.fetchResult(true, 0);
            fail();
        } catch (RemoteValueException e) {
            assertEquals(NavAppStub.ERROR_NO_POSITION, e.getCode());
        }
        stub.setPosition(54.6871578, 25.2796514);
        RouteInfo info = ResultQueries.fetchResult(true, 0);
        assertEquals(5468715, info.getLatitudeE5());
        assertEquals(2527965, info.getLongitudeE5());
    }

    @Test
    public void proxyMarshalsEveryCall() throws Exception {
        final NavAppStub stub = new NavAppStub(false);
        RemoteService proxy = RemoteService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.onTransact(code, data, reply, flags);
            }
        });
        assertNotSame(stub, proxy);
        final List<String> got = new ArrayList<>();
        RemoteCallback cb = new RemoteCallback.Stub() {
            public void onEvent(int c, String m) { got.add(c + m); }
            public void onFlag(boolean v) {}
            public void onMessage(String m) {}
        };
        proxy.registerCallback(cb);
        assertFalse(proxy.getFlagValue());
        proxy.setFlagValue(true);
        assertEquals(Arrays.asList("1started"), got);
        assertTrue(proxy.getFlagValue());
        assertTrue(proxy.queryValue(5000).getBoolean("value"));
        Bundle[] items = {ItemWrapper.toBundle(new ItemWrapper(false, true, 3, 2500000, 5400000, -1, 0, "", "", "")),
                ItemWrapper.toBundle(new ItemWrapper(false, false, 2, 2501000, 5400000, -1, 0, "", "", ""))};
        assertFalse(proxy.sendItems(items, "A", 0).containsKey("exception"));
        assertEquals(NavAppStub.ERROR_BAD_ITINERARY, proxy.sendStrings("{", "B", 0).getInt("exception"));
        assertFalse(proxy.sendIndexed("A", 0, 0).containsKey("exception"));
        assertTrue(proxy.queryString(0).getString("value").contains("waypoints"));
        Bundle opts = RouteOptions.toBundle(new RouteOptions());
        opts.putInt("nTruckWidth", 2500);
        assertEquals(2500, proxy.fetchConfig(opts, 5000).getBundle("value").getInt("nTruckWidth"));
        assertEquals(NavAppStub.ERROR_NO_POSITION, proxy.queryResult(true, 0).getInt("exception"));
        assertTrue(proxy.performAction(7).isEmpty());
        proxy.unregisterCallback(cb);
        assertTrue(stub.calls.contains("unregisterCallback"));
    }
}
