/*
 * Keeps the latest state of one field report per report type. The report JSON, an OK state flag
 * and a server timestamp go in a private SharedPreferences file, and copies of the report's image
 * files go in an external pictures directory; both use the same name. saveReport reads the
 * previous report first, copies the new report's full, thumbnail and optional backup images from
 * the reports directory into the store, and writes the preferences. Only after that does it delete
 * the previous report's stored images. loadReport returns the stored report, optionally refusing
 * it when the state flag is not OK. Helpers resolve store paths and tell which file names are
 * neither app drawables nor present in the store.
 */
package msc.loctracker.fieldservice.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import msc.loctracker.model.FullReport;
import msc.loctracker.model.ReportJson;
import msc.loctracker.model.ReportType;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemMetaUtils;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FieldReportStore {

    private static final String TAG = "msc.loctracker.fieldservice.b.a";

    /**
     * Only OK is ever written here; loadReport with checkState rejects any other stored value.
     */
    private enum ReportStatus{
        OK, PARTIAL_IMAGES, EMPTY
    }

    // field report state persistence
    public static boolean saveReport(FullReport report) {
        // The old report has to be read before backupReportImages, because that call overwrites
        // the same preference key. The state check is skipped so the old images get deleted
        // whatever state was recorded.
        FullReport oldReport = loadReport(report.getType(), false);
        // On failure the method returns early, so the previous report's images are kept.
        if(!backupReportImages(report)){
            return false;
        }

        if (oldReport != null) {
            deleteReportImages(oldReport);
        }
        return true;
    }

    public static String getReportState(ReportType reportType) {
        return getPreference("report_state_" + reportType);
    }
    public static Long getReportStateChanged(ReportType reportType) {
        String changed = getPreference("report_state_changed_" + reportType);
        // The value is stored as a decimal string of server time; null means no report of this
        // type was ever saved.
        return changed != null ? Long.valueOf(changed) : null;
    }

    public static FullReport loadReport(ReportType reportType, boolean checkState) {
        FullReport report = null;
        // a stored state other than OK means the report is not usable
        if(checkState){
            String state = getPreference("report_state_" + reportType);
            if (state != null && !state.equals(ReportStatus.OK.toString())) {
                return null;
            }
        }
        String reportJSON = getPreference("report_" + reportType);
        if (reportJSON != null) {
            Object obj = JSONValue.parse(reportJSON);
            // json-simple's parse gives null for malformed text. Malformed text and JSON that is
            // not an object both leave report null, which is logged as an error.
            if (obj != null && (obj instanceof org.json.simple.JSONObject) ) {
                report = ReportJson.fromJson((org.json.simple.JSONObject) obj);
            }
            if (report == null) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", "old report is null");
            }
        }
        return report;
    }


    public static void deleteReportImages(FullReport report) {
        long t1 = SystemClock.elapsedRealtime();
        // Only attributes that reference files are considered; each one's data is the file name
        // used to build the full, thumbnail and backup paths.
        List<Attribute> fileItems = ItemMetaUtils.filterItemsWithFileIds(report.getAttachments().getAllItems());
        String slash = File.separator;
        String destinationPath = getDirectoryPath();
        List<String> filesToDelete = new ArrayList<>();
        for (Attribute fileItem : fileItems) {
            String path = destinationPath + slash + fileItem.getData();
            String pathThumbnail = destinationPath + slash + ImageUtils.withThumbSuffix(fileItem.getData().toString());
            String pathBackup = destinationPath + slash + ImageUtils.withBackupSuffix(fileItem.getData().toString());
            // Full and thumbnail paths are always queued even if absent, so fileCount can exceed
            // the number of files that really existed; the backup is queued only when present.
            pathBackup = (new File(pathBackup).exists())?pathBackup:null;
            filesToDelete.add(path);
            filesToDelete.add(pathThumbnail);
            if(pathBackup != null) {
                filesToDelete.add(pathBackup);
            }
        }
        int deletedFileCount = 0;
        for(String filePath : filesToDelete){
            File file = new File(filePath);
            try {
                // delete returns false for files that are not there, so "deleted" in the audit log
                // can be lower than "fileCount".
                if(file.delete()){
                    deletedFileCount++;
                }
            }
            catch (Exception e){
                // nothing to do
            }
        }
        long t2 = SystemClock.elapsedRealtime();
        JSONObject o = new JSONObject();
        o.put("time", t2 - t1);
        o.put("fileCount", filesToDelete.size());
        o.put("deleted", deletedFileCount);
        o.put("type", report.getType().toString());
        o.put("remoteId", report.getJobId());
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.FIELD_REPORT, "deleteFieldReportImages", o);
    }

    public static boolean backupReportImages(FullReport report){
        long t1 = SystemClock.elapsedRealtime();
        String destinationDirPath = getDirectoryPath();
        // A null directory means the external pictures location could not be obtained; nothing is
        // copied and no state is written.
        if(destinationDirPath == null){
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", "destination location is null", false);
            Log.e(TAG, "destination location is null");
            return false;
        }
        String fromDirPath = ImageUtils.reportsDirPath();
        if(fromDirPath == null){
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", "src location is null");
            return false;
        }
        // With cancelOnError set, an item whose full image or thumbnail fails to copy aborts the
        // backup. Files already copied stay in the store, and the preferences keep the previous
        // report.
        int[] rez = copyImages(report, fromDirPath, destinationDirPath, true);
        if(rez == null){
            return false;
        }
        // Preferences are written only after every image copy succeeded, so the stored JSON never
        // points at images that failed to copy.
        if(!saveReportState(report)) return false;

        long t2 = SystemClock.elapsedRealtime();
        JSONObject o = new JSONObject();
        o.put("time", t2 - t1);
        o.put("fileCount", rez[0]);
        o.put("thCount", rez[1]);
        o.put("bckCount", rez[2]);
        o.put("type", report.getType().toString());
        o.put("remoteId", report.getJobId());
        AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", o);
        return true;
    }

    public static boolean saveReportState(FullReport report){
        String reportJavascriptObjectNotation = ReportJson.toJson(report, true).toJSONString();
        String newState = ReportStatus.OK.toString();
        // All three keys go through one editor and a synchronous commit, so JSON, state and
        // server-time stamp are saved together or the call reports failure.
        boolean saved = savePreferences(new String[][] {
                {"report_" + report.getType().toString(), reportJavascriptObjectNotation},
                {"report_state_" + report.getType().toString(), newState},
                {"report_state_changed_" + report.getType().toString(), "" + ApplicationContextHandler.getServerTime()}
        });
        if(!saved){
            String message = "failed to save to local preferences: " + report.getType() + " " + report.getId();
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", message);
            return false;
        }
        return true;
    }

    /**
     * Returns counts of copied full images, thumbnails and backups, in that order, or null when
     * cancelOnError stops the copy. For example, three items where the second thumbnail fails give
     * null with cancelOnError set, and {3, 2, b} without it.
     */
    public static int[] copyImages(FullReport report, String srcPath, String dstPath, boolean cancelOnError){
        List<Attribute> fileItems = ItemMetaUtils.filterItemsWithFileIds(report.getAttachments().getAllItems());
        int transferred = 0;
        int transferredTh = 0;
        int transferredBackup = 0;
        boolean[] rez = null;
        for(Attribute item: fileItems){
            rez = copyImage(item, srcPath, dstPath);
            if(rez[0]) transferred++;
            if(rez[1]) transferredTh++;
            if(rez[2]) transferredBackup++;
            // A failed backup copy never cancels, since backups are optional; only a missing full
            // image or thumbnail does.
            if(!(rez[0] && rez[1]) && cancelOnError){
                String message = "file transfer failed source :" + srcPath + " dest: " + dstPath + " rez: " + rez;
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "copyFieldReportImages", message);
                return null;
            }
        }

        int[] finalRez = new int[]{transferred, transferredTh, transferredBackup};
        return finalRez;
    }

    /**
     * Returns {full copied, thumbnail copied, backup copied}; the backup entry is false when the
     * source has no backup file.
     */
    public static boolean[] copyImage(Attribute item, String srcPath, String dstPath){
        String slash = File.separator;
        String pathFull = srcPath + slash + item.getData();
        String pathThumbnail = srcPath + slash + ImageUtils.withThumbSuffix(item.getData().toString());
        String pathBackup = srcPath + slash + ImageUtils.withBackupSuffix(item.getData().toString());
        pathBackup = (new File(pathBackup).exists())?pathBackup:null;

        String destinationPathFull = dstPath + slash + item.getData();
        String destinationPathThumbnail = dstPath + slash + ImageUtils.withThumbSuffix(item.getData().toString());
        String destinationPathBackup = (pathBackup != null)?dstPath + slash + ImageUtils.withBackupSuffix(item.getData().toString()):null;
        boolean transferredFull = FileUtils.copyFile(pathFull, destinationPathFull);
        boolean transferredThumbnail = FileUtils.copyFile(pathThumbnail, destinationPathThumbnail);
        boolean backupCopied = (pathBackup != null)?FileUtils.copyFile(pathBackup, destinationPathBackup):false;
        boolean[] rez = new boolean[]{transferredFull, transferredThumbnail, backupCopied};
        return rez;
    }

    // -- utils --

    public static String getDirectoryPath() {
        File dir = getDirectory();
        if(dir != null) return dir.getAbsolutePath();
        return null;
    }

    // -- report images tracking --
    public static boolean fileExistsInStore(String path){
        return fileExists(path, getDirectoryPath());
    }

    /**
     * The name is cut at its last dot and looked up as a drawable in the app package; for example
     * "ic_signature.png" is looked up as "ic_signature", and 0 means no such drawable.
     */
    public static int getDrawableId(String path){
        Context context = ApplicationContextHandler.getInstance();
        int id = context.getResources().getIdentifier(path.substring(0, path.lastIndexOf('.')),
                "drawable", context.getPackageName());
        return id;
    }

    // -- file access --
    public static boolean fileExists(String fileName, String parentPath){
        // A null parent (no store directory) counts as "does not exist".
        if(parentPath == null) return false;
        File file = new File(parentPath, fileName);
        try {
            if (file.exists()) {
                return true;
            }
        }
        catch (SecurityException e){
        }
        return false;
    }

    public static String getFilePath(String fileName) {
        String directory = getDirectoryPath();
        if(directory != null){
            return new File(directory, fileName).getAbsolutePath();
        }
        return null;
    }

    public static File getDirectory() {
        // The directory shares its name with the preferences file used for the report JSON.
        return FileUtils.getExternalPicturesDir("field_report_state");
    }

    /**
     * A name counts as known if it matches an app drawable or a file in the store. The returned
     * set holds the remaining names, once each even if given twice.
     */
    public static Set<String> filterUnknownFiles(Collection<String> fileNames){
        Set<String> result = new HashSet<>();
        for(String name: fileNames){
            if(getDrawableId(name) != 0) continue;
            if(!FieldReportStore.fileExistsInStore(name)){
                result.add(name);
            }
        }
        return result;
    }

    // -- local preferences --

    private static boolean savePreferences(String[][] keyValues) {
        SharedPreferences.Editor ed = getPreferencesEditor();
        for (String[] keyValue : keyValues) {
            ed.putString(keyValue[0], keyValue[1]);
        }
        // commit writes synchronously and returns false on failure, which saveReportState turns
        // into a false result.
        return ed.commit();
    }

    private static String getPreference(String key) {
        // A missing key yields null, which callers read as "nothing stored".
        return getPreferences().getString(key, null);
    }

    private static SharedPreferences getPreferences() {
        return ApplicationContextHandler.getInstance().getSharedPreferences("field_report_state", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }


}
