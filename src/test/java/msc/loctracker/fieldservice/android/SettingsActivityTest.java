/*
 * Tests the settings screen as the app reaches it: through the main screen's menu, then by reading
 * preference summaries, picking list values in their dialogs and tapping rows that open the system
 * Settings app. simApn stubs the APN query and must run before the screen is built. openSettings,
 * click and choose are shared helpers; choose builds on click, which finds a preference's row by
 * position. Tests that need a live server link wrap their work in an AppRun and wait for it to
 * connect first.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.MenuItemList;
import msc.loctracker.preferences.DateFormatPreference;
import msc.loctracker.preferences.MeasurementUnit;
import org.json.simple.JSONObject;

/**
 * Each test builds its own SettingsActivity through openSettings, so all of them start from the
 * same saved config and stubbed APN row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The current APN row of a tablet with a SIM: Robolectric has no telephony provider, and
     * SettingsActivity.apnInfo reads one.
     */
    static void simApn() {
        // Registers a one-row cursor for the current-carrier URI: column 0 gives "default" and any
        // other column the APN name, which the screen joins as "name: apn".
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(
                Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), new BaseCursor() {
                    // Tracks whether the single row has already been handed out.
                    boolean read;
                    // Yields the row once: on the first call read is false, the assignment sets it
                    // and returns true; on the second call !read is false.
                    public boolean moveToNext() { return !read && (read = true); }
                    public String getString(int column) { return column == 0 ? "default" : "apn-two.example"; }
                    // The same cursor object answers every query, so resetting on close lets a
                    // later query read the row again.
                    public void close() { read = false; }
                });
    }

    /** Settings as the user opens it: the main screen's menu item. */
    static SettingsActivity openSettings() throws Exception {
        simApn();
        // Saves the config whose name and version showsDeviceAndLinkStatus expects in the
        // summaries.
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString(AppStartTest.CONFIG));
        MainActivityTabbed main = AppRun.launch(MenuItemList.MenuItem2.MESSAGES.toString());
        shadowOf(main).clickMenuItem(R.id.main_settings);
        // Uses the intent the menu actually fired, so the screen gets the same extras the app
        // would pass.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    static String summary(SettingsActivity settings, String key) {
        CharSequence summary = settings.settingsFragment.findPreference(key).getSummary();
        // Returns null while a summary is unset, so until-conditions can wait for it to be filled.
        return summary == null ? null : summary.toString();
    }

    /** The main screen's menu opens Settings, which shows the device and the link. */
    @Test
    public void showsDeviceAndLinkStatus() throws Exception {
        try (AppRun run = new AppRun("{}")) {
            // Waits for the link so the connection summary reports the connected status.
            run.until(() -> run.app.isCommConnected());
            SettingsActivity settings = openSettings();
            // The link summary is filled after setup, so the test waits for it instead of reading
            // it at once.
            run.until(() -> summary(settings, "st_app_conn") != null);
            assertEquals(settings.getString(R.string.settings_comm_status1), summary(settings, "st_app_conn"));
            assertEquals("000000000000001", summary(settings, "st_IMEI"));
            assertEquals("1.0.81", summary(settings, "st_app_v"));
            assertEquals("Fleet", summary(settings, "st_app_config_name"));
            assertEquals("3", summary(settings, "st_app_config_version"));
            assertEquals("default: apn-two.example", summary(settings, "st_apn_info"));
        }
    }

    /** Language, date format and units chosen in the lists are kept and used. */
    @Test
    public void languageDateFormatAndUnitsChoicesAreKeptAndUsed() throws Exception {
        SettingsActivity settings = openSettings();
        ApplicationContextHandler app = ApplicationContextHandler.getInstance();
        choose(settings, "st_dateFormat", "MDY_SLASH_12H");
        choose(settings, "st_unitsFormat", "AMERICAN");
        // The language goes last, after the date and unit choices have been applied.
        choose(settings, "st_lang", "lt");

        assertEquals("MDY_SLASH_12H", ApplicationContextHandler.getSelectedDateFormat());
        assertEquals(DateFormatPreference.usPreset().getDatePattern(), app.getDateFormat().getDatePattern());
        assertEquals("AMERICAN", ApplicationContextHandler.getSelectedUnitsFormat());
        assertEquals(MeasurementUnit.MILE, app.getUnitsFormat().getDistanceUnits());
        assertEquals("lt", ApplicationContextHandler.getSelectedLocaleTag());
        // The chosen tag must reach the app's resource configuration, not only the stored
        // preference.
        assertEquals(new Locale("lt"), app.getResources().getConfiguration().getLocales().get(0));

        // "-" goes back to the system's choice
        choose(settings, "st_dateFormat", "-");
        choose(settings, "st_lang", "-");
        // A null selection means no user choice, and the date pattern falls back to the ISO
        // preset.
        assertNull(ApplicationContextHandler.getSelectedDateFormat());
        assertEquals(DateFormatPreference.isoPreset().getDatePattern(), app.getDateFormat().getDatePattern());
        assertNull(ApplicationContextHandler.getSelectedLocaleTag());
    }

    /** Taps the list's row, then the value in its dialog, which then closes (posted to its window). */
    private static void choose(SettingsActivity settings, String key, String value) {
        ListPreference list = (ListPreference) click(settings, key);
        // findIndexOfValue maps the stored value to its row in the dialog's list.
        shadowOf(((AlertDialog) list.getDialog()).getListView()).performItemClick(list.findIndexOfValue(value));
        list.getDialog().dismiss();
        // Runs the posted work so the choice and the dialog's closing are handled before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the settings row of the preference. */
    private static Preference click(SettingsActivity settings, String key) {
        Preference preference = settings.settingsFragment.findPreference(key);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        int position = 0;
        // Compares by identity against the adapter's items, whose positions count every row shown
        // in the list.
        while (list.getAdapter().getItem(position) != preference) {
            position++;
        }
        // A null view is passed because the list's click handling only needs the position.
        list.performItemClick(null, position, 0);
        return preference;
    }

    /** Each system-settings item opens its screen of the Settings app. */
    @Test
    public void systemSettingsItemsOpenTheirScreens() throws Exception {
        SettingsActivity settings = openSettings();
        // Pairs each preference key with the action it must fire; two rows share the roaming
        // action, and mobile data uses ACTION_MAIN with an explicit component.
        String[][] items = {{"st_apn_info", Settings.ACTION_APN_SETTINGS}, {"st_mobile_data", Intent.ACTION_MAIN},
                {"st_mobile_roam", Settings.ACTION_DATA_ROAMING_SETTINGS}, {"st_network_preference", Settings.ACTION_DATA_ROAMING_SETTINGS},
                {"st_notifications", "android.settings.APP_NOTIFICATION_SETTINGS"},
                {"st_mobile_untrusted_src", Settings.ACTION_SECURITY_SETTINGS}, {"st_auto_sync_disabled", Settings.ACTION_SYNC_SETTINGS}};
        for (String[] item : items) {
            click(settings, item[0]);
            Intent fired = shadowOf(settings).getNextStartedActivity();
            // The key is the failure message, so a mismatch names its row.
            assertEquals(item[0], item[1], fired.getAction());
            if (item[0].equals("st_apn_info")) {
                assertEquals(1, fired.getIntExtra("sub_id", 0));
            } else if (item[0].equals("st_notifications")) {
                assertEquals(settings.getPackageName(), fired.getStringExtra("app_package"));
            } else if (item[0].equals("st_mobile_data")) {
                assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", fired.getComponent().getClassName());
            }
        }
    }

    /**
     * On the server's pushTabletInfo command the app posts its device settings to
     * tablet/info, also where the device has no APN table.
     */
    @Test
    public void serverCommandGetsTheTabletsSettings() throws Exception {
        try (AppRun run = new AppRun("{}")) {
            run.until(() -> run.app.isCommConnected());
            // simApn is not called here, so the device's APN query finds no row.
            run.backend.sendCommand("pushTabletInfo:type=loctrackerSettings");
            run.until(() -> run.backend.pushed.containsKey("tablet/info"));
            JSONObject info = run.backend.pushed.get("tablet/info");
            assertEquals("loctrackerSettings", info.get("type"));
            // With no APN row the reply still carries the field, set to "Unknown".
            assertEquals("Unknown", ((JSONObject) info.get("data")).get("apnInfo"));
        }
    }
}
