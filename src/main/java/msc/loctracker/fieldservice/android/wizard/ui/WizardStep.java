/*
 * Groups the form fields collected for one numbered step of a given source type and reports which
 * of them are still unanswered. Both queries scan the entries in insertion order, and the type is
 * fixed while the number can be reset.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.wizard.form.FormField;

public class WizardStep {
    private SourceType type;
    private int number;
    private List<FormField> entries;

    public WizardStep(SourceType type, int number) {
        this.type = type;
        this.number = number;
        this.entries = new ArrayList<>();
    }

    public void addEntry(FormField entry) {
        entries.add(entry);
    }

    /**
     * Returns null when every entry is answered or the step has no entries.
     */
    public FormField findFirstPending() {
        for (FormField field : entries) {
            if (!field.isAnswered())
                return field;
        }

        return null;
    }

    /**
     * Counts the same unanswered entries that findFirstPending looks for; zero means the step is
     * complete.
     */
    public int countPending() {
        int count = 0;

        for (FormField field : entries) {
            if (!field.isAnswered())
                count++;
        }

        return count;
    }

    public SourceType getType() {
        return type;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    enum SourceType {
        SCAN_DOCUMENT,
        TAKE_PICTURE,
        SELECT_FROM_GALLERY,
        TAKE_SIGNATURE,
        SCAN_BARCODE
    }
}
