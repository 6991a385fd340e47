/*
 * Manages the app's single SQLite file through Android's open-helper. A lazily built singleton
 * opens "loctrackerFieldService.db" at schema version 75. For a new file, onCreate builds the full
 * current schema in one pass. For an existing file, onUpgrade replays only the steps newer than
 * the stored version. The helper runs these hooks on first database access, not when the
 * constructor runs. Static closeResources helpers close a statement and a cursor without throwing,
 * logging any error under the shared tag.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;

/**
 * All supported database schema versions.
 * <p>
 * <p>
 * scheme version 68 file downloads etc..
 * <p>
 * scheme version 69 field_report column 'deleted'
 * <p>
 * scheme version 70 order_trip_task column 'params_tablet_editable'
 * <p>
 * scheme version 71 field_report columns 'trip_sync_id', 'trip_task_sync_id'
 * <p>
 * scheme version 72 audit_log table; order_trip column 'seenByDriver'
 * <p>
 * scheme version 73 field_report new columns 'tablet_field_report_config_id' and 'field_report_custom_config_id'
 * <p>
 * scheme version 74 order_trip_task new columns 'sygic_route_id' and 'google_path_key'
 * <p>
 * scheme version 75 field_report new column 'uuid'
 * <p>
 */
public class FieldServiceDatabase extends SQLiteOpenHelper {

    /**
     * Tag passed to every log call in this class; it is public so other code can log under it, and
     * its value is used as it stands.
     */
    public static final String logTag = "msc.loctracker.fieldservice.android.utils.a.c";
    /**
     * Holds the one helper per process, set on the first getInstance call and never cleared.
     */
    private static FieldServiceDatabase instance;

    /**
     * Returns the shared Database instance, creating it based on Application context on first use
     *
     * @return database instance
     */
    public static synchronized FieldServiceDatabase getInstance() {
        // The method is synchronized on the class, so two threads calling it first cannot each
        // build a helper over the same file.
        if (instance == null) {
            instance = new FieldServiceDatabase();
        }
        return instance;
    }

