/*
 * Stores, changes and reads rows of the SQLite table "field_report", converting between Report
 * objects and ContentValues or Cursor rows. Each public method gets the database from the
 * FieldServiceDatabase singleton, does one operation, logs any exception and closes resources in
 * finally. On failure it returns a sentinel instead: -1, false, null or an empty list. Writes
 * stamp "created", "updated" or "deleted" with ApplicationContextHandler.getServerTime(). Every
 * query reads the COLUMNS projection and maps rows through fromCursor, which turns rows with
 * unknown status or type codes into null.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportSource;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * FieldReport DAO
 */
public class FieldReportDao {

	/**
	 * Log tag shared by every error and info message written by this class.
	 */
	private static final String TAG = "msc.loctracker.fieldservice.android.utils.a.d";

	/**
	 * Projection used by every query; it must contain each column fromCursor reads by name,
	 * because a missing one makes getColumnIndexOrThrow throw and the row comes back as null.
	 */
	private static final String[] COLUMNS = { "id",
			"trip_sync_id",
			"trip_task_sync_id",
		    "tablet_field_report_config_id",
			"field_report_custom_config_id",
			"name", "description",
			"systemParams", "uuid",
			"type", "status",
			"updated", "created", };

	/**
	 * insert report
	 * @param report report to insert
	 * @return inserted row id
	 */
	public static long insert(Report report) {

		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();

			ContentValues cv = new ContentValues();
			// Status and type are stored as their numeric codes; fromCursor maps them back with
			// fromCode and discards rows whose code has no match.
			cv.put("status", report.getStatus().code);
			cv.put("type", report.getType().code);
			cv.put("name", report.getName());
			cv.put("description", report.getDescription());
			// Params are stored as JSON text; a null params object becomes SQL NULL, which
			// fromCursor reads back as an empty JSONObject.
			cv.put("systemParams",
                    (report.getParams() != null) ? report.getParams().toString() : null);
			// Both timestamps come from ApplicationContextHandler.getServerTime(), the same source
			// used for "updated" in updateAll and "deleted" in markDeleted.
			cv.put("updated", ApplicationContextHandler.getServerTime());
			cv.put("created", ApplicationContextHandler.getServerTime());
			cv.put("trip_sync_id", report.getTripSyncId());
			cv.put("trip_task_sync_id", report.getTripTaskSyncId());
			cv.put("tablet_field_report_config_id",
					report.getFieldReportConfigId());
			cv.put("field_report_custom_config_id",
					report.getFieldReportCustomConfigId());
			cv.put("uuid", report.getUuid());

			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; the "NULL"
			// null-column hack only matters for an empty ContentValues, which cannot occur here.
			return db.insert("field_report", "NULL", cv);
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, null);
		}
		return -1;
	}

	/**
	 * update reports in a single transaction
	 * @param list reports list to update
	 * @return if update finished with success
	 */
	public static boolean updateAll(List<Report> list) {

		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();

			// All updates share one transaction: if any update throws, setTransactionSuccessful is
			// skipped and endTransaction in finally rolls every row back.
			db.beginTransaction();

			for (Report report : list) {
				ContentValues cv = new ContentValues();
				cv.put("status", report.getStatus().code);
				cv.put("type", report.getType().code);
				cv.put("name", report.getName());
				cv.put("description", report.getDescription());
				cv.put("systemParams", (report.getParams() != null)
						? report.getParams().toString() : null);
				// "created" is deliberately not put, so an update keeps the row's original
				// creation time.
				cv.put("updated", ApplicationContextHandler.getServerTime());
				cv.put("trip_sync_id", report.getTripSyncId());
				cv.put("trip_task_sync_id", report.getTripTaskSyncId());
				cv.put("tablet_field_report_config_id",
						report.getFieldReportConfigId());
				cv.put("field_report_custom_config_id",
						report.getFieldReportCustomConfigId());
                cv.put("uuid", report.getUuid());

				// Rows are matched by report.getId(); the affected-row count is ignored, so a
				// report with no matching row still lets the method return true.
				db.update("field_report", cv, "id=?",
						new String[] { report.getId() + "" });
			}

			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			// endTransaction runs only if a database was obtained, and has its own try so an error
			// there cannot skip closeResources.
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
					Log.e(TAG, "DB error", ex);
				}
			}
			FieldServiceDatabase.closeResources(db, null);
		}
		return false;
	}

    /**
     * Wraps the single report in a one-element list so it goes through the same transactional
     * soft-delete path.
     */
    public static boolean markDeleted(Report report) {
        List<Report> fake = new ArrayList<>();
        fake.add(report);
        return markDeleted(fake);
    }

    /**
     * mark reports as deleted by setting their deleted timestamp instead of removing the rows
     * @param list reports list to delete
     * @return if mark finished with success
     */
    public static boolean markDeleted(List<Report> list) {

        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            db.beginTransaction();

            for (Report report : list) {

                Log.i(TAG, "mark report as deleted: " +report);
                ContentValues cv = new ContentValues();
                // Only the "deleted" column is set and the row stays in the table; findByTypes and
                // findOutOfSynch filter on deleted==0, so a nonzero timestamp hides the row from
                // them.
                cv.put("deleted", ApplicationContextHandler.getServerTime());

                db.update("field_report", cv, "id=?",
                        new String[] { report.getId() + "" });
            }

            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "DB error", ex);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ex) {
                    Log.e(TAG, "DB error", ex);
                }
            }
            FieldServiceDatabase.closeResources(db, null);
        }
        return false;
    }

    /**
     * find report by identifier
     * @param id row identifier
     * @return found report or null
     */
	public static Report findById(long id) {

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = FieldServiceDatabase.getInstance().getReadableDatabase();

			String selection = "id" + "=?";
			String[] args = new String[] { id + "" };

			// The descending order only matters if several rows share the id, because the loop
			// below returns the first row.
			cursor = db.query("field_report", COLUMNS, selection, args, null,
					null, "created" + " DESC");

			// The loop acts as an if: it returns fromCursor's result for the first row, which may
			// itself be null, or falls through to null when no row matches.
			while (cursor.moveToNext()) {
				return fromCursor(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, cursor);
		}
		return null;
	}

	/**
	 * find most recent reports by types
	 * @param types report types to find
	 * @param limit max number of reports to find
	 * @return list of reports of empty list
	 */
	public static List<Report> findByTypes(ReportType types[], int limit) {

		List<Report> list = new ArrayList<Report>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = FieldServiceDatabase.getInstance().getReadableDatabase();

			// Builds one "?" placeholder per type. For example, two types give " type IN (?,?)
			// and deleted==0" with args holding their two codes as strings.
			int i = 0;
			String[] args = new String[types.length];
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append("type");
			sb.append(" IN (");
			for (ReportType type : types) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append("?");
				args[i++] = type.code + "";
			}
			sb.append(")  and deleted==0");

			// Newest rows by id come first, and the limit is passed as the LIMIT clause text.
			cursor = db.query("field_report", COLUMNS, sb.toString(), args,
					null, null, "id" + " DESC", limit + "");

			while (cursor.moveToNext()) {
				Report report = fromCursor(cursor);
				// Rows that fromCursor rejects are skipped, so the list can hold fewer entries
				// than the limit.
				if (report != null) {
					list.add(report);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, cursor);
		}
		return list;
	}

	/**
	 * find synced reports
	 * @param limit max number of reports to find
	 * @return list of reports of empty list
	 */
	public static List<Report> findSynced(Integer limit) {

		List<Report> list = new ArrayList<Report>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = FieldServiceDatabase.getInstance().getReadableDatabase();

			// Selects rows whose status differs from the OUT_OF_SYNCH code, oldest id first,
			// without a deleted filter; a null limit sends no LIMIT clause.
			String[] args = new String[] { ReportStatus.OUT_OF_SYNCH.code + "" };
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append("status");
			sb.append(" !=?");

			cursor = db.query("field_report", COLUMNS, sb.toString(), args,
					null, null, "id ASC", (limit != null) ? limit.toString() : null);

			while (cursor.moveToNext()) {
				Report report = fromCursor(cursor);
				if (report != null) {
					list.add(report);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, cursor);
		}
		return list;
	}

	/**
	 * count reports in table
	 * @return reports count
	 */
	public static long count() {

		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();

			// queryNumEntries counts every row in the table, including rows marked deleted.
			return DatabaseUtils.queryNumEntries(db, "field_report");
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, null);
		}
		return -1;
	}

	/**
	 * delete report by identifier
	 * @param id identifier
	 * @return deleted rows count
	 */
	public static int deleteById(long id) {

		SQLiteDatabase db = null;
		try {
			db = FieldServiceDatabase.getInstance().getWritableDatabase();

			// Physically removes the row, unlike markDeleted; it returns the number of rows
			// removed (0 if the id is absent) or -1 after an exception.
			return db.delete("field_report", "id=?", new String[] { id + "" });
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, null);
		}
		return -1;
	}

	/**
	 * find reports out of synch with server
	 * @param limit max number of reports to find
	 * @return list of reports of empty list
	 */
	public static List<Report> findOutOfSynch(Integer limit) {

		List<Report> list = new ArrayList<Report>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = FieldServiceDatabase.getInstance().getReadableDatabase();

			String[] args = new String[] { ReportStatus.OUT_OF_SYNCH.code + "" };
			StringBuilder sb = new StringBuilder();
			sb.append(" ");
			sb.append("status");
			// The single-placeholder IN works as equality with the OUT_OF_SYNCH code; soft-deleted
			// rows are excluded and the newest ids come first.
			sb.append(" IN (?) and deleted==0");

			cursor = db.query("field_report", COLUMNS, sb.toString(), args,
					null, null, "id" + " DESC",
					(limit != null) ? limit.toString() : null);

			while (cursor.moveToNext()) {
				Report report = fromCursor(cursor);
				if (report != null) {
					list.add(report);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "DB error", ex);
		} finally {
			FieldServiceDatabase.closeResources(db, cursor);
		}
		return list;
	}

    /**
     * map cursor row to report model instance
     * @param cursor instance od database cursor
     * @return read report
     */
	private static Report fromCursor(Cursor cursor) {

		try {
			// Every column is looked up by name, and getColumnIndexOrThrow throws
			// IllegalArgumentException for a name outside the projection; the catch at the end
			// turns that into a null result.
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
			String name = cursor
					.getString(cursor.getColumnIndexOrThrow("name"));
			String description = cursor
					.getString(cursor.getColumnIndexOrThrow("description"));
			String paramsString = cursor
					.getString(cursor.getColumnIndexOrThrow("systemParams"));
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
			Long created = cursor
					.getLong(cursor.getColumnIndexOrThrow("created"));
			Long updated = cursor
					.getLong(cursor.getColumnIndexOrThrow("updated"));

			// isNull is checked first so that a NULL foreign id stays null instead of being read
			// as a number.
			Long tripSyncId = cursor
					.isNull(cursor.getColumnIndexOrThrow("trip_sync_id")) ? null
					: cursor.getLong(cursor
							.getColumnIndexOrThrow("trip_sync_id"));

			Long tripTaskSyncId = cursor
					.isNull(cursor.getColumnIndexOrThrow("trip_task_sync_id")) ? null
					: cursor.getLong(cursor
							.getColumnIndexOrThrow("trip_task_sync_id"));

			Long fieldReportConfigId = cursor.isNull(cursor
					.getColumnIndexOrThrow(
							"tablet_field_report_config_id")) ? null
									: cursor.getLong(cursor.getColumnIndexOrThrow(
											"tablet_field_report_config_id"));

			Long fieldReportCustomConfigId = cursor
					.isNull(cursor.getColumnIndexOrThrow(
							"field_report_custom_config_id")) ? null
									: cursor.getLong(cursor.getColumnIndexOrThrow(
											"field_report_custom_config_id"));

			// An unrecognised status or type code is logged and the whole row is rejected rather
			// than partly built.
			ReportStatus st = ReportStatus.fromCode(status);
			if (st == null) {
				Log.e(TAG, "unknown FieldReportPOJO status: " + status);
				return null;
			}

			ReportType t = ReportType.fromCode(type);
			if (t == null) {
				Log.e(TAG, "unknown FieldReportPOJO type: " + type);
				return null;
			}

			// Params default to an empty object, which is kept when the text is empty or null or
			// when parsing or the cast throws, so a bad JSON string does not reject the row.
			JSONObject params = new JSONObject();
			if (!TextUtils.isEmpty(paramsString)) {
				try {
					params = (JSONObject) JSONValue.parse(paramsString);
				} catch (Exception ex) {
					Log.e(TAG, "unknown FieldReportPOJO json params format: " + paramsString);
				}
			}

            String uuidString = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));


            // The row id fills two argument positions and the created date fills two. Source is
            // fixed to ANDROID_TABLET, and the remaining positions receive the constants 0L and
            // null.
            Report report = new Report(id, t, name, description, params, st, (created != null) ? new Date(
					created) : null, (updated != null) ? new Date(updated) : null, id, 0L,
					ReportSource.ANDROID_TABLET, (created != null) ? new Date(created) : null, null, tripSyncId,
					tripTaskSyncId, null, uuidString);

			// The two config ids are not constructor arguments, so they are set after
			// construction.
			report.setFieldReportConfigId(fieldReportConfigId);
			report.setFieldReportCustomConfigId(fieldReportCustomConfigId);

			return report;
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "failed to read FieldReportPOJO ", ex);
		}
		return null;
	}
}
