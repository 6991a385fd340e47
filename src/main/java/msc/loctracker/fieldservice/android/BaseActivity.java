/*
 * Base class for the app's activities. It reapplies the saved locale on creation and can set up a
 * toolbar with up navigation and a logo. While paused it posts a return-to-app notification, which
 * it cancels on resume; subclasses supply the activity class and may override the id.
 */
package msc.loctracker.fieldservice.android;

import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import msc.loctracker.fieldservice.android.utils.SystemUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getCanonicalName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the locale is set before a subclass inflates its
        // layout.
        ApplicationContextHandler.getInstance().loadSavedLocale();
    }

    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A 16 px right inset separates the logo from the title; the other sides stay at 0.
            InsetDrawable icon = new InsetDrawable(getDrawable(R.drawable.top_bar_logo), 0,0,16,0);
            getSupportActionBar().setLogo(icon);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A subclass returning -1 opts out; onResume cancels under the same id, so both must
        // agree.
        if (getActivityId() != -1) {
            SystemUtils.addReturnToAppNotification(this, getActivityId(), getActivityClass(), getIntent().getExtras());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getActivityId() != -1) {
            SystemUtils.cancelNotification(getActivityId());
        }
    }

    /**
     * Default id for every subclass that does not override it.
     */
    protected int getActivityId() {
        return 1000000;
    }

    protected abstract Class<?> getActivityClass();

}
