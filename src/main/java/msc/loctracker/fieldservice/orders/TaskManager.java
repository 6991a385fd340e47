/*
 * Process-wide singleton that holds the active trip and moves its tasks between pending,
 * in-progress and completed. reloadTrip and refresh load the trip from TripOrderSync; until then
 * hasTrip is false and lookups return null or empty lists. Each status change first finds the
 * task. For PLANNED_WITH_ORDER tasks it then updates the linked stop and order and saves the
 * order. Finally it sets the task status and persists it through TripOrderSync.updateTask.
 * Starting and completing a task also write asynchronous audit entries, and markSeen stamps the
 * trip and sends a local trip-update broadcast.
 */
package msc.loctracker.fieldservice.orders;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONObject;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.TaskDocument;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.TaskStatus2;
import msc.loctracker.config.TaskStatusUpdater;
import msc.loctracker.config.TaskType;
import msc.loctracker.config.Trip;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.OrdersFragment;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.JsonConverter;

public class TaskManager {

    /**
     * Null until reloadTrip runs. Every task lookup and status change reads it.
     */
    private TaskListContext trip = null;
    private static TaskManager instance;

    private TaskManager() {

    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized TaskManager getInstance() {
        if (instance == null)
            instance = new TaskManager();

        return instance;
    }

    public void reloadTrip() {
        trip = TripOrderSync.loadActiveTrip();
    }

    public DetailedTripTask getCurrentTask() {
        return hasTrip() ? trip.getInProgressTask() : null;
    }

    public List<DetailedTripTask> getUpcomingTasks() {
        return hasTrip() ? trip.getPendingTasks() : new ArrayList<DetailedTripTask>();
    }

    /**
     * Returns the trip's completed tasks, or a new empty list when there is no trip.
     */
    public List<DetailedTripTask> getTaskList() {
        return hasTrip() ? trip.getCompletedTasks() : new ArrayList<DetailedTripTask>();
    }

    public void refresh() {
        reloadTrip();
    }

    /**
     * Completes the task first, then startNextTask starts the in-progress task if there is one,
     * otherwise the first pending task.
     */
    public void completeAndAdvance(long synchId)
    {
        markCompleted(synchId);
        startNextTask();
    }

    /**
     * Finds the task by its local id. The cast below relies on every PLANNED_WITH_ORDER task being
     * a RouteStop.
     */
    public void markPending(long synchId) {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop) task;
            TaskStatusUpdater.markPending(stop.getStop(), stop.getOrder());
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        task.setStatus(TaskStatus2.PENDING);
        TripOrderSync.updateTask(trip, task);
    }

    /**
     * Moves every in-progress task back to pending before starting the given one. Unlike the other
     * methods, it dereferences trip directly, so a trip must already be loaded.
     */
    public void resetAndStart(long synchId) {
        for (DetailedTripTask prevTask : trip.getInProgressTasks()) {
            markPending(prevTask.getId());
        }
        startTask(synchId);
    }

    /**
     * Restarts a task that is already in progress, which logs the start again. Otherwise it starts
     * the first pending task. It does nothing when neither exists.
     */
    public void startNextTask()
    {
        DetailedTripTask inProgress = getCurrentTask();
        if (inProgress == null) {
            List<DetailedTripTask> pendingTasks = getUpcomingTasks();
            if (!pendingTasks.isEmpty())
                inProgress = pendingTasks.get(0);
        }
        if (inProgress == null)
            return;

        startTask(inProgress.getId());
    }

    public void markCompleted(long synchId)
    {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop)task;
            TaskStatusUpdater.markVisited(stop.getStop(), stop.getOrder());
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        task.setStatus(TaskStatus2.COMPLETED);
        // The completion time comes from the server clock held by ApplicationContextHandler, not
        // from the device clock.
        task.setTimeCompleted(new Date(ApplicationContextHandler.getServerTime()));
        TripOrderSync.updateTask(trip, task);

