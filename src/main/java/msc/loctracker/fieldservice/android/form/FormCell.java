package msc.loctracker.fieldservice.android.form;

import android.view.View;

import msc.loctracker.json.Attribute;
import msc.loctracker.json.AttributeEx;

/**
 * One form question on screen: its attribute, its metadata, the row view built for it and the key
 * position it uses in the form's state bundle.
 */
public class FormCell {

    private View view;
    private int position;
    private Attribute listener;
    private boolean required;
    /**
     * Set once the user starts an add or scan action on this cell.
     */
    private boolean added;
    private AttributeEx question;

    /**
     * The view may be null here and is set later by the factory.
     */
    public FormCell(Attribute listener, AttributeEx question, int position, View view, boolean required) {
        this.listener = listener;
        this.position = position;
        this.view = view;
        this.required = required;
        this.question = question;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getPosition() {
        return position;
    }

    public Attribute getListener() {
        return listener;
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

    public AttributeEx getQuestion() {
        return question;
    }
}
