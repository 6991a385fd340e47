/*
 * Hooks a page group calls on refresh, summary build and first error.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import java.util.List;

public interface SummaryListener {
    void onRefreshed();

    void onSummaryBuilt(List<String> errors);

    void onErrorCollected(List<String> errors);
}
