/*
 * Runs a multi-step form wizard built from a report template and stores the finished form as a
 * field report with its attachments. onCreate copies the template and picks a mode ("create",
 * "edit" or "readonly"). In edit and readonly modes it merges a saved report's values into the
 * copy, then builds the FormWizard, a pager with one page per field plus a final review page, and
 * the navigation buttons. The pager only exposes pages up to the first required field that has no
 * answer, and this limit is recomputed when a required field changes. Finish on the review page
 * starts SaveReportTask, which calls the static insertReport off the UI thread; insertReport
 * writes the report, its attribute groups and copies of image and file attachments, each
 * registered as a pending upload.
 */
package msc.loctracker.fieldservice.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import msc.loctracker.config.TransferTask;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.FileUtils;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.database.AttributeDao;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.android.utils.database.UploadItemDao;
import msc.loctracker.fieldservice.android.wizard.FormWizard;
import msc.loctracker.fieldservice.android.wizard.form.FormController;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FieldListener;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;
import msc.loctracker.fieldservice.android.wizard.ui.PageProvider;
import msc.loctracker.fieldservice.android.wizard.ui.ReviewFragment;
import msc.loctracker.fieldservice.android.wizard.ui.StepPagerStrip;
import msc.loctracker.fieldservice.encode.Md5Hasher;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.upload.UploadItem;
import msc.loctracker.fieldservice.upload.UploadState;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.SyncStatus;
import msc.loctracker.json.VersionedSections;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportSource;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;

/**
 * Acts as the wizard's field listener, page provider and review-page callback target, so the
 * wizard and its fragments reach the form model and navigation through this activity.
 */
public class CreateFieldReportActivity extends BaseActivity implements FieldListener, PageProvider, ReviewFragment.ReviewCallbacks {

    private static final String LOG_TAG = CreateFieldReportActivity.class.getName();

    private FormWizard wizardModel;
    private ViewPager viewPager;

    private WizardPagerAdapter pagerAdapter;
    private StepPagerStrip stepStrip;
    private Button nextButton;
    private Button prevButton;

    private SaveReportTask saveTask;

    /**
     * Fields of the wizard in page order: page i shows field i for i below steps.size(), and page
     * steps.size() is the review page.
     */
    private List<FormField> steps;
    /**
     * True after the user jumps from the review page to a field; while set, Next returns to the
     * last available page instead of moving one step forward.
     */
    private boolean reviewMode;

    private View progressOverlay;

    /**
     * -1 means the report is not tied to a trip or trip task; the value is turned into null before
     * saving.
     */
    private Long tripId = -1L;
    private Long tripTaskId = -1L;
    private ReportType reportType;

    /**
     * Set before a page change made from the review page so that the next onPageSelected keeps
     * reviewMode instead of clearing it.
     */
    private boolean skipPageChange;

    private String wizardMode;

    /**
     * Ids taken from the field report templates transfer task and stored on the report as its
     * config ids; both stay null when there is no such task.
     */
    private Long ownerId;
    private Long ownerGroupId;

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TransferTask transferTask = ApplicationContextHandler.getInstance().getFieldReportTemplates();
        if(transferTask != null) {
            ownerId = transferTask.getId();
            ownerGroupId = transferTask.getMergedParamsId();
        }

        // After recreation the trip ids come from the saved state written in onSaveInstanceState;
        // otherwise they come from the launching intent, with -1 when absent.
        if (savedInstanceState != null) {
            tripId = savedInstanceState.getLong("field_report_trip");
            tripTaskId = savedInstanceState.getLong("field_report_trip_task");
            if (tripId == null) {
                tripId = -1L;
            }
            if (tripTaskId == null) {
                tripTaskId = -1L;
            }
        } else if (getIntent() != null) {
            tripId = getIntent().getLongExtra("field_report_trip", -1L);
            tripTaskId = getIntent().getLongExtra("field_report_trip_task", -1L);
        }

        setContentView(R.layout.attributes_wizard_layout);

        setupToolbar();

        progressOverlay = findViewById(R.id.wizard_progress);

