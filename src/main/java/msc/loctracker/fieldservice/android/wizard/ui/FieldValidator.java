package msc.loctracker.fieldservice.android.wizard.ui;

/**
 * Converts between the text a wizard field shows and the value stored in the form, and checks
 * that text. DateValidator and NumberValidator implement it.
 */
public interface FieldValidator {

    /**
     * Gives the value to store, or null when the text cannot be read.
     */
    Object parse(String input);

    /**
     * Gives the text to show for a stored value, or null.
     */
    String format(Object stored);

    boolean isValid(String input);

    /**
     * The message shown when isValid fails.
     */
    String getValidationMessage();
}
