/*
 * Stores and queries file download records in the file_downloads table of the FieldServiceDatabase
 * singleton, through static methods that keep no state between calls. Each method opens a database
 * handle, runs one statement and releases the handle and any cursor in its finally block, so no
 * call depends on another having run first. Failures are logged and turned into a sentinel result:
 * -1 for inserts, deletes and updates, null for single lookups, and an empty or partly filled
 * collection for multi-row queries. Rows are mapped back to DownloadItem objects by
 * readDownloadItem, which drops any row it cannot read.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.download.AttachmentType;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;

public class DownloadItemDao {

	private static final String logTag = DownloadItemDao.class
			.getName();

	/**
	 * Projection shared by the full-row queries; readDownloadItem looks up each of these names
	 * with getColumnIndexOrThrow, so removing one here makes every row read fail and be dropped.
	 */
	private static final String[] columns = new String[] {
		"id",
		"sourceId",
		"source",
		"status",
		"fileName",
		"fullPath",
		"created",
		"updated",
		"size",
		"progress",
		"priority",
		"downloadStarted",
		"downloadCompleted"
	};
	
	/**
	 * Inserts a new row built from the item's fields and returns its row id, or -1 if the insert
	 * throws. The item's own id is not written. Enum fields are stored as their code and dates as
	 * Date.getTime() values, with a null field kept as SQL NULL.
	 */
	public static long insertDownload(DownloadItem download) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("sourceId", download.getSourceId());
        	contentValues.put("status", download.getStatus() != null ? download.getStatus().code : null);
        	contentValues.put("source", download.getType() != null ? download.getType().code : null);
        	contentValues.put("fileName", download.getFileName());
        	contentValues.put("fullPath", download.getFullPath());
        	// created and updated both take the current server time whatever the item holds;
        	// readDownloadItem reads them back with getLong into a Date.
        	contentValues.put("created", ApplicationContextHandler.getServerTime());
        	contentValues.put("updated", ApplicationContextHandler.getServerTime());
        	contentValues.put("size", download.getSize());
        	contentValues.put("progress", download.getProgress());
        	contentValues.put("priority", download.getPriority());
        	contentValues.put("downloadStarted", download.getDownloadStarted() != null ? download.getDownloadStarted().getTime() : null);
        	contentValues.put("downloadCompleted", download.getDownloadCompleted() != null ? download.getDownloadCompleted().getTime() : null);		
	       	
			// insertOrThrow throws on failure instead of returning -1, so the catch below is what
			// produces -1 here.
			return db.insertOrThrow("file_downloads", "NULL", contentValues);
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}

	/**
	 * Builds the same values as insertDownload but inserts with CONFLICT_ABORT, so a row that
	 * breaks a table constraint is not written and the call returns -1.
	 */
	public static long insertOrReplaceDownload(DownloadItem download) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			
			contentValues.put("sourceId", download.getSourceId());
        	contentValues.put("status", download.getStatus() != null ? download.getStatus().code : null);
        	contentValues.put("source", download.getType() != null ? download.getType().code : null);
        	contentValues.put("fileName", download.getFileName());
        	contentValues.put("fullPath", download.getFullPath());
        	contentValues.put("created", ApplicationContextHandler.getServerTime());
        	contentValues.put("updated", ApplicationContextHandler.getServerTime());
        	contentValues.put("size", download.getSize());
        	contentValues.put("progress", download.getProgress());
        	contentValues.put("priority", download.getPriority());
        	contentValues.put("downloadStarted", download.getDownloadStarted() != null ? download.getDownloadStarted().getTime() : null);
        	contentValues.put("downloadCompleted", download.getDownloadCompleted() != null ? download.getDownloadCompleted().getTime() : null);		
	       	
			return db.insertWithOnConflict("file_downloads", "NULL", contentValues, SQLiteDatabase.CONFLICT_ABORT);
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}
	
	/**
	 * Results are ordered by id and only the first is read, so this returns the matching row with
	 * the lowest id; null when none matches, when readDownloadItem rejects the row, or on a
	 * database error.
	 */
	public static DownloadItem findDownloadBySourceId (String sourceId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
        	db = FieldServiceDatabase.getInstance().getReadableDatabase();
        	
            String conditions = "sourceId" + " = ? ";
            String[] conditionArgs = new String[] { sourceId };
	        cursor = db.query("file_downloads", columns, conditions, conditionArgs, null, null, "id");
	        
	        if (cursor.moveToNext()) {
	        	return readDownloadItem(cursor);
	        }
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
        } finally {
        	FieldServiceDatabase.closeResources(db, cursor);
        }
        return null;        
	}	

	/**
	 * Returns the number of rows removed, 0 when no row has this id, or -1 on error; the id is
	 * bound as its decimal string.
	 */
	public static int deleteDownload(long id) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
			// delete download item record

	        return db.delete("file_downloads", "id=?", new String[] { id + "" });
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}
	
	/**
	 * Returns the subset of the given source ids that already have a row; the set collapses
	 * duplicates from the input or the table. A null list throws inside the try and so gives an
	 * empty set, and an error while reading gives the ids gathered so far.
	 */
	public static Set<String> findExistingSourceIds (List<String> sourceIds) {
		Set<String> result = new HashSet<>();
		
    	SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
        	db = FieldServiceDatabase.getInstance().getReadableDatabase();
        	
            String[] projection = {"sourceId"};
            String[] conditionArgs = sourceIds.toArray(new String[sourceIds.size()]);
            StringBuilder conditionQuery = new StringBuilder();
            conditionQuery.append("sourceId");
            conditionQuery.append(" IN (");
            // one placeholder per source id
            boolean isFirst = true;
            // Example: for the ids a, b, c the loop writes ?,?,? so the condition becomes sourceId
            // IN (?,?,?) and conditionArgs binds a, b and c in the same order.
            for (String attName : sourceIds) {
                if (!isFirst) {
                    conditionQuery.append(",");
                }
                conditionQuery.append("?");
                isFirst = false;
            }
            conditionQuery.append(") ");

        	String conditions = conditionQuery.toString();
        	cursor = db.query("file_downloads", projection, conditions, conditionArgs, null, null, "id");
	        
	        while (cursor.moveToNext()) {
	        	String existingSourceId = cursor.getString(cursor.getColumnIndexOrThrow("sourceId"));
	        	result.add(existingSourceId);
	        }
	        
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
        } finally {
        	FieldServiceDatabase.closeResources(db, cursor);
        }
        return result;
	}

	/**
	 * Returns downloads whose status code is at or below the code of IN_PROGRESS, highest priority
	 * first and, within equal priority, by ascending id. Rows with an unknown status are skipped,
	 * and an error returns the items read before it.
	 */
	public static List<DownloadItem> findInProgressDownloads() {
    	List<DownloadItem> result = new ArrayList<DownloadItem>();
    	SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
        	db = FieldServiceDatabase.getInstance().getReadableDatabase();
	        String conditions = "status" + " <= ? ";
	        // The status code is bound as a string because query arguments are a String array.
	        String[] conditionArgs = new String[] { DownloadStatus.IN_PROGRESS.code + "" };
	        
	        cursor = db.query("file_downloads", columns, conditions, conditionArgs, null, null, "priority DESC, id ASC");
	        
	        while (cursor.moveToNext()) {
	        	DownloadItem item = readDownloadItem(cursor);
	        	if ( item != null ) {
	        		result.add(item);
	        	}
	        }
	        
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
        } finally {
        	FieldServiceDatabase.closeResources(db, cursor);
        }
        return result;
    }

	/**
	 * Returns every download of the given attachment type, newest id first. A null type throws
	 * when its code is read inside the try, so it yields an empty list after logging.
	 */
	public static List<DownloadItem> findDownloadsBySource(AttachmentType type) {
    	List<DownloadItem> result = new ArrayList<DownloadItem>();
    	SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
        	db = FieldServiceDatabase.getInstance().getReadableDatabase();
	        String conditions = "source" + " = ? ";
	        String[] conditionArgs = new String[] { type.code + "" };
	        
	        cursor = db.query("file_downloads", columns, conditions, conditionArgs, null, null, "id DESC");
	        
	        while (cursor.moveToNext()) {
	        	DownloadItem item = readDownloadItem(cursor);
	        	if ( item != null ) {
	        		result.add(item);
	        	}
	        }
	        
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
        } finally {
        	FieldServiceDatabase.closeResources(db, cursor);
        }
        return result;
    }
	
	/**
	 * Sets the status and refreshes updated on every row with this source id; returns the number
	 * of rows changed, 0 if none, or -1 on error, which includes a null status since reading its
	 * code throws.
	 */
	public static int updateDownloadStatus(String sourceId, DownloadStatus status) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
        	ContentValues dataToUpdate = new ContentValues();
        	dataToUpdate.put("status", status.code);
        	dataToUpdate.put("updated", ApplicationContextHandler.getServerTime());
        	
	        return db.update("file_downloads", dataToUpdate, "sourceId=?", new String[] { sourceId });
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}
	
	/**
	 * Same pattern as updateDownloadStatus for the progress value, which is stored exactly as
	 * given with no range check.
	 */
	public static int updateDownloadProgress(String sourceId, int progress) {
		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();
        	ContentValues dataToUpdate = new ContentValues();
        	dataToUpdate.put("progress", progress);
        	dataToUpdate.put("updated", ApplicationContextHandler.getServerTime());
        	
	        return db.update("file_downloads", dataToUpdate, "sourceId=?", new String[] { sourceId });
        	
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
        	FieldServiceDatabase.closeResources(db, null);
        }
	}

	/**
	 * Maps the cursor's current row to a DownloadItem, so callers must move the cursor onto a row
	 * first. Returns null when a column is missing, because getColumnIndexOrThrow then throws
	 * IllegalArgumentException, or when the status code matches no DownloadStatus.
	 */
	private static DownloadItem readDownloadItem(Cursor cursor) {
        try {
        	
        	long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        	String sourceId = cursor.getString(cursor.getColumnIndexOrThrow("sourceId"));
        	String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
        	String fullPath = cursor.getString(cursor.getColumnIndexOrThrow("fullPath"));
        	// Nullable columns are checked with isNull so SQL NULL becomes a null field, while
        	// size, progress and priority are read directly.
        	AttachmentType type = (!cursor.isNull(cursor.getColumnIndexOrThrow("source")) ? AttachmentType.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("source")))
        			: null);
        	int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        	DownloadStatus status = DownloadStatus.fromCode(statusCode);
        	// A row whose status code is unknown is rejected here, which is how the list queries
        	// skip it.
        	if (status == null) {
        		Log.e(logTag, "unknown DownloadItemStatus status: " + statusCode);
        		return null;
        	}
        	Date createdDate = (!cursor.isNull(cursor.getColumnIndexOrThrow("created")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created")))
                    : null);
        	Date updatedDate = (!cursor.isNull(cursor.getColumnIndexOrThrow("updated")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updated")))
                    : null);
        	long size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        	int progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
        	int priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        	Date started = (!cursor.isNull(cursor.getColumnIndexOrThrow("downloadStarted")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("downloadStarted")))
        			: null);
        	Date completed = (!cursor.isNull(cursor.getColumnIndexOrThrow("downloadCompleted")) ? new Date(cursor.getLong(cursor.getColumnIndexOrThrow("downloadCompleted")))
        			: null);
        	
        	// The constructor takes updatedDate before createdDate, so keep that order if either
        	// side changes.
        	return new DownloadItem(id, sourceId, fileName, fullPath, status, updatedDate, createdDate, size, progress, priority, started, completed, type);
        	
        } catch (IllegalArgumentException e) {
        	Log.e(logTag, "failed to read DownloadItemPOJO ", e);
        	return null;
        }
	}
	
}
