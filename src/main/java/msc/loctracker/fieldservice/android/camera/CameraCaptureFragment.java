/*
 * Runs a camera2 preview on a TextureView, captures one JPEG into filePath when the shutter is
 * pressed, and reports the outcome to CameraActivity through finishCapture. onResume starts a
 * background thread and opens the camera; setUpCameraOutputs picks the camera, the JPEG and
 * preview sizes and the ImageReader. The opened device leads to createPreviewSession, which starts
 * a repeating preview whose results go to captureCallback. takePicture moves state to
 * STATE_WAITING_LOCK and triggers focus; captureCallback then calls captureStill, and the
 * ImageReader listener writes the file on the background thread and posts the result back. onPause
 * closes the camera before stopping that thread.
 */
package msc.loctracker.fieldservice.android.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * Camera preview and shutter of {@link CameraActivity}. In scanner mode a 210x297 document frame is
 * drawn over the preview; its margins, in dp, are kept in cropOffsetX and cropOffsetY so the
 * image editor can propose the same rectangle for the crop.
 */
public class CameraCaptureFragment extends Fragment {
    private static final String TAG = CameraCaptureFragment.class.getName();

    /**
     * Left and right margin of the document frame, in dp of the preview.
     */
    public static int cropOffsetX;
    /**
     * Top and bottom margin of the document frame, in dp of the preview.
     */
    public static int cropOffsetY;

    /**
     * The shutter is accepted only in STATE_PREVIEW. captureCallback acts only in
     * STATE_WAITING_LOCK. STATE_PICTURE_TAKEN blocks both until closeCamera resets the state.
     */
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_PICTURE_TAKEN = 2;
    // Frames to wait for the focus to lock before the picture is taken anyway.
    private static final int MAX_LOCK_FRAMES = 30;

    /**
     * Read back from the arguments in onCreate. setUpCameraOutputs, chooseJpegSize and
     * applyControls dereference config without a null check, so the fragment relies on
     * CameraActivity refusing to start without it.
     */
    private String filePath;
    private ProcessingConfig config;

    private TextureView textureView;
    private View frameView;
    private View captureButton;

    /**
     * Set by setUpCameraOutputs before openCamera runs. afModes and aeModes stay null when the
     * camera does not report those characteristics, which contains treats as "not supported".
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private Size previewSize;
    private int sensorOrientation;
    private int[] afModes;
    private int[] aeModes;

    /**
     * Serves only the ImageReader listener, so the JPEG is written off the main thread. It exists
     * between onResume and onPause.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Device, session and capture callbacks are all delivered here, so state, captureSession and
     * cameraDevice are touched only on the main thread, apart from the image listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private int state = STATE_PREVIEW;
    /**
     * Counts capture results received since the focus trigger. captureCallback compares it with
     * MAX_LOCK_FRAMES.
     */
    private int lockFrames;

