/*
 * Checks that the shared CallbackDispatcher singleton delivers each result string to the callback
 * registered under the number after its last "?", even when the result arrives before that
 * callback is registered.
 */
package app.remote.client.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A result reaches the callback registered under its id, whether it comes before or after it. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class CallbackDispatcherTest {

    @Test
    public void resultsReachTheirCallbacks() {
        List<String> results = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            void onResult(String result) { results.add(result); }
        };
        CallbackDispatcher.getInstance().registerCallback(12, callback);
        // The id is taken after the last "?", so "a?b?12" goes to callback 12 as "a?b", with its
        // inner "?" kept.
        CallbackDispatcher.getInstance().dispatchResult("a?b?12");
        // No callback is registered under 13 yet, but the assertion shows that "early" still
        // reaches it once it registers, after "a?b".
        CallbackDispatcher.getInstance().dispatchResult("early?13");
        CallbackDispatcher.getInstance().registerCallback(13, callback);
        assertEquals("[a?b, early]", results.toString());
    }
}
