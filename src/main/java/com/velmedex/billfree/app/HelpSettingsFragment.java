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
        // Added once per fragment, not per view: a view made again (e.g. back from the back stack)
        // shows the same preferences.
        addPreferencesFromResource(R.xml.pref_setting_help);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        inflater.inflate(R.layout.fragment_setting_help, container, false);
        // The base class's list view, which shows the preferences added in onCreate, is what this
        // method returns.
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
