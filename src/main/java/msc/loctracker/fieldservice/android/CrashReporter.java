/*
 * Creating an instance makes it the process-wide handler for uncaught exceptions, keeping the
 * previous handler so every crash is still passed on to it. On a crash, uncaughtException uses the
 * modification time of a report file in the app's private files directory as the throttle, builds
 * the text with buildCrashReport, overwrites that file and then posts the same text to the server
 * host on port 8080.
 */
package msc.loctracker.fieldservice.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import msc.loctracker.fieldservice.comm.DeviceConnStatus;

/**
 * Writes a report of an uncaught exception to a file and posts it to the server,
 * at most once an hour, then hands the exception to the previous default handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final static String TAG = "q";
    private final static String crashFileName = CrashReporter.class.getSimpleName() + ".error";
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;


    /**
     * The previous default handler must be read before this object is installed; in the other
     * order defaultHandler would be this object and a crash would call itself without end.
     */
    public CrashReporter(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Lists the exception's own stack frames, then only its direct cause with that cause's frames;
     * a cause's own cause is not written.
     */
    private final String buildCrashReport(Throwable t, String sourceDeviceId) {
        final StringBuilder sb = new StringBuilder(1024);
        final StackTraceElement[] trace = t.getStackTrace();
        sb.append("Fatal exception in [");
        sb.append(sourceDeviceId);
        sb.append("]");
        sb.append("\n");
        sb.append("App version: 1.0.81");
        sb.append("\n");
        sb.append(t.toString());
        sb.append("\n");
        sb.append("--------- Stack trace ---------\n\n");
        for (int i = 0; i < trace.length; i++) {
            sb.append("");
            sb.append(trace[i].toString());
            sb.append("\n");
        }
        sb.append("-------------------------------\n\n");

        final Throwable cause = t.getCause();
        if (cause != null) {
            sb.append("--------- Cause ---------\n");
            sb.append(cause.toString());
            sb.append("\n");
            final StackTraceElement[] bgTrace = cause.getStackTrace();
            for (int i = 0; i < bgTrace.length; i++) {
                sb.append(bgTrace[i].toString());
                sb.append("\n");
            }
        }
        sb.append("-------------------------------\n\n");
        return sb.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // The file's last-modified time records when a report was last written, so writing it
            // is what starts the next one-hour quiet period.
            final File file = new File(context.getFilesDir(), crashFileName);
            boolean isDeliverTimePassed = false;
            if (file.exists()) {
                final Date lastModified = new Date(file.lastModified());
                // True when the last write is at most 3600000 ms old: written 30 minutes ago gives
                // 1800000, which is <= 3600000, so nothing is sent; written two hours ago gives
                // 7200000, so a report goes out.
                isDeliverTimePassed = ((new Date()).getTime() - lastModified.getTime()) <= 3600000L;
            }
            if (!isDeliverTimePassed) {

                DeviceConnStatus connStatus = ApplicationContextHandler.getInstance().getCommNetworkInfo();
                // With no connection status there is no device id or host, so nothing is written
                // and the timer is not restarted.
                if (connStatus != null) {
                    final String serverURL = ApplicationContextHandler.getInstance().getServerHost(connStatus);
                    final String errorReport = buildCrashReport(e, connStatus.deviceId);
                    final int reportSize = errorReport.length();
                    Log.e(TAG, "" + reportSize);
                    // The file is written before the post, so the hour-long wait starts even when
                    // the post fails.
                    final FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(errorReport.getBytes());
                    } finally {
                        fos.close();
                    }
                    FieldServiceDataTransportService.sendPostRequest("http://" + serverURL + ":8080", errorReport, 5000);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Uncaught exception logger failed!", ex);
        } finally {
            // Runs whether reporting succeeded, was skipped or threw.
            defaultHandler.uncaughtException(t, e);
        }
    }

}
