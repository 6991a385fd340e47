/*
 * Stores and loads attribute metas (table "attribute_meta") and their attribute rows (table
 * "attribute") in the app's SQLite database through static methods only. Metas are saved as JSON
 * plus their source id and report type code, and each attribute row points to its meta's local row
 * id through meta_id. Write methods get the writable database from FieldServiceDatabase, run a
 * batch in one transaction that is committed only if every row succeeds, and write the generated
 * row ids back into the objects. Read methods rebuild objects through readMeta and readAttribute,
 * and split long id lists into slices of 500 for their IN queries. Errors are logged and returned
 * as false, -1, null or a partly filled collection instead of being thrown.
 */
package msc.loctracker.fieldservice.android.utils.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeType;
import msc.loctracker.json.ItemBase;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.JsonParams;
import msc.loctracker.json.ReportType;
import msc.loctracker.json.SyncStatus;

/**
 * Holds no database, cursor or statement in a field between calls: every method opens its own
 * handle and passes it to FieldServiceDatabase.closeResources in a finally block.
 */
public class AttributeDao {
   
   /**
    * Tag for every Log.e call in this class, so all database errors from here are logged under one
    * tag.
    */
   private static final String logTag = "msc.loctracker.fieldservice.android.utils.a.a";
   
   /**
    * Inserts meta info according 
    * to the list
    * 
    * This method assigns new ids to the metas
    * 
    * @param metas list of metas to insert
    * @return true if the operation was successful 
    */
   public static boolean insertMetas(List<? extends ItemBase> metas) {
      
      // Declared outside the try so that the finally block ends the transaction only when a
      // database was actually obtained.
      SQLiteDatabase db = null;
      
      try {
 
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
         
         // One transaction covers the whole list, so any failed insert or thrown exception rolls
         // back every meta inserted earlier in this call. An empty list commits nothing and
         // returns true.
         db.beginTransaction();
         for (ItemBase meta : metas) {
              
            // for inserting
            ContentValues values = new ContentValues();
            values.put("source_id", meta.getSourceId());
            values.put("source", meta.getSourceType().code);
            // Passes false as the second argument here, while insertMeta passes true for the same
            // column.
            values.put("data_json", JsonMapper.itemBaseToJson(meta, false).toString());
           
            // Both timestamps use server time, not the device clock; readMeta later turns updated
            // into the end date and created into the start date.
            values.put("updated", ApplicationContextHandler.getServerTime());
            values.put("created", ApplicationContextHandler.getServerTime());
             
            // insert reports failure by returning -1 rather than by throwing.
            long res = db.insert("attribute_meta", "NULL", values);
            // On -1 the method returns before setTransactionSuccessful, so the finally block rolls
            // back; metas earlier in the list keep the ids already set on them even though their
            // rows are gone.
            if (res != -1l) {
               //inserted successfully
               meta.setId(res);
            } else {
               //failed to insert
              return false;
            }
   
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         // endTransaction has its own try so an exception there is only logged and cannot replace
         // the return value already chosen.
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   /**
    * Inserts a single meta
    * 
    * @param meta meta to insert
    * @return the id of the new row or -1 if the insert failed
    */
   public static long insertMeta(ItemBase meta) {
     
      SQLiteDatabase db = null;
      
      try {
 
         // Single insert with no transaction, and the new id is not written back to the meta, so
         // the caller has to take it from the return value.
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
        
         // for inserting
         ContentValues values = new ContentValues();
         values.put("source_id", meta.getSourceId());
         values.put("source", meta.getSourceType().code);
         // Passes true to itemBaseToJson, where insertMetas and updateMetas pass false.
         values.put("data_json", JsonMapper.itemBaseToJson(meta, true).toString());
        
         values.put("updated", ApplicationContextHandler.getServerTime());
         values.put("created", ApplicationContextHandler.getServerTime());
          
         // Returns -1 both when insert fails and when the catch below runs, so callers see one
         // failure value.
         return db.insert("attribute_meta", "NULL", values);
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return -1;
      } finally { 
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   /**
    * Inserts attributes according 
    * to the list using a compiled statement
    * 
    * This method assigns new ids to the attributes
    * 
    * @param attributeValues list of attributes to insert
    * @return true if the operation was successful 
    */
   public static boolean insertAttributes(List<Attribute> attributeValues) {
      
      SQLiteDatabase db = null;
      // Declared here so the finally block can hand the compiled statement to closeResources
      // together with the database.
      SQLiteStatement stmt = null;
      
      try {
 
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
         db.beginTransaction();
                  
         // The column list and the 13 placeholders must stay in the same order as bind indexes 1
         // to 13 below; adding a column means extending both and renumbering the binds.
         StringBuilder sql = new StringBuilder();
         sql.append("insert into ").append("attribute").append(" (");
         sql.append("meta_id").append(",");
         sql.append("synch_id").append(",");
         sql.append("data_json").append(",");
         sql.append("status").append(",");
         sql.append("updated").append(",");
         sql.append("created").append(",");
         sql.append("type").append(",");
         sql.append("tag").append(",");
         sql.append("required").append(",");
         sql.append("hidden").append(",");
         sql.append("label").append(",");
         sql.append("desc").append(",");
         sql.append("data").append(")");
         sql.append(" values ");
         sql.append("(?,?,?,?,?,?,?,?,?,?,?,?,?)");
         
         // Compiled once and reused for every attribute instead of building a ContentValues per
         // row as insertAttributeValues does.
         stmt = db.compileStatement(sql.toString());
         
         for (Attribute attribute : attributeValues) {
            
            // meta_id holds the meta's local row id, which queryAttributesByMetaIds and
            // deleteAttributesByMetaId match against.
            stmt.bindLong(1, attribute.getMetaDataId());
            stmt.bindLong(2, attribute.getSynchId());
            
            // A null JSON string is bound as SQL NULL because bindString throws
            // IllegalArgumentException on null.
            String json = attribute.getSystemParams().toJsonString();
            if (json != null) {
               stmt.bindString(3, json);
            } else {
               stmt.bindNull(3);
            }
            
            stmt.bindLong(4, attribute.getStatus().code);
            stmt.bindLong(5, ApplicationContextHandler.getServerTime());
            stmt.bindLong(6, ApplicationContextHandler.getServerTime());
            stmt.bindLong(7, attribute.getType().code);
            // The tag is bound without a null check; a null tag makes bindString throw, which the
            // catch turns into false and a rollback of the whole batch.
            stmt.bindString(8, attribute.getTag());
            // Booleans are stored as 1 or 0; readAttribute treats any value above 0 as true.
            stmt.bindLong(9, attribute.isRequired() ? 1 : 0);
            stmt.bindLong(10, attribute.isHidden() ? 1 : 0);
            
            // An empty label becomes NULL here, whereas insertAttributeValues stores it unchanged,
            // so the two inserts differ for empty text.
            if (TextUtils.isEmpty(attribute.getLabel())) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, attribute.getLabel());
            }
            
            if (TextUtils.isEmpty(attribute.getDescription())) {
               stmt.bindNull(12);
            } else {
               stmt.bindString(12, attribute.getDescription());
            }
            
            // asString renders the value as text; readAttribute parses it back with
            // Attribute.parseValue using the stored type, so type and data have to correspond.
            String data = attribute.asString();
            if (TextUtils.isEmpty(data)) {
               stmt.bindNull(13);
            } else {
               stmt.bindString(13, data);
            }
            
            
    
            // executeInsert returns the new row id, or -1 when no row was inserted.
            long res = stmt.executeInsert();
            if (res != -1l) {
               //inserted successfully
               attribute.setId(res);
            } else {
               //failed to insert
              return false;
            }
            
            // Resets all 13 bindings before the next attribute is bound.
            stmt.clearBindings();
   
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null, stmt);
      }
   }
   
   /**
    * Inserts attributes according 
    * to the list
    * 
    * This method assigns new ids to the attributes
    * 
    * @param attributeValues list of attributes to insert
    * @return true if the operation was successful 
    */
   public static boolean insertAttributeValues(List<Attribute> attributeValues) {
      
      SQLiteDatabase db = null;
      
      try {
 
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
         
         db.beginTransaction();
         // Same row layout as insertAttributes, but label, description and data are put as given,
         // so empty strings stay empty strings rather than becoming NULL.
         for (Attribute attribute : attributeValues) {
              
            // for inserting
            ContentValues values = new ContentValues();
            values.put("meta_id", attribute.getMetaDataId());
            values.put("synch_id", attribute.getSynchId());
            values.put("data_json", attribute.getSystemParams().toJsonString());
            values.put("status", attribute.getStatus().code);
            values.put("updated", ApplicationContextHandler.getServerTime());
            values.put("created", ApplicationContextHandler.getServerTime());
            
            values.put("type", attribute.getType().code);
            values.put("tag", attribute.getTag());
            // SQLite keeps these booleans as integers 1 or 0, which readAttribute reads back with
            // a greater-than-zero test.
            values.put("required", attribute.isRequired());
            values.put("hidden", attribute.isHidden());
            
            values.put("label", attribute.getLabel());
            values.put("desc", attribute.getDescription());
            values.put("data", attribute.asString());
            
            
    
            // Same rollback rule as insertMetas: the first -1 aborts and undoes the whole batch.
            long res = db.insert("attribute", "NULL", values);
            if (res != -1l) {
               //inserted successfully
               attribute.setId(res);
            } else {
               //failed to insert
              return false;
            }
   
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   
   
   /**
    * Updates SyncStatus state according 
    * to the list of ids and the updated time of each attribute.
    * Image and signature attributes are set to NOT_COMPLETE,
    * all others to SYNCHRONIZED
    * 
    * @param attributeIds list of pairs of attribute ids
    * and updated UNIX epoc time
    * @return true if the operation was successful 
    */
   public static boolean updateStatuses(ArrayList<Long[]> attributeIds){
     
      SQLiteDatabase db = null;
      
      try {
         
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
         
         db.beginTransaction();
         // Each element is a pair: index 0 is the local attribute id, index 1 the updated value
         // the caller saw for that row. A shorter array throws, is caught, and rolls back every
         // pair.
         for (Long[] attrData : attributeIds) { 
             
            // for attributes other than images and signatures
            int finalStatus = SyncStatus.SYNCHRONIZED.code;
            ContentValues values = new ContentValues();
            values.put("status", finalStatus);
   
            // Matching on updated as well as id leaves a row untouched if it was changed after the
            // caller read it, because updateAttributes rewrites updated. Example: pair {42, 1000}
            // changes row 42 only if its updated is still 1000 and its type is neither image nor
            // signature.
            db.update(
                           "attribute", 
                           values, 
                           "id" + "=? and " + 
                           "updated" + "=? and " +
                           "type" + "!=? and " +
                           "type" + "!=?",
                           new String[] {attrData[0] + "", attrData[1] + "", AttributeType.IMAGE.code + "", AttributeType.SIGNATURE.code + ""});
 
            
            // for images and signatures
            int finalOfflineStatus = SyncStatus.NOT_COMPLETE.code;
            values = new ContentValues();
            values.put("status", finalOfflineStatus);
 
            // These type conditions are the complement of the first update, so for any non-null
            // type only one of the two statements can match a row. Update counts are ignored, so a
            // pair that matches nothing is not treated as a failure.
            db.update("attribute", values, 
                               "id" + "=? and " + 
                               "updated" + "=? and (" +
                               "type" + "=? or " + 
                               "type" + "=?" + ")", 
                               new String [] {attrData[0] + "", attrData[1] + "", AttributeType.IMAGE.code + "", AttributeType.SIGNATURE.code + ""});
 
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   
   /**
    * Updates attributes according 
    * to the list by their ids
    * 
    * @param attributeValues list of attributes to update
    * @return true if the operation was successful 
    */
   public static boolean updateAttributes(List<Attribute> attributeValues) {
      
      SQLiteDatabase db = null;
      
      try {
 
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
         
         db.beginTransaction();
         for (Attribute attribute : attributeValues) {
         
            ContentValues values = new ContentValues();
            // meta_id and created are not written, so an update never moves an attribute to
            // another meta or changes its creation time.
            values.put("synch_id", attribute.getSynchId());
            values.put("data_json", attribute.getSystemParams().toJsonString());

            values.put("status", attribute.getStatus().code);
            // updated is reset to the current server time, so an updateStatuses pair carrying the
            // older timestamp will no longer match this row.
            values.put("updated", ApplicationContextHandler.getServerTime());

            
            values.put("type", attribute.getType().code);
            values.put("tag", attribute.getTag());
            values.put("required", attribute.isRequired());
            values.put("hidden", attribute.isHidden());
            
            values.put("label", attribute.getLabel());
            values.put("desc", attribute.getDescription());
            values.put("data", attribute.asString());
             

            // Keyed only by local id; an attribute whose id matches no row is skipped silently and
            // the batch still returns true.
            db.update("attribute", values, 
                  new StringBuilder()
                 .append("id")
                 .append("=?")
                 .toString(), new String[] {attribute.getId() + ""});
              
   
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   /**
    * Updates meta info according 
    * to the list by their ids
    * 
    * @param metas list of metas to update
    * @return true if the operation was successful 
    */
   public static boolean updateMetas(List<? extends ItemBase> metas) {
      
      SQLiteDatabase db = null;
      
      try {
 
         db = FieldServiceDatabase.getInstance().getWritableDatabase();
           
         db.beginTransaction();
         for (ItemBase meta : metas) {
              
            ContentValues values = new ContentValues();
            // Writes the same columns as insertMetas except created, keyed by the meta's local id;
            // changing source_id or source changes which lookups by source find this meta.
            values.put("source_id", meta.getSourceId());
            values.put("source", meta.getSourceType().code);
            values.put("data_json", JsonMapper.itemBaseToJson(meta, false).toString());
           
            values.put("updated", ApplicationContextHandler.getServerTime());
          
            // The update count is not checked, so metas without a matching row are skipped without
            // failing the batch.
            db.update("attribute_meta", values, 
                  new StringBuilder()
                 .append("id")
                 .append("=?")
                 .toString(), new String[] {meta.getId() + ""});
      
         }
         
         db.setTransactionSuccessful(); 
         return true;
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return false;
      } finally {
         if (db != null) {
            try {
               db.endTransaction();
            } catch (Exception e) {
               Log.e(logTag, "DB error", e);
            }   
         }
        
         FieldServiceDatabase.closeResources(db, null);
      }
   }
 
   
   /**
    * Maps each local meta id to its attributes; ids without attributes get no key. On an error the
    * map built so far is returned, so a caller cannot tell a failure from fewer rows.
    */
   private static Map<Long, ArrayList<Attribute>> queryAttributesByMetaIds(List<Long> localIds) {
      
      Map<Long, ArrayList<Attribute>> attributesByMetaId = new HashMap<Long, ArrayList<Attribute>>();
      
      if (localIds == null || localIds.isEmpty()) {
         return attributesByMetaId;
      }
      
      // Keeps the bound values under 999, the classic SQLite host-parameter limit;
      // getAttributesByMetaIds sends at most 500 ids per call.
      if (localIds.size() > 998) {
         Log.e(logTag, "DB error remote ids size too large: " + localIds.size());
         return attributesByMetaId;
      }
      
      
      Cursor cursor = null;
      SQLiteDatabase db = null; 
      
      try {
         
        
         ArrayList<Attribute> attributes = null;
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         String[] columns = {
               "id",
               "meta_id", 
               "synch_id", 
               "data_json",
               "status",
               "created",
               "updated",
               "type",
               "tag",
               "required",
               "hidden",
               "label",
               "desc",
               "data", 
         };
         
         String selection = null;
         String[] selectionArgs = null;
        
         // Create a string that contains the number of question marks to be
         // used in
         // the partial query (e.g. "?, ?, ?")
         String args[] = new String[localIds.size()];
         // Builds one placeholder per id; e.g. ids [7, 9] give " meta_id IN (?,?) " with args
         // {"7", "9"}.
         StringBuilder clause = new StringBuilder();
         clause.append(" ");
         clause.append("meta_id");
           
         clause.append(" IN (");
         int index = 0;
         for (Long sourceId : localIds) {
            if (index > 0) {
               clause.append(",");
            }
            clause.append("?");
            args[index] = sourceId.toString();
            index ++;
         }
         
         clause.append(") ");
          
         selection = clause.toString();
         selectionArgs = args;
  
         
         // Ordered by id ascending, so each list in the map keeps the rows in the order they were
         // inserted.
         cursor = db.query(
               "attribute", 
               columns, 
               selection, selectionArgs,
               null, null, 
               "id" + " ASC");
 
         // read attributes
         while (cursor.moveToNext()) {
            
            // Rows readAttribute cannot read come back null and are skipped; other exceptions
            // leave the loop and go to the catch.
            Attribute attribute = readAttribute(cursor);
            if (attribute != null) {
               
               // Groups by meta id, creating the list the first time a meta id appears.
               attributes = attributesByMetaId.get(attribute.getMetaDataId());
               
               if (attributes == null) {
                  attributes = new ArrayList<Attribute>();
                  attributesByMetaId.put(attribute.getMetaDataId(), attributes);
               } 
               
               attributes.add(attribute);
            }
           
         }
         
         return attributesByMetaId;
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return attributesByMetaId;
      } finally {
         FieldServiceDatabase.closeResources(db, cursor);
      }
      
   }
   
   /**
    * Query an attribute data by report attribute id
    * 
    * @param id local attribute id
    * @return null if the data is NOT found or error occurs
    */
   public static Attribute findAttributeById(long id) {
      
      ArrayList<Attribute> attributes = new ArrayList<Attribute>();
      Cursor cursor = null;
      SQLiteDatabase db = null;

      try {
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         // The column order differs from queryAttributesByMetaIds, which does not matter because
         // readAttribute looks every column up by name.
         cursor = db.query(
               "attribute", 
               new String[] {
                     "id",
                     "synch_id", 
                     "meta_id", 
                     "data_json",
                     "status",
                     "created",
                     "updated",
                     "type",
                     "tag",
                     "required",
                     "hidden",
                     "label",
                     "desc",
                     "data", 
               }, 
               "id" + "=?",
               new String[] { String.valueOf(id) },
               null, null, 
               "id" + " ASC");
 
         // read the first row
         while (cursor.moveToNext()) {
            
            // Returns the first row from inside the loop after the finally block runs; a row
            // readAttribute cannot read gives null, the same as a missing id.
            return readAttribute(cursor);
            
         }

      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
      } finally {
         FieldServiceDatabase.closeResources(db, cursor);
      }
      
      // Reached when no row matches or when an exception was logged.
      return null;
   }
   
   /**
    * Deletes every attribute row whose meta_id equals the given local meta id and returns the
    * number removed, or -1 when an exception was caught.
    */
   public static int deleteAttributesByMetaId(long localId) {
      
      SQLiteDatabase db = null;
      
      try {
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         return db.delete("attribute", 
               new StringBuilder()
              .append("meta_id")
              .append("=?")
              .toString(), 
              new String[] { String.valueOf(localId) });
         
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return -1;
      } finally {
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   /**
    * Deletes all meta rows for one source id and report type, not just one meta, and returns the
    * row count or -1 on error.
    */
   public static int deleteMetasBySource(long sourceId, ReportType type) {
      
      SQLiteDatabase db = null;
      
      try {
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         return db.delete("attribute_meta", 
               new StringBuilder()
              .append("source_id")
              .append("=?")
              .append(" and ")
              .append("source")
              .append("=?")
              .toString(), 
              new String[] { String.valueOf(sourceId), String.valueOf(type.code) });
   
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return -1;
      } finally {
         FieldServiceDatabase.closeResources(db, null);
      }
   }
   
   /**
    * For each meta, deletes the meta rows of its source and then the attributes tied to its local
    * id, summing the counts; getId must hold the local row id. An error adds -1, so 1 meta deleted
    * plus a failed attribute delete sums to 0. For two metas with the same source, the second
    * deleteMetasBySource finds nothing and adds 0.
    */
   public static int deleteAll(List<? extends ItemBase> metas) {
      
      int i = 0;
      for (ItemBase meta : metas) {
         i += deleteMetasBySource(meta.getSourceId(), meta.getSourceType());
         i += deleteAttributesByMetaId(meta.getId());
      }
      
      return i;
   }
   
   /**
    * Loads every meta for one source id and type in id order; unreadable rows are skipped and an
    * error returns the list read so far.
    */
   public static List<ItemBase> getMetasBySource(long sourceId, ReportType type) {
      
      List<ItemBase> metas = new ArrayList<ItemBase>();
      
      
      Cursor cursor = null;
      SQLiteDatabase db = null; 
      
      try {
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         String[] columns = {
               "id", 
               "user_number",
               "source_id", 
               "data_json",
               "source",
               "updated",
               "created"
         };
   
         String selection = "source_id" + "=? and " +
               "source" + "=? ";
         String[] selectionArgs = new String[] { String.valueOf(sourceId), String.valueOf(type.code) };
 
         cursor = db.query(
               "attribute_meta", 
               columns, 
               selection, 
               selectionArgs, 
               null,
               null, 
               "id" + " ASC");
         
         // read metas
         while (cursor.moveToNext()) {
              
            ItemBase meta = readMeta(cursor);
            if (meta != null) {
               metas.add(meta);
            }
          
         }
 
         return metas;
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return metas;
      } finally {
         FieldServiceDatabase.closeResources(db, cursor);
      }
      
   }
   
   /**
    * The ids are matched against the attribute meta_id column, so they are local meta row ids.
    */
   public static Map<Long, ArrayList<Attribute>> getAttributesByMetaIds(List<Long> sourceIds) {
      
      Map<Long, ArrayList<Attribute>> attributes = new HashMap<Long, ArrayList<Attribute>>();
      
      if (sourceIds == null || sourceIds.isEmpty()) {
         return attributes;
      }
      
      boolean hasMore = true;
      int start = 0;
      int bucketSize = 500;
      
      // Walks the list in slices of bucketSize. With 1200 ids the slices are [0,500), [500,1000),
      // then end 1500 exceeds 1200, so the last slice is [1000,1200) and the loop stops. With
      // exactly 500 ids a second pass gets the empty slice [500,500), which comes back as an empty
      // map.
      while (hasMore) {
         int end = start + bucketSize;
         if (end > sourceIds.size()) {
            end = sourceIds.size();
            hasMore = false;
         }
        
         // Each slice covers different positions in the list, so putAll mostly adds new keys; a
         // meta id repeated across slices ends with the list from the later slice, which holds the
         // same rows.
         attributes.putAll(queryAttributesByMetaIds(sourceIds.subList(start, end)));
 
 
         start += bucketSize;
         
      }
    
      return attributes;
    
   }
   
   /**
    * Same slicing as getAttributesByMetaIds, but the result is keyed by source id and limited to
    * the given report type.
    */
   public static Map<Long, ItemBase> getMetasBySourceIds(List<Long> sourceIds, ReportType type) {
      
      Map<Long, ItemBase> reportsById = new HashMap<Long, ItemBase>();
     
      if (sourceIds == null || sourceIds.isEmpty()) {
         return reportsById;
      }
      
      boolean hasMore = true;
      int start = 0;
      int bucketSize = 500;
      
      while (hasMore) {
         int end = start + bucketSize;
         if (end > sourceIds.size()) {
            end = sourceIds.size();
            hasMore = false;
         }
        
         reportsById.putAll(queryMetasBySourceIds(sourceIds.subList(start, end), type));
 
 
         start += bucketSize;
         
      }
    
      return reportsById;
   }
 
   
 
   
   /**
    * Gets the metas of the given source type belonging to a list of source ids
    * 
    * @param sourceIds source ids to look up
    * @param type source type of the metas
    * @return Map where the key is the source id and the value is the meta
    */
   private static Map<Long, ItemBase> queryMetasBySourceIds(List<Long> sourceIds, ReportType type) {
      
      Map<Long, ItemBase> reportsById = new HashMap<Long, ItemBase>();
      
      if (sourceIds == null || sourceIds.isEmpty()) {
         return reportsById;
      }
      
      // 998 ids plus the extra type parameter give at most 999 bound values.
      if (sourceIds.size() > 998) {
         Log.e(logTag, "DB error remote ids size too large: " + sourceIds.size());
         return reportsById;
      }
      
      
      
      Cursor cursor = null;
      SQLiteDatabase db = null; 
      
      try {
         
         db = FieldServiceDatabase.getInstance().getReadableDatabase();
         
         String[] columns = {
               "id",
               "user_number",
               "source_id", 
               "data_json",
               "source",
               "updated",
               "created" 
         };
          
          
         String selection = null;
         String[] selectionArgs = null;
        
         // Create a string that contains the number of question marks to be
         // used in
         // the partial query (e.g. "?, ?, ?")
         String args[] = new String[sourceIds.size() + 1];
         // args has one extra slot at the end for the type code. E.g. ids [3, 5] with type code 2
         // give " source_id IN (?,?)  and source=?" and args {"3", "5", "2"}.
         StringBuilder clause = new StringBuilder();
         clause.append(" ");
         clause.append("source_id");
           
         clause.append(" IN (");
         int index = 0;
         for (Long sourceId : sourceIds) {
            if (index > 0) {
               clause.append(",");
            }
            clause.append("?");
            args[index] = sourceId.toString();
            index ++;
         }
         
         clause.append(") ");
          
         clause.append(" and ").append("source").append("=?");
                
      
         args[sourceIds.size()] = String.valueOf(type.code);
         
         selection = clause.toString();
         selectionArgs = args;
  
         
         // No ordering is requested, so when several metas share a source id, the one left in the
         // map is whichever row SQLite returns last.
         cursor = db.query(
               "attribute_meta", 
               columns, 
               selection, selectionArgs,
               null, null, 
               null);
 
         // read metas
         while (cursor.moveToNext()) {
            
            ItemBase meta = readMeta(cursor);
            if (meta != null) {
               
               // Keyed by source id, not local id; a later row with the same source id replaces an
               // earlier one.
               reportsById.put(meta.getSourceId(), meta);
            }
           
         }
         
         return reportsById;
      } catch (Exception e) {
         Log.e(logTag, "DB error", e);
         return reportsById;
      } finally {
         FieldServiceDatabase.closeResources(db, cursor);
      }
      
   }
   

   
   /**
    * Rebuilds a meta from data_json, then sets id, source id, source type and dates from the row's
    * columns, so the columns override anything in the JSON. Only IllegalArgumentException, e.g.
    * from getColumnIndexOrThrow for a missing column, is caught and yields null; other exceptions
    * reach the caller's catch.
    */
   private static ItemBase readMeta(Cursor cursor) { 
      
      try { 
         
         long localId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
         long sourceId = cursor.getLong(cursor.getColumnIndexOrThrow("source_id"));
         int type = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
         String json = cursor.getString(cursor.getColumnIndexOrThrow("data_json"));
         
         Long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
         Long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
         
         ReportType reportType = ReportType.fromCode(type);
 
         ItemBase meta = JsonMapper.jsonToItemBase(JsonParams.parse(json).getParams());
         
         meta.setId(localId);
         meta.setSourceId(sourceId);
         meta.setSourceType(reportType);
         // The row's updated time becomes the end date and created becomes the start date.
         meta.setEndDate(updated != null ? new Date(updated) : null);
         meta.setStartDate(created != null ? new Date(created) : null);
         
         return meta;
         
      } catch (IllegalArgumentException e) {
         Log.e(logTag, "failed to read attribute", e);
      }
      
      return null;
   }
 


   /**
    * Builds an Attribute from the row's columns, with data_json supplying the system params; as in
    * readMeta, an IllegalArgumentException yields null while other failures propagate to the
    * caller.
    */
   private static Attribute readAttribute(Cursor cursor) { 
      
      try { 
         
         long localId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
         long synchId = cursor.getLong(cursor.getColumnIndexOrThrow("synch_id"));
         long metaId = cursor.getLong(cursor.getColumnIndexOrThrow("meta_id"));
         String json = cursor.getString(cursor.getColumnIndexOrThrow("data_json"));
         
         int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
         long created = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
         long updated = cursor.getLong(cursor.getColumnIndexOrThrow("updated"));
         
         String label = cursor.getString(cursor.getColumnIndexOrThrow("label"));
         String desc = cursor.getString(cursor.getColumnIndexOrThrow("desc"));
         
         String tag = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
         String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
         
         int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
         // Any positive value counts as true, matching the 1 or 0 the inserts write.
         boolean required = cursor.getInt(cursor.getColumnIndexOrThrow("required")) > 0;
         boolean hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) > 0;
         
         Attribute attr = new Attribute();
         attr.setId(localId);
         attr.setMetaDataId(metaId);
         
         attr.setSynchId(synchId);
         attr.setStatus(SyncStatus.fromCode(status));
         attr.setCreated(new Date(created));
         attr.setUpdated(new Date(updated));
         
         attr.setType(AttributeType.fromCode(type));
         attr.setTag(tag);
         attr.setRequired(required);
         attr.setHidden(hidden);
         
         attr.setLabel(label);
         attr.setDescription(desc);
         // data_json holds the text the inserts wrote from getSystemParams().toJsonString().
         attr.setSystemParams(new JsonParams(JsonParams.parseParams(json)));
          
         // The type is set first because parseValue uses it to turn the stored text back into a
         // value.
         attr.setData(Attribute.parseValue(data, attr.getType()));
        
         return attr;
         
      } catch (IllegalArgumentException e) {
         Log.e(logTag, "failed to read attribute", e);
      }
      
      return null;
   }
 
}
