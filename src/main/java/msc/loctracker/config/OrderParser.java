/*
 * Converts synchronised JSON into orders and their stops. parseOrder reads the header fields
 * through JsonParams into an Order, parses the "ps" array into DeliveryStop objects and the "at"
 * object into an attribute group, then combines them into an OrderRoute. Each stop follows the
 * same pattern: a base record from short keys, attributes from "at", and a linked client built
 * from those attributes by LocationHelper. Missing numeric fields default to -1, and missing dates
 * become null.
 */
package msc.loctracker.config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.JsonParams;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OrderParser {

    public static List<OrderRoute> parseOrders(JSONArray orders, long synchTimestamp) {
        List<OrderRoute> parsedOrders = new ArrayList<OrderRoute>();
        // Every element must be a JSON object, or the cast throws ClassCastException; the output
        // keeps the input order.
        for (JSONObject order : (Iterable<JSONObject>) orders) {
            parsedOrders.add(parseOrder(order, synchTimestamp));
        }

        return parsedOrders;
    }

    public static OrderRoute parseOrder(JSONObject orderJson, long synchTimestamp) {
        Order order = parseBaseOrder(orderJson, synchTimestamp);

        List<DeliveryStop> stops = null;
        // Stops and attributes stay null when their key is absent or holds null.
        if(orderJson.containsKey("ps")){
            JSONArray stopsJson = (JSONArray) orderJson.get("ps");
            stops = stopsJson != null ? parseStops(stopsJson) : null;
        }

        ItemGroup<Attribute> params = null;
        if(orderJson.containsKey("at")){
            JSONObject paramsJson = (JSONObject) orderJson.get("at");
            params = paramsJson != null ? JsonMapper.jsonToItemGroup(paramsJson) : null;
        }

        return new OrderRoute(order, stops, params);
    }

    public static Order parseBaseOrder(JSONObject json,
                                       long synchTimestamp) {
        JsonParams params = new JsonParams(json);
        // order info
        long synchId = params.getLong("si", -1L);
        String owner = params.readString("ow");
        String number = params.readString("nu");
        // A missing status code reaches fromCode as -1.
        TaskStatus st = TaskStatus.fromCode(params.getInteger("st", -1));
        SyncStatus synchStatus = SyncStatus.fromCode(params.getInteger("sy", -1));

        // dates
        long statusChanged = params.getLong("ch", -1L);
        long created = params.getLong("cr", -1L);
        long updated = params.getLong("up", -1L);
        long deleted = params.getLong("dl", -1L);

        // A -1 date field means absent and becomes null, while a value such as 1000 becomes new
        // Date(1000).
        return new Order(-1, synchId, synchTimestamp,
                owner, number, null,
                st, null, null,
                synchStatus, statusChanged != -1L ? new Date(statusChanged)
                : null, created != -1L ? new Date(created) : null, updated != -1L ? new Date(
                updated) : null, deleted != -1L ? new Date(deleted) : null, null, null);
    }

    public static List<DeliveryStop> parseStops(JSONArray stops) {
        List<DeliveryStop> parsedStops = new ArrayList<DeliveryStop>();
        for (JSONObject stop : (Iterable<JSONObject>) stops) {
            parsedStops.add(parseStop(stop));
        }

        return parsedStops;
    }

    public static DeliveryStop parseStop(JSONObject stopJson) {
        OrderPojo order = parseBaseStop(stopJson);

        // params stays null when "at" is missing; buildLocation then returns null, and the stop
        // has no linked client.
        ItemGroup<Attribute> params = null;
        if(stopJson.containsKey("at")){
            JSONObject paramsJson = (JSONObject) stopJson.get("at");
            params = paramsJson != null ? JsonMapper.jsonToItemGroup(paramsJson) : null;
        }

        // create delivery stop
        return new DeliveryStop(order, LocationHelper.buildLocation(params), params);
    }

    public static OrderPojo parseBaseStop(JSONObject json) {
        JsonParams params = new JsonParams(json);

        // stop status
        long synchId = params.getLong("si", -1L);
        // ci is read as a nullable Long, so a stop without a client id keeps null rather than -1.
        Long clientId = params.readLong("ci");
        OrderStatus st = OrderStatus.fromCode(params.getInteger("st", -1));
        StopType tp = StopType.fromCode(params.getInteger("tp", -1));
        SyncStatus ss = SyncStatus.fromCode(params.getInteger("ss", -1));
        // Tags arrive as one string in "tg" and are turned into a set by OrderTag.parseTags.
        Set<OrderTag> tg = OrderTag.parseTags(params.readString("tg"));

        long statusChanged = params.getLong("ch", -1L);
        long created = params.getLong("cr", -1L);
        long updated = params.getLong("up", -1L);
        // Stops read their deleted date from "de", while orders use "dl".
        long deleted = params.getLong("de", -1L);

        return new OrderPojo(-1, synchId, -1L,
                clientId, st, tp, ss, tg,
                statusChanged != -1L ? new Date(statusChanged) : null, updated != -1L ? new Date(
                updated) : null, created != -1 ? new Date(created) : null, deleted != -1L ? new Date(
                deleted) : null, null);
    }

}
