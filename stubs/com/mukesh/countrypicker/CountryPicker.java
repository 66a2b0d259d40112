/*
 * Stand-in for the country picker library's CountryPicker (com.mukesh.countrypicker, not served):
 * a dialog listing the regions libphonenumber knows, by their names; picking one hands the listener
 * that country's ISO code and dial code.
 */
package com.mukesh.countrypicker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker {
    private Context context;
    private OnCountryPickerListener listener;

    public void showDialog(FragmentManager fragmentManager) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
        final List<String> regions = new ArrayList<>(phoneUtil.getSupportedRegions());
        Collections.sort(regions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return displayName(a).compareToIgnoreCase(displayName(b));
            }
        });
        final String[] dialCodes = new String[regions.size()];
        String[] items = new String[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            dialCodes[i] = "+" + phoneUtil.getCountryCodeForRegion(regions.get(i));
            items[i] = displayName(regions.get(i)) + " (" + dialCodes[i] + ")";
        }
        new AlertDialog.Builder(context)
                .setTitle("Select country")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelectCountry(new Country(regions.get(which), dialCodes[which]));
                    }
                })
                .show();
    }

    private static String displayName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    public static class Builder {
        private Context context;
        private OnCountryPickerListener listener;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder listener(OnCountryPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public CountryPicker build() {
            CountryPicker picker = new CountryPicker();
            picker.context = context;
            picker.listener = listener;
            return picker;
        }
    }
}
