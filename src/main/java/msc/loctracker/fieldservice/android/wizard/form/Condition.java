package msc.loctracker.fieldservice.android.wizard.form;

import java.util.ArrayList;
import java.util.List;

/**
 * The header images of a page group, in the order of the group's header image tags.
 */
public class Condition {

    private List<Answer> items;
    /**
     * Header images run in one row under the page title.
     */
    private boolean horizontal = true;

    /**
     * A null list is kept as an empty one.
     */
    public Condition(List<Answer> items) {
        this.items = items != null ? items : new ArrayList<Answer>();
    }

    public List<Answer> getItems() {
        return items;
    }

    public boolean isHorizontal() {
        return horizontal;
    }
}