        // Without a template or with an unknown report type the activity shows a toast and
        // finishes before any view wiring, so later methods must not assume wizardModel is set.
        Submission template = ApplicationContextHandler.getInstance().getReportTemplate();
        if(template == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.job_report_no_template), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // work on a copy of the template
        Submission form = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(template.toJson().toJSONString()));
        wizardMode = getIntent().getStringExtra("wizard_mode");
        if(wizardMode == null) {
            wizardMode = "create";
        }
        // The type name comes from the intent; when fromName yields null the report cannot be
        // saved, so the activity ends here.
        this.reportType = ReportType.fromName(getIntent().getStringExtra("field_report_type_id"));
        if(reportType == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.job_report_unknown_type), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        VersionedSections<AttributeEx> sections;
        String imgPath;
        // Edit and readonly modes load the saved report by the data_id extra and stop if the
        // copy's attributes fail validation against the saved attachments. Otherwise the saved
        // values are copied into the copy's items, and images are read from the reports directory
        // instead of the temp directory.
        if(wizardMode != null && (wizardMode.equals("readonly") || wizardMode.equals("edit"))) {
            long reportId = getIntent().getLongExtra("data_id", -1);
            FullReport fullReport = FieldReportFactory.loadReportById(reportId);
            if(fullReport == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.job_report_error_not_found), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if(!form.validateAttributes(fullReport.getAttachments())) {
                Toast.makeText(getApplicationContext(), getString(R.string.job_report_error_templ_out_of_date), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            sections = form.getAttributes();
            List<Attribute> savedItems = fullReport.getAttachments().getAllItems();
            List<Attribute> mergeTargetItems = new ArrayList<>();
            mergeTargetItems.addAll(sections.getAllItems());

            ItemMetaUtils.copyItemFields(savedItems, mergeTargetItems, true, true);

            imgPath = ImageUtils.reportsDirPath();
        }else{
            sections = form.getAttributes();
            imgPath = ImageUtils.tmpImagesDirPath();
        }
        // A null directory path means no storage is available, and nothing can be shown or saved
        // without it.
        if(imgPath == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.app_error_no_storage), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        wizardModel = new FormWizard(this, sections, wizardMode, imgPath,
                form.getDictionary(), ApplicationContextHandler.getInstance().getLanguage(),form.getUiComponents(), form.getResult());
        // State is restored after the wizard is built, so values entered before recreation replace
        // the ones taken from the template or saved report.
        if (savedInstanceState != null) {
            wizardModel.restoreState(savedInstanceState.getBundle("model"));
        }
        // Registering here routes each field edit to onFieldChanged, which may move the page
        // cutoff.
        wizardModel.addListener(this);

        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // The strip always shows steps.size()+1 pages, but the adapter may expose fewer
                // because of the cutoff. With 5 steps and a cutoff of 2 the count is 3, so tapping
                // strip page 5 selects page 2.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (viewPager.getCurrentItem() != position) {
                    viewPager.setCurrentItem(position);
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        // In readonly mode the adapter exposes only the review page, so step navigation is hidden
        // and a close button is shown instead.
        if(wizardModel.isReadOnly()) {
            stepStrip.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);

            Button closeButton = (Button) findViewById(R.id.close_button);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setBackgroundResource(R.drawable.finish_background);
            closeButton.setTextAppearance(this, R.style.TextAppearanceFinish);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);

                // Page changes made by swiping or the buttons clear reviewMode. A change made from
                // onReviewItemSelected sets skipPageChange, so review mode survives that one
                // change.
                if (skipPageChange) {
                    skipPageChange = false;
                    return;
                }

                reviewMode = false;

                updateNavigation();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The review page has index steps.size(). A non-null saveTask means a save is
                // already running, so repeated taps on Finish are ignored.
                if (viewPager.getCurrentItem() == steps.size()) {
                    if (saveTask != null) {
                        return;
                    }
                    showProgress(true);
                    // The -1 "no trip" markers are passed on as null.
                    saveTask = new SaveReportTask(reportType, tripId != -1 ? tripId : null, tripTaskId != -1 ? tripTaskId : null);
                    saveTask.execute((Void) null);
                } else {
                    // A non-null error from the current field keeps the user on that page and
                    // shows the message.
                    String msg = wizardModel.getField(viewPager.getCurrentItem()).getError();
                    if (msg != null) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // In review mode Next goes back to the last exposed page, which is the review
                    // page when no required field is unanswered.
                    if (reviewMode) {
                        viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        // The cutoff must be computed before the first navigation update, because updateNavigation
        // compares the current page with it.
        updateSteps();
        updateNavigation();
    }

    /**
     * Reloads the field list from the wizard, recomputes the cutoff and resizes the strip to the
     * fields plus the review page; the adapter is refreshed so the page count follows.
     */
    public void updateSteps() {
        steps = wizardModel.getFields();

        updatePagerCutoff();

        stepStrip.setPageCount(steps.size() + 1);
        pagerAdapter.notifyDataSetChanged();

        updateNavigation();
    }

    /**
     * On the review page the Next button turns into Finish. On other pages it reads Review or
     * Next, and it is disabled on the page at the cutoff, which is the first required field
     * without an answer. Example: with a cutoff of 2, Next is disabled on page 2 until that field
     * is answered and onFieldChanged moves the cutoff.
     */
    private void updateNavigation() {
        prevButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);
        if (viewPager.getCurrentItem() == steps.size()) {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            nextButton.setTextAppearance(this, v.resourceId);
            nextButton.setEnabled(viewPager.getCurrentItem() != pagerAdapter.getCutoffPosition());
        }

        // Prev is hidden on the first page.
        prevButton.setVisibility(viewPager.getCurrentItem() <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // wizardModel is null when onCreate finished early, for example when the template was
        // missing.
        if (wizardModel != null) {
            wizardModel.removeListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model bundle and trip ids written here are read back in onCreate when the activity
        // is recreated.
        outState.putBundle("model", wizardModel.saveState());
        outState.putLong("field_report_trip",tripId);
        outState.putLong("field_report_trip_task",tripTaskId);
    }

    /**
     * Only used in create mode: the first Back press only shows a hint and sets this flag, and a
     * second press within 5000 ms leaves the activity.
     */
    boolean exitPending = false;

    @Override
    public void onBackPressed() {
        if(TextUtils.equals(wizardMode,"create") && !exitPending){
            exitPending = true;
            Toast.makeText(this, getString(R.string.app_back_button_double), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            },5000);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public FormController getWizard() {
        return wizardModel;
    }

    /**
     * In readonly mode, tapping an image control or form item that has an image URI opens it in
     * ImagePreviewActivity. Otherwise the page whose field has the matching qualified key is
     * selected. The search runs from the last field, so the last match wins, and review mode is
     * turned on so Next leads back to the review page.
     */
    @Override
    public void onReviewItemSelected(String reviewKey, FormField field) {
        if(TextUtils.equals(wizardMode,"readonly") && field != null){
            String imgUri = null;
            if(field instanceof ImageControl){
                imgUri = ((ImageControl) field).getImageUri();
            } else if(field instanceof FormItem){
                imgUri = ((FormItem) field).getImageUri();
            }

            if(imgUri != null){
                Intent i = new Intent(this, ImagePreviewActivity.class);
                i.putExtra("imageUri", imgUri);
                startActivity(i);
                return ;
            }
        }

        for (int j = steps.size() - 1; j >= 0; j--) {
            if (steps.get(j).getQualifiedKey().equals(reviewKey)) {
                skipPageChange = true;
                reviewMode = true;
                viewPager.setCurrentItem(j);
                updateNavigation();
                break;
            }
        }
    }

    @Override
    public void onFieldChanged(FormField field) {
        // Only required fields can move the cutoff, and the adapter and buttons are refreshed only
        // when the cutoff actually changed.
        if (field.isRequired() && updatePagerCutoff()) {
            pagerAdapter.notifyDataSetChanged();
            updateNavigation();
        }
    }

    @Override
    public FormField findPage(String key) {
        return wizardModel.findField(key);
    }

    /**
     * The cutoff is the index of the first required field without an answer, or steps.size()+1
     * when there is none. Example: fields [A required and answered, B required and empty, C] give
     * a cutoff of 1, so the adapter count is min(2, 4) = 2 pages, A and B. Once B is answered the
     * cutoff is 4 and the count is min(5, 4) = 4, which includes the review page. Returns true
     * only when the stored cutoff changed.
     */
    private boolean updatePagerCutoff() {
        int cutoff = steps.size() + 1;
        for (int i = 0; i < steps.size(); i++) {
            FormField field = steps.get(i);
            if (field.isRequired() && !field.isAnswered()) {
                cutoff = i;
                break;
            }
        }

        if (pagerAdapter.getCutoffPosition() != cutoff) {
            pagerAdapter.setCutoffPosition(cutoff);
            return true;
        }

        return false;
    }

    /**
     * Supplies the wizard pages, exposing pages up to and including the cutoff page, and tracks
     * the fragment currently shown.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private int cutoffPosition;
        private Fragment primaryFragment;

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Positions past the fields, and every position in readonly mode, get the review page.
            if(i < steps.size() && !wizardModel.isReadOnly()){
                return steps.get(i).createFragment();
            }else{
                return new ReviewFragment();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // -1: position unchanged, -2: no longer present
            if (object == primaryFragment) {
                // Only the currently shown fragment is kept after notifyDataSetChanged; every
                // other page is rebuilt, so it reflects the new field list and cutoff.
                return -1;
            }

            return -2;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Remembered so that getItemPosition can tell the shown fragment apart from the
            // others.
            primaryFragment = (Fragment) object;
        }

        @Override
        public int getCount() {
            // Before updateSteps has run there are no pages.
            if (steps == null) {
                return 0;
            }
            if(wizardModel.isReadOnly()) {
                return 1;
            }
            // One more than the cutoff so the blocking field itself is shown, capped at the fields
            // plus the review page.
            return Math.min(cutoffPosition + 1, steps.size() + 1);
        }

        public void setCutoffPosition(int cutoff) {
            // A negative cutoff is stored as Integer.MAX_VALUE, which leaves the count capped only
            // by the number of fields plus one.
            cutoffPosition = cutoff >= 0 ? cutoff : Integer.MAX_VALUE;
        }

        public int getCutoffPosition() {
            return cutoffPosition;
        }
    }

    /**
     * Saves the wizard's form on a background thread and reports the result to the activity on the
     * UI thread.
     */
    public class SaveReportTask extends AsyncTask<Void, Void, Boolean> {

        private ReportType reportType;
        private Long tripId;
        private Long tripTaskId;

        SaveReportTask(ReportType reportType, Long tripId, Long tripTaskId) {
            this.reportType = reportType;
            this.tripId = tripId;
            this.tripTaskId = tripTaskId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // save values first
            wizardModel.saveValues(wizardModel.getFields());

            // Both null and -1 trip ids are passed on as null. The owner ids come from the
            // activity and may be null.
            long result = insertReport(wizardModel.getForm(),reportType,
                    tripId != null && tripId != -1 ? tripId : null,
                    tripTaskId != null && tripTaskId != -1 ? tripTaskId : null,
                    ownerId,
                    ownerGroupId);

            // The temp images are cleared only after a successful save, because insertReport
            // copies attachments out of that directory; after a failure they remain for another
            // attempt.
            if(result != -1){
                // clean up temp folder
                ImageUtils.clearTmpImages();
            }
            return result != -1;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            handleSaveResult(success);
        }

        /**
         * Clearing saveTask allows Finish to start a new save after a failure. On success a local
         * broadcast announces the new report, the result is RESULT_OK, the storage clean-up
         * service is started and the activity finishes.
         */
        protected void handleSaveResult(final Boolean success) {
            saveTask = null;
            showProgress(false);

            if (success) {
                Intent i = new Intent();
                i.putExtra("source","on new create field report");
                i.setAction("data.transport.push.updates.field.report");
                LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(i);

                setResult(Activity.RESULT_OK);
                // The success toast appears only when showToastIfNotConnected returns false.
                if(!ApplicationContextHandler.getInstance().showToastIfNotConnected(getString(R.string.job_report_create_new_no_internet))){
                    Toast.makeText(getApplicationContext(), getString(R.string.job_report_save_success), Toast.LENGTH_LONG).show();
                }
                Intent cleanStorageIntent = new Intent(getApplicationContext(), StorageCleanUpService.class);
                startService(cleanStorageIntent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.job_report_error_save),  Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * On API 13 and above the overlay's visibility is set at once and its alpha is animated to 1
     * or 0. The end listener sets the visibility again once the fade finishes.
     */
    @TargetApi(13)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            progressOverlay.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Convenience overload that stores no name, description or task action tag.
     */
    public static long insertReport(VersionedSections<? extends Attribute> form, ReportType reportType, Long tripId, Long tripTaskId, Long ownerId, Long ownerGroupId) {
        return insertReport(form, reportType, tripId, tripTaskId, ownerId, ownerGroupId, null, null, null);
    }

    /**
     * Inserts the report row first, then for each attribute group inserts its meta row and values,
     * copies its image, signature and file attachments into report storage, and updates the values
     * with the new file data. Returns the new report id, or -1 on any failure. After the report
     * row exists, any failure marks the report deleted before returning -1.
     */
    public static long insertReport(VersionedSections<? extends Attribute> form, ReportType reportType, Long tripId, Long tripTaskId, Long ownerId, Long ownerGroupId, String name, String description, String taskActionTag) {

        // prepare report record to be inserted into database
        String guid = UUID.randomUUID().toString();
        // The report starts with id 0 and status NEW, and all three timestamps are taken from
        // server time; the database id replaces the 0 after the insert.
        Report main = new Report(0, reportType, name, description,
                new org.json.simple.JSONObject(), ReportStatus.NEW,
                new Date(ApplicationContextHandler.getServerTime()),
                new Date(ApplicationContextHandler.getServerTime()),
                0, 0, ReportSource.ANDROID_TABLET, new Date(ApplicationContextHandler.getServerTime()),
                null, tripId, tripTaskId, null, guid);

        main.setFieldReportConfigId(ownerId);
        main.setFieldReportCustomConfigId(ownerGroupId);

        // The optional task action tag is kept in the report's params object.
        if(taskActionTag != null){
            main.getParams().put("taskActionTag", taskActionTag);
        }

        // A null form inserts nothing and yields -1.
        if(form != null){
            long reportId = FieldReportDao.insert(main);
            main.setId(reportId);
            if(reportId != -1) {

                // Running index shared by all groups. It advances only after a saved image or
                // signature, and files reuse the current value. Example: image, file, image get
                // indices 1, 2, 2; the random suffix keeps the names distinct.
                int imgIdx = 1;
                for (ItemGroup group : form.getGroups()) {

                    // Links the group to the new report before its meta row is written.
                    group.setSourceType(msc.loctracker.json.ReportType.APP_FIELD_REPORT);
                    group.setSourceId(reportId);
                    // insert attribute data
                    long metaDataId = AttributeDao.insertMeta(group);
                    // Each item gets the meta row id before its value is inserted, so values refer
                    // to their group.
                    if(metaDataId != -1) {
                        for(Attribute attr : (List<Attribute>) group.getItems())
                            attr.setMetaDataId(metaDataId);

                        if(AttributeDao.insertAttributeValues(new ArrayList<Attribute>(group.getItems()))) {
                            // manage images and file group.getItems()
                            for(Attribute attr : (List<Attribute>) group.getItems())
                            {
                                // Empty attributes have no stored file to copy.
                                if(!attr.isEmpty()) {
                                    if( attr.isImage() || attr.isSignature()) {
                                        // A successful save rewrites the attribute's data and
                                        // system params, and updateAttributes below stores those
                                        // changes.
                                        if (!saveImageAttribute(attr, imgIdx, (int) reportId, reportType.toString())) {
                                            Log.e(LOG_TAG, "attrib images manage to storage failed: " + attr);
                                            FieldReportDao.markDeleted(main);
                                            return -1;
                                        } else {
                                            imgIdx++;
                                        }
                                    }
                                    else if(attr.isFile()){
                                        if(!saveFileAttribute(attr, imgIdx, (int) reportId, reportType.toString())) {
                                            Log.e(LOG_TAG, "attrib file manage to storage failed: " + attr);
                                            FieldReportDao.markDeleted(main);
                                            return -1;
                                        }
                                    }

                                }
                            }
                            if(!AttributeDao.updateAttributes(new ArrayList<Attribute>(group.getItems()))) {
                                FieldReportDao.markDeleted(main);
                                Log.e(LOG_TAG, "attribs update fail..." + group.getItems());
                                return -1;
                            }
                        }else{
                            FieldReportDao.markDeleted(main);
                            Log.e(LOG_TAG, "attribs insert fail..." + group.getItems());
                            return -1;
                        }
                    }else{
                        FieldReportDao.markDeleted(main);
                        Log.e(LOG_TAG, "attribs meta insert fail..." + group);
                        return -1;
                    }
                }

                List<Report> reportList = new ArrayList<>();
                // The report moves to OUT_OF_SYNCH only after every group is written; a report
                // that fails earlier is left marked deleted.
                main.setStatus(ReportStatus.OUT_OF_SYNCH);
                reportList.add(main);
                FieldReportDao.updateAll(reportList);

                return reportId;
            }else{
                Log.e(LOG_TAG, "report insert fail..." + main);
            }
        }else{
            Log.e(LOG_TAG, "report insert fail..." + main);
        }

        return -1;
    }

    /**
     * Copies an image, its thumbnail and an optional backup into the reports directory under a new
     * name such as TYPE_42_3_<16 random chars>.jpg for report 42 and index 3. Each copy is
     * registered as an upload, and the attribute's data and system params point to the new files.
     * Returns false if the main image or thumbnail cannot be copied or registered.
     */
    private static boolean saveImageAttribute(final Attribute att, int idx, int reportId, String reportType) {
        final String bundleItemNewSrcFn = reportType + "_" + reportId + "_" + idx + "_" + randomString(16) + ".jpg";
        final String bundleItemNewSrcFnTh = ImageUtils.withThumbSuffix(bundleItemNewSrcFn);
        final String bundleItemNewSrcFnBck = ImageUtils.withBackupSuffix(bundleItemNewSrcFn);
        String newPath = ImageUtils.reportsDirPath() + File.separator + bundleItemNewSrcFn;
        String newPathTh = ImageUtils.reportsDirPath() + File.separator + bundleItemNewSrcFnTh;
        String newPathBck = ImageUtils.reportsDirPath() + File.separator + bundleItemNewSrcFnBck;
        // The temp directory is used when the file is there, as for new reports; otherwise the
        // file is taken from the reports directory, as for a report being edited.
        String srcDir = new File(ImageUtils.tmpImagesDirPath() + File.separator + att.getData()).exists() ? ImageUtils.tmpImagesDirPath() : ImageUtils.reportsDirPath();
        File fi = new File(srcDir + File.separator + att.getData());
        File fiTh = new File(srcDir + File.separator + ImageUtils.withThumbSuffix("" + att.getData()));
        File fiBck = new File(srcDir + File.separator + ImageUtils.withBackupSuffix("" + att.getData()));

        // The backup is optional, so its presence is checked first and it is copied only when it
        // exists.
        boolean fiBckExists = fiBck.exists();

        // copy files to new location
        if(!FileUtils.copyFile(fi.getAbsolutePath(), newPath)) {
            Log.e(LOG_TAG,"image copy failed: " + newPath);
            return false;
        }
        if(!FileUtils.copyFile(fiTh.getAbsolutePath(), newPathTh)){
                Log.e(LOG_TAG,"image th copy failed: " + newPathTh);
                return false;
        }

        // Both source files must still exist for the sizes and checksum taken below.
        boolean fiExist = fi.exists();
        boolean fiThExist = fiTh.exists();

        if(fiExist && fiThExist)
        {
            if (fiBckExists) {
                // A failed backup copy drops the backup and does not fail the save.
                fiBckExists = FileUtils.copyFile(fiBck.getAbsolutePath(), newPathBck);
            }

            // Each stored file gets its own random hex id, which becomes the upload guid recorded
            // in the system params.
            String guid = getRandomHexId();
            String guidTh = getRandomHexId();
            String guidBck = getRandomHexId();

            long currTimeStamp = ApplicationContextHandler.getServerTime();
            UploadItem fileUp = new UploadItem(0, guid, bundleItemNewSrcFn, newPath, UploadState.NEW, new Date(currTimeStamp), new Date(currTimeStamp));
            long result = UploadItemDao.insertUpload(fileUp);
            UploadItem fileUpTh = new UploadItem(0, guidTh, bundleItemNewSrcFnTh, newPathTh, UploadState.NEW, new Date(currTimeStamp), new Date(currTimeStamp));
            long resultTh = UploadItemDao.insertUpload(fileUpTh);

            UploadItem fileUpBck = null;
            long resultBck = -1;

            if (fiBckExists) {
                fileUpBck = new UploadItem(0, guidBck, bundleItemNewSrcFnBck, newPathBck, UploadState.NEW, new Date(currTimeStamp), new Date(currTimeStamp));
                resultBck = UploadItemDao.insertUpload(fileUpBck);
            }

            Log.i(LOG_TAG, "Register image file upload size: " + fi.length() + " path: " + newPath);
            Log.i(LOG_TAG, "Register imageTh file upload size: " + fiTh.length() + " path: " + newPathTh);

            if(fiBckExists)
                Log.i(LOG_TAG, "Register imageBck file upload size: " + fiBck.length() + " path: " + newPathBck);
            else
                Log.i(LOG_TAG, "Register imageBck is null");


            // The main and thumbnail upload rows are required; a failed backup row only leaves out
            // the backup params.
            if(result != -1 && resultTh != -1){

                att.setData(bundleItemNewSrcFn);
                att.getSystemParams().put("md_fid",guid);
                att.getSystemParams().put("md_ftid", guidTh);
                // Sizes are read from the source files.
                att.getSystemParams().put("md_is", fi.length());
                att.getSystemParams().put("md_its", fiTh.length());

                // A missing checksum is logged to the audit log but does not fail the save.
                String md5Checksum = Md5Hasher.computeMd5(fi);
                if(md5Checksum != null) {
                    att.getSystemParams().put("md_file_md5", md5Checksum);
                }else{
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleAttributeImages","md5 checksum generation failed: " + bundleItemNewSrcFn + " " + fi.getAbsolutePath());
                }

                if(fiBckExists && resultBck != -1) {
                    att.getSystemParams().put("md_fbid", guidBck);
                    att.getSystemParams().put("md_ibs", fiBck.length());
                }

                att.setStatus(SyncStatus.NOT_COMPLETE);

            }else{
                Log.e(LOG_TAG,"image file table insert failed: " +
                        guid + " " + guidTh + " " + result + " " + resultTh);
                return false;
            }
        }else{
            Log.e(LOG_TAG,"Field report attribute image copy to storage failed: " + bundleItemNewSrcFn + "(" + fiExist + ") " + bundleItemNewSrcFnTh + " (" + fiThExist + ")" );
            return false;
        }
        return true;
    }

    /**
     * Copies an attached file, named by the attribute's selected option and always read from the
     * temp directory, into the reports directory under a new name that keeps its extension. The
     * copy is registered as one upload and the attribute is updated to point to it. Returns false
     * when the copy or the upload row fails.
     */
    private static boolean saveFileAttribute(final Attribute att, int idx, int reportId, String reportType) {
        String fileName = att.getSelectedOption();

        final String bundleItemNewSrcFn = reportType + "_" + reportId + "_" + idx + "_" + randomString(16) + FileUtils.getFileExtension(fileName);
        String newPath = ImageUtils.reportsDirPath() + File.separator + bundleItemNewSrcFn;
        File fi = new File(ImageUtils.tmpImagesDirPath() + File.separator + fileName );

        // copy files to new location
        if(!FileUtils.copyFile(fi.getAbsolutePath(), newPath)) {
            Log.e(LOG_TAG,"file copy failed: " + newPath);
            return false;
        }

        File movedFile = new File(newPath);
        // Success of the copy is judged by whether the new file exists.
        boolean success = movedFile.exists();

        if(success)
        {
            String guid = getRandomHexId();

            long currTimeStamp = ApplicationContextHandler.getServerTime();

            UploadItem fileUp = new UploadItem(0, guid, bundleItemNewSrcFn, newPath, UploadState.NEW, new Date(currTimeStamp), new Date(currTimeStamp));
            long result = UploadItemDao.insertUpload(fileUp);
            if(result != -1){
                att.setData(bundleItemNewSrcFn);
                att.getSystemParams().put("md_fid",guid);
                att.getSystemParams().put("md_is", fi.length());

                String md5Checksum = Md5Hasher.computeMd5(movedFile);
                if(md5Checksum != null) {
                    att.getSystemParams().put("md_file_md5", md5Checksum);
                }else{
                    AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "handleAttributeImages","md5 checksum generation failed: " + bundleItemNewSrcFn + " " + movedFile.getAbsolutePath());
                }

                att.setStatus(SyncStatus.NOT_COMPLETE);
            }else{
                Log.e(LOG_TAG,"file table insert failed: " + guid);
                return false;
            }
        }else{
            Log.e(LOG_TAG,"Field report attribute file copy to storage failed");
            return false;
        }
        return true;
    }

    /**
     * Builds a string of size characters, each picked at random from 10 digits and 52 letters; a
     * size of 0 gives an empty string.
     */
    public static String randomString(int size) {
        Random rnd = new Random();
        char chArr[] = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM".toCharArray();
        int len = chArr.length;

        StringBuilder res = new StringBuilder(size);
        for(int m = 0; m < size; m++)
            res.append(chArr[rnd.nextInt(len)]);

        return res.toString();
    }

    /**
     * Hex form of a random long. Leading zeros are dropped, so the length varies (255 gives "ff"),
     * while negative values print as 16 hex digits.
     */
    public static String getRandomHexId() {
        Random random = new Random();
        return Long.toHexString(random.nextLong());
    }
}
