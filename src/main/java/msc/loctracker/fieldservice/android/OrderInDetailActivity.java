package msc.loctracker.fieldservice.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.json.simple.JSONObject;

import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.OrderRoute;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.SyncSnapshot;
import msc.loctracker.fieldservice.android.form.CellActionListener;
import msc.loctracker.fieldservice.android.form.FormCell;
import msc.loctracker.fieldservice.android.form.FormCellFactory;
import msc.loctracker.fieldservice.android.form.OrderPointPanel;
import msc.loctracker.fieldservice.android.form.RecordListener;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.JsonConverter;
import msc.loctracker.fieldservice.android.utils.SygicIntents;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.orders.TripOrderSync;

/**
 * Shows the order of a PLANNED_WITH_ORDER task through OrderPointPanel. Opened with the task's
 * local id in "order_in_detail_task_id", an OrderPointPanel.ViewMode name in
 * "order_in_detail_mode" and an OrderAction name in "order_in_detail_action". In the edit modes the
 * save button writes the changed order and stop fields back to the order, stores the task with
 * them (images are moved out of the temporary folder and queued for upload), pushes the trip and
 * finishes with RESULT_OK. An order that does not match the orders template is shown disabled.
 */
public class OrderInDetailActivity extends BaseActivity implements RecordListener, CellActionListener {

    public enum OrderAction {
        VISIT;

