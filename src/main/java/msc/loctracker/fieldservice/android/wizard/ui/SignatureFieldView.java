/*
 * Builds a form row for a signature field: an optional spacer, then a horizontal row split evenly
 * between a title column and an image column. The title column holds the label and the
 * take-signature button, and the image column holds the signature ImageView and the clear button.
 * The constructor sets which button shows from whether the form item already has a value, and
 * nothing here changes that visibility later; the getters expose the buttons and image for that.
 * The views take their ids from the form item, and the three listener setters attach click
 * handlers to the take button, the clear button and the image.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;

public class SignatureFieldView extends LinearLayout {
    private FormItem formItem;
    private Button takeSignatureButton;
    private Button clearSignatureButton;
    private ImageView imageView;

    public SignatureFieldView(FormItem formItem, Context context) {
        super(context);
        this.formItem = formItem;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The spacer is added to this vertical layout before the row, so it appears above the
        // title and image.
        PictureInputView.addSpacer(this, this.formItem, context);

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(HORIZONTAL);
        LayoutParams layoutParamsParent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The form item's four margins apply to the whole row, not to the individual columns.
        layoutParamsParent.setMargins(this.formItem.getMarginLeft(), this.formItem.getMarginTop(), this.formItem.getMarginRight(), this.formItem.getMarginBottom());
        parent.setLayoutParams(layoutParamsParent);
        this.addView(parent);

        // add title text view
        LinearLayout titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(HORIZONTAL);
        // Zero width with weight 1 here and on the image container below splits the row 50/50
        // between title and image.
        titleContainer.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(titleContainer);
        TextView textView = new TextView(context);
        // Summary title and display label are joined with no separator, so any spacing must
        // already be part of those strings.
        textView.setText(this.formItem.getSummaryTitle() + this.formItem.getDisplayLabel());
        if (this.formItem.isImportant()){
            textView.setTextAppearance(context, R.style.WizardFormLabelBold);
        }
        else{
            textView.setTextAppearance(context, R.style.WizardFormLabel);
        }
        LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 36-pixel right margin separates the label from the take-signature button that
        // follows it in the same container.
        textLayoutParams.setMargins(0, 0, 36, 0);
        textView.setLayoutParams(textLayoutParams);
        titleContainer.addView(textView);

        // add image view
        LinearLayout imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(HORIZONTAL);
        imageContainer.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        parent.addView(imageContainer);
        imageView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        layoutParams.setMargins(15,0,0,15);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(layoutParams);
        // The id comes from the form item, so the image can be found by that id in the view
        // hierarchy.
        imageView.setId(this.formItem.getImageViewId());
        imageContainer.addView(imageView);

        // add take signature button
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root layout params from the XML, which is why
        // explicit wrap-content params are set right after.
        takeSignatureButton = (Button) inflater.inflate(R.layout.custom_button, null);
        takeSignatureButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Drawable iconSignature = context.getResources().getDrawable(R.drawable.ic_signature);
        // setCompoundDrawables draws only within the bounds the drawable already has, so the icon
        // is given a 60x60 pixel box here.
        iconSignature.setBounds(0, 0, 60, 60);
        takeSignatureButton.setCompoundDrawables(iconSignature, null, null, null);
        takeSignatureButton.setId(this.formItem.getTakeSignatureButtonId());
        titleContainer.addView(takeSignatureButton);
        takeSignatureButton.setVisibility((!TextUtils.isEmpty(this.formItem.getValue()))?GONE:VISIBLE);


        // add clear signature button
        clearSignatureButton = (Button) inflater.inflate(R.layout.custom_button, null);
        clearSignatureButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Drawable iconRemove = context.getResources().getDrawable(R.drawable.ic_action_remove);
        iconRemove.setBounds(0, 0, 60, 60);
        clearSignatureButton.setCompoundDrawables(iconRemove, null, null, null);
        clearSignatureButton.setVisibility((TextUtils.isEmpty(this.formItem.getValue()))?GONE:VISIBLE);
        clearSignatureButton.setId(this.formItem.getClearButtonId());
        imageContainer.addView(clearSignatureButton);
    }

    /**
     * Each setter replaces whatever click listener the view had; clicks do nothing until the
     * matching setter is called.
     */
    public void setOnImageClearClickListener(OnClickListener onClickListener){
        clearSignatureButton.setOnClickListener(onClickListener);
    }

    public void setOnImageClickListener(OnClickListener onClickListener){
        imageView.setOnClickListener(onClickListener);
    }

    public void setOnTakeSignatureClickListener(OnClickListener onClickListener) {
        takeSignatureButton.setOnClickListener(onClickListener);
    }

    public Button getTakeSignatureButton(){
        return takeSignatureButton;
    }

    public Button getClearSignatureButton(){
        return clearSignatureButton;
    }

    public ImageView getImageView(){
        return imageView;
    }

    public FormItem getField(){
        return formItem;
    }

}
