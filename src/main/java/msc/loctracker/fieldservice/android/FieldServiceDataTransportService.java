/*
 * Runs the device's data exchange with the server as a queue of intents on one background worker
 * thread. Trigger actions build an endpoint and body, or the push methods let the factories do so,
 * and hand them to the comm service's queueMessage with a result action. Each reply comes back as
 * a result intent, which is decoded and parsed as a JSON object and passed on to the sync
 * handlers. Some result handlers then queue a follow-up state-mark request, send local broadcasts,
 * show notifications or restart the app. Actions not listed in the switch go to a lazily created
 * dispatcher. A static flag carries the config reply's reboot choice over to the later state-mark
 * result.
 */
package msc.loctracker.fieldservice.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.List;

import app.geo.GeoPoint;
import msc.loctracker.fieldservice.comm.PacketCodec;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.reports.FieldReportSync;
import msc.loctracker.fieldservice.reports.HandlerDispatcher;
import msc.loctracker.fieldservice.encode.StringSanitizer;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.DevicePrefs;
import msc.loctracker.fieldservice.android.utils.JsonConverter;
import msc.loctracker.fieldservice.android.utils.RestAsyncTask;
import msc.loctracker.fieldservice.android.utils.RestClient;
import msc.loctracker.fieldservice.android.utils.SyncResponseHandler;
import msc.loctracker.fieldservice.android.utils.TransportRequestFactory;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Each intent is handled on the IntentService worker thread, one at a time. Trigger actions build
 * a request and pass a result action name to queueMessage. The reply comes back as a new intent
 * with that action, and its encoded bytes are in the "Data" extra.
 */
public class FieldServiceDataTransportService extends IntentService {

    private static final String TAG = FieldServiceDataTransportService.class.getName();
    /**
     * Used only by decodeResultBytes to turn the decoded reply bytes into the JSON text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Created on the first action that reaches the default branch and reused for later ones while
     * the class stays loaded; the switch's own cases never touch it.
     */
    private static HandlerDispatcher jobManager;
    /**
     * Written by handleResultPullDeviceConfig and read by handleResultPushConfigStateMark, which
     * handles a later intent. It is static so that the value outlives the first handler call. It
     * is reset to false on every config pull that parses.
     */
    private static boolean disableRebootOnConfigUpdate = false;

    public FieldServiceDataTransportService() {
        super("FieldServiceDataTransportService");
    }

