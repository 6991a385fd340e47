/*
 * Stores trips, their tasks, orders and order points in the app's SQLite database and reads them
 * back as model objects. Write paths build ContentValues in private helpers that stamp the server
 * time into "updated"; inserts also add "created" and copy each new row id back into the object
 * passed in. Read paths query one table and rebuild each row through a reader that returns null
 * for a status or type code it does not recognise. The mark...Synchronized methods set synchState
 * only on rows whose "updated" value still matches the one the caller supplies, so a row rewritten
 * after it was read stays pending. Every method is static and takes the database from
 * FieldServiceDatabase on each call.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.config.IntegrationSource;
import msc.loctracker.config.OrderPojo;
import msc.loctracker.config.OrderStatus;
import msc.loctracker.config.OrderTag;
import msc.loctracker.config.StopType;
import msc.loctracker.config.SyncStatus;
import msc.loctracker.config.TaskDisplayMode;
import msc.loctracker.config.TaskStatus;
import msc.loctracker.config.TaskStatus2;
import msc.loctracker.config.TaskType;
import msc.loctracker.config.Order;
import msc.loctracker.config.Trip;
import msc.loctracker.config.TripDataScope;
import msc.loctracker.config.TripStatus;
import msc.loctracker.config.TripTask;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemBase;
import msc.loctracker.json.JsonParams;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;

/**
 * Every public method catches its own exceptions, logs them and reports failure through its return
 * value (false, null, -1 or an empty collection) instead of throwing, so callers must check that
 * value. Each method also hands its database and cursor to FieldServiceDatabase.closeResources in
 * a finally block.
 */
public class OrderTripStore {

    /**
     * Log tag used for every error and warning this class writes.
     */
    private static final String TAG = "msc.loctracker.fieldservice.android.utils.a.h";