        // The audit entry carries the task as JSON and the server timestamp, and it is sent
        // asynchronously.
        JSONObject details = new JSONObject();
        details.put("task", JsonConverter.taskToJson(task));
        details.put("timeStamp", ApplicationContextHandler.getServerTime());
        AuditLogger.logUserActionAsync(
                AuditLogger.EventCategory.TASK,
                "markAsCompleted",
                details
        );
    }

    /**
     * Follows the same path as markCompleted, but the stop is marked rejected and no audit entry
     * is written. The task still ends as COMPLETED.
     */
    public void completeQuietly(long synchId)
    {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop)task;
            TaskStatusUpdater.markRejected(stop.getStop(), stop.getOrder());
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        task.setStatus(TaskStatus2.COMPLETED);
        task.setTimeCompleted(new Date(ApplicationContextHandler.getServerTime()));
        TripOrderSync.updateTask(trip, task);
    }

    /**
     * Only flags a problem on the stop and saves the order. The task status is unchanged but the
     * task is still persisted.
     */
    public void suspendTask(long synchId)
    {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop) task;
            stop.getStop().markProblem();
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        TripOrderSync.updateTask(trip, task);
    }

    /**
     * Clears the stop's problem flag and persists the task, again without changing its status.
     */
    public void resumeTask(long synchId)
    {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop)task;
            stop.getStop().clearProblem();
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        TripOrderSync.updateTask(trip, task);
    }


    /**
     * Compares getSynchId, whereas getTaskById compares getId.
     */
    public boolean isCurrentTask(long synchId)
    {
        DetailedTripTask current = getCurrentTask();
        return current != null && current.getSynchId() == synchId;
    }

    /**
     * Reached only through startNextTask and resetAndStart. It sets IN_PROGRESS_NOW, persists the
     * task and logs "markAsInProgressNow".
     */
    private void startTask(long synchId)
    {
        DetailedTripTask task = getTaskById(synchId);
        if (task == null)
            return;

        if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
            RouteStop stop = (RouteStop)task;
            TaskStatusUpdater.markInProgress(
                stop.getStop(),
                stop.getOrder()
            );
            TripOrderSync.saveOrderWithImages(stop.getOrder());
        }

        task.setStatus(TaskStatus2.IN_PROGRESS_NOW);
        TripOrderSync.updateTask(trip, task);

        JSONObject details = new JSONObject();
        details.put("task", JsonConverter.taskToJson(task));
        details.put("timeStamp", ApplicationContextHandler.getServerTime());
        AuditLogger.logUserActionAsync(
                AuditLogger.EventCategory.TASK,
                "markAsInProgressNow",
                details
        );
    }

    public void saveTrip()
    {
        // The cast requires the loaded TaskListContext to be a Trip.
        if (trip != null) TripOrderSync.updateTrip((Trip) trip);
    }

    /**
     * Linear search by local id that returns the first match. It returns null when there is no
     * trip or no task matches.
     */
    public DetailedTripTask getTaskById(long id)
    {
        if (hasTrip())
            for(DetailedTripTask task: trip.getTasks())
                if(task.getId() == id)
                    return task;

        return null;
    }

    /**
     * Same search, but matched on the server synch id. DriverAttachmentsFragment uses it to
     * resolve the intent extra.
     */
    public DetailedTripTask getTaskByServerId(long id)
    {
        if (hasTrip())
            for(DetailedTripTask task: trip.getTasks())
                if(task.getSynchId() == id)
                    return task;

        return null;
    }

    /**
     * Returns the first task that owns a driver document with this UUID. It returns null for a
     * null UUID, when there is no trip or when nothing matches.
     */
    public DetailedTripTask findTaskByAttachment(String attachmentUuid) {
        if (!hasTrip() || attachmentUuid == null)
            return null;

        for (DetailedTripTask task : trip.getTasks()){
            if (task.getDriverFieldReports() != null) {
                for (TaskDocument document : task.getDriverFieldReports()) {
                    if (document.getUuid() != null &&
                        document.getUuid().equals(attachmentUuid)
                    ) {
                        return task;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasTrip()
    {
        return trip != null;
    }

    public TaskListContext getTrip() {
        return trip;
    }

    public void markSeenByDriver(String source) {
         markSeen(source, true);
    }

    /**
     * force is taken from OrdersFragment.isUserVisible, so the trip is stamped only while that
     * flag is true.
     */
    public void markSeenWithDefault(String source) {
        markSeen(source, OrdersFragment.isUserVisible);
    }

    // marks the trip as seen only once, and only when force is set
    private void markSeen(String source, boolean force) {
        if (trip != null && trip.getSeenByDriver() == null) {
            if (force) {
                // The seen time is read back from the trip after being set and saved, so the audit
                // entry carries the stored server time along with the trip JSON and version.
                trip.setSeenByDriver(ApplicationContextHandler.getServerTime());
                saveTrip();

                JSONObject details = new JSONObject();
                details.put("source", source);
                details.put("seenTimeStamp", trip.getSeenByDriver());
                details.put("trip", JsonConverter.tasksToJson(trip));
                details.put("tripVersion", trip.getTripVersion());
                AuditLogger.logUserActionAsync(
                        AuditLogger.EventCategory.TRIP,
                        "markAsSeenByDriver",
                        details
                );

                // A local broadcast with action data.transport.push.updates.trip tells receivers
                // in this app process that the trip changed.
                Intent updateEvent = new Intent();
                updateEvent.putExtra("source", "mark trip as seen");
                updateEvent.setAction("data.transport.push.updates.trip");
                android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance())
                        .sendBroadcast(updateEvent);
            }
        }
    }
}
