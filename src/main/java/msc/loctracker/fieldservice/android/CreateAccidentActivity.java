/*
 * Drives a paged form for an accident report built from a copy of the accident template, in
 * create, edit or readonly mode. onCreate picks the template and image folder, fills the form from
 * a stored report in edit and readonly mode, builds the FormWizard and wires up the pager, step
 * strip and buttons. The pager has one page per step plus a final review page, but the adapter
 * offers pages only up to the first unanswered required step, a limit that selectFirstIncomplete
 * recomputes. Finish on the review page runs SaveAccidentTask, which stores the report in the
 * background.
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
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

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
import msc.loctracker.model.FullReport;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;

/**
 * Receives field changes as FieldListener, answers getWizard and findPage as PageProvider, and
 * handles taps on the review page through ReviewFragment.ReviewCallbacks.
 */
public class CreateAccidentActivity extends BaseActivity
        implements FieldListener, PageProvider, ReviewFragment.ReviewCallbacks {

    private static final String TAG = CreateAccidentActivity.class.getName();

    private ViewPager pager;
    private Button nextButton;
    private Button prevButton;

    private CreateAccidentActivity.WizardPagerAdapter pagerAdapter;

    /**
     * True after a tap on the review page jumped back to a step. While it is set, Next reads
     * Review and goes straight to the last page the adapter allows, not the next step.
     */
    private boolean reviewMode;
    /**
     * Set just before onReviewItemSelected moves the pager, so the page listener consumes it once
     * and keeps reviewMode on; any other page change clears reviewMode.
     */
    private boolean awaitingStepJump;

    private StepPagerStrip stepStrip;

    private FormWizard wizard;
    private List<FormField> steps;
    private CreateAccidentActivity.SaveAccidentTask saveTask;
    /**
     * Trip and trip task ids for the new report; -1 means none and is passed to insertReport as
     * null. Both ids survive recreation through onSaveInstanceState.
     */
    private Long reportTripId = -1L;
    private Long reportTripTaskId = -1L;
    private View progressView;
    // can be create, edit or readonly
    private String wizardMode;
    /**
     * Set by the first back press in create mode and cleared 5000 ms later; a second press while
     * it is set leaves the screen.
     */
    boolean backPressArmed = false;

    @Override
    protected Class<?> getActivityClass() {
        return this.getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the ids come from the saved bundle; on first start they come from the
        // intent extras, with -1 when an extra is absent.
        if (savedInstanceState != null) {
            reportTripId = savedInstanceState.getLong("field_report_trip");
            reportTripTaskId = savedInstanceState.getLong("field_report_trip_task");
            if (reportTripId == null) {
                reportTripId = -1L;
            }
            if (reportTripTaskId == null) {
                reportTripTaskId = -1L;
            }
        } else {
            if (getIntent() != null) {
                reportTripId = getIntent().getLongExtra("field_report_trip", -1);
                reportTripTaskId = getIntent().getLongExtra("field_report_trip_task", -1);
            }
        }

        setContentView(R.layout.attributes_wizard_layout);
        setupToolbar();
        progressView = findViewById(R.id.wizard_progress);

        VersionedSections<AttributeEx> form;
        Submission accTemplate = ApplicationContextHandler.getInstance().getAccidentTemplate();

        // A missing wizard_mode extra means create.
        wizardMode = getIntent().getStringExtra("wizard_mode");
        if (wizardMode == null) {
            wizardMode = "create";
        }

        if (accTemplate != null) {
            // work on a copy of the template
            accTemplate = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(accTemplate.toJson().toJSONString()));
            form = accTemplate.getAttributes();
        } else {
            form = null;
        }

        String basePath;
        // Edit and readonly show a stored report, loaded by the wizard_data_id extra. It must pass
        // validateAttributes against the template; otherwise the screen shows the out-of-date
        // message and closes.
        if (accTemplate != null && wizardMode != null && (wizardMode.equals("readonly") || wizardMode.equals("edit"))) {
            long reportId = getIntent().getLongExtra("wizard_data_id", -1);
            FullReport report = FieldReportFactory.loadReportById(reportId);

            if (report != null && accTemplate.validateAttributes(report.getAttachments())) {
                // copy the saved report values into the template items
                List<Attribute> source = report.getAttachments().getAllItems();
                // dest is a new list, but it holds the form's own item objects, so values that
                // copyItemFields writes into those items are what the wizard below reads.
                List<Attribute> dest = new ArrayList<>();
                dest.addAll(form.getAllItems());
                ItemMetaUtils.copyItemFields(source, dest, true, true);
                // Images of a stored report are looked up in the reports folder.
                basePath = ImageUtils.reportsDirPath();
            } else {
                CharSequence text = this.getString(R.string.accidents_error_templ_out_of_date);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (accTemplate != null) {
            // Create mode keeps new images in the temporary folder, which SaveAccidentTask clears
            // after a successful insert.
            basePath = ImageUtils.tmpImagesDirPath();
        } else {
            CharSequence text = this.getString(R.string.accidents_no_template);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A null folder path ends the screen with the no-storage message before the wizard is
        // built.
        if (basePath == null) {
            CharSequence text = this.getString(R.string.app_error_no_storage);
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // accTemplate is non-null here, because each branch without a template has already
        // returned.
        wizard = new FormWizard(this, form, wizardMode, basePath, accTemplate.getDictionary(),
                                ApplicationContextHandler.getInstance().getLanguage(),
                                accTemplate.getUiComponents(), accTemplate.getResult());

        // Saved answers are restored before the listener and pager are attached, so the first
        // refreshSteps already sees them.
        if (savedInstanceState != null) {
            wizard.restoreState(savedInstanceState.getBundle("model"));
        }

        wizard.addListener(this);

        pagerAdapter = new CreateAccidentActivity.WizardPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // A tap on the strip is clamped to the last page the adapter offers, so it cannot
                // skip past the first unanswered required step. Example: with getCount() at 2, a
                // tap on page 4 selects page 1.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (pager.getCurrentItem() != position) {
                    pager.setCurrentItem(position);
                }
            }
        });

        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        // In readonly mode getCount() returns 1, so only the review page exists. The step
        // navigation is hidden, and a close button that finishes the activity takes its place.
        if (wizard.isReadOnly()) {
            stepStrip.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);

            Button finishButton = (Button) findViewById(R.id.close_button);
            finishButton.setVisibility(View.VISIBLE);
            finishButton.setBackgroundResource(R.drawable.finish_background);
            finishButton.setTextAppearance(this, R.style.TextAppearanceFinish);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                stepStrip.setCurrentPage(position);

                // A jump made by onReviewItemSelected keeps review mode on; swipes and button
                // moves end it.
                if (awaitingStepJump) {
                    awaitingStepJump = false;
                } else {
                    reviewMode = false;
                    updateNavigation();
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index steps.size() is the review page, where Next reads Finish and starts the
                // save. While saveTask is running, further taps do nothing until onPostExecute
                // clears it.
                if (pager.getCurrentItem() == steps.size()) {
                    if (saveTask != null) {
                        return;
                    }
                    showProgress(true);
                    saveTask = new SaveAccidentTask();
                    saveTask.execute((Void) null);
                } else if (reviewMode) {
                    // From a step reached through the review page, Next returns to the last
                    // offered page, which is the review page once every required step is answered.
                    pager.setCurrentItem(pagerAdapter.getCount() - 1);
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        refreshSteps();
        updateNavigation();
    }

    /**
     * Reloads the steps from the wizard and recomputes the page limit; the strip gets one extra
     * page for the review page.
     */
    public void refreshSteps() {
        steps = wizard.getFields();
        selectFirstIncomplete();
        stepStrip.setPageCount(steps.size() + 1);
        pagerAdapter.notifyDataSetChanged();
        updateNavigation();
    }

    /**
     * On the review page the Next button reads Finish; on other pages it reads Next or Review. It
     * is disabled while the pager sits on the limit page, the first unanswered required step.
     * Example: with the limit at 1, Next stays disabled on page 1 until that step is answered and
     * onFieldChanged moves the limit. Prev is hidden on page 0.
     */
    private void updateNavigation() {
        prevButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);

        int position = pager.getCurrentItem();
        if (position == steps.size()) {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
        } else {
            nextButton.setText(reviewMode ? R.string.review : R.string.next);

            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            TypedValue v = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.textAppearanceMedium, v, true);
            nextButton.setTextAppearance(this, v.resourceId);
            nextButton.setEnabled(position != pagerAdapter.getCurrentPosition());
        }

        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // wizard stays null when onCreate returned early, and the listener is added right after
        // the wizard is built, so it is removed only when it was added.
        if (wizard != null) {
            wizard.removeListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The wizard state is stored under model, the key onCreate reads back to restore the
        // answers.
        outState.putBundle("model", wizard.saveState());
        outState.putLong("field_report_trip", reportTripId);
        outState.putLong("field_report_trip_task", reportTripTaskId);
    }

    @Override
    public void onBackPressed() {
        // Only create mode asks for a second press within 5000 ms; edit and readonly leave on the
        // first press.
        if (TextUtils.equals(wizardMode, "create") && !backPressArmed) {
            backPressArmed = true;
            Toast.makeText(this, this.getString(R.string.app_back_button_double), Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressArmed = false;
                }
            }, 5000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public FormController getWizard() {
        return wizard;
    }

    @Override
    public void onReviewItemSelected(String qualifiedKey, FormField field) {

        // In readonly mode, a tapped field with an image opens in ImagePreviewActivity instead of
        // jumping to its step; fields without an image fall through to the jump.
        if (TextUtils.equals(wizardMode, "readonly") && field != null) {
            String imagePath = null;
            if (field instanceof ImageControl) {
                imagePath = ((ImageControl) field).getImageUri();
            } else if (field instanceof FormItem) {
                imagePath = ((FormItem) field).getImageUri();
            }
            if (imagePath != null) {
                Intent intent = new Intent(this, ImagePreviewActivity.class);
                intent.putExtra("imageUri", imagePath);
                startActivity(intent);
                return;
            }
        }

        // Compares the tapped key with each step's qualified key from last to first, so with
        // duplicate keys the last step wins, and an unknown key changes nothing.
        for (int i = steps.size() - 1; i >= 0; i--) {
            FormField page = steps.get(i);
            if (page.getQualifiedKey().equals(qualifiedKey)) {
                // let the page change listener skip resetting the review mode
                awaitingStepJump = true;

                reviewMode = true;
                pager.setCurrentItem(i);
                updateNavigation();

                break;
            }
        }
    }

    @Override
    public void onFieldChanged(FormField field) {
        // Only a required field can move the limit, and the adapter and buttons are refreshed only
        // when the limit did move.
        if (field.isRequired() && selectFirstIncomplete()) {
            pagerAdapter.notifyDataSetChanged();
            updateNavigation();
        }
    }

    @Override
    public FormField findPage(String key) {
        return wizard.findField(key);
    }

    /**
     * Limit is the index of the first required, unanswered step, or steps.size() + 1 when none is
     * left. Example: with 4 steps all done, the limit is 5 and getCount() gives min(6, 5) = 5 pages. If
     * index 1 is open, getCount() gives 2 pages. Returns true only when the limit changed.
     */
    private boolean selectFirstIncomplete() {
        int position = steps.size() + 1;
        for (int i = 0; i < steps.size(); i++) {
            FormField page = steps.get(i);
            if (page.isRequired() && !page.isAnswered()) {
                position = i;
                break;
            }
        }

        if (pagerAdapter.getCurrentPosition() != position) {
            pagerAdapter.setCurrentPosition(position);
            return true;
        }

        return false;
    }

    /**
     * currentPosition is the page limit set by selectFirstIncomplete; primaryItem is the fragment
     * last reported as on screen.
     */
    public class WizardPagerAdapter extends FragmentStatePagerAdapter {
        private int currentPosition;
        private android.support.v4.app.Fragment primaryItem;

        public WizardPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Indexes below steps.size() get the step's own fragment; the review index, and every
            // index in readonly mode, get a ReviewFragment.
            if (position < steps.size() && !wizard.isReadOnly()) {
                FormField page = steps.get(position);
                return page.createFragment();
            } else {
                return new ReviewFragment();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Only the fragment last recorded by setPrimaryItem(ViewGroup, int, Object) gets -1. Every other
            // object gets -2.
            if (object == primaryItem) {
                return -1;
            }

            return -2;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            primaryItem = (android.support.v4.app.Fragment) object;
        }

        @Override
        public int getCount() {
            // Until refreshSteps sets steps the pager has no pages, and readonly mode has only the
            // review page.
            if (steps == null) {
                return 0;
            } else if (wizard.isReadOnly()) {
                return 1;
            } else {
                return Math.min(currentPosition + 1, steps.size() + 1);
            }
        }

        public void setCurrentPosition(int position) {
            if (position < 0) {
                position = Integer.MAX_VALUE;
            }

            currentPosition = position;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }
    }

    /**
     * Fades the progress view in or out while the save runs. Visibility is set both before the
     * fade and at its end, so the view finishes visible or gone as requested.
     */
    @TargetApi(13)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does the save started from the review page off the main thread and handles the outcome in
     * onPostExecute on the main thread.
     */
    public class SaveAccidentTask extends AsyncTask<Void, Void, Boolean> {
        SaveAccidentTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Field values are written into the form first, so insertReport stores the current
            // answers.
            wizard.saveValues(wizard.getFields());

            // Trip and task ids of -1 become null; a returned report id of -1 counts as failure.
            long reportId = CreateFieldReportActivity.insertReport(wizard.getForm(), ReportType.ACCIDENT, reportTripId == -1 ? null : reportTripId, reportTripTaskId == -1 ? null : reportTripTaskId, null, null);

            if (reportId != -1) {
                // Temporary images are cleared only after the report is stored, so a failed save
                // keeps them.
                ImageUtils.clearTmpImages();
            }

            return reportId != -1;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing saveTask lets Finish start a new save after a failure.
            saveTask = null;
            showProgress(false);
            if (success) {
                // notify about the new field report
                Intent intent = new Intent();
                intent.putExtra("source", "on new create accident");
                intent.setAction("data.transport.push.updates.field.report");
                android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

                // The success toast appears only when showToastIfNotConnected returns false.
                if (!ApplicationContextHandler.getInstance().showToastIfNotConnected(getString(R.string.job_report_create_new_no_internet))) {
                    CharSequence text = getString(R.string.accidents_save_success);
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
                // On success the screen also starts StorageCleanUpService and returns RESULT_OK to
                // its caller before closing.
                Intent storageCleanupIntent = new Intent(getApplicationContext(), StorageCleanUpService.class);
                startService(storageCleanupIntent);
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // On failure the screen stays open with the entered answers, and Finish can be
                // tapped again.
                CharSequence text = getString(R.string.accidents_error_save);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }
}
