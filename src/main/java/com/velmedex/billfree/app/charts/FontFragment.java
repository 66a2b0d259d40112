/*
 * Loads the Open Sans regular and light typefaces from the app's assets when a fragment is
 * created, so subclasses can style text with them.
 */
package com.velmedex.billfree.app.charts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

public abstract class FontFragment extends Fragment {

    /**
     * Both stay null until onCreate has run.
     */
    protected Typeface regularTypeface, lightTypeface;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regularTypeface = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Light.ttf");
    }

}
