/*
 * Drop-down field that stores the chosen option code under "_<index>" and free text for an "OTHER"
 * choice under "_<index>_t". Options are {code, label} pairs. The summary shows the label of the
 * stored code, with the free text appended when the code is "OTHER". A Spinner widget reference
 * and an id for the other-text input are kept for callers.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.wizard.ui.TextPageFragment;

public class SpinnerField extends FormField {

    public Spinner spinner;
    /**
     * Each entry is expected as {code, label}; the label lookup ignores entries with fewer than
     * two elements.
     */
    protected List<String[]> options = new ArrayList<>();
    protected int index;
    protected int otherTextId;

    public SpinnerField(FieldListener listener, String key) {
        super(listener, key);
    }

    public List<String[]> getOptions() {
        return options;
    }

    @Override
    public Fragment createFragment() {
        return TextPageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        String selectedItem = findOptionLabel(values.getString(getStorageKey()));
        // For example, stored code "OTHER" with label "Other" and text "gate" gives "Other: gate";
        // a code with no matching option gives a null value.
        String value = (TextUtils.equals(values.getString(getStorageKey()), "OTHER") ?
                selectedItem + ": " + getOtherText() : selectedItem);
        items.add(new SummaryItem(getSummaryTitle(), value, getQualifiedKey(), -1,
                SummaryItem.ItemType.TEXT_ITEM, this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    private String findOptionLabel(String key) {
        // The first entry whose code matches wins; a null key matches an entry whose code is null.
        for (String[] option : getOptions())
            if (option.length > 1 && TextUtils.equals(option[0], key))
                return option[1];
        return null;
    }

    public String getOtherText() {
        return values.getString(getStorageKey() + "_t");
    }

    @Override
    public String getValue() {
        // Returns the option code, not its label.
        return values.getString(getStorageKey());
    }

    @Override
    public boolean isAnswered() {
        return !TextUtils.isEmpty(values.getString(getStorageKey()));
    }

    public SpinnerField withDescription(String description) {
        this.description = description;
        return this;
    }

    public SpinnerField setSummaryTitle(String summaryTitle) {
        this.summaryTitle = summaryTitle;
        return this;
    }

    public SpinnerField setValue(String selectedItem, String other) {
        // A null argument leaves the existing entry as it is, so the choice and the free text can
        // be set separately.
        if (selectedItem != null) this.values.putString(getStorageKey(), selectedItem);
        if (other != null) this.values.putString(getStorageKey() + "_t", other);
        return this;
    }

    @Override
    public void clear() {
        // Overwrites the keys with null instead of removing them, which still makes isAnswered
        // false.
        values.putString(getStorageKey(), null);
        values.putString(getStorageKey() + "_t", null);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSummaryTitle() {
        return summaryTitle;
    }

    public int getIndex() {
        return index;
    }

    public SpinnerField setIndex(int index) {
        this.index = index;
        return this;
    }

    public SpinnerField setOtherTextId(int otherTextId) {
        this.otherTextId = otherTextId;
        return this;
    }

    public SpinnerField setOptions(List<String[]> options) {
        // The list is stored by reference and replaces the empty default list.
        this.options = options;
        return this;
    }

    public int getOtherTextId() {
        return otherTextId;
    }

    public String getStorageKey() {
        return "_" + getIndex();
    }
}
