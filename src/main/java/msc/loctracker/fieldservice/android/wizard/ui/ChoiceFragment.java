package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import msc.loctracker.fieldservice.android.R;

/**
 * Multi-select wizard page. The options come from the MultiSelectField that the host's
 * PageProvider returns for the "key" argument. The checked option texts are stored as a string
 * list under "_" in that field's values bundle.
 */
public class ChoiceFragment extends ListFragment {
    private msc.loctracker.fieldservice.android.wizard.form.FormField page;
    private String pageKey;
    private PageProvider callbacks;
    private List<String> choices;

    public static ChoiceFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        ChoiceFragment fragment = new ChoiceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        pageKey = args.getString("key");

        // Needs callbacks to have been set by onAttach. onDetach sets it back to null, so this fails
        // with a NullPointerException if it runs after detaching.
        page = callbacks.findPage(pageKey);

        // Throws ClassCastException if the key names any other kind of field.
        msc.loctracker.fieldservice.android.wizard.form.MultiSelectField selectPage = (msc.loctracker.fieldservice.android.wizard.form.MultiSelectField) page;
        choices = new ArrayList<>();

        for (int i = 0; i < selectPage.getOptionCount(); i++) {
            choices.add(selectPage.getOption(i));
        }

        View rootView = inflater.inflate(R.layout.fragment_page, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(page.getKey());

        final ListView listView = ((ListView) rootView.findViewById(android.R.id.list));

        setListAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice,
                android.R.id.text1,
                choices));

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Restoring the checks is posted to this thread's handler, so it runs after this method
        // has returned the view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                //Check if the page has a previously given value
                ArrayList<String> selectedItems = page.getValues().getStringArrayList("_");
                // A missing or empty stored list leaves every row unchecked.
                if (selectedItems == null || selectedItems.size() == 0) {
                    return;
                }

                //an auxiliary set of selected items for a search
                Set<String> itemsSet = new HashSet<>(selectedItems);

                //Find items in "choices" that are contained in the "itemsSet" at the same
                //time. If found - mark as checked
                for (int i = 0; i < choices.size(); i++)
                    if (itemsSet.contains(choices.get(i))) {
                        // Matching is by option text. A stored value that is no longer an option
                        // is dropped, and options with duplicate text are all checked.
                        listView.setItemChecked(i, true);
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

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The whole selection is rebuilt on each click, in position order. Positions that were
        // checked and then unchecked stay in the array with false, so the valueAt test is needed.
        SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
        ArrayList<String> selectedItems = new ArrayList<>();

        //Crate an array of selected entries
        for (int i = 0; i < checkedPositions.size(); i++) {
            if (checkedPositions.valueAt(i)) {
                selectedItems.add(getListAdapter().getItem(checkedPositions.keyAt(i)).toString());
            }
        }

        //Store them in the Page bundle
        page.getValues().putStringArrayList("_", selectedItems);

        // notifying the fragment that something is changed
        page.notifyListener();
    }
}
