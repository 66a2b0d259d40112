/*
 * Stand-in for the country picker library's Country (com.mukesh.countrypicker, not served): a
 * country's ISO code ("IN") and its dial code ("+91").
 */
package com.mukesh.countrypicker;

public class Country {
    private final String code;
    private final String dialCode;

    public Country(String code, String dialCode) {
        this.code = code;
        this.dialCode = dialCode;
    }

    public String getCode() {
        return code;
    }

    public String getDialCode() {
        return dialCode;
    }
}
