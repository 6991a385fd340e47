/*
 * Shows a single-choice list page whose rows are the options of a TextField, looked up through the
 * host PageProvider by the key given to newInstance. onCreateView copies the options into items,
 * binds them with an ArrayAdapter and posts a task that checks the row matching the stored value.
 * onListItemClick writes the tapped row's text back under the field's storage key and calls
 * notifyListener.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.TextField;

public class ListPageFragment extends ListFragment {

    public static ListPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        ListPageFragment fragment = new ListPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PageProvider callbacks;
    private String key;
    private TextField step;
    private List<String> items;


    public ListPageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = getArguments().getString("key");
        step = (TextField) this.callbacks.findPage(key);
        // Rebuilt on every onCreateView; option i becomes row i, so list positions match option
        // indexes.
        items = new ArrayList<>();
        for (int i = 0; i < step.getOptionCount(); i++) {
            items.add(step.getOption(i));
        }

        View rootView = inflater.inflate(
                R.layout.fragment_page, container, false);
        TextView titleView = (TextView) rootView.findViewById(android.R.id.title);
        titleView.setText(step.getKey());

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        setListAdapter(new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, items));
        // Single-choice mode keeps at most one row checked, both for setItemChecked below and for
        // taps.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Pre-select currently selected item.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after onCreateView returns. The stored string is compared with
                // equals and the first equal option is checked; if the value is null or matches no
                // option, no row is checked. Example: options A, B, C with stored B checks row 1.
                String selection = ListPageFragment.this.step.getValues().getString(ListPageFragment.this.step.getStorageKey());
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).equals(selection)) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PageProvider)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        callbacks = (PageProvider) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Stores the row text, not the position, which is what the pre-selection above compares
        // against.
        step.getValues().putString(step.getStorageKey(), getListAdapter().getItem(position).toString());
        step.notifyListener();
    }
}
