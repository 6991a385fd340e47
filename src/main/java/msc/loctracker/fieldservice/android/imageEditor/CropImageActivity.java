/*
 * Runs a fixed chain of edit steps on the image named by the intent data: an optional crop, an
 * optional filter, then a save, with the result URI and final config returned to the caller. The
 * Done button runs the current step. A crop runs at once on the UI thread and moves to the next
 * step. A filter or save runs in a ProcessTask, whose outcome comes back as a local broadcast; the
 * receiver built in onCreate then moves stepIndex forward and starts the next step by itself when
 * that step is a processing step. Bitmaps and progress flags are kept in static fields, so an
 * instance recreated from saved state can pick up the image and current step and still receive the
 * result of a task started by an earlier instance.
 */
package msc.loctracker.fieldservice.android.imageEditor;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.encode.ImageProcessor;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

public class CropImageActivity extends LifecycleActivity {
    private static final String logTag = CropImageActivity.class.getName();
    /**
     * Static so it outlives recreation: ProcessTask sets it true before running and false when it
     * finishes or is cancelled, and onCreate reads it to decide whether a resumed instance shows
     * the wait dialog again.
     */
    private static boolean processing;
    /**
     * Written by saveBitmapToUri and read straight after it by processStep, on the same background
     * thread.
     */
    private static boolean saveFailed;
    /**
     * Image as it was before the most recent step; applyDelta feeds it back into the filter so a
     * new threshold is applied to the unfiltered image. Cleared after a save attempt.
     */
    private static Bitmap previousBitmap;
    /**
     * Latest output of the pipeline. It starts as the decoded source, is replaced by a crop or
     * filter result, and is what a recreated instance resumes from. The filter task writes it on
     * its worker thread before the broadcast that makes the receiver adopt it.
     */
    private static Bitmap resultBitmap;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reset to 0 each time a step is shown; cropBitmap maps the rectangle back through a rotation
     * only when this is nonzero.
     */
    private int rotation;
    private ProcessingConfig config;
    private Uri sourceUri;
    private Uri outputUri;
    private Uri backUri;
    private Bitmap currentBitmap;
    private int maxX;
    private int maxY;
    /**
     * Aspect values from the intent; when both are nonzero the crop overlay keeps that ratio,
     * otherwise the crop is free-form.
     */
    private int aspectX;
    private int aspectY;
    /**
     * Margins from the intent, -1 when absent; only positive left and top values change the
     * initial crop rectangle.
     */
    private Integer offTop;
    private Integer offBottom;
    private Integer offLeft;
    private Integer offRight;
    private int ratioMode = 1;
    private RotatedImage editState;
    private CropImageView cropView;
    private StepSlider stepSlider;
    private Button doneButton;
    private CropOverlay cropHighlight;
    private ProgressDialog progressDialog;
    private BroadcastReceiver resultReceiver;
    /**
     * Ordered CROP, FILTER, SAVE, filled by buildSteps. stepIndex indexes it, and an index outside
     * the list makes currentStep return null.
     */
    private List<EditStep> steps = new ArrayList<>();
    /**
     * Most recent background task; it is cancelled before another is started, so a stale result is
     * not broadcast.
     */
    private ProcessTask processTask = null;
    private int stepIndex = 0;

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    public void onCreate(Bundle icicle) {

        // Window features must be requested before any content view is set, which happens later in
        // setupViews.
        setupWindow();

        super.onCreate(icicle);

        if (!readIntent()) {
            Log.e(logTag, "Cannot start image crop activity, intent is not correct");
            finish();
            return;
        }

        // After recreation the bundle holds the step name and the config. The saved config
        // replaces the intent's config, so threshold changes made with the slider are kept.
        EditStep resumableStep = readResumableStep(icicle);
        if (resumableStep != null) {
            config = readConfig(icicle);
        }

        // Null when neither the intent extras nor the saved state supplied a config.
        if (config == null) {
            Log.e(logTag, "Unexpected, image config is null");
            finish();
            return;
        }

        setupViews();

        // Read once into a local, because the filter task may replace the static field from its
        // worker thread.
        Bitmap localCopy = resultBitmap;
        // Resumes only when both a saved step and a result image exist; otherwise the edit
        // restarts from the source file at the first step.
        if (resumableStep != null && localCopy != null) {
            resumeFromStep(resumableStep, localCopy, processing);
        } else {
            cancelProcessing();
            loadSourceBitmap();
        }

        // Acts only on a successful result that carries a step index; on failure it just hides the
        // dialog and leaves the step unchanged. Example with steps [CROP, FILTER, SAVE]: a filter
        // result carrying index 1 makes the filtered image current and moves to index 2 (SAVE).
        // That step is shown, and it runs at once unless the black-and-white controls are visible.
        // After SAVE the next index is past the end, so nothing more runs.
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();
                boolean success = intent.getBooleanExtra("success", false);
                int stepIndex = intent.getIntExtra("stepIndex", -1);
                if (stepIndex > -1 && success) {
                    CropImageActivity.this.stepIndex = stepIndex;
                    // Keep the pre-step image so the slider can redo the filter from it.
                    previousBitmap = currentBitmap;
                    currentBitmap = resultBitmap;

                    if (currentStep() == EditStep.SAVE) {
                        returnResult(outputUri, config);
                        finish();
                    }

                    int nextStepIndex = CropImageActivity.this.stepIndex + 1;
                    if (nextStepIndex < steps.size()) {
                        CropImageActivity.this.stepIndex = nextStepIndex;
                        showCurrentStep();

                        if (isProcessingStep(currentStep(), config)) {
                            runCurrentStep();
                        }
                    }
                }
            }
        };

        // Results are received from creation until destroy. The broadcast goes through the
        // application-wide LocalBroadcastManager, so a recreated instance gets results from a task
        // that an earlier instance started.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(resultReceiver, new IntentFilter("IMAGE_EDIT_ASYNCH_PROCESS_RESULT_BROADCAST"));

        // A null image means decoding failed or the resumed image was missing. The static bitmaps
        // are cleared so a later instance does not resume from them.
        if (currentBitmap == null) {
            previousBitmap = null;
            resultBitmap = null;
            finish();
        } else {
            showCurrentStep();
        }
    }

    /**
     * Returns null when there is no bundle or no stored name (valueOf throws on null), or when the
     * name is not a known EditStep.
     */
    private EditStep readResumableStep(Bundle savedInstanceState) {
        try {
            if (savedInstanceState != null) {
                return EditStep.valueOf(savedInstanceState.getString("resumableStep"));
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when there is no bundle or the stored value cannot be cast, so onCreate falls
     * back to the intent's config.
     */
    private ProcessingConfig readConfig(Bundle savedInstanceState) {
        try {
            if (savedInstanceState != null) {
                return (ProcessingConfig) savedInstanceState.getParcelable("config");
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores null when stepIndex is out of range; readResumableStep then gives null and the
        // next instance starts over.
        outState.putString("resumableStep",
                currentStep() != null ? currentStep().toString() : null);
        outState.putParcelable("config", config);
    }

    @TargetApi(19)
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The translucent-status flag exists only from API 19 on.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setupViews() {
        setContentView(R.layout.crop__activity_crop);
        cropView = (CropImageView) findViewById(R.id.crop_image);
        // Lets the view reach this activity.
        cropView.host = CropImageActivity.this;
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the static result keeps a recreated instance from resuming a cancelled
                // edit.
                setResult(RESULT_CANCELED);
                resultBitmap = null;
                finish();
            }
        });

        doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        // Every slider callback leads to applyDelta. Only onSliderChanged passes its own user
        // flag; a move or a release always counts as interactive.
        stepSlider = new StepSlider(this, config.thresholdingUIEnabled) {
            @Override
            public void onSliderChanged(boolean fromUser, int progress) {
                if (fromUser) {
                    applyDelta(progress, fromUser);
                } else {
                    applyDelta(progress, fromUser);
                }
            }

            @Override
            public void onSliderMoved(int progress) {
                applyDelta(progress, true);
            }

            @Override
            public void onSliderReleased(int progress) {
                applyDelta(progress, true);
            }
        };
        stepSlider.setDelta(config.thresholdAdd);
        // A nonpositive step size leaves the slider's own step in place.
        if (config.toBlackAndWhiteControlsThresholdStepSize > 0) {
            stepSlider.setStep(config.toBlackAndWhiteControlsThresholdStepSize);
        }
        ((RelativeLayout) findViewById(R.id.crop_image_main_layout)).addView(stepSlider);
        // Hidden until updateStepSliderVisibility shows it for the save step.
        stepSlider.setVisibility(View.GONE);
    }

    private void applyDelta(int delta, boolean interactive) {
        int filterIndex = indexOfStep(EditStep.FILTER);
        // Reruns only when FILTER exists and a pre-filter image exists.
        // The filter is redone from that image with the new threshold, not stacked on the filtered
        // result.
        if (previousBitmap != null && filterIndex >= 0) {
            // Example with steps [CROP, FILTER, SAVE]: on the save step, moving the slider makes
            // the cropped image current again, moves back to index 1, stores the new threshold and
            // starts the filter. Its broadcast then moves to SAVE again.
            currentBitmap = previousBitmap;
            stepIndex = filterIndex;
            config.thresholdAdd = delta;
            // saveBitmapToUri later reads this flag to choose between grayscale PNG and JPEG when
            // the controls are visible.
            config.thresholdingUIEnabled = interactive;
            runCurrentStep();
        }
    }

    /**
     * The list is rebuilt from the restored config. If the saved step is not in it, the edit
     * resumes at index 0. The wait dialog is shown again when a task is still running, because its
     * broadcast will reach this instance's receiver.
     */
    private void resumeFromStep(EditStep step, Bitmap savedBitmap, boolean inProcessing) {
        buildSteps();
        currentBitmap = savedBitmap;
        stepIndex = 0;
        int index = 0;
        for (EditStep s : steps) {
            if (s == step) {
                stepIndex = index;
                break;
            }
            index++;
        }

        if (inProcessing) {
            showProgress(getString(R.string.crop__wait));
        }
    }

    /**
     * Returns false only when the intent has no data URI. Missing extras leave config null, and
     * onCreate rejects that.
     */
    private boolean readIntent() {

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            aspectX = extras.getInt("aspect_x");
            aspectY = extras.getInt("aspect_y");
            maxX = extras.getInt("max_x");
            maxY = extras.getInt("max_y");
            outputUri = extras.getParcelable("output");

            config = extras.getParcelable("config");
            backUri = extras.getParcelable("bck_uri");
            // The -1 default marks a margin as unset; CropRectUpdater only uses values above zero.
            offTop = extras.getInt("offTop", -1);
            offBottom = extras.getInt("offBottom", -1);
            offLeft = extras.getInt("offLeft", -1);
            offRight = extras.getInt("offRight", -1);
        }

        sourceUri = intent.getData();

        if (sourceUri == null) {
            Log.w(logTag, "Image source not found! ");
            return false;
        }

        return true;
    }

    private void buildSteps() {
        // SAVE is always appended, so the list ends with SAVE and holds one to three steps.
        steps = new ArrayList<>();
        if (config.crop) {
            steps.add(EditStep.CROP);
        }
        if (config.needsProcessing()) {
            steps.add(EditStep.FILTER);
        }
        steps.add(EditStep.SAVE);

        if (steps.isEmpty()) {
            Log.w(logTag, "Image image process steps list size is 0! ");
        }
    }

    /**
     * Returns -1 when the step is not in the list, which applyDelta treats as no filter step.
     */
    private int indexOfStep(EditStep step) {
        int index = 0;
        for (EditStep s : steps) {
            if (s == step) {
                return index;
            }
            index++;
        }
        return -1;
    }

    private void loadSourceBitmap() {
        if (sourceUri == null) {
            finish();
        } else {
            previousBitmap = null;
            // Decodes from the URI's path.
            currentBitmap = ImageUtils.decodeRgb565(sourceUri.getPath());
            // Publishing the source at once lets a recreation before any step resume with the
            // original image.
            resultBitmap = currentBitmap;
            stepIndex = 0;
            buildSteps();
        }
    }

    private void showCurrentStep() {
        EditStep current = currentStep();
        if (current != null) {
            Bitmap bitmap = currentBitmap;
            // The view gets its own immutable copy, separate from the bitmap the pipeline passes
            // on and replaces.
            bitmap = bitmap.copy(bitmap.getConfig(), false);
            cropView.clear();
            switch (current) {
                // Only the crop step locks zoom and builds a crop overlay through centerCropView.
                // The other steps allow zoom and clear any overlay.
                case CROP:
                    rotation = 0;
                    editState = new RotatedImage(bitmap, rotation);
                    cropView.setImage(editState, true);
                    cropView.setZoomingEnabled(false);
                    cropView.fitImage();
                    centerCropView();
                    break;
                case FILTER:
                    rotation = 0;
                    editState = new RotatedImage(bitmap, rotation);
                    cropView.setImage(editState, true);
                    cropView.setZoomingEnabled(true);
                    cropView.fitImage();
                    cropView.overlays.clear();
                    break;
                case SAVE:
                    rotation = 0;
                    editState = new RotatedImage(bitmap, rotation);
                    cropView.setImage(editState, true);
                    cropView.setZoomingEnabled(true);
                    cropView.fitImage();
                    cropView.overlays.clear();
                    break;
            }
            updateStepSliderVisibility(current);
            updateDoneLabel();
        }
    }

    private void updateStepSliderVisibility(EditStep current) {
        // Steps are only CROP, FILTER or SAVE, so the slider can appear only on the save step, and
        // only when the config makes the controls visible.
        boolean showSlider = current != EditStep.CROP && current != EditStep.FILTER;
        showSlider = config.toBlackAndWhiteControlsVisible && showSlider;
        if (showSlider) {
            stepSlider.setVisibility(View.VISIBLE);
        } else {
            stepSlider.setVisibility(View.GONE);
        }
    }

    private void updateDoneLabel() {
        EditStep current = currentStep();
        // The save label is the default, so SAVE and a null step both show it.
        String label = getString(R.string.crop__cmd_save);
        if (current != null) {
            switch (current) {
                case CROP:
                    label = getString(R.string.crop__cmd_crop);
                    break;
                case FILTER:
                    label = getString(R.string.crop__cmd_filter);
                    break;
            }
        }
        doneButton.setText(label);
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered for the whole lifetime of the instance, so it is removed
        // here.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(resultReceiver);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * True for the steps that start as soon as the previous step ends. SAVE waits for Done while
     * the black-and-white controls are visible, so the threshold can be set first.
     */
    public static boolean isProcessingStep(EditStep step, ProcessingConfig config) {
        return step == EditStep.FILTER || (step == EditStep.SAVE
                && !config.toBlackAndWhiteControlsVisible);
    }

    private void runCurrentStep() {
        EditStep current = currentStep();
        if (current == null) {
            Log.e(logTag, "current step cannot be null");
            return;
        }
        switch (current) {
            // A crop finishes synchronously, so the step advances here without a broadcast and may
            // chain straight into the filter or the save.
            case CROP:
                applyCrop();
                stepIndex++;
                showCurrentStep();
                if (isProcessingStep(currentStep(), config)) {
                    runCurrentStep();
                }
                break;
            case FILTER:
                showProgress(getString(R.string.crop__wait));
                cancelProcessing();
                // The task gets a mutable copy of the image, and the step index it will send back
                // in its broadcast.
                processTask =
                        new ProcessTask(currentStep(), stepIndex, currentBitmap.copy(currentBitmap
                                .getConfig(), true), outputUri, config);
                processTask.execute(new Void[0]);
                break;
            case SAVE:
                showProgress(getString(R.string.crop__wait));
                cancelProcessing();
                processTask =
                        new ProcessTask(currentStep(), stepIndex, currentBitmap.copy(currentBitmap
                                .getConfig(), true), outputUri, config);
                processTask.execute(new Void[0]);
                break;
        }
    }

    /**
     * Null when stepIndex is outside the list, including after a list rebuild.
     */
    private EditStep currentStep() {
        if (stepIndex >= steps.size() || stepIndex < 0) {
            return null;
        } else {
            return steps.get(stepIndex);
        }
    }

    private void applyCrop() {
        // cropHighlight is the overlay picked up by CropRectUpdater.scheduleRefresh.
        Rect cropRect = cropHighlight.cropRectFor(ratioMode);

        int width = cropRect.width();
        int height = cropRect.height();

        Bitmap croppedImage;
        try {
            // The rectangle's own size is passed as the target, so cropBitmap normally returns an
            // unscaled cut.
            croppedImage = cropBitmap(currentBitmap, cropRect, width, height);
        } catch (IllegalArgumentException ex) {
            Log.e(logTag, "error while executing crop", ex);
            setErrorResult(ex);
            resultBitmap = null;
            finish();
            return;
        }

        if (croppedImage != null) {
            previousBitmap = currentBitmap;
            currentBitmap = croppedImage;
            resultBitmap = croppedImage;
            // A copy of the crop is also written as JPEG to the optional backup URI.
            if (backUri != null && backUri.getPath() != null) {
                ImageProcessor.saveAsJpeg(croppedImage.copy(croppedImage.getConfig(), true), backUri.getPath());
            }
        }
    }

    private void centerCropView() {
        if (isFinishing()) {
            return;
        }
        cropView.setZoomingEnabled(false);
        // The latch holds the runnable until fitImage has run on the UI thread, so the crop
        // overlay is computed against the fitted view.
        EditorUtils.runWithProgress(CropImageActivity.this, null,
                getResources().getString(R.string.crop__wait), new Runnable() {
                    @Override
                    public void run() {
                        final CountDownLatch latch = new CountDownLatch(1);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cropView.getScale() == 1) {
                                    cropView.fitImage();
                                }
                                latch.countDown();
                            }
                        });

                        try {
                            latch.await();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }

                        new CropRectUpdater().scheduleRefresh();
                    }
                }, handler);
    }

    private void onDoneClicked() {
        runCurrentStep();
    }

    /**
     * Cuts the given rectangle out of the source image and scales it down to the target size.
     *
     * @param source   image to crop
     * @param cropRect rectangle of the source image to keep
     * @return cropped image, or null on failure.
     */
    private Bitmap cropBitmap(Bitmap source, Rect cropRect, int targetWidth, int targetHeight) {
        // Resets the view before the image is cut.
        resetCropView();

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();

        Bitmap cropped;

        // Map the crop rectangle back into the unrotated source image
        if (rotation != 0) {
            Matrix mat = new Matrix();
            mat.setRotate(-rotation);
            RectF rectF = new RectF();
            mat.mapRect(rectF, new RectF(cropRect));
            // After rotating back, a negative edge means the rectangle lies on the far side of the
            // origin; it is shifted by the source size to land inside the image again.
            rectF.offset(rectF.left < 0 ? srcWidth : 0, rectF.top < 0 ? srcHeight : 0);

            cropRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right,
                    (int) rectF.bottom);

            targetHeight = targetWidth;
        }

        // Clamps the rectangle to the source bounds. Example: a rect (-5, 10, 1030, 700) on a
        // 1024x768 image becomes (0, 10, 1024, 700).
        if (cropRect.left < 0) {
            cropRect.left = 0;
        }
        if (cropRect.top < 0) {
            cropRect.top = 0;
        }
        if (cropRect.right > source.getWidth()) {
            cropRect.right = source.getWidth();
        }
        if (cropRect.bottom > source.getHeight()) {
            cropRect.bottom = source.getHeight();
        }
        if (cropRect.right < 0) {
            cropRect.right = 0;
        }
        if (cropRect.bottom < 0) {
            cropRect.bottom = 0;
        }

        try {
            cropped = Bitmap
                    .createBitmap(source, cropRect.left, cropRect.top, cropRect.width(),
                            cropRect.height());
            // Scales down only when the cut is larger than the target in either direction.
            // Example: a 1000x800 cut with a 500x400 target is scaled by 0.5 on both axes.
            if (cropped != null && (cropRect.width() > targetWidth
                    || cropRect.height() > targetHeight)) {
                Matrix matrix = new Matrix();
                matrix.postScale(targetWidth / (float) cropRect.width(),
                        targetHeight / (float) cropRect.height());
                cropped = Bitmap.createBitmap(cropped, 0, 0,
                        cropped.getWidth(), cropped.getHeight(), matrix, true);
            }

        } catch (IllegalArgumentException ex) {
            // Rethrow with some extra information
            throw new IllegalArgumentException("Rectangle " + cropRect + " is outside of the image ("
                    + srcWidth + "," + srcHeight + "," + rotation + ")", ex);
        }

        return cropped;
    }

    private void resetCropView() {
        cropView.reset();
    }

    /**
     * Static because it runs on the task's worker thread. The default JPEG quality of 95 is
     * replaced by any positive configured value. When the controls are visible, the user's choice
     * decides between grayscale PNG and JPEG; otherwise the config decides. The real dimensions
     * are written into the config object that is later returned as finalConfig. The static bitmaps
     * are cleared even when the save fails or is skipped.
     */
    private static void saveBitmapToUri(Bitmap bitmap, ProcessingConfig config, Uri destination) {
        saveFailed = false;
        if (destination != null) {
            OutputStream outputStream = null;
            try {
                if (bitmap != null) {
                    outputStream = ApplicationContextHandler.getInstance()
                            .getContentResolver().openOutputStream(destination);
                    if (outputStream != null) {
                        int jpegQuality = 95;
                        if (config != null && config.jpegQuality > 0) {
                            jpegQuality = config.jpegQuality;
                        }
                        boolean toBlackAndWhite = config.toBlackAndWhite;
                        if (config.toBlackAndWhiteControlsVisible) {
                            toBlackAndWhite = config.thresholdingUIEnabled;
                        }
                        config.realImageWidth = bitmap.getWidth();
                        config.realImageHeight = bitmap.getHeight();
                        if (toBlackAndWhite) {
                            ImageProcessor
                                    .savePngAsGrayscale(bitmap, destination.getPath(), true);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
                        }
                        File file = new File(destination.getPath());
                        Log.i(logTag, "Image file size after image edit: " + file.length());
                    }
                }
            } catch (IOException ex) {
                // Only an IOException marks the save as failed; a null stream or bitmap writes
                // nothing yet counts as success.
                CropLog.logError("Cannot open file: " + destination, ex);
                saveFailed = true;
            } finally {
                EditorUtils.closeQuietly(outputStream);
            }
        }
        previousBitmap = null;
        resultBitmap = null;
    }

    private void returnResult(Uri outputPath, ProcessingConfig finalConfig) {
        Intent intent = new Intent();
        intent.putExtra("output", outputPath);
        intent.putExtra("finalConfig", finalConfig);
        setResult(RESULT_OK, intent);
    }

    private void setErrorResult(Throwable ex) {
        // The error result uses code 404 with the exception as an extra.
        setResult(404, new Intent().putExtra("error", ex));
    }

    public void showProgress(String message) {
        // Closes any earlier dialog first, so a step never leaves two dialogs on screen.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void cancelProcessing() {
        if (processTask != null) {
            // Cancelling with interruption makes publishResult skip the broadcast.
            processTask.cancel(true);
        }
    }

    enum EditStep {
        CROP,
        FILTER,
        SAVE;
    }

    /**
     * Filters or saves off the UI thread. The outcome is sent back as a local broadcast on the
     * application context, not through a reference to the activity, so it still arrives after the
     * activity is recreated.
     */
    public class ProcessTask extends AsyncTask {

        private String tag = ProcessTask.class.getName();
        private EditStep step;
        private Bitmap source;
        private Uri output;
        private ProcessingConfig config;
        private int stepIndex;
        private Bitmap result;

        @Override
        protected Object doInBackground(Object[] params) {
            return processStep((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            publishResult((Boolean) o);
        }

        public ProcessTask(EditStep step, int stepIndex, Bitmap source, Uri output,
                ProcessingConfig config) {
            this.step = step;
            this.source = source;
            this.output = output;
            this.config = config;
            this.stepIndex = stepIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            processing = true;

        }

        protected Boolean processStep(Void... v) {
            switch (step) {
                case SAVE:
                    saveBitmapToUri(source, config, output);
                    if (saveFailed) {
                        return false;
                    }
                    break;
                case FILTER:
                    // The result goes through the static field because the receiver reads
                    // resultBitmap when the broadcast arrives.
                    result = ImageProcessor.process(config, source);
                    resultBitmap = result;
                    break;
            }
            // Apart from a failed save, the task reports success. Failures inside filtering are
            // not reflected in this value.
            return true;
        }

        /**
         * Runs on the UI thread. A cancelled task sends nothing, but the processing flag is
         * cleared either way.
         */
        protected void publishResult(Boolean aBoolean) {
            if (!isCancelled()) {
                Intent intent = new Intent();
                intent.putExtra("stepIndex", stepIndex);
                intent.putExtra("success", aBoolean);
                intent.setAction("IMAGE_EDIT_ASYNCH_PROCESS_RESULT_BROADCAST");
                LocalBroadcastManager.getInstance(ApplicationContextHandler
                        .getInstance())
                        .sendBroadcast(intent);
            }
            processing = false;
        }

        @Override
        protected void onCancelled() {
            processing = false;
        }
    }

    private class CropRectUpdater {
        /**
         * Builds the initial crop overlay: a centered rectangle of 80% of each side, or one set by
         * positive left and top margins, then fitted to the aspect ratio. Example for 1000x800
         * with no margins: 800x640 at (100, 80). With aspect 1:1 the landscape case sets the width
         * to 640, placing it at (180, 80).
         */
        private void applyCropRect() {

            if (editState == null) {
                return;
            }

            final CropOverlay cropOverlay = new CropOverlay(cropView);
            final RectF proposed;

            int bitmapRotatedWidth = editState.getRotatedWidth();
            int bitmapRotatedHeight = editState.getRotatedHeight();

            final Rect bitmapRect =
                    new Rect(0, 0, bitmapRotatedWidth, bitmapRotatedHeight);

            int proposedWidth = bitmapRotatedWidth * 4 / 5;
            int proposedHeight = bitmapRotatedHeight * 4 / 5;

            // Ratios from view pixels to bitmap pixels, used to bring the view-space margins into
            // bitmap units.
            final float xRatioUnrotatedToRotated =
                    (float) bitmapRotatedWidth / cropView.getWidth();
            final float yRatioUnrotatedToRotated =
                    (float) bitmapRotatedHeight / cropView.getHeight();

            int offLeft = (int) (cropOverlay.toViewSpace(msc.loctracker.fieldservice.android.
                    imageEditor.CropImageActivity.this.offLeft + 4.0F) * xRatioUnrotatedToRotated);
            int offTop = (int) (cropOverlay.toViewSpace(msc.loctracker.fieldservice.android.
                    imageEditor.CropImageActivity.this.offTop + 1.0F) * yRatioUnrotatedToRotated);

            // A positive margin gives the same margin on both sides, so the size shrinks by twice
            // the converted value.
            if (msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offLeft
                    > 0) {
                proposedWidth = bitmapRotatedWidth - offLeft * 2;
            }

            if (msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offTop
                    > 0) {
                proposedHeight = bitmapRotatedHeight - offTop * 2;
            }

            if (aspectX != 0 && aspectY != 0) {
                // The longer side is derived from the shorter one to keep the requested ratio.
                if (bitmapRotatedWidth > bitmapRotatedHeight) {
                    proposedWidth = aspectX * proposedHeight / aspectY;
                } else {
                    proposedHeight = aspectY * proposedWidth / aspectX;
                }
            }

            int x1 = (bitmapRotatedWidth - proposedWidth) / 2;
            int y1 = (bitmapRotatedHeight - proposedHeight) / 2;

            if (msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offTop
                    > 0) {
                y1 = (int) offTop;
            }
            if (msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offLeft
                    > 0) {
                x1 = (int) offLeft;
            }
            int offRight = msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offRight;
            int offBottom = msc.loctracker.fieldservice.android.imageEditor.CropImageActivity.this.offBottom;

            proposed = new RectF(
                    x1, y1,
                    x1 + proposedWidth, y1 + proposedHeight
            );

            // The last argument locks the overlay to the aspect ratio when both aspect values are
            // set.
            cropOverlay.setGeometry(
                    cropView.getUnrotatedMatrix(), bitmapRect, proposed,
                    aspectX != 0 && aspectY != 0
            );

            cropView.addOverlay(cropOverlay);
        }

        public void scheduleRefresh() {

            /* This will definitely invalidate the view */
            handler.post(new Runnable() {
                @Override
                public void run() {
                    applyCropRect();
                    cropView.invalidate();
                    // cropHighlight is only assigned when exactly one overlay exists; applyCrop
                    // reads it when Done is pressed on the crop step.
                    if (cropView.overlays.size() == 1) {
                        cropHighlight = cropView.overlays
                                .get(0);
                        cropHighlight.setSelected(true);
                    }
                }
            });
        }
    }
}
