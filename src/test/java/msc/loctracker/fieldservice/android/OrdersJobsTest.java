/*
 * Robolectric tests drive the ORDERS tab and the task detail screen. Each test links the app to a
 * back end through AppRun, stores or syncs a trip, taps a list row to open
 * OrderStatusChangeDialog, picks a menu item and then checks the JSON the app pushed back. The run
 * and main fields are set by connect and openOrders and read by every helper, and the @After close
 * ends the session. pushedTrip parses the recorded "trips" requests and is the base of pushedTask,
 * pushedData and pushedTag, which go down into the first task's dataOut. Helpers call run.step
 * after each UI action so that queued work runs before the next check.
 */
package msc.loctracker.fieldservice.android;

import static msc.loctracker.config.TaskContextMenu.TaskContextMenuItem.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import msc.loctracker.config.TaskContextMenu.TaskContextMenuItem;
import msc.loctracker.fieldservice.orders.OrderAttachmentViews;
import msc.loctracker.fieldservice.orders.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

    private AppRun run;
    /**
     * This field is set either by openOrders or by a test that launches the tab itself; list, tab
     * and open all read from it.
     */
    private MainActivityTabbed main;

    /** The app linked to a back end with the given data. */
    private void connect(String backendData) throws Exception {
        // With this override, AsyncTasks run on the calling thread as soon as they are executed,
        // so their work is done before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        run = new AppRun(backendData);
        // Triggers and pushes are only expected once the communication link is up.
        run.until(() -> run.app.isCommConnected());
    }

    /** The ORDERS tab over the shared trip, stored as sync stores it. */
    private void openOrders() throws Exception {
        // The back end gets empty data here; the trip comes from TripFixture.store instead of from
        // a sync.
        connect("{}");
        TripFixture.store();
        main = AppRun.launch("ORDERS");
        // This step lets the tab load the stored tasks before any list is read.
        run.step();
    }

    @After
    public void close() throws Exception {
        run.close();
    }

    /** The server's trip fills the three lists, and the trip goes back marked seen once. */
    @Test
    public void serversTripFillsTheListsAndIsMarkedSeen() throws Exception {
        connect("{\"config\":" + TripFixture.CONFIG + ",\"trip\":" + TripFixture.TRIP + "}");
        run.backend.sendTrigger(4);
        // Waiting for the deviceConfig/stateMark push that follows trigger 4 keeps the tab from
        // opening before that exchange has finished; trigger 3 then brings the trip.
        run.until(() -> run.backend.pushed.containsKey("deviceConfig/stateMark"));
        main = AppRun.launch("ORDERS");
        run.backend.sendTrigger(3);
        run.until(() -> list(R.id.orders_all_in_progress_list).getAdapter().getCount() == 1);

        assertEquals(1, list(R.id.orders_all_in_progress_now_list).getAdapter().getCount());
        assertEquals(0, list(R.id.orders_all_completed_list).getAdapter().getCount());
        assertEquals("Trip 5", ((Spinner) main.findViewById(R.id.orders_all_interval_spinner)).getSelectedItem());
        // pushedTrip waits for a trips push that carries seenByDriverStamp; after the reload, the
        // stored trip must hold that same value.
        Object seen = pushedTrip("seenByDriverStamp").get("seenByDriverStamp");
        assertNotNull(seen);
        ((OrdersFragment) tab()).loadTasks(true);
        run.step();
        assertEquals(seen, TaskManager.getInstance().getTrip().getSeenByDriver());
    }

    /** A confirmed status choice is stored and pushed, and the stop then offers to clear it. */
    @Test
    public void markingAProblemIsStoredAndPushed() throws Exception {
        openOrders();
        choose(R.id.orders_all_in_progress_now_list, MARK_AS_PROBLEM);

        // The path into the pushed trip is the first order, then its first point (pts), then its
        // first attribute, which must be problem_mark set to true.
        JSONObject order = (JSONObject) ((JSONArray) pushedTrip("orders").get("orders")).get(0);
        JSONObject stop = (JSONObject) ((JSONArray) order.get("pts")).get(0);
        JSONObject mark = (JSONObject) ((JSONArray) stop.get("attr")).get(0);
        assertEquals("problem_mark", mark.get("tag"));
        assertEquals(true, mark.get("value"));
        // The un-mark item takes index 2, the slot where MARK_AS_PROBLEM sits in the list checked
        // in statusChoicesFollowTaskPlaceAndConfig.
        assertEquals(MARK_AS_NOT_PROBLEM, offered(R.id.orders_all_in_progress_now_list).get(2));
    }

    /**
     * The choices follow the task's place and the config's list: only the first upcoming task
     * may start, and only while none is in progress; items the config leaves out (quick visit)
     * never show.
     */
    @Test
    public void statusChoicesFollowTaskPlaceAndConfig() throws Exception {
        openOrders();
        // The current task is offered six items; the first upcoming task gets only three, with no
        // pending, route or tag-control item.
        assertEquals(Arrays.asList(ADD_NOTES, MARK_AS_PENDING, MARK_AS_PROBLEM, SHOW_PLANNED_ROUTE_ON_MAP,
                TASK_ACTION_TAGS_CONTROL, SHOW_TASK_IN_DETAIL), offered(R.id.orders_all_in_progress_now_list));
        assertEquals(Arrays.asList(ADD_NOTES, MARK_AS_PROBLEM, SHOW_TASK_IN_DETAIL), offered(R.id.orders_all_in_progress_list));

        // Marking the current task pending empties the now list; the first upcoming task can then
        // start, and it moves into that list.
        choose(R.id.orders_all_in_progress_now_list, MARK_AS_PENDING);
        assertEquals(0, list(R.id.orders_all_in_progress_now_list).getAdapter().getCount());
        choose(R.id.orders_all_in_progress_list, MARK_AS_IN_PROGRESS_NOW);
        assertEquals(1, list(R.id.orders_all_in_progress_now_list).getAdapter().getCount());
    }

    /** Each tag-control choice stamps the next time of the task's tag and pushes it. */
    @Test
    public void tagControlStampsArrivalThenStartThenEnd() throws Exception {
        openOrders();
        choose(R.id.orders_all_in_progress_now_list, TASK_ACTION_TAGS_CONTROL);
        // The first tag-control choice stamps tga3 and leaves tga5 empty; two more choices reach
        // tga6, and after that tag control is no longer offered.
        JSONObject tag = pushedTag();
        assertNotNull(tag.get("tga3"));
        assertNull(tag.get("tga5"));
        assertEquals("At service", text(main, R.id.orders_all_in_progress_now_action_tag_title));

        choose(R.id.orders_all_in_progress_now_list, TASK_ACTION_TAGS_CONTROL);
        choose(R.id.orders_all_in_progress_now_list, TASK_ACTION_TAGS_CONTROL);
        run.until(() -> pushedTag().get("tga6") != null);
        assertEquals(-1, offered(R.id.orders_all_in_progress_now_list).indexOf(TASK_ACTION_TAGS_CONTROL));
    }

    /** The note is sanitised, cut at 1000 characters, saved and pushed. */
    @Test
    public void driverNoteIsSavedAndPushed() throws Exception {
        openOrders();
        choose(R.id.orders_all_in_progress_list, ADD_NOTES);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        char[] tail = new char[1000];
        Arrays.fill(tail, 'x');
        ((EditText) shadowOf(dialog).getView()).setText("Gate \uD83D\uDE00 " + new String(tail));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        JSONObject task = pushedTask();
        assertEquals(12L, task.get("synchId"));
        String note = (String) ((JSONObject) task.get("dataOut")).get("driver_comment");
        assertEquals(1000, note.length());
        assertEquals("Gate \uFFFD x", note.substring(0, 8));
    }

    /**
     * With CoPilot as the config's map app, the planned-route choice hands the stop to
     * CoPilot when it is installed; without it a toast says so.
     */
    @Test
    public void plannedRouteGoesToCopilotWhenInstalled() throws Exception {
        openOrders();
        // No activity handles the CoPilot intent yet, so nothing starts and a toast is shown
        // instead.
        choose(R.id.orders_all_in_progress_now_list, SHOW_PLANNED_ROUTE_ON_MAP);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No Intent available to handle Copilot navigation action", ShadowToast.getTextOfLatestToast());

        ComponentName copilot = new ComponentName("com.alk.copilot", "com.alk.copilot.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // An activity with a VIEW, DEFAULT and http filter makes the intent resolvable; the URL
        // carries the stop's 54.5 and 25.25 with a plus sign and six decimals.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(copilot);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(copilot, filter);
        choose(R.id.orders_all_in_progress_now_list, SHOW_PLANNED_ROUTE_ON_MAP);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.alk.copilot", intent.getPackage());
        assertEquals("http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&lat=+54.500000&long=+25.250000&name=54.5+25.25",
                intent.getDataString());
    }

    /** The detail action opens the task's screen, which shows its stop. */
    @Test
    public void taskDetailShowsTheStop() throws Exception {
        openOrders();
        TaskInDetailActivity detail = openDetail();
        // The detail task sits at 54.6, 25.3: 0.6 degree times 60 gives 36 minutes and 0.3 gives
        // 18. For -12.5, the 0.5 gives 30 minutes and the sign stays on the degrees.
        assertEquals("Depot 1", text(detail, R.id.task_in_detail_address));
        assertEquals("54\u00b036'0\", 25\u00b018'0\"", text(detail, R.id.task_in_detail_coordinates));
        assertEquals("-12\u00b030'0\"", OrderAttachmentViews.formatDegrees(-12.5));
    }

    /** A picked file becomes a task attachment report, linked to the task and pushed; it can be removed again. */
    @Test
    public void driverAttachmentIsAddedAndRemoved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openOrders();
        TaskInDetailActivity detail = openDetail();
        detail.findViewById(R.id.task_in_detail_select_file).performClick();
        // select_file starts a picker for a result; the file is then made under external storage,
        // and its content URI from the app's FileProvider comes back as the pick's result.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        File file = new File(Environment.getExternalStorageDirectory(), "loctracker_fieldservice_pdf_tmp/cmr.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "CMR 1".getBytes());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // the app's own provider gives the type, name and size; the content stream is Robolectric's
        Uri uri = FileProvider.getUriForFile(detail, "msc.loctracker.fieldservice.android.fileprovider", file);
        // The resolver returns these bytes when the app opens this URI.
        shadowOf(detail.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("CMR 1".getBytes()));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        run.step();
        detail.findViewById(R.id.task_in_detail_save).performClick();
        run.step();
        // Saving finishes the activity; the first entry of the pushed dataOut's
        // driver_field_reports is the new document.
        assertTrue(detail.isFinishing());
        JSONObject document = (JSONObject) ((JSONArray) pushedData().get("driver_field_reports")).get(0);
        run.until(() -> run.backend.requests.stream().anyMatch(call -> call.startsWith("fieldReports ")));
        JSONObject report = (JSONObject) ((JSONArray) TripFixture.json(run.backend.requests.stream()
                .filter(call -> call.startsWith("fieldReports ")).findFirst().get().substring(13)).get("fieldReports")).get(0);
        assertEquals(document.get("uuid"), report.get("r_uuid"));
        assertEquals(10L, report.get("rt"));
        assertEquals(12L, report.get("rj2"));

        // A new detail activity built from the same intent shows the saved file. Long-pressing the
        // first tile of the driver files grid and confirming removes it, and after a second save
        // the pushed dataOut no longer has driver_field_reports.
        detail = Robolectric.buildActivity(TaskInDetailActivity.class, detail.getIntent()).setup().get();
        ViewGroup grid = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.task_in_detail_driver_files)).getChildAt(0);
        assertTrue(((ViewGroup) grid.getChildAt(0)).getChildAt(0).performLongClick());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.step();
        detail.findViewById(R.id.task_in_detail_save).performClick();
        run.until(() -> pushedData().get("driver_field_reports") == null);
    }

    private TaskInDetailActivity openDetail() {
        choose(R.id.orders_all_in_progress_list, SHOW_TASK_IN_DETAIL);
        // This takes the intent that the detail choice started off the queue.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TaskInDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) main.findViewById(id);
    }

    private Fragment tab() {
        return main.getFragmentManager().findFragmentById(R.id.main_tab_content);
    }

    /** Taps the list's first row; the status dialog it opens. */
    private OrderStatusChangeDialog open(int listId) {
        list(listId).performItemClick(null, 0, 0);
        // The step lets the dialog fragment attach before the search; if none is found, the test
        // fails with an AssertionError.
        run.step();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof OrderStatusChangeDialog) {
                return (OrderStatusChangeDialog) f;
            }
        }
        throw new AssertionError("no status dialog");
    }

    private List<TaskContextMenuItem> offered(int listId) {
        OrderStatusChangeDialog dialog = open(listId);
        List<TaskContextMenuItem> items = new ArrayList<>();
        // choices holds enum names in display order, so the indices here match the dialog's rows.
        for (String name : dialog.getArguments().getStringArray("choices")) {
            items.add(TaskContextMenuItem.valueOf(name));
        }
        // Dismissing matters because open returns the first OrderStatusChangeDialog it finds, and
        // a leftover one could come back in place of the new one.
        dialog.dismiss();
        run.step();
        return items;
    }

    /**
     * Picks the item in the first row's status dialog and confirms it; notes, detail and planned
     * route are the choices that ask no confirmation.
     */
    private void choose(int listId, TaskContextMenuItem item) {
        OrderStatusChangeDialog dialog = open(listId);
        // The row clicked is the item's index in choices, the same order the dialog shows.
        int position = Arrays.asList(dialog.getArguments().getStringArray("choices")).indexOf(item.name());
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, position, 0);
        run.step();
        // Every other choice opens a confirmation dialog, and its positive button is pressed.
        if (!EnumSet.of(ADD_NOTES, SHOW_TASK_IN_DETAIL, SHOW_PLANNED_ROUTE_ON_MAP).contains(item)) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run.step();
        }
    }

    /** The trip of the newest "trips" push that holds the key, waiting for one. */
    private JSONObject pushedTrip(String key) {
        // The one-element array lets the lambda store its result. A copy of requests is scanned,
        // and each later match overwrites the earlier one, so the newest trips push holding the
        // key wins. substring(6) drops "trips ", and only the first trip of each push is checked.
        JSONObject[] found = new JSONObject[1];
        run.until(() -> {
            for (String call : new ArrayList<>(run.backend.requests)) {
                JSONObject trip = call.startsWith("trips ")
                        ? (JSONObject) ((JSONArray) TripFixture.json(call.substring(6)).get("trips")).get(0) : null;
                if (trip != null && trip.get(key) != null) {
                    found[0] = trip;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first task of the newest trips push that has tasks. */
    private JSONObject pushedTask() {
        return (JSONObject) ((JSONArray) pushedTrip("tasks").get("tasks")).get(0);
    }

    private JSONObject pushedData() {
        return (JSONObject) pushedTask().get("dataOut");
    }

    private JSONObject pushedTag() {
        // The tags come from the SERVICE entry of tags_model in the first task's dataOut.
        return (JSONObject) ((JSONObject) pushedData().get("tags_model")).get("SERVICE");
    }
}
