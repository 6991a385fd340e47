/*
 * Runs a form wizard that creates, edits or shows a scanner report built from the scanner template
 * submission. onCreate reads the trip ids and the mode, works on a copy of the template, and in
 * edit or readonly mode loads a stored report and copies its values into the template's
 * attributes. It then builds a FormWizard and wires a ViewPager, a step strip and next/prev
 * buttons to it. The pager holds one page per form field plus a final review page, and
 * updatePageIndex caps how far the user can go at the first required field with no answer.
 * Pressing next on the review page runs SaveScannerTask, which stores the report off the UI thread
 * and then broadcasts an update and closes the activity.
 */
package msc.loctracker.fieldservice.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.model.FullReport;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.wizard.FormWizard;
import msc.loctracker.fieldservice.android.wizard.form.FieldListener;
import msc.loctracker.fieldservice.android.wizard.form.FormController;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;
import msc.loctracker.fieldservice.android.wizard.ui.PageProvider;
import msc.loctracker.fieldservice.android.wizard.ui.ReviewFragment;
import msc.loctracker.fieldservice.android.wizard.ui.StepPagerStrip;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.VersionedSections;

/**
 * Registers itself as the wizard's FieldListener so answer changes can move the reachable-page
 * limit, and serves the page fragments as PageProvider and ReviewCallbacks.
 */
