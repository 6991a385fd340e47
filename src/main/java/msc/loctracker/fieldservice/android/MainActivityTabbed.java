package msc.loctracker.fieldservice.android;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import msc.loctracker.config.MenuItemList;

/**
 * The main screen: one tab for each menu item of the server config, in the config's order. The
 * "pref_tab" extra names the tab to open; without it the first one opens.
 */
public class MainActivityTabbed extends BaseActivity implements HomeFragment.FragmentListener,
        OrdersFragment.OnFragmentInteractionListener, MessagesFragment.OnFragmentInteractionListener,
        AccidentsListFragment.OnFragmentInteractionListener {

    private MenuItemList tabs;
    private MenuItemList.MenuItem2 currentTab;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabbed);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        tabs = ApplicationContextHandler.getInstance().getTabsPreference();
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.main_tabs);
        String[] titles = getResources().getStringArray(R.array.main_tab_titles);
        for (final MenuItemList.MenuItem2 item : tabs.getItems()) {
            if (createFragment(item) == null) {
                continue;
            }
            Button tab = new Button(this);
            tab.setText(titles[item.ordinal()]);
            tab.setTag(item);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(item);
                }
            });
            tabBar.addView(tab);
        }

        if (tabBar.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.main_no_tabs);
            ((FrameLayout) findViewById(R.id.main_tab_content)).addView(empty);
            return;
        }
        showTab(requestedTab(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (currentTab != null) {
            showTab(requestedTab(intent));
        }
    }

    /**
     * The tab the intent names, when it is one of the shown tabs; else the first shown tab.
     */
    private MenuItemList.MenuItem2 requestedTab(Intent intent) {
        MenuItemList.MenuItem2 item = MenuItemList.MenuItem2.fromName(intent.getStringExtra("pref_tab"));
        LinearLayout tabBar = (LinearLayout) findViewById(R.id.main_tabs);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (tabBar.getChildAt(i).getTag() == item) {
                return item;
            }
        }
        return (MenuItemList.MenuItem2) tabBar.getChildAt(0).getTag();
    }

    @Override
    public void showTab(MenuItemList.MenuItem2 item) {
        if (item == currentTab) {
            return;
        }
        if (currentFragment != null) {
            currentFragment.setUserVisibleHint(false);
        }
        currentTab = item;
        currentFragment = createFragment(item);
        currentFragment.setUserVisibleHint(true);
        getFragmentManager().beginTransaction().replace(R.id.main_tab_content, currentFragment, item.name()).commit();

        LinearLayout tabBar = (LinearLayout) findViewById(R.id.main_tabs);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            tabBar.getChildAt(i).setEnabled(tabBar.getChildAt(i).getTag() != item);
        }
        if (item == MenuItemList.MenuItem2.MESSAGES) {
            SeriousNotifier.getInstance().cancelMessageNotification();
        } else if (item == MenuItemList.MenuItem2.ORDERS) {
            SeriousNotifier.getInstance().cancelTripNotification();
        }
    }

    /**
     * Null for a menu item that has no screen.
     */
    private Fragment createFragment(MenuItemList.MenuItem2 item) {
        switch (item) {
            case HOME:
                return new HomeFragment();
            case MESSAGES:
                return new MessagesFragment();
            case ORDERS:
                return new OrdersFragment();
            case ACCIDENTS:
                return new AccidentsListFragment();
            case JOB_REPORT:
                return new JobReportListFragment();
            case SCANNER:
                return new ScannerReportListFragment();
            case EXPENSES:
                return new ExpensesReportsListFragment();
            case TRANSFER_ACT:
                return new FieldReportListFragment();
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.main_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Class<?> getActivityClass() {
        return MainActivityTabbed.class;
    }
}
