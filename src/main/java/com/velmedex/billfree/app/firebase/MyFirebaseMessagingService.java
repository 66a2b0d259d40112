/*
 * Turns incoming Firebase data messages into requests to InstantSyncService, and maps numeric
 * notification types to NotificationHelper's display methods. onMessageReceived acts only when the
 * payload is non-empty and PreferenceStore holds a non-empty auth token. It then reads a
 * "response" code and an "info" object from the payload and starts the sync service with an action
 * and extras chosen by that code. showNotificationByType hands the caller's builder and manager to
 * the shared NotificationHelper instance.
 */
package com.velmedex.billfree.app.firebase;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velmedex.billfree.app.sync.InstantSyncService;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Codes 101, 102 and 103 pick the bill, offer and feedback notifications with fixed texts, and
     * any other code shows nothing. The fixed message goes in as the summary argument, while the
     * ticker text is the same for all three.
     */
    public void showNotificationByType(NotificationCompat.Builder builder, NotificationManager notificationManager, Context context, int notificationType, Bundle data) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        switch (notificationType) {
            case 101:
                notificationHelper.showBillNotification(builder, notificationManager, "Bill Free", "You've got a new bill..!!", data);
                break;
            case 102:
                notificationHelper.showOfferNotification(builder, notificationManager, "Bill Free", "You've got a new offer..!!", data);
                break;
            case 103:
                notificationHelper.showFeedbackNotification(builder, notificationManager, "Bill Free", "Please provide feedback of your purchase", data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0 && !TextUtils.isEmpty(PreferenceStore.getInstance(getApplicationContext()).getAuthToken())) {
            String response;
            JSONObject info;
            Intent i;
            try {
                // The payload map is parsed from its string form and each field is then read by
                // name. "info" is read before the switch, so a message without it throws and
                // starts nothing, even for codes that use no info fields.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                response = json.getString("response");
                info = json.getJSONObject("info");
                // Codes n1, n4 and n5 start the same add-fetch action, n2 and n3 pass the bill id
                // under the extra "BfBills[id]", and n6 and n7 refer to merchant offers. A code
                // not listed matches no case and does nothing.
                switch (response) {
                    case "n1":
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.setAction("fetch-for-add-notification");
                        startService(i);
                        break;
                    case "n2":
                        // getLong throws when bill_id is absent or not numeric, so the catch below
                        // skips the edit fetch for such a message.
                        Long billId = info.getLong("bill_id");
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.putExtra("BfBills[id]", billId);
                        i.setAction("fetch-for-edit-notification");
                        startService(i);
                        break;
                    case "n3":
                        Long id = info.getLong("bill_id");
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.putExtra("BfBills[id]", id);
                        i.setAction("delete-bill-notification");
                        startService(i);
                        break;
                    case "n4":
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.setAction("fetch-for-add-notification");
                        startService(i);
                        break;
                    case "n5":
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.setAction("fetch-for-add-notification");
                        startService(i);
                        break;
                    case "n6":
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.putExtra("campaign_id", info.getString("campaign_id"));
                        // Of all the intents built here, only the new-merchant-offer fetch carries
                        // show_notification set to true.
                        i.putExtra("show_notification", true);
                        i.setAction("fetch-for-new-merchant-offer");
                        startService(i);
                        break;
                    case "n7":
                        Long offerId = info.getLong("offer_id");
                        i = new Intent(getApplicationContext(), InstantSyncService.class);
                        i.setAction("fetch-for-edit-merchant-offer");
                        i.putExtra("offer_id", offerId);
                        startService(i);
                        break;
                }
            } catch (Exception e) {

            }
        }
    }
}
