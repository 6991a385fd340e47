/*
 * Builds the on-screen editor for one barcode field from a CompoundTextField: a label row holding
 * a scan button and a clear button, with a text box beneath it. Which of the two buttons shows is
 * decided once, at construction, from whether the field's primary text is empty. The view handles
 * no clicks or typing itself, so callers attach behaviour through the three listener setters and
 * reach the child views through the getters.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.utils.SanitizingInputFilter;
import msc.loctracker.fieldservice.android.wizard.form.CompoundTextField;

public class BarcodeInputView extends LinearLayout {
	private CompoundTextField item;
	private EditText editText;
	private Button readBarcodeButton;
	private Button clearBarcodeButton;

	/**
	 * The view tree is box (field margins) > forBarcode (vertical) > horizontalLayout (label,
	 * scan, clear), then wideLayout (text box). Children appear in the order they are added, so
	 * reordering the addView calls changes the on-screen order.
	 */
	public BarcodeInputView(CompoundTextField item, Context context) {
		super(context);
		this.item = item;

		setOrientation(LinearLayout.VERTICAL);

		// This view fills the parent's width and wraps its height; the field's own margins go on
		// the inner box, not here.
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

		// Wraps its content, so the label and buttons take only their natural width instead of
		// stretching across the row.
		LinearLayout horizontalLayout = new LinearLayout(context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView textLabel = new TextView(context);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Leaves 36 pixels between the label and the scan button; setMargins takes raw pixels, not
		// density-independent units.
		lp.setMargins(0, 0, 36, 0);
		textLabel.setLayoutParams(lp);

		// The label is the summary title and the display label joined with no separator. String
		// concatenation would show the text null for a null part.
		textLabel.setText(this.item.getSummaryTitle()
				+ this.item.getDisplayLabel());
		if (this.item.isImportant()) {
			textLabel.setTextAppearance(context, R.style.WizardFormLabelBold);
		} else {
			textLabel.setTextAppearance(context, R.style.WizardFormLabel);
		}
		horizontalLayout.addView(textLabel);
		
		// Inflating with a null parent drops the template root's layout attributes, which is why
		// explicit layout params are set on the next line.
		readBarcodeButton = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button, null);
		readBarcodeButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Drawable barcodeDrawable = context.getResources().getDrawable(R.drawable.ic_icon_16_512);
		// setCompoundDrawables draws with the drawable's current bounds, so bounds must be set
		// first; here the icon is a 60 by 60 pixel square left of the button text.
		barcodeDrawable.setBounds(0, 0, 60, 60);
		readBarcodeButton.setCompoundDrawables(barcodeDrawable, null, null, null);
		// The scan button's id comes from getScanButtonId, the clear button's from getClearButtonId and the text
		// box's from getIndex. Keep them distinct so each view can be told apart by id.
		readBarcodeButton.setId(this.item.getScanButtonId());
		horizontalLayout.addView(readBarcodeButton);
		// Scan is shown only while the primary text is empty and clear only when it is not, so
		// exactly one of the two is visible after construction; this view never changes either
		// visibility afterwards.
		readBarcodeButton.setVisibility(TextUtils.isEmpty(this.item.getPrimaryText()) ? VISIBLE : GONE);

		clearBarcodeButton = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button, null);
		clearBarcodeButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Drawable barcodeClearDrawable = context.getResources().getDrawable(R.drawable.ic_action_remove);
		barcodeClearDrawable.setBounds(0, 0, 60, 60);
		clearBarcodeButton.setCompoundDrawables(barcodeClearDrawable, null, null, null);
		clearBarcodeButton.setVisibility(TextUtils.isEmpty(this.item.getPrimaryText()) ? GONE : VISIBLE);
		clearBarcodeButton.setId(this.item.getClearButtonId());
		horizontalLayout.addView(clearBarcodeButton);

		editText = new EditText(context);
		editText.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Disables Android's automatic save and restore of the typed text, so after a
		// configuration change the box holds only what the caller puts back from the field.
		editText.setSaveEnabled(false);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setHint(this.item.getDescription());
		editText.setId(this.item.getIndex());
        // The keyboard shows a Done action on this box.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// setFilters replaces any filters the box had, so SanitizingInputFilter is the only filter
		// applied to typed or pasted text.
		editText.setFilters(new InputFilter[]{new SanitizingInputFilter()});

		LinearLayout wideLayout = new LinearLayout(context);
		wideLayout.setOrientation(LinearLayout.HORIZONTAL);
		wideLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		wideLayout.addView(editText);
		LinearLayout forBarcode = new LinearLayout(context);
		forBarcode.setOrientation(LinearLayout.VERTICAL);
		forBarcode.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		forBarcode.addView(horizontalLayout);
		forBarcode.addView(wideLayout);
		// Only box is attached to this view directly; every other child hangs below it.
		box.addView(forBarcode);
	}
	
	/**
	 * Each click setter replaces the button's previous listener, so only the last one given stays
	 * active.
	 */
	public void setOnScanBarcodeClickListener(OnClickListener onScanBarcodeClickListener) {
		readBarcodeButton.setOnClickListener(onScanBarcodeClickListener);
	}
	
	public void setOnBarcodeClearClickListener(OnClickListener onBarcodeClearClickListener) {
		clearBarcodeButton.setOnClickListener(onBarcodeClearClickListener);
	}
	
	/**
	 * Unlike the click setters, this adds a watcher, so calling it twice leaves both watchers
	 * firing on every edit.
	 */
	public void setOnTextInputListener(TextWatcher textWatcherListener) {
		editText.addTextChangedListener(textWatcherListener);
	}

	public CompoundTextField getField() {
		return item;
	}

	public EditText getEditText() {
		return editText;
	}
	
	public Button getClearBarcodeButton() {
		return clearBarcodeButton;
	}
	
	public Button getReadBarcodeButton() {
		return readBarcodeButton;
	}

}
