/*
 * Gets a Sygic route plan and runs it in Sygic. The plan comes either from a remote client that
 * answers a local broadcast, or, in evaluation mode, from JSON passed in the launch intent. The
 * static remoteState (0 free, 1 waiting for a plan, 2 running) is shared by the plan receiver, the
 * remote timeout and SygicPlanTask, and it decides whether an incoming plan is accepted. When
 * Sygic is not running, startSygicPlan stores the plan in pendingPlan and startupReceiver runs it
 * once Sygic reports startup. Evaluation results are written to static fields and announced by a
 * broadcast, so they outlive recreation of the activity.
 */
package msc.loctracker.fieldservice.android;

import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.remote.client.RemoteApi;
import msc.loctracker.fieldservice.comm.CommService;
import msc.loctracker.fieldservice.orders.Itinerary;
import msc.loctracker.fieldservice.orders.RequestThrottle;
import msc.loctracker.fieldservice.orders.SygicNavigator;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.json.JsonParams;

/**
 * Activity that emulates the Sygic run flow and, in evaluation mode, runs the plan passed with the intent
 * and reports the resulting distances.
 */
public class SygicEmulatorActivity extends BaseActivity {

    // var for saving working data after Activity destroyed and recreated
    public static org.json.simple.JSONObject evaluationResult;// data sent to push after evaluation
    /**
     * Filled together by SygicPlanTask.handleResult, only in evaluation runs, just before the push
     * broadcast is sent; being static, they outlive this activity instance.
     */
    public static org.json.simple.JSONObject sygicState; // final sygic options
    public static Long taskSyncId; // task id from the evaluation request
    public static boolean adminMode; // admin flag from the evaluation request
    public static String imei; // imei from the evaluation request

    /**
     * evaluationMode is fixed from the intent and picks which button is shown, while evaluationRun
     * is set on each run (true by startEvaluation, false by startNavigation) and decides whether
     * handleResult stores and broadcasts results.
     */
    private boolean evaluationMode; // activity created for running in evaluation mode
    private boolean evaluationRun; // actually running in evaluation mode
    /**
     * Parsed from the "evaluationData" string extra and null when that extra is absent; its
     * "sygicParams" are applied by fetchSygicPlan in any run, not only in evaluation runs.
     */
    private org.json.simple.JSONObject evaluationData; // evaluation data passed to the activity, parsed

    private final static String logTag = SygicEmulatorActivity.class.getName();

    /**
     * Written by startSygicPlan, then run and cleared by startupReceiver once Sygic broadcasts
     * that it is up.
     */
    private static Itinerary pendingPlan;// waits to be run once Sygic has started
    /**
     * The receiver accepts a plan only in state 1; the remote timeout resets 1 back to 0; the task
     * sets 2 while it runs and 0 when it finishes or is cancelled.
     */
    private static Integer remoteState = 0;//0 - free to run, 1 - waiting for plan, 2 - running plan (skip run request)
    private BroadcastReceiver remotePlanReceiver;//notifier for remote plan result
    /**
     * Handler and runnable are kept as a pair so that cancelRemoteTimeout can remove the pending
     * callback; cancelling does nothing until both have been created.
     */
    private Handler remoteTimeoutHandler = null;
    private Runnable remoteTimeoutRunnable = null;

    /**
     * Pair for the 10 s wait for Sygic's startup broadcast, handled the same way as the remote
     * timeout pair.
     */
    private Handler sygicTimeoutHandler = null;
    private Runnable sygicTimeoutRunnable = null;
    private BroadcastReceiver startupReceiver;  //notifier for sygic is ready

    /**
     * Static, so a task started before the activity was recreated still blocks runSygicTask from
     * starting a second one.
     */
    private static SygicPlanTask currentTask = null;//navigationTask
    /**
     * Static, so dismissProgress can close a dialog shown by an earlier instance of the activity.
     */
    private static ProgressDialog progressDialog;


