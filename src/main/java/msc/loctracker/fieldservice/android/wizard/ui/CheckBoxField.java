/*
 * Renders a BooleanField as one full-width check box inside an inner box that carries the field's
 * margins, with an optional spacer above it from PictureInputView.addSpacer. The check box text is
 * the summary title followed by the display label, and its id is the field index. The checked
 * state is not set here; callers set it and receive changes through setOnCheckedChangeListener.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import msc.loctracker.fieldservice.android.wizard.form.BooleanField;

public class CheckBoxField extends LinearLayout {
	private BooleanField item;
	private CheckBox checkBox;

	public CheckBoxField(BooleanField item, Context context) {
		super(context);
		this.item = item;

		setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);

		// A field can be collapsed
		PictureInputView.addSpacer(this, this.item, context);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Margins are left, top, right and bottom, taken from getMarginLeft, getMarginTop,
		// getMarginRight and getMarginBottom.
		lp.setMargins(this.item.getMarginLeft(), this.item.getMarginTop(),
				this.item.getMarginRight(), this.item.getMarginBottom());
		box.setLayoutParams(lp);
		addView(box);

		checkBox = new CheckBox(context);
		checkBox.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// Turns off automatic state saving, so after a configuration change the checked state
		// comes only from what the caller sets.
		checkBox.setSaveEnabled(false);

		checkBox.setText(this.item.getSummaryTitle()
				+ this.item.getDisplayLabel());
		checkBox.setId(this.item.getIndex());
		box.addView(checkBox);
	}
	
	/**
	 * Replaces any listener set before; the listener also fires when code calls setChecked, not
	 * only on taps.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public BooleanField getField() {
		return item;
	}

}
