/*
 * Shows the driver's attachments for one task in a grid, lets the driver add files from the camera
 * or storage, and lets the driver remove files, keeping the edits in memory until the host saves
 * them. onCreate resolves the task from the activity intent's "task_in_detail_id" extra through
 * TaskManager and reads the attachment config. onCreateView builds one view per file of each
 * server document and one per newly picked file. Picked files arrive through
 * FilePicker.Listener.onFileAdded. Each add or removal updates removedAttachments, newAttachments
 * and shownAttachments and notifies the host activity through AttachmentsCallbacks. Pending edits
 * survive recreation through the saved-state bundle, and a static FilePicker outlives the fragment
 * instance so a pick result can still be delivered.
 */
package msc.loctracker.fieldservice.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.DocumentFile;
import msc.loctracker.config.TaskAttachmentsConfig;
import msc.loctracker.config.TaskDocument;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.MessagesFragment;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.upload.UploadItem;

public class DriverAttachmentsFragment extends android.support.v4.app.Fragment implements FilePicker.Listener {
    private static final String TAG = "msc.loctracker.fieldservice.orders.DriverAttachmentsFragment";
    /**
     * Default cap on shown plus newly added attachments. onCreate replaces it with the configured
     * maximum when the config declares a limit.
     */
    private int attachmentsLimit = 30;
    /**
     * Files picked in this session and not yet saved. Hosts read them through getNewAttachments.
     */
    private List<FilePicker.FileInfo> newAttachments = new ArrayList<>();
    /**
     * UUIDs of server documents the driver removed. When the view is rebuilt, these documents are
     * skipped.
     */
    private Set<String> removedAttachments = new HashSet<>();
    /**
     * Static so that a pick started before the activity is recreated can be rebound in onCreate.
     * It is set to null on a fresh create and after a file is added.
     */
    private static FilePicker filePicker;
    /**
     * UUIDs of server documents currently displayed. Together with newAttachments, this set drives
     * the limit check and the empty-state label.
     */
    private Set<String> shownAttachments = new HashSet<>();
    /**
     * Holds every attachment view. onFileAdded appends to it, so onCreateView must have set it
     * first.
     */
    private GridLayout driverFilesGrid;
    private TaskListContext trip;
    private DetailedTripTask task;
    private TaskAttachmentsConfig driverConfig;
    private AttachmentsCallbacks callbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // taskId stays -1 when there is no activity, intent or extra. In that case task and trip
        // stay null and onCreateView hides the whole section.
        long taskId = -1L;
        if (getActivity() != null && getActivity().getIntent() != null) {
            taskId = getActivity().getIntent().getLongExtra("task_in_detail_id", -1L);
        }
        if (taskId > 0L) {
            // The lookup is by server synch id, not by the local task id.
            task = TaskManager.getInstance().getTaskByServerId(taskId);
            trip = TaskManager.getInstance().getTrip();
        }

        // driverConfig stays null when no service config is loaded, which also hides the section.
        driverConfig = ApplicationContextHandler.getInstance().getServiceConfig() != null ?
                ApplicationContextHandler.getInstance().getServiceConfig().getTaskAttachmentsConfig() : null;
        if (driverConfig != null && driverConfig.hasAttachmentLimit()) {
            attachmentsLimit = driverConfig.getMaxAttachments();
        }

        // On recreation, a surviving picker is rebound to the new activity and this fragment. On a
        // fresh start, any picker left from an earlier instance is dropped so its pending pick
        // cannot deliver into this one.
        if (savedInstanceState != null) {
            if (filePicker != null)
                filePicker.attach(getActivity(), this);
        } else {
            filePicker = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_driver_attachments, container, false);

        // With no trip, task or config there is nothing to show or configure. The section is
        // hidden and neither button gets a listener.
        if (trip == null || task == null || driverConfig == null) {
            root.setVisibility(View.GONE);
            return root;
        }
        // Restores the edits saved in onSaveInstanceState before any views are built, so removed
        // documents stay hidden and picked files reappear.
        if (savedInstanceState != null) {
            ArrayList<String> removed = savedInstanceState.getStringArrayList("removedDriverAttachments");
            if (removed != null)
                removedAttachments = new HashSet<>(removed);

            String newFilesJson = savedInstanceState.getString("newDriverAttachments");
            if (newFilesJson != null) {
                Object obj = JSONValue.parse(newFilesJson);
                if (obj != null && obj instanceof JSONArray) {
                    newAttachments = FilePicker.FileInfo.listFromJson((JSONArray) obj);
                }
            }

            // callbacks is assigned only in onAttach(Context); that must already have run, or this call
            // throws NullPointerException.
            if (!removedAttachments.isEmpty() || !newAttachments.isEmpty())
                callbacks.onAttachmentsChanged();
        }

