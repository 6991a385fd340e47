/*
 * Shows a home screen with the current trip task, the newest message and a live connection status.
 * RefreshTask loads the current task from TaskManager and the messages from MessageStore on a
 * background thread, then stores them in the activeTrips and messages fields, which TripAdapter
 * and MessagesAdapter read on every call. Broadcast receivers registered in onStart and removed in
 * onStop either trigger a refresh or rewrite the connection label, and onStart also binds
 * CommService so the rpc button can flush pending data. The orders and messages sections are built
 * only when the tabs preference enables them, and the same checks guard receiver registration,
 * loading and applying data. Long-pressing a trip opens a status dialog, and the chosen item is
 * applied through applyStatus, followed by a refresh.
 */
package msc.loctracker.fieldservice.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import msc.loctracker.config.DeliveryStop;
import msc.loctracker.config.DetailedTripTask;
import msc.loctracker.config.MenuItemList;
import msc.loctracker.config.RouteStop;
import msc.loctracker.config.SyncSnapshot;
import msc.loctracker.config.TaskContextMenu;
import msc.loctracker.config.TaskType;
import msc.loctracker.fieldservice.android.form.OrderPointPanel;
import msc.loctracker.fieldservice.comm.CommService;
import msc.loctracker.fieldservice.message.Message;
import msc.loctracker.fieldservice.message.MessageStore;
import msc.loctracker.fieldservice.orders.OrderItemViews;
import msc.loctracker.fieldservice.orders.OrdersDateRange;
import msc.loctracker.fieldservice.orders.TaskManager;
import msc.loctracker.json.Attribute;

public class HomeFragment extends Fragment {

    private final static String TAG = "msc.loctracker.fieldservice.android.k";

    /**
     * loadData runs on the background thread and applyData on the UI thread. title and titleColor
     * are worked out in the background and reach onPostExecute through these fields rather than
     * through the result array.
     */
    private class RefreshTask extends AsyncTask<OrdersDateRange, Void, Object[]> {
        String title;
        int titleColor;

