/*
 * Lets a screen add files either from the camera or from device storage, turning each result into
 * a FileInfo kept in an in-memory list and announced to a Listener. pick launches an external
 * activity with request code 10001 (camera) or 10002 (storage) and sets pending; the host activity
 * must forward its results to onActivityResult, which routes them by code, including 10003 for the
 * optional crop step that follows a camera shot. Camera images are processed in place on the
 * calling thread, while storage picks are type- and size-checked and then copied, and processed if
 * they are images, by a background CopyTask. The result handlers clear pending on success, failure
 * or a non-OK result, except the hand-off to the crop editor, which leaves it set until the crop
 * result arrives.
 */
package msc.loctracker.fieldservice.orders;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.camera.CameraActivity;
import msc.loctracker.fieldservice.android.camera.CameraCaptureFragment;
import msc.loctracker.fieldservice.android.imageEditor.ImageEditor;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.encode.ImageProcessor;
import msc.loctracker.fieldservice.encode.ProcessingConfig;
import msc.loctracker.json.JsonParams;

public class FilePicker {
    /**
     * Files added during this session, in arrival order; initFiles replaces it with an empty list,
     * and only the result handlers append to it.
     */
    private List<FileInfo> files;
    /**
     * True from a successful launch in pick until a result handler finishes or fails; exposed
     * through isPending.
     */
    private boolean pending;
    private Listener listener;
    private Activity activity;
    /**
     * Accepted MIME patterns: a pattern whose subtype is "*" matches by prefix, any other must
     * match exactly (see matchesMime). Also passed to the storage chooser as EXTRA_MIME_TYPES.
     */
    private String[] mimeTypes = { "image/*" };
    /**
     * Upper size limit in bytes for storage picks: 5242880 = 5 × 1048576, so the error message
     * reports it as 5MB.
     */
    private long maxFileSize = 5242880L;
    /**
     * Set by each pick call and read later by the result handlers and processImage, including from
     * CopyTask's background thread.
     */
    private ProcessingConfig config;
    /**
     * Camera output path, also used as both input and output of the crop editor; it survives
     * attach, so a result arriving after re-attaching still finds it.
     */
    private File tempFile = null;

    /**
     * Null lists or a null size keep the defaults above (images only, 5MB).
     */
    public FilePicker(Activity activity, Listener listener, List<String> mimeTypes, Long maxFileSize) {
        this.listener = listener;
        this.activity = activity;
        if (mimeTypes != null) this.mimeTypes =  mimeTypes.toArray(new String[0]);
        if (maxFileSize != null) this.maxFileSize = maxFileSize;
        initFiles();
    }

