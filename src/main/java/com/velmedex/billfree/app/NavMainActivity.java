package com.velmedex.billfree.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velmedex.billfree.app.data.UserManager;
import com.velmedex.billfree.app.data.preview.BillsFragment;
import com.velmedex.billfree.app.loyalty.LoyaltyFragment;
import com.velmedex.billfree.app.offers.OffersTabFragment;
import com.velmedex.billfree.app.onlineDiscovery.OnlineDiscoveryFragment;
import com.velmedex.billfree.app.sync.SyncScheduler;
import com.velmedex.billfree.app.venderOptions.VendorActivity;

import java.util.Calendar;

/**
 * The main screen after login: bills (home), categories, the year's spending charts, offers and
 * loyalty cards, switched by the bottom navigation.
 */
public class NavMainActivity extends AppCompatActivity {

    private BottomNavigationView navigation;

    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showFragment(new BillsFragment());
                    return true;
                case R.id.navigation_categories:
                    showFragment(new CategoryListFragment());
                    return true;
                case R.id.navigation_charts:
                    showCharts();
                    return true;
                case R.id.navigation_offers:
                    showFragment(new OffersTabFragment());
                    return true;
                case R.id.navigation_loyalty:
                    showFragment(new LoyaltyFragment());
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_main);
        getSupportActionBar().setTitle(R.string.app_name);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        if (savedInstanceState == null) {
            showFragment(new BillsFragment());
            SyncScheduler.scheduleSync(this);
            SyncScheduler.scheduleSettingRemindFeedback(this);
        }
    }

    private void showFragment(Fragment fragment) {
        findViewById(R.id.nav_container).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_charts).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_container, fragment).commit();
    }

    private void showCharts() {
        Bundle args = new Bundle();
        args.putString("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        Fragment barChart = new BarChartFragment();
        barChart.setArguments(args);
        Fragment pieChart = new CategoryPieChartFragment();
        pieChart.setArguments(new Bundle(args));
        findViewById(R.id.nav_container).setVisibility(View.GONE);
        findViewById(R.id.nav_charts).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_bar_chart, barChart)
                .replace(R.id.nav_pie_chart, pieChart).commit();
    }

    /**
     * The view that OffersTabFragment moves along with its app bar.
     */
    public View getMoveView() {
        return navigation;
    }

    /**
     * OffersFragment's progress dialog was cancelled: back to the home.
     */
    public void onLoadingCancelled() {
        navigation.setSelectedItemId(R.id.navigation_home);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nav_main, menu);
        UserManager userManager = new UserManager(this);
        menu.findItem(R.id.nav_online_discovery).setVisible(userManager.hasOnlineDiscovery());
        menu.findItem(R.id.nav_vendor).setVisible(userManager.isVendor());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_search:
                startActivity(new Intent(this, SearchResultActivity.class));
                return true;
            case R.id.nav_starred:
                startActivity(new Intent(this, StarredActivity.class));
                return true;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.nav_online_discovery:
                showFragment(new OnlineDiscoveryFragment());
                return true;
            case R.id.nav_vendor:
                startActivity(new Intent(this, VendorActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
