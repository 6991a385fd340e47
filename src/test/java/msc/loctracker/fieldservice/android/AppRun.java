package msc.loctracker.fieldservice.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.remote.client.RemoteApi;
import backend.BackendStub;
import msc.loctracker.fieldservice.comm.CommService;

/**
 * The app as Android runs it, against the back-end stand-in on a free localhost port: the real
 * Application, its CommService bound as Android binds it, and the services its broadcasts start.
 */
public class AppRun implements Closeable {
    public final ApplicationContextHandler app = (ApplicationContextHandler) RuntimeEnvironment.getApplication();
    public final BackendStub backend;
    public final File files;
    public final CommService comm;

    public AppRun(String backendData) throws IOException {
        this(backendData, (byte) 1);
    }

    /** With the stand-in's verdict on the login set before the link starts (2 rejects). */
    public AppRun(String backendData, byte verdict) throws IOException {
        files = Files.createTempDirectory("backend").toFile();
        File data = new File(files, "data.json");
        Files.write(data.toPath(), backendData.getBytes(StandardCharsets.UTF_8));
        backend = new BackendStub(0, data, files);
        backend.verdict = verdict;
        app.getPreferences().edit().putString("serverHost", "127.0.0.1").putString("serverHostMobile", "127.0.0.1")
                .putInt("serverPort", backend.getPort()).commit();

        CommService.stopRequested.set(false);
        comm = Robolectric.buildService(CommService.class).create().get();
        IBinder binder = comm.onBind(new Intent(app, CommService.class));
        ComponentName name = new ComponentName(app, CommService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // the navigation app's connection is not the comm service's
            if (!connection.getClass().getName().startsWith(RemoteApi.class.getName())) {
                connection.onServiceConnected(name, binder);
            }
        }
    }

    /**
     * Runs the main thread, and the transport service for each intent the app starts it with,
     * until the condition holds.
     */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; the back end saw " + backend.requests);
            }
            step();
        }
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(FieldServiceDataTransportService.class.getName())) {
                Robolectric.buildIntentService(FieldServiceDataTransportService.class, started).create().get()
                        .onHandleIntent(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * For screens that need no back end: runs the main thread (and so the results of background
     * work) until the condition holds, failing after 20 s.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The activity of the manifest's launcher intent, created, started and shown.
     */
    public static <T> T launch(String prefTab) throws ClassNotFoundException {
        ApplicationContextHandler app = (ApplicationContextHandler) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        if (prefTab != null) {
            launch.putExtra("pref_tab", prefTab);
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> activity = (Class<? extends android.app.Activity>) Class.forName(info.activityInfo.name);
        @SuppressWarnings("unchecked")
        T started = (T) Robolectric.buildActivity(activity, launch).setup().visible().get();
        return started;
    }

    @Override
    public void close() throws IOException {
        CommService.stopRequested.set(true);
        long end = System.currentTimeMillis() + 5000;
        while (CommService.running.get() && System.currentTimeMillis() < end) {
            step();
        }
        backend.close();
    }
}
