/*
 * Keeps the local SQLite copy of trips, their tasks and the orders behind order tasks in step with
 * server data and with edits made on the device. Local edits go through updateTask, deleteTask,
 * updateTrip and saveOrderWithImages, which flag rows NOT_SYNCHRONIZED. synchronizeTrip takes a
 * server version, merges pending local edits into it, queues map path and attached file downloads,
 * then stores the orders and replaces the stored trip. Loading runs the other way: loadTrip
 * rebuilds tasks from stored rows and attaches full order routes through loadOrdersByIds. New
 * orders go through insertOrders; stored ones go through updateOrdersWithFlush, which deletes and
 * reinserts an order's children.
 */
package msc.loctracker.fieldservice.orders;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.client.Client;
import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.LocationHelper;
import msc.loctracker.config.Order;
import msc.loctracker.config.OrderPojo;
import msc.loctracker.config.OrderRoute;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.SyncStatus;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.TaskType;
import msc.loctracker.config.Trip;
import msc.loctracker.config.TripTask;
import msc.loctracker.config.DocumentFile;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.CreateFieldReportActivity;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.android.utils.database.FieldServiceDatabase;
import msc.loctracker.fieldservice.android.utils.database.OrderTripStore;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.download.AttachmentType;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.fieldservice.upload.UploadState;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeType;
import msc.loctracker.json.ItemBase;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ReportType;

/**
 * Every synchronized method here is static, so they all share the class lock and block one
 * another, while the unsynchronized loaders and order writers can run alongside them.
 */
public class TripOrderSync {


    private static final String TAG = TripOrderSync.class.getName();

    /**
     * Saves one edited task as pending; the flag is set before OrderTripStore.updateTasks so that
     * the stored row carries it. Always returns true, so store failures are not reported to the
     * caller.
     */
    synchronized public static boolean updateTask(Trip currentTrip, DetailedTripTask task) {
        List<TripTask> tasks = new ArrayList<>();
        task.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
        tasks.add(task);
        OrderTripStore.updateTasks(tasks);

        //persist order if necessary
        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            // For an order task the whole order route is written again through
            // saveOrderWithImages, which also flags the order and every stop NOT_SYNCHRONIZED and
            // files newly edited images.
            saveOrderWithImages(((RouteStop) task).getOrder());
        }

