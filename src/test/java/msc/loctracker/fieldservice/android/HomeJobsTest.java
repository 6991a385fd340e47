/*
 * Exercises the HOME dashboard against a full AppRun and a trip stored by TripFixture. Each test
 * gets a new back-end stub and a launched main activity in the @Before method, and the run is
 * closed in the @After method. The tests cover the current-task and newest-message rows, and the
 * link state after a reload broadcast. They also cover a quick status change by long press and its
 * push to "trips", the map and navigation intents for the current stop, and editing a stop in
 * OrderInDetailActivity. The last case checks that a cleared signature and choice survive
 * recreation.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import msc.loctracker.config.TaskStatus2;
import msc.loctracker.fieldservice.orders.TaskManager;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Created fresh for each test and closed after it, so the stub and the comm service are never
     * shared between tests.
     */
    private AppRun run;
    private MainActivityTabbed main;

    @Before
    public void openHome() throws Exception {
        // AsyncTask work runs on the calling thread, so the dashboard's background loads finish
        // inside a looper step instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        run = new AppRun("{}");
        // The trip is stored before launch, so the dashboard finds it when it is created.
        TripFixture.store();
        main = AppRun.launch("HOME");
        // One step lets the launch's loads finish and reach the views before the tests read them.
        run.step();
    }

    @After
    public void close() throws Exception {
        // Sets CommService's static stop flag and closes the stub; without this, the next test's
        // AppRun would meet a comm service still running.
        run.close();
    }

    /**
     * The dashboard shows the current task, the newest message and the link state; a long
     * press on the task sets its status; a message row opens MESSAGES.
     */
    @Test
    public void dashboardShowsCurrentTaskAndNewestMessage() {
        ListView tasks = (ListView) main.findViewById(R.id.home_progress_now_list);
        assertEquals(1, tasks.getAdapter().getCount());
        // The row is built by the adapter with no convertView, so it can be read without depending
        // on the list's layout.
        View row = tasks.getAdapter().getView(0, null, tasks);
        assertEquals("ORD-70", ((TextView) row.findViewById(R.id.order_item_number)).getText().toString());

        ListView messages = (ListView) main.findViewById(R.id.home_new_messages_list);
        View message = messages.getAdapter().getView(0, null, messages);
        assertEquals("Load at gate B", ((TextView) ((ViewGroup) message).getChildAt(0)).getText().toString());
        // The messages title ends with a count in brackets, here 2, while the list row shows only
        // the newest message.
        assertTrue(((TextView) main.findViewById(R.id.home_new_messages_title)).getText().toString().endsWith("(2)"));

        // the link state stays shown when the dashboard reloads (here on a new message)
        run.until(() -> run.app.isCommConnected());
        // The broadcast goes through LocalBroadcastManager, and the step after it runs the
        // receivers, which reload the dashboard.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("MSGS_RELOAD_BROADCAST"));
        run.step();
        assertEquals("true", ((TextView) main.findViewById(R.id.home_connection_value)).getText().toString());

        // a long press offers the quick statuses; the confirmed one is applied, pushed and shown
        tasks.getOnItemLongClickListener().onItemLongClick(tasks, row, 0, 0);
        run.step();
        // The quick-status dialog is found by its fragment tag "sh1"; its "choices" argument holds
        // the statuses it offers.
        OrderStatusChangeDialog dialog = (OrderStatusChangeDialog) main.getFragmentManager().findFragmentByTag("sh1");
        List<String> choices = Arrays.asList(dialog.getArguments().getStringArray("choices"));
        // Only two quick statuses are offered for this task, pending first.
        assertEquals(Arrays.asList("MARK_AS_PENDING", "MARK_AS_PROBLEM"), choices);
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, choices.indexOf("MARK_AS_PENDING"), 0);
        run.step();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the task is pending it leaves the current list, and the push to "trips" carries
        // synchId 11, the server id read below.
        run.until(() -> tasks.getAdapter().getCount() == 0
                && run.backend.requests.stream().anyMatch(call -> call.startsWith("trips ") && call.contains("\"synchId\":11")));
        assertEquals(TaskStatus2.PENDING, TaskManager.getInstance().getTaskByServerId(11).getStatus());

        // Tapping the message row switches the tab content to the MESSAGES fragment.
        shadowOf(messages).performItemClick(0);
        run.step();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_tab_content) instanceof MessagesFragment);
    }

    /** The map and navigate buttons send the current stop to a geo handler and Google Navigation. */
    @Test
    public void mapButtonsOpenTheCurrentStop() {
        main.findViewById(R.id.home_order_show_map).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The geo query writes the coordinates with six decimals, while the label in brackets
        // keeps the stored 54.5 and 25.25.
        assertEquals("geo:54.500000,25.250000?q=54.500000,25.250000(54.5 25.25)", map.getDataString());

        main.findViewById(R.id.home_order_navigate).performClick();
        // The navigation URI uses the same six decimals but puts a space after the comma.
        assertEquals("google.navigation:q=54.500000, 25.250000", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Tapping the current order task opens its stop for editing; the saved field goes to the server. */
    @Test
    public void orderStopIsEditedAndPushed() {
        ((ListView) main.findViewById(R.id.home_progress_now_list)).performItemClick(null, 0, 0);
        // Robolectric only records the start for a result, so the detail activity is built here
        // from the recorded intent.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        OrderInDetailActivity detail = Robolectric.buildActivity(OrderInDetailActivity.class, opened.intent).setup().get();
        // The first EditText in the container holds the stop's field, prefilled with "Gate B" by
        // the fixture.
        EditText note = first(detail.findViewById(R.id.order_in_detail_container), EditText.class);
        assertEquals("Gate B", note.getText().toString());
        note.setText("Back door");
        detail.findViewById(R.id.order_in_detail_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Saving must reach the server as a "trips" request carrying the new value; the wait polls
        // until it appears.
        run.until(() -> run.backend.requests.stream().anyMatch(call -> call.startsWith("trips ") && call.contains("\"value\":\"Back door\"")));
    }

    /** A stored signature and choice that the driver clears stay cleared when the screen is rebuilt. */
    @Test
    public void clearedSignatureAndChoiceStayClearedOnRebuild() {
        // Only this test needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((ListView) main.findViewById(R.id.home_progress_now_list)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        ActivityController<OrderInDetailActivity> detail = Robolectric.buildActivity(OrderInDetailActivity.class, opened.intent).setup();
        // The view tagged "remove" is visible while a signature is stored, and clicking it clears
        // the signature.
        View remove = detail.get().findViewById(R.id.order_in_detail_container).findViewWithTag("remove");
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        Spinner gate = first(detail.get().findViewById(R.id.order_in_detail_container), Spinner.class);
        // The fixture's stored choice sits at position 1; selecting 0 clears it.
        assertEquals(1, gate.getSelectedItemPosition());
        gate.setSelection(0);
        run.step();
        // recreate destroys and rebuilds the activity from its saved state, so the checks below
        // read the new instance through detail.get().
        detail.recreate();
        assertEquals(View.GONE, detail.get().findViewById(R.id.order_in_detail_container).findViewWithTag("remove").getVisibility());
        assertEquals(0, first(detail.get().findViewById(R.id.order_in_detail_container), Spinner.class).getSelectedItemPosition());
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Returns the view itself when it already has the type, before looking at any children.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition ends the loop at once for leaves, so only
        // groups are searched, their children in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // null when nothing in the subtree has the type.
        return null;
    }
}
