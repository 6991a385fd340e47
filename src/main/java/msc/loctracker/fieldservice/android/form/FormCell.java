package msc.loctracker.fieldservice.android.form;

import android.view.View;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;

/**
 * One form definition on screen: its attribute, its metadata, the row view built for it and the key
 * position it uses in the form's state bundle.
 */
public class FormCell {

    private View view;
    private int position;
    private Attribute attribute;
    private boolean required;
    /**
     * Set once the user starts an add or scan action on this cell.
     */
    private boolean added;
    private AttributeEx definition;

    /**
     * The view may be null here and is set later by the factory.
     */
    public FormCell(Attribute attribute, AttributeEx definition, int position, View view, boolean required) {
        this.attribute = attribute;
        this.position = position;
        this.view = view;
        this.required = required;
        this.definition = definition;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getPosition() {
        return position;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public View getView() {
        return view;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public AttributeEx getDefinition() {
        return definition;
    }
}
