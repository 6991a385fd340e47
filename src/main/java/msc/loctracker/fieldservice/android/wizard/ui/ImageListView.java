/*
 * Builds a row of tappable image cells, one per answer of a Condition, in the order getItems
 * returns them. A cell whose answer has an image gets an equal share of the row width. A cell
 * without one shows a fixed placeholder icon at its natural size. The outer layout's orientation
 * follows the condition's horizontal flag, but it only ever holds the single horizontal row, so
 * the cells themselves always sit side by side.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.Answer;
import msc.loctracker.fieldservice.android.wizard.form.AnswerCallback;
import msc.loctracker.fieldservice.android.wizard.form.Condition;

/**
 * One tappable image per answer of the condition. A tap passes that answer to onImageClicked.
 */
public abstract class ImageListView extends LinearLayout implements AnswerCallback {
    /**
     * Kept only so getImages can hand the condition back; the cells are built once in the
     * constructor and are not rebuilt if it changes.
     */
    private Condition images;

    public ImageListView(Condition images, Context context) {
        super(context);
        this.images = images;
        // This orientation affects only this outer layout, which contains just the one child row
        // added below, so it does not change how the cells are arranged.
        this.setOrientation(images.isHorizontal()?HORIZONTAL:VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(HORIZONTAL);
        LayoutParams layoutParamsParent = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParamsParent.setMargins(0,0,0,0);
        parent.setLayoutParams(layoutParamsParent);
        this.addView(parent);

        // Every answer becomes exactly one cell in the horizontal parent, so the cell order
        // matches the item order.
        for(Answer image : this.images.getItems()){
             parent.addView(createImageCell(image, context));
        }
    }

    private LinearLayout createImageCell(final Answer image, Context context){
        ImageView imageView = new ImageView(context);
        // Zero width with weight 1 lets the image stretch across its container, and
        // adjustViewBounds keeps its aspect ratio while it scales.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        layoutParams.setMargins(7,0,7,15);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(layoutParams);
        if(image.hasImage()){
            // A positive resource id takes precedence over the URI, so an answer carrying both
            // shows the bundled drawable; zero or a negative id falls through to parsing getUri.
            if(image.getDrawableResId() > 0) {
                imageView.setImageDrawable(context.getDrawable(image.getDrawableResId()));
            }
            else {
                imageView.setImageURI(Uri.parse(image.getUri()));
            }
        }
        else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_autorenew_grey600_48dp));
        }

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClicked(image);
            }
        });

        LinearLayout imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(HORIZONTAL);
        // Weighted containers split the row equally among answers that have images, while
        // placeholder cells only wrap their icon. For example, three image answers and one
        // placeholder give each image a third of the width left after the placeholder.
        if(image.hasImage()) {
            imageContainer.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        } else {
            imageContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        imageContainer.addView(imageView);
        return imageContainer;
    }

    public Condition getImages(){
        return images;
    }
}
