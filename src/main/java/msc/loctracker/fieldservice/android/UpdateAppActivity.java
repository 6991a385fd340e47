/*
 * Shows an app update message and opens the system package installer for an APK file. The file
 * path comes in the "path" extra and the message in the "string" extra. On first creation the
 * installer opens at once and the button reopens it. Both values are saved across recreation, so a
 * rotation does not relaunch the installer. Back and up navigation start the main tabbed screen
 * with its parent stack.
 */
package msc.loctracker.fieldservice.android;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import msc.loctracker.fieldservice.android.utils.AuditLogger;

public class UpdateAppActivity extends BaseActivity {
    private static final String TAG = UpdateAppActivity.class.getCanonicalName();

    private String path = null;
    private TextView updateText;
    private Button actionButton;
    private String message;


    @Override
    protected Class<?> getActivityClass() {
        // Returns the runtime class, which BaseActivity passes on for the return-to-app
        // notification while paused.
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


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys as the intent extras; onCreate reads them back when
        // savedInstanceState is non-null.
        outState.putString("path", path);
        outState.putString("string", message);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, " Show update app activity ");

        setContentView(R.layout.update_app_activity);
        setupToolbar();


        // savedInstanceState is null only on a fresh start, so the installer launches once per
        // start rather than on each recreation. A missing path skips the launch and leaves the
        // button inert.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent != null) {
                path = intent.getStringExtra("path");
                message = intent.getStringExtra("string");

                if (path != null) {
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    // Uri.fromFile gives a file URI, and the APK MIME type routes it to the
                    // package installer.
                    promptInstall.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(promptInstall, 1); // Simply open apk file previously downloaded.
                    AuditLogger.logBackgroundActionAsync(AuditLogger.EventCategory.SYSTEM, "appUpdateSystemDialogLaunch", null);
                }
            }
            Log.i(TAG, " Show update app activity launch with path "+path);

        } else {
            path = savedInstanceState.getString("path");
            message = savedInstanceState.getString("string");
            Log.i(TAG, " Show update app activity resumed ");
        }

        updateText = ((TextView) findViewById(R.id.update_app_text));
        // When the "string" extra is absent, message is null and the text view shows nothing.
        updateText.setText(message);

        actionButton = (Button) findViewById(R.id.update_app_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry does nothing without a path, matching the first-launch check in onCreate.
                if (path != null) {

                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                    promptInstall.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(promptInstall, 1); // Simply open apk file previously downloaded.
                    AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "appUpdateSystemDialogRetry", null);
                }

            }
        });
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), MainActivityTabbed.class);
                // Rebuilds the main tabbed screen on top of its parent stack; returning true marks
                // the up press as handled.
                TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
                AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "appUpdateGoBack", null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first, and then the main tabbed screen is started with its
        // parent stack.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), MainActivityTabbed.class);
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
        AuditLogger.logUserActionAsync(AuditLogger.EventCategory.SYSTEM, "appUpdateGoBack2", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The installer's result is only logged; retrying is left to the button.
        Log.i(TAG, " Show update app activity result "+resultCode);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added; returning true keeps the up arrow and hides the title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        return true;
    }
}
