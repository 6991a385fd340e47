/*
 * Groups form fields and components under a rule, with a threshold of answered fields the set
 * needs in order to count as satisfied. PageGroup uses isSatisfied to decide whether a page is
 * answered, and reports the rule's tag when a set falls short. PageGroup.hasBlocking looks for a
 * mode of 1. Components can be split into visible and hidden lists by their current visibility
 * flag, or looked up by key.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.json.AttributesUiController;
import msc.loctracker.json.LocalizedText;

public class FieldSet {

    private int mode;
    private List<FormField> fields;
    private List<Component> components;
    private int threshold;
    private String title;
    private AttributesUiController rule;
    private LocalizedText summaryInfo;
    private String name;

    public FieldSet(int mode, List<FormField> fields, List<Component> components, int threshold, String title, AttributesUiController rule, LocalizedText summaryInfo, String name) {
        this.mode = mode;
        this.fields = fields;
        this.components = components;
        this.threshold = threshold;
        this.title = title;
        this.rule = rule;
        this.summaryInfo = summaryInfo;
        this.name = name;
        // Null lists are replaced with empty ones, so the count, filter and lookup methods can
        // iterate without null checks.
        if (this.components == null) this.components = new ArrayList<>();
        if (this.fields == null) this.fields = new ArrayList<>();
    }

    public boolean isSatisfied() {
        // A threshold of zero or less needs no answers; for example, threshold 2 with one answered
        // field is unsatisfied, and with two it is satisfied.
        if (threshold > 0) return countAnswered() >= threshold;
        else return true;
    }

    public int countAnswered() {
        int count = 0;
        for (FormField field : fields) {
            // A field that does not override isAnswered counts as answered through the FormField
            // default.
            if (field.isAnswered()) count++;
        }
        return count;
    }

    public int countFields() {
        return fields.size();
    }

    public int countComponents() {
        return components.size();
    }

    public int getMode() {
        return mode;
    }

    public List<FormField> getFields() {
        return fields;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getTitle() {
        return title;
    }

    public List<Component> getComponents() {
        return components;
    }

    public List<Component> getHiddenComponents() {
        // A new list is built on each call, so editing it does not change the set's own
        // components.
        List<Component> hiddenComponents = new ArrayList<>();
        for (Component component : components) {
            if (!component.isVisible()) hiddenComponents.add(component);
        }
        return hiddenComponents;
    }

    public List<Component> getVisibleComponents() {
        List<Component> visibleComponents = new ArrayList<>();
        for (Component component : components) {
            if (component.isVisible()) visibleComponents.add(component);
        }
        return visibleComponents;
    }

    public Component findComponent(String key) {
        for (Component component : components) {
            // TextUtils.equals treats two nulls as equal, so a null key matches a component whose
            // key is null.
            if (TextUtils.equals(component.getKey(), key)) return component;
        }
        return null;
    }

    public AttributesUiController getRule() {
        return rule;
    }

    public LocalizedText getSummaryInfo() {
        return summaryInfo;
    }

    public String getName() {
        return name;
    }
}
