/*
 * Acts as the process-wide Application. On creation it publishes itself as a static singleton,
 * restores the saved server config, field report templates and language, and registers the local
 * broadcast receiver for the transport. It then starts and binds the comm service, starts binding
 * the navigation app's remote API, and schedules the first status alarm. The static preference
 * helpers reach the private preferences file through that singleton, so they need onCreate to have
 * run first. Getters derived from the config fall back to empty menus or null when no config is
 * saved.
 */
package msc.loctracker.fieldservice.android;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.json.simple.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.remote.client.RemoteApi;
import app.remote.client.ServiceListener;
import msc.loctracker.config.ConfigJsonMapper;
import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.MapsType;
import msc.loctracker.config.MenuItemList;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.SyncSnapshot;
import msc.loctracker.config.TaskAttachmentsConfig;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TransferTask;
import msc.loctracker.fieldservice.android.utils.TransportRequestFactory;
import msc.loctracker.fieldservice.comm.CommService;
import msc.loctracker.fieldservice.comm.DeviceConnStatus;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;
import msc.loctracker.preferences.DateFormatOptions;
import msc.loctracker.preferences.DateFormatPreference;
import msc.loctracker.preferences.DateFormatStyle;
import msc.loctracker.preferences.MeasurementUnitPreference;
import msc.loctracker.preferences.UnitSystem;

/**
 * The application: holds the saved server config and the app's settings, starts and binds the
 * comm service, and hands out the navigation app's remote API.
 */
public class ApplicationContextHandler extends Application {
    private static final String TAG = ApplicationContextHandler.class.getCanonicalName();

    /**
     * 60 * 1000 = 60000 ms, one minute. AlarmManager.set schedules a single alarm, so each further
     * tick needs another setNextAlarm call.
     */
    private static final long ALARM_INTERVAL_MS = 60 * 1000;

    /**
     * Assigned at the start of onCreate. prefs() and the static helpers built on it dereference
     * it, so they cannot be used earlier.
     */
    private static ApplicationContextHandler instance;

    /**
     * When set, images are processed in place and no original copy is kept.
     */
    public static boolean enabled;

    // device clock + serverTimeOffset = server clock; null until the server has told its time
    private static Long serverTimeOffset;

    /**
     * An empty value stops getSygicApi from creating the remote API at all.
     */
    public String navigationPackage;

    /**
     * Null when nothing is saved or the saved text cannot be parsed; every config getter checks
     * for this.
     */
    private ServiceConfig config;
    private TransferTask fieldReportTemplates;
    private CommService commService;
    private RemoteApi sygicApi;
    /**
     * Written from the connection callbacks and read inside getSygicApi, so it is volatile.
     */
    private volatile boolean sygicConnected;
    private DataTransportReceiver dataTransportReceiver;
    /**
     * Starts as true, meaning the messages tab is not on screen.
     */
    private boolean messagesInBackground = true;
    /**
     * Only touched inside synchronized methods, which use this object as the lock.
     */
    private final Map<String, Long> trackEvents = new HashMap<>();

    public static ApplicationContextHandler getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before loadConfig and the other preference reads, because they go through the
        // static prefs(), which reads instance.
        instance = this;
        new CrashReporter(this);
        // Has to be read before getSygicApi below, which skips creating the API when the package
        // name is empty.
        navigationPackage = getPreferences().getString("navigationPackage", getString(R.string.navigation_package));
        config = loadConfig();
        fieldReportTemplates = loadFieldReportTemplates();
        loadSavedLocale();
        // Runs after loadConfig because the receiver's intent filter is built from config.
        registerDataTransportReceiver();

