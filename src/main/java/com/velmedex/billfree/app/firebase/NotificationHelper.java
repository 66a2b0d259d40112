/*
 * Builds and posts the app's bill, feedback and offer notifications through a NotificationManager
 * supplied by the caller. One shared instance, reached through getInstance, keeps state across
 * calls. That state is a static count of bill notifications and arrays of their merchant names and
 * descriptions, so consecutive bills merge into one inbox notification. Bill and feedback
 * notifications post under one fixed id, while each offer gets an id derived from the current
 * time. Offer images come from a resized local file when it exists, and otherwise from a blocking
 * download of the given URL.
 */
package com.velmedex.billfree.app.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.velmedex.billfree.app.BillParticularActivity;
import com.velmedex.billfree.app.FeedBackActivity;
import com.velmedex.billfree.app.NavMainActivity;
import com.velmedex.billfree.app.R;
import com.velmedex.billfree.app.offers.myOffers.MyOfferDetailActivity;
import com.velmedex.billfree.app.utilities.ImageResizer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class NotificationHelper {
    /**
     * Created once. Each later getInstance call only replaces appContext, so intents, resources
     * and system services all use the most recent caller's context.
     */
    private static NotificationHelper instance = null;
    private static Context appContext = null;
    /**
     * Static, and raised by one after every bill notification. It is the 1-based index of the next
     * bill slot in merchantNames and billDescriptions, and a value of 1 means no bill has been
     * shown yet.
     */
    public static int notificationCount = 1;
    /**
     * Bill and feedback notifications both post under this id, so each replaces whatever is
     * currently showing under it.
     */
    public int notificationId = 1000;
    public int feedbackId = 1001;
    /**
     * Durations in milliseconds as the Android vibration API reads them: wait 100, vibrate 400,
     * pause 100, vibrate 400.
     */
    long[] vibratePattern = {100, 400, 100, 400};
    public String defaultSummary = "summary of long text";
    /**
     * Holds the last bill id seen, so a payload without bill_id reuses the previous value.
     */
    public long billId;
    public long offerId;
    /**
     * Indexed by notificationCount - 1 and kept in step with billDescriptions.
     */
    public String[] merchantNames = new String[100];
    public String[] billDescriptions = new String[100];

    public NotificationHelper(Context context) {
        appContext = context;
    }

    /**
     * Synchronized so that two first calls cannot both create an instance. appContext is
     * reassigned even when the instance already exists.
     */
    public synchronized static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        appContext = context;
        return instance;
    }


    /**
     * Connects and decodes the response body on the calling thread. Any failure, or a body
     * BitmapFactory cannot decode, returns null.
     */
    public Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Removes every notification this app has posted, including the grouped bill notification.
     */
    public void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The first call shows a single bill that opens BillParticularActivity with the bill id. From
     * the second call on, the same id shows an inbox listing every stored bill and opens
     * NavMainActivity. For example, on the third bill notificationCount is 3, so the bill is
     * stored at index 2, the inbox gets lines for indices 0 to 2, and the count becomes 4.
     */
    public void showBillNotification(NotificationCompat.Builder builder, NotificationManager notificationManager, String tickerText, String summary, Bundle data) {
        if (data.containsKey("bill_id")) {
            billId = data.getLong("bill_id");
        }
        Intent billsIntent = new Intent(appContext, NavMainActivity.class);
        Intent billIntent = new Intent(appContext, BillParticularActivity.class);
        billIntent.putExtra("iddd", billId);
        // Stored before the branch so that the inbox loop below includes this bill.
        merchantNames[notificationCount - 1] = data.getString("merchant_name");
        billDescriptions[notificationCount - 1] = data.getString("description");
        // An absent or empty description becomes fallback text, so neither the single view nor the
        // inbox line shows null.
        if (billDescriptions[notificationCount - 1] == null || TextUtils.isEmpty(billDescriptions[notificationCount - 1])) {
            billDescriptions[notificationCount - 1] = "No description available";
        }

        PendingIntent pIntent;
        if (notificationCount == 1) {
            // With a fixed request code and FLAG_UPDATE_CURRENT, an earlier matching pending
            // intent gets the new extras, so a tap opens the latest bill id.
            pIntent = PendingIntent.getActivity(appContext, notificationId, billIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            Bitmap bfLogo = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.bf_logo);
            String bill_amount = data.getString("bill_amount");
            builder.setContentIntent(pIntent)
                    .setContentInfo(bill_amount)
                    .setContentTitle(merchantNames[notificationCount - 1])
                    .setContentText(billDescriptions[notificationCount - 1])
                    .setVibrate(vibratePattern)
                    .setLargeIcon(bfLogo);

        } else if (notificationCount > 1) {
            // Several pending bills are grouped into one inbox-style notification
            pIntent = PendingIntent.getActivity(appContext, notificationId, billsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.InboxStyle inBoxStyle = new NotificationCompat.InboxStyle();
            builder.setContentIntent(pIntent)
                    .setContentTitle("You've got bills!")
                    .setStyle(inBoxStyle);
            // Covers every stored slot, oldest first, because notificationCount has not yet been
            // raised for this bill.
            for (int i = 0; i < notificationCount; i++) {
                inBoxStyle.addLine(merchantNames[i] + " : " + billDescriptions[i]);
            }
        }

        // These settings apply to both branches. setAutoCancel removes the notification once it is
        // tapped.
        builder.setSmallIcon(R.drawable.ic_silhouette_launcher)
                .setTicker(tickerText)
                .setWhen(0)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#2c7d2f"))
                .setLights(0xff00ff00, 10000, 5000);

        notificationManager.notify(notificationId, builder.build());
        // Counted only after posting, so the next bill goes into the following slot.
        notificationCount++;
    }

    /**
     * Opens FeedBackActivity for the current billId, plays the default notification sound, and
     * names the merchant from merchant_name in the text.
     */
    public void showFeedbackNotification(NotificationCompat.Builder builder, NotificationManager notificationManager, String tickerText, String summary, Bundle data) {
        if (data.containsKey("bill_id")) {
            billId = data.getLong("bill_id");
        }
        Intent feedbackIntent = new Intent(appContext, FeedBackActivity.class);
        feedbackIntent.putExtra("iddd", billId);
        Bitmap bfLogo = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.bf_logo);
        PendingIntent pIntent = PendingIntent.getActivity(appContext, notificationId, feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String merchant = data.getString("merchant_name");
        builder.setContentIntent(pIntent)
                .setContentTitle("Provide Feedback")
                .setContentText("For your purchase with " + merchant + ", please provide feedback.")
                .setLargeIcon(bfLogo);
        builder.setSmallIcon(R.drawable.ic_silhouette_launcher)
                .setTicker(tickerText)
                .setWhen(0)
                .setAutoCancel(true)
                .setVibrate(vibratePattern)
                .setSound(uri)
                .setColor(Color.parseColor("#2c7d2f"))
                .setLights(0xff00ff00, 10000, 5000);

        // Posted under notificationId, so it replaces a bill notification that is showing, and a
        // later bill replaces it in turn.
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Does nothing when data is null. The content text is the discount when one is given and
     * summary otherwise, and the title comes from merchant_disp_name.
     */
    public void showOfferNotification(NotificationCompat.Builder builder, NotificationManager notificationManager, String tickerText, String summary, Bundle data) {
        int offerNotificationId;
        // Seconds since epoch, so each offer gets its own notification id
        long unixTime = new Date().getTime() / 1000L;
        // Seconds since the epoch, reduced modulo Integer.MAX_VALUE so the result fits in an int;
        // a value such as 1,700,000,000 already fits and stays unchanged. Offers posted in
        // different seconds therefore get separate notifications and separate pending intents.
        offerNotificationId = (int) (unixTime % 2147483647L);

        if (data != null) {
            // Bundle.getLong returns 0 when max_id is absent.
            offerId = data.getLong("max_id");
            Intent offerIntent = new Intent(appContext, MyOfferDetailActivity.class);
            offerIntent.putExtra("displayList", 1);
            offerIntent.putExtra("iddd", offerId);
            String url = data.getString("aws_path");
            String localFilePath = data.getString("localFileAddress");
            String merchantLogo = data.getString("merchant_logo");
            String storeLogo = data.getString("store_logo");
            String discount = data.getString("discount");
            if (discount != null && !TextUtils.isEmpty(discount)){
                builder.setContentText(discount);
            }
            else {
                builder.setContentText(summary);
            }
            PendingIntent pIntent = PendingIntent.getActivity(appContext, offerNotificationId, offerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // Serves as the big picture when no aws_path URL is given.
            Bitmap appDefaultImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.aaaa);
            Bitmap image = appDefaultImage;
            File downloadedImageFile = null;
            if (url != null && !TextUtils.isEmpty(url)) {
                // The local file is used only if it exists, in which case ImageResizer makes a
                // small copy that is then decoded. Otherwise the image is fetched from the URL,
                // which blocks this thread and yields null on failure.
                if (localFilePath != null && !TextUtils.isEmpty(localFilePath)) {
                    Uri uri = Uri.parse("file://" + localFilePath);
                    downloadedImageFile = new File(localFilePath);

                    if (downloadedImageFile.exists()) {
                        ImageResizer downImageResizer = new ImageResizer(appContext);
                        String cropImageAddress = downImageResizer.resizeToSmall(uri.toString());
                        image = BitmapFactory.decodeFile(cropImageAddress);
                    } else {
                        image = downloadBitmap(url);
                    }
                } else {
                    image = downloadBitmap(url);
                }
            }

            bigPictureStyle.bigPicture(image)
                    .setSummaryText(summary);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Bitmap bfLogo = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.bf_logo);
            builder.setSmallIcon(R.drawable.ic_silhouette_launcher)
                    .setTicker(tickerText)
                    .setWhen(0)
                    .setAutoCancel(true)
                    .setContentIntent(pIntent)
                    .setLargeIcon(bfLogo)
                    .setContentTitle(data.getString("merchant_disp_name"))
                    .setVibrate(vibratePattern)
                    .setColor(Color.parseColor("#2c7d2f"))
                    .setLights(0xff00ff00, 10000, 5000)
                    .setSound(defaultSoundUri)
                    .setStyle(bigPictureStyle);

            // Posted under the time-based id, not under notificationId.
            notificationManager.notify(offerNotificationId, builder.build());
        }

    }
}
