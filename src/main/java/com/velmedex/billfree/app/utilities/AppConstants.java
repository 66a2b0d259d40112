/*
 * Holds shared static values: date and time formatters pinned to Locale.US, a list of document
 * MIME types, and a name-to-coordinate map that the static initializer fills once, when the class
 * is first loaded.
 */
package com.velmedex.billfree.app.utilities;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TreeMap;

public class AppConstants {

    /**
     * Pattern gives a two-digit day, a three-letter month and a four-digit year, joined by
     * hyphens. Locale.US keeps the month in English whatever the device locale.
     */
    public static final DateFormat dateFormatDmmmYyyy = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Uses fixed-width digits only, with the most significant field first, so strings in this
     * format sort in time order.
     */
    public static final SimpleDateFormat compactTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public static final SimpleDateFormat dateFormatDdMmmYyyy = new SimpleDateFormat("dd MMM yyyy", Locale.US);

    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH-mm-ss", Locale.US);

    public static final String[] documentMimeTypes = {"application/pdf","application/msword","text/*",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

    /**
     * This is a TreeMap, so iteration follows key order and "Home" comes before "Office".
     */
    public static final TreeMap<String, LatLng> officeLocations = new TreeMap<String, LatLng>();

    static {
        officeLocations.put("Office", new LatLng(28.591219, 77.368993));
        officeLocations.put("Home", new LatLng(28.594613,77.365546));
    }
}