        //now mark trip with not synchronized flag
        if (currentTrip != null) {
            // A null trip is allowed; the task is then stored without touching any trip flag.
            updateTrip(currentTrip);
        }
        return true;
    }


    /**
     * Like updateTask, but the task is stored through updateTaskProgress and its order is not
     * written again; the trip, when given, is flagged as pending too. Always returns true.
     */
    synchronized public static boolean deleteTask(Trip currentTrip, DetailedTripTask task) {
        List<TripTask> tasks = new ArrayList<>();
        task.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
        tasks.add(task);
        OrderTripStore.updateTaskProgress(tasks);


        //now mark trip with not synchronized flag
        if (currentTrip != null) {
            updateTrip(currentTrip);
        }
        return true;
    }


    /**
     * Flags the trip NOT_SYNCHRONIZED and stores it; the trip must not be null, and updateTask and
     * deleteTask check for null before calling. Always returns true.
     */
    synchronized public static boolean updateTrip(Trip currentTrip) {
        currentTrip.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
        OrderTripStore.updateTrip(currentTrip);
        return true;
    }

    /**
     * Order matters here: flags are first set to SYNCHRONIZED, then mergeTasks turns locally
     * edited tasks back to NOT_SYNCHRONIZED. The merge reads the stored previous version through
     * loadNotSynchronizedTrips, so it must run before the old trips are deleted in saveTripOrders, or local
     * edits would be lost. Returns the result of saveTripOrders.
     */
    synchronized public static boolean synchronizeTrip(TaskListContext taskListContext) {
        // Server data starts out clean: every task, and for order tasks also its stop and its
        // order, is set SYNCHRONIZED, so only tasks that mergeTasks touches end up pending.
        for (DetailedTripTask task : taskListContext.getTasks()) {
            //set task synchronized to base new tasks
            task.setSynchState(SyncStatus.SYNCHRONIZED);

            //in case of order set also order synchronized
            if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
                // The cast relies on PLANNED_WITH_ORDER tasks being RouteStop instances, which is
                // how loadTrip builds them.
                RouteStop routeStop = (RouteStop) task;
                routeStop.getStop().setState(SyncStatus.SYNCHRONIZED);
                routeStop.getOrder().setSynchState(SyncStatus.SYNCHRONIZED);
            }
        }
        //all contained tasks are synchronized, so the trip is too
        taskListContext.setSynchState(SyncStatus.SYNCHRONIZED);

        //merge not synchronized tasks between previous and new version of trip
        mergeTasks(taskListContext);

        //managed initial map path downloads
        int pathDownloadsCnt = managePathDownloads(taskListContext);

        //manage initial file downloads
        List<DocumentFile> newFiles = new ArrayList<>();
        // Attached files of all tasks are gathered into one list for a single existence query
        // below.
        for (DetailedTripTask task : taskListContext.getTasks()) {
            if (task.hasLogistFiles()) {
                newFiles.addAll(task.getLogistFiles());
            }
        }

        // Elapsed-time base for the log line below; it covers only the file download bookkeeping.
        long time = SystemClock.elapsedRealtime();
        int newFilesCnt = 0, existingFilesCnt = 0;
        if (!newFiles.isEmpty()) {

            List<String> sourceIds = new ArrayList<>();
            for (DocumentFile file : newFiles) {
                sourceIds.add(file.getFileId());
            }
            long serverTime = ApplicationContextHandler.getServerTime();
            // One query tells which file ids already have a download row, so files queued by
            // earlier syncs are not queued again.
            Set<String> existingFiles = DownloadItemDao.findExistingSourceIds(sourceIds);
            for (DocumentFile file : newFiles) {
                if (!existingFiles.contains(file.getFileId())) {
                    File fullpath = new File(FileUtils.getDownloadsPath(), file.getFileId());
                    // New rows start as NEW with both dates at server time, zero counters and
                    // priority 0, which is below the 10 or 11 given to map paths; the target file
                    // is named by the file id inside the downloads folder.
                    DownloadItem newDownload = new DownloadItem(0, file.getFileId(), file.getFileName(), fullpath.getAbsolutePath(), DownloadStatus.NEW, new Date(serverTime), new Date(serverTime), 0, 0, 0, null, null, AttachmentType.TASK_ATTACHMENT);
                    if (DownloadItemDao.insertOrReplaceDownload(newDownload) < 0) {
                        // A negative row id means the insert failed; the file is skipped and not
                        // counted, so it is not queued in this run.
                        continue;
                    }
                    Log.i(TAG, "inserting new file download " + newDownload);
                    newFilesCnt++;
                } else {
                    existingFilesCnt++;
                }
            }

            AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRIP, "manageFilesDownloads", "newFilesCnt=" + newFilesCnt + " existingFilesCnt=" + existingFilesCnt);
        }

        //download service
        if (pathDownloadsCnt > 0 || newFilesCnt > 0) {
            // Downloads start only when something new was queued; the -1 returned for a missing
            // navigation path is not above zero, so it starts nothing.
            ApplicationContextHandler.getInstance().getCommService().startDownloads();
        }
        Log.i(TAG, "file download items organize took: " + (SystemClock.elapsedRealtime() - time));

        return saveTripOrders(taskListContext);
    }

    /**
     * Takes care of all map paths related downloads
     *
     * @return number of newly queued path downloads, -1 if the navigation path is not available
     */
    private static int managePathDownloads(TaskListContext taskListContext) {

        // An unsupported navigator version returns 0, so no path is queued and no cleanup runs.
        if (!SygicNavigator.isSygicVersionSupported()) return 0;

        //get paths
        String navigationPath = FileUtils.getNavigationPath();
        if (navigationPath == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRIP, "managePathsDownloads", "path ");
            // -1 tells the caller that nothing was queued; synchronizeTrip only tests for a value
            // above zero.
            return -1;
        }

        // The LinkedHashSet keeps first-seen task order and drops repeated path keys, so several
        // tasks on the same path share one download.
        LinkedHashSet<String> allPathNames = new LinkedHashSet<>();
        for (DetailedTripTask task : taskListContext.getTasks()) {
            if (SygicNavigator.hasRouteData(task)) {
                allPathNames.add(task.getGooglePathKey());
            }
        }
        // With no route data in any task the method returns before cleanup, so path files from
        // earlier trips stay on disk.
        if (allPathNames.isEmpty()) return 0;

        // All stored path downloads are indexed by source id for the existence test; the same list
        // later goes to cleanup, so it holds only rows that existed before this run.
        List<DownloadItem> allPathDownloadItems = DownloadItemDao.findDownloadsBySource(AttachmentType.NAVIGATION_PATH);
        Map<String, DownloadItem> downloadItemMap = new HashMap<>();
        for (DownloadItem existingPathDownload : allPathDownloadItems) {
            downloadItemMap.put(existingPathDownload.getSourceId(), existingPathDownload);
        }

        long serverTime = ApplicationContextHandler.getServerTime();

        //current driver task
        DetailedTripTask inProgressTask = taskListContext.getInProgressTask();
        String taskInProgressName = inProgressTask != null ? inProgressTask.getGooglePathKey() : null;

        //iterate normalized set of path names
        LinkedHashSet<String> allKnownSourceId = new LinkedHashSet<>();//collection for later remove
        int newPathsCnt = 0, existingPathsCnt = 0, errCnt = 0;
        for (String pathName : allPathNames) {
            // Stored path rows use the key with the prefix "path:", so the lookup and the known-id
            // set must use that form, while the file on disk is named by the bare key.
            String sourceId = "path:" + pathName;
            allKnownSourceId.add(sourceId);//this is for clearing on end
            DownloadItem existingDownload = downloadItemMap.get(sourceId);
            if (existingDownload == null) {
                // Example: tasks with keys A and B, where B's task is in progress, give A priority
                // 10 and B priority 11.
                int pathPriority = 10;
                if (taskInProgressName != null && taskInProgressName.equals(pathName)) {
                    pathPriority = 11;//path of the task in progress gets a higher priority
                }

                File fullpath = new File(navigationPath, pathName);
                long rowId = DownloadItemDao.insertOrReplaceDownload(new DownloadItem(0, sourceId, pathName, fullpath.getAbsolutePath(), DownloadStatus.NEW, new Date(serverTime), new Date(serverTime), 0, 0, pathPriority, null, null, AttachmentType.NAVIGATION_PATH));

                if (rowId < 0) {
                    //download item insert failed or exists
                    errCnt++;
                    AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "managePathsDownloads", "download item insert failed or exists " + sourceId + " ", false);
                } else {
                    newPathsCnt++;
                }
            } else {
                existingPathsCnt++;
            }
        }

        // allKnownSourceId holds every key of the current trip, including keys whose insert
        // failed, so cleanup never treats those as unused.
        String cleanupInfo = cleanupUnusedPaths(allPathDownloadItems, allKnownSourceId);

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRIP, "managePathsDownloads", "newDownloads=" + newPathsCnt + " " + "existingDownloads=" + existingPathsCnt +
                " " + "errorDownloads=" + errCnt + " " + "tasksSize=" + taskListContext.getTasks().size() + ", cleanupInfo: " + cleanupInfo);

        // Only newly inserted rows are counted; paths already stored are not queued again.
        return newPathsCnt;
    }

    /**
     * Removes completed path downloads that are no longer needed, from disk and db
     *
     * @return summary of the cleanup
     */
    private static String cleanupUnusedPaths(List<DownloadItem> downloadItemList, LinkedHashSet<String> allKnownSourceId) {
        // Counters for the summary: kept rows, removed rows, rows skipped because they are not
        // complete, and files that could not be removed.
        int cleanupDeletedCnt = 0, cleanupNotDeletedCnt = 0, cleanupDbCnt = 0, deleteNotAllowed = 0;
        for (DownloadItem existDownload : downloadItemList) {
            if (allKnownSourceId.contains(existDownload.getSourceId())) {
                //still needed, so keep it
                cleanupDbCnt++;
            } else {
                // Rows not in COMPLETE state are left untouched, file and row alike, and counted
                // as deleteNotAllowed.
                if (existDownload.getStatus() != DownloadStatus.COMPLETE) {
                    deleteNotAllowed++;
                    continue;
                }
                //only completed downloads are cleaned up, file and db entry
                File existOnDisk = new File(existDownload.getFullPath());
                try {
                    if (existOnDisk.exists()) {
                        // The db row is removed only after the file is gone; when delete returns
                        // false the row stays, so the next run tries again.
                        boolean deleted = existOnDisk.delete();

                        if (deleted) {
                            cleanupDeletedCnt++;
                            DownloadItemDao.deleteDownload(existDownload.getId());
                        } else {
                            cleanupNotDeletedCnt++;
                        }
                    } else {
                        // A file already missing from disk counts as deleted and only its row is
                        // removed.
                        cleanupDeletedCnt++;
                        DownloadItemDao.deleteDownload(existDownload.getId());
                    }
                } catch (SecurityException se) {
                    // A SecurityException from exists or delete keeps the row and counts as a
                    // failed delete.
                    cleanupNotDeletedCnt++;
                    Log.e(TAG, "failed file deletion: " + existOnDisk.getAbsolutePath(), se);
                }
            }
        }
        // Example summary: kept=3 deleted=1 deleteNotAllowed=0 deleteFailed=0 allDownloadsSize=4.
        return "kept=" + cleanupDbCnt + " deleted=" + cleanupDeletedCnt + " deleteNotAllowed=" + deleteNotAllowed
                + " deleteFailed=" + cleanupNotDeletedCnt + " allDownloadsSize=" + downloadItemList.size();
    }

    /**
     * Reads a stored path file from the navigation folder and returns its text, or null when the
     * folder is unknown, the file is missing, access is refused or reading fails.
     */
    public static String loadPathFromFile(String sourceId) {
        String path = null;
        String navigationPath = FileUtils.getNavigationPath();
        if (navigationPath == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRIP, "loadPathFromFile", "path ");
            return null;
        }
        File existOnDisk = new File(navigationPath, sourceId);
        boolean exists;
        try {
            exists = existOnDisk.exists();
        } catch (SecurityException se) {
            return null;
        }

        if (exists) {
            StringBuilder text = new StringBuilder();

            // try-with-resources closes the reader on every exit, the IOException path included.
            try (BufferedReader br = new BufferedReader(new FileReader(existOnDisk))) {
                String line;

                while ((line = br.readLine()) != null) {
                    // readLine strips line breaks and they are not added back, so a file with the
                    // lines ab and cd yields abcd.
                    text.append(line);
                }
            } catch (IOException e) {
                return null;
            }
            path = text.toString();
        }
        return path;
    }

    /**
     * Try to merge not synchronized tasks with new versions of this tasks from master
     */
    private static void mergeTasks(TaskListContext taskListContext) {

        //the last matching not synchronized context wins
        List<TaskListContext> allPreviouslyNotSynchronizedContexts = loadNotSynchronizedTrips();
        // Stays null when the trip has no pending stored version; the server data is then taken
        // unchanged.
        TaskListContext previousNotSynchronizedContext = null;
        for (TaskListContext taskListCtx : allPreviouslyNotSynchronizedContexts) {
            if (taskListCtx.getSynchId() == taskListContext.getSynchId()) {
                previousNotSynchronizedContext = taskListCtx;
            }
        }
        if (previousNotSynchronizedContext != null) {
            boolean tripNotSynchronized = false;
            for (DetailedTripTask oldTripTask : previousNotSynchronizedContext.getTasks()) {
                // Only tasks still pending locally are carried over; tasks the device had already
                // synced keep the server values.
                if (oldTripTask.getSynchState() == SyncStatus.NOT_SYNCHRONIZED) {
                    // Old and new tasks are paired by synch id; a pending local task that the
                    // server no longer sends is only logged, and its edits are not carried into
                    // the new version.
                    DetailedTripTask newTripTask = taskListContext.getTaskById(oldTripTask.getSynchId());
                    if (newTripTask != null) {

                        //copy old values into new.
                        newTripTask.setStatus(oldTripTask.getStatus());
                        // Together with the status above, the completion time and the
                        // tablet-editable params are the only fields taken from the local copy;
                        // all other fields keep the server values.
                        newTripTask.setTimeCompleted(oldTripTask.getTimeCompleted());

                        newTripTask.setParamsTabletEditable(oldTripTask.getParamsTabletEditable());

                        // The merged task is pending again, so the local edit still counts as
                        // unsent; the trip flag follows once the loop ends.
                        newTripTask.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
                        tripNotSynchronized = true;
                        Log.i(TAG, "tasks merged: ");
                        Log.i(TAG, "new task: " + newTripTask);
                        Log.i(TAG, "old task: " + oldTripTask);
                    } else {
                        Log.i(TAG, "expected task merge not found " + oldTripTask.getSynchId());
                    }
                }
            }

            if (tripNotSynchronized) {
                //mark context as not synch if needed
                taskListContext.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
            }
        }

    }

    /**
     * Saves the orders of the trip tasks, then replaces previous trip versions with the trip and its tasks
     */
    private static boolean saveTripOrders(TaskListContext taskListContext) {
        // Keyed by order synch id, so an order referenced by several stops is written once; for a
        // repeated key the order object of the last stop is kept.
        Map<Long, OrderRoute> orders = new HashMap<>();
        //gather all needed orders
        for (DetailedTripTask task : taskListContext.getTasks()) {
            if (task instanceof RouteStop) {
                OrderRoute order = ((RouteStop) task).getOrder();
                orders.put(order.getSynchId(), order);
            }
        }

        // Orders are stored first; previous trip rows are deleted only after every order write
        // succeeded.
        boolean success = synchronizeOrders(new ArrayList<>(orders.values()));
        if (success) {
            // Every stored trip returned for this synch id is deleted, and a null result is
            // treated as none.
            List<Trip> previousTrips = OrderTripStore.getTripsBySynchId(taskListContext.getSynchId());
            if (previousTrips != null) {
                for (Trip trip : previousTrips) {
                    //delete previous version of the trip
                    OrderTripStore.deleteTrip(trip);
                }
            }
        }
        // The trip and its tasks are inserted only after every order is stored. Otherwise this
        // returns false without inserting the trip and keeps the previous trip versions.
        return success ? OrderTripStore.insertTrip(taskListContext, taskListContext.getTasks()) : false;
    }


    /**
     * Loads the active trip with all its tasks
     */
    synchronized public static TaskListContext loadActiveTrip() {
        // Returns null when there is no active trip, since loadTrip accepts null and returns null;
        // the timing and trip hash are only logged.
        long time = SystemClock.elapsedRealtime();
        Trip activeTrip = OrderTripStore.findActiveTrip();
        TaskListContext taskListContext = loadTrip(activeTrip);
        Log.d(TAG, "Active trip '" + (activeTrip != null ? activeTrip.getTripHash() : null) + "' load took: " + (SystemClock.elapsedRealtime() - time));
        return taskListContext;
    }

    /**
     * Load not yet synchronized trips
     */
    synchronized public static List<TaskListContext> loadNotSynchronizedTrips() {
        // Trips that fail to load are left out, so the list can be shorter than the stored set; it
        // is never null, even when the store returns null.
        List<TaskListContext> contextList = new ArrayList<>();

        List<Trip> activeTrips = OrderTripStore.getUnsynchedTrips();
        if (activeTrips != null) {
            for (Trip trip : activeTrips) {
                TaskListContext taskListContext = loadTrip(trip);
                if (taskListContext != null) {
                    contextList.add(taskListContext);
                }
            }
        } else {
            Log.e(TAG, "not expected, not synchronized trips is null...");
        }

        return contextList;
    }

    /**
     * Rebuilds a trip from stored rows: order tasks become RouteStop objects pointing at one stop
     * of their order, all others plain DetailedTripTask. Returns null for a null trip or a null
     * task list, and also when any exception occurs, which is logged to the audit log.
     */
    public static TaskListContext loadTrip(Trip trip) {
        if (trip != null) {
            try {
                List<TripTask> tripTasks = OrderTripStore.getTasksByTripId(trip.getId());
                if (tripTasks != null) {
                    // Order ids are collected first so that all orders load with a single call to
                    // loadOrdersByIds instead of one lookup per task.
                    List<Long> allOrderIds = new ArrayList<>();
                    for (TripTask t : tripTasks) {
                        if (t.getOrderId() != null) {
                            allOrderIds.add(t.getOrderId());
                        }
                    }

                    //preload order routes indexed by order synch id
                    Map<Long, OrderRoute> orders = loadOrdersByIds(allOrderIds);

                    //build list of detailed tasks
                    List<DetailedTripTask> detailedTasks = new ArrayList<>();
                    for (TripTask tripTask : tripTasks) {
                        DetailedTripTask detailedTask;
                        if (tripTask.getType() == TaskType.PLANNED_WITH_ORDER) {

                            // The task's order id serves both as the query key and as the map key,
                            // and both are synch ids in loadOrdersByIds.
                            OrderRoute orderRoute = orders.get(tripTask.getOrderId());
                            if (orderRoute != null) {

                                int orderPtIndex = findOrderPointIndex(orderRoute, tripTask.getOrderPtId());
                                if (orderPtIndex == -1) {
                                    //order point with this id is not found
                                    Log.e(TAG, "Invalid order pt task index: " + tripTask.getId());
                                    // A task whose order or stop cannot be found is skipped with a
                                    // log entry, so the rebuilt trip can hold fewer tasks than are
                                    // stored.
                                    continue;
                                }

                                // The stop is referenced by its position in the order's stop list,
                                // as found by findOrderPointIndex.
                                detailedTask = new RouteStop(tripTask, orderRoute, orderPtIndex);
                            } else {
                                Log.e(TAG, "expected order is null: " + tripTask.getOrderId());
                                continue;
                            }
                        } else {
                            detailedTask = new DetailedTripTask(tripTask);
                        }

                        detailedTasks.add(detailedTask);
                    }

                    return new TaskListContext(trip, detailedTasks);
                }
            } catch (Exception e) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRIP, "loadTrip", "unknown error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Linear search that returns the zero-based position of the stop with the given synch id, or
     * -1. Example: stops with synch ids 5, 9 and 12 give 1 for orderPtId 9 and -1 for orderPtId 4.
     */
    private static int findOrderPointIndex(OrderRoute orderRoute, long orderPtId) {
        int i = 0;
        for (DeliveryStop orderPt : orderRoute.getStops()) {
            if (orderPt.getSynchId() == orderPtId) {
                // found
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Builds full order routes for the given synch ids with six batch calls instead of per-order
     * lookups: orders, then their stops by order db id, then metas for orders and stops by source
     * id, then attributes by meta id. The result is keyed by synch id, while the maps in between
     * use db ids.
     */
    public static Map<Long, OrderRoute> loadOrdersByIds(List<Long> allOrderSynchIds) {

        List<Order> orders = new ArrayList<>(OrderTripStore.getOrdersBySynchIds(allOrderSynchIds).values());

        //get order points entities first
        List<Long> allOrderIds = new ArrayList<>();
        List<Long> allOrderPtIds = new ArrayList<>();
        List<Long> allOrderPtMetaIds = new ArrayList<>();
        List<Long> allOrderMetaIds = new ArrayList<>();

        for (Order order : orders) {
            allOrderIds.add(order.getId());
        }

        Map<Long, ArrayList<OrderPojo>> orderPtMap = OrderTripStore.getOrderPtsByOrderIds(allOrderIds);
        for (ArrayList<OrderPojo> orderPoints : orderPtMap.values()) {
            for (OrderPojo orderPoint : orderPoints) {
                allOrderPtIds.add(orderPoint.getId());
            }
        }

        //get all order ptmeta-s
        Map<Long, ItemBase> allOrderMetas = AttributeDao.getMetasBySourceIds(allOrderIds, ReportType.ORDER);
        Map<Long, ItemBase> allOrderPtMetas = AttributeDao.getMetasBySourceIds(allOrderPtIds, ReportType.ORDER_PT);

        for (ItemBase orderMeta : allOrderMetas.values()) {
            allOrderMetaIds.add(orderMeta.getId());
        }
        for (ItemBase orderPtMeta : allOrderPtMetas.values()) {
            allOrderPtMetaIds.add(orderPtMeta.getId());
        }

        //get all order ptattributes
        Map<Long, ArrayList<Attribute>> allOrderAttributes = AttributeDao.getAttributesByMetaIds(allOrderMetaIds);
        Map<Long, ArrayList<Attribute>> allOrderPtAttributes = AttributeDao.getAttributesByMetaIds(allOrderPtMetaIds);

        Map<Long, OrderRoute> detailedOrders = new HashMap<>();
        for (Order order : orders) {
            //get order point for order
            List<OrderPojo> orderPoints = orderPtMap.get(order.getId());
            // An order whose stops are not found is left out of the result, which makes loadTrip
            // skip the tasks that use it.
            if (orderPoints == null) {
                Log.w(TAG, "Order pts not exists, ignoring..." + order.getId());
                continue;
            }

            //fill order details
            ItemBase orderEntityMeta = allOrderMetas.get(order.getId());
            List<Attribute> orderEntityAttributes;
            ItemGroup<Attribute> orderParameters = null;
            // With no meta, orderParameters stays null, while a meta without attributes gets an
            // empty group.
            if (orderEntityMeta != null) {
                orderEntityAttributes = allOrderAttributes.get(orderEntityMeta.getId());
                if (orderEntityAttributes != null && !orderEntityAttributes.isEmpty()) {
                    orderParameters = new ItemGroup<>(orderEntityMeta, orderEntityAttributes);
                } else {
                    orderParameters = new ItemGroup<>(orderEntityMeta, new ArrayList<Attribute>());
                }
            }


            List<DeliveryStop> deliveryStops = new ArrayList<>();
            for (OrderPojo orderPt : orderPoints) {
                ItemBase orderPtEntityMeta = allOrderPtMetas.get(orderPt.getId());
                List<Attribute> orderPointEntityAttributes;
                Client orderPointClient = null;
                ItemGroup<Attribute> orderPointParameters = null;
                // Stops are handled more strictly: a stop meta without attributes drops the stop
                // entirely, while a stop with no meta is kept with null parameters and no client.
                if (orderPtEntityMeta != null) {
                    orderPointEntityAttributes = allOrderPtAttributes.get(orderPtEntityMeta.getId());
                    if (orderPointEntityAttributes != null && !orderPointEntityAttributes.isEmpty()) {
                        orderPointParameters = new ItemGroup<>(orderPtEntityMeta, orderPointEntityAttributes);

                        // A client is built only for stops that have a client id and at least one
                        // attribute, and it is built from those attributes.
                        if (orderPt.getClientId() != null) {
                            orderPointClient = LocationHelper.buildLocation(orderPointParameters);
                        }
                    } else {
                        Log.w(TAG, "Order pt entity attribs not exists, ignoring..." + orderPtEntityMeta.getId());
                        continue;
                    }
                }
                deliveryStops.add(new DeliveryStop(orderPt, orderPointClient, orderPointParameters));
            }


            //constructed order bound to its points
            OrderRoute detailedOrder = new OrderRoute(order, deliveryStops, orderParameters);
            // Keyed by the route's synch id; if two stored orders share a synch id, the later one
            // in the list replaces the earlier.
            detailedOrders.put(detailedOrder.getSynchId(), detailedOrder);
        }

        //returns orders indexed by synch id
        return detailedOrders;
    }

    /**
     * Alias of saveOrderWithImages, with the same effects on sync flags, image files and the
     * upload queue.
     */
    public static OrderRoute saveOrder(OrderRoute order){
        return saveOrderWithImages(order);
    }

    /**
     * Stores local edits to an order route: the order and every stop are flagged NOT_SYNCHRONIZED,
     * edited image and signature attributes have their temporary files copied to order storage and
     * queued for upload, and the order, stops, metas and pending attributes are written in one
     * transaction. Database errors are only logged; a normal return gives back the order passed
     * in.
     */
    public static OrderRoute saveOrderWithImages(OrderRoute order) {
        long startTime = SystemClock.elapsedRealtime();
        List<Order> orders = new ArrayList<>();
        List<DeliveryStop> deliveryStops = new ArrayList<>();
        List<ItemGroup<Attribute>> metaDatas = new ArrayList<>();
        List<Attribute> allAttributes = new ArrayList<>();

        order.setSynchState(SyncStatus.NOT_SYNCHRONIZED);
        //root order persist
        orders.add(order);
        // The metas of the order and of every stop are always written, while the attributes are
        // trimmed below to the pending ones.
        metaDatas.add(order.getAttributes());
        allAttributes.addAll(order.getAttributes().getItems());

        for (DeliveryStop rp : order.getStops()) {
            rp.setState(SyncStatus.NOT_SYNCHRONIZED);
            deliveryStops.add(rp);
            metaDatas.add(rp.getParams());
            allAttributes.addAll(rp.getParams().getItems());
        }
        //skip other attributes that are not in pending state
        Iterator<Attribute> attrIter = allAttributes.iterator();
        // Only attributes in OUT_OF_SYNCH state remain, so the image handling and the attribute
        // update act on locally edited values only.
        while (attrIter.hasNext()) {
            Attribute attr = attrIter.next();
            if (attr.getStatus() != msc.loctracker.json.SyncStatus.OUT_OF_SYNCH) {
                attrIter.remove();
            }
        }

        //move edited image attributes from temporary files to order images and queue their uploads
        long timestamp = ApplicationContextHandler.getServerTime();
        // imageCntr grows for every pending attribute, not only for images, so the number in a
        // file name is the attribute's position in the filtered list.
        int imageCntr = 0;
        for (Attribute attribute : allAttributes) {
            if (attribute.getType() == AttributeType.IMAGE || attribute.getType() == AttributeType.SIGNATURE) {
                // An empty attribute gives null; a value containing "_tmp_" marks an image still
                // in the temporary folder, and any other value is left as it is.
                String val = attribute.isEmpty() ? null : attribute.getData().toString();
                if (val != null && val.indexOf("_tmp_") != -1) {
                    // Example: order synch id 42 at position 3 gives ORDER_42_3_ followed by 16
                    // random characters and .jpg; the thumbnail name is derived from it by
                    // withThumbSuffix.
                    String filename = "ORDER_" + order.getSynchId() + "_" + imageCntr + "_" + CreateFieldReportActivity.randomString(16) + ".jpg";
                    String thumbFileName = ImageUtils.withThumbSuffix(filename);
                    File tmp_image = new File(ImageUtils.tmpOrderPath(attribute.getImageValue()));
                    File tmp_image_thumb = new File(ImageUtils.tmpOrderPath(ImageUtils.withThumbSuffix(attribute.getImageValue())));
                    // The full image is copied first, and the thumbnail is copied only after that
                    // copy succeeds.
                    boolean success = FileUtils.copyFile(tmp_image.getAbsolutePath(), ImageUtils.orderPath(filename));
                    Log.i(TAG, "Store image from: " + tmp_image.getAbsolutePath());
                    Log.i(TAG, "Store image to: " + ImageUtils.orderPath(filename));

                    if (success) {
                        //copy thumbnail as well
                        FileUtils.copyFile(tmp_image_thumb.getAbsolutePath(), ImageUtils.orderPath(thumbFileName));

                        String uuid = CreateFieldReportActivity.getRandomHexId();
                        String uuidThumb = CreateFieldReportActivity.getRandomHexId();
                        // The image and its thumbnail each get their own upload row with a fresh
                        // random hex id, both NEW and dated at server time.
                        long dbId = UploadItemDao.insertUpload(new UploadItem(0, uuid, filename, ImageUtils.orderPath(filename), UploadState.NEW, new Date(timestamp), new Date(timestamp)));
                        long dbIdThumb = UploadItemDao.insertUpload(new UploadItem(0, uuidThumb, thumbFileName, ImageUtils.orderPath(thumbFileName), UploadState.NEW, new Date(timestamp), new Date(timestamp)));

                        // If either insert returns -1, the attribute keeps its temporary value and
                        // gets no upload ids.
                        if (dbId == -1 || dbIdThumb == -1) {
                            Log.e(TAG, "image file table insert failed: " + uuid + " " + uuidThumb + " " + dbId + " " + dbIdThumb);
                        } else {
                            // On success the value becomes the stored file name, and the system
                            // params record both upload ids and the byte sizes of the temporary
                            // image and thumbnail.
                            attribute.setData(filename);
                            attribute.getSystemParams().put("md_fid", uuid);
                            attribute.getSystemParams().put("md_ftid", uuidThumb);
                            attribute.getSystemParams().put("md_is", tmp_image.length());

                            attribute.getSystemParams().put("md_its", tmp_image_thumb.length());
                        }
                    } else {
                        //clear attribute value!
                        Log.e(TAG, "Order image compress to storage failed: " + filename);
                        // A failed copy clears the value, so the order is saved without that image
                        // instead of with a temporary path.
                        attribute.setData(null);
                    }
                    // The attribute stays OUT_OF_SYNCH in every branch, so it stays among the
                    // pending attributes written below.
                    attribute.setStatus(msc.loctracker.json.SyncStatus.OUT_OF_SYNCH);
                } else {
                    if (val == null) {
                        // A cleared image also sets its four system param entries to null, so no
                        // upload ids or sizes from an earlier file remain.
                        attribute.getSystemParams().getParams().replace("md_fid", null);
                        attribute.getSystemParams().getParams().replace("md_ftid", null);
                        attribute.getSystemParams().getParams().replace("md_is", null);
                        attribute.getSystemParams().getParams().replace("md_its", null);
                    }
                }
            }
            imageCntr++;
        }


        //persist changes
        SQLiteDatabase db = null;
        try {
            // The four writes below share one transaction; if any of them throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the transaction back.
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            OrderTripStore.updateOrders(orders);
            OrderTripStore.updateOrderPts(deliveryStops);
            AttributeDao.updateMetas(metaDatas);
            AttributeDao.updateAttributes(allAttributes);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "DB error", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(TAG, "DB error", e);
                }
            }
            // Resources are closed after the transaction has ended, on success and on failure
            // alike.
            FieldServiceDatabase.closeResources(db, null);
        }

        Log.i(TAG, "Order " + order.getId() + " update took " + (SystemClock.elapsedRealtime() - startTime) + "ms.");
        return order;
    }

    /**
     * Updates existing orders: removes their points, metas and attributes and inserts them again
     *
     * @return true when all data has been written
     */
    public static boolean updateOrdersWithFlush(List<OrderRoute> orders) {

        //map each order synh id with order db primary key
        List<Long> allOrderSynchIds = new ArrayList<>();
        for (OrderRoute order : orders) {
            allOrderSynchIds.add(order.getSynchId());
        }

        //fist based on synch id find PK, to re-reference object structure
        Map<Long, OrderRoute> existingOrders = loadOrdersByIds(allOrderSynchIds);
        for (OrderRoute order : orders) {
            //update other primary keys in orders for this object structure based on previous existing
            OrderRoute existing = existingOrders.get(order.getSynchId());
            // An order with no stored match keeps its current id.
            if (existing != null) {
                order.setId(existing.getId());
            }
        }

        //persist changes
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            //now first delete all order points
            flushOrderDependencies(new ArrayList<>(existingOrders.values()));

            OrderTripStore.updateOrders(orders);
            // The transaction is committed only when every child insert succeeded; otherwise
            // endTransaction also rolls back the deletions.
            success = syncOrdersAndPoints(orders);
            if (!success) {
                Log.e(TAG, "orders update with data flush failed");
            } else {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            success = false;
            Log.e(TAG, "DB transaction error", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ex) {
                    Log.e(TAG, "DB transaction error", ex);
                    // A failing endTransaction also makes the result false, since the commit
                    // cannot be assumed.
                    success = false;
                }
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        return success;
    }

    /**
     * Collects the stops of the given routes, the order and stop metas and all their attributes,
     * then deletes the attributes, metas and stops in that order, each before the rows it points
     * to.
     */
    public static void flushOrderDependencies(List<OrderRoute> existingOrders) {
        //fist delete all related orders and children
        List<DeliveryStop> existingOrderPts = new ArrayList<>();
        List<ItemGroup<Attribute>> existingMetas = new ArrayList<>();
        List<Attribute> existingAttributes = new ArrayList<>();

        for (OrderRoute existing : existingOrders) {
            //list all existing order points
            existingOrderPts.addAll(existing.getStops());
            //list all existing related metadatas
            existingMetas.add(existing.getAttributes());
            for (DeliveryStop existingPt : existingOrderPts) {
                existingMetas.add(existingPt.getParams());
            }
            //list all existing related attributes
            for (ItemGroup<Attribute> meta : existingMetas) {
                existingAttributes.addAll(meta.getItems());
            }
        }

        //now cleanup/flush phase
        OrderTripStore.deleteAttributes(existingAttributes);
        OrderTripStore.deleteAttributeMetas(existingMetas);
        OrderTripStore.deleteOrderPts(existingOrderPts);
    }

    /**
     * Splits incoming routes by whether their synch id is already stored: new ones go to
     * insertOrders, stored ones take the stored db id and go to updateOrdersWithFlush. Example:
     * routes with synch ids 1 and 2, where only 2 is stored, insert 1 and flush-update 2.
     */
    public static boolean synchronizeOrders(List<OrderRoute> orders) {
        long time = SystemClock.elapsedRealtime();
        //get all orders from db for this list based on synch id
        List<Long> allOrderSynchIds = new ArrayList<>();
        for (OrderRoute order : orders) {
            allOrderSynchIds.add(order.getSynchId());
        }
        Map<Long, Order> existingOrders = OrderTripStore.getOrdersBySynchIds(allOrderSynchIds);
        Map<Long, OrderRoute> newOrders = new HashMap<>();
        List<OrderRoute> ordersToUpdate = new ArrayList<>();
        for (OrderRoute order : orders) {
            Order existing = existingOrders.get(order.getSynchId());
            if (existing == null) {
                // The map keyed by synch id drops repeated new orders, keeping the last one.
                newOrders.put(order.getSynchId(), order);
            } else {
                //update other primary keys in orders for this object structure based on previous existing
                order.setId(existing.getId());
                ordersToUpdate.add(order);
            }
        }

        boolean newOrderInserted = insertOrders(new ArrayList<>(newOrders.values()));
        // Both paths run even when the insert fails, each in its own transaction, so one can
        // commit while the other rolls back; the result is true only if both succeeded.
        boolean orderUpdated = updateOrdersWithFlush(ordersToUpdate);
        if (!newOrderInserted) {
            Log.w(TAG, "Orders insert fail");
        }
        if (!orderUpdated) {
            Log.w(TAG, "Orders update with flush fail");
        }
        Log.i(TAG, "synch orders DB with size: " + orders.size() + " took: " + (SystemClock.elapsedRealtime() - time));
        return newOrderInserted && orderUpdated;
    }

    /**
     * Inserts the points, metas and attributes of the orders, attributes marked as synchronized
     */
    private static boolean syncOrdersAndPoints(List<OrderRoute> orders) {
        //bind order points to their orders
        List<DeliveryStop> orderPoints = new ArrayList<>();

        // Each order's db id must already be set, as updateOrdersWithFlush does before calling;
        // every stop is bound to that id.
        for (OrderRoute order : orders) {
            for (DeliveryStop orderPt : order.getStops()) {
                orderPt.setOrderId(order.getId());
                orderPoints.add(orderPt);
            }
        }

        boolean success = false;
        // Each step runs only if the previous insert returned true; the first false leaves success
        // false, and the caller then rolls back.
        if (OrderTripStore.insertOrderPts(orderPoints)) {

            //now as order points have been inserted, bind metas to their sources
            List<ItemGroup<Attribute>> metaDatas = new ArrayList<>();

            for (OrderRoute order : orders) {
                ItemGroup<Attribute> orderMeta = order.getAttributes();
                orderMeta.setSourceId(order.getId());
                orderMeta.setSourceType(ReportType.ORDER);
                metaDatas.add(orderMeta);
            }
            for (DeliveryStop orderPt : orderPoints) {
                ItemGroup<Attribute> orderPtEntity = orderPt.getParams();
                // Stop ids are read after insertOrderPts returns and are used as the source id of
                // each stop's meta.
                orderPtEntity.setSourceId(orderPt.getId());
                orderPtEntity.setSourceType(ReportType.ORDER_PT);
                metaDatas.add(orderPtEntity);
            }

            if (AttributeDao.insertMetas(metaDatas)) {

                List<Attribute> allAttributes = new ArrayList<>();
                for (ItemGroup<Attribute> meta : metaDatas) {
                    for (Attribute attr : meta.getItems()) {
                        // Attributes are linked to the id of their meta and, unlike in
                        // insertOrders, are marked SYNCHRONIZED as they are written.
                        attr.setMetaDataId(meta.getId());
                        attr.setStatus(msc.loctracker.json.SyncStatus.SYNCHRONIZED);
                        allAttributes.add(attr);
                    }
                }
                if (AttributeDao.insertAttributes(allAttributes)) {
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Inserts new orders with their points, metas and attributes in a single transaction
     */
    private static boolean insertOrders(List<OrderRoute> orders) {
        long startTime = SystemClock.elapsedRealtime();
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();

            // Same chain as syncOrdersAndPoints, but it starts with the order rows and runs in its
            // own transaction; the attributes keep whatever status they carry.
            if (OrderTripStore.insertOrders(orders)) {

                //bind order points to their orders
                List<DeliveryStop> orderPoints = new ArrayList<>();

                for (OrderRoute order : orders) {
                    for (DeliveryStop orderPt : order.getStops()) {
                        // Order ids are read after insertOrders returns, so each stop refers to
                        // its newly inserted order.
                        orderPt.setOrderId(order.getId());
                        orderPoints.add(orderPt);
                    }
                }

                if (OrderTripStore.insertOrderPts(orderPoints)) {

                    //now as order points have been inserted, bind metas to their sources
                    List<ItemGroup<Attribute>> metaDatas = new ArrayList<>();

                    for (OrderRoute order : orders) {
                        ItemGroup<Attribute> orderMeta = order.getAttributes();
                        orderMeta.setSourceId(order.getId());
                        orderMeta.setSourceType(ReportType.ORDER);
                        metaDatas.add(orderMeta);
                    }
                    for (DeliveryStop orderPt : orderPoints) {
                        ItemGroup<Attribute> orderPtEntity = orderPt.getParams();
                        orderPtEntity.setSourceId(orderPt.getId());
                        orderPtEntity.setSourceType(ReportType.ORDER_PT);
                        metaDatas.add(orderPtEntity);
                    }

                    if (AttributeDao.insertMetas(metaDatas)) {

                        List<Attribute> allAttributes = new ArrayList<>();
                        for (ItemGroup<Attribute> meta : metaDatas) {
                            for (Attribute attr : meta.getItems()) {
                                attr.setMetaDataId(meta.getId());
                                allAttributes.add(attr);
                            }
                        }
                        if (AttributeDao.insertAttributes(allAttributes)) {
                            success = true;
                        }
                    }
                }
            }

            // The transaction is committed only when all four inserts succeeded; otherwise
            // endTransaction rolls back the rows written so far.
            if (success) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            success = false;
            Log.e(TAG, "DB transaction error", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    Log.e(TAG, "DB transaction error", e);
                }
            }
            FieldServiceDatabase.closeResources(db, null);
        }
        Log.i(TAG, "Orders insert size " + orders.size() + " took: " + (SystemClock.elapsedRealtime() - startTime) + "ms.");
        return success;
    }

}
