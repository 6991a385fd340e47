package msc.loctracker.fieldservice.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * Full-screen overlay shown by SeriousNotifier. Built in code it inflates
 * R.layout.serious_notification into itself; that layout's inner box (id serious_notification,
 * holding text, go_to_button and close_button) is this class too, built from XML, and does not
 * inflate again.
 */
public class SeriousNotificationLayout extends RelativeLayout {

    public SeriousNotificationLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.serious_notification, this, true);
    }

    public SeriousNotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
