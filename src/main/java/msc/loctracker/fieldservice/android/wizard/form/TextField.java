/*
 * Single text answer stored under "_<index>", plus an option list used by list-based entry pages.
 * It is built with no listener and no key, so the summary label it takes from getKey is null
 * unless the key is set by a subclass or caller.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.wizard.ui.ListPageFragment;

public class TextField extends FormField {

    protected ArrayList<String> options;
    protected int index;

    @Override
    public Fragment createFragment() {
        return ListPageFragment.newInstance(getQualifiedKey());
    }

    public String getOption(int index) {
        // The options are not initialized in this class, so they must be assigned before these
        // accessors are used.
        return options.get(index);
    }

    public int getOptionCount() {
        return options.size();
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        // Uses the key, not the summary title, as the row label.
        items.add(new SummaryItem(getKey(), values.getString(getStorageKey()), getQualifiedKey(), this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    @Override
    public String getValue() {
        return values.getString(getStorageKey());
    }

    @Override
    public boolean isAnswered() {
        return !TextUtils.isEmpty(values.getString(getStorageKey()));
    }

    public String getStorageKey() {
        return "_" + index;
    }

    @Override
    public void clear() {
        // Writes null instead of removing the key, which leaves isAnswered false.
        values.putString(getStorageKey(), null);
    }

    protected TextField() {
        super(null, null);
    }
}
