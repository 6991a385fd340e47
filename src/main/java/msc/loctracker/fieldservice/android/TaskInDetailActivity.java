package msc.loctracker.fieldservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.PlannedTaskTagAction;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.TaskDocument;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.fieldservice.android.form.TaskActionTagView;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.database.DownloadItemDao;
import msc.loctracker.fieldservice.download.DownloadItem;
import msc.loctracker.fieldservice.download.DownloadStatus;
import msc.loctracker.fieldservice.orders.DriverAttachmentsFragment;
import msc.loctracker.fieldservice.orders.FilePicker;
import msc.loctracker.fieldservice.orders.OrderAttachmentViews;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.orders.TripOrderSync;
import msc.loctracker.fieldservice.report.SaveReportsTask;
import msc.loctracker.model.ReportType;

/**
 * Detail screen of one trip task, opened with the task synch id in "task_in_detail_id" and
 * optionally "task_in_detail_scroll_to" = "driverAttachments". Shows the stop, its schedule and
 * comments, the logist files, the time rows of the allowed tag actions and the driver attachments.
 * Tag times are saved at once. Driver attachment changes are kept by DriverAttachmentsFragment
 * until the save button stores them as TASK_ATTACHMENT reports linked to the task.
 */
public class TaskInDetailActivity extends BaseActivity implements DriverAttachmentsFragment.AttachmentsCallbacks {
    private static final String ATTACHMENTS_FRAGMENT_TAG = "driverAttachments";

    /**
     * Same width the driver attachment cells use.
     */
    private static final int FILE_CELL_SIZE = 220;

    private TaskListContext trip;
    private DetailedTripTask task;

    private LinearLayout logistFilesLayout;
    /**
     * [icon, status text] of the logist files whose download is not complete, by source id. Filled
     * by OrderAttachmentViews.buildAttachmentGrid.
     */
    private Map<String, View[]> downloadViews = new HashMap<>();
    private Button saveButton;
    private SaveReportsTask saveTask;
    private BroadcastReceiver fileStatusReceiver;

    /**
     * Usage counter pushed with the stats, for the tag time buttons.
     */
    public static void trackEvent(String event, int count) {
        ApplicationContextHandler.getInstance().addTrackEvent("TaskInDetailActivity." + event, count);
    }

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored DriverAttachmentsFragment looks the task up in TaskManager from its own
        // onCreate, which runs inside super.onCreate, so the trip is loaded first.
        if (!TaskManager.getInstance().hasTrip()) {
            TaskManager.getInstance().refresh();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_in_detail);
        setupToolbar();

