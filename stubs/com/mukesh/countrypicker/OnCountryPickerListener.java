/*
 * Stand-in for the country picker library's OnCountryPickerListener (com.mukesh.countrypicker, not
 * served): told which country was picked.
 */
package com.mukesh.countrypicker;

public interface OnCountryPickerListener {
    void onSelectCountry(Country country);
}
