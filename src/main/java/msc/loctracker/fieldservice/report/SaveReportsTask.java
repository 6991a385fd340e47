/*
 * Saves a list of report sections on a background thread, showing the activity's progress
 * indicator while it works. Reports are inserted one by one, and the ids of those that were saved
 * are collected. When at least one was saved, an update broadcast is sent and a storage clean-up
 * service is started. The listener is then given the ids, or null when nothing was saved or the
 * task was cancelled.
 */
package msc.loctracker.fieldservice.report;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.CreateFieldReportActivity;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.StorageCleanUpService;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.VersionedSections;
import msc.loctracker.model.ReportType;

public class SaveReportsTask extends AsyncTask<Void, Void, List<Long>> {

    private List<VersionedSections<? extends Attribute>> reports;
    private ReportType reportType;
    private Activity activity;
    private Long tripId;
    private Long tripTaskId;
    private String name;
    private String taskActionTag;
    private View progressView;
    private OnResultListener listener;

    public SaveReportsTask(Activity activity,
                           List<VersionedSections<? extends Attribute>> reports,
                           ReportType reportType,
                           Long tripId,
                           Long tripTaskId,
                           String name,
                           String taskActionTag) {
        this.activity = activity;
        this.reports = reports;
        this.reportType = reportType;
        this.tripId = tripId;
        this.tripTaskId = tripTaskId;
        this.name = name;
        this.taskActionTag = taskActionTag;
        if (activity != null) {
            // Without an activity the progress view stays null, and showProgress() then does
            // nothing.
            progressView = activity.findViewById(R.id.progress_indicator);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgress(true);
    }

    /**
     * @param params void
     * @return list of ids for successfully inserted reports, or null if none was inserted
     */

    @Override
    protected List<Long> doInBackground(Void... params) {
        List<Long> result = new ArrayList<>();
        for(VersionedSections<? extends Attribute> r: reports) {
            // A result of -1 means this report was not inserted; it is skipped and the rest are
            // still tried.
            long id = CreateFieldReportActivity.insertReport(r, reportType, tripId, tripTaskId, null, null, name, null, taskActionTag);
            if(id != -1) {
                result.add(id);
            }
        }
        // Temporary images are cleared only when at least one report was saved.
        if(!result.isEmpty()) {
            ImageUtils.clearTmpImages();
        }

        // An empty result is turned into null, so callers test for null rather than for an empty
        // list.
        return result.isEmpty() ? null : result;
    }

    @Override
    protected void onPostExecute(List<Long> results) {
        onReportsSaved(results);
    }

    protected void onReportsSaved(List<Long> results) {
        showProgress(false);
        // The update broadcast and the clean-up service are only started when something was saved.
        // The listener below is called either way.
        if (results != null) {
            Intent intent = new Intent();
            intent.putExtra("source", "on new create scanner");
            intent.setAction("data.transport.push.updates.field.report");
            LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

            Intent clean = new Intent(ApplicationContextHandler.getInstance(), StorageCleanUpService.class);
            ApplicationContextHandler.getInstance().startService(clean);
        }
        if (listener != null) {
            listener.onResult(results);
        }
    }

    @Override
    protected void onCancelled() {
        showProgress(false);
        if(listener != null) {
            listener.onResult(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Skipped when there is no activity, the activity has been destroyed, or the layout has no
        // progress indicator.
        if (activity == null || activity.isDestroyed() || progressView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = ApplicationContextHandler.getInstance().getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again when it ends. This way the view appears
            // while fading in and ends up GONE after fading out.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public interface OnResultListener {
        void onResult(List<Long> result);
    }
}
