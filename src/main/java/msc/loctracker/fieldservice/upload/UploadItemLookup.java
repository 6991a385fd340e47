/*
 * Finds an upload's local file path by passing its name to UploadItemDao.findUploadBySourceId,
 * logging a warning and returning null when nothing matches.
 */
package msc.loctracker.fieldservice.upload;

import android.util.Log;

import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;

public class UploadItemLookup {
    private static String TAG = "msc.loctracker.fieldservice.f.a";

    public static String getFilePathByName(String name) {
        UploadItem uploadItem = UploadItemDao.findUploadBySourceId(name);

        if (uploadItem != null) {
            return uploadItem.getFilePath();
        } else {
            Log.w(TAG, "Requested upload item not found: " + name);
            return null;
        }
    }
}
