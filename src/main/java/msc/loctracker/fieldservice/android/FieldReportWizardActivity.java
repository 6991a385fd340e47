/*
 * Runs a paged form wizard that fills in a field report from a JSON template, either for a new
 * report or to show or edit a saved one, then saves it in the background. onCreate copies the
 * template, can seed it with saved report values, prefilled answers and preloaded file references,
 * and builds a FormWizard from it. A ViewPager shows one page per form field plus a review page
 * unless review is disabled, and the adapter caps how many pages can be reached at the first
 * required field still unanswered. The Next button checks the current page and moves on, and on
 * the final page it starts SaveReportTask, which stores the report and closes the activity.
 */
package msc.loctracker.fieldservice.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.config.TransferTask;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.wizard.FormWizard;
import msc.loctracker.fieldservice.android.wizard.form.Answer;
import msc.loctracker.fieldservice.android.wizard.form.FieldListener;
import msc.loctracker.fieldservice.android.wizard.form.FormController;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;
import msc.loctracker.fieldservice.android.wizard.form.PageGroup;
import msc.loctracker.fieldservice.android.wizard.ui.PageProvider;
import msc.loctracker.fieldservice.android.wizard.ui.ReviewFragment;
import msc.loctracker.fieldservice.android.wizard.ui.StepPagerStrip;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.report.FieldReportStore;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.VersionedSections;

/**
 * Registered with the FormWizard as its FieldListener, so onFieldChanged can widen or narrow the
 * reachable pages; the review page calls back through onReviewItemSelected.
 */
public class FieldReportWizardActivity extends BaseActivity implements FieldListener, PageProvider, ReviewFragment.ReviewCallbacks
{
    private static final String TAG = FieldReportWizardActivity.class.getName();

    /**
     * Bundle key for the FormWizard's own state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String wizardInstanceStateId = "model";

    private Button nextButton;
    private Button prevButton;

    /**
     * Field list from wizardModel.getFields(), reloaded by refreshPages; page i shows steps.get(i)
     * for i below its size, and page steps.size() is the review page when review is enabled.
     */
    private List<FormField> steps;
    private FormWizard wizardModel;
    /**
     * True after a jump from the review page to one field; Next then goes straight to the last
     * reachable page and is labelled Review. Any other page change clears it.
     */
    private boolean reviewMode;
    private StepPagerStrip stepStrip;
    private StepPagerAdapter pagerAdapter;
    private ViewPager pager;
    private String wizardMode;
    /**
     * Taken from template.isForceRefresh(); when true there is no review page and the last field
     * page is where Finish appears.
     */
    private boolean reviewDisabled = false;
    /**
     * -1 means no trip or trip task; SaveReportTask passes null to insertReport in that case.
     */
    private Long tripId = -1L;
    private Long tripTaskId = -1L;


    private Long ownerId;
    private Long ownerGroupId;
    private ReportType reportType;


    /**
     * Non-null while a save runs; both save paths return early if it is set, so repeated taps do
     * not start a second save.
     */
    private SaveReportTask saveTask;
    private View progressView;

    @Override
    protected Class<?> getActivityClass()
    {
        return getClass();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attributes_wizard_layout);

        setupToolbar();

        progressView = findViewById(R.id.wizard_progress);

        // If no templates task is available, both owner ids stay null and are passed to
        // insertReport as null.
        TransferTask task = ApplicationContextHandler.getInstance().getFieldReportTemplates();
        if (task != null)
        {
            ownerId = task.getId();
            ownerGroupId = task.getMergedParamsId();
        }

        // On recreation the trip ids come from the bundle written by onSaveInstanceState rather
        // than from the intent.
        if (savedInstanceState != null)
        {
            tripId = savedInstanceState.getLong("field_report_trip");
            tripTaskId = savedInstanceState.getLong("field_report_trip_task");
            if (tripId == null)
                tripId = -1L;
            if (tripTaskId == null)
                tripTaskId = -1L;
        }
        else
        {
            tripId = getIntent().getLongExtra("field_report_trip", -1L);
            tripTaskId = getIntent().getLongExtra("field_report_trip_task", -1L);
        }

