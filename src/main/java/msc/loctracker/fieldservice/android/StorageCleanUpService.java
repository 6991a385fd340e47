/*
 * Deletes old synced field reports along with their attachment files, upload records and attribute
 * rows, then sends an audit entry describing the run. onHandleIntent skips the work if the last
 * run ended less than an hour ago. Otherwise it loads up to 500 synced reports and works out how
 * many may go. selectReportsToDelete then picks expired reports whose attachments no task still
 * references. For each chosen report, deleteSourceFile removes the referenced files before the
 * report row and its attribute groups are deleted. Shared AtomicInteger counters and JSON arrays
 * collect the results into one stats object for AuditLogger.
 */
package msc.loctracker.fieldservice.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportType;

public class StorageCleanUpService extends IntentService {
    private static final String TAG = StorageCleanUpService.class.getName();
    
    /**
     * Reports younger than 72 hours, measured against server time, are kept.
     */
    private static final long minExpiration = TimeUnit.HOURS.toMillis(72);
    /**
     * At least this many synced reports stay after a run.
     */
    private static final int minRowsCount = 50;
    /**
     * Upper bound on reports deleted in a single run.
     */
    private static final int maxRowsCount = 20;
    
    private static final long minTimeBetweenCleanups = TimeUnit.HOURS.toMillis(1);
    
    /**
     * Holds the elapsedRealtime at the end of the last run. Because it is static, it is shared by
     * every intent handled in this process.
     */
    private static long lastCleanupTime = 0;
    
    public StorageCleanUpService() {
        super("StorageCleanUpService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so the
        // one-hour throttle cannot be bypassed by changing the device time.
        long timeFromLastCleanup = SystemClock.elapsedRealtime() - lastCleanupTime;
        if (timeFromLastCleanup > minTimeBetweenCleanups)
        {
            long start = SystemClock.elapsedRealtime();
            // The total row count is only logged; the deletable count is based on the synced list
            // loaded below.
            long repsCount = FieldReportDao.count();
            List<Report> reps = FieldReportDao.findSynced(500);
            int repsSize = reps.size();
            
            // With 500 synced reports, min(450, 20) = 20 may be deleted. With 60 it is min(10, 20)
            // = 10. With 40 it is -10, so nothing is deleted.
            int deletable = Math.min(repsSize - minRowsCount, maxRowsCount);
            
            // Mutable counters are handed into deleteSourceFile, which increments them for every
            // source id it handles.
            AtomicInteger deletedFiles = new AtomicInteger();
            AtomicInteger deletedFilesDBCnt = new AtomicInteger();
            
            JSONArray sourcesFound = new JSONArray();
            JSONArray sourcesNotFound = new JSONArray();
            JSONArray ids = new JSONArray();
            
            int deletedFilteredCnt = 0;
            int deletedRowsCntDB = 0;
            
            JSONObject stats = new JSONObject();
            
            if (deletable > 0)
            {
                // May return fewer than deletable when reports are too young or still referenced
                // by a task.
                List<Report> toBeDeleted = selectReportsToDelete(reps, deletable, stats);
                
                deletedFilteredCnt = toBeDeleted.size();
                
                for (Report fieldReport : toBeDeleted)
                {
                    
                    FullReport repWithAtt = FieldReportFactory.buildReport(fieldReport);
                    if (repWithAtt != null)
                    {
                        // Each attachment can reference up to three ids (type, file and bundle).
                        // Each one is looked up separately, and null ids are ignored inside
                        // deleteSourceFile.
                        List<Attribute> attachments = ItemMetaUtils.filterItemsWithFileIds(repWithAtt.getAttachments().getAllItems());
                        for (Attribute att : attachments)
                        {
                            String typeId = ItemMetaUtils.getFileTypeId(att);
                            deleteSourceFile(typeId, deletedFilesDBCnt, deletedFiles, sourcesFound, sourcesNotFound);
                            String fileId = ItemMetaUtils.getFileId(att);
                            deleteSourceFile(fileId, deletedFilesDBCnt, deletedFiles, sourcesFound, sourcesNotFound);
                            String bundleId = ItemMetaUtils.getFileBundleId(att);
                            deleteSourceFile(bundleId, deletedFilesDBCnt, deletedFiles, sourcesFound, sourcesNotFound);
                        }
                    }
                    else
                    {
                        Log.e(TAG, "report with attribs load failed " + fieldReport);
                    }
                    // The report id is logged and its row deleted even when the full report failed
                    // to load. In that case its files and attribute rows are left untouched.
                    ids.add(fieldReport.getId());
                    deletedRowsCntDB += FieldReportDao.deleteById(fieldReport.getId());
                    
                    if (repWithAtt != null)
                    {
                        List<ItemGroup<Attribute>> refs = repWithAtt.getAttachments().getGroups();
                        // Attribute rows are removed only after the report row, and only when the
                        // attachments were loaded.
                        AttributeDao.deleteAll(refs);
                    }
                }
            }
            
            // Records the previous run's time, since lastCleanupTime is only updated at the end.
            stats.put("lastCleared", lastCleanupTime);
            stats.put("time", SystemClock.elapsedRealtime() - start);
            stats.put("deletable", deletable);
            stats.put("repsSize", repsSize);
            stats.put("deletableFiltered", deletedFilteredCnt);
            stats.put("dbRows", repsCount);
            stats.put("ids", ids);
            stats.put("sourcesFound", sourcesFound);
            stats.put("sourcesNotFound", sourcesNotFound);
            stats.put("deletedFilesCnt", deletedFiles);
            stats.put("deletedFilesDBCnt", deletedFilesDBCnt);
            stats.put("deletedRepsDBCnt", deletedRowsCntDB);
            String actionName = "storageCleanUpService";
            AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, actionName, stats);
            // Set after the work finishes, so the next hour is counted from the end of this run.
            lastCleanupTime = SystemClock.elapsedRealtime();
        }
    }
    
