/*
 * Builds the editor row for an image field. On one side are a label with a take-picture button
 * and, when gallery picking is allowed, a pick-picture button; on the other are the image preview
 * and a clear button. Take and pick are visible only while the field value is empty, and clear
 * only once it is set, decided once at construction. In read-only mode the preview part is not
 * added to this view; it is wrapped in a fixed-width, right-aligned container kept as the external
 * part for the caller to place. The static addSpacer is shared by the other field views to insert
 * an optional spacer above a field.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;

public class PictureInputView extends LinearLayout {
	private ImageControl item;
	private ImageView imageView;
	private Button takePictureButton;
	/**
	 * Null when the field does not allow gallery picking, so getPickPictureButton can return null.
	 */
	private Button pickPictureButton;
	private Button clearPictureButton;
	private LinearLayout takePictureControls;
	/**
	 * Set by the constructor only in read-only mode; otherwise it stays null unless
	 * setExternalPart assigns it.
	 */
	private LinearLayout externalPart;

	public PictureInputView(ImageControl item, Context context) {
		super(context);
		this.item = item;

		setOrientation(LinearLayout.VERTICAL);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);

		// A field can be collapsed
		if (!this.item.isReadOnly()) {
			// Read-only image fields get no spacer, unlike barcode and check box fields.
			addSpacer(this, this.item, context);
		}

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(this.item.getMarginLeft(), this.item.getMarginTop(),
				this.item.getMarginRight(), this.item.getMarginBottom());
		box.setLayoutParams(lp);
		addView(box);

		// In edit mode weightBox1 and the preview part both have weight 1, so the label side and
		// the preview side each get half of the row.
		LinearLayout weightBox1 = new LinearLayout(context);
		weightBox1.setOrientation(LinearLayout.HORIZONTAL);
		weightBox1
				.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,
						1.0f));

		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		weightBox1.addView(textLayout);

		TextView textLabel = new TextView(context);
		textLabel.setGravity(0x10 | 0x03);
		lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		lp.setMargins(0, 0, 36, 0);
		textLabel.setLayoutParams(lp);
		textLabel.setText(this.item.getSummaryTitle()
				+ this.item.getDisplayLabel());
		if (this.item.isImportant()) {
			textLabel.setTextAppearance(context, R.style.WizardFormLabelBold);
		} else {
			textLabel.setTextAppearance(context, R.style.WizardFormLabel);
		}
		textLayout.addView(textLabel);

		takePictureControls = new LinearLayout(context);
		takePictureControls.setOrientation(LinearLayout.HORIZONTAL);
		takePictureControls.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		textLayout.addView(takePictureControls);

		takePictureButton = (Button) LayoutInflater.from(context).inflate(
				R.layout.custom_button, null);
		takePictureButton.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Drawable d0 = context.getResources().getDrawable(
				R.drawable.ic_image_camera_alt);
		// Scanner-mode fields show a scanner icon on the take button in place of the camera icon.
		if (this.item.getProcessingConfig().scanner) {
			d0 = context.getResources().getDrawable(R.drawable.ic_icon_6_512);
		}
		d0.setBounds(0, 0, 60, 60);
		takePictureButton.setCompoundDrawables(d0, null, null, null);
		takePictureButton.setId(this.item.getTakePictureId());
		// Take and pick are shown only while no image is stored; clear is shown only once there
		// is one.
		takePictureButton.setVisibility(TextUtils.isEmpty(this.item
				.getValue()) ? VISIBLE : GONE);
		takePictureControls.addView(takePictureButton);

		// d0 is reassigned to the gallery icon here, so the take button keeps the camera or
		// scanner drawable it already holds, while the pick button ends up with the gallery icon.
		if (this.item.getProcessingConfig().allowPickFromGallery) {
			pickPictureButton = (Button) LayoutInflater.from(context).inflate(
					R.layout.custom_button, null);
			pickPictureButton.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			pickPictureButton.setCompoundDrawables(d0, null, null, null);
			pickPictureButton.setId(this.item.getPickPictureId());
			pickPictureButton.setVisibility(!TextUtils.isEmpty(this.item
					.getValue()) ? GONE : VISIBLE);
			d0 = context.getResources().getDrawable(
					R.drawable.ic_folder_multiple_image_grey600_24dp);
			d0.setBounds(0, 0, 60, 60);
			pickPictureButton.setCompoundDrawables(d0, null, null, null);
			takePictureControls.addView(pickPictureButton);
		}

		imageView = new ImageView(context);
		lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);

		// The preview keeps 15 pixels on its left and below it; adjustViewBounds lets its height
		// follow the image's aspect ratio.
		lp.setMargins(15, 0, 0, 15);
		imageView.setAdjustViewBounds(true);
		imageView.setLayoutParams(lp);
		imageView.setId(this.item.getImageViewId());

		clearPictureButton = (Button) LayoutInflater.from(context).inflate(
				R.layout.custom_button, null);
		clearPictureButton.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		Drawable d1 = context.getResources().getDrawable(
				R.drawable.ic_action_remove);
		d1.setBounds(0, 0, 60, 60);
		clearPictureButton.setCompoundDrawables(d1, null, null, null);
		// Clear is the inverse of take and pick: it is shown only when a value is stored.
		clearPictureButton.setVisibility(!TextUtils.isEmpty(this.item
				.getValue()) ? VISIBLE : GONE);
		clearPictureButton.setId(this.item.getClearPictureId());

		box.addView(weightBox1);

		LinearLayout vw3 = new LinearLayout(context);
		vw3.setOrientation(LinearLayout.HORIZONTAL);
		// Read-only previews take weight 0.3 inside their 300-pixel wrapper, and editable ones
		// take weight 1 beside the label side.
		if (this.item.isReadOnly()) {
			vw3.setLayoutParams(new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 0.3f));
		} else {
			vw3.setLayoutParams(new LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f));
		}

		vw3.addView(imageView);
		vw3.addView(clearPictureButton);

		// In read-only mode the preview part is never added to box, so it appears only if the
		// caller attaches getExternalPart somewhere.
		if (this.item.isReadOnly()) {

			LinearLayout vw4 = new LinearLayout(context);
			vw4.setOrientation(LinearLayout.HORIZONTAL);
			lp = new LayoutParams(300, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.RIGHT;
			vw4.setLayoutParams(lp);
			vw4.addView(vw3);
			externalPart = vw4;
		} else {
			box.addView(vw3);
		}

	}

	public void setOnImageClearClickListener(OnClickListener onImageClearClickListener) {
		clearPictureButton.setOnClickListener(onImageClearClickListener);
	}
	
	public void setOnImageClickListener(OnClickListener onImageClickListener) {
		imageView.setOnClickListener(onImageClickListener);
	}
	
	public void setOnTakePictureClickListener(OnClickListener onTakePictureClickListener) {
		takePictureButton.setOnClickListener(onTakePictureClickListener);
	}
	
	/**
	 * Does nothing when gallery picking is off, since the pick button then does not exist.
	 */
	public void setOnPickPictureClickListener(OnClickListener onPickPictureClickListener) {
		if (pickPictureButton != null) {
			pickPictureButton.setOnClickListener(onPickPictureClickListener);
		}
	}

	public Button getTakePictureButton() {
		return takePictureButton;
	}

	public Button getClearPictureButton() {
		return clearPictureButton;
	}

	public Button getPickPictureButton() {
		return pickPictureButton;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ImageControl getField() {
		return item;
	}

	/**
	 * Inflates with attachToRoot false so the template's layout params are resolved against box,
	 * then adds the spacer explicitly. Nothing is added when the field has no spacer on top.
	 */
	public static void addSpacer(LinearLayout box, FormField p, Context context) {
		if (p.hasSpacerOnTop()) {
			View spacer = LayoutInflater.from(context).inflate(
					R.layout.spacer_template, box, false);
			box.addView(spacer);
		}
	}

	public LinearLayout getTakePictureControls() {
		return takePictureControls;
	}

	public LinearLayout getExternalPart() {
		return externalPart;
	}

	/**
	 * Lets a caller replace the detached part; this class does not read it again after
	 * construction.
	 */
	public void setExternalPart(LinearLayout externalPart) {
		this.externalPart = externalPart;
	}
}