    /**
     * The arguments bundle is restored with the fragment after recreation, which is why
     * CameraActivity adds the fragment only on a fresh start and onCreate reads the values back
     * from it.
     */
    public static CameraCaptureFragment newInstance(String filePath, ProcessingConfig config) {
        CameraCaptureFragment fragment = new CameraCaptureFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        args.putParcelable("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getArguments().getString("filePath");
        config = getArguments().getParcelable("config");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // frameView is sized and made visible only by showDocumentFrame, in scanner mode.
        View view = inflater.inflate(R.layout.fragment_camera_capture, container, false);
        textureView = (TextureView) view.findViewById(R.id.camera_preview);
        frameView = view.findViewById(R.id.camera_frame);
        captureButton = view.findViewById(R.id.camera_capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The thread must start first, because setUpCameraOutputs hands backgroundHandler to the
        // ImageReader.
        startBackgroundThread();
        // A texture that is already available, as after returning from pause, will not fire
        // onSurfaceTextureAvailable again, so the camera is opened directly.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera and its ImageReader are closed before the looper that delivers image
        // callbacks is quit.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When granted, the camera opens in the onResume that follows the permission dialog.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // An empty grantResults, as when the request is interrupted, is handled like a denial
            // and ends the activity with RESULT_CANCELED.
            Log.w(TAG, "Camera permission denied");
            finishCapture(false);
        }
    }

    /**
     * Opens the camera once the texture exists and re-applies the preview transform when the
     * texture size changes.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private void openCamera(int width, int height) {
        // Skips opening once the activity is detached or finishing, for example after
        // finishCapture.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code is not checked in onRequestPermissionsResult. A grant is picked up
            // when the fragment resumes after the dialog.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            setUpCameraOutputs(manager, width, height);
            // Uses the layout sizes just set by setUpCameraOutputs, because the view has not yet
            // been laid out at them.
            configureTransform(textureView.getLayoutParams().width, textureView.getLayoutParams().height);
            manager.openCamera(cameraId, stateCallback, mainHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot open camera", e);
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.CAMERA, "openCamera", String.valueOf(e));
            finishCapture(false);
        }
    }

    /**
     * Picks the back camera, the JPEG size (the largest, or the largest nearest to the configured
     * aspect ratio) and a preview size of the same shape, then sizes the preview and the document
     * frame to fit the screen.
     */
    private void setUpCameraOutputs(CameraManager manager, int width, int height) throws CameraAccessException {
        // Falls back to the first listed camera when none is back-facing.
        String[] ids = manager.getCameraIdList();
        cameraId = ids[0];
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                cameraId = id;
                break;
            }
        }
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation != null ? orientation : 0;
        afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

        Size jpegSize = chooseJpegSize(map.getOutputSizes(ImageFormat.JPEG));
        // Holds at most two images. The listener runs on backgroundHandler.
        imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

