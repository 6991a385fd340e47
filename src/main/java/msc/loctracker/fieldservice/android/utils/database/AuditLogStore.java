/*
 * Stores audit log entries in the audit_log SQLite table, keeping each entry's JSON payload
 * gzip-compressed, and reads them back. Inserts bind every entry into one compiled statement
 * inside a single transaction and write the generated row id back onto the entry. The query
 * methods page through rows newest-first and rebuild entries through readEntry, which decompresses
 * and parses the data column. Every method gets its database from FieldServiceDatabase and passes
 * it to closeResources in finally, and errors are logged and returned as false, -1 or a partial
 * list rather than thrown.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import msc.loctracker.config.AuditLogEntry;

public class AuditLogStore {
    private static final String logTag = "msc.loctracker.fieldservice.android.utils.a.b";

    /**
     * A null or empty list returns false without opening the database. Either all rows commit or
     * none do, because a failure skips setTransactionSuccessful. Entries handled before the
     * failure still keep the ids set on them.
     */
    public static boolean insertEntries(List<AuditLogEntry> entries) {
        if (entries == null || entries.isEmpty()) return false;

        SQLiteDatabase db = null;
        SQLiteStatement insertStmt = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            db.beginTransaction();


            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("audit_log");
            sb.append(" (");
            sb.append("bootId");
            sb.append(",");
            sb.append("source");
            sb.append(",");
            sb.append("tag");
            sb.append(",");
            sb.append("timeStamp");
            sb.append(",");
            sb.append("systemTimeStamp");
            sb.append(",");
            sb.append("uptimeTimeStamp");
            sb.append(",");
            sb.append("data");
            sb.append(")");

            // The seven placeholders map by position to the column list above: 1 is bootId, 2 is
            // source, 3 is tag, 4 to 6 are the three timestamps, and 7 is data.
            sb.append(" values ").append("(?,?,?,?,?,?,?)");
            insertStmt = db.compileStatement(sb.toString());

            for (AuditLogEntry e : entries) {

                if (e.getBootId() != null) {
                    insertStmt.bindString(1, e.getBootId());
                } else {
                    insertStmt.bindNull(1);
                }

                // A missing source is stored as code 0, and readEntry later passes that 0 to
                // AuditSource.fromCode.
                insertStmt.bindLong(2, e.getSource() != null ? e.getSource().code : 0L);

                if (e.getTag() != null) {
                    insertStmt.bindString(3, e.getTag());
                } else {
                    insertStmt.bindNull(3);
                }

                insertStmt.bindLong(4, e.getTimeStamp());
                insertStmt.bindLong(5, e.getSystemTimeStamp());
                insertStmt.bindLong(6, e.getUptimeTimeStamp());

                // The payload is turned into JSON text and then gzip-compressed into a blob, which
                // readEntry reverses.
                if (e.getData() != null) {
                    //json -> gzip
                    insertStmt.bindBlob(7, compress(e.getData().toJSONString()));
                } else {
                    insertStmt.bindNull(7);
                }

                long insertId = insertStmt.executeInsert();
                e.setId(insertId);

                // This resets the reused statement so the next entry starts with no bound
                // parameters.
                insertStmt.clearBindings();
            }

            db.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return false;
        } finally {
            // endTransaction commits only if the transaction was marked successful and otherwise
            // rolls back. A failure here is caught so that closeResources still runs.
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                Log.e(logTag, "DB error", e);
            }
            FieldServiceDatabase.closeResources(db, null, insertStmt);
        }
    }

    /**
     * Sorts ids in ascending order, keeps the first batchSize rows and returns the largest of
     * them. For example, with ids 5 to 20 and batchSize 3, the result is 7. An empty table or an
     * error gives -1.
     */
    public static long getLatestId(int batchSize) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            cur = db.query("audit_log", new String[]{"id"},
                    null, null, null, null, "id", "" + batchSize);

            long latestId = -1;
            while (cur.moveToNext()) {
                long localId = cur.getLong(cur.getColumnIndexOrThrow("id"));
                latestId = Math.max(latestId, localId);
            }

            return latestId;
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
            FieldServiceDatabase.closeResources(db, cur);
        }
    }

    /**
     * Returns rows newest-first, skipping start rows and then taking count. For example, start 20
     * and count 10 give the limit string "20,10", which is the 21st to 30th newest rows. Rows that
     * readEntry cannot rebuild are left out, and on an error the rows gathered so far are
     * returned.
     */
    public static List<AuditLogEntry> queryEntries(int start, int count) {
        List<AuditLogEntry> entries = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            String[] columns = new String[]{"id",
                    "bootId",
                    "source",
                    "tag",
                    "timeStamp",
                    "systemTimeStamp",
                    "uptimeTimeStamp",
                    "data"};

            // An empty selection with no arguments means the whole table is read.
            String selection = "";
            cur = db.query("audit_log", columns, selection, new String[]{}, null, null, "id desc", start + "," + count);

            while (cur.moveToNext()) {
                AuditLogEntry entry = readEntry(cur);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return entries;
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return entries;
        } finally {
            FieldServiceDatabase.closeResources(db, cur);
        }
    }

    /**
     * Pages by key instead of by offset. It returns up to count rows with id strictly below
     * fromId, newest first. Passing the smallest id of the previous page gives the next older
     * page.
     */
    public static List<AuditLogEntry> queryEntriesBefore(long fromId, int count) {
        List<AuditLogEntry> entries = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();

            String[] columns = new String[]{"id",
                    "bootId",
                    "source",
                    "tag",
                    "timeStamp",
                    "systemTimeStamp",
                    "uptimeTimeStamp",
                    "data"};

            String selection = "id < ?";
            String[] selectionArgs = new String[]{"" + fromId};

            cur = db.query("audit_log", columns, selection, selectionArgs,
                    null, null, "id desc", "" + count);

            while (cur.moveToNext()) {
                AuditLogEntry entry = readEntry(cur);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            return entries;
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return entries;
        } finally {
            FieldServiceDatabase.closeResources(db, cur);
        }
    }

    /**
     * Removes every row whose id is at or below the given id and returns how many were removed, or
     * -1 on an error.
     */
    public static int deleteEntriesUpTo(long id) {
        int deleted = 0;
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            deleted = db.delete("audit_log", "id<=?", new String[]{"" + id}) ;
            return deleted;
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
    }

    /**
     * Counts every row in audit_log and returns -1 if the query fails.
     */
    public static long countEntries() {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            long allCount = DatabaseUtils.queryNumEntries(db, "audit_log");

            return allCount;
        } catch (Exception e) {
            Log.e(logTag, "DB error", e);
            return -1;
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
    }

    /**
     * Returns null instead of throwing when any column read, decompression or JSON parse fails.
     * The query loops rely on that null to skip the row.
     */
    private static AuditLogEntry readEntry(Cursor cur) {
        AuditLogEntry entry = null;
        try {
            long id = cur.getLong(cur.getColumnIndexOrThrow("id"));
            String bootId = cur.getString(cur.getColumnIndexOrThrow("bootId"));

            AuditLogEntry.AuditSource source = AuditLogEntry.AuditSource
                    .fromCode(cur.getInt(cur.getColumnIndexOrThrow("source")));

            String tag = cur.getString(cur.getColumnIndexOrThrow("tag"));

            long timestamp = cur.getLong(cur.getColumnIndexOrThrow("timeStamp"));
            long sysTimeStamp = cur.getLong(cur.getColumnIndexOrThrow("systemTimeStamp"));
            long uptimeTimestamp = cur.getLong(cur.getColumnIndexOrThrow("uptimeTimeStamp"));

            //byte[] -> String -> json
            org.json.simple.JSONObject data = null;
            // A null or empty blob leaves data as null, which matches the null that insertEntries
            // binds for a missing payload.
            byte[] dataBytes = cur.getBlob(cur.getColumnIndexOrThrow("data"));
            if (dataBytes != null && dataBytes.length > 0) {
                // If the stored JSON is not an object, the cast throws. The exception is caught
                // below and the row is dropped.
                data = (org.json.simple.JSONObject) org.json.simple.JSONValue.parseWithException(decompress(dataBytes));
            }

            entry = new AuditLogEntry(id, id, -1L, bootId, source, tag, timestamp, sysTimeStamp, uptimeTimestamp, data, null);

            return entry;
        } catch (Exception e) {
            Log.e(logTag, "failed to read TabletAuditLogEntry ", e);
        }

        return entry;
    }

    /**
     * Converts the string to bytes with the platform default charset, which decompress uses again
     * when it decodes. The output buffer starts at the input's length only as a capacity hint.
     */
    public static byte[] compress(String input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length());
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(input.getBytes());
        // Closing the gzip stream writes its trailer, so it must happen before toByteArray, or the
        // copied bytes would be incomplete.
        gos.close();
        byte[] compressedData = baos.toByteArray();
        baos.close();
        return compressedData;
    }

    public static String decompress(byte[] compressedData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
        GZIPInputStream gis = new GZIPInputStream(bais, 32);

        // collect all bytes first so multi-byte characters split across reads decode correctly
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32];

        int i;

        // Reads the stream in 32-byte chunks until read returns -1 at the end of the gzip data. A
        // corrupt blob throws IOException to the caller.
        while ((i = gis.read(buffer)) != -1) {
            output.write(buffer, 0, i);
        }
        gis.close();
        bais.close();

        // The bytes are decoded with the platform default charset, matching the encoding used in
        // compress.
        return new String(output.toByteArray());
    }
}
