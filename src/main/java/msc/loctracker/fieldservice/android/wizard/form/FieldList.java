/*
 * List of top-level form fields that hands key lookup and flattening to each field's own findByKey
 * and collectFields.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import java.util.ArrayList;

public class FieldList extends ArrayList<FormField> {

    public FormField findField(String key) {
        for (FormField field : this) {
            // The first match in list order wins, and the result is null when nothing matches.
            FormField related = field.findByKey(key);
            if (related != null) return related;
        }
        return null;
    }

    public void collectFields(ArrayList<FormField> fields) {
        for (FormField field : this) {
            field.collectFields(fields);
        }
    }
}
