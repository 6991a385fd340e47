package msc.loctracker.fieldservice.android.imageEditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * Builder for the intent that starts {@link CropImageActivity}. The source image travels as the
 * intent data; the other values as the extras CropImageActivity.readIntent reads.
 */
public class ImageEditor {

    /**
     * Request code used when the editor is started for a fragment.
     */
    public static final int REQUEST_CROP = 6709;

    private final Intent cropIntent;

    private ImageEditor(Uri source, Uri destination, Uri backup) {
        cropIntent = new Intent();
        cropIntent.setData(source);
        cropIntent.putExtra("output", destination);
        cropIntent.putExtra("bck_uri", backup);
    }

    /**
     * @param source      image to edit
     * @param destination where the edited image is written
     * @param backup      where the cropped image is also written, or null
     */
    public static ImageEditor create(Uri source, Uri destination, Uri backup) {
        return new ImageEditor(source, destination, backup);
    }

    /**
     * Locks the crop rectangle to the given aspect ratio, e.g. 210x297 for a document page.
     */
    public ImageEditor withAspectRatio(int x, int y) {
        cropIntent.putExtra("aspect_x", x);
        cropIntent.putExtra("aspect_y", y);
        return this;
    }

    /**
     * Margins of the proposed crop rectangle, in dp of the screen. A null margin is not passed, so
     * the editor uses its default for that side.
     */
    public ImageEditor withOffsets(Integer top, Integer bottom, Integer left, Integer right) {
        putIfSet("offTop", top);
        putIfSet("offBottom", bottom);
        putIfSet("offLeft", left);
        putIfSet("offRight", right);
        return this;
    }

    public ImageEditor withConfig(ProcessingConfig config) {
        cropIntent.putExtra("config", config);
        return this;
    }

    private void putIfSet(String key, Integer value) {
        if (value != null) {
            cropIntent.putExtra(key, value.intValue());
        }
    }

    private Intent getIntent(Context context) {
        cropIntent.setClass(context, CropImageActivity.class);
        return cropIntent;
    }

    /**
     * The result arrives in the activity's onActivityResult with the given request code.
     */
    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    /**
     * The result arrives in the fragment's onActivityResult with {@link #REQUEST_CROP}.
     */
    public void start(Context context, Fragment fragment) {
        fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
    }
}
