/*
 * Shows one image full screen, decoded from a file URI extra or, when that extra is missing, from
 * a drawable resource id extra, and hands it to the ImagePreviewImageView for pinch-zoom and
 * panning. The URI takes precedence over the resource id. Choosing the back item from the options
 * menu closes the activity.
 */
package msc.loctracker.fieldservice.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import msc.loctracker.fieldservice.android.imageEditor.RotatedImage;
import msc.loctracker.fieldservice.android.utils.ImageUtils;

public class ImagePreviewActivity extends BaseActivity {

    private static final String TAG = ImagePreviewActivity.class.getCanonicalName();

    @Override
    protected Class<?> getActivityClass() {
        return this.getClass();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the full-screen flag and hides the action bar title before the layout is inflated, then
     * finds the view, loads the bitmap and centers it in the view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        setupToolbar();
        ImagePreviewImageView imageView = (ImagePreviewImageView) findViewById(R.id.image_preview);
        String imageUri = getIntent().getStringExtra("imageUri");
        // An absent extra yields 0, and the check below treats any id of 0 or less as no resource
        // at all.
        int resourceId = getIntent().getIntExtra("resourceId", 0);
        Bitmap image = null;
        if (imageUri != null) {
            image = ImageUtils.decodeRgb565(imageUri);
        } else if (resourceId > 0) {
            image = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        if (image != null) {
            // Rotation 0 shows the bitmap exactly as it was decoded.
            RotatedImage img = new RotatedImage(image, 0);
            imageView.setRotatedImage(img, true);
            imageView.centerImage();
        } else {
            // Reached when neither extra produced a bitmap, so the view stays empty and only the
            // log records the failure.
            Log.e(TAG, "image load for failed: " + imageUri + " " + resourceId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item finishes the activity, and the event is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == R.id.image_preview_menu_back) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
