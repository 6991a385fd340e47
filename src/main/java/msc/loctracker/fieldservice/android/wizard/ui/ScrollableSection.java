package msc.loctracker.fieldservice.android.wizard.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import msc.loctracker.fieldservice.android.R;
import msc.loctracker.fieldservice.android.wizard.form.Component;
import msc.loctracker.fieldservice.android.wizard.form.FieldSet;
import msc.loctracker.fieldservice.android.wizard.form.PageGroup;

/**
 * Controller for a field set in the scrollable area of a page. Each component of the set gets a
 * check box: checking it shows the component's fields on the page and unchecking hides them. The
 * visible components are saved into the page bundle, so a restore brings the same choice back. A
 * summary line counts the set's answered fields as WizardStepView does.
 */
public class ScrollableSection implements FieldController {
    private PageGroup page;
    private FieldSet fieldModel;
    private Map<String, DynamicView> pageViews;
    private Map<String, CheckBox> checkBoxes = new LinkedHashMap<>();
    private ViewGroup rootContainer;
    private TextView summaryText;

    /**
     * views must already hold the component holders, which the page builds before its
     * controllers.
     */
    public ScrollableSection(PageGroup page, FieldSet model, Map<String, DynamicView> views, LinearLayout parent,
                             boolean hideSectionTitle, Context context) {
        this.page = page;
        this.fieldModel = model;
        this.pageViews = views;

        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(fieldModel.getTitle()) && !hideSectionTitle) {
            TextView titleText = new TextView(context);
            titleText.setText(fieldModel.getTitle());
            rootView.addView(titleText);
        }

        for (final Component component : fieldModel.getComponents()) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(component.getTitle());
            checkBox.setChecked(component.isVisible());
            // The state comes from the component, not from the view's saved state.
            checkBox.setSaveEnabled(false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // refresh() also sets the box, and then the component already agrees.
                    if (component.isVisible() != isChecked) {
                        showComponent(component, isChecked);
                    }
                }
            });
            rootView.addView(checkBox);
            checkBoxes.put(component.getKey(), checkBox);
        }

        summaryText = new TextView(context);
        rootView.addView(summaryText);

        rootContainer = rootView;
        parent.addView(rootView);

        updateSummary();
    }

    private void showComponent(Component component, boolean visible) {
        component.setVisible(visible);
        DynamicView holder = pageViews.get(component.getKey());
        if (holder != null) {
            if (visible) {
                holder.show();
            } else {
                holder.hide();
            }
        }
        page.saveVisibleComponents();
        page.notifyListener();
    }

    /**
     * Example: 3 answered of 5 fields with threshold 2 gives "( <total text for 3, 5> <required
     * text> 2 )".
     */
    private void updateSummary() {
        String info = "( " + summaryText.getContext().getString(R.string.wizard_total_views,
                "" + fieldModel.countAnswered(), "" + fieldModel.countFields());
        if (fieldModel.getThreshold() > 0) {
            info += " " + summaryText.getContext().getString(R.string.wizard_required_q) + " " + fieldModel.getThreshold();
        }
        info += " )";
        summaryText.setText(info);
    }

    /**
     * The boxes follow the components again, since a restore of the page may change which are
     * visible.
     */
    @Override
    public void refresh() {
        for (Component component : fieldModel.getComponents()) {
            CheckBox checkBox = checkBoxes.get(component.getKey());
            if (checkBox != null && checkBox.isChecked() != component.isVisible()) {
                checkBox.setChecked(component.isVisible());
            }
        }
        updateSummary();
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
