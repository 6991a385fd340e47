/*
 * Shows a history list of transfer-act field reports, plus one create button per report type that
 * currently has a template, and opens the report wizard either to create a report or to view one
 * read-only. LoadReportsTask reads reports from the DAO off the UI thread, 15 rows at first and 15
 * more each time the trailing "load more" row is tapped, then swaps in the reports list and the
 * limit and lastFetchedCount values that ReportAdapter reads. CreateReportTask copies the
 * template, gathers prefill values from the latest report of the same type and starts the wizard
 * for a result. onStart, a data-changed broadcast and a successful wizard result reload the list,
 * and a templates-changed broadcast refreshes the buttons.
 */
package msc.loctracker.fieldservice.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.config.TransferTask;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportType;
import msc.loctracker.model.Submission;
import msc.loctracker.fieldservice.android.utils.AuditLogger;
import msc.loctracker.fieldservice.android.utils.ImageUtils;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.fieldservice.report.FieldReportStore;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;
import msc.loctracker.json.ItemGroup;
import msc.loctracker.json.ItemMetaUtils;
import msc.loctracker.json.JsonMapper;
import msc.loctracker.json.VersionedSections;

public class FieldReportListFragment extends Fragment {

    private static final String TAG = "msc.loctracker.fieldservice.android.p";

    /**
     * Created empty in onCreateView and replaced as a whole by every finished load; the adapter
     * always reads this field, so swapping it and notifying is enough to redraw.
     */
    private List<FullReport> reports;


    private ReportAdapter adapter;
    /**
     * Row count requested by the last applied load; with lastFetchedCount it decides whether the
     * "load more" row is shown. Before the first load, 0 >= 15 is false, so no such row appears.
     */
    private int limit = 15;
    /**
     * Number of rows the DAO returned, counted before reports that fail to build are dropped.
     */
    private int lastFetchedCount = 0;
    private Button createTruckButton;
    private Button createTrailerButton;
    private Button createCardsButton;
    private Button createVanButton;
    private TextView noTemplateInfo;
    /**
     * Most recent load, kept so startLoad can cancel it before starting another.
     */
    private LoadReportsTask loadTask;
    private ProgressDialog progressDialog;
    private View historyTitle;
    private View historyDivider;