        List<TaskDocument> documents = task.getDriverFieldReports();
        if (documents == null)
            documents = new ArrayList<>();


        // This subclass only calls super in onMeasure, so the grid measures like a plain
        // GridLayout.
        GridLayout filesGrid = new GridLayout(getActivity()) {
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, heightSpec);
            }
        };

        // The column count comes from the screen width. buttonWidth is a raw 220 that is also
        // passed to buildAttachmentView, while border converts 10dp to pixels. Example: a
        // 1080-pixel-wide screen at density 3 gives border 30, itemWidth 280 and 3 columns.
        int screenWidth = SystemUtils.getScreenSize().x;
        int buttonWidth = 220;
        int border = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                getActivity().getResources().getDisplayMetrics()
        );

        int itemWidth  = buttonWidth + border * 2;
        int itemsCount = documents.size();
        int columns = screenWidth  / itemWidth;
        // There is always one more row than the number of full rows. For example, 6 documents over
        // 3 columns give 3 rows, and 7 documents also give 3.
        int rows    = itemsCount / columns + 1;

        filesGrid.setColumnCount(columns);
        filesGrid.setRowCount(rows);
        driverFilesGrid = filesGrid;

        LinearLayout filesLayout = (LinearLayout) root.findViewById(R.id.task_in_detail_driver_files);
        filesLayout.addView(driverFilesGrid);

        // A document with a null file list is skipped entirely and is not counted as shown.
        for (final TaskDocument document : documents) {
            if (document.getFiles() != null) {

                // Documents removed earlier, including removals restored from saved state, are not
                // drawn again.
                if (document.getUuid() != null && removedAttachments.contains(document.getUuid())) {
                    continue;
                }

                // Each document is counted once, however many files it has. A document with a null
                // UUID adds null to the set.
                shownAttachments.add(document.getUuid());

                for (DocumentFile file : document.getFiles()) {
                    String fileName = file.getFileName();
                    String localPath = null;
                    // A local path is passed only when an upload item with this file id exists on
                    // the device. Otherwise null is passed.
                    if (file.getFileId() != null) {
                        UploadItem uploadItem = UploadItemDao.findUploadBySourceId(file.getFileId());
                        if (uploadItem != null)
                            localPath = uploadItem.getFilePath();
                    }
                    String mimeType = null;
                    // The MIME type is looked up from the file extension after dropping the
                    // extension's first character. It stays null when there is no file name.
                    if (file.getFileName() != null) {
                        String ext = MessagesFragment.getFileExtension(file.getFileName());
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
                    }

                    // Removing any one file of a document marks the whole document's UUID as
                    // removed and takes it out of the shown set. The host is then told that the
                    // attachments changed.
                    OrderAttachmentViews.buildAttachmentView(getActivity(), mimeType, fileName, buttonWidth, localPath, driverFilesGrid, new OrderAttachmentViews.RemovalListener() {
                        @Override
                        public void onRemoved() {
                            removedAttachments.add(document.getUuid());
                            shownAttachments.remove(document.getUuid());
                            updateEmptyState();
                            callbacks.onAttachmentsChanged();
                        }
                    });
                }
            }
        }

        // Picked files restored from saved state get the same view and removal handling that
        // onFileAdded gives to new picks.
        for (final FilePicker.FileInfo info : newAttachments) {
            OrderAttachmentViews.buildAttachmentView(getActivity(), info.mimeType, info.originalName, buttonWidth, info.file.getAbsolutePath(), driverFilesGrid, new OrderAttachmentViews.RemovalListener() {
                @Override
                public void onRemoved() {
                    newAttachments.remove(info);
                    updateEmptyState();
                    callbacks.onAttachmentsChanged();
                }
            });
        }

        Button scanDocument = (Button) root.findViewById(R.id.task_in_detail_scan_document);
        scanDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before any picker is opened. A refusal is shown as a toast
                // and written to the audit log as an error.
                if (!canAddAttachment()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.task_driver_attachments_limit),
                            Toast.LENGTH_LONG
                    ).show();

                    String titleSuffix = "TaskScanDocument.error";
                    String message = "attachments limit reached";
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                    return;
                }

                // ensurePickerAvailable creates the shared picker on demand. It returns false
                // while an earlier pick is still pending, which is logged as "file picker is
                // busy".
                if (ensurePickerAvailable()) {
                    String titleSuffix = "TaskScanDocument";
                    String message = "Open file picker for document scan";
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                    // Scanning uses the camera with the scanner settings. The choose-file button
                    // below uses storage with the photo settings.
                    filePicker.pick(FilePicker.PickSource.CAMERA, OrderAttachmentViews.scannerSettings(driverConfig));
                } else {
                    Toast.makeText(getActivity(), "File choose error", Toast.LENGTH_LONG).show();

                    String titleSuffix = "TaskScanDocument.error";
                    String message = "file picker is busy";
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                }
            }
        });

        Button chooseFile = (Button) root.findViewById(R.id.task_in_detail_select_file);
        chooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!canAddAttachment()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.task_driver_attachments_limit),
                            Toast.LENGTH_LONG
                    ).show();

                    String titleSuffix = "TaskAttachFile.error";
                    String message = "attachments limit reached";
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                    return;
                }

                if (ensurePickerAvailable()) {
                    String titleSuffix = "TaskAttachFile";
                    String message = "Open file picker for attachment";
                    AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                    filePicker.pick(FilePicker.PickSource.STORAGE, OrderAttachmentViews.photoSettings(driverConfig));
                } else {
                    Toast.makeText(getActivity(), "File choose error", Toast.LENGTH_LONG).show();

                    String titleSuffix = "TaskAttachFile.error";
                    String message = "file picker is busy";
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, titleSuffix, message);
                }
            }
        });


        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Counts shown documents plus new files. The label is looked up in the activity's view
     * hierarchy rather than the fragment root, so the activity must be attached. It runs on resume
     * and after each removal.
     */
    private void updateEmptyState() {
        int attachmentsCount = shownAttachments.size() + newAttachments.size();
        View noAttachments = getActivity().findViewById(R.id.task_in_detail_no_driver_attachments);
        noAttachments.setVisibility(attachmentsCount > 0 ? View.GONE: View.VISIBLE);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The set is copied into an ArrayList because the Bundle stores string lists, not sets.
        ArrayList<String> removed = new ArrayList<>(this.removedAttachments);
        outState.putStringArrayList("removedDriverAttachments", removed);
        // Stored as a JSON string; onCreateView parses it back and ignores anything that is not a
        // JSON array.
        outState.putString("newDriverAttachments", FilePicker.FileInfo.toJsonArray(newAttachments).toJSONString());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof AttachmentsCallbacks))
            throw new IllegalArgumentException("Activity must implement attachments callbacks");

        callbacks = (AttachmentsCallbacks) context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only while a pick is pending, so results for other requests
        // never reach the picker.
        if (filePicker != null && filePicker.isPending())
            filePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFileAdded(final FilePicker.FileInfo info) {
        if (info != null) {
            newAttachments.add(info);
            callbacks.onAttachmentsChanged();

            String fileName = info.originalName;
            OrderAttachmentViews.buildAttachmentView(getActivity(), info.mimeType, fileName, 220, info.file.getAbsolutePath(), driverFilesGrid, new OrderAttachmentViews.RemovalListener() {
                @Override
                public void onRemoved() {
                    newAttachments.remove(info);
                    updateEmptyState();
                    callbacks.onAttachmentsChanged();
                }
            });
        }
        if (filePicker != null) {
            filePicker.attach((Activity) null, (FilePicker.Listener) null);
            filePicker = null;
        }
    }

    @Override
    public void onError(String message) {
        Toast.makeText(getActivity(), "file error " + message, Toast.LENGTH_LONG).show();
    }

    private boolean canAddAttachment() {
        // Strict less-than check. With a limit of 30, a total of 29 shown and new attachments
        // allows one more, and a total of 30 refuses. Removed documents no longer count.
        return shownAttachments.size() + newAttachments.size() < attachmentsLimit;
    }

    private boolean ensurePickerAvailable() {
        // The picker is built with the config's MIME types and maximum file size. It is reused for
        // as long as the static field keeps it.
        if (filePicker == null)
            filePicker = new FilePicker(getActivity(), this, driverConfig.getMimeTypes(), (long) driverConfig.getMaxFileSize());

        return !filePicker.isPending();
    }

    /**
     * Returns the live set rather than a copy, so the caller sees later edits.
     */
    public Set<String> getRemovedAttachments() {
        return removedAttachments;
    }

    public List<FilePicker.FileInfo> getNewAttachments() {
        return newAttachments;
    }

    /**
     * Implemented by the host activity. It is called after each add or removal, and from
     * onCreateView when the restored state contains edits.
     */
    public interface AttachmentsCallbacks {
        void onAttachmentsChanged();
    }

}