        /**
         * Returns null rather than throwing when the name is null or matches no constant.
         */
        public static OrderAction parse(String value) {
            try {
                return OrderAction.valueOf(value);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static final int SIGNATURE_REQUEST = 3101;
    private static final int BARCODE_REQUEST = 3102;
    private static final int IMAGE_REQUEST = 3103;

    private RouteStop task;
    private OrderAction action;
    private OrderPointPanel panel;

    /**
     * Cell position and temporary image file of the capture or scan in progress. Both are kept in
     * the saved state, because the camera can outlive this activity instance.
     */
    private int pendingPosition = -1;
    private String pendingFile;

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_in_detail);
        setupToolbar();

        if (!TaskManager.getInstance().hasTrip()) {
            TaskManager.getInstance().refresh();
        }
        long taskId = getIntent().getLongExtra("order_in_detail_task_id", -1L);
        DetailedTripTask detailedTask = TaskManager.getInstance().getTaskById(taskId);
        task = detailedTask instanceof RouteStop ? (RouteStop) detailedTask : null;

        OrderPointPanel.ViewMode mode = OrderPointPanel.ViewMode.parse(getIntent().getStringExtra("order_in_detail_mode"));
        if (mode == null) {
            mode = OrderPointPanel.ViewMode.COMPACT_VIEW;
        }
        action = OrderAction.parse(getIntent().getStringExtra("order_in_detail_action"));

        Bundle values = null;
        if (savedInstanceState != null) {
            values = savedInstanceState.getBundle("order_in_detail_values");
            pendingPosition = savedInstanceState.getInt("order_in_detail_pending_position", -1);
            pendingFile = savedInstanceState.getString("order_in_detail_pending_file");
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.order_in_detail_container);
        SyncSnapshot template = ApplicationContextHandler.getInstance().getOrdersTemplate();
        if (task == null || template == null || !hasParams(task.getOrder())
                || !template.matchesOrder(task.getOrder(), true)) {
            AuditLogger.logWarnMessage(AuditLogger.EventCategory.TASK, "OrderInDetail.open",
                    "order not editable, task " + taskId + " found=" + (task != null) + " template=" + (template != null));
            container.addView(OrderPointPanel.createDisabledView(this));
            return;
        }

        if (task.getOrder().getNumber() != null) {
            setTitle(task.getOrder().getNumber());
        }

        OrderRoute order = task.getOrder();
        DeliveryStop stop = task.getStop();
        switch (mode) {
            case COMPACT_EDIT:
                panel = OrderPointPanel.createCompactEdit(order, stop, this, template, values, this, this);
                break;
            case COMPACT_VIEW_FULL:
                panel = OrderPointPanel.createCompactViewFull(order, stop, this, template, values, this, this);
                break;
            case COMPACT_EDIT_FULL:
                panel = OrderPointPanel.createCompactEditFull(order, stop, this, template, values, this, this);
                break;
            default:
                panel = OrderPointPanel.createCompactView(order, stop, this, template, values, this, this);
                break;
        }
        container.addView(panel.getView());

        if (panel.isEditMode()) {
            Button saveButton = (Button) findViewById(R.id.order_in_detail_save);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
    }

    /**
     * The template match and the panel read the attribute groups of the order and of every stop,
     * which are null when none were stored.
     */
    private static boolean hasParams(OrderRoute order) {
        if (order.getAttributes() == null || order.getStops() == null) {
            return false;
        }
        for (DeliveryStop stop : order.getStops()) {
            if (stop.getParams() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Required fields are checked first; with errors nothing is stored.
     */
    private void save() {
        List<String> errors = panel.getAllErrors();
        if (!errors.isEmpty()) {
            Toast.makeText(this, TextUtils.join("\n", errors), Toast.LENGTH_LONG).show();
            return;
        }

        panel.syncToOrder(null);
        TripOrderSync.updateTask(TaskManager.getInstance().getTrip(), task);

        Intent intent = new Intent();
        intent.putExtra("source", "order in detail save");
        intent.setAction("data.transport.push.updates.trip");
        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

        JSONObject details = new JSONObject();
        details.put("task", JsonConverter.taskToJson(task));
        details.put("action", action != null ? action.toString() : null);
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.TASK, "orderInDetailSave", details);

        Toast.makeText(this, getString(R.string.task_detail_saved), Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }

    // RecordListener: the two buttons beside each stop open it on the map and navigate to it.

    @Override
    public void onRecordOpened(DeliveryStop stop) {
        Double[] geo = stop.getCoordinates(true);
        openMapIntent(SygicIntents.showUri(geo[0], geo[1]), "No Intent available to handle show on map action");
    }

    @Override
    public void onRecordClosed(DeliveryStop stop) {
        Double[] geo = stop.getCoordinates(true);
        openMapIntent(SygicIntents.driveUri(geo[0], geo[1]), "No Intent available to handle navigation action");
    }

    private void openMapIntent(String uri, String noHandlerMessage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, noHandlerMessage, Toast.LENGTH_LONG).show();
        }
    }

    // CellActionListener: images and signatures are written to the temporary orders folder under
    // a "_tmp_" name, which TripOrderSync.saveOrderWithImages moves to the orders folder on save.

    @Override
    public void onImageAdded(FormCell cell) {
        File image = ImageUtils.newTmpOrderImageFile();
        if (image == null) {
            Toast.makeText(this, getString(R.string.app_error_no_storage), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) == null) {
            image.delete();
            Toast.makeText(this, getString(R.string.wizard_camera_error), Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
        pendingPosition = cell.getPosition();
        pendingFile = image.getAbsolutePath();
        startActivityForResult(intent, IMAGE_REQUEST);
    }

    @Override
    public void onSignatureAdded(FormCell cell) {
        File image = ImageUtils.newTmpOrderImageFile();
        if (image == null) {
            Toast.makeText(this, getString(R.string.app_error_no_storage), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SignatureActivity.class);
        intent.putExtra("signature_image_location", image.getAbsolutePath());
        pendingPosition = cell.getPosition();
        pendingFile = image.getAbsolutePath();
        startActivityForResult(intent, SIGNATURE_REQUEST);
    }

    @Override
    public void onBarcodeScanned(FormCell cell) {
        pendingPosition = cell.getPosition();
        pendingFile = null;
        startActivityForResult(new Intent(this, BarcodeScannerActivity.class), BARCODE_REQUEST);
    }

    @Override
    public void onImageViewed(FormCell cell) {
        showImage(cell);
    }

    @Override
    public void onSignatureViewed(FormCell cell) {
        showImage(cell);
    }

    /**
     * A value edited here names a file in the temporary orders folder; a stored one names a file in
     * the orders folder.
     */
    private void showImage(FormCell cell) {
        String edited = panel.getValues().getString("" + cell.getPosition());
        String stored = cell.getAttribute().getImageValue();
        String path = edited != null ? ImageUtils.tmpOrderPath(edited) : (stored != null ? ImageUtils.orderPath(stored) : null);
        if (path != null) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra("imageUri", path);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != IMAGE_REQUEST && requestCode != SIGNATURE_REQUEST && requestCode != BARCODE_REQUEST) {
            return;
        }
        FormCell cell = panel != null && pendingPosition >= 0 ? panel.getItemView(pendingPosition) : null;
        if (cell != null) {
            if (requestCode == BARCODE_REQUEST) {
                // BarcodeScannerActivity answers with result code 2
                String result = data != null ? data.getStringExtra("barcode_num") : null;
                String type = data != null ? data.getStringExtra("barcode_ty") : null;
                if (resultCode == 2 && result != null && type != null) {
                    panel.getValues().putString("" + cell.getPosition(), result);
                    panel.getValues().putString(cell.getPosition() + "_", type);
                    EditText field = (EditText) cell.getView().findViewWithTag("ed");
                    if (field != null) {
                        field.setText(result);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.order_barcode_error), Toast.LENGTH_LONG).show();
                }
            } else if (pendingFile != null) {
                // SignatureActivity answers with 4 when the signature was saved
                boolean captured = requestCode == IMAGE_REQUEST ? resultCode == RESULT_OK : resultCode == 4;
                File image = new File(pendingFile);
                if (captured) {
                    String thumb = ImageUtils.withThumbSuffix(image.getAbsolutePath());
                    ImageUtils.resizeAndSave(image.getAbsolutePath(), thumb, false, false);
                    panel.getValues().putString("" + cell.getPosition(), image.getName());
                    panel.getValues().putString(cell.getPosition() + "_full", thumb);
                    FormCellFactory.bindImage(thumb, cell.getView());
                } else {
                    image.delete();
                }
            }
        }
        pendingPosition = -1;
        pendingFile = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (panel != null) {
            outState.putBundle("order_in_detail_values", panel.getValues());
        }
        outState.putInt("order_in_detail_pending_position", pendingPosition);
        outState.putString("order_in_detail_pending_file", pendingFile);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved images were already copied to the orders folder; unsaved ones are dropped.
        if (isFinishing()) {
            ImageUtils.clearTmpOrders();
        }
    }
}
