/*
 * Hosts the package-update screen and decides whether the user may leave it. Back navigation asks
 * the comm service's file-sync worker for a blocking reason. If there is none, the main tabbed
 * activity is brought forward; otherwise a toast is shown and the attempt is logged. A local
 * broadcast on "SYSTEM_DOWNLOAD_STATUS_BROADCAST" with a true "abort" extra replaces the whole
 * task with the main activity. That receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package msc.loctracker.fieldservice.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.BaseActivity;
import msc.loctracker.fieldservice.android.MainActivityTabbed;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.comm.CommStatus;
import msc.loctracker.fieldservice.comm.FileSyncWorker;

public class PkgUpdateActivity extends BaseActivity {

    private static final String LOG_TAG = PkgUpdateActivity.class.getName();

    /**
     * The same action also carries ordinary download status updates, so only intents with
     * abort=true close the screen; all others return at once.
     */
    private BroadcastReceiver abortReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (i == null || !i.getBooleanExtra("abort", false)) return;
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM,
                    "PkgUpdateActivity.onAbort", "Aborting UI from broadcast");
            Intent mainIntent = new Intent(PkgUpdateActivity.this, MainActivityTabbed.class);
            // NEW_TASK with CLEAR_TASK empties the back stack, so back navigation cannot return to
            // this screen after an abort.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pkg_update);
        setupToolbar();
        // Hides the toolbar's up arrow, so leaving by back press goes through onBackPressed and
        // its blocking check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle(R.string.package_update_title);

        LocalBroadcastManager.getInstance(this).registerReceiver(abortReceiver,
                new IntentFilter("SYSTEM_DOWNLOAD_STATUS_BROADCAST"));
    }

    @Override
    public void onBackPressed() {
        String reason = getBlockingReason();
        if (reason == null) {
            // return to the proper tab
            Intent i = new Intent(this, MainActivityTabbed.class);
            // CLEAR_TOP reuses an existing main activity instance and removes the activities
            // stacked above it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "PkgUpdateActivityGoBackWithBottomMenu", null);
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.package_update_status_no_go_back, Toast.LENGTH_SHORT).show();
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "PkgUpdateActivityGoBackWithBottomMenu",
                    "blocked, reason: " + reason);
        }
    }

    /**
     * @return null is allowed to go back or text for reason to prohibit
     */
    private String getBlockingReason() {
        // Blocks only when the service exists, commState is 1, a worker exists, it has no
        // lastError and its phase is at least 4; the reason is the phase as text, e.g. phase 6
        // gives "6". A missing service or worker allows leaving.
        FileSyncWorker worker = null;
        if (ApplicationContextHandler.getInstance().getCommService() != null) {
            CommStatus syncState = ApplicationContextHandler.getInstance().getCommService().getSyncState();
            if (syncState.commState != 1) return null;
            worker = ApplicationContextHandler.getInstance().getCommService().getFileSyncManager();
        }
        if (worker == null) return null;
        if (worker.lastError != null) return null;
        if (worker.phase < 4) return null;
        return ""+worker.phase;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected Class<?> getActivityClass() {
        return PkgUpdateActivity.class;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the receiver does not outlive the activity it
        // would finish.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(abortReceiver);
        super.onDestroy();
    }
}
