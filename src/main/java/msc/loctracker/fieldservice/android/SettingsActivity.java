/*
 * Shows a preference screen with device and app status, and lets the user pick language, date
 * format and units. The activity loads a preference fragment and looks up its preferences by key.
 * It removes two groups unless their flags are set, and wires click handlers that mostly open
 * system settings screens. Each refresh cancels the running SettingsLoadTask and starts a new one,
 * which probes system state off the UI thread and writes colored summaries in onPostExecute. The
 * static probes are shared with buildSettingsJson, which packs the same readings into JSON.
 */
package msc.loctracker.fieldservice.android;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import msc.loctracker.config.ServiceConfig;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.CustomListPreference;
import msc.loctracker.fieldservice.comm.CommService;
import msc.loctracker.fieldservice.comm.CommStatus;
import msc.loctracker.fieldservice.orders.OrdersDateRange;
import msc.loctracker.fieldservice.pkg.PkgUpdateActivity;
import msc.loctracker.fieldservice.reports.FieldReportSync;

/**
 * The preference references are kept as fields so that the click handlers, hideUnusedPreferences
 * and SettingsLoadTask.applySummaries all work on the same objects, found once in initPreferences.
 */
public class SettingsActivity extends BaseActivity {

	private static final String logTag = SettingsActivity.class.getName();

    private Preference imeiPref;
    private Preference appVersionPref;
    private Preference connPref;
    private Preference configVersionPref;
    private Preference configNamePref;
    private Preference appConnTypePref;
    private Preference autoSyncPref;
    private Preference autoTimePref;
    private Preference autoTimeZonePref;

    private Preference operatorPref;
    private Preference emulatorPref;
    private Preference stateDownloadPref;
    /**
     * Held as CustomListPreference because updateConnectionSummary needs its setSummaryColor as
     * well as a plain summary.
     */
    private CustomListPreference fileDownloadPref;

    private Preference apnPref;
    private Preference mobileDataPref;
    private Preference roamPref;
    private Preference networkPref;
    private Preference notificationsPref;
    private Preference untrustedSourcePref;

    /**
     * The change listeners copy these three list values into ApplicationContextHandler, and each
     * refresh reads them back from there. So the handler, not the stored preference, decides what
     * is shown.
     */
    private ListPreference langPref;
    private ListPreference dateFormatPref;
    private ListPreference unitsFormatPref;

    /**
     * Both receivers do the same thing, a full refresh. They are registered in onStart and
     * unregistered in onStop, so broadcasts do not start a refresh while the activity is stopped.
     */
    private BroadcastReceiver connStatusReceiver;
    private BroadcastReceiver downloadStatusReceiver;

    /**
     * The one in-flight load. refreshSettings replaces it and cancelSettingsLoad cancels it, so a
     * superseded task that has not yet finished does not write summaries.
     */
    private SettingsLoadTask settingsLoadTask;

    /**
     * Elapsed-realtime timestamp of the last counted tap on the version preference. A tap within
     * 3000 ms of it continues the current tap sequence.
     */
    private long lastClickTime;
    /**
     * Taps counted in the current quick sequence on the version preference. It is reset to 1 after
     * a pause over 3 seconds and to 0 once the sequence fires.
     */
    private int clickCount = 0;

    /**
     * While false, hideUnusedPreferences removes the file download, emulator and state download
     * entries, and the version tap sequence is active. It is saved and restored across recreation.
     */
    private boolean secretSettingsActivated = false;
    /**
     * While false, the network, operator, APN, mobile data, roaming, unknown sources, sync and
     * automatic time entries are removed. It starts true on a fresh start and is read from the
     * saved state on recreation.
     */
    private boolean advancedSettingsActivated = true;
    /**
     * IMEI cached for this activity instance. The first background load fills it, and later loads
     * reuse it.
     */
    private String imei = null;

    /**
     * Created anew by initPreferences; all findPreference lookups go through it.
     */
    SettingsFragment settingsFragment;

