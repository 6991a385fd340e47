/*
 * Checks TestBackgroundService under Robolectric by recording, in arrival order, every local
 * broadcast it sends on its state-changed action and comparing that record with the expected
 * sequence. Commands go in as start intents carrying an int "command" extra, and each broadcast is
 * stored as the string "state:progress", so the assertions compare plain strings.
 */
package msc.loctracker.fieldservice.pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import msc.loctracker.fieldservice.android.AppRun;

@RunWith(RobolectricTestRunner.class)
public class TestBackgroundServiceTest {

    /**
     * A start command runs a simulated update whose state and progress are broadcast; a
     * second start while it runs is refused, 0 resets it.
     */
    @Test
    public void commandsDriveTheSimulatedUpdateProgress() throws Exception {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra is recorded as -1, so a broadcast without progress would show up
                // as, for example, "3:-1".
                states.add(intent.getIntExtra("state", -1) + ":" + intent.getIntExtra("progress", -1));
            }
        }, new IntentFilter("msc.loctracker.fieldservice.pkg.TestBackgroundService.ACTION_STATE_CHANGED"));
        ServiceController<TestBackgroundService> service = Robolectric.buildService(TestBackgroundService.class).create();

        service.withIntent(new Intent().putExtra("command", 3)).startCommand(0, 1);
        AppRun.idleUntil(() -> states.contains("3:4"));
        // Reading indexes 0 and 1 after the wait relies on the list being appended in arrival
        // order: 3:0 must be the first broadcast and 3:2 the second.
        assertEquals("3:0", states.get(0));
        assertEquals("3:2", states.get(1));

        service.withIntent(new Intent().putExtra("command", 1)).startCommand(0, 2);
        // Idling the main looper runs whatever the refused command posted, so any entry with
        // another state, such as "1:0", fails the next assertion, whose message prints the whole
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.toString(), states.stream().allMatch(state -> state.startsWith("3:")));
        service.withIntent(new Intent().putExtra("command", 0)).startCommand(0, 3);
        // This checks the last entry rather than any entry, so the 0:0 reset has to be the final
        // broadcast seen.
        AppRun.idleUntil(() -> states.get(states.size() - 1).equals("0:0"));
        service.destroy();
    }
}
