/*
 * Drives the report wizards from ReportWizardTest inside a full AppRun and checks the traffic with
 * the back-end stub. The first test saves a job report and waits until the list row shows the
 * complete status. It then checks the upload request that carries the note, and the status stored
 * in the DAO. The second test uploads a truck act and clears the tablet's own copy. It then starts
 * the hidden Settings download, and checks that the pulled act is stored and that a stateMark with
 * status OK is pushed.
 */
package msc.loctracker.fieldservice.android;

import static msc.loctracker.fieldservice.android.ReportWizardTest.fillAndFinish;
import static msc.loctracker.fieldservice.android.ReportWizardTest.openWizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.report.FieldReportStore;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;

/** Field reports going up to the back end and the latest transfer act coming back. */
@RunWith(RobolectricTestRunner.class)
public class FieldReportSyncTest {

    /**
     * Runs before each test, so both see external storage as mounted, whatever Robolectric's
     * default state is.
     */
    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A saved job report is pushed to "fieldReports"; the reply marks it complete and the
     * JOB_REPORT list shows the new status.
     */
    @Test
    public void savedReportIsUploadedAndMarkedSynchronized() throws Exception {
        // The stub starts with empty data; the template the wizard needs is saved locally by
        // ReportWizardTest.saveConfig below.
        try (AppRun run = new AppRun("{}")) {
            run.until(() -> run.app.isCommConnected());
            // Stores a config in which the JOB_REPORT tab offers a JOB_COMPLETE template, so that
            // the tab launched below has a report to fill.
            ReportWizardTest.saveConfig("JOB_REPORT", "fieldReportTemplate", ReportType.JOB_COMPLETE);
            Activity main = AppRun.launch("JOB_REPORT");
            fillAndFinish(openWizard(main, R.id.create_new_job_report), "Pump fixed");

            ListView list = (ListView) main.findViewById(R.id.job_reports_list);
            String complete = main.getString(R.string.job_report_status_complete);
            // The first row's status changes only after the upload reply comes back, so the
            // condition is polled step by step, not checked once.
            run.until(() -> list.getChildCount() > 0
                    && complete.equals(((TextView) list.getChildAt(0).findViewById(R.id.status)).getText().toString()));
            // The stub records each request as a string that starts with its path and a space; the
            // note typed into the wizard must appear in the body. The whole list is printed on
            // failure.
            assertTrue(run.backend.requests.toString(), run.backend.requests.stream()
                    .anyMatch(r -> r.startsWith("fieldReports ") && r.contains("Pump fixed")));
            // The stored report, not just the screen, must carry COMPLETE.
            assertEquals(ReportStatus.COMPLETE, FieldReportDao.findByTypes(new ReportType[]{ReportType.JOB_COMPLETE}, 1).get(0).getStatus());
        }
    }

    /**
     * The hidden Settings entry pulls "fieldReports/latestState"; the truck act the back
     * end holds becomes the tablet's latest state, and the state mark is confirmed.
     */
    @Test
    public void latestTransferActStateIsPulledAndMarked() throws Exception {
        try (AppRun run = new AppRun("{}")) {
            run.until(() -> run.app.isCommConnected());
            ReportWizardTest.saveTruckTemplate();
            fillAndFinish(openWizard(AppRun.launch("TRANSFER_ACT"), R.id.create_new_truck_report), "Truck 7");
            // Waiting for the upload makes sure the back end holds the act before the local state
            // is wiped.
            run.until(() -> run.backend.requests.stream().anyMatch(r -> r.startsWith("fieldReports ")));
            // a tablet that has not kept the act itself
            run.app.getSharedPreferences("field_report_state", Context.MODE_PRIVATE).edit().clear().commit();

            // With "secretSettingsActivated" in the saved-state bundle, SettingsActivity shows its
            // hidden entries, so "st_state_download" can be found.
            Bundle saved = new Bundle();
            saved.putBoolean("secretSettingsActivated", true);
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create(saved).get();
            Preference pull = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settingsFragment"))
                    .findPreference("st_state_download");
            // The click listener is called directly instead of through a view click.
            pull.getOnPreferenceClickListener().onPreferenceClick(pull);
            // The test treats the state-mark push as the end of the pull, and checks the stored
            // act only after it.
            run.until(() -> run.backend.pushed.containsKey("fieldReports/latestState/stateMark"));

            // The pull is a query on "fieldReports/latestState" that names TRANSFER_ACT_TRUCK in
            // its types parameter.
            assertTrue(run.backend.requests.toString(), run.backend.requests.stream()
                    .anyMatch(r -> r.startsWith("fieldReports/latestState?") && r.contains("types=TRANSFER_ACT_TRUCK")));
            // The preferences were cleared, so "Truck 7" can only have come back from the back
            // end.
            assertEquals("Truck 7", FieldReportStore.loadReport(ReportType.TRANSFER_ACT_TRUCK, true)
                    .getAttachments().findItem("note").getData());
            // The stub keeps pushed data per path, and this mark holds one entry per report type.
            JSONObject mark = (JSONObject) run.backend.pushed.get("fieldReports/latestState/stateMark").get("TRANSFER_ACT_TRUCK");
            assertEquals("OK", mark.get("status"));
        }
    }
}
