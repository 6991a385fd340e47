/*
 * Callback told when a form field's stored values have changed.
 */
package msc.loctracker.fieldservice.android.wizard.form;

public interface FieldListener {
    void onFieldChanged(FormField field);
}