    /**
     * Each intent is handled here in turn on the worker thread. A null intent or a null action
     * only logs and returns, so no timing line is logged for them. Every other action runs exactly
     * one case and then logs how long it took.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "intent is null ");
            return;
        }

        Log.i(TAG, "FieldServiceDataTransportService started: " + intent.getAction());
        String action = intent.getAction();

        // Only the result actions use these bytes. They hold the encoded reply that
        // decodeResultBytes expects, and trigger actions ignore them.
        byte[] data = intent.getByteArrayExtra("Data");

        if (action == null) {
            Log.e(TAG, "action is null ");
            return;
        }

        // elapsedRealtime is monotonic, so the duration logged at the end is not changed by
        // wall-clock updates during the call.
        long nowStart = SystemClock.elapsedRealtime();
        switch (action) {
            // Trigger cases that take a "source" extra prefix it with "from broadcast " so that
            // log lines tell these calls apart from internal ones, such as "from push all".
            case "data.transport.trigger.stats.send": {
                String source = intent.getStringExtra("source");
                pushUsageStats("from broadcast " +source);
                break;
            }
            case "data.transport.push.updates.all": {
                pushAllUpdates();
                break;
            }

            case "data.transport.push.updates.field.report": {
                String source = intent.getStringExtra("source");
                pushNewFieldReports("from broadcast " + source);
                break;
            }

            case "data.transport.push.updates.messages.new": {
                pushNewMessages();
                break;
            }
            case "data.transport.push.updates.messages.updates": {
                String source = intent.getStringExtra("source");
                pushMessagesUpdates("from broadcast " +source);
                break;
            }
            case "data.transport.push.updates.trip": {
                String source = intent.getStringExtra("source");
                pushTripsUpdates("from broadcast " +source);
                break;
            }

            case "data.transport.trigger.push.audit": {
                // Both ids arrive as string extras. A missing or non-numeric value becomes -1
                // through the parse helpers, and the audit request is still built with it.
                long offId = parseLong(intent.getStringExtra("offId"));
                int step = parseInteger(intent.getStringExtra("step"));
                String source = intent.getStringExtra("source");
                pushAuditLog("from broadcast " + source, offId, step);
                break;
            }
            case "data.transport.push.updates.path.eval": {
                pushPathEvalResult();
                break;
            }

            // From here on, result cases receive the reply bytes plus the action name, and the
            // action is used only in log lines when decoding finds nothing.
            case "data.transport.result.push.new.field.reports": {
                handleResultPushNewFieldReports(data, action);
                break;
            }
            case "data.transport.result.push.trip.updates": {
                handleResultPushTripsUpdates(data, action);
                break;
            }
            case "data.transport.result.push.trip.state.mark": {
                handleResultPushTripsStateMark(data, action);
                break;
            }
            case "data.transport.result.push.msgs.updates": {
                handleResultPushMessagesUpdates(data, action);
                break;
            }

            case "data.transport.result.push.msgs.state.mark": {
                handleResultPushMessagesStateMark(data, action);
                break;
            }
            case "data.transport.result.push.new.msgs": {
                handleResultPushNewMessages(data, action);
                break;
            }
            case "data.transport.result.pull.config.state.mark": {
                handleResultPushConfigStateMark(data, action);
                break;
            }

            case "data.transport.result.stats.send": {
                handleResultPushUsageStats(data, action);
                break;
            }

            case "data.transport.result.push.audit": {
                handleResultPushAuditLog(data, action);
                break;
            }
            // Pull triggers always queue a request, with no empty-payload check, because the
            // factory's pull request carries no pending local data.
            case "data.transport.trigger.pull.trip.updates": {
                pullActiveTrip();
                break;
            }
            case "data.transport.trigger.pull.msgs.updates": {
                pullMessagesUpdates();
                break;
            }
            case "data.transport.trigger.pull.new.msgs": {
                pullNewMessages();
                break;
            }
            case "data.transport.trigger.pull.config": {
                pullDeviceConfig();
                break;
            }
            case "data.transport.result.pull.msgs.updates": {
                handleResultPullMessagesUpdates(data, action);
                break;
            }
            case "data.transport.result.pull.new.msgs": {
                handleResultPullNewMessages(data, action);
                break;
            }
            case "data.transport.result.pull.config": {
                handleResultPullDeviceConfig(data, action);
                break;
            }
            case "data.transport.result.pull.active.trip": {
                handleResultPullActiveTrip(data, action);
                break;
            }
            case "data.transport.result.remaing.path": {
                handleResultGetRemainingPath(data, action);
                break;
            }

            case "data.transport.trigger.pull.path.eval": {
                triggerPathEval();
                break;
            }
            case "data.transport.result.push.path.eval.result": {
                handleResultPushPathEval(data, action);
                break;
            }
            case "data.transport.result.pull.path.eval": {
                handleResultGetPathEval(data, action);
                break;
            }
            case "data.transport.result.pull.latest.field.reports": {
                handleResultPullFieldReportState(data, action);
                break;
            }
            case "data.transport.result.push.latest.field.reports.pull.state.mark": {
                handleResultPushFieldReportStateMark(data, action);
                break;
            }

            // Unknown actions fall through to the dispatcher, which is created once on first use.
            // A false return from dispatch means no job matched the action, and only a warning is
            // logged. Any exception from creating or dispatching is caught and logged with its
            // message, so the end-of-call timing line still runs.
            default: {
                try {
                    if(jobManager == null) {
                        // jobs transport mechanism
                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRANSPORT, "fieldServiceDataTransportService",
                                "jobs transport manager initialize ");
                        jobManager = HandlerDispatcher.createDefault();
                    }
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRANSPORT, "fieldServiceDataTransportService",
                            "EXECUTING TRANSPORT JOB: " + action);
                    if (!jobManager.dispatch(action, data, intent)) {
                        AuditLogger.logWarnMessage(AuditLogger.EventCategory.SYSTEM, "fieldServiceDataTransportService", "unknown action: " + action);
                    }
                    break;
                } catch (Exception e) {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.EXCEPTION, "fieldServiceDataTransportService",
                            "ERROR EXECUTING TRANSPORT JOB: " + action + " "+ e.getMessage());
                }
                break;
            }
        }
        long now = SystemClock.elapsedRealtime();
        Log.i(TAG, "FieldServiceDataTransportService end: " + intent.getAction() + " time: " + (now-nowStart));
    }


    /**
     * Turns a string extra into an int. Any failure gives -1: null, text such as "abc", or a value
     * beyond int range such as "3000000000". Example: "7" gives 7. A real "-1" cannot be told
     * apart from a failure.
     */
    private static int parseInteger(String data) {
        try {
            return Integer.valueOf(data);
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Same as parseInteger, but with long range. Example: "123456789012" gives 123456789012, and
     * null gives -1.
     */
    private static long parseLong(String data) {
        try {
            return Long.valueOf(data);
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Does nothing until the service config is loaded. Each push group runs only when its tab is
     * enabled, and field reports go if any one of the three report-like tabs is on. New messages
     * are queued before message updates, so their requests enter the queue in that order.
     */
    private static void pushAllUpdates() {
        if(ApplicationContextHandler.getInstance().getServiceConfig() != null) {
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages()){
                pushNewMessages();
                pushMessagesUpdates("from push all");
            }
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders()){
                pushTripsUpdates("from push all");
            }
            if (ApplicationContextHandler.getInstance().getTabsPreference().isFieldReportsTabEnabled() || ApplicationContextHandler.getInstance().getTabsPreference().isFormsTabEnabled() ||
                    ApplicationContextHandler.getInstance().getTabsPreference().isChecklistsTabEnabled()){
                pushNewFieldReports("from push all");
            }
        }
    }

    /**
     * Like every push here, it treats a payload shorter than two elements as "nothing to send" and
     * queues nothing. Otherwise element 0 is the endpoint that gets logged. The reply is routed
     * back as the stats result action, whose handler only logs it.
     */
    public static void pushUsageStats(String source) {
        Log.i(TAG, "handlePushUsageStats " + source);
        String[] payload = TransportRequestFactory.createStatsPushRequest();
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push usage stats (" + source + "): " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.stats.send", "Telemetry");
        } else {
            Log.i(TAG, "handlePushUsageStats - nothing to push");
        }
    }

