package msc.loctracker.fieldservice.android.imageEditor;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.Closeable;
import java.io.IOException;

class EditorUtils {

    /**
     * Closes the stream if there is one. A failure to close is logged, not thrown.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            CropLog.logError("Cannot close stream", e);
        }
    }

    /**
     * Runs the job on a new thread while a progress dialog is shown. The dialog is dismissed on
     * the handler's thread when the job ends, or when the activity is destroyed first.
     */
    public static void runWithProgress(LifecycleActivity activity, String title, String message,
                                       Runnable job, Handler handler) {
        // Make the progress dialog uncancelable, so that we can guarantee
        // the thread will be done before the activity getting destroyed
        ProgressDialog dialog = ProgressDialog.show(activity, title, message, true, false);
        new Thread(new ProgressJob(activity, job, dialog, handler)).start();
    }

    private static class ProgressJob extends LifecycleActivity.EmptyLifecycleListener implements Runnable {

        private final LifecycleActivity activity;
        private final ProgressDialog dialog;
        private final Runnable job;
        private final Handler handler;
        private final Runnable cleanupRunner = new Runnable() {
            public void run() {
                activity.removeListener(ProgressJob.this);
                if (dialog.getWindow() != null) {
                    dialog.dismiss();
                }
            }
        };

        ProgressJob(LifecycleActivity activity, Runnable job, ProgressDialog dialog, Handler handler) {
            this.activity = activity;
            this.dialog = dialog;
            this.job = job;
            this.handler = handler;
            this.activity.addListener(this);
        }

        public void run() {
            try {
                job.run();
            } finally {
                handler.post(cleanupRunner);
            }
        }

        @Override
        public void onDestroyed(LifecycleActivity activity) {
            // The job may still be running; its dialog must not outlive the window.
            cleanupRunner.run();
            handler.removeCallbacks(cleanupRunner);
        }

        @Override
        public void onStopped(LifecycleActivity activity) {
            dialog.hide();
        }

        @Override
        public void onStarted(LifecycleActivity activity) {
            dialog.show();
        }
    }
}