        // Chosen after the JPEG size so that the preview can match its shape.
        previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), jpegSize);

        // The sensor's long side runs along the screen's long side, so in portrait the preview
        // is shown with its sides swapped.
        float contentWidth = previewSize.getWidth();
        float contentHeight = previewSize.getHeight();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentWidth = previewSize.getHeight();
            contentHeight = previewSize.getWidth();
        }
        // Fits the preview inside the given area. For example, a 1440x1080 preview on a 1080x1920
        // portrait area becomes 1080x1440 content, scale min(1, 1.333) = 1, and a 1080x1440 view
        // centred in the container.
        float scale = Math.min(width / contentWidth, height / contentHeight);
        int viewWidth = Math.round(contentWidth * scale);
        int viewHeight = Math.round(contentHeight * scale);
        textureView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight, Gravity.CENTER));

        if (config.scanner) {
            showDocumentFrame(viewWidth, viewHeight);
        }
    }

    /**
     * When cameraControlAspectRatio is positive, a size replaces the best so far if its shape is
     * closer by more than 0.01, or equally close within 0.01 and larger. With a target of 1.333,
     * 4000x3000 (1.333) beats 4000x2250 (1.778). Otherwise the largest area wins.
     */
    private Size chooseJpegSize(Size[] sizes) {
        Size best = null;
        for (Size size : sizes) {
            if (best == null) {
                best = size;
                continue;
            }
            long area = (long) size.getWidth() * size.getHeight();
            long bestArea = (long) best.getWidth() * best.getHeight();
            // aspect() is always long side over short side, so the configured ratio is compared in
            // that form.
            if (config.cameraControlAspectRatio > 0) {
                double diff = Math.abs(aspect(size) - config.cameraControlAspectRatio);
                double bestDiff = Math.abs(aspect(best) - config.cameraControlAspectRatio);
                if (diff < bestDiff - 0.01 || (Math.abs(diff - bestDiff) <= 0.01 && area > bestArea)) {
                    best = size;
                }
            } else if (area > bestArea) {
                best = size;
            }
        }
        return best;
    }

    /**
     * The largest size up to 1920x1080 with the JPEG's shape, else the largest up to that.
     */
    private Size choosePreviewSize(Size[] sizes, Size jpegSize) {
        Size sameShape = null;
        Size any = null;
        for (Size size : sizes) {
            // The cap applies to width and height as listed, so a 1080x1920 entry would be
            // skipped.
            if (size.getWidth() > 1920 || size.getHeight() > 1080) {
                continue;
            }
            long area = (long) size.getWidth() * size.getHeight();
            if (any == null || area > (long) any.getWidth() * any.getHeight()) {
                any = size;
            }
            // With a 4000x3000 JPEG (1.333), 1440x1080 matches within 0.01 but 1920x1080 (1.778)
            // does not.
            if (Math.abs(aspect(size) - aspect(jpegSize)) <= 0.01
                    && (sameShape == null || area > (long) sameShape.getWidth() * sameShape.getHeight())) {
                sameShape = size;
            }
        }
        if (sameShape != null) {
            return sameShape;
        }
        // When every size exceeds the cap, the first listed size is used.
        return any != null ? any : sizes[0];
    }

    /**
     * Long side over short side.
     */
    private static double aspect(Size size) {
        // 1920x1080 and 1080x1920 both give 1.777..., so the orientation of a size never matters.
        return (double) Math.max(size.getWidth(), size.getHeight()) / Math.min(size.getWidth(), size.getHeight());
    }

    /**
     * Draws the largest 210x297 frame that fits the preview with a 16 dp margin, and records its
     * margins for the editor.
     */
    private void showDocumentFrame(int viewWidth, int viewHeight) {
        // With density 2 and a 1080x1440 view, margin = 32 and frameWidth = min(1016, 1376 * 210 /
        // 297 = 972.9). frameHeight = 1376, giving cropOffsetX = round(107.1 / 2 / 2) = 27 and
        // cropOffsetY = round(64 / 2 / 2) = 16.
        float density = getResources().getDisplayMetrics().density;
        float margin = 16 * density;
        float frameWidth = Math.min(viewWidth - 2 * margin, (viewHeight - 2 * margin) * 210f / 297f);
        float frameHeight = frameWidth * 297f / 210f;

        // The static offsets are written only here, so outside scanner mode they keep the values
        // from the last scanner session.
        cropOffsetX = Math.round((viewWidth - frameWidth) / 2 / density);
        cropOffsetY = Math.round((viewHeight - frameHeight) / 2 / density);

        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(Math.round(2 * density), Color.WHITE);
        frameView.setBackground(border);
        frameView.setLayoutParams(new FrameLayout.LayoutParams(Math.round(frameWidth), Math.round(frameHeight), Gravity.CENTER));
        frameView.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the preview buffer to the screen's rotation when the screen is not in its natural
     * orientation.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // onSurfaceTextureSizeChanged can arrive before setUpCameraOutputs has chosen previewSize.
        if (previewSize == null || getActivity() == null) {
            return;
        }
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer rectangle uses the preview's sides swapped, matching how the buffer is shown.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // Surface.ROTATION_90 is 1, giving -90 degrees, and ROTATION_270 is 3, giving 90
            // degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // If the fragment paused while the camera was opening, closeCamera found no device to
            // close, so the late device is closed here.
            if (!isResumed()) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "Camera error " + error);
            camera.close();
            cameraDevice = null;
            finishCapture(false);
        }
    };

    /**
     * The session lists both the preview surface and the ImageReader surface, because captureStill
     * later targets the reader and camera2 only sends requests to surfaces configured in the
     * session.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The texture buffer must match previewSize so the camera streams at the chosen size.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);

            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surface);
            applyControls(previewBuilder);

            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // A null cameraDevice means the camera was closed while the session
                            // was being configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // The repeating preview reports to captureCallback, whose
                                // per-frame focus states drive the focus lock.
                                captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, mainHandler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Log.e(TAG, "Cannot start preview", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(TAG, "Camera session configuration failed");
                            finishCapture(false);
                        }
                    }, mainHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot create preview", e);
            finishCapture(false);
        }
    }

    /**
     * Focus and flash modes from the config (camera2 CONTROL_AF_MODE and CONTROL_AE_MODE values),
     * used when the camera offers them; -1 or an unsupported value keeps the camera's default,
     * with continuous focus when available.
     */
    private void applyControls(CaptureRequest.Builder builder) {
        // A configured mode is used only if it is non-negative and listed by the camera.
        if (config.cameraControlFocusMode >= 0 && contains(afModes, config.cameraControlFocusMode)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, config.cameraControlFocusMode);
        } else if (contains(afModes, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        if (config.cameraControlFlashMode >= 0 && contains(aeModes, config.cameraControlFlashMode)) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, config.cameraControlFlashMode);
        }
    }

    private static boolean contains(int[] values, int value) {
        // A null array means the camera did not report the modes.
        if (values == null) {
            return false;
        }
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Locks the focus first when the focus mode can lock, then takes the picture.
     */
    private void takePicture() {
        // Presses are ignored until the session is configured and while a picture is in progress.
        // The button also stays disabled until closeCamera re-enables it.
        if (captureSession == null || state != STATE_PREVIEW) {
            return;
        }
        captureButton.setEnabled(false);
        // applyControls may have left the focus mode unset. A null mode, like OFF and EDOF, cannot
        // lock, so the picture is taken at once.
        Integer afMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        if (afMode == null || afMode == CameraMetadata.CONTROL_AF_MODE_OFF
                || afMode == CameraMetadata.CONTROL_AF_MODE_EDOF) {
            captureStill();
            return;
        }
        try {
            state = STATE_WAITING_LOCK;
            lockFrames = 0;
            // The trigger goes out once as a single capture. It is reset afterwards so that later
            // requests built from previewBuilder do not restart the focus scan.
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewBuilder.build(), captureCallback, mainHandler);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot lock focus", e);
            captureStill();
        }
    }

    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // The repeating preview also reports here. Only results after a focus trigger matter.
            if (state != STATE_WAITING_LOCK) {
                return;
            }
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            lockFrames++;
            // A camera that reports no focus state proceeds at once. With MAX_LOCK_FRAMES at 30,
            // the 31st result without a lock takes the picture anyway.
            if (afState == null
                    || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                    || lockFrames > MAX_LOCK_FRAMES) {
                captureStill();
            }
        }
    };

    private void captureStill() {
        // Set before the request so that further preview results cannot trigger a second still.
        state = STATE_PICTURE_TAKEN;
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            applyControls(builder);
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            // No callback is passed, because the outcome arrives as an image in
            // imageAvailableListener.
            captureSession.capture(builder.build(), null, mainHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "Cannot take picture", e);
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.CAMERA, "takePicture", String.valueOf(e));
            finishCapture(false);
        }
    }

    /**
     * Rotation that makes the JPEG upright for the current screen rotation (back camera).
     */
    private int jpegOrientation() {
        // With a sensor orientation of 90: ROTATION_0 gives 90, ROTATION_90 gives 0, and
        // ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int screenDegrees = rotation * 90;
        return (sensorOrientation - screenDegrees + 360) % 360;
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on the background thread. The file is written here, and only the result is
            // passed back to the main thread.
            boolean saved = false;
            Image image = reader.acquireNextImage();
            FileOutputStream output = null;
            try {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // The JPEG bytes sit in the image's first plane and are copied out whole.
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                output = new FileOutputStream(filePath);
                output.write(bytes);
                saved = true;
            } catch (IOException e) {
                Log.e(TAG, "Cannot write picture to " + filePath, e);
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.CAMERA, "savePicture", String.valueOf(e));
            } finally {
                // Closing the image in finally frees its slot in the two-image reader even when
                // writing fails.
                image.close();
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "", e);
                        // A failed close may leave the file incomplete, so the photo counts as not
                        // saved.
                        saved = false;
                    }
                }
            }
            final boolean result = saved;
            // The activity must be finished on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishCapture(result);
                }
            });
        }
    };

    /**
     * Does nothing once detached or already finishing, so a second error or result cannot call
     * finishCapture again.
     */
    private void finishCapture(boolean saved) {
        CameraActivity activity = (CameraActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finishCapture(saved);
        }
    }

    /**
     * Closes the session, then the device, then the reader. The state reset and the re-enabled
     * button let a picture be taken again after resume.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        state = STATE_PREVIEW;
        if (captureButton != null) {
            captureButton.setEnabled(true);
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * Waits for the thread to end so that no image callback runs after onPause.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "", e);
        }
        backgroundThread = null;
        backgroundHandler = null;
    }
}
