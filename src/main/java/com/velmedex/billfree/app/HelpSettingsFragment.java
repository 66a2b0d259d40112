package com.velmedex.billfree.app;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        inflater.inflate(R.layout.fragment_setting_help, container, false);
        // Preferences from pref_setting_help are added before the base class builds its list view.
        // That list view is what this method returns.
        addPreferencesFromResource(R.xml.pref_setting_help);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