        long taskId = getIntent().getLongExtra("task_in_detail_id", -1L);
        trip = TaskManager.getInstance().getTrip();
        task = TaskManager.getInstance().getTaskByServerId(taskId);
        if (task == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "TaskInDetail.open", "task not found: " + taskId);
            finish();
            return;
        }

        if (task instanceof RouteStop) {
            setTitle(((RouteStop) task).getOrder().getNumber());
        }

        bindStop();

        logistFilesLayout = (LinearLayout) findViewById(R.id.task_in_detail_logist_files);
        bindLogistFiles();

        bindActionTags();

        saveButton = (Button) findViewById(R.id.task_in_detail_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAttachments();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.task_in_detail_driver_attachments, new DriverAttachmentsFragment(), ATTACHMENTS_FRAGMENT_TAG)
                    .commit();

            if ("driverAttachments".equals(getIntent().getStringExtra("task_in_detail_scroll_to"))) {
                final ScrollView scroll = (ScrollView) findViewById(R.id.task_in_detail_scroll);
                final View attachments = findViewById(R.id.task_in_detail_driver_attachments);
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, attachments.getTop());
                    }
                });
            }
        }

        // Progress of the logist file downloads.
        fileStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sourceId = intent.getStringExtra("FILE_STATUS_BROADCAST_FILE_ID");
                if (sourceId == null || !downloadViews.containsKey(sourceId)) {
                    return;
                }
                DownloadItem item = DownloadItemDao.findDownloadBySourceId(sourceId);
                if (item == null) {
                    return;
                }
                if (item.getStatus() == DownloadStatus.COMPLETE) {
                    // rebuilt, so the finished file gets its preview and click handler
                    bindLogistFiles();
                } else {
                    TextView statusText = (TextView) downloadViews.get(sourceId)[1];
                    if (item.getStatus() == DownloadStatus.FAIL || item.getStatus() == DownloadStatus.CANCELED) {
                        statusText.setText(getString(R.string.messages_file_download_error));
                    } else {
                        statusText.setText(getString(R.string.app_downloading) + "... " + item.getProgress() + "%");
                    }
                }
            }
        };
    }

    private void bindStop() {
        TextView address = (TextView) findViewById(R.id.task_in_detail_address);
        address.setText(task.getLocationLabel());

        TextView coordinates = (TextView) findViewById(R.id.task_in_detail_coordinates);
        Double[] coords = task.getCoordinates(false);
        if (coords[0] != null && coords[1] != null) {
            coordinates.setText(OrderAttachmentViews.formatDegrees(coords[0]) + ", " + OrderAttachmentViews.formatDegrees(coords[1]));
        } else {
            coordinates.setVisibility(View.GONE);
        }

        TextView schedule = (TextView) findViewById(R.id.task_in_detail_schedule);
        String scheduleLabel = OrderAttachmentViews.formatScheduleLabel(task);
        if (scheduleLabel != null) {
            schedule.setText(Html.fromHtml(getString(R.string.task_no_logist_date_and_time) + ": <b>" + scheduleLabel + "</b>"));
        } else {
            schedule.setVisibility(View.GONE);
        }

        TextView logistComment = (TextView) findViewById(R.id.task_in_detail_logist_comment);
        if (task.getLogistComment() != null && !task.getLogistComment().isEmpty()) {
            logistComment.setText(getString(R.string.task_no_logist_comment1) + ": " + task.getLogistComment());
        } else {
            logistComment.setVisibility(View.GONE);
        }

        TextView driverNotes = (TextView) findViewById(R.id.task_in_detail_driver_notes);
        if (task.getDriverComment() != null && !task.getDriverComment().isEmpty()) {
            driverNotes.setText(getString(R.string.task_no_logist_driver_notes) + ": " + task.getDriverComment());
        } else {
            driverNotes.setVisibility(View.GONE);
        }
    }

    private void bindLogistFiles() {
        logistFilesLayout.removeAllViews();
        downloadViews.clear();
        if (task.hasLogistFiles()) {
            logistFilesLayout.addView(OrderAttachmentViews.buildAttachmentGrid(this, task.getLogistFiles(), FILE_CELL_SIZE, downloadViews));
            logistFilesLayout.setVisibility(View.VISIBLE);
        } else {
            logistFilesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One row block per tag the config allows the tablet to control, as in the task list menu.
     */
    private void bindActionTags() {
        LinearLayout tagsLayout = (LinearLayout) findViewById(R.id.task_in_detail_action_tags);
        ServiceConfig config = ApplicationContextHandler.getInstance().getServiceConfig();
        if (config == null) {
            return;
        }
        String lang = ApplicationContextHandler.getInstance().getLanguage();
        for (PlannedTaskTagAction tag : task.getTags()) {
            if (tag != null && config.isTaskTagAllowed(tag.getTag())) {
                tagsLayout.addView(new TagTimesView(tag, config, lang));
            }
        }
    }

    /**
     * Stores a changed tag at once and pushes the trip.
     */
    private class TagTimesView extends TaskActionTagView {

        TagTimesView(PlannedTaskTagAction tagAction, ServiceConfig config, String lang) {
            super(tagAction, TaskInDetailActivity.this, config, lang, task);
        }

        @Override
        public void onModelChanged(PlannedTaskTagAction mod) {
            task.addTag(mod);
            task.reload();
            TripOrderSync.updateTask(trip, task);
            pushTripUpdate("task detail tag change");
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onAttachmentsChanged() {
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removed documents leave the task at once. New files are stored as TASK_ATTACHMENT reports
     * linked to the trip and task, then assigned to the task, which is saved and pushed.
     */
    private void saveAttachments() {
        DriverAttachmentsFragment fragment = (DriverAttachmentsFragment) getSupportFragmentManager().findFragmentByTag(ATTACHMENTS_FRAGMENT_TAG);
        if (fragment == null || saveTask != null) {
            return;
        }
        saveButton.setEnabled(false);

        for (String uuid : fragment.getRemovedAttachments()) {
            TaskDocument removed = task.removeDriverFieldReport(uuid);
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, "TaskInDetail.removeAttachment", "uuid=" + uuid + " removed=" + (removed != null));
        }

        List<FilePicker.FileInfo> newFiles = fragment.getNewAttachments();
        if (newFiles.isEmpty()) {
            onAttachmentsSaved();
            return;
        }

        saveTask = new SaveReportsTask(this, OrderAttachmentViews.convertFieldItems(newFiles), ReportType.TASK_ATTACHMENT,
                trip != null ? trip.getSynchId() : null, task.getSynchId(), null, null);
        saveTask.setOnResultListener(new SaveReportsTask.OnResultListener() {
            @Override
            public void onResult(List<Long> result) {
                saveTask = null;
                if (result == null) {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "TaskInDetail.saveAttachments", "no attachment report saved for task " + task.getSynchId());
                    Toast.makeText(TaskInDetailActivity.this, getString(R.string.app_file_error), Toast.LENGTH_LONG).show();
                    saveButton.setEnabled(true);
                    return;
                }
                OrderAttachmentViews.loadAndAssignFieldReports(result, task);
                onAttachmentsSaved();
            }
        });
        saveTask.execute();
    }

    private void onAttachmentsSaved() {
        TripOrderSync.updateTask(trip, task);
        pushTripUpdate("task detail attachments");
        trackEvent("saveDriverAttachments", 1);
        Toast.makeText(this, getString(R.string.task_detail_saved), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    private void pushTripUpdate(String source) {
        Intent intent = new Intent();
        intent.putExtra("source", source);
        intent.setAction("data.transport.push.updates.trip");
        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
    }

    /**
     * FilePicker starts its camera, file and crop requests from this activity, so their results
     * are handed to the fragment that owns the picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started by a fragment carry its index in the upper bits and are already
        // delivered by the fragment manager.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(ATTACHMENTS_FRAGMENT_TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (fileStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(fileStatusReceiver, new IntentFilter("FILE_STATUS_BROADCAST"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fileStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fileStatusReceiver);
        }
    }
}
