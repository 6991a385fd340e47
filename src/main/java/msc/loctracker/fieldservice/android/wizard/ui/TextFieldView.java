/*
 * Builds a labelled text input for a TextControl and exposes the EditText so callers can attach a
 * TextWatcher and read the text. The label is the summary title, then a measurement-unit label
 * when a NumberValidator has a measure unit, then the display label. A NumberValidator also
 * narrows the keyboard to numeric input, adding decimal and sign flags from its fraction-digit and
 * minimum-value limits. Editable items, and items with a negative weight, stack the label above
 * the field. Read-only items with a non-negative weight sit inline, with the label width set by
 * the item's scale.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.ApplicationContextHandler;
import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.MeasurementUnitFormatter;
import msc.loctracker.fieldservice.android.utils.SanitizingInputFilter;
import msc.loctracker.fieldservice.android.wizard.form.TextControl;

public class TextFieldView extends LinearLayout {
    private TextControl formItem;
    private EditText editText;

    public TextFieldView(TextControl formItem, Context context) {
        super(context);
        this.formItem = formItem;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Only editable items get the spacer, so read-only items sit tighter together.
        if(!this.formItem.isReadOnly()) {
            PictureInputView.addSpacer(this, this.formItem, context);
        }

        TextView textView = new TextView(context);
        if (this.formItem.isImportant()) {
            textView.setTextAppearance(context, R.style.WizardFormLabelBold);
        } else {
            textView.setTextAppearance(context, R.style.WizardFormLabel);
        }
        textView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        String formItemLabel = this.formItem.getSummaryTitle();
        if (this.formItem.hasValidator() && this.formItem.getValidator() instanceof NumberValidator) {
            NumberValidator numberValidator = (NumberValidator) this.formItem.getValidator();
            // The unit label is appended only when a measure unit is set, and it goes before the label
            // suffix.
            if (numberValidator.getMeasureUnit() != null) {
                // The unit label's format comes from the application-wide units setting.
                MeasurementUnitFormatter formatter = new MeasurementUnitFormatter(ApplicationContextHandler.getInstance().getUnitsFormat());
                formItemLabel += formatter.unitLabel(numberValidator.getMeasureUnit(), true);
            }
        }
        textView.setText(formItemLabel + this.formItem.getDisplayLabel());

        editText = new EditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Turning off state saving stops the framework from restoring its own saved text into this
        // field when the view is recreated.
        editText.setSaveEnabled(false);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        if (formItem.hasValidator() && formItem.getValidator() instanceof NumberValidator) {
            NumberValidator numberValidator = (NumberValidator) formItem.getValidator();
            // A null or positive maxFractionDigits allows a decimal point, while zero allows
            // integers only. A null or negative minimum adds the sign flag. For example, max
            // digits 2 with min 0 gives unsigned decimal, and max digits 0 with min -10 gives
            // signed integer.
            int type = (numberValidator.getMaxFractionDigits() == null || numberValidator.getMaxFractionDigits() > 0) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER;
            if (numberValidator.getMinValue() == null || numberValidator.getMinValue() < 0) {
                type = type | InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
            editText.setInputType(type);
        } else if (formItem.hasValidator() && formItem.getValidator() instanceof DateValidator) {
            // date fields keep the plain text input type
        }
        editText.setHint(this.formItem.getDescription());
        // The id is the item's index, which ties the field to its form position for lookup by id.
        editText.setId(this.formItem.getIndex());
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // setFilters replaces the whole filter array, so the sanitizing filter is the only filter
        // on this field.
        editText.setFilters(new InputFilter[]{new SanitizingInputFilter()});

        LinearLayout parent = new LinearLayout(context);
        LayoutParams layoutParamsParent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParamsParent.setMargins(this.formItem.getMarginLeft(), this.formItem.getMarginTop(), this.formItem.getMarginRight(), this.formItem.getMarginBottom());
        parent.setLayoutParams(layoutParamsParent);


        // A negative weight falls back to the stacked layout even for inline items.
        if(!this.formItem.isReadOnly() || this.formItem.getWeight() < 0){
            parent.setOrientation(VERTICAL);
            parent.addView(textView);
            parent.addView(editText);
        }
        else{
            parent.setOrientation(HORIZONTAL);

            LayoutParams layoutParamsTextView = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParamsTextView.gravity = Gravity.CENTER_VERTICAL;
            // Weight of the edit-text column; it stays 1 unless the label takes a fractional
            // share.
            float textParentStrut = 1;
            // A scale above 1 is a fixed label width in pixels, and the edit field takes the rest
            // of the row. A scale in (0, 1] is the label's weight, with the edit field getting the
            // remainder: scale 0.3 gives weights 0.3 and 0.7. A scale of 0 or less leaves the
            // label at wrap-content.
            if(this.formItem.getScale() > 0) {
                if(this.formItem.getScale() > 1) {
                    layoutParamsTextView = new LayoutParams((int)this.formItem.getScale(), LayoutParams.WRAP_CONTENT);
                }
                else {
                    layoutParamsTextView = new LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) this.formItem.getScale());
                    textParentStrut = 1 - (float)this.formItem.getScale();
                    if(textParentStrut < 0){
                        textParentStrut = 0;
                    }
                }
            }
            LinearLayout textParent = new LinearLayout(context);
            textParent.setLayoutParams(layoutParamsTextView);
            textParent.addView(textView);

            parent.addView(textParent);

            LinearLayout editTextParent = new LinearLayout(context);
            // Zero width plus the computed weight makes the edit field fill whatever the label
            // column leaves.
            LayoutParams layoutParamsForEditText = new LayoutParams(0, LayoutParams.WRAP_CONTENT, textParentStrut);
            editTextParent.setLayoutParams(layoutParamsForEditText);
            editTextParent.addView(editText);
            parent.addView(editTextParent);
        }
        this.addView(parent);
    }


    /**
     * addTextChangedListener adds rather than replaces, so each call stacks another watcher on the
     * same field.
     */
    public void setTextChangeListener(TextWatcher textChangeListener){
        editText.addTextChangedListener(textChangeListener);
    }

    public TextControl getField(){
        return formItem;
    }

    public EditText getEditText(){
        return editText;
    }

}
