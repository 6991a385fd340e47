/*
 * Base for a form's controller. It owns the top-level field list and passes each field-change
 * event on to its registered listeners. It also saves or restores every flattened field's value
 * bundle under that field's qualified key. Because the class implements FieldListener, fields
 * created with the controller as their listener report their changes back here.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class FormController implements FieldListener {

    protected Context context;
    protected FieldList fields;
    private List<FieldListener> listeners = new ArrayList<>();

    public FormController(Context context, FieldList fields) {
        this.context = context;
        this.fields = fields;
    }

    @Override
    public void onFieldChanged(FormField field) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onFieldChanged(field);
    }

    public FormField findField(String key) {
        return fields.findField(key);
    }

    public void restoreState(Bundle values) {
        for (String key : values.keySet()) {
            // Keys are expected to be the qualified keys written by saveState, and each stored
            // bundle replaces that field's values.
            fields.findField(key).restoreState(values.getBundle(key));
        }
    }

    public void addListener(FieldListener listener) {
        listeners.add(listener);
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        for (FormField field : getFields()) {
            // The field's own bundle is stored, not a copy, so later edits to the field also show
            // in this bundle.
            bundle.putBundle(field.getQualifiedKey(), field.getValues());
        }
        return bundle;
    }

    public List<FormField> getFields() {
        ArrayList<FormField> fields = new ArrayList<>();
        this.fields.collectFields(fields);
        return fields;
    }

    public void removeListener(FieldListener listener) {
        listeners.remove(listener);
    }

    public FormField getField(int position) {
        // Returns null for a position outside the top-level list instead of throwing.
        return position >= 0 && position < fields.size() ? fields.get(position) : null;
    }
}
