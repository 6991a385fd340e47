/*
 * A list preference whose summary text can be recoloured. setSummaryColor stores a colour resource
 * id, and each time the row's view is bound, the summary TextView is given that colour.
 */
package msc.loctracker.fieldservice.android.utils;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomListPreference extends ListPreference {
    int summaryColor = 0;

    public CustomListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    public CustomListPreference(final Context context) {
        super(context);

    }

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        final TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        // Zero, the default, keeps the theme's summary colour. The stored value is looked up as a
        // resource id, not used as a raw colour.
        if (summaryView != null && summaryColor > 0) {
            summaryView.setTextColor(getContext().getResources().getColor(summaryColor));
        }
    }

    public void setSummaryColor(final int color) {
        summaryColor = color;
    }
}
