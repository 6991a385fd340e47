/*
 * Shows one TextControl field as a text entry page. onCreateView looks the field up through the
 * host PageProvider by the key from newInstance, shows the summary title above the input and the
 * description as its hint, and fills in the stored text. onViewCreated then attaches a watcher
 * that stores every edit under the field's storage key and calls notifyListener. setMenuVisibility
 * hides the soft keyboard when the pager moves away from the page.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.TextControl;

public class TextPageFragment extends Fragment {

    public static TextPageFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);

        TextPageFragment fragment = new TextPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private PageProvider callbacks;
    private String key;
    private TextControl step;
    private TextView textView;


    public TextPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        key = getArguments().getString("key");
        // callbacks is only set between onAttach and onDetach, so this lookup needs the fragment
        // to be attached; the cast throws if the field under this key is not a TextControl.
        step = (TextControl) callbacks.findPage(key);

        View rootView = inflater.inflate(
                R.layout.fragment_page_single_text_field, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(step.getKey());

        ((TextView) rootView.findViewById(R.id.wizard_text_field_desc)).setText(step.getSummaryTitle());
        textView = (TextView) rootView.findViewById(R.id.wizard_text_field);
        textView.setHint(step.getDescription());
        // Set before the watcher exists, so restoring the stored text neither stores it again nor
        // calls notifyListener.
        textView.setText(step.getValues().getString(step.getStorageKey()));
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

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, including each typed character, so listeners are notified
                // per keystroke; a null Editable stores null.
                TextPageFragment.this.step.getValues().putString(TextPageFragment.this.step.getStorageKey(),
                        editable != null ? editable.toString() : null);
                TextPageFragment.this.step.notifyListener();
            }
        });
    }

    /**
     * A pager calls this when the page gains or loses the current position, possibly before
     * onCreateView. The null checks on textView and getView() keep getView() and getActivity()
     * from being used then.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Hide the soft keyboard when the page is no longer shown
        if (textView != null && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Becoming visible does nothing; only losing visibility closes the keyboard, using the
            // window token of this page's view.
            if (!menuVisible) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}