    // Picks up to count expired reports, skipping attachments still referenced by a task
    private static List<Report> selectReportsToDelete(List<Report> reports, int count, JSONObject auditLog)
    {
        List<Report> result = new ArrayList<Report>();
        
        if (count > 0)
        {
            
            // Refreshing first makes the attachment lookup below see current tasks.
            TaskManager tm = TaskManager.getInstance();
            tm.refresh();
            
            int deleted = 0;
            
            StringBuilder ignoredTaskAtts = new StringBuilder();
            int ignoredTaskAttsCnt = 0;
            StringBuilder ignoredNonExpired = new StringBuilder();
            int ignoredNonExpiredCnt = 0;
            
            for (Report rep : reports)
            {
                // Stops scanning once count reports are chosen; reports after that point are not
                // inspected or logged.
                if (deleted >= count)
                {
                    break;
                }
                boolean isTaskAttachment = false;
                // Only task attachments with a uuid that a task still references are protected.
                // Any other report falls through to the age check.
                if (rep.getType() == ReportType.TASK_ATTACHMENT)
                {
                    if (rep.getUuid() != null)
                    {
                        DetailedTripTask tsk = tm.findTaskByAttachment(rep.getUuid());
                        if (tsk != null)
                        {
                            isTaskAttachment = true;
                            ignoredTaskAttsCnt++;
                            // Entries take the form taskId;uuid and are separated by "|".
                            ignoredTaskAtts.append(tsk.getId());
                            ignoredTaskAtts.append(";");
                            ignoredTaskAtts.append(rep.getUuid());
                            ignoredTaskAtts.append("|");
                        }
                    }
                }
                
                if (!isTaskAttachment)
                {
                    if (isExpired(rep))
                    {
                        result.add(rep);
                        deleted++;
                    }
                    else
                    {
                        ignoredNonExpiredCnt++;
                        // Entries take the form type;id;created;uuid and are separated by "|".
                        ignoredNonExpired.append(rep.getType());
                        ignoredNonExpired.append(";");
                        ignoredNonExpired.append(rep.getId());
                        ignoredNonExpired.append(";");
                        ignoredNonExpired.append(rep.getCreated());
                        ignoredNonExpired.append(";");
                        ignoredNonExpired.append(rep.getUuid());
                        ignoredNonExpired.append("|");
                    }
                }
            }
            
            // Counts are always written. The info strings are written only when something was
            // skipped.
            if (auditLog != null)
            {
                auditLog.put("tasksAttachmentsIgnored", ignoredTaskAttsCnt);
                if (ignoredTaskAtts.length() > 0)
                {
                    auditLog.put("tasksAttachmentsIgnoredInfo", ignoredTaskAtts.toString());
                }
                auditLog.put("tooYoungIgnored", ignoredNonExpiredCnt);
                if (ignoredNonExpired.length() > 0)
                {
                    auditLog.put("tooYoungIgnoredInfo", ignoredNonExpired.toString());
                }
            }
        }
        return result;
    }
    
    // A report without a creation date counts as expired
    private static boolean isExpired(Report fieldReport)
    {
        // Uses server time rather than the device clock.
        long current = ApplicationContextHandler.getServerTime();
        long age = fieldReport.getCreated() != null ? current - fieldReport.getCreated().getTime() : minExpiration;
        // abs also treats a creation time far in the future as expired. Created 80 hours ahead
        // gives an age of -80h, and 80h ≥ 72h, so the report is expired. Created 10 hours ago
        // gives 10h, so it is kept.
        return Math.abs(age) >= minExpiration;
    }
    
    /**
     * Looks up the upload record for one source id and deletes its file. The upload record is
     * removed only when the file delete succeeds, so a failed delete leaves the record in place.
     */
    private static void deleteSourceFile(String sourceId, AtomicInteger deletedFilesDBCnt, AtomicInteger deletedFiles, JSONArray sourcesFound, JSONArray sourcesNotFound)
    {
        if (sourceId == null)
        {
            return;
        }
        UploadItem upload = UploadItemDao.findUploadBySourceId(sourceId);
        if (upload != null)
        {
            // The id is listed as found even if the file delete then fails.
            sourcesFound.add(sourceId);
            File file = new File(upload.getFilePath());
            boolean deleted = file.delete();
            if (deleted)
            {
                deletedFiles.incrementAndGet();
                int affected = UploadItemDao.deleteUpload(upload.getItemId());
                // Adds the number of rows the delete reported, which may be zero.
                deletedFilesDBCnt.addAndGet(affected);
            }
        }
        else
        {
            Log.e(TAG, "upload item not exists ");
            sourcesNotFound.add(sourceId);
        }
    }
    
}
