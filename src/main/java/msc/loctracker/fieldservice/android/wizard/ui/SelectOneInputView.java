/*
 * Shows a SpinnerField as a label, a drop-down of the field's options and a free-text box that
 * appears only when the stored value is OTHER. The spinner is either the one the field already
 * holds, reused when it has no parent, or a new one filled with the options' display texts. The
 * current value selects the option whose key matches. Read-only fields with a non-negative weight
 * are laid out in one row whose label width comes from the field's scale; all other fields stack
 * label, spinner and text box vertically.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.SanitizingInputFilter;
import msc.loctracker.fieldservice.android.wizard.form.SpinnerField;

public class SelectOneInputView extends LinearLayout {
	private SpinnerField item;
	private EditText editText;
	private Spinner selectOneInput;

	public SelectOneInputView(SpinnerField item, Context context) {
		super(context);
		this.item = item;

		setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);

		// A field can be collapsed
		if (!this.item.isReadOnly()) {
			PictureInputView.addSpacer(this, this.item, context);
		}

		TextView textLabel = new TextView(context);
		textLabel.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		if (this.item.isImportant()) {
			textLabel.setTextAppearance(context, R.style.WizardFormLabelBold);
		} else {
			textLabel.setTextAppearance(context.getApplicationContext(),
					R.style.WizardFormLabel);
		}
		textLabel.setText(this.item.getSummaryTitle()
				+ this.item.getDisplayLabel());

		editText = new EditText(context);
		editText.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.setSaveEnabled(false);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setHint(this.item.getDescription());
		editText.setId(this.item.getOtherTextId());
		editText.setFilters(new InputFilter[]{new SanitizingInputFilter()});
		// The extra text box shows only when the stored value is exactly OTHER; TextUtils.equals
		// treats null as not equal to it.
		editText.setVisibility(TextUtils.equals(this.item.getValue(), "OTHER") ? VISIBLE
				: GONE);

		// A spinner already attached to a parent cannot be added to a second one, so a fresh
		// spinner is inflated in that case. Only a detached spinner kept on the field is reused,
		// together with its existing adapter.
		if (this.item.spinner == null || this.item.spinner.getParent() != null){
            selectOneInput = (Spinner) LayoutInflater.from(context).inflate(R.layout.custom_spinner, null);
            List<String> dataList = new ArrayList<String>();
            // Each option is a key and display-text pair: index 1 is shown in the list and index 0
            // is matched against the value below.
            for(String[] entry : this.item.getOptions()){
                dataList.add(entry[1]);
            }
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, dataList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            selectOneInput.setAdapter(adapter);
		} else {
            selectOneInput = this.item.spinner;
        }

		selectOneInput.setId(this.item.getIndex());
		selectOneInput.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		String selectedValue = this.item.getValue();
		// A null value leaves the spinner's current selection, which is position 0 for a newly
		// built adapter.
		if (selectedValue != null) {
			int index = 0;
			// The loop does not stop at a match, so with duplicate keys the last one is selected.
			// Positions line up with the adapter only when its entries follow getOptions order, as
			// they do for a newly built adapter.
			for (String[] pair : this.item.getOptions()) {
				if (TextUtils.equals(pair[0], selectedValue)) {
					selectOneInput.setSelection(index);
				}
				++index;
			}
		}

		LinearLayout box = new LinearLayout(context);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(this.item.getMarginLeft(), this.item.getMarginTop(),
				this.item.getMarginRight(), this.item.getMarginBottom());
		box.setLayoutParams(lp);

		// Only read-only fields with weight 0 or more use the one-row layout; the weight itself is
		// not used further here.
		if (this.item.isReadOnly() && this.item.getWeight() >= 0) {
			box.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout weightBox1 = new LinearLayout(context);
			LayoutParams weight1LayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			weight1LayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Scale sets the label width. Above 1 it is a pixel width, and above 0 up to 1 it is a
			// weight. At 0 or below the label wraps its content and is centred vertically; the
			// replacement params in the other cases do not carry that centring.
			if (this.item.getScale() > 0) {
				if (this.item.getScale() > 1) {
					// absolute value
					weight1LayoutParams = new LayoutParams(
							(int) this.item.getScale(), LayoutParams.WRAP_CONTENT);
				} else {
					weight1LayoutParams = new LayoutParams(0,
							LayoutParams.WRAP_CONTENT, (float) this.item.getScale());
				}
			}
			weightBox1.setLayoutParams(weight1LayoutParams);
			weightBox1.addView(textLabel);
			box.addView(weightBox1);

			LinearLayout weightBox2 = new LinearLayout(context);
			float weightSum = 1.0f;
			// The spinner's weight is what remains of 1 after the label's share. For example,
			// scale 0.4 gives 0.6 and scale 1 gives 0, while pixel scales and scales of 0 or less
			// leave the full 1.
			if (this.item.getScale() > 0) {
				if (this.item.getScale() > 1) {
				} else {
					weightSum = weightSum - (float) this.item.getScale();
					if (weightSum < 0) {
						weightSum = 0;
					}
				}
			}
			weightBox2.setLayoutParams(new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, weightSum));
			weightBox2.addView(selectOneInput);
			box.addView(weightBox2);			

			// The text box sits in its own wrap-content box at the end of the row, after the
			// spinner.
			LinearLayout vw2 = new LinearLayout(context);
			vw2.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			vw2.addView(editText);
			box.addView(vw2);
		} else {
			box.setOrientation(LinearLayout.VERTICAL);
			box.addView(textLabel);
			box.addView(selectOneInput);
			box.addView(editText);
		}

		// The box is attached last, below any spacer added at the top.
		addView(box);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
		selectOneInput.setOnItemSelectedListener(onItemSelectedListener);
	}
	
	/**
	 * Adds a watcher instead of replacing one, so repeated calls leave every watcher active.
	 */
	public void setOnCustomItemTextInputListener(TextWatcher textWatcherListener) {
		editText.addTextChangedListener(textWatcherListener);
	}

	public SpinnerField getField() {
		return item;
	}

	public EditText getEditText() {
		return editText;
	}
	
	public Spinner getSelectOneInput() {
		return selectOneInput;
	}

}