        reportType = ReportType.fromName(getIntent().getStringExtra("field_report_type_id"));
        // A type name that cannot be resolved ends the activity here, before any view or model is
        // set up.
        if (reportType == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_template_error2), Toast.LENGTH_LONG).show();
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "type is null " + getIntent().getStringExtra("field_report_type_id"), false);
            finish();
            return;
        }

        Submission template;
        try
        {
            template = Submission.fromJson(getIntent().getStringExtra("field_report_template"));
        }
        catch (org.json.simple.parser.ParseException e)
        {
            Log.e(TAG, "template parse error", e);
            template = null;
        }

        if (template == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_template_error2), Toast.LENGTH_LONG).show();
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "template is null " + reportType, false);
            finish();
            return;
        }

        wizardMode = getIntent().getStringExtra("wizard_mode");
        // No mode extra means a new report.
        if (wizardMode == null)
            wizardMode = "create";

        //to have no side effects on the same object
        template = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(template.toJson().toJSONString()));
        // The sections come from the copied template, so the saved values and prefill written into
        // them below reach the wizard built from them.
        VersionedSections<AttributeEx> sections = template.getAttributes();

        String localImagesStorage;
        // Readonly and edit load the saved report by wizard_data_id; it must exist and its
        // attachments must validate against the template, or the activity finishes. Their images
        // live in the reports directory, while create mode uses the temporary directory that a
        // successful save clears.
        if (wizardMode != null && (wizardMode.equals("readonly") || wizardMode.equals("edit")))
        {
            FullReport report = FieldReportFactory.loadReportById(getIntent().getLongExtra("wizard_data_id", -1L));
            if (report == null || !template.validateAttributes(report.getAttachments()))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_template_error), Toast.LENGTH_LONG).show();
                AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "template not compatible ", false);
                finish();
                return;
            }

            // Saved report values are copied onto a new list holding the template's items, so the
            // wizard opens with the earlier answers.
            List<Attribute> prevRepValuesList = report.getAttachments().getAllItems();
            List<Attribute> oldRepValuesList = new ArrayList<>();
            oldRepValuesList.addAll(sections.getAllItems());
            // copy the saved report values into the template fields
            ItemMetaUtils.copyItemFields(prevRepValuesList, oldRepValuesList, true, true);
            localImagesStorage = ImageUtils.reportsDirPath();
        }
        else
        {
            localImagesStorage = ImageUtils.tmpImagesDirPath();
        }

        // Either directory path can be null, and the activity cannot store or show images without
        // it, so it finishes.
        if (localImagesStorage == null)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.app_error_no_storage), Toast.LENGTH_LONG).show();
            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "external storage not found ", false);
            finish();
            return;
        }

        Map<String, Answer> preLoadedFiles = new HashMap<>();

        boolean allDownloadsCompleted = true;

        // Each tag the template collects is a file id. A drawable id above 0 means a bundled
        // resource is used; an id of exactly 0 falls back to a stored file path. For example, id 0
        // with no stored file gives Answer(null, null, false, 0) and clears allDownloadsCompleted,
        // which is only logged.
        Set<String> preLoadedFileIds = template.collectTags();
        if (!preLoadedFileIds.isEmpty())
        {
            for (String urlId : preLoadedFileIds)
            {
                int drawableId = FieldReportStore.getDrawableId(urlId);
                boolean fileIsAvailable = drawableId > 0;
                String filePath = null;

                // A negative drawable id skips the store lookup and leaves the file marked
                // unavailable.
                if (drawableId == 0 && FieldReportStore.fileExistsInStore(urlId))
                {
                    filePath = FieldReportStore.getFilePath(urlId);
                    fileIsAvailable = filePath != null;
                }

                Answer answer = new Answer(filePath, null, fileIsAvailable, drawableId);

                if (!fileIsAvailable)
                    allDownloadsCompleted = false;

                preLoadedFiles.put(urlId, answer);
            }
        }

        List<Attribute> restoreFrom = null;
        // Expected to be a JSON array of items. Any failure, including a non-array value failing
        // the cast, is logged and leaves restoreFrom null, so nothing is prefilled.
        String prefillLatestState = getIntent().getStringExtra("prefill_latest_state");
        if (prefillLatestState != null)
            try
            {
                restoreFrom = JsonMapper.jsonToItems((org.json.simple.JSONArray) org.json.simple.JSONValue.parse(prefillLatestState));
            }
            catch (Exception e)
            {
                AuditLogger.logErrorMessage(AuditLogger.EventCategory.FIELD_REPORT, "onWizardActCreate", "prefill list deserialization failed");
            }

        // Prefill applies only to a fresh create, not to readonly or edit, and not when the
        // activity is rebuilt from saved state.
        if (savedInstanceState == null && restoreFrom != null && wizardMode.equals("create"))
        {
            // only fields that accept prefilled values are restored
            List<Attribute> prefillTargets = new ArrayList<>();
            for (AttributeEx field : sections.getAllItems())
            {
                if (ItemMetaUtils.isPrefillable(field))
                    prefillTargets.add(field);
            }
            copyPrefillAnswers(restoreFrom, prefillTargets);
        }

        // This flag controls the review page, the page count, the finish position and the Next
        // button logic below.
        reviewDisabled = template.isForceRefresh();

        AuditLogger.logInfoMessage(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "reviewDisabled: " + reviewDisabled
                + " restoreFrom: " + (restoreFrom != null) + " allDownloadsCompleted: " + allDownloadsCompleted + " type: " + reportType + " savedInstanceState: " + (savedInstanceState != null));

        // The model is built from the template sections first; any saved wizard state is applied
        // to it afterwards.
        wizardModel = new FormWizard(this, sections, wizardMode, localImagesStorage, template.getDictionary(), ApplicationContextHandler.getInstance().getLanguage(), template.getUiComponents(), preLoadedFiles, template.getResult());
        if (savedInstanceState != null)
            wizardModel.restoreState(savedInstanceState.getBundle(wizardInstanceStateId));

        // Lets field edits reach onFieldChanged; onDestroy removes the listener again.
        wizardModel.addListener(this);

        pagerAdapter = new StepPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        stepStrip = (StepPagerStrip) findViewById(R.id.strip);
        stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The strip counts every step, but the adapter may expose fewer pages, so a tap is
                // clamped to the last reachable page. With 3 reachable pages, tapping dot 5
                // selects position 2.
                position = Math.min(pagerAdapter.getCount() - 1, position);
                if (pager.getCurrentItem() != position)
                {
                    pager.setCurrentItem(position);
                }
            }
        });
        nextButton = (Button) findViewById(R.id.next_button);
        prevButton = (Button) findViewById(R.id.prev_button);

        // Read-only shows only the review page (getCount returns 1), so step navigation is hidden
        // and a single close button finishes the activity.
        if (wizardModel.isReadOnly())
        {
            stepStrip.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            Button closeButton = (Button)findViewById(R.id.close_button);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setBackgroundResource(R.drawable.finish_background);
            closeButton.setTextAppearance(this,R.style.TextAppearanceFinish);

            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    finish();
                }
            });
        }

        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                stepStrip.setCurrentPage(position);

                // Set by onReviewItemSelected for the jump it makes, so that jump keeps reviewMode
                // true; the flag is consumed by the first page change after it.
                if (suppressPageChange)
                {
                    suppressPageChange = false;
                    return;
                }

                reviewMode = false;
                updateNavButtons();
            }
        });

        final FieldReportWizardActivity wizard = this;

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            // The last toast is kept so that it can be cancelled before a new one is shown, rather
            // than toasts queuing on quick taps.
            Toast lastToast = null;

            @Override
            public void onClick(View view)
            {
                if (lastToast != null)
                    lastToast.cancel();

                // Final-page test. With review enabled the finish page is the review page at index
                // steps.size(); without it, the last field page. With 4 steps that is position 4
                // or position 3.
                if ((!reviewDisabled && pager.getCurrentItem() == steps.size()) || (reviewDisabled && pager.getCurrentItem() == steps.size() - 1))
                {
                    // Without a review page the last field is checked here, and the user confirms
                    // in a dialog before saving; with a review page, saving starts at once.
                    if (reviewDisabled)
                    {
                        FormField fragment = wizardModel.getField(pager.getCurrentItem());
                        String errorMessage = fragment.getError();
                        if (errorMessage != null)
                        {
                            lastToast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                            lastToast.show();
                            return;
                        }

                        // A field with non-empty summary lines also blocks submission.
                        if (!fragment.getSummaryLines().isEmpty())
                        {
                            lastToast = Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_hist_save_error), Toast.LENGTH_LONG);
                            lastToast.show();
                            return;
                        }

                        new AlertDialog.Builder(new ContextThemeWrapper(wizard, android.R.style.Theme_Holo_Light_Dialog))
                                .setMessage(R.string.submit_confirm_message)
                                .setPositiveButton(R.string.submit_confirm_button, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The dialog can be confirmed again while a save is
                                        // running; this check ignores it then.
                                        if (saveTask != null)
                                        {
                                            return;
                                        }
                                        showProgress(true);
                                        saveTask = new SaveReportTask();
                                        saveTask.execute((Void) null);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                    else
                    {
                        if (saveTask != null)
                        {
                            return;
                        }
                        showProgress(true);
                        saveTask = new SaveReportTask();
                        saveTask.execute((Void) null);
                    }
                }
                else
                {
                    // An inner page must pass its own error check and have no summary lines before
                    // Next moves on.
                    FormField fragment = wizardModel.getField(pager.getCurrentItem());
                    String errorMessage = fragment.getError();
                    if (errorMessage != null)
                    {
                        lastToast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                        lastToast.show();
                        return;
                    }

                    if (!fragment.getSummaryLines().isEmpty())
                    {
                        lastToast = Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_hist_save_error2), Toast.LENGTH_LONG);
                        lastToast.show();
                        return;
                    }

                    // In review mode Next jumps to the last reachable page, which is the review
                    // page once every required step is answered. Otherwise it moves one page
                    // forward, and the adapter's count stops it at the first unanswered required
                    // step.
                    if (reviewMode)
                        pager.setCurrentItem(pagerAdapter.getCount() - 1);
                    else
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On the first page this button is hidden by updateNavButtons, so it is not tapped
                // at position 0.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        // Sets the reachable page limit and strip size before the title is set and the user can
        // interact.
        refreshPages();
        updateNavButtons();

        String name = getIntent().getStringExtra("field_report_name");
        if (name != null)
            setTitle(name);
    }

    /**
     * Reloads the field list from the model, recomputes the reachable limit, sizes the strip to
     * the steps plus one review dot when review is enabled, and has the adapter rebuild its pages.
     */
    public void refreshPages()
    {
        steps = wizardModel.getFields();
        moveToFirstIncompleteStep();

        if (reviewDisabled)
            stepStrip.setPageCount(steps.size());
        else
            stepStrip.setPageCount(steps.size() + 1);
        pagerAdapter.notifyDataSetChanged();

        // Update the disabled/enabled state for the next/prev buttons.
        updateNavButtons();
    }

    /**
     * Restyles Next as Finish on the final page, using the same position test as the Next click
     * handler, and hides Previous on the first page.
     */
    private void updateNavButtons()
    {
        int position = pager.getCurrentItem();
        boolean finishTransform = false;

        if (reviewDisabled)
            finishTransform = position == steps.size() - 1;
        else
            finishTransform = position == steps.size();

        //update prev button
        prevButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);

        //update next button
        if (finishTransform)
        {
            nextButton.setText(R.string.finish);
            nextButton.setBackgroundResource(R.drawable.finish_background);
            nextButton.setTextAppearance(this,R.style.TextAppearanceFinish);
        }
        else
        {
            nextButton.setText(reviewMode ? R.string.review : R.string.next);
            // Selectable item background
            nextButton.setBackgroundResource(R.drawable.selectable_item_background);
            nextButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);
        }

        prevButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // onCreate can finish before the model is built, so it may still be null here.
        if (wizardModel != null)
        {
            wizardModel.removeListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Trip ids are saved with the wizard state because onCreate reads them from the bundle,
        // not the intent, when recreated.
        outState.putBundle(wizardInstanceStateId, wizardModel.saveState());
        outState.putLong("field_report_trip", tripId);
        outState.putLong("field_report_trip_task", tripTaskId);
    }

    /**
     * In create mode the first Back only shows a hint and arms this flag for 5000 ms; a second
     * Back within that time leaves. Other modes leave at once.
     */
    boolean backPressPending = false;
    @Override
    public void onBackPressed()
    {
        if (TextUtils.equals(wizardMode, "create") && !backPressPending)
        {
            backPressPending = true;
            Toast.makeText(this, getString(R.string.app_back_button_double), Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    backPressPending = false;
                }
            }, 5000);
        }
        else
            super.onBackPressed();
    }

    @Override
    public FormController getWizard()
    {
        return wizardModel;
    }

    /**
     * In readonly mode, a review item with an image URI opens the image preview instead of going
     * to a page. Otherwise the steps are searched from last to first for the key, so a repeated
     * key matches its last page; if no step matches, nothing happens.
     */
    @Override
    public void onReviewItemSelected(String attributeKey, FormField transformedItem)
    {
        if (TextUtils.equals(wizardMode, "readonly") && transformedItem != null)
        {
            String url = null;
            if (transformedItem instanceof ImageControl)
                url = ((ImageControl) transformedItem).getImageUri();
            else if (transformedItem instanceof FormItem)
                url = ((FormItem) transformedItem).getImageUri();

            if (url != null)
            {
                Intent intent = new Intent(this, ImagePreviewActivity.class);
                intent.putExtra("imageUri", url);
                startActivity(intent);
                return;
            }
        }

        for (int i = steps.size() - 1; i >= 0; i--)
        {
            if (steps.get(i).getKey().equals(attributeKey))
            {
                suppressPageChange = true;
                reviewMode = true;
                // The flag is set before the jump so the page change listener keeps review mode;
                // updateNavButtons is then called directly because the listener returns before
                // calling it.
                pager.setCurrentItem(i);
                updateNavButtons();
                break;
            }
        }
    }

    /**
     * Only required fields or page groups whose page tree changed can move the reachable limit.
     * The adapter is refreshed only when the limit actually changed.
     */
    @Override
    public void onFieldChanged(FormField transformedItem)
    {
        boolean pageTreeChanged = false;
        if (transformedItem instanceof PageGroup)
        {
            PageGroup pageGroup = (PageGroup) transformedItem;
            if (pageGroup.hasPageTreeChanged())
                pageTreeChanged = true;
        }

        if (transformedItem.isRequired() || pageTreeChanged)
        {
            if (moveToFirstIncompleteStep())
            {
                pagerAdapter.notifyDataSetChanged();
                updateNavButtons();
            }
        }
    }

    @Override
    public FormField findPage(String key)
    {
        return wizardModel.findField(key);
    }

    /**
     * Returns true only when the adapter's limit changed, so callers can skip refreshing the
     * pager. With 4 steps and index 2 the first unanswered required step, the limit is 2 and
     * getCount returns 3, so pages 0 to 2 are reachable and page 2 is where the user must answer.
     */
    private boolean moveToFirstIncompleteStep()
    {
        // Starting past the last index means that when every required step is complete the limit
        // lands beyond the review page. getCount() then caps the reachable count at the full page count.
        // With 4 steps the limit is 5, so all 5 pages (4 steps plus review) become reachable.
        int currentPageIndex = steps.size() + 1;
        for (int i = 0; i < steps.size(); i++)
        {
            FormField transformableItem = steps.get(i);
            if (transformableItem.isRequired() && !transformableItem.isAnswered())
            {
                currentPageIndex = i;
                break;
            }
        }

        if (pagerAdapter.getCurrentPosition() != currentPageIndex)
        {
            pagerAdapter.setCurrentPosition(currentPageIndex);
            return true;
        }

        return false;
    }

    private boolean suppressPageChange;

    /**
     * Builds the wizard pages on demand from the shared steps list; currentPosition is the index
     * of the last page the user may reach.
     */
    public class StepPagerAdapter extends FragmentStatePagerAdapter
    {
        private int currentPosition;
        private android.support.v4.app.Fragment primaryItem;

        public StepPagerAdapter(android.support.v4.app.FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position)
        {
            // In read-only mode every page is the review page; getCount() returns a count of 1 there.
            if (position < steps.size() && !wizardModel.isReadOnly())
                return steps.get(position).createFragment();
            else
                return new ReviewFragment();
        }

        /**
         * -1 and -2 are PagerAdapter.POSITION_UNCHANGED and POSITION_NONE. On notifyDataSetChanged
         * the shown fragment is kept and every other one is dropped and rebuilt through getItem,
         * which picks up a changed step list.
         */
        @Override
        public int getItemPosition(Object object)
        {
            if (object == primaryItem)
            {
                // Re-use the current fragment (its position never changes)
                return -1;
            }

            return -2;
        }

        /**
         * Records the object passed here so that getItemPosition(Object) can tell it apart. Every other object
         * gets -2.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            primaryItem = (android.support.v4.app.Fragment) object;
        }

        /**
         * Count is limit plus one, capped at all pages. Review enabled with 4 steps: limit 2 gives
         * 3, limit 5 gives 5. Review disabled: limit 5 gives 4, and limit 0 still gives at least
         * 1.
         */
        @Override
        public int getCount()
        {
            if (steps == null) return 0;
            if (wizardModel.isReadOnly()) return 1;

            if (reviewDisabled)
                return Math.min(Math.max(currentPosition + 1, 1), steps.size());
            else
                return Math.min(currentPosition + 1, steps.size() + 1);
        }

        /**
         * Negative positions are stored as Integer.MAX_VALUE; moveToFirstIncompleteStep only
         * passes values of 0 or more.
         */
        public void setCurrentPosition(int position)
        {
            this.currentPosition = position >= 0 ? position : Integer.MAX_VALUE;
        }

        public int getCurrentPosition()
        {
            return currentPosition;
        }
    }

    /**
     * Matches each prefill item to a target by tag; source items without a tag and tags with no
     * target are skipped. Data is always copied, while md_sito and md_bt are copied only when the
     * source has them, so otherwise the target keeps its own values for those keys.
     */
    public static void copyPrefillAnswers(List<Attribute> restoreFrom, List<Attribute> attributes)
    {
        for (Attribute prefillfield : restoreFrom)
        {
            if (prefillfield.getTag() == null)
                continue;

            Attribute field = ItemMetaUtils.findItemByTag(attributes, prefillfield.getTag());
            if (field != null)
            {
                field.setData(prefillfield.getData());
                if (prefillfield.getSystemParams().hasKey("md_sito"))
                    field.getSystemParams().put("md_sito", prefillfield.getSystemParams().readObject("md_sito"));
                if (prefillfield.getSystemParams().hasKey("md_bt"))
                    field.getSystemParams().put("md_bt", prefillfield.getSystemParams().readObject("md_bt"));
            }
        }
    }

    /**
     * From API 13 the view's visibility is set at the start and again when the alpha animation
     * ends; older versions only toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else
        {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Saves the wizard answers off the UI thread and reports success to the UI thread.
     */
    public class SaveReportTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Writes every field's answer into the form before the form is inserted.
            wizardModel.saveValues(wizardModel.getFields());
            // An id of -1 is treated as failure; trip ids of -1 are passed as null.
            long id = CreateFieldReportActivity.insertReport(wizardModel.getForm(), reportType, tripId.longValue() != -1L ? tripId : null, tripTaskId.longValue() != -1L ? tripTaskId : null, ownerId, ownerGroupId);

            if (id != -1)
            {
                // The new report is reloaded by id and stored as the latest state; temporary
                // images are cleared only after a successful insert, even when the reload returns
                // null.
                FullReport report = FieldReportFactory.loadReportById(id);
                if (report != null)
                    FieldReportStore.saveReport(report);
                else
                    AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "updateFieldReportLatestState", "expected field report is null: " + id, false);
                ImageUtils.clearTmpImages();
            }

            return id != -1;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            onReportSaved(success);
        }

        /**
         * Runs on the UI thread. Clearing saveTask first allows another save attempt after a
         * failure, when the activity stays open with an error toast.
         */
        protected void onReportSaved(Boolean success)
        {
            saveTask = null;
            showProgress(false);

            if (success)
            {
                Intent intent = new Intent();
                intent.putExtra("source", "on new create report");
                intent.setAction("data.transport.push.updates.field.report");
                // Broadcasts within the app that field reports changed.
                android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);

                // The saved toast appears only when the connectivity check returns false;
                // otherwise that call shows the no-internet message.
                if (!ApplicationContextHandler.getInstance().showToastIfNotConnected(getString(R.string.job_report_create_new_no_internet)))
                    Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_hist_saved), Toast.LENGTH_LONG).show();

                Intent cleanupIntent = new Intent(getApplicationContext(), StorageCleanUpService.class);
                startService(cleanupIntent);

                // RESULT_OK tells the caller a report was stored before this activity closes.
                setResult(RESULT_OK);
                finish();
            }
            else
                Toast.makeText(getApplicationContext(), getString(R.string.transfer_acts_hist_save_error), Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled()
        {
            // Hides the progress view that was shown when the save started.
            showProgress(false);
        }
    }

}
