package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.wizard.ui.FieldValidator;
import msc.loctracker.fieldservice.android.wizard.ui.TextPageFragment;

/**
 * Text, number or date field. The text is kept as typed under "_" plus the index, which is also
 * the view id of its edit text; the validator, when there is one, converts it for the form.
 */
public class TextControl extends FormField {

    protected int index;

    /**
     * validator may be null for plain text.
     */
    public TextControl(FieldListener listener, String key, FieldValidator validator) {
        super(listener, key);
        this.validator = validator;
    }

    @Override
    public Fragment createFragment() {
        return TextPageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        items.add(new SummaryItem(getSummaryTitle(), getValue(), getQualifiedKey(), -1,
                SummaryItem.ItemType.TEXT_ITEM, this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    @Override
    public String getValue() {
        return values.getString(getStorageKey());
    }

    @Override
    public boolean isAnswered() {
        // A null or empty text counts as unanswered.
        return !TextUtils.isEmpty(values.getString(getStorageKey()));
    }

    @Override
    public void clear() {
        values.putString(getStorageKey(), null);
    }

    /**
     * The label is the summary title shown above the edit text.
     */
    public TextControl setLabel(String label) {
        this.summaryTitle = label;
        return this;
    }

    /**
     * The help text is the description, shown as the edit text's hint.
     */
    public TextControl setHelpText(String helpText) {
        this.description = helpText;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public TextControl setIndex(int index) {
        this.index = index;
        return this;
    }

    /**
     * A null value leaves the stored text as it is.
     */
    public TextControl setValue(String value) {
        if (value != null) this.values.putString(getStorageKey(), value);
        return this;
    }

    public String getStorageKey() {
        return "_" + index;
    }
}