    @Override
    protected Class<?> getActivityClass() {
        return this.getClass();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        // fetchSygicPlan records a start with markStart and clears it after the Sygic call; if
        // RequestThrottle reports that start as expired, the run never reached clearStart in time,
        // so the elapsed milliseconds are logged, the lost-connection notification is shown and
        // the start is cleared.
        if(RequestThrottle.isExpired()) {
            // a plan run started earlier did not finish, report it as suspicious
            long delta = SystemClock.elapsedRealtime() - RequestThrottle.getStartTime();
            AuditLogger.logWarnMessageSync(AuditLogger.EventCategory.NAVIGATION, "resumeProgressDialogEmulator",
                    "SygicSupervisor marked sygic plan as suspicious: " + delta, false);
            SeriousNotifier.getInstance().showSygicLostConnectionNotification();
            RequestThrottle.clearStart();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(remotePlanReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startupReceiver);
    }

    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(logTag, " Show activity ");
        setContentView(R.layout.sygic_emulator_activity);
        setupToolbar();

        Intent intent = getIntent();
        if(intent != null) {
            // Without an intent or extras, evaluationMode stays false and evaluationData stays
            // null.
            evaluationMode = intent.getBooleanExtra("evaluationMode", false);
            String keyEvaluationData = intent.getStringExtra("evaluationData");
            if(keyEvaluationData != null) {
                // The cast assumes the extra holds a JSON object.
                evaluationData = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(keyEvaluationData);
            }
        }

        // logging to then be able to debug issues where sygic activity did not start
        org.json.simple.JSONObject logParams = new org.json.simple.JSONObject();
        // The saved bundle is logged as text so launches can be told apart from recreations.
        logParams.put("savedInstanceState", savedInstanceState != null ? savedInstanceState.toString() : null);
        logParams.put("evaluationMode", evaluationMode);
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "SygicEmulatorActivityStart", logParams);

        // An evaluation starts only on a fresh launch; on recreation savedInstanceState is
        // non-null, so the plan is not run a second time.
        if (savedInstanceState == null && evaluationMode) {//not recreating, but launching new activity for evaluation
            startEvaluation();
            Log.i(logTag, " Show  activity launch");
        } else {
            Log.i(logTag, " Show  activity resumed ");
        }

