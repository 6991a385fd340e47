/*
 * Form field holding one yes/no answer in its values bundle under an index-based key. Setters
 * return the field so they can be chained. The summary turns the stored flag into a localized
 * true/false string resource and wraps it in a one-item section keyed by the qualified key.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.SystemUtils;
import msc.loctracker.fieldservice.android.wizard.ui.BooleanPageFragment;

public class BooleanField extends FormField {

    /**
     * Position used to build the storage key, so fields that share one page bundle keep separate
     * entries.
     */
    protected int index;

    public BooleanField(FieldListener listener, String key) {
        super(listener, key);
    }

    @Override
    public Fragment createFragment() {
        return BooleanPageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        // Bundle.getBoolean reads a missing key as false, so an unanswered field shows the false
        // label.
        items.add(new SummaryItem(getSummaryTitle(), SystemUtils.getStringResource(
                values.getBoolean(getStorageKey()) ?
                        R.string.review_boolean_true : R.string.review_boolean_false), getQualifiedKey(), this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    @Override
    public String getValue() {
        Boolean b = this.values.getBoolean(getStorageKey());
        return b != null ? b.toString() : null;
    }

    public BooleanField setValue(Boolean value) {
        // A null argument leaves any stored answer untouched rather than clearing it; clear is the
        // way to drop it.
        if (value != null) this.values.putBoolean(getStorageKey(), value);
        return this;
    }

    public BooleanField setSummaryTitle(String text) {
        this.summaryTitle = text;
        return this;
    }

    @Override
    public String getSummaryTitle() {
        return summaryTitle;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public int getIndex() {
        return index;
    }

    public BooleanField setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getStorageKey() {
        // For example, index 3 gives the key "_3".
        return "_" + getIndex();
    }

    @Override
    public void clear() {
        // Removes the key, so later summaries fall back to the false label.
        this.values.remove(getStorageKey());
    }
}
