package msc.loctracker.fieldservice.android.wizard.ui;

import android.view.ViewGroup;

/**
 * A control area that a wizard page builds for one of its field sets. The page refreshes every
 * controller after a value change and finds one by its rule tag to focus an unsatisfied field set.
 */
public interface FieldController {

    void refresh();

    /**
     * The tag of the field set's rule, as reported for an unsatisfied set.
     */
    String getRuleTag();

    ViewGroup getRoot();
}