    public static void pushAuditLog(String source, long offId, int step) {
        Log.i(TAG, "handlePushAuditLog: " + offId + " " + step +" " + source);
        // offId and step are passed through unchecked, so -1 from a failed parse reaches the
        // factory as is.
        String[] payload = TransportRequestFactory.createAuditPushRequest(offId, step);
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push audit log (" + source + "): " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.audit", "Telemetry");
        } else {
            Log.i(TAG, "handlePushAuditLog - nothing to push");
        }
    }

    /**
     * Sends at once through RestAsyncTask rather than through the comm service queue, so no result
     * intent is produced and the empty onResponseReady drops the reply. No length check is made,
     * so the factory's array must hold the endpoint at index 0 and the body at index 1.
     */
    public static void sendPostRequest(String name, String trace,  int priority) {
        String[] payload = TransportRequestFactory.createExceptionsPushRequest(name, trace);
        RestClient restClient = new RestClient(payload[0], RestClient.HttpMethod.POST, priority);
        restClient.addHeader("Content-Type", "application/json;charset=utf-8");
        restClient.setBody(payload[1]);

        RestAsyncTask restAsyncTask = new RestAsyncTask(ApplicationContextHandler.getInstance(), restClient) {
            @Override
            public void onResponseReady() {

            }

            @Override
            public boolean isRequestValid() {
                // Returning true lets the task send with no extra validation step.
                return true;
            }
        };
        restAsyncTask.execute();
    }

    /**
     * Same direct-send path as sendPostRequest, with arguments and a screenshot string added to
     * the body by the factory. Its reply is likewise dropped.
     */
    public static void sendPostRequestWithArgs(String name, String trace, String args, String screenshot, int priority) {
        String[] payload = TransportRequestFactory.createDebugInfoPushRequest(name, trace, args, screenshot);
        RestClient restClient = new RestClient(payload[0], RestClient.HttpMethod.POST, priority);
        restClient.addHeader("Content-Type", "application/json;charset=utf-8");
        restClient.setBody(payload[1]);

        RestAsyncTask restAsyncTask = new RestAsyncTask(ApplicationContextHandler.getInstance(), restClient) {
            @Override
            public void onResponseReady() {

            }

            @Override
            public boolean isRequestValid() {
                return true;
            }
        };
        restAsyncTask.execute();
    }


    /**
     * The reply arrives as the new-messages result action, which updates local state and then
     * broadcasts a message reload.
     */
    private static void pushNewMessages() {
        String[] payload = TransportRequestFactory.createNewMessagesPushRequest();
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push new messages: " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.new.msgs", "Messages");
        } else {
            Log.i(TAG, "handlePushUpdatesNewMSGs - nothing to push");
        }
    }

    /**
     * The request comes from FieldReportSync rather than TransportRequestFactory. Its reply is
     * handled by handleResultPushNewFieldReports.
     */
    private static void pushNewFieldReports(String source) {
        String[] payload = FieldReportSync.buildPushNewReportsRequest();
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push new field reports (" + source + "): " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.new.field.reports", "FieldReports");
        } else {
            Log.i(TAG, "handlePushUpdatesNewFieldReports - nothing to push");
        }
    }

    /**
     * Also called after a pull that brought new messages, with the source "from new msgs pull".
     */
    private static void pushMessagesUpdates(String source) {
        String[] payload = TransportRequestFactory.createMessagesUpdatesPushRequest();
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push messages (" + source + ") updates: " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.msgs.updates", "Messages");
        } else {
            Log.i(TAG, "handlePushUpdatesMSGsUpdates - nothing to push");
        }
    }

    /**
     * Its reply is passed to SyncResponseHandler by handleResultPushTripsUpdates, and nothing is
     * broadcast.
     */
    private static void pushTripsUpdates(String source) {
        String[] payload = TransportRequestFactory.createTripsUpdatesPushRequest();
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "Going to push trips updates (" + source +") updates: " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.trip.updates", "Trips");
        } else {
            Log.i(TAG, "handlePushUpdatesTripsUpdates - nothing to push");
        }
    }

    /**
     * Reads five static fields of the emulator activity class, so it sends whatever values that
     * activity last stored there. Nothing is checked here before they go to the factory.
     */
    private static void pushPathEvalResult() {
        String[] payload = TransportRequestFactory.createPathEvalResultPushRequest(SygicEmulatorActivity.imei,
                SygicEmulatorActivity.taskSyncId, SygicEmulatorActivity.evaluationResult, SygicEmulatorActivity.sygicState, SygicEmulatorActivity.adminMode);
        if (payload.length >= 2) {
            String url = payload[0];
            String endPoint = url;
            Log.i(TAG, "GhandlePushUpdatesPathEvalResult: " + endPoint);
            ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.push.path.eval.result", "Path");
        } else {
            Log.i(TAG, "handlePushUpdatesPathEvalResult - nothing to push");
        }
    }

    /**
     * Its reply goes to handleResultPullNewMessages, which can in turn queue a message-updates
     * push.
     */
    private static void pullNewMessages() {
        String[] payload = TransportRequestFactory.createMessagesPullRequest();
        String url = payload[0];
        String endPoint = url;
        Log.i(TAG, "Going to call for new messages pull: " + endPoint);
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.pull.new.msgs", "Messages");
    }

    /**
     * Its reply can lead to a state-mark request that confirms to the server which updates were
     * applied.
     */
    private static void pullMessagesUpdates() {
        String[] payload = TransportRequestFactory.createMessagesUpdatesPullRequest();
        String url = payload[0];
        String endPoint = url;
        Log.i(TAG, "Going to call for messages updates pull: " + endPoint);
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.pull.msgs.updates", "Messages");
    }

    /**
     * Part of a three-step chain: this pull, then the config result queues a state mark, then the
     * state-mark result may restart the app.
     */
    private static void pullDeviceConfig() {
        String[] payload = TransportRequestFactory.createConfigPullRequest();
        String url = payload[0];
        String endPoint = url;
        Log.i(TAG, "Going to call for device config pull: " + endPoint);
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.pull.config", "Config");
    }

    /**
     * Its reply always queues a trips state mark, whatever the reply says about changes.
     */
    private static void pullActiveTrip() {
        String[] payload = TransportRequestFactory.createActiveTripsPullRequest();
        String url = payload[0];
        String endPoint = url;
        Log.i(TAG, "Going to call for active trip pull: " + endPoint);
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.pull.active.trip", "Trips");
    }




    // ------------------------- PUSH RESULTS --------------------------


    private static void handleResultPushUsageStats(byte[] data, String action) {
        // Like the other result handlers, it stops after one error log when decoding or parsing
        // yields null. Here a good reply is only logged.
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushUsageStats JSON result unrecognized");
            return;
        }
        Log.i(TAG, "action: " + action + " result: " + parsedRoot.toJSONString());
    }

    private static void handleResultPushPathEval(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushPathEvalResult JSON result unrecognized");
            return;
        }
        Log.i(TAG, "action: " + action + " result: " + parsedRoot.toJSONString());
    }


    private static void handleResultPushAuditLog(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushAuditLog JSON result unrecognized");
            return;
        }
        Log.i(TAG, "action: " + action + " result: " + parsedRoot.toJSONString());
    }

    /**
     * The reload broadcast goes out only after SyncResponseHandler has processed the reply, so
     * listeners that reload see the updated state.
     */
    private static void handleResultPushNewMessages(byte[] data, String action) {

        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushNewMSGs JSON result unrecognized");
            return;
        }
        SyncResponseHandler.handlePushNewMessagesResponse(parsedRoot);

        Intent broadcastIntent = new Intent("MSGS_RELOAD_BROADCAST");
        android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(broadcastIntent);
    }


    /**
     * Nothing happens unless the reply carries at least one new message. Then it queues a
     * message-updates push, broadcasts a reload, writes an audit entry with the ids, and notifies
     * about the last message in the list. Example: three new messages lead to a notification for
     * the one at index 2.
     */
    private static void handleResultPullNewMessages(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPullNewMSGs JSON result unrecognized");
            return;
        }
        List<ChatMessage> newMessages = SyncResponseHandler.handleNewMessagesPullResponse(parsedRoot);
        if (!newMessages.isEmpty()) {
            String source  = "from new msgs pull";
            pushMessagesUpdates(source);
            Intent broadcastIntent = new Intent("MSGS_RELOAD_BROADCAST");
            android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(broadcastIntent);
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.MESSAGES, "newMessagesReceived",
                    JsonConverter.idsToJson(newMessages));
            SeriousNotifier.getInstance().onServiceEvent(new Message(newMessages.get(newMessages.size() - 1)));
        }
    }

    private static void handleResultPushMessagesUpdates(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushMSGsUpdates JSON result unrecognized");
            return;
        }
        SyncResponseHandler.handlePushMessagesUpdatesResponse(parsedRoot);
    }


    /**
     * The handler's boolean decides everything. When it is false, neither a state mark nor a
     * reload happens. When it is true, the reload broadcast goes out even if the factory had no
     * state-mark body to send.
     */
    private static void handleResultPullMessagesUpdates(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPullMSGsUpdates JSON result unrecognized");
            return;
        }
        boolean shouldConfirmStateMark = SyncResponseHandler.handleMessagesUpdatesMark(parsedRoot);
        if (shouldConfirmStateMark) {
            String[] request = TransportRequestFactory.createMessagesStateMarkRequest();
            if (request.length >= 2) {
                ApplicationContextHandler.getInstance().getCommService().queueMessage(request, "data.transport.result.push.msgs.state.mark", "Messages");
            } else {
                Log.i(TAG, "handleResultPullMSGsUpdates state mark push - nothing to push");
            }
            Intent broadcastIntent = new Intent("MSGS_RELOAD_BROADCAST");
            android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(broadcastIntent);
        }
    }

    private static void handleResultPushMessagesStateMark(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushMSGsStateMark JSON result unrecognized");
            return;
        }
        Log.i(TAG, "handleResultPushMSGsStateMark JSON result OK");
    }


    /**
     * The flag is cleared before the reply is handled so that a true value from an earlier config
     * pull cannot carry over. status[0] says whether to confirm with a state mark, and status[1]
     * whether to skip the restart. Example: {true, true} queues the state mark and later skips the
     * restart. With {false, x}, nothing is queued and no restart follows.
     */
    private static void handleResultPullDeviceConfig(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPullDeviceConfig JSON result unrecognized");
            return;
        }

        disableRebootOnConfigUpdate = false;
        boolean[] status = SyncResponseHandler.handleConfigPullResponse(parsedRoot);
        boolean shouldConfirmStateMark = status[0];
        disableRebootOnConfigUpdate = status[1] == true;

        if (!shouldConfirmStateMark) {
            Log.w(TAG, "config response was invalid and statemark was not updated, disabling statemark confirm push");
            return;
        }
        String[] request = TransportRequestFactory.createConfigStateMarkRequest();
        if (request.length >= 2) {
            ApplicationContextHandler.getInstance().getCommService().queueMessage(request, "data.transport.result.pull.config.state.mark", "Config");
        } else {
            Log.i(TAG, "handleResultPullDeviceConfig state mark push - nothing to push");
        }
    }

    /**
     * Runs only after the server answers the state mark queued by handleResultPullDeviceConfig.
     * The app restarts unless that config reply set the skip flag.
     */
    private static void handleResultPushConfigStateMark(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushConfigStateMark JSON result unrecognized");
            return;
        }

        Log.i(TAG, "handleResultPushConfigStateMark JSON result OK, reloading app");
        if (disableRebootOnConfigUpdate) {
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "handleResultPushConfigStateMark", "disableRebootOnConfigUpdate is true, " +
                    "ignoring app reboot");
        } else {
            ApplicationContextHandler.getInstance().restartApp(null);
        }
    }

    /**
     * Same confirm pattern as device config: a state mark is queued only when FieldReportSync
     * reports the reply as applied, and the request also comes from FieldReportSync.
     */
    private static void handleResultPullFieldReportState(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPullFieldReportLatestState JSON result unrecognized");
            return;
        }

        boolean shouldConfirmStateMark = FieldReportSync.handleLatestStateResponse(parsedRoot);
        if (!shouldConfirmStateMark) {
            Log.w(TAG, "handleFieldReportLatestStatePullResponse was false, disabling statemark confirm push");
            return;
        }

        String[] request = FieldReportSync.buildStateMarkRequest();
        if (request.length >= 2) {
            ApplicationContextHandler.getInstance().getCommService().queueMessage(request, "data.transport.result.push.latest.field.reports.pull.state.mark", "FieldReports");
        } else {
            Log.i(TAG, "handleFieldReportLatestStatePullResponse state mark push - nothing to push");
        }
    }

    /**
     * Ends the field report state chain. A good reply is only logged, and nothing further is
     * queued.
     */
    private static void handleResultPushFieldReportStateMark(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushFieldReportLatestStateStateMark JSON result unrecognized");
            return;
        }
        Log.i(TAG, "handleResultPushFieldReportLatestStateStateMark JSON result OK");
    }


    /**
     * A good reply is passed to SyncResponseHandler, and no broadcast follows.
     */
    private static void handleResultPushTripsUpdates(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushTripsUpdates JSON result unrecognized");
            return;
        }
        SyncResponseHandler.handlePushUpdatedTripResponse(parsedRoot);
    }

    /**
     * The state mark is queued before changeLevel is looked at, so the server gets a confirmation
     * even when nothing changed. A null changeLevel sends no broadcast. Any other value is
     * broadcast, and only a value above zero also starts the trip notification. Example: 0 only
     * broadcasts, and 2 broadcasts and notifies.
     */
    private static void handleResultPullActiveTrip(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPullActiveTripFromServer JSON result unrecognized");
            return;
        }
        Integer changeLevel = SyncResponseHandler.handleActiveTripPullResponse(parsedRoot);
        String[] request = TransportRequestFactory.createTripsStateMarkRequest();
        if (request.length >= 2) {
            ApplicationContextHandler.getInstance().getCommService().queueMessage(request, "data.transport.result.push.trip.state.mark", "Trips");
        } else {
            Log.i(TAG, "handleResultPullActiveTripFromServer state mark push - nothing to push");
        }

        if(changeLevel != null) {
            Intent i = new Intent("active.trip.data.changed");
            i.putExtra("action.getActiveTrip.changeLevel", changeLevel);
            android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(i);
            if(changeLevel > 0) {
                SeriousNotifier.getInstance().startTripNotification();
            }
        }
    }

    /**
     * Last step of the trip pull chain. A good reply is only logged.
     */
    private static void handleResultPushTripsStateMark(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushTripsStateMark JSON result unrecognized");
            return;
        }
        Log.i(TAG, "handleResultPushTripsStateMark JSON result OK");
    }

    /**
     * After the handler processes the reply, the broadcast tells listeners to reload field report
     * data.
     */
    private static void handleResultPushNewFieldReports(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultPushNewFieldReportsToServer JSON result unrecognized");
            return;
        }

        SyncResponseHandler.handlePushNotSynchronizedFieldReportsResponse(parsedRoot);
        Intent intent = new Intent("field.report.data.changed");
        android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
    }

    // ------------ JSON HELPERS ---------

    public static JSONObject parseJsonResult(String resultString){
        JSONObject parsedRoot = null;
        if (resultString == null) {
            return parsedRoot;
        }
        try {
            parsedRoot = (JSONObject) JSONValue.parseWithException(resultString);
        } catch (org.json.simple.parser.ParseException e) {
            Log.e(TAG, "json parse exception: " + resultString, e);
        }
        return parsedRoot;
    }

    /**
     * Null input skips PacketCodec entirely. A null or zero-length decode result returns null
     * after logging the action, and parseJsonResult then passes that on as null. Otherwise the
     * bytes are read as UTF-8 and the full text is logged.
     */
    public static String decodeResultBytes(byte[] encoded, String action){
        byte[] decoded = null;
        if(encoded != null){
            decoded = PacketCodec.decode(encoded);
        }
        if (decoded == null || decoded.length == 0) {
            Log.e(TAG, "no results for action: " + action);
            return null;
        }

        String jsonMessage = new String(decoded, UTF8);
        Log.i(TAG, "parsed byte result: " + jsonMessage);
        return jsonMessage;
    }


    /**
     * Answers both pushRemainingPath and pushDebugPath, because both queue with this result
     * action.
     */
    private static void handleResultGetRemainingPath(byte[] data, String action) {
        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultGetRemainingPath JSON result unrecognized");
            return;
        }

        String taskListJson = null;
        JSONObject taskList = null;
        if (parsedRoot != null){
            // json-simple gives nested objects as JSONObject and integers as Long, which is why
            // these casts are used. A "data" value of another type would fail the cast.
            taskList = (JSONObject)parsedRoot.get("data");
        }
        String status = (String)parsedRoot.get("status");
        Long taskSyncId = (Long)parsedRoot.get("taskSyncId");

        if(taskList != null){
            taskListJson = taskList.toJSONString();
        }


        Log.i(TAG, "action: " + action + " result: " + parsedRoot.toJSONString() +" "+status+ " "+ taskSyncId+ " "+ taskListJson );

        // The "data" extra is added only when the reply had a task list, so receivers must allow
        // for it to be missing. Status and taskSyncId are always put, even when null.
        Intent intent = new Intent();
        intent.putExtra("status", status);
        intent.putExtra("taskSyncId", taskSyncId);
        if (taskListJson != null){
            intent.putExtra("data", taskListJson);
        }
        intent.setAction("remote.sygic.plan.result.receiver");
        android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
    }


    /**
     * The whole parsed reply is handed to the activity as a JSON string in evaluation mode.
     */
    private static void handleResultGetPathEval(byte[] data, String action) {

        String jsonResult = decodeResultBytes(data, action);
        JSONObject parsedRoot = parseJsonResult(jsonResult);
        if (parsedRoot == null) {
            Log.e(TAG, "handleResultGetPathEval JSON result unrecognized");
            return;
        }

        Intent intent = new Intent(ApplicationContextHandler.getInstance(), SygicEmulatorActivity.class);
        intent.putExtra("evaluationMode", true);
        intent.putExtra("evaluationData", parsedRoot.toJSONString());
        // NEW_TASK is needed to start an activity from the application context rather than from an
        // activity. CLEAR_TASK also clears any existing task before the activity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        ApplicationContextHandler.getInstance().startActivity(intent);
    }


    /**
     * The location becomes "lat,lon" text, for example 54.6,25.2 gives "54.6,25.2". A null
     * location leaves "ll" out of the body. Unlike the factory pushes, the payload is queued with
     * no length check, because buildRemainingPathRequest always returns two elements.
     */
    public static void pushRemainingPath(Long taskSyncId, GeoPoint locInfo, String algType) {
        Log.d(TAG, "getRemainingPath: " + taskSyncId+ " "+ locInfo);

        String ll= null;
        if (locInfo != null){
            ll =  locInfo.getLatitude()+","+locInfo.getLongitude();
        }
        String[] payload = buildRemainingPathRequest(taskSyncId, ll, algType);
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.remaing.path", "Path");
    }


    /**
     * Uses the remaining-path result action on purpose, so the reply takes the same broadcast
     * route as a normal path request.
     */
    public static void pushDebugPath() {
        Log.d(TAG, "callLoadDebugPath: ");
        String[] payload = buildDebugPathRequest();
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.remaing.path", "Path");
    }


    /**
     * Its reply starts the path evaluation activity through handleResultGetPathEval.
     */
    public static void triggerPathEval() {
        Log.d(TAG, "handleTriggerPathEval: ");
        String[] payload = TransportRequestFactory.createPathEvalPullRequest();
        ApplicationContextHandler.getInstance().getCommService().queueMessage(payload, "data.transport.result.pull.path.eval", "Path");
    }


    /**
     * Returns the {endpoint, body} pair that queueMessage expects. algType and ll are left out when
     * null, but taskSyncId is always put, even when null. The body goes through StringSanitizer
     * before it is sent.
     */
    public static String[] buildRemainingPathRequest(Long taskSyncId, String ll, String algType) {
        JSONObject data = new JSONObject();
        data.put("devicePass", DevicePrefs.getDevicePass());
        if (algType != null) {
            data.put("algType", algType);
        }
        data.put("taskSyncId", taskSyncId);
        if (ll != null) {
            data.put("ll", ll);
        }
        // The client value is fixed for every path request built here.
        data.put("client", "tablet");
        String remainingPathUrl = "path/path";
        return new String[]{remainingPathUrl, StringSanitizer.sanitize(data.toJSONString())};
    }

    /**
     * Returns the same {endpoint, body} pair as buildRemainingPathRequest, but with no task,
     * location or algorithm fields. The endpoint differs, and the body is likewise passed through
     * StringSanitizer.
     */
    public static String[] buildDebugPathRequest() {
        JSONObject data = new JSONObject();
        data.put("devicePass", DevicePrefs.getDevicePass());
        data.put("client", "tablet");
        String remainingPathUrl = "path/lastPath";
        return new String[]{remainingPathUrl, StringSanitizer.sanitize(data.toJSONString())};
    }

}
