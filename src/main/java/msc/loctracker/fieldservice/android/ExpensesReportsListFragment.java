/*
 * Lists stored expense reports of the types the service configuration enables, in a paged list
 * with a trailing "load more" row. Its buttons and rows start the expense wizard for a new or
 * read-only report. reloadReports is the single entry point: it cancels any running
 * ExpensesReloadTask and starts a new one. That task queries FieldReportDao in the background,
 * then on the main thread replaces the fragment's reports, page size and fetched count before
 * notifying ExpensesAdapter. Reloads run once the activity is created, after the wizard returns
 * RESULT_OK for request 1004, on a "field.report.data.changed" local broadcast while started, and
 * when the "load more" row is tapped.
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
import android.os.SystemClock;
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

import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.ServiceConfig;
import msc.loctracker.config.TaskListContext;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportType;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.report.FieldReportFactory;
import msc.loctracker.json.Attribute;
import msc.loctracker.json.ItemGroup;

public class ExpensesReportsListFragment extends Fragment {
    private static final String TAG = "msc.loctracker.fieldservice.android.j";

    private BroadcastReceiver updateReceiver;
    private ExpensesAdapter adapter;
    /**
     * Limit of the last applied request, overwritten by showReports; together with
     * lastFetchedCount it decides whether the "load more" row shows.
     */
    private int pageSize = 20;
    /**
     * Zero until the first load completes, which keeps the "load more" row hidden.
     */
    private int lastFetchedCount = 0;
    /**
     * Most recent task started by reloadReports, kept so a newer reload can cancel it.
     */
    private ExpensesReloadTask reloadTask;
    private View historyDivider;
    private View historyTitle;
    private List<FullReport> reports;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "GOT field reports update broadcast");
                // A null argument requests the first page only.
                reloadReports(null);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.expenses_reports_list_fragment, container, false);
        historyTitle = root.findViewById(R.id.history_title);
        historyDivider = root.findViewById(R.id.history_divider);

        // This button starts the wizard for an EXPENSES_FUEL report.
        Button newOtherExpensesButton = (Button) root.findViewById(R.id.create_new_expenses_report);
        newOtherExpensesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreateNewExpenseActivity.class);
                intent.putExtra("field_report_type_id", ReportType.EXPENSES_FUEL.toString());
                TaskManager tasks = TaskManager.getInstance();
                // Refreshed first so the trip and current task put into the intent are current;
                // each extra is omitted when its value is null.
                tasks.refresh();
                TaskListContext taskList = tasks.getTrip();
                DetailedTripTask task = tasks.getCurrentTask();
                if (task != null) {
                    intent.putExtra("field_report_trip_task", task.getId());
                }
                if (taskList != null) {
                    intent.putExtra("field_report_trip", taskList.getId());
                }
                // Request code 1004 is matched in onActivityResult to reload after the wizard
                // succeeds.
                ExpensesReportsListFragment.this.startActivityForResult(intent, 1004);
            }
        });

        // This button starts the wizard for an EXPENSES_OTHER report and is hidden unless an
        // expenses template is configured.
        Button newFuelReport = (Button) root.findViewById(R.id.create_new_expenses_other_report);
        if (ApplicationContextHandler.getInstance().getServiceConfig().getExpensesTemplate() != null) {
            newFuelReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), CreateNewExpenseActivity.class);
                    intent.putExtra("field_report_type_id", ReportType.EXPENSES_OTHER.toString());
                    TaskManager tasks = TaskManager.getInstance();
                    tasks.refresh();
                    TaskListContext taskList = tasks.getTrip();
                    DetailedTripTask task = tasks.getCurrentTask();
                    if (task != null) {
                        intent.putExtra("field_report_trip_task", task.getId());
                    }
                    if (taskList != null) {
                        intent.putExtra("field_report_trip", taskList.getId());
                    }
                    ExpensesReportsListFragment.this.startActivityForResult(intent, 1004);
                }
            });
        } else {
            newFuelReport.setVisibility(View.GONE);
        }

        ListView listView = (ListView) root.findViewById(R.id.expenses_reports_list);

        reports = new ArrayList<FullReport>();
        adapter = new ExpensesAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Positions at or past reports.size() can only be the "load more" row, whose
                // getItem is null, so the cast runs on real rows only.
                if (position < reports.size()) {
                    Report r = (Report) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), CreateNewExpenseActivity.class);
                    // Both known types open read-only on the stored id, each with its own type
                    // extra. A report of any other type starts the wizard with no extras.
                    if (r.getType() == ReportType.EXPENSES_FUEL) {
                        intent.putExtra("wizard_mode", "readonly");
                        intent.putExtra("wizard_data_id", r.getId());
                        intent.putExtra("field_report_type_id", ReportType.EXPENSES_FUEL.toString());
                    } else if (r.getType() == ReportType.EXPENSES_OTHER) {
                        intent.putExtra("wizard_mode", "readonly");
                        intent.putExtra("wizard_data_id", r.getId());
                        intent.putExtra("field_report_type_id", ReportType.EXPENSES_OTHER.toString());
                    }
                    startActivity(intent);
                } else {
                    // "load more" row: any non-null argument extends the list
                    reloadReports(20);
                }
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, once the hosting activity exists.
        reloadReports(null);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so data-change broadcasts reload the list only in that
        // state.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("field.report.data.changed"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for this fragment's own request, and only when it ended with RESULT_OK.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK) {
            reloadReports(null);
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
     * Builds a row caption from attributes that are not empty and whose system params have "t_qi"
     * set to true, in group then item order, each followed by a space. With two such attributes
     * holding "Diesel" and "40", the result is "Diesel 40 ". With none, it is an empty string.
     */
    static public String describeReport(FullReport report) {
        String result = "";
        List<ItemGroup<Attribute>> groups = report.getAttachments().getGroups();
        for (ItemGroup<Attribute> group : groups) {
            List<Attribute> items = group.getItems();
            for (Attribute item : items) {
                if (item.getSystemParams().getBoolean("t_qi", false) && !item.isEmpty()) {
                    result += item.getData().toString() + " ";
                }
            }
        }
        return result;
    }

    private boolean canLoadMore() {
        // A full page means more rows may exist: requesting 20 and getting 20 adds the extra row,
        // while getting 13 removes it.
        return lastFetchedCount >= pageSize;
    }
    
    public void cancelReload() {
        if (reloadTask != null) {
            reloadTask.cancel(true);
        }
    }

    /**
     * Synchronized so two callers cannot interleave the cancel-and-replace of reloadTask.
     */
    public synchronized void reloadReports(Integer limit) {
        // A task cancelled before it finishes skips onPostExecute, so an older request cannot
        // overwrite the list after a newer one starts.
        cancelReload();
        reloadTask = new ExpensesReloadTask();
        reloadTask.execute(limit);
    }

    /**
     * Queries in doInBackground; requestSize and fetchedCount stay on the task until showReports
     * copies them to the fragment on the main thread.
     */
    public class ExpensesReloadTask extends AsyncTask<Integer, Integer, Boolean> {
        List<FullReport> loadedReports;
        int requestSize = 0;
        int fetchedCount = 0;
        @Override
        protected Boolean doInBackground(Integer... integers) {
            return loadReports(integers);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showReports(result);
        }

        protected Boolean loadReports(Integer... integers) {
            // Any non-null argument re-queries from the start with a larger limit: with 20 reports
            // shown, the request becomes 40 and the whole list is replaced, not appended.
            if (integers[0] != null) {
                requestSize = reports.size() + 20;
            } else {
                requestSize = 20;
            }
            long started = SystemClock.elapsedRealtime();
            List<Report> reportsFound = FieldReportDao.findByTypes(selectedReportTypes(), requestSize);
            // Taken from the DAO result before FullReports are built, so canLoadMore uses the
            // query's row count even when some reports fail to build and are dropped.
            fetchedCount = reportsFound.size();

            loadedReports = new ArrayList<FullReport>();
            for (Report aReportsFound : reportsFound) {
                FullReport fullReport = FieldReportFactory.buildReport(aReportsFound);
                if (fullReport != null) {
                    loadedReports.add(fullReport);
                } else {
                    Log.e(TAG, "full expenses report load failed");
                }
            }
            long finished = SystemClock.elapsedRealtime();
            // Difference of two elapsedRealtime readings, so the logged value is in milliseconds.
            long seconds = finished - started;
            Log.i(TAG, "expenses report list reload took:" + seconds + " ms.");
            // Always true; showReports ignores the flag.
            return true;
        }

        protected void showReports(Boolean result) {
            // Results that arrive after the fragment is detached are discarded, leaving the old
            // list in place.
            if (getActivity() != null && ExpensesReportsListFragment.this.isAdded()) {
                // The three fields change together on the main thread before notifyDataSetChanged,
                // so getCount sees a list and page size from the same load.
                ExpensesReportsListFragment.this.pageSize = requestSize;
                ExpensesReportsListFragment.this.lastFetchedCount = fetchedCount;
                ExpensesReportsListFragment.this.reports = loadedReports;
                adapter.notifyDataSetChanged();
                if (historyTitle != null && historyDivider != null) {
                    if (reports != null && !reports.isEmpty()) {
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

    /**
     * The query includes EXPENSES_OTHER only when an expenses template is configured and
     * EXPENSES_FUEL only when a refueling template is configured, in that order. With neither
     * configured, an empty array is passed to the DAO.
     */
    private ReportType[] selectedReportTypes() {
        List<ReportType> reportTypes = new ArrayList<ReportType>();
        ServiceConfig config = ApplicationContextHandler.getInstance().getServiceConfig();
        if (config.getExpensesTemplate() != null) {
            reportTypes.add(ReportType.EXPENSES_OTHER);
        }
        if (config.getRefuelingExpensesTemplate() != null) {
            reportTypes.add(ReportType.EXPENSES_FUEL);
        }
        return reportTypes.toArray(new ReportType[] {});
    }

    private class ExpensesAdapter extends BaseAdapter {
        DateFormat dateFormat;

        public ExpensesAdapter() {
            // Dates use the application's configured full date-time pattern and locale, fixed when
            // the adapter is built.
            dateFormat = new SimpleDateFormat(ApplicationContextHandler.getInstance().getDateFormat().getFullDateTimePattern(), ApplicationContextHandler.getInstance().getAppLocale());
        }

        @Override
        public int getCount() {
            // One extra row is appended for "load more" whenever canLoadMore holds.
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
                // Ids come from the report's hashCode; the "load more" row gets -1.
                return reports.get(position).hashCode();
            } else {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, choosing the report layout or the "load more"
            // layout by position.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View rowView;
            if (position < reports.size()) {
                FullReport report = reports.get(position);
                rowView = inflater.inflate(R.layout.field_report_list_row, parent, false);
                TextView description = (TextView) rowView.findViewById(R.id.name);
                description.setText(describeReport(report));
                TextView timeCreated = (TextView) rowView.findViewById(R.id.timeCreated);
                timeCreated.setText(dateFormat.format(report.getCreated()));
                TextView status = (TextView) rowView.findViewById(R.id.status);
                status.setText(JobReportListFragment.getStatusLabel(report.getStatus()));
            } else {
                rowView = inflater.inflate(R.layout.field_report_list_row_add_more, parent, false);
                TextView loadMore = (TextView) rowView.findViewById(R.id.text);
                loadMore.setText(R.string.expenses_load_more);
            }
            return rowView;
        }
    }
}
