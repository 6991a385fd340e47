/*
 * Shows the device's job-completion reports in a paged list, with a button to start a new one. A
 * JobReportLoadTask queries FieldReportDao off the UI thread and turns each row into a FullReport.
 * Back on the UI thread it replaces the fragment's reports, records the limit and raw row count,
 * and refreshes JobReportAdapter. The adapter appends a load-more row while the last query filled
 * its limit, and tapping that row reloads with a limit 20 higher. Each new load cancels the
 * running one; loads start after activity creation, on the local data-changed broadcast while
 * started, and when the create screen returns RESULT_OK.
 */
package msc.loctracker.fieldservice.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportStatus;
import msc.loctracker.model.ReportType;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;

public class JobReportListFragment extends Fragment {
    private static final String LOG_TAG = "msc.loctracker.fieldservice.android.l";

    /**
     * Built only in onCreateView; the load task notifies it after replacing reports.
     */
    private JobReportAdapter adapter;
    /**
     * Replaced wholesale by each applied load rather than appended to; set to an empty list in
     * onCreateView before the adapter first reads it.
     */
    private List<FullReport> reports;
    /**
     * Limit of the last applied query rather than a fixed page size: it starts at 20 and grows by
     * 20 with each load-more (20, 40, 60...).
     */
    private int pageSize = 20;
    /**
     * Rows the DAO returned on the last applied query, counted before reports that failed to build
     * are dropped. Starting at 0 keeps the load-more row hidden until the first load lands, since
     * 0 >= 20 is false.
     */
    private int lastFetchedCount = 0;
    /**
     * Title and divider above the list, hidden while the list is empty.
     */
    private View historyTitle;
    private View historyDivider;

    private class JobReportAdapter extends BaseAdapter {

        /**
         * Pattern and locale are read from the app's settings once, when the adapter is built in
         * onCreateView.
         */
        DateFormat dateFormat = new SimpleDateFormat(ApplicationContextHandler.getInstance().getDateFormat().getFullDateTimePattern(), ApplicationContextHandler.getInstance().getAppLocale());

        @Override
        public int getCount() {
            // One extra position is reserved for the load-more row, which always sits last.
            if (canLoadMore()) {
                return reports.size() + 1;
            } else {
                return reports.size();
            }
        }

        @Override
        public Object getItem(int i) {
            // Returns null for the load-more position, which is why the item click handler checks
            // the index before calling this.
            if (i < reports.size()) {
                return reports.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            if (position < reports.size()) {
                // The report's hash serves as the id; the load-more row gets -1.
                return ((FullReport) reports.get(position)).hashCode();
            } else {
                return -1;
            }
        }

        /**
         * Note: position can be out of data items range if it's a "load more..." button selection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;
            // A new row is inflated on every call and convertView is ignored, so a recycled view
            // of the other layout never ends up showing a report.
            LayoutInflater inflater = LayoutInflater.from(JobReportListFragment.this.getActivity());
            if (position < reports.size()) {
                FullReport report = (FullReport) reports.get(position);
                rowView = inflater.inflate(R.layout.field_report_list_row, parent, false);
                ((TextView) rowView.findViewById(R.id.name)).setText(describeReport(report));
                ((TextView) rowView.findViewById(R.id.timeCreated)).setText(dateFormat.format(report.getCreated()));
                ((TextView) rowView.findViewById(R.id.status)).setText(getStatusLabel(report.getStatus()));
            } else {
                // Load more action button...
                rowView = inflater.inflate(R.layout.field_report_list_row_add_more, parent, false);
                ((TextView) rowView.findViewById(R.id.text)).setText(R.string.job_report_load_more);
            }
            return rowView;
        }
    }

    private boolean canLoadMore() {
        // True when the last load returned as many reports as it asked for, so more may exist.
        // pageSize holds the last limit: with limit 40 and 40 reports found the button shows,
        // with 33 it does not.
        return lastFetchedCount >= pageSize;
    }


    private BroadcastReceiver reportUpdateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment and registered only between onStart and onStop. Each
        // data-changed broadcast reloads with a null limit, so a list expanded by load-more
        // shrinks back to the first 20 reports.
        reportUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(LOG_TAG, "GOT field reports update broadcast");
                loadReports(null);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.job_reports_list_fragment, container, false);

        historyTitle = root.findViewById(R.id.history_title);
        historyDivider = root.findViewById(R.id.history_divider);

        Button addNew = (Button) root.findViewById(R.id.create_new_job_report);

        addNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the report wizard for a new job-completion report; request code 1002 is
                // matched in onActivityResult.
                Intent intent = new Intent(getActivity(), CreateFieldReportActivity.class);
                intent.putExtra("field_report_type_id", ReportType.JOB_COMPLETE.toString());

                TaskManager taskManager = TaskManager.getInstance();
                // Refreshed before reading so the trip and current task reflect the latest task
                // state; each id is added only when present, so the wizard may get neither.
                taskManager.refresh();
                TaskListContext trip = taskManager.getTrip();
                DetailedTripTask task = taskManager.getCurrentTask();
                if (task != null) {
                    intent.putExtra("field_report_trip_task", task.getId());
                }
                if (trip != null) {
                    intent.putExtra("field_report_trip", trip.getId());
                }

                startActivityForResult(intent, 1002);
            }
        });

        ListView list = (ListView) root.findViewById(R.id.job_reports_list);
        reports = new ArrayList<FullReport>();
        adapter = new JobReportAdapter();
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Indexes below reports.size() are reports and open the wizard read-only on that
                // report's id; the one index past the end is the load-more row.
                if (position < reports.size()) {
                    Report report = (Report) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), CreateFieldReportActivity.class);
                    intent.putExtra("wizard_mode", "readonly");
                    intent.putExtra("data_id", report.getId());
                    intent.putExtra("field_report_type_id", ReportType.JOB_COMPLETE.toString());

                    startActivity(intent);
                } else {
                    // Only whether the argument is null matters; fetchReports ignores the 20 and
                    // grows the limit from the current list size.
                    loadReports(20);
                }

            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, once the views from onCreateView exist.
        loadReports(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on the local in-process broadcast manager, so only broadcasts sent through it
        // with this action reach the receiver.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(reportUpdateReceiver, new IntentFilter("field.report.data.changed"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(reportUpdateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(reportUpdateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only for this fragment's create request and only when the wizard reported
        // success; a cancelled create leaves the list as is.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            loadReports(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Static so it works on any FullReport; the adapter uses it for each row's name text.
     */
    public static String describeReport(FullReport currReport) {
        String result = "";
        // Joins the data of non-empty quick-info ("t_qi") attributes that are not attachments, each followed
        // by a space, for example "Pump A Site 3 ". Returns "" when none qualify.
        for (ItemGroup<Attribute> group : currReport.getAttachments().getGroups()) {
            for (Attribute attribute : group.getItems()) {
                // only non-empty quick info items that are not attachments go into the description
                if (attribute.getSystemParams().getBoolean("t_qi", false) && !(attribute.isImage() || attribute.isSignature() || attribute.isFile()) && !attribute.isEmpty()) {
                    result += attribute.getData().toString() + " ";
                }
            }
        }
        return result;
    }

    /**
     * Maps each known status to its string resource, and any other value to null. The status must
     * not be null, since switching on a null enum throws NullPointerException.
     * ScannerReportListFragment calls this too.
     */
    public static String getStatusLabel(ReportStatus status) {
        switch (status) {
            case NEW:
                return SystemUtils.getStringResource(R.string.job_report_status_new);
            case NOT_COMPLETE:
                return SystemUtils.getStringResource(R.string.job_report_status_not_complete);
            case OUT_OF_SYNCH:
                return SystemUtils.getStringResource(R.string.job_report_status_out_of_synch);
            case COMPLETE:
                return SystemUtils.getStringResource(R.string.job_report_status_complete);
            default:
                return null;
        }
    }

    /**
     * The most recently started task, kept so the next load can cancel it.
     */
    private JobReportLoadTask loadTask;

    public void cancelLoad() {
        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a superseded load never
            // overwrites newer results.
            loadTask.cancel(true);
        }
    }

