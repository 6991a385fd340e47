/*
 * Exercises the server link end to end from the app's own entry points: each test resets the app's
 * singletons, saves the shared config, starts an AppRun against the test back end with a login
 * verdict, and waits for the link's status broadcast. Tests then send triggers, commands or
 * numbered packets from the back end, or act through the UI, and poll the back end's requests and
 * pushes or the app's stores until the exchange completes. Local broadcasts are collected by
 * listen() into lists that grow asynchronously, so every check on them goes through run.until.
 */
package msc.loctracker.fieldservice.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.SyncStatus;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TaskStatus2;
import msc.loctracker.fieldservice.android.AppRun;
import msc.loctracker.fieldservice.android.AppStartTest;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.UpdateAppActivity;
import msc.loctracker.fieldservice.android.OrdersFragment;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.SeriousNotifier;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.database.AuditLogStore;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.android.utils.database.FieldServiceDatabase;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.download.AttachmentType;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.message.ChatMessage;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.message.MessageStatus;
import msc.loctracker.fieldservice.message.MessageStore;
import msc.loctracker.fieldservice.message.MessageType;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.fieldservice.upload.UploadState;

/**
 * The server link's jobs, each from the app's own entry point against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    /** The stand-in's trip (task 11 in progress, 12 pending) and a message from dispatch. */
    static final String DATA = "{\"trip\":{\"si\":1,\"to\":\"Day 1\",\"tv\":1,\"tsr\":0,\"tu\":1000,\"tor\":[],\"ta\":["
            + "{\"ois\":11,\"os\":0,\"ty\":1,\"ou\":1000},{\"ois\":12,\"os\":1,\"ty\":1,\"ou\":1000}]},"
            + "\"messages\":[{\"ri\":5,\"tx\":\"Load at dock 3\",\"tc\":1000}]}";

    /**
     * Set by each call to start(), so it holds only the status broadcasts of the latest run.
     */
    private List<Object> linkStatus;

    /**
     * The app's singletons made fresh, as in a new process (the sandbox keeps them between tests),
     * then the stand-in started; waits for the link's status broadcast with the verdict's outcome.
     */
    private AppRun start(byte verdict) throws Exception {
        // Any static field whose type is its own class is cleared, so the next getInstance builds
        // a fresh instance bound to this run.
        for (Class<?> type : new Class<?>[]{LocalBroadcastManager.class, FieldServiceDatabase.class,
                MessageStore.class, SeriousNotifier.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The config is saved before the link starts so the app connects with it.
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString(AppStartTest.CONFIG));
        // The receiver is registered before the run starts so the first status broadcast is not
        // missed.
        linkStatus = listen("CONNSTATUS_BROADCAST", "Connected");
        // The verdict byte sets the back end's answer to the login: 1 is accepted and 2 is refused
        // in the tests below.
        AppRun run = new AppRun(DATA, verdict);
        // Waits until a status broadcast carries true for verdict 1 or false for any other
        // verdict.
        run.until(() -> linkStatus.contains(verdict == 1));
        return run;
    }

    /** Local broadcasts of the action, as their extra (or the action) in arrival order. */
    private static List<Object> listen(String action, String extra) {
        List<Object> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra is recorded by its action name, so a broadcast is
                // counted even when it carries no value.
                seen.add(intent.getExtras() != null && intent.getExtras().get(extra) != null ? intent.getExtras().get(extra) : action);
            }
        }, new IntentFilter(action));
        return seen;
    }

    /**
     * The server's trip arrives and is announced; a task status change goes back and the
     * echo marks it synchronized.
     */
    @Test
    public void tripArrivesAndATaskChangeGoesBack() throws Exception {
        try (AppRun run = start((byte) 1)) {
            // Records the change level of each active-trip change broadcast.
            List<Object> changes = listen("active.trip.data.changed", "action.getActiveTrip.changeLevel");
            // Trigger 3 makes the app pull the trip; the wait covers both the state-mark push and
            // the change broadcast.
            run.backend.sendTrigger(3);
            run.until(() -> run.backend.pushed.containsKey("trips/stateMark") && !changes.isEmpty());
            // The first change broadcast carries level 2.
            assertEquals(2, changes.get(0));
            TaskManager tasks = TaskManager.getInstance();
            tasks.reloadTrip();
            assertEquals(TaskStatus2.IN_PROGRESS_NOW, tasks.getTaskByServerId(11).getStatus());

            // Marking task 11 visited moves the trip on, so task 12 changes too and is left not
            // synchronized until the push is echoed.
            new OrdersFragment().executeAction(TaskContextMenu.TaskContextMenuItem.MARK_AS_VISITED_QUICK,
                    tasks.getTaskByServerId(11), tasks.getTrip());
            tasks.reloadTrip();
            assertEquals(SyncStatus.NOT_SYNCHRONIZED, tasks.getTaskByServerId(12).getSynchState());
            // Waits for the trips push to reach the back end, then for both tasks to read back
            // synchronized after reloading.
            run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("trips {")));
            run.until(() -> {
                tasks.reloadTrip();
                return tasks.getTaskByServerId(11).getSynchState() == SyncStatus.SYNCHRONIZED
                        && tasks.getTaskByServerId(12).getSynchState() == SyncStatus.SYNCHRONIZED;
            });
            assertEquals(TaskStatus2.COMPLETED, tasks.getTaskByServerId(11).getStatus());
            // Task 11 is completed and task 12 becomes the task in progress.
            assertEquals(TaskStatus2.IN_PROGRESS_NOW, tasks.getTaskByServerId(12).getStatus());
        }
    }

    /**
     * The dispatcher's message is pulled and its state pushed back; the driver's reply,
     * sent from the Messages tab, reaches the stand-in, is marked sent, and the updates pull goes
     * on from the stored mark.
     */
    @Test
    public void messagesComeInAndTheDriversReplyGoesOut() throws Exception {
        try (AppRun run = start((byte) 1)) {
            MessageStore store = MessageStore.getInstance();
            run.backend.sendTrigger(1);
            // Trigger 1 pulls the dispatcher's message into the store, and the test then waits for
            // its state to be pushed back in an updates request.
            run.until(() -> find(store, "Load at dock 3") != null);
            run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("messages/updates {") && r.contains("dock 3")));
            run.backend.sendTrigger(2);
            run.until(() -> run.backend.pushed.containsKey("messages/stateMark"));
            // The mark pushed after trigger 2 must reappear as the lastUpdateMark of the next
            // updates pull at 634.
            Object mark = run.backend.pushed.get("messages/stateMark").get("lastUpdateMark");

            Activity main = AppRun.launch("MESSAGES");
            ((EditText) main.findViewById(R.id.chat_msgs_new_msg_input)).setText("On my way");
            main.findViewById(R.id.chat_msgs_new_msg_button).performClick();
            run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("messages {") && r.contains("On my way")));
            // The reply counts as sent once the back end has it and its stored status is
            // SYNCHRONIZED.
            run.until(() -> find(store, "On my way").getStatus() == MessageStatus.SYNCHRONIZED);
            run.backend.sendTrigger(2);
            run.until(() -> run.backend.requests.contains("messages/updates?lastUpdateMark=" + mark + "&devicePass"));
        }
    }

    private static Message find(MessageStore store, String text) {
        // Reloads from storage first, so a status written by the link thread is seen.
        store.reload();
        // Iterates while holding the list's lock, so any writer that synchronizes on the same list
        // cannot change it mid-loop.
        synchronized (store.getMessages()) {
            for (Message message : store.getMessages()) {
                if (text.equals(message.getText())) return message;
            }
        }
        return null;
    }

    /**
     * A queued download arrives over the link in several block groups, and an upload the
     * server asks for goes out; both report FILE_STATUS_BROADCAST.
     */
    @Test
    public void queuedFilesMoveOverTheLink() throws Exception {
        try (AppRun run = start((byte) 1)) {
            // Downloads need external storage, so it is reported as mounted.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            List<Object> reported = listen("FILE_STATUS_BROADCAST", "FILE_STATUS_BROADCAST_FILE_ID");
            // 40000 seeded random bytes give the same content on every run and are large enough to
            // need several block groups.
            byte[] content = new byte[40000];
            new Random(7).nextBytes(content);
            // The back end serves the file named by the download's source id from run.files.
            Files.write(new File(run.files, "doc-1").toPath(), content);
            File target = new File(FileUtils.getDownloadsPath(), "doc-1");
            Date now = new Date();
            // A NEW download row is what startDownloads picks up.
            DownloadItemDao.insertDownload(new DownloadItem(0, "doc-1", "Doc.pdf", target.getPath(), DownloadStatus.NEW,
                    now, now, 0, 0, 0, null, null, AttachmentType.TASK_ATTACHMENT));
            run.comm.startDownloads();
            run.until(() -> DownloadItemDao.findDownloadBySourceId("doc-1").getStatus() == DownloadStatus.COMPLETE);
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));

            File photo = new File(run.files, "photo.jpg");
            Files.write(photo.toPath(), content);
            UploadItemDao.insertUpload(new UploadItem(0, "up-1", "photo.jpg", photo.getPath(), UploadState.NEW, now, now));
            run.backend.requestUpload("up-1");
            // The back end asks for the upload by id, and the test waits for its upload request
            // and the file-status broadcast for up-1.
            run.until(() -> run.backend.requests.contains("upload up-1") && reported.contains("up-1"));
            // The back end stores what it received under uploads/ in its files directory.
            assertArrayEquals(content, Files.readAllBytes(new File(run.files, "uploads/up-1").toPath()));
            assertTrue(reported.contains("doc-1"));
        }
    }

    /**
     * An accepted link reports Connected and commState 1, and Home's sync button
     * pushes a message stored while nothing pushed it; a rejected login leaves commState 2 and
     * never reports Connected.
     */
    @Test
    public void linkReportsItsStateAndHomesSyncButtonPushesWhatIsPending() throws Exception {
        try (AppRun run = start((byte) 1)) {
            // An accepted link reports commState 1.
            assertEquals(1, run.comm.getSyncState().commState);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            // With storage unmounted, the device status collected reads -1.
            assertEquals(-1, run.comm.collectDeviceStatus(false).status);
            ChatMessage pending = new ChatMessage();
            pending.setStatus(MessageStatus.NEW);
            pending.setType(MessageType.DEVICE);
            pending.setText("Stored offline");
            // The message is added straight to the store, so nothing pushes it until a sync runs.
            MessageStore.getInstance().add(new Message(pending));

            Activity main = AppRun.launch("HOME");
            // Lets pending link work settle before the button is pressed.
            run.step();
            // Home's sync button makes the link push the pending message.
            main.findViewById(R.id.rpc).performClick();
            run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("messages {") && r.contains("Stored offline")));
        }
        // A refused login (verdict 2) ends at commState 2; because start() re-registered the
        // listener, the check at 703 covers only this run.
        try (AppRun run = start((byte) 2)) {
            run.until(() -> run.comm.getSyncState().commState == 2);
            run.step();
            assertFalse(linkStatus.contains(true));
        }
    }

    /**
     * The server's text commands upload stats, the audit log and tablet info, clear
     * the stats and show a custom warning; an unknown command gives -2.
     */
    @Test
    public void serverCommandsRunTheirJobs() throws Exception {
        try (AppRun run = start((byte) 1)) {
            // Records a tracking event with count 2, which pushStats sends under its name.
            run.app.addTrackEvent("Home.rpc", 2);
            run.backend.sendCommand("pushStats");
            run.until(() -> run.backend.pushed.containsKey("stats/pushStats"));
            // The push is removed so that the wait at 720 only succeeds on the push that follows
            // clearStats; json-simple reads the count as a Long.
            assertEquals(2L, ((JSONObject) run.backend.pushed.remove("stats/pushStats").get("data")).get("Home.rpc"));
            run.backend.sendCommand("clearStats");
            run.backend.sendCommand("pushStats");
            run.until(() -> run.backend.pushed.containsKey("stats/pushStats"));
            // After clearStats, the next push carries empty data.
            assertTrue(((JSONObject) run.backend.pushed.get("stats/pushStats").get("data")).isEmpty());

            run.backend.sendCommand("showWarning:type=customInfo:message=Call the depot");
            WindowManager windows = (WindowManager) run.app.getSystemService(Context.WINDOW_SERVICE);
            // Showing the warning also writes an audit entry, which the audit push below must
            // contain.
            run.until(() -> shown(windows, "Call the depot") && AuditLogStore.countEntries() > 0);

            // The fake cursor answers the content-resolver query that tablet info runs, giving one
            // row of type default and APN corpapn.
            RoboCursor apn = new RoboCursor();
            apn.setColumnNames(Arrays.asList("type", "apn"));
            apn.setResults(new Object[][]{{"default", "corpapn"}});
            shadowOf(run.app.getContentResolver()).setCursor(apn);
            run.backend.sendCommand("pushTabletInfo:type=loctrackerSettings");
            run.backend.sendCommand("pushAuditLog:offId=0:step=10");
            run.until(() -> run.backend.pushed.containsKey("audit") && run.backend.pushed.containsKey("tablet/info"));
            // The APN row appears in tablet info as type, colon and APN.
            assertEquals("default: corpapn", ((JSONObject) run.backend.pushed.get("tablet/info").get("data")).get("apnInfo"));
            assertTrue(run.backend.pushed.get("audit").toJSONString().contains("showSimpleCustomMessageSeriousNotification"));

            // A command the link does not know returns -2.
            assertEquals(-2, run.comm.executeStringCommand("reboot"));
        }
    }

    /**
     * The accepting server sets the app's clock; its app update and uninstall orders
     * reach the update prompt and the system installer.
     */
    @Test
    public void serverUpdateOrdersReachTheApp() throws Exception {
        try (AppRun run = start((byte) 1)) {
            // An accepting server also sets the app's server clock.
            assertTrue(ApplicationContextHandler.isServerClockSet());
            // Packet type 23 carries the same update JSON that notifySystemUpdate takes, and it
            // ends in the fixed update prompt.
            run.backend.send(23, "{\"path\":\"/sdcard/update.apk\",\"text\":\"New version\",\"message\":\"Install it\"}");
            WindowManager windows = (WindowManager) run.app.getSystemService(Context.WINDOW_SERVICE);
            run.until(() -> shown(windows, "New version"));
            // The overlay is found by its go-to button, which is pressed in every window that has
            // one.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
                if (view.findViewById(R.id.go_to_button) != null) view.findViewById(R.id.go_to_button).performClick();
            }
            assertEquals(UpdateAppActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());

            // Packet type 22 carries a package name, which the app turns into an uninstall
            // request.
            run.backend.send(22, "com.example.old");
            Intent[] uninstall = new Intent[1];
            // The array lets the lambda hand out the intent it found while polling.
            run.until(() -> (uninstall[0] = shadowOf(run.app).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall[0].getAction());
            // The intent's data is the package URI built from the name in the packet.
            assertEquals("package:com.example.old", uninstall[0].getDataString());
        }
    }

    /**
     * True when any attached window has a text view with id text whose text contains the given
     * string.
     */
    private static boolean shown(WindowManager windows, String text) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            TextView body = view.findViewById(R.id.text);
            if (body != null && body.getText().toString().contains(text)) return true;
        }
        return false;
    }
}
