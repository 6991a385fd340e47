/*
 * Accepts audit events on the caller's thread, wraps them with the action name and three
 * timestamps, and queues them in a bounded in-memory queue. A lazily created singleton owns that
 * queue and starts one background worker thread when it is constructed. The worker drains the
 * queue in small batches, drops repeats of throttled entries seen within the last 15 minutes, and
 * inserts each batch into AuditLogStore. When the queue is empty it may also trim the store once
 * it holds more than 20,000 rows. The throttle map and the cleanup timer are used only from the
 * worker thread.
 */
package msc.loctracker.fieldservice.android.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;

import msc.loctracker.config.AuditLogEntry;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.database.AuditLogStore;

public class AuditLogger {
	/**
	 * Volatile so the double-checked creation in getInstance never hands out a partly built
	 * logger.
	 */
	private static volatile AuditLogger instance;
	public static final String TAG = "msc.loctracker.fieldservice.android.utils.d";

	private boolean running;
	private Map<String, ThrottleEntry> throttleCache=new HashMap<>();

	/**
	 * Row count the store may hold before cleanup deletes anything; only the excess over this
	 * count is deleted.
	 */
	private static final Long MAX_ENTRIES_TO_DELETE=20000l;
	/**
	 * 240 minutes, that is four hours, measured on elapsedRealtime between cleanup runs.
	 */
	private static final Long TIME_DIFF_TO_CLEANUP_AUDIT_DB=240 * 60 * 1000l;
	/**
	 * Fifteen-minute suppression window, counted from when the throttle entry was created, not
	 * from its last hit.
	 */
	private static final Long MIN_TIME_BETWEEN_SUPRESS=15 * 60 * 1000l;

	/**
	 * Read once at class load, so every entry written during one boot carries the same device key.
	 */
	private static final String deviceKey=SystemUtils.getBootId();

	public enum EventCategory { MESSAGES ,TRIP,TASK,NAVIGATION,SYGIC_CALLBACKS,SYSTEM,CAMERA,BARCODE,CONNECTIVITY,FIELD_REPORT,EXCEPTION,TRANSPORT};


	 /**
	  * Capacity 1000; when the queue is full, enqueue drops the new entry instead of blocking the
	  * caller.
	  */
	 private BlockingQueue<TripEntry> auditQueue= new LinkedBlockingQueue<>(1000);
	 /**
	  * Set when the logger is created, so the first cleanup can run no sooner than four hours
	  * later.
	  */
	 private long lastCleanupTime=SystemClock.elapsedRealtime();

	private Runnable auditWorker = new Runnable() {

				@Override
				public void run() {
					Log.i(TAG, "Audit Worker is now running.");
					running = true;
					while (running){
						try {
							// take blocks until at least one entry arrives, so an idle worker
							// waits instead of spinning.
							TripEntry queuedEntry=auditQueue.take();

							List<AuditLogEntry> entries=new ArrayList<>();

							AuditLogEntry entry=filterEntry(queuedEntry);
							if(entry!=null) {
								entries.add(entry);
							}

							// 1000/100 is 10, so a batch is the first entry plus up to 10 more,
							// each poll waiting at most one second. A one-second gap ends the
							// batch early. For example, a burst of 25 entries is written as
							// batches of 11, 11 and 3.
							for (int i = 0; i < 1000/100; i++) {
								queuedEntry=auditQueue.poll(1000, TimeUnit.MILLISECONDS);
								if(queuedEntry==null){
									break;
								}
								entry=filterEntry(queuedEntry);
								if(entry!=null) {
									entries.add(entry);
								}
							}

							if(entries.size()>0) {
								// The whole batch goes in one insert call; entries suppressed by
								// filterEntry never reach the store.
								AuditLogStore.insertEntries(entries);
							}

							//cleanup
							if (auditQueue.size() == 0) {
								// Runs only once the queue is drained; cleanupOldEntries applies
								// the four-hour gap itself.
								cleanupOldEntries();
							}
						} catch (Exception e) {
							// The exception is logged and the loop goes on, so one failed batch
							// does not stop the worker.
							Log.e(TAG, "Caught exception in audit worker: ", e);
						}
					}
				}
			};

	/**
	 * Field initializers run in declaration order, so auditWorker is already set when this thread
	 * is built; the constructor starts it.
	 */
	private Thread workerThread=new Thread(auditWorker);

