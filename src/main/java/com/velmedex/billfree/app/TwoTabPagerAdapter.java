/*
 * Supplies a two-page pager with the coupons page from OffersFragment and the user's offers page,
 * each with a fixed tab title.
 */
package com.velmedex.billfree.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velmedex.billfree.app.offers.myOffers.MyOffersFragment;

public class TwoTabPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    private String[] titles = new String[] { "Coupons", "My Offers"};
    /**
     * getCount returns this value and getPageTitle indexes titles directly, so the two must agree.
     */
    private int pageCount = 2;

    public TwoTabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context=context;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position)
        {
            case 0:
                f = new OffersFragment();
                break;

            // Every position other than 0 yields MyOffersFragment, and each call builds a new
            // instance.
            default:
                f = new MyOffersFragment();
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
