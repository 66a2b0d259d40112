/*
 * Shows one category in two tabs, All and Merchant, and builds each tab's fragment from the path
 * segments of the launching intent's data uri. Segment 2 gives the title and both fragments'
 * "selectionArgs", and segment 1 is the All tab's "selection".
 */
package com.velmedex.billfree.app;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class SelectedCategoryActivity extends AppCompatActivity {

    private CategoryPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Uri categoryUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_category);

        // The data uri needs at least three path segments; for /x/type/Food, segment 1 is type and
        // segment 2, Food, becomes the title.
        categoryUri = getIntent().getData();
        setTitle(categoryUri.getPathSegments().get(2));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.selectedCategoryTabLayout);

        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up finishes the activity, which goes back to the activity below and not to a declared
        // parent.
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public class CategoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter keeps created fragments in the manager, so getItem runs only when a
         * tab has no fragment there yet.
         */
        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {

            // Positions other than 0 and 1 return null, and getCount limits the pager to those
            // two.
            Fragment frag = null;
            switch (position){
                case 0:
                    frag = new AllSelectedCategoryFragment();
                    Bundle b = new Bundle();
                    // The All tab gets both segments, and the Merchant tab gets only the category
                    // name.
                    b.putString("selection", categoryUri.getPathSegments().get(1));
                    b.putString("selectionArgs", categoryUri.getPathSegments().get(2));
                    frag.setArguments(b);
                    break;

                case 1:
                    frag = new MerchantCategoryFragment();
                    Bundle a = new Bundle();
                    a.putString("selectionArgs", categoryUri.getPathSegments().get(2));
                    frag.setArguments(a);
                    break;

            }
            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;
            switch (position){
                case 0:
                    title = "All";
                    break;
                case 1:
                    title = "Merchant";
                    break;
            }
            return title;
        }
    }
}
