package msc.loctracker.fieldservice.android.camera;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import msc.loctracker.fieldservice.android.BaseActivity;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.encode.ProcessingConfig;

/**
 * Custom camera (camera2, API 22 and above). Takes the extras "filePath", where the JPEG is
 * written, and "config", the field's ProcessingConfig. Returns RESULT_OK once the photo is
 * written, RESULT_CANCELED otherwise.
 */
public class CameraActivity extends BaseActivity {
    private static final String TAG = CameraActivity.class.getName();

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String filePath = getIntent().getStringExtra("filePath");
        ProcessingConfig config = getIntent().getParcelableExtra("config");
        if (filePath == null || config == null) {
            Log.e(TAG, "Cannot start camera, file path or config missing");
            finishCapture(false);
            return;
        }

        // The config holds a Configuration orientation; any other value leaves it to the sensor.
        if (config.cameraOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (config.cameraOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_camera);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.camera_container, CameraCaptureFragment.newInstance(filePath, config))
                    .commit();
        }
    }

    /**
     * Ends the activity; saved tells whether the photo was written to the file path.
     */
    public void finishCapture(boolean saved) {
        setResult(saved ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