    /**
     * Removes a trip row and all of its task rows by the trip's local id, and returns true only
     * when both deletes ran without an exception.
     */
    public static boolean deleteTrip(Trip trip) {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            // The transaction makes the two deletes commit together, so no trip is left without
            // its tasks and no tasks are left without their trip.
            db.beginTransaction();

            db.delete("order_trip", "id=?", new String[]{"" + trip.getId()});
            db.delete("order_trip_task", "tripId=?", new String[]{"" + trip.getId()});
            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
            return false;
        } finally {
            // Ending the transaction without setTransactionSuccessful rolls back both deletes. It
            // sits in its own try so that a failure here is logged and closeResources still runs.
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }
    }

    /**
     * Deletes order points matched on both their own id and their order id. There is no
     * transaction, so each delete commits on its own; if one fails, the earlier ones stay deleted
     * and false is returned.
     */
    public static boolean deleteOrderPts(List<? extends OrderPojo> pts) {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            for (OrderPojo pt : pts) {

                db.delete("orderPt",
                          "id=? and orderId=?",
                          new String[]{"" + pt.getId(), "" + pt.getOrderId()});

            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
            return false;
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
    }

    /**
     * Deletes attribute metadata rows keyed on the pair of id and source id. Each delete commits
     * separately, as in deleteOrderPts, and an empty list returns true without touching the table.
     */
    public static boolean deleteAttributeMetas(List<? extends ItemBase> ids) {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            for (ItemBase id : ids) {

                db.delete("attribute_meta",
                          "id=? and source_id=?",
                          new String[]{"" + id.getId(), "" + id.getSourceId()});

            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
            return false;
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
    }

    /**
     * Deletes attribute rows matched on both attribute id and metadata id, one autocommitted
     * delete per item.
     */
    public static boolean deleteAttributes(List<? extends Attribute> attributes) {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            for (Attribute a : attributes) {

                db.delete("attribute",
                          "id=? and meta_id=?",
                          new String[]{"" + a.getId(), "" + a.getMetaDataId()});

            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
            return false;
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
    }


    /**
     * Inserts a trip and its tasks in one transaction, so either everything commits or nothing
     * does. The new trip id is written into the trip, and into each task as its tripId, before
     * that task's own insert.
     */
    public static boolean insertTrip(Trip trip, List<? extends TripTask> tasks) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            ContentValues tripValues = tripValues(trip);
            // Only inserts set "created"; tripValues leaves it out so that updates keep the
            // original creation time.
            tripValues.put("created", ApplicationContextHandler.getServerTime());
            long tripId = db.insert("order_trip", "NULL", tripValues);

            // The id is assigned before the check, so on failure the trip object holds -1.
            // SQLiteDatabase.insert returns -1 instead of throwing, which is why the code raises
            // an exception itself to reach the rollback.
            trip.setId(tripId);

            if (tripId == -1) {
                Log.e(TAG, "trip insert fail1");
                throw new SQLException("unexpected trip id return fail");
            }

            for (TripTask task : tasks) {
                // Each task must carry the freshly generated trip id, or taskValues would write a
                // stale or unset tripId.
                task.setTripId(trip.getId());


                ContentValues taskValues = taskValues(task);
                taskValues.put("created", ApplicationContextHandler.getServerTime());
                long taskId = db.insert("order_trip_task", "NULL", taskValues);

                // These ids are assigned as the loop runs. If a later step fails and the
                // transaction rolls back, the objects still hold ids that were never committed.
                task.setId(taskId);
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }

    /**
     * Writes only the status-related columns chosen by tripStatusValues. It returns the number of
     * rows changed: 1 for an existing id, 0 if none matches, and -1 if an exception was caught.
     */
    public static long updateTrip(Trip trip) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            return db.update("order_trip", tripStatusValues(trip), "id=?", new String[]{"" + trip.getId()});
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }

        return -1;
    }

    /**
     * Some column names do not match the field names: owner holds the title and device_number the
     * trip number. readTrip reverses the same mapping, so both must change together.
     */
    private static ContentValues tripValues(Trip trip) {

        ContentValues tripValues = new ContentValues();

        tripValues.put("synchId", trip.getSynchId());
        tripValues.put("owner", trip.getTripTitle());
        tripValues.put("device_number", trip.getTripNumber());
        tripValues.put("hash", trip.getTripHash());
        tripValues.put("status", trip.getStatus().code);
        tripValues.put("source", trip.getScope().code);
        tripValues.put("synchState", trip.getSynchState().code);
        tripValues.put("system_params", trip.getExtras().toJsonString());
        tripValues.put("version", trip.getTripVersion());
        tripValues.put("updated", ApplicationContextHandler.getServerTime());
        tripValues.put("seenByDriver", trip.getSeenByDriver());

        return tripValues;
    }

    /**
     * Subset of tripValues used by updateTrip. Refreshing "updated" here means that a
     * markTripsSynchronized call made with the old timestamp will no longer match this trip.
     */
    private static ContentValues tripStatusValues(Trip trip) {

        ContentValues tripValues = new ContentValues();

        tripValues.put("status", trip.getStatus().code);
        tripValues.put("synchState", trip.getSynchState().code);
        tripValues.put("updated", ApplicationContextHandler.getServerTime());
        tripValues.put("seenByDriver", trip.getSeenByDriver());

        return tripValues;
    }


    /**
     * Sets the completed code on every task row in the table whose status differs from it, across
     * all trips. It returns true even when no row changed, and false only on an exception.
     */
    public static boolean completeOpenTasks() {

        SQLiteDatabase db = null;
        try {

            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("status", TripStatus.COMPLETED.code);
            db.update("order_trip_task", values, "status!=?",
                      new String[]{"" + TripStatus.COMPLETED.code});

            return true;

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Rewrites every column that taskValues builds, tripId included, for each task by local id,
     * all inside one transaction. A task whose id matches no row is skipped without error.
     */
    public static boolean updateTasks(List<? extends TripTask> tasks) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();


            for (TripTask task : tasks) {
                db.update("order_trip_task", taskValues(task),
                          "id=?",
                          new String[]{"" + task.getId()});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Like updateTasks, but writes only the columns a driver changes while working on a task,
     * through taskUpdateValues. Route, order and trip links are left as they are.
     */
    public static boolean updateTaskProgress(List<? extends TripTask> tasks) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();


            for (TripTask task : tasks) {
                db.update("order_trip_task", taskUpdateValues(task),
                          "id=?",
                          new String[]{"" + task.getId()});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Each element is a pair: index 0 holds the task row id and index 1 holds the "updated" value
     * the caller saw. For example, {12, 1000} marks row 12 as synchronized only if its "updated"
     * is still 1000, so an edit made after that read keeps the row pending.
     */
    public static boolean markTasksSynchronized(ArrayList<Long[]> list) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Long[] item : list) {
                ContentValues values = new ContentValues();
                values.put("synchState", SyncStatus.SYNCHRONIZED.code);

                db.update("order_trip_task", values, "id=? and updated=?",
                          new String[]{"" + item[0], "" + item[1]});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Same id-and-timestamp rule as markTasksSynchronized, applied to order point rows.
     */
    public static boolean markPtsSynchronized(ArrayList<Long[]> list) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Long[] item : list) {
                ContentValues values = new ContentValues();
                values.put("synchState", SyncStatus.SYNCHRONIZED.code);

                db.update("orderPt", values, "id=? and updated=?",
                          new String[]{"" + item[0], "" + item[1]});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }

    /**
     * Same id-and-timestamp rule, applied to order rows.
     */
    public static boolean markOrdersSynchronized(ArrayList<Long[]> list) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Long[] item : list) {
                ContentValues values = new ContentValues();
                values.put("synchState", SyncStatus.SYNCHRONIZED.code);

                db.update("orders", values, "id=? and updated=?",
                          new String[]{"" + item[0], "" + item[1]});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Same id-and-timestamp rule, applied to trip rows. Because tripStatusValues refreshes
     * "updated", any status change made after the read keeps the trip pending.
     */
    public static boolean markTripsSynchronized(ArrayList<Long[]> list) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Long[] item : list) {
                ContentValues values = new ContentValues();
                values.put("synchState", SyncStatus.SYNCHRONIZED.code);

                db.update("order_trip", values, "id=? and updated=?",
                          new String[]{"" + item[0], "" + item[1]});
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Returns the in-progress trip with the highest local id. It returns null when there is none,
     * when readTrip rejects that row, or on an error.
     */
    public static Trip findActiveTrip() {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            // The limit is appended to the order-by string because this query overload has no
            // separate limit argument. SQLite reads "id DESC limit 1" as an ordering followed by a
            // limit.
            cursor = db.query("order_trip",
                              new String[]{"id", "synchId", "owner", "device_number"
                                      , "hash", "status", "source"
                                      , "synchState", "system_params", "version"
                                      , "updated", "seenByDriver", "created"},
                              " status=?",
                              new String[]{"" + TripStatus.IN_PROGRESS.code}, null, null, "id DESC limit 1");

            if (cursor.moveToNext()) {
                return readTrip(cursor);
            }

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }
        return null;
    }

    /**
     * Lists trips not yet synchronized, newest first. The result is an empty list when there are
     * none and null when the query fails, so callers need to tell the two cases apart.
     */
    public static List<Trip> getUnsynchedTrips() {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            List<Trip> result = new ArrayList<>();
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            cursor = db.query("order_trip",
                              new String[]{"id", "synchId", "owner", "device_number"
                                      , "hash", "status", "source"
                                      , "synchState", "system_params", "version"
                                      , "updated", "seenByDriver", "created"},
                              "synchState=?",
                              new String[]{"" + SyncStatus.NOT_SYNCHRONIZED.code}, null, null, "id DESC ");

            while (cursor.moveToNext()) {
                result.add(readTrip(cursor));
            }

            return result;

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
            return null;
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }
    }


    /**
     * Returns every local trip carrying the given sync id, newest first. Rows that readTrip
     * rejects are skipped, and any error yields whatever was collected before it, which may be an
     * empty list.
     */
    public static List<Trip> getTripsBySynchId(long synchId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<Trip> trips = new ArrayList<>();

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            cursor = db.query("order_trip",
                              new String[]{"id", "synchId", "owner", "device_number"
                                      , "hash", "status", "source"
                                      , "synchState", "system_params", "version"
                                      , "updated", "seenByDriver", "created"},
                              "synchId=?",
                              new String[]{"" + synchId}, null, null, "id DESC");

            while (cursor.moveToNext()) {
                Trip trip = readTrip(cursor);

                if (trip != null) {
                    trips.add(trip);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return trips;

    }

    /**
     * Loads a trip's tasks in ascending local id, which is the order insertTrip inserted them in.
     * Tasks with an unknown status or type are dropped from the list instead of failing the whole
     * call.
     */
    public static List<TripTask> getTasksByTripId(long tripId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<TripTask> trips = new ArrayList<>();

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            cursor = db.query("order_trip_task",
                              new String[]{"id", "tripId", "synchId"
                                      , "orderId", "orderPtId", "status"
                                      , "synchState", "type", "system_params"
                                      , "params_tablet_editable", "googleTimeInSec",
                                       "googleTimeInMeters"
                                      , "googlePath", "timeComplete", "updated"
                                      , "created", "google_path_key",
                                              "sygic_route_id"

                                      },
                              "tripId=?",
                              new String[]{"" + tripId}, null, null, "id ASC");

            while (cursor.moveToNext()) {
                TripTask trip = readTask(cursor);

                if (trip != null) {
                    trips.add(trip);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return trips;

    }

    /**
     * Builds the full task row without "created". The distance value goes into the column named
     * googleTimeInMeters, and readTask reads it back from that same column.
     */
    private static ContentValues taskValues(TripTask task) {

        ContentValues taskValues = new ContentValues();

        taskValues.put("tripId", task.getTripId());
        taskValues.put("synchId", task.getSynchId());
        taskValues.put("orderId", task.getOrderId());
        taskValues.put("orderPtId", task.getOrderPtId());
        taskValues.put("status", task.getStatus().code);
        taskValues.put("synchState", task.getSynchState().code);
        taskValues.put("type", task.getType().code);
        taskValues.put("system_params", task.getSystemParams().toJsonString());
        taskValues.put("params_tablet_editable", task.getParamsTabletEditable().toJsonString());
        taskValues.put("googleTimeInSec", task.getGoogleTimeInSeconds());
        taskValues.put("googleTimeInMeters", task.getGoogleDistInMeters());
        // The path column is written as null on every insert and full update, so only the path key
        // survives in the row.
        taskValues.put("googlePath", (String) null);
        // Completion time is stored as epoch milliseconds, or null while the task is unfinished;
        // readTask turns it back into a Date.
        taskValues.put("timeComplete", task.getTimeCompleted() != null ? task.getTimeCompleted().getTime() : null);
        taskValues.put("updated", ApplicationContextHandler.getServerTime());

        taskValues.put("google_path_key", task.getGooglePathKey());
        taskValues.put("sygic_route_id", task.getSygicRouteId());

        return taskValues;
    }

    /**
     * Columns written by updateTaskProgress. tripId, order links, type and route data are
     * deliberately left out so that they survive a progress update.
     */
    private static ContentValues taskUpdateValues(TripTask task) {

        ContentValues taskValues = new ContentValues();

        taskValues.put("status", task.getStatus().code);
        taskValues.put("synchState", task.getSynchState().code);
        taskValues.put("params_tablet_editable", task.getParamsTabletEditable().toJsonString());
        taskValues.put("timeComplete", task.getTimeCompleted() != null ? task.getTimeCompleted().getTime() : null);
        taskValues.put("updated", ApplicationContextHandler.getServerTime());

        return taskValues;
    }


    /**
     * Rebuilds a task from a cursor row that must contain every column requested in
     * getTasksByTripId; a missing column throws from getColumnIndexOrThrow. It returns null when
     * the status or type code is unknown.
     */
    private static TripTask readTask(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        long sourceId = cursor.getLong(cursor.getColumnIndexOrThrow("synchId"));
        long tripId = cursor.getLong(cursor.getColumnIndexOrThrow("tripId"));

        int statusIndex = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int typeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        int stateIndex = cursor.getInt(cursor.getColumnIndexOrThrow("synchState"));

        String param_sys_json = cursor.getString(cursor.getColumnIndexOrThrow("system_params"));
        JsonParams jsonSysParams = JsonParams.parseOrEmpty(param_sys_json);

        String param_json = cursor.getString(cursor.getColumnIndexOrThrow("params_tablet_editable"));
        JsonParams params = JsonParams.parseOrEmpty(param_json);

        // The nullable columns are checked with isNull first because Cursor.getLong and getInt
        // return 0 for SQL NULL, which would turn "no order" into order id 0.
        Long orderId = !cursor.isNull(cursor.getColumnIndexOrThrow("orderId"))
                ? cursor.getLong(cursor.getColumnIndexOrThrow("orderId")) : null;

        Long orderPtId = !cursor.isNull(cursor.getColumnIndexOrThrow("orderPtId"))
                ? cursor.getLong(cursor.getColumnIndexOrThrow("orderPtId")) : null;

        Integer googleTimeInSeconds = !cursor.isNull(cursor.getColumnIndexOrThrow("googleTimeInSec"))
                ? cursor.getInt(cursor.getColumnIndexOrThrow("googleTimeInSec")) : null;
        Integer googleDistInMeters = !cursor.isNull(cursor.getColumnIndexOrThrow("googleTimeInMeters"))
                ? cursor.getInt(cursor.getColumnIndexOrThrow("googleTimeInMeters")) : null;
        Long sygicRouteId = !cursor.isNull(cursor.getColumnIndexOrThrow("sygic_route_id"))
                ? cursor.getLong(cursor.getColumnIndexOrThrow("sygic_route_id")) : null;

        String googlePathKey = cursor.getString(cursor.getColumnIndexOrThrow("google_path_key"));

        String googlePath = cursor.getString(cursor.getColumnIndexOrThrow("googlePath"));
        Long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
        Long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        Long completed = !cursor.isNull(cursor.getColumnIndexOrThrow("timeComplete"))
                ? cursor.getLong(cursor.getColumnIndexOrThrow("timeComplete")) : null;


        TripTask deviceOrderTask = new TripTask();

        // Validating before any setter runs means a rejected row never yields a half-filled task.
        if (TaskStatus2.fromCode(statusIndex) == null) {
            Log.w(TAG, "unknown task status: " + statusIndex);
            return null;
        }

        if (TaskType.fromCode(typeIndex) == null) {
            Log.w(TAG, "unknown typeIndex status: " + typeIndex);
            return null;
        }

        deviceOrderTask.setId(id);
        deviceOrderTask.setSynchId(sourceId);
        deviceOrderTask.setTripId(tripId);

        deviceOrderTask.setOrderId(orderId);
        deviceOrderTask.setOrderPtId(orderPtId);
        deviceOrderTask.setStatus(TaskStatus2.fromCode(statusIndex));
        deviceOrderTask.setSynchState(SyncStatus.fromCode(stateIndex));
        deviceOrderTask.setSystemParams(jsonSysParams);
        deviceOrderTask.setParamsTabletEditable(params);
        deviceOrderTask.setType(TaskType.fromCode(typeIndex));
        deviceOrderTask.setGoogleDistInMeters(googleDistInMeters);
        deviceOrderTask.setGoogleTimeInSeconds(googleTimeInSeconds);
        deviceOrderTask.setTimeCompleted(completed != null ? new Date(completed) : null);
        deviceOrderTask.setUpdated(updated != null ? new Date(updated) : null);
        deviceOrderTask.setCreated(created != null ? new Date(created) : null);

        deviceOrderTask.setGooglePathKey(googlePathKey);

        deviceOrderTask.setSygicRouteId(sygicRouteId);

        return deviceOrderTask;
    }

    /**
     * Rebuilds a trip from a row holding the columns listed in the trip queries. It returns null
     * if the status, sync state or scope code has no matching enum constant.
     */
    private static Trip readTrip(Cursor cursor) {

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        long synchId = cursor.getLong(cursor.getColumnIndexOrThrow("synchId"));

        String tripTitle = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
        String tripNumber = cursor.getString(cursor.getColumnIndexOrThrow("device_number"));

        String tripHash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
        int tripVersion = cursor.getInt(cursor.getColumnIndexOrThrow("version"));

        int statusIndex = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        int tripSource = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
        int stateIndex = cursor.getInt(cursor.getColumnIndexOrThrow("synchState"));

        String param_sys_json = cursor.getString(cursor.getColumnIndexOrThrow("system_params"));
        JsonParams jsonSysParams = JsonParams.parseOrEmpty(param_sys_json);

        Long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
        Long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        // seenByDriver may be NULL, and the isNull check keeps that as null instead of 0.
        Long seenByDriver = !cursor.isNull(cursor.getColumnIndexOrThrow("seenByDriver"))
                ? cursor.getLong(cursor.getColumnIndexOrThrow("seenByDriver")) : null;


        Trip trip = new Trip();

        // Each code is checked before use, so the fromCode calls further down are known to return
        // a non-null value.
        if (TripStatus.fromCode(statusIndex) == null) {
            Log.w(TAG, "unknown task status: " + statusIndex);
            return null;
        }

        if (SyncStatus.fromCode(stateIndex) == null) {
            Log.w(TAG, "unknown stateIndex status: " + stateIndex);
            return null;
        }

        if (TripDataScope.fromCode(tripSource) == null) {
            Log.w(TAG, "unknown DeviceTripSource: " + tripSource);
            return null;
        }

        trip.setId(id);
        trip.setSynchId(synchId);
        trip.setTripTitle(tripTitle);
        trip.setTripNumber(tripNumber);
        trip.setTripHash(tripHash);
        trip.setTripVersion(tripVersion);

        trip.setStatus(TripStatus.fromCode(statusIndex));
        trip.setSynchState(SyncStatus.fromCode(stateIndex));
        trip.setScope(TripDataScope.fromCode(tripSource));

        trip.setExtras(jsonSysParams);

        trip.setUpdated(updated != null ? new Date(updated) : null);
        trip.setCreated(created != null ? new Date(created) : null);
        trip.setSeenByDriver(seenByDriver);

        return trip;
    }


    /**
     * Inserts orders in one transaction and writes each new row id into its order.
     * SQLiteDatabase.insert reports failure as -1 without throwing, so an order can be left with
     * id -1 while the method still returns true.
     */
    public static boolean insertOrders(List<? extends Order> orders) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Order order : orders) {
                ContentValues values = orderValues(order);

                values.put("created", ApplicationContextHandler.getServerTime());

                order.setId(db.insert("orders", "NULL", values));

            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Same pattern as insertOrders for the orderPt table. Each point needs its orderId set
     * beforehand, since orderPtValues copies it into the row.
     */
    public static boolean insertOrderPts(List<? extends OrderPojo> orderPts) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (OrderPojo pt : orderPts) {
                ContentValues values = orderPtValues(pt);

                values.put("created", ApplicationContextHandler.getServerTime());

                pt.setId(db.insert("orderPt", "NULL", values));

            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }


    /**
     * Rewrites every column that orderValues builds, matched by local id, inside one transaction.
     * "created" is kept and "updated" is set to the current server time.
     */
    public static boolean updateOrders(List<? extends Order> orders) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (Order order : orders) {
                ContentValues values = orderValues(order);

                db.update("orders", values, "id=?",
                          new String[]{"" + order.getId()});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }

    /**
     * Loads orders whose sync id is in the list and returns them keyed by sync id. An empty or
     * null list returns an empty map without opening the database.
     */
    public static Map<Long, Order> getOrdersBySynchIds(List<Long> synchIds) {

        Map<Long, Order> map = new HashMap<>();

        if (synchIds == null || synchIds.isEmpty()) {
            return map;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            final String[] projection = new String[]{
                    "id"
                    , "synchId"
                    , "number"
                    , "status"
                    , "synchState"
                    , "statusChanged"
                    , "deleted"
                    , "updated"
                    , "created"
            };

            final String whereClause;
            final String[] selectionArgs;

            StringBuilder idsStr = new StringBuilder();
            // One placeholder is added per id, and the ids are bound as arguments rather than
            // spliced into the SQL. For example, [7, 9] gives " synchId IN (?,?) " with the
            // arguments "7" and "9".
            idsStr.append(" ").append("synchId" + " IN (");

            selectionArgs = new String[synchIds.size()];

            int index = 0;
            for (Long id : synchIds) {
                if (index > 0)
                    idsStr.append(",");

                idsStr.append("?");
                // A null element throws here inside the try, so the call logs the error and
                // returns the still-empty map.
                selectionArgs[index++] = id.toString();
            }

            idsStr.append(") ");

            whereClause = idsStr.toString();

            cursor = db.query("orders",
                              projection,
                              whereClause,
                              selectionArgs, null, null, "id ASC");

            while (cursor.moveToNext()) {
                Order order = readOrder(cursor);

                if (order != null) {
                    // If two rows share a sync id, the ascending id order means the one with the
                    // higher local id replaces the earlier one in the map.
                    map.put(order.getSynchId(), order);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return map;

    }


    /**
     * Full rewrite of each order point by local id inside one transaction, using the same values
     * as insertOrderPts minus "created".
     */
    public static boolean updateOrderPts(List<? extends OrderPojo> orderPts) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            for (OrderPojo pt : orderPts) {
                ContentValues values = orderPtValues(pt);

                db.update("orderPt", values, "id=?",
                          new String[]{"" + pt.getId()});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) try {
                db.endTransaction();
            } catch (Exception e) {
                Log.e(TAG, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return false;
    }

    /**
     * Status change and deletion times are stored as epoch milliseconds or null; readOrder
     * reverses this with isNull checks.
     */
    private static ContentValues orderValues(Order order) {

        ContentValues values = new ContentValues();

        values.put("synchId", order.getSynchId());
        values.put("number", order.getNumber());
        values.put("status", order.getStatus().code);
        values.put("synchState", order.getSynchState().code);
        values.put("statusChanged", order.getStatusChanged() != null ? order.getStatusChanged().getTime() : null);
        values.put("deleted", order.getDeleted() != null ? order.getDeleted().getTime() : null);
        values.put("updated", ApplicationContextHandler.getServerTime());

        return values;
    }

    /**
     * The sync state comes from getState and the stop type goes into the orderingType column;
     * readOrderPt reads both back under those column names.
     */
    private static ContentValues orderPtValues(OrderPojo pt) {

        ContentValues values = new ContentValues();

        values.put("orderId", pt.getOrderId());
        values.put("synchId", pt.getSynchId());
        values.put("clientId", pt.getClientId());
        values.put("status", pt.getStatus().code);
        values.put("synchState", pt.getState().code);
        values.put("orderingType", pt.getType().code);
        // Tags are stored as one formatted string, and readOrderPt turns it back into a set with
        // OrderTag.parseTags, so the two formats must stay matched.
        values.put("tags", OrderTag.formatTags(pt.getTags()));
        values.put("statusChanged", pt.getStatusChanged() != null ? pt.getStatusChanged().getTime() : null);
        values.put("deleted", pt.getDeleted() != null ? pt.getDeleted().getTime() : null);
        values.put("updated", ApplicationContextHandler.getServerTime());

        return values;
    }


    /**
     * Splits the ids into chunks of at most 500, queries each chunk and merges the results into
     * one map keyed by order id. For example, 1200 ids become the ranges [0,500), [500,1000) and
     * [1000,1200).
     */
    public static Map<Long, ArrayList<OrderPojo>> getOrderPtsByOrderIds(List<Long> ids) {

        Map<Long, ArrayList<OrderPojo>> hashMap = new HashMap<>();

        if (ids == null || ids.isEmpty()) {
            return hashMap;
        }

        int startFrom = 0;

        while (startFrom < ids.size()) {
            //Sqlite parameter limitation
            int endIndex = startFrom + 500;

            // The end index is clamped to the list size so that the final chunk can be shorter
            // than 500.
            List<Long> subList = ids.subList(startFrom, endIndex > ids.size() ? ids.size() : endIndex);
            // putAll works here because each chunk returns lists for its own order ids only. An id
            // repeated in two chunks would just have its identical list replaced.
            hashMap.putAll(queryOrderPtsByOrderIds(subList));

            startFrom = endIndex;
        }

        return hashMap;
    }

    /**
     * Queries points for at most 998 order ids in one statement and groups them by order id.
     * Larger lists are refused with an empty map, which is why the public method passes chunks of
     * 500.
     */
    private static Map<Long, ArrayList<OrderPojo>> queryOrderPtsByOrderIds(List<Long> orderIds) {

        Map<Long, ArrayList<OrderPojo>> map = new HashMap<>();

        if (orderIds == null || orderIds.isEmpty()) {
            return map;
        }

        if (orderIds.size() > 998) {
            Log.e(TAG, "DB error remote ids size too large: " + orderIds.size());
            return map;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            final String[] projection = new String[]{
                    "id"
                    , "orderId"
                    , "synchId"
                    , "clientId"
                    , "status"
                    , "synchState"
                    , "orderingType"
                    , "tags"
                    , "statusChanged"
                    , "deleted"
                    , "updated"
                    , "created"
            };

            final String whereClause;
            final String[] selectionArgs;

            StringBuilder idsStr = new StringBuilder();

            idsStr.append(" ").append("orderId" + " IN (");

            selectionArgs = new String[orderIds.size()];

            int index = 0;
            for (Long remoteid : orderIds) {
                if (index > 0)
                    idsStr.append(",");

                idsStr.append("?");
                selectionArgs[index++] = remoteid.toString();
            }

            idsStr.append(") ");

            whereClause = idsStr.toString();

            cursor = db.query("orderPt",
                              projection,
                              whereClause,
                              selectionArgs, null, null, "id ASC");

            while (cursor.moveToNext()) {
                OrderPojo orderPt = readOrderPt(cursor);
                if (orderPt != null) {

                    // Lists are created on first use for each order id and keep the ascending row
                    // id order of the query.
                    ArrayList<OrderPojo> pts = map.get(orderPt.getOrderId());
                    if (pts == null) {
                        pts = new ArrayList<>();
                        map.put(orderPt.getOrderId(), pts);
                    }

                    pts.add(orderPt);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return map;
    }


    /**
     * Rebuilds an order point from a row holding the projection of queryOrderPtsByOrderIds. It
     * returns null for an unknown status, sync state or stop type, or when a column is missing.
     */
    private static OrderPojo readOrderPt(Cursor cursor) {

        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; the catch
        // turns that into a null result.
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            long orderId = cursor.getLong(cursor.getColumnIndexOrThrow("orderId"));
            long synchId = cursor.getLong(cursor.getColumnIndexOrThrow("synchId"));
            long clientId = cursor.getLong(cursor.getColumnIndexOrThrow("clientId"));

            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int state = cursor.getInt(cursor.getColumnIndexOrThrow("synchState"));

            int orderingType = cursor.getInt(cursor.getColumnIndexOrThrow("orderingType"));
            String tagstr = cursor.getString(cursor.getColumnIndexOrThrow("tags"));

            Long statusChanged = !cursor.isNull(cursor.getColumnIndexOrThrow("statusChanged"))
                    ? cursor.getLong(cursor.getColumnIndexOrThrow("statusChanged")) : null;
            Long deleted = !cursor.isNull(cursor.getColumnIndexOrThrow("deleted"))
                    ? cursor.getLong(cursor.getColumnIndexOrThrow("deleted")) : null;
            Long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
            Long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));

            OrderStatus orderStatus = OrderStatus.fromCode(status);

            if (orderStatus == null ) {
                Log.e(TAG, "unknown order status: " + status);
                return null;
            }

            SyncStatus orderState = SyncStatus.fromCode(state);
            if (orderState == null ) {
                Log.e(TAG, "unknown order state: " + state);
                return null;
            }

            StopType orderType = StopType.fromCode(orderingType);
            if (orderType == null ) {
                Log.e(TAG, "unknown ordering type: " + orderingType);
                return null;
            }

            Set<OrderTag> tags = OrderTag.parseTags(tagstr);

            // Constructor argument order here is id, synchId, orderId, clientId, then status,
            // type, state and tags, then the dates in statusChanged, updated, created, deleted
            // order.
            return new OrderPojo(id, synchId, orderId, clientId
                    , orderStatus, orderType, orderState, tags
                    , statusChanged != null ? new Date(statusChanged) : null
                    , updated != null ? new Date(updated) : null
                    , created != null ? new Date(created) : null
                    , deleted != null ? new Date(deleted) : null, null);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to read order", e);
            return null;
        }

    }

    /**
     * Rebuilds an order from the projection of getOrdersBySynchIds. It returns null for an unknown
     * status or sync state, or when a column is missing.
     */
    private static Order readOrder(Cursor cursor) {

        try {

            long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            long synchId = cursor.getLong(cursor.getColumnIndexOrThrow("synchId"));
            String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));

            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            int state = cursor.getInt(cursor.getColumnIndexOrThrow("synchState"));

            Long statusChanged = !cursor.isNull(cursor.getColumnIndexOrThrow("statusChanged"))
                    ? cursor.getLong(cursor.getColumnIndexOrThrow("statusChanged")) : null;
            Long deleted = !cursor.isNull(cursor.getColumnIndexOrThrow("deleted"))
                    ? cursor.getLong(cursor.getColumnIndexOrThrow("deleted")) : null;
            Long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
            Long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));

            // Order status codes are decoded with TaskStatus here, while order points use
            // OrderStatus.
            TaskStatus orderStatus = TaskStatus.fromCode(status);
            if (orderStatus == null ) {
                Log.e(TAG, "unknown order status: " + status);
                return null;
            }

            SyncStatus orderState = SyncStatus.fromCode(state);
            if (orderState == null ) {
                Log.e(TAG, "unknown order state: " + state);
                return null;
            }

            // Fields with no stored column get fixed values: -1L, null, TaskDisplayMode.SIMPLE and
            // IntegrationSource.LOCTRACKER_UI. In this constructor the created date comes before
            // updated, the reverse of the OrderPojo call in readOrderPt.
            return new Order(id, synchId, -1L, null
                    , number, null, orderStatus, TaskDisplayMode.SIMPLE, IntegrationSource.LOCTRACKER_UI
                    , orderState
                    , statusChanged != null ? new Date(statusChanged) : null
                    , created != null ? new Date(created) : null
                    , updated != null ? new Date(updated) : null
                    , deleted != null ? new Date(deleted) : null
                    , null, null);

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to read order", e);
            return null;
        }

    }

}
