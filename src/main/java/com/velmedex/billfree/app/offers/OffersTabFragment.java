/*
 * Shows the online-offers tabs: a TabLayout bound to a ViewPager whose pager adapter depends on
 * the "betaSwitch" default shared preference. onViewCreated finds the views, binds the tabs and
 * sets the adapter. onResume runs after it, reads the preference again and replaces the adapter,
 * so a changed setting takes effect on return. When the fragment has arguments, the second page is
 * selected. The fragment also moves the host activity's view along with the app bar.
 */
package com.velmedex.billfree.app.offers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.CouponsOffersPagerAdapter;
import com.velmedex.billfree.app.TwoTabPagerAdapter;

public class OffersTabFragment extends Fragment {

    TabLayout tabLayout;
    ViewPager viewPager;
    boolean betaEnabled;
    Bundle arguments;
    Activity hostActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Stored only when the context is an Activity; the offset listener below casts it to
            // NavMainActivity, so the fragment expects to be hosted there.
            this.hostActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_offers,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Defaults to false, which selects TwoTabPagerAdapter when the preference was never set.
        betaEnabled = sharedPreferences.getBoolean("betaSwitch",false);
        if (betaEnabled) {
            viewPager.setAdapter(new CouponsOffersPagerAdapter(getChildFragmentManager(), getContext()));
            // Any non-null arguments bundle selects page 1, the second tab, whatever it contains.
            if (arguments != null){
                viewPager.setCurrentItem(1);
            }
        } else {
            viewPager.setAdapter(new TwoTabPagerAdapter(getChildFragmentManager(), getContext()));
            if (arguments != null){
                viewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        arguments = getArguments();

        //moves the activity's view along with the app bar offset
        AppBarLayout appBarLayout = (AppBarLayout) tabLayout.getParent();
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // verticalOffset is 0 when the app bar is fully shown and negative as it scrolls away,
            // so negating it gives a positive translation: an offset of -48 sets translationY to
            // 48.
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                ((NavMainActivity)hostActivity).getMoveView().setTranslationY(verticalOffset * -1);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean betaEnabled = sharedPreferences.getBoolean("betaSwitch",false);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabLayout.setupWithViewPager(viewPager);
        // Keeps pages within two of the current one attached, so they are not recreated while
        // swiping between the tabs.
        viewPager.setOffscreenPageLimit(2);
        if (betaEnabled) {
            viewPager.setAdapter(new CouponsOffersPagerAdapter(getChildFragmentManager(), getContext()));
            if (arguments != null){
                viewPager.setCurrentItem(1);
            }
        } else {
            viewPager.setAdapter(new TwoTabPagerAdapter(getChildFragmentManager(), getContext()));
            if (arguments != null){
                viewPager.setCurrentItem(1);
            }
        }
    }


}
