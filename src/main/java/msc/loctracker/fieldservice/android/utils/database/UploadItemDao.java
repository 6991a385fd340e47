/*
 * Stores, finds and deletes file upload records in the file_uploads table, with the same per-call
 * handle handling and error results as DownloadItemDao: -1 when an insert or delete fails and null
 * for a failed or empty lookup. Rows are turned back into UploadItem objects by readUploadItem.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.fieldservice.upload.UploadState;

public class UploadItemDao {

	private static final String logTag = UploadItemDao.class
			.getName();

	/**
	 * Writes the upload's name into the sourceId column and its content type into the fileName
	 * column, so findUploadBySourceId matches on the name. Returns the new row id, or -1 when
	 * insertOrThrow throws.
	 */
	public static long insertUpload(final UploadItem upload) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("sourceId", upload.getName());
        	contentValues.put("status", upload.getState() != null ? upload.getState().code : null);
        	contentValues.put("fileName", upload.getContentType());
        	contentValues.put("fullPath", upload.getFilePath());
        	// created and updated both take the current server time; readUploadItem reads them
        	// back with getLong into a Date.
        	contentValues.put("created", ApplicationContextHandler.getServerTime());
        	contentValues.put("updated", ApplicationContextHandler.getServerTime());
	       	
			return db.insertOrThrow("file_uploads", "NULL", contentValues);
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}
	
	/**
	 * Returns the matching row with the lowest id, or null when none exists, the row cannot be
	 * read or the query fails.
	 */
	public static UploadItem findUploadBySourceId (String sourceId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
        	db = FieldServiceDatabase.getInstance().getReadableDatabase();
        	
            // readUploadItem looks up every one of these names, so each must stay in this
            // projection.
            String[] columns = new String[] {
        		"id",
        		"sourceId",
        		"status",
        		"fileName",
        		"fullPath",
        		"created",
        		"updated"
	        };
            String conditions = "sourceId" + " = ? ";
            String[] conditionArgs = new String[] { sourceId };
	        cursor = db.query("file_uploads", columns, conditions, conditionArgs, null, null, "id");
	        
	        if (cursor.moveToNext()) {
	        	return readUploadItem(cursor);
	        }
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
        } finally {
        	FieldServiceDatabase.closeResources(db, cursor);
        }
        return null;        
	}	

	/**
	 * Returns the number of rows removed, 0 when no row has this id, or -1 on error.
	 */
	public static int deleteUpload (long id) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
	        return db.delete("file_uploads", "id=?", new String[] { id + "" });
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}

	/**
	 * Maps the current row to an UploadItem, passing the sourceId and fileName columns where
	 * insertUpload stored the name and content type. Returns null when a column is missing or
	 * UploadState knows no state for the stored code.
	 */
	private static UploadItem readUploadItem(Cursor cursor) {
        try {
        	
        	long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        	String sourceId = cursor.getString(cursor.getColumnIndexOrThrow("sourceId"));
        	String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
        	String fullPath = cursor.getString(cursor.getColumnIndexOrThrow("fullPath"));
        	int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        	UploadState status = UploadState.fromCode(statusCode);
        	if (status == null) {
        		Log.e(logTag, "unknown UploadItemStatus status: " + statusCode);
        		return null;
        	}
        	Date createdDate = (!cursor.isNull(cursor.getColumnIndexOrThrow("created")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created")))
                    : null);
        	Date updatedDate = (!cursor.isNull(cursor.getColumnIndexOrThrow("updated")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updated")))
                    : null);
        	
        	// As with downloads, the constructor takes updatedDate before createdDate.
        	return new UploadItem(id, sourceId, fileName, fullPath, status, updatedDate, createdDate);
        	
        } catch (IllegalArgumentException e) {
        	Log.e(logTag, "failed to read UploadItemPOJO ", e);
        	return null;
        }
	}
	
}
