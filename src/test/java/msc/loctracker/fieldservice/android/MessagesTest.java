/*
 * Robolectric tests drive the MESSAGES tab end to end: an AppRun session whose back end holds the
 * given inbox messages, the tab opened through the launcher, then checks on the list rows, stored
 * rows, notifications, dialogs, toasts and started services. The helpers work together:
 * backendData builds the back end's JSON, openMessagesTab saves the config and launches the tab,
 * settle drains the background loads so the list is current, row finds a message by its text, and
 * startedTransportActions reads the services the app started. Waits are polled conditions through
 * run.until, not fixed delays.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.fieldservice.android.utils.SyncResponseHandler;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.message.MessagePeriod;
import msc.loctracker.fieldservice.message.MessageStatus;
import msc.loctracker.fieldservice.message.MessageStore;
import msc.loctracker.fieldservice.message.MessageType;

/**
 * The app's database lives on from test to test in one run, so each test uses its own remote ids
 * and texts and looks its rows up by text.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** The back end's data with the tabs config and the given inbox messages. */
    static String backendData(String messages) {
        // The argument goes unquoted between the array brackets, so callers pass comma-separated
        // object literals, as the file-message test does with two.
        return "{\"config\":" + AppStartTest.CONFIG + ",\"disableReboot\":true,\"messages\":[" + messages + "]}";
    }

    /** The MESSAGES tab of the main screen, opened as the launcher opens it. */
    static View openMessagesTab() throws Exception {
        // The config is saved before the launch, so the activity is created with it already in
        // place.
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString(AppStartTest.CONFIG));
        MainActivityTabbed main = AppRun.launch("MESSAGES");
        // The view comes from the fragment in main_tab_content; callers find the list, the input
        // and the send button inside it.
        return main.getFragmentManager().findFragmentById(R.id.main_tab_content).getView();
    }

    @Test
    public void messagesTabListsNewMessagesMarksThemSeenAndReloadsForTheChosenPeriod() throws Exception {
        try (AppRun run = new AppRun(backendData("{\"ri\":1301,\"sn\":\"Dispatch\",\"tx\":\"Hello 13\"}"))) {
            run.until(run.app::isCommConnected);
            ListView list = (ListView) openMessagesTab().findViewById(R.id.chat_msgs_list_view);

            // The wait below needs both the row on screen and a messages/updates request that
            // names ri 1301 and carries a ts field, so the app has reported the message back with
            // a time.
            run.backend.sendTrigger(1);
            run.until(() -> row(list, "Hello 13") > 0 && run.backend.requests.stream()
                    .anyMatch(r -> r.startsWith("messages/updates {") && r.contains("\"ri\":1301") && r.contains("\"ts\"")));
            TextView text = (TextView) list.getAdapter().getView(row(list, "Hello 13"), null, list).findViewById(R.id.chat_list_item_text2);
            assertEquals("Hello 13", text.getText().toString());
            // The stored row already has a read stamp, because the tab was on screen when the
            // message arrived.
            assertNotNull(msc.loctracker.fieldservice.android.utils.database.MessageStore.getLoctrackerByRemoteId(1301).getRead());
            // with the tab on screen a new message raises no alert
            NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(notifications).getNotification(1002));

            // Position 0 is the period header and not a message (row starts at 1); clicking it
            // opens the period chooser, and item 4 leads to ALL_TIME, as the wait confirms.
            list.performItemClick(null, 0, -1);
            run.step();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
            run.until(() -> MessageStore.getInstance().getPeriod() == MessagePeriod.ALL_TIME);
            // The tab reloads for the new period in the background; settle lets that finish before
            // the header and rows are read.
            settle();
            TextView header = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_list_item_text2);
            assertEquals(run.app.getString(R.string.time_interval_all_time), header.getText().toString());
            assertTrue(row(list, "Hello 13") > 0);
        }
    }

    @Test
    public void sendButtonStoresANewDeviceMessageAndPushesIt() throws Exception {
        // This test opens no AppRun session, so sending is checked only through the database and
        // the started services.
        View tab = openMessagesTab();
        ListView list = (ListView) tab.findViewById(R.id.chat_msgs_list_view);
        EditText input = (EditText) tab.findViewById(R.id.chat_msgs_new_msg_input);
        View send = tab.findViewById(R.id.chat_msgs_new_msg_button);
        settle();
        // Earlier tests in the run may have left unsent device messages, so this baseline (read
        // with a limit of 1000) is what the counts below compare against.
        int unsent = msc.loctracker.fieldservice.android.utils.database.MessageStore.getNewDeviceMessages(1000).size();

        // Input made only of spaces is refused with a toast, and nothing is stored.
        input.setText("   ");
        send.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.messages_new_msg_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(unsent, msc.loctracker.fieldservice.android.utils.database.MessageStore.getNewDeviceMessages(1000).size());

        // The surrounding spaces are trimmed before storing; the lookup below finds the text "On
        // my way 14".
        input.setText(" On my way 14 ");
        send.performClick();
        settle();
        List<ChatMessage> stored = msc.loctracker.fieldservice.android.utils.database.MessageStore.getNewDeviceMessages(1000);
        assertEquals(unsent + 1, stored.size());
        ChatMessage sent = stored.stream().filter(m -> "On my way 14".equals(m.getText())).findFirst().get();
        assertEquals(MessageType.DEVICE, sent.getType());
        assertEquals(MessageStatus.NEW, sent.getStatus());
        assertEquals("", input.getText().toString());
        assertTrue(row(list, "On my way 14") > 0);
        // startedTransportActions drains the started-service queue, so a later call sees only
        // services started after this one.
        assertTrue(startedTransportActions().contains("data.transport.push.updates.messages.new"));

        // the server's result marks it synchronized at the server's time
        SyncResponseHandler.handlePushNewMessagesResponse((JSONObject) JSONValue.parse(
                "{\"status\":\"ok\",\"result\":[{\"remoteId\":" + sent.getId() + ",\"status\":0,\"serverTime\":1000}]}"));
        // The reply's remoteId is the local id, status 0 leads to SYNCHRONIZED, and serverTime
        // 1000 becomes the received time in milliseconds.
        ChatMessage synced = msc.loctracker.fieldservice.android.utils.database.MessageStore.getById(sent.getId());
        assertEquals(MessageStatus.SYNCHRONIZED, synced.getStatus());
        assertEquals(1000, synced.getReceived().getTime());
    }

    @Test
    public void tappingAFileMessageOpensTheDownloadedImageOrSaysItIsNotDownloaded() throws Exception {
        // Both messages have dtp 1 and text shaped as "file|display name"; only job15.png is
        // written into run.files below, so only that one ends up downloaded.
        try (AppRun run = new AppRun(backendData("{\"ri\":1501,\"sn\":\"Dispatch\",\"tx\":\"job15.png|Photo.png\",\"dtp\":1},"
                + "{\"ri\":1502,\"sn\":\"Dispatch\",\"tx\":\"gone15.png|Gone.png\",\"dtp\":1}"))) {
            Files.write(new File(run.files, "job15.png").toPath(), new byte[]{1, 2, 3});
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            run.until(run.app::isCommConnected);
            run.backend.sendTrigger(1);
            // This waits for job15.png's record to reach COMPLETE and for the back end to have
            // been asked for gone15.png.
            run.until(() -> DownloadItemDao.findDownloadBySourceId("job15.png") != null
                    && DownloadItemDao.findDownloadBySourceId("job15.png").getStatus() == DownloadStatus.COMPLETE
                    && run.backend.requests.contains("download gone15.png"));

            ListView list = (ListView) openMessagesTab().findViewById(R.id.chat_msgs_list_view);
            settle();
            list.performItemClick(null, row(list, "job15.png|Photo.png"), 0);
            // getNextStartedActivity takes the intent off the queue, so the null check after the
            // second click sees only what that click started.
            Intent preview = shadowOf(run.app).getNextStartedActivity();
            assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
            // The imageUri extra is a file path; its size of 3 bytes matches the bytes written
            // above.
            assertEquals(3, Files.size(new File(preview.getStringExtra("imageUri")).toPath()));

            list.performItemClick(null, row(list, "gone15.png|Gone.png"), 0);
            assertNull(shadowOf(run.app).getNextStartedActivity());
            assertEquals(run.app.getString(R.string.messages_go_file_not_downloaded_toast), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the tab's background loads finish and their results reach the list. */
    static void settle() throws Exception {
        // The serial executor runs its tasks in order, so once this marker has run every task
        // queued before it is done; idling the main looper then delivers their results to the
        // list.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list position of the message with this text, or -1. */
    private static int row(ListView list, String text) {
        // The loop starts at 1 because position 0 holds the period header; it returns the first
        // match, and callers treat any value above 0 as found.
        for (int i = 1; i < list.getCount(); i++) {
            if (text.equals(((Message) list.getAdapter().getItem(i)).getText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The loop pulls every started-service intent off the application's queue and keeps only the
     * actions aimed at FieldServiceDataTransportService.
     */
    private static List<String> startedTransportActions() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FieldServiceDataTransportService.class.getName())) {
                actions.add(started.getAction());
            }
        }
        return actions;
    }
}