        Intent commIntent = new Intent(this, CommService.class);
        // startService keeps the service running apart from the binding. bindService delivers the
        // binder asynchronously to commConnection, so commService stays null until then.
        startService(commIntent);
        bindService(commIntent, commConnection, Context.BIND_AUTO_CREATE);
        // The result is ignored here; this call only starts the binding so the API can be ready
        // later.
        getSygicApi();
        setNextAlarm();
    }

    private final ServiceConnection commConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves commService null, which isCommConnected reports as
            // not connected.
            commService = service instanceof CommService.LocalBinder ? ((CommService.LocalBinder) service).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            commService = null;
        }
    };

    public SharedPreferences getPreferences() {
        return getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return instance.getPreferences();
    }

    // ---- server config and templates

    public ServiceConfig getServiceConfig() {
        return config;
    }

    /**
     * A null config removes the saved one.
     */
    public void saveConfig(ServiceConfig config) {
        this.config = config;
        // The config is stored as JSON text, which loadConfig parses back on the next start.
        prefs().edit().putString("config", config != null ? ConfigParser.toJson(config).toJSONString() : null).apply();
        // The receiver's filter depends on the config's menu items, so it is rebuilt after every
        // save.
        registerDataTransportReceiver();
    }

    private ServiceConfig loadConfig() {
        String json = prefs().getString("config", null);
        if (json == null) {
            return null;
        }
        try {
            return ConfigParser.parseServiceConfigString(json);
        } catch (Exception e) {
            Log.e(TAG, "saved config can't be read", e);
            return null;
        }
    }

    public TaskContextMenu getContextMenu() {
        // Returns an empty menu rather than null, so callers can iterate without a null check; the
        // tabs getter below does the same.
        return config != null ? config.getContextMenu() : new TaskContextMenu(new TaskContextMenu.TaskContextMenuItem[0]);
    }

    public MenuItemList getTabsPreference() {
        return config != null ? config.getMenuItems() : new MenuItemList(new MenuItemList.MenuItem2[0]);
    }

    public SyncSnapshot getOrdersTemplate() {
        return config != null ? config.getOrdersTemplate() : null;
    }

    public MapsType getNavigationType() {
        return config != null ? config.getMapsType() : null;
    }

    public TaskAttachmentsConfig getTaskAttachmentsConfig() {
        return config != null ? config.getTaskAttachmentsConfig() : null;
    }

    public Submission getReportTemplate() {
        return config != null ? config.getFieldReportTemplate() : null;
    }

    public Submission getAccidentTemplate() {
        return config != null ? config.getAccidentsTemplate() : null;
    }

    public Submission getScannerTemplate() {
        return config != null ? config.getScannerTemplate() : null;
    }

    public Submission getExpensesFuelTemplate() {
        return config != null ? config.getRefuelingExpensesTemplate() : null;
    }

    public Submission getExpensesOtherTemplate() {
        return config != null ? config.getExpensesTemplate() : null;
    }

    /**
     * The config's own template for a report type; transfer acts come from the field report
     * templates (getFieldReportTemplateForType).
     */
    public Submission getTemplateForType(ReportType type) {
        // A switch on a null enum would throw a NullPointerException, so null is answered before
        // the switch.
        if (type == null) {
            return null;
        }
        switch (type) {
            case JOB_COMPLETE:
                return getReportTemplate();
            case ACCIDENT:
                return getAccidentTemplate();
            case SCANNER:
                return getScannerTemplate();
            case EXPENSES_FUEL:
                return getExpensesFuelTemplate();
            case EXPENSES_OTHER:
                return getExpensesOtherTemplate();
            default:
                return null;
        }
    }

    public Submission getFieldReportTemplateForType(ReportType type) {
        // Parses the saved JSON again on every call instead of using the cached
        // fieldReportTemplates.
        TransferTask templates = loadFieldReportTemplates();
        return templates != null ? templates.getAct(type) : null;
    }

    public TransferTask getFieldReportTemplates() {
        return fieldReportTemplates;
    }

    public TransferTask loadFieldReportTemplates() {
        String json = prefs().getString("fieldReportTemplates", null);
        return json != null ? ConfigJsonMapper.fromJsonString(json) : null;
    }

    /**
     * A null value removes the saved templates.
     */
    public void saveFieldReportTemplates(String json) {
        prefs().edit().putString("fieldReportTemplates", json).apply();
        // Reloads the cache so that getFieldReportTemplates returns what was just saved, or null
        // after a removal.
        fieldReportTemplates = loadFieldReportTemplates();
    }

    // ---- time

    public static long getServerTime() {
        // Until setServerTime is called this is plain device time. For example, a server time of
        // 1000500 against a device time of 1000000 stores an offset of 500, and a later device
        // time of 2000000 then reads as 2000500.
        return System.currentTimeMillis() + (serverTimeOffset != null ? serverTimeOffset : 0);
    }

    public static void setServerTime(long serverTime) {
        // The offset is taken once, so a later change to the device clock shifts the result until
        // the server sends its time again.
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    public static boolean isServerClockSet() {
        return serverTimeOffset != null;
    }

    public static Long getCurrentTimestamp() {
        return getServerTime();
    }

    // ---- sync marks and config status; -1 when none is stored

    public static long getConfigUpdateMark() {
        // The -1 default is the "none stored" mark; the trips and messages marks use the same
        // default.
        return prefs().getLong("lastConfigUpdate", -1);
    }

    public static void setLastConfigUpdate(Long mark) {
        prefs().edit().putLong("lastConfigUpdate", mark).apply();
    }

    public static long getTripsUpdateMark() {
        return prefs().getLong("lastTripsUpdate", -1);
    }

    public static void setLastTripsUpdate(Long mark) {
        prefs().edit().putLong("lastTripsUpdate", mark).apply();
    }

    public static long getMessagesUpdateMark() {
        return prefs().getLong("lastMessagesUpdate", -1);
    }

    public static void setLastMessagesUpdate(long mark) {
        prefs().edit().putLong("lastMessagesUpdate", mark).apply();
    }

    public static String getConfigUpdateStatus() {
        return prefs().getString("lastConfigStatus", null);
    }

    public static void setLastConfigStatus(String status) {
        prefs().edit().putString("lastConfigStatus", status).apply();
    }

    public static String getConfigUpdateStatusDesc() {
        return prefs().getString("lastConfigStatusDesc", null);
    }

    public static void setLastConfigStatusDesc(String desc) {
        prefs().edit().putString("lastConfigStatusDesc", desc).apply();
    }

    // ---- language, date format and units; null selects the system's

    public static String getSelectedLocaleTag() {
        return prefs().getString("localeTag", null);
    }

    public static void setSelectedLocaleTag(String tag) {
        prefs().edit().putString("localeTag", tag).apply();
    }

    public static String getSelectedDateFormat() {
        return prefs().getString("dateFormat", null);
    }

    public static void setSelectedDateFormat(String format) {
        prefs().edit().putString("dateFormat", format).apply();
    }

    public static String getSelectedUnitsFormat() {
        return prefs().getString("unitsFormat", null);
    }

    public static void setSelectedUnitsFormat(String format) {
        prefs().edit().putString("unitsFormat", format).apply();
    }

    public Locale getAppLocale() {
        String tag = getSelectedLocaleTag();
        // Without a saved tag, the JVM default locale is used.
        return tag != null ? Locale.forLanguageTag(tag) : Locale.getDefault();
    }

    public String getLanguage() {
        return getAppLocale().getLanguage();
    }

    public void loadSavedLocale() {
        applyLocale(getSelectedLocaleTag());
    }

    /**
     * A null tag applies the saved choice, or the system's when none is saved.
     */
    public void applyLocale(String tag) {
        Locale locale = tag != null ? Locale.forLanguageTag(tag) : getAppLocale();
        // The configuration is copied first, so the live configuration is not changed before
        // updateConfiguration applies the new locale to this context's resources.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public DateFormatPreference getDateFormat() {
        DateFormatStyle style = DateFormatStyle.parseOrNull(getSelectedDateFormat());
        // A missing or unparsable saved style falls back to DateFormatOptions.DEFAULT_FORMAT.
        return style != null ? DateFormatPreference.ofStyle(style) : DateFormatOptions.DEFAULT_FORMAT;
    }

    public MeasurementUnitPreference getUnitsFormat() {
        // Nothing saved, or an unparsable value, passes null on to forUnitSystem.
        return MeasurementUnitPreference.forUnitSystem(UnitSystem.parseOrNull(getSelectedUnitsFormat()));
    }

    public TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    // ---- server link

    public CommService getCommService() {
        return commService;
    }

    public boolean isCommConnected() {
        // Stays false until commConnection has received the binder.
        return commService != null && commService.getSyncState().commState == 1;
    }

    public static String getServerHost(DeviceConnStatus connStatus) {
        // A null status is treated as WiFi. Each network type has its own host key, and both
        // default to the resource host.
        boolean wifi = connStatus == null || connStatus.isOnWifi;
        return prefs().getString(wifi ? "serverHost" : "serverHostMobile", instance.getString(R.string.server_host));
    }

    public static int getServerPort() {
        return prefs().getInt("serverPort", instance.getResources().getInteger(R.integer.server_port));
    }

    public DeviceConnStatus getCommNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            imei = CommService.getImei(tm);
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the IMEI", e);
        }
        // No active network counts as WiFi as well; only TYPE_MOBILE is treated as mobile.
        boolean wifi = ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE;
        String operator = tm.getNetworkOperator();
        // The MCC is the first three digits of the operator string, so "26201" gives 262. A string
        // shorter than three characters gives 0.
        int mcc = operator != null && operator.length() >= 3 ? Integer.parseInt(operator.substring(0, 3)) : 0;
        // The label is "none", "WiFi", or "mobile " followed by the subtype name, for example
        // "mobile LTE".
        String label = ni == null ? "none" : wifi ? "WiFi" : "mobile " + ni.getSubtypeName();
        // When the IMEI cannot be read or access is denied, CommService's default IMEI is used
        // instead.
        return new DeviceConnStatus(imei != null ? imei : CommService.getDefaultImei(), wifi,
                ni != null && ni.isRoaming(), (byte) tm.getNetworkType(), mcc, label);
    }

    public String getNetworkDescription() {
        return getCommNetworkInfo().label;
    }

    /**
     * Shows the message when the server link is down; true when it did.
     */
    public boolean showToastIfNotConnected(String message) {
        if (isCommConnected()) {
            return false;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Shows the message when the device has no network; true when it did.
     */
    public boolean warnIfNoInternet(String message) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is not connected still triggers the message.
        if (ni != null && ni.isConnected()) {
            return false;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Replies and triggers of the server link go, as local broadcasts, to the transport service.
     */
    private void registerDataTransportReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // The previous receiver is unregistered first, so repeated config saves never leave two
        // receivers listening.
        if (dataTransportReceiver != null) {
            lbm.unregisterReceiver(dataTransportReceiver);
        }
        dataTransportReceiver = new DataTransportReceiver();
        // With no config, the filter is built from null config and null menu items.
        lbm.registerReceiver(dataTransportReceiver, TransportRequestFactory.createIntentFilter(config, config != null ? config.getMenuItems() : null));
    }

    /**
     * The next tick of CommService.ConnectionStatusUpdater, an intent without action.
     */
    public void setNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, CommService.ConnectionStatusUpdater.class);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent each time.
        // AlarmManager.set with an equal PendingIntent replaces the earlier alarm, so repeated
        // calls keep a single pending alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The time counts from boot, including deep sleep, and the wakeup type wakes the device to
        // deliver the alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS, pendingIntent);
    }

    /**
     * The server's app update: {"path": apk file, "text": overlay text, "message": update screen text}.
     */
    public void notifySystemUpdate(String json) {
        // JSONValue.parse gives null for unparsable text; that case is logged and the update is
        // dropped.
        JSONObject update = (JSONObject) org.json.simple.JSONValue.parse(json);
        if (update == null) {
            Log.e(TAG, "system update not readable: " + json);
            return;
        }
        // A missing key is passed on as a null string.
        SeriousNotifier.getInstance().showAppUpdateNotification((String) update.get("path"),
                getString(android.R.string.ok), (String) update.get("text"), (String) update.get("message"));
    }

    // ---- usage counters pushed with the stats

    public synchronized void addTrackEvent(String event, int count) {
        Long sum = trackEvents.get(event);
        // Counts add up per event. For example, addTrackEvent("x", 2) called twice leaves x at 4.
        trackEvents.put(event, (sum != null ? sum : 0) + count);
    }

    public synchronized void clearTrackEvents() {
        trackEvents.clear();
    }

    public synchronized JSONObject getStatsJson() {
        JSONObject json = new JSONObject();
        // Copies the counts as they are at this moment, so later additions do not show up in the
        // returned object.
        json.putAll(trackEvents);
        return json;
    }

    // ---- screens

    /**
     * False while the messages tab is on screen; a new message then only plays a sound.
     */
    public boolean isMessagesInBackground() {
        return messagesInBackground;
    }

    public void setMessagesInBackground(boolean messagesInBackground) {
        this.messagesInBackground = messagesInBackground;
    }

    /**
     * Starts the main screen anew, on the named tab, or the first one when null.
     */
    public void restartApp(String tabName) {
        Intent intent = new Intent(this, MainActivityTabbed.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
        // finishes the existing task's activities, so the main screen starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (tabName != null) {
            intent.putExtra("pref_tab", tabName);
        }
        startActivity(intent);
    }

    // ---- navigation app

    /**
     * The navigation app's remote API, bound at start; null while it is not connected (callers
     * take null for "not available"). Startup events are passed on as "sygic.startup.receiver"
     * broadcasts.
     */
    public synchronized RemoteApi getSygicApi() {
        // The API is only created while none exists. After killSygicApi clears it, the next call
        // binds again.
        if (sygicApi == null && !TextUtils.isEmpty(navigationPackage)) {
            sygicApi = RemoteApi.init(this, navigationPackage, getString(R.string.navigation_service), new ServiceListener() {
                @Override
                public void onConnected() {
                    // Until this callback fires, getSygicApi returns null even though the API
                    // object already exists.
                    sygicConnected = true;
                    Log.i(TAG, "navigation app connected");
                }

                @Override
                public void onRemoteEvent(int numCode, String message) {
                    // Forwards each remote event unchanged as a local broadcast with the extras
                    // "code" and "message".
                    Intent intent = new Intent("sygic.startup.receiver");
                    intent.putExtra("code", numCode);
                    intent.putExtra("message", message);
                    LocalBroadcastManager.getInstance(ApplicationContextHandler.this).sendBroadcast(intent);
                }

                @Override
                public void onDisconnected() {
                    // Dropping the API here makes the next getSygicApi call create and connect a
                    // new one.
                    killSygicApi();
                }
            });
            sygicApi.connect();
        }
        // Between connect and onConnected this returns null, so the first call from onCreate never
        // hands out the API.
        return sygicConnected ? sygicApi : null;
    }

    public synchronized void killSygicApi() {
        // The flag is cleared first, so getSygicApi stops handing out the API before it is
        // disconnected.
        sygicConnected = false;
        if (sygicApi != null) {
            sygicApi.disconnect();
            sygicApi = null;
        }
    }
}
