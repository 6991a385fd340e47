/*
 * Builds the requests the device sends to sync field reports, and applies the server's answers to
 * local storage and the download queue. The three build methods return a String array whose first
 * element names a fieldReports resource, or an empty array when there is nothing to push. Pushes
 * and state marks add a sanitized JSON body with the device pass, while the latest-state request
 * puts its parameters in a query string. handleTemplatesResponse saves a new templates config
 * after a version check and queues template files. handleLatestStateResponse stores server report
 * states and queues prefill files it can neither find nor copy locally; both turn on comm service
 * sync when they queue something.
 */
package msc.loctracker.fieldservice.reports;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.MutableInt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.config.ConfigJsonMapper;
import msc.loctracker.config.TransferTask;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportJson;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.DevicePrefs;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.SyncResponseHandler;
import msc.loctracker.fieldservice.android.utils.TransportRequestFactory;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.download.AttachmentType;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.encode.StringSanitizer;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.report.FieldReportStore;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.JsonParams;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldReportSync
{
    /**
     * Log tag used by every Log call in this class; it holds SyncResponseHandler's class name, so
     * these entries appear under that tag.
     */
    private static String tag = SyncResponseHandler.class.getName();

    /**
     * Gathers the reports FieldReportDao gives as out of sync, turns each into a FullReport with a
     * generated name and description, and packs them into one JSON push body. A report whose
     * FullReport cannot be built is logged and left out of this push; nothing here marks any
     * report as synced.
     */
    public static String[] buildPushNewReportsRequest()
    {
        //reports that are not yet synchronized
        List<Report> reports = FieldReportDao.findOutOfSynch(10);

        List<FullReport> reps = new ArrayList<>();
        Map<Long, Attribute> imagesForSynch = new HashMap<>();

        for (Report report : reports)
        {
            // FieldReportFactory returns null when it cannot build the report, which sends the
            // report to the error log branch below instead of the payload.
            FullReport serializedReport = FieldReportFactory.buildReport(report);
            if (serializedReport != null)
            {
                // The submission template for the report type is tried first, and the field report
                // template for the same type only when that is missing. With neither, the report
                // keeps whatever name and description FieldReportFactory gave it.
                Submission submission = ApplicationContextHandler.getInstance().getTemplateForType(serializedReport.getType());
                if (submission != null)
                {
                    // ItemMetaUtils.collectItemTexts builds the name from the template attributes
                    // and the report's attachments, selected by the t_nm key and joined with a
                    // single space; the description below does the same with t_ds.
                    String synthesizedName = ItemMetaUtils.collectItemTexts("t_nm", " ",
                            submission.getAttributes(), serializedReport.getAttachments());
                    serializedReport.setName(synthesizedName);
                    String synthesizedDescription = ItemMetaUtils.collectItemTexts("t_ds", " ",
                            submission.getAttributes(), serializedReport.getAttachments());
                    serializedReport.setDescription(synthesizedDescription);
                }
                else
                {
                    Submission gpsTemp = ApplicationContextHandler.getInstance().getFieldReportTemplateForType(serializedReport.getType());
                    if (gpsTemp != null)
                    {
                        String synthesizedName = ItemMetaUtils.collectItemTexts("t_nm", " ",
                                gpsTemp.getAttributes(), serializedReport.getAttachments());
                        serializedReport.setName(synthesizedName);
                        String synthesizedDescription = ItemMetaUtils.collectItemTexts("t_ds", " ",
                                gpsTemp.getAttributes(), serializedReport.getAttachments());
                        serializedReport.setDescription(synthesizedDescription);
                    }
                }


                for (Attribute a : serializedReport.getAttachments().getAllItems())
                {
                    // Each attachment's synch id is set to its own id before the report is
                    // serialized below.
                    a.setSynchId(a.getId());
                    imagesForSynch.put(a.getId(), a);
                }

                reps.add(serializedReport);
            }
            else
            {
                Log.e(tag, "Report construction failed: " + report.getId());
            }
        }

        Log.i(tag, "createTransportModelForPushNewFieldReportsFromDevice total items: " + reps.size());

        // A zero-length array tells the caller there is no request to send, unlike the two-element
        // array returned otherwise.
        if (reps.isEmpty())
        {
            //nothing to send
            return new String[0];
        }

        JSONObject reqObj = new JSONObject();
        // Body shape is {"devicePass": ..., "fieldReports": [...]}, with one array element per
        // report that was built.
        reqObj.put("devicePass", DevicePrefs.getDevicePass());
        reqObj.put("fieldReports", ReportJson.toJsonArray(reps, true));

        String content = reqObj.toJSONString();

        // First element names the fieldReports resource; second is the JSON body after
        // StringSanitizer.sanitize.
        return new String[]{"fieldReports", StringSanitizer.sanitize(content)};
    }

    /**
     * Builds a GET-style request asking the server for the latest state of each transfer act type
     * that the stored templates define. Only the four truck, trailer, cards and van types are
     * checked, each only when the template has an act for it.
     */
    public static String[] buildLatestStateRequest()
    {
        List<NameValuePair> requestDataJson = new ArrayList<>();
        requestDataJson.add(new BasicNameValuePair("devicePass", DevicePrefs.getDevicePass()));
        TransferTask transferTask = ApplicationContextHandler.getInstance().loadFieldReportTemplates();

        StringBuilder sb = new StringBuilder();

        if (transferTask != null)
        {
            // Each found type is appended with a leading semicolon. With truck and van present, sb
            // becomes ";TRANSFER_ACT_TRUCK;TRANSFER_ACT_VAN" (using each type's toString form),
            // and the first character is removed below.
            if (transferTask.getTruckAct() != null)
            {
                sb.append(";");
                sb.append(ReportType.TRANSFER_ACT_TRUCK.toString());
            }
            if (transferTask.getTrailerAct() != null)
            {
                sb.append(";");
                sb.append(ReportType.TRANSFER_ACT_TRAILER.toString());
            }
            if (transferTask.getCardsAct() != null)
            {
                sb.append(";");
                sb.append(ReportType.TRANSFER_ACT_CARDS.toString());
            }
            if (transferTask.getVanAct() != null)
            {
                sb.append(";");
                sb.append(ReportType.TRANSFER_ACT_VAN.toString());
            }
        }
		// The guard matters when no templates are stored or none of the acts exist: sb is empty,
		// deleteCharAt(0) would throw, and types is sent as an empty string.
		if (sb.length() > 0)
		{
			sb.deleteCharAt(0);
		}
        requestDataJson.add(new BasicNameValuePair("types", sb.toString()));
        // Only one element is returned here; the parameters travel in the query string and there
        // is no body.
        return new String[]{"fieldReports/latestState" + TransportRequestFactory.buildQueryString(requestDataJson)};
    }

    /**
     * Builds a body that reports the device's current state for each of the four transfer act
     * types. Each type gets its own object keyed by the type's toString form, holding the stored
     * report's id and job id, the stored status and the time it last changed.
     */
    public static String[] buildStateMarkRequest()
    {
        ApplicationContextHandler.getInstance();
        JSONObject reqObj = new JSONObject();
        reqObj.put("devicePass", DevicePrefs.getDevicePass());

        String truckState = FieldReportStore.getReportState(ReportType.TRANSFER_ACT_TRUCK);
        String trailerState = FieldReportStore.getReportState(ReportType.TRANSFER_ACT_TRAILER);
        String cardsState = FieldReportStore.getReportState(ReportType.TRANSFER_ACT_CARDS);
        String vanState = FieldReportStore.getReportState(ReportType.TRANSFER_ACT_VAN);

        Long truckLastStateChanged = FieldReportStore.getReportStateChanged(ReportType.TRANSFER_ACT_TRUCK);
        Long trailerLastStateChanged = FieldReportStore.getReportStateChanged(ReportType.TRANSFER_ACT_TRAILER);
        Long cardsLastStateChanged = FieldReportStore.getReportStateChanged(ReportType.TRANSFER_ACT_CARDS);
        Long vanLastStateChanged = FieldReportStore.getReportStateChanged(ReportType.TRANSFER_ACT_VAN);

        FullReport truckExistingReport = FieldReportStore.loadReport(ReportType.TRANSFER_ACT_TRUCK, false);
        FullReport trailerExistingReport = FieldReportStore.loadReport(ReportType.TRANSFER_ACT_TRAILER, false);
        FullReport cardsExistingReport = FieldReportStore.loadReport(ReportType.TRANSFER_ACT_CARDS, false);
        FullReport vanExistingReport = FieldReportStore.loadReport(ReportType.TRANSFER_ACT_VAN, false);

        //serialize TRANSFER_ACT_TRUCK marker
        JSONObject jsonState = new JSONObject();
        // When no report of this type is stored, id and remoteId are sent as JSON null, while
        // status and time still carry whatever FieldReportStore returned.
        jsonState.put("id", truckExistingReport != null ? truckExistingReport.getId() : null);
        // remoteId carries the report's job id, not its local id.
        jsonState.put("remoteId", truckExistingReport != null ? truckExistingReport.getJobId() : null);
        jsonState.put("status", truckState);
        jsonState.put("time", truckLastStateChanged);
        reqObj.put(ReportType.TRANSFER_ACT_TRUCK.toString(), jsonState);

        //serialize TRANSFER_ACT_TRAILER marker
        JSONObject jsonState2 = new JSONObject();
        jsonState2.put("id", trailerExistingReport != null ? trailerExistingReport.getId() : null);
        jsonState2.put("remoteId", trailerExistingReport != null ? trailerExistingReport.getJobId() : null);
        jsonState2.put("status", trailerState);
        jsonState2.put("time", trailerLastStateChanged);
        reqObj.put(ReportType.TRANSFER_ACT_TRAILER.toString(), jsonState2);

        //serialize TRANSFER_ACT_CARDS marker
        JSONObject jsonState3 = new JSONObject();
        jsonState3.put("id", cardsExistingReport != null ? cardsExistingReport.getId() : null);
        jsonState3.put("remoteId", cardsExistingReport != null ? cardsExistingReport.getJobId() : null);
        jsonState3.put("status", cardsState);
        jsonState3.put("time", cardsLastStateChanged);
        reqObj.put(ReportType.TRANSFER_ACT_CARDS.toString(), jsonState3);

        //serialize TRANSFER_ACT_VAN marker
        JSONObject jsonState4 = new JSONObject();
        jsonState4.put("id", vanExistingReport != null ? vanExistingReport.getId() : null);
        jsonState4.put("remoteId", vanExistingReport != null ? vanExistingReport.getJobId() : null);
        jsonState4.put("status", vanState);
        jsonState4.put("time", vanLastStateChanged);
        reqObj.put(ReportType.TRANSFER_ACT_VAN.toString(), jsonState4);

        String content = reqObj.toJSONString();

        // Returned in the same path-and-body form as the push request, with the body sanitized.
        return new String[]{"fieldReports/latestState/stateMark", StringSanitizer.sanitize(content)};
    }

    /**
     * Applies a templates config pulled from the server. It returns true when the response was
     * handled, including a null response and a version mismatch, and false only when parsing fails
     * or an exception is thrown.
     */
    public static boolean handleTemplatesResponse(JSONObject parsedJson)
    {
        try
        {
            if (parsedJson != null)
            {
                // A null result from ConfigJsonMapper means the JSON could not be mapped and leads
                // to the parse error branch.
                TransferTask transferTask = ConfigJsonMapper.fromJsonObject(parsedJson);
                if (transferTask != null)
                {
                    String minAppVersion = transferTask.getMinAppVersion();
                    // 1.0.81 is the app version compared against the version the templates require
                    boolean isVersionOk = isVersionAtLeast(minAppVersion, "1.0.81");

                    // The template's minAppVersion is the required value and 1.0.81 the found one.
                    // With minAppVersion "1.0.80", the last part 80 < 81 gives true. With "1.1.0",
                    // 1 > 0 in the second part gives false. With "1.0" the part counts differ, so
                    // it is false. With a null minAppVersion it is always accepted.
                    if (isVersionOk)
                    {
                        // One counter is shared across every type, so c.value ends as the total
                        // number of download items queued for all templates.
                        MutableInt c = new MutableInt(0);
                        String rez = "";
                        //process templates - > schedule download of items
                        for (ReportType reportType : transferTask.getTypes())
                        {
                            Submission act = transferTask.getAct(reportType);
                            // rez collects, per type, whether an act exists and the boolean result
                            // of queuing its images, and is written to the audit log at the end.
                            rez += reportType + ": " + (act != null) + " ";
                            rez += handleTemplateImages(act, c);
                        }

                        //save templates config
                        ApplicationContextHandler.getInstance().saveFieldReportTemplates(ConfigJsonMapper.toJsonObject(transferTask).toJSONString());

                        // The config is saved before this summary is built, so it is stored even
                        // if some image downloads failed to queue.
                        rez += " newFilesCount: " + c.value;
                        rez += " templatesConfigBaseId: " + transferTask.getId();
                        rez += " templatesConfigMergeId: " + transferTask.getMergedParamsId();

                        // Sync is enabled only when at least one new download item was inserted.
                        if (c.value > 0)
                        {
                            ApplicationContextHandler.getInstance().getCommService().enableSync();
                        }

                        //notify that templates changed
                        Intent intent = new Intent("field.report.templates.changed");
                        // Anything listening locally for this action is told that the templates
                        // changed, after they have been saved.
                        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

                        AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                                rez);
                    }
                    else
                    {
                        AuditLogger.logWarnMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                                "app version is lower than template expected found: 1.0.81 required: " + minAppVersion);
                    }
                    // Reached both after applying templates and after rejecting them on version.
                    // In the rejected case nothing is saved and the previous config stays in
                    // place.
                    return true;
                }
                else
                {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                            "template parse error");
                    return false;
                }
            }
            else
            {
                // A null response clears the stored templates config and still counts as handled.
                ApplicationContextHandler.getInstance().saveFieldReportTemplates(null);
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse: ",
                        "templatesConfig not found or invalid");
                return true;
            }
        }
        catch (Exception x)
        {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse json error: ",
                    x.getMessage());
            // Any exception, including one from saving or queuing, returns false. Steps already
            // done before it are not rolled back.
            return false;
        }
    }

    /**
     * Returns true when found is the same version as required or newer, comparing dot-separated
     * integer parts from left to right. Both strings must split into the same number of parts. A
     * part that is not an integer makes the check fail, and the first unequal part decides the
     * result.
     */
    public static boolean isVersionAtLeast(String required, String found)
    {
        // no validation if template does not require a specific version
        if (required == null)
            return true;

        // nothing to compare against
        if (found == null)
            return false;

        int[] requiredParts = parseVersion(required);
        int[] foundParts = parseVersion(found);

        // Version strings that cannot be compared count as not satisfying the requirement, so
        // "1.0" against "1.0.0" is false even though they look the same.
        if (requiredParts == null || foundParts == null || requiredParts.length != foundParts.length)
        {
            // a part is not an integer or the number of parts differs
            return false;
        }

        for (int i = 0; i < requiredParts.length; i++)
        {
            if (requiredParts[i] > foundParts[i])
            {
                // required part is higher
                return false;
            }
            else if (foundParts[i] > requiredParts[i])
            {
                // found part is higher > no need to check on revision level
                return true;
            }
        }

        // Every part is equal, so found equals required and meets it.
        return true;
    }

    /**
     * Splits on literal dots and parses each piece as an int; "1.0.81" becomes [1, 0, 81]. Any
     * piece that is not a valid int, such as "beta" or the empty piece in "1..2", makes it return
     * null. Trailing dots are dropped by split, so "1.0." becomes [1, 0].
     */
    private static int[] parseVersion(String version)
    {
        String[] parts = version.split("\\.");
        int[] result = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
        {
            try
            {
                result[i] = Integer.parseInt(parts[i]);
            }
            catch (NumberFormatException x)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Stores report states sent by the server, then makes sure each prefill file those reports
     * point to exists in the report directory. A file already there counts as present, one found
     * in the thumbnails directory is copied over, and any other is queued for download. It returns
     * false on a non-ok status, a missing reports array, a null report directory or an exception.
     */
    public static boolean handleLatestStateResponse(JSONObject parsedJson)
    {
        JsonParams jsonParams = new JsonParams(parsedJson);
        try
        {
            // A missing status defaults to the empty string, so it fails the "ok" check like any
            // other value.
            String status = jsonParams.getString("status", "");

            if (!status.equals("ok"))
            {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                        "handleFieldReportTemplatesPullResponse error fail getting rez, response status is not 'ok'");
                return false;
            }

            // The reports array is read from inside result; if either is missing, jsonReports
            // stays null and the else branch below returns false.
            JsonParams jsonResult = jsonParams.getJsonParamsOr("result", (JsonParams) null);

            JSONArray jsonReports = null;
            if (jsonResult != null)
                jsonReports = jsonResult.getArrayOr("reports", (JSONArray) null);

            if (jsonReports != null)
            {
                List<FullReport> fullReportList = ReportJson.fromJsonArray(jsonReports);

                String dirThumbnails = ImageUtils.reportsDirPath();
                String dirFull = FieldReportStore.getDirectoryPath();
                List<String> savedRepTypesList = new ArrayList<>();
                ArrayList<String> prefillImagesToDownload = new ArrayList<>();
                // One server timestamp is taken for the whole batch and used for both dates of
                // every download item created below.
                long currentTime = ApplicationContextHandler.getServerTime();

                int imgsDownloadCount = 0;
                int imgsOnTabletCount = 0;
                int imgsOnTabletCopy = 0;

                for (FullReport fullReport : fullReportList)
                {
                    Submission submission = null;
                    // Templates are reloaded for each report. A report whose type has no act in
                    // the stored templates is skipped entirely: it is not saved and its files are
                    // not checked.
                    TransferTask transferTask = ApplicationContextHandler.getInstance().loadFieldReportTemplates();

                    if (transferTask != null)
                    {
                        submission = transferTask.getAct(fullReport.getType());
                    }

                    if (submission != null)
                    {
                        // Attachments are looked at only after the state is saved; if
                        // saveReportState fails, the report's files are neither copied nor queued.
                        boolean res = FieldReportStore.saveReportState(fullReport);
                        if (res)
                        {
                            savedRepTypesList.add(fullReport.getType().toString());
                            for (Attribute attr : fullReport.getAttachments().getAllItems())
                            {
                                AttributeEx attrEx = submission.findAttribute(attr.getTag());
                                // Only attachments with a matching template attribute that is
                                // prefillable, that have file ids and that are not empty point to
                                // files worth fetching.
                                if (attrEx != null && ItemMetaUtils.isPrefillable(attrEx) &&
                                        ItemMetaUtils.hasFileIds(attr) && !attr.isEmpty())
                                {
                                    String attValue = attr.asString();
                                    String tname = ItemMetaUtils.getThumbnailPath(attr);

                                    // The file name and its thumbnail name must both resolve
                                    // inside both directories. If either would escape, for example
                                    // through "..", the whole attachment is skipped before any
                                    // file is touched.
                                    if (!isWithinDir(dirFull, attValue) || !isWithinDir(dirFull, tname) ||
                                            !isWithinDir(dirThumbnails, attValue) || !isWithinDir(dirThumbnails, tname))
                                    {
                                        Log.w(tag, "Skipping attachment with invalid file name: " + attValue + " " + tname);
                                        continue;
                                    }

                                    //first verify if file does not already exist within final destination
                                    //if exists don't download it
                                    if (!FieldReportStore.fileExists(attValue, dirFull))
                                    {
                                        //then verify if file is already on device
                                        if (FieldReportStore.fileExists(attValue, dirThumbnails))
                                        {
                                            // The file is already on the device in the thumbnails
                                            // directory, so it is copied into the report directory
                                            // instead of downloaded.
                                            File f1 = new File(dirThumbnails, attValue);
                                            File f2 = new File(dirFull, attValue);

                                            if (FileUtils.copyFile(f1, f2))
                                            {
                                                // A failed copy is neither counted nor queued for
                                                // download, so that file stays missing until a later
                                                // response handles it again.
                                                imgsOnTabletCopy++;
                                            }
                                        }
                                        else
                                        {
                                            //File is not on device - download it
                                            prefillImagesToDownload.add(attValue);
                                            imgsDownloadCount++;
                                        }
                                    }
                                    else
                                    {
                                        imgsOnTabletCount++;
                                    }


                                    // The thumbnail goes through the same three-way check as the
                                    // main file: present, copied from the thumbnails directory, or
                                    // queued.
                                    if (!FieldReportStore.fileExists(tname, dirFull))
                                    {

                                        //then verify if file is already on device
                                        if (FieldReportStore.fileExists(tname, dirThumbnails))
                                        {
                                            File f1 = new File(dirThumbnails, tname);
                                            File f2 = new File(dirFull, tname);

                                            if (FileUtils.copyFile(f1, f2))
                                            {
                                                imgsOnTabletCopy++;
                                            }
                                        }
                                        else
                                        {
                                            //File is not on device - download it
                                            prefillImagesToDownload.add(tname);
                                            imgsDownloadCount++;
                                        }
                                    }
                                    else
                                    {
                                        imgsOnTabletCount++;
                                    }
                                }
                            }
                        }
                    }
                }


                // Collects the files whose completed download entries were removed, for the audit
                // summary only.
                List<String> deletedFromDownloads = new ArrayList<>();

                //queue up files to download (if any)
                if (!prefillImagesToDownload.isEmpty())
                {
                    String dirPath = FieldReportStore.getDirectoryPath();
                    // Returning here leaves the report states saved above in place; only the
                    // queuing of downloads is abandoned.
                    if (dirPath == null)
                    {
                        //problem accessing file system
                        AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportLatestStatePullResponse",
                                "downloads dir is null", false);
                        return false;
                    }

                    int downloadItemsCreated = 0;
                    for (String url : prefillImagesToDownload)
                    {
                        if (url != null)
                        {
                            //check if this is already a download and remove if completed
                            DownloadItem itm = DownloadItemDao.findDownloadBySourceId(url);
                            // Only a COMPLETE entry for the same source is deleted first. Entries
                            // in any other state are not removed here, unlike
                            // queueTemplateDownloads, which removes an existing entry whatever its
                            // status.
                            if (itm != null && itm.getStatus() == DownloadStatus.COMPLETE)
                            {
                                DownloadItemDao.deleteDownload(itm.getId());
                                deletedFromDownloads.add(url);
                            }

                            //target file
                            File fl = new File(dirPath, url);

                            // The url fills two of the constructor's fields, the target is its
                            // path under the report directory, and both dates use the server time
                            // read above. Each item is typed as a field report prefill.
                            DownloadItem di = new DownloadItem(0, url, url, fl.getAbsolutePath(), DownloadStatus.NEW,
                                    new Date(currentTime), new Date(currentTime), 0, 0, 0, null, null,
                                    AttachmentType.FIELD_REPORT_PREFILL);

                            //schedule download
                            long res = DownloadItemDao.insertOrReplaceDownload(di);
                            // A negative result from the DAO is treated as a failed insert: it is
                            // logged, the file is skipped and the handler still returns true.
                            if (res < 0)
                            {
                                AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportLatestStatePullResponse",
                                        "download item insert failed ", false);
                                continue;
                            }

                            downloadItemsCreated++;
                        }
                    }

                    // Sync is enabled only when at least one download item was inserted.
                    if (downloadItemsCreated > 0)
                    {
                        ApplicationContextHandler.getInstance().getCommService().enableSync();
                    }
                }

                // Summary counts: imgsOnTabletCount counts files already in the report directory,
                // imgsOnTabletCopy counts successful copies and imgsDownloadCount counts queued
                // files. Main files and thumbnails are counted together.
                String rez = "Stored reps: " + savedRepTypesList.toString();
                rez += " imgsDownloadCount " + imgsDownloadCount;
                rez += " imgsOnTabletCount " + imgsOnTabletCount;
                rez += " imgsOnTabletCopy " + imgsOnTabletCopy;
                rez += " deleted from downloads: " + deletedFromDownloads.toString();

                AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportLatestStatePullResponse",
                        rez);

            }
            else
            {
                //report received is null or invalid type
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                        "reports obj is null " + jsonResult + " " + jsonReports);
                // Returns false when result or its reports array is missing, and nothing is
                // stored.
                return false;
            }
        }
        catch (Exception x)
        {
            // Any exception ends processing with false. Report states and download items written
            // before it stay as they are.
            Log.e(tag, "handleFieldReportTemplatesPullResponse", x);
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplatesPullResponse",
                    "Exception " + x.getMessage() + x.getCause());
            return false;
        }
        // Also returned when the reports array is empty: nothing is saved or queued and the
        // summary shows zero counts.
        return true;
    }

    /**
     * Queues the files of one template act, adding the count of newly inserted items to
     * newFilesCount. A null act is skipped and returns true.
     */
    public static boolean handleTemplateImages(Submission act, MutableInt newFilesCount)
    {
        try
        {
            if (act != null)
            {
                //check if there is any file to download
                boolean res = queueTemplateDownloads(act, newFilesCount);
                // queueTemplateDownloads returns false only when the report directory is
                // unavailable. Individual insert failures do not make it fail.
                if (!res)
                {
                    AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportTemplateImages",
                            act.getType() + " images download items insert failed", false);
                    return false;
                }
            }
        }
        catch (Exception x)
        {
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "handleFieldReportUpdateToLocalPrefs",
                    act.getType() + " " + x.getMessage(), false);
            return false;
        }
        return true;
    }

    /**
     * Collects the tags of the act, keeps those FieldReportStore.filterUnknownFiles returns, and
     * queues a fresh download item for each one under the report directory. It returns false only
     * when that directory is null and true otherwise, even if some inserts fail.
     */
    private static boolean queueTemplateDownloads(Submission act, MutableInt newFilesCount)
    {
        Set<String> unfilteredSources = act.collectTags();

        Set<String> attachmentsToDownload = FieldReportStore.filterUnknownFiles(unfilteredSources);

        List<String> deletedNotCompleted = new ArrayList<>();
        if (!attachmentsToDownload.isEmpty())
        {
            String dirPath = FieldReportStore.getDirectoryPath();
            if (dirPath == null)
            {
                //problem accessing file system
                AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "manageTemplateDownloads",
                        "downloads dir is null", false);
                return false;
            }
            long currentTime = ApplicationContextHandler.getServerTime();
            for (String url : attachmentsToDownload)
            {
                // A null url passes isWithinDir, which accepts null, and is then skipped by the
                // next check. A non-null url that resolves outside the report directory is logged
                // and skipped.
                if (url != null && !isWithinDir(dirPath, url))
                {
                    AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "manageTemplateDownloads",
                            "invalid file name " + url, false);
                    continue;
                }
                if (url != null)
                {
                    //check if this is already a download and remove it
                    DownloadItem itm = DownloadItemDao.findDownloadBySourceId(url);
                    // Any existing entry for this source is deleted whatever its status, so the
                    // file is always queued again as NEW with the current server time.
                    if (itm != null)
                    {
                        DownloadItemDao.deleteDownload(itm.getId());
                        deletedNotCompleted.add(url);
                    }

                    //target file
                    File fl = new File(dirPath, url);

                    DownloadItem di = new DownloadItem(0, url, url, fl.getAbsolutePath(), DownloadStatus.NEW,
                            new Date(currentTime), new Date(currentTime), 0, 0, 0, null, null,
                            AttachmentType.FIELD_REPORT_TEMPLATE_ITEM);

                    //schedule download
                    long res = DownloadItemDao.insertOrReplaceDownload(di);
                    if (res < 0)
                    {
                        AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "manageTemplateDownloads",
                                "download item insert failed ", false);
                        continue;
                    }

                    // Counted only after a successful insert, so the caller's total reflects items
                    // actually queued.
                    newFilesCount.value++;
                }
            }
        }

        String details = "images download template=" + act.getType() + " rez: " +
                " deletedNotCompleted=" + deletedNotCompleted.toString() +
                " expectedToDownload=" + attachmentsToDownload.toString() +
                " allImages=" + unfilteredSources.toString();
        AuditLogger.logInfoMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "manageTemplateDownloads",
                details, false);
        // The audit line above lists every tag, the filtered set and the removed entries, so the
        // output can be compared with what was queued.
        return true;
    }

    /**
     * Checks that dir joined with name, after canonical resolution, lies strictly below dir. A
     * null name is accepted, and an I/O error during resolution counts as outside.
     */
    private static boolean isWithinDir(String dir, String name)
    {
        if (name == null)
            return true;
        try
        {
            // With a null dir the base is the process working directory, and new File(null, name)
            // resolves name on its own, so both sides refer to the same base.
            File base = (dir != null ? new File(dir) : new File("")).getCanonicalFile();
            File target = new File(dir, name).getCanonicalFile();
            String basePath = base.getPath();
            // The separator is appended so that a sibling with a shared prefix is rejected. With
            // base /data/reports, /data/reports2/a.jpg does not start with "/data/reports/". A
            // name such as "." that resolves to the directory itself is also rejected.
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return target.getPath().startsWith(basePath);
        }
        catch (IOException x)
        {
            return false;
        }
    }

}
