/*
 * Drives the app's system-facing events under Robolectric and checks what the user sees: alerts
 * and the overlay for new messages and trip changes, the fixed update prompt and its installer
 * hand-off, server warnings including the automatic-time check, the return notification of a
 * paused screen, crash reports, and the package-replaced broadcast. Overlays are read from the
 * shadow window manager after the main looper is idled, and notification taps are read from the
 * intents saved in their pending intents. Tests that need the server link open an AppRun and poll
 * its until() conditions before asserting, and they close it with try-with-resources.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.fieldservice.android.utils.AutoTimeChecker;
import msc.loctracker.fieldservice.android.utils.TransportRequestFactory;
import msc.loctracker.fieldservice.comm.CommService;

/**
 * The Robolectric runner supplies the shadowed Android framework that the shadowOf and
 * Shadow.extract calls below read from.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    /**
     * The application singleton is shared by every test here; its shadow records started
     * activities, and its system services are the shadowed ones.
     */
    private final ApplicationContextHandler app = ApplicationContextHandler.getInstance();
    /**
     * The shadow of this manager keeps posted notifications by id, so tests can read a tap target
     * or check that an alert was cancelled.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The overlay SeriousNotifier has on screen, or null. */
    private View overlay() {
        // Idling first runs any work posted to the main thread, so an overlay added or removed by
        // a click or a broadcast is already reflected in the window list.
        shadowOf(Looper.getMainLooper()).idle();
        View shown = null;
        // If several SeriousNotificationLayout views are attached, the loop keeps the last one in
        // the window manager's list, so a test always sees the most recently listed overlay.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof SeriousNotificationLayout) {
                shown = view;
            }
        }
        return shown;
    }

    private String overlayText() {
        // Throws NullPointerException when no overlay is shown, so callers use it only after an
        // overlay is expected; polling code checks overlay() != null first.
        return ((TextView) overlay().findViewById(R.id.text)).getText().toString();
    }

    /** The screen a notification's tap opens. */
    private Intent opens(int id) {
        // A pending intent can carry a stack of intents; the last saved one is the screen the user
        // lands on.
        Intent[] intents = shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void newMessageAndTripChangeAlertsOpenTheirTab() throws Exception {
        // The back end is seeded with one dispatch message, so trigger 1 below makes the app pull
        // it and raise the message alert.
        try (AppRun run = new AppRun(MessagesTest.backendData("{\"ri\":4001,\"sn\":\"Dispatch\",\"tx\":\"Hello 40\"}"))) {
            // The trigger only reaches the app once the link is up, so the test waits for the
            // connection first.
            run.until(run.app::isCommConnected);
            app.saveConfig(ConfigParser.parseServiceConfigString(AppStartTest.CONFIG));
            run.backend.sendTrigger(1);
            // The pull and the alert happen off the test thread, so the test polls until
            // notification 1002 appears.
            run.until(() -> shadowOf(notifications).getNotification(1002) != null);
            assertEquals(MainActivityTabbed.class.getName(), opens(1002).getComponent().getClassName());
            assertEquals("MESSAGES", opens(1002).getStringExtra("pref_tab"));
            assertEquals(app.getString(R.string.messages_go_to_text), overlayText());
            // Pressing the overlay's go-to button must both start the Messages tab and remove the
            // overlay, which the next three assertions check in that order.
            overlay().findViewById(R.id.go_to_button).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivityTabbed.class.getName(), started.getComponent().getClassName());
            assertEquals("MESSAGES", started.getStringExtra("pref_tab"));
            assertNull(overlay());

            // Called directly rather than through the server, this raises notification 1009, which
            // opens the Orders tab and replaces the overlay text with the orders prompt.
            SeriousNotifier.getInstance().startTripNotification();
            assertEquals("ORDERS", opens(1009).getStringExtra("pref_tab"));
            assertEquals(app.getString(R.string.orders_go_to_text), overlayText());

            // showing a tab clears its alert
            AppRun.launch("MESSAGES");
            // The launch runs under the alert's id, and opening the Messages tab cancels
            // notification 1002.
            assertNull(shadowOf(notifications).getNotification(1002));
        }
    }

    @Test
    public void updateJsonShowsAFixedPromptThatOpensTheInstaller() throws Exception {
        // The JSON gives the installer file path, the overlay headline and the text the update
        // screen shows; no AppRun is needed because the call goes straight to the application.
        app.notifySystemUpdate("{\"path\":\"/sdcard/update.apk\",\"text\":\"New version\",\"message\":\"Install it\"}");
        assertEquals("New version", overlayText());
        // The close button is hidden, so the prompt can only be acted on, not dismissed.
        assertEquals(View.INVISIBLE, overlay().findViewById(R.id.close_button).getVisibility());
        // the prompt can't be replaced by a later overlay
        SeriousNotifier.getInstance().showSimpleCustomMessage("later");
        // The headline is unchanged after the later message, showing that the update prompt keeps
        // the overlay slot.
        assertEquals("New version", overlayText());

        overlay().findViewById(R.id.go_to_button).performClick();
        // The overlay is gone before the update screen is started.
        assertNull(overlay());
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateAppActivity.class.getName(), update.getComponent().getClassName());
        // Building and setting up the activity with the intent the button started is enough for it
        // to show the message and start the installer.
        UpdateAppActivity screen = Robolectric.buildActivity(UpdateAppActivity.class, update).setup().get();
        assertEquals("Install it", ((TextView) screen.findViewById(R.id.update_app_text)).getText().toString());
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), install.getData());
        // The installer intent views the file from the update JSON with the package-archive MIME
        // type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void serverWarningsShowAnOverlay() throws Exception {
        try (AppRun run = new AppRun("{}")) {
            run.until(run.app::isCommConnected);
            run.backend.sendCommand("showWarning:type=customInfo:message=Road closed");
            // Server commands are handled asynchronously, so the test polls until the custom
            // overlay carries the commanded message.
            run.until(() -> overlay() != null && overlayText().equals("Road closed"));

            long now = System.currentTimeMillis();
            // The server time is 600000 ms (ten minutes) behind the device against a 60000 ms (one
            // minute) tolerance, so the skew is out of range and the auto-time overlay must
            // appear.
            run.backend.sendCommand("showWarning:type=autoTime:serverTime=" + (now - 600000) + ":tolerance=60000");
            run.until(() -> overlayText().equals(app.getString(R.string.settings_auto_time_warning)));
            overlay().findViewById(R.id.go_to_button).performClick();
            // The auto-time overlay's go-to button opens the system date settings.
            assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

            // no warning while the clocks agree, nor while automatic time is on
            assertFalse(AutoTimeChecker.tryShowAutoTimeWarning(60000, now));
            // With both automatic time and automatic time zone turned on, even the ten-minute skew
            // at 136 gives false, and no overlay remains.
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
            assertFalse(AutoTimeChecker.tryShowAutoTimeWarning(60000, now - 600000));
            assertNull(overlay());
        }
    }

    @Test
    public void leavingAScreenPostsAReturnNotificationThatResumingClears() throws Exception {
        // The config is saved before the activity is built so the tabbed screen sets up under it.
        app.saveConfig(ConfigParser.parseServiceConfigString(AppStartTest.CONFIG));
        Intent launch = new Intent(app, MainActivityTabbed.class).putExtra("pref_tab", "MESSAGES");
        ActivityController<MainActivityTabbed> screen = Robolectric.buildActivity(MainActivityTabbed.class, launch).setup();

        // Pausing posts notification 1000000, whose tap reopens the same activity on the same tab.
        screen.pause();
        Intent reopen = shadowOf(shadowOf(notifications).getNotification(1000000).contentIntent).getSavedIntent();
        assertEquals(MainActivityTabbed.class.getName(), reopen.getComponent().getClassName());
        assertEquals("MESSAGES", reopen.getStringExtra("pref_tab"));

        screen.resume();
        // Resuming cancels that notification again.
        assertNull(shadowOf(notifications).getNotification(1000000));
    }

    @Test
    public void crashIsWrittenAndPostedAtMostOnceAnHour() throws Exception {
        // The app has already installed CrashReporter as the default uncaught-exception handler by
        // the time a test runs.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        // Both server host preferences point at loopback, so the reporter's posts reach the local
        // listener opened below.
        app.getPreferences().edit().putString("serverHost", "127.0.0.1").putString("serverHostMobile", "127.0.0.1").commit();
        // The HTTP handler adds from the server's threads while the test thread reads, so the list
        // is synchronized.
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = null;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
            // Each request is recorded as method, URI and body in one string, then answered 200
            // with -1, meaning no response body.
            server.createContext("/", exchange -> {
                posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
        } catch (IOException portTaken) {
            server = null;
        }
        // The current default handler is restored in the finally block so later tests keep it.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is set before the reporter is built, and it collects every crash the
        // reporter passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            CrashReporter reporter = new CrashReporter(app);
            // The reporter writes each report it accepts to this file in the app's files
            // directory.
            File file = new File(app.getFilesDir(), "CrashReporter.error");
            reporter.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("first crash"));
            awaitPosts(server, posts, 1);

            // within the hour nothing is written or sent; after it, again
            reporter.uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
            assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("second crash"));
            // Backdating the file by 3700000 ms (61 minutes 40 seconds) puts the last report more
            // than an hour (3600000 ms) in the past, so the third crash is written and sent again.
            file.setLastModified(System.currentTimeMillis() - 3700000L);
            reporter.uncaughtException(Thread.currentThread(), new IllegalStateException("third crash"));
            assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("third crash"));
            awaitPosts(server, posts, 2);
            // All three crashes, including the unreported second one, reach the recording handler.
            assertEquals(3, passedOn.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /** With the listener up, waits for the nth POST: each is the report of crash number n. */
    private static void awaitPosts(HttpServer server, List<String> posts, int n) throws InterruptedException {
        // Without the listener, only the URL the reporter would post to is checked.
        if (server == null) {
            assertEquals("http://127.0.0.1:8080/TabletAppService/REST/exceptions",
                    TransportRequestFactory.createExceptionsPushRequest("http://127.0.0.1:8080", "")[0]);
            return;
        }
        // The deadline is 10 seconds, polling every 20 ms while idling the main looper so posted
        // work can run.
        long end = System.currentTimeMillis() + 10000;
        while (posts.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, posts.size());
        // Because the second crash is never sent, post 2 carries the third crash: n == 1 expects
        // first crash, any other n expects third crash.
        assertTrue(posts.get(n - 1), posts.get(n - 1).startsWith("POST /TabletAppService/REST/exceptions {\"")
                && posts.get(n - 1).contains(n == 1 ? "first crash" : "third crash"));
    }

    @Test
    public void packageReplacedAsksTheServerLinkToStop() {
        // The flag is static and shared, so it is cleared before the test and again in finally to
        // keep other tests independent.
        CommService.stopRequested.set(false);
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // A boot broadcast to the app's own package leaves the stop flag unset.
            assertFalse(CommService.stopRequested.get());
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // Only the package-replaced broadcast sets it.
            assertTrue(CommService.stopRequested.get());
        } finally {
            CommService.stopRequested.set(false);
        }
    }
}
