/*
 * Applies the server's answers from each sync exchange to the device's local stores and builds the
 * outgoing trip payload. Chat, trip, config and field-report responses arrive as parsed JSON
 * objects. Pull handlers insert or overwrite local data. Push handlers match per-item results back
 * to local rows and mark them synchronized or failed. Trip pushes run in two steps: buildTripsJson
 * serializes only the unsynchronized tasks, orders, stops and attributes, and mergeTripJson later
 * reads per-item synchId and stamp fields of the same shape to mark those rows synchronized.
 * Messages, config and trips each keep a last-update mark in ApplicationContextHandler, which
 * several handlers store from the response's "lastUpdateMark".
 */
package msc.loctracker.fieldservice.android.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.OrderRoute;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.SyncStatus;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.Trip;
import msc.loctracker.config.TripParser;
import msc.loctracker.config.TripStatus;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.android.utils.database.MessageStore;
import msc.loctracker.fieldservice.android.utils.database.OrderTripStore;
import msc.loctracker.fieldservice.download.AttachmentType;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.DataType;
import msc.loctracker.fieldservice.message.MessageJsonConverter;
import msc.loctracker.fieldservice.message.MessageStatus;
import msc.loctracker.fieldservice.message.MessageType;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.orders.TripOrderSync;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.reports.FieldReportSync;
import msc.loctracker.json.Attribute;

/**
 * Stateless collection of static handlers; every piece of state they read or write lives in the
 * DAO and store classes or in ApplicationContextHandler, so calls can be made in any order without
 * setup.
 */
public class SyncResponseHandler {

    /**
     * Log tag used by every Log call in this class.
     */
    private static String TAG = "msc.loctracker.fieldservice.android.utils.m";

    /**
     * Inserts chat messages pulled from the server and returns only the ones that were newly
     * inserted, with their local row ids set. A missing or non-"ok" status, or a missing
     * "messages" array, yields an empty list. Messages that already exist are re-flagged instead
     * of inserted, and file attachments get a pending download row.
     */
    public static List<ChatMessage> handleNewMessagesPullResponse(JSONObject jsonResult) {
        String status;
        int totalMsgs = 0;
        int totalMsgsWithAttachments = 0;
        int totalMsgsInserted = 0;
        List<ChatMessage> result = new ArrayList<>();
        status = (String) jsonResult.get("status");
        // A missing status becomes the empty string so the equals check below cannot throw; any
        // value other than "ok" skips straight to returning the empty list.
        if (status == null) status = "";
        if (status.equals("ok")) {
            JSONArray msgs = (JSONArray) jsonResult.get("messages");
            if (msgs == null) {
                return result;
            }
            // Read once before the loop, so every download item created from this response carries
            // the same creation and update time.
            final long now = ApplicationContextHandler.getServerTime();
            totalMsgs = msgs.size();
            for (JSONObject json : (Iterable<JSONObject>) msgs) {
                ChatMessage chatMessage = MessageJsonConverter.fromJson(json);
                // Type and sync status are forced before validation and insert, so every pulled
                // message is stored as a LOCTRACKER message flagged OUT_OF_SYNCH, whatever the
                // server sent.
                chatMessage.setType(MessageType.LOCTRACKER);
                chatMessage.setStatus(MessageStatus.OUT_OF_SYNCH);
                if (MessageJsonConverter.isValid(chatMessage)) {
                    // A return of -1 means no row was inserted, which sends the message to the
                    // re-flag branch below; any other value is the new local id and is written
                    // back onto the message object that is returned.
                    long id = MessageStore.insertIfNotExists(chatMessage);
                    if (id != -1) {
                        chatMessage.setId(id);
                        result.add(chatMessage);
                        totalMsgsInserted++;
                        if (chatMessage.getDataType() == DataType.FILE_ATTACHMENT) {
                            if (chatMessage.getText() != null) {
                                // The attachment text holds the stored file name and the display
                                // name joined by a pipe, which must be escaped because split takes
                                // a regex; for example "a1b2.pdf|Invoice.pdf" gives "a1b2.pdf" and
                                // "Invoice.pdf", and any further segments are ignored.
                                String[] idAndName = chatMessage.getText().split("\\|");
                                if (idAndName.length >= 2) {
                                    String realFileName = idAndName[0];
                                    String userFriendlyName = idAndName[1];
                                    // Both names must be non-empty and the stored name must
                                    // resolve to a path under the downloads folder; a name such as
                                    // "../other/x.pdf" canonicalizes outside it and is only
                                    // logged, with no download row created.
                                    if (!TextUtils.isEmpty(realFileName) && !TextUtils.isEmpty(userFriendlyName)
                                            && isInsideFolder(new File(FileUtils.getDownloadsPath(), ""), new File(FileUtils.getDownloadsPath(), realFileName))) {
                                        File downloadFilePath = new File(FileUtils.getDownloadsPath(), realFileName);
                                        DownloadItem downloadItem;
                                        // The download row starts in NEW with both date fields set
                                        // to the shared server time, the remaining numeric
                                        // arguments zero and the optional ones null, and it points
                                        // at the absolute path inside the downloads folder.
                                        downloadItem = new DownloadItem(0L, realFileName, userFriendlyName, downloadFilePath.getAbsolutePath(), DownloadStatus.NEW, new Date(now), new Date(now), 0L, 0, 0, null, null, AttachmentType.CHAT_ATTACHMENT);
                                        DownloadItemDao.insertDownload(downloadItem);
                                        totalMsgsWithAttachments++;
                                    } else {
                                        Log.e(TAG, "failed to create download item for msg: " + realFileName + ", " + userFriendlyName + " " + chatMessage);
                                    }
                                } else {
                                    Log.e(TAG, "expected file attachment but nothing to split: " + chatMessage);
                                }
                            } else {
                                Log.e(TAG, "expected file attachment but nothing to split: " + chatMessage);
                            }
                        }
                    } else {
                        // The message already exists locally, so the stored copy, looked up by the
                        // remote id, is flagged OUT_OF_SYNCH again; the pulled content itself is
                        // not written over it, and it is not added to the returned list.
                        Log.w(TAG, "remote msg could not be inserted as new: " + chatMessage);
                        ChatMessage changedMessage = MessageStore.getLoctrackerByRemoteId(chatMessage.getRemoteId());
                        if (changedMessage != null) {
                            changedMessage.setStatus(MessageStatus.OUT_OF_SYNCH);
                            MessageStore.updateById(changedMessage);
                        } else {
                            Log.e(TAG, "expected msg not found: " + changedMessage);
                        }
                    }
                } else {
                    Log.w(TAG, "remote msg is not valid: " + chatMessage);
                }
            }
            // Downloads are started once per response, and only when at least one attachment row
            // was created in this batch.
            if (totalMsgsWithAttachments > 0) {
                ApplicationContextHandler.getInstance().getCommService().startDownloads();
            }
            Log.i(TAG, "handleNewMessagesPullResponse total msgs:" + totalMsgs + ", total inserted:" + totalMsgsInserted + " hasAttachments: " + totalMsgsWithAttachments);
        }
        return result;
    }

