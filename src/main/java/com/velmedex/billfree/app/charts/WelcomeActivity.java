/*
 * Runs a five-page welcome slideshow in a ViewPager, with a row of dot indicators and Skip and
 * Next buttons. onCreate finds the views, sets the page list, attaches the adapter and wires the
 * listeners. Each page change redraws the dots and updates the Next label and Skip visibility.
 * Leaving happens through launchNextScreen, either by Skip at any time or by Next on the last
 * page; it picks the main screen or sign-up from stored credentials and replaces the task.
 */
package com.velmedex.billfree.app.charts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.SignUpActivity;
import com.velmedex.billfree.app.firebase.PreferenceStore;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SplashPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Page layout ids in display order. Their count drives the adapter, the dots and the last-page
     * checks; onCreate sets them before the adapter or listener can use them.
     */
    private int[] layouts;
    private Button skipButton;
    private Button nextButton;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // On the last page, index 4 of the five layouts, Next reads Start and Skip is hidden;
        // moving back to an earlier page restores both.
        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // Changing the next button text
            if (position == layouts.length - 1) {
                // last page
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
        
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Goes to NavMainActivity only when both the stored email and the auth token are non-empty;
     * otherwise goes to SignUpActivity.
     */
    private void launchNextScreen() {
        String email = PreferenceStore.getInstance(getApplicationContext()).getEmail();
        String authToken = PreferenceStore.getInstance(getApplicationContext()).getAuthToken();

        Intent intent;
        if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(authToken)) {
            intent = new Intent(WelcomeActivity.this, NavMainActivity.class);
        } else {
            intent = new Intent(WelcomeActivity.this, SignUpActivity.class);
        }

        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from the next screen
        // cannot return here; finish below also closes this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void updateDots(int currentPage) {
        // Every dot is removed and recreated rather than recoloured, so this works the same on the
        // first call and on later ones.
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Both colour arrays are indexed by page, not by dot, so all dots take the current
            // page's colour. Each array needs at least layouts.length entries.
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards the empty case, because with no layouts there is no dot to highlight.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Gives the index of the page that lies offset pages from the current one; for example, page 2
     * with offset 1 gives 3. The result is not range-checked here.
     */
    private int getItemOffset(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void makeStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Together with the layout flags set in onCreate, this lets page content show through
            // the status bar.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Lay the content out behind the status bar on API 21+
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        // layouts of all welcome sliders
        layouts = new int[]{
                R.layout.splash_screen_1,
                R.layout.splash_screen_2,
                R.layout.splash_screen_3,
                R.layout.splash_screen_4,
                R.layout.splash_screen_6
        };

        // Draws the dots for page 0 up front, because the page-change listener is registered only
        // below.
        updateDots(0);
        makeStatusBarTransparent();

        pagerAdapter = new SplashPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                launchNextScreen();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On the last page, index 4, next is 5, which is not below the five layouts, so
                // the else branch runs.
                int next = getItemOffset(1);

                if (next < layouts.length) {
                    viewPager.setCurrentItem(next);
                } else {
                    // Only this Next-on-last-page path calls resetIconCreated before leaving; Skip
                    // goes straight to launchNextScreen.
                    PreferenceStore.getInstance(getBaseContext()).resetIconCreated();
                    launchNextScreen();
                }
            }
        });
    }

    /**
     * Builds each page view on demand from layouts and uses the view itself as the page key.
     */
    public class SplashPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View newView = inflater.inflate(layouts[position], container, false);
            container.addView(newView);
            return newView;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // This identity check works because instantiateItem returns the same view it added to
            // the container.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
