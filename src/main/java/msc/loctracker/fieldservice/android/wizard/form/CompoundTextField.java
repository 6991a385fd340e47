/*
 * Field with a primary text stored under "_<index>" and a secondary text under "_<index>_t" in the
 * values bundle. Only the primary text decides whether the field is answered, is returned by
 * getValue and appears in the summary. The secondary text is only stored and read back. Scan and
 * clear button ids are kept for callers through plain getters and chaining setters, and the page
 * fragment created for the field is the picture-taking page.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.wizard.ui.TakePicturePageFragment;

public class CompoundTextField extends FormField {

    protected int index;
    /**
     * Only stored and returned here; nothing in this class acts on them.
     */
    protected int scanButtonId, clearButtonId;

    public CompoundTextField(FieldListener listener, String key) {
        super(listener, key);
    }

    public String getPrimaryText() {
        return values.getString(getStorageKey());
    }

    public String getSecondaryText() {
        // Shares the primary key with a "_t" suffix; for example, index 2 stores "_2" and "_2_t".
        return values.getString(getStorageKey() + "_t");
    }

    @Override
    public Fragment createFragment() {
        return TakePicturePageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        // Passes level -1 with a TEXT_ITEM type, unlike the short SummaryItem constructors, which
        // use level 0.
        items.add(new SummaryItem(getSummaryTitle(), getPrimaryText(), getQualifiedKey(), -1,
                SummaryItem.ItemType.TEXT_ITEM, this));
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), null));
    }

    @Override
    public String getValue() {
        return values.getString(getStorageKey());
    }

    public CompoundTextField setText(String primary, String secondary) {
        // A null argument skips its put, so either text can be updated alone without wiping the
        // other.
        if (primary != null) this.values.putString(getStorageKey(), primary);
        if (secondary != null) this.values.putString(getStorageKey() + "_t", secondary);
        return this;
    }

    @Override
    public void clear() {
        // Keys are overwritten with null instead of removed; getString then returns null, so
        // isAnswered turns false.
        values.putString(getStorageKey(), null);
        values.putString(getStorageKey() + "_t", null);
    }

    @Override
    public boolean isAnswered() {
        // An empty string counts as unanswered, the same as a missing or null entry.
        return !TextUtils.isEmpty(values.getString(getStorageKey()));
    }

    public CompoundTextField withDescription(String description) {
        this.description = description;
        return this;
    }

    public CompoundTextField setSummaryTitle(String summaryTitle) {
        this.summaryTitle = summaryTitle;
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

    public String getStorageKey() {
        return "_" + index;
    }

    public int getIndex() {
        return index;
    }

    public CompoundTextField setIndex(int index) {
        this.index = index;
        return this;
    }

    public int getScanButtonId() {
        return scanButtonId;
    }

    public CompoundTextField setScanButtonId(int scanButtonId) {
        this.scanButtonId = scanButtonId;
        return this;
    }

    public int getClearButtonId() {
        return clearButtonId;
    }

    public CompoundTextField setClearButtonId(int clearButtonId) {
        this.clearButtonId = clearButtonId;
        return this;
    }
}
