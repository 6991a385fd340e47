/*
 * Shows one boolean form field as a checkbox page in the wizard. The host activity, which must
 * implement PageProvider, is captured in onAttach; onCreateView then uses it to look up the
 * BooleanField by the key passed through newInstance, and fills the title, description and
 * checkbox state from it. onViewCreated adds the listener afterwards, so each later toggle writes
 * the value under the field's storage key and calls notifyListener.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.BooleanField;

public class BooleanPageFragment extends Fragment {

    /**
     * Passes the key through the arguments bundle, which is kept when the fragment is re-created,
     * so onCreateView can find the same field again.
     */
    public static BooleanPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        BooleanPageFragment fragment = new BooleanPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PageProvider callbacks;
    private String key;
    private BooleanField step;
    private CheckBox checkBox;


    public BooleanPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = getArguments().getString("key");
        // Needs callbacks set by onAttach; the cast throws if the page stored under this key is
        // not a BooleanField.
        step = (BooleanField) callbacks.findPage(key);

        View rootView = inflater.inflate(
                R.layout.fragment_page_single_boolean, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(step.getKey());

        ((TextView) rootView.findViewById(R.id.wizard_text_field_desc)).setText(step.getDescription());
        checkBox = (CheckBox) rootView.findViewById(R.id.wizard_check_box);


        checkBox.setChecked(step.getValues().getBoolean(step.getStorageKey()));
        // The checkbox keeps its layout text unless the field has a summary title.
        if (step.getSummaryTitle() != null) {
            checkBox.setText(step.getSummaryTitle());
        }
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Added here, after onCreateView has called setChecked, so filling in the stored state
        // neither writes it back nor calls notifyListener.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                BooleanPageFragment.this.step.getValues().putBoolean(BooleanPageFragment.this.step.getStorageKey(), checked);
                BooleanPageFragment.this.step.notifyListener();
            }
        });
    }


}
