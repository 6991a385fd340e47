/*
 * Stores and loads chat messages in the "message" table of the database returned by
 * FieldServiceDatabase.getInstance(). Each public method gets a database, builds ContentValues or
 * a selection, runs one insert, update or query, and releases the database and cursor through
 * FieldServiceDatabase.closeResources in a finally block. The query methods share readMessage,
 * which maps the cursor's current row to a ChatMessage or returns null for a row it cannot map, so
 * list methods skip such rows and single lookups return null. Errors are logged, not thrown, and
 * come back as -1, null or a possibly partial list.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.DataType;
import msc.loctracker.fieldservice.message.MessageStatus;
import msc.loctracker.fieldservice.message.MessageType;

/**
 * Database access for chat messages.
 */
public class MessageStore
{
    /**
     * Tag used for every error this class logs.
     */
    final private static String LOG_TAG = "msc.loctracker.fieldservice.android.utils.a.g";

    /**
     * @param m chat message to store
     * @return id of newly inserted message, -1 on error
     */
    public static long insertMessage(ChatMessage m) {
        // Kept null until the database is obtained, so the finally block can still call
        // closeResources if getInstance or getWritableDatabase throws.
        SQLiteDatabase db = null;

        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("remote_id", m.getRemoteId());
            values.put("sender", m.getSender());
            // getType() and getStatus() are dereferenced without a null check, so a message
            // missing either throws here, is caught below and yields -1.
            values.put("type", m.getType().code);
            // A missing data type is stored as SQL NULL rather than a code.
            values.put("dataType", m.getDataType() == null ? null : m.getDataType().code);
            values.put("text", m.getText());
            values.put("confirm_required", m.isConfirmRequired() ? 1 : 0);
            values.put("status", m.getStatus().code);
            // Timestamps are stored as epoch milliseconds from Date.getTime(), the same form
            // readMessage turns back into Date objects.
            values.put("received", m.getReceived() == null ? null : m.getReceived().getTime());
            values.put("read", m.getRead() == null ? null : m.getRead().getTime());
            // updated and created both come from the server time, read by two separate calls; no
            // deleted value is written, so a new row starts with deleted NULL.
            values.put("updated", ApplicationContextHandler.getServerTime());
            values.put("created", ApplicationContextHandler.getServerTime());

            // insertOrThrow throws on a constraint failure instead of returning -1, so that case
            // ends in the catch block and the method returns -1 after logging.
            return db.insertOrThrow("message", "NULL", values);
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }
        return -1;

    }

    /**
     * Insert if entry with the same remote id does not already exists.
     * @return id of the inserted entry, -1 if it already exists or on error
     */
    public static long insertIfNotExists(ChatMessage m) {
        SQLiteDatabase db = null;
        // Cleared only once a writable database exists, so the finally block tries endTransaction
        // only when db is non-null; if beginTransaction itself fails, the endTransaction error is
        // caught and logged.
        boolean noTransaction = true;
        Cursor cursor = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            noTransaction = false;
            // The existence check and the insert run inside one transaction, so no other write on
            // this database can add the same remote id between them.
            db.beginTransaction();
            // check if exists
            final String[] selectionArgs = { "" + m.getRemoteId() };

            cursor = db.query("message", new String[]{"id"}, "remote_id" + "=?", selectionArgs, null, null, null);
            // Any matching row means the message already exists: the transaction is marked
            // successful with nothing written, -1 is returned, and the finally block still ends
            // the transaction and closes the cursor and database.
            if (cursor.moveToNext()) {
                db.setTransactionSuccessful();
                return -1;
            }

            ContentValues values = new ContentValues();

            values.put("remote_id", m.getRemoteId());
            values.put("sender", m.getSender());
            values.put("type", m.getType().code);
            values.put("dataType", m.getDataType() == null ? null : m.getDataType().code);
            values.put("text", m.getText());
            values.put("confirm_required", m.isConfirmRequired() ? 1 : 0);
            values.put("status", m.getStatus().code);
            values.put("received", m.getReceived() == null ? null : m.getReceived().getTime());
            values.put("read", m.getRead() == null ? null : m.getRead().getTime());
            values.put("updated", ApplicationContextHandler.getServerTime());
            values.put("created", ApplicationContextHandler.getServerTime());

            // Unlike insertMessage this uses insert, which returns -1 on failure instead of
            // throwing, so a failed insert still reaches setTransactionSuccessful and its -1 is
            // returned as the result.
            long id = db.insert("message", "NULL", values);
            db.setTransactionSuccessful();
            // The finally block runs before this value reaches the caller, so endTransaction
            // commits the insert first.
            return id;
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            if (!noTransaction) {
                try {
                    db.endTransaction();
                } catch(Exception e) {
                    Log.e(LOG_TAG, "DB error", e);
                }
            }
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return -1;
    }

    /**
     * Update message by remote id.
     * @return # of updated rows
     */
    public static int updateByRemoteId(ChatMessage m) {
        SQLiteDatabase db = null;
        try {
            db = FieldServiceDatabase.getInstance().getWritableDatabase();
            // The single update is wrapped in a transaction that the finally block ends whenever
            // db was obtained; without setTransactionSuccessful, for example after an exception,
            // it is rolled back.
            db.beginTransaction();

            ContentValues values = new ContentValues();

            // A remote id of 0 or less is written as NULL rather than as the number.
            values.put("remote_id", m.getRemoteId() > 0 ? m.getRemoteId() : null);
            values.put("sender", m.getSender());
            values.put("type", m.getType().code);
            values.put("dataType", m.getDataType() == null ? null : m.getDataType().code);
            values.put("text", m.getText());
            values.put("confirm_required", m.isConfirmRequired() ? 1 : 0);
            values.put("status", m.getStatus().code);
            values.put("received", m.getReceived() == null ? null : m.getReceived().getTime());
            values.put("read", m.getRead() == null ? null : m.getRead().getTime());
            values.put("updated", ApplicationContextHandler.getServerTime());
            // Unlike the inserts, updates write the deleted time and leave created untouched, so
            // the original creation time is kept.
            values.put("deleted", m.getDeleted() == null ? null : m.getDeleted().getTime());

            String where = "remote_id" + "=?" ;
            // The filter uses the raw remote id even when it is 0 or less; remote id 0 matches
            // rows storing 0, not rows storing NULL, because NULL never equals a value in SQL.
            String[] whereArgs = new String[]{"" + m.getRemoteId()};

            // Returns the number of rows changed: 0 when no row has this remote id, more than one
            // if several share it.
            int count = db.update("message", values, where, whereArgs);
            db.setTransactionSuccessful();
            return count;
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch(Exception e) {
                    Log.e(LOG_TAG, "DB error", e);
                }
            }
            FieldServiceDatabase.closeResources(db, null);
        }

        // -1 is returned only on error, so callers can tell a failure from 0 matched rows.
        return -1;
    }

    /**
     * Update message by id.
     * @return # of updated rows
     */
    public static int updateById(ChatMessage m) {
        SQLiteDatabase db = null;
        try {
            // Same column mapping as updateByRemoteId, but matched on the local id and run without
            // an explicit transaction.
            db = FieldServiceDatabase.getInstance().getWritableDatabase();

            ContentValues values = new ContentValues();

            values.put("remote_id", m.getRemoteId() > 0 ? m.getRemoteId() : null);
            values.put("sender", m.getSender());
            values.put("type", m.getType().code);
            values.put("dataType", m.getDataType() == null ? null : m.getDataType().code);
            values.put("text", m.getText());
            values.put("confirm_required", m.isConfirmRequired() ? 1 : 0);
            values.put("status", m.getStatus().code);
            values.put("received", m.getReceived() == null ? null : m.getReceived().getTime());
            values.put("read", m.getRead() == null ? null : m.getRead().getTime());
            values.put("updated", ApplicationContextHandler.getServerTime());
            values.put("deleted", m.getDeleted() == null ? null : m.getDeleted().getTime());

            String where = "id" + "=?" ;
            // Every column except id and created is overwritten, so the message must carry all
            // current values, not only the changed ones.
            String[] whereArgs = new String[]{"" + m.getId()};

            int count = db.update("message", values, where, whereArgs);
            return count;
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, null);
        }

        return -1;
    }

    /**
     * @param dateChanged creation time after which messages are returned, all if null
     * @return all not deleted messages that have been created after the specified date
     */
    public static List<ChatMessage> getMessagesCreatedAfter(Date dateChanged) {
        Cursor cursor = null;
        List<ChatMessage> messageList = new ArrayList<>();

        SQLiteDatabase db = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // The comparison is strict and rows with a deleted time are left out.
            final String selection = "created" + " > ? and " + "deleted" + " is NULL";
            // A null date becomes "0", so every row with created > 0 is returned; a date of 1000
            // ms returns rows created at 1001 or later, but not at 1000.
            final String[] selectionArgs = { dateChanged == null ? "0" : "" + dateChanged.getTime() };
            cursor =
                    db.query("message",
                            new String[] {"id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id");
            // Rows come in ascending id order; an exception partway through still returns the
            // messages read so far.
            while (cursor.moveToNext()) {
                ChatMessage m = readMessage(cursor);

                // Rows whose type, data type or status code cannot be mapped are skipped rather
                // than ending the loop.
                if (m == null) {
                    continue;
                }

                messageList.add(m);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return messageList;
    }

    /**
     * Retrieve new messages received from devices.
     */
    public static List<ChatMessage> getNewDeviceMessages(Integer maxNumberToFetch) {
        Cursor cursor = null;
        List<ChatMessage> messageList = new ArrayList<>();

        SQLiteDatabase db = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // Selects NEW messages of type DEVICE that are not marked deleted.
            final String selection = "status" + " = ? and " + "type" + " = ? and " + "deleted" + " is NULL";
            final String[] selectionArgs = { "" + MessageStatus.NEW.code, "" + MessageType.DEVICE.code };
            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id", maxNumberToFetch == null ? null : maxNumberToFetch.toString());

            while (cursor.moveToNext()) {
                ChatMessage m = readMessage(cursor);

                if (m == null) {
                    continue;
                }

                messageList.add(m);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return messageList;
    }

    /**
     * Retrieve new device messages on id.
     */
    public static ChatMessage getNewDeviceMessageById(long id) {
        Cursor cursor = null;
        List<ChatMessage> messageList = new ArrayList<>();

        SQLiteDatabase db = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // The id alone is not enough: the row must also be a NEW, DEVICE message with no
            // deleted time, otherwise null is returned.
            final String selection = "id" + " = ? and " + "status" + " = ? and " + "type" + " = ? and " + "deleted" + " is NULL";
            final String[] selectionArgs = { "" + id, "" + MessageStatus.NEW.code, "" + MessageType.DEVICE.code };
            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id");
            if (cursor.moveToNext()) {
                // May still return null if readMessage cannot map the row.
                return readMessage(cursor);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return null;
    }

    /**
     * Retrieve loctracker messages that are out of sync.
     */
    public static List<ChatMessage> getOutOfSyncLoctrackerMessages(Integer maxNumberToFetch) {
        Cursor cursor = null;
        List<ChatMessage> messageList = new ArrayList<>();

        SQLiteDatabase db = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // Unlike the device queries, this one does not exclude rows with a deleted time, so
            // deleted out-of-sync messages are returned too.
            final String selection = "status" + " = ? and " + "type" + " = ? ";
            final String[] selectionArgs = { "" + MessageStatus.OUT_OF_SYNCH.code, "" + MessageType.LOCTRACKER.code };
            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id", maxNumberToFetch == null ? null : maxNumberToFetch.toString());

            while (cursor.moveToNext()) {
                ChatMessage m = readMessage(cursor);

                if (m == null) {
                    continue;
                }

                messageList.add(m);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return messageList;
    }

    /**
     * @return message with remote id passed in parameter
     */
    public static ChatMessage getByRemoteId(long id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // Matches on remote id only, with no type or deleted filter.
            final String selection =
                    "remote_id"
                            + " = ? ";
            final String[] selectionArgs = { "" + id };

            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id");

            // If several rows share the remote id, only the one with the lowest id is returned.
            if (cursor.moveToNext()) {
                return readMessage(cursor);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return null;
    }

    /**
     * @return message with id passed in parameter
     */
    public static ChatMessage getById(long id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // Local id lookup, also including deleted rows.
            final String selection =
                    "id"
                            + " = ? ";
            final String[] selectionArgs = { "" + id };

            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id");

            if (cursor.moveToNext()) {
                return readMessage(cursor);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return null;
    }

    /**
     * @return loctracker message with remote id passed in parameter
     */
    public static ChatMessage getLoctrackerByRemoteId(long id) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = FieldServiceDatabase.getInstance().getReadableDatabase();
            // Like getByRemoteId but limited to LOCTRACKER messages, so a DEVICE message with the
            // same remote id is not returned.
            final String selection =
                    "remote_id"
                            + " = ? and "
                            + "type"
                            + " = ? ";
            final String[] selectionArgs = { "" + id, "" + MessageType.LOCTRACKER.code };

            cursor =
                    db.query("message",
                            new String[] { "id", "remote_id", "sender", "type", "dataType", "text", "received", "read",
                                    "confirm_required", "status", "updated", "created", "deleted" },
                            selection, selectionArgs, null, null, "id");

            if (cursor.moveToNext()) {
                return readMessage(cursor);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "DB error", e);
        } finally {
            FieldServiceDatabase.closeResources(db, cursor);
        }

        return null;
    }

    /**
     * Read message pojo from cursor
     * @return message read from cursor's current row
     */
    private static ChatMessage readMessage(Cursor cursor) {

        // Only IllegalArgumentException, thrown by getColumnIndexOrThrow when the projection lacks
        // a column, is handled here; other cursor errors reach the caller's catch block.
        try {
            final long id =
                    cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            final long remoteId =
                    cursor.getLong(cursor.getColumnIndexOrThrow("remote_id"));
            final String sender =
                    cursor.getString(cursor.getColumnIndexOrThrow("sender"));
            final String text =
                    cursor.getString(cursor.getColumnIndexOrThrow("text"));
            // Only exactly 1 counts as true, matching the 1 or 0 written by the insert and update
            // methods.
            final boolean confirmRequired =
                    cursor.getInt(cursor.getColumnIndexOrThrow("confirm_required")) == 1;
            final int typeId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("type"));

            // An unknown type code makes the whole row unreadable: null is returned and callers
            // drop it.
            MessageType type = MessageType.fromCode(typeId);
            if (type == null) {
                Log.e(LOG_TAG, "unknown FieldReportPOJO type: " + typeId);
                return null;
            }
            final int dataTypeId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("dataType"));

            // The data type must map to a known code; otherwise the row is rejected the same way
            // as an unknown type.
            DataType dataType = DataType.fromCode(dataTypeId);
            if (dataType == null) {
                Log.e(LOG_TAG, "unknown FieldReportPOJO dataType: " + dataTypeId);
                return null;
            }

            final int statusId =
                    cursor.getInt(cursor.getColumnIndexOrThrow("status"));

            // Same rule for status: an unknown status code makes the row unreadable.
            MessageStatus status = MessageStatus.fromCode(statusId);
            if (status == null) {
                Log.e(LOG_TAG, "unknown FieldReportPOJO status: " + statusId);
                return null;
            }

            final Date read;
            // Each timestamp is checked for NULL first, because getLong cannot return null; a NULL
            // column becomes a null Date instead of a number.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("read"))) {
                read = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("read")));
            } else {
                read = null;
            }

            final Date received;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("received"))) {
                received = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("received")));
            } else {
                received = null;
            }

            final Date created;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("created"))) {
                created = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
            } else {
                created = null;
            }

            final Date updated;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("updated"))) {
                updated = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
            } else {
                updated = null;
            }

            final Date deleted;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("deleted"))) {
                deleted = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("deleted")));
            } else {
                deleted = null;
            }

            // The constructor takes its arguments in a different order from the projection, with
            // dataType last, so changes here must follow the ChatMessage signature, not the column
            // list.
            ChatMessage m = new ChatMessage(id, remoteId, sender, type, text, confirmRequired, status, received, read, updated, created, deleted, dataType);

            return m;
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "failed to read ChatMessagePojo ", e);
        }
        // Reached only when a column was missing from the cursor.
        return null;
    }
}