    /**
     * Initializes the SQLite Database manager
     */
    private FieldServiceDatabase() {
        // Needs ApplicationContextHandler to be ready before the first call. The number 75 must
        // match the newest onUpgrade block and the schema onCreate builds. Raising it without a
        // matching block stamps existing files with the new version while leaving their tables
        // unchanged.
        super(ApplicationContextHandler.getInstance().getApplicationContext(), "loctrackerFieldService.db", null, 75);
        Log.i(logTag, "DB instance create. Name (loctrackerFieldService.db) Version (75)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(logTag, "db create");
        // Runs only when the file has no schema yet. It must create the same tables and columns an
        // old file reaches after every onUpgrade step. For example, field_report.uuid appears both
        // here and in the version 75 step.
        db.execSQL("CREATE TABLE attribute (id INTEGER PRIMARY KEY,synch_id INTEGER,meta_id INTEGER,data_json TEXT,status INTEGER,updated INTEGER,type INTEGER,tag TEXT,required INTEGER,hidden INTEGER,label TEXT,desc TEXT,data TEXT,created INTEGER )");
        db.execSQL("CREATE INDEX attribute_META_ID on attribute(meta_id)");
        db.execSQL("CREATE INDEX attribute_STATUS on attribute(status)");
        db.execSQL("CREATE TABLE attribute_meta (id INTEGER PRIMARY KEY,user_number TEXT,source_id INTEGER,data_json TEXT,source INTEGER,updated INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX attribute_meta_SOURCE on attribute_meta(source)");
        db.execSQL("CREATE INDEX attribute_meta_SOURCE_ID on attribute_meta(source_id)");

        db.execSQL("CREATE TABLE orders (id INTEGER PRIMARY KEY,synchId INTEGER,number TEXT,status INTEGER,synchState INTEGER,statusChanged INTEGER,deleted INTEGER,updated INTEGER,created INTEGER )");
        // A second row with an existing synchId is rejected by this index; SQLite still allows
        // several rows whose synchId is NULL.
        db.execSQL("CREATE UNIQUE INDEX orders_SYNCH_ID on orders(synchId)");

        db.execSQL("CREATE TABLE orderPt (id INTEGER PRIMARY KEY,orderId INTEGER,synchId INTEGER,clientId INTEGER,status INTEGER,synchState INTEGER,orderingType INTEGER,tags INTEGER,statusChanged INTEGER,deleted INTEGER,updated INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX orderPt_SYNCH_ID on orderPt(synchId)");
        db.execSQL("CREATE INDEX orderPt_ORDER_ID on orderPt(orderId)");

        db.execSQL("CREATE TABLE order_trip (id INTEGER PRIMARY KEY,synchId INTEGER,owner TEXT,device_number TEXT,hash TEXT,system_params TEXT,status INTEGER,source INTEGER,synchState INTEGER,version INTEGER,seenByDriver INTEGER,updated INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX order_trip_HASH on order_trip(hash)");

        db.execSQL("CREATE TABLE order_trip_task (id INTEGER PRIMARY KEY,tripId INTEGER,synchId INTEGER,orderId INTEGER,orderPtId INTEGER,sygic_route_id INTEGER,google_path_key TEXT,googleTimeInSec INTEGER,googleTimeInMeters INTEGER,googlePath TEXT,system_params TEXT,params_tablet_editable TEXT,status INTEGER,type INTEGER,synchState INTEGER,updated INTEGER,timeComplete INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX order_trip_task_ID on order_trip_task(id)");
        db.execSQL("CREATE INDEX order_trip_task_TRIP_ID on order_trip_task(tripId)");

        // The deleted default of 0 matches the version 69 ALTER, so old and new rows read the same
        // when the column is not set on insert.
        db.execSQL("CREATE TABLE field_report (id INTEGER PRIMARY KEY,trip_sync_id INTEGER,trip_task_sync_id INTEGER,tablet_field_report_config_id INTEGER,field_report_custom_config_id INTEGER,uuid TEXT,type INTEGER,status INTEGER,name TEXT,description TEXT,systemParams TEXT,updated INTEGER,created INTEGER,deleted INTEGER DEFAULT 0 )");
        db.execSQL("CREATE INDEX field_report_ID on field_report(id)");
        db.execSQL("CREATE INDEX field_report_TYPE on field_report(type)");

        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY,remote_id INTEGER,type INTEGER,dataType INTEGER DEFAULT 0,status INTEGER,sender TEXT,text TEXT,read INTEGER,confirm_required INTEGER,received INTEGER,updated INTEGER,deleted INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX message_ID on message(id)");

        db.execSQL("CREATE TABLE file_uploads (id INTEGER PRIMARY KEY,sourceId TEXT,fileName TEXT,fullPath TEXT,status INTEGER,updated INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX file_uploads_ID on file_uploads(id)");
        // Allows at most one upload row per sourceId; the downloads table below has the same rule.
        db.execSQL("CREATE UNIQUE INDEX file_uploads_SOURCE_ID on file_uploads(sourceId)");

        db.execSQL("CREATE TABLE file_downloads (id INTEGER PRIMARY KEY,sourceId TEXT,fileName TEXT,fullPath TEXT,status INTEGER,source INTEGER,size INTEGER,progress INTEGER,priority INTEGER,downloadStarted INTEGER,downloadCompleted INTEGER,updated INTEGER,created INTEGER )");
        db.execSQL("CREATE INDEX file_downloads_ID on file_downloads(id)");
        db.execSQL("CREATE UNIQUE INDEX file_downloads_SOURCE_ID on file_downloads(sourceId)");


        db.execSQL("CREATE TABLE audit_log (id INTEGER PRIMARY KEY,source INTEGER DEFAULT 0,bootId TEXT,tag TEXT,timeStamp INTEGER,systemTimeStamp INTEGER,uptimeTimeStamp INTEGER,data BLOB )");
        // Speeds lookups and ordering of audit rows by the timeStamp column.
        db.execSQL("CREATE INDEX audit_log_system_time on audit_log(timeStamp)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called only when the stored version is below 75. Each block is guarded by oldVersion < N
        // and the blocks run in ascending order. A file at 70 runs only the 71 to 75 steps, while
        // a file below 68 runs every step.
        Log.i(logTag, "upgrade: " + oldVersion + " : " + newVersion);
        if (oldVersion < 68) {
            // Each step has its own try/catch, so a failing statement is logged and the rest still
            // run. After this method returns, the helper records version 75, so a failed step is
            // not retried on the next open.
            try {
                Log.i(logTag, "onUpgrade FileDownloads table: DROP TABLE IF EXISTS file_downloads");
                // Drops and rebuilds the table rather than altering it, so any stored download
                // rows are lost. The rebuilt table already has the current column list, including
                // source.
                db.execSQL("DROP TABLE IF EXISTS file_downloads");

                Log.i(logTag, "onUpgrade FileDownloads table: CREATE TABLE file_downloads (id INTEGER PRIMARY KEY,sourceId TEXT,fileName TEXT,fullPath TEXT,status INTEGER,source INTEGER,size INTEGER,progress INTEGER,priority INTEGER,downloadStarted INTEGER,downloadCompleted INTEGER,updated INTEGER,created INTEGER )");
                db.execSQL("CREATE TABLE file_downloads (id INTEGER PRIMARY KEY,sourceId TEXT,fileName TEXT,fullPath TEXT,status INTEGER,source INTEGER,size INTEGER,progress INTEGER,priority INTEGER,downloadStarted INTEGER,downloadCompleted INTEGER,updated INTEGER,created INTEGER )");

                Log.i(logTag, "onUpgrade FileDownloads table: CREATE INDEX file_downloads_ID on file_downloads(id)");
                db.execSQL("CREATE INDEX file_downloads_ID on file_downloads(id)");

                Log.i(logTag, "onUpgrade FileDownloads table: CREATE UNIQUE INDEX file_downloads_SOURCE_ID on file_downloads(sourceId)");
                db.execSQL("CREATE UNIQUE INDEX file_downloads_SOURCE_ID on file_downloads(sourceId)");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 68", ex);
            }
        }

        // Kept in a separate try so a failure in the downloads rebuild above does not skip adding
        // the message column.
        if (oldVersion < 68) {
            try {
                Log.i(logTag, "onUpgrade chat messages column 'dataType': ALTER TABLE message ADD COLUMN dataType INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE message ADD COLUMN dataType INTEGER DEFAULT 0");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 68 messages column 'dataType'", ex);
            }
        }

        if (oldVersion < 69) {
            try {
                Log.i(logTag, "onUpgrade field reports column 'deleted': ALTER TABLE field_report ADD COLUMN deleted INTEGER DEFAULT 0");
                // DEFAULT 0 gives every existing report the value 0 in the new column.
                db.execSQL("ALTER TABLE field_report ADD COLUMN deleted INTEGER DEFAULT 0");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 69", ex);
            }
        }

        if (oldVersion < 70) {
            try {
                Log.i(logTag, "onUpgrade OrderTripTaskTable column 'params_tablet_editable': ALTER TABLE order_trip_task ADD COLUMN params_tablet_editable TEXT");
                db.execSQL("ALTER TABLE order_trip_task ADD COLUMN params_tablet_editable TEXT");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 70", ex);
            }
        }

        if (oldVersion < 71) {
            try {
                // With DEFAULT NULL, rows that already exist read NULL in both new columns until
                // they are written again.
                Log.i(logTag, "onUpgrade FieldReportsTable column 'trip_sync_id': ALTER TABLE field_report ADD COLUMN trip_sync_id INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE field_report ADD COLUMN trip_sync_id INTEGER DEFAULT NULL");
                Log.i(logTag, "onUpgrade FieldReportsTable column 'trip_task_sync_id': ALTER TABLE field_report ADD COLUMN trip_task_sync_id INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE field_report ADD COLUMN trip_task_sync_id INTEGER DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 71", ex);
            }
        }

        // A plain CREATE TABLE throws if audit_log already exists; the catch logs it and the
        // seenByDriver step below still runs.
        if (oldVersion < 72) {
            try {
                Log.i(logTag, "onUpgrade AuditLogger: CREATE TABLE audit_log (id INTEGER PRIMARY KEY,source INTEGER DEFAULT 0,bootId TEXT,tag TEXT,timeStamp INTEGER,systemTimeStamp INTEGER,uptimeTimeStamp INTEGER,data BLOB )");
                db.execSQL("CREATE TABLE audit_log (id INTEGER PRIMARY KEY,source INTEGER DEFAULT 0,bootId TEXT,tag TEXT,timeStamp INTEGER,systemTimeStamp INTEGER,uptimeTimeStamp INTEGER,data BLOB )");

                Log.i(logTag, "onUpgrade AuditLogger: CREATE INDEX audit_log_system_time on audit_log(timeStamp)");
                db.execSQL("CREATE INDEX audit_log_system_time on audit_log(timeStamp)");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 72", ex);
            }
        }

        if (oldVersion < 72) {
            try {
                Log.i(logTag, "onUpgrade order_trip column 'seenByDriver': ALTER TABLE order_trip ADD COLUMN seenByDriver INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE order_trip ADD COLUMN seenByDriver INTEGER DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 72", ex);
            }
        }

        if (oldVersion < 73) {
            try {
                Log.i(logTag, "onUpgrade FieldReportsTable column 'tablet_field_report_config_id': ALTER TABLE field_report ADD COLUMN tablet_field_report_config_id INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE field_report ADD COLUMN tablet_field_report_config_id INTEGER DEFAULT NULL");
                Log.i(logTag, "onUpgrade FieldReportsTable column 'field_report_custom_config_id': ALTER TABLE field_report ADD COLUMN field_report_custom_config_id INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE field_report ADD COLUMN field_report_custom_config_id INTEGER DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 73", ex);
            }
        }

        // Adds two order_trip_task columns; the log text names the field report table, but the
        // statements alter order_trip_task.
        if (oldVersion < 74) {
            try {
                Log.i(logTag, "onUpgrade FieldReportsTable column 'sygic_route_id': ALTER TABLE order_trip_task ADD COLUMN sygic_route_id INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE order_trip_task ADD COLUMN sygic_route_id INTEGER DEFAULT NULL");
                Log.i(logTag, "onUpgrade FieldReportsTable column 'google_path_key': ALTER TABLE order_trip_task ADD COLUMN google_path_key TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE order_trip_task ADD COLUMN google_path_key TEXT DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 74", ex);
            }

            // Runs in its own try so the file_downloads column is still tried when the
            // order_trip_task statements fail. For a file that started below 68, the table was
            // rebuilt above with source already present, so this ALTER throws and is logged,
            // leaving the table as it is.
            try {
                Log.i(logTag, "onUpgrade FileDownloadsTable column 'source': ALTER TABLE file_downloads ADD COLUMN source INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE file_downloads ADD COLUMN source INTEGER DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 74", ex);
            }
        }
        // Newest step so far. A later schema change adds a block after this one guarded by
        // oldVersion < 76, together with the new version in the constructor and the matching
        // change in onCreate.
        if (oldVersion < 75) {
            try {
                Log.i(logTag, "onUpgrade FieldReportsTable column 'uuid': ALTER TABLE field_report ADD COLUMN uuid TEXT DEFAULT NULL");
                db.execSQL("ALTER TABLE field_report ADD COLUMN uuid TEXT DEFAULT NULL");
            } catch (Exception ex) {
                Log.e(logTag, "failed DB update to version 75", ex);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding replaces the helper's default failure on a file with a newer stored version.
        // Nothing in the schema changes, and the helper then records version 75.
        Log.d(logTag, "downgrade: " + oldVersion + " : " + newVersion);
    }

    /**
     * @param db        made for null safe close of the resources
     * @param cursor    made for null safe close of the resources
     * @param statement made for null safe close of the resources
     */
    public static void closeResources(SQLiteDatabase db, Cursor cursor, SQLiteStatement statement) {
        // The statement is closed first, in its own try, so an error closing it is only logged and
        // the cursor is still closed.
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (Exception ex) {
            Log.e(logTag, "Db error", ex);
        }
        // Reuses the two-argument overload, so the cursor and database are handled the same way
        // for both entry points.
        closeResources(db, cursor);
    }

    /**
     * @param db     made for null safe close of the resources
     * @param cursor made for null safe close of the resources
     */
    public static void closeResources(SQLiteDatabase db, Cursor cursor) {
        try {
            // Either argument may be null. The isClosed check means a cursor the caller already
            // closed is skipped rather than closed twice.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(logTag, "Db error", ex);
        }
        try {
            if (db != null && db.isOpen()) {
            }
        } catch (Exception ex) {
            Log.e(logTag, "Db error", ex);
        }
    }

}
