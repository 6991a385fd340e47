/*
 * Builds a toolbar for a FieldSet: an optional title, a row of action buttons and a progress
 * summary, added as one vertical block to the given parent. The constructor first groups the set's
 * fields by input source, then builds a button for each scan, take-picture and gallery group,
 * hides the in-field take-picture controls of every picture input, and finally sets the button
 * states and the summary. Each button forwards a click to the matching control of the first
 * pending field in its group, found in the views map by field title. refresh, part of
 * FieldController, shows answered views, hides unanswered ones and updates the buttons again.
 */
package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.CompoundTextField;
import msc.loctracker.fieldservice.android.wizard.form.FieldSet;
import msc.loctracker.fieldservice.android.wizard.form.FormField;
import msc.loctracker.fieldservice.android.wizard.form.FormItem;
import msc.loctracker.fieldservice.android.wizard.form.ImageControl;

public class WizardStepView implements FieldController {
    /**
     * Form views keyed by field title; lookups use FormField.getTitle, and a field with no entry
     * is skipped everywhere.
     */
    private Map<String, DynamicView> pageViews;
    private FieldSet fieldModel;
    private LinearLayout resourcesContainer;
    /**
     * Fields grouped by how they are filled; the insertion order from groupSteps decides the order
     * of the buttons.
     */
    private Map<WizardStep.SourceType, WizardStep> actionGroups;
    private ViewGroup rootContainer;
    /**
     * Time of the last accepted click from any of the three buttons, shared so a click on one also
     * blocks the others for one second.
     */
    private long mLastClickTimeArea = 0;
    private TextView summaryText;

    public WizardStepView(FieldSet model, Map<String, DynamicView> views, LinearLayout parent, boolean hideSectionTitle) {
        pageViews = views;
        fieldModel = model;
        resourcesContainer = parent;
        // Order matters: buildButtons reads actionGroups from groupSteps, and updateButtons needs
        // the tagged buttons and summaryText that buildButtons creates.
        groupSteps();

        buildButtons(parent.getContext(), hideSectionTitle);

        hideAllPictureControls();

        updateButtons();
    }


    private void buildButtons(Context context, boolean hideSectionTitle) {
        final LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A right margin of 4 * 9 = 36 pixels separates the buttons in the row.
        btnParams.setMargins(0, 0, 4 * 9, 0);

        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(fieldModel.getTitle())) {
            if (!hideSectionTitle) {
                TextView titleText = new TextView(context);
                titleText.setText(fieldModel.getTitle());
                rootView.addView(titleText);
            }
        }

        LinearLayout buttonBox = new LinearLayout(context);
        buttonBox.setOrientation(LinearLayout.HORIZONTAL);
        buttonBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(buttonBox);

        LinearLayout totalBox = new LinearLayout(context);
        totalBox.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        totalBox.setLayoutParams(params);
        rootView.addView(totalBox);

        summaryText = new TextView(context);
        totalBox.addView(summaryText);

        // rootContainer is what getRoot returns; the block is added to the parent before the
        // buttons are filled in, and buttons appear in the horizontal row in actionGroups order.
        rootContainer = rootView;
        resourcesContainer.addView(rootView);

