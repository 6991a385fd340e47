/*
 * Defines the tablet-info trigger and result handlers. The trigger parses the intent's params
 * extra, builds a JSON request for the requested info type and queues it on the comm service,
 * passing along the result handler's name. The result handler decodes the reply bytes and warns
 * when they are not JSON. Each step is recorded through AuditLogger.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.FieldServiceDataTransportService;
import msc.loctracker.fieldservice.android.SettingsActivity;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.DevicePrefs;
import msc.loctracker.fieldservice.comm.CommService;

public class TabletInfoHandlers extends HandlerGroup {

    private static final String TAG = "msc.loctracker.fieldservice.e.c";

    @Override
    public List<TransportHandler> createHandlers() {
        TransportHandler pushTabletInfoHandler = new TransportHandler("data.transport.trigger.push.tablet.info") {
            @Override
            void handle(byte[] msg, Intent intent) {
                // The message bytes are not read; all input comes from the params extra.
                String params = intent.getStringExtra("params");

                AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerPushTabletInfo", params);

                if (params != null) {
                    // Entries with fewer than two parts are skipped, and a repeated key keeps its
                    // last value.
                    String[][] parsedParams = CommService.parseParams(params);

                    if (parsedParams.length > 0) {
                        Map<String, String> p = new HashMap<>();

                        for (String[] kv : parsedParams) {
                            if (kv.length > 1) {
                                p.put(kv[0], kv[1]);
                            }
                        }

                        String type = p.get("type");

                        // A switch on a null String throws NullPointerException, so a missing type
                        // becomes empty and takes the default branch.
                        if (type == null) {
                            type = ""; // Just pass this
                        }

                        JSONObject content = null;

                        // Only loctrackerSettings produces content. sygicState and unknown types
                        // keep content null, yet the request is still built and queued; unknown
                        // types are also logged as a warning.
                        switch (type) {
                            case "loctrackerSettings":
                                content = SettingsActivity.buildSettingsJson();
                                break;
                            case "sygicState":
                                break;
                            default:
                                AuditLogger.logWarnMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerPushTabletInfo", "unknown info type: " + type);
                        }

                        // Element 0 is the relative URL and element 1 the JSON body.
                        String[] transportMessage = buildTabletInfoRequest(type, content);

                        if (transportMessage.length < 2) {
                            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT,
                                    "handleTriggerPushTabletInfo",
                                    "incorrect transport model: " + Arrays.toString(transportMessage));
                            Log.i(TAG, "handlePushAuditLog - nothing to push");
                        } else {
                            String url = transportMessage[0];
                            Log.i(TAG, "Going to push tablet info log: " + url);
                            // Passes the result handler's message name along with the request.
                            ApplicationContextHandler.getInstance().getCommService().queueMessage(
                                    transportMessage,
                                    "data.transport.result.push.tablet.info",
                                    "TabletInfo");
                        }
                    } else {
                        AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerPushTabletInfo", "invalid params");
                    }
                } else {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TRANSPORT, "handleTriggerPushTabletInfo", "invalid params");
                }
            }
        };

        TransportHandler pushTabletInfoResultHandler = new TransportHandler("data.transport.result.push.tablet.info") {
            @Override
            void handle(byte[] msg, Intent intent) {
                // Decodes using the same result name; the reply is only checked for parsing as
                // JSON and is not used further.
                String result = FieldServiceDataTransportService.decodeResultBytes(msg, "data.transport.result.push.tablet.info");

                AuditLogger.logInfoMessage(AuditLogger.EventCategory.TRANSPORT, "handlePushTabletInfoResponse", result);

                if (FieldServiceDataTransportService.parseJsonResult(result) == null) {
                    AuditLogger.logWarnMessage(AuditLogger.EventCategory.TRANSPORT, "handlePushTabletInfoResponse", "response not recognized as JSON");
                    return;
                }
            }
        };

        List<TransportHandler> result = new ArrayList<>();
        result.add(pushTabletInfoHandler);
        result.add(pushTabletInfoResultHandler);

        return result;
    }

    /**
     * Returns {url, body}: url is the relative path tablet/info, and body holds devicePass, type
     * and data. For sygicState the data entry is null, which json-simple writes as null.
     */
    private static String[] buildTabletInfoRequest(String type, JSONObject content) {
        JSONObject msg = new JSONObject();
        msg.put("devicePass", DevicePrefs.getDevicePass());
        msg.put("type", type);
        msg.put("data", content);

        String url = "tablet/info";

        return new String[]{url, msg.toJSONString()};
    }
}