    /**
     * Only inflates the settings XML. The activity does all lookups and listener wiring on it once
     * the transaction has been executed.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }


    /**
     * Returns the runtime class of this instance.
     */
    @Override
    protected Class<?> getActivityClass() {
        return SettingsActivity.this.getClass();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Flags are restored before initPreferences so that hideUnusedPreferences removes the right
     * groups. The receivers are only created here and are registered in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setupToolbar();
        // On a fresh start the field defaults stay. On recreation both flags come from
        // onSaveInstanceState, falling back to false if a key is absent.
        if (savedInstanceState != null) {
            secretSettingsActivated = savedInstanceState.getBoolean("secretSettingsActivated", false);
            advancedSettingsActivated = savedInstanceState.getBoolean("advancedSettingsActivated", false);
        }
        initPreferences();
        // Each receiver is created once per activity instance, so the same object can be
        // unregistered in onStop.
        connStatusReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSettings();
            }
        };
        downloadStatusReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                refreshSettings();
            }
        };
    }

    /**
     * These keys must match the ones read in onCreate. Saving the flags keeps the hidden groups
     * the same after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("secretSettingsActivated", secretSettingsActivated);
        savedInstanceState.putBoolean("advancedSettingsActivated", advancedSettingsActivated);
    }

    /**
     * Builds the fragment, looks up every preference by its XML key, hides unwanted groups and
     * installs all listeners. It is called once, from onCreate.
     */
    private void initPreferences() {
        settingsFragment = new SettingsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, settingsFragment, "settingsFragment")
                .commit();

        // commit only schedules the transaction. Executing it now runs the fragment's onCreate, so
        // its preference XML is loaded before the findPreference calls below run.
        getFragmentManager().executePendingTransactions();

        // Each key must exist in R.xml.settings. A missing key yields null here, and the listener
        // setup below would then throw a NullPointerException.
        imeiPref = settingsFragment.findPreference("st_IMEI");
        appVersionPref = settingsFragment.findPreference("st_app_v");
        connPref = settingsFragment.findPreference("st_app_conn");
        configVersionPref = settingsFragment.findPreference("st_app_config_version");
        configNamePref = settingsFragment.findPreference("st_app_config_name");
        operatorPref = settingsFragment.findPreference("st_operator");
        emulatorPref = settingsFragment.findPreference("st_sygic_emulator");
        stateDownloadPref = settingsFragment.findPreference("st_state_download");

        apnPref = settingsFragment.findPreference("st_apn_info");
        mobileDataPref = settingsFragment.findPreference("st_mobile_data");
        roamPref = settingsFragment.findPreference("st_mobile_roam");
        networkPref = settingsFragment.findPreference("st_network_preference");
        notificationsPref = settingsFragment.findPreference("st_notifications");
        untrustedSourcePref = settingsFragment.findPreference("st_mobile_untrusted_src");
        appConnTypePref = settingsFragment.findPreference("st_app_conn_type");
        autoSyncPref = settingsFragment.findPreference("st_auto_sync_disabled");

        // These casts need the XML entries to be ListPreference, and CustomListPreference for
        // st_fileDownload. Any other type fails here with ClassCastException.
        langPref = (ListPreference) settingsFragment.findPreference("st_lang");
        dateFormatPref = (ListPreference) settingsFragment.findPreference("st_dateFormat");
        unitsFormatPref = (ListPreference) settingsFragment.findPreference("st_unitsFormat");
        fileDownloadPref = (CustomListPreference) settingsFragment.findPreference("st_fileDownload");
        autoTimePref = settingsFragment.findPreference("st_auto_time");
        autoTimeZonePref = settingsFragment.findPreference("st_auto_time_zone");

        // Must run after the lookups because it removes the very objects just found. The fields
        // keep referencing the removed preferences afterwards.
        hideUnusedPreferences();

        // Tapping the version quickly several times opens the package update screen
        appVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Worked sequence: the first tap after a pause over 3000 ms sets the count to 1.
                // Each following tap within 3000 ms of the previous one raises it to 2, 3, 4 and
                // 5. The sixth such tap sees a count of 5 and fires. When the flag is already
                // true, taps are ignored.
                if (!secretSettingsActivated) {
                    if (SystemClock.elapsedRealtime() - lastClickTime > 3000) {
                        clickCount = 1;
                        lastClickTime = SystemClock.elapsedRealtime();
                    } else if (clickCount >= 5) {
                        clickCount = 0;
                        secretSettingsActivated = false;

                        // start package update activity
                        CommService commService = ApplicationContextHandler.getInstance().getCommService();
                        // commState 1 is the code that commStatusSpan shows in green. With any
                        // other state, or no service, only the no-connection toast appears, and
                        // since the count is already 0 a new sequence is needed.
                        boolean serverAvailable = commService != null && commService.getSyncState().commState == 1;
                        if (serverAvailable) {
                            // A sync is started first. The update screen opens only if the service
                            // has a file sync manager, but this screen is finished either way.
                            commService.tryStartSync();
                            if (commService.getFileSyncManager() != null) {
                                Intent updateIntent = new Intent(SettingsActivity.this, PkgUpdateActivity.class);
                                startActivity(updateIntent);
                            }
                            SettingsActivity.this.finish();
                        } else {
                            Toast.makeText(SettingsActivity.this, R.string.package_update_status_no_server_connection2, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        lastClickTime = SystemClock.elapsedRealtime();
                        clickCount++;
                    }
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs. The other handlers below do the same.
                return false;
            }
        });

        // Opens the system APN editor. On API 22 and later a "sub_id" extra of 1 is attached.
        apnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent apnIntent = new Intent(android.provider.Settings.ACTION_APN_SETTINGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    apnIntent.putExtra("sub_id", 1);
                }
                SettingsActivity.this.startActivity(apnIntent);
                return false;
            }
        });

        // Opens the emulator activity, which is reachable only while the secret group is shown.
        emulatorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent emulatorIntent = new Intent(getApplicationContext(),SygicEmulatorActivity.class);
                SettingsActivity.this.startActivity(emulatorIntent);
                return false;
            }
        });

        // Queues a request for the latest field report state on the comm service, tagged with the
        // given result key and category, and confirms with a toast.
        stateDownloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // buildLatestStateRequest returns a string array, and the whole array is passed on
                // to queueMessage.
                String text[] = FieldReportSync.buildLatestStateRequest();
                String url = text[0];
                AuditLogger.logInfoMessage( AuditLogger.EventCategory.FIELD_REPORT, "st_state_download", "Going to call for field reports latest state" );
                ApplicationContextHandler.getInstance().getCommService().queueMessage(text, "data.transport.result.pull.latest.field.reports", "FieldReports");
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.settings_conf_state_downloader_info), Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
        });

        // Targets the data usage activity of the system Settings app by explicit component. Where
        // it is absent, ActivityNotFoundException is caught and only logged, so the tap does
        // nothing.
        mobileDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent mobileDataIntent = new Intent(Intent.ACTION_MAIN, null);
                    mobileDataIntent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$DataUsageSummaryActivity"));
                    startActivity(mobileDataIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.v(logTag, "Data settings usage Activity is not present");
                }
                return false;
            }
        });

        // Opens the system data roaming settings screen.
        roamPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent roamIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(roamIntent);
                return false;
            }
        });

        // Opens the system data roaming settings screen, the same target as the roaming entry.
        networkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent networkIntent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(networkIntent);
                return false;
            }
        });

        // Opens the notification settings for this app, passing its package name and uid as
        // extras.
        notificationsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent NotificationsIntent = new Intent();
                NotificationsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                NotificationsIntent.putExtra("app_package", getPackageName());
                NotificationsIntent.putExtra("app_uid", getApplicationInfo().uid);
                startActivity(NotificationsIntent);
                return false;
            }
        });

        // Opens the system security settings screen. The summary of this entry reflects
        // INSTALL_NON_MARKET_APPS.
        untrustedSourcePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent noIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                startActivity(noIntent);
                return false;
            }
        });

        // Opens the system sync settings screen. Its master auto-sync switch is what the load task
        // reports.
        autoSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent noIntent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                startActivity(noIntent);
                return false;
            }
        });


        // The value is lower-cased only to test for the "-" sentinel; the original case is stored.
        // An empty value or "-" clears the tag, and applyLocale(null) then applies the choice.
        // Returning true lets the ListPreference keep the new value.
        langPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String lang = newValue!=null ? newValue.toString().toLowerCase() : null;
                if(!TextUtils.isEmpty(lang) && !lang.equals("-")) {
                    ApplicationContextHandler.setSelectedLocaleTag(newValue.toString());
                } else {
                    ApplicationContextHandler.setSelectedLocaleTag(null);
                }
                ApplicationContextHandler.getInstance().applyLocale(null);
                return true;
            }
        });

        // Follows the language listener's pattern. Empty or "-" clears the stored format, and any
        // other value is stored as given. The refresh then rewrites the summary through
        // dateFormatSummary.
        dateFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String dateFormat = newValue!=null ? newValue.toString() : null;
                if(!TextUtils.isEmpty(dateFormat) && !dateFormat.equals("-")) {
                    ApplicationContextHandler.getInstance().setSelectedDateFormat(newValue.toString());
                } else {
                    ApplicationContextHandler.getInstance().setSelectedDateFormat(null);
                }

                refreshSettings();
                return true;
            }
        });

        // Same pattern for units; the refresh shows the new choice through unitsSummary.
        unitsFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String unitsFormat = newValue!=null ? newValue.toString() : null;
                if(!TextUtils.isEmpty(unitsFormat) && !unitsFormat.equals("-")) {
                    ApplicationContextHandler.getInstance().setSelectedUnitsFormat(newValue.toString());
                } else {
                    ApplicationContextHandler.getInstance().setSelectedUnitsFormat(null);
                }

                refreshSettings();
                return true;
            }
        });

        // Only an empty choice or "-" acts, by stopping the comm service threads. Other values are
        // simply accepted, and the refresh then resets the value to the service's current status
        // text. newValue must be non-null for toString.
        fileDownloadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(TextUtils.isEmpty(newValue.toString()) || TextUtils.equals(newValue.toString(), "-")) {
                    //stop file  download
                    ApplicationContextHandler.getInstance().getCommService().stopThreads();
                }
                refreshSettings();
                return true;
            }
        });
    }

    /**
     * Receivers are registered before the refresh. A status broadcast arriving during the load
     * therefore starts another refresh, which cancels and replaces the running task.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(connStatusReceiver, new IntentFilter("CONNSTATUS_BROADCAST"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadStatusReceiver, new IntentFilter("SYSTEM_DOWNLOAD_STATUS_BROADCAST"));
        // onResume also calls refreshSettings right after, so on a normal start this first task is
        // usually cancelled and replaced by the second.
        refreshSettings();
    }
    // called when going to background
    @Override
    public void onStop() {
        super.onStop();
        // Cancelling first means no task writes to the screen while it is hidden. The refresh in
        // onStart covers a restart.
        cancelSettingsLoad();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStatusReceiver);
    }
    // called when finishing
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling cancel on a finished or already cancelled AsyncTask returns false and changes
        // nothing, so repeating it here has no side effect.
        cancelSettingsLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes whenever the screen returns to the foreground, for example after the user
        // comes back from one of the system settings screens opened above. The summaries then show
        // the changed values.
        refreshSettings();
    }

    /**
     * Removes entries from the st_other category according to the two flags; nothing is removed if
     * that category is missing. Removed entries still get their summaries set by applySummaries,
     * but are not displayed.
     */
    private void hideUnusedPreferences() {
        PreferenceCategory otherCat = (PreferenceCategory) settingsFragment.findPreference("st_other");
        if(otherCat != null) {
            // Removing happens only here, once, so later flag changes do not hide or re-add
            // entries until the activity is recreated.
            if (!secretSettingsActivated) {
                otherCat.removePreference(fileDownloadPref);
                otherCat.removePreference(emulatorPref);
                otherCat.removePreference(stateDownloadPref);
            }

            if (!advancedSettingsActivated) {
                otherCat.removePreference(networkPref);
                otherCat.removePreference(operatorPref);
                otherCat.removePreference(apnPref);
                otherCat.removePreference(mobileDataPref);
                otherCat.removePreference(roamPref);
                otherCat.removePreference(untrustedSourcePref);
                otherCat.removePreference(autoSyncPref);
                otherCat.removePreference(autoTimePref);
                otherCat.removePreference(autoTimeZonePref);
            }
        }
    }

    /**
     * Only go_to_main is handled here; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.go_to_main:
                openMainActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the main screen; this activity is not finished here.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(getApplicationContext(), MainActivityTabbed.class);
        startActivity(mainIntent);
    }

    /**
     * Requests cancellation with interruption. AsyncTask then skips onPostExecute, and
     * applySummaries also checks isCancelled.
     */
    public void cancelSettingsLoad() {
        if (settingsLoadTask != null) {
            settingsLoadTask.cancel(true);
        }
    }

    /**
     * Replaces any running load with a fresh task. A new instance is needed because an AsyncTask
     * can execute only once. The empty OrdersDateRange array only satisfies the parameter type;
     * the loader does not read it.
     */
    public synchronized void refreshSettings() {
        cancelSettingsLoad();
        settingsLoadTask = new SettingsLoadTask();
        settingsLoadTask.execute(new OrdersDateRange[0]);
    }

    /**
     * Reads system state into its own fields in the background and applies them on the UI thread.
     * The Object[] result carries no data; the fields pass the readings between the two phases.
     */
    private class SettingsLoadTask extends AsyncTask<OrdersDateRange, Void, Object[]> {

        /**
         * Starting values apply to each new task, since refreshSettings creates a new instance.
         * They remain only where a probe does not assign, as with untrustedSourceEnabled when the
         * setting is missing.
         */
        boolean mobileDataEnabled = false;
        boolean roamEnabled = false;
        boolean untrustedSourceEnabled = false;
        boolean syncDisabled = false;
        String apnInfo = "Unknown";
        String operatorName;
        String preferredNetwork = "Unknown";
        String autoTime = "Unknown";
        String autoTimeZone = "Unknown";
        boolean notificationsEnabled = false;

        /**
         * Runs on a worker thread, so only probes and field writes happen here, with no view
         * access.
         */
        @Override
        protected Object[] doInBackground(OrdersDateRange... params) {
            return loadSettingsInBackground(params);
        }

        /**
         * AsyncTask calls this on the UI thread, and only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object[] result) {
            applySummaries(result);
        }

        /**
         * Resolves the IMEI once, then calls the same static probes as buildSettingsJson and
         * stores each result in a field.
         */
        protected Object[] loadSettingsInBackground(OrdersDateRange... params) {
            Object[] res = new Object[2];

            mobileDataEnabled = false;
            // The IMEI is read only while none is cached. An invalid value is replaced by
            // CommService's default IMEI. With no TelephonyManager it stays null, the summary is
            // empty and the next load tries again.
            if (imei == null) {
                TelephonyManager tm = (TelephonyManager) SettingsActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String imeiVal = CommService.getImei(tm);
                    if (CommService.isInvalidImei(imeiVal)) {
                        imeiVal = CommService.getDefaultImei();
                    }
                    imei = imeiVal;
                }
            }

            mobileDataEnabled = isMobileDataEnabled(getApplicationContext());
            operatorName = carrierName(getApplicationContext());
            roamEnabled = isRoamingEnabled(getApplicationContext());

            preferredNetwork = preferredNetworkModeName();
            autoTime = autoTimeState();
            autoTimeZone = autoTimeZoneState();

            // INSTALL_NON_MARKET_APPS equal to 1 counts as enabled, any other value as disabled. A
            // missing setting throws and leaves the field false.
            try {
                int allowUnknownSources = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
                if (allowUnknownSources == 1) {
                    untrustedSourceEnabled = true;
                } else {
                    untrustedSourceEnabled = false;
                }
            } catch (Settings.SettingNotFoundException e) {
            }

            // getMasterSyncAutomatically reports the global auto-sync switch; the field stores its
            // negation.
            syncDisabled = !ContentResolver.getMasterSyncAutomatically();

            apnInfo = apnInfo(getApplicationContext());

            // Asks the compat notification manager whether notifications are enabled for this app.
            notificationsEnabled = NotificationManagerCompat.from(getBaseContext()).areNotificationsEnabled();

            return res;
        }

        /**
         * Runs on the UI thread. It returns early, leaving the earlier summaries, when the task
         * was cancelled or there is no comm service. Otherwise it sets every summary in turn,
         * including those on preferences removed by hideUnusedPreferences.
         */
        protected void applySummaries(Object[] res) {
            if (isCancelled()){
                return;
            }
            final CommService commService = ApplicationContextHandler.getInstance().getCommService();
            if (commService == null) {
                return;
            }

            // A null IMEI clears the summary until a later load finds one.
            imeiPref.setSummary(SettingsActivity.this.imei);

            try {
                appVersionPref.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                appVersionPref.setSummary("--");
            }

            // commState drives the connection label. For the type label, the Wi-Fi flag is checked
            // before the mobile flag, so it wins when both are set.
            final CommStatus commStatus = commService.getSyncState();
            CharSequence connStatus = commStatusSpan(commStatus.commState, getApplicationContext());
            connPref.setSummary(connStatus);

            Spannable connectionStatusSpan;
            if (commStatus.connectingViaWifi) {
                connectionStatusSpan = new SpannableString(getString(R.string.settings_comm_type_wifi));
                connectionStatusSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_green)), 0, connectionStatusSpan.length(), 0);
            } else if (commStatus.connectingViaMobile) {
                connectionStatusSpan = new SpannableString(getString(R.string.settings_comm_type_mobile));
                connectionStatusSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_green)), 0, connectionStatusSpan.length(), 0);
            } else {
                connectionStatusSpan = new SpannableString(getString(R.string.settings_comm_type_none));
                connectionStatusSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, connectionStatusSpan.length(), 0);
            }
            appConnTypePref.setSummary(connectionStatusSpan);

            // Without a service config, the version line shows a red notice and the name shows
            // "--".
            ServiceConfig config = ApplicationContextHandler.getInstance().getServiceConfig();
            if (config != null) {
                configVersionPref.setSummary(config.getVersion());
                configNamePref.setSummary(config.getPublicName());
            } else {
                Spannable noConfig = new SpannableString(getString(R.string.settings_conf_details_no_config));
                noConfig.setSpan(new ForegroundColorSpan(Color.RED), 0, noConfig.length(), 0);
                configVersionPref.setSummary(noConfig);
                configNamePref.setSummary("--");
            }

            // A null operator name shows "--". The same name picks the expected APN in
            // apnStatusSpan.
            operatorPref.setSummary(operatorName != null ? operatorName : "--");
            apnPref.setSummary(apnStatusSpan(apnInfo, operatorName, getApplicationContext()));
            mobileDataPref.setSummary(mobileDataSpan(mobileDataEnabled, getApplicationContext()));
            roamPref.setSummary(enabledSpan(roamEnabled, getApplicationContext()));
            networkPref.setSummary(networkModeSpan(preferredNetwork, getApplicationContext()));

            // For notifications and unknown sources, green means on and red means off.
            Spannable notificationStatusSpan = new SpannableString(notificationsEnabled ? getString(R.string.settings_conf_enabled) : getString(R.string.settings_conf_disabled));
            notificationStatusSpan.setSpan(notificationsEnabled ? new ForegroundColorSpan(getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, notificationStatusSpan.length(), 0);
            notificationsPref.setSummary(notificationStatusSpan);

            autoTimePref.setSummary(enabledStateSpan(autoTime, getApplicationContext()));
            autoTimeZonePref.setSummary(enabledStateSpan(autoTimeZone, getApplicationContext()));

            Spannable untrustedSourceEnabledSpan = new SpannableString(untrustedSourceEnabled ? getString(R.string.settings_conf_enabled) : getString(R.string.settings_conf_disabled));
            untrustedSourceEnabledSpan.setSpan(untrustedSourceEnabled ? new ForegroundColorSpan(getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, untrustedSourceEnabledSpan.length(), 0);
            untrustedSourcePref.setSummary(untrustedSourceEnabledSpan);

            // Master sync uses reversed colors. When the switch is off, "disabled" is shown in
            // green; when it is on, "enabled" is shown in red.
            Spannable syncDisabledSpan = new SpannableString(syncDisabled ? getString(R.string.settings_conf_disabled) : getString(R.string.settings_conf_enabled));
            syncDisabledSpan.setSpan(syncDisabled ? new ForegroundColorSpan(getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, syncDisabledSpan.length(), 0);
            autoSyncPref.setSummary(syncDisabledSpan);

            // An empty tag is shown as "-", so the list selects its default entry. setValue called
            // from code does not invoke the change listener, so the locale is not re-applied here.
            String lang = ApplicationContextHandler.getSelectedLocaleTag();
            if(TextUtils.isEmpty(lang)){
                langPref.setValue("-");
                langPref.setSummary(localeSummary(lang));

            }else {
                langPref.setValue(lang);
                langPref.setSummary(localeSummary(lang));
            }

            // Follows the language entry; dateFormatSummary matches codes exactly, so an unlisted
            // code shows the default label.
            String dateFormat = ApplicationContextHandler.getSelectedDateFormat();
            if(TextUtils.isEmpty(dateFormat)){
                dateFormatPref.setValue("-");
                dateFormatPref.setSummary(dateFormatSummary(dateFormat));
            }else{
                dateFormatPref.setValue(dateFormat);
                dateFormatPref.setSummary(dateFormatSummary(dateFormat));
            }

            // Same handling for the units choice.
            String unitsFormat = ApplicationContextHandler.getSelectedUnitsFormat();
            if(TextUtils.isEmpty(unitsFormat)){
                unitsFormatPref.setValue("-");
                unitsFormatPref.setSummary(unitsSummary(unitsFormat));
            }else{
                unitsFormatPref.setValue(unitsFormat);
                unitsFormatPref.setSummary(unitsSummary(unitsFormat));
            }

            // A null status is stored as "-" in the line below.
            String fileDownloadStatus = ApplicationContextHandler.getInstance().getCommService().getStatusText();
            // These first steps are required only to set the preference value, if we don't want to call stop thread on first page load
            fileDownloadPref.setValue(fileDownloadStatus != null ? fileDownloadStatus : "-");
            // The text and color come from the status string and the comm service flags.
            updateConnectionSummary(fileDownloadStatus, fileDownloadPref);
        }

        /**
         * A null status gives the disconnected text in the light color. Otherwise the text starts
         * as "Connected to" or "Disconnected" depending on fileSyncEnabled, and gains a size pair
         * while shuttingDown is set. It gets the COMPLETE prefix and green color when running is
         * set, else the red color.
         */
        private void updateConnectionSummary(final String summaryString, final CustomListPreference filePref) {
            String summary;
            int colorId;
            if (summaryString == null) {
                summary = getApplication().getString(R.string.settings_wifi_disconnected2);
                colorId = R.color.text_light;
            } else {
                CommService commService = ApplicationContextHandler.getInstance().getCommService();
                if (CommService.fileSyncEnabled.get()) {
                    summary = "Connected to: " + summaryString + ", speed: " + CommService.errorCount + "KB/s";
                } else {
                    summary = "Disconnected: " + summaryString;
                }
                if (commService.shuttingDown) {
                    // Each value is divided by 1024*1024 and rounded. For example, 5242880 and
                    // 10485760 append ", 5/10MB".
                    summary += ", " + Math.round(commService.retryDelay / (1024 * 1024)) + "/" + Math.round(commService.pollInterval / (1024 * 1024)) + "MB";
                }
                if (CommService.running.get()) {
                    summary = "COMPLETE:   " + summary;
                    colorId = R.color.text_green;
                } else {
                    colorId = R.color.text_red1;
                }
            }
            filePref.setSummaryColor(colorId);
            filePref.setSummary(summary);
        }

        /**
         * Nothing is undone on cancel; any fields already written are dropped with the task.
         */
        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Lower-cases the tag, so "EN-US" matches "en-us" and "LT" gives the locale_lt string. Null
     * becomes "", and it maps to the default label, as "-" and any unlisted tag do.
     */
    private static String localeSummary(String langTag) {
        if (langTag == null) {
            langTag = "";
        }
        String langName = langTag.toLowerCase();

        switch (langName) {
            case "-":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
                break;
            case "en":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_en);
                break;
            case "en-us":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_en_us);
                break;
            case "lt":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_lt);
                break;
            case "pl":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_pl);
                break;
            case "ru":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_ru);
                break;
            case "de":
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_de);
                break;
            default:
                langName = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
        }

        return langName;
    }

    /**
     * Null is treated as "". "-", "" and unlisted codes all get the default label. The four codes
     * match exactly: "DMY_DOT_24H" gets its own string, while "dmy_dot_24h" gets the default.
     */
    private static String dateFormatSummary(String dateFormat) {
        String dateFormatSummary = dateFormat != null ? dateFormat : "";

        switch (dateFormatSummary) {
            case "-":
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
                break;
            case "YMD_DASH_24H":
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.date_format_system_YMD_DASH_24H);
                break;
            case "YMD_DOT_24H":
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.date_format_system_YMD_DOT_24H);
                break;
            case "MDY_SLASH_12H":
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.date_format_system_MDY_SLASH_12H);
                break;
            case "DMY_DOT_24H":
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.date_format_system_DMY_DOT_24H);
                break;
            default:
                dateFormatSummary = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
        }
        return dateFormatSummary;
    }

    /**
     * Null becomes "". METRIC, BRITISH and AMERICAN are matched exactly, and anything else gets
     * the default label.
     */
    private static String unitsSummary(String langTag) {
        String unitsSummary = langTag != null ? langTag : "";

        switch (unitsSummary) {
            case "-":
                unitsSummary = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
                break;
            case "METRIC":
                unitsSummary = ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_system_METRIC);
                break;
            case "BRITISH":
                unitsSummary = ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_system_BRITISH);
                break;
            case "AMERICAN":
                unitsSummary = ApplicationContextHandler.getInstance().getString(R.string.measurement_unit_system_AMERICAN);
                break;
            default:
                unitsSummary = ApplicationContextHandler.getInstance().getString(R.string.locale_default);
        }
        return unitsSummary;
    }

    /**
     * Maps the comm state code to a colored label: 1 green, 0 and 3 red, 2 black. Any other code
     * gives a black "--".
     */
    public static Spannable commStatusSpan(int connectionStatusCode, Context context) {
        Spannable ss;
        switch (connectionStatusCode) {
            case 0:
                ss = new SpannableString(context.getString(R.string.settings_comm_status0));
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
                break;
            case 1:
                ss = new SpannableString(context.getString(R.string.settings_comm_status1));
                ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)), 0, ss.length(), 0);
                break;
            case 2:
                ss = new SpannableString(context.getString(R.string.settings_comm_status2));
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
                break;
            case 3:
                ss = new SpannableString(context.getString(R.string.settings_comm_status3));
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
                break;
            default:
                ss = new SpannableString("--");
                ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
        }
        return ss;
    }

    /**
     * Mobile data label, green when enabled and red when disabled.
     */
    public static Spannable mobileDataSpan(boolean mobileDataEnabled, Context context ){
        Spannable ss = new SpannableString(context.getString(mobileDataEnabled? R.string.settings_conf_mobile_data_enabled : R.string.settings_conf_mobile_data_disabled));
        ss.setSpan(mobileDataEnabled? new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);

        return ss;
    }

    /**
     * General enabled or disabled label with the same green and red colors.
     */
    public static Spannable enabledSpan(boolean enabled, Context context ){
        Spannable ss = new SpannableString(context.getString(enabled? R.string.settings_conf_enabled : R.string.settings_conf_disabled));
        ss.setSpan(enabled? new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);

        return ss;
    }

    /**
     * Shows the state text as given. Only the exact string "Enabled", as returned by autoTimeState
     * or autoTimeZoneState, is green, so "Disabled" and "Unknown" are both red.
     */
    public static Spannable enabledStateSpan(String stateInfo, Context context ){
        Spannable ss = new SpannableString(stateInfo);
        boolean enabledState = "Enabled".equals(stateInfo);
        ss.setSpan(enabledState? new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);

        return ss;
    }

    /**
     * Picks the expected APN string for a few operator names, compared ignoring case. For any
     * other or a null name it stays "", which apnInfo never returns. "Unknown" and mismatches are
     * red, an exact match is green. For example, "default,supl: x" against an expected "default:
     * x" stays red.
     */
    public static Spannable apnStatusSpan(String apnInfo, String operatorName, Context context) {
        String expectedApnInfo = "";

        // expected APN per mobile operator
        if (operatorName != null && operatorName.equalsIgnoreCase("Tele2")) {
            expectedApnInfo = "default: apn-one.example";
        }
        if (operatorName != null && (operatorName.equalsIgnoreCase("Omnitel") || operatorName.equalsIgnoreCase("Telia LT"))) {
            expectedApnInfo = "default: apn-two.example";
        }
        if (operatorName != null && operatorName.equalsIgnoreCase("Bite")) {
            expectedApnInfo = "default: corpapn";
        }

        Spannable ss = new SpannableString(apnInfo);
        if (TextUtils.equals(apnInfo, "Unknown")) {
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
        } else if (expectedApnInfo.equals(apnInfo)) {
            ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)), 0, ss.length(), 0);
        } else {
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
        }
        return ss;
    }

    /**
     * Only NETWORK_MODE_GSM_UMTS, the name for setting value 3, is green. Every other mode,
     * including "Unknown", is black.
     */
    public static Spannable networkModeSpan(String networkMode, Context context){
        Spannable ss = new SpannableString(networkMode);

        final boolean preferredNetwork = "NETWORK_MODE_GSM_UMTS".equals(networkMode);
        ss.setSpan( preferredNetwork? new ForegroundColorSpan(context.getResources().getColor(R.color.text_green)) : new ForegroundColorSpan(Color.BLACK), 0, ss.length(), 0);
        return ss;
    }

    /**
     * Collects the same readings as SettingsLoadTask into a JSON object through the application
     * context, without needing this activity. Some keys differ from the task's field names, such
     * as carrierName and untrustedSrcEnabled. untrustedSrcEnabled is left out entirely when the
     * setting is missing.
     */
    public static org.json.simple.JSONObject buildSettingsJson() {
        org.json.simple.JSONObject settingsJson = new org.json.simple.JSONObject();

        ApplicationContextHandler context = ApplicationContextHandler.getInstance();
        settingsJson.put("mobileDataEnabled", isMobileDataEnabled(context));
        settingsJson.put("carrierName", carrierName(context));
        settingsJson.put("roamEnabled", isRoamingEnabled(context));
        settingsJson.put("preferredNetwork", preferredNetworkModeName());
        settingsJson.put("autoTime", autoTimeState());
        settingsJson.put("autoTimeZone", autoTimeZoneState());

        boolean syncDisabled = !ContentResolver.getMasterSyncAutomatically();
        settingsJson.put("syncDisabled", syncDisabled);

        try {
            int allowUnknownSources = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
            if (allowUnknownSources == 1) {
                settingsJson.put("untrustedSrcEnabled", true);
            } else {
                settingsJson.put("untrustedSrcEnabled", false);

            }
        } catch (Settings.SettingNotFoundException e) {
        }
        settingsJson.put("apnInfo", apnInfo(context));

        settingsJson.put("notificationsEnabled", NotificationManagerCompat.from(context).areNotificationsEnabled());

        return settingsJson;
    }

    /**
     * Reads the global "preferred_network_mode" value and maps 0 to 11 to names; for example, 9
     * gives NETWORK_MODE_LTE_GSM_WCDMA. getInt without a default throws for a missing setting,
     * which, like an out-of-range value, leaves "Unknown".
     */
    public static String preferredNetworkModeName() {
        String preferredNetworkMode = "Unknown";
        try {
                int networkMode = android.provider.Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), "preferred_network_mode");
                switch (networkMode) {
                    case 0: preferredNetworkMode = "NETWORK_MODE_WCDMA_PREF"; break;
                    case 1: preferredNetworkMode = "NETWORK_MODE_GSM_ONLY"; break;
                    case 2: preferredNetworkMode = "NETWORK_MODE_WCDMA_ONLY"; break;
                    case 3: preferredNetworkMode = "NETWORK_MODE_GSM_UMTS"; break;
                    case 4: preferredNetworkMode = "NETWORK_MODE_CDMA"; break;
                    case 5: preferredNetworkMode = "NETWORK_MODE_CDMA_NO_EVDO"; break;
                    case 6: preferredNetworkMode = "NETWORK_MODE_EVDO_NO_CDMA"; break;
                    case 7: preferredNetworkMode = "NETWORK_MODE_GLOBAL"; break;
                    case 8: preferredNetworkMode = "NETWORK_MODE_LTE_CDMA_EVDO"; break;
                    case 9: preferredNetworkMode = "NETWORK_MODE_LTE_GSM_WCDMA"; break;
                    case 10: preferredNetworkMode = "NETWORK_MODE_LTE_CMDA_EVDO_GSM_WCDMA"; break;
                    case 11: preferredNetworkMode = "NETWORK_MODE_LTE_ONLY"; break;
                    default: preferredNetworkMode = "Unknown"; break;
                }
        } catch (Settings.SettingNotFoundException e) {
        }

        return preferredNetworkMode;
    }

    /**
     * A default of -1 makes a missing setting fall to "Unknown". 0 and 1 map to "Disabled" and
     * "Enabled", the exact strings that enabledStateSpan tests.
     */
    public static String autoTimeState() {
        String autoTimeState = "Unknown";
        switch (android.provider.Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), android.provider.Settings.Global.AUTO_TIME, -1)) {
            case 0: autoTimeState = "Disabled"; break;
            case 1: autoTimeState = "Enabled"; break;
            default: autoTimeState = "Unknown"; break;
        }

        return autoTimeState;
    }

    /**
     * Same mapping, applied to the automatic time zone setting.
     */
    public static String autoTimeZoneState() {
        String autoTimeState = "Unknown";
        switch (android.provider.Settings.Global.getInt(ApplicationContextHandler.getInstance().getContentResolver(), android.provider.Settings.Global.AUTO_TIME_ZONE, -1)) {
            case 0: autoTimeState = "Disabled"; break;
            case 1: autoTimeState = "Enabled"; break;
            default: autoTimeState = "Unknown"; break;
        }

        return autoTimeState;
    }

    /**
     * Queries the current carriers entry for its type and apn columns. It returns "type: apn" for
     * the first row whose type contains "default" and whose APN is one of three fixed names,
     * skipping other rows. With no match or no cursor it returns "Unknown". The finally block
     * closes the cursor on the early return too.
     */
    public static String apnInfo(Context context) {
        String APN_TYPE_SELECT = "type";
        String APN_SELECT = "apn";
        String CURRENT_APN_SELECTOR = "current";
        Cursor cursor = null;

        // query the current APN
        String[] projection = new String[] { APN_TYPE_SELECT,
                APN_SELECT};

        try {
            Uri.Builder builder = Uri.withAppendedPath(
                    Telephony.Carriers.CONTENT_URI, CURRENT_APN_SELECTOR).buildUpon();

            cursor = context.getContentResolver().query(builder.build(), projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String apn_type_val = cursor.getString(0);
                String apn_val = cursor.getString(1);

                // contains rather than equals, so a type list such as "default,supl" also
                // qualifies and is returned in full.
                if ((apn_type_val != null) && (apn_type_val.contains("default"))
                        && (apn_val != null)) {

                        // we found current APN
                        if (apn_val.equals("apn-one.example")) {
                            return apn_type_val + ": " + apn_val;
                        } else if (apn_val.equals("corpapn")) {
                            return apn_type_val + ": " + apn_val;
                        } else if (apn_val.equals("apn-two.example")) {
                            return apn_type_val + ": " + apn_val;
                        }
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return "Unknown";
    }

    /**
     * Starts from the global DATA_ROAMING value; a missing value reads as -1, which means false.
     * On API 22 and later, the first active subscription's roaming flag replaces it. If that list
     * is null or empty, the global value stands.
     */
    public static boolean isRoamingEnabled(Context context) {
        final String DATA_ROAMING = Settings.Global.DATA_ROAMING;
        int value = Settings.Global.getInt(context.getContentResolver(), DATA_ROAMING, -1);

        boolean roamingEnabled = value == 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {
                List<SubscriptionInfo> availableSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (availableSubscriptionInfoList != null) {
                    for (SubscriptionInfo subscriptionInfo : availableSubscriptionInfoList) {
                        roamingEnabled = subscriptionInfo.getDataRoaming() == 1;
                        break; // only the first subscription counts
                    }
                }
            }
        }

        return roamingEnabled;
    }


    /**
     * Returns the network operator name from TelephonyManager. The operator summary shows it, and
     * apnStatusSpan uses it to pick the expected APN.
     */
    public static String carrierName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tm.getNetworkOperatorName();
        return carrierName;
    }

    /**
     * Calls the hidden getMobileDataEnabled method by reflection. getDeclaredMethod finds it only
     * if the runtime class declares it itself. Any failure, such as a missing method or an access
     * error, leaves the result false.
     */
    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // Class.forName on the object's own class name yields its runtime class, so the lookup
            // targets the actual implementation class.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
        }
        return mobileDataEnabled;
    }
}