        /**
         * dateRanges is not read. A result slot stays null when its tab is disabled, and applyData
         * checks the same preference before it reads that slot.
         */
        protected Object[] loadData(OrdersDateRange... dateRanges) {
            Object[] result = new Object[2];// result[0] = List<DetailedTripTask>, result[1] = List<Message>
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders()) {
                TaskManager tm = TaskManager.getInstance();
                // The refresh runs before getCurrentTask, so the task taken here reflects the
                // reloaded state.
                tm.refresh();
                // Holds at most one task. It is empty when there is no current task, and applyData
                // turns that into the empty-state view.
                List<DetailedTripTask> activeTrips = new ArrayList<>();
                DetailedTripTask task = tm.getCurrentTask();
                if (task != null) {
                    activeTrips.add(task);
                }
                result[0] = activeTrips;
            }
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages()) {
                MessageStore ms = MessageStore.getInstance();
                ms.reload();
                result[1] = ms.getMessages();
            }
            // Read at load time so the label matches the state the data was loaded under. For
            // example, connected true gives the text "true" in green, and false gives "false" in
            // red.
            boolean connected = ApplicationContextHandler.getInstance().isCommConnected();
            title = "" + connected;
            titleColor = connected ? Color.GREEN : Color.RED;
            return result;
        }

        /**
         * Replaces the field references instead of changing the old lists, then notifies the
         * adapters. Their getters read the fields, so they pick up the new lists.
         */
        protected void applyData(Object[] result) {
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders()) {
                activeTrips = (List<DetailedTripTask>) result[0];
                progressAdapter.notifyDataSetChanged();
                // With an empty list the map and navigate buttons are hidden and the empty text is
                // shown. The buttons' click handlers also check isEmpty before reading index 0.
                if (activeTrips.isEmpty()) {
                    showMapButton.setVisibility(View.INVISIBLE);
                    navigateButton.setVisibility(View.INVISIBLE);
                    emptyProgressText.setVisibility(View.VISIBLE);
                } else {
                    showMapButton.setVisibility(View.VISIBLE);
                    navigateButton.setVisibility(View.VISIBLE);
                    emptyProgressText.setVisibility(View.GONE);
                }
            }
            if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages()) {
                messages = (List<Message>) result[1];

                messagesAdapter.notifyDataSetChanged();
                // Only the container's visibility depends on the count here. The adapter itself
                // never shows more than one row.
                if (messages.size() > 0) {
                    messagesContainer.setVisibility(View.VISIBLE);
                } else {
                    messagesContainer.setVisibility(View.GONE);
                }
            }
            // Overwrites whatever the connection or data receivers wrote to the label since the
            // last load.
            connectionValue.setText(title);
            connectionValue.setTextColor(titleColor);
        }

        @Override
        protected Object[] doInBackground(OrdersDateRange... dateRanges) {
            return loadData(dateRanges);
        }

        @Override
        protected void onPostExecute(Object[] result) {
            applyData(result);
        }

        /**
         * Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute. Because
         * this method is empty, a cancelled load leaves the previous data on screen.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set in onAttach and cleared in onDetach. It is used when an item in the messages list is
     * clicked.
     */
    private FragmentListener listener;
    /**
     * The most recently started load. refresh and cancelRefresh cancel it before a new one starts
     * or the fragment stops.
     */
    private RefreshTask refreshTask;

    private LinearLayout messagesContainer;
    /**
     * Starts as empty lists so both adapters can report a count before the first refresh finishes.
     */
    private List<DetailedTripTask> activeTrips = new ArrayList<>();
    private List<Message> messages = new ArrayList<>();

    private ImageButton navigateButton;
    private ImageButton showMapButton;
    private ListView progressList;
    private ListView messagesList;
    private TripAdapter progressAdapter;
    private MessagesAdapter messagesAdapter;
    private TextView emptyProgressText;
    /**
     * Created only when the messages tab is enabled. onStart and onStop register and unregister it
     * under the same check, so a null value is never passed.
     */
    private BroadcastReceiver msgsReloadReceiver;
    private BroadcastReceiver tripChangeReceiver;


    private TextView connectionValue;
    private Button rpcButton;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver dataReceiver;

    /**
     * Set when the service connects. onServiceDisconnected clears only bound, so this reference
     * stays non-null afterwards.
     */
    private CommService commService;
    /**
     * Set by the connection callbacks. It tells whether a connection is currently established.
     */
    public boolean bound = false;
    /**
     * Set when bindService succeeds in onStart. It gates unbindService in onStop.
     */
    private boolean bindRequested = false;

    public HomeFragment() {
        // Required empty public constructor
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The cast assumes the binder comes from CommService running in the same process.
            CommService.LocalBinder binder = (CommService.LocalBinder) service;
            commService = binder.getService();
            bound = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When messages are disabled this receiver stays null.
        if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages())
            msgsReloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };

        dataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                byte[] data = intent.getByteArrayExtra("Data");
                connectionValue.setText("" + data.length);
                connectionValue.setTextColor(Color.RED);
            }
        };

        // A missing Connected extra defaults to false, so the label then shows "false" in red.
        connectionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                boolean data = intent.getBooleanExtra("Connected", false);
                connectionValue.setText("" + data);
                if (data)
                    connectionValue.setTextColor(Color.GREEN);
                else
                    connectionValue.setTextColor(Color.RED);
            }
        };

        // This assignment comes last, so this instance is the one registered in onStart. It
        // returns early when the intent has no Data extra.
        dataReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                byte[] data = intent.getByteArrayExtra("Data");
                if (data == null)
                    return;
                // Shows the payload size. For example, a 12-byte payload sets the label to "12" in
                // red.
                connectionValue.setText("" + data.length);
                connectionValue.setTextColor(Color.RED);
            }
        };


        tripChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to -1 when it is absent, so only levels of 0 or higher
                // trigger a refresh.
                int changeLevel = intent.getIntExtra("action.getActiveTrip.changeLevel", -1);
                Log.d(TAG, "GOT trip change broadcast on HOME fragment! level=" + changeLevel);
                if (changeLevel >= 0) // -1 means no change level was sent
                    refresh();
            }
        };

    }

    /**
     * Reads the fragment's activeTrips field on every call, so the list swapped in by applyData is
     * picked up after notifyDataSetChanged. ordersTemplate decides which stop and order
     * attributes are shown.
     */
    private class TripAdapter extends BaseAdapter {

        private SyncSnapshot ordersTemplate;

        public TripAdapter(SyncSnapshot ordersTemplate) {
            this.ordersTemplate = ordersTemplate;
        }

        private List<DetailedTripTask> getTrips() {
            return activeTrips;
        }

        @Override
        public int getCount() {
            return getTrips().size();
        }

        @Override
        public Object getItem(int position) {
            return getTrips().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is derived from hashCode, so two different tasks can share an id.
            return getTrips().get(position).hashCode();
        }

        /**
         * Inflates a new row on every call and does not reuse convertView. RouteStop tasks get
         * order, stop and parameter details; any other task gets only its address and status
         * colour.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DetailedTripTask trip = (DetailedTripTask) getItem(position);
            RouteStop rs = null;
            // rs stays null for tasks that are not RouteStops, and those tasks take the final else
            // branch below.
            if (trip instanceof RouteStop) rs = (RouteStop) trip;

            // When the fragment is detached there is no context to inflate with, so the row is
            // null.
            if (getActivity() == null) {
                Log.e(TAG, "activity is null for infalting...");
                return null;
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View f = inflater.inflate(R.layout.orders_order_item, parent, false);

            TextView orderItemNumber = (TextView) f.findViewById(R.id.order_item_number);
            if (rs != null)
                orderItemNumber.setText(rs.getOrder().getNumber());

            TextView orderItemTaskNumber = (TextView) f.findViewById(R.id.order_item_status);
            // For example, stop 2 of 3 shows the taskNo label followed by " 2/3". Orders with a
            // single stop hide this view.
            if (rs != null && rs.hasMultipleStops()) {
                orderItemTaskNumber.setText(getString(R.string.orders_taskNo) + " " + rs.getStopNumber() + "/" + rs.getStopCount());
            } else {
                orderItemTaskNumber.setVisibility(View.GONE);
            }

            if (rs != null) {
                DeliveryStop stop = rs.getStop();

                TextView actionTV = (TextView) f.findViewById(R.id.order_item_action);
                // With no stop the label string is empty, so the action view is hidden.
                String resStr = stop != null ? OrderPointPanel.actionLabels(stop.getTags(), getActivity()) : "";
                if (!resStr.isEmpty()) {
                    actionTV.setText(Html.fromHtml(resStr));
                } else {
                    actionTV.setVisibility(View.GONE);
                }

                // Stop parameters come first, then order parameters. They are joined into one text
                // with one line per attribute.
                List<Attribute> showableOrderParams = new ArrayList<>();
                if (stop != null) {
                    TextView orderItemClient = (TextView) f.findViewById(R.id.order_item_client);
                    orderItemClient.setText(trip.getFullAddress());
                    showableOrderParams.addAll(ordersTemplate.getShowableStopParams(stop));
                }
                showableOrderParams.addAll(ordersTemplate.getShowableOrderParams(rs.getOrder()));

                if (!showableOrderParams.isEmpty()) {
                    TextView orderItemTV = (TextView) f.findViewById(R.id.order_item_comment);
                    StringBuilder paramsBuffer = new StringBuilder();
                    for (Attribute stopAttribute : showableOrderParams) {
                        // A newline goes before every attribute after text has started, even if
                        // that attribute adds nothing. For example, data "A", null, "C" gives
                        // "A\n\nC", while a leading empty attribute adds no newline.
                        if (paramsBuffer.length() > 0) {
                            paramsBuffer.append("\n");
                        }
                        if (stopAttribute.getData() != null && !stopAttribute.getData().toString().isEmpty()) {
                            paramsBuffer.append(stopAttribute.getData().toString());
                        }
                    }
                    orderItemTV.setText(paramsBuffer.toString());
                }

                LinearLayout orderItemStatusColor = (LinearLayout) f.findViewById(R.id.order_item_status_in_color);
                // Without a stop, the status strip keeps the background from the layout.
                if (stop != null)
                    orderItemStatusColor.setBackgroundColor(getResources().getColor(OrderItemViews.getNoLogistStatusColor(stop.getStatus(), stop.hasProblem())));
            } else {
                // resStr is always empty in this branch, so the action view is always hidden for
                // tasks that are not RouteStops.
                TextView actionTV = (TextView) f.findViewById(R.id.order_item_action);
                String resStr = "";
                if (!resStr.isEmpty()) {
                    actionTV.setText(Html.fromHtml(resStr));
                } else {
                    actionTV.setVisibility(View.GONE);
                }
                TextView orderItemClient = (TextView) f.findViewById(R.id.order_item_client);
                orderItemClient.setText(trip.getFullAddress());
                LinearLayout orderItemStatusColor = (LinearLayout) f.findViewById(R.id.order_item_status_in_color);
                // The status colour comes from the task's status, with the problem flag fixed at
                // false.
                orderItemStatusColor.setBackgroundColor(getResources().getColor(OrderItemViews.getTaskStatusColor(trip.getStatus(), false)));
            }
            return f;
        }

    }

    /**
     * Shows at most one row, the last message in the list. The row also updates the section title
     * with the total number of messages.
     */
    private class MessagesAdapter extends BaseAdapter {

        public MessagesAdapter() {
        }

        private List<Message> getMessages() {
            return messages;
        }

        @Override
        public int getCount() {
            // For example, 5 messages give a count of 1, and an empty list gives 0. With 0 rows
            // the list never asks for an item, so the getters below are not reached on an empty
            // list.
            return getMessages().size() > 0 ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            // The position argument is replaced. With 5 messages the index is always 4, the last
            // element.
            position = getMessages().size() > 0 ? getMessages().size() - 1 : 0;
            return getMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            position = getMessages().size() > 0 ? getMessages().size() - 1 : 0;
            return getMessages().get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message message = (Message) getItem(position);

            // The row is built in code rather than inflated, and convertView is not reused.
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);

            // As a side effect of drawing the row, sets the title view on the activity to include
            // the total count. For example, 5 messages give the home_new_messages string followed
            // by "(5)".
            TextView text = (TextView) getActivity().findViewById(R.id.home_new_messages_title);
            text.setText(getString(R.string.home_new_messages) + "(" + getMessages().size() + ")");

            text = new TextView(getActivity());
            text.setText(message.getText());
            layout.addView(text);

            return layout;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.home_main_fragment, container, false);

        // The broadcast receivers and applyData write to this view. They are registered in
        // onStart, after this lookup, so it is already set when they run.
        connectionValue = (TextView) v.findViewById(R.id.home_connection_value);

        rpcButton = (Button) v.findViewById(R.id.rpc);
        rpcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commService is null until the first service connection, so a click before that
                // does nothing.
                if (commService != null)
                    commService.flushPending();
            }
        });

        if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders()) {
            progressList = (ListView) v.findViewById(R.id.home_progress_now_list);
            // The orders template is taken once, when the view is created, and the adapter keeps
            // it.
            progressAdapter = new TripAdapter(ApplicationContextHandler.getInstance().getOrdersTemplate());
            progressList.setAdapter(progressAdapter);
            progressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                    final DetailedTripTask task = (DetailedTripTask) progressAdapter.getItem(position);
                    // Only tasks of type PLANNED_WITH_ORDER open the detail screen; a click on any
                    // other task does nothing.
                    if (task.getType() == TaskType.PLANNED_WITH_ORDER) {
                        Intent i = new Intent(getActivity().getApplicationContext(), OrderInDetailActivity.class);
                        i.putExtra("order_in_detail_task_id", task.getId());
                        i.putExtra("order_in_detail_mode", OrderPointPanel.ViewMode.COMPACT_EDIT.toString());
                        i.putExtra("order_in_detail_action", OrderInDetailActivity.OrderAction.VISIT.toString());
                        // onActivityResult matches request code 3001 and refreshes the screen when
                        // the result is RESULT_OK.
                        startActivityForResult(i, 3001);
                    }
                }
            });
            progressList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Offers the problem or not-problem action depending on isSyncable.
                    // filterAllowed then narrows the list to what the context menu allows; an
                    // empty result returns false, so the long click is not consumed.
                    final DetailedTripTask selectedTrip = (DetailedTripTask) progressAdapter.getItem(position);
                    // show context menu
                    TaskContextMenu.TaskContextMenuItem[] availableTaskStatuses = ApplicationContextHandler.getInstance().getContextMenu().filterAllowed(
                            new TaskContextMenu.TaskContextMenuItem[]{
                                    TaskContextMenu.TaskContextMenuItem.MARK_AS_VISITED_QUICK,
                                    TaskContextMenu.TaskContextMenuItem.MARK_AS_PENDING,
                                    (selectedTrip.isSyncable() ? TaskContextMenu.TaskContextMenuItem.MARK_AS_NOT_PROBLEM : TaskContextMenu.TaskContextMenuItem.MARK_AS_PROBLEM),
                                    TaskContextMenu.TaskContextMenuItem.MARK_AS_REJECTED
                            });
                    if (availableTaskStatuses.length == 0) {
                        return false;
                    } else {
                        OrderStatusChangeDialog dialog = new OrderStatusChangeDialog();
                        dialog.setListener(new OrderStatusChangeDialog.StatusChoiceListener() {
                            @Override
                            public void onStatusChosen(TaskContextMenu.TaskContextMenuItem item) {
                                // The status is applied first, so the refresh that follows loads
                                // the changed task.
                                applyStatus(item, selectedTrip.getId());
                                refresh();
                            }
                        });
                        Bundle callerBundle = new Bundle();
                        callerBundle.putLong("taskId", selectedTrip.getId());
                        // The dialog receives the task id and the choices as names produced by the
                        // same context menu that filtered them.
                        callerBundle.putStringArray("choices", ApplicationContextHandler.getInstance().getContextMenu().toNames(availableTaskStatuses));
                        dialog.setArguments(callerBundle);

                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(dialog, "sh1");
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, where a plain commit would throw.
                        ft.commitAllowingStateLoss();
                    }
                    return true;
                }
            });
            emptyProgressText = (TextView) v.findViewById(R.id.home_in_progress_now_list_no_orders);

            showMapButton = (ImageButton) v.findViewById(R.id.home_order_show_map);
            showMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activeTrips.isEmpty()) {
                        DetailedTripTask trip = activeTrips.get(0);
                        // Index 0 is used as latitude and index 1 as longitude in both URIs built
                        // below.
                        Double[] coordinates = trip.getCoordinates(false);
                        // Locale.ENGLISH forces a dot as the decimal separator. For example, 54.5
                        // becomes "54.500000" whatever the device locale.
                        String centerLat = String.format(Locale.ENGLISH, "%f", coordinates[0]);
                        String centerLon = String.format(Locale.ENGLISH, "%f", coordinates[1]);
                        String targetName = trip.getFullAddress();
                        // The coordinates appear twice, once as the map centre and once as a query
                        // labelled with the address. For example:
                        // geo:54.500000,25.300000?q=54.500000,25.300000(address).
                        final Uri uri = Uri.parse("geo:" + centerLat + "," + centerLon + "?q=" + centerLat + "," + centerLon + "(" + targetName + ")");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        startActivity(intent);
                    }
                }
            });

            navigateButton = (ImageButton) v.findViewById(R.id.home_order_navigate);
            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activeTrips.isEmpty()) {
                        DetailedTripTask trip = activeTrips.get(0);
                        Double[] coordinates = trip.getCoordinates(false);

                        // Locale.US keeps the decimal point as a dot, so the google.navigation
                        // query stays a valid pair of numbers.
                        final Uri uri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f, %f", coordinates[0], coordinates[1]));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        } else {
            // With orders disabled the whole section is hidden, and the list, adapter and buttons
            // stay null. applyData skips them under the same preference check.
            LinearLayout progressContainer = (LinearLayout) v.findViewById(R.id.home_order_inprogress_wrp);
            progressContainer.setVisibility(View.GONE);
        }

        // Looked up whether or not messages are enabled, so it can be hidden in the else branch.
        messagesContainer = (LinearLayout) v.findViewById(R.id.home_new_messages);
        if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages()) {
            messagesList = (ListView) v.findViewById(R.id.home_new_messages_list);
            messagesAdapter = new MessagesAdapter();
            messagesList.setAdapter(messagesAdapter);
            messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Relies on listener having been set in onAttach, which runs before the view
                    // exists.
                    listener.showTab(MenuItemList.MenuItem2.MESSAGES);
                }
            });
        } else {
            messagesContainer.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each registration here is paired with a removal in onStop under the same condition.
        // dataReceiver is registered with the activity, and the others with LocalBroadcastManager.
        if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages())
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(msgsReloadReceiver, new IntentFilter("MSGS_RELOAD_BROADCAST"));

        if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders())
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tripChangeReceiver, new IntentFilter("active.trip.data.changed"));

        getActivity().registerReceiver(dataReceiver, new IntentFilter("MSGS_RPC_BROADCAST"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver, new IntentFilter("CONNSTATUS_BROADCAST"));

        Intent intent = new Intent(getActivity(), CommService.class);
        // The bindService result is kept, so onStop unbinds only a binding that actually
        // succeeded.
        bindRequested = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        getActivity().registerReceiver(dataReceiver, new IntentFilter("MSGS_RPC_BROADCAST"));

        // Every start loads fresh data, since data is not refreshed while the fragment is stopped.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ApplicationContextHandler.getInstance().getTabsPreference().hasMessages())
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(msgsReloadReceiver);
        if (ApplicationContextHandler.getInstance().getTabsPreference().hasOrders())
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tripChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
        getActivity().unregisterReceiver(dataReceiver);
        // Unbind from the service
        if (bindRequested) {
            // bound is cleared here because unbinding does not call onServiceDisconnected.
            getActivity().unbindService(serviceConnection);
            bindRequested = false;
            bound = false;
        }
        // Cancels a pending load so its results are not applied to a stopped fragment.
        cancelRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRefresh();
    }

    public void cancelRefresh() {
        // cancel(true) allows the running background work to be interrupted. Because onCancelled
        // is empty, nothing is shown afterwards.
        if (refreshTask != null)
            refreshTask.cancel(true);
    }

    /**
     * Called from the receivers, the status dialog and onActivityResult. It always cancels the
     * previous load before starting a new one with no date ranges, so only the latest load is
     * applied.
     */
    public synchronized void refresh() {
        cancelRefresh();
        refreshTask = new RefreshTask();
        refreshTask.execute();
    }

    /**
     * Applies a quick status the way OrdersFragment.executeAction applies it, then pushes the trip.
     */
    private void applyStatus(TaskContextMenu.TaskContextMenuItem item, long taskId) {
        // Items not listed here return without sending the push broadcast.
        switch (item) {
            case MARK_AS_VISITED_QUICK:
                TaskManager.getInstance().completeAndAdvance(taskId);
                break;
            case MARK_AS_PENDING:
                TaskManager.getInstance().markPending(taskId);
                break;
            case MARK_AS_PROBLEM:
                TaskManager.getInstance().suspendTask(taskId);
                break;
            case MARK_AS_NOT_PROBLEM:
                TaskManager.getInstance().resumeTask(taskId);
                break;
            case MARK_AS_REJECTED:
                TaskManager.getInstance().completeQuietly(taskId);
                break;
            default:
                return;
        }
        // The push broadcast is sent through the application-level LocalBroadcastManager, so it
        // does not depend on this fragment's activity.
        Intent refreshIntent = new Intent("data.transport.push.updates.trip");
        LocalBroadcastManager.getInstance(ApplicationContextHandler.getInstance()).sendBroadcast(refreshIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the detail screen started with request code 3001 triggers
        // a refresh.
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentListener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            listener = (FragmentListener) activity;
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

    public interface FragmentListener {
        void showTab(MenuItemList.MenuItem2 tab);
    }

}
