/*
 * Lets a fragment look up the form field it shows by its string key.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

public interface PageProvider {
    msc.loctracker.fieldservice.android.wizard.form.FormField findPage(String key);
}
