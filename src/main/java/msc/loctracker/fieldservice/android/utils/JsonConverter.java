/*
 * Builds json-simple arrays and objects from tasks, route points, plain lists, coordinates and
 * chat messages. Each helper creates a fresh JSONArray or JSONObject. Coordinates are written as a
 * two-element [latitude, longitude] array, and taskWithReferenceToJson starts from taskToJson and
 * then adds route fields. Several helpers return null for a null input, but taskToJson returns an
 * empty object and the id helpers need a non-null list.
 */
package msc.loctracker.fieldservice.android.utils;

import java.util.List;

import app.remote.client.model.ItemWrapper;
import app.geo.GeoPoint;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.orders.RouteStopBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonConverter {

    /**
     * Null input gives null, not an empty JSONArray; a null status is written as null.
     */
    public static JSONArray tasksToJson(final TaskListContext tasks) {
        JSONArray taskArray = null;
        if (tasks != null) {
            taskArray = new JSONArray();
            for (final DetailedTripTask task : tasks.getTasks()) {
                final JSONObject taskObj = new JSONObject();
                taskObj.put("taskId", task.getId());
                taskObj.put("status", task.getStatus() != null ? task.getStatus().toString() : null);
                taskArray.add(taskObj);
            }
        }
        return taskArray;
    }

    public static JSONArray tasksToJsonSkippingDone(final TaskListContext tasks) {
        JSONArray taskArray = null;
        if (tasks != null) {
            taskArray = new JSONArray();
            for (final DetailedTripTask task : tasks.getTasks()) {
                // Completed tasks are left out, so the array holds only unfinished tasks, each
                // with its position, encoded waypoints and planned-from-car flag.
                if (task.isCompleted()) continue;
                final JSONObject taskObj = new JSONObject();
                taskObj.put("taskId", task.getId());
                // A coordinate missing from this array becomes a JSON null inside latLng, because
                // coordinatesToJson keeps nulls.
                final Double[] coords = task.getCoordinates(false);
                taskObj.put("latLng", coordinatesToJson(coords[0], coords[1]));
                // null is passed as the fallback value for the wpEnc system parameter.
                taskObj.put("wayPts", task.getSystemParams().getString("wpEnc", (String)null));
                taskObj.put("fromCar", task.isPlannedFromCar());
                taskArray.add(taskObj);
            }
        }
        return taskArray;
    }

    public static JSONArray listToJson(final List<? extends Object> list) {
        if (list != null) {
            final JSONArray newList = new JSONArray();
            // Elements are copied as they are, nulls included, so each one is serialised however
            // json-simple handles its type.
            for (final Object o : list) {
                newList.add(o);
            }
            return newList;
        } else {
            return null;
        }
    }

    public static JSONArray listToLongJson(final List<? extends Object> list) {
        if (list != null) {
            final JSONArray newList = new JSONArray();
            for (final Object o : list) {
                // Only numbers are kept, and each is truncated to a long: [1, 2.9, "x", null]
                // becomes [1, 2].
                if (o != null && o instanceof Number) {
                    newList.add(((Number)o).longValue());
                }
            }
            return newList;
        } else {
            return null;
        }
    }

    public static JSONArray pointsToJson(final List<ItemWrapper> points) {
        JSONArray taskArray = null;
        if (points != null) {
            taskArray = new JSONArray();
            for (final ItemWrapper point : points) {
                final JSONObject taskObj = new JSONObject();
                // A latitude E5 value of 5468000 becomes 54.68 degrees. A point without a location
                // still gets a latLng key, set to null.
                if (point.getLocation() != null) {
                    // coordinates are stored as degrees * 100000
                    taskObj.put("latLng", coordinatesToJson(((double)point.getLocation().getLatitudeE5()) / 100000, ((double)point.getLocation().getLongitudeE5()) / 100000));
                } else {
                    taskObj.put("latLng", null);
                }
                taskObj.put("visited", point.isVisited());
                taskObj.put("type", point.getType());
                taskArray.add(taskObj);
            }
        }
        return taskArray;
    }

    public static JSONObject taskWithReferenceToJson(final DetailedTripTask task, final DetailedTripTask referenceTask) {
        // Starts from taskToJson, so a null task gives an empty object with none of the route
        // fields.
        final JSONObject taskObj = taskToJson(task);
        if (task != null) {
            taskObj.put("wayPts", task.getSystemParams().getString("wpEnc", (String)null));
            final Double[] coords = task.getCoordinates(false);
            taskObj.put("latLng", coordinatesToJson(coords[0], coords[1]));
            taskObj.put("fromCar", task.isPlannedFromCar());
            // A task planned from the car gets the car's planned location when one is found.
            // Otherwise the reference task, if given, supplies lastComplLatLng, but only when both
            // of its coordinates are present.
            if (task.isPlannedFromCar()) {
                final GeoPoint gp = RouteStopBuilder.getPlannedFromCarLocation(task);
                if (gp != null) {
                    taskObj.put("carLatLng", coordinatesToJson(gp.getLatitude(), gp.getLongitude()));
                }
            } else if (referenceTask != null) {
                final Double[] refCoords = referenceTask.getCoordinates(false);
                if (refCoords[0] != null && refCoords[1] != null) {
                    taskObj.put("lastComplLatLng", coordinatesToJson(refCoords[0], refCoords[1]));
                }
            }
        }
        return taskObj;
    }

    public static JSONObject taskToJson(final DetailedTripTask task) {
        final JSONObject taskObj = new JSONObject();
        if (task != null) {
            taskObj.put("taskId", task.getId());
            taskObj.put("status", task.getStatus() != null ? task.getStatus().toString() : null);
        }
        return taskObj;
    }

    public static JSONArray coordinatesToJson(final Double latValue, final Double lngValue) {
        final JSONArray coordinatesArray = new JSONArray();
        // Latitude goes first, then longitude. Null values stay in place, so the array always has
        // exactly two elements.
        coordinatesArray.add(latValue);
        coordinatesArray.add(lngValue);
        return coordinatesArray;
    }

    public static JSONArray latLngToJson(final GeoPoint gp) {
        JSONArray coordinatesArray = null;
        // Unlike coordinatesToJson, a null point gives null instead of an array.
        if (gp != null) {
            coordinatesArray = new JSONArray();
            coordinatesArray.add(gp.getLatitude());
            coordinatesArray.add(gp.getLongitude());
        }
        return coordinatesArray;
    }

    public static JSONObject idsToJson(final List<? extends ChatMessage> messages) {
        final JSONObject req = new JSONObject();
        final JSONArray ids = new JSONArray();
        // messages must not be null. Ids are added in list order, giving {"ids": [...]}.
        for (final ChatMessage msg : messages) {
            ids.add(msg.getId());
        }
        req.put("ids", ids);
        return req;
    }

    public static JSONObject idsToJsonWithSource(final List<? extends ChatMessage> messages, final String queue) {
        final JSONObject req = idsToJson(messages);
        // Reuses the ids object and adds the queue under "source", giving {"ids": [...], "source":
        // queue}.
        req.put("source", queue);
        return req;
    }
}