    private BroadcastReceiver dataChangedReceiver;
    private BroadcastReceiver templatesChangedReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads from the first page, so the list shrinks back to 15 rows after any data change.
        dataChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "GOT field reports update broadcast");
                startLoad(null);
            }

        };
        // Only button visibility changes here; the list is not reloaded.
        templatesChangedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "GOT field reports templates change broadcast");
                updateCreateButtons();
            }

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transfer_acts_reports_list_fragment, container, false);

        historyTitle = view.findViewById(R.id.history_title);
        historyDivider = view.findViewById(R.id.history_divider);

        createTruckButton = (Button) view.findViewById(R.id.create_new_truck_report);
        createTruckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateReport(ReportType.TRANSFER_ACT_TRUCK);
            }
        });
        createTrailerButton = (Button) view.findViewById(R.id.create_new_trailer_report);
        createTrailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateReport(ReportType.TRANSFER_ACT_TRAILER);
            }
        });
        createCardsButton = (Button) view.findViewById(R.id.create_new_cards_report);
        createCardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateReport(ReportType.TRANSFER_ACT_CARDS);
            }
        });
        createVanButton = (Button) view.findViewById(R.id.create_new_van_report);
        createVanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateReport(ReportType.TRANSFER_ACT_VAN);
            }
        });
        noTemplateInfo = (TextView) view.findViewById(R.id.no_active_template_info);

        // Runs after all buttons and the info text are assigned, since updateCreateButtons
        // dereferences them.
        updateCreateButtons();

        ListView list = (ListView) view.findViewById(R.id.transfer_acts_list);
        // Empty list until the first load finishes, so the adapter has something to read at once.
        this.reports = new ArrayList<>();
        adapter = new ReportAdapter();
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the reports can only be the footer row, which exists only while
                // canLoadMore is true.
                if (position < reports.size()) {
                    Report data = (Report) adapter.getItem(position);
                    openReadOnly(data);
                } else {
                    // Only non-null matters to loadReports; the 15 itself is not read, and the
                    // page grows by 15 from the current size.
                    startLoad(15);
                }

            }
        });
        return view;
    }

    /**
     * Each type's button is shown only when the templates hold an act for it; for example,
     * templates with only truck and van acts give visibleActs 2 and hide the info text, while no
     * templates at all hide every button and show it.
     */
    private void updateCreateButtons() {
        int visibleActs = 0;
        final TransferTask actData = ApplicationContextHandler.getInstance().getFieldReportTemplates();

        if (actData != null && actData.getTruckAct() != null) {
            createTruckButton.setVisibility(View.VISIBLE);
            visibleActs++;
        } else {
            createTruckButton.setVisibility(View.GONE);
        }
        if (actData != null && actData.getTrailerAct() != null) {
            createTrailerButton.setVisibility(View.VISIBLE);
            visibleActs++;
        } else {
            createTrailerButton.setVisibility(View.GONE);
        }

        if (actData != null && actData.getCardsAct() != null) {
            createCardsButton.setVisibility(View.VISIBLE);
            visibleActs++;
        } else {
            createCardsButton.setVisibility(View.GONE);
        }
        if (actData != null && actData.getVanAct() != null) {
            createVanButton.setVisibility(View.VISIBLE);
            visibleActs++;
        } else {
            createVanButton.setVisibility(View.GONE);
        }
        noTemplateInfo.setVisibility(visibleActs > 0 ? View.GONE : View.VISIBLE);
    }

    private void startCreateReport(final ReportType type) {
        new CreateReportTask(type, this).execute();
    }

    /**
     * Holds the fragment weakly so a pending task does not keep a closed screen alive;
     * onPostExecute checks that it is still attached before using it.
     */
    private static class CreateReportTask extends AsyncTask<Void, Void, Void> {
        ReportType reportType;
        private WeakReference<FieldReportListFragment> fragmentRef;
        Submission template;
        /**
         * Items from the latest report whose values are handed to the wizard as its starting
         * state.
         */
        List<Attribute> prefillReports = new ArrayList<>();


        public CreateReportTask(ReportType type, FieldReportListFragment fragment) {
            this.reportType = type;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            FieldReportListFragment fragment = fragmentRef.get();
            final TransferTask actData = ApplicationContextHandler.getInstance().getFieldReportTemplates();

            // Read on the UI thread before the background step, so the template checked here is
            // the one copied there.
            template = actData != null ? actData.getAct(reportType) : null;

            if (template == null) {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.transfer_acts_template_error2), Toast.LENGTH_LONG).show();

                AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "onCreate", "template is null " + reportType, false);
                // Marks the task cancelled, and the isCancelled check in onPostExecute then keeps
                // the wizard from opening.
                cancel(true);
            } else {
                fragment.showProgress(fragment.getString(R.string.crop__wait));
            }
        }


        @Override
        protected Void doInBackground(Void[] objects) {
            // Destination for images copied from the latest report, so the new report does not
            // share the stored files.
            final String tmpImages = ImageUtils.tmpImagesDirPath();

            // work on a copy of the template
            template = Submission.fromJson((org.json.simple.JSONObject) org.json.simple.JSONValue.parse(template.toJson().toJSONString()));

            // load the latest report of this type
            VersionedSections<AttributeEx> templateItems = template.getAttributes();
            FullReport loadedReport = FieldReportStore.loadReport(reportType, true);

            if (loadedReport != null) {
                for (AttributeEx item : templateItems.getAllItems()) {
                    // Only items flagged by isPrefillable carry over, and only when the latest
                    // report has an item with the same key.
                    if (ItemMetaUtils.isPrefillable(item)) {
                        Attribute prefillItem = loadedReport.getAttachments().findItem(item.getTag());
                        // copy flagged values from the latest report into the new one
                        if (prefillItem != null) {
                            // just copy values for simple standard fields
                            if (!(item.isImage()) && !(item.isSignature())) {
                                prefillReports.add(prefillItem);
                            } else {
                                // copy image items to the temporary folder
                                if (prefillItem != null && !prefillItem.isEmpty()) {
                                    // An image or signature item is kept only when both flags
                                    // returned by copyImage are true; otherwise it is dropped and
                                    // the wizard gets no starting value for it.
                                    boolean result[] = FieldReportStore.copyImage(prefillItem, FieldReportStore.getDirectoryPath(), tmpImages);
                                    if (result[0] == true && result[1] == true) {
                                        prefillReports.add(prefillItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (isCancelled()) {
                return;
            }
            FieldReportListFragment fragment = fragmentRef.get();
            // The fragment may have been collected or detached while the background step ran; then
            // the result is discarded.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {

                fragment.hideProgress();

                final Intent intent = new Intent(fragment.getActivity(), FieldReportWizardActivity.class);
                intent.putExtra("field_report_type_id", reportType.toString());
                intent.putExtra("field_report_name", fragment.getTypeLabel(reportType));
                // The prefill extra is left out entirely when nothing qualified, rather than sent
                // as an empty array.
                if (!prefillReports.isEmpty()) {
                    org.json.simple.JSONArray array = new org.json.simple.JSONArray();
                    for (Attribute item : prefillReports) {
                        array.add(JsonMapper.toJsonItem(item, true));
                    }
                    intent.putExtra("prefill_latest_state", array.toJSONString());
                }
                // Sends the copied template, not the shared one, as JSON text.
                intent.putExtra("field_report_template", (template).toJson().toJSONString());

                final TaskManager taskManager = TaskManager.getInstance();
                // Refreshed first so the trip and current task ids attached below are current;
                // either id is left out when its value is null.
                taskManager.refresh();
                TaskListContext trip = taskManager.getTrip();
                DetailedTripTask task = taskManager.getCurrentTask();
                if (task != null) {
                    intent.putExtra("field_report_trip_task", task.getId());
                }
                if (trip != null) {
                    intent.putExtra("field_report_trip", trip.getId());
                }

                // Request code 1003 is the one onActivityResult checks to reload the list.
                fragment.startActivityForResult(intent, 1003);
            }
        }
    }

    /**
     * Started without a result request, so closing the read-only view does not reload the list;
     * with no template for the report's type only a toast and an audit entry follow.
     */
    private void openReadOnly(Report report) {
        Intent intent = new Intent(getActivity(), FieldReportWizardActivity.class);
        intent.putExtra("wizard_mode", "readonly");
        intent.putExtra("wizard_data_id", report.getId());
        intent.putExtra("field_report_type_id", report.getType().toString());
        intent.putExtra("field_report_name", getTypeLabel(report.getType()));
        Submission template;
        final TransferTask actData = ApplicationContextHandler.getInstance().getFieldReportTemplates();

        template = actData != null ? actData.getAct(report.getType()) : null;
        if (template == null) {
            Toast.makeText(getActivity(), getString(R.string.transfer_acts_template_error2), Toast.LENGTH_LONG).show();

            AuditLogger.logErrorMessageSync(AuditLogger.EventCategory.FIELD_REPORT, "startViewFieldReportActivity", "template is null " + report.getType(), false);
        } else {
            intent.putExtra("field_report_template", template.toJson().toJSONString());

            startActivity(intent);
        }
    }

    /**
     * Types other than the four transfer acts get a null label.
     */
    private String getTypeLabel(ReportType type) {
        switch (type) {
            case TRANSFER_ACT_TRUCK:
                return getString(R.string.transfer_act_truck);
            case TRANSFER_ACT_TRAILER:
                return getString(R.string.transfer_act_trailer);
            case TRANSFER_ACT_CARDS:
                return getString(R.string.transfer_act_cards);
            case TRANSFER_ACT_VAN:
                return getString(R.string.transfer_act_van);
            default:
                return null;
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataChangedReceiver, new IntentFilter("field.report.data.changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(templatesChangedReceiver, new IntentFilter("field.report.templates.changed"));

        // Every return to the started state reloads from the first page, dropping any extra pages
        // loaded before.
        startLoad(null);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Broadcasts sent while stopped are missed; the reload in onStart makes up for data
        // changes.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(templatesChangedReceiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(templatesChangedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataChangedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed wizard runs leave the list as it is.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                startLoad(null);
            }

        }
    }

    // joins the values of the non-empty attributes flagged with "t_qi"
    public static String summarize(FullReport report) {

        // The result is empty when no item qualifies, and each value is followed by a space:
        // flagged values "AB12" and "Smith" give "AB12 Smith ". Items lacking the "t_qi" parameter
        // count as unflagged because of the false default.
        Iterator groupIterator = report.getAttachments().getGroups().iterator();
        String result = "";
        while (groupIterator.hasNext()) {
            ItemGroup group = (ItemGroup) groupIterator.next();

            Iterator itemIterator = group.getItems().iterator();

            while (itemIterator.hasNext()) {
                Attribute item = (Attribute) itemIterator.next();
                if (item.getSystemParams().getBoolean("t_qi", Boolean.valueOf(false)) == true && !item.isEmpty()) {
                    result += item.getData().toString() + " ";
                }
            }
        }
        return result;
    }

    /**
     * Rows past the loaded reports form a single footer; getItem gives null and getItemId gives -1
     * for it.
     */
    private class ReportAdapter extends BaseAdapter {

        DateFormat dateFormat;

        public ReportAdapter() {
            // The date pattern and locale are read once, when the adapter is built in
            // onCreateView.
            dateFormat = new SimpleDateFormat(ApplicationContextHandler.getInstance().getDateFormat().getFullDateTimePattern(), ApplicationContextHandler.getInstance().getAppLocale());
        }

        @Override
        public int getCount() {
            if (canLoadMore()) {
                return reports.size() + 1;
            } else {
                return reports.size();
            }
        }

        @Override
        public Object getItem(int position) {

            if (position < reports.size()) {

                return reports.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            if (position < reports.size()) {
                // Ids come from hashCode, so they are not guaranteed unique or stable across
                // loads.
                return reports.get(position).hashCode();
            } else {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is not reused; every call inflates a fresh row, which avoids mixing
            // report rows with the footer layout.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view;
            if (position < reports.size()) {
                final FullReport report = reports.get(position);
                view = inflater.inflate(R.layout.field_report_list_row, parent, false);

                ImageView iconView = (ImageView) view.findViewById(R.id.report_list_item_image);
                iconView.setImageDrawable(getTypeIcon(report.getType(), getActivity()));
                iconView.setColorFilter(Color.parseColor("#6B6B6B"));
                iconView.setVisibility(View.VISIBLE);

                TextView nameTextView = (TextView) view.findViewById(R.id.name);
                nameTextView.setText(summarize(report));
                TextView timeCreatedText = (TextView) view.findViewById(R.id.timeCreated);
                timeCreatedText.setText(dateFormat.format(report.getCreated()));

                TextView statusText = (TextView) view.findViewById(R.id.status);
                statusText.setText(JobReportListFragment.getStatusLabel(report.getStatus()));

            } else {
                view = inflater.inflate(R.layout.field_report_list_row_add_more, parent, false);
                TextView textView = (TextView) view.findViewById(R.id.text);
                textView.setText(R.string.transfer_load_more);
            }
            return view;
        }

    }

    private Drawable getTypeIcon(ReportType type, Context context) {
        switch (type) {
            case TRANSFER_ACT_TRUCK:
                return context.getDrawable(R.drawable.ic_truck_delivery_black_24dp);
            case TRANSFER_ACT_TRAILER:
                return context.getDrawable(R.drawable.ic_truck_trailer_black_24dp);
            case TRANSFER_ACT_CARDS:
                return context.getDrawable(R.drawable.ic_credit_card_black_24dp);
            case TRANSFER_ACT_VAN:
                return context.getDrawable(R.drawable.ic_van_utility_black_24dp);
            default:
                return null;
        }
    }

    /**
     * A load that found fewer reports than requested hides the "load more" row. For example,
     * with a limit of 30 and 22 reports found, 22 < 30 and the row disappears.
     */
    private boolean canLoadMore() {
        return lastFetchedCount >= limit;
    }

    /**
     * Inner class, so applyResults writes the fragment's fields directly.
     */
    public class LoadReportsTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * This list shadows the fragment's reports field; loadReports reads the fragment's list by
         * qualifying it.
         */
        List<FullReport> reports;
        int count = 0;
        int fetchedCount = 0;

        @Override
        protected Boolean doInBackground(Integer[] params) {
            return loadReports(params);
        }


        protected Boolean loadReports(Integer... params) {
            if (params[0] != null) {
                // Grows from what is currently kept: with 15 reports shown, tapping "load more"
                // asks for 30 rows, and the whole list is reloaded rather than appended to.
                count = FieldReportListFragment.this.reports.size() + 15;
            } else {
                count = 15;
            }

            long start = SystemClock.elapsedRealtime();


            List<Report> reps = FieldReportDao.findByTypes(new ReportType[]{
                    ReportType.TRANSFER_ACT_TRUCK,
                    ReportType.TRANSFER_ACT_TRAILER,
                    ReportType.TRANSFER_ACT_CARDS,
                    ReportType.TRANSFER_ACT_VAN}, count);
            // Counted before build failures are skipped, so a failed build alone does not hide the
            // "load more" row.
            fetchedCount = reps.size();
            Log.i(TAG, "transfer act report list POJO's reload took:" + (SystemClock.elapsedRealtime() - start) + " ms.");

            this.reports = new ArrayList<>();
            for (Report data : reps) {
                final FullReport report = FieldReportFactory.buildReport(data);
                // Reports that fail to build are skipped, so fewer than count may be kept.
                if (report != null) {
                    this.reports.add(report);
                } else {
                    Log.e(TAG, "full transfer act report load failed");
                }
            }
            Log.i(TAG, "transfer act report list reload took:" + (SystemClock.elapsedRealtime() - start) + " ms.");
            return true;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {
            applyResults(aBoolean);
        }

        protected void applyResults(Boolean aBoolean) {

            // The load can finish after the fragment has left its activity; then the results are
            // dropped.
            if (getActivity() != null && FieldReportListFragment.this.isAdded()) {

                FieldReportListFragment.this.updateCreateButtons();

                // These three fields are replaced together so canLoadMore and the adapter see
                // values from the same load.
                FieldReportListFragment.this.limit = count;
                FieldReportListFragment.this.lastFetchedCount = fetchedCount;
                FieldReportListFragment.this.reports = reports;
                FieldReportListFragment.this.adapter.notifyDataSetChanged();

                // The history heading is shown only when at least one report was kept.
                if (historyTitle != null && historyDivider != null) {
                    if (FieldReportListFragment.this.reports != null && !FieldReportListFragment.this.reports.isEmpty()) {
                        historyTitle.setVisibility(View.VISIBLE);
                        historyDivider.setVisibility(View.VISIBLE);
                    } else {
                        historyTitle.setVisibility(View.GONE);
                        historyDivider.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public void cancelLoad() {
        LoadReportsTask task = loadTask;
        if (task != null) {
            // AsyncTask does not call onPostExecute for a cancelled task, so an older load cannot
            // overwrite a newer one.
            task.cancel(true);
        }
    }

    /**
     * Synchronized so two callers cannot both cancel and then each start a task, which would leave
     * one running unnoticed.
     */
    public synchronized void startLoad(Integer load) {
        cancelLoad();
        loadTask = new LoadReportsTask();
        loadTask.execute(load);
    }

    @SuppressWarnings("deprecation")
    public void showProgress(String text) {
        // Dismisses any dialog still showing so only one is visible.
        hideProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(text);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * progressDialog keeps its last dialog after dismissal; isShowing stops a second dismiss.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
