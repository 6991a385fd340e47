package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.fieldservice.android.camera.CameraActivity;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.TransportRequestFactory;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.android.wizard.ui.DateValidator;
import msc.loctracker.fieldservice.android.wizard.ui.NumberValidator;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;
import msc.loctracker.preferences.MeasurementUnitPreference;

/**
 * Each report screen opened from its tab's button as the app opens it,
 * its wizard filled and finished; the report is stored and pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportWizardTest {

    /**
     * Step "Work": a required note (carried into the next transfer act) and a number in 1..100,
     * both quick info (the lists' description);
     * step "End": a date, a boolean, a choice and a photo. Wizard view ids run from 10000 in this
     * order (the choice takes two, the photo four: image, take, clear, pick).
     */
    static final String GROUPS = "{\"v\":1,\"s\":[{\"id\":1,\"tg\":\"work\",\"lb\":\"Work\",\"al\":["
            + "{\"st\":0,\"tg\":\"note\",\"lb\":\"Note\",\"tp\":1,\"rq\":true,\"p1\":{\"t_qi\":true},\"p3\":{\"md_ib17\":true}},"
            + "{\"st\":0,\"tg\":\"km\",\"lb\":\"Km\",\"tp\":0,\"p1\":{\"t_qi\":true},\"p4\":{\"v1\":1,\"v2\":100}}]},"
            + "{\"id\":2,\"tg\":\"end\",\"lb\":\"End\",\"al\":["
            + "{\"st\":0,\"tg\":\"day\",\"lb\":\"Day\",\"tp\":3,\"p2\":{\"c2\":\"yyyy_MM_dd\"}},"
            + "{\"st\":0,\"tg\":\"ok\",\"lb\":\"Done\",\"tp\":2},"
            + "{\"st\":0,\"tg\":\"pick\",\"lb\":\"Pick\",\"tp\":7,\"p3\":{\"md_ib13\":[[\"a\",\"A\",\"\"],[\"b\",\"B\",\"\"]]}},"
            + "{\"st\":0,\"tg\":\"doc\",\"lb\":\"Document\",\"tp\":4,\"p3\":{\"md_ib6\":true}}]}]}";
    static final int NOTE = 10000, KM = 10001, DAY = 10002, DONE = 10003, PICK = 10004, TAKE_PHOTO = 10007;

    static String template(ReportType type) {
        return "{\"tp\":" + type.code + ",\"ve\":\"1\",\"ag\":" + GROUPS + "}";
    }

    /** The server config: one tab and templates given as ("name", type) pairs. */
    static void saveConfig(String tab, Object... templates) {
        StringBuilder config = new StringBuilder("{\"menuItems\":[\"" + tab + "\"]");
        for (int i = 0; i < templates.length; i += 2) {
            config.append(",\"").append(templates[i]).append("\":").append(template((ReportType) templates[i + 1]));
        }
        ApplicationContextHandler.getInstance().saveConfig(
                ConfigParser.parseServiceConfigString("{\"id\":7,\"version\":\"3\",\"config\":" + config + "}}"));
    }

    /** The TRANSFER_ACT tab with a truck act among the field report templates. */
    static void saveTruckTemplate() {
        saveConfig("TRANSFER_ACT");
        ApplicationContextHandler.getInstance().saveFieldReportTemplates(
                "{\"id\":5,\"config\":{\"TRANSFER_ACT_TRUCK\":" + template(ReportType.TRANSFER_ACT_TRUCK) + "}}");
    }

    @Before
    public void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the main thread and the screens' background tasks until all is quiet and the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle() || !condition.getAsBoolean());
    }

    /** Taps the list screen's create button and starts the wizard it asks for. */
    static Activity openWizard(Activity main, int button) throws Exception {
        main.findViewById(button).performClick();
        until(() -> true);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity wizard = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        until(() -> wizard.findViewById(NOTE) != null);
        return wizard;
    }

    /** Fills the required note and the date (and whatever else is given), walks to the review page and finishes. */
    static void fillAndFinish(Activity wizard, String note, Runnable... onEndStep) {
        Button next = (Button) wizard.findViewById(R.id.next_button);
        ((EditText) wizard.findViewById(NOTE)).setText(note);
        until(next::isEnabled);
        next.performClick();
        ((EditText) wizard.findViewById(DAY)).setText("2024-05-13");
        for (Runnable action : onEndStep) {
            action.run();
        }
        until(() -> true);
        next.performClick();
        until(() -> next.getText().toString().equals(wizard.getString(R.string.finish)));
        int stored = FieldReportDao.findByTypes(ReportType.values(), -1).size();
        // a second tap while the first save runs stores nothing more
        next.performClick();
        next.performClick();
        until(wizard::isFinishing);
        assertEquals(stored + 1, FieldReportDao.findByTypes(ReportType.values(), -1).size());
    }

    /** The newest stored report of the type, after checking that a push of reports was asked for. */
    static FullReport storedAndPushed(ReportType type) {
        List<String> started = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(ApplicationContextHandler.getInstance()).getNextStartedService()) != null) {
            started.add(service.getComponent().getShortClassName() + " " + service.getAction());
        }
        assertTrue(started.toString(), started.contains(
                ".FieldServiceDataTransportService data.transport.push.updates.field.report"));
        Report report = FieldReportDao.findByTypes(new ReportType[]{type}, 1).get(0);
        assertEquals(ReportStatus.OUT_OF_SYNCH, report.getStatus());
        return FieldReportFactory.loadReportById(report.getId());
    }

    /**
     * The job report wizard from the JOB_REPORT tab. The empty required note keeps
     * next disabled; a number out of range and a bad date keep their page; prev goes back; a
     * review row jumps to its step and next returns to the review; finish stores the answers and
     * pushes them. The tab lists each report by its quick info, an empty number left out.
     */
    @Test
    public void jobReportWizardValidatesStepsAndStoresTheAnswers() throws Exception {
        saveConfig("JOB_REPORT", "fieldReportTemplate", ReportType.JOB_COMPLETE);
        Activity main = AppRun.launch("JOB_REPORT");
        Activity wizard = openWizard(main, R.id.create_new_job_report);
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
        Button next = (Button) wizard.findViewById(R.id.next_button);

        assertFalse(next.isEnabled());
        ((EditText) wizard.findViewById(NOTE)).setText("Pump fixed");
        ((EditText) wizard.findViewById(KM)).setText("150");
        until(next::isEnabled);
        next.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.validation_number_min_max, 1.0, 100.0), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(KM)).setText("42");
        next.performClick();
        assertEquals(1, pager.getCurrentItem());

        ((EditText) wizard.findViewById(DAY)).setText("13.05.2024");
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        ((EditText) wizard.findViewById(DAY)).setText("2024-05-13");
        ((CheckBox) wizard.findViewById(DONE)).setChecked(true);
        ((Spinner) wizard.findViewById(PICK)).setSelection(2);
        wizard.findViewById(R.id.prev_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        next.performClick();
        next.performClick();
        until(() -> true);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(wizard.getString(R.string.finish), next.getText().toString());
        ListView review = (ListView) wizard.findViewById(android.R.id.list);
        assertEquals("Pump fixed", ((TextView) review.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        review.performItemClick(review.getChildAt(1), 1, 0);
        assertEquals(0, pager.getCurrentItem());
        next.performClick(); // back to the review, not to the next step
        until(() -> true);
        assertEquals(2, pager.getCurrentItem());
        next.performClick();
        until(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        FullReport report = storedAndPushed(ReportType.JOB_COMPLETE);
        assertEquals("Pump fixed", report.getAttachments().findItem("note").getData());
        assertEquals(42.0, report.getAttachments().findItem("km").getData());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-13").getTime(), report.getAttachments().findItem("day").getData());
        assertEquals(Boolean.TRUE, report.getAttachments().findItem("ok").getData());
        assertEquals("b", report.getAttachments().findItem("pick").getData());

        fillAndFinish(openWizard(main, R.id.create_new_job_report), "Valve");
        ListView list = (ListView) ((Activity) AppRun.launch("JOB_REPORT")).findViewById(R.id.job_reports_list);
        until(() -> list.getChildCount() == 2);
        assertEquals("Valve ", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Pump fixed 42.0 ", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
    }

    /** An accident report from the ACCIDENTS tab. */
    @Test
    public void accidentReportIsStoredAndPushed() throws Exception {
        saveConfig("ACCIDENTS", "accidentsTemplate", ReportType.ACCIDENT);
        fillAndFinish(openWizard(AppRun.launch("ACCIDENTS"), R.id.create_new_accident2), "Dent");
        FullReport accident = storedAndPushed(ReportType.ACCIDENT);
        assertEquals("Dent", accident.getAttachments().findItem("note").getData());

        // a report that is gone, or one whose template is gone, closes its screen
        Intent missing = new Intent().putExtra("wizard_mode", "readonly").putExtra("wizard_data_id", -1L);
        assertTrue(Robolectric.buildActivity(CreateAccidentActivity.class, missing).setup().get().isFinishing());
        saveConfig("ACCIDENTS");
        Intent stored = new Intent().putExtra("wizard_mode", "readonly").putExtra("wizard_data_id", accident.getId());
        assertTrue(Robolectric.buildActivity(CreateAccidentActivity.class, stored).setup().get().isFinishing());
        assertEquals(ApplicationContextHandler.getInstance().getString(R.string.accidents_no_template), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The EXPENSES tab's fuel and other buttons, each with its own template; with it as
     * the only report tab the app still takes the reports' push and its reply.
     */
    @Test
    public void fuelAndOtherExpensesAreStoredAndPushed() throws Exception {
        saveConfig("EXPENSES", "refuelingExpensesTemplate", ReportType.EXPENSES_FUEL, "expensesTemplate", ReportType.EXPENSES_OTHER);
        ApplicationContextHandler app = ApplicationContextHandler.getInstance();
        IntentFilter taken = TransportRequestFactory.createIntentFilter(app.getServiceConfig(), app.getTabsPreference());
        assertTrue(taken.hasAction("data.transport.push.updates.field.report"));
        assertTrue(taken.hasAction("data.transport.result.push.new.field.reports"));
        fillAndFinish(openWizard(AppRun.launch("EXPENSES"), R.id.create_new_expenses_report), "Diesel");
        assertEquals("Diesel", storedAndPushed(ReportType.EXPENSES_FUEL).getAttachments().findItem("note").getData());
        fillAndFinish(openWizard(AppRun.launch("EXPENSES"), R.id.create_new_expenses_other_report), "Toll");
        assertEquals("Toll", storedAndPushed(ReportType.EXPENSES_OTHER).getAttachments().findItem("note").getData());
    }

    /**
     * A document scan report from the SCANNER tab; the photo the app's camera screen
     * returns (here written in its place, as there is no camera) is processed, kept with the
     * report and queued for upload.
     */
    @Test
    public void scannerReportIsStoredWithItsImageAndPushed() throws Exception {
        saveConfig("SCANNER", "scannerTemplate", ReportType.SCANNER);
        Activity wizard = openWizard(AppRun.launch("SCANNER"), R.id.create_new_scanner_report);
        fillAndFinish(wizard, "Invoice", () -> {
            wizard.findViewById(TAKE_PHOTO).performClick();
            Intent shot = shadowOf(wizard).getNextStartedActivityForResult().intent;
            assertEquals(CameraActivity.class.getName(), shot.getComponent().getClassName());
            ImageUtils.writeTestImage(new File(shot.getStringExtra("filePath")));
            shadowOf(wizard).receiveResult(shot, Activity.RESULT_OK, null);
        });

        FullReport report = storedAndPushed(ReportType.SCANNER);
        assertEquals("Invoice", report.getAttachments().findItem("note").getData());
        Attribute doc = report.getAttachments().findItem("doc");
        UploadItem upload = UploadItemDao.findUploadBySourceId(ItemMetaUtils.getFileId(doc));
        assertTrue(new File(upload.getFilePath()).length() > 0);
        assertNotNull(UploadItemDao.findUploadBySourceId(ItemMetaUtils.getFileTypeId(doc)));
    }

    /**
     * A truck transfer act from the TRANSFER_ACT tab's template; the next act opens with
     * the prefillable note of the latest one.
     */
    @Test
    public void transferActIsStoredAndPrefillsTheNext() throws Exception {
        saveTruckTemplate();
        fillAndFinish(openWizard(AppRun.launch("TRANSFER_ACT"), R.id.create_new_truck_report), "Truck 7");
        assertEquals("Truck 7", storedAndPushed(ReportType.TRANSFER_ACT_TRUCK).getAttachments().findItem("note").getData());

        Activity next = openWizard(AppRun.launch("TRANSFER_ACT"), R.id.create_new_truck_report);
        assertEquals("Truck 7", ((EditText) next.findViewById(NOTE)).getText().toString());
    }

    /** The validators' rules: inclusive number bounds, empty number allowed, date pattern. */
    @Test
    public void validatorsCheckBoundsAndPatterns() {
        NumberValidator number = new NumberValidator("Km", 1.0, 100.0, null, null, Locale.US, null,
                MeasurementUnitPreference.forUnitSystem(null));
        assertTrue(number.isValid("100"));
        assertTrue(number.isValid("1"));
        assertTrue(number.isValid(""));
        assertFalse(number.isValid("100.5"));
        assertFalse(number.isValid("0"));
        assertFalse(number.isValid("ten"));
        assertEquals(42.5, number.parse("42.5"));
        assertNull(number.parse("101"));

        DateValidator date = new DateValidator("yyyy_MM_dd", TimeZone.getTimeZone("UTC"));
        assertEquals(1715558400000L, date.parse("2024-05-13"));
        assertEquals("2024-05-13", date.format(1715558400000L));
        assertFalse(date.isValid("13.05.2024"));
        assertFalse(date.isValid(null));
    }
}
