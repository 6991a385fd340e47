/*
 * Abstract base for every form input. It keeps the answer in a Bundle, knows its key and optional
 * namespace, and carries layout, validation and summary settings. Subclasses supply the page
 * fragment, the value string, the summary items and their own clearing. When state is restored,
 * the field reports itself to its listener unless notifications are suppressed; this is how
 * controllers and parent groups learn of changes.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.wizard.ui.FieldValidator;

public abstract class FormField {

    protected boolean spacerOnTop;
    /**
     * Subclasses store answers under keys like "_<index>". restoreState can replace this whole
     * bundle, including with one shared by sibling fields.
     */
    protected Bundle values = new Bundle();
    protected boolean required = false;
    protected String title;
    protected String summaryTitle = "";
    protected String description = "";
    protected String key, namespace;
    protected boolean enabled, readOnly;
    /**
     * Stays at -1 until setRequestCode is called; PageGroup.findChild matches children on this
     * value.
     */
    protected int requestCode = -1;
    protected int marginRight;
    protected int marginTop;
    protected int marginBottom, marginLeft;
    protected FieldValidator validator;
    protected double weight, scale;
    protected Component component;
    protected long timestamp;
    /**
     * Receives this field from notifyListener, which calls it without a null check, so it must be
     * non-null whenever notifications are not suppressed.
     */
    protected FieldListener listener;
    protected boolean suppressNotify, important;

    protected FormField(FieldListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    public Bundle getValues() {
        return values;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayLabel() {
        // No asterisk when the summary title is exactly empty; otherwise "*" marks a required
        // field, so title "Name" with required true gives "*".
        if (TextUtils.equals(getSummaryTitle(), "")) return "";
        return isRequired() ? "*" : "";
    }

    public boolean isRequired() {
        return required;
    }

    public FormField findByKey(String key) {
        // Compares against the qualified key, so a namespaced field is found only by
        // "namespace:key" and not by its bare key.
        return getQualifiedKey().equals(key) ? this : null;
    }

    public void collectFields(ArrayList<FormField> fields) {
        fields.add(this);
    }

    public String getQualifiedKey() {
        // For example, namespace "p1" and key "name" give "p1:name"; without a namespace the bare
        // key is returned.
        return namespace != null ? namespace + ":" + key : key;
    }

    public abstract Fragment createFragment();

    public void restoreState(Bundle values) {
        // The bundle is kept by reference and not copied, so later writes go into the caller's
        // bundle.
        this.values = values;
        notifyListener();
    }

    public void notifyListener() {
        // Suppression drops the callback entirely; no pending change is remembered for a later
        // call.
        if (suppressNotify) return;
        this.listener.onFieldChanged(this);
    }

    public abstract String getValue();

    public abstract void collectSummary(ArrayList<SummarySection> sections);

    public FormField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean hasSpacerOnTop() {
        return spacerOnTop;
    }

    public void setSpacerOnTop(boolean spacerOnTop) {
        this.spacerOnTop = spacerOnTop;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public List<String> getSummaryLines() {
        // Null by default; PageGroup overrides this to list unmet requirements.
        return null;
    }

    public boolean hasValidator() {
        return validator != null;
    }

    public FieldValidator getValidator() {
        return validator;
    }

    public boolean isAnswered() {
        // By default the field counts as answered, so fields that do not override this never fail
        // required checks or FieldSet thresholds.
        return true;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getError() {
        // The validator is fed getValue, so for types whose getValue returns null it checks null.
        // The result is the message on failure and null when the value is valid or there is no
        // validator.
        if (hasValidator() && !validator.isValid(getValue())) {
            return validator.getValidationMessage();
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasComponent() {
        return component != null;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummaryTitle() {
        return summaryTitle;
    }

    /**
     * Each subclass decides whether to remove its keys or overwrite them with null.
     */
    public abstract void clear();

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public void setSuppressNotify(boolean suppressNotify) {
        this.suppressNotify = suppressNotify;
    }
}
