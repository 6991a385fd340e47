package msc.loctracker.fieldservice.android.wizard.form;

import java.util.List;

/**
 * A titled list of summary items. PageGroup passes its header images, while single fields pass null.
 */
public class SummarySection {

    private List<SummaryItem> items;
    private String title, key;
    private Condition headerImages;

    /**
     * The items list is kept by reference.
     */
    public SummarySection(List<SummaryItem> items, String title, String key, Condition headerImages) {
        this.items = items;
        this.title = title;
        this.key = key;
        this.headerImages = headerImages;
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

    public Condition getHeaderImages() {
        return headerImages;
    }
}
