/*
 * Shows the progress of a package update driven by the comm service's file-sync worker, and offers
 * the install, uninstall and reboot steps. The lifecycle callbacks and two local broadcast
 * receivers call refreshStatus. It maps the worker to an UpdateState through getUpdateState, then
 * either fills the status views through showState or, while an update is running, through
 * showPackageActions. That path can start the system installer, and the action button starts
 * uninstall, install or app restart depending on the worker's phase. Flags for dialogs already
 * launched and the pending install package survive recreation through the saved instance state,
 * and onActivityResult uses that package name to launch the installed app.
 */
package msc.loctracker.fieldservice.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.SeriousNotifier;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.comm.CommStatus;
import msc.loctracker.fieldservice.comm.FileSyncWorker;

public class PkgUpdateProgressFragment extends Fragment {

    /**
     * Passed as the format argument of the battery status message.
     */
    private static int batteryThreshold = 50;

    private static final String LOG_TAG = PkgUpdateProgressFragment.class.getName();

    /**
     * Last logged state summary; a new audit entry is written only when the summary differs from
     * this one.
     */
    private String lastState;

    /**
     * getUpdateState yields only SERVER_ERROR, READY_TO_UPDATE or UPDATE_PROGRESS; refreshStatus
     * maps every value to a status message.
     */
    private enum UpdateState {
        INSUFFICIENT_BATTERY,
        WI_FI_ERROR,
        SERVICE_ERROR,
        SERVER_ERROR,
        PACKAGE_UP_TO_DATE,
        UPDATE_PROGRESS,
        READY_TO_UPDATE,
    }

