package com.velmedex.billfree.app.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.charts.WelcomeActivity;
import com.velmedex.billfree.app.data.BillDatabaseHelper;
import com.velmedex.billfree.app.data.DataContract;
import com.velmedex.billfree.app.firebase.MyFirebaseInstanceIDService;
import com.velmedex.billfree.app.firebase.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by the screens, loaders and services.
 */
public class AppUtils {

    /**
     * Colours of the chart slices and bars, in order. The bar chart takes the colour at the index
     * of the pie slice that opened it, so both charts must read this one array.
     */
    public static final int[] CHART_COLORS = {
            0xFF26A69A, 0xFFEF5350, 0xFF42A5F5, 0xFFFFA726, 0xFFAB47BC, 0xFF66BB6A,
            0xFFEC407A, 0xFF8D6E63, 0xFF5C6BC0, 0xFFD4E157, 0xFF78909C, 0xFF29B6F6
    };

    /** Hour of the day (24 h clock) at which the first feedback reminder fires. */
    private static final int REMIND_HOUR = 19;

    /**
     * Form body of a request: each key of the JSON as key=value, URL-encoded as UTF-8 and joined
     * with '&', e.g. BfBills%5Bid%5D=12&auth_token=abc.
     */
    public static String getPostDataString(JSONObject json) throws JSONException, UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : buildParams(json).entrySet()) {
            if (result.length() > 0)
                result.append('&');
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append('=');
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * The JSON's keys and values as strings, in the JSON's key order.
     */
    public static Map<String, String> buildParams(JSONObject json) throws JSONException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, json.getString(key));
        }
        return params;
    }

    /**
     * The earliest billDate the bill lists, charts, search and BillSliderActivity show: the date of
     * the oldest bill stored, so that every list selects the same rows. With no bill stored it is
     * "", which every date text follows.
     */
    public static String getBillStartDate(Context context) {
        String startDate = null;
        Cursor cursor = context.getContentResolver().query(DataContract.BillContract.contentUri,
                new String[]{"MIN(billDate)"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                startDate = cursor.getString(0);
            cursor.close();
        }
        return startDate == null ? "" : startDate;
    }

    /**
     * Handles the server's reply code 0: the stored session ends as after a logout (user id, auth
     * token and device token cleared, local tables emptied) and the app starts again at its
     * launcher screen in a new task.
     */
    public static void restartApp(Context context) {
        new MyFirebaseInstanceIDService(context).clearToken();
        PreferenceStore store = PreferenceStore.getInstance(context);
        store.setEmail(null);
        store.setAuthToken(null);
        SQLiteDatabase db = new BillDatabaseHelper(context).getWritableDatabase();
        db.delete("billTable", null, null);
        db.delete("userTable", null, null);
        db.delete("requestTable", null, null);
        db.delete("ftsTable", null, null);
        db.delete("merchantTable", null, null);
        db.delete("offersForMeTable", null, null);
        db.close();
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Keeps whether this build is older than the minimum version the server accepts.
     */
    public static void handleMinVersion(Context context, long minVersion) {
        long versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        PreferenceStore.getInstance(context).setUpdateRequired(versionCode < minVersion);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Scales a chart size to the screen: 1 unit is 1% of the screen's smallest width in dp (at most
     * 400 dp), so a 360 dp phone turns 16 into 57.6.
     */
    public static float scaleSize(float size) {
        int smallestWidthDp = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        return size * Math.min(smallestWidthDp, 400) / 100f;
    }

    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity))
            return;
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Icon of a bill category (billType); an unknown category gets the "Other" icon.
     */
    public static int getCategoryIcon(String category) {
        switch (category == null ? "" : category.toLowerCase(Locale.US)) {
            case "electronics":
                return R.drawable.ic_category_electronics;
            case "entertainment":
                return R.drawable.ic_category_entertainment;
            case "fashion":
                return R.drawable.ic_category_fashion;
            case "food":
                return R.drawable.ic_category_food;
            case "medicine":
                return R.drawable.ic_category_medicine;
            case "retail":
                return R.drawable.ic_category_retail;
            default:
                return R.drawable.ic_category_other;
        }
    }

    public static Date subtractDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    /** Whole days from one date to a later one. */
    public static long daysBetween(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    /** A stored billDate ("yyyy-MM-dd HH:mm:ss") as "dd MMM yyyy"; other text is kept as it is. */
    public static String formatDate(String billDate) {
        try {
            return AppConstants.dateFormatDdMmmYyyy.format(AppConstants.dateTimeFormat.parse(billDate));
        } catch (ParseException e) {
            return billDate;
        }
    }

    /** A Unix time in seconds as "dd MMM yyyy". */
    public static String formatUnixDate(String unixSeconds) {
        return AppConstants.dateFormatDdMmmYyyy.format(new Date(Long.parseLong(unixSeconds) * 1000L));
    }

    public static String formatFileSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The first page of a PDF file, drawn on white at the screen's width. */
    public static Bitmap renderPdfPreview(String path, Context context) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(fd);
        PdfRenderer.Page page = renderer.openPage(0);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = width * page.getHeight() / page.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        renderer.close();
        fd.close();
        return bitmap;
    }

    /**
     * Moves srcDir + name to destDir + name (name starts with "/"), copying when a rename is not
     * possible.
     */
    public static void moveFile(String srcDir, String name, String destDir) throws IOException {
        File source = new File(srcDir + name);
        File target = new File(destDir + name);
        target.getParentFile().mkdirs();
        if (source.renameTo(target))
            return;
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
        source.delete();
    }

    /**
     * A phone number as the server keeps it: spaces, dashes, dots and brackets dropped, and an
     * Indian "+91", "91" or "0" prefix removed from a 10-digit number.
     */
    public static String normalizePhoneNumber(String phone) {
        String number = phone.replaceAll("[\\s\\-().]", "");
        if (number.startsWith("+"))
            number = number.substring(1);
        if (number.length() == 12 && number.startsWith("91"))
            number = number.substring(2);
        else if (number.length() == 11 && number.startsWith("0"))
            number = number.substring(1);
        return number;
    }

    /**
     * A mobile number of the region (null is India, the app's market: 10 digits starting with 6 to
     * 9); for another region 7 to 15 digits.
     */
    public static boolean isValidMobileNumber(String phone, String region) {
        String number = normalizePhoneNumber(phone);
        if (region == null || "IN".equalsIgnoreCase(region))
            return number.matches("[6-9]\\d{9}");
        return number.matches("\\d{7,15}");
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** At least 6 characters. */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    /** 12 random letters and digits, for accounts made through Facebook sign-in. */
    public static String generateRandomPassword() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        return password.toString();
    }

    /**
     * Seconds from now until the next reminder hour, when the first feedback reminder fires.
     */
    public static int getSettingRemindSeconds() {
        Calendar now = Calendar.getInstance();
        Calendar remind = (Calendar) now.clone();
        remind.set(Calendar.HOUR_OF_DAY, REMIND_HOUR);
        remind.set(Calendar.MINUTE, 0);
        remind.set(Calendar.SECOND, 0);
        remind.set(Calendar.MILLISECOND, 0);
        if (!remind.after(now))
            remind.add(Calendar.DAY_OF_YEAR, 1);
        return (int) TimeUnit.MILLISECONDS.toSeconds(remind.getTimeInMillis() - now.getTimeInMillis());
    }
}
