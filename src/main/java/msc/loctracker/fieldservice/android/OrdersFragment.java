/*
 * Shows the driver's trip as three lists: the current task, the upcoming tasks and the completed
 * tasks. Taps on a row become status changes, detail screens, notes, reports or navigation.
 * TaskListLoader rebuilds the lists off the main thread, and TaskListAdapter reads them by type 0,
 * 1 or 2. Navigation is a small state machine kept in static fields, chiefly sygicPlanStage, so it
 * survives re-creation of the fragment and restoreSygicState resumes it in onResume. Local
 * broadcasts, GPS fixes and Handler timeouts drive that machine, and each path ends in
 * startSygicPlan or in the offline plan dialog.
 */
package msc.loctracker.fieldservice.android;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

import app.geo.GeoPoint;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.JsonConverter;
import msc.loctracker.fieldservice.android.utils.SanitizingInputFilter;
import msc.loctracker.fieldservice.android.utils.SeparatorFilter;
import msc.loctracker.fieldservice.android.utils.SeparatorTextWatcher;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.orders.Itinerary;
import msc.loctracker.fieldservice.orders.OrderItemViews;
import msc.loctracker.fieldservice.orders.RequestThrottle;
import msc.loctracker.fieldservice.orders.RouteCalculation;
import msc.loctracker.fieldservice.orders.RouteDistanceResult;
import msc.loctracker.fieldservice.orders.RouteLocation;
import msc.loctracker.fieldservice.orders.SygicNavigator;
import msc.loctracker.fieldservice.orders.TaskListUtils;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.orders.TripOrderSync;
import msc.loctracker.json.JsonParams;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.MapsType;
import msc.loctracker.config.MenuItemList;
import msc.loctracker.config.PlannedTaskTagAction;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.TruckRestrictions;
import msc.loctracker.model.ReportType;
import app.remote.client.RemoteApi;

/**
 * Displays the user's current order in progress, the remaining incomplete orders and the completed orders
 */
public class OrdersFragment extends Fragment {
    private static final String TAG = "msc.loctracker.fieldservice.android.n";

    /**
     * Set in onAttach and cleared in onDetach. The interface declares no methods, so holding it
     * only forces the host activity to implement it.
     */
    private OnFragmentInteractionListener listener;

    // list view for current order
    private ListView inProgressNowList;
    /**
     * Adapter type 0 reads inProgressNowTasks, which holds no task or just the manager's current
     * one.
     */
    private TaskListAdapter inProgressNowAdapter;

    // list view for remaining orders
    private ListView inProgressList;
    /**
     * Adapter type 1 reads inProgressTasks, the manager's upcoming tasks.
     */
    private TaskListAdapter inProgressAdapter;

    // list view for completed orders
    private ListView completedList;
    /**
     * Adapter type 2 reads completedTasks, which TaskListLoader sorts by descending id.
     */
    private TaskListAdapter completedAdapter;

    // empty views for list views
    private TextView inProgressNowEmptyView;
    private TextView inProgressEmptyView;
    private TextView completedEmptyView;

    /**
     * Shows only the active trip title, as one disabled entry. Both of its selection callbacks do
     * nothing.
     */
    private Spinner intervalSpinner;

    /**
     * May be null if the inflated layout lacks this id, so showTaskLists checks it before changing
     * its visibility.
     */
    private View tripNameView;

    /**
     * The title and its layout form the status banner for the current task's first tag.
     * updateStatusBanner fills it and hides the layout when there is no text.
     */
    private TextView actionTagTitle;
    private LinearLayout actionTagLayout;

    // list of incomplete orders
    private List<DetailedTripTask> inProgressTasks = new ArrayList<>();

    // list with the current order in progress
    private List<DetailedTripTask> inProgressNowTasks = new ArrayList<>();

    // list of completed orders
    private List<DetailedTripTask> completedTasks = new ArrayList<>();

    /**
     * Holds the newest loader. loadTasks cancels it before starting another, so an older, slower
     * load cannot overwrite newer lists.
     */
    private TaskListLoader taskListLoader = null;

    /**
     * Registered only between onStart and onStop, so trip changes reload the lists only while the
     * fragment is started.
     */
    private BroadcastReceiver tripChangeReceiver;

    /**
     * These three receivers are registered in onCreate and unregistered in onDestroy. Plan
     * results, navigator startup and file downloads therefore still arrive while the fragment is
     * stopped.
     */
    private BroadcastReceiver sygicPlanResultReceiver;
    private BroadcastReceiver sygicStartupReceiver;
    private BroadcastReceiver fileStatusReceiver;

    /**
     * Set when a SygicPlanTask begins. Set back to null when the task finishes or is cancelled.
     */
    private static Long sygicStartTime;

    /**
     * Static copy of the last value passed to setUserVisibleHint, so it can be read without a
     * fragment instance.
     */
    public static boolean isUserVisible;

    /**
     * One shared dialog serves every progress message. It is static, so a re-created fragment can
     * dismiss or replace a dialog shown by the previous instance. showProgressDialog always
     * dismisses the old dialog before creating a new one.
     */
    private static ProgressDialog progressDialog;

    /**
     * Navigation stage: 0 is idle, 1 waits for the server plan broadcast, 2 means SygicPlanTask is
     * running, and 3 means a RouteCalculation is gathering a position and path. It is static, so
     * the next fragment instance sees the same stage.
     */
    private static Integer sygicPlanStage = 0;

    /**
     * Start of the background build, on the elapsedRealtime clock, so changes to the wall clock do
     * not affect it.
     */
    private static long sygicStartedAt;

    /**
     * Synch id of the task whose server plan is awaited in stage 1. The result broadcast and
     * restoreSygicState look it up again with getTaskByServerId.
     */
    private static Long remotePlanTaskId;

    /**
     * Static, so runSygicPlan can refuse a second run while one is pending or running, even from a
     * new fragment instance.
     */
    private static SygicPlanTask sygicPlanTask = null;

    /**
     * callback scelaton
     */
    private interface SygicStartCallback {
        /**
         * Invoked once by sygicStartupReceiver, which then clears the stored callback.
         */
        public void onSygicStarted();
    }

    /**
     * The RouteCalculation of stage 3. The result broadcast, GPS fixes, file downloads and the
     * gather timeout all feed it or end it. The broadcast, GPS and download paths first check that
     * it is not finished.
     */
    private static RouteCalculation planLoadHandler;

    /**
     * Each post method removes the pending runnable of its kind before posting a new one, so at
     * most one of each is queued.
     */
    private Runnable remotePlanTimeout = null;
    private Runnable sygicRunTimeout = null;
    private Runnable gatherTimeout = null;
    /**
     * Bound to the looper of the thread that creates the fragment. All three timeout runnables are
     * posted through it.
     */
    private Handler handler = new Handler();
    /**
     * Static, so a startup broadcast received by a newer instance still runs the callback stored
     * by an older one.
     */
    private static OrdersFragment.SygicStartCallback sygicCallback;

    /**
     * Position sent with the most recent server plan request in startNavigation. It is public and
     * static, so code outside the fragment can read it.
     */
    public static GeoPoint pendingLocation;

    /**
     * Non-null only while GPS updates are requested through startLocationUpdates.
     */
    private LocationListener locationListener = null;


    /**
     * Runs one hand-off to the navigator on a background thread. onPreExecute marks stage 2 and
     * shows progress, and buildSygicPlan applies the task's options and opens the route.
     * onPostExecute then reports any error and returns the stage to 0.
     */
    private class SygicPlanTask extends AsyncTask<String, Void, String> {
        private DetailedTripTask task;
        private Itinerary itinerary;
        private RouteLocation routeLocation;
        /**
         * Filled only on the routeLocation branch, so onSygicPlanDone can check whether that route
         * was replanned.
         */
        private RouteDistanceResult distanceResult = null;