        // Only SCAN_DOCUMENT, TAKE_PICTURE and SELECT_FROM_GALLERY groups get a button;
        // TAKE_SIGNATURE and SCAN_BARCODE groups are passed over. The tag set on each button is
        // how updateButtons finds it again.
        for (final WizardStep step : actionGroups.values()) {
            Button iconBtn = null;
            switch (step.getType()) {
                case SCAN_DOCUMENT:
                    iconBtn = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button_with_borders, null);
                    iconBtn.setLayoutParams(btnParams);
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_icon_6_512);
                    // Bounds of 45 x 45 pixels must be set because setCompoundDrawables draws with
                    // the bounds the drawable already has.
                    img.setBounds(0, 0, 45, 45);
                    iconBtn.setCompoundDrawables(img, null, null, null);
                    iconBtn.setText(context.getString(R.string.wizard_button_scan));
                    iconBtn.setTag(WizardStep.SourceType.SCAN_DOCUMENT);
                    iconBtn.setSingleLine(true);
                    iconBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Debounce example: with the last accepted click at 5000 ms, a click
                            // at 5600 ms is ignored without moving the timestamp, and one at 6100
                            // ms goes through.
                            if (SystemClock.elapsedRealtime() - mLastClickTimeArea < 1000) {
                                return;
                            }
                            mLastClickTimeArea = SystemClock.elapsedRealtime();
                            // Only the first pending field is acted on; if none is pending, or its
                            // view is missing or not a PictureInputView, the click does nothing.
                            // callOnClick invokes the field's own listener directly, so it does
                            // not depend on that button being visible.
                            FormField pending = step.findFirstPending();
                            if (pending != null) {
                                DynamicView dw = pageViews.get(pending.getTitle());
                                ViewGroup view2 = dw != null ? dw.getView() : null;
                                if (view2 != null && view2 instanceof PictureInputView) {
                                    ((PictureInputView) view2).getTakePictureButton().callOnClick();
                                }
                            }
                        }
                    });
                    buttonBox.addView(iconBtn);
                    break;
                case TAKE_PICTURE:
                    iconBtn = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button_with_borders, null);
                    iconBtn.setLayoutParams(btnParams);
                    img = context.getResources().getDrawable(R.drawable.ic_image_camera_alt);
                    img.setBounds(0, 0, 45, 45);
                    iconBtn.setCompoundDrawables(img, null, null, null);
                    iconBtn.setText(context.getString(R.string.wizard_button_take_pic));
                    iconBtn.setTag(WizardStep.SourceType.TAKE_PICTURE);
                    iconBtn.setSingleLine(true);
                    iconBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SystemClock.elapsedRealtime() - mLastClickTimeArea < 1000) {
                                return;
                            }
                            mLastClickTimeArea = SystemClock.elapsedRealtime();
                            // Same flow as the scan button; both forward to the field's
                            // take-picture button, so the two groups differ only in which fields
                            // they hold.
                            FormField pending = step.findFirstPending();
                            if (pending != null) {
                                DynamicView dw = pageViews.get(pending.getTitle());
                                ViewGroup view2 = dw != null ? dw.getView() : null;
                                if (view2 != null && view2 instanceof PictureInputView) {
                                    ((PictureInputView) view2).getTakePictureButton().callOnClick();
                                }
                            }
                        }
                    });
                    buttonBox.addView(iconBtn);
                    break;
                case SELECT_FROM_GALLERY:
                    iconBtn = (Button) LayoutInflater.from(context).inflate(R.layout.custom_button_with_borders, null);
                    iconBtn.setLayoutParams(btnParams);
                    img = context.getResources().getDrawable(R.drawable.ic_folder_multiple_image_grey600_24dp);
                    img.setBounds(0, 0, 45, 45);
                    iconBtn.setCompoundDrawables(img, null, null, null);
                    iconBtn.setText(context.getString(R.string.wizard_button_select_from_gallery));
                    iconBtn.setTag(WizardStep.SourceType.SELECT_FROM_GALLERY);
                    iconBtn.setSingleLine(true);
                    iconBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (SystemClock.elapsedRealtime() - mLastClickTimeArea < 1000) {
                                return;
                            }
                            mLastClickTimeArea = SystemClock.elapsedRealtime();
                            // Same flow, but forwards to the field's pick-picture button to choose
                            // an existing image.
                            FormField pending = step.findFirstPending();
                            if (pending != null) {
                                DynamicView dw = pageViews.get(pending.getTitle());
                                ViewGroup view2 = dw != null ? dw.getView() : null;
                                if (view2 != null && view2 instanceof PictureInputView) {
                                    ((PictureInputView) view2).getPickPictureButton().callOnClick();
                                }
                            }
                        }
                    });
                    buttonBox.addView(iconBtn);
                    break;
            }
        }
    }

    private void updateButtons() {
        // Each button is enabled only while its group has at least one pending field. The tag
        // lookup finds a button for these three types because buildButtons walked the same map.
        for (WizardStep s : actionGroups.values()) {
            switch (s.getType()) {
                case SCAN_DOCUMENT: {
                    Button btn2 = (Button) resourcesContainer.findViewWithTag(WizardStep.SourceType.SCAN_DOCUMENT);
                    if (s.countPending() == 0) {
                        btn2.setEnabled(false);
                    } else {
                        btn2.setEnabled(true);
                    }
                }
                break;
                case TAKE_PICTURE: {
                    Button btn2 = (Button) resourcesContainer.findViewWithTag(WizardStep.SourceType.TAKE_PICTURE);
                    if (s.countPending() == 0) {
                        btn2.setEnabled(false);
                    } else {
                        btn2.setEnabled(true);
                    }
                }
                break;
                case SELECT_FROM_GALLERY: {

                    Button btn2 = (Button) resourcesContainer.findViewWithTag(WizardStep.SourceType.SELECT_FROM_GALLERY);
                    if (s.countPending() == 0) {
                        btn2.setEnabled(false);
                    } else {
                        btn2.setEnabled(true);
                    }
                }
                break;
            }
        }

        // Example: 2 of 5 fields answered with threshold 3 gives the total text built from 2 and
        // 5, then the required text and 3, wrapped in "( " and " )"; a threshold of 0 or less
        // drops the required part.
        String info = "( " + summaryText.getContext().getString(R.string.wizard_total_views,
                "" + fieldModel.countAnswered(), "" + fieldModel.countFields());
        if (fieldModel.getThreshold() > 0) {
            info += " " + summaryText.getContext().getString(R.string.wizard_required_q) + " " + fieldModel.getThreshold();
        }
        info += " )";
        summaryText.setText(info);
    }


    private void groupSteps() {
        // Each group's number starts at 0 and rises by one per added entry, so it equals the
        // number of entries added here.
        Map<WizardStep.SourceType, WizardStep> map = new LinkedHashMap<WizardStep.SourceType, WizardStep>();
        for (FormField entry : fieldModel.getFields()) {
            // Type checks run in this order and the first match wins; a field matching none of the
            // three is left out of every group.
            if (entry instanceof ImageControl) {
                ImageControl timage = (ImageControl) entry;
                // An image field lands in exactly one of SCAN_DOCUMENT or TAKE_PICTURE, and also
                // in SELECT_FROM_GALLERY when gallery picking is allowed. Example: a scanner field
                // with gallery allowed leaves both SCAN_DOCUMENT and SELECT_FROM_GALLERY at number
                // 1.
                if (timage.getProcessingConfig().scanner) {
                    WizardStep entrie = map.get(WizardStep.SourceType.SCAN_DOCUMENT);
                    if (entrie == null) {
                        entrie = new WizardStep(WizardStep.SourceType.SCAN_DOCUMENT, 0);
                        map.put(WizardStep.SourceType.SCAN_DOCUMENT, entrie);
                    }
                    entrie.setNumber(entrie.getNumber() + 1);
                    entrie.addEntry(entry);
                } else {
                    WizardStep entrie = map.get(WizardStep.SourceType.TAKE_PICTURE);
                    if (entrie == null) {
                        entrie = new WizardStep(WizardStep.SourceType.TAKE_PICTURE, 0);
                        map.put(WizardStep.SourceType.TAKE_PICTURE, entrie);
                    }
                    entrie.setNumber(entrie.getNumber() + 1);
                    entrie.addEntry(entry);
                }

                if (timage.getProcessingConfig().allowPickFromGallery) {
                    WizardStep entrie = map.get(WizardStep.SourceType.SELECT_FROM_GALLERY);
                    if (entrie == null) {
                        entrie = new WizardStep(WizardStep.SourceType.SELECT_FROM_GALLERY, 0);
                        map.put(WizardStep.SourceType.SELECT_FROM_GALLERY, entrie);
                    }
                    entrie.setNumber(entrie.getNumber() + 1);
                    entrie.addEntry(entry);
                }


            } else if (entry instanceof FormItem) {
                WizardStep entrie = map.get(WizardStep.SourceType.TAKE_SIGNATURE);
                if (entrie == null) {
                    entrie = new WizardStep(WizardStep.SourceType.TAKE_SIGNATURE, 0);
                    map.put(WizardStep.SourceType.TAKE_SIGNATURE, entrie);
                }
                entrie.setNumber(entrie.getNumber() + 1);
                entrie.addEntry(entry);
            } else if (entry instanceof CompoundTextField) {
                WizardStep entrie = map.get(WizardStep.SourceType.SCAN_BARCODE);
                if (entrie == null) {
                    entrie = new WizardStep(WizardStep.SourceType.SCAN_BARCODE, 0);
                    map.put(WizardStep.SourceType.SCAN_BARCODE, entrie);
                }
                entrie.setNumber(entrie.getNumber() + 1);
                entrie.addEntry(entry);
            }
        }
        this.actionGroups = map;
    }

    @Override
    public void refresh() {
        Iterator<FormField> fields = fieldModel.getFields().iterator();
        while (fields.hasNext()) {
            FormField f = fields.next();
            // Only fields without a component are toggled; their views stay visible only once
            // answered, so unanswered ones disappear from the form. Button states and the summary
            // are then recomputed for the new answers.
            if (f != null && (!f.hasComponent())) {
                DynamicView dynamicView = pageViews.get(f.getTitle());
                View view = dynamicView != null ? dynamicView.getView() : null;
                if (view != null) {
                    if (f.isAnswered()) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        updateButtons();
    }

    private void hideAllPictureControls() {
        for (FormField f : fieldModel.getFields()) {
            // Same selection as refresh; runs once from the constructor, so the in-field
            // take-picture controls stay hidden, leaving the toolbar buttons to start a capture.
            if (f != null && (!f.hasComponent())) {
                DynamicView dw = pageViews.get(f.getTitle());
                ViewGroup v = dw != null ? dw.getView() : null;
                if (v != null) {
                    hideTakePictureControls(v);
                }
            }
        }
    }

    private void hideTakePictureControls(View v) {
        // Only PictureInputView has controls to hide; barcode and signature views are left as they
        // are.
        if (v instanceof PictureInputView) {
            PictureInputView view = (PictureInputView) v;
            view.getTakePictureControls().setVisibility(View.GONE);
        } else if (v instanceof BarcodeInputView) {
        } else if (v instanceof SignatureFieldView) {
        }
    }

    @Override
    public String getRuleTag() {
        return fieldModel.getRule().getTag();
    }

    @Override
    public ViewGroup getRoot() {
        return rootContainer;
    }
}