public class CreateNewScannerActivity extends BaseActivity implements FieldListener,
        PageProvider, ReviewFragment.ReviewCallbacks {

    private static final String TAG = "msc.loctracker.fieldservice.android.CreateNewScannerActivity";

    @Override
    protected Class<?> getActivityClass() {
        return getClass();
    }


    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager pager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private WizardPagerAdapter pagerAdapter;

    /**
     * The model.
     */
    private FormWizard wizardController;

    /**
     * A list of pages, based on the current model.
     */
    private List<FormField> pages;

    private Button nextButton;
    private Button prevButton;

    private StepPagerStrip pageStrip;
    private boolean reviewMode;

    /**
     * Flag set when an explicit page change is forced (when the user is selecting a page from the
     * review screen) that should skip the usual onPageChange behavior, which is to leave review
     * mode and update the navigation.
     */
    private boolean skipPageChange;

    /**
     * A value of -1 means no trip or trip task; saveScanner turns -1 into null before inserting
     * the report.
     */
    private Long tripId = -1L;
    private Long tripTaskId = -1L;

    private View progressView;

    private SaveScannerTask saveTask;

    /**
     * Holds "create", "edit" or "readonly"; a missing intent extra falls back to "create".
     */
    private String mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent extras, so the trip ids survive a recreation
        // of the activity.
        if (savedInstanceState != null) {
            tripId = savedInstanceState.getLong("field_report_trip");
            tripTaskId = savedInstanceState.getLong("field_report_trip_task");
            tripId = tripId == null ? -1L : tripId;
            tripTaskId = tripTaskId == null ? -1L : tripTaskId;
        } else if (getIntent() != null) {
            tripId = getIntent().getLongExtra("field_report_trip", -1L);
            tripTaskId = getIntent().getLongExtra("field_report_trip_task", -1L);
        }

        setContentView(R.layout.attributes_wizard_layout);

        setupToolbar();

        progressView = findViewById(R.id.wizard_progress);

        Submission template = ApplicationContextHandler.getInstance().
                getScannerTemplate();

        mode = getIntent().getStringExtra("wizard_mode");

        if (mode == null) {
            mode = "create";
        }

        VersionedSections<AttributeEx> attributes = null;

        if (template != null) {
            // work on a copy of the template
            template = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(template.toJson().toJSONString()));
            attributes = template.getAttributes();
        }

        String dirPath;
        // Both edit and readonly need a stored report, looked up by the "wizard_data_id" extra
        // with -1 as the default.
        if (mode != null && (mode.equals("readonly") ||
                mode.equals("edit"))) {

            FullReport report =
                    FieldReportFactory.loadReportById(getIntent().getLongExtra("wizard_data_id", -1L));

            // The stored report's attachments must match the current template's attributes;
            // otherwise the wizard can't map the stored values, so the activity closes with a
            // toast.
            if (template == null || report == null || !template.attributesMatch(report.getAttachments())) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.scanner_error_templ_out_of_date), Toast.LENGTH_LONG).show();

                finish();
                return;
            }

            List<Attribute> dataItems = report.getAttachments().getAllItems();
            // metaItems holds references to the template's own attribute objects, so whatever
            // copyItemFields writes into them reaches the attributes passed to FormWizard below.
            List<Attribute> metaItems = new ArrayList<>();
            metaItems.addAll(attributes.getAllItems());
            ItemMetaUtils.copyItemFields(
                    dataItems, metaItems, true, true);

            // Stored reports keep their images in the reports directory, while a new report uses
            // the temporary images directory that is cleared after a successful save.
            dirPath = ImageUtils.reportsDirPath();

        } else {

            if (template == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.scanner_no_template), Toast.LENGTH_LONG).show();

                finish();
                return;
            }

            dirPath = ImageUtils.tmpImagesDirPath();
        }

        // A null directory path ends the activity, because the wizard has nowhere to keep images.
        if (dirPath == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.app_error_no_storage), Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        wizardController = new FormWizard(this, attributes,
                mode, dirPath, template.getDictionary(),
                ApplicationContextHandler.getInstance().getLanguage(), template.getUiComponents(), template.getResult());

        // Restoring after construction lets the saved model state overwrite the freshly built
        // template values.
        if (savedInstanceState != null) {
            wizardController.restoreState(savedInstanceState.getBundle("model"));
        }

        wizardController.addListener(this);
        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pageStrip = (StepPagerStrip) findViewById(R.id.strip);
        pageStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // Clamping to the adapter count keeps a tap on the strip from jumping past the
                // last reachable page.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (pager.getCurrentItem() != position) {
                    pager.setCurrentItem(position);
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        // In read-only mode the adapter shows only the review page, so the navigation controls are
        // hidden and a close button is shown instead.
        if(wizardController.isReadOnly()) {
            pageStrip.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            Button closeButton = (Button) findViewById(R.id.close_button);

            closeButton.setVisibility(View.VISIBLE);
            closeButton.setBackgroundResource(R.drawable.finish_background);
            closeButton.setTextAppearance(this, R.style.TextAppearanceFinish);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageStrip.setCurrentPage(position);

                // onReviewItemSelected sets this flag before jumping to a page; consuming it once
                // keeps reviewMode true for that jump, while any other page change leaves review
                // mode.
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
            public void onClick(View v) {
                // Index pages.size() is the review page, so next there means finish and starts the
                // save.
                if (pager.getCurrentItem() == pages.size()) {

                    // saveTask is non-null while a save is running, so repeated taps start no
                    // second save.
                    if (saveTask != null) {
                        return;
                    }

                    showProgress(true);
                    saveTask = new SaveScannerTask();
                    saveTask.execute((Void) null);

                } else if (reviewMode) {
                    pager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        refreshPages();

        updateNavigation();
    }

    /**
     * Rebuild the pages from the wizard's current fields.
     */
    public void refreshPages() {

        // Called after the wizard's field list changes; recomputes the reachable limit before the
        // adapter refresh so getCount uses the new limit.
        pages = wizardController.getFields();
        updatePageIndex();
        pageStrip.setPageCount(pages.size() + 1); // + review page
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
    }

    /**
     * Update the position and enable/disable status of the navigation buttons. This should be called
     * any time the validation status of any page changes or the focused page changes.
     */
    private void updateNavigation() {

        prevButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);

        int currentPage = pager.getCurrentItem();

        if (currentPage == pages.size()) {

            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);

        } else {

            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            nextButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);
            // Next is disabled on the page equal to maxPosition. Example: fields A (optional), B
            // (required, unanswered), C give maxPosition 1 and count min(2, 4) = 2, so on B next
            // is disabled until B is answered.
            nextButton.setEnabled(currentPage != pagerAdapter.getMaxPosition());
        }

        // The first page has no previous page, so the button is hidden but still takes up its
        // space.
        prevButton.setVisibility(currentPage <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (wizardController != null) {
            wizardController.removeListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putBundle("model", wizardController.saveState());
        outState.putLong("field_report_trip", tripId);
        outState.putLong("field_report_trip_task", tripTaskId);
    }

    /**
     * In create mode the first back press only shows a toast, and a second press within 5000 ms
     * leaves; the Handler resets the flag after that delay.
     */
    boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (TextUtils.equals(mode, "create") && !backPressedOnce) {
            backPressedOnce = true;

            Toast.makeText(this, getString(R.string.app_back_button_double), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 5000);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public FormController getWizard() {
        return wizardController;
    }

    @Override
    public void onReviewItemSelected(String qualifiedKey, FormField item) {

        // In readonly mode, choosing an image field or item on the review page opens a full image
        // preview instead of navigating to its page.
        if (TextUtils.equals(mode, "readonly") && item != null) {
            String imageUrl = null;

            if (item instanceof ImageControl) {
                imageUrl = ((ImageControl) item).getImageUri();
            } else if (item instanceof FormItem) {
                imageUrl = ((FormItem) item).getImageUri();
            }

            if (imageUrl != null) {
                Intent intent = new Intent(this, ImagePreviewActivity.class);
                intent.putExtra("imageUri", imageUrl);
                startActivity(intent);

                return;
            }
        }

        // Scans from the last page back, so if two pages share a qualified key the later one is
        // chosen.
        for (int i = pages.size() - 1; i >= 0; i--) {

            if (pages.get(i).getQualifiedKey().equals(qualifiedKey)) {
                skipPageChange = true;
                reviewMode = true;
                pager.setCurrentItem(i);
                updateNavigation();
                break;
            }
        }
    }

    @Override
    public void onFieldChanged(FormField item) {
        // Only required fields can move the reachable limit, and the adapter and buttons are
        // refreshed only when updatePageIndex reports a change.
        if (item.isRequired() && updatePageIndex()) {
            pagerAdapter.notifyDataSetChanged();
            updateNavigation();
        }
    }

    @Override
    public FormField findPage(String id) {
        return wizardController.findField(id);
    }

    /**
     * Serves the field pages up to maxPosition followed by the review page, and reads pages and
     * wizardController from the enclosing activity.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private Fragment primaryItem;
        private int maxPosition;

        public WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position past the fields, or every position in read-only mode, gets a
            // ReviewFragment.
            if (position >= pages.size() || wizardController.isReadOnly()) {
                return new ReviewFragment();
            }

            return pages.get(position).createFragment();
        }

        @Override
        public int getItemPosition(Object object) {
            // In PagerAdapter, -1 is POSITION_UNCHANGED and -2 is POSITION_NONE, so
            // notifyDataSetChanged keeps the visible fragment and recreates all others, letting
            // the review page pick up new answers.
            if (object == primaryItem) {
                // Re-use the current fragment
                return -1;
            }

            return -2;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the visible fragment so getItemPosition(Object) can tell it apart from the others.
            primaryItem = (Fragment) object;
        }

        @Override
        public int getCount() {
            if (pages == null) {
                return 0;
            } else if (wizardController.isReadOnly()) {
                return 1;
            }

            // Example: with 3 fields and no unanswered required one, maxPosition is 4 and the
            // count is min(5, 4) = 4, which means all fields plus review; with the first
            // unanswered required field at index 1, the count is 2.
            return Math.min(maxPosition + 1, pages.size() + 1);
        }

        public void setMaxPosition(int maxPosition) {
            // A negative limit is stored as Integer.MAX_VALUE, meaning no limit; the field starts
            // at 0 until updatePageIndex changes it.
            this.maxPosition = maxPosition < 0 ? Integer.MAX_VALUE : maxPosition;
        }

        public int getMaxPosition() {
            return maxPosition;
        }
    }

    /**
     * Limits the reachable pages to the first required page that is not answered yet.
     */
    private boolean updatePageIndex() {

        // size starts at pages.size() + 1, which lets getCount reach the review page when no
        // required field is still unanswered.
        int nextStep, size = pages.size() + 1;

        for (nextStep = 0; nextStep < pages.size(); nextStep++) {

            FormField page = pages.get(nextStep);
            if (page.isRequired() && !page.isAnswered()) {
                size = nextStep;
                break;
            }
        }

        // Returns true only when the limit actually changes, so callers skip refreshing the
        // adapter when nothing moved.
        if (pagerAdapter.getMaxPosition() != size) {

            pagerAdapter.setMaxPosition(size);

            return true;
        }

        return false;
    }

    /**
     * Shows or hides the progress UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        //On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        //for very easy animations. If available, use these APIs to fade-in
        //the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The view is made visible before the fade so a fade-in can be seen, and the end
            // listener sets the final visibility once the alpha animation finishes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            //The ViewPropertyAnimator APIs are not available, so simply show
            //and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * doInBackground runs saveScanner off the UI thread; onPostExecute hands the result to
     * onSaveResult on the UI thread.
     */
    public class SaveScannerTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return saveScanner(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onSaveResult(success);
        }

        protected Boolean saveScanner(Void... params) {

            // Writes every field's current value into the form before getForm reads it, so the
            // inserted report has the latest answers.
            wizardController.saveValues(wizardController.getFields());

            VersionedSections submission = wizardController.getForm();
            // Trip ids of -1 are passed as null, and a returned id of -1 counts as a failed
            // insert.
            long reportId = CreateFieldReportActivity.insertReport(submission, ReportType.SCANNER,
                    tripId != -1 ? tripId : null,
                    tripTaskId != -1 ? tripTaskId : null, null, null);

            if (reportId != -1) {
                // Temporary images are cleared only after a successful insert, so a failed save
                // can be retried with its images still in place.
                ImageUtils.clearTmpImages();
            }

            return reportId != -1;
        }

        protected void onSaveResult(Boolean success) {

            // Clearing saveTask lets the finish button start a new save after a failure.
            saveTask = null;
            showProgress(false);

            if (success) {

                Intent intent = new Intent();
                intent.putExtra("source", "on new create scanner");
                // A local broadcast with this action tells in-app receivers that field report data
                // changed.
                intent.setAction("data.transport.push.updates.field.report");
                android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

                // The success toast is shown only when showToastIfNotConnected returns false.
                if (!ApplicationContextHandler.getInstance().showToastIfNotConnected(
                        getString(R.string.job_report_create_new_no_internet))) {

                    Toast.makeText(getApplicationContext(),
                        getString(R.string.scanner_save_success), Toast.LENGTH_LONG).show();
                }

                Intent cleanupService = new Intent(getApplicationContext(), StorageCleanUpService.class);
                startService(cleanupService);

                // RESULT_OK lets the calling activity know a report was stored before this one
                // closes.
                setResult(RESULT_OK);
                finish();

            } else {

                Toast.makeText(getApplicationContext(),
                        getString(R.string.scanner_error_save), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the progress spinner when the save task is cancelled.
            showProgress(false);
        }
    }
}
