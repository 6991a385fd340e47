/*
 * Builds the request descriptors the transport layer sends and the broadcast actions it listens
 * for. Each create method gathers the device pass plus any update marks, store contents or loaded
 * config it needs, and returns a String array. Element 0 is a path relative to the service, with
 * an encoded query string for pulls; element 1, present only for pushes, is a JSON body. An empty
 * array is returned when there is nothing to send. The exception and debug-info builders instead
 * return a full URL made from the given server string, and every pull builder shares
 * buildQueryString.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.IntentFilter;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import msc.loctracker.config.AuditLogEntry;
import msc.loctracker.config.AuditLogSerializer;
import msc.loctracker.config.MenuItemList;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.TransferTask;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.database.AuditLogStore;
import msc.loctracker.fieldservice.android.utils.database.MessageStore;
import msc.loctracker.fieldservice.encode.StringSanitizer;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.MessageJsonConverter;
import msc.loctracker.fieldservice.orders.TripOrderSync;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransportRequestFactory {

    private static String LOG_TAG = "msc.loctracker.fieldservice.android.utils.j";

    public static final String[] SECTION_NAMES = {"Config", "Messages", "Trips", "FieldReports", "Telemetry", "Path", "TabletInfo"};

    /**
     * Each of these six result actions is also registered by createIntentFilter, three of them
     * only when the matching menu feature is on.
     */
    public static final String[] RESULT_ACTIONS = {"data.transport.result.pull.new.msgs", "data.transport.result.pull.msgs.updates",
            "data.transport.result.pull.config", "data.transport.result.pull.active.trip",
            "data.transport.result.stats.send", "data.transport.result.push.audit"};

    /**
     * Actions fall into two groups. Those tied to menu features are added only when both a config
     * and a menu list are present. The rest are added in every case: config pull, stats, audit,
     * path evaluation, warnings, tablet info and custom data.
     */
    public static IntentFilter createIntentFilter(ServiceConfig configUsed, MenuItemList menuItems) {

        IntentFilter filter = new IntentFilter();

        // if configuration is not loaded, only the actions common to all
        // configurations are registered
        if (configUsed != null && menuItems != null) {

            if (menuItems.hasMessages()) {
                filter.addAction("data.transport.trigger.pull.new.msgs");
                filter.addAction("data.transport.trigger.pull.msgs.updates");
                filter.addAction("data.transport.push.updates.messages.new");
                filter.addAction("data.transport.push.updates.messages.updates");

                filter.addAction("data.transport.result.pull.new.msgs");
                filter.addAction("data.transport.result.pull.msgs.updates");
                filter.addAction("data.transport.result.push.new.msgs");
                filter.addAction("data.transport.result.push.msgs.updates");
                filter.addAction("data.transport.result.push.msgs.state.mark");
            }

            if (menuItems.hasOrders()) {
                filter.addAction("data.transport.trigger.pull.trip.updates");

                filter.addAction("data.transport.push.updates.trip");
                filter.addAction("data.transport.result.pull.active.trip");
                filter.addAction("data.transport.result.push.trip.updates");
                filter.addAction("data.transport.result.push.trip.state.mark");
            }

            // Field reports are pushed for every tab that files them (the set pushAllUpdates
            // checks), so the shared push and result actions are added once if one is enabled.
            if (menuItems.isFieldReportsTabEnabled() || menuItems.isFormsTabEnabled() || menuItems.isChecklistsTabEnabled()) {
                filter.addAction("data.transport.push.updates.field.report");
                filter.addAction("data.transport.result.push.new.field.reports");
            }

            // The transfer act adds only result actions for the latest field reports pull; no
            // trigger action is registered for it here.
            if (menuItems.hasTransferAct()) {
                filter.addAction("data.transport.result.pull.latest.field.reports");
                filter.addAction("data.transport.result.push.latest.field.reports.pull.state.mark");
            }

            // pushing any updates
            filter.addAction("data.transport.push.updates.all");
        }

        // These are registered even with no config loaded, so a config pull and its confirmation
        // can always be received.
        filter.addAction("data.transport.trigger.pull.config");
        filter.addAction("data.transport.result.pull.config");
        filter.addAction("data.transport.result.pull.config.state.mark");

        filter.addAction("data.transport.result.stats.send");
        filter.addAction("data.transport.trigger.stats.send");

        filter.addAction("data.transport.trigger.push.audit");
        filter.addAction("data.transport.result.push.audit");



        filter.addAction("data.transport.result.remaing.path");
        filter.addAction("data.transport.trigger.pull.path.eval");
        filter.addAction("data.transport.result.pull.path.eval");
        filter.addAction("data.transport.push.updates.path.eval");
        filter.addAction("data.transport.result.push.path.eval.result");

        filter.addAction("data.transport.trigger.show.warning");
        filter.addAction("data.transport.trigger.push.tablet.info");

        filter.addAction("data.transport.result.push.tablet.info");

        // custom data push
        filter.addAction("data.transport.push.updates.custom.data");
        filter.addAction("data.transport.result.push.updates.custom.data");

        return filter;
    }

    /**
     * Produces a single element, a GET path such as
     * deviceConfig?appVersionName=...&devicePass=.... configId and the field-report ids are
     * appended only for what is already loaded, and tabletTemplateKeys only when joinedTypes gives
     * a non-empty string.
     */
    public static String[] createConfigPullRequest() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appVersionName", "1.0.81"));
        params.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));
        ServiceConfig config = ApplicationContextHandler.getInstance().getServiceConfig();
        if (config != null) {
            params.add(new BasicNameValuePair("configId", config.getId() + ""));
        }
        TransferTask transferTask = ApplicationContextHandler.getInstance().getFieldReportTemplates();
        if (transferTask != null) {
            params.add(new BasicNameValuePair("fieldReportBaseConfigId", transferTask.getId() + ""));
            if (transferTask.getMergedParamsId() != null) {
                params.add(new BasicNameValuePair("fieldReportConfigMergeId", transferTask.getMergedParamsId() + ""));
            }
            String templateKeys = transferTask.joinedTypes();
            if (templateKeys != null && !templateKeys.isEmpty()) {
                params.add(new BasicNameValuePair("tabletTemplateKeys", templateKeys));
            }
        }
        return new String[]{
                "deviceConfig" + buildQueryString(params)
        };
    }

    /**
     * An update mark of -1 means no config mark is stored, so nothing is sent. Otherwise the body
     * carries the mark with the update status and its description. With no loaded config the body
     * is still sent, only without configId. fieldReportConfigMergeId is put even when null, which
     * json-simple writes as null.
     */
    public static String[] createConfigStateMarkRequest() {

        long lastUpdateMark = ApplicationContextHandler.getConfigUpdateMark();

        if (lastUpdateMark == -1) {
            Log.w(LOG_TAG, "Trying to push not existing config read mark");
            return new String[0];
        }
        org.json.simple.JSONObject call = new org.json.simple.JSONObject();
        call.put("devicePass", DevicePrefs.getDevicePass());
        call.put("lastUpdateMark", lastUpdateMark);
        call.put("configUpdateStatus", ApplicationContextHandler.getConfigUpdateStatus());
        call.put("configUpdateStatusDesc", ApplicationContextHandler.getConfigUpdateStatusDesc());

        ServiceConfig config = ApplicationContextHandler.getInstance().getServiceConfig();
        if (config != null) {
            call.put("configId", config.getId());
        } else {
            Log.e(LOG_TAG, "Pushing empty config confirm");
        }
        TransferTask task = ApplicationContextHandler.getInstance().getFieldReportTemplates();
        if (task != null) {
            call.put("fieldReportBaseConfigId", task.getId());
            call.put("fieldReportConfigMergeId", task.getMergedParamsId());
        }
        return new String[]{
                "deviceConfig/stateMark",
                StringSanitizer.sanitize(call.toJSONString())
        };
    }


    /**
     * Only the device pass is sent, for example messages?devicePass=abc.
     */
    public static String[] createMessagesPullRequest() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));

        return new String[]{
                "messages" +  buildQueryString(params)
        };
    }

    /**
     * lastUpdateMark is left out when the stored mark is -1, giving just
     * trips/active?devicePass=.... With mark 42 the path ends ?devicePass=...&lastUpdateMark=42.
     */
    public static String[] createActiveTripsPullRequest() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));
        long lastUpdateMark = ApplicationContextHandler.getTripsUpdateMark();
        if (lastUpdateMark != -1) {
            params.add(new BasicNameValuePair("lastUpdateMark", lastUpdateMark + ""));
        }

        return new String[]{
                "trips/active" + buildQueryString(params)
        };
    }


    /**
     * The same -1 rule applies as in the trips pull, but here lastUpdateMark comes before
     * devicePass in the query.
     */
    public static String[] createMessagesUpdatesPullRequest() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        long lastUpdateMark = ApplicationContextHandler.getMessagesUpdateMark();
        if (lastUpdateMark != -1) {
            params.add(new BasicNameValuePair("lastUpdateMark", lastUpdateMark + ""));
        }
        params.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));

        return new String[]{
                "messages/updates" + buildQueryString(params)
        };
    }

    /**
     * Wraps the stats JSON from ApplicationContextHandler under data; unlike the message and trip
     * pushes, the body is not passed through StringSanitizer.
     */
    public static String[] createStatsPushRequest() {

        org.json.simple.JSONObject dataJson = ApplicationContextHandler.getInstance().getStatsJson();
        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("data", dataJson);

        return new String[]{
                "stats/pushStats", statsPusCallJson.toJSONString()
        };
    }

    /**
     * A lastId above 0 selects entries before that id through queryEntriesBefore; 0 or a negative
     * value reads from the start through queryEntries(0, ...). A maxSize outside 1..5000 becomes
     * 5000, so 0 or 8000 give 5000 while 200 stays 200.
     */
    public static String[] createAuditPushRequest(long lastId, int maxSize) {
        final int AUDIT_PUSH_MAX_SIZE = 5000;

        if (lastId < 0) {
            lastId = 0;
        }

        if (maxSize <= 0 || maxSize > AUDIT_PUSH_MAX_SIZE) {
            maxSize = AUDIT_PUSH_MAX_SIZE;
        }
        List<AuditLogEntry> entries = null;
        if (lastId > 0) {
            entries = AuditLogStore.queryEntriesBefore(lastId, maxSize);
        } else {
            entries = AuditLogStore.queryEntries(0, maxSize);
        }

        // The smallest id in the batch, e.g. ids 812, 790, 805 give 790; it stays null when the
        // batch is empty.
        Long minQueriedId = null;
        for (AuditLogEntry eInfo : entries) {
            minQueriedId = minQueriedId != null ? Math.min(minQueriedId, eInfo.getId()) : eInfo.getId();
        }

        // totalValues counts the whole store, not the batch. The warning is set only when the
        // batch size equals exactly 5000, so a smaller maxSize never triggers it.
        org.json.simple.JSONObject infoJson = new org.json.simple.JSONObject();
        infoJson.put("lastId", minQueriedId);
        infoJson.put("totalValues", AuditLogStore.countEntries());
        infoJson.put("warnings", entries.size() == AUDIT_PUSH_MAX_SIZE ? "list is truncated max size of " + AUDIT_PUSH_MAX_SIZE + " reached" : null);

        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("entries", AuditLogSerializer.toJsonArray(entries));
        statsPusCallJson.put("message", infoJson);

        return new String[]{
                "audit", statsPusCallJson.toJSONString()
        };
    }


    /**
     * Unlike the relative builders, element 0 is a full URL: server string S gives
     * S/TabletAppService/REST/exceptions. content is sent as a plain string under data.
     */
    public static String[] createExceptionsPushRequest(String serverDeviceString, String content) {
        String fullUrl = serverDeviceString + "/" + "TabletAppService/REST/exceptions";
        org.json.simple.JSONObject json = new org.json.simple.JSONObject();
        json.put("devicePass", DevicePrefs.getDevicePass());
        json.put("data", content);

        return new String[]{
                fullUrl, json.toJSONString()
        };
    }

    /**
     * Uses the same layout as the exceptions push but posts to TabletAppService/REST/debuginfo,
     * adding the IMEI and infoText (as tag) to the body.
     */
    public static String[] createDebugInfoPushRequest(String serverDeviceString, String imei, String infoText, String content) {
        String fullUrl = serverDeviceString + "/" + "TabletAppService/REST/debuginfo";
        org.json.simple.JSONObject json = new org.json.simple.JSONObject();
        json.put("devicePass", DevicePrefs.getDevicePass());
        json.put("data", content);
        json.put("imei", imei);
        json.put("tag", infoText);

        return new String[]{
                fullUrl, json.toJSONString()
        };
    }

    /**
     * Reads new device messages with 100 as the batch argument. It returns an empty array when
     * none are waiting, so nothing is sent.
     */
    public static String[] createNewMessagesPushRequest() {

        List<ChatMessage> itemsList = MessageStore.getNewDeviceMessages(100);

        Log.i(LOG_TAG, "createTransportModelForPushNewMessagesToLocTracker total items: " + itemsList.size());

        if (itemsList.isEmpty()) {
            return new String[0];
        }

        // set message state as sent
        for (ChatMessage item : itemsList) {
            // Copying the local id into remoteId on these in-memory objects makes the serialized
            // JSON carry it.
            item.setRemoteId(item.getId());
        }

        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("messages", MessageJsonConverter.toJsonArray(itemsList));

        return new String[]{
                "messages", StringSanitizer.sanitize(statsPusCallJson.toJSONString())
        };
    }


    /**
     * Takes the store's out-of-sync message list, with 100 as the batch argument; an empty list
     * yields an empty array.
     */
    public static String[] createMessagesUpdatesPushRequest() {

        List<ChatMessage> itemsList = MessageStore.getOutOfSyncLoctrackerMessages(100);
        Log.i(LOG_TAG, "createTransportModelForPushMessagesUpdatesFromDevice total items: " + itemsList.size());

        if (itemsList.isEmpty()) {
            return new String[0];
        }

        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("messages", MessageJsonConverter.toJsonArray(itemsList));

        return new String[]{
                "messages/updates", StringSanitizer.sanitize(statsPusCallJson.toJSONString())
        };
    }

    /**
     * Two exits return nothing: either no unsynchronized trips were loaded, or buildTripsJson
     * gives a null or empty array for them.
     */
    public static String[] createTripsUpdatesPushRequest() {
        List itemsList = TripOrderSync.loadNotSynchronizedTrips();

        if (itemsList == null || itemsList.isEmpty()) {
            Log.i(LOG_TAG, "createTransportModelForPushTripsUpdatesFromDevice called, but no trips found");
            return new String[0];
        }
        org.json.simple.JSONArray jsonArray = SyncResponseHandler.buildTripsJson(itemsList);
        if (jsonArray == null || jsonArray.isEmpty()) {
            Log.w(LOG_TAG, "interesting, trip loaded for changes update, but no changes found: " + itemsList.size());
            return new String[0];
        }
        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("trips", jsonArray);

        return new String[]{
                "trips", StringSanitizer.sanitize(statsPusCallJson.toJSONString())
        };
    }

    /**
     * Confirms the messages update mark. A mark of -1 means none is stored, so an empty array is
     * returned and nothing is pushed.
     */
    public static String[] createMessagesStateMarkRequest() {

        long lastUpdateMark = ApplicationContextHandler.getMessagesUpdateMark();

        if (lastUpdateMark == -1) {
            Log.w(LOG_TAG, "Trying to push not existing msgs read mark");
            return new String[0];
        }
        org.json.simple.JSONObject call = new org.json.simple.JSONObject();
        call.put("devicePass", DevicePrefs.getDevicePass());
        call.put("lastUpdateMark", lastUpdateMark);
        return new String[]{
                "messages/stateMark",
                StringSanitizer.sanitize(call.toJSONString())
        };
    }

    /**
     * Works the same as the messages state mark, but for the trips update mark and the
     * trips/stateMark path.
     */
    public static String[] createTripsStateMarkRequest() {

        long lastUpdateMark = ApplicationContextHandler.getTripsUpdateMark();

        if (lastUpdateMark == -1) {
            Log.w(LOG_TAG, "Trying to push not existing trips read mark");
            return new String[0];
        }

        org.json.simple.JSONObject call = new org.json.simple.JSONObject();
        call.put("devicePass", DevicePrefs.getDevicePass());
        call.put("lastUpdateMark", lastUpdateMark);
        return new String[] {
                "trips/stateMark",
                StringSanitizer.sanitize(call.toJSONString())
        };
    }

    /**
     * Gives path/eval/savedData?devicePass=...&client=tablet, where the client value is fixed.
     */
    public static String[] createPathEvalPullRequest() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));
        params.add(new BasicNameValuePair("client", "tablet"));

        return new String[]{
                "path/eval/savedData" + buildQueryString(params)
        };
    }

    /**
     * The navigation settings go in as nested JSON objects under the driver_navigation keys. A
     * null settings object or taskSyncId is written as JSON null, and useWebNavigation goes out
     * under admin.
     */
    public static String[] createPathEvalResultPushRequest(String imei, Long taskSyncId, org.json.simple.JSONObject navigationSettings, org.json.simple.JSONObject navigationSettingsUsed, boolean useWebNavigation) {
        Log.i(LOG_TAG, "createTransportModelForPathEvalResult total items: ");
        org.json.simple.JSONObject statsPusCallJson = new org.json.simple.JSONObject();
        statsPusCallJson.put("imei", imei);
        statsPusCallJson.put("devicePass", DevicePrefs.getDevicePass());
        statsPusCallJson.put("driver_navigation", navigationSettings);
        statsPusCallJson.put("driver_navigation_settings_used", navigationSettingsUsed);
        statsPusCallJson.put("taskSyncId", taskSyncId);
        statsPusCallJson.put("admin", useWebNavigation);

        return new String[]{
                "path/eval/tabletResult", StringSanitizer.sanitize(statsPusCallJson.toJSONString())
        };
    }



    /**
     * Returns an empty string for an empty list; otherwise it returns ? followed by name=value
     * pairs joined by &. Pairs with a null name are skipped, and a null value yields the bare
     * name. For example, [devicePass=a b, client=null] gives ?devicePass=a+b&client, since
     * URLEncoder turns spaces into +.
     */
    public static String buildQueryString(List<NameValuePair> params) {
        String queryString = "";

        if (!params.isEmpty()) {
            queryString += "?";
            for (NameValuePair pair : params) {
                String param = null;
                if (pair.getName() != null) {
                    param = pair.getName();
                    if (pair.getValue() != null) {
                        try {
                            param += "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            // If encoding fails, the assignment above is skipped and the pair goes
                            // out as its bare name.
                            Log.e(LOG_TAG, "unsupported encoding", e);
                        }
                    }
                }
                if (param != null) {
                    // A length above 1 means a pair already follows the ?, so a separator is
                    // needed. If every pair is skipped, the result is just ?.
                    if (queryString.length() > 1) {
                        queryString += "&" + param;
                    } else {
                        queryString += param;
                    }
                }
            }


        }
        return queryString;


    }
}
