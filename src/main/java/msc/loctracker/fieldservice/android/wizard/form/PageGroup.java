/*
 * Field standing for a whole wizard page. It holds child fields, optional field sets and a keyed
 * map of components whose visibility decides which children count. Children share the page's
 * values bundle, so restoring the page restores all of them and then re-applies the saved list of
 * visible components. The required, answered, error and summary-line checks skip children whose
 * component is hidden, and field sets add their own threshold rules. A SummaryListener, if one is
 * set, hears refreshes, built summary lines and the first collected error.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import msc.loctracker.fieldservice.android.wizard.ui.WizardPageFragment;

public class PageGroup extends FormField {

    /**
     * Each child receives this page's bundle on restoreState, so child storage keys must not clash
     * within one page.
     */
    private List<FormField> children = new ArrayList<>();
    private List<FieldSet> fieldSets;
    private Condition headerImages;
    private Map<String, Component> components;
    private SummaryListener summaryListener;
    /**
     * Keys of visible components seen at the last hasPageTreeChanged call; the set starts empty.
     */
    private Set<String> lastVisibleComponents = new HashSet<>();

    public PageGroup(FieldListener listener, String key) {
        super(listener, key);
    }

    public void addChild(FormField child) {
        // The child's existing values are merged into the page bundle first, so they survive when
        // restoreState hands the page bundle back to every child.
        getValues().putAll(child.getValues());
        children.add(child);
        // Re-applies the merged bundle to all children, including earlier ones, and notifies
        // listeners on each addition.
        restoreState(getValues());
    }

    @Override
    public Fragment createFragment() {
        return WizardPageFragment.newInstance(getQualifiedKey());
    }

    @Override
    public String getError() {
        List<String> errors = new ArrayList<>();
        for (FormField child : children) {
            // Hidden children are skipped so their invalid values cannot block the page.
            if ((child.hasComponent() && !child.getComponent().isVisible())) continue;
            String error = child.getError();
            if (error != null) {
                errors.add(child.getTitle());
                // Stops at the first failing child; the listener gets a list holding only that
                // child's title.
                if (summaryListener != null) summaryListener.onErrorCollected(errors);
                return error;
            }
        }
        return null;
    }

    @Override
    public List<String> getSummaryLines() {
        List<String> errors = new ArrayList<>();
        for (FormField child : children) {
            if (child.hasComponent() && !child.getComponent().isVisible()) continue;
            // Reports the component key when the child has one, otherwise its title; a hidden
            // required child adds nothing.
            if (child.isRequired() && !child.isAnswered()) errors.add(
                    child.hasComponent()? child.getComponent().getKey() : child.getTitle());
        }

        if (fieldSets != null) {
            for (FieldSet fieldSet : fieldSets) {
                if (!fieldSet.isSatisfied()) {
                    // An unsatisfied set is reported by its rule's tag, after all child entries.
                    errors.add(fieldSet.getRule().getTag());
                }
            }
        }

        if (summaryListener != null) summaryListener.onSummaryBuilt(errors);
        return errors;
    }

    @Override
    public void collectSummary(ArrayList<SummarySection> sections) {
        ArrayList<SummarySection> childSections = new ArrayList<>();
        for (FormField field : children) {
            if (field.hasComponent()) {
                // A child with a component appears only if that component is marked for the
                // summary; visibility is not checked here.
                if (field.getComponent().isInSummary())
                    field.collectSummary(childSections);
            } else {
                field.collectSummary(childSections);
            }
        }
        ArrayList<SummaryItem> items = new ArrayList<>();
        // Child sections are flattened into one section for the page, which also carries the
        // page's header images.
        for (SummarySection section : childSections) {
            items.addAll(section.getItems());
        }
        sections.add(new SummarySection(items, getKey(), getQualifiedKey(), headerImages));
    }

    @Override
    public boolean isAnswered() {
        // The page is answered only when every visible required child is answered and every field
        // set meets its threshold.
        boolean noAnswer = false;
        for (FormField child : children) {
            if ((child.hasComponent() && !child.getComponent().isVisible())) continue;

            if (child.isRequired() && !child.isAnswered()) {
                noAnswer = true;
                break;
            }
        }

        if (fieldSets != null) {
            for (FieldSet fieldSet : fieldSets) {
                if (!fieldSet.isSatisfied()) {
                    noAnswer = true;
                    break;
                }
            }
        }

        return !noAnswer;
    }

    @Override
    public boolean isRequired() {
        for (FormField field : children) {
            if (field.hasComponent() && !field.getComponent().isVisible()) continue;
            if (field.isRequired()) return true;
        }

        if (fieldSets != null) {
            for (FieldSet fieldSet : fieldSets) {
                // A set with a positive threshold makes the page required even when no visible
                // child is.
                if (fieldSet.getThreshold() > 0) return true;
            }
        }

        return false;
    }

    @Override
    public void restoreState(Bundle values) {
        // The same bundle instance goes to each child, making it the single store for the whole
        // page.
        this.values = values;
        if (children != null)
            for (FormField field : children) {
                field.restoreState(this.values);
            }

        Set<String> visibleComponents = new HashSet<>();
        if (this.values != null) {
            ArrayList<String> keys = this.values.getStringArrayList("visibleComponents");
            // Without a saved list the set stays empty, and updateComponentVisibility then leaves
            // the current visibility as it is.
            if (keys != null) visibleComponents.addAll(keys);
        }
        updateComponentVisibility(visibleComponents);

        notifyListener();
    }

    private void updateComponentVisibility(Set<String> visibleComponents) {
        // Runs only with a non-empty saved set, and then hides every component that is not listed;
        // saved {"a"} with components a and b leaves only a visible.
        if (!visibleComponents.isEmpty() && getComponents() != null)
            for (Component component : getComponents().values()) {
                if (component != null && visibleComponents.contains(component.getKey())) {
                    component.setVisible(true);
                } else {
                    component.setVisible(false);
                }
            }
    }

    /**
     * Writes the keys of the currently visible components into the page bundle so restoreState can
     * bring them back, and removes the entry when there are no components. When none are visible
     * an empty list is stored, which restoreState treats the same as nothing saved.
     */
    public void saveVisibleComponents() {
        if (getComponents() != null && !getComponents().isEmpty()) {
            ArrayList<String> keys = new ArrayList<>();
            for (Component component : getComponents().values()) {
                if (!component.isVisible()) continue;
                keys.add(component.getKey());
            }
            getValues().putStringArrayList("visibleComponents", keys);
        } else {
            getValues().remove("visibleComponents");
        }
    }

    /**
     * True when the set of visible components differs from the one seen at the previous call, so
     * a change that adds or removes fields can be told apart from a plain value change.
     */
    public boolean hasPageTreeChanged() {
        Set<String> visibleComponents = new HashSet<>();
        if (getComponents() != null)
            for (Component component : getComponents().values()) {
                if (component.isVisible()) visibleComponents.add(component.getKey());
            }
        // Set equality ignores order; the first call after construction reports a change whenever
        // any component is visible.
        boolean changed = !visibleComponents.equals(lastVisibleComponents);
        lastVisibleComponents = visibleComponents;
        return changed;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void notifyListener() {
        // Checked here as well as in the superclass so the summary listener is not refreshed while
        // notifications are suppressed.
        if (suppressNotify) return;
        super.notifyListener();
        if (summaryListener != null) summaryListener.onRefreshed();
    }

    public List<FormField> getChildren() {
        return children;
    }

    public FormField findChild(int requestCode) {
        for (FormField child : children) {
            // Returns the first child whose request code matches; children left at the default -1
            // all match -1.
            if (child.getRequestCode() == requestCode) return child;
        }
        return null;
    }

    public void setSummaryListener(SummaryListener summaryListener) {
        this.summaryListener = summaryListener;
    }

    @Override
    public void clear() {
        for (FormField field : children) {
            field.clear();
        }
    }

    public boolean hasBlocking() {
        if (fieldSets != null) {
            for (FieldSet fieldSet : fieldSets) {
                // A mode of 1 on any field set makes the page blocking.
                if (fieldSet.getMode() == 1) return true;
            }
        }
        return false;
    }

    public List<FieldSet> getFieldSets() {
        return fieldSets;
    }

    public void setFieldSets(List<FieldSet> fieldSets) {
        this.fieldSets = fieldSets;
    }

    public Condition getHeaderImages() {
        return headerImages;
    }

    public void setHeaderImages(Condition headerImages) {
        this.headerImages = headerImages;
    }

    public Map<String, Component> getComponents() {
        return components;
    }

    public void setComponents(Map<String, Component> components) {
        this.components = components;
    }

    @Override
    public void setSuppressNotify(boolean suppressNotify) {
        super.setSuppressNotify(suppressNotify);
        // Children follow the page's setting, so the restoreState cascade does not fire their own
        // notifications separately.
        for (FormField child : children) {
            child.setSuppressNotify(suppressNotify);
        }
    }
}
