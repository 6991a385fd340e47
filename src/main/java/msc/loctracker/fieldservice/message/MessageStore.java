/*
 * Keeps one in-memory list of typed messages for the selected period and writes changes through to
 * the database MessageStore of the same simple name. loadMessages builds the list, wrapping each
 * stored row as a DownloadMessage, BarcodeMessage or plain Message. The whole list is replaced
 * whenever reload or setPeriod runs. add, syncMessage and markAllAsDeviceSeen persist messages,
 * choosing insert or update by type, while the counting and listing methods scan the list under
 * its own lock.
 */
package msc.loctracker.fieldservice.message;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.encode.DateUtils;

public class MessageStore {
    private static final String LOG_TAG = "msc.loctracker.fieldservice.d.i";

    private static MessageStore instance;
    private MessagePeriod period = MessagePeriod.LAST_SEVEN_DAYS;
    /**
     * A Collections.synchronizedList, so iteration must hold its lock, as the methods below do;
     * callers of getMessages need the same.
     */
    private List<Message> messages;

    /**
     * Loads from the database at construction, so the first getInstance call runs a query.
     */
    private MessageStore() {
        reload();
    }

    public synchronized static MessageStore getInstance() {
        if (instance == null) {
            instance = new MessageStore();
        }
        return instance;
    }

    /**
     * Lists obtained earlier from getMessages keep pointing at the old list after this reload.
     */
    public void setPeriod(MessagePeriod period) {
        this.period = period;

        reload();
    }

    public void reload() {
        messages = Collections.synchronizedList(loadMessages(period));
    }

    /**
     * DEVICE messages go by local id: a positive id is updated, otherwise the message is inserted
     * and given the new id. LOCTRACKER messages are inserted unless a row already exists,
     * signalled by -1, in which case they are updated by remote id. A message with a null type is
     * not written.
     */
    static public void syncMessage(Message message) {
        if (message.getType() == MessageType.DEVICE) {
            if (message.getId() > 0) {
                msc.loctracker.fieldservice.android.utils.database.MessageStore.updateById(message);
            } else {
                message.setId(msc.loctracker.fieldservice.android.utils.database.MessageStore.insertMessage(message));
            }
        } else if (message.getType() == MessageType.LOCTRACKER) {
            long postingId = msc.loctracker.fieldservice.android.utils.database.MessageStore.insertIfNotExists(message);
            if (postingId == -1) {
                msc.loctracker.fieldservice.android.utils.database.MessageStore.updateByRemoteId(message);
            } else {
                message.setId(postingId);
            }
        }
    }

    /**
     * Stores the message (a new DEVICE message gets its local id here) and appends it to the
     * current list.
     */
    public void add(Message message) {
        // Saving first means the list entry already carries its database id.
        syncMessage(message);
        messages.add(message);
    }

    static public List<Message> loadMessages(MessagePeriod period) {
        long startedAt = SystemClock.elapsedRealtime();

        Date start = periodStartDate(period);
        List<Message> list = new ArrayList<>();

        for (ChatMessage message : msc.loctracker.fieldservice.android.utils.database.MessageStore.getMessagesCreatedAfter(start)) {
            Message pojo = new Message(message);
            // The download record is looked up only when the text yielded a source id; otherwise
            // the message keeps none.
            if (pojo.isFileAttachment()) {
                DownloadMessage downloadMessage = new DownloadMessage(pojo, null);

                if (downloadMessage.getSourceId() != null) {
                    downloadMessage.setDownload(DownloadItemDao.findDownloadBySourceId(downloadMessage.getSourceId()));
                }
                list.add(downloadMessage);
            } else if(pojo.isBarcode()) {
                list.add(new BarcodeMessage(pojo));
            } else {
                list.add(pojo);
            }
        }
        Log.i(LOG_TAG, " msgs list (" + list.size() + ") load took: " + (SystemClock.elapsedRealtime() - startedAt));
        return list;
    }

    private static Date periodStartDate(MessagePeriod period) {
        // Periods count back from the start of the current server day in the app's time zone.
        // LAST_SEVEN_DAYS gives midnight seven days before today, and ALL_TIME gives null.
        Date serverDate = DateUtils.startOfDay(new Date(ApplicationContextHandler.getServerTime()), ApplicationContextHandler.getInstance().getTimeZone());
        Date start;
        switch (period) {
            case LAST_30_DAYS:
                start = DateUtils.addDays(serverDate, -30);
                break;
            case LAST_SEVEN_DAYS:
                start = DateUtils.addDays(serverDate, -7);
                break;
            case FROM_TODAY:
                start = serverDate;
                break;
            case FROM_YESTERDAY:
                start = DateUtils.addDays(serverDate, -1);
                break;
            case ALL_TIME:
                start = null;
                break;
            // Every declared period has its own case, so this 180-day fallback applies only to a
            // constant not listed above.
            default:
                start = DateUtils.addDays(serverDate, -180);
        }
        return start;
    }

    /**
     * Stamps each unread LOCTRACKER message with the server time and OUT_OF_SYNCH while holding
     * the list lock, then writes them to the database after releasing it. Returns the changed
     * messages; once stamped, they no longer count as out of sync.
     */
    public List<Message> markAllAsDeviceSeen() {
        long startedAt = SystemClock.elapsedRealtime();
        List<Message> outOfSync = new ArrayList<>();
        synchronized (messages) {
            for (Message message : messages) {
                if (message.isLoctracker() && !message.hasRead()) {
                    outOfSync.add(message);

                    message.setRead(new Date(ApplicationContextHandler.getServerTime()));
                    message.setStatus(MessageStatus.OUT_OF_SYNCH);
                }
            }
        }
        for(Message message : outOfSync){
            syncMessage(message);
        }

        Log.i(LOG_TAG, "markAllAsDeviceSeen items: " + outOfSync.size() + " took: " + (SystemClock.elapsedRealtime() - startedAt));
        return outOfSync;
    }

    public int countOutOfSync() {
        int count = 0;
        synchronized (messages) {
            for (Message message : messages) {
                // Out of sync here means an unread LOCTRACKER message, whatever its status;
                // getOutOfSyncMessages uses the same test.
                if (message.isLoctracker() && !message.hasRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns a new list, so later changes to the store's list do not affect it.
     */
    public List<Message> getOutOfSyncMessages() {
        List<Message> outOfSync = new ArrayList<>();
        synchronized (messages) {
            for (Message message : messages) {
                if (message.isLoctracker() && !message.hasRead()) {
                    outOfSync.add(message);
                }
            }
        }
        return outOfSync;
    }

    public MessagePeriod getPeriod() {
        return period;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