        /**
         * routeLocation takes priority over itinerary in buildSygicPlan. When both are null, the
         * task's own planned route is shown.
         */
        SygicPlanTask(DetailedTripTask task, Itinerary itinerary, RouteLocation restrictions) {
            this.task = task;
            this.itinerary = itinerary;
            this.routeLocation = restrictions;
        }


        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before doInBackground starts, so a fragment resumed during
            // the build finds stage 2 and re-shows progress.
            sygicStartTime = SystemClock.elapsedRealtime();
            sygicPlanStage = 2;
            // getResources needs an attached fragment, so the dialog is skipped when the fragment
            // has been detached.
            if (isAdded()) {
                showProgressDialog(getResources().getString(R.string.orders_navigate_processing_sygic), false);
            }
        }


        /**
         * Runs on the background thread and returns the navigator's error text, or null when
         * nothing went wrong. The RequestThrottle calls bracket the navigator work: markStart
         * opens a window that restoreSygicState tests with isExpired, and clearStart closes it at
         * the end.
         */
        protected String buildSygicPlan(String... displayMessage) {
            sygicStartedAt = SystemClock.elapsedRealtime();
            RequestThrottle.markStart();

            String errMsg = null;
            if (task != null) {
                TruckRestrictions sygicOptions = task.getSygicOptions();
                // Options are pushed only when the task carries them and allows overriding. The
                // current navigator settings, the task's vehicle profile and its restrictions are
                // audited first, so the log holds the state before the change.
                if (sygicOptions != null && task.isSygicOptionsOverrideOnTablet()) {
                    SygicNavigator.auditCurrentSygicOptions();

                    String vehicleProfile = task.getVehicleProfileSnapshot() != null ? task.getVehicleProfileSnapshot().toJSONString() : null;
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "AuditTaskVehicleProfile", vehicleProfile);

                    String drivingRestrictions = task.getDrivingRestrictions() != null ? task.getDrivingRestrictions().toJson().toJSONString() : null;
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "AuditTaskWeightRestrictions", drivingRestrictions);

                    // A non-null message means at least one setting will change, so the driver is
                    // notified before applySygicOptions runs.
                    String diffsMessage = SygicNavigator.createChangeableSettingsMessage(sygicOptions, true);
                    if (diffsMessage != null) {
                        SeriousNotifier.getInstance().showSygicSettingsChangedNotification(diffsMessage);
                    }

                    // A null return from applySygicOptions counts as failure. It is only logged,
                    // and the route is still opened below.
                    if (SygicNavigator.applySygicOptions(sygicOptions) == null) {
                        AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "AuditTaskSygicOptsChangeInfo", "sygic settings change failed");
                    }
                } else {
                    String log = "leaving sygic opts not changed optsIsNull=" + (sygicOptions == null)
                            + " SygicOptionsOverrideOnTabletEnabled=" + task.isSygicOptionsOverrideOnTablet();
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "AuditTaskSygicOptsChangeInfo", log);
                }
            } else {
                AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "SygicPlanAsynchTask", "can't change sygic params task is null");
            }

            // The short timer runs only around the navigator call. Afterwards the long timer is
            // triggered and the start mark cleared.
            RequestThrottle.toggleShortTimer(true);
            // A routeLocation comes from a finished RouteCalculation, an itinerary from a server
            // plan broadcast, and with neither the task's planned route is used.
            if (routeLocation != null) {
                RouteDistanceResult result = SygicNavigator.buildNavigationModel(routeLocation, task);
                String source = routeLocation.getSource() != null ? routeLocation.getSource().key : "unknown";
                // The source key falls back to unknown when the location has no source. The result
                // is pushed under the task's synch id before its error is read.
                SygicNavigator.pushNavigationUpdate(task.getSynchId(), result, source);

                distanceResult = result;
                errMsg = result.error;
            } else if (itinerary != null) {
                errMsg = SygicNavigator.showInSygicWithPlan(itinerary, task, null);
            } else {
                errMsg = SygicNavigator.showPlannedRoute(task);
            }

            RequestThrottle.toggleShortTimer(false);
            RequestThrottle.triggerLongTimer();
            RequestThrottle.clearStart();

            return errMsg;
        }

        /**
         * Resets the same state as onSygicPlanDone but reports nothing. AsyncTask never calls
         * onPostExecute for a cancelled task, so this is the only cleanup on that path.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            sygicStartTime = null;
            sygicPlanStage = 0;
            dismissProgressDialog();
        }

        /**
         * Runs on the main thread with the error from buildSygicPlan. It resets the stage first,
         * so new navigation requests are accepted even if a dialog below is still open.
         */
        protected void onSygicPlanDone(String error) {
            sygicStartTime = null;
            sygicPlanStage = 0;
            if (error != null) {
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "SygicPlanAsynchTask", "Sygic navigation open failed: " + error);
                // The task can outlive its activity, so the toast is skipped when there is no
                // activity or it is finishing.
                if (getActivity() != null) {
                    if (!getActivity().isFinishing())
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }

            // replanned is set by buildNavigationModel. When true, the driver sees a notice, and
            // each of its buttons only writes an audit entry.
            if (distanceResult != null && distanceResult.replanned) {
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "showOffPathSeriousLayout",
                        "onPath=" + distanceResult.onPath + " tripEnd=" + distanceResult.offPathOnTripEnd);

                ActionCallback action = new ActionCallback() {
                    @Override
                    public void onCancelAction() {
                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "seriousLayoutCancel", (String) null);
                    }

                    @Override
                    public void onAction() {
                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "seriousLayoutOK", (String) null);
                    }
                };

                // Uses the application context, so the text loads even if the fragment has been
                // detached in the meantime.
                String content = ApplicationContextHandler.getInstance().getString(R.string.navigation_open_dist_error);
                SeriousNotifier.getInstance().showCustomMessage(content, action, null, null);
            }
            // The dialog is dismissed last, through the static field, so it closes even when a
            // newer fragment instance showed it.
            dismissProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            return buildSygicPlan(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onSygicPlanDone(result);
        }
    }


    public OrdersFragment() {
        // required empty constructor
    }

    /**
     * Builds the four receivers once per instance and registers three of them, which stay
     * registered until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tripChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the level extra yields -1 and is ignored. Any level of 0 or
                // above reloads the lists with showLoading set.
                int level = intent.getIntExtra("action.getActiveTrip.changeLevel", -1);
                Log.d(TAG, "GOT trip change broadcast on orders fragment! level=" + level);
                if (level >= 0) {
                    loadTasks(true);
                }
            }
        };

        /**
         * handles remote plan responses from the service, depending on the current plan stage
         */
        sygicPlanResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "remoteSygicPlanResultBroadcastReceiver - received intent");

                // Stage 3: the broadcast carries the position and an optional plan for the running
                // RouteCalculation. Fields that are missing or not parsed stay null and are handed
                // over as null, so the handler decides what a partial answer means.
                if (sygicPlanStage == 3) {
                    String status = intent.getStringExtra("status");
                    String data = intent.getStringExtra("data");

                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRezForJSON", data);

                    GeoPoint position = null;
                    RouteLocation.SnapDetails snapDetails = null;
                    Itinerary itinerary = null;
                    // Only an OK status with data is parsed. For example, data whose ll object has
                    // lat and lng yields a GeoPoint, while a missing lng leaves position null and
                    // logs an error.
                    if (status != null && status.equals("OK") && data != null) {
                        JsonParams params = JsonParams.parse(data);

                        JsonParams locationPart = params.getJsonParamsOr("ll", new JsonParams());
                        Double latitude = locationPart.readDouble("lat");
                        Double longitude = locationPart.readDouble("lng");

                        snapDetails = RouteLocation.SnapDetails.fromJson(params.getParamsOr("sygic", null));
                        itinerary = SygicNavigator.parseTripJson(data);
                        if (latitude == null || longitude == null) {
                            AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "remoteSygicPlanResultBroadcastReceiver", "position not found: " + data);
                        } else {
                            GeoPoint location = new GeoPoint(latitude, longitude);
                            position = location;
                        }
                    }

                    // A missing or finished handler means the attempt already ended, for instance
                    // through the gather timeout, so the late answer is only logged.
                    if (planLoadHandler != null && !planLoadHandler.isFinished()) {
                        planLoadHandler.setPositionWithPlan(position, snapDetails, itinerary);

                    } else {
                        AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "remoteSygicPlanResultBroadcastReceiver", "not expected state, planJSONDataLoadHandler should be available and not finished at this stage?");
                    }
                } else if (sygicPlanStage == 1) {
                    // Stage 1 is the server plan request from startNavigation. The timeout is
                    // cancelled first, so it cannot also show the offline dialog for this attempt.
                    cancelRemotePlanTimeout();
                    sygicPlanStage = 0;
                    dismissProgressDialog();

                    String status = intent.getStringExtra("status");
                    String data = intent.getStringExtra("data");

                    Itinerary itinerary = null;
                    if (status != null && status.equals("OK") && data != null) {
                        itinerary = SygicNavigator.parseTripJson(data);
                    }

                    JSONObject json = new JSONObject();
                    json.put("msgInfo", "got sygic plan");
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", json);

                    // Falls back to -1 when no task id is pending.
                    long taskID = remotePlanTaskId != null ? remotePlanTaskId : -1;
                    DetailedTripTask task = TaskManager.getInstance().getTaskByServerId(taskID);

                    // A parsed itinerary is opened directly. Without one, the driver is asked
                    // whether to use the local plan, unless the task can no longer be found, in
                    // which case the attempt is only logged.
                    if (itinerary != null) {
                        Log.d(TAG, "got sygic plan:");
                        itinerary.logItinerary(TAG);
                        startSygicPlan(task, itinerary, null);
                    } else {
                        Log.d(TAG, "no sygic plan");
                        if (task != null) {
                            showLocalPlanDialog(task);
                            json = new JSONObject();
                            json.put("msgWarn", "showing default sygic plan instead of remote: " + taskID);
                            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", json);
                        } else {
                            json = new JSONObject();
                            json.put("msgWarn", "cannot proceed with unknown task: " + taskID);
                            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", json);
                        }
                    }
                } else {
                    // Any other stage, such as 0 after a timeout has already reset it, makes the
                    // broadcast unexpected, so it is only logged.
                    AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", "broadcast result is not expected: " + sygicPlanStage);
                }
            }
        };

        /**
         * listens for sygic finishing its startup and runs the pending callback
         */
        sygicStartupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cancels the 10 s watchdog, which also resets the RequestThrottle count, and runs
                // the pending callback once. Clearing the callback makes a repeated startup
                // broadcast do nothing.
                cancelSygicRunCallback();
                if (sygicCallback != null) {
                    sygicCallback.onSygicStarted();
                    sygicCallback = null;
                }
            }
        };

        // Hands a downloaded route path to the stage 3 handler when that handler is still running
        // and has not pushed a path yet.
        fileStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String fileSourceId = intent.getStringExtra("FILE_STATUS_BROADCAST_FILE_ID");
                if (fileSourceId != null) {

                    RouteCalculation handler = planLoadHandler;
                    if (handler != null && !handler.isFinished() && !handler.isPathPushed()) {
                        // A download matches when its id equals path: followed by the task's path
                        // key; for example, key abc expects the id path:abc.
                        String srcPathKey = handler.getTask().getGooglePathKey() != null ? "path:" + handler.getTask().getGooglePathKey() : null;
                        if (srcPathKey != null && srcPathKey.equals(fileSourceId)) {
                            DownloadItem item = DownloadItemDao.findDownloadBySourceId(fileSourceId);
                            if (item != null) {
                                Log.i(TAG, "got file download broadcast: " + item.getSourceId() + item.getProgress());

                                // setPath is called for any of the three end states. A failed or
                                // cancelled download also ends the wait, passing whatever
                                // loadPathFromFile returns.
                                if (item.getStatus() == DownloadStatus.COMPLETE || item.getStatus() == DownloadStatus.FAIL || item.getStatus() == DownloadStatus.CANCELED) {
                                    handler.setPath(TripOrderSync.loadPathFromFile(handler.getTask().getGooglePathKey()));
                                }
                            } else {
                                Log.i(TAG, "not expected file download is null " + fileSourceId);
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "Unexpected, download fileSourceId null");
                }
            }
        };

        // Registered through the activity's LocalBroadcastManager. onDestroy unregisters the same
        // three receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sygicPlanResultReceiver, new IntentFilter("remote.sygic.plan.result.receiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sygicStartupReceiver, new IntentFilter("sygic.startup.receiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileStatusReceiver, new IntentFilter("FILE_STATUS_BROADCAST"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.orders_all_orders_view_fragment, container, false);

        // bind current order data to views
        actionTagTitle = (TextView) view.findViewById(R.id.orders_all_in_progress_now_action_tag_title);
        actionTagLayout = (LinearLayout) view.findViewById(R.id.orders_all_in_progress_now_action_tag_title_layout);

        inProgressNowList = (ListView) view.findViewById(R.id.orders_all_in_progress_now_list);
        // The lists start empty; rows appear when TaskListLoader finishes and showTaskLists
        // notifies the adapters.
        inProgressNowAdapter = new TaskListAdapter(0, ApplicationContextHandler.getInstance().getServiceConfig());
        inProgressNowList.setAdapter(inProgressNowAdapter);
        inProgressNowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Trip and task are read at tap time and captured as finals, so the chosen action
                // applies to the tapped row even if the lists reload while the dialog is open.
                final TaskListContext trip = TaskManager.getInstance().getTrip();
                final DetailedTripTask task = (DetailedTripTask) inProgressNowAdapter.getItem(position);
                // The current task's choices include its tag actions. An empty array means the tap
                // does nothing.
                TaskContextMenu.TaskContextMenuItem[] actions = OrderItemViews.getTaskActionsWithTags(task, ApplicationContextHandler.getInstance().getServiceConfig());
                if (actions.length == 0) {
                    return;
                } else {
                    ActionChoiceDialog dialog = new ActionChoiceDialog();
                    dialog.setListener(new OrderStatusChangeDialog.StatusChoiceListener() {
                        @Override
                        public void onStatusChosen(TaskContextMenu.TaskContextMenuItem action) {
                            executeAction(action, task, trip);
                            // Reloads with showLoading false, which makes updateStatusBanner play
                            // its fade on the refreshed banner.
                            loadTasks(false);
                        }
                    });
                    // The dialog receives only the task id and the action names. The listener
                    // carries the actual task object to executeAction.
                    Bundle data = new Bundle();
                    data.putLong("taskId", task.getId());
                    data.putStringArray("choices", ApplicationContextHandler.getInstance().getContextMenu().toNames(actions));
                    dialog.setArguments(data);

                    FragmentManager fm = getFragmentManager();
                    // commitAllowingStateLoss lets the dialog be added after the activity has
                    // saved its state, where commit would throw.
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(dialog, "sh1");
                    transaction.commitAllowingStateLoss();
                }
            }
        });

        // long click does the same as regular click
        inProgressNowList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Delegates to the item click listener and returns true, so the long press is
                // consumed and no ordinary click follows.
                AdapterView.OnItemClickListener listener = inProgressNowList.getOnItemClickListener();
                listener.onItemClick(parent, view, position, id);
                return true;
            }
        });

        // list with in progress orders
        inProgressList = (ListView) view.findViewById(R.id.orders_all_in_progress_list);
        inProgressAdapter = new TaskListAdapter(1, ApplicationContextHandler.getInstance().getServiceConfig());
        inProgressList.setAdapter(inProgressAdapter);
        inProgressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TaskListContext trip = TaskManager.getInstance().getTrip();
                final DetailedTripTask task = (DetailedTripTask) inProgressAdapter.getItem(position);
                // Start actions also depend on the row position and on whether there is no current
                // task.
                TaskContextMenu.TaskContextMenuItem[] actions = OrderItemViews.getTaskActionsForStart(task, position, inProgressNowTasks.isEmpty());
                if (actions.length == 0) {
                    return;
                } else {
                    ActionChoiceDialog dialog = new ActionChoiceDialog();
                    dialog.setListener(new OrderStatusChangeDialog.StatusChoiceListener() {
                        @Override
                        public void onStatusChosen(TaskContextMenu.TaskContextMenuItem action) {
                            executeAction(action, task, trip);
                            loadTasks(false);
                        }
                    });
                    Bundle data = new Bundle();
                    data.putLong("taskId", task.getId());
                    data.putStringArray("choices", ApplicationContextHandler.getInstance().getContextMenu().toNames(actions));
                    dialog.setArguments(data);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(dialog, "sh2");
                    transaction.commitAllowingStateLoss();
                }
            }
        });

        // long click does the same as regular click
        inProgressList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView.OnItemClickListener listener = inProgressList.getOnItemClickListener();
                listener.onItemClick(parent, view, position, id);
                return true;
            }
        });

        // list of completed orders
        completedList = (ListView) view.findViewById(R.id.orders_all_completed_list);
        completedAdapter = new TaskListAdapter(2, ApplicationContextHandler.getInstance().getServiceConfig());
        completedList.setAdapter(completedAdapter);
        completedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TaskListContext trip = TaskManager.getInstance().getTrip();
                final DetailedTripTask task = (DetailedTripTask) completedAdapter.getItem(position);
                // Completed tasks get only the default actions, with no tag or start actions.
                TaskContextMenu.TaskContextMenuItem[] actions = OrderItemViews.getDefaultTaskActions(task);
                if (actions.length == 0) {
                    return;
                } else {
                    ActionChoiceDialog dialog = new ActionChoiceDialog();
                    dialog.setListener(new OrderStatusChangeDialog.StatusChoiceListener() {
                        @Override
                        public void onStatusChosen(TaskContextMenu.TaskContextMenuItem action) {
                            executeAction(action, task, trip);
                            loadTasks(false);
                        }
                    });
                    Bundle data = new Bundle();
                    data.putLong("taskId", task.getId());
                    data.putStringArray("choices", ApplicationContextHandler.getInstance().getContextMenu().toNames(actions));
                    dialog.setArguments(data);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(dialog, "sh3");
                    transaction.commitAllowingStateLoss();
                }
            }
        });

        // long click does the same as regular click
        completedList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView.OnItemClickListener listener = completedList.getOnItemClickListener();
                listener.onItemClick(parent, view, position, id);
                return true;
            }
        });


        // create empty views for all lists
        inProgressNowEmptyView = (TextView) view.findViewById(R.id.orders_all_in_progress_now_list_no_orders);
        inProgressEmptyView = (TextView) view.findViewById(R.id.orders_all_in_progress_list_no_orders);
        completedEmptyView = (TextView) view.findViewById(R.id.orders_all_completed_list_no_orders);

        intervalSpinner = (Spinner) view.findViewById(R.id.orders_all_interval_spinner);
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { /* NOP */
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* NOP */
            }

        });
        tripNameView = view.findViewById(R.id.trip_name);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Re-attaches this instance to navigation work left by a previous instance, using the static
     * stage and handler. onResume calls it after starting a list reload.
     */
    private void restoreSygicState() {
        // sygic plan task still running, redisplay its progress
        if (sygicPlanStage == 2) {
            long now = SystemClock.elapsedRealtime();
            int compareToInterval = (now - sygicStartedAt) < 5000 ? -1 : (now - sygicStartedAt) == 5000 ? 0 : 1;

            // The progress dialog is shown again from this instance. onSygicPlanDone later
            // dismisses it through the static field, even if it runs against the old instance.
            showProgressDialog(getResources().getString(R.string.orders_navigate_processing_sygic), false);

            JSONObject json = new JSONObject();
            json.put("msgInfo", "last sygic asynch task processing never ended, should redisplay progress dialog");
            json.put("sygicPlanStage", sygicPlanStage);
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showSygicProgressDialogRedisplay", json);

            // When RequestThrottle.isExpired reports true, the call marked by markStart is treated
            // as stuck. It is logged, the driver is warned that the navigator connection may be
            // lost, and the start mark is cleared.
            if (RequestThrottle.isExpired()) {
                String logMsg = "SygicSupervisor marked sygic plan as suspicious: " + (SystemClock.elapsedRealtime() - RequestThrottle.getStartTime());
                AuditLogger.logWarnMessageSync(AuditLogger.EventCategory.NAVIGATION, "resumeProgressDialog", logMsg, false);

                SeriousNotifier.getInstance().showSygicLostConnectionNotification();
                RequestThrottle.clearStart();
            }
        } else if (sygicPlanStage == 3) {
            // still waiting for plan data, recreate the handler and restart the timeout
            if (planLoadHandler != null && !planLoadHandler.isFinished()) {
                // A new handler is built from the old one through copyStateFrom, because the old
                // handler's callbacks belong to the previous fragment instance. The new handler
                // keeps what was already gathered, while its callbacks use this instance's dialog
                // and timeouts.
                RouteCalculation handler = planLoadHandler;
                planLoadHandler = createPlanLoadHandler(handler.getTask(), handler.getSource(), handler);

                showProgressDialog(getString(R.string.orders_navigate_processing_remote), false);
                // The gather timeout restarts at 10 s here, even for WITH_LOCAL_SIF, which first
                // waited 30 s.
                postGatherTimeout(10000);
                if (planLoadHandler.getSource() == NavigationMethod.WITH_LOCAL_SIF) {
                    startLocationUpdates();
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "resumeProgressDialog", "resuming location listenter");
                }
            } else {
                // A missing or finished handler leaves nothing to resume, so the stage returns to
                // idle.
                planLoadHandler = null;
                sygicPlanStage = 0;
            }
        } else if (sygicPlanStage == 1) {
            // Stage 1 resumes only if the pending task can still be found. Progress is shown again
            // and the 10 s remote plan timeout is restarted on this instance's handler.
            if (remotePlanTaskId != null) {
                DetailedTripTask task = TaskManager.getInstance().getTaskByServerId(remotePlanTaskId);
                if (task != null) {
                    showProgressDialog(getString(R.string.orders_navigate_processing_remote), false);
                    postRemotePlanTimeout(task);

                    JSONObject json = new JSONObject();
                    json.put("msgInfo", "last sygic remote service access result never received or timeouted, redisplay progress dialog and restart timeout");
                    json.put("sygicPlanStage", sygicPlanStage);
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "showSygicProgressDialogRedisplay", json);
                } else {
                    sygicPlanStage = 0;
                }
            } else {
                sygicPlanStage = 0;
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * showLoading is passed through the loader to updateStatusBanner as its animate flag.
     */
    public void loadTasks(boolean showLoading) {
        cancelLoadTasks();
        taskListLoader = new TaskListLoader(showLoading);
        taskListLoader.execute((String) null);
    }

    /**
     * cancel(true) may interrupt doInBackground. A cancelled loader never reaches onPostExecute,
     * so its lists are dropped and the next loader's lists are shown instead.
     */
    public void cancelLoadTasks() {
        if (taskListLoader != null) {
            taskListLoader.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tripChangeReceiver, new IntentFilter("active.trip.data.changed"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tripChangeReceiver);
    }

    /**
     * Lists reload on every resume, and then any navigation stage left over from a previous
     * instance is picked up again.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadTasks(true);
        restoreSygicState();
    }

    /**
     * tripChangeReceiver is unregistered again here; LocalBroadcastManager ignores a receiver that
     * is no longer registered. GPS updates stop and the shared progress dialog closes with the
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tripChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sygicPlanResultReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sygicStartupReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileStatusReceiver);

        stopLocationUpdates();
        dismissProgressDialog();
        if (sygicRunTimeout != null) {
            handler.removeCallbacks(sygicRunTimeout);
        }
    }

    /**
     * Reloads with showLoading set when the activity started with request code 202 returns
     * RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 202) {
            if (resultCode == Activity.RESULT_OK) {
                loadTasks(true);
            }
        }
    }

    /**
     * Fails fast with a ClassCastException naming the activity if it does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Derives the banner text from the task's first tag; each timestamp moves it on a stage. With
     * no arrival there is no text, an arrival alone uses the arrived_ key, a start uses start_,
     * and an end uses end_. For example, a tag unload with arrival and start set but no end looks
     * up trip_task_action_status_start_unload in the current language.
     */
    private void updateStatusBanner(DetailedTripTask task, boolean animate) {
        String status = "";

        String lang = ApplicationContextHandler.getInstance().getLanguage();
        if (task != null && !task.getTags().isEmpty()) {
            // Only tag 0 is used. The cast requires the tag list to hold PlannedTaskTagAction
            // objects.
            PlannedTaskTagAction action = (PlannedTaskTagAction) task.getTags().get(0);
            if (action != null) {
                // A tag without time tags leaves the text empty, which hides the banner.
                if (action.isWithTimeTags()) {
                    if (action.getArrivedTimestamp() == null) {
                        // display nothing
                        status = "";
                    } else if (action.getActionStart() == null) {
                        status = ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_status_arrived_" + action.getTag());
                    } else if (action.getActionEnd() == null) {
                        status = ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_status_start_" + action.getTag());
                    } else {
                        status = ApplicationContextHandler.getInstance().getServiceConfig().translate(lang, "trip_task_action_status_end_" + action.getTag());
                    }
                }
            }
        }

        // A null or empty translation hides the banner. Otherwise the text is rendered as HTML.
        if (status != null && !status.isEmpty()) {
            actionTagTitle.setText(Html.fromHtml(status));
            actionTagLayout.setVisibility(LinearLayout.VISIBLE);
            // The fade runs when animate is false, that is after loadTasks(false) following a row
            // action. It takes the background from alpha 200 to fully transparent over 2000 ms.
            if (!animate) {
                ObjectAnimator colorFade = ObjectAnimator.ofObject(actionTagLayout,
                        "backgroundColor", new ArgbEvaluator(),
                        Color.argb(200, 234, 195, 0), 0x00FFFFFF);
                colorFade.setDuration(2000);
                colorFade.start();
            }
        } else {
            actionTagLayout.setVisibility(LinearLayout.GONE);
        }
    }


    /**
     * Executes the given status report action on the specified task list item.
     *
     * @param action  the status action to execute
     * @param task    the task to which to apply the status; if it is null, no action will be performed
     * @param context the context in which the task is located (if any)
     */
    public void executeAction(TaskContextMenu.TaskContextMenuItem action, DetailedTripTask task,
                              TaskListContext context) {
        if (task == null) {
            return;
        }

        boolean refreshData = true;
        // Every action is recorded as a track event at level 1, named from the action's toString.
        trackTabEvent("executeAction." + action.toString());

        // The six status actions and TASK_ACTION_TAGS_CONTROL change task data and leave
        // refreshData true. Actions that only open a screen, map or dialog, and any unknown
        // action, clear it.
        switch (action) {
            case MARK_AS_IN_PROGRESS_NOW:
                TaskManager.getInstance().resetAndStart(task.getId());
                break;

            case MARK_AS_PENDING:
                TaskManager.getInstance().markPending(task.getId());
                break;

            case MARK_AS_PROBLEM:
                TaskManager.getInstance().suspendTask(task.getId());
                break;

            case MARK_AS_NOT_PROBLEM:
                TaskManager.getInstance().resumeTask(task.getId());
                break;

            case MARK_AS_REJECTED:
                TaskManager.getInstance().completeQuietly(task.getId());
                break;

            case MARK_AS_VISITED_QUICK:
                TaskManager.getInstance().completeAndAdvance(task.getId());
                break;

            case GET_DRIVE_DIRECTIONS:
                SygicNavigator.navigateTo(task, getActivity(), false);
                refreshData = false;
                break;


            case SHOW_ON_MAP:
                SygicNavigator.showOnMap(task, getActivity());
                refreshData = false;
                break;


            // Goes through showOnMap, which picks a navigation method and may start the staged
            // plan flow instead of simply opening a map.
            case SHOW_PLANNED_ROUTE_ON_MAP:
                showOnMap(task);
                refreshData = false;
                break;

            case SCANN_DOCUMENTS:
                openScannerActivity(task, context);
                refreshData = false;
                break;

            case REGISTER_EXPENSES:
                openExpenseActivity(task, context);
                refreshData = false;
                break;

            case SHOW_TASK_IN_DETAIL:
                // The detail screen is keyed by the synch id, while the status actions above use
                // the local id.
                Intent detailIntent = new Intent(getActivity(), TaskInDetailActivity.class);
                detailIntent.putExtra("task_in_detail_id", task.getSynchId());
                startActivity(detailIntent);
                JSONObject json = new JSONObject();
                json.put("task", JsonConverter.taskToJson(task));
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.TASK, "taskDetailClick", json);
                refreshData = false;
                break;

            case TASK_ACTION_TAGS_CONTROL:
                // Tag stamping changes task data, so the refresh broadcast below is sent.
                OrderItemViews.stampTaskTimes(task, context);
                break;

            case ADD_NOTES:
                // The note dialog saves and broadcasts in its own OK handler, so no refresh is
                // sent here.
                showNoteDialog(task, context);
                refreshData = false;
                break;

            default:
                refreshData = false;
                break;
        }

        // Sent through the application context, so the trip update goes out even if the fragment
        // detaches right after the action.
        if (refreshData) {
            Intent refreshIntent = new Intent();
            refreshIntent.putExtra("source", "messages fragment onCreate ");
            refreshIntent.setAction("data.transport.push.updates.trip");
            LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(refreshIntent);
        }
    }

    /**
     * Audits the task, the last completed task in the trip and the inputs behind the navigation
     * choice. It then dispatches on the configured map type.
     */
    private void showOnMap(DetailedTripTask task) {
        MapsType type = ApplicationContextHandler.getInstance().getNavigationType();
        Log.i(TAG, "showing on map type: " + type);
        JSONObject json = new JSONObject();

        TaskListContext trip = TaskManager.getInstance().getTrip();
        DetailedTripTask lastCompletedTask = trip != null ? TaskListUtils.findLastCompleted(trip.getTasks()) : null;
        NavigationMethod method = chooseNavigationMethod(task);
        json.put("task", JsonConverter.taskWithReferenceToJson(task, lastCompletedTask));
        JSONObject navigation = buildNavigationInfo(task);
        navigation.put("navigationMethod", method != null ? method.key : null);
        json.put("navigationMethodInfo", navigation);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showPlannedRoute", json);

        // COPILOT bypasses the staged flow and never changes sygicPlanStage. SYGIC and every other
        // type go through startNavigation with the chosen method.
        switch (type) {
            case COPILOT:
                SygicNavigator.openInCopilot(getActivity(), task);
                break;
            case SYGIC:
                startNavigation(task, method);
                break;
            default:
                startNavigation(task, method);
                break;
        }
    }

    /**
     * Collects for the audit log the inputs that the navigation choice and plan flow depend on. A
     * null task yields an empty object, not null.
     */
    private JSONObject buildNavigationInfo(DetailedTripTask task) {
        JSONObject wrap = null;
        if (task != null) {
            String pathKey = task.getGooglePathKey();
            Long sygicRouteId = task.getSygicRouteId();
            boolean connected = ApplicationContextHandler.getInstance().isCommConnected();
            String sygicVer = SygicNavigator.getAppVersionName();
            boolean compatibleVer = SygicNavigator.isSygicVersionSupported();

            wrap = new JSONObject();
            wrap.put("pathKey", pathKey);
            wrap.put("sygicRouteId", sygicRouteId);
            wrap.put("commConnected", connected);
            wrap.put("sygicVersion", sygicVer);
            wrap.put("sygicVersionCompatible", compatibleVer);
            wrap.put("sygicPlanDisabled", task.isSygicPlanDisabled());
            wrap.put("wpIndexes", task.getWaypointsIndexes());
        } else {
            wrap = new JSONObject();
        }
        return wrap;
    }

    /**
     * Asks the remote API to start the navigator and waits for sygicStartupReceiver to run the
     * callback. postSygicRunCallback reports when no startup broadcast arrives in time. A missing
     * API or a RemoteException only logs and shows a toast.
     */
    public void startSygicWithCallback(OrdersFragment.SygicStartCallback callback) {
        // Cleared first, so a callback left from an earlier attempt cannot run for this one.
        sygicCallback = null;
        RemoteApi sygicApi = ApplicationContextHandler.getInstance().getSygicApi();
        if (sygicApi != null) {
            try {
                sygicCallback = callback;
                // The callback is stored before setFlag, so even a very fast startup broadcast
                // finds it. On a RemoteException it is cleared again.
                sygicApi.setFlag(true);
                postSygicRunCallback();
            } catch (RemoteException e) {
                Log.e(TAG, "Sygic remoteException", e);
                sygicCallback = null;
                JSONObject json = new JSONObject();
                json.put("msgError", "Sygic remoteException");
                AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicWithExpectedBroadcastOnComplete", json);
                Toast.makeText(getActivity(), "Sygic remoteException", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e(TAG, "Sygic api is null");
            JSONObject json = new JSONObject();
            json.put("msgError", "Sygic api is null");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicWithExpectedBroadcastOnComplete", json);
            Toast.makeText(getActivity(), "Sygic api is null", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Edits the task's driver comment in a dialog. OK saves it with server time, syncs the task,
     * broadcasts a trip update and reloads the lists; Cancel only tracks the event.
     */
    void showNoteDialog(final DetailedTripTask task, final TaskListContext context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(getString(R.string.task_driver_notes_title));
        final EditText noteInput = new EditText(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        // Reloaded so the dialog starts from the latest stored comment.
        task.reload();
        noteInput.setText(SeparatorFilter.toSpannable(task.getDriverComment(), getActivity()));
        noteInput.addTextChangedListener(new SeparatorTextWatcher(getActivity(), noteInput));
        noteInput.setSelection(noteInput.getText().length());
        noteInput.setLines(3);
        // Input passes the sanitizing filter first and is cut at 1000 characters.
        noteInput.setFilters(new InputFilter[]{new SanitizingInputFilter(), new InputFilter.LengthFilter(1000)});
        builder.setView(noteInput);

        builder.setPositiveButton(R.string.order_update_conf_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The comment is stamped with server time, then the task is reloaded
                        // before TripOrderSync sends it.
                        long serverTime = ApplicationContextHandler.getServerTime();
                        task.setDriverComment(noteInput.getText().toString(), serverTime);
                        task.reload();
                        TripOrderSync.updateTask(context, task);
                        Intent intent = new Intent();
                        intent.putExtra("source", "messages fragment onCreate ");
                        intent.setAction("data.transport.push.updates.trip");
                        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
                        trackTabEvent("addNoteOk");
                        Toast.makeText(getActivity(), getString(R.string.task_detail_saved), Toast.LENGTH_LONG).show();

                        loadTasks(true);
                    }
                });
        builder.setNegativeButton(R.string.order_update_conf_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        trackTabEvent("addNoteCancel");
                    }
                });
        builder.show();
    }

    /**
     * The trip id extra is added only when a context is known. The task is always identified by
     * its synch id.
     */
    private void openScannerActivity(DetailedTripTask task, TaskListContext context) {
        Intent scannerIntent = new Intent(getActivity(), CreateNewScannerActivity.class);
        scannerIntent.putExtra("field_report_type_id", ReportType.SCANNER.toString());
        scannerIntent.putExtra("field_report_trip_task", task.getSynchId());
        if (context != null) {
            scannerIntent.putExtra("field_report_trip", context.getSynchId());
        }
        startActivity(scannerIntent);
    }


    /**
     * Same extras as the scanner screen, but with the EXPENSES_FUEL report type.
     */
    private void openExpenseActivity(DetailedTripTask task, TaskListContext context) {
        Intent scannerIntent = new Intent(getActivity(), CreateNewExpenseActivity.class);
        scannerIntent.putExtra("field_report_type_id", ReportType.EXPENSES_FUEL.toString());

        scannerIntent.putExtra("field_report_trip_task", task.getSynchId());
        if (context != null) {
            scannerIntent.putExtra("field_report_trip", context.getSynchId());
        }
        startActivity(scannerIntent);
    }


    /**
     * Shorthand for level 1. Every event name gets the TabOrderFrragment. prefix.
     */
    public static void trackTabEvent(String value) {
        trackTabEventLevel(value, 1);
    }

    public static void trackTabEventLevel(String value, int level) {
        ApplicationContextHandler.getInstance().addTrackEvent("TabOrderFrragment." + value, level);
    }

    /**
     * Sets the stage before any asynchronous step, so an early broadcast or timeout is routed to
     * the matching branch.
     */
    private void startNavigation(DetailedTripTask task, NavigationMethod method) {
        if (method == NavigationMethod.WITH_LOCAL_SIF || method == NavigationMethod.WITH_REMOTE_SIF) {
            sygicPlanStage = 3;
            startSygicLoad(task, method);
        } else if (method == NavigationMethod.WITH_REMOTE_PLAN) {
            sygicPlanStage = 1;
            // Stores the synch id; the stage 1 branch of sygicPlanResultReceiver and
            // restoreSygicState both look it up with getTaskByServerId.
            remotePlanTaskId = task.getSynchId();
            // The 10 s timeout is posted before the request goes out, so a lost answer still ends
            // in the offline plan dialog.
            postRemotePlanTimeout(task);
            showProgressDialog(getString(R.string.orders_navigate_processing_remote), false);
            pendingLocation = SygicNavigator.getCurrentPosition();
            FieldServiceDataTransportService.pushRemainingPath(remotePlanTaskId, pendingLocation, null);
        } else {
            // LOCAL_OFFLINE does no loading and only asks whether to open the locally planned
            // route.
            showLocalPlanDialog(task);
            JSONObject json = new JSONObject();
            json.put("msgInfo", "Comm is not Connected");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicPlanWithRemoteService", json);
        }
    }

    /**
     * Two checks give four outcomes and never null. Route data together with a supported navigator
     * version selects a SIF method, and a comm connection picks remote over local. For example,
     * route data, a supported version and no connection give WITH_LOCAL_SIF; no route data but a
     * connection gives WITH_REMOTE_PLAN.
     */
    private static NavigationMethod chooseNavigationMethod(DetailedTripTask task) {
        if (SygicNavigator.hasRouteData(task) && SygicNavigator.isSygicVersionSupported()) {
            if (ApplicationContextHandler.getInstance().isCommConnected()) {
                return NavigationMethod.WITH_REMOTE_SIF;
            } else {
                return NavigationMethod.WITH_LOCAL_SIF;
            }
        } else {
            if (ApplicationContextHandler.getInstance().isCommConnected()) {
                return NavigationMethod.WITH_REMOTE_PLAN;
            } else {
                return NavigationMethod.LOCAL_OFFLINE;
            }
        }
    }

    /**
     * Cannot be cancelled by back or by touching outside, so the driver must choose. Yes opens the
     * task's planned route with neither an itinerary nor a location; Cancel only writes an audit
     * entry.
     */
    private void showLocalPlanDialog(final DetailedTripTask task) {
        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "showLocalPlanProceedDialog", (String) null);
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog))
                .setTitle(getResources().getString(R.string.app_attention))
                .setCancelable(false)
                .setMessage(getString(R.string.orders_navigate_local_plan))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startSygicPlan(task, (Itinerary) null, (RouteLocation) null);
                    }
                })
                .setNegativeButton(getString(R.string.order_update_conf_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        JSONObject json = new JSONObject();
                        json.put("msgInfo", "showLocalPlanProceedDialog cancel button clicked");
                        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.NAVIGATION, "showLocalPlanProceedDialogNo", null);
                    }
                }).show();
    }


    /**
     * Here we handle pushing remaining task to sygic and various connectivity and failure situations
     */
    private RouteCalculation createPlanLoadHandler(final DetailedTripTask task, NavigationMethod method, RouteCalculation previous) {
        // Each callback first returns the stage to 0 and dismisses progress, so later broadcasts
        // and GPS fixes for this attempt are ignored by their stage checks.
        RouteCalculation result = new RouteCalculation(task, method) {
            @Override
            public void onResult(RouteLocation location) {
                sygicPlanStage = 0;
                // The gather timeout is cancelled, so it cannot call timeOut on a handler that has
                // already reported.
                cancelGatherTimeout();

                dismissProgressDialog();
                startSygicPlan(task, (Itinerary) null, location);
            }

            @Override
            public void onFailure(RouteCalculation.FailureReason reason, RouteLocation location) {
                sygicPlanStage = 0;
                cancelGatherTimeout();
                dismissProgressDialog();

                AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSONError", "planJSONDataLoadHandler failed with error: " + reason);
                // Fallback order: a remote SIF attempt that still brought an itinerary opens it
                // through the itinerary branch of SygicPlanTask. Remote attempts without a plan,
                // local attempts and unexpected arguments all fall back to the offline plan
                // dialog.
                if (reason != null && location != null) {
                    if (location.getSource() == NavigationMethod.WITH_REMOTE_SIF) {
                        if (location.getPath() != null) {
                            AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSON", "have sygicPlan, fallbacking to old navigation method");
                            startSygicPlan(task, location.getPath(), null);
                        } else {
                            AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSON", "no sygicPlan, fallbacking to old navigation method without internet");
                            showLocalPlanDialog(task);
                        }
                    } else {
                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSON", "planned without internet, fallbacking to old navigation method without internet");
                        showLocalPlanDialog(task);
                    }
                } else {
                    showLocalPlanDialog(task);
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSONError",
                            "not expected params: " + reason + " " + (location != null));
                }
            }

            // Logged as a timeout together with the handler's state. Progress is dismissed and the
            // offline plan dialog is offered.
            @Override
            public void onFinished(RouteCalculation handler) {
                sygicPlanStage = 0;
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "tryShowInSygicWithPlanJSONTimeout", "planJSONDataLoadHandler timeouted with state: " + handler.describeState());
                dismissProgressDialog();
                showLocalPlanDialog(task);
            }

        };

        // copyStateFrom carries over what the previous handler already gathered; restoreSygicState
        // uses this when it rebuilds the handler.
        if (previous != null) {
            result.copyStateFrom(previous);
        }

        return result;
    }

    /**
     * Starts loading route plan data for the task, from the device location or from the server
     */
    private void startSygicLoad(DetailedTripTask task, NavigationMethod method) {

        planLoadHandler = createPlanLoadHandler(task, method, null);

        // The path file may not exist yet; fileStatusReceiver can hand it over later through
        // setPath when its download ends.
        String path = task.getGooglePathKey() != null ? TripOrderSync.loadPathFromFile(task.getGooglePathKey()) : null;
        // Waiting for a GPS fix gets 30 s, waiting for the server answer 10 s.
        postGatherTimeout(method == NavigationMethod.WITH_LOCAL_SIF ? 30000 : 10000);
        showProgressDialog(getString(R.string.orders_navigate_processing_remote), false);
        // Position starts null and comes later, from the first GPS fix or from the stage 3 result
        // broadcast.
        planLoadHandler.setPositionAndPath(null, path);

        if (method == NavigationMethod.WITH_LOCAL_SIF) {
            startLocationUpdates();
        } else {
            GeoPoint position = SygicNavigator.getCurrentPosition();
            // The request carries the current position and the sygic marker. Its answer arrives in
            // the stage 3 branch of sygicPlanResultReceiver.
            FieldServiceDataTransportService.pushRemainingPath(Long.valueOf(task.getSynchId()), position, "sygic");
        }
    }

    /**
     * When it fires with an activity present, the handler is told it timed out and GPS updates
     * stop. With no activity it does nothing.
     */
    public void postGatherTimeout(long timeout) {
        cancelGatherTimeout();

        gatherTimeout = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    AuditLogger.logWarnMessage(AuditLogger.EventCategory.NAVIGATION, "runSygicPlanJSONDataGatherTimeout", "SygicPlanSif data wait timeout");

                    if (planLoadHandler != null) {
                        planLoadHandler.timeOut();
                    }
                    stopLocationUpdates();
                }
            }
        };
        handler.postDelayed(gatherTimeout, timeout);
    }

    public void cancelGatherTimeout() {
        if (gatherTimeout != null) {
            handler.removeCallbacks(gatherTimeout);
        }
    }

    /**
     * Resets the RequestThrottle count only when a watchdog has been created, so a startup
     * broadcast counts as a success that clears earlier misses.
     */
    public void cancelSygicRunCallback() {
        if (sygicRunTimeout != null) {
            handler.removeCallbacks(sygicRunTimeout);
            RequestThrottle.resetCount();
        }
    }


    public void postSygicRunCallback() {
        if (sygicRunTimeout != null) {
            handler.removeCallbacks(sygicRunTimeout);
        }
        // fired when 10s passed after starting sygic, assumes sygic did not answer in acceptable time
        sygicRunTimeout = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "sygic run callback runned but never received");
                JSONObject context = new JSONObject();
                context.put("msgWarn", "sygic run callback runned but never received");
                AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "sygicHandlerTimeout", context);

                // Each missed startup raises the count. Once hasReachedLimit reports true, the
                // miss is logged synchronously and the driver is warned that the navigator
                // connection may be lost.
                RequestThrottle.incrementCount();
                if (RequestThrottle.hasReachedLimit()) {
                    String logMsg = "SygicSupervisor marked sygic run as suspicious: " + RequestThrottle.getCount();
                    AuditLogger.logWarnMessageSync(AuditLogger.EventCategory.NAVIGATION, "sygicHandlerTimeout", logMsg, false);

                    SeriousNotifier.getInstance().showSygicLostConnectionNotification();
                }
            }
        };
        handler.postDelayed(sygicRunTimeout, 10000);
    }


    public void cancelRemotePlanTimeout() {
        if (remotePlanTimeout != null) {
            handler.removeCallbacks(remotePlanTimeout);
        }
    }

    /**
     * The runnable acts only while the stage is still 1, so an answer that already reset the stage
     * turns it into a no-op. Otherwise it returns to idle, dismisses progress and offers the
     * offline plan for the captured task.
     */
    public void postRemotePlanTimeout(final DetailedTripTask task) {
        cancelRemotePlanTimeout();

        remotePlanTimeout = new Runnable() {
            @Override
            public void run() {
                if (sygicPlanStage == 1 && getActivity() != null) {
                    sygicPlanStage = 0;
                    dismissProgressDialog();
                    if (task != null) {
                        showLocalPlanDialog(task);
                    }
                    JSONObject json = new JSONObject();
                    json.put("msgWarn", "sygic remote plan timeout");
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "runSygicRemotePlanTimeout", json);
                }
            }
        };

        handler.postDelayed(remotePlanTimeout, 10000);
    }


    /**
     * Back and outside touches cannot cancel the dialog. With canCancel, a negative button
     * restarts the app on the orders menu item. Every caller in this class passes false. Without
     * an activity no dialog is created, though any old one is still dismissed.
     */
    public void showProgressDialog(String message, boolean canCancel) {
        dismissProgressDialog();

        Activity context = getActivity();
        if (context != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);

            if (canCancel) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.crop__cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationContextHandler.getInstance().restartApp(MenuItemList.MenuItem2.ORDERS.toString());
                        Toast.makeText(getActivity(), "Cancel clicked", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            progressDialog.show();

            // getButton returns the button only after show has built the dialog's views, so the
            // colour is set afterwards.
            if (canCancel) {
                progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.text_black_light));
            }
        }
    }


    /**
     * dismiss can throw IllegalArgumentException when the dialog's window is no longer attached.
     * That exception is swallowed.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (final IllegalArgumentException e) {
                // Do nothing.
            }
        }
    }

    /**
     * If the navigator is not running, runSygicPlan waits for the startup broadcast through
     * startSygicWithCallback; otherwise it runs at once.
     */
    public void startSygicPlan(final DetailedTripTask task, final Itinerary itinerary, final RouteLocation routeLocation) {
        if (!SygicNavigator.isSygicRunning()) {
            Log.i(TAG, "Sygic is not running");
            startSygicWithCallback(new OrdersFragment.SygicStartCallback() {
                public void onSygicStarted() {
                    runSygicPlan(task, itinerary, routeLocation);
                }
            });
        } else {
            Log.i(TAG, "Sygic was running");
            runSygicPlan(task, itinerary, routeLocation);
        }
    }

    /**
     * Only one SygicPlanTask may be pending or running at a time. A request made meanwhile is
     * refused with a toast and an audit entry.
     */
    public void runSygicPlan(final DetailedTripTask task, final Itinerary itinerary, final RouteLocation routeLocation) {
        if (sygicPlanTask != null &&
                sygicPlanTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(getActivity(), "Current action not finished yet", Toast.LENGTH_LONG).show();
            JSONObject json = new JSONObject();
            json.put("msgWarn", "Current action not finished yet");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", json);
        } else {
            sygicPlanTask = new SygicPlanTask(task, itinerary, routeLocation);
            sygicPlanTask.execute();
        }
    }

    /**
     * Requests GPS fixes at most every 5000 ms with no minimum distance. The first non-null fix
     * stops updates and, if stage 3 is still active with an unfinished handler, becomes its
     * position.
     */
    private void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Any earlier listener is removed first, so at most one is registered.
        stopLocationUpdates();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "onLocationChanged", location != null ? location.toString() : null);
                if (location != null) {
                    stopLocationUpdates();
                    if (sygicPlanStage == 3 && planLoadHandler != null && !planLoadHandler.isFinished()) {
                        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
                        planLoadHandler.setPosition(geoPoint);
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListener);
    }

    /**
     * No-op when no listener is registered, so the timeouts, callbacks and onDestroy may all call
     * it.
     */
    private void stopLocationUpdates() {
        if (locationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "stopLocationListener", (String) null);
            locationListener = null;
        }
    }


    /**
     * Task that asynchronously loads and displays the current, the incomplete and the already completed
     * tasks.
     */
    private class TaskListLoader extends AsyncTask<String, Void, List<DetailedTripTask>[]> {

        /**
         * Passed on to updateStatusBanner as its animate flag; loadTasks sets it.
         */
        private boolean showLoading;

        TaskListLoader(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        protected List<DetailedTripTask>[] doInBackground(String... params) {
            // Index 0 holds the current task, if any, index 1 the upcoming tasks, and index 2 the
            // task list sorted by descending id. The indexes match the TaskListAdapter types.
            List<DetailedTripTask>[] taskLists = new List[3];

            TaskManager manager = TaskManager.getInstance();
            // refresh runs on the background thread before any list is read from the manager.
            manager.refresh();
            List<DetailedTripTask> inProgressNow = new ArrayList<>();

            DetailedTripTask currentTask = manager.getCurrentTask();
            if (currentTask != null) {
                inProgressNow.add(currentTask);
            }

            taskLists[0] = inProgressNow;
            taskLists[1] = manager.getUpcomingTasks();
            taskLists[2] = manager.getTaskList();
            // Sorts the returned list in place, newest id first. For ids 3, 7 and 5 the result is
            // 7, 5, 3, since compare for 3 and 7 returns 7 minus 3, which is 4, placing 3 after 7.
            Collections.sort(taskLists[2], new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareDescendingById((DetailedTripTask) o1, (DetailedTripTask) o2);
                }

                public int compareDescendingById(DetailedTripTask t1, DetailedTripTask t2) {
                    return (int) (t2.getId() - t1.getId());
                }
            });

            return taskLists;
        }

        @Override
        protected void onPostExecute(List<DetailedTripTask>[] taskLists) {
            showTaskLists(taskLists);
        }

        /**
         * A cancelled load leaves the shown lists as they were.
         */
        @Override
        protected void onCancelled() {

        }


        /**
         * Runs on the main thread. It swaps in the new lists and notifies each adapter, which
         * reads its field on every call. When the fragment is detached or its activity is
         * finishing, nothing is touched and only an error is logged.
         */
        protected void showTaskLists(List<DetailedTripTask>[] taskLists) {
            if (getActivity() != null && (isAdded() && !getActivity().isFinishing())) {

                inProgressNowTasks = taskLists[0];
                inProgressNowAdapter.notifyDataSetChanged();
                inProgressTasks = taskLists[1];
                inProgressAdapter.notifyDataSetChanged();
                completedTasks = taskLists[2];
                completedAdapter.notifyDataSetChanged();

                // display empty list text if there is nothing to show
                inProgressNowEmptyView.setVisibility((inProgressNowTasks.isEmpty() ? View.VISIBLE : View.GONE));
                inProgressEmptyView.setVisibility((inProgressTasks.isEmpty() ? View.VISIBLE : View.GONE));
                completedEmptyView.setVisibility((completedTasks.isEmpty() ? View.VISIBLE : View.GONE));

                // size the list views to their content
                OrderItemViews.fitListViewToContent(inProgressNowList);
                OrderItemViews.fitListViewToContent(inProgressList);
                OrderItemViews.fitListViewToContent(completedList);

                String activeTripName = null;
                TaskManager manager = TaskManager.getInstance();
                if (manager.hasTrip()) {
                    activeTripName = manager.getTrip().getTripTitle();
                }

                // show the active trip name in the spinner
                if (activeTripName != null) {
                    List<String> dateRanges = new ArrayList<String>();
                    dateRanges.add(activeTripName);

                    // create adapter for spinner
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, dateRanges);

                    // drop down layout style - list view with radio button
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    intervalSpinner.setAdapter(adapter);
                    intervalSpinner.setEnabled(false);
                } else {
                    intervalSpinner.setVisibility(View.GONE);
                }

                if (tripNameView != null) {
                    tripNameView.setVisibility(activeTripName != null ? View.VISIBLE : View.GONE);
                }

                // The banner follows the first current task, or is hidden when there is none.
                updateStatusBanner(inProgressNowTasks.isEmpty() ? null : inProgressNowTasks.get(0), showLoading);

                // Runs after every successful render, so reloads caused by broadcasts also mark
                // the tasks as seen.
                TaskManager.getInstance().markSeenWithDefault("from reRender");
            } else {
                Log.e(TAG, "view still not created");
            }
        }
    }


    /**
     * Interface between the main activity and the fragment.
     */
    public interface OnFragmentInteractionListener {
    }


    /**
     * Reads its list from the fragment field chosen by type on every call, so replacing that field
     * and calling notifyDataSetChanged refreshes the rows. An unknown type shows an empty list.
     */
    private class TaskListAdapter extends BaseAdapter {

        private int type;
        private ServiceConfig config;

        public TaskListAdapter(int type, ServiceConfig config) {
            this.type = type;
            this.config = config;
        }

        private List<DetailedTripTask> getItems() {
            switch (type) {
                case 0:
                    return inProgressNowTasks;
                case 1:
                    return inProgressTasks;
                case 2:
                    return completedTasks;
                default:
                    return new ArrayList<DetailedTripTask>();
            }
        }

        @Override
        public int getCount() {
            return getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the task's hashCode. The click listeners look tasks up by position,
            // not by this id.
            return getItems().get(position).hashCode();
        }

        /**
         * Inflates a fresh row on each call and lets OrderItemViews bind it. Returns null when the
         * fragment has no activity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetailedTripTask task = (DetailedTripTask) getItem(position);
            if (getActivity() == null) {
                Log.e(TAG, "activity is null for infalting...");
                return null;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.orders_order_item, parent, false);
                OrderItemViews.bindOrderItem(view, task, config, getActivity());
                return view;
            }
        }
    }

    /**
     * Public and static, so the framework can re-create it as a fragment. Adds nothing to
     * OrderStatusChangeDialog.
     */
    public static class ActionChoiceDialog extends OrderStatusChangeDialog {
    }

    public enum NavigationMethod {
        LOCAL_OFFLINE("localPlan"),
        WITH_REMOTE_PLAN("withRemotePlan"),
        WITH_REMOTE_SIF("withRemoteSygic"),
        WITH_LOCAL_SIF("withLocalSygic");

        /**
         * Written to the audit log as navigationMethod. RouteCalculation reports it back as a
         * location's source.
         */
        public String key;

        NavigationMethod(String key) {
            this.key = key;
        }
    }

}