    /**
     * Cancels any running load, then starts a fresh task and keeps it in loadTask. Only whether
     * limit is null matters, not its value.
     */
    public synchronized void loadReports(Integer limit) {
        cancelLoad();

        this.loadTask = new JobReportLoadTask();

        this.loadTask.execute(limit);

    }

    public class JobReportLoadTask extends AsyncTask<Integer, Void, Boolean> {
        /**
         * These fields are written on the background thread in fetchReports and read on the UI
         * thread in applyResult.
         */
        List<FullReport> loadedReports;

        int limit = 0;

        int fetchedCount = 0;

        @Override
        protected Boolean doInBackground(Integer... limit) {
            // Runs off the UI thread; the query and report building both happen here.
            return fetchReports(limit);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, and only if the task was not cancelled.
            applyResult(result);
        }


        protected Boolean fetchReports(Integer... limit) {

            // Example: with 40 reports shown, a load-more asks for 60 rows, while a reload with
            // null asks for 20 whatever was shown.
            if (limit[0] != null) {
                this.limit = JobReportListFragment.this.reports.size() + 20;
            } else {
                this.limit = 20;
            }

            long start = android.os.SystemClock.elapsedRealtime();
            List<Report> reports = FieldReportDao.findByTypes(new ReportType[]{ReportType.JOB_COMPLETE}, this.limit);
            // Counts raw rows: with 20 rows of which 2 fail to build, 18 reports show and the
            // load-more row still appears because 20 >= 20.
            this.fetchedCount = reports.size();

            this.loadedReports = new ArrayList<FullReport>();
            for (Report report : reports) {
                FullReport fullReport = FieldReportFactory.buildReport(report);
                // A report that cannot be built is logged and left out, and the load goes on.
                if (fullReport != null) {
                    this.loadedReports.add(fullReport);
                } else {
                    Log.e(LOG_TAG, "full job report load failed");
                }
            }
            long finish = android.os.SystemClock.elapsedRealtime();
            Log.i(LOG_TAG, "Jobs report list reload took:" + (finish - start) + " ms.");

            return true;

        }


        protected void applyResult(Boolean result) {

            // The fragment may have been detached while the query ran; the result is then dropped
            // without touching views or the adapter.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // pageSize takes the requested limit, so canLoadMore compares the fetched count
            // against the same limit that produced it.
            JobReportListFragment.this.pageSize = this.limit;
            JobReportListFragment.this.lastFetchedCount = this.fetchedCount;
            JobReportListFragment.this.reports = this.loadedReports;
            // Must follow the list swap so getCount sees the new size and load-more state.
            JobReportListFragment.this.adapter.notifyDataSetChanged();
            if (historyTitle != null && historyDivider != null) {
                // Hides the history header when no reports were loaded.
                if (JobReportListFragment.this.reports == null || JobReportListFragment.this.reports.isEmpty()) {
                    historyTitle.setVisibility(View.GONE);
                    historyDivider.setVisibility(View.GONE);
                } else {
                    historyTitle.setVisibility(View.VISIBLE);
                    historyDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