    /**
     * Reports whether the file lies strictly below the base folder. Both paths are canonicalized
     * first, which removes ".." parts and resolves links. A separator is appended to the base
     * before the prefix test, so with base "/data/dl" the file "/data/dl2/x" does not match, and a
     * file that resolves to the base itself ("." for example) returns false. Any IOException from
     * canonicalization also returns false.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applies read and received times reported by the server to local messages and always returns
     * true, including when "messages" is missing. The local message is looked up by the id the
     * server sends as remoteId. A message that cannot be found is only logged, and the loop
     * carries on with the rest.
     */
    public static boolean handleMessagesUpdatesPullResponse(JSONObject jsonResult) {
        JSONArray msgs = (JSONArray) jsonResult.get("messages");
        if (msgs == null) {
            return true;
        }
        int totalMsgs = msgs.size();
        int totalMsgsUpdated = 0;
        for (JSONObject json : (Iterable<JSONObject>) msgs) {
            ChatMessage remoteChatMessage = MessageJsonConverter.fromJson(json);
            ChatMessage localMessage = MessageStore.getById(remoteChatMessage.getRemoteId());
            if (localMessage != null) {
                MessageStatus localMessageStatus = localMessage.getStatus();
                MessageStatus newStatus = MessageStatus.NEW;
                // Only non-null remote timestamps are copied, so a field the server leaves out
                // never erases a time already stored locally.
                if (remoteChatMessage.getReceived() != null) {
                    localMessage.setReceived(remoteChatMessage.getReceived());
                }
                if (remoteChatMessage.getRead() != null) {
                    localMessage.setRead(remoteChatMessage.getRead());
                }
                MessageStore.updateById(localMessage);
                totalMsgsUpdated++;
            } else {
                Log.w(TAG, "Local message not exists: " + remoteChatMessage.getRemoteId());
            }
        }
        Log.i(TAG, "messages updates pull total msgs:" + totalMsgs + ", total updated:" + totalMsgsUpdated);
        return true;
    }

    /**
     * Grades how far the server trip differs from the local one: 2 when the in-progress task
     * differs (present on one side only, or different synchId), 1 when the task list differs, 0
     * otherwise. For example, server in-progress synchId 7 against local 9 gives 2. Matching
     * in-progress tasks but server tasks [(1,pos 0),(2,pos 1)] against local [(1,pos 0),(2,pos 2)]
     * gives 1.
     */
    public static int compareTrips(TaskListContext server, TaskListContext local) {
        DetailedTripTask serverInProgressTask = server != null ? server.getInProgressTask() : null;
        DetailedTripTask localInProgressTask = local != null ? local.getInProgressTask() : null;
        if (((serverInProgressTask == null && localInProgressTask != null) || (serverInProgressTask != null && localInProgressTask == null)) ||
                (serverInProgressTask != null && localInProgressTask != null && serverInProgressTask.getSynchId() != localInProgressTask.getSynchId())) {
            return 2;
        }
        // The lists are compared pairwise by index once their sizes match, so the same tasks in a
        // different order also count as a change and return 1.
        if (server.getTasks().size() != local.getTasks().size()) {
            return 1;
        }
        int tasksCounter = 0;
        for (DetailedTripTask task : server.getTasks()) {
            DetailedTripTask secondTask = local.getTasks().get(tasksCounter);
            if (task.getSynchId() != secondTask.getSynchId()) {
                return 1;
            }
            if (task.getPosition() != secondTask.getPosition()) {
                return 1;
            }
            if (task.getSynchId() != secondTask.getSynchId()) {
                return 1;
            }
            tasksCounter++;
        }
        return 0;
    }

    /**
     * Builds the push payload with one JSON object per trip context, keeping the input order; a
     * null result from buildTripJson is logged and left out of the array.
     */
    public static JSONArray buildTripsJson(List<TaskListContext> tosync) {
        JSONArray trips = new JSONArray();
        for (TaskListContext t : tosync) {
            JSONObject trip = buildTripJson(t);
            if (trip != null) {
                trips.add(trip);
            } else {
                Log.i(TAG, "No changes detected for trip: " + t.getSynchId());
            }
        }
        return trips;
    }

