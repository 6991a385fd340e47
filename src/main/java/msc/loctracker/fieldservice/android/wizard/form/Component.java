package msc.loctracker.fieldservice.android.wizard.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A named part of a page that groups fields by their tags. The page lays out the fields of one
 * component together, and the whole part is shown or hidden at once. Fields of a component that
 * is not visible are neither validated nor listed in the review.
 */
public class Component {

    private String key;
    private String description;
    private String title;
    private Set<String> tags;
    private List<FormField> fields = new ArrayList<>();
    /**
     * Hidden marks a component that no field set controls. It is never visible.
     */
    private boolean hidden;
    private boolean visible = true;

    public Component(String key, String description, String title, Set<String> tags) {
        this.key = key;
        this.description = description;
        this.title = title;
        this.tags = tags;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Tags of the fields that belong to this component.
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * Adds the field to this component and links the field back to it.
     */
    public void attach(FormField field) {
        fields.add(field);
        field.setComponent(this);
    }

    public List<FormField> getFields() {
        return fields;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden) visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Only the fields of a shown component go to the review summary.
     */
    public boolean isInSummary() {
        return visible;
    }
}
