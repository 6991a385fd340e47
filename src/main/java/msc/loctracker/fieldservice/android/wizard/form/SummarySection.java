package msc.loctracker.fieldservice.android.wizard.form;

import java.util.List;

/**
 * A titled list of summary items. PageGroup passes its condition, while single fields pass null.
 */
public class SummarySection {

    private List<SummaryItem> items;
    private String title, key;
    private Condition condition;

    /**
     * The items list is kept by reference.
     */
    public SummarySection(List<SummaryItem> items, String title, String key, Condition condition) {
        this.items = items;
        this.title = title;
        this.key = key;
        this.condition = condition;
    }

    public List<SummaryItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public Condition getCondition() {
        return condition;
    }
}
