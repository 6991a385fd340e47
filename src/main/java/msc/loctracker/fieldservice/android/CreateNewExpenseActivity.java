/*
 * Runs a multi-page form wizard to create, edit or view an expense report of the fuel or other
 * type. onCreate picks a template by the report type in the intent and deep-copies it. In edit and
 * readonly modes it first checks the stored report against that copy, then builds a FormWizard,
 * the pager adapter and the step strip on it. The adapter's currentPage limit caps how many pages
 * can be reached; updatePageLimit recomputes it from the first required unanswered field, and
 * onFieldChanged and refreshSteps keep it current as answers change. On the final page, Next
 * starts SubmitExpenseTask, which saves in the background and then broadcasts an update and
 * finishes the activity.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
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
 * FieldListener brings field edits into onFieldChanged, PageProvider lets pages look up fields by
 * key, and ReviewCallbacks routes taps on the review page to onReviewItemSelected.
 */
public class CreateNewExpenseActivity extends BaseActivity implements FieldListener, PageProvider,
    ReviewFragment.ReviewCallbacks {
  private static final String TAG = "msc.loctracker.fieldservice.android." + CreateNewExpenseActivity.class
      .getSimpleName();

  /**
   * Taken from the template's isForceRefresh. When true there is no review page: the last field
   * page is final, and Next there asks for confirmation before saving.
   */
  private boolean finishOnLast = false;

  @Override
  protected Class<?> getActivityClass() {
    return this.getClass();
  }

  private ViewPager pager;
  private Button nextButton;
  private Button prevButton;

  private WizardPagerAdapter pagerAdapter;
  private FormWizard wizardModel;
  private View progressView;
  /**
   * Set by a jump from the review page to a field, so Next returns to the last reachable page
   * instead of advancing one step.
   */
  private boolean reviewMode;
  /**
   * Marks the single page change caused by a review jump, so the page-change listener does not
   * clear reviewMode for it.
   */
  private boolean jumpPending;
  private StepPagerStrip stepStrip;
  private List<FormField> steps;
  private SubmitExpenseTask submitTask;

  /**
   * -1 means no trip or trip task; performSave passes null to insertReport in that case.
   */
  private Long tripId = -1L;
  private Long tripTaskId = -1L;
  private ReportType reportType;
  private String wizardMode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.attributes_wizard_layout);
    setupToolbar();

    progressView = findViewById(R.id.wizard_progress);

    // Only the trip ids are restored from saved state; report type, mode and data id are read from
    // the intent again on every creation.
    if (savedInstanceState != null) {
      tripId = savedInstanceState.getLong("field_report_trip");
      tripTaskId = savedInstanceState.getLong("field_report_trip_task");
      if(tripId == null){
        tripId = -1L;
      }
      if(tripTaskId == null){
        tripTaskId = -1L;
      }
    } else {
      if(getIntent() != null){
        tripId = getIntent().getLongExtra("field_report_trip", -1L);
        tripTaskId = getIntent().getLongExtra("field_report_trip_task", -1L);
      }
    }
    reportType = ReportType.fromName(getIntent().getStringExtra("field_report_type_id"));


    // Stays null unless the type is fuel or other; a null template makes every mode below show a
    // toast and finish.
    Submission template = null;
    if(reportType == ReportType.EXPENSES_FUEL) {
      template = ApplicationContextHandler.getInstance().getExpensesFuelTemplate();
    }else if(reportType == ReportType.EXPENSES_OTHER) {
      template = ApplicationContextHandler.getInstance().getExpensesOtherTemplate();
    }
    this.wizardMode = getIntent().getStringExtra("wizard_mode");
    if(this.wizardMode == null) {
      this.wizardMode = "create";
    }
    VersionedSections<AttributeEx> attrs = null;
    String baseDir;
    if (template != null) {
      // Deep clone submission definition through a JSON round trip
      template = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(template.toJson().toJSONString()));
      // The wizard is built on the attributes of the copy, not on the template held by
      // ApplicationContextHandler.
      attrs = template.getAttributes();
    }




    // Edit and readonly load the stored report by wizard_data_id. It must exist and its
    // attachments must match the template's attributes, otherwise the activity reports an
    // out-of-date template and finishes.
    if(this.wizardMode != null &&
        (this.wizardMode.equals("readonly") ||
            this.wizardMode.equals("edit"))) {
      long dataId = getIntent().getLongExtra("wizard_data_id", -1);
      FullReport report = FieldReportFactory.loadReportById(dataId);
      if (template == null) {
        Toast.makeText(getApplicationContext(), getString(R.string.expenses_no_template), Toast.LENGTH_LONG)
            .show();
        finish();
        return;
      }

      if(report == null || !template.attributesMatch(report.getAttachments())) {
        Toast.makeText(getApplicationContext(),
            getString(R.string.expenses_error_templ_out_of_date),
            Toast.LENGTH_LONG)
            .show();
        finish();
        return;
      }

      List<Attribute> targetAtts = report.getAttachments().getAllItems();
      List<Attribute> srcAtts = new ArrayList<>();
      srcAtts.addAll(attrs.getAllItems());
      // Calls ItemMetaUtils.copyItemFields with the stored attachments and the template attributes
      // that the wizard is built on. Images of stored reports resolve against the reports
      // directory.
      ItemMetaUtils.copyItemFields(targetAtts, srcAtts, true, true);
      baseDir = ImageUtils.reportsDirPath();
    } else{
      if (template == null) {
        Toast.makeText(getApplicationContext(), getString(R.string.expenses_no_template), Toast.LENGTH_LONG)
            .show();
        finish();
        return;
      }
      // Images of a new report go to the temporary directory, which performSave clears after a
      // successful insert.
      baseDir = ImageUtils.tmpImagesDirPath();
    }

    // A null directory path means storage is unavailable, so the wizard cannot hold images and the
    // activity exits.
    if (baseDir == null) {
      Toast.makeText(getApplicationContext(), getString(R.string.app_error_no_storage), Toast.LENGTH_LONG)
          .show();
      finish();
      return;
    }

    finishOnLast = template.isForceRefresh();

    {
      // restoreState runs after construction, so answers saved before a configuration change
      // replace the freshly built state.
      wizardModel = new FormWizard(this, attrs, this.wizardMode, baseDir, template
          .getDictionary(),
          ApplicationContextHandler.getInstance().getLanguage(), template.getUiComponents(), template.getResult());
      if (savedInstanceState != null) {
        wizardModel.restoreState(savedInstanceState.getBundle("model"));
      }
      wizardModel.addListener(this);

      pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
      pager = (ViewPager) findViewById(R.id.pager);
      pager.setAdapter(pagerAdapter);

      stepStrip = (StepPagerStrip) findViewById(R.id.strip);
      stepStrip.setOnPageSelectedListener(new StepPagerStrip.OnPageSelectedListener() {
        @Override
        public void onPageSelected(int position) {
          // Clamps a strip tap to the pages the adapter currently exposes; with a count of 3, a
          // tap on position 5 selects page 2.
          position = Math.min(pagerAdapter.getCount() - 1, position);
          if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position);
          }
        }
      });
      nextButton = (Button) findViewById(R.id.next_button);
      prevButton = (Button) findViewById(R.id.prev_button);

      // In readonly mode getCount returns 1 and getItem returns a ReviewFragment, so only the
      // review page exists. Navigation is hidden and a Close button finishes the activity.
      if (wizardModel.isReadOnly()) {
        stepStrip.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        Button closeButton = (Button)findViewById(R.id.close_button);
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

      // Any page change not caused by a review jump leaves review mode and refreshes the buttons.
      pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          stepStrip.setCurrentPage(position);
          if (jumpPending) {
            jumpPending = false;
          } else {
            reviewMode = false;
            updateNavButtons();
          }
        }
      });

      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Detects the final page. Without finishOnLast it is the review page at index
          // steps.size(); with it, it is the last field. With 4 fields that is index 4 or index 3.
          if ((!finishOnLast && pager.getCurrentItem() == steps.size()) ||
              (finishOnLast && pager.getCurrentItem() == steps.size() - 1)) {
            // With no review page, the last field is validated here before the confirmation dialog
            // is shown.
            if (finishOnLast) {
              FormField field = wizardModel.getField(pager.getCurrentItem());
              String errorString = field.getError();
              if (errorString != null) {
                Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG)
                    .show();
                return;
              }
              if (field.isRequired() && !field.isAnswered()) {
                Toast.makeText(getApplicationContext(), "trrrrrrrrrr", Toast.LENGTH_LONG)
                    .show();
                return;
              }

              new AlertDialog.Builder(
                  new ContextThemeWrapper(CreateNewExpenseActivity.this,
                      android.R.style.Theme_Holo_Light_Dialog))
                  .setMessage(R.string.submit_confirm_message)
                  .setPositiveButton(R.string.submit_confirm_button,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // A non-null submitTask means a save is already running; onSaveResult
                          // clears it, so repeated taps start only one task.
                          if (submitTask != null) {
                            return;
                          }
                          showProgress(true);
                          submitTask = new SubmitExpenseTask();
                          submitTask.execute((Void) null);
                        }
                      }
                  )
                  .setNegativeButton(android.R.string.cancel, null)
                  .create().show();
            } else {
              if (submitTask != null) {
                return;
              }
              showProgress(true);
              submitTask = new SubmitExpenseTask();
              submitTask.execute((Void) null);
            }

          } else {
            // Before leaving any other page, the current field must report no error. In review
            // mode Next jumps to the last reachable page, which is the review page once all
            // required fields are answered.
            FormField currentField = wizardModel.getField(pager.getCurrentItem());
            String errorString = currentField.getError();
            if (errorString != null) {
              Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
              return;
            }
            if (reviewMode) {
              pager.setCurrentItem(pagerAdapter.getCount() - 1);
            } else {
              pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
          }
        }
      });

      prevButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // No bound check is needed here because updateNavButtons hides this button on page 0.
          pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
      });
    }
    refreshSteps();
    updateNavButtons();
  }

  /**
   * Re-reads the field list and limit. The strip counts one extra page for the review page unless
   * finishOnLast is set. notifyDataSetChanged recreates every page except the primary one, through
   * getItemPosition.
   */
  public void refreshSteps() {
    steps = wizardModel.getFields();
    updatePageLimit();
    if(finishOnLast) {
      stepStrip.setPageCount(steps.size());
    }else{
      stepStrip.setPageCount(steps.size() + 1);
    }

    pagerAdapter.notifyDataSetChanged();
    updateNavButtons();
  }
  /**
   * The limit is the index of the first required unanswered field, or steps.size() + 1 when there
   * is none. Example with fields [optional, required unanswered, required]: the limit is 1, and
   * getCount gives min(2, 4) = 2 pages, or min(1, 2) + 1 = 2 with finishOnLast. Returns true only
   * when the stored limit changed.
   */
  private boolean updatePageLimit() {
    int limit = steps.size() + 1; // default not limited
    for (int i = 0; i < steps.size(); i++) {
      FormField step = steps.get(i);
      if (step.isRequired() && !step.isAnswered()) {
        limit = i;
        break;
      }
    }
    if (pagerAdapter.getCurrentPage() != limit) {
      pagerAdapter.setCurrentPage(limit);
      return true;
    }
    return false;
  }

  /**
   * Next is disabled on the page equal to the limit, that is, on the first required unanswered
   * field. On the final page it turns into Finish, and its enabled state is not changed there.
   */
  private void updateNavButtons() {
    boolean canGoNext = true;
    int currentItem = pager.getCurrentItem();
    boolean lastPage = false;
    if(!finishOnLast && currentItem == steps.size()) {
      lastPage = true;
    }
    if(finishOnLast && currentItem == steps.size() - 1) {
      lastPage = true;
    }
    prevButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);

    if (lastPage) {
      nextButton.setText(R.string.finish);
      nextButton.setBackgroundResource(R.drawable.finish_background);
      nextButton.setTextAppearance(this, R.style.TextAppearanceFinish);
    } else {
      nextButton.setText(reviewMode ? R.string.review : R.string.next);
      nextButton.setBackgroundResource(R.drawable.selectable_item_background);
      nextButton.setTextAppearance(this, R.style.MyMaterialTheme_ButtonBorderless);
      canGoNext = currentItem != pagerAdapter.getCurrentPage();
      nextButton.setEnabled(canGoNext);
    }
    prevButton.setVisibility(currentItem <= 0 ? View.INVISIBLE : View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(wizardModel != null) {
      wizardModel.removeListener(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under "model", the key onCreate passes to restoreState.
    outState.putBundle("model", wizardModel.saveState());
    outState.putLong("field_report_trip", tripId);
    outState.putLong("field_report_trip_task", tripTaskId);
  }

  /**
   * In create mode Back must be pressed twice within 5 seconds to leave; the delayed runnable
   * re-arms the first press.
   */
  boolean exitPending = false;

  @Override
  public void onBackPressed() {
    if (TextUtils.equals(wizardMode, "create") && !exitPending) {
      exitPending = true;
      Toast.makeText(this, getString(R.string.app_back_button_double), Toast.LENGTH_SHORT).show();
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          exitPending = false;
        }
      }, 5000);
    } else {
      super.onBackPressed();
    }
  }

  @Override public FormController getWizard() {
    return wizardModel;
  }

  @Override
  public void onReviewItemSelected(String qualifiedKey, FormField selectedItem) {
    // In readonly mode, tapping an image or form item that has an image URI opens the preview
    // instead of navigating.
    if(TextUtils.equals(this.wizardMode, "readonly") && selectedItem != null) {
      String imageUrl = null;
      if(selectedItem instanceof ImageControl) {
        imageUrl = ((ImageControl)selectedItem).getImageUri();
      }else if(selectedItem instanceof FormItem) {
        imageUrl = ((FormItem)selectedItem).getImageUri();
      }
      if(imageUrl != null) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("imageUri", imageUrl);
        startActivity(intent);
        return;
      }
    }
    // Searches from the end for the field with the given qualified key. jumpPending keeps the
    // page-change listener from clearing reviewMode for this jump.
    for (int i = steps.size() - 1; i >= 0; i--) {
      FormField pageInfo = steps.get(i);
      if (pageInfo.getQualifiedKey().equals(qualifiedKey)) {
        jumpPending = true;
        reviewMode = true;
        pager.setCurrentItem(i);
        updateNavButtons();
        break;
      }
    }
  }

  @Override
  public void onFieldChanged(FormField field) {
    // Only required fields can move the limit; when it moves, the pages are rebuilt and the
    // buttons refreshed.
    if (field.isRequired() && updatePageLimit()) {
      pagerAdapter.notifyDataSetChanged();
      updateNavButtons();
    }
  }

  @Override
  public FormField findPage(String key) {
    return wizardModel.findField(key);
  }

  /**
   * Pages are one fragment per field, followed by the review page; getCount uses currentPage to
   * hide pages beyond the first required unanswered field.
   */
  public class WizardPagerAdapter extends FragmentStatePagerAdapter {
    private int currentPage;
    private Fragment primaryItem;

    public WizardPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
      // Indexes past the field list, and every index in readonly mode, produce the review page.
      if(i < CreateNewExpenseActivity.this.steps.size()) {
        if (!wizardModel.isReadOnly()) {
          FormField formField = CreateNewExpenseActivity.this.steps.get(i);
          Fragment fragment = formField.createFragment();
          return fragment;
        }
      }
      return new ReviewFragment();
    }

    @Override
    public int getItemPosition(Object object) {
      // -1 keeps the primary page, -2 lets every other page be recreated
      return (object == primaryItem ? -1 : -2);
    }

    /**
     * The primary page is recorded so that getItemPosition(Object) keeps it while the other pages are recreated.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      super.setPrimaryItem(container, position, object);
      primaryItem = (Fragment) object;
    }

    /**
     * Example without finishOnLast, with 3 fields all answered: the limit is 4, so the count is
     * min(5, 4) = 4, meaning 3 fields plus review. With finishOnLast it is min(4, 2) + 1 = 3.
     */
    @Override
    public int getCount() {

      if (CreateNewExpenseActivity.this.steps == null) {
        return 0;
      }
      if(CreateNewExpenseActivity.this.wizardModel.isReadOnly()) {
        return 1;
      }
      if (finishOnLast) {
        return Math.min(currentPage, CreateNewExpenseActivity.this.steps.size() - 1) + 1;
      }
      return Math.min(currentPage + 1, CreateNewExpenseActivity.this.steps.size() + 1);


    }

    public void setCurrentPage(int currentPage) {
      // A negative limit becomes Integer.MAX_VALUE, so getCount() then falls back to its upper cap and
      // every page is reachable.
      this.currentPage = currentPage < 0 ? Integer.MAX_VALUE : currentPage;
    }

    public int getCurrentPage() {
      return currentPage;
    }
  }

  /**
   * Saves the expense report in the background.
   */
  public class SubmitExpenseTask extends AsyncTask<Void, Void, Boolean> {

    SubmitExpenseTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return performSave(params);

    }

    @Override
    protected void onPostExecute(final Boolean success) {
      onSaveResult(success);
    }

    /**
     * Writes the wizard values into the form, then inserts the report with -1 trip ids mapped to
     * null. A returned id of -1 means failure, and the temporary images are cleared only on
     * success.
     */
    protected Boolean performSave(Void... params) {
      wizardModel.saveValues(wizardModel.getFields());
      long reportId = CreateFieldReportActivity.insertReport(wizardModel.getForm(),
          reportType,
          tripId != -1L ? tripId : null,
          tripTaskId != -1 ? tripTaskId : null,
          null,
          null);
      if(reportId != -1) {
        ImageUtils.clearTmpImages();
      }
      return reportId != -1;
    }

    /**
     * Runs on the UI thread. Clearing submitTask lets a later Next tap retry after a failed save.
     */
    protected void onSaveResult(Boolean success) {

      submitTask = null;
      showProgress(false);

      if (success) {
        Intent intent = new Intent();
        intent.putExtra("source", "on new create expense");
        intent.setAction("data.transport.push.updates.field.report");
        // Broadcasts the update action locally so that receivers registered for it can refresh
        // their report data.
        android.support.v4.content.LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(intent);
        // The success toast is shown only when showToastIfNotConnected returns false.
        if (!ApplicationContextHandler.getInstance().showToastIfNotConnected(getString(R.string.job_report_create_new_no_internet))) {
          Toast.makeText(getApplicationContext(), getString(R.string.expenses_save_success), Toast.LENGTH_LONG).show();
        }
        Intent storageCleanIntent = new Intent(getApplicationContext(), StorageCleanUpService.class);
        startService(storageCleanIntent);
        setResult(RESULT_OK);
        finish();
      } else {
        Toast.makeText(getApplicationContext(), getString(R.string.expenses_error_save), Toast.LENGTH_LONG)
            .show();
      }
    }

    /**
     * Hides the spinner; submitTask is not cleared here.
     */
    @Override
    protected void onCancelled() {
      showProgress(false);
    }
  }

  /**
   * On API 13 and later the view becomes visible or gone at once, then its alpha fades; the end
   * listener sets the final visibility again.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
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
      progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

}
