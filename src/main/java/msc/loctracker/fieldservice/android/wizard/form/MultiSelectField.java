/*
 * Multiple-choice variant of TextField whose selections live as a string list under the fixed key
 * "_", edited through a choice fragment.
 */
package msc.loctracker.fieldservice.android.wizard.form;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import msc.loctracker.fieldservice.android.wizard.ui.ChoiceFragment;

public class MultiSelectField extends TextField {

    @Override
    public Fragment createFragment() {
        return ChoiceFragment.newInstance(getQualifiedKey());
    }

    @Override
    public boolean isAnswered() {
        ArrayList<String> values = this.values.getStringArrayList("_");
        // An empty selection list counts as unanswered, the same as a missing one.
        return values != null && values.size() > 0;
    }

    @Override
    public String getValue() {
        return null;
    }
}
