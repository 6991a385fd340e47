package msc.loctracker.fieldservice.android;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.fieldservice.android.utils.SyncResponseHandler;

/**
 * The server data the trip, orders and home tests share: a config with HOME, ORDERS, MESSAGES and
 * JOB_REPORT tabs (without a report tab no field report is pushed), CoPilot as map app, an orders
 * template whose stop note, signature and gate the tablet may edit, and one tag it may stamp; a
 * trip whose current task 11 is stop 71 of order ORD-70 with a timed SERVICE tag and whose next
 * task 12 is a depot visit; two chat messages. Stop 71 carries the hidden problem mark, which the
 * tablet can only update, not add.
 */
final class TripFixture {

    static final String CONFIG = "{\"id\":7,\"config\":{\"menuItems\":[\"HOME\",\"ORDERS\",\"MESSAGES\",\"JOB_REPORT\"],"
            + "\"tasksContextMenuItems\":[\"MARK_AS_IN_PROGRESS_NOW\",\"MARK_AS_PENDING\",\"MARK_AS_PROBLEM\","
            + "\"MARK_AS_NOT_PROBLEM\",\"TASK_ACTION_TAGS_CONTROL\",\"ADD_NOTES\",\"SHOW_TASK_IN_DETAIL\",\"SHOW_PLANNED_ROUTE_ON_MAP\"],\"mapsType\":\"COPILOT\","
            + "\"allowedTaskTags\":[\"SERVICE\"],\"dictionary\":{\"en\":{\"trip_task_action_status_arrived_SERVICE\":\"At service\"}},"
            + "\"taskAttachmentsConfig\":{\"maxFileSize\":100000,\"mimeTypes\":[\"text/plain\"]},"
            + "\"ordersTemplate\":{\"ve\":\"1\",\"cr\":true,\"p1\":2,\"p2\":1,\"mp\":false,\"oa\":{},\"pa\":{\"al\":["
            + "{\"tg\":\"location_lat\",\"tp\":0},{\"tg\":\"location_lng\",\"tp\":0},"
            + "{\"tg\":\"note\",\"tp\":1,\"p3\":{\"ob2\":true}},{\"tg\":\"sign\",\"tp\":9,\"p3\":{\"ob2\":true}},"
            + "{\"tg\":\"gate\",\"tp\":7,\"p3\":{\"ob2\":true,\"md_ib13\":[[\"A\",\"Gate A\",\"\"]]}}]}}}}";

    static final String TRIP = "{\"si\":5,\"to\":\"Trip 5\",\"tsr\":0,\"tor\":[{\"si\":70,\"nu\":\"ORD-70\",\"st\":3,\"at\":{},"
            + "\"ps\":[{\"si\":71,\"st\":1,\"tp\":5,\"at\":{\"al\":[{\"si\":1,\"st\":0,\"tg\":\"location_lat\",\"tp\":0,\"dt\":\"54.5\"},"
            + "{\"si\":2,\"st\":0,\"tg\":\"location_lng\",\"tp\":0,\"dt\":\"25.25\"},{\"si\":3,\"st\":0,\"tg\":\"note\",\"tp\":1,\"dt\":\"Gate B\"},"
            + "{\"si\":5,\"st\":0,\"tg\":\"sign\",\"tp\":9,\"dt\":\"sign5.jpg\"},{\"si\":6,\"st\":0,\"tg\":\"gate\",\"tp\":7,\"dt\":\"A\"},"
            + "{\"si\":4,\"st\":0,\"tg\":\"problem_mark\",\"tp\":2,\"hi\":true,\"dt\":\"false\"}]}}]}],"
            + "\"ta\":[{\"ois\":11,\"ty\":0,\"os\":0,\"oo\":70,\"od\":71,\"op\":{\"tags\":[\"SERVICE\"]},"
            + "\"op1\":{\"tags_model\":{\"SERVICE\":{\"tga1\":\"SERVICE\",\"tga0\":1}}}},"
            + "{\"ois\":12,\"ty\":2,\"os\":1,\"op\":{\"locationInfo\":{\"latitude\":54.6,\"longitude\":25.3,\"address\":\"Depot 1\"}}}]}";

    static final String MESSAGES = "[{\"ri\":1,\"sn\":\"dispatch\",\"tp\":1,\"st\":0,\"tx\":\"Hello\",\"tc\":%d},"
            + "{\"ri\":2,\"sn\":\"dispatch\",\"tp\":1,\"st\":0,\"tx\":\"Load at gate B\",\"tc\":%<d}]";

    /** Saves the config, then the trip and messages as sync stores what the server sends. */
    static void store() {
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString(CONFIG));
        SyncResponseHandler.handleActiveTripPullResponse(json("{\"status\":\"trip_changed\",\"trip\":" + TRIP + "}"));
        SyncResponseHandler.handleNewMessagesPullResponse(json("{\"status\":\"ok\",\"messages\":"
                + String.format(MESSAGES, ApplicationContextHandler.getServerTime()) + "}"));
    }

    static JSONObject json(String text) {
        return (JSONObject) JSONValue.parse(text);
    }
}
