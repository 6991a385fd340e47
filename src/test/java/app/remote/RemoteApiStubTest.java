/*
 * Runs the remote API client against NavAppStub under Robolectric: connect binds the stub as the
 * service, and the tests then check the flag, itinerary calls, route options and position queries,
 * including the error codes the stub returns. The events list collects the listener callbacks in
 * order, so the tests can check what the stub sent and when.
 */
package app.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
    /**
     * Filled by the ServiceListener, in arrival order, with "connected", "disconnected" or
     * "code:message".
     */
    final List<String> events = new ArrayList<>();

    RemoteApi connect(NavAppStub stub) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.sygic.intent.action.BIND_REMOTE").setClassName("com.sygic.fleet", "com.sygic.remote.Svc");
        // The shadow application answers bindService for this intent with the stub, so the binding
        // stays in process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.sygic.fleet", "com.sygic.remote.Svc"), stub);
        RemoteApi api = RemoteApi.init(app, "com.sygic.fleet", "com.sygic.remote.Svc", new ServiceListener() {
            public void onConnected() { events.add("connected"); }
            public void onRemoteEvent(int c, String m) { events.add(c + ":" + m); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        api.connect();
        // Idling the main looper runs the pending service connection, so onConnected has fired
        // before the test goes on.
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
        // setFlag(true) makes the stub send remote event 1 with "started", which the listener
        // records right after "connected".
        assertEquals("1:started", events.get(1));
        assertTrue(api.getFlag());
        assertTrue(RemoteApi.queryBoolean(5000));

        ArrayList<ItemWrapper> items = new ArrayList<>();
        items.add(new ItemWrapper(false, true, 3, 2500000, 5400000, -1, 0, "", "", ""));
        items.add(new ItemWrapper(false, false, 1, 2501000, 5400000, -1, 0, "", "", ""));
        items.add(new ItemWrapper(false, false, 2, 2501000, 5401000, -1, 0, "", "", ""));
        RemoteCalls.sendItems(items, "CustomItinerary", 0);
        try {
            // A name other than the one sent with sendItems fails with the stub's no-itinerary
            // code.
            RemoteCalls.sendIndexed("Other", 0, 0);
            fail();
        } catch (RemoteCallException e) {
            assertEquals(NavAppStub.ERROR_NO_ITINERARY, e.getCode());
        }
        RemoteCalls.sendIndexed("CustomItinerary", 0, 0);
        JSONObject json = (JSONObject) JSONValue.parse(ResultQueries.fetchString(0));
        // The three items sent come back as three waypoints.
        assertEquals(3, ((JSONArray) json.get("waypoints")).size());
    }

    @Test
    public void optionsAndPosition() throws Exception {
        NavAppStub stub = new NavAppStub(true);
        connect(stub);
        RouteOptions o = ObjectQueries.fetchConfig(null, 5000);
        assertEquals(-1, o.nTruckLenght);
        o.nTruckLenght = 12000;
        o.nLoadRestrictions = 0;
        // Passing an object writes it and returns the values now in effect; passing null only
        // reads them.
        RouteOptions w = ObjectQueries.fetchConfig(o, 5000);
        assertEquals(12000, w.nTruckLenght);
        // A fresh read shows that the written fields stuck, while fields never set, such as
        // nTruckWidth, stay at -1.
        RouteOptions r = ObjectQueries.fetchConfig(null, 5000);
        assertEquals(12000, r.nTruckLenght);
        assertEquals(0, r.nLoadRestrictions);
        assertEquals(-1, r.nTruckWidth);
        try {
            // Before setPosition the stub has no position, so the query fails with
            // ERROR_NO_POSITION.
            ResultQueries.fetchResult(true, 0);
            fail();
        } catch (RemoteValueException e) {
            assertEquals(NavAppStub.ERROR_NO_POSITION, e.getCode());
        }
        stub.setPosition(54.6871578, 25.2796514);
        RouteInfo info = ResultQueries.fetchResult(true, 0);
        // E5 values are truncated: 54.6871578 × 1e5 = 5468715.78 gives 5468715, so rounding would
        // give 5468716 and fail.
        assertEquals(5468715, info.getLatitudeE5());
        assertEquals(2527965, info.getLongitudeE5());
    }
}