    /**
     * Replaces the activity and listener used by later launches and callbacks without touching
     * files, pending, config or tempFile, so a result for a pick started earlier is still handled.
     */
    public void attach(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void initFiles() {
        files = new ArrayList<>();
    }

    /**
     * Starts one pick and returns at once; the outcome comes through onActivityResult and the
     * listener. tempFile is reset first so a camera file from an earlier pick is never reused.
     */
    public void pick(PickSource source, ProcessingConfig config) {
        this.config = config;
        tempFile = null;
        switch (source) {
            case CAMERA:
                tempFile = ImageUtils.newTmpImageFile();
                if (tempFile == null) {
                    reportError("File storage error");
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.CAMERA, "pickFile", "File storage error");
                } else if (config.camera2Enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Intent intent = new Intent(activity, CameraActivity.class);
                    intent.putExtra("filePath", tempFile.getAbsolutePath());
                    intent.putExtra("config", config);
                    activity.startActivityForResult(intent, 10001);
                    pending = true;
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // resolveActivity returns null when no installed app handles image capture,
                    // which is reported as an error instead of launching.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
                        activity.startActivityForResult(intent, 10001);
                        pending = true;
                    } else {
                        reportError("No camera detected");
                        AuditLogger.logErrorMessage(AuditLogger.EventCategory.CAMERA, "pickFile", "No camera detected");
                    }
                }
                break;
            case STORAGE:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The type is left wide open and the filter goes in EXTRA_MIME_TYPES; the picked
                // item's type is checked against mimeTypes again in handleStorageResult.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(
                        Intent.createChooser(intent, "Select Picture"),
                        10002);
                pending = true;
                break;
        }
    }

    /**
     * Clears pending before notifying, so isPending is already false inside onError.
     */
    private void reportError(String msg) {
        pending = false;
        listener.onError(msg);
    }

    /**
     * Codes other than 10001, 10002 and 10003 are ignored, so the host can forward every result
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 10001: handleCameraResult(resultCode); break;
            case 10002: handleStorageResult(resultCode, data); break;
            case 10003: handleCropResult(resultCode); break;
        }
    }

    /**
     * Reached after handleCameraResult handed the shot to the editor, with the edited image
     * expected at tempFile. Unlike the uncropped path, processImage is not run here; only a
     * thumbnail is written next to the file.
     */
    private void handleCropResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            pending = false;
            return;
        }

        if (tempFile == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleFileFromCrop.error", "Tmp file is null ");
            reportError("Image capture failed");
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            long startTime = System.currentTimeMillis();
            String fileName = tempFile.getAbsolutePath();
            ImageUtils.resizeAndSave(
                    fileName,
                    ImageUtils.withThumbSuffix(fileName),
                    false,
                    SystemUtils.isLargeScreen());

            FileInfo data = new FileInfo();
            data.file = tempFile;
            data.mimeType = "image/jpeg";
            // Name built from server time with pattern yyMMdd_HHmmss_SSS plus the extension
            // FileUtils takes from the temp file's name.
            data.originalName = new SimpleDateFormat("yyMMdd_HHmmss_SSS").format(
                    new Date(ApplicationContextHandler.getServerTime()))
                    + FileUtils.getFileExtension(tempFile.getName());
            pending = false;
            files.add(data);
            listener.onFileAdded(data);
            AuditLogger.logInfoMessage(
                    AuditLogger.EventCategory.TASK,
                    "FilePicker.handleFileFromCrop",
                    "RESULT_OK, time: " + (System.currentTimeMillis() - startTime) + " " + data);
        }
    }

    /**
     * A non-OK code just clears pending without notifying the listener.
     */
    private void handleCameraResult(int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            pending = false;
            return;
        }

        if (tempFile == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleFileFromCamera.error", "Tmp file is null ");
            reportError("Image capture failed");
            return;
        }

        // With crop enabled the file is neither processed nor announced yet: the editor writes
        // back into tempFile and its result returns as 10003, so pending stays true.
        if (config.crop) {
            ImageEditor editor = ImageEditor
                    .create(Uri.fromFile(tempFile), Uri.fromFile(tempFile), null);
            if (config.scanner) {
                // Scanner mode fixes the crop frame at a 210:297 aspect ratio and starts it at the
                // offsets the capture fragment exposes.
                editor.withAspectRatio(210, 297)
                        .withOffsets(CameraCaptureFragment.cropOffsetY, null,
                                CameraCaptureFragment.cropOffsetX, null);
            }
            editor.withConfig(config)
                  .start(activity, 10003);
            return;
        }

        long startTime = System.currentTimeMillis();
        // processImage runs here on the calling thread, unlike the storage path where CopyTask
        // calls it in the background.
        if (!processImage(tempFile)) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleFileFromCamera.error", "Failed to process image" + tempFile);
            reportError("File selection failed");
            return;
        }

        FileInfo data = new FileInfo();
        data.file = tempFile;
        data.mimeType = "image/jpeg";
        data.originalName = new SimpleDateFormat("yyMMdd_HHmmss_SSS").format(
                new Date(ApplicationContextHandler.getServerTime()))
                + FileUtils.getFileExtension(tempFile.getName());
        pending = false;
        files.add(data);
        listener.onFileAdded(data);
        AuditLogger.logInfoMessage(
                AuditLogger.EventCategory.TASK,
                "FilePicker.handleFileFromCamera",
                "RESULT_OK, time: " + (System.currentTimeMillis() - startTime) + " " + data);
    }

    /**
     * Case-insensitive substring test: "IMAGE/PNG" gives true, null gives false.
     */
    public static boolean isImageMime(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().contains("image");
    }

    /**
     * startTime is taken before any check, so the logged time also covers the background copy.
     */
    private void handleStorageResult(int resultCode, Intent data) {
        long startTime = System.currentTimeMillis();
        if (resultCode != Activity.RESULT_OK) {
            pending = false;
            return;
        }

        if (data.getData() == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse.error", "File selection failed");
            reportError("File selection failed");
            return;
        }

        ContentResolver resolver = activity.getContentResolver();
        final Uri uri = data.getData();
        // The type comes from the ContentResolver, not the intent, and is captured by the callback
        // below together with uri.
        final String mimeType = resolver.getType(uri);
        if (!isAcceptedType(mimeType)) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse.error", "Not allowed file type " + mimeType);
            reportError("Not allowed file type " + mimeType);
            return;
        }

        if (!checkFileSize(uri, activity)) {
            // Integer division: with the default limit 5242880 / 1048576 = 5, so the message says
            // 5MB; a 1.5 MB limit would show 1MB.
            reportError("File size must not exceed " + (maxFileSize/1048576) + "MB");
            return;
        }

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse", "File selected: " + uri);
        // The execute arguments are read by position in prepareFile, type first, then uri; the
        // callback is invoked from onPostExecute.
        new CopyTask(new Callback() {
            @Override
            public void onFileSelected(File file) {
                FileInfo data = new FileInfo();
                data.file = file;
                data.mimeType = mimeType;
                data.originalName = FileUtils.getFileName(uri, activity.getContentResolver());
                pending = false;
                files.add(data);
                listener.onFileAdded(data);
                AuditLogger.logInfoMessage(
                        AuditLogger.EventCategory.TASK,
                        "FilePicker.handleFileFromStorage",
                        "RESULT_OK, time: " + (System.currentTimeMillis() - startTime) + " " + data);
            }

            @Override
            public void onSelectionError(String message) {
                reportError(message);
            }
        }).execute(mimeType, uri);
    }

    /**
     * Works in place on the given path using the current config. The RGB565 decode serves as a
     * readability check, and rotateAndSave's bitmap is preferred when non-null. The file is
     * rewritten only if ImageProcessor returned a bitmap or config.jpegQuality is positive:
     * processed null with jpegQuality 0 leaves the file and writes no thumbnail, while a processed
     * bitmap with jpegQuality 0 is saved at quality 95. A negative return from compressToJpegFile
     * counts as failure.
     */
    private boolean processImage(File tempFile) {
        String fileName = tempFile.getAbsolutePath();
        Bitmap source = ImageUtils.decodeRgb565(fileName);
        if (source == null) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.processImage.error", "unexpected image null");
            return false;
        }
        Bitmap rotated = ImageUtils.rotateAndSave(fileName);
        if (rotated != null) source = rotated;
        Bitmap processed = ImageProcessor.process(config, source);
        Bitmap result = processed != null ? processed : source;
        boolean saveToFile = processed != null;
        if (!saveToFile && config.jpegQuality > 0)
            saveToFile = true;
        if (saveToFile) {
            int jpegQuality = config.jpegQuality > 0 ? config.jpegQuality : 95;
            if (ImageUtils.compressToJpegFile(result, new File(fileName), jpegQuality) < 0) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.processImage.error", "image compression failed: " + fileName);
                return false;
            }
            ImageUtils.resizeAndSave(
                    fileName,
                    ImageUtils.withThumbSuffix(fileName),
                    false,
                    SystemUtils.isLargeScreen()
            );
        }
        return true;
    }

    /**
     * Logs unreadable and oversized results but decides only by fileSize < maxFileSize, so -1
     * (size unknown) passes and a file of exactly maxFileSize bytes is rejected.
     */
    private boolean checkFileSize(Uri fileUri, Context context) {
        long fileSize = getFileSize(fileUri, context);
        if (fileSize < 0) {
            AuditLogger.logErrorMessage(AuditLogger.EventCategory.SYSTEM, "checkFileSize", "get file size failed: " + fileUri);
        }
        if (fileSize > maxFileSize) {
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "checkFileSize", "file size is too big: " + fileSize + " " + maxFileSize + " " + fileUri);
        }
        return fileSize < maxFileSize;
    }

    /**
     * Reads the SIZE column of the first row the provider returns. The result stays -1 when there
     * is no cursor, no row, a null size or any exception, including a missing column whose index
     * is -1; the cursor is closed in every case.
     */
    public static long getFileSize(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null);
        long fileSize = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return fileSize;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * True as soon as one pattern matches; a null mimeType matches none.
     */
    public boolean isAcceptedType(String mimeType) {
        if (mimeTypes != null) {
            for (String type : mimeTypes) {
                if (matchesMime(mimeType, type)) return true;
            }
            return false;
        }
        return true;
    }

    private static boolean matchesMime(String mimeType, String fmt) {
        if (mimeType == null) return false;
        String[] parts = splitMime(fmt);
        return parts.length > 1 ? mimeType.startsWith(parts[0]) : mimeType.equals(parts[0]);
    }

    /**
     * Returns the two halves only when the subtype is "*"; any other input, with or without a
     * slash, comes back whole as a one-element array, which matchesMime reads as an exact-match
     * pattern.
     */
    public static String[] splitMime(String mt) {
        String[] parts = mt.split("/");
        if (parts.length > 1) {
            return parts[1].equals("*") ? parts : new String[] { mt };
        } else {
            return new String[] { mt };
        }
    }

    public enum PickSource {
        CAMERA, STORAGE
    }

    /**
     * Result record handed to the listener and stored as JSON; file is the app-local copy,
     * originalName the provider's display name or, for camera shots, a timestamp name.
     */
    public static class FileInfo {
        public File file;
        public String mimeType;
        public String originalName;

        @Override
        public String toString() {
            return "FileInfo{" +
                    "file=" + file +
                    ", mimeType='" + mimeType + '\'' +
                    ", originalName='" + originalName + '\'' +
                    '}';
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            // file must be non-null here, since its absolute path is stored as a string.
            json.put("file", file.getAbsolutePath());
            json.put("mimeType", mimeType);
            json.put("originalName", originalName);
            return json;
        }

        public static JSONArray toJsonArray(List<FileInfo> files) {
            JSONArray array = new JSONArray();
            for (FileInfo file : files) array.add(file.toJson());
            return array;
        }

        /**
         * A missing "file" key leaves file null, which listFromJson uses to drop the entry.
         */
        public static FileInfo fromJson(JSONObject json) {
            JsonParams p = new JsonParams(json);
            FileInfo f = new FileInfo();
            f.file = p.readString("file") != null ? new File(p.readString("file")) : null;
            f.originalName = p.readString("originalName");
            f.mimeType = p.readString("mimeType");
            return f;
        }

        public static List<FileInfo> listFromJson(JSONArray array) {
            List<FileInfo> list = new ArrayList<>();
            // Skips non-object items and entries without a file path, so the list may be shorter
            // than the array.
            for (Object item : array) {
                if (item != null && item instanceof JSONObject) {
                    FileInfo f = fromJson((JSONObject) item);
                    if (f.file != null) list.add(f);
                }
            }
            return list;
        }
    }

    /**
     * Receives each added file or an error message; onError always comes through reportError, so
     * pending is already cleared.
     */
    public interface Listener {
        void onFileAdded(FileInfo data);
        void onError(String message);
    }

    /**
     * Bridge from CopyTask back to handleStorageResult: one method is called per task that is not
     * cancelled, with the copied file or a generic failure message.
     */
    public interface Callback {
        void onFileSelected(File file);
        void onSelectionError(String message);
    }

    /**
     * Raw AsyncTask: onPreExecute shows the progress view, doInBackground copies (and for images
     * processes) the picked content, and onPostExecute hides the view and reports through the
     * Callback. As an inner class it reads the picker's current activity and config.
     */
    private class CopyTask extends AsyncTask {

        private Callback callback;
        private View progressView;

        public CopyTask(Callback callback) {
            this.callback = callback;
            // The progress view is looked up once, so a later attach to another activity does not
            // change which view is toggled.
            if (activity != null) progressView = activity
                    .findViewById(R.id.progress_indicator);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return prepareFile(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((File) result);
        }

        @Override
        protected void onCancelled() {
            // On cancellation only the progress view is hidden; no callback fires.
            super.onCancelled();
            showProgress(false);
        }

        /**
         * Runs on the background thread. Images get a fresh temp image file; other types get a
         * temp file carrying the extension of the provider's display name. Any failure is logged
         * and returns null, which deliverResult turns into "File selection failed".
         */
        protected File prepareFile(Object... args) {
            String type = (String) args[0];
            Uri uri = (Uri) args[1];
            File file;
            boolean isImage = isImageMime(type);
            if (isImage) {
                file = ImageUtils.newTmpImageFile();
            } else {
                String name = FileUtils.getFileName(uri, activity.getContentResolver());
                String ext = FileUtils.getFileExtension(name);
                file = ImageUtils.newTmpFile(ext);
            }
            if (file == null) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse.error", "Failed to create file copy location " + uri.getPath());
                return null;
            }
            if (!FileUtils.copyUriToFile(uri, file, activity.getApplication())) {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse.error", "Failed to copy" + uri + " " + file);
                return null;
            }
            if (isImage) {
                if (!processImage(file)) {
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.TASK, "FilePicker.handleResponse.error", "Failed to process image" + uri + " " + file);
                    return null;
                }
            }
            return file;
        }

        protected void deliverResult(File file) {
            showProgress(false);
            if (callback != null) {
                if (file != null) {
                    callback.onFileSelected(file);
                } else {
                    callback.onSelectionError("File selection failed");
                }
            }
        }

        /**
         * Shows or hides the progress indicator.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
        public void showProgress(final boolean show) {
            // Copied to a local so the checks use one activity reference; nothing is shown when
            // there is no live activity or no progress view in its layout.
            Activity a = activity;
            if (a == null || a.isDestroyed() || progressView == null) return;
            // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
            // for very easy animations. If available, use these APIs to fade-in
            // the progress spinner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = ApplicationContextHandler.getInstance().getResources().getInteger(
                        android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade and again when it ends, so hiding leaves the
                // view GONE once alpha reaches 0.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                progressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // The ViewPropertyAnimator APIs are not available, so simply show
                // and hide the relevant UI components.
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
