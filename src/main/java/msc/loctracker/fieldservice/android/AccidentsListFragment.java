/*
 * Shows the stored accident reports in a paged list and lets the user open one read-only or start
 * a new one. AccidentsReloadTask queries FieldReportDao on a background thread and builds a
 * FullReport for each row. Back on the main thread, it replaces the fragment's reports, page size
 * and fetched count together, then notifies AccidentsAdapter. The adapter reads those three fields
 * to decide whether a trailing "load more" row exists. Reloads run once the activity is created,
 * after CreateAccidentActivity returns RESULT_OK for request 102, on a "field.report.data.changed"
 * local broadcast while started, and when the "load more" row is tapped.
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
import msc.loctracker.config.TaskListContext;
import msc.loctracker.model.FullReport;
import msc.loctracker.model.Report;
import msc.loctracker.model.ReportType;
import msc.loctracker.fieldservice.android.utils.database.FieldReportDao;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.fieldservice.report.FieldReportFactory;

public class AccidentsListFragment extends Fragment {
	private static final String TAG = "msc.loctracker.fieldservice.android.i";
	private String firstParam;
	private String secondParam;
	private OnFragmentInteractionListener listener;
    private List<FullReport> reports;
    private AccidentsAdapter adapter;
    /**
     * Limit of the last applied request; showReports overwrites it with each task's requestSize,
     * so after extending to 30 the canLoadMore check compares against 30.
     */
    private int pageSize = 15;
    /**
     * Rows the DAO returned on the last applied load; starting at 0 keeps the "load more" row
     * hidden until the first load finishes.
     */
    private int lastFetchedCount = 0;
    private BroadcastReceiver updateReceiver;
    /**
     * Header and divider above the list, shown only while at least one report is loaded.
     */
    private View historyTitle;
    private View historyDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	firstParam = getArguments().getString("param1");
        	secondParam = getArguments().getString("param2");
        }

        // Built once per fragment, so the instance registered in onStart is the same one
        // unregistered later.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "GOT field reports update broadcast");
                // A null argument asks for the first page only, dropping any pages loaded before.
                new AccidentsReloadTask().execute((Integer) null);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.accidents_list_fragment, container, false);
        historyTitle = view.findViewById(R.id.history_title);
        historyDivider = view.findViewById(R.id.history_divider);

        Button button = (Button) view.findViewById(R.id.create_new_accident2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CreateAccidentActivity.class);
                TaskManager tasks = TaskManager.getInstance();
                // Refreshed before reading, so the trip and current task passed to the new report
                // reflect the latest task state.
                tasks.refresh();
                TaskListContext taskList = tasks.getTrip();
                DetailedTripTask task = tasks.getCurrentTask();
                // Each extra is left out when its value is null, so the wizard receives only a
                // trip or task that exists.
                if (task != null) {
                    intent.putExtra("field_report_trip_task", task.getId());
                }
                if (taskList != null) {
                    intent.putExtra("field_report_trip", taskList.getId());
                }
                // Request code 102 is matched in onActivityResult to reload after the wizard
                // succeeds.
                AccidentsListFragment.this.startActivityForResult(intent, 102);
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.accidents_list_view);
        // The list starts empty and the adapter is bound before any load, so the first frame shows
        // neither report rows nor the "load more" row.
        reports = new ArrayList<FullReport>();
        adapter = new AccidentsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Positions at or past reports.size() can only be the "load more" row, whose
                // getItem is null, so the cast runs on real rows only.
                if (position < reports.size()) {
                    Report r = (Report) adapter.getItem(position);
                    Intent intent = new Intent(getActivity(), CreateAccidentActivity.class);
                    intent.putExtra("wizard_mode", "readonly");
                    intent.putExtra("wizard_data_id", r.getId());
                    startActivity(intent);
                } else {
                    // "load more" row: any non-null argument extends the list
                    new AccidentsReloadTask().execute(15);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, once the hosting activity exists.
        new AccidentsReloadTask().execute((Integer) null);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so data-change broadcasts trigger reloads only in that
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
        // Only a successful result for this fragment's own request reloads; a cancelled wizard
        // leaves the list as it is.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            new AccidentsReloadTask().execute((Integer) null);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The host activity must implement the listener; otherwise attaching fails with a
        	// ClassCastException naming the activity.
        	listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    
    private boolean canLoadMore() {
        // A full page means more rows may exist: requesting 15 and getting 15 shows the extra row,
        // while getting 9 hides it.
        return lastFetchedCount >= pageSize;
    }

    public interface OnFragmentInteractionListener {
    }

    private class AccidentsAdapter extends BaseAdapter {
        DateFormat dateFormat;

        public AccidentsAdapter() {
            // Dates use the application's configured full date-time pattern and locale, fixed when
            // the adapter is built.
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
                description.setText(JobReportListFragment.describeReport(report));
                TextView timeCreated = (TextView) rowView.findViewById(R.id.timeCreated);
                timeCreated.setText(dateFormat.format(report.getCreated()));
                TextView status = (TextView) rowView.findViewById(R.id.status);
                status.setText(JobReportListFragment.getStatusLabel(report.getStatus()));
            } else {
                rowView = inflater.inflate(R.layout.field_report_list_row_add_more, parent, false);
                TextView loadMore = (TextView) rowView.findViewById(R.id.text);
                loadMore.setText(R.string.accidents_load_more);
            }
            return rowView;
        }
    }

    /**
     * Queries off the main thread and applies results in onPostExecute; requestSize and
     * fetchedCount stay on the task until showReports copies them to the fragment.
     */
    public class AccidentsReloadTask extends AsyncTask<Integer, Integer, Boolean> {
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
            // Extending re-queries from the start with a larger limit instead of fetching only the
            // next page. With 15 reports shown, the request becomes 30 and the whole list is
            // replaced.
            if (integers[0] != null) {
                requestSize = reports.size() + 15;
            } else {
                requestSize = 15;
            }
            long started = SystemClock.elapsedRealtime();
            List<Report> reportsFound = FieldReportDao.findByTypes(new ReportType[] {ReportType.ACCIDENT}, requestSize);
            fetchedCount = reportsFound.size();

            loadedReports = new ArrayList<FullReport>();
            for (Report aReportsFound : reportsFound) {
                FullReport fullReport = FieldReportFactory.buildReport(aReportsFound);
                // Reports the factory cannot build are logged and dropped, so fewer than
                // requestSize may come back; the "load more" row counts the rows found.
                if (fullReport != null) {
                    loadedReports.add(fullReport);
                } else {
                    Log.e(TAG, "full job report load failed");
                }
            }
            long finished = SystemClock.elapsedRealtime();
            // Difference of two elapsedRealtime readings, so the logged value is in milliseconds.
            long seconds = finished - started;
            Log.i(TAG, "Accidents report list reload took:" + seconds + " ms.");
            // Always true; showReports does not use the flag.
            return true;
        }

        protected void showReports(Boolean result) {
            // Results that arrive after the fragment is detached are discarded, leaving the
            // adapter and views untouched.
            if (getActivity() != null && AccidentsListFragment.this.isAdded()) {
                // The three fields change together on the main thread before notifyDataSetChanged,
                // so getCount sees a list and page size from the same load.
                AccidentsListFragment.this.pageSize = requestSize;
                AccidentsListFragment.this.lastFetchedCount = fetchedCount;
                AccidentsListFragment.this.reports = loadedReports;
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
}