        // emulate button
        Button emulateButton = (Button) this.findViewById(R.id.sygic_emulate_call);
        emulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNavigation();
            }
        });

        // separate evaluate button
        Button evalButton = (Button) this.findViewById(R.id.sygic_eval_call);
        evalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEvaluation();
            }
        });

        // set up buttons
        if(evaluationMode) {
            emulateButton.setVisibility(View.GONE);
        }
        else {
            evalButton.setVisibility(View.GONE);
        }

        // receives the sygic plan requested from the remote client
        remotePlanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                org.json.simple.JSONObject logParams;

                Log.d(logTag, "remoteSygicPlanResultBroadcastReceiver - received intent");

                // A result is dropped unless a plan request is pending, for example when it
                // arrives after the remote timeout reset the state to 0, or while a task is
                // running in state 2.
                if(remoteState != 1) {
                    // no plan request is pending
                    logParams = new org.json.simple.JSONObject();
                    logParams.put("msgWarn", "broadcast result is not expected: " + String.valueOf(remoteState));
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", logParams);
                    return;
                }

                // disable remote timeout
                cancelRemoteTimeout();
                remoteState = 0;//free
                dismissProgress();

                String bStatus = intent.getStringExtra("status");
                String bData = intent.getStringExtra("data");
                Itinerary plan = null;
                // A plan is parsed only when the status is exactly "OK" and data is present; any
                // other reply leaves plan null and ends in the "No sygic plan returned" toast.
                if(bStatus != null && bStatus.equals("OK") && bData != null) {
                    plan = SygicNavigator.parseTripJson(bData);
                }

                logParams = new org.json.simple.JSONObject();
                logParams.put("msgInfo", "got sygic plan");
                AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", logParams);

                if (plan != null) {
                    Log.d(logTag, "got sygic plan:");
                    plan.logItinerary(logTag);
                    navigateWithPlan(plan);
                } else {
                    Toast.makeText(getApplicationContext(), "No sygic plan returned", Toast.LENGTH_LONG).show();
                }
            }
        };

        // notified when Sygic has started, runs the pending plan
        startupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // stop the startup timeout
                cancelSygicTimeout();
                // The pending plan is run once and then cleared, so a later startup broadcast does
                // not run it again.
                if (pendingPlan != null) {
                    runSygicTask(pendingPlan);
                    pendingPlan = null;
                }
                // Clears the count that each expired Sygic timeout adds to, because Sygic did
                // start.
                RequestThrottle.resetCount();
            }
        };

        // Register the receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(remotePlanReceiver,
                new IntentFilter("remote.sygic.plan.result.receiver"));
        LocalBroadcastManager.getInstance(this).registerReceiver(startupReceiver,
                new IntentFilter("sygic.startup.receiver"));
    }

    /**
     * Reads evaluationData parsed in onCreate; it resets the remote state and progress the same
     * way the plan receiver does, then re-serializes the "data" object to a string so it goes
     * through the same parseTripJson path as a remote plan.
     */
    public void startEvaluation() {
        evaluationRun = true;

        // disable remote timeout
        cancelRemoteTimeout();
        remoteState = 0;//free
        dismissProgress();

        String evalStatus = (String) evaluationData.get("status");
        org.json.simple.JSONObject evalData = (org.json.simple.JSONObject) evaluationData.get("data");
        Itinerary plan = null;
        if (evalStatus != null && evalStatus.equals("OK") && evalData != null) {
            org.json.simple.JSONObject planJson = (org.json.simple.JSONObject) evaluationData.get("data");
            String evalDataStr = planJson.toJSONString();
            plan = SygicNavigator.parseTripJson(evalDataStr);
        }

        org.json.simple.JSONObject logParams = new org.json.simple.JSONObject();
        logParams.put("msgInfo", "got sygic plan");
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicForPathEval", logParams);
        if (plan != null) {
            Log.d(logTag, "got sygic plan:");
            plan.logItinerary(logTag);
            navigateWithPlan(plan);
        } else {
            Toast.makeText(getApplicationContext(), "No sygic plan for eval returned", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets state 1 before sending the request, so the reply in remotePlanReceiver is accepted; the
     * reply must arrive within the 10 s remote timeout. If comm is not connected, nothing is
     * requested and the state is left unchanged.
     */
    public void startNavigation() {
        evaluationRun = false;// run normal candidate

        if (ApplicationContextHandler.getInstance().isCommConnected()) {
            remoteState = 1;
            scheduleRemoteTimeout();
            showProgress(getString(R.string.orders_navigate_processing_remote));

            // request sygic plan from remote client
            FieldServiceDataTransportService.pushDebugPath();

        } else {
            Toast.makeText(this, "Comm is not Connected", Toast.LENGTH_LONG).show();
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("msgInfo", "Comm is not Connected");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicPlanWithRemoteService", params);
        }
    }

    // starts Sygic, the plan is run by the startup receiver once Sygic reports it is running
    public void startSygicPlan(Itinerary plan) {
        // Cleared up front so that the error paths below leave no stale plan behind for
        // startupReceiver to run.
        pendingPlan = null;

        Context ctx = this;
        RemoteApi api = ApplicationContextHandler.getInstance().getSygicApi();
        if (api != null) {
            try {
                // The plan is stored before setFlag so that it is already in place when the
                // startup broadcast arrives; the Sygic timeout is started only after the call
                // succeeds.
                pendingPlan = plan;
                api.setFlag(true);
                scheduleSygicTimeout();
            } catch (RemoteException e) {
                Log.e(logTag, "Sygic remoteException", e);
                pendingPlan = null;
                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                params.put("msgError", "Sygic remoteException");
                AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicWithExpectedBroadcastOnComplete", params);
                Toast.makeText(ctx, "Sygic remoteException", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e(logTag, "Sygic api is null");
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("msgError", "Sygic api is null");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "startSygicWithExpectedBroadcastOnComplete", params);
            Toast.makeText(ctx, "Sygic api is null", Toast.LENGTH_LONG).show();
        }
    }

    public void navigateWithPlan(Itinerary plan) {
        // A running Sygic gets the plan at once, while a stopped one is started first and gets the
        // plan through pendingPlan.
        if(!SygicNavigator.isSygicRunning()) {
            Log.i(logTag, "Sygic is not running");
            startSygicPlan(plan);
        }
        else {
            Log.i(logTag, "Sygic was running");
            runSygicTask(plan);
        }
    }

    public void cancelSygicTimeout() {
        if(sygicTimeoutHandler != null && sygicTimeoutRunnable != null)
            sygicTimeoutHandler.removeCallbacks(sygicTimeoutRunnable);
    }

    /**
     * Each expiry that comes before the startup broadcast adds one to the RequestThrottle count;
     * once the limit is reached, the lost-connection notification is shown on every further expiry
     * until startupReceiver resets the count.
     */
    public void scheduleSygicTimeout() {
        cancelSygicTimeout();
        sygicTimeoutHandler = new Handler();
        sygicTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "sygic run callback runned but never received");
                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                params.put("msgWarn", "sygic run callback runned but never received");
                AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "sygicHandlerTimeout", params);

                RequestThrottle.incrementCount();
                if(RequestThrottle.hasReachedLimit()) {
                    // mark as suspicious if sygic not initializing for a while
                    AuditLogger.logWarnMessageSync(AuditLogger.EventCategory.NAVIGATION, "sygicHandlerTimeoutEmulator",
                            "SygicSupervisor marked sygic run as suspicious: " + RequestThrottle.getCount(), false);
                    SeriousNotifier.getInstance().showSygicLostConnectionNotification();
                }
            }
        };
        // 10000 ms, i.e. Sygic has 10 seconds to send its startup broadcast.
        sygicTimeoutHandler.postDelayed(sygicTimeoutRunnable, 10000);
    }

    public void cancelRemoteTimeout() {
        if(remoteTimeoutHandler != null && remoteTimeoutRunnable != null)
            remoteTimeoutHandler.removeCallbacks(remoteTimeoutRunnable);
    }

    public void scheduleRemoteTimeout() {
        cancelRemoteTimeout();

        remoteTimeoutHandler = new Handler();
        remoteTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if no plan has arrived yet; once the receiver has handled a reply, the
                // state is already 0 or 2 and the timeout does nothing.
                if (remoteState == 1) {//waiting for plan, disable
                    remoteState = 0; //free
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), "remote call timeout", Toast.LENGTH_LONG).show();

                    org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                    params.put("msgWarn", "sygic remote plan timeout");
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "runSygicRemotePlanTimeout", params);
                }
            }
        };
        remoteTimeoutHandler.postDelayed(remoteTimeoutRunnable, 10000);
    }

    //------------- code for navigation task  ----------------------------------------------------------------

    public void runSygicTask(Itinerary plan) {
        // A new task is refused while the previous one is pending or running, so only one plan
        // runs at a time.
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, "Current action not finished yet", Toast.LENGTH_LONG).show();
            org.json.simple.JSONObject params = new org.json.simple.JSONObject();
            params.put("msgWarn", "Current action not finished yet");
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.NAVIGATION, "remotePlanBroadcastRez", params);
        } else {
            currentTask = new SygicPlanTask(plan);
            currentTask.execute();
        }
    }

    /**
     * onPreExecute sets state 2 and shows progress on the UI thread, doInBackground makes the
     * blocking Sygic call, and onPostExecute hands its message to handleResult; result is filled
     * by showInSygicWithPlan and its "data" entry is read in handleResult.
     */
    private class SygicPlanTask extends AsyncTask<String, Void, String> {
        private Itinerary plan;
        private org.json.simple.JSONObject result = new org.json.simple.JSONObject();// result for evaluation

        SygicPlanTask(Itinerary plan) {
            this.plan = plan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            remoteState = 2;//running
            showProgress(getResources().getString(R.string.orders_navigate_processing_sygic));

        }

        protected String fetchSygicPlan(String... params) {
            // The start mark is cleared only after showInSygicWithPlan returns, so a call that
            // hangs leaves the mark for onResume to find as expired.
            RequestThrottle.markStart();

            // apply the sygic parameters sent with the evaluation data, if any
            if(evaluationData != null) {
                Object sygicParams = evaluationData.get("sygicParams");
                if (sygicParams instanceof org.json.simple.JSONObject) {
                    JsonParams sygicJson = new JsonParams((org.json.simple.JSONObject) sygicParams);
                    SygicNavigator.applyTruckParams(sygicJson);
                }
            }

            // Holds a wake lock for 10000 ms so the device stays awake while the plan is being
            // sent.
            CommService.acquireWakeLock(10000L);
            String ret = SygicNavigator.showInSygicWithPlan(this.plan, null, result);
            RequestThrottle.clearStart();
            return ret;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchSygicPlan(params);
        }

        @Override
        protected void onPostExecute(String msg) {
            handleResult(msg);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Frees the state so that a later plan reply can be accepted again.
            remoteState = 0;
            dismissProgress();
        }

        protected void handleResult(String msg) {
            // Runs on the UI thread after the background call; the state is freed whether or not
            // this was an evaluation run.
            remoteState = 0; //free

            // if evaluationRun fill evaluation data and broadcast the path evaluation push action

            if(evaluationRun) {
                // planDistances and sygicDistances are read from result's "data" entry and fall
                // back to null when missing.
                JsonParams evalResult = new JsonParams((org.json.simple.JSONObject) result.get("data"));
                JsonParams evalRequest = new JsonParams(evaluationData);

                org.json.simple.JSONObject evalObj = new org.json.simple.JSONObject();
                // distances returned from sygic
                evalObj.put("planDistances", evalResult.getArrayOr("planDistances", null));
                evalObj.put("sygicDistances", evalResult.getArrayOr("sygicDistances", null));
                evalObj.put("timestamp", ApplicationContextHandler.getServerTime());

                // prepare all info needed for sending data to push
                org.json.simple.JSONObject dataObj = (org.json.simple.JSONObject) evaluationData.get("data");
                // path, useWpIndex and pointStatus are copied from the request's "data" so that
                // the push carries the evaluated plan along with its distances.
                if(dataObj != null) {
                    evalObj.put("path", dataObj.get("path"));
                    evalObj.put("useWpIndex", dataObj.get("useWpIndex"));
                    evalObj.put("pointStatus", dataObj.get("pointStatus"));
                }

                // sygic options used for the run
                org.json.simple.JSONObject sygicObj = SygicNavigator.getSygicOptionsJson();

                // store statically so the data survives activity recreation
                evaluationResult = evalObj;
                sygicState = sygicObj;
                // The request's own taskSyncId, admin flag and imei are kept next to the result
                // for the push.
                taskSyncId = evalRequest.readLong("taskSyncId");
                adminMode = evalRequest.readBoolean("admin");
                imei = evalRequest.readString("imei");

                // ask the transport service to push the evaluation data
                Intent intent = new Intent();
                // The broadcast carries no extras; the receiver is left to read the static fields
                // set above.
                intent.setAction("data.transport.push.updates.path.eval");
                LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
            }

            if (msg != null) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }

            // Done last, after the optional toast, so that progress is cleared on both the normal
            // and the evaluation path.
            dismissProgress();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the Up arrow without a title; no menu items are added.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up starts MainActivityTabbed together with its declared parent stack.
                Intent upIntent = new Intent(getApplicationContext(), MainActivityTabbed.class);

                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // back button
    @Override
    public void onBackPressed() {
        // The default back handling runs first, then MainActivityTabbed is started with its parent
        // stack, just as Up does.
        super.onBackPressed();

        Intent upIntent = new Intent(getApplicationContext(), MainActivityTabbed.class);
        TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(upIntent)
                .startActivities();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgress(String message) {
        // Any earlier dialog is closed first; the new one can't be cancelled by the user, so only
        // dismissProgress closes it.
        dismissProgress();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, as with a dialog left by a recreated activity; that is ignored here.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                //ignore
            }
        }
    }
}