    /**
     * Serializes one trip's local changes for pushing: tasks, orders, stops and attributes that
     * are not yet synchronized. Orders and stops always carry their synchId so the server can
     * place nested changes. They are kept only when they carry something more, so fully
     * synchronized branches drop out of the payload. The same synchId and stamp fields are what
     * mergeTripJson later reads from the server's reply.
     */
    public static JSONObject buildTripJson(TaskListContext trip) {
        JSONArray ptTasksj = new JSONArray();
        for (DetailedTripTask task : trip.getTasks()) {
            // Only tasks still in NOT_SYNCHRONIZED are sent. A task that is sent also needs
            // non-null status, params and update time; its completion time is added only when it
            // is set.
            if (task.getSynchState() == SyncStatus.NOT_SYNCHRONIZED) {
                JSONObject tsk = new JSONObject();
                tsk.put("synchId", task.getSynchId());
                tsk.put("status", task.getStatus().code);
                if (task.getTimeCompleted() != null) {
                    tsk.put("timeComplete", task.getTimeCompleted().getTime());
                }
                tsk.put("dataOut", task.getParamsTabletEditable().getParams());
                tsk.put("stamp", task.getUpdated().getTime());
                ptTasksj.add(tsk);
            }
        }
        JSONArray ptRoutesj = new JSONArray();
        for (OrderRoute ptRoute : trip.getOrders()) {
            JSONObject ptRoutej = new JSONObject();
            ptRoutej.put("synchId", ptRoute.getSynchId());
            // An order's status and stamp are added only when the order itself is unsynchronized;
            // a synchronized order can still be sent when some of its attributes or stops changed.
            if (ptRoute.getSynchState() == SyncStatus.NOT_SYNCHRONIZED) {
                ptRoutej.put("status", ptRoute.getStatus().code);
                ptRoutej.put("stamp", ptRoute.getUpdated().getTime());
            }
            JSONArray ptRouteParamsj = new JSONArray();
            for (Attribute a : ptRoute.getAttributes().getItems()) {
                // Attributes use the JSON-level SyncStatus, a different enum from the one imported
                // for tasks and routes, and only those in OUT_OF_SYNCH are sent, each with its
                // tag, value, system params and update stamp.
                if (a.getStatus() == msc.loctracker.json.SyncStatus.OUT_OF_SYNCH) {
                    JSONObject ptRouteParamj = new JSONObject();
                    ptRouteParamj.put("tag", a.getTag());
                    ptRouteParamj.put("value", a.getData());
                    ptRouteParamj.put("params", a.getSystemParams().getParams());
                    ptRouteParamj.put("stamp", a.getUpdated().getTime());
                    ptRouteParamsj.add(ptRouteParamj);
                }
            }
            if (!ptRouteParamsj.isEmpty()) {
                ptRoutej.put("attr", ptRouteParamsj);
            }
            JSONArray ptRouteStopsj = new JSONArray();
            for (DeliveryStop stop : ptRoute.getStops()) {
                JSONObject ptRouteStopj = new JSONObject();
                ptRouteStopj.put("synchId", stop.getSynchId());
                if (stop.getState() == SyncStatus.NOT_SYNCHRONIZED) {
                    ptRouteStopj.put("status", stop.getStatus().code);
                    ptRouteStopj.put("stamp", stop.getUpdated().getTime());
                }
                JSONArray ptRouteStopParamsj = new JSONArray();
                for (Attribute a : stop.getParams().getItems()) {
                    if (a.getStatus() == msc.loctracker.json.SyncStatus.OUT_OF_SYNCH) {
                        JSONObject ptRouteStopParamj = new JSONObject();
                        ptRouteStopParamj.put("tag", a.getTag());
                        ptRouteStopParamj.put("value", a.getData());
                        ptRouteStopParamj.put("params", a.getSystemParams().getParams());
                        ptRouteStopParamj.put("stamp", a.getUpdated().getTime());
                        ptRouteStopParamsj.add(ptRouteStopParamj);
                    }
                }
                if (!ptRouteStopParamsj.isEmpty()) {
                    ptRouteStopj.put("attr", ptRouteStopParamsj);
                }
                // A stop object always holds its synchId, so a size above 1 means it also has a
                // status or attributes; for example, a synchronized stop with no changed
                // attributes is just {synchId} with size 1 and is skipped.
                if (ptRouteStopj.size() > 1) {
                    ptRouteStopsj.add(ptRouteStopj);
                }
            }
            if (!ptRouteStopsj.isEmpty()) {
                ptRoutej.put("pts", ptRouteStopsj);
            }
            // Same rule for orders: {synchId} alone, meaning no own change, no changed attributes
            // and no changed stops, is left out of the trip.
            if (ptRoutej.size() > 1) {
                ptRoutesj.add(ptRoutej);
            }
        }
        // Trip id, seen-by-driver value, version and stamp are always written; "tasks" and
        // "orders" appear only when they hold at least one entry.
        JSONObject tripj = new JSONObject();
        tripj.put("tripSynchId", trip.getSynchId());
        tripj.put("seenByDriverStamp", trip.getSeenByDriver());
        tripj.put("version", trip.getTripVersion());
        tripj.put("stamp", trip.getUpdated().getTime());
        if (!ptTasksj.isEmpty()) {
            tripj.put("tasks", ptTasksj);
        }
        if (!ptRoutesj.isEmpty()) {
            tripj.put("orders", ptRoutesj);
        }
        if (tripj.size() > 0) {
            return tripj;
        }
        return null;
    }