	private AuditLogger() {
		super();

		workerThread.start();
	}

	/**
	 * The first call creates the logger and starts the worker; later calls return without taking
	 * the lock.
	 */
	public static AuditLogger getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new AuditLogger();
		}
	}



	/**
	 * User methods tag entries USER_MANUAL_CLICK, while background methods use
	 * CREATED_FROM_BACKGROUND. Async variants pass false as the sync flag, which is stored in the
	 * queued TripEntry.
	 */
	public static void logUserAction(EventCategory category,String action,JSONObject data) {
		logUserEvent(category,action,data,true);
	}

	public static void logUserActionAsync(EventCategory category,String action,JSONObject data) {
		logUserEvent(category,action,data,false);
	}

	private static void logUserEvent(EventCategory category,String action,JSONObject data,boolean sync) {
		enqueueAuditEntry(AuditLogEntry.AuditSource.USER_MANUAL_CLICK,category,action,data, sync);
	}

	public static void logBackgroundAction(EventCategory category,String action,JSONObject data) {
		logBackgroundEvent(category,action,data,true);
	}

	public static void logBackgroundActionAsync(EventCategory category,String action,JSONObject data) {
		logBackgroundEvent(category,action,data,false);
	}

	public static void logInfoMessageSync(EventCategory category,String action,String infoMsg,boolean sync) {
		JSONObject data=new JSONObject();
		data.put("infoMsg",infoMsg);
		logBackgroundEvent(category, action, data, sync);
	}

	/**
	 * Unlike logInfoMessageSync, this always passes false and also writes the same text to logcat.
	 */
	public static void logInfoMessage(EventCategory category,String action,String infoMsg) {
		JSONObject data=new JSONObject();
		data.put("infoMsg",infoMsg);
		logBackgroundEvent(category, action, data, false);
		Log.i(TAG,category+" " +action + " " + infoMsg);
	}

	public static void logErrorMessageSync(EventCategory category,String action,String errorMsg,boolean sync) {
		JSONObject data=new JSONObject();
		data.put("errorMsg",errorMsg);
		logBackgroundEvent(category, action, data, sync);
	}

	public static void logErrorMessage(EventCategory category,String action,String errorMsg) {
		JSONObject data=new JSONObject();
		data.put("errorMsg",errorMsg);
		logBackgroundEvent(category, action, data, false);
		Log.e(TAG,category+" " +action + " " + errorMsg);
	}

	public static void logWarnMessageSync(EventCategory category,String action,String warnMsg,boolean sync) {
		JSONObject data=new JSONObject();
		data.put("warnMsg",warnMsg);
		logBackgroundEvent(category, action, data, sync);
	}

	public static void logWarnMessage(EventCategory category,String action,String warnMsg) {
		JSONObject data=new JSONObject();
		data.put("warnMsg",warnMsg);
		logBackgroundEvent(category, action, data, false);
		Log.w(TAG,category+" " +action + " " + warnMsg);
	}

	private static void logBackgroundEvent(EventCategory category, String action, JSONObject data,boolean sync) {
		enqueueAuditEntry(AuditLogEntry.AuditSource.CREATED_FROM_BACKGROUND, category, action, data, sync);
	}

	/**
	 * Caller data is copied first, so adding "action" leaves the caller's object unchanged; null
	 * data gives an object holding only the action. Server time stays -1 until the server clock is
	 * set. Errors are logged and never reach the caller.
	 */
	private static void enqueueAuditEntry(AuditLogEntry.AuditSource source,EventCategory category,String action,JSONObject data,boolean sync) {
		try {
			JSONObject newData = new JSONObject();
			if (data != null) {
				newData.putAll(data);
			}
			newData.put("action", action);

			long serverTime=-1l;
			serverTime=ApplicationContextHandler.isServerClockSet() ? ApplicationContextHandler.getServerTime() : serverTime;

			AuditLogEntry auditEntry = new AuditLogEntry(
					-1l,
					-1l,
					-1l,
					deviceKey,
					source,
					category!=null ? category.toString() : null,
					System.currentTimeMillis(),
					serverTime,
					SystemClock.elapsedRealtime(),
					newData, null);

			AuditLogger.getInstance().enqueue(auditEntry,sync);
		} catch (Exception e) {
			Log.e(TAG, "unexpected audit error: ", e);
		}
	}

    /**
     * add, not put, so a full queue throws IllegalStateException and the entry is logged and
     * dropped.
     */
    public void enqueue(AuditLogEntry auditEntry,boolean sync) {
        try {
			TripEntry queuedEntry=new TripEntry(auditEntry,sync);
            auditQueue.add(queuedEntry);
        } catch (IllegalStateException e) {
            Log.e(TAG, "no space in audit appender... " + auditQueue.size());
        } catch (NullPointerException e) {
            Log.e(TAG, "audit entry cannot be null");
        }
    }

	/**
	 * Returns null to suppress an entry. For example, a key first seen at minute 0 passes, and
	 * repeats at minutes 5 and 10 are counted and dropped. The next one at minute 16 passes with
	 * sCnt 2 and starts a new window.
	 */
	private AuditLogEntry filterEntry(TripEntry queuedEntry) {
		// Entries whose isThrottled() is false bypass throttling entirely.
		if(!queuedEntry.isThrottled()){
			return queuedEntry.getEntry();
		}

		AuditLogEntry auditLogEntry=queuedEntry.getEntry();

		String key=buildThrottleKey(auditLogEntry);

		ThrottleEntry throttleEntry=throttleCache.get(key);

		if(throttleEntry != null ){
			if(SystemClock.elapsedRealtime() - throttleEntry.getCreatedTime()<MIN_TIME_BETWEEN_SUPRESS){
				throttleEntry.recordHit();
				return null;
			}else{
				if(auditLogEntry.getData() == null){
					auditLogEntry.setData(new JSONObject());
				}
				// The count of repeats suppressed in the window that just ended, which is 0 if
				// there were none.
				auditLogEntry.getData().put("sCnt",throttleEntry.getHitCount());

				// Replacing the entry restarts the window from now and resets the hit count.
				throttleCache.put(key,new ThrottleEntry(key));

				return auditLogEntry;
			}
		}else{
			throttleCache.put(key,new ThrottleEntry(key));
			return auditLogEntry;
		}
	}

    /**
     * Cleanup does nothing until more than four hours have passed since the last run. Then it
     * counts the rows and deletes whatever exceeds 20,000.
     */
    private void cleanupOldEntries() {
		long timeDiff=(SystemClock.elapsedRealtime() - lastCleanupTime);
		if(timeDiff > TIME_DIFF_TO_CLEANUP_AUDIT_DB){
			int deleted=0;
			long deletable=0;
			long timeTaken=0;


            long startTime=SystemClock.elapsedRealtime();

			long rowsInDB=0;
			// Updated before the store calls, so a failing count or delete still waits four hours
			// before it is retried.
			lastCleanupTime=SystemClock.elapsedRealtime();

			rowsInDB= AuditLogStore.countEntries();

			// For example, 25,000 rows gives 5,000 deletable. That count goes to getLatestId, and
			// rows are deleted up to the id it returns.
			deletable=rowsInDB-MAX_ENTRIES_TO_DELETE;

			if(deletable>0){
				long latestId = AuditLogStore.getLatestId((int) deletable);
				deleted = AuditLogStore.deleteEntriesUpTo(latestId);
			}else{
				deletable=0;
			}

            timeTaken=SystemClock.elapsedRealtime() - startTime;


			JSONObject data=new JSONObject();
			data.put("rowsInDB",rowsInDB);
			data.put("deletable",deletable);
			data.put("deleted",deleted);
			data.put("time",timeTaken);
			data.put("suppressMapSize",throttleCache.size());

			// The summary is queued on this same logger, so it is batched and stored like any
			// other entry.
			logBackgroundActionAsync(EventCategory.SYSTEM,"auditLogCleanup",data);

			Log.i(TAG,"cleaning up audit DB delta: "+timeDiff+ " rowsInDB: "+rowsInDB+" deletable: "+deletable+" deleted: "+deleted+" time: "+timeTaken+"ms");
        }
    }


	/**
	 * The key joins the tag, the action and the hash of the full data JSON, so an entry that
	 * differs in any data field gets a separate throttle window.
	 */
	private static String buildThrottleKey(AuditLogEntry auditLogEntry) {
		String tag=auditLogEntry.getTag();
		String action=auditLogEntry.getData() != null ? ""+auditLogEntry.getData().get("action") : null;
		String data=auditLogEntry.getData() != null ? auditLogEntry.getData().toJSONString() : null;

		data=data != null ? data : "";

		return tag+"_"+action+"_"+(data.hashCode());
	}



}
