/*
 * Supplies a three-page pager: coupons from OffersFragment, the user's offers, and nearby offers,
 * each page with a fixed tab title.
 */
package com.velmedex.billfree.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velmedex.billfree.app.geo.NearMeFragment;
import com.velmedex.billfree.app.offers.myOffers.MyOffersFragment;

public class CouponsOffersPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    private String[] titles = new String[] { "Coupons", "My Offers","Near Me"};
    /**
     * getCount returns this value and getPageTitle indexes titles directly, so it must equal the
     * length of titles.
     */
    private int pageCount = 3;

    public CouponsOffersPagerAdapter(FragmentManager fm, Context context) {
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
            case 1:
                f = new MyOffersFragment();
                break;
            // Every position other than 0 and 1 yields NearMeFragment; a fresh fragment instance
            // is built whenever the pager asks for a page.
            default:
                f = new NearMeFragment();

        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