    /**
     * Handles the reply to a trip push: a status of "ok" with a "trips" array is handed to
     * mergeTripsFromJson. Anything else is only logged. Exceptions are also caught and logged
     * here, so the caller gets no signal of failure.
     */
    public static void handlePushUpdatedTripResponse(JSONObject jsonResult) {
        try {
            String status = (String) jsonResult.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                JSONArray jsonTrips = (JSONArray) jsonResult.get("trips");
                if (jsonTrips != null) {
                    mergeTripsFromJson(jsonTrips);
                } else {
                    Log.e(TAG, "pushUpdatedTrip error tripUpdateResult not found json: " + jsonResult.toJSONString());
                }
            } else {
                Log.e(TAG, "pushUpdatedTrip status error: " + status);
            }
        } catch (Exception e) {
            Log.e(TAG, "pushUpdatedTrip error ", e);
        }
    }

    /**
     * Merges each trip entry on its own, so a non-object entry or one that mergeTripJson rejects
     * is logged and does not stop the remaining trips.
     */
    public static void mergeTripsFromJson(JSONArray jsonTrips) {
        for (Object tripObj : jsonTrips) {
            if (tripObj != null && (tripObj instanceof JSONObject)) {
                if (!mergeTripJson((JSONObject) tripObj)) {
                    Log.w(TAG, "Trip obj invalid: " + tripObj);
                }
            } else {
                Log.w(TAG, "Trip obj not recognized: " + tripObj);
            }
        }
    }

    /**
     * Marks the local rows confirmed by one trip entry as synchronized. Each confirmed trip, task,
     * order, stop or attribute adds a pair of local row id and echoed stamp to its list. The lists
     * are written to the store in one pass at the end. Returns false when the trip synchId is
     * missing, is not a Long, or matches no stored trip. A null entry is only logged and returns
     * true.
     */
    public static boolean mergeTripJson(JSONObject tripObj) {
        // Each list element is a two-item array: the local database id of the item, followed by
        // the stamp taken from the server's entry.
        ArrayList<Long[]> orderUpdateMarks = new ArrayList<>();
        ArrayList<Long[]> ptUpdateMarks = new ArrayList<>();
        ArrayList<Long[]> taskUpdateMarks = new ArrayList<>();
        ArrayList<Long[]> tripUpdateMarks = new ArrayList<>();
        ArrayList<Long[]> attribUpdateMarks = new ArrayList<>();

        if (tripObj != null) {
            Object tripSynchIdObj = tripObj.get("tripSynchId");
            if (tripSynchIdObj == null || !(tripSynchIdObj instanceof Long)) {
                Log.w(TAG, "trip synchid not found: " + tripSynchIdObj);
                return false;
            }
            TaskListContext trip = null;
            // Only the first stored trip with this synchId is loaded and merged; any others are
            // ignored.
            List<Trip> loadedTripObjs = OrderTripStore.getTripsBySynchId((long) tripSynchIdObj);
            if (loadedTripObjs != null && !loadedTripObjs.isEmpty()) {
                trip = TripOrderSync.loadTrip(loadedTripObjs.get(0));
            }
            if (trip != null) {
                Long topStamp = null;
                // The trip itself is marked only when its stamp is present and a Long; a missing
                // or non-numeric stamp leaves the trip row unmarked while its children are still
                // processed.
                if (tripObj.get("stamp") != null && (tripObj.get("stamp") instanceof Long)) {
                    topStamp = (Long) tripObj.get("stamp");
                    tripUpdateMarks.add(new Long[]{trip.getId(), topStamp});
                }
                JSONArray tasksj = null;
                Object tasksObj = tripObj.get("tasks");
                if (tasksObj != null && (tasksObj instanceof JSONArray)) {
                    tasksj = (JSONArray) tasksObj;
                }
                if (tasksj != null) {
                    for (Object taskObj : tasksj) {
                        if (taskObj != null && taskObj instanceof JSONObject) {
                            mergeTaskJson((JSONObject) taskObj, trip, taskUpdateMarks);
                        }
                    }
                }
                JSONArray ordersj = null;
                Object orderObj = tripObj.get("orders");
                if (orderObj != null && (orderObj instanceof JSONArray)) {
                    ordersj = (JSONArray) orderObj;
                }
                if (ordersj != null) {
                    for (Object orderItem : ordersj) {
                        if (orderItem != null && orderItem instanceof JSONObject) {
                            JSONObject orderJson = (JSONObject) orderItem;
                            // An order whose synchId is missing or not a Long is skipped together
                            // with all of its attributes and stops, because their lookups depend
                            // on the order id.
                            long orderSynchId = 0;
                            Object orderSynchIdObj = orderJson.get("synchId");
                            if (orderSynchIdObj != null) {
                                if (orderSynchIdObj instanceof Long) {
                                    orderSynchId = (Long) orderSynchIdObj;
                                    mergeOrderJson(orderSynchId, orderJson, trip, orderUpdateMarks);
                                    JSONArray orderAttributesj = null;
                                    Object orderAttributesObj = orderJson.get("attr");
                                    if (orderAttributesObj != null && (orderAttributesObj instanceof JSONArray)) {
                                        orderAttributesj = (JSONArray) orderAttributesObj;
                                    }
                                    if (orderAttributesj != null) {
                                        for (Object orderAttributeObj : orderAttributesj) {
                                            if (orderAttributeObj != null && orderAttributeObj instanceof JSONObject) {
                                                mergeOrderAttribJson(orderSynchId, (JSONObject) orderAttributeObj, trip, attribUpdateMarks);
                                            }
                                        }
                                    }
                                    JSONArray orderPtsj = null;
                                    Object orderPtsObj = orderJson.get("pts");
                                    if (orderPtsObj != null && (orderPtsObj instanceof JSONArray)) {
                                        orderPtsj = (JSONArray) orderPtsObj;
                                    }
                                    if (orderPtsj != null) {
                                        for (Object orderPtObj : orderPtsj) {
                                            if (orderPtObj != null && orderPtObj instanceof JSONObject) {
                                                JSONObject orderPtObjj = (JSONObject) orderPtObj;
                                                long orderPtSynchId = 0;
                                                Object orderPtSynchIdObj = orderPtObjj.get("synchId");
                                                if (orderPtSynchIdObj != null) {
                                                    if (orderPtSynchIdObj instanceof Long) {
                                                        orderPtSynchId = (Long) orderPtSynchIdObj;
                                                        mergeOrderPtJson(orderSynchId, orderPtSynchId, orderPtObjj, trip, ptUpdateMarks);
                                                        JSONArray orderPtAttributesj = null;
                                                        Object orderPtAttributesObj = orderPtObjj.get("attr");
                                                        if (orderPtAttributesObj != null && (orderPtAttributesObj instanceof JSONArray)) {
                                                            orderPtAttributesj = (JSONArray) orderPtAttributesObj;
                                                        }
                                                        if (orderPtAttributesj != null) {
                                                            for (Object orderAttributeObj : orderPtAttributesj) {
                                                                if (orderAttributeObj != null && orderAttributeObj instanceof JSONObject) {
                                                                    mergeOrderPtAttribJson(orderSynchId, orderPtSynchId, (JSONObject) orderAttributeObj, trip, attribUpdateMarks);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Log.i(TAG, "tasks updates: " + taskUpdateMarks.size());
                Log.i(TAG, "order updates: " + orderUpdateMarks.size());
                Log.i(TAG, "orderPt updates: " + ptUpdateMarks.size());
                Log.i(TAG, "attr updates: " + attribUpdateMarks.size());
                Log.i(TAG, "trip updates: " + tripUpdateMarks.size());
                // The store writes run after the whole entry has been walked, so no row is marked
                // while the lists are still being filled.
                OrderTripStore.markPtsSynchronized(ptUpdateMarks);
                OrderTripStore.markOrdersSynchronized(orderUpdateMarks);
                OrderTripStore.markTasksSynchronized(taskUpdateMarks);
                OrderTripStore.markTripsSynchronized(tripUpdateMarks);
                AttributeDao.updateStatuses(attribUpdateMarks);
            } else {
                Log.w(TAG, "no mergable trip found: " + tripSynchIdObj);
                return false;
            }
        } else {
            Log.w(TAG, "no mergable trip changes found: " + tripObj);
        }
        return true;
    }

    /**
     * Adds a task mark only when the entry has a Long stamp, any non-null "rez", a Long synchId,
     * and the synchId matches a task of the loaded trip. An unknown task gets "rez" set to -1 in
     * the response object instead. The change goes into the caller's JSON and does not reach the
     * store.
     */
    private static void mergeTaskJson(JSONObject taskObj, TaskListContext trip, ArrayList<Long[]> taskUpdateMarks) {
        Long stamp = null;
        if (taskObj.get("stamp") != null && (taskObj.get("stamp") instanceof Long)) {
            stamp = (Long) taskObj.get("stamp");
        }
        if (stamp != null && taskObj.get("rez") != null) {
            long taskSynchId = 0;
            Object taskSynchIdObj = taskObj.get("synchId");
            if (taskSynchIdObj != null) {
                if (taskSynchIdObj instanceof Long) {
                    taskSynchId = (Long) taskSynchIdObj;
                    DetailedTripTask task = trip.getTaskById(taskSynchId);
                    if (task != null) {
                        taskUpdateMarks.add(new Long[]{task.getId(), stamp});
                    } else {
                        Log.w(TAG, "handleTaskMerge unknown task: " + taskObj);
                        taskObj.put("rez", -1);
                    }
                }
            }
        }
    }

    /**
     * Same rule as for tasks: both a Long stamp and a non-null "rez" are required. The mark uses
     * the order's local id, and an order not found in the trip is logged with "rez" set to -1 in
     * the response object.
     */
    private static void mergeOrderJson(long orderSynchId, JSONObject orderObj, TaskListContext trip, ArrayList<Long[]> orderUpdateMarks) {
        Long stamp = null;
        if (orderObj.get("stamp") != null && (orderObj.get("stamp") instanceof Long)) {
            stamp = (Long) orderObj.get("stamp");
        }
        if (stamp != null && orderObj.get("rez") != null) {
            OrderRoute order = trip.getOrderById(orderSynchId);
            if (order != null) {
                orderUpdateMarks.add(new Long[]{order.getId(), stamp});
            } else {
                Log.w(TAG, "handleOrderMerge unknown order: " + orderObj);
                orderObj.put("rez", -1);
            }
        }
    }

    /**
     * Needs only a Long stamp; "rez" is not required for attributes. With a tag, a matching order
     * and a matching attribute, the attribute's local id is marked. A missing tag sets "rez" to
     * -1, while a missing order or tag match sets it to 1. These values go only into the response
     * object.
     */
    private static void mergeOrderAttribJson(long orderSynchId, JSONObject attrObj, TaskListContext trip, ArrayList<Long[]> attribUpdateMarks) {
        Long stamp = null;
        String tag = (String) attrObj.get("tag");
        if (attrObj.get("stamp") != null && (attrObj.get("stamp") instanceof Long)) {
            stamp = (Long) attrObj.get("stamp");
        }
        if (stamp != null) {
            if (tag != null) {
                OrderRoute order = trip.getOrderById(orderSynchId);
                if (order != null) {
                    Attribute attribute = order.getAttributes().findItemByTag(tag);
                    if (attribute != null) {
                        attribUpdateMarks.add(new Long[]{attribute.getId(), stamp});
                    } else {
                        Log.w(TAG, "handleOrderAttribMerge tag not found: " + orderSynchId + " " + attrObj);
                        attrObj.put("rez", 1);
                    }
                } else {
                    Log.w(TAG, "handleOrderAttribMerge order not found: " + orderSynchId + " " + attrObj);
                    attrObj.put("rez", 1);
                }
            } else {
                Log.w(TAG, "handleOrderAttribMerge unknown tag: " + attrObj);
                attrObj.put("rez", -1);
            }
        }
    }

    /**
     * Like the order attribute merge, but the attribute is looked up on the stop found by
     * orderPtSynchId within the order. A missing tag sets "rez" to -1. A missing order, stop or
     * attribute sets it to 1. Only a Long stamp is required.
     */
    private static void mergeOrderPtAttribJson(long orderSynchId, long orderPtSynchId, JSONObject attrObj, TaskListContext trip, ArrayList<Long[]> attribUpdateMarks) {
        Long stamp = null;
        String tag = (String) attrObj.get("tag");
        if (attrObj.get("stamp") != null && (attrObj.get("stamp") instanceof Long)) {
            stamp = (Long) attrObj.get("stamp");
        }
        if (stamp != null) {
            if (tag != null) {
                OrderRoute order = trip.getOrderById(orderSynchId);
                if (order != null) {
                    DeliveryStop orderPt = order.findStop(orderPtSynchId);
                    if (orderPt != null) {
                        Attribute stopAttribute = orderPt.getParams().findItemByTag(tag);
                        if (stopAttribute != null) {
                            attribUpdateMarks.add(new Long[]{stopAttribute.getId(), stamp});
                        } else {
                            Log.w(TAG, "handleOrderPtAttribMerge tag not found: " + orderSynchId + " " + attrObj);
                            attrObj.put("rez", 1);
                        }
                    } else {
                        Log.w(TAG, "handleOrderPtAttribMerge order pt not found: " + orderSynchId + orderPtSynchId + " " + attrObj);
                        attrObj.put("rez", 1);
                    }
                } else {
                    Log.w(TAG, "handleOrderPtAttribMerge order not found: " + orderSynchId + " " + attrObj);
                    attrObj.put("rez", 1);
                }
            } else {
                Log.w(TAG, "handleOrderPtAttribMerge unknown tag: " + attrObj);
                attrObj.put("rez", -1);
            }
        }
    }

    /**
     * Marks a stop using its local id when the entry has a Long stamp and both the order and the
     * stop are found; otherwise sets "rez" to -1 on the entry. No "rez" value is needed here. An
     * entry without a stamp is ignored even when the order lookup succeeds.
     */
    private static void mergeOrderPtJson(long orderSynchId, long orderPtSynchId, JSONObject orderPtObj, TaskListContext trip, ArrayList<Long[]> ptUpdateMarks) {
        Long ptStamp = null;
        if (orderPtObj.get("stamp") != null && (orderPtObj.get("stamp") instanceof Long)) {
            ptStamp = (Long) orderPtObj.get("stamp");
        }
        OrderRoute order = trip.getOrderById(orderSynchId);
        if (ptStamp != null) {
            if (order != null) {
                DeliveryStop orderPt = order.findStop(orderPtSynchId);
                if (orderPt != null) {
                    ptUpdateMarks.add(new Long[]{orderPt.getId(), ptStamp});
                } else {
                    Log.w(TAG, "handleOrderPtMerge unknown orderPtSynchId: " + orderSynchId + " " + orderPtSynchId + " " + orderPtObj);
                    orderPtObj.put("rez", -1);
                }
            } else {
                Log.w(TAG, "handleOrderPtMerge unknown orderSynchId: " + orderSynchId + " " + orderPtSynchId + " " + orderPtObj);
                orderPtObj.put("rez", -1);
            }
        }
    }

    /**
     * Handles the server's per-message results after new device messages were pushed. Each result
     * matches a still-new local message by remoteId, sets its received time, and sets its status
     * to SYNCHRONIZED or FAILED. The earliest server time in the batch can seed the messages
     * update mark. Non-"ok" replies and thrown exceptions are only logged.
     */
    public static void handlePushNewMessagesResponse(JSONObject jsonResult) {
        String status;
        try {
            status = (String) jsonResult.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                JSONArray results = (JSONArray) jsonResult.get("result");
                if (results != null) {
                    long latestTimeFlag = -1;
                    long oldestTimeFlag = Long.MAX_VALUE;
                    for (Object resultObj : results) {
                        // Each entry is cast without a type check, so a malformed item throws out
                        // of the loop; the outer catch logs it, and the later items in the batch
                        // are not processed.
                        JSONObject resultObjj = (JSONObject) resultObj;
                        Long remoteId = (Long) resultObjj.get("remoteId");
                        Long resultCode = (Long) resultObjj.get("status");
                        Long serverTime = (Long) resultObjj.get("serverTime");
                        if (resultCode != null && remoteId != null) {
                            ChatMessage msg = MessageStore.getNewDeviceMessageById(remoteId);
                            if (msg != null) {
                                // The server's time for the item is used as the received time when
                                // present, and also counts toward the batch's earliest time;
                                // without it, the device's current server time is used instead.
                                if (serverTime != null) {
                                    msg.setReceived(new Date(serverTime));
                                    latestTimeFlag = Math.max(latestTimeFlag, serverTime);
                                    oldestTimeFlag = Math.min(oldestTimeFlag, serverTime);
                                } else {
                                    msg.setReceived(new Date(ApplicationContextHandler.getServerTime()));
                                }
                                // Any code of zero or above counts as accepted and any negative
                                // code as failed; for example 0 gives SYNCHRONIZED and -1 gives
                                // FAILED.
                                if (resultCode >= 0) {
                                    msg.setStatus(MessageStatus.SYNCHRONIZED);
                                } else {
                                    msg.setStatus(MessageStatus.FAILED);
                                }
                                MessageStore.updateById(msg);
                            } else {
                                Log.w(TAG, "pushNewMessages received msg id is not no longer new: " + resultObjj.toJSONString());
                            }
                        }
                    }
                    // When no messages update mark exists yet (-1) and at least one item carried a
                    // server time, the earliest time becomes the mark; for example, times 1000 and
                    // 900 store 900. An existing mark is left untouched.
                    if (oldestTimeFlag != Long.MAX_VALUE && ApplicationContextHandler.getMessagesUpdateMark() == -1) {
                        Log.i(TAG, "getMessagesUpdateTimeFromLocalPreferences setting value on null");
                        ApplicationContextHandler.setLastMessagesUpdate(oldestTimeFlag);
                    }
                } else {
                    Log.e(TAG, "pushNewMessages error result not found json: " + jsonResult.toJSONString());
                }
            } else {
                Log.e(TAG, "pushNewMessages status error: " + status);
            }
        } catch (Exception e) {
            Log.e(TAG, "pushNewMessages error ", e);
        }
    }

    /**
     * Handles the per-message results after local message updates were pushed. A result applies
     * only when it has remoteId, status and stamp, and the stamp equals the local message's update
     * time. Codes of zero or more mark the message SYNCHRONIZED; negative codes mark it FAILED.
     * Non-"ok" replies and exceptions are only logged.
     */
    public static void handlePushMessagesUpdatesResponse(JSONObject jsonResult) {
        String status;
        try {
            status = (String) jsonResult.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                JSONArray results = (JSONArray) jsonResult.get("result");
                if (results != null) {
                    for (Object resultObj : results) {
                        JSONObject resultObjj = (JSONObject) resultObj;
                        Long remoteId = (Long) resultObjj.get("remoteId");
                        Long resultCode = (Long) resultObjj.get("status");
                        Long stamp = (Long) resultObjj.get("stamp");
                        if (resultCode != null && remoteId != null && stamp != null) {
                            ChatMessage msg = MessageStore.getByRemoteId(remoteId);
                            // If the message was edited again after the push, its update time no
                            // longer equals the echoed stamp, so its status is left alone and the
                            // newer edit stays pending for a later push.
                            if (msg != null && msg.getUpdated().getTime() == stamp) {
                                if (resultCode >= 0) {
                                    msg.setStatus(MessageStatus.SYNCHRONIZED);
                                } else {
                                    msg.setStatus(MessageStatus.FAILED);
                                }
                                Log.i(TAG, "processPushMessagesUpdatesResult updating msg: " + msg);
                                MessageStore.updateById(msg);
                            } else {
                                Log.w(TAG, "pushMessagesUpdates unknown msg remoteId or outdated stamp: " + resultObjj.toJSONString());
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "pushMessagesUpdates error resultCodes not found json: " + jsonResult.toJSONString());
                }
            } else {
                Log.e(TAG, "pushMessagesUpdates status error: " + status);
            }
        } catch (Exception e) {
            Log.e(TAG, "pushMessagesUpdates error ", e);
        }
    }

    /**
     * Applies a message-updates pull and stores the server's "lastUpdateMark". Returns true
     * exactly when that mark was present. A non-"ok" status or an exception thrown while applying
     * the updates is only logged.
     */
    public static boolean handleMessagesUpdatesMark(JSONObject jsonResult) {
        String status;
        Long lastUpdateMark = null;
        try {
            lastUpdateMark = (Long) jsonResult.get("lastUpdateMark");
            status = (String) jsonResult.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                // handleMessagesUpdatesPullResponse always returns true, so in practice only the
                // success log line below is reached.
                boolean result = handleMessagesUpdatesPullResponse(jsonResult);
                if (!result) {
                    Log.w(TAG, "parseMessagesUpdatesPullResponse failed: " + jsonResult.toJSONString());
                } else {
                    Log.i(TAG, "parseMessagesUpdates OK, next step: " + lastUpdateMark);
                }
            } else {
                Log.e(TAG, "pullMessagesUpdates status error: " + jsonResult.toJSONString());
            }
        } catch (Exception e) {
            Log.e(TAG, "pullMessagesUpdates error ", e);
        } finally {
            // the received update mark decides the result, whatever happened above
            if (lastUpdateMark != null) {
                ApplicationContextHandler.setLastMessagesUpdate(lastUpdateMark);
                return true;
            }
            return false;
        }
    }

    /**
     * Applies a pulled device config together with its field-report templates and records a status
     * and description for the outcome. Returns a two-element array: whether a "lastUpdateMark" was
     * received and stored, and the boolean "disableReboot" value, which defaults to false. When no
     * mark is present, the status is overwritten with an error even if the config was saved, and
     * {false, false} is returned.
     */
    public static boolean[] handleConfigPullResponse(JSONObject jsonResult) {
        boolean forceRestart = false;
        String status = "";
        Long lastUpdateMark = null;
        boolean configWasRemoved = false;
        Date updateDate = new Date(ApplicationContextHandler.getServerTime());
        // Appended to every status description so the stored outcome shows when it happened,
        // formatted with the device's default locale and time zone from the current server time.
        String dateInfo = " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(updateDate);
        try {
            lastUpdateMark = (Long) jsonResult.get("lastUpdateMark");

            status = (String) jsonResult.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                ServiceConfig config = null;
                Object datao = jsonResult.get("config");
                if (datao != null) {
                    try {
                        // Parse failures, whether a null result or an exception, only record an
                        // error status; the previous config stays saved, and the templates step
                        // below still runs because configWasRemoved remains false.
                        config = ConfigParser.parseServiceConfig((JSONObject) jsonResult.get("config"));
                        if (config != null) {
                            ApplicationContextHandler.getInstance().saveConfig(config);
                            ApplicationContextHandler.setLastConfigStatus("ok");
                            ApplicationContextHandler.setLastConfigStatusDesc("success" + dateInfo);
                        } else {
                            ApplicationContextHandler.setLastConfigStatus("error");
                            ApplicationContextHandler.setLastConfigStatusDesc("config parse failed" + dateInfo);
                            Log.i(TAG, "config parse failed: " + jsonResult.toJSONString());
                        }
                    } catch (Exception e) {
                        ApplicationContextHandler.setLastConfigStatus("error");
                        ApplicationContextHandler.setLastConfigStatusDesc("pullDeviceConfig parse failed " + dateInfo);
                        Log.w(TAG, "config parse failed: " + jsonResult.toJSONString());
                    }
                } else {
                    configWasRemoved = true; //no config in the response, the stored one is cleared
                    ApplicationContextHandler.getInstance().saveConfig(config);
                    ApplicationContextHandler.setLastConfigStatus("ok");
                    ApplicationContextHandler.setLastConfigStatusDesc("config was removed" + dateInfo);
                    Log.i(TAG, "Removing config without new config");
                }

                // A missing "fieldReportTemplates" key leaves the templates unchanged. A present
                // key whose value is not a JSON object, null included, passes null on to the
                // templates handler.
                if (!configWasRemoved) {
                    if (jsonResult.containsKey("fieldReportTemplates")) {
                        Object diffjsonObj = jsonResult.get("fieldReportTemplates");
                        JSONObject templatesJson = null;
                        if (diffjsonObj instanceof JSONObject) {
                            templatesJson = (JSONObject) diffjsonObj;
                        }

                        FieldReportSync.handleTemplatesResponse(templatesJson);
                    } else {
                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleConfigPullResponse", "no fieldReportTemplates key found in config, leaving templates not changed, pass fieldReportTemplates key with null value if you are trying to remove templates config");
                    }
                } else {
                    ApplicationContextHandler.getInstance().saveFieldReportTemplates(null);
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleConfigPullResponse", "Config was removed, removing templates as well");
                }

                // Only a real Boolean is used; any other type leaves the second result element
                // false.
                Object disableRebootObj = jsonResult.get("disableReboot");
                if (disableRebootObj != null && (disableRebootObj instanceof Boolean)) {
                    forceRestart = (boolean) disableRebootObj;
                }
            } else {
                Log.w(TAG, "pullDeviceConfig error fail getting rez, response status is not 'ok': " + jsonResult.toJSONString());
                ApplicationContextHandler.setLastConfigStatus("error");
                ApplicationContextHandler.setLastConfigStatusDesc("pullDeviceConfig response status is not ok: " + jsonResult.get("statusDescription") + dateInfo);
            }
        } catch (Exception e) {
            ApplicationContextHandler.setLastConfigStatus("error");
            ApplicationContextHandler.setLastConfigStatusDesc("pullDeviceConfig unknown json error" + dateInfo);
            Log.e(TAG, "pullDeviceConfig json error: " + jsonResult.toJSONString(), e);
        } finally {
            // Runs on every path, including after an exception, and the return here decides the
            // result, so a missing mark overrides even a successful config save.
            if (lastUpdateMark != null) {
                ApplicationContextHandler.setLastConfigUpdate(lastUpdateMark);
                return new boolean[]{true, forceRestart};
            }
            ApplicationContextHandler.setLastConfigStatus("error");
            ApplicationContextHandler.setLastConfigStatusDesc("no last config time found" + dateInfo);
            Log.e(TAG, "no last config time found");
            return new boolean[]{false, false};
        }
    }

    /**
     * Applies an active-trip pull and returns a change level for the caller. The level is 0 for no
     * change, 1 for a changed task list or a newer forced notification stamp, and 2 for a changed
     * in-progress task or no local trip. "no_changes" and "no_trip" both give 0. It stays null
     * when the reply is unusable or an exception is thrown. Every path stores the received update
     * mark and writes audit events.
     */
    public static Integer handleActiveTripPullResponse(JSONObject jsonResult) {
        Long lastUpdateMark = null;
        String status;
        TaskListContext trip = null;
        String warnings = null;
        Integer changeLevel = null;
        Long lastForcedStampBeforeChanges = null;
        Long newForcedStampAfterChanges = null;
        try {
            lastUpdateMark = (Long) jsonResult.get("lastUpdateMark");
            status = (String) jsonResult.get("status");

            if (status == null) status = "";
            if (status.equals("no_changes")) {
                changeLevel = 0;
                Log.d(TAG, "No changes for trip:  " + jsonResult);
                warnings = "no changes";
            } else if (status.equals("trip_changed")) {

                JSONObject tripj = (JSONObject) jsonResult.get("trip");
                if (tripj != null) {
                    trip = TripParser.parseTripWithTasks(tripj, -1);
                    if (trip != null) {
                        trip.setStatus(TripStatus.IN_PROGRESS);

                        // The local trip is reloaded before the comparison, so the level is
                        // measured against the stored state and not a stale copy in memory.
                        TaskManager.getInstance().reloadTrip();

                        if (TaskManager.getInstance().getTrip() != null) {
                            changeLevel = compareTrips(trip, TaskManager.getInstance().getTrip());
                            if (changeLevel == 0) {
                                //no structural change: a newer forced notification stamp still counts as a change
                                lastForcedStampBeforeChanges = TaskManager.getInstance().getTrip().getForcedNotifTimestamp();
                                newForcedStampAfterChanges = trip.getForcedNotifTimestamp();
                                if (newForcedStampAfterChanges != null && (lastForcedStampBeforeChanges == null || newForcedStampAfterChanges > lastForcedStampBeforeChanges)) {
                                    changeLevel = 1;
                                }
                            }
                        } else {
                            //no local trip yet
                            changeLevel = 2;
                        }


                        // The server trip is written to the database only after the comparison, so
                        // compareTrips sees the pre-update local trip; a failed write is recorded
                        // as a warning and does not change the level.
                        if (!TripOrderSync.synchronizeTrip(trip)) {
                            Log.w(TAG, "Trip DB update failed");
                            warnings = "DB update failed";
                        } else {
                            Log.i(TAG, "Trip DB update success");
                        }
                    } else {
                        Log.e(TAG, "pullActiveTrip error trip is null: " + jsonResult.toJSONString());
                        warnings = "trip is null";
                    }
                } else {
                    Log.e(TAG, "pullActiveTrip error trip not found json: " + jsonResult.toJSONString());
                    warnings = "trip not found in json";
                }
            } else if (status.equals("no_trip")) {
                // The server reports no active trip, so the locally open tasks are completed and
                // the result counts as no change.
                OrderTripStore.completeOpenTasks();
                changeLevel = 0;
                warnings = "no trip";
            } else {
                Log.e(TAG, "pullActiveTrip error fail getting trip: " + jsonResult.toJSONString());
                warnings = "fail getting trip";
            }
        } catch (Exception e) {
            Log.e(TAG, "pullActiveTrip error ", e);
            warnings = "unknown exception " + e.getLocalizedMessage();
        } finally {
            // The mark is stored on every path, including after an exception, whenever the reply
            // carried one; otherwise the previous trips mark is kept.
            if (lastUpdateMark != null) {
                ApplicationContextHandler.setLastTripsUpdate(lastUpdateMark);
                Log.i(TAG, "next trips step " + lastUpdateMark);
            } else {
                Log.w(TAG, "next trips step not received");
            }
        }

        // Runs after the try block on every path, since exceptions are caught above, so an audit
        // record is written even when the trip is null or the pull failed.
        notifyNewTripReceived(trip, changeLevel, lastForcedStampBeforeChanges, newForcedStampAfterChanges, warnings);

        return changeLevel;
    }

    /**
     * Writes two async audit events: a TRIP event with the tasks, change level, trip version, both
     * forced stamps and any warning, and a NAVIGATION event holding only the tasks that are not
     * done. A null trip is passed straight to the converters and gives a null trip version.
     */
    private static void notifyNewTripReceived(TaskListContext trip, Integer changeLevel, Long lastForcedStamp, Long newForcedStamp, String warnings) {
        JSONArray tasksj = JsonConverter.tasksToJson(trip);
        JSONObject tripj = new JSONObject();
        tripj.put("trip", (Object) tasksj);
        tripj.put("changeLevel", changeLevel);
        tripj.put("tripVersion", trip != null ? trip.getTripVersion() : null);
        tripj.put("lastForcedStamp", lastForcedStamp);
        tripj.put("newForcedStamp", newForcedStamp);
        if (warnings != null) {
            tripj.put("warnings", warnings);
        }

        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.TRIP, "newTripReceived", tripj);

        JSONArray tasksjNoDone = JsonConverter.tasksToJsonSkippingDone(trip);
        JSONObject tripjNoDone = new JSONObject();
        tripjNoDone.put("trip", (Object) tasksjNoDone);
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "newTripReceivedForNav", tripjNoDone);
    }

    /**
     * Handles the per-report results after unsynchronized field reports were pushed, then stores
     * the server-assigned synch ids for attributes created on the device. Reports are loaded by
     * remoteId, given the returned status and saved in one batch. A missing "result" array skips
     * the attribute step too. Exceptions are caught and only logged.
     */
    public static void handlePushNotSynchronizedFieldReportsResponse(JSONObject jsonObject) {
        try {
            String status = (String) jsonObject.get("status");
            if (status == null) status = "";
            if (status.equals("ok")) {
                JSONArray jsonResults = (JSONArray) jsonObject.get("result");
                if (jsonResults != null) {
                    List<Report> reportsToUpdateAfterSync = new ArrayList<>();
                    for (Object resultObj : jsonResults) {
                        JSONObject resultObjj = (JSONObject) resultObj;
                        Long remoteId = (Long) resultObjj.get("remoteId");
                        Long resultCode = (Long) resultObjj.get("status");

                        ReportStatus codeStatus = null;
                        if (resultCode != null) {
                            // The numeric code is mapped to a ReportStatus; an item is skipped and
                            // logged when the code maps to null or remoteId is missing.
                            codeStatus = ReportStatus.fromCode(resultCode.intValue());
                        }
                        if (codeStatus != null && remoteId != null) {
                            FullReport fullReportToUpdate = FieldReportFactory.loadReportById(remoteId);
                            if (fullReportToUpdate != null) {
                                fullReportToUpdate.setStatus(codeStatus);
                                reportsToUpdateAfterSync.add(fullReportToUpdate);
                            } else {
                                Log.e(TAG, "pushNotSynchronizedFieldReports unknown report id: " + resultObjj.toJSONString());
                            }
                        } else {
                            Log.e(TAG, "pushNotSynchronizedFieldReports unknown response item: " + resultObjj.toJSONString());
                        }
                    }

                    // All loaded reports are saved in a single call after the loop, and the call
                    // is made even when the list is empty.
                    FieldReportDao.updateAll(reportsToUpdateAfterSync);

                    // Each pair links a local attribute id ("tabletId") to its server "synchId";
                    // pairs with a missing value or an unknown local attribute are logged and
                    // skipped, and the rest are saved in one batch.
                    JSONArray attributesIds = (JSONArray) jsonObject.get("generatedAttributesIds");
                    if (attributesIds != null) {
                        List<Attribute> attributesToUpdate = new ArrayList<>();
                        for (Object idPairObj : attributesIds) {
                            JSONObject idPairObjj = (JSONObject) idPairObj;
                            Long tabletId = (Long) idPairObjj.get("tabletId");
                            Long synchId = (Long) idPairObjj.get("synchId");
                            if (tabletId != null && synchId != null) {
                                Attribute att = AttributeDao.findAttributeById(tabletId);
                                if (att != null) {
                                    att.setSynchId(synchId);
                                    attributesToUpdate.add(att);
                                } else {
                                    Log.w(TAG, "Attribute not found for synch id update: " + tabletId);
                                }
                            } else {
                                Log.w(TAG, "wrong report ids pair: " + idPairObj);
                            }
                        }
                        Log.i(TAG, "total fieldreports attributes synch ids to update: " + attributesToUpdate.size());
                        if (!attributesToUpdate.isEmpty()) {
                            AttributeDao.updateAttributes(attributesToUpdate);
                        }
                    } else {
                        Log.e(TAG, "pushNotSynchronizedFieldReports error generated ids not found: " + jsonObject.toJSONString());
                    }
                } else {
                    Log.e(TAG, "pushNotSynchronizedFieldReports error trip not found json: " + jsonObject.toJSONString());
                }
            } else {
                Log.e(TAG, "pushNotSynchronizedFieldReports status error: " + status);
            }
        } catch (Exception e) {
            Log.e(TAG, "pushNotSynchronizedFieldReports error ", e);
        }
    }
}