    //region views
    private TextView versionText, statusText, labelText;
    private Button actionButton, cancelButton;
    private ProgressBar progressBar;
    //endregion

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatus(true);
        }
    };

    private BroadcastReceiver connReceiver;

    private View.OnClickListener clickListener;

    public PkgUpdateProgressFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes on connection status broadcasts, also allowing the installer to launch.
        connReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshStatus(true);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pkg_update_monitor, container, false);
        bindViews(v);
        // True only when the fragment is restored from saved state.
        boolean fullRefresh = false;

        if (savedInstanceState != null) {
            fullRefresh = true;
            // Restoring installDialogShown keeps a recreated fragment from opening the installer
            // again when it already did so.
            installDialogShown = savedInstanceState.getBoolean("installDialogLaunched", false);
            removeDialogShown = savedInstanceState.getBoolean("removeDialogLaunched", false);
            pendingInstallPkg = savedInstanceState.getString("requestedInstallPkgName");
        }

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "PkgUpdateProgressFragment.onCreateView",
                "installDialogLaunched=" + installDialogShown + " removeDialogLaunched=" + removeDialogShown +
                " requestedInstallPkgName=" + pendingInstallPkg);

        // On a fresh creation this pass cannot launch the installer; onResume follows with a
        // refresh that can.
        refreshStatus(fullRefresh);
        return v;
    }

    /**
     * installDialogShown is set by launchInstall and stops the automatic launch at phase 10 from
     * repeating; removeDialogShown is set by launchUninstall; pendingInstallPkg names the package
     * started after a successful install.
     */
    private boolean installDialogShown = false;
    private boolean removeDialogShown = false;
    private String pendingInstallPkg;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateView.
        outState.putBoolean("installDialogLaunched", installDialogShown);
        outState.putBoolean("removeDialogLaunched", removeDialogShown);
        outState.putString("requestedInstallPkgName", pendingInstallPkg);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers live only between onResume and onPause, so updates reach the views only while
        // the fragment is visible.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver,
                new IntentFilter("SYSTEM_DOWNLOAD_STATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(connReceiver,
                new IntentFilter("CONNSTATUS_BROADCAST"));

        // Catches any change broadcast while the fragment was paused.
        refreshStatus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(connReceiver);
    }

    /**
     * Used for every state except UPDATE_PROGRESS: hides both buttons, shows the spinner only when
     * asked, clears the label and shows the message and the package version.
     */
    private void showState(String message, UpdateState state, boolean showProgress, FileSyncWorker worker) {
        if (state == UpdateState.READY_TO_UPDATE) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        cancelButton.setVisibility(View.GONE);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        labelText.setText("");
        statusText.setText(message);

        showVersion(worker);
    }

    /**
     * Up to phase 4 the version of the package to uninstall is shown, and after that the one being
     * installed. For example, phase 3 reads the uninstall package and phase 10 the install
     * package. If no version is found, a fixed package name is tried, and then "--" is shown.
     */
    private void showVersion(FileSyncWorker worker) {
        String pkgName = null;
        if (worker != null) {
            if (worker.phase <= 4) {
                pkgName = SystemUtils.getPackageVersion(getActivity(), worker.getUninstallPackage());
            } else {
                pkgName = SystemUtils.getPackageVersion(getActivity(), worker.getInstallPackage());
            }
        }
        if (pkgName == null) {
            pkgName = SystemUtils.getPackageVersion(getActivity(), "com.sygic.fleet");
        }
        if (pkgName == null) pkgName = "--";

        versionText.setText(pkgName);
    }

    /**
     * @param firstTime true means launch intents may be triggered
     */
    private void refreshStatus(boolean firstTime) {
        // Broadcasts can arrive while the fragment is detached, and getString and getResources
        // below need an attached fragment.
        if (!isAdded()) return;

        FileSyncWorker worker = ApplicationContextHandler.getInstance().getCommService() != null ?
                ApplicationContextHandler.getInstance().getCommService().getFileSyncManager() : null;
        UpdateState state = getUpdateState(worker);

        // For example "UPDATE_PROGRESS 10 null" with a worker at phase 10 and no error, or
        // "READY_TO_UPDATE null" without a worker.
        String currentState = "" + state + " " + (worker != null ? worker.phase + " " + worker.lastError : null);
        if(!TextUtils.equals(lastState, currentState)) {
            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM,"pkgUpdateUIStateChanged", currentState);
            lastState = currentState;
        }

        switch (state) {
            case UPDATE_PROGRESS:

                showVersion(worker);
                if (worker != null) {

                    showPackageActions(worker, firstTime);
                } else {
                    statusText.setText(R.string.package_update_status_error);
                }
                break;
            case READY_TO_UPDATE:
                showState(getString(R.string.package_update_status_waiting), state, true, worker);
                break;
            case PACKAGE_UP_TO_DATE:
                showState(getString(R.string.package_update_status_up_to_date), state, false, worker);
                break;
            case SERVER_ERROR:
                showState(getString(R.string.package_update_status_no_server_connection), state, false, worker);
                break;
            case SERVICE_ERROR:
                showState(getString(R.string.package_update_status_error), state, false, worker);
                break;
            case WI_FI_ERROR:
                showState(getString(R.string.package_update_status_no_wi_fi), state, false, worker);
                break;
            case INSUFFICIENT_BATTERY:
                showState(getString(R.string.package_update_status_battery, batteryThreshold), state, false, worker);
                break;
            default:
                break;
        }
    }

    /**
     * No comm service gives SERVER_ERROR and no worker gives READY_TO_UPDATE. A phase outside
     * 0..11, such as -1 or 12, gives SERVER_ERROR; any other worker gives UPDATE_PROGRESS.
     */
    private UpdateState getUpdateState(FileSyncWorker worker) {

        if (ApplicationContextHandler.getInstance().getCommService() == null) {
            return UpdateState.SERVER_ERROR;
        }
        CommStatus commStatus = ApplicationContextHandler.getInstance().getCommService().getSyncState();

        if (commStatus.connectingViaWifi) {
            int commState = commStatus.commState;
        }

        if (worker == null) return UpdateState.READY_TO_UPDATE;
        if ((worker.phase < 0 || worker.phase > 11)) {
            return UpdateState.SERVER_ERROR;
        }

        return UpdateState.UPDATE_PROGRESS;
    }


    /**
     * A lastError overrides the phase and is shown in red. Phases 3, 10 and 11 show a remove,
     * install or reboot message with a matching action button. Any other phase shows the worker's
     * own status with the spinner.
     */
    private void showPackageActions(FileSyncWorker worker, boolean firstTime) {

        int phase = worker.phase;
        String message = worker.status;
        String buttonAction = null;
        boolean showProgress = false;

        if (worker.lastError != null) {
            message = worker.lastError;
        } else if (phase == 3) {
            message = getString(R.string.package_update_status_remove);
            buttonAction = getString(R.string.package_update_cmd_remove);
        } else if (phase == 10) {
            // The installer opens by itself at most once per saved flag, and only on refreshes
            // allowed to launch intents; the action button can reopen it.
            if (firstTime && !installDialogShown) {
                launchInstall(worker.getFullPath(), worker.getInstallPackage());
                AuditLogger.logInfoMessage(AuditLogger.EventCategory.NAVIGATION, "pkgUpdateProgressShowPkgInstallDialog", null);
            }
            message = getString(R.string.package_update_status_install);
            buttonAction = getString(R.string.package_update_cmd_install);
        } else if (phase == 11) {
            message = getString(R.string.package_update_status_reboot);
            buttonAction = getString(R.string.package_update_cmd_reboot);
        } else {
            showProgress = true;
        }

        // The button only shows the label; the click listener works out its action again from the
        // phase.
        if (buttonAction == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(buttonAction);
        }

        if (buttonAction == null && showProgress) {
            cancelButton.setVisibility(View.GONE);

        } else {
            cancelButton.setVisibility(View.GONE);
        }
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (worker.lastError != null) {
            statusText.setTextColor(getResources().getColor(R.color.text_red1));
        } else {
            statusText.setTextColor(getResources().getColor(R.color.text_black));
        }
        statusText.setText(message);
        labelText.setVisibility(View.VISIBLE);
        labelText.setText("");
    }

    /**
     * Opens the system installer for the file with the APK MIME type. Request code 102 is matched
     * in onActivityResult, and EXTRA_RETURN_RESULT asks for a result to come back. The package
     * name is kept so that it can be launched afterwards.
     */
    private void launchInstall(String file, String pkgName) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, 102);
        this.pendingInstallPkg = pkgName;
        installDialogShown = true;
    }

    private void launchUninstall(String pkgName) {
        // The "package:" URI names the app to remove; request code 101 identifies the result in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:" + pkgName));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, 101);
        removeDialogShown = true;
    }

    private void bindViews(View v) {
        versionText = (TextView) v.findViewById(R.id.version);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        statusText = (TextView) v.findViewById(R.id.progress_status);
        labelText = (TextView) v.findViewById(R.id.progress_label);
        actionButton = (Button) v.findViewById(R.id.btn_action);
        cancelButton = (Button) v.findViewById(R.id.btn_service_cancel);

        // Both buttons share one listener, created lazily by getClickListener.
        v.findViewById(R.id.btn_action).setOnClickListener(getClickListener());
        v.findViewById(R.id.btn_service_cancel).setOnClickListener(getClickListener());
    }

    private View.OnClickListener getClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int btnId = view.getId();
                    if (btnId == R.id.btn_action) {

                        // State is read again at click time because the worker may have moved on
                        // since the last refresh.
                        FileSyncWorker worker = ApplicationContextHandler.getInstance().getCommService() != null ?
                            ApplicationContextHandler.getInstance().getCommService().getFileSyncManager() : null;

                        UpdateState lastState = getUpdateState(worker);
                        int phase = worker != null ? worker.phase : -1;

                        if (lastState == UpdateState.READY_TO_UPDATE) {
                            AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "clickPkgUpdate", null);
                        } else if (lastState == UpdateState.UPDATE_PROGRESS) {
                            // Phase 3 reopens uninstall and phase 10 reopens install. Phase 11
                            // turns Wi-Fi off if it was on, logs whether it was, and restarts the
                            // app.
                            if (phase == 3) {
                                launchUninstall(worker.getUninstallPackage());
                                AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "clickPkgRemoveRelaunch", null);
                            }
                            if (phase == 10) {
                                launchInstall(worker.getFullPath(), worker.getInstallPackage());
                                AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "clickPkgInstallRelaunch", null);
                            }
                            if (phase == 11) {
                                boolean wifi = SystemUtils.isWifiEnabled();
                                if (wifi) {
                                    SystemUtils.setWifiEnabled(false);
                                }
                                AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "clickPkgInstallReboot",
                                        "wifi auto off " + wifi);
                                ApplicationContextHandler.getInstance().restartApp(null);
                            }
                        } else {
                            // Any state other than READY_TO_UPDATE or UPDATE_PROGRESS only warns,
                            // and the state and phase are logged.
                            Toast.makeText(getActivity(), "Unknown action", Toast.LENGTH_LONG).show();
                            AuditLogger.logWarnMessage(AuditLogger.EventCategory.SYSTEM, "unknownActionState", lastState + " | " + phase);
                        }

                    } else if (btnId == R.id.btn_service_cancel) {

                    } else {
                        Log.d(LOG_TAG, "Not implemented for view: " + getResources().getResourceEntryName(view.getId()));
                    }
                }
            };
        }
        return clickListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String src = "Unknown";
        if (requestCode == 102) {
            src = "INSTALL_APP_REQUEST";
            // -1 is Activity.RESULT_OK. The pending name is cleared after launching, so a later
            // result cannot launch it again.
            if (resultCode == -1 && pendingInstallPkg != null) {
                // install successful, launch the installed package
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(pendingInstallPkg);
                startActivity(intent);
                pendingInstallPkg = null;

                // The extra installed notice is shown only on API 23 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    SeriousNotifier.getInstance().showSimpleCustomMessage(getActivity().getString(R.string.package_update_status_installed));
                }
            }
        } else if (requestCode == 101) {
            src = "REMOVE_APP_REQUEST";
        }
        // Every result is logged with its source, code and extras, including unknown request
        // codes.
        AuditLogger.logInfoMessage(AuditLogger.EventCategory.SYSTEM, "PkgUpdateProgressOnactivityResult",
                src + " " + resultCode + " "
                + (data != null && data.getExtras() != null ? data.getExtras().toString() : null));
    }
}
